package filesAndFolders.fichiersTabules;

import arrays.ArrayFeatures;
import arrays.ArrayTools;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import utils.sorts.QuickSort;

/**
 * Tools for FichierTabule files. Column types: -1 undefined, 0 int, 1 double,
 * 2 string.
 */
public class FichierTabuleTools {

	/**
	 * Error value when the function has encouter a fatal error that forbit the
	 * execution of the function.
	 */
	public static final int ERROR = -1;
	/**
	 * The oposite value of SUCCESS. If function is not able to complete succesfully.
	 */
	public static final int FAILURE = 0;
	/**
	 * Succesful execution of a function.
	 */
	public static final int SUCCESS = 1;

	/**
	 * <p>
	 * Merge two files in one. All rows are copied in the new file. The method will
	 * ensure that the column are identicals between rows.The Name() method
	 * applicated to f1 and f2 are concatenated to produce the new name.
	 * 
	 * @param f1 The reference file
	 * @param f2 The added file
	 * @return The new merged file
	 * @throws IllegalArgumentException If files are not similar in column types
	 */
	public static FichierTabule Merge(final FichierTabule f1, final FichierTabule f2) {
		return Merge(f1, 0, f1.Height(), f2, 0, f2.Height());
	}

	/**
	 * Merge rows from two differents files in one. Rows from f1 start to end rows
	 * f2 start to end are concatened.
	 * 
	 * @param f1       First file
	 * @param f1start  Start row index for f1 file
	 * @param f1end    Last row index (excluded) for f1 file.
	 * @param f2       Second file
	 * @param f2start  First row index for f2 file
	 * @param f2end    Last row index (excluded) for f2 file
	 * @return The new merged file
	 */
	public static FichierTabule Merge(final FichierTabule f1, final int f1start, final int f1end, final FichierTabule f2, final int f2start, final int f2end) {
		final int largeur = f1.Width();
		FichierTabule resultat = null;
		double[] w;
		double[] weights;

		// compare differents column excluded
		if (!ArrayTools.AreEqual(f1.getExcludedColumn(), f2.getExcludedColumn())) {
			throw new IllegalArgumentException("Files have different number or excluded colums.");
		}

		// Check out if types are similar
		for (int x = 0; x < largeur; x++) {
			// Excluded columns are skipped here, so their types may differ between the files
			// without error.
			if (!f1.isExcludedColumn(x) && (f1.ColumnType(x) != f2.ColumnType(x))) {
				throw new IllegalArgumentException("Types of columns different between f1 and f2.");
			}
		}

		// Build the types and names of the columns that are not excluded
		final int types[] = new int[largeur - f1.nbExcludedColumn()];
		final String names[] = new String[largeur - f1.nbExcludedColumn()];
		int pos = 0;
		for (int x = 0; x < largeur; x++) {
			if (!f1.isExcludedColumn(x)) {
				types[pos] = f1.ColumnType(x);
				names[pos++] = f1.getColumnName(x);
			}
		}
		// Result height counts only kept rows: e.g. f1 rows 0..10 with 2 excluded and f2 rows 5..9
		// with 1 excluded gives 10 + 4 - 2 - 1 = 11.
		final int hauteur = (f1end - f1start) + (f2end - f2start) - f1.nbExcluded(f1start, f1end) - f2.nbExcluded(f2start, f2end);

		resultat = new FichierTabule(hauteur, types, f1.Name() + f2.Name());
		resultat.setColumnsNames(names);
		int[] ColonneInt, ColonneIntBis;
		double[] ColonneDouble, ColonneDoubleBis;
		String[] ColonneString, ColonneStringBis;
		int poswidth = 0;

		for (int x = 0; x < largeur; x++) { // For each column
			if (!f1.isExcludedColumn(x)) {
				// pos restarts per column because every column of the result is filled from row 0,
				// first with f1's kept rows, then with f2's.
				pos = 0;
				switch (f1.ColumnType(x)) {
				case FichierTabule.INTEGER:
					ColonneInt = resultat.getColumnInt(poswidth++);
					ColonneIntBis = f1.getColumnInt(x);

					for (int y = f1start; y < f1end; y++) { // Copy ColonneInt from f1
						if (!f1.isExcluded(y)) {
							ColonneInt[pos++] = ColonneIntBis[y];
						}
					}

					ColonneIntBis = f2.getColumnInt(x);

					for (int y = f2start; y < f2end; y++) { // Copy ColonneInt from f2
						if (!f2.isExcluded(y)) {
							ColonneInt[pos++] = ColonneIntBis[y];
						}
					}
					break;
				case FichierTabule.DOUBLE:
					ColonneDouble = resultat.getColumnDouble(poswidth++);
					ColonneDoubleBis = f1.getColumnDouble(x);

					for (int y = f1start; y < f1end; y++) { // Copy ColonneDouble from f1
						if (!f1.isExcluded(y)) {
							ColonneDouble[pos++] = ColonneDoubleBis[y];
						}
					}

					ColonneDoubleBis = f2.getColumnDouble(x);

					for (int y = f2start; y < f2end; y++) { // Copy ColonneDouble from f2
						if (!f2.isExcluded(y)) {
							ColonneDouble[pos++] = ColonneDoubleBis[y];
						}
					}
					break;
				case FichierTabule.STRING:
					ColonneString = resultat.getColumnString(poswidth++);
					ColonneStringBis = f1.getColumnString(x);

					for (int y = f1start; y < f1end; y++) { // Copy ColonneString from f1
						if (!f1.isExcluded(y)) {
							// substring(0) is kept for each non-null string; null cells stay null.
							ColonneString[pos++] = (ColonneStringBis[y] == null ? null : ColonneStringBis[y].substring(0));
						}
					}

					ColonneStringBis = f2.getColumnString(x);

					for (int y = f2start; y < f2end; y++) { // Copy ColonneString from f2
						if (!f2.isExcluded(y)) {
							ColonneString[pos++] = (ColonneStringBis[y] == null ? null : ColonneStringBis[y].substring(0));
						}
					}
					break;
				default:
					throw new IllegalArgumentException("Unknown column type: " + f1.ColumnType(x));
				}
			}
		}

		// Poids
		weights = resultat.Weights();

		// Weights follow the same row order as the data: f1's kept rows in range first, then f2's,
		// so row i of the result keeps its own weight.
		w = f1.Weights();
		pos = 0;
		for (int y = f1start; y < f1end; y++) {
			if (!f1.isExcluded(y)) {
				weights[pos++] = w[y];
			}
		}

		w = f2.Weights();
		for (int y = f2start; y < f2end; y++) {
			if (!f2.isExcluded(y)) {
				weights[pos++] = w[y];
			}
		}

		return resultat;
	}

