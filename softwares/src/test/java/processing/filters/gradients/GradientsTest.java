package processing.filters.gradients;

import java.awt.image.BufferedImage;
import java.time.Duration;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import morphology.StructuringElement;
import images.ImageNew;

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

	/** A full-contrast 16-bit step: the squared components no longer overflow int and zero the edge. */
	@Test
	public void testGradientsOf16BitStep()
	{
		BufferedImage step = new BufferedImage(16, 8, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 8; y++)
			for (int x = 8; x < 16; x++)
				step.getRaster().setSample(x, y, 0, 65535);
		for (SignalGradient gradient : new SignalGradient[]{new Sobel(), new Scharr(), new Roberts(), new Kirsch(), new MDIF(), new SimpleCross()})
			Assertions.assertEquals(65535, gradient.Filter(step, 1).getRaster().getSample(7, 4, 0), gradient.getClass().getSimpleName());
	}

	/** Custom int and float ramps, with integer or real weights, give the horizontal difference instead of hanging. */
	@Test
	public void testGradientOfCustomImages()
	{
		StructuringElement integer = new StructuringElement(new int[][]{{0, 0, 0}, {-1, 0, 1}, {0, 0, 0}});
		StructuringElement real = new StructuringElement(new double[][]{{0, 0, 0}, {-0.5, 0, 1.5}, {0, 0, 0}});
		Object[][] cases = {{ImageNew.Integer(6, 4, 1), integer, 20.0}, {ImageNew.Float(6, 4, 1), integer, 20.0}, {ImageNew.Integer(6, 4, 1), real, 40.0}};
		Assertions.assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			for (Object[] c : cases)
			{
				BufferedImage ramp = (BufferedImage)c[0];
				for (int y = 0; y < 4; y++)
					for (int x = 0; x < 6; x++)
						ramp.getRaster().setSample(x, y, 0, 10 * x);
				Gradient gradient = new Gradient();
				gradient.setStructuringElement((StructuringElement)c[1]);
				Assertions.assertEquals((double)c[2], gradient.Filter(ramp, 1).getRaster().getSampleDouble(2, 1, 0));
			}
		});
	}

	/** Scharr weights are 3-10-3: an impulse of 10 gives 100 beside it and sqrt(30² + 30²) on the diagonal. */
	@Test
	public void testScharrWeights()
	{
		BufferedImage impulse = new BufferedImage(5, 5, BufferedImage.TYPE_BYTE_GRAY);
		impulse.getRaster().setSample(2, 2, 0, 10);
		Scharr scharr = new Scharr();
		scharr.HowCorrect(SignalGradient.ABS);
		BufferedImage res = scharr.Filter(impulse, 1);
		Assertions.assertArrayEquals(new int[]{0, 100, 0, 100, 0}, res.getRaster().getPixels(0, 2, 5, 1, (int[])null));
		Assertions.assertEquals(42, res.getRaster().getSample(1, 1, 0));
	}

	/** A 50000 step on a custom int image: the squared components no longer overflow int and zero the edge. */
	@Test
	public void testSimplestAsymmetricOfLargeIntStep()
	{
		BufferedImage step = ImageNew.Integer(6, 4, 1);
		for (int y = 0; y < 4; y++)
			for (int x = 3; x < 6; x++)
				step.getRaster().setSample(x, y, 0, 50000);
		Assertions.assertEquals(50000, new SimplestAsymmetric().Filter(step, 1).getRaster().getSample(2, 1, 0));
	}
}
