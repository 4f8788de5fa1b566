/*
 * Checks the Canny filter on a vertical step and on a flat image. The step must give exactly one
 * 255 pixel per inner row, at x=7 or x=8. Thresholds above every gradient must give an all-zero
 * result, and a flat image must give no edge even with zero thresholds. The constructor is
 * expected to refuse a low threshold above the high one, and a negative third argument.
 */
package characterization.textures.detectors.points;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class CannyTest
{
	/** Left half 20, right half 200: a vertical step between x=7 and x=8. */
	private static BufferedImage Step()
	{
		BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 12; y++) for (int x = 0; x < 16; x++) image.getRaster().setSample(x, y, 0, x < 8 ? 20 : 200);
		return image;
	}

	@Test
	void edgesOfAStepAreOneThinLine()
	{
		BufferedImage edges = new Canny(50, 100, 1).Filter(Step(), 1);
		// Image rows 0 and 11 are skipped; only the inner rows must hold exactly one edge pixel.
		for (int y = 1; y < 11; y++)
		{
			int count = 0;
			for (int x = 0; x < 16; x++)
			{
				int v = edges.getRaster().getSample(x, y, 0);
				assertTrue(v == 0 || v == 255);
				if (v == 255) { count++; assertTrue(x == 7 || x == 8, "x=" + x); }
			}
			assertEquals(1, count, "row " + y);
		}
	}

	@Test
	void thresholdsAndFlatImages()
	{
		BufferedImage result = new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY);
		// Above the gradient everywhere: no edge.
		new Canny(2000, 3000, 0).Filter(Step(), result, 1);
		for (int y = 0; y < 12; y++) for (int x = 0; x < 16; x++) assertEquals(0, result.getRaster().getSample(x, y, 0));
		// A flat image has no edge whatever the thresholds.
		BufferedImage flat = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage none = new Canny(0, 0, 2).Filter(flat, 1);
		for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) assertEquals(0, none.getRaster().getSample(x, y, 0));
		assertThrows(IllegalArgumentException.class, () -> new Canny(100, 50, 1));
		assertThrows(IllegalArgumentException.class, () -> new Canny(1, 2, -1));
	}
}
