package obsaVia.delauney;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import mathematics.primitives.pointsTiTi.Point3DI;
import mathematics.primitives.pointsTiTi.PointI;
import obsaVia.voronoi.Voronoi2D;

class Delauney2DTest {

	@Test
	void triangulationThenVoronoi() {
		int[][] xy = {{3, 7}, {41, 5}, {38, 44}, {6, 39}, {20, 18}, {30, 30}};
		List<PointI> points = new ArrayList<>();
		for(int[] p : xy) points.add(new Point3DI(p[0], p[1]));
		Delauney2D delauney = new Delauney2D();
		delauney.Compute(points, null);
		assertEquals(xy.length, points.size());
		// 2n - 2 - h triangles for n points with h on the hull.
		assertEquals(2*6-2-4, delauney.getNbTriangle());
		for(int t=0; t<delauney.getNbTriangle(); t++) {
			int[] tr = delauney.getTriangle()[t];
			double[] a = {xy[tr[0]][0], xy[tr[0]][1]}, b = {xy[tr[1]][0], xy[tr[1]][1]}, c = {xy[tr[2]][0], xy[tr[2]][1]};
			double d = 2*(a[0]*(b[1]-c[1]) + b[0]*(c[1]-a[1]) + c[0]*(a[1]-b[1]));
			double ux = ((a[0]*a[0]+a[1]*a[1])*(b[1]-c[1]) + (b[0]*b[0]+b[1]*b[1])*(c[1]-a[1]) + (c[0]*c[0]+c[1]*c[1])*(a[1]-b[1]))/d;
			double uy = ((a[0]*a[0]+a[1]*a[1])*(c[0]-b[0]) + (b[0]*b[0]+b[1]*b[1])*(a[0]-c[0]) + (c[0]*c[0]+c[1]*c[1])*(b[0]-a[0]))/d;
			double r2 = (a[0]-ux)*(a[0]-ux) + (a[1]-uy)*(a[1]-uy);
			for(int[] p : xy) assertTrue(r2 <= (p[0]-ux)*(p[0]-ux) + (p[1]-uy)*(p[1]-uy) + 1e-6, "empty circle of triangle " + t);
		}
		Voronoi2D voronoi = new Voronoi2D(delauney);
		assertDoesNotThrow(() -> voronoi.ComputeVoronoi(null));
	}
}
