/*
 * Checks the global and adaptive thresholders on synthetic images whose correct split is known in
 * advance. Each global thresholder runs through Filter, and the test then reads both
 * getThreshold(0) and the output raster, so Filter must leave behind the threshold it applied. A
 * 16-bit image tests histogram sums beyond the int range. BinaryDouble is checked with explicit
 * per-band bounds on grey and colour types, and Otsu against a brute-force search. LocalMean must
 * give the same one-pixel map with and without a JTransformsReal instance.
 */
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
		// A fixed seed makes the noise reproducible, so every threshold and pixel count below is
		// the same on each run.
		Random random = new Random(3);
		// Columns 0 to 23 centre on 60 and the other 40 columns on 190, with noise of standard
		// deviation 12; even three deviations out (96 and 154) the modes stay apart.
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
			// The range (90, 180) leaves out both mode centres, so a thresholder that settles on
			// one mode fails here.
			Assertions.assertTrue(90 < thresholder.getThreshold(0) && thresholder.getThreshold(0) < 180, name);
			int dark = 0, bright = 0;
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					if (res.getRaster().getSample(x, y, 0) != 0)
					{
						if (x < 24) dark++;
						else bright++;
					}
			// No pixel of the dark side may survive, and more than 0.9 × 40 × 64 = 2304 of the
			// 2560 bright-side pixels must; the margin allows for noise-tail pixels below the
			// threshold.
			Assertions.assertEquals(0, dark, name);
			Assertions.assertTrue(bright > 0.9 * 40 * 64, name);
		}
	}

	/** 16-bit modes at 20000 and 60000, most bright pixels in one bin: the sums exceed the int range. */
	@Test
	public void testSixteenBitSumsDoNotOverflow()
	{
		BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_USHORT_GRAY);
		Random random = new Random(5);
		// Three quarters of the columns are exactly 60000 except on every eighth row, so one bin
		// holds 192 × 224 = 43008 pixels; 43008 × 60000 ≈ 2.58e9 is above Integer.MAX_VALUE, so an
		// int sum of value × count would wrap.
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 256; x++)
				im.getRaster().setSample(x, y, 0, x < 64 ? 20000 + (int)(random.nextGaussian() * 1000) : y % 8 == 0 ? 60000 + (int)(random.nextGaussian() * 1000) : 60000);
		for (ImageThresholder thresholder : new ImageThresholder[]{new IsoData(), new MeanThresholding(), new MinError()})
		{
			BufferedImage res = thresholder.Filter(im, -1, 2);
			String name = thresholder.getClass().getSimpleName();
			// The threshold must lie between the two modes, and the pixel (10, 10) from the dark
			// quarter must be 0 while (100, 10) from the bright part must not.
			Assertions.assertTrue(30000 < thresholder.getThreshold(0) && thresholder.getThreshold(0) < 55000, name);
			Assertions.assertEquals(0, res.getRaster().getSample(10, 10, 0), name);
			Assertions.assertNotEquals(0, res.getRaster().getSample(100, 10, 0), name);
		}
	}

	@Test
	public void testBinaryDoubleBounds()
	{
		BufferedImage gray = new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_GRAY);
		gray.getRaster().setPixels(0, 0, 3, 1, new int[]{5, 15, 25});
		// With bounds 10.5 and 20, only 15 lies inside; 5 is below and 25 above, and kept pixels
		// come out as 1.
		BufferedImage res = new BinaryDouble(new double[]{10.5, 20.}).Filter(gray, 1);
		Assertions.assertArrayEquals(new int[]{0, 1, 0}, res.getRaster().getPixels(0, 0, 3, 1, (int[]) null));

		BufferedImage rgb = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, 0x0A141E);
		rgb.setRGB(1, 0, 0xFF141E);
		rgb.setRGB(2, 0, 0x0A1400);
		// The six bounds read as one (min, max) pair per band, R first: R in 5..15, G in 15..25, B
		// in 25..35. Pixel 0 (10, 20, 30) is inside, pixel 1 fails on R = 255, and pixel 2 fails
		// on B = 0.
		res = new BinaryDouble(new int[]{5, 15, 15, 25, 25, 35}).Filter(rgb, 1);
		Assertions.assertArrayEquals(new int[]{1, 0, 0}, res.getRaster().getPixels(0, 0, 3, 1, (int[]) null));
	}

	/** Byte colour images take the bounds band by band (R first) like INT_RGB; the alpha of 4BYTE_ABGR is not bounded. */
	@Test
	public void testBinaryDoubleByteColour()
	{
		// Same pixels and bounds as the INT_RGB case. For 4BYTE_ABGR the alpha of 255 lies outside
		// every pair, so pixel 0 coming out as 1 shows that alpha is not tested.
		for (int type : new int[]{BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR})
		{
			BufferedImage im = new BufferedImage(3, 1, type);
			im.setRGB(0, 0, 0xFF0A141E);
			im.setRGB(1, 0, 0xFFFF141E);
			im.setRGB(2, 0, 0xFF0A1400);
			BufferedImage res = new BinaryDouble(new int[]{5, 15, 15, 25, 25, 35}).Filter(im, 1);
			Assertions.assertArrayEquals(new int[]{1, 0, 0}, res.getRaster().getPixels(0, 0, 3, 1, (int[]) null), "type " + type);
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
				// Modes at 90 and 215 with deviation 30 overlap, and clamping piles the upper tail
				// onto 255; this is why the search below must reach t = 255.
				int v = Math.max(0, Math.min(255, (x < 30 ? 90 : 215) + (int)(random.nextGaussian() * 30)));
				im.getRaster().setSample(x, y, 0, v);
				h[v]++;
			}
		int best = 0;
		double max = -1;
		// For each t, class 0 holds the levels below t; t starts at 1 so that class 0 can hold
		// level 0.
		for (int t = 1; t < 256; t++)
		{
			double w0 = 0, s0 = 0, w1 = 0, s1 = 0;
			for (int v = 0; v < 256; v++)
				if (v < t) { w0 += h[v]; s0 += v * h[v]; }
				else { w1 += h[v]; s1 += v * h[v]; }
			// An empty class scores 0 and so never beats a real split; the score leaves out the
			// constant total count.
			double sigma = w0 == 0 || w1 == 0 ? 0 : w0 * w1 * Math.pow(s0 / w0 - s1 / w1, 2);
			// The strict comparison keeps the lowest t among equal scores, so Otsu must break ties
			// the same way to pass.
			if (sigma > max) { max = sigma; best = t; }
		}
		Assertions.assertEquals(best, new Otsu().ComputeThreshold(im));
	}

	@Test
	public void testLocalMean()
	{
		// The image is a flat 40 with a single 200 at (5, 6).
		BufferedImage im = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 12; x++)
				im.getRaster().setSample(x, y, 0, x == 5 && y == 6 ? 200 : 40);
		// With this 5 × 5 mean the bright pixel's neighbourhood averages (24 × 40 + 200) / 25 =
		// 46.4, so it stands 153.6 above it. Flat pixels equal their mean, and those beside the
		// spike fall below theirs.
		double[][] mask = new double[5][5];
		for (double[] row : mask)
			java.util.Arrays.fill(row, 1 / 25.0);

		// The test runs once without a transform and once with a JTransformsReal instance, and
		// both runs must give the same map.
		for (JTransformsReal fft : new JTransformsReal[]{null, new JTransformsReal(false, true)})
		{
			BufferedImage res = new LocalMean().Filter(im, mask, 100, fft, -1, 2);
			// The result must be a one-bit image, with 1 only at the spike.
			Assertions.assertEquals(BufferedImage.TYPE_BYTE_BINARY, res.getType());
			for (int y = 0; y < 12; y++)
				for (int x = 0; x < 12; x++)
					Assertions.assertEquals(x == 5 && y == 6 ? 1 : 0, res.getRaster().getSample(x, y, 0));
		}
		// The three-argument overload must refuse a TYPE_BYTE_BINARY image as its second argument.
		Assertions.assertThrows(IllegalArgumentException.class, () -> new LocalMean().Filter(im, new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_BINARY), 1));
	}
}
