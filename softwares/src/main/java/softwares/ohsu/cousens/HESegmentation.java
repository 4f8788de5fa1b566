/*
 * Segments nuclei in RGB images with a marker-controlled watershed, constrained by a binary
 * nucleus mask read from a final_mask subfolder. The two batch methods list PNG files in a folder,
 * or in each of its subfolders, create one result folder per image and call the single-image
 * method. That method thresholds the mask, builds a gradient and integer markers, and floods them.
 * It then relabels the basins into connected components, merges components under minsize into a
 * neighbor, prunes edge pixels that no longer separate two labels, and writes up to four PNG
 * files. The maxima, watershed and labeling objects are fields whose last results are read back
 * after each call, so an instance handles one image at a time.
 */
package softwares.ohsu.cousens;

import arrays.ArrayFeatures;

import displays.Colors;
import displays.Display;

import filesAndFolders.FileFilters;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;
import lists.Queue;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import measures.cclh.UnionFindCcl;

import morphology.Erode;
import morphology.StructuringElement;
import morphology.filters.ASFilterCloseOpen;
import morphology.geodesic.UnderBuild;
import morphology.segmentation.minmax.Maxima;
import morphology.segmentation.watershed.Watershed;

import processing.filters.DynamicExpansion;
import processing.filters.Invert;
import processing.filters.Median;
import processing.filters.gradients.Sobel;

public class HESegmentation
{
	public Display 				display 					= null;
	private final ASFilterCloseOpen asfco 					= new ASFilterCloseOpen();
	private final DynamicExpansion de						= new DynamicExpansion();
	private final Erode erode								= new Erode();
	private final Invert invert								= new Invert();
	private final Maxima maxima								= new Maxima();
	private final Median median								= new Median();
	private final Sobel sobel								= new Sobel();
	private final UnderBuild ub								= new UnderBuild();
	private final UnionFindCcl ccl							= new UnionFindCcl();
	private final Watershed watershed						= new Watershed();
	/**
	 * All three elements have radius 1: the square serves the erosion and both median passes, the
	 * hexagon the close-open filter, and the disk the watershed.
	 */
	private final StructuringElement sedisk1				= new StructuringElement(new Object[] {1, StructuringElement.DISK} );
	private final StructuringElement sesquare1				= new StructuringElement(new Object[] {1, StructuringElement.SQUARE} );
	private final StructuringElement sehex1					= new StructuringElement(new Object[] {1, StructuringElement.HEXAGON} );
	/**
	 * Accepts names ending in .png or .PNG, and rejects names starting with a dot and names
	 * containing DS_Store.
	 */
	public static FilenameFilter Images						= (File dir, String name) -> (name.charAt(0) != '.' && !name.contains("DS_Store")) && (name.endsWith(".png") || name.endsWith(".PNG"));
	private final ArrayFeatures AF							= new ArrayFeatures();

