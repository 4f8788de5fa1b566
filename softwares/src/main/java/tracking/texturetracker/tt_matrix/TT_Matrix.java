package tracking.texturetracker.tt_matrix;

import Jama.Matrix;

/**
 * Matrix of the homographies: a Jama matrix whose products and inverses are TT_Matrix too.
 * inverse() throws a RuntimeException when the matrix is singular.
 */
public class TT_Matrix extends Matrix
{
	public TT_Matrix(int rows, int cols)
	{
		super(rows, cols);
	}

	/**
	 * Shares the array of m.
	 */
	private TT_Matrix(Matrix m)
	{
		// No copy is made, so this matrix and m share the same values.
		super(m.getArray());
	}

	@Override
	public TT_Matrix times(Matrix B)
	{
		// Jama's times returns a new matrix, so the wrapper shares nothing with this or B.
		return new TT_Matrix(super.times(B));
	}

	@Override
	public TT_Matrix inverse()
	{
		return new TT_Matrix(super.inverse());
	}
}
