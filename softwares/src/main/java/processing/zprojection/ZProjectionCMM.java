/*
 * Projects a stack of same-sized 8- or 16-bit gray images into one image using per-slice
 * multiscale morphology: BLACK uses closings, WHITE uses openings, and BLACK_AND_WHITE averages
 * the two. For each slice and each of nbIterations levels, the residue between the level image and
 * its closing or opening is kept as a running per-level maximum, along with the index of the slice
 * that produced it. The level image is then dilated or eroded once more for the next level. The
 * deepest level of every slice is averaged across the stack and smoothed by a toggle mapping. It
 * is then walked back level by level against the stored maxima, which builds the projection and a
 * per-pixel map of the chosen slice index. Working images are fields reused between calls and
 * rebuilt only when size, type or level count changes, so one instance must not run two
 * projections at once.
 */
package processing.zprojection;

import arrays.ArrayArithmetic;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageConverter;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import morphology.Dilate;
import morphology.Erode;
import morphology.StructuringElement;
import morphology.filters.ToggleMapping;

import processing.filters.DynamicExpansion;

import stacks.StackIO;

public class ZProjectionCMM
{
    // PUBLIC MEMBERS
    // Extrema
    public static final int BLACK=0, WHITE=1, BLACK_AND_WHITE=2;
    
    // PRIVATE MEMBERS
    private final Dilate dilate = new Dilate();
    private final Erode erode = new Erode();
    private final ToggleMapping tm = new ToggleMapping();
    private final DynamicExpansion dynexp = new DynamicExpansion();
    
    // Filter structures
    private BufferedImage[] List_Im_Proc=null;
    private BufferedImage[] List_Im_MaxValue=null;
    /**
     * Per level, the slice index where that level's maximum residue was first reached; always a
     * byte image, whatever the stack type.
     */
    private BufferedImage[] List_Im_MaxIndex;
    
    // Working images
    private BufferedImage im, imtmp, imresidu, Wproj, Bproj;
    /**
     * WmaxIndex and BmaxIndex hold the slice index chosen for each pixel; mask is the 0/1 image
     * that selects where they are updated.
     */
    private BufferedImage WmaxIndex, BmaxIndex, mask;
    /**
     * Running sum of the deepest-level image of every slice, one double per pixel, so the sum can
     * exceed the pixel range before it is divided.
     */
    private double[] imcumul;
    
    // CONSTRUCTOR 
    public ZProjectionCMM()
    {
        // The toggle mapping runs as configured passes rather than repeating until stabilization.
        tm.UntilStabilization = false;
        
        // Output images
        Bproj = null;
        Wproj = null;
        
        // Pre-computed images
        imresidu=null;
        imtmp=null;im=null;imcumul=null;
    }
    
