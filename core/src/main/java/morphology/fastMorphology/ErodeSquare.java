/*
 * Erodes an image or a DV volume by a square or cube, splitting the minimum over the window into
 * one-axis passes. For a BufferedImage, esx writes source into a scratch image and esy writes that
 * into result. For a DV, esx writes into result, esy writes that into the cached tmpdv, and esz
 * writes back into result. The width is the element's order, stored in sewidth for the width-less
 * overloads, and ErodeOctagon uses the 2D path as its first step. tmpdv outlives a call until its
 * size or type stops matching the source or Kill runs.
 */
package morphology.fastMorphology;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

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
 * Erosion by a square (a cube for DV volumes), done as successive segment erosions along each axis.
 */
public class ErodeSquare implements MorphoFilter {
    /**
     * Takes back the 2D scratch image after each BufferedImage call; DV scratch space is kept in
     * tmpdv instead.
     */
    private final Allocator allocator=Allocator.Instance();
    /**
     * One pass per axis: the 2D paths use only esx and esy, and esz runs only on DV volumes.
     */
    private final ErodeSegmentX esx=new ErodeSegmentX();
    private final ErodeSegmentY esy=new ErodeSegmentY();
    private final ErodeSegmentZ esz=new ErodeSegmentZ();
    /**
     * Order of the square; 0 means unset and makes the width-less Filter overloads throw.
     */
    private int sewidth=0;
    /**
     * Scratch volume reused across DV calls. It is created on the first DV Filter and recreated
     * when the source's dimensions or type change.
     */
    private DV tmpdv;

    @Override
    public synchronized void Kill() {
        esx.Kill();
        esy.Kill();
        esz.Kill();
        // The null assignment runs whether or not tmpdv existed, so the next DV call allocates a
        // fresh volume.
        if(tmpdv!=null) tmpdv.Kill();tmpdv=null;
    }
    
