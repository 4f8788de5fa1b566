package softwares.challenges.signatures;

import dataMining.pca.PCA;

import filesAndFolders.FichiersDossiersIHM;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

import mathematics.Geometry2D;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

import measures.BasicMeasures;

import morphology.Close;
import morphology.Open;
import morphology.StructuringElement;

import processing.filters.Invert;
import processing.thresholding.Binary;
import processing.transformations.ModifierCanvas;
import processing.transformations.Rotations;

import utils.times.Chronometer;

/**
 * Pré-traitement des signatures
 */
public class SignaturePreProcessing
{
	/**
	 * Dossier où se trouvent les signatures
	 */
	private File Folder = null;
	/**
	 * Dossier où vont être sauvées les signatures pré-traitées
	 */
	private File FolderOut = null;
	/**
	 * Image où sera charger chaque signature
	 */
	private BufferedImage image = null;
	/**
	 * Stockage du nom de la signature en cours de traitement
	 */
	private String CurrentName = null;
	
	/**
	 * Sauvegarde la BufferedImage pré-traitée.
	 * Il s'agit de :
	 *  - binarisation,
	 *  - mise dans le bon sens,
	 *  - roguage.
	 * @param FolderPath String qui indique le dossier où se trouvent les signatures, si null, alors la fonction ouvre un explorateur
	 * @param nbCPU nombre de processeurs utilisés
	 * @param Chrono mesure de temps
	 * @throws IOException 
	 */
	public void PreProcessing(String FolderPath, int nbCPU, Chronometer Chrono) throws IOException
	{
		int marker = 0;
		Calendar cal = Calendar.getInstance();
		if (Chrono != null)
		{
			System.out.println("Extraction des caracteristiques des signatures : ");
			marker = Chrono.NewMarker();
		}
		// Ouverture du dossier
		if (FolderPath == null)
			Folder = FichiersDossiersIHM.ChoisirDossier(new File("").getAbsolutePath(), true);
		else
			Folder = new File(FolderPath);
		// Récupération des fichiers
		File [] fichiers = Folder.listFiles();
		// Sorting fixes the processing order and the printed indices.
		Arrays.sort(fichiers);
		
		// Mise en place du dossier pour les résultats
		FolderOut = new File(Folder.getAbsolutePath() + "/PreProcessing");
		// The mkdir result is ignored. If the folder already exists it is reused, and files with
		// the same name are overwritten. Its name has no ".png", so later runs on the input folder
		// skip it.
		FolderOut.mkdir();
		
		// Pré-traitements et sauvegardes
		int i;
		for (i=0;i<fichiers.length;i++)
		{
			if (!fichiers[i].getName().contains(".png"))
				continue;
			cal = Calendar.getInstance();
			System.out.print(i+" - "+cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH)+1)+" e "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)+"\t");
			image = null;
			image = ImageIO.Read(fichiers[i].getAbsolutePath());
			CurrentName = fichiers[i].getName();
			PreProcess(nbCPU);
		}
		if (Chrono != null)
		{
			System.out.println("Duree = "+Chrono.getTimeSinceMarker(marker));
			Chrono.FreeMarker(marker);
		}
		
		fichiers = null;
		Folder = null;
		image = null;
	}
	
	private Invert invert = new Invert();
	private BufferedImage iminv = null;
	private Binary binary = new Binary(1);
	private BufferedImage imbin = null;
	private StructuringElement se = new StructuringElement(new Object[]{1,StructuringElement.DISK});
	private Close close = new Close(se);
	private Open open = new Open(se);
	private BufferedImage imcl = null;
	private BufferedImage imop = null;
	private PCA pca = new PCA();
	private Point A = new Point3DF(0.0,0.0), B = new Point3DF(1.0,0.0);
	private Rotations rot = new Rotations();
	private BufferedImage imrot = null;
	private BasicMeasures bbcps = new BasicMeasures();
	private ModifierCanvas mc = new ModifierCanvas();
	private int marge = 2;
	private BufferedImage imadjust = null;
	
	/**
	 * Traitements à appliquer
	 * @param nbCPU nombre de processeurs utilisés
	 */
	private void PreProcess(int nbCPU)
	{
		// Binarisation
		iminv = null;
		// The image is inverted before thresholding, so later steps see the inverted image.
		iminv = invert.Filter(image, nbCPU);
		imbin = null;
		imbin = binary.Filter(iminv, nbCPU);
		
		// Fermeture morphologique (juste epsilon fait l'affaire pour eliminer les pixels isoles):
		// permet de faire disparaitre des pixels isoles et surtout : de rendre la boule + contigue au cluster principal
		imcl = null;
		imcl = close.Filter(imbin, nbCPU);
		
		// Ouverture morphologique (idem juste epsilon) : permet de connecter le bruit isole a la boule principale pour l'eliminer
		// lors du roguage
		imop = null;
		imop = open.Filter(imcl, nbCPU);
		
		// PCA
		pca.Compute(imop);
		
		// Rotation
		// La premiere colonne de eigenVectors a pour coordonnees x et y, y vers le bas dans l'image :
		// y est inverse pour que l'angle soit compte dans le sens de Rotate (anti-horaire a l'ecran).
		double Angle = Geometry2D.AngleBAC(B,A, new Point3DF(pca.getEigenVectors()[0].get(0), -pca.getEigenVectors()[0].get(1)),true);
		imrot = null;
		imrot = rot.Rotate(imop, -Angle);
		
		// Roguage
		bbcps.Compute(imrot, true);
		imadjust = null;
		// The crop keeps a margin of marge pixels on each side. Example: a box at (10,20) of size
		// 100x40 gives origin (8,18) and size 104x44. The casts truncate the fractions.
		imadjust = mc.Reduire(imrot, (int)bbcps.BoundingBox.getInfG().getX()-marge, (int)bbcps.BoundingBox.getInfG().getY()-marge, (int)bbcps.BoundingBox.getWidth()+2*marge, (int)bbcps.BoundingBox.getHeight()+2*marge);
		
		// Sauvegarde
		try
		{
			// The input file name is kept, so each output matches its source by name.
			ImageIO.Write(imadjust, FolderOut.getAbsolutePath()+"/"+CurrentName, ImageIO.PNG);
		}
		catch (Exception e){e.printStackTrace();}
	}
}
