/*
 * Learns, per camera, the per-pixel range of a filtered feature over every PNG frame in a Training
 * folder, then marks how far each Test frame's filtered values fall outside that range. The
 * methods come in Training/Detection pairs: each training method writes min and max images (or
 * only a max) into a per-method subfolder, and the matching detection method reads them back under
 * a name rebuilt from the same camera and parameters, so training must run first with identical
 * arguments. The filter objects are instance fields whose Parameters (or, for Canny, constructor)
 * calls are redone at the start of each method. Every detection method also reads and updates the
 * shared work flag, so one call's stopping point affects the next call.
 */
package softwares.ohsu.monkeys;

import characterization.textures.detectors.points.Canny;
import characterization.textures.detectors.points.corners.FAST;
import characterization.textures.lbp.LocalBinaryPattern;

import displays.Display;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageResampler;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import morphology.StructuringElement;
import morphology.filters.ASFilterCloseOpen;
import morphology.filters.ASFilterOpenClose;

import processing.filters.Median;

public class MonkeyDetection
{
	 /**
	  * Root folder; every method appends "/Camera"+camera and then Training, Test, or an output
	  * subfolder such as ASF, LBP, Median, MedianResamp, FAST or Canny.
	  */
	 private String path = "/Users/user/Post Doc/Monkeys/";

	 // detection only runs on the files found between a name containing "start" and one containing "end"
	 public boolean work = true;
	 /**
	  * Both markers are matched with String.contains, so any substring of a frame name works as a
	  * boundary.
	  */
	 public String start = "blabla";
	 public String end = "blabla";
	 public Display display = null;	 
	 
	// detection avec image min et max
	
