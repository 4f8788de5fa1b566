package softwares.cmm.ramis.organize;

import filesAndFolders.FilesFolders;

import java.io.File;
import java.io.IOException;

import utils.strings.StringToolsImageDV;

public class OrganizeImageBackground {

	/**
	 * Organize background corrected image files : from a given directory, recursively selects the files with a given extension
	 * whose name contains "BgCorrect", and organizes them in a hierarchy based on their name. The extension is removed, then the
	 * two last '_' separated parts and the two last characters. The field, the center and the residue are then retrieved by
	 * moving from right to left on the name of the file. Each file is copied to residue/Center_center/Field_field/normalized/.
	 * 
	 * @param SourceFolder : Source folder
	 * @param TypeIn : type of the input images
	 * @param DestinationFolder : destination folder
	 * @throws IOException 
	 */
	public void Execute(File SourceFolder, String TypeIn, File DestinationFolder) throws IOException {
		File[] list = SourceFolder.listFiles();
		String center = null, cutstr1 = null, cutstr2 = null, field = null, name = null, residue = null, tmp1 = null, tmp2 = null, tmp3 = null;
		File destfolder = null;
		if (!DestinationFolder.exists())
			DestinationFolder.mkdir();
		// listFiles has already run, but list is only read after this check, so a non-directory
		// fails here and not with a null list.
		if(!SourceFolder.isDirectory()) throw new IllegalArgumentException("SourceFolder is not a directory.");
		for(int i=0; i<list.length;i++) {
			if(list[i].isDirectory()) 
				Execute(list[i].getAbsoluteFile(), TypeIn, DestinationFolder);					
			else if(StringToolsImageDV.FindExtension(list[i].getName()) != null && StringToolsImageDV.FindExtension(list[i].getName()).equalsIgnoreCase(TypeIn) && list[i].getName().contains("BgCorrect")) { 					
					// FindName cuts at the first '.', so "a.b.tif" gives "a". A name with no dot
					// gives null and the next step throws.
					name = FindName(list[i].getName());//get the name of the file without the extension
					cutstr1 = CutString(name);//remove the last '_' part
					cutstr2 = CutString(cutstr1);//remove the next '_' part
					// Worked example: "Abc_03_12xx_p_q" becomes "Abc_03_12xx_p", then
					// "Abc_03_12xx", then tmp1 "Abc_03_12". tmp2 is "Abc_03" and field "12". tmp3
					// is "Abc", center "03" and residue "Abc".
					tmp1 = cutstr2.substring(0, cutstr2.length() - 2);//remove the two last characters
					// CutInt returns null if the text is made only of digits, so each part must be
					// preceded by a non-digit separator.
					tmp2 = CutInt(tmp1);
					field = tmp1.substring(tmp2.length() + 1, tmp1.length());//get the field
					tmp3 = CutInt(tmp2);
					center = tmp1.substring(tmp3.length() + 1, tmp2.length());//get the center
					residue = tmp1.substring(0, tmp3.length());//get the residue
					destfolder = null;
					destfolder = new File(DestinationFolder.getAbsoluteFile() + "/" + residue + "/Center_" + center + "/Field_" + field + "/normalized/");
					if(!destfolder.exists())
						destfolder.mkdirs();
					// The copy is always saved with a .png suffix whatever TypeIn is.
					FilesFolders.CopyFile(list[i], new File(destfolder.getAbsolutePath() + "/" + name + "_BgCorrect.png"));
					center = cutstr1 = cutstr2 = field = name = residue = tmp1 = tmp2 = tmp3 = null;
			}			
		}		
	}

	private String FindName(String text) {
		 int i = 0;
		 while(i < text.length() && text.charAt(i) != '.')
			 i++;
		 if(i == text.length())
			 return null;
		 return text.substring(0, i);
	}

	private String CutString(String text) {
		 int i=text.length()-1;
		 while(i >= 0 && text.charAt(i) != '_')
			 i--;
		 if(i < 0)
			 return null;
		 return text.substring(0, i);
	}

	// Removes the trailing digits and the character just before them.
	private String CutInt(String text) {
		 int i=text.length()-1;
		 while(i >= 0 && text.charAt(i) >= '0' && text.charAt(i) <= '9')
			 i--;
		 if(i < 0)
			 return null;
		 return text.substring(0, i);
	}
}