    // CALCULATORS
    /**
     * 
     * @param stack Stack of images.
     * @param fnf File name filter (not used by this overload)
     * @param TypeProjection Extrema to project (WHITE, BLACK or BLACK_AND_WHITE)
     * @param se_type StructuringElement type (only -1 and -9 are supported)
     * @param nbIterations For data smoothing
     * @param stretched_histogram true or false
     * @param result pre-allocated result
     * @param nbCPU nb CPU
     * @throws java.io.IOException
     */
    public void Classic(
            File[] stack,
            FilenameFilter fnf, 
            int TypeProjection, 
            int se_type, 
            int nbIterations,
            boolean stretched_histogram, 
            BufferedImage result, 
            int nbCPU) throws IOException
    {
        // fnf plays no part in this overload; the files are read into an image array and handed to
        // the main overload.
        BufferedImage[] bim=StackIO.ReadImageSequence(stack);
        Classic(bim, TypeProjection, se_type, nbIterations, stretched_histogram, result, nbCPU);
    }
    public void Classic(
            String pathfolder,
            FilenameFilter fnf, 
            int TypeProjection, 
            int se_type, 
            int nbIterations,
            boolean stretched_histogram, 
            BufferedImage result, 
            int nbCPU) throws IOException
    {
        // Here fnf selects which files of the folder are read.
        BufferedImage[] bim=StackIO.ReadImageSequence(pathfolder, fnf);
        Classic(bim, TypeProjection, se_type, nbIterations, stretched_histogram, result, nbCPU);
    }
    /**
     * result must match stack[0] in size and type, and stack must be non-empty; result receives
     * the last projection computed or, for BLACK_AND_WHITE, the average of both.
     */
    public void Classic(BufferedImage[] stack,
            int TypeProjection, 
            int se_type, 
            int nbIterations,
            boolean stretched_histogram, 
            BufferedImage result, 
            int nbCPU) throws IOException
    {
        /*******************
         * INITIALIZATIONS *
         *******************/
        if ( !ImageTools.areDimensionsAndTypeEqual(stack[0], result) )
            throw new IllegalArgumentException("Stack and result images have differents dimensions.");
        
        // Both supported shapes share one path; any other value throws before any buffer is
        // touched.
        switch (se_type)
        {
            case StructuringElement.HEXAGON: // No break
            case StructuringElement.SQUARE:
                {
                // SE type
                StructuringElement se = new StructuringElement(new Object[]{1, se_type});
                // One size-1 element of the chosen shape is shared by dilation, erosion and toggle
                // mapping, so each level moves by one unit of that shape.
                dilate.setStructuringElement(se);
                erode.setStructuringElement(se);
                tm.setStructuringElement(se);
                se=null;
                
                // Memory allocation
                if ( im==null || !ImageTools.areDimensionsAndTypeEqual(im, stack[0]) ||
                        nbIterations != List_Im_Proc.length)
                {
                    // Rebuild when nothing is allocated, when stack[0] differs in size or type, or
                    // when the level count changes; the length check is only reached once im is
                    // set, and List_Im_Proc was allocated with it.
                    Free();
                    Allocations(stack[0], nbIterations);
                }
                
                // Type of image
                int max; 
                // max is the top of the pixel range; it bounds the contrast stretch and is passed
                // to the white pass for its addition.
                switch ( stack[0].getType() ) 
                {
                    case BufferedImage.TYPE_BYTE_GRAY:
                        max = 255; 
                        break;
                    case BufferedImage.TYPE_USHORT_GRAY:
                        max = 65535; 
                        break;
                    default:
                        throw new IllegalArgumentException("Image type not supported (yet).");
                }

                /****************************
                 * ALGORITHM IMPLEMENTATION *
                 ****************************/
                // Black Z-projection
                if ( TypeProjection==BLACK || TypeProjection==BLACK_AND_WHITE) 
                {
                    // A fresh image is made on every call, so an image returned earlier by
                    // BlackProjection is not overwritten.
                    Bproj = ImageNew.Same(stack[0]);
                    BlackZProject(stack, Bproj, nbCPU);
                    // Optional contrast stretch of the projection to span 0..max.
                    if (stretched_histogram) dynexp.Filter(Bproj, 0, max, Bproj, nbCPU);
                    ImageNew.Copy(Bproj, result);
                }
                //White Z-projection
                if ( TypeProjection==WHITE || TypeProjection==BLACK_AND_WHITE) 
                {
                    Wproj = ImageNew.Same(stack[0]);
                    WhiteZProject(stack, Wproj, max, nbCPU);
                    if (stretched_histogram) dynexp.Filter(Wproj, 0, max, Wproj, nbCPU);
                    // With BLACK_AND_WHITE, result gets the black projection, then the white one,
                    // and is finally overwritten by their average below.
                    ImageNew.Copy(Wproj, result);
                }
                
                // The final results is the averaged among the Black and white z-projections
                if( TypeProjection==BLACK_AND_WHITE )
                {
                    switch (result.getType())
                    {
                        case BufferedImage.TYPE_BYTE_GRAY:
                            // Java bytes are signed, so &0xFF reads them as 0..255 before summing;
                            // e.g. black 100 and white 201 give (100+201)>>1 = 150.
                            byte[] bbblack = ((DataBufferByte)Bproj.getRaster().getDataBuffer()).getData();
                            byte[] bbwhite = ((DataBufferByte)Wproj.getRaster().getDataBuffer()).getData();
                            byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                            for (int x=0; x < bbres.length; x++)
                                bbres[x] = (byte)(((((bbblack[x]&0XFF) + (bbwhite[x]&0XFF)) >> 1)));
                            bbres=null; bbwhite=null; bbblack=null;
                            break;
                        case BufferedImage.TYPE_USHORT_GRAY:
                            // Same average on 16-bit data; &0xFFFF keeps values above 32767 from
                            // reading as negative, e.g. 40000 and 50000 give 45000.
                            short[] sbblack = ((DataBufferUShort)Bproj.getRaster().getDataBuffer()).getData();
                            short[] sbwhite = ((DataBufferUShort)Wproj.getRaster().getDataBuffer()).getData();
                            short[] sbres = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                            for (int x=0; x < sbres.length; x++)
                                sbres[x] = (short)(((((sbblack[x]&0XFFFF) + (sbwhite[x]&0XFFFF)) >> 1)));
                            sbres=null; sbwhite=null; sbblack=null;
                            break;
                        default:
                            throw new IllegalArgumentException("Image type not supported (yet).");
                    }
                }
                break;
                }
            default:
                throw new IllegalArgumentException("Structuring element type not supported (yet).");
        }
    }
    
