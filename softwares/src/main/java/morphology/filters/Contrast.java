package morphology.filters;

import arrays.ArrayComparator;
import arrays.ArrayFeatures;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.Dilate;
import morphology.Erode;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.DynamicExpansion;

public class Contrast implements MorphoFilter{
    /** No correction on images is done. */
    public static final int NONE = 0;
    /** The regional dynamic is expanded in each image according to the extreme values (the minimal to black and the maximal to white of the lookup-table). */
    public static final int DYNAMIC_EXPANSION = 1;
    /** The absolute value of the contrast is used instead of the signed one. Then, the regional dynamic is also expanded. */
    public static final int ABS_AND_DYNAMIC_EXPANSION = 2;
    /** Typic MorphoFilter algorithm. This easy correction cuts minimal values at 0 and maximal ones at the extrema of the lookup-table. */
    public static final int CUT_EXCESS = 3;
    
    private final Dilate dilate = new Dilate();
    private final Erode erode = new Erode();
    private int nbIterations = 1;
    
    private BufferedImage dilated, eroded;
    private BufferedImage src;
    private final DynamicExpansion de = new DynamicExpansion();
    
    private int HowCorrect = CUT_EXCESS;
    private int[] res = null;
    private final ArrayFeatures AF = new ArrayFeatures();
    
