package processing.filters;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import morphology.StructuringElement;
import mathematics.fourier.JTransformsReal;

/**
 * Smoothing filters (mean, Gaussian, median) and the convolution under them.
 */
public class SmoothingTest
{
	static BufferedImage Image(int width, int height, int background)
	{
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				im.getRaster().setSample(x, y, 0, background);
		return im;
	}

	static int Sample(BufferedImage im, int x, int y)
	{
		return im.getRaster().getSample(x, y, 0);
	}

	@Test
	public void testAverage()
	{
		BufferedImage impulse = Image(9, 9, 0);
		impulse.getRaster().setSample(4, 4, 0, 90);
		// A square mask of radius 1 spreads 90 over 9 pixels: 10 in the 3x3 block, 0 elsewhere.
		BufferedImage res = new Average().Filter(impulse, Average.CreateMask(1, StructuringElement.SQUARE), 2);
		for (int y = 0; y < 9; y++)
			for (int x = 0; x < 9; x++)
				Assertions.assertEquals(Math.abs(x - 4) <= 1 && Math.abs(y - 4) <= 1 ? 10 : 0, Sample(res, x, y));

		// The borders are mirrored: a constant image stays constant up to its edges.
		res = new Average().Filter(Image(7, 5, 100), Average.CreateMask(2, StructuringElement.SQUARE), 3);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 7; x++)
				Assertions.assertEquals(100, Sample(res, x, y));
	}

	@Test
	public void testConvolutionRules()
	{
		// An asymmetric mask: direct and FFT convolutions agree (away from the borders).
		BufferedImage src = Image(16, 12, 0);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 16; x++)
				src.getRaster().setSample(x, y, 0, (x * 37 + y * 11) % 200);
		double[][] mask = {{0, 0.5, 0}, {0.25, 0, 0}, {0, 0, 0.25}};
		ConvolutionFilter filter = new ConvolutionFilter();
		filter.Parameters(mask, null);
		BufferedImage direct = filter.Filter(src, 2);
		filter.Parameters(mask, new JTransformsReal(false, true));
		BufferedImage fft = filter.Filter(src, 1);
		// One pixel on each side is skipped, the reach of the 3x3 mask.
		for (int y = 1; y < 11; y++)
			for (int x = 1; x < 15; x++)
				Assertions.assertEquals(Sample(direct, x, y), Sample(fft, x, y));
		// result(p) = sum of w(c) * source(p - c): the weight at (dx, dy) = (-1, 0) reads the right neighbour.
		Assertions.assertEquals(Math.round(0.5 * Sample(src, 5, 6) + 0.25 * Sample(src, 6, 5) + 0.25 * Sample(src, 4, 4)), Sample(direct, 5, 5));

		// Pixels of the forbidden value keep it and are left out of their neighbours' means.
		BufferedImage holes = Image(5, 5, 80);
		holes.getRaster().setSample(2, 2, 0, 0);
		holes.getRaster().setSample(3, 2, 0, 200);
		filter.Parameters(Average.CreateMask(1, StructuringElement.SQUARE), null, 0);
		BufferedImage res = filter.Filter(holes, 1);
		Assertions.assertEquals(0, Sample(res, 2, 2));
		// Around (2,1) the 3x3 window holds the excluded 0, one 200 and seven 80s: (7 * 80 + 200)
		// / 8 = 95.
		Assertions.assertEquals(Math.round((7 * 80 + 200) / 8.0), Sample(res, 2, 1));

		// A filter never given Parameters refuses to run.
		Assertions.assertThrows(IllegalStateException.class, () -> new ConvolutionFilter().Filter(holes, 1));
		Assertions.assertThrows(IllegalArgumentException.class, () -> filter.Parameters(mask, null, -1, 0));
	}

	@Test
	public void testGaussian()
	{
		BufferedImage impulse = Image(11, 11, 0);
		impulse.getRaster().setSample(5, 5, 0, 250);
		BufferedImage res = new Gaussian(2, 1.0, 2).Filter(impulse, 2);
		int sum = 0;
		for (int y = 0; y < 11; y++)
			for (int x = 0; x < 11; x++)
			{
				sum += Sample(res, x, y);
				// The blur must be mirror-symmetric in x and across the diagonal.
				Assertions.assertEquals(Sample(res, x, y), Sample(res, 10 - x, y));
				Assertions.assertEquals(Sample(res, x, y), Sample(res, y, x));
			}
		// The total of 250 is kept only up to the rounding of each pixel, hence the tolerance of
		// 15.
		Assertions.assertEquals(250, sum, 15);
		Assertions.assertTrue(Sample(res, 5, 5) > Sample(res, 4, 5) && Sample(res, 4, 5) > Sample(res, 3, 5));

		// The array version on a fresh filter gives the same blur.
		double[][] array = new double[11][11];
		array[5][5] = 250;
		// The array is indexed [y][x], matching Sample(res, x, y) below.
		array = new Gaussian(2, 1.0, 2).Filter(array, 2);
		for (int y = 0; y < 11; y++)
			for (int x = 0; x < 11; x++)
				Assertions.assertEquals(Sample(res, x, y), array[y][x], 1);

		Gaussian gaussian3D = new Gaussian(3, 1.0, 3);
		Assertions.assertEquals(3, gaussian3D.BorderEffectSizeZ());
	}

	@Test
	public void testFastGaussian()
	{
		// Default sigma2 1 on an impulse: the centre keeps about 200 * 0.4 * 0.4, as a single blur of variance 1 does.
		BufferedImage impulse = new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB);
		impulse.getRaster().setSample(4, 4, 0, 200);
		// Only band 0, red, is set and read.
		Assertions.assertEquals(32, Sample(new FastGaussian().Filter(impulse, 1), 4, 4), 1);
	}

	@Test
	public void testMedian()
	{
		BufferedImage salt = Image(7, 7, 50);
		salt.getRaster().setSample(3, 3, 0, 255);
		// One 255 among eight 50s leaves a median of 50; the outer ring is not checked.
		BufferedImage res = new Median().Filter(salt, new StructuringElement(1, StructuringElement.SQUARE), 2);
		for (int y = 1; y < 6; y++)
			for (int x = 1; x < 6; x++)
				Assertions.assertEquals(50, Sample(res, x, y));

		// The relaxed median also takes custom (float) images.
		BufferedImage floats = images.ImageNew.Float(7, 7, 1);
		floats.getRaster().setSample(3, 3, 0, 255);
		MedianRelax relax = new MedianRelax();
		relax.Parameters(-1, -1, 1, 1);
		Assertions.assertEquals(0, Sample(relax.Filter(floats, 1), 3, 3));
	}
}
