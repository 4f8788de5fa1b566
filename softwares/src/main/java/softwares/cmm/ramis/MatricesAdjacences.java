/*
 * Turns each segmented field of a RAMIS slide tree into per-cell vignette images and tab-separated
 * text matrices that describe the cells and their neighbours. Compute or ComputeLame walks the
 * slide, center and field directories and hands each field to the private Compute. That method
 * loads six images and then runs NewColors, SeparateAndSave, SaveBoundingBoxes, ComputeDistances,
 * ComputeNeighborhoods, ComputeOrientations and ComputeAngles in that order. The steps share state
 * through fields: NewColors gives nuclei and cells common consecutive labels and sizes the arrays,
 * and a label value then indexes the boxes, vignette lists and matrix rows. Later steps read the
 * centroids, neighbourhoods and orientations filled by earlier ones, and a failing field is
 * counted in nbErrors while the walk goes on.
 */
package softwares.cmm.ramis;

import arrays.ArrayIO;

import dataMining.pca.PCA;

import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mathematics.Geometry2D;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.Box;
import mathematics.primitives.pointsTiTi.Coordinate;

import measures.BasicMeasures;
import measures.hedgehop.Distance;
import measures.hedgehop.DistanceMapComputer;
import measures.hedgehop.DistanceTools;
import measures.histogram.Histogram;

import morphology.Dilate;
import morphology.StructuringElement;

/**
 * <i>MatricesAdjacences</i> permet de calculer les matrices d'adjacences des champs des lames RAMIS.
 * <br>
 * <br>The datas of a RAMIS slide must be arranged as follows :
 * <br>&nbsp;&nbsp;&nbsp;%The RAMIS directory contains directories for each slide (e.g. 'Slide_1')
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;%Each slide directory contains directories for each center prefixed by 'Center_' (the '_' is mandatory)
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%Each center directory contains directories for each field prefixed by 'Field_' (the '_' is mandatory)
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%Each field directory contains the directory Marker_d_normalized to save the BgCorrect d images
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%Each field directory contains the directory Marker_r_normalized to save the BgCorrect r images
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%Each field directory contains the directory Segmented to save the segmented RAMIS images
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%The files in Segmented directories must be named: 'Slide_*_CenterNumber_FieldNumber_MarkerSegment.png'
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Slide_1_6_1_FiltCentroSegment.png correspond to f Image
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Slide_1_6_1_CentrosomesSegment.png correspond to c Image
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Slide_1_6_1_NucleiSegment.png correspond to d label Image
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Slide_1_6_1_CellsSegment.png correspond to r label Image
 * <br> 
 * <br>Results: (created directories: Marker_*_Vignettes, and Informations: BoundingBoxes, Orientations ...)
 * <br>&nbsp;&nbsp;&nbsp;%In Marker_d/r/f/c_Vignettes directories: Slide_1_6_1_D/R/F/C_CellNumber.png Vignettes files containing each Cells (CellNumber between 01 and Nuclei/Cells Number)
 * <br>&nbsp;&nbsp;&nbsp;%In each field directory, an Informations directory containing the following files per field.
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;???_BoundingBoxes.txt files: for each Vignettes file: x_min, y_min, x_max, y_max, file name.
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;???_D_Angles.txt matrix: for each pair of neighbouring nuclei, the angle between nuclei (-1 if not neighbours).
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;???_D_AnglesOrientations.txt matrix: orientation difference between direction (nucleus1, nucleus2) and the nucleus 1 orientation (-1 if not neighbours). 
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;???_D_Orientations.txt: for each nucleus, orientation angle above horizontal to its positive side.
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;???_R_Neighborhoods.txt matrix-neighborhoods(not symmetric): in each row/nucleus, the nuclei/cells (values = 1, or 0 if not) in interactions.
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;???_R_TouchBorder.txt : touch border(1) or not(0).
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;???_D_Distances.txt matrix-distance(symmetric): in each row/nucleus, the distances between nuclei centroids.
 *
 */