	/**
	 * @param f1
	 * @param f2
	 * @return the merged file by column (the number of row must be equals).
	 * @throws IllegalArgumentException If the excluded rows differ between files.
	 */
	public static FichierTabule MergeSideBySide(final FichierTabule f1, final FichierTabule f2) {
		final int largeur1 = f1.Width();
		final int largeur2 = f2.Width();
		final int hauteur = f1.Height(); // hauteur (height) de f1 doit etre egale
											// a ou (equal to) celle de f2
		FichierTabule resultat = null;
		int[] ColonneInt, ColonneIntBis;
		double[] ColonneDouble, ColonneDoubleBis;
		String[] ColonneString, ColonneStringBis;
		int poswidth;

		// compare differents rows excluded
		if (!ArrayTools.AreEqual(f1.getExcluded(), f2.getExcluded())) {
			throw new IllegalArgumentException("Number or excluded instances (rows) different between files.");
		}

		// Width is the sum of the non-excluded columns of both files, f1's columns first.
		final int Types[] = new int[largeur1 + largeur2 - f1.getNbExcludedColumn() - f2.nbExcludedColumn()];

		// Build the array type that is the list of column that are not excluded
		// For each column of f1
		poswidth = 0;
		for (int x = 0; x < largeur1; x++) {
			if (!f1.isExcludedColumn(x)) {
				Types[poswidth++] = f1.ColumnType(x);
			}
		}

		// For each column of f2
		for (int x = 0; x < largeur2; x++) {
			if (!f2.isExcludedColumn(x)) {
				Types[poswidth++] = f2.ColumnType(x);
			}
		}
		// create the result file

		resultat = new FichierTabule(hauteur - f1.nbExcluded(), Types, f1.Name() + "_Right_" + f2.Name());

		int pos;
		poswidth = 0;
		for (int x = 0; x < largeur1; x++) { // For each column

			if (!f1.isExcludedColumn(x)) {
				pos = 0;

				resultat.setNominal(poswidth, f1.isNominal(x));
				resultat.setColumnName(poswidth, (f1.getColumnName(x)).substring(0));

				switch (f1.ColumnType(x)) {
				case FichierTabule.INTEGER:
					ColonneInt = resultat.getColumnInt(poswidth++);
					ColonneIntBis = f1.getColumnInt(x);

					for (int y = 0; y < hauteur; y++) { // Copy ColonneInt from f1
						if (!f1.isExcluded(y)) {
							ColonneInt[pos++] = ColonneIntBis[y];
						}
					}

					break;
				case FichierTabule.DOUBLE:
					ColonneDouble = resultat.getColumnDouble(poswidth++);
					ColonneDoubleBis = f1.getColumnDouble(x);

					for (int y = 0; y < hauteur; y++) { // Copy ColonneDouble from f1
						if (!f1.isExcluded(y)) {
							ColonneDouble[pos++] = ColonneDoubleBis[y];
						}
					}

					break;
				case FichierTabule.STRING:
					ColonneString = resultat.getColumnString(poswidth++);
					ColonneStringBis = f1.getColumnString(x);

					for (int y = 0; y < hauteur; y++) { // Copy ColonneString from f1
						if (!f1.isExcluded(y)) {
							// As in the f2 branch, null cells stay null.
							ColonneString[pos++] = (ColonneStringBis[y] == null ? null : ColonneStringBis[y].substring(0));
						}
					}

					break;
				default:
					throw new IllegalArgumentException("Unknown or not supported column type: " + f1.ColumnType(x));
				}
			}
		}

		for (int x = 0; x < largeur2; x++) { // For each column

			if (!f2.isExcludedColumn(x)) {
				pos = 0;

				resultat.setNominal(poswidth, f2.isNominal(x));
				resultat.setColumnName(poswidth, (f2.getColumnName(x)).substring(0));

				switch (f2.ColumnType(x)) {
				case FichierTabule.INTEGER:
					ColonneInt = resultat.getColumnInt(poswidth++);
					ColonneIntBis = f2.getColumnInt(x);

					for (int y = 0; y < hauteur; y++) { // Copy ColonneInt from f2
						if (!f2.isExcluded(y)) {
							ColonneInt[pos++] = ColonneIntBis[y];
						}
					}

					break;
				case FichierTabule.DOUBLE:
					ColonneDouble = resultat.getColumnDouble(poswidth++);
					ColonneDoubleBis = f2.getColumnDouble(x);

					for (int y = 0; y < hauteur; y++) { // Copy ColonneDouble from f2
						if (!f2.isExcluded(y)) {
							ColonneDouble[pos++] = ColonneDoubleBis[y];
						}
					}

					break;
				case FichierTabule.STRING:
					ColonneString = resultat.getColumnString(poswidth++);
					ColonneStringBis = f2.getColumnString(x);

					for (int y = 0; y < hauteur; y++) { // Copy ColonneString from f2
						if (!f2.isExcluded(y)) {
							ColonneString[pos++] = (ColonneStringBis[y] == null ? null : ColonneStringBis[y].substring(0));
						}
					}

					break;
				default:
					throw new IllegalArgumentException("Unknown or not supported column type: " + f2.ColumnType(x));
				}
			}
		}

		// Weights
		pos = 0;
		// Weights come from f1 only; f2's weights are not carried over.
		for (int y = 0; y < hauteur; y++) {
			if (!f1.isExcluded(y)) {
				resultat.Weight(pos++, f1.Weight(y));
			}
		}

		return resultat;
	}

	/**
	 * Builds a copy with one extra trailing column of type -1 that holds no data; the typed
	 * overloads then set its type and fill it.
	 */
	public static FichierTabule AddColumn(final FichierTabule file) {
		final int largeur = file.Width();
		final int hauteur = file.Height();
		FichierTabule resultat = null;

		final int Types[] = new int[largeur + 1];

		for (int x = 0; x < largeur; x++) { // For each column

			Types[x] = file.ColumnType(x);
		}
		// The new column starts undefined, so the typed overloads must change its type before they
		// fetch its array.
		Types[largeur] = FichierTabule.UNKNOWN;

		resultat = new FichierTabule(hauteur, Types, file.Name() + "+1Col");

		for (int x = 0; x < largeur; x++) { // For each column
			switch (file.ColumnType(x)) {
			case FichierTabule.UNKNOWN:
				break;
			case FichierTabule.INTEGER:
				resultat.setColumn(x, file.getColumnInt(x));
				break;
			case FichierTabule.DOUBLE:
				resultat.setColumn(x, file.getColumnDouble(x));
				break;
			case FichierTabule.STRING:
				resultat.setColumn(x, file.getColumnString(x));
				break;
			default:
				throw new IllegalArgumentException("Unknown column type: " + file.ColumnType(x));
			}

			// Column flags, names and row selection and exclusion carry over; weights and target
			// are not copied.
			resultat.setExcludedColumn(x, file.isExcludedColumn(x));
			resultat.setNominal(x, file.isNominal(x));
			resultat.setSelectedColumn(x, file.isSelectedColumn(x));

			resultat.setColumnName(x, file.getColumnName(x));
		}
		resultat.setSelected(file.getSelected());
		resultat.setExcluded(file.getExcluded());

		return resultat;
	}

	public static FichierTabule AddColumn(final FichierTabule file, final int Value) {
		final FichierTabule resultat = AddColumn(file);
		final int largeur = resultat.Width();

		// The type is changed after creation, so getColumnInt can return storage for the new
		// column.
		resultat.setTypeColonne(largeur - 1, FichierTabule.INTEGER);
		final int[] Colonne = resultat.getColumnInt(largeur - 1);
		Arrays.fill(Colonne, Value);

		return resultat;
	}

	public static FichierTabule AddColumn(final FichierTabule file, final double Value) {
		final FichierTabule resultat = AddColumn(file);
		final int largeur = resultat.Width();

		resultat.setTypeColonne(largeur - 1, FichierTabule.DOUBLE);
		final double[] Colonne = resultat.getColumnDouble(largeur - 1);
		Arrays.fill(Colonne, Value);

		return resultat;
	}

	public static FichierTabule AddColumn(final FichierTabule file, final String Value) {
		final FichierTabule resultat = AddColumn(file);
		final int largeur = resultat.Width();

		resultat.setTypeColonne(largeur - 1, FichierTabule.STRING);
		final String[] Colonne = resultat.getColumnString(largeur - 1);
		Arrays.fill(Colonne, Value);

		return resultat;
	}

