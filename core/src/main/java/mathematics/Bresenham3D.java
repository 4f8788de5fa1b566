package mathematics;

import java.util.ArrayList;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.PointI;
import mathematics.primitives.pointsTiTi.PointIntND;

/**
 * Bresenham3D walks the 26-connected digital line between two voxels, with one integer error
 * accumulator per minor axis. The start point comes first and both ends are included.
 */
public final class Bresenham3D
{
	/**
	 * @return the max(|dx|,|dy|,|dz|)+1 voxels of the line, from (x0,y0,z0) to (x1,y1,z1).
	 */
	public static List<Coordinates> Coordinates(int x0, int y0, int z0, int x1, int y1, int z1)
	{
		// p holds the coordinates, d the absolute spans and inc the steps, indexed x, y, z.
		int[] p = {x0, y0, z0};
		int[] d = {Math.abs(x1 - x0), Math.abs(y1 - y0), Math.abs(z1 - z0)};
		int[] inc = {x1 > x0 ? 1 : -1, y1 > y0 ? 1 : -1, z1 > z0 ? 1 : -1};
		// m is the major axis, a and b the two minor ones; each accumulator starts at half the
		// major span, as in the 2-D walk.
		int m = (d[0] >= d[1] && d[0] >= d[2]) ? 0 : (d[1] >= d[2] ? 1 : 2);
		// a and b are the two axes after m in cyclic order; for example m = 1 gives a = 2 and b =
		// 0.
		int a = (m + 1) % 3, b = (m + 2) % 3;
		int cumula = d[m] / 2, cumulb = d[m] / 2;
		List<Coordinates> list = new ArrayList<Coordinates>(d[m] + 1);
		list.add(new Coordinates(p[0], p[1], p[2]));
		// Each step moves the major axis once and each minor axis at most once, so consecutive
		// voxels are 26-neighbours.
		for (int i = 1; i <= d[m]; i++)
		{
			p[m] += inc[m];
			// The two minor accumulators are independent, and because d[a] and d[b] are at most
			// d[m], each minor axis moves exactly its own span over the walk.
			cumula += d[a];
			if (cumula >= d[m])
			{
				cumula -= d[m];
				p[a] += inc[a];
			}
			cumulb += d[b];
			if (cumulb >= d[m])
			{
				cumulb -= d[m];
				p[b] += inc[b];
			}
			list.add(new Coordinates(p[0], p[1], p[2]));
		}
		return list;
	}

	/**
	 * Same line as Coordinates, as 3-D points.
	 */
	public static List<PointI> DrawList(int x0, int y0, int z0, int x1, int y1, int z1)
	{
		List<PointI> list = new ArrayList<PointI>();
		for (Coordinates c : Coordinates(x0, y0, z0, x1, y1, z1))
			list.add(new PointIntND(c.X, c.Y, c.Z));
		return list;
	}
}
