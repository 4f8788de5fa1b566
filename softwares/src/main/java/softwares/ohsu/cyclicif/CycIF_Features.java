package softwares.ohsu.cyclicif;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayOperations;

import characterization.shapes.shapeIndexes.ShapeIndexesComputer;
import characterization.textures.lbp.LocalBinaryPattern;
import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.DZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import displays.Colors;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListIO;

import measures.BasicMeasures;
import measures.Measures2D;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMapComputer;

import morphology.StructuringElement;
import morphology.WhiteTopHat;
import morphology.granulometry.PatternSpectrum;

import processing.filters.DynamicExpansion;
import processing.reducer.LinearGLR;
import processing.thresholding.Binary;

import utils.LogFile;
import utils.memory.Allocator;

/**
 * Holds the per-run configuration (the public FE_ fields), the two label structures reused for
 * every scene and the pool of worker threads, so one instance should run one extraction at a time.
 */
public class CycIF_Features
{
  /**
   * Shared allocator whose pools are cleared once the first pass has finished and the workers have
   * been stopped.
   */
  private final Allocator allocator = Allocator.Instance();
  /**
   * Text written to the log, the console and cell (0,7) of every table written here; row 0 stands
   * for background label 0, so its flag column is free to carry this text.
   */
  private final String Copyright;
  private final LogFile log;
  /**
   * Chooses how the round/cycle table is loaded and whether first-pass label images are read as
   * basin TIFFs (v1) or label files (v2).
   */
  private final Version version;
  
  public enum Version {v1, v2};

  /**
   * Runs the external restore step that writes the per-scene restore threshold tables used by the
   * second pass.
   */
  private final CycIF_Restore restore = new CycIF_Restore();
  private final CycIF_Tools Tools = new CycIF_Tools();
  private final ArrayFeatures AF = new ArrayFeatures();
  private final Binary binary = new Binary();
  private final DistanceMapComputer dmc = new DistanceMapComputer();
  private final DynamicExpansion dynexp = new DynamicExpansion();
  /**
   * Connected components of the nucleus label image, reused for every scene; its bounding boxes
   * feed the workers and its row count sets the nucleus table height.
   */
  private final UnionFindCcl ccl = new UnionFindCcl();
  private final WhiteTopHat wth = new WhiteTopHat();
  /**
   * Structuring element built with parameters 1 and 8; each LBP calculator receives its own clone
   * of it.
   */
  private final StructuringElement selbp8 = new StructuringElement(1, StructuringElement.LBP, 8);
  /**
   * Element used for the cell distance map and, as a clone, by every DZM calculator.
   */
  private final StructuringElement sem3 = new StructuringElement(3, StructuringElement.MONTANARI);
  /**
   * Round/cycle entries in the order they are loaded; that order sets the column order of the Mean
   * Intensities, Positiveness and Normalized Mean Intensities tables.
   */
  private final List<CycIF_RoundCycle> rclist = new LinkedList<>();
  private final CycIF_CellTypes celltypes = new CycIF_CellTypes();
  private final CycIF_Napari napari = new CycIF_Napari();
  
  /**
   * Only stores its arguments; workers and calculators are created later, by FeaturesExtraction.
   */
  public CycIF_Features(Version version, String Copyright, LogFile log)
  {
    this.version = version;
    this.Copyright = Copyright;
    this.log = log;
  }

  /**
   * Number of worker threads used by ComputeFeatures; set from nbCPU, or to 1 when only the basic
   * features are wanted.
   */
  private int nbThreads = 1;
  /**
   * Count of workers that have reported themselves idle; changed only in addFreeThread
   * (synchronized on this) and reset to 0 before a new batch is dispatched.
   */
  private int nbFreeThreads = 0;
  /**
   * Worker pool; it is kept from one call to the next only when the thread count is unchanged,
   * otherwise new workers are started.
   */
  private ComputeFeaturesThread[] threads = null;

  /**
   * When not empty, the first pass skips scenes until one equals this name, ignoring case, and
   * processes that scene and every later one.
   */
  public String FE_WaitForScene = "";
  /**
   * Enables writing of the staining PNGs, the positive-area masks and the visual check overlays.
   */
  public boolean FE_SaveImages = true;
  /**
   * When true, background-subtracted PNGs from the segmentation folder replace the raw stainings;
   * a missing file raises an exception for that marker or scene.
   */
  public boolean FE_SubtractBackground = false;
  /**
   * Pixels of a cell whose distance-map value is at most this size count as rim pixels, both in
   * FindPositive and in the rim crops.
   */
  public float FE_Rim_Size = 3.0f;
  /**
   * Limits each table to the 27 basic columns and forces a single worker thread.
   */
  public boolean FE_BiasedFeaturesOnly = false;
  /**
   * When true, a distance per nucleus is computed and written to DistanceFromBorder; otherwise
   * that column holds -1.
   */
  public boolean FE_DistanceFromBorder = false;
  /**
   * When true, only the SSC threshold of each exclusive pair is used for the restore median;
   * otherwise both SSC and GMM values are collected.
   */
  public boolean FE_Restore_SSC_Only = false;
  /**
   * Interpreter passed to the restore step before it runs.
   */
  public String FE_Python_Path = "/opt/local/Library/Frameworks/Python.framework/Versions/3.8/bin/python3.8";

