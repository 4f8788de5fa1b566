/*
 * Segments a stack of PNG slices into labelled regions with a marker-seeded 3D watershed, then
 * offers post-processing of the label slices. The entry method either runs directional-filter
 * preprocessing, which writes filtered slices into the tmp folder and returns, or reads hand-drawn
 * marker slices and hands them to Segmentation. Segmentation re-runs the watershed on the original
 * stack and on each filtered stack, then keeps a per-voxel majority label. The preprocessing run
 * must come first, because Segmentation reads the filtered slices back from tmp by name.
 * CreateMarkers fills the shared markers list that each watershed call consumes, and the Median,
 * Sobel and Watershed objects are shared and reused for every chunk.
 */
package softwares.ohsu.keck.cells;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;
import arrays.ArrayFeatures;
import arrays.ArrayNew;
import arrays.ArrayOperations;

import displays.Display;

import dv.DV;
import dv.DvComparator;
import dv.DvConverter;
import dv.DvIO;
import dv.DvNew;

import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;

import ij.plugin.PlugIn;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import mathematics.Maths;
import mathematics.fourier.JTransformsReal;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import measures.cclh.UnionFindCcl;
import measures.histogram.Histogram;

import morphology.Erode;
import morphology.StructuringElement;
import morphology.StructuringElement3D;
import morphology.segmentation.watershed.Watershed;

import processing.filters.Invert;
import processing.filters.Median;
import processing.filters.StructureEnhancer;
import processing.filters.gradients.Sobel;

import stacks.StackFeatures;
import stacks.StackIO;
import stacks.StackNew;
import stacks.StackTools;

import utils.memory.MemoryInfo;
import utils.times.Chronometer;
import utils.times.Dates;

/**
 * ImageJ plugin whose run hook does nothing; all work goes through the public methods, and the
 * public fields configure them and must be set before a call.
 */
public class CellSegmentationEM implements PlugIn
{
	//ATTRIBUTS
	private static final long serialVersionUID = 1L;
	/**
	 * Filter for marker slices: visible names containing ".png", excluding macOS DS_Store entries
	 * and any name containing "_merged_".
	 */
	private FilenameFilter fnf = (file, name) -> !name.contains("DS_Store") && 
			name.charAt(0) != '.' && 
			name.contains(".png") && 
			!name.contains("_merged_");
	/**
	 * Filter for label slices whose names contain "Result.png", as written by Segmentation; used
	 * by CorrectLabels.
	 */
	private FilenameFilter fnf3 = (file, name) -> !name.contains("DS_Store") && 
			name.contains("Result.png");
	
	/**
	 * Hands out the time markers that verbose runs use to report how long each phase takes.
	 */
	public Chronometer chrono = new Chronometer();
	public Display display = null;
	
	//Structuring elements
	private StructuringElement se4 = new StructuringElement(1,StructuringElement.DISK);
	private StructuringElement se02 = new StructuringElement(2,StructuringElement.SQUARE);
	private StructuringElement se03 = new StructuringElement(3,StructuringElement.SQUARE);
	/**
	 * Radius-1 sphere passed as the connectivity to every watershed call in Segmentation.
	 */
	private StructuringElement3D se6 = new StructuringElement3D(1,StructuringElement3D.SPHERE);
	/**
	 * Radius-2 sphere used as the 3D median window before each Sobel gradient.
	 */
	private StructuringElement3D ses2 = new StructuringElement3D(2,StructuringElement3D.SPHERE);
	private StructuringElement sem3 = new StructuringElement(3,StructuringElement.MONTANARI);
	
	//Objects shared 
	private JTransformsReal jt = new JTransformsReal(true, false);
	private Histogram histogram = new Histogram();
	private Median median = new Median();
	private Sobel sobel = new Sobel();
	private StructureEnhancer sten = new StructureEnhancer();
	private UnionFindCcl ccl = new UnionFindCcl();
	/**
	 * Shared watershed; Basins3D is read right after each watershed call, before the next call
	 * replaces it.
	 */
	private Watershed ws = new Watershed();
	
	/**
	 * Sub-volume size for StructureEnhancer; the entry method accepts only powers of two greater
	 * than 1.
	 */
	private int maxsize = 512;
	/**
	 * Per-slice marker and colour buffers.
	 */
	private BufferedImage[] stackmarkers = null;
	private BufferedImage[] stackcolor = null;
	/**
	 * Highest marker label seen by the complex-marker decoders; -1 until one of them runs.
	 */
	private int markermax = -1;
	/**
	 * Watershed seeds for the current chunk; CreateMarkers appends to it and Segmentation clears
	 * it before and after each chunk.
	 */
	private List<CoordinatesWeighted> markers = new LinkedList<CoordinatesWeighted>();
	private String[] extin = {"_Improved0.png","_Improved1.png","_Improved2.png","_Improved3.png"};
	
	/**
	 * Folder names below the working directory: filtered slices, label slices, colour overlays and
	 * marker slices.
	 */
	public String tmpfilename = "tmp";
	public String resfilename = "Results3D";
	public String resfilenamecolor = "Results3Dcolor";
	public String markersfilename = "Markers";
	
	//Directional filter parameters
	public int thetastart = 0;
	public int thetaend = 135;
	public int thetastep = 45;
	public int phistart = 0;
	public int phiend = 135;
	public int phistep = 45;
	public double Coefficient = 0.9;
	
	//Other parameters
	public boolean LocalAverage = true;
	public boolean QuickProcessing = true;
	/**
	 * SimpleMarkers picks the pure blue/red decoder (labels 1 and 2) over the connected-component
	 * decoder, and also sizes the vote buffer.
	 */
	public boolean SimpleMarkers = true;
	/**
	 * Upper bound for the complex decoder: it throws when the highest marker label exceeds
	 * MaxNumberMarkers+1, i.e. 4 with the default of 3.
	 */
	public int MaxNumberMarkers = 3;
	/**
	 * STACK and FILE run one form of preprocessing and return, EXIT returns at once, and NONE goes
	 * on to segmentation.
	 */
	public enum PrepMode
	{
		STACK, FILE, NONE, EXIT;
	}
	/**
	 * Defaults to STACK, so a new instance only preprocesses until this is set to NONE.
	 */
	public PrepMode Preprocessing = PrepMode.STACK;
	
	//Utils
	private final ArrayFeatures AF = new ArrayFeatures();
	private final ImageFeatures IF = new ImageFeatures();
	private final StackFeatures SF = new StackFeatures();
	
	
	/**
	 * Entry point: creates the tmp and result folders, lists and sorts the slices, then
	 * preprocesses or segments according to Preprocessing. Segmenting needs a Markers folder whose
	 * PNGs share their names (ignoring case) with slices of the directory, and needs the filtered
	 * slices left in tmp by an earlier preprocessing run.
	 */
	public void Segment_Danielle(String directory, int maxsize, int nbSubVolumes, int nbCPU) throws Exception
	{		
		// Sets how the shared Sobel rescales its output; this holds for every gradient
		// Segmentation computes later.
		sobel.HowCorrect(Sobel.ABS_AND_DYNAMIC_EXPANSION);
        // For example, 512 passes, while 300 or 1 is rejected before any folder is created.
        if (!Maths.isPowerOf2(maxsize) || maxsize <= 1)
        {
        	throw new IllegalArgumentException("maxsize must be dyadic.");
        }
    	this.maxsize = maxsize;
		File tmpfile = new File(directory+"/"+this.tmpfilename+"/");
		if (!tmpfile.exists()) tmpfile.mkdirs();
		File resfile = new File(directory+"/"+this.resfilename+"/");
		if (!resfile.exists()) resfile.mkdirs();
		File resfilecolor = new File(directory+"/"+this.resfilenamecolor+"/");
		if (!resfilecolor.exists()) resfilecolor.mkdirs();
        // Sorted so an index into this array is the slice depth; the marker positions and the
        // chunk windows in Segmentation index into it.
        File[] files = new File(directory).listFiles(FileNameFilters.ImagesPNG);
        Arrays.sort(files);
        
        switch(this.Preprocessing)
        {
	    	case FILE: 
	    	{
	    		// Process each image of the directory, save to disk
	    		Preprocessing3D(files, tmpfile, nbSubVolumes, nbCPU);
	    		return;
	    	}
	    	case STACK:
	    	{
	    		// Create the acquistion image, Process by subvolumes, , save to disk
	    		Preprocessing3Dstack(files,tmpfile,nbSubVolumes, nbCPU);
	    		return;
	    	}
			case EXIT:
			{
				return;
			}
			default:
			{
				break;
			}
        }
        
        // Marker slices are only needed once preprocessing is skipped (NONE).
        File markersfile = new File(directory+"/"+this.markersfilename);
        if (!markersfile.exists())
        {
        	throw new IllegalArgumentException("Any \""+markersfilename+"\" directory found.");
        }
        
        //Read markers images
        File[] imfilesmarkers = markersfile.listFiles(this.fnf);
        if (imfilesmarkers == null)
        {
        	throw new IllegalArgumentException("Any \""+markersfilename+"\" defined.");
        }
        System.out.println(imfilesmarkers.length+" found.");
        // Sorting both lists lets the single forward scan below match markers in depth order.
        Arrays.sort(imfilesmarkers);
        
        //For each marker image, locate the corresponding image into the images
        int[] positions = new int[imfilesmarkers.length];
        int pos = 0;
        for(int i=0; i<imfilesmarkers.length; i++)
        {
        	String imname = imfilesmarkers[i].getName();
        	while((pos < files.length) && (!imname.equalsIgnoreCase(files[pos].getName())))
        	{
        		pos++;
        	}
        	// Running off the end means this marker name matched no slice at or after the previous
        	// marker's position.
        	if (files.length <= pos)
        	{
        		throw new Exception("Marker image '" + imname + "' not found among the images.");
        	}
        	positions[i] = pos;
        }
        
        //The real fully automatic segmentation
        Segmentation(directory,files,imfilesmarkers,positions, nbCPU);
        resfile = null;
        tmpfile = null;
	}
	
