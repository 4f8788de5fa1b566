package softwares.challenges.signatures;

import characterization.shapes.fourier.FourierDescriptors;

import filesAndFolders.FichiersDossiersIHM;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.FifoCcl;
import measures.cclh.FillHole;

import utils.strings.StringToolsImageDV;
import utils.times.Chronometer;

/**
 * Extraction des caractéristiques
 */
public class SignatureCharacterization
{
	/**
	 * Output du programme
	 */
	private DataOutputStream Out = null;
	/**
	 * Dossier où se trouvent les signatures
	 */
	private File Folder = null;
	/**
	 * Image où sera charger chaque signature
	 */
	private BufferedImage image = null;
	/**
	 * Stockage du nom de la signature en cours de traitement
	 */
	private String CurrentName = null;
	
	/**
	 * Extraction des caractéristiques des signatures
	 * @param FolderPath String qui indique le dossier où se trouvent les signatures, si null, alors la fonction ouvre un explorateur
	 * @param ResultFileName String nom du fichier de résultats, créé dans le dossier des signatures
	 * @param Chrono mesure de temps
	 * @throws IOException 
	 */
	public void ExtractCharacteristics(String FolderPath, String ResultFileName, Chronometer Chrono) throws IOException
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
		// Sorting by file name fixes the row order of the result file, so two runs over the same
		// folder produce rows in the same order.
		Arrays.sort(fichiers);
		
		// Calcul et sauvegarde des caractéristiques
		// Mise en place du fichier
		File Results = new File(Folder.getAbsolutePath() + "/"+ResultFileName);
		
		try
		{
			Results.createNewFile();
			Out = new DataOutputStream(new FileOutputStream(Results));
		}
		catch (IOException e){e.printStackTrace();}
		
		int i;
		for (i=0;i<fichiers.length;i++)
		{
			// The list is taken before the result file is created, and only names containing
			// ".png" are used, so a result file left by an earlier run is skipped unless its name
			// contains ".png".
			if (!fichiers[i].getName().contains(".png"))
				continue;
			cal = Calendar.getInstance();
			// The index counts every entry in the folder, skipped ones included, so the printed
			// numbers can have gaps.
			System.out.print(i+" - "+cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH)+1)+" e "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)+"\t");
			image = null;
			image = ImageIO.Read(fichiers[i].getAbsolutePath());
			CurrentName = fichiers[i].getName();
			Extract();
		}
		try
		{
			Out.close();
		}
		catch (IOException e){e.printStackTrace();}
		if (Chrono != null)
		{
			System.out.println("Duree = "+Chrono.getTimeSinceMarker(marker)+"s.");
			Chrono.FreeMarker(marker);
		}
		
		fichiers = null;
		Folder = null;
		image = null;
	}
	
	private BufferedImage[] images = null;
	private ConnectedComponentLabeling ccl = new FifoCcl();
	private Iterator<BufferedImage> iter = null;
	private BufferedImage im = null;
	private FillHole fh = new FillHole();
	private BufferedImage imfill = null;
	private FourierDescriptors fd = new FourierDescriptors(0);
	private Metric metric = new Euclidian();
	private double[] fd5 = new double[5];
	private double[] fd7 = new double[7];
	private double[] fd11 = new double[11];
	private double[] fd13 = new double[13];
	private double[] fd17 = new double[17];
	
	private void Extract()
	{
		int x;
		for(x=0; x<fd5.length; x++)
			fd5[x] = 0.0;
		for(x=0; x<fd7.length; x++)
			fd7[x] = 0.0;
		for(x=0; x<fd11.length; x++)
			fd11[x] = 0.0;
		for(x=0; x<fd13.length; x++)
			fd13[x] = 0.0;
		for(x=0; x<fd17.length; x++)
			fd17[x] = 0.0;
		
		imfill = null;
		imfill = fh.Fill(image, ccl, 1000000, true);
		ccl.Label(imfill, 0, true);
		if (images != null)
			images = null;
		images = ccl.SeparateComponents(imfill, 30, 1);
		
		// Sauvegarde
		try
		{
			for(x=0; x<5; x++)
				Out.write(String.valueOf(fd5[x]+" ").getBytes("ASCII"));
			for(int j=0; j<7; j++)
				Out.write(String.valueOf(fd7[j]+" ").getBytes("ASCII"));
			for(int j=0; j<11; j++)
				Out.write(String.valueOf(fd11[j]+" ").getBytes("ASCII"));
			for(int j=0; j<13; j++)
				Out.write(String.valueOf(fd13[j]+" ").getBytes("ASCII"));
			for(int j=0; j<17; j++)
				Out.write(String.valueOf(fd17[j]+" ").getBytes("ASCII"));
			// Each row holds 5+7+11+13+17 = 53 space-separated values, then the author, forger and
			// type tag, the file name and a newline.
			Out.write(String.valueOf(isAuthentic()+CurrentName+"\n").getBytes("ASCII"));
		}
		catch (Exception e){e.printStackTrace();}
	}
	
	/**
	 * Determine si une signature est authentique ou non ainsi que les informations supplémentaires relatives à la signature.
	 * @return Informations relatives à la signature
	 */
	public String isAuthentic()
	{
		String OnlyName = StringToolsImageDV.DeleteExtension(CurrentName);
		int i, j;
		// On va chercher l'identifiant de la signature
		for(i=OnlyName.length()-1; i>=0 && OnlyName.charAt(i)!='_'; i--);
		// An Error is not caught by the catch (Exception) in Extract, so one badly named file
		// stops the whole run.
		if (i<0)
			throw new Error("Souci dans l'extraction des informations : numero de signature.");
		// On va chercher le Forger
		for(j=i-1; j>=0 && OnlyName.charAt(j)!='_'; j--);
		if (j<0)
			throw new Error("Souci dans l'extraction des informations : nom du faussaire.");
		String Faussaire = OnlyName.substring(j+1,i);
		// On va chercher l'Author
		for(i=j-1; i>=0 && OnlyName.charAt(i)!='-'; i--);
		if (i<0)
			throw new Error("Souci dans l'extraction des informations : nom de l'auteur.");
		String Auteur = OnlyName.substring(i+1, j);
		// On détermine le type
		String Type = (Faussaire.equalsIgnoreCase(Auteur))?"Authentique":"Contrefacon";
		return "A"+Auteur+" F"+Faussaire+" "+Type+" ";
	}
}
