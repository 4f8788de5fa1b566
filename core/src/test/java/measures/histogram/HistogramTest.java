/*
 * Checks Histogram counting on a gray image with a forbidden value, and on two colour byte
 * layouts.
 */
package measures.histogram;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.junit.jupiter.api.Test;

class HistogramTest {

	@Test
	void grayImageWithForbiddenValue() {
		final BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
		System.arraycopy(new byte[] {0, 5, 5, (byte) 200, (byte) 255, 5}, 0,
				((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, 6);
		final Histogram h = new Histogram();
		// With forbidden value 0, the single 0 pixel is not counted. That leaves values[0] at 0
		// and makes 5 the smallest colour.
		h.Fill(image, 0);
		final int[] values = h.getValues()[0];
		assertEquals(256, values.length);
		assertEquals(0, values[0]);
		assertEquals(3, values[5]);
		assertEquals(1, values[200]);
		assertEquals(1, values[255]);
		assertEquals(5, h.getMinColor());
		assertEquals(255, h.getMaxColor());
	}

	@Test
	void colourBytesCountedIntoTheirBands() {
		for (int type : new int[] {BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR}) {
			final BufferedImage image = new BufferedImage(2, 1, type);
			// 0xff0a141e holds red 10, green 20 and blue 30. Bands 0, 1 and 2 must get red, green
			// and blue in both the BGR and ABGR storage orders.
			image.setRGB(0, 0, 0xff0a141e);
			image.setRGB(1, 0, 0xff0a141e);
			final Histogram h = new Histogram(image);
			assertEquals(2, h.getValues(0)[10]);
			assertEquals(2, h.getValues(1)[20]);
			assertEquals(2, h.getValues(2)[30]);
		}
	}
}
