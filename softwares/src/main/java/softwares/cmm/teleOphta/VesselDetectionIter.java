/*
 * Extracts binary vessel maps from images, and can also build per-pixel feature tables and run
 * evaluations against reference segmentations. Folder walkers pick images by a name window and
 * pass each one to ExtractVessels. ExtractVessels calls Parameters first, because that sets the
 * shared fields height, width, scale, nbGabor, sizese and mode from the image height. It then runs
 * Preprocessing, followed by either QuickDetection or by Gabors and FinalResult, which reads the
 * combined Gabor response that Gabors leaves in the field resgabor. Boolean flags choose, for each
 * step, whether to compute, read back, write or display its intermediate image, and nbErrors
 * counts failures across all images.
 */
package softwares.cmm.teleOphta;

import displays.Display;

import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mathematics.fourier.JTransformsComplex;
import mathematics.statistics.CircularStatistics;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import morphology.Close;
import morphology.Erode;
import morphology.StructuringElement;
import morphology.filters.ASFilterOpenClose;
import morphology.geodesic.OverBuild;
import morphology.geodesic.UnderBuild;

import processing.filters.ConvolutionFilter;
import processing.filters.DynamicExpansion;
import processing.filters.Gabor;
import processing.filters.GaborCircular;
import processing.thresholding.MeanThresholding;
import processing.thresholding.PercentileThresholding;
import processing.thresholding.adaptive.LocalMedian;

public class VesselDetectionIter
{
	/**
	 * Values for mode. Parameters assigns Drive for images 584 pixels high and TeleOphta for every
	 * other supported height; Gabors picks its sigmay and lambda formulas from this value.
	 */
	private final int TeleOphta	= 0;
	private final int Drive			= 1;
	private final int Stare			= 2;
	
	/**
	 * Incremented once for each exception or error caught while an image is processed.
	 * ExtractVesselsOphDiat resets it to zero and WhatHappened reports it.
	 */
	public	int					nbErrors							= 0;
	/**
	 * Stays -1 until Parameters runs; Gabors rejects any value other than the three constants with
	 * an IllegalArgumentException.
	 */
	private int					mode									= -1;
	/**
	 * In TeleOphta and Drive modes, makes the sigmay factor fall linearly from coefmax at the
	 * first scale to 1 at the last scale; when false, a constant factor is used instead.
	 */
	public boolean			usedecreasingfunction	= true;
					
	// To display
	public boolean		displayoriginal				= false;
	public boolean		displayasf						= false;
	public boolean		displaygabors					= false;
	public boolean		displaygabormedmean		= false;
	public boolean		displayresult					= false;
	
	// Steps to compute
	public boolean		computepreprocessing	= false;
	public boolean		computegabors					= false;
	public boolean		computegabormedmean		= false;
	public boolean		computeresult					= false;
	
	// To read or write intermediate results (images)
	public boolean		writeoriginal					= false;
	public boolean		readpreprocessing			= false;
	public boolean		writepreprocessing		= false;
	public boolean		readgabors						= false;
	public boolean		writegabors						= false;
	public boolean		readgabormedmean			= false;
	public boolean		writegabormedmean			= false;
	public boolean		readresult						= false;
	public boolean		writeresult						= false;
	/**
	 * Selects QuickDetection instead of the Gabor path, and makes Preprocessing use square
	 * structuring elements instead of disks.
	 */
	public boolean		quickdetection				= false;
	
	/**
	 * Passed to ccl.Label in QuickDetection as the value to label around.
	 */
	public int				ForbidenValue					= 0;
	
	/**
	 * Sets how many IterNN output subfolders ExtractVesselsForOneFolder creates for each image.
	 */
	public	int				nbIteration						= 10;
	
	// Core processings
	private final ConnectedComponentLabeling 	ccl 						= new UnionFindCcl();
	private final DynamicExpansion						dynexp					= new DynamicExpansion();
	private final Gabor												gabor						= new Gabor();
	private final GaborCircular 							circgab					= new GaborCircular();
	private final JTransformsComplex					jt							= new JTransformsComplex();
	private final Erode												erode						= new Erode();
	private final Close												close						= new Close();
	UnderBuild																			under						= new UnderBuild();
	OverBuild																				over						= new OverBuild();
	
	// Fields
	private int							height;
	private int							width;
	/**
	 * scale, nbGabor and sizese are set by Parameters for each image, from its height alone.
	 */
	private double					scale										= 1.;
	private int							nbGabor									= 0;
	private int							sizese									= 0;
	private Display 				display									= null;
	/**
	 * Shared between Gabors, which fills it, and ExtractVessels, which hands it to FinalResult.
	 */
	private BufferedImage		resgabor								= null;
	private final ImageFeatures			IF						= new ImageFeatures();
	
