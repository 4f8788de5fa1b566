/*
 * Runs a cyclic immunofluorescence pipeline on one input directory: image registration, nuclei and
 * cell segmentation, feature extraction, exclusive marker pair analysis and quality control. Each
 * stage writes to a sibling directory built by adding a suffix such as " - Registration/", " -
 * Segmentation/" or " - Features/" to the input path, and later stages read the files earlier ones
 * wrote there. Registration_And_Segmentation chains the stages in a fixed order. One instance
 * shares the rounds/cycles list, a single log that each stage restarts in its own directory, and
 * reusable filter objects. Public fields are settings read while the stages run, so they must be
 * set before the calls.
 */
package softwares.ohsu.cyclicif;

import arrays.ArrayFeatures;
import arrays.ArrayIO;

import displays.Colors;
import displays.Display;

import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListIO;

import measures.cclh.UnionFindCcl;

import morphology.Dilate;
import morphology.StructuringElement;
import morphology.WhiteTopHat;
import morphology.gradients.GradientDE;
import morphology.segmentation.Skiz;
import morphology.segmentation.watershed.Watershed;

import processing.filters.DynamicExpansion;
import processing.filters.gradients.Sobel;
import processing.zprojection.ZProjectionCMM;

import segmentation.cells.DapiDL;

import stacks.StackIO;

import utils.LogFile;
import utils.memory.Allocator;

public class CyclicIF {
	private Allocator allocator = Allocator.Instance();
	private final String Copyright="Software version 5.7.3 (2022/09/28) developed by Sam RIVERS for the Example Lab. Copyright (c) 2006-Today. All Rights Reserved.";
	/**
	 * Rounds/cycles table read from the Features directory; markers and rounds are looked up in it
	 * during segmentation, background subtraction and exclusive marker analysis. Segment loads the
	 * table into this same list again, while QualityControl clears it before reloading.
	 */
	private List<CycIF_RoundCycle> rclist = new LinkedList<CycIF_RoundCycle>();
	public Display display = null;
	
	private final CycIF_Tools Tools = new CycIF_Tools();
	private final Dilate dilate = new Dilate();
	private final DynamicExpansion dynexp = new DynamicExpansion();
	private final GradientDE gradde = new GradientDE();
	private final Skiz skiz = new Skiz();
	private final Sobel sobel = new Sobel();
	/**
	 * Keeps state between calls: FindCropSize reads its sizes, counts and bounding boxes after
	 * each Label call, and RemoveOutsideROI replaces its labels with imported ones.
	 */
	private final UnionFindCcl ccl = new UnionFindCcl();
	private final Watershed watershed = new Watershed();
	private final WhiteTopHat wth = new WhiteTopHat();
	private final ZProjectionCMM zp = new ZProjectionCMM();
	/**
	 * Shared structuring elements. Hexagon 53 drives the white top-hat and the nuclei dilation for
	 * watershed seeds, while 113, 53, 31 and 17 are tried in that order during crop detection.
	 */
	private final StructuringElement sedisk1 = new StructuringElement(new Object[]{1,StructuringElement.DISK});
	private final StructuringElement sehex1  = new StructuringElement(new Object[]{1,StructuringElement.HEXAGON});
	private final StructuringElement sehex17 = new StructuringElement(new Object[]{17,StructuringElement.HEXAGON});
	private final StructuringElement sehex31 = new StructuringElement(new Object[]{31,StructuringElement.HEXAGON});
	private final StructuringElement sehex53 = new StructuringElement(new Object[]{53,StructuringElement.HEXAGON});
	private final StructuringElement sehex113 = new StructuringElement(new Object[]{113,StructuringElement.HEXAGON});
	private final StructuringElement sem3    = new StructuringElement(new Object[]{3,StructuringElement.MONTANARI});
	private final ArrayFeatures AF = new ArrayFeatures();
	private final ImageFeatures IF = new ImageFeatures();

	private final int Magnification;
	private final String Python_Path;
	private final int nbCPU;
	
	/**
	 * Only a magnification of 20 is accepted; any other value throws IllegalArgumentException
	 * before the final fields are assigned, so no half-built instance escapes.
	 */
	public CyclicIF(int Magnification, String Python_Path, int nbCPU)
	{
		switch(Magnification)
		{
			case 20:
				this.Magnification = Magnification;
				this.Python_Path = Python_Path;
				this.nbCPU = nbCPU;
				break;
				
			default:
				throw new IllegalArgumentException("Magnification not supported (yet).");
		}
	}
		
	/**
	 * Constants compared with Experiment; only Experiment == TMA switches on automatic cropping in
	 * Segment.
	 */
	public final int TMA = -1;
	public final int CROPS = -2;
	public int Experiment = 0;
	/**
	 * Registration method name handed to CycIF_Registration.Register.
	 */
	private final String Registration = "OpenCV";
	public boolean Registration_Reverse = false;
	public boolean Improve_Dapi = true;
	public boolean Preprocessing = true;
	public boolean Segment_Cells = true;
	public boolean Background_Subtraction = true;
	private boolean autocrop;
	private LogFile log = new LogFile();
	