public class MatricesAdjacences
{
	// donnees
	private double[][] 		Angles = null,AnglesOrientations = null, DistancesNuclei = null, DistancesCells = null;
	/**
	 * Set to 1 at [p][q] when a pixel of dilated cell p touches a pixel of dilated cell q; the
	 * diagonal is set too, because a label is always next to itself.
	 */
	private int[][] 		Neighborhoods = null;
	private double[] 		Orientations = null;
	private int[] 			TouchBorder = null; // 0 si ok, 1 si ca touche
	// information
	private int Width, Height;
	// images
	private BufferedImage Centromeres = null, Centrosomes = null, Dna = null, DnaLabel = null, Microtubules = null, MicrotubulesDilate = null,
    MicrotubulesLabel = null;
	/**
	 * One box per label, in full-image pixels, widened by Marge; index 0 is allocated but never
	 * filled.
	 */
	private Box[] BoundingBoxes = null; 
	/**
	 * Nucleus centroids relative to the top-left corner of their vignette; add the box minimum to
	 * get image coordinates.
	 */
	private Coordinate[] Centroids = null;
	/**
	 * Per-field vignettes whose list index equals the label, so element 0 is a null placeholder.
	 */
	private List<BufferedImage> 	VignettesCentromeres = null, VignettesCentrosomes = null, VignettesDna = null, VignettesMicrotubules = null;
	// outils algo
	private BasicMeasures 		bbc = new BasicMeasures();
	/**
	 * Dilation with a disk structuring element of parameter 7, used to make cells separated by a
	 * small gap count as neighbours.
	 */
	private Dilate 				dilate = new Dilate(new StructuringElement(new Object[]{7,StructuringElement.DISK}));
	private Histogram 			Hist = new Histogram();
	private Metric 				metric = new Euclidian();
	private PCA 				pca = new PCA();
	private Distance 			dist = DistanceTools.CreateMontanariDistance(2, 13);
	private DistanceMapComputer dmc = new DistanceMapComputer();
	// variables algo
	private int Marge = 1;
	// variable gestion exception d'acces
	private int nbErrors = -1;
	
	/* File: racine des Slides
	 * nbCPU: nombre de processeurs pour la dilatation
	 */
	 public void Compute(File RAMIS, int nbCPU)
	 {
	 	// Only the root of the slide tree is accepted; plain files inside it are skipped below.
	 	if (! RAMIS.isDirectory()) {throw new IllegalArgumentException("This file is not a directory.");}
	 	File[] listLames = RAMIS.listFiles(), listCenters=null,listFields=null;
	 	// Errors are counted per walk, so a second call starts again from 0.
	 	nbErrors = 0;

		// parcours des lames
	 	for(int l=0; l<listLames.length; l++)
	 	{
	 		if (listLames[l].isDirectory())
	 		{
				// parcours des centres
				listCenters = listLames[l].listFiles();
	 			for(int c=0; c<listCenters.length; c++)
	 			{
	 				if (listCenters[c].isDirectory())
	 				{
						// parcours des Fields
						listFields = listCenters[c].listFiles();
	 					for(int f=0; f<listFields.length; f++)
	 					{
	 						if (listFields[f].isDirectory())
		 					{
								// Slide and center names are passed as text because they are part
								// of every input and output file name.
								Compute(listFields[f],listLames[l].getName(),listCenters[c].getName(),nbCPU);
							}
	 					}
	 					listFields = null;
	 				}
	 			}
	 			listCenters = null;
	 		}
	 	
	 		
	 	}
    	 listLames = null;
		// Reports the total only; details of each failure were already printed by the per-field
		// Compute.
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	 }
	 
	/* File: repertoire d'une lame contenant les centres "Center_*"
	 * nbCPU: nombre de processeurs pour la dilatation
	 * */
	 public void ComputeLame(File Lame, int nbCPU)
	 {
	 	// Same walk as Compute(File,int) but starting one level lower, with the slide name taken
	 	// from this directory.
	 	if (! Lame.isDirectory()) {throw new IllegalArgumentException("This file is not a directory.");}
	 	File[] listCenters=null,listFields=null;
	 	nbErrors = 0;
		
			// parcours des centres
			listCenters = Lame.listFiles();
			for(int c=0; c<listCenters.length; c++)
			{
				if (listCenters[c].isDirectory())
				{
					// parcours des Fields
					listFields = listCenters[c].listFiles();
					for(int f=0; f<listFields.length; f++)
					{
						if (listFields[f].isDirectory())
						{
							Compute(listFields[f],Lame.getName(),listCenters[c].getName(),nbCPU);
						}
					}
					listFields = null;
				}
		 	}
		listCenters = null;
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	 }
	 
