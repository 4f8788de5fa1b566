/*
 * Runs the LBP family on a fixed 12x12 texture and on a flat image, through the ComputableFeatures
 * and MorphoFilter interfaces. Each variant is first set up by Parameters, then run with Compute
 * or Filter. The histogram variants must give non-empty, NaN-free features with a positive sum,
 * and the classical histogram of a flat image must hold all its weight in one code. The filters
 * must return an image as wide as the input, also with 12 threads on 12 rows and a radius 2
 * element. MultiLBP must give a histogram that sums to 1 after weighting by its coefficients.
 */
package characterization.textures.lbp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import characterization.ComputableFeatures;

import morphology.MorphoFilter;
import morphology.StructuringElement;

class LBPFamilyTest
{
	static BufferedImage Texture()
	{
		BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		// Gray level (53x + 29y + 7xy) mod 256; for example (1,1) gives 89. The xy term changes
		// the slope on each row, so no row is a shifted copy of another.
		for (int y = 0; y < 12; y++) for (int x = 0; x < 12; x++) image.getRaster().setSample(x, y, 0, (x*53 + y*29 + x*y*7) % 256);
		return image;
	}

	static StructuringElement Circle()
	{
		// A circle of radius 1 with 8 neighbours, the element used by every test here except the
		// radius 2 one.
		return new StructuringElement(1, StructuringElement.LBP, 8);
	}

	@Test
	void lbpHistogramOfAFlatImageHasOneCode()
	{
		BufferedImage flat = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		LocalBinaryPattern lbp = new LocalBinaryPattern();
		lbp.Parameters(Circle(), LocalBinaryPattern.CLASSICAL, -1);
		lbp.Compute(flat, null, -1, 1);
		double[] h = lbp.Features();
		// Every neighbour equals the centre: one single code holds all the (normalized) histogram.
		assertEquals(1, java.util.Arrays.stream(h).max().getAsDouble(), 1e-12);
		assertEquals(1, java.util.Arrays.stream(h).sum(), 1e-12);
		// One label per rotation invariant pattern: 36 for 8 neighbours.
		lbp.Parameters(Circle(), LocalBinaryPattern.UNIFORM, -1);
		lbp.Compute(Texture(), null, -1, 1);
		assertEquals(36, lbp.Features().length);
		assertEquals(1, java.util.Arrays.stream(lbp.Features()).sum(), 1e-9);
		// Two argument lists that LocalBinaryPattern must reject with an IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> lbp.Parameters(Circle(), 0));
		assertThrows(IllegalArgumentException.class, () -> lbp.Parameters(2, 0, -1));
	}

	@Test
	void everyVariantComputesItsFeatures()
	{
		ComputableFeatures[] variants = {new AverageLBP(), new CenterSymmetricLBP(), new CooccurrenceLBP(), new FuzzyLBP(),
				new LBPVariance(), new MultiLBP(), new MultiFuzzyLBP()};
		// Row i of parameters is passed to variants[i], so both arrays must keep the same length
		// and order, each row fitting the Parameters form of its variant.
		Object[][] parameters = {{Circle(), 0}, {Circle(), 0, 5}, {Circle(), 0, CooccurrenceLBP.NORMAL, 1}, {Circle(), 0, 2}, {Circle(), 0},
				{1, 2, 1, -1, 0, new double[]{1, 1}}, {1, 2, 1, 1, 2, 1, -1, 0}};
		for (int i = 0; i < variants.length; i++)
		{
			String name = variants[i].getClass().getSimpleName();
			variants[i].Parameters(parameters[i]);
			variants[i].Compute(Texture(), null, -1, 1);
			double[] f = variants[i].Features();
			assertTrue(f.length > 0, name);
			for (double v : f) assertFalse(Double.isNaN(v), name);
			// A positive sum is required so that a variant returning only zeros also fails.
			assertTrue(java.util.Arrays.stream(f).sum() > 0, name);
		}
		// The filters give an image of codes.
		MorphoFilter[] filters = {new ContrastLBP(), new LocalTernaryPattern(), new TransitionLBP()};
		Object[][] fparameters = {{Circle(), 0}, {Circle(), 0, 5}, {Circle(), 0}};
		for (int i = 0; i < filters.length; i++)
		{
			filters[i].Parameters(fparameters[i]);
			BufferedImage codes = filters[i].Filter(Texture(), 1);
			assertEquals(12, codes.getWidth(), filters[i].getClass().getSimpleName());
		}
	}

	@Test
	void moreThreadsThanRowsWithARadius2Element()
	{
		// 12 bands of one row each: every band must keep off the two rows at the top and bottom.
		StructuringElement se = new StructuringElement(2, StructuringElement.LBP, 8);
		MorphoFilter[] filters = {new ContrastLBP(), new LocalTernaryPattern(), new TransitionLBP(), new LocalBinaryPattern(),
				new CenterSymmetricLBP(), new AverageLBP()};
		Object[][] parameters = {{se, 0}, {se, 0, 5}, {se, 0}, {se, 0, -1}, {se, 0, 5}, {se, 0}};
		// The preemptive timeout turns a loop that never ends into a failure after 30 seconds,
		// instead of a hung build.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(30), () -> {
			for (int i = 0; i < filters.length; i++)
			{
				filters[i].Parameters(parameters[i]);
				// 12 threads on a 12-row image give bands of one row each, the case this test is
				// built around.
				assertEquals(12, filters[i].Filter(Texture(), 12).getWidth(), filters[i].getClass().getSimpleName());
			}
		});
	}

	@Test
	void multiScaleHistogramIsWeightedByTheCoefficients()
	{
		MultiLBP multi = new MultiLBP();
		multi.setUniform(MultiLBP.UNIFORM);
		multi.setCoefficients(new double[]{1, 3});
		// No Parameters call here: the uniform mode and the coefficients come from setters, and
		// the scales are passed straight to Compute.
		multi.Compute(Texture(), null, 1, 2, 1, -1, 1);
		// A weighted mean of two normalized histograms.
		assertEquals(1, java.util.Arrays.stream(multi.Features()).sum(), 1e-9);
	}
}
