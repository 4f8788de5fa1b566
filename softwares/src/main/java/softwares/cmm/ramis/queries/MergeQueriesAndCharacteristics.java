/*
 * Joins annotation rows with rows of extracted characteristics into one result table. Merge first
 * checks that all characteristic tables share their column types, then sizes the result from the
 * annotation vignettes. For each vignette it looks up the matching characteristic row through
 * FindFileAndRow, which reports its hit through the filefound and rowfound fields that Merge reads
 * right after the call. Rows with no match are zero-filled and flagged, and they are removed
 * before the table is returned without its Vignette2 column.
 */
package softwares.cmm.ramis.queries;

import arrays.ArrayTools;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import java.util.Iterator;
import java.util.List;

public class MergeQueriesAndCharacteristics
{
	// Initialisation
	private int nbErrors = -1;
	private FichierTabule filefound = null;
	private int rowfound = -1;
	
	/**
	 * Output rows hold the first Width()-6 columns of the characteristic tables, read as doubles,
	 * followed by every annotation column; the last six characteristic columns are not copied.
	 */
	public FichierTabule Merge(List<FichierTabule> listchar, FichierTabule
			ann)
	{
        // Vérification
        if (!CheckFiles(listchar))
            throw new IllegalArgumentException("List contains different types "
                + "of files (check file failed).");
        System.out.print("Merging annotations and estracted characteristics "
            + "=> ");
        // Initialisation
        int colLame = ann.ColumnNumber("Lame");
            int colCenter = ann.ColumnNumber("Center");
            int colField = ann.ColumnNumber("Field");
            int colVig1 = ann.ColumnNumber("Vignette1");
            int colVig2 = ann.ColumnNumber("Vignette2");
            nbErrors = 0;
            // Sélection des vignettes doubles et calcul du nombre total
            // de lignes à créer
            ann.SelectWhere(colVig1, FichierTabule.Different, 0);
            ann.SelectFromSelectionWhere(colVig2, FichierTabule.Different, 0);
            int nbDoubles = ann.getNbSelected();
            // Sélection des vignettes nulles
            ann.SelectWhere(colVig1, FichierTabule.Equal, 0);
            // Each annotation row yields one output row when Vignette1 is nonzero, and a second
            // one when Vignette2 is nonzero too: with 10 rows, 2 of them with Vignette1 at 0 and 3
            // with both set, the result has 10 - 2 + 3 = 11 rows.
            int nbNulles = ann.getNbSelected();
        // Création des types
        int[] Types = FillTypes(listchar.get(0), ann.ColumnType());
        // Création du fichier résultats
        FichierTabule result = new FichierTabule(ann.Height() - nbNulles +
            nbDoubles, Types, "Result_MergeQueriesAndChars.txt");
        // Création des noms de colonnes
        int middle, nb = middle = listchar.get(0).Width() - 6, x;
        for (x = 0; x < nb; x++)
            result.setColumnName(x, listchar.get(0).getColumnName(x)); 
        for (x = 0; x < ann.Width(); x++)
            result.setColumnName(nb++, ann.getColumnName(x));
        // The rename must come after all names are set, because the lookup and colResVig1 both
        // depend on it.
        result.setColumnName(result.ColumnNumber("Vignette1"), "Vignette");
        int colResVig1 = result.ColumnNumber("Vignette");
        int colResVig2 = result.ColumnNumber("Vignette2");
        // Parcours du fichier annotations
        nb = 0;
        boolean res;
        for (int y = 0; y < ann.Height(); y++)
        {
            // Rows whose first vignette is 0 or less produce no output. Center is read as a string
            // and parsed, so a non-numeric Center throws NumberFormatException.
            if (ann.getValueInt(y, colVig1) > 0)
            {
                // Recherche de la ligne correspondante
                res = FindFileAndRow(listchar, ann.getValueString(y, colLame),
                    Integer.parseInt(ann.getValueString(y, colCenter)), ann.
                    getValueInt(y, colField), ann.getValueInt(y, colVig1));
                // Copie dans le fichier résultats
                if (res)
                    for (x = 0; x < middle; x++)
                        result.setValue(nb, x, filefound.getValueDouble(
                            rowfound, x));
                else
                {
                    // With no match, the characteristics are set to 0.0 and the row is selected,
                    // which marks it for removal at the end.
                    for (x = 0; x < middle; x++)
                        result.setValue(nb, x, 0.0);
                    result.setSelected(nb, true);
                    nbErrors++;
                }
           
                // Copie des annotations
                for (x = 0; x < ann.Width(); x++)
                    switch (Types[middle+x])
                    {
                        // Each annotation value is copied with the getter that matches the column
                        // type recorded by FillTypes; any other type throws Error.
                        case FichierTabule.INTEGER:
                            result.setValue(nb, middle+x, ann.getValueInt(y, x));
						
                            break;
                        case FichierTabule.DOUBLE:
                        result.setValue(nb, middle+x, ann.getValueDouble(y, x));
                        break;
                        case FichierTabule.STRING:
                        result.setValue(nb, middle+x, ann.getValueString(y, x));
                        break;
                        default:
                        throw new Error("Default: must not occured.");
                }
                // Copie dans la seconde colonne Vignette si besoin
                nb++;
                // The second vignette gets its own output row, with its own characteristics and a
                // copy of the same annotations.
                if (ann.getValueInt(y, colVig2) > 0)
                {
                    // Recherche de la ligne correspondante
                    res = FindFileAndRow(listchar, ann.getValueString(y,
                        colLame), Integer.parseInt(ann.getValueString(y,
                        colCenter)), ann.getValueInt(y, colField),
                        ann.getValueInt(y, colVig2));
                    // Copie dans le fichier résultats
                    if (res)
                        for (x = 0; x < middle; x++)
                            result.setValue(nb, x, filefound.getValueDouble(
                                rowfound, x));
                    else
                    {
                        for (x = 0; x < middle; x++)
                            result.setValue(nb, x, 0.0);
                        result.setSelected(nb, true);
                        nbErrors++;
                    }
                    // Copie des annotations
                    for (x = 0; x < ann.Width(); x++)
                        switch (Types[middle+x])
                        {
                            case FichierTabule.INTEGER:
                                result.setValue(nb, middle+x, ann.getValueInt(y,
                                    x));
								
                                break;
                            case FichierTabule.DOUBLE:
                            result.setValue(nb, middle+x, ann.getValueDouble(y,
                                x));
                            break;
                            case FichierTabule.STRING:
                            result.setValue(nb, middle+x, ann.getValueString(y,
                                x));
                            break;
                            default:
                            throw new Error("Default: must not occured.");
                    }
                    // Permutation
                    int tmp = result.getValueInt(nb, colResVig1);
                    result.setValue(nb, colResVig1, result.getValueInt(nb,
                        colResVig2));
                    result.setValue(nb, colResVig2, tmp);
                    nb++;
                }
            }
        }
        // The count uses != 0 while the loop uses > 0, so a negative vignette number is counted
        // above but skipped here, and this check then throws.
        if (nb != result.Height())
            throw new Error("Souci => nb != height.");
        System.out.println("Program finished successfully. Generated " + nb
            + " rows with " + nbErrors + " error(s).");
        System.out.flush();
        if (nbErrors > 0)
        {
            System.err.println("Errors occured => deleting row(s).");
            System.err.flush();
			// Flagged rows are excluded and deleted first, and then the Vignette2 column is
			// dropped.
			result.ExcludeSelected();
            return FichierTabuleTools.DeleteColumn(FichierTabuleTools.
                DeleteExcludedRows(result), colResVig2);
           
        }
		else
			return FichierTabuleTools.DeleteColumn(result, colResVig2);
	}
	
