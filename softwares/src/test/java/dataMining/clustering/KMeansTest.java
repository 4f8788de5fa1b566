/*
 * Runs KMeans on five points forming a left group of three and a right group of two. It checks the
 * labels, the barycentre, the size and both inertias. MobilesCenters is then started from given
 * barycentres, and its parangons are checked.
 */
package dataMining.clustering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import mathematics.metrics.Euclidian;

import org.junit.jupiter.api.Test;

class KMeansTest
{
	// Three points on the left, two on the right (unequal groups: no other stable split).
	private static final double[][] POINTS = { { 0, 0 }, { 0, 1 }, { 10, 0 }, { 10, 1 }, { 0, 0.5 } };

	@Test
	void kMeansFindsTwoObviousClusters()
	{
		KMeans kmeans = new KMeans(new Euclidian());
		kmeans.Compute(POINTS, 2, 1e-6, true, false, null);
		int[] numbers = kmeans.getClustersNumbers();
		// Cluster numbers are arbitrary, so labels are compared with those of points 0 and 2.
		assertNotEquals(numbers[0], numbers[2]);
		assertArrayEquals(new int[] { numbers[0], numbers[0], numbers[2], numbers[2], numbers[0] }, numbers);
		Cluster left = kmeans.getClusters()[numbers[0]];
		// (0, 0.5) is the mean of (0, 0), (0, 1) and (0, 0.5).
		assertArrayEquals(new double[] { 0, 0.5 }, left.getBarycenter().get(), 1e-12);
		assertEquals(3, left.getNbIndividus());
		// Mean squared distances to the barycentres (1/6 and 1/4), and spread of the barycentres around (4, 0.5).
		assertEquals(5 / 12., kmeans.getInertieIntraClasses(), 1e-12);
		// The barycentres (0, 0.5) and (10, 0.5), weighted 3 and 2, are 4 and 6 from (4, 0.5): (3
		// × 16 + 2 × 36) / 5 = 24.
		assertEquals(24, kmeans.getInertieInterClasses(), 1e-12);
	}

	@Test
	void givenBarycentresStartTheSearch()
	{
		MobilesCenters mc = new MobilesCenters(new Euclidian());
		// Centre 0 starts at (9, 0) and centre 1 at (1, 0), so the right points get 0 and the left
		// points get 1.
		mc.Compute(POINTS, 2, 1e-6, false, false, new double[][] { { 9, 0 }, { 1, 0 } });
		assertArrayEquals(new int[] { 1, 1, 0, 0, 1 }, mc.getClustersNumbers());
		mc.ComputeParangons();
		// Point 4 lies on the left barycentre. Points 2 and 3 are equally far from the right one,
		// and 3 is expected.
		assertArrayEquals(new int[] { 3, 4 }, mc.getParangons());
	}
}
