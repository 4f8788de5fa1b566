package geometry.convexhull;

import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;

/**
 * Akl-Toussaint heuristic: the points lying strictly inside the polygon of the extreme points cannot be
 * hull vertices, so they are removed before the hull is computed.
 * With a polygon of 4, the extremes are those in X and Y; with 8, those in X+Y and X-Y are added.
 */
public class AklToussaint
{
	/**
	 * 0 if an earlier call returned early, and never reset here.
	 */
	private final int		Polygon;
	private Coordinates		MaxX=null, MaxXY=null;

	/**
	 * @param polygon 8 for the octagon of the extremes in X, Y, X+Y and X-Y, any other value for the
	 * quadrilateral of the extremes in X and Y.
	 */
	public AklToussaint(int polygon)
	{
		this.Polygon=polygon;
	}

	/**
	 * Removes in place the points strictly inside the polygon of the extreme points. The extreme points
	 * themselves stay in the list, and MaxX and MaxXY return them.
	 * @param points Points to reduce.
	 */
	public void Remove(List<Coordinates> points)
	{
		// Cleared first, so after an empty list both getters return null rather than the extremes
		// of an earlier call.
		MaxX=null; MaxXY=null;
		if(points.isEmpty()) return;

		// Extremes in the directions 0, 45, 90, ... degrees, in turning order. Ties are broken toward
		// the next direction so that each extreme is a vertex, not a point inside an edge.
		int[][]			dirs=(Polygon==8 ? new int[][]{{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1}}
											: new int[][]{{1,0},{0,1},{-1,0},{0,-1}});
		Coordinates[]	ext=new Coordinates[dirs.length];
		for(int d=0;d<dirs.length;d++)
		{
			int[] next=dirs[(d+1)%dirs.length];
			for(Coordinates c:points)
			{
				if(ext[d]==null) { ext[d]=c; continue; }
				// Products in long, so X+Y or X-Y of large int coordinates cannot overflow.
				long v=(long)dirs[d][0]*c.X+(long)dirs[d][1]*c.Y, w=(long)dirs[d][0]*ext[d].X+(long)dirs[d][1]*ext[d].Y;
				if(v>w || (v==w && next[0]*c.X+next[1]*c.Y>next[0]*ext[d].X+next[1]*ext[d].Y)) ext[d]=c;
			}
		}
		// Ties in X go to the largest Y, so both give the same point: Graham measures its angles from
		// this point, which must be a hull vertex of largest X.
		MaxX=ext[0];
		MaxXY=ext[0];

		// Distinct vertices, in order.
		Coordinates[]	poly=new Coordinates[ext.length];
		int				n=0;
		for(Coordinates c:ext)
		{
			// Compares references: consecutive directions that picked the same point, or the last
			// one wrapping back to the first, add one vertex.
			if(n==0 || (c!=poly[n-1] && c!=poly[0])) poly[n++]=c;
		}
		// With fewer than three distinct vertices the polygon has no inside, so nothing is
		// removed.
		if(n<3) return;

		final Coordinates[]	vertices=poly;
		final int			nb=n;
		points.removeIf(p -> Inside(vertices, nb, p));
	}

	/**
	 * True if p is strictly on the inner side of every edge of the polygon, whose vertices turn in the
	 * same direction. A flat polygon contains nothing.
	 */
	private static boolean Inside(Coordinates[] poly, int n, Coordinates p)
	{
		int sign=0;
		for(int i=0;i<n;i++)
		{
			Coordinates	a=poly[i], b=poly[(i+1)%n];
			long		cross=(long)(b.X-a.X)*(p.Y-a.Y)-(long)(b.Y-a.Y)*(p.X-a.X);
			// A vertex gives 0 on its own edges, so the extremes themselves are never removed.
			if(cross==0) return false;
			if(sign==0) sign=(cross>0 ? 1 : -1);
			else if((cross>0 ? 1 : -1)!=sign) return false;
		}
		return true;
	}

	/** @return The number of directions of the polygon, as given to the constructor. */
	public int Polygon()
	{
		return Polygon;
	}

	/** @return The point of largest X (then largest Y) found by the last Remove. */
	public Coordinates MaxX()
	{
		return MaxX;
	}

	/** @return The point of largest X (then largest Y) found by the last Remove. */
	public Coordinates MaxXY()
	{
		return MaxXY;
	}
}
