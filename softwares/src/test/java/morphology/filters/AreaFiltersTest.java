/*
 * Checks area opening and closing on grey images holding a 9-pixel and a 25-pixel square. With an
 * area threshold of 10, the opening flattens the small bright square to the background 10 and
 * keeps the large one at 200. The closing does the same for dark squares on a bright background.
 * The brute-force opening and Kill are also run.
 */
package morphology.filters;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class AreaFiltersTest {

	@Test
	void areaOpeningAndClosing() {
		BufferedImage bright = new BufferedImage(20, 12, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage dark = new BufferedImage(20, 12, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<12; y++) for(int x=0; x<20; x++) {
			// A 3x3 square (9 pixels) and a 5x5 square (25 pixels).
			boolean in = (1<=x && x<=3 && 1<=y && y<=3) || (10<=x && x<=14 && 4<=y && y<=8);
			bright.getRaster().setSample(x, y, 0, in ? 200 : 10);
			dark.getRaster().setSample(x, y, 0, in ? 10 : 200);
		}
		AreaOpening ao = new AreaOpening();
		BufferedImage open = ao.Filter(bright, 10, true);
		// The 3x3 square has 9 pixels, below the threshold of 10, so it takes the background
		// level.
		assertEquals(10, open.getRaster().getSample(2, 2, 0));
		assertEquals(200, open.getRaster().getSample(12, 6, 0));
		BufferedImage brute = new BufferedImage(20, 12, BufferedImage.TYPE_BYTE_GRAY);
		// With an area of 1, no component is small enough to be removed, so the background and the
		// large square keep their levels.
		ao.FilterBruteForce(bright, brute, 1);
		assertEquals(10, brute.getRaster().getSample(0, 0, 0));
		assertEquals(200, brute.getRaster().getSample(12, 6, 0));
		AreaClosing ac = new AreaClosing();
		BufferedImage close = ac.Filter(dark, 10, true);
		assertEquals(200, close.getRaster().getSample(2, 2, 0));
		assertEquals(10, close.getRaster().getSample(12, 6, 0));
		assertDoesNotThrow(ao::Kill);
		assertDoesNotThrow(ac::Kill);
	}
}
