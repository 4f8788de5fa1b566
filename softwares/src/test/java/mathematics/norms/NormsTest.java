/*
 * Checks three norms of (3, -4): Euclidian, the root of 9 + 16; city block, 3 + 4; order 3, the
 * cube root of 27 + 64 = 91.
 */
package mathematics.norms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import mathematics.matriciel.VectorDouble;

import org.junit.jupiter.api.Test;

class NormsTest
{
	@Test
	void normsOfAVector()
	{
		VectorDouble v = new VectorDouble(new double[] { 3, -4 });
		assertEquals(5, new Euclidian().Norm(v), 1e-12);
		assertEquals(7, new CityBlock().Norm(v), 1e-12);
		assertEquals(Math.cbrt(91), new Minkowski(3).Norm(v), 1e-12);
	}
}
