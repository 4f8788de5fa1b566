package characterization.shapes.skeletons;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.qef.LengthQEF;

import images.ImageTools;

class SkeletonsTest
{
	private static BufferedImage Rect(int width, int height, int x0, int y0, int x1, int y1)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		WritableRaster wr = image.getRaster();
		for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) wr.setSample(x, y, 0, 1);
		return image;
	}

	@Test
	void skeletonOfABarIsAOnePixelLine()
	{
		// A 3 pixels thick bar, x in 2..13, y in 3..5.
		BufferedImage skel = new Skeleton(new ThinningNgZhouQuek()).Filter(Rect(16, 9, 2, 3, 13, 5), 1);
		WritableRaster wr = skel.getRaster();
		int total = 0;
		for (int x = 0; x < 16; x++)
		{
			int column = 0;
			for (int y = 0; y < 9; y++) column += wr.getSample(x, y, 0);
			total += column;
			// One pixel per column inside the bar, nothing outside.
			assertEquals(x >= 3 && x <= 12 ? 1 : (x < 2 || x > 13 ? 0 : column), column, "column " + x);
		}
		assertTrue(total >= 10 && total <= 12);
	}

	@Test
	void thinningKeepsTwoPixelsThickLinesAndSquares()
	{
		ThinningNgZhouQuek thinning = new ThinningNgZhouQuek();
		// A 2x2 square is thinned to one pixel, not erased.
		BufferedImage square = new Skeleton(thinning).Filter(Rect(4, 4, 1, 1, 2, 2), 1);
		int count = 0;
		for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) count += square.getRaster().getSample(x, y, 0);
		assertEquals(1, count);
		// A single pass over a 2 pixels thick bar removes one row and keeps the other.
		BufferedImage bar = Rect(10, 4, 1, 1, 8, 2), pass = new BufferedImage(10, 4, BufferedImage.TYPE_BYTE_BINARY);
		thinning.Filter(bar, pass, 1);
		for (int x = 2; x <= 7; x++)
			assertEquals(1, pass.getRaster().getSample(x, 1, 0) + pass.getRaster().getSample(x, 2, 0), "column " + x);
		// An isolated pixel and the end of a line stay.
		BufferedImage dot = Rect(3, 3, 1, 1, 1, 1);
		assertEquals(1, thinning.Filter(dot, 1).getRaster().getSample(1, 1, 0));
		assertThrows(IllegalArgumentException.class, () -> thinning.Parameters(1));
	}

	@Test
	void anchoredSkeletonsAndPruning()
	{
		BufferedImage bar = Rect(16, 9, 2, 3, 13, 5);
		// The anchors are kept and joined by the skeleton.
		List<Coordinates> anchors = Arrays.asList(new Coordinates(3, 4), new Coordinates(12, 4));
		BufferedImage line = Rect(16, 9, 3, 4, 12, 4);
		assertTrue(ImageTools.areEqual(line, new VincentSkel().Filter(bar, anchors, 1)));
		assertTrue(ImageTools.areEqual(line, new VincentSkelNew().Filter(bar, anchors, 1)));
		// The final branches of a line start at its end points and cover it all.
		assertTrue(ImageTools.areEqual(line, SkeletonTools.ExtractFinalBranches(line)));
		// Anchors at the ends of a line, and a line with anchors on the image border, are kept.
		assertTrue(ImageTools.areEqual(line, new VincentSkel().Filter(line, anchors, 1)));
		BufferedImage across = Rect(16, 9, 0, 4, 15, 4);
		List<Coordinates> ends = Arrays.asList(new Coordinates(0, 4), new Coordinates(15, 4));
		assertTrue(ImageTools.areEqual(across, new VincentSkelNew().Filter(across, ends, 1)));
		assertThrows(IllegalArgumentException.class, () -> new VincentSkel().Filter(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY), 1));
		// The classical thinning leaves a spur at each corner of the bar; pruning removes them.
		BufferedImage thin = new Skeleton(new Thinning(Neighbourhoods.Classic())).Filter(bar, 1);
		assertEquals(1, thin.getRaster().getSample(2, 3, 0));
		assertTrue(ImageTools.areEqual(Rect(16, 9, 2, 4, 13, 4), new PruneRough().Filter(thin, 1)));
	}

	@Test
	void vincentSkelTakesItsAnchorsFromAnImage()
	{
		// The two anchor pixels given as an image keep the same line as the list of anchors.
		BufferedImage anchors = Rect(16, 9, 3, 4, 3, 4);
		anchors.getRaster().setSample(12, 4, 0, 1);
		assertTrue(ImageTools.areEqual(Rect(16, 9, 3, 4, 12, 4), new VincentSkel().Filter(Rect(16, 9, 2, 3, 13, 5), 1, anchors)));
	}

	@Test
	void vincentSkelNewTakesItsAnchorsFromAnImage()
	{
		BufferedImage anchors = Rect(16, 9, 3, 4, 3, 4);
		anchors.getRaster().setSample(12, 4, 0, 1);
		assertTrue(ImageTools.areEqual(Rect(16, 9, 3, 4, 12, 4), new VincentSkelNew().Filter(Rect(16, 9, 2, 3, 13, 5), 1, anchors)));
	}

	@Test
	void lengthQEFOfIdenticalImagesIsOne()
	{
		BufferedImage bar = Rect(16, 9, 2, 3, 13, 5);
		assertEquals(1.0, new LengthQEF().Evaluate(bar, 0, 1, Rect(16, 9, 2, 3, 13, 5)), 1e-9);
		// A shorter detection covers only part of the goal skeleton.
		double partial = new LengthQEF().Evaluate(Rect(16, 9, 2, 3, 7, 5), 0, 1, bar);
		assertTrue(0 < partial && partial < 1, "score " + partial);
		// No skeleton on either side: a full match.
		BufferedImage empty = new BufferedImage(16, 9, BufferedImage.TYPE_BYTE_BINARY);
		assertEquals(1.0, new LengthQEF().Evaluate(empty, 0, 1, empty), 1e-9);
	}
}