    /**
     * <b>Restriction.</b> Type of source and result images must be equal.
     * 
     * @param nbCPU integer giving the number of CPU
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        setStructuringElement(se);
        
        return Filter(source, nbCPU);
    }
    
    /**
     * <b>Restriction.</b> Type of source and result images must be equal.
     * 
     * @param nbCPU integer giving the number of CPU
     */
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        
        Filter(source, result, nbCPU);
    }
    
    /**
     * <b>Restriction.</b> Type of source and result images must be equal.
     * 
     * @param nbCPU integer giving the number of CPU
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbIterations, int HowCorrect, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        
        Filter(source, se, nbIterations, HowCorrect, result, nbCPU);
        
        return result;
    }
    
    /**
     * <b>Restriction.</b> Type of source and result images must be equal.
     * 
     * @param nbCPU integer giving the number of CPU
     */
    public void Filter(BufferedImage source, StructuringElement se, int nbIterations, int HowCorrect, BufferedImage result, int nbCPU) {
        // Replaces the element, iteration count and correction mode of this instance for all later
        // calls too.
        Parameters(se, nbIterations, HowCorrect);
        
        Filter(source, result, nbCPU);
    }
    
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        // Unlike the other overloads, this allocates with the plain BufferedImage constructor, but
        // it keeps the source size and type, as the check in Filter requires.
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
        
        Filter(source, result, nbCPU);
        
        return result;
    }
    
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Images source and result have different dimensions or types.");
        }
        
        // The work images and res are kept between calls and rebuilt only when the source size or
        // type changes. dilated stands for all four buffers because they are always allocated
        // together.
        if (dilated == null || !ImageTools.areDimensionsAndTypeEqual(source, dilated)) {
            src = null;
            eroded = null;
            dilated = null;
            
            dilated = ImageNew.Same(source);
            eroded = ImageNew.Same(source);
            src = ImageNew.Same(source);
            
            res = null;
            res = new int[source.getWidth() * source.getHeight() * source.getRaster().getNumDataElements()];
        }
        
        //Initiate the number of iterations used
        int i = 0;
        int size = res.length;
        boolean stop = false;
        
        //local copy of image source
        ImageNew.Copy(source, src);
        
        while(!stop) {
        	//local temporary storages
        	dilate.Filter(src, dilated, nbCPU);
        	erode.Filter(src, eroded, nbCPU);
        	
        	int MAX;
        	switch (src.getType()) {
        		case BufferedImage.TYPE_3BYTE_BGR:
        		case BufferedImage.TYPE_4BYTE_ABGR:
        		case BufferedImage.TYPE_BYTE_GRAY:
        			MAX = 255;
        			byte[] bytebufferin = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
        			byte[] bytebufferdil = ((DataBufferByte)dilated.getRaster().getDataBuffer()).getData();
        			byte[] bytebufferero = ((DataBufferByte)eroded.getRaster().getDataBuffer()).getData();
        			
        			//res = 3 * image - dil - ero
        			for(int x=0;x<size;x++) {
        				// Example: in=100, dil=150, ero=90 gives 300-150-90=60. With in=10,
        				// dil=200, ero=10 it gives 30-210-10=-190, so results can fall below 0 or
        				// above MAX, which is why a correction follows.
        				res[x] = 3*(bytebufferin[x]&0xFF) - (bytebufferdil[x]&0xFF) - (bytebufferero[x]&0xFF);
        			}
        			bytebufferero = null;
        			bytebufferdil = null;
        			bytebufferin = null;
        			break;
        		
        		case BufferedImage.TYPE_USHORT_GRAY:
        			MAX = 65535;
        			short[] shortbufferin = ((DataBufferUShort)src.getRaster().getDataBuffer()).getData();
        			short[] shortbufferdil = ((DataBufferUShort)dilated.getRaster().getDataBuffer()).getData();
        			short[] shortbufferero = ((DataBufferUShort)eroded.getRaster().getDataBuffer()).getData();
        			
        			for(int x=0;x<size;x++) {
        				res[x] = 3*(shortbufferin[x]&0xFFFF) - (shortbufferdil[x]&0xFFFF) - (shortbufferero[x]&0xFFFF);
        			}
        			shortbufferero = null;
        			shortbufferdil = null;
        			shortbufferin = null;
        			break;
        		
        		default:
        			throw new IllegalArgumentException("Default: image type not supported.");
        	}
        	
        	//THEN, DO THE CORRECTION NEEDED
        	switch (HowCorrect) {
                case NONE: break;//Do nothing of course
                
                // The missing break is deliberate: the absolute values go on to the same dynamic
                // expansion as DYNAMIC_EXPANSION.
                case ABS_AND_DYNAMIC_EXPANSION:
                	for(int x=0;x<size;x++)
                		res[x] = Math.abs(res[x]);
                	//falls through to the dynamic expansion
                case DYNAMIC_EXPANSION:
                	
                    //Look for the minimum and maximum values 
                	//in the array of results
                    int min = AF.Minimum(res);
                    int max = AF.Maximum(res);
                    
                    //Expand the dynamic only if a pixel
                    //received a value under 0 or over max
                    if ( min < 0 || MAX < max )
                    	de.Filter(res, res, min, max, 0, MAX);
                    
                    break;
                    
            	case CUT_EXCESS:
            		// Clamps res to [0, MAX] in two passes, as the CUT_EXCESS description states,
            		// so every value fits the pixel type.
            		ArrayComparator.Compare(res, ">=", 0, res, 0, res);
            		ArrayComparator.Compare(res, "<=", MAX, res, MAX, res);
                    
            		break;
            	
            	default:
            		throw new IllegalArgumentException("HowCorrect value unknown.");
            }
        	
        	//Write the corrected values into the result image
        	//Depending on the image type
        	switch (source.getType()) {
            	case BufferedImage.TYPE_3BYTE_BGR:
            	case BufferedImage.TYPE_4BYTE_ABGR:
            	case BufferedImage.TYPE_BYTE_GRAY:
            		byte[] bytebufferout = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                    for (int x = 0; x < bytebufferout.length; x++)
                       bytebufferout[x] = (byte)(res[x]);
                    
                    bytebufferout = null;
                    break;
                    
            	case BufferedImage.TYPE_USHORT_GRAY:
            		short[] shortbufferout = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                    for (int x = 0; x < shortbufferout.length; x++){
                       // Same wrap-around as the byte case, over 16 bits, when no correction
                       // limited res.
                       shortbufferout[x] = (short)(res[x]);
    		        }
                    
                    shortbufferout = null;
                    break;
    		        
            	default:
    		        //This is something else, so we throw an exception
    		        throw new IllegalArgumentException("Default: image type not supported.");
        	}
        	
        	//Count this iteration
        	i++;
        	
        	//If number of iterations is limited
        	if (0 < nbIterations)
	            stop = (i == nbIterations);
	        //If number of iterations is not limited, stop when stable image
	        else {
        		// src still holds the input of this pass here, so equality means the pass changed
        		// nothing.
        		stop = (ImageTools.areEqual(src, result));
	        }
        	
        	if (stop)
        		break;
        	
        	// The result becomes the next input. This is skipped after the last pass, so src keeps
        	// the previous input.
        	ImageNew.Copy(result, src);
        }
    }
    
    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }
    
    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }
    
    public DV Filter(DV source, StructuringElement3D se, int nbCPU){
        throw new Error("Empty method, not implemented (yet)");
    }
    
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU){
        throw new Error("Empty method, not implemented (yet)");
    }
    
    public StructuringElement3D getStructuringElement3D() {
        return null;
    }
    
    public void setStructuringElement3D(StructuringElement3D se) {
    }
    
    @Override
    public StructuringElement getStructuringElement() {
        return dilate.getStructuringElement();
    }
    
    @Override
    public void setStructuringElement(StructuringElement se) {
        // Dilation and erosion must share one element, otherwise 3*in - dil - ero no longer
        // measures a symmetric local contrast.
        dilate.setStructuringElement(se);
        erode.setStructuringElement(se);
    }
    
    /** Sets the marker. In practice it's identical to the source image. EMPTY. */
    public void Marker(BufferedImage marker) {
    }
    
    /** Returns the marker. In practice it's identical to the source image. EMPTY. */
    public BufferedImage Marker() {
        return null;
    }
    
    @Override
    public void Parameters(Object... parameters) {
        if (parameters.length != 3) {
            throw new IllegalArgumentException("Exactly 3 parameters required.");
        }
        setStructuringElement((StructuringElement)parameters[0]);
        
        // Zero is accepted and means "iterate until stable"; only negative counts are rejected.
        if ((Integer)parameters[1] < 0) {
            throw new IllegalArgumentException("Number of iterations < 1.");
        }
        nbIterations = (Integer)parameters[1];
        
        // Not checked here. An unknown value throws only when Filter runs, after the dilation and
        // erosion of the first pass.
        HowCorrect = (Integer)parameters[2];
    }
    
    @Override
    public List<Object> Parameters() {
        List<Object> list = new ArrayList<Object>(3);
        list.add(dilate.getStructuringElement());
        list.add(nbIterations);
        list.add(HowCorrect);
        
        return list;
    }
    
    /** Not implemented yet, do not use it */
    @Override
    public int BorderEffectSizeX() {
        throw new IllegalStateException("Method not implemented (yet).");
    }
    
    /** Not implemented yet, do not use it */
    @Override
    public int BorderEffectSizeY() {
        throw new IllegalStateException("Method not implemented (yet).");
    }
    
    /** Not implemented yet, do not use it */
    @Override
    public int BorderEffectSizeZ() {
        throw new IllegalStateException("Method not implemented (yet).");
    }
    
    @Override
    public MorphoFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
