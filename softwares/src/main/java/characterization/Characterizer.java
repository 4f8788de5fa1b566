package characterization;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageConverter;
import images.ImageDrawer;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Arrays;

import processing.thresholding.Binary;

import utils.LogFile;

/**
 * Classe permettant d'extraire les caractéristiques d'une image
 */
public class Characterizer
{
	/** Fichier de résultat. */
	private DataOutputStream Out=null;
	/** Fichiers de Log. */
	private LogFile log = null;
	/** Doit-on binariser les images avant d'effectuer la carctérisation. */
	private boolean binarize = false;
	/** L'instance de Binary à utiliser si binarisation nécessaire. */
	private final Binary binary = new Binary();
	/** Doit-on encadrer l'image avec un bord noir. */
	private boolean blackborder = false;
	/** Colonne dans laquelle sont positionnées les images. */
	private int colimage;
	/** Colonne dans laquelle sont positionnées les classes. */
	private int colclass;

	/**
	 * Génère les caractéristiques dans un fichier
	 *
	 * @param Folder	Le dossier à traiter
	 * @param ff		Filtre des images déjà extraites (peut être null si pas de filtre)
	 * @param action	L'action à calculer (GranulometrieMSE, GranuloMorpho, MGLLA, GLOLZM, ...)
	 * @param file		Le fichier tabulé associé au dossier/répertoire (peut être null si pas fourni)
	 * @param result	Le fichier dans lequel stocker le résultat
	 * @param nbCPU		Le nombre de cpu utilisés (0 si non multithread)
	 */
	public void Characterize(File Folder, FileFilter ff, ComputableFeatures action, FichierTabule file, String result, int nbCPU) throws Exception
	{
		System.err.println("WARNING - this class hasn't been updated to support a computational value.");
		if (!Folder.isDirectory())
			throw new IllegalArgumentException("This file is not a directory.");
		// -1 when no table is given; these columns are then never read, since the class lookup
		// only happens with a table.
		colimage=file!=null?file.ColumnNumber("Image"):-1;
		colclass=file!=null?file.ColumnNumber("Class"):-1;

		/*---- Ouverture du fichier de sortie ----*/
		log=new LogFile(); log.StartNewLog(this, "./");
		try
		{
			File res=new File(result); File parents=res.getParentFile();
			if (parents!=null && !parents.exists()) parents.mkdirs();
			// An existing result file is truncated by FileOutputStream rather than appended to.
			if ((!res.exists())&&!res.createNewFile())
				throw new Exception("Impossible to create result file.");
			Out = new DataOutputStream(new FileOutputStream(result));
			WriteColumnNames(action.FeaturesNames(), file!=null);
		}
		catch (Exception e)
		{
			// Any failure while opening the output ends the whole JVM with status 0 after logging.
			log.addNewException(e); log.Stop();
			System.exit(0);
		}

		/*---- Ecriture du fichier et caculs ----*/
		Characterize(Folder, ff, action, file, nbCPU);
		System.err.println(log.Resume());
		log.Stop();
	}

	/**
	 * Parcourt récursivement le dossier et caractérise chaque image
	 *
	 * @param Folder	Le répertoire à traiter
	 * @param ff		Filtre des fichiers
	 * @param action	L'action à calculer
	 * @param file		Le fichier tabulé associé (peut être null)
	 * @param nbCPU		Le nombre de cpu à utiliser
	 */
	private void Characterize(File Folder, FileFilter ff, ComputableFeatures action, FichierTabule file, int nbCPU) throws Exception
	{
		/*---- Ecriture du fichier et caculs ----*/
		File[] listfiles =Folder.listFiles(ff);
		// Folders are descended recursively; the filter is applied at each level, so it must also
		// accept directories or subfolders are skipped.
		for (File listfile : listfiles)
			if (listfile.isFile())
				Characterizer(listfile, action, file, nbCPU);
			else
				Characterize(listfile, ff, action, file, nbCPU);
	}

