/*
 * Segments single nuclei in TIF tissue images, starting from a binary nuclei mask stored in a
 * final_mask folder beside each image. The three batch methods only walk folders and build output
 * paths, then call the four-argument Nuclei for each image. That method cleans the mask by erosion
 * and geodesic rebuilding, and takes watershed markers from the maxima of a filtered channel-gap
 * image. It floods a Sobel gradient from those markers, then writes a cleaned mask, outline images
 * and a labelled TIF. The filter objects and structuring elements in the fields are reused for
 * every image an instance processes.
 */
package softwares.ohsu.cousens;

import displays.Colors;
import displays.Display;

import filesAndFolders.FileFilters;
import filesAndFolders.FileNameFilters;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import init.Initializer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import measures.cclh.UnionFindCcl;

import morphology.Erode;
import morphology.StructuringElement;
import morphology.filters.ASFilterOpenClose;
import morphology.geodesic.UnderBuild;
import morphology.segmentation.minmax.Maxima;
import morphology.segmentation.watershed.Watershed;

import processing.filters.AbsoluteChannelGap;
import processing.filters.DynamicExpansion;
import processing.filters.Median;
import processing.filters.gradients.Sobel;

public class HematoxylinSegmentation {
	public Display display = null;
	private AbsoluteChannelGap acg = new AbsoluteChannelGap();
	private ASFilterOpenClose asfoc = new ASFilterOpenClose();
	private DynamicExpansion de = new DynamicExpansion();
	private Erode erode = new Erode();
	private Maxima maxima = new Maxima();
	private Median median = new Median();
	private Sobel sobel = new Sobel();
	private UnderBuild ub = new UnderBuild();
	private UnionFindCcl ccl = new UnionFindCcl();
	private Watershed watershed = new Watershed();
	private StructuringElement sesquare1 = new StructuringElement(new Object[] { 1, StructuringElement.SQUARE });
	/**
	 * Set by the constructor and used only for the erosion that removes small objects, while
	 * sehex2 (radius 2) stays fixed for the open-close filter.
	 */
	private StructuringElement sehex = null;
	private StructuringElement sehex2 = new StructuringElement(new Object[] { 2, StructuringElement.HEXAGON });

	/**
	 * With no radius given, the erosion uses the same radius-2 hexagon as the open-close filter.
	 */
	public HematoxylinSegmentation() {
		sehex = sehex2;
	}

	public HematoxylinSegmentation(int radius) {
		sehex = new StructuringElement(new Object[] { radius, StructuringElement.HEXAGON });
	}

	/**
	 * Each image gets its own result folder, named by dropping the last four characters of its
	 * file name, e.g. "a.tif" gives resdir/a. final_mask and final_outlines are created first
	 * because the per-image Nuclei writes into them without creating them.
	 */
	public void Nuclei(final String directory, final String resdir, final int nbCPU) throws Exception {
		File[] images = new File(directory).listFiles(FileNameFilters.ImagesTIF);
		for (int i = 0; i < images.length; i++) {
			String name = images[i].getName();
			final File resfile = new File(resdir + "/" + name.substring(0, name.length() - 4));
			if (!resfile.exists())
				resfile.mkdirs();
			new File(resfile, "final_mask").mkdirs();
			new File(resfile, "final_outlines").mkdirs();
			Nuclei(directory, name, resfile.getAbsolutePath(), nbCPU);
			name = null;
		}
		Arrays.fill(images, null);
		images = null;
	}

