/*
 * Exercises the geometric transformations on tiny images whose expected pixels can be worked out
 * by hand. It covers Rotations on images and on double arrays, ModifierCanvas growing and
 * cropping, Transpose, and the Transformations embedding with its four border fillings and its
 * cropping to content. Gray builds small byte gray images row by row and Row reads one row back,
 * so each expectation can be written as an int array.
 */
package processing.transformations;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Rotations, canvas changes, transposition, embedding and cropping to the content.
 */
public class GeometryTest
{
	/**
	 * The width comes from the first row, and each row is written with that width, so every row
	 * must be at least that long.
	 */
	static BufferedImage Gray(int[][] rows)
	{
		BufferedImage im = new BufferedImage(rows[0].length, rows.length, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < rows.length; y++)
			im.getRaster().setPixels(0, y, rows[0].length, 1, rows[y]);
		return im;
	}

	static int[] Row(BufferedImage im, int y)
	{
		// Passing null makes the raster allocate a fresh array for each call.
		return im.getRaster().getPixels(0, y, im.getWidth(), 1, (int[])null);
	}

	@Test
	public void testRotationsAndCanvas()
	{
		BufferedImage im = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		im.setRGB(3, 0, 0xFF0000);
		// Rotating the 4 by 2 image by 90 degrees swaps its sizes. Only the count of red pixels is
		// checked, not the direction of the turn.
		BufferedImage rotated = new Rotations().Rotate(im, 90);
		Assertions.assertEquals(2, rotated.getWidth());
		Assertions.assertEquals(4, rotated.getHeight());
		int red = 0;
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 2; x++)
				if ((rotated.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) red++;
		Assertions.assertEquals(1, red);
		// A custom image (here 32-bit int gray) can be rotated.
		Assertions.assertEquals(3, new Rotations().Rotate(images.ImageNew.Integer(3, 2, 1), 90).getHeight());

		// Growing to 8 by 6 puts the image at offset (8-4)/2 = 2 and (6-2)/2 = 2. The red pixel at
		// (3,0) lands at (5,2), and the corners take the fill colour.
		BufferedImage grown = new ModifierCanvas().Agrandir(im, 8, 6, 0x00FF00);
		Assertions.assertEquals(0x00FF00, grown.getRGB(0, 0) & 0xFFFFFF);
		Assertions.assertEquals(0xFF0000, grown.getRGB(2 + 3, 2) & 0xFFFFFF);
		// Cutting the 4 by 2 window at (2,2) gives back the placed image, so red is again at
		// (3,0).
		BufferedImage cropped = new ModifierCanvas().Reduire(grown, 2, 2, 4, 2);
		Assertions.assertEquals(0xFF0000, cropped.getRGB(3, 0) & 0xFFFFFF);
		// A crop may end on the right edge (here the right half); a crop larger than the source is refused.
		Assertions.assertEquals(0xFF0000, new ModifierCanvas().Reduire(im, 2, 0, 2, 2).getRGB(1, 0) & 0xFFFFFF);
		// A 5 by 2 size is wider than the 4-pixel source, so it is rejected.
		Assertions.assertThrows(IllegalArgumentException.class, () -> new ModifierCanvas().Reduire(im, 5, 2));

		// Transposing the 3 by 2 image gives 2 by 3. Row 0 is source column 0 (1, 4), and row 2 is
		// source column 2 (3, 6).
		BufferedImage transposed = new Transpose().Filter(Gray(new int[][]{{1, 2, 3}, {4, 5, 6}}), 1);
		Assertions.assertArrayEquals(new int[]{1, 4}, Row(transposed, 0));
		Assertions.assertArrayEquals(new int[]{3, 6}, Row(transposed, 2));
		Assertions.assertEquals(2, new Transpose().Filter(images.ImageNew.Integer(3, 2, 1), 1).getWidth());
	}

	/** 180 degrees on a 7 by 4 image (even height) and on a 4 by 2 array: each pixel goes to the point-symmetric place. */
	@Test
	public void testRotation180()
	{
		BufferedImage im = new BufferedImage(7, 4, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 7; x++)
				im.getRaster().setSample(x, y, 0, 1 + x + 7 * y);
		BufferedImage rotated = new Rotations().Rotate(im, 180);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 7; x++)
				Assertions.assertEquals(1 + (6 - x) + 7 * (3 - y), rotated.getRaster().getSample(x, y, 0), x + "," + y);
		double[][] turned = new Rotations().Rotate(new double[][]{{1, 2, 3, 4}, {5, 6, 7, 8}}, 180);
		// On a double array, the half turn reverses the row order and also each row.
		Assertions.assertArrayEquals(new double[][]{{8, 7, 6, 5}, {4, 3, 2, 1}}, turned);
	}

	@Test
	public void testEmbedAndAdjust()
	{
		BufferedImage row = Gray(new int[][]{{10, 20, 30}});
		Transformations transformations = new Transformations();
		// Each row holds the filling mode, then the 7 samples expected when 10 20 30 is embedded
		// with 2 pixels added on each side. MIRROR reflects about the edge pixel without repeating
		// it, REPEAT wraps around, and CLAMP copies the edge.
		int[][] expected = {
			{Transformations.ZERO, 0, 0, 10, 20, 30, 0, 0},
			{Transformations.REPEAT, 20, 30, 10, 20, 30, 10, 20},
			{Transformations.MIRROR, 30, 20, 10, 20, 30, 20, 10},
			{Transformations.CLAMP, 10, 10, 10, 20, 30, 30, 30}};
		for (int[] e : expected)
			Assertions.assertArrayEquals(java.util.Arrays.copyOfRange(e, 1, 8),
				Row(transformations.Embed(row, 7, 1, 1, 1, 1, 2, 0, 1, 1, 1, e[0], false), 0), "filling " + e[0]);

		BufferedImage spot = Gray(new int[][]{{0, 0, 0, 0, 0}, {0, 0, 7, 8, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}});
		// The only non-zero pixels, 7 and 8 at (2,1) and (3,1), span 2 by 1. With a margin of 1
		// they give a 4 by 3 image with the pair on its middle row.
		BufferedImage adjusted = transformations.Adjust(spot, 0, 1);
		Assertions.assertEquals(4, adjusted.getWidth());
		Assertions.assertEquals(3, adjusted.getHeight());
		Assertions.assertArrayEquals(new int[]{0, 7, 8, 0}, Row(adjusted, 1));
		// Content on the border gets the margin filled with the background.
		Assertions.assertArrayEquals(new int[]{0, 5, 0}, Row(transformations.Adjust(Gray(new int[][]{{5, 0}, {0, 0}}), 0, 1), 1));
	}
}
