/*
 * Walks a folder of image pairs: each segmented image is labelled into connected components, and
 * each component big enough is shown as a crop of the colour image that follows it. The
 * constructor thread then waits on a shared lock until the Valider or Ignorer handler resets the
 * form and notifies it, one component at a time. Valider saves both crops into Stats, measures the
 * binarised component, computes shape indices and appends one line to Stats/Statistiques.txt. The
 * loop and handlers share the current crops, bounding box, output stream and validated count
 * through fields. VerifierSegmentation repeats the same pairing and size filter without a window,
 * printing one star per kept component.
 */
package softwares.progeria.nuclei;

import characterization.shapes.shapeIndexes.ShapeIndexesComputer;

import filesAndFolders.FichiersDossiersIHM;

import images.ImageIO;
import images.SubImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import measures.Measures2D;
import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import morphology.StructuringElement;

import processing.thresholding.Binary;

/**
 * <h1>Methodes afin d'extraire les images de noyaux dans une image complete.</h1><br>
 * <h2>Permet d'afficher l'image du noyau et de rentrer les donnees necessaires
 * au diagnostic.</h2><br>
 * <h2>Calcule les indices du noyau lors de sa validation</h2>
 */
public class ImagesDeNoyaux extends JFrame {

	/**
	 * A generated serial version UID for object Serialization.
	 */
	private static final long serialVersionUID = 1L;

	// IHM
	private Box Horizontale;
	private Box VerticaleDroite;
	private Box VerticaleGauche;
	/**
	 * Frame layout sizes: the frame is Largeur + 2 * Marge wide, so 800 + 100 = 900 by 850 pixels.
	 */
	private int Largeur = 800;
	private int Hauteur = 850;
	private int Marge = 50;
	/**
	 * Number of validated nuclei, used to name the n.pgm and n.png files in Stats; only Valider
	 * increments it, so ignored components take no number.
	 */
	private int nbImages = 0;
	/**
	 * Count of drawings; its parity picks which of two frame sizes DessinerImage sets.
	 */
	private int Redimensionnement = 0;
	/**
	 * Bounding box of the current component, set by the loop and read later by the Valider handler
	 * and DessinerImage to crop the colour image with width maxx - minx and height maxy - miny.
	 */
	private int minx;
	private int miny;
	private int maxx;
	private int maxy;
	/**
	 * Passed to the component separation and to the convex hull measure.
	 */
	private int SurfaceMinimum = 0;
	/**
	 * Name of the segmented file of the current pair, written as the last column of each
	 * statistics line.
	 */
	private String FichierCourant = null;
	/**
	 * Stream to Statistiques.txt, opened in the constructor and closed after the last pair; every
	 * validated nucleus appends one line.
	 */
	private DataOutputStream Sortie = null;
	private File Dossier = null;
	/**
	 * Whole colour image of the current pair, the source of the displayed and saved colour crops.
	 */
	private BufferedImage BufferedImageCourante = null;
	/**
	 * Crop of the current component taken from the labelled segmented image.
	 */
	private BufferedImage ImageCourante = null;
	private ShapeIndexesComputer indices = null;
	private Measures2D mesures = null;
	private JButton BoutonIgnorer = null;
	private JButton BoutonValider = null;
	private JList ListeBoursoufle = null;
	private JList ListeDiagnostic = null;
	private JList ListeTailleNoyau = null;
	private JList ListeTexture = null;
	private JPanel PanneauGeneral = null;
	private JRadioButton RadioBoutonReplie = null;
	private JRadioButton RadioBoutonRimMarquee = null;
	private JRadioButton RadioBoutonRimReguliere = null;
	private JRadioButton RadioBoutonSegmentation = null;
	private JScrollPane ScrollPaneImageCouleur = null;
	private JScrollPane ScrollPaneImageNDG = null;
	/**
	 * Each counter starts at 0 and accepts whole values from 0 to 50.
	 */
	private final JSpinner SpinnerFoci = new JSpinner(new SpinnerNumberModel(0,0,50,1));
	private final JSpinner SpinnerNbArtefact = new JSpinner(new SpinnerNumberModel(0,0,50,1));
	private final JSpinner SpinnerTrous = new JSpinner(new SpinnerNumberModel(0,0,50,1));
	private final JSpinner SpinnerTrousArtefact = new JSpinner(new SpinnerNumberModel(0,0,50,1));

