package softwares.cmm.loreal;

import characterization.textures.statisticalmatrices.thibaultmatrices.szm.MultiSZM;

import dv.DV;

import images.ImageIO;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import processing.reducer.ColorReducer;

/**
 * Extraction des caractéristiques
 */
public class ExtractCharacteristics
{
	/**
	 * Constructeur
	 * @param nbGrayLevel int non utilisé
	 * @param nb int non utilisé
	 * @param FixedSizes boolean non utilisé
	 * @param colorreducer ColorReducer objet qui sait comment réduire le nombre de couleurs des images
	 */
	public ExtractCharacteristics(int nbGrayLevel, int nb, boolean FixedSizes, ColorReducer colorreducer)
	{
		this.colorreducer = colorreducer;
		glszmms = new MultiSZM();
		// The header names carry the reducer's name: same settings as the stack computations in Extract.
		glszmms.Parameters(1, colorreducer, 0, true);
	}
	
	/**
	 * Images AF
	 */
	private BufferedImage[] AF = null;
	/**
	 * Images SHG
	 */
	private BufferedImage[] SHG = null;
	/**
	 * Images AFD
	 */
	private BufferedImage[] AFD = null;
	/**
	 * Images SHGD
	 */
	private BufferedImage[] SHGD = null;
	/**
	 * Images et données associées au AF
	 */
	private final DV AFdv = null;
	/**
	 * Images et données associées au SHG
	 */
	private final DV SHGdv = null;
	/**
	 * Nombre d'images AF
	 */
	private int nbAF = 0;
	/**
	 * Nombre d'images AFD
	 */
	private int nbAFD = 0;
	/**
	 * Nombre d'images SHG
	 */
	private int nbSHG = 0;
	/**
	 * Nombre d'images SHGD
	 */
	private int nbSHGD = 0;
	/**
	 * Nombre d'images du dossier précédent AF
	 */
	private int nbOldAF = 0;
	/**
	 * Nombre d'images du dossier précédent SHG
	 */
	private int nbOldSHG = 0;
	/**
	 * Nombre de caractéristiques extraites
	 */
	private int nbFeatures = 0;
	/**
	 * Nombre de processeurs disponibles sur l'ordinateur en cours d'utilisation
	 */
	private int nbCPU = 1;
	/**
	 * Caractéristiques GlszmMS
	 */
	private MultiSZM glszmms = null;
	/**
	 * Fichier de sauvegarde
	 */
	private DataOutputStream Out = null;
	/**
	 * Dossier dans lequel se trouvent les exemples utilisés pour le calcul des caractéristiques
	 */
	private String CurrentFolder = null;
	/**
	 * Reducer de couleurs
	 */
	private ColorReducer colorreducer = null;
	
	/**
	 * Lance le processus de calcul des caractéristiques
	 * @param SourceFolder File contenant le chemin du dossier contenant les exemples de paires {AF, AFD}
	 * @param Result File contenant le chemin du tableau de sauvegarde des résultats
	 * @param Multiply int correspondant au mutliplicateur d'images voulu pour créer un volume
	 * @param nbCPU nombre de processeurs disponibles sur l'ordinateur
	 * @throws IOException 
	 */
	public void Launch(File SourceFolder, File Result, int Multiply, int nbCPU) throws IOException
	{
		try
		{
			// FileOutputStream truncates an existing file, so every Launch starts the result file
			// with a fresh header.
			if (!Result.exists())
				Result.createNewFile();
			PrepareOut(Result);
		}
		catch (IOException e){e.printStackTrace();}
		
		this.nbCPU = nbCPU;
System.out.println(SourceFolder.getAbsolutePath());
		File[] list = SourceFolder.listFiles();
		int i;
		// The list is not sorted, so rows follow listFiles order. Each subfolder writes one row,
		// and plain files at this level are ignored.
		for(i=0; i<list.length; i++)
		{
			if (list[i].isDirectory())
			{
				CurrentFolder = list[i].getName();
				Read(list[i].getAbsoluteFile(), Result, Multiply);
			}
		}
	}
	
