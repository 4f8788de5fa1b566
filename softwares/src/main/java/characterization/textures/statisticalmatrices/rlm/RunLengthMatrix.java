package characterization.textures.statisticalmatrices.rlm;

import arrays.ArrayArithmetic;
import arrays.ArrayOperations;

import dv.DV;

import images.ImageComparator;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import mathematics.Maths;

import processing.reducer.ColorReducer;
import processing.reducer.FuzzyGLR;

/**
 * Run-length matrix (RLM.)
 * 
 *         A Run-Length Matrix is a 2D histogram M(v,r), where an element (v,r)
 *         describes a number of runs having a gray level v and a run length r.
 * 
 *         Also called "Grey level run length matrix".
 * 
 *         Parameters: number of grey levels, ColorReducer, ForbiddenValue
 * 
 */
public class RunLengthMatrix {
	/** Number of lines of the matrix */
	protected int nbGrayLevel = -1;

	/** Number of columns in matrix */
	protected int Width = -1;

	/** Matrix */
	protected double[][] matrix = null;

	/** Rough matrix, used to calculate the final one */
	private double[][] roughmatrix = null;

	/** Basic displacement in x's */
	protected int[] dx = { 1, 1, 0, -1 };

	/** Basic displacement in y's */
	protected int[] dy = { 0, 1, 1, 1 };

	/**
	 * gray-levels image reduced in the # of gray levels requested by the user by a
	 * reducer (cf. colorReducer)
	 */
	protected BufferedImage reduced = null;

	/** Intensity reducer (color->gray or rgb/hsv->rgb/hsv...) */
	protected ColorReducer reducer = null;

	/**
	 * A forbidden value inside a Mask, ie, similar to the BACKGROUND for the
	 * considered AOI (for itself, or contextual Mask) A neighbour having this
	 * ForbiddenValue should not be included and taken into account.
	 */
	protected int ForbiddenValue = -1;

	/** 3D basic displacement in x's */
	protected int[] dx3 = { -1, 0, 1, 1, -1, 0, 1, 1 };

	/** 3D basic displacement in y's */
	protected int[] dy3 = { 1, 1, 1, 0, 1, 1, 1, 0 };

	/** 3D basic displacement in z's */
	protected int[] dz3 = { 0, 0, 0, 0, 1, 1, 1, 1 };

	/**
	 * gray-levels volume reduced in the # of gray levels requested by the user by a
	 * reducer (cf. colorReducer)
	 */
	protected DV reduced3d = null;


	/** Kills the process */
	public synchronized void Kill() {
		roughmatrix = null;
		matrix = null;
		dy = null;
		dx = null;
		reducer = null;
		reduced = null;
		dz3 = null;
		dy3 = null;
		dx3 = null;
		// The volume is released before the reference is dropped, so it is not used after Kill.
		if(reduced3d!=null) {
			reduced3d.Kill();
		}
		reduced3d = null;
	}// Kill


	/**
	 * Initialises the basic displacement in x & y.
	 * 
	 * Only one reaching neighbour in each direction.
	 * 
	 * @param DX
	 *            Displacement in x's, in [-1..1]
	 * @param DY
	 *            Displacement in y's, in [-1..1]
	 * @throws IllegalArgumentException
	 *             if a displacement is outside [-1..1]
	 */
	public void setDirection(int DX, int DY) {
		int x = DX, y = DY;
		if (x < 0)
			x = -x;
		if (y < 0)
			y = -y;
		// The check is on absolute values, so each step must be -1, 0 or 1 on each axis.
		if (x > 1 || y > 1)
			throw new IllegalArgumentException("Unitary displacement wished, so in [-1..1].");
		dx = null;
		dy = null;
		dx = new int[] { DX };
		dy = new int[] { DY };
	}// setDirection


	/** Loads the 3D directions of analysis: only 1 neighbour. */
	public void setDirection(int DX, int DY, int DZ) {
		// The arrays are reallocated only when their length is not 1. After that, the single
		// entries are overwritten in place.
		if ( dx3.length != 1) {
			dz3 = null;
			dy3 = null;
			dx3 = null;
			dx3 = new int[1];
			dy3 = new int[1];
			dz3 = new int[1];
		}
		dx3[0] = DX;
		dy3[0] = DY;
		dz3[0] = DZ;
	}// setDirection