	/**
	 * Needs SegmentNuclei_Model set, otherwise it throws before any image work starts. It builds
	 * and loads the rounds/cycles table under a log opened in the input directory, then runs
	 * registration, segmentation, full-default feature extraction in lite mode, and exclusive
	 * marker pairs. With ExitAfterSegmentations it returns right after segmentation. The
	 * Background_Subtraction field is then set to false and keeps that value for later calls on
	 * this instance.
	 */
	public void Registration_And_Segmentation(String inputdir, boolean SkipRegistration, boolean ExitAfterSegmentations) throws Exception
	{
		// Start the log.
		if (log.isRunning()) log.Stop();
		log.StartNewLog(this, inputdir);
		
		// Check that a nuclei segmentation model is defined.
		if (SegmentNuclei_Model == null)
		{
			System.out.println("No segmentation model selected/defined.");
			Error error = new Error("No segmentation model selected/defined.");
			log.addNewError(error, "No segmentation model selected/defined.");
			throw error;
		}
		
		// Generate the rounds/cycles table.
		Tools.GenerateRoundsCyclesTable(inputdir, log);
		
		// Load the rounds/cycles table.
		String featuresdir = Tools.AddExtension(inputdir, " - Features/");
		Tools.LoadRoundsCyclesTable(featuresdir, rclist, log);
		
		// Close the log.
		log.Stop();
		
		// Register images.
		Register(inputdir, SkipRegistration);
		
		// Segment cells.
		Background_Subtraction = ExitAfterSegmentations ? false : Background_Subtraction;
		Segment(inputdir, ExitAfterSegmentations);
		if (ExitAfterSegmentations) return;

		// Extract features.
		FeaturesExtraction(inputdir, true);

		// Compute and plot exclusive marker pairs.
		ExclusiveMarkers(inputdir, false);
				
		// Delete the '/Mean Intensities/' CSV files.
		Tools.DeleteCSVs(featuresdir, "Mean Intensities");
		
		// Update "RoundsCyclesTable.txt" with mutually exclusive information.
		Tools.UpdateRCTable(featuresdir, rclist);

		// Final statement.
		System.out.println("***************************************************************************");
		System.out.println("*                                  TODO                                   *");
		System.out.println("***************************************************************************");
		System.out.println(" - 1 - Update the 'RoundsCyclesTable.txt' file:");
		System.out.println("     - Double check using the graphics whether the known mutually exclusive marker pairs are indeed exclusive for your dataset.");
		System.out.println("     - Add/Remove mutually exclusive marker pairs based on graphics.");
		System.out.println("     - If necessary, update the parameter 'All' to be more specific.");
		System.out.println("     - If known exclusive marker pairs were not listed, report them to Sam.");
		System.out.println(" - 2 - Create a file 'CellTypesTable.txt' if you wish to compute cell types.");
		System.out.println(" - 3 - Start features extraction.");
	}
	
	/**
	 * Prepares the Registration directory. When skipping, it requires registered PNG or TIF images
	 * to be there already, strips "Registered-" from their names and normalises scene naming.
	 * Otherwise it normalises scene naming in the input directory and calls the external
	 * registration. A false result ends the JVM with status 1. Exceptions and errors are logged
	 * and replaced by a generic "Registration failure" of the same kind.
	 */
	private void Register(String inputdir, boolean SkipRegistration) throws Exception
	{
		// Create folder structure.
		String outputdir = Tools.AddExtension(inputdir, " - Registration/");
		File fout = new File(outputdir);
		if (!fout.exists()) fout.mkdirs();
		fout = null;
		
		// Start the log.
		if (log.isRunning()) log.Stop();
		log.StartNewLog(this, outputdir);

		// Skip registration if requested.
		if (SkipRegistration)
		{
			System.out.println("\nWARNING - Registration skipped by user.\n");
			log.addComment("Registration skipped by user.");

			// Check presence of registered images
			File[] files = new File(outputdir).listFiles(FileNameFilters.ImagesPNGorTIF);
			if ( (files == null) || (files.length == 0) )
			{
				log.addComment("No registered images found in '" + outputdir + "'.");
				throw new Error("No registered images found in '" + outputdir + "'.");
			}
			else
			{
				for (File file: files) if (file.getName().startsWith("Registered-")) file.renameTo(new File(file.getAbsolutePath().replace("Registered-", "")));
			}
			
			// If no scene is found after "Scene-" in the registered images, update the image names.
			List<String> scenes = Tools.FindScenes(outputdir, "-");
			// If no "Scene-" name is found, UpdateNames rewrites the names and the search runs
			// again with an empty separator. The list serves only this check and is then dropped.
			if ( (scenes==null) || (scenes.isEmpty()) )
			{
				System.out.println("\nWarning - No keyword 'Scene-' found in images naming. All image names are updated with 'Scene-XXX_'.\n");
				log.addComment("Warning - No keyword 'Scene-' found in images naming. All image names are updated with 'Scene-XXX_'.");
				Tools.UpdateNames(outputdir);
				scenes = Tools.FindScenes(outputdir, "");
			}
			scenes.clear();
			scenes = null;
		}
		else
		{
			// If no scene is found after "Scene-", update the image names.
			List<String> scenes = Tools.FindScenes(inputdir, "-");
			if ( (scenes==null) || (scenes.isEmpty()) )
			{
				System.out.println("\nWarning - No keyword 'Scene-' found in images naming. All image names are updated with 'Scene-XXX_'.\n");
				log.addComment("Warning - No keyword 'Scene-' found in images naming. All image names are updated with 'Scene-XXX_'.");
				Tools.UpdateNames(inputdir);
				scenes = Tools.FindScenes(inputdir, "");
			}
			scenes.clear();
			scenes = null;
			
			// Launch image registration
			CycIF_Registration reg = new CycIF_Registration(Python_Path, Copyright);
			try
			{
   				// 13 and Registration_Reverse are passed through unchanged. System.exit bypasses
   				// the catch blocks below, so a false return is never logged here.
   				if (!reg.Register(inputdir, Registration, 13, Registration_Reverse, outputdir, log)) System.exit(1);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex, "Cannot register images.");
				throw new Exception("Registration failure");
			}
			catch (Error e)
			{
				e.printStackTrace();
				log.addNewError(e, "Cannot register images.");
				throw new Error("Registration failure");
			}
		}
		
