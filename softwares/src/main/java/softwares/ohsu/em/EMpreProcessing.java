/*
 * Groups electron-microscopy TIF images into per-slice folders, registers each folder onto its
 * middle image and fuses each folder into one denoised PNG. SeparateImagesBySlice and
 * SeparateImagesBySlice2 copy files into subfolders named by a three-character slice number taken
 * from each file name. RegisterEachSlice writes every image of a folder as a PNG aligned by affine
 * stochastic registration onto the image at the middle of the sorted list. Denoise reads each
 * folder as a stack and combines the pixels at each position by average, median or trimmed
 * average. The methods share only the filename filters and the feature helper.
 */
package softwares.ohsu.em;

import arrays.ArrayFeatures;
import arrays.ArrayIO;

import filesAndFolders.FileFilters;
import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;

import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import registration.turboreg.StackRegistration;

import stacks.StackIO;

import utils.memory.Allocator;

public class EMpreProcessing
{
//---------------------------------------------------------------
// Constant.
//---------------------------------------------------------------
	private final Allocator allocator = Allocator.Instance();
 	private final ArrayFeatures AF = new ArrayFeatures();
//---------------------------------------------------------------
// Separating images by slice.
//---------------------------------------------------------------
	public FilenameFilter OneSlice = (dir, name) -> 	name.charAt(0) != '.' && 
														!name.contains("DS_Store") && 
														(name.endsWith(".tif") ||
														name.endsWith(".TIF")) && name.contains("1--ICD_1");
	public void SeparateImagesBySlice(String srcdir, String resdir)
	{
		File[] images = new File(srcdir).listFiles(OneSlice);
		ArrayIO.Display(images,"","\n");
		
		// Copying files to their slice.
		for (File image:images)
		{
			// The slice number is characters 29 to 31 of the name, so a name shorter than 32
			// characters throws StringIndexOutOfBoundsException.
			String number = image.getName().substring(29, 32);
			File resfile = new File(resdir+"/"+number+"/");
			if (!resfile.exists()) resfile.mkdirs();
			
			FilesFolders.CopyFile(image, resfile);
			// Group members 2 to 8 are found by rewriting the marker, e.g. j=3 gives "3-ICD_4";
			// members 9 and 10 use another separator pattern, e.g. "9_ICD-10".
			for (int j=2;j<=8;j++)
			{
				FilesFolders.CopyFile(new File(image.getAbsolutePath().replace("1--ICD_1", j+"-ICD_"+(j+1))), resfile);
			}
			for (int j=9;j<=10;j++)
			{
				FilesFolders.CopyFile(new File(image.getAbsolutePath().replace("1--ICD_1", j+"_ICD-"+(j+1))), resfile);
			}
		}
	}
	public void SeparateImagesBySlice2(String srcdir, String resdir)
	{
		File[] dirs = new File(srcdir).listFiles(FileFilters.Directories);
		Arrays.sort(dirs);
		
		// Copying the first five images of each directory to their slice.
		for (File dir:dirs)
		{
			File[] images = new File(dir.getAbsolutePath()).listFiles(FileNameFilters.ImagesTIF);
			Arrays.sort(images);
			// Each folder needs at least five TIF images, or indexing throws. The slice number is
			// the three characters before a four-character extension, e.g. "img_012.tif" gives
			// "012".
			for (int i=0;i<5;i++)
			{
				String name = images[i].getName();
				int length = name.length();
				String number = name.substring(length-7, length-4);
				File resfile = new File(resdir+"/"+number+"/");
				if (!resfile.exists()) resfile.mkdirs();
				
				FilesFolders.CopyFile(images[i], resfile);
			}
		}
	}
	
	/**
	 * Accepts exactly the TIF files that OneSlice rejects.
	 */
	public FilenameFilter ImagesInSlice = (dir, name) -> 	name.charAt(0) != '.' && 
															!name.contains("DS_Store") && 
															(name.endsWith(".tif") ||
															name.endsWith(".TIF")) && !name.contains("1--ICD_1");
	
	/**
	 * Negative codes select the combination rule in Denoise; any other value makes Denoise throw
	 * for each folder.
	 */
	public static final int AVERAGE = -1;
	public static final int MEDIAN = -2;
	public static final int AVEMED = -3;
	
