/*
 * Batch pipeline for per-image microscopy folders: nuclear-stain images are masked, segmented into
 * nuclei and then cells, and the resulting label images are reused to cut fixed-size per-nucleus
 * patches from other channels or to tabulate per-nucleus shape features. The public entry points
 * work through files on disk. Segment writes mask, basin and overlay images under name-prefixed
 * file names, and those files are what SegmentCells, CutCells, CutCellsRGB and FeaturesExtraction
 * read back. A single UnionFindCcl instance is shared by all steps: ImportLabels or Label loads a
 * label image into it, and later SeparateComponents or bounding-box calls depend on that loaded
 * state. Each batch method starts its own log and stops it at the end.
 */
package softwares.ohsu.sears;

import displays.Colors;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import measures.BasicMeasures;
import measures.Measures2D;
import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;

import morphology.Dilate;
import morphology.StructuringElement;
import morphology.filters.AreaClosing;
import morphology.filters.AreaOpening;
import morphology.segmentation.Skiz;

import processing.filters.ContrastEqualizer;
import processing.thresholding.Binary;
import processing.thresholding.Huang;
import processing.thresholding.Li;
import processing.thresholding.Otsu;
import processing.thresholding.Renyi;

import segmentation.cells.DapiMM;

import utils.LogFile;
import utils.memory.Allocator;

public class SearsVsGray
{
	/**
	 * Shared singleton whose Release and ClearAll calls free the image buffers between images and
	 * steps.
	 */
	private Allocator allocator=Allocator.Instance();	
	// Resolution
	private final int Magnification;	
	// Morphology
	private AreaOpening ao=new AreaOpening();
	private AreaClosing ac=new AreaClosing();
	private Binary binary=new Binary();	
	private ContrastEqualizer equalizer=new ContrastEqualizer();
	private DapiMM dapi;
	private Dilate dilate=new Dilate();
	private FillHole fh=new FillHole();
	private Skiz skiz=new Skiz();
	private UnionFindCcl ccl=new UnionFindCcl();	
	// Thresholding operators
	private Huang huang=new Huang();
	private Li li=new Li();
	private Otsu otsu=new Otsu();
	private Renyi renyi=new Renyi();
	// Structuring Elements
	private StructuringElement sedisk2=new StructuringElement(new Object[]{2,StructuringElement.DISK});
	private StructuringElement sem3=new StructuringElement(new Object[]{3,StructuringElement.MONTANARI});
	// Others
	private LogFile log=new LogFile();
	private final ImageFeatures IF=new ImageFeatures();

	/**
	 * Only 20 is accepted; any other magnification throws before the nuclei segmenter is built, so
	 * a constructed instance always has dapi set.
	 */
	public SearsVsGray(int Magnification)
	{
		switch (Magnification)
		{
			case 20:
				this.Magnification=Magnification;
				dapi=new DapiMM(Magnification,false);
				break;
			default : throw new IllegalArgumentException("Magnification not supported (yet).");
		}
	}
	
	/**
	 * Step switches read by Segment; turning one off skips that stage but leaves the others
	 * running on whatever files are already in the output folder.
	 */
	public boolean masksegment=true;
	public boolean nucleisegment=true;
	public boolean cellsegment=true;
	
