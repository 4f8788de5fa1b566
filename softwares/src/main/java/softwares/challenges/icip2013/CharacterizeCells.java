/*
 * Builds a space-separated feature table with one line per cell image in a folder, using the
 * FuzzySZMfeatures characterizer. Each PNG that is not itself a mask is paired with its
 * "_Mask.png" file, masked in place, characterized, and checked against the ground-truth table
 * before its line is written. A failure on one image is logged, and the loop goes on to the next
 * image.
 */
package softwares.challenges.icip2013;

import characterization.textures.statisticalmatrices.thibaultmatrices.szm.FuzzySZMfeatures;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageComparator;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import processing.reducer.FuzzyGLR;

import utils.LogFile;

public class CharacterizeCells
{
	// PARAMETERS.
	
	
	
	private final FuzzySZMfeatures characterizer = new FuzzySZMfeatures();
	private final FuzzyGLR reducer = null;
	
	
	
	public void Process(String inputfolder, String outputfile, int nbCPU)
		throws Exception
	{	
		File[] images = (new File(inputfolder)).listFiles();
		// Ground truth is read from gt_training.csv, one level above the image folder, and row
		// num-1 must describe image num.
		FichierTabule file = new FichierTabule(inputfolder+"/../gt_training.csv", true);
			
		LogFile log = new LogFile();
		double[] Features = null;
		DataOutputStream Out = new DataOutputStream(new FileOutputStream(outputfile));
		
		// We read the names of the features.
		String[] FeaturesNames = characterizer.FeaturesNames();
		
		// Printing features names.
        for(int i=0 ; i<FeaturesNames.length ; i++)
        	Out.write(String.valueOf("\""+FeaturesNames[i]+"\" ").getBytes("ASCII"));
        Out.write(String.valueOf("Image Class\n").getBytes("ASCII"));
		
		int num;
	    
		// We process the images.
		for(int i=0 ; i<images.length ; i++)
			if (images[i].getName().contains(".png") && !images[i].getName().contains("_Mask.png"))
			{
				try
				{
					BufferedImage image = ImageIO.Read(images[i].getAbsolutePath());
					String name = images[i].getName();
					BufferedImage mask = ImageIO.Read(images[i].getAbsolutePath().replace(".png", "_Mask.png"));
					// The number is the file name without ".png": "42.png" gives 42, so row 41 of
					// the ground truth is checked below. A non-numeric name throws, and that image
					// is skipped.
					num = Integer.valueOf(name.replace(".png", ""));
					
					// This call writes its result back into image, so it runs before Compute and
					// the features are taken from the masked image.
					ImageComparator.Compare(mask, "!=", 0, image, 0, image);
					
					characterizer.Compute(image, null, FuzzySZMfeatures.AllPossibleFuzzyZones, reducer, 0, true, nbCPU);
					Features = characterizer.Features();
					
					if (file.getValueInt(num-1, 0)!=num)
						throw new Exception("Souci: "+name+" "+num);
					String line = "";
					for(int c=0 ; c<Features.length ; c++)
						line += String.valueOf(Features[c]+" ");
					// Each row ends with the quoted file name, then the quoted class taken from
					// column 1 of the matching ground-truth row.
					line += "\""+name+"\" \""+file.getValueString(num-1, 1)+"\"\n";
					Out.write(line.getBytes("ASCII"));
				}
				catch(Exception E)
				{
					E.printStackTrace();
					log.addNewException(E);
				}
				catch(Error E)
				{
					E.printStackTrace();
					log.addNewError(E);
				}
	    	}
		
		// Exceptions and errors caught in the loop are only reported here, after every image has
		// been tried.
		System.out.println(log.Resume());
	}
}
