/*
 * Registers a sequence of equally sized images in a folder with TurboReg and writes each result as
 * a PNG into a result folder. The list-based entry points group files by an acquisition substring,
 * pick the middle file of each group as reference, and pass it to the per-reference methods. Those
 * methods register outward from the reference in both directions, each image against the
 * registered output of its neighbour. Another variant aligns one source/target pair and applies
 * that transformation to a whole folder, and the filtered variants align filtered copies and then
 * apply the found transformation to the unfiltered images. Each per-folder call creates its own
 * TurboReg, so calls share no state.
 */
package registration.turboregold;

import filesAndFolders.FileNameFilters;

import ij.ImagePlus;

import imageJ.IJInterfacor;

import images.ImageIO;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import processing.filters.SignalFilter;

public class StackRegistrationOld
{
    /**
     * Transformation codes selected in the switches below; any other value throws
     * IllegalArgumentException at the first alignment. In the per-reference methods this comes
     * after the reference has already been written, and a folder holding only the reference never
     * reaches the switch, so no error is raised.
     */
    public static final int TRANSLATION = 2;
    public static final int RIGID_BODY = 3;
    public static final int SCALED_ROTATION = 4;
    public static final int AFFINE = 6;
    
    /**
     * For each entry in subacq, this lists the images of the folder whose names contain that
     * acquisition name and uses the middle image as the reference.
     */
    public void Process(String folderpath, List<String> subacq, Comparator<File> cmpf, int transformation, String resultpath) throws Exception, Error
    {
        Iterator<String> iter=subacq.iterator();
        String acq;
        FilenameFilter acqfnf;
        File[] images;
                
        // Each acquisition name is processed independently, and all groups write into the same
        // result folder.
        while ( iter.hasNext() ) {
            acq=iter.next();
            acqfnf=acquisitionFilter(acq);
            // listFiles returns null when folderpath is not a readable directory, which fails at
            // the sort; an empty group makes images[0] on the next lines throw
            // ArrayIndexOutOfBoundsException.
            images=new File(folderpath).listFiles(acqfnf);
            // The middle is picked in natural File order, but the callee re-sorts with cmpf, so
            // under a different comparator the chosen reference is found by name and need not sit
            // in the middle there.
            Arrays.sort(images);    
            System.out.println("Registration ("+acq+"), " + images.length+" images, Middle = "+images[images.length>>1].getName());
            // images.length>>1 picks the reference: with 5 files it is index 2 (the third), with 4
            // files also index 2 (the later of the two middle files).
            Process(folderpath, images[images.length>>1].getName(), acqfnf, cmpf, transformation, resultpath);
            images=null;       
            acqfnf=null;
        }
        iter=null;
    }       
    
    
    /**
     * Accepts names containing acq anywhere, so a name like "acq1" also accepts files of "acq10";
     * the name must also pass the PNG-or-TIF filter.
     */
    private static FilenameFilter acquisitionFilter(final String acq)
    {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.contains(acq) && FileNameFilters.ImagesPNGorTIF.accept(dir, name);
            }
        };
    }
    
    /**
     * Registers every image matched by fnf against the image named imagename: first the images
     * after it in sorted order, then those before it, each aligned to the registered result of its
     * neighbour towards the reference.
     */
    public void Process(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, String resultpath) throws Exception, Error
    {
        TurboReg turboreg=new TurboReg();
        File resfolder=new File(resultpath);
        if (!resfolder.exists()) resfolder.mkdirs();
    
        File[] images=new File(folderpath).listFiles(fnf);
        // The sort fixes the neighbour chain, so the comparator decides which image each one is
        // aligned to.
        if (cmpf==null) Arrays.sort(images);
        else Arrays.sort(images, cmpf);    
    
        //3. Search for the target (reference) image
        int pos;    //Position of the target (and middle image)
        // Case-insensitive match; if several names match, the first in sorted order becomes the
        // reference.
        for (pos=0; pos<images.length; ++pos)
            if (images[pos].getName().equalsIgnoreCase(imagename))
                break;
        // When no name matched the loop ends with pos equal to images.length, which this test
        // catches.
        if ( !(images.length>pos) ) throw new IllegalArgumentException("The image name was not found.");
        
        //4. Open and save the target.
        BufferedImage target=ImageIO.Read(images[pos].getAbsolutePath());
        ImagePlus imptarget=IJInterfacor.BufferedImageToImagePlus(target);
        // The reference is copied unchanged in PNG format but keeps its original file name,
        // including a .tif extension.
        ImageIO.Write(target, resultpath+"/"+images[pos].getName(), ImageIO.PNG);
        int width=target.getWidth();
        int height=target.getHeight();
        
        //5. Process all images after the target
        for (int i=pos+1; i<images.length; ++i) {
            // Forward pass: images pos+1 up to the end, so neighbour i-1 is always already
            // registered (or is the reference).
            BufferedImage source=ImageIO.Read(images[i].getAbsoluteFile());            
            // target holds the previous raw image, so this checks each image against its
            // unregistered neighbour, not only against the reference.
            if ( !ImageTools.areDimensionsAndTypeEqual(source, target) )
                throw new IllegalArgumentException("Images have different types and dimensions.");
            ImagePlus impsource=IJInterfacor.BufferedImageToImagePlus(source);
            
            //a. Register each image with the target
            switch (transformation)
            {
            // All four cases pass the full image bounds (0,0)-(width-1,height-1) twice and then
            // points, each given twice in a row. Translation uses one point at the centre: for
            // 640x480 that is (320,240).
            case TRANSLATION:
                turboreg.Align(impsource, TRANSLATION, imptarget, 
                        0, 0, width-1, height-1, 0, 0, width-1, height-1, (width>>1), (height>>1), (width>>1), (height>>1));
                break;
            // Rigid body adds two points above and below the centre: for 640x480, (320,240),
            // (320,120) and (320,360).
            case RIGID_BODY:
                turboreg.Align(impsource, RIGID_BODY, imptarget, 
                        0, 0, width-1, height-1, 0, 0, width-1, height-1, 
                        (width>>1), (height>>1), (width>>1), (height>>1),
                        (width>>1), (height>>2), (width>>1), (height>>2), (width>>1), (3*height)>>2, (width>>1), (3*height)>>2);
                break;
            // Scaled rotation uses two points left and right of the centre: for 640x480, (160,240)
            // and (480,240).
            case SCALED_ROTATION:
                turboreg.Align(impsource, SCALED_ROTATION, imptarget,
                        0, 0, width-1, height-1, 0, 0, width-1, height-1,
                        (width>>2), (height>>1), (width>>2), (height>>1), (3*width)>>2, (height>>1), (3*width)>>2, (height>>1));                
                break;
            // Affine uses three points forming a triangle: for 640x480, (320,120), (160,360) and
            // (480,360).
            case AFFINE:
                turboreg.Align(impsource, AFFINE, imptarget, 
                        0, 0, width-1, height-1, 0, 0, width-1, height-1,
                        (width>>1), (height>>2), (width>>1), (height>>2),
                        (width>>2), (3*height)>>2, (width>>2), (3*height)>>2,
                        (3*width)>>2, (3*height)>>2, (3*width)>>2, (3*height)>>2);                
                break;
            default:
                throw new IllegalArgumentException("Invalid transformation.");
            }
            // Read immediately after Align, because the next Align on this TurboReg instance
            // produces a new transformed image.
            ImagePlus result=turboreg.getTransformedImage();
            
            //b. Save the image and its result.
            ImageIO.Write(result.getBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
            
            //c. Update the target          
            target=source;
            // The registered image becomes the next target, so alignment is chained from the
            // reference outward rather than each image being aligned to the reference directly.
            imptarget=result;            
            impsource=null;
            source=null;
        }        
        
        //6. Process images that are before the target
        target=ImageIO.Read(images[pos].getAbsoluteFile());                    
        // The reference is read again because target and imptarget were overwritten during the
        // forward pass.
        imptarget=IJInterfacor.BufferedImageToImagePlus(target);
        // Backward pass: images pos-1 down to 0, chained the same way towards the start of the
        // sequence.
        for (int i=pos-1; i>=0; --i) {
            BufferedImage source=ImageIO.Read(images[i].getAbsoluteFile());            
            if ( !ImageTools.areDimensionsAndTypeEqual(source, target) )
                throw new IllegalArgumentException("Images have different types and dimensions.");
            ImagePlus impsource=IJInterfacor.BufferedImageToImagePlus(source);
            
            //a. Register each image with the target
            switch (transformation)
            {
            case TRANSLATION:
                turboreg.Align(impsource, TRANSLATION, imptarget, 
                        0, 0, width-1, height-1, 0, 0, width-1, height-1, (width>>1), (height>>1), (width>>1), (height>>1));
                break;
            case RIGID_BODY:
                turboreg.Align(impsource, RIGID_BODY, imptarget, 
                        0, 0, width-1, height-1, 0, 0, width-1, height-1, 
                        (width>>1), (height>>1), (width>>1), (height>>1),
                        (width>>1), (height>>2), (width>>1), (height>>2), (width>>1), (3*height)>>2, (width>>1), (3*height)>>2);
                break;
            case SCALED_ROTATION:
                turboreg.Align(impsource, SCALED_ROTATION, imptarget,
                        0, 0, width-1, height-1, 0, 0, width-1, height-1,
                        (width>>2), (height>>1), (width>>2), (height>>1), (3*width)>>2, (height>>1), (3*width)>>2, (height>>1));                
                break;
            case AFFINE:
                turboreg.Align(impsource, AFFINE, imptarget, 
                        0, 0, width-1, height-1, 0, 0, width-1, height-1,
                        (width>>1), (height>>2), (width>>1), (height>>2),
                        (width>>2), (3*height)>>2, (width>>2), (3*height)>>2,
                        (3*width)>>2, (3*height)>>2, (3*width)>>2, (3*height)>>2);                
                break;
            default:
                throw new IllegalArgumentException("Invalid transformation.");
            }
            ImagePlus result=turboreg.getTransformedImage();
            
            //b. Save the image and its result.
            ImageIO.Write(result.getBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
            
            //c. Update the target          
            target=source;
            imptarget=result;            
            impsource=null;
            source=null;
        }        
        //clean up
        turboreg=null;
        resfolder=null;
        images=null;
    }
     
    /**
     * Aligns source to target once, then applies that same transformation to every image matched
     * by fnf and writes the results as PNG. The folder images are not checked against the size of
     * target.
     */
    public void Process(BufferedImage source, BufferedImage target, String folderpath, FilenameFilter fnf, Comparator<File> cmpf, 
            int transformation, String resultpath, int nbCPU) throws Exception, Error
    {
        TurboReg turboreg=new TurboReg();
        File resfolder=new File(resultpath);
        if (!resfolder.exists()) resfolder.mkdirs();
    
        File[] images=new File(folderpath).listFiles(fnf);
        if (cmpf==null) Arrays.sort(images);
        else Arrays.sort(images, cmpf);

        //Perform the registration
        ImagePlus imptarget=IJInterfacor.BufferedImageToImagePlus(target);
        // The points for the alignment are derived from the size of target, using the same layouts
        // as the per-reference method.
        int width=target.getWidth();
        int height=target.getHeight();        
        // Only source and target take part in the alignment; the folder images are not read until
        // the transformation has been found.
        ImagePlus impsrc=IJInterfacor.BufferedImageToImagePlus(source);
            
        //Register source with target
        switch (transformation)
        {
            case TRANSLATION:
                turboreg.Align(impsrc, TRANSLATION, imptarget, 
                        0, 0, width-1, height-1, 0, 0, width-1, height-1, (width>>1), (height>>1), (width>>1), (height>>1));
                break;
            case RIGID_BODY:
                turboreg.Align(impsrc, RIGID_BODY, imptarget, 
                        0, 0, width-1, height-1, 0, 0, width-1, height-1, 
                        (width>>1), (height>>1), (width>>1), (height>>1),
                        (width>>1), (height>>2), (width>>1), (height>>2), (width>>1), (3*height)>>2, (width>>1), (3*height)>>2);
                break;
            case SCALED_ROTATION:
                turboreg.Align(impsrc, SCALED_ROTATION, imptarget,
                        0, 0, width-1, height-1, 0, 0, width-1, height-1,
                        (width>>2), (height>>1), (width>>2), (height>>1), (3*width)>>2, (height>>1), (3*width)>>2, (height>>1));                
                break;
            case AFFINE:
                turboreg.Align(impsrc, AFFINE, imptarget, 
                        0, 0, width-1, height-1, 0, 0, width-1, height-1,
                        (width>>1), (height>>2), (width>>1), (height>>2),
                        (width>>2), (3*height)>>2, (width>>2), (3*height)>>2,
                        (3*width)>>2, (3*height)>>2, (3*width)>>2, (3*height)>>2);                
                break;
            default:
                throw new IllegalArgumentException("Invalid transformation.");
        }
        // After the switch, only the turboreg instance holds the result of the alignment.
        impsrc=null;
        imptarget=null;
        
        //Apply transformation to stack of images
        for ( int i=0; i<images.length; ++i )
        {
            // Images are processed in the sorted order, though each one is transformed
            // independently of the others.
            BufferedImage image=ImageIO.Read(images[i]);
            ImagePlus impim=IJInterfacor.BufferedImageToImagePlus(image);
            
            // Transform reuses the transformation computed by the Align call above, so Align must
            // run first on this same instance.
            turboreg.Transform(impim, transformation);
            // The output name replaces ".tif" with ".png", while other names are kept as they are,
            // even though the data is always written as PNG.
            ImageIO.Write(turboreg.getTransformedImage().getBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
            
            impim=null;
            image=null;
        }        
        
        //clean up
        turboreg=null;
        resfolder=null;
        images=null;
    } 
    
    /**
     * Same grouping and middle-image choice as the first list-based method, but it delegates to
     * the filtered per-reference method with filter and nbCPU.
     */
    public void Process(String folderpath, List<String> subacq, Comparator<File> cmpf, int transformation, SignalFilter filter, String resultpath, int nbCPU) throws Exception, Error
    {
        Iterator<String> iter=subacq.iterator();
        String acq;
        FilenameFilter acqfnf;
        File[] images;
                
        while ( iter.hasNext() ) {
            acq=iter.next();
            acqfnf=acquisitionFilter(acq);
            images=new File(folderpath).listFiles(acqfnf);
            Arrays.sort(images);    
            System.out.println("Registration ("+acq+"), " + images.length+" images, Middle = "+images[images.length>>1].getName());
            Process(folderpath, images[images.length>>1].getName(), acqfnf, cmpf, transformation, filter, resultpath, nbCPU);
            images=null;       
            acqfnf=null;
        }
        iter=null;
    }     
    
    /**
     * Like the unfiltered per-reference method, but each alignment is computed on filtered images,
     * and the resulting transformation is then applied to the unfiltered source before it is
     * written.
     */
    public void Process(String folderpath, String imagename, FilenameFilter fnf, Comparator<File> cmpf, int transformation, SignalFilter filter, String resultpath, int nbCPU) throws Exception, Error
    {
        TurboReg turboreg=new TurboReg();
        File resfolder=new File(resultpath);
        if (!resfolder.exists()) resfolder.mkdirs();
    
        File[] images=new File(folderpath).listFiles(fnf);
        if (cmpf==null) Arrays.sort(images);
        else Arrays.sort(images, cmpf);
        
        //1. Search for the target (reference) image
        int pos;    //Position of the target (and middle image)
        for (pos=0; pos<images.length; ++pos)
            if (images[pos].getName().equalsIgnoreCase(imagename))
                break;
        if ( !(images.length>pos) ) throw new IllegalArgumentException("The image name was not found.");
        
        //2. Open, filter and save the target.
        BufferedImage target=ImageIO.Read(images[pos].getAbsolutePath());
        // Only the filtered reference is used for alignment; nbCPU is handed to the filter.
        BufferedImage targetfiltered=filter.Filter(target, nbCPU);
        ImagePlus imptarget=IJInterfacor.BufferedImageToImagePlus(targetfiltered);
        // The reference is written unfiltered.
        ImageIO.Write(target, resultpath+"/"+images[pos].getName(), ImageIO.PNG);
        int width=target.getWidth();
        int height=target.getHeight();
        
        //3. Process all images after the target
        for (int i=pos+1; i<images.length; ++i) {
            BufferedImage source=ImageIO.Read(images[i].getAbsoluteFile());            
            BufferedImage sourcefiltered=filter.Filter(source, nbCPU);
            // target is never reassigned in this loop, so every image is checked against the
            // reference size and type, not against its neighbour.
            if ( !ImageTools.areDimensionsAndTypeEqual(source, target) )
                throw new IllegalArgumentException("Images have different types and dimensions.");
            
            //a. Register each image with the target
            ImagePlus impsrc=IJInterfacor.BufferedImageToImagePlus(source);
            // Both versions are kept: the filtered one for Align and the raw one for Transform.
            ImagePlus impsrcfilt=IJInterfacor.BufferedImageToImagePlus(sourcefiltered);
            switch (transformation)
            {
                case TRANSLATION:
                    turboreg.Align(impsrcfilt, TRANSLATION, imptarget, 
                            0, 0, width-1, height-1, 0, 0, width-1, height-1, (width>>1), (height>>1), (width>>1), (height>>1));
                    break;
                case RIGID_BODY:
                    turboreg.Align(impsrcfilt, RIGID_BODY, imptarget, 
                            0, 0, width-1, height-1, 0, 0, width-1, height-1, 
                            (width>>1), (height>>1), (width>>1), (height>>1),
                            (width>>1), (height>>2), (width>>1), (height>>2), (width>>1), (3*height)>>2, (width>>1), (3*height)>>2);
                    break;
                case SCALED_ROTATION:
                    turboreg.Align(impsrcfilt, SCALED_ROTATION, imptarget,
                            0, 0, width-1, height-1, 0, 0, width-1, height-1,
                            (width>>2), (height>>1), (width>>2), (height>>1), (3*width)>>2, (height>>1), (3*width)>>2, (height>>1));                
                    break;
                case AFFINE:
                    turboreg.Align(impsrcfilt, AFFINE, imptarget, 
                            0, 0, width-1, height-1, 0, 0, width-1, height-1,
                            (width>>1), (height>>2), (width>>1), (height>>2),
                            (width>>2), (3*height)>>2, (width>>2), (3*height)>>2,
                            (3*width)>>2, (3*height)>>2, (3*width)>>2, (3*height)>>2);                
                    break;
                default:
                    throw new IllegalArgumentException("Invalid transformation.");
            }
            
            //b. Apply transformation to source image.
            imptarget=turboreg.getTransformedImage();
            // The line above takes the registered filtered image as the next target before this
            // call replaces TurboReg's transformed image with the warped unfiltered source;
            // swapping the two lines would chain the next alignment to an unfiltered image.
            turboreg.Transform(impsrc, transformation);
            // The written file is the unfiltered image moved by the transformation that was found
            // on the filtered images.
            ImageIO.Write(turboreg.getTransformedImage().getBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
            
            impsrcfilt=null;
            impsrc=null;
            sourcefiltered=null;
            source=null;        
        }        
        
        //4. Process images that are before the target
        target=ImageIO.Read(images[pos].getAbsoluteFile());                    
        // The reference is read and filtered again because imptarget was replaced by each
        // registered image during the forward pass.
        targetfiltered=filter.Filter(target, nbCPU);
        imptarget=IJInterfacor.BufferedImageToImagePlus(targetfiltered);
        // Backward pass from pos-1 down to 0, with the same filtered chaining.
        for (int i=pos-1; i>=0; --i) {
            BufferedImage source=ImageIO.Read(images[i].getAbsoluteFile());            
            BufferedImage sourcefiltered=filter.Filter(source, nbCPU);
            if ( !ImageTools.areDimensionsAndTypeEqual(source, target) )
                throw new IllegalArgumentException("Images have different types and dimensions.");
            
            //a. Register each image with the target
            ImagePlus impsrc=IJInterfacor.BufferedImageToImagePlus(source);
            ImagePlus impsrcfilt=IJInterfacor.BufferedImageToImagePlus(sourcefiltered);           
            switch (transformation)
            {
                case TRANSLATION:
                    turboreg.Align(impsrcfilt, TRANSLATION, imptarget, 
                            0, 0, width-1, height-1, 0, 0, width-1, height-1, (width>>1), (height>>1), (width>>1), (height>>1));
                    break;
                case RIGID_BODY:
                    turboreg.Align(impsrcfilt, RIGID_BODY, imptarget, 
                            0, 0, width-1, height-1, 0, 0, width-1, height-1, 
                            (width>>1), (height>>1), (width>>1), (height>>1),
                            (width>>1), (height>>2), (width>>1), (height>>2), (width>>1), (3*height)>>2, (width>>1), (3*height)>>2);
                    break;
                case SCALED_ROTATION:
                    turboreg.Align(impsrcfilt, SCALED_ROTATION, imptarget,
                            0, 0, width-1, height-1, 0, 0, width-1, height-1,
                            (width>>2), (height>>1), (width>>2), (height>>1), (3*width)>>2, (height>>1), (3*width)>>2, (height>>1));                
                    break;
                case AFFINE:
                    turboreg.Align(impsrcfilt, AFFINE, imptarget, 
                            0, 0, width-1, height-1, 0, 0, width-1, height-1,
                            (width>>1), (height>>2), (width>>1), (height>>2),
                            (width>>2), (3*height)>>2, (width>>2), (3*height)>>2,
                            (3*width)>>2, (3*height)>>2, (3*width)>>2, (3*height)>>2);                
                    break;
                default:
                    throw new IllegalArgumentException("Invalid transformation.");
            }

            // Same order as in the forward pass: the next target is taken before Transform
            // overwrites the transformed image.
            imptarget=turboreg.getTransformedImage();
            turboreg.Transform(impsrc, transformation);
            ImageIO.Write(turboreg.getTransformedImage().getBufferedImage(), resultpath+"/"+images[i].getName().replace(".tif", ".png"), ImageIO.PNG);
            
            
            impsrcfilt=null;
            impsrc=null;
            sourcefiltered=null;
            source=null;            
        }        
        
        //clean up
        turboreg=null;
        resfolder=null;
        images=null;
    }
}