	/**
	 * Nuclei Segmentation.
	 * 
	 * @param inputdir DAPI files.
	 * @param outputdir Segmentation results (PNG masks and labels).
	 * @param nbCPU Number of CPU to use.
	 * @throws Exception If an error occurs.
	 */	
	public void Segment(String inputdir,String outputdir,int nbCPU) throws Exception
	{		
		// The log is restarted in the working directory for every batch call and closed by
		// log.Stop at the end.
		log.StartNewLog(this,"./");		
		// Names starting with a dot are skipped; the remaining names must contain the suffix,
		// which the substring call below relies on to cut out the image name.
		File[] dapis=new File(inputdir).listFiles((File dir,String fileName) -> fileName.charAt(0)!='.'&&fileName.endsWith(" - DAPI).tif"));
		Arrays.sort(dapis);
						
		File out=new File(outputdir);		
		if (!out.exists()) out.mkdirs();
				
		boolean dirtybackground=false;
		int simplifytexture=2;
		boolean equalize=false;
		boolean fillholes=true;			
		boolean DeleteOnTop=true;
		boolean roi100saver=false;
										
		for (int i=0;i<dapis.length;i++)
		{
			try 
			{
				boolean keepworking=true;
				String name=dapis[i].getName().substring(0,dapis[i].getName().indexOf(" - DAPI).tif"));						
				BufferedImage nuclei=ImageIO.Read(dapis[i]);
				// Colour (3-byte BGR) input is reduced to its first band; every other type is
				// passed on unchanged and FindMask rejects anything that is not 8- or 16-bit gray.
				switch (nuclei.getType())
				{
					case BufferedImage.TYPE_3BYTE_BGR : nuclei=ImageConverter.Channel(nuclei,0); break;
				}
				
				// An empty mask makes FindMask return false, which stops both the nuclei and the
				// cell steps for this image.
				if (masksegment&&keepworking) keepworking&=FindMask(nuclei,name,outputdir,nbCPU);
				if (nucleisegment&&keepworking) 
				{
					try
					{
						// The mask written by FindMask is read back from disk, so with masksegment
						// off it must already exist from an earlier run.
						BufferedImage mask=ImageConverter.BinaryToUShortGray(ImageIO.Read(outputdir+"/"+name+" - Nuclei Safety Mask.png"));
						// Area closing with size 100 on the raw image before segmentation; the 150
						// passed next is a further size parameter of DapiMM.Segmentation.
						BufferedImage nuc=ac.Filter(nuclei,100,true);
						dapi.Segmentation(nuc,false,2,false,true,true,false,mask,150,outputdir, nbCPU);
						// Segmentation writes fixed file names into outputdir, so Rename must run
						// here, before the next image overwrites them, to keep the final basins
						// and overlay under this image's name.
						Rename(name,outputdir);
						mask=allocator.Release(mask);
						nuc=allocator.Release(nuc);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						log.addNewException(ex);
						log.addComment("Cannot segment nuclei in image "+name);								
					}
				}
				if (keepworking&&cellsegment)
				{
					try {SegmentCells(inputdir, outputdir, name, nbCPU);}
					catch(Exception e)
					{
						e.printStackTrace();
						log.addNewException(e);
						log.addComment("Cannot segment cells in image "+name);
						keepworking=false;
					}
				}
				
				nuclei=null;
				name=null;
				// Buffers are cleared per image so memory does not grow across a long folder.
				allocator.ClearAll(true);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot process images: "+dapis[i].getAbsolutePath());	
			}
		}		
		log.Stop();
	}
	
	/**
	 * Grows nuclei into cells: reads the renamed nuclei basins, gives each label its own growth
	 * radius and runs Skiz on them, then writes the cell label image and a colour overlay.
	 */
	public void SegmentCells(String inputdir, String outputdir, String name, int nbCPU) throws Exception
	{
		BufferedImage basins=ImageIO.Read(outputdir+"/"+name+" - Nuclei Basins.tif");
		// A maximum label of 0 means no nuclei; the nuclei basins are copied as the cell basins so
		// later steps still find the file.
		if((int)IF.Maximum(basins)==0)
		{
			log.addComment("Cell segmentation impossible in image "+name+", no nuclei found.");
			ImageIO.Write(basins, outputdir+"/"+name+" - Cell Basins.tif", ImageIO.TIF);
			return;
		}		
		
		BufferedImage dapi=ImageIO.Read(inputdir+"/"+name+" - DAPI).tif");		
		float[] radii=FindAdaptedRadii(dapi,basins);	
		// Skiz grows each basin with a Montanari element of size 3, using the radii array indexed
		// by label.
		BufferedImage skizlabels=skiz.Filter(basins,sem3,true,radii, nbCPU);
		ImageIO.Write(skizlabels, outputdir+"/"+name+" - Cell Basins.tif", ImageIO.TIF);
		radii=null;
		BufferedImage dapirgb=ImageConverter.GrayToColor(dapi);
		// Cell borders are drawn directly from the integer label buffer of the Skiz result, which
		// is therefore expected to be a TYPE_INT image.
		ImageDrawer.Cells(dapirgb, ((DataBufferInt)skizlabels.getRaster().getDataBuffer()).getData(), Colors.RED, Colors.YELLOW);							
		ImageIO.Write(dapirgb, outputdir+"/"+name+" - Cell Segmentation.png",ImageIO.PNG);
		dapi=allocator.Release(dapi);
		dapirgb=allocator.Release(dapirgb);
		skizlabels=allocator.Release(skizlabels);
		basins=allocator.Release(basins);		
		allocator.ClearAll(true);
	}
	
	/**
	 * Returns one radius per basin label, with index 0 (background) and any label whose component
	 * is null left at 0.
	 */
	private float[] FindAdaptedRadii(BufferedImage src, BufferedImage basins)
	{		
		// Labels the basins into the shared ccl; SeparateComponents below then cuts the DAPI image
		// with those labels.
		ccl.Label(basins,0,true);
		float[] results=new float[ccl.ConnectedComponentsNumber()+1];
		BufferedImage[] nuclei=ccl.SeparateComponents(src,1,1);
		for (int i=1;i<nuclei.length;i++)			
		{
			if (nuclei[i]!=null)
			{
				Measures2D measures=new Measures2D(nuclei[i]);
				measures.EuclidianRadii();
				measures.MainAxes();
				// The larger of the smallest Euclidean radius and half the second axis length;
				// e.g. smallest radius 6 and second axis 14 give max(6, 7) = 7.
				results[i]=(float) Math.max(measures.getSmallestRadius(), measures.SecondAxis02.Length()/2d);
				measures.Kill();
				measures=null;	
			}
		}
		nuclei=null;
		return results;
	}
	
