/*
 * Lets a user review, nucleus by nucleus, the per-volume diagnosis recorded in an expertise table,
 * and saves the corrected table beside it with a "Correction_" prefix. The constructor builds the
 * window and then walks the selected rows of a prediction table. For each row it loads the nucleus
 * images, selects the matching patient and nucleus rows in the expertise table, sets one radio
 * group per volume from their labels, draws the images and blocks on a shared lock. Pressing the
 * validate button copies the chosen labels back into those rows and releases the lock, so the loop
 * moves on only after each nucleus has been validated. Closing the window or pressing Quitter
 * writes the table and ends the program.
 */
package softwares.progeria.picsEtLacs;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageIO;

import java.awt.Color;
import java.awt.Dimension;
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

public class CorrectionCorrelationNoyauVolumesBis extends JFrame
{
@SuppressWarnings({ "javadoc", "unused" })
private static final long serialVersionUID = 1L;
private Box Horizontale, VerticaleDroite, VerticaleGauche;
/**
 * Largeur and Hauteur, with Marge on each side, give the initial frame size of 1100 x 950 pixels.
 */
private int Largeur = 1000, Hauteur = 850, Marge = 50;
/**
 * Counts calls to DessinerImage; its parity chooses the one-pixel resize made there.
 */
private int Redimensionnement = 0;
/**
 * These are set for the nucleus on screen: nbVolumes is the number of expertise rows it matches,
 * Debut is the index of the first of them, and NumColonneExpertise is the diagnosis column;
 * EcrireExpertise writes back through all three.
 */
private int nbVolumes, Debut, NumColonneExpertise;
private double Zoom = 2.0;
private FichierTabule Expertise = null;
private String FichierExpertise = null;
/**
 * Both are read from the same PNG file; only the segmented one gets the contour drawn on it.
 */
private BufferedImage BufferedImageCourante = null, BufferedImageSegmentee = null;
/**
 * Grey-level PGM image of the nucleus, measured to obtain the contour.
 */
private BufferedImage ImageCourante = null;
private JButton BoutonValider = null;
private JList<String> ListeZoom = null;
private JLabel Label = null;
private JPanel PanneauGeneral = null;
private JScrollPane ScrollPaneImageCouleur = null, ScrollPaneImageSegmentee = null;
/**
 * Index y in each array is the radio button for volume y, that is, expertise row Debut + y.
 */
private JRadioButton BoutonRien[] = null, BoutonFoci[] = null, BoutonArtefact[] = null, BoutonPrecipite[] = null, BoutonTrou[] = null, BoutonMultiTrou[] = null;
private ButtonGroup Groupe[] = null;
/**
 * The button arrays and groups hold this many volumes for one nucleus.
 */
private int nbGroupe = 75;
private Box[] BoiteGroupe = null;
/**
 * Lock shared by the constructor loop, which waits on it after showing a nucleus, and the validate
 * button, which notifies it.
 */
private Object obj = new Object();
/**
 * Measurements of ImageCourante; DessinerImage reads their contour.
 */
private Measures2D mesures = null;

/**
 * Runs the whole review before returning. FichierPrediction gives the rows to show,
 * FichierExpertise is the table to correct, ColonneExpertise names the diagnosis column in both
 * tables, and Pics picks the Pic column rather than the Lac column.
 */
public CorrectionCorrelationNoyauVolumesBis(FichierTabule FichierPrediction, String FichierExpertise, String ColonneExpertise, boolean Pics) throws Exception
	{
	super("Interface de correlation entre noyaux et volumes.");
	this.FichierExpertise = FichierExpertise;
	this.Expertise = new FichierTabule(FichierExpertise, true);
	this.CreerIHM();
	this.BoutonValider.setEnabled(false);
	String Chemin = null, Chemin2 = null, NumNoyau = null, ResultatExpertise = null, Volume = null, Patient = null;
	this.NumColonneExpertise = this.Expertise.ColumnNumber(ColonneExpertise);
	int NumColonnePrediction = FichierPrediction.ColumnNumber(ColonneExpertise);
	int NumColonnePatientExpertise = this.Expertise.ColumnNumber("Patient"), NumColonnePatientPrediction = FichierPrediction.ColumnNumber("Patient");
	int NumColonneNoyauExpertise = this.Expertise.ColumnNumber("Noyau"), NumColonneNoyauPrediction = FichierPrediction.ColumnNumber("Noyau");
	int NumColonneDVExpertise = -1, NumColonneDVPrediction = -1;
	if (Pics)
		{
		NumColonneDVExpertise = this.Expertise.ColumnNumber("Pic");
		}
	else
		{
		NumColonneDVExpertise = this.Expertise.ColumnNumber("Lac");
		}
	// The Pic or Lac column of the prediction gives the volume value shown in the label.
	if (Pics)
		{
		NumColonneDVPrediction = FichierPrediction.ColumnNumber("Pic");
		}
	else
		{
		NumColonneDVPrediction = FichierPrediction.ColumnNumber("Lac");
		}
	for (int i = 0;i < FichierPrediction.Height(); i++)
		{
		try
			{
			if (FichierPrediction.isSelected(i))
				{
				this.ImageCourante = null;
				this.BufferedImageCourante = null;
				this.BufferedImageSegmentee = null;
				Patient = FichierPrediction.getValueString(i, NumColonnePatientPrediction);
				// Only the first three characters of the nucleus name are kept. A value such as
				// 012.pgm gives 012, which names the image files and, with .pgm added back, the
				// expertise rows.
				NumNoyau = FichierPrediction.getValueString(i, NumColonneNoyauPrediction).substring(0, 3);
				Volume = FichierPrediction.getValueString(i, NumColonneDVPrediction);
				// Images are looked up relative to the working directory, under the patient's
				// Stats folder.
				Chemin = Patient + "/Stats/" + NumNoyau;
				Chemin2 = Patient + "/Stats/Stats";
				if (Pics)
					{
					Chemin2 = Chemin2 + "/Pics/";
					}
				else
					{
					Chemin2 = Chemin2 + "/Lacs/";
					}
				Chemin2 = Chemin2 + NumNoyau + ".pgm/";
				System.out.println("Chemin 2 = " + Chemin2);
				this.Label.setText("Erreur : " + Patient + "/" + NumNoyau + " => " + Volume + ", expertise = " + FichierPrediction.getValueString(i, NumColonnePrediction));
				this.ImageCourante = ImageIO.Read(Chemin + ".pgm");
				// Reading the PNG twice gives two separate images, so drawing the contour on the
				// segmented one leaves the colour one untouched.
				this.BufferedImageCourante = javax.imageio.ImageIO.read(new File(Chemin + ".png"));
				this.BufferedImageSegmentee = javax.imageio.ImageIO.read(new File(Chemin + ".png"));
				// The second selection narrows the first, leaving only the rows of this patient
				// whose nucleus is this one.
				this.Expertise.SelectWhere(NumColonnePatientExpertise, FichierTabule.Equal, Patient);
				this.Expertise.SelectFromSelectionWhere(NumColonneNoyauExpertise,FichierTabule.Equal, NumNoyau + ".pgm");
				this.nbVolumes = this.Expertise.getNbSelected();
				// A nucleus with no expertise row is skipped without waiting.
				if (this.nbVolumes != 0)
					{
					// The first selected row is taken as the start of the nucleus's block. The
					// loop below reads the nbVolumes rows from there, so those rows are expected
					// to follow one another in the table.
					this.Debut = 0;
					while ((this.Debut < this.Expertise.Height()) && (!this.Expertise.isSelected(this.Debut)))
						{
						this.Debut++;
						}
					if (this.Debut == this.Expertise.Height())
						{
						throw new Error("Debut = Resultat.getHauteur()");
						}
					for (int y = 0;y < this.nbVolumes;y++)
						{
						ResultatExpertise = this.Expertise.getValueString(this.Debut + y, this.NumColonneExpertise);
						// The tests run in this order because contains matches substrings:
						// MultiTrou also contains Trou, so it is told apart inside the Trou
						// branch. For MultiTrou, the first four tests fail, Trou matches, and then
						// MultiTrou matches. A label matching none of the words stops the review
						// with an Error.
						if (ResultatExpertise.contains("Rien"))
							{
							this.BoutonRien[y].setSelected(true);
							}
						else if (ResultatExpertise.contains("Foci"))
							{
							this.BoutonFoci[y].setSelected(true);
							}
						else if (ResultatExpertise.contains("Artefact"))
							{
							this.BoutonArtefact[y].setSelected(true);
							}
						else if (ResultatExpertise.contains("Precipite"))
							{
							this.BoutonPrecipite[y].setSelected(true);
							}
						else if (ResultatExpertise.contains("Trou"))
							{
							if (ResultatExpertise.contains("MultiTrou"))
								{
								this.BoutonMultiTrou[y].setSelected(true);
								}
							else
								{
								this.BoutonTrou[y].setSelected(true);
								}
							}
						else
							{
							throw new Error("Expertise incorrecte, ligne " + (this.Debut + y));
							}
						}
					// Groups beyond this nucleus's volumes are reset to Rien so that nothing from
					// the previous nucleus stays on screen; EcrireExpertise ignores them.
					for (int y = this.nbVolumes;y < this.nbGroupe;y++)
						{
						this.BoutonRien[y].setSelected(true);
						}
					this.mesures = null;
					// The measurements are built before DessinerImage, which reads their contour.
					this.mesures = new Measures2D(this.ImageCourante);
					this.mesures.Basics(true, false);
					this.DessinerImage();
					this.BoutonValider.setEnabled(true);
					// Blocks this thread until the validate button's listener calls notify on the
					// same lock after writing the labels; the next nucleus loads only then.
					synchronized (this.obj)
						{
						try
							{
							this.obj.wait();
							}
						catch (InterruptedException e)
							{
							e.printStackTrace();
							}
						}
					}
				}
			}
		// A nucleus whose images cannot be read is skipped, and the review goes on with the next
		// row.
		catch (IOException e1)
			{
			e1.printStackTrace();
			}
		}
	}

/**
 * The path the corrected expertise is saved to: the input file's folder, with "Correction_"
 * before its name.
 */
private String FichierCorrige()
	{
	// When the path has no folder, getParentFile gives null and the new File takes the name alone,
	// so the corrected file lands in the working directory.
	File f = new File(FichierExpertise);
	return new File(f.getParentFile(), "Correction_" + f.getName()).getPath();
	}

private void CreerIHM()
	{
	WindowListener l = new WindowAdapter()
		{
		public void windowClosing(WindowEvent e)
			{
			// Closing the window saves the table with the corrections made so far, and System.exit
			// also ends the constructor's waiting loop.
			CorrectionCorrelationNoyauVolumesBis.this.Expertise.Write(CorrectionCorrelationNoyauVolumesBis.this.FichierCorrige(),false);
			System.exit(0);
			}
		};
	this.addWindowListener(l);
	this.setSize(this.Largeur + 2 * this.Marge, this.Hauteur + 2 * this.Marge);
	this.setLocation(200,0);
	this.Horizontale = Box.createHorizontalBox();
	this.VerticaleDroite = Box.createVerticalBox();
	this.VerticaleGauche = Box.createVerticalBox();
	JLabel TitreVerticaleGauche = new JLabel("Noyau");
	TitreVerticaleGauche.setForeground(Color.BLUE);
	JLabel TexteZoom = new JLabel("Zoom -> ");
	String[] TypeZoom = {"50 %", "100 %", "150 %", "200 %", "250 %", "300 %"};
	this.ListeZoom = new JList<String>(TypeZoom);
	// Index 3 is 200 %, which matches the initial Zoom of 2.0.
	this.ListeZoom.setSelectedIndex(3);
	JPanel PanneauZoom = new JPanel();
	PanneauZoom.add(TexteZoom);
	PanneauZoom.add(this.ListeZoom);
	this.ListeZoom.addListSelectionListener(lse->
		{
		// Maps the list index to a scale factor and redraws the current nucleus at that scale.
		switch (CorrectionCorrelationNoyauVolumesBis.this.ListeZoom.getSelectedIndex())
			{
			case 0:
				CorrectionCorrelationNoyauVolumesBis.this.Zoom = 0.5;
				break;
			case 1:
				CorrectionCorrelationNoyauVolumesBis.this.Zoom = 1.0;
				break;
			case 2:
				CorrectionCorrelationNoyauVolumesBis.this.Zoom = 1.5;
				break;
			case 3:
				CorrectionCorrelationNoyauVolumesBis.this.Zoom = 2.0;
				break;
			case 4:
				CorrectionCorrelationNoyauVolumesBis.this.Zoom = 2.5;
				break;
			case 5:
				CorrectionCorrelationNoyauVolumesBis.this.Zoom = 3.0;
				break;
			default:
				throw new Error("Default : valeur inconnue : " + CorrectionCorrelationNoyauVolumesBis.this.ListeZoom.getSelectedIndex());
			}
		CorrectionCorrelationNoyauVolumesBis.this.DessinerImage();
		});
	this.ScrollPaneImageCouleur = new JScrollPane();
	this.ScrollPaneImageSegmentee = new JScrollPane();
	this.ScrollPaneImageCouleur.setDoubleBuffered(true);
	this.ScrollPaneImageSegmentee.setDoubleBuffered(true);
	this.VerticaleGauche.setDoubleBuffered(true);
	this.VerticaleGauche.add(TitreVerticaleGauche);
	this.VerticaleGauche.add(Box.createRigidArea(new Dimension(this.Marge,5)));
	this.VerticaleGauche.add(PanneauZoom);
	this.VerticaleGauche.add(Box.createRigidArea(new Dimension(this.Marge,5)));
	this.VerticaleGauche.add(this.ScrollPaneImageCouleur);
	this.VerticaleGauche.add(Box.createRigidArea(new Dimension(this.Marge,5)));
	this.VerticaleGauche.add(this.ScrollPaneImageSegmentee);
	JLabel TitreVerticaleDroite = new JLabel("Diagnostic des noyaux");
	TitreVerticaleDroite.setForeground(Color.BLUE);
	this.BoutonRien = new JRadioButton[this.nbGroupe];
	this.BoutonFoci = new JRadioButton[this.nbGroupe];
	this.BoutonArtefact = new JRadioButton[this.nbGroupe];
	this.BoutonPrecipite = new JRadioButton[this.nbGroupe];
	this.BoutonTrou = new JRadioButton[this.nbGroupe];
	this.BoutonMultiTrou = new JRadioButton[this.nbGroupe];
	this.Groupe = new ButtonGroup[this.nbGroupe];
	this.BoiteGroupe = new Box[this.nbGroupe];
	// Builds one row per possible volume. A ButtonGroup makes its six choices exclusive, and Rien
	// starts selected. The titled border numbers volumes from 0, the same as y in the constructor.
	for (int i = 0;i < this.nbGroupe;i++)
		{
		this.BoutonRien[i] = new JRadioButton("Rien");
		this.BoutonRien[i].setSelected(true);
		this.BoutonFoci[i] = new JRadioButton("Foci");
		this.BoutonArtefact[i] = new JRadioButton("Artefact");
		this.BoutonPrecipite[i] = new JRadioButton("Precipite");
		this.BoutonTrou[i] = new JRadioButton("Trou");
		this.BoutonMultiTrou[i] = new JRadioButton("Multi-Trou");
		this.Groupe[i] = new ButtonGroup();
		this.BoiteGroupe[i] = Box.createHorizontalBox();
		this.Groupe[i].add(this.BoutonRien[i]);
		this.Groupe[i].add(this.BoutonFoci[i]);
		this.Groupe[i].add(this.BoutonArtefact[i]);
		this.Groupe[i].add(this.BoutonPrecipite[i]);
		this.Groupe[i].add(this.BoutonTrou[i]);
		this.Groupe[i].add(this.BoutonMultiTrou[i]);
		TitledBorder TitreCouleur = BorderFactory.createTitledBorder("Volume " + i);
		TitreCouleur.setTitleJustification(TitledBorder.DEFAULT_JUSTIFICATION);
		this.BoiteGroupe[i].setBorder(TitreCouleur);
		this.BoiteGroupe[i].add(this.BoutonRien[i]);
		this.BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10,10)));
		this.BoiteGroupe[i].add(this.BoutonFoci[i]);
		this.BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10,10)));
		this.BoiteGroupe[i].add(this.BoutonArtefact[i]);
		this.BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10,10)));
		this.BoiteGroupe[i].add(this.BoutonPrecipite[i]);
		this.BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10,10)));
		this.BoiteGroupe[i].add(this.BoutonTrou[i]);
		this.BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10,10)));
		this.BoiteGroupe[i].add(this.BoutonMultiTrou[i]);
		}
	this.BoutonValider = new JButton("Valider le diagnostic");
	this.BoutonValider.setEnabled(false);
	this.BoutonValider.addActionListener(e->
		{
		// The button is disabled before writing, so it cannot be used again until the constructor
		// enables it for the next nucleus.
		CorrectionCorrelationNoyauVolumesBis.this.BoutonValider.setEnabled(false);
		// The labels are written before the notify, so the loop never selects new rows before this
		// nucleus's rows are updated.
		CorrectionCorrelationNoyauVolumesBis.this.EcrireExpertise();
		synchronized (CorrectionCorrelationNoyauVolumesBis.this.obj)
			{
			CorrectionCorrelationNoyauVolumesBis.this.obj.notify();
			}
		});
	this.Label = new JLabel();
	this.VerticaleDroite.setDoubleBuffered(true);
	this.VerticaleDroite.add(TitreVerticaleDroite);
	this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));
	this.VerticaleDroite.add(new JSeparator());
	this.VerticaleDroite.add(new JSeparator());
	this.VerticaleDroite.add(this.BoutonValider);
	this.VerticaleDroite.add(this.Label);
	this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,15)));
	this.VerticaleDroite.add(new JSeparator());
	this.VerticaleDroite.add(new JSeparator());
	this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,15)));
	Box VerticaleScrollPane = Box.createVerticalBox();
	for (int i = 0;i < this.nbGroupe;i++)
		{
		VerticaleScrollPane.add(this.BoiteGroupe[i]);
		}
	// A single scroll pane holds all nbGroupe rows, whatever the number of volumes of the current
	// nucleus.
	JScrollPane ScrollPane = new JScrollPane(VerticaleScrollPane);
	ScrollPane.setPreferredSize(new Dimension(500,800));
	this.VerticaleDroite.add(ScrollPane);
	this.VerticaleDroite.add(Box.createRigidArea(new Dimension(50,15)));
	this.VerticaleDroite.add(new JSeparator());
	this.VerticaleDroite.add(new JSeparator());
	this.VerticaleDroite.add(new JSeparator());
	this.VerticaleDroite.add(new JSeparator());
	this.Horizontale.setDoubleBuffered(true);
	this.Horizontale.add(this.VerticaleGauche);
	this.Horizontale.add(Box.createRigidArea(new Dimension(2 * this.Marge,this.Marge)));
	this.Horizontale.add(this.VerticaleDroite);
	this.PanneauGeneral = new JPanel();
	this.PanneauGeneral.add(this.Horizontale);
	this.PanneauGeneral.setVisible(true);
	this.PanneauGeneral.setPreferredSize(new Dimension(this.Largeur,this.Hauteur - this.Marge));
	this.PanneauGeneral.setDoubleBuffered(true);
	this.setContentPane(this.PanneauGeneral);
	this.setJMenuBar(this.CreerMenu());
	this.setVisible(true);
	}

