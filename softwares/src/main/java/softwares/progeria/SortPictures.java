/*
 * Copies nucleus images into one folder per class value. Sort reads each row's image from
 * Patient/Stats/<Noyaux> and writes it through JAI into the folder named by the row's
 * target-column value, as Patient_<base name>.<OutputFormat>. CreateFolders must make the
 * destination folders first, and FindExtensionLength tells how much of the file name to strip.
 */
package softwares.progeria;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.media.jai.JAI;

public class SortPictures {

	public SortPictures () {}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void Sort(FichierTabule Fichier, String NomCible, List<String> liste, String OutputFormat) {
		int Cible = Fichier.ColumnNumber(NomCible);
		int Noyau = Fichier.ColumnNumber("Noyaux");
		int Patient = Fichier.ColumnNumber("Patient");
		BufferedImage image = null;
		boolean isString = true;

		// The target column must be nominal; its values are read as strings or as ints to build
		// the folder name.
		if (!Fichier.isNominal(Cible)) throw new Error("Colonne cible non nominale");
		isString = Fichier.ColumnType(Cible) == FichierTabule.STRING;
		CreateFolders(liste);
		int Length;
		for (int y = 0; y < Fichier.Height(); y++) {
			image = null;	image = JAI.create("fileload", Fichier.getValueString(y, Patient) +"/Stats/"+ Fichier.getValueString(y, Noyau)).getAsBufferedImage();
			// For "a.pgm", Length is 4, so the substring keeps "a." and "png" is appended, giving
			// "a.png".
			Length = FindExtensionLength(Fichier.getValueString(y, Noyau));
			if (isString) JAI.create("filestore", image, Fichier.getValueString(y, Cible) +"/"+ Fichier.getValueString(y, Patient) +"_"+ Fichier.getValueString(y, Noyau).substring(0, Fichier.getValueString(y, Noyau).length()-Length+1) + OutputFormat, OutputFormat, null); 
			else JAI.create("filestore", image, Fichier.getValueInt(y, Cible) +"/"+ Fichier.getValueString(y, Patient) +"_"+ Fichier.getValueString(y, Noyau).substring(0, Fichier.getValueString(y, Noyau).length()-Length+1) + OutputFormat, OutputFormat, null);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Cree les dossiers utiles.
	 * @param liste, liste des dossiers a creer.
	 */
	protected void CreateFolders(List<String> liste){
		if (liste == null) throw new Error("liste = null");
		if (liste.isEmpty()) throw new Error("liste vide");
		// mkdir creates one folder level and its result is ignored, so folders that already exist
		// are left as they are.
		for (Iterator<String> iter = liste.iterator(); iter.hasNext();) new File(iter.next()).mkdir();
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Trouve la longueur de l'extension (*.??? ou *.????).
	 * @param nom, la chaine a verifier
	 * @return la longueur de l'extension.
	 */
	protected int FindExtensionLength (String nom) {
		// Scans back to the last dot; the returned length counts the dot, giving 4 for "a.pgm".
		int x = nom.length()-1;
		while (nom.charAt(x--) != '.');
		return nom.length()-x-1;
	}
}
