/*
 * Rescales numeric columns with min-max scaling, turning each value v into (v - min) / (max -
 * min), and records each column's bounds so they can be reapplied to another table.
 * Compute(FichierTabule) learns the bounds and returns a new table, while Compute(FichierTabule,
 * minima, maxima) applies given bounds. The ComputeDouble pair works in place on double columns
 * only. The minima, maxima, min and max fields are overwritten by these calls and read back
 * through Minima() and Maxima().
 */
package mathematics.statistics;

import arrays.ArrayComparator;
import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import filesAndFolders.fichiersTabules.FichierTabule;

public class Normalize {
	
	public double Epsilon = 1E-6;

	/**
	 * Bounds are stored in the order columns are processed, one slot per non-excluded numeric
	 * column, not by file column index.
	 */
	private double[] minima = null, maxima = null;
	/**
	 * Last bounds used by Compute(double[], double, double); the table methods copy them into
	 * minima and maxima right after each column.
	 */
	private double min, max;
	private final ArrayFeatures AF = new ArrayFeatures();


	public FichierTabule Compute( FichierTabule file ) {
		int Largeur = file.Width(), Hauteur = file.Height();
		FichierTabule res = null;
		// The types are cloned and rewritten through ArrayComparator before res is built. The
		// loops below read integer input columns into res.getColumnDouble, so those columns are
		// expected to be double in res.
		final int[] TypeColonnes = file.ColumnType().clone();
		ArrayComparator.Compare(TypeColonnes, "!=", FichierTabule.INTEGER, TypeColonnes, FichierTabule.DOUBLE, TypeColonnes);
		res = new FichierTabule(Hauteur, TypeColonnes, file.Name() + "_Normalized");
		// The slot count covers every double column of res, excluded ones included, while only
		// non-excluded columns are filled.
		int nb = 0;
		for( int x = 0; x < Largeur; x++ )
			if( res.ColumnType( x ) == FichierTabule.DOUBLE )
				nb++;
		Allocation( nb );
		nb = 0;
		for( int x = 0; x < Largeur; x++ )
			if( !file.isExcludedColumn( x ) )
				switch( file.ColumnType(x) ) {
					case FichierTabule.INTEGER:
						ArrayConverter.IntToDouble( file.getColumnInt( x ), res.getColumnDouble(x) );
						// Scales the copy in place, leaving the input column untouched, and leaves
						// that column's bounds in min and max.
						Compute( res.getColumnDouble(x) );
						minima[nb] = min;
						maxima[nb] = max;
						nb++;
						break;
					case FichierTabule.DOUBLE:
						System.arraycopy(file.getColumnDouble(x), 0, res.getColumnDouble(x), 0, Hauteur);
						Compute( res.getColumnDouble(x) );
						minima[nb] = min;
						maxima[nb] = max;
						nb++;
						break;
					default :
						throw new IllegalArgumentException("Default: All not excluded columns must be Integer or Double.");
				}
			else
				switch(file.ColumnType(x)) {
					case FichierTabule.INTEGER:
						ArrayConverter.IntToDouble( file.getColumnInt( x ), res.getColumnDouble( x ) );
						break;
					case FichierTabule.DOUBLE:
						System.arraycopy(file.getColumnDouble(x), 0, res.getColumnDouble(x), 0, Hauteur);
						break;
					case FichierTabule.STRING:
						System.arraycopy(file.getColumnString(x), 0, res.getColumnString(x), 0, Hauteur);
						break;
					default:
						throw new IllegalArgumentException("Default: type column.");
				}
		// Row exclusion, column exclusion, nominal flags and column names are carried over from
		// the input.
		res.setExcluded(file.getExcluded());
		res.setExcludedColumn(file.getExcludedColumn());
		res.setNominal(file.getNominal());
		res.setColumnsNames(file.getColumnsNames());
		return res;
	}

