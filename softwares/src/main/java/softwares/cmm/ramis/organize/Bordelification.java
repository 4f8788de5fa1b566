package softwares.cmm.ramis.organize;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Converts the DNA, microtubules, centrosomes and centromeres images of a RAMIS tree into .tif files in a common output directory.
 */
public class Bordelification {

	
	/** Number of errors. */
	private int nbErrors = -1;
	
	
	/**
	 * Call each .compute(Field) on each field of each Lame / Center directory.
	 * @param RAMIS	The overall photo.processing root directory
	 * @param DirOut The common output directory
	 */
	public void Compute(File RAMIS, File DirOut) {
		// ----------------------------------------------------------------------------------------
		// Test RAMIS
		if(!RAMIS.isDirectory())	throw new IllegalArgumentException("This file is not a directory.");


		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] listLames = RAMIS.listFiles();
		File[] listCenters = null;
		File[] listFields = null;


		// ----------------------------------------------------------------------------------------
		// Counters
		nbErrors = 0;

		for(int l=0; l<listLames.length; l++) {

			// Discriminate Lame directories
			if(listLames[l].isDirectory()) {
				listCenters = listLames[l].listFiles();
			
				for(int c=0; c<listCenters.length; c++) {

					// Discriminate Center directories
					if(listCenters[c].isDirectory()) {
						listFields = listCenters[c].listFiles();
					
						for(int f=0; f<listFields.length; f++) {

							// Discriminate Field directories
							if(listFields[f].isDirectory())
								Compute(listFields[f], listLames[l].getName(), listCenters[c].getName(), DirOut);
							
						}
						listFields = null;
					}
				}
				listCenters = null;
			}
			
		}
		listLames = null;

