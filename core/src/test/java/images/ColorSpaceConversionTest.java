/*
 * Checks ImageConverter's whole-image colour conversions against its own per-pixel functions, and
 * their edge cases. The helper rgb() builds a small test image from COLORS, and triplet() turns
 * the same colours into 0..1 components. Each test converts the image, then checks the samples
 * against the per-triplet conversion or against fixed values.
 */
package images;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ColorSpaceConversionTest
{
	/**
	 * Packed 0xRRGGBB colours; the normalized RGB test swaps the last one, white, for black.
	 */
	private static final int[] COLORS = { 0x336699, 0xF01040, 0xFFFFFF };

	/**
	 * Returns a new 3x1 image on each call, one pixel per entry of COLORS, so a test can change
	 * its copy.
	 */
	private static BufferedImage rgb()
	{
		BufferedImage image = new BufferedImage(COLORS.length, 1, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < COLORS.length; x++)
			image.setRGB(x, 0, COLORS[x]);
		return image;
	}

	/**
	 * Splits 0xRRGGBB into components in 0..1: 0x336699 gives 51/255, 102/255, 153/255, that is
	 * 0.2, 0.4, 0.6.
	 */
	private static double[] triplet(int color)
	{
		return new double[]{ (color >> 16 & 0xff) / 255.0, (color >> 8 & 0xff) / 255.0, (color & 0xff) / 255.0 };
	}

	/** The image holds what the triplet function gives for RGB in 0..1, and converts back to the same RGB. */
	@Test
	void rgbToYCbCrAndBackThroughImageConverter()
	{
		for (int rec : new int[]{ ImageConverter.CIE601, ImageConverter.CIE709 })
		{
			BufferedImage ycbcr = ImageConverter.RGB_To_YCbCr(rgb(), rec);
			for (int x = 0; x < COLORS.length; x++)
			{
				double[] expected = new double[3];
				ImageConverter.RGB_To_YCbCr(triplet(COLORS[x]), expected, rec);
				// The image-level result must match the per-triplet conversion within 1e-6.
				assertArrayEquals(expected, ycbcr.getRaster().getPixel(x, 0, (double[]) null), 1e-6);
			}
			BufferedImage back = ImageConverter.YCbCr_To_RGB(ycbcr);
			for (int x = 0; x < COLORS.length; x++)
				assertEquals(COLORS[x], back.getRGB(x, 0) & 0xffffff, "rec " + rec + " x " + x);
		}
		// Code 2 names neither recommendation, so an IllegalArgumentException is expected.
		assertThrows(IllegalArgumentException.class, () -> ImageConverter.RGB_To_YCbCr(rgb(), 2));
	}

	@Test
	void normalizedRgbMatchesTheTripletFunctionAndKeepsBlackAsNaN()
	{
		BufferedImage source = rgb();
		// Black has R + G + B = 0, so normalizing it gives 0/0, which is NaN.
		source.setRGB(2, 0, 0);
		BufferedImage nrgb = ImageConverter.RGB_To_nRGB(source);
		double[] expected = new double[3];
		ImageConverter.RGB_To_nRGB(triplet(COLORS[1]), expected);
		assertArrayEquals(expected, nrgb.getRaster().getPixel(1, 0, (double[]) null), 1e-6);
		assertTrue(Double.isNaN(nrgb.getRaster().getSampleDouble(2, 0, 0)));
	}

	/** Unscaled, 8-bit values are kept as they are; scaled, they are shifted and white becomes 65535. */
	@Test
	void grayToUShortScalesOnlyWhenAsked()
	{
		BufferedImage gray = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
		gray.getRaster().setSample(0, 0, 0, 255);
		gray.getRaster().setSample(1, 0, 0, 7);
		assertArrayEquals(new int[]{ 255, 7 }, ImageConverter.GrayToUShort(gray, false).getRaster().getPixels(0, 0, 2, 1, (int[]) null));
		// Scaled, 7 becomes 7 << 8 = 1792, but 255 becomes 65535 rather than 255 << 8 = 65280.
		assertArrayEquals(new int[]{ 65535, 7 << 8 }, ImageConverter.GrayToUShort(gray, true).getRaster().getPixels(0, 0, 2, 1, (int[]) null));
	}

	/** Arrays of 0 and 1 become binary images; 16-bit white stays white with alpha. */
	@Test
	void binaryArraysAndSixteenBitWhiteConvert()
	{
		assertEquals(1, ImageConverter.ArrayToImage(new double[]{ 0, 1 }, 2, 1).getRaster().getSample(1, 0, 0));
		assertEquals(1, ImageConverter.ArrayToImage(new byte[]{ 0, 1 }, 2, 1).getRaster().getSample(1, 0, 0));
		BufferedImage white = new BufferedImage(1, 1, BufferedImage.TYPE_USHORT_GRAY);
		white.getRaster().setSample(0, 0, 0, 65535);
		// 0xffffffff is opaque white: alpha 255 and every colour byte 255.
		assertEquals(0xffffffff, ImageConverter.GrayToColorWithAlpha(white, 255).getRGB(0, 0));
	}

	/** White is neutral in Lab: L 100, a and b 0. */
	@Test
	void labWhiteIsNeutral()
	{
		assertArrayEquals(new float[]{ 100, 0, 0 }, new images.colorSpace.Lab().fromRGB(new float[]{ 1, 1, 1 }), 0.01f);
	}
}
