package softwares.cmm.ramis.organize;

import filesAndFolders.FilesFolders;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import utils.times.Chronometer;

/**
 * Copies a RAMIS tree to a destination, skipping the folders whose name contains a keyword and deleting the _00 images.
 */
public class CleanAndSave {

	
	/** Number of errors. */
	private int nbErrors = -1;
	
	
	/**
	 * Copy each "AIM_00" file, and each field of the "AIM_00" Lame / Center directories, to dest.
	 * @param RAMIS	The overall photo.processing root directory
	 * @param dest	The destination directory
	 * @param keywords	Folders whose name contains one of these keywords are not copied
	 * @param Chrono	Optional chronometer
	 */
	public void Launch(File RAMIS, File dest, List<String> keywords, Chronometer Chrono) {

		// ----------------------------------------------------------------------------------------
		// Test RAMIS
		if(!RAMIS.isDirectory())	throw new IllegalArgumentException("This file is not a directory.");

		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] listLames = RAMIS.listFiles();

		// ----------------------------------------------------------------------------------------
		// Chrono start
		// ----------------------------------------------------------------------------------------
		int marker = 0;
		if(Chrono != null) {
			System.out.print("Clean and Save... ");
			marker = Chrono.NewMarker();
		}


		// ----------------------------------------------------------------------------------------
		// Create the ".../dest" folder if it does not exist
		if(!dest.exists())	dest.mkdirs();

		
		// ----------------------------------------------------------------------------------------
		// Counters
		nbErrors = 0;
		File current;

		for(int l=0; l<listLames.length; l++) {

			// Discriminate "AIM_00" entries
			if(listLames[l].getName().contains("AIM_00"))	{
				if(listLames[l].isFile()) {
	
					// An "AIM_00" plain file is copied directly into dest, next to the Lame
					// copies.
					FilesFolders.CopyFile(listLames[l], dest);
	
				} else {
	
					File[] listCenters = listLames[l].listFiles();
			
					for(int c=0; c<listCenters.length; c++) {
	
						// Discriminate ".../Center_xx/" directories
						if(listCenters[c].isDirectory() && listCenters[c].getName().contains("Center_")) {
	
							File[] listFields = listCenters[c].listFiles();
	
							for(int f=0; f<listFields.length; f++)
								if(listFields[f].isDirectory()  && listFields[f].getName().contains("Field_")) {
	
									File[] listFolders = listFields[f].listFiles();
									// The field path is created even when none of its folders are
									// copied, so empty fields still appear in dest.
									current = new File(dest.getAbsolutePath() + "/" + listLames[l].getName() + "/" + listCenters[c].getName() + "/" + listFields[f].getName());

									if(!current.exists()) current.mkdirs();				
									for(int i=0; i<listFolders.length; i++)
										if(listFolders[i].isDirectory() && !ToDelete(listFolders[i].getName(), keywords))
											if(!FilesFolders.CopyFolder(listFolders[i], current))
												System.err.println(++nbErrors + " - Copy failed");
	
									// Delete the _00 images of the copy
									FilesFolders.FindAndDelete(current, 0, "_00.");
									current = null;
	
								}
	
							listFields = null;
						}
					}
					listCenters = null;
	
				}
			}
	
		}
		
		
		// ----------------------------------------------------------------------------------------
		// Chrono stop
		// ----------------------------------------------------------------------------------------
		if(Chrono != null) {
			System.out.println("done " + Chrono.getTimeSinceMarker(marker));
			Chrono.FreeMarker(marker);
		}

		
		// ----------------------------------------------------------------------------------------
		// End
		listLames = null;

		System.err.println("Program finished with " + nbErrors + " error(s)/exception(s).");

	}
	
	
	/**
	 * Returns true if the name contains any keyword, matched as a substring and case-sensitively.
	 * An empty list never excludes a folder.
	 */
	private boolean ToDelete(String name, List<String> keywords) {
		Iterator<String> iter = keywords.iterator();
		while (iter.hasNext()) 
			if(name.contains(iter.next()))
				return true;

		return false;
	}

}
