/*
 * Checks complex arithmetic by hand-worked examples, including angles in the left half-plane,
 * where the principal argument needs a correction of ±π.
 */
package mathematics.complex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ComplexTest
{
	@Test
	void arithmeticOfComplexNumbers()
	{
		Complex a = new Complex(1, 2), b = new Complex(3, -1);
		// (1 + 2i)(3 − i) = 3 − i + 6i − 2i² = 5 + 5i; dividing by 3 − i must give back 1 + 2i.
		Complex product = ComplexArithmetic.Mult(a, b);
		assertEquals(5, product.re, 1e-12);
		assertEquals(5, product.im, 1e-12);
		Complex quotient = ComplexArithmetic.Div(product, b);
		assertEquals(1, quotient.re, 1e-12);
		assertEquals(2, quotient.im, 1e-12);
		assertEquals(5, ComplexArithmetic.Mod(new Complex(3, 4)), 1e-12);
		Complex square = ComplexArithmetic.Power(new Complex(0, 1), 2);
		assertEquals(-1, square.re, 1e-12);
		assertEquals(0, square.im, 1e-12);
	}

	@Test
	void principalArgumentWhenTheRealPartIsNegative()
	{
		// −1 + i lies in the second quadrant, so its argument is 3π/4; −1 − i lies in the third
		// quadrant, so its argument is −3π/4.
		assertEquals(3 * Math.PI / 4, ComplexArithmetic.Arg(new Complex(-1, 1)), 1e-12);
		assertEquals(-3 * Math.PI / 4, ComplexArithmetic.Argument(new Complex(-1, -1)), 1e-12);
		// (−1 + i)² = −2i, and −2i·(−1 + i) = 2 + 2i.
		Complex cube = ComplexArithmetic.Power(new Complex(-1, 1), 3);
		assertEquals(2, cube.re, 1e-12);
		assertEquals(2, cube.im, 1e-12);
		// The expected root is the one with argument π/3, 2(cos π/3 + i sin π/3) = 1 + i√3, and
		// not the real root −2.
		Complex root = ComplexArithmetic.Rac3(new Complex(-8, 0));
		assertEquals(1, root.re, 1e-12);
		assertEquals(Math.sqrt(3), root.im, 1e-12);
	}
}
