package mathematics;

import mathematics.matriciel.Vector;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.LineSegment;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DI;
import mathematics.primitives.pointsTiTi.PointI;
import mathematics.primitives.pointsTiTi.PointND;

/**
 * Static 2D geometry helpers over several point types; the integer overloads (PointI, Coordinates)
 * do their arithmetic in int, the Coordinate overloads in double.
 */
public final class Geometry2D
{
	/**
	 * Compute the angle of three Point.
	 * 
	 * @param B
	 *            the first point
	 * @param A
	 *            the vertex of the angle
	 * @param C
	 *            the second point
	 * @param Degres
	 *            the unit of measurement
	 */
	public static double AngleBAC(final Point B, final Point A,
	final Point C, final boolean Degres)
	{
		Metric distances = new Euclidian();
		
		// Calcul de la distance AB
		final double AB = distances.Distance(A, B);

		// Calcul de la distance AC
		final double AC = distances.Distance(A, C);
		distances = null;

		// Calcul de l'angle BAC
		double angle = Math
		.acos(((B.getX() - A.getX()) * (C.getX() - A.getX()) + (B.getY() - A.getY()) * (C.getY() - A.getY())) / (AB * AC));

		// Donnez le bon repere au vecteur
		if ((B.getX() - A.getX()) * (C.getY() - A.getY()) - (B.getY() - A.getY()) * (C.getX() - A.getX()) >= 0)
			angle = 2 * Math.PI - angle;

		// The final value is measured from the opposite side of the full turn: radians give 2*PI
		// minus angle, degrees give 360 minus the same angle, so both branches describe the same
		// result.
		return (Degres) ? (360 - ((angle * 180) / Math.PI)) : (2 * Math.PI - angle);
	}

	/**
	 * Compute the angle BAC.
	 * 
	 * @return The angle BAC.
	 */
	public static double AngleBAC(final PointI B, final PointI A,
	final PointI C, final boolean Degres)
	{
		Metric distances = new Euclidian();
		
		// Calcul de la distance AB
		final double AB = distances.Distance(A, B);

		// Calcul de la distance AC
		final double AC = distances.Distance(A, C);
		distances = null;

		// Calcul de l'angle BAC
		double angle = Math
		.acos(((double) (B.getX() - A.getX()) * (C.getX() - A.getX()) + (double) (B.getY() - A.getY()) * (C.getY() - A.getY())) / (AB * AC));

		// Donnez le bon repere au vecteur
		if ((double) (B.getX() - A.getX()) * (C.getY() - A.getY()) - (double) (B.getY() - A.getY()) * (C.getX() - A.getX()) >= 0)
			angle = 2 * Math.PI - angle;

		return (Degres) ? (360 - ((angle * 180) / Math.PI)) : (2 * Math.PI - angle);
	}

	/**
	 * Compute the angle BAC.
	 * 
	 * @return The angle BAC.
	 */
	public static double AngleBAC(final PointI B, final Point A,
	final PointI C, final boolean Degres)
	{
		Metric distances = new Euclidian();
		// A is a floating Point while B and C are integer, so the distances are taken on raw
		// coordinates with z fixed at 0, which keeps this a planar angle.
		double AB = distances.Distance(B.getX(), B.getY(), 0, A.getX(), A.getY(), 0);
		double AC = distances.Distance(C.getX(), C.getY(), 0, A.getX(), A.getY(), 0);
		distances = null;
		
		double[] VAB = new double[2];
		double[] VAC = new double[2];

		VAB[0] = B.getX() - A.getX();
		VAB[1] = B.getY() - A.getY();

		VAC[0] = C.getX() - A.getX();
		VAC[1] = C.getY() - A.getY();

		double angle = Math.acos((VAB[0]
		                              * VAC[0] + VAB[1] * VAC[1])
		                              / (AB * AC));

		// The sign of the cross product of VAB and VAC tells on which side of AB the point C lies.
		if (VAB[0] * VAC[1] - VAB[1] * VAC[0] >= 0)
			angle = 2 * Math.PI - angle;

		if (Degres)
			return 360 - angle * 180 / Math.PI;
		else
			return 2 * Math.PI - angle;
	}

