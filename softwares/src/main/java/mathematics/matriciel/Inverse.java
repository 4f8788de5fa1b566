package mathematics.matriciel;

import Jama.Matrix;

import arrays.ArrayNew;

/**
 * The <b>Inverse</b> class implements various methods to inverse a matrix.
 */
public class Inverse {
	
	/**
	 * Compute the inverse of a square matrix.
	 * @param A Matrix to inverse.
	 * @return Matrix The inverse matrix.
	 */
	public Matrix Gauss(Matrix A) {
		if (A.getColumnDimension() != A.getRowDimension()) {
            throw new IllegalArgumentException("Non square matrix (stupid user) !!!");
        }

        int N = A.getRowDimension();

        // The copy keeps A unchanged while M is reduced in place.
        Matrix M = A.copy();
        Matrix X = Matrix.identity(A.getRowDimension(), A.getColumnDimension());

        // reduction de M a une matrice triangulaire superieure
        for (int r = 0; r < N; r++)
        {

            // Partial pivoting: the row with the largest absolute value in column r becomes the
            // pivot, which keeps the multipliers at magnitude 1 or less.
            double pmax = Math.abs(M.get(r, r));
            int pmax_i = r;

            for (int i = r + 1; i < N; i++)
            {
                if (Math.abs(M.get(i, r)) > pmax)
                {
                    pmax_i = i;
                    pmax = Math.abs(M.get(i, r));
                }
            }

            // An exact zero in the whole pivot column means the matrix is singular. Tiny nonzero
            // pivots still pass this check.
            if (pmax == 0) throw new Error("Matrice non inversible");

            // Columns left of r are already zero in both rows, so the swap in M can start at r. X
            // needs the full-row swap so it sees the same row operations.
            for (int i = r; i < N; i++)
            {
                double temp = M.get(r, i);
                M.set(r, i, M.get(pmax_i, i));
                M.set(pmax_i, i, temp);
            }

            for (int i = 0; i < X.getColumnDimension(); i++)
            {
                double temp = X.get(r, i);
                X.set(r, i, X.get(pmax_i, i));
                X.set(pmax_i, i, temp);
            }

            for (int i = r + 1; i < N; i++)
            {

                // Multiplier that cancels M(i,r). For example, a pivot of 4 and an entry of 2 give
                // x = -0.5.
                double x = -M.get(i, r) / M.get(r, r);

                for (int j = r; j < N; j++) M.set(i, j, M.get(i, j) + x * M.get(r, j));
                for (int j = 0; j < X.getColumnDimension(); j++)
                    X.set(i, j, X.get(i, j) + x * X.get(r, j));
            }

        }

        // remontee : elimination au-dessus de la diagonale et normalisation des lignes de X
        for (int r = N - 1; r >= 0; r--)
        {

            // Only X is updated above the diagonal. M is left triangular, and its entries M(j,r)
            // are read directly as the elimination factors.
            for (int j = 0; j < r; j++)
            {
                double x = -M.get(j, r) / M.get(r, r);

                for (int i = 0; i < X.getColumnDimension(); i++)
                {
                    X.set(j, i, X.get(j, i) + x * X.get(r, i));
                }
            }

            // This runs after the rows above have used row r, so those updates use X before row r
            // is divided by the pivot.
            for (int k = 0; k < X.getColumnDimension(); k++)
            {
                X.set(r, k, X.get(r, k) / M.get(r, r));
            }
        }

        return X;
	}

	/**
	 * Compute the inverse of a square matrix using Gauss-Jordan factorization.
	 * @param M Matrix to invert.
	 * @param epsilon Check for singularity.
	 * @return Matrix Inverse of the matrix.
	 */
	public Matrix GaussJordan(Matrix M, double epsilon) {
		if (M.getColumnDimension() != M.getRowDimension())
			throw new Error("Not square matrix: "+M.getColumnDimension()+" =/= "+M.getRowDimension());
		
		// The result is a fresh matrix, so M is never overwritten.
		Matrix res = new Matrix(M.getRowDimension(),M.getColumnDimension());
		GaussJordan(M, res, epsilon);
		
		return res;
	}
	
	/**
	 * Compute the inverse of a square matrix using Gauss-Jordan factorization.
	 * @param mat1 Matrix to invert.
	 * @param mat2 Place to put the results (can be the same as mat1)
	 * @param epsilon Check for singularity.
	 */
	public void GaussJordan(Matrix mat1, Matrix mat2, double epsilon) {
		GaussJordan(mat1.getArray(), mat2.getArray(),epsilon);
	}
	
