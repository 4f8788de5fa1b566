/*
 * Segments the images of a folder, either one chosen by the user in a dialog when no path is given
 * or the folder at CheminDossier. Calculer lists the folder, creates a SegmentationFolder
 * subfolder and runs one of the three Segmenter_ methods on each regular file, picked by Type. It
 * then fills holes in the resulting mask and writes a PGM named after the input file without its
 * extension. The PGM holds either the mask itself or the source image filtered through it. The
 * filter objects are instance fields shared by every call, so the structuring element that
 * Segmenter_MorphoMath sets on open stays in place for later calls.
 */
package softwares.segmentation;

import filesAndFolders.FichiersDossiersIHM;

import ij.plugin.filter.PlugInFilter;

import imageJ.IJInterfacor;
import imageJ.plugInFilter.Entropy_Threshold;
import imageJ.plugInFilter.FFT_Filter_TiTi;

import images.ImageArithmetic;
import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;

import morphology.Open;
import morphology.StructuringElement;

import processing.filters.Average;
import processing.filters.MaskFilter;
import processing.filters.MedianOld;
import processing.thresholding.Binary;

import utils.times.Chronometer;

public class NucleiSegmentation
{
	// Types de segmentation souhaitees
	public final static int Seg_MorphoMath = 0;
	/**
	 * These values are what Calculer accepts as Type; both of its switches map each one to a
	 * single Segmenter_ method and reject any other value with an Error.
	 */
	public final static int Seg_Easy = 2;
	public final static int Seg_FFT = 3;
	
	// Initialisation des methodes de traitement d'images et de parametres
	protected Average average = new Average();
	protected Binary binary = new Binary();
	protected MedianOld median = new MedianOld();
	protected Open open = new Open();
	/**
	 * Every segmenter and Calculer fill holes through this one FillHole instance, always with the
	 * labeller below and the same size argument.
	 */
	protected FillHole bh = new FillHole();
	protected ConnectedComponentLabeling ccl = new UnionFindCcl();
	
	public NucleiSegmentation()
	{
		// The median settings are fixed once here, so every Segmenter_Easy call on this instance
		// filters with the same ones.
		this.median.Parameters(Integer.valueOf(1), Boolean.valueOf(true), Integer.valueOf(-1));
	}
	
	/**
	 * Ordre is used only by the MorphoMath method and Seuil by MorphoMath and Easy; the FFT method
	 * ignores both. IOException comes from the image reads and writes.
	 */
	public void Calculer(String CheminDossier, int Type, int Ordre, int Seuil, boolean RetournerMasque, Chronometer Chrono) throws IOException
	{
		int marker=0;
		
		File Dossier = null;
		File[] fichiers;
		BufferedImage image = null;
		BufferedImage masque = null;
		BufferedImage masqueBouche = null;
		String Nom = null;
		
		if(Chrono!=null)
		{
			marker = Chrono.NewMarker();
			
			System.out.print("Segmentation des images a l'aide de la methode : ");
			// Type is checked here only when a Chrono is given; without one, a bad Type surfaces
			// at the first file, after SegmentationFolder has been created.
			switch(Type)
			{
				case Seg_MorphoMath : System.out.println("MorphoMath (Ouverture + Soustraction + Seuillage)"); break;
				case Seg_Easy : System.out.println("Easy (Moyenne + Mediant + Seuillage)"); break;
				case Seg_FFT : System.out.println("FFT (FFT + Seuillage Entropie)"); break;
				default : throw new Error("Default, valeur Type incorrecte : "+Type);
			}
		}
		
		/*************************************************************
		 * Etape 0 : Demander le dossier de travail a l'utilisateur  *
		 *************************************************************/
		if(CheminDossier == null)
			Dossier = FichiersDossiersIHM.ChoisirDossier((new File("")).getAbsolutePath(), true);
		else Dossier = new File(CheminDossier);
			
		// listFiles gives null when Dossier is not a readable directory, so the loop needs a real
		// folder.
		fichiers = Dossier.listFiles();
		File SegmentationFolder = new File(Dossier.getAbsolutePath()+"/SegmentationFolder");
		// mkdir simply returns false if the folder already exists, so a rerun writes into the same
		// folder.
		SegmentationFolder.mkdir();
		
		for(int i=0 ; i<fichiers.length ; i++)
		{
			// Subdirectories, SegmentationFolder included, fail isFile and are skipped, as is
			// .DS_Store.
			if(fichiers[i].isFile() && !fichiers[i].getName().equalsIgnoreCase(".DS_Store"))
			{
				// The printed index counts every listed entry, skipped ones too, so the numbers
				// can have gaps.
				System.out.print(i+" - ");
				image = null;
				masque = null;
				masqueBouche = null;
				image = ImageIO.Read(Dossier.getPath()+"/"+fichiers[i].getName());

				// For example "cell.01.tif" gives "cell.01"; a name with no dot throws an Error
				// before anything is written for it.
				Nom = RecupererSuffixe(fichiers[i].getName());
				
				switch(Type)
				{
					// Each method is asked for the mask (true), so masque is always binary here;
					// Easy runs on one CPU.
					case Seg_MorphoMath : masque = Segmenter_MorphoMath(image, Ordre, Seuil, true); break;
					case Seg_Easy : masque = Segmenter_Easy(image, Seuil, true, 1); break;
					case Seg_FFT : masque = Segmenter_FFT_Entropy(image, true); break;
					default : throw new Error("Default, valeur Type incorrecte : "+Type);
				}
				
				masqueBouche = bh.Fill(masque, ccl, 1000000, true);

				// The output is always PGM, whatever the input format.
				if(!RetournerMasque)
					ImageIO.Write(new MaskFilter().Filter(image, 1, masqueBouche), Dossier.getPath()+"/SegmentationFolder/"+Nom+".pgm", ImageIO.PGM);
				else ImageIO.Write(masqueBouche, Dossier.getPath()+"/SegmentationFolder/"+Nom+".pgm", ImageIO.PGM);
			}
		}
		
		if(Chrono!=null)
		{
			System.out.println("Segmentation terminee en "+Chrono.getTimeSinceMarker(marker));
			Chrono.FreeMarker(marker);
		}
	}
	
