/*
 * Checks that ImageFeatures.Average reads a one-band double image as real values rather than
 * integers.
 */
package images;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

import org.junit.jupiter.api.Test;

class ImageFeaturesTest {

	@Test
	void averageOfDoubleImage() {
		final ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
				false, false, Transparency.OPAQUE, DataBuffer.TYPE_DOUBLE);
		final WritableRaster raster = cm.createCompatibleWritableRaster(2, 1);
		raster.setSample(0, 0, 0, 1.5);
		raster.setSample(1, 0, 0, 2.5);
		// The two samples 1.5 and 2.5 average to exactly 2.0 in double, so a delta of 0 is safe.
		// Truncating them to 1 and 2 would give 1.5 and fail.
		assertEquals(2.0, new ImageFeatures().Average(new BufferedImage(cm, raster, false, null)), 0);
	}
}
