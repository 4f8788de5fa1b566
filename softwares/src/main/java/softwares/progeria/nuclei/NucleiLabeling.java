/*
 * Runs an interactive session in which an expert grades cell nuclei one image pair at a time and
 * records the grades to text files. The main thread, started from main, builds the window and then
 * blocks on the monitor obj: first until a File menu item picks or creates an expert folder, then
 * once per nucleus until a grading button has written that nucleus's record. The Swing event
 * handlers set the state and call notify. The pending pairs (an original path followed by a
 * segmented path) live in Liste, which is read from the folder's Tirage file; for a new expert,
 * TirerAleatoirement fills that file in random pair order. Each graded pair adds one line to a
 * Labeling_ stats file and one line to a FocisWholes_ point file. Quitter writes the ungraded
 * pairs back to Tirage, so a later session resumes where this one stopped.
 */
package softwares.progeria.nuclei;

import filesAndFolders.FichiersDossiersIHM;

import gui.MailBox;

import images.ImageIO;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import javax.swing.Box;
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
import javax.swing.event.MouseInputListener;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesManager;

import measures.Measures2D;

import utils.times.Chronometer;

/**
 * The frame has two columns. The left one holds the zoom list, the two image panes and the flag
 * buttons. The right one holds the grading lists, the point-marking buttons, the rim radio buttons
 * and the validate button.
 */
public class NucleiLabeling extends JFrame {

	private static final long serialVersionUID = 1L;
	private Box Horizontale; // Conteneur horizontal
	private Box VerticaleDroite; // Conteneur pour partie droite
	private Box VerticaleGauche; // Conteneur pour partie gauche
	/**
	 * The base frame size is Largeur+2*Marge by Hauteur+2*Marge, which is 1100 by 950 with these
	 * values; DessinerImage nudges it by one pixel either way.
	 */
	private int Largeur = 1000; // Largeur du cadre
	private int Hauteur = 850; // Hauteur du cadre
	private int Marge = 50; // Marge de la fenetre
	/**
	 * Counts redraws; its parity decides whether DessinerImage shrinks or grows the frame by one
	 * pixel.
	 */
	private int Redimensionnement = 0;
	private double Zoom = 1; // Niveau de zoom
	private Scanner Entree = null; // Flux d'entree (input stream)
	/**
	 * Point file FocisWholes_..., which gets one line per graded nucleus from EcrireStats.
	 */
	private DataOutputStream Out = null; // Flux de sortie
	/**
	 * Stats file Labeling_... during the session; Quitter closes it and then reuses this field to
	 * rewrite Tirage.
	 */
	private DataOutputStream Sortie = null;
	/**
	 * The last two path segments of the current original image as cut by ExtraireInformations, for
	 * example b/c.png; it tags each output line.
	 */
	private String FichierCourant = null;
	/**
	 * Expert folder. It stays null until the File menu picks or creates one; while it is null the
	 * constructor keeps waiting and both menu items accept input.
	 */
	private String NomExpert = null;
	private File TirageExpert = null; // Fichier contenant liste de noyaux a niveler
	/**
	 * Flat queue of paths: each even index holds an original and the following odd index holds its
	 * segmented image. The head pair is the nucleus on screen, and it is removed only after it is
	 * graded.
	 */
	private List<String> Liste = null;
	/**
	 * Read from the segmented path and kept unmarked; it is shown in the upper pane and copied
	 * over BufferedImageSegmentee on every redraw.
	 */
	private BufferedImage BufferedImageCourante = null; // Image a traiter (noyau)
	/**
	 * Second copy of the segmented image; it receives the contour and point markers before being
	 * shown in the lower pane.
	 */
	private BufferedImage BufferedImageSegmentee = null; // Image segmentee (noyau)
	/**
	 * Read from the original path and used only to build mesures.
	 */
	private BufferedImage ImageCourante = null;
	private JButton BoutonErreurSegmentation = null; // Mauvaise segmentation du noyau
	private JButton BoutonFocis = null;
	private JButton BoutonNoyauReplie = null; // Noyau replie
	private JButton BoutonNoyauInexploitable = null; // Bouton noyau nul
	private JButton BoutonNoyauCoupe = null; // Noyau altere lors d'extraction
	private JButton BoutonNoyauxSuperposes = null; // Superpositions de noyaux
	private JButton BoutonWholes = null;
	private JButton BoutonValider = null;
	private JList ListeZoom = null;
	private JList ListeBoursoufle = null;
	private JList ListeTexture = null;
	private JList ListeTailleNoyau = null;
	private JList ListeDiagnostic = null;
	private JPanel PanneauGeneral = null;
	private JRadioButton RadioBoutonRimMarquee = null;
	private JRadioButton RadioBoutonRimReguliere = null;
	private JScrollPane ScrollPaneImageCouleur = null;
	private JScrollPane ScrollPaneImageSegmentee = null;
	/**
	 * Monitor through which the main thread waits and the event handlers wake it; every notify is
	 * made inside synchronized(obj), as Object.notify requires.
	 */
	private final Object obj = new Object();
	/**
	 * Times the whole session, which Quitter reads through marker 0, and each nucleus through
	 * marker.
	 */
	private Chronometer chrono = null;
	/**
	 * Measures of the current original image; their Contour points are painted onto the segmented
	 * copy.
	 */
	private Measures2D mesures = null;
	/**
	 * Chronometer marker for the nucleus on screen. It is created just before the main thread
	 * waits and is freed in EcrireStats once its elapsed time is written.
	 */
	private int marker;