	/**
	 * 
	 * @param inputdir DAPI files.
	 * @param segdir Segmentation results (PNG masks and labels).
	 * @param outputdir Output directory.
	 * @param nbCPU Number of CPU to use.
	 * @throws Exception If an error occurs.
	 */
	public void CutCells(String inputdir, String segdir, String outputdir,int nbCPU) throws Exception
	{				
		log.StartNewLog(this,"./");		
		// Here the suffix includes "UV", so name keeps everything before it and the channel files
		// are found as name + "Red - Cy5).tif" and so on.
		File[] dapis=new File(inputdir).listFiles((File dir,String fileName) -> fileName.charAt(0)!='.'&&fileName.endsWith("UV - DAPI).tif"));
		Arrays.sort(dapis);
						
		File outCy5=new File(outputdir+"/Cy5/");		
		if (!outCy5.exists()) outCy5.mkdirs();
		File outFITC=new File(outputdir+"/FITC/");		
		if (!outFITC.exists()) outFITC.mkdirs();
		File outdsRed=new File(outputdir+"/dsRed/");
		if (!outdsRed.exists()) outdsRed.mkdirs();
		
		// Every DAPI file is processed in sorted order; a failure is logged by the catch and the
		// next file is taken.
		for (int i=0;i<dapis.length;i++)
		{
			try 
			{
				/*
				 *  Basic read
				 */
				String name=dapis[i].getName().substring(0,dapis[i].getName().indexOf("UV - DAPI).tif"));			
				BufferedImage cells=ImageIO.Read(segdir+"/"+name+"UV - Nuclei Basins.tif");				
				// Loads the nuclei basin labels into ccl; all three Cut calls below separate their
				// channel with these same labels, so the channel images must share the basin image
				// size.
				ccl.ImportLabels(((DataBufferInt)cells.getRaster().getDataBuffer()).getData(),cells.getWidth(),cells.getHeight());
				
				/*
				 *  Cy5
				 */								
				BufferedImage cy5=ImageIO.Read(inputdir+"/"+name+"Red - Cy5).tif");
				Cut(cy5,name,outCy5.getAbsolutePath());
				cy5=null;																				
				/*
				 *  FITC
				 */								
				BufferedImage fitc=ImageIO.Read(inputdir+"/"+name+"Blue - FITC).tif");
				Cut(fitc,name,outFITC.getAbsolutePath());								
				fitc=null;
				/*
				 *  dsRed
				 */								
				BufferedImage dsRed=ImageIO.Read(inputdir+"/"+name+"Green - dsRed).tif");
				Cut(dsRed,name,outdsRed.getAbsolutePath());														
				dsRed=null;
				
				allocator.ClearAll(true);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot process image: "+dapis[i].getAbsolutePath());	
			}
			catch(Error e)
			{
				e.printStackTrace();
				log.addNewError(e);
				log.addComment("Cannot process image: "+dapis[i].getAbsolutePath());	
			}
		}
		outdsRed=null;
		outFITC=null;
		outCy5=null;
		Arrays.fill(dapis,null);
		dapis=null;				
		log.Stop();
	}
	
	/**
	 * Side in pixels of the square patch written for each nucleus.
	 */
	private final int windowsize=104;	
	
