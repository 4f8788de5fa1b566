/*
 * Compares denoisers: primal-dual L1L1, L2L1 and Huber, bilateral and Perona-Malik. A grey step in
 * colour checks that equal channels give equal results. A 60/190 step with seeded Gaussian noise
 * checks that each method cuts the mean gap to the clean step. A bright dot checks that
 * Perona-Malik clamps at 0.
 */
package processing.denoising;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import processing.filters.Bilateral;
import processing.filters.PeronaMalik;

/**
 * Denoising of a noisy step: each method brings the image closer to the clean step.
 */
public class DenoisingTest
{
	@Test
	public void testPrimalDualL2L1ChannelsAreIndependent()
	{
		// A grey step in colour: three equal channels must give three equal results.
		BufferedImage step = new BufferedImage(12, 10, BufferedImage.TYPE_3BYTE_BGR), res = new BufferedImage(12, 10, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 12; x++)
				step.setRGB(x, y, x < 6 ? 0x3C3C3C : 0xBEBEBE);
		new PrimalDualL2L1().Filter(step, 0.05, res, 1);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 12; x++)
			{
				int[] p = res.getRaster().getPixel(x, y, (int[])null);
				Assertions.assertTrue(p[0] == p[1] && p[1] == p[2], x + "," + y);
			}
	}

	@Test
	public void testDenoisingANoisyStep()
	{
		BufferedImage clean = new BufferedImage(40, 32, BufferedImage.TYPE_BYTE_GRAY), noisy = new BufferedImage(40, 32, BufferedImage.TYPE_BYTE_GRAY);
		// The fixed seed makes the noise, and so the 0.75 bound, reproducible from run to run.
		Random random = new Random(3);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 40; x++)
			{
				int v = x < 20 ? 60 : 190;
				clean.getRaster().setSample(x, y, 0, v);
				// Noise of standard deviation 15 is clamped to 0..255 so that it fits the byte
				// raster.
				noisy.getRaster().setSample(x, y, 0, Math.max(0, Math.min(255, v + (int)(random.nextGaussian() * 15))));
			}
		double before = Gap(noisy, clean);

		BufferedImage[] results = new BufferedImage[5];
		for (int i = 0; i < results.length; i++)
			results[i] = new BufferedImage(40, 32, BufferedImage.TYPE_BYTE_GRAY);
		new PrimalDualL1L1().Filter(noisy, 1.0, results[0], 2);
		new PrimalDualL2L1().Filter(noisy, 0.05, results[1], 2);
		new PrimalDualHuber().Filter(noisy, 1.0, 0.1, 0.05, 0.05, results[2], 2);
		new Bilateral().Filter(noisy, 2, 2, 2.0, results[3], 2);
		// Perona-Malik returns its result instead of filling a given image, so it replaces the
		// preallocated one.
		results[4] = new PeronaMalik().Filter(noisy, 20, 0.2, 10, false);
		for (int i = 0; i < results.length; i++)
			Assertions.assertTrue(Gap(results[i], clean) < 0.75 * before, "method " + i);
	}

	@Test
	public void testPeronaMalikStaysInRange()
	{
		// A white dot on black with a large lambda: its update falls far below 0 and must stop there.
		for (int type : new int[]{BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_BYTE_GRAY})
		{
			BufferedImage dot = new BufferedImage(3, 3, type);
			dot.getRaster().setSample(1, 1, 0, 255);
			Assertions.assertEquals(0, new PeronaMalik().Filter(dot, 1000, 1.0, 1, true).getRaster().getSample(1, 1, 0), "type " + type);
		}
	}

	/**
	 * Reads only band 0 over the fixed 40x32 area, so both images must be at least that large; the
	 * result is the mean absolute difference per pixel.
	 */
	private static double Gap(BufferedImage a, BufferedImage b)
	{
		double sum = 0;
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 40; x++)
				sum += Math.abs(a.getRaster().getSample(x, y, 0) - b.getRaster().getSample(x, y, 0));
		return sum / (40 * 32);
	}
}
