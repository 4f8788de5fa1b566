package geometry.convexhull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

/**
 * 3D convex hull of integer points by the QuickHull algorithm. The faces are triangles, and every
 * computation is done in integers, so coplanar points never break the hull.
 * The volume is measured in voxels, as the voxels whose centre lies inside or on the hull, so it can
 * be compared with the volume of the object.
 */
public class QuickHull3D
{
	private long[][]	Points=null;
	private List<Face>	Faces=new ArrayList<Face>();
	private double		Volume=0.0;

	private static class Face
	{
		int			a, b, c;
		/**
		 * Normal (b-a)×(c-a) and offset d. Distance is positive on the normal's side and scaled by
		 * the normal's length. For a (0,0,0), b (1,0,0), c (0,1,0) and q (0,0,2): n=(0,0,1), d=0,
		 * so the Distance is 2.
		 */
		long		nx, ny, nz, d;
		boolean		dead=false;
		List<Integer>	outside=new ArrayList<Integer>();

		Face(long[][] p, int a, int b, int c)
		{
			this.a=a; this.b=b; this.c=c;
			long ux=p[b][0]-p[a][0], uy=p[b][1]-p[a][1], uz=p[b][2]-p[a][2];
			long vx=p[c][0]-p[a][0], vy=p[c][1]-p[a][1], vz=p[c][2]-p[a][2];
			nx=uy*vz-uz*vy; ny=uz*vx-ux*vz; nz=ux*vy-uy*vx;
			d=nx*p[a][0]+ny*p[a][1]+nz*p[a][2];
		}
		long Distance(long[] q)
		{
			return nx*q[0]+ny*q[1]+nz*q[2]-d;
		}
	}

	public QuickHull3D()
	{
	}

	/**
	 * Computes the hull of the points.
	 * @param surface Points, usually the surface voxels of an object.
	 * @param AklToussaint If true, the points inside the hull of the extreme points in 14 directions
	 * (axes and diagonals) are dropped first.
	 */
	public void Compute(CoordinatesManager surface, boolean AklToussaint)
	{
		List<Coordinates>	list=surface.Points();
		long[][]			pts=new long[list.size()][];
		int					n=0;
		for(Coordinates c:list) pts[n++]=new long[]{c.X, c.Y, c.Z};

		// Filtering needs more than 4 points.
		if(AklToussaint && 4<pts.length)
		{
			int[][]			dirs={{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1},
								{1,1,1},{1,1,-1},{1,-1,1},{1,-1,-1},{-1,1,1},{-1,1,-1},{-1,-1,1},{-1,-1,-1}};
			List<long[]>	ext=new ArrayList<long[]>();
			for(int[] dir:dirs)
			{
				long[] best=pts[0];
				for(long[] p:pts) if(dir[0]*p[0]+dir[1]*p[1]+dir[2]*p[2]>dir[0]*best[0]+dir[1]*best[1]+dir[2]*best[2]) best=p;
				// List.contains compares arrays by reference, so a point chosen for two directions
				// is added once.
				if(!ext.contains(best)) ext.add(best);
			}
			List<Face> box=Hull(ext.toArray(new long[0][]));
			// An empty box, which comes from fewer than 4 or coplanar extremes, skips the
			// filtering.
			if(!box.isEmpty())
			{
				List<long[]> kept=new ArrayList<long[]>();
				for(long[] p:pts)
				{
					boolean inside=true;
					// Only points strictly below every face are dropped. Points on the box surface
					// stay.
					for(Face f:box) if(0<=f.Distance(p)) { inside=false; break; }
					if(!inside) kept.add(p);
				}
				pts=kept.toArray(new long[0][]);
			}
		}
		Points=pts;
		Faces=Hull(Points);
		Volume=0.0;
	}