/**
 * Draws the current nucleus. The contour from mesures is painted on the segmented image, and both
 * images are shown scaled by Zoom, so a 200 x 150 image at 150 % is shown at 300 x 225.
 */
private void DessinerImage()
	{
	// ----- Image couleur
	int largeur = (int) (this.BufferedImageCourante.getWidth() * this.Zoom);
	int hauteur = (int) (this.BufferedImageCourante.getHeight() * this.Zoom);
	Coordinates point = null;
	// Contour pixels are painted on BufferedImageSegmentee itself, so they stay on it through
	// later zoom changes.
	Iterator<Coordinates> iter = this.mesures.Contour.Points().iterator();
	while (iter.hasNext())
		{
		point = iter.next();
		this.BufferedImageSegmentee.setRGB(point.X, point.Y, -55000);
		}
	this.ScrollPaneImageCouleur.setViewportView(new JLabel(new ImageIcon(this.BufferedImageCourante.getScaledInstance(largeur,hauteur, java.awt.Image.SCALE_DEFAULT))));
	this.ScrollPaneImageSegmentee.setViewportView(new JLabel(new ImageIcon(this.BufferedImageSegmentee.getScaledInstance(largeur,hauteur, java.awt.Image.SCALE_DEFAULT))));
	// Alternating between one pixel smaller and one pixel larger than 1100 x 950, that is 1099
	// then 1101 wide, makes each call a real size change, so the frame lays out the new viewports
	// again.
	if (this.Redimensionnement % 2 == 0)
		{
		this.setSize(this.Largeur + 2 * this.Marge - 1,this.Hauteur + 2 * this.Marge - 1);
		}
	else
		{
		this.setSize(this.Largeur + 2 * this.Marge + 1,this.Hauteur + 2 * this.Marge + 1);
		}
	this.Redimensionnement++;
	}

