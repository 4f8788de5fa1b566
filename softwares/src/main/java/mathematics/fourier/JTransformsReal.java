/*
 * Adapts the JTransforms real-input FFT plans to the FastFourierTransform interface, in single or
 * double precision, for 2D data or for 3D data held either as nested arrays or as one flat array.
 * CreateObject records the working width, height and depth in fields and allocates a buffer whose
 * rows are twice as long, so they can hold interleaved real and imaginary parts. The
 * Transform(input, object) overloads load gray pixels, a double[][] image or a structuring element
 * into that buffer. Compute2D or Compute3D then run the forward or inverse FFT in place,
 * Multiply2D and Multiply3D multiply two spectra element by element, and Transform(object, output)
 * writes the real parts back. The recorded dimensions are shared state read by the
 * structuring-element transforms, the compute calls and Shift, so CreateObject for the target data
 * has to run first. FFT plans are cached and rebuilt only when those dimensions differ from the
 * ones used by the previous compute call.
 */
package mathematics.fourier;

import arrays.ArrayOperations;

import dv.DV;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

import org.jtransforms.fft.DoubleFFT_2D;
import org.jtransforms.fft.DoubleFFT_3D;
import org.jtransforms.fft.FloatFFT_2D;
import org.jtransforms.fft.FloatFFT_3D;

