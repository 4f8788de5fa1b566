/*
 * Draws with ImageDrawer onto small gray, 16-bit and colour images and compares the pixels with
 * expected arrays: lines, rectangles clipped to the image, thick points, borders, label contours,
 * cells coloured by score or state, and a binary mask painted onto a 16-bit image. Gray results
 * are read row by row from band 0 with the gray helper.
 */
package images;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import displays.Colors;

/** Drawing lines, rectangles, borders and contours (ImageDrawer). */
class ImageDrawerTest {

	/**
	 * Returns band 0 row by row, so index y·width + x is pixel (x, y).
	 */
	private static int[] gray(BufferedImage im) {
		return im.getRaster().getSamples(0, 0, im.getWidth(), im.getHeight(), 0, (int[]) null);
	}

	@Test
	void drawsLinesAndRectanglesClippedToTheImage() {
		BufferedImage im = new BufferedImage(5, 4, BufferedImage.TYPE_BYTE_GRAY);
		// A thickness of 0 gives a one-pixel diagonal from (0, 0) to (3, 3); column 4 stays black.
		ImageDrawer.Line(im, 0, 0, 3, 3, 0, Colors.WHITE);
		assertArrayEquals(new int[] {
				255, 0, 0, 0, 0,
				0, 255, 0, 0, 0,
				0, 0, 255, 0, 0,
				0, 0, 0, 255, 0}, gray(im));

		im = new BufferedImage(5, 4, BufferedImage.TYPE_BYTE_GRAY);
		// Corners in any order; the part outside the image is dropped.
		ImageDrawer.Rectangle(im, 3, 2, 1, 0, 0, Colors.WHITE);
		// Only the corner (4, 3) of this fill lies in the 5×4 image, and GRAY5 writes 128 there.
		ImageDrawer.RectangleFull(im, 4, 3, 9, 9, Colors.GRAY5);
		assertArrayEquals(new int[] {
				0, 255, 255, 255, 0,
				0, 255, 0, 255, 0,
				0, 255, 255, 255, 0,
				0, 0, 0, 0, 128}, gray(im));
	}

	@Test
	void thickPointsAndColourChannels() {
		BufferedImage rgb = new BufferedImage(5, 5, BufferedImage.TYPE_3BYTE_BGR);
		// Thickness 1 paints the 3×3 square around (2, 2): (1, 3) is inside it and (0, 2) is not;
		// the raster returns bands in R, G, B order.
		ImageDrawer.Point(rgb, 2, 2, 1, Colors.CYAN);
		assertArrayEquals(new int[] {0, 255, 255}, rgb.getRaster().getPixel(1, 3, (int[]) null));
		assertArrayEquals(new int[] {0, 0, 0}, rgb.getRaster().getPixel(0, 2, (int[]) null));
	}

	@Test
	void bordersFollowBeginEndOrder() {
		BufferedImage im = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY);
		// begin x, end x, begin y, end y
		ImageDrawer.Borders(im, 9, 1, 0, 0, 1);
		assertArrayEquals(new int[] {
				9, 0, 0, 0,
				9, 0, 0, 0,
				9, 9, 9, 9}, gray(im));
	}

	@Test
	void contoursOfLabelsAndScoredCells() {
		// Two touching cells (1 and 2) inside a background frame.
		int[] labels = {
				0, 0, 0, 0, 0, 0,
				0, 1, 1, 2, 2, 0,
				0, 1, 1, 2, 2, 0,
				0, 1, 1, 2, 2, 0,
				0, 0, 0, 0, 0, 0};
		// A one-band int image holding the label of each pixel.
		BufferedImage lab = ImageNew.Integer(6, 5, 1);
		lab.getRaster().setSamples(0, 0, 6, 5, 0, labels);
		BufferedImage im = new BufferedImage(6, 5, BufferedImage.TYPE_BYTE_GRAY);
		ImageDrawer.Contour(im, lab, Colors.WHITE);
		// Every labelled pixel touches the background or the other cell.
		for (int i = 0; i < labels.length; i++) assertEquals(labels[i] != 0 ? 255 : 0, gray(im)[i]);

		BufferedImage rgb = new BufferedImage(6, 5, BufferedImage.TYPE_3BYTE_BGR);
		// Cell 1 negative, cell 2 positive.
		ImageDrawer.Cells(rgb, labels, new float[] {-1, 0.2f, 0.7f}, Colors.CYAN, Colors.RED);
		// Pixel (1, 1) lies in cell 1 and pixel (4, 3) in cell 2.
		assertArrayEquals(new int[] {0, 255, 255}, rgb.getRaster().getPixel(1, 1, (int[]) null));
		assertArrayEquals(new int[] {255, 0, 0}, rgb.getRaster().getPixel(4, 3, (int[]) null));
		// The states are indexed by label as well; cell 2 with "-" is redrawn in cyan, and cell 1
		// keeps its earlier colour.
		ImageDrawer.Cells(rgb, labels, new String[] {"", "x", "-"}, Colors.CYAN, Colors.YELLOW);
		assertArrayEquals(new int[] {0, 255, 255}, rgb.getRaster().getPixel(4, 3, (int[]) null));
		assertArrayEquals(new int[] {0, 255, 255}, rgb.getRaster().getPixel(1, 1, (int[]) null), "state x is not drawn");
	}

	@Test
	void drawPaintsTheMask() {
		BufferedImage mask = new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_BINARY);
		mask.getRaster().setSample(1, 0, 0, 1);
		BufferedImage us = new BufferedImage(3, 1, BufferedImage.TYPE_USHORT_GRAY);
		// White on a 16-bit image is 65535, and only the pixel set in the mask is painted.
		ImageDrawer.Draw(us, mask, Colors.WHITE);
		assertArrayEquals(new int[] {0, 65535, 0}, gray(us));
	}
}