	/**
	 * Compute the angle BAC.
	 * 
	 * @return The angle BAC.
	 */
	public static double AngleBAC(final Coordinate B, final Coordinate A,
	final Coordinate C, final boolean Degres)
	{
		Metric distances = new Euclidian();
		
		// Calcul de la distance AB
		final double AB = distances.Distance(A, B);

		// Calcul de la distance AC
		final double AC = distances.Distance(A, C);
		distances = null;

		// Calcul de l'angle BAC
		double angle = Math
		.acos(((B.X - A.X) * (C.X - A.X)
		+ (B.Y - A.Y) * (C.Y - A.Y)) / (AB * AC));

		// Donnez le bon repere au vecteur
		if ((B.X - A.X) * (C.Y - A.Y) - (B.Y - A.Y) * (C.X - A.X) >= 0)
			angle = 2 * Math.PI - angle;

		return (Degres) ? (360 - ((angle * 180) / Math.PI)) : (2 * Math.PI - angle);
	}

	/**
	 * Compute the angle BAC.
	 * 
	 * @return The angle BAC.
	 */
	public static double AngleBAC(final Coordinates B, final Coordinates A,
	final Coordinates C, final boolean Degres)
	{
		Metric distances = new Euclidian();
		double AB = distances.Distance(A, B);
		double AC = distances.Distance(A, C);
		distances = null;

		double angle = Math
		.acos(((double) (B.X - A.X)
		* (C.X - A.X) + (double) (B.Y - A.Y) * (C.Y - A.Y))
		/ (AB * AC));

		// Donnez le bon repere au vecteur
		if ((double) (B.X - A.X) * (C.Y - A.Y) - (double) (B.Y - A.Y) * (C.X - A.X) >= 0)
			angle = 2 * Math.PI - angle;

		if (Degres)
			return 360 - ((angle * 180) / Math.PI);
		else
			return 2 * Math.PI - angle;
	}

	/**
	 * Compute the angle BAC.
	 * 
	 * @return The angle BAC.
	 */
	public static double AngleBAC(final Coordinates B, final Coordinate A,
	final Coordinates C, final boolean Degres)
	{
		Metric distances = new Euclidian();
		// Mixed integer and double inputs are passed as raw coordinates, and z is forced to 0 so
		// that only the plane is measured.
		double AB = distances.Distance(B.X, B.Y, 0, A.X, A.Y, 0);
		double AC = distances.Distance(C.X, C.Y, 0, A.X, A.Y, 0);
		distances = null;
		
		double[] VAB = new double[2];
		double[] VAC = new double[2];

		VAB[0] = B.X - A.X;
		VAB[1] = B.Y - A.Y;

		VAC[0] = C.X - A.X;
		VAC[1] = C.Y - A.Y;

		double angle = Math.acos((VAB[0]
		                              * VAC[0] + VAB[1] * VAC[1])
		                              / (AB * AC));

		if (VAB[0] * VAC[1] - VAB[1] * VAC[0] >= 0)
			angle = 2 * Math.PI - angle;

		if (Degres)
			return 360 - angle * 180 / Math.PI;
		else
			return 2 * Math.PI - angle;
	}

	/**
	 * Compute the determinant between two vector OP et OQ.
	 * 
	 * @param O
	 *            the base point
	 * @param P
	 *            the first vector
	 * @param Q
	 *            the second vector
	 * @see TurnLeft
	 * @see TurnRight
	 */
	public static int Determinant(final PointI O, final PointI P, final PointI Q)
	{
		final int x = P.getX() - O.getX();
		final int y = P.getY() - O.getY();
		final int z = Q.getX() - O.getX();
		final int t = Q.getY() - O.getY();

		// This is the z component of the cross product OP x OQ, i.e. twice the signed area of
		// triangle OPQ. For example, O=(0,0), P=(1,0), Q=(0,1) gives 1*1-0*0=1, which is positive
		// for a counter-clockwise turn. The int products can overflow for large coordinates.
		return x * t - y * z;
	}

