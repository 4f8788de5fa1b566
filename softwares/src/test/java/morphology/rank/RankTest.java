/*
 * Tests the rank filters on a 16x12 image split into a left half at 40 and a right half at 160,
 * with a bright outlier on the left and a dark one on the right. Rank 50 over a 3x3 window must
 * remove both outliers and keep the edge. WeightedRank is checked when reused on a larger image
 * and for daemon workers. RankCloseOpen is checked for cloning and for keeping its element and
 * rank. The diagonal segment filters are checked on a 4x4 ramp.
 */
package morphology.rank;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.rank.fastRank.RankSegmentDiagonal135;
import morphology.rank.fastRank.RankSegmentDiagonal45;
import images.ImageNew;

class RankTest {

	private static BufferedImage Image() {
		BufferedImage im = new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<12; y++) for(int x=0; x<16; x++) im.getRaster().setSample(x, y, 0, x<8 ? 40 : 160);
		im.getRaster().setSample(3, 5, 0, 255);
		im.getRaster().setSample(12, 5, 0, 0);
		return im;
	}

	@Test
	void medianRemovesIsolatedPixels() {
		Rank rank = new Rank();
		BufferedImage res = rank.Filter(Image(), new StructuringElement(new Object[]{1, -1}), 50, 2);
		assertEquals(40, res.getRaster().getSample(3, 5, 0));
		assertEquals(160, res.getRaster().getSample(12, 5, 0));
		// At (7,5) the window covers columns 6 to 8: six pixels at 40 and three at 160, so rank 50
		// gives 40.
		assertEquals(40, res.getRaster().getSample(7, 5, 0));
		rank.Kill();
	}

	@Test
	void weightedRankReusedOnAWiderImage() {
		WeightedRank rank = new WeightedRank();
		StructuringElement se = new StructuringElement(new Object[]{1, -1});
		rank.Filter(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), se, 50, 1);
		// The first call used an 8x8 image, so this one checks that a reused instance handles a
		// 16x12 image.
		BufferedImage res = rank.Filter(Image(), se, 50, 1);
		assertEquals(40, res.getRaster().getSample(3, 5, 0));
		assertEquals(160, res.getRaster().getSample(12, 5, 0));
	}

	@Test
	void weightedRankWorkersLetTheProgramExit() {
		new WeightedRank().Filter(Image(), new StructuringElement(new Object[]{1, -1}), 50, 2);
		// Every live thread of the worker class must be a daemon, so leftover workers cannot keep
		// the JVM running.
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t.getClass().getName().equals("morphology.rank.WeightedRank$WeightedRankThread"))
				assertTrue(t.isDaemon(), t.getName());
	}

	@Test
	void rankCloseOpenClone() {
		RankCloseOpen rco = new RankCloseOpen();
		rco.Parameters(new StructuringElement(new Object[]{1, -1}), 50);
		MorphoFilter clone = rco.Clone();
		BufferedImage a = rco.Filter(Image(), 1), b = clone.Filter(Image(), 1);
		for(int y=0; y<12; y++) for(int x=0; x<16; x++)
			assertEquals(a.getRaster().getSample(x, y, 0), b.getRaster().getSample(x, y, 0));
		// The clone must also remove the bright outlier at (3,5).
		assertEquals(40, b.getRaster().getSample(3, 5, 0));
	}

	@Test
	void rankCloseOpenKeepsItsElementAndRank() {
		RankCloseOpen rco = new RankCloseOpen();
		rco.setStructuringElement(new StructuringElement(new Object[]{1, -1}));
		assertEquals(1, rco.BorderEffectSizeX());
		rco.Parameters(rco.getStructuringElement(), 25);
		rco.Filter(Image(), 1);
		// The rank given to Parameters must still be 25 after a Filter call.
		assertEquals(25, rco.Parameters().get(1));
	}

	@Test
	void diagonalSegmentsOnShortDiagonals() {
		BufferedImage im = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);
		// Each column holds 10*(x+1), so every diagonal of four pixels reads 10, 20, 30, 40.
		for(int y=0; y<4; y++) for(int x=0; x<4; x++) im.getRaster().setSample(x, y, 0, 10*(x+1));
		BufferedImage a = ImageNew.Same(im), b = ImageNew.Same(im), c = ImageNew.Same(im);
		// The longest diagonals (10, 20, 30, 40) lie inside every window of 7: their median is 30.
		new RankSegmentDiagonal135().Filter(im, 7, 50, a, 1);
		new RankSegmentDiagonal45().Filter(im, 7, 50, b, 1);
		assertEquals(30, a.getRaster().getSample(3, 3, 0));
		// (0,3) lies on the 45-degree diagonal through (1,2), (2,1) and (3,0), the same four
		// values.
		assertEquals(30, b.getRaster().getSample(0, 3, 0));
		// A segment of one pixel leaves the image as it is.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new RankSegmentDiagonal135().Filter(im, 1, 50, c, 2));
		// (1,2) is in column 1, so its level of 20 is unchanged.
		assertEquals(20, c.getRaster().getSample(1, 2, 0));
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new RankSegmentDiagonal45().Filter(im, 1, 50, c, 2));
	}
}
