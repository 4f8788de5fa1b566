/*
 * Runs a per-scene pipeline over multi-round fluorescence images: a DAPI z-projection, a nuclei
 * mask and crop box, threshold masks for Ecad/CK7/CK19, CD45 and CD44, nucleus segmentations split
 * and merged by marker, then cells grown from the nuclei; FeaturesExtraction and FindThresholds
 * later read these results back. Stages hand data to each other through files named "Scene <id> -
 * ..." in the output folder. Marker rounds, cycles, intensity bands, exposures and compartment
 * types are loaded from RoundsCyclesTable.txt into rclist and looked up by FindMarker. Crop
 * margins and the ccl labeler are instance fields overwritten by each call that uses them.
 */
package softwares.ohsu.cyclicif.old;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import characterization.shapes.shapeIndexes.ShapeIndexesComputer;
import characterization.textures.lbp.LocalBinaryPattern;
import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.DZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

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
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import lists.ListNew;
import lists.ListTools;

import measures.BasicMeasures;
import measures.Measures2D;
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
import morphology.granulometry.PatternSpectrum;
import morphology.segmentation.Skiz;
import morphology.segmentation.watershed.Watershed;

import processing.filters.ContrastEqualizer;
import processing.filters.DynamicExpansion;
import processing.filters.gradients.Sobel;
import processing.reducer.LinearGLR;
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
 * Filters, thresholders, structuring elements and the ccl labeler are created once as fields and
 * reused by every method, so the labels, sizes and bounding boxes read from ccl always belong to
 * its most recent Label or ImportLabels call.
 */
public class CyclicIFold
{
   /**
    * Images passed to Release are handed back to this shared allocator, and ClearAll(true) runs
    * between heavy steps to free them.
    */
   private Allocator allocator = Allocator.Instance();
   
   /**
    * Printed when each run starts and ends, and stored in row 0, column 7 of every features table
    * built by ComputeFeatures.
    */
   private String Copyright = "Software version 1.0.1 developed by John Sample for the Example group at Example Institute. Copyright (c) 2006-Today. All Rights Reserved.";
   