	/**
	 * Transmits directly wished displacements in x's & y's.
	 * 
	 * @param dx
	 *            Displacement in x's, pointer.
	 * @param dy
	 *            Displacement in y's, pointer.
	 */
	public void setDirection(final int[] dx, final int[] dy) {
		if (dx.length != dy.length) {
			throw new IllegalArgumentException("Different lengths of arrays: " + dx.length + " & " + dy.length);
		}
		this.dx = null;
		this.dy = null;
		// The caller's arrays are kept by reference, so changing them later changes the directions
		// used.
		this.dx = dx;
		this.dy = dy;
	}// setDirection


	/** Sets the 3D directions of analysis (the arrays are copied). */
	public void setDirections(final int[] dx, final int[] dy, final int[] dz) {
		if ( dx.length != dy.length) {
			throw new IllegalArgumentException("Arrays have different lengths.");
		}
		if ( dx.length != dz.length) {
			throw new IllegalArgumentException("Arrays have different lengths.");
		}
		this.dx3 = null;
		this.dy3 = null;
		this.dz3 = null;
		// The copies keep later changes to the caller's arrays from affecting this object.
		this.dx3 = Arrays.copyOf(dx, dx.length);
		this.dy3 = Arrays.copyOf(dy, dy.length);
		this.dz3 = Arrays.copyOf(dz, dz.length);
	}// setDirections


	/**
	 * Calculates a Grey-Level Run Length Matrix.
	 * 
	 * @param image
	 *            Image for which run lengths are checked.
	 * @param mask
	 *            Optional mask restricting the processed pixels, or null.
	 * @param nbGrayLevel
	 *            Gray level number: size of matrix.
	 * @param reducer
	 *            ColorReducer type (Fuzzy or Uniform...) and Gray level(s) map
	 * @param ForbiddenValue
	 *            Forbidden value for reduced gray levels: context processing.
	 * @param nbCPU
	 *            Number of processing units.
	 */
	public void FillMatrix(BufferedImage image, BufferedImage mask, int nbGrayLevel, ColorReducer reducer,
			int ForbiddenValue, int nbCPU) {
		int dim;

		if (ImageTools.isColored(image))
			throw new IllegalArgumentException("Only gray level images supported.");

		boolean fuzzy = (reducer instanceof FuzzyGLR);

		if (!fuzzy && nbGrayLevel < 1)
			throw new IllegalArgumentException("Bad gray level: " + nbGrayLevel + ", wished [1..2^n < 65535]");

		// A non-fuzzy reducer needs a power of two. For example, 16 is accepted and 12 is
		// rejected.
		if (!fuzzy && Maths.isDyadic(nbGrayLevel) == -1)
			throw new IllegalArgumentException("The gray level number must be dyadic (power of 2): " + nbGrayLevel);

		reduced = null;
		if (fuzzy)
			reduced = reducer.Reduce(image, ForbiddenValue, nbCPU);
		else
			reduced = reducer.Reduce(image, nbGrayLevel, ForbiddenValue);

		// Pixels where the mask is 0 are set to 0 in reduced, so they can never start or continue
		// a run.
		if (mask != null)
			ImageComparator.Compare(mask, "!=", 0, reduced, 0, reduced);

		// Largest possible accurate array
		Width = Math.max(image.getWidth(), image.getHeight()) + 1;

		dim = -1;// depends on the type/range of data & the colorReducer

		if (!fuzzy)
			dim = nbGrayLevel;
		else
			switch (image.getType()) {
			case BufferedImage.TYPE_USHORT_GRAY:
				dim = 65536;
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				dim = 256;
				break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
			}

		this.nbGrayLevel = dim;

		// The existing buffer is reused only when its size matches. The test looks at matrix, but
		// it reads roughmatrix, so the two must always be allocated together.
		if (matrix == null || roughmatrix.length != dim || roughmatrix[0].length != Width) {
			roughmatrix = null;
			roughmatrix = new double[dim][Width];
		} else
			ArrayOperations.Fill(roughmatrix, 0.0);

		// Each direction adds its own counts into roughmatrix, and the result is divided by the
		// number of directions afterwards.
		for (int i = 0; i < dx.length; i++) {
			FillMatrix(0, 0, image.getWidth() - 1, image.getHeight() - 1, dx[i], dy[i]);
		}

		// Clean
		int max = 0;
		// The largest nonzero column is found so that the trailing empty run lengths can be
		// trimmed from the final matrix.
		for (int y = 0; y < roughmatrix.length; ++y)
			for (int x = 0; x < Width; ++x)
				if (roughmatrix[y][x] > 0)
					if (x > max)
						max = x;

		// The matrix ends up as the average over directions. With 4 directions, a summed count of
		// 8 becomes 2.
		ArrayArithmetic.Divide(roughmatrix, dx.length, roughmatrix);// Average by # directions

		// After trimming, the width is one more than the largest column that holds a count.
		Width = max + 1;

		matrix = null;
		matrix = new double[roughmatrix.length][Width];
		for (int y = 0; y < roughmatrix.length; ++y)
			for (int x = 0; x < Width; ++x)
				matrix[y][x] = roughmatrix[y][x];

	}// fillMatrix


