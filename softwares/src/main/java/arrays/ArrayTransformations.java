package arrays;

import Jama.Matrix;

import java.util.Arrays;

import mathematics.Interpolations;
import mathematics.matriciel.MatrixArithmetic;
import mathematics.matriciel.MatrixNew;

/**
 * Static helpers that rotate, flip and transpose images stored as row-major 1D arrays (index
 * y*width+x) or as nested arrays. Every method taking a result buffer writes into it and returns
 * nothing; the one-argument-shorter overloads allocate that buffer and delegate.
 */
public class ArrayTransformations {

	/**
	 * Defines the interpolation methods for image enlargement and
	 * shrinkage.
	 */
	public static enum Interpolation {

		/**
		 * Nearest neighbor interpolation.
		 */
		None,

		/**
		 * Classic linear/billinear interpolation. It uses only the four nearest pixels
		 * and combines them linearly with respect to their distance. This interpolation
		 * sometimes causes noticable steps in the resulting image.
		 */
		Linear,

		/**
		 * Extended thinear interpolation. It uses 8 nearest neighbors and tests if the most
		 * divergent direction should be included in the interpolation. This method is slower and
		 * results in smooth image enlargement.
		 */
		LinearPlus,

		/**
		 * Classic cubic/bicubic interpolation. It uses 16 nearest neighbors and interpolates the image
		 * using a cubic function. It is equivalent to smooth spline. This method is slower and
		 * results in smooth image enlargement.
		 */
		Cubic,

		/**
		 * Cubic interpolation with smoothed original image. In this variant the enlarged
		 * original image is filtered by 3x3 mean to achieve better results.
		 */
		CubicSmooth,

		/**
		 * Cubic interpolation with Catmull-Rom parameter instead of smoothed spline.
		 * This is better in edge keeping then smoothed spline.
		 */
		CubicCR,

		/**
		 * Lanczos interpolation using 2th order filter.
		 */
		Lanczos2,

		/**
		 * Lanczos interpolation using 3th order filter.
		 */
		Lanczos3,

		/**
		 * Lanczos interpolation using 4th order filter.
		 */
		Lanczos4,

		/**
		 * Spline interpolation.
		 */
		Spline
	}

	/**
	 * Output is a square whose side is the larger input dimension, e.g. 640x480 gives 640x640. The
	 * image centres are aligned, and pixels with no source sample stay 0.
	 */
	public static byte[] Rotation(byte[] array, int width, int height, double theta, Interpolation inter) {
		int rsize;
		if (width > height) {
			rsize = width;
		} else {
			rsize = height;
		}
		byte[] result = new byte[rsize * rsize];
		Rotations(array, width, height, theta, inter, result, rsize, rsize);
		return result;
	}

	/**
	 * Inverse mapping: each result pixel's offset from the result centre is rotated by -theta and
	 * read from the source around its own centre, so every output pixel gets exactly one value and
	 * none is left as a hole. Pixels that map outside the source stay 0. result must hold at least
	 * reswidth*resheight elements.
	 */
	public static void Rotations(byte[] array, int width, int height,
			double theta, Interpolation inter, byte[] result, int reswidth,
			int resheight) {
		int x;
		int y;

		int pos;

		// Centres use integer halving, so an odd size 5 gives centre 2 and an even size 4 gives
		// centre 2, not 1.5.
		double amx = width >> 1;
		double amy = height >> 1;
		int resmx = reswidth >> 1;
		int resmy = resheight >> 1;

		Matrix R = MatrixNew.Rotation(2, -theta, "X");
		Matrix P = new Matrix(2, 1); // here is the POINT
		Matrix Prot = new Matrix(2, 1); // here is the POINT ROTATED
		double[][] p = P.getArray();
		double[][] rot = Prot.getArray();

		// Pixels skipped by the nearest-neighbour bounds checks keep this 0, and nothing else
		// clears them.
		Arrays.fill(result, (byte) 0);
		// The cubic and Lanczos variants are selected by setting shared static state in
		// Interpolations before the loop. This must happen before any Bicubic or Lanczos call, and
		// concurrent callers choosing different variants would affect each other.
		switch (inter) {
		case None:
			break;
		case Linear:
			break;
		case LinearPlus:
			break;
		case Cubic:
			Interpolations.SetCubic();
			break;
		case CubicSmooth:
			Interpolations.SetCubicSmooth();
			break;
		case CubicCR:
			Interpolations.SetCubicCR();
			break;
		case Lanczos2:
			Interpolations.SetLanczosOrder(2);
			break;
		case Lanczos3:
			Interpolations.SetLanczosOrder(3);
			break;
		case Lanczos4:
			Interpolations.SetLanczosOrder(4);
			break;
		case Spline:
			break;
		default:
			throw new IllegalArgumentException(
					"Unknown interpolation. Must not occur.");
		}
		// ============================ loop
		// ========================================
		pos = 0;
		for (y = 0; y < resheight; y++) {
			for (x = 0; x < reswidth; x++) {

				// Offset from the result centre. The same 2x1 matrices are reused for every pixel
				// to avoid allocation in the loop.
				p[0][0] = x - resmx;
				p[1][0] = y - resmy;

				// rot=r*P;
				MatrixArithmetic.Multiply(R, P, Prot);

				// write to the bufferImage "result"
				double px = amx + rot[0][0];
				double py = amy + rot[1][0];

				switch (inter) {
				// Rounds the rotated offset half away from the centre, then adds the centre. The
				// bounds are checked after rounding, so the cast below indexes only inside the
				// source. Example: width 5, amx 2, rot 1.6 gives px 4, which reads column 4; rot
				// -2.6 gives px -1, which leaves the pixel at 0.
				case None:
					if (rot[0][0] < 0)
						px = amx + (int) (rot[0][0] - 0.5);
					else
						px = amx + (int) (rot[0][0] + 0.5);
					if ((px < 0) || (width <= px))
						break;
					if (rot[1][0] < 0)
						py = amy + (int) (rot[1][0] - 0.5);
					else
						py = amy + (int) (rot[1][0] + 0.5);
					if ((py < 0) || (height <= py))
						break;
					// The (int) cast truncates, which equals floor here because px and py were
					// already checked to be non-negative.
					result[pos] = array[(int) py * width + (int) px];
					break;
				// The interpolated branches receive the unrounded coordinate and do their own edge
				// handling in Interpolations.
				case Linear:
					result[pos] = Interpolations.Bilinear(px, py, array, width, height);
					break;
				case LinearPlus:
					result[pos] = Interpolations.BilinearPlus(px, py, array, width, height);
					break;
				case Cubic:
				case CubicSmooth:
				case CubicCR:
					result[pos] = Interpolations.Bicubic(px, py, array, width, height);
					break;
				case Lanczos2:
				case Lanczos3:
				case Lanczos4:
					result[pos] = Interpolations.Lanczos(px, py, array, width, height);
					break;
				case Spline:
					result[pos] = Interpolations.Spline(px, py, array, width,
							height);
					break;
				default:
					throw new IllegalArgumentException(
							"Unknown interpolation. Must not occur!!!");
				}
				// pos walks the result row-major, in step with x and y.
				pos++;
			}
		}
		rot = null;
		p = null;
		Prot = null;
		P = null;
		R = null;
	}

	/**
	 * Short variant of the byte version: square output of the larger side, centred, unmapped
	 * pixels 0.
	 */
	public static short[] Rotation(short[] array, int width, int height, double theta, Interpolation inter) {
		int rsize;
		if (width > height) {
			rsize = width;
		} else {
			rsize = height;
		}
		short[] result = new short[rsize * rsize];
		Rotations(array, width, height, theta, inter, result, rsize, rsize);
		return result;
	}

