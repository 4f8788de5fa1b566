package mathematics.statistics;

import arrays.ArrayComparator;
import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import filesAndFolders.fichiersTabules.FichierTabule;

/**
*Transforme un ensemble de valeurs afin : de mettre sa moyenne a 0 et son ecart type a 1.
*/
public final class CenterReduce
    {


    /**
     * Methode statique permettant de centrer et reduire des valeurs
     * stockees dans un tableau.
     * @param Data int[] : valeurs Input a transformer.
     * @param Result double[] : valeurs Output transformees.
    */
    static public void Compute(int[] Data,double[] Result)
        {
        // This int overload uses AF.StandardDeviation(), while the double and float overloads use
        // AF.SampleStandardDeviation().
        ArrayFeatures AF = new ArrayFeatures();
        // Moments runs first because the Average and deviation getters read what it computed for
        // Data.
        AF.Moments(Data);
        Compute(Data,AF.Average(),AF.StandardDeviation(),Result);
        }
    /**
     * Methode statique permettant de centrer et reduire des valeurs
     * stockees dans un tableau.
     * @param Data int[] : valeurs Input a transformer.
     * @param Result double[] : valeurs Output transformees.
    */
    static public void Compute(int[] Data, double average, double sd, double[] Result)
        {
        // Result must be at least Data.length long. Example: Data {2,4,6} with average 4 and sd 2
        // gives {-1,0,1}. An sd of 0 does not throw; it gives infinities, or NaN where the value
        // equals the average.
        for (int j=0;j<Data.length;j++) Result[j] = (((double)Data[j])-average)/sd;
        }
    /**
     * Methode statique permettant de centrer et reduire des valeurs
     * stockees dans un tableau.
     * @param Data double[] : valeurs Input a transformer.
    */
    static public void Compute(double[] Data)
        {
        ArrayFeatures AF = new ArrayFeatures();
        AF.Moments(Data);
        // Data is both input and output here. This works because both moments are taken before the
        // loop overwrites anything.
        Compute(Data,AF.Average(),AF.SampleStandardDeviation(),Data);
        }
    /**
     * Methode statique permettant de centrer et reduire des valeurs
     * stockees dans un tableau.
     * @param Data double[] : valeurs Input a transformer.
     * @param Result double[] : valeurs Output transformees.
    */
    static public void Compute(double[] Data,double[] Result)
        {
        ArrayFeatures AF = new ArrayFeatures();
        AF.Moments(Data);
        Compute(Data,AF.Average(),AF.SampleStandardDeviation(),Result);
        }
    /**
     * Methode statique permettant de centrer et reduire des valeurs
     * stockees dans un tableau.
     * @param Data double[] : valeurs Input a transformer.
     * @param Result double[] : valeurs Output transformees.
    */
    static public void Compute(double[] Data, double average, double sd, double[] Result)
        {
        // Result may be Data itself, since each index is read before it is written.
        for (int j=0;j<Data.length;j++) Result[j] = (Data[j]-average)/sd;
        }
    /**
     * Methode statique permettant de centrer et reduire des valeurs
     * stockees dans un tableau.
     * @param Data float[] : valeurs Input a transformer.
    */
    static public void Compute(float[] Data)
        {
        ArrayFeatures AF = new ArrayFeatures();
        AF.Moments(Data);
        double ave  =   AF.Average();
        double sd   =   AF.SampleStandardDeviation();
        // The arithmetic is done in double, and only the result is narrowed to float.
        for (int j=0;j<Data.length;j++) Data[j] = (float)(((double)Data[j]-ave)/sd);
        }
    /**
     * Methode statique permettant de centrer et reduire des valeurs
     * stockees dans un tableau.
     * @param Data float[] : valeurs Input a transformer.
     * @param Result float[] : valeurs Output transformees.
    */
    static public void Compute(float[] Data,float[] Result)
        {
        ArrayFeatures AF = new ArrayFeatures();
        AF.Moments(Data);
        // The average and sd are narrowed to float before use, so results can differ slightly from
        // Compute(float[]), which keeps them in double.
        Compute(Data,(float)AF.Average(),(float)AF.SampleStandardDeviation(),Result);
        }
    /**
     * Methode statique permettant de centrer et reduire des valeurs
     * stockees dans un tableau.
     * @param Data float[] : valeurs Input a transformer.
     * @param Result float[] : valeurs Output transformees.
    */
    static public void Compute(float[] Data, float average, float sd, float[] Result)
        {
        for (int j=0;j<Data.length;j++) Result[j] = (float)(((double)Data[j]-average)/sd);
        }
    /**
     * Methode statique permettant de centrer et reduire des valeurs
     * stockees dans un tableau bidimensionnel.
     * @param Data double[][] : valeurs Input a transformer.
    */
    static public void Compute(double[][] Data)
        {
        // Columns are normalised independently. The width comes from row 0, so every row must be
        // at least that long, and an empty outer array throws here.
        int Largeur = Data[0].length;
        int Hauteur = Data.length;
        // One buffer is reused for every column: the column is copied in, normalised in place,
        // then copied back.
        double[] buffer = new double[Hauteur];
        for (int i=0;i<Largeur;i++)
            {
            for (int j=0;j<Hauteur;j++) buffer[j] = Data[j][i];
            Compute(buffer);
            for (int j=0;j<Hauteur;j++) Data[j][i] = buffer[j];
            }
        }
    /**
     * Methode permettant de centrer et reduire des valeurs
     * stockees dans un tableau bidimensionnel.
     * @param Data float[][] : valeurs Input a transformer.
    */
    public void Compute(float[][] Data)
        {
        // This overload is an instance method, unlike the double[][] version, so it needs a
        // CenterReduce object.
        int Largeur = Data[0].length;
        int Hauteur = Data.length;
        float[] buffer = new float[Hauteur];
        for (int i=0;i<Largeur;i++)
            {
            for (int j=0;j<Hauteur;j++) buffer[j] = Data[j][i];
            Compute(buffer);
            for (int j=0;j<Hauteur;j++) Data[j][i] = buffer[j];
            }
        }

    /**
     * Methode statique permettant de centrer et reduire des ensembles de valeurs
     * stockees dans un fichier tabule.
     * Les valeurs sont les valeurs des colonnes de type Double.
     * <BR> Methode destructive.
     * @param fichier FichierTabule : le fichier contenant les colonnes a transformer.
     */
    static public void ComputeDouble(FichierTabule fichier)
        {
        int Largeur = fichier.Width();
        for (int i=0;i<Largeur;i++)
            {
            // Only non-excluded columns of type 1 are normalised; columns of every other type are
            // left as they are.
            if (!fichier.isExcludedColumn(i) && fichier.ColumnType(i)==FichierTabule.DOUBLE)
                {
                double[] Tab = fichier.getColumnDouble(i);
                // Results go only into Tab, so the file changes only if getColumnDouble returns
                // the column's own storage.
                Compute(Tab);
                Tab = null;
                }
            }
        }

    /**
     * Methode statique permettant de centrer et reduire des ensembles de valeurs
     * stockees dans un fichier tabule.
     * Les valeurs sont les valeurs des colonnes de type Double.
     * <BR> Methode destructive.
     * @param fichier FichierTabule : le fichier contenant les colonnes a transformer.
     * @param averages double[] : les valeurs locales a employer pour la centralisation des valeurs.
     * @param sd double[] : les valeurs locales a employer pour la reduction des valeurs.
     */
    static public void ComputeDouble(FichierTabule fichier, double[] averages, double[] sd)
        {
        int Largeur = fichier.Width();
        int nb = 0;
        // Excluded Double columns count toward the length check and nb below advances on them too,
        // so the k-th Double column uses averages[k] and sd[k].
        for (int i=0;i<Largeur;i++) if (fichier.ColumnType(i)==FichierTabule.DOUBLE) nb++;
        if (averages.length!=sd.length) throw new IllegalArgumentException("averages.length != sd.length");
        // Both checks run before any column is touched, so a mismatch leaves the file unchanged.
        if (nb!=averages.length) throw new IllegalArgumentException("The number of Double columns into the file is different from the arrays length.");
        nb = 0;
        for (int i=0;i<Largeur;i++)
            {
            if (fichier.ColumnType(i)==FichierTabule.DOUBLE)
                {
                double[] Tab = fichier.getColumnDouble(i);
                if (!fichier.isExcludedColumn(i)) Compute(Tab,averages[nb],sd[nb],Tab);
                nb++;
                Tab = null;
                }
            }
        }

    /**
     * Methode statique permettant de centrer et reduire des ensembles de valeurs
     * stockees dans un fichier tabule.
     * Les valeurs sont les valeurs des colonnes de type Double et Int.
     * La methode ne prend en compte que les colonnes non exclues.
     * <BR> Le resultat est place dans un fichier tabule de dimensions identiques
     * au fichier en entree.
     * @param file FichierTabule : le fichier contenant les colonnes a transformer.
     * @return FichierTabule : le fichier resultat.
     */
    static public FichierTabule Compute(FichierTabule file)
        {
        int Largeur = file.Width();
        int Hauteur = file.Height();
        FichierTabule res = null;
        // The clone stops Compare, which writes its output into the same array, from altering the
        // input file's type array.
        int[] TypeColonnes = file.ColumnType().clone();
        ArrayComparator.Compare(TypeColonnes,"!=",FichierTabule.INTEGER,TypeColonnes,FichierTabule.DOUBLE,TypeColonnes);

        res = new FichierTabule(Hauteur,TypeColonnes,file.Name()+"_CenteredReduced");

        for (int x=0;x<Largeur;x++)
            {
            switch (file.ColumnType(x))
                {
                case FichierTabule.INTEGER :
                    // Int columns are written into res through getColumnDouble, so the type-1 pass
                    // of ComputeDouble covers them as well.
                    ArrayConverter.IntToDouble(file.getColumnInt(x),res.getColumnDouble(x));
                    break;
                case FichierTabule.DOUBLE :
                    System.arraycopy(file.getColumnDouble(x),0,res.getColumnDouble(x),0,Hauteur);
                    break;
                case FichierTabule.STRING :
                    // Strings are copied by reference, so both files hold the same String objects.
                    System.arraycopy(file.getColumnString(x),0,res.getColumnString(x),0,Hauteur);
                    break;
                }
            }
        TypeColonnes = null;
        // Exclusions are copied before ComputeDouble, so excluded rows and columns are handled as
        // in the input.
        res.setExcluded(file.getExcluded());
        res.setExcludedColumn(file.getExcludedColumn());
        res.setNominal(file.getNominal());
        res.setColumnsNames(file.getColumnsNames());
        // Only res is normalised; the input file is left unchanged.
        ComputeDouble(res);
        return res;
        }

    /**
     * Methode statique permettant de centrer et reduire des ensembles de valeurs
     * stockees dans un fichier tabule.
     * Les valeurs sont les valeurs des colonnes de type Double et Int.
     * La methode ne prend en compte que les colonnes non exclues.
     * <BR> Le resultat est place dans un fichier tabule de dimensions identiques
     * au fichier en entree.
     * @param file FichierTabule : le fichier contenant les colonnes a transformer.
     * @param averages double[] : les valeurs locales a employer pour la centralisation des valeurs.
     * @param sd double[] : les valeurs locales a employer pour la reduction des valeurs.
     * @return FichierTabule : le fichier resultat.
     */
    static public FichierTabule Compute(FichierTabule file, double[] averages, double[] sd)
        {
        int Largeur = file.Width();
        int Hauteur = file.Height();
        FichierTabule res = null;
        int[] TypeColonnes = file.ColumnType().clone();
        ArrayComparator.Compare(TypeColonnes,"!=",FichierTabule.INTEGER,TypeColonnes,FichierTabule.DOUBLE,TypeColonnes);
        res = new FichierTabule(Hauteur,TypeColonnes,file.Name()+"_CenteredReduced");

        for (int x=0;x<Largeur;x++)
            {
            switch (file.ColumnType(x))
                {
                case FichierTabule.INTEGER :
                    ArrayConverter.IntToDouble(file.getColumnInt(x),res.getColumnDouble(x));
                    break;
                case FichierTabule.DOUBLE :
                    System.arraycopy(file.getColumnDouble(x),0,res.getColumnDouble(x),0,Hauteur);
                    break;
                case FichierTabule.STRING :
                    System.arraycopy(file.getColumnString(x),0,res.getColumnString(x),0,Hauteur);
                    break;
                }
            }
        TypeColonnes = null;
        res.setExcluded(file.getExcluded());
        res.setExcludedColumn(file.getExcludedColumn());
        res.setNominal(file.getNominal());
        res.setColumnsNames(file.getColumnsNames());
        // averages and sd are checked against the type-1 columns of res, and these include columns
        // that were Int in the input.
        ComputeDouble(res,averages,sd);
        return res;
        }
    }
