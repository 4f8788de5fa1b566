package softwares.cmm.ramis.organize;

import filesAndFolders.FilesFolders;

import java.io.File;
import java.io.IOException;

import utils.strings.StringToolsImageDV;

public class OrganizeZProjection {
	
	/**
	 * Organize Z-projection files : from a given directory, recursively selects the processed files of a directory '/zproj/' whose name
	 * contains TypeIn, and organizes them in hierarchy based on their name, levels of folders
	 * being residue => center => field => zprojection where residue, center and field are retrieved from the file name.
	 * 
	 * @param SourceFolder : Source folder
	 * @param TypeIn : type of the input images
	 * @param DestinationFolder : destination folder
	 * @throws IOException 
	 */
	public void Execute(File SourceFolder, String TypeIn, File DestinationFolder) throws IOException {
		File[] list = SourceFolder.listFiles();
		String center = null, field = null, name = null, residue = null, tmp1 = null, tmp2 = null, tmp3 = null;
		File destfolder = null;
		if (!DestinationFolder.exists())
			DestinationFolder.mkdir();
		if(!SourceFolder.isDirectory()) throw new IllegalArgumentException("SourceFolder is not a directory.");
		System.out.flush();
		if(!DestinationFolder.exists())
			System.out.println("Souci...");
		System.out.flush();
		for(int i=0; i<list.length;i++) {
			if(list[i].isDirectory()) 
				Execute(list[i].getAbsoluteFile(), TypeIn, DestinationFolder);
			else if ( UtilTools.isProcessed(list[i].getName()) && list[i].getName().contains(TypeIn) && list[i].getAbsolutePath().contains("/zproj/")) { 
				name = StringToolsImageDV.FindName(list[i].getName());//get the name of the file without the extension
				// Drops the first 4 characters. Worked example: "abcd12_03_05_x" gives tmp1
				// "12_03_05_x", then residue "12", center "03" and field "05".
				tmp1 = name.substring(4);
				residue = CutInt(tmp1);
				// The +1 skips the one separator that follows each number.
				tmp2 = tmp1.substring(residue.length() + 1);
				center = CutInt(tmp2);
				tmp3 = tmp2.substring(center.length() + 1);
				// CutInt returns null if the remaining text is all digits, e.g. "05", so the field
				// number must be followed by another character. Otherwise the next lines that use
				// field get "null" in the path.
				field = CutInt(tmp3);
				destfolder = null;
				destfolder = new File(DestinationFolder.getAbsoluteFile() + "/" + residue + "/Center_" + center + "/Field_" + field + "/zprojection");
				if(!destfolder.exists())
					destfolder.mkdirs();
				FilesFolders.CopyFile(list[i].getAbsoluteFile(), destfolder);
				tmp3 = tmp2 = tmp1 = residue = center = field = name = null;
			}
		}
	}

	// Returns the leading digits, or null if the text is made of digits only.
	private String CutInt(String text) {
		 int i=0;
		 while(i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9')
			 i++;
		 if(i==text.length())
			 return null;
		 return text.substring(0, i);
	}
}