	/**
	 * Writes one PNG per nucleus label, named name + label number, after fitting the label's
	 * component image into a windowsize square.
	 */
	private void Cut(BufferedImage image, String name, String outputdir) throws IOException
	{
		// Index i of the result is label i; index 0 is the background and null entries are
		// skipped.
		BufferedImage[] list=ccl.SeparateComponents(image,1,0);
		for (int i=1;i<list.length;i++)
		{
			if(list[i]!=null)
			{
				try
				{
					BufferedImage cell=list[i];
					// The patch keeps the component's image type, so the PNG has the same bit
					// depth as the channel.
					BufferedImage patch=new BufferedImage(windowsize,windowsize,cell.getType());
						
					// Both sides at least 104 go to UnPadding and both sides under 104 go to
					// Padding with 0; only a component larger on one axis and smaller on the other
					// takes the manual copy below.
					if (windowsize<=cell.getWidth()&&windowsize<=cell.getHeight())	ImageOperations.UnPadding(cell,patch);
					else if (windowsize>cell.getWidth()&&windowsize>cell.getHeight()) ImageOperations.Padding(cell,patch,0);
					else
					{
						int minx=Math.min(cell.getWidth(),windowsize);
						int miny=Math.min(cell.getHeight(),windowsize);
						// Offsets centre only the short axis; e.g. a 120x80 cell gives minx 104,
						// miny 80, dx 0 and dy (104-80)>>1 = 12, so its leftmost 104 columns land
						// on rows 12 to 91.
						int dx=Math.max(0,windowsize-cell.getWidth())>>1;
						int dy=Math.max(0,windowsize-cell.getHeight())>>1;

						WritableRaster wrin=cell.getRaster();
						WritableRaster wrout=patch.getRaster();

						for (int y=0;y<miny;y++) for (int x=0;x<minx;x++) wrout.setSample(x+dx,y+dy,0,wrin.getSample(x,y,0));
						wrout=null;
						wrin=null;
					}					
					ImageIO.Write(patch,outputdir+"/"+name+i+".png",ImageIO.PNG);
					patch=null;
					cell=null;
				}	
				catch(Exception ex)
				{
					ex.printStackTrace();
					log.addNewException(ex);
					log.addComment("Cannot process patch "+i+" in image: "+name);	
				}
			}
		}
		list=null;		
	}
	
	
	
	
	/**
	 * Like CutCells but stacks Cy5, dsRed and FITC, plus DAPI when addapi is true, as channels of
	 * one 16-bit TIFF per nucleus in a single output folder.
	 */
	public void CutCellsRGB(String inputdir, String segdir, String outputdir, boolean addapi, int nbCPU) throws Exception
	{				
		log.StartNewLog(this,"./");		
		File[] dapis=new File(inputdir).listFiles((File dir,String fileName) -> fileName.charAt(0)!='.'&&fileName.endsWith("UV - DAPI).tif"));
		Arrays.sort(dapis);
		
		File out=new File(outputdir);
		if (!out.exists()) out.mkdirs();		
		
		for (File dapiFile : dapis)
		{
			try 
			{
				/*
				 *  Basic read
				 */
				String name=dapiFile.getName().substring(0,dapiFile.getName().indexOf("UV - DAPI).tif"));
				// Spaces are removed from the name used for the patch files only; input files are
				// still found with the full name.
				String shortname=name.replace(" ", "");
				BufferedImage cells=ImageIO.Read(segdir+"/"+name+"UV - Nuclei Basins.tif");				
				// The basin labels loaded here are what the Cut overloads use to separate every
				// channel.
				ccl.ImportLabels(((DataBufferInt)cells.getRaster().getDataBuffer()).getData(),cells.getWidth(),cells.getHeight());				
				/*
				 * Image reading
				 */
				BufferedImage cy5=ImageIO.Read(inputdir+"/"+name+"Red - Cy5).tif");
				BufferedImage dsRed=ImageIO.Read(inputdir+"/"+name+"Green - dsRed).tif");
				BufferedImage fitc=ImageIO.Read(inputdir+"/"+name+"Blue - FITC).tif");
				if(addapi)
				{
					BufferedImage dapi=ImageIO.Read(dapiFile.getAbsoluteFile());
					// The DAPI image becomes the fourth channel, after red, green and blue.
					Cut(cy5,dsRed,fitc,dapi,shortname,out.getAbsolutePath());
					dapi=null;
				}
				else Cut(cy5,dsRed,fitc,shortname,out.getAbsolutePath());			
				dsRed=null;
				fitc=null;
				cy5=null;
				cells=null;
				allocator.ClearAll(true);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot process image: "+dapiFile.getAbsolutePath());	
			}
			catch(Error e)
			{
				e.printStackTrace();
				log.addNewError(e);
				log.addComment("Cannot process image: "+dapiFile.getAbsolutePath());	
			}
		}
		Arrays.fill(dapis,null);
		dapis=null;		
		out=null;
		log.Stop();
	}
	
