package softwares.ohsu.monkeys;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import filesAndFolders.FilesFolders;
import utils.LogFile;

public class ResamplingImages {

	
	public ResamplingImages()
	{
		
	}
	
	/**
	 * Copy the images while resampling them
	 * @param inputpath The input path (must be a directory)
	 * @param modulo 1 image every 'modulo' will be saved.
	 * @param outputpath The path of the results
	 * @param format The format the image will be written
	 * @param previousextension The past extension we need to remove
	 */
	public void Resampling(String inputpath,int modulo,String outputpath,int format, String previousextension)
	{
		int length=previousextension.length();
		String extension=ImageIO.TypeToExtension(format);
		File input=new File(inputpath);
		if(!input.isDirectory())
			throw new IllegalArgumentException("The input path is not pointed on a folder.");
		File output=new File(outputpath);
		if(!output.exists())
			output.mkdirs();
		if(!output.isDirectory())
			throw new IllegalArgumentException("The output path is not pointed on a folder.");
			
		// start log
		LogFile log=new LogFile();
		try {
			log.StartNewLog(this, "./");
		} catch (FileNotFoundException e1) {
			System.err.println("Unable to start the log file.");
			e1.printStackTrace();
			// Exits with a failure status when logging could not start.
			System.exit(1);
		}
		System.out.println("Copying and resampling images from \""+input.getAbsolutePath()+"\" into \""+outputpath+"\".");
		
		File [] images=input.listFiles();
		// Shorter names first, then lexical order, so unpadded frame numbers keep their sequence:
		// f2 comes before f10.
		Arrays.sort(images, FilesFolders.ComparatorLength());
		for (int i = 0; i < images.length; i++) {
			if(i%modulo==0)
				try {
					String name=images[i].getName();
					BufferedImage image=ImageIO.Read(images[i].getAbsolutePath());
					ImageIO.Write(image, output+"/"+name.substring(0,name.length()-length)+"."+extension, format);
				} catch (Exception e) {
					try {
						log.addNewException(e);
					} catch (Exception e1) {
						System.err.println("Unable to write in the log file.");
						e1.printStackTrace();
						System.exit(1);
					}
				}
				catch (Error e){
					try {
						log.addNewError(e);
					} catch (Exception e1) {
						System.err.println("Unable to write in the log file.");
						e1.printStackTrace();
						System.exit(1);
					}
				}
		}

		try {
			log.Stop();
			System.out.flush();
			System.err.flush();
			System.err.println(log.Resume().toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
