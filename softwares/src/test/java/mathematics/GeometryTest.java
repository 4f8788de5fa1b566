/*
 * Checks plane and space geometry on cases with answers known by hand: the centre of a circle
 * through three points, an angle, the projection of a point on a line, left and right turns,
 * reflections through a point and a line, where a line meets a plane, the extremities of a pattern
 * along an image line, and copying a plane and crossing it with a box. A Plan must have its normal
 * and point set and ComputeEquation called before it is used.
 */
package mathematics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import mathematics.matriciel.VectorDouble;
import mathematics.primitives.Box3D;
import mathematics.primitives.LineSegment;
import mathematics.primitives.Plan;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;
import mathematics.primitives.pointsTiTi.PointIntND;
import mathematics.primitives.pointsTiTi.PointND;

import org.junit.jupiter.api.Test;

class GeometryTest
{
	@Test
	void centreOfTheCircleThroughThreePoints()
	{
		Coordinate centre = new Coordinate();
		// All three points are at distance 5 from the origin: 0² + 5², 3² + 4² and 4² + 3² all
		// make 25.
		Geometry2D.FindCenter(new Coordinates(0, 5), new Coordinates(3, 4), new Coordinates(4, -3), centre);
		assertEquals(0, centre.X, 1e-12);
		assertEquals(0, centre.Y, 1e-12);
		// Collinear points have no circumscribed circle, so the centre computation throws.
		assertThrows(ArithmeticException.class, () -> Geometry2D.FindCenter(new Coordinates(0, 0), new Coordinates(1, 1), new Coordinates(2, 2), centre));
		// For a right triangle the centre is the middle of the hypotenuse from (0, 0) to (4, 2),
		// that is (2, 1).
		Geometry2D.FindCenter(new Coordinates(0, 0), new Coordinates(4, 0), new Coordinates(4, 2), centre);
		assertEquals(2, centre.X, 1e-12);
		assertEquals(1, centre.Y, 1e-12);
	}

	@Test
	void anglesAndProjections()
	{
		// C is a quarter turn counter-clockwise from B, which lies left of A.
		assertEquals(90, Geometry2D.AngleBAC(new PointND(-1, 0), new PointND(0, 0), new PointND(0, -1), true), 1e-9);
		// The foot of the perpendicular from (5, 7) to the line y = 3 is (5, 3).
		Point foot = Geometry2D.ProjectionPointOnLine(new LineSegment(new Coordinates(0, 3), new Coordinates(10, 3), 2), new PointIntND(5, 7));
		assertEquals(5, foot.getX(), 1e-12);
		assertEquals(3, foot.getY(), 1e-12);
	}

	@Test
	void turnsAndSymmetries()
	{
		Coordinates o = new Coordinates(0, 0), p = new Coordinates(1, 0), q = new Coordinates(0, 1);
		// The cross product of (1, 0) and (0, 1) is positive, so o, p, q turn left and o, q, p
		// turn right.
		assertTrue(Geometry2D.TurnLeft(o, p, q));
		assertTrue(Geometry2D.TurnRight(o, q, p));
		// The reflection of (1, 2) through (3, 3) is 2·(3, 3) − (1, 2) = (5, 4).
		Coordinates s = Geometry2D.SymmetricPointPoint(new Coordinates(1, 2), new Coordinates(3, 3));
		assertEquals(5, s.X);
		assertEquals(4, s.Y);
		// Negative results round to the nearest integer too.
		assertEquals(-3, Geometry2D.SymmetricPointPoint(new Coordinates(3, 0), new Coordinates(0, 0), 1.0).X);
		// Reflecting (0, 1) across the line through (0, 0) and (2, 1): the foot is (0.4, 0.2), so
		// the reflection is (0.8, −0.6), which rounds to (1, −1).
		assertEquals(-1, Geometry2D.SymmetricPointLine(new LineSegment(new Coordinates(0, 0), new Coordinates(2, 1), 2), new Coordinates(0, 1)).Y);
	}

	@Test
	void intersectionOfALineAndAPlane()
	{
		Plan plan = new Plan();
		plan.N = new VectorDouble(new double[] { 0, 0, 1 });
		plan.Point.setXYZ(0, 0, 2);
		// The equation is derived from N and Point, so it must be recomputed after they are set.
		plan.ComputeEquation();
		// The line (1, 1, 0) + t·(1, 0, 1) reaches z = 2 at t = 2, giving (3, 1, 2).
		Point i = Geometry3D.IntersectionDroitePlan(plan, new Point3DF(1, 1, 0), new VectorDouble(new double[] { 1, 0, 1 }));
		assertEquals(3, i.getX(), 1e-9);
		assertEquals(1, i.getY(), 1e-9);
		assertEquals(2, i.getZ(), 1e-9);
	}

	@Test
	void extremitiesOfAPatternOnALineFromTheCorner()
	{
		BufferedImage im = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY);
		im.getRaster().setSample(4, 2, 0, 255);
		im.getRaster().setSample(6, 3, 0, 255);
		LineSegment line = new LineSegment(new PointND(0, 0), new VectorDouble(new double[] { 2, 1 }), 2);
		// Both lit pixels, (4, 2) and (6, 3), lie on y = x / 2, and the distance between them is
		// √(2² + 1²) = √5.
		assertEquals(Math.sqrt(5), line.FindExtremities(im, false).Length(), 1e-12);
	}

	@Test
	void copiesOfAPlanAndRepeatedCrossingsWithABox()
	{
		Plan plan = new Plan();
		plan.N = new VectorDouble(new double[] { 0, 0, 1 });
		plan.Point.setXYZ(0, 0, -1);
		plan.ComputeEquation();
		Plan copy = plan.Clone();
		copy.ComputeEquation();
		// For the plane z = −1 with normal (0, 0, 1), D = −(n · P) = 1; the copy must give the
		// same value.
		assertEquals(1, copy.getCoefD(), 1e-12);
		// The plane holds the bottom face of the grown box, so each crossing finds 12 vertices.
		Box3D box = new Box3D(new Point3DF(0, 0, 0), new Point3DF(10, 10, 10));
		// No assertion follows: the test passes when a second crossing with the same box completes
		// like the first.
		plan.FindParallelogram(box);
		plan.FindParallelogram(box);
	}
}
