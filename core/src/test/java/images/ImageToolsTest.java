package images;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import mathematics.primitives.pointsTiTi.Coordinates;

import org.junit.jupiter.api.Test;

/** Image checks of ImageTools. */
class ImageToolsTest {

	@Test
	void regionIsBlackFindsPixelOfPackedBinaryImage() {
		// width 20: three bytes per row, eight pixels in each byte
		final BufferedImage binary = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_BINARY);
		binary.getRaster().setSample(15, 10, 0, 1);
		final Coordinates c = ImageTools.isBlack(binary, 10, 8, 8, 4);
		assertEquals(15, c.X);
		assertEquals(10, c.Y);
	}
}