    @Override
    public BufferedImage Filter(BufferedImage source,StructuringElement se,int nbCPU) {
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
        // result must use the source's storage type, because the four-argument Filter casts its
        // buffer to the same DataBuffer subclass.
        BufferedImage result=ImageNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage source,BufferedImage result,int nbCPU) {
        if(sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        Filter(source,sewidth,result,nbCPU);
    }

    /**
     * Erosion by a square is separable: the minimum over a 5x5 window equals the minimum of the
     * five row minima down its column. esx reads source into tmp and esy reads tmp into result, so
     * result is written only by the second pass. The width is also stored so later width-less
     * calls reuse it.
     */
    public void Filter(BufferedImage source,int sewidth,BufferedImage result,int nbCPU) {
        BufferedImage tmp=ImageNew.Same(source);
        this.sewidth=sewidth;
        Object[] src=new Object[1];
        Object[] res=new Object[1];
        switch(source.getType()) {
            // Custom rasters are dispatched on the element type of their buffer; each pass gets
            // the band count and a depth of 1.
            case BufferedImage.TYPE_CUSTOM:
                switch(source.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        // source, tmp and result must all hold int arrays; any other buffer class
                        // makes these casts throw ClassCastException.
                        esx.FilterInterlaced(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_INT, sewidth, ((DataBufferInt)tmp.getRaster().getDataBuffer()).getData(),nbCPU);
                        esy.FilterInterlaced(((DataBufferInt)tmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_INT, sewidth, ((DataBufferInt)result.getRaster().getDataBuffer()).getData(),nbCPU);
                        break;
                    case DataBuffer.TYPE_FLOAT:
                        esx.FilterInterlaced(((DataBufferFloat)source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, sewidth, ((DataBufferFloat)tmp.getRaster().getDataBuffer()).getData(),nbCPU);
                        esy.FilterInterlaced(((DataBufferFloat)tmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, sewidth, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData(),nbCPU);
                        break;
                    case DataBuffer.TYPE_DOUBLE:
                        esx.FilterInterlaced(((DataBufferDouble)source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, sewidth, ((DataBufferDouble)tmp.getRaster().getDataBuffer()).getData(),nbCPU);
                        esy.FilterInterlaced(((DataBufferDouble)tmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, sewidth, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData(),nbCPU);
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                break;
            // The Object[] slots are reused. First src points at the source and res at tmp; then
            // both are repointed so esy reads tmp and writes result. Without the reassignment, esy
            // would read the source again.
            case BufferedImage.TYPE_USHORT_GRAY:
                src[0]=((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
                res[0]=((DataBufferUShort)tmp.getRaster().getDataBuffer()).getData();
                esx.Filter(src,source.getWidth(),source.getHeight(),1,FastMorphology.TYPE_SHORT,sewidth,res,nbCPU);
                src[0]=((DataBufferUShort)tmp.getRaster().getDataBuffer()).getData();
                res[0]=((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                esy.Filter(src,source.getWidth(),source.getHeight(),1,FastMorphology.TYPE_SHORT,sewidth,res,nbCPU);
                break;
            // 3BYTE_BGR has 3 bands and 4BYTE_ABGR has 4, so the interlaced byte array holds 3 or
            // 4 samples per pixel.
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                esx.FilterInterlaced(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_BYTE, sewidth, ((DataBufferByte)tmp.getRaster().getDataBuffer()).getData(),nbCPU);
                esy.FilterInterlaced(((DataBufferByte)tmp.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_BYTE, sewidth, ((DataBufferByte)result.getRaster().getDataBuffer()).getData(),nbCPU);
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                src[0]=((DataBufferByte)source.getRaster().getDataBuffer()).getData();
                res[0]=((DataBufferByte)tmp.getRaster().getDataBuffer()).getData();
                esx.Filter(src,source.getWidth(),source.getHeight(),1,FastMorphology.TYPE_BYTE,sewidth,res,nbCPU);
                src[0]=((DataBufferByte)tmp.getRaster().getDataBuffer()).getData();
                res[0]=((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                esy.Filter(src,source.getWidth(),source.getHeight(),1,FastMorphology.TYPE_BYTE,sewidth,res,nbCPU);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
        // The scratch image goes back to the allocator after both passes; clearing the slots drops
        // this frame's references to the raw arrays.
        tmp=allocator.Release(tmp);
        res[0]=null;src[0]=null;
        res=null;src=null;
    }

    @Override
    public DV Filter(DV source,int nbCPU) {
        // result doubles as the first intermediate stage of the three DV passes.
        DV result=DvNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }

    @Override
    public void Filter(DV source,DV result,int nbCPU) {
        if(sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        Filter(source,sewidth,result,nbCPU);
    }

    @Override
    public DV Filter(DV source,StructuringElement3D se,int nbCPU) {
        setStructuringElement3D(se);
        return Filter(source,nbCPU);
    }

    @Override
    public void Filter(DV source,StructuringElement3D se,DV result,int nbCPU) {
        setStructuringElement3D(se);
        Filter(source,result,nbCPU);
    }

    /**
     * The passes alternate buffers: esx goes source to result, esy goes result to tmpdv, and esz
     * goes tmpdv to result. result's contents in between are overwritten, and it ends with the
     * erosion along all three axes. Reordering the calls needs the source and target buffers
     * rearranged to match, or the wrong stage ends up in result.
     */
    public void Filter(DV source,int sewidth,DV result,int nbCPU) {
        // reuse the temporary volume while it matches the source
        if(tmpdv==null || !DvTools.areDimensionsAndTypeEqual(source,tmpdv)) {
            // The mismatched volume is dropped first, so it is no longer held while the
            // replacement is allocated.
            tmpdv=null;
            tmpdv=DvNew.Same(source);
        }
        this.sewidth=sewidth;
        // Each case passes the FastMorphology code matching source.Type along with the X, Y and Z
        // sizes; an unlisted type throws before any pass runs.
        switch(source.Type) {
            case DV.TYPE_BYTE_GRAY: // unsigned byte
                esx.Filter(source.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_BYTE,sewidth,result.getDataBuffer(),nbCPU);
                esy.Filter(result.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_BYTE,sewidth,tmpdv.getDataBuffer(),nbCPU);
                esz.Filter(tmpdv.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_BYTE,sewidth,result.getDataBuffer(),nbCPU);
                break;
            case DV.TYPE_INT_GRAY: // int
                esx.Filter(source.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_INT,sewidth,result.getDataBuffer(),nbCPU);
                esy.Filter(result.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_INT,sewidth,tmpdv.getDataBuffer(),nbCPU);
                esz.Filter(tmpdv.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_INT,sewidth,result.getDataBuffer(),nbCPU);
                break;
            case DV.TYPE_SHORT_GRAY: // unsigned short
                esx.Filter(source.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_SHORT,sewidth,result.getDataBuffer(),nbCPU);
                esy.Filter(result.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_SHORT,sewidth,tmpdv.getDataBuffer(),nbCPU);
                esz.Filter(tmpdv.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_SHORT,sewidth,result.getDataBuffer(),nbCPU);
                break;
            case DV.TYPE_FLOAT_GRAY: // float
                esx.Filter(source.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_FLOAT,sewidth,result.getDataBuffer(),nbCPU);
                esy.Filter(result.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_FLOAT,sewidth,tmpdv.getDataBuffer(),nbCPU);
                esz.Filter(tmpdv.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_FLOAT,sewidth,result.getDataBuffer(),nbCPU);
                break;
            case DV.TYPE_DOUBLE_GRAY: // double
                esx.Filter(source.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_DOUBLE,sewidth,result.getDataBuffer(),nbCPU);
                esy.Filter(result.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_DOUBLE,sewidth,tmpdv.getDataBuffer(),nbCPU);
                esz.Filter(tmpdv.getDataBuffer(),source.SizeX,source.SizeY,source.SizeZ,FastMorphology.TYPE_DOUBLE,sewidth,result.getDataBuffer(),nbCPU);
                break;
            default:
                throw new IllegalArgumentException("DV type not supported (yet).");
        }
    }

    @Override
    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

    @Override
    public void setStructuringElement3D(StructuringElement3D se) {
        // A cube of order n is 2n+1 wide, so each axis pass erodes n voxels on each side, as in
        // DilateSquare.
        sewidth=se.getOrder();
    }

    @Override
    public StructuringElement getStructuringElement() {
        return null;
    }

    @Override
    public void setStructuringElement(StructuringElement se) {
        // Writes the same field as the 3D setter, so 2D and 3D elements share one width.
        sewidth=se.getOrder();
    }

    @Override
    public void Parameters(Object... parameters) {
        // The single parameter must be an Integer: the cast unboxes it, so null throws
        // NullPointerException and another type throws ClassCastException.
        if(parameters.length!=1)
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        sewidth=(int)parameters[0];
    }

    @Override
    public List<Object> Parameters() {
        // Holds the boxed width in a one-element list, the form Parameters(Object...) takes back.
        List<Object >params=new ArrayList<>(1);
        params.add((Object)sewidth);
        return params;
    }
    
    @Override
    public int BorderEffectSizeX() {
        // Every axis reports the same border, because each axis pass uses the same width.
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
        // The clone starts with its own passes and no tmpdv, so it allocates its own scratch
        // volume on its first DV call.
        ErodeSquare clone=new ErodeSquare();
        clone.Parameters(sewidth);
        return clone;
    }
}
