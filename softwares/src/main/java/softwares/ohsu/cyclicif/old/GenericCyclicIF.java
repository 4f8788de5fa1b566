/*
 * Turns the per-scene images of a multi-round staining experiment into nucleus segmentations and
 * per-object marker tables, passing results between stages through image files named "Scene <id> -
 * ..." in the output folder. Segment z-projects DAPI, builds a nuclei mask, thresholds the
 * segmentation markers, segments big and small nuclei inside marker-positive areas, then splits
 * and merges them into one labelled basins image. FeaturesExtraction and FindThresholds read those
 * files back and write tables. Each entry point first loads RoundsCyclesTable.txt into rclist, and
 * all methods share the ccl labeller, whose state each Label or ImportLabels call replaces, so
 * call order matters.
 */
package softwares.ohsu.cyclicif.old;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import displays.Colors;
import displays.Display;

import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Scanner;

import lists.ListIO;
import lists.ListTools;

import measures.BasicMeasures;
import measures.Measures2D;
import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;

import morphology.Dilate;
import morphology.StructuringElement;
import morphology.filters.AreaOpening;
import morphology.gradients.GradientDE;
import morphology.segmentation.Skiz;
import morphology.segmentation.watershed.Watershed;

import processing.filters.ContrastEqualizer;
import processing.filters.DynamicExpansion;
import processing.filters.gradients.Sobel;
import processing.thresholding.Binary;
import processing.thresholding.Entropy;
import processing.thresholding.Huang;
import processing.thresholding.ImageThresholder;
import processing.thresholding.Li;
import processing.thresholding.Otsu;
import processing.thresholding.Renyi;
import processing.thresholding.TriangleThresholding;
import processing.zprojection.ZProjectionCMM;

import segmentation.cells.DapiMM;

import stacks.StackIO;

import utils.LogFile;
import utils.memory.Allocator;

/**
 * All methods share one ccl labeller, one set of crop fields and one rclist, so calls on one
 * instance must run one after another; each method's result depends on these having been set by
 * the calls made before it.
 */
public class GenericCyclicIF
{
	/**
	 * Images handed to Release are replaced by its return value, and ClearAll is called between
	 * stages so large buffers from one step do not pile up across the markers and scenes of a run.
	 */
	private Allocator allocator = Allocator.Instance();
	
	/**
	 * One row of RoundsCyclesTable.txt. The constructor brings type to one capitalised spelling so
	 * the string switch in FeaturesExtraction can match it exactly; any other type throws, which
	 * aborts the table load at that line.
	 */
	private class RoundCycle
	{
		public final String marker;
		public final String round;
		public final String cycle;
		public final int minthreshold;
		public final int maxthreshold;
		public final int exposurebaseline;
		public final int exposure;
		public final String type;
		
		public RoundCycle(String marker, String round, String cycle, int minthreshold, int maxthreshold, int exposurebaseline, int exposure, String type)
		{
			this.marker = marker;
			this.round = round;
			this.cycle = cycle;
			this.minthreshold = minthreshold;
			this.maxthreshold = maxthreshold;
			this.exposurebaseline = exposurebaseline;
			this.exposure = exposure;
			// Lower-casing makes the match ignore case, so "NUCLEUS", "nucleus" and "Nucleus" all
			// store "Nucleus".
			switch (type.toLowerCase())
			{
				case "ring":
				{
					this.type = "Ring";
					break;
				}
				case "cell":
				{
					this.type = "Cell";
					break;
				}
				case "nucleus":
				{
					this.type = "Nucleus";
					break;
				}
				case "all":
				{
					this.type = "All";
					break;
				}
				case "everything":
				{
					this.type = "Everything";
					break;
				}
				default:
					throw new IllegalArgumentException("Unknown type: '" + type + "'.");
			}
		}
	}
	
	
	/**
	 * Filled in file order by LoadRoundsCyclesTable and cleared on each load. FindMarker returns
	 * the first row whose marker matches, so with duplicate markers the earlier line wins;
	 * FeaturesExtraction also uses rclist.get(0) for its DAPI table, which fails when the table is
	 * empty.
	 */
	private List<RoundCycle> rclist = new LinkedList<RoundCycle>();
	
	/**
	 * Only 20 gets past the constructor, so every instance holds 20.
	 */
	private final int Magnification;
	public Display display = null;

	// Module objects
	private ContrastEqualizer equalizer = new ContrastEqualizer();
	/**
	 * Two DapiMM segmenters built with the same magnification and a false/true flag; SegmentNuclei
	 * picks dapismall for the small-nuclei pass and dapi for the big one.
	 */
	private final DapiMM dapi, dapismall;
	private DynamicExpansion dynexp = new DynamicExpansion();
	private FillHole fh = new FillHole();
	private GradientDE gradde = new GradientDE();
	private Skiz skiz = new Skiz();
	private Sobel sobel = new Sobel();
	private UnionFindCcl ccl = new UnionFindCcl();
	private Watershed watershed = new Watershed();
	private ZProjectionCMM zp = new ZProjectionCMM();
	/**
	 * The constructor fills all four slots, in the order Li, Huang, Otsu, Triangle.
	 */
	private ImageThresholder[] thresholders = new ImageThresholder[4];
	
	// Structuring elements
	private StructuringElement sedisk1 = new StructuringElement(new Object[] {1, StructuringElement.DISK}), sedisk2 = new StructuringElement(new Object[] {2, StructuringElement.DISK}), sedisk11 = new StructuringElement(new Object[] {11, StructuringElement.DISK});
	/**
	 * Built once and reused for every scene. sedisk2 dilates the nuclei mask in FindMask, sedisk11
	 * grows marker-positive areas before nuclei segmentation, and FindCropSize tries sehex113,
	 * sehex53, sehex31 and sehex17 in that order.
	 */
	private StructuringElement sehex1 = new StructuringElement(new Object[] {1, StructuringElement.HEXAGON}), sehex17 = new StructuringElement(new Object[] {17, StructuringElement.HEXAGON}), sehex31 = new StructuringElement(new Object[] {31, StructuringElement.HEXAGON}), sehex53 = new StructuringElement(new Object[] {53, StructuringElement.HEXAGON}), sehex113 = new StructuringElement(new Object[] {113, StructuringElement.HEXAGON});
	private StructuringElement sem3 = new StructuringElement(new Object[] {3, (-5*3)});
	
	// Module parameters A
	private AreaOpening ao = new AreaOpening();
	private Binary binary = new Binary();
	private Dilate dilate = new Dilate();
	private Huang huang = new Huang();
	private Li li = new Li();
	private Otsu otsu = new Otsu();
	private Renyi renyi = new Renyi();
	
	// Arrays
	private final ArrayFeatures AF = new ArrayFeatures();
	
	// Images
	private final ImageFeatures IF = new ImageFeatures();
	
	/**
	 * Only a magnification of 20 is accepted; any other value throws before the final fields are
	 * set, so no half-built instance escapes.
	 */
	public GenericCyclicIF(int Magnification)
	{
		switch (Magnification)
		{
			case 20:
			{
				this.Magnification = Magnification;
				dapi = new DapiMM(Magnification, false);
				dapismall = new DapiMM(Magnification, true);
				thresholders[0] = new Li();
				thresholders[1] = new Huang();
				thresholders[2] = new Otsu();
				thresholders[3] = new TriangleThresholding();
				break;
			}
			default:
				throw new IllegalArgumentException("Magnification not supported (yet).");
		}
	}
	
	// Module parameters B
	public final int TMA = -1, CROPS = -2;
	/**
	 * TMA and CROPS are the only codes FindMask handles. Experiment starts at 0, which matches
	 * neither, so Segment fails in FindMask for every scene until the caller sets Experiment to
	 * one of them.
	 */
	public int Experiment = 0;
	
	/**
	 * These flags switch whole stages of Segment on or off. autocrop is computed once, when the
	 * object is built and Experiment is still 0, so it starts false and later changes to
	 * Experiment do not change it.
	 */
	public boolean	improvedapi = true,
					masksegment = true,
					markersegment = true,
					nucleisegment = true,
					cellsegment = true,
					freememory = true,
					easymarkers = true,
					autocrop = Experiment == TMA;
	
	private LogFile log = new LogFile();
	
	/**
	 * An empty string processes every scene. Otherwise scenes are skipped until one equals it
	 * ignoring case; that scene and every later one are then processed. With SingleWork set,
	 * Segment stops after the first scene that reaches the end of its body.
	 */
	public String Segment_WaitForScene = "";
	public boolean SingleWork = false;
	
