package mathematics.statistics;

import Jama.Matrix;

import dv.DV;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.awt.image.BufferedImage;

/**
*Methode pour le calcul de la matrice de correlation d'un ensemble de donnees.
*/

public class CorrelationMatrix
    {

    /**
    * Matrice de correlation de l'ensemble de point.
    */
    protected Matrix Correlation = null;
    /**
    * Valeur moyenne de chaque colonne.
    */
    protected double[] Averages = null;
    /**
    * Ecart-type de chacune des colonnes.
    */
    protected double[] StandardDeviation = null;

    /**
     * Methode permettant de calculer la matrice de correlation des donnees
     * stockees dans un fichier tabule.
     * Les valeurs sont les valeurs des colonnes de type Double et Int.
     * La methode ne prend en compte que les donnees valides (non exclues).
     * <BR> La procedure de calcul emploie l'operation de produit matriciel :
     * <BR> transpose de donnees centrees reduites * donnees centrees reduites. */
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
                // Checking types before anything is allocated means a bad column throws without
                // touching the previous results.
                if (F.ColumnType(x)==FichierTabule.INTEGER || F.ColumnType(x)==FichierTabule.DOUBLE)
                    {
                    nbc++;
                    }
                else throw new Error("Toutes les colonnes valides (non exclues) doivent etre de type Int ou Double.");
                }
            }
        Averages                =   null;
        Averages                =   new double[nbc];
        StandardDeviation       =   null;
        StandardDeviation       =   new double[nbc];
        Matrix mT = null;
        // As in CoVarianceMatrix, the row count has to equal the number of rows for which
        // isExcluded is false.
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
                        // The chained assignment sets both accumulators to 0 for this column.
                        StandardDeviation[nbc] = Averages[nbc] = 0.0;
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
                        StandardDeviation[nbc] = Averages[nbc] = 0.0;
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

        for (x=0;x<largeur;x++) Averages[x]/=(double)m.getRowDimension();
        for (int y=0;y<hauteur;y++)
            for (x=0;x<largeur;x++) StandardDeviation[x]+=Math.pow(Tab[y][x]-Averages[x],2);
        // The divisor is n, not n-1, so this is the population standard deviation. Example: {1,3}
        // gives mean 2 and sd 1.
        for (x=0;x<largeur;x++) StandardDeviation[x]=Math.sqrt(StandardDeviation[x]/(double)m.getRowDimension());

        for (int y=0;y<hauteur;y++)
            for (x=0;x<largeur;x++) Tab[y][x]=(Tab[y][x]-Averages[x])/StandardDeviation[x];
        mT = m.transpose();
        Correlation =null;
        // The product is divided by n, so the diagonal equals 1 rather than the kept row count.
        // Example: column {1,3} standardises to {-1,1}, and its product is 2. Dividing by n
        // gives the correlation coefficients.
        Correlation = mT.times(m).times(1.0/(double)m.getRowDimension());

        m = null;
        mT = null;
        Tab = null;
        return this.Correlation;
        }


    /**
     * Methode permettant de calculer la matrice de correlation
     * d'une image (non implementee).
    */
    public void Compute(BufferedImage Source)
        {
        throw new Error("Methode non implementee");
        }

    /**
     * Methode permettant de calculer la matrice de correlation
     * d'un objet de type DV (non implementee).
    */
    public void Compute(DV dv)
        {
        throw new Error("Methode non implementee");
        }
    /**
     * @return Matrix : Matrice de correlation.
    */
    public Matrix getMatrix()
        {
        return this.Correlation;
        }
    /**
     * @return double[] : Valeurs moyennes calculees pour chaque colonne.
    */
    public double[] getAverages()
        {
        return this.Averages;
        }
    /**
     * @return double[] : Ecart-type de la colonne pour chaque colonne.
    */
    public double[] getStandardDeviation()
        {
        return this.StandardDeviation;
        }

    }
