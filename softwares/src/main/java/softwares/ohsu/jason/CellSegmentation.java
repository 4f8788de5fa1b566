package softwares.ohsu.jason;

import characterization.shapes.shapeIndexes.ShapeIndexesComputer;

import displays.Display;

import filesAndFolders.FileFilters;
import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.Measures2D;
import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;

import morphology.Close;
import morphology.Erode;
import morphology.Open;
import morphology.StructuringElement;

import processing.filters.DynamicExpansion;
import processing.thresholding.Binary;
import processing.thresholding.Entropy;
import processing.thresholding.Huang;
import processing.thresholding.ImageThresholder;
import processing.thresholding.Li;
import processing.thresholding.Otsu;
import processing.thresholding.Renyi;
import processing.thresholding.TriangleThresholding;
import processing.thresholding.Yen;

import segmentation.cells.DapiMM;

import utils.memory.Allocator;

/**
 * Segmentation of cells from multiple format of marker images.
 */
public class CellSegmentation
{
	/**
	 * Image allocator in order to release intermediate images.
	 */
	private Allocator allocator = Allocator.Instance();
	
	
	
	/**
	 * Convenient display object.
	 */
	public Display display = null;
	
	
	
	/**
	 * Segmentation of nuclei.
	 */
	private final DapiMM dapi;
	
	
	
