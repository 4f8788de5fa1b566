/*
 * Computes the texture indexes of a 12x12 checkerboard of 3x3 blocks and checks that each phase
 * reaches a maximum of 8 components.
 */
package characterization.textures.textureIndexes;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ComputeTextureIndexesTest
{
	@Test
	void componentsOfACheckerboardOverTheThresholds()
	{
		// Blocks of 3x3 pixels, 20 and 220: 8 blocks of each phase, touching only by their corners.
		BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		// (x/3 + y/3) mod 2 picks the phase of each block, giving a level of 20 or 220.
		for (int y = 0; y < 12; y++) for (int x = 0; x < 12; x++) image.getRaster().setSample(x, y, 0, ((x/3 + y/3) % 2)*200 + 20);
		ComputeTextureIndexes indexes = new ComputeTextureIndexes();
		indexes.Compute(image);
		assertEquals(8, indexes.NocResults0.Max(), 1e-12);
		assertEquals(8, indexes.NocResults1.Max(), 1e-12);
		assertFalse(indexes.LastValues(" ").isEmpty());
	}
}