	/**
	 * Opening the image with a disk of size Ordre keeps only structures larger than the disk.
	 * Subtracting that background leaves the smaller bright objects, which are thresholded at
	 * seuil and then hole-filled.
	 */
	public BufferedImage Segmenter_MorphoMath(BufferedImage source, int Ordre, int seuil, boolean RetournerMasque)
	{
		StructuringElement se = new StructuringElement(new Object[]{Integer.valueOf(Ordre), Integer.valueOf(StructuringElement.DISK)});
		open.setStructuringElement(se);
		BufferedImage Fond = open.Filter(source, 1);

		BufferedImage binaire = binary.Filter(ImageArithmetic.Subtract(source, Fond, 0, 0), seuil, 1);
		BufferedImage resultat = bh.Fill(binaire, ccl, 1000000, true);
		
		if(!RetournerMasque)
			return new MaskFilter().Filter(source, 1, resultat);
		else return resultat;
	}
	
	/**
	 * Averaging, then median filtering, smooths the image before the seuil threshold; nbCPU is
	 * forwarded to all three filters.
	 */
	public BufferedImage Segmenter_Easy(BufferedImage source, int seuil, boolean RetournerMasque, int nbCPU)
	{
		BufferedImage moyenne = average.Filter(source, nbCPU);
		BufferedImage mediant = median.Filter(moyenne, nbCPU);
		BufferedImage binaire = binary.Filter(mediant, seuil, nbCPU);
		BufferedImage resultat = bh.Fill(binaire, ccl, 1000000, true);
		
		if(!RetournerMasque)
			return new MaskFilter().Filter(source, 1, resultat);
		return resultat;
	}
	
	/**
	 * The plugins run in list order, so the entropy threshold works on the FFT-filtered image.
	 * They receive ImageNew.Clone(source) rather than source, which is what MaskFilter uses below.
	 */
	public BufferedImage Segmenter_FFT_Entropy(BufferedImage source, boolean RetournerMasque)
	{
		Vector<PlugInFilter> liste = new Vector<PlugInFilter>(2);
		liste.addElement(new FFT_Filter_TiTi());
		liste.addElement(new Entropy_Threshold());
		
		BufferedImage Resultat = IJInterfacor.PluginFilterInterfacor(liste, ImageNew.Clone(source));
		
		if(!RetournerMasque)
			return new MaskFilter().Filter(source, 1, Resultat);
		return Resultat;
	}
	
	/**
	 * Scans back from the end to the last '.' and returns everything before it: "a.b.pgm" gives
	 * "a.b" and ".hidden" gives "".
	 */
	private String RecupererSuffixe(String Nom)
	{
		int i=Nom.length()-1;
		while(i>=0 && Nom.charAt(i) != '.')
			i--;
		if(i<0)
			throw new Error("Aucune extension detectee dans le nom de l'image : "+Nom);
		
		return Nom.substring(0, i);
	}
}
