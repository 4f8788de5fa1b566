package mathematics.statistics;

import Jama.Matrix;

import dv.DV;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.awt.image.BufferedImage;

/**
*Methode pour le calcul de la matrice de covariance d'un ensemble de donnees.
*/

public class CoVarianceMatrix
    {
    /**
    * Matrice de covariance de l'ensemble de point.
    */
    protected Matrix Covariance = null;
    /**
    * Valeur moyenne de chaque colonne.
    */
    protected double[] Averages = null;

    /**
     * Methode permettant de calculer la matrice de covariance des donnees
     * stockees dans un fichier tabule.
     * Les valeurs sont les valeurs des colonnes de type Double et Int.
     * La methode ne prend en compte que les donnees valides (non exclues).
     * <BR> La procedure de calcul emploie l'operation de produit matriciel :
     * <BR> transpose de donnees centrees * donnees centrees. */
    public Matrix Compute(FichierTabule F)
        {
        int hauteur     =   F.Height();
        int largeur     =   F.Width();
        int nbc  =   0;
        int x;

        for (x=0;x<largeur;x++)
            {
            if (!F.isExcludedColumn(x))
                {
                // A non-excluded column of another type aborts the call before Averages is
                // replaced, so the previous results remain.
                if (F.ColumnType(x)==FichierTabule.INTEGER || F.ColumnType(x)==FichierTabule.DOUBLE)
                    {
                    nbc++;
                    }
                else throw new Error("Toutes les colonnes valides (non exclues) doivent etre de type Int ou Double.");
                }
            }
        Averages =  null;
        Averages =  new double[nbc];
        Matrix mT = null;
        // The row count assumes getNbExcluded matches the rows for which isExcluded is true,
        // because each column loop fills exactly those rows.
        Matrix m  = new Matrix(F.Height()-F.getNbExcluded(),nbc);

        double[][] Tab  = m.getArray();
        int nbl         = 0;
        nbc             = 0;
        for (x=0;x<largeur;x++)
            {
            if (!F.isExcludedColumn(x))
                {
                switch(F.ColumnType(x))
                    {
                    case FichierTabule.INTEGER:
                        Averages[nbc] = 0.0;
                        // nbl restarts for each column. Every column visits the same rows, so it
                        // ends at the same count.
                        nbl = 0;
                        for (int y=0;y<hauteur;y++)
                            {
                            if (!F.isExcluded(y))
                                {
                                Averages[nbc]+=(double)F.getValueInt(y,x);
                                Tab[nbl++][nbc]=F.getValueInt(y,x);
                                }
                            }
                        nbc++;
                        break;

                    case FichierTabule.DOUBLE:
                        Averages[nbc] = 0.0;
                        nbl = 0;
                        for (int y=0;y<hauteur;y++)
                            {
                            if (!F.isExcluded(y))
                                {
                                Averages[nbc]+=F.getValueDouble(y,x);
                                Tab[nbl++][nbc]=F.getValueDouble(y,x);
                                }
                            }
                        nbc++;
                        break;

                    default:
                        throw new Error("Default : "+F.ColumnType(x));
                    }
                }
            }
        largeur = nbc;
        hauteur = nbl;

        // The divisor is the number of kept rows; if no rows are kept, the averages are NaN.
        for (x=0;x<largeur;x++) Averages[x]/=(double)m.getRowDimension();
        for (int y=0;y<hauteur;y++)
            for (x=0;x<largeur;x++) Tab[y][x]-=Averages[x];
        mT = m.transpose();
        Covariance =null;
        // The product is divided by n, as in CorrelationMatrix, so entry (i,j) is the population
        // covariance. Example: column {1,3} has mean 2 and centred values {-1,1}, whose product is
        // 2, so its diagonal is the population variance 1.
        Covariance = mT.times(m).times(1.0/(double)m.getRowDimension());

        m = null;
        mT = null;
        Tab = null;
        return this.Covariance;
        }


    /**
     * Methode permettant de calculer la matrice de covariance
     * d'une image (non implementee).
    */
    public void Compute(BufferedImage Source)
        {
        throw new Error("Methode non implementee");
        }

    /**
     * Methode permettant de calculer la matrice de covariance
     * d'un objet de type DV (non implementee).
    */
    public void Compute(DV dv)
        {
        throw new Error("Methode non implementee");
        }
    /**
     * @return Matrix : Matrice de covariance.
    */
    public Matrix getMatrix()
        {
        return this.Covariance;
        }
    /**
     * @return double[] : Valeurs moyennes calculees pour chaque colonne.
    */
    public double[] getAverages()
        {
        // The values follow the order of the non-excluded columns and stay null until Compute has
        // run.
        return this.Averages;
        }
    }
