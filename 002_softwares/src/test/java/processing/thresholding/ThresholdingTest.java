package processing.thresholding;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import mathematics.fourier.JTransformsReal;
import processing.thresholding.adaptive.LocalMean;

/**
 * Thresholding: the global thresholders split a two-mode image between its modes; the local mean
 * keeps what stands above its neighbourhood.
 */
public class ThresholdingTest
{
	@Test
	public void testThresholdersSplitTwoModes()
	{
		BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		Random random = new Random(3);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				im.getRaster().setSample(x, y, 0, (x < 24 ? 60 : 190) + (int)(random.nextGaussian() * 12));

		ImageThresholder[] thresholders = {new Otsu(), new Otsu2(), new Huang(), new Intermodes(), new IsoData(), new Li(),
			new Entropy(), new Renyi(), new Shanbhag(), new Yen(), new MinError(), new MinimumThresholding(),
			new MomentThresholding(), new MeanThresholding(), new TriangleThresholding()};
		for (ImageThresholder thresholder : thresholders)
		{
			BufferedImage res = thresholder.Filter(im, -1, 2);
			String name = thresholder.getClass().getSimpleName();
			Assertions.assertTrue(90 < thresholder.getThreshold(0) && thresholder.getThreshold(0) < 180, name);
			int dark = 0, bright = 0;
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					if (res.getRaster().getSample(x, y, 0) != 0)
					{
						if (x < 24) dark++;
						else bright++;
					}
			Assertions.assertEquals(0, dark, name);
			Assertions.assertTrue(bright > 0.9 * 40 * 64, name);
		}
	}

	/** Otsu's threshold t (class one below t, as Binary splits) maximises w0 w1 (mu0 - mu1)^2, level 255 included. */
	@Test
	public void testOtsuMaximisesTheBetweenClassVariance()
	{
		BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		Random random = new Random(16);
		double[] h = new double[256];
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
			{
				int v = Math.max(0, Math.min(255, (x < 30 ? 90 : 215) + (int)(random.nextGaussian() * 30)));
				im.getRaster().setSample(x, y, 0, v);
				h[v]++;
			}
		int best = 0;
		double max = -1;
		for (int t = 1; t < 256; t++)
		{
			double w0 = 0, s0 = 0, w1 = 0, s1 = 0;
			for (int v = 0; v < 256; v++)
				if (v < t) { w0 += h[v]; s0 += v * h[v]; }
				else { w1 += h[v]; s1 += v * h[v]; }
			double sigma = w0 == 0 || w1 == 0 ? 0 : w0 * w1 * Math.pow(s0 / w0 - s1 / w1, 2);
			if (sigma > max) { max = sigma; best = t; }
		}
		Assertions.assertEquals(best, new Otsu().ComputeThreshold(im));
	}

	@Test
	public void testLocalMean()
	{
		BufferedImage im = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 12; x++)
				im.getRaster().setSample(x, y, 0, x == 5 && y == 6 ? 200 : 40);
		double[][] mask = new double[5][5];
		for (double[] row : mask)
			java.util.Arrays.fill(row, 1 / 25.0);

		for (JTransformsReal fft : new JTransformsReal[]{null, new JTransformsReal(false, true)})
		{
			BufferedImage res = new LocalMean().Filter(im, mask, 100, fft, -1, 2);
			Assertions.assertEquals(BufferedImage.TYPE_BYTE_BINARY, res.getType());
			for (int y = 0; y < 12; y++)
				for (int x = 0; x < 12; x++)
					Assertions.assertEquals(x == 5 && y == 6 ? 1 : 0, res.getRaster().getSample(x, y, 0));
		}
		Assertions.assertThrows(IllegalArgumentException.class, () -> new LocalMean().Filter(im, new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_BINARY), 1));
	}
}
