package softwares.cmm.ramis.organize;

import java.io.File;
import java.util.Arrays;

import filesAndFolders.FilesFolders;

/**
 * Shifts the image numbers of the "_normalized" folders of a RAMIS tree by one.
 */
public class CorrectNormalizedCounter {

	
	/** Number of errors. */
	private int nbErrors = -1;
	

	/**
	 * Decrease by one the image numbers of every "_normalized" folder (except the _00 images).
	 * @param RAMIS
	 */
	public void CorrectUp(File RAMIS) {

		// ----------------------------------------------------------------------------------------
		// Test RAMIS
		if(!RAMIS.isDirectory())	throw new IllegalArgumentException("This file is not a directory.");


		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] listCenters = RAMIS.listFiles();
		File[] listFields = null;
		File[] listFolders = null;


		// ----------------------------------------------------------------------------------------
		// Counters
		nbErrors = 0;

		for(int c=0; c<listCenters.length; c++) {

			// Discriminate ".../Center_xx/" directories
			if(listCenters[c].isDirectory()) {
				listFields = listCenters[c].listFiles();

				for(int f=0; f<listFields.length; f++) {

					// Discriminate ".../Field_yy/" directories
					if(listFields[f].isDirectory()) {
						listFolders = listFields[f].listFiles();
						for(int r=0; r<listFolders.length; r++)
							// Discriminate ".../Marker_?_normalized/" directories
							if(listFolders[r].isDirectory() && listFolders[r].getName().contains("_normalized"))
								ProcessUp(listFolders[r]);
					}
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
	 * Rename the .png images of a folder with their number decreased by one.
	 * @param Folder
	 */
	private void ProcessUp(File Folder) {
		
		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] listImages = Folder.listFiles();
		String name = null;
		String newname = null;
		String number = null;
		String prefixe = null;
		String temp = null;

		// ----------------------------------------------------------------------------------------
		// Rename loop
		int num;
		// Shorter names first, then by name: the numbers come in ascending order, so each target
		// name is freed before an image is renamed to it.
		Arrays.sort(listImages, FilesFolders.ComparatorLength());
		for(int i=0; i<listImages.length; i++)
			if(listImages[i].isFile() && listImages[i].getName().contains(".png")) {

				name = listImages[i].getName();

				// Do nothing if first number
				if(!name.contains("_00.png")) {

					// Compute new name
					temp = name.substring(0, name.length() - 14);
					number = temp.substring(temp.length() - 2);
					num = Integer.parseInt(number);
					prefixe = temp.substring(0, temp.length() - 2);
					
					// Numbers below 10 are padded to two digits, so 10 becomes "09". Numbers of
					// 101 or more produce three digits.
					newname = prefixe + ((num - 1 < 10) ? "0" : "") + (num - 1) + "_BgCorrect.png";

					// Rename
					if(!listImages[i].renameTo(new File(listImages[i].getParent() + "/" + newname))) {
						System.err.println("Error " + nbErrors++ + ": " + listImages[i].getName());
					}

				}
				number = null;
				prefixe = null;
				temp = null;
				name = null;

			}

	}
	
	
	/**
	 * Increase by one the image numbers of every "_normalized" folder.
	 * @param RAMIS
	 */
	public void CorrectDown(File RAMIS) {

		// ----------------------------------------------------------------------------------------
		// Test RAMIS
		if(!RAMIS.isDirectory())	throw new IllegalArgumentException("This file is not a directory.");


		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] listCenters = RAMIS.listFiles();
		File[] listFields = null;
		File[] listFolders = null;


		// ----------------------------------------------------------------------------------------
		// Counters
		nbErrors = 0;

		for(int c=0; c<listCenters.length; c++) {

			// Discriminate ".../Center_xx/" directories
			if(listCenters[c].isDirectory()) {
				listFields = listCenters[c].listFiles();

				for(int f=0; f<listFields.length; f++) {

					// Discriminate ".../Field_yy/" directories
					if(listFields[f].isDirectory()) {
						listFolders = listFields[f].listFiles();
						for(int r=0; r<listFolders.length; r++)
							// Discriminate ".../Marker_?_normalized/" directories
							if(listFolders[r].isDirectory() && listFolders[r].getName().contains("_normalized"))
								ProcessDown(listFolders[r]);
					}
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
	 * Increase by one the image numbers of every "_normalized" folder of a single center.
	 * @param Center
	 */
	public void CorrectDownCenter(File Center) {

		// ----------------------------------------------------------------------------------------
		// Test Center
		if(!Center.isDirectory())	throw new IllegalArgumentException("This file is not a directory.");


		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] listFields = Center.listFiles();
		File[] listFolders = null;


		// ----------------------------------------------------------------------------------------
		// Counters
		nbErrors = 0;


		for(int f=0; f<listFields.length; f++) {

			// Discriminate ".../Field_yy/" directories
			if(listFields[f].isDirectory()) {
				listFolders = listFields[f].listFiles();
				for(int r=0; r<listFolders.length; r++)
					// Discriminate ".../Marker_?_normalized/" directories
					if(listFolders[r].isDirectory() && listFolders[r].getName().contains("_normalized"))
						ProcessDown(listFolders[r]);
			}

		}
		listFields = null;

		// ----------------------------------------------------------------------------------------
		// End
		System.err.println("Program finished with " + nbErrors + " error(s)/exception(s).");

	}


	/**
	 * Rename the .png images of a folder with their number increased by one.
	 * @param Folder
	 */
	private void ProcessDown(File Folder) {

		// ----------------------------------------------------------------------------------------
		// Annex objects
		File[] listImages = Folder.listFiles();
		String name = null;
		String newname = null;
		String number = null;
		String prefixe = null;
		String temp = null;

		// ----------------------------------------------------------------------------------------
		// Rename loop
		int num;
		// Unlike ProcessUp, _00 images are shifted too, so _00 becomes _01.
		// Descending numbers, so each target name is freed before an image is renamed to it.
		Arrays.sort(listImages, FilesFolders.ComparatorLength().reversed());
		for(int i=0; i<listImages.length; i++)
			if(listImages[i].isFile() && listImages[i].getName().contains(".png")) {

				name = listImages[i].getName();

				// Compute new name
				temp = name.substring(0, name.length() - 14);
				number = temp.substring(temp.length() - 2);
				num = Integer.parseInt(number);
				prefixe = temp.substring(0, temp.length() - 2);

				// For example, "m_09_BgCorrect.png" becomes "m_10_BgCorrect.png". From 99 the
				// result has three digits.
				newname = prefixe + ((num + 1 < 10) ? "0" : "") + (num + 1) + "_BgCorrect.png";

				// Rename
				if(!listImages[i].renameTo(new File(listImages[i].getParent() + "/" + newname))) {
					System.err.println("Error " + nbErrors++ + ": " + listImages[i].getName());
				}

				number = null;
				prefixe = null;
				temp = null;
				name = null;

			}

	}

	
}