	/**
	 * Add columns Start to End of file2 after the columns of file.
	 * 
	 * @param file  The base file
	 * @param file2 The file providing the added columns
	 * @param Start The first column index of file2 to add
	 * @param End   The last column index of file2 to add
	 * @return The new file with the added columns
	 */
	public static FichierTabule AddColumns(final FichierTabule file, final FichierTabule file2, final int Start, final int End) {
		// Start and End are both inclusive, so Start 2 and End 4 add three columns.
		final int nb = (End - Start) + 1;
		int largeur = file.Width();

		final int hauteur = file.Height();
		FichierTabule resultat = null;

		final int Types[] = new int[largeur + nb];

		for (int x = 0; x < largeur; x++) { // For each old column add the column type
			Types[x] = file.ColumnType(x);
		}

		for (int x = 0; x < nb; x++) // For each new added column
		{
			Types[largeur + x] = file2.ColumnType(Start + x);
		}
		resultat = new FichierTabule(hauteur, Types, file.Name() + "_" + Start + "_" + End + "_of_" + file2.Name());

		for (int x = 0; x < largeur; x++) { // For each old column add the column name
			resultat.setColumnName(x, file.getColumnName(x));
		}

		for (int x = 0; x < nb; x++) // For each new added column
		{
			resultat.setColumnName(largeur + x, file2.getColumnName(Start + x));
		}

		for (int x = 0; x < largeur; x++) { // For each column

			switch (file.ColumnType(x)) {
			case FichierTabule.UNKNOWN:
				break;
			case FichierTabule.INTEGER:
				resultat.setColumn(x, file.getColumnInt(x));
				break;

			case FichierTabule.DOUBLE:
				resultat.setColumn(x, file.getColumnDouble(x));
				break;

			case FichierTabule.STRING:
				resultat.setColumn(x, file.getColumnString(x));
				break;

			default:
				throw new IllegalArgumentException("Unknown column type: " + file.ColumnType(x));
			}
		}
		// largeur now serves as the write index into the result and grows by one for each added
		// column.
		for (int x = Start; x <= End; x++) { // For each added column

			switch (file2.ColumnType(x)) {
			case FichierTabule.UNKNOWN:
				break;
			case FichierTabule.INTEGER:
				resultat.setColumn(largeur, file2.getColumnInt(x));
				break;

			case FichierTabule.DOUBLE:
				resultat.setColumn(largeur, file2.getColumnDouble(x));
				break;

			case FichierTabule.STRING:
				resultat.setColumn(largeur, file2.getColumnString(x));
				break;

			default:
				throw new IllegalArgumentException("Unknown column type: " + file2.ColumnType(x));
			}
			largeur++;
		}
		return resultat;
	}

	/**
	 * Each requested type must be -1, 0, 1 or 2; new columns are named Add0, Add1, ... and keep
	 * their default content.
	 */
	public static FichierTabule AddColumns(final FichierTabule file, final int[] ColumnsType) {
		final int largeur = file.Width();
		final int hauteur = file.Height();
		FichierTabule resultat = null;

		final int Types[] = new int[largeur + ColumnsType.length];

		for (int x = 0; x < largeur; x++) { // For each column
			Types[x] = file.ColumnType(x);
		}

		for (int x = 0; x < ColumnsType.length; x++) {
			switch (ColumnsType[x]) {
			case FichierTabule.UNKNOWN:
			case FichierTabule.INTEGER:
			case FichierTabule.DOUBLE:
			case FichierTabule.STRING:
				Types[largeur + x] = ColumnsType[x];
				break;
			default:
				throw new IllegalArgumentException("Unknown column type: " + ColumnsType[x]);
			}
		}

		resultat = new FichierTabule(hauteur, Types, file.Name() + "+" + ColumnsType.length + "Columns");

		for (int x = 0; x < ColumnsType.length; x++) {
			resultat.setColumnName(largeur + x, "Add" + x);
		}

		for (int x = 0; x < largeur; x++) { // For each column

			switch (file.ColumnType(x)) {
			case FichierTabule.UNKNOWN:
				break;
			case FichierTabule.INTEGER:
				resultat.setColumn(x, file.getColumnInt(x));
				break;
			case FichierTabule.DOUBLE:
				resultat.setColumn(x, file.getColumnDouble(x));
				break;
			case FichierTabule.STRING:
				resultat.setColumn(x, file.getColumnString(x));
				break;
			default:
				throw new IllegalArgumentException("Unknown column type: " + file.ColumnType(x));
			}
			resultat.setExcludedColumn(x, file.isExcludedColumn(x));
			resultat.setNominal(x, file.isNominal(x));
			resultat.setSelectedColumn(x, file.isSelectedColumn(x));
			resultat.setColumnName(x, file.getColumnName(x));
		}

		resultat.setSelected(file.getSelected());
		resultat.setExcluded(file.getExcluded());

		return resultat;
	}

	/* Cette fonction supprime une colonne dans un FichierTabule */

	public static FichierTabule DeleteColumn(final FichierTabule file, final int num) {
		// The result has one column fewer; num is assumed to be a valid index.
		final int largeur = file.Width() - 1;
		final int Largeur = file.Width();
		int Types[];
		final int hauteur = file.Height();
		FichierTabule resultat = null;
		int nb;
		int nb1;

		Types = new int[largeur];

		nb = 0;
		for (int x = 0; x < Largeur; x++) {
			if (num != x) {
				Types[nb++] = file.ColumnType(x);
			}
		}

		resultat = new FichierTabule(hauteur, Types, file.Name() + "-1Col");

		nb1 = 0;

		for (int x = 0; x < Largeur; x++) {
			if (num != x) {
				resultat.setExcludedColumn(nb1, file.isExcludedColumn(x));
				resultat.setNominal(nb1, file.isNominal(x));

				resultat.setColumnName(nb1, (file.getColumnName(x)).substring(0));
				resultat.setSelectedColumn(nb1, file.isSelectedColumn(x));

				switch (file.ColumnType(x)) {
				case FichierTabule.UNKNOWN:
					break;
				case FichierTabule.INTEGER:
					resultat.setColumn(nb1, file.getColumnInt(x));
					break;
				case FichierTabule.DOUBLE:
					resultat.setColumn(nb1, file.getColumnDouble(x));
					break;
				case FichierTabule.STRING:
					resultat.setColumn(nb1, file.getColumnString(x));
					break;
				default:
					throw new IllegalArgumentException("Unknown column type: " + file.ColumnType(x));
				}
				nb1++;
			}
		}

		resultat.setSelected(file.getSelected());
		resultat.setExcluded(file.getExcluded());

		// transfer target; this column must not be excluded
		if ((0 <= file.Target()) && (file.Target() != num) && (!file.isExcludedColumn(file.Target()))) {
			resultat.Target(file.Target() > num ? file.Target() - 1 : file.Target());
		}

		return resultat;
	}