	/**
	 * Compute the determinant between two vector P1P2 et P3P4.
	 * 
	 * @param p1
	 * 		the base point first vector
	 * @param p2
	 * 		the end point first vector
	 * @param p3
	 * 		the base point second vector
	 * @param p4
	 * 		the end point second vector
	 * @see TurnLeft
	 * @see TurnRight
	 */
	public static int Determinant(final PointI p1, final PointI p2, final PointI p3, final PointI p4)
	{
		final PointI v1 = new Point3DI(p2.getX() - p1.getX(), p2.getY() - p1.getY());
		final PointI v2 = new Point3DI(p4.getX() - p3.getX(), p4.getY() - p3.getY());
		// Point3DI is used only as a holder for the two difference vectors; the sign convention
		// matches the three-point form when p1 equals p3.
		return v1.getX()*v2.getY() - v1.getY()*v2.getX();
	}
	
	/**
	 * Compute the determinant between two vector OP et OQ.
	 * 
	 * @param O
	 *            the base point
	 * @param P
	 *            the first vector
	 * @param Q
	 *            the second vector
	 * @see TurnLeft
	 * @see TurnRight
	 */
	public static int Determinant(final Coordinates O, final Coordinates P, final Coordinates Q)
	{
		final int x = P.X - O.X;
		final int y = P.Y - O.Y;
		final int z = Q.X - O.X;
		final int t = Q.Y - O.Y;

		return x * t - y * z;
	}
	
	/**
	 * Compute the determinant between two vector P1P2 et P3P4.
	 * 
	 * @param p1
	 * 		the base point first vector
	 * @param p2
	 * 		the end point first vector
	 * @param p3
	 * 		the base point second vector
	 * @param p4
	 * 		the end point second vector
	 * @see TurnLeft
	 * @see TurnRight
	 */
	public static int Determinant(final Coordinates p1, final Coordinates p2, final Coordinates p3, final Coordinates p4)
	{
		final PointI v1 = new Point3DI(p2.X - p1.X, p2.Y - p1.Y);
		final PointI v2 = new Point3DI(p4.X - p3.X, p4.Y - p3.Y);
		return v1.getX()*v2.getY() - v1.getY()*v2.getX();
	}
	
	/**
	 * Determine whether the angle from OP vector to OQ vector turn to left or not.
	 * 
	 * @param O
	 *            the base point
	 * @param P
	 *            the first vector
	 * @param Q
	 *            the second vector
	 */
	public static boolean TurnLeft(final PointI O, final PointI P, final PointI Q)
	{
		// A result of zero (collinear points) is neither left nor right, so TurnLeft and TurnRight
		// can both be false.
		return Determinant(O, P, Q) > 0;
	}

	/**
	 * Determine whether the angle from OP vector to OQ vector turn to left or not.
	 * 
	 * @param O
	 *            the base point
	 * @param P
	 *            the first vector
	 * @param Q
	 *            the second vector
	 */
	public static boolean TurnLeft(final Coordinates O, final Coordinates P, final Coordinates Q)
	{
		return Determinant(O, P, Q) > 0;
	}

	/**
	 * Determine whether the angle from OP vector to OQ vector turn to right or not.
	 * 
	 * @param O
	 *            the base point
	 * @param P
	 *            the first vector
	 * @param Q
	 *            the second vector
	 */
	public static boolean TurnRight(final PointI O, final PointI P, final PointI Q)
	{
		return Determinant(O, P, Q) < 0;
	}

	/**
	 * Determine whether the angle from OP vector to OQ vector turn to right or not.
	 * 
	 * @param O
	 *            the base point
	 * @param P
	 *            the first vector
	 * @param Q
	 *            the second vector
	 */
	public static boolean TurnRight(final Coordinates O, final Coordinates P, final Coordinates Q)
	{
		return Determinant(O, P, Q) < 0;
	}

