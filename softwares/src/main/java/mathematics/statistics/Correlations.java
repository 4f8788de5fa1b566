/*
 * Builds a symmetric Pearson correlation matrix over the file's numeric columns that are not
 * excluded, leaving out rows flagged as excluded. The outer loop loads one column into the first
 * buffer. The inner loop loads each later numeric column into the second buffer, and
 * ArrayStatistics.Correlation fills both mirrored cells. Int and double buffers are kept side by
 * side because each column is read with its own type.
 */
package mathematics.statistics;

import arrays.ArrayStatistics;

import filesAndFolders.fichiersTabules.FichierTabule;

public class Correlations {
	
	public static double[][] Pearson( FichierTabule fichier ) {
		// Hauteur is the row count left after excluded rows. When it equals Height, whole columns
		// are taken from the file. Otherwise values are gathered row by row into the buffers
		// allocated below.
		int Hauteur = fichier.Height() - fichier.getNbExcluded();
		// Largeur counts the INTEGER or DOUBLE columns that are not excluded. Matrix indices are
		// ranks among those columns, not file column indices. For types INTEGER, STRING, DOUBLE,
		// INTEGER the matrix is 3 by 3, and file columns 0 and 2 land in cell [0][1].
		int Largeur = 0;
		int x;
		for( x = 0; x < fichier.Width(); x++ )
			if( !fichier.isExcludedColumn( x ) && (fichier.ColumnType( x ) == FichierTabule.INTEGER || fichier.ColumnType( x ) == FichierTabule.DOUBLE) )
				Largeur++;
		double[][] Corre = new double[ Largeur ][ Largeur ];
		// The diagonal is set to 1.0 here and never computed.
		for( x = 0; x < Largeur; x++ )
			Corre[x][x] = 1.0;
		// Buffers exist only when some rows are excluded; otherwise these null slots are replaced
		// by the column arrays the file returns.
		int[] icol1 = Hauteur == fichier.Height() ? null : new int[ Hauteur ];
		int[] icol2 = Hauteur == fichier.Height() ? null : new int[ Hauteur ];
		double[] dcol1 = Hauteur == fichier.Height() ? null : new double[ Hauteur ];
		double[] dcol2 = Hauteur == fichier.Height() ? null : new double[ Hauteur ];
		int nb1 = 0, nb2, i;
		for( x = 0; x < fichier.Width(); x++ ) {
			if( !fichier.isExcludedColumn( x ) && (fichier.ColumnType( x ) == FichierTabule.INTEGER || fichier.ColumnType( x ) == FichierTabule.DOUBLE) ) {
				boolean[] excluded = fichier.getExcluded();
				switch( fichier.ColumnType( x ) ) {
					case FichierTabule.INTEGER:
						if( Hauteur == fichier.Height() )					
							icol1 = fichier.getColumnInt( x );
						else {
							int nb = 0;
							for( int y = 0; y < fichier.Height(); y++ )
								if( !excluded[y] )
									icol1[nb++] = fichier.getValueInt(y, x);
						}
						break;
					case FichierTabule.DOUBLE:
						if( Hauteur == fichier.Height() )					
							dcol1 = fichier.getColumnDouble( x );
						else {
							int nb = 0;
							for( int y = 0; y < fichier.Height(); y++ )
								if( !excluded[y] )
									dcol1[nb++] = fichier.getValueDouble(y, x);
						}
						break;
					default :
						throw new UnsupportedOperationException("Must not occur.");
				}
				// nb1 is the rank of column x and nb2 starts just after it, advancing only on
				// numeric, non-excluded columns. Each pair is therefore computed once and written
				// to both [nb1][nb2] and [nb2][nb1].
				nb2 = nb1 + 1;
				for( i = x + 1; i < fichier.Width(); i++ ) {
					if( !fichier.isExcludedColumn( i ) && (fichier.ColumnType( i ) == FichierTabule.INTEGER || fichier.ColumnType( i ) == FichierTabule.DOUBLE) ) {
						switch( fichier.ColumnType( i ) ) {
							case FichierTabule.INTEGER:
							{int nb = 0;
							if( Hauteur == fichier.Height() )
								icol2 = fichier.getColumnInt( i );
							else {
								nb = 0;
								for( int y = 0; y < fichier.Height(); y++ )
									if( !excluded[y] )
										icol2[nb++] = fichier.getValueInt(y, i);
							}}
								break;
							case FichierTabule.DOUBLE:
								if( Hauteur == fichier.Height() )
									dcol2 = fichier.getColumnDouble( i );
								else {
									int nb = 0;
									for( int y = 0; y < fichier.Height(); y++ )
										if( !excluded[y] )
											dcol2[nb++] = fichier.getValueDouble(y, i);
								}
								break;
							default :
								throw new UnsupportedOperationException("Must not occur.");
						}
						// Four branches pick the buffers matching the two column types; in the
						// int-double case the int column is passed first.
						if( fichier.ColumnType( x ) == FichierTabule.DOUBLE )
							if( fichier.ColumnType( i ) == FichierTabule.DOUBLE )
								Corre[nb1][nb2] = Corre[nb2][nb1] = ArrayStatistics.Correlation( dcol1, dcol2 );
							else
								Corre[nb1][nb2] = Corre[nb2][nb1] = ArrayStatistics.Correlation( icol2, dcol1 );
						else
							if( fichier.ColumnType( i ) == FichierTabule.DOUBLE )
								Corre[nb1][nb2] = Corre[nb2][nb1] = ArrayStatistics.Correlation( icol1, dcol2 );
							else
								Corre[nb1][nb2] = Corre[nb2][nb1] = ArrayStatistics.Correlation( icol1, icol2 );
						nb2++;
					}
				}
				nb1++;
			}
		}	
		icol2 = null;
		icol1 = null;
		dcol2 = null;
		dcol1 = null;	
		return Corre;
	}	
	
}
