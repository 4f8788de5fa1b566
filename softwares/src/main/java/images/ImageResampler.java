package images;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Image resampling.
 */
public class ImageResampler {

	/** Sub-sampling mode: each result pixel is the average of a factor x factor block. */
	public static final int AVERAGE = -4;

	/**
	 * Sub-samples an image by an integer factor: the result is ceil(width/factor) x ceil(height/factor),
	 * of the same type, each pixel being the average of its factor x factor block (the blocks of the last
	 * column and row may be smaller), channel by channel.
	 * @param image the source image.
	 * @param factor the sub-sampling factor (1 or more).
	 * @param mode the sub-sampling mode ({@link #AVERAGE}).
	 * @return the sub-sampled image.
	 */
	public static BufferedImage SubSampling(BufferedImage image, int factor, int mode) {
		if (factor < 1) throw new IllegalArgumentException("Sub-sampling factor must be 1 or more.");
		// Ceiling division keeps the partial last block. A width of 10 with factor 3 gives (10 +
		// 2) / 3 = 4 columns.
		final int width = (image.getWidth() + factor - 1) / factor, height = (image.getHeight() + factor - 1) / factor;
		BufferedImage result = new BufferedImage(image.getColorModel(),
				image.getRaster().createCompatibleWritableRaster(width, height),
				image.isAlphaPremultiplied(), null);
		SubSampling(image, factor, mode, result);
		return result;
	}

	/**
	 * Sub-samples an image into result, whose dimensions must be ceil(width/factor) x ceil(height/factor).
	 * @see #SubSampling(BufferedImage, int, int)
	 */
	public static void SubSampling(BufferedImage image, int factor, int mode, BufferedImage result) {
		if (mode != AVERAGE) throw new IllegalArgumentException("Sub-sampling mode not supported: " + mode);
		if (factor < 1) throw new IllegalArgumentException("Sub-sampling factor must be 1 or more.");
		final int width = image.getWidth(), height = image.getHeight();
		if (result.getWidth() != (width + factor - 1) / factor || result.getHeight() != (height + factor - 1) / factor)
			throw new IllegalArgumentException("Result dimensions do not match the factor.");
		Raster src = image.getRaster();
		WritableRaster res = result.getRaster();
		if (src.getNumBands() != res.getNumBands()) throw new IllegalArgumentException("Images have different numbers of channels.");
		final int datatype = res.getDataBuffer().getDataType();
		// Integer buffers get the average rounded to the nearest value, while float and double
		// buffers keep the fraction.
		final boolean integer = datatype != DataBuffer.TYPE_FLOAT && datatype != DataBuffer.TYPE_DOUBLE;
		for (int b = 0; b < src.getNumBands(); b++)
			for (int y = 0; y < result.getHeight(); y++)
				for (int x = 0; x < result.getWidth(); x++) {
					final int x0 = x * factor, y0 = y * factor;
					// Edge blocks are clipped to the image. With width 10 and factor 3, the last
					// column starts at 9 and averages a single column of samples.
					final int w = Math.min(factor, width - x0), h = Math.min(factor, height - y0);
					double sum = 0;
					for (double v : src.getSamples(x0, y0, w, h, b, (double[])null)) sum += v;
					// Dividing by the clipped area w * h keeps edge pixels true averages rather
					// than diluted ones.
					double avg = sum / (w * h);
					res.setSample(x, y, b, integer ? Math.round(avg) : avg);
				}
	}
}
