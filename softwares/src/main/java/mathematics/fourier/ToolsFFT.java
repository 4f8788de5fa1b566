/*
 * Moves gray-level data between images, DV volumes, primitive arrays and Complex grids whose sides
 * are powers of two, centring the source in the grid, filling the rest with a border value, and
 * later copying the real parts back out of the same centred window. Padding works in layers: one
 * overload picks power-of-two sizes, one allocates a grid of fresh Complex cells, and an in-place
 * overload validates, fills and copies. Unpadding uses the same rounded-down offsets, so a round
 * trip at the original size reads back the cells that padding wrote. Shift overloads swap halves
 * along each axis in place for many element types and layouts. Other helpers multiply interleaved
 * complex arrays, rescale values to 0..255 or 0..65535, and draw power spectra or magnitudes as
 * gray images.
 */
package mathematics.fourier;

import arrays.ArrayNew;

import dv.DV;

import images.ImageConverter;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

import mathematics.Maths;
import mathematics.complex.Complex;
import mathematics.complex.ComplexTools;

/**
 * The class is final and has no fields, so every method works only on the arrays, images and
 * volumes passed to it, plus local scratch buffers.
 */
public final class ToolsFFT {

	/**
	 * Computes the complex product pair by pair: (a+bi)(c+di) = (ac-bd) + (ad+bc)i. For
	 * (1+2i)(3+4i) it writes -5 at pos and 10 at pos+1. The loop length comes from result, so both
	 * inputs need at least result.length entries. An odd result length makes the pos+1 access run
	 * past the end.
	 */
	public static void Multiply(double[] object1, double[] object2,
			double[] result) {
		// the arrays hold interleaved (re, im) pairs
		int pos;
		double img_r, img_i, mask_r, mask_i;

		for (pos = 0; pos < result.length; pos += 2) {
			// All four inputs are read into locals before either output is written, so result may
			// be the same array as object1 or object2 without corrupting the pair being
			// multiplied.
			img_r = object1[pos];
			img_i = object1[pos + 1];
			mask_r = object2[pos];
			mask_i = object2[pos + 1];
			result[pos] = img_r * mask_r - img_i * mask_i;
			result[pos + 1] = img_r * mask_i + img_i * mask_r;
		}
	}

	//
	// Conversion to "Free" buffers.
	// The buffers must have dyadic dimensions: Maths.NextPower2
	// Free buffers create a new array and fill it.
	//

	/**
	 * Create a zero buffer with the closest dyadic dimensions. All dimensions
	 * are equal if square is set.
	 */
	public static Complex[][] CreateFreeFFTBuffer(BufferedImage source,
			boolean square) {
		// With square set, both sides come from the larger of width and height; otherwise each
		// axis is rounded on its own. The int overload then rejects any size that Maths.isPowerOf
		// does not accept as a power of two.
		if (square)
			return CreateFreeFFTBuffer(
					Maths.NextPower2(Math.max(source.getWidth(),
							source.getHeight())),
					Maths.NextPower2(Math.max(source.getWidth(),
							source.getHeight())));
		else
			return CreateFreeFFTBuffer(Maths.NextPower2(source.getWidth()), Maths
					.NextPower2(source.getHeight()));
	}

	/**
	 * Create a zero buffer with the closest dyadic dimensions. All dimensions
	 * are equal if square is set.
	 */
	public static Complex[][][] CreateFreeFFTBuffer(DV source,
			boolean square) {
		// In square mode the largest of SizeX, SizeY and SizeZ sets all three sides, so even a
		// single-slice volume gets a cubic buffer whose depth equals its width.
		if (square)
			return CreateFreeFFTBuffer(Maths.NextPower2(Math.max(Math.max(
					source.SizeX, source.SizeY), source.SizeZ)), Maths
					.NextPower2(Math.max(Math.max(source.SizeX, source.SizeY),
							source.SizeZ)), Maths.NextPower2(Math.max(Math.max(
					source.SizeX, source.SizeY), source.SizeZ)));
		else
			return CreateFreeFFTBuffer(Maths.NextPower2(source.SizeX), Maths
					.NextPower2(source.SizeY), Maths.NextPower2(source.SizeZ));
	}

	/** Create a zero buffer with dyadic dimension. */
	public static Complex[][] CreateFreeFFTBuffer(int width, int height) {
		// Both sides are validated before anything is allocated, so a bad size throws without
		// building a partial buffer.
		if (!Maths.isPowerOf(width, 2))
			throw new IllegalArgumentException("Width is not dyadic.");
		if (!Maths.isPowerOf(height, 2))
			throw new IllegalArgumentException("Height is not dyadic.");

		// The grid is indexed [y][x]: the outer array holds the rows, so data.length is the height
		// and data[0].length the width. Every other method here relies on this convention.
		Complex[][] data = new Complex[height][width];
		// Each cell gets its own Complex instance. Later Init calls change one cell in place, and
		// they would leak into other cells if instances were shared.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				data[y][x] = new Complex();
		return data;
	}

	/** Create a zero buffer with dyadic dimension. */
	public static Complex[][][] CreateFreeFFTBuffer(int width,
			int height, int depth) {
		// Same checks as the 2D builder, extended to the depth. The resulting grid is indexed
		// [z][y][x].
		if (!Maths.isPowerOf(width, 2))
			throw new IllegalArgumentException("Width is not dyadic.");
		if (!Maths.isPowerOf(height, 2))
			throw new IllegalArgumentException("Height is not dyadic.");
		if (!Maths.isPowerOf(depth, 2))
			throw new IllegalArgumentException("Depth is not dyadic.");

		Complex[][][] data = new Complex[depth][height][width];
		// Every one of the depth*height*width cells gets its own Complex, for the same reason as
		// in the 2D builder.
		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					data[z][y][x] = new Complex();
		return data;
	}

	//
	// From BufferedImage to Free Buffers
	//

	/**
	 * Convert a buffered image to a Free Buffer with dyadic dimensions. Dims
	 * are equal if square is set. The borders of the image are filled up with
	 * the outframe value. The image is supposed in gray levels.
	 */
	public static Complex[][] BufferedImageToFreeFFTBuffer_And_Padding(
			BufferedImage source, double outframe, boolean square) {
		// Sizes are chosen exactly as in CreateFreeFFTBuffer(BufferedImage, boolean), so a buffer
		// made there has the same shape as the one returned here.
		if (square)
			return BufferedImageToFreeFFTBuffer_And_Padding(
					source,
					Maths.NextPower2(Math.max(source.getWidth(),
							source.getHeight())),
					Maths.NextPower2(Math.max(source.getWidth(),
							source.getHeight())), outframe);
		else
			return BufferedImageToFreeFFTBuffer_And_Padding(source, Maths
					.NextPower2(source.getWidth()), Maths.NextPower2(source
					.getHeight()), outframe);
	}

	/**
	 * Convert a buffered image to a Data buffer with specified dyadic
	 * dimensions. The borders of the image are filled up with the outframe
	 * value. The image is supposed in gray levels.
	 */
	public static Complex[][] BufferedImageToFreeFFTBuffer_And_Padding(
			BufferedImage source, int width, int height, double outframe) {
		// A fresh grid is built and handed to the in-place overload, which does all the size
		// checks. A width or height that Maths.isPowerOf rejects throws there, after this
		// allocation.
		Complex[][] data = new Complex[height][width];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				data[y][x] = new Complex();
		// The in-place overload re-reads the image size from source and checks it against this
		// grid.
		BufferedImageToFreeFFTBuffer_And_Padding(source, data, outframe);
		return data;
	}

	/**
	 * Convert a buffered image to a Data buffer with dimensions fixed by the
	 * lengths of the given array. The image is supposed in gray levels.
	 */
	public static void BufferedImageToFreeFFTBuffer_And_Padding(
			BufferedImage source, Complex[][] Data, double outframe) {
		// Precondition: the grid must be at least as wide and as tall as the image, and each side
		// must pass Maths.isPowerOf. Checking before Fill leaves Data untouched when the check
		// fails.
		int height = source.getHeight(), width = source.getWidth();
		if (!Maths.isPowerOf(Data[0].length, 2) || width > Data[0].length)
			throw new IllegalArgumentException(
					"!Maths.isPowerOf(Data[0].length, 2) || width > Data[0].length.");
		if (!Maths.isPowerOf(Data.length, 2) || height > Data.length)
			throw new IllegalArgumentException(
					"!Maths.isPowerOf(Data.length, 2) || height > Data[0].length.");
	
		// The image is centred, and any odd spare column goes to the right. A 256-wide grid and a
		// 200-wide image give dx = 56 >> 1 = 28, leaving 28 columns on each side. With a 201-wide
		// image, dx = 27 leaves 27 columns on the left and 28 on the right.
		int dx = (Data[0].length - width) >> 1;
		int dy = (Data.length - height) >> 1;
		// Fill covers the whole grid before the copy, so cells outside the image keep the outframe
		// values; the copy loops then overwrite only the centred window.
		ComplexTools.Fill(Data, outframe, outframe);

		// The type is tested after Fill, so an unsupported colour type throws with Data already
		// filled with outframe.
		switch (source.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY: // 10
			// Reads the backing byte array directly at pos = y * width + x. This assumes the
			// raster stores its rows one after another, with no gaps or leading offset.
			byte[] bb = ((DataBufferByte) source.getRaster().getDataBuffer())
					.getData();
			// Masking with 0xFF turns the signed byte into its unsigned gray value, so byte -1
			// becomes 255 rather than -1.
			for (int y = 0, pos = 0; y < height; y++)
				for (int x = 0; x < width; x++, pos++)
					Data[y + dy][x + dx].Init(bb[pos] & 0xFF, outframe);
			break;
		case BufferedImage.TYPE_USHORT_GRAY: // 11
			// Same direct access for 16-bit gray. Masking with 0xFFFF maps short -1 to 65535 and
			// short -32768 to 32768.
			short[] sb = ((DataBufferUShort) source.getRaster()
					.getDataBuffer()).getData();
			for (int y = 0, pos = 0; y < height; y++)
				for (int x = 0; x < width; x++, pos++)
					Data[y + dy][x + dx].Init(sb[pos] & 0xFFFF, outframe);

			break;
		// Packed or interleaved colour types are refused, since only one gray value per pixel is
		// copied.
		case BufferedImage.TYPE_INT_RGB: // 1
		case BufferedImage.TYPE_INT_ARGB: // 2
		case BufferedImage.TYPE_4BYTE_ABGR: // 6
		case BufferedImage.TYPE_3BYTE_BGR: // 5
		case BufferedImage.TYPE_INT_BGR: // 4
			throw new IllegalArgumentException(
					"Colored images not supported."); 
		default: // Default: read the first band of the raster
			// Other types go through the raster API, which reads band 0 at (x, y) via the sample
			// model. This makes no layout assumption, but each sample costs a method call.
			WritableRaster wr = source.getRaster();
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					Data[y + dy][x + dx].Init(wr.getSampleDouble(x, y, 0),
							outframe);
			wr = null;
		} // end switch
	}

