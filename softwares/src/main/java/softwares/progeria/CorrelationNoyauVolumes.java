/*
 * Shows a patient's nuclei one at a time, with the nucleus contour drawn on its image, and lets
 * the user relabel each volume of that nucleus in a result table using radio buttons. The
 * constructor filters the expertise table down to the nuclei to review and builds the window
 * through CreerIHM and CreerMenu. It then loops over the nuclei on the calling thread: it reads
 * the images, selects the nucleus's rows in Resultat, presets the buttons from their current
 * labels, draws with DessinerImage and blocks on verrou. The validate button, on the Swing event
 * thread, copies the buttons back into the table with EcrireExpertise and wakes the loop, so
 * Debut, nbVolumes and NumColonneExpertise are shared by both threads. Closing the window or
 * choosing the quit item writes the table to a Modif_ copy and exits.
 */
package softwares.progeria;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageIO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.Measures2D;

public class CorrelationNoyauVolumes extends JFrame {
	private static final long serialVersionUID = 1L;                  // Pour éviter les warning (id de série).
	
	// Panneaux
	private Box Horizontale, VerticaleDroite, VerticaleGauche;
	
	// Dimensions de base
	private int Largeur = 1000;
	private int Hauteur = 850;
	private int Marge = 50;
	/**
	 * Counts calls to DessinerImage; its parity picks whether the window is set one pixel smaller
	 * or one pixel larger than its base size.
	 */
	private int Redimensionnement = 0;
	/**
	 * Rows Debut to Debut+nbVolumes-1 of Resultat are the volumes of the nucleus on screen. The
	 * constructor loop sets them and EcrireExpertise reads them.
	 */
	private int nbVolumes, Debut, NumColonneExpertise;
	
	// Autres variables
	private String FichierResultat = null;
	/**
	 * Starts at 2.0 to match index 3 ("200 %"), which CreerIHM preselects in the zoom list.
	 */
	private double Zoom = 2.0;
	private FichierTabule EntreeExpertise = null, Resultat = null;
	/**
	 * The segmented image is a second read of the same PNG, so painting the contour into it leaves
	 * the colour view unchanged.
	 */
	private BufferedImage BufferedImageCourante = null, BufferedImageSegmentee = null;
	/**
	 * Grey-level image read from the .pgm; Measures2D extracts from it the contour drawn by
	 * DessinerImage.
	 */
	private BufferedImage ImageCourante = null;
	
	// Boutons et panneaux
	private JButton BoutonValider = null; 
	private JList ListeZoom = null;
	private JLabel Label = null;
	private JPanel PanneauGeneral = null;
	private JScrollPane ScrollPaneImageCouleur = null;
	private JScrollPane ScrollPaneImageSegmentee = null;
	private JRadioButton[] BoutonRien = null, BoutonFoci = null, BoutonArtefact = null, BoutonPrecipite = null, BoutonTrou = null, BoutonMultiTrou = null;
	private ButtonGroup[] Groupe = null;
	/**
	 * Fixed number of volume groups built in CreerIHM; volume y of a nucleus maps to group y and
	 * to row Debut+y.
	 */
	private int nbGroupe = 75;
	private Box[] BoiteGroupe = null;
	/**
	 * Monitor for the handshake: the constructor loop waits on it and the validate button notifies
	 * it.
	 */
	private Object verrou = new Object();
	
