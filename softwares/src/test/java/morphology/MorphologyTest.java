/*
 * Checks the morphological filters on tiny synthetic images whose results can be counted by hand.
 * The 2D test applies dilation, erosion, opening, closing and the top-hats to a single bright or
 * dark pixel in a 7x7 image. The 3D test does the same with a single voxel in a 5x5x5 DV volume.
 * The remaining tests check, on random images, that erosion equals the inverse of dilation of the
 * inverse for hexagons, and that cloning a structuring element keeps its sum of weights.
 */
package morphology;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.jupiter.api.Test;

import dv.DV;

class MorphologyTest {

	/**
	 * Dilation by this element turns one pixel into 9, so the tests treat it as a 3x3 window.
	 */
	private static final StructuringElement SQUARE1 = new StructuringElement(new Object[]{1, -1});

	/** 7x7 image at 10 with one pixel at v in the centre. */
	private static BufferedImage Spot(int v) {
		BufferedImage im = new BufferedImage(7, 7, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<7; y++) for(int x=0; x<7; x++) im.getRaster().setSample(x, y, 0, 10);
		im.getRaster().setSample(3, 3, 0, v);
		return im;
	}

	private static int Count(BufferedImage im, int v) {
		int n = 0;
		for(int y=0; y<im.getHeight(); y++) for(int x=0; x<im.getWidth(); x++) if(im.getRaster().getSample(x, y, 0)==v) n++;
		return n;
	}

	@Test
	void facades2D() {
		BufferedImage bright = Spot(200), dark = Spot(0);
		BufferedImage dil = new Dilate(SQUARE1).Filter(bright, 1);
		assertEquals(9, Count(dil, 200));
		// (2,4) is a diagonal neighbour of the spot at (3,3), so the window covers corners too.
		assertEquals(200, dil.getRaster().getSample(2, 4, 0));
		// Erosion takes the minimum, so the lone bright pixel falls back to 10 and all 49 pixels
		// are equal.
		assertEquals(49, Count(new Erode(SQUARE1).Filter(bright, 1), 10));
		assertEquals(49, Count(new Open(SQUARE1).Filter(bright, 2), 10));
		assertEquals(49, Count(new Close(SQUARE1).Filter(dark, 2), 10));
		BufferedImage wth = new WhiteTopHat(SQUARE1).Filter(bright, 1);
		// White top-hat is the source minus its opening: 200-10=190 at the spot and 0 on the 48
		// other pixels.
		assertEquals(190, wth.getRaster().getSample(3, 3, 0));
		assertEquals(48, Count(wth, 0));
		BufferedImage bth = new BlackTopHat(SQUARE1).Filter(dark, 1);
		// Black top-hat is the closing minus the source: the closing fills the dark pixel to 10,
		// so 10-0=10.
		assertEquals(10, bth.getRaster().getSample(3, 3, 0));
		assertEquals(48, Count(bth, 0));
		assertEquals(10, new BlackTopHatExtended(SQUARE1).Filter(dark, 1).getRaster().getSample(3, 3, 0));
	}

	@Test
	void facades3D() {
		byte[] voxels = new byte[5*5*5];
		// Index z*25+y*5+x, here (2,2,2), the centre voxel.
		voxels[2*25+2*5+2] = (byte)200;
		DV dv = new DV(5, 5, 5, voxels);
		StructuringElement3D cube = new StructuringElement3D(new Object[]{1, -1});
		DV dil = new Dilate().Filter(dv, cube, 1);
		byte[] d = dil.getDataBufferByte(0);
		int n = 0;
		for(byte b : d) if((b&0xFF)==200) n++;
		// A 3x3x3 cube around one voxel gives 27 voxels at 200.
		assertEquals(27, n);
		DV back = new Erode().Filter(dil, cube, 1);
		// Eroding the 27-voxel cube by the same cube leaves only the centre, which is the original
		// volume.
		assertArrayEquals(voxels, back.getDataBufferByte(0));
		byte[] open = new Open().Filter(dv, cube, 1).getDataBufferByte(0);
		assertArrayEquals(new byte[125], open);
	}

	/** Erosion and dilation by the same hexagon are dual, on every row including the last one. */
	@Test
	void hexagonErosionDualOfDilation() {
		Random random = new Random(3);
		// A height of 2 makes every row a border row, and 9 gives inner rows too.
		for(int height : new int[]{2, 9}) {
			BufferedImage src = new BufferedImage(11, height, BufferedImage.TYPE_BYTE_GRAY);
			BufferedImage inv = new BufferedImage(11, height, BufferedImage.TYPE_BYTE_GRAY);
			for(int y=0; y<height; y++) for(int x=0; x<11; x++) {
				int v = random.nextInt(256);
				src.getRaster().setSample(x, y, 0, v);
				inv.getRaster().setSample(x, y, 0, 255-v);
			}
			for(int order=1; order<=2; order++) {
				StructuringElement hexagon = new StructuringElement(new Object[]{order, -9});
				// For each pixel, erosion of src must equal 255 minus the dilation of inv, since
				// inv is 255-src.
				BufferedImage ero = new Erode(hexagon).Filter(src, 2), dil = new Dilate(hexagon).Filter(inv, 2);
				for(int y=0; y<height; y++) for(int x=0; x<11; x++)
					assertEquals(255-dil.getRaster().getSample(x, y, 0), ero.getRaster().getSample(x, y, 0), "order "+order+" at "+x+","+y);
			}
		}
	}

	/** A clone keeps the sum of the integer weights given by setLinearWeigths, and so does the element cloned. */
	@Test
	void clone3DKeepsTheSumOfWeights() {
		StructuringElement3D[] elements = {new StructuringElement3D(1, StructuringElement3D.SPHERE), new StructuringElement3D(new int[][][]{{{0, 1, 0}}, {{1, 1, 1}}, {{0, 1, 0}}})};
		for(StructuringElement3D se : elements) {
			// Weights are set on the original before cloning, so both the clone and the original
			// are compared to the same sum.
			se.setLinearWeigths(2);
			double sum = se.getSumOfWeights();
			assertEquals(sum, se.Clone().getSumOfWeights());
			assertEquals(sum, se.getSumOfWeights());
		}
	}

	@Test
	void cloneKeepsTheSumOfWeights() {
		StructuringElement square = new StructuringElement(new Object[]{1, -1});
		square.setLinearWeigths(2);
		assertEquals(square.getSumOfWeights(), square.Clone().getSumOfWeights());
	}
}
