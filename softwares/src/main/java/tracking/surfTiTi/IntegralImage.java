package tracking.surfTiTi;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

public class IntegralImage {
	/*
	 * The data. It is a one dimension vector.
	 */
	private float data[]= null;

	/**
	 * the width, the height and the size of the image
	 */
	private int Width,Height,Size;
	
	/*
	 * the width minus 1 and the height minus one to avoid two substractions
	 * in area(...) function. 
	 */
	private int WidthMinus1, HeightMinus1;

	public IntegralImage() {
	}

	public IntegralImage(BufferedImage image) {
		Compute(image);
	}


	/**
	 * Construct from image, set each pixel of the integral image to the sum of
	 * the pixels above and to the left. If the orientation of the original image is
	 * (row,column) or (y,x) so the image converted is in (x,y) orientation.
	 * 
	 * @param image the image used to construct the integral image. It should be an
	 * 8 bits per pixel grayscale image
	 */
	public void Compute(BufferedImage image) {
		float min = Float.MAX_VALUE;
		float max = Float.MIN_VALUE;


		// The float buffer is kept between calls whenever the new image has the same byte count,
		// so repeated frames of one size do not reallocate.
		if (data == null ||  data.length != image.getRaster().getDataBuffer().getSize()){
			Size=image.getRaster().getDataBuffer().getSize();
			data = null;
			data = new float[Size];
		}
		Width = image.getWidth();
		Height = image.getHeight();
		WidthMinus1 = Width - 1;
		HeightMinus1 = Height - 1;


		switch (image.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
			// Pixels are read row by row, one byte each, so pos always equals x + y * Width.
			final byte[] srcbyte = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			int pos = 0;
			for (int y =0; y< Height;y++ )
				for (int x = 0; x < Width ;x++, pos++) {
					// Masking turns the signed byte into its unsigned value, 0 to 255.
					final int v = srcbyte[pos] & 0xff;
					data[pos] = v;
					if (v < min){
						min = v;
					}
					if (max < v){
						max = v;
					}
			}

			// normalization
			final float scale = 1f/(max-min);
			// Normalisation maps the frame's darkest pixel to 0 and its brightest to 1, clamping
			// anything outside. Example: min 10, max 210 gives scale 1/200, so a pixel of 110
			// becomes 0.5.
			ArrayArithmetic.Subtract(data, min, data);
			ArrayComparator.Compare(data, ">=", 0f, data, 0f, data);
			ArrayArithmetic.Multiply(data, scale, data);
			ArrayComparator.Compare(data, "<=", 1f, data, 1f, data);
			// The sums are built in place over the normalised values, so every entry is a sum of
			// values in 0..1.
			ComputeIntegralImage();
			break;
		default:
			throw new IllegalArgumentException("Image type not supported.");
		}
	}



	/**
	 * construct the integral image
	 */
	private void ComputeIntegralImage() {
		float rowSum;
		int pos;

		// first row only
		rowSum = data[0];
		// Running sum along the first row: values 1,2,3 become 1,3,6.
		for (pos = 1; pos < Width; pos++) {
			rowSum     += data[pos]; 
			data[pos]  = rowSum;
		}

		// posprev stays exactly Width behind pos, which starts at Width here, so it always points
		// at the cell directly above. Example: a row 4,5,6 under 1,3,6 becomes 5,12,21.
		int posprev = 0;
		
		// remaining cells are sum above and to the left
		for (int y=1; y < Height; y++) {
			rowSum = 0.0f;
			for (int x=0; x<Width; x++, pos++, posprev++) {
				rowSum += data[pos]; 
				// integral image is sum above + sum to the rows
				data[pos]  = rowSum + data[posprev];
			}
		}
	}

	/**
	 * get the sum of pixel in area (x-1,y-1) to (x-1+width, y-1+height).
	 * <br> x,y are the coordinate in the original image, not in the integral one. 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return the sum
	 */
	public float area(int x, int y, int width, int height) {
		x--;     // to help with odd filter sizes
		y-- ;

		// After the decrement, the box covers columns x..x+width-1 and rows y..y+height-1 of the
		// image, using corners at (x-1,y-1) and (x-1+width,y-1+height).
		int x2 = x+width;  // end of area to sum
		int y2 = y+height;
		
		// Corners past the last column or row are pulled back inside, so a box running off the
		// right or bottom edge is cut to the image instead of failing.
		if (WidthMinus1 < x){
			// avoid out of bounds.
			x = WidthMinus1;
		}
		if (HeightMinus1 < y){
			y = HeightMinus1;
		}
		if (WidthMinus1 < x2){
			x2 = WidthMinus1;
		}
		if (HeightMinus1 < y2){
			y2 = HeightMinus1;
		}

		// A corner at index -1 stands for an empty sum of 0, so boxes touching the top or left
		// edge still sum correctly.
		final float A = (x >= 0 && y >= 0)  ? data[x    + y * Width     ] : 0.0f;
		final float B = (x2 >= 0 && y >= 0)  ? data[x2   + y * Width ] : 0.0f;
		final float C = (x >= 0 && y2 >= 0)  ? data[x    + y2 * Width] : 0.0f;
		final float D = (x2 >= 0 && y2 >= 0) ? data[x2   + y2 * Width] : 0.0f;

		return (D - B - C + A);
	}
	/**
	 * get the sum of pixel in areafast (x-1,y-1) to (x-1+width, y-1+height).
	 * <br> x,y are the coordinate in the original image, not in the integral one. 
	 * 
	 * @warning no test of valid coordinates.
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return the sum
	 */
	public float areafast(int x, int y, int width, int height) {
		// Same formula with no bounds handling: the caller must keep x-1 and y-1 at least 0, and
		// x-1+width and y-1+height inside the image. Otherwise the read throws or lands in the
		// wrong row.
		x--;     // to help with odd filter sizes
		y-- ;

		final int x2 = x+width;  // end of area to sum
		final int y2 = y+height;

		final float A = data[x    + y * Width];
		final float B = data[x2   + y * Width];
		final float C = data[x    + y2 * Width];
		final float D = data[x2   + y2 * Width];

		return (D - B - C + A);
	}
	
	/**
	 * Returns the internal array itself, so writes through it change this integral image.
	 */
	public float[] getData(){
		return data;
	}
	public float get(int x, int y){
		return data[x + y * Width];
	}
	
	public int Width() {
		return Width;
	}

	public int Height() {
		return Height;
	}
	
	public int getWidth(){
		return Width;
	}
	public int getHeight(){
		return Height;
	}
	
	
}
