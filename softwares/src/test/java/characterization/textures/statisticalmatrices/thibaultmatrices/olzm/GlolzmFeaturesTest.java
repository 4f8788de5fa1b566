/*
 * Tests the gray-level orientation-length zone features on small gray images drawn pixel by pixel,
 * so each expected matrix cell can be counted by hand. Each test passes one set of values to
 * Parameters and then calls Compute, or PreCompute followed by FastCompute on a window. It then
 * reads getMatrix and Features. Three tests compare a second path with the plain one: the windowed
 * computation, a HugeImageThreshold of 0, and a list holding one image. Their assertions only mean
 * something because both sides receive the same parameter values.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.olzm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import morphology.StructuringElement;

import processing.reducer.LinearGLR;

class GlolzmFeaturesTest
{
	/** A horizontal bar of 5 pixels and a vertical bar of 3 pixels on a forbidden background. */
	static BufferedImage Bars()
	{
		// The 9x7 byte image starts at zero everywhere, and only the two bars get nonzero samples.
		BufferedImage image = new BufferedImage(9, 7, BufferedImage.TYPE_BYTE_GRAY);
		// The horizontal bar ends at column 5 on row 1 and the vertical bar sits on column 7 from
		// row 3, so the bars are two zones that never touch, not even diagonally.
		for (int x = 1; x <= 5; x++) image.getRaster().setSample(x, 1, 0, 200);
		for (int y = 3; y <= 5; y++) image.getRaster().setSample(7, y, 0, 100);
		return image;
	}

	@Test
	void orientationLengthMatrixOfTwoBars()
	{
		GlolzmFeatures glolzm = new GlolzmFeatures();
		glolzm.Parameters(2, 1, 2, false, false, false, new LinearGLR(), null, 0, true, new StructuringElement(3, StructuringElement.MONTANARI));
		glolzm.Compute(Bars(), null, 0, 1);
		double[][] m = glolzm.getMatrix();
		// Rows: orientations [0,90[ and [90,180[; columns: lengths (diameter + 1).
		assertEquals(2, m.length);
		// The 5-pixel bar has a diameter of 4 from its first to its last pixel centre, so it lands
		// in column 4 + 1 = 5 of row 0.
		assertEquals(1, m[0][5]);
		// The 3-pixel vertical bar has a diameter of 2, so it goes to column 3 of the second
		// orientation row.
		assertEquals(1, m[1][3]);
		// ONU: one zone in each orientation, (1+1)/2.
		assertEquals(1, glolzm.Features()[2], 1e-12);
		assertEquals(16, glolzm.FeaturesNames().length);
	}

	@Test
	void fastComputeOverTheWholeImageEqualsCompute()
	{
		GlolzmFeatures pc = new GlolzmFeatures(), full = new GlolzmFeatures();
		// The third value is 4 here instead of 2, which gives four 45-degree orientation rows, so
		// the vertical bar (90 degrees) is read in row 2 below.
		Object[] parameters = {2, 1, 4, false, false, false, new LinearGLR(), null, 0, true, new StructuringElement(3, StructuringElement.MONTANARI)};
		pc.Parameters(parameters);
		full.Parameters(parameters);
		pc.PreCompute(Bars(), 1);
		// The window from (0,0) to (8,6) covers the whole 9x7 image, so its features must equal
		// those of Compute.
		pc.FastCompute(0, 0, 8, 6);
		full.Compute(Bars(), null, 0, 1);
		assertArrayEquals(full.Features(), pc.Features(), 1e-12);
		// A window holding only the vertical bar.
		pc.FastCompute(6, 2, 8, 6);
		// Row 2 holds 90 degrees among four 45-degree classes, and column 3 is a diameter of 2
		// plus 1.
		assertEquals(1, pc.getMatrix()[2][3]);
	}

	@Test
	void orientationsFromTheAverageOrientation()
	{
		GrayLevelOrientationLengthZoneMatrix m = new GrayLevelOrientationLengthZoneMatrix();
		m.Parameters(2, 1, 4, true, false, false, new LinearGLR(), null, 0, true, null);
		// Entry 0 is marked unused, so only zones 1 to 3 count, with orientations 0, 50 and 100.
		boolean[] used = {false, true, true, true};
		double[] orientations = {0, 0, 50, 100};
		int[] lengths = {0, 1, 2, 4};
		// Absolute orientations: 4 classes of 45 degrees; fixed size: lengths 1..4 in 1 column.
		m.FillMatrix(used, orientations, lengths, 4);
		// 0 falls in class 0, 50 in class 1 (45 to 90) and 100 in class 2 (90 to 135), one zone
		// each.
		assertArrayEquals(new double[]{1}, m.getMatrix()[0]);
		assertArrayEquals(new double[]{1}, m.getMatrix()[1]);
		assertArrayEquals(new double[]{1}, m.getMatrix()[2]);
		// Around the average orientation (50): 130, 0 and 50; then as gaps to it, 50, 0 and 50
		// (4 classes of 22.5 degrees).
		m.Parameters(2, 1, 4, true, true, false, new LinearGLR(), null, 0, true, null);
		m.FillMatrix(used, orientations, lengths, 4);
		// 130 falls in class 2, 0 in class 0 and 50 in class 1, one zone each.
		assertEquals(1, m.getMatrix()[0][0]);
		assertEquals(1, m.getMatrix()[1][0]);
		assertEquals(1, m.getMatrix()[2][0]);
		m.Parameters(2, 1, 4, true, true, true, new LinearGLR(), null, 0, true, null);
		m.FillMatrix(used, orientations, lengths, 4);
		// With classes of 22.5 degrees, the gap 0 goes to class 0 and both gaps of 50 go to class
		// 2 (45 to 67.5).
		assertArrayEquals(new double[]{1, 0, 2, 0}, new double[]{m.getMatrix()[0][0], m.getMatrix()[1][0], m.getMatrix()[2][0], m.getMatrix()[3][0]});
		// Parameters throws when given only three values.
		assertThrows(IllegalArgumentException.class, () -> m.Parameters(2, 1, 4));
	}

	@Test
	void hugeImagePathKeepsTheComponentsInsideAnotherBox()
	{
		// An L (200) whose bounding box holds a vertical bar of 4 pixels (100).
		BufferedImage image = new BufferedImage(9, 9, BufferedImage.TYPE_BYTE_GRAY);
		// The L covers row 1 and column 1, each from 1 to 7, so its bounding box [1..7]x[1..7]
		// contains the bar at x = 5.
		for (int i = 1; i <= 7; i++) { image.getRaster().setSample(i, 1, 0, 200); image.getRaster().setSample(1, i, 0, 200); }
		for (int y = 3; y <= 6; y++) image.getRaster().setSample(5, y, 0, 100);
		GlolzmFeatures normal = new GlolzmFeatures(), huge = new GlolzmFeatures();
		Object[] parameters = {2, 1, 4, false, false, false, new LinearGLR(), null, 0, true, new StructuringElement(3, StructuringElement.MONTANARI)};
		normal.Parameters(parameters);
		huge.Parameters(parameters);
		// Only this setting differs between the two objects, so any difference in their features
		// comes from it.
		huge.HugeImageThreshold = 0;
		normal.PreCompute(image, 1);
		normal.FastCompute(0, 0, 8, 8);
		huge.PreCompute(image, 1);
		huge.FastCompute(0, 0, 8, 8);
		// The bar: 90 degrees, length 4.
		assertEquals(1, huge.getMatrix()[2][4]);
		assertArrayEquals(normal.Features(), huge.Features(), 1e-12);
	}

	@Test
	void multiResolutionOfAListOfOneImageEqualsThatOfTheImage()
	{
		// A spiral (100) on 0: its zones get longer from 2 to 4 gray levels.
		String[] rows = {"#######", ".......", "#####.#", "#...#.#", "#.###.#", "#.....#", "#######"};
		BufferedImage image = new BufferedImage(7, 7, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 7; y++) for (int x = 0; x < 7; x++) if (rows[y].charAt(x) == '#') image.getRaster().setSample(x, y, 0, 100);
		StructuringElement se = new StructuringElement(3, StructuringElement.MONTANARI);
		MGlolzm m = new MGlolzm();
		m.Parameters(1, 4, false, false, false, new LinearGLR(), null, -1, true, se);
		m.Compute(image, null, -1, 1);
		// Cloned so the expected values stay fixed even if Features hands back the same array
		// after the next Compute.
		double[] expected = m.Features().clone();
		// The list form takes its parameters directly instead of through Parameters.
		m.Compute(List.of(image), 1, 4, false, false, false, new LinearGLR(), null, -1, true, null, 1);
		assertArrayEquals(expected, m.Features(), 1e-12);
	}
}
