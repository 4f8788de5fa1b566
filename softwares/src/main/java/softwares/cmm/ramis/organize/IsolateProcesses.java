/*
 * Copies chosen parts of a Lame/Center/Field directory tree into a destination, and copies flat
 * PNG files back into that tree. Each Isolate method checks that Lame is a directory, resets the
 * shared error counter, visits each field folder under each center folder and hands it to a
 * private copier. The Z-projection and normalized copiers catch and count each failed copy, so the
 * other image is still tried. Recuperator works the other way, reading lame, center, field and
 * marker from fixed positions in each PNG name. Every public method ends by printing the error
 * count to standard error.
 */
package softwares.cmm.ramis.organize;

import filesAndFolders.FilesFolders;

import java.io.File;

public class IsolateProcesses {

	/**
	 * Shared by all public methods, each of which resets it to 0; -1 only before the first run.
	 * Isolate and IsolateVignettes never raise it, since their copiers catch nothing.
	 */
	private int nbErrors = -1;

	/**
	 * Isolates processes.
	 * @param Lame Lame directory
	 * @param Result the destination of the isolated processes
	 */
	public void Isolate( File Lame, File Result ) {
		if( !Lame.isDirectory() ) throw new IllegalArgumentException("This file is not a directory.");
		File[] listCenters = Lame.listFiles(), listFields = null;
		nbErrors = 0;
		for( int c=0 ; c < listCenters.length ; c++ ) {
			if( listCenters[c].isDirectory() ) {
				listFields = listCenters[c].listFiles();
				for( int f=0 ; f < listFields.length; f++ ) {
					if( listFields[f].isDirectory() ) {
						Copy(listFields[f],Lame.getName(),listCenters[c].getName(),Result);
					}
				}
				listFields = null;
			}
		}
		listCenters = null;
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}
	
	/**
	 * Mirrors the field into Result/Lame/Center/Field and copies only its subfolders whose names
	 * contain one of four keywords; plain files and other folders are skipped.
	 */
	private void Copy( File Field, String Lame, String Center, File Result ) {
		File[] list = Field.listFiles();
		File dir = new File(Result.getAbsolutePath()+"/"+Lame+"/"+Center+"/"+Field.getName()+"/");
		// mkdirs builds the whole Lame/Center/Field chain, so Result need not exist beforehand.
		if( !dir.exists() ) dir.mkdirs();
		for( int i=0 ; i < list.length ; i++ ) {
			if( list[i].isDirectory() && (
					list[i].getName().contains("Informations")
				||  list[i].getName().contains("Vignettes")
				||  list[i].getName().contains("normalized")
				||  list[i].getName().contains("Segmented") ) ) {
				FilesFolders.CopyFolder(list[i].getAbsoluteFile(),dir);
			}
		}
	}
	
	/**
	 * Isolates Z-projections.
	 * @param Lame Lame directory
	 * @param Result the destination of the isolated processes
	 */
	public void IsolateZP( File Lame, File Result ) {
		if( !Lame.isDirectory() ) throw new IllegalArgumentException("This file is not a directory.");
		File[] listCenters = Lame.listFiles(), listFields = null;
		nbErrors = 0;
		// Created here because CopyZP passes Result itself as the target and builds no subfolders.
		if( !Result.exists() ) Result.mkdirs();
		for( int c=0 ; c < listCenters.length ; c++ ) {
			if( listCenters[c].isDirectory() ) {
				listFields = listCenters[c].listFiles();
				for( int f=0 ; f < listFields.length ; f++ ) {
					if( listFields[f].isDirectory() ) {
						CopyZP(listFields[f],Lame.getName(),listCenters[c].getName(),Result);
					}
				}
				listFields = null;
			}
		}
		listCenters = null;
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}