  /**
   * Runs the full pipeline over every scene found in imtifdir: first pass features, optional
   * restore pass, concatenations, cell typing and Napari export. litemode stops after the first
   * pass, apart from the Napari call, and nbCPU sets the worker count and the threads used by the
   * image helpers.
   */
  public void FeaturesExtraction(String inputdir, String imtifdir, 
   String imsegmdir, String outputdir, boolean autocrop, boolean litemode, 
   int nbCPU) throws Exception
  {
    log.addComment(Copyright);
    log.addComment("Starting features extraction...");

    System.out.println("\n\n\n"+Copyright);
    // These main-thread calculators compute nothing; ComputeFeatures reads only their feature
    // counts and names, so they must be configured exactly like the workers' copies for the column
    // layout to line up.
    basic = new BasicMeasures();
    dzm = new DZMfeatures();
    haralick = new Haralick();
    lbp = new LocalBinaryPattern();
    ps = new PatternSpectrum();
    szm = new SZMfeatures();
    sic = new ShapeIndexesComputer();
    setFeaturesParameters(dzm, haralick, lbp, ps, szm, sic);

    File resfile = new File(outputdir);
    // Creates the output folder, with any missing parents, before any table is written into it.
    if(!resfile.exists()) resfile.mkdirs(); resfile = null; 

    System.out.println("Starting features extraction...");
    System.out.println("Processing '"+imtifdir+"':");
    // Scene names are taken from the image file names, split on "-".
    List<String> scenes = Tools.FindScenes(imtifdir, "-");
    System.out.print(scenes.size()+" scene(s) found: "); ListIO.Display(scenes, " ");
    // With no scene there is nothing to do, so the error is logged and thrown out of the method.
    if(scenes.isEmpty()) 
    {
      System.out.println("\nError - No scene found in '"+imtifdir+"'. Rename your images accordingly.");
      Error e = new Error("No scene found");
      log.addNewError(e, "Cannot find any scene in "+imtifdir);
      throw e;    
    }

    // v1 reads the round/cycle table from the input folder and v2 from the output folder; the list
    // must be filled before the column counts below are derived from it.
    switch(version)
    {
      case v1:
        Tools.LoadRoundsCyclesTableV1(inputdir, rclist);
        break;
      case v2:
        Tools.LoadRoundsCyclesTable(outputdir, rclist, log);
        break;
      default: throw new IllegalArgumentException("Version not supported.");
    }
    // Decides up front whether the cell typing step runs at the end, after Positiveness.csv
    // exists.
    boolean CellTypeGo = celltypes.Test(inputdir, rclist, log);

    // Separate component structure for cells, so nucleus and cell labels of the same scene can be
    // used side by side.
    UnionFindCcl cellccl = new UnionFindCcl();

    // false while FE_WaitForScene names a scene still to come.
    boolean work = FE_WaitForScene.isEmpty();
    if(FE_BiasedFeaturesOnly) nbThreads = 1; else nbThreads = nbCPU;
    // New workers are made only when none exist or the count changed; each one reports idle and
    // sleeps on its lock right after starting.
    if(threads == null || threads.length != nbThreads)
    {
      nbFreeThreads = 0;
      threads = null;
      threads = new ComputeFeaturesThread[nbThreads];
      for(int i=0;i<nbThreads;i++) 
      {
        // The constructor configures each worker's own calculators through setFeaturesParameters,
        // so every worker produces the same column layout.
        threads[i] = new ComputeFeaturesThread(i, log);
        threads[i].start();
      }
      // wait until every worker is idle
      synchronized(this) {while(nbFreeThreads != nbThreads) try {wait();} catch (InterruptedException e) {e.printStackTrace();}}
    }

    // Set as soon as any marker is not in Manual mode; it alone decides, together with litemode,
    // whether the restore pass runs.
    boolean RestoreFound = false;
    String scene = null;
    Iterator<String> iterscenes = scenes.iterator();
    // Each scene sits in its own try, so a failure is logged and the loop moves on to the next
    // scene.
    while(iterscenes.hasNext()) try
    {
      scene = iterscenes.next();
      // Skips scenes until the awaited one is reached; from then on work stays true.
      if(!work) if(scene.equalsIgnoreCase(FE_WaitForScene)) work = true; else continue;

      // DAPI projection of the scene; it sizes the work images and supplies the DAPI crops of the
      // final table.
      BufferedImage imdapi = ImageIO.Read(imsegmdir+"/Scene "+scene+" - ZProjectionDAPI.png"); 
      BufferedImage nuclei = null;
      switch(version)
      {
        case v1: nuclei = ImageIO.Read(imsegmdir+"/Scene "+scene+" - Nuclei Segmentation Basins.tif"); break;
        case v2: nuclei = ImageIO.LoadLabels(imsegmdir+"/Scene "+scene+" - Nuclei Labels"); break;
        default: throw new IllegalArgumentException("Version not supported.");
      }
      // Distances are computed only on request and are indexed by nucleus label.
      float[] distmap = FE_DistanceFromBorder ? Tools.ComputeDistances(nuclei, imsegmdir, scene, nbCPU) : null;
      // Labels and bounding boxes must be ready before the crops are made and before workers read
      // minx/maxx/miny/maxy.
      ccl.ImportLabels(((DataBufferInt) nuclei.getRaster().getDataBuffer()).getData(), nuclei.getWidth(), nuclei.getHeight()); 
      ccl.ComputeBoundingBoxes();
      // nuclabels maps each pixel to its nucleus label and nucsizes each label to its pixel count;
      // index 0 is the background.
      int[] nuclabels = ccl.Labels1D();
      int[] nucsizes = ccl.Sizes();
      // One entry per label plus the background, filled by FindPositive with the positive fraction
      // of each nucleus.
      float[] nucleipos = new float[ccl.ConnectedComponentsNumber()+1];

      BufferedImage cells = null;
      switch(version)
      {
        case v1: cells = ImageIO.Read(imsegmdir+"/Scene "+scene+" - Cell Segmentation Basins.tif"); break;
        case v2: cells = ImageIO.LoadLabels(imsegmdir+"/Scene "+scene+" - Cell Labels"); break;
        default: throw new IllegalArgumentException("Version not supported.");
      }
      // After the import, the raw label values read from the file are copied over the structure's
      // label array, so cellslabels holds the file's own label numbers.
      cellccl.ImportLabels(((DataBufferInt) cells.getRaster().getDataBuffer()).getData(), cells.getWidth(), cells.getHeight());
      System.arraycopy(((DataBufferInt) cells.getRaster().getDataBuffer()).getData(), 0, cellccl.Labels1D(), 0, cellccl.Labels1D().length);
      cellccl.ComputeBoundingBoxes();
      int[] cellslabels = cellccl.Labels1D();
      int[] cellsizes = cellccl.Sizes();
      // Per-cell positive fractions for whole cells, rings (cell minus nucleus) and rims, plus the
      // rim pixel counts used as the rim denominators.
      float[] cellspos = new float[cellccl.ConnectedComponentsNumber()+1];
      float[] ringspos = new float[cellccl.ConnectedComponentsNumber()+1];
      float[] rimpos = new float[cellccl.ConnectedComponentsNumber()+1];
      int[] rimcount = new int[cellccl.ConnectedComponentsNumber()+1];

      // Distance map of the cell label image; FindPositive and the rim crops treat a pixel as rim
      // when its value is at most FE_Rim_Size.
      dmc.ComputeGrayLevel(cells, sem3, true);
      float[] rimdm = dmc.getMontanariMap1D();
      
      // Work images of the DAPI size, refilled by Tools.PrepareImages for each marker that is
      // saved.
      BufferedImage stainingce = ImageNew.Same(imdapi);
      BufferedImage stainingbyte = ImageNew.Same(imdapi, 10);
      BufferedImage stainingrgb = null;
      // For a very large scene the RGB buffer cannot be allocated; it then stays null and every
      // overlay step below is skipped.
      try{stainingrgb = ImageNew.Same(cells, 5);}
      catch(NegativeArraySizeException ex)
      {
        log.addComment("Features extraction: images too big to be converted into RGB format.");
        System.out.print("WARNING - Features extraction: images too big to be converted into RGB format.");
      }

      // Counts the marker columns of the scene table: one per single-compartment entry and four
      // for All or Everything; an unknown type throws and ends this scene.
      int numcol = 0;
      Iterator<CycIF_RoundCycle> iterrc = rclist.iterator();
      while(iterrc.hasNext()) switch(iterrc.next().type)
      {
        case "Nuclei":
        case "Cells":
        case "Rings":
        case "Rims": numcol++; break;
        case "Everything":
        case "All": numcol += 4; break;
        default: throw new Exception("Must not occur.");
      }
      // 8 fixed columns, the marker columns and one DAPI column; columns 0 to 4 are integers,
      // column 7 is the exclusion flag string and the rest are doubles. For entries Nuclei, Cells
      // and All, numcol is 1+1+4=6 and the table has 15 columns, markers in 8 to 13 and DAPI in
      // 14.
      int[] types = new int[8+numcol+1]; Arrays.fill(types, FichierTabule.DOUBLE); Arrays.fill(types,0,5,FichierTabule.INTEGER); types[7] = FichierTabule.STRING; 
      // One row per nucleus label, with row 0 for the background, so a row index equals a nucleus
      // label.
      FichierTabule MeanIntensities = new FichierTabule(ccl.ConnectedComponentsNumber()+1, types, "Intensities");
      String[] names = {"Label", "MinX", "MinY", "MaxX", "MaxY", "CentroidX", "CentroidY", "To Exclude"};
      for(int i=0;i<names.length;i++) MeanIntensities.setColumnName(i, names[i]);
      // Column 0 gets 0,1,2,… so each row is labeled with its own index.
      arrays.ArrayOperations.FillIncreasingly(MeanIntensities.getColumnInt(0));
      // Row 0 is excluded from the start; each marker's excluded rows are OR-ed in below.
      boolean[] toexclude = new boolean[MeanIntensities.Height()]; Arrays.fill(toexclude, false); toexclude[0] = true;
      // From here numcol is the next free marker column, starting right after the fixed columns.
      numcol = 8;

      CycIF_RoundCycle rc = null;
      iterrc = rclist.iterator();
      // Each marker has its own try, so one failing marker is logged and its column stays unfilled
      // while the other markers still run.
      while(iterrc.hasNext()) try
      {
        rc = iterrc.next();
        // Anything other than Manual defers positivity to the restore pass, which is what
        // RestoreFound records.
        boolean Manual = rc.mode.equalsIgnoreCase("Manual");
        RestoreFound |= !Manual;

        BufferedImage staining = Tools.LoadImage(imtifdir, scene, rc.round, rc.cycle);
        BufferedImage nucstaining = null;
        BufferedImage cellstaining = null;
        // Background-subtracted inputs: for cycle c1 the nucleus image is also used for cells, so
        // no SBcells file is needed for it.
        if(FE_SubtractBackground)     
        {        
          File file = new File(imsegmdir+"/Scene "+scene+" - "+rc.marker+" SBnuclei.png");
          if(!file.exists()) throw new Exception("Background subtracted images missing. Rerun segmentation with only background subtraction.");
          nucstaining = ImageIO.Read(file);
          file = new File(imsegmdir+"/Scene "+scene+" - "+rc.marker+" SBcells.png");
          if(!rc.cycle.equalsIgnoreCase("c1"))
          {
            if(!file.exists()) throw new Exception("Background subtracted images missing. Rerun segmentation with only background subtraction.");
            cellstaining = ImageIO.Read(file);
          }
          else cellstaining = nucstaining;          
        }
        else cellstaining = nucstaining = staining;

        // The raw staining PNG is written only when no background-subtracted image is used.
        if(FE_SaveImages)
        {
          if(!FE_SubtractBackground) ImageIO.Write(staining, imsegmdir+"/Scene "+scene+" - "+rc.marker+".png", ImageIO.PNG);
          Tools.PrepareImages(staining, stainingce, stainingbyte, stainingrgb, nbCPU);
        }
        
        // Manual markers get their positive fractions now from their own thresholds; other markers
        // get -1 everywhere, and ComputeFeatures is then passed null so workers write -1 into
        // Overlap.
        if(Manual) FindPositive(nucstaining, cellstaining, nuclabels, nucsizes, cellslabels, cellsizes, rimcount, rimdm, rc.marker, scene, rc.minthreshold, rc.maxthreshold, nucleipos, cellspos, ringspos, rimpos, imsegmdir, nbCPU); 
        else {Arrays.fill(nucleipos, -1); Arrays.fill(cellspos, -1); Arrays.fill(ringspos, -1); Arrays.fill(rimpos, -1);}
      
        // Set for the duration of the compartment computations and reset to 0 once they are done.
        ImageIO.tag = 1;
        // Every case follows the same steps: crop each object, compute its features, write the
        // CSV, copy MeanIntensity (column 10) into the scene table, OR in the excluded rows and
        // draw the overlay for Manual markers.
        switch(rc.type) 
        {
          case "Nuclei": 
            BufferedImage[] nucleilist = Tools.SeparateNucleiCells(ccl, nucstaining, autocrop);
            FichierTabule nucfeatures = ComputeFeatures(ccl, nucleilist, !Manual ? null : nucleipos, distmap, rc, true, nbCPU);
            nucfeatures.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Nuclei.csv", false, ",");
            // Column 10 of a feature table is the raw mean intensity; column 11 is the normalized
            // copy.
            MeanIntensities.setColumn(numcol, nucfeatures.getColumnDouble(10)); 
            MeanIntensities.setColumnName(numcol++, rc.marker+" - Nuclei");
            // A nucleus row ends up flagged in the scene table when it is excluded in any marker
            // table.
            arrays.ArrayArithmetic.Or(toexclude, nucfeatures.getExcluded(), toexclude);
            if(FE_SaveImages && Manual && stainingrgb != null) 
            {
              ImageDrawer.Cells(stainingrgb, nuclabels, nucleipos, Colors.CYAN, Colors.RED); 
              ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Nuclei+.png", ImageIO.PNG); 
            }
            nucleilist = null; nucleilist = null; nucfeatures.Kill(); nucfeatures = null;
            break;

          case "Cells": 
            // Cell tables are indexed by cell label, since the cell component structure sizes
            // them.
            BufferedImage[] cellslist = Tools.SeparateNucleiCells(cellccl, cellstaining, autocrop); 
            FichierTabule cellfeatures = ComputeFeatures(cellccl, cellslist, !Manual ? null : cellspos, distmap, rc, false, nbCPU);
            cellfeatures.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Cells.csv", false, ",");
            MeanIntensities.setColumn(numcol, cellfeatures.getColumnDouble(10)); 
            MeanIntensities.setColumnName(numcol++, rc.marker+" - Cells");
            arrays.ArrayArithmetic.Or(toexclude, cellfeatures.getExcluded(), toexclude);
            if(FE_SaveImages && Manual && stainingrgb != null) 
            {
              ImageDrawer.Cells(stainingrgb, cellslabels, cellspos, Colors.CYAN, Colors.RED); 
              ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Cells+.png", ImageIO.PNG); 
            }
            cellslist = null; cellslist = null; cellfeatures.Kill(); cellfeatures = null;
            break;
         
          case "Rings": 
            // Ring crops use both structures, to remove each nucleus from its cell, but rows
            // follow the cell labels.
            BufferedImage[] cellsminusnucleilist = Tools.SeparateCellsMinusNuclei(ccl, cellccl, cellstaining, autocrop);
            FichierTabule cellminusnucleifeatures = ComputeFeatures(cellccl, cellsminusnucleilist, !Manual ? null : ringspos, distmap, rc, false, nbCPU);
            cellminusnucleifeatures.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rings.csv", false, ",");
            MeanIntensities.setColumn(numcol, cellminusnucleifeatures.getColumnDouble(10)); 
            MeanIntensities.setColumnName(numcol++, rc.marker+" - Rings");
            arrays.ArrayArithmetic.Or(toexclude, cellminusnucleifeatures.getExcluded(), toexclude);
            if(FE_SaveImages && Manual && stainingrgb != null) 
            {
              ImageDrawer.Cells(stainingrgb, cellslabels, ringspos, Colors.CYAN, Colors.RED); 
              ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Rings+.png", ImageIO.PNG); 
            }
            cellsminusnucleilist = null; cellminusnucleifeatures.Kill(); cellminusnucleifeatures = null;
            break;

          case "Rims": 
            // Rim crops keep the pixels within FE_Rim_Size of the cell border, from the cell
            // distance map.
            BufferedImage[] cellsrimlist = Tools.SeparateCellsRim(rimdm, cellccl, cellstaining, FE_Rim_Size, autocrop);
            FichierTabule cellrimfeatures = ComputeFeatures(cellccl, cellsrimlist, !Manual ? null : rimpos, distmap, rc, false, nbCPU);
            cellrimfeatures.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rims.csv", false, ",");
            MeanIntensities.setColumn(numcol, cellrimfeatures.getColumnDouble(10)); 
            MeanIntensities.setColumnName(numcol++, rc.marker+" - Rims");
            arrays.ArrayArithmetic.Or(toexclude, cellrimfeatures.getExcluded(), toexclude);
            if(FE_SaveImages && Manual && stainingrgb != null) 
            {
              ImageDrawer.Cells(stainingrgb, cellslabels, rimpos, Colors.CYAN, Colors.RED); 
              ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Rims+.png", ImageIO.PNG); 
            }
            cellsrimlist = null; cellsrimlist = null; cellrimfeatures.Kill(); cellrimfeatures = null;
            break;
          // Writes the four compartments in the order Nuclei, Cells, Rings, Rims, each adding one
          // column to the scene table in that order.
          case "All":
          case "Everything":
            BufferedImage[] nuclist = Tools.SeparateNucleiCells(ccl, nucstaining, autocrop);
            FichierTabule nucleifeatures = ComputeFeatures(ccl, nuclist, !Manual ? null : nucleipos, distmap, rc, true, nbCPU);
            nucleifeatures.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Nuclei.csv", false, ",");
            MeanIntensities.setColumn(numcol, nucleifeatures.getColumnDouble(10)); 
            MeanIntensities.setColumnName(numcol++, rc.marker+" - Nuclei");
            arrays.ArrayArithmetic.Or(toexclude, nucleifeatures.getExcluded(), toexclude);
            if(FE_SaveImages && Manual && stainingrgb != null) 
            {
              ImageDrawer.Cells(stainingrgb, nuclabels, nucleipos, Colors.CYAN, Colors.RED); 
              ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Nuclei+.png", ImageIO.PNG); 
            }
            nuclist = null; nucleifeatures.Kill(); nucleifeatures = null;
            BufferedImage[] celllist = Tools.SeparateNucleiCells(cellccl, cellstaining, autocrop);
            FichierTabule cellsfeatures = ComputeFeatures(cellccl, celllist, !Manual ? null : cellspos, distmap, rc, false, nbCPU);
            cellsfeatures.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Cells.csv", false, ",");
            MeanIntensities.setColumn(numcol, cellsfeatures.getColumnDouble(10)); 
            MeanIntensities.setColumnName(numcol++, rc.marker+" - Cells");
            arrays.ArrayArithmetic.Or(toexclude, cellsfeatures.getExcluded(), toexclude);
            if(FE_SaveImages && Manual && stainingrgb != null) 
            {
              ImageDrawer.Cells(stainingrgb, cellslabels, cellspos, Colors.CYAN, Colors.RED); 
              ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Cells+.png", ImageIO.PNG); 
            }
            cellslist = null; cellslist = null; cellsfeatures.Kill(); cellsfeatures = null;
            BufferedImage[] cellsminusnuclist = Tools.SeparateCellsMinusNuclei(ccl, cellccl, cellstaining, autocrop);
            FichierTabule cellminusnucfeatures = ComputeFeatures(cellccl, cellsminusnuclist, !Manual ? null : ringspos, distmap, rc, false, nbCPU);
            cellminusnucfeatures.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rings.csv", false, ",");
            MeanIntensities.setColumn(numcol, cellminusnucfeatures.getColumnDouble(10)); 
            MeanIntensities.setColumnName(numcol++, rc.marker+" - Rings");
            arrays.ArrayArithmetic.Or(toexclude, cellminusnucfeatures.getExcluded(), toexclude);
            if(FE_SaveImages && Manual && stainingrgb != null) 
            {
              ImageDrawer.Cells(stainingrgb, cellslabels, ringspos, Colors.CYAN, Colors.RED); 
              ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Rings+.png", ImageIO.PNG); 
            }
            cellsminusnuclist = null; cellminusnucfeatures.Kill(); cellminusnucfeatures = null;
            BufferedImage[] cellrimlist = Tools.SeparateCellsRim(rimdm, cellccl, cellstaining, FE_Rim_Size, autocrop);
            FichierTabule cellrimfeats = ComputeFeatures(cellccl, cellrimlist, !Manual ? null : rimpos, distmap, rc, false, nbCPU);
            cellrimfeats.setSeparator(","); cellrimfeats.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rims.csv", false);
            MeanIntensities.setColumn(numcol, cellrimfeats.getColumnDouble(10)); 
            MeanIntensities.setColumnName(numcol++, rc.marker+" - Rims");
            arrays.ArrayArithmetic.Or(toexclude, cellrimfeats.getExcluded(), toexclude);
            if(FE_SaveImages && Manual && stainingrgb != null) 
            {
              ImageDrawer.Cells(stainingrgb, cellslabels, rimpos, Colors.CYAN, Colors.RED); 
              ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Rims+.png", ImageIO.PNG); 
            }
            cellrimlist = null; cellrimfeats.Kill(); cellrimfeats = null;
            break;
          default: throw new Error("Unknown type '"+rc.type+"'. Must not occur, you moron!!!");
        }
        ImageIO.tag = 0;
        cellstaining = null; nucstaining = null; staining = null; rc = null; 
      } 
      catch (Exception ex) {ex.printStackTrace(); log.addNewException(ex, "Cannot extract features for marker "+rc.marker+" "+rc.round+" "+rc.cycle);}
      catch (Error e) {e.printStackTrace(); log.addNewError(e, "Cannot extract features for marker "+rc.marker+" "+rc.round+" "+rc.cycle);}
    
      // The DAPI table gets an overlap of 1 for every nucleus.
      Arrays.fill(nucleipos, 1);
      BufferedImage[] nucleilist = null;
      // The background-subtracted DAPI projection is required when FE_SubtractBackground is set;
      // without it the scene is abandoned.
      if(FE_SubtractBackground)
      {
        File file = new File(imsegmdir+"/Scene "+scene+" - ZProjectionDAPI SB.png");
        if(!file.exists()) throw new Exception("Background subtracted images missing. Rerun segmentation with only background subtraction.");
        BufferedImage imwth = ImageIO.Read(file);
        nucleilist = Tools.SeparateNucleiCells(ccl, imwth, autocrop);
        imwth = null; file = null;
      }
      else nucleilist = Tools.SeparateNucleiCells(ccl, imdapi, autocrop);
      // The first round/cycle entry supplies the thresholds and mode the workers need for this
      // DAPI table.
      FichierTabule nucfeatures = ComputeFeatures(ccl, nucleilist, nucleipos, distmap, rclist.get(0), true, nbCPU);
      // Whatever the workers decided, every DAPI row is marked "+" with overlap 1; the exclusions
      // were already taken by ComputeFeatures before this overwrite, so they still hold.
      Arrays.fill(nucfeatures.getColumnString(7),"+"); Arrays.fill(nucfeatures.getColumnDouble(8),1);
      nucfeatures.setSeparator(","); nucfeatures.Write(outputdir+"/Scene "+scene+" - DAPI.csv", false);
      MeanIntensities.setColumn(numcol, nucfeatures.getColumnDouble(10)); 
      MeanIntensities.setColumnName(numcol++, "Dapi"); 
      // Bounding boxes (1 to 4) and centroids (5 and 6) of the scene table come from the DAPI
      // table, which uses the same nucleus labels.
      for(int i=1;i<5;i++) MeanIntensities.setColumn(i, nucfeatures.getColumnInt(i));
      for(int i=5;i<7;i++) MeanIntensities.setColumn(i, nucfeatures.getColumnDouble(i));
      arrays.ArrayArithmetic.Or(toexclude, nucfeatures.getExcluded(), toexclude);
      nucleilist = null; nucfeatures.Kill(); nucfeatures = null;

      // "x" marks an excluded nucleus and "o" a kept one.
      for(int i=0;i<toexclude.length;i++) if(toexclude[i]) MeanIntensities.setValue(i, 7, "x"); else MeanIntensities.setValue(i, 7, "o");
      MeanIntensities.setValue(0, 7, Copyright);
      MeanIntensities.Write(outputdir+"/Scene "+scene+" - Mean Intensities.csv", false, ",");

      // Drops the large per-scene images before the next scene is loaded.
      stainingrgb = null; stainingbyte = null; cells = null; nuclei = null; imdapi = null; distmap = null;      
    } 
    catch (Exception ex) {ex.printStackTrace(); log.addNewException(ex, "Cannot extract features from scene "+scene);}
    catch (Error e) {e.printStackTrace(); log.addNewError(e, "Cannot extract features from scene "+scene);}
    
    // The workers are only used by the first pass; once killed they let the JVM end.
    for(ComputeFeaturesThread thread : threads) thread.Kill();
    // A later call starts new workers, since the array is set to null.
    threads = null;
    System.out.println("Features extraction: 1st pass done.\n");
    log.addComment("Features extraction: 1st pass done.\n");
    // Frees the allocator pools between the two passes.
    allocator.ClearAll(true);
    
    // The restore pass runs only outside lite mode and only if some marker was not Manual; if the
    // restore step reports failure the method returns, and the concatenation, cell typing and
    // Napari steps do not run.
    if(!litemode && RestoreFound)
    {
      restore.Python_Path = FE_Python_Path;
      if(!restore.Restore(scenes, rclist, outputdir, log)) return;
      iterscenes = scenes.iterator();
      while(iterscenes.hasNext())
      {
        scene = iterscenes.next();
        // Restore thresholds table of this scene, with its SSC and GMM columns looked up by name.
        FichierTabule thresholds = new FichierTabule(outputdir+"/Scene "+scene+" - Restore Thresholds.csv", true, ",");
        int colssc = thresholds.ColumnNumber("SSC"); 
        int colgmm = thresholds.ColumnNumber("GMM"); 
        
        // The scene's label structures and distance map are rebuilt here exactly as in the first
        // pass, since the first-pass ones were replaced by later scenes.
        BufferedImage imdapi = ImageIO.Read(imsegmdir+"/Scene "+scene+" - ZProjectionDAPI.png"); 
        BufferedImage nuclei = ImageIO.LoadLabels(imsegmdir+"/Scene "+scene+" - Nuclei Labels");
        ccl.ImportLabels(((DataBufferInt) nuclei.getRaster().getDataBuffer()).getData(), nuclei.getWidth(), nuclei.getHeight()); 
        ccl.ComputeBoundingBoxes();
        int[] nuclabels = ccl.Labels1D();
        int[] nucsizes = ccl.Sizes();
        float[] nucleipos = new float[ccl.ConnectedComponentsNumber()+1];

        BufferedImage cells = ImageIO.LoadLabels(imsegmdir+"/Scene "+scene+" - Cell Labels");
        cellccl.ImportLabels(((DataBufferInt) cells.getRaster().getDataBuffer()).getData(), cells.getWidth(), cells.getHeight());
        System.arraycopy(((DataBufferInt) cells.getRaster().getDataBuffer()).getData(), 0, cellccl.Labels1D(), 0, cellccl.Labels1D().length);
        cellccl.ComputeBoundingBoxes();
        int[] cellslabels = cellccl.Labels1D();
        int[] cellsizes = cellccl.Sizes();
        float[] cellspos = new float[cellccl.ConnectedComponentsNumber()+1];
        float[] ringspos = new float[cellccl.ConnectedComponentsNumber()+1];
        float[] rimspos = new float[cellccl.ConnectedComponentsNumber()+1];
        int[] rimcount = new int[cellccl.ConnectedComponentsNumber()+1];
    
        dmc.ComputeGrayLevel(cells, sem3, true);
        float[] rimdm = dmc.getMontanariMap1D();

        BufferedImage stainingrgb = null;
        try{stainingrgb = ImageNew.Same(cells, 5);}
        catch(NegativeArraySizeException ex)
        {
          log.addComment("Features extraction: images too big to be converted into RGB format.");
          System.out.print("WARNING - Features extraction: images too big to be converted into RGB format.");
        }
        BufferedImage stainingbyte = ImageNew.Same(imdapi, 10);
        BufferedImage stainingce = ImageNew.Same(imdapi);

        Iterator<CycIF_RoundCycle> iterrc = rclist.iterator();
        while(iterrc.hasNext())
        {
          // Manual markers already got their final values in the first pass.
          CycIF_RoundCycle rc = iterrc.next(); if(rc.mode.equalsIgnoreCase("Manual")) continue; 
          // Key matched against the Marker1 column of the thresholds table.
          String marker = rc.marker+" - "+rc.restoretype; 
          // One value per exclusive partner with SSC only, two per partner otherwise; an empty
          // partner list gives an empty array, which the switch below rejects.
          double[] values = new double[rc.exclusive.size()*(FE_Restore_SSC_Only ? 1 : 2)];
          int nb = 0;
          Iterator<String> iterex = rc.exclusive.iterator();
          while(iterex.hasNext())
          {
            String exc = iterex.next();
            // Partner names use "/" where the table's Marker2 column uses " - ".
            String target = exc.replace("/", " - ");
            thresholds.SelectWhere("Scene", FichierTabule.Equal, "Scene "+scene);
            thresholds.SelectFromSelectionWhere("Marker1", FichierTabule.Equal, marker);
            thresholds.SelectFromSelectionWhere("Marker2", FichierTabule.Equal, target);
            // Exactly one row must match scene, marker and partner; there is no try in this pass,
            // so this exception ends the whole method.
            if(thresholds.nbSelected() != 1) throw new Exception(thresholds.nbSelected()+" selected row instead of 1 for Scene "+scene+", "+marker+" vs "+target);
            values[nb++] = thresholds.getValueDouble(thresholds.FirstSelected(), colssc);
            if(!FE_Restore_SSC_Only) values[nb++] = thresholds.getValueDouble(thresholds.FirstSelected(), colgmm);
          }
          // median of the collected thresholds
          Arrays.sort(values); 
          // For sorted values {2, 5, 9, 11} the middle index is 2 and the length is even, so the
          // threshold is (5+9)/2 = 7; for {2, 5, 9} it is 5.
          double threshold = 0;
          switch(values.length)
          {
            case 0: throw new Exception("Must not occur!");
            case 1: threshold = values[0]; break;
            case 2: threshold = (values[0] + values[1]) / 2; break;
            default: int median = values.length >> 1; if(values.length % 2 == 1) threshold = values[median]; else threshold = (values[median-1] + values[median]) / 2; break;
          }
          System.out.println("Restore - Scene "+scene+", Marker "+rc.marker+" "+Arrays.toString(values)+" => Threshold="+threshold); 
          log.addComment("Restore - Scene "+scene+", marker "+rc.marker+" "+Arrays.toString(values)+" => Threshold="+threshold); 

          // This staining is used only to refill the work images for the overlays and is dropped
          // right after.
          BufferedImage staining = Tools.LoadImage(imtifdir, scene, rc.round, rc.cycle);
          Tools.PrepareImages(staining, stainingce, stainingbyte, stainingrgb, nbCPU); staining = null;
          
          BufferedImage nucstaining = null;
          BufferedImage cellstaining = null;
          if(FE_SubtractBackground)
          {        
            nucstaining = ImageIO.Read(imsegmdir+"/Scene "+scene+" - "+rc.marker+" SBnuclei.png");
            cellstaining = rc.cycle.equalsIgnoreCase("c1") ? nucstaining : ImageIO.Read(imsegmdir+"/Scene "+scene+" - "+rc.marker+" SBcells.png");
          }
          else nucstaining = cellstaining = Tools.LoadImage(imtifdir, scene, rc.round, rc.cycle);
          // The threshold is rounded to the nearest integer, e.g. 7.5 gives 8, and the marker's
          // own upper bound is kept.
          FindPositive(nucstaining, cellstaining, nuclabels, nucsizes, cellslabels, cellsizes, rimcount, rimdm, rc.marker, scene, (int) (threshold + 0.5), rc.maxthreshold, nucleipos, cellspos, ringspos, rimspos, imsegmdir, nbCPU);
          
          // Each case reads the first-pass CSV back, puts the new positive fractions into Overlap
          // (column 8), lets UpdateFeatures decide the Positive flag and rewrites the same file.
          FichierTabule features = null;
          switch(rc.type)
          {
            case "Nuclei": 
              features = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Nuclei.csv", true, ",");
              features.setColumn(8, nucleipos);
              UpdateFeatures(features, threshold, rc);
              features.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Nuclei.csv", false, ",");
              if(FE_SaveImages && stainingrgb != null) 
              { 
                // The overlay is drawn from the Positive strings just updated, not from the
                // fractions.
                ImageDrawer.Cells(stainingrgb, nuclabels, features.getColumnString("Positive"), Colors.CYAN, Colors.RED); 
                ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Nuclei+.png", ImageIO.PNG); 
              }
              features.Kill(); 
              break;
            case "Cells": 
              features = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Cells.csv", true, ",");
              features.setColumn(8, cellspos);
              UpdateFeatures(features, threshold, rc);
              features.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Cells.csv", false, ",");
              if(FE_SaveImages && stainingrgb != null) 
              { 
                ImageDrawer.Cells(stainingrgb, cellslabels, features.getColumnString("Positive"), Colors.CYAN, Colors.RED); 
                ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Cells+.png", ImageIO.PNG); 
              }
              features.Kill(); break;
            case "Rings": 
              features = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rings.csv", true, ",");
              features.setColumn(8, ringspos);
              UpdateFeatures(features, threshold, rc);
              features.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rings.csv", false, ",");
              if(FE_SaveImages && stainingrgb != null) 
              { 
                ImageDrawer.Cells(stainingrgb, cellslabels, features.getColumnString("Positive"), Colors.CYAN, Colors.RED); 
                ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Rings+.png", ImageIO.PNG); 
              }
              features.Kill(); break;
            case "Rims": 
              features = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rims.csv", true, ",");
              features.setColumn(8, rimspos);
              UpdateFeatures(features, threshold, rc);
              features.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rims.csv", false, ",");
              if(FE_SaveImages && stainingrgb != null) 
              { 
                ImageDrawer.Cells(stainingrgb, cellslabels, features.getColumnString("Positive"), Colors.CYAN, Colors.RED); 
                ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Rims+.png", ImageIO.PNG); 
              }
              features.Kill(); break;
            case "Everything":
            case "All": 
              // Same steps as the single-compartment cases, for Nuclei, Cells, Rings and Rims in
              // turn.
              features = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Nuclei.csv", true, ",");
              features.setColumn(8, nucleipos);
              UpdateFeatures(features, threshold, rc);
              features.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Nuclei.csv", false, ",");
              if(FE_SaveImages && stainingrgb != null) 
              { 
                ImageDrawer.Cells(stainingrgb, nuclabels, features.getColumnString("Positive"), Colors.CYAN, Colors.RED); 
                ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Nuclei+.png", ImageIO.PNG); 
              }
              features.Kill(); 
              features = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Cells.csv", true, ",");
              features.setColumn(8, cellspos);
              UpdateFeatures(features, threshold, rc);
              features.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Cells.csv", false, ",");
              if(FE_SaveImages && stainingrgb != null) 
              { 
                ImageDrawer.Cells(stainingrgb, cellslabels, features.getColumnString("Positive"), Colors.CYAN, Colors.RED); 
                ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Cells+.png", ImageIO.PNG); 
              }
              features.Kill(); 
              features = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rings.csv", true, ",");
              features.setColumn(8, ringspos);
              UpdateFeatures(features, threshold, rc);
              features.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rings.csv", false, ",");
              if(FE_SaveImages && stainingrgb != null) 
              { 
                ImageDrawer.Cells(stainingrgb, cellslabels, features.getColumnString("Positive"), Colors.CYAN, Colors.RED); 
                ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Rings+.png", ImageIO.PNG); 
              }
              features.Kill(); 
              features = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rims.csv", true, ",");
              features.setColumn(8, rimspos);
              UpdateFeatures(features, threshold, rc);
              features.Write(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rims.csv", false, ",");
              if(FE_SaveImages && stainingrgb != null) 
              { 
                ImageDrawer.Cells(stainingrgb, cellslabels, features.getColumnString("Positive"), Colors.CYAN, Colors.RED); 
                ImageIO.Write(stainingrgb, imsegmdir+"/Scene "+scene+" - Visual Check/Scene "+scene+" - "+rc.marker+" Rims+.png", ImageIO.PNG); 
              }
              features.Kill(); 
              break;
            default: throw new Exception("Must not occur.");
          }
          features = null;
        }
      }
      
      System.out.println("Features extraction: 2nd pass (Restore updates) done.\n");
      log.addComment("Features extraction: 2nd pass (Restore updates) done.\n");
    }
    // Reads the per-marker CSVs as they stand after both passes, so it has to come after the
    // restore pass.
    if(!litemode) Concatenations(scenes, outputdir);
    
    // Cell typing reads the Positiveness.csv that Concatenations just wrote for each scene.
    if(!litemode && CellTypeGo)
    {
      iterscenes = scenes.iterator();
      while(iterscenes.hasNext())
      {
        scene = iterscenes.next();
        FichierTabule table1 = new FichierTabule(outputdir+"/Scene "+scene+" - Positiveness.csv", true, ",");
        celltypes.Build(inputdir, rclist, table1, outputdir, log);
        FichierTabule expres = celltypes.Run(log);
        expres.Write(outputdir+"/Scene "+scene+" - Cell Types.csv", false, ",");
      }
    }

    if(!litemode) {System.out.println("Features extraction done.\n"+Copyright+"\n"); log.addComment("Features extraction done.\n"+Copyright);}
    else {System.out.println("Preliminary/Temporary features extraction done.\n"+Copyright+"\n"); log.addComment("Preliminary/Temporary features extraction done.\n"+Copyright);}
    
    // Runs in lite mode too, but then without saved images.
    napari.Napari(scenes, rclist, FE_SubtractBackground, litemode ? false : FE_SaveImages, imsegmdir, log);
  }

  /**
   * Fills the four fraction arrays with, for each nucleus, cell, ring and rim, the share of its
   * pixels whose staining passes the threshold window. The nucleus mask comes from nucstaining and
   * the cell, ring and rim masks from cellstaining; index 0 stands for the background, and the
   * arrays are overwritten, not added to.
   */
  private void FindPositive(BufferedImage nucstaining, BufferedImage cellstaining, int[] nuclabels, int[] nucsizes, int[] cellslabels, int[] cellsizes, int[] rimcount, float[] rimdm, String marker, String scene, int minthreshold, int maxthreshold, float[] nucleipos, float[] cellspos, float[] ringspos, float[] rimpos, String imsegmdir, int nbCPU) throws IOException
  {
    // Binary mask of pixels at or above the lower threshold, then restricted with ImageComparator
    // using the staining <= maxthreshold test.
    BufferedImage postain = binary.Filter(nucstaining, minthreshold, nbCPU);
    ImageComparator.Compare(nucstaining, "<=", maxthreshold, postain, 0, postain);
    short[] sbpos = ((DataBufferUShort)postain.getRaster().getDataBuffer()).getData();
    if(FE_SaveImages) ImageIO.Write(ImageConverter.UShortGrayToBinary(postain), imsegmdir+"/Scene "+scene+" - "+marker+"+ Area Nuclei.png", ImageIO.PNG);
    Arrays.fill(nucleipos, 0f);
    // Counts positive pixels per nucleus label, then divides by the nucleus size: 50 positive
    // pixels in a 200-pixel nucleus give 0.25.
    for(int i=0;i<sbpos.length;i++) if(sbpos[i] != 0) nucleipos[nuclabels[i]]++;
    for(int i=0;i<nucleipos.length;i++) nucleipos[i] /= nucsizes[i];

    // The same mask is rebuilt from the cell staining, and every cell-side measure below uses this
    // second mask.
    postain = binary.Filter(cellstaining, minthreshold, nbCPU);
    ImageComparator.Compare(cellstaining, "<=", maxthreshold, postain, 0, postain);
    sbpos = ((DataBufferUShort)postain.getRaster().getDataBuffer()).getData();
    if(FE_SaveImages) ImageIO.Write(ImageConverter.UShortGrayToBinary(postain), imsegmdir+"/Scene "+scene+" - "+marker+"+ Area Cells.png", ImageIO.PNG);
    Arrays.fill(cellspos, 0f);
    for(int i=0;i<sbpos.length;i++) if(sbpos[i] != 0) cellspos[cellslabels[i]]++;
    for(int i=0;i<cellspos.length;i++) cellspos[i] /= cellsizes[i];

    Arrays.fill(ringspos, 0f);
    // A ring pixel is a positive pixel inside a cell whose nucleus label differs from the cell
    // label, which relies on a nucleus and its cell sharing the same label number.
    for(int i=0;i<sbpos.length;i++) if(sbpos[i] != 0 && cellslabels[i] != 0 && cellslabels[i] != nuclabels[i]) ringspos[cellslabels[i]]++;
    // Ring area is cell size minus nucleus size: 60 ring pixels in a 500-pixel cell with a
    // 200-pixel nucleus give 60/300 = 0.2; a cell no larger than its nucleus count gives 0.
    for(int i=0;i<cellspos.length;i++) if(cellsizes[i]-nucsizes[i] == 0) ringspos[i] = 0; else ringspos[i] /= (cellsizes[i]-nucsizes[i]);

    Arrays.fill(rimpos, 0f); Arrays.fill(rimcount, 0);
    // Rim pixels are those of a cell within FE_Rim_Size on the distance map; rimcount holds the
    // rim area and rimpos the positive part of it.
    for(int i=0;i<sbpos.length;i++) if(cellslabels[i] != 0 && rimdm[i] <= FE_Rim_Size)
    {rimcount[cellslabels[i]]++; if(sbpos[i] != 0) rimpos[cellslabels[i]]++;}
    // Cells with no rim pixel get 0 rather than a division by zero.
    for(int i=0;i<rimpos.length;i++) if(rimcount[i] == 0) rimpos[i] = 0; else rimpos[i] /= rimcount[i];

    postain = null;
  }

  
  /**
   * Sets the Positive flag of rows the first pass left as "RestoreToCome", using the restore
   * threshold, then divides NormalizedMeanIntensity by the smallest mean among those new "+" rows.
   * Rows already flagged (e.g. "?" or "x") keep their flag, and row 0 is skipped.
   */
  private void UpdateFeatures(FichierTabule features, double threshold, CycIF_RoundCycle rc)
  {
    int colpos = features.ColumnNumber("Positive");
    int colmean = features.ColumnNumber("MeanIntensity");
    int coloverlap = features.ColumnNumber("Overlap");
    double min = Double.MAX_VALUE;
    // With max 4000 and threshold 120: a mean of 4500 gives "x", 150 gives "+", 80 with overlap
    // 0.6 gives "+", and 80 with overlap 0.2 gives "-".
    for(int row=1;row<features.Height();row++) if(features.getValueString(row, colpos).equals("RestoreToCome")) 
    {
      double mean = features.getValueDouble(row, colmean);
      if(rc.maxthreshold <= mean) features.setValue(row, colpos, "x");
      else if(0.5 <= features.getValueDouble(row, coloverlap) || threshold <= mean) 
      {features.setValue(row, colpos, "+"); if(mean < min) min = mean;}
      else features.setValue(row, colpos, "-");
    } 
    // In the first pass this column holds the raw mean for non-Manual markers, since
    // ComputeFeatures normalizes only Manual ones, so it is normalized here: with a minimum of
    // 150, a mean of 300 becomes 2.0.
    double[] column = features.getColumnDouble("NormalizedMeanIntensity");
    // Only rows that were "RestoreToCome" set min. If none became "+", the threshold is used instead.
    if(min == Double.MAX_VALUE) min = threshold;
    arrays.ArrayArithmetic.Divide(column, min, column);
  }


  
  /**
   * Gives every set of calculators the same settings, 64 gray levels through LinearGLR(64) for the
   * matrix features, so the main-thread counts and names match what each worker computes. Elements
   * are cloned so no two calculators share one, and the listed shape index slots (3, 5, 10, 13 to
   * 19, 22, 24, 25) are cleared in each computer.
   */
  private synchronized void setFeaturesParameters(DZMfeatures dzm, Haralick haralick, LocalBinaryPattern lbp, PatternSpectrum ps, SZMfeatures szm, ShapeIndexesComputer sic)
  {
    dzm.Parameters(64, 1, sem3.Clone(), false, false, new LinearGLR(64), 0, true);
    haralick.Parameters(new LinearGLR(64), 64, 0);
    lbp.Parameters(selbp8.Clone(), LocalBinaryPattern.UNIFORM2, 0);
    ps.Parameters(1, 7, 2, 0, -2);
    szm.Parameters(64, 1, new LinearGLR(64), 0, true);
    sic.Indexes[3] = null; sic.Indexes[5] = null; sic.Indexes[10] = null; Arrays.fill(sic.Indexes, 13, 20, null); sic.Indexes[22] = null; sic.Indexes[24] = null; sic.Indexes[25] = null;
  }

  /**
   * Main-thread calculators, recreated on each FeaturesExtraction call; ComputeFeatures uses them
   * only for column counts and names, while workers compute with their own copies.
   */
  private BasicMeasures basic = null;
  private DZMfeatures dzm = null;
  private Haralick haralick = null;
  private LocalBinaryPattern lbp = null;
  private PatternSpectrum ps = null;
  private SZMfeatures szm = null;
  private ShapeIndexesComputer sic = null;
  
  /**
   * Builds one feature table for the given crops, one row per label of ccl with row 0 for the
   * background, and lets the workers fill it in parallel. overlap may be null (workers then write
   * -1), and rows flagged "?" or "x" are excluded before return; the workers must be idle and
   * waiting when this is called.
   */
  private FichierTabule ComputeFeatures(UnionFindCcl ccl, BufferedImage[] images, float[] overlap, float[] distmap, CycIF_RoundCycle rc, boolean nuclei, int nbCPU) throws java.io.IOException
  {
    int nbPS = ps.Features().length;
    int nbLBP = lbp.Features().length;
    int nbHaralick = haralick.Features().length;
    int nbSZM = szm.Features().length;
    int nbDZM = dzm.Features().length;
    int nbSI = sic.Features().length;
  
    // 27 fixed columns, plus the texture blocks unless only basic features are wanted, plus for
    // nuclei the shape indexes and three axis columns (orientation, main axis and secondary axis).
    int[] types = new int[27+(FE_BiasedFeaturesOnly ? 0 : nbPS+nbLBP+nbHaralick+nbSZM+nbDZM+(nuclei ? nbSI+3 : 0))];
    // Surface (9) and the rank and distance columns (15 to 26) are integers, Positive (7) is a
    // string, the rest after column 4 are doubles.
    Arrays.fill(types, FichierTabule.DOUBLE); Arrays.fill(types,0,5,FichierTabule.INTEGER); types[7] = FichierTabule.STRING; types[9] = FichierTabule.INTEGER; Arrays.fill(types, 15, 27, FichierTabule.INTEGER); //2 for string,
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
    features.setColumnName(26, "DistanceFromBorder");
    // Every row starts as "x", so a row whose crop is null, and which workers skip, stays
    // excluded.
    features.Fill(7, "x");
    
    if(!FE_BiasedFeaturesOnly)
    {
      // Blocks are named in the order PS, LBP, Haralick, SZM, DZM, then shape indexes; the workers
      // write their values in this same order.
      int pos = 27; 
      String[] names = ps.FeaturesNames();
      for(int i=0;i<nbPS;i++) features.setColumnName(pos+i, names[i]);
      pos += nbPS; names = lbp.FeaturesNames(); 
      for(int i=0;i<nbLBP;i++) features.setColumnName(pos+i, names[i]);
      pos += nbLBP; names = haralick.FeaturesNames();
      for(int i=0;i<nbHaralick;i++) features.setColumnName(pos+i, names[i]);
      pos += nbHaralick; names = szm.FeaturesNames(); 
      for(int i=0;i<nbSZM;i++) features.setColumnName(pos+i, names[i]);
      pos += nbSZM; names = dzm.FeaturesNames(); 
      for(int i=0;i<nbDZM;i++) features.setColumnName(pos+i, names[i]);
      if(nuclei)
      {
        pos += nbDZM; names = sic.FeaturesNames(); 
        for(int i=0;i<nbSI;i++) features.setColumnName(pos+i, names[i]);
        features.setColumnName(pos+nbSI, "Orientation"); 
        features.setColumnName(pos+nbSI+1, "Main Axis"); 
        features.setColumnName(pos+nbSI+2, "Secondary Axis"); 
      }
    }

    features.setValue(0,7,Copyright);
    
    // split the rows among the workers, the last one takes the remainder
    int step = (features.Height()-1) / nbThreads;
    // The counter is reset before any worker is woken, so the wait below ends only when each
    // worker of this batch has reported back.
    nbFreeThreads = 0; int t = 0;
    for(t=0;t<nbThreads-1;)
    {
      threads[t].Parameters(features, images, t*step, (t+1)*step, overlap, ccl, distmap, rc, nuclei);        
      // Each worker is already waiting on its lock, so this notify cannot be lost; Parameters was
      // set before the lock was taken, and the worker sees those values when it wakes.
      synchronized(threads[t].lock) {threads[t].lock.notify(); t++;}      
    }
    threads[t].Parameters(features, images, t*step, features.Height(), overlap, ccl, distmap, rc, nuclei);        
    synchronized(threads[t].lock) {threads[t].lock.notify();}      
    // Blocks until all workers are idle again, so the table is complete when the code below reads
    // it.
    synchronized(this) {while(nbFreeThreads != nbThreads) try {wait();} catch (InterruptedException e) {e.printStackTrace();}}
    
    // Manual markers are normalized now by the smallest mean among their "+" rows: with "+" means
    // 80 and 120, the 120 row gets 1.5. If no row is "+", minmean stays at Double.MAX_VALUE, which
    // is above 65536, so minthreshold is used instead.
    if(rc.mode.equals("Manual"))
    {
      double[] means = features.getColumnDouble(11);
      double minmean = Double.MAX_VALUE;
      for(int i=1;i<means.length;i++) if(features.getValueString(i, 7).equals("+") && means[i] < minmean) minmean = means[i];
      if(65536 < minmean) minmean = rc.minthreshold;
      arrays.ArrayArithmetic.Divide(means, minmean, means);
    }
    // Rows flagged "?" (black or too small) or "x" are selected and excluded; callers OR
    // getExcluded() into the scene's exclusion flags.
    features.SelectWhere(7,FichierTabule.Equal,"?");
    features.ExtendSelectionWhere(7, FichierTabule.Equal, "x");
    features.ExcludeSelected();
    return features;
  }
  
  /**
   * For each scene, copies the Positive column (7) and the NormalizedMeanIntensity column (11) of
   * every per-marker CSV into two scene tables, Positiveness and Normalized Mean Intensities. The
   * first marker table read serves as the template for both, and the flags, bounding boxes and
   * centroids then come from the scene's Mean Intensities.csv.
   */
  private void Concatenations(List<String> scenes, String outputdir) throws Exception
  {
    Iterator<String> scenesiter = scenes.iterator();
    while(scenesiter.hasNext())
    {    
      String scene = scenesiter.next();

      // 8 fixed columns plus one per compartment, four for All or Everything; unlike the first
      // pass, no DAPI column is counted.
      int nbColumns = 8;
      Iterator<CycIF_RoundCycle> rciter = rclist.iterator(); 
      while(rciter.hasNext()) switch(rciter.next().type)
      {
        case "Nuclei":
        case "Cells":
        case "Rims":
        case "Rings": nbColumns++; break;
        case "Everything":
        case "All": nbColumns += 4; break;
        default: throw new IllegalStateException("How the F*** is this happening???");
      }
      FichierTabule normint = null;
      FichierTabule positiveness = null;
      int column = 8;
      
      CycIF_RoundCycle rc = null;
      rciter = rclist.iterator(); 
      // A marker that fails to load is logged and its column is left unfilled; the continue
      // statements go straight to the next marker.
      while(rciter.hasNext()) try
      {
        rc = rciter.next();
        switch(rc.type)
        {
          case "Nuclei": 
            {
              FichierTabule marker = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Nuclei.csv", true, ",");
              if(positiveness == null) 
              {
                // Both scene tables are built once, from the first marker table that loads, with
                // the column count computed above.
                normint = Tools.CreateFeaturesFile(marker, nbColumns, 1);
                positiveness = Tools.CreateFeaturesFile(marker, nbColumns, 2);
              }
              positiveness.setColumnName(column, rc.marker+" - Nuclei");
              positiveness.setColumn(column, marker.getColumnString(7)); positiveness.setValue(0, column, "");
              normint.setColumnName(column, rc.marker+" - Nuclei");
              normint.setColumn(column++, marker.getColumnDouble(11));
              marker.Kill(); marker = null;
            } continue;

          case "Cells": 
            {
              FichierTabule marker = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Cells.csv", true, ",");
              if(positiveness == null) 
              {
                normint = Tools.CreateFeaturesFile(marker, nbColumns, 1);
                positiveness = Tools.CreateFeaturesFile(marker, nbColumns, 2);
              }
              positiveness.setColumnName(column, rc.marker+" - Cells");
              positiveness.setColumn(column, marker.getColumnString(7)); positiveness.setValue(0, column, "");
              normint.setColumnName(column, rc.marker+" - Cells");
              normint.setColumn(column++, marker.getColumnDouble(11));
              marker.Kill(); marker = null;
            } continue;

          case "Rims": 
            {
              FichierTabule marker = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rims.csv", true, ",");
              if(positiveness == null) 
              {
                normint = Tools.CreateFeaturesFile(marker, nbColumns, 1);
                positiveness = Tools.CreateFeaturesFile(marker, nbColumns, 2);
              }
              positiveness.setColumnName(column, rc.marker+" - Rims");
              positiveness.setColumn(column, marker.getColumnString(7)); positiveness.setValue(0, column, "");
              normint.setColumnName(column, rc.marker+" - Rims");
              normint.setColumn(column++, marker.getColumnDouble(11));
              marker.Kill(); marker = null;
            } continue;

          case "Rings": 
            {
              FichierTabule marker = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rings.csv", true, ",");
              if(positiveness == null) 
              {
                normint = Tools.CreateFeaturesFile(marker, nbColumns, 1);
                positiveness = Tools.CreateFeaturesFile(marker, nbColumns, 2);
              }
              positiveness.setColumnName(column, rc.marker+" - Rings");
              positiveness.setColumn(column, marker.getColumnString(7)); positiveness.setValue(0, column, "");
              normint.setColumnName(column, rc.marker+" - Rings");
              normint.setColumn(column++, marker.getColumnDouble(11));
              marker.Kill(); marker = null;
            } continue;
          
          case "Everything":
          case "All": 
            {
              // Reads the four compartment tables in the order Nuclei, Cells, Rims, Rings, which
              // sets the order of their columns in both scene tables.
              FichierTabule marker = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Nuclei.csv", true, ",");
              if(positiveness == null) 
              {
                normint = Tools.CreateFeaturesFile(marker, nbColumns, 1);
                positiveness = Tools.CreateFeaturesFile(marker, nbColumns, 2);
              }
              positiveness.setColumnName(column, rc.marker+" - Nuclei");
              positiveness.setColumn(column, marker.getColumnString(7)); positiveness.setValue(0, column, "");
              normint.setColumnName(column, rc.marker+" - Nuclei");
              normint.setColumn(column++, marker.getColumnDouble(11));
              marker.Kill(); marker = null;
              marker = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Cells.csv", true, ",");
              positiveness.setColumnName(column, rc.marker+" - Cells");
              positiveness.setColumn(column, marker.getColumnString(7)); positiveness.setValue(0, column, "");
              normint.setColumnName(column, rc.marker+" - Cells");
              normint.setColumn(column++, marker.getColumnDouble(11));
              marker.Kill(); marker = null;
              marker = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rims.csv", true, ",");
              positiveness.setColumnName(column, rc.marker+" - Rims");
              positiveness.setColumn(column, marker.getColumnString(7)); positiveness.setValue(0, column, "");
              normint.setColumnName(column, rc.marker+" - Rims");
              normint.setColumn(column++, marker.getColumnDouble(11));
              marker.Kill(); marker = null;
              marker = new FichierTabule(outputdir+"/Scene "+scene+" - "+rc.marker+" - Rings.csv", true, ",");
              positiveness.setColumnName(column, rc.marker+" - Rings");
              positiveness.setColumn(column, marker.getColumnString(7)); positiveness.setValue(0, column, "");
              normint.setColumnName(column, rc.marker+" - Rings");
              normint.setColumn(column++, marker.getColumnDouble(11));
              marker.Kill(); marker = null;
            } continue;
          default: throw new IllegalStateException("How/Why the F*** is this happening???");
        }
      } 
      catch (Exception ex) {ex.printStackTrace(); log.addNewException(ex, "Cannot compute positiveness for: scene "+scene+" "+rc.marker);}
      catch (Error e) {e.printStackTrace(); log.addNewError(e, "Cannot compute positiveness for: scene "+scene+" "+rc.marker);}

      FichierTabule meanint = new FichierTabule(outputdir+"/Scene "+scene+" - Mean Intensities.csv", true, ",");
      positiveness.setColumn(7, meanint.getColumnString(7)); positiveness.setValue(0, 7, Copyright);
      for(int i=1;i<5;i++) positiveness.setColumn(i, meanint.getColumnInt(i));
      for(int i=5;i<7;i++) positiveness.setColumn(i, meanint.getColumnDouble(i));
      positiveness.Write(outputdir+"/Scene "+scene+" - Positiveness.csv", false, ",");
      positiveness.Kill(); positiveness = null;
      
      normint.setColumn(7, meanint.getColumnString(7)); normint.setValue(0, 7, Copyright); 
      for(int i=1;i<5;i++) normint.setColumn(i, meanint.getColumnInt(i));
      for(int i=5;i<7;i++) normint.setColumn(i, meanint.getColumnDouble(i));
      normint.Write(outputdir+"/Scene "+scene+" - Normalized Mean Intensities.csv", false, ",");
      normint.Kill(); normint = null;
      meanint.Kill(); meanint = null;
    }
  }

  /**
   * Called by each worker when it becomes idle; the main thread is the one that waits on this
   * monitor, in FeaturesExtraction and ComputeFeatures, so one notify reaches it.
   */
  private synchronized void addFreeThread() {nbFreeThreads++; notify();}
  
  /**
   * Worker that loops between sleeping on its lock and filling the rows [immin, immax) of the
   * table it was given; it keeps its own calculators because they hold results from one Compute
   * call to the next.
   */
  private class ComputeFeaturesThread extends Thread 
  {
    private final ImageFeatures IFt = new ImageFeatures();
    private final BasicMeasures cft_basic; 
    private final DZMfeatures cft_dzm; 
    private final Haralick cft_haralick; 
    private final LocalBinaryPattern cft_lbp; 
    private final PatternSpectrum cft_ps; 
    private final SZMfeatures cft_szm; 
    private final ShapeIndexesComputer cft_sic;
    /**
     * Block sizes are cached from the worker's own calculators and used to step the column
     * position.
     */
    private final int nbPS, nbLBP, nbHaralick, nbSZM, nbDZM, nbSI;
    private final LogFile log;
    /**
     * Row range of the current batch; the upper bound is exclusive.
     */
    private int immin = 0, immax = 0;  
    private FichierTabule features = null;
    private BufferedImage[] images = null;
    private float[] overlap = null;
    private CycIF_RoundCycle rc = null;
    /**
     * Bounding boxes indexed by label, taken from the component structure passed to Parameters;
     * crop coordinates are offset by them.
     */
    private int[] minx = null, maxx = null, miny = null, maxy = null;
    private float[] distmap = null;
    private boolean nuclei = false;
    /**
     * Public so that ComputeFeatures and Kill can notify the worker on it.
     */
    public final Object lock = new Object();
    /**
     * Checked each time the worker wakes; once it is true the worker leaves run() without touching
     * the table.
     */
    private boolean Kill = false;
    
    public ComputeFeaturesThread(int number, LogFile log) 
    {
      cft_basic = new BasicMeasures(); 
      cft_dzm = new DZMfeatures(); 
      cft_haralick = new Haralick(); 
      cft_lbp = new LocalBinaryPattern(); 
      cft_ps = new PatternSpectrum(); 
      cft_szm = new SZMfeatures(); 
      cft_sic = new ShapeIndexesComputer();
      setFeaturesParameters(cft_dzm, cft_haralick, cft_lbp, cft_ps, cft_szm, cft_sic);
      nbPS = cft_ps.Features().length; 
      nbLBP = cft_lbp.Features().length; 
      nbHaralick = cft_haralick.Features().length; 
      nbSZM = cft_szm.Features().length; 
      nbDZM = cft_dzm.Features().length; 
      nbSI = cft_sic.Features().length;
      this.log = log;
    }
    
    /**
     * Sets the flag and wakes the worker, which then returns from run() instead of starting a
     * batch.
     */
    public synchronized void Kill() {Kill = true; synchronized(lock) {lock.notify();}}
    /**
     * Must be called by the main thread before it notifies the lock; the lock's monitor makes
     * these writes visible to the worker once it wakes.
     */
    public void Parameters(FichierTabule features, BufferedImage[] images, int immin, int immax, float[] overlap, UnionFindCcl ccl, float[] distmap, CycIF_RoundCycle rc, boolean nuclei)
    {
      this.features = features; this.images = images; this.immin = immin; this.immax = immax; this.overlap = overlap; this.distmap = distmap;
      this.rc = rc; this.nuclei = nuclei;
      minx = ccl.minx(); maxx = ccl.maxx(); miny = ccl.miny(); maxy = ccl.maxy();
    }
    
    @Override 
    public void run()
    {
      BufferedImage image = null;
      while(true)
      {
        // signal idleness, then sleep until new work (or a kill request) arrives
        synchronized(lock) {try {addFreeThread(); lock.wait();} catch (InterruptedException e) {e.printStackTrace();}}
        if(Kill) return;
        
        for(int im=immin;im<immax;im++) 
        {
          // The label column is written for every row, including rows skipped below.
          features.setValue(im, 0, im);
          // A null crop leaves the row's other columns untouched and its flag at "x".
          if(images[im] == null) continue;
          try
          {
            image = images[im]; 
            features.setValue(im, 1, minx[im]);
            features.setValue(im, 2, miny[im]);
            features.setValue(im, 3, maxx[im]);
            features.setValue(im, 4, maxy[im]);
            // -1 stands for no overlap given; the distance is truncated to an integer, with -1
            // when no map was computed.
            features.setValue(im, 8, overlap == null ? -1.0 : overlap[im]);
            features.setValue(im, 26, distmap == null ? -1 : (int) distmap[im]);
            
            // A black crop is flagged "?" and skips every other measure, so it gets excluded.
            if(ImageTools.isBlack(image)) {features.setValue(im, 7, "?"); continue;}
            cft_basic.Compute(image, true);
            // Centroids are computed in crop coordinates, so the bounding box corner is added to
            // get scene coordinates.
            features.setValue(im, 5, minx[im]+cft_basic.Centroid.X);
            features.setValue(im, 6, miny[im]+cft_basic.Centroid.Y);
         
            IFt.Moments(image, 0);
            // Columns 10 and 11 both get the mean; column 11 is the copy that is later divided by
            // the normalizing minimum.
            features.setValue(im, 9, (int) IFt.Size());
            features.setValue(im, 10, IFt.Average());
            features.setValue(im, 11, IFt.Average());
            features.setValue(im, 12, IFt.Variance());
            features.setValue(im, 13, IFt.Skewness());
            features.setValue(im, 14, IFt.Kurtosis());
            // Objects under 53 pixels keep their moments but are flagged "?" and get no ranks or
            // texture features.
            if((int) IFt.Size() < 53) {features.setValue(im, 7, "?"); continue;}
          
            IFt.Ranks(image, 0);
            // Intensity ranks from the 1st to the 99th percentile, stored as truncated integers.
            features.setValue(im, 15, (int) IFt.Rank01()); 
            features.setValue(im, 16, (int) IFt.Rank025()); 
            features.setValue(im, 17, (int) IFt.Rank05()); 
            features.setValue(im, 18, (int) IFt.Rank10()); 
            features.setValue(im, 19, (int) IFt.Rank25()); 
            features.setValue(im, 20, (int) IFt.Rank50());
            features.setValue(im, 21, (int) IFt.Rank75());
            features.setValue(im, 22, (int) IFt.Rank90());
            features.setValue(im, 23, (int) IFt.Rank95());
            features.setValue(im, 24, (int) IFt.Rank975());
            features.setValue(im, 25, (int) IFt.Rank99());
            
            if(!FE_BiasedFeaturesOnly)
            {
              // Values are written in the same block order as ComputeFeatures named the columns,
              // advancing by the cached block sizes.
              int pos = 27; 
              cft_ps.Compute(image, null, cft_ps.ForbiddenValue(), 1); double[] feat = cft_ps.Features();
              for(int i=0;i<feat.length;i++) features.setValue(im, pos+i, feat[i]);
              pos += nbPS;
              cft_lbp.Compute(image, null, cft_lbp.ForbiddenValue(), 1); feat = cft_lbp.Features(); 
              for(int i=0;i<feat.length;i++) features.setValue(im, pos+i, feat[i]);
              pos += nbLBP; 
              cft_haralick.Compute(image, (BufferedImage)null, cft_haralick.ForbiddenValue(), 1); feat = cft_haralick.Features();
              for(int i=0;i<feat.length;i++) features.setValue(im, pos+i, feat[i]);
              pos += nbHaralick; 
              cft_szm.Compute(image, null, cft_szm.ForbiddenValue(), 1); feat = cft_szm.Features();
              for(int i=0;i<feat.length;i++) features.setValue(im, pos+i, feat[i]);
              pos += nbSZM;
              cft_dzm.Compute(image, null, cft_dzm.ForbiddenValue(), 1); feat = cft_dzm.Features();
              for(int i=0;i<feat.length;i++) features.setValue(im, pos+i, feat[i]);
              if(nuclei) 
              {
                pos += nbDZM;
                // Shape indexes, then orientation and the two axis lengths in the three columns
                // right after them, for nuclei only.
                cft_sic.Compute(image, null, 0, 1); feat = cft_sic.Features();
                for(int i=0;i<feat.length;i++) features.setValue(im, pos+i, feat[i]);
                Measures2D measures = new Measures2D(image);
                measures.MainAxes();
                features.setValue(im, pos+feat.length, measures.getAnglePA(true));
                features.setValue(im, pos+feat.length+1, measures.MainAxis01.Length());
                features.setValue(im, pos+feat.length+2, measures.SecondAxis02.Length());
                measures.Kill(); measures = null;
              }
            }
            
            // Negative minthreshold or Restore mode defers the flag to the restore pass.
            // Otherwise, with min 100 and max 4000: a mean of 4500 gives "x", 150 gives "+", 80
            // with overlap 0.6 gives "+", and 80 with overlap 0.2 gives "-".
            if(rc.minthreshold < 0 || rc.mode.equalsIgnoreCase("Restore")) features.setValue(im, 7, "RestoreToCome"); 
            else if(rc.maxthreshold <= IFt.Average()) features.setValue(im, 7, "x");
            else if(0.5f <= overlap[im] || rc.minthreshold <= IFt.Average()) features.setValue(im, 7, "+");
            else features.setValue(im, 7, "-");
            image = null;
          } 
          catch (Exception ex) 
          {
            // A failing object is logged and flagged "x", so it is excluded; if the log itself
            // cannot be written, the whole process exits.
            try{ex.printStackTrace(); log.addNewException(ex, "Cannot extract features from "+(nuclei ? "nucleus " : "cell/rim/ring ")+im+" "+rc.marker+" "+rc.round+" "+rc.cycle); features.setValue(im, 7, "x");} 
            catch (IOException ex1) {ex1.printStackTrace(); System.err.println("Log file not accessible, must not occur => Abort!"); System.exit(1);}
          }
          catch (Error e) 
          {
            try{e.printStackTrace(); log.addNewError(e, "Cannot extract features from "+(nuclei ? "nucleus " : "cell/rim/ring ")+im+" "+rc.marker+" "+rc.round+" "+rc.cycle); features.setValue(im, 7, "x");} 
            catch (IOException ex) {ex.printStackTrace(); System.err.println("Log file not accessible, must not occur => Abort!"); System.exit(1);}
          }
        }      
      }
    }
  }
}
