/*
 * Erodes a BufferedImage by running three erosions of the same width in a chain. The square filter
 * writes source into result, the eroseg135 pass reads result into a scratch image, and the
 * eroseg45 pass reads that scratch image back into result. Successive erosions erode by the sum of
 * their shapes, so the square plus the two segments gives the octagon. The width comes from a
 * structuring element's order, from Parameters or from the width-taking Filter. It is kept in
 * sewidth and must be set before the width-less overloads are called.
 */
package morphology.fastMorphology;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import utils.memory.Allocator;

/**
 * Erosion by an octagon: a square erosion followed by the two diagonal segment erosions.
 */
public class ErodeOctagon implements MorphoFilter {
    /**
     * Takes back the per-call scratch image once all three passes have finished.
     */
    private final Allocator allocator=Allocator.Instance();
    /**
     * Each sub-filter belongs to this instance and is handed the width on every call. Clone
     * therefore builds fresh ones instead of sharing them, and Kill passes down to all three.
     */
    private final ErodeSquare erosquare=new ErodeSquare();
    private final ErodeSegment135 eroseg135=new ErodeSegment135();
    private final ErodeSegment45 eroseg45=new ErodeSegment45();
    /**
     * Order of the structuring element; 0 means unset and makes the width-less Filter overloads
     * throw.
     */
    private int sewidth=0;

    @Override
    public synchronized void Kill() {
        erosquare.Kill();
        eroseg135.Kill();
        eroseg45.Kill();
    }
    
    @Override
    public BufferedImage Filter(BufferedImage source, StructuringElement se,int nbCPU) {
        // Stores the element's order, so later calls made without an element keep using it.
        setStructuringElement(se);
        return Filter(source,nbCPU);
    }

    @Override
    public void Filter(BufferedImage source,StructuringElement se,BufferedImage result,int nbCPU) {
        setStructuringElement(se);
        Filter(source,result,nbCPU);
    }

