/*
 * Writes a 48x40 gray image with two bright discs on a dim background to a temporary folder, then
 * runs NucleiSegmentation on that folder once per segmentation constant and reads back
 * SegmentationFolder/cells.pgm after each run. Both disc centres must come out nonzero and a
 * corner must come out zero. With the boolean set to false, the output is expected to keep the
 * original 200 inside a disc. Type 1 must throw an Error, with or without a Chronometer.
 */
package softwares.segmentation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;
import utils.times.Chronometer;

class NucleiSegmentationTest {

	@Test
	void folderSegmentedPerMethod(@TempDir Path tmp) throws Exception {
		BufferedImage im = new BufferedImage(48, 40, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<40; ++y) for(int x=0; x<48; ++x) {
			// Pixels within squared radius 36 of (14,20) or 49 of (34,18) are set to 200.
			// Elsewhere, 20 + (x+y)%5 gives values from 20 to 24, so corner (2,2) holds 24.
			boolean in = (x-14)*(x-14)+(y-20)*(y-20) < 36 || (x-34)*(x-34)+(y-18)*(y-18) < 49;
			im.getRaster().setSample(x, y, 0, in ? 200 : 20 + (x+y)%5);
		}
		ImageIO.Write(im, tmp + "/cells.png", 6);
		NucleiSegmentation ns = new NucleiSegmentation();
		for(int type : new int[] {NucleiSegmentation.Seg_MorphoMath, NucleiSegmentation.Seg_FFT}) {
			ns.Calculer(tmp.toString(), type, 12, 100, true, new Chronometer());
			BufferedImage mask = ImageIO.Read(tmp.resolve("SegmentationFolder/cells.pgm").toString());
			assertNotEquals(0, mask.getRaster().getSample(14, 20, 0), "type " + type);
			assertNotEquals(0, mask.getRaster().getSample(34, 18, 0), "type " + type);
			assertEquals(0, mask.getRaster().getSample(2, 2, 0), "type " + type);
		}
		// Masked original instead of the mask.
		ns.Calculer(tmp.toString(), NucleiSegmentation.Seg_MorphoMath, 12, 100, false, null);
		BufferedImage masked = ImageIO.Read(tmp.resolve("SegmentationFolder/cells.pgm").toString());
		assertEquals(200, masked.getRaster().getSample(14, 20, 0));

		assertThrows(Error.class, () -> ns.Calculer(tmp.toString(), 1, 12, 100, true, new Chronometer()));
		assertThrows(Error.class, () -> ns.Calculer(tmp.toString(), 1, 12, 100, true, null));
	}
}