	/**
	 * Creates a new instance of the class.
	 * @param display to display the processed images.
	 */
	public VesselDetectionIter(Display display)
	{
		this.display = display;
	}
	
/*************************************************************************************************################################################
 *************************************************************************************************
 **** Extraction methods
 *************************************
 */
	
	public void ExtractVesselsOphDiat(File src, boolean wait, String start, String end, String folderout, boolean delete, int nbCPU)
	{
		// src must be an existing directory: otherwise listFiles returns null and Arrays.sort
		// throws. Sorting makes the start/end window follow name order.
		File[] patients = src.listFiles();
		Arrays.sort(patients);
		nbErrors = 0;
		
		// Only directories whose names contain "P0" count as patients. When wait is true,
		// processing begins at the first patient whose name contains start, and ends after the
		// first one, included, whose name contains end. A later name containing start opens the
		// window again.
		for (int p=0; p<patients.length; p++)
			if (patients[p].isDirectory() && patients[p].getAbsoluteFile().getName().contains("P0"))
			{
				if (wait && (patients[p].getName().contains(start)))
					wait=false;
				if (wait==false)
					ExtractVesselsForOnePatient(patients[p], false, "", "", folderout+"/"+patients[p].getName()+"/", delete, nbCPU);
				if (wait==false && patients[p].getName().contains(end))
					wait=true;
			}
	}

/*************************************************************************************************################################################
 *************************************************************************************************
 **** Extraction for one entire folder
 *************************************
 */
	
	/**
	 * Treats one OphtaDiat's patient. Each sub-folder is then considered as a visit.
	 * @param src source folder.
	 * @param wait
	 * @param start
	 * @param end
	 * @param folderout output folder: folderout/visit/IterNN/image files.
	 * @param delete The input file if true. 
	 * @param nbCPU number of cores to be used.
	 */
	public void ExtractVesselsForOnePatient(File src, boolean wait, String start, String end, String folderout, boolean delete, int nbCPU)
	{
		File[] visits = src.listFiles();
		Arrays.sort(visits);
		// Same start/end window as ExtractVesselsOphDiat, applied to the visit subdirectories in
		// sorted order.
		for (int v=0; v<visits.length; v++)
			if (visits[v].isDirectory())
				{
					if (wait && (visits[v].getName().contains(start)))
						wait=false;
					if (wait==false)
						ExtractVesselsForOneFolder(visits[v].getAbsoluteFile(), false, "", "", folderout+"/"+visits[v].getName()+"/", delete, nbCPU);
					if (wait==false && visits[v].getName().contains(end))
						wait=true;
				}				
	}
	
	/**
	 * Treats one data folder. Output files are written in one sub-folder per iteration.
	 * @param src The folder where all images are.
	 * @param wait		a flag used to act as an externally controlled thread.
	 * @param start		if wait is true, then enabled if src contains start.
	 * @param end			if wait is true, then disabled if src contains end.
	 * @param delete	The input file if true; currently always disabled.
	 * @param folderout output folder : folderout/IterNN/image files.
	 * @param nbCPU	Number of processor/cores to be used.
	 */ 
	public void ExtractVesselsForOneFolder(File src, boolean wait, String start, String end, String folderout, boolean delete, int nbCPU)
	{
		File[] images = src.listFiles();
		BufferedImage image					= null;
		BufferedImage result				= null;
		int nb=0;
		// Sorting fixes the processing order, which the start/end window depends on.
		Arrays.sort(images);
		
		// The delete argument is overridden here, so input images are kept whatever the caller
		// passes.
		delete=false;
		
		// Matching uses contains on the lower-cased name, so ".tiff" files and names such as
		// "a.png.bak" are also accepted.
		for (File im : images)
			if (im.isFile() && (	im.getName().toLowerCase().contains(".jpg") ||
													im.getName().toLowerCase().contains(".png") ||
													im.getName().toLowerCase().contains(".tif")
												))
				{
					if (wait && (im.getName().contains(start)))
						wait=false;
					
					if (wait==false)
					{
							try
							{
								// Only channel index 1 of the decoded image is kept; every later
								// step works on this single channel.
								image			=	ImageConverter.Channel(ImageIO.Read(im.getAbsolutePath()), 1);
								result		= new BufferedImage(	image.getWidth(),
																								image.getHeight(),
																								BufferedImage.TYPE_BYTE_BINARY
																			);
								// Drops the last four characters and assumes a three-letter
								// extension: "img01.tif" gives "img01", but "img01.tiff" gives
								// "img01.".
								final String name 				= im.getName().substring(0, im.getName().length()-4);
								height = image.getHeight();
								width = image.getWidth();
								
								for (nb=0; nb<nbIteration; nb++)
								{
									// Iteration folders are zero-padded to two digits: nb 3 gives
									// Iter03 and nb 12 gives Iter12.
									File dest = new File(folderout+"/Iter"+(nb<10?"0":"")+nb+"/");
									if (!dest.exists())
										dest.mkdirs();
									if (writeoriginal)
										ImageIO.Write(image, dest+"/"+name+" - Original.png", ImageIO.PNG);
									
									ExtractVessels(im.getAbsolutePath(), image, name, result, dest.getAbsolutePath(), nbCPU);

									if (nb<nbIteration-1)
									{	
										throw new UnsupportedOperationException("Method to upgrade.");
									}
								}
								if (delete)
									FilesFolders.Delete(im);
							}
							catch (Exception e)
							{
								// A failure is counted and the loop moves on to the next file; the
								// start/end window check below still runs for this file.
								e.printStackTrace();
								nbErrors++;
							}
							catch (Error e)
							{
								e.printStackTrace();
								nbErrors++;
							}							
					}
					if (wait==false && im.getName().contains(end))
						wait=true;
				}
	}
	
