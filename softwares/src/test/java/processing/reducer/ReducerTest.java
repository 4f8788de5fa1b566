package processing.reducer;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Grey-level reduction of an image made of groups of close levels: each group gets its own level, in
 * the order of the groups (KMeansGLR has its own test).
 */
public class ReducerTest
{
	/** Four columns of groups, each spread over a few levels. */
	static BufferedImage Groups(int... groups)
	{
		BufferedImage im = new BufferedImage(16, 4, BufferedImage.TYPE_BYTE_GRAY);
		// Each group spreads over 7 levels, from its value - 2 to its value + 4 (x % 4 gives
		// -2..1, y gives 0..3). For 10 that is 8 to 14.
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 16; x++)
				im.getRaster().setSample(x, y, 0, groups[x / 4] + (x % 4) - 2 + y);
		return im;
	}

	/** The level of each group, from the first row; every pixel of a group must have it. */
	static int[] Labels(BufferedImage res)
	{
		int[] labels = new int[4];
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 4; y++)
			{
				// The group's reference is its first column on row 0, and every other pixel of the
				// group must match it.
				labels[x / 4] = res.getRaster().getSample(x / 4 * 4, 0, 0);
				Assertions.assertEquals(labels[x / 4], res.getRaster().getSample(x, y, 0));
			}
		return labels;
	}

	@Test
	public void testReduceGroups()
	{
		// Pixel (0, 0) is 10 + 0 - 2 + 0 = 8, so forbidding 8 below must turn it to 0.
		BufferedImage im = Groups(10, 80, 150, 230);
		for (ColorReducer reducer : new ColorReducer[]{new LinearGLR(), new MinMaxLinearGLR(), new HistogramGLR()})
			Assertions.assertArrayEquals(new int[]{1, 2, 3, 4}, Labels(reducer.Reduce(im, 4, -1)), reducer.getClass().getSimpleName());
		// The forbidden value is left out and marked 0.
		Assertions.assertEquals(0, new LinearGLR().Reduce(im, 4, 8).getRaster().getSample(0, 0, 0));
		// A 32-bit int image: positive values give levels 1 to 4 as well, not negative ones.
		BufferedImage ints = images.ImageNew.Integer(2, 1, 1);
		ints.getRaster().setSamples(0, 0, 2, 1, 0, new int[]{5, Integer.MAX_VALUE});
		// Integer.MAX_VALUE must map to the top level 4 without overflowing into a negative level;
		// 5 maps to level 1.
		Assertions.assertArrayEquals(new int[]{1, 4}, new LinearGLR().Reduce(ints, 4, -1).getRaster().getSamples(0, 0, 2, 1, 0, (int[])null));
	}

	/** FuzzyGLR run twice with aggressive memory release, when no zone images were kept. */
	@Test
	public void testFuzzyGLRRunTwice()
	{
		// The decreasing function covers the 2 levels given as the first argument.
		FuzzyGLR fuzzy = new FuzzyGLR(2, 8, mathematics.functions.LinearFunctions.DecreasingLinearFrom_01_N0(2));
		fuzzy.AggressiveMemoryRelease = true;
		BufferedImage im = Groups(10, 80, 150, 230);
		// The first call releases memory aggressively; the second call on the same object must
		// still run.
		fuzzy.Reduce(im, -1, 1);
		Assertions.assertDoesNotThrow(() -> fuzzy.Reduce(im, -1, 1));
	}
}