	/**
	 * Fills the run-length matrix for one direction.
	 * 
	 * @param startx
	 *            x-axis starting coordinate of the windows to process.
	 * @param starty
	 *            y-axis starting coordinate of the windows to process.
	 * @param endx
	 *            x-axis ending coordinate of the windows to process.
	 * @param endy
	 *            y-axis ending coordinate of the windows to process.
	 * @param dx
	 *            Displacement in x's.
	 * @param dy
	 *            Displacement in y's.
	 */
	protected void FillMatrix(int startx, int starty, int endx, int endy, int dx, int dy) {
		int x, y, v0, nb, x1, y1;
		boolean Fin;
		int height = reduced.getHeight();
		int width = reduced.getWidth();
		int[][] tampon = new int[roughmatrix.length][roughmatrix[0].length];

		ArrayOperations.Fill(tampon, 0);
		WritableRaster wr = reduced.getRaster();
		for (y = starty; y <= endy; ++y)
			for (x = startx; x <= endx; ++x)
				if (wr.getSample(x, y, 0) != 0) {
					// Zero marks excluded pixels, so reduced levels are read as 1-based and stored
					// in row v0-1. A sample above the row count would overflow the row index.
					v0 = wr.getSample(x, y, 0);// in [1..gl]
					nb = 1;
					Fin = false;
					x1 = x;
					y1 = y;
					do {
						x1 += dx;
						// Leaving the image on either axis ends the run. The sample is read only
						// while Fin is still false, so no read ever goes outside the raster.
						if (x1 < 0 || x1 >= width)
							Fin = true;
						y1 += dy;
						if (y1 < 0 || y1 >= height)
							Fin = true;
						if (!Fin)
						if (wr.getSample(x1, y1, 0) != 0)
							if (wr.getSample(x1, y1, 0) == v0)
								nb++;
							else
								Fin = true;
						else
							Fin = true;
					} while (!Fin);
					// Each start pixel adds one count at the length of the run it begins. A pixel
					// inside a run also starts a shorter run, so a run of 3 equal pixels adds one
					// count each at 3, 2 and 1.
					tampon[v0 - 1][nb]++;// number of runs of length >= nb
				}
		// Counts of runs of length >= r become counts of runs of length r, stored in column r-1
		for (y = 0; y < nbGrayLevel; ++y)
			for (x = 1; x < Width; ++x)
				tampon[y][x - 1] -= tampon[y][x];
		for (y = 0; y < nbGrayLevel; ++y)
			for (x = 1; x < Width; ++x)
				roughmatrix[y][x - 1] += tampon[y][x];
		tampon = null;
		wr = null;
	}// FillMatrix