	/**
	 * Compute the intersection point of two line.
	 * 
	 * @param d1
	 *            is the first line
	 * @param d2
	 *            is the second line
	 * @return The point intersection
	 */
	public static Point IntersectionDroites(final LineSegment d1, final LineSegment d2)
	{
		// The slope/intercept form below only works in the plane.
		if(d1.Dimension != 2 || d2.Dimension != 2)
			throw new IllegalArgumentException("Lines are not dimension 2.");
		
		Point p = new PointND(2);
		
		double d1A = d1.A();
		double d1B = d1.B();
		double d2A = d2.A();
		double d2B = d2.B();

		// Calcul du x et y
		p.setX((d2B - d1B) / (d1A - d2A));
		p.setY((p.getX() * d1A) + d1B);
		
		return p;
	}
	
	/**
	 * Compute the projection of a point on another line.
	 * 
	 * @param D
	 *            the line
	 * @param P
	 *            the point to project
	 * @return the projected point
	 */
	public static Point ProjectionPointOnLine(final LineSegment D, final PointI P)
	{
		Point I = new PointND(2);
		final double DA = D.A();
		final double DB = D.B();

		// Calcul de x et y
		I.setX((P.getX() + DA * (P.getY() - DB)) / (1.0 + DA * DA));
		I.setY(DA * I.getX() + DB);

		return I;
	}

	/**
	 * Compute the projection of a point on another line.
	 * 
	 * @param D
	 *            the line
	 * @param P
	 *            the point to project
	 * @return the projected point
	 */
	public static Point ProjectionPointOnLine(final LineSegment D, final Coordinates P)
	{
		Point I = new PointND(2);
		final double DA = D.A();
		final double DB = D.B();

		// Calcul de x et y
		I.setX((P.X + DA * (P.Y - DB)) / (1.0 + DA * DA));
		I.setY(DA * I.getX() + DB);

		return I;
	}

	/**
	 * Determine if a point P is in the angle BAC.
	 * 
	 * @param B
	 *            the first vector
	 * @param A
	 *            the base point
	 * @param C
	 *            the scond vector
	 * @param P
	 *            the point to test
	 * @return true if the point is in the angle
	 */
	public static boolean isInField(final Coordinates B, final Coordinates A, final Coordinates C, final Coordinates P)
	{
		// P lies inside the angle only when it is strictly left of both bounding rays; points
		// exactly on an edge are excluded.
		return (TurnLeft(B, A, P) && TurnLeft(P, A, C));
	}

	/**
	 * Compute the angle of vector
	 * the trigonometric sense starting at 0 degrees on the axis.
	 * 
	 * @param v
	 *            the vector to compute the angle
	 * @param degres
	 *            true if the unit is in degrees false for radian
	 * @return the value of the angle ]-PI, PI]
	 */
	public static double AngleFromVector(final Vector v, final boolean degres)
	{
		if(v.Dimension() != 2)
			throw new IllegalArgumentException("Vector is not dimension 2.");
		
		double theta = 0.0;
		// Handles a zero y separately so that any negative x returns exactly PI (so -0.0 cannot
		// yield -PI), and the zero vector yields 0. This keeps the range at ]-PI, PI].
		if(v.get(1) == 0.0)
		{
			if(v.get(0) >= 0.0)
				theta = 0.0;
			else
				theta = Math.PI;
		}
		else
			theta = Math.atan2(v.get(1), v.get(0));

		return (degres ? Math.toDegrees(theta) : theta);
	}