	/**
	 * Builds a 3-channel 16-bit patch per label, with Cy5 in channel 0, dsRed in 1 and FITC in 2.
	 */
	private void Cut(BufferedImage red, BufferedImage green, BufferedImage blue, String name, String outputdir) throws IOException
	{
		BufferedImage[] redlist=ccl.SeparateComponents(red,1,0);
		BufferedImage[] greenlist=ccl.SeparateComponents(green,1,0);
		BufferedImage[] bluelist=ccl.SeparateComponents(blue,1,0);
		// All three channels are cut with the same labels, so their component arrays should have
		// one entry per label; a mismatch aborts the whole image.
		if(redlist.length!=greenlist.length || redlist.length!=bluelist.length) throw new java.lang.IllegalArgumentException("redlist.size() != greenlist.size() || redlist.size() != bluelist.size()");
		for (int i=1;i<redlist.length;i++)
		{
			// Only the red entry is checked for null; the green and blue entries at the same index
			// are used as they are.
			if(redlist[i]!=null)
			{
				try
				{
					BufferedImage redcell=redlist[i];
					BufferedImage greencell=greenlist[i];
					BufferedImage bluecell=bluelist[i];
					// patch16 is a single-channel scratch buffer reused for each colour: each
					// channel is padded or cropped into it and then copied into its band of patch.
					BufferedImage patch=ImageNew.Short(windowsize,windowsize,3);
					BufferedImage patch16=new BufferedImage(windowsize,windowsize,BufferedImage.TYPE_USHORT_GRAY);
						
					// The case is chosen from the red component's size alone and applied to all
					// three channels.
					if (windowsize<=redcell.getWidth()&&windowsize<=redcell.getHeight())
					{
						ImageOperations.UnPadding(redcell,patch16);
						ImageNew.Copy(patch16, patch, 0);
						
						ImageOperations.UnPadding(greencell,patch16);
						ImageNew.Copy(patch16, patch, 1);
						
						ImageOperations.UnPadding(bluecell,patch16);
						ImageNew.Copy(patch16, patch, 2);
					}
					else if (windowsize>redcell.getWidth()&&windowsize>redcell.getHeight())
					{
						ImageOperations.Padding(redcell,patch16,0);
						ImageNew.Copy(patch16, patch, 0);
						
						ImageOperations.Padding(greencell,patch16,0);
						ImageNew.Copy(patch16, patch, 1);
						
						ImageOperations.Padding(bluecell,patch16,0);
						ImageNew.Copy(patch16, patch, 2);
					}
					else
					{
						int minx=Math.min(redcell.getWidth(),windowsize);
						int miny=Math.min(redcell.getHeight(),windowsize);
						// Same offsets as the single-channel Cut: half the shortfall on the axis
						// smaller than 104, 0 on the larger one.
						int dx=Math.max(0,windowsize-redcell.getWidth())>>1;
						int dy=Math.max(0,windowsize-redcell.getHeight())>>1;

						WritableRaster wrout=patch.getRaster();
						WritableRaster wrinred=redcell.getRaster();
						WritableRaster wringreen=greencell.getRaster();
						WritableRaster wrinblue=bluecell.getRaster();
						
						for (int y=0;y<miny;y++)
							for (int x=0;x<minx;x++)
							{
								wrout.setSample(x+dx,y+dy,0,wrinred.getSample(x,y,0));
								wrout.setSample(x+dx,y+dy,1,wringreen.getSample(x,y,0));
								wrout.setSample(x+dx,y+dy,2,wrinblue.getSample(x,y,0));
							}
						wrout=null;
						wrinblue=null;
						wringreen=null;
						wrinred=null;
					}					
					// Written through WriteJAI as TIFF so the 16-bit multi-band patch is stored.
					ImageIO.WriteJAI(patch,outputdir+"/"+name+i+".tif",ImageIO.TIF);
					patch16=null;
					patch=null;		
					bluecell=null;
					greencell=null;
					redcell=null;
				}	
				catch(Exception ex)
				{
					ex.printStackTrace();
					log.addNewException(ex);
					log.addComment("Cannot process patch "+i+" in image: "+name);	
				}
			}
		}
		bluelist=null;
		greenlist=null;
		redlist=null;
	}
	