	 /**
	  * Processes one field; the step order matters because each step reads fields filled by the
	  * previous ones, such as the vignettes, centroids, Neighborhoods and Orientations. Names are
	  * built by dropping the first 7 characters of the center name and the first 6 of the field
	  * name: Slide_1, Center_6 and Field_1 give the prefix Slide_1_6_1. Any Exception or Error is
	  * caught here, so one bad field does not stop the walk.
	  */
	 private void Compute(File Field,String Lame,String Center,int nbCPU)
	 {
	 	try
	 	{
	 		// Chargement des images
	 		System.out.println(Lame +" "+ Center +" "+ Field.getName());
	 		Centromeres = ImageIO.Read( Field.getAbsolutePath()+"/Segmented/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_FiltCentroSegment.png");
	 		Centrosomes = ImageIO.Read( Field.getAbsolutePath()+"/Segmented/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_CentrosomesSegment.png");
			
			Dna = ImageIO.Read( Field.getAbsolutePath()+"/Marker_d_normalized/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_d_00_BgCorrect.png");
			DnaLabel = ImageIO.Read( Field.getAbsolutePath()+"/Segmented/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_NucleiSegment.png");
			
			Microtubules = ImageIO.Read( Field.getAbsolutePath()+"/Marker_r_normalized/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_r_00_BgCorrect.png");
			MicrotubulesLabel = ImageIO.Read( Field.getAbsolutePath()+"/Segmented/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_CellsSegment.png");
					
			// All six images are taken to share the size of the nuclei label image.
			Width = DnaLabel.getWidth();
			Height = DnaLabel.getHeight();
	 		
			NewColors();
	 		
			SeparateAndSave(Field,Lame,Center);
			
			SaveBoundingBoxes(Field,Lame,Center);
	 		
	 		ComputeDistances(Field,Lame,Center);
	 		
	 		ComputeNeighborhoods(Field,Lame,Center,nbCPU);
	 		
	 		ComputeOrientations(Field,Lame,Center);
	 		
	 		ComputeAngles(Field,Lame,Center);
			
	 	}
	 	catch(Exception e)
	 	{
			// The post-increment prints the count before this failure, so the first failure is
			// reported as number 0.
			System.err.println("Exception "+nbErrors++ +" => Exception: "+ e.getMessage());
    	 	e.printStackTrace();
    	 	return;
		}
		catch(Error E)
		{
			System.err.println("Error "+nbErrors++ +" => Error: "+ E.getMessage());
    	 	return;
		}
		finally
		{
			// Images are released even on failure; the per-field arrays and vignette lists are
			// kept until the next Allocate.
			Centromeres = null;
			Centrosomes = null;
			Dna = null;
			DnaLabel = null;
			Microtubules = null;
			MicrotubulesDilate = null;
			MicrotubulesLabel = null;
		}
	 			
	 }
	 
	 /**
	  * Gives each nucleus the label of the cell it lies in, then renumbers both label images to
	  * consecutive values 0, 1, 2 and so on. The numbering runs in order of the original value:
	  * present values {0, 3, 7} become {0, 1, 2}. Both images must end with the same number of
	  * distinct values, otherwise an Error stops the field.
	  */
	 private void NewColors()
	 {
		// ********** Labels pour cellules *********** //	
		int[] Tab = null;
		WritableRaster wrdna = DnaLabel.getRaster();
		WritableRaster wrml = MicrotubulesLabel.getRaster();

		for(int y=0;y<Height;y++)
		 for(int x=0;x<Width;x++)
			if (wrdna.getSample(x,y,0)>0)
			{
				// After this copy a nucleus and its cell carry the same label, which lets every
				// later step index both with one number.
				wrdna.setSample(x,y,0,(wrml.getSample(x, y, 0)));	
			}
	 
		Hist.Fill(DnaLabel);
		Tab = Hist.getValues()[0];
		// This length is also used for the cell histogram below, so both histograms are assumed to
		// have the same length.
		int size = Tab.length;
		int nb1 = 0;
		for(int i=0;i<size;i++)
			if (Tab[i]>0)
			{
				// The histogram array is reused as a lookup table from old value to new rank;
				// absent values keep their count of 0, but no pixel holds them.
				Tab[i] = nb1;
				nb1++;
			}
		for(int y=0;y<Height;y++)
		 for(int x=0;x<Width;x++)
		{
			// Background value 0 is present, so it maps to rank 0 and stays background.
			wrdna.setSample(x,y,0,Tab[wrdna.getSample(x, y, 0)]);
		}
		Tab = null;

	
		Hist.Fill(MicrotubulesLabel);
		Tab = Hist.getValues()[0];
		int nb2 = 0;
		
		for(int i=0;i<size;i++)
			if (Tab[i]>0)
			{
				Tab[i] = nb2;
				nb2++;
			}
		for(int y=0;y<Height;y++)
		 for(int x=0;x<Width;x++)
		{
			wrml.setSample(x,y,0,Tab[wrml.getSample(x, y, 0)]);
		}
		Tab = null;

		
		// Equal counts are required because the same label indexes both the nuclei and the cells
		// in every matrix.
		if (nb1 != nb2)
		{
			nbErrors++;
			throw new Error("Number of cells/nuclei different from Dna and Microtubules:"+nb1+" "+nb2);
		}
		
		// nb1 counts the background value too, so nb1-1 is the number of objects when the image
		// has background pixels.
		Allocate(nb1-1);
	 	
		System.out.println(nb1+" cells/nuclei.");
		
	 	wrdna = null;
		wrml = null;	
	 }
	 