	/**
	 * Chargement des images / volumes de BufferedImages.
	 * Adaptation des volumes pour fonctionner avec l'algorithme.
	 * Extraction.
	 * @param SourceFolder File du dossier où se trouvent les images
	 * @param Result File sauvegarde des caractéristiques
	 * @param Multiply int multiplicateur d'images
	 * @throws IOException 
	 */
	private void Read(File SourceFolder, File Result, int Multiply) throws IOException
	{
		File[] list = SourceFolder.listFiles();
		Arrays.sort(list);
		// The counts from the previous folder are kept, so the arrays can be reused when the next
		// folder has the same numbers of images.
		nbOldAF = nbAF;
		nbOldSHG = nbSHG;
		nbSHGD = 0;
		nbSHG = 0;
		nbAFD = 0;
		nbAF = 0;
		
		int i;
		for(i=0;i<list.length;i++)
		{
			if (!list[i].isFile() || !list[i].getName().contains(".png"))
				continue;
			
			// "_AF_Derme" is tested before "_AF_i_max", so a name containing both counts as derm.
			// Names matching none of the four are ignored.
			if (list[i].getName().contains("_AF_Derme"))
				nbAFD++;
			else
			{
				if (list[i].getName().contains("_AF_i_max"))
					nbAF++;
				else
				{
					if (list[i].getName().contains("_SHG_Derme"))
						nbSHGD++;
					else
					{
						if (list[i].getName().contains("_SHG_i_max"))
							nbSHG++;
					}
				}
			}
		}
		
		// All four counts must be equal. Images are paired by index in sorted-name order, so the
		// i-th AF goes with the i-th AFD, SHG and SHGD.
		if (nbAF != nbAFD)
			throw new Error("nbAF != nbAFD");
		if (nbSHG != nbSHGD)
			throw new Error("nbSHG != nbSHGD");
		if (nbSHG != nbAF)
			throw new Error("nbSHG != nbAF");
		
		// If the counts are unchanged, the old arrays are refilled in place. Every slot is
		// overwritten because the counts match.
		if (nbOldAF != nbAF || nbOldSHG != nbSHG)
		{
			AF = null;
			AFD = null;
			SHG = null;
			SHGD = null;
			
			AF = new BufferedImage[nbAF];
			AFD = new BufferedImage[nbAFD];
			SHG = new BufferedImage[nbSHG];
			SHGD = new BufferedImage[nbSHGD];
		}
		
		// The counters are reset so they can serve as fill indices. The second pass uses the same
		// tests as the first, so it fills exactly the slots counted.
		nbSHGD = 0;
		nbSHG = 0;
		nbAFD = 0;
		nbAF = 0;
		
		for(i=0;i<list.length;i++)
		{
			if (!list[i].isFile() || !list[i].getName().contains(".png"))
				continue;
			
			if (list[i].getName().contains("_AF_Derme"))
				AFD[nbAFD++] = ImageIO.Read(list[i].getAbsolutePath());
			else
			{
				if (list[i].getName().contains("_AF_i_max"))
					AF[nbAF++] = ImageIO.Read(list[i].getAbsolutePath());
				else
				{
					if (list[i].getName().contains("_SHG_Derme"))
						SHGD[nbSHGD++] = ImageIO.Read(list[i].getAbsolutePath());
					else
					{
						if (list[i].getName().contains("_SHG_i_max"))
							SHG[nbSHG++] = ImageIO.Read(list[i].getAbsolutePath());
					}
				}
			}
		}
		// PrepareImages overwrites AF and SHG in place, and Extract reads those modified images.
		PrepareImages();
		
		Extract();
	}
	
