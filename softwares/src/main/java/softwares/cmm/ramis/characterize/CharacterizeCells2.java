package softwares.cmm.ramis.characterize;

import characterization.textures.BasicTexturalFeatures2;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import utils.times.Chronometer;

/**
 * Computes per-vignette features over a slide, center and field directory tree and writes one
 * space-separated ASCII line per vignette, after a header line, into a single result file.
 */
public class CharacterizeCells2 
{	
	// Action de calcul des caracteristiques texturales.
	private final int TEXTURAL_FEATURES = 0;

	// Variable contenant le nombre d'erreurs rencontrees.
	private int nbErrors = -1;

	
	
	/**
	 * Stays -1 until setTexturalFeatures is called; with -1, Characterize falls into the default
	 * branch and every vignette is counted as an error.
	 */
	private int CurrentAction = -1;
	/**
	 * Stays null until setTexturalFeatures runs; WriteColumnNames then fails inside its own catch
	 * and the header line is left incomplete.
	 */
	private String[] FeaturesNames = null;
	/**
	 * Sized by setTexturalFeatures, so a failure on the very first vignette still writes a row of
	 * zeros for that vignette.
	 */
	private double[] Features = null;
	private DataOutputStream Out = null;
	// Vrai pendant Extract : ExtractFromLame ecrit alors dans le fichier deja ouvert.
	private boolean Appending = false;
	
	
	/***********************************************************
	 * Methode d'extraction des caracteristiques d'une base entiere.
	 * @param RAMIS Chemin du dossier a traiter.
	 * @param MarkerMask Marqueur servant de masque sur les vignettes.
	 * @param MarkerTexture Marqueur servant sur les vignettes de texture.
	 * @param Result Chemin du fichier resultat.
	 * @param Chrono Chronometre (peut etre null). 
	***********************************************************/
	public void Extract(File RAMIS, String MarkerMask, String MarkerTexture, File Result, Chronometer Chrono)
	{
		if(!RAMIS.isDirectory())
			{ throw new IllegalArgumentException("This file is not a directory."); }

		File[] listLames = RAMIS.listFiles();
		int marker = 0;
		
		if(Chrono != null)
			{ System.out.print("Extraction des caracteristiques : "); marker = Chrono.NewMarker(); }
		
		try
		{
			if(!Result.exists()) { Result.createNewFile(); }
			// Opening truncates Result once; ExtractFromLame then appends each slide to the same
			// stream.
			Out = new DataOutputStream(new FileOutputStream(Result));
			WriteColumnNames();
		}
		catch(IOException e) { e.printStackTrace(); throw new Error(e.getMessage()); }
		
		int l;
		nbErrors = 0;
		
		// Only subdirectories count as slides, and Chrono is passed as null so that only the
		// global timing is printed.
		Appending = true;
		try
		{
			for(l=0; l < listLames.length; l++)
			{
				if(listLames[l].isDirectory())
					{ ExtractFromLame(listLames[l], MarkerMask, MarkerTexture, Result, null); }
			}
		}
		finally { Appending = false; }
		
		if(Chrono != null) { System.out.println(Chrono.getTimeSinceMarker(marker)); Chrono.FreeMarker(marker);  }
		listLames = null;
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}
	
	
	/***********************************************************
	 * Methode d'extraction des caracteristiques d'une lame.
	 * @param Lame Chemin du dossier a traiter.
	 * @param MarkerMask Marqueur servant de masque sur les vignettes.
	 * @param MarkerTexture Marqueur servant sur les vignettes de texture.
	 * @param Result Chemin du fichier resultat.
	 * @param Chrono Chronometre (peut etre null). 
	***********************************************************/
	public void ExtractFromLame(File Lame, String MarkerMask, String MarkerTexture, File Result, Chronometer Chrono)
	{
		if(!Lame.isDirectory())
			{ throw new IllegalArgumentException("This file is not a directory."); }

		File[] listCenters = Lame.listFiles();
		File[] listFields = null;
		File masks = null, textures = null;
		int marker = 0;
		
		if(Chrono != null)
			{ System.out.print("Extraction des caracteristiques d'une lame : "); marker = Chrono.NewMarker(); }
		
		if(!Appending)
		try
		{
			if(!Result.exists()) { Result.createNewFile(); }
			Out = new DataOutputStream(new FileOutputStream(Result));
			WriteColumnNames();
		}
		catch(IOException e) { e.printStackTrace(); throw new Error(e.getMessage()); }
		
		int c, f, v, length;
		nbErrors = 0;
		
		for(c=0; c < listCenters.length; c++)
		{
			if(listCenters[c].isDirectory())
			{
				listFields = listCenters[c].listFiles();
				
				for(f=0; f < listFields.length; f++)
				{
					if(listFields[f].isDirectory())
					{
						masks = new File(listFields[f].getAbsolutePath()+"/Marker_"+MarkerMask+"_Vignettes");
						textures = new File(listFields[f].getAbsolutePath()+"/Marker_"+MarkerTexture+"_Vignettes");

						// listFiles returns null when a marker folder is missing, so a field that
						// lacks either marker is skipped rather than failing.
						if(masks != null && masks.listFiles() != null
						&& textures != null && textures.listFiles() != null)
						{
							length = masks.listFiles().length;
							
							// Masks and textures are paired by number, so their vignette counts
							// must match.
							if(length != textures.listFiles().length)
								{ throw new Error("Number of vignettes different between mask and textures."); }
							
							// Vignettes are assumed numbered 1..length with two-digit padding,
							// e.g. 7 gives "07"; 100 or more gives "100".
							for(v=1; v<=length; v++)
							{
								Characterize(
									listFields[f], Lame.getName(), listCenters[c].getName(), listFields[f].getName(), 
									MarkerMask, MarkerTexture, (v<10 ? "0" : "")+v
								);
							}

							masks = null;
							textures = null;
						}
					}
				}
				
				listFields = null;
			}
		}

		listCenters = null;
		if(Chrono != null) { System.out.println(Chrono.getTimeSinceMarker(marker)); Chrono.FreeMarker(marker);  }		
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}
	
	
	/***********************************************************
	 * Methode de caracterisation d'une image d'une cellule et de son masque.
	 * @param field Chemin du dossier de la zone (dtuy002c2E3).
	 * @param Lame Nom de la lame de la base (dtuy002, Ramis...).
	 * @param Center Nom du centre d'imagerie (Center-1-3...)
	 * @param Field Nom de la zone (Field_c2E3...).
	 * @param MarkerMask Nom du marqueur servant de mask.
	 * @param MarkerTexture Nom du marqueur de la texture.
	 * @param Number Nom de la vignette.
	***********************************************************/
	private void Characterize(File field, String Lame, String Center, String Field, String MarkerMask, String MarkerTexture, String Number)
	{
		BufferedImage mask = null;
		BufferedImage texture = null;
		// Center must be longer than 7 characters and Field longer than 6, otherwise substring
		// throws before the try block and is not counted.
		String prefix = Lame+"_"+Center.substring(7)+"_"+Field.substring(6)+"_";
		String path = field.getAbsolutePath()+"/";
		
		try
		{
			try
			{
				mask = ImageIO.Read(path+"Marker_"+MarkerMask+"_Vignettes/"+prefix+MarkerMask.toUpperCase()+"_"+Number+".png");
				texture = ImageIO.Read(path+"Marker_"+MarkerTexture+"_Vignettes/"+prefix+MarkerTexture.toUpperCase()+"_"+Number+".png");
				
				switch(CurrentAction)
				{
				case TEXTURAL_FEATURES:
					ComputeTexturalFeatures(texture, mask);
					mask = null;
					texture = null;
					break;
				default:
					throw new Error("Default: Current action not defined or managed.");
				}
			}
			catch (Error E) { if(Features != null) Arrays.fill(Features, 0); System.err.println("Error "+(nbErrors++)+"(computation) => "); E.printStackTrace(); mask = null; texture = null; }		 
			catch (Exception E) { if(Features != null) Arrays.fill(Features, 0); System.err.println("Exception "+(nbErrors++)+"(computation) => "); E.printStackTrace(); mask = null; texture = null; }
		}
		finally { mask = null; texture = null;  }
		
		try
		{
			// The row gives the features in FeaturesNames order, then the image name and
			// identifiers, matching the header columns.
			for(int i=0; i<Features.length; i++)
			{ Out.write((String.valueOf(Features[i]+" ")).getBytes("ASCII")); }
			
			Out.write((String.valueOf(
			prefix+MarkerMask.toUpperCase()+"_"+Number+".png "+
			Lame+" "+Center+" "+Field+" "+MarkerMask+" "+Number+"\n")).getBytes("ASCII"));
		}
		catch (Error E) { System.err.println("Error "+(nbErrors++)+"(writting) => "); E.printStackTrace(); }		 
		catch (Exception E) { System.err.println("Exception "+(nbErrors++)+"(writting) => "); E.printStackTrace(); }
	}
	
	
	
	
	/*******************************************
	******* CHOIX DU JEU DE CARACTERISTIQUES *******
	*******************************************/
	
