/*
 * Finds where each PNG patch in a folder occurs inside a larger image by exhaustive pixel
 * comparison, then writes a copy of the patch whose name records the location. A colored patch is
 * reduced to its first channel before it is compared. A match found at offset (x,y) writes
 * "<name>_<x>x<y>.png" to dest, and the search stops at the first match in row-major order. A
 * patch that never matches is written as "<name>_XxX.png". Each miss, exception or error
 * increments nbError and processing continues with the next patch.
 */
package softwares.cmm.michelin;

import images.ImageConverter;
import images.ImageIO;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.io.File;

public class FindPatchCoordinates {
	
	private int nbError;
	
	//////////////////////////////////////////////////////////////////////
	
	public void Find(File patchesfolder, BufferedImage image, String dest)
	{
		File list[] = patchesfolder.listFiles();
		BufferedImage patch=null, vignette=null;
		int height, width;
		boolean found;
		
		height=image.getHeight();
		width=image.getWidth();
		nbError=0;
		
		for(int p=0; p<list.length; p++)
			if(list[p].isFile() && list[p].getName().contains(".png"))
			{
				try
				{
					patch=ImageIO.Read(list[p].getAbsolutePath());
					if(ImageTools.isColored(patch)) patch=ImageConverter.Channel(patch,0);
					
					found=false;
					
					// The search covers every offset at which the patch fits inside the image,
					// edges included.
					for(int y=0; !found && y<=height-patch.getHeight(); y++)
						for(int x=0; !found && x<=width-patch.getWidth(); x++)
						{
							// Cuts a patch-sized window at (x,y), to be compared value by value.
							vignette=image.getSubimage(x, y, patch.getWidth(), patch.getHeight());
							
							if(ImageTools.areDimensionsAndValuesEqual(patch, vignette))
							{
								found=true;
								ImageIO.Write(patch, dest+"/"+list[p].getName().substring(0, list[p].getName().length()-4)+"_"+x+"x"+y+".png", ImageIO.PNG);
							}
						}
					
					if(!found)
					{
						System.out.flush(); System.err.println((++nbError)+" - Pas Trouve - "+list[p].getName()); System.err.flush();
						ImageIO.Write(patch, dest+"/"+list[p].getName().substring(0, list[p].getName().length()-4)+"_XxX.png", ImageIO.PNG);
					}
					
					patch=null; vignette=null;
				}
				catch(Exception E) { System.out.flush(); System.err.println((++nbError)+" - Exception - "+E.getMessage()); System.err.flush(); }
				catch(Error E) { System.out.flush(); System.err.println((++nbError)+" - Error - "+E.getMessage()); System.err.flush(); }
			}
		
		list=null;
		
		System.err.println("Program finished with "+nbError+" error(s)/exception(s).");
	}
	
	//////////////////////////////////////////////////////////////////////
	
}