	 /**
	  * Finds each cell's bounding box on the relabelled cell image, then writes four vignette sets
	  * cropped to that same box, one file per label. R and D vignettes keep only label i and fill
	  * it with the Microtubules or Dna intensity. F and C vignettes are masked by the finished R
	  * vignettes, so the R set must be built first.
	  */
	 private void SeparateAndSave(File Field,String Lame,String Center) throws IOException
	 {
		// ********** Sauvegarde des vignettes des champs ********* //// (Labels pour cellules)
		File file = null;
	 	String Name = null;
		BufferedImage vig = null, vigmic = null;
		WritableRaster wrml = MicrotubulesLabel.getRaster(), wrmic = Microtubules.getRaster(), wrvig = null, wrvigmic = null;
		
	 	// Presets each box with the image size and zeros so the min/max scan below can move its
	 	// bounds; labels with no pixel keep these values.
	 	for(int i=1;i<BoundingBoxes.length;i++)
		 BoundingBoxes[i].SetAll(Width, Height, 0, 0);
		 
	 	for(int y=0;y<Height;y++)
		for(int x=0;x<Width;x++)
		{
		 if (wrml.getSample(x,y,0) > 0)
		 {
		 	int val = wrml.getSample(x,y,0);
		 	if (x<BoundingBoxes[val].getMinX()) {BoundingBoxes[val].setMinX(x);}
			if (x>BoundingBoxes[val].getMaxX()) {BoundingBoxes[val].setMaxX(x);}
			if (y<BoundingBoxes[val].getMinY()) {BoundingBoxes[val].setMinY(y);}
			if (y>BoundingBoxes[val].getMaxY()) {BoundingBoxes[val].setMaxY(y);}
		 }
		}
		
		wrml = null;
		// Marge des vignettes
		for(int i=1;i<BoundingBoxes.length;i++)
		{
		 // Widening is skipped at the edge: a box with minX 0 keeps 0, and one with maxX equal to
		 // Width-1 keeps Width-1.
		 if (BoundingBoxes[i].getMinX()>=Marge) {BoundingBoxes[i].setMinX(BoundingBoxes[i].getMinX()-Marge);}
		 if (BoundingBoxes[i].getMinY()>=Marge) {BoundingBoxes[i].setMinY(BoundingBoxes[i].getMinY()-Marge);}
		 if (BoundingBoxes[i].getMaxX()< Width-Marge) {BoundingBoxes[i].setMaxX(BoundingBoxes[i].getMaxX()+Marge);}
		 if (BoundingBoxes[i].getMaxY()< Height-Marge) {BoundingBoxes[i].setMaxY(BoundingBoxes[i].getMaxY()+Marge);}
		 BoundingBoxes[i].WidthHeight();
		 
		}
		
		// ecriture des vignettes (indice 0 non utilise)
		VignettesMicrotubules.add(null);
		for(int i=1;i<BoundingBoxes.length;i++)
		{
		 VignettesMicrotubules.add( ImageNew.SubImage(MicrotubulesLabel, (int)BoundingBoxes[i].getMinX(), (int)BoundingBoxes[i].getMinY(),(int)BoundingBoxes[i].getMaxX(),(int)BoundingBoxes[i].getMaxY()));
		 
		 vigmic = VignettesMicrotubules.get(VignettesMicrotubules.size()-1);
		 wrvigmic = vigmic.getRaster();
		 for(int y=0;y<=BoundingBoxes[i].getHeight();y++)
		 {
			for(int x=0;x<=BoundingBoxes[i].getWidth();x++)
			{
			 // Neighbouring cells that fall inside the box are cleared, so each vignette shows a
			 // single cell.
			 if (wrvigmic.getSample(x, y, 0) != i) { wrvigmic.setSample(x, y, 0, 0);}
			 else
			{
			 // Box minimum plus vignette offset gives the pixel in the full Microtubules image.
			 wrvigmic.setSample(x, y, 0, wrmic.getSample((int)BoundingBoxes[i].getMinX()+x, (int)BoundingBoxes[i].getMinY()+y,0));
			} 
			}
		 }
		 vigmic = null;
		 wrvigmic = null;
		}
		
		file = new File(Field.getAbsolutePath()+"/Marker_r_Vignettes");
		if (! file.exists()) {file.mkdir();}
		Name = file.getAbsolutePath()+"/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_R_";
		for(int i=1;i<VignettesMicrotubules.size();i++)
		{
			// Labels below 10 get a leading zero: label 3 gives _R_03.png, label 12 gives
			// _R_12.png.
			if(i<10) {ImageIO.Write( VignettesMicrotubules.get(i), Name+"0"+i+".png",ImageIO.PNG);}
			else {ImageIO.Write( VignettesMicrotubules.get(i), Name+i+".png",ImageIO.PNG);}
		}
		
		 file = null;
		 
		 WritableRaster wrdna = Dna.getRaster();
		 VignettesDna.add(null);
		 for(int i=1;i<BoundingBoxes.length;i++)
		 {
		 	// Nuclei are cropped with the cell's box, not their own, so D and R vignettes of one
		 	// label align pixel for pixel.
		 	VignettesDna.add( ImageNew.SubImage(DnaLabel, (int)BoundingBoxes[i].getMinX(), (int)BoundingBoxes[i].getMinY(),(int)BoundingBoxes[i].getMaxX(),(int)BoundingBoxes[i].getMaxY()));
			
			vig = VignettesDna.get(VignettesDna.size()-1);
		 	wrvig = vig.getRaster();
		 	for(int y=0;y<=BoundingBoxes[i].getHeight();y++)
		 	{
				for(int x=0;x<=BoundingBoxes[i].getWidth();x++)
				{
				 // Only nucleus pixels carry the cell label after NewColors, so this keeps the
				 // nucleus of cell i and nothing else.
				 if (wrvig.getSample(x, y, 0) != i) { wrvig.setSample(x, y, 0, 0);}
				 else
				{
				 wrvig.setSample(x, y, 0, wrdna.getSample((int)BoundingBoxes[i].getMinX()+x, (int)BoundingBoxes[i].getMinY()+y,0));
				}
				}
		 	}
		 vig = null;
		 }
		 
		file = new File(Field.getAbsolutePath()+"/Marker_d_Vignettes");
		if (! file.exists()) {file.mkdir();}
		Name = file.getAbsolutePath()+"/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_D_";
		for(int i=1;i<VignettesDna.size();i++)
		{
			if(i<10) {ImageIO.Write( VignettesDna.get(i), Name+"0"+i+".png",ImageIO.PNG);}
			else {ImageIO.Write( VignettesDna.get(i), Name+i+".png",ImageIO.PNG);}
		}
		
		file = null;
		
		/////////////////////// Vignettes centromeres et centrosomes //////////////////////
		 
		VignettesCentromeres.add(null);
		for(int i=1;i<BoundingBoxes.length;i++)
		{
		 // Centromere and centrosome crops use the same boxes as the other sets.
		 VignettesCentromeres.add( ImageNew.SubImage(Centromeres, (int)BoundingBoxes[i].getMinX(), (int)BoundingBoxes[i].getMinY(),(int)BoundingBoxes[i].getMaxX(),(int)BoundingBoxes[i].getMaxY()));
		 
		 vigmic = VignettesMicrotubules.get(i);
		 wrvigmic = vigmic.getRaster();
		 
		 vig = VignettesCentromeres.get(VignettesCentromeres.size()-1);
		 wrvig = vig.getRaster();
		 for(int y=0;y<=BoundingBoxes[i].getHeight();y++)
		 {
			for(int x=0;x<=BoundingBoxes[i].getWidth();x++)
			{
			 // The mask is the R vignette after its intensity fill, so a cell pixel whose
			 // Microtubules value is 0 is cleared as well as pixels outside the cell.
			 if (wrvigmic.getSample(x, y, 0) == 0) { wrvig.setSample(x, y, 0,0);}
			}
		 }
		 vig = null;
		 vigmic = null;
		 wrvig = null;
		 wrvigmic = null;
		}
		
		file = new File(Field.getAbsolutePath()+"/Marker_f_Vignettes");
		if (! file.exists()) {file.mkdir();}
		Name = file.getAbsolutePath()+"/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_F_";
		for(int i=1;i<VignettesCentromeres.size();i++)
		{
			if(i<10) {ImageIO.Write( VignettesCentromeres.get(i), Name+"0"+i+".png",ImageIO.PNG);}
			else {ImageIO.Write( VignettesCentromeres.get(i), Name+i+".png",ImageIO.PNG);}
		}
		
		file = null;
		
		VignettesCentrosomes.add(null);
		for(int i=1;i<BoundingBoxes.length;i++)
		{
		 VignettesCentrosomes.add( ImageNew.SubImage(Centrosomes, (int)BoundingBoxes[i].getMinX(), (int)BoundingBoxes[i].getMinY(),(int)BoundingBoxes[i].getMaxX(),(int)BoundingBoxes[i].getMaxY()));
		 
		 vigmic = VignettesMicrotubules.get(i);
		 wrvigmic = vigmic.getRaster();
		 
		 vig = VignettesCentrosomes.get(VignettesCentrosomes.size()-1);
		 wrvig = vig.getRaster();
		 for(int y=0;y<=BoundingBoxes[i].getHeight();y++)
		 {
			for(int x=0;x<=BoundingBoxes[i].getWidth();x++)
			{
			 if (wrvigmic.getSample(x, y, 0) == 0) { wrvig.setSample(x, y, 0,0);}
			}
		 }
		 vig = null;
		 vigmic = null;
		 wrvig = null;
		 wrvigmic = null;
		}
		
		file = new File(Field.getAbsolutePath()+"/Marker_c_Vignettes");
		if (! file.exists()) {file.mkdir();}
		Name = file.getAbsolutePath()+"/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_C_";
		for(int i=1;i<VignettesCentrosomes.size();i++)
		{
			if(i<10) {ImageIO.Write( VignettesCentrosomes.get(i), Name+"0"+i+".png",ImageIO.PNG);}
			else {ImageIO.Write( VignettesCentrosomes.get(i), Name+i+".png",ImageIO.PNG);}
		}
		
		file = null;
	 }
	 
