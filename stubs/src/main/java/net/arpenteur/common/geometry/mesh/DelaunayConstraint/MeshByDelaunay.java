/*
 * Stands in for net.arpenteur.common.geometry.mesh.DelaunayConstraint.MeshByDelaunay of the Arpenteur
 * photogrammetry library, which no registry serves. Only what geometry.delauney.Delauney3D uses: the
 * constructor, which builds the 3D Delaunay tetrahedralisation of the points (Bowyer-Watson: each point
 * removes the tetrahedra whose circumscribed sphere contains it and is joined to the faces of the hole).
 */
package net.arpenteur.common.geometry.mesh.DelaunayConstraint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.arpenteur.common.geometry.primitive.point.Pt;
import net.arpenteur.common.manager.PointManager;

public class MeshByDelaunay {

	/** Tetrahedra, as four indices in the points of the manager. */
	public final List<int[]> Tetrahedra = new ArrayList<>();

	public MeshByDelaunay(PointManager manager) {
		int n = manager.points.size();
		if (n < 4) return;

		// Points, then the four corners of a tetrahedron that holds them all.
		double[][] p = new double[n + 4][];
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			Pt q = manager.points.get(i);
			p[i] = new double[] { q.x, q.y, q.z };
			for (double v : p[i]) { min = Math.min(min, v); max = Math.max(max, v); }
		}
		double c = (min + max) / 2.0, r = 100.0 * (max - min + 1.0);
		p[n] = new double[] { c - r, c - r, c - r };
		p[n + 1] = new double[] { c + 3 * r, c - r, c - r };
		p[n + 2] = new double[] { c - r, c + 3 * r, c - r };
		p[n + 3] = new double[] { c - r, c - r, c + 3 * r };

		List<int[]> tets = new ArrayList<>();
		tets.add(Oriented(p, new int[] { n, n + 1, n + 2, n + 3 }));
		for (int i = 0; i < n; i++) {
			List<int[]> kept = new ArrayList<>();
			Map<String, int[]> faces = new HashMap<>();
			for (int[] t : tets) {
				if (InSphere(p, t, p[i]) > 0) {
					// A face shared by two removed tetrahedra is inside the hole and goes away.
					for (int[] f : new int[][] { { t[0], t[1], t[2] }, { t[0], t[1], t[3] }, { t[0], t[2], t[3] }, { t[1], t[2], t[3] } }) {
						int[] s = f.clone();
						java.util.Arrays.sort(s);
						String key = s[0] + "," + s[1] + "," + s[2];
						if (faces.remove(key) == null) faces.put(key, f);
					}
				} else kept.add(t);
			}
			for (int[] f : faces.values()) kept.add(Oriented(p, new int[] { f[0], f[1], f[2], i }));
			tets = kept;
		}
		for (int[] t : tets)
			if (t[0] < n && t[1] < n && t[2] < n && t[3] < n && Orientation(p, t) != 0) Tetrahedra.add(t);
	}

	/** Six times the signed volume of the tetrahedron. */
	private static double Orientation(double[][] p, int[] t) {
		double[] a = p[t[0]], b = p[t[1]], c = p[t[2]], d = p[t[3]];
		double ax = b[0] - a[0], ay = b[1] - a[1], az = b[2] - a[2];
		double bx = c[0] - a[0], by = c[1] - a[1], bz = c[2] - a[2];
		double cx = d[0] - a[0], cy = d[1] - a[1], cz = d[2] - a[2];
		return ax * (by * cz - bz * cy) - ay * (bx * cz - bz * cx) + az * (bx * cy - by * cx);
	}

	/** Swaps two vertices if needed so that the orientation is positive. */
	private static int[] Oriented(double[][] p, int[] t) {
		if (Orientation(p, t) < 0) { int s = t[0]; t[0] = t[1]; t[1] = s; }
		return t;
	}

	/** Positive when q lies strictly inside the sphere through the four vertices of a positive tetrahedron. */
	private static double InSphere(double[][] p, int[] t, double[] q) {
		double[][] m = new double[4][4];
		for (int i = 0; i < 4; i++) {
			double x = p[t[i]][0] - q[0], y = p[t[i]][1] - q[1], z = p[t[i]][2] - q[2];
			m[i] = new double[] { x, y, z, x * x + y * y + z * z };
		}
		double det = 0.0;
		for (int j = 0; j < 4; j++) {
			double minor = Det3(m, j);
			det += ((j % 2 == 0) ? -minor : minor) * m[0][j];
		}
		return det;
	}

	/** Determinant of rows 1 to 3 of m without column col. */
	private static double Det3(double[][] m, int col) {
		double[][] s = new double[3][3];
		for (int i = 1; i < 4; i++)
			for (int j = 0, k = 0; j < 4; j++)
				if (j != col) s[i - 1][k++] = m[i][j];
		return s[0][0] * (s[1][1] * s[2][2] - s[1][2] * s[2][1]) - s[0][1] * (s[1][0] * s[2][2] - s[1][2] * s[2][0])
				+ s[0][2] * (s[1][0] * s[2][1] - s[1][1] * s[2][0]);
	}
}
