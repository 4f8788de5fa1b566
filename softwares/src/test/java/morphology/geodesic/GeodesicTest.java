/*
 * Tests geodesic filters on synthetic grey images. Reconstruction from a one-pixel marker must
 * restore only the marked disk. Both hole closers must fill the inside of a ring in 8-bit and
 * 16-bit images. H-maxima must lower a plateau by h.
 */
package morphology.geodesic;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class GeodesicTest {

	/** Background 10, a disk of 200 at (8,8), a disk of 150 at (22,14) and a peak of 250 at (28,3). */
	static BufferedImage Blobs() {
		BufferedImage im = new BufferedImage(32, 24, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<24; y++) for(int x=0; x<32; x++) {
			int v = 10;
			// Later assignments override earlier ones, so the peak at (28,3) wins wherever the
			// disks would reach it.
			if(Math.hypot(x-8, y-8)<5) v = 200;
			if(Math.hypot(x-22, y-14)<7) v = 150;
			if(x==28 && y==3) v = 250;
			im.getRaster().setSample(x, y, 0, v);
		}
		return im;
	}

	@Test
	void reconstructionFromMarker() {
		BufferedImage marker = new BufferedImage(32, 24, BufferedImage.TYPE_BYTE_GRAY);
		marker.getRaster().setSample(8, 8, 0, 200);
		// The marker touches only the 200 disk, so (4,8) is restored, 4 pixels from its centre,
		// while the unmarked disk and the peak drop to 10.
		BufferedImage rec = new Reconstruction().Filter(Blobs(), 1, marker);
		assertEquals(200, rec.getRaster().getSample(4, 8, 0));
		assertEquals(10, rec.getRaster().getSample(22, 14, 0));
		assertEquals(10, rec.getRaster().getSample(28, 3, 0));
		// In place, the marker being the result too.
		new Reconstruction().Filter(Blobs(), marker, marker, 1);
		assertEquals(200, marker.getRaster().getSample(4, 8, 0));
	}

	@Test
	void holeFilling() {
		// The same ring is built at full scale for each depth, 255 or 65535, to check that filling
		// uses the type's maximum.
		for(int type : new int[]{BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY}) {
			BufferedImage ring = new BufferedImage(16, 16, type);
			int max = type==BufferedImage.TYPE_BYTE_GRAY ? 255 : 65535;
			for(int y=0; y<16; y++) for(int x=0; x<16; x++) {
				double d = Math.hypot(x-8, y-8);
				// The ring spans distances 3 to 6, so the centre is an enclosed hole while (15,8),
				// at distance 7, and the corner stay outside.
				if(3<=d && d<6) ring.getRaster().setSample(x, y, 0, max);
			}
			for(BufferedImage filled : new BufferedImage[]{new CloseHole().Filter(ring, 1), new CloseHoleRec().Filter(ring, 1)}) {
				assertEquals(max, filled.getRaster().getSample(8, 8, 0));
				assertEquals(0, filled.getRaster().getSample(0, 0, 0));
				assertEquals(0, filled.getRaster().getSample(15, 8, 0));
			}
		}
	}

	@Test
	void hmaximaThenKill() {
		Hmaxima hmax = new Hmaxima();
		BufferedImage res = hmax.Filter(Blobs(), 30, 1);
		// With h = 30, the 200 disk is lowered to 200 - 30 = 170, and the flat background stays
		// 10.
		assertEquals(170, res.getRaster().getSample(8, 8, 0));
		assertEquals(10, res.getRaster().getSample(0, 0, 0));
		assertDoesNotThrow(hmax::Kill);
	}
}
