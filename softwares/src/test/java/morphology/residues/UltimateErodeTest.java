/*
 * Checks ultimate erosions on a 16-bit image of two disks. UltimateErode2 must report each disk's
 * radius and mark its centre. UltimateErode with a structuring element must keep a residue at a
 * disk centre but not near its rim.
 */
package morphology.residues;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import morphology.StructuringElement;

class UltimateErodeTest {

	/** Disks of radius 5 and 7, the second one cut by the last row. */
	private static BufferedImage Disks() {
		BufferedImage im = new BufferedImage(32, 22, BufferedImage.TYPE_USHORT_GRAY);
		for(int y=0; y<22; y++) for(int x=0; x<32; x++)
			if(Math.hypot(x-8, y-8)<5 || Math.hypot(x-22, y-17)<7) im.getRaster().setSample(x, y, 0, 65535);
		return im;
	}

	@Test
	void ultimateErosions() {
		UltimateErode2 ue2 = new UltimateErode2(-9);
		BufferedImage res = ue2.Filter(Disks(), 2);
		assertEquals(5, ue2.Radii().getRaster().getSample(8, 8, 0));
		// Being cut by the border, the second disk is only checked for a radius of at least 5
		// below its centre.
		assertTrue(5 <= ue2.Radii().getRaster().getSample(22, 19, 0));
		assertNotEquals(0, res.getRaster().getSample(8, 8, 0));
		assertEquals(0, res.getRaster().getSample(0, 0, 0));

		BufferedImage ue = new UltimateErode().Filter(Disks(), new StructuringElement(new Object[]{2, -15}), 1);
		assertNotEquals(0, ue.getRaster().getSample(8, 8, 0));
		// (8,4) lies inside the first disk, 4 pixels from its centre, but is not part of the
		// ultimate erosion residue.
		assertEquals(0, ue.getRaster().getSample(8, 4, 0));
		assertEquals(0, ue.getRaster().getSample(0, 0, 0));
	}
}