	/**
	 * Finds the center of a circle described by three points.
	 *
	 * @param p1 the first point on the circle
	 * @param p2 the second point on the circle
	 * @param p3 the end point on the circle
	 * @param Center the center of the circle
	 * @throws ArithmeticException if the equation have no solution
	 * in the case of three collinear point.
	 * 
	 */
	public static void FindCenter(final Coordinates p1, final Coordinates p2, final Coordinates p3, final Coordinate Center)
	throws ArithmeticException
	{
		double xM0 = (double) (p1.X + p2.X) / 2.0;
		double yM0 = (double) (p1.Y + p2.Y) / 2.0;
		double xM1 = (double) (p2.X + p3.X) / 2.0;
		double yM1 = (double) (p2.Y + p3.Y) / 2.0;
		// (dx0, dy0) and (dx1, dy1) are the chord directions; the perpendicular bisectors are the
		// lines dx*x + dy*y = c through the midpoints M0 and M1.
		double dx0 = (double) (p2.X - p1.X);
		double dy0 = (double) (p2.Y - p1.Y);
		double dx1 = (double) (p3.X - p2.X);
		double dy1 = (double) (p3.Y - p2.Y);
		double det = dx0 * dy1 - dy0 * dx1;
		
		// A zero determinant means the three points are collinear, and the bisectors are then
		// parallel.
		if(det == 0.0)
			throw new ArithmeticException("Collinear coordinates.");
			
		// This is the intersection of the two perpendicular bisectors. Only Center.X and Center.Y
		// are written; Center.Z is left unchanged.
		double c0 = dx0 * xM0 + dy0 * yM0;
		double c1 = dx1 * xM1 + dy1 * yM1;
		Center.X = (c0 * dy1 - dy0 * c1) / det;
		Center.Y = (dx0 * c1 - c0 * dx1) / det;
	}

	/**
	 * Finds the center of a circle described by three points.
	 * 
	 * @param p1 the first point on the circle
	 * @param p2 the second point on the circle
	 * @param p3 the end point on the circle
	 * @param Center the center of the circle
	 * @throws ArithmeticException if the equation have no solution
	 * in the case of three collinear point.
	 * 
	 */
	public static void FindCenter(
	final Coordinate p1, final Coordinate p2,
	final Coordinate p3, final Coordinate Center)
	throws ArithmeticException
	{
		double xM0 = (p1.X + p2.X) / 2.0;
		double yM0 = (p1.Y + p2.Y) / 2.0;
		double xM1 = (p2.X + p3.X) / 2.0;
		double yM1 = (p2.Y + p3.Y) / 2.0;
		double dx0 = p2.X - p1.X;
		double dy0 = p2.Y - p1.Y;
		double dx1 = p3.X - p2.X;
		double dy1 = p3.Y - p2.Y;
		double det = dx0 * dy1 - dy0 * dx1;
		
		if(det == 0.0)
			throw new ArithmeticException("Collinear coordinates.");
			
		double c0 = dx0 * xM0 + dy0 * yM0;
		double c1 = dx1 * xM1 + dy1 * yM1;
		Center.X = (c0 * dy1 - dy0 * c1) / det;
		Center.Y = (dx0 * c1 - c0 * dx1) / det;
	}
	
	/**
	 * Compute the point symmetric of P
	 * according as the point M.
	 * 
	 * @param P
	 *            the point to compute
	 * @param M
	 *            the reference point
	 * @return the point symmetric
	 */
	public static Coordinates SymmetricPointPoint(final Coordinates P, final Coordinates M)
	{
		Coordinates R = new Coordinates(P); SymmetricPointPoint(P, M, R); return R;
	}

	/**
	 * Compute the point symmetric of P
	 * according as the point M.
	 * 
	 * @param P
	 *            the point to compute
	 * @param M
	 *            the reference point
	 * @param R
	 *            the point symmetric
	 */
	public static void SymmetricPointPoint(final Coordinates P, final Coordinates M, final Coordinates R)
	{
		// A left shift by 1 doubles M. The result is 2M-P, the reflection of P through M; for
		// example P=3, M=5 gives 7.
		R.X = (M.X << 1) - P.X;
		R.Y = (M.Y << 1) - P.Y;
		R.Z = (M.Z << 1) - P.Z;
	}
	