	/**
	 * Builds a file holding only the non-excluded columns, in their original order.
	 */
	public static FichierTabule DeleteExcludedColumns(final FichierTabule file) {
		final int Largeur = file.Width();
		final int width = file.Width() - file.getNbExcludedColumn();
		final int hauteur = file.Height();
		final int target = file.Target();
		final int Types[];
		FichierTabule resultat = null;
		boolean[] excluded;
		int nb;
		int nb1;

		Types = new int[width];

		excluded = file.getExcludedColumn();
		nb = 0;
		for (int x = 0; x < Largeur; x++) {
			if (!excluded[x]) {
				Types[nb++] = file.ColumnType(x);
			}
		}

		resultat = new FichierTabule(hauteur, Types, file.Name() + "-xCol");

		nb1 = 0;

		for (int x = 0; x < Largeur; x++) {
			if (!excluded[x]) {
				resultat.setNominal(nb1, file.isNominal(x));
				resultat.setColumnName(nb1, (file.getColumnName(x)).substring(0));
				resultat.setSelectedColumn(nb1, file.isSelectedColumn(x));
				// The target column is re-marked at its new index through TargetNominal.
				if (x == target) {
					resultat.TargetNominal(nb1);
				}
				switch (file.ColumnType(x)) {
				case FichierTabule.UNKNOWN:
					break;
				case FichierTabule.INTEGER:
					resultat.setColumn(nb1, file.getColumnInt(x));
					break;
				case FichierTabule.DOUBLE:
					resultat.setColumn(nb1, file.getColumnDouble(x));
					break;
				case FichierTabule.STRING:
					resultat.setColumn(nb1, file.getColumnString(x));
					break;
				default:
					throw new IllegalArgumentException("Unknown column type: " + file.ColumnType(x));
				}
				nb1++;
			}
		}

		resultat.setSelected(file.getSelected());
		// Row exclusion is copied unchanged, so excluded rows stay excluded in the new file.
		resultat.setExcluded(file.getExcluded());

		return resultat;
	}

	/**
	 * Selected rows are removed from the result file.
	 * 
	 * @param fichier The file whose selected rows are removed
	 * @return The new file without the selected rows
	 */
	public static FichierTabule DeleteSelectedRows(final FichierTabule fichier) {
		return DeleteRows(fichier, fichier.getSelected());
	}

	/**
	 * Excluded rows are removed from the result file.
	 * 
	 * @param fichier The file whose excluded rows are removed
	 * @return The new file without the excluded rows
	 */
	public static FichierTabule DeleteExcludedRows(final FichierTabule fichier) {
		return DeleteRows(fichier, fichier.getExcluded());
	}

	/**
	 * Remove from the file rows that match true.
	 * 
	 * @param file     The file where rows are extracted for each true in Excluded
	 * @param Excluded A boolean that indicates if the row must be removed (true).
	 *                 So at the end only rows that are false will remained in the
	 *                 file
	 * @return The new file without the removed rows
	 */
	public static FichierTabule DeleteRows(final FichierTabule file, final boolean[] Excluded) {
		FichierTabule resultat;
		int Hauteur;
		int nb;
		final int hauteur = file.Height();
		final int largeur = file.Width();
		boolean[] excluded;
		String[] names;

		// The flag array must have one entry per row; a true entry drops that row.
		if (file.Height() != Excluded.length) {
			throw new IllegalArgumentException("Array and file have different length.");
		}

		// Count the number of excluded rows
		nb = 0;
		for (int y = 0; y < Excluded.length; y++) {
			if (Excluded[y]) {
				nb++;
			}
		}

		Hauteur = file.Height() - nb;
		// All columns are kept, including excluded ones; only the rows are filtered.
		resultat = new FichierTabule(Hauteur, file.ColumnType(), file.Name() + "-Cols");

		for (int x = 0; x < largeur; x++) { // For each column
			resultat.setNominal(x, file.isNominal(x));
			resultat.setColumnName(x, (file.getColumnName(x)).substring(0));
			resultat.setExcludedColumn(x, file.isExcludedColumn(x));

			nb = 0;
			switch (file.ColumnType(x)) {
			case FichierTabule.UNKNOWN:
				break;

			case FichierTabule.INTEGER:
				final int[] ColonneInt = resultat.getColumnInt(x);
				final int[] ColonneIntBis = file.getColumnInt(x);

				for (int y = 0; y < hauteur; y++) { // Copy ColonneInt
					if (!Excluded[y]) {
						ColonneInt[nb++] = ColonneIntBis[y];
					}
				}
				break;

			case FichierTabule.DOUBLE:
				final double[] ColonneDouble = resultat.getColumnDouble(x);
				final double[] ColonneDoubleBis = file.getColumnDouble(x);

				for (int y = 0; y < hauteur; y++) { // Copy ColonneDouble
					if (!Excluded[y]) {
						ColonneDouble[nb++] = ColonneDoubleBis[y];
					}
				}
				break;

			case FichierTabule.STRING:
				final String[] ColonneString = resultat.getColumnString(x);
				final String[] ColonneStringBis = file.getColumnString(x);

				for (int y = 0; y < hauteur; y++) { // Copy ColonneString
					if (!Excluded[y]) {
						ColonneString[nb++] = (ColonneStringBis[y] != null ? ColonneStringBis[y].substring(0) : null);
					}
				}
				break;

			default:
				// An unknown column type raises Error here rather than IllegalArgumentException.
				throw new Error("Unknown column type: " + file.ColumnType(x));
			}
		}
		// Copy excluded column
		excluded = file.getExcludedColumn();
		resultat.setExcludedColumn(excluded);

		names = file.getColumnsNames();
		resultat.setColumnsNames(names);

		boolean[] nominaux = file.getNominal();
		resultat.setNominal(nominaux);

		// copy selected columns
		boolean[] bool = file.getSelectedColumn();
		resultat.setSelectedColumn(bool);

		// transfer target; this column must not be excluded
		if ((0 <= file.Target()) && (!file.isExcludedColumn(file.Target()))) {
			resultat.Target(file.Target());
		}

		return resultat;
	}

	/**
	 * Rows are removed first, then the columns of that intermediate file.
	 */
	public static FichierTabule DeleteExcluded(final FichierTabule file) {
		FichierTabule res = DeleteExcludedRows(file);
		final FichierTabule result = DeleteExcludedColumns(res);

		res = null;

		return result;
	}

	/**
	 * Only row selected are kept in the result file.
	 * 
	 * @param file The file to extract rows whose the index matchs SelectedRows
	 * @return
	 */
	public static FichierTabule SaveSelectedRows(final FichierTabule file) {
		return SaveRows(file, file.getSelected());
	}

	/**
	 * Only rows excluded are kept in the result file.
	 * 
	 * @param file The file to extract rows whose the index matchs ExcludedRows
	 * @return
	 */
	public static FichierTabule SaveExcludedRows(final FichierTabule file) {
		return SaveRows(file, file.getExcluded());
	}

