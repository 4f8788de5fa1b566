package mathematics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mathematics.matriciel.VectorDouble;
import mathematics.primitives.Plan;
import mathematics.primitives.pointsTiTi.Coordinate;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

import org.junit.jupiter.api.Test;

class GeometryTest
{
	@Test
	void centreOfTheCircleThroughThreePoints()
	{
		Coordinate centre = new Coordinate();
		Geometry2D.FindCenter(new Coordinates(0, 5), new Coordinates(3, 4), new Coordinates(4, -3), centre);
		assertEquals(0, centre.X, 1e-12);
		assertEquals(0, centre.Y, 1e-12);
		assertThrows(ArithmeticException.class, () -> Geometry2D.FindCenter(new Coordinates(0, 0), new Coordinates(1, 1), new Coordinates(2, 2), centre));
	}

	@Test
	void turnsAndSymmetries()
	{
		Coordinates o = new Coordinates(0, 0), p = new Coordinates(1, 0), q = new Coordinates(0, 1);
		assertTrue(Geometry2D.TurnLeft(o, p, q));
		assertTrue(Geometry2D.TurnRight(o, q, p));
		Coordinates s = Geometry2D.SymmetricPointPoint(new Coordinates(1, 2), new Coordinates(3, 3));
		assertEquals(5, s.X);
		assertEquals(4, s.Y);
	}

	@Test
	void intersectionOfALineAndAPlane()
	{
		Plan plan = new Plan();
		plan.N = new VectorDouble(new double[] { 0, 0, 1 });
		plan.Point.setXYZ(0, 0, 2);
		plan.ComputeEquation();
		Point i = Geometry3D.IntersectionDroitePlan(plan, new Point3DF(1, 1, 0), new VectorDouble(new double[] { 1, 0, 1 }));
		assertEquals(3, i.getX(), 1e-9);
		assertEquals(1, i.getY(), 1e-9);
		assertEquals(2, i.getZ(), 1e-9);
	}
}
