/*
 * Walks a folder of volumes and writes one line per .dv file into a per-patient statistics text
 * file, while a small waiting window stays open. The constructor builds that window and picks the
 * base folder from its argument or from a folder chooser. It then sets the shared field Dossier
 * and calls VolumesParVolumes once, or twice for the Lacs then Pics subfolders. VolumesParVolumes
 * works out the patient code from the path, opens the output streams, scans subfolders and files
 * in sorted order and closes the streams at the end. The Mesures and Indices helpers fill the
 * shared mesures and indices fields that EcrireStats reads when it writes a row.
 */
package softwares.progeria.picsEtLacs;

import characterization.shapes.shapeIndexes.ShapeIndexesComputer;

import dv.DV;

import filesAndFolders.FichiersDossiersIHM;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import measures.Measures3D;
import measures.hedgehop.Distance;
import measures.hedgehop.DistanceTools;

import morphology.StructuringElement3D;

public class VolumeParVolume extends JFrame{

	private static final long serialVersionUID = 1L;
	
    private  int Largeur = 800;
    
    private  int Hauteur = 850;

    private  int Marge  = 50;
    
    /**
     * Number of .dv files seen in the current call of VolumesParVolumes; it is reset to zero at
     * the start of each call.
     */
    private  int nbVolumes = 0;

    private String FichierCourant = null;
	
	/**
	 * Open only while VolumesParVolumes runs; EcrireStats writes into it, so it must be called
	 * between the opening and the close.
	 */
	private DataOutputStream Sortie = null;

	private DataOutputStream Sortie2 = null;

	private File Dossier = null;

	private String patient = null;

	private String noyau = null;
	
	private DV VolumeCourant = null;

	private ShapeIndexesComputer indices = null;
	
	private Measures3D mesures = null;
	
	private Distance Dist = DistanceTools.CreateMontanariDistance(3, 5);
	
	/**
	 * A null CheminDossier opens a folder chooser starting from the working directory; LacsEtPics
	 * set to true processes the Lacs and Pics subfolders of that folder, in that order.
	 */
	public VolumeParVolume (String CheminDossier, boolean LacsEtPics)
	{

		super("Diagnostic des volumes (Lacs et Pics = " + LacsEtPics + "), volume par volume.");

		CreerIHM();

		File DossierIntermediaire = null;

		if (CheminDossier == null)
		{
			DossierIntermediaire = FichiersDossiersIHM.ChoisirDossier (new File("").getAbsolutePath(), true);
		}
		else
		{
			DossierIntermediaire = new File (CheminDossier);
		}

		// Dossier must be reassigned before each call of VolumesParVolumes, because that method
		// reads its target folder only from this field.
		if (LacsEtPics)
		{
			Dossier = new File (DossierIntermediaire.getAbsolutePath() + "/Lacs/");

			VolumesParVolumes();

			Dossier = new File (DossierIntermediaire.getAbsolutePath() + "/Pics/");
		}
		else
		{
			Dossier = DossierIntermediaire;
		}

		VolumesParVolumes();

	}
	