	/**
	 * Keep in the file only rows that match true.
	 * 
	 * @param fichier The file to only keep rows that match true.
	 * @param Save      A boolean array that indicates if the row is saved (true) in
	 *                  the result file.
	 * @return The new file with the saved rows
	 */
	public static FichierTabule SaveRows(final FichierTabule fichier, final boolean[] Save) {
		FichierTabule resultat;
		int Hauteur;
		int nb;
		final int hauteur = fichier.Height();
		final int largeur = fichier.Width();
		ArrayFeatures AF = new ArrayFeatures();

		int ColonneInt[], ColonneIntBis[];
		double ColonneDouble[], ColonneDoubleBis[];
		String ColonneString[], ColonneStringBis[];

		// Save needs one entry per row; at least one must be true, or the call fails.
		if (fichier.Height() != Save.length) {
			throw new IllegalArgumentException("File and array dimension are differents.");
		}

		// Integral is used to count the true entries of Save, and that count becomes the new
		// height.
		Hauteur = AF.Integral(Save);
		if (Hauteur == 0) {
			throw new IllegalArgumentException("No selected rows into the boolean array.");
		}

		resultat = new FichierTabule(Hauteur, fichier.ColumnType(), fichier.Name() + "_Part");

		for (int x = 0; x < largeur; x++) { // For each column
			resultat.setNominal(x, fichier.isNominal(x));
			resultat.setColumnName(x, (fichier.getColumnName(x)).substring(0));
			resultat.setExcludedColumn(x, fichier.isExcludedColumn(x));

			nb = 0;
			switch (fichier.ColumnType(x)) {
			case FichierTabule.UNKNOWN:
				break;

			case FichierTabule.INTEGER:
				ColonneInt = resultat.getColumnInt(x);
				ColonneIntBis = fichier.getColumnInt(x);

				for (int y = 0; y < hauteur; y++) { // Copy ColonneInt
					if (Save[y]) {
						ColonneInt[nb++] = ColonneIntBis[y];
					}
				}
				break;

			case FichierTabule.DOUBLE:
				ColonneDouble = resultat.getColumnDouble(x);
				ColonneDoubleBis = fichier.getColumnDouble(x);

				for (int y = 0; y < hauteur; y++) { // Copy ColonneDouble
					if (Save[y]) {
						ColonneDouble[nb++] = ColonneDoubleBis[y];
					}
				}
				break;

			case FichierTabule.STRING:
				ColonneString = resultat.getColumnString(x);
				ColonneStringBis = fichier.getColumnString(x);

				for (int y = 0; y < hauteur; y++) { // Copy ColonneString
					if (Save[y]) {
						// A null string in a kept row stays null.
						ColonneString[nb++] = (ColonneStringBis[y] != null ? ColonneStringBis[y].substring(0) : null);
					}
				}
				break;

			default:
				throw new IllegalArgumentException("Type de colonne incorrect : " + fichier.ColumnType(x));
			}
		}
		// Copy excluded column
		resultat.setExcludedColumn(fichier.getExcludedColumn());
		resultat.setColumnsNames(fichier.getColumnsNames());
		resultat.setNominal(fichier.getNominal());
		resultat.setSelectedColumn(fichier.getSelectedColumn());
		resultat.setColumnsNames(fichier.getColumnsNames());

		return resultat;
	}

	/**
	 * Intersect elements between files in list FileNames (call
	 * IntersectionsBetweenFiles)
	 * 
	 * @param FileNames String list of files names
	 * @param Columns   Columns list for identifying records (comparison).
	 * @param Epsilon   Maximum difference of double between two values.
	 * @return The number of intersected rows
	 * @throws FileNotFoundException the file does not exists
	 */
	public static int IntersectionBetweenFiles(final List<String> FileNames, final List<Integer> Columns, final double Epsilon) throws Exception {
		List<FichierTabule> Fichiers;
		Iterator<String> iter;

		// Call the FichierTabule version of the function
		if (FileNames.size() < 2) {
			throw new IllegalArgumentException("At least two required in the list.");
		}

		Fichiers = new ArrayList<FichierTabule>(FileNames.size());

		iter = FileNames.iterator();
		while (iter.hasNext()) {
			try {
				// The boolean passed to the constructor is not documented here; each name is
				// opened in list order.
				Fichiers.add(new FichierTabule(iter.next(), true));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// The original cause is printed, then replaced with an exception that has an empty
				// message.
				throw new FileNotFoundException("");
			}
		}

		return IntersectionsBetweenFiles(Fichiers, Columns, Epsilon);
	}

	/**
	 * Intersection of list elements from files in the list FileNames. Intersected
	 * records are selected in the last file of the list.
	 * 
	 * @param FileNames List of FichierTabule files.
	 * @param Columns   Columns list for identifying records (comparison).
	 * @param Epsilon   Maximum difference of double between two values.
	 * @return The number of selected rows in the last file
	 */
	public static int IntersectionsBetweenFiles(final List<FichierTabule> FileNames, final List<Integer> Columns, final double Epsilon) {
		Iterator<Integer> itercol;
		Iterator<FichierTabule> iterfichiers;
		int[] Colonnes;
		int i;
		int nbLignes1;

		// FichierTabule redefinition
		FichierTabule f1, f2;
		int nbLignes2, y1, y2, nbColonnes, nb, x;
		boolean Identiques;

		// Controls
		if (FileNames.size() < 2) {
			throw new IllegalArgumentException("At least two files are required in the list.");
		}
		if (Columns.isEmpty()) {
			throw new IllegalArgumentException("Empty column list.");
		}
		if (Epsilon < 0) {
			throw new IllegalArgumentException("Epsilon is negative (dumb ass :@).");
		}

		// Convert list of Integers to int[]
		Colonnes = new int[Columns.size()];
		itercol = Columns.iterator();
		iterfichiers = FileNames.iterator();
		f1 = null;
		f2 = null;
		i = 0;
		while (itercol.hasNext()) {
			Colonnes[i++] = (itercol.next()).intValue();
		}

		nbColonnes = Colonnes.length;

		nb = 0;
		// The first file starts fully selected, so all its rows take part in the first comparison.
		f2 = iterfichiers.next();
		f2.SelectAllRows();
		while (iterfichiers.hasNext()) {
			// The files are chained: rows of each file are matched only against rows still
			// selected in the previous file.
			f1 = f2; // old file
			f2 = iterfichiers.next();
			// Earlier selections in the next file are cleared, so only rows matched in this pass
			// stay selected.
			f2.ClearSelection();

			// Verify Columns types
			for (i = 0; i < nbColonnes; i++) {
				// Types are checked only for the comparison columns; nb is the position of f1 in
				// the list.
				if (f1.ColumnType(Colonnes[i]) != f2.ColumnType(Colonnes[i])) {
					throw new IllegalArgumentException("Incompatible column types between files " + nb + " and " + (nb + 1));
				}
			}

			// Compare each element of each file to find identics
			nbLignes1 = f1.Height();
			nbLignes2 = f2.Height();
			for (y1 = 0; y1 < nbLignes1; y1++) { // For all records of f1
				if (f1.isSelected(y1)) {
					for (y2 = 0; y2 < nbLignes2; y2++) { // For all records of f2
						Identiques = true;
						for (x = 0; Identiques && x < nbColonnes; x++) { // For each column to compare

							// Ints must be equal, doubles may differ by at most Epsilon, and
							// strings are compared ignoring case.
							switch (f1.ColumnType(Colonnes[x])) {
							case FichierTabule.INTEGER:
								if (f1.getValueInt(y1, Colonnes[x]) != f2.getValueInt(y2, Colonnes[x])) {
									Identiques = false;
								}
								break;
							case FichierTabule.DOUBLE:
								if (Math.abs(f1.getValueDouble(y1, Colonnes[x]) - f2.getValueDouble(y2, Colonnes[x])) > Epsilon) {
									Identiques = false;
								}
								break;
							case FichierTabule.STRING:
								if (!(f1.getValueString(y1, Colonnes[x])).equalsIgnoreCase(f2.getValueString(y2, Colonnes[x]))) {
									Identiques = false;
								}
								break;
							default:
								throw new IllegalArgumentException("Default fichier.ColumnType()");
							}
						}

						if (Identiques) {
							f2.setSelected(y2, true);
						}
					}
				}
			}
			nb++;
		}

		// Count the number of selected rows in f2
		nb = f2.getNbSelected();

		itercol = null;
		iterfichiers = null;
		f2 = null;
		f1 = null;
		Colonnes = null;

		return nb;
	}

