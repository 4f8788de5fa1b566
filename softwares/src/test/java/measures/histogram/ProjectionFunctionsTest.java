package measures.histogram;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import measures.cclh.FifoCcl;
import measures.cclh.FillHole;
import measures.cclh.HoleCounter;
import measures.cclh.UnionFindCcl;
import measures.focus.GradientFocus;

import processing.filters.gradients.Sobel;

class ProjectionFunctionsTest
{
	/**
	 * Values fill the image row by row, so the height is values.length/width: Gray(3, 1, 2, 3, 0,
	 * 5, 6) is two rows of three.
	 */
	static BufferedImage Gray(int width, int... values)
	{
		BufferedImage image = new BufferedImage(width, values.length/width, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setPixels(0, 0, width, values.length/width, values);
		return image;
	}

	@Test
	void integralAndRadialProjections()
	{
		IntegralProjectionFunction ipf = new IntegralProjectionFunction();
		// 0 is the forbidden value: it is neither summed nor counted.
		ipf.Compute(Gray(3, 1, 2, 3, 0, 5, 6), 0);
		// Rows give 1+2+3 = 6 and 5+6 = 11. Columns give 1, 2+5 = 7 and 3+6 = 9.
		assertArrayEquals(new int[]{6, 11}, ipf.Horizontal());
		assertArrayEquals(new int[]{1, 7, 9}, ipf.Vertical());
		assertArrayEquals(new int[]{3, 2}, ipf.CounterHorizontal());
		// The skipped 0 also drops the second row's count to 2, so its mean is 11/2 = 5.5 rather
		// than 11/3.
		assertArrayEquals(new double[]{2, 5.5}, ipf.AverageHorizontal(), 1e-12);
		// Left diagonals x+y: {1}, {2,0}, {3,5}, {6}, and a spare one.
		assertArrayEquals(new int[]{1, 2, 8, 6, 0}, ipf.DiagonalLeft());
		// A cropped image shares its parent's buffer: rows {2, 3} and {5, 6}.
		ipf.Compute(Gray(3, 1, 2, 3, 0, 5, 6).getSubimage(1, 0, 2, 2), 0);
		// Reading from the parent's origin instead of the crop's would give 1+2 = 3 for the first
		// row.
		assertArrayEquals(new int[]{5, 11}, ipf.Horizontal());
		// Variances skip the forbidden 0 in the means too: {1, 2, 3} and {5, 6}.
		VarianceProjectionFunction vpf = new VarianceProjectionFunction();
		vpf.Compute(Gray(3, 1, 2, 3, 0, 5, 6), 0);
		// Population variances: {1, 2, 3} around 2 gives (1+0+1)/3; {5, 6} around 5.5 gives 0.25.
		assertArrayEquals(new double[]{2/3., 0.25}, vpf.Horizontal(), 1e-12);

		RadialProjectionFunction rpf = new RadialProjectionFunction();
		BufferedImage image = Gray(5, new int[25]);
		for (int x = 3; x < 5; x++) image.getRaster().setSample(x, 3, 0, 7);
		// From the centre (3,3): to the right (0 degree) and downward (90 degrees).
		rpf.Compute(image, 4, -1);
		// Index 0 sums both 7s to 14. Index 1 meets only the centre 7 but counts 2 samples, so the
		// 0 at (3,4) is counted.
		assertEquals(14, rpf.Integrals()[0]);
		assertEquals(7, rpf.Integrals()[1]);
		assertEquals(2, rpf.Counters()[1]);
	}

	@Test
	void holesAndFocus()
	{
		BufferedImage ring = new BufferedImage(5, 5, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 1; y <= 3; y++) for (int x = 1; x <= 3; x++) ring.getRaster().setSample(x, y, 0, x == 2 && y == 2 ? 0 : 1);
		assertEquals(1, new HoleCounter().Count(ring, new UnionFindCcl(), false));
		BufferedImage gray = Gray(5, new int[25]);
		for (int y = 1; y <= 3; y++) for (int x = 1; x <= 3; x++) gray.getRaster().setSample(x, y, 0, x == 2 && y == 2 ? 0 : 255);
		BufferedImage filled = new FillHole().Fill(gray, new FifoCcl(), 2, false);
		// The enclosed pixel becomes 255, while the outer background at (0,0) stays 0.
		assertEquals(255, filled.getRaster().getSample(2, 2, 0));
		assertEquals(0, filled.getRaster().getSample(0, 0, 0));
		// The sharpest of a flat image and a step image is the step.
		BufferedImage flat = Gray(4, new int[16]), step = Gray(4, 0, 0, 200, 200, 0, 0, 200, 200, 0, 0, 200, 200, 0, 0, 200, 200);
		// The result is the index of the sharpest image in the array.
		assertEquals(1, new GradientFocus().Compute(new BufferedImage[]{flat, step}, new Sobel(), 1));
	}
}
