/*
 * Represents a plane in 3D by its equation coefficients A, B, C and D, a normal N, two direction
 * vectors V1 and V2, and a point on the plane, and clips that plane against an axis-aligned box.
 * ComputeEquation derives the coefficients from N and Point, falling back to V1 and V2 when N is
 * near zero. ComputeNormalVector copies the coefficients back into N. FindParallelogram then uses
 * the coefficients, N, V1, V2 and Point to fill the fixed 12-slot Polygone array with the points
 * where the plane crosses the box edges, and nbPoints counts those points.
 */
package mathematics.primitives;

import mathematics.Geometry3D;
import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorDouble;
import mathematics.matriciel.VectorTools;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

public class Plan
{
	private int nbPoints;
	/**
	 * CoefA to CoefD are the plane equation A*x + B*y + C*z + D = 0. Epsilon is 0.0001 after the
	 * default constructor, and ComputeEquation treats N as zero when the sum of its absolute
	 * components is below it.
	 */
	private double CoefA, CoefB, CoefC, CoefD, Surface, Epsilon;
	/**
	 * Holds the intersection points found by FindParallelogram, and only the first nbPoints slots
	 * are meaningful. Both constructors fill all 12 slots with point objects, so setXYZ can be
	 * called on any slot.
	 */
	private Point[] Polygone = new Point3DF[12];

	public Point Point = new Point3DF();
	public Vector V1 = null, V2 = null, N = null;

	public
	Plan()
	{
	V1 = new VectorDouble(new double[]{0,0,0});
	V2 = new VectorDouble(new double[]{0,0,0});
	N = new VectorDouble(new double[]{0,0,0});
	CoefD = CoefC = CoefB = CoefA = 0; nbPoints = 0; Epsilon = 0.0001;
	for(int i=0; i<12; i++) Polygone[i] = new Point3DF();
	}

	/**
	 * Vectors are cloned and every point, including all 12 polygon slots, is a new Point3DF built
	 * from p's point, so the new plan holds no point object of p.
	 */
	public
   Plan(Plan p)
	{
	V1 = p.V1.Clone();
	V2 = p.V2.Clone();
	N = p.N.Clone();
	Point = new Point3DF(p.Point);
	CoefA = p.CoefA; CoefB = p.CoefB; CoefC = p.CoefC; CoefD = p.CoefD;
	nbPoints = p.nbPoints; Epsilon = p.Epsilon; Surface = p.Surface;
	for(int i=0; i<12; i++) Polygone[i] = new Point3DF(p.Polygone[i]);
	}

	/**
	 * A, B and C are taken from N, and D = -(N · Point) so that Point satisfies the equation. When
	 * |Nx|+|Ny|+|Nz| is below Epsilon, N is first replaced by the result of
	 * VectorTools.CrossProduct(V1, V2). Example: N = (0, 0, 2) and Point = (1, 1, 3) give A = 0, B
	 * = 0, C = 2, D = -6, the plane z = 3.
	 */
	public
	void ComputeEquation()
	{
	if((Math.abs(N.get(0))+Math.abs(N.get(1))+Math.abs(N.get(2))) < Epsilon) N = VectorTools.CrossProduct(V1,V2);
	CoefA = N.get(0);
	CoefB = N.get(1);
	CoefC = N.get(2);
	CoefD = -(N.get(0)*Point.get(0)+N.get(1)*Point.get(1)+N.get(2)*Point.get(2));
	}

	/**
	 * Writes A, B and C into the existing N in place, so any holder of a reference to N sees the
	 * change. D and Point are left as they are.
	 */
	public
	void ComputeNormalVector()
	{
	N.set(0,CoefA);
	N.set(1,CoefB);
	N.set(2,CoefC);
	}

