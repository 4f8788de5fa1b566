package processing.noises;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Class for adding a Gaussian Noise (with a chosen variance) to grey-level
 * images.
 */
public class GaussianBlur {

	/**
	 * @param ip
	 *            Input grey-level image.
	 * @param mean
	 *            Mean of the noise.
	 * @param variance
	 *            Variance of the noise.
	 * @return Return a new image (same class than ip) with a Gaussian noise of
	 *         given variance.
	 */
	public BufferedImage Compute(BufferedImage ip, double mean, double variance) {
		BufferedImage res = ImageNew.Same(ip);
		Compute(ip, mean, variance, res);
		return res;
	}

	/**
	 * @param ip
	 *            Input grey-level image.
	 * @param mean
	 *            Mean of the noise.
	 * @param variance
	 *            Variance of the noise.
	 * @param res
	 *            Result image already created, same class than ip. The operator
	 *            put the result in it.
	 */
	public void Compute(BufferedImage ip, double mean, double variance, BufferedImage res) {
		if (!ImageTools.areDimensionsAndTypeEqual(ip, res))
			throw new IllegalArgumentException("Image source and result have different dimension or type.");

		int width = ip.getWidth();
		int height = ip.getHeight();
		int fortegn;
		int value, newValue;
		int valueR, newValueR;
		int valueG, newValueG;
		int valueB, newValueB;
		int noise;

		// boxMuller takes a standard deviation, so the variance is turned into its square root
		// here.
		double st_dev = Math.sqrt(variance);

		WritableRaster wrip = ip.getRaster();
		WritableRaster wrr = res.getRaster();

		switch (ip.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
		case BufferedImage.TYPE_BYTE_BINARY:
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					// A random sign is applied on top of the Gaussian draw. Because of it, a
					// positive mean does not shift every pixel the same way.
					fortegn = (Math.random() < 0.5) ? -1 : 1;
					// Adding 0.5 before the int cast rounds positive draws to the nearest integer;
					// negative draws are truncated toward zero.
					noise = (int) (0.5 + boxMuller(Math.random(), Math.random(), mean, st_dev));

					value = wrip.getSample(j, i, 0);
					// The result is clamped to the 8-bit range. For example, 250 plus 10 gives
					// 255.
					newValue = Math.max(0, Math.min(255, value + fortegn * noise));
					wrr.setSample(j, i, 0, newValue);
				}
			}
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					fortegn = (Math.random() < 0.5) ? -1 : 1;
					noise = (int) (0.5 + boxMuller(Math.random(), Math.random(), mean, st_dev));

					value = wrip.getSample(j, i, 0);
					// The result is clamped to the 16-bit range 0..65535.
					newValue = Math.max(0, Math.min(65535, value + fortegn * noise));
					wrr.setSample(j, i, 0, newValue);
				}
			}
			break;
		case BufferedImage.TYPE_3BYTE_BGR:
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					fortegn = (Math.random() < 0.5) ? -1 : 1;
					// One noise value is shared by all three bands, so each pixel's bands move by
					// the same amount.
					noise = (int) (0.5 + boxMuller(Math.random(), Math.random(), mean, st_dev));

					valueR = wrip.getSample(j, i, 0);
					newValueR = Math.max(0, Math.min(255, valueR + fortegn * noise));
					valueG = wrip.getSample(j, i, 1);
					newValueG = Math.max(0, Math.min(255, valueG + fortegn * noise));
					valueB = wrip.getSample(j, i, 2);
					newValueB = Math.max(0, Math.min(255, valueB + fortegn * noise));

					wrr.setSample(j, i, 0, newValueR);
					wrr.setSample(j, i, 1, newValueG);
					wrr.setSample(j, i, 2, newValueB);
				}
			}
			break;
		default:
			throw new IllegalArgumentException("BufferedImage type not supported.");
		}

		wrip = null;
		wrr = null;
	}

	/**
	 * Utility implementation of a Gaussian distribution in 1D
	 * 
	 * @param u1
	 *            [0,1] first uniform distribution.
	 * @param u2
	 *            [0,1] second uniform distribution.
	 * @param mean
	 *            Mean of the distribution.
	 * @param st_dev
	 *            Standard Deviation.
	 * @return A random value following the N(mean, st_dev^2) distribution.
	 */
	protected double boxMuller(double u1, double u2, double mean, double st_dev) {
		// Box-Muller transform: sqrt(-2 ln u2) * cos(2 pi u1) is a standard normal draw. It is
		// scaled by st_dev and shifted by mean.
		return Math.sqrt(-2.0 * Math.log(u2)) * Math.cos(2 * Math.PI * u1) * st_dev + mean;
	}
}