	//Variables et autres outils
	private Measures2D mesures = null;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructeur de l'objet.
	 */
	public CorrelationNoyauVolumes(String expertise, String FichierResultat, String Colonne, String Patient, boolean SelectPics) throws Exception {
		super("Interface de corelation entre noyaux et volumes."); 
		this.FichierResultat = FichierResultat;
		Resultat = new FichierTabule(FichierResultat, true);
		// The expertise column must hold strings, because EcrireExpertise writes the labels into
		// it as text.
		if (Resultat.ColumnType(Colonne) != FichierTabule.STRING) throw new Error("La type de la colonne n'est pas String.");
		
		// Reorganise le fichier d'entree pour la correlation
		EntreeExpertise = new FichierTabule(expertise, true);
		// Rows matching these criteria are selected and then removed by DeleteSelectedRows,
		// leaving the rows of the given patient to review.
		EntreeExpertise.SelectWhere("Erreur Segmentation", FichierTabule.Equal, 1);
		EntreeExpertise.ExtendSelectionWhere("Replie", FichierTabule.Equal, 1);
		EntreeExpertise.ExtendSelectionWhere("Patient", FichierTabule.Different, Patient);
		EntreeExpertise = FichierTabuleTools.DeleteSelectedRows(EntreeExpertise);
		
		// Rows whose focus and artefact counts (or, in the else branch, both hole counts) are zero
		// are selected and deleted, keeping only nuclei with something to check. If every row
		// matches, nothing would remain, so an Error is thrown; if none match, the table is kept
		// as is.
		if (SelectPics) {
			EntreeExpertise.SelectWhere("NbFocis", FichierTabule.Equal, 0);
			EntreeExpertise.SelectFromSelectionWhere("NbArtefacts", FichierTabule.Equal, 0);
			if (EntreeExpertise.getNbSelected() == EntreeExpertise.Height()) throw new Error("Les noyaux de ce patient ne contiennent pas de volume que l'on souhaite traiter.");
			else if (EntreeExpertise.getNbSelected() > 0) EntreeExpertise = FichierTabuleTools.DeleteSelectedRows(EntreeExpertise);
		}
		else {
			EntreeExpertise.SelectWhere("NbTrousDiag", FichierTabule.Equal, 0);
			EntreeExpertise.SelectFromSelectionWhere("NbTrousArtefacts", FichierTabule.Equal, 0);
			if (EntreeExpertise.getNbSelected() == EntreeExpertise.Height()) throw new Error("Les noyaux de ce patient ne contiennent pas de volume que l'on souhaite traiter.");
			else if (EntreeExpertise.getNbSelected() > 0) EntreeExpertise = FichierTabuleTools.DeleteSelectedRows(EntreeExpertise);
		}
		
		// Must run before the loop, which uses Label, the radio buttons and the scroll panes that
		// CreerIHM creates.
		CreerIHM();
		BoutonValider.setEnabled(false);
		String Chemin = null, Chemin2 = null, NumNoyau = null, ResultatExpertise = null, TexteLabel = null;
		NumColonneExpertise = Resultat.ColumnNumber(Colonne);
		int NumColonneNoyau = EntreeExpertise.ColumnNumber("NumNoyau"), NumColonneDV = -1;
		if (SelectPics) NumColonneDV = Resultat.ColumnNumber("Pic");
		else NumColonneDV = Resultat.ColumnNumber("Lac");
		try{
			for (int i = 0; i < EntreeExpertise.Height(); i ++){
				ImageCourante = null; BufferedImageCourante = null; BufferedImageSegmentee = null;
				// The nucleus id is the first three characters of the value; a value starting with
				// "012" gives Chemin Patient/Stats/012.
				NumNoyau = EntreeExpertise.getValueString(i, NumColonneNoyau).substring(0, 3);
				Chemin = Patient +"/Stats/"+ NumNoyau;
				// Chemin2 is only built and printed; the images below are read from Chemin.
				Chemin2 = Patient + "/Stats/" + "Stats";
				if (SelectPics) Chemin2 += "/Pics/";
				else Chemin2 += "/Lacs/";
				Chemin2 += EntreeExpertise.getValueString(i, NumColonneNoyau)+"/";
				System.out.println("Chemin 2 = "+ Chemin2);
				
				TexteLabel = null;
				if (SelectPics){
					TexteLabel = "Focis = "+ EntreeExpertise.getValueInt(i, EntreeExpertise.ColumnNumber("NbFocis"));
					TexteLabel += ", Artefacts = "+ EntreeExpertise.getValueInt(i, EntreeExpertise.ColumnNumber("NbArtefacts"));
				}
				else {
					TexteLabel = "Trou = "+ EntreeExpertise.getValueInt(i, EntreeExpertise.ColumnNumber("NbTrousDiag"));
					TexteLabel += ", Multi-Trou = "+ EntreeExpertise.getValueInt(i, EntreeExpertise.ColumnNumber("NbTrousArtefacts"));
				}
				Label.setText(TexteLabel);
				
				// Lire l'image.
				ImageCourante = ImageIO.Read(Chemin + ".pgm");
				BufferedImageCourante = javax.imageio.ImageIO.read(new File(Chemin + ".png"));
				BufferedImageSegmentee = javax.imageio.ImageIO.read(new File(Chemin + ".png"));
				
				// Récuperer les informations de la ligne courante.
				Resultat.SelectWhere("Patient", FichierTabule.Equal, Patient);
				Resultat.SelectFromSelectionWhere("Noyau", FichierTabule.Equal, NumNoyau +".pgm");
				nbVolumes = Resultat.getNbSelected();
				
				// A nucleus without result rows is skipped without drawing or waiting.
				if (nbVolumes != 0){
					// Debut is the first selected row, and the next nbVolumes rows are then read
					// as that nucleus's volumes, so its rows must be adjacent in Resultat. For
					// example, selected rows 10, 11 and 12 give Debut 10 and nbVolumes 3.
					for (Debut = 0; Debut < Resultat.Height() && !Resultat.isSelected(Debut); Debut++);
					if (Debut == Resultat.Height()) throw new Error("Debut = Resultat.getHauteur()");
					
					// Remplir l'interface.
					for (int y = 0; y < nbVolumes; y ++) {
						ResultatExpertise = Resultat.getValueString(Debut+y, NumColonneExpertise);
						// Labels are matched by substring in this order, and any text matching
						// none of them stops the run with an Error.
						if (ResultatExpertise.contains("Rien")) BoutonRien[y].setSelected(true);
						else if (ResultatExpertise.contains("Foci")) BoutonFoci[y].setSelected(true);
						else if (ResultatExpertise.contains("Artefact")) BoutonArtefact[y].setSelected(true);
						else if (ResultatExpertise.contains("Precipite")) BoutonPrecipite[y].setSelected(true);
						else if (ResultatExpertise.contains("Trou")) {
							// Tested inside the Trou branch because "MultiTrou" also contains
							// "Trou"; checking Trou alone would never select the Multi-Trou
							// button.
							if (ResultatExpertise.contains("MultiTrou")) BoutonMultiTrou[y].setSelected(true);
							else BoutonTrou[y].setSelected(true);
						}
						else throw new Error("Expertise incorrecte, ligne "+ (Debut+y));
					}
					
					// Groups past this nucleus's volumes are reset to Rien so that choices from
					// the previous nucleus do not remain on screen.
					for (int y = nbVolumes; y < nbGroupe; y++) BoutonRien[y].setSelected(true);
					
					// Afficher le noyau.
					mesures = null; mesures = new Measures2D(ImageCourante); mesures.Basics(true, false);
					
					DessinerImage();
					// Enabled only once the nucleus is drawn, so a validation always refers to the
					// rows loaded above.
					BoutonValider.setEnabled(true);
					// Attend la validation du diagnostic avant de passer au noyau suivant.
					synchronized (verrou) {
						try {verrou.wait();} 
						catch (InterruptedException e) {e.printStackTrace();}
					}
				}
			}
		} catch (IOException e1) {e1.printStackTrace();}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * The path the edited table is saved to: the input file's folder, with "Modif_" before its name.
	 */
	private String FichierModifie() {
		// For example, "/data/res.txt" gives "/data/Modif_res.txt"; a bare name with no folder
		// gives just "Modif_res.txt", because a null parent File is ignored.
		File f = new File(FichierResultat);
		return new File(f.getParentFile(), "Modif_" + f.getName()).getPath();
	}
	/**
	 * Crée les différents constituants de l'interface.
	 */
	private void CreerIHM() {
		// Ajout d'un auditeur pour terminer l'application quand la fenêtre est fermée 
		WindowListener l = new WindowAdapter() {public void windowClosing(WindowEvent e) {Resultat.Write(FichierModifie(), false); System.exit(0);}};
		// Closing the window saves the edited table, in the input file's folder, under a name
		// prefixed with "Modif_", leaving the input file untouched, then ends the JVM.
		addWindowListener(l);
		// The window is the content area plus a margin on each side: 1100 by 950 pixels with the
		// defaults.
		setSize(Largeur + 2*Marge, Hauteur + 2*Marge);
		setLocation(200, 0);
		
		// Creation des divers constituants du formulaire
		Horizontale = Box.createHorizontalBox();
		VerticaleDroite = Box.createVerticalBox(); VerticaleGauche = Box.createVerticalBox();
		JLabel TitreVerticaleGauche = new JLabel("Noyau");
		TitreVerticaleGauche.setForeground(Color.BLUE);
		JLabel TexteZoom = new JLabel("Zoom -> "); 
		String[] TypeZoom = {"50 %", "100 %", "150 %", "200 %", "250 %", "300 %"};
		ListeZoom = new JList(TypeZoom); ListeZoom.setSelectedIndex(3);
		JPanel PanneauZoom = new JPanel();
		PanneauZoom.add(TexteZoom); PanneauZoom.add(ListeZoom); 
		// Maps the chosen entry to a scale factor and redraws both views at that size.
		ListeZoom.addListSelectionListener(lse -> {
				switch (ListeZoom.getSelectedIndex()) {
				case 0 : Zoom = 0.5; break;
				case 1 : Zoom = 1; break;
				case 2 : Zoom = 1.5; break;
				case 3 : Zoom = 2; break;
				case 4 : Zoom = 2.5; break;
				case 5 : Zoom = 3; break;
				// Reached only for an index outside 0 to 5, such as -1 when the list has no
				// selection.
				default : throw new Error("Default : valeur inconnue : "+ ListeZoom.getSelectedIndex());
				}
				DessinerImage();
		});
		
		ScrollPaneImageCouleur = new JScrollPane();
		ScrollPaneImageSegmentee = new JScrollPane();
		ScrollPaneImageCouleur.setDoubleBuffered(true); ScrollPaneImageSegmentee.setDoubleBuffered(true); VerticaleGauche.setDoubleBuffered(true);
		VerticaleGauche.add(TitreVerticaleGauche); VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge, 5))); VerticaleGauche.add(PanneauZoom); VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge, 5)));
		VerticaleGauche.add(ScrollPaneImageCouleur); VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge, 5))); VerticaleGauche.add(ScrollPaneImageSegmentee);
		
		// ---------------------------------------------------------------------------------------------------
		JLabel TitreVerticaleDroite = new JLabel("Diagnostic des noyaux"); TitreVerticaleDroite.setForeground(Color.BLUE);
		 
		BoutonRien = new JRadioButton[nbGroupe]; BoutonFoci = new JRadioButton[nbGroupe]; BoutonArtefact = new JRadioButton[nbGroupe]; BoutonPrecipite = new JRadioButton[nbGroupe];
		BoutonTrou = new JRadioButton[nbGroupe]; BoutonMultiTrou = new JRadioButton[nbGroupe];	Groupe = new ButtonGroup[nbGroupe]; BoiteGroupe = new Box[nbGroupe];
		// Each volume gets its own ButtonGroup, so exactly one of its six labels is selected; Rien
		// starts selected.
		for (int i = 0; i < nbGroupe; i ++) {
			BoutonRien[i] = new JRadioButton("Rien"); BoutonRien[i].setSelected(true);
			BoutonFoci[i] = new JRadioButton("Foci");
			BoutonArtefact[i] = new JRadioButton("Artefact");
			BoutonPrecipite[i] = new JRadioButton("Precipite");
			BoutonTrou[i] = new JRadioButton("Trou");
			BoutonMultiTrou[i] = new JRadioButton("Multi-Trou");
			Groupe[i] = new ButtonGroup(); BoiteGroupe[i] = Box.createHorizontalBox();
			Groupe[i].add(BoutonRien[i]); Groupe[i].add(BoutonFoci[i]); Groupe[i].add(BoutonArtefact[i]); Groupe[i].add(BoutonPrecipite[i]);
			Groupe[i].add(BoutonTrou[i]); Groupe[i].add(BoutonMultiTrou[i]);
			// Titles run from "Volume 0" to "Volume 74", matching the row offset y used with
			// Debut.
			TitledBorder TitreCouleur = BorderFactory.createTitledBorder("Volume "+ i); TitreCouleur.setTitleJustification(TitledBorder.DEFAULT_JUSTIFICATION);
			BoiteGroupe[i].setBorder(TitreCouleur);
			BoiteGroupe[i].add(BoutonRien[i]); 		BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10, 10))); 
			BoiteGroupe[i].add(BoutonFoci[i]); 		BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10, 10))); 
			BoiteGroupe[i].add(BoutonArtefact[i]); 	BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10, 10))); 
			BoiteGroupe[i].add(BoutonPrecipite[i]); BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10, 10))); 
			BoiteGroupe[i].add(BoutonTrou[i]); 		BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10, 10))); 
			BoiteGroupe[i].add(BoutonMultiTrou[i]);
		}

		BoutonValider = new JButton("Valider le diagnostic"); BoutonValider.setEnabled(false);
		// The button is disabled first and the rows are written before the notify, so the waiting
		// loop cannot change Debut or nbVolumes while the labels are being stored.
		BoutonValider.addActionListener(e -> {
			BoutonValider.setEnabled(false);
			EcrireExpertise();
			synchronized (verrou) {
				verrou.notify();
			}
		});
		Label = new JLabel();
		VerticaleDroite.setDoubleBuffered(true); VerticaleDroite.add(TitreVerticaleDroite); VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator()); VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(BoutonValider); VerticaleDroite.add(Label);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 15))); 
		VerticaleDroite.add(new JSeparator()); VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 15))); 
		Box VerticaleScrollPane = Box.createVerticalBox();
		// All 75 groups are stacked in one scroll pane, whether or not the current nucleus has
		// that many volumes.
		for (int i = 0; i < nbGroupe; i ++) VerticaleScrollPane.add(BoiteGroupe[i]);
		JScrollPane ScrollPane = new JScrollPane(VerticaleScrollPane);
		ScrollPane.setPreferredSize(new Dimension(500, 800));
		VerticaleDroite.add(ScrollPane);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 15))); 
		VerticaleDroite.add(new JSeparator()); VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(new JSeparator()); VerticaleDroite.add(new JSeparator());
		// ---------------------------------------------------------------------------------------------------
		
		Horizontale.setDoubleBuffered(true); Horizontale.add(VerticaleGauche); Horizontale.add(Box.createRigidArea(new Dimension(2*Marge, Marge))); Horizontale.add(VerticaleDroite);
		PanneauGeneral = new JPanel(); PanneauGeneral.add(Horizontale);
		PanneauGeneral.setVisible(true);
		PanneauGeneral.setPreferredSize(new Dimension(Largeur, Hauteur-Marge));
		PanneauGeneral.setDoubleBuffered(true);
		setContentPane(PanneauGeneral);
		setJMenuBar(CreerMenu()); 
		setVisible(true);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/*
	 * Dessine l'image adequat.
	 */
	private void DessinerImage() {
		// The scaled size is the image size times Zoom, truncated to an int; a 300 by 201 image at
		// 1.5 gives 450 by 301.
		int largeur = (int)(BufferedImageCourante.getWidth()*Zoom), hauteur = (int)(BufferedImageCourante.getHeight()*Zoom);
		Coordinates point = null;
		// Paints every contour point into the segmented copy with a fixed RGB value; the colour
		// view is not touched.
		for (Iterator<Coordinates> iter = mesures.Contour.Points().iterator(); iter.hasNext();){
			point = iter.next();
			BufferedImageSegmentee.setRGB(point.X, point.Y, -55000);
		}
		// Each call replaces the viewport contents with new labels holding freshly scaled copies
		// of both images.
		ScrollPaneImageCouleur.setViewportView(new JLabel(new ImageIcon(BufferedImageCourante.getScaledInstance(largeur, hauteur, Image.SCALE_DEFAULT))));
		ScrollPaneImageSegmentee.setViewportView(new JLabel(new ImageIcon(BufferedImageSegmentee.getScaledInstance(largeur, hauteur, Image.SCALE_DEFAULT))));
		// Alterne la taille d'un pixel pour forcer le rafraichissement de la fenetre.
		if(Redimensionnement%2 == 0) setSize(Largeur + 2*Marge - 1, Hauteur + 2*Marge - 1);
		else setSize(Largeur + 2*Marge + 1, Hauteur + 2*Marge + 1);
		Redimensionnement++;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/*
	 * Cree l'expertise final de la ligne courante
	 */
	private void EcrireExpertise(){
		// Only the current nucleus's rows Debut to Debut+nbVolumes-1 are written; groups beyond
		// nbVolumes are ignored. "MultiTrou" is written without a hyphen so that the constructor's
		// substring test reads it back correctly.
		for (int y = 0; y < nbVolumes; y ++) {
			if (BoutonRien[y].isSelected()) Resultat.setValue(Debut+y, NumColonneExpertise, "Rien");
			else if (BoutonFoci[y].isSelected()) Resultat.setValue(Debut+y, NumColonneExpertise, "Foci");
			else if (BoutonArtefact[y].isSelected()) Resultat.setValue(Debut+y, NumColonneExpertise, "Artefact");
			else if (BoutonPrecipite[y].isSelected()) Resultat.setValue(Debut+y, NumColonneExpertise, "Precipite");
			else if (BoutonTrou[y].isSelected()) Resultat.setValue(Debut+y, NumColonneExpertise, "Trou");
			else if (BoutonMultiTrou[y].isSelected()) Resultat.setValue(Debut+y, NumColonneExpertise, "MultiTrou");
			else throw new Error("Expertise incorrecte, aucun diagnostic selectionne dans le groupe "+ y);
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Creation la barre de menu du formulaire principal
	 */
	private JMenuBar CreerMenu() {
		JMenuBar barre = new JMenuBar();
		JMenu Fichier = new JMenu("Fichier"); JMenuItem Quitter = new JMenuItem("Quitter");
		Quitter.addMouseListener(new MouseListener() {public void mouseClicked(MouseEvent e) {} public void mouseEntered(MouseEvent e) {} public void mouseExited(MouseEvent e) {} 
				// Saves and exits as soon as the mouse is pressed on the item, the same way as
				// closing the window.
				public void mousePressed(MouseEvent e) {Resultat.Write(FichierModifie(), false); System.exit(0);} public void mouseReleased(MouseEvent e) {}});
		Fichier.add(new JSeparator()); Fichier.add(Quitter);
		
		barre.add(Fichier);
		
		return barre;
	}

	/**
	 * The arguments are, in order: expertise table path, result table path, expertise column name,
	 * patient folder, and "true" for focus review or anything else for hole review.
	 */
	public static void main(String args[]) throws Exception { new CorrelationNoyauVolumes(args[0], args[1], args[2], args[3], Boolean.parseBoolean(args[4])); }
}
