/*
 * Divides each numeric column by the value AF.Integral returns for it, either into a new table or
 * in place on the double columns. Integer columns that are not excluded become double columns in
 * the result.
 */
package mathematics.statistics;

import arrays.ArrayArithmetic;
import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import filesAndFolders.fichiersTabules.FichierTabule;

public class NormalizeBySum {

	public double Epsilon = 1E-6;
	
	private final ArrayFeatures AF = new ArrayFeatures();

	public FichierTabule Compute(FichierTabule fichier) {
		int Largeur = fichier.Width(), Hauteur = fichier.Height();
		FichierTabule res = null;
		int[] TypeColonnes = new int[Largeur];
		double[] colonne = null;
		int x;
		// Excluded columns and all non-integer columns keep their type. Only included integer
		// columns switch to DOUBLE, because their divided values are fractional.
		for (x = 0; x < Largeur; x++)
			if (fichier.isExcludedColumn(x)
					|| fichier.ColumnType(x) != FichierTabule.INTEGER)
				TypeColonnes[x] = fichier.ColumnType(x);
			else
				TypeColonnes[x] = FichierTabule.DOUBLE;
		res = new FichierTabule(Hauteur, TypeColonnes, fichier.Name()
				+ "_Normalized");
		for (x = 0; x < Largeur; x++)
			if (!fichier.isExcludedColumn(x))
				switch (fichier.ColumnType(x)) {
				case FichierTabule.INTEGER:
					colonne = ArrayConverter
							.IntToDouble(fichier.getColumnInt(x));
					Compute(colonne);
					res.setColumn(fichier.getColumnName(x), colonne);
					break;
				case FichierTabule.DOUBLE:
					// The double column is cloned so the input table is left unchanged.
					colonne = fichier.getColumnDouble(x).clone();
					Compute(colonne);
					res.setColumn(fichier.getColumnName(x), colonne);
					break;
				default:
					throw new IllegalArgumentException("Default: All not excluded columns must be Integer or Double.");
				}
			else
				switch (fichier.ColumnType(x)) {
				case FichierTabule.INTEGER:
					// Excluded columns are passed to setColumn as they are, without conversion or
					// division.
					res.setColumn(fichier.getColumnName(x), fichier.getColumnInt(x));
					break;
				case FichierTabule.DOUBLE:
					res.setColumn(fichier.getColumnName(x), fichier.getColumnDouble(x));
					break;
				case FichierTabule.STRING:
					res.setColumn(fichier.getColumnName(x), fichier.getColumnString(x));
					break;
				default:
					throw new IllegalArgumentException("Default: type column.");
				}
		colonne = null;
		res.setExcluded(fichier.getExcluded());
		res.setExcludedColumn(fichier.getExcludedColumn());
		res.setNominal(fichier.getNominal());
		return res;
	}

	/**
	 * Changes the file's double columns in place; excluded and non-double columns are skipped.
	 */
	public void ComputeDouble(FichierTabule fichier) {
		for (int x = 0; x < fichier.Width(); x++)
			if (!fichier.isExcludedColumn(x))
				switch (fichier.ColumnType(x)) {
				case FichierTabule.DOUBLE:
					Compute(fichier.getColumnDouble(x));
					break;
				default:
					break;
				}
	}


	public void Compute( final double[] array) {
		Compute(array, AF.Integral(array));
	}

	public void Compute(final double[] array, final double normalizer) {
		// A NaN normalizer, or one within Epsilon of zero, is rejected with an
		// IllegalArgumentException and the array is left unchanged. Epsilon is public, so callers
		// can tighten or loosen this test.
		if (Double.isNaN(normalizer))
			throw new IllegalArgumentException("Can't normalize the array. Sum is NaN.");
		if (Math.abs(normalizer) < Epsilon)
			throw new IllegalArgumentException("Can't normalize the array. Normalizer is zero.");
		// Divides in place: with a normalizer of 4, the values 1 and 3 become 0.25 and 0.75.
		ArrayArithmetic.Divide(array, normalizer, array);
	}

}