	/**
	 * Runs the pipeline on one image. result is filled only on the quick path; on the Gabor path,
	 * FinalResult writes its own thresholded images. Failures are counted in nbErrors and not
	 * rethrown.
	 */
	public void ExtractVessels(final String path, BufferedImage image, final String name, BufferedImage result, final String dest, int nbCPU)
	{
		try
		{
			if (displayoriginal)
				display.Image(image, name+" - Original", 1.);
			
			// Receives the erosion done in Preprocessing, and Gabors reads it afterwards.
			BufferedImage imeroded = ImageNew.Same(image);
			// Must run before Preprocessing: it sets sizese, scale, nbGabor and mode, and for
			// 584-pixel-high images it zeroes the pixels outside the mask in image itself.
			Parameters(image, new File(path), name);
			
			BufferedImage asf = Preprocessing(image, path, name, dest, imeroded, nbCPU);
			if (quickdetection)
				QuickDetection(asf, result, path, name, dest, nbCPU);
			else
			{
				Gabors(image, asf, imeroded, path, name, dest, nbCPU);
				// Uses the field resgabor, so it depends on Gabors having just run for this image.
				FinalResult(resgabor, path, name, dest, nbCPU);
			}
			
			if (displayresult)
				display.Image(result, name+" - Result", 1.);
			imeroded = null;
			asf = null;
		}
		catch (Exception e)
		{
			nbErrors++;
			e.printStackTrace();
		}
		catch (Error e)
		{
			nbErrors++;
			e.printStackTrace();
		}
	}

/*************************************************************************************************################################################
 *************************************************************************************************
 **** Preprocessing
 *************************************
 */
	private final ASFilterOpenClose asoc = new ASFilterOpenClose();
	/**
	 * Cached between images and rebuilt only when sizese or the element type changes.
	 */
	private StructuringElement seasf = null;
	private BufferedImage Preprocessing(	final BufferedImage image, final String path, final String name, final String dest,
																				BufferedImage imeroded, int nbCPU) throws IOException
	{
		BufferedImage asf = null;
		int typese = quickdetection?StructuringElement.SQUARE:StructuringElement.DISK;
		if ((seasf == null) || (seasf.getOrder() != sizese) || (seasf.getType() != typese))
			seasf = new StructuringElement(sizese, typese);
		
		if (computepreprocessing)
		{
			// The filter size is scale*7 rounded: scale 1.67 gives (int)(11.69+0.5) = 12, and
			// scale 1 gives 7. asf is the difference between the filtered image and the input.
			BufferedImage resasoc = asoc.Filter(image, new StructuringElement((int)(scale*7.+0.5), typese), nbCPU);
			asf = ImageArithmetic.Subtract(resasoc, image, 0, 0);
			resasoc	= null;
		}
		else if (readpreprocessing)
			asf = ImageIO.Read(dest+"/"+name+" - PreProcessing.png");
		
		// Erosion always runs, even when asf is read back, because Gabors needs imeroded.
		erode.setStructuringElement(seasf);
		erode.Filter(image, imeroded, nbCPU);
		
		if (computepreprocessing)
			ImageComparator.Compare(imeroded, "==", 0, imeroded, asf, asf);
		
		if (writepreprocessing)
			ImageIO.Write(asf, dest+"/"+name+" - PreProcessing.png", ImageIO.PNG);
		
		if (displayasf)
			display.Image(asf, name+" - PreProcessing", 1.);
		return asf;
	}
	
/*************************************************************************************************################################################
 *************************************************************************************************
 **** Gabor filters
 *************************************
 */
	private final double coefmax = 2.0;
	private void Gabors(final BufferedImage image, final BufferedImage asf, BufferedImage imeroded, final String path, final String name, final String dest, int nbCPU) throws IOException
	{
		// Scales run from start to nbGabor inclusive, that is nbGabor-1 scales: 4 for Drive images
		// (nbGabor 5) and 10 for the others (nbGabor 11).
		final int start = 2;
		double lambda	= 0.0;
		double phase	= 0.0;
		double sigmax	= 0.0;
		double sigmay	= 0.0;
		
		double average, coef;
		final double coefmin = 1.;

		resgabor = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		BufferedImage imspreaded = ImageNew.Same(resgabor);
		BufferedImage resgaborcirc = ImageNew.Same(resgabor);
		BufferedImage imcircspreaded = ImageNew.Same(resgabor);
		BufferedImage minim = ImageNew.Same(resgabor);
		
		double[][][] stochastic = null;
		// One value per pixel and per scale, stored at index p-start. It stays null when neither
		// computegabors nor readgabors is set, and the median step needs it.
		if(computegabors || readgabors)
			stochastic = new double[image.getHeight()][image.getWidth()][nbGabor-start+1];
		
		for (int p=start; p<=nbGabor; p++)
		{
			if (computegabors)
			{
				// The oriented filter's width grows linearly with the scale index: at scale 1.724
				// and p 3, sigmax is 5.172.
				sigmax = scale*p;
				
				// affine function of x: y = ax+b
				// f(2) = 2 and f(nbGabor) = coefmin
				coef = (coefmin-coefmax) / (double)(nbGabor-start);
				// With nbGabor 11, coef is -1/9 and b is 2.222, so the factor is 2.0 at p 2 and
				// 1.0 at p 11. At scale 1 and p 2, this gives sigmax 2, sigmay 5 and lambda 4.
				final double b = coefmax - (coef * start);
			
				switch(mode)
				{
					case TeleOphta:
						if (usedecreasingfunction)
							sigmay = (coef*p+b)*sigmax + 1.;
						else
							sigmay = coefmax*sigmax + 1.;
						lambda=coefmax*sigmax;
					break;
					
					case Drive:
						if (usedecreasingfunction)
							sigmay = (coef*p+b)*sigmax + 1.;
						else
							sigmay = 1.5*sigmax + 1.;
						lambda=3.0*sigmax;
					break;
					
					case Stare:
						sigmay = 1.5*sigmax + 1.;
						lambda=3.0*sigmax;
					break;
					
					default:
						throw new IllegalArgumentException("Unknown database (mode): "+mode);
				}
				gabor.Parameters(0, 165, 15, sigmax, sigmay, lambda, phase, jt, 0, Gabor.MAX, true, false, false);
				
				gabor.Filter(asf, resgabor, nbCPU);
				
				// Rough responses are written whatever writegabors is set to.
				ImageIO.Write(resgabor, dest+"/"+name+" - GaborRough "+((p<10)?"0":"")+p+".png", ImageIO.PNG);
				average = IF.Average(resgabor, 0);
				// Subtracting the integer-truncated mean lowers below-average responses before the
				// stretch to the full 0..65535 range.
				ImageArithmetic.Subtract(resgabor, (int)average, resgabor, 0, 0);
				dynexp.Filter(resgabor, 0, 65535, imspreaded, nbCPU);
				
				circgab.Parameters(sigmax, lambda, phase, jt, 0, true);
	
				circgab.Filter(asf, resgaborcirc, nbCPU);
				ImageIO.Write(resgaborcirc, dest+"/"+name+" - GaborCircRough "+((p<10)?"0":"")+p+".png", ImageIO.PNG);
				ImageComparator.Compare(imeroded, "!=", 0, resgaborcirc, 0, resgaborcirc);
	
				
				average = IF.Average(resgaborcirc, 0);
				ImageArithmetic.Subtract(resgaborcirc, (int)average, resgaborcirc, 0, 0);
				dynexp.Filter(resgaborcirc, 0, 65535, imcircspreaded, nbCPU);
				
				// A pixel stays bright only where both the oriented and the circular responses,
				// after stretching, are high.
				ImageOperations.Minimum(imspreaded, imcircspreaded, minim);
				
				ImageOperations.MoveForward(minim, minim, 1, 1, 0);
	
				// Each slot starts at zero and is visited once, so the += works as a plain store.
				for (int y=0; y<image.getHeight(); y++)
					for (int x=0; x<image.getWidth(); x++)
						stochastic[y][x][p-start] += minim.getRaster().getSampleDouble(x, y, 0);
				
				if (writegabors)
				{
					ImageIO.Write(imspreaded, dest+"/"+name+" - Gabor "+((p<10)?"0":"")+p+".png", ImageIO.PNG);
					ImageIO.Write(imcircspreaded, dest+"/"+name+" - GaborCirc "+((p<10)?"0":"")+p+".png", ImageIO.PNG);
					ImageIO.Write(minim, dest+"/"+name+" - GaborMin "+((p<10)?"0":"")+p+".png", ImageIO.PNG);
				}
				if (displaygabors)
				{
					display.Image(imspreaded, name+" - Gabor "+((p<10)?"0":"")+p, 1.);
					display.Image(imcircspreaded, name+" - GaborCirc "+((p<10)?"0":"")+p, 1.);
					display.Image(minim, name+" - GaborMin "+((p<10)?"0":"")+p, 1.);
				}
			}
			else if (readgabors)
			{
				System.out.flush();
				System.err.println("Incomplete readgabors");
				System.err.flush();
				System.exit(0);
				resgabor = ImageIO.Read(dest+"/"+name+" - Gabor "+((p<10)?"0":"")+p+".png");
				if (displaygabors)
					display.Image(imspreaded, name+" - Gabor "+((p<10)?"0":"")+p, 1.);
				for (int y=0; y<image.getHeight(); y++)
					for (int x=0; x<image.getWidth(); x++)
						stochastic[y][x][p-start] += imspreaded.getRaster().getSampleDouble(x, y, 0);
				resgabor = null;
			}
		}
		
		if (computegabormedmean)
		{
			BufferedImage	restochmedinf	= ImageNew.Same(resgabor);
			BufferedImage restochmedmid	= ImageNew.Same(resgabor);
			BufferedImage restochmedsup	= ImageNew.Same(resgabor);
			
			// Splits the scales into three windows of size step. With 10 scales, step is 5 and the
			// windows cover indices 0–4, 3–7 and 9 down to 5; each window's median is buffer[2].
			// With 4 scales, step is 2 and the windows cover 0–1, 2–3 and 3–2.
			final int step = (int) ((nbGabor-start+1) / 2.);
			double[] buffer = new double[step];
			for (int y=0; y<height; y++)
				for (int x=0; x<width; x++)
				{
					System.arraycopy(stochastic[y][x], 0, buffer, 0, step);
					Arrays.sort(buffer);
					restochmedinf.getRaster().setSample(x, y, 0, buffer[step/2]);
					for (int p=0; p<step; p++)
						buffer[p]=stochastic[y][x][(step/2)+1+p];
					Arrays.sort(buffer);
					restochmedmid.getRaster().setSample(x, y, 0, buffer[step/2]);
					for (int p=0; p<step; p++)
						buffer[p]=stochastic[y][x][nbGabor-start-p];
					Arrays.sort(buffer);
					restochmedsup.getRaster().setSample(x, y, 0, buffer[step/2]);
					
					// The output is the mean of the three window medians; setSample stores this
					// double in the 16-bit raster.
					resgabor.getRaster().setSample( x, y, 0,
																				(
																					restochmedinf.getRaster().getSample(x, y, 0) +
																					restochmedmid.getRaster().getSample(x, y, 0) +
																					restochmedsup.getRaster().getSample(x, y, 0)
																				) / 3.
																	);
				}
		}
		// Reading replaces whatever the median step produced; with no flag set, resgabor keeps the
		// last rough oriented response.
		if (readgabormedmean)
			resgabor = ImageIO.Read(dest+"/"+name+" - MedianMean.png");
		if (writegabormedmean)
			ImageIO.Write(resgabor, dest+"/"+name+" - MedianMean.png", ImageIO.PNG);
		if (displaygabormedmean)
			display.Image(resgabor, name+" - Gabor Median Mean", 1.);
	}
	
/*************************************************************************************************################################################
 *************************************************************************************************
 **** Final result
 *************************************
 */
	private final LocalMedian localmedian = new LocalMedian();
	public String NameResult = " - Result Median ";
	