	private BasicTexturalFeatures2 btf = null;
	
	// Choix du jeu de caracteristiques texturales de base.
	public void setTexturalFeatures()
	{
		btf = new BasicTexturalFeatures2();
		FeaturesNames = btf.FeaturesNames();
		Features = new double[FeaturesNames.length];
		CurrentAction = TEXTURAL_FEATURES;
	}
	
	// Calcul des caracteristiques texturales.
	private void ComputeTexturalFeatures(BufferedImage vignette, BufferedImage mask)
	{
		// The third argument is fixed at 0.
		btf.Extract(vignette, mask, 0);
		Features = btf.Features();
	}
	
	
	/*******************************************
	******* INITIALISATION DU FICHIER TABULE *******
	*******************************************/
	
	// Ecriture des noms de colonnes contenus dans la classe appelante.
	private void WriteColumnNames()
	{
		try
		{
			int i=0;
			for(i=0; i<FeaturesNames.length; i++)
				{ Out.write((String.valueOf(FeaturesNames[i]+" ")).getBytes("ASCII")); }
			Out.write((String.valueOf("Image Lame Center Field Marker Number\n")).getBytes("ASCII"));
		}
		catch (Exception e) { e.printStackTrace(); }
		catch (Error e) { e.printStackTrace(); }
	}
}