	/**
	 * It registers the images stored per folder on the median image of that folder.
	 * 
	 * @param srcdir Source directory.
	 * @param resdir Result directory.
	 * @param from First folder to be processed (start at 0).
	 * @param to Last folder to be processed (excluded). Use something greater than folders number to take all.
	 * @param NB Number of proposals per iteration.
	 */
	public void RegisterEachSlice(String srcdir, int from, int to, int NB, String resdir, int nbCPU)
	{
		StackRegistration sr = new StackRegistration();
		
		File[] dirs = new File(srcdir).listFiles(FileFilters.Directories);
		Arrays.sort(dirs);
		// Clamps the exclusive upper bound to the folder count, so a large value for to processes
		// every folder after from.
		int max = Math.min(dirs.length, to);
		for (int d=from;d<max;d++)
		{
			try
			{
				// Reading images.
				File[] images = new File(dirs[d].getAbsolutePath()).listFiles(ImagesInSlice);
				Arrays.sort(images);
				// For 7 images the reference is index 3; for 8 it is index 4. The reference is
				// written unchanged, so the output folder holds one PNG per input.
				int median = images.length >> 1;
				
				// Saving
				File resfile = new File(resdir+"/"+dirs[d].getName()+"/");
				if (!resfile.exists()) resfile.mkdirs();
				
				// Treating
				BufferedImage target = ImageIO.Read(images[median]);
				for (int i=0;i<images.length;i++)
				{
					if (i == median)
					{
						ImageIO.Write(target, resfile.getAbsolutePath()+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
					}
					else
					{
						BufferedImage source = ImageIO.Read(images[i]);
						// Each other image is aligned onto the reference with an affine model, NB
						// proposals per iteration and nbCPU threads.
						BufferedImage result = sr.StochasticProcess(source, target, StackRegistration.AFFINE, NB, true, nbCPU);
						ImageIO.Write(result, resfile.getAbsolutePath()+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
						result = null;
						source = null;
					}
				}
			}
			catch (Exception e)
			{
				// A failure stops the rest of this folder only; the loop goes on with the next
				// folder.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * It takes a stack, and runs some denoising treatments
	 * 
	 * @param srcdir Source directory.
	 * @param method Average, Median, ...
	 * @param resdir Result directory.
	 */
	public void Denoise(String srcdir, int method, String resdir, int nbCPU)
	{
		File resfile = new File(resdir);
		if (!resfile.exists()) resfile.mkdirs();
		File[] dirs = new File(srcdir).listFiles(FileFilters.Directories);
		Arrays.sort(dirs);
		for (File dir:dirs)
		{
			try
			{
				BufferedImage[] stack = StackIO.ReadImageSequence(dir.getAbsolutePath(), FileNameFilters.ImagesPNGorTIF);
				// Build byte stack data.
				byte[][] bb = new byte[stack.length][];
				// The raw byte arrays are read directly, so every image must be byte-backed and
				// the same size as the first one.
				for (int i=0;i<stack.length;i++) bb[i] = ((DataBufferByte)stack[i].getRaster().getDataBuffer()).getData();
				
				// Prepare resulting image.
				BufferedImage result = ImageNew.Same(stack[0]);
				byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				
				int width = result.getWidth();
				int height = result.getHeight();
				double ave;
				int[] buffer = new int[stack.length];
				
				switch (method)
				{
					case AVEMED:
						int pos = 0;
						for (int y=0;y<height;y++)
						{
							for (int x=0;x<width;x++)
							{
								// The mask turns signed bytes into 0..255 before sorting and
								// averaging.
								for (int i=0;i<stack.length;i++) buffer[i] = bb[i][pos] & 0xFF;
								Arrays.sort(buffer);
								// Sorting first means the bounds 2 and stack.length-2 drop the
								// smallest and largest samples before averaging.
								ave = AF.Average(buffer, 2, stack.length-2);
								// Adding 0.5 rounds to the nearest level, e.g. 127.6 becomes 128.
								bbres[pos] = (byte)(ave+0.5);
								pos++;
							}
						}
						break;
					case MEDIAN:
						pos = 0;
						for (int y=0;y<height;y++)
						{
							for (int x=0;x<width;x++)
							{
								for (int i=0;i<stack.length;i++) buffer[i] = bb[i][pos] & 0xFF;
								Arrays.sort(buffer);
								// For an even count this takes the upper middle value, e.g. index
								// 2 of 4.
								bbres[pos] = (byte)buffer[buffer.length >> 1];
								pos++;
							}
						}
						break;
					case AVERAGE:
						pos = 0;
						for (int y=0;y<height;y++)
						{
							for (int x=0;x<width;x++)
							{
								for (int i=0;i<stack.length;i++) buffer[i] = bb[i][pos] & 0xFF;
								ave = AF.Average(buffer);
								bbres[pos] = (byte)(ave+0.5);
								pos++;
							}
						}
						break;
					default:
						throw new IllegalArgumentException("Must not occur!");
				}
				
				// Each source folder produces one PNG named after the folder.
				ImageIO.Write(result, resfile.getAbsolutePath()+"/"+dir.getName()+".png", ImageIO.PNG);
				
				bbres = null;
				buffer = null;
				Arrays.fill(bb, null);
				bb = null;
				Arrays.fill(stack, null);
				result = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
