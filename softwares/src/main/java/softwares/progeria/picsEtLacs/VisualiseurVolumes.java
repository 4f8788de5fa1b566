/*
 * Shows a window where the user picks one of seven folders in a list and types an image name, then
 * loads <folder>/Stats/<name>.png and <folder>/Stats/<name>.pgm and shows them one above the
 * other. The constructor builds the Swing layout through CreerIHM. The Valider button's listener
 * checks the selection and both files, reads them into the shared image fields, then calls
 * DessinerImage. Errors from any step are shown in the right-hand panel through AfficherErreur
 * rather than thrown. The paths are relative, so they resolve against the process working
 * directory.
 */
package softwares.progeria.picsEtLacs;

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

public class  VisualiseurVolumes extends JFrame{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Filter applied to the .pgm image before it is displayed; the constructor sets its threshold
	 * to 1 once the interface is built.
	 */
	protected Binary binary = new Binary();
	
    private  int Largeur = 800;

    private  int Hauteur = 850;

    private  int Marge  = 50;
    
    /**
     * Counts redraws in DessinerImage; whether it is even or odd decides if the window is nudged
     * one pixel smaller or larger.
     */
    private  int Redimensionnement  = 0;

    
    private Box Horizontale;

    private Box VerticaleDroite;

    private Box VerticaleGauche;

    /**
     * Both image fields are written only by the Valider listener, and only after both files have
     * been found to exist.
     */
    private BufferedImage BufferedImageCourante = null;//Ne sert que pour le scrollpane
    
    private BufferedImage ImageCourante = null;//La même image, lue au format .pgm

    private JButton BoutonValider = null;

    private JLabel LabelErreur = null;

    private JLabel LabelMessageErreur = null;

    private JList ListeNomDossier = null;

    private JPanel PanneauGeneral = null;

    private JScrollPane ScrollPaneImageCouleur = null;

    //Image en niveaux de gris
    private JScrollPane ScrollPaneImageNDG = null;

    private JTextField TextNoyau = null;
    
	public VisualiseurVolumes() {
		super("Visualisation des noyaux.");
		CreerIHM();
		binary.setThreshold(1);
	}

	
	
