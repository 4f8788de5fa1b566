/*
 * Checks that ImageOperations.Minimum of two RGB images keeps the smaller value of each channel
 * separately.
 */
package images;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Pixel-wise operations of ImageOperations. */
class ImageOperationsTest {

	@Test
	void minimumOfRgbImagesIsTakenPerChannel() {
		final BufferedImage a = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		final BufferedImage b = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		a.setRGB(0, 0, 0x10F020);
		b.setRGB(0, 0, 0x2030A0);
		// In hex, red min(10,20)=10, green min(F0,30)=30, blue min(20,A0)=20; the mask drops the
		// alpha byte.
		assertEquals(0x103020, ImageOperations.Minimum(a, b).getRGB(0, 0) & 0xffffff);
	}
}