   /**
    * One line of RoundsCyclesTable.txt: the marker name, the round and cycle tokens that locate
    * its image file, the intensity band from minthreshold to maxthreshold used to call pixels
    * positive, the exposurebaseline/exposure pair used to normalize intensities, and the
    * compartment type that selects which features are extracted.
    */
   private class RoundCycle
   {
      public final String marker, round, cycle;
      public final int minthreshold, maxthreshold;
      public final int exposurebaseline, exposure;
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
         // The type is matched case-insensitively and stored in the capitalized form that
         // FeaturesExtraction switches on, e.g. "RING" becomes "Ring"; any other word throws,
         // which aborts LoadRoundsCyclesTable.
         switch(type.toLowerCase())
         {
            case "cell": this.type = "Cell"; break;
            case "nucleus": this.type = "Nucleus"; break;
            case "everything": this.type = "Everything"; break;
            case "ring": this.type = "Ring"; break;
            case "rim": this.type = "Rim"; break;
            case "all": this.type = "All"; break;
            default: throw new IllegalArgumentException("Unknown type: '"+type+"'.");
         }
      }
   };
   
   /**
    * Filled in file order by LoadRoundsCyclesTable; FindMarker returns the first entry whose
    * marker matches, and the DAPI table of FeaturesExtraction borrows the thresholds of entry 0.
    */
   private List<RoundCycle> rclist = new LinkedList<>();
   
   /**
    * Only 20 is accepted by the constructor; the same value is passed to both DapiMM segmenters.
    */
   private final int Magnification;
   
   public Display display = null;
   
   private ContrastEqualizer equalizer = new ContrastEqualizer();
   /**
    * dapi is built with its small flag off and dapismall with it on; SegmentNuclei picks one
    * through its small argument.
    */
   private final DapiMM dapi, dapismall;
   private DistanceMapComputer dmc = new DistanceMapComputer();
   private DynamicExpansion dynexp = new DynamicExpansion();
   private FillHole fh = new FillHole();
   private GradientDE gradde = new GradientDE();
   private Skiz skiz = new Skiz();
   private Sobel sobel = new Sobel();
   private UnionFindCcl ccl = new UnionFindCcl();
   private Watershed watershed = new Watershed();
   private ZProjectionCMM zp = new ZProjectionCMM();
   
   /**
    * Filled by the constructor with Li, Huang, Otsu and Triangle; CD44Segmentation and
    * CD45Segmentation run all four and store their thresholds in the parallel thresholds array,
    * which is then sorted in place, so its order no longer matches thresholders afterwards.
    */
   private ImageThresholder[] thresholders = new ImageThresholder[4];
   private int[] thresholds = new int[thresholders.length];

   private StructuringElement sedisk1 = new StructuringElement(1, StructuringElement.DISK);
   private StructuringElement sedisk2 = new StructuringElement(2, StructuringElement.DISK);
   private StructuringElement sedisk3 = new StructuringElement(3, StructuringElement.DISK);
   private StructuringElement sedisk5 = new StructuringElement(5, StructuringElement.DISK);
   private StructuringElement sedisk7 = new StructuringElement(7, StructuringElement.DISK);
   private StructuringElement sedisk11 = new StructuringElement(11, StructuringElement.DISK);
   private StructuringElement sedisk17 = new StructuringElement(17, StructuringElement.DISK);
   private StructuringElement sehex1 = new StructuringElement(1, StructuringElement.HEXAGON);
   private StructuringElement sehex17 = new StructuringElement(17, StructuringElement.HEXAGON);
   private StructuringElement sehex31 = new StructuringElement(31, StructuringElement.HEXAGON);
   private StructuringElement sehex53 = new StructuringElement(53, StructuringElement.HEXAGON);
   private StructuringElement sehex73 = new StructuringElement(73, StructuringElement.HEXAGON);
   private StructuringElement sehex113 = new StructuringElement(113, StructuringElement.HEXAGON);
   /**
    * Radius 1 with 8 neighbours, handed to the LBP extractor in FeaturesExtraction.
    */
   private StructuringElement selbp8 = new StructuringElement(1, StructuringElement.LBP, 8);
   /**
    * Montanari element used for the distance maps of FeaturesExtraction, the constrained skiz of
    * SegmentCells and the dzm parameters.
    */
   private StructuringElement sem3 = new StructuringElement(3, StructuringElement.MONTANARI);
   
   private AreaClosing ac = new AreaClosing();
   private AreaOpening ao = new AreaOpening();
   private Binary binary = new Binary();
   private Close close = new Close();
   private ClosingByReconstruction clrec = new ClosingByReconstruction();
   private Dilate dilate = new Dilate();
   private Open open = new Open();
   private WhiteTopHat wth = new WhiteTopHat();
   
   private Huang huang = new Huang();
   private Li li = new Li();
   private Otsu otsu = new Otsu();
   private Renyi renyi = new Renyi();
   
   private final ArrayFeatures AF = new ArrayFeatures();
   private final ImageFeatures IF = new ImageFeatures();
   
   /**
    * Any magnification other than 20 throws IllegalArgumentException, so no instance exists for
    * it; the four thresholders are set only on the accepted path.
    */
   public CyclicIFold(int Magnification)
   {
      switch(Magnification)
      {
         case 20:
            this.Magnification = Magnification;
            dapi = new DapiMM(Magnification, false);
            dapismall = new DapiMM(Magnification, true);
            thresholders[0] = new Li();
            thresholders[1] = new Huang();
            thresholders[2] = new Otsu();
            thresholders[3] = new TriangleThresholding();
            return;
         default:
            throw new IllegalArgumentException("Magnification not supported (yet).");
      }
   }
   
   /***************************************
    * Segmentation Protocol
    ***************************************/
   
   public final int TMA = -1;
   /**
    * Experiment must be set to TMA or CROPS before FindMask runs, because the default 0 makes
    * FindMask throw IllegalStateException. TMA thresholds nuclei at 3/4 of the sum of the two
    * middle automatic thresholds, CROPS at the lowest one.
    */
   public final int CROPS = -2;
   public int Experiment = 0;
   
   /**
    * Switches for the stages of Segment: improvedapi rebuilds the DAPI projections, the segment
    * flags enable each stage, freememory adds ClearAll calls after the Ecad/CK and CD45 passes,
    * and easymarkers replaces the morphological marker segmentations with the table's intensity
    * bands.
    */
   public boolean improvedapi = true;
   public boolean masksegment = true, markersegment = true, nucleisegment = true, cellsegment = true;
   public boolean freememory = true;
   public boolean easymarkers = true;
   /**
    * Evaluated once while the instance is built, when Experiment is still 0, so it starts false
    * whatever Experiment is later set to; it must be set directly to enable FindCropSize and
    * AutoCrop.
    */
   public boolean autocrop = (Experiment == TMA);
   
   private LogFile log = new LogFile();
   
   /**
    * When non-empty, the scene loops skip every scene until one equal to it ignoring case, then
    * process that scene and all following ones; SingleWork stops a loop after the first processed
    * item.
    */
   public String Segment_WaitForScene = "";
   public boolean SingleWork = false;
   
   /**
    * Runs the whole segmentation for each scene found in inputdir. The round-cycle table must list
    * all seven markers checked below, or the method throws before any scene is touched. Per scene,
    * a failed stage sets keepworking to false and the remaining stages are skipped; any error is
    * logged and the loop moves on to the next scene.
    */
   public void Segment(String inputdir, String outputdir, int nbCPU) throws Exception
   {
      log.StartNewLog(this, "./");
      
      System.out.println(Copyright);
      System.out.println("\n\nProcessing '"+inputdir+"':");
      
      // Find Scenes
      
      List<String> scenes = FindScenes(inputdir);
      System.out.print(scenes.size()+" scene(s) found: ");
      ListIO.Display(scenes, " ");
      
      LoadRoundsCyclesTable(inputdir);
      CheckRoundCycleList("Ecad", "CD44", "CD45", "CK5", "CK7", "CK14", "CK19");
      
      // Create result folder
      
      File out = new File(outputdir);
      if (!out.exists()) out.mkdirs();
      
      // Writes "Scene <id> - ZProjectionDAPI.png" for every scene; with improvedapi off those
      // files must already be in outputdir, since each scene reads its projection from there.
      if (improvedapi)
         ImprovedDAPI(inputdir, scenes, outputdir);
      
      // Scene by scene segmentation
      
      boolean work = Segment_WaitForScene.isEmpty();
      String scene = null;
      
      Iterator<String> iter = scenes.iterator();
      while(iter.hasNext())
      {
         try
         {
            boolean keepworking = true;
            
            scene = iter.next();
            if (!work)
            {
               if (!scene.equalsIgnoreCase(Segment_WaitForScene)) continue;
               else work = true;
            }
            
            BufferedImage imdapi = ImageIO.Read(outputdir+"/Scene "+scene+" - ZProjectionDAPI.png");
            
            // FindMask returns false for an empty nuclei mask, which stops the later stages for
            // this scene; with masksegment off, the mask file written by an earlier run is used
            // instead.
            if (masksegment)
               keepworking &= FindMask(imdapi, outputdir, scene, nbCPU);
            
            // FindCropSize must follow FindMask because it reads the mask file, and precede every
            // AutoCrop call because it sets the crop margins.
            if (keepworking)
               keepworking &= FindCropSize(outputdir, scene, nbCPU);
            // unstained starts fully on (65535) and each marker pass below clears the pixels its
            // mask covers, so what is left marks tissue stained by none of the markers; when
            // cropping succeeded, AutoCrop first blanks the border outside the crop box.
            BufferedImage unstained = ImageNew.Same(imdapi);
            ImageOperations.Fill(unstained, 65535); // Unstained background
            if (keepworking) AutoCrop(unstained);
            
            if (keepworking && markersegment)
            {
               try
               {
                  // Segment markers
                  
                  RoundCycle rc = FindMarker("Ecad");
                  // FindMarker returns null for a marker not in the table; the table check at the
                  // start of Segment ensures these lookups find an entry.
                  BufferedImage ecad = LoadImage(inputdir, scene, rc.round, rc.cycle);
                  rc = FindMarker("CK7");
                  BufferedImage ck7 = LoadImage(inputdir, scene, rc.round, rc.cycle);
                  rc = FindMarker("CK19");
                  BufferedImage ck19 = LoadImage(inputdir, scene, rc.round, rc.cycle);
                  
                  // EcadCksSegmentation crops and modifies ecad, ck7 and ck19 in place and writes
                  // the combined mask to disk; the returned mask is only used here to clear
                  // unstained pixels.
                  BufferedImage ecadseg = EcadCksSegmentation(ecad, ck7, ck19, outputdir, scene, nbCPU);
                  // Keeps unstained only where ecadseg is 0 and writes 0 elsewhere, removing
                  // Ecad/CK-positive pixels.
                  ImageComparator.Compare(ecadseg, "==", 0, unstained, 0, unstained); // Base for unstained nuclei
                  
                  ecadseg = allocator.Release(ecadseg);
                  ecad = allocator.Release(ecad);
                  ck7 = allocator.Release(ck7);
                  ck19 = allocator.Release(ck19);
                  rc = null;
                  if (freememory) allocator.ClearAll(true);
                  
                  rc = FindMarker("CD45");
                  BufferedImage cd45 = LoadImage(inputdir, scene, rc.round, rc.cycle);
                  BufferedImage cd45seg = CD45Segmentation(cd45, outputdir, scene, nbCPU);
                  ImageComparator.Compare(cd45seg, "==", 0, unstained, 0, unstained); // Base for unstained nuclei
                  cd45seg = allocator.Release(cd45seg);
                  cd45 = allocator.Release(cd45);
                  rc = null;
                  if (freememory) allocator.ClearAll(true);
                  
                  rc = FindMarker("CD44");
                  BufferedImage cd44 = LoadImage(inputdir, scene, rc.round, rc.cycle);
                  BufferedImage cd44seg = CD44Segmentation(cd44, outputdir, scene, nbCPU);
                  ImageComparator.Compare(cd44seg, "==", 0, unstained, 0, unstained); // Base for unstained nuclei
                  cd44seg = allocator.Release(cd44seg);
                  cd44 = allocator.Release(cd44);
                  rc = null;
                  
                  // Written as a binary PNG so the nuclei stage below can read it back together
                  // with the other marker masks.
                  ImageIO.Write(ImageConverter.UShortGrayToBinary(unstained), outputdir+"/Scene "+scene+" - Unstained Segmentation.png", ImageIO.PNG);
                  unstained = allocator.Release(unstained);
                  
                  allocator.ClearAll(true);
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
                  log.addNewException(ex);
                  log.addComment("Cannot find/process marker image for scene "+scene);
                  keepworking = false;
               }
               catch (Error e)
               {
                  e.printStackTrace();
                  log.addNewError(e);
                  log.addComment("Cannot find/process marker image for scene "+scene);
                  keepworking = false;
               }
            }
            
            // Reads back the masks written above from disk, so this stage also runs with
            // markersegment off on files of an earlier run.
            if (keepworking && nucleisegment)
            {
               try
               {
                  // Find safe seeds from all markers
                  
                  BufferedImage mask = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei Safety Mask.png"));
                  BufferedImage ecadcks = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir+"/Scene "+scene+" - EcadCks Segmentation.png"));
                  BufferedImage cd45 = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir+"/Scene "+scene+" - CD45 Segmentation.png"));
                  BufferedImage uns = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir+"/Scene "+scene+" - Unstained Segmentation.png"));
                  
                  // First Segmentation with EcadCks+CD45
                  
                  ImageComparator.Compare(uns, "!=", 0, uns, ecadcks, uns);
                  ImageComparator.Compare(uns, "!=", 0, uns, cd45, uns);
                  // The union is dilated by a radius-11 disk, then each pixel keeps the smaller of
                  // the nuclei mask and that dilation, so nuclei are searched only inside the mask
                  // and near marker-positive areas.
                  BufferedImage maskdil = dilate.Filter(uns, sedisk11, nbCPU);
                  ImageComparator.Compare(mask, "<", maskdil, mask, maskdil, maskdil);
                  // Large-nucleus pass; Rename moves its outputs to "Nuclei BigNuclei+ ..." files,
                  // which SplitSegmentations reads.
                  SegmentNuclei(imdapi, maskdil, false, scene, "BigNuclei", outputdir, true, nbCPU);
                  
                  // Second segmentation with CD44
                  
                  ecadcks = allocator.Release(ecadcks);
                  cd45 = allocator.Release(cd45);
                  uns = allocator.Release(uns);
                  maskdil = allocator.Release(maskdil);
                  allocator.ClearAll(true);
                  // Second pass restricted to the dilated CD44 mask with the small-nucleus
                  // segmenter; its results are renamed "Nuclei CD44+ ..." and merged in by
                  // MergeSegmentations.
                  BufferedImage cd44 = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir+"/Scene "+scene+" - CD44 Segmentation.png"));
                  maskdil = dilate.Filter(cd44, sedisk11, nbCPU);
                  ImageComparator.Compare(mask, "<", maskdil, mask, maskdil, maskdil);
                  SegmentNuclei(imdapi, maskdil, true, scene, "CD44", outputdir, true, nbCPU);
                  
                  cd44 = allocator.Release(cd44);
                  maskdil = allocator.Release(maskdil);
                  allocator.ClearAll(true);
                  
                  // SplitSegmentations must come first: it writes the EcadCKs+, CD45+ and
                  // Unstained+ files that MergeSegmentations reads, and deletes the BigNuclei+
                  // files.
                  SplitSegmentations(outputdir, scene);
                  allocator.ClearAll(true);
                  MergeSegmentations(outputdir, scene);
                  allocator.ClearAll(true);
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
                  log.addNewException(ex);
                  log.addComment("Cannot segment nuclei for scene "+scene);
                  keepworking = false;
               }
               catch (Error e)
               {
                  e.printStackTrace();
                  log.addNewError(e);
                  log.addComment("Cannot segment nuclei for scene "+scene);
                  keepworking = false;
               }
            }
            
            if (keepworking && cellsegment)
            {
               try
               {
                  // SegmentCells reads the final nuclei basins and the marker masks from
                  // outputdir, so it needs the stages above to have produced them in this or an
                  // earlier run.
                  SegmentCells(inputdir, outputdir, scene, nbCPU);
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
                  log.addNewException(ex);
                  log.addComment("Cannot segment cells for scene "+scene);
                  keepworking = false;
               }
               catch (Error e)
               {
                  e.printStackTrace();
                  log.addNewError(e);
                  log.addComment("Cannot segment cells for scene "+scene);
                  keepworking = false;
               }
            }
            
            scene = null;
            // With SingleWork set, only the first scene actually processed is run; skipped scenes
            // do not count because they continue before reaching this line.
            if (SingleWork) break;
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            log.addNewException(ex);
            log.addComment("Cannot segment scene "+scene);
         }
         catch (Error e)
         {
            e.printStackTrace();
            log.addNewError(e);
            log.addComment("Cannot segment scene "+scene);
         }
      }
      
      System.out.println("Segmentation done. "+Copyright);
      iter = null;
      
      log.Stop();
   }
   
   /***************************************
    * Segmentation of all DAPIs
    ***************************************/
   
   public void SegmentDapis(String inputdir, String outputdir, int nbCPU) throws Exception
   {
      log.StartNewLog(this, "./");
      
      System.out.println(Copyright);
      System.out.println("\n\nDapis segmentation of '"+inputdir+"':");
      
      // Find Scenes
      
      List<String> scenes = FindScenes(inputdir);
      System.out.print(scenes.size()+" scene(s) found: ");
      ListIO.Display(scenes, " ");
      
      // Create result folder
      
      File out = new File(outputdir);
      if (!out.exists()) out.mkdirs();
      
      // Scene by scene segmentation
      
      boolean work = Segment_WaitForScene.isEmpty();
      String scene = null;
      
      Iterator<String> iter = scenes.iterator();
      while(iter.hasNext())
      {
         try
         {
            scene = iter.next();
            if (!work)
            {
               if (!scene.equalsIgnoreCase(Segment_WaitForScene)) continue;
               else work = true;
            }
            
            // Matches names containing "Scene-<id>" and "_c1_ORG"; sorting by name fixes the index
            // f used in every output name of this scene.
            File[] dapifiles = new File(inputdir).listFiles(CreateFNF(scene, 1));
            Arrays.sort(dapifiles);
            BufferedImage min = null;
            BufferedImage max = null;
            StringBuilder sb = new StringBuilder(1000);
            // One slot per DAPI file; all three arrays are filled in the same loop and later fed
            // to AF.Moments for their spread.
            double[] averages = new double[dapifiles.length];
            double[] medians = new double[dapifiles.length];
            double[] maxima = new double[dapifiles.length];
            
            for(int f = 0; f<dapifiles.length; ++f)
            {
               BufferedImage imdapi = ImageIO.Read(dapifiles[f]);
               
               averages[f] = IF.Average(imdapi);
               maxima[f] = IF.Maximum(imdapi);
               // Ranks prepares the rank statistics that Rank50 reads, so the two calls must stay
               // together and in this order.
               IF.Ranks(imdapi);
               medians[f] = IF.Rank50();
               
               sb.append(dapifiles[f].getAbsolutePath()).append(":\n");
               sb.append(" - Maxima = ").append(maxima[f]).append("\n");
               sb.append(" - Average = ").append(averages[f]).append("\n");
               sb.append(" - Median = ").append(medians[f]).append("\n");
               
               // The first image seeds min as a copy and max as a new image of the same format;
               // the two Compare calls then keep the per-pixel minimum and maximum over all
               // images.
               if (min == null)
               {
                  min = ImageNew.Clone(imdapi);
                  max = ImageNew.Same(imdapi);
               }
               
               ImageComparator.Compare(imdapi, "<", min, imdapi, min, min);
               ImageComparator.Compare(imdapi, ">", max, imdapi, max, max);
               
               // The scene name is suffixed with " - Dapi <f>" so each image gets its own mask
               // file and its own crop margins.
               FindMask(imdapi, outputdir, scene+" - Dapi "+f, nbCPU);
               FindCropSize(outputdir, scene+" - Dapi "+f, nbCPU);
               
               try
               {
                  // Segment nuclei inside the dilated safety mask
                  
                  BufferedImage mask = ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir+"/Scene "+scene+" - Dapi "+f+" - Nuclei Safety Mask.png"));
                  BufferedImage maskdil = dilate.Filter(mask, sedisk11, nbCPU);
                  ImageComparator.Compare(mask, "<", maskdil, mask, maskdil, maskdil);
                  SegmentNuclei(imdapi, maskdil, false, scene, "Dapi "+f, outputdir, false, nbCPU);
                  
                  maskdil = allocator.Release(maskdil);
                  mask = null;
                  
                  // DapiMM writes "Watershed - Basins.tif" under a fixed name; it is read here
                  // before RenameDapis moves it, and the largest basin label is reported as the
                  // nucleus count.
                  BufferedImage basins = ImageIO.Read(outputdir+"/Watershed - Basins.tif");
                  sb.append(" - #Nuclei = ").append(IF.Maximum(basins)).append("\n");
                  sb.append(" - #Pixels = ").append(IF.Counter(basins, 0)).append("\n\n");
                  basins = null;
                  
                  RenameDapis(scene, "Dapi "+f, outputdir);
                  
                  allocator.ClearAll(true);
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
                  log.addNewException(ex);
                  log.addComment("Cannot segment nuclei for scene "+scene);
               }
               catch (Error e)
               {
                  e.printStackTrace();
                  log.addNewError(e);
                  log.addComment("Cannot segment nuclei for scene "+scene);
               }
               
               // Inside the file loop, SingleWork stops after the first DAPI image of the scene,
               // not after the first scene.
               if (SingleWork) break;
            }
            
            // Statistics
            
            sb.append("\n\nStandard Deviations:\n");
            // Each Moments call replaces AF's stored moments, so StandardDeviation must be read
            // before the next call.
            AF.Moments(maxima);
            sb.append(" - Maxima = ").append(AF.StandardDeviation()).append("\n");
            AF.Moments(averages);
            sb.append(" - Averages = ").append(AF.StandardDeviation()).append("\n");
            AF.Moments(medians);
            sb.append(" - Medians = ").append(AF.StandardDeviation()).append("\n");
            
            // Per-pixel range between the brightest and darkest image; its confidence spreads are
            // differences of symmetric ranks, e.g. the 90% band is Rank95 minus Rank05.
            BufferedImage ranges = ImageArithmetic.Subtract(max, min);
            sb.append("\n\nRanges:\n");
            sb.append(" - min = ").append(IF.Minimum(ranges)).append("\n");
            sb.append(" - max = ").append(IF.Maximum(ranges)).append("\n");
            IF.Moments(ranges);
            sb.append(" - Average = ").append(IF.Average()).append("\n");
            sb.append(" - Standard Deviation = ").append(IF.StandardDeviation()).append("\n");
            IF.Ranks(ranges);
            sb.append(" - Median = ").append(IF.Rank50()).append("\n");
            sb.append(" - 90% Confidence = ").append(IF.Rank95()-IF.Rank05()).append("\n");
            sb.append(" - 95% Confidence = ").append(IF.Rank975()-IF.Rank025()).append("\n");
            
            // The report is encoded as ISO-8859-1 bytes.
            DataOutputStream statsfile = new DataOutputStream(new FileOutputStream(outputdir+"/Scene "+scene+" - Statistics.txt"));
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
            log.addNewException(ex);
            log.addComment("Cannot segment scene "+scene);
         }
         catch (Error e)
         {
            e.printStackTrace();
            log.addNewError(e);
            log.addComment("Cannot segment scene "+scene);
         }
      }
      
      System.out.println("Segmentation done. "+Copyright+"\n");
      iter = null;
      
      log.Stop();
   }
   
   /**
    * Runs DapiMM inside mask with fixed settings: dirtybackground false, simplifytexture 2,
    * equalize false, fillholes and DeleteOnTop true, roi100saver false. small selects dapismall
    * with 60 instead of dapi with 120. DapiMM writes fixed-name files into output, so without
    * rename the next call overwrites them.
    */
   private void SegmentNuclei(BufferedImage nuclei, BufferedImage mask, boolean small, String scene, String name, String output, boolean rename, int nbCPU) throws IOException, InterruptedException
   {
      boolean dirtybackground = false;
      int simplifytexture = 2;
      boolean equalize = false;
      boolean fillholes = true;
      boolean DeleteOnTop = true;
      boolean roi100saver = false;
      
      if (small)
         dapismall.Segmentation(nuclei, dirtybackground, simplifytexture, equalize, fillholes, DeleteOnTop, roi100saver, mask, 60, output, nbCPU);
      else
         dapi.Segmentation(nuclei, dirtybackground, simplifytexture, equalize, fillholes, DeleteOnTop, roi100saver, mask, 120, output, nbCPU);
      
      if (rename)
         Rename(scene, name, output);
   }
   
   /**
    * Builds a scene's nuclei mask from its DAPI projection and writes it as the "Nuclei Safety
    * Mask.png" file that FindCropSize and the nuclei passes read. The image is CLAHE-equalized on
    * an 8-bit copy and converted back, four automatic thresholds are sorted, one threshold is
    * chosen by Experiment, and the binary result is area-opened, dilated and hole-filled. Returns
    * false, after writing the mask, when the mask is all black.
    */
   private boolean FindMask(BufferedImage dapi, String outputdir, String scene, int nbCPU) throws IOException
   {
      // Apply a contrast equalizer to enhance nuclei contrast
      
      BufferedImage gray = ImageConverter.UShortGrayToGray(dapi, true);
      BufferedImage equal = equalizer.Filter(gray, ContrastEqualizer.Equalization.CLAHE, nbCPU);
      BufferedImage dapimp = ImageConverter.GrayToUShort(equal, true);
      ImageIO.Write(dapimp, outputdir+"/Scene "+scene+" - ZProjectionDAPI CE.png", ImageIO.PNG);
      gray = allocator.Release(gray);
      equal = allocator.Release(equal);
      
      // binarization
      // Several different threshold methods are applied to the merged image
      // a threshold is then selected from the sorted thresholds
      
      BufferedImage bin = ImageNew.Same(dapimp);
      // Each Filter call overwrites bin; only the threshold each method found is kept, read back
      // with getThreshold(0).
      huang.Filter(dapimp, bin, nbCPU);
      li.Filter(dapimp, bin, nbCPU);
      otsu.Filter(dapimp, bin, nbCPU);
      renyi.Filter(dapimp, bin, nbCPU);
      
      int[] thres = new int[] {
                        huang.getThreshold(0),
                        li.getThreshold(0),
                        otsu.getThreshold(0),
                        renyi.getThreshold(0)
                  };
      // Sorted ascending, so thres[0] is the lowest value and thres[1], thres[2] the two middle
      // ones, whatever method produced them.
      Arrays.sort(thres);
      
      switch(Experiment)
      {
         case TMA:
            // Multiplication binds before the shift: with middle thresholds 120 and 160 this gives
            // 3*280 = 840, then 840>>2 = 210.
            binary.Filter(dapimp, 3*(thres[1]+thres[2])>>2, bin, nbCPU); // 3/4 of the sum of the two middle thresholds
            break;
         case CROPS:
            binary.Filter(dapimp, thres[0], bin, nbCPU); // smallest threshold
            break;
         default: throw new IllegalStateException("Experiment not supported or not defined.");
      }
      dapimp = allocator.Release(dapimp);
      
      BufferedImage binao = ao.Filter(bin, 250, true);
      // removes all objects smaller than 250 pixels
      
      dilate.Filter(binao, sedisk2, bin, nbCPU);
      
      // bin now holds the area-opened mask dilated by a radius-2 disk; the hole filling writes
      // into binao, which then replaces the undilated mask and is the image saved below.
      fh.Fill(bin, ccl, 750, true, binao);
      
      bin = allocator.Release(bin);
      
      // The mask is written even when empty, so later readers of this scene always find the file.
      ImageIO.Write(ImageConverter.UShortGrayToBinary(binao), outputdir+"/Scene "+scene+" - Nuclei Safety Mask.png", ImageIO.PNG);
      
      // Exit if no nuclei found (black mask)
      if (ImageTools.isBlack(binao))
      {
         binao = allocator.Release(binao);
         log.addComment("No nuclei found (empty mask) in scene "+scene);
         return false;
      }
      
      binao = allocator.Release(binao);
      return true;
   }
   
   // ----------------------------------------------------------------------------
   
   public void SplitSegmentations(String outputdir, String scene) throws IOException
   {
      int colecad = 0, colcd45 = 1, colunst = 2;
      String[] markers = new String[] {"EcadCKs", "CD45", "Unstained"};
      
      // BigNuclei AND Unstained
      
      BufferedImage basins = ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei BigNuclei+ Basins.tif");
      int[] ibbasins = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
      // Labels the basins by connectivity; labels, sizes and bounding boxes are kept from this
      // call before any later Label call replaces them.
      ccl.Label(basins, 0, true);
      int[] labels = ccl.Labels1D();
      int[] sizes = ccl.Sizes();
      ccl.ComputeBoundingBoxes();
      BufferedImage roi = ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei BigNuclei+ ROI.png");
      
      // No nucleus: all three groups still get empty files, because MergeSegmentations and
      // SortLabeling read them unconditionally.
      if (ccl.ConnectedComponentsNumber() == 0)
      {
         ImageOperations.Fill(basins, 0);
         ImageOperations.Fill(roi, 0);
         for(String marker : markers)
         {
            ImageIO.Write(basins, outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ Basins.tif", ImageIO.TIF);
            ImageIO.Write(roi, outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ Segmentation.png", ImageIO.PNG);
            ImageIO.Write(roi, outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ ROI.png", ImageIO.PNG);
         }
         roi = null;
         basins = null;
         return;
      }
      
      int width = basins.getWidth();
      int length = ibbasins.length;
      
      // EcadCks
      
      BufferedImage ecad = ImageConverter.BinaryToGray(ImageIO.Read(outputdir+"/Scene "+scene+" - EcadCks Segmentation.png"));
      byte[] bbecad = ((DataBufferByte)ecad.getRaster().getDataBuffer()).getData();
      
      // CD45
      
      BufferedImage cd45 = ImageConverter.BinaryToGray(ImageIO.Read(outputdir+"/Scene "+scene+" - CD45 Segmentation.png"));
      byte[] bbcd45 = ((DataBufferByte)cd45.getRaster().getDataBuffer()).getData();
      
      // Unstained
      
      BufferedImage unst = ImageConverter.BinaryToGray(ImageIO.Read(outputdir+"/Scene "+scene+" - Unstained Segmentation.png"));
      byte[] bbunst = ((DataBufferByte)unst.getRaster().getDataBuffer()).getData();
      
      // compute overlaps
      
      System.arraycopy(ccl.Labels1D(), 0, ibbasins, 0, length);
      // One row per component label, with columns in markers order; row 0 stays at zero because
      // only labeled pixels are counted.
      int[][] overlaps = new int[ccl.ConnectedComponentsNumber()+1][3];
      for(int i = 0; i<labels.length; ++i)
      {
         if (0<labels[i])
         {
            int label = ibbasins[i];
            if (0 != bbecad[i]) ++overlaps[label][0];
            if (0 != bbcd45[i]) ++overlaps[label][1];
            if (0 != bbunst[i]) ++overlaps[label][2];
         }
      }
      
      bbunst = null;
      bbcd45 = null;
      bbecad = null;
      unst = null;
      cd45 = null;
      ecad = null;
      
      // sort labels: counts
      
      BufferedImage imdapi = ImageIO.Read(outputdir+"/Scene "+scene+" - ZProjectionDAPI.png");
      BufferedImage[] dapis = new BufferedImage[] {ImageConverter.GrayToColor(imdapi), ImageConverter.GrayToColor(imdapi), ImageConverter.GrayToColor(imdapi)};
      BufferedImage[] bass = new BufferedImage[] {ImageNew.Same(basins), ImageNew.Same(basins), ImageNew.Same(basins)};
      BufferedImage[] rois = new BufferedImage[] {ImageNew.Same(roi), ImageNew.Same(roi), ImageNew.Same(roi)};
      for(int i = 1; i<ccl.ConnectedComponentsNumber()+1; ++i)
      {
         // Example: a 400-pixel nucleus with counts {250, 0, 100} goes to EcadCKs since 250/400 =
         // 0.625 > 0.5; with {180, 0, 100} the best share is 0.45 and the nucleus is left out of
         // every group.
         int index = AF.MaximumIndex(overlaps[i]);
         if (0.5<(double)overlaps[i][index]/sizes[i])
         {
            byte[] bbro = ((DataBufferByte)rois[index].getRaster().getDataBuffer()).getData();
            int[] ibbas = ((DataBufferInt)bass[index].getRaster().getDataBuffer()).getData();
            int sx = ccl.minx()[i];
            int sy = ccl.miny()[i];
            int ex = ccl.maxx()[i];
            int ey = ccl.maxy()[i];
            // Only pixels of component i inside its bounding box are copied, into the chosen
            // group's basins as label i and its ROI as 255.
            for(int y = sy; y<=ey; ++y)
               for(int x = sx, pos = sx+y*width; x<=ex; ++x, ++pos)
               {
                  if (labels[pos] == i)
                  {
                     ibbas[pos] = i;
                     bbro[pos] = (byte)255;
                  }
               }
         }
      }
      
      // write to disk
      
      for(int i = 0; i<markers.length; ++i)
      {
         // Pixels equal to 200 in the BigNuclei ROI are copied into every group's ROI; the other
         // pixels keep the group's own value.
         ImageComparator.Compare(roi, "!=", 200, rois[i], 200, rois[i]);
         // Relabels each group's basins from 1 before painting and writing them.
         ccl.Label(bass[i], 0, true);
         System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)bass[i].getRaster().getDataBuffer()).getData(), 0, length);
         DapiMM.Paint(bass[i], rois[i], dapis[i]);
         ImageIO.Write(bass[i], outputdir+"/Scene "+scene+" - Nuclei "+markers[i]+"+ Basins.tif", ImageIO.TIF);
         ImageIO.Write(dapis[i], outputdir+"/Scene "+scene+" - Nuclei "+markers[i]+"+ Segmentation.png", ImageIO.PNG);
         ImageIO.Write(rois[i], outputdir+"/Scene "+scene+" - Nuclei "+markers[i]+"+ ROI.png", ImageIO.PNG);
      }
      
      // clean
      
      overlaps = null;
      roi = null;
      imdapi = null;
      ibbasins = null;
      basins = null;
      Arrays.fill(dapis, null);
      Arrays.fill(bass, null);
      Arrays.fill(rois, null);
      
      // delete initial BigNuclei+ results
      
      File file = new File(outputdir+"/Scene "+scene+" - Nuclei BigNuclei+ Basins.tif"); file.delete();
      file = new File(outputdir+"/Scene "+scene+" - Nuclei BigNuclei+ ROI.png"); file.delete();
      file = new File(outputdir+"/Scene "+scene+" - Nuclei BigNuclei+ Segmentation.png"); file.delete();
   }
   
   //-------------------------------------------------------------------------------------------------------
   
   public void MergeSegmentations(String outputdir, String scene) throws IOException
   {
      String marker = "EcadCKs";
      
      // EcadCKs
      
      BufferedImage basins = ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ Basins.tif");
      BufferedImage roi = ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ ROI.png");
      
      // CD44, CD45 and Unstained
      
      SortLabeling(outputdir, scene, "CD44", basins, roi);
      allocator.ClearAll(true);
      SortLabeling(outputdir, scene, "CD45", basins, roi);
      allocator.ClearAll(true);
      SortLabeling(outputdir, scene, "Unstained", basins, roi);
      allocator.ClearAll(true);
      
      // Cleanup
      
      dapi.DeleteOnTop(basins);
      // MergeSmallCCs works on the labels just computed; its labels are copied into the raster and
      // labeled once more, so the written basins come from a fresh labeling.
      ccl.Label(basins, 0, true);
      dapi.MergeSmallCCs(ccl, 89);
      System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), 0, ccl.Labels1D().length);
      ccl.Label(basins, 0, true);
      System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), 0, ccl.Labels1D().length);
      
      // Final results
      
      ImageIO.Write(basins, outputdir+"/Scene "+scene+" - Nuclei Segmentation Basins.tif", ImageIO.TIF);
      BufferedImage nuclei = ImageIO.Read(outputdir+"/Scene "+scene+" - ZProjectionDAPI.png");
      BufferedImage rgb = ImageConverter.GrayToColor(nuclei);
      DapiMM.Paint(basins, roi, rgb);
      // ImageIO.tag is static state; it is raised only around this color write and reset to 0 so
      // later writes are unaffected.
      ImageIO.tag = 1;
      ImageIO.Write(rgb, outputdir+"/Scene "+scene+" - Nuclei Segmentation Full Color.png", ImageIO.PNG);
      ImageIO.tag = 0;
      
      basins = null;
      roi = null;
      nuclei = null;
      rgb = allocator.Release(rgb);
      
      allocator.ClearAll(true);
   }
   
   /**
    * Merges one marker's nuclei into result and resroi in place. Result labels are renumbered
    * first; then, for each connected region where both images hold a nucleus, every marker nucleus
    * touching it either joins the result nucleus covering the largest share of its area when that
    * share exceeds 0.35, or gets a fresh label when it overlaps nothing or less than 0.35.
    * Remaining marker nuclei are appended above all existing labels and the result is relabeled.
    */
   private void SortLabeling(String outputdir, String scene, String marker, BufferedImage result, BufferedImage resroi) throws IOException
   {
      final int width = result.getWidth();
      BufferedImage roi = ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ ROI.png");
      byte[] bbroi = ((DataBufferByte)roi.getRaster().getDataBuffer()).getData();
      
      BufferedImage basins = ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ Basins.tif");
      
      // Marker basins are converted to an int raster because labels are read from its int array
      // below; 3-byte, 4-byte, byte and ushort gray types are converted, and other types throw.
      switch(basins.getType())
      {
         case BufferedImage.TYPE_CUSTOM:
            switch(result.getRaster().getDataBuffer().getDataType())
            {
               case DataBuffer.TYPE_INT: break;
               default: throw new IllegalStateException("Unsupported basins format. Must not occur.");
            }
            break;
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
         default: throw new IllegalStateException("Unsupported basins format. Must not occur.");
      }
      int[] ibbas = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
      
      BufferedImage overlap = ImageNew.Same(basins, BufferedImage.TYPE_BYTE_GRAY);
      byte[] bbover = ((DataBufferByte)overlap.getRaster().getDataBuffer()).getData();
      BufferedImage modif = ImageNew.Same(basins, BufferedImage.TYPE_BYTE_GRAY);
      byte[] bbmodif = ((DataBufferByte)modif.getRaster().getDataBuffer()).getData();
      int[] ibres = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
      byte[] bbresroi = ((DataBufferByte)resroi.getRaster().getDataBuffer()).getData();
      
      // 1 where both the marker basins and the current result hold a nonzero label; the connected
      // regions of this image are the overlaps handled below.
      for(int pos = 0; pos<ibbas.length; ++pos)
         bbover[pos] = (byte)(((0<ibbas[pos])?1:0)*((0<ibres[pos])?1:0));
      
      // Retrieve EcadCKs results
      
      ccl.Label(result, 0, true);
      // Clones are needed because the next Label call on the shared ccl replaces its arrays; num
      // starts at the length of the sizes array, above every result label, and grows as fresh
      // labels are handed out.
      int[] ressizes = ccl.Sizes().clone();
      int[] reslabels = ccl.Labels1D().clone();
      int[] reslut = new int[ressizes.length];
      System.arraycopy(reslabels, 0, ibres, 0, ibres.length);
      int num = ressizes.length;
      
      // Retrieve marker results
      
      ccl.Label(basins, 0, true);
      ccl.ComputeBoundingBoxes();
      int[] bassizes = ccl.Sizes().clone();
      int[] baslabels = ccl.Labels1D().clone();
      int[] baslut = new int[bassizes.length];
      int[] basminx = ccl.minx().clone();
      int[] basmaxx = ccl.maxx().clone();
      int[] basminy = ccl.miny().clone();
      int[] basmaxy = ccl.maxy().clone();
      
      if (!ImageTools.isBlack(overlap)) // no overlap => results stay as is
      {
         ccl.Label(overlap, 0, true);
         ccl.ComputeBoundingBoxes();
         int[] labels = ccl.Labels1D();
         for(int cc = 1; cc<=ccl.ConnectedComponentsNumber(); ++cc)
         {
            int minx = ccl.minx()[cc];
            int maxx = ccl.maxx()[cc];
            int miny = ccl.miny()[cc];
            int maxy = ccl.maxy()[cc];
            
            // Collects, without duplicates, the result labels and marker labels that meet inside
            // overlap region cc.
            List<Integer> baslist = new LinkedList<>();
            List<Integer> reslist = new LinkedList<>();
            for(int y = miny; y<=maxy; ++y)
               for(int x = minx, pos = minx+y*width; x<=maxx; ++x, ++pos)
               {
                  if (labels[pos] == cc)
                  {
                     if (!ListTools.isInList(reslist, reslabels[pos])) reslist.add(reslabels[pos]);
                     if (!ListTools.isInList(baslist, baslabels[pos])) baslist.add(baslabels[pos]);
                  }
               }
            
            // ressort
            
            Arrays.fill(reslut, -1);
            for(int i = 0; i<reslist.size(); ++i)
               reslut[reslist.get(i)] = i;
            Arrays.fill(baslut, -1);
            for(int i = 0; i<baslist.size(); ++i)
               baslut[baslist.get(i)] = i;
            
            int[][] counts = new int[reslist.size()][baslist.size()];
            for(int y = miny; y<=maxy; ++y)
               for(int x = minx, pos = minx+y*width; x<=maxx; ++x, ++pos)
               {
                  if (labels[pos] == cc)
                  {
                     counts[reslut[reslabels[pos]]][baslut[baslabels[pos]]] += 1;
                  }
               }
            
            // ratios
            
            double[][] basratios = new double[counts.length][counts[0].length];
            for(int y = 0; y<counts.length; ++y)
                for(int x = 0; x<counts[0].length; ++x)
                    basratios[y][x] = (double)counts[y][x]/bassizes[baslist.get(x)];
            
            //maxs
            
            for(int x = 0; x<counts[0].length; ++x)
            {
               int nbover = 0, maxpos = -1;
               double max = 0;
                for(int y = 0; y<counts.length; ++y)
                    if (0<counts[y][x])
                    {
                       ++nbover;
                       if (max<basratios[y][x])
                       {
                          max=basratios[y][x];
                          maxpos=y;
                       }
                    }
                
                // Marker nucleus with no overlap or a share under 0.35: its pixels not yet at 255
                // in resroi get the fresh label num, e.g. 50 of 200 pixels gives 0.25 and a new
                // nucleus.
                if ((nbover==0) || (max<0.35))
                {
                   int label = baslist.get(x);
                   int inx = basminx[label];
                   int axx = basmaxx[label];
                   int iny = basminy[label];
                   int axy = basmaxy[label];
                   for(int j = iny; j<=axy; ++j)
                      for(int i = inx, pos = inx+j*width; i<=axx; ++i, ++pos)
                         if ((baslabels[pos] == label))
                         {
                            // Pixels already at 255 in resroi come from an earlier merge and are
                            // never overwritten; bbmodif records every pixel changed here so it is
                            // removed from the marker basins later.
                            if ((bbresroi[pos]&255) != 255)
                            {
                               bbresroi[pos] = (byte)255;
                               ibres[pos] = num;
                               bbmodif[pos] = (byte)255;
                            }
                         }
                   ++num;
                }
                
                // Share above 0.35: the marker nucleus joins the result nucleus with the largest
                // share, e.g. shares 0.45 and 0.10 send it to the first.
                if (0.35 < max)
                {
                   int label = baslist.get(x);
                   int lab = reslist.get(maxpos);
                   int inx = basminx[label];
                   int axx = basmaxx[label];
                   int iny = basminy[label];
                   int axy = basmaxy[label];
                   for(int j = iny; j<=axy; ++j)
                      for(int i = inx, pos = inx+j*width; i<=axx; ++i, ++pos)
                         if ((baslabels[pos] == label))
                         {
                            if ((bbresroi[pos]&255) != 255)
                            {
                               bbresroi[pos] = (byte)255;
                               ibres[pos] = lab;
                               bbmodif[pos] = (byte)255;
                            }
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
      
      // remove overlapping labels
      
      for(int pos = 0; pos<ibbas.length; ++pos)
         if (bbover[pos] != 0)
            ibbas[pos] = 0;
      
      // remove modified labels
      
      for(int pos = 0; pos<ibbas.length; ++pos)
         if (bbmodif[pos] != 0)
            ibbas[pos] = 0;
      
      // unused label areas to ROI
      
      ccl.Label(basins, 0, true);
      // After overlap and changed pixels are zeroed, what remains of the marker basins is
      // relabeled and added at num plus its label, so these labels never collide with existing
      // ones.
      baslabels = ccl.Labels1D();
      for(int pos = 0; pos<ibbas.length; ++pos)
         if (baslabels[pos] != 0)
         {
            ibres[pos] = num+baslabels[pos];
            bbresroi[pos] = (byte)255;
            bbmodif[pos] = (byte)255;
         }
      
      // Relabel the merged results
      
      ccl.Label(result, 0, true);
      // Final relabeling renumbers the merged result so later merges and the cleanup in
      // MergeSegmentations see labels from 1.
      System.arraycopy(ccl.Labels1D(), 0, ibres, 0, ibres.length);
      
      // Clean ROI areas
      
      for(int i = 0; i<bbroi.length; ++i)
         if (((bbroi[i]&255) == 200) && (bbresroi[i] == 0))
            bbresroi[i] = (byte)200;
      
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
    * Deletes the intermediate files DapiMM leaves in output and renames its Full Color, ROI and
    * Basins outputs to "Scene <scene> - Nuclei <name>+ ..." names, which SplitSegmentations and
    * SortLabeling look up.
    */
   private void Rename(String scene, String name, String output)
   {
      File f = new File(output+"/Intermediate - WhiteTopHat.png");
      if (f.exists()) f.delete();
      
      f = null;
      f = new File(output+"/Intermediate - AreaOpening.png");
      if (f.exists()) f.delete();
      
      f = null;
      f = new File(output+"/Intermediate - UltimateEroded.png");
      if (f.exists()) f.delete();
      
      f = null;
      f = new File(output+"/Watershed - Markers.png");
      if (f.exists()) f.delete();
      
      f = null;
      f = new File(output+"/Segmentation - Full Color.png");
      if (f.exists()) f.renameTo(new File(output+"/Scene "+scene+" - Nuclei "+name+"+ Segmentation.png"));
      
      f = null;
      f = new File(output+"/Segmentation - ROI.png");
      if (f.exists()) f.renameTo(new File(output+"/Scene "+scene+" - Nuclei "+name+"+ ROI.png"));
      
      f = null;
      f = new File(output+"/Watershed - Basins.tif");
      if (f.exists()) f.renameTo(new File(output+"/Scene "+scene+" - Nuclei "+name+"+ Basins.tif"));
      
      f = null;
   }
   
   /**
    * Variant for SegmentDapis: also deletes the ROI image, names outputs "Scene <scene> - <name> -
    * ...", and renames the contrast-equalized image written by FindMask to a "CE.png" name.
    */
   private void RenameDapis(String scene, String name, String output)
   {
      File f = new File(output+"/Intermediate - WhiteTopHat.png");
      if (f.exists()) f.delete();
      
      f = null;
      f = new File(output+"/Intermediate - AreaOpening.png");
      if (f.exists()) f.delete();
      
      f = null;
      f = new File(output+"/Intermediate - UltimateEroded.png");
      if (f.exists()) f.delete();
      
      f = null;
      f = new File(output+"/Watershed - Markers.png");
      if (f.exists()) f.delete();
      
      f = null;
      f = new File(output+"/Segmentation - ROI.png");
      if (f.exists()) f.delete();
      
      f = null;
      f = new File(output+"/Segmentation - Full Color.png");
      if (f.exists()) f.renameTo(new File(output+"/Scene "+scene+" - "+name+" - Segmentation.png"));
      
      f = null;
      f = new File(output+"/Scene "+scene+" - "+name+" - ZProjectionDAPI CE.png");
      if (f.exists()) f.renameTo(new File(output+"/Scene "+scene+" - "+name+" - CE.png"));
      
      f = null;
      f = new File(output+"/Watershed - Basins.tif");
      if (f.exists()) f.renameTo(new File(output+"/Scene "+scene+" - "+name+" - Basins.tif"));
      
      f = null;
   }
   
   /***************************************
    * Cells'n'Rings Segmentation
    ***************************************/
   
   private float CD44radius = 30;
   /**
    * CD45radius and UNradius are the fixed skiz constraints for nuclei dominated by CD45 or by no
    * marker; CD44 and EcadCks nuclei get per-nucleus radii from FindAdaptedRadii instead.
    */
   private float CD45radius = 7;
   private float CKradius = 45;
   private float UNradius = 3;
   
   /**
    * Grows cells from the final nuclei. A gradient image is built as the per-pixel maximum of the
    * Sobel gradients of Ecad, CK7, CK19, CD44 and CD45, each kept only inside its dilated mask,
    * and a watershed floods it from the nuclei. Each nucleus is classed by the dilated mask
    * covering most of its pixels, which sets its radius in a constrained skiz, and cells keep only
    * watershed pixels the skiz gives the same label. Writes "Cell Segmentation Basins.tif" and two
    * color overlays.
    */
   public void SegmentCells(String inputdir, String outputdir, String scene, int nbCPU) throws Exception
   {
      // load round-cycles
      
      if (rclist.isEmpty())
      {
         LoadRoundsCyclesTable(inputdir);
         CheckRoundCycleList("Ecad", "CD44", "CD45", "CK7", "CK19");
      }
      
      // prepare nuclei
      
      BufferedImage basins = ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei Segmentation Basins.tif");
      int max = (int)(IF.Maximum(basins));
      // A label above every nucleus label, used to mark the outer limit of the watershed; pixels
      // carrying it are reset to 0 afterwards.
      final int background = max+13;
      // With no nucleus the empty basins are written as the cell result so FeaturesExtraction
      // still finds the file.
      if (max == 0)
      {
         log.addComment("Cell segmentation impossible in scene "+scene+", no nuclei found.");
         ImageIO.Write(basins, outputdir+"/Scene "+scene+" - Cell Segmentation Basins.tif", ImageIO.TIF);
         return;
      }
      
      // prepare markers to help segment
      
      RoundCycle rc = FindMarker("Ecad");
      BufferedImage ecad = LoadImage(inputdir, scene, rc.round, rc.cycle);
      rc = null;
      BufferedImage ckmask = ImageIO.Read(outputdir+"/Scene "+scene+" - EcadCks Segmentation.png");
      BufferedImage conv = ImageConverter.BinaryToUShortGray(ckmask);
      BufferedImage ckseg = dilate.Filter(conv, sedisk11, nbCPU);
      conv = allocator.Release(conv);
      rc = FindMarker("CK7");
      BufferedImage ck7 = LoadImage(inputdir, scene, rc.round, rc.cycle);
      rc = null;
      rc = FindMarker("CK19");
      BufferedImage ck19 = LoadImage(inputdir, scene, rc.round, rc.cycle);
      rc = null;
      // Ecad, CK7 and CK19 are kept only inside the dilated EcadCks mask before expansion and
      // gradient, so staining outside it adds no edges.
      ImageComparator.Compare(ckseg, "!=", 0, ecad, 0, ecad);
      ImageComparator.Compare(ckseg, "!=", 0, ck7, 0, ck7);
      ImageComparator.Compare(ckseg, "!=", 0, ck19, 0, ck19);
      dynexp.FilterWithConditions(ecad, 1f, 0.5f, 0, 0, 65535, ecad, nbCPU);
      dynexp.FilterWithConditions(ck7, 0.5f, 0.5f, 0, 0, 65535, ck7, nbCPU);
      dynexp.FilterWithConditions(ck19, 0.5f, 0.5f, 0, 0, 65535, ck19, nbCPU);
      
      BufferedImage gradient = sobel.Filter(ecad, nbCPU);
      // maxgrad starts as the Ecad gradient; gradient is then reused as an output buffer and each
      // marker's edges are folded in by a per-pixel maximum.
      BufferedImage maxgrad = ImageNew.Clone(gradient);
      sobel.Filter(ck7, gradient, nbCPU);
      ImageOperations.Maximum(gradient, maxgrad, maxgrad);
      sobel.Filter(ck19, gradient, nbCPU);
      ImageOperations.Maximum(gradient, maxgrad, maxgrad);
      ck7 = allocator.Release(ck7);
      ck19 = allocator.Release(ck19);
      ecad = allocator.Release(ecad);
      
      rc = FindMarker("CD44");
      BufferedImage cd44 = LoadImage(inputdir, scene, rc.round, rc.cycle);
      rc = null;
      BufferedImage cd44mask = ImageIO.Read(outputdir+"/Scene "+scene+" - CD44 Segmentation.png");
      conv = ImageConverter.BinaryToUShortGray(cd44mask);
      BufferedImage cd44seg = dilate.Filter(conv, sedisk11, nbCPU);
      conv = allocator.Release(conv);
      rc = FindMarker("CD45");
      BufferedImage cd45 = LoadImage(inputdir, scene, rc.round, rc.cycle);
      rc = null;
      BufferedImage cd45mask = ImageIO.Read(outputdir+"/Scene "+scene+" - CD45 Segmentation.png");
      conv = ImageConverter.BinaryToUShortGray(cd45mask);
      BufferedImage cd45seg = dilate.Filter(conv, sedisk11, nbCPU);
      conv = allocator.Release(conv);
      // CD44 and CD45 are limited to their own dilated masks in the same way before their
      // gradients join maxgrad.
      ImageComparator.Compare(cd44seg, "!=", 0, cd44, 0, cd44);
      ImageComparator.Compare(cd45seg, "!=", 0, cd45, 0, cd45);
      dynexp.FilterWithConditions(cd44, 1f, 0.5f, 0, 0, 65535, cd44, nbCPU);
      dynexp.FilterWithConditions(cd45, 1f, 0.5f, 0, 0, 65535, cd45, nbCPU);
      sobel.Filter(cd44, gradient, nbCPU);
      ImageOperations.Maximum(gradient, maxgrad, maxgrad);
      sobel.Filter(cd45, gradient, nbCPU);
      ImageOperations.Maximum(gradient, maxgrad, maxgrad);
      cd44 = allocator.Release(cd44);
      cd45 = allocator.Release(cd45);
      
      // prepare constrained skiz
      
      BufferedImage imdapi = ImageIO.Read(outputdir+"/Scene "+scene+" - ZProjectionDAPI.png");
      // Radii must be computed before basins is changed below, because FindAdaptedRadii labels
      // this basins image.
      double[] radii = FindAdaptedRadii(imdapi, basins);
      // Dilates the nuclei by a size-53 hexagon, sets the dilated area to the background label and
      // takes its contour, which is added to basins so the watershed also floods from a
      // background-labeled contour around the dilated nuclei.
      BufferedImage imdil = dilate.Filter(basins, sehex53, nbCPU);
      ImageComparator.Compare(imdil, "!=", 0, background, 0, imdil);
      BufferedImage contour = gradde.Filter(imdil, sehex1, nbCPU);
      ImageArithmetic.Add(basins, contour, basins);
      imdil = allocator.Release(imdil);
      contour = allocator.Release(contour);
      watershed.watershed(maxgrad, basins, sedisk1);
      BufferedImage watbasins = watershed.Basins();
      // Pixels flooded from the background contour are reset to 0, leaving only nucleus labels in
      // the watershed result; basins loses the contour the same way.
      ImageComparator.Compare(watbasins, "!=", background, watbasins, 0, watbasins);
      ImageComparator.Compare(basins, "!=", background, basins, 0, basins);
      gradient = allocator.Release(gradient);
      maxgrad = allocator.Release(maxgrad);
      
      // Merge...
      
      BufferedImage uns = ImageIO.Read(outputdir+"/Scene "+scene+" - Unstained Segmentation.png");
      conv = ImageConverter.BinaryToUShortGray(uns);
      BufferedImage unseg = dilate.Filter(conv, sedisk11, nbCPU);
      conv = allocator.Release(conv);
      
      short[] sbcd44 = ((DataBufferUShort)cd44seg.getRaster().getDataBuffer()).getData();
      short[] sbcd45 = ((DataBufferUShort)cd45seg.getRaster().getDataBuffer()).getData();
      short[] sbcks = ((DataBufferUShort)ckseg.getRaster().getDataBuffer()).getData();
      short[] sbuns = ((DataBufferUShort)unseg.getRaster().getDataBuffer()).getData();
      int[] ibbas = ((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
      int colcd44 = 0, colcd45 = 1, colecad = 2, colunst = 3;
      
      // compute overlaps
      
      int[][] votes = new int[max+1][4];
      for(int i = 0; i<sbcks.length; ++i)
      {
         if (0<ibbas[i])
         {
            int label = ibbas[i];
            if (0 != sbcd44[i]) ++votes[label][0];
            if (0 != sbcd45[i]) ++votes[label][1];
            if (0 != sbcks[i]) ++votes[label][2];
            if (0 != sbuns[i]) ++votes[label][3];
         }
      }
      
      // keep strongest probability
      
      int[] positive = new int[max+1];
      float[] constraints = new float[max+1];
      // The column with most votes decides the class and the skiz radius; e.g. votes {10, 300, 40,
      // 0} give CD45 and radius 7, while {0, 0, 250, 30} give EcadCks and the nucleus's own radii
      // value.
      for(int i = 0; i<positive.length; ++i)
      {
         positive[i] = AF.MaximumIndex(votes[i]);
         switch(positive[i])
         {
            case 0: // CD44
               constraints[i] = (float)radii[i];
               break;
            case 1: // CD45
               constraints[i] = CD45radius;
               break;
            case 2: // EcadCks
               constraints[i] = (float)radii[i];
               break;
            case 3: // Unstained
               constraints[i] = UNradius;
               break;
            default: throw new Error("Must not occur!!!");
         }
      }
      
      radii = null;
      
      // cells straight-line skeletons
      
      BufferedImage skizlabels = skiz.Filter(basins, sem3, true, constraints, nbCPU);
      ImageComparator.Compare(skizlabels, "==", watbasins, watbasins, 0, watbasins);
      ImageIO.Write(watbasins, outputdir+"/Scene "+scene+" - Cell Segmentation Basins.tif", ImageIO.TIF);
      
      // Stainings overlay: interior cell pixels are tinted by the marker mask under each pixel,
      // checked in the order EcadCks, CD44, CD45, unstained, and border pixels get one solid color
      // per mask.
      BufferedImage dapirgb = ImageConverter.GrayToColor(imdapi);
      byte[] bbrgb = ((DataBufferByte)dapirgb.getRaster().getDataBuffer()).getData();
      final int width = imdapi.getWidth(), height = imdapi.getHeight();
      int[] ibwat = ((DataBufferInt)watbasins.getRaster().getDataBuffer()).getData();
      WritableRaster ckras = ckmask.getRaster();
      WritableRaster cd44ras = cd44mask.getRaster();
      WritableRaster cd45ras = cd45mask.getRaster();
      WritableRaster unras = uns.getRaster();
      for(int y = 0, pos = 0, posrgb = 0; y<height; ++y)
         for(int x = 0; x<width; ++x, ++pos, posrgb+=3)
            if (ibwat[pos] != 0)
            {
                // A pixel is a border pixel when it lies on the image edge or a 4-neighbour has a
                // smaller label, background included; e.g. a label-5 pixel beside a 0 or a 3 is a
                // border, beside a 7 it is not.
                if (!((x==0) || (y==0) || (x==width-1) || (y==height-1) ||
                   (0<x && ibwat[pos-1]<ibwat[pos]) || (x<width-1 && ibwat[pos+1]<ibwat[pos]) ||
                   (0<y && ibwat[pos-width]<ibwat[pos]) || (y<height-1 && ibwat[pos+width]<ibwat[pos])))
                {
                    if (ckras.getSample(x, y, 0) != 0)
                    {
                       bbrgb[posrgb+1] = 0;
                       bbrgb[posrgb] = 0;
                    }
                    else if (cd44ras.getSample(x, y, 0) != 0)
                    {
                       bbrgb[posrgb+2] = 0;
                       bbrgb[posrgb+1] = 0;
                    }
                    else if (cd45ras.getSample(x, y, 0) != 0)
                    {
                       bbrgb[posrgb+2] = 0;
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
                else
                {
                   if (ckras.getSample(x, y, 0) != 0)
                    {
                       bbrgb[posrgb+2] = (byte)255;
                       bbrgb[posrgb+1] = 0;
                       bbrgb[posrgb] = 0;
                    }
                    else if (cd44ras.getSample(x, y, 0) != 0)
                    {
                       bbrgb[posrgb+2] = 0;
                       bbrgb[posrgb+1] = 0;
                       bbrgb[posrgb] = (byte)255;
                    }
                    else if (cd45ras.getSample(x, y, 0) != 0)
                    {
                       bbrgb[posrgb+2] = 0;
                       bbrgb[posrgb+1] = (byte)255;
                       bbrgb[posrgb] = 0;
                    }
                    else if (unras.getSample(x, y, 0) != 0)
                    {
                       bbrgb[posrgb+2] = (byte)255;
                       bbrgb[posrgb+1] = (byte)255;
                       bbrgb[posrgb] = 0;
                    }
                    else
                    {
                       bbrgb[posrgb+2] = 0;
                       bbrgb[posrgb+1] = (byte)255;
                       bbrgb[posrgb] = (byte)255;
                    }
                }
            }
      ImageIO.tag = 1;
      ImageIO.Write(dapirgb, outputdir+"/Scene "+scene+" - Cell Segmentation Stainings.png", ImageIO.PNG);
      ImageIO.tag = 0;
      // The DAPI gray image is redrawn into dapirgb so the second overlay starts from the plain
      // image again.
      ImageConverter.GrayToColor(imdapi, dapirgb);
      // Second overlay colors each cell by its class in positive instead of by the masks under
      // each pixel.
      for(int y = 0, pos = 0, posrgb = 0; y<height; ++y)
         for(int x = 0; x<width; ++x, ++pos, posrgb+=3)
            if (ibwat[pos] != 0)
            {
                if (!((x==0) || (y==0) || (x==width-1) || (y==height-1) ||
                   (0<x && ibwat[pos-1]<ibwat[pos]) || (x<width-1 && ibwat[pos+1]<ibwat[pos]) ||
                   (0<y && ibwat[pos-width]<ibwat[pos]) || (y<height-1 && ibwat[pos+width]<ibwat[pos])))
                {
                    switch(positive[ibwat[pos]])
                    {
                       case 0: //cd44
                          bbrgb[posrgb+2] = 0;
                          bbrgb[posrgb+1] = 0;
                          break;
                       case 1: //cd45
                          bbrgb[posrgb+2] = 0;
                          bbrgb[posrgb] = 0;
                          break;
                       case 2: //ecad
                          bbrgb[posrgb+1] = 0;
                          bbrgb[posrgb] = 0;
                          break;
                       case 3: //unstained
                          bbrgb[posrgb] = 0;
                          break;
                       default:
                          bbrgb[posrgb] = 0;
                          break;
                    }
                }
                else
                {
                   switch(positive[ibwat[pos]])
                    {
                       case 0: //cd44
                          bbrgb[posrgb+2] = 0;
                          bbrgb[posrgb+1] = 0;
                          bbrgb[posrgb] = (byte)255;
                          break;
                       case 1: //cd45
                          bbrgb[posrgb+2] = 0;
                          bbrgb[posrgb+1] = (byte)255;
                          bbrgb[posrgb] = 0;
                          break;
                       case 2: //ecad
                          bbrgb[posrgb+2] = (byte)255;
                          bbrgb[posrgb+1] = 0;
                          bbrgb[posrgb] = 0;
                          break;
                       case 3: //unstained
                          bbrgb[posrgb] = 0;
                          bbrgb[posrgb+1] = (byte)255;
                          bbrgb[posrgb+2] = (byte)255;
                          break;
                       default:
                          bbrgb[posrgb+2] = 0;
                          bbrgb[posrgb+1] = (byte)255;
                          bbrgb[posrgb] = (byte)255;
                          break;
                    }
                }
            }
      ImageIO.tag = 1;
      ImageIO.Write(dapirgb, outputdir+"/Scene "+scene+" - Cell Segmentation Full Color.png", ImageIO.PNG);
      ImageIO.tag = 0;
      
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
    * Gives each nucleus a skiz radius: the larger of its smallest Euclidean radius and half the
    * length of its second main axis, measured on its separated DAPI patch. E.g. a smallest radius
    * of 4 and a second axis of 12 give max(4, 6) = 6. Labels without a patch get 0; the array is
    * indexed by the labels of the relabeled basins.
    */
   private double[] FindAdaptedRadii(BufferedImage src, BufferedImage basins)
   {
      ccl.Label(basins, 0, true);
      double[] results = new double[ccl.ConnectedComponentsNumber()+1];
      BufferedImage[] nuclei = ccl.SeparateComponents(src, 1, 1);
      for(int i = 1; i<nuclei.length; ++i)
         if (nuclei[i] != null)
         {
            Measures2D measures = new Measures2D(nuclei[i]);
            measures.EuclidianRadii();
            measures.MainAxes();
            results[i] = Math.max(measures.getSmallestRadius(), measures.SecondAxis02.Length()/2);
            measures.Kill();
            measures = null;
         }
         else results[i] = 0;
      
      nuclei = null;
      
      return results;
   }
   
   /**************************************
    * CDxx Segmentations
    **************************************/
   
   private final int CDAreaClosingValue1 = 2000;
   private final int CDAreaClosingValue2 = 3000;
   private final int CDAreaOpeningValue = 100;
   
   /**
    * Crops the CD44 image in place, saves it, and returns a 16-bit mask, also written as "CD44
    * Segmentation.png". With easymarkers the mask is the table's intensity band; otherwise a white
    * top-hat cut at its average is smoothed by closing by reconstruction, closing and area
    * closing, thresholded at the mean of the two lowest of four automatic thresholds, then closed,
    * opened and filtered by area.
    */
   private BufferedImage CD44Segmentation(BufferedImage cdx, String outputdir, String scene, int nbCPU) throws IOException
   {
      AutoCrop(cdx);
      ImageIO.Write(cdx, outputdir+"/Scene "+scene+" - CD44.png", ImageIO.PNG);
      
// ratio
      
      if (easymarkers)
      {
         RoundCycle rc = FindMarker("CD44");
         BufferedImage imthresh = binary.Filter(cdx, rc.minthreshold, nbCPU);
         // Clears pixels brighter than maxthreshold, so the mask keeps the band between
         // minthreshold and maxthreshold; e.g. with 3000 and 60000, values 2000 and 62000 are off
         // and 5000 is on.
         ImageComparator.Compare(cdx, "<=", rc.maxthreshold, imthresh, 0, imthresh);
         ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir+"/Scene "+scene+" - CD44 Segmentation.png", ImageIO.PNG);
         return imthresh;
      }
      
// White Top Hat
      
      BufferedImage imgray = ImageConverter.UShortGrayToGray(cdx, true);
      BufferedImage reswth = wth.Filter(imgray, sehex73, nbCPU);
      double average = (int)IF.Average(reswth, 0);
      ImageComparator.Compare(reswth, ">", (int)average, reswth, 0, reswth);
      
// cleaning
      
      BufferedImage resclrec = clrec.Filter(reswth, sedisk11, nbCPU); // remove little, dark spots
      BufferedImage rescl = close.Filter(resclrec, sedisk7, nbCPU);
      BufferedImage resac = ac.Filter(rescl, 4000, true);
      
      reswth = allocator.Release(reswth);
      resclrec = allocator.Release(resclrec);
      rescl = allocator.Release(rescl);
      
// thresholds
      
      for(int i = 0; i<thresholders.length; ++i)
      {
         BufferedImage resthres = thresholders[i].Filter(resac, 0, nbCPU);
         resthres = allocator.Release(resthres);
         thresholds[i] = thresholders[i].getThreshold(0);
      }
      Arrays.sort(thresholds);
      // Sorted ascending, so this is the mean of the two lowest: thresholds 40, 60, 90, 120 give
      // (40+60)>>1 = 50.
      int threshold = (thresholds[1]+thresholds[0])>>1; // 1st and 2nd
      
// results
      
      binary.Filter(resac, threshold, resac, nbCPU);
      rescl = close.Filter(resac, sedisk17, nbCPU);
      BufferedImage resop = open.Filter(rescl, sehex1, nbCPU); // removes most surface spiky effects
      ac.Filter(resop, resac, 6000, true);
      BufferedImage resao = ao.Filter(resac, 100, true);
      BufferedImage res = ImageNew.Same(cdx);
      // Every pixel kept by the area opening becomes 65535 in a mask of the input's format.
      ImageComparator.Compare(resao, ">", 0, 65535, 0, res);
      
      ImageIO.Write(ImageConverter.GrayToBinary(res), outputdir+"/Scene "+scene+" - CD44 Segmentation.png", ImageIO.PNG);
      
      resac = allocator.Release(resac);
      resop = allocator.Release(resop);
      rescl = allocator.Release(rescl);
      resao = allocator.Release(resao);
      return res;
   }
   
   /**
    * Same flow as CD44Segmentation with smaller elements and area limits, and the threshold taken
    * between the second and third of the four sorted thresholds.
    */
   private BufferedImage CD45Segmentation(BufferedImage cdx, String outputdir, String scene, int nbCPU) throws IOException
   {
      AutoCrop(cdx);
      ImageIO.Write(cdx, outputdir+"/Scene "+scene+" - CD45.png", ImageIO.PNG);
      
// ratio
      
      if (easymarkers)
      {
         RoundCycle rc = FindMarker("CD45");
         BufferedImage imthresh = binary.Filter(cdx, rc.minthreshold, nbCPU);
         ImageComparator.Compare(cdx, "<=", rc.maxthreshold, imthresh, 0, imthresh);
         ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir+"/Scene "+scene+" - CD45 Segmentation.png", ImageIO.PNG);
         return imthresh;
      }
      
// Stats
      
      BufferedImage imgray = ImageConverter.UShortGrayToGray(cdx, true);
      BufferedImage reswth = wth.Filter(imgray, sehex73, nbCPU);
      double average = (int)IF.Average(reswth, 0);
      ImageComparator.Compare(reswth, ">", (int)average, reswth, 0, reswth);
      
// gaps and small details
      
      BufferedImage resclrec = clrec.Filter(reswth, sedisk7, nbCPU); // removes small dark spots
      BufferedImage rescl = close.Filter(resclrec, sedisk3, nbCPU);
      BufferedImage resac = ac.Filter(rescl, 2000, true);
      reswth = allocator.Release(reswth);
      resclrec = allocator.Release(resclrec);
      rescl = allocator.Release(rescl);
      
// thresholds
      
      for(int i = 0; i<thresholders.length; ++i)
      {
         BufferedImage resthres = thresholders[i].Filter(resac, 0, nbCPU);
         resthres = allocator.Release(resthres);
         thresholds[i] = thresholders[i].getThreshold(0);
      }
      Arrays.sort(thresholds);
      // Mean of the two middle values: thresholds 40, 60, 90, 120 give (60+90)>>1 = 75.
      int threshold = (thresholds[1]+thresholds[2])>>1; // 2nd and 3rd
      
// cleaning
      
      binary.Filter(resac, threshold, resac, nbCPU);
      rescl = close.Filter(resac, sedisk11, nbCPU);
      BufferedImage resop = open.Filter(rescl, sehex1, nbCPU); // removes most surface spiky effects
      ac.Filter(resop, resac, 3000, true);
      BufferedImage resao = ao.Filter(resac, 100, true);
      BufferedImage res = ImageNew.Same(cdx);
      ImageComparator.Compare(resao, ">", 0, 65535, 0, res);
      
      ImageIO.Write(ImageConverter.GrayToBinary(res), outputdir+"/Scene "+scene+" - CD45 Segmentation.png", ImageIO.PNG);
      
      resac = allocator.Release(resac);
      resop = allocator.Release(resop);
      rescl = allocator.Release(rescl);
      resao = allocator.Release(resao);
      return res;
   }

   /**************************************
    * Ecad+CKs Segmentation
    **************************************/
   
   private final int EcadAreaClosingValue1 = 5000;
   private final int EcadAreaClosingValue2 = 7000;
   
   /**
    * Crops Ecad, CK7 and CK19 in place, saves them, and builds their per-pixel median, used by the
    * morphological path, and maximum, saved as "Ecad+CKs.png". With easymarkers each marker is cut
    * to its own table band and the masks are joined by a per-pixel maximum; otherwise the median
    * goes through a white top-hat, cleaning and a 10th-percentile threshold. Either way the mask
    * is written as "EcadCks Segmentation.png" and returned.
    */
   private BufferedImage EcadCksSegmentation(BufferedImage ecad, BufferedImage ck7, BufferedImage ck19, String outputdir, String scene, int nbCPU) throws IOException
   {
      AutoCrop(ecad);
      AutoCrop(ck7);
      AutoCrop(ck19);
      
      if (!easymarkers)
      {
         // Dynamic expansion runs only on the morphological path, so with easymarkers the table
         // bands apply to unexpanded intensities.
         dynexp.FilterWithConditions(ecad, 1f, 0.5f, 0, 0, 65535, ecad, nbCPU);
         dynexp.FilterWithConditions(ck7, 0.5f, 0.5f, 0, 0, 65535, ck7, nbCPU);
         dynexp.FilterWithConditions(ck19, 0.5f, 0.5f, 0, 0, 65535, ck19, nbCPU);
      }
      
      ImageIO.Write(ck7, outputdir+"/Scene "+scene+" - CK7.png", ImageIO.PNG);
      ImageIO.Write(ecad, outputdir+"/Scene "+scene+" - Ecad.png", ImageIO.PNG);
      ImageIO.Write(ck19, outputdir+"/Scene "+scene+" - CK19.png", ImageIO.PNG);
      
      // median ckx ecad

      int[] buf = new int[3];
      BufferedImage median = ImageNew.Same(ck7);
      short[] sb0 = ((DataBufferUShort)ecad.getRaster().getDataBuffer()).getData();
      short[] sb1 = ((DataBufferUShort)ck7.getRaster().getDataBuffer()).getData();
      short[] sb2 = ((DataBufferUShort)ck19.getRaster().getDataBuffer()).getData();
      short[] sb = ((DataBufferUShort)median.getRaster().getDataBuffer()).getData();
      for(int i = 0; i<sb.length; ++i)
      {
         // Masking with 65535 reads the shorts as unsigned; e.g. values 500, 1200 and 800 sort to
         // 500, 800, 1200 and the median 800 is stored.
         buf[0] = sb0[i]&65535;
         buf[1] = sb1[i]&65535;
         buf[2] = sb2[i]&65535;
         Arrays.sort(buf);
         sb[i] = (short)buf[1];
      }
      buf = null;
      sb2 = null;
      sb1 = null;
      sb0 = null;
      sb = null;
      
      ImageIO.Write(median, outputdir+"/Scene "+scene+" - EcadCKs.png", ImageIO.PNG);
      
      // fusion ecad+cks
      
      ImageOperations.Maximum(ecad, ck7, ecad);
      ImageOperations.Maximum(ecad, ck19, ecad);
      ImageIO.Write(ecad, outputdir+"/Scene "+scene+" - Ecad+CKs.png", ImageIO.PNG);
      
      // ratio
      
      if (easymarkers)
      {
         RoundCycle rc = FindMarker("Ecad");
         BufferedImage imthresh = binary.Filter(ecad, rc.minthreshold, nbCPU);
         ImageComparator.Compare(ecad, "<=", rc.maxthreshold, imthresh, 0, imthresh);
         ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir+"/Scene "+scene+" - Ecad Segmentation.png", ImageIO.PNG);
         BufferedImage imres = ImageNew.Clone(imthresh);
         
         rc = FindMarker("CK7");
         binary.Filter(ck7, rc.minthreshold, imthresh, nbCPU);
         ImageComparator.Compare(ck7, "<=", rc.maxthreshold, imthresh, 0, imthresh);
         ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir+"/Scene "+scene+" - CK7 Segmentation.png", ImageIO.PNG);
         // Accumulates each marker's band mask into imres by a per-pixel maximum, giving their
         // union.
         ImageOperations.Maximum(imres, imthresh, imres);
         
         rc = FindMarker("CK19");
         binary.Filter(ck19, rc.minthreshold, imthresh, nbCPU);
         ImageComparator.Compare(ck19, "<=", rc.maxthreshold, imthresh, 0, imthresh);
         ImageIO.Write(ImageConverter.UShortGrayToBinary(imthresh), outputdir+"/Scene "+scene+" - CK19 Segmentation.png", ImageIO.PNG);
         ImageOperations.Maximum(imres, imthresh, imres);
         
         imthresh = allocator.Release(imthresh);
         
         ImageIO.Write(ImageConverter.UShortGrayToBinary(imres), outputdir+"/Scene "+scene+" - EcadCks Segmentation.png", ImageIO.PNG);
         return imres;
      }
// White Top Hat
      
      BufferedImage imgray = ImageConverter.UShortGrayToGray(median, true);
      BufferedImage reswth = wth.Filter(imgray, sehex73, nbCPU);
      int average = (int)IF.Average(reswth, 0);
      ImageComparator.Compare(reswth, ">", average, reswth, 0, reswth);
      
// cleaning
      
      BufferedImage resclrec = clrec.Filter(reswth, sedisk17, nbCPU);
      BufferedImage rescl = close.Filter(resclrec, sedisk7, nbCPU);
      BufferedImage resac = ac.Filter(rescl, 5000, true);
      reswth = allocator.Release(reswth);
      resclrec = allocator.Release(resclrec);
      rescl = allocator.Release(rescl);
      
// thresholds
      
      IF.Ranks(resac, 0);
      // The threshold is the 10th-percentile rank of the cleaned top-hat image.
      int threshold = (int)IF.Rank10();
      
// results
      
      binary.Filter(resac, threshold, resac, nbCPU);
      rescl = close.Filter(resac, sedisk7, nbCPU);
      BufferedImage resop = open.Filter(rescl, sedisk5, nbCPU);
      ac.Filter(resop, resac, 7000, true);
      
      ImageIO.Write(ImageConverter.GrayToBinary(resac), outputdir+"/Scene "+scene+" - EcadCks Segmentation.png", ImageIO.PNG);
      
      rescl = allocator.Release(rescl);
      resop = allocator.Release(resop);
      
      return resac;
   }
   
   /***************************************
    * Features Extraction
    ***************************************/
   
   public String FE_WaitForScene = "";
   /**
    * FE_SaveImages writes the loaded, band-masked and normalized stainings and the overlays into
    * segmentationdir; FE_SubtractBackground measures features on white top-hat images; Rim_Size is
    * the largest distance value counted as rim; BiasedFeaturesOnly keeps only the first 26 table
    * columns.
    */
   public boolean FE_SaveImages = true;
   public boolean FE_SubtractBackground = false;
   public float Rim_Size = 3;
   public boolean BiasedFeaturesOnly = false;
   
   /**
    * For each scene with results in segmentationdir and each table row, loads the staining, marks
    * pixels inside its band as positive, normalizes intensities by exposure, computes each
    * object's positive fraction for nuclei, cells, rings (cell minus nucleus) and rims, and writes
    * a features table for each compartment named by the row's type. A final DAPI table per scene
    * is built from the projection image. Failures are logged per marker and per scene, and the
    * loops continue.
    */
   public void FeaturesExtraction(String inputdir, String segmentationdir, String featuresdir, int nbCPU) throws Exception
   {
      log.StartNewLog(this, "./");
      
      System.out.println("\n\n\n"+Copyright);
      
      // The extractors are fields shared with ComputeFeatures, which sizes its tables from their
      // Features() arrays, so they are set up once here before any scene.
      ps.Parameters(1, 7, 2, 0, -2);
      lbp.Parameters(selbp8, LocalBinaryPattern.UNIFORM2, 0);
      haralick.Parameters(new LinearGLR(64), 64, 0);
      szm.Parameters(64, 1, new LinearGLR(64), 0, true);
      dzm.Parameters(64, 1, sem3, false, false, new LinearGLR(64), 0, true);
      sic.Indexes[3] = null;
      sic.Indexes[5] = null;
      sic.Indexes[10] = null;
      // toIndex is exclusive, so entries 13 to 19 are cleared.
      Arrays.fill(sic.Indexes, 13, 20, null);
      sic.Indexes[22] = null;
      sic.Indexes[24] = null;
      sic.Indexes[25] = null;
      
      // prepare result file
      
      File resfile = new File(featuresdir);
      if (!resfile.exists()) resfile.mkdirs();
      resfile = null;
      
      System.out.println("Processing '"+inputdir+"':");
      
      // FindScenes2 looks for "Scene " with a space, matching the files written by the
      // segmentation rather than the "Scene-" input names.
      List<String> scenes = FindScenes2(segmentationdir);
      System.out.print(scenes.size()+" scene(s) found: ");
      ListIO.Display(scenes, " ");
      
      LoadRoundsCyclesTable(inputdir);
      UnionFindCcl cellccl = new UnionFindCcl();
      
      // go through all scenes
      
      boolean work = FE_WaitForScene.isEmpty();
      String scene = null;
      
      Iterator<String> iterscenes = scenes.iterator();
      while(iterscenes.hasNext())
      {
         try
         {
            scene = iterscenes.next();
            if (!work)
            {
               if (!scene.equalsIgnoreCase(FE_WaitForScene)) continue;
               else work = true;
            }
            
            // Prepare current scene
            
            BufferedImage imdapi = ImageIO.Read(segmentationdir+"/Scene "+scene+" - ZProjectionDAPI.png");
            
            BufferedImage nuclei = ImageIO.Read(segmentationdir+"/Scene "+scene+" - Nuclei Segmentation Basins.tif");
            // Nuclear labels go into the shared ccl and cell labels into cellccl; the compartment
            // and feature methods take labels and bounding boxes from these two.
            ccl.ImportLabels(((DataBufferInt)nuclei.getRaster().getDataBuffer()).getData(), nuclei.getWidth(), nuclei.getHeight());
            ccl.ComputeBoundingBoxes();
            int[] nuclabels = ccl.Labels1D();
            int[] nucsizes = ccl.Sizes();
            // Per-label positive fractions, reused for every marker of the scene and reset before
            // each one.
            float[] nucleipos = new float[ccl.ConnectedComponentsNumber()+1];
            
            BufferedImage cells = ImageIO.Read(segmentationdir+"/Scene "+scene+" - Cell Segmentation Basins.tif");
            cellccl.ImportLabels(((DataBufferInt)cells.getRaster().getDataBuffer()).getData(), cells.getWidth(), cells.getHeight());
            System.arraycopy(((DataBufferInt)cells.getRaster().getDataBuffer()).getData(), 0, cellccl.Labels1D(), 0, cellccl.Labels1D().length);
            cellccl.ComputeBoundingBoxes();
            int[] cellslabels = cellccl.Labels1D();
            int[] cellsizes = cellccl.Sizes();
            float[] cellspos = new float[cellccl.ConnectedComponentsNumber()+1];
            float[] ringspos = new float[cellccl.ConnectedComponentsNumber()+1];
            float[] rimpos = new float[cellccl.ConnectedComponentsNumber()+1];
            int[] rimcount = new int[cellccl.ConnectedComponentsNumber()+1];
            // Gray-level distance map of the cell labels; pixel i belongs to the rim of its cell
            // when rimdm[i] is at most Rim_Size.
            dmc.ComputeGrayLevel(cells, sem3, true);
            float[] rimdm = dmc.getMontanariMap1D();
            
            BufferedImage rgbnuclei = ImageNew.Same(imdapi, BufferedImage.TYPE_3BYTE_BGR);
            BufferedImage rgbcells = ImageNew.Same(cells, BufferedImage.TYPE_3BYTE_BGR);
            StructuringElement senuclei = null, secells = null;
            
            // Top-hat elements are sized from the largest distance in the nuclei and cell masks: a
            // maximum of 12.4 rounds to 12 and gives a hexagon of size 19.
            if (FE_SubtractBackground)
            {
               BufferedImage im = ImageNew.Same(nuclei, BufferedImage.TYPE_BYTE_GRAY);
               ImageComparator.Compare(nuclei, "!=", 0, 255, 0, im);
               dmc.Compute(im, sem3);
               int max = (int)(AF.Maximum(dmc.getMontanariMap1D())+0.5);
               senuclei = new StructuringElement(max+7, StructuringElement.HEXAGON);
               
               ImageComparator.Compare(cells, "!=", 0, 255, 0, im);
               dmc.Compute(im, sem3);
               max = (int)(AF.Maximum(dmc.getMontanariMap1D())+0.5);
               secells = new StructuringElement(max+7, StructuringElement.HEXAGON);
               
               im = allocator.Release(im);
            }
            
            // Process all round-cycles if possible
            
            RoundCycle rc = null;
            Iterator<RoundCycle> iterrc = rclist.iterator();
            while(iterrc.hasNext())
            {
               try
               {
                  rc = iterrc.next();
                  
                  // Binarize staining, then normalize it by exposure
               
                  BufferedImage staining = LoadImage(inputdir, scene, rc.round, rc.cycle);
                  if (FE_SaveImages)
                     ImageIO.Write(staining, segmentationdir+"/Scene "+scene+" - "+rc.marker+".png", ImageIO.PNG);
                  // postain is on inside the band between minthreshold and maxthreshold, the same
                  // band the segmentation uses.
                  BufferedImage postain = binary.Filter(staining, rc.minthreshold, nbCPU);
                  ImageComparator.Compare(staining, "<=", rc.maxthreshold, postain, 0, postain);
                  short[] sbpos = ((DataBufferUShort)postain.getRaster().getDataBuffer()).getData();
                  if (FE_SaveImages)
                     ImageIO.Write(ImageConverter.UShortGrayToBinary(postain), segmentationdir+"/Scene "+scene+" - "+rc.marker+"+ Segmentation.png", ImageIO.PNG);
                  // Scales the staining by exposurebaseline/exposure, e.g. 100/200 halves every
                  // intensity; features use the scaled image, while the positive mask was computed
                  // before scaling.
                  ImageArithmetic.Multiply(staining, (double)rc.exposurebaseline/rc.exposure, staining, 0, 0, 65535, 65535);
                  if (FE_SaveImages)
                     ImageIO.Write(staining, segmentationdir+"/Scene "+scene+" - "+rc.marker+" Normalized.png", ImageIO.PNG);
                  
                  Arrays.fill(nucleipos, 0);
                  // Fraction of each nucleus's pixels that are positive, e.g. 30 of 120 gives
                  // 0.25; index 0 collects the background.
                  for(int i = 0; i<sbpos.length; ++i)
                     if (sbpos[i]!=0) nucleipos[nuclabels[i]] += 1;
                  for(int i = 0; i<nucleipos.length; ++i)
                     nucleipos[i] /= nucsizes[i];
                  
                  Arrays.fill(cellspos, 0);
                  for(int i = 0; i<sbpos.length; ++i)
                     if (sbpos[i]!=0) cellspos[cellslabels[i]] += 1;
                  for(int i = 0; i<cellspos.length; ++i)
                     cellspos[i] /= cellsizes[i];
                  
                  // A ring pixel lies in a cell but carries a different nucleus label, which takes
                  // cell i to have grown from nucleus i; a cell whose size equals its nucleus's
                  // gets 0 instead of a division by zero.
                  Arrays.fill(ringspos, 0);
                  for(int i = 0; i<sbpos.length; ++i)
                     if (sbpos[i]!=0 && cellslabels[i]!=0 && cellslabels[i]!=nuclabels[i]) ringspos[cellslabels[i]] += 1;
                  for(int i = 0; i<cellspos.length; ++i)
                     if (cellsizes[i]-nucsizes[i] == 0) ringspos[i] = 0;
                     else ringspos[i] /= (cellsizes[i]-nucsizes[i]);
                  
                  Arrays.fill(rimpos, 0);
                  Arrays.fill(rimcount, 0);
                  // Rim pixels are the cell pixels whose distance value is at most Rim_Size;
                  // rimcount keeps each cell's rim size as the divisor.
                  for(int i = 0; i<sbpos.length; ++i)
                     if (cellslabels[i]!=0 && rimdm[i]<=Rim_Size)
                     {
                        ++rimcount[cellslabels[i]];
                        if (sbpos[i]!=0) rimpos[cellslabels[i]] += 1;
                     }
                  for(int i = 0; i<rimpos.length; ++i)
                     if (rimcount[i] == 0) rimpos[i] = 0;
                     else rimpos[i] /= rimcount[i];
                  
                  // The row's type picks the compartments and output files, e.g. "Ring" writes
                  // "Scene <id> - Ring - <marker>.txt"; All and Everything write all four tables.
                  switch(rc.type)
                  {
                     case "Nucleus":
                        {
                           // Without background subtraction the second list is a clone of the
                           // first, so ComputeFeatures always receives two lists of equal length.
                           List<BufferedImage> nucleilist = SeparateNucleiCells(ccl, staining);
                           List<BufferedImage> bsnucleilist = null;
                           
                           if (FE_SubtractBackground)
                           {
                              BufferedImage imwth = wth.Filter(staining, senuclei, nbCPU);
                              bsnucleilist = SeparateNucleiCells(ccl, imwth);
                              if (FE_SaveImages)
                                 ImageIO.Write(imwth, segmentationdir+"/Scene "+scene+" - "+rc.marker+" SBnuclei.png", ImageIO.PNG);
                              imwth = allocator.Release(imwth);
                           }
                           else bsnucleilist = ListNew.Clone(nucleilist);
                                 
                           FichierTabule nucfeatures = ComputeFeatures(ccl, nucleilist, bsnucleilist, nucleipos, rc, true, nbCPU);
                           nucfeatures.Write(featuresdir+"/Scene "+scene+" - Nuclei - "+rc.marker+".txt", false);
                           
                           nucleilist.clear();
                           bsnucleilist.clear();
                           
                           bsnucleilist = null;
                           nucleilist = null;
                           nucfeatures.Kill();
                           nucfeatures = null;
                        }
                        break;
                     case "Cell":
                        {
                           List<BufferedImage> cellslist = SeparateNucleiCells(cellccl, staining);
                           List<BufferedImage> bscellslist = null;
                           
                           if (FE_SubtractBackground)
                           {
                              BufferedImage imwth = wth.Filter(staining, secells, nbCPU);
                              bscellslist = SeparateNucleiCells(cellccl, imwth);
                              if (FE_SaveImages)
                                 ImageIO.Write(imwth, segmentationdir+"/Scene "+scene+" - "+rc.marker+" SBcells.png", ImageIO.PNG);
                              imwth = allocator.Release(imwth);
                           }
                           else bscellslist = ListNew.Clone(cellslist);
                                 
                           FichierTabule cellfeatures = ComputeFeatures(cellccl, cellslist, bscellslist, cellspos, rc, false, nbCPU);
                           cellfeatures.Write(featuresdir+"/Scene "+scene+" - Cells - "+rc.marker+".txt", false);
                           
                           cellslist.clear();
                           bscellslist.clear();
                           
                           bscellslist = null;
                           cellslist = null;
                           cellfeatures.Kill();
                           cellfeatures = null;
                        }
                        break;
                     case "Ring":
                        {
                           List<BufferedImage> cellsminusnucleilist = SeparateCellsMinusNuclei(ccl, cellccl, staining);
                           List<BufferedImage> bscellsminusnucleilist = null;
                           
                           if (FE_SubtractBackground)
                           {
                              BufferedImage imwth = wth.Filter(staining, secells, nbCPU);
                              bscellsminusnucleilist = SeparateCellsMinusNuclei(ccl, cellccl, imwth);
                              if (FE_SaveImages)
                                 ImageIO.Write(imwth, segmentationdir+"/Scene "+scene+" - "+rc.marker+" SBcells.png", ImageIO.PNG);
                              imwth = allocator.Release(imwth);
                           }
                           else bscellsminusnucleilist = ListNew.Clone(cellsminusnucleilist);
                                 
                           FichierTabule cellminusnucleifeatures = ComputeFeatures(cellccl, cellsminusnucleilist, bscellsminusnucleilist, ringspos, rc, false, nbCPU);
                           cellminusnucleifeatures.Write(featuresdir+"/Scene "+scene+" - Ring - "+rc.marker+".txt", false);
                           
                           cellsminusnucleilist.clear();
                           bscellsminusnucleilist.clear();
                           
                           bscellsminusnucleilist = null;
                           cellsminusnucleilist = null;
                           cellminusnucleifeatures.Kill();
                           cellminusnucleifeatures = null;
                        }
                        break;
                     case "Rim":
                        {
                           List<BufferedImage> cellsrimlist = SeparateCellsRim(rimdm, cellccl, staining);
                           List<BufferedImage> bscellsrimlist = null;
                           
                           if (FE_SubtractBackground)
                           {
                              BufferedImage imwth = wth.Filter(staining, secells, nbCPU);
                              bscellsrimlist = SeparateCellsRim(rimdm, cellccl, imwth);
                              if (FE_SaveImages)
                                 ImageIO.Write(imwth, segmentationdir+"/Scene "+scene+" - "+rc.marker+" SBcells.png", ImageIO.PNG);
                              imwth = allocator.Release(imwth);
                           }
                           else bscellsrimlist = ListNew.Clone(cellsrimlist);
                                 
                           FichierTabule cellrimfeatures = ComputeFeatures(cellccl, cellsrimlist, bscellsrimlist, rimpos, rc, false, nbCPU);
                           cellrimfeatures.Write(featuresdir+"/Scene "+scene+" - Rim - "+rc.marker+".txt", false);
                           
                           cellsrimlist.clear();
                           bscellsrimlist.clear();
                           
                           bscellsrimlist = null;
                           cellsrimlist = null;
                           cellrimfeatures.Kill();
                           cellrimfeatures = null;
                        }
                        break;
                     case "All":
                     case "Everything":
                        {
                           // nuclei
                           
                           List<BufferedImage> nuclist = SeparateNucleiCells(ccl, staining);
                           List<BufferedImage> bsnuclist = null;
                           
                           if (FE_SubtractBackground)
                           {
                              BufferedImage imwth = wth.Filter(staining, senuclei, nbCPU);
                              bsnuclist = SeparateNucleiCells(ccl, imwth);
                              if (FE_SaveImages)
                                 ImageIO.Write(imwth, segmentationdir+"/Scene "+scene+" - "+rc.marker+" SBnuclei.png", ImageIO.PNG);
                              imwth = allocator.Release(imwth);
                           }
                           else bsnuclist = ListNew.Clone(nuclist);
                                 
                           FichierTabule nucleifeatures = ComputeFeatures(ccl, nuclist, bsnuclist, nucleipos, rc, true, nbCPU);
                           nucleifeatures.Write(featuresdir+"/Scene "+scene+" - Nuclei - "+rc.marker+".txt", false);
                           
                           nuclist.clear();
                           bsnuclist.clear();
                           
                           bsnuclist = null;
                           nuclist = null;
                           nucleifeatures.Kill();
                           nucleifeatures = null;
                           
                           // cells
                           
                           BufferedImage imwth = FE_SubtractBackground ? wth.Filter(staining, secells, nbCPU) : null;
                           if (FE_SubtractBackground && FE_SaveImages)
                              ImageIO.Write(imwth, segmentationdir+"/Scene "+scene+" - "+rc.marker+" SBcells.png", ImageIO.PNG);
                           List<BufferedImage> celllist = SeparateNucleiCells(cellccl, staining);
                           List<BufferedImage> bscelllist = FE_SubtractBackground ? SeparateNucleiCells(cellccl, imwth) : ListNew.Clone(celllist);
                                 
                           FichierTabule cellsfeatures = ComputeFeatures(cellccl, celllist, bscelllist, cellspos, rc, false, nbCPU);
                           cellsfeatures.Write(featuresdir+"/Scene "+scene+" - Cells - "+rc.marker+".txt", false);
                           
                           celllist.clear();
                           bscelllist.clear();
                           
                           bscelllist = null;
                           celllist = null;
                           cellsfeatures.Kill();
                           cellsfeatures = null;
                           
                           // rings
                           
                           List<BufferedImage> cellsminusnuclist = SeparateCellsMinusNuclei(ccl, cellccl, staining);
                           List<BufferedImage> bscellsminusnuclist = FE_SubtractBackground ? SeparateCellsMinusNuclei(ccl, cellccl, imwth) : ListNew.Clone(cellsminusnuclist);
                           FichierTabule cellminusnucfeatures = ComputeFeatures(cellccl, cellsminusnuclist, bscellsminusnuclist, ringspos, rc, false, nbCPU);
                           cellminusnucfeatures.Write(featuresdir+"/Scene "+scene+" - Ring - "+rc.marker+".txt", false);
                           
                           cellsminusnuclist.clear();
                           bscellsminusnuclist.clear();
                           
                           bscellsminusnuclist = null;
                           cellsminusnuclist = null;
                           cellminusnucfeatures.Kill();
                           cellminusnucfeatures = null;
                           
                           // rim
                           
                           List<BufferedImage> cellrimlist = SeparateCellsRim(rimdm, cellccl, staining);
                           List<BufferedImage> bscellrimlist = FE_SubtractBackground ? SeparateCellsRim(rimdm, cellccl, imwth) : ListNew.Clone(cellrimlist);
                           FichierTabule cellrimfeats = ComputeFeatures(cellccl, cellrimlist, bscellrimlist, rimpos, rc, false, nbCPU);
                           cellrimfeats.Write(featuresdir+"/Scene "+scene+" - Rim - "+rc.marker+".txt", false);
                           
                           cellrimlist.clear();
                           bscellrimlist.clear();
                           
                           bscellrimlist = null;
                           cellrimlist = null;
                           cellrimfeats.Kill();
                           cellrimfeats = null;
                           
                           imwth = allocator.Release(imwth);
                        }
                        break;
                     default:
                        throw new Error("Unknown type '"+rc.type+"'. Must not occur, you moron!!!");
                  }
                  
                  // Overlays draw nuclei on the DAPI projection and cells on the normalized
                  // staining, passing each object's positive fraction with CYAN and RED to
                  // ImageDrawer.Cells.
                  if (FE_SaveImages)
                  {
                     ImageIO.tag = 1;
                     ImageConverter.GrayToColor(imdapi, rgbnuclei);
                     ImageDrawer.Cells(rgbnuclei, nuclabels, nucleipos, Colors.CYAN, Colors.RED);
                     ImageIO.Write(rgbnuclei, segmentationdir+"/Scene "+scene+" - "+rc.marker+" Nuclei+.png", ImageIO.PNG);
                     ImageConverter.GrayToColor(staining, rgbcells);
                     ImageDrawer.Cells(rgbcells, cellslabels, cellspos, Colors.CYAN, Colors.RED);
                     ImageIO.Write(rgbcells, segmentationdir+"/Scene "+scene+" - "+rc.marker+" Cells+.png", ImageIO.PNG);
                     ImageIO.tag = 0;
                  }
                  
                  sbpos = null;
                  postain = null;
                  staining = null;
                  rc = null;
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
                  log.addNewException(ex);
                  // rc stays set while its row is processed, so the log names the failed marker
                  // and the loop goes on with the next row.
                  log.addComment("Cannot extract features for marker "+rc.marker+" "+rc.round+" "+rc.cycle);
               }
               catch (Error e)
               {
                  e.printStackTrace();
                  log.addNewError(e);
                  log.addComment("Cannot extract features for marker "+rc.marker+" "+rc.round+" "+rc.cycle);
               }
            }
            
            // DAPI nuclei
            
            Arrays.fill(nucleipos, 1);
            
            // DAPI table: every nucleus gets overlap 1, row 0 of rclist only supplies the
            // thresholds ComputeFeatures needs, and the Positive and Overlap columns are then
            // forced to "+" and 1.0.
            List<BufferedImage> nucleilist = SeparateNucleiCells(ccl, imdapi);
            List<BufferedImage> bsnucleilist = null;
                  
            if (FE_SubtractBackground)
            {
               BufferedImage imwth = wth.Filter(imdapi, senuclei, nbCPU);
               bsnucleilist = SeparateNucleiCells(ccl, imwth);
               imwth = allocator.Release(imwth);
            }
            else bsnucleilist = ListNew.Clone(nucleilist);
                  
            FichierTabule nucfeatures = ComputeFeatures(ccl, nucleilist, bsnucleilist, nucleipos, rclist.get(0), true, nbCPU);
            Arrays.fill(nucfeatures.getColumnString(7), "+");
            Arrays.fill(nucfeatures.getColumnDouble(8), 1.0);
            nucfeatures.Write(featuresdir+"/Scene "+scene+" - DAPI.txt", false);
            
            nucleilist.clear();
            bsnucleilist.clear();
            
            bsnucleilist = null;
            nucleilist = null;
            nucfeatures.Kill();
            nucfeatures = null;
            
            // The top-hat elements exist only when background subtraction is on, so they are
            // killed only then.
            if (FE_SubtractBackground)
            {
               senuclei.Kill();
               secells.Kill();
               secells = null;
               senuclei = null;
            }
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
            log.addComment("Cannot extract features from scene "+scene);
         }
         catch (Error e)
         {
            e.printStackTrace();
            log.addNewError(e);
            log.addComment("Cannot extract features from scene "+scene);
         }
      }
      
      System.out.println("Features extraction done. "+Copyright+"\n");
      
      log.Stop();
   }
   
   // ---------------------------------------------------------------------------------------------
   // compartments extraction procedures
   
   private List<BufferedImage> SeparateNucleiCells(UnionFindCcl ccl, BufferedImage staining)
   {
      List<BufferedImage> images = new ArrayList<>(ccl.ConnectedComponentsNumber()+13);
      final int width = staining.getWidth();
      final int height = staining.getHeight();
      final int margin = autocrop ? 1 : 0;
      
      int[] labels = ccl.Labels1D();
      int[] minx = ccl.minx();
      int[] maxx = ccl.maxx();
      int[] miny = ccl.miny();
      int[] maxy = ccl.maxy();
      for(int i = 1; i<=ccl.ConnectedComponentsNumber(); ++i)
      {
         int sx = minx[i]-margin<0 ? 0 : minx[i]-margin;
         int sy = miny[i]-margin<0 ? 0 : miny[i]-margin;
         int ex = width<=(maxx[i]+margin) ? width-1 : maxx[i]+margin;
         int ey = height<=(maxy[i]+margin) ? height-1 : maxy[i]+margin;
         BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
         short[] sbpatch = ((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();
         for(int y = sy, p = 0; y<=ey; ++y)
                for(int x = sx, pos = sx+y*width; x<=ex; ++x, ++pos, ++p)
                   if (labels[pos] != i)
                      sbpatch[p] = 0;

         
         if (!autocrop)
            patch = ImageOperations.Padding(patch, patch.getWidth()+2*margin, patch.getHeight()+2*margin, 0);
         images.add(patch);
         
         sbpatch = null;
         patch = null;
      }
      
      return images;
   }
   
   /**
    * Like SeparateNucleiCells but over cell boxes, keeping only the part of each cell outside its
    * nucleus. Subtracting nucleus labels from a copy of the cell labels zeroes pixels where a cell
    * covers its own nucleus (7 - 7 = 0) and leaves pixels outside nuclei as they are (7 - 0 = 7);
    * the copy keeps cellccl's labels intact.
    */
   private List<BufferedImage> SeparateCellsMinusNuclei(UnionFindCcl nucccl, UnionFindCcl cellccl,BufferedImage staining) throws IOException
   {
      List<BufferedImage> images = new ArrayList<>(ccl.ConnectedComponentsNumber()+13);
      final int width = staining.getWidth();
      final int height = staining.getHeight();
      final int margin = autocrop ? 1 : 0;
      
      int[] minx = cellccl.minx();
      int[] maxx = cellccl.maxx();
      int[] miny = cellccl.miny();
      int[] maxy = cellccl.maxy();
      
      int[] celllabels = cellccl.Labels1D().clone();
      ArrayArithmetic.Subtract(celllabels, nucccl.Labels1D(), celllabels, 0, 0);
      
      for(int i = 1; i<=ccl.ConnectedComponentsNumber(); ++i)
      {
         int sx = minx[i]-margin<0 ? 0 : minx[i]-margin;
         int sy = miny[i]-margin<0 ? 0 : miny[i]-margin;
         int ex = width<=(maxx[i]+margin) ? width-1 : maxx[i]+margin;
         int ey = height<=(maxy[i]+margin) ? height-1 : maxy[i]+margin;
         BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
         short[] sbpatch = ((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();
         for(int y = sy, p = 0; y<=ey; ++y)
                for(int x = sx, pos = sx+y*width; x<=ex; ++x, ++pos, ++p)
                   if (celllabels[pos] != i)
                      sbpatch[p] = 0;
         
         if (!autocrop)
         patch = ImageOperations.Padding(patch, patch.getWidth()+2, patch.getHeight()+2, 0);
         images.add(patch);
         
         sbpatch = null;
         patch = null;
      }
      
      return images;
   }
   
   /**
    * Like SeparateNucleiCells over cell boxes, with a copy of the cell labels cleared wherever the
    * distance value exceeds Rim_Size, so each patch holds only its cell's rim.
    */
   private List<BufferedImage> SeparateCellsRim(float[] dm, UnionFindCcl cellccl, BufferedImage staining) throws IOException
   {
      List<BufferedImage> images = new ArrayList<>(ccl.ConnectedComponentsNumber()+13);
      final int width = staining.getWidth();
      final int height = staining.getHeight();
      final int margin = autocrop ? 1 : 0;
      
      int[] minx = cellccl.minx();
      int[] maxx = cellccl.maxx();
      int[] miny = cellccl.miny();
      int[] maxy = cellccl.maxy();
      
      int[] celllabels = cellccl.Labels1D().clone();
      for(int i = 0; i<celllabels.length; ++i)
         if (dm[i]>Rim_Size)
            celllabels[i] = 0;
      
      for(int i = 1; i<=ccl.ConnectedComponentsNumber(); ++i)
      {
         int sx = minx[i]-margin<0 ? 0 : minx[i]-margin;
         int sy = miny[i]-margin<0 ? 0 : miny[i]-margin;
         int ex = width<=(maxx[i]+margin) ? width-1 : maxx[i]+margin;
         int ey = height<=(maxy[i]+margin) ? height-1 : maxy[i]+margin;
         BufferedImage patch = ImageNew.SubImage(staining, sx, sy, ex, ey);
         short[] sbpatch = ((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();
         for(int y = sy, p = 0; y<=ey; ++y)
                for(int x = sx, pos = sx+y*width; x<=ex; ++x, ++pos, ++p)
                   if (celllabels[pos] != i)
                      sbpatch[p] = 0;
         
         if (!autocrop)
         patch = ImageOperations.Padding(patch, patch.getWidth()+2, patch.getHeight()+2, 0);
         images.add(patch);
         
         sbpatch = null;
         patch = null;
      }
      
      return images;
   }
      
   // --------------------------------------------------------------------------------------------
   // features extraction procedure
   
   private BasicMeasures basic = new BasicMeasures();
   private DZMfeatures dzm = new DZMfeatures();
   private Haralick haralick = new Haralick();
   private LocalBinaryPattern lbp = new LocalBinaryPattern();
   private PatternSpectrum ps = new PatternSpectrum();
   private SZMfeatures szm = new SZMfeatures();
   private ShapeIndexesComputer sic = new ShapeIndexesComputer();
   
   /**
    * Builds a table with one row per label, row 0 holding no object, and fills per patch the box,
    * positive fraction, intensity moments, percentile ranks and, unless BiasedFeaturesOnly,
    * texture and for nuclei shape features. Intensities and textures come from bsimages, the
    * Positive call from the mean of images. Row n takes its box from minx[n] and the others, so
    * patch n must belong to label n. A failing patch marks its row "x" and the loop goes on.
    */
   private FichierTabule ComputeFeatures(UnionFindCcl ccl, List<BufferedImage> images, List<BufferedImage> bsimages, float[] overlap, RoundCycle rc, boolean nuclei, int nbCPU) throws IOException
   {
      int[] minx = ccl.minx();
      int[] maxx = ccl.maxx();
      int[] miny = ccl.miny();
      int[] maxy = ccl.maxy();
      
      final int nbPS = ps.Features().length;
      final int nbLBP = lbp.Features().length;
      final int nbHaralick = haralick.Features().length;
      final int nbSZM = szm.Features().length;
      final int nbDZM = dzm.Features().length;
      final int nbSI = sic.Features().length;
      // 26 fixed columns plus the extractor columns, and for nuclei the shape indexes and one
      // Orientation column; e.g. with 10, 10, 14, 11, 11 and 20 features that is 26 + 56 + 21 =
      // 103.
      int[] types = new int[26 + ((BiasedFeaturesOnly) ? 0 : (nbPS+nbLBP+nbHaralick+nbSZM+nbDZM+(nuclei ? nbSI+1 : 0)))];
      Arrays.fill(types, FichierTabule.DOUBLE);
      Arrays.fill(types, 0, 5, FichierTabule.INTEGER); // 5 first columns
      types[7] = FichierTabule.STRING; // Positive column
      types[9] = FichierTabule.INTEGER; // Surface
      Arrays.fill(types, 15, 26, FichierTabule.INTEGER); // Ranks
      FichierTabule features = new FichierTabule(ccl.ConnectedComponentsNumber()+1, types, "");
      
      features.setColumnName(0, "Label");
      features.setColumnName(1, "MinX");
      features.setColumnName(2, "MinY");
      features.setColumnName(3, "MaxX");
      features.setColumnName(4, "MaxY");
      features.setColumnName(5, "CentroidX");
      features.setColumnName(6, "CentroidY");
      features.setColumnName(7, "Positive");
      features.setColumnName(8, "Overlap");
      features.setColumnName(9, "Surface");
      features.setColumnName(10, "MeanIntensity");
      features.setColumnName(11, "NormalizedMeanIntensity");
      features.setColumnName(12, "VarianceIntensity");
      features.setColumnName(13, "SkewnessIntensity");
      features.setColumnName(14, "KurtosisIntensity");
      features.setColumnName(15, "Rank01");
      features.setColumnName(16, "Rank02.5");
      features.setColumnName(17, "Rank05");
      features.setColumnName(18, "Rank10");
      features.setColumnName(19, "Rank25");
      features.setColumnName(20, "Rank50");
      features.setColumnName(21, "Rank75");
      features.setColumnName(22, "Rank90");
      features.setColumnName(23, "Rank95");
      features.setColumnName(24, "Rank97.5");
      features.setColumnName(25, "Rank99");
      if (!BiasedFeaturesOnly)
      {
         int pos = 26;
         
         String[] names = ps.FeaturesNames();
         for(int i = 0; i<nbPS; ++i)
            features.setColumnName(pos+i, names[i]);
         pos += nbPS;
         
         names = lbp.FeaturesNames();
         for(int i = 0; i<nbLBP; ++i)
            features.setColumnName(pos+i, names[i]);
         pos += nbLBP;
         
         names = haralick.FeaturesNames();
         for(int i = 0; i<nbHaralick; ++i)
            features.setColumnName(pos+i, names[i]);
         pos += nbHaralick;
         
         names = szm.FeaturesNames();
         for(int i = 0; i<nbSZM; ++i)
            features.setColumnName(pos+i, names[i]);
         pos += nbSZM;
         
         names = dzm.FeaturesNames();
         for(int i = 0; i<nbDZM; ++i)
            features.setColumnName(pos+i, names[i]);
         
         if (nuclei)
         {
            pos += nbDZM;
            names = sic.FeaturesNames();
            for(int i = 0; i<nbSI; ++i)
               features.setColumnName(pos+i, names[i]);
            features.setColumnName(pos+nbSI, "Orientation");
         }
      }
      
      features.setValue(0, 7, Copyright);
      
      int nb = 1;
      Iterator<BufferedImage> iter = images.iterator();
      Iterator<BufferedImage> bsiter = bsimages.iterator();
      // Both iterators advance together, so bsimages must hold at least as many patches as images.
      while(iter.hasNext())
      {
         try
         {
            BufferedImage image = iter.next();
            BufferedImage bsimage = bsiter.next();
            
            features.setValue(nb, 0, nb);
            features.setValue(nb, 1, minx[nb]);
            features.setValue(nb, 2, miny[nb]);
            features.setValue(nb, 3, maxx[nb]);
            features.setValue(nb, 4, maxy[nb]);
            features.setValue(nb, 8, overlap[nb]);
            // An empty background-subtracted patch keeps only its box and overlap and is marked
            // "-".
            if (ImageTools.isBlack(bsimage))
            {
               features.setValue(nb, 7, "-");
               ++nb;
               continue;
            }
            
            basic.Compute(bsimage, true);
            features.setValue(nb, 5, minx[nb]+basic.Centroid.X);
            features.setValue(nb, 6, miny[nb]+basic.Centroid.Y);
            
            IF.Moments(bsimage, 0);
            features.setValue(nb, 9, (int)IF.Size());
            features.setValue(nb, 10, IF.Average());
            // Stored raw here and divided after the loop by the smallest mean among "+" rows.
            features.setValue(nb, 11, IF.Average()); // replaced afterwards
            features.setValue(nb, 12, IF.Variance());
            features.setValue(nb, 13, IF.Skewness());
            features.setValue(nb, 14, IF.Kurtosis());
      
            // Objects under 53 pixels get moments but no ranks or texture features and are marked
            // "-".
            if ((int)IF.Size() < 53)
            {
               features.setValue(nb, 7, "-");
               ++nb;
               continue;
            }
            
            IF.Ranks(bsimage, 0);
            features.setValue(nb, 15, (int)IF.Rank01());
            features.setValue(nb, 16, (int)IF.Rank025());
            features.setValue(nb, 17, (int)IF.Rank05());
            features.setValue(nb, 18, (int)IF.Rank10());
            features.setValue(nb, 19, (int)IF.Rank25());
            features.setValue(nb, 20, (int)IF.Rank50());
            features.setValue(nb, 21, (int)IF.Rank75());
            features.setValue(nb, 22, (int)IF.Rank90());
            features.setValue(nb, 23, (int)IF.Rank95());
            features.setValue(nb, 24, (int)IF.Rank975());
            features.setValue(nb, 25, (int)IF.Rank99());
            
            if (!BiasedFeaturesOnly)
            {
               // Pattern Spectrum

               int pos = 26;
               ps.Compute(bsimage, null, ps.ForbiddenValue(), nbCPU);
               double[] feat = ps.Features();
               for(int i = 0; i<feat.length; ++i)
               features.setValue(nb, pos+i, feat[i]);
               pos += nbPS;

               // LBP
               lbp.Compute(bsimage, null, ps.ForbiddenValue(), nbCPU);
               feat = lbp.Features();
               for(int i = 0; i<feat.length; ++i)
                  features.setValue(nb, pos+i, feat[i]);
               pos += nbLBP;

               // Haralick GLCM
               haralick.Compute(bsimage, (BufferedImage)null, haralick.ForbiddenValue(), nbCPU);
               feat = haralick.Features();
               for(int i = 0; i<feat.length; ++i)
                  features.setValue(nb, pos+i, feat[i]);
               pos += nbHaralick;
               
               szm.Compute(bsimage, null, szm.ForbiddenValue(), nbCPU);
               feat = szm.Features();
               for(int i = 0; i<feat.length; ++i)
                  features.setValue(nb, pos+i, feat[i]);
               pos += nbSZM;
               
               dzm.Compute(bsimage, null, dzm.ForbiddenValue(), nbCPU);
               feat = dzm.Features();
               for(int i = 0; i<feat.length; ++i)
                  features.setValue(nb, pos+i, feat[i]);

               // Shape Index Features
               if (nuclei)
               {
                  pos += nbDZM;
                  sic.Compute(bsimage, null, sic.ForbiddenValue(), nbCPU);
                  feat = sic.Features();
                  for(int i = 0; i<feat.length; ++i)
                     features.setValue(nb, pos+i, feat[i]);
                  
                  Measures2D measures = new Measures2D(bsimage);
                  measures.MainAxes();
                  features.setValue(nb, pos+feat.length, measures.getAnglePA(true));
                  measures.Kill();
                  measures = null;
               }
            }
            
            // Positivity uses the unsubtracted patch: a mean at or above maxthreshold gives "x",
            // else an overlap of at least 0.5 or a mean at or above minthreshold gives "+", else
            // "-"; e.g. with the band 3000 to 60000, mean 2500 and overlap 0.6 give "+".
            IF.Moments(image, 0);
            if (rc.maxthreshold <= IF.Average())
               features.setValue(nb, 7, "x");
            else if ((0.5f <= overlap[nb]) || (rc.minthreshold <= IF.Average()))
               features.setValue(nb, 7, "+");
            else
               features.setValue(nb, 7, "-");
            
            ++nb;
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
            log.addNewException(ex);
            log.addComment("Cannot extract features from "+(nuclei ? "nucleus " : "cell/rim/ring ")+nb+" "+rc.marker+" "+rc.round+" "+rc.cycle);
            features.setValue(nb, 7, "x");
            ++nb;
         }
         catch(Error e)
         {
            e.printStackTrace();
            log.addNewError(e);
            log.addComment("Cannot extract features from "+(nuclei ? "nucleus " : "cell/rim/ring ")+nb+" "+rc.marker+" "+rc.round+" "+rc.cycle);
            features.setValue(nb, 7, "x");
            ++nb;
         }
      }
      
      // correct mean intensities
      
      double[] means = features.getColumnDouble(11);
      // The normalized mean divides column 11 by the smallest mean among "+" rows, e.g. 800 and
      // 1200 become 1.0 and 1.5; with no "+" row minmean stays at Double.MAX_VALUE and
      // minthreshold is used instead.
      double minmean = Double.MAX_VALUE;
      for(int i = 1; i<means.length; ++i)
         if (features.getValueString(i, 7).equals("+") && (means[i]<minmean))
            minmean = means[i];
      if (65536.0<minmean) minmean = rc.minthreshold;
      ArrayArithmetic.Divide(means, minmean, means);
      
      means = null;
      return features;
   }
   
   // ---------------------------------------------------------------------------------------------
   // threshholds finding procedures
   
   public String FT_WaitForScene = "";

   /**
    * For every scene and table row, runs six automatic thresholding methods on the staining and on
    * its exposure-normalized copy, both converted to gray, and writes the twelve thresholds to
    * "Scene <id> - Thresholds - <marker>.txt". One table object is refilled for each marker.
    * Errors are caught per scene, so a failing marker ends that scene's remaining markers and the
    * loop moves to the next scene.
    */
   public void FindThresholds(String inputdir, String segmentationdir, String featuresdir, int nbCPU) throws Exception
   {
      log.StartNewLog(this, "./");
      
      // prepare result file
      
      File resfile = new File(featuresdir);
      if (!resfile.exists()) resfile.mkdirs();
      resfile = null;
      
      System.out.println("\n\nProcessing '"+inputdir+"':");
      
      List<String> scenes = FindScenes2(segmentationdir);
      System.out.print(scenes.size()+" scene(s) found: ");
      ListIO.Display(scenes, " ");
      
      LoadRoundsCyclesTable(inputdir);
      
      ImageThresholder[] methods = new ImageThresholder[6];
      methods[0] = new Entropy();
      methods[1] = new Huang();
      methods[2] = new Li();
      methods[3] = new Otsu();
      methods[4] = new Renyi();
      methods[5] = new TriangleThresholding();
      // Row m holds method m on the raw staining and row 6+m the same method on the normalized
      // one.
      String[] methodnames = new String[] {"Entropy", "Huang", "Li", "Otsu", "Renyi", "Triangle",
                                           "Entropy Norm", "Huang Norm", "Li Norm", "Otsu Norm", "Renyi Norm", "Triangle Norm"};
      FichierTabule threshs = new FichierTabule(methodnames.length, new int[] {FichierTabule.STRING, FichierTabule.INTEGER}, "");
      threshs.setColumnName(0, "Method");
      threshs.setColumnName(1, "Value");
      threshs.setColumn(0, methodnames);
      
      // go through all scenes
      
      boolean work = FT_WaitForScene.isEmpty();
      String scene = null;
      
      Iterator<String> iterscenes = scenes.iterator();
      while(iterscenes.hasNext())
      {
         try
         {
            scene = iterscenes.next();
            if (!work)
            {
               if (!scene.equalsIgnoreCase(FT_WaitForScene)) continue;
               else work = true;
            }
            
            // Process all round-cycles
            
            Iterator<RoundCycle> iterrc = rclist.iterator();
            while(iterrc.hasNext())
            {
               RoundCycle rc = iterrc.next();
               
                  // prepare current scene
                  
                  BufferedImage staining = LoadImage(inputdir, scene, rc.round, rc.cycle);
                  BufferedImage stainingnorm = ImageNew.Same(staining);
                  ImageArithmetic.Multiply(staining, (double)rc.exposurebaseline/rc.exposure, stainingnorm, 0, 0, 65535, 65535);
                  // Thresholds are computed on the converted gray images, not on the 16-bit
                  // originals.
                  staining = ImageConverter.UShortGrayToGray(staining, true);
                  stainingnorm = ImageConverter.UShortGrayToGray(stainingnorm, true);
                  BufferedImage bin = ImageNew.Same(staining);
                  
                  // threshold
                  
                  for(int m = 0; m<methods.length; ++m)
                  {
                     methods[m].Filter(staining, bin, nbCPU);
                     threshs.setValue(m, 1, methods[m].getThreshold(0));
                  }
                  for(int m = 0; m<methods.length; ++m)
                  {
                     methods[m].Filter(stainingnorm, bin, nbCPU);
                     threshs.setValue(methods.length+m, 1, methods[m].getThreshold(0));
                  }
                  
                  // save
                  
                  threshs.Write(featuresdir+"/Scene "+scene+" - Thresholds - "+rc.marker+".txt", false);
                  
                  bin = null;
                  stainingnorm = null;
                  staining = null;
                  rc = null;
            }
            
            System.gc();
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
            log.addNewException(ex);
            log.addComment("Cannot extract features from scene "+scene);
         }
         catch(Error e)
         {
            e.printStackTrace();
            log.addNewError(e);
            log.addComment("Cannot extract features from scene "+scene);
         }
      }
      
      threshs.Kill();
      threshs = null;
      
      log.Stop();
   }
   
   // ---------------------------------------------------------------------------------------------
   // z-stack projection of the DAPI images
   
   public void ImprovedDAPI(String inputdir, List<String> scenes, String outputdir) throws Exception
   {
      if (scenes == null) scenes = FindScenes(inputdir);
      Iterator<String> iter = scenes.iterator();
      while(iter.hasNext())
      {
         String scene = iter.next();
         File[] c1s = new File(inputdir).listFiles(CreateFNF(scene, 1));
         Arrays.sort(c1s);
         
         BufferedImage[] stack = StackIO.ReadImageSequence(c1s);
         BufferedImage reszp = ImageNew.Same(stack[0]);
         zp.Classic(stack, ZProjectionCMM.BLACK_AND_WHITE, StructuringElement.HEXAGON, 13, false, reszp, 4);
         ImageIO.Write(reszp, outputdir+"/Scene "+scene+" - ZProjectionDAPI.png", ImageIO.PNG);
         
         scene = null;
         reszp = null;
         Arrays.fill(c1s, null);
         Arrays.fill(stack, null);
      }
      iter = null;
   }
   
   // ---------------------------------------------------------------------------------------------
   // auto-cropping functions
   
   private int cropBottom = -1;
   /**
    * Margins in pixels from each image edge, set by FindCropSize and applied by AutoCrop; they
    * stay -1 until the first FindCropSize with autocrop on, and afterwards hold the last scene's
    * values.
    */
   private int cropTop = -1;
   private int cropLeft = -1;
   private int cropRight = -1;
   
   /**
    * With autocrop on, finds the tissue box from the nuclei mask file: the mask is dilated by
    * hexagons of size 113, 53, 31 and 17 in turn until a component not touching the border reaches
    * 2,500,000 pixels or all four are tried, and the largest remaining component's box sets the
    * margins. E.g. a box ending at maxy 1800 in a 2000-row image gives cropBottom 200. Errors are
    * logged and return false.
    */
   private boolean FindCropSize(String outputdir, String scene, int nbCPU) throws IOException
   {
      // dilate the nuclei mask with decreasing structuring elements
      // remove the border components
      // => largest remaining component is the region of interest
      
      if (!autocrop) return true;
      
      StructuringElement[] stel = new StructuringElement[] {sehex113, sehex53, sehex31, sehex17};
      
      try
      {
         BufferedImage mask = ImageConverter.BinaryToGray(ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei Safety Mask.png"));
         BufferedImage imdil = ImageNew.Same(mask);
         
         int iter = 0;
         do
         {
            // Border components are deleted and the rest relabeled; sizes are searched from index
            // 1, leaving out the background.
            dilate.Filter(mask, stel[iter++], imdil, nbCPU);
            ccl.Label(imdil, 0, true);
            ccl.DeleteOnBorder(imdil, new int[0]);
            ccl.Label(imdil, 0, true);
         }
         while(((ccl.ConnectedComponentsNumber()==0) || (AF.Maximum(ccl.Sizes(), 1, ccl.Sizes().length)<2500000)) && (iter<stel.length));
         
         // imax is the largest component after relabeling; its bounding box is filled white, which
         // merges the components lying inside it.
         int nbccl, imax;
         do
         {
            nbccl = ccl.ConnectedComponentsNumber();
            ccl.Label(imdil, 0, true);
            ccl.ComputeBoundingBoxes();
            imax = AF.MaximumIndex(ccl.Sizes(), 1, ccl.Sizes().length);
            ImageDrawer.RectangleFull(imdil, ccl.minx()[imax], ccl.miny()[imax], ccl.maxx()[imax], ccl.maxy()[imax], Colors.WHITE);
         }
         while(nbccl != ccl.ConnectedComponentsNumber());
         
         cropTop = ccl.miny()[imax];
         cropLeft = ccl.minx()[imax];
         cropBottom = mask.getHeight()-ccl.maxy()[imax];
         cropRight = mask.getWidth()-ccl.maxx()[imax];
         
         mask = allocator.Release(mask);
         imdil = allocator.Release(imdil);
         
         return true;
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
   
   /**
    * Sets the border outside the crop box to 0 in place, using the margins of the last
    * FindCropSize call; does nothing when autocrop is off.
    */
   private void AutoCrop(BufferedImage image)
   {
      if (!autocrop) return;
      ImageDrawer.Borders(image, 0, cropLeft, cropRight, cropTop, cropBottom);
   }
   
   // ---------------------------------------------------------------------------------------------
   // file I/O functions
   
   private BufferedImage LoadImage(String srcdir, String scene, int round, int cycle) throws Exception
   {
      File[] images = new File(srcdir).listFiles(CreateFNF(scene, round, cycle));
      if (images == null) throw new Exception("No image found.");
      if (images.length != 1) throw new Exception(images.length+" image(s) found instead of 1.");
      return ImageIO.Read(images[0]);
   }
   
   /**
    * Same as above for table tokens, naming the folder, scene, round and cycle when zero or
    * several files match.
    */
   private BufferedImage LoadImage(String srcdir, String scene, String round, String cycle) throws Exception
   {
      File[] images = new File(srcdir).listFiles(CreateFNF(scene, round, cycle));
      if (images == null) throw new Exception("No image found.");
      if (images.length != 1) throw new Exception(images.length+" image(s) found instead of 1, for '"+srcdir+"', '"+scene+"', '"+round+"', '"+cycle+"'.");
      return ImageIO.Read(images[0]);
   }
   
   /**
    * Matches files of one scene and cycle, e.g. scene "007" and cycle 1 require "Scene-007" and
    * "_c1_ORG" in the name; hidden files and DS_Store entries are skipped.
    */
   private FilenameFilter CreateFNF(String scene, int cycle)
   {
      final String s1 = "Scene-"+scene;
      final String s2 = "_c"+cycle+"_ORG";
      FilenameFilter fnf = (File dir, String name) ->
      {
         return   (name.charAt(0) != '.') &&
                  !name.contains("DS_Store") &&
                  name.contains(s1) &&
                  name.contains(s2);
      };
      return fnf;
   }
   
   /**
    * Adds "R<round>_" to the test, e.g. round 2 requires "R2_" in the name.
    */
   private FilenameFilter CreateFNF(String scene, int round, int cycle)
   {
      final String s1 = "Scene-"+scene;
      final String s2 = "_c"+cycle+"_ORG";
      FilenameFilter fnf = (File dir, String name) ->
      {
         return   (name.charAt(0) != '.') &&
                  !name.contains("DS_Store") &&
                  name.contains("R"+round+"_") &&
                  name.contains(s1) &&
                  name.contains(s2);
      };
      return fnf;
   }
   
   /**
    * Uses the table tokens as written, e.g. round "R2" and cycle "c3" require "R2_" and "_c3_ORG";
    * contains is case-sensitive, so a table token "C3" needs "_C3_ORG" in the name.
    */
   private FilenameFilter CreateFNF(String scene, String round, String cycle)
   {
      final String s1 = "Scene-"+scene;
      final String s2 = "_"+cycle+"_ORG";
      FilenameFilter fnf = (File dir, String name) ->
      {
         return   (name.charAt(0) != '.') &&
                  !name.contains("DS_Store") &&
                  name.contains(round+"_") &&
                  name.contains(s1) &&
                  name.contains(s2);
      };
      return fnf;
   }
      
   /**
    * Takes the three characters after "Scene" and one separator as the scene id, e.g.
    * "Scene-012_R1..." gives "012"; ids are de-duplicated and sorted as strings. A folder that
    * does not exist makes listFiles return null and the loop throw.
    */
   private List<String> FindScenes(String dir)
   {
      List<String> scenes = new LinkedList<>();
      File[] images = new File(dir).listFiles(FileNameFilters.ImagesTIF);
      for(File image : images)
      {
         int pos = image.getName().indexOf("Scene");
         if (pos >= 0)
         {
            String scene = image.getName().substring(pos+6, pos+9);
            if (!ListTools.isInList(scenes, scene))
               scenes.add(scene);
         }
      }
      Collections.sort(scenes);
      
      return scenes;
   }
   
   /**
    * Same extraction but requires "Scene " with a space, as in the files written by the
    * segmentation, e.g. "Scene 012 - Nuclei Segmentation Basins.tif" gives "012".
    */
   private List<String> FindScenes2(String dir)
   {
      List<String> scenes = new LinkedList<>();
      File[] images = new File(dir).listFiles(FileNameFilters.ImagesTIF);
      for(File image : images)
      {
         int pos = image.getName().indexOf("Scene ");
         if (pos >= 0)
         {
            String scene = image.getName().substring(pos+6, pos+9);
            if (!ListTools.isInList(scenes, scene))
               scenes.add(scene);
         }
      }
      Collections.sort(scenes);
      
      return scenes;
   }
   
   /**
    * Drops scenes with five or fewer files whose names contain "Scene <id>".
    */
   private void CounterCheckScenes(String dir, List<String> scenes) throws Exception
   {
      ListIterator<String> iter = scenes.listIterator();
      while(iter.hasNext())
      {
         String scene = iter.next();
         File[] images = new File(dir).listFiles((File f, String name) -> name.charAt(0) != '.' &&
                                                                   !name.contains("DS_Store") &&
                                                                   name.contains("Scene "+scene));
         if (images.length <= 5)
               iter.remove();
      }
      iter = null;
   }
   
   /**
    * Reads RoundsCyclesTable.txt from dir: each line needs exactly eight tokens separated by
    * single spaces, namely marker, round starting with R or r, cycle starting with C or c, minimum
    * and maximum thresholds, exposure baseline, exposure and type, e.g. "CD45 R2 c3 3000 60000 100
    * 200 Cell". Any other line, including an empty one or one with a double space, throws with its
    * line number; rows read before that stay in rclist.
    */
   public void LoadRoundsCyclesTable(String dir) throws Exception
   {
      if (!rclist.isEmpty()) rclist.clear();
      
      Scanner scan = new Scanner(new FileInputStream(dir+"/RoundsCyclesTable.txt"));
      int nb = 1;
      while (scan.hasNextLine())
      {
         String line = scan.nextLine();
         String[] split = line.split(" ");
         
         if (split.length != 8)
         {
            System.out.flush();
            System.err.flush();
            System.err.println("Line: '"+line+"'");
            System.err.flush();
            throw new Exception(split.length+" elements instead of 8 in line "+nb);
         }
         if ((split[1].charAt(0)!='R') && (split[1].charAt(0)!='r'))
            throw new Exception("Line "+nb+" round does not start with R or r");
         if ((split[2].charAt(0)!='C') && (split[2].charAt(0)!='c'))
            throw new Exception("Line "+nb+" cycle does not start with C or c");
         
         RoundCycle rc = new RoundCycle(split[0], split[1], split[2], Integer.valueOf(split[3]), Integer.valueOf(split[4]), Integer.valueOf(split[5]), Integer.valueOf(split[6]), split[7]);
         rclist.add(rc);
         
         ++nb;
         line = null;
         split = null;
      }
      
      System.out.println(rclist.size()+" lines found. Coordinates:");
      Iterator<RoundCycle> iter = rclist.iterator();
      while(iter.hasNext())
      {
         RoundCycle rc = iter.next();
         System.out.println(rc.marker+" "+rc.round+" "+rc.cycle+" "+rc.minthreshold+" "+rc.maxthreshold+" "+rc.exposurebaseline+" "+rc.exposure+" "+rc.type);
         rc = null;
      }
      iter = null;
   }
   
   /**
    * Returns the first entry whose marker equals the name ignoring case, or null; callers
    * dereference the result, so markers should be checked with CheckRoundCycleList first.
    */
   private RoundCycle FindMarker(String marker)
   {
      Iterator<CyclicIFold.RoundCycle> iter = rclist.iterator();
      while(iter.hasNext())
      {
         RoundCycle rc = iter.next();
         if (rc.marker.equalsIgnoreCase(marker))
            return rc;
         rc = null;
      }
      return null;
   }
   
   /**
    * Throws on the first name FindMarker cannot find; every name must be present for the method to
    * return.
    */
   private void CheckRoundCycleList(String... markers) throws Exception
   {
      RoundCycle rc = null;
      for(String marker : markers)
      {
         rc = FindMarker(marker);
         if (rc == null)
            throw new Exception(marker+" not found!");
      }
      rc = null;
      
      System.out.println("All the markers were found.");
   }
   
   // --------------------------------------------------------------------------------------------
   // others functions
   
   public boolean Rename(String inputdir)
   {
      File file = new File(inputdir);
      boolean success = true;
      success &= FilesFolders.ReplaceInName(file, "-3-ROI1", "-Scene-051_");
      return success;
   }
}