    @Override
    public BufferedImage Filter(BufferedImage source,int nbCPU) {
        // The four-argument Filter casts result's buffer to the same DataBuffer class as the
        // source's, so the new image must share the source's storage type.
        BufferedImage result=ImageNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage source,BufferedImage result,int nbCPU) {
        // Refuses to run while no width has been stored by a setter, Parameters or an earlier
        // width-taking call.
        if(sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        Filter(source,sewidth,result,nbCPU);
    }

    /**
     * Also stores the width in this.sewidth, so later width-less calls reuse it. result holds the
     * square erosion between passes and is then overwritten by the last pass, so the three calls
     * must keep this order and these source and target buffers.
     */
    public void Filter(BufferedImage source,int sewidth,BufferedImage result,int nbCPU) {
        BufferedImage imtmp=ImageNew.Same(source);
        this.sewidth=sewidth;
        Object[] src=new Object[1];
        Object[] tmp=new Object[1];
        Object[] res=new Object[1];
        switch(source.getType()) {
            // Custom images are dispatched on the element type of their buffer; each diagonal pass
            // is given the image's band count and a depth of 1.
            case BufferedImage.TYPE_CUSTOM:
                switch(source.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        erosquare.Filter(source, sewidth,result,nbCPU);
                        // Casting result and imtmp to DataBufferInt throws ClassCastException
                        // unless both images store ints, like the source.
                        eroseg135.FilterInterlaced(((DataBufferInt)result.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_INT, sewidth, ((DataBufferInt)imtmp.getRaster().getDataBuffer()).getData(),nbCPU);
                        eroseg45.FilterInterlaced(((DataBufferInt)imtmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_INT, sewidth, ((DataBufferInt)result.getRaster().getDataBuffer()).getData(),nbCPU);
                        break;
                    case DataBuffer.TYPE_FLOAT:
                        erosquare.Filter(source, sewidth,result,nbCPU);
                        eroseg135.FilterInterlaced(((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, sewidth, ((DataBufferFloat)imtmp.getRaster().getDataBuffer()).getData(),nbCPU);
                        eroseg45.FilterInterlaced(((DataBufferFloat)imtmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, sewidth, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData(),nbCPU);
                        break;
                    case DataBuffer.TYPE_DOUBLE:
                        erosquare.Filter(source, sewidth,result,nbCPU);
                        eroseg135.FilterInterlaced(((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, sewidth, ((DataBufferDouble)imtmp.getRaster().getDataBuffer()).getData(),nbCPU);
                        eroseg45.FilterInterlaced(((DataBufferDouble)imtmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, sewidth, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData(),nbCPU);
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                break;
            // Single-band gray images use the Object[] form of Filter, whose one slot holds the
            // raw array. res carries the square result into eroseg135, and tmp carries that output
            // into eroseg45, which writes back into result's array.
            case BufferedImage.TYPE_USHORT_GRAY:
                src[0]=((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
                tmp[0]=((DataBufferUShort)imtmp.getRaster().getDataBuffer()).getData();
                res[0]=((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                erosquare.Filter(source, sewidth,result,nbCPU);
                eroseg135.Filter(res,source.getWidth(),source.getHeight(),1,FastMorphology.TYPE_SHORT,sewidth,tmp,nbCPU);
                eroseg45.Filter(tmp,source.getWidth(),source.getHeight(),1,FastMorphology.TYPE_SHORT,sewidth,res,nbCPU);
                break;
            // 3BYTE_BGR has 3 bands and 4BYTE_ABGR has 4, so the byte array passed to
            // FilterInterlaced holds that many samples per pixel.
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                erosquare.Filter(source, sewidth,result,nbCPU);
                eroseg135.FilterInterlaced(((DataBufferByte)result.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_BYTE, sewidth, ((DataBufferByte)imtmp.getRaster().getDataBuffer()).getData(),nbCPU);
                eroseg45.FilterInterlaced(((DataBufferByte)imtmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_BYTE, sewidth, ((DataBufferByte)result.getRaster().getDataBuffer()).getData(),nbCPU);
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                src[0]=((DataBufferByte)source.getRaster().getDataBuffer()).getData();
                tmp[0]=((DataBufferByte)imtmp.getRaster().getDataBuffer()).getData();
                res[0]=((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                erosquare.Filter(source, sewidth,result,nbCPU);
                eroseg135.Filter(res,source.getWidth(),source.getHeight(),1,FastMorphology.TYPE_BYTE,sewidth,tmp,nbCPU);
                eroseg45.Filter(tmp,source.getWidth(),source.getHeight(),1,FastMorphology.TYPE_BYTE,sewidth,res,nbCPU);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
        // The scratch image goes back to the allocator after the last pass. Clearing the slots
        // drops this frame's references to the raw pixel arrays.
        imtmp=allocator.Release(imtmp);
        res[0]=null;tmp[0]=null;src[0]=null;
        res=null;tmp=null;src=null;
    }

    @Override
    public DV Filter(DV source,int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source,DV result,int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public DV Filter(DV source,StructuringElement3D se,int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source,StructuringElement3D se,DV result,int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

    @Override
    public void setStructuringElement3D(StructuringElement3D se) {
    }


    @Override
    public StructuringElement getStructuringElement() {
        return null;
    }

    @Override
    public void setStructuringElement(StructuringElement se) {
        // Only the element's order is kept; a null element throws NullPointerException here.
        sewidth=se.getOrder();
    }

    @Override
    public void Parameters(Object... parameters) {
        // The single parameter must be an Integer, because the cast unboxes it: null throws
        // NullPointerException and any other type throws ClassCastException.
        if(parameters.length!=1)
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        sewidth=(int)parameters[0];
    }

    @Override
    public List<Object> Parameters() {
        // Returns the width boxed in a new one-element list, the same shape that
        // Parameters(Object...) accepts.
        List<Object >params=new ArrayList<>(1);
        params.add((Object)sewidth);
        return params;
    }
    
    @Override
    public int BorderEffectSizeX() {
        // All three border sizes equal the width, Z included, even though images here are filtered
        // with a depth of 1.
        return sewidth;
    }
    @Override
    public int BorderEffectSizeY() {
        return sewidth;
    }
    @Override
    public int BorderEffectSizeZ() {
        return sewidth;
    }

    @Override
    public MorphoFilter Clone() {
        // The copy gets its own sub-filters; only the width is carried over.
        ErodeOctagon clone=new ErodeOctagon();
        clone.Parameters(sewidth);
        return clone;
    }
}
