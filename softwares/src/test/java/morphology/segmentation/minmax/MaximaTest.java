package morphology.segmentation.minmax;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class MaximaTest {

	@Test
	void regionalMaxima() {
		BufferedImage im = new BufferedImage(12, 8, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<8; y++) for(int x=0; x<12; x++) im.getRaster().setSample(x, y, 0, 10 + x%6);
		// Two plateaus at 15 (columns 5 and 11) and one peak above the first plateau.
		im.getRaster().setSample(5, 3, 0, 40);
		Maxima maxima = new Maxima();
		maxima.Filter(im, 0, true);
		int[] labels = maxima.Labels();
		assertNotEquals(0, labels[3*12+5]);
		assertEquals(0, labels[4*12+5]);
		assertNotEquals(0, labels[6*12+11]);
		assertEquals(labels[0*12+11], labels[7*12+11]);
		assertEquals(0, labels[3*12+4]);
		maxima.Kill();
		assertThrows(IllegalArgumentException.class, () -> maxima.Filter(new BufferedImage(1, 5, BufferedImage.TYPE_BYTE_GRAY), 0, true));
	}

	/** An image of the given type holding the rows of v. */
	private static BufferedImage Image(int[][] v, int type) {
		BufferedImage im = new BufferedImage(v[0].length, v.length, type);
		for(int y=0; y<v.length; y++) for(int x=0; x<v[0].length; x++) im.getRaster().setSample(x, y, 0, v[y][x]);
		return im;
	}

	@Test
	void maximaComparePairsAlongTheLastRowAndColumn() {
		// The 45 plateau of the last row and the 46 and 47 of the last column each have a higher
		// neighbour only along that edge.
		int[][] v = {{5, 5, 5, 46}, {5, 5, 5, 47}, {45, 45, 45, 50}};
		for(int type : new int[]{BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY}) {
			Maxima maxima = new Maxima();
			maxima.Filter(Image(v, type), 0, false);
			assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, maxima.Labels());
		}
	}

	@Test
	void maximaOfArraysWithABackgroundOtherThanZero() {
		// The value 2 is the background; the 9 is the only maximum, with label 2 before relabelling.
		int[] v = {1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 9};
		double[] d = new double[12];
		float[] f = new float[12];
		for(int i=0; i<12; i++) {d[i] = v[i]; f[i] = v[i];}
		int[] expected = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
		Maxima maxima = new Maxima();
		maxima.Filter(v, 4, 3, 2, false);
		assertArrayEquals(expected, maxima.Labels());
		maxima.Filter(d, 4, 3, 2, false);
		assertArrayEquals(expected, maxima.Labels());
		maxima.Filter(f, 4, 3, 2, false);
		assertArrayEquals(expected, maxima.Labels());
	}

	@Test
	void minimaComparePairsAlongTheLastRowAndColumn() {
		// The 10 plateau of the last row and the 8 of the last column each have a lower neighbour
		// only along that edge.
		int[][] v = {{50, 50, 50, 9}, {50, 50, 50, 8}, {10, 10, 10, 5}};
		for(int type : new int[]{BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY}) {
			Minima minima = new Minima();
			minima.Filter(Image(v, type), 0, false);
			assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, minima.Labels());
		}
	}
}
