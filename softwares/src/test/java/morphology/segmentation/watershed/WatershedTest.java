/*
 * Tests marker-based watershed segmentation on small gradients with a single ridge. Watershed must
 * give each valley the label of its marker and mark edges on the ridge. It must also run on a 3x1
 * image. WatershedOld must split an 8-pixel row between markers 1 and 2.
 */
package morphology.segmentation.watershed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import morphology.StructuringElement;
import morphology.segmentation.watershed.others.WatershedOld;
import images.ImageNew;

class WatershedTest {

	@Test
	void basinsAndEdgesFromMarkers() {
		// A ridge at column 10 between two valleys, one marker in each.
		BufferedImage grad = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
		// 100-|x-10|*10 peaks at 100 on column 10 and falls to 0 at column 0, so each marker lies
		// in a valley.
		for(int y=0; y<10; y++) for(int x=0; x<20; x++) grad.getRaster().setSample(x, y, 0, 100-Math.abs(x-10)*10);
		// The marker image starts at 0 everywhere, and labels 1 and 2 are set on one pixel each.
		BufferedImage markers = ImageNew.Integer(20, 10, 1);
		markers.getRaster().setSample(1, 5, 0, 1);
		markers.getRaster().setSample(18, 5, 0, 2);
		Watershed ws = new Watershed();
		ws.watershed(grad, markers, new StructuringElement(new Object[]{1, -1}));
		for(int y=0; y<10; y++) {
			assertEquals(1, ws.Basins().getRaster().getSample(0, y, 0));
			assertEquals(1, ws.Basins().getRaster().getSample(9, y, 0));
			assertEquals(2, ws.Basins().getRaster().getSample(11, y, 0));
			// The ridge column is the border between the basins, so it must be on an edge in every
			// row.
			assertNotEquals(0, ws.Edges().getRaster().getSample(10, y, 0));
			assertEquals(0, ws.Edges().getRaster().getSample(3, y, 0));
		}
	}

	@Test
	void runsOnAnAreaOfFewerThanFourPixels() {
		BufferedImage grad = new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_GRAY);
		// The middle pixel at 9 is the ridge between the two end markers.
		grad.getRaster().setSample(1, 0, 0, 9);
		BufferedImage markers = ImageNew.Integer(3, 1, 1);
		markers.getRaster().setSample(0, 0, 0, 1);
		markers.getRaster().setSample(2, 0, 0, 2);
		Watershed ws = new Watershed();
		ws.watershed(grad, markers, new StructuringElement(new Object[]{1, -1}));
		assertEquals(1, ws.Basins().getRaster().getSample(0, 0, 0));
		assertEquals(2, ws.Basins().getRaster().getSample(2, 0, 0));
	}

	@Test
	void oldWatershedKeepsTheLargestLabelWithoutBackgroundMarkers() {
		BufferedImage grad = new BufferedImage(8, 1, BufferedImage.TYPE_BYTE_GRAY);
		// The row reads 20, 40, 60, 80, 100, 80, 60, 40, with the peak at x=4.
		for(int x=0; x<8; x++) grad.getRaster().setSample(x, 0, 0, 100-Math.abs(x-4)*20);
		int[] markers = new int[8];
		markers[0] = 1;
		markers[7] = 2;
		WatershedOld ws = new WatershedOld();
		ws.Process(grad, markers, null, false);
		// The peak pixel x=4 is expected to go to label 2, the larger label.
		assertArrayEquals(new int[]{1, 1, 1, 1, 2, 2, 2, 2}, ws.Labels());
	}
}