	/**
	 * Compute the point symmetric of P
	 * according as the point M.
	 * 
	 * @param P
	 *            the point to compute
	 * @param M
	 *            the reference point
	 * @return the point symmetric
	 */
	public static Coordinate SymmetricPointPoint(final Coordinate P, final Coordinate M)
	{
		Coordinate R = new Coordinate(P); SymmetricPointPoint(P, M, R); return R;
	}

	/**
	 * Compute the point symmetric of P
	 * according as the point M.
	 * 
	 * @param P
	 *            the point to compute
	 * @param M
	 *            the reference point
	 * @param R
	 *            the point symmetric
	 */
	public static void SymmetricPointPoint(final Coordinate P, final Coordinate M, Coordinate R)
	{
		R.X = 2.0 * M.X - P.X;
		R.Y = 2.0 * M.Y - P.Y;
		R.Z = 2.0 * M.Z - P.Z;
	}
	
	/**
	 * Compute the point symmetric of P
	 * according as the point M.
	 * 
	 * @param P
	 *            the point to compute
	 * @param M
	 *            the reference point
	 * @return the point symmetric
	 */
	public static Coordinate SymmetricPointPoint(final Coordinates P, final Coordinate M)
	{
		// R is seeded from M but all three coordinates are overwritten right after.
		Coordinate R = new Coordinate(M); SymmetricPointPoint(P, M, R); return R;
	}

	/**
	 * Compute the point symmetric of P
	 * according as the point M.
	 * 
	 * @param P
	 *            the point to compute
	 * @param M
	 *            the reference point
	 * @param R
	 *            the point symmetric
	 */
	public static void SymmetricPointPoint(final Coordinates P, final Coordinate M, Coordinate R)
	{
		R.X = 2.0 * M.X - P.X;
		R.Y = 2.0 * M.Y - P.Y;
		R.Z = 2.0 * M.Z - P.Z;
	}
	
	/**
	 * Compute the point symmetric of P
	 * according as the line L.
	 * 
	 * @param L
	 *            the line
	 * @param P
	 *            the point to compute
	 * @return the point symmetric
	 */
	public static Coordinates SymmetricPointLine(final LineSegment L, final Coordinates P)
	{
		Coordinates R = new Coordinates(P); SymmetricPointLine(L , P, R); return R;
	}

	/**
	 * Compute the point symmetric of P
	 * according as the line L.
	 * 
	 * @param L
	 *            the line
	 * @param P
	 *            the point to compute
	 * @param R
	 *            the point symmetric
	 */
	public static void SymmetricPointLine(final LineSegment L, final Coordinates P, Coordinates R)
	{
		Coordinate M = new Coordinate();
		
		final double DA = L.A();
		final double DB = L.B();

		// This is the same perpendicular-foot formula as ProjectionPointOnLine; M is the midpoint
		// between P and its mirror image.
		M.X = (P.X + DA * (P.Y - DB)) / (1.0 + DA * DA);
		M.Y = DA * M.X + DB;
		
		// Math.round rounds to the nearest integer, halves upward, for negative values as well.
		// Z is not touched, so R keeps whatever Z it had before.
		R.X = (int) Math.round(2.0 * M.X - P.X);
		R.Y = (int) Math.round(2.0 * M.Y - P.Y);
		
		M = null;
	}

	/**
	 * Compute the point symmetric of P
	 * according as the line L.
	 * 
	 * @param L
	 *            the line
	 * @param P
	 *            the point to compute
	 * @return the point symmetric
	 */
	public static Coordinate SymmetricPointLine(final LineSegment L, final Coordinate P)
	{
		Coordinate R = new Coordinate(P); SymmetricPointLine(L , P, R); return R;
	}