	/**
	 * Clone all datas and attributes in Source Fichier Warning !! Weights are not
	 * copied
	 */
	public static FichierTabule Clone(final FichierTabule Source) {
		FichierTabule Fichier;

		// Keeps height, types, data, flags, names, nominal flags and target; weights keep the
		// defaults of a new file.
		Fichier = new FichierTabule(Source.Height(), Source.ColumnType(), Source.Name() + "_Clone");

		// Unlike the other copies, a column of type -1 raises an exception here.
		for (int x = 0; x < Source.Width(); x++) {
			switch (Source.ColumnType(x)) {
			case FichierTabule.INTEGER:
				Fichier.setColumn(x, Source.getColumnInt(x));
				break;
			case FichierTabule.DOUBLE:
				Fichier.setColumn(x, Source.getColumnDouble(x));
				break;
			case FichierTabule.STRING:
				Fichier.setColumn(x, Source.getColumnString(x));
				break;
			default:
				throw new IllegalArgumentException("Default: " + Source.ColumnType(x));
			}
		}
		Fichier.setExcluded(Source.getExcluded());
		Fichier.setExcludedColumn(Source.getExcludedColumn());
		Fichier.setSelected(Source.getSelected());
		Fichier.setSelectedColumn(Source.getSelectedColumn());
		Fichier.setColumnsNames(Source.getColumnsNames());
		Fichier.setNominal(Source.getNominal());
		if (0 <= Source.Target()) {
			Fichier.Target(Source.Target());
		}

		return Fichier;
	}

	/**
	 * Clone all datas and attributes in Source Fichier Warning !! Weights are not
	 * copied and Integer are copied up to Double
	 */
	public static FichierTabule CloneIntToDouble(final FichierTabule Source) {
		FichierTabule Fichier;
		final int[] Type = new int[Source.Width()];

		for (int x = 0; x < Source.Width(); x++) {
			// Int columns become double columns in the new file; each value is widened row by row.
			if (Source.ColumnType(x) == FichierTabule.INTEGER) {
				Type[x] = FichierTabule.DOUBLE;
			} else {
				Type[x] = Source.ColumnType(x);
			}
		}

		Fichier = new FichierTabule(Source.Height(), Type, Source.Name() + "_CloneIntToDouble");

		for (int x = 0; x < Source.Width(); x++) {
			switch (Source.ColumnType(x)) {
			case FichierTabule.INTEGER:
				for (int y = 0; y < Source.Height(); y++) {
					Fichier.setValue(y, x, (double) Source.getValueInt(y, x));
				}
				break;
			case FichierTabule.DOUBLE:
				Fichier.setColumn(x, Source.getColumnDouble(x));
				break;
			case FichierTabule.STRING:
				Fichier.setColumn(x, Source.getColumnString(x));
				break;
			default:
				throw new IllegalArgumentException("Default: " + Source.ColumnType(x));
			}
		}
		Fichier.setExcluded(Source.getExcluded());
		Fichier.setExcludedColumn(Source.getExcludedColumn());
		Fichier.setSelected(Source.getSelected());
		Fichier.setSelectedColumn(Source.getSelectedColumn());
		Fichier.setColumnsNames(Source.getColumnsNames());
		Fichier.setNominal(Source.getNominal());
		if (0 <= Source.Target()) {
			Fichier.Target(Source.Target());
		}

		return Fichier;
	}

	/**
	 * Create a new file using same column types (excluded columns are skipped).
	 * 
	 * @param file
	 * @return the new file with as many rows as non excluded rows in file.
	 */
	public static FichierTabule Same(final FichierTabule file) {
		// The default row count is the number of non-excluded rows; no data is copied.
		return Same(file, file.Height() - file.getNbExcluded());
	}

	/**
	 * Create a new file using same column types (excluded columns are skipped).
	 * 
	 * @param file
	 * @param nbRows Number of rows to the file.
	 * @return the new file.
	 */
	public static FichierTabule Same(final FichierTabule file, final int nbRows) {

		final int width = file.Width();
		final FichierTabule result;
		final int nbExcluded = file.getNbExcludedColumn();
		String[] names = new String[width - nbExcluded];
		int[] types = new int[width - nbExcluded];
		boolean[] excluded = file.getExcludedColumn();

		int nb = 0;
		for (int x = 0; x < width; x++) {
			if (!excluded[x]) {

				names[nb] = (file.getColumnName(x)).substring(0);
				types[nb++] = file.ColumnType(x);
			}
		}

		result = new FichierTabule(nbRows, types, file.Name() + "_Same");
		result.setColumnsNames(names);

		excluded = null;
		types = null;
		names = null;

		return result;
	}

	/**
	 * Copy all colomns from fileIn to fileOut.
	 * 
	 * @param fileIn   Incoming file (data are copy from this file)
	 * @param fileOut  Target file (data are copy to this file)
	 * @throws IllegalArgumentException The number of instances is different between
	 *                                  in and out files or the types of columns are
	 *                                  differents.
	 */
	public static void Copy(final FichierTabule fileIn, final FichierTabule fileOut) {
		// Copies every column of fileIn into fileOut starting at column 0; fileOut must be at
		// least as wide.
		Copy(fileIn, 0, fileIn.Width() - 1, fileOut, 0);
	}

	/**
	 * Copy colomns from fileIn to fileOut position pos.
	 * 
	 * @param fileIn   Incoming file (data are copy from this file)
	 * @param start    The first column to Copy
	 * @param end      The last column to Copy
	 * @param fileOut  Target file (data are copy to this file)
	 * @param pos Position in target file
	 * @throws IllegalArgumentException The number of instances is different between
	 *                                  in and out files or the types of columns are
	 *                                  differents.
	 */
	public static void Copy(final FichierTabule fileIn, final int start, final int end, final FichierTabule fileOut, final int pos) {
		int[] in;
		int[] out;

		if (fileIn.Height() != fileOut.Height()) {
			throw new IllegalArgumentException("Different number of instances between files in and out.");
		}

		int nb = 0;
		in = fileIn.ColumnType();
		out = fileOut.ColumnType();

		// end is inclusive; source column x goes to target column pos + (x - start).
		for (int x = start; x <= end; x++) {
			if (in[x] != out[pos + nb]) {
				throw new IllegalArgumentException("Colums types are differents.");
			}

			switch (in[x]) {
			case FichierTabule.UNKNOWN:
				break;

			case FichierTabule.INTEGER:
				fileOut.setColumn(pos + nb, fileIn.getColumnInt(x));
				break;
			case FichierTabule.DOUBLE:
				fileOut.setColumn(pos + nb, fileIn.getColumnDouble(x));
				break;
			case FichierTabule.STRING:
				fileOut.setColumn(pos + nb, fileIn.getColumnString(x));
				break;
			default:
				throw new Error("Default: incorrect type of column.");
			}
			nb++;
		}
	}

	/**
	 * Copy colomns from fileIn to fileOut in the position pos.
	 * 
	 * @param fileIn   Incoming file (data are copy from this file)
	 * @param fileOut  Target file (data are copy to this file)
	 * @param pos Position in target file
	 */
	public static void CopySelected(final FichierTabule fileIn, final FichierTabule fileOut, final int pos) {
		int width;
		int[] in;
		int[] out;

		// Tests
		if (fileIn.Height() != fileOut.Height()) {
			throw new IllegalArgumentException("Different number of instances between files in and out.");
		}

		int nb = 0;
		width = fileIn.Width();
		in = fileIn.ColumnType();
		out = fileOut.ColumnType();

		// Copies all columns of fileIn, not only selected ones, despite the method name.
		for (int x = 0; x < width; x++) {
			// Check out for similar types between files
			if (in[x] != out[pos + nb]) {
				throw new IllegalArgumentException("Colums types are differents.");
			}

			switch (in[x]) {
			case FichierTabule.UNKNOWN:
				break;

			case FichierTabule.INTEGER:
				fileOut.setColumn(pos + nb, fileIn.getColumnInt(x));
				break;
			case FichierTabule.DOUBLE:
				fileOut.setColumn(pos + nb, fileIn.getColumnDouble(x));
				break;
			case FichierTabule.STRING:
				fileOut.setColumn(pos + nb, fileIn.getColumnString(x));
				break;
			default:
				throw new Error("Default: incorrect type of column.");
			}
			nb++;
		}
	}

