package softwares.challenges.icpr2012;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;

import measures.histogram.Histogram;

import processing.filters.DynamicExpansion;

/**
 * Image preparation: masking whole images and cutting out one vignette per cell.
 */
public class Preprocessings
{
	// PARAMETERS.
	
	
	
	private DynamicExpansion dynexp = new DynamicExpansion();
	private final ImageFeatures imageFeatures = new ImageFeatures();
	
	
	
	/**
	 * For every non-hidden "<name>_mask.png", reads "<name>.png", keeps channel 1, applies the
	 * mask and writes the result under the same name. A failing file is counted and skipped.
	 */
	public static void Process(String inputfolder, String outputfolder)
	{
		String name = null;
		BufferedImage image, mask;
		File[] images = (new File(inputfolder)).listFiles();
		int nbErrors = 0;
		
		File file = new File(outputfolder);
		if (!file.exists())
			file.mkdirs();
		
		BufferedImage maskij;
		for(int i=0 ; i<images.length ; i++)
			if (images[i].getName().contains("_mask.png") && (images[i].getName().charAt(0)!='.'))
			{
				image = null; mask = null;
				try
				{
					name = images[i].getName().replace("_mask.png", "");
					
					// Reading the mask, with ImageJ as a fallback.
					mask = null;
					// A failed read, whether it raises an Error or an Exception, is retried with
					// ImageJ. The converted image must match ImageJ's values, or the file counts
					// as an error.
					try
					{
						mask = ImageIO.Read(images[i].getAbsolutePath());
					}
					catch(Error e)
					{
						maskij = ImageIO.ReadWithImageJ(images[i].getAbsolutePath());
						mask = ImageConverter.Universal(maskij, 12);
						if (!ImageTools.areDimensionsAndValuesEqual(mask, maskij))
							throw new Exception("JAI and ImageJ can't read the image.");
					}
					catch(Exception e)
					{
						maskij = ImageIO.ReadWithImageJ(images[i].getAbsolutePath());
						mask = ImageConverter.Universal(maskij, 12);
						if (!ImageTools.areDimensionsAndValuesEqual(mask, maskij))
							throw new Exception("JAI and ImageJ can't read the image.");
					}
					
					{
						image = ImageIO.Read(inputfolder+"/"+name+".png");
						image = ImageConverter.Channel(image, 1);
						
						ImageComparator.Compare(mask, "!=", 0, image, 0, image);
						
						// Write the image in grey scale.
						ImageIO.Write(image, outputfolder+"/"+name+".png", ImageIO.PNG);
					}
					image = null;
					maskij = null;
					mask = null;
				}
				catch(Exception E)
				{
					E.printStackTrace();
					nbErrors++;
				}
			}
		
		file = null;
		System.out.println("Conversion finished with "+nbErrors+" error(s).");
	}
	
	
	
