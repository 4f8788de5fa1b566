/*
 * Walks a folder tree, converting each image of the requested input type into a destination
 * hierarchy built from fields parsed out of its file name. Text files are copied as they are.
 * Subfolders are handled by recursion with the same destination root, so the source layout is
 * flattened into residue/Center/Field/Marker folders. The converter instance is shared by every
 * recursive call.
 */
package softwares.cmm.ramis.organize.ramis06;

import filesAndFolders.FilesFolders;

import images.ImageFileConverter;

import java.io.File;
import java.io.IOException;

import softwares.cmm.ramis.organize.UtilTools;

import utils.strings.StringToolsImageDV;

public class OrganiseImages
{
	private ImageFileConverter convert = new ImageFileConverter();

	public void Execute(File SourceFolder, String TypeIn, File DestinationFolder,
						int TypeOut)
	throws IOException
	{
		// Initialisation
		File[] list = SourceFolder.listFiles();
		String center = null, cutz = null, field = null, marker = null,
			name = null, residue = null, tmp1 = null, tmp2 = null, tmp3 = null;
		File destfolder = null;
		if (!DestinationFolder.exists())
			DestinationFolder.mkdir();

		if (!SourceFolder.isDirectory())
			throw new IOException("SourceFolder is not a directory.");

		// Only files for which isProcessed returns false are converted; txt files from any depth
		// are copied into the root of DestinationFolder.
		for (int i = 0; i < list.length; i++)
		{
			// Récursivité
			if (list[i].isDirectory())
				Execute(list[i].getAbsoluteFile(), TypeIn, DestinationFolder,
						TypeOut);
			// Si fichier ayant le type recherché alors conversion et copie
			else if (StringToolsImageDV.FindExtension(list[i].getName()) != null
					&& StringToolsImageDV.FindExtension(list[i].getName()
						).equalsIgnoreCase(TypeIn)
					&& !UtilTools.isProcessed(list[i].getName()))
			{
				// Name parsing, traced: name "S12_03_07_c01_z5" gives cutz "S12_03_07_c01", marker
				// "c" (third character from the end), tmp1 "S12_03_07", field "07", center "03"
				// and residue "S12".
				name = StringToolsImageDV.FindName(list[i].getName());
				cutz = CutZ(name);
				marker = String.valueOf(cutz.charAt(cutz.length()-3));
				tmp1 = cutz.substring(0, cutz.length() - 4);
				tmp2 = CutInt(tmp1);
				field = tmp1.substring(tmp2.length()+1, tmp1.length());
				tmp3 = CutInt(tmp2);
				center = tmp1.substring(tmp3.length()+1, tmp2.length());
				residue = tmp1.substring(0, tmp3.length());
				// Creation du répertoire s'il n'existe pas
				destfolder = new File(DestinationFolder.getAbsoluteFile()
					+ "/" + residue + "/Center_" + center + "/Field_" +
					field + "/Marker_" + marker + "/");
				if (!destfolder.exists())
					destfolder.mkdirs();
				// Conversion dans le répertoire voulu
				convert.Convert(list[i].getAbsolutePath(), destfolder.
						getAbsolutePath(), TypeOut);
				tmp3 = null;
				tmp2 = null;
				tmp1 = null;
				center = null;
				field = null;
				marker = null;
				cutz = null;
				name = null;
				residue = null;
			}
			else if (StringToolsImageDV.FindExtension(list[i].getName()) != null
						&& StringToolsImageDV.FindExtension(list[i].getName()
							).equalsIgnoreCase("txt"))
			{
				FilesFolders.CopyFile(new File(SourceFolder.getAbsolutePath()
					+ "/" + list[i].getName()), DestinationFolder);
			}
		}
	}

	/**
	 * Returns the text before the last underscore, or null when the name has none.
	 */
	private String CutZ(String name)
	{
		int i;
		for (i = name.length() - 1; i >= 0 && name.charAt(i) != '_'; i--) ;
		if (i < 0)
			return null;
		return name.substring(0, i);
	}

	/**
	 * Drops the trailing digits and the one character just before them, so "S12_03" gives "S12";
	 * returns null when every character is a digit.
	 */
	private String CutInt(String text)
	{
		int i;
		for (i = text.length() - 1; i >= 0 && text.charAt(i) >= '0'
				&& text.charAt(i) <= '9'; i--);
		if (i < 0)
			return null;
		return text.substring(0, i);
	}
}
