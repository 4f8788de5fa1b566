package mathematics.matriciel;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

/**
 * The <b>Jacobi</b> class extracts the eigen values and eigen vectors of a real symmetric matrix.
 * They are given by decreasing eigen value, so the first eigen vector is the main axis.
 */
public class Jacobi {
	
	/**
	 * Computes the eigen values and eigen vectors of a symmetric matrix.
	 * @param mat Real symmetric matrix (n x n), left unchanged.
	 * @param EigenValues Receives the n eigen values, largest first.
	 * @param EigenVectors Receives (n x n) the unit eigen vectors as columns: column x goes with EigenValues[x].
	 */
	public void Compute(Matrix mat, double[] EigenValues, Matrix EigenVectors) {
		// EigenValues must hold at least n entries, and EigenVectors must be at least n by n.
		int n = mat.getRowDimension();
		if (n != mat.getColumnDimension())
			throw new IllegalArgumentException("Not square matrix: "+n+" =/="+mat.getColumnDimension());
		
		// Jama gives the eigen values of a symmetric matrix in ascending order: they are reversed.
		EigenvalueDecomposition eig = new EigenvalueDecomposition(mat);
		double[] values = eig.getRealEigenvalues();
		Matrix vectors = eig.getV();
		
		for (int x = 0; x < n; x++) {
			// For example, with n 3 the output at index 0 takes Jama's index 2, the largest value,
			// together with column 2 of V.
			EigenValues[x] = values[n-1-x];
			for (int y = 0; y < n; y++)
				EigenVectors.set(y, x, vectors.get(y, n-1-x));
		}
	}
}
