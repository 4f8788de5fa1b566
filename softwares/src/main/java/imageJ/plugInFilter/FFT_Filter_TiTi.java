package imageJ.plugInFilter;

import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.FHT;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * FFT band-pass filter, without dialog: the structures larger than 40 pixels and smaller than 3 pixels
 * (the defaults of ImageJ's band-pass filter) are filtered out with Gaussian weights in the frequency
 * domain. The image is mirror-padded to a power of 2 before the transform, and the result is scaled back
 * to the range of the source. The processor is changed in place (gray level images).
 */
public class FFT_Filter_TiTi implements PlugInFilter {

	/**
	 * These are sizes in pixels. They are fixed because the filter has no dialog.
	 */
	private double filterLarge = 40.0, filterSmall = 3.0;

	@Override
	public int setup(String arg, ImagePlus imp) {
		return DOES_8G + DOES_16 + DOES_32;
	}

	@Override
	public void run(ImageProcessor ip) {
		if (ip.isColorLut() || ip.getNChannels() != 1) throw new IllegalArgumentException("Gray level image required.");
		final int width = ip.getWidth(), height = ip.getHeight();
		// size is the smallest power of 2, at least 2, that is not below 1.5 times the longer
		// side. For example, a 100x60 image gives 256, because 128 is less than 150.
		int size = 2;
		while (size < 1.5 * Math.max(width, height)) size *= 2;
		// These offsets centre the image in the padded square. For example, size 256 and width 100
		// give ox = 78.
		final int ox = (size - width) / 2, oy = (size - height) / 2;

		// Mirror padding
		FloatProcessor padded = new FloatProcessor(size, size);
		// The padded square holds only mirrored source values, so min and max equal the source
		// range.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				float v = ip.getf(Mirror(x - ox, width), Mirror(y - oy, height));
				padded.setf(x, y, v);
				if (v < min) min = v;
				if (max < v) max = v;
			}

		// Gaussian band-pass in the Hartley domain (the filter is even, so it multiplies each term)
		FHT fht = new FHT(padded);
		fht.transform();
		float[] data = (float[])fht.getPixels();
		// Each scale is the squared ratio of twice the structure size to the padded size. For
		// example, size 256 with filterLarge 40 gives (80/256)^2, about 0.098.
		final double scaleLarge = Math.pow(2.0 * filterLarge / size, 2), scaleSmall = Math.pow(2.0 * filterSmall / size, 2);
		for (int r = 0; r < size; r++) {
			// Indices above size/2 fold back to their negative frequency, so the weight is
			// symmetric. With size 256, row 250 is frequency 6.
			int fr = Math.min(r, size - r);
			for (int c = 0; c < size; c++) {
				int fc = Math.min(c, size - c);
				double d2 = fr * fr + fc * fc;
				data[r * size + c] *= (float)((1.0 - Math.exp(-d2 * scaleLarge)) * Math.exp(-d2 * scaleSmall));
			}
		}
		fht.inverseTransform();

		// Back to the range of the source
		double fmin = Double.MAX_VALUE, fmax = -Double.MAX_VALUE;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				float v = fht.getf(x + ox, y + oy);
				if (v < fmin) fmin = v;
				if (fmax < v) fmax = v;
			}
		// A flat filtered result gives scale 0, which sets every pixel to the source minimum.
		final double scale = fmax == fmin ? 0 : (max - min) / (fmax - fmin);
		final boolean integer = !(ip instanceof FloatProcessor);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				double v = min + (fht.getf(x + ox, y + oy) - fmin) * scale;
				// Values stay within the source range, so rounding is all that integer processors
				// need.
				ip.setf(x, y, (float)(integer ? Math.round(v) : v));
			}
	}

	/** Mirrors a coordinate into [0, n[. */
	private static int Mirror(int i, int n) {
		// A side of one pixel would give period 0, which floorMod cannot take.
		if (n == 1) return 0;
		// The edge pixel is reflected without being repeated. For n = 4 the period is 6, so -1
		// maps to 1 and 4 maps to 2.
		final int period = 2 * n - 2;
		i = Math.floorMod(i, period);
		return i < n ? i : period - i;
	}
}
