/*
 * Reorganises a dataset that has one folder per sample, in three separate steps. Basic_Sort moves
 * each sample folder by comparing channels of its main image. IF writes channel 2 of each sample
 * as an input PNG and builds a label TIF from the sample's mask files. Size_Sort relabels each
 * ground-truth TIF and copies the image and label pair into a folder named after the image size;
 * any size not listed goes to ?x?.
 */
package softwares;

import filesAndFolders.FileFilters;
import filesAndFolders.FilesFolders;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import measures.cclh.UnionFindCcl;

/**
 * SortKaggle data set
 */
public class SortKaggle
{
	private final ImageFeatures imfeatures = new ImageFeatures();
	
	//Tri des dossiers par type d'image (H&E, IF, Bright)
	public void Basic_Sort(String InputDir, String OutputDir)
	{
		// These paths are only used as MoveFolder targets; this method does not create them.
		File HE = new File(OutputDir + "/H&E/");
		File IF = new File(OutputDir + "/IF/");
		File BR = new File(OutputDir + "/Bright/");

		File[] dirs = new File(InputDir).listFiles(FileFilters.Directories);
		
		for (File dir : dirs)
		try {
			// Each sample folder must hold images/<folder name>.png. An IOException from any step
			// is printed and the loop goes on to the next folder.
			BufferedImage im = ImageIO.Read(dir.getAbsolutePath() + "/images/" + dir.getName() + ".png");
			BufferedImage c1 = ImageConverter.Channel(im, 1);
			BufferedImage c2 = ImageConverter.Channel(im, 2);
			
			// Differing channels 1 and 2 send the folder to H&E. Otherwise the mean of channel 1
			// decides: 100 goes to IF, while 200 goes to Bright, and so does exactly 128 because
			// the test is strict.
			if (!ImageTools.areEqual(c1, c2)) FilesFolders.MoveFolder(dir, new File(HE.getAbsolutePath()));
			else if (imfeatures.Average(c1) < 128) FilesFolders.MoveFolder(dir, new File(IF.getAbsolutePath()));
			else FilesFolders.MoveFolder(dir, new File(BR.getAbsolutePath()));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public void IF(String InputDir, String OutputDir)
	{
		File in = new File(OutputDir + "/In/");
		if (!in.exists()) in.mkdirs();
		File out = new File(OutputDir + "/GT/");
		if (!out.exists()) out.mkdirs();
		
		File[] dirs = new File(InputDir).listFiles(FileFilters.Directories);
		// listFiles gives no guaranteed order, so sorting fixes the order in which samples are
		// processed.
		Arrays.sort(dirs);
		
		for (File dir : dirs)
		try {
			BufferedImage im = ImageIO.Read(dir.getAbsolutePath() + "/images/" + dir.getName() + ".png");
			BufferedImage c2 = ImageConverter.Channel(im, 2);
			ImageIO.Write(c2, in.getAbsolutePath() + "/" + dir.getName() + ".png", ImageIO.PNG);
			
			BufferedImage labels = ImageNew.Integer(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
			File[] masks = new File(dir.getAbsolutePath() + "/masks/").listFiles(FileFilters.ImagesPNG);
			// Mask i in sorted name order is passed the value i + 1. With three masks the values
			// are 1, 2 and 3, following the file names, so they stay the same between runs.
			Arrays.sort(masks);
			
			for (int i = 0; i < masks.length; i++)
			{
				BufferedImage mask = ImageIO.Read(masks[i]);
				ImageComparator.Compare(mask, "==", 0, labels, i + 1, labels);
			}
			// The label TIF takes the sample's name, pairing it with the PNG of the same name in
			// In.
			ImageIO.Write(labels, out.getAbsolutePath() + "/" + dir.getName() + ".tif", ImageIO.TIF);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	
	//Tri par taille
	public void Size_Sort(String InputDir, String OutputDir) throws Exception
	{
		// Six size folders are made up front, each with In and GT subfolders; mkdirs leaves any
		// that already exist untouched.
		File out256 = new File(OutputDir + "/256x256/");
		new File(out256.getAbsolutePath() + "/In/").mkdirs();
		new File(out256.getAbsolutePath() + "/GT/").mkdirs();
		File out360 = new File(OutputDir + "/360x360/");
		new File(out360.getAbsolutePath() + "/In/").mkdirs();
		new File(out360.getAbsolutePath() + "/GT/").mkdirs();
		File out640 = new File(OutputDir + "/640x512/");
		new File(out640.getAbsolutePath() + "/In/").mkdirs();
		new File(out640.getAbsolutePath() + "/GT/").mkdirs();
		File out696 = new File(OutputDir + "/696x520/");
		new File(out696.getAbsolutePath() + "/In/").mkdirs();
		new File(out696.getAbsolutePath() + "/GT/").mkdirs();
		File out1272 = new File(OutputDir + "/1272x603/");
		new File(out1272.getAbsolutePath() + "/In/").mkdirs();
		new File(out1272.getAbsolutePath() + "/GT/").mkdirs();
		File out = new File(OutputDir + "/?x?/");
		new File(out.getAbsolutePath() + "/In/").mkdirs();
		new File(out.getAbsolutePath() + "/GT/").mkdirs();
		
		UnionFindCcl ccl = new UnionFindCcl();
		
		File[] images = new File(InputDir + "/In/").listFiles(FileFilters.ImagesPNG);
		
		for (File image : images)
		try {
			BufferedImage im = ImageIO.Read(image);
			// Each input PNG needs a GT TIF with the same base name; for example, In/a.png pairs
			// with GT/a.tif.
			BufferedImage gt = ImageIO.Read(InputDir + "/GT/" + image.getName().replace(".png", ".tif"));
			
			// Only a TYPE_CUSTOM image backed by an int buffer is accepted. Anything else throws a
			// plain Exception, which the IOException catch does not handle, so the whole run stops
			// at that file.
			switch (gt.getType())
			{
				case BufferedImage.TYPE_CUSTOM:
					switch (gt.getRaster().getDataBuffer().getDataType())
					{
						case DataBuffer.TYPE_INT:
							ccl.Label(gt, 0, false);
							// The new labels overwrite gt's own int buffer in place, so SaveLabels
							// below writes them instead of the values read from disk. This
							// requires Labels1D to be no longer than that buffer.
							System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)gt.getRaster().getDataBuffer()).getData(), 0, ccl.Labels1D().length);
							break;
							
						default: throw new Exception("Different GT encoding");
					}
					break;
					
				default: throw new Exception("Different GT encoding");
			}
			
			// Drops the last four characters, so "img01.png" becomes "img01".
			String name = image.getName().substring(0, image.getName().length() - 4);
			// Width and height must both match a listed size. A 640x512 image goes to 640x512,
			// while 640x480, or any width not listed, goes to ?x?.
			switch (im.getWidth())
			{
				case 256:
					if (im.getHeight() == 256)
					{
						FilesFolders.CopyFile(image, new File(out256.getAbsolutePath() + "/In/"));
						ImageIO.SaveLabels(gt, out256.getAbsolutePath() + "/GT/" + name);
					}
					else
					{
						FilesFolders.CopyFile(image, new File(out.getAbsolutePath() + "/In/"));
						ImageIO.SaveLabels(gt, out.getAbsolutePath() + "/GT/" + name);
					}
					break;
					
				case 360:
					if (im.getHeight() == 360)
					{
						FilesFolders.CopyFile(image, new File(out360.getAbsolutePath() + "/In/"));
						ImageIO.SaveLabels(gt, out360.getAbsolutePath() + "/GT/" + name);
					}
					else
					{
						FilesFolders.CopyFile(image, new File(out.getAbsolutePath() + "/In/"));
						ImageIO.SaveLabels(gt, out.getAbsolutePath() + "/GT/" + name);
					}
					break;
					
				case 640:
					if (im.getHeight() == 512)
					{
						FilesFolders.CopyFile(image, new File(out640.getAbsolutePath() + "/In/"));
						ImageIO.SaveLabels(gt, out640.getAbsolutePath() + "/GT/" + name);
					}
					else
					{
						FilesFolders.CopyFile(image, new File(out.getAbsolutePath() + "/In/"));
						ImageIO.SaveLabels(gt, out.getAbsolutePath() + "/GT/" + name);
					}
					break;
					
				case 696:
					if (im.getHeight() == 520)
					{
						FilesFolders.CopyFile(image, new File(out696.getAbsolutePath() + "/In/"));
						ImageIO.SaveLabels(gt, out696.getAbsolutePath() + "/GT/" + name);
					}
					else
					{
						FilesFolders.CopyFile(image, new File(out.getAbsolutePath() + "/In/"));
						ImageIO.SaveLabels(gt, out.getAbsolutePath() + "/GT/" + name);
					}
					break;
					
				case 1272:
					if (im.getHeight() == 603)
					{
						FilesFolders.CopyFile(image, new File(out1272.getAbsolutePath() + "/In/"));
						ImageIO.SaveLabels(gt, out1272.getAbsolutePath() + "/GT/" + name);
					}
					else
					{
						FilesFolders.CopyFile(image, new File(out.getAbsolutePath() + "/In/"));
						ImageIO.SaveLabels(gt, out.getAbsolutePath() + "/GT/" + name);
					}
					break;
					
				default:
					FilesFolders.CopyFile(image, new File(out.getAbsolutePath() + "/In/"));
					ImageIO.SaveLabels(gt, out.getAbsolutePath() + "/GT/" + name);
					break;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
