/*
 * Holds a table in memory, column by column, where each column is an int[], double[] or String[]
 * chosen by a type code, plus flags per row and per column for selection, exclusion and nominal
 * status, a weight per row and an optional target column. The file constructor reads a space- or
 * comma-separated file in three passes over fresh Scanners: it counts the '#' comment lines, it
 * reads the header or width and infers column types while counting rows, and it parses every cell
 * into the typed arrays. The selection methods rewrite the shared Selected array, and exclusion
 * filters what getFileInt and getFileDouble return. Write, appendTo and toString produce the same
 * quoted format the space reader accepts, with a trailing {Weights} column when weights are on.
 */
package filesAndFolders.fichiersTabules;

import filesAndFolders.FichiersDossiersIHM;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import utils.times.Dates;

/**
 * Invariant kept by the constructors and setters: for each column x, Tableau[x] is an array of
 * length Height whose element type matches TypeColonnes[x], or null while the type is UNKNOWN.
 */
public class FichierTabule {
	
	/**
	 * Column type codes stored in TypeColonnes; an UNKNOWN column has no backing array until
	 * setTypeColonne or a setColumn overload gives it one.
	 */
	public static final int INTEGER = 0, DOUBLE = 1, STRING = 2, UNKNOWN = -1;
	
	/**
	 * Operation codes for the SelectWhere, SelectFromSelectionWhere and ExtendSelectionWhere
	 * families; the numeric overloads reject Contains, and the String overloads accept only Equal,
	 * Different and (in two of the three families) Contains.
	 */
	public static final int Equal = 0, Superior = 1, Inferior = 2, SupOrEqual = 3, InfOrEqual = 4, Different = 5, Contains = 6;

	private String Name = null;
	private String[] NomColonnes = null;
	/**
	 * One array per column, so a cell is Tableau[column][row] after the cast that TypeColonnes
	 * dictates.
	 */
	private Object[] Tableau = null;
	private int[] TypeColonnes = null;
	/**
	 * Both stay -1 until a constructor sets them; Width counts data columns only, never the
	 * weights field.
	 */
	private int Width = -1, Height = -1;
	
	/**
	 * Per-row flags (Excluded, Selected, Weights) are sized by Height, per-column ones by Width;
	 * both constructors allocate them only after the dimensions are known.
	 */
	private boolean[] Excluded = null;
	private boolean[] ExcludedColumn = null;
	private boolean[] Nominal = null;
	private boolean[] Selected = null;
	private boolean[] SelectedColumn = null;
	private double[] Weights = null;
	
	/**
	 * Count of leading lines starting with '#'; every read pass skips exactly this many lines
	 * before the header or the data.
	 */
	private int nbLineComment = 0;
	/**
	 * Used by every writer; the loading constructor accepts only " " (whitespace tokens) or ","
	 * (comma split) and throws on anything else.
	 */
	private String Separator = " ";
	/**
	 * Cursor shared by FirstSelected, LastSelected, NextSelected and PreviousSelected; -1 means no
	 * current row, so NextSelected starts at row 0.
	 */
	private int currentselected = -1;
	/**
	 * -1 means unset, in which case Target() tries to derive it from the single nominal column.
	 */
	private int Target = -1;
	/**
	 * Set by header or width detection when a {Weights} field is present; the readers then expect
	 * one extra field per row, and the writers append one.
	 */
	private boolean writeweights = false;
	/**
	 * Static, so turning it off removes the date prefix from the load and write messages of every
	 * instance.
	 */
	public static boolean DisplayDate = true;
	
	/**
	 * Builds an empty table of nbInstances rows with default names "Column 0", "Column 1" and so
	 * on, every weight 1.0 and every flag false.
	 */
	public FichierTabule(int nbInstances, int[] TypeColums, String Name)
	{
		if (nbInstances <= 0)
			throw new IllegalArgumentException("Invalid number of instances: "+nbInstances+", [1..N[ waited.");
		if (TypeColums == null || TypeColums.length == 0)
			throw new IllegalArgumentException("TypeColums == null or TypeColums.length == 0");
		
		Width = TypeColums.length;
		Height = nbInstances;
		// A null Name makes substring throw NullPointerException, so a name is required.
		this.Name = Name.substring(0);
		
		NomColonnes = new String[Width];
		Tableau = new Object[Width];
		TypeColonnes = new int[Width];
		Excluded = new boolean[Height];
		ExcludedColumn = new boolean[Width];
		Selected = new boolean[Height];
		SelectedColumn = new boolean[Width];
		Nominal = new boolean[Width];
		Weights = new double[Height];
		
		for (int i = 0 ; i < Width ; i++)
		{
			switch(TypeColums[i])
			{
				// UNKNOWN columns get no array here; setTypeColonne or a setColumn overload
				// allocates one later.
				case UNKNOWN: 						break;
				case INTEGER: Tableau[i] = new int[Height]; break;
				case DOUBLE: Tableau[i] = new double[Height]; break;
				case STRING: Tableau[i] = new String[Height]; break;
				// The check runs before TypeColonnes[i] is written, so an invalid code aborts
				// construction.
				default: throw new IllegalArgumentException("Unknown column type: "+TypeColums[i]);
			}
			TypeColonnes[i] = TypeColums[i];
			NomColonnes[i] = "Column "+i;
			ExcludedColumn[i] = false;
			SelectedColumn[i] = false;
			Nominal[i] = false;
		}
		
		Arrays.fill(Weights, 1.0);
		Arrays.fill(Excluded, false);
		Arrays.fill(Selected, false);
	}
	

	/** Constructeur d'objet
	 * @param PathFile Chemin du fichier a utiliser (null : choix du fichier par l'utilisateur).
	 * @param IncludedColumnNames Definir a true si le fichier contient les noms des columns.
	 * @param Separator Separateur des colonnes (" " ou ",").
	 * @throws Exception */
	public FichierTabule(String PathFile, boolean IncludedColumnNames, String Separator) throws Exception
	{
		File Fichier = null;
		Scanner Entree = null;
		
		this.Separator = Separator;
		
		// With no path the user picks the file in a dialog that starts in the current working
		// directory.
		if (PathFile == null)
			Fichier = FichiersDossiersIHM.ChoisirFichier(new File("").getAbsolutePath(), true);
		else Fichier = new File(PathFile);
		
		// First pass: only counts comment lines; the Scanner is then closed because it has already
		// consumed the first non-comment line.
		Entree = new Scanner(new FileInputStream(Fichier));
		String date = DisplayDate ? Dates.DateAAAAMMJJ("/")+" "+Dates.Time(":")+" - " : "";
		System.out.print(date+"Loading file '"+Fichier.getAbsolutePath()+"'... ");
		
			nbLineComment = FindNbLineComment(Entree);
		Entree.close();
		
		// The table name is the file name up to its last dot, e.g. "data.train.txt" gives
		// "data.train"; a name with no dot is kept whole.
		int index = Fichier.getName().lastIndexOf('.');
		if (index == -1)
			index = Fichier.getName().length();
		Name = Fichier.getName().substring(0, index);
		
		// Second pass: the stream is reopened from the start and the comment lines are skipped
		// again.
		Entree = new Scanner(new FileInputStream(Fichier));
		
		for (int i = 0 ; i < nbLineComment ; ++i)
			Entree.nextLine();
		// With a header, the names line also sets Width and writeweights, and the Scanner is left
		// positioned on the first data line for type inference.
		if (IncludedColumnNames)
			switch (Separator)
			{
				case " ": NomColonnes = SearchColumnsNames(Entree.nextLine()); break;
				case ",": NomColonnes = SearchColumnsNamesCSV(Entree.nextLine()); break;
				default: throw new Exception("Unsupported separator.");
			}
		else
		{
			// Without a header, the first data line is consumed to count columns, so the file is
			// reopened below and the comments skipped again, letting that line be counted as data.
			FindWidth(Entree.nextLine());
			NomColonnes = new String[Width];
			for (int i = 0 ; i < Width ; ++i)
				NomColonnes[i] = "Column "+i;
			
			Entree.close();
			Entree = new Scanner(new FileInputStream(Fichier));
			for (int i = 0 ; i < nbLineComment ; ++i)
				Entree.nextLine();
		}
		
		// Type inference reads the rest of the file, sets Height to the number of data rows and
		// allocates Tableau with arrays of that length.
		switch (Separator)
		{
			case " ": SearchColumnsTypes(Entree); break;
			case ",": SearchColumnsTypesCSV(Entree); break;
			default: throw new Exception("Unsupported separator.");
		}
		
		// The per-row arrays can only be allocated now that Height is known from the inference
		// pass.
		Excluded = new boolean[Height];
		Selected = new boolean[Height];
		Weights = new double[Height];
		Arrays.fill(Excluded, false);
		Arrays.fill(Selected, false);
		Arrays.fill(Weights, 1.);
		Nominal = new boolean[Width];
		ExcludedColumn = new boolean[Width];
		SelectedColumn = new boolean[Width];
		Arrays.fill(ExcludedColumn, false);
		Arrays.fill(Nominal, false);
		Arrays.fill(SelectedColumn, false);
		System.out.print("("+Width+" columns"+(writeweights ? " + weights":"")+", "+Height+" rows)... ");
		System.out.flush();
		
		Entree.close();
		// Third pass: the reader skips the comment and header lines itself, because this Scanner
		// again starts at the beginning of the file.
		Entree = new Scanner(new FileInputStream(Fichier));
		switch (Separator)
		{
			case " ": ReadFile(Entree, IncludedColumnNames); break;
			case ",": ReadFileCSV(Entree, IncludedColumnNames); break;
			default: throw new Exception("Unsupported separator.");
		}
		Entree.close();
		
		System.out.println("successfully.");
	}

