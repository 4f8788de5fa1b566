package measures.qef;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class QEFTest
{
	/**
	 * xy lists x, y pairs, and each pair sets one pixel to 1.
	 */
	static BufferedImage Binary(int width, int height, int... xy)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		for (int i = 0; i < xy.length; i += 2) image.getRaster().setSample(xy[i], xy[i+1], 0, 1);
		return image;
	}

	@Test
	void overlapScores()
	{
		// Detection of 4 pixels, goal standard of 2 pixels inside it.
		BufferedImage det = Binary(6, 3, 1, 1, 2, 1, 3, 1, 4, 1), gs = Binary(6, 3, 1, 1, 2, 1);
		double dice = new DiceQEF().Evaluate(det, 0, 1, gs);
		// Dice is 2 times the overlap over detection plus goal: 2*2/(4+2) = 2/3.
		assertEquals(2.*2/(4+2), dice, 1e-9);
		assertEquals(1, new DiceQEF().Evaluate(gs, 0, 1, gs), 1e-9);
		// A gray detection image is rejected rather than scored.
		assertThrows(IllegalArgumentException.class, () -> new DiceQEF().Evaluate(new BufferedImage(6, 3, BufferedImage.TYPE_BYTE_GRAY), 0, 1, gs));
		// Surfaces: detection pixels in the goal and goal pixels in the detection, over the union.
		assertEquals(1, new SurfaceQEF().Evaluate(gs, 0, 1, gs), 1e-9);
		// The overlap of 2 pixels over a union of 4 gives 0.5.
		assertEquals(0.5, new SurfaceQEF().Evaluate(det, 0, 1, gs), 1e-9);
		// Nothing on either side: a full match.
		BufferedImage empty = Binary(6, 3);
		assertEquals(1, new SurfaceQEF().Evaluate(empty, 0, 1, empty), 1e-9);
		assertEquals(1, new DiceQEF().Evaluate(empty, 0, 1, empty), 1e-9);
	}

	@Test
	void countingScores()
	{
		// 3 components against 2: 1 - 1/3.
		BufferedImage three = Binary(7, 3, 0, 0, 3, 0, 6, 2), two = Binary(7, 3, 0, 0, 6, 2);
		// The score is 1 - |3-2|/3.
		assertEquals(2/3., new NumberQEF().Evaluate(three, 0, 1, two), 1e-9);
		// Whole-image detection: one hit and one miss.
		SimpleDetectionQEF simple = new SimpleDetectionQEF();
		assertEquals(0.5, simple.Evaluate(three, 0, 1, two, new BufferedImage(7, 3, BufferedImage.TYPE_BYTE_BINARY)), 1e-9);
		// TruePositive reads what the last Evaluate call left behind.
		assertEquals(1, simple.TruePositive(), 1e-9);
		// No component on either side: a full match.
		BufferedImage empty = Binary(7, 3);
		assertEquals(1, new NumberQEF().Evaluate(empty, 0, 1, empty), 1e-9);
	}
}
