package fennolor.rank;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import fennolor.MorphoFilter;
import fennolor.StructuringElement;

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
		assertEquals(40, res.getRaster().getSample(7, 5, 0));
		rank.Kill();
	}

	@Test
	void rankCloseOpenClone() {
		RankCloseOpen rco = new RankCloseOpen();
		rco.Parameters(new StructuringElement(new Object[]{1, -1}), 50);
		MorphoFilter clone = rco.Clone();
		BufferedImage a = rco.Filter(Image(), 1), b = clone.Filter(Image(), 1);
		for(int y=0; y<12; y++) for(int x=0; x<16; x++)
			assertEquals(a.getRaster().getSample(x, y, 0), b.getRaster().getSample(x, y, 0));
		assertEquals(40, b.getRaster().getSample(3, 5, 0));
	}

	@Test
	void rankCloseOpenKeepsItsElementAndRank() {
		RankCloseOpen rco = new RankCloseOpen();
		rco.setStructuringElement(new StructuringElement(new Object[]{1, -1}));
		assertEquals(1, rco.BorderEffectSizeX());
		rco.Parameters(rco.getStructuringElement(), 25);
		rco.Filter(Image(), 1);
		assertEquals(25, rco.Parameters().get(1));
	}
}