	/**
	 * Needs RoundsCyclesTable.txt and the stack images in inputdir. For each scene it reads the
	 * z-projection, finds the nuclei mask and crop, thresholds the markers into per-marker and
	 * unstained PNGs, segments big and small nuclei, splits them by marker and merges them into
	 * "Nuclei Segmentation Basins.tif". keepworking stops the later stages of a scene once one
	 * fails, and per-scene catches log the failure and move on. When improvedapi is false, the
	 * ZProjectionDAPI.png files must already exist in outputdir.
	 */
	public void Segment(String inputdir, String outputdir, int nbCPU) throws Exception
	{
		log.StartNewLog(this, "./");
		
		System.out.println("\n\nProcessing '" + inputdir + "':");
		List<String> scenes = FindScenes(inputdir);//Find all the scenes
		System.out.print(scenes.size() + " scene(s) found: ");
		ListIO.Display(scenes, " ");
		
		LoadRoundsCyclesTable(inputdir);
		
		// CheckUsefulMarkersList drops names missing from the table, so the FindMarker calls below
		// never get null for these lists. "Unstained" is appended for the split and merge steps
		// because the marker loop writes an "Unstained Segmentation.png" for each scene.
		List<String> SegmentationMarkers = new ArrayList<String>(Arrays.asList(new String[] {"Ecad", "CD44", "CD45", "CK5", "CK7", "CK14", "CK19"}));
		CheckUsefulMarkersList(SegmentationMarkers);
		ListIO.Display(SegmentationMarkers, "Markers used for segmentation", " ");
		List<String> SegmentationMarkers2 = new ArrayList<String>(SegmentationMarkers);
		SegmentationMarkers2.add("Unstained");
		
		// This list lacks CD44, which goes through the small-nuclei pass instead, so the BigNuclei
		// split never assigns basins to CD44.
		List<String> NormalNucleiMarkers = new ArrayList<String>(Arrays.asList(new String[] {"Ecad", "CD45", "CK5", "CK7", "CK14", "CK19"}));
		CheckUsefulMarkersList(NormalNucleiMarkers);
		List<String> NormalNucleiMarkers2 = new ArrayList<String>(NormalNucleiMarkers);
		NormalNucleiMarkers2.add("Unstained");
		
		// If CD44 is not in the table this list ends up empty, smallmask stays black, and the
		// empty SmallNuclei files are written instead.
		List<String> SmallNucleiMarkers = new ArrayList<String>(Arrays.asList(new String[] {"CD44"}));
		CheckUsefulMarkersList(SmallNucleiMarkers);
		
		File out = new File(outputdir);
		if (!out.exists())
			out.mkdirs();
		
		if (improvedapi)
			ImprovedDAPI(inputdir, scenes, outputdir);
		
		// work stays false until the scene named in Segment_WaitForScene is met, so scenes before
		// it are skipped by the continue below.
		boolean work = Segment_WaitForScene.isEmpty();
		String scene = null;
		Iterator<String> iter = scenes.iterator();
		while (iter.hasNext())
			try
			{
				boolean keepworking = true;
				scene = iter.next();
				if (!work)
				{
					if (scene.equalsIgnoreCase(Segment_WaitForScene))
						work = true;
					else
						continue;
				}
				
				// Written by ImprovedDAPI into outputdir, not read from inputdir.
				BufferedImage imdapi = ImageIO.Read(outputdir + "/Scene " + scene + " - ZProjectionDAPI.png");
				
				// Each stage ANDs its result into keepworking, so an empty nuclei mask or a failed
				// crop search skips every later step of this scene. With masksegment off,
				// FindCropSize still needs the mask PNG from an earlier run.
				if (masksegment)
					keepworking &= FindMask(imdapi, outputdir, scene, nbCPU);
				if (keepworking) keepworking &= FindCropSize(outputdir, scene, nbCPU);
				
				// unstained starts with every pixel at 65535 and each marker segmentation is
				// compared into it in place; after the loop it is saved as "Unstained
				// Segmentation.png" and read back later like any other marker.
				BufferedImage unstained = ImageNew.Same(imdapi);
				ImageOperations.Fill(unstained, 65535);
				// Runs only after FindCropSize has set the crop fields for this scene, so the
				// border bands match this scene's mask.
				if (keepworking) AutoCrop(unstained);
				
				// Markers
				if (keepworking && markersegment)
					try
					{
						Iterator<String> markers = SegmentationMarkers.iterator();
						while (markers.hasNext())
						{
							String markername = markers.next();
							RoundCycle rc = FindMarker(markername);
							BufferedImage immarker = LoadImage(inputdir, scene, rc.round, rc.cycle);
							// MarkersEasySegmentation also writes the cropped marker image and its
							// "<marker> Segmentation.png", which the nuclei stage reads back from
							// disk.
							BufferedImage segmentedmarker = MarkersEasySegmentation(immarker, markername, outputdir, scene, nbCPU);
							ImageComparator.Compare(segmentedmarker, "==", 0, unstained, 0, unstained);
							segmentedmarker = allocator.Release(segmentedmarker);
							immarker = null;
							markername = null;
							rc = null;
						}
						markers = null;
						
						if (freememory)
							allocator.ClearAll(true);
						
						ImageIO.Write(ImageConverter.UShortGrayToBinary(unstained), outputdir + "/Scene " + scene + " - Unstained Segmentation.png", ImageIO.PNG);
						unstained = allocator.Release(unstained);
						
						allocator.ClearAll(true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						log.addNewException(e);
						log.addComment("Cannot find/process marker image for scene " + scene);
						keepworking = false;
					}
				
				// Works only from files written above: the nuclei mask, the unstained segmentation
				// and each marker segmentation, so this stage can also be rerun with markersegment
				// off.
				if (keepworking && nucleisegment)
					try
					{
						BufferedImage mask = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei Safety Mask.png"));//dilated
						BufferedImage uns = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir + "/Scene " + scene + " - Unstained Segmentation.png"));
						
						Iterator<String> segmarkers = SegmentationMarkers.iterator();
						while (segmarkers.hasNext())
						{
							String markername = segmarkers.next();
							BufferedImage image = ImageIO.Read(outputdir + "/Scene " + scene + " - " + markername + " Segmentation.png");
							BufferedImage immarker = ImageConverter.BinaryToUShortGray(image);
							// uns is combined in place with every segmentation marker, including
							// CD44, before being grown by sedisk11.
							ImageComparator.Compare(uns, "!=", 0, uns, immarker, uns);
							immarker = allocator.Release(immarker);
							image = null;
							markername = null;
						}
						segmarkers = null;
						
						BufferedImage maskdil = dilate.Filter(uns, sedisk11, nbCPU);
						// The dilated marker area is combined with the nuclei mask, and the result
						// (held in maskdil) is the region handed to the BigNuclei segmentation.
						ImageComparator.Compare(mask, "<", maskdil, mask, maskdil, maskdil);
						// SegmentNuclei renames the segmenter's output files to "Nuclei BigNuclei+
						// ...", which the empty-SmallNuclei branch and SplitSegmentations read.
						SegmentNuclei(imdapi, maskdil, false, scene, "BigNuclei", outputdir, nbCPU);
						
						maskdil = allocator.Release(maskdil);
						allocator.ClearAll(true);
						
						BufferedImage smallmask = ImageNew.Same(uns);
						
						Iterator<String> smallmarkers = SmallNucleiMarkers.iterator();
						while (smallmarkers.hasNext())
						{
							String markername = smallmarkers.next();
							BufferedImage image = ImageIO.Read(outputdir + "/Scene " + scene + " - " + markername + " Segmentation.png");
							BufferedImage immarker = ImageConverter.BinaryToUShortGray(image);
							ImageComparator.Compare(smallmask, "!=", 0, smallmask, immarker, smallmask);
							immarker = allocator.Release(immarker);
							image = null;
							markername = null;
						}
						smallmarkers = null;
						
						// SmallNuclei is only segmented when at least one small-nucleus marker has
						// positive pixels. Otherwise empty SmallNuclei basins and ROI files are
						// written for this scene.
						if (!ImageTools.isBlack(smallmask))
						{
							maskdil = dilate.Filter(smallmask, sedisk11, nbCPU);
							ImageComparator.Compare(mask, "<", maskdil, mask, maskdil, maskdil);
							SegmentNuclei(imdapi, maskdil, true, scene, "SmallNuclei", outputdir, nbCPU);
							maskdil = allocator.Release(maskdil);
						}
						else
						{
							// The BigNuclei files are read only to get images of the right size
							// and type; after filling with 0 they are saved under the SmallNuclei
							// names so SplitSegmentations finds them and takes its no-component
							// branch.
							BufferedImage emptybasins = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei BigNuclei+ Basins.tif");
							BufferedImage emptyroi = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei BigNuclei+ ROI.png");
							ImageOperations.Fill(emptybasins, 0);
							ImageOperations.Fill(emptyroi, 0);
							ImageIO.Write(emptybasins, outputdir + "/Scene " + scene + " - Nuclei SmallNuclei+ Basins.tif", ImageIO.TIF);
							ImageIO.Write(emptyroi, outputdir + "/Scene " + scene + " - Nuclei SmallNuclei+ ROI.png", ImageIO.PNG);
							emptybasins = null;
							emptyroi = null;
						}
						
						smallmask = allocator.Release(smallmask);
						mask = allocator.Release(mask);
						uns = allocator.Release(uns);
						allocator.ClearAll(true);
						
						// Each split reads its Key files and deletes them when done, so these two
						// calls must come after both SegmentNuclei passes and before the merge.
						SplitSegmentations(outputdir, scene, NormalNucleiMarkers2, "BigNuclei");
						SplitSegmentations(outputdir, scene, SmallNucleiMarkers, "SmallNuclei");
						allocator.ClearAll(true);
						
						// The merge reads one "+ Basins.tif" and "+ ROI.png" per marker in
						// SegmentationMarkers2 order, and the first marker's files form the base
						// the others are folded into.
						MergeSegmentations(outputdir, scene, SegmentationMarkers2);
						allocator.ClearAll(true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						log.addNewException(e);
						log.addComment("Cannot segment nuclei for scene " + scene);
						keepworking = false;
					}
				
				if (keepworking && cellsegment)
					try
					{
						SegmentCells(inputdir, outputdir, scene, nbCPU);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						log.addNewException(e);
						log.addComment("Cannot segment cells for scene " + scene);
						keepworking = false;
					}
				
				scene = null;
				// Leaves the loop after the first scene that got this far, including scenes whose
				// stages failed and were caught above.
				if (SingleWork)
					break;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot segment scene " + scene);
			}
			catch (Error e)
			{
				e.printStackTrace();
				log.addNewError(e);
				log.addComment("Cannot segment scene " + scene);
			}
		iter = null;
		
		log.Stop();
	}
	
	/**
	 * Runs the DapiMM segmenter with fixed options and only the mask, a segmenter parameter of 60
	 * for small or 120 for big nuclei, and the output folder changing. The segmenter writes fixed
	 * file names without the scene, so Rename must move them before the next pass or they would be
	 * overwritten.
	 */
	private void SegmentNuclei(BufferedImage nuclei, BufferedImage mask, boolean small, String scene, String name, String output, int nbCPU) throws IOException, InterruptedException
	{
		boolean
			dirtybackground = false,
			equalize = false,
			fillholes = true, DeleteOnTop = true;
		int simplifytexture = 2;
		
		boolean roi100saver = false;
		if (small)
			dapismall.Segmentation
			(
				nuclei, dirtybackground, simplifytexture, equalize, fillholes, DeleteOnTop, roi100saver,
				mask, 60, output, nbCPU
			);
		else
			dapi.Segmentation
			(
				nuclei, dirtybackground, simplifytexture, equalize, fillholes, DeleteOnTop, roi100saver,
				mask, 120, output, nbCPU
			);
		
		Rename(scene, name, output);
	}
	