/**
 * Copies the selected button of each of the nbVolumes groups into expertise row Debut + y. The
 * stored words are the ones the constructor's contains tests read back, and MultiTrou is written
 * without the hyphen shown on its button.
 */
private void EcrireExpertise()
	{
	for (int y = 0;y < this.nbVolumes;y++)
		{
		if (this.BoutonRien[y].isSelected())
			{
			this.Expertise.setValue(this.Debut + y, this.NumColonneExpertise, "Rien");
			}
		else if (this.BoutonFoci[y].isSelected())
			{
			this.Expertise.setValue(this.Debut + y, this.NumColonneExpertise, "Foci");
			}
		else if (this.BoutonArtefact[y].isSelected())
			{
			this.Expertise.setValue(this.Debut + y, this.NumColonneExpertise, "Artefact");
			}
		else if (this.BoutonPrecipite[y].isSelected())
			{
			this.Expertise.setValue(this.Debut + y, this.NumColonneExpertise, "Precipite");
			}
		else if (this.BoutonTrou[y].isSelected())
			{
			this.Expertise.setValue(this.Debut + y, this.NumColonneExpertise, "Trou");
			}
		else if (this.BoutonMultiTrou[y].isSelected())
			{
			this.Expertise.setValue(this.Debut + y, this.NumColonneExpertise, "MultiTrou");
			}
		else
			{
			throw new Error("Expertise incorrecte, aucun diagnostic selectionne dans le groupe " + y);
			}
		}
	}