	/**
	 * Modes held in Action. In DIAGNOSTIC, clicks neither add, move nor remove points; TAG_FOCIS
	 * and TAG_WHOLES route mouse edits and drawing to Focis or Wholes.
	 */
	private static final int DIAGNOSTIC = 0;
	private static final int TAG_FOCIS = 1;
	private static final int TAG_WHOLES = 2;


	/**
	 * Point sets edited with the mouse. They store the coordinates as the scroll pane receives
	 * them and are emptied for each nucleus by ReInitialisation.
	 */
	private CoordinatesManager Focis = new CoordinatesManager((LinkedList)null);
	private CoordinatesManager Wholes = new CoordinatesManager((LinkedList)null);

	/**
	 * Side in pixels of the squares drawn around points; the same value is passed to CatchingArea
	 * of both point sets.
	 */
	private int TaillePoints = 10;

	/**
	 * Current mouse mode; any zoom change resets it to DIAGNOSTIC.
	 */
	private int Action = DIAGNOSTIC;

	public NucleiLabeling() {
		super("Diagnostic des noyaux, noyaux par noyaux."); // initialisation nom du cadre
		// Both point sets get the same catching size as the squares that are drawn.
		this.Focis.CatchingArea(this.TaillePoints);
		this.Wholes.CatchingArea(this.TaillePoints);

		// Debut de session
		Calendar cal = Calendar.getInstance();
		this.chrono = new Chronometer();
		this.CreerIHM(); // creation interface graphique
		// The grading buttons stay off until a nucleus is displayed, because their handlers write
		// records that need Out, Sortie and a current nucleus.
		this.setBoutons(false); // Desactivation des boutons de diagnostic
		// Blocks the main thread until a File menu handler sets NomExpert and notifies.
		synchronized (this.obj) {
			try {
				this.obj.wait();
			} catch (InterruptedException e) {e.printStackTrace();}
		}

		// Recuperation fichier de tirage (objets images)
		this.TirageExpert = new File(this.NomExpert+"/Tirage");
		// A folder without Tirage cannot be resumed, so the program stops after showing the
		// message.
		if (!this.TirageExpert.exists()) {
			new MailBox(MailBox.BOX_OK, "Aucun fichier de tirage trouve pour cet expert !\nDonnees corrompues !", "Erreur de donnees");
			System.exit(0);
		}
		try {
			this.Liste = new ArrayList<String>(113);
			this.Entree = new Scanner(this.TirageExpert);
			// Each pass reads one pair of lines, original then segmented, which keeps Liste
			// even-sized.
			while (this.Entree.hasNext()) {
				this.Liste.add(this.Entree.nextLine());
				this.Liste.add(this.Entree.nextLine());
			}
			this.Entree.close();

			// Creation fichier de sortie (stats)
			String month = ((cal.get(Calendar.MONTH)+1) < 10) ? ("0"+String.valueOf(cal.get(Calendar.MONTH)+1)) : String.valueOf(cal.get(Calendar.MONTH)+1);
			String day = (cal.get(Calendar.DAY_OF_MONTH) < 10) ? ("0"+String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) : String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			String hour = (cal.get(Calendar.HOUR_OF_DAY) < 10) ? ("0"+String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) : String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			String minute = (cal.get(Calendar.MINUTE) < 10) ? ("0"+String.valueOf(cal.get(Calendar.MINUTE))) : String.valueOf(cal.get(Calendar.MINUTE));
			// The time stamp comes from cal, taken when the constructor started, with each field
			// padded to two digits. Calendar.MONTH is zero-based, so March gives 2+1=3 and then
			// "03".
			File FichierSortie = new File(this.NomExpert+"/"+"Labeling_"+cal.get(Calendar.YEAR)+"_"+month+"_"+day+"_"+hour+"_"+minute);
			// Both output files share the same suffix, so a stats file and its point file pair up
			// by name.
			FichierSortie.createNewFile();
			this.Sortie = new DataOutputStream(new FileOutputStream(FichierSortie));

			// Creation des fichier de sortie focis et wholes.
			File FichierOut = new File(this.NomExpert+"/"+"FocisWholes_"+cal.get(Calendar.YEAR)+"_"+month+"_"+day+"_"+hour+"_"+minute);
			FichierOut.createNewFile();
			this.Out = new DataOutputStream(new FileOutputStream(FichierOut));

		} catch (FileNotFoundException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}

		// Expertise des noyaux
		try {
			// One pass per nucleus. When every pair has been graded, the loop ends and Quitter
			// saves the now empty remainder and exits.
			while (this.Liste.size() > 0) {
				this.ImageCourante = null;
				this.BufferedImageCourante = null;
				this.BufferedImageSegmentee = null;
				// Image traitée courant afficher dans l'application
				this.ExtraireInformations(this.Liste.get(0)); // Information sur le noyau courant

				// The head pair is shown. The original at index 0 feeds the measures, and the
				// segmented image at index 1 is loaded twice, so that one copy can be drawn over
				// and the other can restore it.
				this.ImageCourante = ImageIO.Read(this.Liste.get(0)); // Chargement image originale
				this.BufferedImageCourante = javax.imageio.ImageIO.read(new File(this.Liste.get(1))); // Chargement image segmentee
				this.BufferedImageSegmentee = javax.imageio.ImageIO.read(new File(this.Liste.get(1)));
				this.mesures = null;
				this.mesures = new Measures2D(this.ImageCourante);
				this.mesures.Basics(true, false);
				// Clears the points and selections left from the previous nucleus before anything
				// is drawn.
				this.ReInitialisation();
				this.DessinerImage(); // Affichage image originale + contours
				this.setBoutons(true); // Activation des boutons de diagnostic
				// Starts this nucleus's timer; EcrireStats reads it and then frees it.
				this.marker = this.chrono.NewMarker();
				// Waits until a grading button has written this nucleus and notified. Only then is
				// the pair dropped, so quitting while waiting keeps it in Liste for the next
				// session.
				synchronized (this.obj) {
					try {
						this.obj.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				this.Liste.remove(0);// Elimination image originale courante
				this.Liste.remove(0);// Elimintation image segmentee courante
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		this.Quitter();
	}

	/**
	 * @name CreerIHM
	 * 
	 * @return void
	 * 
	 * Creation de l'interface graphique
	 */
	private void CreerIHM() {
		// Closing the window goes through Quitter, so the remaining queue is saved before the
		// program exits.
		WindowListener l = new WindowAdapter() {
			public void windowClosing(WindowEvent e) {Quitter();}};
			this.addWindowListener(l);

			this.setSize(this.Largeur+2*this.Marge, this.Hauteur+2*this.Marge);
			this.setLocation(200, 0); // Position sur l'ecran
			this.Horizontale = Box.createHorizontalBox();
			this.VerticaleDroite = Box.createVerticalBox();
			this.VerticaleGauche = Box.createVerticalBox();
			JLabel TitreVerticaleGauche = new JLabel("Noyau");
			TitreVerticaleGauche.setForeground(Color.BLUE);
			JLabel TexteZoom = new JLabel("Zoom -> ");
			// The listener below maps the list index to Zoom: 0 gives 0.5, 1 gives 1, and so on up
			// to 5, which gives 3.
			String TypeZoom[] = {"50 %", "100 %", "150 %", "200 %", "250 %", "300 %"};
			this.ListeZoom = new JList(TypeZoom);
			// Index 1 is preselected so that it matches the initial Zoom of 1.
			this.ListeZoom.setSelectedIndex(1);
			JPanel PanneauZoom = new JPanel();
			PanneauZoom.add(TexteZoom);
			PanneauZoom.add(this.ListeZoom);
			this.ListeZoom.addListSelectionListener(
				(lse) -> {
					// Any index outside 0 to 5, including -1 when the selection is emptied,
					// reaches the default and throws an Error.
					switch (this.ListeZoom.getSelectedIndex()) {
						case 0:
								this.Zoom = 0.5; break;
						case 1:
								this.Zoom = 1; break;
						case 2:
								this.Zoom = 1.5; break;
						case 3:
								this.Zoom = 2; break;
						case 4:
								this.Zoom = 2.5; break;
						case 5:
								this.Zoom = 3; break;
						default:
								throw new Error("Default: unfnow value of zoom = "+this.ListeZoom.getSelectedIndex());
					}
					// A zoom change leaves point marking, so the redraw that follows shows no
					// point squares.
					NucleiLabeling.this.Action = NucleiLabeling.DIAGNOSTIC;
					NucleiLabeling.this.DessinerImage();
				});

				// Ecouteur pour placer/deplacer/supprimer les focis et wholes.
				MouseInputListener mouse = new MouseInputListener() {
					// These are compile-time constants so that they can serve as case labels.
					public static final int ClicG = MouseEvent.BUTTON1;
					public static final int ClicM = MouseEvent.BUTTON2;
					public static final int ClicD = MouseEvent.BUTTON3;
					public void mouseClicked(MouseEvent me) {
				switch (me.getButton()) {
					// A left click adds a point to the set of the current mode. In DIAGNOSTIC mode
					// nothing is added, but the image is still redrawn.
					case ClicG: if (NucleiLabeling.this.Action == TAG_FOCIS) { // Detection Focis -> bouton gauche
						Focis.NewPoint (me.getX(), me.getY(), 0);
					}

					else if (NucleiLabeling.this.Action == TAG_WHOLES) { // Detection Wholes -> bouton gauche
						Wholes.NewPoint (me.getX(), me.getY(), 0);
					}

					DrawSegmentationFocisWholes(); break;

					// Clic milieu ou droit => supprimer focis/wholes
					case ClicM:
					case ClicD:
					// Middle and right clicks remove only the point found under the cursor. When
					// no point is found (-1), nothing is removed.
					if (NucleiLabeling.this.Action == TAG_FOCIS && Focis.Find(me.getX(), me.getY(), 0) != -1) Focis.Remove(Focis.Find(me.getX(), me.getY(), 0));
					else if (NucleiLabeling.this.Action == TAG_WHOLES && Wholes.Find(me.getX(), me.getY(), 0) != -1) Wholes.Remove(Wholes.Find(me.getX(), me.getY(), 0));
					DrawSegmentationFocisWholes(); break;
				}
			}

			public void mouseEntered (MouseEvent me) {}
			public void mouseExited (MouseEvent me) {}
			public void mousePressed (MouseEvent me) {
				switch (me.getButton()) {
					// Remembers which point, if any, lies under the cursor; Find gives -1 when
					// there is none, which leaves no point taken.
					case ClicG: if (NucleiLabeling.this.Action == TAG_FOCIS ) Focis.TakenPoint(Focis.Find(me.getX(), me.getY(), 0));
					else if (NucleiLabeling.this.Action == TAG_WHOLES) Wholes.TakenPoint(Wholes.Find(me.getX(), me.getY(), 0));
					break;
				}
			}

			public void mouseReleased (MouseEvent me) {
				// Releasing any button drops the taken point, so later drags move nothing.
				if (NucleiLabeling.this.Action == TAG_FOCIS) Focis.TakenPoint(-1);
				else if (NucleiLabeling.this.Action == TAG_WHOLES) Wholes.TakenPoint(-1);
			}

			public void mouseDragged (MouseEvent me) {
				// During a drag, getButton may report no button, so the left button is detected
				// from the extended modifiers instead.
				switch (((me.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0) ? ClicG : me.getButton()) {
					// Only a point taken on press moves, and it follows the cursor; the image is
					// redrawn on every drag event, even when nothing moved.
					case ClicG: if (NucleiLabeling.this.Action == TAG_FOCIS && Focis.TakenPoint() != -1) Focis.setPoint(Focis.TakenPoint(), me.getX(), me.getY(), 0);
								else if (NucleiLabeling.this.Action == TAG_WHOLES && Wholes.TakenPoint() != -1) Wholes.setPoint(Wholes.TakenPoint(), me.getX(), me.getY(), 0);
								DrawSegmentationFocisWholes();
								break;
							}
						}

						public void mouseMoved (MouseEvent me) {}
					};
					this.ScrollPaneImageCouleur = new JScrollPane();
					this.ScrollPaneImageSegmentee = new JScrollPane();

					this.ScrollPaneImageCouleur.setDoubleBuffered(true);
					this.ScrollPaneImageSegmentee.setDoubleBuffered(true);
					// Only the lower pane listens to the mouse, so points are placed over the
					// marked copy, using the coordinates delivered to the scroll pane unchanged.
					this.ScrollPaneImageSegmentee.addMouseListener(mouse);
					this.ScrollPaneImageSegmentee.addMouseMotionListener(mouse);

					this.BoutonErreurSegmentation = new JButton("Erreur de segmentation");
					this.BoutonErreurSegmentation.setEnabled(false);
					// Each flag button writes a record with its own flag set to 1 and skips the
					// list checks, so any unselected list is written as -1; it then wakes the main
					// thread for the next nucleus.
					this.BoutonErreurSegmentation.addActionListener(
						(e) -> {
							// Disabling the buttons first stops a second click from writing
							// another record for the same nucleus.
							NucleiLabeling.this.setBoutons(false);
							NucleiLabeling.this.EcrireStats(1, 0, 0, 0, 0);
							synchronized (NucleiLabeling.this.obj) {
								NucleiLabeling.this.obj.notify();
							}
						});
					this.BoutonNoyauxSuperposes = new JButton("Noyaux superposes/colles/mitose");
					this.BoutonNoyauxSuperposes.setEnabled(false);
					this.BoutonNoyauxSuperposes.addActionListener(
						(e) -> {
							NucleiLabeling.this.setBoutons(false);
							NucleiLabeling.this.EcrireStats(0, 1, 0, 0, 0);
							synchronized (NucleiLabeling.this.obj) {
								NucleiLabeling.this.obj.notify();
							}
						});
					this.BoutonNoyauCoupe = new JButton("Noyau coupe (sur le bord)");
					this.BoutonNoyauCoupe.setEnabled(false);
					this.BoutonNoyauCoupe.addActionListener(
						(e) -> {
							NucleiLabeling.this.setBoutons(false);
							NucleiLabeling.this.EcrireStats(0, 0, 1, 0, 0);
							synchronized (NucleiLabeling.this.obj) {
								NucleiLabeling.this.obj.notify();
							}
						});
					this.BoutonNoyauReplie = new JButton("Noyau replie/dechire");
					this.BoutonNoyauReplie.setEnabled(false);
					this.BoutonNoyauReplie.addActionListener(
						(e) -> {
							NucleiLabeling.this.setBoutons(false);
							NucleiLabeling.this.EcrireStats(0, 0, 0, 1, 0);
							synchronized (NucleiLabeling.this.obj) {
								NucleiLabeling.this.obj.notify();
							}
						});
					this.BoutonNoyauInexploitable = new JButton("Noyau inexploitable");
					this.BoutonNoyauInexploitable.setEnabled(false);
					this.BoutonNoyauInexploitable.addActionListener(
						(e) -> {
							NucleiLabeling.this.setBoutons(false);
							NucleiLabeling.this.EcrireStats(0, 0, 0, 0, 1);
							synchronized (NucleiLabeling.this.obj) {
								NucleiLabeling.this.obj.notify();
							}
						});

					// Ajout composants dans la boite verticale GAUCHE
					this.VerticaleGauche.setDoubleBuffered(true);
					this.VerticaleGauche.add(TitreVerticaleGauche);
					this.VerticaleGauche.add(Box.createRigidArea(new Dimension(this.Marge, 5)));
					this.VerticaleGauche.add(PanneauZoom);
					this.VerticaleGauche.add(Box.createRigidArea(new Dimension(this.Marge, 5)));
					this.VerticaleGauche.add(this.ScrollPaneImageCouleur);
					this.VerticaleGauche.add(Box.createRigidArea(new Dimension(this.Marge, 5)));
					this.VerticaleGauche.add(this.BoutonErreurSegmentation);
					this.VerticaleGauche.add(Box.createRigidArea(new Dimension(this.Marge, 5)));
					this.VerticaleGauche.add(this.BoutonNoyauCoupe);
					this.VerticaleGauche.add(Box.createRigidArea(new Dimension(this.Marge, 5)));
					this.VerticaleGauche.add(this.BoutonNoyauReplie);
					this.VerticaleGauche.add(Box.createRigidArea(new Dimension(this.Marge, 5)));
					this.VerticaleGauche.add(this.BoutonNoyauInexploitable);
					this.VerticaleGauche.add(Box.createRigidArea(new Dimension(this.Marge, 5)));
					this.VerticaleGauche.add(this.ScrollPaneImageSegmentee);

					JLabel TitreVerticaleDroite = new JLabel("Diagnostic des noyaux");
					TitreVerticaleDroite.setForeground(Color.BLUE);
					JLabel TexteBoursoufle = new JLabel("Forme -> ");
					String TypeBoursoufle[] = {"Normale (convexe)", "Anormale (boursouflee)", "Incertaine"};
					this.ListeBoursoufle = new JList(TypeBoursoufle);
					JPanel PanneauBoursoufle = new JPanel();
					PanneauBoursoufle.add(TexteBoursoufle);
					PanneauBoursoufle.add(this.ListeBoursoufle);
					JLabel TexteTexture = new JLabel("<- Texture");
					String TypeTexture[] = {"Homogene", "Non homogene", "Incertaine"};
					this.ListeTexture = new JList(TypeTexture);
					JPanel PanneauTexture = new JPanel();
					PanneauTexture.add(this.ListeTexture);
					PanneauTexture.add(TexteTexture);
					Box Horizontale1 = Box.createHorizontalBox();
					// Ajout composants dans la boite horizontale Horizontale1
					Horizontale1.add(PanneauBoursoufle);
					Horizontale1.add(PanneauTexture);

					JLabel TexteTailleNoyau = new JLabel("Taille -> ");
					String TypeTailleNoyau[] = {"Normale", "Anormale (petite/grosse)", "Incertaine"};
					this.ListeTailleNoyau = new JList(TypeTailleNoyau);
					JPanel PanneauTailleNoyau = new JPanel();
					PanneauTailleNoyau.add(TexteTailleNoyau);
					PanneauTailleNoyau.add(this.ListeTailleNoyau);
					this.BoutonFocis = new JButton("Marquer les focis");
					this.BoutonFocis.setEnabled(false);
					// Forcing index 1 fires the zoom listener, which sets Zoom to 1 and resets
					// Action; Action is set afterwards so that the marking mode sticks. The point
					// squares are drawn without zoom scaling, which is why the zoom is reset here.
					this.BoutonFocis.addActionListener(
						(e) -> { NucleiLabeling.this.ListeZoom.setSelectedIndex(1);
							NucleiLabeling.this.Action = TAG_FOCIS;
							NucleiLabeling.this.DessinerImage();});
					this.BoutonWholes = new JButton("Marquer les trous");
					this.BoutonWholes.setEnabled(false);
					this.BoutonWholes.addActionListener(
						(e) -> { NucleiLabeling.this.ListeZoom.setSelectedIndex(1);
							NucleiLabeling.this.Action = TAG_WHOLES;
							NucleiLabeling.this.DessinerImage();});
					JLabel TexteDiagnostic = new JLabel("Diagnostic -> ");
					String TypeDiagnostic[] = {"Normal (Sain)", "Anormal (Pathologique)", "Incertain"};
					this.ListeDiagnostic = new JList(TypeDiagnostic);
					JPanel PanneauDiagnostic = new JPanel();
					PanneauDiagnostic.add(TexteDiagnostic);
					PanneauDiagnostic.add(this.ListeDiagnostic);
					this.RadioBoutonRimMarquee = new JRadioButton("Rim marquee");
					this.RadioBoutonRimReguliere = new JRadioButton("Rim reguliere");
					this.BoutonValider = new JButton("Valider le diagnostic");
					this.BoutonValider.setEnabled(false);
					this.BoutonValider.addActionListener(
						(e) -> {
							// A record needs all four lists chosen, and getSelectedIndex returns
							// -1 for an empty selection. The rim radio buttons are optional and
							// are written as 0 when unselected.
							if ((NucleiLabeling.this.ListeBoursoufle.getSelectedIndex() < 0) || (NucleiLabeling.this.ListeTexture.getSelectedIndex() < 0) ||
								(NucleiLabeling.this.ListeTailleNoyau.getSelectedIndex() < 0) || (NucleiLabeling.this.ListeDiagnostic.getSelectedIndex() < 0)) {
								new MailBox(MailBox.BOX_OK, "Au moins un champs non renseigne.", "Diagnostic incomplet");
							    return;
								}
							NucleiLabeling.this.setBoutons(false);
							// All five flag arguments at 0 give a record with no flag set.
							NucleiLabeling.this.EcrireStats(0, 0, 0, 0, 0);
							synchronized (NucleiLabeling.this.obj) {
								NucleiLabeling.this.obj.notify();
							}
						});

					// Ajout composants dans la boite verticale DROITE
					this.VerticaleDroite.setDoubleBuffered(true);
					this.VerticaleDroite.add(TitreVerticaleDroite);
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
					this.VerticaleDroite.add(Horizontale1);
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
					this.VerticaleDroite.add(PanneauTailleNoyau);
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
					this.VerticaleDroite.add(this.BoutonFocis);
					this.VerticaleDroite.add(this.BoutonWholes);
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
					this.VerticaleDroite.add(this.RadioBoutonRimMarquee);
					this.VerticaleDroite.add(this.RadioBoutonRimReguliere);
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
					this.VerticaleDroite.add(PanneauDiagnostic);
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,15)));
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(new JSeparator());
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));
					this.VerticaleDroite.add(this.BoutonValider);
					this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));
					this.VerticaleDroite.add(new JSeparator());

					// Liant les composants graphiques
					this.Horizontale.setDoubleBuffered(true);
					this.Horizontale.add(this.VerticaleGauche);
					this.Horizontale.add(Box.createRigidArea(new Dimension(2*this.Marge, this.Marge)));
					this.Horizontale.add(this.VerticaleDroite);
					this.PanneauGeneral = new JPanel();
					this.PanneauGeneral.add(this.Horizontale);
					this.PanneauGeneral.setVisible(true);
					this.PanneauGeneral.setPreferredSize(new Dimension(this.Largeur, this.Hauteur-this.Marge));
					this.PanneauGeneral.setDoubleBuffered(true);
					this.setContentPane(this.PanneauGeneral);
					this.setJMenuBar(this.CreerMenu());
					// The frame is shown before the constructor waits, so the menu can be used
					// while the main thread is blocked.
					this.setVisible(true);
				}

			/**
			 * @name CreerMenu
			 * 
			 * @return JMenuBar
			 * Creation de la barre des menus
			 */
			private JMenuBar CreerMenu() {
				// Each item reacts to the mouse through a MouseListener: Nouvelle and Ouvrir act
				// on release, Quitter on press.
				JMenuBar barre = new JMenuBar();
				JMenu Fichier = new JMenu("Fichier");
				JMenuItem Nouvelle = new JMenuItem("Nouvelle expertise");
				Nouvelle.addMouseListener(new MouseListener() {
					public void mouseClicked(MouseEvent arg0) {}
					public void mouseEntered(MouseEvent arg0) {}
					public void mouseExited(MouseEvent arg0) {}
					public void mousePressed(MouseEvent arg0) {}
					public void mouseReleased(MouseEvent arg0) {
						// Ignored once a session has a folder, so only the first choice starts a
						// session.
						if (NomExpert != null) return;
						MailBox boite = new MailBox(MailBox.BOX_TEXT, "Entrez votre nom", "Creation d'une nouvelle expertise.");
						if (boite.getReponseString() == null || boite.getReponseString().equalsIgnoreCase("")) {
							new MailBox(MailBox.BOX_OK, "Aucun nom n'a ete saisi !", "Erreur de saisie");
							return;
						}
						// A new expertise is a new folder under ./Experts; an existing name is
						// refused, so no earlier expertise is overwritten.
						String nom = "./Experts/"+boite.getReponseString();
						File dossier = new File(nom);
						if (dossier.exists()) {
							new MailBox(MailBox.BOX_OK, "Il existe deje une expertise avec ce nom !", "Erreur de saisie, nom existant");
							return;
						}
						NomExpert = nom;
						File Tirage = new File(NomExpert+"/Tirage");
						try {
							dossier.mkdir();
							Tirage.createNewFile();
						} catch (IOException e1) {e1.printStackTrace();}
						// Fills Tirage with a shuffled list of every pair before the main thread
						// reads it.
						TirerAleatoirement(Tirage); // Creation fichier de tirage
						// Wakes the constructor, which then reads NomExpert/Tirage.
						synchronized (obj) {obj.notify();} // Debut de session
					}
				});
				JMenuItem Ouvrir = new JMenuItem("Ouvrir expertise");
				Ouvrir.addMouseListener(new MouseListener() {
					public void mouseClicked(MouseEvent arg0) {}
					public void mouseEntered(MouseEvent arg0) {}
					public void mouseExited(MouseEvent arg0) {}
					public void mousePressed(MouseEvent arg0) {}
					public void mouseReleased(MouseEvent arg0) {
						if (NomExpert != null) return;
						// The chosen folder must already hold Tirage; otherwise the constructor
						// stops with an error.
						File dossier = FichiersDossiersIHM.ChoisirDossier(
							new File("./Experts").getAbsolutePath(), false);
						if (dossier == null) return;
						NomExpert = dossier.getAbsolutePath();
						synchronized (obj) {obj.notify();} // Debut de session
					}
				});
				JMenuItem Quitter = new JMenuItem("Quitter");
				Quitter.addMouseListener(new MouseListener() {
					public void mouseClicked(MouseEvent arg0) {}
					public void mouseEntered(MouseEvent arg0) {}
					public void mouseExited(MouseEvent arg0) {}
					public void mousePressed(MouseEvent arg0) {Quitter();}
					public void mouseReleased(MouseEvent arg0) {}
				});
				Fichier.add(Nouvelle);
				Fichier.add(Ouvrir);
				Fichier.add(new JSeparator());
				Fichier.add(Quitter);
				barre.add(Fichier);
				return barre;
			}

			/**
			 * @name Quitter
			 * 
			 * @return void
			 * 
			 * Quitte l'application.
			 */
			private void Quitter() {
				// Reached from the main thread after the last nucleus, or from the event thread on
				// window close or the menu, possibly while the main thread is waiting.
				Iterator<String> iter = null;
				try {
					// Flux de sortie sur fichier de tirage
					if (Sortie != null)
						Sortie.close();
					// The stats stream is closed first because this field is reused for Tirage.
					Sortie = null;
					if (NomExpert != null) {
						// Tirage is overwritten with what is left in Liste, one path per line.
						// Ungraded pairs, including one still on screen, reopen next time, and an
						// empty Liste leaves Tirage empty.
						Sortie = new DataOutputStream(new FileOutputStream(NomExpert+"/"+"Tirage"));
						iter = this.Liste.iterator();
						while (iter.hasNext())
							Sortie.write((iter.next()+"\n").getBytes("ASCII"));
						Sortie.close();
						// The session time since marker 0 is printed to standard error.
						System.err.println("Temps de travail : "+this.chrono.getTimeSinceMarker(0)+"s");
					}
				} catch (IOException e) {e.printStackTrace();}
				System.exit(0);
			}

			/**
			 * @name TirerAleatoirement
			 * 
			 * @return void
			 * 
			 * Cree le fichier de tirage a partir des donnees du dossier extraction
			 */
			private void TirerAleatoirement(File fichier) {
				// Every subfolder of ./Resultat_Extraction_Tous_Noyaux contributes its files, read
				// two at a time as an (original, segmented) pair; files lying directly in the top
				// folder are skipped.
				File[] DossierNoyaux = new File("./Resultat_Extraction_Tous_Noyaux/").listFiles();
				File[] ListeNoyaux = null;
				Iterator<String> iter = null;
				List<String> ListeComplete = new ArrayList<String>(113);
				int i, j, position;
				DataOutputStream sortie = null;
				for (i = 0; i < DossierNoyaux.length; i++)
					if (DossierNoyaux[i].isDirectory()) {
						ListeNoyaux = null;
						ListeNoyaux = DossierNoyaux[i].listFiles();
						// Sorted by name, so that each original is followed by its segmented image.
						Arrays.sort(ListeNoyaux);

						// Insertion de chaque paire (originale, segmentee) a une position paire aleatoire
						for (j = 0; j < ListeNoyaux.length; j++) {
							if (ListeNoyaux[j].getName().equalsIgnoreCase(".DS_Store"))
								continue;
							// Draws an even index in [0, size). On an empty list it is 0, so the
							// first pair starts the list; each later pair goes before a randomly
							// chosen existing pair, never after the last one. For example, with
							// [A1, A2, B1, B2], position 2 yields [A1, A2, C1, C2, B1, B2].
							do {
								position = (int) (Math.random()*ListeComplete.size());
							} while(position%2 == 1);
							// j is advanced inside the call, so the pair's second file lands right
							// after the first and the for loop's own j++ moves on to the next
							// pair. Inserting at even positions keeps every original at an even
							// index.
							ListeComplete.add(position, ListeNoyaux[j++].getAbsolutePath());
							ListeComplete.add(position+1, ListeNoyaux[j].getAbsolutePath());
						}
					}
					// Writes one absolute path per line in ASCII, the format the constructor reads
					// back two lines at a time.
					try {
						sortie = new DataOutputStream(new FileOutputStream(fichier));
						iter = ListeComplete.iterator();
						while (iter.hasNext())
							sortie.write((iter.next()+"\n").getBytes("ASCII"));
						sortie.close();
					} catch (UnsupportedEncodingException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
				}

			/**
			 * @name ExtraireInformations
			 * 
			 * @return void
			 * 
			 * Extraction des informations sur le noyau courant.
			 */
			private void ExtraireInformations(String nom) {
				// Walks back past the last '/' and then on to the '/' before it, and keeps the
				// text after that one: the parent folder and the file name. For /a/b/c.png, the
				// first loop stops on the '/' at index 4, leaving pos at 3; the second stops on
				// the '/' at index 2; pos++ gives 3, and the result is b/c.png. The path needs at
				// least two '/' characters, otherwise charAt reaches a negative index and throws.
				int pos = nom.length() - 1;
				while (nom.charAt(pos--) != '/');
				while (nom.charAt(pos) != '/') pos--;
				pos++;
				this.FichierCourant = nom.substring(pos);
			}

			/**
			 * Rebuilds the marked copy from the unmarked segmented image, so squares from earlier
			 * redraws vanish, then paints the contour of the original image pixel by pixel with
			 * the colour value -55000.
			 */
			private void DrawSegmentationFocisWholes() {
				Coordinates point = null;
				Iterator<Coordinates> iter;
				this.BufferedImageSegmentee.createGraphics().drawImage(this.BufferedImageCourante, 0, 0, null);
				for(iter = this.mesures.Contour.Points().iterator(); iter.hasNext();) {
					point = iter.next();
					this.BufferedImageSegmentee.setRGB(point.X, point.Y, -55000);
					point = null;
				}
				iter = null;
				// Half the spare room of the pane around the unzoomed image; for example, a pane
				// 400 wide and an image 300 wide give 50. It shifts pane click coordinates back
				// onto the image, and it is negative when the image is larger than the pane.
				int WidthGap = (this.ScrollPaneImageSegmentee.getWidth() - this.BufferedImageSegmentee.getWidth())/2;
				int HeightGap = (this.ScrollPaneImageSegmentee.getHeight() - this.BufferedImageSegmentee.getHeight())/2;

				Graphics graphics = this.BufferedImageSegmentee.createGraphics();
				// Only the set of the current mode is drawn, so foci and holes are never shown
				// together.
				if (this.Action == NucleiLabeling.TAG_FOCIS) {
					graphics.setColor(Color.BLUE);
					for (iter = Focis.Iterator(); iter.hasNext();) {
						point = iter.next();
						// Each square has side TaillePoints, and its corner is offset from the
						// point by half the side plus 2 and by the gap. For a click at x=200 with
						// a gap of 50, the left edge is 200-5-2-50=143.
						graphics.drawRect(point.X-this.TaillePoints/2-2-WidthGap, point.Y-this.TaillePoints/2-2-HeightGap, this.TaillePoints, this.TaillePoints);
						point = null;
					}
					iter = null;
				}
				else if (this.Action == NucleiLabeling.TAG_WHOLES) {
					graphics.setColor(Color.YELLOW);
					for (iter = Wholes.Iterator(); iter.hasNext();) {
						point = iter.next();
						graphics.drawRect(point.X-this.TaillePoints/2-2-WidthGap, point.Y-this.TaillePoints/2-2-HeightGap, this.TaillePoints, this.TaillePoints);
						point = null;
					}
					iter = null;
				}
				
				// The marked copy is scaled by Zoom like the upper pane and replaces the pane's
				// view; the buffer itself keeps its original size.
				int largeur = (int) (this.BufferedImageCourante.getWidth()*this.Zoom);
				int hauteur = (int) (this.BufferedImageCourante.getHeight()*this.Zoom);
				this.ScrollPaneImageSegmentee.setViewportView(new JLabel(new ImageIcon(
					this.BufferedImageSegmentee.getScaledInstance(largeur, hauteur, Image.SCALE_DEFAULT))));
			}

			/**
			 * @name DessinerImage
			 * 
			 * @return void
			 * 
			 * Affiche les representation graphiques de l'image originale et segmentee
			 */
			private void DessinerImage() {
				// Both panes get fresh labels at the same scaled size, with fractions truncated;
				// for example, a 300x200 image at 150% shows as 450x300.
				int largeur = (int) (this.BufferedImageCourante.getWidth()*this.Zoom);
				int hauteur = (int) (this.BufferedImageCourante.getHeight()*this.Zoom);
				this.DrawSegmentationFocisWholes();
				this.ScrollPaneImageCouleur.setViewportView(new JLabel(new ImageIcon(
					this.BufferedImageCourante.getScaledInstance(largeur, hauteur, Image.SCALE_DEFAULT))));
					// Alterne la taille de la fenetre d'un pixel pour forcer le reaffichage
					if (this.Redimensionnement%2 == 0)
						this.setSize(this.Largeur+2*this.Marge-1, this.Hauteur+2*this.Marge-1);
					else
						this.setSize(this.Largeur+2*this.Marge+1, this.Hauteur+2*this.Marge+1);
					// With the default sizes, the frame alternates between 1099x949 and 1101x951.
					this.Redimensionnement++;
				}

			/**
			 * @name EcrireStats
			 * 
			 * @return void
			 * 
			 * Ecrit dans le fichier de sortie (stats)
			 */
			private void EcrireStats(int ErreurSegmentation, int NoyauxSuperposes, int NoyauCoupe, int NoyauReplie, int NoyauInexploitable) {
				// Appends one line per nucleus to each output. Out gets the file tag, the foci
				// count, then the x y of every focus followed by the x y of every hole. The hole
				// count is not written here, so a reader uses the foci count to split the two
				// groups.
				try {
					this.Out.write(String.valueOf(this.FichierCourant+" ").getBytes("ASCII"));
					this.Out.write(String.valueOf(Focis.Size()+" ").getBytes("ASCII"));
					Coordinates c;
					Iterator<Coordinates> iter;
					for (iter = Focis.Iterator(); iter.hasNext();) {
						c = iter.next();
						this.Out.write(String.valueOf(c.X+" "+c.Y+" ").getBytes("ASCII"));
						c = null;
					}
					iter = null;
					for (iter = Wholes.Iterator(); iter.hasNext();) {
						c = iter.next();
						this.Out.write(String.valueOf(c.X+" "+c.Y+" ").getBytes("ASCII"));
						c = null;
					}
					this.Out.write("\n".getBytes("ASCII"));

					// Sortie fields in order: the shape, texture and size indices (-1 if
					// unselected), the foci and hole counts, the two rim flags as 0/1, the five
					// flag arguments, the diagnosis index, the time since this nucleus's marker,
					// then two spaces and the file tag.
					this.Sortie.write(String.valueOf(this.ListeBoursoufle.getSelectedIndex()+" ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(this.ListeTexture.getSelectedIndex()+" ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(this.ListeTailleNoyau.getSelectedIndex()+" ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(Focis.Size()+" ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(Wholes.Size()+" ").getBytes("ASCII"));
					if (this.RadioBoutonRimMarquee.isSelected())
						this.Sortie.write(String.valueOf("1 ").getBytes("ASCII"));
					else this.Sortie.write(String.valueOf("0 ").getBytes("ASCII"));
					if (this.RadioBoutonRimReguliere.isSelected())
						this.Sortie.write(String.valueOf("1 ").getBytes("ASCII"));
					else this.Sortie.write(String.valueOf("0 ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(ErreurSegmentation+" ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(NoyauxSuperposes+" ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(NoyauCoupe+" ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(NoyauReplie+" ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(NoyauInexploitable+" ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(this.ListeDiagnostic.getSelectedIndex()+" ").getBytes("ASCII"));
					this.Sortie.write(String.valueOf(this.chrono.getTimeSinceMarker(marker)+" ").getBytes("ASCII"));
					// The marker is freed right after it is read, so each nucleus uses a fresh
					// one.
					this.chrono.FreeMarker(marker);
					this.Sortie.write(String.valueOf(" "+this.FichierCourant).getBytes("ASCII"));
					this.Sortie.write("\n".getBytes("ASCII"));
				} catch (UnsupportedEncodingException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
			}

			private void ReInitialisation() {
				// Clears only the per-nucleus input, so Valider needs fresh choices. Zoom and
				// Action carry over to the next nucleus, so a marking mode left active stays
				// active.
				this.Focis.RemoveAll();
				this.Wholes.RemoveAll();
				this.ListeBoursoufle.clearSelection();
				this.ListeTexture.clearSelection();
				this.ListeTailleNoyau.clearSelection();
				this.ListeDiagnostic.clearSelection();
				this.RadioBoutonRimMarquee.setSelected(false);
				this.RadioBoutonRimReguliere.setSelected(false);
			}

			/**
			 * @name setBoutons
			 * 
			 * activation ou desactivation des boutons de diagnostic
			 * 
			 * @return void
			 */
			private void setBoutons(boolean Valeur) {
				// Toggles the eight buttons together; the lists, radio buttons and zoom stay
				// usable while the buttons are off.
				this.BoutonErreurSegmentation.setEnabled(Valeur);
				this.BoutonFocis.setEnabled(Valeur);
				this.BoutonNoyauxSuperposes.setEnabled(Valeur);
				this.BoutonNoyauCoupe.setEnabled(Valeur);
				this.BoutonNoyauReplie.setEnabled(Valeur);
				this.BoutonNoyauInexploitable.setEnabled(Valeur);
				this.BoutonValider.setEnabled(Valeur);
				this.BoutonWholes.setEnabled(Valeur);
			}

			/**
			 * The whole program runs inside the constructor on the main thread.
			 */
			public static void main(String args[]) { new NucleiLabeling(); }

		}
