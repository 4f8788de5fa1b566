/*
 * Checks Gauss, LU and QR inversion against the identity, and that LU and QR reject non-square and
 * singular input. It also checks that Jacobi returns eigenvalues in decreasing order with
 * eigenvectors in columns, and that all three axis rotations turn the same way.
 */
package mathematics.matriciel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import Jama.Matrix;

class MatricielTest
{
	/**
	 * Its determinant is 4*13 - 7*7 + 2*3 = 9, so it can be inverted.
	 */
	private static final Matrix M = new Matrix(new double[][] { { 4, 7, 2 }, { 3, 6, 1 }, { 2, 5, 3 } });

	@Test
	void inverseByGaussLUAndQR()
	{
		Inverse inverse = new Inverse();
		Matrix identity = Matrix.identity(3, 3);
		// normInf is the largest absolute row sum, so every row of M times the inverse must match
		// the identity to 1e-12.
		for (Matrix inv : new Matrix[] { inverse.Gauss(M), inverse.LU(M), inverse.QR(M) })
			assertEquals(0, M.times(inv).minus(identity).normInf(), 1e-12);
	}

	@Test
	void nonSquareOrSingularMatricesAreRejected()
	{
		Inverse inverse = new Inverse();
		assertThrows(IllegalArgumentException.class, () -> inverse.LU(new Matrix(2, 3)));
		assertThrows(IllegalArgumentException.class, () -> inverse.QR(new Matrix(3, 2)));
		// The second row is twice the first, so the determinant is 1*4 - 2*2 = 0.
		Matrix singular = new Matrix(new double[][] { { 1, 2 }, { 2, 4 } });
		assertThrows(RuntimeException.class, () -> inverse.LU(singular));
		assertThrows(RuntimeException.class, () -> inverse.QR(singular));
	}

	@Test
	void jacobiGivesEigenValuesLargestFirst()
	{
		double[] values = new double[3];
		Matrix vectors = new Matrix(3, 3);
		// The matrix splits into 2 alone and the block [[5, 1], [1, 5]], whose eigenvalues are 5 +
		// 1 and 5 - 1, giving 6, 4 and 2 once sorted.
		new Jacobi().Compute(new Matrix(new double[][] { { 2, 0, 0 }, { 0, 5, 1 }, { 0, 1, 5 } }), values, vectors);
		assertArrayEquals(new double[] { 6, 4, 2 }, values, 1e-12);
		// Main axis: (0, 1, 1) / sqrt(2), up to its sign.
		assertEquals(0, vectors.get(0, 0), 1e-12);
		assertEquals(Math.sqrt(0.5), Math.abs(vectors.get(1, 0)), 1e-12);
		assertEquals(vectors.get(1, 0), vectors.get(2, 0), 1e-12);
		// Column 2 belongs to the eigenvalue 2 and must be plus or minus the x axis.
		assertEquals(1, Math.abs(vectors.get(0, 2)), 1e-12);
	}

	@Test
	void rotationsAboutXYAndZTurnTheSameWay()
	{
		// A quarter turn takes y to -z about X, z to -x about Y and x to -y about Z.
		assertEquals(-1, MatrixNew.Rotation(3, Math.PI / 2, "X").get(2, 1), 1e-12);
		assertEquals(-1, MatrixNew.Rotation(3, Math.PI / 2, "Y").get(0, 2), 1e-12);
		assertEquals(-1, MatrixNew.Rotation(3, Math.PI / 2, "Z").get(1, 0), 1e-12);
	}
}