		// ----------------------------------------------------------------------------------------
		// End
		System.err.println("Program finished with " + nbErrors + " error(s)/exception(s).");
	}
	
	
	/**
	 * Call each .compute(Field) on each field of each Center directory of a lame.
	 * @param RAMIS	The lame directory
	 * @param DirOut The common output directory
	 * @param Lame The dedicated lame
	 */
	public void Compute(File RAMIS, String Lame, File DirOut) {
		// ----------------------------------------------------------------------------------------
		// Test RAMIS
		if(!RAMIS.isDirectory())	throw new IllegalArgumentException("This file is not a directory.");


		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] listCenters = null;
		File[] listFields = null;


		// ----------------------------------------------------------------------------------------
		// Counters
		nbErrors = 0;


		// Center directories
		listCenters = RAMIS.listFiles();
		
		for(int c=0; c<listCenters.length; c++) {

			// Discriminate Center directories
			if(listCenters[c].isDirectory()) {
				listFields = listCenters[c].listFiles();
			
				for(int f=0; f<listFields.length; f++) {

					// Discriminate Field directories
					if(listFields[f].isDirectory())
						Compute(listFields[f], Lame, listCenters[c].getName(), DirOut);
					
				}
				listFields = null;
			}
		}
		listCenters = null;

		// ----------------------------------------------------------------------------------------
		// End
		System.err.println("Program finished with " + nbErrors + " error(s)/exception(s).");
	}


	/**
	 * Call each .compute(Field) on each field of a Center directory.
	 * @param RAMIS	The center directory
	 * @param DirOut The common output directory
	 * @param Lame The dedicated lame
	 * @param Center The dedicated center
	 */
	public void ComputeLame(File RAMIS, String Lame, String Center, File DirOut) {
		// ----------------------------------------------------------------------------------------
		// Test RAMIS
		if(!RAMIS.isDirectory())	throw new IllegalArgumentException("This file is not a directory.");


		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] listFields = RAMIS.listFiles();

		// ----------------------------------------------------------------------------------------
		// Counters
		nbErrors = 0;

		for(int f=0; f<listFields.length; f++) {

			// Discriminate Field directories
			if(listFields[f].isDirectory())
				Compute(listFields[f], Lame, Center, DirOut);

		}
		listFields = null;

		// ----------------------------------------------------------------------------------------
		// End
		System.err.println("Program finished with " + nbErrors + " error(s)/exception(s).");
	}


	/**
	 * Convert the DNA, microtubules, centrosomes and centromeres images of a field into the directory OUT.<br/>
	 * @param Field 	The Field folder
	 * @param Lame 
	 * @param Center 
	 * @param DirOut 
	 */
	private void Compute(File Field, String Lame, String Center, File DirOut) {
		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] list = null;

		System.out.println(Lame + " " + Center + " " + Field.getName());
		
		// ----------------------------------------------------------------------------------------
		// DNA
		list = new File(Field.getAbsolutePath() + "/Marker_d_normalized/").listFiles();
		if(list == null)
			System.err.println("Error" + nbErrors++ + " marker d : " + Lame + " " + Center + " " + Field.getName());
		else
			for(int i=0; i<list.length; i++)
				DnaMicrotubules(list[i], DirOut);
		
		
		// ----------------------------------------------------------------------------------------
		// Microtubules
		list = new File(Field.getAbsolutePath() + "/Marker_r_normalized/").listFiles();
		if(list == null)
			System.err.println("Error" + nbErrors++ + " marker r : " + Lame + " " + Center + " " + Field.getName());
		else
			for(int i=0; i<list.length; i++)
				DnaMicrotubules(list[i], DirOut);
		
		
		// ----------------------------------------------------------------------------------------
		// Centrosome
		list = new File(Field.getAbsolutePath() + "/Marker_c/").listFiles();
		// A missing Marker_c folder makes listFiles return null. The field is then counted as one
		// error and the other markers are still processed.
		if(list == null)
			System.err.println("Error" + nbErrors++ + " marker c : " + Lame + " " + Center + " " + Field.getName());
		else {
			for(int i=0; i<list.length; i++)
				if(list[i].getName().contains("_00."))
					CentrosomesCentromeres(list[i].getAbsoluteFile(), DirOut);
		}
		
		
		// ----------------------------------------------------------------------------------------
		// Centromeres
		list = new File(Field.getAbsolutePath() + "/Marker_f/").listFiles();
		if(list == null)
			System.err.println("Error" + nbErrors++ + " marker f : " + Lame + " " + Center + " " + Field.getName());
		else {
			for(int i=0; i<list.length; i++)
				if(list[i].getName().contains("_00."))
					CentrosomesCentromeres(list[i].getAbsoluteFile(), DirOut);
		}

	}
	
	
	
	// =================================================================================================
	// INTERNAL
	// =================================================================================================
	/** 
	 * Internal DNA or microtubules image applying the same transformations.
	 * @param FileIm
	 * @param DirOut
	 */
	private void DnaMicrotubules(File FileIm, File DirOut) {
		try {
			String name = FileIm.getName();
			BufferedImage image = ImageIO.Read(FileIm.getAbsolutePath());
			
			// Drop the "_BgCorrect.png" suffix
			if(name.contains("_BgCorrect"))
				ImageIO.Write(image, DirOut.getAbsolutePath() + "/" + name.substring(0, name.length() - 14) + ".tif", ImageIO.TIF);
			else
				ImageIO.Write(image, DirOut.getAbsolutePath() + "/" + name.substring(0, name.length() - 3) + "tif", ImageIO.TIF);
			
			
		} catch(IOException e) {
			System.err.println("Error " + nbErrors++ + " => IOException: " + e.getMessage());

		} catch(Error E) {
			System.err.println("Error " + nbErrors++ + " => Error: " + E.getMessage());
		}
		
	}
	
	
	
	/**
	 * Centromeres or centrosomes internal image applying the same transformations.
	 * @param file
	 */
	private void CentrosomesCentromeres(File file, File FileOut) {
		try {
			String name = file.getName();
			BufferedImage image = ImageIO.Read(file.getAbsolutePath());

			// The output name keeps everything up to and including the dot. For example,
			// "x_00.png" becomes "x_00.tif".
			ImageIO.Write(image, FileOut.getAbsolutePath() + "/" + name.substring(0, name.length() - 3) + "tif", ImageIO.TIF);
			
			image = null;
			name = null;
			
		} catch(IOException e) {
			System.err.println("Error " + nbErrors++ + " => IOException: " + e.getMessage());

		} catch(Error E) {
			System.err.println("Error " + nbErrors++ + " => Error: " + E.getMessage());
		}
		
	}
	
	
	
	// =================================================================================================
	// EXTRA TOOLS
	// =================================================================================================
	/** 
	 * Transform the .png files of a Folder into .tif files.<br/>
	 * @param Folder
	 * @param DirOut
	 */
	public void ToFuckingTiff(File Folder, File DirOut) {
		
		if(!Folder.isDirectory()) throw new IllegalArgumentException("This file is not a directory.");


		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] list = Folder.listFiles();
		String name = null;
		BufferedImage image = null;

		
		// ----------------------------------------------------------------------------------------
		// Create the .../DirOut Folder if it does not exist
		if(!DirOut.exists())
			DirOut.mkdirs();

		
		// ----------------------------------------------------------------------------------------
		// Loop
		nbErrors = 0;
		for(int i=0; i<list.length; i++)
			if(list[i].getName().contains(".png")) {
				try {
					name = list[i].getName();
					image = ImageIO.Read(list[i].getAbsolutePath());

					ImageIO.Write(image, DirOut.getAbsolutePath() + "/" + name.substring(0, name.length() - 3) + "tif", ImageIO.TIF);
					
					image = null;
					name = null;
					
				} catch(IOException e) {
					System.err.println("Error " + nbErrors++ + " => IOException: " + e.getMessage());
		
				} catch(Error E) {
					System.err.println("Error " + nbErrors++ + " => Error: " + E.getMessage());
					
				}
			
			}

		
		// ----------------------------------------------------------------------------------------
		// End
		System.err.println("Program finished with " + nbErrors + " error(s)/exception(s).");
		
	}
	
	
}
