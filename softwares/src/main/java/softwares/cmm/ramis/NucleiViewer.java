package softwares.cmm.ramis;

import images.ImageIO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

/**
 * Une classe servant d'interface pour regarder deux images (dna et microtubules) par noyau identifie.
 * 
 */
public class NucleiViewer extends JFrame 
{ 
	
	private final static long serialVersionUID = 1;
	
	// Mise en page
	private Box Horizontale, VerticaleDroite, VerticaleGauche;
	
	// Parametres et variables globales
	private int 
		Largeur = 800, Hauteur = 850, Marge = 50,	// Parametres de creation
		Redimensionnement = 0;						// Variables de suivi
	private BufferedImage ImageDna = null, ImageMic = null;
	
	// Composants (interface)
	private JButton BoutonValider = null;
	private JLabel LabelErreur = null, LabelMessageErreur = null;
	private JList
		ListLames = null, ListCenters = null,
		ListFields = null, ListFields10 = null,	
		ListFields100 = null,
		ListVignettes = null, ListVignettes10 = null;
	private JPanel PanneauGeneral = null;
	private JScrollPane ScrollPaneDna = null, ScrollPaneMic = null;
	
	// Dossier racine des images
        private String root = null;
	
	/**
	 * root is the folder that holds one subfolder per slide; it is set before CreerIHM because the
	 * button handler reads it.
	 */
	public NucleiViewer(String root)
	{ 
	 // Creation de l'IHM
	 super("Nuclei viewer.");
         this.root = root;
	 CreerIHM(); 
	}