	/**
	 * Runs one watershed chunk for each gap around the marker slices, positions.length+1 chunks in
	 * all. Chunk 0 spans slice 0 through positions[0]+1, each middle chunk spans one slice before
	 * the previous marker through one slice after the next marker, and the last chunk spans one
	 * slice before the last marker through the end. Example with positions {10,20}: chunk 1 reads
	 * slices 9..21, seeds layers 1 and 11, and writes slices 10..20, so marker slices are written
	 * by both neighbouring chunks and the later chunk's output stays.
	 */
	private void Segmentation(String directory, File[] images, File[] markersfiles, int[] positions, int nbCPU)
	{		
		int tm0=-1, tm1=-1;
		if(this.verbose)
		{
			tm0 = this.chrono.NewMarker();
			System.out.println("Segmentation starts at "+Dates.Time(" "));
		}

		//Offset to skip the border columns at the end of a row
		int popy = 2;
        
        //buffer to store the appearances of the markers #
        int nbimp = this.QuickProcessing ? 2 : 4;
        // Labels index the buffer directly: simple markers give labels 1 and 2, which fit in
        // nbimp+1 slots, and 256 covers any byte label from the complex decoder.
        int[] bucketbuffer = new int[this.SimpleMarkers ? nbimp+1 : 256];
        
        DV src = null;
        // Entry 0 holds the basins from the original stack, and entries 1..nbimp hold those from
        // each filtered stack.
        DV[] dvwsres = new DV[nbimp+1];
        BufferedImage imtmp = null;
        BufferedImage imcolor = null;
        // Runs one pass beyond the last marker to cover the slices after it.
        for (int mark=0; mark<=positions.length; mark++)
        {
        	try
        	{
        		if(this.verbose)
        		{
        			System.out.println("Mark "+mark+" starts at "+Dates.Time(" "));
        			tm1 = this.chrono.NewMarker();
        		}
        		
                this.markers.clear();
                int imnum; //get the number of first image
                //Read input image, read markers and create DV indexed int
                if (mark == 0)
                {
                	// Reads positions[0]+2 slices, i.e. through one slice past the first marker,
                	// which is seeded at its own depth.
                	src = DvIO.ReadFromStack(images,0,positions[mark]+2);
                	CreateMarkers(ImageIO.Read(markersfiles[mark]),positions[mark]);
                	imtmp = new BufferedImage(src.SizeX, src.SizeY,BufferedImage.TYPE_BYTE_GRAY);
                    imcolor = ImageNew.Same(imtmp,BufferedImage.TYPE_3BYTE_BGR);
                    imnum = 0;
                }
                else if (mark == positions.length)
                {
                	// Count images.length-positions[mark-1]+1 covers one slice before the last
                	// marker up to the last slice; that marker becomes layer 1.
                	src = DvIO.ReadFromStack(images,positions[mark-1]-1,images.length-positions[mark-1]+1);
                	CreateMarkers(ImageIO.Read(markersfiles[mark-1]),1);
                	imnum = positions[mark-1]-1;
                }
                else
                {
                	// Count positions[mark]-positions[mark-1]+3 adds one slice on each side; the
                	// two markers land on layer 1 and layer SizeZ-2.
                	src = DvIO.ReadFromStack(images,positions[mark-1]-1,positions[mark]-positions[mark-1]+3);
                	CreateMarkers(ImageIO.Read(markersfiles[mark-1]),1);
                	CreateMarkers(ImageIO.Read(markersfiles[mark]),src.SizeZ-2);
                	imnum = positions[mark-1]-1;
                }
                // Agreement map: starts as the first watershed's basins and keeps a label only
                // where every later run gives the same one.
                DV dvmarkersint = DvNew.Same(src,DV.TYPE_INT_GRAY);
                DV dvresult = DvNew.Same(src);
                for (int i = 0; i < dvwsres.length; i++)
                {
                	dvwsres[i] = DvNew.Same(src,DV.TYPE_INT_GRAY);
                }
                
                //Offset to skip the border rows at the end of a layer
                int popz = src.SizeX<<1;
                int w1 = src.SizeX-1;
                int h1 = src.SizeY-1;
                int d1 = src.SizeZ-1;
                
                //Do the job with the original image
                DV dvmed = median.Filter(src,this.ses2,nbCPU);
                DV dvgrad = sobel.Filter(dvmed,nbCPU);
                this.ws.watershed(dvgrad,this.markers,this.se6,1,1,1,dvgrad.SizeX-1,dvgrad.SizeY-1,dvgrad.SizeZ-1);
                DvNew.Copy(this.ws.Basins3D(),dvmarkersint);
                DvNew.Copy(this.ws.Basins3D(),dvwsres[0]);
                                 
                // Rebuilt per chunk because SizeY and SizeX come from the chunk just read.
                imtmp = new BufferedImage(src.SizeX, src.SizeY,BufferedImage.TYPE_BYTE_GRAY);
                imcolor = ImageNew.Same(imtmp,BufferedImage.TYPE_3BYTE_BGR);
                
                //Do the job with the directional filter images
                for (int num=1; num<=nbimp; num++)
                {
                	// Matches the "ImprovedN_" prefixes written by preprocessing, since
                	// "Improved1_" contains "ved1_".
                	final String key = "ved" + num + "_";
                    File[] impim = new File(directory+"/"+tmpfilename+"/").listFiles
                    (
                    	(dir, name) -> name.charAt(0) != '.' && 
                    	name.contains(key)
                    );
                    Arrays.sort(impim);
                	// Same slice window as the original stack, read into src so every buffer keeps
                	// the same dimensions.
                	if (mark == 0)
                	{
                		DvIO.ReadFromStack(impim,0,positions[mark]+2,src);
                	}
                	else if (mark == positions.length)
                	{
                		DvIO.ReadFromStack(impim,positions[mark-1]-1,images.length-positions[mark-1]+1,src);
                	}
                	else
                	{
                		DvIO.ReadFromStack(impim,positions[mark-1]-1,positions[mark]-positions[mark-1]+3,src);
                	}
                	
                	//Do the job
                	this.median.Filter(src,this.ses2,dvmed,nbCPU);
                	this.sobel.Filter(dvmed,dvgrad,nbCPU);
                	this.ws.watershed(dvgrad,this.markers,this.se6,1,1,1,dvgrad.SizeX-1,dvgrad.SizeY-1,dvgrad.SizeZ-1);
                	
                	//Save result
        			DvComparator.Compare(this.ws.Basins3D(),"==",dvmarkersint,dvmarkersint,0,dvmarkersint);
        			DvNew.Copy(this.ws.Basins3D(),dvwsres[num]);
                }
                
                //Classify the result image using basins and borders #
                int[] ibdmi = dvmarkersint.getDataBufferInt(0);
                byte[] bbres = dvresult.getDataBufferByte(0);
                int x,y;
                // Walks interior voxels only; pos starts at (x=1, y=1, z=1).
                for(int z=1,pos=dvresult.LayerSize+src.SizeX+1; z<d1; z++)
        	    {
        		   for(y=1; y<h1; y++)
        		   {
        			   for(x=1; x<w1; x++,pos++)
        			   {
        				   // Unanimous voxels take the shared label directly; others are decided
        				   // by vote.
        				   if (ibdmi[pos] != 0)
    					   {
        					   bbres[pos] = (byte)ibdmi[pos];
    					   }
        				   else
        				   {
        					   //Count actual results
        					   Arrays.fill(bucketbuffer,0);
                        	   // Only positive labels vote, so unlabelled voxels from a run do not
                        	   // count.
                        	   for(int b=0; b<=nbimp; b++)
                        	   {
                        		   if (0 < dvwsres[b].getVoxelInt(0,pos))
                        		   {
                        			   bucketbuffer[dvwsres[b].getVoxelInt(0,pos)]++;
                        		   }
                        	   } 
                        	   
                        	   //Find most frequent result
                        	   bbres[pos] = (byte)this.FindResult(bucketbuffer);
        				   }
        			   }
        			   pos+=popy;
        		   }
        		   // The label layer z is written as slice imnum+z, e.g. "a.png" becomes
        		   // "a_Result.png".
        		   DvConverter.DVtoBufferedImage(dvresult,0,z,imtmp);
        		   ImageIO.Write(imtmp,directory+"/"+resfilename+"/"+(images[imnum+z].getName().replace(".png","_Result.png")),ImageIO.PNG);
        		   
        		   //Read the original image
        		   BufferedImage image = ImageIO.Read(images[imnum+z]);
        		   // Overlay: the original slice is turned to colour, then region borders are
        		   // painted red onto it.
        		   ImageConverter.GrayToColor(image,imcolor);
        		   DrawBorders2(imcolor,imtmp);
        		   ImageIO.Write(imcolor,
        				   directory+"/"+this.resfilenamecolor+"/"+(images[imnum+z].getName().replace(".png","_ResultColor.png")),
        				   ImageIO.PNG);
        		   pos+=popz;
        	    }
                
                //Remove useless stuff
                bbres = null;
                ibdmi = null;
                this.markers.clear();
                src.Kill();
                dvgrad.Kill();
                dvmed.Kill();
                src = null;
                dvmed = null;
                dvgrad = null;
                for (int i = 0; i < dvwsres.length; i++)
                {
                	dvwsres[i].Kill();
                	dvwsres[i] = null;
                }
                System.gc();
                if(this.verbose)
                {
                	System.out.println("Mark "+mark+" over at "+Dates.Time(" ")+" => "+this.chrono.getTimeSinceMarker(tm1));
        			this.chrono.FreeMarker(tm1);
        		}
        	}
        	catch (Exception E)
			{
        		E.printStackTrace();
				System.exit(0);
			}
			catch (Error E)
			{
				E.printStackTrace();
				System.exit(0);
			}
        }
        imcolor = null;
        imtmp = null;
        if(this.verbose)
	     {
	    	 System.out.println("Segmentation over at "+Dates.Time(" ")+" => "+this.chrono.getTimeSinceMarker(tm0));
	    	 this.chrono.FreeMarker(tm0);
	     }
	}
	