	/**
	 * Defaults to the whitespace-separated format.
	 */
	public FichierTabule(String PathFile, boolean IncludedColumnNames) throws Exception
	{
		this(PathFile, IncludedColumnNames, " ");
	}

	/**
	 * Swaps everything stored per column (data, type, name, exclusion, selection and nominal
	 * flags); the Target index is not touched, so it keeps pointing at the same position.
	 */
	public void PermuteColumns(int column1, int column2)
	{
		Object tempobj = null;
		String tempname = null;
		
		tempobj = Tableau[column1];
		Tableau[column1] = Tableau[column2];
		Tableau[column2] = tempobj;
		
		int temp = TypeColonnes[column1];
		TypeColonnes[column1] = TypeColonnes[column2];
		TypeColonnes[column2] = temp;
		
		// substring(0) on a null name throws, so both names must be set before swapping.
		tempname = NomColonnes[column1].substring(0);
		NomColonnes[column1] = NomColonnes[column2].substring(0);
		NomColonnes[column2] = tempname.substring(0);
		
		boolean tempbool = ExcludedColumn[column1];
		ExcludedColumn[column1] = ExcludedColumn[column2];
		ExcludedColumn[column2] = tempbool;
		
		tempbool = SelectedColumn[column1];
		SelectedColumn[column1] = SelectedColumn[column2];
		SelectedColumn[column2] = tempbool;
		
		tempbool = Nominal[column1];
		Nominal[column1] = Nominal[column2];
		Nominal[column2] = tempbool;
	}
	
	/**
	 * Swaps two rows across every typed column, then their selection, exclusion and weight, so all
	 * state kept per row moves with the data; the NextSelected cursor is left as it is.
	 */
	public void Permute(int row1, int row2)
	{
		for (int x = 0 ; x < Width ; x++)
			switch(TypeColonnes[x])
			{
				// UNKNOWN columns have no array, so there is nothing to swap.
				case UNKNOWN: break;
				case INTEGER:
					int tempint = ((int[])Tableau[x])[row1];
					((int[])Tableau[x])[row1] = ((int[])Tableau[x])[row2];
					((int[])Tableau[x])[row2] = tempint;
					break;
				
				case DOUBLE:
					double tempdouble = ((double[])Tableau[x])[row1];
					((double[])Tableau[x])[row1] = ((double[])Tableau[x])[row2];
					((double[])Tableau[x])[row2] = tempdouble;
					break;
					
				case STRING:
					String tempstr = ((String[])Tableau[x])[row1];
					((String[])Tableau[x])[row1] = ((String[])Tableau[x])[row2];
					((String[])Tableau[x])[row2] = tempstr;
					break;
					
				default: throw new Error("Default: must not occured.");
			}
		boolean tempbool = Selected[row1];
		Selected[row1] = Selected[row2];
		Selected[row2] = tempbool;
		
		tempbool = Excluded[row1];
		Excluded[row1] = Excluded[row2];
		Excluded[row2] = tempbool;
		
		double tempdouble = Weights[row1];
		Weights[row1] = Weights[row2];
		Weights[row2] = tempdouble;
	}
	
	public void SelectWhere(String Colonne, int Operation, int Value)
	{
		// ColumnNumber throws when the name is missing or shared by two columns.
		SelectWhere(ColumnNumber(Colonne), Operation, Value);
	}
	
