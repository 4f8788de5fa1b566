/*
 * Cuts each cell out of two enhanced microtubule images of every field and blanks pixels outside
 * the cell using the existing per-cell mask vignettes. Extract walks the slide folders under a
 * root. ExtractFromLame walks the center and field folders of one slide and builds the file-name
 * prefix. Cut crops, masks and writes each cell. Failures are caught per field and per cell,
 * counted in nbErrors and printed, so processing continues.
 */
package softwares.cmm.ramis;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import utils.times.Chronometer;

public class CutVignetteMicrotubulesEnhanced 
{
	/**
	 * Error count for the current run; it stays -1 until an extraction has started.
	 */
	private int nbErrors;
	
	public CutVignetteMicrotubulesEnhanced()
	{
		nbErrors = -1; 
	}
		
	public void Extract(File RAMIS, Chronometer Chrono) throws IOException
	{
		if(!RAMIS.isDirectory())
			throw new IllegalArgumentException("This file is not a directory.");
		
		File[] listLames = RAMIS.listFiles();
		int marker = 0;
		
		if(Chrono != null)
		{
			System.out.print("Extraction des caracteristiques : ");
			marker = Chrono.NewMarker();
		}
	
		nbErrors = 0;
		
		// Passes a null chronometer, so individual slides are not timed.
		for( int l = 0; l < listLames.length; l++)
			if( listLames[l].isDirectory() && listLames[l].getName().contains("AIM_00"))
				this.ExtractFromLame(listLames[l], null);
		
		if(Chrono != null)
		{
			System.out.println(Chrono.getTimeSinceMarker(marker));
			Chrono.FreeMarker(marker);
		}
		
		listLames = null;
		
		System.err.println("Program finished with " + nbErrors + " error(s)/exception(s).");
	}
	
	public void ExtractFromLame(File Lame, Chronometer Chrono) throws IOException
	{
		if(!Lame.isDirectory())
			throw new IllegalArgumentException("This file is not a directory.");
		if(!Lame.getName().contains("AIM_00"))
			throw new IllegalArgumentException("This file name doesn't contain 'AIM_00'");
		
		
		File[] listCenters = Lame.listFiles();
		File[] listFields = null;
		FichierTabule boundingboxes =null;
		int marker = 0;
		String prefix = null;
		BufferedImage image = null;
		
		if(Chrono != null)
		{
			System.out.print("Extraction des caracteristiques d'une lame : ");
			marker = Chrono.NewMarker();
		}
	
		nbErrors = 0;
		
		for( int c =0; c < listCenters.length ; c++)
		{
			if(listCenters[c].isDirectory())
			{
				listFields = listCenters[c].listFiles();
				
				for(int f = 0; f < listFields.length; f++)
					if(listFields[f].isDirectory())
					{
						try
						{
							// Drops "Center_"-sized and "Field_"-sized leading parts of the folder
							// names; e.g. AIM_001, Center_3 and Field_12 give "AIM_001_3_12_".
							prefix = Lame.getName() + "_" + listCenters[c].getName().substring(7) + "_" + listFields[f].getName().substring(6) + "_";
							boundingboxes = new FichierTabule(listFields[f].getAbsolutePath() + "/Informations/" + prefix + "BoundingBoxes.txt",false); 
							image = ImageIO.Read(listFields[f].getAbsolutePath() + "/Marker_r_enhanced/" + prefix + "r_00_BgCorrect_EnhancedMicrotub.png");						
							this.Cut(boundingboxes, image, listFields[f], prefix, "re");
							image = null;
							image = ImageIO.Read(listFields[f].getAbsolutePath() + "/Marker_r_enhanced/" + prefix + "r_00_BgCorrect_OrientationMicrotub.png");						
							// The same bounding boxes serve both images, so their cells line up
							// with the same mask files.
							this.Cut(boundingboxes, image, listFields[f], prefix, "ro");
							image = null;
						}
						catch(Exception E)
						{
							// Post-increment means the first reported error is numbered 0.
							System.out.println("Exception " + nbErrors++ + ": " + E.getMessage());
						}
						catch(Error E)
						{
							System.out.println("Error " + nbErrors++ + ": " + E.getMessage());
						}
					}
				
				
				listFields = null;
			}
		}
		
		listCenters = null;
			
		if(Chrono != null)
		{
			System.out.println(Chrono.getTimeSinceMarker(marker));
			Chrono.FreeMarker(marker);
		}
		System.err.println("Program finished with " + nbErrors + " error(s)/exception(s).");
	}
	
	/**
	 * Row i of bb gives the crop for the cell whose mask file is numbered i+1; the output folder
	 * is created under the field if it is missing.
	 */
	private void Cut(FichierTabule bb, BufferedImage image, File field, String prefix, String marker) throws IOException
	{
		File resdir = new File(field.getAbsolutePath() +  "/Marker_" + marker + "_Vignettes");
		if(!resdir.exists())
			resdir.mkdir();
		
		BufferedImage vignette = null;
		BufferedImage vigcell = null;
		WritableRaster wrvigcell = null;
		WritableRaster wrvignette = null;
		int height = bb.Height();
		
		for(int i=0; i < height; i++)
		{
			try
			{
				// Numbers are padded to two digits: i=0 gives "01", i=9 gives "10", and i=99 gives
				// "100".
				vigcell = ImageIO.Read(field.getAbsolutePath() +  "/Marker_r_Vignettes/" + prefix + "R_" + ((i+1 < 10)?"0":"") + (i+1) + ".png");
				vignette = ImageNew.SubImage(image, bb.getValueInt(i, 0), bb.getValueInt(i, 1), bb.getValueInt(i, 2), bb.getValueInt(i, 3)); 
				
				// The mask and the crop must match in size, because pixels are compared by
				// position; a mismatch is counted as an error for this cell only.
				if(vignette.getWidth() != vigcell.getWidth() || vignette.getHeight() != vigcell.getHeight()) 
					throw new Error("Dimension differents.");
				
				wrvigcell = vigcell.getRaster();
				wrvignette = vignette.getRaster();
			
				// Mask out pixels lying outside the cell.
				for(int y=0; y < vignette.getHeight();y++)
					for(int x=0; x < vignette.getWidth();x++)
						if( wrvigcell.getSample(x,y,0) == 0)
							wrvignette.setSample(x,y,0,0);
				
				// Output name example: prefix "AIM_001_3_12_" with marker "re" gives
				// "AIM_001_3_12_RE_01.png".
				ImageIO.Write(vignette, resdir.getCanonicalPath() + "/" + prefix + marker.toUpperCase()+ "_" + ((i+1 < 10)?"0":"") + (i+1) + ".png", ImageIO.PNG); 
				vignette = null;
			} 
			catch(Exception E)
			{
				System.out.println("Exception " + nbErrors++ + ": " + E.getMessage());
			}
			catch(Error E)
			{
				System.out.println("Error " + nbErrors++ + ": " + E.getMessage());
			}
		}
		
		image = null;
		resdir = null;
	}
}
