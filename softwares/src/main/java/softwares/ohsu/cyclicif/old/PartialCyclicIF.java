/*
 * Segments nuclei and cells in folders of fluorescence images, then extracts per-object features
 * for each marker listed in a rounds/cycles table. Segment builds a DAPI z-projection, thresholds
 * it into a mask, segments nuclei with DapiMM and grows cells from the nuclei by SKIZ. These steps
 * hand their results over through PNG and TIF files in the output folder, so they must run in that
 * order. FeaturesExtraction reads those files, crops one patch per object for each marker, and
 * fills a FichierTabule through a pool of ComputeFeaturesThread workers that wait and notify on
 * this object and on each worker's lock. The shared UnionFindCcl field ccl is relabeled by many
 * methods, so its labels, sizes and boxes hold only until the next Label or ImportLabels call.
 */
package softwares.ohsu.cyclicif.old;

import geometry.convexhull.PseudoConvexHull;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import characterization.shapes.shapeIndexes.ShapeIndexesComputer;
import characterization.textures.lbp.LocalBinaryPattern;
import characterization.textures.statisticalmatrices.com.Haralick;
import characterization.textures.statisticalmatrices.thibaultmatrices.dzm.DZMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import displays.Colors;
import displays.Display;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import lists.ListNew;
import lists.ListTools;

import measures.BasicMeasures;
import measures.Measures2D;
import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMapComputer;

import morphology.Close;
import morphology.Dilate;
import morphology.StructuringElement;
import morphology.WhiteTopHat;
import morphology.filters.AreaOpening;
import morphology.granulometry.PatternSpectrum;
import morphology.segmentation.Skiz;

import processing.filters.ContrastEqualizer;
import processing.filters.DynamicExpansion;
import processing.filters.Invert;
import processing.reducer.LinearGLR;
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
 * Nuclei and cell segmentation, and per-marker features extraction, for cyclic immunofluorescence images.
 */

public class PartialCyclicIF
{
    /**
     * Images are handed back to this shared allocator, and the code assigns the return of Release
     * to the variable it releases; ClearAll(true) runs at the end of each segmentation step.
     */
    private Allocator allocator = Allocator.Instance();
	/**
	 * Printed at the start and end of each run and written into column 7 of row 0 of every
	 * features table.
	 */
	private String Copyright="Software version 1.2 (2019/09/16) developed by Jane Doe for the Example lab at Example University. Copyright (c) 2006-Today. All Rights Reserved.";
    /**
     * One line of the rounds/cycles table. It holds the marker name, the round and cycle tokens
     * that select the image file, the positivity thresholds, the exposure pair used to normalize
     * intensities, and the compartment that gets features.
     */
    private class RoundCycle
    {
            public final String marker, round, cycle;
            public final int minthreshold, maxthreshold;
            public final int exposurebaseline, exposure;
            public final String type;

            /**
             * The type is matched case-insensitively and stored as one of six capitalized names,
             * so FeaturesExtraction can switch on exact strings; any other value throws
             * IllegalArgumentException, which LoadRoundsCyclesTable lets propagate.
             */
            public RoundCycle(String marker, String round, String cycle, int minthreshold, int maxthreshold, int exposurebaseline, int exposure, String type)
            {
                    this.marker=marker;
                    this.round=round;
                    this.cycle=cycle;
                    this.minthreshold=minthreshold;
                    this.maxthreshold=maxthreshold;
                    this.exposurebaseline=exposurebaseline;
                    this.exposure=exposure;

                    switch(type.toLowerCase())
                    {
                    		case "ring": this.type="Ring";break;
                    		case "cell": this.type="Cell";break;
                    		case "nucleus": this.type="Nucleus";break;
                            case "rim": this.type="Rim";break;
                            // "All" and "Everything" later take the same branch, which writes the
                            // nuclei, cells, ring and rim tables.
                            case"all":this.type="All";break;
							case "everything": this.type = "Everything";break;
                            default: throw new IllegalArgumentException("Unknown type: '"+type+"'.");
                    }
            }
    };

    /**
     * Filled by LoadRoundsCyclesTable and cleared on each load; FeaturesExtraction walks it in
     * file order and uses its first entry for the DAPI table.
     */
    private List<RoundCycle> rclist;

//Magnification (only 20 is supported)
	private final int Magnification;

//Display parameters
	public Display display=null;
	private ContrastEqualizer equalizer=new ContrastEqualizer();

//Local objects
	private final DapiMM dapi, dapismall;
	private DistanceMapComputer dmc=new DistanceMapComputer();
	private DynamicExpansion de=new DynamicExpansion();
	private FillHole fh=new FillHole();
	private Invert invert=new Invert();
	private PseudoConvexHull pch=new PseudoConvexHull();
	private Skiz skiz=new Skiz();
	/**
	 * Shared labeler: SplitSegmentations, SortLabeling, MergeSegmentations, FindAdaptedRadii,
	 * ComputeDistances and FeaturesExtraction all relabel it, so arrays read from it must be used
	 * or cloned before the next labeling.
	 */
	private UnionFindCcl ccl=new UnionFindCcl();
	private ZProjectionCMM zp=new ZProjectionCMM();

//Structuring elements
	private StructuringElement sedisk2=new StructuringElement(new Object[]{2,StructuringElement.DISK});
	/**
	 * Radius 53 disk used for closing and dilation in ComputeDistances.
	 */
	private StructuringElement sedisk53=new StructuringElement(new Object[]{53,StructuringElement.DISK});
	private StructuringElement selbp8=new StructuringElement(new Object[]{1,StructuringElement.LBP,8});
	/**
	 * Montanari element of size 3, used for every distance map and for the SKIZ in SegmentCells.
	 */
	private StructuringElement sem3=new StructuringElement(new Object[]{3,StructuringElement.MONTANARI});

//Morphological filters
	private AreaOpening ao=new AreaOpening();
	private Binary binary=new Binary();
	private Close close=new Close();
	private Dilate dilate=new Dilate();
	private WhiteTopHat wth=new WhiteTopHat();

//Segmentation filters
	private ImageThresholder[] thresholders=new ImageThresholder[4];
	private Huang huang=new Huang();
	private Li li=new Li();
	private Otsu otsu=new Otsu();
	private Renyi renyi=new Renyi();

//Measures filters
	private final ArrayFeatures AF=new ArrayFeatures();
	private final ImageFeatures IF=new ImageFeatures();

	/**
	 * Only magnification 20 is accepted; any other value throws before the final fields dapi and
	 * dapismall are set, so no half-built instance is returned.
	 */
	public PartialCyclicIF(int Magnification)
	{
		rclist=new LinkedList<RoundCycle>();

		switch(Magnification)
		{
			case 20:
			{
				this.Magnification=Magnification;
				// dapi serves DeleteOnTop in MergeSegmentations; dapismall is used by
				// SegmentNuclei, whose only caller passes small=true.
				dapi=new DapiMM(Magnification, false);
				dapismall=new DapiMM(Magnification, true);

				thresholders[0]=new Li();
				thresholders[1]=new Huang();
				thresholders[2]=new Otsu();
				thresholders[3]=new TriangleThresholding();

			} break;
			default: throw new IllegalArgumentException("Magnification not supported (yet).");
		}
	}
	
//Input parameters
	public final int TMA=-1, CROPS=-2;
	public int Experiment=0;
	/**
	 * A negative value makes Segment read the contrast-enhanced projection, which FindMask writes
	 * only when enhancecontrast is true; a value above 1 scales a copy of the DAPI projection by
	 * that factor; 0 and 1 use the projection unchanged.
	 */
	public int Intensity=0;
	public boolean improvedapi=true;
	public boolean masksegment=true, nucleisegment=true, cellsegment=true;
	public boolean freememory=true;
	public boolean easymarkers=true;
	public boolean autocrop=true;
	public boolean enhancecontrast=false;

//Log
	private LogFile log=new LogFile();
//Segmentation	
	/**
	 * Applies cell segmentation on all folders included in the input directory.
	 */
	public void Segment(String inputdir, int nbCPU) throws Exception
	{
		// Subfolders whose names contain the segmentation or features suffix are skipped, so
		// outputs written next to the inputs are not processed as new inputs on a rerun.
		File[] dirs=new File(inputdir).listFiles((File file)->file.isDirectory() && !file.getName().contains(" - Segmentation") && !file.getName().contains(" - Features"));
	    // Each folder gets a sibling output folder named after it with " - Segmentation/"
	    // appended.
	    for(File dir: dirs) Segment(dir.getAbsolutePath(), inputdir+"/"+dir.getName()+" - Segmentation/", nbCPU);
		Arrays.fill(dirs, null);
	    dirs=null;
	}
	/**
	 * Applies nuclei segmentation using the ultimate hedgehog operator, and cell segmentation using the SKIZ operator.
	 * All parameters are fields of the class.
	 */
	public void Segment(String inputdir, String outputdir, int nbCPU) throws Exception
	{
		// Each call opens a new log in the working directory and closes it with Stop at the end,
		// even when a step fails.
		log.StartNewLog(this, "./");
		System.out.println(Copyright);
		System.out.println("\n\nProcessing '"+inputdir+"'.");

		File out=new File(outputdir);
		if(!out.exists()) out.mkdirs();

		try
		{
			// When improvedapi is false, ZProjectionDAPI.png must already be in outputdir, because
			// the next line reads it from there.
			if(improvedapi) ImprovedDAPI(inputdir, outputdir);
			boolean keepworking=true;
			BufferedImage imdapi=ImageIO.Read(outputdir+"/ZProjectionDAPI.png");
			// FindMask returns false on an empty mask, which skips both the nuclei and the cell
			// steps.
			if(masksegment) keepworking&=FindMask(imdapi, enhancecontrast, outputdir, nbCPU);

			if(keepworking && nucleisegment) try
			{
				// The safety mask is read back from the file FindMask wrote, so with masksegment
				// off that file must be left over from an earlier run.
				BufferedImage mask=ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir+"/Nuclei Safety Mask.png"));
				BufferedImage imnuclei=null;
				if(Intensity<0) imnuclei=ImageIO.Read(outputdir+"/ZProjectionDAPI CE.png");
				else
				{
					imnuclei=ImageNew.Clone(imdapi);
					if(1<Intensity) ImageArithmetic.Multiply(imnuclei, Intensity, imnuclei, 0,0, 0xFFFF, 0xFFFF);
				}

				// The nuclei step always runs in small mode; its result files are renamed by
				// Rename so that SegmentCells can find Nuclei Basins.tif.
				SegmentNuclei(imnuclei, mask, true, outputdir, nbCPU);
				imnuclei=allocator.Release(imnuclei);
				mask=null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				log.addNewException(e, "Cannot segment nuclei in "+inputdir);
				keepworking=false;
			}		

			// Cells are grown from the nuclei basins written just above, so this runs only if that
			// step did not fail.
			if(keepworking && cellsegment) try { SegmentCells(inputdir, outputdir, nbCPU); }
			catch(Exception e)
			{
				e.printStackTrace();
				log.addNewException(e, "Cannot segment cells for "+inputdir);
				keepworking=false;
			}

