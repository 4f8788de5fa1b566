/*
 * Turns H&E segmentation masks into image patches and then draws classification results back onto
 * the source images. SegmentationToPatches labels the components of each mask and crops a square
 * of the source image centred on each component's bounding box. It encodes the folder, image,
 * label and crop bounds in the patch file name. ClassicationToPatches reads a table whose first
 * column holds such names and whose second holds a score. It draws each named component's contour
 * onto its source image in a colour chosen by that score. Both methods share the one labeller, so
 * each call relabels a mask before reading labels or boxes.
 */
package softwares.ohsu.HE;

import arrays.ArrayOperations;

import displays.Colors;

import filesAndFolders.FileFilters;
import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageDrawer;
import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lists.ListTools;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.cclh.UnionFindCcl;

public class HETools
{
	/**
	 * Accepts only names ending in " - Masks.png", and skips hidden entries and DS_Store files.
	 */
	private FilenameFilter		ImagesMasks	= (File dir, String name) -> name.charAt(0) != '.'
												&& !name.contains("DS_Store") && name.endsWith(" - Masks.png");

	private UnionFindCcl		ccl			= new UnionFindCcl();
	
	public void SegmentationToPatches(String segdirpath, int dim, String patchesdirpath)
	{
		File resdir = new File(patchesdirpath);
		if (!resdir.exists())
			resdir.mkdirs();
		
		String respath = resdir.getAbsolutePath();
		// Half the patch size: for dim 64, margin is 32 and a patch spans cx - 32 to cx + 31, 64
		// pixels inclusive; an odd dim 65 gives the same 64-pixel span.
		int margin = dim >> 1;
		
		File[] directories = (new File(segdirpath)).listFiles(FileFilters.Directories);
		Arrays.sort(directories);
		File[] images;
		
		BufferedImage mask, patch, source;
		String imname;
		int[] minx, miny, maxx, maxy;
		int width, height, wm1, hm1, nbccl, cx, cy, sx, sy, ex, ey;

		for (int d = 0; d < directories.length; d++)
		{
			images = (new File(directories[d].getAbsolutePath())).listFiles(ImagesMasks);
			Arrays.sort(images);
			
			for (int im = 0; im < images.length; im++)
			{
				try
				{
					mask = ImageIO.Read(images[im].getAbsolutePath());
					// The source image sits beside its mask under the mask name minus the suffix,
					// so "a.png - Masks.png" pairs with "a.png".
					source = ImageIO.Read(images[im].getAbsolutePath().replace(" - Masks.png", ""));
					// "a.png - Masks.png" becomes "a", the name used in the patch file name.
					imname = images[im].getName().replace(".png - Masks.png", "");
					
					width = mask.getWidth();
					height = mask.getHeight();
					wm1 = width - 1;
					hm1 = height - 1;
					
					this.ccl.Label(mask, 0, true);
					this.ccl.ComputeBoundingBoxes();
					minx = this.ccl.minx();
					maxx = this.ccl.maxx();
					miny = this.ccl.miny();
					maxy = this.ccl.maxy();
					
					nbccl = this.ccl.ConnectedComponentsNumber();
					// Labels run from 1 to nbccl, so index 0 of the box arrays is never visited.
					for (int i = 1; i <= nbccl; i++)
					{
						// Skip components touching the image border
						if (minx[i] == 0 || miny[i] == 0 || maxx[i] == wm1 || maxy[i] == hm1)
							continue;
						
						// Addition binds tighter than the shift, so this is (minx + maxx) / 2:
						// boxes from 10 to 21 give a centre of 15.
						cx = minx[i] + maxx[i] >> 1;
						cy = miny[i] + maxy[i] >> 1;
						
						sx = cx - margin;
						sy = cy - margin;
						ex = cx + margin - 1;
						ey = cy + margin - 1;
						
						// Drops crops that would leave the image, and also those starting exactly
						// at row or column 0.
						if (sx <= 0 || sy <= 0 || width <= ex || height <= ey)
							continue;

						patch = ImageNew.SubImage(source, sx, sy, ex, ey);
						// The name format
						// Dir=<folder>_Im=<image>_Label=<n>_Pos=<sx>_<sy>_<ex>_<ey>.png is what
						// ClassicationToPatches parses back.
						ImageIO.Write(patch, respath + "/Dir=" + directories[d].getName() + "_Im=" + imname + "_Label=" + i
								+ "_Pos=" + sx + "_" + sy + "_" + ex + "_" + ey + ".png", ImageIO.PNG);
					}
					
					minx = miny = maxx = maxy = null;
				}
				catch (Exception e)
				{
					// Flushes standard output before printing the trace, so the error lines are
					// not interleaved with earlier output; the loop then goes on with the next
					// mask.
					System.out.flush();
					e.printStackTrace();
					System.err.println("dir = " + directories[d].getAbsolutePath() + ", im = " + images[im].getName());
					System.err.flush();
				}
			}
		}
	}
	
