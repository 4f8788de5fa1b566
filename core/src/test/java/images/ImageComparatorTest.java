/*
 * Thresholds a gray image with ImageComparator, using the source itself as the value where the
 * test holds and 0 elsewhere.
 */
package images;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Element-wise comparison of images (ImageComparator over ArrayComparator). */
class ImageComparatorTest {

	@Test
	void thresholdsGrayImage() {
		final BufferedImage source = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
		source.getRaster().setPixels(0, 0, 3, 2, new int[] {10, 127, 128, 200, 255, 0});
		final BufferedImage result = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
		// With >= 128, 127 and 10 become 0, while 128, 200 and 255 keep their value.
		ImageComparator.Compare(source, ImageComparator.SUPOREQUAL, 128, source, 0, result);
		assertArrayEquals(new int[] {0, 0, 128, 200, 255, 0}, result.getRaster().getPixels(0, 0, 3, 2, (int[]) null));
	}
}