	/**
	 * Four-channel variant of the cut above, with the DAPI image placed in channel 3.
	 */
	private void Cut(BufferedImage red, BufferedImage green, BufferedImage blue, BufferedImage alpha, String name, String outputdir) throws IOException
	{
		BufferedImage[] redlist=ccl.SeparateComponents(red,1,0);
		BufferedImage[] greenlist=ccl.SeparateComponents(green,1,0);
		BufferedImage[] bluelist=ccl.SeparateComponents(blue,1,0);
		BufferedImage[] alphalist=ccl.SeparateComponents(alpha,1,0);
		// The message names only three lists, but the alpha list length is checked too.
		if(redlist.length!=greenlist.length || redlist.length!=bluelist.length || redlist.length!=alphalist.length)
			throw new java.lang.IllegalArgumentException("redlist.size() != greenlist.size() || redlist.size() != bluelist.size()");
		
		for (int i=1;i<redlist.length;i++)
		{
			if(redlist[i]!=null)
			{
				try
				{
					BufferedImage redcell=redlist[i];
					BufferedImage greencell=greenlist[i];
					BufferedImage bluecell=bluelist[i];
					BufferedImage alphacell=alphalist[i];
					// Four bands here, against three in the overload without DAPI.
					BufferedImage patch=ImageNew.Short(windowsize,windowsize,4);
					BufferedImage patch16=new BufferedImage(windowsize,windowsize,BufferedImage.TYPE_USHORT_GRAY);
							
					if (windowsize<=redcell.getWidth()&&windowsize<=redcell.getHeight())
					{
						ImageOperations.UnPadding(redcell,patch16);
						ImageNew.Copy(patch16, patch, 0);
						
						ImageOperations.UnPadding(greencell,patch16);
						ImageNew.Copy(patch16, patch, 1);
						
						ImageOperations.UnPadding(bluecell,patch16);
						ImageNew.Copy(patch16, patch, 2);
						
						ImageOperations.UnPadding(alphacell,patch16);
						ImageNew.Copy(patch16, patch, 3);
					}
					else if (windowsize>redcell.getWidth()&&windowsize>redcell.getHeight())
					{
						ImageOperations.Padding(redcell,patch16,0);
						ImageNew.Copy(patch16, patch, 0);
						
						ImageOperations.Padding(greencell,patch16,0);
						ImageNew.Copy(patch16, patch, 1);
						
						ImageOperations.Padding(bluecell,patch16,0);
						ImageNew.Copy(patch16, patch, 2);
						
						ImageOperations.Padding(alphacell,patch16,0);
						ImageNew.Copy(patch16, patch, 3);
					}
					else
					{
						int minx=Math.min(redcell.getWidth(),windowsize);
						int miny=Math.min(redcell.getHeight(),windowsize);
						int dx=Math.max(0,windowsize-redcell.getWidth())>>1;
						int dy=Math.max(0,windowsize-redcell.getHeight())>>1;

						WritableRaster wrout=patch.getRaster();
						WritableRaster wrinred=redcell.getRaster();
						WritableRaster wringreen=greencell.getRaster();
						WritableRaster wrinblue=bluecell.getRaster();
						WritableRaster wrinalpha=alphacell.getRaster();
								
						for (int y=0;y<miny;y++)
							for (int x=0;x<minx;x++)
							{
								wrout.setSample(x+dx,y+dy,0,wrinred.getSample(x,y,0));
								wrout.setSample(x+dx,y+dy,1,wringreen.getSample(x,y,0));
								wrout.setSample(x+dx,y+dy,2,wrinblue.getSample(x,y,0));
								wrout.setSample(x+dx,y+dy,3,wrinalpha.getSample(x,y,0));
							}
						wrout=null;
						wrinalpha=null;
						wrinblue=null;
						wringreen=null;
						wrinred=null;
					}					
					ImageIO.WriteJAI(patch,outputdir+"/"+name+i+".tif",ImageIO.TIF);
					patch16=null;
					patch=null;		
					alphacell=null;
					bluecell=null;
					greencell=null;
					redcell=null;
				}	
				catch(Exception ex)
				{
					ex.printStackTrace();
					log.addNewException(ex);
					log.addComment("Cannot process patch "+i+" in image: "+name);	
				}
			}
		}
		alphalist=null;
		bluelist=null;
		greenlist=null;
		redlist=null;
	}
	
	

	
	
	/**
	 * Deletes the intermediate outputs of Segmentation and renames the final ones.
	 */
	private void Rename(String name, String output)
	{		
		File f=new File(output+"/Intermediate - WhiteTopHat.png");
		if (f.exists()) f.delete();
		f=null;		
		f=new File(output+"/Intermediate - AreaOpening.png");
		if (f.exists()) f.delete();
		f=null;		
		f=new File(output+"/Intermediate - UltimateEroded.png");
		if (f.exists()) f.delete();
		f=null;
		f=new File(output+"/Watershed - Markers.png");
		if (f.exists()) f.delete();	
		f=null;	
		f=new File(output+"/Segmentation - ROI.png");
		if (f.exists()) f.delete();	
		f=null;		
		f=new File(output+"/Segmentation - Full Color.png");
		// renameTo's result is ignored; if the target cannot be created, the generic name stays
		// and SegmentCells later fails to find the basins.
		if (f.exists()) f.renameTo(new File(output+"/"+name+" - Nuclei Segmentation.png"));
		f=null;
		f=new File(output+"/Watershed - Basins.tif");
		if (f.exists()) f.renameTo(new File(output+"/"+name+" - Nuclei Basins.tif"));
		f=null;
	}
	
	/**
	 * Area thresholds for the nuclei mask.
	 */
	private int AOThreshold=150; // Magnification=20x, small nuclei
	private int FHThreshold=500;
		
