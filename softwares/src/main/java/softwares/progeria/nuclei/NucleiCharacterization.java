package softwares.progeria.nuclei;

import filesAndFolders.FichiersDossiersIHM;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

import morphology.granulometry.Granulometry;

/**
 * Class on processing which characterized the nuclei.
 * 
 */
public class NucleiCharacterization {

	/**
	 * Name of the file currently processed
	 */
	private String FichierCourant = null;
	/**Output stream of the statistics file*/
	private DataOutputStream Sortie = null;
	/**Folder of the images*/
	private File Dossier = null;
	/**Image initialization variable*/
	private BufferedImage ImageCourante = null;
	/**Granulometry initialization variable*/
	private Granulometry granulometry = null;

	/** Constructor necessary for the generation of objects. */
	public NucleiCharacterization() {}

	/**
	 * Constructor of Characterization what will go through the different files 
	 * in the image folder and store their names in a file txt.
	 * @param CheminDossier Address folder in which are stored images.
	 * @throws IOException
	 */
	public NucleiCharacterization(String CheminDossier) throws IOException {
		// Only the time taken inside the loop is printed, so this first instance is never read.
		Calendar cal = Calendar.getInstance();
		//Check whether the path folder is not null
		if (CheminDossier == null) {
			//Opens the folder for select
			Dossier = FichiersDossiersIHM.ChoisirDossier(
					new File("").getAbsolutePath(), true);
		} else {
			// A given path is used as is and no dialog is shown.
			Dossier = new File(CheminDossier);
		}
		// Listing of all the elements of the folder
		if (Dossier == null) {
			return;
		}
		File[] fichiers = Dossier.listFiles();
		// listFiles returns null when the path is not a readable folder, which is reported as an
		// IOException before any statistics file is created.
		if (fichiers == null) {
			throw new IOException("Not a readable folder: " + Dossier.getPath());
		}
		Arrays.sort(fichiers);
		//Creation of a File indicating the last address
		File Stats = new File(Dossier.getAbsolutePath());
		//Creation of a File indicating the last address + file named Statistiques.txt
		File Statistiques = new File(Stats.getAbsolutePath()
				+ "/Statistiques.txt");
		// If the stream cannot be opened the IOException is passed on before any image is read.
		try {
			Stats.mkdir();
			//Creation of the file
			Statistiques.createNewFile();
			//Binary output
			Sortie = new DataOutputStream(new FileOutputStream(Statistiques));
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		// instantiation
		granulometry = new Granulometry();
		//Go through the table of all the elements in the folder
		for (int i = 0; i < fichiers.length; i++) {
			//Check for isFile, that the element is not equal to .DS_Store and does not contain .txt
			if (fichiers[i].isFile()
					&& !fichiers[i].getName().equalsIgnoreCase(".DS_Store")
					&& !fichiers[i].getName().contains(".txt")) {
				//Can find the date and time for which one performs the different calculations
				cal = Calendar.getInstance();
				/** Statistics on the advancement of stats processing on view */
				System.out.print(i + " - " + cal.get(Calendar.DAY_OF_MONTH)
						+ "/" + (cal.get(Calendar.MONTH) + 1) + " e "
						+ cal.get(Calendar.HOUR_OF_DAY) + ":"
						+ cal.get(Calendar.MINUTE) + ":"
						+ cal.get(Calendar.SECOND) + "\t");
				//Initialize field
				ImageCourante = null;
				//Call the method Read ImageIO image class for, when processing to read an image
				ImageCourante = ImageIO.Read(Dossier.getPath() + "/"
						+ fichiers[i].getName());
				//Get the name of the file currently
				FichierCourant = fichiers[i].getName();

				// we write in a file as and when of the calculation results
				EcrireStats();
			}
		}
		// The stream is closed only after the loop, so an exception thrown while reading an image
		// leaves the statistics file open.
		try {
			Sortie.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Several measures on an image.
	 * 
	 * @param image image to measure.
	 **/
	private void Mesures(BufferedImage image) {
	}

	/** Calculation of a number of indices. */
	private void Indices() {
		
	}

	/**
	 * Writes the name of the current file in the statistics file.
	 **/
	private void EcrireStats() {
		try {
			// Each processed file adds one line, a space then its name, in ASCII, so characters
			// outside ASCII are written as substitute bytes.
			Sortie.write(String.valueOf(" " + FichierCourant).getBytes("ASCII"));
			Sortie.write("\n".getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