	/**
	 * True when the point lies strictly inside the box grown by marge + 0.01 on both sides of
	 * every axis. The extra 0.01 lets points lying exactly on the grown faces pass. Example: a box
	 * from 0 to 100 with marge 10 accepts coordinates in the open range (-10.01, 110.01).
	 */
	private
	boolean CheckPoint(int marge,Point point,Box3D Boite)
	{
	double margep = marge + 0.01;
	
	if(Boite.getMin().get(0)-margep < point.get(0) && point.get(0) < Boite.getMax().get(0)+margep)
		if(Boite.getMin().get(1)-margep < point.get(1) && point.get(1) < Boite.getMax().get(1)+margep)
			if(Boite.getMin().get(2)-margep < point.get(2) && point.get(2) < Boite.getMax().get(2)+margep)
				return true;
	return false;
	}

	/**
	 * Resets nbPoints, then walks the 12 edges of the box grown by a margin and records in
	 * Polygone where the plane meets each edge. An edge whose two ends both satisfy the equation
	 * within 1e-3 adds both ends. Any other edge is treated as a line through its start along its
	 * axis. The intersection returned for that line is kept only if every coordinate exceeds
	 * -1000000 and CheckPoint accepts it. Near-coincident points are merged at the end, so callers
	 * read Polygone[0..nbPoints-1].
	 */
	public
	void FindParallelogram(Box3D boite)
	{
	// A separate Plan carrying the same coefficients, N, V1, V2 and Point is what
	// Geometry3D.IntersectionDroitePlan receives.
	Plan plan = new Plan();
	Point p = new Point3DF(), res = new Point3DF();
	Vector v = new VectorDouble(3);
	double calcul1, calcul2;
	double epsilon = Math.pow(10,-3);
	int i, j, k, max, minx, miny, minz, maxx, maxy, maxz, marge;
	nbPoints = 0;

	plan.setCoefs(CoefA,CoefB,CoefC,CoefD);
	plan.N.set(N.get()); plan.V1.set(V1.get()); plan.V2.set(V2.get());
	plan.Point.setXYZ(Point.get(0),Point.get(1),Point.get(2));

	// Largest box extent, truncated to an int. marge is a tenth of it with integer division, so
	// extents under 10 give a zero margin. Example: a box from (0,0,0) to (100,40,20) gives max
	// 100 and marge 10.
	max = (int)Math.max(boite.getMax().get(0)-boite.getMin().get(0), Math.max(boite.getMax().get(1)-boite.getMin().get(1), boite.getMax().get(2)-boite.getMin().get(2)));

	marge = max/10;
	// Bounds are rounded by adding 0.5 and truncating, which gives the nearest integer for
	// non-negative values and truncation toward zero for negative ones, and then pushed out by
	// marge. Continuing the example, the grown box spans -10..110, -10..50 and -10..30.
	minx = (int)(boite.getMin().get(0)+0.5)-marge; miny = (int)(boite.getMin().get(1)+0.5)-marge; minz = (int)(boite.getMin().get(2)+0.5)-marge;
	maxx = (int)(boite.getMax().get(0)+0.5)+marge; maxy = (int)(boite.getMax().get(1)+0.5)+marge; maxz = (int)(boite.getMax().get(2)+0.5)+marge;

	// Each block fixes an edge start p and an axis direction v. calcul1 and calcul2 are the
	// equation values at the edge's two ends, and an absolute sum below epsilon means the whole
	// edge lies in the plane. This block is the edge along y at x = minx, z = minz.
	v.set(0,0); v.set(1,1); v.set(2,0); p.setXYZ(minx,miny,minz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*p.get(0)+CoefB*maxy+CoefC*p.get(2)+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(p.get(0),maxy,p.get(2)); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	// Edge along x at y = maxy, z = minz; this and the next two blocks finish the edges of the
	// bottom face z = minz.
	v.set(0,1); v.set(1,0); v.set(2,0); p.setXYZ(minx,maxy,minz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*maxx+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(maxx,p.get(1),p.get(2)); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	v.set(0,0); v.set(1,1); v.set(2,0); p.setXYZ(maxx,miny,minz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*p.get(0)+CoefB*maxy+CoefC*p.get(2)+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(p.get(0),maxy,p.get(2)); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	v.set(0,1); v.set(1,0); v.set(2,0); p.setXYZ(minx,miny,minz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*maxx+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(maxx,p.get(1),p.get(2)); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	// The four vertical edges along z start at the bottom corners in the order (minx,maxy),
	// (maxx,maxy), (maxx,miny), (minx,miny).
	v.set(0,0); v.set(1,0); v.set(2,1); p.setXYZ(minx,maxy,minz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*maxz+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),maxz); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	v.set(0,0); v.set(1,0); v.set(2,1); p.setXYZ(maxx,maxy,minz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*maxz+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),maxz); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	v.set(0,0); v.set(1,0); v.set(2,1); p.setXYZ(maxx,miny,minz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*maxz+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),maxz); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	v.set(0,0); v.set(1,0); v.set(2,1); p.setXYZ(minx,miny,minz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*maxz+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),maxz); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	// The last four blocks repeat the bottom-face edges on the top face z = maxz.
	v.set(0,0); v.set(1,1); v.set(2,0); p.setXYZ(minx,miny,maxz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*p.get(0)+CoefB*maxy+CoefC*p.get(2)+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(p.get(0),maxy,p.get(2)); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	v.set(0,1); v.set(1,0); v.set(2,0); p.setXYZ(minx,maxy,maxz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*maxx+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(maxx,p.get(1),p.get(2)); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	v.set(0,0); v.set(1,1); v.set(2,0); p.setXYZ(maxx,miny,maxz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*p.get(0)+CoefB*maxy+CoefC*p.get(2)+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(p.get(0),maxy,p.get(2)); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	v.set(0,1); v.set(1,0); v.set(2,0); p.setXYZ(minx,miny,maxz);
	calcul1 = CoefA*p.get(0)+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	calcul2 = CoefA*maxx+CoefB*p.get(1)+CoefC*p.get(2)+CoefD;
	if(Math.abs(calcul1)+Math.abs(calcul2) < epsilon) { Polygone[nbPoints++].setXYZ(p.get(0),p.get(1),p.get(2)); Polygone[nbPoints++].setXYZ(maxx,p.get(1),p.get(2)); }
	else { res = Geometry3D.IntersectionDroitePlan(plan, p, v); if(res.get(0) > -1000000 && res.get(1) > -1000000 && res.get(2) > -1000000 && CheckPoint(marge,res,boite)) { Polygone[nbPoints++].setXYZ(res.get(0),res.get(1),res.get(2)); } }

	/* suppression des points distincts trop proches pour des raisons de precision numerique */ 
	for(i=0; i<nbPoints-1; i++)
		for(j=i+1; j<nbPoints; j++)
			if(Math.abs(Polygone[i].get(0)-Polygone[j].get(0)) < 40*epsilon && Math.abs(Polygone[i].get(1)-Polygone[j].get(1)) < 40*epsilon && Math.abs(Polygone[i].get(2)-Polygone[j].get(2)) < 40*epsilon)
			   {
			   // Shifting down keeps the kept points packed at the front, and j-- rechecks the
			   // slot that now holds the next point; the removed point object is moved to the
			   // array slot left at the end.
			   Point removed = Polygone[j];
			   // Points within 0.04 (40 * epsilon) of an earlier point on every axis count as
			   // duplicates. The earlier point always stays, so the survivors keep the order in
			   // which they were found.
			   for(k = j+1; k < nbPoints; k++) Polygone[k-1] = Polygone[k];
			   Polygone[nbPoints-1] = removed; nbPoints--; j--;
			   }
	}

	public
	double getCoefA()
	{
	return CoefA;
	}

	public
	double getCoefB()
	{
	return CoefB;
	}

	public
	double getCoefC()
	{
	return CoefC;
	}

	public
	double getCoefD()
	{
	return CoefD;
	}

	/**
	 * Only stores the four coefficients; N and Point are not updated, so call ComputeNormalVector
	 * afterwards when N must match.
	 */
	public
	void setCoefs(double CoefA, double CoefB, double CoefC, double CoefD)
	{
	this.CoefA = CoefA;
	this.CoefB = CoefB;
	this.CoefC = CoefC;
	this.CoefD = CoefD;
	}

	public
	double getSurface()
	{
	return Surface;
	}

	/**
	 * Returns a new Plan built by the copy constructor.
	 */
	public
	Plan Clone()
	{
	return (new Plan(this));
	}

	}