	/**
	 * Builds a binary nuclei mask, writes it as " - Nuclei Safety Mask.png" plus a
	 * contrast-equalized preview, and returns false when the mask is empty.
	 */
	public boolean FindMask(BufferedImage dapi,String name,String outputdir,int nbCPU) throws IOException
	{
		/*
		 * First step: Main objects detection.
		 */
		BufferedImage gray=null;
		switch(dapi.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY : 
				gray=dapi;
				break;
			case BufferedImage.TYPE_USHORT_GRAY : 
				// 16-bit input is converted to 8-bit gray before equalization; 8-bit gray is used
				// directly.
				gray=ImageConverter.UShortGrayToGray(dapi,true);
				break;
			default : throw new java.lang.IllegalArgumentException("Image type not supported (yet).");
		}		
		
		BufferedImage dapimp=equalizer.Filter(gray,ContrastEqualizer.Equalization.CLAHE,nbCPU); 
		ImageIO.Write(dapimp,outputdir+"/"+name+" - DAPI CE.png",ImageIO.PNG);				
		gray=allocator.Release(gray);
				
		BufferedImage bin=ImageNew.Same(dapimp);
		// Each thresholder writes into bin, overwriting the previous one; only the threshold
		// values read back below are kept.
		huang.Filter(dapimp,bin,nbCPU);
		li.Filter(dapimp,bin,nbCPU);
		otsu.Filter(dapimp,bin,nbCPU);
		renyi.Filter(dapimp,bin,nbCPU);
		int[] thres={huang.getThreshold(0),li.getThreshold(0),otsu.getThreshold(0),renyi.getThreshold(0)};
		Arrays.sort(thres);
		// The sum of the two middle thresholds shifted right by 2, i.e. half their mean; e.g.
		// thresholds 80, 100, 120, 140 give (100+120)>>2 = 55.
		binary.Filter(dapimp,(thres[1]+thres[2])>>2,bin,nbCPU);		
		dapimp=allocator.Release(dapimp);						
		// Area opening removes foreground objects below AOThreshold; bin is then reused as the
		// target of the dilation.
		BufferedImage binao=ao.Filter(bin,AOThreshold,true);		
		dilate.Filter(binao,sedisk2,bin,nbCPU);
		// Holes are filled in the dilated mask, using the shared ccl and FHThreshold, with the
		// result stored back in binao; this call replaces the labels ccl held before.
		fh.Fill(bin,ccl,FHThreshold,true,binao);		
		bin=allocator.Release(bin);		
		// The mask is written even when empty, so the nuclei step of a later run can still read
		// it.
		ImageIO.Write(ImageConverter.GrayToBinary(binao),outputdir+"/"+name+" - Nuclei Safety Mask.png",ImageIO.PNG);
		if (ImageTools.isBlack(binao))
		{
			binao=allocator.Release(binao);
			log.addComment("No nuclei found (empty mask) in image "+name);
			return false;
		}
		binao=allocator.Release(binao);
		return true;
	}
		
	/**
	 * Features Extraction
	 * @param inputdir DAPI files.
	 * @param segmentationdir Segmentation results (nuclei basins).
	 * @param featuresdir Output directory for the features.
	 * @param nbCPU Number of CPU to use.
	 * @throws Exception If an error occurs.
	 */
	public void FeaturesExtraction(String inputdir, String segmentationdir, String featuresdir, int nbCPU) throws Exception 
	{
		log.StartNewLog(this,"./");		
		File resfile=new File(featuresdir);
		if(!resfile.exists()) resfile.mkdirs();
		resfile=null;		
		// The image name is recovered from the basins file name and the DAPI file is expected
		// under the same name in inputdir.
		File[] basins=new File(segmentationdir).listFiles((File dir,String fileName) -> fileName.charAt(0)!='.'&&fileName.endsWith(" - Nuclei Basins.tif"));
		Arrays.sort(basins);		
		for (int i=0;i<basins.length;i++)
		{
			try
			{
				BufferedImage bas=ImageIO.Read(basins[i]);
				String name=basins[i].getName().substring(0,basins[i].getName().indexOf(" - Nuclei Basins.tif"));
				BufferedImage dapi=ImageIO.Read(inputdir+"/"+name+" - DAPI).tif");				
				ccl.ImportLabels(((DataBufferInt)bas.getRaster().getDataBuffer()).getData(),bas.getWidth(),bas.getHeight());
				// Bounding boxes must be computed after ImportLabels and before Separate and
				// ComputeFeatures, which both read minx, maxx, miny and maxy.
				ccl.ComputeBoundingBoxes();				
				List<BufferedImage> nucleilist=Separate(ccl,dapi);
				FichierTabule nucfeatures=ComputeFeatures(ccl,nucleilist, nbCPU);
				nucfeatures.Write(featuresdir+"/"+name+".txt",false);				
				nucleilist.clear();
				nucleilist=null;				
				name=null;
				dapi=null;
				bas=null;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				log.addNewException(ex);
				log.addComment("Cannot extract features for image "+basins[i].getAbsolutePath());
			}
			catch(Error e)
			{
				e.printStackTrace();
				log.addNewError(e);
				log.addComment("Cannot extract features for image "+basins[i].getAbsolutePath());
			}
		}
		log.Stop();
	}
	
