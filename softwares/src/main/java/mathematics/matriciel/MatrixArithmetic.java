package mathematics.matriciel;

import Jama.Matrix;

/**
 * The <b>MatrixArithmetic</b> class implements basic arithmetics on matrices in the <code>Jama</code> library.
 */
public class MatrixArithmetic {
	
	/**
	 * Compute X = A * B
	 * @param A A MxN matrix.
	 * @param B A NxK matrix.
	 * @return A * B.
	 */
	public static Matrix Multiply(Matrix A, Matrix B) {
		return A.times(B);
	}
	
	/**
	 * Compute X = A * B into an existing matrix.
	 * @param A Input of size MxN matrix.
	 * @param B Input of size NxK matrix.
	 * @param X Result of size MxK matrix.
	 */
	public static void Multiply(Matrix A, Matrix B, Matrix X)
	{
		// X must already have size MxK. Its values are overwritten, not added to.
		if (A.getColumnDimension() != B.getRowDimension()) {
            throw new IllegalArgumentException("Matrix dimensions (A and B) don't match.");
        }
		if (A.getRowDimension() != X.getRowDimension()) {
            throw new IllegalArgumentException("C matrix dimensions don't match.");
        }
		if(B.getColumnDimension() != X.getColumnDimension()) {
			throw new IllegalArgumentException("C matrix dimensions don't match.");
		}
		
		int Arow = A.getRowDimension();
		int dim = A.getColumnDimension();
		int Bcol = B.getColumnDimension();
		
		double[][] Aa = A.getArray();
		double[][] Ba = B.getArray();
		double[][] Xa = X.getArray();
		
		double[] Arowi = null;
		// Each column of B is copied once into a contiguous buffer, so the inner loop reads both
		// operands along rows.
		double[] Bcolj = new double[dim];
		
		for (int j = 0; j < Bcol; j++)
		{
			int k;
			for (k = 0; k < dim; k++) Bcolj[k] = Ba[k][j];
			for (int i = 0; i < Arow; i++)
			{
				Arowi = Aa[i];
				double s = 0;
				for (k = 0; k < dim; k++) s += Arowi[k] * Bcolj[k];
				Xa[i][j] = s;
				Arowi = null;
			}
		}
		Xa = null;
		Ba = null;
		Aa = null;
		Bcolj = null;
	}
}
