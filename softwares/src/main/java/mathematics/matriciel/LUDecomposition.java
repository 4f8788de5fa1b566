package mathematics.matriciel;

import Jama.Matrix;

/**
 * The <b>LUDecomposition</b> class factorizes a square matrix as P.A = L.U (partial pivoting)
 * and solves A.X = B with it; it can be reused for several matrices.
 */
public class LUDecomposition {
	
	/**
	 * This stays null until Compute, so calling solve first throws NullPointerException.
	 */
	private Jama.LUDecomposition lu = null;
	
	/**
	 * Computes the LU factorization of a matrix, which is then used by solve.
	 * @param A Matrix to factorize, left unchanged.
	 */
	public void Compute(Matrix A) {
		lu = new Jama.LUDecomposition(A);
	}
	
	/**
	 * Solves A.X = B for the last computed matrix A.
	 * @param B Matrix with as many rows as A.
	 * @return X, or rejects its argument when A is singular.
	 */
	public Matrix solve(Matrix B) {
		// Jama throws when B's row count differs from A's, or when A is singular.
		return lu.solve(B);
	}
}
