/*
 * Opens a Swing window where a user reviews, one nucleus at a time, the volumes of a patient whose
 * expert label in a table differs from the predicted label, and saves corrected labels. The
 * constructor runs on the calling thread: it loads the table, builds the window, then scans each
 * row. For a disagreeing row of the given patient, it loads the nucleus images and preselects one
 * radio group per volume of that nucleus from the table. It then draws the nucleus contour and
 * blocks on the verrou lock. The Valider button, on the Swing event thread, writes the chosen
 * labels back into the table and wakes the constructor, which moves on to the next row. Closing
 * the window or pressing Quitter writes the table to a "Modif_" copy and ends the process.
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

public class CorrectionCorrelationNoyauVolumes extends JFrame
	{
	private static final long	serialVersionUID	= 1L;
	private Box Horizontale, VerticaleDroite,  VerticaleGauche;
	private int Largeur = 1000,Hauteur = 850,
					Marge = 50, Redimensionnement = 0;
	
	/**
	 * The number of table rows for the nucleus on screen and the index of the first one. The
	 * constructor sets them and EcrireExpertise reads them.
	 */
	private int nbVolumes, Debut, NumColonneExpertise , NumColonnePrediction ;
	
	/**
	 * Scale applied to both displayed images; 2 matches the zoom list's default "200 %" entry.
	 */
	private double Zoom = 2;
	
	private FichierTabule Expertise = null;
	private String FichierExpertise = null;
	private BufferedImage BufferedImageCourante=null,BufferedImageSegmentee = null;
	/**
	 * The .pgm image whose contour Measures2D computes.
	 */
	private BufferedImage ImageCourante=null;
	private JButton BoutonValider=null;
	private JList ListeZoom=null;
	private JLabel Label = null;
	private JPanel PanneauGeneral=null;
	private JScrollPane ScrollPaneImageCouleur=null,ScrollPaneImageSegmentee=null;
	private JRadioButton[] BoutonRien=null, BoutonFoci=null, BoutonArtefact=null, BoutonPrecipite = null,
								BoutonTrou = null, BoutonMultiTrou=null;
	private ButtonGroup[] Groupe=null;
	/**
	 * Fixed count of radio-button groups; volume y of a nucleus uses group y.
	 */
	private int nbGroupe=75;
	private Box[] BoiteGroupe=null;
	/**
	 * Lock that passes control between the waiting constructor and the Valider button's listener.
	 */
	private Object verrou = new Object();
	private Measures2D mesures = null;
	
	/**
	 * Pics selects the Pic column and the Pics folder; when false, the Lac column and the Lacs
	 * folder are used.
	 */
	public CorrectionCorrelationNoyauVolumes(String FichierExpertise,String ColonneExpertise,String ColonnePrediction,String Patient,boolean Pics) throws Exception
		{
		super("Interface de corelation entre noyaux et volumes.");
		
		this.FichierExpertise = FichierExpertise;
		this.Expertise = new FichierTabule(FichierExpertise,true);
		
		this.CreerIHM();
		this.BoutonValider.setEnabled(false);
		String Chemin=null, Chemin2=null,NumNoyau=null,ResultatExpertise=null,Volume=null;
		
		NumColonneExpertise = Expertise.ColumnNumber(ColonneExpertise);
		NumColonnePrediction = Expertise.ColumnNumber(ColonnePrediction);
		int NumColonnePatient = Expertise.ColumnNumber("Patient");
		int NumColonneNoyau = Expertise.ColumnNumber("Noyau");
		int NumColonneDV=-1;
		if (Pics)
			{
			NumColonneDV = Expertise.ColumnNumber("Pic");
			}
		else
			{
			NumColonneDV = Expertise.ColumnNumber("Lac");
			}
		for (int i=0;i<Expertise.Height();i++)
			{
			try 
				{
				// Only rows of the given patient whose expert and predicted labels differ,
				// ignoring case, are reviewed. Labels saved by an earlier validation are already
				// in the table when later rows are tested, so a row corrected to match its
				// prediction is no longer shown.
				if 	(!Expertise.getValueString(i, NumColonneExpertise).equalsIgnoreCase(Expertise.getValueString(i, NumColonnePrediction))
					&& Expertise.getValueString(i,NumColonnePatient).equalsIgnoreCase(Patient))
					{
					ImageCourante=null; BufferedImageCourante=null; BufferedImageSegmentee=null;
					// The nucleus number is the first three characters of the Noyau value, so that
					// value must be at least three characters long. Row selection below matches it
					// with ".pgm" appended.
					NumNoyau = Expertise.getValueString(i,NumColonneNoyau).substring(0, 3);
					Chemin = Patient +"/Stats/" + NumNoyau;
					Chemin2 = Patient +"/Stats/Stats";
					if (Pics) Chemin2 += "/Pics/";
					else Chemin2 += "/Lacs/";
					Chemin2 += Expertise.getValueString(i,NumColonneNoyau)+"/";
					System.out.println("Chemin 2 = "+Chemin2);
					Volume=Expertise.getValueString(i,NumColonneDV);
					Label.setText("Erreur sur le volume : "+ Patient + "/" + NumNoyau + " => "+Volume);
					// Images are read from Patient/Stats/ followed by the nucleus number, with
					// .pgm and .png extensions. An unreadable file ends in the IOException catch
					// below.
					ImageCourante = ImageIO.Read(Chemin+".pgm");
					BufferedImageCourante = javax.imageio.ImageIO.read(new File(Chemin+".png"));
					// The same .png is read a second time into a separate image, so the contour
					// pixels drawn into it leave the colour image untouched.
					BufferedImageSegmentee = javax.imageio.ImageIO.read(new File(Chemin+".png"));
					// Selects every row of this nucleus, not only the disagreeing one, so all of
					// its volumes are shown together.
					Expertise.SelectWhere("Patient", FichierTabule.Equal, Patient);
					Expertise.SelectFromSelectionWhere("Noyau", FichierTabule.Equal, NumNoyau+".pgm");
					nbVolumes  = Expertise.getNbSelected();
					if (nbVolumes!=0)
						{
						// Rows are then addressed as Debut+y, which treats the nucleus rows as
						// contiguous from its first selected row.
						Debut = 0;
						while(Debut<Expertise.Height() && !Expertise.isSelected(Debut))
							{
							Debut++;
							}
						if (Debut==Expertise.Height()) throw new Error("Debut = Resultat.getHauteur()");
						int y;
						for (y=0;y<nbVolumes;y++)
							{
							ResultatExpertise = Expertise.getValueString(Debut+y,NumColonneExpertise);
							// The tests use contains, so their order matters. "MultiTrou" also
							// contains "Trou", which is why that case is nested.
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
								throw new Error("Expertise incorrecte, ligne "+(Debut+y));
								}
							}
						// Groups past this nucleus's volumes are reset to Rien, so choices from
						// the previous nucleus do not remain.
						for (y=nbVolumes;y<nbGroupe;y++)
							{
							BoutonRien[y].setSelected(true);
							}
						this.mesures=null;
						// Measures the .pgm image so DessinerImage can draw its contour.
						this.mesures = new Measures2D(this.ImageCourante);
						this.mesures.Basics(true, false);
						DessinerImage();
						BoutonValider.setEnabled(true);
						// Attend que l'utilisateur valide le diagnostic
						synchronized(verrou)
							{
							try
								{
								verrou.wait();
								}
							catch (InterruptedException e)
								{
								e.printStackTrace();
								}
							}
						}
					}
				} 
			// A nucleus whose images cannot be read is skipped, and the review goes on with the
			// next row.
			catch (IOException e1)
				{
				e1.printStackTrace();
				}
			}
		}
	/**
	 * The path the table is saved to: the input file's folder, with "Modif_" before its name.
	 */
	private String FichierModifie()
		{
		File f = new File(FichierExpertise);
		return new File(f.getParentFile(), "Modif_" + f.getName()).getPath();
		}
	private void CreerIHM()
		{
		// Closing the window saves the current table, in the input file's folder, under a "Modif_"
		// prefix and then ends the whole process.
		WindowListener l = new WindowAdapter()
			{
			public void windowClosing(WindowEvent e)
				{
				Expertise.Write(FichierModifie(), false);
				System.exit(0);
				}
			};
			addWindowListener(l);
			setSize(Largeur + 2*Marge,Hauteur + 2*Marge);
			setLocation(200,0);
			Horizontale = Box.createHorizontalBox();
			VerticaleDroite = Box.createVerticalBox();
			VerticaleGauche = Box.createVerticalBox();
			JLabel TitreVerticaleGauche = new JLabel("Noyau");
			TitreVerticaleGauche.setForeground(Color.BLUE);
			JLabel TexteZoom = new JLabel("Zoom -> ");
			// List positions 0 to 5 map to Zoom values 0.5 to 3 in the listener below; index 3 is
			// preselected to match the initial Zoom of 2.
			String[] TypeZoom = new String[]{"50 %","100 %","150 %","200 %","250 %","300 %"};
			ListeZoom = new JList<>(TypeZoom);
			ListeZoom.setSelectedIndex(3);
			JPanel PanneauZoom = new JPanel();
			PanneauZoom.add(TexteZoom);
			PanneauZoom.add(ListeZoom);
			ListeZoom.addListSelectionListener(lse -> 
				{
				switch (ListeZoom.getSelectedIndex())
					{
					case 0 : Zoom = 0.5; break;
					case 1 : Zoom = 1; break;
					case 2 : Zoom = 1.5; break;
					case 3 : Zoom = 2; break;
					case 4 : Zoom = 2.5; break;
					case 5 : Zoom = 3; break;
					default : throw new Error("Default : valeur inconnue : "+ListeZoom.getSelectedIndex());
					}
				// Redraws at once at the new scale.
				DessinerImage();
				});
			ScrollPaneImageCouleur = new JScrollPane();
			ScrollPaneImageSegmentee = new JScrollPane();
			ScrollPaneImageCouleur.setDoubleBuffered(true);
			ScrollPaneImageSegmentee.setDoubleBuffered(true);
			VerticaleGauche.setDoubleBuffered(true);
			VerticaleGauche.add(TitreVerticaleGauche);
			VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge,5)));
			VerticaleGauche.add(PanneauZoom);
			VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge,5)));
			VerticaleGauche.add(ScrollPaneImageCouleur);
			VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge,5)));
			VerticaleGauche.add(ScrollPaneImageSegmentee);
			JLabel TitreVerticaleDroite = new JLabel("Diagnostic des noyaux");
			TitreVerticaleDroite.setForeground(Color.BLUE);;
			this.BoutonRien = new JRadioButton[this.nbGroupe];
			this.BoutonFoci = new JRadioButton[this.nbGroupe];
			this.BoutonArtefact = new JRadioButton[this.nbGroupe];
			this.BoutonPrecipite = new JRadioButton[this.nbGroupe];
			this.BoutonTrou = new JRadioButton[this.nbGroupe];
			this.BoutonMultiTrou = new JRadioButton[this.nbGroupe];
			this.Groupe = new ButtonGroup[this.nbGroupe];
			this.BoiteGroupe = new Box[this.nbGroupe];
			int i;
			for (i=0;i< this.nbGroupe;i++)
				{
				this.BoutonRien[i] = new JRadioButton("Rien");
				// Rien starts selected, and the ButtonGroup below makes the six buttons of a
				// volume exclusive.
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
				TitledBorder TitreCouleur = BorderFactory.createTitledBorder("Volume "+i);
				TitreCouleur.setTitleJustification(TitledBorder.DEFAULT_JUSTIFICATION);
				this.BoiteGroupe[i].setBorder(TitreCouleur);
				this.BoiteGroupe[i].add(BoutonRien[i]);
				this.BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10,10)));
				this.BoiteGroupe[i].add(BoutonFoci[i]);
				this.BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10,10)));
				this.BoiteGroupe[i].add(BoutonArtefact[i]);
				this.BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10,10)));
				this.BoiteGroupe[i].add(BoutonPrecipite[i]);	
				this.BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10,10)));
				this.BoiteGroupe[i].add(BoutonTrou[i]);	
				this.BoiteGroupe[i].add(Box.createRigidArea(new Dimension(10,10)));
				this.BoiteGroupe[i].add(BoutonMultiTrou[i]);
				}
			this.BoutonValider = new JButton("Valider le diagnostic");
			this.BoutonValider.setEnabled(false);
			// The button disables itself first, so a second click cannot write again before the
			// next nucleus is loaded. The labels are written before notify, so the woken
			// constructor sees them.
			this.BoutonValider.addActionListener(e -> 
				{
				this.BoutonValider.setEnabled(false);
				EcrireExpertise();;
				synchronized (verrou)
					{
					verrou.notify();
					}
				});
			this.Label  = new JLabel();
			VerticaleDroite.setDoubleBuffered(true);
			VerticaleDroite.add(TitreVerticaleDroite);
			VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));
			VerticaleDroite.add(new JSeparator());
			VerticaleDroite.add(new JSeparator());
			VerticaleDroite.add(this.BoutonValider);
			VerticaleDroite.add(this.Label );
			VerticaleDroite.add(Box.createRigidArea(new Dimension(50,15)));
			VerticaleDroite.add(new JSeparator());
			VerticaleDroite.add(new JSeparator());
			VerticaleDroite.add(Box.createRigidArea(new Dimension(50,15)));
			Box VerticaleScrollPane = Box.createVerticalBox();
			for (i=0;i< this.nbGroupe;i++)
				{
				VerticaleScrollPane.add(BoiteGroupe[i]);	
				}
			JScrollPane ScrollPane = new JScrollPane(VerticaleScrollPane);
			ScrollPane.setPreferredSize(new Dimension(500,800));
			VerticaleDroite.add(ScrollPane);
			VerticaleDroite.add(Box.createRigidArea(new Dimension(50,15)));
			VerticaleDroite.add(new JSeparator());
			VerticaleDroite.add(new JSeparator());
			VerticaleDroite.add(new JSeparator());
			VerticaleDroite.add(new JSeparator());
			Horizontale.setDoubleBuffered(true);
			Horizontale.add(VerticaleGauche);
			Horizontale.add(Box.createRigidArea(new Dimension(2 * Marge,Marge)));
			Horizontale.add(VerticaleDroite);
			this.PanneauGeneral = new JPanel();
			this.PanneauGeneral.add(Horizontale);
			this.PanneauGeneral.setVisible(true);
			this.PanneauGeneral.setPreferredSize(new Dimension(this.Largeur,this.Hauteur - Marge));
			this.PanneauGeneral.setDoubleBuffered(true);
			this.setContentPane(this.PanneauGeneral);
			this.setJMenuBar(this.CreerMenu());;
			this.setVisible(true);
			}
	/**
	 * Marks each contour point of mesures in the segmented image, then shows both images scaled by
	 * Zoom. It needs the images and mesures set by the constructor loop. Redrawing the same
	 * contour changes nothing, because those pixels already have that colour.
	 */
	private void DessinerImage()
		{	
		int largeur = (int) (this.BufferedImageCourante.getWidth()*this.Zoom);
		int hauteur = (int) (this.BufferedImageCourante.getHeight()*this.Zoom);
		Coordinates point = null;
		Iterator<Coordinates> Contour = this.mesures.Contour.Points().iterator();
		while (Contour.hasNext())
			{
			point = Contour.next();
			this.BufferedImageSegmentee.setRGB(point.X, point.Y,-55000);
			}
		this.ScrollPaneImageCouleur.setViewportView(new JLabel(new ImageIcon(this.BufferedImageCourante.getScaledInstance(largeur, hauteur, BufferedImage.SCALE_DEFAULT))));
		this.ScrollPaneImageSegmentee.setViewportView(new JLabel(new ImageIcon(this.BufferedImageSegmentee.getScaledInstance(largeur, hauteur, BufferedImage.SCALE_DEFAULT))));
		// Alterne la taille de la fenetre pour forcer son rafraichissement
		if (Redimensionnement%2==0)
			{
			this.setSize(this.Largeur + 2*this.Marge-1,this.Hauteur + 2*this.Marge-1);
			}
		else
			{
			this.setSize(this.Largeur + 2*this.Marge+1,this.Hauteur + 2*this.Marge+1);
			}
		Redimensionnement++;
		}
	/**
	 * Copies the chosen label of groups 0 to nbVolumes-1 into the expert column of rows Debut to
	 * Debut+nbVolumes-1. The strings written are the ones the constructor's contains tests
	 * recognise; for example, the "Multi-Trou" button stores "MultiTrou".
	 */
	private void EcrireExpertise()
		{
		for (int y=0;y<this.nbVolumes;y++)
			{
			if (this.BoutonRien[y].isSelected())
				{
				this.Expertise.setValue(this.Debut+y, NumColonneExpertise, "Rien");
				}
			else if (this.BoutonFoci[y].isSelected())
				{
				this.Expertise.setValue(this.Debut+y, NumColonneExpertise, "Foci");
				}
			else if (this.BoutonArtefact[y].isSelected())
				{
				this.Expertise.setValue(this.Debut+y, NumColonneExpertise, "Artefact");
				}
			else if (this.BoutonPrecipite[y].isSelected())
				{
				this.Expertise.setValue(this.Debut+y, NumColonneExpertise, "Precipite");
				}
			else if (this.BoutonTrou[y].isSelected())
				{
				this.Expertise.setValue(this.Debut+y, NumColonneExpertise, "Trou");
				}
			else if (this.BoutonMultiTrou[y].isSelected())
				{
				this.Expertise.setValue(this.Debut+y, NumColonneExpertise, "MultiTrou");
				}
			else
				{
				throw new Error("Expertise incorrecte, aucun diagnostic selectionne dans le groupe "+y);
				}
			}
		
		}
	/**
	 * The Quitter item saves and exits on mouse press, like closing the window.
	 */
	private JMenuBar CreerMenu()
		{
		JMenuBar barre=new JMenuBar();
		JMenu Fichier=new JMenu("Fichier");
		JMenuItem Quitter=new JMenuItem("Quitter");
		Quitter.addMouseListener(new MouseListener()
			{
			@Override
			public void mouseClicked(MouseEvent evenement){	}
			@Override
			public void mouseEntered(MouseEvent evenement){ }
			@Override
			public void mouseExited(MouseEvent evenement) { }
			@Override
			public void mousePressed(MouseEvent evenement)
				{
				Expertise.Write(FichierModifie(), false);
				System.exit(0);
				}
			@Override
			public void mouseReleased(MouseEvent evenement) { }
			});
		Fichier.add(new JSeparator());
		Fichier.add(Quitter);
		barre.add(Fichier);
		return barre;
		}	

	/**
	 * Arguments, in order: table file, expert column, prediction column, patient, and "true" for
	 * Pics or "false" for Lacs.
	 */
	public static void main(String args[]) throws Exception { new CorrectionCorrelationNoyauVolumes(args[0], args[1], args[2], args[3], Boolean.parseBoolean(args[4])); }
	}
