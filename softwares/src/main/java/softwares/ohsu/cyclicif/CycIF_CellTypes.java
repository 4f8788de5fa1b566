package softwares.ohsu.cyclicif;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import filesAndFolders.fichiersTabules.FichierTabule;

import utils.LogFile;

/**
 * Cell types from the positiveness of the markers, following the optional file 'CellTypesTable.txt'
 * of the input directory. Each line gives a cell type, then the positiveness its cells show, as
 * 'Marker/Compartment+' or 'Marker/Compartment-', e.g. 'T-Cells CD45/Rings+ CD3/Rings+'. Empty
 * lines and lines starting with '#' are skipped. A cell gets the type of the first line it matches,
 * "Other" if none, and "Excluded" if it is excluded from the features.
 */
public class CycIF_CellTypes
{
	private final List<String> names = new LinkedList<String>();
	private final List<String[]> columns = new LinkedList<String[]>();
	private final List<String[]> signs = new LinkedList<String[]>();
	private FichierTabule positiveness = null;
	
	/**
	 * @return false if there is no 'CellTypesTable.txt' in inputdir, true if there is one and its
	 *         markers are in the rounds/cycles table, in the compartments given.
	 * @throws Exception naming the first wrong line.
	 */
	public boolean Test(String inputdir, List<CycIF_RoundCycle> rclist, LogFile log) throws Exception
	{
		if (!new File(inputdir+"/CellTypesTable.txt").exists()) return false;
		Load(inputdir, rclist, log);
		System.out.println(names.size()+" cell type(s) found in 'CellTypesTable.txt'.");
		return true;
	}
	
	/**
	 * Loads the cell types table and the positiveness of a scene to be typed by {@link #Run(LogFile)}.
	 */
	public void Build(String inputdir, List<CycIF_RoundCycle> rclist, FichierTabule positiveness, String outputdir, LogFile log) throws Exception
	{
		Load(inputdir, rclist, log);
		this.positiveness = positiveness;
	}
	
	/**
	 * @return the label, bounding box, centroid and exclusion columns of the positiveness, and the
	 *         "Cell Type" of each cell.
	 */
	public FichierTabule Run(LogFile log) throws Exception
	{
		FichierTabule types = new CycIF_Tools().CreateFeaturesFile(positiveness, 9, FichierTabule.STRING);
		types.setColumnName(8, "Cell Type");
		String[] excluded = positiveness.getColumnString(7);
		for (int row=1; row<positiveness.Height(); row++)
		{
			String type = "Other";
			// An "x" in column 7 overrides every cell type, even a matching one.
			if (excluded[row].equals("x")) type = "Excluded";
			else for (int t=0; t<names.size(); t++)
			{
				String[] c = columns.get(t), s = signs.get(t);
				int i = 0;
				while (i < c.length && positiveness.getValueString(row, positiveness.ColumnNumber(c[i])).equals(s[i])) i++;
				// The break makes the first matching line of the file win, so more specific types
				// should come before general ones.
				if (i == c.length) { type = names.get(t); break; }
			}
			types.setValue(row, 8, type);
		}
		// Row 0 is not typed, since the loop starts at 1.
		types.setValue(0, 8, "");
		if (log != null) log.addComment("Cell types computed.");
		return types;
	}
	
	private void Load(String inputdir, List<CycIF_RoundCycle> rclist, LogFile log) throws Exception
	{
		// Clearing first keeps a second Load, as in Test then Build, from appending duplicate
		// types.
		names.clear(); columns.clear(); signs.clear();
		int nb = 0;
		try (Scanner scan = new Scanner(new FileInputStream(inputdir+"/CellTypesTable.txt")))
		{
			while (scan.hasNextLine())
			{
				// nb counts skipped lines too, so error messages give the real line of the file.
				String line = scan.nextLine().trim(); nb++;
				if (line.isEmpty() || line.charAt(0) == '#') continue;
				String[] split = line.split("\\s+");
				String[] c = new String[split.length-1], s = new String[split.length-1];
				// A name with no condition would match every cell, so it is rejected.
				String txt = split.length == 1 ? "no marker" : null;
				for (int i=1; i<split.length && txt == null; i++)
				{
					String token = split[i];
					char sign = token.charAt(token.length()-1);
					String[] mc = token.substring(0, token.length()-1).split("/");
					CycIF_RoundCycle rc = null;
					// Markers match ignoring case; the column name uses the table's spelling, and
					// the last match in rclist wins.
					for (CycIF_RoundCycle other: rclist) if (mc.length == 2 && other.marker.equalsIgnoreCase(mc[0])) rc = other;
					if ((sign != '+' && sign != '-') || mc.length != 2) txt = "'"+token+"' is not 'Marker/Compartment+' or 'Marker/Compartment-'";
					else if (rc == null) txt = "marker "+mc[0]+" not found in the rounds/cycles table";
					else if (!CycIF_Restore.Measured(rc, mc[1])) txt = "marker "+mc[0]+" ("+rc.type+") is not measured in compartment '"+mc[1]+"'";
					else { c[i-1] = rc.marker+" - "+CycIF_Restore.Compartment(mc[1]); s[i-1] = String.valueOf(sign); }
				}
				if (txt != null)
				{
					Exception ex = new Exception("CellTypesTable.txt, line "+nb+": "+txt+".");
					if (log != null) log.addNewException(ex, ex.getMessage());
					throw ex;
				}
				// names, columns and signs stay index-aligned, one entry per type.
				names.add(split[0]); columns.add(c); signs.add(s);
			}
		}
	}
}