	/** Caractérise l'image désignée par imfile et écrit le résultat de caractérisation dans le fichier */
	private void Characterizer(File imfile, ComputableFeatures action, FichierTabule file, int nbCPU) throws Exception
	{
		BufferedImage image=null; BufferedImage vignette=null;

		try
		{
			try
			{
				image=ImageIO.Read(imfile.getAbsolutePath());
				// Border and binarisation act on the image before the type switch, so binarisation
				// may change which branch is taken.
				if (blackborder) ImageDrawer.Border(image, 0, 1);
				if (binarize) image=binary.Filter(image, 1, 1);
				/*---- Cas des images en couleurs ----*/
				switch (image.getType())
				{
					case BufferedImage.TYPE_3BYTE_BGR:
						vignette = ImageConverter.RGB_To_GrayLevel(image, ImageConverter.CIE709);
						break;
					case BufferedImage.TYPE_BYTE_GRAY:	case BufferedImage.TYPE_USHORT_GRAY:	case BufferedImage.TYPE_BYTE_BINARY:
						vignette=image;
					break;
				}

				/*---- Calculs ----*/
				action.Compute(vignette, null, -1, nbCPU);
				image=null; vignette=null;
			}
			catch (Error E)
			{ 
				// Failed images are written as NaN rather than 0, keeping them distinct from real
				// values.
				Arrays.fill(action.Features(), Double.NaN);
				log.addNewError(E);
				log.addComment(imfile.getAbsolutePath()+"\n\n");
				image=null; vignette=null;
			}
			catch (Exception E)
			{ 
				Arrays.fill(action.Features(), Double.NaN);
				log.addNewException(E);
				log.addComment(imfile.getAbsolutePath()+"\n\n");
				image=null; vignette=null;
			}
		}
		/*---- Nettoyage ----*/
		finally
		{ image=null; vignette=null; }

		/*---- Ecriture ----*/
		try
		{
			double[] features=action.Features();
			for (int i=0; i<features.length; i++)
				Out.write(String.valueOf(features[i]+" ").getBytes("ASCII"));
			// Folder and image names are quoted so paths with spaces stay one column each.
			Out.write(String.valueOf("\""+imfile.getParent()+"\" \""+imfile.getName()+"\"").getBytes("ASCII"));
			if (file!=null)
			{
				file.SelectWhere(colimage, FichierTabule.Equal, imfile.getName());
				int row=file.FirstSelected();
				// Zero or several matching rows write "?" as the class instead of guessing.
				if (file.nbSelected()!=1)
					Out.write(" \"?\"".getBytes("ASCII"));
				else
					Out.write(String.valueOf(" \""+file.getValueString(row, colclass)+"\"").getBytes("ASCII"));
			}
			Out.write(String.valueOf("\n").getBytes("ASCII"));
		}
		catch (Error E) { log.addNewError(E); }
		catch (Exception E) { log.addNewException(E); }
	}

	/* GETTERS ET SETTERS. */

	/**
	 * Définit si un modèle doit être binarisé avant d'être caractérisé.
	 * Par défaut, pas de binarisation.
	 */
	public void BinarizeBeforeCharacterization(boolean needbinarization) { binarize=needbinarization; }
	/** Définit si l'image doit être intégrée dans un cadre noir. */
	public void DrawBlackBorderBeforeCharacterization(boolean DrawBlackBorder) { blackborder=DrawBlackBorder; }

	/** GESTION DU FICHIER DE RESULTAT. */

	/**
	 * Écrit le nom des caractéristiques au dessus de leurs valeurs dans le fichier résultat
	 */
	private void WriteColumnNames(String[] FeaturesNames, boolean addclass)
	{
		try
		{
			for (int i=0; i<FeaturesNames.length; i++)
				Out.write(String.valueOf("\""+FeaturesNames[i]+"\" ").getBytes("ASCII"));
			Out.write("\"Folder\" \"Image\"".getBytes("ASCII"));
			if (addclass) Out.write(" \"Class\"".getBytes("ASCII"));
			Out.write(String.valueOf("\n").getBytes("ASCII"));
		}
		catch (Exception e) { e.printStackTrace(); } catch (Error e) { e.printStackTrace(); }
	}
}
