package processing.filters.gradients;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Gradient magnitudes on a vertical step: zero on the flat parts, positive on the edge.
 */
public class GradientsTest
{
	@Test
	public void testGradientsOfAStep()
	{
		BufferedImage step = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 16; x++)
				step.getRaster().setSample(x, y, 0, x < 8 ? 50 : 150);

		SignalGradient[] gradients = {new Sobel(), new Prewitt(), new Scharr(), new Roberts(), new Kirsch(), new MDIF(),
			new SimpleCross(), new SimplestAsymmetric(), new Laplacian4(), new Laplacian8()};
		for (SignalGradient gradient : gradients)
		{
			BufferedImage res = gradient.Filter(step, 2);
			String name = gradient.getClass().getSimpleName();
			Assertions.assertEquals(0, res.getRaster().getSample(2, 4, 0), name);
			Assertions.assertEquals(0, res.getRaster().getSample(13, 4, 0), name);
			Assertions.assertTrue(res.getRaster().getSample(7, 4, 0) > 0, name);
		}
	}
}