	/**
	 * File filter. PNG versions of the DAPI Images. 
	 */
	public static FilenameFilter ImagesDAPIPNG = (dir, name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && (name.contains("DAPI") || name.contains("Dapi")) && (name.endsWith(".png") || name.endsWith(".PNG"));
	
	
	
	/**
	 * File filter. PNG or TIFF versions of the DAPI Images. 
	 */
	public static FilenameFilter ImagesDAPI = (dir, name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && (name.contains("_c0_") || name.contains("Dapi") || name.contains("20x_b0s0c0x")) && (name.endsWith(".png") || name.endsWith(".PNG") || name.endsWith(".tif") || name.endsWith(".tiff") || name.endsWith(".TIF") || name.endsWith(".TIFF"));
	
	
	
	/**
	 * Image binarization.
	 */
	private Binary binary = new Binary();
	
	/**
	 * Mathematical morphology: morphological closing.
	 */
	private Close close = new Close();
	
	/**
	 * Dynamic range expansion.
	 */
	private DynamicExpansion de = new DynamicExpansion();
	
	/**
	 * Erosion.
	 */
	private Erode erode = new Erode();
	
	/**
	 * Fill small holes.
	 */
	private FillHole fh = new FillHole();
	
	/**
	 * Mathematical morphology: morphological opening.
	 */
	private Open open = new Open();

	/**
	 * Connected components labeling via union-find.
	 */
	private UnionFindCcl ufccl = new UnionFindCcl();
	
	
	
	/**
	 * Threshold providers.
	 */
	private ImageThresholder[] thresholders = new ImageThresholder[7];
	
	/**
	 * Closing shaped element.
	 */
	private final StructuringElement clopse;
	
	/**
	 * Square structuring element of size 2.
	 */
	private final StructuringElement sq2se = new StructuringElement(new Object[]{2, StructuringElement.SQUARE});
	
	/**
	 * Structuring element of size 5 used for erosion.
	 */
	private final StructuringElement hex5se = new StructuringElement(new Object[]{5, StructuringElement.HEXAGON});
	
	/**
	 * Structuring element of size 3 used for distance maps and geodesic measures.
	 */
	private final StructuringElement dmse = new StructuringElement(new Object[]{3, StructuringElement.MONTANARI});
	
	
	
	/**
	 * Nuclear shape descriptors calculator (SHAPE).
	 */
	private ShapeIndexesComputer csi = new ShapeIndexesComputer();
	
	
	
	/**
	 * Threshold for CK+ nuclei.
	 */
	public static int CKthres = 1500;
	
	/**
	 * Threshold for Ki+ nuclei.
	 */
	public static int Kithres = 1500;
	
	/**
	 * Threshold for SYP+ nuclei.
	 */
	public static int SYPthres = 1500;
	
	/**
	 * Threshold for aSMA+ nuclei.
	 */
	public static int AlphaSMAthres = 1500;
	
	
	/**
	 * Area threshold for small holes (expressed in squared pixels).
	 */
	public static int FillHoles = 250;
	
	
	
	/**
	 * Microscope magnification.
	 */
	private final int Magnification;
	
	
	
	/**
	 * Small nuclei if true.
	 */
	private final boolean smallnuclei;
	
	
	
	/**
	 * Image features calculator.
	 */
	private final ImageFeatures IF = new ImageFeatures();
	
	
	
	
	/**
	 * Constructor.
	 * 
	 * @param Magnification Microscope magnification (10, 20 or 40).
	 * @param smallnuclei Small nuclei if true.
	 */
	public CellSegmentation(int Magnification, boolean smallnuclei)
	{	
		// The closing element grows with magnification because nuclei cover more pixels; only 10,
		// 20 and 40 are accepted, and any other value throws before a field is set.
		switch(Magnification)
		{
		case 10:
			clopse = new StructuringElement(new Object[]{smallnuclei ? 2 : 5, StructuringElement.HEXAGON});
			break;
			
		case 20:
			clopse = new StructuringElement(new Object[]{smallnuclei ? 7 : 11, StructuringElement.HEXAGON});
			break;
			
		case 40:
			clopse = new StructuringElement(new Object[]{smallnuclei ? 17 : 23, StructuringElement.HEXAGON});
			break;
			
		default:
			throw new IllegalArgumentException("Magnification not supported (yet).");
		}
		
		dapi = new DapiMM(Magnification, smallnuclei);
		this.Magnification = Magnification;
		this.smallnuclei = smallnuclei;
		
		this.thresholders[0] = new Entropy();
		this.thresholders[1] = new Li();
		this.thresholders[2] = new Huang();
		this.thresholders[3] = new Otsu();
		this.thresholders[4] = new Renyi();
		this.thresholders[5] = new TriangleThresholding();
		this.thresholders[6] = new Yen();
		
		
		// Disable the shape indexes that are not used.
		//
		csi.Indexes[0] = null;
		csi.Indexes[1] = null;
		
		csi.Indexes[3] = null;
		csi.Indexes[4] = null;
		
		csi.Indexes[5] = null;
		
		csi.Indexes[9] = null;
		
		csi.Indexes[10] = null;
		
		csi.Indexes[13] = null;
		csi.Indexes[14] = null;
		csi.Indexes[15] = null;
		csi.Indexes[16] = null;
		
		csi.Indexes[17] = null;
		
		csi.Indexes[18] = null;
		
		csi.Indexes[19] = null;
		
		csi.Indexes[20] = null;
		
		csi.Indexes[21] = null;
		csi.Indexes[22] = null;
		
		csi.Indexes[23] = null;
		csi.Indexes[24] = null;
		
		csi.Indexes[25] = null;
		csi.Indexes[26] = null;
	}
	
	
	
	/**
	 * Process all multiple directories.
	 * 
	 * @param dirpath Parent directory.
	 * @param dirtybackground Dirty background if true.
	 * @param resultsdir Intermediate and resulting images directory.
	 * @param nbCPU Number of required CPU.
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public void ProcessMultipleDirectories(String dirpath, boolean dirtybackground, String resultsdir, int nbCPU) throws IOException, InterruptedException
	{
		File[] dirs = new File(dirpath).listFiles(FileFilters.Directories);
		// Directories, and images below, are sorted so they are processed in name order, which
		// WaitFor relies on.
		Arrays.sort(dirs);
		
		System.out.println(dirs.length + " directories found in " + dirpath);
		
		for(int i=0; i<dirs.length; i++)
		{
			System.out.println(" ------------------------------------- Directory " + i + " / " + dirs.length + " ------------------------------------- ");
			
			this.Process(dirs[i].getAbsolutePath(), dirtybackground, resultsdir, nbCPU);
		}
		
		Arrays.fill(dirs, null);
		dirs = null;
	}
	
	
	
	/**
	 * Name of the image from which the processing starts (all images if empty).
	 */
	public String WaitFor = "";
	
	
	
	/**
	 * Return after the first fully processed image if true.
	 */
	public boolean SingleWork = false;
	
	
	
	
	/**
	 * Process all images of a single directory.
	 * 
	 * @param dirpath Parent directory.
	 * @param dirtybackground Dirty background if true.
	 * @param resultsdir Intermediate and resulting images directory.
	 * @param nbCPU Number of required CPU.
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public void Process(String dirpath, boolean dirtybackground, String resultsdir, int nbCPU) throws IOException, InterruptedException
	{
		// Check resulting directory and creates it if not exists.
		//
		File resfile = new File(resultsdir);
		if(!resfile.exists()) resfile.mkdirs();
		
		
		this.dapi.display = this.display;
		
		
		// Process all images.
		//
		File[] images = new File(dirpath).listFiles(ImagesDAPI);
		Arrays.sort(images);
		
		System.out.println("\n" + images.length + " images in " + dirpath);
		
		BufferedImage source, srccolor, roi;
		
		// An empty WaitFor processes every image; otherwise images are skipped until a name
		// matches, ignoring case.
		boolean work = WaitFor.isEmpty();
		
		for(int i=0; i<images.length; i++)
		{
			try
			{
				System.out.println(i + " / " + images.length);
				
				
				// Skip the images until the awaited one.
				//
				if(!work)
				{
					if(!images[i].getName().equalsIgnoreCase(WaitFor)) continue;
					
					work = true;
					// WaitFor is cleared after the match, so later calls on other directories
					// process all their images.
					WaitFor = "";
				}
				
				
				// Check resulting directory and creates it if not exists.
				//
				File resultfile = new File(resfile.getAbsolutePath() + "/" + images[i].getName());
				if(!resultfile.exists()) resultfile.mkdirs();
				
				
				// Read the DAPI image and segment it.
				//
				source = ImageIO.Read(images[i].getAbsolutePath());
				// Every source type is turned into 16-bit grey before segmentation; for BGR, only
				// band 0 is kept.
				switch(source.getType())
				{
				case BufferedImage.TYPE_3BYTE_BGR:
					source = ImageConverter.Channel(source, 0);
					
					ImageIO.Write(source, resfile.getAbsolutePath() + "/" + images[i].getName() + "/Original.png", ImageIO.PNG);
					
					source = ImageConverter.GrayToUShort(source, true);
					break;

				case BufferedImage.TYPE_BYTE_GRAY:
					ImageIO.Write(source, resfile.getAbsolutePath() + "/" + images[i].getName() + "/Original.png", ImageIO.PNG);
					
					source = ImageConverter.GrayToUShort(source, true);
					break;
					
				case BufferedImage.TYPE_USHORT_GRAY:
					ImageIO.Write(source, resfile.getAbsolutePath() + "/" + images[i].getName() + "/Original.png", ImageIO.PNG);
					break;
				
				default:
					throw new IllegalArgumentException("Source image type not supported.");
				}
				
				dapi.Segmentation(source, dirtybackground, 2, true, true, true, false, null, 1, resultfile.getAbsolutePath(), nbCPU);
				roi = null;
				
				// The ROI and the ultimate-eroded image are read from files that DapiMM writes; if
				// either is missing or black, empty masks are written so every image still gets
				// three output files.
				File roifile = new File(resultfile.getAbsolutePath() + "/Segmentation - ROI.png");
				if(roifile.exists()) roi = ImageIO.Read(resultfile.getAbsolutePath() + "/Segmentation - ROI.png");
				
				if(roi != null && !ImageTools.isBlack(roi))
				{
					BufferedImage ue = null;
					File uefile = new File(resultfile.getAbsolutePath() + "/Intermediate - UltimateEroded.png");
					if(uefile.exists()) ue = ImageIO.Read(resultfile.getAbsolutePath() + "/Intermediate - UltimateEroded.png");
					
					if(ue != null && !ImageTools.isBlack(ue))
					{
						// Color image.
						//
						this.de.Filter(source, 0, 0xFFFF, source, nbCPU);
						srccolor = ImageConverter.GrayToColor(source);
						
						
						// C1+.
						this.Segment(source, srccolor, roi, images[i], "_c0_", "_c1_", -1, resultfile, "C1", nbCPU);
						// Segment paints over srccolor, so it is rebuilt from source before each
						// following marker; otherwise one overlay would carry into the next.
						ImageConverter.GrayToColor(source, srccolor);
						
						// C2+.
						this.Segment(source, srccolor, roi, images[i], "_c0_", "_c2_", -1, resultfile, "C2", nbCPU);
						ImageConverter.GrayToColor(source, srccolor);
						
						// C3+.
						this.Segment(source, srccolor, roi, images[i], "_c0_", "_c3_", -1, resultfile, "C3", nbCPU);
						
						
						roi = null;
						srccolor = null;
						source = null;
						
						// With SingleWork, the method returns after the first image that reaches
						// the marker stage; images that end with empty masks do not count.
						if(this.SingleWork) return;
					}
					else
					{
						// Not any cell: stop the computations here.
						//
						source = ImageNew.Same(source, BufferedImage.TYPE_BYTE_GRAY);
						
						ImageOperations.Fill(source, 0);
						ImageIO.Write(source, resultfile.getAbsolutePath() + "/Segmentation - C1+.png", ImageIO.PNG);
						ImageIO.Write(source, resultfile.getAbsolutePath() + "/Segmentation - C2+.png", ImageIO.PNG);
						ImageIO.Write(source, resultfile.getAbsolutePath() + "/Segmentation - C3+.png", ImageIO.PNG);
					}
				}
				else
				{
					// Not any cell: stop the computations here.
					//
					source = ImageNew.Same(source, BufferedImage.TYPE_BYTE_GRAY);
					
					ImageOperations.Fill(source, 0);
					ImageIO.Write(source, resultfile.getAbsolutePath() + "/Segmentation - C1+.png", ImageIO.PNG);
					ImageIO.Write(source, resultfile.getAbsolutePath() + "/Segmentation - C2+.png", ImageIO.PNG);
					ImageIO.Write(source, resultfile.getAbsolutePath() + "/Segmentation - C3+.png", ImageIO.PNG);
				}
			}
			catch(Exception e)
			{
				System.out.flush();
				e.printStackTrace();
				System.err.println("Exception generated by image: " + images[i].getAbsolutePath());
				System.err.flush();
			}
		}	// all images.
	}
	
	
	
	
	/**
	 * Segment a marker image and overlay the result on the nuclei image.
	 * 
	 * @param source Source DAPI image (processed by dynamic range expansion).
	 * @param srccolor Source image: DAPI image in a color buffer (RGB 8 bits).
	 * @param roi Region of interest.
	 * @param imfile Current image to process.
	 * @param tofind Token to find in the image name.
	 * @param toreplace Token to place in the image name in order to designed the expected segmented image (C1+, C2+ or C3+).
	 * @param threshold Hard-coded threshold, or -1 for a vote of all thresholders.
	 * @param resultfile Result directory.
	 * @param markername Marker name.
	 * @param nbCPU Number of CPU for required by intensive computations.
	 * @throws IOException 
	 */
	private void Segment(BufferedImage source, BufferedImage srccolor, BufferedImage roi, File imfile, String tofind, String toreplace, int threshold, File resultfile, String markername, int nbCPU) throws IOException
	{
		int width = source.getWidth();
		int height = source.getHeight();
		
		
		// Read to segment.
		//
		if(!imfile.getName().contains(tofind)) throw new IllegalArgumentException("Token " + tofind + " not found in image name: " + imfile.getName());
		BufferedImage marker = ImageIO.Read(new File(imfile.getParentFile(), imfile.getName().replace(tofind, toreplace)).getAbsolutePath());
		BufferedImage channel;
		
		switch(marker.getType())
		{
		case BufferedImage.TYPE_3BYTE_BGR:
			channel = ImageNew.Same(marker, BufferedImage.TYPE_BYTE_GRAY);
			
			// Extract a non-black channel.
			//
			for(int c=0; c<marker.getRaster().getNumBands(); c++)
			{
				ImageConverter.Channel(marker, c, channel);
				if(!ImageTools.isBlack(channel)) break;
			}
			
			marker = ImageConverter.GrayToUShort(channel, true);
			channel = null;
			break;

		case BufferedImage.TYPE_BYTE_GRAY:
			marker = ImageConverter.GrayToUShort(marker, true);
			break;
			
		case BufferedImage.TYPE_USHORT_GRAY:
			break;
		
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}

		BufferedImage imbin = ImageNew.Same(marker);
		switch(threshold)
		{
		case -1:
			// Majority vote of all thresholders.
			//
			BufferedImage acc = ImageNew.Same(marker);
			
			for(ImageThresholder thresholder : this.thresholders)
			{
				thresholder.Filter(marker, imbin, nbCPU);
				// Each thresholder's output is reduced to 0 or 1 so that acc counts votes rather
				// than summing raw intensities.
				ImageComparator.Compare(imbin, "!=", 0, 1, 0, imbin);
				ImageArithmetic.Add(imbin, acc, acc);
			}
			
			// A pixel survives when more than half of the thresholders accept it: with 7
			// thresholders, 7 >> 1 is 3, so at least 4 votes are needed.
			ImageComparator.Compare(acc, ">", this.thresholders.length >> 1, 0xFFFF, 0, imbin);
			acc = null;
			break;
			
		default:
			// Any other negative value is rejected; 0 or more is passed straight to the binary
			// threshold.
			if(threshold < 0) throw new IllegalArgumentException("Threshold value not supported.");
			
			this.binary.Filter(marker, threshold, imbin, nbCPU);
			break;
		}
		
		
		// The closing element's size depends on the magnification and nucleus size chosen in the
		// constructor.
		BufferedImage imcl = this.close.Filter(imbin, this.clopse, nbCPU);
		
		// The opening uses a fixed size-1 element, whatever the magnification.
		StructuringElement se = new StructuringElement(new Object[]{1, StructuringElement.HEXAGON});
		BufferedImage imop = this.open.Filter(imcl, se, nbCPU);
		
		
		// small holes.
		//
		this.fh.Fill(imop, this.ufccl, FillHoles, true, imop);
		
		ImageIO.Write(imop, resultfile.getAbsolutePath() + "/Segmentation - " + markername + "+.png", ImageIO.PNG);
		
		
		// The flat indexing assumes imop is a ushort buffer with one sample per pixel and srccolor
		// is a byte buffer with three interleaved samples per pixel; any other layout fails the
		// cast or walks the wrong offsets.
		short[] sbop = ((DataBufferUShort) imop.getRaster().getDataBuffer()).getData();
		byte[] bbcolor = ((DataBufferByte) srccolor.getRaster().getDataBuffer()).getData();
		
		int pos=0, poscol = 0;
		for(int y=0; y<height; y++)
		{
			// pos steps by 1 and poscol by 3, so poscol stays 3 * pos; for example, pixel (x=2,
			// y=1) in a 10-pixel-wide image gives pos 12 and poscol 36.
			for(int x=0; x<width; x++, pos++, poscol+=3)
			{
				// The ROI is read with getSample(x, y, 0), so only its first band counts; pixels
				// whose value is 255, 200 or 100 are recoloured and every other value leaves the
				// DAPI colour untouched.
				switch(roi.getRaster().getSample(x, y, 0))
				{
				// Inside 255 or 200 regions a positive marker pixel keeps only the band at poscol
				// + 2, and a negative one keeps only the band at poscol.
				case 255:
				case 200:
					if(sbop[pos] != 0)
					{
						bbcolor[poscol + 1] = 0;
						bbcolor[poscol] = 0;
					}
					else
					{
						bbcolor[poscol + 2] = 0;
						bbcolor[poscol + 1] = 0;
					}
					break;
					
				// Inside 100 regions only one band is cleared, so those pixels keep two bands
				// instead of one.
				case 100:
					if(sbop[pos] != 0) bbcolor[poscol + 1] = 0;
					else bbcolor[poscol + 2] = 0;
					break;
				}
			}
		}
		
		
		sbop = null;
		bbcolor = null;
		
		ImageIO.Write(srccolor, resultfile.getAbsolutePath() + "/Segmentation Nuclei - " + markername + "+.png", ImageIO.PNG);
		
		imcl = this.allocator.Release(imcl);
		imop = this.allocator.Release(imop);
		imbin = this.allocator.Release(imbin);
		marker = null;
		
	}
	
	
	
	/**
	 * Find a threshold from the marker intensities inside the eroded reference image.
	 * 
	 * @param imfile Marker image path.
	 * @param tofind Marker nature to find. Example: _c1_, _c2_ or _c3_
	 * @param srctoreplace Nature (marker) of the source image.  Example: _c1_, _c2_ or _c3_
	 * @param imrefpath Reference image path.
	 * @param nbCPU Number of required CPU.
	 * @return The 95th rank of the values kept in the eroded reference image.
	 * @throws IOException 
	 */
	private int FindThreshold(File imfile, String tofind, String srctoreplace, String imrefpath, int nbCPU) throws IOException
	{
		// Read to segment.
		//
		BufferedImage source = ImageIO.Read(imfile.getAbsolutePath().replace(tofind, srctoreplace));
		BufferedImage channel;
		
		switch(source.getType())
		{
		case BufferedImage.TYPE_3BYTE_BGR:
			channel = ImageNew.Same(source, BufferedImage.TYPE_BYTE_GRAY);
			
			// Extract a non-black channel.
			//
			for(int c=0; c<source.getRaster().getNumBands(); c++)
			{
				ImageConverter.Channel(source, c, channel);
				if(!ImageTools.isBlack(channel)) break;
			}
			
			source = ImageConverter.GrayToUShort(channel, true);
			channel = null;
			break;
			
		case BufferedImage.TYPE_USHORT_GRAY:
			break;
		
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
		
		
		// Read reference image.
		//
		BufferedImage reference = ImageIO.Read(imrefpath);
		BufferedImage imero = this.erode.Filter(reference, this.hex5se, nbCPU);
		
		BufferedImage imop = open.Filter(source, this.sq2se, nbCPU);
		BufferedImage imcl = close.Filter(imop, this.sq2se, nbCPU);
		
		// Marker intensities are kept only where the eroded reference is non-zero; the erosion
		// trims the borders of the reference regions.
		ImageComparator.Compare(imero, "!=", 0, imcl, 0, imero);
		
		IF.Ranks(imero, 0);
		
		
		imop = null;
		imcl = null;
		imero = null;
		reference = null;
		source = null;
		
		// The threshold is the 95th rank of the kept values, cast down to an int.
		return (int) IF.Rank95();
	}
	
	
	
	/**
	 * Select elongated nuclei.
	 * 
	 * @param srcrgb RGB image of processed nuclei.
	 * @param resfile Parent directory of the processed image.
	 * @throws IOException 
	 */
	private void FindElongatedNuclei(BufferedImage srcrgb, File resfile) throws IOException
	{
		BufferedImage basins = ImageIO.Read(resfile.getAbsolutePath() + "/Watershed - Basins.tif");

		switch(basins.getType())
		{
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
			basins = ImageConverter.RGBtoInt(basins);
			break;

		case BufferedImage.TYPE_BYTE_GRAY:
			basins = ImageConverter.ByteToInt(basins);
			break;
			
		case BufferedImage.TYPE_USHORT_GRAY:
			basins = ImageConverter.ShortToInt(basins);
			break;
		
		default:
			throw new IllegalArgumentException("Image type not supported. Must not occur!");
		}
		
		
		int width = basins.getWidth();
		int height = basins.getHeight();
		
		
		ufccl.Label(basins, 0, true);
		
		// Array of label values.
		//
		int[] labels = ufccl.Labels1D();
		
		
		// Labeled basins number.
		//
		int[] numbers = (int[]) ufccl.Colors();
		
		
		// Nuclei selection (elongated).
		//
		boolean[] elongated = new boolean[ufccl.ConnectedComponentsNumber() + 1];
		Arrays.fill(elongated, false);
		
		
		
		// Features extraction (Nuclear shapes + label number + elongated flag).
		//
		int[] types = new int[this.csi.Features().length + 2];
		// The shape features are typed 1 and the last two columns, label and flag, are typed 0.
		Arrays.fill(types, FichierTabule.DOUBLE);
		
		int penultimate = types.length - 2;
		
		types[types.length - 1] = FichierTabule.INTEGER;
		types[penultimate] = FichierTabule.INTEGER;
		
		FichierTabule results = new FichierTabule(ufccl.ConnectedComponentsNumber() + 1, types, "Results");
		
		String[] featurenames = this.csi.FeaturesNames();
		for(int column=0; column<featurenames.length; column++) results.setColumnName(column, featurenames[column]);
		results.setColumnName(featurenames.length, "Nucleus");
		results.setColumnName(featurenames.length + 1, "Elongated");
		
		
		featurenames = null;
		types = null;
		
		List<Integer>[] nuclei = this.FindNeighbors(ufccl.Labels1D(), width, height, ufccl.ConnectedComponentsNumber());
		
		double[] features;
		int nb;
		int f;
		
		Measures2D measures; 
		
		
		results.setExcluded(0, true);
		for(int n=1; n<nuclei.length; n++)
		{
			// Only basins that touch exactly one other basin, or none at all, are measured; others
			// stay excluded from the table.
			if(nuclei[n] != null && nuclei[n].size() != 1)
			{
				results.setExcluded(n, true);
				continue;
			}
			
			BufferedImage nucleus = ufccl.ExtractComponent(basins, n, 1, 0);
			// The extracted component is turned into a 0/255 mask before it is converted to bytes
			// for the measures.
			ImageComparator.Compare(nucleus, "==", 0, 0, 255, nucleus);
			nucleus = ImageConverter.IntToByte(nucleus);
			
			
			measures = new Measures2D(nucleus);
			
			measures.Basics(true, false);
			
			measures.DistanceMapAndDiskMax(this.dmse);
			
			measures.EuclidianDiameter();
			measures.EuclidianRadii();
			
			measures.GeodesicDiameter(this.dmse, false);
			
			
			// Indices computation.
			//
			this.csi.ComputeIndexes(measures);
			features = this.csi.Features();
			
			for(f=0; f<features.length; f++) results.setValue(n, f, features[f]);
			// The column after the features holds the basin's original value, taken from the
			// labeler's colour array.
			results.setValue(n, features.length, numbers[n]);
			
			
			
			
			// Selectors: elongated if more than three of the first six features are low.
			//
			nb = 0;
			if(features[0] < 0.25) ++nb;
			if(features[1] < 0.30) ++nb;
			if(features[2] < 0.35) ++nb;
			if(features[3] < 0.41) ++nb;
			if(features[4] < 0.36) ++nb;
			if(features[5] < 0.41) ++nb;
			
			// A nucleus is elongated when at least 4 of the 6 tests pass.
			if(3 < nb)
			{
				results.setValue(n, features.length + 1, 1);
				
				elongated[n] = true;
			}
			else results.setValue(n, features.length + 1, 0);
			
			measures.Kill();
			measures = null;
			features = null;
		}
		
		
		byte[] bb = ((DataBufferByte) srcrgb.getRaster().getDataBuffer()).getData();
		for(int y=0, pos=0, posrgb=0; y<height; y++)
		{
			for(int x=0; x<width; x++, ++pos, posrgb+=3)
			{
				// Pixels of elongated nuclei have their band at posrgb cleared; labels must be one
				// per pixel and in the same order as srcrgb.
				if(elongated[labels[pos]]) bb[posrgb] = 0;
			}
		}
		
		ImageIO.Write(srcrgb, resfile.getAbsolutePath() + "/Segmentation Stroma Cells.png", ImageIO.PNG);
		
		
		FichierTabule res = FichierTabuleTools.DeleteExcluded(results);
		res.Write(resfile.getAbsolutePath() + "/Features.txt", false);
		
		
		res.Kill();
		results.Kill();
		
		res = null;
		results = null;
	}
	
	
	
	/**
	 * Find neighbors of labels.
	 * 
	 * @param labels Label values, one per pixel.
	 * @param width Image width.
	 * @param height Image height.
	 * @param max Maximum label value.
	 * @return A list of values for each basin (value in range 0.. max).
	 */
	private List<Integer>[] FindNeighbors(int[] labels, int width, int height, int max)
	{
		// Each list keeps at most two distinct neighbours, which is enough to tell "one neighbour"
		// from "several"; a null entry means no neighbour was found.
		List<Integer>[] list = new List[max + 1];
		
		int label, neighbor;
		int w1 = width - 1;
		int h1 = height - 1;
		
		// The outermost rows and columns are skipped so that the four neighbour reads stay inside
		// the array.
		for(int y=1, x, pos; y<h1; y++)
		{
			pos = y * width + 1;
			for(x=1; x<w1; x++, pos++)
			{
				if(labels[pos] != 0)
				{
					label = labels[pos];
					neighbor = -1;
					// Only the first differing neighbour in left, right, up, down order is taken
					// per pixel; other neighbours are found at other pixels.
					if(0 < labels[pos - 1] && labels[pos - 1] != label) neighbor = labels[pos - 1];
					else if(0 < labels[pos + 1] && labels[pos + 1] != label) neighbor = labels[pos + 1];
					else if(0 < labels[pos - width] && labels[pos - width] != label) neighbor = labels[pos - width];
					else if(0 < labels[pos + width] && labels[pos + width] != label) neighbor = labels[pos + width];
					
					if(neighbor != -1)
					{
						if(list[label] == null)
						{
							list[label] = new ArrayList<Integer>(2);
							list[label].add(neighbor);
						}
						else if(list[label].size() == 1 && list[label].get(0) != neighbor)
						{
							list[label].add(neighbor);
						}
					}
				}
			}
		}
		return list;
	}
}