	/**
	 * Builds the hull of the points. Returns no face when the points are fewer than 4 or coplanar.
	 */
	private static List<Face> Hull(long[][] p)
	{
		List<Face>	faces=new ArrayList<Face>();
		if(p.length<4) return faces;

		// Initial tetrahedron: the two extremes in X, the point farthest from their line, then the
		// point farthest from their plane.
		int i0=0, i1=0, i2=-1, i3=-1;
		for(int i=1;i<p.length;i++)
		{
			// i0 and i1 are the lexicographic minimum and maximum of (x, y, z).
			if(p[i][0]<p[i0][0] || (p[i][0]==p[i0][0] && (p[i][1]<p[i0][1] || (p[i][1]==p[i0][1] && p[i][2]<p[i0][2])))) i0=i;
			if(p[i][0]>p[i1][0] || (p[i][0]==p[i1][0] && (p[i][1]>p[i1][1] || (p[i][1]==p[i1][1] && p[i][2]>p[i1][2])))) i1=i;
		}
		if(i0==i1 || Same(p[i0], p[i1])) return faces;
		long best=0;
		for(int i=0;i<p.length;i++)
		{
			long ux=p[i1][0]-p[i0][0], uy=p[i1][1]-p[i0][1], uz=p[i1][2]-p[i0][2];
			long vx=p[i][0]-p[i0][0], vy=p[i][1]-p[i0][1], vz=p[i][2]-p[i0][2];
			long cx=uy*vz-uz*vy, cy=uz*vx-ux*vz, cz=ux*vy-uy*vx;
			// Squared length of the cross product, which is zero for a point on the line. If every
			// point lies on it, i2 stays -1.
			long v=cx*cx+cy*cy+cz*cz;
			if(v>best) { best=v; i2=i; }
		}
		if(i2<0) return faces;
		Face base=new Face(p, i0, i1, i2);
		best=0;
		for(int i=0;i<p.length;i++)
		{
			long v=Math.abs(base.Distance(p[i]));
			if(v>best) { best=v; i3=i; }
		}
		if(i3<0) return faces;
		// Turns the base so that i3 lies below it. The three other faces then also point outward.
		if(0<base.Distance(p[i3])) base=new Face(p, i0, i2, i1);

		// The key a*N+b stands for the directed edge from a to b. Each edge sits in two faces in
		// opposite directions, so the neighbour across a to b is stored under b*N+a. With N=10,
		// edge 3 to 7 is key 37 and its neighbour is key 73.
		Map<Long,Face>	edges=new HashMap<Long,Face>();
		long			N=p.length;
		Face[]			start={base, new Face(p, base.a, base.c, i3), new Face(p, base.c, base.b, i3), new Face(p, base.b, base.a, i3)};
		for(Face f:start) { faces.add(f); Link(edges, f, N); }

		// Each remaining point goes to the first face it lies above.
		for(int i=0;i<p.length;i++)
		{
			if(i==i0 || i==i1 || i==i2 || i==i3) continue;
			// Points above no face are inside the tetrahedron and are dropped.
			for(Face f:start) if(0<f.Distance(p[i])) { f.outside.add(i); break; }
		}

		Deque<Face> todo=new ArrayDeque<Face>(faces);
		while(!todo.isEmpty())
		{
			Face face=todo.pop();
			if(face.dead || face.outside.isEmpty()) continue;

			// The point farthest above the face is added to the hull.
			int eye=face.outside.get(0);
			for(int i:face.outside) if(face.Distance(p[i])>face.Distance(p[eye])) eye=i;

			// Faces seen from the eye, reached through their neighbours; the horizon is made of the
			// edges between a seen face and a hidden one, kept in the seen face's turning order.
			List<Face>		visible=new ArrayList<Face>();
			List<int[]>		horizon=new ArrayList<int[]>();
			Deque<Face>		stack=new ArrayDeque<Face>();
			face.dead=true; stack.push(face);
			while(!stack.isEmpty())
			{
				Face f=stack.pop();
				visible.add(f);
				int[][] fe={{f.a, f.b}, {f.b, f.c}, {f.c, f.a}};
				for(int[] e:fe)
				{
					Face g=edges.get(e[1]*N+e[0]);
					if(g.dead) continue;
					// A face with the eye on its plane is kept, so coplanar points never make a
					// face vanish.
					if(0<g.Distance(p[eye])) { g.dead=true; stack.push(g); }
					else horizon.add(e);
				}
			}
			List<Integer> orphans=new ArrayList<Integer>();
			for(Face f:visible)
			{
				orphans.addAll(f.outside);
				f.outside.clear();
				// The new faces reuse the horizon edges in the same direction and replace these
				// keys.
				edges.remove(f.a*N+f.b); edges.remove(f.b*N+f.c); edges.remove(f.c*N+f.a);
			}
			List<Face> created=new ArrayList<Face>();
			for(int[] e:horizon)
			{
				Face f=new Face(p, e[0], e[1], eye);
				created.add(f); faces.add(f); Link(edges, f, N);
			}
			for(int i:orphans)
			{
				if(i==eye) continue;
				// Orphans above no new face are inside and are dropped.
				for(Face f:created) if(0<f.Distance(p[i])) { f.outside.add(i); break; }
			}
			for(Face f:created) if(!f.outside.isEmpty()) todo.push(f);
		}
		// Dead faces stay in the list during the loop and are removed only here.
		faces.removeIf(f -> f.dead);
		return faces;
	}

