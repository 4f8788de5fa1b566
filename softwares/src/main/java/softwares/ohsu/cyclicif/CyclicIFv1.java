/*
 * Runs a per-scene segmentation pipeline over a folder of cyclic immunofluorescence images. For
 * each scene it builds a DAPI z-projection, a nuclei safety mask and a crop box, then segments the
 * Ecad/CK7/CK19, CD45 and CD44 marker images and takes what no marker covers as unstained. It then
 * segments big and small nuclei, splits the big nuclei by marker, merges all nuclei into one label
 * image, and grows cells from them by watershed limited by a skiz. Stages pass data through files
 * named "Scene <scene> - ..." in the output folder, so a stage can run only once the files it
 * reads exist. The labeller, thresholds array, round/cycle list and crop margins are fields reused
 * by many methods, so calls on one instance must not overlap.
 */
package softwares.ohsu.cyclicif;

import arrays.ArrayFeatures;

import displays.Colors;
import displays.Display;

import filesAndFolders.FilesFolders;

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
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListIO;
import lists.ListTools;

import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMapComputer;

import morphology.Close;
import morphology.Dilate;
import morphology.Open;
import morphology.StructuringElement;
import morphology.WhiteTopHat;
import morphology.filters.AreaClosing;
import morphology.filters.AreaOpening;
import morphology.geodesic.ClosingByReconstruction;
import morphology.gradients.GradientDE;
import morphology.segmentation.Skiz;
import morphology.segmentation.watershed.Watershed;

import processing.filters.ContrastEqualizer;
import processing.filters.DynamicExpansion;
import processing.filters.gradients.Sobel;
import processing.thresholding.Binary;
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
 * Construction accepts only magnification 20; every method of an instance then reuses the same
 * filter objects and structuring elements.
 */
public class CyclicIFv1
{
    /**
     * Images passed to Release are not used again by the caller afterwards; ClearAll(true) is
     * called between stages to drop cached images.
     */
    private Allocator allocator 				   = Allocator.Instance();
    /**
     * Printed at the start and end of both segmentation runs and handed to CycIF_Features.
     */
    private String Copyright 				       = "Software version 1.2.5 (2020/06/05) developed by Jane Sample for the Example Lab at Example University. Copyright (c) 2006-Today. All Rights Reserved.";
    /**
     * Round/cycle table of markers, filled by LoadRoundsCyclesTableV1 in Segment; SegmentCells
     * reloads it only when empty, and the easy-marker branches read each marker's minthreshold and
     * maxthreshold from it.
     */
    private List<CycIF_RoundCycle> rclist		   = new LinkedList<CycIF_RoundCycle>();
	/**
	 * Set only in the constructor, so it is always 20 for a constructed instance.
	 */
	private final int Magnification; // Magnification of the image (in x).
	private final CycIF_Tools Tools				   = new CycIF_Tools();
	public Display display    				   	   = null;
		
	private final ContrastEqualizer equalizer	   = new ContrastEqualizer();
	/**
	 * Used for the big-nuclei pass and also by MergeSegmentations for DeleteOnTop and
	 * MergeSmallCCs; the second constructor argument is false here and true for dapismall.
	 */
	private final DapiMM dapi;  // for big nuclei
	private final DapiMM dapismall; // for small nuclei (CD44)
	private final DistanceMapComputer dmc		   = new DistanceMapComputer();
	private final DynamicExpansion dynexp		   = new DynamicExpansion();
	private final FillHole fh                      = new FillHole();
	private final GradientDE gradde                = new GradientDE();
	private final Skiz skiz                        = new Skiz();
	private final Sobel sobel                      = new Sobel();
	/**
	 * One labeller shared by FindCropSize, SplitSegmentations, MergeSegmentations and
	 * SortLabeling; each Label call replaces its labels, sizes and boxes, so SortLabeling clones
	 * the arrays it must keep across a later Label.
	 */
	private final UnionFindCcl ccl			       = new UnionFindCcl();
	private final Watershed watershed              = new Watershed();
	private final ZProjectionCMM zp                = new ZProjectionCMM();
	
	// Morphology
	private final StructuringElement sedisk1                = new StructuringElement(new Object[]{1, StructuringElement.DISK});
	private final StructuringElement sedisk2                = new StructuringElement(new Object[]{2, StructuringElement.DISK});
	private final StructuringElement sedisk3                = new StructuringElement(new Object[]{3, StructuringElement.DISK});
	private final StructuringElement sedisk5                = new StructuringElement(new Object[]{5, StructuringElement.DISK});
	private final StructuringElement sedisk7                = new StructuringElement(new Object[]{7, StructuringElement.DISK});
	private final StructuringElement sedisk11               = new StructuringElement(new Object[]{11, StructuringElement.DISK});
	private final StructuringElement sedisk17               = new StructuringElement(new Object[]{17, StructuringElement.DISK});
	private final StructuringElement sehex1					= new StructuringElement(new Object[]{1, StructuringElement.HEXAGON});
	/**
	 * sehex113, sehex53, sehex31 and sehex17 are the descending sequence FindCropSize tries;
	 * sehex53 also sets how far SegmentCells lets the outer background ring sit from each nucleus.
	 */
	private final StructuringElement sehex17                = new StructuringElement(new Object[]{17, StructuringElement.HEXAGON});
	private final StructuringElement sehex31                = new StructuringElement(new Object[]{31, StructuringElement.HEXAGON});
	private final StructuringElement sehex53                = new StructuringElement(new Object[]{53, StructuringElement.HEXAGON});
	private final StructuringElement sehex73                = new StructuringElement(new Object[]{73, StructuringElement.HEXAGON});
	private final StructuringElement sehex113               = new StructuringElement(new Object[]{113, StructuringElement.HEXAGON});
	private final StructuringElement sem3					= new StructuringElement(new Object[]{3, StructuringElement.MONTANARI});
	
	// Processing filters
	private final AreaClosing ac                   = new AreaClosing();
	/**
	 * Area sizes passed to these filters are pixel counts given at each call, e.g. 4000 and 6000
	 * for CD44, 2000 and 3000 for CD45.
	 */
	private final AreaOpening ao                   = new AreaOpening();
	private final Binary binary                    = new Binary();
	private final Close close                      = new Close();
	private final ClosingByReconstruction clrec    = new ClosingByReconstruction();
	private final Dilate dilate                    = new Dilate();
	private final Open open                        = new Open();
	private final WhiteTopHat wth                  = new WhiteTopHat();
	
	// Thresholding
	private Huang huang                            = new Huang();
	/**
	 * Huang, Li, Otsu and Renyi are only used by FindMask to get four thresholds for the DAPI
	 * image; the marker segmentations use the thresholders array instead.
	 */
	private Li li                                  = new Li();
	private Otsu otsu                              = new Otsu();
	private Renyi renyi                            = new Renyi();
	/**
	 * Filled in the constructor with Li, Huang, Otsu and Triangle; thresholds receives one value
	 * per thresholder and is sorted in place, so after sorting its order no longer matches
	 * thresholders.
	 */
	private ImageThresholder[] thresholders        = new ImageThresholder[4];
	private int[] thresholds                       = new int[thresholders.length];
	
	private final ArrayFeatures AF                 = new ArrayFeatures();
	private final ImageFeatures IF                 = new ImageFeatures();

    /**
     * Any magnification other than 20 throws IllegalArgumentException; the final fields are
     * assigned inside the case because every branch that completes must set them.
     */
    public CyclicIFv1 (int Magnification)
    {
    	switch (Magnification)
    	{
    	case 20:
    		this.Magnification = Magnification;
    		this.dapi = new DapiMM(Magnification, false);
    		this.dapismall = new DapiMM(Magnification, true);
    		
    		thresholders[0] = new Li();
    		thresholders[1] = new Huang();
    		thresholders[2] = new Otsu();
    		thresholders[3] = new TriangleThresholding();
    		break;
    	default:
    		throw new IllegalArgumentException("Magnification not supported (yet).");
    	}
    }
    
    /***********************
     **     SEGMENTATION
     ***********************/
	