	/**
	 * Same inverse mapping as the byte version; the interpolation variant is set in shared static
	 * state before the loop.
	 */
	public static void Rotations(short[] array, int width, int height, double theta,
			Interpolation inter, short[] result, int reswidth, int resheight) {
		int x;
		int y;
		int pos;

		double amx = width >> 1;
		double amy = height >> 1;
		int resmx = reswidth >> 1;
		int resmy = resheight >> 1;

		Matrix R = MatrixNew.Rotation(2, -theta, "X");
		Matrix P = new Matrix(2, 1); // here is the POINT
		Matrix Prot = new Matrix(2, 1); // here is the POINT ROTATED
		double[][] p = P.getArray();
		double[][] rot = Prot.getArray();

		Arrays.fill(result, (short)0);
		switch (inter) {
		case None:
			break;
		case Linear:
			break;
		case LinearPlus:
			break;
		case Cubic:
			Interpolations.SetCubic();
			break;
		case CubicSmooth:
			Interpolations.SetCubicSmooth();
			break;
		case CubicCR:
			Interpolations.SetCubicCR();
			break;
		case Lanczos2:
			Interpolations.SetLanczosOrder(2);
			break;
		case Lanczos3:
			Interpolations.SetLanczosOrder(3);
			break;
		case Lanczos4:
			Interpolations.SetLanczosOrder(4);
			break;
		case Spline:
			break;
		default:
			throw new IllegalArgumentException(
					"Unknown interpolation. Must not occur.");
		}

		// ============================ loop ========================================
		pos = 0;
		for (y = 0; y < resheight; y++) {
			for (x = 0; x < reswidth; x++) {

				p[0][0] = x - resmx;
				p[1][0] = y - resmy;

				// rot=r*P;
				MatrixArithmetic.Multiply(R, P, Prot);

				// write to the bufferImage "result"
				double px = amx + rot[0][0];
				double py = amy + rot[1][0];

				switch (inter) {
				case None:
					if (rot[0][0] < 0)
						px = amx + (int) (rot[0][0] - 0.5);
					else
						px = amx + (int) (rot[0][0] + 0.5);
					if ((px < 0) || (width <= px))
						break;
					if (rot[1][0] < 0)
						py = amy + (int) (rot[1][0] - 0.5);
					else
						py = amy + (int) (rot[1][0] + 0.5);
					if ((py < 0) || (height <= py))
						break;
					result[pos] = array[(int) py * width + (int) px];
					break;
				case Linear:
					result[pos] = Interpolations.Bilinear(px, py, array, width,
							height);
					break;
				case LinearPlus:
					result[pos] = Interpolations.BilinearPlus(px, py, array,
							width, height);
					break;
				case Cubic:
				case CubicSmooth:
				case CubicCR:
					result[pos] = Interpolations.Bicubic(px, py, array, width,
							height);
					break;
				case Lanczos2:
				case Lanczos3:
				case Lanczos4:
					result[pos] = Interpolations.Lanczos(px, py, array, width,
							height);
					break;
				case Spline:
					result[pos] = Interpolations.Spline(px, py, array, width,
							height);
					break;
				default:
					throw new IllegalArgumentException(
							"Unknown interpolation. Must not occur!!!");
				}
				pos++;
			}
		}
		rot = null;
		p = null;
		Prot = null;
		P = null;
		R = null;
	}

	/**
	 * Int variant: square output of the larger side, centred, unmapped pixels 0.
	 */
	public static int[] Rotation(int[] array, int width, int height, double theta, Interpolation inter) {
		int rsize;
		if (width > height) {
			rsize = width;
		} else {
			rsize = height;
		}
		int[] result = new int[rsize * rsize];
		Rotations(array, width, height, theta, inter, result, rsize, rsize);
		return result;
	}

	/**
	 * Same inverse mapping as the byte version; the interpolation variant is set in shared static
	 * state before the loop.
	 */
	public static void Rotations(int[] array, int width, int height, double theta,
			Interpolation inter, int[] result, int reswidth, int resheight) {
		int x;
		int y;
		int pos;

		double amx = width >> 1;
		double amy = height >> 1;
		int resmx = reswidth >> 1;
		int resmy = resheight >> 1;

		Matrix R = MatrixNew.Rotation(2, -theta, "X");
		Matrix P = new Matrix(2, 1); // here is the POINT
		Matrix Prot = new Matrix(2, 1); // here is the POINT ROTATED
		double[][] p = P.getArray();
		double[][] rot = Prot.getArray();

		Arrays.fill(result, 0);
		switch (inter) {
		case None:
			break;
		case Linear:
			break;
		case LinearPlus:
			break;
		case Cubic:
			Interpolations.SetCubic();
			break;
		case CubicSmooth:
			Interpolations.SetCubicSmooth();
			break;
		case CubicCR:
			Interpolations.SetCubicCR();
			break;
		case Lanczos2:
			Interpolations.SetLanczosOrder(2);
			break;
		case Lanczos3:
			Interpolations.SetLanczosOrder(3);
			break;
		case Lanczos4:
			Interpolations.SetLanczosOrder(4);
			break;
		case Spline:
			break;
		default:
			throw new IllegalArgumentException(
					"Unknown interpolation. Must not occur.");
		}

		// ============================ loop ========================================
		pos = 0;
		for (y = 0; y < resheight; y++) {
			for (x = 0; x < reswidth; x++) {

				p[0][0] = x - resmx;
				p[1][0] = y - resmy;

				// rot=r*P;
				MatrixArithmetic.Multiply(R, P, Prot);

				// write to the bufferImage "result"
				double px = amx + rot[0][0];
				double py = amy + rot[1][0];

				switch (inter) {
				case None:
					if (rot[0][0] < 0)
						px = amx + (int) (rot[0][0] - 0.5);
					else
						px = amx + (int) (rot[0][0] + 0.5);
					if ((px < 0) || (width <= px))
						break;
					if (rot[1][0] < 0)
						py = amy + (int) (rot[1][0] - 0.5);
					else
						py = amy + (int) (rot[1][0] + 0.5);
					if ((py < 0) || (height <= py))
						break;
					result[pos] = array[(int) py * width + (int) px];
					break;
				case Linear:
					result[pos] = Interpolations.Bilinear(px, py, array, width,
							height);
					break;
				case LinearPlus:
					result[pos] = Interpolations.BilinearPlus(px, py, array,
							width, height);
					break;
				case Cubic:
				case CubicSmooth:
				case CubicCR:
					result[pos] = Interpolations.Bicubic(px, py, array, width,
							height);
					break;
				case Lanczos2:
				case Lanczos3:
				case Lanczos4:
					result[pos] = Interpolations.Lanczos(px, py, array, width,
							height);
					break;
				case Spline:
					result[pos] = Interpolations.Spline(px, py, array, width,
							height);
					break;
				default:
					throw new IllegalArgumentException(
							"Unknown interpolation. Must not occur!!!");
				}
				pos++;
			}
		}
		rot = null;
		p = null;
		Prot = null;
		P = null;
		R = null;
	}

	/**
	 * Float variant: square output of the larger side, centred, unmapped pixels 0.
	 */
	public static float[] Rotation(float[] array, int width, int height, double theta, Interpolation inter) {
		int rsize;
		if (width > height) {
			rsize = width;
		} else {
			rsize = height;
		}
		float[] result = new float[rsize * rsize];
		Rotations(array, width, height, theta, inter, result, rsize, rsize);
		return result;
	}