    /**
     * Builds a left column with the two image scroll panes and a right column with the folder
     * list, the name field, the hidden error line and the Valider button, set side by side with a
     * gap of 2*Marge.
     */
    private void CreerIHM(){
    	
    	WindowListener ecouteurFenetre = new WindowAdapter(){
    		
    	    public void windowClosing(WindowEvent e){
    	    	// Closing the window ends the whole JVM, not just this frame.
    	    	System.exit(0);
    	    }
    	    
    	};
    	
    	addWindowListener(ecouteurFenetre);
        
    	// With the default fields this is 900 by 850 pixels: 800 plus two 50-pixel margins wide.
    	setSize(Largeur + 2 * Marge, Hauteur);
        
    	setLocation(200, 0);

        Horizontale = Box.createHorizontalBox();

        VerticaleDroite = Box.createVerticalBox();

        VerticaleGauche = Box.createVerticalBox();

        JLabel TitreVerticaleGauche = new JLabel("Noyau");
        TitreVerticaleGauche.setForeground(Color.BLUE);

        //Panneau des images et scrollpane associés
        ScrollPaneImageCouleur = new JScrollPane();
        ScrollPaneImageNDG = new JScrollPane();

        ScrollPaneImageCouleur.setDoubleBuffered(true);
        ScrollPaneImageNDG.setDoubleBuffered(true);
        VerticaleGauche.setDoubleBuffered(true);

        VerticaleGauche.add(TitreVerticaleGauche);
        VerticaleGauche
                .add(Box.createRigidArea(new Dimension(Marge, 10)));
        VerticaleGauche.add(ScrollPaneImageCouleur);
        VerticaleGauche
                .add(Box.createRigidArea(new Dimension(Marge, 10)));
        VerticaleGauche.add(ScrollPaneImageNDG);

        // =============================================
        // Panneau de configuration

        JLabel TitreVerticaleDroite = new JLabel("Quel noyau afficher ?");
        TitreVerticaleDroite.setForeground(Color.BLUE);

        // These names are used as they stand as the first path segment, so they must match folder
        // names under the working directory.
        String []NomDossier={"5966","7076","9233","13207","AG019728","GM00038","MMP8"};
        ListeNomDossier = new JList(NomDossier);

        JPanel PanneauDossier = new JPanel();

        JLabel LabelStats = new JLabel(" + /Stats + ");
        TextNoyau = new JTextField();
        JLabel LabelExtension = new JLabel(" + .pgm & .png");
        //LabelImagePlusTextFieldPourLeChoixDuDossier
        Box BoiteAdresse = Box.createHorizontalBox();
        BoiteAdresse.add(ListeNomDossier);
        BoiteAdresse.add(LabelStats);
        BoiteAdresse.add(TextNoyau);
        BoiteAdresse.add(LabelExtension);
        PanneauDossier.add(BoiteAdresse);

        //LabelErreur
        LabelErreur = new JLabel("Erreur : ");
        LabelErreur.setVisible(false);
        LabelMessageErreur = new JLabel(" ");
        LabelMessageErreur.setVisible(false);
        Box BoiteErreur = Box.createHorizontalBox();
        BoiteErreur.add(LabelErreur);
        BoiteErreur.add(LabelMessageErreur);

        //Bouton valider
        BoutonValider = new JButton("Valider");
        BoutonValider.setEnabled(true);

        BoutonValider.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e){
            	
                // Example: folder 5966 and text 12 give 5966/Stats/12.png and 5966/Stats/12.pgm;
                // the paths are built before the selection is checked, and the index test below
                // reports an empty selection before these files are used.
                File fichierpng = new File(ListeNomDossier.getSelectedValue()
                		+ "/Stats/" + TextNoyau.getText() + ".png");
                
                File fichierpgm = new File(ListeNomDossier.getSelectedValue()
                		+ "/Stats/" + TextNoyau.getText() + ".pgm");

                // Clears any message from a previous click, so only the error from the current
                // attempt is shown.
                AfficherErreur(null);

                try{

                    if (ListeNomDossier.getSelectedIndex() == -1) {
                        AfficherErreur("Aucun dossier source selectionne");
                        return;
                    
                    } else if (!fichierpng.exists() || !fichierpgm.exists()) {
                        AfficherErreur("File not found Exception");
                        return;

                    } else {
                        BufferedImageCourante = ImageIO.read(new File(ListeNomDossier.getSelectedValue()
                        		+ "/Stats/" + TextNoyau.getText() + ".png"));
                        
                        // The .pgm file is read through the project's own images.ImageIO, not the
                        // javax.imageio.ImageIO used for the .png.
                        ImageCourante = images.ImageIO.Read(ListeNomDossier.getSelectedValue()
                        		+ "/Stats/" + TextNoyau.getText() + ".pgm");
                        
                    }

                }catch(IOException e2){
                    AfficherErreur("IOException");
                    e2.printStackTrace();
                    return;
                    
                }catch(Exception e3){
                    // Any other failure, including one from the .pgm reader, is shown with the
                    // exception's own message.
                    AfficherErreur(e3.getMessage());
                    return;
                    
                }
                // Reached only when both reads succeeded, since every error path returns first.
                DessinerImage();
            }
        });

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

        Horizontale.setDoubleBuffered(true);
        Horizontale.add(VerticaleGauche);
        Horizontale.add(Box.createRigidArea(new Dimension(2 * Marge, Marge)));
        Horizontale.add(VerticaleDroite);

        PanneauGeneral = new JPanel();
        PanneauGeneral.add(Horizontale);
        
        PanneauGeneral.setVisible(true);
        
        PanneauGeneral.setPreferredSize(new Dimension(Largeur, Hauteur - Marge));
        PanneauGeneral.setDoubleBuffered(true);
        setContentPane(PanneauGeneral);
        setVisible(true);

    }

    /**
     * Replaces each scroll pane's view with a label holding the new image; the .pgm image is first
     * passed through binary.Filter with argument 1.
     */
    private void DessinerImage(){

        //On rajoute l'image couleur...
        ScrollPaneImageCouleur.setViewportView(new JLabel(new ImageIcon(BufferedImageCourante)));
        ScrollPaneImageCouleur.setSize(BufferedImageCourante.getWidth(), BufferedImageCourante.getHeight());

        //On rajoute l'image en niveaux de gris
        ScrollPaneImageNDG.setViewportView(new JLabel(new ImageIcon(binary.Filter(ImageCourante, 1))));
        ScrollPaneImageNDG.setSize(ImageCourante.getWidth(), ImageCourante.getHeight()); 
 
        //On redimensionne la fenêtre pour actualiser l'affichage.
        if (Redimensionnement % 2 == 0) {
            setSize(Largeur + 2 * Marge - 1, Hauteur - 1);
        } else {
            setSize(Largeur + 2 * Marge + 1, Hauteur + 1);
        }
        Redimensionnement++;

    }

    /**
     * A null argument hides both error labels; any other string shows them with that text.
     */
    private void AfficherErreur(String erreur){

        if (erreur == null) {
            LabelErreur.setVisible(false);
            LabelMessageErreur.setVisible(false);
        } else {
            LabelErreur.setVisible(true);
            LabelMessageErreur.setVisible(true);
            LabelMessageErreur.setText(erreur);
        }

    }

    public static void main(String args[]) { new VisualiseurVolumes(); }

    
}
