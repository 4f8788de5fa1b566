/*
 * Reads triplets of single-channel TIFF images (C0, C1 and C2) and writes them as PNG files:
 * separate gray images, one three-channel color image, or both. Sort shuffles the triplets of one
 * folder and splits them into Training and Testing folders. SortAuto does the same separately for
 * each subfolder and keeps the subfolder name as a class folder. CreateRGBs converts every triplet
 * to color with no split. All three methods find triplets through the ImagesTIF filter, which
 * lists only the C0 file, and derive the other two paths from it.
 */
package softwares.ohsu.lincs;

import arrays.ArrayOperations;

import filesAndFolders.FileFilters;

import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import utils.memory.Allocator;

public class PreProcessing {

	private Allocator allocator = Allocator.Instance ();
	
	/**
	 * Accepts names that do not start with a dot, do not contain DS_Store and end with C0.tiff, so
	 * each listed file stands for one triplet.
	 */
	private FilenameFilter ImagesTIF = (File dir, String name) ->
		   name.charAt(0)!='.' && !name.contains("DS_Store") && name.endsWith("C0.tiff");
	
	
	
	public PreProcessing () {}
	
	
	
	public void Sort (String dirpath, double ratio, String outputdir, boolean writergb, boolean writegrays) {
		
		// listFiles returns null when dirpath is not a readable directory, so that path must
		// exist.
		File[] images = new File (dirpath).listFiles(ImagesTIF);
		
		// The order after Shuffle decides the split: the first nbTraining entries go to Training
		// and the rest to Testing.
		ArrayOperations.Shuffle(images);
		
		// The training count is the file count times ratio, rounded half up. For example, 9 files
		// with ratio 0.5 give 4.5+0.5 = 5 training and 4 testing images. Ratio 0 sends every file
		// to Testing and ratio 1 sends every file to Training.
		int nbTraining = (int)(images.length*ratio+0.5);
		
		// Output folders are created up front, and only for the formats that will be written.
		if (writegrays) {
			
			File out = new File (outputdir+"/C0/Training/");
			if (!out.exists()) out.mkdirs();
			
			out = new File (outputdir+"/C1/Training/");
			if (!out.exists()) out.mkdirs();
			
			out = new File (outputdir+"/C2/Training/");
			if (!out.exists()) out.mkdirs();
			
			
			out = new File (outputdir+"/C0/Testing/");
			if (!out.exists()) out.mkdirs();
			
			out = new File (outputdir+"/C1/Testing/");
			if (!out.exists()) out.mkdirs();
			
			out = new File (outputdir+"/C2/Testing/");
			if (!out.exists()) out.mkdirs();
			
		}
		
		
		if (writergb) {
			
			File out = new File (outputdir+"/RGB/Training/");
			if (!out.exists()) out.mkdirs();
			
			out = new File (outputdir+"/RGB/Testing/");
			if (!out.exists()) out.mkdirs();
			
		}
		
		
		for (int i=0; i<nbTraining; i++) {
			
			try {
			
				BufferedImage c0 = ImageIO.ReadJAI(images[i].getAbsolutePath());
				// The sibling paths come from replacing _C0. in the C0 path, so the C1 and C2
				// files are expected next to it under the same name with C1 or C2 in that place.
				BufferedImage c1 = ImageIO.ReadJAI(images[i].getAbsolutePath().replace("_C0.", "_C1."));
				BufferedImage c2 = ImageIO.ReadJAI(images[i].getAbsolutePath().replace("_C0.", "_C2."));
				
				if (writegrays) {
					
					// Names map as sample_C0.tiff to sample_C0.png, sample_C1.png and
					// sample_C2.png in the C0, C1 and C2 folders.
					ImageIO.Write(c0, outputdir+"/C0/Training/"+images[i].getName().replace(".tiff", ".png"), ImageIO.PNG);
					ImageIO.Write(c1, outputdir+"/C1/Training/"+images[i].getName().replace("_C0.tiff", "_C1.png"), ImageIO.PNG);
					ImageIO.Write(c2, outputdir+"/C2/Training/"+images[i].getName().replace("_C0.tiff", "_C2.png"), ImageIO.PNG);
					
				}
				
				if (writergb) {
					
					// C0, C1 and C2 are copied into channels 0, 1 and 2 of a new three-byte color
					// image sized from C0.
					BufferedImage rgb = ImageNew.New(c0.getWidth(), c0.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
					ImageNew.Copy(c0, rgb, 0);
					ImageNew.Copy(c1, rgb, 1);
					ImageNew.Copy(c2, rgb, 2);
					ImageIO.Write(rgb, outputdir+"/RGB/Training/"+images[i].getName().replace("_C0.tiff", "_RGB.png"), ImageIO.PNG);
					
				}
			
			} catch (IOException ex) {
				// A read or write IOException for one triplet is printed and the loop moves on, so
				// only that triplet is skipped, possibly after some of its files were already
				// written.
				ex.printStackTrace();
			}
			
		}
		
		
		
		// The remaining entries, from nbTraining to the end, form the testing set and get the same
		// outputs under Testing.
		for (int i=nbTraining; i<images.length; i++) {
			
			try {
				
				BufferedImage c0 = ImageIO.ReadJAI(images[i].getAbsolutePath());
				BufferedImage c1 = ImageIO.ReadJAI(images[i].getAbsolutePath().replace("_C0.", "_C1."));
				BufferedImage c2 = ImageIO.ReadJAI(images[i].getAbsolutePath().replace("_C0.", "_C2."));
				
				if (writegrays) {
						
					ImageIO.Write(c0, outputdir+"/C0/Testing/"+images[i].getName().replace(".tiff", ".png"), ImageIO.PNG);
					ImageIO.Write(c1, outputdir+"/C1/Testing/"+images[i].getName().replace("_C0.tiff", "_C1.png"), ImageIO.PNG);
					ImageIO.Write(c2, outputdir+"/C2/Testing/"+images[i].getName().replace("_C0.tiff", "_C2.png"), ImageIO.PNG);
						
				}
					
				if (writergb) {
						
					BufferedImage rgb = ImageNew.New(c0.getWidth(), c0.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
					ImageNew.Copy(c0, rgb, 0);
					ImageNew.Copy(c1, rgb, 1);
					ImageNew.Copy(c2, rgb, 2);
					ImageIO.Write(rgb, outputdir+"/RGB/Testing/"+images[i].getName().replace("_C0.tiff", "_RGB.png"), ImageIO.PNG);
						
				}
				
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			
		}
		
	}
	
	
	
	
	public void SortAuto (String dirpath, double ratio, String outputdir, boolean writergb, boolean writegrays) {
		
		// Each immediate subfolder of dirpath is one class, and the shuffle and split are done
		// inside each class on its own.
		File[] classes = new File (dirpath).listFiles(FileFilters.Directories);
		
		for (int c=0; c<classes.length; c++) {
			
			File[] images = new File (classes[c].getAbsolutePath()).listFiles(ImagesTIF);		
			ArrayOperations.Shuffle(images);
			
			String name = classes[c].getName();
			// Rounding is per class: each class of 3 files at ratio 0.5 puts 2 in Training, so the
			// overall share can differ from ratio.
			int nbTraining = (int)(images.length*ratio+0.5);
			
			if (writegrays) {
				
				// The class name is appended to each output folder, so the class layout of dirpath
				// is repeated under every Training and Testing folder.
				File out = new File (outputdir+"/C0/Training/"+name);
				if (!out.exists()) out.mkdirs();
				
				out = new File (outputdir+"/C1/Training/"+name);
				if (!out.exists()) out.mkdirs();
				
				out = new File (outputdir+"/C2/Training/"+name);
				if (!out.exists()) out.mkdirs();
				
				
				out = new File (outputdir+"/C0/Testing/"+name);
				if (!out.exists()) out.mkdirs();
				
				out = new File (outputdir+"/C1/Testing/"+name);
				if (!out.exists()) out.mkdirs();
				
				out = new File (outputdir+"/C2/Testing/"+name);
				if (!out.exists()) out.mkdirs();
				
			}
			
			
			if (writergb) {
				
				File out = new File (outputdir+"/RGB/Training/"+name);
				if (!out.exists()) out.mkdirs();
				
				out = new File (outputdir+"/RGB/Testing/"+name);
				if (!out.exists()) out.mkdirs();
				
			}
			
			
			for (int i=0; i<nbTraining; i++) {
				
				try {
					
					BufferedImage c0 = ImageIO.ReadJAI(images[i].getAbsolutePath());
					BufferedImage c1 = ImageIO.ReadJAI(images[i].getAbsolutePath().replace("_C0.", "_C1."));
					BufferedImage c2 = ImageIO.ReadJAI(images[i].getAbsolutePath().replace("_C0.", "_C2."));
					
					if (writegrays) {
						
						ImageIO.Write(c0, outputdir+"/C0/Training/"+name+"/"+images[i].getName().replace(".tiff", ".png"), ImageIO.PNG);
						ImageIO.Write(c1, outputdir+"/C1/Training/"+name+"/"+images[i].getName().replace("_C0.tiff", "_C1.png"), ImageIO.PNG);
						ImageIO.Write(c2, outputdir+"/C2/Training/"+name+"/"+images[i].getName().replace("_C0.tiff", "_C2.png"), ImageIO.PNG);
						
					}
					
					if (writergb) {
						
						BufferedImage rgb = ImageNew.New(c0.getWidth(), c0.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
						ImageNew.Copy(c0, rgb, 0);
						ImageNew.Copy(c1, rgb, 1);
						ImageNew.Copy(c2, rgb, 2);
						ImageIO.Write(rgb, outputdir+"/RGB/Training/"+name+"/"+images[i].getName().replace("_C0.tiff", "_RGB.png"), ImageIO.PNG);
						
					}
					
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				
			}
			
			
			
			for (int i=nbTraining; i<images.length; i++) {
				
				try {
					
					BufferedImage c0 = ImageIO.ReadJAI(images[i].getAbsolutePath());
					BufferedImage c1 = ImageIO.ReadJAI(images[i].getAbsolutePath().replace("_C0.", "_C1."));
					BufferedImage c2 = ImageIO.ReadJAI(images[i].getAbsolutePath().replace("_C0.", "_C2."));
					
					if (writegrays) {
							
						ImageIO.Write(c0, outputdir+"/C0/Testing/"+name+"/"+images[i].getName().replace(".tiff", ".png"), ImageIO.PNG);
						ImageIO.Write(c1, outputdir+"/C1/Testing/"+name+"/"+images[i].getName().replace("_C0.tiff", "_C1.png"), ImageIO.PNG);
						ImageIO.Write(c2, outputdir+"/C2/Testing/"+name+"/"+images[i].getName().replace("_C0.tiff", "_C2.png"), ImageIO.PNG);
							
					}
						
					if (writergb) {
							
						BufferedImage rgb = ImageNew.New(c0.getWidth(), c0.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
						ImageNew.Copy(c0, rgb, 0);
						ImageNew.Copy(c1, rgb, 1);
						ImageNew.Copy(c2, rgb, 2);
						ImageIO.Write(rgb, outputdir+"/RGB/Testing/"+name+"/"+images[i].getName().replace("_C0.tiff", "_RGB.png"), ImageIO.PNG);
							
					}
					
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				
			}
			
		}
		
	}
	
	
	
	public void CreateRGBs (String dirpath, String outputdir) {
		
		// Every triplet in dirpath becomes one color PNG in outputdir, which is created if
		// missing; there is no shuffle or split here.
		File out = new File (outputdir);
		if (!out.exists()) out.mkdirs();
		
		File[] images = new File (dirpath).listFiles(ImagesTIF);
		
		for (int i=0; i<images.length; i++) {
			
			try {
			
				BufferedImage c0 = ImageIO.ReadJAI(images[i].getAbsolutePath());
				BufferedImage c1 = ImageIO.ReadJAI(images[i].getAbsolutePath().replace("_C0.", "_C1."));
				BufferedImage c2 = ImageIO.ReadJAI(images[i].getAbsolutePath().replace("_C0.", "_C2."));
				
				BufferedImage rgb = ImageNew.New(c0.getWidth(), c0.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				ImageNew.Copy(c0, rgb, 0);
				ImageNew.Copy(c1, rgb, 1);
				ImageNew.Copy(c2, rgb, 2);
				// sample_C0.tiff is written as sample_RGB.png.
				ImageIO.Write(rgb, out.getAbsolutePath()+"/"+images[i].getName().replace("_C0.tiff", "_RGB.png"), ImageIO.PNG);
				
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			
		}
		
	}
	
}