	/**
	 * Copy colomns from fileIn to fileOut. Both files must have the same number of
	 * the selected columns.
	 * 
	 * @param fileIn  Incoming file with its selected columns (through fichier.getSelectedColumn())
	 * @param fileOut Target file with its selected columns (through fichier.getSelectedColumn())
	 * @throws IllegalArgumentException Different number of instances between the
	 *                                  two files. Or, the number of selected
	 *                                  columns is differents between the two files
	 *                                  The columns types are different between
	 *                                  similars columns.
	 */
	public static void CopySelectedInSelected(final FichierTabule fileIn, final FichierTabule fileOut) {
		int width;
		int nb;
		int[] typeIn;
		int[] typeOut;

		// Tests
		if (fileIn.Height() != fileOut.Height()) {
			throw new IllegalArgumentException("Different number of instances between files in and out.");
		}

		if (fileIn.getNbSelectedColumn() != fileOut.getNbSelectedColumn()) {
			throw new IllegalArgumentException("Number of selected columns different between files in and out.");
		}

		nb = 0;
		width = fileIn.Width();
		typeIn = fileIn.ColumnType();
		typeOut = fileOut.ColumnType();

		for (int x = 0; x < width; x++) {
			if (fileIn.isSelectedColumn(x)) {
				// Search nb
				while (!fileOut.isSelectedColumn(nb))
					nb++;

				// Check out for similar types between files
				if (typeIn[x] != typeOut[nb]) {
					throw new IllegalArgumentException("Colums types are differents.");
				}

				switch (typeIn[x]) {
				case FichierTabule.UNKNOWN:
					break;

				case FichierTabule.INTEGER:
					fileOut.setColumn(nb, fileIn.getColumnInt(x));
					break;
				case FichierTabule.DOUBLE:
					fileOut.setColumn(nb, fileIn.getColumnDouble(x));
					break;
				case FichierTabule.STRING:
					fileOut.setColumn(nb, fileIn.getColumnString(x));
					break;
				default:
					throw new Error("Default: incorrect type of column.");
				}
				nb++;
			}
		}
	}

	/**
	 * Copy an instance from in file (row index rowin) to out file (row index rowout)
	 * 
	 * @param in
	 * @param rowin
	 * @param out
	 * @param rowout
	 */
	public static void CopyInstance(final FichierTabule in, final int rowin, final FichierTabule out, final int rowout) {
		// The row is copied column by column using in's types, so out must have compatible types
		// at the same indices; the weight is copied too.
		for (int x = 0; x < in.Width(); x++) {
			switch (in.ColumnType(x)) {
			case FichierTabule.INTEGER:
				out.setValue(rowout, x, in.getValueInt(rowin, x));
				break;
			case FichierTabule.DOUBLE:
				out.setValue(rowout, x, in.getValueDouble(rowin, x));
				break;
			case FichierTabule.STRING:
				out.setValue(rowout, x, in.getValueString(rowin, x));
				break;
			default:
				throw new IllegalArgumentException("Type not supported.");
			}
		}
		out.Weight(rowout, in.Weight(rowin));
	}

	/**
	 * Copy a set instances from in file (row index rowinstart to rowinend) to out file
	 * (row index from rowoutstart)
	 * 
	 * @param in
	 * @param rowinstart first row in in to Copy
	 * @param rowinend last row in in to Copy
	 * @param out
	 * @param rowoutstart start rowout in out
	 */
	public static void CopyInstances(final FichierTabule in, int rowinstart, final int rowinend, final FichierTabule out, int rowoutstart) {
		// rowinend is inclusive, so rows rowinstart..rowinend are copied in order.
		while (rowinstart <= rowinend) {
			for (int x = 0; x < in.Width(); x++) {
				switch (in.ColumnType(x)) {
				case FichierTabule.INTEGER:
					out.setValue(rowoutstart, x, in.getValueInt(rowinstart, x));
					break;
				case FichierTabule.DOUBLE:
					out.setValue(rowoutstart, x, in.getValueDouble(rowinstart, x));
					break;
				case FichierTabule.STRING:
					out.setValue(rowoutstart, x, in.getValueString(rowinstart, x));
					break;
				default:
					throw new IllegalArgumentException("Type not supported.");
				}
			}
			out.Weight(rowoutstart, in.Weight(rowinstart));
			rowinstart++;
			rowoutstart++;
		}
	}