		// Stop the log.
		log.Stop();
	}
	
	public String Segment_WaitForScene = "";
	public boolean SingleWork = false;
	
	/**
	 * Runs the segmentation steps in order, each one guarded by its flag: DAPI z-projection,
	 * preprocessing, nuclei segmentation, crop detection (TMA only), cell segmentation, then
	 * background subtraction. Order matters because each step reads files the previous ones wrote
	 * in outputdir. SegmentCells loads " - ZProjectionDAPI.png" from ImprovedDAPI and the renamed
	 * " - Nuclei Labels" from SegmentNuclei. Scenes come from the Registration directory, and
	 * finding none throws an Error.
	 */
	private void Segment(String InputDir, boolean ExitAfterSegmentations) throws Exception
	{
		// Create the directory 'Segmentation'.
		String outputdir = Tools.AddExtension(InputDir, " - Segmentation/");
		File out = new File(outputdir);
		if (!out.exists()) out.mkdirs();
		
		// Start the log.
		log.StartNewLog(this, outputdir);
		log.addComment(Copyright);
		
		// Say we are starting the segmentation.
		log.addComment("Starting segmentation...");
		System.out.println(Copyright);
		
		// All images to be segmented are assumed to be in '(InputDir) - Registration/' directory.
		String regdir = Tools.AddExtension(InputDir, " - Registration/");
		System.out.println("\n\nProcessing '" + regdir + "':");
		
		// Find available scene names.
		List<String> scenes = Tools.FindScenes(regdir, "-");
		System.out.print(scenes.size() + " scene(s) found: "); ListIO.Display(scenes, " "); System.out.println();
		if (scenes.isEmpty())
		{
			System.out.println("\nError - No scene found in '" + regdir + "'. Rename your images accordingly.");
			Error e = new Error("No scene found");
			log.addNewError(e, "Cannot find any scene in " + regdir);
			throw e;
		}
		
		// Load the file 'RoundsCyclesTable.txt'.
		Tools.LoadRoundsCyclesTable(Tools.AddExtension(InputDir,  " - Features/"), rclist, log);
		
		// ---------------------------------------------------------------------------------------------
		// Improved DAPI
		// ---------------------------------------------------------------------------------------------
		if (Improve_Dapi) ImprovedDAPI(regdir, scenes, outputdir);
		
		// ---------------------------------------------------------------------------------------------
		// Save Preprocessed Images
		// ---------------------------------------------------------------------------------------------
		if (Preprocessing) Tools.Preprocessing(regdir, scenes, Segment_WaitForScene, outputdir, nbCPU);
		
		// ---------------------------------------------------------------------------------------------
		// Nuclei Segmentation
		// ---------------------------------------------------------------------------------------------
		if (SegmentNuclei_Model != null) SegmentNuclei(regdir, scenes, outputdir);

		// ---------------------------------------------------------------------------------------------
		// Crop Detection
		// ---------------------------------------------------------------------------------------------
		autocrop = (Experiment == TMA);
		// Must follow nuclei segmentation, since it reads Nuclei Labels and Nuclei Boxes, and
		// precede cell segmentation, because it rewrites the nuclei labels that SegmentCells
		// loads.
		if (autocrop && Segment_Cells) FindCropSize(outputdir, scenes);
		
		// ---------------------------------------------------------------------------------------------
		// Cell Segmentation
		// ---------------------------------------------------------------------------------------------
		if (Segment_Cells) SegmentCells(regdir, scenes, outputdir, nbCPU);

		// Some housekeeping...
		System.out.println("Segmentation done. " + Copyright);
		log.addComment("Segmentation done.\n" + Copyright);
		
		// Exit if so.
		if (ExitAfterSegmentations)
		{
			String txt="Early exit after segmentaiton."; log.addComment(txt); System.out.println(txt + "\n\n");
			log.Stop();
			return;
		}
		
		// ---------------------------------------------------------------------------------------------
		// Background Subtraction
		// ---------------------------------------------------------------------------------------------
		if (Background_Subtraction) Tools.BackgroundSubtraction(regdir, scenes, rclist, CycIF_Features.Version.v2, outputdir, log, nbCPU);
	}
	
	/**
	 * Candidate values for SegmentNuclei_Model; the chosen name is given to DownloadModel and
	 * DapiDL as is.
	 */
	public final String SegmentNuclei_Model256	  = "MaskRCNN_256x256_Norm=CR - 964_812_873 - 20200619.pt";
	public final String SegmentNuclei_Model512_1  = "MaskRCNN_512x512_Norm=CR - 967_821_884 - 20200624.pt";
	public final String SegmentNuclei_Model512_2  = "MaskRCNN_512x512_Norm=CR - 9686_831_8976 - 20201009.pt";
	public final String SegmentNuclei_CellPose0  = "CellPose_cpu_d=0";
	public final String SegmentNuclei_CellPose10 = "CellPose_cpu_d=10";
	public final String SegmentNuclei_CellPose20 = "CellPose_cpu_d=20";
	public final String SegmentNuclei_CellPose30 = "CellPose_cpu_d=30";
	public final String SegmentNuclei_CellPose40 = "CellPose_cpu_d=40";
	public final String SegmentNuclei_CellPose50 = "CellPose_cpu_d=50";
	public final String SegmentNuclei_CellPose70 = "CellPose_cpu_d=70";
	/**
	 * Copied into DapiDL by SegmentNuclei and QualityControl; changes take effect only for runs
	 * started afterwards.
	 */
	public float SegmentNuclei_Threshold = 0.07f;
	public int SegmentNuclei_BatchSize = 3;
	public int SegmentNuclei_BorderEffectSize = 73;
	public int SegmentNuclei_CheckOverlap = 7;
	public boolean SegmentNuclei_SaveNuclei = false;
	public String SegmentNuclei_Model = null;
	/**
	 * Parsed case-insensitively in SegmentNuclei: a z-projection keyword, or a list of rounds
	 * separated by commas, semicolons, slashes or colons.
	 */
	public String SegmentNuclei_RoundToSegment = "Z-Projection";
	
	/**
	 * Builds one "NucleiToSegment.png" per scene, runs the DapiDL model on every matching image in
	 * outputdir, then renames the outputs to the "Nuclei" names later steps load. Visual check
	 * files go into a per-scene " - Visual Check/" folder.
	 */
	private void SegmentNuclei(String regdir, List<String> scenes, String outputdir) throws Exception
	{
		String keyword = "NucleiToSegment";
		String prefix = outputdir+"/Scene ";
		Iterator<String> iter=null;
		DapiDL dapi = new DapiDL(Python_Path, Magnification);
		String lc = SegmentNuclei_RoundToSegment.toLowerCase();
		
		// If using consensus or z-projection for segmentation, just use the Z-projection image.
		switch(lc)
		{
			case "all":
			case "everything":
			case "consensus":
			case "zprojection":
			case "z-projection":
				System.out.println("Nuclei segmentation from z-projection/all/consensus.");
				iter = scenes.iterator();
				while(iter.hasNext())
				{
					String scene=iter.next();	
					// Source file is " - ZProjectionDAPI CE.png" in the Segmentation directory, so
					// that image must exist for every scene before this runs.
					FilesFolders.CopyFile(new File(prefix+scene+" - ZProjectionDAPI CE.png"), new File(prefix+scene+" - "+keyword+".png"));
				}
				break;
				
			// A single round is filtered with a white top-hat; multiple rounds are combined with a z-projection.
			default:
				// Separators are unified and spaces dropped. For example "2; 5" becomes "2,5" and
				// splits into two tokens, while "3" stays one token and takes the single-round
				// path.
				String str = lc.replaceAll(";", ",");
				str = str.replaceAll("/", ",");
				str = str.replaceAll(":", ",");
				str = str.replaceAll(" ", "");
				String[] split = str.split(",");
				if ( (split==null) || (split.length==1) )
				{
					int iround = Tools.CheckRound(str, SegmentNuclei_RoundToSegment, rclist, log);
					System.out.println("Nuclei segmentation from single round: "+iround);
					iter = scenes.iterator();
					while(iter.hasNext())
					{
						String scene=iter.next();
						// Cycle 1 of the chosen round is loaded. The white top-hat with hexagon 53
						// keeps structures smaller than the element and drops the broader
						// background before the intensity expansion.
						BufferedImage imdapi = Tools.LoadImage(regdir, scene, iround, 1);
						BufferedImage reswth = wth.Filter(imdapi, sehex53, nbCPU);
						dynexp.FilterWithConditions(reswth, 1.0, 0.5, 0, 0, 65535, reswth, nbCPU);
						ImageIO.Write(reswth, prefix+scene+" - "+keyword+".png", ImageIO.PNG);
						reswth = allocator.Release(reswth);
						imdapi=null;
					}
				}
				else
				{
					// Each token is checked against rclist on its own, so one unknown round is
					// reported by CheckRound before any image is loaded.
					int[] rounds = new int[split.length];
					for(int i=0; i<split.length; i++)
						rounds[i] = Tools.CheckRound(split[i], SegmentNuclei_RoundToSegment, rclist, log);
					ArrayIO.Display(rounds, "Nuclei segmentation from multiple rounds", " ");
					iter = scenes.iterator();
					while(iter.hasNext())
					{
						String scene=iter.next();
						BufferedImage[] dapis = new BufferedImage[rounds.length];
						for(int i=0; i<dapis.length; i++) dapis[i] = Tools.LoadImage(regdir, scene, rounds[i], 1);
						// Output has the size and type of the first round's image; cycle 1 of
						// every listed round is z-projected into it.
						BufferedImage reszp = ImageNew.Same(dapis[0]);
						zp.Classic(dapis, ZProjectionCMM.BLACK_AND_WHITE, StructuringElement.HEXAGON, 13, false, reszp, nbCPU);
						dynexp.FilterWithConditions(reszp, 1.0, 0.5, 0, 0, 65535, reszp, nbCPU);
						ImageIO.Write(reszp, prefix+scene+" - "+keyword+".png", ImageIO.PNG);
						reszp = allocator.Release(reszp);
						Arrays.fill(dapis, null);
						dapis=null;
					}
				}
				str = null;
		}

		// Segment nuclei
		Tools.DownloadModel(SegmentNuclei_Model, log);
		dapi.Keyword = keyword+".";
		dapi.ModelName = SegmentNuclei_Model;
		dapi.Threshold = SegmentNuclei_Threshold;
		dapi.BatchSize = SegmentNuclei_BatchSize;
		dapi.BorderEffectSize = SegmentNuclei_BorderEffectSize;
		dapi.CheckOverlap = SegmentNuclei_CheckOverlap;
		dapi.SaveNuclei = SegmentNuclei_SaveNuclei;
        // A failed model run ends the JVM with status 1 rather than throwing.
        if (!dapi.Segmentation(outputdir, false, log)) System.exit(1);
        dapi = null;
		
		// Rename the segmentation outputs and move the visual checks into a directory.
		iter = scenes.iterator();
		while(iter.hasNext())
		{
			String scene=iter.next();
			File checkdir = new File(prefix+scene+" - Visual Check/");
			if (!checkdir.exists()) checkdir.mkdirs();
			File f = new File(prefix+scene+" - "+keyword+" - Boxes.png");
			if (f.exists()) f.renameTo(new File(checkdir.getAbsolutePath()+"/Scene "+scene+" - Nuclei Boxes.png"));
			f = null;
			f = new File(prefix+scene+" - "+keyword+" - Candidates.png");
			if (f.exists()) f.renameTo(new File(checkdir.getAbsolutePath()+"/Scene "+scene+" - Nuclei Candidates.png"));
			f = null;
			f = new File(prefix+scene+" - "+keyword+" - Foreground.png");
			if (f.exists()) f.renameTo(new File(prefix+scene+" - Nuclei Foreground.png"));
			f = null;
			f = new File(prefix+scene+" - "+keyword+" - Labels.tif");
			if (f.exists()) f.renameTo(new File(prefix+scene+" - Nuclei Labels.tif"));
			f = null;
			f = new File(prefix+scene+" - "+keyword+" - Labels.png");
			if (f.exists()) f.renameTo(new File(prefix+scene+" - Nuclei Labels.png"));
			f = null;
			f = new File(prefix+scene+" - "+keyword+" - Objects/");
			if (f.exists()) f.renameTo(new File(prefix+scene+" - Nuclei/"));
			f = null;
			f = new File(prefix+scene+" - "+keyword+" - Probabilities.png");
			if (f.exists()) f.renameTo(new File(checkdir.getAbsolutePath()+"/Scene "+scene+" - Nuclei Probabilities.png"));
			f = null;
			Tools.OutlineNuclei(scene, SegmentNuclei_Model, outputdir, keyword, log);
		}
		System.out.println("Nuclei segmentation fully done.");
	}
	
	/**
	 * Passed to FindAdaptedRadii to scale each nucleus' allowed growth; a value of zero or less is
	 * logged as an error, but segmentation still goes on.
	 */
	public double SegmentCells_DilationRatio = 1.0;
	
	/**
	 * For each scene, grows nuclei labels into cell labels. A SKIZ limited to per-nucleus radii is
	 * intersected with a watershed on the strongest membrane-marker gradient, so a pixel keeps its
	 * label only where both methods agree. A failing scene is logged and the loop moves on to the
	 * next one.
	 */
	private void SegmentCells(String inputdir, List<String> scenes, String outputdir, int nbCPU) throws Exception
	{
		// Start segmentation
		System.out.println("\n\nStarting cell segmentation.");
		
		// Check whether the dilation ratio is negative or null.
		if (SegmentCells_DilationRatio <= 0)
		{
			String txt = "Cell segmentation: dilation ratio negative or null: " + SegmentCells_DilationRatio + "\n"; System.out.println(txt); System.err.println(txt);
			log.addNewError(new Error(txt), "Failed to segment cells.");
		}
		
		// Check the membrane markers used for the gradient.
		String[] markers = { "Ecad", "CD44", "CD45", "CK7", "CK19" };
		Tools.CheckRoundCycleList(rclist, false, log, markers);
		
		// Segment the cells of each scene.
		String scene = null;
		Iterator<String> iter = scenes.iterator();
		while (iter.hasNext())
		{
			try
			{
				// Load nuclei labels.
				scene = iter.next();
				BufferedImage basins = ImageIO.LoadLabels(outputdir+"/Scene " + scene + " - Nuclei Labels");
				int max = (int)IF.Maximum(basins);
				// Gets a label above every nucleus label, so it can mark the outer background seed
				// without clashing. For example, max 400 gives 413.
				int background = max+13;
				// A scene with no nuclei still gets a Cell Labels file, a copy of the empty nuclei
				// labels, so later steps find one for every scene.
				if (max == 0)
				{
					log.addComment("Cell segmentation impossible in scene "+scene+", no nuclei found.");
					ImageIO.SaveLabels(basins, outputdir+"/Scene " + scene + " - Cell Labels");
					continue;
				}
	   			
				// Find a gradient image.
				BufferedImage gradient = null;
				BufferedImage maxgrad = null;
				for (String marker: markers)
				{
		   			CycIF_RoundCycle rc = Tools.FindMarker(marker, rclist);
		   			if (rc == null) continue;
		   			BufferedImage staining = Tools.LoadImage(inputdir, scene, rc.round, rc.cycle);
		   			dynexp.FilterWithConditions(staining, 1.0, 0.5, 0, 0, 65535, staining, nbCPU);
		   			// The first marker allocates the gradient buffer, and later markers reuse it
		   			// as output. maxgrad keeps the pixel-wise maximum, so with Ecad and CK7
		   			// present each pixel holds the larger of their two Sobel values.
		   			if (gradient == null)
		   			{
		   				gradient = sobel.Filter(staining, nbCPU);
		   				maxgrad = ImageNew.Clone(gradient);
		   			}
		   			else
		   			{
		   				sobel.Filter(staining, gradient, nbCPU);
		   				ImageOperations.Maximum(gradient, maxgrad, maxgrad);
		   			}
		   			staining = null;
				}
				
				// Compute the SKIZ labels constrained by the adapted radii.
				BufferedImage imdapi = ImageIO.Read(outputdir+"/Scene " + scene + " - ZProjectionDAPI.png");
				double[] radii = Tools.FindAdaptedRadii(imdapi, basins, SegmentCells_DilationRatio);
				// One radius per label value 0..max, read from radii by label index, so
				// FindAdaptedRadii must return at least max+1 values.
				float[] constraints = new float[max+1];
				for(int i=0; i<constraints.length; i++) constraints[i] = (float)radii[i];
				BufferedImage skizlabels = skiz.Filter(basins, sem3, false, constraints, nbCPU);
				
				// Compute the labeled watershed using for the seeds the dilated nuclei.
				BufferedImage watbasins = null;
				if (maxgrad != null)
				{
					// Dilating the nuclei by hexagon 53 and taking the unit gradient of that
					// region gives a ring at its edge carrying the background label. Added to the
					// nuclei labels, it forms the watershed seeds: nuclei inside, background
					// outside. Basins flooded from the ring are then set back to 0.
					BufferedImage imdil = dilate.Filter(basins, sehex53, nbCPU);
					ImageComparator.Compare(imdil, "!=", 0, background, 0, imdil);
					BufferedImage contour = gradde.Filter(imdil, sehex1, nbCPU);
					ImageArithmetic.Add(basins, contour, basins); imdil = allocator.Release(imdil); contour = allocator.Release(contour);
					watershed.watershed(maxgrad, basins, sedisk1);
					watbasins = watershed.Basins();
					ImageComparator.Compare(watbasins, "!=", background, watbasins, 0, watbasins);
					gradient = allocator.Release(gradient);
					maxgrad = allocator.Release(maxgrad);
				}
				else watbasins = skizlabels;
				basins = null;
				
				// Combine using only common areas.
				ImageComparator.Compare(skizlabels, "==", watbasins, watbasins, 0, watbasins);
				ImageIO.SaveLabels(watbasins, outputdir+"/Scene " + scene + " - Cell Labels");
				
				// Draw the cell outlines over the DAPI image.
				BufferedImage dapirgb = null;
				try
				{
					dapirgb = ImageConverter.GrayToColor(imdapi);
					if (dapirgb != null)
					{
						byte[] bbrgb = ((DataBufferByte)dapirgb.getRaster().getDataBuffer()).getData();
						int width=imdapi.getWidth(), height=imdapi.getHeight();
						int[] ibwat = ((DataBufferInt)watbasins.getRaster().getDataBuffer()).getData();
						int pos=0, posrgb=0;
						
						// Scan images to check whether to add outlines or not.
						for(int y=0; y<height; y++) for(int x=0; x<width; x++, pos++, posrgb+=3)
						{
							if (ibwat[pos] == 0) continue;
							if ( (x == 0) || (y == 0) || (x == width-1) || (y == height-1) || ((0<x) && (ibwat[pos-1]<ibwat[pos])) || ((x<width-1) && (ibwat[pos+1]<ibwat[pos])) || ((0<y) && (ibwat[pos-width]<ibwat[pos])) || ((y<height-1) && (ibwat[pos+width]<ibwat[pos])) ) { bbrgb[posrgb+2] = (byte)255; bbrgb[posrgb+1] = 0; bbrgb[posrgb+0] = 0; }
							else bbrgb[posrgb] = 0;
						}
						
						// Save the result in a dedicated directory.
						ImageIO.tag = 1;
						ImageIO.Write(dapirgb, outputdir+"/Scene " + scene + " - Visual Check/Scene " + scene + " - Cells Segmentation.png", ImageIO.PNG);
						ImageIO.tag = 0;
						bbrgb = null;
						ibwat = null;
					}
		   			dapirgb = null;
				}
				catch (NegativeArraySizeException ex)
				{
					log.addComment("Cells outline: images too big to be converted into RGB format."); System.out.print("WARNING - Cells outline: images too big to be converted into RGB format.");
				}
				imdapi = null;
				skizlabels = allocator.Release(skizlabels);
	   			
				// Some housekeeping before to pass to another scene.
				allocator.ClearAll(true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex, "Cannot segment cells in scene " + scene);
			}
			catch (Error e)
			{
				e.printStackTrace();
				log.addNewError(e, "Cannot segment cells in scene " + scene);
			}
		}
		// The Sobel workers are not needed any more; killed, they let the JVM end.
		sobel.Kill();
		System.out.println("Cell segmentation done.");
	}

	public String FE_WaitForScene = "";
	public boolean FE_SaveImages = true;
	public float FE_Rim_Size = 3f;
	public boolean FE_BiasedFeaturesOnly = true;
	public boolean FE_DistanceFromBorder = true;
	/**
	 * Public entry point: runs the full extraction, with lite mode off, using the public FE_
	 * settings.
	 */
	public void FeaturesExtraction(String inputdir) throws Exception
	{
		FeaturesExtraction(inputdir, false);
	}
	/**
	 * Builds the Registration, Segmentation and Features paths, opens the log in Features, and
	 * hands every setting to CycIF_Features. Background_Subtraction and autocrop come from this
	 * instance's earlier stages, so calling it on a new instance uses their defaults.
	 */
	private void FeaturesExtraction(String inputdir, boolean litemode) throws Exception
	{
		// Get the 3 different needed directories.
		String registrationdir = Tools.AddExtension(inputdir, " - Registration/");
		String segmentationdir = Tools.AddExtension(inputdir, " - Segmentation/");
		String featuresdir = Tools.AddExtension(inputdir, " - Features/");

		// Create the Features directory.
		File resfile = new File(featuresdir);
		if (!resfile.exists()) resfile.mkdirs();
		resfile = null;
		
		// Start the Log.
		if (log.isRunning()) log.Stop();
		log.StartNewLog(this, featuresdir);
		
		// Run the feature extraction.
		CycIF_Features cycif = new CycIF_Features(CycIF_Features.Version.v2, Copyright, log);
		cycif.FE_BiasedFeaturesOnly = (litemode ? true : FE_BiasedFeaturesOnly);
		cycif.FE_SubtractBackground = Background_Subtraction;
		cycif.FE_DistanceFromBorder = (litemode ? false : FE_DistanceFromBorder);
		cycif.FE_Rim_Size = FE_Rim_Size;
		cycif.FE_SaveImages = (litemode  ? false : FE_SaveImages);
		cycif.FE_WaitForScene = FE_WaitForScene;
		cycif.FE_Python_Path = Python_Path;
		cycif.FeaturesExtraction(inputdir, registrationdir, segmentationdir, featuresdir, autocrop, litemode, nbCPU);
		cycif = null;
		
		// Stop the Log.
		log.Stop();
	}
	
	/**
	 * Runs the exclusive marker pair search in the Features directory with the rclist already
	 * loaded on this instance. Failures are logged, then rethrown as a generic Exception or Error
	 * of the same kind.
	 */
	public void ExclusiveMarkers(String Inputdir, boolean PlotDensity) throws Exception
	{
		// Use the 'Features/' working directory.
		String featuresdir = Tools.AddExtension(Inputdir, " - Features/");
		
		// Start the log.
		if (log.isRunning()) log.Stop();
		log.StartNewLog(this, featuresdir);

		// Run the exclusive markers identification.
		CyclicIF_ExclusiveMarkers em = new CyclicIF_ExclusiveMarkers(Python_Path, Copyright);
		try
		{
			em.RunParallel(featuresdir, PlotDensity, rclist, nbCPU, log);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			log.addNewException(ex, "Cannot compute/plot exclusive marker pairs.");
			throw new Exception("Exclusive marker pairs computation failure.");
		}
		catch (Error e)
		{
			e.printStackTrace();
			log.addNewError(e, "Cannot compute/plot exclusive marker pairs.");
			throw new Error("Exclusive marker pairs computation failure.");
		}
		
		// Stop the log.
		log.Stop();
	}
	
	/**
	 * Writes a " - ZProjectionDAPI.png" per scene by z-projecting every cycle-1 image of that
	 * scene, sorted by file name. If Segment_WaitForScene is set, scenes are skipped until one
	 * matches it ignoring case, and that scene and all later ones are processed. For example, with
	 * scenes A, B, C and "b", only B and C run.
	 */
	private void ImprovedDAPI(String inputdir, List<String> scenes, String outputdir) throws Exception
	{
		// Announce the start.
		System.out.println("\n\nStarting dapi improvement.");
		
		// If 'scenes' is null, the scene names must be retrieved first.
		if (scenes == null) scenes = Tools.FindScenes(inputdir, "-");
		
		// Process all of them.
		boolean work = Segment_WaitForScene.isEmpty();
		Iterator<String> iter = scenes.iterator();
		while (iter.hasNext())
		{
			// Get the next scene name, and check whether its processing should be skipped or not. Then, find files belonging to nuclei
			String scene=iter.next();
			if (!work)
			{
				if (scene.equalsIgnoreCase(Segment_WaitForScene)) work = true;
				else continue;
			}
			
			// Load the image stack.
			File[] c1s = new File(inputdir).listFiles(Tools.CreateFNF(scene, 1));
			Arrays.sort(c1s);
			BufferedImage stack[] = StackIO.ReadImageSequence(c1s);
			// Compute the 2D z-projection.
			BufferedImage reszp = ImageNew.Same(stack[0]);
			zp.Classic(stack, ZProjectionCMM.BLACK_AND_WHITE, StructuringElement.HEXAGON, 13, false, reszp, nbCPU);
			// Save the z-projection.
			ImageIO.Write(reszp, outputdir+"/Scene "+scene+" - ZProjectionDAPI.png", ImageIO.PNG);
			scene=null; reszp=null; Arrays.fill(c1s,null); Arrays.fill(stack,null);
		}
		iter = null;
		System.out.println("Dapi improvement done.");
	}
	
	/**
	 * Runs on its own: it prepares the Quality Control directory, reloads the rounds/cycles table
	 * from Features, and gives the checker a DapiDL set up like nuclei segmentation but without
	 * saving nuclei.
	 */
	public void QualityControl(String InputDir) throws Exception
	{
		String regdir = Tools.AddExtension(InputDir, " - Registration/");
		String segdir = Tools.AddExtension(InputDir, " - Segmentation/");
		String featdir = Tools.AddExtension(InputDir, " - Features/");
		String qcdir = Tools.AddExtension(InputDir, " - Quality Control/");
		
		File qcfile = new File(qcdir);
		if (!qcfile.exists()) qcfile.mkdirs();
		qcfile = null;
		
		if (log.isRunning()) log.Stop();
		log.StartNewLog(this, qcdir);
		
		CycIF_QualityControl qc = new CycIF_QualityControl(Magnification, Python_Path, Copyright, nbCPU);
		DapiDL dapi = new DapiDL(Python_Path, Magnification);
		dapi.ModelName = SegmentNuclei_Model;
		dapi.Threshold = SegmentNuclei_Threshold;
		dapi.BatchSize = SegmentNuclei_BatchSize;
		dapi.BorderEffectSize = SegmentNuclei_BorderEffectSize;
		dapi.CheckOverlap = SegmentNuclei_CheckOverlap;
		dapi.SaveNuclei = false;
		
		rclist.clear();
		Tools.LoadRoundsCyclesTable(featdir, rclist, log);
		qc.Check(regdir, dapi, rclist, segdir, featdir, qcdir, log);
		dapi = null;
		
		log.Stop();
	}
	
	// ---------------------------------------------------------------------------------------------------------
	// Private Methods Related to Experiment == -1 (i.e. when TMA crops are used) 
	// ---------------------------------------------------------------------------------------------------------
	private int cropBottom=-1, cropTop=-1, cropLeft=-1, cropRight=-1;
	/**
	 * For TMA data, finds per scene one large rectangle around the main tissue region and removes
	 * nuclei lying entirely outside it. The nuclei mask is dilated with hexagons 113, 53, 31 and
	 * 17 in turn, at most four tries, until the largest component reaches 2,500,000 pixels. That
	 * component's bounding box is then filled and everything relabelled, repeating until the
	 * number of components stops changing, so boxes swallow the components they touch. The first
	 * failing scene stops the loop with false.
	 */
	private boolean FindCropSize(String outputdir, List<String> scenes) throws IOException
	{
		boolean work = Segment_WaitForScene.isEmpty();
		StructuringElement[] stel = new StructuringElement[]{ sehex113, sehex53, sehex31, sehex17 };
		for (Iterator<String> iterscene=scenes.iterator(); iterscene.hasNext(); )
		{
			String scene = iterscene.next();
			try
			{
				if (!work)
				{
					if (scene.equalsIgnoreCase(Segment_WaitForScene)) work = true;
					else continue;
				}
				
				BufferedImage labels = ImageIO.LoadLabels(outputdir+"/Scene "+scene+" - Nuclei Labels");
				BufferedImage mask = ImageNew.Same(labels, 10);
				ImageComparator.Compare(labels, "!=", 0, 255, 0, mask);
				BufferedImage imdil = ImageNew.Same(mask);
				int iter = 0;
				do
				{
					// Each try dilates the original mask again with the next element, and
					// DeleteOnBorder is given the largest component's index.
					dilate.Filter(mask, stel[iter++], imdil, nbCPU);
					ccl.Label(imdil, 0, true);
					ccl.DeleteOnBorder(imdil, new int[]{AF.MaximumIndex(ccl.Sizes(), 1, ccl.Sizes().length)});
					ccl.Label(imdil, 0, true);
				}
				while( ((ccl.ConnectedComponentsNumber()==0) || (AF.Maximum(ccl.Sizes(), 1, ccl.Sizes().length)<2500000)) && (iter<stel.length) );

				int imax, nbccl, count=0;
				do
				{
					nbccl = ccl.ConnectedComponentsNumber();
					ccl.Label(imdil, 0, true); ccl.ComputeBoundingBoxes();
					imax = AF.MaximumIndex(ccl.Sizes(), 1, ccl.Sizes().length);
					ImageDrawer.RectangleFull(imdil, ccl.minx()[imax], ccl.miny()[imax], ccl.maxx()[imax], ccl.maxy()[imax], Colors.WHITE);
				}
				while(nbccl != ccl.ConnectedComponentsNumber());
				cropTop = ccl.maxy()[imax]; cropLeft = ccl.minx()[imax]; cropBottom = ccl.miny()[imax]; cropRight = ccl.maxx()[imax];
				
				// Remove nuclei outside the big rectangle.
				RemoveOutsideROI(labels);
				// Rewrites the nuclei labels in place, so SegmentCells and feature extraction see
				// only the kept nuclei.
				ImageIO.SaveLabels(labels, ccl.ConnectedComponentsNumber(), outputdir+"/Scene "+scene+" - Nuclei Labels");
				
				// Add the big box on the previous boxes image.
				BufferedImage boxes = ImageIO.Read(outputdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - Nuclei Boxes.png");
				ImageDrawer.Rectangle(boxes, cropLeft, cropBottom, cropRight, cropTop, 1, Colors.RED);
				ImageIO.Write(boxes, outputdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - Nuclei Boxes.png", ImageIO.PNG);
				
				// Housekeeping
				mask = allocator.Release(mask); imdil = allocator.Release(imdil); labels = null;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot find crop size for scene "+scene);
				return false;
			}
			catch (Error e)
			{
				e.printStackTrace();
				log.addNewError(e);
				log.addComment("Cannot find crop size for scene "+scene);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Imports the label image into ccl and removes each label whose bounding box lies completely
	 * outside the crop rectangle; partly overlapping nuclei stay. With cropLeft 100, a nucleus
	 * spanning x 60..90 is removed, while one spanning x 95..105 is kept.
	 */
	private void RemoveOutsideROI(BufferedImage labels) throws Exception
	{
		ccl.ImportLabels(((DataBufferInt)labels.getRaster().getDataBuffer()).getData(),labels.getWidth(),labels.getHeight());
		ccl.ComputeBoundingBoxes();
		int[] xmin=ccl.minx(), xmax=ccl.maxx(), ymin=ccl.miny(), ymax=ccl.maxy();
		List<Integer> toRemove = new LinkedList<Integer>();
		// Starts at 1 so label 0, the background, is never removed.
		for(int i=1; i<ccl.ConnectedComponentsNumber(); i++)
			if ( (xmax[i]<cropLeft) || (cropRight<xmin[i]) || (ymax[i]<cropBottom) || (cropTop<ymin[i]))
				toRemove.add(i);
		ccl.DeleteCCs(labels, toRemove);
	}
}
