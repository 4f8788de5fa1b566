package softwares.cmm.ramis.organize;

import filesAndFolders.FilesFolders;

import images.ImageFileConverter;

import java.io.File;
import java.io.IOException;

import utils.strings.StringToolsImageDV;

public class OrganizeImages {

	private ImageFileConverter convert = new ImageFileConverter();

	/**
	 * Public and never reset here: once the Recuperator file has been seen, every later file is
	 * processed in this directory, in deeper ones reached after it, and on later calls of Execute.
	 */
	public boolean Work = false;
	
	/**
	 * Organize images files : from a given directory, recursively selects image files and organizes them in hierarchy based on their name.
	 * Nothing is processed until a file named as Recuperator has been met. Then all the non processed files with a given extension
	 * are selected and their name is found : this name is given as follow : name.extension. The extension is removed.
	 * The Z part is removed, then the marker is retrieved as the last character.
	 * The field is retrieved, then the center and the residue. All are based on moving from right to left on the name of the file.
	 * Each image is converted into the hierarchy :
	 * => residue => Center_center => Field_field => Marker_marker.
	 * The text files met are copied to the destination folder.
	 * 
	 * @param SourceFolder : Source folder
	 * @param TypeIn : type of the input images
	 * @param DestinationFolder : destination folder
	 * @param TypeOut : type of the output images
	 * @param Recuperator : name of the file from which the processing starts
	 * @throws IOException 
	 */
	public void Execute(File SourceFolder, String TypeIn, File DestinationFolder, int TypeOut, String Recuperator) throws IOException {
		File[] list = SourceFolder.listFiles();
		String center = null, cutz = null, field = null, marker = null, name = null, residue = null, tmp1 = null, tmp2 = null, tmp3 = null;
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
				Execute(list[i].getAbsoluteFile(), TypeIn, DestinationFolder, TypeOut, Recuperator);
			else if( !Work && list[i].getName().equalsIgnoreCase(Recuperator)) {
				Work = true;
			}
			else if ( Work && StringToolsImageDV.FindExtension(list[i].getName()) != null && StringToolsImageDV.FindExtension(list[i].getName()).equalsIgnoreCase(TypeIn) && !UtilTools.isProcessed(list[i].getName())) { 
				try {
					name = StringToolsImageDV.FindName(list[i].getName());//get the name of the file without the extension
					// Worked example: "Abc_03_12_d_z05" gives cutz "Abc_03_12_d" and marker "d".
					// tmp1 is "Abc_03_12", giving field "12", center "03" and residue "Abc".
					cutz = CutZ(name);//remove the Z value
					marker = String.valueOf(cutz.charAt(cutz.length() - 1));//get the marker					
					// Assumes a single character separates the marker from the field, e.g. '_'.
					tmp1 = cutz.substring(0, cutz.length() - 2);//remove _ and the marker
					tmp2 = CutInt(tmp1);
					field = tmp1.substring(tmp2.length() + 1, tmp1.length());//get the field
					tmp3 = CutInt(tmp2);
					center = tmp1.substring(tmp3.length() + 1, tmp2.length());//get the center
					residue = tmp1.substring(0, tmp3.length());//get the residue
					destfolder = null;
					destfolder = new File(DestinationFolder.getAbsoluteFile() + "/" + residue + "/Center_" + center + "/Field_" + field + "/Marker_" + marker + "/");
					if(!destfolder.exists())
						destfolder.mkdirs();
					convert.ConvertFrom16BitsSpecial(list[i].getAbsolutePath(), destfolder.getAbsolutePath(), TypeOut);
					tmp3 = tmp2 = tmp1 = residue = center = field = marker = cutz = name = null;
				}
				catch( Exception E ) { E.printStackTrace(); } catch( Error E ) { E.printStackTrace(); }
			}
			else if(Work && StringToolsImageDV.FindExtension(list[i].getName()) != null && StringToolsImageDV.FindExtension(list[i].getName()).equalsIgnoreCase("txt")) {
				// Text files are copied into the destination root, not into the hierarchy.
				FilesFolders.CopyFile(list[i].getAbsoluteFile(), DestinationFolder);
			}
		}
	}

	private String CutZ(String name) {
		 int i=name.length()-1;
		 while(i >= 0 && name.charAt(i) != '_')
			 i--;
		 if(i < 0)
			 return null;
		 return name.substring(0, i);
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
