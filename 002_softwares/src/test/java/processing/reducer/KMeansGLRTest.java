package processing.reducer;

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
		BufferedImage reduced = new KMeansGLR().Reduce(image, 2, -1);
		int[] expected = { 2, 1, 1, 2, 1, 2 };
		for (int x = 0; x < 6; x++)
			assertEquals(expected[x], reduced.getRaster().getSample(x, 0, 0));
	}
}