    private void BlackZProject(BufferedImage[] stack, BufferedImage imout, int nbCPU)
    {
        // Initialize operation
        ImageOperations.Fill(im, 0);
        // Accumulators are zeroed on every call because the buffers are reused across calls and
        // between the black and white passes.
        Arrays.fill(imcumul, 0);
        for (int i=0; i<List_Im_Proc.length; i++)
        {
            ImageOperations.Fill(List_Im_Proc[i], 0);
            ImageOperations.Fill(List_Im_MaxValue[i], 0);
            ImageOperations.Fill(List_Im_MaxIndex[i], 0);
        }
        
        // Calculate CMM morphology and average it depth-wise
        for (int i = 0; i < stack.length; i++)
        {
            ImageNew.Copy(stack[i], im);
            // Advanced morphology
            for (int j = 0; j < List_Im_Proc.length; j++)
            {
                // Closing of the level image (dilation then erosion); the residue computed next
                // compares it with the level image.
                dilate.Filter(im, imtmp, nbCPU);
                erode.Filter(imtmp, imout, nbCPU);
                ImageOperations.Differences(imout, im, imout);
                // Where the residue exceeds the stored maximum, the index becomes slice i, and
                // ties keep the earlier slice. This must run before the maximum is updated,
                // otherwise the residue could never exceed it. E.g. stored 9 at index 1, slice 3
                // gives 12: index becomes 3, then maximum 12.
                ImageComparator.Compare(imout, "<=", List_Im_MaxValue[j], List_Im_MaxIndex[j], i, List_Im_MaxIndex[j]);
                ImageComparator.Compare(imout, ">", List_Im_MaxValue[j], imout, List_Im_MaxValue[j], List_Im_MaxValue[j]);
                // Per-level maximum residue over all slices, used by the line-detection pass.
                ImageOperations.Maximum(List_Im_Proc[j], imout, List_Im_Proc[j]);
                // The next level starts from the dilation, not the closing, so level j works on
                // the slice dilated j times.
                ImageNew.Copy(imtmp, im);
            }
            
            // Get cumulated z-projection
            ImageArithmetic.Add(im, imcumul, imcumul);
        }
        
        // Averaging
        ArrayArithmetic.Divide(imcumul, stack.length, imcumul);
        // The mean deepest-level image, e.g. (10+20+40)/3 ≈ 23.3 for three slices before
        // conversion, becomes the pixel-typed seed of the line-detection pass.
        ImageConverter.ArrayToImage(imcumul, imresidu);
        
        // Choose closing or opening
        tm.Filter(imresidu, imout, nbCPU);
        
        // Black line detection
        ImageOperations.Fill(BmaxIndex, 0);
        // Walks from deepest to shallowest level, undoing one dilation per step with an erosion
        // and combining the result with that level's maximum residue. imout carries the estimate
        // between levels and ends as the projection.
        for (int j=List_Im_Proc.length-1; j>=0; j--)
        {
            // im keeps the estimate before this level, so the mask flags pixels this step lowered.
            ImageNew.Copy(imout, im);
            erode.Filter(imout, imtmp, nbCPU);
            ImageOperations.Differences(imtmp, List_Im_Proc[j], imout);
            // BmaxIndex keeps its current value wherever the comparison fails and takes the level's
            // max-index where it holds. Later iterations (smaller j) win. The comparison goes
            // through a binary mask, as a 16-bit source cannot select between byte images.
            ImageComparator.Compare(imout, "<", im, 1, 0, mask);
            ImageComparator.Compare(mask, "==", 1, List_Im_MaxIndex[j], BmaxIndex, BmaxIndex);
        }
    }
    /**
     * Mirror of BlackZProject using openings: erosion then dilation per level, the residue of the
     * level image against its opening, and a reverse pass that dilates and adds the stored residue
     * back.
     */
    private void WhiteZProject(BufferedImage[] stack, BufferedImage imout, int max, int nbCPU)
    {
        // Initialize operation
        ImageOperations.Fill(im, 0);
        Arrays.fill(imcumul, 0);
        for (int i=0; i<List_Im_Proc.length; i++)
        {
            ImageOperations.Fill(List_Im_Proc[i], 0);
            ImageOperations.Fill(List_Im_MaxValue[i], 0);
            ImageOperations.Fill(List_Im_MaxIndex[i], 0);
        }
        
        // Calculate CMM morphology and average it depth-wise
        for (int i = 0; i < stack.length; i++)
        {
            ImageNew.Copy(stack[i], im);
            // Advanced morphology
            for (int j = 0; j < List_Im_Proc.length; j++)
            {
                // Opening of the level image; the next level continues from the erosion, not the
                // opening.
                erode.Filter(im, imtmp, nbCPU);
                dilate.Filter(imtmp, imout, nbCPU);
                ImageOperations.Differences(im, imout, imout);
                // Same order rule as the black pass: the index is updated before the maximum.
                ImageComparator.Compare(imout, "<=", List_Im_MaxValue[j], List_Im_MaxIndex[j], i, List_Im_MaxIndex[j]);
                ImageComparator.Compare(imout, ">", List_Im_MaxValue[j], imout, List_Im_MaxValue[j], List_Im_MaxValue[j]);
                ImageOperations.Maximum(List_Im_Proc[j], imout, List_Im_Proc[j]);
                ImageNew.Copy(imtmp, im);
            }
            
            // Get cumulated z-projection
            ImageArithmetic.Add(im, imcumul, imcumul);
        }
        
        // Averaging
        ArrayArithmetic.Divide(imcumul, stack.length, imcumul);
        ImageConverter.ArrayToImage(imcumul, imresidu);
        
        // Choose closing or opening
        tm.Filter(imresidu, imout, nbCPU);
        
        // White line detection
        ImageOperations.Fill(WmaxIndex, 0);
        for (int j=List_Im_Proc.length-1; j>=0; j--)
        {
            ImageNew.Copy(imout, im);
            dilate.Filter(imout, imtmp, nbCPU);
            // The level's maximum residue is added onto the dilated estimate, with the type
            // maximum passed to the addition.
            ImageArithmetic.Add(imtmp, List_Im_Proc[j], imout, max, max);
            // Pixels raised above the previous estimate are where this level's slice index is
            // recorded.
            ImageComparator.Compare(imout, ">", im, 1, 0, mask);
            ImageComparator.Compare(mask, "==", 1, List_Im_MaxIndex[j], WmaxIndex, WmaxIndex);
        }
    }
    