	/**
	 * Compute the point symmetric of P
	 * according as the line L.
	 * 
	 * @param L
	 *            the line
	 * @param P
	 *            the point to compute
	 * @param R
	 *            the point symmetric
	 */
	public static void SymmetricPointLine(final LineSegment L, final Coordinate P, Coordinate R)
	{
		Coordinate M = new Coordinate();
		
		final double DA = L.A();
		final double DB = L.B();

		M.X = (P.X + DA * (P.Y - DB)) / (1.0 + DA * DA);
		M.Y = DA * M.X + DB;
		
		// Only X and Y are reflected; R.Z keeps its previous value, which is P's Z when R was
		// created by the copy overload.
		R.X = 2.0 * M.X - P.X;
		R.Y = 2.0 * M.Y - P.Y;
		
		M = null;
	}
	
	/**
	 * Compute the point symmetric at a ratio of P
	 * according as the point M.
	 * 
	 * @param P
	 *            the point to compute
	 * @param M
	 *            the reference point
	 * @param Ratio
	 *            the relative ratio (1.0 gives the symmetric point, 0.0 the reference point)
	 * @return the point symmetric
	 */
	public static Coordinates SymmetricPointPoint(final Coordinates P, final Coordinates M, final double Ratio)
	{
		Coordinates R = new Coordinates(P); SymmetricPointPoint(P , M, Ratio, R); return R;
	}

	/**
	 * Compute the point symmetric at a ratio of P
	 * according as the point M.
	 * 
	 * @param P
	 *            the point to compute
	 * @param M
	 *            the reference point
	 * @param Ratio
	 *            the relative ratio (1.0 gives the symmetric point, 0.0 the reference point)
	 * @param R
	 *            the point symmetric
	 */
	public static void SymmetricPointPoint(final Coordinates P, final Coordinates M, final double Ratio, Coordinates R)
	{
		// Negative ratios are rejected. Ratios above 1 are allowed and extrapolate beyond the
		// symmetric point.
		if(Ratio < 0.0)
			throw new IllegalArgumentException("Ratio < 0.0");
		
		final int X = (M.X << 1) - P.X;
		final int Y = (M.Y << 1) - P.Y;
		final int Z = (M.Z << 1) - P.Z;
		
		// The result is M + Ratio*(M-P), rounded per axis. For example P=0, M=10, Ratio=0.5 gives
		// 15.
		R.X = M.X + (int) Math.round(Ratio * (X - M.X));
		R.Y = M.Y + (int) Math.round(Ratio * (Y - M.Y));
		R.Z = M.Z + (int) Math.round(Ratio * (Z - M.Z));
	}
	
	/**
	 * Compute the point symmetric at a ratio of P
	 * according as the point M.
	 * 
	 * @param P
	 *            the point to compute
	 * @param M
	 *            the reference point
	 * @param Ratio
	 *            the relative ratio (1.0 gives the symmetric point, 0.0 the reference point)
	 * @return the point symmetric
	 */
	public static Coordinate SymmetricPointPoint(final Coordinate P, final Coordinate M, final double Ratio)
	{
		Coordinate R = new Coordinate(P); SymmetricPointPoint(P , M, Ratio, R); return R;
	}
	
	/**
	 * Compute the point symmetric at a ratio of P
	 * according as the point M.
	 * 
	 * @param P
	 *            the point to compute
	 * @param M
	 *            the reference point
	 * @param Ratio
	 *            the relative ratio (1.0 gives the symmetric point, 0.0 the reference point)
	 * @param R
	 *            the point symmetric
	 */
	public static void SymmetricPointPoint(final Coordinate P, final Coordinate M, final double Ratio, Coordinate R)
	{
		if(Ratio < 0.0)
			throw new IllegalArgumentException("Ratio < 0.0");
		
		final double X = 2.0 * M.X - P.X;
		final double Y = 2.0 * M.Y - P.Y;
		final double Z = 2.0 * M.Z - P.Z;
		
		R.X = M.X + (Ratio * (X - M.X));
		R.Y = M.Y + (Ratio * (Y - M.Y));
		R.Z = M.Z + (Ratio * (Z - M.Z));
	}
}