	// Synchronisation
	private Object obj = new Object();

	// Algorithmes
	/** Classe permettant de binariser l'image trouvee * */
	protected Binary binary = new Binary(1);
	/** Classe permettant de labeliser l'image trouvee * */
	protected ConnectedComponentLabeling ccl = new UnionFindCcl();
	
	/**
	 * Builds an empty frame with no folder and no widgets; main uses it when called without
	 * arguments, and the frame is never made visible.
	 */
	public ImagesDeNoyaux(){
		
	}

	/**
	 * Runs the whole session: it only returns once every pair has been handled or the folder
	 * choice yields null, because it blocks for the user on each component.
	 */
	public ImagesDeNoyaux(String CheminDossier, int DimensionsMinimum, int SurfaceMinimum) throws IOException {
		super("Diagnostic des noyaux e partir des images completes.");

		// On initialise la surface minimale
		this.SurfaceMinimum = SurfaceMinimum;
		// On recupere le dossier contenant les images e traiter
		if (CheminDossier == null) {
			// With no path, the folder is chosen through FichiersDossiersIHM, starting from the
			// working directory; a null result returns before any file or window is created.
			Dossier = FichiersDossiersIHM
					.ChoisirDossier(new File("").getAbsolutePath(), true);
		} else {
			Dossier = new File(CheminDossier);
		}
		// Sorted by name, as the loop relies on each segmented file being directly followed by its
		// colour file, and listFiles gives no ordering guarantee.
		if (Dossier == null) return;
		File[] fichiers = Dossier.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read.
		if (fichiers == null) throw new IOException("Not a readable folder: " + Dossier.getPath());
		Arrays.sort(fichiers);

		// Preparation du dossier de resultats
		File Stats = new File(Dossier.getAbsolutePath() + "/Stats");
		// Results go into a Stats subfolder of the image folder.
		File Statistiques = new File(Stats.getAbsolutePath() + "/Statistiques.txt");

		// Creation du fichier de resultats
		try {
			// mkdir and createNewFile return false when the folder or file already exists, which
			// is accepted; the FileOutputStream then truncates an existing Statistiques.txt, so a
			// new run overwrites earlier results.
			Stats.mkdir();
			Statistiques.createNewFile();
			Sortie = new DataOutputStream(new FileOutputStream(Statistiques));

		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown before CreerIHM, so no window appears when the results file cannot be
			// opened.
			throw e;
		}

		// Creation de l'IHM
		CreerIHM();

		BufferedImage Segmentee = null;
		SubImage sousimage = null;
		Iterator<SubImage> iter;

		// Boucle sur les fichiers
		nbImages = 0;
		// Each pair advances i twice, once by the i++ on the read and once by the loop: with files
		// a_col, a_seg, b_col, b_seg sorted at indices 0 to 3, i = 0 reads index 0 as segmented
		// and index 1 as colour, then the loop goes on with i = 2.
		for (int i = 0; i < fichiers.length; i++) {
			if (fichiers[i].isFile() && !fichiers[i].getName().equalsIgnoreCase(".DS_Store")) {

				// Pas de validation par defaut
				BoutonIgnorer.setEnabled(false);
				BoutonValider.setEnabled(false);

				// Affichage de l'avancement dans le programme
				System.out.print(i + " - ");
				FichierCourant = fichiers[i].getName();

				// Labeliser l'image segmentee et separer ses composantes
				Segmentee = null;
				Segmentee = ImageIO.Read(Dossier.getPath() + "/" + fichiers[i++].getName());
				// The labelled image is split into one SubImage per component, with SurfaceMinimum
				// passed to the separation.
				ccl.Label(Segmentee, 0, false);
				iter = ccl.SeparateComponentsSub(Segmentee, SurfaceMinimum, 1).iterator();

				// Lecture de l'image couleur associee (fichier suivant)
				try {
					// If this read fails (or finds no image) the pair is skipped, so no crop
					// comes from the previous file's colour image.
					BufferedImageCourante = javax.imageio.ImageIO.read(new File(
							Dossier.getPath() + "/" + fichiers[i].getName()));
				} catch (IOException e1) {
					e1.printStackTrace();
					continue;
				}
				// The continue also leaves i on the colour file, so the loop's increment moves to
				// the next pair.
				if (BufferedImageCourante == null) continue;

				// Affichage de l'image et attente
				while (iter.hasNext()) {

					// Recuperer la prochaine sous-image
					ImageCourante = null;
					sousimage = null;
					sousimage = iter.next();
					ImageCourante = sousimage.SubImage();

					// A component is dropped only when both sides are under DimensionsMinimum:
					// with a minimum of 20, a 15 x 30 crop is still shown.
					if (ImageCourante.getHeight() < DimensionsMinimum
							&& ImageCourante.getWidth() < DimensionsMinimum) {
						continue;
					} else {
						// Recuperer les coordonnees de la boite englobante
						minx = sousimage.getMinx();
						miny = sousimage.getMiny();
						maxx = sousimage.getMaxx();
						maxy = sousimage.getMaxy();
						// Dessin de l'image
						DessinerImage();

						// Attente de l'utilisateur
						BoutonIgnorer.setEnabled(true);
						BoutonValider.setEnabled(true);
						// Blocks the constructor thread, which comes from main, until a button
						// handler on the Swing event thread calls notify on the same lock; an
						// interrupt is only printed and the loop moves on to the next component.
						synchronized (obj) {
							try {
								obj.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
				}
			}
		}
		// After the last pair the window stays open with both buttons off; closing it ends the
		// program.
		BoutonIgnorer.setEnabled(false);
		BoutonValider.setEnabled(false);

		// Fermeture du fichier de resultats
		try {
			// Closing flushes and releases Statistiques.txt.
			Sortie.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the two columns, the colour and binary views on the left and the diagnosis form with
	 * the two buttons on the right, then shows the frame and resets the form.
	 */
	private void CreerIHM() {

		// Quitter l'application a la fermeture de la fenetre
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Exits the whole process, even while the constructor thread waits for a click.
				System.exit(0);
			}
		});
		setSize(Largeur +2*Marge, Hauteur);
		this.setLocation(200, 0);

		// Box horizontale
		Horizontale = Box.createHorizontalBox();

		// Box verticale droite
		VerticaleDroite = Box.createVerticalBox();

		// Box verticale gauche
		VerticaleGauche = Box.createVerticalBox();

		// Panneau de l'image de depart
		JLabel TitreVerticaleGauche = new JLabel("Noyau");
		TitreVerticaleGauche.setForeground(Color.BLUE);
		// L'image colore
		ScrollPaneImageCouleur = new JScrollPane();
		// Holds the binarised component shown under the colour crop.
		ScrollPaneImageNDG = new JScrollPane();
		// Optimisations graphiques
		ScrollPaneImageCouleur.setDoubleBuffered(true);
		ScrollPaneImageNDG.setDoubleBuffered(true);
		VerticaleGauche.setDoubleBuffered(true);
		// On ajoute
		VerticaleGauche.add(TitreVerticaleGauche);
		VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge, 10)));
		VerticaleGauche.add(ScrollPaneImageCouleur);
		VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge, 10)));
		VerticaleGauche.add(ScrollPaneImageNDG);

		// Panneau de parametres
		JLabel TitreVerticaleDroite = new JLabel("Diagnostic");
		TitreVerticaleDroite.setForeground(Color.BLUE);

		// Boursoufle
		JLabel TexteBoursoufle = new JLabel("Noyau Boursoufle -> ");
		String[] TypeBoursoufle = { "Non boursoufle", "Legerement boursoufle", "Boursoufle" };
		// The position in each list is the code written to the statistics, here 0 for Non
		// boursoufle, 1 for Legerement boursoufle and 2 for Boursoufle.
		ListeBoursoufle = new JList<Object>(TypeBoursoufle);
		JPanel PanneauBoursoufle = new JPanel();
		PanneauBoursoufle.add(TexteBoursoufle);
		PanneauBoursoufle.add(ListeBoursoufle);

		// Segmentation
		RadioBoutonSegmentation = new JRadioButton("Erreur de segmentation");

		// Taille du noyau
		JLabel TexteTailleNoyau = new JLabel("Taille -> ");
		// ReInitialisation selects index 1, Normal, as the default size.
		String[] TypeTailleNoyau = { "Petit", "Normal", "Gros" };
		ListeTailleNoyau = new JList<Object>(TypeTailleNoyau);
		JPanel PanneauTailleNoyau = new JPanel();
		PanneauTailleNoyau.add(TexteTailleNoyau);
		PanneauTailleNoyau.add(ListeTailleNoyau);

		// Foci
		JLabel TexteFoci = new JLabel("Nombre de Foci -> ");
		JPanel PanneauFoci = new JPanel();
		PanneauFoci.add(TexteFoci);
		PanneauFoci.add(SpinnerFoci);
		
		// Nombre de trous
		JLabel TexteNbTrous = new JLabel("Nombre de Trous -> ");
		JPanel PanneauTrous = new JPanel();
		PanneauTrous.add(TexteNbTrous);
		PanneauTrous.add(SpinnerTrous);
		
		// Nombre de trous d'artefacts
		JLabel TexteNbTrousArtefact = new JLabel("Nombre de Trous de Artefacts -> ");
		JPanel PanneauTrousArtefact = new JPanel();
		PanneauTrousArtefact.add(TexteNbTrousArtefact);
		PanneauTrousArtefact.add(SpinnerTrousArtefact);
		
		/// Nombre d'artefacts de marquage
		JLabel TexteNbArtefact = new JLabel("Nombre d'Artefacts de marquage -> " );
		JPanel PanneauNbArtefact = new JPanel();
		PanneauNbArtefact.add(TexteNbArtefact);
		PanneauNbArtefact.add(SpinnerNbArtefact);

		// Texture
		JLabel TexteTexture = new JLabel("Texture -> ");
		String[] TypeTexture = { "Homogene", "Legerement non homogene", "Non homogene" };
		ListeTexture = new JList<Object>(TypeTexture);
		JPanel PanneauTexture = new JPanel();
		PanneauTexture.add(TexteTexture);
		PanneauTexture.add(ListeTexture);

		// Replie sur lui-e-meme
		RadioBoutonReplie = new JRadioButton("Noyau replie");

		// Rim marquee
		RadioBoutonRimMarquee = new JRadioButton("Rim marquee");

		// Rim Reguliere
		RadioBoutonRimReguliere = new JRadioButton("Rim reguliere");

		// Diagnostic
		JLabel TexteDiagnostic = new JLabel("Diagnostic -> ");
		String[] TypeDiagnostic = { "Normal", "Legerement anormal", "Anormal" };
		ListeDiagnostic = new JList<Object>(TypeDiagnostic);
		JPanel PanneauDiagnostic = new JPanel();
		PanneauDiagnostic.add(TexteDiagnostic);
		PanneauDiagnostic.add(ListeDiagnostic);

		// Validation
		BoutonValider = new JButton("Valider");
		BoutonValider.setEnabled(false);
		// Order matters: the crops are saved, then measures and indices are computed, then
		// EcrireStats reads the form, and only then is the form reset and the waiting loop woken.
		BoutonValider.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pas d'action sur les boutons
				BoutonIgnorer.setEnabled(false);
				BoutonValider.setEnabled(false);

				// On ecrit l'image et son masque
				try {
					// Both files share the counter, so the third validated nucleus gives
					// Stats/2.pgm and Stats/2.png.
					ImageIO.Write(ImageCourante, Dossier.getPath() + "/Stats/"
							+ nbImages + ".pgm", ImageIO.PGM);
					javax.imageio.ImageIO.write(
							BufferedImageCourante.getSubimage(minx, miny,
									maxx - minx, maxy - miny), "png", new File(
									Dossier.getPath() + "/Stats/" + nbImages + ".png"));
				} catch (IOException e1) {
					// A failed image write is only printed; measures and the statistics line are
					// still written.
					e1.printStackTrace();
				}

				// Les mesures e effectuer
				Mesures(binary.Filter(ImageCourante, 1));
				// Les indices a calculer
				Indices();
				// Ecriture des parametres utilisateur
				EcrireStats();
				// Deblocage du thread principal
				nbImages++;
				// Reset after EcrireStats, which reads the form; reversed, every line would hold
				// the default answers.
				ReInitialisation();
				synchronized (obj) {
					// Wakes the constructor thread waiting in the component loop.
					obj.notify();
				}
			}
		});

		// Ignorer
		BoutonIgnorer = new JButton("Ignorer");
		BoutonIgnorer.setEnabled(false);
		BoutonIgnorer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pas d'action sur les boutons
				BoutonIgnorer.setEnabled(false);
				BoutonValider.setEnabled(false);

				// Deblocage du thread principal
				ReInitialisation();
				// Ignorer writes nothing and keeps nbImages unchanged, so file numbering stays
				// continuous over validated nuclei.
				synchronized (obj) {
					obj.notify();
				}
			}
		});

		// On ajoute
		VerticaleDroite.setDoubleBuffered(true);
		// The order of the adds sets the top-to-bottom order of the form.
		VerticaleDroite.add(TitreVerticaleDroite);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 20)));
		VerticaleDroite.add(PanneauBoursoufle);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(RadioBoutonSegmentation);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(PanneauTailleNoyau);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(PanneauFoci);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(PanneauTrous);
		VerticaleDroite.add(PanneauTrousArtefact);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(PanneauNbArtefact);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(PanneauTexture);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(RadioBoutonReplie);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(RadioBoutonRimMarquee);
		VerticaleDroite.add(RadioBoutonRimReguliere);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(PanneauDiagnostic);

		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 20)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(BoutonValider);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50, 10)));
		VerticaleDroite.add(BoutonIgnorer);

		// On ajoute
		Horizontale.setDoubleBuffered(true);
		Horizontale.add(VerticaleGauche);
		// Gap of 100 by 50 pixels between the two columns.
		Horizontale.add(Box.createRigidArea(new Dimension(2 * Marge, Marge)));
		Horizontale.add(VerticaleDroite);

		// Le panneau principal
		PanneauGeneral = new JPanel();
		PanneauGeneral.add(Horizontale);
		PanneauGeneral.setVisible(true);
		// Keeps the main panel a margin shorter than the frame, leaving 800 by 800 for the
		// content.
		PanneauGeneral.setPreferredSize(new Dimension(Largeur, Hauteur - Marge));
		
		// Graphismes
		PanneauGeneral.setDoubleBuffered(true);
		setContentPane(PanneauGeneral);
		// The defaults are set after the lists exist, since ReInitialisation selects their items.
		setVisible(true);
		
		// Initialisation des parametres
		ReInitialisation();
	}

	/** Mesure les indices morpoplogiques sur les surfaces binaires uniquement */
	private void Mesures(BufferedImage image) {
		// Each validated nucleus gets a new Measures2D, so no result carries over from the
		// previous one.
		mesures = null;
		mesures = new Measures2D(image);
		mesures.Basics(true, false);
		mesures.EuclidianRadii();
		mesures.EuclidianDiameter();
		mesures.MainAxes();
		// Measures2D takes a Montanari (-15) distance, the one of the geodesic diameter below.
		mesures.DistanceMapAndDiskMax(new StructuringElement(new Object[] {
				6, StructuringElement.MONTANARI }));
		// Uses the same structuring element as the distance map.
		mesures.GeodesicDiameter(new StructuringElement(new Object[] {
				6, StructuringElement.MONTANARI }), false);
		mesures.DiskMin();
		mesures.NbHoles(true);
		mesures.ConnectedComponents(0, true);
		// The minimum surface given on the command line is reused for the convex hull.
		mesures.ConvexHull(true, SurfaceMinimum);
	}

	/** Calcule les indices relatifs aux mesures */
	private void Indices() {
		indices = null;
		// A new computer per nucleus; ComputeIndexes reads the mesures field, so Mesures must run
		// first.
		indices = new ShapeIndexesComputer();
		// Les indices 3D seuls ne sont pas definis sur un noyau 2D
		indices.Exclude_3DOnly_ShapeIndexes();
		indices.ComputeIndexes(mesures);
	}

	/** Affiche l'image de depart et le noyau binaire attendu */
	private void DessinerImage() {

		// Couleur - Gris
		ScrollPaneImageCouleur.setViewportView(new JLabel(new ImageIcon(
				BufferedImageCourante.getSubimage(minx, miny, maxx - minx,
						maxy - miny))));
		ScrollPaneImageCouleur.setSize(maxx - minx, maxy - miny);
		
		// NDG
		ScrollPaneImageNDG.setViewportView(new JLabel(new ImageIcon(
				binary.Filter(ImageCourante, 1))));
		ScrollPaneImageNDG.setSize(maxx - minx, maxy - miny);
		// Rafraichissement
		if (Redimensionnement % 2 == 0) {
			setSize(Largeur + 2 * Marge - 1, Hauteur - 1);
		} else {
			setSize(Largeur + 2 * Marge + 1, Hauteur + 1);
		}
		Redimensionnement++;

	}

	/** Ecrit les statistiques relatives au noyau dans le fichier statistiques */
	private void EcrireStats() {
		// Writes one space-separated line: surface, perimeter, each index from Features, then
		// twelve form answers in a fixed order, then the segmented file name and a newline;
		// readers of the file depend on this column order.
		try {

			// Mesures
			Sortie.write(String.valueOf(mesures.getSurface() + " ").getBytes(
					"ASCII"));
			Sortie.write(String.valueOf(mesures.getPerimetre() + " ")
					.getBytes("ASCII"));

			// Indices
			double[] valeurs = indices.Features();
			for (int i = 0; i < valeurs.length; i++) {
				Sortie.write(String.valueOf(valeurs[i] + " ")
						.getBytes("ASCII"));
			}

			// Parametres choisis par l'utilisateur
			Sortie.write(String.valueOf(ListeBoursoufle.getSelectedIndex() + " ")
					.getBytes("ASCII"));
			// Each check box becomes 1 when ticked and 0 otherwise.
			if (RadioBoutonSegmentation.isSelected()) {
				Sortie.write(String.valueOf("1 ").getBytes("ASCII"));
			} else {
				Sortie.write(String.valueOf("0 ").getBytes("ASCII"));
			}
			Sortie.write(String.valueOf(ListeTailleNoyau.getSelectedIndex() + " ")
					.getBytes("ASCII"));
			Sortie.write(String.valueOf(SpinnerFoci.getValue() + " ")
					.getBytes("ASCII"));
			Sortie.write(String.valueOf(SpinnerTrous.getValue() + " ")
					.getBytes("ASCII"));
			Sortie.write(String.valueOf(SpinnerTrousArtefact.getValue() + " ")
					.getBytes("ASCII"));
			Sortie.write(String.valueOf(SpinnerNbArtefact.getValue() + " ")
					.getBytes("ASCII"));
			Sortie.write(String.valueOf(ListeTexture.getSelectedIndex() + " ")
					.getBytes("ASCII"));
			if (RadioBoutonReplie.isSelected()) {
				Sortie.write(String.valueOf("1 ").getBytes("ASCII"));
			} else {
				Sortie.write(String.valueOf("0 ").getBytes("ASCII"));
			}
			if (RadioBoutonRimMarquee.isSelected()) {
				Sortie.write(String.valueOf("1 ").getBytes("ASCII"));
			} else {
				Sortie.write(String.valueOf("0 ").getBytes("ASCII"));
			}
			if (RadioBoutonRimReguliere.isSelected()) {
				Sortie.write(String.valueOf("1 ").getBytes("ASCII"));
			} else {
				Sortie.write(String.valueOf("0 ").getBytes("ASCII"));
			}
			Sortie.write(String.valueOf(ListeDiagnostic.getSelectedIndex() + " ")
					.getBytes("ASCII"));
			// Only the segmented file's name is written, not the colour one, and it is the last
			// column.
			Sortie.write(String.valueOf(FichierCourant).getBytes("ASCII"));
			Sortie.write("\n".getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Default answers for a new nucleus: first item in each list except size, which is Normal, no
	 * box ticked but Rim reguliere, and every counter at 0.
	 */
	private void ReInitialisation(){
		ListeBoursoufle.setSelectedIndex(0);
		ListeDiagnostic.setSelectedIndex(0);
		ListeTailleNoyau.setSelectedIndex(1);
		ListeTexture.setSelectedIndex(0);
		RadioBoutonReplie.setSelected(false);
		RadioBoutonRimMarquee.setSelected(false);
		RadioBoutonRimReguliere.setSelected(true);
		RadioBoutonSegmentation.setSelected(false);
		SpinnerFoci.setValue(0);
		SpinnerNbArtefact.setValue(0);
		SpinnerTrous.setValue(0);
		SpinnerTrousArtefact.setValue(0);
	}
	
	/**
	 * Dry run of the same pairing and size filter, without window or statistics, to check how many
	 * components each segmented image gives; it reuses the Dossier, FichierCourant and image
	 * fields.
	 */
	public void VerifierSegmentation(String CheminDossier, int DimensionsMinimum, int SurfaceMinimum) throws IOException {

		// Dossier contenant les fichiers
		if (CheminDossier == null) {
			Dossier = FichiersDossiersIHM
					.ChoisirDossier(new File("").getAbsolutePath(), true);
		} else {
			Dossier = new File(CheminDossier);
		}
		if (Dossier == null) return;
		File[] fichiers = Dossier.listFiles();
		if (fichiers == null) throw new IOException("Not a readable folder: " + Dossier.getPath());
		Arrays.sort(fichiers);

		BufferedImage Segmentee = null;
		SubImage sousimage = null;
		Iterator<SubImage> iter;

		// Boucle sur les fichiers
		for (int i = 0; i < fichiers.length; i++) {
			if (fichiers[i].isFile() && !fichiers[i].getName().equalsIgnoreCase(".DS_Store")) {
				
				// Affichage de l'avancement dans le programme
				System.out.print(i + " - ");
				FichierCourant = fichiers[i].getName();

				// Labeliser l'image segmentee et separer ses composantes
				Segmentee = null;
				// As in the constructor, i++ moves to the colour file of the pair.
				Segmentee = ImageIO.Read(Dossier.getPath() + "/" + fichiers[i++].getName());
				ccl.Label(Segmentee, 0, false);
				iter = ccl.SeparateComponentsSub(Segmentee, SurfaceMinimum, 1).iterator();

				// Lecture de l'image couleur associee (fichier suivant)
				try {
					BufferedImageCourante = javax.imageio.ImageIO.read(new File(
							Dossier.getPath() + "/" + fichiers[i].getName()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// Une etoile par noyau retenu
				while (iter.hasNext()) {

					// Recuperer la prochaine sous-image
					ImageCourante = null;
					sousimage = null;
					sousimage = iter.next();
					ImageCourante = sousimage.SubImage();

					// Same rule as the constructor: only components under the minimum in both
					// directions are skipped.
					if (ImageCourante.getHeight() < DimensionsMinimum
							&& ImageCourante.getWidth() < DimensionsMinimum) {
						continue;
					} else {
						// One star per component that the constructor would show.
						System.out.print("* ");
					}
				}
				// Ends the console line of the current pair.
				System.out.println();
			}
		}
	}

	/**
	 * With arguments, args[0] is the folder, args[1] the minimum dimension and args[2] the minimum
	 * surface, and all three are needed; the whole session runs inside the constructor on the main
	 * thread.
	 */
	public static void main(String args[]) throws IOException { if (args.length == 0) new ImagesDeNoyaux(); else new ImagesDeNoyaux(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2])); }
}