	/**
	 * Fills the run-length matrix.
	 * 
	 * @param image
	 *            Image for which run lengths are checked, already reduced.
	 */
	protected void FillMatrix(BufferedImage image, int startx, int starty, int endx, int endy, int nbCPU) {

		// The caller supplies an image that is already reduced. nbGrayLevel must already be set,
		// for example through Parameters, because it sizes the rows.
		reduced = image;
		int max = 0;
		if (image.getWidth() > image.getHeight())
			Width = image.getWidth() + 1;
		else
			Width = image.getHeight() + 1;

		roughmatrix = null;
		roughmatrix = new double[nbGrayLevel][Width];
		ArrayOperations.Fill(roughmatrix, 0.0);

		for (int i = 0; i < dx.length; i++) {
			FillMatrix(startx, starty, endx, endy, dx[i], dy[i]);
		}

		// Clean
		for (int y = 0; y < nbGrayLevel; ++y)
			for (int x = 0; x < Width; ++x)
				if (roughmatrix[y][x] > 0)
					if (x > max)
						max = x;

		for (int y = 0; y < nbGrayLevel; ++y)
			for (int x = 0; x < Width; ++x)
				roughmatrix[y][x] /= dx.length;// Sum /#directions

		Width = max + 1;
		matrix = null;
		matrix = new double[nbGrayLevel][Width];
		for (int y = 0; y < nbGrayLevel; ++y)
			for (int x = 0; x < Width; ++x)
				matrix[y][x] = roughmatrix[y][x];

	}// FillMatrix


	/**
	 * Calculates a 3D Grey-Level Run Length Matrix. (h*w*d)
	 * 
	 * @param dv1
	 *            the input 3D image.
	 * @param nbGrayLevel
	 *            Destination number of gray levels.
	 * @param reducer
	 *            ColorReducer type (Fuzzy or Uniform...)
	 * @param ForbiddenValue
	 *            Forbidden value for reduced gray levels.
	 * @param nbCPU
	 *            Number of processing units.
	 */
	public void FillMatrix(final DV dv1, int nbGrayLevel, ColorReducer reducer, int ForbiddenValue, int nbCPU) {
		int dim = -1;
		final boolean fuzzy = (reducer instanceof FuzzyGLR);

		if (!fuzzy && nbGrayLevel < 1)
			throw new IllegalArgumentException("Bad gray level: " + nbGrayLevel + ", wished [1..2^n < 65535]");

		if (!fuzzy && Maths.isDyadic(nbGrayLevel) == -1)
			throw new IllegalArgumentException("The gray level number must be dyadic (power of 2): " + nbGrayLevel);

		reduced3d = null;

		if (fuzzy) {
			reduced3d = reducer.Reduce(dv1, ForbiddenValue, nbCPU);
		} else {
			reduced3d = reducer.Reduce(dv1, nbGrayLevel, ForbiddenValue);
		}

		// Largest possible accurate array
		this.Width = Math.max(Math.max(dv1.SizeX, dv1.SizeY), dv1.SizeZ) + 1;

		dim = -1;// depends on the type/range of data & the colorReducer

		if (!fuzzy)
			dim = nbGrayLevel;
		else
			switch (dv1.Type) {
			case DV.TYPE_BYTE_GRAY:
				dim = 256;
				break;
			case DV.TYPE_SHORT_GRAY:
				dim = 65536;
				break;
			default:
				throw new IllegalArgumentException("DV type not supported (yet).");
			}

		this.nbGrayLevel = dim;
		// The buffer is reused only when it has the same size. Like the 2D case, this relies on
		// matrix and roughmatrix always being set together.
		if (matrix == null || roughmatrix.length != dim || roughmatrix[0].length != Width) {
			this.roughmatrix = null;
			this.roughmatrix = new double[dim][this.Width];
		} else
			ArrayOperations.Fill(roughmatrix, 0.0);

		for (int i = 0; i < this.dx3.length; i++) {
			this.FillMatrix(0, 0, 0, dv1.SizeX - 1, dv1.SizeY - 1, dv1.SizeZ - 1, dx3[i], dy3[i], dz3[i]);
		}

		// Clean
		int max = 0;
		for (int y = 0; y < this.roughmatrix.length; ++y) {
			for (int x = 0; x < this.Width; ++x) {
				if (this.roughmatrix[y][x] > 0) {
					if (x > max) {
						max = x;
					}
				}
			}
		}

		// Average by # directions
		ArrayArithmetic.Divide(this.roughmatrix, this.dx3.length, this.roughmatrix);

		this.Width = max + 1;
		this.matrix = null;
		this.matrix = new double[this.roughmatrix.length][this.Width];
		for (int y = 0; y < this.roughmatrix.length; ++y) {
			for (int x = 0; x < this.Width; ++x) {
				this.matrix[y][x] = this.roughmatrix[y][x];
			}
		}

	}// FillMatrix : 3D