	/**
	 * Scratch list of tied label indices, reused across calls.
	 */
	private int[] maxpositions = new int[5];
	/**
	 * Returns the most-voted label: the unique maximum, the higher of exactly two tied labels, or
	 * 0 when three or more tie or no label got a vote. Example: votes {0,2,2} tie labels 1 and 2,
	 * so 2 is returned; {0,1,1,1,0} returns 0.
	 */
	private int FindResult(int[] buffer)
	{
		int poslength = 0;
		int i;
		// Skips leading zero counts; the first non-zero index seeds the maximum.
		for(i=0; i<buffer.length && buffer[i]==0; i++);
		if (i == buffer.length)
		{
			System.out.println("Bug (empty)!");
			return 0;
		}
		
		int max = buffer[i];
		this.maxpositions[poslength++] = i;
		// Indices are scanned in increasing order, so maxpositions[1] always holds the larger of a
		// two-way tie.
		for(i++; i<buffer.length; i++)
		{
			if (max < buffer[i])
			{
				max = buffer[i];
				this.maxpositions[0] = i;
				poslength = 1;
			}
			else if (max == buffer[i])
			{
				this.maxpositions[poslength++] = i;
			}
		}
		
		switch(poslength)
		{
			case 0:
			{
				throw new Error("Bug (0)!");
			}
			
			case 1:
			{
				return maxpositions[0];
			}
			
			case 2:
			{
				return maxpositions[1];
			}
			default:
			{
				return 0;
			}
		}
	}
	
	/**
	 * Memory probe used only for the verbose progress lines.
	 */
	private MemoryInfo mem = new MemoryInfo();
	public boolean verbose = true;
	public boolean AgressiveMemorySaving = true;
	/**
	 * Preprocessing that works from files in sub-volumes instead of an in-memory stack. Pass 1
	 * filters the input slices into tmp with prefix "Improved1_"; pass 2 filters every PNG then in
	 * tmp with twice the x sigma, and the doubled prefix is renamed to "Improved2_". This yields
	 * the "ved1_" and "ved2_" stacks that Segmentation reads with QuickProcessing.
	 */
	private void Preprocessing3D(File[] files, File tmpfile, int nbSubVolumes, int nbCPU) throws IOException
	{
		double sigmax = 2.0, sigmay = 2.0, sigmaz = 2.0;
	    // Computed once, so lambda stays 6 while the x sigma grows in later passes.
	    double lambda = 3*sigmax;
	    double phase = 0.0;
	    
	    // Placeholder; replaced by a real chrono marker only when verbose.
	    int marker = 1;
	    if(this.verbose)
	    {
	    	marker = this.chrono.NewMarker();
	       	
	    	System.out.println("Preprocessing starts at "+Dates.Time(" "));
	    }
	    
	    if(this.verbose)
	    {
	    	System.out.println("Preprocessing 1 starts = "+mem.UsedMo()+" <=> "+mem.Percentage()+", at "+Dates.Time(" "));
	    }
	    
	    //Set the directional filter parameters
	    this.sten.Parameters(this.thetastart,this.thetaend,this.thetastep,
	    		this.phistart,this.phiend,this.phistep,0,0,0,sigmax,sigmay,sigmaz,lambda,phase,this.jt,-1,processing.filters.Gabor.MAX,true,true);
		Arrays.sort(files);
	    this.sten.Filter(files,this.maxsize,nbSubVolumes,this.AgressiveMemorySaving,tmpfile.getAbsolutePath(),"Improved1_","",tmpfile.getAbsolutePath()+"/tmp/",nbCPU);

	    if(this.verbose)
	    {
	    	System.out.println("Preprocessing 1 over = "+mem.UsedMo()+" <=> "+mem.Percentage()+", at "+Dates.Time(" "));
	    }
	    
	    System.gc();
		if(this.verbose)
		{	
			System.out.println("After GC 1 = "+mem.UsedMo()+" <=> "+mem.Percentage()+", at "+Dates.Time(" "));
		}
	    
		if(this.verbose)
	    {
	    	System.out.println("Preprocessing 2 starts = "+mem.UsedMo()+" <=> "+mem.Percentage()+", at "+Dates.Time(" "));
	    }
		
	    //Set the directional filter parameters
	    this.sten.Parameters(this.thetastart,this.thetaend,this.thetastep,
	    		this.phistart,this.phiend,this.phistep,0,0,0,2*sigmax,sigmay,sigmaz,lambda,phase,this.jt,-1,processing.filters.Gabor.MAX,true,true);
	    
		// Lists tmp after pass 1, so pass 2 reads whatever PNGs are there, normally the Improved1_
		// slices.
		File[] newfiles = new File(tmpfile.getAbsolutePath()).listFiles(FileNameFilters.ImagesPNG);
		Arrays.sort(newfiles);
	    this.sten.Filter(newfiles,this.maxsize,nbSubVolumes,this.AgressiveMemorySaving,tmpfile.getAbsolutePath(),"Improved2_","",tmpfile.getAbsolutePath()+"/tmp/",nbCPU);
	    // Pass 2's output names start "Improved2_Improved1_"; collapsing them keeps the "ved2_"
	    // key in Segmentation matching only the pass-2 slices.
	    FilesFolders.ReplaceInName(tmpfile,"Improved2_Improved1_","Improved2_");
	    
	    if(this.verbose)
	    {
	    	System.out.println("Preprocessing 2 over = "+mem.UsedMo()+" <=> "+mem.Percentage()+", at "+Dates.Time(" "));
	    }
	    
		System.gc();
		if(this.verbose)
		{	
			System.out.println("After GC 2 = "+mem.UsedMo()+" <=> "+mem.Percentage()+", at "+Dates.Time(" "));
		}
	    
		System.gc();
		if(this.verbose)
		{	
			System.out.println("After GC Last = "+mem.UsedMo()+" <=> "+mem.Percentage()+", at "+Dates.Time(" "));
		}
		
		if(this.verbose)
	    {
	    	System.out.println("Preprocessing over at "+Dates.Time(" ")+" => "+this.chrono.getTimeSinceMarker(marker));
	    	this.chrono.FreeMarker(marker);
	    }
	    return;
	}
	
