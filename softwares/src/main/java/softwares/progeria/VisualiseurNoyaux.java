/*
 * Shows one cell nucleus chosen by the user. A folder picked from a fixed list and a typed name
 * form the stem <folder>/Stats/<name>, and both the .png and the .pgm file with that stem are
 * loaded. The colour PNG is shown as read in the upper scroll pane, while the PGM passes through a
 * Binary filter before it appears in the lower one. CreerIHM builds the frame once. Each click on
 * Valider clears the error line, checks and loads the pair into shared fields, then calls
 * DessinerImage, or reports the failure through AfficherErreur instead.
 */
package softwares.progeria;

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

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import processing.thresholding.Binary;

public class VisualiseurNoyaux extends JFrame {


	private static final long serialVersionUID=1;
	
	
	private Box Horizontale;
	private Box VerticaleDroite;
	private Box VerticaleGauche;
	

	private int Largeur=800;
	private int Hauteur=850;
	private int Marge=50;
	/**
	 * Counts calls to DessinerImage; its parity decides whether the frame is shrunk or grown by
	 * one pixel.
	 */
	private int Redimensionnement=0;
	
	
	/**
	 * These hold the colour image from the .png and the grey-level image from the .pgm of the last
	 * pair loaded; DessinerImage reads both, so it can only run after a successful load.
	 */
	private BufferedImage BufferedImageCourante=null;
    private BufferedImage ImageCourante=null;

	
	private JButton BoutonValider=null;
	private JLabel LabelErreur=null;
	private JLabel LabelMessageErreur=null;
	private JList ListeNomDossier=null;
	private JPanel PanneauGeneral=null;
	private JScrollPane ScrollPaneImageCouleur=null;
	private JScrollPane ScrollPaneImageNDG=null;
	private JTextField TextNoyau=null;

	private Binary binary = new Binary(1);
	

	
	
	public VisualiseurNoyaux()
	{
		super("Visualisation des noyaux.");

		CreerIHM();
	}
	
	