	public FichierTabule Compute( FichierTabule file, double[] minima, double[] maxima ) {
		int Largeur = file.Width(), Hauteur = file.Height();
		FichierTabule res = null;
		final int[] TypeColonnes = file.ColumnType().clone();
		ArrayComparator.Compare(TypeColonnes, "!=", FichierTabule.INTEGER, TypeColonnes, FichierTabule.DOUBLE, TypeColonnes);
		// The given bounds are also copied into the fields, so Minima() and Maxima() return them
		// after the call. The k-th pair applies to the k-th non-excluded numeric column.
		Allocation( minima.length );
		System.arraycopy(minima, 0, this.minima, 0, minima.length);
		System.arraycopy(maxima, 0, this.maxima, 0, maxima.length);
		res = new FichierTabule( Hauteur, TypeColonnes, file.Name() + "_Normalized" );
		int nb = 0;
		for( int x = 0; x < Largeur; x++ )
			if( !file.isExcludedColumn( x ) )
				switch( file.ColumnType(x) ) {
					case FichierTabule.INTEGER:
						ArrayConverter.IntToDouble( file.getColumnInt( x ), res.getColumnDouble( x ) );
						Compute( res.getColumnDouble( x ), minima[nb], maxima[nb] );
						nb++;
						break;
					case FichierTabule.DOUBLE:
						System.arraycopy( file.getColumnDouble( x ), 0, res.getColumnDouble( x ), 0, Hauteur );
						Compute(res.getColumnDouble(x), minima[nb], maxima[nb]);
						nb++;
						break;
					default :
						throw new IllegalArgumentException("Default: All not excluded columns must be Integer or Double.");
				}
			else
				switch(file.ColumnType(x)) {
					case FichierTabule.INTEGER:
						ArrayConverter.IntToDouble( file.getColumnInt( x ), res.getColumnDouble( x ) );
						break;
					case FichierTabule.DOUBLE:
						System.arraycopy(file.getColumnDouble(x), 0, res.getColumnDouble(x), 0, Hauteur);
						break;
					case FichierTabule.STRING:
						System.arraycopy(file.getColumnString(x), 0, res.getColumnString(x), 0, Hauteur);
						break;
					default:
						throw new IllegalArgumentException("Default: type column.");
				}
		res.setExcluded(file.getExcluded());
		res.setExcludedColumn(file.getExcludedColumn());
		res.setNominal(file.getNominal());
		res.setColumnsNames(file.getColumnsNames());
		return res;
	}

	public void ComputeDouble(FichierTabule file) {
		int  nb = 0;
		for(int x = 0; x < file.Width(); x++)
			if(file.ColumnType(x) == FichierTabule.DOUBLE)
				nb++;
		// The size counts all double columns, excluded ones too. Slots past the non-excluded ones
		// hold zeros or, when the arrays are reused, values from an earlier call.
		Allocation( nb );
		nb = 0;
		for( int x = 0; x < file.Width(); x++ )
			if( !file.isExcludedColumn(x) && file.ColumnType(x) == FichierTabule.DOUBLE ) {
				Compute(file.getColumnDouble(x));
				minima[nb] = min;
				maxima[nb] = max;
				nb++;
			}
	}

	public void ComputeDouble(FichierTabule file, double[] minima, double[] maxima) {
		int  nb = 0;
		for(int i = 0; i < file.Width(); i++)
			if(file.ColumnType(i) == FichierTabule.DOUBLE)
				nb++;
		// Both arrays must have one entry per double column of the file, excluded ones included,
		// or an IllegalArgumentException is thrown before anything changes.
		if(minima.length != maxima.length)
			throw new IllegalArgumentException("minima.length != maxima.length");
		if(nb != minima.length)
			throw new IllegalArgumentException("The number of Double columns into the file is different from the arrays length.");
		Allocation( nb );
		System.arraycopy(minima, 0, this.minima, 0, minima.length);
		System.arraycopy(maxima, 0, this.maxima, 0, maxima.length);
		nb = 0;
		// Non-double columns are skipped silently here, unlike in Compute(FichierTabule), which
		// throws on them.
		for( int x = 0; x < file.Width(); x++ )
			if( !file.isExcludedColumn(x) )
				switch( file.ColumnType(x) ) {
					case FichierTabule.DOUBLE:	
						Compute(file.getColumnDouble(x), minima[nb], maxima[nb]);
						nb++;
						break;
					default:
						break;
				}
	}

	public void Compute( final double[] Tab ){
		// Bounds come from the array itself, so the result spans 0 to 1. With minimum 2 and
		// maximum 6, the value 5 becomes 3 / 4 = 0.75.
		Compute(Tab, AF.Minimum(Tab), AF.Maximum(Tab));
	}
	
	public void Compute( final double[] Tab, final double min, final double max ) {
		this.min = min;
		this.max = max;
		final int l = Tab.length;
		// Values outside the given bounds land outside 0 to 1; this happens when applying bounds
		// learned on another table.
		for( int i = 0; i < l; i++ )
			Tab[i] = (Tab[i] - min) / (max - min);
	}

	/**
	 * Keeps the current arrays when the length matches and allocates new zeroed ones otherwise, so
	 * an array obtained earlier from Minima() may be refilled or replaced.
	 */
	private void Allocation( int length) {
		if(minima != null)
			if( minima.length == length )
				return;
		minima = null;
		minima = new double[length];
		maxima = null;
		maxima = new double[length];
	}

	public double[] Minima() {
		return minima;
	}

	public double[] Maxima() {
		return maxima;
	}

}