private JMenuBar CreerMenu()
	{
	JMenuBar barre = new JMenuBar();
	JMenu Fichier = new JMenu("Fichier");
	JMenuItem Quitter = new JMenuItem("Quitter");
	// Only a mouse press on Quitter saves and exits; the other mouse events do nothing.
	Quitter.addMouseListener(new MouseListener()
		{
		@Override
		public void mouseClicked(MouseEvent event)
			{
			// Méthode volontairement vide (aucune action)
			}

		@Override
		public void mouseEntered(MouseEvent event)
			{
			// Méthode volontairement vide (aucune action)
			}

		@Override
		public void mouseExited(MouseEvent event)
			{
			// Méthode volontairement vide (aucune action)
			}

		@Override
		public void mousePressed(MouseEvent event)
			{
			// The table is written to the "Correction_" path before the program ends, as when the
			// window is closed.
			CorrectionCorrelationNoyauVolumesBis.this.Expertise.Write(CorrectionCorrelationNoyauVolumesBis.this.FichierCorrige(), false);
			System.exit(0);
			}

		@Override
		public void mouseReleased(MouseEvent event)
			{
			// Méthode volontairement vide (aucune action)
			}
		});
	Fichier.add(new JSeparator());
	Fichier.add(Quitter);
	barre.add(Fichier);
	return (barre);
	}

// The prediction table given on the command line holds the rows to review, so all of them are selected.
public static void main(String args[]) throws Exception { FichierTabule prediction = new FichierTabule(args[0], true); prediction.SelectAllRows(); new CorrectionCorrelationNoyauVolumesBis(prediction, args[1], args[2], Boolean.parseBoolean(args[3])); }
}
