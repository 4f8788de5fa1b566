/*
 * Walks a Lame directory's center subfolders and their field subfolders, and for each field copies
 * two Z-projection images from its ZProjection folder into its Marker_d and Marker_r folders under
 * *_00.png names. Recuperator drives the walk and resets the error counter; CopyAndRename counts
 * and reports each failed copy, then moves on.
 */
package softwares.cmm.ramis.organize;

import filesAndFolders.FilesFolders;

import java.io.File;

public class Creator_00 {

	/**
	 * Error count of the last run; -1 until Recuperator first runs, then reset to 0 at its start.
	 */
	private int nbErrors = -1;
	
	public void Recuperator(File Lame) {
		if( !Lame.isDirectory() ) throw new IllegalArgumentException("This file is not a directory.");
		File[] listCenters = Lame.listFiles(), listFields = null;
		nbErrors = 0;
		for( int c=0 ; c < listCenters.length ; c++ ) {
			if( listCenters[c].isDirectory() ) {
				listFields = listCenters[c].listFiles();
				for( int f=0 ; f < listFields.length ; f++ ) {
					if( listFields[f].isDirectory() ) {
						CopyAndRename(listFields[f],Lame.getName(),listCenters[c].getName());
					}
				}
			listFields = null;
			}
		}
		listCenters = null;
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}
	
	private void CopyAndRename( File Field, String Lame, String Center ) {
		File Result = null;
		try {
			// substring(7) and substring(6) drop the "Center_" and "Field_" prefixes, so lame L1
			// with Center_01/Field_03 gives L1_01_03_d_00.png.
			Result = new File(Field.getAbsolutePath()+"/Marker_d/"+Lame+"_"+Center.substring(7)+
					"_"+Field.getName().substring(6)+"_d_00.png");
			FilesFolders.CopyFile(new File(Field.getAbsoluteFile()+"/ZProjection/"+Lame+"_"+Center.substring(7)+
					"_"+Field.getName().substring(6)+"_d_meanskelproj.png"),Result);
			Result = null;
		}
		catch( Error E ) {
			// The post-increment prints the count before this error, so the first one is numbered
			// 0.
			System.err.println("Error "+(nbErrors++)+" => ");
			E.printStackTrace();
		}
		catch( Exception E ) {
			System.err.println("Exception "+(nbErrors++)+" => ");
			E.printStackTrace();
		}
		try {
			Result = new File(Field.getAbsolutePath()+"/Marker_r/"+Lame+"_"+Center.substring(7)+
					"_"+Field.getName().substring(6)+"_r_00.png");
			FilesFolders.CopyFile(new File(Field.getAbsoluteFile()+"/ZProjection/"+Lame+"_"+Center.substring(7)+
					"_"+Field.getName().substring(6)+"_r_Wskelproj_evol.png"),Result);
			Result = null;
		}
		catch( Error E ) {
			System.err.println("Error "+(nbErrors++)+" => ");
			E.printStackTrace();
		}
		catch( Exception E ) {
			System.err.println("Exception "+(nbErrors++)+" => ");
			E.printStackTrace();
		}
	}
}