	/**
	 * Copy data to a Image with eventually smaller dimensions.
	 */
	public static void FreeFFTBufferToImage_And_UnPadding(
			Complex[][] Data, BufferedImage result) {
		// Takes the centred window of the grid that matches the image size, using the same
		// rounded-down offsets as the padding methods.
		int W = Data[0].length;
		int H = Data.length;
		int width = result.getWidth(), height = result.getHeight();
		// Only the sizes are checked here; the grid sides need not be powers of two to copy back.
		if (width > Data[0].length)
			throw new IllegalArgumentException(
					"width > Data[0].length.");
		if (height > Data.length)
			throw new IllegalArgumentException(
					"height > Data.length.");
	
		int dx = (W - width) >> 1;
		int dy = (H - height) >> 1;
	
		// Only the real part of each cell is written to the image; imaginary parts are dropped.
		switch (result.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY: // 10
			byte[] bb = ((DataBufferByte) result.getRaster().getDataBuffer())
					.getData();
			// Adding .5 and casting rounds non-negative values to the nearest integer, so 127.6
			// becomes 128. The cast goes through int first, so 256.2 becomes int 256 and then byte
			// 0. Because the int cast truncates toward zero, -1.2 gives -0.7 and then 0.
			for (int y = 0, pos = 0; y < height; y++)
				for (int x = 0; x < width; x++, pos++)
					bb[pos] = (byte) (Data[y + dy][x + dx].re + .5);
			break;
		case BufferedImage.TYPE_USHORT_GRAY: // 11
			short[] sb = ((DataBufferUShort) result.getRaster().getDataBuffer())
					.getData();
			// Same rounding for 16 bits. A value of 65535.2 becomes int 65535 and then short -1,
			// which the gray raster reads back as 65535.
			for (int y = 0, pos = 0; y < height; y++)
				for (int x = 0; x < width; x++, pos++)
					sb[pos] = (short) (Data[y + dy][x + dx].re + .5);
			break;
		case BufferedImage.TYPE_INT_RGB: // 1
		case BufferedImage.TYPE_INT_ARGB: // 2
		case BufferedImage.TYPE_4BYTE_ABGR: // 6
		case BufferedImage.TYPE_3BYTE_BGR: // 5
		case BufferedImage.TYPE_INT_BGR: // 4
			throw new IllegalArgumentException(
					"Colored images not supported.");
		default: // Default: write the first band of the raster
			// The fallback rounds to int and writes band 0 through the raster, whose sample model
			// decides how the int is stored.
			WritableRaster wr = result.getRaster();
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					wr.setSample(x, y, 0, (int) (Data[y + dy][x + dx].re + .5));
			wr = null;
		} // end switch
	}

	//
	// From DV to Free Buffers
	//

	/**
	 * Convert a DV to a Free Buffer with dyadic dimensions. Dims are equal if
	 * square is set.
	 */
	public static Complex[][][] DvToFreeFFTBuffer_And_Padding(DV source,
			double outframe, boolean square) {
		// Same size rule as CreateFreeFFTBuffer(DV, boolean), so both produce buffers of the same
		// shape for a given volume.
		if (square)
			return DvToFreeFFTBuffer_And_Padding(source, Maths.NextPower2(Math
					.max(Math.max(source.SizeX, source.SizeY), source.SizeZ)),
					Maths.NextPower2(Math.max(Math.max(source.SizeX,
							source.SizeY), source.SizeZ)), Maths
							.NextPower2(Math.max(Math.max(source.SizeX,
									source.SizeY), source.SizeZ)), outframe);
		else
			return DvToFreeFFTBuffer_And_Padding(source, Maths
					.NextPower2(source.SizeX), Maths.NextPower2(source.SizeY),
					Maths.NextPower2(source.SizeZ), outframe);
	}

	/**
	 * Convert a DV to a Data buffer with specified dyadic dimensions.
	 */
	public static Complex[][][] DvToFreeFFTBuffer_And_Padding(DV source,
			int width, int height, int depth, double outframe) {
		// Allocates [depth][height][width] fresh cells, then leaves validation and copying to the
		// in-place overload.
		Complex[][][] data = new Complex[depth][height][width];
		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					data[z][y][x] = new Complex();
		// The in-place overload takes the volume sizes from the DV fields and checks them against
		// this grid.
		DvToFreeFFTBuffer_And_Padding(source, data, outframe);
		return data;
	}

