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
	public void testDenoisingANoisyStep()
	{
		BufferedImage clean = new BufferedImage(40, 32, BufferedImage.TYPE_BYTE_GRAY), noisy = new BufferedImage(40, 32, BufferedImage.TYPE_BYTE_GRAY);
		Random random = new Random(3);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 40; x++)
			{
				int v = x < 20 ? 60 : 190;
				clean.getRaster().setSample(x, y, 0, v);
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
		results[4] = new PeronaMalik().Filter(noisy, 20, 0.2, 10, false);
		for (int i = 0; i < results.length; i++)
			Assertions.assertTrue(Gap(results[i], clean) < 0.75 * before, "method " + i);
	}

	private static double Gap(BufferedImage a, BufferedImage b)
	{
		double sum = 0;
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 40; x++)
				sum += Math.abs(a.getRaster().getSample(x, y, 0) - b.getRaster().getSample(x, y, 0));
		return sum / (40 * 32);
	}
}
