/*
 * Dilates a BufferedImage by a diamond of order sewidth. A small diamond is first applied through
 * Dilate into the result; two diagonal segment dilations then go from the result through the
 * reused tmp image and back into it. The segment passes are chosen by storage type: interlaced
 * arrays for custom int, float and double buffers and for BGR/ABGR bytes, and one plane for 8- and
 * 16-bit gray.
 */
package morphology.fastMorphology;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.Dilate;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Diamond dilation done as a dilation by a diamond of order 1 or 2, then two passes: a 45 degree
 * segment dilation into tmp, then a 135 degree one from tmp into the result.
 */
public class DilateDiamond implements MorphoFilter
{
    /**
     * Both segment filters live as long as this object, and Kill stops them together.
     */
    private DilateSegment45   ds45  = new DilateSegment45();
    private DilateSegment135  ds135 = new DilateSegment135();
    /**
     * Order of the diamond; 0 means unset and makes Filter(BufferedImage, BufferedImage, int)
     * refuse to run.
     */
    private int sewidth = 0;
    /**
     * Buffer between the 45 and 135 degree passes; it is kept across calls and rebuilt only when
     * the source's size or type changes.
     */
    private BufferedImage tmp = null;
    
    
    @Override
    public synchronized void Kill() {
	ds135.Kill();
	ds45.Kill();
	tmp = null;
    }
    
    
    // BufferedImage Methods
    
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
	// Only the element's order is kept, as sewidth.
	setStructuringElement(se);
	return Filter(source, nbCPU);
    }
    
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
	setStructuringElement(se);
	Filter(source, result, nbCPU);
    }    
    
    
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
	BufferedImage result = ImageNew.Same(source);
	Filter(source, result, nbCPU);
	return result;
    }
    
    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU){
        if(sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        Filter(Original, sewidth, Result, nbCPU);
    }
    
    public void Filter(BufferedImage source, int sewidth, BufferedImage result, int nbCPU) {
	// tmp est l'image intermediare
	if(tmp==null || !ImageTools.areDimensionsAndTypeEqual(source, tmp)) {
	    tmp = null;
	    tmp = ImageNew.Same(source);
	}
	// Stored so that the border sizes, Parameters and Clone report the last order used.
	this.sewidth = sewidth;
	
	// The two segment passes alone give a checkerboard, so the element's own diamond of order 1
	// (odd order) or 2 (even order) comes first, then segments of order (sewidth-1)/2 fill out
	// |dx|+|dy| <= sewidth.
	StructuringElement first = new StructuringElement(2 - sewidth % 2, StructuringElement.DIAMOND);
	first.ForceNonIterable();
	Dilate dilate = new Dilate(first);
	// Writes into the result, which then serves as the source of the segment passes.
	dilate.Filter(source, result, nbCPU);
	// A new Dilate is built on every call, so it is killed as soon as the result is filled.
	dilate.Kill();
	// Orders 1 and 2 are fully covered by the first diamond.
	if(sewidth < 3) return;
	source = result;
	// Example: order 5 uses a diamond of order 1, then segments of order 2; order 4 uses a diamond
	// of order 2, then segments of order 1.
	sewidth = (sewidth - 1) / 2;
	
	// filtrage
	Object[] src = new Object[1], res = new Object[1];
	
	// The branch is chosen by the result's type, since source now refers to the result.
	switch(source.getType()) {
	    
	    case BufferedImage.TYPE_CUSTOM:
		switch(source.getRaster().getDataBuffer().getDataType()) {
		    case DataBuffer.TYPE_INT:
			// The 45 degree pass reads the result and writes tmp; the 135 pass then reads tmp and
			// overwrites the result, so these two calls must run in this order.
			ds45.FilterInterlaced(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
					    source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_INT, 
					    sewidth, ((DataBufferInt)tmp.getRaster().getDataBuffer()).getData(), nbCPU);
			ds135.FilterInterlaced(((DataBufferInt)tmp.getRaster().getDataBuffer()).getData(),
					    source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_INT,
					    sewidth, ((DataBufferInt)result.getRaster().getDataBuffer()).getData(), nbCPU);
		    break;
		    case DataBuffer.TYPE_FLOAT:
			ds45.FilterInterlaced(((DataBufferFloat)source.getRaster().getDataBuffer()).getData(),
					    source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, 
					    sewidth, ((DataBufferFloat)tmp.getRaster().getDataBuffer()).getData(), nbCPU);
			ds135.FilterInterlaced(((DataBufferFloat)tmp.getRaster().getDataBuffer()).getData(),
					    source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT,
					    sewidth, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), nbCPU);
		    break;
		    case DataBuffer.TYPE_DOUBLE:
			ds45.FilterInterlaced(((DataBufferDouble)source.getRaster().getDataBuffer()).getData(),
					    source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, 
					    sewidth, ((DataBufferDouble)tmp.getRaster().getDataBuffer()).getData(), nbCPU);
			ds135.FilterInterlaced(((DataBufferDouble)tmp.getRaster().getDataBuffer()).getData(),
					    source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE,
					    sewidth, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), nbCPU);
		    break;             
		    default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
		}
	    break;	    
	    // Interleaved byte samples are passed with their band count, like the custom buffers.
	    case BufferedImage.TYPE_3BYTE_BGR:
	    case BufferedImage.TYPE_4BYTE_ABGR:
		ds45.FilterInterlaced(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
				    source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_BYTE, 
				    sewidth, ((DataBufferByte)tmp.getRaster().getDataBuffer()).getData(), nbCPU);
		ds135.FilterInterlaced(((DataBufferByte)tmp.getRaster().getDataBuffer()).getData(),
				    source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_BYTE,
				    sewidth, ((DataBufferByte)result.getRaster().getDataBuffer()).getData(), nbCPU);
	    break;
	    case BufferedImage.TYPE_BYTE_GRAY: 
		src[0] = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
		res[0] = ((DataBufferByte)tmp.getRaster().getDataBuffer()).getData();
		ds45.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_BYTE, sewidth, res, nbCPU);
		
		src[0] = ((DataBufferByte)tmp.getRaster().getDataBuffer()).getData();
		res[0] = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
		ds135.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_BYTE, sewidth, res, nbCPU);
	    break;
	    case BufferedImage.TYPE_USHORT_GRAY:
		src[0] = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
		res[0] = ((DataBufferUShort)tmp.getRaster().getDataBuffer()).getData();
		ds45.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_SHORT, sewidth, res, nbCPU);
                
		src[0] = ((DataBufferUShort)tmp.getRaster().getDataBuffer()).getData();
		res[0] = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
		ds135.Filter(src, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_SHORT, sewidth, res, nbCPU);
	    break;
	    default: throw new IllegalArgumentException("Image type not supported (yet).");
	}
	// The references are cleared so that the arrays are no longer held here.
	res[0] = null;
	src[0] = null;
	res = null;
	src = null;
    }
    
    
    
    // DV Methods
    
    public DV Filter(DV source, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
    @Override
    public void Filter(DV source, DV result, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
    public DV Filter(DV source, StructuringElement3D se, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
    public StructuringElement3D getStructuringElement3D() { return null; }
    public void setStructuringElement3D(StructuringElement3D se) { }
    @Override
    public StructuringElement getStructuringElement() { return null; }
    @Override
    public void setStructuringElement(StructuringElement se) { sewidth = se.getOrder(); }
    
    
    
    
    @Override
    public void Parameters(Object... parameters) {
	if(parameters.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
	sewidth = (Integer)parameters[0];
    }
    @Override
    public List<Object> Parameters() {
	List<Object> params = new ArrayList<Object>(1);
	params.add(sewidth);
	return params;
    }
    
    
    /**
     * The same order is reported for all three axes.
     */
    @Override
    public int BorderEffectSizeX() { return sewidth; }
    @Override
    public int BorderEffectSizeY() { return sewidth; }
    @Override
    public int BorderEffectSizeZ() { return sewidth; }
    
    
    @Override
    public MorphoFilter Clone(){
	// The clone copies only the order and gets its own segment filters.
	DilateDiamond clone = new DilateDiamond();
	clone.Parameters(sewidth);
	return clone;
    }
}
