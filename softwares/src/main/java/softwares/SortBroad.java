/*
 * Processes a folder of images in two separate passes. Images stretches each TIF through the
 * shared DynamicExpansion and writes it as a PNG. Masks labels connected components in channel 3
 * of each PNG, drops those smaller than Threshold and saves the labels. Each file has its own try
 * block, so an IOException is printed and the loop moves on to the next file.
 */
package softwares;

import filesAndFolders.FileNameFilters;

import images.ImageConverter;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import measures.cclh.UnionFindCcl;

import processing.filters.DynamicExpansion;

/**
 * SortBroad data set
 */
public class SortBroad
{
	private final DynamicExpansion dynexp = new DynamicExpansion();
	private final UnionFindCcl ccl = new UnionFindCcl();
	
	public void Images(String InputDir, String OutputDir)
	{
		File out = new File(OutputDir);
		if (!out.exists()) out.mkdirs();
		
		File[] images = new File(InputDir).listFiles(FileNameFilters.ImagesTIF);

		for (File image : images)
		try {
			BufferedImage im = ImageIO.Read(image);
			BufferedImage stretched = dynexp.FilterWithConditions(im, 1, 0.05, -1, 0, 256 * 256 - 1, 1);
			// replace swaps every ".tif" in the name, so "cell.tif" is written as "cell.png" under
			// OutputDir.
			ImageIO.Write(stretched, OutputDir + "/" + image.getName().replace(".tif", ".png"), ImageIO.PNG);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public void Masks(String InputDir, int Threshold, String OutputDir)
	{
		File out = new File(OutputDir);
		if (!out.exists()) out.mkdirs();
		
		ImageFeatures IF = new ImageFeatures();
		File[] images = new File(InputDir).listFiles(FileNameFilters.ImagesPNG);
		
		for (File image : images)
		try {
			BufferedImage im = ImageIO.Read(image);
			im = ImageConverter.Channel(im, 3);
			
			System.out.println("is White = " + ImageTools.isWhite(im) + " => " + (int)IF.Maximum(im));
			
			// Label, DeleteSmallerThan and Labels1D all act on the one shared ccl, so they must
			// run in this order on the same image before the next file is read.
			ccl.Label(im, 0, false);
			ccl.DeleteSmallerThan(Threshold);
			BufferedImage labels = ImageNew.Integer(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB, ccl.Labels1D());
			ImageIO.SaveLabels(labels, OutputDir + "/" + image.getName().replace(".png", ""));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
