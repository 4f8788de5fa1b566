/*
 * Filters every image in a directory that passes a filename filter and shows three processing
 * stages for each on the Display field, which must be set before Process runs.
 */
package softwares.ohsu.monkeys.spectrums;

import displays.Display;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

import morphology.Erode;
import morphology.Open;
import morphology.StructuringElement;
import morphology.filters.ASFilterOpenClose;

import processing.filters.Average;
import processing.filters.Median;

public class SpectrumAnalyze
{
	int coucou;
	
	public Display display = null; 
	Average average = new Average(); 
	Erode erode = new Erode(); 
	Open open = new Open(); 
	Median median = new Median(); 
	ASFilterOpenClose asfoc = new ASFilterOpenClose(); 
	
	public void Process(String path, FilenameFilter fnf, int nbCPU)
	{
		File[] files = new File(path).listFiles(fnf); 
		for (int i = 0; i < files.length; i++)
		{
			try
			{
				BufferedImage image = ImageIO.Read(files[i].getAbsolutePath());
				// A vertical 3-pixel median feeds a horizontal 3-pixel opening. The opening's
				// output feeds an alternating sequential filter with a horizontal element of 13.
				// Each stage is shown under its name plus the file name.
				BufferedImage immed = median.Filter(image, new StructuringElement(3, StructuringElement.VERTICAL), nbCPU);
				BufferedImage imop = open.Filter(immed, new StructuringElement(3, StructuringElement.HORIZONTAL), nbCPU); 
				BufferedImage imasf = asfoc.Filter(imop, new StructuringElement(13, StructuringElement.HORIZONTAL), nbCPU); 
				display.Image(immed,  "median - " + files[i].getName(),  1); 
				display.Image(imop,  "open - " + files[i].getName(),  1); 
				display.Image(imasf,  "ASF - " + files[i].getName(),  1); 
				immed = null; 
				image = null; 
			}
			catch (Exception E)
			{
				// Any exception prints its trace and ends the JVM with status 0, so the remaining
				// files are not processed.
				E.printStackTrace(); 
				System.exit(0); 
			}
		}
	}
}
