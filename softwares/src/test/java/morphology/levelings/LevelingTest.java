/*
 * Builds a disk of 200 of radius under 6 at (10,10) on a background of 10, with a lone 250 pixel.
 * An opening of that image serves as the marker. The flat, lambda and rho levelings must each
 * bring the lone pixel back to 10 and keep the disk at 200, both at its centre and near its edge.
 */
package morphology.levelings;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import morphology.Open;
import morphology.StructuringElement;

class LevelingTest {

	@Test
	void levelingsFromAnOpening() {
		BufferedImage im = new BufferedImage(32, 24, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<24; y++) for(int x=0; x<32; x++)
			im.getRaster().setSample(x, y, 0, Math.hypot(x-10, y-10)<6 ? 200 : 10);
		im.getRaster().setSample(28, 3, 0, 250);
		BufferedImage marker = new Open(new StructuringElement(new Object[]{3, -1})).Filter(im, 1);
		for(Leveling leveling : new Leveling[]{new FlatLeveling(), new LambdaLeveling(2), new RhoLeveling()}) {
			BufferedImage res = leveling.Filter(im, 1, marker);
			String name = leveling.getClass().getSimpleName();
			assertEquals(10, res.getRaster().getSample(28, 3, 0), name);
			assertEquals(200, res.getRaster().getSample(10, 10, 0), name);
			// (5,10) is 5 pixels from the centre, just inside the radius of 6.
			assertEquals(200, res.getRaster().getSample(5, 10, 0), name);
			assertDoesNotThrow(leveling::Kill, name);
		}
	}
}