	/**
	 * Copy the selected instances from in file to out file (row index from
	 * rowoutstart)
	 * 
	 * @param in
	 * @param out
	 * @param rowoutstart start rowout in out
	 */
	public static void CopySelectedInstances(final FichierTabule in, final FichierTabule out, int rowoutstart) {
		final boolean[] selected = in.getSelected();

		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				// Selected rows are packed one after another in out, starting at rowoutstart.
				CopyInstance(in, i, out, rowoutstart++);
			}
		}
	}

	/**
	 * Check if the file has at least one NaN or one infinite value.
	 * 
	 * @param file The file to check.
	 * @return The result of the test, SUCCESS if there is not inifinite or NaN
	 *         value. Otherwise FAILURE is return.
	 */
	public static int CheckIntegrityInfinityNaN(final FichierTabule file) {
		// Infinity is checked before NaN; both checks only look at double columns in non-excluded
		// rows and columns.
		if (CheckIntegrityInfinity(file) == FAILURE) {
			return FAILURE;
		}

		if (CheckIntegrityNaN(file) == FAILURE) {
			return FAILURE;
		}
		return SUCCESS;
	}

	/**
	 * Check if the file has at least one infinite value.
	 * 
	 * @param file The file to check.
	 * @return The result of the test. SUCCESS if there is not any infinite value.
	 *         Otherwise FAILURE
	 */
	public static int CheckIntegrityInfinity(final FichierTabule file) {
		final int nbLines = file.Height();
		final int nbColumns = file.Width();

		for (int x = 0; x < nbColumns; x++) {
			if (!file.isExcludedColumn(x) && (file.ColumnType(x) == FichierTabule.DOUBLE)) {
				for (int y = 0; y < nbLines; y++) {
					if (!file.isExcluded(y)) {
						if (Double.isInfinite(file.getValueDouble(y, x))) {
							return FAILURE;
						}
					}
				}
			}
		}

		return SUCCESS;
	}

	/**
	 * Check if the file has at least one NaN value.
	 * 
	 * @param file The file to check.
	 * @return The result of the test. SUCCESS if there is not a single NaN value.
	 */
	public static int CheckIntegrityNaN(final FichierTabule file) {
		final int nbLines = file.Height();
		final int nbColumns = file.Width();

		for (int x = 0; x < nbColumns; x++) {
			if (!file.isExcludedColumn(x) && (file.ColumnType(x) == FichierTabule.DOUBLE)) {
				for (int y = 0; y < nbLines; y++) {
					if (!file.isExcluded(y)) {
						if (Double.isNaN(file.getValueDouble(y, x))) {
							return FAILURE;
						}
					}
				}
			}
		}

		return SUCCESS;
	}

	/**
	 * Recreate a file with duplicated instances (rows) for some of them.
	 * 
	 * @param file        Source file
	 * @param occurrences Required occurrences for each rows. The dimension of the
	 *                    occurrences must match file height
	 * @return A new file with rows duplicated.
	 */
	public static FichierTabule DuplicateInstances(final FichierTabule file, final int[] occurrences) {
		final int height = file.Height();
		int size = 0;

		if (height != occurrences.length) {
			throw new IllegalArgumentException("file and occurences have different dimensions.");
		}

		// The new height is the sum of the occurrences; a row with 0 occurrences is dropped.
		for (int y = 0; y < height; y++) {
			size += occurrences[y];
		}

		final FichierTabule result = new FichierTabule(size, file.ColumnType(), file.Name() + "_DuplicatedInstances");
		result.setColumnsNames(file.getColumnsNames());

		int n = 0;
		for (int y = 0; y < height; y++) {
			// The post-decrement leaves the caller's occurrences array at -1 for each row with a
			// positive count; if the input was 0 or negative, it stays unchanged.
			while (occurrences[y]-- > 0) {
				CopyInstance(file, y, result, n++);
			}
		}

		result.setColumnsNames(file.getColumnsNames());
		result.setNominal(file.getNominal());

		// Transfer target
		final int target = file.Target();
		if (0 <= target) {
			result.Target(target);
		}

		return result;
	}

	/**
	 * Recreate a file with duplicated instances (rows).
	 * 
	 * @param file        Source file
	 * @param occurrences Required occurrences for each rows.
	 * @return A new file with rows duplicated.
	 */
	public static FichierTabule DuplicateInstances(final FichierTabule file, final int occurrences) {
		final int height = file.Height();

		// Each row is repeated occurrences times in place, so with occurrences 2 the rows are a,
		// a, b, b.
		final FichierTabule result = new FichierTabule(height * occurrences, file.ColumnType(), file.Name() + "_Duplicated_" + occurrences);
		result.setColumnsNames(file.getColumnsNames());

		int n = 0;
		for (int y = 0; y < height; y++) {
			for (int i = 0; i < occurrences; i++) {
				CopyInstance(file, y, result, n++);
			}
		}

		return result;
	}

	/**
	 * Display on the command line a row of the file.
	 * 
	 * @param file      The file to display
	 * @param number The row index
	 * @param start The first column of the row to display
	 * @param end   The last column of the row to display.
	 * @param separator The character that separates columns.
	 */
	public static void DisplayRow(final FichierTabule file, final int number, final int start, final int end, final String separator) {
		for (int i = start; i <= end; i++) {
			switch (file.ColumnType(i)) {
			case FichierTabule.UNKNOWN:
				break;
			case FichierTabule.INTEGER:
				System.out.print(file.getValueInt(number, i) + separator);
				break;
			case FichierTabule.DOUBLE:
				System.out.print(file.getValueDouble(number, i) + separator);
				break;
			case FichierTabule.STRING:
				System.out.print(file.getValueString(number, i) + separator);
				break;
			default:
				throw new Error("Column " + i + ", unknown type " + file.ColumnType(i) + ". Must not occured.");
			}
		}
	}

	/**
	 * Display on the command line a column of the file.
	 * 
	 * @param file      The file to display
	 * @param name Column name to display
	 * @param start The first row to display
	 * @param end   The last row to display.
	 * @param separator The character that separates rows.
	 */
	public static void DisplayColumn(final FichierTabule file, final String name, final int start, final int end, final String separator) {
		DisplayColumn(file, file.ColumnNumber(name), start, end, separator);
	}

	/**
	 * Display on the command line a column of the file.
	 * 
	 * @param file      The file to display
	 * @param number Column number to display
	 * @param start The first row to display
	 * @param end   The last row to display.
	 * @param separator The character that separates rows.
	 */
	public static void DisplayColumn(final FichierTabule file, final int number, final int start, final int end, final String separator) {

		switch (file.ColumnType(number)) {
		case FichierTabule.UNKNOWN:
			break;
		case FichierTabule.INTEGER:
			for (int i = start; i <= end; i++) {
				System.out.print(file.getValueInt(i, number) + separator);
			}
			break;
		case FichierTabule.DOUBLE:
			for (int i = start; i <= end; i++) {
				System.out.print(file.getValueDouble(i, number) + separator);
			}
			break;
		case FichierTabule.STRING:
			for (int i = start; i <= end; i++) {
				System.out.print(file.getValueString(i, number) + separator);
			}
			break;
		default:
			throw new Error("Column " + number + ", unknown type " + file.ColumnType(number) + ". Must not occured.");
		}
	}

	/**
	 * Swap two rows in a file.
	 * 
	 * @param file The file whose rows are swapped
	 * @param row1 The first row to swap.
	 * @param row2 The second row to swap.
	 */
	public static void Swap(final FichierTabule file, final int row1, final int row2) {
		// Every typed column of the file is swapped, so the rows stay whole; weights are not
		// swapped.
		for (int x = 0; x < file.Width(); x++) {
			switch (file.ColumnType(x)) {
			case FichierTabule.UNKNOWN:
				break;
			case FichierTabule.INTEGER:
				final int[] icolumn = file.getColumnInt(x);
				final int itmp = icolumn[row1];
				icolumn[row1] = icolumn[row2];
				icolumn[row2] = itmp;
				break;
			case FichierTabule.DOUBLE:
				final double[] dcolumn = file.getColumnDouble(x);
				final double dtmp = dcolumn[row1];
				dcolumn[row1] = dcolumn[row2];
				dcolumn[row2] = dtmp;
				break;
			case FichierTabule.STRING:
				final String[] scolumn = file.getColumnString(x);
				final String stmp = scolumn[row1];
				scolumn[row1] = scolumn[row2];
				scolumn[row2] = stmp;
				break;
			default:
				throw new IllegalArgumentException("Column type not defined.");
			}
		}
	}

	public static void Sort(final FichierTabule file, final int col) {
		// The whole file is sorted: the last row index is Height() - 1, inclusive.
		Sort(file, col, 0, file.Height() - 1);
	}

	/**
	 * Sort a file along a column.
	 * 
	 * @param start First row
	 * @param end   The last row to sort.
	 */
	public static void Sort(final FichierTabule file, final int col, final int start, final int end) {
		QuickSort.Sort(file, col, start, end);
	}

	/**
	 * Copy the selected columns into a new file.
	 * 
	 * @param file The file to extract columns whose have their indexes that are
	 *             from SelectedColums
	 * @return The new file with only selected columns.
	 */
	public static FichierTabule CopySelectedColumns(final FichierTabule file) {
		final int Largeur = file.Width();
		final int width = file.getNbSelectedColumn();
		final int hauteur = file.Height();
		final int Types[];
		FichierTabule resultat = null;
		boolean[] selected;
		int nb;
		int nb1;

		Types = new int[width];

		selected = file.getSelectedColumn();

		nb = 0;
		for (int x = 0; x < Largeur; x++) {
			if (selected[x]) {
				Types[nb++] = file.ColumnType(x);
			}
		}

		// The result is named "SelectedColums", not after the source file; the target is not
		// carried over.
		resultat = new FichierTabule(hauteur, Types, "SelectedColums");

		nb1 = 0;

		for (int x = 0; x < Largeur; x++) {
			if (selected[x]) {
				resultat.setNominal(nb1, file.isNominal(x));

				resultat.setColumnName(nb1, (file.getColumnName(x)).substring(0));

				switch (file.ColumnType(x)) {
				case FichierTabule.UNKNOWN:
					break;
				case FichierTabule.INTEGER:
					resultat.setColumn(nb1, file.getColumnInt(x));
					break;
				case FichierTabule.DOUBLE:
					resultat.setColumn(nb1, file.getColumnDouble(x));
					break;
				case FichierTabule.STRING:
					resultat.setColumn(nb1, file.getColumnString(x));
					break;
				default:
					throw new IllegalArgumentException("Unknown column type: " + file.ColumnType(x));
				}
				nb1++;
			}
		}

		resultat.setSelected(file.getSelected());
		resultat.setExcluded(file.getExcluded());

		return resultat;
	}

}
