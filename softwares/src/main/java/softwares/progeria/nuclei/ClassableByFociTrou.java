/*
 * Steps an operator through the nuclei listed in a tabulated data file, one row at a time, and
 * records for each one whether its foci and whether its holes mark it as abnormal. The constructor
 * selects the rows to review and builds the window, then loops over the selected rows on the
 * calling thread. For each row it loads the nucleus images and measurements, fills the info
 * labels, draws, enables the button and blocks on obj. The Valider listener writes two 0/1 answers
 * into the Diagnostic table at row Ligne and wakes the loop. Quitter runs after the last row, on
 * window close or from the menu; it saves the source table with the answers beside it and exits.
 */
package softwares.progeria.nuclei;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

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

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.Measures2D;

import utils.times.Chronometer;

public class ClassableByFociTrou extends JFrame {
	
	
	private static final long serialVersionUID=4071197492458741419L;
	
	
	private Box Horizontale;
	private Box VerticaleDroite;
	private Box VerticaleGauche;
	

	private int Largeur=1000;
	private int Hauteur=850;
	private int Marge=50;
	private int Redimensionnement=0;
	/**
	 * Row currently under review. The loop sets it, and the button listener writes its answers to
	 * the same row of Diagnostic.
	 */
	private int Ligne=-1;
	/**
	 * Column indexes in Sources for each name passed in, parallel to LabelColonnes and LabelInfos.
	 */
	private int[] NumColonnes=null;