	/**
	 * Gauss-Jordan factorization.
	 * @param mat1 Matrix to invert.
	 * @param mat2 Place to put the results (can be the same as mat1)
	 * @param epsilon Check for singularity.
	 */
	public void GaussJordan(double[][] mat1, double[][] mat2, double epsilon)
	{
		// Only the first row's length is checked, so every row is assumed to have the same length.
		if (mat1.length != mat1[0].length)
			throw new Error("Not square matrix: "+mat1.length+" =/= "+mat1[0].length);
		
		if (mat2.length != mat2[0].length)
			throw new Error("Not square matrix: "+mat2.length+" =/= "+mat2[0].length);
		
		if (mat1.length != mat2.length)
			throw new Error("Matrices have differents dimensions: "+mat1.length+" =/= "+mat2.length);
		
		int dim = mat1.length;
		double[][] temp = new double[dim][dim];

		// Working on a copy lets mat2 be the same array as mat1: Identity(mat2) would otherwise
		// wipe the input.
		copie_matriceR(mat1,temp,dim);

		double b = 0;
		double a = 0;
		int c = 0;
		
		Identity(mat2);
		
		for(int i = 0;i < dim;i++)
		{
			a = temp[i][i];
			c = 0;

			// When a pivot is smaller than epsilon, the next rows are added one after another
			// until the pivot grows. If no row below helps, i+c runs past dim and the array access
			// throws.
			while( Math.abs(a) < epsilon)
			{
				c++;

				for(int q = 0;q < dim;q++)
				{
					temp[i][q] += temp[i+c][q];
					mat2[i][q] += mat2[i+c][q];
				}

				a = temp[i][i];
			}

			// Row i is scaled so the pivot becomes 1. Then column i is cleared in every other row.
			for(int l = 0;l < dim;l++)
			{
				temp[i][l] /= a;
				mat2[i][l] /= a;
			}

			for(int v = 0;v < dim;v++)
			{
				b = temp[v][i];

				if(v != i)
				{
					for(int u = 0;u < dim;u++)
					{
						temp[v][u] -= b*temp[i][u];
						mat2[v][u] -= b*mat2[i][u];
					}
				}
			}
		}
		temp = null;
	}

	private void copie_matriceR(double[][] mat1, double[][] mat2,int dim)
	{
		ArrayNew.Copy(mat1, mat2);
	}
	/**
	 * Make an Identity matrix.
	 * @param mat
	 */
	public void Identity(double[][] mat)
	{
		if(mat.length != mat[0].length) 
			throw new IllegalArgumentException("Not square matrix: "+mat.length+" =/="+mat[0].length);

		for(int i = 0;i < mat.length;i++)
			for(int j = 0;j < mat[0].length;j++)
				mat[i][j] = i==j ? 1 : 0;
	}
	
	// LU
	private Matrix id = null;
	private LUDecomposition lu = new LUDecomposition();	
	
	/**
	 * Compute the inverse of a square matrix using LU factorization.
	 * @return The inverse of m or reject its argument if not invertible.
	 */
	public Matrix LU(Matrix m) 
	{
		if (m.getRowDimension() != m.getColumnDimension()) {
            throw new IllegalArgumentException("Not square matrix: "+m.getRowDimension()+" =/="+m.getColumnDimension());
        }
		// The identity is cached and rebuilt only when the size changes. It is shared with QR and
		// passed to solve each call.
		if (id == null || id.getRowDimension() != m.getRowDimension()) {
			id = null;
			id = new Matrix(m.getRowDimension(), m.getColumnDimension());
			Identity(id.getArray());
		}
		lu.Compute(m);
		
		return lu.solve(id);
	}
	
	// QR
	private QR2Decomposition qr = new QR2Decomposition();
	
	/**
	 * Compute the inverse of a square matrix using QR factorization.
	 * @return The inverse of m or reject its argument if not invertible.
	 */
	public Matrix QR(Matrix m) 
	{
		if (m.getRowDimension() != m.getColumnDimension()) {
            throw new IllegalArgumentException("Not square matrix: "+m.getRowDimension()+" =/="+m.getColumnDimension());
        }
		if (id == null || id.getRowDimension() != m.getRowDimension()) {
			id = null;
			id = new Matrix(m.getRowDimension(), m.getColumnDimension());
			Identity(id.getArray());
		}
		qr.Compute(m);
		
		return qr.solve(id);
	}
	
}
