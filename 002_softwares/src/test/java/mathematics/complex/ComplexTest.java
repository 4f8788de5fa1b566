package mathematics.complex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ComplexTest
{
	@Test
	void arithmeticOfComplexNumbers()
	{
		Complex a = new Complex(1, 2), b = new Complex(3, -1);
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
}