	/**
	 * Scale for both displayed images; 2.0 matches the 200 % entry preselected in the zoom list.
	 */
	private double Zoom=2.0;

	
	/**
	 * Answer table with one row per source row and two integer columns, merged beside Sources when
	 * saving.
	 */
	private FichierTabule Diagnostic=null;
	private FichierTabule Sources=null;
	
	
	private BufferedImage BufferedImageCourante=null;
    /**
     * Copy of the PNG on which the contour is painted; the colour view keeps its own unpainted
     * copy.
     */
    private BufferedImage BufferedImageSegmentee=null;
    private BufferedImage ImageCourante=null;

	
	private JButton BoutonValider=null;
	private JList ListeZoom=null;
	private JLabel[] LabelColonnes=null;
	private JLabel[] LabelInfos=null;
	private JPanel PanneauGeneral=null;
	private JRadioButton RadioBoutonDiagByFoci=null;
	private JRadioButton RadioBoutonDiagByTrou=null;
	private JScrollPane ScrollPaneImageCouleur=null;
	private JScrollPane ScrollPaneImageSegmentee=null;
	
	
	/**
	 * Monitor shared by the review loop, which waits on it, and the button listener, which
	 * notifies it.
	 */
	private Object obj=new Object();
	private Chronometer chrono=null;
	/**
	 * Chronometer marker taken when the latest nucleus is shown; it stays -1 until the first one.
	 */
	private int marker=-1;
	private Measures2D mesures=null;
	
	
	
	
	public ClassableByFociTrou( FichierTabule fichier , List<String> Colonnes )
	{
		super("Ces noyaux peuvent ils etre classes grece aux focis et aux trous qu'ils contiennent ?");
		
		
		Sources=fichier;
		
		int Patient=fichier.ColumnNumber("Patient");
		int Noyaux=fichier.ColumnNumber("Noyaux");
		
		String chemin=null;
		String nom=null;
		
		// At least one column name is required, because the selection below reads NumColonnes[0].
		NumColonnes=new int[Colonnes.size()];
		LabelColonnes=new JLabel[Colonnes.size()];
		LabelInfos=new JLabel[Colonnes.size()];
		int nb=0;
		
		
		for( Iterator<String> iter=Colonnes.iterator() ; iter.hasNext() ; nb++ )
		{
			nom=iter.next();
			LabelColonnes[nb]=new JLabel(nom + " => ");
			LabelInfos[nb]=new JLabel(nom);
			NumColonnes[nb]=fichier.ColumnNumber(nom);
		}
		
		
		
		
		
		// Clean la selection et cree la nouvelle selection
		fichier.ClearSelection();
		// The selection starts from the first listed column being at least 1, is extended with the
		// same test on each other column, and is then restricted to rows whose Diagnostic value
		// equals 2.
		fichier.SelectWhere(NumColonnes[0],FichierTabule.SupOrEqual,1);
		int i;
		for( i=1 ; i<NumColonnes.length ; i++ ) fichier.ExtendSelectionWhere(NumColonnes[i],FichierTabule.SupOrEqual,1);
		fichier.SelectFromSelectionWhere("Diagnostic", FichierTabule.Equal , 2);
		System.out.println("Nombre de ligne selectionnees : " + fichier.getNbSelected());

		
		
		
		// Creation des colonnes pour la classification
		Diagnostic=new FichierTabule(fichier.Height(),new int[]{FichierTabule.INTEGER,FichierTabule.INTEGER},"Diagnostic");
		// Sized to fichier.Height() so that answer rows share their indexes with source rows.
		Diagnostic.setColumnName(0,"DiagByFoci");
		Diagnostic.setColumnName(1,"DiagByTrou");
	    
	    
	    
	    

        // Created before CreerIHM because Quitter, which the window can trigger, reads it.
        chrono=new Chronometer();
        CreerIHM();

        // Mode attente
        setBoutons(false);
				

			// This loop runs on the constructing thread, not the Swing event thread, so it can
			// block while the window stays responsive.
			for( Ligne=0 ; Ligne<fichier.Height() ; Ligne++ )
			{
				
				if( fichier.isSelected(Ligne) == false ) continue;
				
				try
				{
				
				
				// Reset so the fields and any error message below reflect only this row.
				ImageCourante=null;
				BufferedImageCourante=null;
				BufferedImageSegmentee=null;
				chemin=null;
		        		
				
		    	chemin = TrouverChemin( fichier.getValueString(Ligne, Patient) , fichier.getValueString(Ligne, Noyaux) );
			    ImageCourante=images.ImageIO.Read( chemin + "pgm" );		
				BufferedImageCourante=javax.imageio.ImageIO.read( new File( chemin + "png" ) );
				// The same PNG is read twice to get two independent images: one stays plain, the
				// other receives the contour.
				BufferedImageSegmentee=javax.imageio.ImageIO.read( new File( chemin + "png" ) );
				
		    	
		    	
				// Recuperation des parametres mesures
				mesures=null;
				// Measures the grey-level image; DessinerImage draws the contour it produces.
				mesures=new Measures2D(ImageCourante);
				mesures.Basics(true,false);
	
		    	
				// Mise a jour des Labels
				for( i=0 ; i<NumColonnes.length ; i++ )
					LabelInfos[i].setText( String.valueOf( fichier.getValueInt( Ligne , NumColonnes[i] ) ) );
				
				
		        // Reinitialisation de l'IHM
				ReInitialisation();
				
				// Dessin de l'image
				DessinerImage();
				
	    		// The button is enabled only once the nucleus is drawn, so an answer always refers
	    		// to the row on screen.
	    		setBoutons(true);
				
	    		// Attente de la supervision
	    		marker = chrono.NewMarker();
	    		synchronized( obj )
	    		{
	    			try
					{
						// Blocks until the Valider listener calls notify. An interrupt is printed
						// and the loop moves on to the next row.
						obj.wait();
					}
	    			catch (InterruptedException e)
					{
						e.printStackTrace();
					}
	    		}
			
			
				} catch (IOException e1)
				{
					// An unreadable image skips the row; no answer is stored for it and the loop
					// continues.
					System.err.println("Image illisible, ligne " + Ligne + " ignoree : " + chemin);
					e1.printStackTrace();
				}
			}
		
		
		
		// Reached after the last row; this saves the results and exits.
		Quitter();
	}

	
	