	/**
	 * Convert a DV to a Data buffer with dimensions fixed by the lengths of the
	 * given array.
	 */
	public static void DvToFreeFFTBuffer_And_Padding(DV source,
			Complex[][][] Data, double outframe) {
		// Volume sizes come from the DV fields. The grid must cover each one, and every axis must
		// pass Maths.isPowerOf; checks run in the order width, height, depth.
		int depth = source.SizeZ;
		int height = source.SizeY;
		int width = source.SizeX;
	
		if (!Maths.isPowerOf(Data[0][0].length, 2)
				|| width > Data[0][0].length)
			throw new IllegalArgumentException(
					"!Maths.isPowerOf(Data[0][0].length, 2) || width > Data[0][0].length.");
		if (!Maths.isPowerOf(Data[0].length, 2) || height > Data[0].length)
			throw new IllegalArgumentException(
					"!Maths.isPowerOf(Data[0].length, 2) || height > Data[0].length.");
		if (!Maths.isPowerOf(Data.length, 2) || depth > Data.length)
			throw new IllegalArgumentException(
					"!Maths.isPowerOf(Data.length, 2) || depth > Data.length.");
	
		// Same centring as the image version, on three axes: a 64-deep grid and a 40-slice volume
		// give dz = 24 >> 1 = 12.
		int dx = (Data[0][0].length - width) >> 1;
		int dy = (Data[0].length - height) >> 1;
		int dz = (Data.length - depth) >> 1;
		// Fill runs before the type switch, so an unsupported DV type throws with Data already
		// filled with outframe.
		ComplexTools.Fill(Data, outframe, outframe);
	
		// Only type codes 8 and 11 are read here. They decide whether buffer 0 of the volume is
		// read as bytes or as shorts.
		switch (source.Type) {
		case 8:
			byte[] bb = source.getDataBufferByte(0);
			// The DV buffer is walked slice by slice and row by row, so pos = (z * height + y) *
			// width + x. Each byte is masked to 0..255 before Init.
			for (int z = 0, pos = 0; z < depth; z++)
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++, pos++)
						Data[z + dz][y + dy][x + dx].Init(bb[pos] & 0xFF,
								outframe);
			break;
		case 11:
			// Shorts are masked with 0xFFFF, so 16-bit samples land in the grid as 0..65535.
			short[] sb = source.getDataBufferShort(0);
			for (int z = 0, pos = 0; z < depth; z++)
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++, pos++)
						Data[z + dz][y + dy][x + dx].Init(sb[pos] & 0xFFFF,
								outframe);
			break;
		default:
			throw new IllegalArgumentException("Image type not supported.");
		} // end switch
	}

	/**
	 * Copy data to a DV with eventually smaller dimensions.
	 */
	public static void FreeFFTBufferToDv_And_UnPadding(
			Complex[][][] Data, DV result) {
		// Reverses DvToFreeFFTBuffer_And_Padding with the same offsets, reading the centred window
		// of the grid that matches the DV size.
		int W = Data[0][0].length;
		int H = Data[0].length;
		int D = Data.length;
		int width = result.SizeX, height = result.SizeY, depth = result.SizeZ;
	
		if (width > Data[0][0].length)
			throw new IllegalArgumentException(
					"width > Data[0][0].length.");
		if (height > Data[0].length)
			throw new IllegalArgumentException(
					"height > Data[0].length.");
		if (depth > Data.length)
			throw new IllegalArgumentException(
					"depth > Data.length.");
	
		int dx = (W - width) >> 1;
		int dy = (H - height) >> 1;
		int dz = (D - depth) >> 1;
	
		// Writing accepts codes 8 and 11 only.
		switch (result.Type) {
		case 8:
			byte[] bb = result.getDataBufferByte(0);
			// Real parts are rounded with +.5 and narrowed through int to byte, so 255.4 stores
			// 255 and 300.5 wraps to 44.
			for (int z = 0, pos = 0; z < depth; z++)
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++, pos++)
						bb[pos] = (byte) (Data[z + dz][y + dy][x + dx].re + .5);
			break;
		case 11:
			short[] sb = result.getDataBufferShort(0);
			// Same rounding for shorts. Results above 32767 become negative shorts whose unsigned
			// reading is the intended level, up to 65535.
			for (int z = 0, pos = 0; z < depth; z++)
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++, pos++)
						sb[pos] = (short) (Data[z + dz][y + dy][x + dx].re + .5);
			break;
		default:
			throw new IllegalArgumentException("Image type not supported.");
		} // end switch
	}

	//
	// From int[][] to Free Buffers
	//

	/**
	 * Convert a int[][] to a Free Buffer with dyadic dimensions.
	 */
	public static Complex[][] IntToFreeFFTBuffer_And_Padding(int[][] source,
			double outframe, boolean square) {
		// Size choice mirrors the image helpers: square uses the larger of row length and row
		// count for both sides. The width comes from row 0 only.
		int width, height;
		if (square) {
			width = Maths
					.NextPower2(Math.max(source[0].length, source.length));
			height = width;
		} else {
			width = Maths.NextPower2(source[0].length);
			height = Maths.NextPower2(source.length);
		}

		// Fresh cells are built, then the in-place overload validates, fills and copies.
		Complex[][] data = new Complex[height][width];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				data[y][x] = new Complex();
		IntToFreeFFTBuffer_And_Padding(source, data, outframe);
		return data;
	}

	/**
	 * Convert a int[][] to a Data buffer with dimensions fixed by the lengths
	 * of the given array.
	 */
	public static void IntToFreeFFTBuffer_And_Padding(int[][] source,
			Complex[][] Data, double outframe) {
		// Row 0 sets the width. A later row shorter than row 0 throws
		// ArrayIndexOutOfBoundsException in the copy loop.
		int height = source.length;
		int width = source[0].length;
		int H = Data.length;
		int W = Data[0].length;
	
		// The size check runs before the power-of-two checks, so a grid that is both too small and
		// not dyadic reports the size error.
		if ((W < width) || (H < height))
			throw new IllegalArgumentException(
					"Data dimension < source dimension.");
		if (!Maths.isPowerOf(Data[0].length, 2))
			throw new IllegalArgumentException("Data width is not dyadic.");
		if (!Maths.isPowerOf(Data.length, 2))
			throw new IllegalArgumentException("Data height is not dyadic.");
	
		int dx = (W - width) >> 1;
		int dy = (H - height) >> 1;
		// Fill runs before the copy, so the margin keeps the outframe values.
		ComplexTools.Fill(Data, outframe, outframe);
	
		// Init receives only the int sample here. The double and image versions also pass outframe
		// to Init.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				Data[y + dy][x + dx].Init(source[y][x]);
	}

	/**
	 * Copy data from a FreeBuffer to an array of int.
	 */
	public static void FreeFFTBufferToInt_And_UnPadding(
			Complex[][] Data, int[][] result) {
		// Copies back the centred window sized by result. Each re gets +.5 and is truncated to
		// int, so 3.5 gives 4 and 3.49 gives 3.
		int W = Data[0].length;
		int H = Data.length;
		int width = result[0].length;
		int height = result.length;
	
		// Every row of result is assumed to be as long as result[0].
		if (width > W)
			throw new IllegalArgumentException(
					"result[0].length > Data[0].length.");
		if (height > H)
			throw new IllegalArgumentException("result.length > Data.length.");
	
		int dx = (W - width) >> 1;
		int dy = (H - height) >> 1;
	
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				result[y][x] = (int) (Data[y + dy][x + dx].re + .5);
	}

	//
	// From double[][] to Free Buffers
	//

	/**
	 * Convert a double[][] to a Free Buffer with dyadic dimensions.
	 */
	public static Complex[][] DoubleToFreeFFTBuffer_And_Padding(
			double[][] source, double outframe, boolean square) {
		// Same size rule as the int[][] overload. Width comes from row 0, and square mode uses the
		// larger of width and row count.
		int width, height;
		if (square) {
			width = Maths
					.NextPower2(Math.max(source[0].length, source.length));
			height = width;
		} else {
			width = Maths.NextPower2(source[0].length);
			height = Maths.NextPower2(source.length);
		}
		Complex[][] data = new Complex[height][width];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				data[y][x] = new Complex();
		// Validation, fill and copy happen in the in-place overload below.
		DoubleToFreeFFTBuffer_And_Padding(source, data, outframe);
		return data;
	}

	/**
	 * Convert a double[][] to a Data buffer with dimensions fixed by the
	 * lengths of the given array.
	 */
	public static void DoubleToFreeFFTBuffer_And_Padding(
			double[][] source, Complex[][] Data, double outframe) {
		// Same contract as the int[][] overload: the grid must cover source and have power-of-two
		// sides, checked in that order.
		int height = source.length;
		int width = source[0].length;
		int H = Data.length;
		int W = Data[0].length;
	
		if ((W < width) || (H < height))
			throw new IllegalArgumentException(
					"Data dimension < source dimension.");
		if (!Maths.isPowerOf(Data[0].length, 2))
			throw new IllegalArgumentException("Data width is not dyadic.");
		if (!Maths.isPowerOf(Data.length, 2))
			throw new IllegalArgumentException("Data height is not dyadic.");
	
		// The offset is rounded down, as in the int[][] overload and the unpadding methods. For
		// W = 8 and width = 5, dx = (8 - 5) >> 1 = 1.
		int dx = (W - width) >> 1;
		int dy = (H - height) >> 1;
		ComplexTools.Fill(Data, outframe, outframe);
	
		// Each copied cell gets the sample plus outframe, the same second value that Fill wrote in
		// the margin.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				Data[y + dy][x + dx].Init(source[y][x], outframe);
	}

	//
	// From double[][][] to Free Buffers
	//

	/**
	 * Convert a double[][][] to a Free Buffer with dyadic dimensions.
	 */
	public static Complex[][][] DoubleToFreeFFTBuffer_And_Padding(
			double[][][] source, double outframe, boolean square) {
		// Square mode takes the largest of the three lengths for all sides. Otherwise x comes from
		// source[0][0].length, y from source[0].length and z from source.length.
		int width, height, depth;
		if (square) {
			width = Maths.NextPower2(Math.max(Math.max(source[0].length,
					source.length), source[0][0].length));
			height = width;
			depth = width;
		} else {
			width = Maths.NextPower2(source[0][0].length);
			height = Maths.NextPower2(source[0].length);
			depth = Maths.NextPower2(source.length);
		}
	
		Complex[][][] data = new Complex[depth][height][width];
		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					data[z][y][x] = new Complex();
		// The in-place overload re-reads the source shape and checks it against this grid.
		DoubleToFreeFFTBuffer_And_Padding(source, data, outframe);
		return data;
	}

	/**
	 * Convert a double[][][] to a Data buffer with dimensions fixed by the
	 * lengths of the given array.
	 */
	public static void DoubleToFreeFFTBuffer_And_Padding(
			double[][][] source, Complex[][][] Data, double outframe) {
		// Shapes are read from the first plane and its first row only, so source must be a full
		// box.
		int depth = source.length;
		int height = source[0].length;
		int width = source[0][0].length;
		int D1 = Data.length;
		int H = Data[0].length;
		int W = Data[0][0].length;
	
		// One combined size check covers all three axes, followed by a power-of-two check per
		// axis.
		if ((W < width) || (H < height) || (D1 < depth))
			throw new IllegalArgumentException(
					"Data dimensions < source dimensions.");
	
		if (!Maths.isPowerOf(Data[0][0].length, 2))
			throw new IllegalArgumentException("Data width is not dyadic.");
		if (!Maths.isPowerOf(Data[0].length, 2))
			throw new IllegalArgumentException("Data height is not dyadic.");
		if (!Maths.isPowerOf(Data.length, 2))
			throw new IllegalArgumentException("Data depth is not dyadic.");
	
		// Same rounded-down centring as the 2D double version. D1 = 4 and depth = 1 give dz = 1.
		int dx = (W - width) >> 1;
		int dy = (H - height) >> 1;
		int dz = (D1 - depth) >> 1;
		ComplexTools.Fill(Data, outframe, outframe);
	
		// Each copy calls Init(sample, outframe) on the offset cell. Cells outside the window keep
		// what Fill gave them.
		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					Data[z + dz][y + dy][x + dx].Init(source[z][y][x], outframe);
	}

	//
	// From "Free" Buffers to double[][] and double[][][]
	//

	/**
	 * Copy data to a double[][].
	 */
	public static void FreeFFTBufferToDouble_And_UnPadding(
			Complex[][] Data, double[][] result) {
		// Copies re of the centred window with no rounding, so values keep their sign and
		// fraction.
		int W = Data[0].length;
		int H = Data.length;
		int width = result[0].length;
		int height = result.length;
	
		if (width > W)
			throw new IllegalArgumentException(
					"result[0].length > Data[0].length.");
		if (height > H)
			throw new IllegalArgumentException("result.length > Data.length.");
	
		// For W = 8 and a result width of 5, dx = 1, so result column 0 reads grid column 1, just
		// as padding wrote it.
		int dx = (W - width) >> 1;
		int dy = (H - height) >> 1;
	
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				result[y][x] = Data[y + dy][x + dx].re;
	}

	/**
	 * Copy data to a double[][][] from a Data array.
	 */
	public static void FreeFFTBufferToDouble_And_UnPadding(
			Complex[][][] Data, double[][][] result) {
		// Same as the 2D version, on three axes. Result must be a full box no larger than the grid
		// on any axis.
		int W = Data[0][0].length;
		int H = Data[0].length;
		int D1 = Data.length;
		int width = result[0][0].length;
		int height = result[0].length;
		int depth = result.length;
	
		if (width > W)
			throw new IllegalArgumentException(
					"result[0][0].length > Data[0][0].length.");
		if (height > H)
			throw new IllegalArgumentException(
					"result[0].length > Data[0].length.");
		if (depth > D1)
			throw new IllegalArgumentException("result.length > Data.length.");
	
		// For a 64-deep grid and a 40-deep result, dz = 12, matching the padding offset.
		int dx = (W - width) >> 1;
		int dy = (H - height) >> 1;
		int dz = (D1 - depth) >> 1;
	
		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					result[z][y][x] = Data[z + dz][y + dy][x + dx].re;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(Complex[][] Data) {
		// Swaps the halves of each row, then the top and bottom halves of the rows, all in place.
		// For width 8 a row a b c d e f g h becomes e f g h a b c d; for height 4, rows 0, 1, 2, 3
		// become 2, 3, 0, 1.
		int width = Data[0].length, height = Data.length;
		int w2 = width >> 1, h2 = height >> 1;
		// mw is taken from the full width, and mh from the full height.
		int mw = Maths.ModuloDyadic(width, 2), mh = Maths.ModuloDyadic(height, 2);
		// One scratch row serves both passes. It holds up to w2 + 1 cells in the column pass and a
		// whole row in the row pass.
		Complex[] buffer = new Complex[width];
	
		// Even width takes three copies per row: save the right half, move the left half into its
		// place, then put the saved half on the left.
		if (mw == 0) {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2, buffer, 0, w2);
				System.arraycopy(Data[y], 0, Data[y], w2, w2);
				System.arraycopy(buffer, 0, Data[y], 0, w2);
			}
		} else {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2 - 1, buffer, 0, w2 + 1);
				System.arraycopy(Data[y], 0, Data[y], w2 + 1, w2 - 1);
				System.arraycopy(buffer, 0, Data[y], 0, w2 + 1);
			}
		}
	
		// Even height swaps row y with row y + h2 for each y below h2, so 0 swaps with 2 and 1
		// with 3 when height is 4. Row contents are copied, so each row array object stays at its
		// index.
		if (mh == 0) {
			for (int y1 = h2, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(Data[y1], 0, Data[y2], 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
		} else {
			// Odd height rotates the rows upward by h2 using a second scratch row. For height 3
			// (h2 = 1), buffer2 takes row 1; the loop puts row 1 into row 0, keeps row 2, and
			// moves old row 0 into row 2. The final copy puts old row 2 into row 1, giving rows 1,
			// 2, 0.
			Complex[] buffer2 = new Complex[width];
			System.arraycopy(Data[h2], 0, buffer2, 0, width);
			int y1, y2;
	
			for (y1 = h2 + 1, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data[y2], 0, width);
				System.arraycopy(Data[y1], 0, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
			// After the loop, y2 is the first row not yet refilled, and it receives the last saved
			// row.
			System.arraycopy(buffer2, 0, Data[y2], 0, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(double[][] Data) {
		// Rows hold interleaved (re, im) doubles, so the column swap moves whole pairs. A row of 8
		// doubles holds 4 complex values, and pairs 0, 1 trade places with pairs 2, 3.
		int width = Data[0].length, height = Data.length;
		int w2 = width >> 1, h2 = height >> 1;
		// Width counts interleaved real and imaginary values, so the parity is that of w2, the
		// complex count.
		int mw = Maths.ModuloDyadic(w2, 2), mh = Maths.ModuloDyadic(height, 2);
		double[] buffer = new double[width];
	
		if (mw == 0) {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2, buffer, 0, w2);
				System.arraycopy(Data[y], 0, Data[y], w2, w2);
				System.arraycopy(buffer, 0, Data[y], 0, w2);
			}
		} else {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2 - 1, buffer, 0, w2 + 1);
				System.arraycopy(Data[y], 0, Data[y], w2 + 1, w2 - 1);
				System.arraycopy(buffer, 0, Data[y], 0, w2 + 1);
			}
		}
	
		// The row pass counts raw rows, since each array row is one image line whatever its
		// interleaving. It matches the Complex[][] version.
		if (mh == 0) {
			for (int y1 = h2, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(Data[y1], 0, Data[y2], 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
		} else {
			double[] buffer2 = new double[width];
			System.arraycopy(Data[h2], 0, buffer2, 0, width);
			int y1, y2;
	
			for (y1 = h2 + 1, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data[y2], 0, width);
				System.arraycopy(Data[y1], 0, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
			System.arraycopy(buffer2, 0, Data[y2], 0, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(float[][] Data) {
		// Same layout rule as the double[][] version: column parity comes from w2, so rows are
		// read as interleaved (re, im) pairs. Row handling is identical.
		int width = Data[0].length, height = Data.length;
		int w2 = width >> 1, h2 = height >> 1;
		int mw = Maths.ModuloDyadic(w2, 2), mh = Maths.ModuloDyadic(height, 2);
		float[] buffer = new float[width];
	
		if (mw == 0) {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2, buffer, 0, w2);
				System.arraycopy(Data[y], 0, Data[y], w2, w2);
				System.arraycopy(buffer, 0, Data[y], 0, w2);
			}
		} else {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2 - 1, buffer, 0, w2 + 1);
				System.arraycopy(Data[y], 0, Data[y], w2 + 1, w2 - 1);
				System.arraycopy(buffer, 0, Data[y], 0, w2 + 1);
			}
		}
	
		if (mh == 0) {
			for (int y1 = h2, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(Data[y1], 0, Data[y2], 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
		} else {
			float[] buffer2 = new float[width];
			System.arraycopy(Data[h2], 0, buffer2, 0, width);
			int y1, y2;
	
			for (y1 = h2 + 1, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data[y2], 0, width);
				System.arraycopy(Data[y1], 0, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
			System.arraycopy(buffer2, 0, Data[y2], 0, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(int[][] Data) {
		// Unlike the double and float versions, column parity comes from the full width, since
		// each int is one sample. A row a b c d becomes c d a b.
		int width = Data[0].length, height = Data.length;
		int w2 = width >> 1, h2 = height >> 1;
		int mw = Maths.ModuloDyadic(width, 2), mh = Maths.ModuloDyadic(height, 2);
		int[] buffer = new int[width];
	
		if (mw == 0) {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2, buffer, 0, w2);
				System.arraycopy(Data[y], 0, Data[y], w2, w2);
				System.arraycopy(buffer, 0, Data[y], 0, w2);
			}
		} else {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2 - 1, buffer, 0, w2 + 1);
				System.arraycopy(Data[y], 0, Data[y], w2 + 1, w2 - 1);
				System.arraycopy(buffer, 0, Data[y], 0, w2 + 1);
			}
		}
	
		if (mh == 0) {
			for (int y1 = h2, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(Data[y1], 0, Data[y2], 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
		} else {
			int[] buffer2 = new int[width];
			System.arraycopy(Data[h2], 0, buffer2, 0, width);
			int y1, y2;
	
			for (y1 = h2 + 1, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data[y2], 0, width);
				System.arraycopy(Data[y1], 0, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
			System.arraycopy(buffer2, 0, Data[y2], 0, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(byte[][] Data) {
		// Same one-sample-per-element rule and passes as the int[][] version, applied to bytes.
		int width = Data[0].length, height = Data.length;
		int w2 = width >> 1, h2 = height >> 1;
		int mw = Maths.ModuloDyadic(width, 2), mh = Maths.ModuloDyadic(height, 2);
		byte[] buffer = new byte[width];
	
		if (mw == 0) {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2, buffer, 0, w2);
				System.arraycopy(Data[y], 0, Data[y], w2, w2);
				System.arraycopy(buffer, 0, Data[y], 0, w2);
			}
		} else {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2 - 1, buffer, 0, w2 + 1);
				System.arraycopy(Data[y], 0, Data[y], w2 + 1, w2 - 1);
				System.arraycopy(buffer, 0, Data[y], 0, w2 + 1);
			}
		}
	
		if (mh == 0) {
			for (int y1 = h2, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(Data[y1], 0, Data[y2], 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
		} else {
			byte[] buffer2 = new byte[width];
			System.arraycopy(Data[h2], 0, buffer2, 0, width);
			int y1, y2;
	
			for (y1 = h2 + 1, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data[y2], 0, width);
				System.arraycopy(Data[y1], 0, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
			System.arraycopy(buffer2, 0, Data[y2], 0, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(short[][] Data) {
		// Same one-sample-per-element rule and passes as the int[][] version, applied to shorts.
		int width = Data[0].length, height = Data.length;
		int w2 = width >> 1, h2 = height >> 1;
		int mw = Maths.ModuloDyadic(width, 2), mh = Maths.ModuloDyadic(height, 2);
		short[] buffer = new short[width];
	
		if (mw == 0) {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2, buffer, 0, w2);
				System.arraycopy(Data[y], 0, Data[y], w2, w2);
				System.arraycopy(buffer, 0, Data[y], 0, w2);
			}
		} else {
			for (int y = 0; y < height; y++) {
				System.arraycopy(Data[y], w2 - 1, buffer, 0, w2 + 1);
				System.arraycopy(Data[y], 0, Data[y], w2 + 1, w2 - 1);
				System.arraycopy(buffer, 0, Data[y], 0, w2 + 1);
			}
		}
	
		if (mh == 0) {
			for (int y1 = h2, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(Data[y1], 0, Data[y2], 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
		} else {
			short[] buffer2 = new short[width];
			System.arraycopy(Data[h2], 0, buffer2, 0, width);
			int y1, y2;
	
			for (y1 = h2 + 1, y2 = 0; y1 < height; y1++, y2++) {
				System.arraycopy(Data[y2], 0, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data[y2], 0, width);
				System.arraycopy(Data[y1], 0, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data[y1], 0, width);
			}
			System.arraycopy(buffer2, 0, Data[y2], 0, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(BufferedImage source) {
		// Shifts an 8- or 16-bit gray image in place through its backing array. The flat
		// overload's length check requires that array to hold exactly width*height samples,
		// otherwise it throws.
		switch (source.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY: // 10
			Shift(((DataBufferByte) source.getRaster().getDataBuffer())
					.getData(), source.getWidth(), source.getHeight());
			break;
		case BufferedImage.TYPE_USHORT_GRAY: // 11
			Shift(((DataBufferUShort) source.getRaster().getDataBuffer())
					.getData(), source.getWidth(), source.getHeight());
			break;
		default:
			throw new IllegalArgumentException(
					"Only gray level images are supported.");
		}
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(double[] Data, int width, int height) {
		// Flat row-major layout: row y starts at y * width. Columns are read as interleaved pairs,
		// as in Shift(double[][]).
		if (Data.length != width * height)
			throw new IllegalArgumentException("Data.length != width*height");
	
		int w2 = width >> 1;
		int h2 = height >> 1;
		// Width counts interleaved real and imaginary values, so the parity is that of w2, the
		// complex count.
		int mw = Maths.ModuloDyadic(w2, 2), mh = Maths
				.ModuloDyadic(height, 2);
		double[] buffer = new double[width];
		int pos, pos2, pos3, y, y1;
	
		if (mw == 0) {
			// pos marks the start of a row and pos2 its middle, and both advance by width. In an
			// 8-wide buffer, row 2 has pos 16 and pos2 20.
			for (y = 0, pos = 0, pos2 = w2; y < height; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2);
				System.arraycopy(Data, pos, Data, pos2, w2);
				System.arraycopy(buffer, 0, Data, pos, w2);
			}
		} else {
			for (y = 0, pos = 0, pos2 = w2 - 1; y < height; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2 + 1);
				System.arraycopy(Data, pos, Data, pos2 + 2, w2 - 1);
				System.arraycopy(buffer, 0, Data, pos, w2 + 1);
			}
		}
	
		if (mh == 0) {
			// pos2 walks the top half and pos3 the bottom half, one row at a time. With height 4
			// and width 8, offsets 0 and 16 swap, then 8 and 24.
			for (y1 = h2, pos3 = h2 * width, pos2 = 0; y1 < height; y1++, pos3 += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, width);
				System.arraycopy(Data, pos3, Data, pos2, width);
				System.arraycopy(buffer, 0, Data, pos3, width);
			}
		} else {
			double[] buffer2 = new double[width];
			// Odd height uses the same upward rotation by h2 as the 2D version, with flat offsets
			// in place of row indices.
			System.arraycopy(Data, h2 * width, buffer2, 0, width);
	
			for (y1 = h2 + 1, pos3 = (h2 + 1) * width, pos2 = 0; y1 < height; y1++, pos3 += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data, pos2, width);
				System.arraycopy(Data, pos3, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data, pos3, width);
			}
			// pos2 now points at the first row not yet refilled, which receives the last saved
			// row.
			System.arraycopy(buffer2, 0, Data, pos2, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(float[] Data, int width, int height) {
		// Same as the double[] version, including taking column parity from w2.
		if (Data.length != width * height)
			throw new IllegalArgumentException("Data.length != width*height");
		int w2 = width >> 1, h2 = height >> 1;
		int mw = Maths.ModuloDyadic(w2, 2), mh = Maths
				.ModuloDyadic(height, 2);
		float[] buffer = new float[width];
		int pos, pos2, pos3, y, y1;
	
		if (mw == 0) {
			for (y = 0, pos = 0, pos2 = w2; y < height; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2);
				System.arraycopy(Data, pos, Data, pos2, w2);
				System.arraycopy(buffer, 0, Data, pos, w2);
			}
		} else {
			for (y = 0, pos = 0, pos2 = w2 - 1; y < height; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2 + 1);
				System.arraycopy(Data, pos, Data, pos2 + 2, w2 - 1);
				System.arraycopy(buffer, 0, Data, pos, w2 + 1);
			}
		}
	
		if (mh == 0) {
			for (y1 = h2, pos3 = h2 * width, pos2 = 0; y1 < height; y1++, pos3 += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, width);
				System.arraycopy(Data, pos3, Data, pos2, width);
				System.arraycopy(buffer, 0, Data, pos3, width);
			}
		} else {
			float[] buffer2 = new float[width];
			System.arraycopy(Data, h2 * width, buffer2, 0, width);
	
			for (y1 = h2 + 1, pos3 = (h2 + 1) * width, pos2 = 0; y1 < height; y1++, pos3 += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data, pos2, width);
				System.arraycopy(Data, pos3, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data, pos3, width);
			}
			System.arraycopy(buffer2, 0, Data, pos2, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(int[] Data, int width, int height) {
		// Flat form of Shift(int[][]): parity comes from the full width, and row y starts at y *
		// width.
		if (Data.length != width * height)
			throw new IllegalArgumentException("Data.length != width*height");
	
		int w2 = width >> 1;
		int h2 = height >> 1;
		int mw = Maths.ModuloDyadic(width, 2), mh = Maths
				.ModuloDyadic(height, 2);
		int[] buffer = new int[width];
		int pos, pos2, pos3, y, y1;
	
		if (mw == 0) {
			for (y = 0, pos = 0, pos2 = w2; y < height; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2);
				System.arraycopy(Data, pos, Data, pos2, w2);
				System.arraycopy(buffer, 0, Data, pos, w2);
			}
		} else {
			for (y = 0, pos = 0, pos2 = w2 - 1; y < height; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2 + 1);
				System.arraycopy(Data, pos, Data, pos2 + 2, w2 - 1);
				System.arraycopy(buffer, 0, Data, pos, w2 + 1);
			}
		}
	
		if (mh == 0) {
			for (y1 = h2, pos3 = h2 * width, pos2 = 0; y1 < height; y1++, pos3 += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, width);
				System.arraycopy(Data, pos3, Data, pos2, width);
				System.arraycopy(buffer, 0, Data, pos3, width);
			}
		} else {
			int[] buffer2 = new int[width];
			System.arraycopy(Data, h2 * width, buffer2, 0, width);
	
			for (y1 = h2 + 1, pos3 = (h2 + 1) * width, pos2 = 0; y1 < height; y1++, pos3 += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data, pos2, width);
				System.arraycopy(Data, pos3, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data, pos3, width);
			}
			System.arraycopy(buffer2, 0, Data, pos2, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(byte[] Data, int width, int height) {
		// Called by Shift(BufferedImage) for 8-bit gray images. The element moves are the same as
		// in the int[] version.
		if (Data.length != width * height)
			throw new IllegalArgumentException("Data.length != width*height");
	
		int w2 = width >> 1;
		int h2 = height >> 1;
		int mw = Maths.ModuloDyadic(width, 2), mh = Maths
				.ModuloDyadic(height, 2);
		byte[] buffer = new byte[width];
		int pos, pos2, pos3, y, y1;
	
		if (mw == 0) {
			for (y = 0, pos = 0, pos2 = w2; y < height; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2);
				System.arraycopy(Data, pos, Data, pos2, w2);
				System.arraycopy(buffer, 0, Data, pos, w2);
			}
		} else {
			for (y = 0, pos = 0, pos2 = w2 - 1; y < height; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2 + 1);
				System.arraycopy(Data, pos, Data, pos2 + 2, w2 - 1);
				System.arraycopy(buffer, 0, Data, pos, w2 + 1);
			}
		}
	
		if (mh == 0) {
			for (y1 = h2, pos3 = h2 * width, pos2 = 0; y1 < height; y1++, pos3 += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, width);
				System.arraycopy(Data, pos3, Data, pos2, width);
				System.arraycopy(buffer, 0, Data, pos3, width);
			}
		} else {
			byte[] buffer2 = new byte[width];
			System.arraycopy(Data, h2 * width, buffer2, 0, width);
	
			for (y1 = h2 + 1, pos3 = (h2 + 1) * width, pos2 = 0; y1 < height; y1++, pos3 += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data, pos2, width);
				System.arraycopy(Data, pos3, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data, pos3, width);
			}
			System.arraycopy(buffer2, 0, Data, pos2, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(short[] Data, int width, int height) {
		// Called by Shift(BufferedImage) for 16-bit gray images. The element moves are the same as
		// in the byte[] version.
		if (Data.length != width * height)
			throw new IllegalArgumentException("Data.length != width*height");
	
		int w2 = width >> 1;
		int h2 = height >> 1;
		int mw = Maths.ModuloDyadic(width, 2), mh = Maths
				.ModuloDyadic(height, 2);
		short[] buffer = new short[width];
		int pos, pos2, pos3, y, y1;
	
		if (mw == 0) {
			for (y = 0, pos = 0, pos2 = w2; y < height; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2);
				System.arraycopy(Data, pos, Data, pos2, w2);
				System.arraycopy(buffer, 0, Data, pos, w2);
			}
		} else {
			for (y = 0, pos = 0, pos2 = w2 - 1; y < height; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2 + 1);
				System.arraycopy(Data, pos, Data, pos2 + 2, w2 - 1);
				System.arraycopy(buffer, 0, Data, pos, w2 + 1);
			}
		}
	
		if (mh == 0) {
			for (y1 = h2, pos3 = h2 * width, pos2 = 0; y1 < height; y1++, pos3 += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, width);
				System.arraycopy(Data, pos3, Data, pos2, width);
				System.arraycopy(buffer, 0, Data, pos3, width);
			}
		} else {
			short[] buffer2 = new short[width];
			System.arraycopy(Data, h2 * width, buffer2, 0, width);
	
			for (y1 = h2 + 1, pos3 = (h2 + 1) * width, pos2 = 0; y1 < height; y1++, pos3 += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, width);
				System.arraycopy(buffer2, 0, Data, pos2, width);
				System.arraycopy(Data, pos3, buffer2, 0, width);
				System.arraycopy(buffer, 0, Data, pos3, width);
			}
			System.arraycopy(buffer2, 0, Data, pos2, width);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(double[][][] Data) {
		// Each plane is first shifted on its own along X and Y, then whole planes are exchanged
		// along Z.
		int d2 = Data.length >> 1, md = Maths.ModuloDyadic(Data.length, 2);
		// The scratch plane from ArrayNew.Same is shaped like Data[0], so every plane is expected
		// to share that shape.
		double[][] buffer = ArrayNew.Same(Data[0]);
		int z, z1, z2;
	
		for (z = 0; z < Data.length; z++)
			Shift(Data[z]);
	
		// Even depth pairs plane z with plane z + d2, so 0 pairs with 2 and 1 with 3 for depth 4.
		// The contents move through ArrayNew.CopyRough, with the scratch plane holding one side of
		// each pair.
		if (md == 0) {
			for (z1 = d2, z2 = 0; z2 < d2; z1++, z2++) {
				ArrayNew.CopyRough(Data[z1], buffer);
				ArrayNew.CopyRough(Data[z2], Data[z1]);
				ArrayNew.CopyRough(buffer, Data[z2]);
			}
		} else {
			// Odd depth rotates planes by d2 with a second scratch plane, in the same pattern as
			// the odd-height row rotation.
			double[][] buffer2 = ArrayNew.Same(buffer);
			ArrayNew.CopyRough(Data[d2], buffer2);
	
			for (z1 = d2 + 1, z2 = 0; z1 < Data.length; z1++, z2++) {
				ArrayNew.CopyRough(Data[z2], buffer);
				ArrayNew.CopyRough(buffer2, Data[z2]);
				ArrayNew.CopyRough(Data[z1], buffer2);
				ArrayNew.CopyRough(buffer, Data[z1]);
			}
			ArrayNew.CopyRough(buffer2, Data[z2]);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(float[][][] Data) {
		// Same plane handling as the double[][][] version. Each plane goes through
		// Shift(float[][]), so its rows are read as interleaved pairs.
		int d2 = Data.length >> 1, md = Maths.ModuloDyadic(Data.length, 2);
		float[][] buffer = ArrayNew.Same(Data[0]);
		int z, z1, z2;
	
		for (z = 0; z < Data.length; z++)
			Shift(Data[z]);
	
		if (md == 0) {
			for (z1 = d2, z2 = 0; z2 < d2; z1++, z2++) {
				ArrayNew.CopyRough(Data[z1], buffer);
				ArrayNew.CopyRough(Data[z2], Data[z1]);
				ArrayNew.CopyRough(buffer, Data[z2]);
			}
		} else {
			float[][] buffer2 = ArrayNew.Same(buffer);
			ArrayNew.CopyRough(Data[d2], buffer2);
	
			for (z1 = d2 + 1, z2 = 0; z1 < Data.length; z1++, z2++) {
				ArrayNew.CopyRough(Data[z2], buffer);
				ArrayNew.CopyRough(buffer2, Data[z2]);
				ArrayNew.CopyRough(Data[z1], buffer2);
				ArrayNew.CopyRough(buffer, Data[z1]);
			}
			ArrayNew.CopyRough(buffer2, Data[z2]);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift complex data to have zero frequencies at the center.
	 */
	public static void Shift(Complex[][][] Data) {
		throw new Error("Method not implemented (yet).");
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(DV dv) {
		// Dispatches on the DV element type to the flat 3D shifts over buffer 0, using the
		// volume's sizes. The float and double targets take X parity from w2; the byte, short and
		// int targets take it from the full width.
		switch (dv.Type) {
		case DV.TYPE_FLOAT_GRAY:
			Shift(dv.getDataBufferFloat(0), dv.SizeX, dv.SizeY, dv.SizeZ);
			break;
		case DV.TYPE_BYTE_GRAY:
			Shift(dv.getDataBufferByte(0), dv.SizeX, dv.SizeY, dv.SizeZ);
			break;
		case DV.TYPE_SHORT_GRAY:
			Shift(dv.getDataBufferShort(0), dv.SizeX, dv.SizeY, dv.SizeZ);
			break;
		case DV.TYPE_INT_GRAY:
			Shift(dv.getDataBufferInt(0), dv.SizeX, dv.SizeY, dv.SizeZ);
			break;
		case DV.TYPE_DOUBLE_GRAY:
			Shift(dv.getDataBufferDouble(0), dv.SizeX, dv.SizeY, dv.SizeZ);
			break;
		default:
			throw new IllegalArgumentException("DV type not supported.");
		}
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(double[] Data, int width, int height,
			int depth) {
		// Flat layout with x fastest, then y, then z: index = (z * height + y) * width + x. The X,
		// Y and Z passes run in that order, each in place.
		if (Data.length != width * height * depth)
			throw new IllegalArgumentException(
					"Data.length != width*height*depth");
		int w2 = width >> 1, h2 = height >> 1, d2 = depth >> 1;
		int mw = Maths.ModuloDyadic(w2, 2), mh = Maths
				.ModuloDyadic(height, 2);
		// wh is the size of one plane, and hd is the number of rows across all planes.
		int md = Maths.ModuloDyadic(depth, 2), wh = width * height;
		int hd = height * depth;
		double[] buffer = new double[width];
		int pos, pos2, pos3, y, y1, z, z1;
	
		// Shift on X
		if (mw == 0) {
			// Rows of all planes are contiguous and the same length, so the X pass walks all hd
			// rows as one list. For 8x4x2 that is 8 rows, starting at 0, 8, ..., 56.
			for (y = 0, pos = 0, pos2 = w2; y < hd; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2);
				System.arraycopy(Data, pos, Data, pos2, w2);
				System.arraycopy(buffer, 0, Data, pos, w2);
			}
		} else {
			for (y = 0, pos = 0, pos2 = w2 - 1; y < hd; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2 + 1);
				System.arraycopy(Data, pos, Data, pos2 + 2, w2 - 1);
				System.arraycopy(buffer, 0, Data, pos, w2 + 1);
			}
		}
	
		// Shift on Y
		if (mh == 0) {
			// The Y pass repeats the 2D row swap inside each plane, with z1 as the plane's start
			// offset, so rows never cross into the next plane.
			for (z = 0, z1 = 0; z < depth; z++, z1 += wh)
				for (y1 = h2, pos3 = z1 + h2 * width, pos2 = z1; y1 < height; y1++, pos3 += width, pos2 += width) {
					System.arraycopy(Data, pos2, buffer, 0, width);
					System.arraycopy(Data, pos3, Data, pos2, width);
					System.arraycopy(buffer, 0, Data, pos3, width);
				}
		} else {
			double[] buffer2 = new double[width];
	
			// Odd height rotates rows inside each plane. buffer2 is reloaded from each plane's
			// middle row before that plane's loop.
			for (z = 0, z1 = 0; z < depth; z++, z1 += wh) {
				System.arraycopy(Data, z1 + h2 * width, buffer2, 0, width);
	
				for (y1 = h2 + 1, pos3 = z1 + (h2 + 1) * width, pos2 = z1; y1 < height; y1++, pos3 += width, pos2 += width) {
					System.arraycopy(Data, pos2, buffer, 0, width);
					System.arraycopy(buffer2, 0, Data, pos2, width);
					System.arraycopy(Data, pos3, buffer2, 0, width);
					System.arraycopy(buffer, 0, Data, pos3, width);
				}
				System.arraycopy(buffer2, 0, Data, pos2, width);
			}
			buffer2 = null;
		}
		buffer = null;
	
		// Shift on Z
		buffer = new double[wh];
		// The Z pass moves whole planes of wh values, using the plane-sized buffer allocated just
		// above. With depth 4, planes at offsets 0 and 2*wh swap, as do wh and 3*wh.
		if (md == 0) {
			for (z1 = d2, pos3 = d2 * wh, pos2 = 0; z1 < depth; z1++, pos3 += wh, pos2 += wh) {
				System.arraycopy(Data, pos2, buffer, 0, wh);
				System.arraycopy(Data, pos3, Data, pos2, wh);
				System.arraycopy(buffer, 0, Data, pos3, wh);
			}
		} else {
			// Odd depth rotates planes by d2 using a second plane-sized buffer, as the odd-height
			// branch does for rows.
			double[] buffer2 = new double[wh];
			System.arraycopy(Data, d2 * wh, buffer2, 0, wh);
	
			for (z1 = d2 + 1, pos3 = (d2 + 1) * wh, pos2 = 0; z1 < depth; z1++, pos3 += wh, pos2 += wh) {
				System.arraycopy(Data, pos2, buffer, 0, wh);
				System.arraycopy(buffer2, 0, Data, pos2, wh);
				System.arraycopy(Data, pos3, buffer2, 0, wh);
				System.arraycopy(buffer, 0, Data, pos3, wh);
			}
			System.arraycopy(buffer2, 0, Data, pos2, wh);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(float[] Data, int width, int height,
			int depth) {
		// Same three passes and layout as the double version, with X parity taken from w2.
		if (Data.length != width * height * depth)
			throw new IllegalArgumentException(
					"Data.length != width*height*depth");
		int w2 = width >> 1, h2 = height >> 1, d2 = depth >> 1;
		int mw = Maths.ModuloDyadic(w2, 2), mh = Maths
				.ModuloDyadic(height, 2);
		int md = Maths.ModuloDyadic(depth, 2), wh = width * height;
		int hd = height * depth;
		float[] buffer = new float[width];
		int pos, pos2, pos3, y, y1, z, z1;
	
		// Shift on X
		if (mw == 0) {
			for (y = 0, pos = 0, pos2 = w2; y < hd; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2);
				System.arraycopy(Data, pos, Data, pos2, w2);
				System.arraycopy(buffer, 0, Data, pos, w2);
			}
		} else {
			for (y = 0, pos = 0, pos2 = w2 - 1; y < hd; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2 + 1);
				System.arraycopy(Data, pos, Data, pos2 + 2, w2 - 1);
				System.arraycopy(buffer, 0, Data, pos, w2 + 1);
			}
		}
	
		// Shift on Y
		if (mh == 0) {
			for (z = 0, z1 = 0; z < depth; z++, z1 += wh)
				for (y1 = h2, pos3 = z1 + h2 * width, pos2 = z1; y1 < height; y1++, pos3 += width, pos2 += width) {
					System.arraycopy(Data, pos2, buffer, 0, width);
					System.arraycopy(Data, pos3, Data, pos2, width);
					System.arraycopy(buffer, 0, Data, pos3, width);
				}
		} else {
			float[] buffer2 = new float[width];
	
			for (z = 0, z1 = 0; z < depth; z++, z1 += wh) {
				System.arraycopy(Data, z1 + h2 * width, buffer2, 0, width);
	
				for (y1 = h2 + 1, pos3 = z1 + (h2 + 1) * width, pos2 = z1; y1 < height; y1++, pos3 += width, pos2 += width) {
					System.arraycopy(Data, pos2, buffer, 0, width);
					System.arraycopy(buffer2, 0, Data, pos2, width);
					System.arraycopy(Data, pos3, buffer2, 0, width);
					System.arraycopy(buffer, 0, Data, pos3, width);
				}
				System.arraycopy(buffer2, 0, Data, pos2, width);
			}
			buffer2 = null;
		}
		buffer = null;
	
		// Shift on Z
		buffer = new float[wh];
		if (md == 0) {
			for (z1 = d2, pos3 = d2 * wh, pos2 = 0; z1 < depth; z1++, pos3 += wh, pos2 += wh) {
				System.arraycopy(Data, pos2, buffer, 0, wh);
				System.arraycopy(Data, pos3, Data, pos2, wh);
				System.arraycopy(buffer, 0, Data, pos3, wh);
			}
		} else {
			float[] buffer2 = new float[wh];
			System.arraycopy(Data, d2 * wh, buffer2, 0, wh);
	
			for (z1 = d2 + 1, pos3 = (d2 + 1) * wh, pos2 = 0; z1 < depth; z1++, pos3 += wh, pos2 += wh) {
				System.arraycopy(Data, pos2, buffer, 0, wh);
				System.arraycopy(buffer2, 0, Data, pos2, wh);
				System.arraycopy(Data, pos3, buffer2, 0, wh);
				System.arraycopy(buffer, 0, Data, pos3, wh);
			}
			System.arraycopy(buffer2, 0, Data, pos2, wh);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(byte[] Data, int width, int height,
			int depth) {
		// Same three passes as the double version, but X parity comes from the full width, one
		// sample per element. Shift(DV) reaches this for byte volumes.
		if (Data.length != width * height * depth)
			throw new IllegalArgumentException(
					"Data.length != width*height*depth");
		int w2 = width >> 1, h2 = height >> 1, d2 = depth >> 1;
		int mw = Maths.ModuloDyadic(width, 2), mh = Maths
				.ModuloDyadic(height, 2);
		int md = Maths.ModuloDyadic(depth, 2), wh = width * height;
		int hd = height * depth;
		byte[] buffer = new byte[width];
		int pos, pos2, pos3, y, y1, z, z1;
	
		// Shift on X
		if (mw == 0) {
			for (y = 0, pos = 0, pos2 = w2; y < hd; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2);
				System.arraycopy(Data, pos, Data, pos2, w2);
				System.arraycopy(buffer, 0, Data, pos, w2);
			}
		} else {
			for (y = 0, pos = 0, pos2 = w2 - 1; y < hd; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2 + 1);
				System.arraycopy(Data, pos, Data, pos2 + 2, w2 - 1);
				System.arraycopy(buffer, 0, Data, pos, w2 + 1);
			}
		}
	
		// Shift on Y
		if (mh == 0) {
			for (z = 0, z1 = 0; z < depth; z++, z1 += wh)
				for (y1 = h2, pos3 = z1 + h2 * width, pos2 = z1; y1 < height; y1++, pos3 += width, pos2 += width) {
					System.arraycopy(Data, pos2, buffer, 0, width);
					System.arraycopy(Data, pos3, Data, pos2, width);
					System.arraycopy(buffer, 0, Data, pos3, width);
				}
		} else {
			byte[] buffer2 = new byte[width];
	
			for (z = 0, z1 = 0; z < depth; z++, z1 += wh) {
				System.arraycopy(Data, z1 + h2 * width, buffer2, 0, width);
	
				for (y1 = h2 + 1, pos3 = z1 + (h2 + 1) * width, pos2 = z1; y1 < height; y1++, pos3 += width, pos2 += width) {
					System.arraycopy(Data, pos2, buffer, 0, width);
					System.arraycopy(buffer2, 0, Data, pos2, width);
					System.arraycopy(Data, pos3, buffer2, 0, width);
					System.arraycopy(buffer, 0, Data, pos3, width);
				}
				System.arraycopy(buffer2, 0, Data, pos2, width);
			}
			buffer2 = null;
		}
		buffer = null;
	
		// Shift on Z
		buffer = new byte[wh];
		if (md == 0) {
			for (z1 = d2, pos3 = d2 * wh, pos2 = 0; z1 < depth; z1++, pos3 += wh, pos2 += wh) {
				System.arraycopy(Data, pos2, buffer, 0, wh);
				System.arraycopy(Data, pos3, Data, pos2, wh);
				System.arraycopy(buffer, 0, Data, pos3, wh);
			}
		} else {
			byte[] buffer2 = new byte[wh];
			System.arraycopy(Data, d2 * wh, buffer2, 0, wh);
	
			for (z1 = d2 + 1, pos3 = (d2 + 1) * wh, pos2 = 0; z1 < depth; z1++, pos3 += wh, pos2 += wh) {
				System.arraycopy(Data, pos2, buffer, 0, wh);
				System.arraycopy(buffer2, 0, Data, pos2, wh);
				System.arraycopy(Data, pos3, buffer2, 0, wh);
				System.arraycopy(buffer, 0, Data, pos3, wh);
			}
			System.arraycopy(buffer2, 0, Data, pos2, wh);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(short[] Data, int width, int height,
			int depth) {
		// Same passes and full-width parity as the byte version. Shift(DV) reaches this for short
		// volumes.
		if (Data.length != width * height * depth)
			throw new IllegalArgumentException(
					"Data.length != width*height*depth");
		int w2 = width >> 1, h2 = height >> 1, d2 = depth >> 1;
		int mw = Maths.ModuloDyadic(width, 2), mh = Maths
				.ModuloDyadic(height, 2);
		int md = Maths.ModuloDyadic(depth, 2), wh = width * height;
		int hd = height * depth;
		short[] buffer = new short[width];
		int pos, pos2, pos3, y, y1, z, z1;
	
		// Shift on X
		if (mw == 0) {
			for (y = 0, pos = 0, pos2 = w2; y < hd; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2);
				System.arraycopy(Data, pos, Data, pos2, w2);
				System.arraycopy(buffer, 0, Data, pos, w2);
			}
		} else {
			for (y = 0, pos = 0, pos2 = w2 - 1; y < hd; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2 + 1);
				System.arraycopy(Data, pos, Data, pos2 + 2, w2 - 1);
				System.arraycopy(buffer, 0, Data, pos, w2 + 1);
			}
		}
	
		// Shift on Y
		if (mh == 0) {
			for (z = 0, z1 = 0; z < depth; z++, z1 += wh)
				for (y1 = h2, pos3 = z1 + h2 * width, pos2 = z1; y1 < height; y1++, pos3 += width, pos2 += width) {
					System.arraycopy(Data, pos2, buffer, 0, width);
					System.arraycopy(Data, pos3, Data, pos2, width);
					System.arraycopy(buffer, 0, Data, pos3, width);
				}
		} else {
			short[] buffer2 = new short[width];
	
			for (z = 0, z1 = 0; z < depth; z++, z1 += wh) {
				System.arraycopy(Data, z1 + h2 * width, buffer2, 0, width);
	
				for (y1 = h2 + 1, pos3 = z1 + (h2 + 1) * width, pos2 = z1; y1 < height; y1++, pos3 += width, pos2 += width) {
					System.arraycopy(Data, pos2, buffer, 0, width);
					System.arraycopy(buffer2, 0, Data, pos2, width);
					System.arraycopy(Data, pos3, buffer2, 0, width);
					System.arraycopy(buffer, 0, Data, pos3, width);
				}
				System.arraycopy(buffer2, 0, Data, pos2, width);
			}
			buffer2 = null;
		}
		buffer = null;
	
		// Shift on Z
		buffer = new short[wh];
		if (md == 0) {
			for (z1 = d2, pos3 = d2 * wh, pos2 = 0; z1 < depth; z1++, pos3 += wh, pos2 += wh) {
				System.arraycopy(Data, pos2, buffer, 0, wh);
				System.arraycopy(Data, pos3, Data, pos2, wh);
				System.arraycopy(buffer, 0, Data, pos3, wh);
			}
		} else {
			short[] buffer2 = new short[wh];
			System.arraycopy(Data, d2 * wh, buffer2, 0, wh);
	
			for (z1 = d2 + 1, pos3 = (d2 + 1) * wh, pos2 = 0; z1 < depth; z1++, pos3 += wh, pos2 += wh) {
				System.arraycopy(Data, pos2, buffer, 0, wh);
				System.arraycopy(buffer2, 0, Data, pos2, wh);
				System.arraycopy(Data, pos3, buffer2, 0, wh);
				System.arraycopy(buffer, 0, Data, pos3, wh);
			}
			System.arraycopy(buffer2, 0, Data, pos2, wh);
			buffer2 = null;
		}
		buffer = null;
	}

	/**
	 * Shift data to have zero frequencies at the center.
	 */
	public static void Shift(int[] Data, int width, int height,
			int depth) {
		// Same passes and full-width parity as the byte version. Shift(DV) reaches this for int
		// volumes.
		if (Data.length != width * height * depth)
			throw new IllegalArgumentException(
					"Data.length != width*height*depth");
		int w2 = width >> 1, h2 = height >> 1, d2 = depth >> 1;
		int mw = Maths.ModuloDyadic(width, 2), mh = Maths
				.ModuloDyadic(height, 2);
		int md = Maths.ModuloDyadic(depth, 2), wh = width * height;
		int hd = height * depth;
		int[] buffer = new int[width];
		int pos, pos2, pos3, y, y1, z, z1;
	
		// Shift on X
		if (mw == 0) {
			for (y = 0, pos = 0, pos2 = w2; y < hd; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2);
				System.arraycopy(Data, pos, Data, pos2, w2);
				System.arraycopy(buffer, 0, Data, pos, w2);
			}
		} else {
			for (y = 0, pos = 0, pos2 = w2 - 1; y < hd; y++, pos += width, pos2 += width) {
				System.arraycopy(Data, pos2, buffer, 0, w2 + 1);
				System.arraycopy(Data, pos, Data, pos2 + 2, w2 - 1);
				System.arraycopy(buffer, 0, Data, pos, w2 + 1);
			}
		}
	
		// Shift on Y
		if (mh == 0) {
			for (z = 0, z1 = 0; z < depth; z++, z1 += wh)
				for (y1 = h2, pos3 = z1 + h2 * width, pos2 = z1; y1 < height; y1++, pos3 += width, pos2 += width) {
					System.arraycopy(Data, pos2, buffer, 0, width);
					System.arraycopy(Data, pos3, Data, pos2, width);
					System.arraycopy(buffer, 0, Data, pos3, width);
				}
		} else {
			int[] buffer2 = new int[width];
	
			for (z = 0, z1 = 0; z < depth; z++, z1 += wh) {
				System.arraycopy(Data, z1 + h2 * width, buffer2, 0, width);
	
				for (y1 = h2 + 1, pos3 = z1 + (h2 + 1) * width, pos2 = z1; y1 < height; y1++, pos3 += width, pos2 += width) {
					System.arraycopy(Data, pos2, buffer, 0, width);
					System.arraycopy(buffer2, 0, Data, pos2, width);
					System.arraycopy(Data, pos3, buffer2, 0, width);
					System.arraycopy(buffer, 0, Data, pos3, width);
				}
				System.arraycopy(buffer2, 0, Data, pos2, width);
			}
			buffer2 = null;
		}
		buffer = null;
	
		// Shift on Z
		buffer = new int[wh];
		if (md == 0) {
			for (z1 = d2, pos3 = d2 * wh, pos2 = 0; z1 < depth; z1++, pos3 += wh, pos2 += wh) {
				System.arraycopy(Data, pos2, buffer, 0, wh);
				System.arraycopy(Data, pos3, Data, pos2, wh);
				System.arraycopy(buffer, 0, Data, pos3, wh);
			}
		} else {
			int[] buffer2 = new int[wh];
			System.arraycopy(Data, d2 * wh, buffer2, 0, wh);
	
			for (z1 = d2 + 1, pos3 = (d2 + 1) * wh, pos2 = 0; z1 < depth; z1++, pos3 += wh, pos2 += wh) {
				System.arraycopy(Data, pos2, buffer, 0, wh);
				System.arraycopy(buffer2, 0, Data, pos2, wh);
				System.arraycopy(Data, pos3, buffer2, 0, wh);
				System.arraycopy(buffer, 0, Data, pos3, wh);
			}
			System.arraycopy(buffer2, 0, Data, pos2, wh);
			buffer2 = null;
		}
		buffer = null;
	}

	//
	// Normalisation of Free Buffers.
	// From 0 to 255 or 65535.
	//

	/**
	 * Normalise a Data array to the gray range of imout.
	 */
	public static void Normalisation(Complex[][] Data, // Free Buffer, Re only
			// taken into account
			BufferedImage imout // In gray levels
	) {
		// Two passes over the real parts: find Min and Max, then map linearly so Min becomes 0 and
		// Max becomes 255 or 65535. With Min = -2 and Max = 6, re = 2 maps to (4 / 8) * 255 =
		// 127.5. imout only chooses the range; its size is never read.
		int width = Data[0].length, height = Data.length;
		// Starting from cell [0][0] means Min and Max always hold actual data values.
		double Max = Data[0][0].re, Min = Max;
	
		// 1st loop to find Min & Max
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				if (Data[y][x].re > Max)
					Max = Data[y][x].re;
				if (Data[y][x].re < Min)
					Min = Data[y][x].re;
			}
	
		// 2nd loop to normalise
		switch (imout.getType()) {
		// Each cell is re-initialised with the scaled value and 0. as the second argument, with no
		// rounding at this stage.
		case BufferedImage.TYPE_BYTE_GRAY: // 10
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					Data[y][x].Init((Data[y][x].re - Min) / (Max - Min) * 255,
							0.);
			break;
		case BufferedImage.TYPE_USHORT_GRAY: // 11
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					Data[y][x].Init((Data[y][x].re - Min) / (Max - Min) * 65535,
							0.);
			break;
		default:
			throw new IllegalArgumentException(
					"Image type not supported. Gray level required.");
		}
	}

	//
	// Normalisation of images.
	// From 0 to 255 or 65535.
	//

	/**
	 * Normalise bufferIn into bufferOut.
	 */
	public static void Normalized(BufferedImage bufferIn, // In gray levels
			BufferedImage bufferOut // In gray levels
	) {
		// Type and size must match; ImageTools checks this before any sample is read.
		if (!ImageTools.areDimensionsAndTypeEqual(bufferIn, bufferOut))
			throw new IllegalArgumentException(
					"Images have different type or dimensions.");
	
		WritableRaster wrin = bufferIn.getRaster(), wrout = bufferOut
				.getRaster();
		int height = bufferIn.getHeight();
		int width = bufferIn.getWidth();
		int Max, Min, y, x;
		double c;
	
		// 1st loop to find Min & Max
		Min = Max = wrin.getSample(0, 0, 0);
		// Min and Max are int samples of band 0, found before the type switch, so an unsupported
		// type is scanned in full before it throws.
		for (y = 0; y < height; y++)
			for (x = 0; x < width; x++) {
				if (wrin.getSample(x, y, 0) > Max)
					Max = wrin.getSample(x, y, 0);
				if (wrin.getSample(x, y, 0) < Min)
					Min = wrin.getSample(x, y, 0);
			}
	
		// 2nd loop to normalise
		switch (bufferIn.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY: // 10
			// c is computed once, and each output is (sample - Min) * c truncated to int. With Min
			// 10 and Max 60, c = 5.1 and sample 35 gives 25 * 5.1 = 127.5, stored as 127.
			c = 255.0 / (Max - Min);
			for (y = 0; y < height; y++)
				for (x = 0; x < width; x++)
					wrout
							.setSample(x, y, 0, (int) ((wrin.getSampleDouble(x,
									y, 0) - Min) * c));
			break;
		case BufferedImage.TYPE_USHORT_GRAY: // 11
			// Same mapping onto 0..65535, again truncated rather than rounded.
			c = 65535.0 / (Max - Min);
			for (y = 0; y < height; y++)
				for (x = 0; x < width; x++)
					wrout
							.setSample(x, y, 0, (int) ((wrin.getSampleDouble(x,
									y, 0) - Min) * c));
			break;
		default:
			throw new IllegalArgumentException(
					"Image type not supported. Gray level required.");
		}
		wrout = null;
		wrin = null;
	}

	//
	// PowerSpectrum
	//

	/**
	 * Return a BufferedImage of the power spectrum of the given FHT.
	 */
	public static BufferedImage PowerSpectrum(Complex[][] data) {
		// Uses data.length for both sides, so the grid is taken as square. Each entry averages the
		// squared real parts at (row, col) and at its mirrored point. The entries are then
		// log-scaled into bytes 1..254 and turned into an image by ImageConverter.ByteToImage.
		int maxN = data.length;
		float r;
		float min = Float.MAX_VALUE;
		// Float.MIN_VALUE is the smallest positive float, not the most negative. Every fps entry
		// is half a sum of squares, so it is never below 0.
		float max = Float.MIN_VALUE;
		float[][] fps = new float[maxN][maxN];
		byte[][] ps = new byte[maxN][maxN];
		int row, col;
		float scale;

		for (row = 0; row < maxN; row++) {
			// FHTps fills row `row` of fps before that row is scanned for min and max.
			FHTps(row, maxN, data, fps);
			for (col = 0; col < maxN; col++) {
				r = fps[row][col];
				if (r < min)
					min = r;
				if (r > max)
					max = r;
			}
		}

		// Values below 1 count as log 0, so the log scale never goes negative: an entry of 0.3
		// maps to 0, like an entry of exactly 1.
		if (min < 1f)
			min = 0.0f;
		else
			min = (float) Math.log(min);
		max = (float) Math.log(max);
		// 253 steps span the log range, and the + 1 after rounding lifts the output to 1..254.
		// With min 0 and max 10, a log value of 4 gives 4 * 25.3 + 0.5 + 1 ≈ 102.7, stored as 102.
		scale = (float) (253. / (max - min));
		for (row = 0; row < maxN; row++)
			for (col = 0; col < maxN; col++) {
				r = fps[row][col];
				if (r < 1f)
					r = 0;
				else
					r = (float) Math.log(r);
				ps[row][col] = (byte) (((r - min) * scale + 0.5) + 1);
			}
		fps = null;
		return ImageConverter.ByteToImage(ps);
	}

	/**
	 * For each column, l is the flat index of the point mirrored through the origin, with
	 * wraparound. For maxN 8, row 1 and column 3 give l = 7 * 8 + 5 = 61, which is row 61 / 8 = 7,
	 * column 61 % 8 = 5. Row 0 stays row 0 because (8 - 0) % 8 = 0.
	 */
	private static void FHTps(int row, int maxN, Complex[][] fht,
			float[][] ps) {
		int c, l;

		for (c = 0; c < maxN; c++) {
			l = ((maxN - row) % maxN) * maxN + ((maxN - c) % maxN);
			ps[row][c] = (float) (Math.pow(fht[row][c].re, 2) + Math.pow(
					fht[l / maxN][l % maxN].re, 2)) / 2;
		}
	}

	//
	// Display a FreeBuffer into a BufferedImage
	//

	/**
	 * Convert a Data buffer to a BufferedImage. The buffer contains real
	 * numbers coded in voxels.
	 */
	public static BufferedImage Display(Complex[][] bufferIn,
			boolean logScale) {
		// Builds a new 8-bit gray image with width bufferIn[0].length and height equal to the row
		// count, then fills it through the in-place overload.
		BufferedImage result = new BufferedImage(bufferIn[0].length,
				bufferIn.length, BufferedImage.TYPE_BYTE_GRAY);
		Display(bufferIn, result, logScale);
		return result;
	}

	/**
	 * Convert a Data buffer to a BufferedImage. The buffer contains real
	 * numbers coded in voxels.
	 */
	public static void Display(Complex[][] bufferIn, BufferedImage bufferOut,
			boolean logScale) {
		// Maps each cell's modulus sqrt(re² + im²), or log(1 + modulus) when logScale is set,
		// linearly onto 0..graylevel with rounding. The smallest value becomes 0 and the largest
		// becomes graylevel.
		int width = bufferIn[0].length, height = bufferIn.length;
		WritableRaster wr = bufferOut.getRaster();

		int graylevel;
		// The type only picks the top gray level. Samples are written through the raster, which
		// must be at least as large as the grid.
		switch (bufferOut.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY: // 10
			graylevel = 255;
			break;
		case BufferedImage.TYPE_USHORT_GRAY: // 11
			graylevel = 65535;
			break;
		default:
			throw new IllegalArgumentException(
					"Image type not supported. Gray level required.");
		}

		double Min;
		// Min and Max start from cell [0][0], using the same transform as the loop.
		if (logScale)
			Min = Math.log(1 + Math.sqrt(Math.pow(bufferIn[0][0].re, 2)
					+ Math.pow(bufferIn[0][0].im, 2)));
		else
			Min = Math.sqrt(Math.pow(bufferIn[0][0].re, 2)
					+ Math.pow(bufferIn[0][0].im, 2));
		double Max = Min;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				double Mod = Math.sqrt(Math.pow(bufferIn[y][x].re, 2)
						+ Math.pow(bufferIn[y][x].im, 2));
				// log(1 + m) keeps 0 at 0 and compresses large moduli: 9 becomes log 10 ≈ 2.30,
				// and 99 becomes log 100 ≈ 4.61.
				if (logScale)
					Mod = Math.log(1 + Mod);
				if (Min > Mod)
					Min = Mod;
				if (Max < Mod)
					Max = Mod;
			}
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				double Mod = Math.sqrt(Math.pow(bufferIn[y][x].re, 2)
						+ Math.pow(bufferIn[y][x].im, 2));
				if (logScale)
					Mod = Math.log(1 + Mod);
				// Without logScale and with moduli spanning 0..8, a modulus of 2 gives 0.25 * 255
				// + 0.5 = 64.25, written as 64.
				wr.setSample(x, y, 0, (int) (((Mod - Min) / (Max - Min))
						* graylevel + 0.5));
			}
		wr = null;
	}

	/**
	 * Convert a Data buffer to a BufferedImage. The array contains real numbers
	 * coded in voxels in the form: re+im;re+im;...
	 */
	public static BufferedImage Display(double[] bufferIn, int width,
			int height, boolean logScale) {
		// Wraps the flat interleaved array in a new 8-bit gray image of the given size.
		BufferedImage result = new BufferedImage(width, height,
				BufferedImage.TYPE_BYTE_GRAY);
		Display(bufferIn, result, logScale);
		return result;
	}

	/**
	 * Convert a Data buffer to a BufferedImage. The array contains real numbers
	 * coded in voxels in the form: re+im;re+im;...
	 */
	public static void Display(double[] bufferIn, BufferedImage bufferOut,
			boolean logScale) {
		// The image size drives the loops, so bufferIn must hold 2 * width * height doubles. Pixel
		// p takes its re at 2p and its im at 2p + 1.
		int width = bufferOut.getWidth();
		int height = bufferOut.getHeight();

		double Min;
		if (logScale)
			Min = Math.log(1 + Math.sqrt(bufferIn[0] * bufferIn[0]
					+ bufferIn[1] * bufferIn[1]));
		else
			Min = Math.sqrt(bufferIn[0] * bufferIn[0] + bufferIn[1]
					* bufferIn[1]);
		double Max = Min, Mod;

		// The first pass finds the range of the transformed moduli, with pos advancing by 2 per
		// pixel.
		for (int y = 0, pos = 0; y < height; y++)
			for (int x = 0; x < width; x++, pos += 2) {
				Mod = Math.sqrt(bufferIn[pos] * bufferIn[pos] + bufferIn[pos + 1]
						* bufferIn[pos + 1]);
				if (logScale)
					Mod = Math.log(1 + Mod);
				if (Min > Mod)
					Min = Mod;
				if (Max < Mod)
					Max = Mod;
			}

		double maxmin = Max - Min;
		double p2;

		switch (bufferOut.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY: // 10
			// Writes the backing bytes directly at pos1 = y * width + x, which assumes the raster
			// is packed row after row. pos2 = 2 * pos1 is the matching pair in bufferIn, so pixel
			// 3 reads doubles 6 and 7.
			byte[] bb = ((DataBufferByte) bufferOut.getRaster().getDataBuffer())
					.getData();

			for (int y = 0, pos1 = 0; y < height; y++)
				for (int x = 0; x < width; x++, pos1++) {
					int pos2 = pos1 << 1;
					Mod = Math.sqrt(bufferIn[pos2] * bufferIn[pos2] + bufferIn[pos2
							+ 1]
							* bufferIn[pos2 + 1]);
					if (logScale)
						Mod = Math.log(1 + Mod);
					p2 = (Mod - Min) / maxmin * 255;
					// Rounds with + .5. The top value 255.5 narrows through int 255 to byte -1,
					// which the gray raster reads as 255.
					bb[pos1] = (byte) (p2 + .5);
				}
			bb = null;
			break;
		case BufferedImage.TYPE_USHORT_GRAY: // 11
			short[] sb = ((DataBufferUShort) bufferOut.getRaster()
					.getDataBuffer()).getData();

			for (int y = 0, pos1 = 0; y < height; y++)
				for (int x = 0; x < width; x++, pos1++) {
					int pos2 = pos1 << 1;
					Mod = Math.sqrt(bufferIn[pos2] * bufferIn[pos2] + bufferIn[pos2
							+ 1]
							* bufferIn[pos2 + 1]);
					if (logScale)
						Mod = Math.log(1 + Mod);
					p2 = (Mod - Min) / maxmin * 65535;
					// Same for 16 bits: 65535.5 becomes int 65535 and short -1, which reads back
					// as 65535.
					sb[pos1] = (short) (p2 + .5);
				}
			sb = null;
			break;
		default:
			throw new IllegalArgumentException(
					"Image type not supported. Gray level required.");
		}
	}

	/**
	 * Convert a Data buffer to a BufferedImage. The array contains real numbers
	 * coded in voxels in the form: re+im;re+im;...
	 */
	public static BufferedImage Display(double[][] bufferIn,
			boolean logScale) {
		// Each row holds width pairs, so the image width is half the row length: rows of 512
		// doubles give a 256-wide image.
		BufferedImage result = new BufferedImage(bufferIn[0].length >> 1,
				bufferIn.length, BufferedImage.TYPE_BYTE_GRAY);
		Display(bufferIn, result, logScale);
		return result;
	}

	/**
	 * Convert a Data buffer to a BufferedImage. The array contains real numbers
	 * coded in voxels in the form: re+im;re+im;...
	 */
	public static void Display(double[][] bufferIn, BufferedImage bufferOut,
			boolean logScale) {
		// The width in pixels is half the row length; x2 = 2x is the re index of pixel x, and x2 +
		// 1 its im.
		int width = bufferIn[0].length >> 1, height = bufferIn.length;

		double Min;
		if (logScale)
			Min = Math.log(1 + Math.sqrt(bufferIn[0][0] * bufferIn[0][0]
					+ bufferIn[0][1] * bufferIn[0][1]));
		else
			Min = Math.sqrt(bufferIn[0][0] * bufferIn[0][0]
					+ bufferIn[0][1] * bufferIn[0][1]);
		double Max = Min, Mod;

		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int x2 = x << 1;
				Mod = Math.sqrt(bufferIn[y][x2] * bufferIn[y][x2] + bufferIn[y][x2
						+ 1]
						* bufferIn[y][x2 + 1]);
				if (logScale)
					Mod = Math.log(1 + Mod);
				if (Min > Mod)
					Min = Mod;
				if (Max < Mod)
					Max = Mod;
			}

		double maxmin = Max - Min;

		switch (bufferOut.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY: // 10
			// Writes packed bytes at pos = y * width + x, where width is the pixel width, so
			// bufferOut's raster must hold at least that many samples, row after row.
			byte[] bb = ((DataBufferByte) bufferOut.getRaster().getDataBuffer())
					.getData();

			for (int y = 0, pos = 0; y < height; y++)
				for (int x = 0; x < width; x++, pos++) {
					int x2 = x << 1;
					Mod = Math.sqrt(bufferIn[y][x2] * bufferIn[y][x2] + bufferIn[y][x2
							+ 1]
							* bufferIn[y][x2 + 1]);
					if (logScale)
						Mod = Math.log(1 + Mod);
					// Linear map with rounding: with moduli spanning 0..8 and no log, a modulus of
					// 2 gives 0.25 * 255 + 0.5 = 64.25, stored as 64.
					bb[pos] = (byte) (((Mod - Min) / maxmin) * 255 + 0.5);
				}
			bb = null;
			break;
		case BufferedImage.TYPE_USHORT_GRAY: // 11
			short[] sb = ((DataBufferUShort) bufferOut.getRaster()
					.getDataBuffer()).getData();

			for (int y = 0, pos = 0; y < height; y++)
				for (int x = 0; x < width; x++, pos++) {
					int x2 = x << 1;
					Mod = Math.sqrt(bufferIn[y][x2] * bufferIn[y][x2] + bufferIn[y][x2
							+ 1]
							* bufferIn[y][x2 + 1]);
					if (logScale)
						Mod = Math.log(1 + Mod);
					// Same map onto 0..65535. Levels above 32767 are stored as negative shorts
					// whose unsigned reading is the intended level.
					sb[pos] = (short) (((Mod - Min) / maxmin) * 65535 + 0.5);
				}
			sb = null;
			break;
		default:
			throw new IllegalArgumentException(
					"Image type not supported. Gray level required.");
		}
	}
}