	/**
	 * Replaces the row selection: each row becomes true or false by the test, whatever it was
	 * before; getColumnInt throws when the column is not INTEGER.
	 */
	public void SelectWhere(int Colonne, int Operation, int Value)
	{
		int[] column = getColumnInt(Colonne);
		switch(Operation)
		{
			case Equal: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] == Value); break;
			case Superior: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] > Value); break;
			case Inferior: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] < Value); break;
			case SupOrEqual: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] >= Value); break;
			case InfOrEqual: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] <= Value); break;
			case Different: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] != Value); break;
			default: throw new IllegalArgumentException("Unknow operation : "+Operation);
		}
	}
	
	public void SelectWhere(String Colonne, int Operation, double Value)
	{
		SelectWhere(ColumnNumber(Colonne), Operation, Value);
	}
	
	/**
	 * NaN needs its own branch because NaN == NaN is false: with Value NaN, Equal selects rows
	 * holding NaN and Different selects all the others; any other operation throws.
	 */
	public void SelectWhere(int Column, int Operation, double Value)
	{
		double[] column = getColumnDouble(Column);
		if (Double.isNaN(Value))
		{
			switch(Operation)
			{
				case Equal: for (int y = 0 ; y < Height ; y++)
					Selected[y] = (Double.isNaN(column[y])); break;
				case Different: for (int y = 0 ; y < Height ; y++)
					Selected[y] = (!Double.isNaN(column[y])); break;
				default: throw new IllegalArgumentException("Default: Unknow operation for NaN value: "+Operation);
			}
			return;
		}
		
		// Outside the NaN branch, a NaN cell fails every ordered and Equal test and passes
		// Different, because all comparisons with NaN are false except !=.
		switch(Operation)
		{
			case Equal: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] == Value); break;
			case Superior: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] > Value); break;
			case Inferior: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] < Value); break;
			case SupOrEqual: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] >= Value); break;
			case InfOrEqual: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] <= Value); break;
			case Different: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y] != Value); break;
			default: throw new IllegalArgumentException("Default: Unknow operation: "+Operation);
		}
	}
	
	public void SelectWhere(String Column, int Operation, String Value)
	{
		SelectWhere(ColumnNumber(Column), Operation, Value);
	}
	
	/**
	 * Replaces the selection using exact string equality through compareTo, or substring matching
	 * for Contains; a null cell makes compareTo or contains throw NullPointerException.
	 */
	public void SelectWhere(int Column, int Operation, String Value)
	{
		String[] column = getColumnString(Column);
		switch(Operation)
		{
			case Equal: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y].compareTo(Value) == 0); break;
			case Different: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y].compareTo(Value) != 0); break;
			case Contains: for (int y = 0 ; y < Height ; y++)
				Selected[y] = (column[y].contains(Value)); break;
			default: throw new IllegalArgumentException("Unknow operation : "+Operation);
		}
	}
	
	public void SelectFromSelectionWhere(String Column, int Operation, int Value)
	{
		SelectFromSelectionWhere(ColumnNumber(Column), Operation, Value);
	}
	
	/**
	 * Narrows the current selection: rows already unselected stay unselected, and a selected row
	 * is cleared when it fails the test. Example with Superior 5: selected rows holding 3 and 7
	 * end as false and true.
	 */
	public void SelectFromSelectionWhere(int Column, int Operation, int Value)
	{
		int[] column = getColumnInt(Column);
		switch(Operation)
		{
			case Equal: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && (column[y] != Value))
					Selected[y] = false; break;
			case Superior: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && (column[y] <= Value))
					Selected[y] = false; break;
			case Inferior: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && (column[y] >= Value))
					Selected[y] = false; break;
			case SupOrEqual: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && (column[y] < Value))
					Selected[y] = false; break;
			case InfOrEqual: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && (column[y] > Value))
					Selected[y] = false; break;
			case Different: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && (column[y] == Value))
					Selected[y] = false; break;
			default: throw new IllegalArgumentException("Unknow operation : "+Operation);
		}
	}
	
	public void SelectFromSelectionWhere(String Column, int Operation, double Value)
	{
		SelectFromSelectionWhere(ColumnNumber(Column), Operation, Value);
	}
	
	/**
	 * Same narrowing for doubles; the ordered tests are written as negations, so a selected NaN
	 * cell is dropped by Superior, Inferior, SupOrEqual and InfOrEqual.
	 */
	public void SelectFromSelectionWhere(int Column, int Operation, double Value)
	{
		double[] column = getColumnDouble(Column);
		// With a NaN Value, Equal keeps only selected NaN cells and Different keeps only selected
		// non-NaN cells.
		if (Double.isNaN(Value))
		{
			switch(Operation)
			{
				case Equal: for (int y = 0 ; y < Height ; y++)
					if (Selected[y] && (!Double.isNaN(column[y])))
						Selected[y] = false; break;
				case Different: for (int y = 0 ; y < Height ; y++)
					if (Selected[y] && (Double.isNaN(column[y])))
						Selected[y] = false; break;
				default: throw new IllegalArgumentException("Unknow operation for NaN value: "+Operation);
			}
			return;
		}
		
		switch(Operation)
		{
			case Equal: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && (column[y] != Value))
					Selected[y] = false; break;
			case Superior: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && !(column[y] > Value))
					Selected[y] = false; break;
			case Inferior: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && !(column[y] < Value))
					Selected[y] = false; break;
			case SupOrEqual: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && !(column[y] >= Value))
					Selected[y] = false; break;
			case InfOrEqual: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && !(column[y] <= Value))
					Selected[y] = false; break;
			case Different: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && (column[y] == Value))
					Selected[y] = false; break;
			default: throw new IllegalArgumentException("Unknow operation: "+Operation);
		}
	}
	
	public void SelectFromSelectionWhere(String Column, int Operation, String Value)
	{
		SelectFromSelectionWhere(ColumnNumber(Column), Operation, Value);
	}
	
	/**
	 * Narrows the selection by string equality, inequality or substring; unselected rows are never
	 * examined against the value.
	 */
	public void SelectFromSelectionWhere(int Column, int Operation, String Value)
	{
		String[] column = getColumnString(Column);
		switch(Operation)
		{
			case Equal: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && (column[y].compareTo(Value) != 0))
					Selected[y] = false; break;
			case Different: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && (column[y].compareTo(Value) == 0))
					Selected[y] = false; break;
			case Contains: for (int y = 0 ; y < Height ; y++)
				if (Selected[y] && !(column[y].contains(Value)))
					Selected[y] = false; break;
			default: throw new IllegalArgumentException("Unknow operation : "+Operation);
		}
	}
	
	public void ExtendSelectionWhere(String Column, int Operation, int Value)
	{
		ExtendSelectionWhere(ColumnNumber(Column), Operation, Value);
	}
	
	/**
	 * Grows the current selection: rows that pass are set true, and no row is ever cleared, so the
	 * result is the union of the old selection and the matches.
	 */
	public void ExtendSelectionWhere(int Column, int Operation, int Value)
	{
		int[] column = getColumnInt(Column);
		switch(Operation)
		{
			case Equal: for (int y = 0 ; y < Height ; y++)
				if (column[y] == Value)
					Selected[y] = true; break;
			case Superior: for (int y = 0 ; y < Height ; y++)
				if (column[y] > Value)
					Selected[y] = true; break;
			case Inferior: for (int y = 0 ; y < Height ; y++)
				if (column[y] < Value)
					Selected[y] = true; break;
			case SupOrEqual: for (int y = 0 ; y < Height ; y++)
				if (column[y] >= Value)
					Selected[y] = true; break;
			case InfOrEqual: for (int y = 0 ; y < Height ; y++)
				if (column[y] <= Value)
					Selected[y] = true; break;
			case Different: for (int y = 0 ; y < Height ; y++)
				if (column[y] != Value)
					Selected[y] = true; break;
			default: throw new IllegalArgumentException("Unknow operation : "+Operation);
		}
	}
	
	public void ExtendSelectionWhere(String Column, int Operation, double Value)
	{
		ExtendSelectionWhere(ColumnNumber(Column), Operation, Value);
	}
	
	/**
	 * Union for doubles; with a NaN Value only Equal (adds NaN cells) and Different (adds non-NaN
	 * cells) are accepted.
	 */
	public void ExtendSelectionWhere(int Column, int Operation, double Value)
	{
		double[] column = getColumnDouble(Column);
		if (Double.isNaN(Value))
		{
			switch(Operation)
			{
				case Equal: for (int y = 0 ; y < Height ; y++)
					if (Double.isNaN(column[y]))
						Selected[y] = true; break;
				case Different: for (int y = 0 ; y < Height ; y++)
					if (!(Double.isNaN(column[y])))
						Selected[y] = true; break;
				default: throw new IllegalArgumentException("Unknow operation for NaN value: "+Operation);
			}
			return;
		}
		
		switch(Operation)
		{
			case Equal: for (int y = 0 ; y < Height ; y++)
				if (column[y] == Value)
					Selected[y] = true; break;
			case Superior: for (int y = 0 ; y < Height ; y++)
				if (column[y] > Value)
					Selected[y] = true; break;
			case Inferior: for (int y = 0 ; y < Height ; y++)
				if (column[y] < Value)
					Selected[y] = true; break;
			case SupOrEqual: for (int y = 0 ; y < Height ; y++)
				if (column[y] >= Value)
					Selected[y] = true; break;
			case InfOrEqual: for (int y = 0 ; y < Height ; y++)
				if (column[y] <= Value)
					Selected[y] = true; break;
			case Different: for (int y = 0 ; y < Height ; y++)
				if (column[y] != Value)
					Selected[y] = true; break;
			default: throw new IllegalArgumentException("Unknow operation: "+Operation);
		}
	}
	
	public void ExtendSelectionWhere(String Column, int Operation, String Value)
	{
		ExtendSelectionWhere(ColumnNumber(Column), Operation, Value);
	}
	
	/**
	 * Unlike the other String overloads, only Equal and Different are handled; Contains reaches
	 * the default and throws.
	 */
	public void ExtendSelectionWhere(int Column, int Operation, String Value)
	{
		String[] column = getColumnString(Column);
		switch(Operation)
		{
			case Equal: for (int y = 0 ; y < Height ; y++)
				if (column[y].compareTo(Value) == 0)
					Selected[y] = true; break;
			case Different: for (int y = 0 ; y < Height ; y++)
				if (column[y].compareTo(Value) != 0)
					Selected[y] = true; break;
			default: throw new IllegalArgumentException("Unknow operation : "+Operation);
		}
	}
	
	/**
	 * Scans every column, not just up to the first match, so a duplicated name is reported instead
	 * of silently resolving to the first one; matching is exact and case-sensitive.
	 */
	public int ColumnNumber(String Column)
	{
		int num = -1;
		for (int x = 0 ; x < Width ; x++)
			if (Column.compareTo(NomColonnes[x]) == 0)
			{
				if (num == -1) num = x;
				else throw new IllegalArgumentException("Two columns have the name \""+Column+"\". Operation impossible.");
			}
		if (num == -1) throw new IllegalArgumentException("Column not found: '"+Column+"'");
		return num;
	}
	
	/**
	 * Overwrites the row selection with a copy of the row exclusion flags.
	 */
	public void SelectExcluded()
	{
		System.arraycopy(Excluded, 0, Selected, 0, Excluded.length);
	}
	public int nbExcluded()
	{
		return nbExcluded(0, Height);
	}
	
	/**
	 * Counts excluded rows in the half-open range [start, end), e.g. (0, Height) covers every row.
	 */
	public int nbExcluded(int start, int end)
	{
		int nb = 0;
		for (int y = start ; y < end ; ++y)
			if (Excluded[y]) nb++;
		return nb;
	}
	
	public int nbExcludedColumn()
	{
		int nb = 0;
		for (int x = 0 ; x < Width ; ++x)
			if (ExcludedColumn[x]) nb++;
		return nb;
	}
	
	public int nbSelected()
	{
		int nb = 0;
		for (int y = 0 ; y < Height ; y++)
			if (Selected[y]) nb++;
		return nb;
	}
	
	public int nbSelectedColumn()
	{
		int nb = 0;
		for (int x = 0 ; x < Width ; x++)
			if (SelectedColumn[x]) nb++;
		return nb;
	}
	
	/**
	 * Marks every column and every row selected; the exclusion flags are left alone.
	 */
	public void SelectAll()
	{
		SelectAllColumns();
		SelectAllRows();
	}
	
	public void SelectAllColumns()
	{
		Arrays.fill(SelectedColumn, true);
	}
	
	public void SelectAllRows()
	{
		Arrays.fill(Selected, true);
	}
	
	public void ClearSelection()
	{
		ClearSelectionColumns();
		ClearSelectionRows();
	}
	
	/**
	 * Also resets the cursor, so NextSelected afterwards starts again from row 0.
	 */
	public void ClearSelectionRows()
	{
		Arrays.fill(Selected, false);
		currentselected = -1;
	}
	
	public void ClearSelectionColumns()
	{
		Arrays.fill(SelectedColumn, false);
	}
	
	public void ClearExclusion()
	{
		ClearExcludedColumns();
		ClearExcludedRows();
	}
	
	public void ClearExcludedColumns()
	{
		Arrays.fill(ExcludedColumn, false);
	}
	
	public void ClearExcludedRows()
	{
		Arrays.fill(Excluded, false);
	}
	
	/**
	 * Resets selection and exclusion for both rows and columns; data, weights, nominal flags and
	 * Target are kept.
	 */
	public void ClearAll()
	{
		ClearSelection();
		ClearExclusion();
	}
	
	/**
	 * Flips every row flag, including rows that are excluded.
	 */
	public void InverseSelectionRows()
	{
		for (int y = 0 ; y < Height ; y++)
			Selected[y] = !(Selected[y]);
	}
	public void InverseSelectionColumns()
	{
		for (int y = 0 ; y < Width ; y++)
			SelectedColumn[y] = !(SelectedColumn[y]);
	}
	public void InverseSelection()
	{
		InverseSelectionColumns();
		InverseSelectionRows();
	}
	public void InverseExclusionRows()
	{
		for (int y = 0 ; y < Height ; y++)
			Excluded[y] = !(Excluded[y]);
	}
	public void InverseExclusionColumns()
	{
		for (int y = 0 ; y < Width ; y++)
			ExcludedColumn[y] = !(ExcludedColumn[y]);
	}
	public void InverseExclusion()
	{
		InverseExclusionColumns();
		InverseExclusionRows();
	}
	
	/**
	 * Adds the selected rows to the exclusion set without clearing it, so earlier exclusions
	 * remain.
	 */
	public void ExcludeSelectedRows()
	{
		for (int y = 0 ; y < Height ; y++)
			if (Selected[y])
				Excluded[y] = true;
	}
	public void ExcludeSelectedColumns()
	{
		for (int y = 0 ; y < Width ; y++)
			if (SelectedColumn[y])
				ExcludedColumn[y] = true;
	}
	public void ExcludeSelected()
	{
		ExcludeSelectedColumns();
		ExcludeSelectedRows();
	}
	
	/**
	 * The ratio must be strictly between 0 and 1 and the row count is truncated: 0.25 of 10 rows
	 * asks for (int)2.5 = 2 rows.
	 */
	public void SelectRandomly(double ratio)
	{
		if (0 >= ratio || 1 <= ratio) throw new IllegalArgumentException("Bad value of ratio, ]0,1[ wished.");
		SelectRandomly((int)(ratio*Height));
	}
	
	/**
	 * Accepts 0 to Height inclusive and replaces the selection with exactly that many true flags:
	 * the first number rows are set, then each of those positions is swapped with a random row,
	 * which moves flags around without changing how many are true.
	 */
	public void SelectRandomly(int number)
	{
		if (0 <= number && Height >= number)
		{
			int i;
			for (i = 0 ; i < number ; i++)
				Selected[i] = true;
			for (; i < Height ; i++)
				Selected[i] = false;
			for (i = 0 ; i < number ; i++)
			{
				int x = (int)(Math.random()*Height);
				boolean temp = Selected[x];
				Selected[x] = Selected[i];
				Selected[i] = temp;
			}
		}
		else throw new IllegalArgumentException("Bad value of number, ]0,Height] wished.");
	}
	
	/**
	 * Rounds to the nearest count instead of truncating: 0.3 of 5 selected rows gives (int)(1.5 +
	 * 0.5) = 2.
	 */
	public void SelectRandomlyFromSelection(double ratio)
	{
		if (0 >= ratio || 1 <= ratio) throw new IllegalArgumentException("Bad value of ratio, ]0,1[ wished.");
		SelectRandomlyFromSelection((int)(ratio*nbSelected()+0.5));
	}
	
	/**
	 * Picks number rows at random among those currently selected. The exclusion flags serve as
	 * scratch storage for the original selection, so on return all row and column exclusions are
	 * cleared and the column selection is empty too.
	 */
	public void SelectRandomlyFromSelection(int number)
	{
		if (number > nbSelected()) throw new IllegalArgumentException("Number greater than the number of selected instances.");
		ClearExclusion();
		ExcludeSelected();
		ClearSelection();
		int x, i;
		// Seeds the new selection with the first number rows of the original selection; the loop
		// relies on number not exceeding that count, which the check above ensures.
		for (x = 0, i = 0 ; x < number; i++)
			if (Excluded[i]) { Selected[i] = true; x++; }
		// p walks, in order, over the first number positions of the original selection; each one
		// swaps its flag with a random position inside the original selection.
		int p = 0;
		for (i = 0 ;i < number; i++)
		{
			while (!Excluded[p]) p++;
			// Draws rows until one lies in the original selection, so every swap stays inside it
			// and the selected count stays exactly number.
			do { x = (int)(Math.random()*Height); }
			while (!Excluded[x]);
			boolean temp = Selected[x];
			Selected[x] = Selected[p];
			Selected[p] = temp;
			p++;
		}
		ClearExclusion();
	}
	
	/**
	 * Starts from an empty selection with no exclusions, then selects any row holding NaN or an
	 * infinity in at least one DOUBLE column; the other column types are ignored.
	 */
	public void SelectNanInfinity()
	{
		ClearSelection();
		ClearExclusion();
		for (int c = 0 ; c < Width ; c++)
			if (TypeColonnes[c] == DOUBLE)
			{
				double[] column = (double[])Tableau[c];
				for (int y = 0 ; y < Height ; y++)
					if (Double.isInfinite(column[y]) || Double.isNaN(column[y]))
						Selected[y] = true;
			}
	}
	
	/**
	 * Same scan as SelectNanInfinity, but only infinite values select a row.
	 */
	public void SelectInfinity()
	{
		ClearSelection();
		ClearExclusion();
		for (int c = 0 ; c < Width ; c++)
			if (TypeColonnes[c] == DOUBLE)
			{
				double[] column = (double[])Tableau[c];
				for (int y = 0 ; y < Height ; y++)
					if (Double.isInfinite(column[y]))
						Selected[y] = true;
			}
	}
	
	/**
	 * Same scan, selecting rows where any DOUBLE column holds NaN.
	 */
	public void SelectNaN()
	{
		ClearSelection();
		ClearExclusion();
		for (int c = 0 ; c < Width ; c++)
			if (TypeColonnes[c] == DOUBLE)
			{
				double[] column = (double[])Tableau[c];
				for (int y = 0 ; y < Height ; y++)
					if (Double.isNaN(column[y]))
						Selected[y] = true;
			}
	}
	
	public void SelectNull(String column)
	{
		SelectNull(ColumnNumber(column));
	}
	
	/**
	 * Replaces the row selection with the rows whose cell in this STRING column is null; other
	 * types throw IllegalArgumentException.
	 */
	public void SelectNull(int column)
	{
		if (TypeColonnes[column] != STRING)
			throw new IllegalArgumentException("Given column is not of type STRING.");
		String[] array = (String[])Tableau[column];
		for (int i = 0 ; i < Height ; i++)
			Selected[i] = (array[i] == null);
		array = null;
	}
	
	/**
	 * Clears row and column selection, then selects each row that has a null in any STRING column;
	 * exclusions are kept.
	 */
	public void SelectNull()
	{
		ClearSelection();
		for (int x = 0 ; x < Width ; x++)
			if (TypeColonnes[x] == STRING)
			{
				String[] array = (String[])Tableau[x];
				for (int i = 0 ; i < Height ; i++)
					if (array[i] == null)
						Selected[i] = true;
				array = null;
			}
	}
	
	/**
	 * Returns the first selected row and makes it the cursor for NextSelected, or -1 without
	 * moving the cursor when nothing is selected.
	 */
	public int FirstSelected()
	{
		for (int i = 0 ; i < Height ; i++)
			if (Selected[i])
				return (currentselected = i);
		return -1;
	}
	
	public int LastSelected()
	{
		for (int i = Height-1 ; i >= 0 ; i--)
			if (Selected[i])
				return (currentselected = i);
		return -1;
	}
	
	/**
	 * Moves the cursor to the next selected row after it; past the last one the cursor becomes -1,
	 * so a further call starts again from row 0.
	 */
	public int NextSelected()
	{
		for (int i = currentselected+1 ; i < Height ; i++)
			if (Selected[i])
				return (currentselected = i);
		return (currentselected = -1);
	}
	
	/**
	 * Moves the cursor back to the previous selected row; when none is left it returns -1 but
	 * leaves the cursor where it was.
	 */
	public int PreviousSelected()
	{
		for (int i = currentselected-1 ; i >= 0 ; i--)
			if (Selected[i])
				return (currentselected = i);
		return -1;
	}
	
	/**
	 * Counts consecutive lines starting with '#' at the top of the file; the first other line is
	 * consumed by nextLine, which is why the caller reopens the file afterwards.
	 */
	private int FindNbLineComment(Scanner in)
	{
		int nb = 0;
		String Line = null;
		while(in.hasNext())
		{
			Line = in.nextLine();
			if (Line.charAt(0) == '#') ++nb;
			else return nb;
		}
		return nb;
	}
	
	/**
	 * Counts fields on one data line: each run of characters outside the separators starts a
	 * column, and separators between double quotes do not split. Example: 1 "a b" 3.5 gives 3
	 * columns, because the quote characters never count and the space inside the quotes is
	 * ignored.
	 */
	private void FindWidth(String Ligne)
	{
		boolean fusion = false;
		boolean newcol = true;
		int nbColonnes = 0;
		for (int i = 0 ; i < Ligne.length() ; ++i)
			switch (Ligne.charAt(i)) {
				case '"':
					fusion = !fusion;
					break;
					
				case ' ':
				case '\t':
				case ',':
					if (!fusion)
						newcol = true;
					break;
				
				default:
					if (newcol)
					{
						++nbColonnes;
						newcol = false;
					}
					break;
			}
		// A line holding both braces is taken to end with a {weight} field, which was counted as a
		// column above and is removed here.
		if (Ligne.contains("{") && Ligne.contains("}"))
		{
			nbColonnes--;
			writeweights = true;
		} else writeweights = false;
		Width = nbColonnes;
	}
	
	/**
	 * Splits the header into names on spaces, tabs and commas, treating a quoted name as one.
	 * Example: "first name" age gives ["first name", "age"]: the opening quote starts quoted mode
	 * while nom is empty, and the closing quote stores the name because nom is then non-empty.
	 */
	private String[] SearchColumnsNames(String Ligne)
	{
		String nom = null;
		String[] resultat = null;
		List<String> noms = new ArrayList<String>(23);
		boolean fusion = false;
		
		nom = "";
		for (int i = 0 ; i < Ligne.length() ; ++i)
		{
			switch(Ligne.charAt(i))
			{
				case '"':
					if (!nom.isEmpty()) { noms.add(nom.substring(0)); nom = ""; fusion = false; }
					else fusion = true;
					break;
					
				case ' ':
				case '\t':
				case ',':
					if (fusion) nom += Ligne.charAt(i);
					else if (!nom.isEmpty()) { noms.add(nom.substring(0)); nom = ""; }
					break;
				
				default:
					nom += Ligne.charAt(i);
					// A name that runs to the end of the line has no separator after it, so it is
					// stored here.
					if (i == Ligne.length()-1)
						{ noms.add(nom.substring(0)); nom = ""; }
					break;
			}
		}
		// A final name equal to {Weights}, in any case, is the weights marker: it is dropped and
		// weights are read from each row.
		if (noms.get(noms.size()-1).equalsIgnoreCase("{Weights}"))
		{
			noms.remove(noms.size()-1);
			writeweights = true;
		} else writeweights = false;
		Width = noms.size();
		resultat = new String[Width];
		for (int i = 0 ; i < Width ; ++i)
			resultat[i] = noms.get(i);
		return resultat;
	}
	
	/**
	 * Splits the CSV header on every comma, with no quote awareness, and strips one pair of
	 * surrounding quotes from each name. Example: "a",b,{Weights} gives names [a, b], Width 2 and
	 * weights on.
	 */
	private String[] SearchColumnsNamesCSV(String Line) {
		String[] split = Line.split(",");

		for (int i = 0 ; i < split.length ; ++i)
			if (split[i].charAt(0) == '"' && split[i].charAt(split[i].length()-1) == '"')
				split[i] = split[i].substring(1, split[i].length()-1);

		if (split[split.length-1].equalsIgnoreCase("{Weights}")) {
			writeweights = true;
			Width = split.length-1;
			return Arrays.copyOfRange(split, 0, split.length-1);
		} else {
			writeweights = false;
			Width = split.length;
			return split;
		}
	}
	
	/**
	 * Infers each column's type from every data row: all columns start as INTEGER and can only
	 * widen, INTEGER to DOUBLE to STRING, never back. Tokens come from Scanner.next, so any
	 * whitespace separates cells. Example: a column holding 3, 4.5 and x becomes DOUBLE on the
	 * second row and STRING on the third.
	 */
	private void SearchColumnsTypes(Scanner Entree)
	{
		String value = null;
		int nbLignes = 0;
		int i;
		int nbColumns = Width;
		
		TypeColonnes = new int[nbColumns];
		Arrays.fill(TypeColonnes, INTEGER);
		
		
		while (Entree.hasNext())
		{
			for (i = 0 ; i < nbColumns ; i++)
			{
				value = Entree.next();
				switch (TypeColonnes[i])
				{
					case INTEGER:
						try { Integer.valueOf(value); }
						catch (NumberFormatException nfe) {
							TypeColonnes[i] = DOUBLE;
							try { Double.valueOf(value); }
							catch (NumberFormatException nfe2) {
								TypeColonnes[i] = STRING;
								// A quoted string that spans several tokens, such as "new york",
								// is rebuilt by reading tokens up to the closing quote, so the
								// following cells stay aligned with their columns; a lone " token
								// also counts as an opening quote.
								if (value.charAt(0) == '"' && (value.charAt(value.length()-1) != '"' || value.length() == 1))
									do
										value += Entree.next();
									while (value.charAt(value.length()-1) != '"');
							}
						}
						break;

					case DOUBLE:
						try { Double.valueOf(value); }
						catch (NumberFormatException nfe) {
							TypeColonnes[i] = STRING;
							if (value.charAt(0) == '"' && (value.charAt(value.length()-1) != '"' || value.length() == 1))
								do
									value += Entree.next();
								while (value.charAt(value.length()-1) != '"');
						}
						break;

					case STRING:
						if (value.charAt(0) == '"' && (value.charAt(value.length()-1) != '"' || value.length() == 1))
							do
								value += Entree.next();
							while (value.charAt(value.length()-1) != '"');
						break;

					default: throw new Error("Default => Bad column type: "+TypeColonnes[i]);
				}
			}
			// With weights on, the row's trailing {w} token is consumed, reading up to the token
			// ending in '}', so it is not taken as the first cell of the next row.
			if (writeweights)
				do
					value += Entree.next();
				while (value.charAt(value.length()-1) != '}');
			nbLignes++;
		}
			
		// Height is the number of complete rows read; Tableau is then rebuilt with arrays of that
		// length for the inferred types.
		Height = nbLignes;
		Tableau = new Object[Width];
		
		for (i = 0 ; i < Width ; i++)
			switch(TypeColonnes[i])
			{
				case INTEGER: Tableau[i] = new int[Height]; break;
				case DOUBLE: Tableau[i] = new double[Height]; break;
				case STRING: Tableau[i] = new String[Height]; break;
				default: throw new Error("Default => Bad column type: "+TypeColonnes[i]);
			}
	}
	
	/**
	 * CSV type inference reads one line per row and splits it on every comma; each row must have
	 * exactly Width fields, plus one with weights, or it throws with the zero-based data row
	 * index. Surrounding quotes are stripped before testing, and an empty field fails both number
	 * parses, so an empty cell makes its column STRING.
	 */
	private void SearchColumnsTypesCSV(Scanner Entree) throws Exception
	{
		String line = null;
		String[] split = null;
		String value = null;
		
		int nbLignes = 0;
		int i;
		int nbColumns = Width;
		
		TypeColonnes = new int[Width];
		Arrays.fill(TypeColonnes, INTEGER);
		
		// 1 when each row carries a trailing weight field that does not belong to any column.
		final int weights = writeweights ? 1 : 0;
		
		while (Entree.hasNext())
		{
			line = Entree.nextLine();
			split = line.split(",");
			if (split.length != nbColumns+weights)
				throw new Exception("'split.length != nbColumns' in line "+nbLignes+": "+line);
			
			for (i = 0 ; i < nbColumns ; i++)
			{
				value = (!split[i].isEmpty() && split[i].charAt(0) == '"' && split[i].charAt(split[i].length()-1) == '"') ? split[i].substring(1, split[i].length()-1) : split[i];
				switch (TypeColonnes[i])
				{
					case INTEGER:
						try { Integer.valueOf(value); }
						catch (NumberFormatException nfe) {
							TypeColonnes[i] = DOUBLE;
							try { Double.valueOf(value); }
							catch (NumberFormatException nfe2) {
								TypeColonnes[i] = STRING;
								if (!value.isEmpty() && value.charAt(0) == '"' && (value.charAt(value.length()-1) != '"' || value.length() == 1))
									do
										value += Entree.next();
									while (value.charAt(value.length()-1) != '"');
							}
						}
						break;

					case DOUBLE:
						try { Double.valueOf(value); }
						catch (NumberFormatException nfe) {
							TypeColonnes[i] = STRING;
							if (!value.isEmpty() && value.charAt(0) == '"' && (value.charAt(value.length()-1) != '"' || value.length() == 1))
								do
									value += Entree.next();
								while (value.charAt(value.length()-1) != '"');
						}
						break;

					case STRING:
						if (!value.isEmpty() && value.charAt(0) == '"' && (value.charAt(value.length()-1) != '"' || value.length() == 1))
							do
								value += Entree.next();
							while (value.charAt(value.length()-1) != '"');
						break;

					default: throw new Error("Default => Bad column type: "+TypeColonnes[i]);
				}
			}
			nbLignes++;
		}
			
		Height = nbLignes;
		Tableau = new Object[Width];
		
		for (i = 0 ; i < Width ; i++)
			switch(TypeColonnes[i])
			{
				case INTEGER: Tableau[i] = new int[Height]; break;
				case DOUBLE: Tableau[i] = new double[Height]; break;
				case STRING: Tableau[i] = new String[Height]; break;
				default: throw new Error("Default => Bad column type: "+TypeColonnes[i]);
			}
	}
	
	/**
	 * Third pass for the whitespace format: skips the comment lines and header itself, then parses
	 * Height rows of Width tokens with the types inferred earlier. The DOUBLE branch turns the
	 * first comma of a token into a dot, so 3,14 reads as 3.14.
	 */
	private void ReadFile(Scanner Entree, boolean NomColonnesInclu)
	{
		int x, y;
		int value_tempo;
		double value_tempo2;
		String value_tempo3, value = null, lu = null;
		char[] tablu = null;
		
		for(x = 0 ; x < nbLineComment ; x++)
			Entree.nextLine();
		if (NomColonnesInclu)
			Entree.nextLine();
		for (y = 0 ; y < Height ; y++)
		{
			for (x = 0 ; x < Width ; x++)
				switch (TypeColonnes[x])
				{
					case INTEGER:
						value_tempo = Integer.valueOf(Entree.next());
						((int[])Tableau[x])[y] = value_tempo;
						break;

					case DOUBLE:
						value = Entree.next();
						if (value.indexOf(',') != -1)
						{
							tablu = value.toCharArray();
							tablu[value.indexOf(',')] = '.';
							lu = String.valueOf(tablu);
						}
						else lu = value;
						value_tempo2 = Double.valueOf(lu);
						((double[])Tableau[x])[y] = value_tempo2;
						break;

					// A quoted value split over several tokens is joined with single spaces and
					// unquoted, so "new york" becomes new york; any run of whitespace inside the
					// quotes comes back as one space.
					case STRING:
						value = Entree.next();
						if (value.charAt(0) == '"' && (value.charAt(value.length()-1) != '"' || value.length() == 1))
						{
							do value += " "+Entree.next();
							while (value.charAt(value.length()-1) != '"');
							value_tempo3 = value.substring(1, value.length()-1);
						}
						else if (value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
							value_tempo3 = value.substring(1, value.length()-1);
						else value_tempo3 = value;
						((String[])Tableau[x])[y] = value_tempo3;
						break;

					default: throw new IllegalArgumentException("Column type not supported: "+TypeColonnes[x]);
				}
			// The weight token has the form {w}; its first and last characters are cut before
			// parsing, so {0.5} gives 0.5.
			if (writeweights)
			{
				value = Entree.next();
				Weights[y] = Double.valueOf(value.substring(1, value.length()-1));
			}
		}
	}
	
	/**
	 * Third pass for CSV: skips comments and header, then reads exactly Height lines, splitting
	 * each on every comma and throwing if the field count differs from Width plus the optional
	 * weight field.
	 */
	private void ReadFileCSV(Scanner Entree, boolean NomColonnesInclu) throws Exception
	{
		int x, y;
		int value_tempo;
		double value_tempo2;
		String value_tempo3, line = null;
		String[] split = null;
		
		for(x = 0 ; x < nbLineComment ; x++)
			Entree.nextLine();
		if (NomColonnesInclu)
			Entree.nextLine();
		
		final int nbColumn = Width;
		final int width = nbColumn + (writeweights ? 1 : 0);
		
		for (y = 0 ; y < Height ; y++)
		{
			line = Entree.nextLine();
			split = line.split(",");
			
			if (split.length != width)
				throw new Exception("split.length != width");
			
			for (x = 0 ; x < nbColumn ; x++) {
				// One pair of surrounding quotes is stripped; the field is then parsed with the
				// type chosen during inference, so it is expected to parse the same way again.
				String field = (!split[x].isEmpty() && split[x].charAt(0) == '"' && split[x].charAt(split[x].length()-1) == '"') ? split[x].substring(1, split[x].length()-1) : split[x];
				switch (TypeColonnes[x])
				{
					case INTEGER:
						value_tempo = Integer.valueOf(field);
						((int[])Tableau[x])[y] = value_tempo;
						break;

					case DOUBLE:
						value_tempo2 = Double.valueOf(field);
						((double[])Tableau[x])[y] = value_tempo2;
						break;

					case STRING:
						value_tempo3 = field;
						((String[])Tableau[x])[y] = value_tempo3;
						break;

					default: throw new IllegalArgumentException("Column type not supported: "+TypeColonnes[x]);
				}
			}
			if (writeweights) {
				// The weight field sits after the last column as {w}; its braces are cut before
				// parsing.
				Weights[y] = Double.valueOf(split[nbColumn].substring(1, split[nbColumn].length()-1));
			}
		}
	}
	
	/**
	 * The Write overloads fill in defaults: the current Separator, weights off, or direct writing
	 * on.
	 */
	public void Write(String file, boolean writeweights, String separator)
	{
		Write(file, writeweights, separator, true);
	}
	
	public void Write(String file, boolean writeweights, boolean directwriting)
	{
		Write(file, writeweights, Separator, directwriting);
	}
	
	public void Write(String file, boolean writeweights)
	{
		Write(file, writeweights, Separator, true);
	}
	
	public void Write(String file, String separator)
	{
		Write(file, false, separator, true);
	}

	/**
	 * The separator and weight flag passed here are stored on the table and stay in effect for
	 * later Display, toString and Write calls. Output is ISO-8859-1. Direct writing builds the
	 * whole text with toString first; otherwise cells are written one at a time in the same
	 * format. I/O errors are printed, not thrown.
	 */
	public void Write(String file, boolean writeweights, String separator, boolean directwriting) {
		setSeparator(separator);
		WriteWeights(writeweights);
		try
		{
			String date = DisplayDate ? Dates.DateAAAAMMJJ("/")+" "+Dates.Time(":")+" - " : "";
			DataOutputStream Sortie = new DataOutputStream(new FileOutputStream(file));

			System.out.print(date+"Writing file '"+file+"' ("+Width+" column"+(Width==1?"":"s")+", "+Height+" row"+(Height==1?"":"s")+")...");

			if (directwriting)
				Sortie.write(this.toString().getBytes("ISO-8859-1"));
			else
			{
				int i, j;

				for (i = 0 ; i < Width-1 ; i++)
					Sortie.write(("\""+NomColonnes[i]+"\""+Separator).getBytes("ISO-8859-1"));
				Sortie.write(("\""+NomColonnes[Width-1]+"\"").getBytes("ISO-8859-1"));
				// In CSV a comma precedes {Weights}; with a space separator it follows the last
				// quoted name directly, as "b"{Weights}, which the space reader still separates
				// because the closing quote ends the name.
				if (writeweights)
					Sortie.write(((",".equals(Separator) ? Separator : "")+"{Weights}").getBytes("ISO-8859-1"));
				Sortie.write("\n".getBytes("ISO-8859-1"));

				for (i = 0 ; i < Height ; i++)
				{
					for (j = 0 ; j < Width-1 ; j++)
						switch (TypeColonnes[j])
						{
							case UNKNOWN: Sortie.write(("FichierTabule.UNKNOWN"+Separator).getBytes("ISO-8859-1")); break;
							case INTEGER: Sortie.write((((int[])Tableau[j])[i]+Separator).getBytes("ISO-8859-1"));	break;
							case DOUBLE: Sortie.write((((double[])Tableau[j])[i]+Separator).getBytes("ISO-8859-1"));	break;
							case STRING: Sortie.write(("\""+((String[])Tableau[j])[i]+"\""+Separator).getBytes("ISO-8859-1"));	break;
							default: throw new Error("Default: Column type not valid : "+TypeColonnes[j]);
						}
					// The last column is written without a trailing separator, so a row has
					// exactly Width-1 separators before the optional weight.
					j = Width-1;
					switch (TypeColonnes[j])
					{
						case UNKNOWN: Sortie.write(("FichierTabule.UNKNOWN").getBytes("ISO-8859-1")); break;
						case INTEGER: Sortie.write(String.valueOf(((int[])Tableau[j])[i]).getBytes("ISO-8859-1")); break;
						case DOUBLE: Sortie.write(String.valueOf(((double[])Tableau[j])[i]).getBytes("ISO-8859-1")); break;
						case STRING: Sortie.write(("\""+((String[])Tableau[j])[i]+"\"").getBytes("ISO-8859-1")); break;
						default: throw new Error("Default: Column type not valid : "+TypeColonnes[j]);
					}
					// The weight is appended after the separator as {w}, matching what the reader
					// strips.
					if (writeweights)
						Sortie.write((Separator+"{"+String.valueOf(Weights[i])+"}").getBytes("ISO-8859-1"));
					Sortie.write("\n".getBytes("ISO-8859-1"));
				}
			}

			Sortie.close();
			System.out.println(" successfully.");
		}
		catch (FileNotFoundException e) { e.printStackTrace(); }
		catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }
	}
	
	/**
	 * Returns the internal array, so changing its entries renames columns; setColumnsNames instead
	 * stores a copy.
	 */
	public String[] getColumnsNames()
	{
		return NomColonnes;
	}
	
	public String getColumnName(int i)
	{
		return NomColonnes[i];
	}
	
	/**
	 * The length must equal Width; the clone keeps later changes to the caller's array from
	 * reaching the table.
	 */
	public void setColumnsNames(String[] Names)
	{
		if (Names.length != Width)
			throw new IllegalArgumentException("Parameter Names have a length different of the number of attributes (columns).");
		NomColonnes = Names.clone();
	}
	
	public void setColumnName(int i, String Name)
	{
		NomColonnes[i] = Name;
	}
	
	/**
	 * Returns the internal column arrays; changes made through them change the table directly.
	 */
	public Object[] getTableau()
	{
		return Tableau;
	}
	
	public Object getColumn(int i)
	{
		return Tableau[i];
	}
	
	/**
	 * Builds a [row][column] matrix of the cells that are in neither an excluded row nor an
	 * excluded column. Every non-excluded column must be INTEGER or an Error is thrown. Example: 5
	 * rows with rows 0 and 4 excluded, and 3 columns with column 1 excluded, give a 3x2 matrix.
	 */
	public int[][] getFileInt() {
		int nbc = 0;
		int x;
		
		for (x = 0 ; x < Width ; ++x)
			if (!ExcludedColumn[x])
				if (TypeColonnes[x] != INTEGER) throw new Error("File have not only Integer columns.");
				else nbc++;
		int nbl = 0;
		int y;
		
		for (y = 0 ; y < Height ; ++y)
			if (!Excluded[y]) nbl++;
		int[][] resultat = new int[nbl][nbc];
		
		int[] Colonne = null;
		
		// nbc and nbl are reused as the write positions in the result, so only the kept rows and
		// columns move it forward.
		for (x = 0, nbc = 0 ; x < Width ; ++x)
			if (!ExcludedColumn[x])
			{
				Colonne = (int[])Tableau[x];
				for (y = 0, nbl = 0 ; y < Height ; ++y)
					if (!Excluded[y])
						resultat[nbl++][nbc] = Colonne[y];
				nbc++;
			}
		return resultat;
	}
	
	public int[] getColumnInt(String name)
	{
		return getColumnInt(ColumnNumber(name));
	}
	
	/**
	 * Returns the live array after a type check, so writes into it change the table.
	 */
	public int[] getColumnInt(int i)
	{
		if (TypeColonnes[i] != INTEGER) throw new IllegalArgumentException("Bad access => column "+i+" is not int");
		return (int[])Tableau[i];
	}
	
	public void setColumn(String name, int[] Column)
	{
		setColumn(ColumnNumber(name), Column);
	}
	
	/**
	 * An UNKNOWN column takes the INTEGER type here; the length must equal Height, and the data is
	 * copied, so later changes to the caller's array do not affect the table.
	 */
	public void setColumn(int i, int[] Column)
	{
		if (TypeColonnes[i] == UNKNOWN) TypeColonnes[i] = INTEGER;
		if (TypeColonnes[i] != INTEGER) throw new IllegalArgumentException("Wrong column type.");
		
		if (Column.length != Height) throw new IllegalArgumentException("Bad length of 'column', different from file.");
		
		Tableau[i] = Arrays.copyOf(Column, Column.length);
	}
	
	/**
	 * Reads without a type check; a column of another type makes the cast throw
	 * ClassCastException.
	 */
	public int getValueInt(int y, int x)
	{
		return ((int[])Tableau[x])[y];
	}
	
	/**
	 * Same filtering as getFileInt, for tables whose non-excluded columns are all DOUBLE.
	 */
	public double[][] getFileDouble() {
		int nbc = 0;
		int x;
		
		for (x = 0 ; x < Width ; ++x)
			if (!ExcludedColumn[x])
				if (TypeColonnes[x] != DOUBLE) throw new Error("Ce fichier ne contient pas que des Double.");
				else nbc++;
		
		int nbl = 0;
		int y;
		for (y = 0 ; y < Height ; ++y)
			if (!Excluded[y]) nbl++;
		double[][] resultat = new double[nbl][nbc];
		
		double[] Colonne = null;
		
		for (x = 0, nbc = 0 ; x < Width ; ++x)
			if (!ExcludedColumn[x])
			{
				Colonne = (double[])Tableau[x];
				for (y = 0, nbl = 0 ; y < Height ; ++y)
					if (!Excluded[y])
						resultat[nbl++][nbc] = Colonne[y];
				nbc++;
			}
		return resultat;
	}
	
	public double[] getColumnDouble(String name)
	{
		return getColumnDouble(ColumnNumber(name));
	}
	
	/**
	 * Returns the live array; a later setColumn with a double[] replaces it, after which this
	 * reference no longer reflects the table.
	 */
	public double[] getColumnDouble(int i)
	{
		if (TypeColonnes[i] != DOUBLE) throw new IllegalArgumentException("Acces incorrect => column "+i+" n'est pas de type double");
		return (double[])Tableau[i];
	}
	
	public void setColumn(String name, float[] Column)
	{
		setColumn(ColumnNumber(name), Column);
	}
	
	/**
	 * Each float is widened into the column's existing double array in place, unlike the double[]
	 * overload, which swaps in a new copy.
	 */
	public void setColumn(int i, float[] Column)
	{
		if (TypeColonnes[i] == UNKNOWN) TypeColonnes[i] = DOUBLE;
		if (TypeColonnes[i] != DOUBLE) throw new IllegalArgumentException("Wrong column type.");
		
		if (Column.length != Height) throw new IllegalArgumentException("Dimension du parametre differente de celle du fichier.");
		
		// a column of unknown type has no array yet
		if (Tableau[i] == null) Tableau[i] = new double[Height];
		double[] col = (double[])Tableau[i];
		for (int x = 0 ; x < Column.length ; x++)
			col[x] = Column[x];
	}
	
	public void setColumn(String name, double[] Column)
	{
		setColumn(ColumnNumber(name), Column);
	}
	
	/**
	 * An UNKNOWN column becomes DOUBLE; the array is replaced by a copy of the argument, which
	 * must have Height entries.
	 */
	public void setColumn(int i, double[] Column)
	{
		if (TypeColonnes[i] == UNKNOWN) TypeColonnes[i] = DOUBLE;
		if (TypeColonnes[i] != DOUBLE) throw new IllegalArgumentException("Wrong column type.");
		
		if (Column.length != Height) throw new IllegalArgumentException("Dimension du parametre differente de celle du fichier.");
		
		Tableau[i] = Arrays.copyOf(Column, Column.length);
	}
	
	public double getValueDouble(int y, int x)
	{
		return ((double[])Tableau[x])[y];
	}
	
	public String[] getColumnString(String name)
	{
		return getColumnString(ColumnNumber(name));
	}
	
	public String[] getColumnString(int i)
	{
		if (TypeColonnes[i] != STRING) throw new IllegalArgumentException("Acces incorrect => column "+i+" n'est pas de type String");
		return (String[])Tableau[i];
	}
	
	public void setColumn(String name, String[] Column)
	{
		setColumn(ColumnNumber(name), Column);
	}
	
	public void setColumn(int i, String[] Column)
	{
		if (TypeColonnes[i] == UNKNOWN) TypeColonnes[i] = STRING;
		if (TypeColonnes[i] != STRING) throw new IllegalArgumentException("Wrong column type.");
		
		if (Column.length != Height) throw new IllegalArgumentException("The new colum length does not match the file height.");
		
		Tableau[i] = Arrays.copyOf(Column, Column.length);
	}
	
	public String getValueString(int y, int x)
	{
		return ((String[])Tableau[x])[y];
	}
	
	/**
	 * The setValue overloads skip the type check and rely on the cast; the setValueSafe overloads
	 * below check TypeColonnes first and throw IllegalArgumentException instead.
	 */
	public void setValue(int row, int column, int Value)
	{
		((int[])Tableau[column])[row] = Value;
	}
	
	public void setValue(int row, int column, double Value)
	{
		((double[])Tableau[column])[row] = Value;
	}
	
	public void setValue(int row, int column, String Value)
	{
		((String[])Tableau[column])[row] = Value;
	}
	
	public void setValueSafe(int row, int column, int Value)
	{
		if (TypeColonnes[column] != INTEGER) throw new IllegalArgumentException("Column "+column+" is not INTEGER");
		((int[])Tableau[column])[row] = Value;
	}
	
	public void setValueSafe(int row, int column, double Value)
	{
		if (TypeColonnes[column] != DOUBLE) throw new IllegalArgumentException("Column "+column+" is not DOUBLE");
		((double[])Tableau[column])[row] = Value;
	}
	
	public void setValueSafe(int row, int column, String Value)
	{
		if (TypeColonnes[column] != STRING) throw new IllegalArgumentException("La column "+column+" is not STRING");
		((String[])Tableau[column])[row] = Value;
	}
	
	/**
	 * Fills every row of the column, whatever the selection; setValueInSelection changes only the
	 * selected rows.
	 */
	public void Fill(int column, int Value)
	{
		if (TypeColonnes[column] != INTEGER) throw new IllegalArgumentException("Column "+column+" is not INTEGER");
		Arrays.fill((int[])Tableau[column], Value);
	}
	
	public void Fill(int column, double Value)
	{
		if (TypeColonnes[column] != DOUBLE) throw new IllegalArgumentException("Column "+column+" is not DOUBLE");
		Arrays.fill((double[])Tableau[column], Value);
	}
	
	public void Fill(int column, String Value)
	{
		if (TypeColonnes[column] != STRING) throw new IllegalArgumentException("Column "+column+" is not STRING");
		Arrays.fill((String[])Tableau[column], Value);
	}

	/**
	 * Writes Value into the selected rows of one column; unselected and excluded rows keep their
	 * values unless they are also selected.
	 */
	public void setValueInSelection(int column, int Value) {
		if (TypeColonnes[column] != INTEGER) throw new IllegalArgumentException("Column "+column+" is not INTEGER");
		int[] col = (int[])Tableau[column];
		for (int y = 0 ; y < Height ; y++)
			if (Selected[y])
				col[y] = Value;
	}
	
	public void setValueInSelection(int column, String Value) {
		if (TypeColonnes[column] != STRING) throw new IllegalArgumentException("Column "+column+" is not STRING");
		String[] col = (String[])Tableau[column];
		for (int y = 0 ; y < Height ; y++)
			if (Selected[y])
				col[y] = Value;
	}
	
	public void setValueInSelection(int column, double Value) {
		if (TypeColonnes[column] != DOUBLE) throw new IllegalArgumentException("Column "+column+" is not DOUBLE");
		double[] col = (double[])Tableau[column];
		for (int y = 0 ; y < Height ; y++)
			if (Selected[y])
				col[y] = Value;
	}
	
	/**
	 * Returns the internal type array; changing it directly would break the match between
	 * TypeColonnes and Tableau.
	 */
	public int[] ColumnType()
	{
		return TypeColonnes;
	}
	
	public int ColumnType(String name)
	{
		return ColumnType(ColumnNumber(name));
	}
	
	public int ColumnType(int i)
	{
		return TypeColonnes[i];
	}
	
	public void setTypeColonne(String name, int Type)
	{
		setTypeColonne(ColumnNumber(name), Type);
	}
	
	/**
	 * A type can only be assigned once, to an UNKNOWN column, and comes with a fresh zeroed (or
	 * null-filled) array of Height entries.
	 */
	public void setTypeColonne(int i, int Type)
	{
		if (TypeColonnes[i] != UNKNOWN) throw new IllegalArgumentException("Type of column is not Unknown => cannot be affected.");
		switch (Type)
		{
			case INTEGER: Tableau[i] = new int[Height]; break;
			case DOUBLE: Tableau[i] = new double[Height]; break;
			case STRING: Tableau[i] = new String[Height]; break;
			default: throw new Error("Type de column incorrect : "+Type);
		}
		TypeColonnes[i] = Type;
	}
	
	/**
	 * Aliases for the column count Width and the row count Height.
	 */
	public int getWidth()			{ return Width; }
	public int Width()			{ return Width; }
	public int getNbColumn()	{ return Width; }
	public int nbColumn()		{ return Width; }
	public int getNbAttribut()	{ return Width; }
	public int nbAttribut()		{ return Width; }
	public int getHeight()		{ return Height; }
	public int Height()			{ return Height; }
	public int getNbRows()		{ return Height; }
	public int nbRows()			{ return Height; }

	public boolean[] getExcludedColumn() { return ExcludedColumn; }
	public boolean isExcludedColumn(int i) { return ExcludedColumn[i]; }
	/**
	 * Copies columns.length flags from the start, so a shorter array leaves the remaining columns
	 * unchanged and a longer one makes System.arraycopy throw.
	 */
	public void setExcludedColumn(boolean[] columns) {
		System.arraycopy(columns, 0, ExcludedColumn, 0, columns.length);
	}
	public void setExcludedColumn(String name, boolean excluded)
	{
		setExcludedColumn(ColumnNumber(name), excluded);
	}
	public void setExcludedColumn(int i, boolean excluded) { ExcludedColumn[i] = excluded; }

	public boolean[] getExcluded() { return Excluded; }
	public boolean isExcluded(int i) { return Excluded[i]; }
	/**
	 * Same copying rule as setExcludedColumn, applied to the row flags.
	 */
	public void setExcluded(boolean[] excluded) {
		System.arraycopy(excluded, 0, Excluded, 0, excluded.length);
	}
	public void setExcluded(int i, boolean excluded) { Excluded[i] = excluded; }

	public boolean isDouble(int x) { return TypeColonnes[x] == DOUBLE; }
	public boolean isInteger(int x) { return TypeColonnes[x] == INTEGER; }
	public boolean isString(int x) { return TypeColonnes[x] == STRING; }
	
	public boolean[] getNominal() { return Nominal; }
	public boolean isNominal(int x) { return Nominal[x]; }
	public void setNominal(boolean[] nominal) {
		System.arraycopy(nominal, 0, Nominal, 0, nominal.length);
	}
	public void setNominal(String name, boolean nominal)
	{
		setNominal(ColumnNumber(name), nominal);
	}
	/**
	 * Only INTEGER and STRING columns may be marked nominal; clearing the flag is allowed for any
	 * type.
	 */
	public void setNominal(int x, boolean nominal) {
		if (nominal && (TypeColonnes[x] == DOUBLE || TypeColonnes[x] == UNKNOWN))
			throw new IllegalArgumentException("The column "+x+" is Double or Unknown, therefore it can't be nominal.");
		Nominal[x] = nominal;
	}
	public void setNominalAndTarget(String x)
	{
		TargetNominal(ColumnNumber(x));
	}
	public void setNominalAndTarget(int x) { TargetNominal(x); }

	public boolean[] getSelected() { return Selected; }
	public boolean[] getSelectedColumn() { return SelectedColumn; }
	public boolean isSelectedColumn(int i) { return SelectedColumn[i]; }
	public void setSelectedColumn(boolean[] selected) {
		System.arraycopy(selected, 0, SelectedColumn, 0, selected.length);
	}
	public void setSelectedColumn(String name, boolean selected)
	{
		setSelectedColumn(ColumnNumber(name), selected);
	}
	public void setSelectedColumn(int i, boolean selected) { SelectedColumn[i] = selected; }
	public boolean isSelected(int i) { return Selected[i]; }
	public void setSelected(boolean[] selected) {
		System.arraycopy(selected, 0, Selected, 0, selected.length);
	}
	public void setSelected(int i, boolean selected) { Selected[i] = selected; }
	
	
	public void Weight(double weight) { Arrays.fill(Weights, weight); }
	public double Weight(int row) { return Weights[row]; }
	public double[] Weights() { return Weights; }
	public void Weight(int row, double weight) { Weights[row] = weight; }

	/**
	 * Accepts an index in [0, Width) whose column already has a type; otherwise it throws and
	 * Target keeps its value.
	 */
	public void Target(int Target)
	{
		if (Target >= 0 && Width > Target) {
			if (TypeColonnes[Target] == UNKNOWN)
				throw new IllegalArgumentException("The Target column is of type UNKNOWN.");
			this.Target = Target;
		}
		else throw new IllegalArgumentException("Target < 0 or Width <= Target.");
	}
	public void Target(String Target)
	{
		Target(ColumnNumber(Target));
	}
	public void TargetNominal(String Target)
	{
		TargetNominal(ColumnNumber(Target));
	}
	/**
	 * setNominal runs first, so a DOUBLE or UNKNOWN column throws before Target is changed.
	 */
	public void TargetNominal(int Target)
	{
		setNominal(Target, true); Target(Target);
	}
	/**
	 * While no target is set, each call tries to derive one from the nominal flags, so the result
	 * can change after setNominal calls.
	 */
	public int Target()
	{
		return (Target < 0 ? FindAndSetTarget() : Target);
	}
	/**
	 * Returns the only nominal column and stores it as Target. With two or more nominal columns it
	 * returns -1 at the second one and leaves Target unchanged, and with none it also returns -1.
	 */
	public int FindAndSetTarget()
	{
		int target = -1;
		for (int i = 0 ; i < Width ; i++)
			if (Nominal[i])
				if (target >= 0)
					return -1;
				else target = i;
		if (target != -1)
			Target = target;
		return target;
	}

	public void setSeparator(String Separator) { this.Separator = Separator; }
	
	/**
	 * Prints the quoted table name, then the table in the toString format using the current
	 * separator and weight flag.
	 */
	public void Display()
	{
		System.out.println("\""+Name+"\"");
		System.out.println(toString());
	}
	
	/**
	 * The separator is stored, so it also applies to later writes and Display calls.
	 */
	public void Display(String Separator) {
		setSeparator(Separator);
		Display();
	}

	/**
	 * Header names are quoted, then {Weights} (after a comma in CSV) when weights are written;
	 * rows use the current separator with STRING cells quoted and the weight after the separator.
	 */
	public void appendTo(Appendable out) throws IOException {
		// Relies on Width being at least 1, since the last column is written separately without a
		// trailing separator.
		int i, j;
		for (i = 0 ; i < Width-1 ; i++)
			out.append("\"").append(NomColonnes[i]).append("\"").append(Separator);
		out.append("\"").append(NomColonnes[Width-1]).append("\"");
		if (writeweights)
			out.append(",".equals(Separator) ? Separator : "").append("{Weights}");
		out.append("\n");

		// Cells follow the same rules as the header: STRING values are quoted with no escaping,
		// numbers use String.valueOf, and UNKNOWN columns print a fixed placeholder.
		for (i = 0 ; i < Height ; i++)
		{
			for (j = 0 ; j < Width-1 ; j++)
				switch (TypeColonnes[j])
				{
					case UNKNOWN: out.append("FichierTabule.UNKNOWN").append(Separator); break;
					case INTEGER: out.append(String.valueOf(((int[])Tableau[j])[i])).append(Separator);	break;
					case DOUBLE: out.append(String.valueOf(((double[])Tableau[j])[i])).append(Separator); break;
					case STRING: out.append("\""+((String[])Tableau[j])[i]+"\"").append(Separator);	break;
					default: throw new Error("Default: Column type not valid : "+TypeColonnes[j]);
				}
			j = Width-1;
			switch (TypeColonnes[j])
			{
				case UNKNOWN: out.append("FichierTabule.UNKNOWN"); break;
				case INTEGER: out.append(String.valueOf(((int[])Tableau[j])[i])); break;
				case DOUBLE: out.append(String.valueOf(((double[])Tableau[j])[i])); break;
				case STRING: out.append("\""+((String[])Tableau[j])[i]+"\""); break;
				default: throw new Error("Default: Column type not valid : "+TypeColonnes[j]);
			}
			if (writeweights)
				out.append(Separator).append("{").append(String.valueOf(Weights[i])).append("}");
			out.append("\n");
		}
	}

	@Override
	public String toString() {
		// StringBuilder's append does not throw IOException; the catch is there only because
		// Appendable declares it.
		StringBuilder sb = new StringBuilder(1000);
		try { appendTo(sb); }
		catch (IOException e) { e.printStackTrace(); }
		return sb.toString();
	}

	/**
	 * Changes whether weights are written by toString, Display and Write, and whether a Write call
	 * without the flag appends them.
	 */
	public void WriteWeights(boolean writeweights)
	{
		this.writeweights = writeweights;
	}
	public boolean WriteWeights() { return writeweights; }

	/**
	 * Gives the same count as nbSelected.
	 */
	public int getNbSelected()
	{
		int nb = 0;
		for (int i = 0 ; i < Height ; i++)
			if (Selected[i]) nb++;
		return nb;
	}
	
	public int getNbSelectedColumn()
	{
		int nb = 0;
		for (int i = 0 ; i < Width ; i++)
			if (SelectedColumn[i]) nb++;
		return nb;
	}
	
	/**
	 * Counts every excluded row, the same as nbExcluded().
	 */
	public int getNbExcluded()
	{
		int nb = 0;
		for (int i = 0 ; i < Height ; i++)
			if (Excluded[i]) nb++;
		return nb;
	}
	
	public int getNbExcludedColumn()
	{
		int nb = 0;
		for (int i = 0 ; i < Width ; i++)
			if (ExcludedColumn[i]) nb++;
		return nb;
	}
	
	public String Name() { return Name; }
	
	/**
	 * Stores a copy of the new name; a null name makes substring throw NullPointerException.
	 */
	public void Rename(String Name) { this.Name = Name.substring(0); }

	/**
	 * Drops every array and name reference, releasing them to the garbage collector; Width and
	 * Height keep their values, but almost any later method call throws NullPointerException.
	 */
	public void Kill()
	{
		ExcludedColumn = null;
		Excluded = null;
		SelectedColumn = null;
		Selected = null;
		NomColonnes = null;
		Nominal = null;
		TypeColonnes = null;
		Weights = null;
		Name = null;
		Separator = null;
		for (int i = 0 ; i < Tableau.length ; i++)
			Tableau[i] = null;
		Tableau = null;
	}
}