	 /**
	  * Writes one line per label with the widened box as minX, minY, maxX, maxY, then the vignette
	  * file name with * in place of the marker letter, for example Slide_1_6_1_*_03.png.
	  */
	 private void SaveBoundingBoxes(File Field, String Lame, String Center) throws IOException
	 {
		 // ********** We save Bounding boxes *********** //
		 // Info:Labels des cellules
	 	DataOutputStream Out = null;
	 	File file = new File(Field.getAbsolutePath()+"/Informations");
	 	if (! file.exists()) {file.mkdir();}
	 	String Name = Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6);
	 	Out = new DataOutputStream(new FileOutputStream(file.getAbsolutePath()+"/"+Name+"_BoundingBoxes.txt"));
	 	try
	 	{
	 	for (int i =1; i<BoundingBoxes.length; i++)
	 	{
	 		Out.write(String.valueOf((int)BoundingBoxes[i].getMinX()+"\t"+(int)BoundingBoxes[i].getMinY()+"\t").getBytes("ASCII"));
	 		Out.write(String.valueOf((int)BoundingBoxes[i].getMaxX()+"\t"+(int)BoundingBoxes[i].getMaxY()+"\t").getBytes("ASCII"));
	 		if (i<10) {Out.write(String.valueOf(Name+"_*_"+"0"+i+".png\n").getBytes("ASCII"));}
	 		else {Out.write(String.valueOf(Name+"_*_"+i+".png\n").getBytes("ASCII"));}
	 	}
	 	}
	 	finally
	 	{
	 		// Closing in finally releases the file even when a write fails.
	 		Out.close();
	 	}
	 	Out = null;
	 }
	 
	 /**
	  * Computes each nucleus centroid from its D vignette and fills a symmetric matrix of centroid
	  * distances in image coordinates. Row and column 0 and the diagonal keep their initial 0.
	  */
	 private void ComputeDistances(File Field, String Lame, String Center) throws IOException
	 {	
	 	// ********** Distances *********** //
	 	double xi, xj, yi, yj;
	 	for(int i=1;i<VignettesDna.size();i++)
	 	{
	 	 bbc.Compute(VignettesDna.get(i),false);
	 	 // The centroid is relative to the vignette, because the vignette was cropped out of the
	 	 // field.
	 	 Centroids[i] = new Coordinate(bbc.Centroid.X ,bbc.Centroid.Y);
	 	}
	 	
	 	// Only pairs with j greater than i are computed, and each result is written to both
	 	// halves.
	 	for(int i=1;i<VignettesDna.size()-1;i++)
	 	{
	 	 for(int j=i+1;j<VignettesDna.size();j++)
	 	 {
		  xi = BoundingBoxes[i].getMinX()+Centroids[i].X;
		  yi = BoundingBoxes[i].getMinY()+Centroids[i].Y;
		  xj = BoundingBoxes[j].getMinX()+Centroids[j].X;
		  yj = BoundingBoxes[j].getMinY()+Centroids[j].Y;
		  // Example: a box at minX 10 with centroid X 4.5 gives image x 14.5; points (14.5, 20)
		  // and (17.5, 24) are 5 pixels apart. The z arguments are 0, so the distance is planar.
		  DistancesNuclei[i][j] = DistancesNuclei[j][i] = metric.Distance(xi, yi, 0, xj, yj, 0);
		 }
		}
		ArrayIO.Write(DistancesNuclei,Field.getAbsolutePath()+"/Informations/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_D_Distances"+".txt","\t");
	 }
	 
	 /**
	  * Dilates the cell labels, marks every pair of labels that meet in the 8-neighbourhood, and
	  * flags labels that reach the image edge. Both results are written as text.
	  */
	 private void ComputeNeighborhoods(File Field, String Lame, String Center, int nbCPU) throws IOException
	 {		 	
		// *********** Neighborhoods *********** //
		MicrotubulesDilate = dilate.Filter(MicrotubulesLabel, nbCPU);
		// The dilated image is kept in a field until the per-field finally clears it.
		WritableRaster wrmd = MicrotubulesDilate.getRaster();	 
	 	// Only interior pixels are scanned so that every 8-neighbour lies inside the raster.
	 	for(int y=1;y<Height-1;y++)
	 	 for(int x=1;x<Width-1;x++)
	 	 {
		  int p = wrmd.getSample(x, y, 0);
		  
		  // When the neighbour has the same label p, the diagonal entry is set; ComputeAngles
		  // skips i equal to j for this reason.
		  if((p>0)&&(wrmd.getSample(x+1, y, 0)>0)) {Neighborhoods[p][wrmd.getSample(x+1, y, 0)] = 1;}
		  if((p>0)&&(wrmd.getSample(x+1, y+1, 0)>0)) {Neighborhoods[p][wrmd.getSample(x+1, y+1, 0)] = 1;}
		  if((p>0)&&(wrmd.getSample(x, y+1, 0)>0)) {Neighborhoods[p][wrmd.getSample(x, y+1, 0)] = 1;}
		  if((p>0)&&(wrmd.getSample(x-1, y+1, 0)>0)) {Neighborhoods[p][wrmd.getSample(x-1, y+1, 0)] = 1;}
		  if((p>0)&&(wrmd.getSample(x-1, y, 0)>0)) {Neighborhoods[p][wrmd.getSample(x-1, y, 0)] = 1;}
		  if((p>0)&&(wrmd.getSample(x-1, y-1, 0)>0)) {Neighborhoods[p][wrmd.getSample(x-1, y-1, 0)] = 1;}
		  if((p>0)&&(wrmd.getSample(x, y-1, 0)>0)) {Neighborhoods[p][wrmd.getSample(x, y-1, 0)] = 1;}
		  if((p>0)&&(wrmd.getSample(x+1, y-1, 0)>0)) {Neighborhoods[p][wrmd.getSample(x+1, y-1, 0)] = 1;}
		 }
		// *********** Touch Border *********** //
		for(int y=0;y<Height;y++)
		{
			// Measured on the dilated labels, so a cell that reaches the first or last row or
			// column only after dilation is flagged too.
			if (wrmd.getSample(0, y, 0)>0) {TouchBorder[wrmd.getSample(0, y, 0)] = 1;}
			if (wrmd.getSample(Width-1, y, 0)>0) {TouchBorder[wrmd.getSample(Width-1, y, 0)] = 1;}
		}
		for(int x=0;x<Width;x++)
		{
			if (wrmd.getSample(x, 0, 0)>0) {TouchBorder[wrmd.getSample(x, 0, 0)] = 1;}
			if (wrmd.getSample(x, Height-1, 0)>0) {TouchBorder[wrmd.getSample(x, Height-1, 0)] = 1;}
		}
		 
		ArrayIO.Write(Neighborhoods,Field.getAbsolutePath()+"/Informations/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_R_Neighborhoods"+".txt","\t");
		ArrayIO.Write(TouchBorder,Field.getAbsolutePath()+"/Informations/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_R_TouchBorder"+".txt","\t");
		wrmd = null;

	 }

	 /**
	  * Runs PCA on each D vignette around its centroid and stores the angle from the x axis to the
	  * first eigenvector returned.
	  */
	 private void ComputeOrientations(File Field, String Lame, String Center) throws IOException
	 {	
		// *********** Orientations *********** //
		Coordinate p10 = new Coordinate(1.0, 0.0),
				   p00 = new Coordinate(0.0, 0.0);
	 	for(int i=1;i<VignettesDna.size();i++)
	 	{
	 	 pca.Compute(VignettesDna.get(i), Centroids[i]);
	 	 // Angles strictly between 90 and 270 are turned by 180, so an axis is kept without
	 	 // direction and the result lies in [0,90] or [270,360): 120 becomes 300 and 200 becomes
	 	 // 20.
	 	 Orientations[i] = Geometry2D.AngleBAC(p10,p00, new Coordinate(pca.getEigenVectors()[0].get(0),pca.getEigenVectors()[0].get(1)),true);
		 // ramene l'orientation du cote positif de l'horizontale
		 if ((90<Orientations[i])&&(Orientations[i]<270)) {Orientations[i] = (Orientations[i]+180)%(360);}
	 	} 
		p00 = null;
		p10 = null;
		ArrayIO.Write(Orientations,Field.getAbsolutePath()+"/Informations/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_D_Orientations"+".txt","\t");
	 }
	 
	 /**
	  * For each neighbouring pair i and j, stores the angle of the vector from centroid j to
	  * centroid i in Angles and its difference from nucleus i's orientation in AnglesOrientations.
	  * Other pairs, including i equal to j, get -1.
	  */
	 private void ComputeAngles(File Field, String Lame, String Center) throws IOException
	 {	
		// *********** Angles *********** //
		Coordinate p10 = new Coordinate(1.0, 0.0),
				   p00 = new Coordinate(0.0, 0.0);
				   
	 	for(int i=1;i<VignettesDna.size();i++)
	 	{
	 	 for(int j=1;j<VignettesDna.size();j++)
	 	 {
		  // Neighborhoods and Orientations must already be filled, so this step has to run last.
		  if ((i!=j)&&(Neighborhoods[i][j]==1))
		  {
		   // centroides ramenes dans le repere de l'image
		   double Theta = Geometry2D.AngleBAC(p10,p00, new Coordinate((BoundingBoxes[i].getMinX()+Centroids[i].X) -(BoundingBoxes[j].getMinX()+Centroids[j].X), (BoundingBoxes[i].getMinY()+Centroids[i].Y)-(BoundingBoxes[j].getMinY()+Centroids[j].Y)), true);
		   // ramene l'angle du cote positif de l'horizontale
		   if ((90<Theta)&&(Theta<270)) {Theta = (Theta+180)%(360);}
		   // Angles keeps Theta after the 180 degree fold, before the shift below.
		   Angles[i][j] = Theta; 
		   
		   // Folded angles above 90 are moved below zero, so 300 becomes -60 and both values are
		   // on a continuous scale around 0.
		   if (Theta>90) {Theta -= 360;}
		   double Phi;
		   // Orientation uses the same shift for values of 90 and above: 300 becomes -60, while 20
		   // stays 20.
		   if (Orientations[i]<90) Phi = Orientations[i];
		   else {Phi = Orientations[i] - 360;}
		   // Example: Theta 300 gives -60 and Orientation 20 gives Phi 20, so the stored
		   // difference is 80 degrees.
		   AnglesOrientations[i][j] = Math.abs(Theta - Phi);
		  }
		  else 
		  {
			// -1 marks a pair that is not compared, so it cannot be mistaken for a real angle.
			Angles[i][j] = AnglesOrientations[i][j] = -1;
		  }
		 }
		}
		p00 = null;
		p10 = null;
		
		ArrayIO.Write(Angles,Field.getAbsolutePath()+"/Informations/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_D_Angles"+".txt","\t");
		ArrayIO.Write(AnglesOrientations,Field.getAbsolutePath()+"/Informations/"+Lame+"_"+Center.substring(7)+"_"+Field.getName().substring(6)+"_D_AnglesOrientations"+".txt","\t");
	 }
	
	private void ComputeMinimumDistance(File Field, String Lame, String Center)
	{
		// ********** Minimum Distance ********* //
		throw new IllegalStateException("To Upgrade");
	}
	 
	 /**
	  * Sizes every per-field array to nbNuclei+1 so labels 1..nbNuclei index directly and index 0
	  * stays unused. The vignette lists are created once and cleared for each later field.
	  */
	 private void Allocate(int nbNuclei)
	 {
		Angles= null;
		AnglesOrientations = null;
		BoundingBoxes= null;
		Centroids = null;
		DistancesCells = null;
		DistancesNuclei = null;
		Neighborhoods = null;
		Orientations = null;
		TouchBorder = null;
	
	
		// Entries stay 0 until the steps fill them, so row and column 0 are written as zeros.
		Angles = new double[nbNuclei+1][nbNuclei+1];
		AnglesOrientations = new double[nbNuclei+1][nbNuclei+1];
		
		  BoundingBoxes= new Box[nbNuclei+1];
		// Box 0 is created as well, so every index holds an object even though the loops start at
		// 1.
		for(int i=0;i<BoundingBoxes.length;i++)
		 {BoundingBoxes[i] = new Box(); }// 0 exclu
		// Centroid 0 stays null; ComputeDistances fills indices 1 and up only.
		Centroids = new Coordinate[nbNuclei+1];
		
		DistancesCells = new double[nbNuclei+1][nbNuclei+1];
		DistancesNuclei = new double[nbNuclei+1][nbNuclei+1];
		Neighborhoods = new int[nbNuclei+1][nbNuclei+1];
		Orientations = new double[nbNuclei+1];
		TouchBorder = new int[nbNuclei+1];
		
		// Clearing instead of recreating keeps the same list objects across fields; 13 is only the
		// starting capacity.
		if (VignettesCentromeres == null) {VignettesCentromeres = new ArrayList<BufferedImage>(13);}
		else VignettesCentromeres.clear();
		if (VignettesCentrosomes == null) {VignettesCentrosomes = new ArrayList<BufferedImage>(13);}
		else VignettesCentrosomes.clear();
		if (VignettesDna == null) {VignettesDna = new ArrayList<BufferedImage>(13);}
		else VignettesDna.clear();
		if (VignettesMicrotubules == null) {VignettesMicrotubules = new ArrayList<BufferedImage>(13);}
		else VignettesMicrotubules.clear();
	 }
}