	private static boolean Same(long[] u, long[] v)
	{
		return u[0]==v[0] && u[1]==v[1] && u[2]==v[2];
	}

	private static void Link(Map<Long,Face> edges, Face f, long N)
	{
		edges.put(f.a*N+f.b, f); edges.put(f.b*N+f.c, f); edges.put(f.c*N+f.a, f);
	}

	/**
	 * Measures the volume of the hull computed last, as the number of voxels whose centre lies inside
	 * or on it.
	 * @param barycentre A point inside the object, which sets the inner side of every face.
	 */
	public void ComputeProperties(Coordinate barycentre)
	{
		Volume=0.0;
		if(Faces.isEmpty()) return;

		long		minx=Long.MAX_VALUE, maxx=Long.MIN_VALUE, miny=Long.MAX_VALUE, maxy=Long.MIN_VALUE, minz=Long.MAX_VALUE, maxz=Long.MIN_VALUE;
		for(Face f:Faces)
		{
			for(int v:new int[]{f.a, f.b, f.c})
			{
				minx=Math.min(minx, Points[v][0]); maxx=Math.max(maxx, Points[v][0]);
				miny=Math.min(miny, Points[v][1]); maxy=Math.max(maxy, Points[v][1]);
				minz=Math.min(minz, Points[v][2]); maxz=Math.max(maxz, Points[v][2]);
			}
		}
		// Planes as n.p <= d, turned so that the barycentre is on the inner side.
		long[][] planes=new long[Faces.size()][];
		int k=0;
		for(Face f:Faces)
		{
			boolean flip=(f.nx*barycentre.X+f.ny*barycentre.Y+f.nz*barycentre.Z>f.d);
			planes[k++]=(flip ? new long[]{-f.nx, -f.ny, -f.nz, -f.d} : new long[]{f.nx, f.ny, f.nz, f.d});
		}

		// For each column (x, y), the planes bound z to one interval.
		long count=0;
		for(long x=minx;x<=maxx;x++)
		{
			for(long y=miny;y<=maxy;y++)
			{
				long lo=minz, hi=maxz;
				for(long[] pl:planes)
				{
					long rhs=pl[3]-pl[0]*x-pl[1]*y;
					// Integer bounds: 2z ≤ 5 gives z ≤ 2, and -2z ≤ 5 gives z ≥ -2, the floor and
					// ceiling of ±2.5.
					if(pl[2]>0) hi=Math.min(hi, Math.floorDiv(rhs, pl[2]));
					else if(pl[2]<0) lo=Math.max(lo, -Math.floorDiv(rhs, -pl[2]));
					else if(rhs<0) { hi=lo-1; break; }
					if(hi<lo) break;
				}
				if(lo<=hi) count+=hi-lo+1;
			}
		}
		Volume=count;
	}

	/**
	 * @return The volume in voxels measured by the last ComputeProperties, 0 if the points were fewer
	 * than 4 or coplanar.
	 */
	public double Volume()
	{
		return Volume;
	}
}
