/*
 * Batch image tools for patch folders. Resize shrinks every file in a folder to fixed dimensions
 * and writes each result as a PNG under its own name. It refuses any image smaller than the target
 * in either dimension. Split cuts each PNG into four quadrant images. It renames them with the
 * size field halved through ChangeSizeName and numbers the quadrants _1 to _4 in reading order. In
 * both methods a failing file is reported and skipped.
 */
package softwares.cmm.michelin;

import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class PatchEnhancer {
	
	int coucou;
	
	//////////////////////////////////////////////////////////////////////
	
	public void Resize(File in, File out, int width, int height)
	{
		File[] images=in.listFiles();
		int nbErrors=0, length=images.length;
		BufferedImage imin=null, imout=null;
		
		if(!out.exists()) out.mkdirs();
		
		for(int i=0; i<length; i++)
		{
			if(images[i].isFile())
				try
				{
					try
					{
						imin=ImageIO.Read(images[i].getAbsolutePath());
						if(imin.getWidth()<width || imin.getHeight()<height) throw new Error("Image dimensions smaller than new dimensions.");
						imout=ImageOperations.Resize(imin, width, height);
						ImageIO.Write(imout, out.getAbsolutePath()+"/"+images[i].getName(), ImageIO.PNG);
						imin=null; imout=null;
					}
					catch(Exception E) { System.err.println("Exception "+(++nbErrors)+" => Failure processing file '"+images[i].getAbsolutePath()+"'"); imin=null; imout=null; }
					catch(Error E) { System.err.println("Error "+(++nbErrors)+" => Failure processing file '"+images[i].getAbsolutePath()+"'"); imin=null; imout=null; }
				}
				finally { imin=null; imout=null; }
		}
		
		images=null;
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public void Split(File in, String out)
	{
		File[] list=in.listFiles(); BufferedImage image=null;
		
		File Out=new File(out);
		if(!Out.exists()) Out.mkdirs();
		Out=null;
		
		for(int i=0; i<list.length; i++)
			if(list[i].isFile() && list[i].getName().contains("png"))
				try
				{
					image=ImageIO.Read(list[i].getAbsolutePath());
					String name=ChangeSizeName(list[i].getName().substring(0,list[i].getName().length()-4));
					
					// Each quadrant is half the size minus one pixel; a 100x100 image gives 49x49
					// pieces at offsets 0 and 49.
					int width=image.getWidth()/2-1, height=image.getHeight()/2-1;
					
					ImageIO.Write(ImageNew.SubImageWH(image,0,0,width,height), out+"/"+name+"_1.png", ImageIO.PNG);
					ImageIO.Write(ImageNew.SubImageWH(image,width,0,width,height), out+"/"+name+"_2.png", ImageIO.PNG);
					ImageIO.Write(ImageNew.SubImageWH(image,0,height,width,height), out+"/"+name+"_3.png", ImageIO.PNG);
					ImageIO.Write(ImageNew.SubImageWH(image,width,height,width,height), out+"/"+name+"_4.png", ImageIO.PNG);
				}
				catch (IOException | RuntimeException e) { e.printStackTrace(); }
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private String ChangeSizeName(String name)
	{
		// Halves the number between the first 'x' and the next '_' and pads it to two digits:
		// "p20x32_a" becomes "p20x16_a", and 18 becomes "09". A name with no '_' after the 'x'
		// throws, and Split catches this as a RuntimeException.
		int i=name.indexOf("x")+1, j; int num;
		String suffixe=null;
		String prefixe=name.substring(0, i);
		
		for(j=i; name.charAt(j)!='_'; j++);
		
		num=Integer.parseInt(name.substring(i, j));
		suffixe=name.substring(j, name.length());
		
		num=num/2;
		return prefixe+(num<10?"0":"")+num+suffixe;
	}
	
	//////////////////////////////////////////////////////////////////////
	
}