	public void ClassicationToPatches(String filepath, String root, String resdirpath) throws Exception
	{
		FichierTabule file = new FichierTabule(filepath, false);
		// Sorting on the name column makes the rows of each folder and image consecutive, which
		// the group-change test below relies on, since each annotated image is written only when
		// its group ends.
		FichierTabuleTools.Sort(file, 0);

		int width = -1;
		int height = -1;
		String currentdirname = "";
		String currentimagename = "";
		BufferedImage he = null;
		BufferedImage mask = null;
		int[] labels = null;
		List<Coordinates> contour;
		List<String> list = new ArrayList<String>(300);

		for (int i = 0; i < file.Height(); i++)
		{
			String path = file.getValueString(i, 0);
			
			int posim = path.indexOf("_Im=");
			int poslab = path.indexOf("_Label=");
			int pospos = path.indexOf("_Pos=");
			int pospng = path.indexOf(".png");
			
			// Offsets skip the tags: 4 for "Dir=", 4 for "_Im=", 7 for "_Label=", 5 for "_Pos=";
			// "Dir=A_Im=b_Label=3_Pos=1_2_64_65.png" gives A, b, 3 and "1_2_64_65", and the name
			// must start with "Dir=".
			String dirname = path.substring(4, posim);
			String imname = path.substring(posim + 4, poslab);
			String label = path.substring(poslab + 7, pospos);
			String coordinates = path.substring(pospos + 5, pospng);
			
			if (!currentdirname.equalsIgnoreCase(dirname) || !currentimagename.equalsIgnoreCase(imname))
			{
				// He is still null for the first group, so nothing is written before the first
				// image is loaded.
				if (he != null)
				{
					File resdir = new File(resdirpath + "/" + currentdirname + "/");
					if (!resdir.exists())
						resdir.mkdirs();
					
					ImageIO.Write(he, resdir.getAbsolutePath() + "/" + currentimagename + ".png", ImageIO.PNG);
					mask = null;
					he = null;
					labels = null;
				}
				
				he = ImageIO.Read(root + "/" + dirname + "/" + imname + ".png");
				width = he.getWidth();
				height = he.getHeight();
				mask = ImageIO.Read(root + "/" + dirname + "/" + imname + ".png - Masks.png");
				
				this.ccl.Label(mask, 0, true);
				this.ccl.ComputeBoundingBoxes();
				labels = this.ccl.Labels1D();
				
				currentdirname = dirname;
				currentimagename = imname;
				
				// Records the first row of each group and throws if a new group starts with a row
				// already recorded.
				if (ListTools.isInList(list, path))
					throw new IllegalStateException("In list :-(");
				list.add(path);
			}
			
			// Splits the four underscore-separated bounds: "1_2_64_65" gives minx 1, miny 2, maxx
			// 64, maxy 65, the crop window that limits the contour search.
			int _1 = coordinates.indexOf('_');
			int _2 = coordinates.indexOf('_', _1 + 1);
			int _3 = coordinates.indexOf('_', _2 + 1);
			
			int minx = Integer.valueOf(coordinates.substring(0, _1));
			int miny = Integer.valueOf(coordinates.substring(_1 + 1, _2));
			int maxx = Integer.valueOf(coordinates.substring(_2 + 1, _3));
			int maxy = Integer.valueOf(coordinates.substring(_3 + 1));
			
			contour = ArrayOperations.Contour(labels, width, height, true, Integer.valueOf(label), minx, miny, maxx,
					maxy);
			// Scores below 0.5 draw in yellow; 0.5 and above draw in cyan.
			ImageDrawer.Coordinates(he, contour, 0, file.getValueDouble(i, 1) < 0.5 ? Colors.YELLOW : Colors.CYAN);
			
			contour.clear();
			contour = null;
			coordinates = imname = dirname = path = null;
		}
		
		// The loop writes a group only when the next one starts, so the last group is written
		// here.
		File resdir = new File(resdirpath + "/" + currentdirname + "/");
		if (!resdir.exists())
			resdir.mkdirs();
		
		ImageIO.Write(he, resdir.getAbsolutePath() + "/" + currentimagename + ".png", ImageIO.PNG);
		mask = null;
		he = null;
		labels = null;
	}
}