	/**
	 * Returns one DAPI patch per label in label order, list position k holding label k+1, with
	 * pixels of other labels zeroed.
	 */
	private List<BufferedImage> Separate(UnionFindCcl ccl, BufferedImage image)
	{
		List<BufferedImage> images=new ArrayList<>(ccl.ConnectedComponentsNumber()+13);
		int width=image.getWidth();
		int height=image.getHeight();
		// The 1-pixel margin leaves a background border around each nucleus, clamped at the image
		// edges.
		int margin=1;
		int[] labels=ccl.Labels1D();
		int[] minx=ccl.minx();
		int[] maxx=ccl.maxx();
		int[] miny=ccl.miny();
		int[] maxy=ccl.maxy();

		for (int i=1;i<=ccl.ConnectedComponentsNumber();i++)
		{
			// E.g. a nucleus with minx 0 gets sx 0 instead of -1, and one with maxx width-1 gets
			// ex width-1.
			int sx=((minx[i]-margin)<0)?0:(minx[i]-margin);
			int sy=((miny[i]-margin)<0)?0:(miny[i]-margin);
			int ex=(width<=(maxx[i]+margin))?(width-1):(maxx[i]+margin);
			int ey=(height<=(maxy[i]+margin))?(height-1):(maxy[i]+margin);

			BufferedImage patch=ImageNew.SubImage(image,sx,sy,ex,ey);
			// The patch is read as a 16-bit buffer, so the DAPI image must be unsigned-short gray,
			// and p walks it row by row over the (ex-sx+1)-wide box.
			short[] sbpatch=((DataBufferUShort)(patch.getRaster()).getDataBuffer()).getData();								
			for (int y=sy,p=0;y<=ey;y++)
				for (int x=sx,pos=x+y*width;x<=ex;x++,pos++,p++)
					if (labels[pos]!=i) sbpatch[p]=0;

			images.add(patch);
			sbpatch=null;
			patch=null;
		}		
		return images;
	}
	
	/**
	 * Reused for every patch; Compute overwrites its Centroid each time.
	 */
	private BasicMeasures basic=new BasicMeasures();
	/**
	 * Fills row n of the table with the features of list position n-1, i.e. label n; row 0 is
	 * allocated but not filled by the loop.
	 */
	private FichierTabule ComputeFeatures(UnionFindCcl ccl,List<BufferedImage> images, int nbCPU)
	{
		int[] minx=ccl.minx();
		int[] maxx=ccl.maxx();
		int[] miny=ccl.miny();
		int[] maxy=ccl.maxy();
		int[] types=new int[12];
		Arrays.fill(types,FichierTabule.DOUBLE);
		// Columns 0 to 4 (label and bounding box) and column 7 (surface) are integer, the rest
		// double.
		Arrays.fill(types,0,5,FichierTabule.INTEGER);
		types[7]=FichierTabule.INTEGER;
		
		FichierTabule features=new FichierTabule(ccl.ConnectedComponentsNumber()+1,types,"");
		types=null;						
		features.setColumnName(0,"Label");
		features.setColumnName(1,"MinX");
		features.setColumnName(2,"MinY");
		features.setColumnName(3,"MaxX");
		features.setColumnName(4,"MaxY");
		features.setColumnName(5,"CentroidX");
		features.setColumnName(6,"CentroidY");
		features.setColumnName(7,"Surface");
		features.setColumnName(8,"EuclideanLongestRadius");
		features.setColumnName(9,"EuclideanShortestRadius");
		features.setColumnName(10,"MainAxisLength");
		features.setColumnName(11,"SecondaryAxisLength");
		
		int nb=1;
		Iterator<BufferedImage> iter=images.iterator();
		while (iter.hasNext())
		{
			BufferedImage image=iter.next();
			// The row number is written as the label, which holds because Separate adds patches in
			// label order starting at 1.
			features.setValue(nb,0,nb);			

			features.setValue(nb,1,minx[nb]);
			features.setValue(nb,2,miny[nb]);
			features.setValue(nb,3,maxx[nb]);
			features.setValue(nb,4,maxy[nb]);
			
			basic.Compute(image,true);
			// The centroid measured inside the patch is shifted by the label's bounding-box
			// minimum to give a whole-image coordinate.
			features.setValue(nb,5,minx[nb]+basic.Centroid.X);
			features.setValue(nb,6,miny[nb]+basic.Centroid.Y);			
			// Surface is the count returned by IF.Counter with argument 0, truncated to int.
			features.setValue(nb,7,(int)IF.Counter(image,0));
		
			Measures2D measures=new Measures2D(image);
			measures.EuclidianRadii();
			measures.MainAxes();
			features.setValue(nb,8,measures.getLongestRadius());
			features.setValue(nb,9,measures.getSmallestRadius());
			features.setValue(nb,10,measures.MainAxis01.Length());
			features.setValue(nb,11,measures.SecondAxis02.Length());
			nb++;		
		}
		iter=null;
		return features;
	}
}
