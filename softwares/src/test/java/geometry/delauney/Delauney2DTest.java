/*
 * Builds small point sets, triangulates them with Delauney2D and checks the result against the
 * Delaunay definition. The first test counts triangles with the hull formula, tests every
 * circumcircle in floating point and then hands the triangulation to Voronoi2D. The second test
 * checks two seeded random sets and a right triangle with an exact integer in-circle test. Each
 * triangle is read as three indices into the input list, so the test finds its vertices by
 * position in the coordinate array.
 */
package geometry.delauney;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import mathematics.primitives.pointsTiTi.Point3DI;
import mathematics.primitives.pointsTiTi.PointI;
import geometry.voronoi.Voronoi2D;

class Delauney2DTest {

	@Test
	void triangulationThenVoronoi() {
		// Four of these points form the hull and (20,18) and (30,30) lie inside it, so the
		// expected count is 2·6 − 2 − 4 = 6.
		int[][] xy = {{3, 7}, {41, 5}, {38, 44}, {6, 39}, {20, 18}, {30, 30}};
		List<PointI> points = new ArrayList<>();
		for(int[] p : xy) points.add(new Point3DI(p[0], p[1]));
		Delauney2D delauney = new Delauney2D();
		delauney.Compute(points, null);
		// Compute must leave the caller's list at its original size, or the indices read below
		// would not match the coordinate array.
		assertEquals(xy.length, points.size());
		// 2n - 2 - h triangles for n points with h on the hull.
		assertEquals(2*6-2-4, delauney.getNbTriangle());
		for(int t=0; t<delauney.getNbTriangle(); t++) {
			// Each triangle is three indices into points, which share the order of xy.
			int[] tr = delauney.getTriangle()[t];
			double[] a = {xy[tr[0]][0], xy[tr[0]][1]}, b = {xy[tr[1]][0], xy[tr[1]][1]}, c = {xy[tr[2]][0], xy[tr[2]][1]};
			// d is twice the signed area; it is zero only for collinear vertices, which a valid
			// triangle never has.
			double d = 2*(a[0]*(b[1]-c[1]) + b[0]*(c[1]-a[1]) + c[0]*(a[1]-b[1]));
			// The circumcentre (ux, uy) comes from the standard closed form, with the same divisor
			// for both coordinates.
			double ux = ((a[0]*a[0]+a[1]*a[1])*(b[1]-c[1]) + (b[0]*b[0]+b[1]*b[1])*(c[1]-a[1]) + (c[0]*c[0]+c[1]*c[1])*(a[1]-b[1]))/d;
			double uy = ((a[0]*a[0]+a[1]*a[1])*(c[0]-b[0]) + (b[0]*b[0]+b[1]*b[1])*(a[0]-c[0]) + (c[0]*c[0]+c[1]*c[1])*(b[0]-a[0]))/d;
			double r2 = (a[0]-ux)*(a[0]-ux) + (a[1]-uy)*(a[1]-uy);
			// The three vertices lie on the circle, so the 1e-6 slack keeps rounding from failing
			// them; any other point must be on or outside.
			for(int[] p : xy) assertTrue(r2 <= (p[0]-ux)*(p[0]-ux) + (p[1]-uy)*(p[1]-uy) + 1e-6, "empty circle of triangle " + t);
		}
		// The Voronoi diagram is built from the finished triangulation, so it can only be
		// constructed after Compute.
		Voronoi2D voronoi = new Voronoi2D(delauney);
		assertDoesNotThrow(() -> voronoi.ComputeVoronoi(null));
	}

	@Test
	void randomSetsAndRightTriangleGiveFullEmptyCircleTriangulations() {
		// A fixed seed makes the random sets, and so their hull sizes, the same on every run.
		Random random = new Random(5);
		int[][][] sets = {new int[12][], new int[20][], {{0, 0}, {10, 0}, {0, 10}}};
		// Only the first two sets are filled randomly; the third is already the fixed right
		// triangle.
		for(int s=0; s<2; s++) for(int i=0; i<sets[s].length; i++) sets[s][i] = new int[] {random.nextInt(100), random.nextInt(100)};
		// 2n - 2 - h triangles: the random sets are in general position with 7 and 8 points on the hull.
		int[] expected = {15, 30, 1};
		for(int s=0; s<3; s++) {
			int[][] xy = sets[s];
			List<PointI> points = new ArrayList<>();
			for(int[] p : xy) points.add(new Point3DI(p[0], p[1]));
			Delauney2D delauney = new Delauney2D();
			delauney.Compute(points, null);
			// Expected counts follow 2n − 2 − h: 24 − 2 − 7 = 15, 40 − 2 − 8 = 30, and 6 − 2 − 3 =
			// 1.
			assertEquals(expected[s], delauney.getNbTriangle());
			for(int t=0; t<delauney.getNbTriangle(); t++) for(int[] p : xy) {
				// Each row is a vertex moved so that p is the origin, plus its squared length;
				// with coordinates below 100 all the products fit in a long, so the test is exact.
				long[][] m = new long[3][];
				for(int k=0; k<3; k++) {
					long dx = xy[delauney.getTriangle()[t][k]][0]-p[0], dy = xy[delauney.getTriangle()[t][k]][1]-p[1];
					m[k] = new long[] {dx, dy, dx*dx+dy*dy};
				}
				// In-circle determinant, positive for a point inside a counter-clockwise triangle.
				long inCircle = m[0][0]*(m[1][1]*m[2][2]-m[1][2]*m[2][1]) - m[0][1]*(m[1][0]*m[2][2]-m[1][2]*m[2][0]) + m[0][2]*(m[1][0]*m[2][1]-m[1][1]*m[2][0]);
				// Twice the signed area of the triangle: its sign says whether the vertices run
				// counter-clockwise.
				long orientation = (m[1][0]-m[0][0])*(m[2][1]-m[0][1]) - (m[1][1]-m[0][1])*(m[2][0]-m[0][0]);
				// Multiplying by the orientation sign makes the test hold for either vertex order;
				// zero is allowed because the vertices themselves, and the fourth point of a
				// co-circular set, lie on the circle.
				assertTrue(inCircle*Long.signum(orientation) <= 0, "set " + s + ", triangle " + t);
			}
		}
	}
}
