/*
 * Checks ArrayFeatures, whose computing calls store their results in the object for getters such
 * as Variance or MinimumIndex to read, so each assertion reads the latest call. Expected values
 * are worked by hand, including a sub-range with other values around it and a skipped forbidden
 * value.
 */
package arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Array statistics: moments and ranks, the parallel moments, the 2-D shape moments. */
class ArrayFeaturesTest {

	@Test
	void momentsAndRanks() {
		final ArrayFeatures AF = new ArrayFeatures();
		final int[] a = {2, 4, 4, 4, 5, 5, 7, 9};
		AF.Moments(a);
		assertEquals(8, AF.Size());
		// Sum 40 over 8 gives mean 5; squared deviations 9,1,1,1,0,0,4,16 add to 32, and 32/8 = 4
		// shows division by n, not n−1 (about 4.57).
		assertEquals(5, AF.Average(), 1e-12);
		assertEquals(4, AF.Variance(), 1e-12);
		assertEquals(2, AF.StandardDeviation(), 1e-12);
		AF.Ranks(a);
		assertEquals(2, AF.Minimum());
		// Sorted, the middle values are 4 and 5; with zero tolerance the expected 5 is the upper
		// one, not their mean 4.5.
		assertEquals(5, AF.Rank50(), 0);
		assertEquals(9, AF.Maximum());
	}

	@Test
	void parallelMomentsStayInRange() {
		// [4,8) holds 1,2,3,4: variance 1.25, whatever lies outside
		final int[] a = {100, 100, 100, 100, 1, 2, 3, 4, 100, 100, 100, 100};
		final float[] f = new float[a.length];
		final byte[] b = new byte[a.length];
		final short[] s = new short[a.length];
		for (int i = 0; i < a.length; i++) { f[i] = a[i]; b[i] = (byte) a[i]; s[i] = (short) a[i]; }
		final ArrayFeatures AF = new ArrayFeatures();
		// Indices 4 to 7 hold 1..4: mean 2.5, squared deviations 2.25+0.25+0.25+2.25 = 5, over 4
		// gives 1.25.
		AF.MomentsParallelized(a, 4, 8, 2);
		assertEquals(1.25, AF.Variance(), 1e-9, "int");
		AF.MomentsParallelized(f, 4, 8, 2);
		assertEquals(1.25, AF.Variance(), 1e-9, "float");
		AF.MomentsParallelized(b, 4, 8, 2);
		assertEquals(1.25, AF.Variance(), 1e-9, "byte");
		AF.MomentsParallelized(s, 4, 8, 2);
		assertEquals(1.25, AF.Variance(), 1e-9, "short");
	}

	@Test
	void parallelMomentsWorkersLetTheProgramExit() {
		new ArrayFeatures().MomentsParallelized(new int[] {1, 2, 3, 4}, 2);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals("arrays.ArrayFeatures$MomentsThread"))
				assertTrue(t.isDaemon(), t.getName());
	}

	@Test
	void parallelMomentsSkipHighForbiddenValue() {
		final ArrayFeatures AF = new ArrayFeatures();
		// With the wrapped values skipped, 10 and 20 remain: mean 15, squared deviations 25 and
		// 25, over 2 gives 25.
		AF.MomentsParallelized(new byte[] {(byte) 200, (byte) 200, 10, 20}, (byte) 200, 2);
		assertEquals(25, AF.Variance(), 1e-9, "byte");
		AF.MomentsParallelized(new short[] {(short) 40000, (short) 40000, 10, 20}, (short) 40000, 2);
		assertEquals(25, AF.Variance(), 1e-9, "short");
	}

	@Test
	void ranksSetExtremeIndexes() {
		final ArrayFeatures AF = new ArrayFeatures();
		AF.Maximum(new int[] {1, 5, 9});
		// The earlier Maximum call leaves 9 at index 2; Ranks must replace both indexes, with
		// minimum 2 at index 2 and maximum 8 at index 3.
		AF.Ranks(new int[] {3, 7, 2, 8});
		assertEquals(2, AF.MinimumIndex());
		assertEquals(3, AF.MaximumIndex());
	}

	@Test
	void shapeMoments2D() {
		// {0,0,3}: mean 1, variance 2, third moment 2, fourth moment 6
		final double skewness = 2 / Math.pow(2, 1.5), kurtosis = 1.5;
		final ArrayFeatures AF = new ArrayFeatures();
		assertEquals(skewness, AF.Skewness(new int[][] {{0, 0, 3}}), 1e-9);
		assertEquals(kurtosis, AF.Kurtosis(new int[][] {{0, 0, 3}}), 1e-9);
		assertEquals(skewness, AF.Skewness(new double[][] {{0, 0, 3}}), 1e-9);
		assertEquals(kurtosis, AF.Kurtosis(new double[][] {{0, 0, 3}}), 1e-9);
		assertEquals(skewness, AF.Skewness(new float[][] {{0, 0, 3}}), 1e-6);
		assertEquals(kurtosis, AF.Kurtosis(new float[][] {{0, 0, 3}}), 1e-6);
	}
}