	private void CreerIHM()
	{
		// Closing the window ends the whole JVM, not just this frame.
		WindowListener l = new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
        		System.exit(0);
            }
        };
        addWindowListener(l);
        
        // The frame width is the panel width plus a margin on each side: 800 + 2 * 50 = 900
        // pixels.
        setSize( Largeur + 2 * Marge , Hauteur );
        setLocation(200, 0);


        
        
		Horizontale=Box.createHorizontalBox();
		VerticaleDroite=Box.createVerticalBox();
		VerticaleGauche=Box.createVerticalBox();
		

		
		JLabel TitreVerticaleGauche=new JLabel("Noyau");
		TitreVerticaleGauche.setForeground(Color.BLUE);


		ScrollPaneImageCouleur=new JScrollPane();
		ScrollPaneImageNDG=new JScrollPane();
		ScrollPaneImageCouleur.setDoubleBuffered(true);
		ScrollPaneImageNDG.setDoubleBuffered(true);
		VerticaleGauche.setDoubleBuffered(true);
		VerticaleGauche.add(TitreVerticaleGauche);
		VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge,10)));
		VerticaleGauche.add(ScrollPaneImageCouleur);
		VerticaleGauche.add(Box.createRigidArea(new Dimension(Marge,10)));
		VerticaleGauche.add(ScrollPaneImageNDG);
		
		
		JLabel TitreVerticaleDroite=new JLabel("Quel noyau afficher ?");
		TitreVerticaleDroite.setForeground(Color.BLUE);
		

		// These are the folder names the user can pick; the choice becomes the first path
		// component.
		String[] NomDossier = { "5966", "7076", "9233", "13207", "AG019728", "GM00038", "MMP8"};
		ListeNomDossier = new JList(NomDossier);
        JPanel PanneauDossier= new JPanel();
		// Read left to right, these labels spell the path template: folder + /Stats/ + typed name
		// + .pgm and .png.
		JLabel LabelStats=new JLabel(" + /Stats + ");
		TextNoyau=new JTextField();
		JLabel LabelExtension=new JLabel(" + .pgm & .png");
		
		Box BoiteAdresse=Box.createHorizontalBox();
		BoiteAdresse.add(ListeNomDossier);
		BoiteAdresse.add(LabelStats);
		BoiteAdresse.add(TextNoyau);
		BoiteAdresse.add(LabelExtension);
		PanneauDossier.add(BoiteAdresse);
		
		
		LabelErreur=new JLabel("Erreur : ");
		// Both error labels stay hidden until AfficherErreur receives a message.
		LabelErreur.setVisible(false);
		LabelMessageErreur=new JLabel(" ");
		LabelMessageErreur.setVisible(false);
		Box BoiteErreur=Box.createHorizontalBox();
		BoiteErreur.add(LabelErreur);
		BoiteErreur.add(LabelMessageErreur);

		
		
		BoutonValider=new JButton("Valider");
		BoutonValider.setEnabled(true);		
		BoutonValider.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			      // Both files share one stem; folder 5966 and name n1 give 5966/Stats/n1.png and
			      // 5966/Stats/n1.pgm. With no folder selected the path starts with "null", but
			      // the index check below returns before these objects are used.
			      File fichierpng = new File (ListeNomDossier.getSelectedValue() + "/Stats/" + TextNoyau.getText() + ".png");
			      File fichierpgm = new File (ListeNomDossier.getSelectedValue() + "/Stats/" + TextNoyau.getText() + ".pgm");
			      
			      // Clears any earlier message, so a successful load leaves no error shown.
			      AfficherErreur( null );
			      
			      
			      try
			      {

			    	  
			    	  if( ListeNomDossier.getSelectedIndex() == -1 )
			    	  {
			    		  AfficherErreur( "Aucun dossier source selectionne" );
			    		  return;			    		  
			    	  }
			    	  
			    	  // Both files must exist. If either is absent nothing is loaded and the
			    	  // previous images stay on screen.
			    	  if( (!fichierpng.exists()) || (!fichierpgm.exists()) )
			    	  {
			    		  AfficherErreur( "File not found Exception" );
			    		  return;
			    	  }
			    	  
			    	  // The PNG goes through the standard ImageIO, the PGM through the project's
			    	  // own images.ImageIO reader.
			    	  BufferedImageCourante=ImageIO.read(new File (ListeNomDossier.getSelectedValue() + "/Stats/" + TextNoyau.getText() + ".png") );			    	  
			    	  ImageCourante=images.ImageIO.Read( ListeNomDossier.getSelectedValue() + "/Stats/" + TextNoyau.getText() + ".pgm" );

			    	  
			      }
		          catch( IOException e1)
				  {
		        	  AfficherErreur( "IOException" );
		              e1.printStackTrace();
		              return;
				  }
			      catch(Exception e1)
			      {
			    	  // Any other failure shows the exception's own message and skips drawing.
			    	  AfficherErreur( e1.getMessage() );
			    	  return;
			      }
			      
				// This is reached only when both reads succeeded.
				DessinerImage();			
			}
		});
		

		
		
	    VerticaleDroite.setDoubleBuffered(true);
		VerticaleDroite.add(TitreVerticaleDroite);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,20)));
		VerticaleDroite.add(PanneauDossier);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));
		VerticaleDroite.add(BoiteErreur);
		VerticaleDroite.add(new JSeparator());
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));		
		VerticaleDroite.add(BoutonValider);
		VerticaleDroite.add(Box.createRigidArea(new Dimension(50,10)));
				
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
        setVisible(true);
	}

	
	
	
	private void DessinerImage()
	{
		
		ScrollPaneImageCouleur.setViewportView(new JLabel(new ImageIcon(BufferedImageCourante)));
		ScrollPaneImageCouleur.setSize(BufferedImageCourante.getWidth() ,BufferedImageCourante.getHeight() );
		
		
		// The lower pane shows the result of Binary.Filter, not the raw .pgm image.
		ScrollPaneImageNDG.setViewportView(new JLabel(new ImageIcon(binary.Filter( ImageCourante , 1))));
		ScrollPaneImageNDG.setSize(ImageCourante.getWidth() ,ImageCourante.getHeight() );
		
		
		// Each call changes the frame size by one pixel so that Swing lays the frame out again and
		// the new viewports appear. The first call sets 899 x 849, the second 901 x 851, then it
		// goes back to 899 x 849.
		if( Redimensionnement % 2 == 0)
		{
			setSize( Largeur + 2 * Marge - 1 , Hauteur - 1);			
		}
		else
		{
			setSize( Largeur + 2 * Marge + 1 , Hauteur + 1);
		}
		
		Redimensionnement++;
	}
	

	

	private void AfficherErreur( String erreur )
	{
		// A null message hides both labels; any other text shows them with that text.
		if ( erreur == null )
		{
			LabelErreur.setVisible(false);
			LabelMessageErreur.setVisible(false);
			return;
  		}
		
		LabelErreur.setVisible(true);
		LabelMessageErreur.setVisible(true);
		LabelMessageErreur.setText(erreur);
	}

	/**
	 * The frame shows itself at the end of CreerIHM, so creating it is enough.
	 */
	public static void main(String args[]) { new VisualiseurNoyaux(); }
	
		
		
	
}
