package imageJ.plugInFilter;

import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

/**
 * Maximum entropy thresholding (Kapur, Sahoo and Wong): the image becomes a binary 8-bit image, 255 for
 * the pixels above the threshold and 0 elsewhere. The threshold is computed on the histogram of the image
 * (256 bins between its minimum and maximum for 16 and 32-bit images).
 */
public class Entropy_Threshold implements PlugInFilter {

	/**
	 * setup sets this field. When it is null, run still computes the threshold but does not
	 * replace any image's processor.
	 */
	private ImagePlus imp = null;

	@Override
	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_8G + DOES_16 + DOES_32;
	}

	@Override
	public void run(ImageProcessor ip) {
		if (ip.isColorLut() || ip.getNChannels() != 1) throw new IllegalArgumentException("Gray level image required.");
		ImageStatistics stats = ip.getStats();
		final int threshold = AutoThresholder.MaxEntropy(stats.histogram);
		final int width = ip.getWidth(), height = ip.getHeight(), last = stats.histogram.length - 1;
		ByteProcessor result = new ByteProcessor(width, height);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				// Each pixel is mapped to its histogram bin the same way the statistics built it.
				// For example, histMin 10, binSize 2 and a value of 15 give bin 2. A flat image
				// has binSize 0, which puts every pixel in bin 0.
				int bin = stats.binSize == 0 ? 0 : (int)((ip.getf(x, y) - stats.histMin) / stats.binSize);
				// The maximum value lands one bin past the end, and Math.min moves it back into
				// the last bin. Only bins strictly above the threshold become 255.
				if (threshold < Math.min(bin, last)) result.set(x, y, 255);
			}
		// An 8-bit processor is changed in place; the image gets the binary processor in any case.
		if (ip instanceof ByteProcessor) ip.setPixels(result.getPixels());
		if (imp != null) imp.setProcessor(ip instanceof ByteProcessor ? ip : result);
	}
}