	private void FinalResult(BufferedImage gabormedmean, final String path, final String name, final String dest, final int nbCPU) throws Exception
	{
		BufferedImage result = null;
		if (computeresult)
		{
			result = new BufferedImage(	gabormedmean.getWidth(),
																	gabormedmean.getHeight(),
																	BufferedImage.TYPE_BYTE_BINARY
																);
			// Writes six maps, for percentages 60, 70, 80, 90, 100 and 110. The file names use
			// NameResult, for example "img - Result Median 80.png", and Evaluations rebuilds the
			// same names.
			for (int percentage=60; percentage<=110; percentage+=10)
			{		
				localmedian.Parameters(new StructuringElement(15, StructuringElement.DISK), 0, percentage);
				localmedian.Filter(gabormedmean, result, nbCPU);
					
				ccl.Label(result, 0, true);
				// Removes connected components smaller than 15 from the thresholded map before it
				// is written.
				ccl.DeleteSmallerThan(result, 15);
				
				ImageIO.Write(result, dest+"/"+name+NameResult+percentage+".png", ImageIO.PNG);
			}
		}
		else if (readresult)
			result = ImageIO.Read(dest+"/"+name+" - Result.png");
		if (displayresult)
			display.Image(result, name+" - Result", 1.);
		result = null;
	}

/*************************************************************************************************################################################
 *************************************************************************************************
 **** Quick detection
 *************************************
 */
	private BufferedImage QuickDetection(BufferedImage asf, final String path, final String name, final String dest,  int nbCPU) throws IOException
	{
		final BufferedImage result = new BufferedImage(asf.getWidth(), asf.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		QuickDetection(asf, result, path, name, dest, nbCPU);
		return result;
	}
	
	PercentileThresholding percentile = new PercentileThresholding();
	MeanThresholding meanthres = new MeanThresholding();
	
	private void QuickDetection(BufferedImage resasf, BufferedImage result, final String path, final String name, final String dest,  int nbCPU) throws IOException
	{
		// Tries nine thresholds, from 70 to 150 in steps of 10. result is overwritten each time,
		// so after the loop it holds the map for t 150.
		for (int t=70; t<=150; t+=10)
		{
			localmedian.Parameters(new StructuringElement(4, StructuringElement.DISK), 0, t);
			BufferedImage resthres = localmedian.Filter(resasf, 0, nbCPU);
			ccl.Label(resthres, ForbidenValue, true);
			
			// The minimum component size grows with the image: scale 2.5 gives (int)(50.5) = 50,
			// and scale 1 gives 20.
			ccl.DeleteSmallerThan(resthres, (int)(20*scale+0.5));
			
			// Integer division sets the closing size: sizese 2 gives 1, and sizese 8 (scale 2.5)
			// gives 4.
			close.setStructuringElement(new StructuringElement(sizese/2, StructuringElement.SQUARE));
			close.Filter(resthres, result, nbCPU);
				
			if (writeresult)
				ImageIO.Write(result, dest+"/"+name+" - Result ASF Median "+t+".png", ImageIO.PNG);
		}
	}
	
/*************************************************************************************************################################################
 *************************************************************************************************
 **** Learning
 *************************************
 */
	private boolean isInList(List<String> list, String name)
	{
		Iterator<String> iter = list.iterator();
		while (iter.hasNext())
			if (iter.next().equalsIgnoreCase(name))
				return true;
		return false;
	}
	
	/**
	 * Builds one feature table per distinct image prefix, then merges them all into
	 * path/Characteristics.txt. Tables that fail to load are skipped, but at least one must load,
	 * or result is null at the final write.
	 */
	public void LearningOnDrive(final String path, final String groundtruth, int nbCPU)
	{
		final File[] files = new File(path).listFiles();
		final List<String> list = new LinkedList<String>();
		String name;
		
		for (File file : files)
			if (!file.getName().contains(".txt") && !file.getName().contains(".DS_Store"))
			{
				// The prefix ends at the first space. A name without a space makes indexOf return
				// -1, and substring then throws outside the try.
				name = file.getName().substring(0, file.getName().indexOf(' '));
				if (!isInList(list, name))
				{
					list.add(name);
					
					try
					{
						LearnOnDrive(path, name, groundtruth, nbCPU);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		
		FichierTabule result = null;
		for (int i=0; i<list.size(); i++)
			try
			{
				FichierTabule ft = new FichierTabule(path+"/"+list.get(i)+" - Characteristics.txt", true);
				if (result==null)
					result = ft;
				else
					result = FichierTabuleTools.Merge(result, ft);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		
		result.Write(path+"/Characteristics.txt", false);
	}
	
	private final ConvolutionFilter convolution = new ConvolutionFilter();
	private final CircularStatistics circstats = new CircularStatistics();
	
	/**
	 * Builds one table row per pixel inside the working mask, from the saved Gabor, Orientation
	 * and MedianMean images and the reference image.
	 */
	private void LearnOnDrive(final String path, final String name, final String groundtruth, int nbCPU) throws IOException
	{
		final File[] files = new File(path).listFiles(new FilenameFilter()
																									{
		
																										@Override
																										public boolean accept(File dir, String fileName)
																										{
																											return fileName.contains(name);
																										}
																									});
		
		// count the available Gabor scales
		int nbgabor=0;
		int i,p;
		// The number of scales is inferred from how many matching files contain "Orientation";
		// four such files mean the images for p 2 to 5 are read.
		for (i=0; i<files.length; i++)
			if (files[i].getName().contains("Orientation"))
				nbgabor++;
		BufferedImage[] gabors					= new BufferedImage[nbgabor];
		BufferedImage[] orientations		= new BufferedImage[nbgabor];
		BufferedImage[] convgabors			= new BufferedImage[nbgabor];
	
		for (p=2; p<nbgabor+2; p++)
		{
			gabors[p-2]				= ImageIO.Read(path+"/"+name+" - Gabor "+((p<10)?"0":"")+p+".png");
			orientations[p-2] = ImageIO.Read(path+"/"+name+" - Gabor "+((p<10)?"0":"")+p+" Orientation.png");
		}
		BufferedImage medmean					= ImageIO.Read(path+"/"+name+" - MedianMean.png");
		BufferedImage convmedmean			= ImageNew.Same(medmean);
		// The reference file is found from the first two characters of name, followed by
		// "_manual1.gif".
		BufferedImage truth						= ImageIO.Read(groundtruth+"/"+name.substring(0, 2)+"_manual1.gif");
		final int wid = medmean.getWidth();
		final int hei = medmean.getHeight();
		// Keeps the pixels where the median-mean response or the reference map is nonzero, so both
		// detections and missed vessels get rows.
		BufferedImage workingmask = new BufferedImage(wid, hei, BufferedImage.TYPE_BYTE_BINARY);
		for (int y=0; y<hei; y++)
			for (int x=0; x<wid; x++)
				if (medmean.getRaster().getSample(x, y, 0)>0 || truth.getRaster().getSample(x, y, 0)>0)
					workingmask.getRaster().setSample(x, y, 0, 1);
				else
					workingmask.getRaster().setSample(x, y, 0, 0);
		
		
		final int order = 3;
		// A 7x7 box kernel with every weight 1/49 gives local means; the response features are
		// each pixel's value minus its local mean.
		double[][] convolutionmask = new double[2*order+1][2*order+1];
		for (double[] row : convolutionmask)
			Arrays.fill(row, 1.0D/Math.pow(2*order+1, 2));
		convolution.Parameters(convolutionmask, jt);
		convmedmean = convolution.Filter(medmean, nbCPU);
		for (p=0; p<nbgabor; p++)
			convgabors[p] = convolution.Filter(gabors[p], nbCPU);
		
		double[] buffer = new double[(2*order+1)*(2*order+1)];
		
		// Column layout for nbgabor 4: columns 0–3 hold the Gabor contrasts, 4 the MedianMean
		// contrast, 5–8 the circular standard deviations, 9–12 the dispersions, 13 x, 14 y and 15
		// the label, 16 in all.
		int[] types = new int[(3*nbgabor)+4];
		Arrays.fill(types, FichierTabule.DOUBLE);
		types[types.length-3] = FichierTabule.INTEGER;
		types[types.length-2] = FichierTabule.INTEGER;
		types[types.length-1] = FichierTabule.STRING;
		final FichierTabule ft = new FichierTabule((int)IF.Counter(workingmask, 0, 0), types, "");
		
		int nb = 0;
		for (int y=0; y<hei; y++)
			for (int x=0; x<wid; x++)
			{
				if (workingmask.getRaster().getSample(x, y, 0) == 1)
				{
					for (p=0; p<nbgabor; p++)
						ft.setValue(nb, p, gabors[p].getRaster().getSampleDouble(x, y, 0) - convgabors[p].getRaster().getSampleDouble(x, y, 0));
					
					ft.setValue(nb, nbgabor, medmean.getRaster().getSampleDouble(x, y, 0) - convmedmean.getRaster().getSampleDouble(x, y, 0));

					
					for (p=0; p<nbgabor; p++)
					{
						try
						{
							int n=0;
							// Collects the 7x7 neighbourhood of orientation values around (x, y),
							// in row order.
							for (i=-order; i<=order; i++)
								for (int j=-order; j<=order; j++)
									buffer[n++] = orientations[p].getRaster().getSample(x+j, y+i, 0);
							circstats.ComputeDegres(buffer);
							ft.setValue(nb, 		nbgabor+1+p, circstats.getStandardDeviation());
							ft.setValue(nb, 2*nbgabor+1+p, circstats.getDispersion());
							if (Double.isNaN(circstats.getStandardDeviation()))
								System.err.println("Souci NaN");
						}
						catch (Exception E)
						{
							E.printStackTrace();
							System.err.println(nb+" "+(nbgabor+1+p)+" "+circstats.getStandardDeviation());
							System.exit(0);
						}
					}
					
					ft.setValue(nb, ft.Width()-3, x);
					ft.setValue(nb, ft.Width()-2, y);
					// Pixels that are nonzero in the reference image are labelled Vessel; all
					// others, Background.
					ft.setValue(nb, ft.Width()-1, truth.getRaster().getSample(x, y, 0)==0?"Background":"Vessel");
					nb++;
				}
			}
		ft.Write(path+"/"+name+" - Characteristics.txt", false);
	}

/*************************************************************************************************################################################
 *************************************************************************************************
 **** Evaluate method
 *************************************
 */
	public void Evaluations(final String detectionpath, final String groundtruthpath, int start, int end, int step)  throws Exception
	{
		// step must be positive for the loop to end. Each pass evaluates the files that
		// FinalResult named with that percentage.
		for (int percentage=start; percentage<=end; percentage+=step)
			Evaluation(detectionpath, NameResult+percentage, groundtruthpath);
	}
	
	public void Evaluation(final String detectionpath, final String Extension, final String groundtruthpath)  throws Exception
	{
		EvaluateVesselDetection evd = new EvaluateVesselDetection();
		// Evaluation runs only when the detection path contains "Drive"; for any other path,
		// nothing is done.
		if (detectionpath.contains("Drive"))
			evd.EvaluateOnDrive(detectionpath, Extension, groundtruthpath);
	}


/*************************************************************************************************################################################
 *************************************************************************************************
 **** Set parameters
 *************************************
 */	
	/**
	 * Set parameters depending on image's shape.
	 * @param image
	 */
	private void Parameters(BufferedImage image, File file, String name) throws IOException
	{
		height = image.getHeight();
		width = image.getWidth();
		
		// Only the height selects the settings. Any unlisted height throws, and ExtractVessels
		// counts that as an error for the image.
		switch (height)
		{
			// Drive settings: 4 Gabor scales, an erosion size of 2, and masking. The return skips
			// the shared settings below.
			case 584:
				scale					= 1.;
				nbGabor				= 5;
				sizese				= 2;
				mode					= Drive;
				
				try
				{
					// The mask is read from "mask" two folders above the image. Pixels outside it
					// are zeroed in the input image itself, before erosion and filtering. A
					// missing mask is reported to the caller as an error for this image.
					BufferedImage mask	= ImageIO.Read(file.getParentFile().getParent()+"/mask/"+name+"_mask.gif");
					for (int y=0; y<image.getHeight(); y++)
						for (int x=0; x<image.getWidth(); x++)
							if (mask.getRaster().getSample(x, y, 0) == 0)
								image.getRaster().setSample(x, y, 0, 0);				
				}
				catch (Exception E)
				{throw new IOException(E);}
				
			return;
				
			case 960:
				scale					= 1.;
			break;
			
			case 1000:
				scale					= 1.06;
			break;
			
			case 1288:
				scale					= 1.67;
			break;
			
			case 1360:
				scale					= 1.724;
			break;
			
			case 1696:
				scale					= 2.17;
			break;
			
			case 1880:
				scale					= 2.5;
			break;
			
			default:
				throw new IllegalArgumentException("Dimensions not supported: w="+width+", h="+height);
		}
		// Shared by all non-584 heights. sizese is scale*3 rounded: 960 gives 3, 1360 gives
		// (int)5.672 = 5, and 1880 gives 8.
		nbGabor				= 11;
		sizese				= (int)(3.*scale+0.5);
		mode					= TeleOphta;
	}
	
	/**
	 * Builds a summary line from the error count gathered since the last ExtractVesselsOphDiat
	 * call.
	 */
	public String WhatHappened()
	{
		return "Program finished with "+nbErrors+" error(s).";
	}
}