	// Methode de creation de l'interface
	private void CreerIHM()
	{	
		// Initialisations generales
		WindowListener l = new WindowAdapter() // Permettre de rajouter l'action de se barrer a la fermeture de la fenetre
		{
		   public void windowClosing(WindowEvent e) 
		   {
		       // Closing the window ends the whole JVM, not just this frame.
		       System.exit(0);
		   }
		};
		addWindowListener(l);
		// The width includes a margin on each side, e.g. 800 + 2 * 50 = 900 pixels.
		setSize(Largeur + 2 * Marge, Hauteur);
		setLocation(200, 0);

		// Initialisation du BoxLayout
		Horizontale = Box.createHorizontalBox(); // Le BoxLayout fait juste des rangees d'objets
		VerticaleDroite = Box.createVerticalBox(); // Et il fait aussi des colonnes.
		VerticaleGauche = Box.createVerticalBox(); // Et il fait aussi des colonnes.
		
		// Apparence particuliere de la partie gauche
		JLabel TitreVerticaleGauche = new JLabel("Nucleus");
		TitreVerticaleGauche.setForeground(Color.BLUE);
		ScrollPaneDna = new JScrollPane();
		ScrollPaneMic = new JScrollPane();
		ScrollPaneDna.setDoubleBuffered(true);
		ScrollPaneMic.setDoubleBuffered(true);
		VerticaleGauche.setDoubleBuffered(true);
		VerticaleGauche.add(TitreVerticaleGauche);
		VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge, 10))); // Pour espacer les objets => RigidArea
		VerticaleGauche.add(ScrollPaneDna);
		VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge, 10)));
		VerticaleGauche.add(ScrollPaneMic);
		
		// Apparence particuliere de la partie droite
		JLabel TitreVerticaleDroite = new JLabel("Quel noyau afficher ?");
		TitreVerticaleDroite.setForeground(Color.BLUE);
		
		String []Lames = {"AIM_0038","AIM_0039","AIM_0040","AIM_0041","AIM_0042","AIM_0043","AIM_0044","AIM_0045"};
		ListLames = new JList(Lames);
		String []Centers = new String[35];
		// Index 0 is never filled and stays null, so the list shows an empty first row; selecting
		// it builds a path with "null" in it and the existence check then reports the file as
		// missing.
		for(int i = 01; i < 35; i++) Centers[i] = (i < 10 ? "0" : "")+ i;
		ListCenters = new JList(Centers);
		String []List10 = {"0","1","2","3","4","5","6","7","8","9"};
		ListFields = new JList(List10);
		ListFields10 = new JList(List10);
		ListFields100 = new JList(new String[]{"0","1"});
		ListFields100.setSelectedIndex(0);
		ListVignettes = new JList(List10);
		ListVignettes10 = new JList(List10);
		
		Box BoiteAdresse = Box.createHorizontalBox(); // Juste pour metre en ligne les listes deroulantes.
		BoiteAdresse.add(ListLames);
		BoiteAdresse.add(new JLabel(" _ "));
		BoiteAdresse.add(ListCenters);
		BoiteAdresse.add(new JLabel(" _ "));
		
		BoiteAdresse.add(ListFields100);
		BoiteAdresse.add(ListFields10);
		BoiteAdresse.add(ListFields);
		
		BoiteAdresse.add(new JLabel(" _ D&R _ "));
		
		BoiteAdresse.add(ListVignettes10);
		BoiteAdresse.add(ListVignettes);
		
		
		JPanel PanneauDossier = new JPanel();
		PanneauDossier.add(BoiteAdresse);
		
		LabelErreur = new JLabel("Erreur : ");
		LabelErreur.setVisible(false);
		LabelMessageErreur = new JLabel(" ");
		LabelMessageErreur.setVisible(false);
		Box BoiteErreur = Box.createHorizontalBox();
		BoiteErreur.add(LabelErreur);
		BoiteErreur.add(LabelMessageErreur);
		
		BoutonValider = new JButton("Valider");
		BoutonValider.setEnabled(true);
		BoutonValider.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The hundreds digit is added only when "1" is selected, so field "007" is written
				// as "07", while "107" keeps all three digits.
				String field = (ListFields100.getSelectedIndex() > 0 ? (String) ListFields100.getSelectedValue() : "") + ((String) ListFields10.getSelectedValue()) + ((String) ListFields.getSelectedValue()),
					vignette = (String) ListVignettes10.getSelectedValue() + ((String) ListVignettes.getSelectedValue());
				
				// Charger les bonnes images
				String // 1. Construire les noms de fichiers
					nomdna = ListLames.getSelectedValue() +"_"+ ListCenters.getSelectedValue() +"_"+ field+ "_D_"+ vignette +".png",
					nommic = ListLames.getSelectedValue() +"_"+ ListCenters.getSelectedValue() +"_"+ field+ "_R_"+ vignette +".png";
				File fichierdna = new File(root + "/" + ListLames.getSelectedValue() +"/Center_"+ ListCenters.getSelectedValue() +"/Field_"+ field + "/Marker_d_Vignettes/" + nomdna),
					fichiermic = new File(root + "/" + ListLames.getSelectedValue() +"/Center_"+ ListCenters.getSelectedValue() +"/Field_"+ field + "/Marker_r_Vignettes/" + nommic);
				
				// The previous error is hidden before each attempt, so only the outcome of the
				// current click is shown.
				AfficherErreur(null);
				try
				{ // 1. Verifier que les dossiers sources existent (certains noyaux/vignettes n'existent pas).
					// This check runs after the names were built, so a missing selection first
					// shows up as "null" inside the path strings. ListFields100 is left out
					// because index 0 is preselected at startup.
					if(ListLames.getSelectedIndex() == -1 || ListCenters.getSelectedIndex() == -1 || ListFields10.getSelectedIndex() == -1 || ListFields.getSelectedIndex() == -1 || ListVignettes10.getSelectedIndex() == -1 || ListVignettes.getSelectedIndex() == -1)
					{ AfficherErreur("Aucun dossier source selectionne"); return; }
					// The dna file is checked before the mic file; if both are missing, only the
					// dna error is reported.
					if(!fichierdna.exists()){ AfficherErreur("File not found Exception => dna");  System.err.println("Souci dna => "+ fichierdna.getAbsolutePath()); return; }
					if(!fichiermic.exists()){ AfficherErreur("File not found Exception => microtubules");  System.err.println("Souci mic => "+ fichiermic.getAbsolutePath()); return; }
	
					 // 2. Charger les deux images
			    ImageDna = ImageIO.Read(fichierdna.getAbsolutePath());
			    // Both images are read before anything is drawn. If the second read fails,
			    // ImageDna already holds the new image but nothing is redrawn until a later click
			    // succeeds.
			    ImageMic = ImageIO.Read(fichiermic.getAbsolutePath());
				}
				catch(IOException E){	AfficherErreur("IOException => "+ E.getMessage());	E.printStackTrace();	return; }
				catch(Exception E){	AfficherErreur("Exception => "+ E.getMessage());	 return; }

				 // 3. Dessiner tous les objets souhaites.
				DessinerImage();
				
			}
		});
		
		// Packaging
		VerticaleDroite.setDoubleBuffered(true);
		VerticaleDroite.add(TitreVerticaleDroite);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 20)));
		VerticaleDroite.add(PanneauDossier);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(BoiteErreur);
		VerticaleDroite.add(new JSeparator());		
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(BoutonValider);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		
		// Mini-packaging
		Horizontale.setDoubleBuffered(true);
		Horizontale.add(VerticaleGauche);
		// A filler twice the margin wide (100 pixels) separates the image column from the
		// controls.
		Horizontale.add(Box.createRigidArea(new Dimension(2 * Marge, Marge) )); // Default filler between VerticalPanels
		Horizontale.add(VerticaleDroite);

		// Packaging general
		PanneauGeneral = new JPanel();
		PanneauGeneral.add(Horizontale);
		PanneauGeneral.setVisible(true);
		// The panel is given the height minus one margin, e.g. 850 - 50 = 800, which leaves room
		// for the window decorations.
		PanneauGeneral.setPreferredSize(new Dimension(Largeur, Hauteur - Marge));
		PanneauGeneral.setDoubleBuffered(true);
		setContentPane(PanneauGeneral); // Et voila.
		setVisible(true);
	}

	// Methode dessinant les differentes informations.
	private void DessinerImage()
	{
		// Dessiner les classes qui y sont associees ...
		ScrollPaneDna.setViewportView(new JLabel(new ImageIcon(ImageDna)));
		// A null image from ImageIO.Read would throw here, outside the try block of the button
		// handler.
		ScrollPaneDna.setSize(ImageDna.getWidth(), ImageDna.getHeight());
		ScrollPaneMic.setViewportView(new JLabel(new ImageIcon(ImageMic)));
		ScrollPaneMic.setSize(ImageMic.getWidth(), ImageMic.getHeight());
	 // Forcer le rafraichissement en modifiant legerement la taille de la fenetre
		if(Redimensionnement % 2 == 0) setSize(Largeur + 2 * Marge - 1, Hauteur - 1);
		else setSize(Largeur + 2 * Marge + 1, Hauteur + 1);
		Redimensionnement++;
	}
	
	// Methode custom d'affichage d'erreur
	private void AfficherErreur(String erreur)
	{
		if(erreur == null)
		{
			LabelErreur.setVisible(false);
			LabelMessageErreur.setVisible(false);
			return;
		}
		LabelErreur.setVisible(true);
		LabelMessageErreur.setVisible(true);
		LabelMessageErreur.setText(erreur);
	} 

	public static void main(String args[]) { new NucleiViewer(args[0]); }
}