			allocator.ClearAll(true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			log.addNewException(ex, "Cannot segment "+inputdir);
		}
		catch(Error e)
		{
			e.printStackTrace();
			log.addNewError(e, "Cannot segment "+inputdir);
		}

		System.out.println("Segmentation done. "+Copyright+"\n");
		log.Stop();
	}
	/**
	 * The nuclei are segmented with dapismall or dapi, which get the same arguments except the
	 * size value 60 or 120; the output files are then renamed.
	 */
	private void SegmentNuclei(BufferedImage nuclei, BufferedImage mask, boolean small, String output, int nbCPU) throws IOException, InterruptedException
	{	
		boolean dirtybackground=true;
		int simplifytexture=2;
		boolean equalize=false;
		boolean fillholes=true;
		boolean DeleteOnTop=true;
		boolean roi100saver=false;

		if(small) dapismall.Segmentation(nuclei, true, 2, false, true, true, false, mask, 60, output, nbCPU);
		else dapi.Segmentation(nuclei, true, 2, false, true, true, false, mask, 120, output, nbCPU);

		// Rename deletes DapiMM intermediate files and gives its result files the names the later
		// steps read.
		Rename(output);
		
		allocator.ClearAll(true);
	}
	/**
	 * Builds the nuclei safety mask: optional dynamic expansion, a threshold chosen from four
	 * automatic methods, then area opening, a small dilation and hole filling. Returns false and
	 * logs a comment when nothing is left.
	 */
	private boolean FindMask(BufferedImage dapi, boolean ce, String outputdir, int nbCPU) throws IOException
	{
	//Illumination correction
		BufferedImage dapimp=null;
		if(ce)
		{
			// The expanded image is written because Segment reads it as the nuclei input when
			// Intensity is negative.
			dapimp=de.FilterWithConditions(dapi, 1d, 1d, -1, 0, 0xFFFF, nbCPU);
			ImageIO.Write(dapimp, outputdir+"/ZProjectionDAPI CE.png", ImageIO.PNG);
		}				
		else dapimp=dapi;

	//Thresholds
		BufferedImage bin=ImageNew.Same(dapimp);
		// The four filters are run only for the thresholds they compute; bin is overwritten by the
		// binary filter below.
		huang.Filter(dapimp, bin, nbCPU);
		li.Filter(dapimp, bin, nbCPU);
		otsu.Filter(dapimp, bin, nbCPU);
		renyi.Filter(dapimp, bin, nbCPU);
		
		final int thres[]={huang.getThreshold(0), li.getThreshold(0), otsu.getThreshold(0), renyi.getThreshold(0)};
		// After sorting, thres holds the four thresholds in ascending order, whatever method
		// produced each one.
		Arrays.sort(thres);
		
	//Fixed experimental parameters
		switch(Experiment)
		{
			case CROPS: binary.Filter(dapimp, thres[0], bin, nbCPU);break;
			// CROPS takes the lowest threshold. TMA takes three quarters of the sum of the two
			// middle ones: with thresholds 100, 200, 300 and 400 this gives (3*(200+300))>>2 =
			// 375.
			case TMA: binary.Filter(dapimp, (3*(thres[1]+thres[2]))>>2, bin,  nbCPU);break;
			default: throw new IllegalStateException("Experiment not supported or not defined.");
		}
		// Only the expanded copy is released; otherwise dapimp is the caller's image.
		if(ce) dapimp=allocator.Release(dapimp);

	//Removing background
		BufferedImage binao=ao.Filter(bin, 250, true);
		dilate.Filter(binao, sedisk2, bin, nbCPU);
		fh.Fill(bin, ccl, 750, true, binao);
		bin=allocator.Release(bin);

		ImageIO.Write(ImageConverter.UShortGrayToBinary(binao), outputdir+"/Nuclei Safety Mask.png", ImageIO.PNG);

		if(ImageTools.isBlack(binao)) { binao=allocator.Release(binao); log.addComment("No nuclei found (empty mask) for "+outputdir); return false; } else binao=allocator.Release(binao);
		return true;
	}

	/**
	 * Splits the BigNuclei labeling into per-marker labelings. Each connected nucleus is assigned
	 * to the EcadCKs, CD45 or Unstained mask it overlaps most, if that overlap covers more than
	 * half of its pixels. The BigNuclei files are deleted at the end.
	 */
	public void SplitSegmentations(String outputdir, String scene) throws IOException
	{
		final int colecad=0, colcd45=1, colunst=2;
		final String[] markers={"EcadCKs", "CD45", "Unstained"};

		BufferedImage basins=ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei BigNuclei+ Basins.tif");
		int[] ibbasins=((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
		ccl.Label(basins, 0, true);
		final int[] labels=ccl.Labels1D();
		final int[] sizes=ccl.Sizes();
			ccl.ComputeBoundingBoxes();
		BufferedImage roi=ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei BigNuclei+ ROI.png");

		// With no nuclei, blank basins and ROI images are written under every marker name, so
		// later reads find all files, and the method returns before the BigNuclei files are
		// deleted.
		if(ccl.ConnectedComponentsNumber()==0)
		{
			ImageOperations.Fill(basins, 0);
			ImageOperations.Fill(roi, 0);
			for(String marker:markers)
			{
				ImageIO.Write(basins, outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ Basins.tif", ImageIO.TIF);
				ImageIO.Write(roi, outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ Segmentation.png", ImageIO.PNG);
				ImageIO.Write(roi, outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ ROI.png", ImageIO.PNG);
			}
			roi=null;
			basins=null;
			return;
		}

		final int width=basins.getWidth(), length=ibbasins.length;

		BufferedImage ecad=ImageConverter.BinaryToGray(ImageIO.Read(outputdir+"/Scene "+scene+" - EcadCks Segmentation.png"));
		byte[] bbecad=((DataBufferByte)ecad.getRaster().getDataBuffer()).getData();
		BufferedImage cd45=ImageConverter.BinaryToGray(ImageIO.Read(outputdir+"/Scene "+scene+" - CD45 Segmentation.png"));
		byte[] bbcd45=((DataBufferByte)cd45.getRaster().getDataBuffer()).getData();
		BufferedImage unst=ImageConverter.BinaryToGray(ImageIO.Read(outputdir+"/Scene "+scene+" - Unstained Segmentation.png"));
		byte[] bbunst=((DataBufferByte)unst.getRaster().getDataBuffer()).getData();
		// Copies the compact labels into the basins raster, so ibbasins and labels hold the same
		// values from here on.
		System.arraycopy(ccl.Labels1D(), 0, ibbasins, 0, length);
	
		// One row per label, with row 0 unused; the columns count pixels that are also set in the
		// EcadCks, CD45 and Unstained masks.
		int overlaps[][]=new int[ccl.ConnectedComponentsNumber()+1][3];
		for(int i=0;i<labels.length;i++)
			if(0<labels[i])
			{
				final int label=ibbasins[i];
				if(0!=bbecad[i]) overlaps[label][0]++;
				if(0!=bbcd45[i]) overlaps[label][1]++;
				if(0!=bbunst[i]) overlaps[label][2]++;
			}
		bbunst=null; bbcd45=null; bbecad=null;
		unst=null; cd45=null; ecad=null;

		BufferedImage imdapi=ImageIO.Read(outputdir+"/Scene "+scene+" - ZProjectionDAPI.png");
		BufferedImage dapis[]={ImageConverter.GrayToColor(imdapi), ImageConverter.GrayToColor(imdapi), ImageConverter.GrayToColor(imdapi)};
		BufferedImage bass[]={ImageNew.Same(basins), ImageNew.Same(basins), ImageNew.Same(basins)};
		BufferedImage rois[]={ImageNew.Same(roi), ImageNew.Same(roi), ImageNew.Same(roi)};
		for(int i=1;i<ccl.ConnectedComponentsNumber()+1;i++)
		{
			int index=AF.MaximumIndex(overlaps[i]);
			// The ratio must be strictly above 0.5. A nucleus of 100 pixels with counts 60, 30 and
			// 10 goes to EcadCKs (0.6); one whose best count is 50 goes to no marker.
			if(0.5<((double)overlaps[i][index]/sizes[i]))
			{
				final byte[] bbro=((DataBufferByte)rois[index].getRaster().getDataBuffer()).getData();
				final int[] ibbas=((DataBufferInt)bass[index].getRaster().getDataBuffer()).getData();
				final int sx=ccl.minx()[i], sy=ccl.miny()[i], ex=ccl.maxx()[i], ey=ccl.maxy()[i];
				// Scans only the nucleus's bounding box and copies just the pixels carrying its
				// label into the chosen marker's basins and ROI.
				for(int y=sy;y<=ey;y++)
				{
					final int x=sx;
					int pos=x+y*width;
					for(int x2=x;x2<=ex;x2++, pos++)
						if(labels[pos]==i) { ibbas[pos]=i; bbro[pos]=(byte)0xFF; }
				}
			}
		}
		for(int i=0;i<markers.length;i++)
		{
			// Going by how Compare is used elsewhere, pixels where the original ROI is 200 get 200
			// in the marker ROI, and the others keep the marker ROI value.
			ImageComparator.Compare(roi, "!=", 200, rois[i], 200, rois[i]);
			// Relabels each marker's basins so its labels run from 1 without gaps before painting
			// and writing.
			ccl.Label(bass[i], 0, true);
			System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)bass[i].getRaster().getDataBuffer()).getData(), 0, length);
			DapiMM.Paint(bass[i], rois[i], dapis[i]);
			ImageIO.Write(bass[i], outputdir+"/Scene "+scene+" - Nuclei "+markers[i]+"+ Basins.tif", ImageIO.TIF);
			ImageIO.Write(dapis[i], outputdir+"/Scene "+scene+" - Nuclei "+markers[i]+"+ Segmentation.png", ImageIO.PNG);
			ImageIO.Write(rois[i], outputdir+"/Scene "+scene+" - Nuclei "+markers[i]+"+ ROI.png", ImageIO.PNG);
		}

		overlaps=null; roi=null; imdapi=null; ibbasins=null; basins=null;
		Arrays.fill(dapis, null); Arrays.fill(bass, null); Arrays.fill(rois, null);

		File file=new File(outputdir+"/Scene "+scene+" - Nuclei BigNuclei+ Basins.tif");
		file.delete();
		file=new File(outputdir+"/Scene "+scene+" - Nuclei BigNuclei+ ROI.png");
		file.delete();
		file=new File(outputdir+"/Scene "+scene+" - Nuclei BigNuclei+ Segmentation.png");
		file.delete();
	}
	/**
	 * Merges the per-marker labelings into one. It starts from the EcadCKs basins and ROI, then
	 * folds in CD44 (only if both of its files exist), CD45 and Unstained with SortLabeling, which
	 * edits basins and roi in place; the order sets which labels win.
	 */
	public void MergeSegmentations(String outputdir, String scene) throws IOException
	{
		String marker="EcadCKs";
		BufferedImage basins=ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ Basins.tif");
		BufferedImage roi=ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ ROI.png");

		if(new File(outputdir+"/Scene "+scene+" - Nuclei CD44+ Basins.tif").exists() && new File(outputdir+"/Scene "+scene+" - Nuclei CD44+ ROI.png").exists()) { SortLabeling(outputdir, scene, "CD44", basins, roi); allocator.ClearAll(true); }
		SortLabeling(outputdir, scene, "CD45", basins, roi); allocator.ClearAll(true);
		SortLabeling(outputdir, scene, "Unstained", basins, roi);  allocator.ClearAll(true);
		// After the merge, DeleteOnTop is applied, small components are merged with value 89, and
		// the image is relabeled twice so the written basins have labels running from 1.
		dapi.DeleteOnTop(basins);
		ccl.Label(basins, 0, true);
		dapi.MergeSmallCCs(ccl, 89);
		System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), 0, ccl.Labels1D().length);
			ccl.Label(basins, 0, true);
			System.arraycopy(ccl.Labels1D(), 0, ((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), 0, ccl.Labels1D().length);

		ImageIO.Write(basins, outputdir+"/Scene "+scene+" - Nuclei Segmentation Basins.tif", ImageIO.TIF);

		BufferedImage nuclei=ImageIO.Read(outputdir+"/Scene "+scene+" - ZProjectionDAPI.png");
		BufferedImage rgb=ImageConverter.GrayToColor(nuclei);
		DapiMM.Paint(basins, roi, rgb);
			// ImageIO.tag is a static setting, so it is set only around this write and reset to 0
			// right after.
			ImageIO.tag=1;
			ImageIO.Write(rgb, outputdir+"/Scene "+scene+" - Nuclei Segmentation Full Color.png", ImageIO.PNG);
			ImageIO.tag=0;

		basins=null; roi=null; nuclei=null; rgb=allocator.Release(rgb);
		allocator.ClearAll(true);
	}
	/**
	 * Folds one marker's labeling into result. Each marker basin that overlaps result by at least
	 * 35% of its own area takes the label of the result component it overlaps most; a basin with
	 * weaker or no overlap gets a new label. Pixels already set to 0xFF in resroi are never
	 * relabeled, and marker basins that miss result entirely are appended with labels above num.
	 */
	private void SortLabeling(String outputdir, String scene, String marker, BufferedImage result, BufferedImage resroi) throws IOException
	{
		final int width=result.getWidth();
		BufferedImage roi=ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ ROI.png");
		byte[] bbroi=((DataBufferByte)roi.getRaster().getDataBuffer()).getData();
		BufferedImage basins=ImageIO.Read(outputdir+"/Scene "+scene+" - Nuclei "+marker+"+ Basins.tif");
		// Marker basins are converted to an int-labelled image; the ROI and result are indexed
		// with result's width, so all three must share the same size.
		switch(basins.getType())
		{
			case BufferedImage.TYPE_CUSTOM:
			{
				switch(result.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT: break;
					default: throw new IllegalStateException("Unsupported basins format. Must not occur.");
				}
			} break;
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			{
				basins=ImageConverter.RGBtoInt(basins);
			} break;
			case BufferedImage.TYPE_BYTE_GRAY: basins=ImageConverter.ByteToInt(basins); break;
			case BufferedImage.TYPE_USHORT_GRAY: basins=ImageConverter.ShortToInt(basins); break;
			default: throw new IllegalStateException("Unsupported basins format. Must not occur.");
		}
		int[] ibbas=((DataBufferInt)basins.getRaster().getDataBuffer()).getData();
		BufferedImage overlap=ImageNew.Same(basins, BufferedImage.TYPE_BYTE_GRAY), modif=ImageNew.Same(basins, BufferedImage.TYPE_BYTE_GRAY);
		byte[] bbover=((DataBufferByte)overlap.getRaster().getDataBuffer()).getData();
		final byte[] bbmodif=((DataBufferByte)modif.getRaster().getDataBuffer()).getData();
		int[] ibres=((DataBufferInt)result.getRaster().getDataBuffer()).getData();
		byte[] bbresroi=((DataBufferByte)resroi.getRaster().getDataBuffer()).getData();
		// bbover is 1 where both the marker basins and result have a label and 0 elsewhere.
		for(int pos=0;pos<ibbas.length;pos++) bbover[pos]=(byte)((0<ibbas[pos]?1:0)*(0<ibres[pos]?1:0)); //Overlap
	
		// Result is relabeled and its labels written back into its raster. num starts at the
		// length of its size table, above every label read from that table, and is the first new
		// label handed out.
		ccl.Label(result, 0, true);
		int[] ressizes=ccl.Sizes().clone();
		int[] reslabels=ccl.Labels1D().clone();
		int[] reslut=new int[ressizes.length];
		System.arraycopy(reslabels, 0, ibres, 0, ibres.length);
		int num=ressizes.length;
		
		ccl.Label(basins, 0, true);
		ccl.ComputeBoundingBoxes();
		int[] bassizes=ccl.Sizes().clone();
		int[] baslabels=ccl.Labels1D().clone();
		int[] baslut=new int[bassizes.length];
		int[] basminx=ccl.minx().clone();
		int[] basmaxx=ccl.maxx().clone();
		int[] basminy=ccl.miny().clone();
		int[] basmaxy=ccl.maxy().clone();
	
		// The loop goes over each connected patch of overlap and resolves the basins and result
		// components that meet inside it.
		if(!ImageTools.isBlack(overlap))
		{
			ccl.Label(overlap, 0, true);
			ccl.ComputeBoundingBoxes();
			int[] labels=ccl.Labels1D();
			for(int cc=1;cc<=ccl.ConnectedComponentsNumber();cc++)
			{
				final int minx=ccl.minx()[cc], maxx=ccl.maxx()[cc], miny=ccl.miny()[cc], maxy=ccl.maxy()[cc];
				List<Integer> baslist=new LinkedList<>(), reslist=new LinkedList<>();
				for(int y=miny;y<=maxy;y++)
				{
					final int x=minx;
					int pos=x+y*width;
					for(int x2=x;x2<=maxx;x2++, pos++)
						if(labels[pos]==cc)
						{
							if(!ListTools.isInList(reslist, reslabels[pos])) reslist.add(reslabels[pos]);
							if(!ListTools.isInList(baslist, baslabels[pos])) baslist.add(baslabels[pos]);
						}
				}
				// Lookup tables map a label to its row or column in counts; -1 marks labels that
				// do not occur in this overlap patch.
				Arrays.fill(reslut, -1); for(int i=0;i<reslist.size();i++) reslut[reslist.get(i)]=i;
				Arrays.fill(baslut, -1); for(int i=0;i<baslist.size();i++) baslut[baslist.get(i)]=i;
				int[][] counts=new int[reslist.size()][baslist.size()];
				for(int y=miny;y<=maxy;y++)
				{
					final int x=minx;
					int pos=x+y*width;
					for(int x2=x;x2<=maxx;x2++, pos++)
						if(labels[pos]==cc) counts[reslut[reslabels[pos]]][baslut[baslabels[pos]]]++;
				}
				// The ratio divides by the whole basin size, not the overlap size: a 200-pixel
				// basin sharing 90 pixels with result label 7 and 20 with label 9 gets 0.45 and
				// 0.10.
				double basratios[][] = new double[counts.length][counts[0].length];
				for(int y=0;y<counts.length;y++)
					for(int x=0;x<counts[0].length;x++) basratios[y][x]=(double)counts[y][x]/bassizes[baslist.get(x)];

				for(int x=0;x<counts[0].length;x++)
				{
					int nbover=0, maxpos=-1; double max=0;
					for(int y=0;y<counts.length;y++)
						if(0<counts[y][x])
						{
							 nbover++;
							 if(max<basratios[y][x]) { max=basratios[y][x]; maxpos=y; }
						}

					// With the ratios above, the maximum 0.45 takes label 7; a best ratio of 0.25
					// gives a new label. A ratio of exactly 0.35 meets neither test, so that basin
					// is not written in this loop.
					if(nbover==0 || max<0.35)
					{//no or weak overlap: the basin gets a new label
						final int label=baslist.get(x);
						final int inx=basminx[label], axx=basmaxx[label], iny=basminy[label], axy=basmaxy[label];
						for(int j=iny;j<=axy;j++)
						{
							final int i=inx;
							int pos=i+j*width;
							for(int i2=i;i2<=axx;i2++, pos++)
								if(baslabels[pos]==label && (bbresroi[pos]&0xFF)!=0xFF)
								{ bbresroi[pos]=(byte)0xFF; ibres[pos]=num; bbmodif[pos]=(byte)0xFF; }
						}
						// num grows by one for each basin that gets a new label, so new labels
						// never collide with each other.
						num++;
					}
					else if(0.35<max) //the basin takes the label of the most overlapping result
					{
						final int label=baslist.get(x), lab=reslist.get(maxpos);
						final int inx=basminx[label], axx=basmaxx[label], iny=basminy[label], axy=basmaxy[label];
						for(int j=iny;j<=axy;j++)
						{
							final int i=inx;
							int pos=i+j*width;
							for(int i2=i;i2<=axx;i2++, pos++)
								if(baslabels[pos]==label && (bbresroi[pos]&0xFF)!=0xFF)
								{ bbresroi[pos]=(byte)0xFF; ibres[pos]=lab; bbmodif[pos]=(byte)0xFF; }
						}
					}	
				}
				Arrays.fill(counts, null); counts=null;
				Arrays.fill(basratios, null); basratios=null;
				reslist.clear(); baslist.clear();
			}
			labels=null;
		}
		// Overlapping and already copied pixels are removed from the marker basins, so only parts
		// with no overlap at all remain to be appended below.
		for(int pos=0;pos<ibbas.length;pos++) { if(bbover[pos]!=0) ibbas[pos]=0; } //delete overlap from basins
		for(int pos=0;pos<ibbas.length;pos++) { if(bbmodif[pos]!=0) ibbas[pos]=0; }

			ccl.Label(basins, 0, true);
			baslabels=ccl.Labels1D();
			// The remaining parts get num plus their own label; result is then relabeled so its
			// labels are consecutive again.
			for(int pos=0;pos<ibbas.length;pos++) if(baslabels[pos]!=0) { ibres[pos]=num+baslabels[pos]; bbresroi[pos]=(byte)0xFF; bbmodif[pos]=(byte)0xFF; }
			ccl.Label(result, 0, true);
			System.arraycopy(ccl.Labels1D(), 0, ibres, 0, ibres.length);

		// Marker perimeter pixels (value 200) are copied into resroi only where it is still
		// background, so perimeters never overwrite nuclei written above.
		for(int i=0;i<bbroi.length;i++)
			if((bbroi[i]&0xFF)==200 && bbresroi[i]==0) // 0 (bbresroi value) is background, -56 is nuclei perimeter, -1 are added basin nuclei
				bbresroi[i]=(byte)(-56);

		reslut=null; reslabels=null; ressizes=null; basmaxy=null; basminy=null; basmaxx=null; basminx=null;
		baslut=null; baslabels=null; bassizes=null; ibbas=null; ibres=null; bbresroi=null; bbroi=null; bbover=null;
		overlap=allocator.Release(overlap); modif=allocator.Release(modif);
	}
	/**
	 * Removes four DapiMM intermediate files if present and renames three result files to the
	 * Nuclei Segmentation, Nuclei ROI and Nuclei Basins names that SegmentCells and
	 * FeaturesExtraction read.
	 */
	private void Rename(String output)
	{
		File f=new File(output+"/Intermediate - WhiteTopHat.png");
		if(f.exists()) f.delete();
		f=null; f=new File(output+"/Intermediate - AreaOpening.png");
		if(f.exists()) f.delete();
		f=null; f=new File(output+"/Intermediate - UltimateEroded.png");
		if(f.exists()) f.delete();
		f=null; f=new File(output+"/Watershed - Markers.png");
		if(f.exists()) f.delete();
		f=null; f=new File(output+"/Segmentation - Full Color.png");
		if(f.exists()) f.renameTo(new File(output+"/Nuclei Segmentation.png"));
		f=null; f=new File(output+"/Segmentation - ROI.png");
		if(f.exists()) f.renameTo(new File(output+"/Nuclei ROI.png"));
		f=null; f=new File(output+"/Watershed - Basins.tif");
		if(f.exists()) f.renameTo(new File(output+"/Nuclei Basins.tif"));
		f=null;
	}

	/**
	 * Grows a cell region around each nucleus with a SKIZ bounded by per-nucleus radii, writes the
	 * labels as Cell Basins.tif, and draws cell outlines over the DAPI projection.
	 */
	public void SegmentCells(String inputdir, String outputdir, int nbCPU) throws Exception
	{
		BufferedImage basins=ImageIO.Read(outputdir+"/Nuclei Basins.tif");
		int max=(int)IF.Maximum(basins);
		// With no nuclei, the empty basins are still written as Cell Basins.tif, so
		// FeaturesExtraction finds the file it expects.
		if(max==0) { log.addComment("Cell segmentation impossible in "+outputdir+", no nuclei found."); ImageIO.Write(basins, outputdir+"/Cell Basins.tif", ImageIO.TIF); return; }
		
		BufferedImage imdapi=ImageIO.Read(outputdir+"/ZProjectionDAPI.png");
		// The radii array is indexed by nucleus label and passed to the SKIZ, which bounds how far
		// each cell grows from its nucleus.
		float[] radii=FindAdaptedRadii(imdapi, basins);

		BufferedImage skizlabels=skiz.Filter(basins, sem3, true, radii, nbCPU);
		ImageIO.Write(skizlabels, outputdir+"/Cell Basins.tif", ImageIO.TIF);

		BufferedImage dapirgb=ImageConverter.GrayToColor(imdapi);
		byte[] bbrgb=((DataBufferByte)dapirgb.getRaster().getDataBuffer()).getData();

		final int width=imdapi.getWidth(), height=imdapi.getHeight();
		int ibwat[]=((DataBufferInt)skizlabels.getRaster().getDataBuffer()).getData();
		int pos=0, posrgb=0;
		for(int y=0;y<height;y++)
		{
			final int x=0;
			pos=x+y*width; posrgb=3*(x+y*width);
			for(int x2=x;x2<width;x2++, pos++, posrgb+=3)
				if(ibwat[pos]!=0)
				{
					// A labelled pixel is drawn as contour when it lies on the image border or has
					// a 4-neighbour with a smaller label, background included. Between two cells
					// only the side with the larger label is outlined.
					if(x2==0 || y==0 || x2==width-1 || y==height-1 //border pixels
					|| (x2>0 && ibwat[pos-1]<ibwat[pos]) || (x2<width-1 && ibwat[pos+1]<ibwat[pos]) || (y>0 && ibwat[pos-width]<ibwat[pos]) || (y<height-1 && ibwat[pos+width]<ibwat[pos]))
					{
						bbrgb[posrgb]=0; bbrgb[posrgb+2]=(byte)0xFF; bbrgb[posrgb+1]=(byte)0xFF; // cell contour
					}
					else { bbrgb[posrgb+1]=0; bbrgb[posrgb]=0; } // cell inside
				}
		}

		ImageIO.tag=1;
			ImageIO.Write(dapirgb, outputdir+"/Cell Stainings.png", ImageIO.PNG);
		ImageIO.tag=0;

		bbrgb=null; ibwat=null;
		imdapi=allocator.Release(imdapi); dapirgb=allocator.Release(dapirgb);
		skizlabels=allocator.Release(skizlabels); basins=allocator.Release(basins);

		allocator.ClearAll(true);
	}
	/**
	 * Returns one radius per label, computed after relabeling basins into ccl. It is the larger of
	 * the smallest Euclidean radius and half the secondary axis length; index 0 and labels with no
	 * patch stay 0.
	 */
	private float[] FindAdaptedRadii(BufferedImage src, BufferedImage basins)
	{
			ccl.Label(basins, 0, true);
	    float[] results=new float[ccl.ConnectedComponentsNumber()+1];

	    BufferedImage[] nuclei=ccl.SeparateComponents(src, 1, 1);
	    for(int i=1;i<nuclei.length;i++) if(nuclei[i]!=null)
	    {
		 	Measures2D measures=new Measures2D(nuclei[i]);
			measures.EuclidianRadii();
			measures.MainAxes();
			results[i]=(float)Math.max(measures.getSmallestRadius(), measures.SecondAxis02.Length()/2.0);
			measures.Kill(); measures=null;
	    }

	    nuclei=null;
	    return results;
	}

//Features extraction parameters
	public boolean FE_SaveImages=true;
	public boolean FE_SubtractBackground=false;
	/**
	 * Pixels whose distance-map value is at most this size count as the cell rim, both for the rim
	 * positive fraction and for the rim patches.
	 */
	public float FE_Rim_Size=3;
	public boolean FE_BiasedFeaturesOnly=false;
	public boolean FE_DistanceFromBorder=false;
	/**
	 * nbFreeThreads counts workers that have registered and are waiting on their lock; the main
	 * thread waits until it equals nbThreads.
	 */
	private int nbThreads=1, nbFreeThreads=0;
	private ComputeFeaturesThread[] threads=null;

	/**
	 * Reads the segmentation outputs, then, for each table line, loads that marker's image, finds
	 * positive pixels between the line's thresholds, normalizes by exposure, and writes one
	 * features table per compartment. A DAPI nuclei table is written last. Failures are logged,
	 * and processing of the folder stops there.
	 */
	public void FeaturesExtraction(String inputdir, String segmentationdir, String featuresdir, int nbCPU) throws Exception
	{
		log.StartNewLog(this, "./");
		System.out.println(Copyright+"\n");

		// These instances are used only for feature counts and column names in ComputeFeatures;
		// each worker computes with its own set configured the same way, so column counts agree.
		basic=new BasicMeasures(); dzm=new DZMfeatures(); haralick=new Haralick(); lbp=new LocalBinaryPattern(); ps=new PatternSpectrum(); szm=new SZMfeatures(); sic=new ShapeIndexesComputer(); 
		setFeaturesParameters(dzm, haralick, lbp, ps, szm, sic);

		File resfile=new File(featuresdir);
		if(!resfile.exists()) resfile.mkdirs(); resfile=null;

		LoadRoundsCyclesTable(inputdir);

		UnionFindCcl cellccl=new UnionFindCcl();

		if(FE_BiasedFeaturesOnly) nbThreads=1;
		else nbThreads=nbCPU;

	//Initialize threads
		if(threads==null || threads.length!=nbCPU)
		{
			nbFreeThreads=0;
			if(threads!=null) for(int i=0;i<threads.length;i++) threads[i].Kill();
			threads=null;
			threads=new ComputeFeaturesThread[nbThreads];
			for(int i=0;i<nbThreads;i++)
			{
				threads[i]=new ComputeFeaturesThread(i, log);
				threads[i].start();
			}
			synchronized(this) { while(nbFreeThreads != nbThreads) try { wait(); } catch(InterruptedException e) { e.printStackTrace(); } }
		}

		try
		{
			BufferedImage imdapi=ImageIO.Read(segmentationdir+"/ZProjectionDAPI.png"), nuclei=ImageIO.Read(segmentationdir+"/Nuclei Basins.tif");
			float[] distmap=(FE_DistanceFromBorder?ComputeDistances(imdapi, nuclei, segmentationdir, nbCPU):null);

			// Nuclei labels are imported as stored, not relabeled, so label values index rows,
			// sizes and nucleipos directly.
			ccl.ImportLabels(((DataBufferInt)nuclei.getRaster().getDataBuffer()).getData(), nuclei.getWidth(), nuclei.getHeight());
			ccl.ComputeBoundingBoxes();
			final int[] nuclabels=ccl.Labels1D();
			final int[] nucsizes=ccl.Sizes();
			final float[] nucleipos=new float[ccl.ConnectedComponentsNumber()+1];
			
			BufferedImage cells=ImageIO.Read(segmentationdir+"/Cell Basins.tif");
			cellccl.ImportLabels(((DataBufferInt)cells.getRaster().getDataBuffer()).getData(), cells.getWidth(), cells.getHeight());
			// The raw cell labels overwrite cellccl's label array, so cell values stay aligned
			// with nucleus values at the same pixels.
			System.arraycopy(((DataBufferInt)cells.getRaster().getDataBuffer()).getData(), 0, cellccl.Labels1D(), 0, cellccl.Labels1D().length);
			cellccl.ComputeBoundingBoxes();
			final int[] cellslabels=cellccl.Labels1D();
			final int[] cellsizes=cellccl.Sizes();
			final float[] cellspos=new float[cellccl.ConnectedComponentsNumber()+1];
			final float[] ringspos=new float[cellccl.ConnectedComponentsNumber()+1];
			final float[] rimpos=new float[cellccl.ConnectedComponentsNumber()+1];
			final int rimcount[]=new int[cellccl.ConnectedComponentsNumber()+1];
			dmc.ComputeGrayLevel(cells, sem3, true);
			// Per-pixel distance map of the cell labels; rim pixels are those at or below
			// FE_Rim_Size.
			final float[] rimdm=dmc.getMontanariMap1D();

			BufferedImage rgbnuclei=ImageNew.Same(imdapi, BufferedImage.TYPE_3BYTE_BGR), rgbcells=ImageNew.Same(cells, BufferedImage.TYPE_3BYTE_BGR);

			StructuringElement senuclei=null, secells=null;
			if(FE_SubtractBackground)
			{
				BufferedImage im=ImageNew.Same(nuclei, BufferedImage.TYPE_BYTE_GRAY);
				ImageComparator.Compare(nuclei, "!=", 0, 255, 0, im);
				dmc.Compute(im, sem3);
				// The top-hat element is one hexagon step size larger than needed, plus 7: a
				// largest distance of 12.4 rounds to 12 and gives size 19.
				int max=(int)(AF.Maximum(dmc.getMontanariMap1D())+0.5);
				//restricts the SE to what is needed according to the image
				senuclei=new StructuringElement(new Object[]{max+7,StructuringElement.HEXAGON});
					ImageComparator.Compare(cells, "!=", 0, 255, 0, im);
					dmc.Compute(im, sem3);
					max=(int)(AF.Maximum(dmc.getMontanariMap1D())+0.5);
				secells=new StructuringElement(new Object[]{max+7,StructuringElement.HEXAGON});

				im=allocator.Release(im);
			}

			Iterator<RoundCycle> iterrc=rclist.iterator();
			while(iterrc.hasNext())
			{	
				RoundCycle rc=iterrc.next();

				BufferedImage staining=LoadImage(inputdir, rc.round, rc.cycle);
				if(FE_SaveImages) ImageIO.Write(staining, segmentationdir+"/"+rc.marker+".png", ImageIO.PNG);
				// Positive pixels are those at or above minthreshold and at or below maxthreshold,
				// measured on the raw staining before normalization.
				BufferedImage postain=binary.Filter(staining, rc.minthreshold, nbCPU);
					ImageComparator.Compare(staining, "<=", rc.maxthreshold, postain, 0, postain);
				short[] sbpos=((DataBufferUShort)postain.getRaster().getDataBuffer()).getData();

				if(FE_SaveImages) ImageIO.Write(ImageConverter.UShortGrayToBinary(postain), segmentationdir+"/"+rc.marker+"+ Segmentation.png", ImageIO.PNG);

				// Intensities are scaled by exposurebaseline/exposure: baseline 100 and exposure
				// 200 halve every value, so 3000 becomes 1500. Patches and the mean-based
				// positivity in the workers use these scaled values.
				ImageArithmetic.Multiply(staining, (double)rc.exposurebaseline/rc.exposure, staining, 0,0, 0xFFFF, 0xFFFF);
				if(FE_SaveImages) ImageIO.Write(staining, segmentationdir+"/"+rc.marker+" Normalized.png", ImageIO.PNG);

				Arrays.fill(nucleipos, 0f);
				for(int i=0;i<sbpos.length;i++) if(sbpos[i]!=0) nucleipos[nuclabels[i]]++;
				// Fraction of positive pixels per nucleus: 50 positive pixels in a 200-pixel
				// nucleus give 0.25.
				for(int i=0;i<nucleipos.length;i++) nucleipos[i]/=nucsizes[i];

				Arrays.fill(cellspos, 0f);
				for(int i=0;i<sbpos.length;i++) if(sbpos[i]!=0) cellspos[cellslabels[i]]++;
				for(int i=0;i<cellspos.length;i++) cellspos[i]/=cellsizes[i];

				Arrays.fill(ringspos, 0f);
				// A pixel counts toward the ring when its cell label differs from the nucleus
				// label there, which relies on each cell keeping its nucleus's label. The divisor
				// is the cell size minus the nucleus size, and a zero difference gives 0.
				for(int i=0;i<sbpos.length;i++) if(sbpos[i]!=0 && cellslabels[i]!=0 && cellslabels[i]!=nuclabels[i]) ringspos[cellslabels[i]]++;
				for(int i=0;i<cellspos.length;i++) if(cellsizes[i]-nucsizes[i]==0) ringspos[i]=0; else ringspos[i]/=cellsizes[i]-nucsizes[i];
				
				Arrays.fill(rimpos, 0f);
				Arrays.fill(rimcount, 0);
				// rimcount holds each cell's rim size and rimpos its positive rim pixels; cells
				// with no rim pixels get 0.
				for(int i=0;i<sbpos.length;i++) if(cellslabels[i]!=0 && rimdm[i]<=FE_Rim_Size) { rimcount[cellslabels[i]]++; if(sbpos[i]!=0) rimpos[cellslabels[i]]++; }
				for(int i=0;i<cellspos.length;i++) if(rimcount[i]==0) rimpos[i]=0; else rimpos[i]/=rimcount[i];

				// Each branch cuts one masked patch per object from the staining and from its
				// white top-hat when background subtraction is on (otherwise a copy of the list),
				// then writes the table for that compartment.
				switch(rc.type)
				{
					case "Nucleus":
					{
						List<BufferedImage> nucleilist=SeparateNucleiCells(ccl, staining); List<BufferedImage> bsnucleilist=null;
						if(FE_SubtractBackground)
						{
							BufferedImage imwth=wth.Filter(staining, senuclei, nbCPU);
							bsnucleilist=SeparateNucleiCells(ccl, imwth);
							if(FE_SaveImages) ImageIO.Write(imwth, segmentationdir+"/"+rc.marker+" SBnuclei.png", ImageIO.PNG);
							imwth=allocator.Release(imwth);
						}
						else bsnucleilist=ListNew.Clone(nucleilist);

						FichierTabule nucfeatures=ComputeFeatures(ccl, nucleilist, bsnucleilist, nucleipos, distmap, rc, true, nbCPU);
						nucfeatures.Write(featuresdir+"/Nuclei - "+rc.marker+".txt", false);

						nucleilist.clear(); bsnucleilist.clear(); bsnucleilist=null; nucleilist=null; nucfeatures.Kill(); nucfeatures=null;
					} break;
					case "Cell":
					{
						List<BufferedImage> cellslist=SeparateNucleiCells(cellccl, staining); List<BufferedImage> bscellslist=null;
						if(FE_SubtractBackground)
						{
							BufferedImage imwth=wth.Filter(staining, secells, nbCPU);
							bscellslist=SeparateNucleiCells(cellccl, imwth);
							if(FE_SaveImages) ImageIO.Write(imwth, segmentationdir+"/"+rc.marker+" SBcells.png", ImageIO.PNG);
							imwth=allocator.Release(imwth);
						}
						else bscellslist=ListNew.Clone(cellslist);

						FichierTabule cellfeatures=ComputeFeatures(cellccl, cellslist, bscellslist, cellspos, distmap, rc, false, nbCPU);
						cellfeatures.Write(featuresdir+"/Cells - "+rc.marker+".txt", false);

						cellslist.clear(); bscellslist.clear(); bscellslist=null; cellslist=null; cellfeatures.Kill(); cellfeatures=null;
					} break;
					case "Ring":
					{
						List<BufferedImage> cellsminusnucleilist=SeparateCellsMinusNuclei(ccl, cellccl, staining); List<BufferedImage> bscellsminusnucleilist=null;
						if(FE_SubtractBackground)
						{
							BufferedImage imwth=wth.Filter(staining, secells, nbCPU);
							bscellsminusnucleilist=SeparateCellsMinusNuclei(ccl, cellccl, imwth);
							if(FE_SaveImages) ImageIO.Write(imwth, segmentationdir+"/"+rc.marker+" SBcells.png", ImageIO.PNG);
							imwth=allocator.Release(imwth);
						}
						else bscellsminusnucleilist=ListNew.Clone(cellsminusnucleilist);

						FichierTabule cellminusnucleifeatures=ComputeFeatures(cellccl, cellsminusnucleilist, bscellsminusnucleilist, ringspos, distmap, rc, false, nbCPU);
						cellminusnucleifeatures.Write(featuresdir+"/Ring - "+rc.marker+".txt", false);

						cellsminusnucleilist.clear(); bscellsminusnucleilist.clear(); bscellsminusnucleilist=null; cellsminusnucleilist=null;
						cellminusnucleifeatures.Kill(); cellminusnucleifeatures=null;
					} break;
					case "Rim":
					{
						List<BufferedImage> cellsrimlist=SeparateCellsRim(rimdm, cellccl, staining);
						List<BufferedImage> bscellsrimlist=null;
						if(FE_SubtractBackground)
						{
							BufferedImage imwth=wth.Filter(staining, secells, nbCPU);
							bscellsrimlist=SeparateCellsRim(rimdm, cellccl, imwth);
							if(FE_SaveImages) ImageIO.Write(imwth, segmentationdir+"/"+rc.marker+" SBcells.png", ImageIO.PNG);
							imwth=allocator.Release(imwth);
						}
						else bscellsrimlist=ListNew.Clone(cellsrimlist);

						FichierTabule cellrimfeatures=ComputeFeatures(cellccl, cellsrimlist, bscellsrimlist, rimpos, distmap, rc, false, nbCPU);
						cellrimfeatures.Write(featuresdir+"/Rim - "+rc.marker+".txt", false);
						
						cellsrimlist.clear(); bscellsrimlist.clear(); bscellsrimlist=null; cellsrimlist=null; cellrimfeatures.Kill(); cellrimfeatures=null;
					} break;

					case "All": case "Everything":
					{
					//Nuclei
						List<BufferedImage> nuclist=SeparateNucleiCells(ccl, staining); List<BufferedImage> bsnuclist=null;
						if(FE_SubtractBackground)
						{
							BufferedImage imwth=wth.Filter(staining, senuclei, nbCPU);
							bsnuclist=SeparateNucleiCells(ccl, imwth);
							if(FE_SaveImages) ImageIO.Write(imwth, segmentationdir+"/"+rc.marker+" SBnuclei.png", ImageIO.PNG);
							imwth=allocator.Release(imwth);
						}
						else bsnuclist=ListNew.Clone(nuclist);

						FichierTabule nucleifeatures=ComputeFeatures(ccl, nuclist, bsnuclist, nucleipos, distmap, rc, true, nbCPU);
						nucleifeatures.Write(featuresdir+"/Nuclei - "+rc.marker+".txt", false);

						nuclist.clear(); bsnuclist.clear(); bsnuclist=null; nuclist=null; nucleifeatures.Kill(); nucleifeatures=null;
						// In this branch the cell top-hat is computed once and reused for the
						// cell, ring and rim patches.
						BufferedImage imwth=( FE_SubtractBackground ? wth.Filter(staining, secells, nbCPU) : null );
						if(FE_SubtractBackground && FE_SaveImages) ImageIO.Write(imwth, segmentationdir+"/"+rc.marker+" SBcells.png", ImageIO.PNG);

					//Cells 
						List<BufferedImage> celllist=SeparateNucleiCells(cellccl, staining); List<BufferedImage> bscelllist=( FE_SubtractBackground ? SeparateNucleiCells(cellccl, imwth) : ListNew.Clone(celllist) );
						FichierTabule cellsfeatures=ComputeFeatures(cellccl, celllist, bscelllist, cellspos, distmap, rc, false, nbCPU);
						cellsfeatures.Write(featuresdir+"/Cells - "+rc.marker+".txt", false);

						celllist.clear(); bscelllist.clear(); bscelllist=null; celllist=null; cellsfeatures.Kill(); cellsfeatures=null;

					//Cells minus nuclei (ring)
						List<BufferedImage> cellsminusnuclist=SeparateCellsMinusNuclei(ccl, cellccl, staining); List<BufferedImage> bscellsminusnuclist=( FE_SubtractBackground ? SeparateCellsMinusNuclei(ccl, cellccl, imwth) : ListNew.Clone(cellsminusnuclist) );
						FichierTabule cellminusnucfeatures=ComputeFeatures(cellccl, cellsminusnuclist, bscellsminusnuclist, ringspos, distmap, rc, false, nbCPU);
						cellminusnucfeatures.Write(featuresdir+"/Ring - "+rc.marker+".txt", false);

						cellsminusnuclist.clear(); bscellsminusnuclist.clear(); bscellsminusnuclist=null; cellsminusnuclist=null; cellminusnucfeatures.Kill(); cellminusnucfeatures=null;

					//Cells rim
						List<BufferedImage> cellrimlist=SeparateCellsRim(rimdm, cellccl, staining); List<BufferedImage> bscellrimlist=( FE_SubtractBackground ? SeparateCellsRim(rimdm, cellccl, imwth) : ListNew.Clone(cellrimlist) );
						FichierTabule cellrimfeats=ComputeFeatures(cellccl, cellrimlist, bscellrimlist, rimpos, distmap, rc, false, nbCPU);
						cellrimfeats.Write(featuresdir+"/Rim - "+rc.marker+".txt", false);
						
						cellrimlist.clear(); bscellrimlist.clear(); bscellrimlist=null; cellrimlist=null; cellrimfeats.Kill(); cellrimfeats=null;
					} break;
					// RoundCycle yields only the six names above; an Error thrown here is caught
					// below and ends the marker loop for this folder.
					default: throw new Error("Unknown type '"+rc.type+"'. Must not occur, you moron!!!");
				}

				// Overlays show each nucleus and cell coloured from its positive fraction, over
				// the DAPI image and over the staining respectively.
				if(FE_SaveImages)
				{
					ImageIO.tag=1;
					ImageConverter.GrayToColor(imdapi, rgbnuclei); ImageDrawer.Cells(rgbnuclei, nuclabels, nucleipos, Colors.CYAN, Colors.RED);
						ImageIO.Write(rgbnuclei, segmentationdir+"/"+rc.marker+" Nuclei+.png", ImageIO.PNG);
					ImageConverter.GrayToColor(staining, rgbcells); ImageDrawer.Cells(rgbcells, cellslabels, cellspos, Colors.CYAN, Colors.RED);
						ImageIO.Write(rgbcells, segmentationdir+"/"+rc.marker+" Cells+.png", ImageIO.PNG);
					ImageIO.tag=0;
				}

				sbpos=null; postain=null; staining=null; rc=null;
			}

		//DAPI
			Arrays.fill(nucleipos, 1f);
			List<BufferedImage> nucleilist=SeparateNucleiCells(ccl, imdapi); List<BufferedImage> bsnucleilist=null;
			if(FE_SubtractBackground)
			{
				BufferedImage imwth=wth.Filter(imdapi, senuclei, nbCPU);
				bsnucleilist=SeparateNucleiCells(ccl, imwth);
				imwth=allocator.Release(imwth);
			}
			else bsnucleilist=ListNew.Clone(nucleilist);

			// The first table entry supplies thresholds and round data for this call, so the table
			// needs at least one line.
			FichierTabule nucfeatures=ComputeFeatures(ccl, nucleilist, bsnucleilist, nucleipos, distmap, rclist.get(0), true, nbCPU);
			Arrays.fill(nucfeatures.getColumnString(7), "+");
			Arrays.fill(nucfeatures.getColumnDouble(8), 1.0);
			nucfeatures.Write(featuresdir+"/DAPI.txt", false);

			nucleilist.clear(); bsnucleilist.clear(); bsnucleilist=null; nucleilist=null; nucfeatures.Kill(); nucfeatures=null;

			rgbcells=null; rgbnuclei=null; cells=null; nuclei=null; imdapi=null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			log.addNewException(ex, "Cannot extract features from "+segmentationdir);
		}
		catch(Error e)
		{
			e.printStackTrace();
			log.addNewError(e, "Cannot extract features from "+segmentationdir);
		}

		System.out.println("Features extraction done. "+Copyright+"\n");
		log.Stop();
	}
//Features computation
	private void setFeaturesParameters(DZMfeatures dzm, Haralick haralick, LocalBinaryPattern lbp, PatternSpectrum ps, SZMfeatures szm, ShapeIndexesComputer sic)
	{
		dzm.Parameters(64, 1, sem3.Clone(), false, false, new LinearGLR(64), 0, true);
		haralick.Parameters(new LinearGLR(64), 64, 0);
		lbp.Parameters(selbp8.Clone(), LocalBinaryPattern.UNIFORM2, 0);
		ps.Parameters(1, 7, 2, 0, -2);
		szm.Parameters(64, 1, new LinearGLR(64), 0, true);

		sic.Indexes[3]=null;
		sic.Indexes[5]=null;
		sic.Indexes[10]=null;
		Arrays.fill(sic.Indexes, 13, 20, null);
		sic.Indexes[22]=null;
		sic.Indexes[24]=null;
		sic.Indexes[25]=null;
	}

	/**
	 * Returns one patch per label, in label order, so list index i-1 holds label i; the workers
	 * rely on that to write row i. Each patch is the label's bounding box, widened by 1 pixel when
	 * autocrop is on and clamped to the image, with pixels of other labels set to 0.
	 */
	private List<BufferedImage> SeparateNucleiCells(UnionFindCcl ccl, BufferedImage staining)
	{
	    List<BufferedImage> images=new ArrayList<>(ccl.ConnectedComponentsNumber()+13);

	    final int width=staining.getWidth(), height=staining.getHeight();
	    final int margin=(autocrop?1:0);

		final int[] labels=ccl.Labels1D();
		final int[] minx=ccl.minx(), maxx=ccl.maxx(), miny=ccl.miny(), maxy=ccl.maxy();

		for(int i=1;i<=ccl.ConnectedComponentsNumber();i++)
		{
			// Clamping keeps boxes inside the image: minx 0 with margin 1 gives sx 0, not -1.
			int sx=minx[i]-margin<0?0:minx[i]-margin, sy=miny[i]-margin<0?0:miny[i]-margin;
			int ex=width<=(maxx[i]+margin)?width-1:maxx[i]+margin, ey=height<=(maxy[i]+margin)?height-1:maxy[i]+margin;
		
			BufferedImage patch=ImageNew.SubImage(staining, sx, sy, ex, ey);
			// The staining must be 16-bit gray, since the patch raster is read as unsigned shorts.
			short[] sbpatch=((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();

			int p=0;
			for(int y=sy;y<=ey;y++)
			{
				final int x=sx;
				int pos=x+y*width;
				for(int x2=x;x2<=ex;x2++, pos++, p++) if(labels[pos]!=i) sbpatch[p]=0;
			}
	
			//add fixed value border
			if(!autocrop) patch=ImageOperations.Padding(patch, patch.getWidth()+2*margin, patch.getHeight()+2*margin, 0);
			images.add(patch);

			sbpatch=null; patch=null;
		}

	    return images;
	}
	/**
	 * Like SeparateNucleiCells, but each patch keeps only the part of the cell outside its
	 * nucleus.
	 */
	private List<BufferedImage> SeparateCellsMinusNuclei(UnionFindCcl nucccl, UnionFindCcl cellccl, BufferedImage staining) throws IOException
	{
	    List<BufferedImage> images=new ArrayList<>(ccl.ConnectedComponentsNumber()+13);

	    final int width=staining.getWidth(), height=staining.getHeight();
	    final int margin=(autocrop?1:0);

		final int[] minx=cellccl.minx(), maxx=cellccl.maxx(), miny=cellccl.miny(), maxy=cellccl.maxy();
		final int[] celllabels=cellccl.Labels1D().clone(); //clone
			// Subtracting nucleus labels from a clone of the cell labels turns pixels of cell 5
			// inside nucleus 5 into 0, while pixels outside any nucleus keep 5; the clone leaves
			// cellccl's labels intact for the other compartments.
			ArrayArithmetic.Subtract(celllabels, nucccl.Labels1D(), celllabels, 0, 0);

		for(int i=1;i<=ccl.ConnectedComponentsNumber();i++)
		{
			int sx=minx[i]-margin<0?0:minx[i]-margin, sy=miny[i]-margin<0?0:miny[i]-margin;
			int ex=width<=(maxx[i]+margin)?width-1:maxx[i]+margin, ey=height<=(maxy[i]+margin)?height-1:maxy[i]+margin;
		
			BufferedImage patch=ImageNew.SubImage(staining, sx, sy, ex, ey);
			short[] sbpatch=((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();

			int p=0;
			for(int y=sy;y<=ey;y++)
			{
				final int x=sx;
				int pos=x+y*width;
				for(int x2=x;x2<=ex;x2++, pos++, p++) if(celllabels[pos]!=i) sbpatch[p]=0;
			}

			//add fixed value border
			if(!autocrop) patch=ImageOperations.Padding(patch, patch.getWidth()+2, patch.getHeight()+2, 0);
			images.add(patch);

			sbpatch=null; patch=null;
		}

	    return images;
	}
	/**
	 * Like SeparateNucleiCells, but each patch keeps only the cell pixels within FE_Rim_Size of
	 * the cell boundary in the distance map dm.
	 */
	private List<BufferedImage> SeparateCellsRim(float dm[], UnionFindCcl cellccl, BufferedImage staining) throws IOException
	{
	    List<BufferedImage> images=new ArrayList<>(ccl.ConnectedComponentsNumber()+13);

	    final int width=staining.getWidth(), height=staining.getHeight();
	    final int margin=(autocrop?1:0);

		final int[] minx=cellccl.minx(), maxx=cellccl.maxx(), miny=cellccl.miny(), maxy=cellccl.maxy();
		final int[] celllabels=cellccl.Labels1D().clone(); //clone
			// With FE_Rim_Size 3, a pixel at distance 2.0 stays in the rim and one at 4.0 is
			// dropped.
			for(int i=0;i<celllabels.length;i++) if(dm[i]>FE_Rim_Size) celllabels[i]=0;

		for(int i=1;i<=ccl.ConnectedComponentsNumber();i++)
		{
			int sx=minx[i]-margin<0?0:minx[i]-margin, sy=miny[i]-margin<0?0:miny[i]-margin;
			int ex=width<=(maxx[i]+margin)?width-1:maxx[i]+margin, ey=height<=(maxy[i]+margin)?height-1:maxy[i]+margin;
		
			BufferedImage patch=ImageNew.SubImage(staining, sx, sy, ex, ey);
			short[] sbpatch=((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();

			int p=0;
			for(int y=sy;y<=ey;y++)
			{
				final int x=sx;
				int pos=x+y*width;
				for(int x2=x;x2<=ex;x2++, pos++, p++) if(celllabels[pos]!=i) sbpatch[p]=0;
			}

			//add fixed value border
			if(!autocrop) patch=ImageOperations.Padding(patch, patch.getWidth()+2, patch.getHeight()+2, 0);
			images.add(patch);

			sbpatch=null; patch=null;
		}

	    return images;
	}

//Features computers
	private BasicMeasures basic=null;
	private DZMfeatures dzm=null;
	private Haralick haralick=null;
	private LocalBinaryPattern lbp=null;
	private PatternSpectrum ps=null;
	private SZMfeatures szm=null;
	private ShapeIndexesComputer sic=null;

	/**
	 * Builds the features table for one compartment and one marker, has the workers fill it, then
	 * normalizes column 11. Row 0 is reserved and object rows start at 1. The 27 fixed columns
	 * come first, then the pattern spectrum, LBP, Haralick, SZM and DZM blocks, then, for nuclei,
	 * the shape indexes and three axis columns.
	 */
	private FichierTabule ComputeFeatures(UnionFindCcl ccl, List<BufferedImage> images, List<BufferedImage> bsimages, float[] overlap, float[] distmap, RoundCycle rc, boolean nuclei, int nbCPU) throws IOException
	{
		final int nbPS=ps.Features().length, nbLBP=lbp.Features().length, nbHaralick=haralick.Features().length, nbSZM=szm.Features().length, nbDZM=dzm.Features().length, nbSI=sic.Features().length;
		// Texture blocks are added only when FE_BiasedFeaturesOnly is off, and the shape indexes
		// plus three axis columns only for nuclei.
		final int[] types=new int[27+(FE_BiasedFeaturesOnly?0:nbPS+nbLBP+nbHaralick+nbSZM+nbDZM+(nuclei?nbSI+3:0))];
			Arrays.fill(types, FichierTabule.DOUBLE);
			Arrays.fill(types, 0, 5, FichierTabule.INTEGER);
			types[7]=FichierTabule.STRING;
			types[9]=FichierTabule.INTEGER;
			Arrays.fill(types, 15, 26, FichierTabule.INTEGER);

		final FichierTabule features=new FichierTabule(ccl.ConnectedComponentsNumber()+1, types, "");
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

		if(!FE_BiasedFeaturesOnly)
		{
			int pos=27;
			String[] names=ps.FeaturesNames();
			for(int i=0;i<nbPS;i++) features.setColumnName(pos+i, names[i]);
			pos+=nbPS; names=lbp.FeaturesNames();
			for(int i=0;i<nbLBP;i++) features.setColumnName(pos+i, names[i]);
			pos+=nbLBP; names=haralick.FeaturesNames();
			for(int i=0;i<nbHaralick;i++) features.setColumnName(pos+i, names[i]);
			pos+=nbHaralick; names=szm.FeaturesNames();
			for(int i=0;i<nbSZM;i++) features.setColumnName(pos+i, names[i]);
			pos+=nbSZM; names=dzm.FeaturesNames();
			for(int i=0;i<nbDZM;i++) features.setColumnName(pos+i, names[i]);
			if(nuclei)
			{
				pos+=nbDZM; names=sic.FeaturesNames();
				for(int i=0;i<nbSI;i++) features.setColumnName(pos+i, names[i]);
				features.setColumnName(pos+nbSI, "Orientation");
				features.setColumnName(pos+nbSI+1, "Main Axis");
				features.setColumnName(pos+nbSI+2, "Secondary Axis");
			}
		}
		
		features.setValue(0, 7, PartialCyclicIF.this.Copyright); //write comments on first line

		// The images are split into equal ranges, and the last worker also takes the remainder: 10
		// objects and 3 workers give ranges [0,3), [3,6) and [6,10).
		int step=(features.Height()-1)/nbThreads, t=0;
		// Reset before the workers start; each worker increments it once when its range is done,
		// and the wait below returns when all are back.
		nbFreeThreads=0;
		for(t=0;t<nbThreads-1;t++)
		{
			threads[t].Parameters(features, images, bsimages, t*step, (t+1)*step, overlap, ccl, distmap, rc, nuclei);
			synchronized(threads[t].lock) { threads[t].lock.notify(); }
		}
		threads[t].Parameters(features, images, bsimages, t*step, features.Height()-1, overlap, ccl, distmap, rc, nuclei);
			synchronized(threads[t].lock) { threads[t].lock.notify(); }
		synchronized(this) { while(nbFreeThreads!=nbThreads) try { wait(); } catch(InterruptedException e) { e.printStackTrace(); } }
		
	//Normalizes
		double[] means=features.getColumnDouble(11);
		// Column 11 is divided by the smallest mean among rows marked "+": with positive means 800
		// and 1200, the 1200 row becomes 1.5. With no "+" row, minmean stays above 65536 and
		// minthreshold is used as the divisor.
		double minmean=Double.MAX_VALUE;
		for(int i=1;i<means.length;i++)
			if(features.getValueString(i, 7).equals("+") && means[i]<minmean) minmean=means[i];
		if(65536.0<minmean) minmean=rc.minthreshold;

		ArrayArithmetic.Divide(means, minmean, means);

		means=null;
		return features;
	}
	/**
	 * Returns, per nucleus label, the smallest distance from its pixels to the outer contour of
	 * the tissue, or -1 for labels with no pixel inside the closed tissue mask. The mask is built
	 * from the nuclei by closing, repeated pseudo convex hulls and keeping the largest component;
	 * mask and contour images are written to outputdir.
	 */
	private float[] ComputeDistances(BufferedImage zproj, BufferedImage labels, String outputdir, int nbCPU) throws IOException
	{
		BufferedImage im=ImageNew.Same(labels, BufferedImage.TYPE_BYTE_GRAY);
			ImageComparator.Compare(labels, "!=", 0, 255, 0, im);

	//Retrieve outer borders
		BufferedImage rgb=ImageConverter.GrayToColor(im);
		BufferedImage closed=close.Filter(im, sedisk53, nbCPU);
		ImageNew.Copy(closed, im);
		pch.Compute(im, null, nbCPU);
		BufferedImage map=pch.Hull();
			// Going by how Compare is used here, the hull map becomes 255 where its value is 4 and
			// 0 elsewhere.
			ImageComparator.Compare(map, "==", 4, 255, 0, map);
		ccl.Label(map, 0, true);
		int sizes[]=ccl.Sizes();
		int max=AF.Maximum(sizes, 1, sizes.length);
			// Only components at least as large as the biggest remain, so ties for the largest
			// size are all kept.
			ccl.DeleteSmallerThan(map, max);
		ImageComparator.Compare(map, "==", 255, im, 0, im);
		pch.Compute(im, null, nbCPU);
			ImageComparator.Compare(map, "==", 4, 255, 0, map);
		BufferedImage dilated=dilate.Filter(map, sedisk53, nbCPU);
		invert.Filter(dilated, dilated, nbCPU);
		BufferedImage contour=ImageOperations.Contour(dilated, true);
		pch.Compute(im, contour, nbCPU);
			ImageComparator.Compare(map, "==", 5, 255, 0, map);
		close.Filter(map, sedisk53, closed, nbCPU);
		ccl.Label(closed, 0, true);
		sizes=ccl.Sizes();
		max=AF.Maximum(sizes, 1, sizes.length);
			ccl.DeleteSmallerThan(closed, max);
			ImageIO.Write(closed, outputdir+"/Nuclei Contour Mask.png", ImageIO.PNG);
		contour=ImageOperations.Contour(closed, true);
		ImageDrawer.Draw(rgb, contour, Colors.RED);
			ImageIO.Write(rgb, outputdir+"/Nuclei Contour.png", ImageIO.PNG);

	//Distance from border
			max=(int)IF.Maximum(labels);
		boolean[] touching=new boolean[max+1]; Arrays.fill(touching, false);
		float[] distances=new float[max+1]; Arrays.fill(distances, Float.MAX_VALUE);

		// The map becomes 0 on contour pixels and 255 elsewhere, so the distance map below is
		// measured from the contour.
		ImageComparator.Compare(contour, "!=", 0, 0, 255, map);
		dmc.ComputeGrayLevel(map, sem3, true);
		float[] distmap=dmc.getMontanariMap1D();

		int[] iblabels=((DataBufferInt)labels.getRaster().getDataBuffer()).getData();
		byte[] bbcontour=((DataBufferByte)closed.getRaster().getDataBuffer()).getData();

		for(int i=0;i<iblabels.length;i++)
			if(iblabels[i]!=0)
			{
				final int label=iblabels[i];
				if(distmap[i]<distances[label]) distances[label]=distmap[i];
				if(bbcontour[i]!=0) touching[label]=true;
			}

		// Labels that never had a pixel inside the closed mask, including label 0 and unused
		// labels, get -1.
		for(int i=0;i<touching.length;i++) if(!touching[i]) distances[i]=-1;

		rgb=null; map=null; dilated=null; contour=null; closed=null; System.gc();
			
		return distances;
	}

//Features parallel computing
	protected synchronized void addFreeThread() { nbFreeThreads++; notify(); }
	/**
	 * Worker with its own feature computers, so workers share only the output table and the input
	 * lists. The main thread sets its range with Parameters and then notifies its lock; the worker
	 * fills the rows of that range and waits again.
	 */
	private class ComputeFeaturesThread extends Thread
	{
		private final BasicMeasures cft_basic;
		private final DZMfeatures cft_dzm;
		private final Haralick cft_haralick;
		private final LocalBinaryPattern cft_lbp;
		private final PatternSpectrum cft_ps;
		private final SZMfeatures cft_szm;
		private final ShapeIndexesComputer cft_sic;
	    private final int nbPS, nbLBP, nbHaralick, nbSZM, nbDZM, nbSI;
		private final ImageFeatures IFt=new ImageFeatures();
		private final LogFile log;
		
		private int immin=0, immax=0;
		private FichierTabule features=null;
		private List<BufferedImage> images=null, bsimages=null;
		private float[] overlap=null;
		private RoundCycle rc=null;
		private int[] minx=null, maxx=null, miny=null, maxy=null;
		private float[] distmap=null;
		private boolean nuclei=false;
		public final Object lock=new Object();
		private boolean Kill=false;

		public ComputeFeaturesThread(int number, LogFile log)
		{
			cft_basic=new BasicMeasures(); cft_dzm=new DZMfeatures(); cft_haralick=new Haralick(); cft_lbp=new LocalBinaryPattern(); cft_ps=new PatternSpectrum(); cft_szm=new SZMfeatures(); cft_sic=new ShapeIndexesComputer(); 
			PartialCyclicIF.this.setFeaturesParameters(cft_dzm, cft_haralick, cft_lbp, cft_ps, cft_szm, cft_sic);
			nbPS=cft_ps.Features().length; nbLBP=cft_lbp.Features().length; nbHaralick=cft_haralick.Features().length; nbSZM=cft_szm.Features().length; nbDZM=cft_dzm.Features().length; nbSI=cft_sic.Features().length;
			this.log=log;
		}
		/**
		 * After the flag is set, the notify wakes the worker, which returns instead of processing
		 * a range.
		 */
		public synchronized void Kill() { Kill=true; synchronized(lock) { lock.notify(); } }
		public void Parameters(FichierTabule features, List<BufferedImage> images, List<BufferedImage> bsimages, int immin, int immax, float[] overlap, UnionFindCcl ccl, float distmap[], RoundCycle rc, boolean nuclei)
		{
			this.features=features;
			this.images=images; this.bsimages=bsimages;
			this.immin=immin; this.immax=immax;
			this.overlap=overlap; this.distmap=distmap; this.rc=rc;
			this.nuclei=nuclei;

			minx=ccl.minx(); maxx=ccl.maxx(); miny=ccl.miny(); maxy=ccl.maxy();
		}
		public void run()
		{
			while(true)
			{
				// The worker registers while holding lock and releases it only by waiting, so the
				// main thread's notify, which needs the same lock, cannot come before the wait.
				synchronized(lock) { try { PartialCyclicIF.this.addFreeThread(); lock.wait(); } catch(InterruptedException e) { e.printStackTrace(); } }

				if(Kill) return;
	
				// im indexes the patch lists, and nb = im + 1 is both the table row and the object
				// label.
				for(int im=immin, nb=im+1; im<immax; im++, nb++)
				{
				 	try
					{
						BufferedImage image=images.get(im), bsimage=bsimages.get(im);

						features.setValue(nb, 0, nb);
						features.setValue(nb, 1, minx[nb]);
						features.setValue(nb, 2, miny[nb]);
						features.setValue(nb, 3, maxx[nb]);
						features.setValue(nb, 4, maxy[nb]);
						features.setValue(nb, 8, overlap[nb]);
						// An empty background-subtracted patch is marked "-" and keeps only its
						// label, box and overlap columns.
						if(ImageTools.isBlack(bsimage))
						{
							features.setValue(nb, 7, "-");
							continue;
						}
						cft_basic.Compute(bsimage, true);
						features.setValue(nb, 5, minx[nb]+cft_basic.Centroid.X);
						features.setValue(nb, 6, miny[nb]+cft_basic.Centroid.Y);
						IFt.Moments(bsimage, 0);
						features.setValue(nb, 9, (int)IFt.Size());
						features.setValue(nb, 10, IFt.Average());
						// The mean is written twice; column 11 is later divided by the smallest
						// positive mean in ComputeFeatures.
						features.setValue(nb, 11, IFt.Average());
						features.setValue(nb, 12, IFt.Variance());
						features.setValue(nb, 13, IFt.Skewness());
						features.setValue(nb, 14, IFt.Kurtosis());
						// Objects under 53 pixels are marked "-" and get no ranks, texture
						// features or threshold check.
						if((int)IFt.Size()<53)
						{
							features.setValue(nb, 7, "-");
							continue;
						}
						IFt.Ranks(bsimage, 0);
						features.setValue(nb, 15, (int)IFt.Rank01());
						features.setValue(nb, 16, (int)IFt.Rank025());
						features.setValue(nb, 17, (int)IFt.Rank05());
						features.setValue(nb, 18, (int)IFt.Rank10());
						features.setValue(nb, 19, (int)IFt.Rank25());
						features.setValue(nb, 20, (int)IFt.Rank50());
						features.setValue(nb, 21, (int)IFt.Rank75());
						features.setValue(nb, 22, (int)IFt.Rank90());
						features.setValue(nb, 23, (int)IFt.Rank95());
						features.setValue(nb, 24, (int)IFt.Rank975());
						features.setValue(nb, 25, (int)IFt.Rank99());
						features.setValue(nb, 26, (distmap==null?-1:(int)distmap[nb]));
			
						// Blocks are written in the same order ComputeFeatures names them;
						// reordering one side misaligns every later column.
						if(!PartialCyclicIF.this.FE_BiasedFeaturesOnly)
						{
							int pos=27;
							cft_ps.Compute(bsimage, null, cft_ps.ForbiddenValue(), 1);
							double feat[]=cft_ps.Features();
							for(int i=0;i<feat.length;i++) features.setValue(nb, pos+i, feat[i]);
							pos+=nbPS;

							cft_lbp.Compute(bsimage, null, cft_lbp.ForbiddenValue(), 1);
							feat=cft_lbp.Features();
							for(int i=0;i<feat.length;i++) features.setValue(nb, pos+i, feat[i]);
							pos+=nbLBP;

							cft_haralick.Compute(bsimage, (BufferedImage)null, cft_haralick.ForbiddenValue(), 1);
							feat=cft_haralick.Features();
							for(int i=0;i<feat.length;i++) features.setValue(nb, pos+i, feat[i]);
							pos+=nbHaralick;

							cft_szm.Compute(bsimage, null, cft_szm.ForbiddenValue(), 1);
							feat=cft_szm.Features();
							for(int i=0;i<feat.length;i++) features.setValue(nb, pos+i, feat[i]);
							pos+=nbSZM;
	
							cft_dzm.Compute(bsimage, null, cft_dzm.ForbiddenValue(), 1);
							feat=cft_dzm.Features();
							for(int i=0;i<feat.length;i++) features.setValue(nb, pos+i, feat[i]);
	
							if(nuclei)
							{
								pos+=nbDZM;
								cft_sic.Compute(bsimage, null, cft_sic.ForbiddenValue(), 1);
								feat=cft_sic.Features();
								for(int i=0;i<feat.length;i++) features.setValue(nb, pos+i, feat[i]);

								Measures2D measures=new Measures2D(bsimage);
								measures.MainAxes();
								features.setValue(nb, pos+feat.length, measures.getAnglePA(true));
								features.setValue(nb, pos+feat.length+1, measures.MainAxis01.Length());
								features.setValue(nb, pos+feat.length+2, measures.SecondAxis02.Length());
								measures.Kill(); measures=null;
							}
						}

						// The threshold check uses the mean of the patch without background
						// subtraction. With thresholds 500 and 30000: a mean of 31000 gives "x", a
						// mean of 400 with overlap 0.6 gives "+", and a mean of 400 with overlap
						// 0.2 gives "-".
						IFt.Moments(image, 0);
						if(rc.maxthreshold<=IFt.Average()) features.setValue(nb, 7, "x");
						else if((0.5f<=overlap[nb]) || (rc.minthreshold<=IFt.Average())) features.setValue(nb, 7, "+");
						else features.setValue(nb, 7, "-");

						bsimage=null; image=null;
					}
					catch(Exception ex)
					{
						try
						{
							ex.printStackTrace();
							log.addNewException(ex, "Cannot extract features from "+((nuclei)?"nucleus ":"cell/rim/ring ")+nb+" "+rc.marker+" "+rc.round+" "+rc.cycle);
							features.setValue(nb, 7, "x");
						}
						catch(IOException ex1) { ex1.printStackTrace(); System.err.println("Log file not accessible, must not occur => Abort!"); System.exit(1); }
					}
					catch(Error e)
					{
						try
						{
							e.printStackTrace();
							log.addNewError(e, "Cannot extract features from "+((nuclei)?"nucleus ":"cell/rim/ring ")+nb+" "+rc.marker+" "+rc.round+" "+rc.cycle);
							features.setValue(nb, 7, "x");
						}
						catch(IOException ex) { ex.printStackTrace(); System.err.println("Log file not accessible, must not occur => Abort!"); System.exit(1); }
					}
				}
			}
		}
	}
	
//Tools
	private void ImprovedDAPI(String inputdir, String outputdir) throws Exception
	{
		File[] c1s=new File(inputdir).listFiles((dir, name)-> (name.charAt(0)!='.' && (!name.contains("DS_Store")) && name.contains("_c1_")));
		if(c1s==null || c1s.length==0) throw new IllegalStateException("No Dapi (c1) image found.");
		Arrays.sort(c1s);

		BufferedImage[] stack=StackIO.ReadImageSequence(c1s);
		if(c1s.length==1) { ImageIO.Write(stack[0], outputdir+"/ZProjectionDAPI.png", ImageIO.PNG); Arrays.fill(c1s, null); Arrays.fill(stack, null); return; }
		BufferedImage reszp=ImageNew.Same(stack[0]);
		zp.Classic(stack, ZProjectionCMM.BLACK_AND_WHITE, StructuringElement.HEXAGON, 13, false, reszp, 4);
		ImageIO.Write(reszp, outputdir+"/ZProjectionDAPI.png", ImageIO.PNG);
		reszp=null; Arrays.fill(c1s, null); Arrays.fill(stack, null);
	}
	/**
	 * Exactly one file must match the round and cycle: a missing folder throws "No image found",
	 * and zero or several matches throw with the count.
	 */
	private BufferedImage LoadImage(String srcdir, String round, String cycle) throws Exception
	{
		File[] images=new File(srcdir).listFiles(CreateFNF(round, cycle));
		if(images==null) throw new Exception("No image found.");
		if(images.length!=1) throw new Exception(images.length+" image(s) found instead of 1, for '"+srcdir+"', '"+round+"', '"+cycle+"'.");

		return ImageIO.Read(images[0]);
	}
	private FilenameFilter CreateFNF(String round, String cycle)
	{
	    // Matches names containing the round followed by "_" and "_" plus the cycle plus "_":
	    // round R2 and cycle c3 match "x_R2_c3_y.tif".
	    return (dir, name) -> (name.charAt(0)!='.' && (!name.contains("DS_Store")) && name.contains(round+"_") && name.contains("_"+cycle+"_"));
	}

	/**
	 * Reads RoundsCyclesTable.txt from dir. Each line needs exactly eight tokens separated by
	 * single spaces: marker, round, cycle, min and max thresholds, baseline and actual exposure,
	 * and type, as in "CD45 R2 c3 500 30000 100 200 Cell". A blank line, doubled space,
	 * non-integer value or unknown type throws.
	 */
	public void LoadRoundsCyclesTable(String dir) throws Exception
	{
	    if(!rclist.isEmpty()) rclist.clear();

	    Scanner scan = new Scanner(new FileInputStream(dir+"/RoundsCyclesTable.txt"));
	    int nb=1;
	    while(scan.hasNextLine())
	    {
		 String line = scan.nextLine();
		 String split[] = line.split(" ");
		 if(split.length != 8) { System.out.flush(); System.err.flush(); System.err.println("Line: '"+line+"'"); System.err.flush(); throw new Exception(split.length+" elements instead of 8 in line "+nb); }
		 // Rounds must start with R or r, and cycles with C or c; the line number in the message
		 // counts from 1.
		 if(split[1].charAt(0) != 'R' && split[1].charAt(0) != 'r') throw new Exception("Line "+nb+" round does not start with R or r");
		 if(split[2].charAt(0) != 'C' && split[2].charAt(0) != 'c') throw new Exception("Line "+nb+" cycle does not start with C or c");
		 rclist.add(new RoundCycle(split[0], split[1], split[2], Integer.valueOf(split[3]), Integer.valueOf(split[4]), Integer.valueOf(split[5]), Integer.valueOf(split[6]), split[7]));
		 nb++;

		 line=null; split=null;
	    }
	    
	    System.out.println(rclist.size()+" lines found. Coordinates:");
	    Iterator<RoundCycle> iter=rclist.iterator();
	    while(iter.hasNext())
	    {
		 RoundCycle rc=iter.next();
		 System.out.println(rc.marker+" "+rc.round+" "+rc.cycle+" "+rc.minthreshold+" "+rc.maxthreshold+" "+rc.exposurebaseline+" "+rc.exposure+" "+rc.type);
		 rc=null;
	    }
	    iter=null;
	}

	/**
	 * Renames files in inputdir with FilesFolders.ReplaceInName, replacing one fixed substring
	 * with another, and returns its result.
	 */
	public boolean RenameImages(String inputdir)
	{
		File file=new File(inputdir);
		boolean success=true;
		success&=FilesFolders.ReplaceInName(file, "-3-ROI1", "-Scene-051_");
		return success;
	}
}