	/**
	 * Same inverse mapping as the byte version; the interpolation variant is set in shared static
	 * state before the loop.
	 */
	public static void Rotations(float[] array, int width, int height, double theta,
			Interpolation inter, float[] result, int reswidth, int resheight) {
		int x;
		int y;
		int pos;

		double amx = width >> 1;
		double amy = height >> 1;
		int resmx = reswidth >> 1;
		int resmy = resheight >> 1;

		Matrix R = MatrixNew.Rotation(2, -theta, "X");
		Matrix P = new Matrix(2, 1); // here is the POINT
		Matrix Prot = new Matrix(2, 1); // here is the POINT ROTATED
		double[][] p = P.getArray();
		double[][] rot = Prot.getArray();

		Arrays.fill(result, 0f);
		switch (inter) {
		case None:
			break;
		case Linear:
			break;
		case LinearPlus:
			break;
		case Cubic:
			Interpolations.SetCubic();
			break;
		case CubicSmooth:
			Interpolations.SetCubicSmooth();
			break;
		case CubicCR:
			Interpolations.SetCubicCR();
			break;
		case Lanczos2:
			Interpolations.SetLanczosOrder(2);
			break;
		case Lanczos3:
			Interpolations.SetLanczosOrder(3);
			break;
		case Lanczos4:
			Interpolations.SetLanczosOrder(4);
			break;
		case Spline:
			break;
		default:
			throw new IllegalArgumentException(
					"Unknown interpolation. Must not occur.");
		}

		// ============================ loop ========================================
		pos = 0;
		for (y = 0; y < resheight; y++) {
			for (x = 0; x < reswidth; x++) {

				p[0][0] = x - resmx;
				p[1][0] = y - resmy;

				// rot=r*P;
				MatrixArithmetic.Multiply(R, P, Prot);

				// write to the bufferImage "result"
				double px = amx + rot[0][0];
				double py = amy + rot[1][0];

				switch (inter) {
				case None:
					if (rot[0][0] < 0)
						px = amx + (int) (rot[0][0] - 0.5);
					else
						px = amx + (int) (rot[0][0] + 0.5);
					if ((px < 0) || (width <= px))
						break;
					if (rot[1][0] < 0)
						py = amy + (int) (rot[1][0] - 0.5);
					else
						py = amy + (int) (rot[1][0] + 0.5);
					if ((py < 0) || (height <= py))
						break;
					result[pos] = array[(int) py * width + (int) px];
					break;
				case Linear:
					result[pos] = Interpolations.Bilinear(px, py, array, width,
							height);
					break;
				case LinearPlus:
					result[pos] = Interpolations.BilinearPlus(px, py, array,
							width, height);
					break;
				case Cubic:
				case CubicSmooth:
				case CubicCR:
					result[pos] = Interpolations.Bicubic(px, py, array, width,
							height);
					break;
				case Lanczos2:
				case Lanczos3:
				case Lanczos4:
					result[pos] = Interpolations.Lanczos(px, py, array, width,
							height);
					break;
				case Spline:
					result[pos] = Interpolations.Spline(px, py, array, width,
							height);
					break;
				default:
					throw new IllegalArgumentException(
							"Unknown interpolation. Must not occur!!!");
				}
				pos++;
			}
		}
		rot = null;
		p = null;
		Prot = null;
		P = null;
		R = null;
	}

	/**
	 * Double variant: square output of the larger side, centred, unmapped pixels 0.
	 */
	public static double[] Rotation(double[] array, int width, int height, double theta, Interpolation inter) {
		int rsize;
		if (width > height) {
			rsize = width;
		} else {
			rsize = height;
		}
		double[] result = new double[rsize * rsize];
		Rotations(array, width, height, theta, inter, result, rsize, rsize);
		return result;
	}

	/**
	 * Same inverse mapping as the byte version; the interpolation variant is set in shared static
	 * state before the loop.
	 */
	public static void Rotations(double[] array, int width, int height,
			double theta, Interpolation inter, double[] result, int reswidth,
			int resheight) {
		int x;
		int y;
		int pos;

		double amx = width >> 1;
		double amy = height >> 1;
		int resmx = reswidth >> 1;
		int resmy = resheight >> 1;

		Matrix R = MatrixNew.Rotation(2, -theta, "X");
		Matrix P = new Matrix(2, 1); // here is the POINT
		Matrix Prot = new Matrix(2, 1); // here is the POINT ROTATED
		double[][] p = P.getArray();
		double[][] rot = Prot.getArray();

		Arrays.fill(result, 0.0);
		switch (inter) {
		case None:
			break;
		case Linear:
			break;
		case LinearPlus:
			break;
		case Cubic:
			Interpolations.SetCubic();
			break;
		case CubicSmooth:
			Interpolations.SetCubicSmooth();
			break;
		case CubicCR:
			Interpolations.SetCubicCR();
			break;
		case Lanczos2:
			Interpolations.SetLanczosOrder(2);
			break;
		case Lanczos3:
			Interpolations.SetLanczosOrder(3);
			break;
		case Lanczos4:
			Interpolations.SetLanczosOrder(4);
			break;
		case Spline:
			break;
		default:
			throw new IllegalArgumentException(
					"Unknown interpolation. Must not occur.");
		}

		// ============================ loop ========================================
		pos = 0;
		for (y = 0; y < resheight; y++) {
			for (x = 0; x < reswidth; x++) {

				p[0][0] = x - resmx;
				p[1][0] = y - resmy;

				// rot=r*P;
				MatrixArithmetic.Multiply(R, P, Prot);

				// write to the bufferImage "result"
				double px = amx + rot[0][0];
				double py = amy + rot[1][0];

				switch (inter) {
				case None:
					if (rot[0][0] < 0)
						px = amx + (int) (rot[0][0] - 0.5);
					else
						px = amx + (int) (rot[0][0] + 0.5);
					if ((px < 0) || (width <= px))
						break;
					if (rot[1][0] < 0)
						py = amy + (int) (rot[1][0] - 0.5);
					else
						py = amy + (int) (rot[1][0] + 0.5);
					if ((py < 0) || (height <= py))
						break;
					result[pos] = array[(int) py * width + (int) px];
					break;
				case Linear:
					result[pos] = Interpolations.Bilinear(px, py, array, width,
							height);
					break;
				case LinearPlus:
					result[pos] = Interpolations.BilinearPlus(px, py, array,
							width, height);
					break;
				case Cubic:
				case CubicSmooth:
				case CubicCR:
					result[pos] = Interpolations.Bicubic(px, py, array, width,
							height);
					break;
				case Lanczos2:
				case Lanczos3:
				case Lanczos4:
					result[pos] = Interpolations.Lanczos(px, py, array, width,
							height);
					break;
				case Spline:
					result[pos] = Interpolations.Spline(px, py, array, width,
							height);
					break;
				default:
					throw new IllegalArgumentException(
							"Unknown interpolation. Must not occur!!!");
				}
				pos++;
			}
		}
		rot = null;
		p = null;
		Prot = null;
		P = null;
		R = null;
	}

	/**
	 * The volume is indexed [z][y][x], and the cube side is the largest of the three extents, e.g.
	 * 10x20x30 gives 30x30x30. Rows are assumed rectangular, since only the first row and plane
	 * are measured.
	 */
	public static double[][][] Rotations(double[][][] array,
			double DeltaX, double DeltaY, double DeltaZ) {
		int rsize;

		// output cube takes the largest dimension of the input
		if(array.length>array[0].length)
			rsize=array.length;
		else
			rsize=array[0].length;

		if(rsize<array[0][0].length)
			rsize=array[0][0].length;

		double[][][] result=new double[rsize][rsize][rsize];
		Rotations(array, DeltaX, DeltaY, DeltaZ, result);
		return result;
	}
	/**
	 * Nearest-neighbour 3D rotation by inverse mapping about the centres of both volumes. Voxels
	 * that map outside the source stay 0.
	 */
	public static void Rotations(double[][][] array,
			double DeltaX, double DeltaY, double DeltaZ, double[][][] result) {
		int asizex=array[0][0].length;
		int asizey=array[0].length;
		int asizez=array.length;

		int ressizex=result[0][0].length;
		int ressizey=result[0].length;
		int ressizez=result.length;

		int z,x,y;
		int amx = array[0][0].length >> 1;
		int amy = array[0].length >> 1;
		int amz = array.length >> 1;
		int resmx = ressizex >> 1;
		int resmy = ressizey >> 1;
		int resmz = ressizez >> 1;

		// rotation matrices
		Matrix Rx = MatrixNew.Rotation(3, -DeltaX, "X");
		Matrix Ry = MatrixNew.Rotation(3, -DeltaY, "Y");
		Matrix Rz = MatrixNew.Rotation(3, -DeltaZ, "Z");
		// Rzyx = Rz*Ry*Rx applied to a column vector, so the X rotation acts first, then Y, then
		// Z. Reordering the products changes the result for non-zero angles about more than one
		// axis.
		Matrix Ryx=Ry.times(Rx);
		Matrix Rzyx=Rz.times(Ryx);

		Matrix P = new Matrix(3, 1); // here is the POINT
		Matrix Prot = new Matrix(3, 1); // here is the POINT ROTATED
		double[][] p = P.getArray();
		double[][] rot = Prot.getArray();

		double px, py, pz;
		ArrayOperations.Fill(result, 0.0);
		// The centre offset is 0, which rotates to 0, so the loop rewrites this same voxel with
		// the same value.
		result[resmz][resmy][resmx]=array[amz][amy][amx];
		for (z = 0; z < ressizez; z++) {
			for (y = 0; y < ressizey; y++) {
				for (x = 0; x < ressizex; x++) {
		// ====================================================================
					p[0][0] = x - resmx;
					p[1][0] = y - resmy;
					p[2][0] = z - resmz;
					// rot=R*P;
					MatrixArithmetic.Multiply(Rzyx, P, Prot);
					// The offset is rounded half away from zero and only then shifted by the
					// integer centre. Example: amx 4, rot 2.5 gives 3.0, so column 7; rot -0.4
					// gives -0.9, truncated to 0, so column 4.
					px = rot[0][0];
					if(px<0)
						px -= 0.5;
					else
						px += 0.5;
					px=amx+(int)px;
					if((px<0)||(asizex<=px))
						continue;

					py = rot[1][0];
					if(py<0)
						py -= 0.5;
					else
						py += 0.5;
					py=amy+(int)py;
					if((py<0)||(asizey<=py))
						continue;

					pz = rot[2][0];
					if(pz<0)
						pz -= 0.5;
					else
						pz += 0.5;
					pz=amz+(int)pz;
					if((pz<0)||(asizez<=pz))
						continue;
					// write to the bufferImage "result"
					result[z][y][x]=array[(int)pz][(int)py][(int)px];
				}
			}
		}
		rot=null;
		p=null;
		Prot=null;
		P=null;
		Rzyx=null;
		Ryx=null;

		Rz=null;
		Ry=null;
		Rx=null;
	}


