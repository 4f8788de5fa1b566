/*
 * For each subfolder of the given folder, loads every PNG file from its FF and TT subfolders as a
 * stack. For each stack it writes five per-pixel projections across all planes: minimum, maximum,
 * mean, median and standard deviation. The results go into a ZProjection subfolder as "<name> FF
 * Min.png", "<name> TT SD.png" and so on, where <name> is the subfolder name. Failures in one
 * subfolder are caught, printed and counted, and the next subfolder is processed.
 */
package softwares.flieswings;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;

import processing.zprojection.ZProjection;

/**
 * Z-projections of wing stacks.
 */
public class ProjectStacks {

	private ZProjection zproj = new ZProjection();

	public void Projection(File folderpath) {

		File[] stacks = folderpath.listFiles();

		File[] images;
		BufferedImage[] stack = null;

		int s, i, nb;
		int nbError = 0;

		for(s=0; s<stacks.length; ++s) {

			if(stacks[s].isDirectory()) {

				try {

					//Initialize directory
					File file = new File(stacks[s].getAbsolutePath() + "/ZProjection/");
					// The ZProjection folder is created before any projection is written, so the
					// writes below find their target directory.
					if(!file.exists()) {
						file.mkdirs();
					}
					file = null;

					//FF Projection
					images = new File(stacks[s].getAbsolutePath() + "/FF/").listFiles();
					
					// A first pass counts the PNG files so that the stack array has exactly that
					// many planes.
					for(i=0, nb=0; i<images.length; ++i) {
						// A file counts when ".png" appears anywhere in its name, so "x.png.bak"
						// is also taken.
						if(images[i].isFile() && images[i].getName().contains(".png")) {
							++nb;
						}
					}
					stack = new BufferedImage[nb];
					
					// nb is reset and reused as the write index. The listing order is kept as
					// plane order; no sort is needed because each projection combines a pixel's
					// values regardless of their order.
					for(i=0, nb=0; i<images.length; ++i) {
						if(images[i].isFile() && images[i].getName().contains(".png")) {
							stack[nb++] = ImageIO.Read(images[i].getAbsolutePath());
						}
					}
					
					// The range 0 to stack.length-1 covers every plane; with five planes it is 0
					// to 4.
					ImageIO.Write(zproj.Min(stack, 0,stack.length-1), stacks[s].getAbsolutePath() + "/ZProjection/" + stacks[s].getName() + " FF Min.png", ImageIO.PNG);
					
					ImageIO.Write(zproj.Max(stack, 0,stack.length-1), stacks[s].getAbsolutePath() + "/ZProjection/" + stacks[s].getName() + " FF Max.png", ImageIO.PNG);
					
					ImageIO.Write(zproj.Mean(stack, 0,stack.length-1), stacks[s].getAbsolutePath() + "/ZProjection/" + stacks[s].getName() + " FF Mean.png", ImageIO.PNG);
					
					ImageIO.Write(zproj.Median(stack, 0,stack.length-1), stacks[s].getAbsolutePath() + "/ZProjection/" + stacks[s].getName() + " FF Median.png", ImageIO.PNG);
					
					ImageIO.Write(zproj.StandardDeviation(stack, 0,stack.length-1), stacks[s].getAbsolutePath() + "/ZProjection/" + stacks[s].getName() + " FF SD.png", ImageIO.PNG);

					//TT Projection
					images = null;
					// File.listFiles returns null when the TT folder is absent. The length access
					// below then throws a NullPointerException, which the catch counts as an error
					// for this subfolder; the FF results already written stay.
					images = new File(stacks[s].getAbsolutePath() + "/TT/").listFiles();

					// First pass counts the TT PNG planes so the stack array has exactly that length.
					for(i=0, nb=0; i<images.length; ++i) {
						if(images[i].isFile() && images[i].getName().contains(".png")) {
							++nb;
						}
					}
					// A new array replaces the FF stack, so the FF planes are no longer referenced
					// while the TT planes load.
					stack = new BufferedImage[nb];

					for(i=0,nb=0; i<images.length; ++i) {
						if(images[i].isFile() && images[i].getName().contains(".png")) {
							stack[nb++] = ImageIO.Read(images[i].getAbsolutePath());
						}
						
					}

					ImageIO.Write(zproj.Min(stack, 0,stack.length-1), stacks[s].getAbsolutePath() + "/ZProjection/" + stacks[s].getName() + " TT Min.png", ImageIO.PNG);
					
					ImageIO.Write(zproj.Max(stack, 0,stack.length-1), stacks[s].getAbsolutePath() + "/ZProjection/" + stacks[s].getName() + " TT Max.png", ImageIO.PNG);
					
					ImageIO.Write(zproj.Mean(stack, 0,stack.length-1), stacks[s].getAbsolutePath() + "/ZProjection/" + stacks[s].getName() + " TT Mean.png", ImageIO.PNG);
					
					ImageIO.Write(zproj.Median(stack, 0,stack.length-1), stacks[s].getAbsolutePath() + "/ZProjection/" + stacks[s].getName() + " TT Median.png", ImageIO.PNG);
					
					ImageIO.Write(zproj.StandardDeviation(stack, 0,stack.length-1), stacks[s].getAbsolutePath() + "/ZProjection/" + stacks[s].getName() + " TT SD.png", ImageIO.PNG);
					
					images = null;
					
				} catch (Exception e) {
					e.printStackTrace();
					++nbError;
				} catch (Error e) { //Print all errors before shutting down.
					e.printStackTrace();
					++nbError;
				}
			}
		}
	}
}
