package processing.filters;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;
import images.ImageNew;

/**
 * Contrast and colour filters.
 */
public class ContrastColourTest
{
	/** One row of grey levels. */
	static BufferedImage Row(int... levels)
	{
		BufferedImage im = new BufferedImage(levels.length, 1, BufferedImage.TYPE_BYTE_GRAY);
		im.getRaster().setPixels(0, 0, levels.length, 1, levels);
		return im;
	}

	static int[] Levels(BufferedImage im)
	{
		return im.getRaster().getPixels(0, 0, im.getWidth(), 1, (int[])null);
	}

	@Test
	public void testContrast()
	{
		Assertions.assertArrayEquals(new int[]{255, 205, 55}, Levels(new Invert().Filter(Row(0, 50, 200), 1)));
		// Ranks of the present levels, stretched: 10, 50, 200 give 0, 128, 255.
		Assertions.assertArrayEquals(new int[]{0, 128, 255, 128}, Levels(new DynamicExpansionFV0().Filter(Row(10, 50, 200, 50), 1)));
		// With a 2-pixel threshold, the lone 250 lies above the last kept level and joins it at 255.
		Assertions.assertArrayEquals(new int[]{0, 0, 128, 128, 255, 255, 255}, Levels(new DynamicExpansionFV0().Filter(Row(10, 10, 50, 50, 200, 200, 250), 25, 1)));
		Assertions.assertArrayEquals(new int[]{0, 127, 255}, Levels(new ContrastEqualizer().Filter(Row(50, 100, 150), ContrastEqualizer.Equalization.Stretching, 1)));
		// CLAHE with 2 bins gives at most 3 levels.
		BufferedImage ramp = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				ramp.getRaster().setSample(x, y, 0, 16 * y + x);
		ContrastEqualizer clahe = new ContrastEqualizer();
		clahe.Bins(2);
		BufferedImage equal = clahe.Filter(ramp, ContrastEqualizer.Equalization.CLAHE, 1);
		Assertions.assertTrue(IntStream.of(equal.getRaster().getPixels(0, 0, 16, 16, (int[])null)).distinct().count() <= 3);
		ContrastModifier modifier = new ContrastModifier();
		Assertions.assertArrayEquals(new int[]{73, 255}, Levels(modifier.Filter(Row(100, 200), modifier.Linear(2, 255), 1)));
		// A steep sigmoid still rises: dark levels go to 0 and bright ones to 255.
		Assertions.assertArrayEquals(new int[]{0, 255}, Levels(modifier.Filter(Row(0, 255), modifier.Sigmoid(2, 255), 1)));
	}

	@Test
	public void testColour()
	{
		BufferedImage white = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		white.setRGB(0, 0, 0xFFFFFF);
		Assertions.assertArrayEquals(new int[]{255, 255, 235}, new Sepia().Filter(white, 1).getRaster().getPixel(0, 0, (int[])null));
		// With an alpha band, the colour is toned and the alpha is kept.
		BufferedImage whiteAlpha = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		whiteAlpha.setRGB(0, 0, 0x80FFFFFF);
		Assertions.assertArrayEquals(new int[]{255, 255, 235, 128}, new Sepia().Filter(whiteAlpha, 1).getRaster().getPixel(0, 0, (int[])null));

		// Each channel of the source takes the mean and deviation of the reference.
		BufferedImage reference = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), source = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				for (int c = 0; c < 3; c++)
				{
					int v = 20 + 25 * x + 5 * y + 10 * c;
					reference.getRaster().setSample(x, y, c, v);
					source.getRaster().setSample(x, y, c, v / 2 + 30);
				}
		ColorNormalization normalization = new ColorNormalization();
		normalization.setReference(reference);
		BufferedImage res = normalization.Filter(source, 1);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				for (int c = 0; c < 3; c++)
					Assertions.assertEquals(reference.getRaster().getSample(x, y, c), res.getRaster().getSample(x, y, c), 1);
	}

	/** Forbidden values given through Parameters are left out of the reference: 0 is skipped, so 100, 200, 150 set mean 150. */
	@Test
	public void testColorNormalizationParametersForbidden()
	{
		ColorNormalization normalization = new ColorNormalization();
		normalization.Parameters(Row(0, 100, 200, 150), 0, 0, 0, null);
		Assertions.assertArrayEquals(new int[]{100, 150, 200}, Levels(normalization.Filter(Row(50, 100, 150), 1)));
	}

	/** Inverting an HSV pixel turns its hue by half a turn: 30.5 degrees becomes 210.5. */
	@Test
	public void testInvertHSVHue()
	{
		BufferedImage hsv = ImageNew.HSV(1, 1);
		hsv.getRaster().setPixel(0, 0, new double[]{30.5, 0.25, 0.75});
		Assertions.assertArrayEquals(new double[]{210.5, 0.75, 0.25}, new Invert().Filter(hsv, 1).getRaster().getPixel(0, 0, (double[])null), 1e-6);
	}

	/** Inverting an opaque image with an alpha band inverts the colours and keeps it opaque. */
	@Test
	public void testInvertKeepsAlpha()
	{
		for (int type : new int[]{BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_INT_ARGB})
		{
			BufferedImage im = new BufferedImage(1, 1, type);
			im.setRGB(0, 0, 0xFF0A141E);
			Assertions.assertEquals(0xFFF5EBE1, new Invert().Filter(im, 1).getRGB(0, 0), "type " + type);
		}
	}

	/** A batch of files inverts each file, whatever its size. */
	@Test
	public void testInvertFilesOfDifferentSizes(@TempDir Path tmp) throws IOException
	{
		ImageIO.Write(Row(0, 50), tmp + "/a.tif", ImageIO.TIF);
		ImageIO.Write(Row(0, 50, 200), tmp + "/b.tif", ImageIO.TIF);
		new Invert().Filter(new File[]{new File(tmp + "/a.tif"), new File(tmp + "/b.tif")}, tmp.toString());
		Assertions.assertArrayEquals(new int[]{255, 205, 55}, Levels(ImageIO.Read(tmp + "/b.png")));
	}
}