	/**
	 * Same cube sizing as the nearest-neighbour overload; the chosen interpolation is applied per
	 * voxel.
	 */
	public static double[][][] Rotations(double[][][] array,
			double DeltaX, double DeltaY, double DeltaZ, Interpolation inter) {
		int rsize;

		// output cube takes the largest dimension of the input
		if(array.length>array[0].length)
			rsize=array.length;
		else
			rsize=array[0].length;

		if(rsize<array[0][0].length)
			rsize=array[0][0].length;

		double[][][] result=new double[rsize][rsize][rsize];
		Rotations(array, DeltaX, DeltaY, DeltaZ, inter, result);
		return result;
	}
	/**
	 * Interpolated 3D rotation. The source is flattened once into tab for the interpolators, and
	 * the variant is set in shared Interpolations state before the loop.
	 */
	public static void Rotations(double[][][] array,
			double DeltaX, double DeltaY, double DeltaZ, Interpolation inter, double[][][] result) {
		int asizex=array[0][0].length;
		int asizey=array[0].length;
		int asizez=array.length;

		int ressizex=result[0][0].length;
		int ressizey=result[0].length;
		int ressizez=result.length;

		int z,x,y;
		int amx = array[0][0].length >> 1;
		int amy = array[0].length >> 1;
		int amz = array.length >> 1;
		int resmx = ressizex >> 1;
		int resmy = ressizey >> 1;
		int resmz = ressizez >> 1;

		// interpolation parameters
		int layer=asizex*asizey;
		// Flattened once, outside the loop, because every interpolated voxel reads from it.
		double[] tab=ArrayConverter.to1D(array);
		switch (inter) {
			case None:
			break;
			case Linear:
			break;
			case LinearPlus:
			break;
			case Cubic:
			Interpolations.SetCubic();
			break;
			case CubicSmooth:
			Interpolations.SetCubicSmooth();
			break;
			case CubicCR:
			Interpolations.SetCubicCR();
			break;
			case Lanczos2:
			Interpolations.SetLanczosOrder(2);
			break;
			case Lanczos3:
			Interpolations.SetLanczosOrder(3);
			break;
			case Lanczos4:
			Interpolations.SetLanczosOrder(4);
			break;
			case Spline:
			break;
			default:
			throw new IllegalArgumentException("Unknown interpolation. Must not occur.");
		}

		// rotation matrices
		Matrix Rx = MatrixNew.Rotation(3, -DeltaX, "X");
		Matrix Ry = MatrixNew.Rotation(3, -DeltaY, "Y");
		Matrix Rz = MatrixNew.Rotation(3, -DeltaZ, "Z");
		Matrix Ryx=Ry.times(Rx);
		Matrix Rzyx=Rz.times(Ryx);

		Matrix P = new Matrix(3, 1); // here is the POINT
		Matrix Prot = new Matrix(3, 1); // here is the POINT ROTATED
		double[][] p = P.getArray();
		double[][] rot = Prot.getArray();

		double px, py, pz;
		ArrayOperations.Fill(result, 0.0);
		result[resmz][resmy][resmx]=array[amz][amy][amx];
		for (z = 0; z < ressizez; z++) {
			for (y = 0; y < ressizey; y++) {
				for (x = 0; x < ressizex; x++) {
		// ====================================================================
					p[0][0] = x - resmx;
					p[1][0] = y - resmy;
					p[2][0] = z - resmz;
					// rot=R*P;
					MatrixArithmetic.Multiply(Rzyx, P, Prot);
					// The unrounded coordinate must lie inside the source before any branch runs.
					// For None, the rounding and checks below then apply a second time.
					px = amx+rot[0][0];
					if((px<0)||(asizex<=px))
						continue;
					py = amy+rot[1][0];
					if((py<0)||(asizey<=py))
						continue;
					pz = amz+rot[2][0];
					if((pz<0)||(asizez<=pz))
						continue;
					switch (inter) {
						case None:
							if(rot[0][0]<0)
								px = amx+(int)(rot[0][0]-0.5);
							else
								px = amx+(int)(rot[0][0]+0.5);
							if((px<0)||(asizex<=px))
								continue;

							if(rot[1][0]<0)
								py = amy+(int)(rot[1][0]-0.5);
							else
								py = amy+(int)(rot[1][0]+0.5);
							if((py<0)||(asizey<=py))
								continue;

							if(rot[2][0]<0)
								pz = amz+(int)(rot[2][0]-0.5);
							else
								pz = amz+(int)(rot[2][0]+0.5);
							if((pz<0)||(asizez<=pz))
								continue;
            				// write to the bufferImage "result"
							result[z][y][x]=array[(int)pz][(int)py][(int)px];
							break;
						case Linear:
							result[z][y][x]=Interpolations.Trilinear(px, py, pz, tab, asizex, asizey, asizez, layer);
							break;
						case LinearPlus:
							// This rejects the first voxel that reaches it. Voxels written before
							// that point stay in result.
							throw new IllegalArgumentException("Interpolation not supported in 3D");
						case Cubic:
						case CubicSmooth:
						case CubicCR:
							result[z][y][x]=Interpolations.Tricubic(px, py, pz, tab, asizex, asizey, asizez, layer);
							break;
						case Lanczos2:
						case Lanczos3:
						case Lanczos4:
							result[z][y][x]=Interpolations.Lanczos3D(px, py, pz, tab, asizex, asizey, asizez, layer);
							break;
						case Spline:
							result[z][y][x] = Interpolations.Spline3D(px, py, pz, tab, asizex, asizey, asizez, layer);
							break;
						default:
							throw new IllegalArgumentException("Unknown interpolation. Must not occur!!!");
					}
				}
			}
		}
		tab=null;
		rot=null;
		p=null;
		Prot=null;
		P=null;
		Rzyx=null;
		Ryx=null;

		Rz=null;
		Ry=null;
		Rx=null;
	}

