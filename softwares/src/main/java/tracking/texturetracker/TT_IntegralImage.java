package tracking.texturetracker;

/**
 * Integral image built from an 8-bit luminance buffer, normalised to [0,1].
 */
public class TT_IntegralImage {

	/** The integral image data, indexed [x][y] */
	public float[][] data = null;

	/** Member variable that holds the width of this IntegralImage */
	private int width;

	/** Member variable that hold the height of this IntegralImage */
	private int height;
	
	private int maxX;
	private int maxY;

	/**
	 * Constructor.
	 * 
	 * @param pixels
	 *            The luminance data of the image
	 * @param w1
	 *            The width of the image
	 * @param h1
	 *            The height of the image
	 */
	public TT_IntegralImage(byte[] pixels, int w1, int h1, int startx,
			int starty, int endx, int endy) {

			setFromYUV420(pixels, w1, h1, startx, starty, endx, endy);

	}

	/**
	 * Turns the window into a running sum in place: each cell becomes the sum of all cells at or
	 * above-left of it. Values [1,2] over [3,4] become [1,3] over [4,10].
	 */
	private void convertInternalBufferToIntegralImage(int startx, int starty,
			int endx, int endy) {
		float rowSum = 0f;
		for (int x = startx; x < endx; x++) {
			rowSum += data[x][starty];
			data[x][starty] = rowSum;
		}
		for (int y = starty + 1; y < endy; y++) {
			rowSum = 0.0f;
			for (int x = startx; x < endx; x++) {
				rowSum += data[x][y];
				data[x][y] = rowSum + data[x][y - 1];
			}
		}
	}

	public void setFromYUV420(byte[] pixels, int w1, int h1, int startx,
			int starty, int endx, int endy) {

		float min = Float.MAX_VALUE;
		float max = Float.MIN_VALUE;
		// Reallocates only when the size changes; a reused array keeps old values outside the
		// window.
		if (data == null || data.length != w1 || data[0].length != h1) {
			data = null;
			data = new float[w1][h1];
			setData();
		}
		for (int y = starty; y < endy; y++) {
			for (int x = startx; x < endx; x++) {
				float v = pixels[y * w1 + x];
				// Bytes are signed; adding 256 maps -128..-1 to 128..255.
				float val = (0.0f <= v) ? v : 256.0f + v;
				data[x][y] = val;
				if (val < min) {
					min = val;
				}
				if (val > max) {
					max = val;
				}
			}
		}
		// Stretch to [0,1]: with min 10 and max 210, a pixel of 110 becomes 0.5.
		float scale = (max > min) ? 1.0f / (max - min) : 0.0f;
		for (int x = startx; x < endx; x++) {
			float[] col = data[x];
			for (int y = starty; y < endy; y++) {
				float val = col[y] - min;
				if (val < 0)
					val = 0;
				val *= scale;
				if (val > 1)
					val = 1;
				col[y] = val;
			}
		}

		setData();
		convertInternalBufferToIntegralImage(startx, starty, endx, endy);
	}

	protected void setData() {
		width = data.length;
		height = data[0].length;
		maxX=width-1;
		maxY=height-1;
	}

	/**
	 * Returns the sum of all pixels within a region defined by the top-left
	 * pixel (x,y), height and width. This method is calculated using the
	 * integral image, which has been precalculated.
	 * 
	 * @param x
	 *            Top left x-coord
	 * @param y
	 *            Top left y-coord
	 * @param width
	 *            rectangle width
	 * @param height
	 *            rectangle height
	 * @return the area of the rectangle
	 */
	public float area(int x, int y, int width, int height) {
		// Step back one cell so the sum covers exactly x..x+width-1. For example, area(1,1,2,2)
		// reads corners (0,0), (2,0), (0,2) and (2,2).
		x--;
		y--;

		// coordinates for other corner
		int x2 = x + width;
		int y2 = y + height;

		// clamp the coordinates to the image
		if (x > maxX)
			x = maxX;
		if (y > maxY)
			y = maxY;
		if (x2 > maxX)
			x2 = maxX;
		if (y2 > maxY)
			y2 = maxY;
		// corners outside the image count as zero
		float A = x < 0 || y < 0 ? 0 : data[x][y];
		float B = x2 < 0 || y < 0 ? 0 : data[x2][y];
		float C = x < 0 || y2 < 0 ? 0 : data[x][y2];
		float D = x2 < 0 || y2 < 0 ? 0 : data[x2][y2];
		return D - B - C + A;
	}

	/**
	 * Returns the integral image value at (x,y).
	 */
	public float get(int x, int y){
		return data[x][y];
	}
	
	public int Width() {
		return width;
	}

	public int Height() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