	/**
	 * On prépare les images pour l'algorithme. Pour cela, on utilise l'image de derme afin d'avoir une explicitation du vide.
	 */
	private void PrepareImages()
	{
		// A folder with no matching images fails at the first AF[0] access.
		int i, x, y;
		// Verification que les dimensions sont les memes :
		for(i=1; i<nbAF; i++)
		{
			if (!ImageTools.areDimensionsAndTypeEqual(AF[0], AF[i]))
				throw new Error("Dimensions differentes AF");
			if (!ImageTools.areDimensionsAndTypeEqual(SHG[0], SHG[i]))
				throw new Error("Dimensions differentes SHG");
			if (!ImageTools.areDimensionsAndTypeEqual(AFD[0], AFD[i]))
				throw new Error("Dimensions differentes AFD");
			if (!ImageTools.areDimensionsAndTypeEqual(SHGD[0], SHGD[i]))
				throw new Error("Dimensions differentes SHGD");
		}
		// Verification que les dimensions entre AFDerme et AF sont les memes :
		if (!ImageTools.areDimensionsAndTypeEqual(AF[0], AFD[0]))
			throw new Error("Dimensions differentes AF AFD");
		// Verification que les dimensions entre SHGDerme et SHG sont les memes :
		if (!ImageTools.areDimensionsAndTypeEqual(SHG[0], SHGD[0]))
			throw new Error("Dimensions differentes SHG SHGD");
		// Verification que les dimensions entre AF et SHG sont les memes :
		if (!ImageTools.areDimensionsAndTypeEqual(AF[0], SHG[0]))
			throw new Error("Dimensions differentes AF SHG");
		
		int width = AF[0].getWidth(), height = AF[0].getHeight();
		WritableRaster wrafd = null, wraf = null, wrshg = null, wrshgd = null;
		// Mise a 0 la ou l'image de derme vaut 0, sinon valeur x+1 (bornee a 255)
		for(i=0; i<nbAF; i++)
		{
			wraf = AF[i].getRaster();
			wrafd = AFD[i].getRaster();
			wrshg = SHG[i].getRaster();
			wrshgd = SHGD[i].getRaster();
			
			// Only band 0 is used. With derm 0 the result is 0, and otherwise the value goes up by
			// one with a cap: 0→1, 100→101, 254→255, 255→255. After this, 0 only marks pixels
			// outside the derm.
			for(y=0; y<height; y++)
			{
				for(x=0; x<width; x++)
				{
					// AF :
					if (wrafd.getSample(x, y, 0) == 0)
						wraf.setSample(x, y, 0, 0);
					else
						wraf.setSample(x, y, 0, (wraf.getSample(x, y, 0)+1<=255)?wraf.getSample(x, y, 0)+1:255);
					// SHG :
					if (wrshgd.getSample(x, y, 0) == 0)
						wrshg.setSample(x, y, 0, 0);
					else
						wrshg.setSample(x, y, 0, (wrshg.getSample(x, y, 0)+1<=255)?wrshg.getSample(x, y, 0)+1:255);
				}
			}
			
			wraf = null;
			wrafd = null;
			wrshg = null;
			wrshgd = null;
		}
	}
	
	/**
	 * Creation des volumes a partir des images (Multiply contient le multiplicateur d'images)
	 * @param Multiply int multiplicateur d'images
	 */
	private void BuildVolumes(int Multiply)
	{
		throw new Error("Must be upgraded.");
	}
	
	/**
	 * Mise en place de géométrie
	 * @param Result File fichier permettant de sauver les caractéristiques extraites
	 */
	private void PrepareOut(File Result)
	{
		String[] FeaturesNames = null;
		// Every row writes nbFeatures values per stack, matching the two header blocks of
		// nbFeatures names each.
		nbFeatures = glszmms.FeaturesNames().length;

		try
		{
			// Initialisation de la geometrie dans le tableau
			Out = new DataOutputStream(new FileOutputStream(Result));
			
			// glszmms
			int i;
			FeaturesNames = glszmms.FeaturesNames();
			for(i=0; i<nbFeatures; i++)
				Out.write(String.valueOf("GlszmMS_"+FeaturesNames[i]+"_AF ").getBytes("ASCII"));
			FeaturesNames = null;
			
			FeaturesNames = glszmms.FeaturesNames();
			for(i=0; i<nbFeatures; i++)
				Out.write(String.valueOf("GlszmMS_"+FeaturesNames[i]+"_SHG ").getBytes("ASCII"));
			FeaturesNames = null;
			// Ensemble des types :
			Out.write(String.valueOf("Images"+"\n").getBytes("ASCII"));
			Out.write("\n".getBytes("ASCII"));
		}
		catch (FileNotFoundException e){e.printStackTrace();}
		catch (UnsupportedEncodingException e){e.printStackTrace();}
		catch (IOException e){e.printStackTrace();}
	}
	
	/**
	 * Calcul et sauvegarde des caractéristiques
	 */
	private void Extract()
	{
		double[] Features = null;
		
		try
		{
			// The AF block is written before the SHG block, matching the header order. Both use
			// the same arguments.
			glszmms.ComputeFromStack(AF, null, 1, colorreducer, 0, true);
			Features = glszmms.Features();
			int i;
			for(i=0; i<nbFeatures; i++)
				Out.write(String.valueOf(Features[i]+" ").getBytes("ASCII"));
			Features = null;
			glszmms.ComputeFromStack(SHG, null, 1, colorreducer, 0, true);
			Features = glszmms.Features();
			for(i=0; i<nbFeatures; i++)
				Out.write(String.valueOf(Features[i]+" ").getBytes("ASCII"));
			Features = null;
			// The folder name ends the row under the "Images" column.
			Out.write(String.valueOf(CurrentFolder+"\n").getBytes("ASCII"));
		}
		catch (UnsupportedEncodingException enc){enc.printStackTrace();}
		catch (IOException ioe){ioe.printStackTrace();}
	}
}
