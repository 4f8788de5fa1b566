/*
 * Checks that k-means grey-level reduction gives each pixel the 1-based rank of its cluster, with
 * the darkest cluster first. Pixels equal to the forbidden value get 0.
 */
package processing.reducer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class KMeansGLRTest
{
	@Test
	void grayLevelsAreLabelledByClusterDarkestFirst()
	{
		// Two groups of gray levels, around 20 and 220.
		BufferedImage image = new BufferedImage(6, 1, BufferedImage.TYPE_BYTE_GRAY);
		int[] levels = { 220, 20, 22, 218, 18, 222 };
		for (int x = 0; x < 6; x++)
			image.getRaster().setSample(x, 0, 0, levels[x]);
		// The forbidden value is -1, which no 8-bit sample can equal, so every pixel is clustered
		// into 2 groups.
		BufferedImage reduced = new KMeansGLR().Reduce(image, 2, -1);
		// Levels near 20 form the darker cluster and get 1. Levels near 220 get 2. For example,
		// 220 at x=0 gives 2 and 20 at x=1 gives 1.
		int[] expected = { 2, 1, 1, 2, 1, 2 };
		for (int x = 0; x < 6; x++)
			assertEquals(expected[x], reduced.getRaster().getSample(x, 0, 0));
	}

	@Test
	void forbiddenPixelsTakeNoCluster()
	{
		// A white background (forbidden) and two groups, around 20 and 120; an all-forbidden image gives 0.
		int[] levels = { 255, 255, 255, 255, 255, 255, 20, 22, 120, 122 };
		BufferedImage image = new BufferedImage(10, 1, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setPixels(0, 0, 10, 1, levels);
		int[] expected = { 0, 0, 0, 0, 0, 0, 1, 1, 2, 2 };
		assertArrayEquals(expected, new KMeansGLR().Reduce(image, 2, 255).getRaster().getPixels(0, 0, 10, 1, (int[])null));
		// A new image is all 0, and 0 is the forbidden value here, so no pixel can join a cluster.
		assertEquals(0, new KMeansGLR().Reduce(new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_GRAY), 2, 0).getRaster().getSample(0, 0, 0));
	}
}