public class JTransformsReal
		implements
			FastFourierTransform {
	// #region ATTRIBUTES

	/**
	 * Double precision 2D FFT.
	 */
	private DoubleFFT_2D fft2d = null;

	/**
	 * Double precision 3D FFT.
	 */
	private DoubleFFT_3D fft3d = null;

	/**
	 * Single precision 2D FFT.
	 */
	private FloatFFT_2D fft2f = null;

	/**
	 * Single precision 3D FFT.
	 */
	private FloatFFT_3D fft3f = null;

	/**
	 * Dimensions set by the most recent CreateObject call, and reused by the structuring-element
	 * transforms, the compute calls and Shift; Depth is -1 when the last object or transform was
	 * 2D.
	 */
	private int Width, Height, Depth;

	/**
	 * Dimensions the cached FFT plans were built for; a compute call rebuilds its plan when these
	 * differ from Width, Height and Depth.
	 */
	private int lastWidth, lastHeight, lastDepth;

	/**
	 * When true, 3D data lives in [depth][height][2*width] arrays; when false, 3D data is packed
	 * into one flat array of depth*height*2*width entries.
	 */
	private boolean Mode3D = true;

	/**
	 * Selects double[] or float[] buffers and the matching JTransforms plans; every cast in this
	 * class follows this flag, so objects of the other precision fail with ClassCastException.
	 */
	private boolean DoublePrecision = true;
	// #endregion

	// #region CONSTRUCTORS

	public JTransformsReal(boolean Mode3D, boolean DoublePrecision) {
		// -1 means "no dimensions yet", which forces the first compute call to build its plan.
		Depth = -1;
		Height = -1;
		Width = -1;
		lastDepth = -1;
		lastHeight = -1;
		lastWidth = -1;
		this.Mode3D = Mode3D;
		this.DoublePrecision = DoublePrecision;
	}
	// #endregion

	// #region PUBLIC

	@Override
	public Object CreateObject(int width, int height) {
		// Records the size for later calls. Depth -1 marks the object as 2D, which Shift relies
		// on. Example: a 4x3 image gives 3 * (4 << 1) = 24 entries.
		Width = width;
		Height = height;
		Depth = -1;
		// Twice the width: room for interleaved real and imaginary parts.
		if (DoublePrecision)
			return new double[Height * (Width << 1)];
		else
			return new float[Height * (Width << 1)];
	}

	/**
	 * A 3D buffer whose layout depends on Mode3D; the recorded Depth makes Shift and Compute3D
	 * treat later objects as 3D.
	 */
	@Override
	public Object CreateObject(int width, int height, int depth) {
		Width = width;
		Height = height;
		Depth = depth;

		if (Mode3D) {
			if (DoublePrecision)
				return new double[depth][height][width << 1];
			else
				return new float[depth][height][width << 1];
		} else {
			// The product is taken in long so that the size check sees the true value before
			// narrowing. Example: depth 512, height 2048, width 2048 gives 512 * 2048 * 4096 =
			// 4,294,967,296, which is above Integer.MAX_VALUE, so the call throws.
			long length = (long) depth * height * (width << 1);
			if (Integer.MAX_VALUE < length)
				throw new IllegalArgumentException(
						"Dimensions too big for the 1D mode.");

			if (DoublePrecision)
				return new double[(int) length];
			else
				return new float[(int) length];
		}
	}

	/**
	 * Always a 2D buffer sized from the image width and height.
	 */
	@Override
	public Object CreateObject(BufferedImage image) {
		return CreateObject(image.getWidth(), image.getHeight());
	}

	/**
	 * Always takes the 3D path, even when SizeZ is 1.
	 */
	@Override
	public Object CreateObject(DV dv) {
		return CreateObject(dv.SizeX, dv.SizeY, dv.SizeZ);
	}

	/**
	 * The width comes from the first row, so the image needs at least one row and every row is
	 * taken to be that long.
	 */
	@Override
	public Object CreateObject(double[][] image) {
		return CreateObject(image[0].length, image.length);
	}

	/**
	 * Allocates a matching buffer, which also updates the recorded Width and Height, and then
	 * fills it.
	 */
	@Override
	public Object Transform(BufferedImage image) {
		Object obj = CreateObject(image);
		Transform(image, obj);
		return obj;
	}

	/**
	 * Rejects buffers of the wrong precision or size; areDimensionsCorrect returns false for both
	 * cases instead of throwing.
	 */
	@Override
	public void Transform(BufferedImage image, Object object) {
		if (!areDimensionsCorrect(image, object))
			throw new IllegalArgumentException(
					"(image.getWidth()<<1)*image.getHeight().");

		if (DoublePrecision) {
			double[] obj = (double[]) object;
			switch (image.getType()) {
				case BufferedImage.TYPE_BYTE_GRAY : {
					byte[] bb = ((DataBufferByte) image.getRaster()
							.getDataBuffer()).getData();
					// Pixels go row-major into the first width*height entries, not interleaved,
					// which is the input layout JTransforms realForwardFull reads. The mask turns
					// the signed Java byte into 0..255; for example, byte -1 becomes 255.
					for (int x = 0; x < bb.length; x++)
						obj[x] = bb[x] & (255);
					break;
				}
				case BufferedImage.TYPE_USHORT_GRAY : {
					short[] sb = ((DataBufferUShort) image.getRaster()
							.getDataBuffer()).getData();
					// The mask reads the 16-bit sample as unsigned; for example, short -1 becomes
					// 65535.
					for (int x = 0; x < sb.length; x++)
						obj[x] = sb[x] & (65535);
					break;
				}
				default :
					throw new IllegalArgumentException(
							"Image type not supported.");
			}
			obj = null;
		} else {
			float[] obj = (float[]) object;
			switch (image.getType()) {
				case BufferedImage.TYPE_BYTE_GRAY : {
					byte[] bb = ((DataBufferByte) image.getRaster()
							.getDataBuffer()).getData();
					for (int x = 0; x < bb.length; x++)
						obj[x] = bb[x] & (255);
					break;
				}
				case BufferedImage.TYPE_USHORT_GRAY : {
					short[] sb = ((DataBufferUShort) image.getRaster()
							.getDataBuffer()).getData();
					for (int x = 0; x < sb.length; x++)
						obj[x] = sb[x] & (65535);
					break;
				}
				default :
					throw new IllegalArgumentException(
							"Image type not supported.");
			}
			obj = null;
		}
	}

	@Override
	public Object Transform(double[][] image) {
		Object obj = CreateObject(image);
		Transform(image, obj);
		return obj;
	}

	/**
	 * Centres the image in a buffer that may be larger than the image. The copy uses the recorded
	 * Width as the row stride, not the image width.
	 */
	@Override
	public void Transform(double[][] image, Object object) {
		int width = image[0].length, height = image.length;
		// The +1 rounds the margin up when the difference is odd. Example: Width 8 and image width
		// 5 give dx = (8 - 5 + 1) >> 1 = 2, and Height 6 with 3 rows gives dy = 2, so the first
		// row starts at 2 * 8 + 2 = 18.
		int dx = (Width - image[0].length + 1) >> 1;
		int dy = (Height - image.length + 1) >> 1;

		if (DoublePrecision) {
			double[] obj = ((double[]) object);
			// Zeroing first keeps the padding around the centred image at 0 after earlier use of
			// the buffer.
			Arrays.fill(obj, 0d);
			for (int y = 0, pos = dy * Width + dx; y < height; y++, pos += Width)
				System.arraycopy(image[y], 0, obj, pos, width);
			obj = null;
		} else {
			float[] obj = ((float[]) object);
			Arrays.fill(obj, 0f);

			// The float buffer cannot take System.arraycopy from a double row, so each value is
			// cast one by one.
			for (int y = 0, pos = dy * Width + dx; y < height; y++, pos += Width)
				for (int x = 0; x < width; x++)
					obj[pos + x] = (float) image[y][x];
			obj = null;
		}
	}

	@Override
	public Object Transform(DV dv) {
		Object obj = CreateObject(dv);
		Transform(dv, obj);
		return obj;
	}

	/**
	 * Loads a DV volume into the buffer. The source buffer is read in z, then y, then x order.
	 */
	@Override
	public void Transform(DV dv, Object object) {
		if (Mode3D) {
			if (DoublePrecision) {
				int sizex = dv.SizeX, sizey = dv.SizeY, sizez = dv.SizeZ;
				double[][][] obj3d = (double[][][]) object;
				// Clears the whole buffer, so the second half of each row (indices sizex to
				// 2*sizex - 1) starts at 0.
				ArrayOperations.Fill(obj3d, 0d);
				switch (dv.Type) {
					case DV.TYPE_FLOAT_GRAY : {
						float[] fb = dv.getDataBufferFloat(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									obj3d[z][y][x] = fb[pos];
						break;
					}
					case DV.TYPE_BYTE_GRAY : {
						byte[] bb = dv.getDataBufferByte(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									obj3d[z][y][x] = bb[pos] & 0xff;
						break;
					}
					case DV.TYPE_SHORT_GRAY : {
						short[] sb = dv.getDataBufferShort(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									obj3d[z][y][x] = sb[pos] & 0xffff;
						break;
					}
					case DV.TYPE_INT_GRAY : {
						int[] ib = dv.getDataBufferInt(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									obj3d[z][y][x] = ib[pos];
						break;
					}
					case DV.TYPE_DOUBLE_GRAY : {
						double[] db = dv.getDataBufferDouble(0);
						// Same element type on both sides, so each row is one bulk copy from
						// offset pos, and pos advances by sizex per row.
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++, pos += sizex)
								System.arraycopy(db, pos, obj3d[z][y], 0,
										sizex);
						break;
					}
					default :
						throw new IllegalArgumentException(
								"DV type not supported.");
				}
				obj3d = null;
			} else {
				int sizex = dv.SizeX, sizey = dv.SizeY, sizez = dv.SizeZ;
				float[][][] obj3d = (float[][][]) object;
				ArrayOperations.Fill(obj3d, 0f);
				switch (dv.Type) {
					case DV.TYPE_FLOAT_GRAY : {
						float[] fb = dv.getDataBufferFloat(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++, pos += sizex)
								System.arraycopy(fb, pos, obj3d[z][y], 0,
										sizex);
						break;
					}
					case DV.TYPE_BYTE_GRAY : {
						byte[] bb = dv.getDataBufferByte(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									obj3d[z][y][x] = bb[pos] & 0xff;
						break;
					}
					case DV.TYPE_SHORT_GRAY : {
						short[] sb = dv.getDataBufferShort(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									obj3d[z][y][x] = sb[pos] & 0xffff;
						break;
					}
					case DV.TYPE_INT_GRAY : {
						int[] ib = dv.getDataBufferInt(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									obj3d[z][y][x] = ib[pos];
						break;
					}
					case DV.TYPE_DOUBLE_GRAY : {
						double[] db = dv.getDataBufferDouble(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									obj3d[z][y][x] = (float) db[pos];
						break;
					}
					default :
						throw new IllegalArgumentException(
								"DV type not supported.");
				}
				obj3d = null;
			}
		} else {
			if (DoublePrecision) {
				double[] obj = ((double[]) object);
				// In flat mode the volume goes contiguously into the first SizeZ*SizeY*SizeX
				// entries; the rest stays zero.
				Arrays.fill(obj, 0d);
				switch (dv.Type) {
					case DV.TYPE_FLOAT_GRAY : {
						float[] fb = dv.getDataBufferFloat(0);
						for (int x = 0; x < fb.length; x++)
							obj[x] = fb[x];
						break;
					}
					case DV.TYPE_BYTE_GRAY : {
						byte[] bb = dv.getDataBufferByte(0);
						for (int x = 0; x < bb.length; x++)
							obj[x] = bb[x] & (255);
						break;
					}
					case DV.TYPE_SHORT_GRAY : {
						short[] sb = dv.getDataBufferShort(0);
						for (int x = 0; x < sb.length; x++)
							obj[x] = sb[x] & (65535);
						break;
					}
					case DV.TYPE_INT_GRAY : {
						int[] ib = dv.getDataBufferInt(0);
						for (int x = 0; x < ib.length; x++)
							obj[x] = ib[x];
						break;
					}
					case DV.TYPE_DOUBLE_GRAY : {
						// The copy length is dv.Length, while the other cases loop over the length
						// of the source buffer.
						System.arraycopy(dv.getDataBufferDouble(0), 0, obj, 0,
								dv.Length);
						break;
					}
					default :
						throw new IllegalArgumentException(
								"DV type not supported.");
				}
				obj = null;
			} else {
				float[] obj = ((float[]) object);
				Arrays.fill(obj, 0f);
				switch (dv.Type) {
					case DV.TYPE_FLOAT_GRAY : {
						System.arraycopy(dv.getDataBufferFloat(0), 0, obj, 0,
								dv.Length);
						break;
					}
					case DV.TYPE_BYTE_GRAY : {
						byte[] bb = dv.getDataBufferByte(0);
						for (int x = 0; x < bb.length; x++)
							obj[x] = bb[x] & 255;
						break;
					}
					case DV.TYPE_SHORT_GRAY : {
						short[] sb = dv.getDataBufferShort(0);
						for (int x = 0; x < sb.length; x++)
							obj[x] = (sb[x] & 0xffff);
						break;
					}
					case DV.TYPE_INT_GRAY : {
						int[] ib = dv.getDataBufferInt(0);
						for (int x = 0; x < ib.length; x++)
							obj[x] = ib[x];
						break;
					}
					case DV.TYPE_DOUBLE_GRAY : {
						double[] db = dv.getDataBufferDouble(0);
						for (int x = 0; x < db.length; x++)
							obj[x] = (float) db[x];
						break;
					}
					default :
						throw new IllegalArgumentException(
								"DV type not supported.");
				}
				obj = null;
			}
		}
	}

	/**
	 * Uses the Width and Height recorded by the last CreateObject, so a mask built right after
	 * creating an image's buffer matches that image's size.
	 */
	@Override
	public Object Transform(StructuringElement se) {
		Object object = CreateObject(Width, Height);
		Transform(se, object);
		return object;
	}

	/**
	 * Draws a 2D structuring element into a zeroed buffer, with each weight placed relative to the
	 * buffer centre.
	 */
	@Override
	public void Transform(StructuringElement se, Object object) {
		int dx = Width >> 1;
		int dy = Height >> 1;
		// Centre index in the real layout with row stride Width. Example: Width 8 and Height 6
		// give dx 4 and dy 3, so pos = 4 + 3 * 8 = 28.
		int pos = dx + dy * Width;
		CoordinatesWeighted[] coords = se.getSE();

		// Sets up each element's Pos for a row length of Width; it has to run before Pos is read
		// below, or the offsets would suit another width.
		se.PreComputePositions(Width);

		if (DoublePrecision) {
			double[] obj = (double[]) object;
			// Checked after the positions are computed, and before anything is written.
			if ((Width << 1) * Height != obj.length)
				throw new IllegalArgumentException(
						"The last created Object had different dimensions.");

			Arrays.fill(obj, 0d);
			for (int x = 0; x < coords.length; x++) {
				CoordinatesWeighted c = coords[x];
				// Duplicate offsets overwrite each other; the last weight wins.
				obj[pos + c.Pos] = c.Wd;
				c = null;
			}
			obj = null;
		} else {
			float[] obj = (float[]) object;
			if ((Width << 1) * Height != obj.length)
				throw new IllegalArgumentException(
						"The last created Object had different dimensions.");

			Arrays.fill(obj, 0f);
			for (int x = 0; x < coords.length; x++) {
				CoordinatesWeighted c = coords[x];
				obj[pos + c.Pos] = (float) c.Wd;
				c = null;
			}
			obj = null;
		}

	}

	/**
	 * Needs a prior 3D CreateObject; otherwise Depth is -1 and the new object is sized with it.
	 */
	@Override
	public Object Transform(StructuringElement3D se) {
		Object object = CreateObject(Width, Height, Depth);
		Transform(se, object);
		return object;
	}

	/**
	 * Draws a 3D structuring element centred in the buffer, using X, Y and Z offsets in Mode3D, or
	 * flat positions otherwise.
	 */
	@Override
	public void Transform(StructuringElement3D se, Object object) {
		int dx = Width >> 1, dy = Height >> 1, dz = Depth >> 1;
		CoordinatesWeighted[] coords = se.getSE();

		if (Mode3D) {
			if (DoublePrecision) {
				double[][][] obj3d = (double[][][]) object;
				if ((Width << 1) != obj3d[0][0].length
						|| Height != obj3d[0].length || Depth != obj3d.length)
					throw new IllegalArgumentException(
							"The last created Object had different dimensions.");

				ArrayOperations.Fill(obj3d, 0d);
				for (int x = 0; x < coords.length; x++) {
					CoordinatesWeighted c = coords[x];
					// Each weight goes into the first Width entries of its row, the same
					// real-input area the DV loader fills.
					obj3d[dz + c.Z][dy + c.Y][dx + c.X] = c.Wd;
					c = null;
				}
				coords = null;
				obj3d = null;
			} else {
				float[][][] obj3d = (float[][][]) object;
				if ((Width << 1) != obj3d[0][0].length
						|| Height != obj3d[0].length || Depth != obj3d.length)
					throw new IllegalArgumentException(
							"The last created Object had different dimensions.");

				ArrayOperations.Fill(obj3d, 0f);
				for (int x = 0; x < coords.length; x++) {
					CoordinatesWeighted c = coords[x];
					obj3d[dz + c.Z][dy + c.Y][dx + c.X] = (float) c.Wd;
					c = null;
				}
				coords = null;
				obj3d = null;
			}
		} else {
			// Flat offsets need both the row length and the slice size, so both dimensions are
			// passed.
			se.PreComputePositions(Width, Height);
			if (DoublePrecision) {
				double[] obj = (double[]) object;
				if ((Width << 1) * Height * Depth != obj.length)
					throw new IllegalArgumentException(
							"The last created Object had different dimensions.");

				// Centre index in the flat real layout. Example: Width 8, Height 6 and Depth 4
				// give dx 4, dy 3 and dz 2, so pos = 4 + (3 + 2 * 6) * 8 = 124.
				int pos = dx + (dy + dz * Height) * Width;
				Arrays.fill(obj, 0d);
				for (int x = 0; x < coords.length; x++) {
					CoordinatesWeighted c = coords[x];
					obj[pos + c.Pos] = c.Wd;
					c = null;
				}
				coords = null;
				obj = null;
			} else {
				float[] obj = (float[]) object;
				if ((Width << 1) * Height * Depth != obj.length)
					throw new IllegalArgumentException(
							"The last created Object had different dimensions.");

				int pos = dx + (dy + dz * Height) * Width;
				Arrays.fill(obj, 0f);
				for (int x = 0; x < coords.length; x++) {
					CoordinatesWeighted c = coords[x];
					obj[pos + c.Pos] = (float) c.Wd;
					c = null;
				}
				coords = null;
				obj = null;
			}
		}
	}

	@Override
	public void Transform(Object object, BufferedImage image) {
		// Only the real parts (even indices) are written back.
		if (DoublePrecision) {
			double[] obj = (double[]) object;
			switch (image.getType()) {
				case BufferedImage.TYPE_BYTE_GRAY : {
					byte[] bb = ((DataBufferByte) image.getRaster()
							.getDataBuffer()).getData();
					for (int x = 0, pos = 0; x < bb.length; x++, pos += 2)
						bb[x] = (byte) (obj[pos] + 0.5d);
					break;
				}
				case BufferedImage.TYPE_USHORT_GRAY : {
					short[] sb = ((DataBufferUShort) image.getRaster()
							.getDataBuffer()).getData();
					for (int x = 0, pos = 0; x < sb.length; x++, pos += 2)
						sb[x] = (short) (obj[pos] + 0.5d);
					break;
				}
				default :
					throw new IllegalArgumentException(
							"Image type not supported.");
			}
			obj = null;
		} else {
			float[] obj = (float[]) object;
			switch (image.getType()) {
				case BufferedImage.TYPE_BYTE_GRAY : {
					byte[] bb = ((DataBufferByte) image.getRaster()
							.getDataBuffer()).getData();
					for (int x = 0, pos = 0; x < bb.length; x++, pos += 2)
						bb[x] = (byte) (obj[pos] + 0.5d);
					break;
				}
				case BufferedImage.TYPE_USHORT_GRAY : {
					short[] sb = ((DataBufferUShort) image.getRaster()
							.getDataBuffer()).getData();
					for (int x = 0, pos = 0; x < sb.length; x++, pos += 2)
						sb[x] = (short) (obj[pos] + 0.5d);
					break;
				}
				default :
					throw new IllegalArgumentException(
							"Image type not supported.");
			}
			obj = null;
		}
	}

	/**
	 * Writes back the real part of each complex element. In Mode3D, element x of a row sits at
	 * index x << 1 of that row.
	 */
	@Override
	public void Transform(Object object, DV dv) {
		int sizex = dv.SizeX, sizey = dv.SizeY, sizez = dv.SizeZ;

		if (Mode3D) {
			if (DoublePrecision) {
				double[][][] obj3d = (double[][][]) object;
				switch (dv.Type) {
					case DV.TYPE_FLOAT_GRAY : {
						// Float output keeps the fraction, so no rounding is added.
						float[] fb = dv.getDataBufferFloat(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									fb[pos] = (float) obj3d[z][y][x << 1];
						break;
					}
					case DV.TYPE_BYTE_GRAY : {
						byte[] bb = dv.getDataBufferByte(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									bb[pos] = (byte) (obj3d[z][y][x << 1] + 0.5);
						break;
					}
					case DV.TYPE_SHORT_GRAY : {
						short[] sb = dv.getDataBufferShort(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									sb[pos] = (short) (obj3d[z][y][x << 1] + 0.5);
						break;
					}
					case DV.TYPE_INT_GRAY : {
						int[] ib = dv.getDataBufferInt(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									ib[pos] = (int) (obj3d[z][y][x << 1] + 0.5);
						break;
					}
					case DV.TYPE_DOUBLE_GRAY : {
						double[] db = dv.getDataBufferDouble(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									db[pos] = obj3d[z][y][x << 1];
						break;
					}
					default :
						throw new IllegalArgumentException(
								"DV type not supported.");
				}
				obj3d = null;
			} else {
				float[][][] obj3d = (float[][][]) object;
				switch (dv.Type) {
					case DV.TYPE_FLOAT_GRAY : {
						float[] fb = dv.getDataBufferFloat(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									fb[pos] = obj3d[z][y][x << 1];
						break;
					}
					case DV.TYPE_BYTE_GRAY : {
						byte[] bb = dv.getDataBufferByte(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									bb[pos] = (byte) (obj3d[z][y][x << 1] + 0.5);
						break;
					}
					case DV.TYPE_SHORT_GRAY : {
						short[] sb = dv.getDataBufferShort(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									sb[pos] = (short) (obj3d[z][y][x << 1] + 0.5);
						break;
					}
					case DV.TYPE_INT_GRAY : {
						int[] ib = dv.getDataBufferInt(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									ib[pos] = (int) (obj3d[z][y][x << 1] + 0.5);
						ib = null;
						break;
					}
					case DV.TYPE_DOUBLE_GRAY : {
						double[] db = dv.getDataBufferDouble(0);
						for (int z = 0, pos = 0; z < sizez; z++)
							for (int y = 0; y < sizey; y++)
								for (int x = 0; x < sizex; x++, pos++)
									db[pos] = obj3d[z][y][x << 1];
						break;
					}
					default :
						throw new IllegalArgumentException(
								"DV type not supported.");
				}
				obj3d = null;
			}
		} else {
			if (DoublePrecision) {
				double[] obj = (double[]) object;
				switch (dv.Type) {
					case DV.TYPE_FLOAT_GRAY : {
						float[] fb = dv.getDataBufferFloat(0);
						// In flat mode element x sits at index 2x, so pos advances by 2 while x
						// advances by 1 over dv.Length samples.
						for (int x = 0, pos = 0; x < dv.Length; x++, pos += 2)
							fb[x] = (float) obj[pos];
						break;
					}
					case DV.TYPE_BYTE_GRAY : {
						byte[] bb = dv.getDataBufferByte(0);
						for (int x = 0, pos = 0; x < dv.Length; x++, pos += 2)
							bb[x] = (byte) (obj[pos] + 0.5);
						break;
					}
					case DV.TYPE_SHORT_GRAY : {
						short[] sb = dv.getDataBufferShort(0);
						for (int x = 0, pos = 0; x < dv.Length; x++, pos += 2)
							sb[x] = (short) (obj[pos] + 0.5);
						break;
					}
					case DV.TYPE_INT_GRAY : {
						int[] ib = dv.getDataBufferInt(0);
						for (int x = 0, pos = 0; x < dv.Length; x++, pos += 2)
							ib[x] = (int) (obj[pos] + 0.5);
						break;
					}
					case DV.TYPE_DOUBLE_GRAY : {
						double[] db = dv.getDataBufferDouble(0);
						for (int x = 0, pos = 0; x < dv.Length; x++, pos += 2)
							db[x] = obj[pos];
						break;
					}
					default :
						throw new IllegalArgumentException(
								"DV type not supported.");
				}
				obj = null;
			} else {
				float[] obj = (float[]) object;
				switch (dv.Type) {
					case DV.TYPE_FLOAT_GRAY : {
						float[] fb = dv.getDataBufferFloat(0);
						for (int x = 0, pos = 0; x < dv.Length; x++, pos += 2)
							fb[x] = obj[pos];
						break;
					}
					case DV.TYPE_BYTE_GRAY : {
						byte[] bb = dv.getDataBufferByte(0);
						for (int x = 0, pos = 0; x < dv.Length; x++, pos += 2)
							bb[x] = (byte) (obj[pos] + 0.5);
						break;
					}
					case DV.TYPE_SHORT_GRAY : {
						short[] sb = dv.getDataBufferShort(0);
						for (int x = 0, pos = 0; x < dv.Length; x++, pos += 2)
							sb[x] = (short) (obj[pos] + 0.5);
						break;
					}
					case DV.TYPE_INT_GRAY : {
						int[] ib = dv.getDataBufferInt(0);
						for (int x = 0, pos = 0; x < dv.Length; x++, pos += 2)
							ib[x] = (int) (obj[pos] + 0.5);
						break;
					}
					case DV.TYPE_DOUBLE_GRAY : {
						double[] db = dv.getDataBufferDouble(0);
						for (int x = 0, pos = 0; x < dv.Length; x++, pos += 2)
							db[x] = obj[pos];
						break;
					}
					default :
						throw new IllegalArgumentException(
								"DV type not supported.");
				}
				obj = null;
			}
		}
	}

	/**
	 * Pixel (x, y) reads index 2*(y*width + x), with width taken from the image. This matches the
	 * buffer only when the image is as wide as the buffer's recorded Width, and it does not remove
	 * the centring offset used when loading.
	 */
	@Override
	public void Transform(Object object, double[][] image) {
		int width = image[0].length, height = image.length;

		if (DoublePrecision) {
			double[] obj = (double[]) object;
			for (int y = 0, pos = 0; y < height; y++)
				for (int x = 0; x < width; x++, pos += 2)
					image[y][x] = obj[pos];
			obj = null;
			return;
		}
		float[] obj = (float[]) object;

		for (int y = 0, pos = 0; y < height; y++)
			for (int x = 0; x < width; x++, pos += 2)
				image[y][x] = obj[pos];
		obj = null;
	}

	/**
	 * Runs an in-place 2D FFT on a flat interleaved buffer. The plan is reused while Width and
	 * Height match the previous compute call.
	 */
	@Override
	public void Compute2D(Object object, int direction, int nbCPU) {
		if (DoublePrecision) {
			if (fft2d == null || Width != lastWidth || Height != lastHeight) {
				fft2d = null;
				fft2d = new DoubleFFT_2D(Height, Width);
			}
			switch (direction) {
				case FFT.DIRECT : // Forward
					// realForwardFull reads the real input from the first Height*Width entries and
					// leaves the full complex spectrum interleaved across the whole array.
					fft2d.realForwardFull(((double[]) object));
					break;
				case FFT.INVERSE : // Inverse
					// The true flag makes JTransforms scale the result by 1/(Height*Width), so a
					// forward transform followed by an inverse one returns the input values in the
					// real parts.
					fft2d.complexInverse(((double[]) object), true);
					break;
				default :
					throw new IllegalArgumentException("Unknown direction.");
			}
		} else {
			if (fft2f == null || Width != lastWidth || Height != lastHeight) {
				fft2f = null;
				fft2f = new FloatFFT_2D(Height, Width);
			}
			switch (direction) {
				case FFT.DIRECT : // Forward
					fft2f.realForwardFull(((float[]) object));
					break;
				case FFT.INVERSE : // Inverse
					fft2f.complexInverse(((float[]) object), true);
					break;
				default :
					throw new IllegalArgumentException("Unknown direction.");
			}
		}

		lastWidth = Width;
		lastHeight = Height;
		// Marks the state as 2D, so Shift takes its 2D path. Because lastDepth is -1, the next
		// Compute3D after a 3D CreateObject always rebuilds its plan.
		Depth = -1;
		lastDepth = -1;
	}

	/**
	 * Runs an in-place 3D FFT on either a nested or a flat buffer, chosen by Mode3D.
	 */
	@Override
	public void Compute3D(Object object, int direction, int nbCPU) {
		if (DoublePrecision) {
			if (fft3d == null || Width != lastWidth || Height != lastHeight
					|| Depth != lastDepth) {
				fft3d = null;
				// Dropping the 2D plan whenever the 3D plan is rebuilt makes the next Compute2D
				// build a new one.
				fft2d = null;
				fft3d = new DoubleFFT_3D(Depth, Height, Width);
			}
			switch (direction) {
				case FFT.DIRECT : // Forward
					if (Mode3D)
						fft3d.realForwardFull(((double[][][]) object));
					else
						fft3d.realForwardFull(((double[]) object));
					break;
				case FFT.INVERSE : // Inverse
					if (Mode3D)
						fft3d.complexInverse(((double[][][]) object), true);
					else
						fft3d.complexInverse(((double[]) object), true);
					break;
				default :
					throw new IllegalArgumentException("Unknown direction.");
			}
		} else {
			if (fft3f == null || Width != lastWidth || Height != lastHeight
					|| Depth != lastDepth) {
				fft3f = null;
				fft2f = null;
				fft3f = new FloatFFT_3D(Depth, Height, Width);
			}
			switch (direction) {
				case FFT.DIRECT : // Forward
					if (Mode3D)
						fft3f.realForwardFull(((float[][][]) object));
					else
						fft3f.realForwardFull(((float[]) object));
					break;
				case FFT.INVERSE : // Inverse
					if (Mode3D)
						fft3f.complexInverse(((float[][][]) object), true);
					else
						fft3f.complexInverse(((float[]) object), true);
					break;
				default :
					throw new IllegalArgumentException("Unknown direction.");
			}
		}
		lastWidth = Width;
		lastHeight = Height;
		lastDepth = Depth;
	}

	/**
	 * Multiplies two interleaved spectra element by element: (a + bi)(c + di) = (ac - bd) + (ad +
	 * bc)i. Example: (1 + 2i)(3 + 4i) gives -5 + 10i. Both inputs are read into locals before res
	 * is written at each pos, so result may be the same array as either input.
	 */
	@Override
	public void Multiply2D(Object object1, Object object2, Object result) {
		if (DoublePrecision) {
			double img_r, img_i, mask_r, mask_i;

			double[] obj1 = (double[]) object1;
			double[] obj2 = (double[]) object2;
			double[] res = (double[]) result;

			// The loop length comes from result, so both inputs need at least as many entries.
			for (int pos = 0; pos < res.length; pos += 2) {
				img_r = obj1[pos];
				img_i = obj1[pos + 1];
				mask_r = obj2[pos];
				mask_i = obj2[pos + 1];

				res[pos] = img_r * mask_r - img_i * mask_i;
				res[pos + 1] = img_r * mask_i + img_i * mask_r;
			}
		} else {
			float img_r, img_i, mask_r, mask_i;

			float[] obj1 = (float[]) object1;
			float[] obj2 = (float[]) object2;
			float[] res = (float[]) result;

			for (int pos = 0; pos < res.length; pos += 2) {
				img_r = obj1[pos];
				img_i = obj1[pos + 1];
				mask_r = obj2[pos];
				mask_i = obj2[pos + 1];

				res[pos] = img_r * mask_r - img_i * mask_i;
				res[pos + 1] = img_r * mask_i + img_i * mask_r;
			}
		}
	}

	/**
	 * Flat 3D buffers have the same interleaved layout as 2D ones, so they go through Multiply2D.
	 */
	@Override
	public void Multiply3D(Object object1, Object object2, Object result) {
		if (!Mode3D) {
			Multiply2D(object1, object2, result);
			return;
		}

		if (DoublePrecision) {
			double img_r, img_i, mask_r, mask_i;

			double[][][] obj1 = (double[][][]) object1;
			double[][][] obj2 = (double[][][]) object2;
			double[][][] res = (double[][][]) result;
			// sizex is the doubled row length, so stepping x by 2 visits one complex element per
			// iteration.
			int sizex = obj1[0][0].length, sizey = obj1[0].length, sizez = obj1.length;

			for (int z = 0; z < sizez; z++)
				for (int y = 0; y < sizey; y++)
					for (int x = 0; x < sizex; x += 2) {
						img_r = obj1[z][y][x];
						img_i = obj1[z][y][x + 1];
						mask_r = obj2[z][y][x];
						mask_i = obj2[z][y][x + 1];

						res[z][y][x] = img_r * mask_r - img_i * mask_i;
						res[z][y][x + 1] = img_r * mask_i + img_i * mask_r;
					}
		} else {
			float img_r, img_i, mask_r, mask_i;

			float[][][] obj1 = (float[][][]) object1;
			float[][][] obj2 = (float[][][]) object2;
			float[][][] res = (float[][][]) result;
			int sizex = obj1[0][0].length, sizey = obj1[0].length, sizez = obj1.length;

			for (int z = 0; z < sizez; z++)
				for (int y = 0; y < sizey; y++)
					for (int x = 0; x < sizex; x += 2) {
						img_r = obj1[z][y][x];
						img_i = obj1[z][y][x + 1];
						mask_r = obj2[z][y][x];
						mask_i = obj2[z][y][x + 1];

						res[z][y][x] = img_r * mask_r - img_i * mask_i;
						res[z][y][x + 1] = img_r * mask_i + img_i * mask_r;
					}
		}
	}

	@Override
	public void Shift(Object object) {
		if (DoublePrecision) {
			// Depth is -1 after a 2D CreateObject or Compute2D, so which shift is used depends on
			// the last object created or transform run, not on the type of the object.
			if (Depth == -1)
				ToolsFFT.Shift(((double[]) object), Width << 1, Height);
			else if (Mode3D)
				ToolsFFT.Shift(((double[][][]) object));
			else
				ToolsFFT.Shift(((double[]) object), Width << 1, Height, Depth);
		} else {

			if (Depth == -1)
				ToolsFFT.Shift(((float[]) object), Width << 1, Height);
			else if (Mode3D)
				ToolsFFT.Shift(((float[][][]) object));
			else
				ToolsFFT.Shift(((float[]) object), Width << 1, Height, Depth);
		}
	}

	/**
	 * Always true: callers are told the spectra need Shift, whichever mode is set.
	 */
	@Override
	public boolean ShiftRequired() {
		return true;
	}

	/**
	 * Checks only the flat 2D size, (width << 1) * height; a buffer of the other precision causes
	 * a ClassCastException, which is turned into false.
	 */
	@Override
	public boolean areDimensionsCorrect(BufferedImage image, Object object) {
		try {
			if (DoublePrecision)
				return ((double[]) object).length == image.getHeight()
						* (image.getWidth() << 1);
			else
				return ((float[]) object).length == image.getHeight()
						* (image.getWidth() << 1);
		} catch (ClassCastException e) {
			return false;
		}
	}

	/**
	 * Compares the layout that CreateObject(DV) would build in the current mode; a nested array in
	 * flat mode, or the reverse, gives false through the caught ClassCastException.
	 */
	@Override
	public boolean areDimensionsCorrect(DV dv, Object object) {
		try {
			if (DoublePrecision) {
				if (Mode3D) {
					double[][][] obj = (double[][][]) object;
					return obj.length == dv.SizeZ && obj[0].length == dv.SizeY
							&& obj[0][0].length == dv.SizeX << 1;
				} else {
					long length = dv.SizeZ * dv.SizeY * (dv.SizeX << 1);
					return ((double[]) object).length == length;
				}
			} else {
				if (Mode3D) {
					float[][][] obj = (float[][][]) object;
					return obj.length == dv.SizeZ && obj[0].length == dv.SizeY
							&& obj[0][0].length == dv.SizeX << 1;
				} else {
					long length = dv.SizeZ * dv.SizeY * (dv.SizeX << 1);
					return ((float[]) object).length == length;
				}
			}
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override
	public boolean areDimensionsCorrect(double[][] image, Object object) {
		try {
			if (DoublePrecision) {
				// CreateObject for a double[][] image returns a flat interleaved array.
				double[] obj = (double[]) object;
				return obj.length == image.length * (image[0].length << 1);
			} else {
				float[] obj = (float[]) object;
				return obj.length == image.length * (image[0].length << 1);
			}
		} catch (ClassCastException e) {
			return false;
		}
	}

	/**
	 * The copy keeps only the two flags; recorded dimensions and cached plans start empty, so
	 * CreateObject must run on it before any structuring-element transform or compute call.
	 */
	@Override
	public FastFourierTransform Clone() {
		return new JTransformsReal(Mode3D, DoublePrecision);
	}

	// #endregion
}
