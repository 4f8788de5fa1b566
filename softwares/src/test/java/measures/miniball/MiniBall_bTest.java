/*
 * Exercises MiniBall_b as a ball built from the support points pushed onto it in a fixed
 * dimension. Each accepted push is expected to update the centre and squared radius to the ball
 * through all current points. A repeated point is refused, and pop and reset change the count of
 * support points.
 */
package measures.miniball;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import mathematics.primitives.pointsTiTi.PointND;

class MiniBall_bTest
{
	@Test
	void ballThroughTwoThenThreePoints()
	{
		MiniBall_b ball = new MiniBall_b(2);
		// With no point pushed, the squared radius is expected to be -1.
		assertEquals(-1, ball.squared_radius());
		assertTrue(ball.push(new PointND(0, 0)));
		assertTrue(ball.push(new PointND(4, 0)));
		assertArrayEquals(new double[]{2, 0}, ball.center(), 1e-12);
		assertEquals(4, ball.squared_radius(), 1e-12);
		// Excess is the squared distance minus the squared radius: (2,1) gives 1 - 4 = -3 inside,
		// and (5,0) gives 9 - 4 = 5.
		assertTrue(ball.excess(new PointND(2, 1)) < 0);
		assertEquals(5, ball.excess(new PointND(5, 0)), 1e-12);
		// Circumcircle of a right triangle: centre in the middle of the hypotenuse.
		assertTrue(ball.push(new PointND(0, 2)));
		assertEquals(3, ball.size());
		assertArrayEquals(new double[]{2, 1}, ball.center(), 1e-12);
		// From (2,1), each of (0,0), (4,0) and (0,2) lies at squared distance 5.
		assertEquals(5, ball.squared_radius(), 1e-12);
	}

	@Test
	void dependentPointIsRejectedAndPopKeepsTheBall()
	{
		MiniBall_b ball = new MiniBall_b(3);
		ball.push(new PointND(1, 1, 1));
		ball.push(new PointND(3, 1, 1));
		// The same point again does not define a new ball.
		assertFalse(ball.push(new PointND(3, 1, 1)));
		assertEquals(2, ball.size());
		ball.pop();
		assertEquals(1, ball.size());
		// Pop lowers the size but keeps the two-point ball centred at (2,1,1), whose squared
		// radius is 1.
		assertEquals(1, ball.squared_radius(), 1e-12);
		ball.reset();
		assertEquals(0, ball.size());
		assertEquals(-1, ball.squared_radius());
	}
}