    // MEMORY
    private void Allocations(BufferedImage sample, int nbIterations)
    {
        // Smoothing filter species
        List_Im_Proc = new BufferedImage[nbIterations];
        // One image per level, same size and type as the sample; nbIterations of 0 leaves the
        // level arrays empty.
        for (int i=0; i<nbIterations; i++)
            List_Im_Proc[i] = ImageNew.Same(sample);
        
        // Reference image 
        List_Im_MaxValue = new BufferedImage[nbIterations];
        for (int i=0; i<nbIterations; i++)
            List_Im_MaxValue[i] = ImageNew.Same(sample);
        List_Im_MaxIndex = new BufferedImage[nbIterations];
        // Index images are 8-bit whatever the sample type, so a stored slice index ranges over
        // 0..255.
        for (int i=0; i<nbIterations; i++)
            List_Im_MaxIndex[i] = ImageNew.Same(sample, BufferedImage.TYPE_BYTE_GRAY);
        
        // Pre-computed images
        im = ImageNew.Same(sample);
        imtmp = ImageNew.Same(sample);
        imresidu = ImageNew.Same(sample);
        
        // Output images
        Wproj   = ImageNew.Same(sample);
        Bproj   = ImageNew.Same(sample);
        WmaxIndex = ImageNew.Same(sample, BufferedImage.TYPE_BYTE_GRAY);
        BmaxIndex = ImageNew.Same(sample, BufferedImage.TYPE_BYTE_GRAY);
        mask = ImageNew.SameBinary(sample);
        // One double per pixel, width times height.
        imcumul = new double[sample.getHeight()*sample.getWidth()];
    }
    private void Free()
    {
        // Arrays are emptied and dropped so old images can be reclaimed before Allocations builds
        // new ones.
        if(List_Im_Proc!=null) Arrays.fill(List_Im_Proc, null); List_Im_Proc=null;
        if(List_Im_MaxValue!=null) Arrays.fill(List_Im_MaxValue, null); List_Im_MaxValue=null;
        if(List_Im_MaxIndex!=null) Arrays.fill(List_Im_MaxIndex, null); List_Im_MaxIndex=null;
        BmaxIndex=null; WmaxIndex=null; mask=null;
        Bproj=null; Wproj=null;
        imresidu=null; imtmp=null; im=null; imcumul=null;
    }
    
    // GETTERS
    public BufferedImage WhiteProjection()
    {
        // Latest white projection. It is null before the first allocation and is not refreshed by
        // a call that asked only for BLACK.
        return Wproj;
    }
    public BufferedImage BlackProjection()
    {
        // Latest black projection. It is null before the first allocation and is not refreshed by
        // a WHITE-only call.
        return Bproj;
    }
    public BufferedImage WhiteMaxIndex()
    {
        // The same buffer is refilled by every white pass, so callers must copy it to keep a
        // result.
        return WmaxIndex;
    }
    public BufferedImage BlackMaxIndex()
    {
        // The same buffer is refilled by every black pass.
        return BmaxIndex;
    }
    
}// END CLASS ZProjectionCMM
