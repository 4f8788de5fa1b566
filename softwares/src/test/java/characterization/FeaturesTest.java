/*
 * Checks BasicTexturalFeatures against values worked out by hand on a 2x2 image. It also runs each
 * characterizer of the full catalogue once, checking that each returns as many values as it names.
 */
package characterization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import characterization.textures.BasicTexturalFeatures;

class FeaturesTest
{
	@Test
	void basicTexturalFeatures()
	{
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setPixels(0, 0, 2, 2, new int[]{1, 2, 3, 4});
		BasicTexturalFeatures btf = new BasicTexturalFeatures();
		btf.Parameters(0);
		// For 1,2,3,4 the mean is 2.5 and the variance is (2.25+0.25+0.25+2.25)/4 = 1.25. The
		// kurtosis is m4/m2^2 = 2.5625/1.5625 = 1.64, and the skewness is 0 since the values are
		// symmetric.
		btf.Compute(image, null, 0, 1);
		// Size, sum, average, variance, kurtosis, skewness.
		assertArrayEquals(new double[]{4, 10, 2.5, 1.25, 1.64, 0}, btf.Features(), 1e-12);
		// A colour image is refused.
		assertThrows(IllegalArgumentException.class, () -> btf.Compute(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), null, 0, 1));
	}

	@Test
	void fullCatalogueOfTextureCharacterizers()
	{
		List<ComputableFeatures> all = Features.Full(0);
		assertEquals(223, all.size());
		BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		// Each sample lies in 1..255, since the modulo gives 0..254.
		for (int y = 0; y < 12; y++) for (int x = 0; x < 12; x++) image.getRaster().setSample(x, y, 0, 1 + (x*37 + y*11 + x*y) % 255);
		for (ComputableFeatures c : all)
		{
			// The morphological spectra belong to the morphology package.
			if (c.getClass().getName().startsWith("morphology")) continue;
			c.Compute(image, null, 0, 2);
			assertEquals(c.FeaturesNames().length, c.Features().length, c.getClass().getSimpleName());
		}
	}
}