	/**
	 * In-memory preprocessing: loads every slice, then runs cascaded directional-filter passes,
	 * each reading the previous pass's output. Pass k uses an x sigma of 2k (2, 4, 6, 8) with
	 * lambda fixed at 6 and writes prefix "ImprovedK_" into tmp. Passes 3 and 4 run only when
	 * QuickProcessing is false, which matches the 4 filtered stacks Segmentation then expects.
	 */
	private void Preprocessing3Dstack(File[] files, File tmpfile, int nbSubVolumes, int nbCPU) throws IOException
	{
		double sigmax = 2.0, sigmay = 2.0, sigmaz = 2.0;
	    double lambda = 3*sigmax;
	    double phase = 0;
	    int marker = 1;
	    if(this.verbose)
	    {
	    	marker = this.chrono.NewMarker();
	    	System.out.println("Preprocessing starts at "+Dates.Time(" "));
	    }
	    
	    BufferedImage[] stack = StackIO.ReadImageSequence(files);
	    System.out.println("Stack read = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage());
	    
	    BufferedImage[] stackimproved = StackNew.Same(stack);
	    System.out.println("Stack improved = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage());
	    
	    //Check if the improved stack should be recreated
	    if ((stackimproved == null) || (!StackTools.areDimensionsEqual(stackimproved,stack)))
	    {
	    	stackimproved = null;
	    	stackimproved = StackNew.Same(stack);
	    }
	    
	    if(this.verbose)
	   	{
		    System.out.println("Preprocessing 1 starts = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
	    }
	    
	    //Read the directional filter parameters
	    this.sten.Parameters(this.thetastart,this.thetaend,this.thetastep,
	    		this.phistart,this.phiend,this.phistep,0,0,0,sigmax,sigmay,sigmaz,lambda,phase,this.jt,-1,processing.filters.Gabor.MAX,true,true);
	    
	    //Denoise the stack with the directional filter
	    this.sten.Filter(stack,this.maxsize,nbSubVolumes,stackimproved,nbCPU);
	    
	    if(this.verbose)
	    {
	    	System.out.println("Preprocessing 1 over = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
	    }
	    
	    //Save the denoised stack to disk
	    StackIO.WriteImageSequence(stackimproved,files,tmpfile.getAbsolutePath(),"Improved1_",ImageIO.PNG);
      
	    if(this.verbose)
	    {
	    	System.out.println("Stack written 1 = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
	    }
	    
	    System.gc();
		if(this.verbose)
		{	
			System.out.println("After GC 1 = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
		}
	    
	    //Recopy the denoised stack into the provided stack as it is reused as an argument further
	    StackNew.Copy(stackimproved,stack);
	      
	    if(this.verbose)
	    {
	    	System.out.println("Preprocessing 2 starts = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
	    }
	    
	    //Read the directional filter parameters
	    this.sten.Parameters(this.thetastart,this.thetaend,this.thetastep,
	    		this.phistart,this.phiend,this.phistep,0,0,0,2*sigmax,sigmay,sigmaz,lambda,phase,this.jt,-1,processing.filters.Gabor.MAX,true,true);
	    
	    //Denoise the stack with the directional filter
	    this.sten.Filter(stack,this.maxsize,nbSubVolumes,stackimproved,nbCPU);
	    
	    if(this.verbose)
	    {
	    	System.out.println("Preprocessing 2 over = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
	    }
	    
	    //Save the denoised stack to disk
	    StackIO.WriteImageSequence(stackimproved,files,tmpfile.getAbsolutePath(),"Improved2_",ImageIO.PNG);
      
	    if(this.verbose)
	    {
	    	System.out.println("Stack written 2 = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
	    }
	    
	    System.gc();
		if(this.verbose)
		{	
			System.out.println("After GC 2 = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
		}
	    
		if(!this.QuickProcessing)
		{
			//Recopy the denoised stack into the provided stack as it is reused as an argument furthe
			StackNew.Copy(stackimproved,stack);
		      
			if(this.verbose)
			{
				System.out.println("Preprocessing 3 starts = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
			}
			    
			//Read the directional filter parameters
			this.sten.Parameters(this.thetastart,this.thetaend,this.thetastep,
					this.phistart,this.phiend,this.phistep,0,0,0,3*sigmax,sigmay,sigmaz,lambda,phase,this.jt,-1,processing.filters.Gabor.MAX,true,true);
		    
			//Denoise the stack with the directional filter
			this.sten.Filter(stack,this.maxsize,nbSubVolumes,stackimproved,nbCPU);
			    
			if(this.verbose)
			{
				System.out.println("Preprocessing 3over = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
			}
			    
			//Save the denoised stack to disk
			StackIO.WriteImageSequence(stackimproved,files,tmpfile.getAbsolutePath(),"Improved3_",ImageIO.PNG);
		      
			if(this.verbose)
			{
				System.out.println("Stack written 3 = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
			}
			    
			System.gc();
			if(this.verbose)
			{	
				System.out.println("After GC 3 = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
			}
		    
			//Recopy the denoised stack into the provided stack as it is reused as an argument furthe
			StackNew.Copy(stackimproved,stack);
		      
			if(this.verbose)
			{
				System.out.println("Preprocessing 4 = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
			}
			    
			//Read the directional filter parameters
			this.sten.Parameters(this.thetastart,this.thetaend,this.thetastep,
					this.phistart,this.phiend,this.phistep,0,0,0,4*sigmax,sigmay,sigmaz,lambda,phase,this.jt,-1,processing.filters.Gabor.MAX,true,true);
		    
			//Denoise the stack with the directional filter
			this.sten.Filter(stack,this.maxsize,nbSubVolumes,stackimproved,nbCPU);
			    
			if(this.verbose)
			{
				System.out.println("Preprocessing 4 over = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
			}
			    
			//Save the denoised stack to disk
			StackIO.WriteImageSequence(stackimproved,files,tmpfile.getAbsolutePath(),"Improved4_",ImageIO.PNG);
		      
			if(this.verbose)
			{
				System.out.println("Stack written 4 = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
			}
		}
	    
	    
	    // Drops the slice references so the stacks can be collected before the final GC report.
	    for(int i=0; i<stack.length; i++)
	    {
	    	stackimproved[i] = null;
	    	stack[i] = null;
	    }
	    stackimproved = null;
	    stack = null;
	    
	    
	    
		System.gc();
		if(this.verbose)
		{	
			System.out.println("After GC Last = "+this.mem.UsedMo()+" <=> "+this.mem.Percentage()+", at "+Dates.Time(" "));
		}
		
		if(this.verbose)
	    {
	    	System.out.println("Preprocessing over at "+Dates.Time(" ")+" => "+this.chrono.getTimeSinceMarker(marker));
	    	this.chrono.FreeMarker(marker);
	    }
	    return;
	}
	
	/**
	 * Splits the label slices into one folder per label 1..max, where max is taken over the whole
	 * stack. Each folder gets a copy of every slice in which pixels of that label keep the label
	 * value and all others become 0; label 0 gets no folder.
	 */
	public void SeparateComponents(String directory) throws IOException
	{
		File[] files = new File(directory+"/"+this.resfilename).listFiles((dir,name) -> name.charAt(0) != '.' && name.contains(".png"));
		BufferedImage[] images	= StackIO.ReadImageSequence(files);
		int max = (int)this.SF.Maximum(images);
		BufferedImage tmp = ImageNew.Same(images[0]);
		
		
		for(int i=1; i<=max; i++)
		{
			File result = new File(directory + "/" + this.resfilename + "/" + i + "/");
			if (!result.exists())
			{
				result.mkdirs();
			}
			result = null;
		}
		
		for(int i=0; i<images.length; i++)
		{
			for(int c=1; c<=max; c++)
			{
				// Pixels equal to c become c and all others 0.
				ImageComparator.Compare(images[i],"==",c,c,0,tmp);
				ImageIO.Write(tmp,directory+"/"+this.resfilename+"/"+c+"/" + files[i].getName(),ImageIO.PNG);
			}
			images[i] = null;
		}
		tmp = null;
		files = null;
	}
	
	/**
	 * Folds label comp2 into comp1 within the per-label folders made by SeparateComponents. Slices
	 * are paired by listing order and must match in count and name. Each merged slice overwrites
	 * comp1's folder, and comp2's folder is left as it was.
	 */
	public void MergeComponents(String directory, int comp1, int comp2) throws IOException
	{
		File[] files1 = new File(directory+"/"+this.resfilename+"/"+comp1+"/").listFiles((dir,name) -> name.charAt(0) != '.' && name.contains(".png"));
		File[] files2 = new File(directory+"/"+this.resfilename+"/"+comp2+"/").listFiles((dir,name) -> name.charAt(0) != '.' && name.contains(".png"));
		if (files1.length != files2.length)
		{
			throw new IllegalStateException("Different number of images.");
		}
		for(int i=0; i<files1.length; i++)
		{
			if (!files1[i].getName().equals(files2[i].getName()))
			{
				throw new IllegalStateException("Different names.");
			}
			BufferedImage im1 = ImageIO.Read(files1[i]);
			BufferedImage im2 = ImageIO.Read(files2[i]);
			// Pixelwise maximum puts pixels from either mask into im1.
			ImageOperations.Maximum(im1,im2,im1);
			// Pixels equal to comp2 become comp1 and all others are kept. Example with comp1=3,
			// comp2=5: a pixel 0 in im1 and 5 in im2 gives 5 after the maximum, then 3.
			ImageComparator.Compare(im1,"!=",comp2,im1,comp1,im1);
			ImageIO.Write(im1,directory+"/"+this.resfilename+"/"+comp1+"/" + files1[i].getName(),ImageIO.PNG);
			im2 = null;
			im1 = null;
		}
		files2 = null;
		files1 = null;
	}
	
	/**
	 * Makes binary masks of the label slices in Results3D: pixels of label 1 become 0 and every
	 * other value, 0 included, becomes 255; output goes to FinalBin under the same names.
	 */
	public void Binarize(String directory) throws IOException
	{
		File finalbin = new File(directory + "/FinalBin/");
		if (!finalbin.exists())
		{
			finalbin.mkdirs();
		}
		finalbin = null;
		
		File[] files = new File(directory + "/Results3D/").listFiles((dir,name) -> name.contains("_Result.png"));
		
		for(int i=0; i<files.length; i++)
		{
			BufferedImage im = ImageIO.Read(files[i].getAbsoluteFile());
			ImageComparator.Compare(im,"==",1,0,255,im);
			ImageIO.Write(im,directory+"/FinalBin/"+files[i].getName(),ImageIO.PNG);
			im =null;
		}
		files = null;
	}
	
	/**
	 * Makes labels agree across chunk boundaries by overlap. For each pair of consecutive markers
	 * it compares the middle slice with the slice after it, maps a label of the latter to a label
	 * of the former when more than 75% of its pixels overlap it, and applies that map to the
	 * slices up to the next midpoint. Example with markers at result indices {10,20,30}: the first
	 * step compares slice 15 with 16 and relabels 16..25. It then rebuilds the colour overlays,
	 * deletes the working copy and ends the JVM.
	 */
	@SuppressWarnings("unused")
	private void CorrectLabels(String directory, File[] markers, String resultsfile)
	{
		File[] results = new File(resultsfile).listFiles(this.fnf3);
		Arrays.sort(results);
		
		//Create the tmp directory and copy all the data into it
		File respassup = new File(directory + "/Result3Dpassup");
		if (!respassup.exists())
		{
			respassup.mkdirs();
		}
		File respassdown = new File(directory + "/Results/");
		if (!respassdown.exists())
		{
			respassdown.mkdirs();
		}
		// Same forward, order-preserving name scan as the entry method, with "_Result.png"
		// stripped from result names before comparing.
		int[] positions = new int[markers.length];
        int pos = 0;
        
	    //For each marker image, locate the corresponding image into the images
        for(int i=0; i<markers.length; i++)
        {
        	String imname = markers[i].getName();
        	while((pos < results.length) && (!imname.equalsIgnoreCase(results[pos].getName().replace("_Result.png",".png"))))
        	{
        		pos++;
        	}
        	if (results.length <= pos)
        	{
        		throw new Error("Marker image '" + imname + "' not found among the images.");
        	}
        	positions[i] = pos;
        }
        
        // Works on copies in Result3Dpassup so the source result folder is not rewritten.
        for(int x=0; x<results.length; x++)
        {
        	FilesFolders.CopyFile(results[x],respassup);
        }
        results = null;
        results = respassup.listFiles(this.fnf3);
        Arrays.sort(results);
        
		//Pass the correct labels up
		for (int i=0; i<positions.length-1; i++)
		{
			try 
			{
				int pos1 = positions[i];
				int pos2 = positions[i+1];
				// Midpoint between the two markers; border2 is the first slice to relabel and
				// border3 the last one, either the next midpoint or the final slice.
				int border1 = (pos2+pos1)>>1;
				int border2 = border1+1;
				int border3 = (i+2)>=positions.length ? results.length-1 : (positions[i+2]+pos2)>>1;
				
				// Find correspondances
				BufferedImage im1 = ImageIO.Read(results[border1].getAbsoluteFile());
				BufferedImage im2 = ImageIO.Read(results[border2].getAbsoluteFile());
				
				//Fill the histogram
				this.histogram.Fill(im2);
				int[] hist = this.histogram.getValues(0);
				// Rows are labels of the later slice and columns labels of the earlier one; each
				// cell counts pixels where both labels exceed 1.
				int[][] overlap = new int[(int)this.IF.Maximum(im2)+1][(int)this.IF.Maximum(im1)+1];
				
				switch(im1.getType())
				{
					case BufferedImage.TYPE_BYTE_GRAY:
					{
						byte[] bb1 = ((DataBufferByte)im1.getRaster ().getDataBuffer()).getData();
						byte[] bb2 = ((DataBufferByte)im2.getRaster ().getDataBuffer()).getData();
						
						for(int x=0; x<bb1.length; x++)
						{
							if ((1 < (bb1[x] & 0xff)) && (1 < (bb2[x] & 0xff)))
							{
								overlap[bb2[x] & 0xff][bb1[x] & 0xff]++;
							}
						}
						im2=null;
						im1=null;
						
						int[] Lut = new int[256];
						ArrayNew.FillIncreasing(Lut,0);
						// Identity map for labels present in im2 and 0 for absent ones, so no
						// label is invented.
						ArrayComparator.Compare(hist,"!=",0,Lut,0,Lut);
						Lut[0]=0;
						boolean[] imposed = new boolean[Lut.length];
						Arrays.fill(imposed, false);
						for (int x=1; x<overlap.length; x++)
						{
							for(int y=1; y<overlap[0].length; y++)
							{
								// Example: label 4 covers 100 pixels of im2, 80 of them on label 2
								// of im1, so 0.8 > 0.75 maps 4 to 2 and marks it imposed.
								if(0.75 < ((double)overlap[x][y])/hist[x])
								{
									imposed[x] = true;
									Lut[x] = y;
								}
							}
						}
						
						//Check the result of relabeling
						this.CheckAndFindNewValues(Lut,imposed);
						for(int x=border2; x<=border3; x++)
						{
							BufferedImage image = ImageIO.Read(results[x]);
							ImageOperations.Lut(image,Lut,image);
							ImageIO.Write(image, respassup.getAbsolutePath() + "/" + results[x].getName(),ImageIO.PNG);
							image = null;
						}
						
						hist = null;
						Lut = null;
						imposed = null;
						break;
					}
					default:
					{
						throw new IllegalArgumentException("Image type not supported (yet).");
					}
				}
				overlap = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.exit(0);
			}
		}
		
		for(int x=0; x<results.length; x++)
        {
        	FilesFolders.CopyFile(results[x],respassdown);
        }
        results = null;
        results = respassdown.listFiles(this.fnf3);
        Arrays.sort(results);
		
		//Pass the correct labels down
        for (int i=positions.length-1; i>=1; i--)
		{
			try 
			{
				int pos1 = positions[i];
				int pos2 = positions[i-1];
				int border1 = (pos2+pos1)>>1;
				int border2 = border1+1;
				int border3 = (i-2)<=0 ? 0 : (positions[i-2]+pos2)>>1;
				
				//Set up correspondances
				BufferedImage im1 = ImageIO.Read(results[border1].getAbsoluteFile());
				BufferedImage im2 = ImageIO.Read(results[border2].getAbsoluteFile());
				
				//Fill the histogram
				this.histogram.Fill(im2);
				int[] hist = this.histogram.getValues(0);
				int[][] overlap = new int[(int)this.IF.Maximum(im2)+1][(int)this.IF.Maximum(im1)+1];
				
				switch(im1.getType())
				{
					case BufferedImage.TYPE_BYTE_GRAY:
					{
						byte[] bb1 = ((DataBufferByte)im1.getRaster ().getDataBuffer()).getData();
						byte[] bb2 = ((DataBufferByte)im2.getRaster ().getDataBuffer()).getData();
						
						for(int x=0; x<bb1.length; x++)
						{
							if ((1 < (bb1[x] & 0xff)) && (1 < (bb2[x] & 0xff)))
							{
								overlap[bb2[x] & 0xff][bb1[x] & 0xff]++;
							}
						}
						im2=null;
						im1=null;
						
						int[] Lut = new int[256];
						ArrayNew.FillIncreasing(Lut,0);
						ArrayComparator.Compare(hist,"!=",0,Lut,0,Lut);
						Lut[0]=0;
						boolean[] imposed = new boolean[Lut.length];
						Arrays.fill(imposed, false);
						for (int x=1; x<overlap.length; x++)
						{
							for(int y=1; y<overlap[0].length; y++)
							{
								if(0.75 < ((double)overlap[x][y])/hist[x])
								{
									imposed[x] = true;
									Lut[x] = y;
								}
							}
						}
						
						//Check the result of relabeling
						this.CheckAndFindNewValues(Lut,imposed);
						for(int x=border2; x<=border3; x++)
						{
							BufferedImage image = ImageIO.Read(results[x]);
							ImageOperations.Lut(image,Lut,image);
							ImageIO.Write(image, respassup.getAbsolutePath() + "/" + results[x].getName(),ImageIO.PNG);
							image = null;
						}
						
						hist = null;
						Lut = null;
						imposed = null;
						break;
					}
					default:
					{
						throw new IllegalArgumentException("Image type not supported (yet).");
					}
				}
				overlap = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.exit(0);
			}
		}
        
        //Recreate the colored result
        BufferedImage bassins;
        BufferedImage original;
        // Overlays are rebuilt from the original slices in the working directory, named after each
        // result with "_Result.png" turned back into ".png".
        File colorresult = new File(directory + "/ResultsColor/");
        if (!colorresult.exists())
        {
	        colorresult.mkdirs();
        }
        BufferedImage res;
        for (int x=0; x<results.length; x++)
        {
        	try
        	{
	        	bassins = ImageIO.Read(results[x]);
	        	original = ImageIO.Read(directory + "/" + results[x].getName().replace("_Result.png",".png"));
	        	res = DrawBorders(original,bassins);
	        	ImageIO.Write(res,(colorresult.getAbsolutePath() + "/" + results[x].getName().replace("_Result.png","_ResultColor.png")),ImageIO.PNG);
	        	res = null;
	        	original = null;
	        	bassins = null;
        	}
        	catch (IOException e)
			{
				e.printStackTrace();
				System.exit(0);
			}
        }
        
        //exit
        FilesFolders.Delete(respassup);
        results = null;
        colorresult = null;
        respassdown = null;
        respassup = null;
        // Ends the JVM after the cleanup instead of returning to the caller.
        System.exit(0);
	}
	
	/**
	 * Removes collisions in Lut after imposed relabelling. For each output value that more than
	 * one input label maps to, every non-imposed input using it is moved to the lowest value no
	 * input maps to, or to a new value from 256 upward once none remain. Example: Lut[3]=2 imposed
	 * and Lut[2]=2 by identity; label 2 moves to the first free value, say 5.
	 */
	private void CheckAndFindNewValues(int[] Lut, boolean[] imposed)
	{
		int index, max;
		// Counts how many input labels map to each output value.
		this.histogram.Fill(Lut,Lut.length,-1);
		int[] hist = this.histogram.getValues(0);
		
		List<Integer> freespots = new ArrayList<Integer>(13);
		this.FindFreeSpots(hist,freespots);
		List<Integer> issues = new ArrayList<Integer>(13);
		max = Lut.length;
		
		for (int i=1; i<hist.length; i++)
		{
			if (1 < hist[i])
			{
				//Find indexes
				this.FindIndexesIssues(Lut,i,issues);
				
				//Try to correct
				for(int x=0; x<issues.size(); x++)
				{
					index = issues.get(x);
					
					if (!imposed[index])
					{
						if (!freespots.isEmpty())
						{
							Lut[index] = freespots.remove(0);
						}
						else
						{
							Lut[index] = max++;
						}
					}
				}
				issues.clear();
			}
		}
		freespots.clear();
		freespots = null;
		issues=null;
		hist=null;
		return;
	}
	
	/**
	 * Appends every input label from 1 up whose Lut entry equals value.
	 */
	private void FindIndexesIssues(int[] Lut,int value,List<Integer> list)
	{
		for(int i=1; i<Lut.length; i++)
		{
			if (Lut[i] == value)
			{
				list.add(i);
			}
		}
	}
	
	/**
	 * Appends every value from 1 up that no input label maps to, in increasing order, so the
	 * lowest is handed out first.
	 */
	private void FindFreeSpots(int[] hist, List<Integer> list)
	{
		for(int i=1; i<hist.length; i++)
		{
			if (hist[i] == 0)
			{
				list.add(i);
			}
		}
	}

  /**
   * Returns a colour copy of the gray slice with region borders in red. A pixel is painted when
   * its label exceeds 1 and it lies on the image edge or differs from one of its four neighbours,
   * so labels 0 and 1 are not outlined. Handles int-backed custom rasters and 8-bit gray labels;
   * other label types return the plain colour copy.
   */
  public static BufferedImage DrawBorders(BufferedImage image, BufferedImage bassins)
  {
        //Draw borders
		BufferedImage result = ImageConverter.GrayToColor(image);
        int x, y, val;
        int pos;
        int width = result.getWidth();
        int height = result.getHeight();
    
        boolean todo;
        switch(bassins.getType())
        {
        	case BufferedImage.TYPE_CUSTOM:
		        switch(bassins.getRaster().getDataBuffer().getDataType())
		        {
			        case DataBuffer.TYPE_INT:
			        {
			        	int[] ibbas = ((DataBufferInt)bassins.getRaster().getDataBuffer()).getData();
		        		for(y=pos=0; y<height; y++)
		            	{
		            		for(x=0; x<width; x++, pos++)
		                	{
		            			val = ibbas[pos];
		            			if (1 < val)
		            			{
			            			todo = false;
				            		//Pixels on the image border are always drawn
				            		if ((x==0)||(y==0)||(x==width-1)||(y==height-1))
				                	{
				            			todo = true;
				                	}
					                //west
				                    else if (ibbas[pos-1] != val)
				                    {
			                    		todo = true;
				                    }
					                //east
				                    else if (ibbas[pos+1] != val)
				                    {
			                    		todo = true;
				                    }
				                    //north
				                    else if (ibbas[pos-width] != val)
				                    {
			                    		todo = true;
				                    }
				                    //south
				                    else if (ibbas[pos+width] != val)
				                    {
			                    		todo = true;
				                    }
				                    if (todo)
				                    {
				                    	result.getRaster().setSample(x,y,0,255);//red
			        					result.getRaster().setSample(x,y,1,0);//green
			        					result.getRaster().setSample(x,y,2,0);//blue
				                    }
		            			}
		                	}
		            	}
		        		break;
			        }
			        default:
			        {
			        	break;
			        }
		        }
		        break;
		        		
        	case BufferedImage.TYPE_BYTE_GRAY:
        	{
        		byte[] bbbas = ((DataBufferByte)bassins.getRaster().getDataBuffer()).getData();
        		for(y=pos=0; y<height; y++)
            	{
            		for(x=0; x<width; x++, pos++)
                	{
            			val = bbbas[pos] & 0xff;
            			if (1 < val)
            			{
	            			todo = false;
		            		//Pixels on the image border are always drawn
		            		if ((x==0)||(y==0)||(x==width-1)||(y==height-1))
		                	{
		            			todo = true;
		                	}
			                //west
		                    else if ((bbbas[pos-1] & 0xff) != val)
		                    {
	                    		todo = true;
		                    }
			                //east
		                    else if ((bbbas[pos+1] & 0xff) != val)
		                    {
	                    		todo = true;
		                    }
		                    //north
		                    else if ((bbbas[pos-width] & 0xff) != val)
		                    {
	                    		todo = true;
		                    }
		                    //south
		                    else if ((bbbas[pos+width] & 0xff) != val)
		                    {
	                    		todo = true;
		                    }
		                    if (todo)
		                    {
		                    	result.getRaster().setSample(x,y,0,255);//red
	        					result.getRaster().setSample(x,y,1,0);//green
	        					result.getRaster().setSample(x,y,2,0);//blue
		                    }
            			}
                	}
            	}
        		break;
        	}
        	default:
        	{
        		break;
        	}
        }
        return result;
  }
  
  /**
   * In-place variant of DrawBorders used by Segmentation: writes straight into result's byte
   * buffer, which must be 3 bytes per pixel in blue, green, red order with the same size as
   * bassins. Only 8-bit gray labels are accepted; anything else throws.
   */
  public static void DrawBorders2(BufferedImage result, BufferedImage bassins)
  {
	  	//Draw borders
        int x, y, val;
        int pos,p3;
        int width = result.getWidth();
        int height = result.getHeight();
    
        boolean todo;
        switch(bassins.getType())
        {
        	case BufferedImage.TYPE_BYTE_GRAY:
        	{
	    		byte[] bbbas = ((DataBufferByte)bassins.getRaster().getDataBuffer()).getData();
	    		byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
	    		for(y=p3=pos=0; y<height; y++)
	    		{
	    			// pos indexes the label slice and p3 the first of the pixel's three colour
	    			// bytes.
	    			for(x=0; x<width; x++, pos++,p3+=3)
	    			{
	    				val = bbbas[pos] & 0xff;
	    				if (1 < val)
	    				{
		    				todo = false;
		    				//Pixels on the image border are always drawn
		    				if ((x==0)||(y==0)||(x==width-1)||(y==height-1))
		    				{
		    					todo = true;
		    				}
		    				//west
		    				else if ((bbbas[pos-1] & 0xff) != val)
		    				{
		    					todo = true;
		    				}
		    				//east
		    				else if ((bbbas[pos+1] & 0xff) != val)
		    				{
		    					todo = true;
		    				}
		    				//north
		    				else if ((bbbas[pos-width] & 0xff) != val)
		    				{
		    					todo = true;
		    				}
		    				//south
		    				else if ((bbbas[pos+width] & 0xff) != val)
		    				{
		    					todo = true;
		    				}
		    				if (todo)
		    				{
		    					bbres[p3+1] = 0;//green
		    					bbres[p3] = 0;//blue
		    					// -1 as a byte is 255, full red.
		    					bbres[p3+2] = -1;//red
		    				}
	    				}
	    			}
	    		}
        		break;
        	}
        	default:
        	{
        		throw new IllegalArgumentException("Image bassin type not supported.");
        	}
        }

  }
  
 /**
  * Appends to the markers list the seeds found in one marker slice, placed at depth layer of the
  * current chunk.
  */
 private void CreateMarkers(BufferedImage image, int layer)
 {
	if (this.SimpleMarkers)
	{
		this.CreateSimpleMarkers(image,layer);
	}
	else
	{
		this.CreateComplexMarkersNew(image,layer);
	}
 }
 
 /**
  * Reads pure-colour seeds: green 0 with blue 255 and red 0 gives label 1, and red 255 with blue 0
  * gives label 2. Any other pixel is ignored, so anti-aliased strokes add nothing;
  * CorrectMarkersColors snaps them first. Byte order is blue, green, red, with a leading alpha
  * byte in the 4-byte case.
  */
 private void CreateSimpleMarkers(BufferedImage image, int layer)
 {
	int x, y;
	int width = image.getWidth();
	int height = image.getHeight();
	byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
	switch (image.getType())
	{
		case BufferedImage.TYPE_3BYTE_BGR:
		{
			int posrgb = 0;
			for(y=0; y<height; ++y)
			{
				for(x=0; x<width; ++x, posrgb += 3)
				{
					if ((bb[posrgb+1] & 0xff) == 0)
					{
						if (((bb[posrgb] & 0xff) == 255) && ((bb[posrgb+2] & 0xff) == 0))
						{
							//Blue Marker
							this.markers.add(new CoordinatesWeighted(x,y,layer,-1,1));
						}
						else if (((bb[posrgb] & 0xff) == 0) && ((bb[posrgb+2] & 0xff) == 255))
						{
							//Red Marker
							this.markers.add(new CoordinatesWeighted(x,y,layer,-1,2));
						}
					}
				}
			}
			break;
		}
	
		case BufferedImage.TYPE_4BYTE_ABGR:
		{
			int posrgb = 0;
			for(y=0; y<height; ++y)
			{
				for(x=0; x<width; ++x, posrgb+=4)
				{
					if ((bb[posrgb+2] & 0xff) == 0)
					{
						if (((bb[posrgb+1] & 0xff) == 255) && ((bb[posrgb+3] & 0xff) == 0))
						{
							//Blue Marker
							this.markers.add(new CoordinatesWeighted(x,y,layer,-1,1));
						}
						else if (((bb[posrgb+1] & 0xff) == 0) && ((bb[posrgb+3] & 0xff) == 255))
						{
							//Red Marker
							this.markers.add(new CoordinatesWeighted(x,y,layer,-1,2));
						}
					}
				}
			}
			break;
		}
	
		default:
		{
			throw new IllegalArgumentException("Marker image type not supported (yet).");
		}
	}	
	bb = null;
 }

 /**
  * Component-based decoder: blue pixels become label 1, and each connected red or blue stroke gets
  * a label from 2 upward. Green pixels and all other colours get no seed. Only 3-byte BGR slices
  * are accepted.
  */
 private void CreateComplexMarkersNew(BufferedImage image, int layer)
 {
	int x,y;
	if (image.getType() != BufferedImage.TYPE_3BYTE_BGR)
	{
		throw new IllegalArgumentException("Marker image type not supported (yet).");
	}
	
	int width = image.getWidth();
	int height = image.getHeight();
	BufferedImage imtmp = ImageNew.Same(image,BufferedImage.TYPE_BYTE_GRAY);
	byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
	byte[] bbtmp = ((DataBufferByte)imtmp.getRaster().getDataBuffer()).getData();
	int posrgb = 0;
	int pos = 0;
	
	//Copy
	for(y=0; y<height; ++y)
	{
		for(x=0; x<width; ++x, ++pos, posrgb += 3)
		{
			//Green horizontal line
			if ((bb[posrgb+1] & 0xff) != 0)
			{
				bbtmp[pos] = 0;
			}
			//Blue or red marker
			else if(((bb[posrgb] & 0xff) == 255) && ((bb[posrgb+2] & 0xff) == 0) ||
					((bb[posrgb] & 0xff) == 0) && ((bb[posrgb+2] & 0xff) == 255))
			{
				bbtmp[pos] = -1;
			}
			else
			{
				bbtmp[pos] = 0;
			}
		}
	}
	
	// Find the connex components
	this.ccl.Label(imtmp,0,true);
	int[] labels = this.ccl.Labels1D();

	//Create the markers
	posrgb = 0;
	pos = 0;
	for(y=0; y<height; ++y)
	{
		for(x=0; x<width; ++x, ++pos, posrgb += 3)
		{
			//Green horizontal line
			if ((bb[posrgb+1] & 0xff) != 0)
			{
				labels[pos] = 0;
			}
			//Blue marker
			else if (((bb[posrgb] & 0xff) == 255) && ((bb[posrgb+2] & 0xff) == 0))
			{
				labels[pos] = 1;
			}
			//Red marker takes its component label shifted by one, so it never equals the blue label
			else if ((bb[posrgb] & 0xff) == 0 && (bb[posrgb+2] & 0xff) == 255)
			{
				labels[pos]++;
			}
			else
			{
				labels[pos] = 0;
			}
		}
	}
	
	int i1;
	
	// Ensure that labels inside the markers are continuous from 2
	int[] hist = new int[256];
	for(x=0; x<labels.length; x++)
	{
		hist[labels[x]]++;
	}
	
	int[] lut = new int[hist.length];
	lut[0]=0;
	lut[1]=1;
	for(x=2, i1 = 2; x<hist.length; x++)
	{ 
		if (hist[x] == 0)
		{
			lut[x] = 0;
		}
		else
		{
			lut[x] = i1++;
		}
	}
	ArrayOperations.Lut(labels,lut,labels);
	// After compaction, every pixel with label 4 is set to 2 and other labels stay.
	ArrayComparator.Compare(labels,"!=",4,labels,2,labels);
	
	//Add the markers to the list
	for(y=pos=0; y<height; y++)
	{
		for(x=0; x<width; ++x, ++pos)
		{
			if (labels[pos] != 0)
			{
				this.markers.add(new CoordinatesWeighted(x,y,layer,-1,labels[pos]));
			}
		}
	}
	bbtmp = null;
	imtmp = null;
	// The checks run after the seeds are added, so a failing slice has already extended the
	// markers list before the exception.
	this.markermax = AF.Maximum(labels);
	lut = null;
	hist = null;
	labels = null;
	if (255 < this.markermax)
	{
		throw new IllegalStateException("Too many markers: 255 < markermax");
	}
	else if (this.MaxNumberMarkers+1 < this.markermax)
	{
		throw new IllegalStateException("nummax+1 < markermax");
	}
 }
 
 /**
  * Component-based decoder keeping raw component labels: each component label is stored in a byte
  * and increased by 1, blue pixels are forced to 1, red ones keep their shifted label and others
  * become 0.
  */
 private void CreateComplexMarkers(BufferedImage image, int layer)
 {
	int x,y;
	
	int width = image.getWidth();
	int height = image.getHeight();
	BufferedImage imtmp = ImageNew.Same(image,BufferedImage.TYPE_BYTE_GRAY);
	byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
	byte[] bbtmp = ((DataBufferByte)imtmp.getRaster().getDataBuffer()).getData();
	int posrgb = 0;
	int pos = 0;
	
	//Copy
	for(y=0; y<height; ++y)
	{
		for(x=0; x<width; ++x, ++pos, posrgb += 3)
		{
			//Green horizontal line
			if ((bb[posrgb+1] & 0xff) != 0)
			{
				bbtmp[pos] = 0;
			}
			//Blue or red marker
			else if(((bb[posrgb] & 0xff) == 255) && ((bb[posrgb+2] & 0xff) == 0) ||
					((bb[posrgb] & 0xff) == 0) && ((bb[posrgb+2] & 0xff) == 255))
			{
				bbtmp[pos] = -1;
			}
			else
			{
				bbtmp[pos] = 0;
			}
		}
	}
	
	// Find the connex components
	this.ccl.Label(imtmp,0,true);
	int[] labels = this.ccl.Labels1D();
	//Copy labels image into imtmp
	for(int i1=0; i1<bbtmp.length; i1++)
	{
		bbtmp[i1] = (byte)labels[i1];
	}
	// Adds 1 to every pixel, so the component labels from the labelling step start at 1.
	ArrayArithmetic.AddUnsigned(bbtmp,(byte)1,bbtmp);
	
	//Create the markers
	posrgb = 0;
	pos = 0;
	for(y=0; y<height; ++y)
	{
		for(x=0; x<width; ++x, ++pos, posrgb += 3)
		{
			//Green horizontal line
			if ((bb[posrgb+1] & 0xff) != 0)
			{
				bbtmp[pos] = 0;
			}
			//Blue marker
			else if (((bb[posrgb] & 0xff) == 255) && ((bb[posrgb+2] & 0xff) == 0))
			{
				bbtmp[pos] = 1;
			}
			//Red marker keeps its component label
			else if ((bb[posrgb] & 0xff) == 0 && (bb[posrgb+2] & 0xff) == 255)
			{
			}
			else
			{
				bbtmp[pos] = 0;
			}
		}
	}
	
	//Add the markers to the list
	for(y=pos=0; y<height; y++)
	{
		for(x=0; x<width; ++x, ++pos)
		{
			if (bbtmp[pos] != 0)
			{
				this.markers.add(new CoordinatesWeighted(x,y,layer,-1,bbtmp[pos] & 0xff));
			}
		}
	}
	bbtmp = null;
	labels = null;
	// Highest value in the label image, after blue was forced to 1 and other colours to 0.
	this.markermax = (int)IF.Maximum(imtmp);
	imtmp = null;
	if (255 < this.markermax)
	{
		throw new Error("Too many markers.");
	}
 }
 	
	/**
	 * Rewrites every file in the directory in place so each coloured pixel becomes pure red or
	 * pure blue, which is what CreateSimpleMarkers tests for. A pixel whose three colour bytes
	 * differ turns red when red exceeds blue and blue otherwise; gray pixels stay. Example: blue
	 * 200, green 30, red 40 becomes pure blue.
	 */
	public void CorrectMarkersColors(String directory) throws IOException
	{
		File[] images = new File(directory).listFiles();
            
		for(int m=0; m<images.length; m++)
		{
	    	BufferedImage image = ImageIO.Read(images[m].getAbsoluteFile());
	        int channel = image.getRaster().getNumBands();
	        switch(image.getType())
	        {
	        	case BufferedImage.TYPE_3BYTE_BGR:
	        	{
	        		byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
	        		// Steps by the band count, 3 here, over blue, green, red triples.
	        		for (int pos=0; pos<bb.length; pos+=channel)
	        		{
	        			//Check if the 3 components are different
	        			if ((bb[pos] != bb[pos+1]) || (bb[pos+1] != bb[pos+2]))
	        			{
	        				if ((bb[pos] & 0xff) < (bb[pos+2] & 0xff))
	        				{
	        					//Red wins
	        					bb[pos+1] = 0;
	        					bb[pos] = 0;
	        					bb[pos+2] = -1;
	        				}
	        				else
	        				{
	        					//Blue wins
		        				bb[pos] = -1;
		        				bb[pos+2] = 0;
		        				bb[pos+1] = 0;
	        				}
	        			}
	        		}
	        		bb = null;
	        		break;
	        	}
	        	
	        	case BufferedImage.TYPE_4BYTE_ABGR:
	        	{
	        		byte[] bb2 = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
	        		// Skips the leading alpha byte: pos+1 is blue, pos+2 green, pos+3 red.
	        		for (int pos=0; pos<bb2.length; pos+=channel)
	        		{
	        			//Check if the 3 components are different
	        			if ((bb2[pos+1] != bb2[pos+2]) || (bb2[pos+2] != bb2[pos+3]))
	        			{
	        				if ((bb2[pos+1] & 0xff) < (bb2[pos+3] & 0xff))
	        				{
	        					//Red wins
	        					bb2[pos+2] = 0;
	        					bb2[pos+1] = 0;
	        					bb2[pos] = 0;
	        					bb2[pos+3] = -1;
	        				}
	        				else
	        				{
	        					//Blue wins
	        					bb2[pos+1] = -1;
	        					bb2[pos+3] = 0;
	        					bb2[pos+2] = 0;
	        					bb2[pos] = 0;
	        				}
	        			}
	        		}
	        		bb2 = null;
	        		break;
	        	}
	        	default:
	        	{
	        		throw new IllegalArgumentException("Image type not supported.");
	        	}	
	        }
	        ImageIO.Write(image,images[m].getAbsolutePath(),ImageIO.PNG);
	        image = null;
		}			
		images = null;
	}
	
	/**
	 * Runs the watershed on every PNG of the folder in sorted order.
	 */
	public void WatershedAfterNN(String inputpath, String resultpath, int nbCPU) throws Exception
	{
        File[] images = new File(inputpath).listFiles(FileNameFilters.ImagesPNG);
        Arrays.sort(images);
        this.WatershedAfterNN(images,0,images.length, resultpath, nbCPU);
	}
	
	/**
	 * Runs the watershed on nbimages sorted PNGs starting at index from.
	 */
	public void WatershedAfterNN(String inputpath, int from, int nbimages, String resultpath, int nbCPU) throws Exception
	{
        File[] images = new File(inputpath).listFiles(FileNameFilters.ImagesPNG);
        Arrays.sort(images);
        this.WatershedAfterNN(images,from,nbimages, resultpath, nbCPU);
	}

	/**
	 * Cleans a network's probability slices. It thresholds at 127, keeps the largest connected
	 * foreground component, and seeds a watershed with eroded foreground (200) and eroded
	 * background (100) on the Sobel gradient of the median-filtered mask. The foreground basin is
	 * written as 255 in "Bassins_" slices and the watershed edges in "Edges_" slices.
	 */
	public void WatershedAfterNN(File[] images, int from, int nbimages, String resultpath, int nbCPU) throws Exception
	{
        DV dv1 = DvIO.ReadFromStack(images,from,nbimages);
        // Values up to 127 become 0 and brighter ones 255.
        DvComparator.Compare(dv1,"<=",127,0,255,dv1);
        
        //Keep only the largest connected component
        UnionFindCcl ufccl = new UnionFindCcl();
        ufccl.Label(dv1,0,true);
        int[] labels = ufccl.Labels1D();
        int[] sizes = ufccl.Sizes();
        // Searches from index 1 so label 0 is left out of the size comparison.
        int maxindex =AF.MaximumIndex(sizes,1,sizes.length);
        byte[] bbdv = dv1.getDataBufferByte(0);
        for (int i=0; i<bbdv.length; i++)
        {
        	if (labels[i] != maxindex)
        	{
        		bbdv[i] = 0;
        	}
        }
        
        DV dvtmp = DvNew.Same(dv1);
        DV dvtmp2 = DvNew.Same(dv1);
        DV markers = DvNew.Same(dv1,DV.TYPE_INT_GRAY);
        StructuringElement3D se5 = new StructuringElement3D(5,StructuringElement3D.SPHERE);
        Erode erode = new Erode();
        erode.Filter(dv1,se5,dvtmp,nbCPU);
        // Foreground that survives a radius-5 erosion becomes seed 200; everything else starts at
        // 0.
        DvComparator.Compare(dvtmp,"!=",0,200,0,markers);
        
        //Invert image
        Invert invert = new Invert();
        invert.Filter(dv1,dvtmp,nbCPU);
        
        erode.Filter(dvtmp,se5,dvtmp2,nbCPU);
        // Background that survives the same erosion on the inverted mask becomes seed 100, so
        // voxels within 5 of the boundary stay unseeded for the watershed to decide.
        DvComparator.Compare(dvtmp2,"==",0,markers,100,markers);
        erode.Kill();
        erode=null;
        
        //Filter then
        StructuringElement3D se = new StructuringElement3D(2,StructuringElement3D.SPHERE);
        Median median = new Median();
        // Smooths the binary mask so Sobel gives a graded boundary rather than a one-voxel step.
        median.Filter(dv1,se,dvtmp2,nbCPU);
        dv1.Kill();
        dv1 = null;
        
        //Apply sobel
        Sobel sobel = new Sobel();
        sobel.HowCorrect(Sobel.ABS_AND_DYNAMIC_EXPANSION);
        sobel.Filter(dvtmp2, dvtmp, nbCPU);
        dvtmp2.Kill();
        dvtmp2 = null;
        
        Watershed watershed = new Watershed();
        watershed.watershed(dvtmp,markers,new StructuringElement3D(1,StructuringElement3D.SPHERE));
        DvConverter.Universal(watershed.Basins3D(),dvtmp);
        // Keeps only the basin grown from the 200 seeds, as 255 over 0.
        DvComparator.Compare(dvtmp,"==",200,255,0,dvtmp);
		File resfile = new File(resultpath);
		if (!resfile.exists())
		{
			resfile.mkdirs();
		}
        DvIO.WriteStack(dvtmp, resfile.getAbsolutePath() + "/","Bassins_","png");

        DvConverter.Universal(watershed.Edges3D(),dvtmp);
        DvIO.WriteStack(dvtmp, resfile.getAbsolutePath() + "/","Edges_","png");
	}
	
	@SuppressWarnings("unused")
	public void DemocracyFromNNresults(String outputdir, int minvotes, String... nnresults) throws IOException
	{
		File resfile = new File(outputdir);
		if (!resfile.exists())
		{
			resfile.mkdirs();
		}
		int nbnn = nnresults.length;
		File[][] resnn = new File[nbnn][];
		for(int i=0 ; i<nbnn; i++)
		{
			resnn[i] = new File(nnresults[i]).listFiles(FileNameFilters.ImagesPNG);
			Arrays.sort(resnn[i]);
		}

		// Every directory must hold as many PNGs as the first, and each slice must match the first
		// one read in size and type.
		int nbimages = resnn[0].length;
		for(int i=1; i<nbnn; i++)
		{
			if (resnn[i].length != nbimages)
			{
				throw new IllegalArgumentException("Different number of images found into the directories.");
			}
		}
		
		byte[] bbvotes, bbim;
		BufferedImage votes, image;
		for(int i=0; i<nbimages; i++)
		{
			votes = null;
			bbvotes = null;
			for(int x,j=0; j<nbnn; j++)
			{
				image = ImageIO.Read(resnn[j][i]);
				bbim = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
				//FIRST, count results for each images 
				if (votes == null)
				{
					votes = ImageNew.Same(image);
					bbvotes = ((DataBufferByte)(votes.getRaster().getDataBuffer())).getData();
				}
				else if (!ImageTools.areDimensionsAndTypeEqual(image,votes))
				{
					throw new IllegalArgumentException("Image are different: "+resnn[j][i].getName());
				}
							
				//Start building the image of the votes
				for(x=0; x<bbim.length; x++)
				{
					// Signed byte below 0 means unsigned 128..255.
					if (bbim[x] < 0)
					{
						bbvotes[x]++;
					}
				}
				bbim=null;
				image = null;
			}
			ImageComparator.Compare(votes,">=",minvotes,255,0,votes);
			ImageIO.Write(votes,resfile.getAbsolutePath() + "/" + resnn[0][i].getName(),ImageIO.PNG);
            bbvotes = null;
            votes = null;
		}
		
		
		for(int i=0; i<nbnn; i++)
		{
			Arrays.fill(resnn[i],null);
		}
		Arrays.fill(resnn,null);
		resnn = null;
		resfile=null;
		return;
	}

	@Override
	public void run(String string)
	{
	}
		
}