	/**
	 * Result is one flat folder, so images from every field land side by side; the lame, center
	 * and field in each name keep them apart, e.g. L1_01_03_d_meanskelproj.png for
	 * Center_01/Field_03.
	 */
	private void CopyZP( File Field, String Lame, String Center, File Result ) {
		try {
			FilesFolders.CopyFile(new File(Field.getAbsoluteFile()+
					"/ZProjection/"+Lame+"_"+Center.substring(7)+
					"_"+Field.getName().substring(6)+"_d_meanskelproj.png"),Result);
		}
		catch( Error E ) {
			System.err.println("Error "+(nbErrors++)+" => ");
			E.printStackTrace();
		}
		catch( Exception E ) {
			System.err.println("Exception "+(nbErrors++)+" => ");
			E.printStackTrace();
		}
		// Separate try so a missing d image does not stop the r image from being copied.
		try {
			FilesFolders.CopyFile(new File(Field.getAbsoluteFile()+
					"/ZProjection/"+Lame+"_"+Center.substring(7)+
					"_"+Field.getName().substring(6)+"_r_Wskelproj_evol.png"),Result);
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
	
	/**
	 * Isolates normalized marker images.
	 * @param Lame Lame directory
	 * @param Result the destination of the isolated processes
	 */
	public void IsolateNormalized( File Lame, File Result ) {
		if( !Lame.isDirectory() ) throw new IllegalArgumentException("This file is not a directory.");
		File[] listCenters = Lame.listFiles(), listFields = null;
		nbErrors = 0;
		if( !Result.exists() ) Result.mkdirs();
		for( int c=0 ; c < listCenters.length ; c++ ) {
			if( listCenters[c].isDirectory() ) {
				listFields = listCenters[c].listFiles();
				for( int f=0 ; f < listFields.length ; f++ ) {
					if( listFields[f].isDirectory() ) {
						CopyNormalized(listFields[f],Lame.getName(),listCenters[c].getName(),Result);
					}
				}
				listFields = null;
			}
		}
		listCenters = null;
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}

	private void CopyNormalized( File Field, String Lame, String Center, File Result ) {
		try {
			// Reads from the Marker_d_normalized and Marker_r_normalized folders and copies
			// both images flat into Result.
			FilesFolders.CopyFile(new File(Field.getAbsoluteFile()+
					"/Marker_d_normalized/"+Lame+"_"+Center.substring(7)+
					"_"+Field.getName().substring(6)+"_d_00.png"),Result);
		}
		catch( Error E ) {
			System.err.println("Error "+(nbErrors++)+" => ");
			E.printStackTrace();
		}
		catch( Exception E ) {
			System.err.println("Exception "+(nbErrors++)+" => ");
			E.printStackTrace();
		}
		// Unlike the first copy, failures here print only the message, not the stack trace.
		try {
			FilesFolders.CopyFile(new File(Field.getAbsoluteFile()+
					"/Marker_r_normalized/"+Lame+"_"+Center.substring(7)+
					"_"+Field.getName().substring(6)+"_r_00.png"),Result);
		}
		catch( Error E ) {
			System.err.println("Error "+(nbErrors++)+" => Exception: "+E.getMessage());
		}
		catch( Exception E ) {
			System.err.println("Exception "+(nbErrors++)+" => Exception: "+E.getMessage());
		}
	}
	
	/**
	 * Isolates vignettes.
	 * @param Lame Lame directory
	 * @param Result destination directory
	 */
	public void IsolateVignettes( File Lame, File Result ) {
		if( !Lame.isDirectory() ) throw new IllegalArgumentException("This file is not a directory.");
		File[] listCenters = Lame.listFiles(), listFields = null;
		nbErrors = 0;
		for( int c=0 ; c < listCenters.length ; c++ ) {
			if( listCenters[c].isDirectory() ) {
				listFields = listCenters[c].listFiles();
				for( int f=0 ; f < listFields.length; f++ ) {
					if( listFields[f].isDirectory() ) {
						CopyVignettes(listFields[f],Lame.getName(),listCenters[c].getName(),Result);
					}
				}
				listFields = null;
			}
		}
		listCenters = null;
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}
	
	/**
	 * Same walk as Copy, but keeps only the Informations and Vignettes subfolders.
	 */
	private void CopyVignettes( File Field, String Lame, String Center, File Result ) {
		File[] list = Field.listFiles();
		File dir = new File(Result.getAbsolutePath()+"/"+Lame+"/"+Center+"/"+Field.getName()+"/");
		if( !dir.exists() ) dir.mkdirs();
		for( int i=0 ; i < list.length ; i++ ) {
			if( list[i].isDirectory() && (
					list[i].getName().contains("Informations")
				||  list[i].getName().contains("Vignettes") ) ) {
				FilesFolders.CopyFolder(list[i].getAbsoluteFile(),dir);
			}
		}
	}
	
	/**
	 * Copies the PNG files of a folder back into the ZProjection and Marker folders of the
	 * source hierarchy, the copy in the Marker folder being renamed to *_00.png.
	 * @param Folder folder containing the PNG files
	 * @param Source root of the Lame/Center/Field hierarchy
	 */
	public void Recuperator( File Folder, File Source ) {
		if( !Folder.isDirectory() ) throw new IllegalArgumentException("This file is not a directory.");
		File[] list = Folder.listFiles();
		nbErrors = 0;
		File tmp = null;
		String Name = null, Lame = null, Center = null, Field = null, Marker = null;
		for( int i=0 ; i < list.length ; i++ ) {
			// Any name containing ".png" anywhere is taken, not only names ending in it.
			if( list[i].getName().contains(".png") ) {
				Name = list[i].getName();
				// Parts are read at fixed offsets, so names must look like an 8-character lame,
				// then a 2-character center, a 2-character field and a 1-character marker, each
				// after an underscore: ABCDEFGH_01_03_d_x.png gives ABCDEFGH, 01, 03 and d. These
				// calls sit outside the try, so a name shorter than 16 characters throws out of
				// the method.
				Lame = Name.substring(0,8);
				Center = Name.substring(9,11);
				Field = Name.substring(12,14);
				Marker = Name.substring(15,16);
				try {
					tmp = new File(Source.getAbsolutePath()+"/"+Lame+"/Center_"+Center+"/Field_"+Field+"/ZProjection/");
					// The ZProjection copy is left as is; the rename below expects the Marker copy
					// to sit under the original name.
					FilesFolders.CopyFile(list[i].getAbsoluteFile(),tmp);
					tmp = null;
					tmp = new File(Source.getAbsolutePath()+"/"+Lame+"/Center_"+Center+"/Field_"+Field+"/Marker_"+Marker+"/");
					FilesFolders.CopyFile(list[i].getAbsoluteFile(),tmp);
					tmp = null;
					tmp = new File(Source.getAbsolutePath()+"/"+Lame+"/Center_"+Center+"/Field_"+Field+"/Marker_"+Marker+"/"+Name);
					// renameTo reports failure by returning false, not by throwing, so it never
					// reaches the catch blocks; the example becomes ABCDEFGH_01_03_d_00.png.
					tmp.renameTo(new File(Source.getAbsolutePath()+"/"+Lame+"/Center_"+Center+"/Field_"+Field+"/Marker_"+Marker+"/"+
					Lame+"_"+Center+"_"+Field+"_"+Marker+"_00.png"));
					tmp = null;
				}
				catch( Error E ) {
					// Uses print, unlike the other methods, so the stack trace follows on the same
					// line.
					System.err.print("Error "+(nbErrors++)+" => ");
					E.printStackTrace();
				}
				catch( Exception E ) {
					System.err.print("Exception "+(nbErrors++)+" => ");
					E.printStackTrace();
				}
				Name = Lame = Center = Field = Marker = null;
			}
		}
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}

}
