/*
 * Checks distances between double and float arrays, loose coordinates and point objects. Mixing
 * point types must give the same result, and this includes the z value of a 3D point.
 */
package mathematics.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point3DF;
import mathematics.primitives.pointsTiTi.PointND;

import org.junit.jupiter.api.Test;

class MetricsTest
{
	@Test
	void euclidianSquaredIsTheSquareOfEuclidian()
	{
		Metric squared = new EuclidianSquared(), euclidian = new Euclidian();
		// The gaps are 3, 4 and 0, so the squared distance is 9 + 16 = 25 and its root is 5.
		double[] u = { 1, 2, 3 }, v = { 4, 6, 3 };
		assertEquals(25, squared.Distance(u, v), 1e-12);
		assertEquals(5, euclidian.Distance(u, v), 1e-12);
		assertEquals(25, squared.Distance(new float[] { 1, 2 }, new float[] { 4, 6 }), 1e-12);
		assertEquals(25, squared.Distance(1, 2, 0, 4, 6, 0), 1e-12);
		assertEquals(25, squared.Distance(new Coordinates(1, 2, 3), new Coordinate(4, 6, 3)), 1e-12);
	}

	@Test
	void infinityTakesTheZGapOfAPointIntoAccount()
	{
		// The gaps are 1, 1 and 5; the largest is 5, and it comes from z alone.
		assertEquals(5, new Infinity().Distance(new Point3DF(0, 0, 5), new Coordinate(1, 1, 0)), 1e-12);
	}

	@Test
	void minkowskiOfOrderOneIsTheCityBlockDistance()
	{
		assertEquals(7, new Minkowski(1).Distance(new double[] { 1, 2 }, new double[] { 4, 6 }), 1e-12);
		// The same gaps 1, 1 and 5 add up to 7.
		assertEquals(7, new Minkowski(1).Distance(new Point3DF(0, 0, 5), new Coordinate(1, 1, 0)), 1e-12);
		// Two gaps of 1, with no third axis.
		assertEquals(2, new Minkowski(1).Distance(new PointND(0, 0), new Coordinate(1, 1)), 1e-12);
	}

	@Test
	void vectorsOfDifferentDimensionsAreRejected()
	{
		assertThrows(IllegalArgumentException.class, () -> new EuclidianSquared().Distance(new double[2], new double[3]));
	}

	@Test
	void intersectionIsTheSmallestAbsoluteGap()
	{
		// The gaps are 1, 2 and 3, and the smallest is 1.
		assertEquals(1, new Intersection().Distance(new Coordinates(1, 1, 1), new Coordinates(2, 3, 4)), 1e-12);
	}
}