    private void VolumesParVolumes () {

    	Calendar cal = Calendar.getInstance();
    	
    	File [] fichiers = null;
    	File [] dossiers = null;
    	
		// The first code in this order found anywhere in the absolute path wins; a path with none
		// of them stops the run with an Error before any file is created.
		if (Dossier.getAbsolutePath().contains("5966"))
		{
			patient = "5966";
		}
		else if (Dossier.getAbsolutePath().contains("7076"))
		{
			patient = "7076";
		}
		else if (Dossier.getAbsolutePath().contains("9233"))
		{
			patient = "9233";
		}
		else if (Dossier.getAbsolutePath().contains("13207"))
		{
			patient = "13207";
		}
		else if (Dossier.getAbsolutePath().contains("AG019728"))
		{
			patient = "AG019728";
		}
		else if (Dossier.getAbsolutePath().contains("GM00038"))
		{
			patient = "GM00038";
		}
		else if (Dossier.getAbsolutePath().contains("MMP8"))
		{
			patient = "MMP8";
		}
		else
		{
			throw new Error ("Patient inconnu : " + Dossier.getAbsolutePath());
		}

		File Statistiques = new File (Dossier.getAbsolutePath() + "/" + patient + "_" + Dossier.getName() + "_Statistiques.txt");
		
		File Statistiques2 = new File (Dossier.getAbsolutePath() + "/" + patient + "_" + Dossier.getName() + "_CCE.txt");
		

		try {
			
			Statistiques.createNewFile();
	   		
	   		// FileOutputStream without append truncates an existing file, so a rerun on the same
	   		// folder replaces earlier results.
	   		Sortie = new DataOutputStream (new FileOutputStream (Statistiques));
	   		
	   		Statistiques2.createNewFile();
	   		
	   		Sortie2 = new DataOutputStream (new FileOutputStream (Statistiques2));
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		int max = 0;
    	
    	nbVolumes = 0;
    	
		dossiers = Dossier.listFiles();
	    
    	// Sorting makes the subfolders, and the files inside each, run in name order, so the
    	// output rows come out in a repeatable order.
    	Arrays.sort(dossiers);
    	
    	for (int j = 0 ; j < dossiers.length ; j++)
    	{
    		// Only subdirectories whose names contain .pgm are scanned, and inside them only files
    		// whose names contain .dv; other entries are passed over and get no line.
    		if (dossiers[j].isDirectory() && dossiers[j].getName().contains(".pgm"))
    		{
    			fichiers = null;
        		
        		fichiers = dossiers[j].listFiles();
        		
				Arrays.sort(fichiers);
		
				for ( int i = 0 ; i < fichiers.length; i++)
				{
					if ((fichiers[i].isFile())&&(fichiers[i].getName().contains(".dv")))
		            {
			    		cal = Calendar.getInstance();
			    		// Progress line: i is the index within the sorted listing, skipped entries
			    		// included, and Calendar.MONTH is zero-based, hence the +1.
			    		System.out.print(i + " - " + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + " e " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "\t");
		
						try {
							
				    		VolumeCourant = null;
				    		
				    		throw new Error("Must be upgraded. The following line was commented.");
							
						} 
						catch (Exception exception)
						{
							try {
							
								// A failing volume still leaves a line naming the file, tagged
								// Exception or Erreur by the branch that caught it, in ISO-8859-1
								// like every line written here.
								Sortie.write(("Exception => " + fichiers[i].getName() + "\n").getBytes("ISO-8859-1"));
								
								System.out.println(" Exception");
								
								exception.printStackTrace();
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				    		
						} 
						catch (Error erreur)
						{

							try {
							
								Sortie.write(("Erreur => " + fichiers[i].getName() + "\n").getBytes("ISO-8859-1"));
								
								System.out.println(" Erreur");
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				    		
						}
				    	
						// Counted whether the volume succeeded or failed.
						nbVolumes++;
	    		       
		            } 
				}
    			
    		}
    	}
    	
 	   	try {
			
	    	Sortie.close();

	    	Sortie2.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
		System.out.println("Patient = " + patient + ", max = " + max);
		
	}
	
    /**
     * The window shows only a button and a label; the work runs in the constructor, and closing
     * the window ends the JVM and so the run.
     */
    private void CreerIHM(){
    	
    	WindowListener ecouteurFenetre = new WindowAdapter(){
    		
    	    public void windowClosing(WindowEvent e){
    	    	System.exit(0);
    	    }
    	    
    	};
    	
    	addWindowListener(ecouteurFenetre);
        
    	setSize(Largeur + 2 * Marge, Hauteur);
        
    	setLocation(200, 0);

    	JPanel Panneau = new JPanel();

    	Panneau.add(new JButton("Inutile de cliquer"));
    	Panneau.add(new JLabel("La patience est une vertue majeure."));

        setContentPane(Panneau);
        
        setVisible(true);

    }

	/**
	 * Exécute une batterie de mesures sur le volume.
	 * @param volume
     * @throws IOException 
	 */
    private void Mesures1(DV volume) throws IOException
    {
    	mesures = null;
    	
    	// Each Mesures method replaces the shared mesures field with a new Measures3D on the given
    	// volume, so only the results of the last call are kept.
    	mesures = new Measures3D(volume);
 
    	mesures.Basics(26);
    	
    	mesures.EuclidianRadius();
    	
    	mesures.MainPlans();
    	
    	mesures.DistanceMapAndSphereMax(new StructuringElement3D(2, StructuringElement3D.MONTANARI));
    	
    	mesures.SphereMin();
    	
    }

    /**
	 * Exécute une batterie de mesures sur le volume.
	 * @param volume
	 */
    private void Mesures2(DV volume)
    {
    	mesures = null;
    	
    	mesures = new Measures3D(volume);

    	mesures.Basics(26);
    	
    	mesures.EuclidianDiameter();
    	
    	mesures.GeodesicDiameter (null, true, true);
    	
    }

    /**
	 * Exécute les mesures de base sur le volume.
	 * @param volume
	 */
    private void Mesures3(DV volume)
    {
    	mesures = null;
    	
    	mesures = new Measures3D(volume);

    	mesures.Basics(26);
    	
    }
 
    /**
	 * Pas encore mise à jour : lève toujours une erreur.
	 * @param volume
	 */
    private void Mesures4(DV volume)
    {
    	
    	throw new Error("Must be upgraded.");
    			
    }

    /**
	 * Pas encore mise à jour : lève toujours une exception.
	 */
    private void Indices1()
    {
    	
    	throw new UnsupportedOperationException("This method needs an upgrade");

    }

    /**
	 * Pas encore mise à jour : lève toujours une exception.
	 */
    private void Indices2()
    {
    	
    	throw new UnsupportedOperationException("This method needs an upgrade");

    }

    /**
	 * Pas encore mise à jour : lève toujours une exception.
	 */
    private void Indices3()
    {
    	
    	throw new UnsupportedOperationException("This method needs an upgrade");

    }

    /**
	 * Crée un calculateur d'indices de forme par défaut.
	 */
    private void Indices4()
    {

    	indices = null;
    	
    	indices = new ShapeIndexesComputer ();

    }
    
    /**
     * Writes one row: the LastValue of each non-null entry of indices.Indexes, each followed by a
     * space, then patient, noyau and FichierCourant; indices must already be set, for example by
     * Indices4, and Sortie must be open, while write errors are only printed and can leave a
     * partial row.
     */
    private void EcrireStats()
    {
    	
		try {
			
			for (int i = 0 ; i < indices.Indexes.length; i++)
			{

		    	if (indices.Indexes[i] != null)
		    	{
		    		Sortie.write(String.valueOf(indices.Indexes[i].LastValue() + " ").getBytes("ISO-8859-1"));
		    	}

			}
			
			Sortie.write(String.valueOf(" " + patient + " " + noyau + " " + FichierCourant + "\n").getBytes("ISO-8859-1"));
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
    }

    /**
     * args[0] is the folder path and args[1] the Lacs-and-Pics flag; Boolean.parseBoolean gives
     * true only for "true" in any letter case, and anything else means false.
     */
    public static void main(String args[]) { new VolumeParVolume(args[0], Boolean.parseBoolean(args[1])); }
 
}