	private void CreerIHM()
	{
		WindowListener l = new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
            	// Closing the window saves the answers collected so far before exiting.
            	Quitter();
            }
        };
        addWindowListener(l);
        
        
        // The frame is 1000 + 2 * 50 = 1100 wide and 850 + 2 * 50 = 950 high.
        setSize( Largeur + 2 * Marge , Hauteur + 2 * Marge );
        setLocation(200, 0);


        
        
		Horizontale=Box.createHorizontalBox();
		VerticaleDroite=Box.createVerticalBox();
		VerticaleGauche=Box.createVerticalBox();
		

		
		
		
		
		JLabel TitreVerticaleGauche=new JLabel("Noyau");
		TitreVerticaleGauche.setForeground(Color.BLUE);

		JLabel TexteZoom=new JLabel("Zoom -> ");
		String[] TypeZoom = { "50 %", "100 %", "150 %", "200 %", "250 %", "300 %"};
		ListeZoom=new JList(TypeZoom);
		// Preselected before the listener is added, so no redraw is attempted before any image
		// exists.
		ListeZoom.setSelectedIndex(3);
		
		JPanel PanneauZoom=new JPanel();
		PanneauZoom.add(TexteZoom);
		PanneauZoom.add(ListeZoom);
		
		ListeZoom.addListSelectionListener( lse -> {

	        	// Maps the list index to a scale factor. An index of -1, as when the selection is
	        	// cleared, reaches the default branch and throws an Error.
	        	switch ( ListeZoom.getSelectedIndex())
	            {
	            	case 0:
	            		Zoom = 0.5;
	            		break;
	            	case 1:
	            		Zoom = 1.0;
	            		break;
	            	case 2:
	            		Zoom = 1.5;
	            		break;
	            	case 3:
	            		Zoom = 2.0;
	            		break;
	            	case 4:
	            		Zoom = 2.5;
	            		break;
	            	case 5:
	            		Zoom = 3.0;
	            		break;
	            		
	            	default :
	            		throw new Error("Default : valeur inconnue : "+ ListeZoom.getSelectedIndex());
	            }
	        	
	        	DessinerImage();
		});
		
		
		ScrollPaneImageCouleur=new JScrollPane();
		ScrollPaneImageSegmentee=new JScrollPane();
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
		
		
		
		
		
		JLabel TitreVerticaleDroite=new JLabel("Diagnosticable by Foci/Trou");
		TitreVerticaleDroite.setForeground(Color.BLUE);
		
		// The two radio buttons are not grouped, so both, one or neither may be checked.
		RadioBoutonDiagByFoci=new JRadioButton("Le(s) foci(s) => noyau ANORMAL");
		RadioBoutonDiagByTrou=new JRadioButton("Le(s) trou(s) => noyau ANORMAL");
		
		
		BoutonValider=new JButton("Valider le diagnostic");
		BoutonValider.setEnabled(false);		
		BoutonValider.addActionListener(e -> {
			
			// Disabled at once so that one click records one answer; the loop enables it again for
			// the next nucleus.
			setBoutons(false);
			// A checked button stores 1 and an unchecked one stores 0, in column 0 for foci and
			// column 1 for holes.
			if( RadioBoutonDiagByFoci.isSelected() )
				Diagnostic.setValue(Ligne,0,1);
			else
				Diagnostic.setValue(Ligne,0,0);
			
			if( RadioBoutonDiagByTrou.isSelected() )
				Diagnostic.setValue(Ligne,1,1);
			else
				Diagnostic.setValue(Ligne,1,0);
			
				
			
	        // Signaleur
	        synchronized( obj )
	        {
	        	// Wakes the review loop that is waiting on obj.
	        	obj.notify();
	        }				
		});
		

		Box HorizontaleBouton=Box.createHorizontalBox();		
		
		
		
		
		VerticaleDroite.setDoubleBuffered(true);
		VerticaleDroite.add(TitreVerticaleDroite);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
		

		// One row per watched column: its name followed by the value for the current nucleus.
		for ( int i=0 ; i<NumColonnes.length ; i++ )
		{
			Box H=Box.createHorizontalBox();
			H.removeAll();
			H.add(LabelColonnes[i]);
			H.add(LabelInfos[i]);
			VerticaleDroite.add(H);
			VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));
		}
		
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
		
		
		VerticaleDroite.add(RadioBoutonDiagByFoci);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
		VerticaleDroite.add(RadioBoutonDiagByTrou);
		
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
		
		
		VerticaleDroite.add(BoutonValider);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,5)));		
		VerticaleDroite.add(HorizontaleBouton);
		VerticaleDroite.add(new JSeparator());
	
		
		Horizontale.setDoubleBuffered(true);
		Horizontale.add(VerticaleGauche);
		Horizontale.add(Box.createRigidArea(new Dimension(2*Marge,Marge)));
		Horizontale.add(VerticaleDroite);
		
        PanneauGeneral=new JPanel();
        PanneauGeneral.add(Horizontale);
        
        PanneauGeneral.setVisible(true);
        PanneauGeneral.setPreferredSize(new Dimension(Largeur, Hauteur - Marge));
        PanneauGeneral.setDoubleBuffered(true);
        
        setContentPane(PanneauGeneral);
        
        setJMenuBar( CreerMenu() );

        setVisible(true);
	}

	
	
	
	private JMenuBar CreerMenu()
	{
		JMenuBar barre=new JMenuBar();
		
		JMenu Fichier=new JMenu("Fichier");
		JMenuItem Quitter=new JMenuItem("Quitter");
        // Reacts to a mouse press on the item rather than to an action event.
        Quitter.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			public void mousePressed(MouseEvent arg0)
			{
				Quitter();
			}
			public void mouseReleased(MouseEvent arg0) {}
		});
        Fichier.add( new JSeparator() );
		Fichier.add( Quitter );

		barre.add( Fichier );
		
		return barre;
	}
	
	


	
	
	private String TrouverChemin(String Patient, String Noyau)
	{
		// Drops the last three characters of the nucleus name; for a three-letter extension the
		// dot stays, so callers append pgm or png. P1 and n4.tif give P1/Stats/n4., then
		// P1/Stats/n4.png. A name shorter than three characters throws.
		return Patient + "/Stats/" + Noyau.substring( 0, Noyau.length() - 3 );
	}
	
	
	
	

	private void Quitter()
	{
		// Writes Sources with the two answer columns placed side by side with it.
		FichierTabuleTools.MergeSideBySide(Sources,Diagnostic).Write("ResultatDiagFociTrou.txt",false);
		
		// Reports the chronometer reading for the marker taken when the latest nucleus was shown.
		System.err.println("Temps de travail : "+chrono.getTimeSinceMarker(marker)+"s");
		System.exit(0);		
	}

	

	
	
	private void DessinerImage()
	{
		// Recuperation des dimensions de l'image zoomee
		int largeur=(int) (BufferedImageCourante.getWidth()*Zoom);
		// Gives the scaled size; a 300 x 200 image at Zoom 1.5 gives 450 x 300, and the cast
		// truncates any fraction.
		int hauteur=(int) (BufferedImageCourante.getHeight()*Zoom);
		
		
		// Dessin du contour du noyau en rouge (-55000)
		Coordinates point=null;
		// Paints each contour point on the segmented copy with the fixed colour value -55000. A
		// zoom change repaints the same pixels again, which leaves the image unchanged.
		for( Iterator<Coordinates> iter=mesures.Contour.Points().iterator() ; iter.hasNext() ; )
		{
			point=iter.next();
			BufferedImageSegmentee.setRGB(point.X,point.Y,-55000);
		}
		

		// Hint 1 is Image.SCALE_DEFAULT.
		ScrollPaneImageCouleur.setViewportView(new JLabel(new ImageIcon(BufferedImageCourante.getScaledInstance(largeur, hauteur, 1))));
		ScrollPaneImageSegmentee.setViewportView(new JLabel(new ImageIcon(BufferedImageSegmentee.getScaledInstance(largeur, hauteur, 1))));
		
		
		
		
		// Each call changes the frame size by one pixel so that Swing lays it out again and shows
		// the new views: first 1099 x 949, then 1101 x 951, alternating.
		if( Redimensionnement % 2 == 0)
		{
			setSize( Largeur + 2 * Marge - 1 , Hauteur + 2 * Marge - 1);			
		}
		else
		{
			setSize( Largeur + 2 * Marge + 1 , Hauteur + 2 * Marge + 1);
		}
		
		Redimensionnement++;
	}
	

	

	private void ReInitialisation()
	{
		// Clears both answers before each nucleus so earlier choices do not carry over.
		RadioBoutonDiagByFoci.setSelected(false);
		RadioBoutonDiagByTrou.setSelected(false);
	}


		
	
	private void setBoutons( boolean Valeur )
	{
		BoutonValider.setEnabled(Valeur);
	}

	/**
	 * args[0] names the table file; every later argument is a column name to display and to select
	 * on.
	 */
	public static void main(String args[]) throws Exception { new ClassableByFociTrou(new FichierTabule(args[0], true), Arrays.asList(args).subList(1, args.length)); }
	
	
	
}