	/**
	 * Equalises the DAPI projection with CLAHE on an 8-bit copy, thresholds it, cleans the binary
	 * image and writes it as the nuclei mask PNG. Returns false, after logging, when the mask has
	 * no foreground; the file is written in both cases so later reads find it.
	 */
	private boolean FindMask(BufferedImage dapi, String outputdir, String scene, int nbCPU) throws IOException
	{
		// ContrastEqualize
		BufferedImage gray = ImageConverter.UShortGrayToGray(dapi, true);
		// The equalised image is converted back to 16 bits and saved as "ZProjectionDAPI CE.png";
		// only this converted copy is thresholded below.
		BufferedImage equal = equalizer.Filter(gray, ContrastEqualizer.Equalization.CLAHE, nbCPU);
		BufferedImage dapimp = ImageConverter.GrayToUShort(equal, true);
		ImageIO.Write(dapimp, outputdir + "/Scene " + scene + " - ZProjectionDAPI CE.png", ImageIO.PNG);
		gray = allocator.Release(gray);
		equal = allocator.Release(equal);
		
		BufferedImage bin = ImageNew.Same(dapimp);
		// Each Filter call writes into bin, which the later steps overwrite, so these calls are
		// run only to make getThreshold(0) return the four automatic thresholds.
		huang.Filter(dapimp, bin, nbCPU);
		li.Filter(dapimp, bin, nbCPU);
		otsu.Filter(dapimp, bin, nbCPU);
		renyi.Filter(dapimp, bin, nbCPU);
		int[] thres = {huang.getThreshold(0), li.getThreshold(0), otsu.getThreshold(0), renyi.getThreshold(0)};
		// After sorting, thres[0] is the lowest. CROPS uses it; TMA uses (3 * (middle two)) >> 2,
		// three quarters of their sum. With thresholds 100, 200, 300 and 400 this gives (3 * 500)
		// >> 2 = 1500 >> 2 = 375.
		Arrays.sort(thres);
		switch (Experiment)
		{
			case CROPS:
				binary.Filter(dapimp, thres[0], bin, nbCPU);
				break;
			case TMA:
				binary.Filter(dapimp, (3 * (thres[1] + thres[2])) >> 2, bin, nbCPU);
				break;
			default:
				throw new IllegalStateException("Experiment not supported or not defined.");
		}
		
		dapimp = allocator.Release(dapimp);
		
		// Area opening with 250 gives binao, dilation by sedisk2 writes into bin, and hole filling
		// with 750 writes the final mask back into binao, so bin is free to release afterwards.
		BufferedImage binao = ao.Filter(bin, 250, true);
		dilate.Filter(binao, sedisk2, bin, nbCPU);
		fh.Fill(bin, ccl, 750, true, binao);
		bin = allocator.Release(bin);
		
		ImageIO.Write(ImageConverter.UShortGrayToBinary(binao), outputdir + "/Scene " + scene + " - Nuclei Safety Mask.png", ImageIO.PNG);
		if (ImageTools.isBlack(binao))
		{
			binao = allocator.Release(binao);
			log.addComment("No nuclei found (empty mask) in scene " + scene);
			return false;
		}
		
		binao = allocator.Release(binao);
		return true;
	}
	