	/**
	 * Accepts directories only and skips hidden ones.
	 */
	FileFilter ffdir = new FileFilter()
	{
		@Override
		public boolean accept(File pathname) { return(pathname.isDirectory() && (pathname.getName().charAt(0)!='.')); }
	};
	
	
	ImageDrawer drawer = new ImageDrawer();
	/**
	 * Expects exactly 28 image directories and throws an Error before anything is processed if the
	 * count differs.
	 */
	public void CellExtractor(String directory, String resdir)
	{
		File[] dirs = (new File(directory+"/Images/")).listFiles(ffdir);
		if (dirs.length!=28)
			throw new Error("Souci: "+dirs.length);
		
		// Column indices in the per-image CSV; margin is the number of pixels kept before the
		// cell.
		int cell_ID = 1, object_type = 4, pattern = 5, minX = 6, minY = 7, maxX = 8, maxY = 9, margin = 3;
		// Room for 2000 vignettes. Rows that are never filled are removed at the end by selecting
		// null names.
		FichierTabule info = new FichierTabule(2000, new int[] { FichierTabule.STRING, FichierTabule.STRING }, "Information");
		info.setColumnsNames(new String[] { "Image", "Class" });
		int counter = 0;
		
		for(int d=0 ; d<dirs.length ; d++)
			try
			{
				// Reading the image.
				BufferedImage rgb = ImageIO.Read(dirs[d].getAbsolutePath()+"/"+dirs[d].getName()+".bmp");
				BufferedImage image = ImageConverter.Channel(rgb, 1);
				
				// Reading the mask and mask the image.
				BufferedImage mask = ImageIO.Read(dirs[d].getAbsolutePath()+"/"+dirs[d].getName()+"_mask.bmp");
				ImageComparator.Compare(mask, "!=", 0, image, 0, image);
				
				// Appliquer ici sur l'image avant de traiter un dynamic expansion avec les extremums globaux.
				// Max : on considere 23 pixels comme bruit en cherchant au tissu.
				int max = MaxSearch(image, 23);
				// Min.
				int min = (int)imageFeatures.Minimum(image, 0);
				System.out.print("Min / max = "+min+", "+max);
				// Dynamic modifications.
				ImageConverter.Channel(rgb, 1, image);
				dynexp.Filter(image, min, max, 1, 255, image, 1);
				
				
				// Reading the information of the image in a variable.
				BufferedImage copy = ImageNew.Clone(image);
				FichierTabule file = new FichierTabule(dirs[d].getAbsolutePath()+"/"+dirs[d].getName()+".csv", true);
				
				// Extraction and writing of cell vignettes.
				for(int y=0 ; y<file.Height() ; y++)
				{
					if (file.getValueString(y, object_type).equalsIgnoreCase("cell"))
					{
						// Reading the segmentation of the cell.
						String num = Number(file.getValueInt(y, cell_ID));
						BufferedImage seg = ImageIO.Read(directory+"/Cells/Cell_Masks/"+dirs[d].getName()+"/"+num+".png");
						// Each pixel at 0 in the segmentation is set to 0 in the copy of the original image.
						ImageComparator.Compare(seg, "!=", 0, copy, 0, copy);
						// Copy of a vignette on which the pixels along the x and y axis have valid coordinates.
						// A margin of pixels is kept before the cell.
						BufferedImage vig = ImageNew.SubImage(copy, file.getValueInt(y, minX)-margin, file.getValueInt(y, minY)-margin, file.getValueInt(y, maxX), file.getValueInt(y, maxY));
						// Writing the vignette.
						if (!ImageTools.isBlack(vig))
						{
							ImageIO.Write(vig, resdir+"/"+dirs[d].getName()+"_"+num+".png", ImageIO.PNG);
							// E.g. directory "07" and cell 5 give "07_005.png", the key that the
							// feature split rebuilds.
							info.setValue(counter, 0, dirs[d].getName()+"_"+num+".png");
							info.setValue(counter, 1, file.getValueString(y, pattern));
							counter++;
						}
						
						ImageNew.Copy(image, copy);
						
						num = null;
						vig = null;
						seg = null;
					}
				}
				
				file.Kill();
				file = null;
				copy = null;
				mask = null;
				image = null;
				rgb = null;
			}
			catch(Exception ex)
			{
				// A failing directory is reported and the remaining directories are still
				// processed.
				ex.printStackTrace();
			}
		
		info.SelectNull(0);
		info.ExcludeSelectedRows();
		FichierTabule result = FichierTabuleTools.DeleteExcludedRows(info);
		result.Write(resdir+"/Information.txt", false);
	}
	
	
	
	private Histogram histogram = new Histogram();
	/**
	 * Scans the histogram from the top level down and returns the first level where the running
	 * count reaches threshold. E.g. top bins 10, 8, 5 with threshold 23 give the third level from
	 * the top. Zeroed pixels count too. If the image has fewer pixels than threshold, an Error is
	 * thrown.
	 */
	private int MaxSearch(BufferedImage image, int threshold)
	{
		histogram.Fill(image);
		int[] hist = histogram.getValues(0);
		
		int count = 0;
		for(int index=hist.length-1 ; 0<=index ; index--)
		{
			count += hist[index];
			if (threshold<=count)
				return index;
		}
		
		throw new Error("Max value not found.");
	}
	
	
	
	private String Number(int num)
	{
		if (99<num) return ""+num;
		if (9<num) return "0"+num;
		return "00"+num;
	}
}