	/**
	 * Compares the column types of each table with those of the first; on an empty list the first
	 * next() throws NoSuchElementException.
	 */
	private boolean CheckFiles(List<FichierTabule> list)
	{
		Iterator<FichierTabule> iter = list.iterator();
		int[] types = iter.next().ColumnType();
		while (iter.hasNext())
			if (!ArrayTools.AreEqual(types, iter.next().ColumnType()))
				return false;
		iter = null;
		types = null;
		return true;
	}
	
	/**
	 * Concatenates the types of the characteristic columns with the annotation types: a
	 * characteristic width of 20 and 8 annotation columns give 14 + 8 = 22 types.
	 */
	private int[] FillTypes(FichierTabule list, int[] types)
	{
		// Initialisation
		int size = list.Width() - 6;
		int[] T = list.ColumnType();
		int[] result = new int[size + types.length];
		int i;
		
		// Subfichier des caractéristiques
		for (i = 0; i < size; i++)
			result[i] = T[i];
		int nb = size;
		size = types.length;
		// Subfichier des annotations
        for (i = 0; i < size; i++)
			result[nb++] = types[i];
		return result;
	}
	
	/**
	 * Searches the tables in list order, and searches a table only if the Lame in its row 0 equals
	 * lame ignoring case. The first row wins where Center and Field contain the two-digit padded
	 * numbers and Number equals vignette. The test is by containment, so center 3 looks for "03",
	 * which also matches "103". filefound and rowfound are reset first, so a failed search never
	 * leaves an earlier hit behind.
	 */
	private boolean FindFileAndRow(List<FichierTabule> list, String lame, int
			center, int field, int vignette)
	{
		// Initialisation
		Iterator<FichierTabule> iter = list.iterator();
		FichierTabule file = null;
		filefound = null;
		rowfound = -1;
		int colcenter, colfield, colvig;
		
		// Parcours de la liste des fichiers
		while (iter.hasNext())
		{
			file = iter.next();
			if (file.getValueString(0, file.ColumnNumber("Lame")
					).equalsIgnoreCase(lame))
			{
				// Parcours du fichier
			    colcenter = file.ColumnNumber("Center");
				colfield = file.ColumnNumber("Field");
				colvig = file.ColumnNumber("Number");
				for (int y = 0; y < file.Height(); y++)
					if (file.getValueString(y, colcenter).contains((center <
                            10 ? "0" : "") + center) && file.getValueString(y,
                            colfield).contains((field < 10 ? "0" : "") + field)
                            && file.getValueInt(y, colvig) == vignette)
					{
						filefound = file;
						rowfound = y;
						iter = null;
                        file = null;
						return true;
					}
			}
		}
		return false;
	}
}
