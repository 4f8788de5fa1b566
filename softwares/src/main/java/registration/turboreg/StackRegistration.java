package registration.turboreg;

import arrays.ArrayComparator;

import filesAndFolders.fichiersTabules.FichierTabule;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import imageJ.IJInterfacor;

import images.ImageArithmetic;
import images.ImageConverter;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferFloat;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import processing.filters.SignalFilter;

import registration.RegistrationTools;

import utils.errors.MissionFailureError;
import utils.strings.StringToolsImageDV;
import utils.times.Chronometer;

// This class is a class that execute the TurboReg on all the images in a stack or in a folder. It save the results in the result path
public class StackRegistration
{
    //******************************************************************************************************************************************
	public static final int TRANSLATION=2, RIGID_BODY=3, SCALED_ROTATION=4, BILINEAR=8, AFFINE=6;
	
    /**
     * Each alignment opens a marker on this chronometer, adds its elapsed time to time, and then
     * frees the marker.
     */
    private final Chronometer chrono=new Chronometer();
    /**
     * The total alignment time of the last run. Each Process or StochasticProcess call resets it
     * to 0.
     */
    public double time=0;
    
    /**
    * Process a "Stack" with the given transformation method. 
    * Save the ImagePlus as PNG
    * And create also a check folder
    * 
    * @param folderpath						Is tu complete path with the source files
    * @param subacq							Is the subacquisition name, 01-000001 for example
    * @param cmpf                 File comparator
    * @param resultpath						Is the complete pathname of the destination
    * @param nbCPU                Number of processor used
    * 
    * @throws Error
    * @throws Exception 
    */
	public void Process(String folderpath, List<String> subacq, Comparator<File> cmpf, int transformation, String resultpath, int nbCPU) throws Exception, Error
	{
		// Each subacquisition is registered on its own, against its own middle image, into the
		// same result folder.
		Iterator<String> iter=subacq.iterator();
		while(iter.hasNext())
		{
			String acq=iter.next();
		    // A file belongs to the subacquisition when its name contains acq, does not start with
		    // '.', and contains ".tif" or ".png" anywhere in the name.
		    FilenameFilter acqfnf=(dir, name) -> name.contains(acq) && name.charAt(0)!='.' && (name.contains(".tif") || name.contains(".png"));

			File[] images=new File(folderpath).listFiles(acqfnf);
			Arrays.sort(images);
			// The reference is the middle entry of the name-sorted list. With 6 images it is index
			// 3, and with 7 it is also index 3. The overload called next sorts again with cmpf, so
			// this position only supplies the name to search for.
			System.out.println("Registration ("+acq+"), "+images.length+" images, Middle = "+images[images.length>>1].getName());
			Process(folderpath, images[images.length>>1].getName(), acqfnf, cmpf, transformation, resultpath, nbCPU);

			images=null;
			acqfnf=null;
		}
		iter=null;
	}
    /**
     * @param folderpath                 folder containing the images
     * @param imagename                  original image filename without path
     * @param fnf                        filter the images
     * @param cmpf                       compare the images
     * @param transformation             TRANSLATION, RIGID_BODY, SCALED_ROTATION, AFFINE
     * @param resultpath                 folder which will contain the resampled images
     * @param nbCPU                Number of processor used
     *
     * @throws Error
     * @throws Exception
     */
    public void Process(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, String resultpath, int nbCPU) throws Exception, Error
    {
      // A crop of 0 uses the whole image as the registration region.
      Process(folderpath, imagename, fnf, cmpf, transformation, 0, resultpath, nbCPU);
    }
    /**
     * @param folderpath                 folder containing the images
     * @param imagename                  original image filename without path
     * @param fnf                        filter the images
     * @param cmpf                       compare the images
     * @param transformation             TRANSLATION, RIGID_BODY, SCALED_ROTATION, AFFINE
     * @param crop							         Pixels to crop, avoiding the edges
     * @param resultpath                 folder which will contain the resampled images
     * @param nbCPU                Number of processor used
     *
     * @throws Error
     * @throws Exception
     */
    public void Process(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, int crop, String resultpath, int nbCPU) throws Exception, Error
    {
    	TurboReg turboreg=new TurboReg(nbCPU);

        // Create the result folder
        File resfolder=new File(resultpath);
        if(!resfolder.exists()) resfolder.mkdirs();

    	ImagePlus imptarget, impsource, result;
    	File[] images;
    	BufferedImage target, source;
    	int width, height;
    	images=new File(folderpath).listFiles(fnf);

    	// With no comparator the files are sorted by path. The forward and backward chains follow
    	// this order.
    	if (cmpf==null) Arrays.sort(images); 
    	else Arrays.sort(images, cmpf);
    	
    	// Search the image
    	int pos;
    	// The search ignores case. pos equal to images.length means the name was not found.
    	for(pos=0; pos<images.length && !images[pos].getName().equalsIgnoreCase(imagename); pos++);
        if(images.length<=pos) throw new IllegalArgumentException("The image name was not found.");
        
        // 0) Read the "target" image and write it in the result folder
        target=ImageIO.Read(images[pos].getAbsolutePath());
		imptarget=IJInterfacor.BufferedImageToImagePlus(target);
		String ext=StringToolsImageDV.FindExtension(images[pos].getName());
		// The reference is copied to the results as PNG. replace swaps every occurrence of the
		// extension text in the name, not only the suffix.
		ImageIO.Write(target, resultpath+"/"+images[pos].getName().replace(ext, "png"), ImageIO.PNG);	
		width=target.getWidth();
		height=target.getHeight();
        
        // Execute turboreg on each image
		time=0;
		for(int i=pos+1; i<images.length; i++)
		{
			source=ImageIO.Read(images[i].getAbsoluteFile());

			// Verification of the parameters
	    	if(!ImageTools.areDimensionsAndTypeEqual(source, target)) 
	    	{
	    		System.out.println("source = "+source.getType()+" => "+source.getWidth()+" x "+source.getHeight());
	    		System.out.println("target = "+target.getType()+" => "+target.getWidth()+" x "+target.getHeight());
	    		
	    		throw new IllegalArgumentException("Images have different types and dimensions.");
	    	}

    		impsource=IJInterfacor.BufferedImageToImagePlus(source);
    		
    		// Align source
    		int marker=chrono.NewMarker();
    		switch(transformation)
    		{
    		  case TRANSLATION:
          // The two rectangles are the source and target regions, from (crop,crop) to
          // (width-crop-1,height-crop-1) inclusive. With width 512 and crop 10 that is x 10..501.
          // TRANSLATION takes a single landmark pair at the image centre.
          turboreg.Align(impsource, TRANSLATION, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>1, height>>1, width>>1, height>>1);
          break;
          
    		  case RIGID_BODY:
    			  // RIGID_BODY uses three landmark pairs on the vertical centre line: the centre,
    			  // a quarter of the height and three quarters of the height. Since * binds
    			  // tighter than >>, 3*height>>2 is (3*height)/4. For 512x512 the landmarks are
    			  // (256,256), (256,128) and (256,384). Source and target landmarks are identical,
    			  // so the alignment starts from the identity.
    			  turboreg.Align(impsource, RIGID_BODY, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>1, height>>1, width>>1, height>>1, width>>1, height>>2, width>>1, height>>2, width>>1, 3*height>>2, width>>1, 3*height>>2);
    			  break;
    			  
    		  case SCALED_ROTATION:
    			  // SCALED_ROTATION uses two landmark pairs on the horizontal centre line at a
    			  // quarter and three quarters of the width. For a width of 512 that is x=128 and
    			  // x=384.
    			  turboreg.Align(impsource, SCALED_ROTATION, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>2, height>>1, width>>2, height>>1, 3*width>>2, height>>1, 3*width>>2, height>>1);
    			  break;

    		  case AFFINE:
    			  // AFFINE uses three landmark pairs forming a triangle: top centre (w/2,h/4),
    			  // lower left (w/4,3h/4) and lower right (3w/4,3h/4).
    			  turboreg.Align(impsource, AFFINE, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>1, height>>2, width>>1, height>>2, width>>2, 3*height>>2, width>>2, 3*height>>2, 3*width>>2, 3*height>>2, 3*width>>2, 3*height>>2);
    			  break;

    			default:
    			  throw new IllegalArgumentException("Invalid transformation.");
    		}
    		// The time counter covers only the alignment, not reading, conversion or writing.
    		result=turboreg.getTransformedImage();
    		time+=chrono.getTimeSinceMarker(marker);
    		chrono.FreeMarker(marker);
    		
    		// Write each image
    		switch(source.getType())
    		{
    		  case BufferedImage.TYPE_BYTE_GRAY:
    	    	// Only ".tif" is replaced. Names already ending in ".png" keep their name, while
    	    	// any other extension is written unchanged as PNG data.
    	    	ImageIO.Write(result.getBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
    	    	break;

    		  case BufferedImage.TYPE_USHORT_GRAY:
            if(result.getProcessor() instanceof ShortProcessor) ImageIO.Write(((ShortProcessor)result.getProcessor()).get16BitBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
            else if(result.getProcessor() instanceof FloatProcessor)
            {
              FloatProcessor processor=((FloatProcessor)result.getProcessor());
              // The min and max are refreshed before convertToShortProcessor(true), so that the
              // scaling to the 16-bit range uses the actual value range of the transformed float
              // data.
              processor.findMinAndMax();
              ImageIO.Write(((FloatProcessor)result.getProcessor()).convertToShortProcessor(true).get16BitBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
            }
            else throw new IllegalStateException("Image encoding not supported (yet).");
    			  break;
    			  
    			default:
    				throw new IllegalStateException("Image type not supported");
    		}

    		// Toggle images
    		target=source;
    		// The next image is aligned to the registered result, not to the raw previous image,
    		// so every output is chained back to the reference frame. The BufferedImage target
    		// only keeps the raw previous image for the size and type check.
    		imptarget=result;
    		impsource=null;
    		source=null;
		}
		System.gc();

		// The raw reference is read again so that the left side chains from the reference, not
		// from the last image of the right side.
		target=ImageIO.Read(images[pos].getAbsoluteFile());
		imptarget=IJInterfacor.BufferedImageToImagePlus(target);
		// The left side runs from just below the reference down to index 0. Each image is aligned
		// to the registered image on its right.
		for(int i=pos-1; 0<=i; i--)
		{
			source=ImageIO.Read(images[i].getAbsoluteFile());

			// Verification of the parameters
	    	if(!ImageTools.areDimensionsAndTypeEqual(source, target)) 
	    	{
	    		System.out.println("source = "+source.getType()+" => "+source.getWidth()+" x "+source.getHeight());
	    		System.out.println("target = "+target.getType()+" => "+target.getWidth()+" x "+target.getHeight());
	    		
	    		throw new IllegalArgumentException("Images have different types and dimensions.");
	    	}

    		impsource=IJInterfacor.BufferedImageToImagePlus(source);
    		
    		// Align source
    		int marker=chrono.NewMarker();
    		switch(transformation)
    		{
          case TRANSLATION:
            turboreg.Align(impsource, TRANSLATION, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>1, height>>1, width>>1, height>>1);
            break;
            
    		  case RIGID_BODY:
    			  turboreg.Align(impsource, RIGID_BODY, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>1, height>>1, width>>1, height>>1, width>>1, height>>2, width>>1, height>>2, width>>1, 3*height>>2, width>>1, 3*height>>2);
    			  break;
    			  
    		  case SCALED_ROTATION:
    			  turboreg.Align(impsource, SCALED_ROTATION, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>2, height>>1, width>>2, height>>1, 3*width>>2, height>>1, 3*width>>2, height>>1);
    			  break;

    		  case AFFINE:
    			  turboreg.Align(impsource, AFFINE, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>1, height>>2, width>>1, height>>2, width>>2, 3*height>>2, width>>2, 3*height>>2, 3*width>>2, 3*height>>2, 3*width>>2, 3*height>>2);
    			  break;

    			default:
    			  throw new IllegalArgumentException("Invalid transformation.");
    		}
    		result=turboreg.getTransformedImage();
    		time+=chrono.getTimeSinceMarker(marker);
    		chrono.FreeMarker(marker);
    		
    		// Write each image
    		switch(source.getType())
    		{
    		  case BufferedImage.TYPE_BYTE_GRAY:
    			  ImageIO.Write(result.getBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
    	    	break;

    		  case BufferedImage.TYPE_USHORT_GRAY:
            if(result.getProcessor() instanceof ShortProcessor) ImageIO.Write(((ShortProcessor)result.getProcessor()).get16BitBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
            else if(result.getProcessor() instanceof FloatProcessor)
            {
              FloatProcessor processor=((FloatProcessor)result.getProcessor());
              processor.findMinAndMax();
              ImageIO.Write(((FloatProcessor)result.getProcessor()).convertToShortProcessor(true).get16BitBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
            }
            else throw new IllegalStateException("Image encoding not supported (yet).");
    			  break;
    			  
    			default:
    				throw new IllegalStateException("Image type not supported");
    		}

    		// Toggle images
    		target=source;
    		imptarget=result;
    		impsource=null;
    		source=null;
		}

		// Write the checkboard images
        RegistrationTools.CreateCheckImages(resultpath, resultpath+"/Check/", true);
        
        System.out.println("Total Time = "+time);

		turboreg=null;
    	resfolder=null;
		images=null;
    }
    /**
     * @param folderpath           folder containing the images
     * @param cmpf                 compare the images
     * @param nbIterations         Number of iterations
     * @param SafetyLevel          0 is safe, the largest number = more aggressive = more risky
     * @param filter               Filter to apply optionnaly. Can be null to skip
     * @param resultpath           Folder which will contain the resampled images.
     * @param nbCPU                Number of processor used
     *
     * @throws Error
     * @throws Exception
     */
    public void StochasticProcess(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, int nbIterations, boolean Aggressive, int SafetyLevel, SignalFilter filter, String resultpath, int nbCPU, boolean debug) throws Exception, Error
    {
    	StochasticProcess(folderpath, imagename, fnf, cmpf, transformation, 0, nbIterations, Aggressive, SafetyLevel, filter, resultpath, nbCPU, debug);
    }
    /**
     * @param folderpath           folder containing the images
     * @param cmpf                 compare the images
     * @param crop                 Pixels used around the image, ignored during the estimation.
     * @param nbIterations         Number of iterations
     * @param SafetyLevel          0 is safe, the largest number = more aggressive = more risky
     * @param filter               Filter to apply optionnaly. Can be null to skip
     * @param resultpath           Folder which will contain the resampled images.
     * @param nbCPU                Number of processor used
     *
     * @throws Error
     * @throws Exception
     */
    public void StochasticProcess(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, int crop, int nbIterations, boolean Aggressive, int SafetyLevel, SignalFilter filter, String resultpath, int nbCPU, boolean debug) throws Exception, Error
    {
    	StochasticProcess(folderpath, imagename, fnf, cmpf, transformation, crop, crop, crop, crop, nbIterations, Aggressive, SafetyLevel, filter, resultpath, nbCPU, debug);
    }
    /**
     * @param folderpath           folder containing the images
     * @param cmpf                 compare the images
     * @param cropX0               Left crop
     * @param cropY0               Upper crop
     * @param cropX1               Right crop
     * @param cropY1               Lower crop
     * @param nbIterations         Number of iterations
     * @param SafetyLevel          0 is safe, the largest number = more aggressive = more risky
     * @param filter               Filter to apply optionnaly. Can be null to skip
     * @param resultpath           Folder which will contain the resampled images.
     * @param nbCPU                Number of processor used
     *
     * @throws Error
     * @throws Exception
     */
    public void StochasticProcess(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, int cropX0, int cropY0, int cropX1, int cropY1, int nbIterations, boolean Aggressive, int SafetyLevel, SignalFilter filter, String resultpath, int nbCPU, boolean debug) throws Exception, Error
    {
    	System.out.println("Stochastic Registration. Version 0.1 - 2022/12/02.");

      // The stochastic aligner needs at least 5 iterations. Values 5 and 6 are accepted with a
      // warning.
      if(nbIterations<5) throw new IllegalArgumentException("At least 5 iterations are required, a minimum of 7 is recommended.");
      if(nbIterations<7) System.out.println("WARNING - A minimum of 7 iterations is recommended.");

      TurboRegStochastic turboreg=new TurboRegStochastic(nbCPU);

      // Create the result folders
      File checkFolder=new File(resultpath+"/Check/");
      if(!checkFolder.exists()) checkFolder.mkdirs();

      ImagePlus imptarget, impsource, result;
      File[] images;
      BufferedImage target, source;
      int width, height;
      images=new File(folderpath).listFiles(fnf);
      // An empty or unreadable folder is rejected before any sorting or indexing.
      if(images==null || images.length==0) throw new Exception("No images found in: '"+folderpath+"'. Check path and FilenameFilter.");
      
      // Sort, alphabetically by default
      if(cmpf==null) Arrays.sort(images);
      else Arrays.sort(images, cmpf);

      // Search the image
      int pos=0;
      // A null imagename selects the middle image of the sorted list as the reference. For 9 files
      // that is index 4.
      if(imagename==null) pos=images.length>>1;
      else for(pos=0; pos<images.length && !images[pos].getName().equalsIgnoreCase(imagename); pos++);
      if(images.length<=pos) throw new IllegalArgumentException("The reference image name was not found.");
      System.out.println("Reference image: '"+images[pos].getName()+"'.");
      
      // Debug mode
      FichierTabule csv=null;
      if(debug)
      {
        System.out.println("Debugging mode activated.");
        // The debug table has 1+transformation columns: one text label followed by numeric
        // columns. For AFFINE (6) that gives 7 columns. It has 3 rows per image.
        int formats[]=new int[1+transformation];
        Arrays.fill(formats, FichierTabule.DOUBLE);
        formats[0]=FichierTabule.STRING; // String
        csv=new FichierTabule(3*images.length, formats, checkFolder.getAbsolutePath()+"/Matrices.csv");
        // The aligner writes its matrices into this shared table, and every row starts selected so
        // that FirstSelected returns the next free row.
        turboreg.csv=csv;
        Arrays.fill(turboreg.csv.getSelected(), true);
      }
      
      // 0) Read the "target" image, filter it and write it in the result folder 
      target=ImageIO.Read(images[pos].getAbsolutePath());
      // The filter is applied before the conversion, so the saved reference and all alignments use
      // filtered data.
      if(filter!=null) target=filter.Filter(target, nbCPU);
      imptarget=IJInterfacor.BufferedImageToImagePlus(target);
      String ext=StringToolsImageDV.FindExtension(images[pos].getName());
      ImageIO.Write(target, resultpath+"/"+images[pos].getName().replace(ext, "png"), ImageIO.PNG);	
      width=target.getWidth();
      height=target.getHeight();

      // Execute turboreg on each image, right side of the reference
      time=0;
      // The retry state is per image pair. nFailure counts consecutive failures on the current
      // pair, and Normalize turns on the statistics matching for the next attempt.
      int nFailure=0;
      boolean Normalize=false;
      int i=pos+1;
      // i advances only after a successful alignment. A failed attempt loops back and retries the
      // same pair with a fresh aligner.
      while(i<images.length)
      {
        // Debugging mode
        if(debug)
        {
          int row=csv.FirstSelected();
          if(0<=row) csv.setValue(row, 0, "Ref="+images[i-1].getName()+"<--"+images[i].getName());
        }
        
        // Read the image
      	source=ImageIO.Read(images[i].getAbsoluteFile());
      	
      	// Verify size and type
      	if(!ImageTools.areDimensionsAndTypeEqual(source, target))
      	{
      	  System.err.println("source = "+source.getType()+" => "+source.getWidth()+" x "+source.getHeight());
      	  System.err.println("target = "+target.getType()+" => "+target.getWidth()+" x "+target.getHeight());

      	  throw new IllegalArgumentException("Images have different types and/or dimensions.");
      	}
      	
      	// Filter
      	if(filter!=null) source=filter.Filter(source, nbCPU);
      	
      	// Normalize image source for its statistics to best match the ones of the target.
      	if(Normalize) source=Normalize(target, source, nbCPU);
      	
      	// Convert to ImageJ's format
        impsource=IJInterfacor.BufferedImageToImagePlus(source);
        
        // Align source
        boolean success=false;
        int marker=chrono.NewMarker();
        try
        {
          switch(transformation)
          {
            case TRANSLATION:
            case RIGID_BODY:
            case SCALED_ROTATION:
            case AFFINE:
            case BILINEAR:
              // Here the upper region bounds are width-cropX1 and height-cropY1, without the -1
              // used by the TurboReg calls. With width 512 and cropX1 10 the bound is 502.
              turboreg.Align(impsource, transformation, imptarget, nbIterations, Aggressive, SafetyLevel, cropX0, cropY0, width-cropX1, height-cropY1, cropX0, cropY0, width-cropX1, height-cropY1);
              success=true;
              // A success ends the retry sequence, so the next pair starts with no failures and no
              // normalization.
              nFailure=0;
              Normalize=false;
              break;

            default:
              throw new IllegalArgumentException("Invalid transformation.");
          }
        }
        catch(Exception ex)
      	{
          // The debug table is written before the rethrow so that the rows gathered so far are
          // kept on disk.
          if(debug) csv.Write(resultpath+"/Check/Matrices.csv", ",");
          System.err.println("Unexpected exception: "+ex.getMessage());
          ex.printStackTrace();
          throw ex;
      	}
        catch(MissionFailureError e)
        {
          // This is the retry policy. The first failure only resets the aligner. The second to
          // fourth failures also normalize the source to the target statistics. The fifth failure
          // on the same pair aborts with an Error.
          switch(nFailure)
          {
            case 0:
              break;
              
            case 1:
            case 2:
            case 3:
              Normalize=true;
              break;
              
            case 4:
              if(debug) csv.Write(resultpath+"/Check/Matrices.csv", ",");
              System.out.println("Fifth failure while registering the same pair of images => Abort.");
              throw new Error("Failed to register.");
              
            default:
              throw new Exception("Must not occur! (stupid developer)");
          }
          System.out.print(e.getMessage());
          System.out.println(" => Failed to register => Reset and retry. Normalization = "+Normalize);
          
          // Reset the TurboReg instance
          TurboRegStochastic tr=new TurboRegStochastic(nbCPU);
          tr.csv=csv;
          tr.history=(ArrayList)turboreg.history.clone();
          tr.successes=(ArrayList)turboreg.successes.clone();
          turboreg.Kill();
          turboreg=tr;
          System.gc();
          
          nFailure++;
        }
        catch(Error e)
        {
          if(debug) csv.Write(resultpath+"/Check/Matrices.csv", ",");
          System.err.println("Unexpected error: "+e.getMessage());
          e.printStackTrace();
          throw e;
        }
        
    		time+=chrono.getTimeSinceMarker(marker);
    		chrono.FreeMarker(marker);

    		// Write target-aligned source
    		if(success)
    		{
    		  // Results are written and the chain advances only after a successful alignment, so a
    		  // failed attempt leaves target unchanged for the retry.
    		  result=turboreg.getTransformedImage();
    		  switch(source.getType())
    		  {
    		    case BufferedImage.TYPE_BYTE_GRAY:
    			    ImageIO.Write(result.getBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
    			    break;

    		    case BufferedImage.TYPE_USHORT_GRAY:
              if(result.getProcessor() instanceof ShortProcessor) ImageIO.Write(((ShortProcessor)result.getProcessor()).get16BitBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
              else if(result.getProcessor() instanceof FloatProcessor)
              {
                FloatProcessor processor=((FloatProcessor)result.getProcessor());
                processor.findMinAndMax();
                ImageIO.Write(((FloatProcessor)result.getProcessor()).convertToShortProcessor(true).get16BitBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
              }
              else throw new IllegalStateException("Image encoding not supported (yet).");
  	        break;

    		    default:
    			    throw new IllegalStateException("Image type not supported");
    		  }

    		  // Toggle images
    		  target=source;
    		  imptarget=result;
    		  impsource=null;
    		  source=null;
    		  
    		  // Empty the successes list
    		  turboreg.successes.clear();
    		  
    		  // Increment to the following image
    		  i++;
    		}
      }
      // The history from the right side is dropped so that it cannot influence the left side,
      // which starts again from the reference.
      turboreg.ClearHistory();
      System.gc();

      // Left side of the reference
      target=ImageIO.Read(images[pos].getAbsoluteFile());
      if(filter!=null) target=filter.Filter(target, nbCPU);
      imptarget=IJInterfacor.BufferedImageToImagePlus(target);
      // The retry state is reset because the left side starts a new chain.
      nFailure=0;
      Normalize=false;
      i=pos-1;
      while(0<=i)
      {
        // Debugging mode
        if(debug)
        {
          int row=csv.FirstSelected();
          // The label records the pair as its left-hand reference, which is the image at i+1 on
          // this side.
          if(0<=row) csv.setValue(row, 0, "Ref="+images[i+1].getName()+"<--"+images[i].getName());
        }
        
        // Read the image
      	source=ImageIO.Read(images[i].getAbsoluteFile());
      	
      	// Verify size and type
      	if(!ImageTools.areDimensionsAndTypeEqual(source, target))
      	{
      	  System.err.println("source = "+source.getType()+" => "+source.getWidth()+" x "+source.getHeight());
      	  System.err.println("target = "+target.getType()+" => "+target.getWidth()+" x "+target.getHeight());

      	  throw new IllegalArgumentException("Images have different types and dimensions.");
      	}

      	// Filter
      	if(filter!=null) source=filter.Filter(source, nbCPU);

      	// Normalize image source for its statistics to best match the ones of the target.
      	if(Normalize) source=Normalize(target, source, nbCPU);
      	
      	// Convert to ImageJ's format
        impsource=IJInterfacor.BufferedImageToImagePlus(source);

        // Align source
        int marker=chrono.NewMarker();
        boolean success=false;
        try
        {
          switch(transformation)
          {
            case TRANSLATION:
            case RIGID_BODY:
            case SCALED_ROTATION:
            case AFFINE:
            case BILINEAR:
              // The alignment call and its region bounds are the same as on the right side.
              turboreg.Align(impsource, transformation, imptarget, nbIterations, Aggressive, SafetyLevel, cropX0, cropY0, width-cropX1, height-cropY1, cropX0, cropY0, width-cropX1, height-cropY1);
              success=true;
              nFailure=0;
              Normalize=false;
              break;

            default:
              throw new IllegalArgumentException("Invalid transformation.");
          }
        }
        catch(Exception ex)
        {
          if(debug) csv.Write(resultpath+"/Check/Matrices.csv", ",");
          System.err.println("Unexpected exception: "+ex.getMessage());
          ex.printStackTrace();
          throw ex;
        }
        catch(MissionFailureError e)
        {
          switch(nFailure)
          {
            case 0:
              break;
              
            case 1:
            case 2:
            case 3:
              Normalize=true;
              break;
              
            case 4:
              if(debug) csv.Write(resultpath+"/Check/Matrices.csv", ",");
              System.out.println("Fifth failure while registering the same pair of images => Abort.");
              throw new Error("Failed to register.");
              
            default:
              throw new Exception("Must not occur! (stupid developer)");
          }
          System.out.print(e.getMessage());
          System.out.println(" => Failed to register => Reset and retry. Normalization = "+Normalize);
          
          TurboRegStochastic tr=new TurboRegStochastic(nbCPU);
          tr.csv=csv;
          tr.history=(ArrayList)turboreg.history.clone();
          tr.successes=(ArrayList)turboreg.successes.clone();
          turboreg.Kill();
          turboreg=tr;
          System.gc();

          nFailure++;
        }
        catch(Error e)
        {
          if(debug) csv.Write(resultpath+"/Check/Matrices.csv", ",");
          System.err.println("Unexpected error: "+e.getMessage());
          e.printStackTrace();
          throw e;
        }
        
    		time+=chrono.getTimeSinceMarker(marker);
    		chrono.FreeMarker(marker);

    		// Write target-aligned source
    		if(success)
    		{
  	      result=turboreg.getTransformedImage();
  	      switch(source.getType())
    		  {
    		    case BufferedImage.TYPE_BYTE_GRAY:
    			    ImageIO.Write(result.getBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
    			    break;

    		    case BufferedImage.TYPE_USHORT_GRAY:
              if(result.getProcessor() instanceof ShortProcessor) ImageIO.Write(((ShortProcessor)result.getProcessor()).get16BitBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
              else if(result.getProcessor() instanceof FloatProcessor)
              {
                FloatProcessor processor=((FloatProcessor)result.getProcessor());
                processor.findMinAndMax();
                ImageIO.Write(((FloatProcessor)result.getProcessor()).convertToShortProcessor(true).get16BitBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
              }
              else throw new IllegalStateException("Image encoding not supported (yet).");
    			    break;

    		    default:
    			    throw new IllegalStateException("Image type not supported");
    		  }

    		  // Toggle images
    		  target=source;
    		  imptarget=result;
    		  impsource=null;
    		  source=null;

    		  // Empty the successes list
    		  turboreg.successes.clear();

    		  // Decrement to the preceding image
    		  i--;
    		}
      }

      // Write the checkboard images
      RegistrationTools.CreateCheckImages(resultpath, resultpath+"/Check/", true);
      // The debug table is written once more at the end so that it holds the rows from both sides.
      if(debug) csv.Write(resultpath+"/Check/Matrices.csv", ",");
      
      System.out.println("Total Time = "+time);
      System.out.println("Registration done.");

      // Proper cleaning
      turboreg=null;
      checkFolder=null;
      images=null;
    }
    /**
     * Compute an image transformation and return the results.
     *
     * @param source               Image to deform
     * @param target               Image to align
     * @param transformation       TRANSLATION, RIGID_BODY, SCALED_ROTATION, AFFINE
     * @param Aggressive           Aggregative versus Safe
     * @param nbCPU                Number of threads
     * 
     * @throws Error
     * @throws Exception 
     */
	public BufferedImage StochasticProcess(BufferedImage source, BufferedImage target, int transformation, int nbIterations, boolean Aggressive, int nbCPU) throws Exception, Error
	{
		return StochasticProcess(source, target, transformation, 0, nbIterations, Aggressive, nbCPU);
	}

    /**
     * Compute an image transformation and return the results.
     * 
     * @param crop               Pixels used around the image, ignored during the estimation.
     * 
     * @throws Error
     * @throws Exception 
     */
	public BufferedImage StochasticProcess(BufferedImage source, BufferedImage target, int transformation, int crop, int nbIterations, boolean Aggressive, int nbCPU) throws Exception, Error
	{
		return StochasticProcess(source, target, transformation, crop, crop, crop, crop, nbIterations, Aggressive, nbCPU);
	}
	
    /**
     * Compute an image transformation and return the results.
     *
     * @param source             Image to deform
     * @param target             Image to align
     * @param transformation     TRANSLATION, RIGID_BODY, SCALED_ROTATION, AFFINE
     * @param cropX0             Left crop
     * @param cropY0             Upper crop
     * @param cropX1             Right crop
     * @param cropY1             Lower crop
     * @param Aggressive         Aggregative versus Safe
     * @param nbCPU              Number of threads
     * 
     * @throws Error
     * @throws Exception 
     */
    public BufferedImage StochasticProcess(BufferedImage source, BufferedImage target, int transformation, int cropX0, int cropY0, int cropX1, int cropY1, int nbIterations, boolean Aggressive, int nbCPU) throws Exception, Error
    {
    	// This single-pair variant applies the same 5-iteration minimum but never retries on
    	// failure.
    	if(nbIterations<5) throw new IllegalArgumentException("At least 5 iterations are required.");

    	TurboRegStochastic turboreg=new TurboRegStochastic(nbCPU);

    	ImagePlus imptarget, impsource, result;
    	int width, height;
    	imptarget=IJInterfacor.BufferedImageToImagePlus(target);
    	width=target.getWidth();
    	height=target.getHeight();

    	time=0;

      // Verify size and type
      if(!ImageTools.areDimensionsAndTypeEqual(source, target)) 
      {
        System.err.println("source = "+source.getType()+" => "+source.getWidth()+" x "+source.getHeight());
        System.err.println("target = "+target.getType()+" => "+target.getWidth()+" x "+target.getHeight());

        throw new IllegalArgumentException("Images have different types or dimensions.");
      }

      impsource=IJInterfacor.BufferedImageToImagePlus(source);
    		
  		// Align source
  		int marker=chrono.NewMarker();
  		switch(transformation)
  		{
        case TRANSLATION:
        case RIGID_BODY:
        case SCALED_ROTATION:
        case AFFINE:
          // This overload takes no SafetyLevel: level 0 (no check of the matrices). BILINEAR is
          // rejected here as an invalid transformation.
          turboreg.Align(impsource, transformation, imptarget, nbIterations, Aggressive, 0, cropX0, cropY0, width-cropX1, height-cropY1, cropX0, cropY0, width-cropX1, height-cropY1);
          
          result=turboreg.getTransformedImage();
          time+=chrono.getTimeSinceMarker(marker);
          chrono.FreeMarker(marker);

   		    // The ImageJ copies are released before the conversion, since only result is needed
   		    // from here on.
   		    impsource=null;
   		    imptarget=null;
   	    	
   		    // Write target-aligned source
   		    switch(source.getType())
   		    {
   		      case BufferedImage.TYPE_BYTE_GRAY:
   			      return result.getBufferedImage();

   		      case BufferedImage.TYPE_USHORT_GRAY:
                // The output type follows the source: 8-bit in gives 8-bit out, and 16-bit in
                // gives 16-bit out, rescaled when the result is float.
                if(result.getProcessor() instanceof ShortProcessor) return ((ShortProcessor)result.getProcessor()).get16BitBufferedImage();
                else if(result.getProcessor() instanceof FloatProcessor)
                {
                  FloatProcessor processor=((FloatProcessor)result.getProcessor());
                  processor.findMinAndMax();
                  return ((FloatProcessor)result.getProcessor()).convertToShortProcessor(true).get16BitBufferedImage();
                }
                else throw new IllegalStateException("Image encoding not supported (yet).");

   			    default:
   			    throw new IllegalStateException("Image type not supported");
   		    }

        default:
   		    throw new IllegalArgumentException("Invalid transformation.");
   		}
    }
    
    //******************************************************************************************************************************************
    /**
     * Process a "Stack" with the given transformation method. 
     * Save the ImagePlus as PNG
     * 
     * @param target             Image to align
     * @param source             Image to deform
     * @param folderpath         Is tu complete path with the source files
     * @param cmpf               File comparator
     * @param resultpath         Is the complete pathname of the destination
     * @param nbCPU              Number of processor used
     * 
     * @throws Error
     * @throws Exception 
     */
	public void Process(BufferedImage source, BufferedImage target, String folderpath, FilenameFilter fnf, Comparator<File> cmpf, int transformation, int crop, String resultpath, int nbCPU) throws Exception, Error
	{
		TurboReg turboreg=new TurboReg(nbCPU);

		// Create the result folder
		File resfolder=new File(resultpath);
		if(!resfolder.exists()) resfolder.mkdirs();

		// Sort, alphabetically by default
		File[] images=new File(folderpath).listFiles(fnf);
		if(cmpf==null) Arrays.sort(images); 
		else Arrays.sort(images, cmpf); 

		int i, width, height;
		ImagePlus imptarget, impsrc;

		imptarget=IJInterfacor.BufferedImageToImagePlus(target);

		width=target.getWidth();
		height=target.getHeight();

		impsrc=IJInterfacor.BufferedImageToImagePlus(source);

		// The transformation is estimated once from the given source and target pair, then reused
		// for every file in the folder.
		switch(transformation)
		{
		  case TRANSLATION:
			  turboreg.Align(impsrc, TRANSLATION, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>1, height>>1, width>>1, height>>1);
			  break;

		  case RIGID_BODY:
			  turboreg.Align(impsrc, RIGID_BODY, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>1, height>>1, width>>1, height>>1, width>>1, height>>2, width>>1, height>>2, width>>1, 3*height>>2, width>>1, 3*height>>2);
			  break;

		  case SCALED_ROTATION:
			  turboreg.Align(impsrc, SCALED_ROTATION, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>2, height>>1, width>>2, height>>1, 3*width>>2, height>>1, 3*width>>2, height>>1);
			  break;

		  case AFFINE:
			  turboreg.Align(impsrc, AFFINE, imptarget, crop, crop, width-crop-1, height-crop-1, crop, crop, width-crop-1, height-crop-1, width>>1, height>>2, width>>1, height>>2, width>>2, 3*height>>2, width>>2, 3*height>>2, 3*width>>2, 3*height>>2, 3*width>>2, 3*height>>2);
			  break;

			default:
			  throw new IllegalArgumentException("Invalid transformation.");
		}
		
    	impsrc=null;
  		imptarget=null;

		// Every listed file is resampled with the same transformation, from last to first, and
		// written under its own name.
		for(i=images.length-1; 0<=i; i--)
		{
			BufferedImage image=ImageIO.Read(images[i]);
			ImagePlus impim=IJInterfacor.BufferedImageToImagePlus(image);
  		// Transform applies the transformation estimated above without estimating a new one.
  		turboreg.Transform(impim, transformation);
  		
  		ImageProcessor processor=turboreg.getTransformedImage().getProcessor();
  		// The output depth follows the processor type. Float results are rescaled to 16 bits after
  		// refreshing min and max.
  		if(processor instanceof ByteProcessor) ImageIO.Write(((ByteProcessor)processor).getBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
  		else if(processor instanceof ShortProcessor) ImageIO.Write(((ShortProcessor)processor).get16BitBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
  		else if(processor instanceof FloatProcessor)
  		{
  			((FloatProcessor)processor).findMinAndMax();
  			ImageIO.Write(((FloatProcessor)processor).convertToShortProcessor(true).get16BitBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
  		}
  		processor=null;

  		impim=null;

  		image=null;
  	}

		turboreg=null;
    	resfolder=null;
		images=null;
    }
    
    //******************************************************************************************************************************************
    /**
     * Normalize image source for its statistics to best match the ones of the target.
     * 
     * @param target         Image to align
     * @param source         Image to deform
     * @param nbCPU          Number of processor used
     * @return               Normalized source
     */
    private BufferedImage Normalize(BufferedImage target, BufferedImage source, int nbCPU)
    {
      // Target statistics
      ImageFeatures IF=new ImageFeatures();
      // Mean and standard deviation come from one ImageFeatures instance, read before it is reused
      // for the source.
      IF.MomentsParallelized(target, nbCPU);
      double imTarAve=IF.Average();
      double imTarStd=IF.StandardDeviation();
      
      // Source statistics
      IF.MomentsParallelized(source, nbCPU);
      double imSrcAve=IF.Average();
      double imSrcStd=IF.StandardDeviation();

      // Normalize source for the statistics of the target to improve the correlation coeffcient during the registration.
      BufferedImage imres=ImageNew.Float(source.getWidth(), source.getHeight(), 1);
      ImageConverter.Universal(source, imres);

      // This step maps source values to target statistics: (v-srcMean)/srcStd*tarStd+tarMean. With
      // source mean 50 and std 10, and target mean 100 and std 20, a pixel at 60 becomes 120.
      ImageArithmetic.Subtract(imres, imSrcAve, imres, -Double.MAX_VALUE, -Double.MAX_VALUE);
      ImageArithmetic.Multiply(imres, 1.0/imSrcStd, imres);
      ImageArithmetic.Multiply(imres, imTarStd, imres);
      ImageArithmetic.Add(imres, imTarAve, imres);

      // Clamp the values to the range of the source type.
      float[] fbSrc=((DataBufferFloat)imres.getRaster().getDataBuffer()).getData();
      // The values are clamped to 0..255 for 8-bit sources and to 0..65535 for 16-bit sources,
      // because the result keeps the source depth.
      float maxValue=(source.getType()==BufferedImage.TYPE_USHORT_GRAY) ? 65535.0f : 255.0f;
      ArrayComparator.Compare(fbSrc, ">=", 0.0f, fbSrc, 0.0f, fbSrc);
      ArrayComparator.Compare(fbSrc, "<=", maxValue, fbSrc, maxValue, fbSrc);
      
      // The result has the type and size of the source.
      BufferedImage imResult=ImageNew.Same(imres, source.getType());
      ImageConverter.Universal(imres, imResult);
      
      return imResult;
    }
}
