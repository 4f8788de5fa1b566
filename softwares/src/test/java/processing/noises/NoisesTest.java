package processing.noises;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Noise generators on a uniform image.
 */
public class NoisesTest
{
	static BufferedImage Uniform(int value)
	{
		BufferedImage im = new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				im.getRaster().setSample(x, y, 0, value);
		return im;
	}

	@Test
	public void testNoises()
	{
		// Gaussian noise: mean kept, standard deviation as asked.
		BufferedImage res = new GaussianNoise().Compute(Uniform(128), 10);
		double sum = 0, sum2 = 0;
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
			{
				int v = res.getRaster().getSample(x, y, 0);
				sum += v;
				sum2 += v * v;
			}
		// 4e4 is the 200 x 200 pixel count.
		Assertions.assertEquals(128, sum / 4e4, 0.2);
		// The deviation comes from the mean of v squared minus the squared mean.
		Assertions.assertEquals(10, Math.sqrt(sum2 / 4e4 - (sum / 4e4) * (sum / 4e4)), 0.5);

		// Salt and pepper: a fraction of the pixels turned to 0 or 255, the others untouched.
		res = new SaltAndPepper().Compute(Uniform(128), 0.1);
		int changed = 0;
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
			{
				int v = res.getRaster().getSample(x, y, 0);
				Assertions.assertTrue(v == 0 || v == 128 || v == 255);
				if (v != 128) changed++;
			}
		// 10 % of 40000 pixels is 4000, allowed to vary by 400.
		Assertions.assertEquals(4000, changed, 400);

		// Binary deformation: discs of 255 dropped across the border of the white region.
		BufferedImage half = Uniform(0);
		for (int y = 0; y < 200; y++)
			for (int x = 100; x < 200; x++)
				half.getRaster().setSample(x, y, 0, 255);
		res = BinaryDeformation.Compute(half, 5, 3);
		int grown = 0;
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
			{
				int v = res.getRaster().getSample(x, y, 0);
				// The white half must stay 255; the black half may only gain 255 pixels.
				Assertions.assertTrue(x >= 100 ? v == 255 : v == 0 || v == 255);
				if (x < 100 && v == 255) grown++;
			}
		// At least one disc must reach into the black half.
		Assertions.assertTrue(grown > 0);
		// A uniform image has no border for a disc to straddle: returned unchanged instead of hanging.
		Assertions.assertEquals(0, Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> BinaryDeformation.Compute(Uniform(0), 5, 3)).getRaster().getSample(7, 7, 0));
	}
}