	public void TrainingASF(int camera, StructuringElement se, int nbCPU)
	{
		// listFiles returns null when the folder is missing, and images.length then throws
		// NullPointerException; the frames are visited in whatever order listFiles gives.
		File [] images = (new File(path+"/Camera"+camera+"/Training/")).listFiles();
		BufferedImage imoc = null;
		BufferedImage imco = null;
		BufferedImage imgray = null;
		BufferedImage immaxoc = null;
		BufferedImage immaxco = null;
		BufferedImage imminco = null;
		BufferedImage imminoc = null;
		
		BufferedImage image = null;

		// calcul des bornes min et max pour operation par operation
		// calcul de la difference min max pour chaque pixel
		// generer la difference min max image pour chaque operation
	
		asfco.Parameters(se);
		asfoc.Parameters(se);
		
		for(int i = 0; i< images.length;i++)
		{
			// The test matches ".png" anywhere in the name, not only as the extension.
			if (images[i].getName().contains(".png"))
			{
				try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}
				// Buffers are sized once from the first readable frame, so every later frame must
				// have that size. Min starts at 255 and max at 0, so the first frame replaces
				// both: a pixel of 120 gives min 120 and max 120.
				if (image != null && imgray == null)
				{
					imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					imco = ImageNew.Same(imgray);
					imoc = ImageNew.Same(imgray);
				
					imminco = ImageNew.Same(imgray);
					imminoc = ImageNew.Same(imgray);
			
					immaxco = ImageNew.Same(imgray);
					immaxoc = ImageNew.Same(imgray);
				
					ImageOperations.Fill(imminco, 255);
					ImageOperations.Fill(immaxco, 0);
					ImageOperations.Fill(imminoc, 255);
					ImageOperations.Fill(immaxoc, 0);
				}

				// Converts into the reused imgray buffer with CIE 709 weights; the filter below
				// reads only this gray image.
				ImageConverter.RGB_To_GrayLevel(image, imgray,ImageConverter.CIE709);
			
				asfco.Filter(imgray, imco, nbCPU);
				// Used as a running per-pixel minimum (here) and maximum (next line) of the
				// filtered frames, accumulated over every .png in the folder.
				ImageComparator.Compare(imco, "<", imminco, imco, imminco, imminco);
				ImageComparator.Compare(imco, ">", immaxco, imco, immaxco, immaxco);
			
				asfoc.Filter(imgray, imoc, nbCPU);
				ImageComparator.Compare(imoc, "<", imminoc, imoc, imminoc, imminoc);
				ImageComparator.Compare(imoc, ">", immaxoc, imoc, immaxoc, immaxoc);				
			}
		}
		
		
		try
		{	
			// Pads the structuring element order to two digits, so order 3 gives
			// "ImASFcoMinR03.png" and order 12 gives "ImASFcoMinR12.png"; DetectionASF builds the
			// same names.
			ImageIO.Write(imminco, path+"/Camera"+camera+"/ASF/ImASFcoMinR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png", ImageIO.PNG);		
			ImageIO.Write(immaxco, path+"/Camera"+camera+"/ASF/ImASFcoMaxR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png", ImageIO.PNG);	
		
			// The difference is the per-pixel width of the trained range; detection does not read
			// it back.
			ImageIO.Write(ImageArithmetic.Subtract(immaxco,imminco), path+"/Camera"+camera+"/ASF/ImASFcoDiff"+(se.getOrder()<10?"0":"")+se.getOrder()+".png", ImageIO.PNG);	
			
			ImageIO.Write(imminoc, path+"/Camera"+camera+"/ASF/ImASFocMinR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png", ImageIO.PNG);		
			ImageIO.Write(immaxoc, path+"/Camera"+camera+"/ASF/ImASFocMaxR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png", ImageIO.PNG);	
			ImageIO.Write(ImageArithmetic.Subtract(immaxoc,imminoc), path+"/Camera"+camera+"/ASF/ImASFocDiff"+(se.getOrder()<10?"0":"")+se.getOrder()+".png", ImageIO.PNG);
		}catch(IOException e){e.printStackTrace();}
	}
	
	private ASFilterCloseOpen asfco = new ASFilterCloseOpen();
	private ASFilterOpenClose asfoc = new ASFilterOpenClose();

	/**
	 * For each test frame in the start/end window, applies both ASFs with se and writes, per
	 * filter, an image holding each pixel's distance outside the trained [min, max] range, or 0
	 * inside it.
	 */
	public void DetectionASF(int camera, StructuringElement se, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Test/")).listFiles();
		
		BufferedImage imdifoc = null;
		BufferedImage imdifco = null;
				
		BufferedImage immaxoc = null;
		BufferedImage imminoc = null;
		
		BufferedImage immaxco = null;	
		BufferedImage imminco = null;
		
		BufferedImage imoc = null;
		BufferedImage imco = null;
		BufferedImage imgray = null;
		BufferedImage imdetoc = null;
		BufferedImage imdetco = null;
		BufferedImage image = null;
		

		try 
		{
			// These names must match what TrainingASF wrote for the same camera and se order; a
			// failed read prints the stack trace and leaves that bound null.
			imminco = ImageIO.Read(path+"/Camera"+camera+"/ASF/ImASFcoMinR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png");		
			immaxco = ImageIO.Read(path+"/Camera"+camera+"/ASF/ImASFcoMaxR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png");
			
			imminoc = ImageIO.Read(path+"/Camera"+camera+"/ASF/ImASFocMinR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png");		
			immaxoc = ImageIO.Read(path+"/Camera"+camera+"/ASF/ImASFocMaxR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png");
		
		} catch (IOException e) {e.printStackTrace();}

		
		asfco.Parameters(se);
		asfoc.Parameters(se);
		
		for(int i = 0; i< images.length;i++)
		{
			if (images[i].getName().contains(".png"))
			{
				// The start test runs before the end test: a frame whose name contains start is
				// processed, while the frame containing end is skipped, as is a frame containing
				// both when work was false.
				if (!work && images[i].getName().contains(start))
					work = true;
				
				if (work && images[i].getName().contains(end))
					work = false;
				
				if (work)				
				{				
					try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}
					// imdet buffers are TYPE_BYTE_BINARY, one bit per pixel, which is enough for
					// the 0/1 marks written below; all buffers keep the first frame's size.
					if (image != null && imgray == null)
					{
						imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					
						imdetco = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_BINARY);
						imdetoc = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_BINARY);

						imco = ImageNew.Same(imgray);
						imoc = ImageNew.Same(imgray);
						
						imdifco = ImageNew.Same(imgray);
						imdifoc = ImageNew.Same(imgray);
					}

					ImageConverter.RGB_To_GrayLevel(image, imgray,ImageConverter.CIE709);

					asfco.Filter(imgray, imco, nbCPU);
				
					// With the same value-if-true, value-if-false order as the running min and max
					// in training, a pixel keeps 0 while min <= value <= max and becomes 1 when
					// below min or above max. With min 110 and max 140, a value of 100 gives 1 and
					// 125 gives 0.
					ImageOperations.Fill(imdetco,0);
					ImageComparator.Compare(imco, ">=", imminco, imdetco, 1, imdetco);
					ImageComparator.Compare(imco, "<=", immaxco, imdetco, 1, imdetco);

					ImageOperations.Fill(imdifco, 0);
					// For marked pixels the output is the distance to the nearer bound: value 100
					// with min 110 and max 140 gives min(10, 40) = 10, and value 150 gives min(40,
					// 10) = 10. Unmarked pixels keep the 0 from the fill, and 8-bit inputs keep
					// the result within 0..255.
					for(int y = 0; y< image.getHeight(); y++)
						for(int x = 0; x< image.getWidth(); x++)
							if (imdetco.getRaster().getSample(x,y,0) != 0)
							{
								int min = Math.min(Math.abs(imco.getRaster().getSample(x,y,0)-imminco.getRaster().getSample(x,y,0)),
									   			   Math.abs(imco.getRaster().getSample(x,y,0)-immaxco.getRaster().getSample(x,y,0)));
								imdifco.getRaster().setSample(x,y,0,min);
							}
			
					// Repeats the close-open steps for the open-close filter against its own
					// trained bounds.
					asfoc.Filter(imgray, imoc, nbCPU);
					ImageOperations.Fill(imdetoc,0);
					ImageComparator.Compare(imoc, ">=", imminoc, imdetoc, 1, imdetoc);
					ImageComparator.Compare(imoc, "<=", immaxoc, imdetoc, 1, imdetoc);
			
					ImageOperations.Fill(imdifoc, 0);
					for(int y = 0; y< image.getHeight(); y++)
						for(int x = 0; x< image.getWidth(); x++)
							if (imdetoc.getRaster().getSample(x,y,0) != 0)
							{
								int min = Math.min(Math.abs(imoc.getRaster().getSample(x,y,0)-imminoc.getRaster().getSample(x,y,0)),
										   		   Math.abs(imoc.getRaster().getSample(x,y,0)-immaxoc.getRaster().getSample(x,y,0)));
								imdifoc.getRaster().setSample(x,y,0,min);
							}
					
				
					try
					{
						// The frame name is appended to the prefix, so frame "a.png" with order 3
						// gives "ImASFcoDetectionDiffR03_a.png".
						ImageIO.Write(imdifco, path+"/Camera"+camera+"/ASF/ImASFcoDetectionDiffR"+(se.getOrder()<10?"0":"")+se.getOrder()+"_"+images[i].getName(), ImageIO.PNG);
						ImageIO.Write(imdifoc, path+"/Camera"+camera+"/ASF/ImASFocDetectionDiffR"+(se.getOrder()<10?"0":"")+se.getOrder()+"_"+images[i].getName(), ImageIO.PNG);				
					}catch(IOException e){e.printStackTrace();}
				}
			}
		}
	}

	
	/**
	 * Computes CLASSICAL local binary pattern codes with se for each training frame and keeps
	 * their per-pixel min and max, written with their difference as TIF images.
	 */
	public void TrainingLBP(int camera, StructuringElement se, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Training/")).listFiles();
		
		BufferedImage imlbp = null;
		BufferedImage imgray = null;
		BufferedImage immax = null;
		BufferedImage immin = null;
		
		BufferedImage image = null;

		// DetectionLBP passes the same CLASSICAL mode and -1, so the codes it compares come from
		// an identical configuration.
		lbp.Parameters(se,LocalBinaryPattern.CLASSICAL,-1);
		
		for(int i = 0; i< images.length;i++)
		{
			if (images[i].getName().contains(".png"))
			{
				try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}

				// The LBP image is a one-band integer image; min starts at Integer.MAX_VALUE and
				// max at Integer.MIN_VALUE, so the first frame's code replaces both whatever its
				// range.
				if (image != null && immin == null)
				{
					imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					imlbp = ImageNew.Integer(image.getWidth(),image.getHeight(), 1);
					immin = ImageNew.Same(imlbp);
					immax = ImageNew.Same(imlbp);
					ImageOperations.Fill(immin, Integer.MAX_VALUE);
					ImageOperations.Fill(immax, Integer.MIN_VALUE);
				}	
				
				ImageConverter.RGB_To_GrayLevel(image,imgray,ImageConverter.CIE709);
				lbp.Filter(imgray, imlbp, nbCPU);
				ImageComparator.Compare(imlbp, "<", immin, imlbp, immin, immin);
				ImageComparator.Compare(imlbp, ">", immax, imlbp, immax, immax);
			}
		}
		
		try
		{
			// Written as TIF under names that DetectionLBP rebuilds from camera and se order.
			ImageIO.Write(immin, path+"/Camera"+camera+"/LBP/ImLBPMinR"+(se.getOrder()<10?"0":"")+se.getOrder()+".tif", ImageIO.TIF);
			ImageIO.Write(immax, path+"/Camera"+camera+"/LBP/ImLBPMaxR"+(se.getOrder()<10?"0":"")+se.getOrder()+".tif", ImageIO.TIF);
			ImageIO.Write(ImageArithmetic.Subtract(immax, immin), path+"/Camera"+camera+"/LBP/ImLBPDiff"+(se.getOrder()<10?"0":"")+se.getOrder()+".tif", ImageIO.TIF);
		}catch(IOException e){e.printStackTrace();}
	}

	private LocalBinaryPattern lbp = new LocalBinaryPattern();

	/**
	 * Marks each test frame's LBP codes that fall outside the trained range and writes the
	 * distance to the nearer bound as an 8-bit gray PNG.
	 */
	public void DetectionLBP(int camera, StructuringElement se, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Test/")).listFiles();
		
		BufferedImage immax = null;
		BufferedImage immin = null;
		BufferedImage imdif = null;
		BufferedImage imlbp = null;
		BufferedImage imgray = null;
		BufferedImage imdet = null;
		BufferedImage image = null;

		try 
		{
			immin = ImageIO.Read(path+"/Camera"+camera+"/LBP/ImLBPMinR"+(se.getOrder()<10?"0":"")+se.getOrder()+".tif");		
			immax = ImageIO.Read(path+"/Camera"+camera+"/LBP/ImLBPMaxR"+(se.getOrder()<10?"0":"")+se.getOrder()+".tif");
		} catch (IOException e) {e.printStackTrace();}
		
		lbp.Parameters(se, LocalBinaryPattern.CLASSICAL, -1);
		
		for(int i = 0; i< images.length;i++)
		{
			if (images[i].getName().contains(".png"))
			{				
				if (!work && images[i].getName().contains(start))
					work = true;
				
				if (work && images[i].getName().contains(end))
					work = false;
				
				if (work)				
				{				
					try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}
					// imdet doubles as the first-frame flag: once allocated, all buffers are
					// reused and every frame must match the first one's size.
					if (image != null && imdet == null)
					{
						imdet = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_BINARY);
						imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						imlbp = ImageNew.Integer(image.getWidth(),image.getHeight(),1);
						imdif = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);							
					}
					
					ImageConverter.RGB_To_GrayLevel(image, imgray,ImageConverter.CIE709);
				
					lbp.Filter(imgray, imlbp, nbCPU);
					
					ImageOperations.Fill(imdet,0);
					// Same 0/1 marking as in DetectionASF: 1 where the code is below min or above
					// max.
					ImageComparator.Compare(imlbp, ">=", immin, imdet, 1, imdet);
					ImageComparator.Compare(imlbp, "<=", immax, imdet, 1, imdet);

					ImageOperations.Fill(imdif, 0);
					for(int y = 0; y< image.getHeight(); y++)
						for(int x = 0; x< image.getWidth(); x++)
							if (imdet.getRaster().getSample(x,y,0) != 0)
							{
								int min = Math.min(Math.abs(imlbp.getRaster().getSample(x,y,0)-immin.getRaster().getSample(x,y,0)),
										   		   Math.abs(imlbp.getRaster().getSample(x,y,0)-immax.getRaster().getSample(x,y,0)));
								imdif.getRaster().setSample(x,y,0,min);
							}
			
					try
					{
						ImageIO.Write(imdif, path+"/Camera"+camera+"/LBP/ImLBPDetectionDiffR"+(se.getOrder()<10?"0":"")+se.getOrder()+"_"+images[i].getName(), ImageIO.PNG);				
					}catch(IOException e){e.printStackTrace();}
				}
			}
		}
	}

	
	private Median median = new Median();
			
	/**
	 * Filters each training frame with a median over se and keeps the per-pixel min and max of the
	 * result; unlike the ASF and LBP training, no difference image is written.
	 */
	public void TrainingMedian(int camera, StructuringElement se, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Training/")).listFiles();
		BufferedImage immed = null;
		BufferedImage imgray = null;
		BufferedImage immax = null;
		BufferedImage immin = null;
		
		BufferedImage image = null;

		median.Parameters(se);
		
		for(int i = 0; i< images.length;i++)
		{
			if (images[i].getName().contains(".png"))
			{
				try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}

				// Plain 8-bit gray buffers; min starts at 255 and max at 0, so the first frame's
				// median values replace both.
				if (image != null && immin == null)
				{
					immin = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					immax = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					immed = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					
					ImageOperations.Fill(immin, 255);
					ImageOperations.Fill(immax, 0);
				}	
				
				ImageConverter.RGB_To_GrayLevel(image,imgray,ImageConverter.CIE709);
				median.Filter(imgray, immed, nbCPU);
				ImageComparator.Compare(immed, "<", immin, immed, immin, immin);
				ImageComparator.Compare(immed, ">", immax, immed, immax, immax);
			}
		}
		
		try
		{
			ImageIO.Write(immin, path+"/Camera"+camera+"/Median/ImMedianMinR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png", ImageIO.PNG);
			ImageIO.Write(immax, path+"/Camera"+camera+"/Median/ImMedianMaxR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png", ImageIO.PNG);
		}catch(IOException e){e.printStackTrace();}
	}
	
	
	/**
	 * Median-filters each test frame with se and writes, for pixels outside the trained [min, max]
	 * range, the distance to the nearer bound.
	 */
	public void DetectionMedian(int camera, StructuringElement se, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Test/")).listFiles();
		
		BufferedImage immax = null;
		BufferedImage immin = null;
		BufferedImage imdif = null;
		BufferedImage immed = null;
		BufferedImage imgray = null;
		BufferedImage imdet = null;
		BufferedImage image = null;

		try 
		{
			immin = ImageIO.Read(path+"/Camera"+camera+"/Median/ImMedianMinR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png");		
			immax = ImageIO.Read(path+"/Camera"+camera+"/Median/ImMedianMaxR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png");
		} catch (IOException e) {e.printStackTrace();}
		
		median.Parameters(se);
		
		for(int i = 0; i< images.length;i++)
		{
			if (images[i].getName().contains(".png"))
			{
				if (!work && images[i].getName().contains(start))
					work = true;
				
				if (work && images[i].getName().contains(end))
					work = false;
				
				if (work)				
				{				
					try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}
					if (image != null && imdet == null)
					{
						imdet = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_BINARY);
						imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						immed = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						imdif = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					}
					
					ImageConverter.RGB_To_GrayLevel(image, imgray,ImageConverter.CIE709);
				
					median.Filter(imgray, immed, nbCPU);
					
					ImageOperations.Fill(imdet,0);
					ImageComparator.Compare(immed, ">=", immin, imdet, 1, imdet);
					ImageComparator.Compare(immed, "<=", immax, imdet, 1, imdet);

					ImageOperations.Fill(imdif, 0);
					for(int y = 0; y< image.getHeight(); y++)
						for(int x = 0; x< image.getWidth(); x++)
							if (imdet.getRaster().getSample(x,y,0) != 0)
							{
								int min = Math.min(Math.abs(immed.getRaster().getSample(x,y,0)-immin.getRaster().getSample(x,y,0)),
										   		   Math.abs(immed.getRaster().getSample(x,y,0)-immax.getRaster().getSample(x,y,0)));
								imdif.getRaster().setSample(x,y,0,min);
							}
			
					try
					{
						ImageIO.Write(imdif, path+"/Camera"+camera+"/Median/ImMedianDetectionDiffR"+(se.getOrder()<10?"0":"")+se.getOrder()+"_"+images[i].getName(), ImageIO.PNG);				
					}catch(IOException e){e.printStackTrace();}
				}
			}
		}
	}

	
	/**
	 * Like TrainingMedian, but each gray frame is first reduced by resamplingfactor with AVERAGE
	 * subsampling, so the stored min and max have the reduced size.
	 */
	public void TrainingMedianWithResampling(int camera, StructuringElement se, int resamplingfactor, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Training/")).listFiles();
		BufferedImage immed = null;
		BufferedImage imresamp = null;
		BufferedImage imgray = null;
		BufferedImage immax = null;
		BufferedImage immin = null;
		
		BufferedImage image = null;

		median.Parameters(se);
		
		for(int i = 0; i< images.length;i++)
		{
			if (images[i].getName().contains(".png"))
			{
				try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}

				// immin is set only later in the first iteration, so imgray is allocated once, on
				// the first frame.
				if (image != null && immin == null)
					imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
				
				ImageConverter.RGB_To_GrayLevel(image,imgray,ImageConverter.CIE709);
				
				// The first frame uses the three-argument SubSampling, whose returned image sizes
				// immed, immin and immax; later frames pass imresamp as the destination of the
				// four-argument form.
				if (imresamp == null)
				{
					imresamp = ImageResampler.SubSampling(imgray, resamplingfactor, ImageResampler.AVERAGE);
					immed = ImageNew.Same(imresamp);
					immin = ImageNew.Same(imresamp);
					immax = ImageNew.Same(imresamp);
					
					ImageOperations.Fill(immin, 255);
					ImageOperations.Fill(immax, 0);
				}
				else
					ImageResampler.SubSampling(imgray, resamplingfactor, ImageResampler.AVERAGE, imresamp);
				
				median.Filter(imresamp, immed, nbCPU);
				ImageComparator.Compare(immed, "<", immin, immed, immin, immin);
				ImageComparator.Compare(immed, ">", immax, immed, immax, immax);
			}
		}
		
		try
		{
			ImageIO.Write(immin, path+"/Camera"+camera+"/MedianResamp/ImMedianResMinR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png", ImageIO.PNG);
			ImageIO.Write(immax, path+"/Camera"+camera+"/MedianResamp/ImMedianResMaxR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png", ImageIO.PNG);
		}catch(IOException e){e.printStackTrace();}
	}
	
	/**
	 * Subsamples each test frame by resamplingfactor, median-filters it and compares it with the
	 * reduced-size min and max from TrainingMedianWithResampling, so resamplingfactor and se must
	 * match training.
	 */
	public void DetectionMedianWithResampling(int camera, StructuringElement se, int resamplingfactor, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Test/")).listFiles();
		
		BufferedImage imresamp = null;
		BufferedImage immax = null;
		BufferedImage immin = null;
		BufferedImage imdif = null;
		BufferedImage immed = null;
		BufferedImage imgray = null;
		BufferedImage imdet = null;
		BufferedImage image = null;

		try 
		{
			immin = ImageIO.Read(path+"/Camera"+camera+"/MedianResamp/ImMedianResMinR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png");		
			immax = ImageIO.Read(path+"/Camera"+camera+"/MedianResamp/ImMedianResMaxR"+(se.getOrder()<10?"0":"")+se.getOrder()+".png");
		} catch (IOException e) {e.printStackTrace();}
		
		median.Parameters(se);
		
		for(int i = 0; i< images.length;i++)
		{
			if (images[i].getName().contains(".png"))
			{
				if (!work && images[i].getName().contains(start))
					work = true;
				
				if (work && images[i].getName().contains(end))
					work = false;
				
				if (work)				
				{				
					try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}
					// imdet is created only in the imresamp branch below, so this holds just on
					// the first frame and imgray is allocated once.
					if (image != null && imdet == null)
						imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					
					ImageConverter.RGB_To_GrayLevel(image, imgray,ImageConverter.CIE709);
					
					if (imresamp == null)
					{
						imresamp = ImageResampler.SubSampling(imgray, resamplingfactor, ImageResampler.AVERAGE);
						immed = ImageNew.Same(imresamp);
						// imdet and imdif copy imresamp's type and reduced size here, so the marks
						// are 0 or 1 in a gray image rather than a binary one.
						imdet = ImageNew.Same(imresamp);
						imdif = ImageNew.Same(imresamp);
					}
					else
						ImageResampler.SubSampling(imgray, resamplingfactor, ImageResampler.AVERAGE, imresamp);
				
					median.Filter(imresamp, immed, nbCPU);
					
					ImageOperations.Fill(imdet,0);						
					ImageComparator.Compare(immed, ">=", immin, imdet, 1, imdet);
					ImageComparator.Compare(immed, "<=", immax, imdet, 1, imdet);

					ImageOperations.Fill(imdif, 0);
					// The loops use imdet's size, the subsampled size shared by immed, immin,
					// immax and imdif; the full frame size would run past their bounds.
					for(int y = 0; y< imdet.getHeight(); y++)
						for(int x = 0; x< imdet.getWidth(); x++)
							if (imdet.getRaster().getSample(x,y,0) != 0)
							{
								int min = Math.min(Math.abs(immed.getRaster().getSample(x,y,0)-immin.getRaster().getSample(x,y,0)),
										   		   Math.abs(immed.getRaster().getSample(x,y,0)-immax.getRaster().getSample(x,y,0)));
								imdif.getRaster().setSample(x,y,0,min);
							}
			
					try
					{
						ImageIO.Write(imdif, path+"/Camera"+camera+"/MedianResamp/ImMedianDetectionDiffR"+(se.getOrder()<10?"0":"")+se.getOrder()+"_"+images[i].getName(), ImageIO.PNG);				
					}catch(IOException e){e.printStackTrace();}
				}
			}
		}
	}

	
	/**
	 * Median-filters each training frame with an order-1 square, runs FAST with sensibility on it
	 * and keeps only the per-pixel maximum response, since detection reports just responses above
	 * that maximum.
	 */
	public void TrainingFAST(int camera, double sensibility, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Training/")).listFiles();
		BufferedImage immax = null;
		BufferedImage imdet = null;
		BufferedImage immed = null;
		BufferedImage imgray = null;
		BufferedImage image = null;

		// DetectionFAST sets the same order-1 square, so test and training responses come from
		// identically smoothed frames.
		median.Parameters(new StructuringElement(1, StructuringElement.SQUARE)); 
	
		for(int i = 0; i< images.length;i++)
		{
			if (images[i].getName().contains(".png"))
			{
				try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}

				if (image != null && imdet == null)
				{
					imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					immed = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					imdet = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					immax = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					ImageOperations.Fill(immax, 0);
				}	
				ImageConverter.RGB_To_GrayLevel(image,imgray,ImageConverter.CIE709);
				median.Filter(imgray, immed, nbCPU);
				fast.Filter(immed, sensibility, imdet, nbCPU);
				// Running per-pixel maximum of the FAST responses, starting from the 0 fill.
				ImageComparator.Compare(imdet, ">", immax, imdet, immax, immax);
			}
		}
		
		try
		{
			// The sensibility is cut to its first four characters, so 0.25 gives "0.25" and 0.251
			// also gives "0.25". A shorter string form, such as 0.5, is kept whole. Detection
			// rebuilds the same name, so values that share a prefix share a file.
			ImageIO.Write(immax, path+"/Camera"+camera+"/FAST/ImFastMaxS"+SensibilityName(sensibility)+".png", ImageIO.PNG);
		}catch(IOException e){e.printStackTrace();}
	}

	private FAST fast = new FAST();

	/**
	 * The sensibility as it names the FAST files: its first four characters, or its whole string
	 * form when that is shorter.
	 */
	private static String SensibilityName(double sensibility)
	{
		String s = Double.toString(sensibility);
		return s.substring(0, Math.min(4, s.length()));
	}

	/**
	 * For each test frame in the start/end window, median-filters, runs FAST and writes how much
	 * each response exceeds the trained maximum at that pixel, or 0 where it does not.
	 */
	public void DetectionFAST(int camera, double sensibility, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Test/")).listFiles();
		
		byte [] diff = null;
		byte [] max = null;
		BufferedImage immax = null;
		BufferedImage imdif = null;
		BufferedImage immed = null;
		BufferedImage imgray = null;
		BufferedImage imdet = null;
		BufferedImage image = null;

		try 
		{
			immax = ImageIO.Read(path+"/Camera"+camera+"/FAST/ImFastMaxS"+SensibilityName(sensibility)+".png");
			// The cast needs the PNG read back with a byte data buffer; max is then used as a flat
			// array indexed exactly like det and diff.
			max = ((DataBufferByte) immax.getRaster().getDataBuffer()).getData();
		} catch (IOException e) {e.printStackTrace();}
		
		median.Parameters(new StructuringElement(1, StructuringElement.SQUARE)); 
		
		for(int i = 0; i< images.length;i++)
		{
			if (images[i].getName().contains(".png"))
			{				
				if (!work && images[i].getName().contains(start))
					work = true;
				
				if (work && images[i].getName().contains(end))
					work = false;
				
				if (work)				
				{				
					try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}
					if (image != null && imdet == null)
					{
						imdet = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						immed = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						imdif = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						// diff is imdif's own backing array, so writing diff changes imdif
						// directly and Fill(imdif, 0) clears it before each frame.
						diff = ((DataBufferByte) imdif.getRaster().getDataBuffer()).getData();
					}
					ImageConverter.RGB_To_GrayLevel(image, imgray,ImageConverter.CIE709);
					median.Filter(imgray, immed, nbCPU);
					ImageOperations.Fill(imdet,0);
					fast.Filter(immed, sensibility, imdet, nbCPU);
						
					// imdet is TYPE_BYTE_GRAY, whose buffer holds one byte per pixel. Its
					// indices therefore line up one to one with the gray max buffer.
					byte [] det = ((DataBufferByte) imdet.getRaster().getDataBuffer()).getData();
					
					// keep only the responses stronger than the trained maximum
					ImageOperations.Fill(imdif, 0);						
					// & 0xFF turns the signed byte into 0..255, so a stored -56 reads as 200. With
					// d = 200 and m = 150 the output is 50; with d = 100 it stays 0.
					for(int x = 0; x < det.length; x++)
					{
						int d = det[x] & 0xFF; 
						int m = max[x] & 0xFF;
						if (m < d)
							diff[x] = (byte) (d-m);
					}
			
					try
					{
						ImageIO.Write(imdif, path+"/Camera"+camera+"/FAST/ImFastDetectionS"+SensibilityName(sensibility)+"_"+images[i].getName(), ImageIO.PNG);				
					}catch(IOException e){e.printStackTrace();}
				}
			}
		}
	}
		
	/**
	 * Median-filters each training frame with an order-3 square, runs Canny with the given
	 * thresholds and gauss, and keeps the per-pixel maximum edge response.
	 */
	public void TrainingCanny(int camera, int thresinf, int thressup, int gauss, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Training/")).listFiles();
		BufferedImage immax = null;
		BufferedImage imdet = null;
		BufferedImage immed = null;
		BufferedImage imgray = null;
		BufferedImage image = null;

		median.Parameters(new StructuringElement(3, StructuringElement.SQUARE));
		
		// Canny is rebuilt from the arguments on each call; DetectionCanny rebuilds it the same
		// way, so both sides use identical settings only when called with the same three values.
		canny = new Canny(thresinf, thressup, gauss);
		
		for(int i = 0; i< images.length;i++)
			if (images[i].getName().contains(".png"))
			{
				try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}
				if (image != null && imdet == null)
				{
					imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					immed = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					imdet = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					immax = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
					ImageOperations.Fill(immax, 0);
				}	
				ImageConverter.RGB_To_GrayLevel(image,imgray,ImageConverter.CIE709);
				median.Filter(imgray, immed, nbCPU);
				canny.Filter(immed, imdet, nbCPU);
				ImageComparator.Compare(imdet, ">", immax, imdet, immax, immax);	
			}
		
		try
		{
			// The three parameters name the file, so 10, 30 and 2 give "ImCannyMax_10_30_2.png",
			// which DetectionCanny reads back.
			ImageIO.Write(immax, path+"/Camera"+camera+"/Canny/ImCannyMax_"+thresinf+"_"+thressup+"_"+gauss+".png", ImageIO.PNG);
		}catch(IOException e){e.printStackTrace();}
		

	}	
	
	private Canny canny = null;

	/**
	 * The connected component labeller is used only in DetectionCanny to remove small regions.
	 */
	private ConnectedComponentLabeling ccl = new UnionFindCcl();
	
	/**
	 * Keeps the Canny responses that exceed the trained maximum, as in DetectionFAST, then drops
	 * connected regions below 53 as counted by DeleteSmallerThan and writes the surviving excess
	 * values.
	 */
	public void DetectionCanny(int camera, int thresinf, int thressup, int gauss, int nbCPU)
	{
		File [] images = (new File(path+"/Camera"+camera+"/Test/")).listFiles();
		
		byte [] diff = null;
		byte [] max = null;
		BufferedImage immax = null;
		BufferedImage imdif = null;
		BufferedImage immed = null;
		BufferedImage imgray = null;
		BufferedImage imcopy = null;

		BufferedImage imdet = null;
		BufferedImage image = null;

		try 
		{
			immax = ImageIO.Read(path+"/Camera"+camera+"/Canny/ImCannyMax_"+thresinf+"_"+thressup+"_"+gauss+".png");
			max = ((DataBufferByte) immax.getRaster().getDataBuffer()).getData();
		} catch (IOException e) {e.printStackTrace();}
		
		median.Parameters(new StructuringElement(3, StructuringElement.SQUARE)); 
		
		canny = new Canny(thresinf, thressup, gauss);
		
		for(int i = 0; i< images.length;i++)
			if (images[i].getName().contains(".png"))
			{				
				if (!work && images[i].getName().contains(start))
					work = true;
				
				if (work && images[i].getName().contains(end))
					work = false;
				
				if (work)				
				{				
					try{ image = ImageIO.Read(images[i].getAbsolutePath());}catch(IOException e){e.printStackTrace();}
					if (image != null && imdet == null)
					{
						// imdet is gray here, as in DetectionFAST, so its buffer indexes one
						// byte per pixel, like max and diff.
						imdet = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						// imcopy keeps the excess values before imdif is binarized, so they can be
						// restored after the small components are removed.
						imcopy = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						imgray = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						immed = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						imdif = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_BYTE_GRAY);

						diff = ((DataBufferByte) imdif.getRaster().getDataBuffer()).getData();
					}
					ImageConverter.RGB_To_GrayLevel(image, imgray,ImageConverter.CIE709);
					median.Filter(imgray, immed, nbCPU);
					ImageOperations.Fill(imdet,0);
					canny.Filter(immed, imdet, nbCPU);
						
					byte [] det = ((DataBufferByte) imdet.getRaster().getDataBuffer()).getData();
					
					ImageOperations.Fill(imdif, 0);						
					// Same excess test as in DetectionFAST: d = 180 over m = 100 gives 80, and d
					// <= m gives 0.
					for(int x = 0; x < det.length; x++)
					{
						int d = det[x] & 0xFF; 
						int m = max[x] & 0xFF;
						if (m < d)
							diff[x] = (byte)(d-m);
					}
					
					// binarize, drop the small connected components, then restore the original values of the kept ones
					ImageNew.Copy(imdif, imcopy);
					// Nonzero excess becomes 255 and the rest 0, giving the labeller a two-level
					// image.
					ImageComparator.Compare(imdif, "!=", 0, 255,0,imdif);
					ccl.Label(imdif, 0, true);
					ccl.DeleteSmallerThan(imdif, 53);
					
					// Pixels still at 255 take back their imcopy value and all others become 0, so
					// an excess of 40 in a kept region is written as 40 again.
					ImageComparator.Compare(imdif, "==", 255, imcopy, 0, imdif);
					try
					{
						ImageIO.Write(imdif, path+"/Camera"+camera+"/Canny/ImCannyDetection_"+thresinf+"_"+thressup+"_"+gauss+"_"+images[i].getName(), ImageIO.PNG);				
					}catch(IOException e){e.printStackTrace();}	
				}
			}
	}	
}
