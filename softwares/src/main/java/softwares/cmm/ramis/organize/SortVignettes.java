/*
 * Copies vignette images into folders grouped by phase, driven by an annotation table. Each row of
 * the table names a slide, a center, a field, a first vignette and an optional second one. Sort
 * rebuilds the source file paths from those values, creates the phase folder under the destination
 * and copies one PNG per marker folder into it.
 */
package softwares.cmm.ramis.organize;

import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.File;

public class SortVignettes
{
	/**
	 * Reads the Lame, Center, Field, Phase, Vignette1 and Vignette2 columns by name, so the table
	 * must contain all six.
	 */
	public void Sort(FichierTabule ann, String pathsrc, String pathdest)
	{
		// Initialisation
		String lame = null, center, phase, path, prefix;
		int vig1, vig2, field;
		int height = ann.Height();
		int colphase = ann.ColumnNumber("Phase");
		int collame = ann.ColumnNumber("Lame");
		int colcenter = ann.ColumnNumber("Center");
		int colfield = ann.ColumnNumber("Field");
		int colvig1 = ann.ColumnNumber("Vignette1");
		int colvig2 = ann.ColumnNumber("Vignette2");
		File filedest = new File(pathdest);
		for (int row = 0; row < height; row++)
		{
			lame = ann.getValueString(row, collame);
			center = ann.getValueString(row, colcenter);
			field = ann.getValueInt(row, colfield);
			vig1 = ann.getValueInt(row, colvig1);
			vig2 = ann.getValueInt(row, colvig2);
			phase = ann.getValueString(row, colphase);
			// Field is padded to two digits but center is not: lame "L1", center "2" and field 7
			// give pathsrc/L1/Center_2/Field_07/ and the prefix "L1_2_07_".
			path = pathsrc + "/"+lame+"/Center_"+center+"/Field_"+(field<10?"0":"")+field+"/";
			prefix = lame+"_"+center+"_"+(field<10?"0":"")+field+"_";
			filedest = new File(pathdest +"/"+ phase + "/");
			if (!filedest.exists() || !filedest.isDirectory())
				filedest.mkdirs();
			try
			{
				// Six files are copied per vignette, one from each marker folder (c, d, f, r, re,
				// ro); vignette 3 in marker c is read from Marker_c_Vignettes/L1_2_07_C_03.png.
				FilesFolders.CopyFile(new File(path + "Marker_c_Vignettes/"
                    + prefix + "C_" + (vig1 < 10 ? "0" : "") + vig1 + ".png"),
					filedest);
				FilesFolders.CopyFile(new File(path + "Marker_d_Vignettes/"
					+ prefix + "D_" + (vig1 < 10 ? "0" : "") + vig1 + ".png"),
					filedest);
				FilesFolders.CopyFile(new File(path + "Marker_f_Vignettes/"
					+ prefix + "F_" + (vig1 < 10 ? "0" : "") + vig1 + ".png"),
					filedest);
				FilesFolders.CopyFile(new File(path + "Marker_r_Vignettes/"
					+ prefix + "R_" + (vig1 < 10 ? "0" : "") + vig1 + ".png"),
					filedest);
				FilesFolders.CopyFile(new File(path + "Marker_re_Vignettes/"
					+ prefix + "RE_" + (vig1 < 10 ? "0" : "") + vig1 + ".png"),
					filedest);
				FilesFolders.CopyFile(new File(path + "Marker_ro_Vignettes/"
					+ prefix + "RO_" + (vig1 < 10 ? "0" : "") + vig1 + ".png"),
					filedest);
				// The second vignette is copied only when its number is positive, using the same
				// six markers.
				if (vig2 > 0)
				{
					FilesFolders.CopyFile(new File(path + "Marker_c_Vignettes/"
						+ prefix + "C_" + (vig2 < 10 ? "0" : "") + vig2 + ".png"),
						filedest);
					FilesFolders.CopyFile(new File(path + "Marker_d_Vignettes/"
						+ prefix + "D_" + (vig2 < 10 ? "0" : "") + vig2 + ".png"),
						filedest);
					FilesFolders.CopyFile(new File(path + "Marker_f_Vignettes/"
						+ prefix + "F_" + (vig2 < 10 ? "0" : "") + vig2 + ".png"),
						filedest);
					FilesFolders.CopyFile(new File(path + "Marker_r_Vignettes/"
						+ prefix + "R_" + (vig2 < 10 ? "0" : "") + vig2 + ".png"),
						filedest);
					FilesFolders.CopyFile(new File(path + "Marker_re_Vignettes/"
						+ prefix + "RE_" + (vig2 < 10 ? "0" : "") + vig2 + ".png"),
						filedest);
					FilesFolders.CopyFile(new File(path + "Marker_ro_Vignettes/"
						+ prefix + "RO_" + (vig2 < 10 ? "0" : "") + vig2 + ".png"),
						filedest);
				}
			}catch (Error E)
			{
				// A failing copy skips the rest of that row's copies only; the message is printed
				// with the prefix and first vignette, and the loop moves on to the next row.
				System.err.println(E.getMessage() + " => " + prefix + ", " + vig1 + ", ");
			}catch (Exception E)
			{
				System.err.println(E.getMessage() + " => " + prefix + ", " + vig1 + ", ");
			}
			filedest = null;
		}
	}
}