	/**
	 * Fills the 3D run-length matrix for one direction.
	 * 
	 * @param startx
	 *            x-axis starting coordinate of the windows to process.
	 * @param starty
	 *            y-axis starting coordinate of the windows to process.
	 * @param startz
	 *            z-axis starting coordinate of the windows to process.
	 * @param endx
	 *            x-axis ending coordinate of the windows to process.
	 * @param endy
	 *            y-axis ending coordinate of the windows to process.
	 * @param endz
	 *            z-axis ending coordinate of the windows to process.
	 * @param dx
	 *            Displacement in x's
	 * @param dy
	 *            displacement in y's
	 * @param dz
	 *            displacement in z's
	 */
	protected void FillMatrix(final int startx, final int starty, final int startz, final int endx, final int endy,
			final int endz, final int dx, final int dy, final int dz) {
		int x, y, z;

		int width = this.reduced3d.SizeX;
		int height = this.reduced3d.SizeY;
		int depth = this.reduced3d.SizeZ;

		// Precomputed flat step for one displacement. For example, with width 10, LayerSize 100
		// and (dx,dy,dz)=(1,1,0), the step is 11.
		int offset = dx + dy * width + dz * reduced3d.LayerSize;

		int[][] buffer = new int[this.roughmatrix.length][this.roughmatrix[0].length];
		ArrayOperations.Fill(buffer, 0);

		// Only 8-bit volumes are counted here. Any other type falls through to the exception
		// below.
		switch (this.reduced3d.Type) {
		case DV.TYPE_BYTE_GRAY: {
			byte[] bb = this.reduced3d.getDataBufferByte(0);
			for (z = startz; z <= endz; ++z) {
				for (y = starty; y <= endy; ++y) {
					x = startx;
					int pos = x+(y*width)+(z*this.reduced3d.LayerSize);
					for (; x <= endx; ++x, pos++) {
						int v0 = bb[pos] & 0xFF;
						if (v0 != 0) {
							int nb = 1;
							boolean Fin = false;
							int x1 = x, y1 = y, z1 = z;
							int p = pos;
							do {
								x1 += dx;
								if (x1 < 0 || x1 >= width) {
									Fin = true;
								}
								y1 += dy;
								if (y1 < 0 || y1 >= height) {
									Fin = true;
								}
								z1 += dz;
								if (z1 < 0 || z1 >= depth) {
									Fin = true;
								}
								
								// The flat index moves by dx + dy*width + dz*LayerSize per step.
								// It is only dereferenced when the x, y and z bounds checks above
								// have all passed.
								p = p+offset;
								if (!Fin)
								if ((bb[p] & 0xFF) != 0) {
									if ((bb[p] & 0xFF) == v0) {
										nb++;
									} else {
										Fin = true;
									}
								} else {
									Fin = true;
								}
							} while (!Fin);
							// Each start voxel adds one count at the length of the run it begins,
							// so a run of 3 equal voxels adds one count each at 3, 2 and 1. Index
							// v0-1 assumes the reduced levels run from 1 to the row count.
							buffer[v0 - 1][nb]++;// number of runs of length >= nb
						}
					}
				}
			}
			bb = null;

			// Counts of runs of length >= r become counts of runs of length r, stored in column r-1
			for (y = 0; y < this.nbGrayLevel; ++y) {
				for (x = 1; x < this.Width; ++x) {
					buffer[y][x - 1] -= buffer[y][x];
				}
			}

			for (y = 0; y < this.nbGrayLevel; ++y) {
				for (x = 1; x < this.Width; ++x)
				{
					this.roughmatrix[y][x - 1] += buffer[y][x];
				}
			}
			buffer = null;
			return;
		}
		}

		throw new IllegalArgumentException("DV type not supported (yet).");

	}// FillMatrix : 3D