	/**
	 * Works like Nuclei but one level deeper, as resdir/<subfolder>/<image>. A failing image is
	 * reported with its three paths and the loop goes on, whereas Nuclei stops at the first
	 * exception.
	 */
	public void Nuclei2(final String directory, final String resdir, final int nbCPU) throws Exception {
		File[] dirs = new File(directory).listFiles(FileFilters.Directories);
		for (int d = 0; d < dirs.length; d++) {
			String name = null;
			File resfile = null;
			File[] images = new File(dirs[d].getAbsolutePath()).listFiles(FileNameFilters.ImagesTIF);
			for (int i = 0; i < images.length; i++) {
				name = images[i].getName();
				resfile = new File(resdir + "/" + dirs[d].getName() + "/" + name.substring(0, name.length() - 4));
				if (!resfile.exists())
					resfile.mkdirs();
				new File(resfile, "final_mask").mkdirs();
				new File(resfile, "final_outlines").mkdirs();
				try {
					Nuclei(dirs[d].getAbsolutePath(), name, resfile.getAbsolutePath(), nbCPU);
				} catch (final Exception e) {
					System.out.flush();
					System.err.println("'" + dirs[d].getAbsolutePath() + "' / '" + name + "' / '" + resfile.getAbsolutePath() + "'");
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
	 * Results go back into the input directory, whose final_mask folder must already exist because
	 * the masks are read from it; final_outlines is not created here.
	 */
	public void Nuclei3(final String directory, final int nbCPU) throws Exception {
		File[] images = new File(directory).listFiles(FileNameFilters.ImagesTIF);
		for (int i = 0; i < images.length; i++) {
			String name = images[i].getName();
			Nuclei(directory, name, directory, nbCPU);
			name = null;
		}
		Arrays.fill(images, null);
		images = null;
	}

	/**
	 * The mask name gets an underscore before the extension, matched case-insensitively, e.g.
	 * "b.TIF" becomes final_mask/b_.TIF.
	 */
	public void Nuclei(final String directory, final String name, final String resdir, final int nbCPU) throws Exception {
		// //////////////////////////////////////
		// Reads the nuclei mask
		// //////////////////////////////////////
		BufferedImage nuclei = ImageIO.Read(directory + "/final_mask/" + name.replaceAll("(?i)\\.tif", "_$0"));
		// With an all-black mask nothing is written for this image.
		if (ImageTools.isBlack(nuclei))
			return;
		// //////////////////////////////////////
		// Reads the image
		// //////////////////////////////////////
		final BufferedImage image = ImageIO.Read(directory + "/" + name);
		final BufferedImage imgray = ImageConverter.RGB_To_GrayLevel(image, ImageConverter.CIE709);
		// The clone is taken before the image is overwritten with the median result, so outlines
		// are drawn on the original colours.
		final BufferedImage clone = ImageNew.Clone(image);
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int w1 = width - 1;
		final int h1 = height - 1;
		// Colour masks are reduced to one channel and thresholded at 127 into 0/255, gray masks
		// are used as they are, and other types are rejected.
		switch (nuclei.getType()) {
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
		default:
			throw new IllegalArgumentException("Image type not supported (yet)");
		}
		// The mask is rebuilt only from what survives erosion by sehex, so objects the erosion
		// erases drop out while the others regain their full shape.
		final BufferedImage nucero = erode.Filter(nuclei, sehex, nbCPU);
		final BufferedImage nucleicleaned = ub.Filter(nuclei, nbCPU, nucero);
		ImageIO.Write(nucleicleaned, resdir + "/final_mask/" + name + "_Cleaned.png", ImageIO.PNG);
		final BufferedImage contour = ImageOperations.Contour(nucleicleaned, false);
		// The correction mode must be set before the Filter call that uses it.
		sobel.HowCorrect(Sobel.ABS_AND_DYNAMIC_EXPANSION);
		final BufferedImage imgrad = sobel.Filter(imgray, nbCPU);
		// Two 3x3 median passes, the second written back into image, so the channel gap is
		// computed on the twice-smoothed image.
		BufferedImage imtmpcolor = median.Filter(image, sesquare1, nbCPU);
		median.Filter(imtmpcolor, sesquare1, image, nbCPU);
		final BufferedImage imacg = acg.Filter(image, nbCPU);
		final BufferedImage imacg0 = ImageConverter.Channel(imacg, 0);
		final BufferedImage im_med_acg_asf = asfoc.Filter(imacg0, sehex2, nbCPU);
		de.Filter(im_med_acg_asf, 0, 255, im_med_acg_asf, nbCPU);
		// Pixels outside the nuclei mask are forced to 0 so that no maxima arise in the
		// background.
		ImageComparator.Compare(nuclei, "!=", 0, im_med_acg_asf, 0, im_med_acg_asf);
		// Background 0, the value forced outside the nuclei: on a byte image -1 would stand for 255, the brightest maxima.
		maxima.Filter(im_med_acg_asf, 0, true);
		// A one-band integer image is used because it holds the maxima labels and the
		// Integer.MAX_VALUE background marker.
		final BufferedImage markers = ImageNew.Integer(width, height, 1);
		ImageConverter.ArrayToImage(maxima.Labels(), markers);
		// Background pixels fully surrounded by background become a background marker, the others get a maximal gradient
		for (int y = 1; y < h1; y++)
			for (int x = 1; x < w1; x++)
				if (nuclei.getRaster().getSample(x, y, 0) == 0)
					if (nuclei.getRaster().getSample(x + 1, y, 0) == 0 && nuclei.getRaster().getSample(x - 1, y, 0) == 0 && nuclei.getRaster().getSample(x, y + 1, 0) == 0 && nuclei.getRaster().getSample(x, y - 1, 0) == 0
							&& nuclei.getRaster().getSample(x - 1, y - 1, 0) == 0 && nuclei.getRaster().getSample(x + 1, y - 1, 0) == 0 && nuclei.getRaster().getSample(x - 1, y + 1, 0) == 0
							&& nuclei.getRaster().getSample(x + 1, y + 1, 0) == 0)
						markers.getRaster().setSample(x, y, 0, Integer.MAX_VALUE);
					else
						imgrad.getRaster().setSample(x, y, 0, 255);
		// Fills the one-pixel frame that the marker loop never visits.
		ImageDrawer.Border(markers, 0, 1);
		// The 255 ring set around each nucleus keeps the flooding from the background marker at
		// the mask boundary, so the basins split the nuclei between their maxima.
		watershed.watershed(imgrad, markers, new StructuringElement(new Object[] { 1, StructuringElement.DISK }));
		// Lines outside the cleaned mask are cleared.
		ImageComparator.Compare(nucleicleaned, "!=", 0, watershed.Edges(), 0, watershed.Edges());
		// The background basin is cleared first, then every basin outside the cleaned mask, which
		// includes nuclei removed by the cleaning.
		ImageComparator.Compare(watershed.Basins(), "!=", Integer.MAX_VALUE, watershed.Basins(), 0, watershed.Basins());
		ImageComparator.Compare(nucleicleaned, "!=", 0, watershed.Basins(), 0, watershed.Basins());
		ImageIO.Write(watershed.Edges(), resdir + "/final_outlines/" + name + "_Edges.png", ImageIO.PNG);
		// Watershed lines are drawn in blue and the cleaned mask contour in red.
		ImageDrawer.Draw(clone, watershed.Edges(), Colors.BLUE);
		ImageDrawer.Draw(clone, contour, Colors.RED);
		ImageIO.Write(clone, resdir + "/final_outlines/" + name + "_Segmented.png", ImageIO.PNG);
		// The basins are relabelled as connected components, with 0 as background.
		ccl.Label(watershed.Basins(), 0, true);
		// Output names keep the input extension, e.g. "a.tif" gives a.tif_Labels.tif.
		ImageIO.Write(watershed.Basins(), resdir + "/final_mask/" + name + "_Labels.tif", ImageIO.TIF);
	}

	public static void main(final String[] args) throws Exception {
		Initializer.Start();
		if (args == null)
			throw new Exception("No argument detected, 3 expected, ");
		else if (args != null && args.length == 3) {
			// Arguments are the image directory, the erosion radius and the thread count, in that
			// order.
			final HematoxylinSegmentation hs = new HematoxylinSegmentation(Integer.valueOf(args[1]));
			hs.Nuclei3(args[0], Integer.valueOf(args[2]));
			System.exit(0);
		} else
			throw new Exception(args.length + " argument(s) detected, 3 expected (image directory, min radius, number of threads).");
	}
}