    /**
     * Segments markers, nuclei and cells of every scene found in the input folder.
     *
     * @param inputdir
     * @param outputdir
     * @throws Exception
     */
    public void Segment (String inputdir, String outputdir, int nbCPU) throws Exception
    {
    	// Each run opens a fresh log in the working directory and stops it at the end; every
    	// per-scene failure below is recorded there instead of ending the run.
    	log.StartNewLog(this, "./");
    	
    	System.out.println(Copyright);
    	System.out.println("\n\nProcessing '" + inputdir + "':");
    	
    	// Retrieve scenes
    	List<String> scenes = Tools.FindScenes(inputdir, "");
    	System.out.print(scenes.size() + " scene(s) found: ");
    	ListIO.Display(scenes, " ");
    	
    	// Retrieve markers
    	Tools.LoadRoundsCyclesTableV1(inputdir, rclist);
    	// rc_list is the same list object as rclist, so later lookups through either name see the
    	// loaded table.
    	List<CycIF_RoundCycle> rc_list = rclist;
    	// The loaded table is checked against these marker names before any scene is processed;
    	// the later FindMarker calls look markers up by the same names.
    	Tools.CheckRoundCycleList(rc_list, true, log, "Ecad", "CD44", "CD45", "CK5", "CK7", "CK14", "CK19");
    	
    	File out = new File(outputdir);
    	if (!out.exists())
    		out.mkdirs();
    	
    	// Generate improved Z Projection
    	if (improvedapi)
    		ImprovedDAPI(inputdir, scenes, outputdir);
    	
    	// Let's go
    	boolean work = Segment_WaitForScene.isEmpty();
    	// work starts false when Segment_WaitForScene is set: scenes are skipped until one equals
    	// it ignoring case, and that scene and every later one are processed, e.g. scenes [1, 2,
    	// 3] with "2" process 2 and 3. scene is declared outside the try so the catch can name it.
    	String scene = null;
    	Iterator<String> iter = scenes.iterator();
    	while(iter.hasNext())
	    {
    		try
    		{
	    		// Each stage ANDs its outcome into keepworking, so a failed stage skips the later
	    		// stages for this scene while the loop moves on. The DAPI image read below is the
	    		// file ImprovedDAPI writes, so with improvedapi false it must already exist from
	    		// an earlier run.
	    		boolean keepworking = true;
	    		scene = iter.next();
	    		if (!work)
	    		{
	    			if (!scene.equalsIgnoreCase(Segment_WaitForScene))
	    				continue;
	    			else
	    				work = true;
	    		}
	    		
	    		// Load image
	    		BufferedImage imdapi = ImageIO.Read(outputdir + "/Scene " + scene + " - ZProjectionDAPI.png");
	    		
	    		// Find Regions Of Interest (ROI) - Nuclei Safety Mask
	    		if (masksegment)
	    			keepworking &= FindMask(imdapi, outputdir, scene, nbCPU);
	    		
	    		// Load changes of scene size for crop
	    		if (keepworking)
	    			keepworking &= FindCropSize(outputdir, scene, nbCPU);
	    		
	    		// IMPORTANT: the unstained cells are the whole scene minus the other markers (will be processed last)
	    		
	    		BufferedImage unstained = ImageNew.Same(imdapi);
	    		// The unstained image starts fully on (65535) and each marker segmentation below
	    		// sets its own pixels to 0, so what remains is what no marker covers.
	    		ImageOperations.Fill(unstained, 65535);
	    		// Paints the crop margins with 0 so the cropped-off border never counts as
	    		// unstained.
	    		if (keepworking)
	    			AutoCrop(unstained);
	    		
	    		// 1. Process markers
	    		if (keepworking && markersegment)
	    		{
		    		try
		    		{
		    			// 1.1 EcadCks Segmentation
			    		CycIF_RoundCycle rc = Tools.FindMarker("Ecad", rc_list);
			    		// A marker missing from the table or an image that cannot be loaded raises
			    		// an exception that the catch below turns into keepworking = false for
			    		// this scene.
			    		BufferedImage ecad = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
			    		rc = Tools.FindMarker("CK7", rc_list);
			    		BufferedImage ck7 = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
			    		rc = Tools.FindMarker("CK19", rc_list);
			    		BufferedImage ck19 = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
			    		BufferedImage ecadseg = EcadCksSegmentation(ecad, ck7, ck19, outputdir, scene, nbCPU);
			    		// Keeps unstained only where the EcadCks mask is 0 and writes 0 elsewhere;
			    		// the same call follows the CD45 and CD44 segmentations.
			    		ImageComparator.Compare(ecadseg, "==", 0, unstained, 0, unstained); // background
			    		// Free some memory
			    		ecadseg = allocator.Release(ecadseg);
			    		ecad = allocator.Release(ecad);
			    		ck7 = allocator.Release(ck7);
			    		ck19 = allocator.Release(ck19);
			    		rc = null;
			    		
			    		// With freememory set, cached images are dropped between markers to keep
			    		// peak memory down on large scenes.
			    		if (freememory)
			    			allocator.ClearAll(true); // free cached images
			    		
			    		// 1.2 - CD45 Segmentation
			    		rc = Tools.FindMarker("CD45", rc_list);
			    		BufferedImage cd45 = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
			    		BufferedImage cd45seg = CD45Segmentation(cd45, outputdir, scene, nbCPU);
			    		ImageComparator.Compare(cd45seg, "==", 0, unstained, 0, unstained);
			    		// Free some memory
			    		cd45seg = allocator.Release(cd45seg);
			    		cd45 = allocator.Release(cd45);
			    		rc = null;
			    		
			    		if (freememory)
			    			allocator.ClearAll(true); // free cached images
			    		
			    		// 1.3 - CD44 Segmentation
			    		rc = Tools.FindMarker("CD44", rc_list);
			    		BufferedImage cd44 = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
			    		BufferedImage cd44seg = CD44Segmentation(cd44, outputdir, scene, nbCPU);
			    		ImageComparator.Compare(cd44seg, "==", 0, unstained, 0, unstained);
			    		// Free some memory
			    		cd44seg = allocator.Release(cd44seg);
			    		cd44 = allocator.Release(cd44);
			    		rc = null;
			    		
			    		// 1.4 - Unstained Segmentation (what no marker covers)
			    		ImageIO.Write(ImageConverter.UShortGrayToBinary(unstained), outputdir + "/Scene " + scene + " - Unstained Segmentation.png", ImageIO.PNG);
			    		// Free some memory
			    		unstained = allocator.Release(unstained);
			    		// The unstained mask has already been written to file, which the nuclei
			    		// stage and SegmentCells read back.
			    		allocator.ClearAll(true);
		    		}
		    		catch (Exception ex)
		    		{
		    			// Error is caught as well as Exception, so an out-of-memory during one
		    			// scene's markers stops only that scene's later stages.
		    			ex.printStackTrace();
		    			log.addNewException(ex);
		    			log.addComment("Cannot find/process marker image for scene " + scene);
		    			keepworking = false;
		    		}
		    		catch (Error e)
		    		{
		    			e.printStackTrace();
		    			log.addNewError(e);
		    			log.addComment("Cannot find/process marker image for scene " + scene);
		    			keepworking = false;
		    		}
	    		}
	    		
	    		// 2. Nuclei Segmentation
	    		if (keepworking && nucleisegment)
	    		{
		    		try
		    		{
		    			// The safety mask is read back from the file FindMask wrote, converted to
		    			// 16-bit so it can be combined with the other 16-bit masks.
		    			BufferedImage mask = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei Safety Mask.png"));
		    			BufferedImage imnuclei = null;
		    			// With Intensity below 0 the image is the contrast-equalized file FindMask
		    			// wrote; otherwise a clone of the DAPI projection is used, so scaling it
		    			// never changes imdapi.
		    			if (Intensity < 0)
		    				imnuclei = ImageIO.Read(outputdir + "/Scene " + scene + " - ZProjectionDAPI CE.png"); // constrast equalizer
		    			else
		    			{
		    				imnuclei = ImageNew.Clone(imdapi);
		    				// Intensity 0 or 1 leaves the clone as is; e.g. Intensity 2 doubles
		    				// every pixel, with the last four arguments bounding the result to
		    				// 0..65535.
		    				if (1 < Intensity)
		    					ImageArithmetic.Multiply(imnuclei, Intensity, imnuclei, 0, 0, 65535, 65535);
		    			}
		    			
		    			// Segment nuclei (big stained cells)
		    			BufferedImage ecadcks = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir + "/Scene " + scene + " - EcadCks Segmentation.png"));
		    			// All three masks come from the files the marker stage wrote, so this
		    			// stage can run on a rerun with markersegment off.
		    			BufferedImage cd45 = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir + "/Scene " + scene + " - CD45 Segmentation.png"));
		    			BufferedImage uns = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir + "/Scene " + scene + " - Unstained Segmentation.png"));
		    			// Where uns is 0 it takes the EcadCks value, so uns becomes the union of
		    			// unstained and EcadCks; the next line adds CD45 the same way, leaving out
		    			// only CD44.
		    			ImageComparator.Compare(uns, "!=", 0, uns, ecadcks, uns);
		    			ImageComparator.Compare(uns, "!=", 0, uns, cd45, uns);
		    			// Dilating by an 11-pixel disk lets the big-nuclei search reach a little
		    			// past the edge of those regions.
		    			BufferedImage maskdil = dilate.Filter(uns, sedisk11, nbCPU);
		    			// Keeps the smaller of the safety mask and the dilated region at each
		    			// pixel, so nuclei are searched only inside the safety mask near non-CD44
		    			// regions.
		    			ImageComparator.Compare(mask, "<", maskdil, mask, maskdil, maskdil); // allow to dilate into stained areas
		    			// Written as "Nuclei BigNuclei+" files, which SplitSegmentations reads and
		    			// then deletes.
		    			SegmentNuclei(imnuclei, maskdil, false, scene, "BigNuclei", outputdir, true, nbCPU);
		    			ecadcks = allocator.Release(ecadcks);
		    			cd45 = allocator.Release(cd45);
		    			uns = allocator.Release(uns);
		    			maskdil = allocator.Release(maskdil);
		    			allocator.ClearAll(true);
		    			
		    			// Segment nuclei (small, CD44 stained cells)
		    			BufferedImage cd44 = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir + "/Scene " + scene + " - CD44 Segmentation.png"));
		    			// The CD44 pass builds its own region from the dilated CD44 mask and uses
		    			// the small-nuclei segmenter; its "Nuclei CD44+" files are merged in later
		    			// by SortLabeling.
		    			maskdil = dilate.Filter(cd44, sedisk11, nbCPU);
		    			ImageComparator.Compare(mask, "<", maskdil, mask, maskdil, maskdil);
		    			SegmentNuclei(imnuclei, maskdil, true, scene, "CD44", outputdir, true, nbCPU);
		    			cd44 = allocator.Release(cd44);
		    			maskdil = allocator.Release(maskdil);
		    			imnuclei = allocator.Release(imnuclei);
		    			allocator.ClearAll(true);
		    			
		    			// Split and merge segmentations
		    			SplitSegmentations(outputdir, scene);
		    			// SplitSegmentations must run first, since MergeSegmentations reads the
		    			// EcadCKs+, CD45+ and Unstained+ files it writes.
		    			allocator.ClearAll(true);
		    			MergeSegmentations(outputdir, scene);
		    			allocator.ClearAll(true);
		    		}
		    		catch (Exception ex)
		    		{
		    			ex.printStackTrace();
		    			log.addNewException(ex);
		    			log.addComment("Cannot segment nuclei for scene " + scene);
		    			keepworking = false;
		    		}
		    		catch (Error e)
		    		{
		    			e.printStackTrace();
		    			log.addNewError(e);
		    			log.addComment("Cannot segment nuclei for scene " + scene);
		    			keepworking = false;
		    		}
	    		}
	    		
	    		// 3. Cell Segmentation
	    		if (keepworking && cellsegment)
	    		{
		    		try
		    		{
		    			// Reads the "Nuclei Segmentation Basins.tif" that MergeSegmentations
		    			// writes, plus the marker masks from the marker stage.
		    			SegmentCells(inputdir, outputdir, scene, nbCPU);
		    		}
		    		catch (Exception ex)
		    		{
		    			ex.printStackTrace();
		    			log.addNewException(ex);
		    			log.addComment("Cannot segment cells for scene " + scene);
		    			keepworking = false;
		    		}
		    		catch (Error e)
		    		{
		    			e.printStackTrace();
		    			log.addNewError(e);
		    			log.addComment("Cannot segment cells for scene " + scene);
		    			keepworking = false;
		    		}
	    		}
	    		
	    		scene = null;
	    		
	    		// With SingleWork set, the loop ends after the first scene that was not skipped by
	    		// Segment_WaitForScene.
	    		if (SingleWork)
	    			break;
    		}
    		catch (Exception ex)
    		{
    			// Failures outside the staged try blocks, such as a missing DAPI projection file,
    			// are logged with the scene name and the loop goes on to the next scene.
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
	    }
    	
    	// End!
    	System.out.println("Segmentation done. " + Copyright);
    	iter = null;
		
		// Closes the log opened at the start of this run.
		log.Stop();
    }
    
    /**
     * Segments nuclei separately in every DAPI file of each scene, without markers or the
     * round/cycle table, and writes one statistics text file per scene. It records per-file
     * maximum, average, median, nucleus count and zero-label pixel count, then standard deviations
     * across files and statistics of the per-pixel range between files.
     */
    public void SegmentDapis	(String inputdir, String outputdir, int nbCPU) throws Exception
    {
    	log.StartNewLog(this, "./");
    	
    	System.out.println(Copyright);
    	System.out.println("\n\nDapis segmentation of '" + inputdir + "':");
    	
    	// Retrieve scenes
    	List<String> scenes = Tools.FindScenes(inputdir, "");
    	System.out.print(scenes.size() + " scene(s) found: ");
    	ListIO.Display(scenes, " ");
    	
    	File out = new File(outputdir);
    	if (!out.exists())
    		out.mkdirs();
    	
    	// Let's go
    	boolean work = Segment_WaitForScene.isEmpty();
    	// Same wait-for-scene rule as Segment: scenes before the one named in Segment_WaitForScene
    	// are skipped.
    	String scene = null;
    	Iterator<String> iter = scenes.iterator();
    	while(iter.hasNext())
	    {
    		try
    		{
    			scene = iter.next();
    			if (!work)
    			{
    				if (!scene.equalsIgnoreCase(Segment_WaitForScene))
    					continue;
    				else
    					work = true;
    			}
    			
    			// Retrieve dapi files
    			File[] dapifiles = new File(inputdir).listFiles(Tools.CreateFNF(scene, 1));
    			// Sorting fixes the file order so index f, used in every output name, follows
    			// file-name order; a null from listFiles makes Arrays.sort throw, which the outer
    			// catch logs for this scene.
    			Arrays.sort(dapifiles);
    			BufferedImage min = null, max = null;
    			StringBuilder sb = new StringBuilder(1000);
    			// One slot per DAPI file, filled in the loop and summarised after it.
    			double[] averages = new double[dapifiles.length], medians = new double[dapifiles.length], maxima = new double[dapifiles.length];
    			for (int f = 0; f < dapifiles.length; ++f)
    			{
    				// Load image
		    		BufferedImage imdapi = ImageIO.Read(dapifiles[f]);
		    		
		    		// Determine intensity information
		    		averages[f] = IF.Average(imdapi);
		    		maxima[f] = IF.Maximum(imdapi);
		    		// Ranks must run before Rank50, which reads the ranks it computed.
		    		IF.Ranks(imdapi);
		    		medians[f] = IF.Rank50();
		    		sb.append(dapifiles[f].getAbsolutePath() + ":\n");
		    		sb.append(" - Maxima = " + maxima[f] + "\n");
		    		sb.append(" - Average = " + averages[f] + "\n");
		    		sb.append(" - Median = " + medians[f] + "\n");
		    		
		    		// The first file seeds the min and max images; later files update them.
		    		if (min == null)
		    		{
		    			min = ImageNew.Clone(imdapi);
		    			max = ImageNew.Same(imdapi);
		    		}
		    		// Per-pixel running minimum and maximum across the scene's DAPI files; their
		    		// difference becomes the range image after the loop.
		    		ImageComparator.Compare(imdapi, "<", min, imdapi, min, min);
		    		ImageComparator.Compare(imdapi, ">", max, imdapi, max, max);
		    		
		    		// Find Regions Of Interest (ROI)
		    		FindMask(imdapi, outputdir, scene + " - Dapi " + f, nbCPU);
		    		
		    		// Load changes of scene size for crop
		    		FindCropSize(outputdir, scene + " - Dapi " + f, nbCPU);
		    		
		    		try
		    		{
		    			// FindMask and FindCropSize above ran under the name "<scene> - Dapi <f>",
		    			// so each file has its own safety mask and CE image; their return values
		    			// are not checked here.
		    			BufferedImage mask = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir + "/Scene " + scene + " - Dapi " + f + " - Nuclei Safety Mask.png"));
		    			BufferedImage maskdil = dilate.Filter(mask, sedisk11, nbCPU);
		    			ImageComparator.Compare(mask, "<", maskdil, mask, maskdil, maskdil); // allow to dilate into stained areas
		    			// rename is false, so the segmenter's fixed-name outputs stay in place for
		    			// the basins read below and for RenameDapis.
		    			SegmentNuclei(imdapi, maskdil, false, scene, "Dapi " + f, outputdir, false, nbCPU);
		    			maskdil = allocator.Release(maskdil);
		    			mask = null;
		    			
		    			// Determine number of nuclei, and number of pixels that are not nuclei
		    			BufferedImage basins = ImageIO.Read(outputdir + "/Watershed - Basins.tif");
		    			// The largest basin label is recorded as the nucleus count, and the number
		    			// of label-0 pixels as the non-nucleus pixel count.
		    			sb.append(" - #Nuclei = " + IF.Maximum(basins) + "\n");
		    			sb.append(" - #Pixels = " + IF.Counter(basins, 0) + "\n\n");
		    			basins = null;
		    			
		    			// Rename and remove temporary segmentation files
		    			RenameDapis(scene, "Dapi " + f, outputdir);
		    			// RenameDapis has already moved the fixed-name files, so the next file's
		    			// segmentation does not overwrite this one's.
		    			allocator.ClearAll(true);
		    		}
		    		catch (Exception ex)
		    		{
		    			ex.printStackTrace();
		    			log.addNewException(ex, "Cannot segment nuclei for scene " + scene);
		    		}
		    		catch (Error e)
		    		{
		    			e.printStackTrace();
		    			log.addNewError(e, "Cannot segment nuclei for scene " + scene);
		    		}
		    		
		    		// Breaks only the file loop: statistics are still written for the scene, and
		    		// the scene loop continues.
		    		if (SingleWork)
		    			break;
    			}
    			
    			// add dapis summary (to determine range stats)
    			sb.append("\n\nStandard Deviations:\n");
    			// Moments must precede StandardDeviation, which reads the moments just computed;
    			// the same pairing is used for each array and, through IF, for the range image.
    			AF.Moments(maxima);
    			sb.append(" - Maxima = " + AF.StandardDeviation() + "\n");
    			AF.Moments(averages);
    			sb.append(" - Averages = " + AF.StandardDeviation() + "\n");
    			AF.Moments(medians);
    			sb.append(" - Medians = " + AF.StandardDeviation() + "\n");
    			// Per-pixel spread of DAPI intensity across files, e.g. 1200 at a pixel whose
    			// values were 800, 2000 and 1500.
    			BufferedImage ranges = ImageArithmetic.Subtract(max, min);
    			sb.append("\n\nRanges:\n");
    			sb.append(" - min = " + IF.Minimum(ranges) + "\n");
    			sb.append(" - max = " + IF.Maximum(ranges) + "\n");
    			IF.Moments(ranges);
    			sb.append(" - Average = " + IF.Average() + "\n");
    			sb.append(" - Standard Deviation = " + IF.StandardDeviation() + "\n");
    			IF.Ranks(ranges);
    			sb.append(" - Median = " + IF.Rank50() + "\n");
    			// Width of the central 90% of range values, taken as Rank95 minus Rank05; the next
    			// line does the same for the central 95%.
    			sb.append(" - 90% Confidence = " + (IF.Rank95() - IF.Rank05()) + "\n");
    			sb.append(" - 95% Confidence = " + (IF.Rank975() - IF.Rank025()) + "\n");
    			// write statistics file
    			DataOutputStream statsfile = new DataOutputStream(new FileOutputStream(outputdir + "/Scene " + scene + " - Statistics.txt"));
    			// Text is written as ISO-8859-1 bytes.
    			statsfile.write(sb.toString().getBytes("ISO-8859-1"));
    			statsfile.close();
    			statsfile = null;
    			sb = null;
    			min = allocator.Release(min);
    			max = allocator.Release(max);
    			ranges = allocator.Release(ranges);
	    		
	    		maxima = null;
	    		medians = null;
	    		averages = null;
	    		scene = null;
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    			log.addNewException(ex, "Cannot segment scene " + scene);
    		}
    		catch (Error e)
    		{
    			e.printStackTrace();
    			log.addNewError(e, "Cannot segment scene " + scene);
    		}
	    }
    	
    	// End!
    	System.out.println("Segmentation done. " + Copyright + "\n");
    	iter = null;
		
		log.Stop();
    }
    
    
    /**
     * Runs one nuclei segmentation inside mask and, when rename is true, moves its fixed-name
     * outputs to "Scene <scene> - Nuclei <name>+ ..." names. Calls with rename true must rename
     * before the next call, since every run writes the same file names.
     */
    private void SegmentNuclei	(BufferedImage nuclei, BufferedImage mask, boolean small, String scene, 
    							String name, String output, boolean rename, 
    							int nbCPU) throws IOException, InterruptedException
    {
		// Segment nuclei
		boolean dirtybackground = false;
		int simplifytexture = 2;
		boolean equalize = false;
		boolean fillholes = true;
		boolean DeleteOnTop = true;
		boolean roi100saver = false;
		int minsurface = 120;
		// Small nuclei use the small segmenter with a minimum surface of 60 instead of 120; the
		// other settings are shared.
		if (small)
			dapismall.Segmentation(nuclei, dirtybackground, simplifytexture, equalize, fillholes, DeleteOnTop, roi100saver, mask, 60, output, nbCPU);
		else
			dapi.Segmentation(nuclei, dirtybackground, simplifytexture, equalize, fillholes, DeleteOnTop, roi100saver, mask, minsurface, output, nbCPU);
		
		// Rename some files
		if (rename)
			Rename(scene, name, output);
    }
    
    /**
     * Skiz constraints per nucleus: CD45 nuclei get CD45radius and unstained nuclei UNradius,
     * while CD44 and EcadCks nuclei use radii computed from the image.
     */
    private float CD44radius	= 30;
    private float CD45radius	= 7;
    private float CKradius	= 45;
    private float UNradius	= 3;
    /**
     * Builds cell regions around the merged nuclei. It combines Sobel gradients of the five marker
     * images, each limited to its dilated marker mask, into one relief, floods it from the nuclei
     * with a watershed bounded by an outer ring, and votes a marker class per nucleus. The cells
     * are then cut to each nucleus's skiz zone, and two colour overlays are written. The no-nuclei
     * case writes the nuclei basins unchanged as the cell basins.
     */
    private void SegmentCells	(String inputdir, String outputdir, String scene, int nbCPU) throws Exception
    {
    	List<CycIF_RoundCycle> rc_list = rclist;
    	// Normally Segment has already filled rclist; the table is loaded here only when the list
    	// is empty.
    	if (rclist.isEmpty())
    	{
    		Tools.LoadRoundsCyclesTableV1(inputdir, rclist);
    		Tools.CheckRoundCycleList(rc_list, true, log, "Ecad", "CD44", "CD45", "CK7", "CK19");
    	}
    	
    	// Retrieve Nuclei Segmentation Basins
 		BufferedImage basins = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei Segmentation Basins.tif");
 		// Basin labels run up to max, so max sizes the vote, radius and class arrays below.
 		int max = (int)IF.Maximum(basins);
 		// A label above every nucleus label marks the outer ring that bounds the watershed, e.g.
 		// 513 when max is 500; it is removed again after flooding.
 		int background = max + 13;
 		// Writing the basins unchanged still produces the cell basins file later stages expect.
 		if (max == 0)
 		{
 			log.addComment("Cell segmentation impossible in scene " + scene + ", no nuclei found.");
 			ImageIO.Write(basins, outputdir + "/Scene " + scene + " - Cell Segmentation Basins.tif", ImageIO.TIF);
 			return;
 		}
 		
 		// Process stainings
 		
 		// Cytokeratins
 		CycIF_RoundCycle rc = Tools.FindMarker("Ecad", rc_list);
 		BufferedImage ecad = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
 		rc = null;
 		// The undilated binary mask is kept for the colour overlay; only the dilated 16-bit copy
 		// limits the intensities.
 		BufferedImage ckmask = ImageIO.Read(outputdir + "/Scene " + scene + " - EcadCks Segmentation.png");
 		BufferedImage conv = ImageConverter.BinaryToUShortGray(ckmask);
 		// Dilation by an 11-pixel disk lets the gradient include the edges just outside the
 		// segmented stain.
 		BufferedImage ckseg = dilate.Filter(conv, sedisk11, nbCPU);
 		conv = allocator.Release(conv);
 		rc = Tools.FindMarker("CK7", rc_list);
 		BufferedImage ck7 = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
 		rc = null;
 		rc = Tools.FindMarker("CK19", rc_list);
 		BufferedImage ck19 = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
 		rc = null;
 		// Marker intensities outside the dilated EcadCks mask are set to 0, so only stained areas
 		// produce gradient; CD44 and CD45 are limited the same way below.
 		ImageComparator.Compare(ckseg, "!=", 0, ecad, 0, ecad);
 		ImageComparator.Compare(ckseg, "!=", 0, ck7, 0, ck7);
 		ImageComparator.Compare(ckseg, "!=", 0, ck19, 0, ck19);
		// Same dynamic expansion settings as EcadCksSegmentation uses on these images.
		dynexp.FilterWithConditions(ecad, 1.0, 0.5, 0, 0, 65535, ecad, nbCPU);
 		dynexp.FilterWithConditions(ck7, 0.5, 0.5, 0, 0, 65535, ck7, nbCPU);
 		dynexp.FilterWithConditions(ck19, 0.5, 0.5, 0, 0, 65535, ck19, nbCPU);
 		// maxgrad becomes the per-pixel maximum of the Sobel gradients of all five markers;
 		// gradient is reused as the output buffer for each later image.
 		BufferedImage gradient = sobel.Filter(ecad, nbCPU);
 		BufferedImage maxgrad = ImageNew.Clone(gradient);
 		sobel.Filter(ck7, gradient, nbCPU);
 		ImageOperations.Maximum(gradient, maxgrad, maxgrad);
 		sobel.Filter(ck19, gradient, nbCPU);
 		ImageOperations.Maximum(gradient, maxgrad, maxgrad);
 		ck7 = allocator.Release(ck7);
 		ck19 = allocator.Release(ck19);
 		ecad = allocator.Release(ecad);
 		
 		// CD44
 		rc = Tools.FindMarker("CD44", rc_list);
 		BufferedImage cd44 = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
 		rc = null;
 		BufferedImage cd44mask = ImageIO.Read(outputdir + "/Scene " + scene + " - CD44 Segmentation.png");
 		conv = ImageConverter.BinaryToUShortGray(cd44mask);
 		BufferedImage cd44seg = dilate.Filter(conv, sedisk11, nbCPU);
 		conv = allocator.Release(conv);
 		
 		// CD45
 		rc = Tools.FindMarker("CD45", rc_list);
 		BufferedImage cd45 = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
 		rc = null;
 		BufferedImage cd45mask = ImageIO.Read(outputdir + "/Scene " + scene + " - CD45 Segmentation.png");
 		conv = ImageConverter.BinaryToUShortGray(cd45mask);
 		BufferedImage cd45seg = dilate.Filter(conv, sedisk11, nbCPU);
 		conv = allocator.Release(conv);
 		
 		ImageComparator.Compare(cd44seg, "!=", 0, cd44, 0, cd44);
 		ImageComparator.Compare(cd45seg, "!=", 0, cd45, 0, cd45);
 		dynexp.FilterWithConditions(cd44, 1.0, 0.5, 0, 0, 65535, cd44, nbCPU);
 		dynexp.FilterWithConditions(cd45, 1.0, 0.5, 0, 0, 65535, cd45, nbCPU);
 		sobel.Filter(cd44, gradient, nbCPU);
 		ImageOperations.Maximum(gradient, maxgrad, maxgrad);
 		sobel.Filter(cd45, gradient, nbCPU);
 		ImageOperations.Maximum(gradient, maxgrad, maxgrad);
 		cd44 = allocator.Release(cd44);
 		cd45 = allocator.Release(cd45);

 		// compute radii for all nuclei
 		BufferedImage imdapi = ImageIO.Read(outputdir + "/Scene " + scene + " - ZProjectionDAPI.png");
 		// One radius per nucleus label from the DAPI image and the basins, used as the skiz
 		// constraint for CD44 and EcadCks nuclei.
 		double[] radii = Tools.FindAdaptedRadii(imdapi, basins, 1.0);
 		
 		// labelling
		BufferedImage imdil = dilate.Filter(basins, sehex53, nbCPU);
		// After dilating the labels by a 53-pixel hexagon, every pixel within reach of a nucleus
		// becomes background and the rest 0.
		ImageComparator.Compare(imdil, "!=", 0, background, 0, imdil);
		// The morphological gradient of that two-valued image is a thin ring at its outer edge.
		BufferedImage contour = gradde.Filter(imdil, sehex1, nbCPU);
		// Adding the ring to the basins, where those pixels are 0, gives a marker labelled
		// background that encloses all nuclei, so the watershed cannot flood past it.
		ImageArithmetic.Add(basins, contour, basins);
		imdil = allocator.Release(imdil);
		contour = allocator.Release(contour);
		// Floods the combined gradient from the nuclei labels and the ring, so cells split along
		// strong marker edges.
		watershed.watershed(maxgrad, basins, sedisk1);
		BufferedImage watbasins = watershed.Basins();
		// Pixels of the ring's basin are set to 0, here and in the nuclei basins, so only nucleus
		// labels remain.
		ImageComparator.Compare(watbasins, "!=", background, watbasins, 0, watbasins);
		ImageComparator.Compare(basins, "!=", background, basins, 0, basins);
		gradient = allocator.Release(gradient);
		maxgrad = allocator.Release(maxgrad);
		
		// Add Unstained cells
		BufferedImage uns = ImageIO.Read(outputdir + "/Scene " + scene + " - Unstained Segmentation.png");
		conv = ImageConverter.BinaryToUShortGray(uns);
		// The unstained mask is dilated like the marker masks before voting.
		BufferedImage unseg = dilate.Filter(conv, sedisk11, nbCPU);
		conv = allocator.Release(conv);

 		// find marker for each basins
 		short[] sbcd44 = ((DataBufferUShort)cd44seg.getRaster().getDataBuffer()).getData();
 		short[] sbcd45 = ((DataBufferUShort)cd45seg.getRaster().getDataBuffer()).getData();
 		short[] sbcks = ((DataBufferUShort)ckseg.getRaster().getDataBuffer()).getData();
 		short[] sbuns = ((DataBufferUShort)unseg.getRaster().getDataBuffer()).getData();
 		int[] ibbas = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
 		int colcd44 = 0, colcd45 = 1, colecad = 2, colunst = 3;
 		// One row per label and one column per class (CD44, CD45, EcadCks, unstained), counting
 		// the nucleus's pixels inside each dilated mask.
 		int[][] votes = new int[max + 1][4];
 		for (int i = 0; i < sbcks.length; ++i)
 		{
 			if (0 < ibbas[i])
 			{
 				int label = ibbas[i];
 				if (sbcd44[i] != 0)
 					votes[label][colcd44]++;
 				if (sbcd45[i] != 0)
 					votes[label][colcd45]++;
 				if (sbcks[i] != 0)
 					votes[label][colecad]++;
 				if (sbuns[i] != 0)
 					votes[label][colunst]++;
 			}
 		}
 		
 		// choose the staining of each nucleus (& set radii)
 		int[] positive = new int[max + 1];
 		float[] constraints = new float[max + 1];
 		for (int i = 0; i < positive.length; ++i)
 		{
 			// The winning column sets the class, e.g. votes [10, 0, 250, 40] give 2 (EcadCks) and
 			// the nucleus's own radius; a CD45 win gives 7 and an unstained win 3.
 			positive[i] = AF.MaximumIndex(votes[i]); // take only unique max
 			switch (positive[i])
 			{
 			case 1:
 				constraints[i] = CD45radius;
 				break;
 			case 3:
 				constraints[i] = UNradius;
 				break;
 			case 0:
 			case 2:
 				constraints[i] = (float)radii[i];
 				break;
 			default:
 				throw new Error ("Must not occur!!!");
 			}
 		}
 		radii = null;
 		
 		// constrain cells by the skiz of the nuclei
 		BufferedImage skizlabels = skiz.Filter(basins, sem3, false, constraints, nbCPU);
 		// The skiz labels are saved before being used to cut the cells.
 		ImageIO.Write(skizlabels, outputdir + "/Scene " + scene + " - Skiz.tif", ImageIO.TIF);
 		// A watershed pixel keeps its label only where the skiz gives the same label, so each cell
 		// stays inside its nucleus's zone.
 		ImageComparator.Compare(skizlabels, "==", watbasins, watbasins, 0, watbasins);
 		ImageIO.Write(watbasins, outputdir + "/Scene " + scene + " - Cell Segmentation Basins.tif", ImageIO.TIF);
 		
 		// Paint segmentation on image, with staining color for boundaries
 		BufferedImage dapirgb = ImageConverter.GrayToColor(imdapi);
 		// Pixels are three bytes each, so posrgb advances by 3 while pos advances by 1.
 		byte[] bbrgb = ((DataBufferByte)dapirgb.getRaster().getDataBuffer()).getData();
 		int width = imdapi.getWidth(), height = imdapi.getHeight();
 		int[] ibwat = ((DataBufferInt)watbasins.getRaster().getDataBuffer()).getData();
 		WritableRaster ckras = ckmask.getRaster();
 		WritableRaster cd44ras = cd44mask.getRaster();
 		WritableRaster cd45ras = cd45mask.getRaster();
 		WritableRaster unras = uns.getRaster();
 		for (int pos = 0, posrgb = 0, y = 0; y < height; ++y)
 		{
 			for (int x = 0; x < width; ++x, ++pos, posrgb += 3)
 			{
 				// Label-0 pixels keep the gray DAPI value.
 				if (ibwat[pos] == 0)
 					continue;
 				
 				// basin boundary
 				if (x == 0 || y == 0 || x == width - 1 || y == height - 1 ||
 					(0 < x && ibwat[pos - 1] < ibwat[pos]) ||
 					(x < width - 1 && ibwat[pos + 1] < ibwat[pos]) ||
 					(0 < y && ibwat[pos - width] < ibwat[pos]) ||
 					(y < height - 1 && ibwat[pos + width] < ibwat[pos]))
 				{
 					// A pixel is a boundary when it lies on the image edge or a 4-neighbour has a
 					// smaller label, so between labels 3 and 5 only the side labelled 5 is drawn.
 					if (ckras.getSample(x, y, 0) != 0)
 					{
 						// EcadCKs
 						bbrgb[posrgb + 2] = (byte)0xFF;
 						bbrgb[posrgb + 1] = 0;
 						bbrgb[posrgb] = 0;
 					}
 					else if (cd44ras.getSample(x, y, 0) != 0)
 					{
 						// CD44
 						bbrgb[posrgb] = (byte)0xFF;
 						bbrgb[posrgb + 2] = 0;
 						bbrgb[posrgb + 1] = 0;
 					}
 					else if (cd45ras.getSample(x, y, 0) != 0)
 					{
 						// CD45
 						bbrgb[posrgb + 1] = (byte)0xFF;
 						bbrgb[posrgb + 2] = 0;
 						bbrgb[posrgb] = 0;
 					}
 					else if (unras.getSample(x, y, 0) != 0)
 					{
 						// Unstained
 						bbrgb[posrgb] = 0;
 						bbrgb[posrgb + 2] = (byte)0xFF;
 						bbrgb[posrgb + 1] = (byte)0xFF;
 					}
 					else
 					{
 						// background
	 					bbrgb[posrgb] = 0;
	 					bbrgb[posrgb + 1] = (byte)0xFF;
	 					bbrgb[posrgb] = (byte)0xFF;
 					}
 				}
 				else
 				{
 					// inside the basin: tint with the staining color
 					if (ckras.getSample(x, y, 0) != 0)
 					{
 						// Inside a basin two channels are cleared, tinting the gray value with the
 						// stain's channel instead of painting over it.
 						bbrgb[posrgb + 1] = 0;
 						bbrgb[posrgb] = 0;
 					}
 					else if (cd44ras.getSample(x, y, 0) != 0)
 					{
 						bbrgb[posrgb + 2] = 0;
 						bbrgb[posrgb + 1] = 0;
 					}
 					else if (cd45ras.getSample(x, y, 0) != 0)
 					{
 						bbrgb[posrgb + 2] = 0;
 						bbrgb[posrgb] = 0;
 					}
 					else if (unras.getSample(x, y, 0) != 0)
 					{
 						bbrgb[posrgb] = 0;
 					}
 					else
 					{
 						bbrgb[posrgb] = 0;
 					}
 				}
 			}
 		}
 		// ImageIO.tag is a static switch set only around this write and reset to 0 right after it.
 		ImageIO.tag = 1;
 		ImageIO.Write(dapirgb, outputdir + "/Scene " + scene + " - Cell Segmentation Stainings.png", ImageIO.PNG);
 		ImageIO.tag = 0;
 		
 		// Paint segmentation on image, with staining color filling 
 		ImageConverter.GrayToColor(imdapi, dapirgb);
 		// Second overlay, redrawn on a fresh gray copy: colours follow the voted class of the
 		// pixel's label, so a whole cell shares its nucleus's colour.
 		for (int pos = 0, posrgb = 0, y = 0; y < height; ++y)
 		{
 			for (int x = 0; x < width; ++x, ++pos, posrgb += 3)
 			{
 				if (ibwat[pos] == 0)
 					continue;
 				
 				// basin boundary
 				if (x == 0 || y == 0 || x == width - 1 || y == height - 1 ||
 					(0 < x && ibwat[pos - 1] < ibwat[pos]) ||
 					(x < width - 1 && ibwat[pos + 1] < ibwat[pos]) ||
 					(0 < y && ibwat[pos - width] < ibwat[pos]) ||
 					(y < height - 1 && ibwat[pos + width] < ibwat[pos]))
 				{
 					// Class indices follow the vote columns: 0 CD44, 1 CD45, 2 EcadCks, 3
 					// unstained.
 					switch (positive[ibwat[pos]])
 					{
 					case 1:
 						// CD45
 						bbrgb[posrgb + 1] = (byte)0xFF;
 						bbrgb[posrgb + 2] = 0;
 						bbrgb[posrgb] = 0;
 						break;
 					case 0:
 						// CD44
 						bbrgb[posrgb] = (byte)0xFF;
 						bbrgb[posrgb + 2] = 0;
 						bbrgb[posrgb + 1] = 0;
 						break;
 					case 3:
 						// Unstained
 						bbrgb[posrgb] = 0;
 						bbrgb[posrgb + 2] = (byte)0xFF;
 						bbrgb[posrgb + 1] = (byte)0xFF;
 						break;
 					case 2:
 						// EcadCKs
 						bbrgb[posrgb + 2] = (byte)0xFF;
 						bbrgb[posrgb + 1] = 0;
 						bbrgb[posrgb] = 0;
 						break;
 					default:
 						bbrgb[posrgb] = 0;
 						bbrgb[posrgb + 1] = (byte)0xFF;
 						bbrgb[posrgb] = (byte)0xFF;
 					}
 				}
 				else
 				{
 					// inside the basin: tint with the staining color
 					switch (positive[ibwat[pos]])
 					{
 					case 0:
 						bbrgb[posrgb + 2] = 0;
 						bbrgb[posrgb + 1] = 0;
 						break;
 					case 1:
 						bbrgb[posrgb + 2] = 0;
 						bbrgb[posrgb] = 0;
 						break;
 					case 2:
 						bbrgb[posrgb + 1] = 0;
 						bbrgb[posrgb] = 0;
 						break;
 					case 3:
 						bbrgb[posrgb] = 0;
 						break;
 					default:
 						bbrgb[posrgb] = 0;
 					}
 				}
 			}
 		}
 		ImageIO.tag = 1;
 		ImageIO.Write(dapirgb, outputdir + "/Scene " + scene + " - Cell Segmentation Full Color.png", ImageIO.PNG);
 		ImageIO.tag = 0;

 		// Wrap-up
 		bbrgb = null;
 		ibwat = null;
 		unras = null;
 		cd45ras = null;
 		cd44ras = null;
 		ckras = null;
 		imdapi = allocator.Release(imdapi);
 		dapirgb = allocator.Release(dapirgb);
 		uns = allocator.Release(uns);
 		skizlabels = allocator.Release(skizlabels);
 		basins = allocator.Release(basins);
 		cd44mask = allocator.Release(cd44mask);
 		cd45mask = allocator.Release(cd45mask);
 		allocator.ClearAll(true);
    }
    
    /**
     * Area limits in pixels for the CD45 closings and the opening shared by CD44 and CD45.
     */
    private final int CDAreaClosingValue1 = 2000;
    private final int CDAreaClosingValue2 = 3000;
    private final int CDAreaOpeningValue  = 100;
    /**
     * Segments CD44 into a 16-bit mask of 0 and 65535 and writes it as "CD44 Segmentation.png".
     * With easymarkers it keeps pixels between the table's min and max thresholds. Otherwise it
     * filters a top-hat, thresholds with the mean of the two lowest automatic thresholds, and
     * cleans up with morphology.
     */
    private BufferedImage CD44Segmentation	(BufferedImage cdx, String outputdir, String scene, int nbCPU) throws IOException
    {
    	// Save image
    	AutoCrop(cdx);
    	// AutoCrop changes cdx in place, so the saved image and the caller's image are both
    	// cropped.
    	ImageIO.Write(cdx, outputdir + "/Scene " + scene + " - CD44.png", ImageIO.PNG);
    	
    	// Create simple binary from threshold
    	if (easymarkers)
    	{
    		List<CycIF_RoundCycle> rc_list = rclist;
    		CycIF_RoundCycle rc = Tools.FindMarker("CD44", rc_list);
    		// The binary filter keeps pixels at or above minthreshold, and the next line drops
    		// those above maxthreshold, so the mask is the band [min, max].
    		BufferedImage imthresh = binary.Filter(cdx, rc.minthreshold, nbCPU);
    		ImageComparator.Compare(cdx, "<=", rc.maxthreshold, imthresh, 0, imthresh);
    		
    		ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir + "/Scene " + scene + " - CD44 Segmentation.png", ImageIO.PNG);
    		return imthresh;
    	}
    	
    	// Enhanced detailled Segmentation
    	
    	// Pre-Processing
    	BufferedImage imgray = ImageConverter.UShortGrayToGray(cdx, true);
    	// The white top-hat with a 73-pixel hexagon keeps structures smaller than the element and
    	// removes the slowly varying background.
    	BufferedImage reswth = wth.Filter(imgray, sehex73, nbCPU);
    	// The mean is truncated to an integer before use as the cut-off.
    	double average = (int)IF.Average(reswth, 0);
    	// Pixels at or below the mean are set to 0 and the rest keep their value.
    	ImageComparator.Compare(reswth, ">", (int)average, reswth, 0, reswth);
    	// Closing by reconstruction, a closing and an area closing join nearby stained fragments
    	// before thresholding.
    	BufferedImage resclrec = clrec.Filter(reswth, sedisk11, nbCPU);
    	BufferedImage rescl = close.Filter(resclrec, sedisk7, nbCPU);
    	BufferedImage resac = ac.Filter(rescl, 4000, true);
    	
    	// Free some memory
		reswth = allocator.Release(reswth);
		resclrec = allocator.Release(resclrec);
		rescl = allocator.Release(rescl);

        // Apply all Automatic thresholding algorithms
		for (int i = 0; i < thresholders.length; ++i)
        {
            // Thresholding
            BufferedImage resthres = thresholders[i].Filter(resac, 0, nbCPU);
            
            // Free some memory
    		resthres = allocator.Release(resthres);
	            
            // Store threshold
            thresholds[i] = thresholders[i].getThreshold(0);
        }
        
        // Sorted ascending, the mean of the two lowest is used, e.g. [40, 52, 61, 90] give (40 +
        // 52) >> 1 = 46; the shift rounds down.
        Arrays.sort(thresholds);
        
        // mean of the two lowest thresholds
        int threshold = thresholds[1] + thresholds[0]; threshold >>= 1;
        // Thresholds resac in place.
        binary.Filter(resac, threshold, resac, nbCPU);
    	
        // Closing, a 1-pixel opening, area closing up to 6000 and area opening of 100 smooth the
        // mask and drop small specks.
        rescl = close.Filter(resac, sedisk17, nbCPU);
        BufferedImage resop = open.Filter(rescl, sehex1, nbCPU);
        ac.Filter(resop, resac, 6000, true);
        BufferedImage resao = ao.Filter(resac, CDAreaOpeningValue, true);

        BufferedImage res = ImageNew.Same(cdx);
        // Pixels above 0 become 65535, giving a 16-bit mask of the same type as the unstained
        // image Segment compares it with.
        ImageComparator.Compare(resao, ">", 0, 65535, 0, res);
        
        // results
        ImageIO.Write(ImageConverter.GrayToBinary(res), outputdir + "/Scene " + scene + " - CD44 Segmentation.png", ImageIO.PNG);

        // Free some memory
		resac = allocator.Release(resac);
		resop = allocator.Release(resop);
		rescl = allocator.Release(rescl);
		resao = allocator.Release(resao);
		
		return res;
    }
    
    /**
     * Segments the CD45 staining.
     * @param cdx, the unsigned 16-bit image
     * @param outputdir, folder of the results
     * @throws IOException
     */
    private BufferedImage CD45Segmentation	(BufferedImage cdx, String outputdir, String scene, int nbCPU) throws IOException
    {
    	// Save image
    	AutoCrop(cdx);
    	// Same flow as CD44Segmentation; the differences are the smaller disks, the area limits
    	// and the threshold choice.
    	ImageIO.Write(cdx, outputdir + "/Scene " + scene + " - CD45.png", ImageIO.PNG);
    	
    	// Create simple binary from threshold
    	if (easymarkers)
    	{
    		List<CycIF_RoundCycle> rc_list = rclist;
    		CycIF_RoundCycle rc = Tools.FindMarker("CD45", rc_list);
    		BufferedImage imthresh = binary.Filter(cdx, rc.minthreshold, nbCPU);
    		ImageComparator.Compare(cdx, "<=", rc.maxthreshold, imthresh, 0, imthresh);
    		
    		ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir + "/Scene " + scene + " - CD45 Segmentation.png", ImageIO.PNG);
    		return imthresh;
    	}
    	
    	// Enhanced detailled Segmentation

    	// Pre-Processing
    	BufferedImage imgray = ImageConverter.UShortGrayToGray(cdx, true);
    	BufferedImage reswth = wth.Filter(imgray, sehex73, nbCPU);
    	double average = (int)IF.Average(reswth, 0);
    	ImageComparator.Compare(reswth, ">", (int)average, reswth, 0, reswth);
    	// Uses a 7-pixel disk here and a 3-pixel closing, where CD44 uses 11 and 7.
    	BufferedImage resclrec = clrec.Filter(reswth, sedisk7, nbCPU);
    	BufferedImage rescl = close.Filter(resclrec, sedisk3, nbCPU);
    	BufferedImage resac = ac.Filter(rescl, CDAreaClosingValue1, true);
    	
    	// Free some memory
		reswth = allocator.Release(reswth);
		resclrec = allocator.Release(resclrec);
		rescl = allocator.Release(rescl);

        // Apply all Automatic thresholding algorithms
        for (int i = 0; i < thresholders.length; ++i)
        {
            // Thresholding
            BufferedImage resthres = thresholders[i].Filter(resac, 0, nbCPU);
            
            // Free some memory
    		resthres = allocator.Release(resthres);
            
            // Store threshold
            thresholds[i] = thresholders[i].getThreshold(0);
        }
            
        Arrays.sort(thresholds);
        // Mean of the two middle thresholds, e.g. [40, 52, 61, 90] give (52 + 61) >> 1 = 56.
        int threshold = thresholds[1] + thresholds[2]; threshold = (threshold >> 1);
        binary.Filter(resac, threshold, resac, nbCPU);
    	
        // Closing radius 11 instead of 17, then area closing up to 3000 and area opening of 100.
        rescl = close.Filter(resac, sedisk11, nbCPU);
        BufferedImage resop = open.Filter(rescl, sehex1, nbCPU);
        ac.Filter(resop, resac, CDAreaClosingValue2, true);
        BufferedImage resao = ao.Filter(resac, CDAreaOpeningValue, true);
        
        BufferedImage res = ImageNew.Same(cdx);
        ImageComparator.Compare(resao, ">", 0, 65535, 0, res);
    	
        // results
        ImageIO.Write(ImageConverter.GrayToBinary(res), outputdir + "/Scene " + scene + " - CD45 Segmentation.png", ImageIO.PNG);

        // Free some memory
		resac = allocator.Release(resac);
		resop = allocator.Release(resop);
		rescl = allocator.Release(rescl);
		resao = allocator.Release(resao);
		
		return res;
    }
    
    /**
     * Area limits in pixels for the EcadCks closings before and after thresholding.
     */
    private final int EcadAreaClosingValue1 = 5000;
    private final int EcadAreaClosingValue2 = 7000;
    /**
     * Segments the Ecad, CK7 and CK19 stainings together.
     * @param ecad, the unsigned 16-bit image
     * @param outputdir, folder of the results
     * @throws IOException
     */
    private BufferedImage EcadCksSegmentation	(BufferedImage ecad, BufferedImage ck7, BufferedImage ck19,
    											String outputdir, String scene, int nbCPU) throws IOException
    {
    	// All three images are cropped in place, so the saved PNGs, the median and the maximum
    	// below use cropped data.
    	AutoCrop(ecad);
    	AutoCrop(ck7);
    	AutoCrop(ck19);
    	
    	// Enhance stainings
    	if (!easymarkers)
    	{
			// Contrast expansion runs only for the detailed path, so the easy thresholds apply to
			// the raw cropped intensities.
			dynexp.FilterWithConditions(ecad, 1.0, 0.5, 0, 0, 65535, ecad, nbCPU);
    		dynexp.FilterWithConditions(ck7, 0.5, 0.5, 0, 0, 65535, ck7, nbCPU);
    		dynexp.FilterWithConditions(ck19, 0.5, 0.5, 0, 0, 65535, ck19, nbCPU);
    	}
    	ImageIO.Write(ck7, outputdir + "/Scene " + scene + " - CK7.png", ImageIO.PNG);
    	ImageIO.Write(ecad, outputdir + "/Scene " + scene + " - Ecad.png", ImageIO.PNG);
    	ImageIO.Write(ck19, outputdir + "/Scene " + scene + " - CK19.png", ImageIO.PNG);
    	
    	// Compute median
    	int[] buf = new int[3];
    	// Per-pixel median of the three stains, e.g. 100, 3000 and 250 give 250, so one bright
    	// channel alone does not mark a pixel.
    	BufferedImage median = ImageNew.Same(ck7);
    	short[] sb0 = ((DataBufferUShort)ecad.getRaster().getDataBuffer()).getData();
    	short[] sb1 = ((DataBufferUShort)ck7.getRaster().getDataBuffer()).getData();
    	short[] sb2 = ((DataBufferUShort)ck19.getRaster().getDataBuffer()).getData();
    	short[] sb = ((DataBufferUShort)median.getRaster().getDataBuffer()).getData();
    	for (int i = 0; i < sb.length; ++i)
    	{
    		// Masking with 0xFFFF reads the signed shorts as unsigned, e.g. a stored -25536
    		// becomes 40000.
    		buf[0] = sb0[i] & 0xFFFF;
    		buf[1] = sb1[i] & 0xFFFF;
    		buf[2] = sb2[i] & 0xFFFF;
    		Arrays.sort(buf);
    		sb[i] = (short)buf[1];
    	}
    	buf = null;
    	sb2 = null;
    	sb1 = null;
    	sb0 = null;
    	sb = null;
    	ImageIO.Write(median, outputdir + "/Scene " + scene + " - EcadCKs.png", ImageIO.PNG);
    	
    	// ecad is overwritten with the per-pixel maximum of the three stains; the easy path
    	// thresholds this maximum, while the detailed path uses the median.
    	ImageOperations.Maximum(ecad, ck7, ecad);
    	ImageOperations.Maximum(ecad, ck19, ecad);
    	ImageIO.Write(ecad, outputdir + "/Scene " + scene + " - Ecad+CKs.png", ImageIO.PNG);
    	
    	// Simple segmentation
    	if (easymarkers)
    	{
    		List<CycIF_RoundCycle> rc_list = rclist;
    		CycIF_RoundCycle rc = Tools.FindMarker("Ecad", rc_list);
    		// Band thresholds for Ecad, CK7 and CK19 are each saved, then combined by maximum into
    		// one mask.
    		BufferedImage imthresh = binary.Filter(ecad, rc.minthreshold, nbCPU);
    		ImageComparator.Compare(ecad, "<=", rc.maxthreshold, imthresh, 0, imthresh);
    		
    		ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir + "/Scene " + scene + " - Ecad Segmentation.png", ImageIO.PNG);
    		
    		// imres holds the running union while imthresh is reused as the buffer for CK7 and
    		// CK19.
    		BufferedImage imres = ImageNew.Clone(imthresh);
    		
    		rc = Tools.FindMarker("CK7", rc_list);
    		binary.Filter(ck7, rc.minthreshold, imthresh, nbCPU);
    		ImageComparator.Compare(ck7, "<=", rc.maxthreshold, imthresh, 0, imthresh);
    		
    		ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir + "/Scene " + scene + " - CK7 Segmentation.png", ImageIO.PNG);
    		
    		ImageOperations.Maximum(imres, imthresh, imres);
    		
    		rc = Tools.FindMarker("CK19", rc_list);
    		binary.Filter(ck19, rc.minthreshold, imthresh, nbCPU);
    		ImageComparator.Compare(ck19, "<=", rc.maxthreshold, imthresh, 0, imthresh);
    		
    		ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir + "/Scene " + scene + " - CK19 Segmentation.png", ImageIO.PNG);
    		
    		ImageOperations.Maximum(imres, imthresh, imres);
    		imthresh = allocator.Release(imthresh);
    		
    		ImageIO.Write(ImageConverter.UShortGrayToBinary(imres), outputdir + "/Scene " + scene + " - EcadCks Segmentation.png", ImageIO.PNG);
    		
    		return imres;
    	}
    	
    	// Enhanced detailled Segmentation

    	// Pre-Processing
    	BufferedImage imgray = ImageConverter.UShortGrayToGray(median, true);
    	// Same top-hat, mean cut-off, reconstruction and closings as the CD44 path, with a
    	// 17-pixel disk for the reconstruction and an area limit of 5000.
    	BufferedImage reswth = wth.Filter(imgray, sehex73, nbCPU);
    	int average = (int)IF.Average(reswth, 0);
    	ImageComparator.Compare(reswth, ">", average, reswth, 0, reswth);
    	BufferedImage resclrec = clrec.Filter(reswth, sedisk17, nbCPU);
    	BufferedImage rescl = close.Filter(resclrec, sedisk7, nbCPU);
    	BufferedImage resac = ac.Filter(rescl, EcadAreaClosingValue1, true);
    	
    	// Free some memory
		reswth = allocator.Release(reswth);
		resclrec = allocator.Release(resclrec);
		rescl = allocator.Release(rescl);

    	// Thresholding
		IF.Ranks(resac, 0);
        // The threshold is the Rank10 value of resac from Ranks(resac, 0), not an automatic
        // method.
        int threshold = (int)IF.Rank10();
        binary.Filter(resac, threshold, resac, nbCPU);
        
    	// Segmentation
        rescl = close.Filter(resac, sedisk7, nbCPU);
        // Closing and opening by disks of 7 and 5, then area closing up to 7000 written back into
        // resac, which is saved and returned.
        BufferedImage resop = open.Filter(rescl, sedisk5, nbCPU);
        ac.Filter(resop, resac, EcadAreaClosingValue2, true);
        
        // results
        ImageIO.Write(ImageConverter.GrayToBinary(resac), outputdir + "/Scene " + scene + " - EcadCks Segmentation.png", ImageIO.PNG);

        // Free some memory
		rescl = allocator.Release(rescl);
		resop = allocator.Release(resop);
		
		return resac;
    }
    
    /***********************
     **    FEATURES EXTRACTION
     ***********************/
    public String FE_WaitForScene	 		= "";
    /**
     * These fields are copied into CycIF_Features at each FeaturesExtraction call, so changes take
     * effect on the next call.
     */
    public boolean FE_SaveImages 			= true; // to manually verify quality
    public boolean FE_SubtractBackground	= false;
    public float FE_Rim_Size				= 3;
    public boolean FE_BiasedFeaturesOnly	= false; // to discard Moran, Geary, Overlaps, Neighbourgs, etc... (necessary only if sure about segmentations)
	public boolean FE_DistanceFromBorder    = false;
    public void FeaturesExtraction	(String inputdir, String segmentationdir, String featuresdir, int nbCPU) throws Exception
    {
    	// The log handed over is this instance's log; Segment and SegmentDapis start and stop it,
    	// not this method.
    	CycIF_Features cycif = new CycIF_Features(CycIF_Features.Version.v1, Copyright, log);
    	cycif.FE_BiasedFeaturesOnly = FE_BiasedFeaturesOnly;
    	cycif.FE_SubtractBackground = FE_SubtractBackground;
    	cycif.FE_DistanceFromBorder = FE_DistanceFromBorder;
    	cycif.FE_Rim_Size = FE_Rim_Size;
    	cycif.FE_SaveImages = FE_SaveImages;
    	cycif.FE_WaitForScene = FE_WaitForScene;
    	cycif.FeaturesExtraction(inputdir, inputdir, segmentationdir, featuresdir, autocrop, false, nbCPU);
    	cycif = null;
    }
    
    
    
    /***********************
     **       TOOLS
     ***********************/
    
    // Improved DAPI
    public void ImprovedDAPI (String inputdir, List<String> scenes, String outputdir) throws Exception
    {
    	// Retrieve all scenes
    	if (scenes == null)
    		scenes = Tools.FindScenes(inputdir, "");
    	
    	// for all scenes, create DAPI improved image
    	Iterator<String> iter = scenes.iterator();
    	// A null scene list makes the method find scenes itself. For each scene, the files matched
    	// by CreateFNF(scene, 1) are sorted, read as a stack, projected and written as
    	// "ZProjectionDAPI.png", which every later stage reads.
    	while(iter.hasNext())
    	{
    		String scene = iter.next();
    		File[] c1s = new File(inputdir).listFiles(Tools.CreateFNF(scene, 1));
    		Arrays.sort(c1s);
    		// Sorting before reading fixes the slice order of the stack.
    		BufferedImage[] stack = StackIO.ReadImageSequence(c1s);
    		BufferedImage reszp = ImageNew.Same(stack[0]);
    		// Projects the stack with a hexagon of size 13 into reszp, an image shaped like the
    		// first slice.
    		zp.Classic(stack, ZProjectionCMM.BLACK_AND_WHITE, StructuringElement.HEXAGON, 13, false, reszp, 4);
    		ImageIO.Write(reszp, outputdir + "/Scene " + scene + " - ZProjectionDAPI.png", ImageIO.PNG);
    		
    		// Free memory (unused scene already from now on)
    		scene = null;
    		reszp = null;
    		Arrays.fill(c1s, null);
    		Arrays.fill(stack, null);
    	}
    	iter = null;
    }

    // Builds and saves the nuclei safety mask of a scene; returns false if the mask is empty.
    private boolean FindMask(BufferedImage dapi, String outputdir, String scene, int nbCPU) throws IOException
    {
    	// Estimate global threshold
    	BufferedImage dapimp = dapi;
    	
    	// save impDapi
    	ImageIO.Write(dapimp, outputdir + "/Scene " + scene + " - ZProjectionDAPI CE.png", ImageIO.PNG);
    		
		// Get threshold values computed by several methods
	    BufferedImage bin = ImageNew.Same(dapimp);
	    // The input is written unchanged as the "CE" image that Intensity < 0 and RenameDapis use.
	    // The four methods then run into one scratch buffer, which the binary filter overwrites;
	    // only their thresholds are kept.
	    huang.Filter(dapimp, bin, nbCPU);
		li.Filter(dapimp, bin, nbCPU);
		otsu.Filter(dapimp, bin, nbCPU);
		renyi.Filter(dapimp, bin, nbCPU);
		// Sorted ascending so the cases below can pick by rank.
		int[] thres = new int[]{huang.getThreshold(0), li.getThreshold(0), otsu.getThreshold(0), renyi.getThreshold(0)};
		Arrays.sort(thres);
		
		// Perform binarization according to method defined
		switch(Experiment)
		{
		// Experiment must be TMA or CROPS; its default of 0 makes this throw, which callers log as
		// a failed scene.
		case -1: // TMA
			// Three quarters of the sum of the two middle thresholds, i.e. 1.5 times their mean,
			// e.g. [200, 300, 500, 900] give 3 * 800 >> 2 = 600.
			binary.Filter(dapimp, 3*(thres[1]+thres[2])>>2, bin, nbCPU);
			break;
		// Crops use the lowest of the four thresholds.
		case -2: // CROPS
			binary.Filter(dapimp, thres[0], bin, nbCPU);
			break; 
		default:
			throw new IllegalStateException("Experiment not supported or not defined.");
		}
		
		// free memory
		dapimp = allocator.Release(dapimp);
		
    	// Remove small buggy objects (and remove others that are not part of the positive signal)
    	BufferedImage binao = ao.Filter(bin, 250, true);
    	// Area opening drops objects under 250 pixels, then a 2-pixel disk dilation writes back
    	// into bin.
    	dilate.Filter(binao, sedisk2, bin, nbCPU);
    	// Fills holes up to 750 pixels into binao, which becomes the final mask.
    	fh.Fill(bin, ccl, 750, true, binao); // fill over image (meaning: quickly remove large holes that could be problems)
    	
    	// free memory
		bin = allocator.Release(bin);

    	// Save and Load to dispose compatible image format
		ImageIO.Write(ImageConverter.UShortGrayToBinary(binao), outputdir + "/Scene " + scene + " - Nuclei Safety Mask.png", ImageIO.PNG);
		
    	// Test if parameters is appropriate
    	if (ImageTools.isBlack(binao))
    	{
    		// free memory
    		binao = allocator.Release(binao);
    		
    		// The mask file is written before this test, so an empty mask still leaves a file for
    		// later reads; false makes Segment skip the scene's later stages.
    		log.addComment("No nuclei found (empty mask) in scene " + scene);
    		return false;
    	}
    	
    	// free memory
		binao = allocator.Release(binao);
    	
    	// return everything went well
    	return true;
    }
    
    /**
     * Split the big nuclei segmentation by staining, and save results
     * @param outputdir
     * @param scene
     * @throws IOException
     */
    public void SplitSegmentations (String outputdir, String scene) throws IOException
    {
    	// Column order here (EcadCKs, CD45, Unstained) differs from the vote columns in
    	// SegmentCells and matches the markers array.
    	int colecad = 0, colcd45 = 1, colunst = 2; 
    	String[] markers = new String[]{"EcadCKs", "CD45", "Unstained"};
    	
    	// Retrieve nuclei big segmentations by watershed
 		BufferedImage basins = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei BigNuclei+ Basins.tif");
 		// Direct access needs the basins file to load as an int image.
 		int[] ibbasins = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
 		
 		// Find connected component
 		this.ccl.Label(basins, 0, true);
 		// Labels, sizes and boxes come from one labelling and stay in use until the final loop
 		// relabels.
 		int[] labels = ccl.Labels1D();
 		int[] sizes = ccl.Sizes();
 		ccl.ComputeBoundingBoxes();
 		
 		// Load ROI
 		BufferedImage roi = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei BigNuclei+ ROI.png");
 		
 		// Special case, no segmentation
 		if (ccl.ConnectedComponentsNumber() == 0)
 		{
 			// With no components, empty basins, segmentation and ROI files are still written for
 			// each marker, so MergeSegmentations finds all of them.
 			ImageOperations.Fill(basins, 0);
 			ImageOperations.Fill(roi, 0);
 			for (String marker:markers)
 			{
 				ImageIO.Write(basins, outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ Basins.tif", ImageIO.TIF);
 				ImageIO.Write(roi, outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ Segmentation.png", ImageIO.PNG);
 				ImageIO.Write(roi, outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ ROI.png", ImageIO.PNG);
 			}
 			roi = null;
 			basins = null;
 			return;
 		}
 		
 		// Labeling is done, then get pixels
 		final int width = basins.getWidth();
 		final int length = ibbasins.length;
 		
    	// Retrieve binary segmentations of overlaps from other Channels
 		BufferedImage ecad = ImageConverter.BinaryToGray(ImageIO.Read(outputdir + "/Scene " + scene + " - EcadCks Segmentation.png"));
 		byte[] bbecad = ((DataBufferByte)ecad.getRaster().getDataBuffer()).getData();
 		BufferedImage cd45 = ImageConverter.BinaryToGray(ImageIO.Read(outputdir + "/Scene " + scene + " - CD45 Segmentation.png"));
 		byte[] bbcd45 = ((DataBufferByte)cd45.getRaster().getDataBuffer()).getData();
 		BufferedImage unst = ImageConverter.BinaryToGray(ImageIO.Read(outputdir + "/Scene " + scene + " - Unstained Segmentation.png"));
 		byte[] bbunst = ((DataBufferByte)unst.getRaster().getDataBuffer()).getData();
 		
 		// attribute to each stained region its most overlapping marker
 		System.arraycopy(ccl.Labels1D(), 0, ibbasins, 0, length);
 		// Row 0 stays unused since only pixels with label above 0 are counted.
 		int[][] overlaps = new int[ccl.ConnectedComponentsNumber() + 1][3];
 		for (int i = 0; i < labels.length; ++i)
 		{
 			if (0 < labels[i])
 			{
 				int label = ibbasins[i];
 				if (0 != bbecad[i])
 					overlaps[label][0]++;
 				if (0 != bbcd45[i])
 					overlaps[label][1]++;
 				if (0 != bbunst[i])
 					overlaps[label][2]++;
 			}
 		}
 		
 		// Free some memory
 		bbunst = null;
 		bbcd45 = null;
 		bbecad = null;
 		unst = null;
 		cd45 = null;
 		ecad = null;
 		
 		// reset basins from the nuclei big segmentation
 		BufferedImage imdapi = ImageIO.Read(outputdir + "/Scene " + scene + " - ZProjectionDAPI.png");
 		BufferedImage[] dapis = new BufferedImage[]{ImageConverter.GrayToColor(imdapi), ImageConverter.GrayToColor(imdapi), ImageConverter.GrayToColor(imdapi)};
 		BufferedImage[] bass = new BufferedImage[]{ImageNew.Same(basins), ImageNew.Same(basins), ImageNew.Same(basins)};
 		BufferedImage[] rois = new BufferedImage[]{ImageNew.Same(roi), ImageNew.Same(roi), ImageNew.Same(roi)};
 		
 		for (int i = 1; i < ccl.ConnectedComponentsNumber() + 1; ++i)
 		{
 			int index = AF.MaximumIndex(overlaps[i]);
 			// A component goes to its best marker only when that marker covers more than half of
 			// it, e.g. size 400 with [250, 30, 100] gives 0.625 and EcadCKs; [180, 150, 70] gives
 			// 0.45 and no marker.
 			if (0.5 < (double)overlaps[i][index] / sizes[i]) // >50%
 			{
 				// transfer data
 	 			byte[] bbro = ((DataBufferByte)rois[index].getRaster().getDataBuffer()).getData();
 	 			int[] ibbas = ((DataBufferInt)bass[index].getRaster().getDataBuffer()).getData();
 	 			// The scan is limited to the component's bounding box, and labels[pos] == i keeps
 	 			// only its own pixels.
 	 			final int sx = ccl.minx()[i];
 	 			final int sy = ccl.miny()[i];
 	 			final int ex = ccl.maxx()[i];
 	 			final int ey = ccl.maxy()[i];
 	 			for (int y = sy; y <= ey; ++y)
 	 			{
 	 				for (int x = sx, pos = y*width+x; x <= ex; ++x, ++pos)
 	 	 			{
 						if (labels[pos] == i) // same label
 						{
 							ibbas[pos] = i;
 							// -1 is the byte 255, the ROI value for a transferred nucleus.
 							bbro[pos] = -1;
 						}
 	 	 			}
 	 			}
 			}
 		}
 		
 		// finalize and save each marker's nuclei
 		for (int i = 0; i < markers.length; ++i)
 		{
 			// retrieve marker-only overlaps
 			ImageComparator.Compare(roi, "!=", 200, rois[i], 200, rois[i]);

 			// relabel (no split, which has been made already)
 			this.ccl.Label(bass[i], 0, true);
 			// Each marker's basins are relabelled to consecutive labels and copied back into its
 			// buffer before painting and saving.
 			System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)bass[i].getRaster().getDataBuffer()).getData(), 0, length);
 			
 			// for other segmentation
 			DapiMM.Paint(bass[i], rois[i], dapis[i]);
 			
 			// Save transfers
 			ImageIO.Write(bass[i], outputdir + "/Scene " + scene + " - Nuclei " + markers[i] + "+ Basins.tif", ImageIO.TIF);
 			ImageIO.Write(dapis[i], outputdir + "/Scene " + scene + " - Nuclei " + markers[i] + "+ Segmentation.png", ImageIO.PNG);
 			ImageIO.Write(rois[i], outputdir + "/Scene " + scene + " - Nuclei " + markers[i] + "+ ROI.png", ImageIO.PNG);
 		}
 		
 		// Free some memory
 		overlaps = null;
 		roi = null;
 		imdapi = null;
 		ibbasins = null;
 		basins = null;
 		Arrays.fill(dapis, null);
 		Arrays.fill(bass, null);
 		Arrays.fill(rois, null);
 		
 		// Remove temporary files
 		File file = new File(outputdir + "/Scene " + scene + " - Nuclei BigNuclei+ Basins.tif");
 		// The BigNuclei+ files are deleted only after all three marker sets are written from them.
 		file.delete();
 		file = new File(outputdir + "/Scene " + scene + " - Nuclei BigNuclei+ ROI.png");
 		file.delete();
 		file = new File(outputdir + "/Scene " + scene + " - Nuclei BigNuclei+ Segmentation.png");
 		file.delete();
    }
    
    /**
     * Starts from the EcadCKs+ nuclei and folds in the CD44, CD45 and Unstained nuclei through
     * SortLabeling, which edits basins and roi in place. It then removes on-top basins, merges
     * small components with 101 and relabels. Finally it writes "Nuclei Segmentation Basins.tif",
     * which SegmentCells reads, and a colour overlay.
     */
    public void MergeSegmentations (String outputdir, String scene) throws IOException
    {
    	// The EcadCKs+ files written by SplitSegmentations form the base that the other sets are
    	// merged into.
    	String marker = "EcadCKs";
    	
    	// Retrieve nuclei segmentations by watershed
 		BufferedImage basins = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ Basins.tif");
 		BufferedImage roi = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ ROI.png");
 		
 		// Merge CD44, CD45 and Unstained nuclei into EcadCks Nuclei+
 		SortLabeling(outputdir, scene, "CD44", basins, roi);
 		// Each SortLabeling call sees the labels added by the calls before it, so the order sets
 		// which nuclei keep their labels where sets overlap.
 		allocator.ClearAll(true); // Free some memory
 		SortLabeling(outputdir, scene, "CD45", basins, roi);
 		allocator.ClearAll(true); // Free some memory
 		SortLabeling(outputdir, scene, "Unstained", basins, roi);
 		allocator.ClearAll(true); // Free some memory

 		// delete hollow (on top) nuclei segmentation basins
 		dapi.DeleteOnTop(basins);
 		
 		// merge small basins
 		this.ccl.Label(basins, 0, true);
 		// MergeSmallCCs works on the labelling just made, which is then copied back into the
 		// basins buffer.
 		this.dapi.MergeSmallCCs(this.ccl, 101);
		System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), 0, ccl.Labels1D().length);
 		
 		// reorder basins from 1 to N
 		this.ccl.Label(basins, 0, true);
		// A second labelling renumbers the basins consecutively after the merge.
		System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), 0, ccl.Labels1D().length);

 		// Save results
 		ImageIO.Write(basins, outputdir + "/Scene " + scene + " - Nuclei Segmentation Basins.tif", ImageIO.TIF);
 		// The overlay is painted on the DAPI projection with the final basins and ROI.
 		BufferedImage nuclei = ImageIO.Read(outputdir + "/Scene " + scene + " - ZProjectionDAPI.png");
 		BufferedImage rgb = ImageConverter.GrayToColor(nuclei);
		DapiMM.Paint(basins, roi, rgb);
		// Same static ImageIO.tag switch as in SegmentCells, set only for this write.
		ImageIO.tag = 1;
 		ImageIO.Write(rgb, outputdir + "/Scene " + scene + " - Nuclei Segmentation Full Color.png", ImageIO.PNG);
 		ImageIO.tag = 0;
 		
 		// Free some memory
 		basins = null;
 		roi = null;
 		nuclei = null;
 		rgb = allocator.Release(rgb);
	 	allocator.ClearAll(true); // Free some memory
 		
    }
    
    /**
     * Merges one marker's nuclei into result and resroi. Each group of pixels where both have
     * nuclei is examined: a marker basin overlapping some result nucleus by more than 0.35 of its
     * size is given that nucleus's label, and one with weaker overlap becomes a new nucleus.
     * Marker basins that touch no result nucleus are then added with fresh labels and result is
     * relabelled.
     */
    private void SortLabeling (String outputdir, String scene, String marker, BufferedImage result, BufferedImage resroi) throws IOException
    {
    	// Boxes from the labeller are turned into buffer positions as y * width + x, so all images
    	// share result's width.
    	final int width = result.getWidth();
    	
    	// for CD44, CD45 and Unstained:
 		BufferedImage roi = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ ROI.png");
 		byte[] bbroi = ((DataBufferByte)roi.getRaster().getDataBuffer()).getData();
 		
 		// which indicate overlapping big segmentations
 		BufferedImage basins = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei " + marker + "+ Basins.tif");
 		// Basins are brought to an int image; TYPE_CUSTOM is accepted only when result's data
 		// buffer is int, and 8-bit, 16-bit and colour files are converted.
 		switch(basins.getType())
 		{
 		case BufferedImage.TYPE_CUSTOM:
 			{
 				DataBuffer db = result.getRaster().getDataBuffer();
 				switch(db.getDataType())
 				{
 				case DataBuffer.TYPE_INT:
 					break; // basins is INT32 (good, and relative to result image anyway)
 				default:
 					throw new IllegalStateException("Unsupported basins format. Must not occur.");
 				}
 			}
 			break;
 		case BufferedImage.TYPE_3BYTE_BGR:
 		case BufferedImage.TYPE_4BYTE_ABGR:
 			// basins is RGB (bugged), to be converted
 			basins = ImageConverter.RGBtoInt(basins);
 			break;
 		case BufferedImage.TYPE_BYTE_GRAY:
 			// basins is 8-bit, to be converted
 			basins = ImageConverter.ByteToInt(basins);
 			break;
 		case BufferedImage.TYPE_USHORT_GRAY:
 			// basins is 16-bit, to be converted
 			basins = ImageConverter.ShortToInt(basins);
 			break;
 		default:
 			throw new IllegalStateException("Unsupported basins format. Must not occur.");
 		}
 		// From here on basins is an int image whose buffer is edited in place.
 		int[] ibbas = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
 			
 		// retrieve ECadCKs overlapping BigNuclei regions
 		BufferedImage overlap = ImageNew.Same(basins, 10);
 		// overlap and modif are byte masks of the same size: overlap marks pixels where both sets
 		// have a nucleus, modif pixels whose result label was changed.
 		byte[] bbover = ((DataBufferByte)overlap.getRaster().getDataBuffer()).getData();
 		BufferedImage modif = ImageNew.Same(basins, 10);
 		byte[] bbmodif = ((DataBufferByte)modif.getRaster().getDataBuffer()).getData();
 		
 		// retrieve Nuclei segmentation:
 		int[] ibres = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
 		byte[] bbresroi = ((DataBufferByte)resroi.getRaster().getDataBuffer()).getData();
 		// 1 only where both the marker basin and the result label are above 0.
 		for (int pos = 0; pos < ibbas.length; ++pos)
 	 		bbover[pos] = (byte)((0 < ibbas[pos]?1:0)*(0 < ibres[pos]?1:0)); // overlaps
 		
 		// count components inside each basin
 		this.ccl.Label(result, 0, true);
 		// Cloned because the labeller is relabelled below and would otherwise replace these
 		// arrays.
 		int[] ressizes = ccl.Sizes().clone();
 		int[] reslabels = ccl.Labels1D().clone();
 		int[] reslut = new int[ressizes.length];
 		// result is rewritten with its component labels so the counts below use the same
 		// numbering.
 		System.arraycopy(reslabels, 0, ibres, 0, ibres.length);
 		// New labels are handed out from num upward, beyond every index of ressizes, so they never
 		// reuse an existing result label.
 		int num = ressizes.length;
 		this.ccl.Label(basins, 0, true);
 		this.ccl.ComputeBoundingBoxes();
 		int[] bassizes = ccl.Sizes().clone();
 		int[] baslabels = ccl.Labels1D().clone();
 		int[] baslut = new int[bassizes.length];
 		int[] basminx = ccl.minx().clone();
 		int[] basmaxx = ccl.maxx().clone();
 		int[] basminy = ccl.miny().clone();
 		int[] basmaxy = ccl.maxy().clone();
 		
 		// If necessary, reassign/split overlapping regions
 		if (!ImageTools.isBlack(overlap))
 		{
 			// Each connected overlap area is handled on its own within its bounding box.
 			this.ccl.Label(overlap, 0, true);
     		this.ccl.ComputeBoundingBoxes();
     		final int[] labels = ccl.Labels1D();
     		for (int cc = 1; cc <= this.ccl.ConnectedComponentsNumber(); ++cc)
     		{
     			// retrieve bounding box
     			final int minx = this.ccl.minx()[cc];
     			final int maxx = this.ccl.maxx()[cc];
     			final int miny = this.ccl.miny()[cc];
     			final int maxy = this.ccl.maxy()[cc];
     			
     			// lists of labels in this object of order 1 (= overlaps)
     			List<Integer> baslist = new LinkedList<Integer>();
     			List<Integer> reslist = new LinkedList<Integer>();
     			
     			// explore bounding box
     			for (int y = miny; y <= maxy; ++y)
     				for (int x = minx, pos = y*width+x; x <= maxx; ++x, ++pos)
     					if (labels[pos] == cc)
     					{
     						// Collects the distinct result labels and marker basin labels present
     						// in this overlap area.
     						if (!ListTools.isInList(reslist, reslabels[pos]))
     							reslist.add(reslabels[pos]);
     						if (!ListTools.isInList(baslist, baslabels[pos]))
     							baslist.add(baslabels[pos]);
     					}
     			
     			// build label LUTs
     			Arrays.fill(reslut, -1);
     			for (int i = 0; i < reslist.size(); ++i)
     				reslut[reslist.get(i)] = i;
     			
     			Arrays.fill(baslut, -1);
     			for (int i = 0; i < baslist.size(); ++i)
     				baslut[baslist.get(i)] = i;
     			
     			// count overlaps
     			int[][] counts = new int[reslist.size()][baslist.size()];
     			// counts[r][b] is the number of overlap pixels shared by result label r and basin
     			// label b.
     			for (int y = miny; y <= maxy; ++y)
         			for (int x = minx, pos = y*width+x; x <= maxx; ++x, ++pos)
         				if (labels[pos] == cc)
         					counts[reslut[reslabels[pos]]][baslut[baslabels[pos]]]++;
     			
     			// visit results blobs and compute overlaps
     			double[][] basratios = new double[counts.length][counts[0].length];
     			// Ratio of the shared pixels to the marker basin's whole size, e.g. 90 of 200
     			// pixels gives 0.45.
     			for (int y = 0; y < counts.length; ++y)
     				for (int x = 0; x < counts[0].length; ++x)
     					basratios[y][x] = (double)counts[y][x] / bassizes[baslist.get(x)];
     			
     			// determine dominating labels from the big segmentation for the results nuclei:
     			for (int x = 0; x < counts[0].length; ++x)
     			{
     				// For each marker basin, finds the result label with the largest ratio and how
     				// many result labels it touches.
     				int nbover = 0, maxpos = -1;
     				double max = 0;
     				for (int y = 0; y < counts.length; ++y)
     				{
     					if (0 < counts[y][x])
     					{
     						nbover++;
     						if (max < basratios[y][x])
     						{
     							max = basratios[y][x];
     							maxpos = y;
     						}
     					}
     				}
     				
     				// Weak overlap: the basin gets a new label
     				if (nbover == 0 || max < 0.35)
     				{
     					// With no overlap or a best ratio below 0.35, the basin's pixels not
     					// already 255 in resroi get one new label; a ratio of exactly 0.35 matches
     					// neither branch, leaving the basin as it is.
     					final int label = baslist.get(x);
     					final int inx = basminx[label];
     					final int axx = basmaxx[label];
     					final int iny = basminy[label];
     					final int axy = basmaxy[label];
     					// num++ hands out the next unused label, so each weak basin gets its own.
     					int lab = num++;
     			 		for (int j = iny; j <= axy; ++j)
     			 			for (int i = inx, pos = j*width+i; i <= axx; ++i, ++pos)
     			 				if ((baslabels[pos] == label) && ((bbresroi[pos] & 0xFF) != 255))
     			 				{
     			 					// brand new label
     			 					bbresroi[pos] = -1;
     			 					ibres[pos] = lab;
     			 					bbmodif[pos] = -1;
     			 				}
     							
     				}
     				// Automatic Selection =================================
     				else if (0.35 < max)
     				{
     					// erase with vote
     					final int label = baslist.get(x);
     					final int inx = basminx[label];
     					final int axx = basmaxx[label];
     					final int iny = basminy[label];
     					final int axy = basmaxy[label];
     					// Above 0.35 the basin's free pixels take the dominant result label, e.g.
     					// ratios 0.45 and 0.2 give the first label.
     					int lab = reslist.get(maxpos);
     			 		for (int j = iny; j <= axy; ++j)
     			 			for (int i = inx, pos = j*width+i; i <= axx; ++i, ++pos)
     			 				if ((baslabels[pos] == label) && ((bbresroi[pos] & 0xFF) != 255))
     			 				{
     			 					bbresroi[pos] = -1;
     			 					ibres[pos] = lab;
     			 					bbmodif[pos] = -1;
     			 				}
     				}
     			}
     			
     			// free some memory
     			Arrays.fill(counts, null);
     			counts = null;
     			Arrays.fill(basratios, null);
     			basratios = null;
     			reslist.clear();
     			baslist.clear();
     		}
 		}
 		
 		// Overlapping pixels are removed from the marker basins so they are not added twice below.
 		for (int pos = 0; pos < ibbas.length; ++pos)
 			if (bbover[pos] != 0)
 				ibbas[pos] = 0;
 		
 		// Pixels already given a result label are removed as well, leaving only marker basins that
 		// touch no result nucleus.
 		for (int pos = 0; pos < ibbas.length; ++pos)
 			if (bbmodif[pos] != 0)
 				ibbas[pos] = 0;

 		// Extend unassigned dapi ROI to Nuclei+ and transfer basin segmentation to regions:
 		this.ccl.Label(basins, 0, true);
 		// The remaining marker basins are relabelled before being added.
 		baslabels = ccl.Labels1D();
 		for (int pos = 0; pos < ibbas.length; ++pos)
 	 		if (0 != baslabels[pos]) // from background to classified
 	 		{
 	 			// Adding num keeps these labels above every label used so far.
 	 			ibres[pos] = num + baslabels[pos];
 	 			bbresroi[pos] = -1;
 	 			bbmodif[pos] = -1;
 	 		}
 		
 		// outer basins related to Nuclei+
 		this.ccl.Label(result, 0, true);
 		// Relabelling result gives consecutive labels after all additions.
 		System.arraycopy(ccl.Labels1D(), 0, ibres, 0, ibres.length);
 		
 		// Rename ROI labels
 		final int roiLabel = 200;
 		for (int i = 0; i < bbroi.length; ++i)
 			if ((bbroi[i]& 0xFF) == roiLabel)
 			{
 				// -56 is the byte 200, so empty resroi pixels take the marker's ROI value without
 				// overwriting nuclei.
 				if (bbresroi[i] == 0)
 					bbresroi[i] = -56;
 			}
 		
 		// Free some memory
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
 		// overlap and modif are only scratch masks for this call and are released here.
 		overlap = allocator.Release(overlap);
 		modif = allocator.Release(modif);
    }
    
    // ==========================================================================
    
    private void Rename(String scene, String name, String output)
    {
    	// delete unused files
    	File f = new File(output + "/Intermediate - WhiteTopHat.png");
    	// Deletes the segmenter's intermediate files and renames its three kept outputs with the
    	// scene and name, e.g. scene "A1" and name "CD44" give "Scene A1 - Nuclei CD44+
    	// Basins.tif". Each nuclei run writes the same fixed names, so the renaming must happen
    	// before the next run.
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

    	// Rename retained files
		f = new File(output + "/Segmentation - Full Color.png");
    	// Only existing files are renamed; a missing output is passed over without error.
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
    
    /**
     * Variant for SegmentDapis: the ROI file is deleted as well, and outputs take the form "Scene
     * <scene> - <name> - ...". The CE image FindMask wrote for this file is renamed to "- CE.png".
     */
    private void RenameDapis(String scene, String name, String output)
    {
    	// delete unused files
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
    	
    	// The ROI image is not kept for the per-file DAPI runs.
    	f = new File(output + "/Segmentation - ROI.png");
    	if (f.exists())
    		f.delete();
    	f = null;

    	// Rename retained files
		f = new File(output + "/Segmentation - Full Color.png");
    	if (f.exists())
    		f.renameTo(new File(output + "/Scene " + scene + " - " + name + " - Segmentation.png"));
    	f = null;
		// FindMask wrote this name because SegmentDapis passed "<scene> - Dapi <f>" as the scene.
		f = new File(output + "/Scene " + scene + " - " + name + " - ZProjectionDAPI CE.png");
    	if (f.exists())
    		f.renameTo(new File(output + "/Scene " + scene + " - " + name + " - CE.png"));
    	f = null;
    	f = new File(output + "/Watershed - Basins.tif");
    	if (f.exists())
    		f.renameTo(new File(output + "/Scene " + scene + " - " + name + " - Basins.tif"));
    	f = null;
    }
    
    
    // ===========================================================
    /**
     *             PARAMETERS
     */
    public final int TMA     = -1;
    /**
     * Values for Experiment, the switch in FindMask that picks the DAPI threshold rule.
     */
    public final int CROPS   = -2;
    
    /**
     * Left at 0, FindMask throws for every scene, so callers set it to TMA or CROPS first.
     */
    public int Experiment    = 0;
    public int Intensity    = 0; // if > 1, multiplies image intensities before detecting nuclei; if < 0, uses the contrast-equalized image
    /**
     * Each stage flag below gates one step of Segment; a disabled stage relies on its output files
     * from an earlier run.
     */
    public boolean improvedapi = true;
    public boolean masksegment = true;
    public boolean markersegment = true;
    public boolean nucleisegment = true;
    public boolean cellsegment = true;
    /**
     * Controls the ClearAll calls between the three marker segmentations in Segment.
     */
    public boolean freememory = true; // aggressive memory freeing (for big images)
    /**
     * true thresholds markers with the table's min and max bounds; false uses the detailed
     * morphological segmentations.
     */
    public boolean easymarkers = true;
    /**
     * Evaluated during field initialisation, when Experiment is still 0, so it starts false;
     * assigning Experiment later leaves it unchanged, and autocrop must be set directly.
     */
    public boolean autocrop = Experiment == TMA;
    
    /************************ To parallelize ************************/
    private LogFile log = new LogFile();
    /**
     * Set to a scene name to start Segment or SegmentDapis at that scene, skipping the earlier
     * ones.
     */
    public String Segment_WaitForScene = "";
    /**
     * Stops Segment after one scene and SegmentDapis after one file per scene.
     */
    public boolean SingleWork = false; // Only compute one scene
    
    /************************ Tools ************************/
    private int cropBottom = -1, cropTop = -1, cropLeft = -1, cropRight = -1;
    /**
     * Finds crop margins from the saved safety mask when autocrop is on, storing them in the crop
     * fields that AutoCrop reads; the margins stay -1 until a successful call. With autocrop off
     * it returns true without computing anything.
     */
    private boolean FindCropSize (String outputdir, String scene, int nbCPU) throws IOException
    {
    	if (!this.autocrop)
    		return true; // continue but true with NO crop size
    	
    	// Elements are tried from largest to smallest.
    	final StructuringElement[] stel = new StructuringElement[]{sehex113, sehex53, sehex31, sehex17};
    	try
		{
    		BufferedImage mask = ImageConverter.BinaryToGray(ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei Safety Mask.png"));
    		BufferedImage imdil = ImageNew.Same(mask);
    		
    		int iter = 0;
    		// Each pass dilates the original mask with the next element and deletes components
    		// touching the image border.
    		do
    		{
    			dilate.Filter(mask, stel[iter++], imdil, nbCPU);
    			this.ccl.Label(imdil, 0, true);
    			this.ccl.DeleteOnBorder(imdil, new int[0]);
    			this.ccl.Label(imdil, 0, true);
    		}
    		// Stops at the first pass that leaves a component of at least 2,500,000 pixels, or
    		// after the fourth element.
    		while((this.ccl.ConnectedComponentsNumber() == 0 || (AF.Maximum(ccl.Sizes(), 1, ccl.Sizes().length) < 2500000))
    				&& iter < stel.length);
			
    		
    		int nbccl;
			int imax;
    		// Fills the bounding box of the largest component, relabels, and repeats until the
    		// component count stops changing, so the box absorbs every component it reaches.
    		do
    		{
    			nbccl = this.ccl.ConnectedComponentsNumber();
    			this.ccl.Label(imdil, 0, true);
    			this.ccl.ComputeBoundingBoxes();
    			imax = AF.MaximumIndex(ccl.Sizes(), 1, ccl.Sizes().length);
    			// Drawing the filled white box merges anything inside it into one component for
    			// the next labelling.
    			ImageDrawer.RectangleFull(imdil, this.ccl.minx()[imax], this.ccl.miny()[imax], this.ccl.maxx()[imax], this.ccl.maxy()[imax], Colors.WHITE);
    		}
    		while (nbccl != this.ccl.ConnectedComponentsNumber());
    		// Margins are measured from each image edge to the final box.
    		this.cropTop = this.ccl.miny()[imax];
    		this.cropLeft = this.ccl.minx()[imax];
    		// e.g. in an image 8000 high with the box ending at y = 7200, 800 rows are cut at the
    		// bottom.
    		this.cropBottom = mask.getHeight() - this.ccl.maxy()[imax];
    		this.cropRight = mask.getWidth() - this.ccl.maxx()[imax];

    		// free memory
    		mask = allocator.Release(mask);
    		imdil = allocator.Release(imdil);
    		
    		return true;
		}
		catch (Exception ex)
		{
			// Any failure returns false, which stops Segment's later stages for this scene.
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
    }
    
    /**
     * Paints the margins stored by FindCropSize with 0, in place on the given image; with autocrop
     * off it does nothing.
     */
    private void AutoCrop (BufferedImage image)
    {
    	if (!this.autocrop)
    		return;

    	// The margins come from the last FindCropSize call, so it must run for the current scene
    	// first.
    	ImageDrawer.Borders(image, 0, this.cropLeft, this.cropRight, this.cropTop, this.cropBottom);
    }
    
    /**
     * Replaces one fixed name fragment with another in the names under inputdir through
     * FilesFolders.ReplaceInName and returns whether it succeeded.
     */
    public boolean Rename (String inputdir)
    {
    	File file = new File(inputdir);
    	boolean success = true;
    	success &= FilesFolders.ReplaceInName(file, "-3-ROI1", "-Scene-051_");
    	return success;
    }
}
