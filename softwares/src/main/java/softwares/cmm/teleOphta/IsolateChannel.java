/*
 * Copies one colour channel out of PNG images, either for a single folder or for each subfolder of
 * a folder, mirroring that subfolder's name under the destination. Watch opens the image and its
 * channels 0, 1 and 2, labelled red, green and blue, in separate display windows. Failures are
 * printed and counted in a field that nothing resets, so the count runs across calls.
 */
package softwares.cmm.teleOphta;

import displays.Display;

import images.ImageConverter;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class IsolateChannel
{	private int nbErrors;
	private Display display = new Display();
	
	/**
	 * Only the direct subfolders of folder are handled. Loose files in folder itself are skipped.
	 */
	public void Isolate(String folder, String dest, int channel, String extension)
	{	File[] folders = new File(folder).listFiles();		
		for(int i=0; i<folders.length; i++) if(folders[i].isDirectory()) 
		{	String outfolder = dest+"/"+folders[i].getName();	
			File outfile = new File(outfolder);
			// The output folder is created before the per-image calls, because ImageIO.Write needs
			// it to exist.
			if(!outfile.exists()) outfile.mkdirs();
			Isolate(folders[i], outfolder, channel, extension); 
		}
	}
	
	public void Isolate(File sourcepath, String dest, int channel, String extension)
	{	File[] images = sourcepath.listFiles();
		for(int i=0; i<images.length; i++) if(images[i].isFile()) if(images[i].getName().contains(".png")) 
		{try{BufferedImage image = ImageIO.Read(images[i].getAbsolutePath());
			 BufferedImage result = ImageConverter.Channel(image, channel);
			 // Example: "a.png" with extension " - green" is written as "a - green.png" in dest.
			 ImageIO.Write(result, dest+"/"+images[i].getName().substring(0, images[i].getName().length()-4)+extension+".png", ImageIO.PNG);}
		 catch (Exception E){System.out.flush();System.err.println((++nbErrors)+" - Exception - "+E.getMessage());System.err.flush(); E.printStackTrace();}
		 catch (Error E){System.out.flush();System.err.println((++nbErrors)+" - Error - "+E.getMessage());System.err.flush(); E.printStackTrace();}
		}
	}
	
	public void Watch(File image, int zoom) throws IOException
	{	Watch(ImageIO.Read(image.getAbsolutePath()), image.getName(), zoom);
	}
	
	/**
	 * The three channel images are built before any window opens, and each title appends the
	 * channel label to name.
	 */
	public void Watch(BufferedImage image, String name, int zoom)
	{	BufferedImage red = ImageConverter.Channel(image, 0);
		BufferedImage green = ImageConverter.Channel(image, 1);
		BufferedImage blue = ImageConverter.Channel(image, 2);
		display.Image(image, name, zoom);
		display.Image(red, name+" - red", zoom);
		display.Image(green, name+" - green", zoom);
		display.Image(blue, name+" - blue", zoom);
	}
}
