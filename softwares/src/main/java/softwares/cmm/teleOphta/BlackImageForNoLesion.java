/*
 * Writes an all-black binary PNG for every .png found in each visit folder of NoLesionFolder. Each
 * one has the source's size and the same file name and goes under output/visit/.
 */
package softwares.cmm.teleOphta;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;

public class BlackImageForNoLesion {

	public void Compute(String NoLesionFolder,String output) throws Exception{
		
		File[] visits=new File(NoLesionFolder).listFiles();
		
				
		// write an empty binary image for each png image of each visit
		int nbErrors=0;
		int nbImages=0;
		for(int v=0;v<visits.length;v++){
			if (visits[v].isDirectory()){
				File[] images=visits[v].listFiles();
				for (int i=0;i<images.length;i++){
					if (images[i].isFile() && images[i].getName().toLowerCase().contains(".png")){
						try{
							BufferedImage empty=ImageIO.Read(images[i].getAbsolutePath());
							// A new BufferedImage starts with every pixel at zero, so only the
							// source's width and height are used.
							BufferedImage bin = new BufferedImage(empty.getWidth(),empty.getHeight(),BufferedImage.TYPE_BYTE_BINARY);
							File out=new File(output+"/"+visits[v].getName()+"/");
							if (! out.exists()){
								out.mkdirs();
							}
							ImageIO.Write(bin,out.getAbsolutePath()+"/"+images[i].getName(),ImageIO.PNG);
							
							nbImages++;
						}catch(Exception e){
							e.printStackTrace();
							// A failed image is counted and skipped. The visit's output folder is
							// created only once one of its images has been read.
							nbErrors++;
						}
					}
				}
			}
		}
		System.err.println("Program finished with "+nbErrors+" error(s) on "+nbImages+" image(s).");
	}
}