	/**
	 * Rotates the bytemap 90 degree clockwise. The roles of width and height are
	 * reverse in resulting bytemap.
	 *
	 * @param array  bytemap with length of <tt>width*height</tt>.
	 * @param width  width of the bytemap.
	 * @param height height of the bytemap.
	 *
	 * @return rotated bytemap
	 */
	public static byte[] Rotate90(byte[] array, int width, int height) {
		// result has the same length as array because the rotation only swaps the width and
		// height.
		byte[] result = new byte[array.length];

		Rotate90(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the bytemap 90 degree clockwise. The roles of width and height are
	 * reverse in resulting bytemap.
	 *
	 * @param array  bytemap with length of <tt>width*height</tt>.
	 * @param width  width of the bytemap.
	 * @param height height of the bytemap.
	 * @param result rotated bytemap
	 */
	public static void Rotate90(byte[] array, int width, int height, byte[] result) {
		// Source (x, y) goes to result index (width-1-x)*height + y, so the result is height wide
		// and width tall. Example: width 3, height 2, source index 0 goes to 4, and source index 2
		// goes to 0.
		int posr;
		int pos;
		int posres;
		int x;
		int y;

		// The length checks run before any write, so result stays untouched on a bad size. array
		// and result must not be the same array, because values are scattered and not swapped.
		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		y = 0;
		pos = 0;
		// Start of the column in the result that receives source row 0. Each source row moves one
		// column to the right (posr += 1) and steps up one result row per source pixel (posres -=
		// height).
		posr = (width - 1) * height;
		while (y < height) {
			x = 0;
			posres = posr;

			while (x < width) {
				result[posres] = array[pos];
				x++;
				pos++;
				posres -= height;
			}
			y++;
			posr += 1;
		}
	}

	/**
	 * Rotates the shortmap 90 degree clockwise. The roles of width and height are
	 * reverse in resulting shortmap.
	 *
	 * @param array  shortmap with length of <tt>width*height</tt>.
	 * @param width  width of the shortmap.
	 * @param height height of the shortmap.
	 *
	 * @return shortmap.
	 */
	public static short[] Rotate90(short[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		short[] result = new short[array.length];
		Rotate90(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the shortmap 90 degree clockwise. The roles of width and height are
	 * reverse in resulting shortmap.
	 *
	 * @param array  shortmap with length of <tt>width*height</tt>.
	 * @param width  width of the shortmap.
	 * @param height height of the shortmap.
	 * @param result rotated shortmap.
	 */
	public static void Rotate90(short[] array, int width, int height, short[] result) {
		// Same index mapping as the byte version: (x, y) goes to (width-1-x)*height + y.
		int posr;
		int pos;
		int posres;
		int x;
		int y;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		y = 0;
		pos = 0;
		posr = (width - 1) * height;
		while (y < height) {
			x = 0;
			posres = posr;

			while (x < width) {
				result[posres] = array[pos];
				x++;
				pos++;
				posres -= height;
			}
			y++;
			posr += 1;
		}
	}

	/**
	 * Rotates the intmap 90 degree clockwise. The roles of width and height are
	 * reverse in resulting intmap.
	 *
	 * @param array  intmap with length of <tt>width*height</tt>.
	 * @param width  width of the intmap.
	 * @param height height of the intmap.
	 *
	 * @return rotated intmap.
	 */
	public static int[] Rotate90(int[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		int[] result = new int[array.length];
		Rotate90(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the intmap 90 degree clockwise. The roles of width and height are
	 * reverse in resulting intmap.
	 *
	 * @param array  intmap with length of <tt>width*height</tt>.
	 * @param width  width of the intmap.
	 * @param height height of the intmap.
	 * @param result rotated intmap.
	 */
	public static void Rotate90(int[] array, int width, int height, int[] result) {
		// Same index mapping as the byte version: (x, y) goes to (width-1-x)*height + y.
		int posr;
		int pos;
		int posres;
		int x;
		int y;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		y = 0;
		pos = 0;
		posr = (width - 1) * height;
		while (y < height) {
			x = 0;
			posres = posr;

			while (x < width) {
				result[posres] = array[pos];
				x++;
				pos++;
				posres -= height;
			}
			y++;
			posr += 1;
		}
	}

	/**
	 * Rotates the floatmap 90 degree clockwise. The roles of width and height are
	 * reverse in resulting floatmap.
	 *
	 * @param array  floatmap with length of <tt>width*height</tt>.
	 * @param width  width of the floatmap.
	 * @param height height of the floatmap.
	 *
	 * @return rotated floatmap.
	 */
	public static float[] Rotate90(float[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		float[] result = new float[array.length];
		Rotate90(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the floatmap 90 degree clockwise. The roles of width and height are
	 * reverse in resulting floatmap.
	 *
	 * @param array  floatmap with length of <tt>width*height</tt>.
	 * @param width  width of the floatmap.
	 * @param height height of the floatmap.
	 * @param result rotated floatmap.
	 */
	public static void Rotate90(float[] array, int width, int height, float[] result) {
		// Same index mapping as the byte version: (x, y) goes to (width-1-x)*height + y.
		int posr;
		int pos;
		int posres;
		int x;
		int y;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		y = 0;
		pos = 0;
		posr = (width - 1) * height;
		while (y < height) {
			x = 0;
			posres = posr;

			while (x < width) {
				result[posres] = array[pos];
				x++;
				pos++;
				posres -= height;
			}
			y++;
			posr += 1;
		}
	}

	/**
	 * Rotates the doublemap 90 degree clockwise. The roles of width and height are
	 * reverse in resulting doublemap.
	 *
	 * @param array  doublemap with length of <tt>width*height</tt>.
	 * @param width  width of the doublemap.
	 * @param height height of the doublemap.
	 *
	 * @return rotated doublemap.
	 */
	public static double[] Rotate90(double[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		double[] result = new double[array.length];
		Rotate90(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the doublemap 90 degree clockwise. The roles of width and height are
	 * reverse in resulting doublemap.
	 *
	 * @param array  doublemap with length of <tt>width*height</tt>.
	 * @param width  width of the doublemap.
	 * @param height height of the doublemap.
	 * @param result rotated doublemap.
	 */
	public static void Rotate90(double[] array, int width, int height, double[] result) {
		// Same index mapping as the byte version: (x, y) goes to (width-1-x)*height + y.
		int posr;
		int pos;
		int posres;
		int x;
		int y;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		y = 0;
		pos = 0;
		posr = (width - 1) * height;
		while (y < height) {
			x = 0;
			posres = posr;

			while (x < width) {
				result[posres] = array[pos];
				x++;
				pos++;
				posres -= height;
			}
			y++;
			posr += 1;
		}
	}

	/**
	 * Rotates the bytemap 180 degree clockwise.
	 *
	 * @param array  bytemap with length of <tt>width*height</tt>.
	 * @param width  width of the bytemap.
	 * @param height height of the bytemap.
	 *
	 * @return rotated bytemap
	 */
	public static byte[] Rotate180(byte[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		byte[] result = new byte[array.length];
		Rotate180(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the bytemap 180 degree clockwise.
	 *
	 * @param array  bytemap with length of <tt>width*height</tt>.
	 * @param width  width of the bytemap.
	 * @param height height of the bytemap.
	 * @param result rotated bytemap
	 */
	public static void Rotate180(byte[] array, int width, int height, byte[] result) {
		// A 180 degree turn of a row-major image is the whole array reversed, so width and height
		// serve only the size check. result must be a different array from the source.
		int pos;
		int x;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		pos = array.length - 1;
		x = 0;
		while (x < array.length) {
			result[pos] = array[x];
			x++;
			pos--;
		}
	}

	/**
	 * Rotates the shortmap 180 degree clockwise.
	 *
	 * @param array  shortmap with length of <tt>width*height</tt>.
	 * @param width  width of the shortmap.
	 * @param height height of the shortmap.
	 *
	 * @return shortmap
	 */
	public static short[] Rotate180(short[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		short[] result = new short[array.length];
		Rotate180(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the shortmap 180 degree clockwise.
	 *
	 * @param array  shortmap with length of <tt>width*height</tt>.
	 * @param width  width of the shortmap.
	 * @param height height of the shortmap.
	 * @param result rotated shortmap
	 */
	public static void Rotate180(short[] array, int width, int height, short[] result) {
		// Reverses the whole array; width and height serve only the size check.
		int pos;
		int x;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		pos = array.length - 1;
		x = 0;
		while (x < array.length) {
			result[pos] = array[x];
			x++;
			pos--;
		}
	}

	/**
	 * Rotates the intmap 180 degree clockwise.
	 *
	 * @param array  intmap with length of <tt>width*height</tt>.
	 * @param width  width of the intmap.
	 * @param height height of the intmap.
	 *
	 * @return rotated intmap
	 */
	public static int[] Rotate180(int[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		int[] result = new int[array.length];
		Rotate180(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the intmap 180 degree clockwise.
	 *
	 * @param array  intmap with length of <tt>width*height</tt>.
	 * @param width  width of the intmap.
	 * @param height height of the intmap.
	 * @param result rotated intmap
	 */
	public static void Rotate180(int[] array, int width, int height, int[] result) {
		// Reverses the whole array; width and height serve only the size check.
		int pos;
		int x;
		if (array.length != width * height) {

			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {

			throw new IllegalArgumentException("array.length != result.length");
		}
		pos = array.length - 1;
		x = 0;
		while (x < array.length) {
			result[pos] = array[x];
			x++;
			pos--;
		}
	}

	/**
	 * Rotates the floatmap 180 degree clockwise.
	 *
	 * @param array  floatmap with length of <tt>width*height</tt>.
	 * @param width  width of the floatmap.
	 * @param height height of the floatmap.
	 *
	 * @return rotated floatmap
	 */
	public static float[] Rotate180(float[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		float[] result = new float[array.length];
		Rotate180(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the floatmap 180 degree clockwise.
	 *
	 * @param array  floatmap with length of <tt>width*height</tt>.
	 * @param width  width of the floatmap.
	 * @param height height of the floatmap.
	 * @param result rotated floatmap
	 */
	public static void Rotate180(float[] array, int width, int height, float[] result) {
		// Reverses the whole array; width and height serve only the size check.
		int pos;
		int x;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		pos = array.length - 1;
		x = 0;
		while (x < array.length) {
			result[pos] = array[x];
			x++;
			pos--;
		}
	}

	/**
	 * Rotates the doublemap 180 degree clockwise.
	 *
	 * @param array  doublemap with length of <tt>width*height</tt>.
	 * @param width  width of the doublemap.
	 * @param height height of the doublemap.
	 *
	 * @return rotated doublemap
	 */
	public static double[] Rotate180(double[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		double[] result = new double[array.length];
		Rotate180(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the doublemap 180 degree clockwise.
	 *
	 * @param array  doublemap with length of <tt>width*height</tt>.
	 * @param width  width of the doublemap.
	 * @param height height of the doublemap.
	 * @param result rotated doublemap
	 */
	public static void Rotate180(double[] array, int width, int height, double[] result) {
		// Reverses the whole array; width and height serve only the size check.
		int pos;
		int x;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		pos = array.length - 1;
		x = 0;
		while (x < array.length) {
			result[pos] = array[x];
			x++;
			pos--;
		}
	}

	/**
	 * Rotates the bytemap 270 degree clockwise. The roles of width and height are
	 * reverse in resulting bytemap.
	 *
	 * @param array  bytemap with length of <tt>width*height</tt>.
	 * @param width  width of the bytemap.
	 * @param height height of the bytemap.
	 *
	 * @return rotated bytemap
	 */
	public static byte[] Rotate270(byte[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		byte[] result = new byte[array.length];
		Rotate270(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the bytemap 270 degree clockwise. The roles of width and height are
	 * reverse in resulting bytemap.
	 *
	 * @param array  bytemap with length of <tt>width*height</tt>.
	 * @param width  width of the bytemap.
	 * @param height height of the bytemap.
	 * @param result rotated bytemap
	 */
	public static void Rotate270(byte[] array, int width, int height, byte[] result) {
		// Source (x, y) goes to result index x*height + (height-1-y). Example: width 3, height 2,
		// source index 0 goes to 1, and source index 5 goes to 4. result must be a separate array.
		int posr;
		int pos;
		int posres;
		int x;
		int y;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		y = 0;
		pos = 0;
		// Source row 0 lands in the last result column, and each later row moves one column left.
		posr = height - 1;
		while (y < height) {
			x = 0;
			posres = posr;

			while (x < width) {
				result[posres] = array[pos];
				x++;
				pos++;
				posres += height;
			}
			y++;
			posr -= 1;
		}

	}

	/**
	 * Rotates the shortmap 270 degree clockwise. The roles of width and height are
	 * reverse in resulting shortmap.
	 *
	 * @param array  shortmap with length of <tt>width*height</tt>.
	 * @param width  width of the shortmap.
	 * @param height height of the shortmap.
	 *
	 * @return rotated shortmap
	 */
	public static short[] Rotate270(short[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		short[] result = new short[array.length];
		Rotate270(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the shortmap 270 degree clockwise. The roles of width and height are
	 * reverse in resulting shortmap.
	 *
	 * @param array  shortmap with length of <tt>width*height</tt>.
	 * @param width  width of the shortmap.
	 * @param height height of the shortmap.
	 * @param result rotated shortmap
	 */
	public static void Rotate270(short[] array, int width, int height, short[] result) {
		// Same mapping as the byte version: (x, y) goes to x*height + (height-1-y).
		int posr;
		int pos;
		int posres;
		int x;
		int y;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		y = 0;
		pos = 0;
		posr = height - 1;
		while (y < height) {
			x = 0;
			posres = posr;

			while (x < width) {
				result[posres] = array[pos];
				x++;
				pos++;
				posres += height;
			}
			y++;
			posr -= 1;
		}
	}

	/**
	 * Rotates the intmap 270 degree clockwise. The roles of width and height are
	 * reverse in resulting intmap.
	 *
	 * @param array  intmap with length of <tt>width*height</tt>.
	 * @param width  width of the intmap.
	 * @param height height of the intmap.
	 *
	 * @return rotated intmap
	 */
	public static int[] Rotate270(int[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		int[] result = new int[array.length];
		Rotate270(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the intmap 270 degree clockwise. The roles of width and height are
	 * reverse in resulting intmap.
	 *
	 * @param array  intmap with length of <tt>width*height</tt>.
	 * @param width  width of the intmap.
	 * @param height height of the intmap.
	 * @param result rotated intmap
	 */
	public static void Rotate270(int[] array, int width, int height, int[] result) {
		// Same mapping as the byte version: (x, y) goes to x*height + (height-1-y).
		int posr;
		int pos;
		int posres;
		int x;
		int y;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		y = 0;
		pos = 0;
		posr = height - 1;
		while (y < height) {
			x = 0;
			posres = posr;

			while (x < width) {
				result[posres] = array[pos];
				x++;
				pos++;
				posres += height;
			}
			y++;
			posr -= 1;
		}
	}

	/**
	 * Rotates the floatmap 270 degree clockwise. The roles of width and height are
	 * reverse in resulting floatmap.
	 *
	 * @param array  floatmap with length of <tt>width*height</tt>.
	 * @param width  width of the floatmap.
	 * @param height height of the floatmap.
	 *
	 * @return rotated floatmap
	 */
	public static float[] Rotate270(float[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		float[] result = new float[array.length];
		Rotate270(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the floatmap 270 degree clockwise. The roles of width and height are
	 * reverse in resulting floatmap.
	 *
	 * @param array  floatmap with length of <tt>width*height</tt>.
	 * @param width  width of the floatmap.
	 * @param height height of the floatmap.
	 * @param result rotated floatmap
	 */
	public static void Rotate270(float[] array, int width, int height, float[] result) {
		// Same mapping as the byte version: (x, y) goes to x*height + (height-1-y).
		int posr;
		int pos;
		int posres;
		int x;
		int y;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		y = 0;
		pos = 0;
		posr = height - 1;
		while (y < height) {
			x = 0;
			posres = posr;

			while (x < width) {
				result[posres] = array[pos];
				x++;
				pos++;
				posres += height;
			}
			y++;
			posr -= 1;
		}

	}

	/**
	 * Rotates the doublemap 270 degree clockwise. The roles of width and height are
	 * reverse in resulting doublemap.
	 *
	 * @param array  doublemap with length of <tt>width*height</tt>.
	 * @param width  width of the doublemap.
	 * @param height height of the doublemap.
	 *
	 * @return rotated doublemap
	 */
	public static double[] Rotate270(double[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		double[] result = new double[array.length];
		Rotate270(array, width, height, result);
		return result;
	}

	/**
	 * Rotates the doublemap 270 degree clockwise. The roles of width and height are
	 * reverse in resulting doublemap.
	 *
	 * @param array  doublemap with length of <tt>width*height</tt>.
	 * @param width  width of the doublemap.
	 * @param height height of the doublemap.
	 * @param result rotated doublemap
	 */
	public static void Rotate270(double[] array, int width, int height, double[] result) {
		// Same mapping as the byte version: (x, y) goes to x*height + (height-1-y).
		int posr;
		int pos;
		int posres;
		int x;
		int y;

		if (array.length != width * height) {
			throw new IllegalArgumentException("array.length != width*height");
		}

		if (array.length != result.length) {
			throw new IllegalArgumentException("array.length != result.length");
		}
		y = 0;
		pos = 0;
		posr = height - 1;
		while (y < height) {
			x = 0;
			posres = posr;

			while (x < width) {
				result[posres] = array[pos];
				x++;
				pos++;
				posres += height;
			}
			y++;
			posr -= 1;
		}

	}

	/**
	 * Flips mirror image of the mask. It mirrors image across horizontal X axis.
	 *
	 * @param array  bytemap with length of <tt>width*height</tt>.
	 * @param width  width of the bytemap.
	 * @param height height of the bytemap.
	 *
	 * @return mirrored array.
	 */
	public static byte[] FlipX(byte[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		byte[] result; // corresponding dimensions of the mirrored mask
		result = new byte[array.length];
		FlipX(array, width, height, result);
		return result;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across horizontal X axis.
	 *
	 * @param array  bytemap with length of <tt>width*height</tt>.
	 * @param width  width of the bytemap.
	 * @param height height of the bytemap.
	 * @param result mirrored array.
	 */
	public static void FlipX(byte[] array, int width, int height, byte[] result) {

		// Swaps rows from the top and bottom toward the middle. There is no length check here;
		// sizes are assumed to match width*height.
		int pos;
		int posc;

		pos = 0; // array copy
		posc = (height - 1) * width;
		// The top row is buffered before its slot is overwritten, so array and result may be the
		// same array.
		byte[] tmp = new byte[width];
		while (pos < posc) {
			System.arraycopy(array, pos, tmp, 0, width);
			System.arraycopy(array, posc, result, pos, width);
			System.arraycopy(tmp, 0, result, posc, width);
			pos += width;
			posc -= width;
		}
		// Only an odd height leaves a middle row where pos meets posc; it stays in place. With
		// height 3, rows 0 and 2 swap and row 1 is copied.
		if (pos == posc)
			System.arraycopy(array, pos, result, pos, width);
		tmp = null;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across horizontal X axis.
	 *
	 * @param array  shortmap with length of <tt>width*height</tt>.
	 * @param width  width of the shortmap.
	 * @param height height of the shortmap.
	 *
	 * @return mirrored array.
	 */
	public static short[] FlipX(short[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		short[] result; // corresponding dimensions of the mirrored mask

		result = new short[array.length];
		FlipX(array, width, height, result);
		return result;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across horizontal X axis.
	 *
	 * @param array  shortmap with length of <tt>width*height</tt>.
	 * @param width  width of the shortmap.
	 * @param height height of the shortmap.
	 * @param result mirrored array.
	 */
	public static void FlipX(short[] array, int width, int height, short[] result) {

		// Row swap from both ends toward the middle; tmp allows in-place use.
		int pos;
		int posc;

		pos = 0; // array copy
		posc = (height - 1) * width;
		short[] tmp = new short[width];
		while (pos < posc) {
			System.arraycopy(array, pos, tmp, 0, width);
			System.arraycopy(array, posc, result, pos, width);
			System.arraycopy(tmp, 0, result, posc, width);
			pos += width;
			posc -= width;
		}
		if (pos == posc)
			System.arraycopy(array, pos, result, pos, width);
		tmp = null;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across horizontal X axis.
	 *
	 * @param array  intmap with length of <tt>width*height</tt>.
	 * @param width  width of the intmap.
	 * @param height height of the intmap.
	 *
	 * @return mirrored array.
	 */
	public static int[] FlipX(int[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		int[] result; // corresponding dimensions of the mirrored mask

		result = new int[array.length];
		FlipX(array, width, height, result);
		return result;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across horizontal X axis.
	 *
	 * @param array  intmap with length of <tt>width*height</tt>.
	 * @param width  width of the intmap.
	 * @param height height of the intmap.
	 * @param result mirrored array.
	 */
	public static void FlipX(int[] array, int width, int height, int[] result) {

		// Row swap from both ends toward the middle; tmp allows in-place use.
		int pos;
		int posc;

		pos = 0; // array copy
		posc = (height - 1) * width;
		int[] tmp = new int[width];
		while (pos < posc) {
			System.arraycopy(array, pos, tmp, 0, width);
			System.arraycopy(array, posc, result, pos, width);
			System.arraycopy(tmp, 0, result, posc, width);
			pos += width;
			posc -= width;
		}
		if (pos == posc)
			System.arraycopy(array, pos, result, pos, width);
		tmp = null;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across horizontal X axis.
	 *
	 * @param array  floatmap with length of <tt>width*height</tt>.
	 * @param width  width of the floatmap.
	 * @param height height of the floatmap.
	 *
	 * @return mirrored array.
	 */
	public static float[] FlipX(float[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		float[] result; // corresponding dimensions of the mirrored mask

		result = new float[array.length];
		FlipX(array, width, height, result);
		return result;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across horizontal X axis.
	 *
	 * @param array  floatmap with length of <tt>width*height</tt>.
	 * @param width  width of the floatmap.
	 * @param height height of the floatmap.
	 * @param result mirrored array.
	 */
	public static void FlipX(float[] array, int width, int height, float[] result) {

		// Row swap from both ends toward the middle; tmp allows in-place use.
		int pos;
		int posc;

		pos = 0; // array copy
		posc = (height - 1) * width;
		float[] tmp = new float[width];
		while (pos < posc) {
			System.arraycopy(array, pos, tmp, 0, width);
			System.arraycopy(array, posc, result, pos, width);
			System.arraycopy(tmp, 0, result, posc, width);
			pos += width;
			posc -= width;
		}
		if (pos == posc)
			System.arraycopy(array, pos, result, pos, width);
		tmp = null;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across horizontal X axis.
	 *
	 * @param array  doublemap with length of <tt>width*height</tt>.
	 * @param width  width of the doublemap.
	 * @param height height of the doublemap.
	 *
	 * @return mirrored array.
	 */
	public static double[] FlipX(double[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		double[] result; // corresponding dimensions of the mirrored mask

		result = new double[array.length];
		FlipX(array, width, height, result);
		return result;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across horizontal X axis.
	 *
	 * @param array  doublemap with length of <tt>width*height</tt>.
	 * @param width  width of the doublemap.
	 * @param height height of the doublemap.
	 * @param result mirrored array.
	 */
	public static void FlipX(double[] array, int width, int height, double[] result) {

		// Row swap from both ends toward the middle; tmp allows in-place use.
		int pos;
		int posc;

		pos = 0; // array copy
		posc = (height - 1) * width;
		double[] tmp = new double[width];
		while (pos < posc) {
			System.arraycopy(array, pos, tmp, 0, width);
			System.arraycopy(array, posc, result, pos, width);
			System.arraycopy(tmp, 0, result, posc, width);
			pos += width;
			posc -= width;
		}
		if (pos == posc)
			System.arraycopy(array, pos, result, pos, width);
		tmp = null;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across vertical Y axis.
	 *
	 * @param array  bytemap with length of <tt>width*height</tt>.
	 * @param width  width of the bytemap.
	 * @param height height of the bytemap.
	 *
	 * @return mirrored array.
	 */
	public static byte[] FlipY(byte[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		byte[] result; // corresponding dimensions of the mirrored mask

		result = new byte[array.length];
		FlipY(array, width, height, result);
		return result;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across vertical Y axis.
	 *
	 * @param array  bytemap with length of <tt>width*height</tt>.
	 * @param width  width of the bytemap.
	 * @param height height of the bytemap.
	 * @param result mirrored array.
	 */
	public static void FlipY(byte[] array, int width, int height, byte[] result) {

		// Reverses each row by swapping its ends toward the middle. Reading the left value into
		// material first allows array and result to be the same array.
		int x;
		int y;
		int pos;
		int acol;
		byte material;

		pos = 0; // array copy
		y = 0;
		while (y < height) {
			x = pos;
			acol = pos + width - 1;
			while (x < acol) {
				material = array[x];
				result[x] = array[acol];
				result[acol] = material;
				x++;
				acol--;
			}
			// Reached only for an odd width, when the ends meet on the centre column. With width
			// 5, column 2 is copied.
			if (x == acol) // there is one columnkeeper
				result[x] = array[x];
			pos += width;
			y++;
		}
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across vertical Y axis.
	 *
	 * @param array  shortmap with length of <tt>width*height</tt>.
	 * @param width  width of the shortmap.
	 * @param height height of the shortmap.
	 *
	 * @return mirrored array.
	 */
	public static short[] FlipY(short[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		short[] result; // corresponding dimensions of the mirrored mask

		result = new short[array.length];
		FlipY(array, width, height, result);
		return result;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across vertical Y axis.
	 *
	 * @param array  shortmap with length of <tt>width*height</tt>.
	 * @param width  width of the shortmap.
	 * @param height height of the shortmap.
	 * @param result mirrored array.
	 */
	public static void FlipY(short[] array, int width, int height, short[] result) {

		// Reverses each row in place-safe swaps; an odd width keeps its centre column.
		int x;
		int y;
		int pos;
		int acol;
		short material;

		pos = 0; // array copy
		y = 0;
		while (y < height) {
			x = pos;
			acol = pos + width - 1;
			while (x < acol) {
				material = array[x];
				result[x] = array[acol];
				result[acol] = material;
				x++;
				acol--;
			}
			if (x == acol) // there is one columnkeeper
				result[x] = array[x];
			pos += width;
			y++;
		}
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across vertical Y axis.
	 *
	 * @param array  intmap with length of <tt>width*height</tt>.
	 * @param width  width of the intmap.
	 * @param height height of the intmap.
	 *
	 * @return mirrored array.
	 */
	public static int[] FlipY(int[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		int[] result; // corresponding dimensions of the mirrored mask

		result = new int[array.length];
		FlipY(array, width, height, result);
		return result;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across vertical Y axis.
	 *
	 * @param array  intmap with length of <tt>width*height</tt>.
	 * @param width  width of the intmap.
	 * @param height height of the intmap.
	 * @param result mirrored array.
	 */
	public static void FlipY(int[] array, int width, int height, int[] result) {

		// Reverses each row in place-safe swaps; an odd width keeps its centre column.
		int x;
		int y;
		int pos;
		int acol;
		int material;

		pos = 0; // array copy
		y = 0;
		while (y < height) {
			x = pos;
			acol = pos + width - 1;
			while (x < acol) {
				material = array[x];
				result[x] = array[acol];
				result[acol] = material;
				x++;
				acol--;
			}
			if (x == acol) // there is one columnkeeper
				result[x] = array[x];
			pos += width;
			y++;
		}
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across vertical Y axis.
	 *
	 * @param array  floatmap with length of <tt>width*height</tt>.
	 * @param width  width of the floatmap.
	 * @param height height of the floatmap.
	 *
	 * @return mirrored array.
	 */
	public static float[] FlipY(float[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		float[] result; // corresponding dimensions of the mirrored mask

		result = new float[array.length];
		FlipY(array, width, height, result);
		return result;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across vertical Y axis.
	 *
	 * @param array  floatmap with length of <tt>width*height</tt>.
	 * @param width  width of the floatmap.
	 * @param height height of the floatmap.
	 * @param result mirrored array.
	 */
	public static void FlipY(float[] array, int width, int height, float[] result) {

		// Reverses each row in place-safe swaps; an odd width keeps its centre column.
		int x;
		int y;
		int pos;
		int acol;
		float material;

		pos = 0; // array copy
		y = 0;
		while (y < height) {
			x = pos;
			acol = pos + width - 1;
			while (x < acol) {
				material = array[x];
				result[x] = array[acol];
				result[acol] = material;
				x++;
				acol--;
			}
			if (x == acol) // there is one columnkeeper
				result[x] = array[x];
			pos += width;
			y++;
		}
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across vertical Y axis.
	 *
	 * @param array  double map with length of <tt>width*height</tt>.
	 * @param width  width of the double map.
	 * @param height height of the double map.
	 *
	 * @return mirrored array.
	 */
	public static double[] FlipY(double[] array, int width, int height) {
		// Allocates a buffer the length of array and delegates.
		double[] result; // corresponding dimensions of the mirrored mask

		result = new double[array.length];
		FlipY(array, width, height, result);
		return result;
	}

	/**
	 * Flips mirror image of the mask. It mirrors image across vertical Y axis.
	 *
	 * @param array  double map with length of <tt>width*height</tt>.
	 * @param width  width of the double map.
	 * @param height height of the double map.
	 * @param result mirrored array.
	 */
	public static void FlipY(double[] array, int width, int height, double[] result) {

		// Reverses each row in place-safe swaps; an odd width keeps its centre column.
		int x;
		int y;
		int pos;
		int acol;
		double material;

		pos = 0; // array copy
		y = 0;
		while (y < height) {
			x = pos;
			acol = pos + width - 1;
			while (x < acol) {
				material = array[x];
				result[x] = array[acol];
				result[acol] = material;
				x++;
				acol--;
			}
			if (x == acol) // there is one columnkeeper
				result[x] = array[x];
			pos += width;
			y++;
		}
	}

	/**
	 * Transposes the integer matrix.
	 * @param source source matrix, its dimension must be reverted to be able
	 * fulfill the result.
	 * @return transposed matrix.
	 */
	public static int[][] Transpose(int[][] source) {
		// A 2x3 source gives a 3x2 result. An empty outer array fails on source[0].
		int[][] result = new int[source[0].length][source.length];
		ArrayTransformations.Transpose(source, result);
		return result;
	}

	/**
	 * Transposes the integer matrix.
	 * @param source source matrix.
	 * @param result the transposed matrix from the source.
	 */
	public static void Transpose(int[][] source, int[][] result) {
		// Only the first row of each array is measured, so the rows are assumed to have equal
		// length. Passing the same square array as both source and result would overwrite values
		// before they are read.
		if ((source.length == result[0].length) && (source[0].length == result.length)) {
			int x, y;
			int width = source[0].length;
			int height = source.length;

			for (y = 0; y < height; y++) {
				for (x = 0; x < width; x++) {
					result[x][y] = source[y][x];
				}
			}
		} else
			throw new IllegalArgumentException("Dimensions do not match.");
	}

	/**
	 * Transposes the float matrix.
	 * @param source source matrix, its dimension must be reverted to be able
	 * fulfill the result.
	 * @return transposed matrix.
	 */
	public static float[][] Transpose(float[][] source) {
		// A 2x3 source gives a 3x2 result.
		float[][] result = new float[source[0].length][source.length];
		ArrayTransformations.Transpose(source, result);
		return result;
	}

	/**
	 * Transposes the float matrix.
	 * @param source source matrix.
	 * @param result the transposed matrix from the source.
	 */
	public static void Transpose(float[][] source, float[][] result) {
		// The dimensions are checked against the first rows only, and source and result must be
		// distinct arrays.
		if ((source.length == result[0].length) && (source[0].length == result.length)) {
			int x, y;
			int width = source[0].length;
			int height = source.length;

			for (y = 0; y < height; y++) {
				for (x = 0; x < width; x++) {
					result[x][y] = source[y][x];
				}
			}
		} else
			throw new IllegalArgumentException("Dimensions do not match.");
	}

	/**
	 * Transposes the double matrix.
	 * @param source source matrix, its dimension must be reverted to be able
	 * fulfill the result.
	 * @return transposed matrix.
	 */
	public static double[][] Transpose(double[][] source) {
		// A 2x3 source gives a 3x2 result.
		double[][] result = new double[source[0].length][source.length];
		ArrayTransformations.Transpose(source, result);
		return result;
	}

	/**
	 * Transposes the double matrix.
	 * @param source source matrix.
	 * @param result the transposed matrix from the source.
	 */
	public static void Transpose(double[][] source, double[][] result) {
		// The dimensions are checked against the first rows only, and source and result must be
		// distinct arrays.
		if ((source.length == result[0].length) && (source[0].length == result.length)) {
			int x, y;
			int width = source[0].length;
			int height = source.length;

			for (y = 0; y < height; y++) {
				for (x = 0; x < width; x++) {
					result[x][y] = source[y][x];
				}
			}
		} else
			throw new IllegalArgumentException("Dimensions do not match.");
	}
}