	/**
	 * Gives each nucleus of the Key segmentation to the marker whose segmentation covers more than
	 * half of it, and writes per-marker basins, colour and ROI files. Nuclei at or below one half
	 * for their best marker appear in no marker file. The Key files are deleted at the end, so
	 * this runs once per Key and scene.
	 */
	public void SplitSegmentations(String outputdir, String scene, List<String> markers, String Key) throws IOException
	{
		// Import IDs
		BufferedImage basins = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei " + Key + "+ Basins.tif");
		// ibbasins is the raster of basins itself, so the copy of the labels into it below changes
		// basins in place.
		int[] ibbasins = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
		ccl.Label(basins, 0, true);
		int[] labels = ccl.Labels1D();
		int[] sizes = ccl.Sizes();
		ccl.ComputeBoundingBoxes();
		
		// Import ROI
		BufferedImage roi = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei " + Key + "+ ROI.png");
		
		// With no nuclei, every marker still gets zero-filled basins, segmentation and ROI files,
		// so MergeSegmentations can read all of them.
		if (ccl.ConnectedComponentsNumber() == 0)
		{
			ImageOperations.Fill(basins, 0);
			ImageOperations.Fill(roi, 0);
			int i;
			for (i = 0; i < markers.size(); i++)
			{
				String name = markers.get(i);
				ImageIO.Write(basins, outputdir + "/Scene " + scene + " - Nuclei " + name + "+ Basins.tif", ImageIO.TIF);
				ImageIO.Write(roi, outputdir + "/Scene " + scene + " - Nuclei " + name + "+ Segmentation.png", ImageIO.PNG);
				ImageIO.Write(roi, outputdir + "/Scene " + scene + " - Nuclei " + name + "+ ROI.png", ImageIO.PNG);
				name = null;
			}
			roi = null;
			basins = null;
			
			return;
		}
		
		// Import segmentations
		int
			i, j,
			width = basins.getWidth(), length = ibbasins.length,
			minx, maxx, miny, maxy,
			p, q,
			index;
		// The files read here are those written by MarkersEasySegmentation, or the unstained
		// segmentation, for each name in markers.
		BufferedImage[] immarkers = new BufferedImage[markers.size()];
		byte[][] bbim = new byte[markers.size()][];
		for (i = 0; i < markers.size(); i++)//Careful, should be in segmentation order rather than alphabetical order
		{
			immarkers[i] = ImageConverter.BinaryToGray(ImageIO.Read(outputdir + "/Scene " + scene + " - " + markers.get(i) + " Segmentation.png"));
			bbim[i] = ((DataBufferByte)immarkers[i].getRaster().getDataBuffer()).getData();
		}
		
		// Compute the overlap map
		System.arraycopy(ccl.Labels1D(), 0, ibbasins, 0, length);
		// One row per label plus row 0, so a label indexes its row directly; row 0 stays unused
		// because only pixels with a label above 0 are counted.
		int[][] overlaps = new int[ccl.ConnectedComponentsNumber() + 1][markers.size()];
		for (p = 0; p < labels.length; p++)
			if (0 < labels[p])
			{
				i = ibbasins[p];
				for (q = 0; q < markers.size(); q++)
					if (0 != bbim[q][p])
						overlaps[i][q]++;
			}
		Arrays.fill(immarkers, null);
		Arrays.fill(bbim, null);
		
		// Initialize results
		BufferedImage imdapi = ImageIO.Read(outputdir + "/Scene " + scene + " - ZProjectionDAPI.png");
		// Each marker gets its own colour copy of the DAPI projection and blank basins and ROI
		// images of the Key's size and type.
		BufferedImage[] dapis = new BufferedImage[markers.size()], bass = new BufferedImage[markers.size()], rois = new BufferedImage[markers.size()];
		for (i = 0; i < markers.size(); i++)
		{
			dapis[i] = ImageConverter.GrayToColor(imdapi);
			bass[i] = ImageNew.Same(basins);
			rois[i] = ImageNew.Same(roi);
		}
		byte[] bbro;
		int[] ibbas;
		
		// Paint the basins to the right color
		for (i = 1; i < (ccl.ConnectedComponentsNumber() + 1); i++)
		{
			index = AF.MaximumIndex(overlaps[i]);//Affectation to the marker with the largest overlap with basin i
			// For a nucleus of 40 pixels with overlaps {10, 25, 5}, marker 1 wins with 25 / 40 =
			// 0.625. With {20, 20, 0} the best ratio is 20 / 40 = 0.5, not above 0.5, so the
			// nucleus goes nowhere.
			if (0.5 < ((double)overlaps[i][index]) / sizes[i])//Overlap with most positive marker above 50%
			{
				bbro = ((DataBufferByte)rois[index].getRaster().getDataBuffer()).getData();
				ibbas = ((DataBufferInt)bass[index].getRaster().getDataBuffer()).getData();
				minx = ccl.minx()[i];
				miny = ccl.miny()[i];
				maxx = ccl.maxx()[i];
				maxy = ccl.maxy()[i];
				// Only the nucleus's bounding box is scanned, and labels[p] == i keeps other
				// nuclei inside the box out; writing -1 stores 255 in the byte ROI.
				for (j = miny; j <= maxy; j++)
					for (q = minx, p = q + j * width; q <= maxx; p++, q++)
						if (labels[p] == i)
						{
							ibbas[p] = i;
							bbro[p] = -1;
						}
			}
		}
		
		// Undrawn basins are lost in negative wilderness...
		for (i = 0; i < markers.size(); i++)
		{
			// Each marker's ROI is compared against the Key ROI at the value 200 before writing,
			// and bass[i] is relabelled with the new labels copied into its raster, so each marker
			// file gets its own numbering rather than the Key's.
			ImageComparator.Compare(roi, "!=", 200, rois[i], 200, rois[i]);
			ccl.Label(bass[i], 0, true);
			System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)bass[i].getRaster().getDataBuffer()).getData(), 0, length);
			DapiMM.Paint(bass[i], rois[i], dapis[i]);
			String name = markers.get(i);
			ImageIO.Write(bass[i], outputdir + "/Scene " + scene + " - Nuclei " + name + "+ Basins.tif", ImageIO.TIF);
			ImageIO.Write(dapis[i], outputdir + "/Scene " + scene + " - Nuclei " + name + "+ Segmentation.png", ImageIO.PNG);
			ImageIO.Write(rois[i], outputdir + "/Scene " + scene + " - Nuclei " + name + "+ ROI.png", ImageIO.PNG);
		}
		
		overlaps = null;
		roi = null;
		imdapi = null;
		ibbasins = null;
		basins = null;
		Arrays.fill(dapis, null);
		Arrays.fill(bass, null);
		Arrays.fill(rois, null);
		
		// The Key files are removed only after every marker file is written, so a failure above
		// leaves them on disk.
		File file = new File(outputdir + "/Scene " + scene + " - Nuclei " + Key + "+ Basins.tif");
		file.delete();
		file = new File(outputdir + "/Scene " + scene + " - Nuclei " + Key + "+ ROI.png");
		file.delete();
		file = new File(outputdir + "/Scene " + scene + " - Nuclei " + Key + "+ Segmentation.png");
		file.delete();
	}
	
	/**
	 * Starts from the first marker's basins and ROI, folds each later marker into them with
	 * SortLabeling, then runs the DapiMM clean-up, merges small components with 89 as parameter
	 * and writes the final labelled basins and a colour overlay. Each marker's files are deleted
	 * once read, so merging twice fails; an empty list throws at get(0).
	 */
	public void MergeSegmentations(String outputdir, String scene, List<String> markers) throws IOException
	{
		// Results initializations
		String marker = markers.get(0);
		BufferedImage
			basins = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ Basins.tif"),
			roi = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ ROI.png");
		// The first marker's images are already in memory, so its files can go before the loop.
		Delete(outputdir, scene, marker);
		
		// Merging loop
		for (int i = 1; i < markers.size(); i++)
		{
			marker = markers.get(i);
			SortLabeling(outputdir, scene, marker, basins, roi);
			allocator.ClearAll(true);
			Delete(outputdir, scene, marker);
		}
		
		// Delete the intruders!
		dapi.DeleteOnTop(basins);
		// Relabelling after DeleteOnTop gives MergeSmallCCs fresh sizes; the merged labels are
		// copied back into the raster and labelled once more so the saved basins carry labels
		// recomputed after the merge.
		ccl.Label(basins, 0, true);
		dapi.MergeSmallCCs(ccl, 89);
		System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), 0, ccl.Labels1D().length);
		ccl.Label(basins, 0, true);
		
		// Results
		System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), 0, ccl.Labels1D().length);
		ImageIO.Write(basins, outputdir + "/Scene " + scene + " - Nuclei Segmentation Basins.tif", ImageIO.TIF);
		BufferedImage
			nuclei = ImageIO.Read(outputdir + "/Scene " + scene + " - ZProjectionDAPI.png"),
			rgb = ImageConverter.GrayToColor(nuclei);
		DapiMM.Paint(basins, roi, rgb);
		// ImageIO.tag is a static setting, set to 1 only around this write and reset right after,
		// so other writes in the run use 0.
		ImageIO.tag = 1;
		ImageIO.Write(rgb, outputdir + "/Scene " + scene + " - Nuclei Segmentation Full Color.png", ImageIO.PNG);
		ImageIO.tag = 0;
		basins = null;
		roi = null;
		nuclei = null;
		rgb = allocator.Release(rgb);
		
		allocator.ClearAll(true);
	}
	
	/**
	 * Folds one marker's basins into result and resroi in place. Each new basin that overlaps
	 * existing nuclei joins the one it shares the largest fraction of its own area with when that
	 * fraction is above 0.35, or becomes a new nucleus when it is below; basins touching no
	 * nucleus are added with fresh labels. Pixels already at 255 in resroi are never repainted, so
	 * nuclei merged earlier keep their pixels.
	 */
	private void SortLabeling(String outputdir, String scene, String marker, BufferedImage result, BufferedImage resroi) throws IOException
	{
		int width = result.getWidth();
		
		// Import ROIs (1 byte grays)
		BufferedImage roi = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ ROI.png");
		byte[] bbroi = ((DataBufferByte)roi.getRaster().getDataBuffer()).getData();
		
		// Import basins
		BufferedImage basins = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ Basins.tif");
		// Whatever type the TIF was saved as, basins ends up with an int buffer so ibbas can be
		// read as label values. The TYPE_CUSTOM case tests the data type of result, not of basins.
		switch (basins.getType())
		{
			case BufferedImage.TYPE_CUSTOM:
			{
				switch (result.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
					break;
					default:
						throw new IllegalStateException("Unsupported basins format. Must not occur.");
				}
				break;
			}
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			{
				basins = ImageConverter.RGBtoInt(basins);
				break;
			}
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				basins = ImageConverter.ByteToInt(basins);
				break;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				basins = ImageConverter.ShortToInt(basins);
				break;
			}
			default:
				throw new IllegalStateException("Unsupported basins format. Must not occur.");
		}
		int[] ibbas = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
		
		// Create new images
		BufferedImage
			overlap = ImageNew.Same(basins, BufferedImage.TYPE_BYTE_GRAY),
			modif = ImageNew.Same(basins, BufferedImage.TYPE_BYTE_GRAY);
		byte[] bbover = ((DataBufferByte)overlap.getRaster().getDataBuffer()).getData(), bbmodif = ((DataBufferByte)modif.getRaster().getDataBuffer()).getData();
		
		// Import and handle result
		int[] ibres = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
		byte[] bbresroi = ((DataBufferByte)resroi.getRaster().getDataBuffer()).getData();
		int pos = 0;
		// overlap is 1 exactly where both the new basins and the current result have a label above
		// 0.
		for (pos = 0; pos < ibbas.length; pos++)
			bbover[pos] = (byte)((0 < ibbas[pos] ? 1 : 0) * (0 < ibres[pos] ? 1 : 0));
		
		// result is relabelled and the labels written into its raster, so ibres, reslabels and
		// reslut all use the same numbering; num starts at the size-array length and is the next
		// unused label.
		ccl.Label(result, 0, true);
		int[]
			ressizes = ccl.Sizes().clone(),
			reslabels = ccl.Labels1D().clone(),
			reslut = new int[ressizes.length];
		System.arraycopy(reslabels, 0, ibres, 0, ibres.length);
		int num = ressizes.length;
		
		// Handle basins
		ccl.Label(basins, 0, true);
		// The basin arrays are cloned because ccl is relabelled for the overlap image below and
		// would overwrite them.
		ccl.ComputeBoundingBoxes();
		int[]
			bassizes = ccl.Sizes().clone(),
			baslabels = ccl.Labels1D().clone(),
			baslut = new int[bassizes.length];
		int[]
			basminx = ccl.minx().clone(),
			basmaxx = ccl.maxx().clone(),
			basminy = ccl.miny().clone(),
			basmaxy = ccl.maxy().clone();
		
		// Without overlap pixels the resolving step is skipped and every basin later gets a fresh
		// label in the painting step.
		if (!ImageTools.isBlack(overlap))
		{
			// Handle overlap
			ccl.Label(overlap, 0, true);
			ccl.ComputeBoundingBoxes();
			int[] labels = ccl.Labels1D();
			int
				minx, miny, maxx, maxy,
				label, inx, iny, axx, axy,
				lab,
				p, q, r, s,
				index, nbover;
			List<Integer>
				baslist = new LinkedList<Integer>(),
				reslist = new LinkedList<Integer>();
			double max;
			int[][] counts;
			// Each overlap component is handled on its own: the residents and basins that meet it
			// get compact local indices through reslut and baslut, so counts is only as large as
			// the objects involved. Both lists are non-empty, since every overlap pixel is
			// labelled in both images.
			for (int cc = 1; cc <= ccl.ConnectedComponentsNumber(); cc++)
			{
				minx = ccl.minx()[cc];
				maxx = ccl.maxx()[cc];
				miny = ccl.miny()[cc];
				maxy = ccl.maxy()[cc];
				baslist.clear();
				reslist.clear();
				
				// Create label LUTs
				for (r = miny; r <= maxy; r++)
					for (s = minx, pos = s + r * width; s <= maxx; pos++, s++)
						if (labels[pos] == cc)
						{
							if (!ListTools.isInList(reslist, reslabels[pos]))
								reslist.add(reslabels[pos]);
							if (!ListTools.isInList(baslist, baslabels[pos]))
								baslist.add(baslabels[pos]);
						}
				Arrays.fill(reslut, -1);
				for (int i = 0; i < reslist.size(); i++)
					reslut[reslist.get(i)] = i;
				Arrays.fill(baslut, -1);
				for (int i3 = 0; i3 < baslist.size(); i3++)
					baslut[baslist.get(i3)] = i3;
				
				// Create count matrix
				counts = new int[reslist.size()][baslist.size()];
				// counts[r][s] is the number of pixels of this overlap component shared by
				// resident r and basin s.
				for (r = miny; r <= maxy; r++)
					for (s = minx, pos = s + r * width; s <= maxx; pos++, s++)
						if (labels[pos] == cc)
							counts[reslut[reslabels[pos]]][baslut[baslabels[pos]]]++;
				
				// Create ratio matrix
				double[][] basratios = new double[counts.length][counts[0].length];
				// The ratio divides by the basin's whole size, not by the overlap size. A
				// 100-pixel basin sharing 30 pixels with resident A and 50 with B gets 0.3 and
				// 0.5.
				for (r = 0; r < counts.length; r++)
					for (s = 0; s < counts[0].length; s++)
						basratios[r][s] = (double)counts[r][s] / bassizes[baslist.get(s)];
				
				// Resolving
				for (s = 0; s < counts[0].length; s++)
				{
					nbover = 0;
					index = -1;
					max = 0;
					for (r = 0; r < counts.length; r++)
						if (0 < counts[r][s])//If the basin overlaps with the resident,
						{
							nbover++;//the number of overlaps is incremented,
							if (max < basratios[r][s])//the ratio for this resident is stored,
							{
								max = basratios[r][s];
								index = r;//and the resident is being remembered.
							}
						}
					// In the example above B wins with 0.5 and the basin joins it; with overlaps
					// of 20 and 10 the best ratio is 0.2, so the basin gets label num. A ratio of
					// exactly 0.35 takes neither branch and leaves the basin to the steps below.
					if (nbover == 0 || max < 0.35)//If no resident overlaps or the best overlap ratio is too small
					{
						// All pixels of the basin inside its own bounding box are painted, not
						// just the overlap pixels, and bbmodif marks them so the steps below drop
						// them from basins.
						label = baslist.get(s);
						inx = basminx[label];
						axx = basmaxx[label];
						iny = basminy[label];
						axy = basmaxy[label];
						for (r = iny; r <= axy; r++)
							for (q = inx, p = q + r * width; q <= axx; p++, q++)
								if (baslabels[p] == label && (bbresroi[p] & 0xFF) != 255)
								{
									bbresroi[p] = -1;
									ibres[p] = num;
									bbmodif[p] = -1;
								}
						num++;//A new connected component [of the basins] is created.
					}
					else if (0.35 < max)//The basin joins the resident it overlaps most
					{
						// The basin takes the resident's label lab; pixels already 255 in resroi
						// stay with whatever owns them.
						label = baslist.get(s);
						lab = reslist.get(index);
						inx = basminx[label];
						axx = basmaxx[label];
						iny = basminy[label];
						axy = basmaxy[label];
						for (r = iny; r <= axy; r++)
							for (q = inx, p = q + r * width; q <= axx; p++, q++)
								if (baslabels[p] == label && (bbresroi[p] & 0xFF) != 255)
								{
									bbresroi[p] = -1;
									ibres[p] = lab;
									bbmodif[p] = -1;
								}
					}
				}
				Arrays.fill(counts, null);
				counts = null;
				Arrays.fill(basratios, null);
				basratios = null;
				reslist.clear();
				baslist.clear();
			}
			labels = null;
		}
		
		// Remove intersections
		int p;
		// Overlap pixels and every pixel painted above are cleared from basins, so what is left is
		// basin area that no step has given to the result yet.
		for (p = 0; p < ibbas.length; p++)
			if (bbover[p] != 0)
				ibbas[p] = 0;
		
		// Remove modified segments from the basins
		for (p = 0; p < ibbas.length; p++)
			if (bbmodif[p] != 0)
				ibbas[p] = 0;
		
		// Paint the resulting basins
		ccl.Label(basins, 0, true);
		// The leftovers are relabelled and added as num + label, which keeps them above every
		// label already used in result.
		baslabels = ccl.Labels1D();
		for (p = 0; p < ibbas.length; p++)
			if (baslabels[p] != 0)
			{
				ibres[p] = num + baslabels[p];
				bbresroi[p] = -1;
				bbmodif[p] = -1;
			}
		
		// Results
		ccl.Label(result, 0, true);
		// A final relabel gives result one numbering covering old nuclei, joined basins and new
		// ones.
		System.arraycopy(ccl.Labels1D(), 0, ibres, 0, ibres.length);
		
		// Where the marker ROI holds 200 and resroi is still 0, resroi gets 200 too (byte -56
		// reads as 200 unsigned).
		for (int i4 = 0; i4 < bbroi.length; i4++)
			if ((bbroi[i4] & 0xFF) == 200 && bbresroi[i4] == 0)
				bbresroi[i4] = -56;
		
		// Release memory
		reslut = null;
		reslabels = null;
		ressizes = null;
		basmaxy = null;
		basminy = null;
		basmaxx = null;
		basminx = null;
		baslut = null;
		baslabels = null;
		bassizes = null;
		ibbas = null;
		ibres = null;
		bbresroi = null;
		bbroi = null;
		bbover = null;
		overlap = allocator.Release(overlap);
		modif = allocator.Release(modif);
	}
	
	/**
	 * Moves the three fixed-name results of the DapiMM segmenter to names carrying the scene and
	 * pass name, and deletes four intermediate images. Missing files are skipped, so a missing
	 * result only shows up when a later read of the "+" file fails.
	 */
	private void Rename(String scene, String name, String output)
	{
		// Delete some unwanted intermediate images
		File f = new File(output + "/Intermediate - WhiteTopHat.png");
		if (f.exists())
			f.delete();
		f = null;
		f = new File(output + "/Intermediate - AreaOpening.png");
		if (f.exists())
			f.delete();
		f = null;
		f = new File(output + "/Intermediate - UltimateEroded.png");
		if (f.exists())
			f.delete();
		f = null;
		f = new File(output + "/Watershed - Markers.png");
		if (f.exists())
			f.delete();
		f = null;
		
		// Rename the final ones
		f = new File(output + "/Segmentation - Full Color.png");
		if (f.exists())
			f.renameTo(new File(output + "/Scene " + scene + " - Nuclei " + name + "+ Segmentation.png"));
		f = null;
		f = new File(output + "/Segmentation - ROI.png");
		if (f.exists())
			f.renameTo(new File(output + "/Scene " + scene + " - Nuclei " + name + "+ ROI.png"));
		f = null;
		f = new File(output + "/Watershed - Basins.tif");
		if (f.exists())
			f.renameTo(new File(output + "/Scene " + scene + " - Nuclei " + name + "+ Basins.tif"));
		f = null;
	}
	
	// *********************************************************** NUCLEI SEGMENTATION ENDS HERE **********************************************************
	
	private float	CD44radius = 30,
					CD45radius = 7,
					CKradius = 45,
					UNradius = 3;
	public void SegmentCells(String inputdir, String outputdir, String scene, int nbCPU) throws Exception
	{
	}
	
	/**
	 * Relabels basins into ccl and measures each component cut out of src; a component's value is
	 * the larger of its smallest radius and half its second axis length. Index 0 and components
	 * without a cut-out get 0, so the array is indexed by label.
	 */
	private double[] FindAdaptedRadii(BufferedImage src, BufferedImage basins)
	{
		ccl.Label(basins, 0, true);
		double[] results = new double[ccl.ConnectedComponentsNumber() + 1];
		BufferedImage[] nuclei = ccl.SeparateComponents(src, 1, 1);
		Measures2D measures1;
		for (int i = 1; i < nuclei.length; i++)
			if (nuclei[i] != null)
			{
				measures1 = new Measures2D(nuclei[i]);
				measures1.EuclidianRadii();
				measures1.MainAxes();
				results[i] = Math.max(measures1.getSmallestRadius(), measures1.SecondAxis02.Length() / 2);
				measures1.Kill();
				measures1 = null;
			}
			else
				results[i] = 0;
		nuclei = null;
		
		return results;
	}
	
	/**
	 * Crops cdx in place, so the caller's image loses its border bands too, saves it, and
	 * thresholds it with the marker's table bounds: the Binary filter at minthreshold, then a
	 * comparison at maxthreshold into the same image. The result is also saved as "<marker>
	 * Segmentation.png".
	 */
	private BufferedImage MarkersEasySegmentation(BufferedImage cdx, String name, String outputdir, String scene, int nbCPU) throws IOException
	{
		AutoCrop(cdx);
		ImageIO.Write(cdx, outputdir + "/Scene " + scene + " - " + name + ".png", ImageIO.PNG);
		
		RoundCycle rc = FindMarker(name);
		BufferedImage imthresh = binary.Filter(cdx, rc.minthreshold, nbCPU);
		ImageComparator.Compare(cdx, "<=", rc.maxthreshold, imthresh, 0, imthresh);
		ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir + "/Scene " + scene + " - " + name + " Segmentation.png", ImageIO.PNG);
		
		return imthresh;
	}
	
	public String		FE_WaitForScene = "";
	public boolean		FE_SaveImages = true;
	
	/**
	 * Needs ZProjectionDAPI.png, "Nuclei Segmentation Basins.tif" and "Cell Segmentation
	 * Basins.tif" per scene in segmentationdir. For every table row it thresholds and normalises
	 * the marker image, computes the positive fraction of each nucleus, cell and ring, and writes
	 * one feature table per compartment named by the row's type, then a DAPI table per scene. ccl
	 * holds the nuclei and cellccl the cells for the whole scene.
	 */
	public void FeaturesExtraction(String inputdir, String segmentationdir, String featuresdir, int nbCPU) throws Exception
	{
		log.StartNewLog(this, "./");
		File resfile = new File(featuresdir);
		if (!resfile.exists()) resfile.mkdirs();
		resfile = null;
		
		System.out.println("\n\nProcessing '" + inputdir + "':");
		// FindScenes2 looks for "Scene " followed by a space, the naming of the output files, and
		// needs at least one TIF per scene in segmentationdir.
		List<String> scenes = FindScenes2(segmentationdir);//Find all the scenes
		System.out.print(scenes.size() + " scene(s) found: ");
		ListIO.Display(scenes, " ");
		
		LoadRoundsCyclesTable(inputdir);
		
		// Cells CCL object
		UnionFindCcl cellccl = new UnionFindCcl();
		
		boolean work = FE_WaitForScene.isEmpty();
		String scene = null;
		Iterator<String> iterscenes = scenes.iterator();
		while (iterscenes.hasNext())
			try
			{
				scene = iterscenes.next();
				if (!work)
				{
					if (scene.equalsIgnoreCase(FE_WaitForScene))
						work = true;
					else
						continue;
				}
				
				// Read the segmentation images.
				BufferedImage imdapi = ImageIO.Read(segmentationdir + "/Scene " + scene + " - ZProjectionDAPI.png");
				// The nuclei labels come straight from the TIF through ImportLabels, so their
				// numbers match the saved basins and the feature rows.
				BufferedImage nuclei = ImageIO.Read(segmentationdir + "/Scene " + scene + " - Nuclei Segmentation Basins.tif");
				ccl.ImportLabels(((DataBufferInt)nuclei.getRaster().getDataBuffer()).getData(), nuclei.getWidth(), nuclei.getHeight());
				ccl.ComputeBoundingBoxes();
				
				// Import nuclei segmentation
				int[] nuclabels = ccl.Labels1D();
				int[] nucsizes = ccl.Sizes();
				float[] nucleipos = new float[ccl.ConnectedComponentsNumber() + 1];
				
				BufferedImage cells = ImageIO.Read(segmentationdir + "/Scene " + scene + " - Cell Segmentation Basins.tif");
				cellccl.ImportLabels(((DataBufferInt)cells.getRaster().getDataBuffer()).getData(), cells.getWidth(), cells.getHeight());
				// The raw raster is copied over cellccl's labels after the import, so cell label
				// values are exactly those stored in the TIF.
				System.arraycopy(((DataBufferInt)cells.getRaster().getDataBuffer()).getData(), 0, cellccl.Labels1D(), 0, cellccl.Labels1D().length);
				cellccl.ComputeBoundingBoxes();
				
				int[] cellslabels = cellccl.Labels1D();
				int[] cellsizes = cellccl.Sizes();
				float[] cellspos = new float[cellccl.ConnectedComponentsNumber() + 1];
				float[] ringspos = new float[cellccl.ConnectedComponentsNumber() + 1];
				
				BufferedImage
					rgbnuclei = ImageNew.Same(imdapi, BufferedImage.TYPE_3BYTE_BGR),
					rgbcells = ImageNew.Same(cells, BufferedImage.TYPE_3BYTE_BGR);
				
				Iterator<RoundCycle> iterrc = rclist.iterator();
				while (iterrc.hasNext())
				{
					RoundCycle rc = iterrc.next();
					
					// Read marker image
					BufferedImage staining = LoadImage(inputdir, scene, rc.round, rc.cycle);
					
					if (FE_SaveImages) ImageIO.Write(staining, segmentationdir + "/Scene " + scene + " - " + rc.marker + ".png", ImageIO.PNG);
					
					// Import stain segmentation
					BufferedImage postain = binary.Filter(staining, rc.minthreshold, nbCPU);
					// Non-zero entries of sbpos are the positive pixels; postain must have a
					// 16-bit buffer for the cast above to work.
					ImageComparator.Compare(staining, "<=", rc.maxthreshold, postain, 0, postain);
					short[] sbpos = ((DataBufferUShort)postain.getRaster().getDataBuffer()).getData();
					
					if (FE_SaveImages) ImageIO.Write(ImageConverter.UShortGrayToBinary(postain), segmentationdir + "/Scene " + scene + " - " + rc.marker + "+ Segmentation.png", ImageIO.PNG);
					
					// Normalize
					ImageArithmetic.Multiply(staining, rc.exposurebaseline / (double)rc.exposure, staining, 0, 0, 65535, 65535);
					if (FE_SaveImages) ImageIO.Write(staining, segmentationdir + "/Scene " + scene + " - " + rc.marker + " Normalized.png", ImageIO.PNG);
					
					int i;
					
					// Per label, the fraction of its pixels that are positive: a 120-pixel nucleus
					// with 30 positive pixels gets 0.25. Index 0 gathers the background.
					Arrays.fill(nucleipos, 0);
					for (i = 0; i < sbpos.length; i++)
						if (0 != sbpos[i])
							nucleipos[nuclabels[i]]++;
					for (i = 0; i < nucleipos.length; i++)
						nucleipos[i] /= nucsizes[i];
					
					Arrays.fill(cellspos, 0);
					for (i = 0; i < sbpos.length; i++)
						if (0 != sbpos[i])
							cellspos[cellslabels[i]]++;
					for (i = 0; i < cellspos.length; i++)
						cellspos[i] /= cellsizes[i];
					
					// Counts positive pixels that lie in a cell but where the nucleus label
					// differs, then divides by cell size minus nucleus size for the same index.
					// This treats cell i and nucleus i as one object: a 500-pixel cell with a
					// 200-pixel nucleus and 60 such pixels gives 0.2. A difference of 0 yields 0
					// instead of dividing by zero.
					Arrays.fill(ringspos, 0);
					for (i = 0; i < sbpos.length; i++)
						if (0 != sbpos[i] && 0 != cellslabels[i] && cellslabels[i] != nuclabels[i])
							ringspos[cellslabels[i]]++;
					for (i = 0; i < cellspos.length; i++)
					{
						if (cellsizes[i] - nucsizes[i] == 0)
							ringspos[i] = 0;
						else ringspos[i] /= cellsizes[i] - nucsizes[i];
					}
					
					// Manage the curse
					switch (rc.type)
					{
						// Each case writes its tables to featuresdir, named by compartment and
						// marker; these names are the files later steps read.
						case "Nucleus":
						{
							List<BufferedImage> nucleilist = SeparateNucleiCells(ccl, staining);
							FichierTabule nucfeatures = ComputeFeatures(ccl, nucleilist, nucleipos, rc, nbCPU);
							nucfeatures.Write(featuresdir + "/Scene " + scene + " - Nuclei - " + rc.marker + ".txt", false);
							nucleilist.clear();
							nucleilist = null;
							nucfeatures.Kill();
							nucfeatures = null;
							break;
						}
						case "Cell":
						{
							List<BufferedImage> cellslist = SeparateNucleiCells(cellccl, staining);
							FichierTabule cellfeatures = ComputeFeatures(cellccl, cellslist, cellspos, rc, nbCPU);
							cellfeatures.Write(featuresdir + "/Scene " + scene + " - Cells - " + rc.marker + ".txt", false);
							cellslist.clear();
							cellslist = null;
							cellfeatures.Kill();
							cellfeatures = null;
							break;
						}
						case "Ring":
						{
							List<BufferedImage> cellsminusnucleilist = SeparateCellsMinusNuclei(ccl, cellccl, staining);
							FichierTabule cellminusnucleifeatures = ComputeFeatures(cellccl, cellsminusnucleilist, ringspos, rc, nbCPU);
							cellminusnucleifeatures.Write(featuresdir + "/Scene " + scene + " - Ring - " + rc.marker + ".txt", false);
							cellsminusnucleilist.clear();
							cellsminusnucleilist = null;
							cellminusnucleifeatures.Kill();
							cellminusnucleifeatures = null;
							break;
						}
						case "All":
						// This class extracts no rims, so "Everything" extracts the same as "All".
						case "Everything":
						{
							List<BufferedImage> nuclist = SeparateNucleiCells(ccl, staining);
							FichierTabule nucleifeatures = ComputeFeatures(ccl, nuclist, nucleipos, rc, nbCPU);
							nucleifeatures.Write(featuresdir + "/Scene " + scene + " - Nuclei - " + rc.marker + ".txt", false);
							nuclist.clear();
							nuclist = null;
							nucleifeatures.Kill();
							nucleifeatures = null;
							
							List<BufferedImage> celllist = SeparateNucleiCells(cellccl, staining);
							FichierTabule cellsfeatures = ComputeFeatures(cellccl, celllist, cellspos, rc, nbCPU);
							cellsfeatures.Write(featuresdir + "/Scene " + scene + " - Cells - " + rc.marker + ".txt", false);
							celllist.clear();
							List<BufferedImage> cellslist = null;
							cellsfeatures.Kill();
							cellsfeatures = null;
							
							List<BufferedImage> cellsminusnuclist = SeparateCellsMinusNuclei(ccl, cellccl, staining);
							FichierTabule cellminusnucfeatures = ComputeFeatures(cellccl, cellsminusnuclist, ringspos, rc, nbCPU);
							cellminusnucfeatures.Write(featuresdir + "/Scene " + scene + " - Ring - " + rc.marker + ".txt", false);
							cellsminusnuclist.clear();
							cellsminusnuclist = null;
							cellminusnucfeatures.Kill();
							cellminusnucfeatures = null;
							break;
						}
						default:
							// An Error, not an Exception, so it reaches the per-scene catch
							// (Error) below.
							throw new Error("Unknown type '" + rc.type + "'. Must not occur, you moron!!!");
					}
					
					if (FE_SaveImages)
					{
						// Save results
						ImageIO.tag = 1;
						// The overlays are redrawn into the same two images for each marker, so
						// only the saved files keep each marker's picture.
						ImageConverter.GrayToColor(imdapi, rgbnuclei);
						ImageDrawer.Cells(rgbnuclei, nuclabels, nucleipos, Colors.CYAN, Colors.RED);
						ImageIO.Write(rgbnuclei, segmentationdir + "/Scene " + scene + " - " + rc.marker + " Nuclei+.png", ImageIO.PNG);
						ImageConverter.GrayToColor(staining, rgbcells);
						ImageDrawer.Cells(rgbcells, cellslabels, cellspos, Colors.CYAN, Colors.RED);
						ImageIO.Write(rgbcells, segmentationdir + "/Scene " + scene + " - " + rc.marker + " Cells+.png", ImageIO.PNG);
						ImageIO.tag = 0;
					}
					
					// Release memory
					sbpos = null;
					postain = null;
					staining = null;
					rc = null;
				}
				
				// The DAPI table reuses the first table row for thresholds, then forces every row
				// to "+" with overlap 1, since the DAPI image has no positive mask of its own.
				Arrays.fill(nucleipos, 1);
				List<BufferedImage> nucleilist = SeparateNucleiCells(ccl, imdapi);
				FichierTabule nucfeatures = ComputeFeatures(ccl, nucleilist, nucleipos, rclist.get(0), nbCPU);
				Arrays.fill(nucfeatures.getColumnString(7), "+");
				Arrays.fill(nucfeatures.getColumnDouble(8), 1.);
				nucfeatures.Write(featuresdir + "/Scene " + scene + " - DAPI.txt", false);
				nucleilist.clear();
				nucleilist = null;
				nucfeatures.Kill();
				nucfeatures = null;
				
				// Release memory
				rgbcells = null;
				rgbnuclei = null;
				cells = null;
				nuclei = null;
				imdapi = null;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot extract features from scene " + scene);
			}
			catch (Error e)
			{
				e.printStackTrace();
				log.addNewError(e);
				log.addComment("Cannot extract features from scene " + scene);
			}
		log.Stop();
	}
	
	/**
	 * Cuts each labelled object out of staining, one patch per label from 1 upwards in label
	 * order, which ComputeFeatures relies on when it pairs the nb-th patch with label nb. Pixels
	 * of other labels inside the box are zeroed.
	 */
	private List<BufferedImage> SeparateNucleiCells(UnionFindCcl ccl, BufferedImage staining)
	{
		List<BufferedImage> images = new ArrayList<BufferedImage>(ccl.ConnectedComponentsNumber() + 13);
		int
			width = staining.getWidth(), height = staining.getHeight(),
			margin = autocrop ? 1 : 0,
			sx, sy, ex, ey,
			p, q,
			i;
		int[]
			labels = ccl.Labels1D(),
			minx = ccl.minx(),
			maxx = ccl.maxx(),
			miny = ccl.miny(),
			maxy = ccl.maxy();
		for (i = 1; i <= ccl.ConnectedComponentsNumber(); i++)
		{
			// The box is widened by margin (1 with autocrop, 0 without) and clamped to the image,
			// so objects at the edge get no margin on that side.
			sx = minx[i] - margin < 0 ? 0 : minx[i] - margin;
			sy = miny[i] - margin < 0 ? 0 : miny[i] - margin;
			ex = width <= maxx[i] + margin ? width - 1 : maxx[i] + margin;
			ey = height <= maxy[i] + margin ? height - 1 : maxy[i] + margin;
			BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
			short[] sbpatch = ((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();
			p = 0;
			// The loop walks the patch row by row from sx to ex and sy to ey inclusive, so the
			// patch buffer is assumed to match that box with a 16-bit buffer.
			for (int y = sy; y <= ey; y++)
			{
				q = sx + y * width;
				for (int x = sx; x <= ex; p++, q++, x++)
					if (labels[q] != i)
						sbpatch[p] = 0;
			}
			
			// Padding if not autocrop
			if (!autocrop)
				patch = ImageOperations.Padding(patch, patch.getWidth() + (margin << 1), patch.getHeight() + (margin << 1), 0);
			
			// Add the image to the list
			images.add(patch);
			sbpatch = null;
			patch = null;
		}
		
		return images;
	}
	
	/**
	 * Like SeparateNucleiCells, but over cell bounding boxes and keeping only the pixels of each
	 * cell that lie outside its nucleus. The list is sized and looped by the count of the ccl
	 * field.
	 */
	private List<BufferedImage> SeparateCellsMinusNuclei(UnionFindCcl nucccl, UnionFindCcl cellccl, BufferedImage staining) throws IOException
	{
		List<BufferedImage> images = new ArrayList<BufferedImage>(ccl.ConnectedComponentsNumber() + 13);
		int
			width = staining.getWidth(), height = staining.getHeight(),
			margin = autocrop ? 1 : 0,
			sx, sy, ex, ey,
			p, q,
			i;
		int[]
			minxcells = cellccl.minx(),
			maxxcells = cellccl.maxx(),
			minycells = cellccl.miny(),
			maxycells = cellccl.maxy();
		int[] celllabels = cellccl.Labels1D().clone();
		// For a pixel of cell 7 with no nucleus, 7 - 0 = 7 and the pixel is kept; a pixel of cell
		// 7 over nucleus 7 gives 0 and is cleared in the patch.
		ArrayArithmetic.Subtract(celllabels, nucccl.Labels1D(), celllabels, 0, 0);
		for (i = 1; i <= ccl.ConnectedComponentsNumber(); i++)
		{
			sx = minxcells[i] - margin < 0 ? 0 : minxcells[i] - margin;
			sy = minycells[i] - margin < 0 ? 0 : minycells[i] - margin;
			ex = width <= maxxcells[i] + margin ? width - 1 : maxxcells[i] + margin;
			ey = height <= maxycells[i] + margin ? height - 1 : maxycells[i] + margin;
			BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
			short[] sbpatch = ((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();
			p = 0;
			for (int y = sy; y <= ey; y++)
			{
				q = sx + y * width;
				for (int x = sx; x <= ex; p++, q++, x++)
					if (celllabels[q] != i)
						sbpatch[p] = 0;
			}
			
			// Padding if not autocrop
			if (!autocrop)
				patch = ImageOperations.Padding(patch, patch.getWidth() + 2, patch.getHeight() + 2, 0);
			
			// Add the image to the list
			images.add(patch);
			sbpatch = null;
			patch = null;
		}
		
		return images;
	}
	
	private BasicMeasures basic = new BasicMeasures();
	
	/**
	 * Builds a table with one row per label plus row 0, filling row nb from the nb-th patch and
	 * the label's bounding box, so images must be in label order. The positive call per row is "x"
	 * when the mean reaches maxthreshold, "+" when the overlap fraction reaches 0.5 or the mean
	 * reaches minthreshold, and "-" otherwise or for an all-black patch.
	 */
	private FichierTabule ComputeFeatures(UnionFindCcl ccl, List<BufferedImage> images, float[] overlap, RoundCycle rc, int nbCPU)
	{
		int[]
			minx = ccl.minx(),
			maxx = ccl.maxx(),
			miny = ccl.miny(),
			maxy = ccl.maxy();
		
		// Init table
		int[] types = new int[15];
		// Columns 0 to 4 and 9 are integers, column 7 a string, and all other columns doubles.
		Arrays.fill(types, FichierTabule.DOUBLE);
		Arrays.fill(types, 0, 5, FichierTabule.INTEGER);
		types[7] = FichierTabule.STRING;
		types[9] = FichierTabule.INTEGER;
		FichierTabule features = new FichierTabule(ccl.ConnectedComponentsNumber() + 1, types, "");
		
		features.setColumnName(0, "Label");
		features.setColumnName(1, "MinX");
		features.setColumnName(2, "MinY");
		features.setColumnName(3, "MaxX");
		features.setColumnName(4, "MaxY");
		features.setColumnName(5, "CentroidX");
		features.setColumnName(6, "CentroidY");
		features.setColumnName(7, "Positive");
		features.setColumnName(8, "Overlap");
		features.setColumnName(9, "Area");
		features.setColumnName(10, "MeanIntensity");
		features.setColumnName(11, "NormalizedMeanIntensity");
		features.setColumnName(12, "VarianceIntensity");
		features.setColumnName(13, "SkewnessIntensity");
		features.setColumnName(14, "KurtosisIntensity");
		
		// Features extraction loop after initialization
		int nb = 1;
		Iterator<BufferedImage> iter = images.iterator();
		while (iter.hasNext())
		{
			BufferedImage image = iter.next();
			
			features.setValue(nb, 0, nb);
			
			features.setValue(nb, 1, minx[nb]);
			features.setValue(nb, 2, miny[nb]);
			features.setValue(nb, 3, maxx[nb]);
			features.setValue(nb, 4, maxy[nb]);
			features.setValue(nb, 8, overlap[nb]);
			
			// A black patch keeps only label, box, overlap and "-"; its centroid and intensity
			// columns stay at their initial values.
			if (ImageTools.isBlack(image))
			{
				features.setValue(nb, 7, "-");
				nb++;
				continue;
			}
			
			basic.Compute(image, true);
			features.setValue(nb, 5, minx[nb] + basic.Centroid.X);
			features.setValue(nb, 6, miny[nb] + basic.Centroid.Y);
			
			IF.Moments(image, 0);
			features.setValue(nb, 9, (int)IF.Size());
			features.setValue(nb, 10, IF.Average());
			features.setValue(nb, 11, IF.Average());
			features.setValue(nb, 12, IF.Variance());
			features.setValue(nb, 13, IF.Skewness());
			features.setValue(nb, 14, IF.Kurtosis());
			
			// With minthreshold 500 and maxthreshold 4000: a mean of 600 gives "+", a mean of 300
			// with overlap 0.6 gives "+", and a mean of 300 with overlap 0.2 gives "-".
			if (rc.maxthreshold <= IF.Average())
				features.setValue(nb, 7, "x");
			else if (0.5f <= overlap[nb] || rc.minthreshold <= IF.Average())
				features.setValue(nb, 7, "+");
			else features.setValue(nb, 7, "-");
			
			nb++;
		}
		
		// Normalize mean intensity
		double[] means = features.getColumnDouble(11);
		// Column 11 is divided by the smallest mean among "+" rows: means 800 and 1200 become 1.0
		// and 1.5. With no "+" row minmean stays at Double.MAX_VALUE and minthreshold is used
		// instead. The division writes into the array returned by getColumnDouble, so the table
		// changes only if that array is the table's own column.
		double minmean = Double.MAX_VALUE;
		for (int i = 1; i < means.length; i++)
			if (features.getValueString(i, 7).equals("+") && means[i] < minmean)
				minmean = means[i];
		if (65536 < minmean)
			minmean = rc.minthreshold;
		ArrayArithmetic.Divide(means, minmean, means);
		means = null;
		
		return features;
	}
	
	public String FT_WaitForScene = "";
	
	/**
	 * For each scene and table row, thresholds the raw and exposure-normalised marker image, both
	 * reduced to 8 bits, with six automatic methods and writes one two-column table per marker.
	 * One table object is reused, its Value column overwritten before each write.
	 */
	public void FindThresholds(String inputdir, String segmentationdir, String featuresdir, int nbCPU) throws Exception
	{
		log.StartNewLog(this, "./");
		File resfile = new File(featuresdir);
		if (!resfile.exists()) resfile.mkdirs();
		resfile = null;
		
		System.out.println("\n\nProcessing '" + inputdir + "':");
		List<String> scenes = FindScenes2(segmentationdir);//Find all the scenes
		System.out.print(scenes.size() + " scene(s) found: ");
		ListIO.Display(scenes, " ");
		
		LoadRoundsCyclesTable(inputdir);
		
		// Methods
		ImageThresholder[] methods = new ImageThresholder[6];
			methods[0] = new Entropy();
			methods[1] = new Huang();
			methods[2] = new Li();
			methods[3] = new Otsu();
			methods[4] = new Renyi();
			methods[5] = new TriangleThresholding();
		// Names must match the methods array order: rows 0 to 5 hold the raw thresholds and rows 6
		// to 11 the normalised ones, at methods.length + m.
		String[] methodnames = new String[] {"Entropy", "Huang", "Li", "Otsu", "Renyi", "Triangle", "Entropy Norm", "Huang Norm", "Li Norm", "Otsu Norm", "Renyi Norm", "Triangle Norm"};
		FichierTabule thresholds = new FichierTabule(methodnames.length, new int[] {FichierTabule.STRING, FichierTabule.INTEGER}, "");
		thresholds.setColumnName(0, "Method");
		thresholds.setColumnName(1, "Value");
		thresholds.setColumn(0, methodnames);
		
		boolean work = FT_WaitForScene.isEmpty();
		String scene = null;
		Iterator<String> iterscenes = scenes.iterator();
		while (iterscenes.hasNext())
			try
			{
				scene = iterscenes.next();
				if (!work)
				{
					if (scene.equalsIgnoreCase(FT_WaitForScene))
						work = true;
					else
						continue;
				}
				
				Iterator<RoundCycle> iterrc = rclist.iterator();
				while (iterrc.hasNext())
				{
					RoundCycle rc = iterrc.next();
					
					// Read marker image
					BufferedImage staining = LoadImage(inputdir, scene, rc.round, rc.cycle);
					BufferedImage stainingnorm = ImageNew.Same(staining);
					
					// Normalize staining
					ImageArithmetic.Multiply(staining, rc.exposurebaseline / (double)rc.exposure, stainingnorm, 0, 0, 65535, 65535);
					
					// Convert the images to 8-bits
					staining = ImageConverter.UShortGrayToGray(staining, true);
					stainingnorm = ImageConverter.UShortGrayToGray(stainingnorm, true);
					
					// Methods
					BufferedImage bin = ImageNew.Same(staining);
					
					// Thresholding & writing
					int m;
					// Each Filter call is made only so getThreshold(0) returns that method's
					// value; bin is overwritten every time.
					for (m = 0; m < methods.length; m++)
					{
						methods[m].Filter(staining, bin, nbCPU);
						thresholds.setValue(m, 1, methods[m].getThreshold(0));
					}
					for (m = 0; m < methods.length; m++)
					{
						methods[m].Filter(stainingnorm, bin, nbCPU);
						thresholds.setValue(methods.length + m, 1, methods[m].getThreshold(0));
					}
					thresholds.Write(featuresdir + "/Scene " + scene + " - Thresholds - " + rc.marker + ".txt", false);
					
					// Release memory
					bin = null;
					stainingnorm = null;
					staining = null;
					rc = null;
				}
				
				Runtime.getRuntime().gc();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot extract features from scene " + scene);
			}
			catch (Error e)
			{
				e.printStackTrace();
				log.addNewError(e);
				log.addComment("Cannot extract features from scene " + scene);
			}
		thresholds.Kill();
		thresholds = null;
		
		log.Stop();
	}
	
	// Z-projects the DAPI stack (cycle 1) of each scene
	public void ImprovedDAPI(String inputdir, List<String> scenes, String outputdir) throws Exception
	{
		// Z-projects the cycle 1 stack of each scene and writes it as "Scene <id> -
		// ZProjectionDAPI.png" in outputdir. With scenes null, scenes are found in inputdir. Files
		// are sorted by path so the stack follows file-name order.
		if (scenes == null)
			scenes = FindScenes(inputdir);
		Iterator<String> iter = scenes.iterator();
		while (iter.hasNext())
		{
			String scene = iter.next();
			File[] c1s = new File(inputdir).listFiles(CreateFNF(scene, 1));
			Arrays.sort(c1s);
			BufferedImage[] stack = StackIO.ReadImageSequence(c1s);
			BufferedImage reszp = ImageNew.Same(stack[0]);
			zp.Classic(stack, ZProjectionCMM.BLACK_AND_WHITE, StructuringElement.HEXAGON, 13, false, reszp, 4);
			ImageIO.Write(reszp, outputdir + "/Scene " + scene + " - ZProjectionDAPI.png", ImageIO.PNG);
			scene = null;
			reszp = null;
			Arrays.fill(c1s, null);
			Arrays.fill(stack, null);
		}
		iter = null;
	}
	
	/**
	 * Widths of the bands AutoCrop blanks at each image edge; -1 until FindCropSize sets them for
	 * the current scene.
	 */
	private int
		cropBottom = -1,
		cropTop = -1,
		cropLeft = -1,
		cropRight = -1;
	
	/**
	 * Returns true at once without autocrop. Otherwise dilates the nuclei mask with ever smaller
	 * hexagons until a component not touching the border reaches 2,500,000 pixels or all four are
	 * tried, then fills the bounding box of the largest component and relabels until the component
	 * count stops changing, so boxes that swallow other components grow together. The crop bands
	 * are taken from the final box.
	 */
	private boolean FindCropSize(String outputdir, String scene, int nbCPU) throws IOException
	{
		if (!autocrop)
			return true;
		
		StructuringElement[] stel = new StructuringElement[] {sehex113, sehex53, sehex31, sehex17};
		try
		{
			BufferedImage mask = ImageConverter.BinaryToGray(ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei Safety Mask.png"));
			BufferedImage imdil = ImageNew.Same(mask);
			
			// Dilate for TMA
			int nbccl, iter = 0, imax;
			do
			{
				dilate.Filter(mask, stel[iter++], imdil, nbCPU);
				ccl.Label(imdil, 0, true);
				ccl.DeleteOnBorder(imdil);
				ccl.Label(imdil, 0, true);
			}
			while ((ccl.ConnectedComponentsNumber() == 0 || AF.Maximum(ccl.Sizes(), 1, ccl.Sizes().length) < 2500000) && iter < stel.length);
			// Filling the box of the largest component white can join it with others; the loop
			// repeats until labelling gives the same count twice.
			do
			{
				nbccl = ccl.ConnectedComponentsNumber();
				ccl.Label(imdil, 0, true);
				ccl.ComputeBoundingBoxes();
				
				imax = AF.MaximumIndex(ccl.Sizes(), 1, ccl.Sizes().length);
				
				ImageDrawer.RectangleFull(imdil, ccl.minx()[imax], ccl.miny()[imax], ccl.maxx()[imax], ccl.maxy()[imax], Colors.WHITE);
			}
			while (nbccl != ccl.ConnectedComponentsNumber());
			
			// Top and left are the box's minimum coordinates; bottom and right are distances from
			// the far edges, e.g. height 8000 and maxy 7000 give a bottom band of 1000.
			cropTop = ccl.miny()[imax];
			cropLeft = ccl.minx()[imax];
			cropBottom = mask.getHeight() - ccl.maxy()[imax];
			cropRight = mask.getWidth() - ccl.maxx()[imax];
			
			mask = allocator.Release(mask);
			imdil = allocator.Release(imdil);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			log.addNewException(ex);
			log.addComment("Cannot find crop size for scene " + scene);
			return false;
		}
		catch (Error e)
		{
			e.printStackTrace();
			log.addNewError(e);
			log.addComment("Cannot find crop size for scene " + scene);
			return false;
		}
		return true;
	}
	
	/**
	 * Does nothing without autocrop; otherwise overwrites the four crop bands of image in place
	 * with 0, using the values of the last FindCropSize.
	 */
	private void AutoCrop(BufferedImage image)
	{
		if (!autocrop) return;
		ImageDrawer.Borders(image, 0, cropLeft, cropRight, cropTop, cropBottom);
	}
	
	/**
	 * Exactly one file must match; listFiles returns null when the folder cannot be listed, which
	 * is reported as no image found.
	 */
	private BufferedImage LoadImage(String srcdir, String scene, int round, int cycle) throws Exception
	{
		File[] images = new File(srcdir).listFiles(CreateFNF(scene, round, cycle));
		if (images == null)
			throw new Exception("No image found.");
		if (images.length != 1)
			throw new Exception(images.length + " image(s) found instead of 1.");
		
		return ImageIO.Read(images[0]);
	}
	
	/**
	 * round and cycle come from the table as written, e.g. "R2" and "c3"; contains is
	 * case-sensitive, so file names must use the same case as the table.
	 */
	private BufferedImage LoadImage(String srcdir, String scene, String round, String cycle) throws Exception
	{
		File[] images = new File(srcdir).listFiles(CreateFNF(scene, round, cycle));
		if (images == null)
			throw new Exception("No image found.");
		if (images.length != 1)
			throw new Exception(images.length + " image(s) found instead of 1, for '" + srcdir + "', '" + scene + "', '" + round + "', '" + cycle + "'.");
		
		return ImageIO.Read(images[0]);
	}
	
	private FilenameFilter CreateFNF(String scene, int cycle)
	{
		String
			s1 = "Scene-" + scene,
			s2 = "_c" + cycle + "_ORG";
		// Hidden files and DS_Store entries are skipped; a name must contain "Scene-<id>" and
		// "_c<cycle>_ORG".
		return (FilenameFilter) (dir, name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.contains(s1) && name.contains(s2);
	}
	private FilenameFilter CreateFNF(String scene, int round, int cycle)
	{
		String
			s1 = "Scene-" + scene,
			s2 = "_c" + cycle + "_ORG";
		return (FilenameFilter) (dir, name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.contains("R" + round + "_") && name.contains(s1) && name.contains(s2);
	}
	private FilenameFilter CreateFNF(String scene, String round, String cycle)
	{
		String
			s1 = "Scene-" + scene,
			s2 = "_" + cycle + "_ORG";
		// For scene "051", round "R2" and cycle "c3", a name must contain "R2_", "Scene-051" and
		// "_c3_ORG".
		return (FilenameFilter) (dir, name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.contains(round + "_") && name.contains(s1) && name.contains(s2);
	}
	
	/**
	 * Collects scene ids from TIF names of the form "Scene-051...": the three characters after
	 * "Scene" plus one separator, here "051". Duplicates are dropped and the list is sorted as
	 * strings; a name with fewer than three characters after the separator throws.
	 */
	private List<String> FindScenes(String dir)
	{
		List<String> scenes = new LinkedList<String>();
		
		File[] images = new File(dir).listFiles(FileNameFilters.ImagesTIF);
		for (File image: images)
		{
			int pos = image.getName().indexOf("Scene");
			if (pos >= 0)
			{
				String scene = image.getName().substring(pos + 6, pos + 9);
				if (!ListTools.isInList(scenes, scene))
					scenes.add(scene);
			}
		}
		
		Collections.sort(scenes);
		return scenes;
	}
	
	/**
	 * Same as FindScenes, but matches "Scene " with a space, the naming of the files written to
	 * the output folder.
	 */
	private List<String> FindScenes2(String dir)
	{
		List<String> scenes = new LinkedList<String>();
		
		File[] images = new File(dir).listFiles(FileNameFilters.ImagesTIF);
		for (File image: images)
		{
			int pos = image.getName().indexOf("Scene ");
			if (pos >= 0)
			{
				String scene = image.getName().substring(pos + 6, pos + 9);
				if (!ListTools.isInList(scenes, scene))
					scenes.add(scene);
			}
		}
		
		Collections.sort(scenes);
		return scenes;
	}
	
	/**
	 * Drops every scene with five or fewer files whose names contain "Scene <id>".
	 */
	private void CounterCheckScenes(String dir, List<String> scenes) throws Exception
	{
		ListIterator<String> iter = scenes.listIterator();
		while (iter.hasNext())
		{
			String scene = iter.next();
			File[] images = new File(dir).listFiles((f, name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.contains("Scene " + scene));
			if (images.length <= 5)
				scenes.remove(scene);
		}
		iter = null;
	}
	
	/**
	 * Each line must hold eight single-space-separated fields: marker, round, cycle, min
	 * threshold, max threshold, exposure baseline, exposure and type, e.g. "Ecad R1 c2 500 4000
	 * 100 200 Cell". Double spaces add empty fields and fail the count; non-integer numbers throw
	 * NumberFormatException. A failing line leaves the earlier lines in rclist.
	 */
	public void LoadRoundsCyclesTable(String dir) throws Exception
	{
		if (!rclist.isEmpty())
			rclist.clear();
		
		Scanner scan = new Scanner(new FileInputStream(dir + "/RoundsCyclesTable.txt"));
		String line, split[];
		int nb = 1;
		while (scan.hasNextLine())
		{
			line = scan.nextLine();
			split = line.split(" ");
			
			if (split.length != 8)
			{
				System.out.flush();
				System.err.flush();
				System.err.println("Line: '" + line + "'");
				System.err.flush();
				throw new Exception(split.length + " elements instead of 8 in line " + nb);
			}
			// Round and cycle must start with R or C in either case; the letters are kept, since
			// the file filters match them as written.
			if (split[1].charAt(0) != 'R' && split[1].charAt(0) != 'r')
				throw new Exception("Line " + nb + " round does not start with R or r");
			if (split[2].charAt(0) != 'C' && split[2].charAt(0) != 'c')
				throw new Exception("Line " + nb + " cycle does not start with C or c");
			
			rclist.add(new RoundCycle
									(
										split[0], split[1], split[2],
										Integer.valueOf(split[3]),
										Integer.valueOf(split[4]),
										Integer.valueOf(split[5]),
										Integer.valueOf(split[6]),
										split[7]
									)
			);
			nb++;
			line = null;
			split = null;
		}
		
		System.out.println(rclist.size() + " lines found. Coordinates:");
		Iterator<RoundCycle> iter = rclist.iterator();
		while (iter.hasNext())
		{
			RoundCycle rc = iter.next();
			System.out.println(rc.marker + " " + rc.round + " " + rc.cycle + " " + rc.minthreshold + " " + rc.maxthreshold + " " + rc.exposurebaseline + " " + rc.exposure + " " + rc.type);
			rc = null;
		}
		iter = null;
	}
	
	/**
	 * Case-insensitive; returns the first matching row, or null when none matches.
	 */
	private RoundCycle FindMarker(String marker)
	{
		Iterator<RoundCycle> iter = rclist.iterator();
		while (iter.hasNext())
		{
			RoundCycle rc = iter.next();
			if (rc.marker.equalsIgnoreCase(marker))
				return rc;
			rc = null;
		}
		return null;
	}
	
	/**
	 * Throws on the first name missing from the table; prints a message only when all are found.
	 */
	private void CheckRoundCycleList(String ... markers) throws Exception
	{
		for (String marker : markers)
			if (FindMarker(marker) == null)
				throw new Exception(marker + " not found!");
		System.out.println("All the markers were found.");
	}
	
	/**
	 * Removes, in place, names missing from the table. i advances only when a name is kept, so
	 * after removing B from [A, B, C] the next check is on C, now at B's index.
	 */
	private void CheckUsefulMarkersList(List<String> list) throws Exception
	{
		for (int i = 0; i < list.size();)
		{
			String marker = list.get(i);
			if (FindMarker(marker) == null)
				list.remove(i);
			else i++;
		}
	}
	
	/**
	 * File.delete results are ignored, so missing files do not cause an error.
	 */
	public void Delete(String outputdir, String scene, String marker) throws IOException
	{
		File file = new File(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ Basins.tif");
		file.delete();
		file = new File(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ ROI.png");
		file.delete();
		file = new File(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ Segmentation.png");
		file.delete();
		file = null;
	}
	
	/**
	 * Renames files under inputdir by replacing one fixed substring with a "-Scene-051_" form that
	 * FindScenes and the file filters can match; returns the result of that single call.
	 */
	public boolean Rename(String inputdir)
	{
		File file = new File(inputdir);
		boolean success = true;
		
		success &= FilesFolders.ReplaceInName(file, "-3-ROI1", "-Scene-051_");
		
		return success;
	}
}