	/**
	 * Fills the 3D run-length matrix.
	 * 
	 * @param dv1
	 *            the input 3D image: already classified/reduced.
	 */
	protected void FillMatrix(final DV dv1, final int startx, final int starty, final int startz, final int endx,
			final int endy, final int endz, final int nbCPU) {
		int x, y;

		// The caller supplies a volume that is already reduced. nbGrayLevel must already be set
		// because it sizes the rows.
		this.reduced3d = dv1;
		int max = 0;
		this.Width = Math.max(Math.max(dv1.SizeX, dv1.SizeY), dv1.SizeZ) + 1;

		this.roughmatrix = null;
		this.roughmatrix = new double[this.nbGrayLevel][this.Width];
		ArrayOperations.Fill(this.roughmatrix, 0.0);

		for (int i = 0; i < this.dx3.length; i++) {
			this.FillMatrix(startx, starty, startz, endx, endy, endz, this.dx3[i], this.dy3[i], this.dz3[i]);
		}

		// Clean
		for (y = 0; y < this.nbGrayLevel; ++y)
			for (x = 0; x < this.Width; ++x)
				if (this.roughmatrix[y][x] > 0)
					if (x > max)
						max = x;

		for (y = 0; y < this.nbGrayLevel; ++y)
			for (x = 0; x < this.Width; ++x)
				this.roughmatrix[y][x] /= this.dx3.length;// Sum /#directions

		this.Width = max + 1;
		this.matrix = null;
		this.matrix = new double[this.nbGrayLevel][this.Width];
		for (y = 0; y < this.nbGrayLevel; ++y)
			for (x = 0; x < this.Width; ++x)
				this.matrix[y][x] = this.roughmatrix[y][x];

	}// FillMatrix : 3D


	/**
	 * Data Loader.
	 * 
	 * 3 data must be sent, in this order:
	 * 
	 * -1st: gray level number (Integer)
	 * 
	 * -2nd: colorReducer to perform the classification (ColorReducer)
	 * 
	 * -3rd: ForbiddenValue (Integer)
	 * 
	 * @param parameters
	 *            The three parameters above.
	 */
	public void Parameters(Object... parameters) {
		if (parameters.length != 3)
			throw new IllegalArgumentException("3 parameters required.");

		// The casts require an Integer, a ColorReducer and an Integer in this order. Any other
		// type throws ClassCastException.
		this.nbGrayLevel = ((Integer) parameters[0]).intValue();
		this.reducer = (ColorReducer) parameters[1];
		this.ForbiddenValue = ((Integer) parameters[2]).intValue();
	}// Parameters


	/**
	 * @return the matrix.
	 */
	public double[][] getMatrix() {
		return this.matrix;
	}// getMatrix


	/**
	 * Get required displacement in x's.
	 * 
	 * @return the dx.
	 */
	public int[] getDx() {
		return dx;
	}// getDx


	/**
	 * Get required displacement in y's.
	 * 
	 * @return the dy.
	 */
	public int[] getDy() {
		return dy;
	}// getDy

	/**
	 * @return the dx3.
	 */
	public int[] getDx3D() {
		return dx3;
	}// getDx3D


	/**
	 * Get required displacement in y's.
	 * 
	 * @return the dy3.
	 */
	public int[] getDy3D() {
		return dy3;
	}// getDy3D


	/**
	 * Get required displacement in z's.
	 * 
	 * @return the dz3.
	 */
	public int[] getDz3D() {
		return dz3;
	}// getDz3D


	/**
	 * Writes matrix in a string ready to be displayed.
	 * 
	 * @param Separator
	 *            A relevant string to make output attractive...".\t" "\n"...
	 */
	public String toString(String Separator) {
		// The buffer size is only an estimate of three characters per cell. This relies on matrix
		// having already been filled.
		StringBuilder sb = new StringBuilder(nbGrayLevel * Width * 3);
		for (int j = 0; j < nbGrayLevel; ++j) {
			for (int i = 0; i < Width; ++i) {
				sb.append(matrix[j][i]).append(Separator);
			}
			sb.append("\n");
		}

		return sb.toString();
	}// toString


	/**
	 * Displays Run-Length matrix data In the standard output.
	 * 
	 * @param Separator
	 *            A relevant string to make output attractive... ".\t" "\n"...
	 */
	public void Display(String Separator) {
		System.out.println(this.toString(Separator));
	}// display


}// class RunLengthMatrix
