/*
 * Normalises every PNG signature image in a folder and writes the result under the same name in a
 * PreProcessing subfolder. PreProcessing sets the shared fields image, CurrentName and FolderOut,
 * then calls PreProcess for each PNG. PreProcess inverts and binarises the picture, closes and
 * then opens it with a disk element, and rotates it so that the first principal direction from PCA
 * lies horizontally. It then crops the rotated image to its bounding box plus a margin of marge
 * pixels. The filter objects are fields, reused for every image.
 */
package softwares.cmm.signatures;

import dataMining.pca.PCA;

import filesAndFolders.FichiersDossiersIHM;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

import mathematics.Geometry2D;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.Point3DF;

import measures.BasicMeasures;

import morphology.Close;
import morphology.Open;
import morphology.StructuringElement;

import processing.filters.Invert;
import processing.thresholding.Binary;
import processing.transformations.ModifierCanvas;
import processing.transformations.Rotations;

import utils.times.Chronometer;

public class SignaturePreProcessing {
		
		private File Folder=null;
		private File FolderOut=null;
		private BufferedImage image=null;
				
		private String CurrentName=null;
		
		public void PreProcessing(String FolderPath, int nbCPU, Chronometer Chrono) throws IOException{
			int marker=0;
			Calendar cal = Calendar.getInstance();
	        if(Chrono!=null){
	        	System.out.println("Extraction des caracteristiques des signatures : ");
	        	marker=Chrono.NewMarker();
	        }
	        
			if(FolderPath==null){Folder=FichiersDossiersIHM.ChoisirDossier(new File("").getAbsolutePath(), true);}
			else{Folder=new File(FolderPath);}
	        
	        // The folder is listed before PreProcessing is created, so the output subfolder never
	        // appears in this run's loop; mkdir simply fails when it already exists.
	        File[] fichiers=Folder.listFiles();	        
	        Arrays.sort(fichiers);   
	        
	        FolderOut=new File(Folder.getAbsolutePath()+"/PreProcessing");
	        FolderOut.mkdir();
	        
	        for(int i=0;i<fichiers.length;i++){
	        	if(fichiers[i].getName().contains(".png")){	        		 
	        		cal = Calendar.getInstance();
		            System.out.print(i+" - "+cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH)+1)+" e "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)+"\t");
	        		image=null;
	        		image= ImageIO.Read(fichiers[i].getAbsolutePath());
	        		CurrentName=fichiers[i].getName();
	        		PreProcess(nbCPU);        		
	        	}	        	
	        }
	        
	        if(Chrono!=null){System.out.println("Duree = "+Chrono.getTimeSinceMarker(marker));Chrono.FreeMarker(marker);}
	        
	        fichiers=null;
	        Folder=null;
	        image=null;
		}

		private Invert invert= new Invert();
		private BufferedImage iminv=null;
		
		private Binary binary= new Binary(1);
		private BufferedImage imbin=null;
		
		private StructuringElement se = new StructuringElement(new Object[]{1,StructuringElement.DISK});
	    private Close close= new Close(se);
	    private Open open= new Open(se);
	    private BufferedImage imcl=null;
	    private BufferedImage imop=null;
	    
	    private PCA pca= new PCA();
	    private Point A= new Point3DF(0.0,0.0);
		private Point B= new Point3DF(1.0,0.0);
		
		private Rotations rot= new Rotations();
		private BufferedImage imrot=null;
		
		private BasicMeasures bbcps=new BasicMeasures();
		
		private ModifierCanvas mc= new ModifierCanvas();
		
		/**
		 * Pixels of margin kept on every side of the bounding box when cropping.
		 */
		private int marge=2;
			
		private BufferedImage imadjust=null;
		
		private void PreProcess(int nbCPU) {
		
			iminv=null;
			// Invert comes first, so the signature becomes the bright foreground that the
			// following threshold, morphology and bounding box work on; closing before opening
			// joins small gaps in the strokes before isolated specks are removed.
			iminv= invert.Filter(image, nbCPU);
			
			imbin=null;
			imbin= binary.Filter(iminv,nbCPU);
			
			imcl=null;
			imcl=close.Filter(imbin, nbCPU);
			
			imop=null;
			imop= open.Filter(imcl, nbCPU);
			
			// PCA works on the cleaned binary image, so the orientation is measured after the
			// specks are gone.
			pca.Compute(imop);
			// Angle between the x axis (A to B) and that direction, counterclockwise on screen as in
			// Rotate, so y (downwards in the image) is negated. Rotating by its negative lays the
			// signature horizontally.
			double Angle=Geometry2D.AngleBAC(B, A,new Point3DF(pca.getEigenVectors()[0].get(0),-pca.getEigenVectors()[0].get(1)),true);
			imrot=null;
			imrot=rot.Rotate(imop, -Angle);
			
			// The bounding box is measured on the rotated image, since rotation changes the extent
			// of the signature.
			bbcps.Compute(imrot, true);
			
			imadjust=null;
			// With a box at (10,20) of size 100x40 and marge 2, the crop starts at (8,18) and is
			// 104x44; the double coordinates are truncated by the int casts.
			imadjust=mc.Reduire(imrot,(int)bbcps.BoundingBox.getInfG().getX()-marge,(int)bbcps.BoundingBox.getInfG().getY()-marge,(int)bbcps.BoundingBox.getWidth()+2*marge,(int)bbcps.BoundingBox.getHeight()+2*marge);
					
			try {				
				// The cropped image keeps the input file name, so a second run overwrites earlier
				// output.
				ImageIO.Write(imadjust, FolderOut.getAbsolutePath()+"/"+CurrentName, ImageIO.PNG);
			} catch (Exception e) {e.printStackTrace();}
		}
	
	}
