package mathematics.matriciel;

import Jama.Matrix;

/**
 * The <b>QR2Decomposition</b> class factorizes a matrix as A = Q.R (Householder) and solves
 * A.X = B with it, in the least squares sense; it can be reused for several matrices.
 */
public class QR2Decomposition {
	
	/**
	 * This stays null until Compute, so calling solve first throws NullPointerException.
	 */
	private Jama.QRDecomposition qr = null;
	
	/**
	 * Computes the QR factorization of a matrix, which is then used by solve.
	 * @param A Matrix to factorize (rows &gt;= columns), left unchanged.
	 */
	public void Compute(Matrix A) {
		// Each call replaces the previous factorization.
		qr = new Jama.QRDecomposition(A);
	}
	
	/**
	 * Solves A.X = B for the last computed matrix A.
	 * @param B Matrix with as many rows as A.
	 * @return X, or rejects its argument when A is rank deficient.
	 */
	public Matrix solve(Matrix B) {
		// Jama throws when B's row count differs from A's, or when A is rank deficient.
		return qr.solve(B);
	}
}