	/**
	 * Processes every PNG directly in directory, writing results to resdir/<name without its last
	 * four characters>/. directory must be an existing folder, since listFiles returns null
	 * otherwise. An exception from one image stops the whole batch, unlike in Nuclei2.
	 */
	public void Nuclei(String directory, int minsize, String resdir, int nbCPU) throws Exception
	{
		File[] images = new File(directory).listFiles(Images);
		for(File image: images)
		{
			String name = image.getName();
			File resfile = new File(resdir+"/"+name.substring(0, name.length() - 4));
			if(!resfile.exists())
				resfile.mkdirs();
			Nuclei(directory, name, minsize, resfile.getAbsolutePath(), nbCPU);
			name = null;
			resfile = null;
		}
		Arrays.fill(images, null);
		images = null;
	}
	/**
	 * Works like the batch above, but one level deeper: each subfolder of directory is scanned and
	 * results go to resdir/<subfolder>/<image base name>/. The mask of each image is looked up in
	 * that subfolder's own final_mask folder.
	 */
	public void Nuclei2(String directory, int minsize, String resdir, int nbCPU) throws Exception
	{
		File[] dirs = new File(directory).listFiles(FileFilters.Directories);
		for(File dir: dirs)
		{
			String name = null;
			File resfile = null;
			File[] images = new File(dir.getAbsolutePath()).listFiles(Images);
			for(File image: images)
			{
				name = image.getName();
				resfile = new File(resdir+"/"+dir.getName()+"/"+name.substring(0, name.length() - 4));
				if(!resfile.exists())
					resfile.mkdirs();
				// A failing image is logged with its three paths and skipped, so the remaining
				// images and subfolders still run.
				try
				{
					Nuclei(dir.getAbsolutePath(), name, minsize, resfile.getAbsolutePath(), nbCPU);
				}
				catch (Exception e)
				{
					System.out.flush();
					System.err.println("'"+dir.getAbsolutePath()+"' / '"+name+"' / '"+resfile.getAbsolutePath()+"'");
					System.err.flush();
					e.printStackTrace();
					System.err.flush();
				}
				name = null;
				resfile = null;
			}
			Arrays.fill(images, null);
			images = null;
		}
	}
	/**
	 * The mask is read from directory/final_mask, with "_" inserted before the ".png" extension in
	 * any case, e.g. "a_.PNG" for "a.PNG". An all-black mask ends processing early and writes no
	 * output at all.
	 */
	public void Nuclei(String directory, String name, int minsize, String resdir, int nbCPU) throws Exception
	{
		BufferedImage nuclei = ImageIO.Read(directory+"/final_mask/" + name.replaceAll("(?i)\\.png$", "_$0"));
		if(ImageTools.isBlack(nuclei))
		{
			System.out.flush();
			System.err.println("Empty mask, nothing to process. Simple Exit!");
			System.err.flush();
			return;
		}
		BufferedImage image = ImageIO.Read(directory+"/" + name);
		BufferedImage imgray = ImageConverter.RGB_To_GrayLevel(image, ImageConverter.CIE709);
		BufferedImage imtmpcolor = null;
		BufferedImage imgrad = null;
		BufferedImage im_med_asf = null;
		BufferedImage markers = null;
		BufferedImage nucerodil = null;
		BufferedImage nucleicleaned = null;
		// The clone keeps the unfiltered pixels for the final overlay, because the second median
		// pass writes back into image.
		BufferedImage clone = ImageNew.Clone(image);
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int w1 = width - 1;
		final int h1 = height - 1;
		// Reduces the mask to one 8-bit gray band. Color masks keep one channel, split at 127 into
		// 0 and 255; binary masks are widened to gray; gray masks are used as read. Any other type
		// aborts before any file is written.
		switch(nuclei.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR:
				nuclei = ImageConverter.Channel(nuclei, 0);
				ImageComparator.Compare(nuclei, "<=", 127, 0, 255, nuclei);
				break;
			case BufferedImage.TYPE_4BYTE_ABGR:
				nuclei = ImageConverter.Channel(nuclei, 1);
				ImageComparator.Compare(nuclei, "<=", 127, 0, 255, nuclei);
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				nuclei = ImageConverter.BinaryToGray(nuclei);
				break;
			default: throw new IllegalArgumentException("Image type not supported (yet)");
		}
		markers = ImageNew.Integer(width, height, 1);
		sobel.HowCorrect(Sobel.ABS_AND_DYNAMIC_EXPANSION);
		// The gradient of the unfiltered gray image is the relief that the watershed floods.
		imgrad = sobel.Filter(imgray, nbCPU);
		nucerodil = erode.Filter(nuclei, sesquare1, nbCPU);
		// Reconstructing the mask from its 3x3 erosion drops every mask component that the erosion
		// removes entirely, such as specks or strips two pixels thick, while other components keep
		// their full shape. This cleaned mask, not the raw one, decides background and boundary
		// pixels below.
		nucleicleaned = ub.Filter(nuclei, nbCPU, nucerodil);
		ImageIO.Write(nucleicleaned, resdir+"/" + name + " - Nuclei Cleaned.png", ImageIO.PNG);

		imtmpcolor = median.Filter(image, sesquare1, nbCPU);
		// Two 3x3 median passes, the second written back into image, smooth the color image before
		// it is converted to gray again, into the same imgray buffer.
		median.Filter(imtmpcolor, sesquare1, image, nbCPU);
		ImageConverter.RGB_To_GrayLevel(image, imgray, ImageConverter.CIE709);
		// After inversion dark pixels are high, so dark regions yield the maxima used as markers.
		// The close-open filter then smooths the result, and dynamic expansion stretches it to the
		// 0..255 range in place.
		invert.Filter(imgray, imgray, nbCPU);
		im_med_asf = asfco.Filter(imgray, sehex1, nbCPU);
		de.Filter(im_med_asf, 0, 255, im_med_asf, nbCPU);
		// Every pixel outside the raw mask becomes 0, so no maximum, and hence no marker, can
		// appear in the background.
		ImageComparator.Compare(nuclei, "!=", 0, im_med_asf, 0, im_med_asf);
		// The maxima of the inverted, filtered gray level restricted to the nuclei become one
		// integer marker label each.
		// Background 0, the value forced outside the nuclei: on a byte image -1 would stand for 255, the brightest maxima.
		maxima.Filter(im_med_asf, 0, true);
		ImageConverter.ArrayToImage(maxima.Labels(), markers);
		// After the first switch the mask is expected to be gray. If a conversion yields another
		// type, the image is rejected here, after the Nuclei Cleaned file has already been
		// written.
		switch(nuclei.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				byte[] bbnuc = ((DataBufferByte)nucleicleaned.getRaster().getDataBuffer()).getData();
				byte[] bbgrad = ((DataBufferByte)imgrad.getRaster().getDataBuffer()).getData();
				int[] ibmark = ((DataBufferInt)markers.getRaster().getDataBuffer()).getData();

				// Background pixels fully surrounded by background become the background marker,
				// background pixels touching a nucleus get the maximal gradient.
				for(int y = 1; y<h1; y++)
				{
					int x;
					// The scan covers interior pixels only, x and y from 1 to size minus 2, so all
					// eight offsets from pos stay inside the arrays.
					int pos = y * width + (x = 1);
					while(x<w1)
					{
						if(bbnuc[pos] == 0)
						{
							// Writing -1 into the byte gradient stores 255, the highest relief, so
							// these pixels form the top ridge around each nucleus.
							if(bbnuc[pos+1] == 0 && bbnuc[pos-1] == 0 && bbnuc[pos+width] == 0 && bbnuc[pos-width] == 0
							&& bbnuc[pos-width-1] == 0 && bbnuc[pos-width+1] == 0 && bbnuc[pos+width-1] == 0 && bbnuc[pos+width+1] == 0)
								ibmark[pos] = Integer.MAX_VALUE;
							else
								bbgrad[pos] = -1;
						}
						x++;
						pos++;
					}
				}
				bbgrad = null;
				bbnuc = null;
				ibmark = null;
				ImageDrawer.Border(markers, 0, 1);
				// Floods the gradient from the markers. Basins() then holds a label per pixel and
				// Edges() a byte image of watershed lines; both are read back repeatedly below.
				watershed.watershed(imgrad, markers, sedisk1);
				// The basin grown from the Integer.MAX_VALUE background marker is set to 0,
				// leaving only basins grown from maxima.
				ImageComparator.Compare(watershed.Basins(), "!=", Integer.MAX_VALUE, watershed.Basins(), 0, watershed.Basins());
				ccl.Label(watershed.Basins(), 0, true);
				int[] bassins = ((DataBufferInt)watershed.Basins().getRaster().getDataBuffer()).getData();
				byte[] edges = ((DataBufferByte)watershed.Edges().getRaster().getDataBuffer()).getData();
				int[] labels = ccl.Labels1D();
				// The basins are replaced by connected-component labels, so a basin split into
				// pieces gets one label per piece. sizes, indexed by the same labels, gives each
				// piece's pixel count.
				System.arraycopy(labels, 0, bassins, 0, labels.length);
				int[] sizes = ccl.Sizes();

				// A component smaller than minsize is handled when its first pixel is met in
				// raster order. Merged pixels carry the new label, so if the grown region is still
				// below minsize, one of its later pixels may trigger a further merge.
				int pos = 0;
				for(int y = 0; y<height; y++)
				{
					int x = 0;
					while(x<width)
					{
						if(bassins[pos] != 0)
						{
							if(sizes[labels[pos]] < minsize)
								ProcessSmallPattern(bassins, labels, sizes, width, height, x, y, pos, minsize);
						}
						x++;
						pos++;
					}
				}
				// Runs after all merges, so edge pixels that now have only one label around them
				// are removed.
				pos = 0;
				for(int y = 0; y<height; y++)
				{
					int x = 0;
					while(x<width)
					{
						if(edges[pos] != 0)
							DeleteEdgePixel(bassins, edges, width, height, x, y, pos);
						x++;
						pos++;
					}
				}
				BufferedImage contour = ImageOperations.Contour(watershed.Basins(), false);
				// The Masks file is written as 16-bit only when the largest maxima label is at
				// most 65535; otherwise no Masks file is written.
				if(AF.Maximum(maxima.Labels()) <= 65535)
					ImageIO.Write(ImageConverter.IntToShort(watershed.Basins()), resdir+"/" + name + " - Masks.png", ImageIO.PNG);
				ImageIO.Write(watershed.Edges(), resdir+"/" + name + " - Edges.png", ImageIO.PNG);
				// Edges were saved above; only now are edge pixels whose basin value is 0 cleared,
				// before the blue overlay is drawn.
				ImageComparator.Compare(watershed.Basins(), "!=", 0, watershed.Edges(), 0, watershed.Edges());
				ImageDrawer.Draw(clone, watershed.Edges(), Colors.BLUE);
				// Red contours are drawn after the blue edges, so they sit on top where both meet.
				ImageDrawer.Draw(clone, contour, Colors.RED);
				ImageIO.Write(clone, resdir+"/" + name + " - Segmented.png", ImageIO.PNG);
				break;
			}
			default: throw new IllegalArgumentException("Image type not supported.");
		}
	}
	/**
	 * Flood-fills, breadth-first over 8 neighbors, the component holding Pos, collecting its
	 * pixels and the distinct labels around it. If 0 is the only neighbor label, the component
	 * keeps its bassins values, though its labels entries stay 0. Otherwise it is relabeled into
	 * the neighbor with the fewest pixels, and labels, bassins and sizes are updated together.
	 */
	private void ProcessSmallPattern(int[] bassins, int[] labels, int[] sizes, int width, int height, int X, int Y, int Pos, int minsize) throws Exception
	{
		final int label = labels[Pos];
		final int size = sizes[label];
		List<CoordinatesWeighted> pattern = new ArrayList<>(minsize+3);
		pattern.add(new CoordinatesWeighted(X, Y, 0, Pos, -1));
		Queue<CoordinatesWeighted> queue = new Queue<>();
		queue.Push(new CoordinatesWeighted(X, Y, 0, Pos, -1));
		List<Integer> neighbors = new LinkedList<>();
		while(!queue.Empty())
		{
			final CoordinatesWeighted c = queue.FrontPop();
			final int x = c.X;
			final int y = c.Y;
			final int p = c.Pos;
			// Pixels are zeroed in labels as they are queued, so none is queued twice. Visited
			// pixels then read as 0 to their neighbors, which puts 0 into the neighbor list for
			// any pattern of two or more pixels.
			labels[p] = 0;
			if(0 < x)
			{
				if(labels[p-1] == label)
				{
					queue.Push(new CoordinatesWeighted(x-1, y, 0, p-1, -1));
					pattern.add(new CoordinatesWeighted(x-1, y, 0, p-1, -1));
					labels[p-1] = 0;
				}
				else
					if(!ListTools.isInList(neighbors, labels[p-1]))
						neighbors.add(labels[p-1]);
			}
			if(x < width-1)
			{
				if(labels[p+1] == label)
				{
					queue.Push(new CoordinatesWeighted(x+1, y, 0, p+1, -1));
					pattern.add(new CoordinatesWeighted(x+1, y, 0, p+1, -1));
					labels[p+1] = 0;
				}
				else
					if(!ListTools.isInList(neighbors, labels[p+1]))
						neighbors.add(labels[p+1]);
			}
			if(0 < y)
			{
				if(labels[p-width] == label)
				{
					queue.Push(new CoordinatesWeighted(x, y-1, 0, p-width, -1));
					pattern.add(new CoordinatesWeighted(x, y-1, 0, p-width, -1));
					labels[p-width] = 0;
				}
				else
					if(!ListTools.isInList(neighbors, labels[p-width]))
						neighbors.add(labels[p-width]);
			}
			if(y < height-1)
			{
				if(labels[p+width] == label)
				{
					queue.Push(new CoordinatesWeighted(x, y+1, 0, p+width, -1));
					pattern.add(new CoordinatesWeighted(x, y+1, 0, p+width, -1));
					labels[p+width] = 0;
				}
				else
					if(!ListTools.isInList(neighbors, labels[p+width]))
						neighbors.add(labels[p+width]);
			}
			if(0 < x && 0 < y)
			{
				if(labels[p-width-1] == label)
				{
					queue.Push(new CoordinatesWeighted(x-1, y-1, 0, p-width-1, -1));
					pattern.add(new CoordinatesWeighted(x-1, y-1, 0,  p-width-1, -1));
					labels[p-width-1] = 0;
				}
				else
					if(!ListTools.isInList(neighbors, labels[p-width-1]))
						neighbors.add(labels[p-width-1]);
			}
			if(x < width-1 && 0 < y)
			{
				if(labels[p-width+1] == label)
				{
					queue.Push(new CoordinatesWeighted(x+1, y-1, 0, p-width+1, -1));
					pattern.add(new CoordinatesWeighted(x+1, y-1, 0, p-width+1, -1));
					labels[p-width+1] = 0;
				}
				else
					if(!ListTools.isInList(neighbors, labels[p-width+1]))
						neighbors.add(labels[p-width+1]);
			}
			if(0 < x && y < height-1)
			{
				if(labels[p+width-1] == label)
				{
					queue.Push(new CoordinatesWeighted(x-1, y+1, 0, p+width-1, -1));
					pattern.add(new CoordinatesWeighted(x-1, y+1, 0, p+width-1, -1));
					labels[p+width-1] = 0;
				}
				else
					if(!ListTools.isInList(neighbors, labels[p+width-1]))
						neighbors.add(labels[p+width-1]);
			}
			if(x < width-1 && y < height-1)
			{
				if(labels[p+width+1] == label)
				{
					queue.Push(new CoordinatesWeighted(x+1, y+1, 0, p+width+1, -1));
					pattern.add(new CoordinatesWeighted(x+1, y+1, 0, p+width+1, -1));
					labels[p+width+1] = 0;
				}
				else
					if(!ListTools.isInList(neighbors, labels[p+width+1]))
						neighbors.add(labels[p+width+1]);
			}
		}
		// The flood must reach exactly the pixel count the labeling reported; a mismatch throws,
		// which aborts the whole image.
		if(pattern.size() != size)
			throw new Exception("pattern.size() != size => " + pattern.size() +" vs "+size);
		if(neighbors.size() == 1 && neighbors.get(0) == 0)
		{
			pattern.clear();
			pattern = null;
			queue = null;
			neighbors.clear();
			neighbors = null;
			return;
		}
		// The merged-away label no longer owns any pixel, so its count is reset to 0.
		sizes[label] = 0;
		Iterator<Integer> iter = neighbors.iterator();
		// Example: neighbors 0, 5 and 9, with sizes s0, 400 and 150, pick 9 unless s0 is below
		// 150; ties keep the label met first. A 12-pixel pattern then moves to label 9, whose size
		// becomes 162.
		int smallest = iter.next();
		while(iter.hasNext())
		{
			int lab = iter.next();
			if(sizes[lab] < sizes[smallest])
				smallest = lab;
		}
		Iterator<CoordinatesWeighted> it = pattern.iterator();
		while(it.hasNext())
		{
			final int pos = it.next().Pos;
			labels[pos] = smallest;
			bassins[pos] = smallest;
		}
		it = null;
		sizes[smallest] += pattern.size();
		pattern.clear();
		pattern = null;
		queue = null;
		neighbors.clear();
		neighbors = null;
	}
	/**
	 * Counts the distinct bassins values among the in-image 8 neighbors, 0 included, and clears
	 * the edge pixel when there is at most one. For example, neighbors {7} clear it, while {7, 0}
	 * or {7, 9} keep it.
	 */
	private void DeleteEdgePixel(int[] bassins, byte[] edges, int width, int height, int X, int Y, int Pos)
	{
		List<Integer> neighbors = new LinkedList<>();
		if(0 < X)
		{
			if(!ListTools.isInList(neighbors, bassins[Pos-1]))
				neighbors.add(bassins[Pos-1]);
		}
		if(X < width-1)
		{
			if(!ListTools.isInList(neighbors, bassins[Pos+1]))
				neighbors.add(bassins[Pos+1]);
		}
		if(0 < Y)
		{
			if(!ListTools.isInList(neighbors, bassins[Pos-width]))
				neighbors.add(bassins[Pos-width]);
		}
		if(Y < height-1)
		{
			if(!ListTools.isInList(neighbors, bassins[Pos+width]))
				neighbors.add(bassins[Pos+width]);
		}
		if(0 < X && 0 < Y)
		{
			if(!ListTools.isInList(neighbors, bassins[Pos-width-1]))
				neighbors.add(bassins[Pos-width-1]);
		}
		if(X < width-1 && 0 < Y)
		{
			if(!ListTools.isInList(neighbors, bassins[Pos-width+1]))
				neighbors.add(bassins[Pos-width+1]);
		}
		if(0 < X && Y < height-1)
		{
			if(!ListTools.isInList(neighbors, bassins[Pos+width-1]))
				neighbors.add(bassins[Pos+width-1]);
		}
		if(X < width-1 && Y < height-1)
		{
			if(!ListTools.isInList(neighbors, bassins[Pos+width+1]))
				neighbors.add(bassins[Pos+width+1]);
		}
		if(neighbors.size() <= 1)
			edges[Pos] = 0;
		neighbors.clear();
		neighbors = null;
	}

	private void DeleteEdgePixel(int[] bassins, int bassin, byte[] edges, int width, int height, int X, int Y, int Pos)
	{
		List<Integer> neighbors = new LinkedList<>();
		if(0 < X)
		{
			if(bassins[Pos-1] != 0 && bassins[Pos-1] != bassin)
				if(!ListTools.isInList(neighbors, bassins[Pos-1]))
					neighbors.add(bassins[Pos-1]);
		}
		if(X < width-1)
		{
			if(bassins[Pos+1] != 0 && bassins[Pos+1] != bassin)
				if(!ListTools.isInList(neighbors, bassins[Pos+1]))
					neighbors.add(bassins[Pos+1]);
		}
		if(0 < Y)
		{
			if(bassins[Pos-width] != 0 && bassins[Pos-width] != bassin)
				if(!ListTools.isInList(neighbors, bassins[Pos-width]))
					neighbors.add(bassins[Pos-width]);
		}
		if(Y < height-1)
		{
			if(bassins[Pos+width] != 0 && bassins[Pos+width] != bassin)
				if(!ListTools.isInList(neighbors, bassins[Pos+width]))
					neighbors.add(bassins[Pos+width]);
		}
		if(0 < X && 0 < Y)
		{
			if(bassins[Pos-width-1] != 0 && bassins[Pos-width-1] != bassin)
				if(!ListTools.isInList(neighbors, bassins[Pos-width-1]))
					neighbors.add(bassins[Pos-width-1]);
		}
		if(X < width-1 && 0 < Y)
		{
			if(bassins[Pos-width+1] != 0 && bassins[Pos-width+1] != bassin)
				if(!ListTools.isInList(neighbors, bassins[Pos-width+1]))
					neighbors.add(bassins[Pos-width+1]);
		}
		if(0 < X && Y < height-1)
		{
			if(bassins[Pos+width-1] != 0 && bassins[Pos+width-1] != bassin)
				if(!ListTools.isInList(neighbors, bassins[Pos+width-1]))
					neighbors.add(bassins[Pos+width-1]);
		}
		if(X < width-1 && Y < height-1)
		{
			if(bassins[Pos+width+1] != 0 && bassins[Pos+width+1] != bassin)
				if(!ListTools.isInList(neighbors, bassins[Pos+width+1]))
					neighbors.add(bassins[Pos+width+1]);
		}
		if(neighbors.size() <= 1)
			edges[Pos] = 0;
		neighbors.clear();
		neighbors = null;
	}

	/**
	 * Segments one image. The arguments are directory, image file name, minsize, result folder and
	 * CPU count. resdir is not created here, unlike in the batch methods. Exits with 1 on a wrong
	 * argument count or on any exception, including a non-numeric minsize or CPU count, and with 0
	 * otherwise.
	 */
	public static void main(String[] args)
	{
		if(args == null || args.length != 5)
		{
			System.err.println("Wrong number of argument: " + (args == null ? 0 : args.length) + " instead of 5.");
			System.exit(1);
		}
		HESegmentation hs = new HESegmentation();
		try
		{
			hs.Nuclei(args[0], args[1], Integer.valueOf(args[2]), args[3], Integer.valueOf(args[4]));
		}
		catch (Exception ex)
		{
			System.err.println(ex.getCause());
			System.err.println(ex.getMessage());
			System.err.flush();
			ex.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
