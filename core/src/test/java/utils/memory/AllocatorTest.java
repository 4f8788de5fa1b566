/*
 * Checks ImageNew images: storage type, band count, buffer size and colour space for int, short,
 * float and double data. It then checks how Allocator pools a released image and how a gray float
 * image converts RGB.
 */
package utils.memory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

import images.ImageNew;

class AllocatorTest
{
	@Test
	void customImagesHaveTheRequestedStorageAndBands()
	{
		BufferedImage[] images = { ImageNew.Integer(3, 2, 3), ImageNew.Short(3, 2, 3), ImageNew.Float(3, 2, 3), ImageNew.Double(3, 2, 3) };
		// Short images are expected to be stored as unsigned shorts.
		int[] types = { DataBuffer.TYPE_INT, DataBuffer.TYPE_USHORT, DataBuffer.TYPE_FLOAT, DataBuffer.TYPE_DOUBLE };
		for (int i = 0; i < images.length; i++)
		{
			assertEquals(BufferedImage.TYPE_CUSTOM, images[i].getType());
			assertEquals(3, images[i].getRaster().getNumBands());
			assertEquals(types[i], images[i].getRaster().getDataBuffer().getDataType());
			// 3 x 2 pixels times 3 bands gives 18 buffer elements.
			assertEquals(18, images[i].getRaster().getDataBuffer().getSize());
			assertEquals(ColorSpace.TYPE_RGB, images[i].getColorModel().getColorSpace().getType());
		}
	}

	@Test
	void pooledImagesKeepTheirBandCountAndGrayPassesThroughRgb()
	{
		Allocator allocator = Allocator.Instance();
		// Emptying the pool first makes the assertSame below depend only on the image released in
		// this test.
		allocator.ClearBufferedImage(false);
		BufferedImage gray = ImageNew.Float(2, 2, 1);
		assertEquals(ColorSpace.TYPE_GRAY, gray.getColorModel().getColorSpace().getType());
		// Gray is stored as the mean of red, green and blue and read back on all three.
		gray.setRGB(0, 0, 0x336699);
		// The mean of 0x33, 0x66 and 0x99 (51, 102, 153) is 102, and 102/255 = 0.4.
		assertEquals(0.4f, gray.getRaster().getSampleFloat(0, 0, 0), 1e-6f);
		// 0.4 reads back as 102 = 0x66 on each channel, with opaque alpha.
		assertEquals(0xff666666, gray.getRGB(0, 0));
		allocator.Release(gray);
		// A 3-band request of the same size must not reuse the released 1-band image. The next
		// 1-band request then gets that very instance back.
		assertEquals(3, ImageNew.Float(2, 2, 3).getRaster().getNumBands());
		assertSame(gray, ImageNew.Float(2, 2, 1));
	}
}
