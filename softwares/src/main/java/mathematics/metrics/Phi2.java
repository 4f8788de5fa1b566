/*
 * Computes a phi-square (chi-square style) distance between two rows of a table. Each column's
 * squared row difference is divided by a column total, and the square root of the sum is returned.
 * The Matrix overload takes each column total by summing every row. The FichierTabule overload
 * skips excluded columns and divides by the value AF.Integral returns for the column. It supports
 * only INTEGER and DOUBLE columns.
 */
package mathematics.metrics;

import Jama.Matrix;

import arrays.ArrayFeatures;

import filesAndFolders.fichiersTabules.FichierTabule;

public class Phi2 implements MetricProfiles {

	/**
	 * Helper reused across calls to compute the per-column divisor in the FichierTabule overload.
	 */
	private final ArrayFeatures AF = new ArrayFeatures();
	
	@Override
	public double Distance(Matrix matrix, int row1, int row2) {

		double[][] mat = matrix.getArray();
		double[] r1 = mat[row1];
		double[] r2 = mat[row2];

		double sum = 0., sumcol;

		int height = mat.length;
		// Column count is taken from row 0, so the matrix is treated as rectangular.
		int width = mat[0].length;

		for (int i = 0; i < width; i++) {

			sumcol = 0.;

			// Column totals are recomputed on every call; a column summing to zero makes its term
			// infinite or NaN.
			for (int j = 0; j < height; j++) {
				sumcol += mat[j][i];
			}
			sum += Math.pow(r1[i] - r2[i], 2)/sumcol;
		}
		return Math.sqrt(sum);
	}
	
	@Override
	public double Distance(FichierTabule file, int row1, int row2) {

		int width = file.Width();
		double sum = 0.;

		for (int i = 0; i < width; i++) {

			// Excluded columns add nothing to the sum, so they neither count toward the distance
			// nor raise the type error.
			if ( !file.isExcludedColumn(i) ) {
				switch ( file.ColumnType(i) ) {
				case FichierTabule.INTEGER : // integer column
					sum += Math.pow( (file.getValueInt(row1, i) - file.getValueInt(row2, i)),2 )/AF.Integral( file.getColumnInt(i) );
					break;
					
				case FichierTabule.DOUBLE : // double column
					sum += Math.pow( (file.getValueDouble(row1, i) - file.getValueDouble(row2, i)),2 )/AF.Integral( file.getColumnDouble(i) );
					break;

				default :
					// Any other column type aborts the whole computation rather than being
					// skipped.
					throw new IllegalArgumentException("Column type not supported (only INTEGER and DOUBLE.");						
				}
			}
		}
		return Math.sqrt(sum);
	}

}
