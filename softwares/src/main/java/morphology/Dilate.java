/*
 * Applies grey-level dilation to 2D BufferedImages, 3D DV volumes and 1D primitive arrays by
 * handing the data to one of ten helper instances held as fields. The helper is chosen from the
 * structuring element's type and from whether it is iterable. The SE and SE3 fields are the shared
 * state: overloads that take an element store it first and then route through the overload that
 * takes source, element and result, so later calls without an element reuse the last one stored.
 * Iterable shapes go to shape-specific helpers that only need the element's order. Other shapes go
 * to the generic helper after PreComputePositions builds the element's offset tables. Results are
 * written into a caller-supplied buffer of matching size and type, or into a new one shaped like
 * the source.
 */
package morphology;

import arrays.ArrayNew;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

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

import morphology.fastMorphology.DilateDiamond;
import morphology.fastMorphology.DilateGeneric;
import morphology.fastMorphology.DilateHexagon;
import morphology.fastMorphology.DilateOctagon;
import morphology.fastMorphology.DilateSegment135;
import morphology.fastMorphology.DilateSegment45;
import morphology.fastMorphology.DilateSegmentX;
import morphology.fastMorphology.DilateSegmentY;
import morphology.fastMorphology.DilateSegmentZ;
import morphology.fastMorphology.DilateSquare;
import morphology.fastMorphology.FastMorphology;

// FastMorphology data type codes: -1 int, -2 byte, -3 ushort, -4 float, -5 double
public class Dilate implements MorphoFilter
{

    /**
     * Current 2D element, used by the image and array paths and checked first by the
     * BorderEffectSize methods. It stays null until set, and image filtering throws
     * IllegalStateException while it is null.
     */
    private StructuringElement              SE = null;
    /**
     * Current 3D element, used by Filter(DV, DV, int). It is also overwritten by every 3D Filter
     * call that receives an explicit element.
     */
    private StructuringElement3D            SE3 = null;
    /**
     * The helpers are created once per Dilate and reused by every call. Each dispatch below
     * selects exactly one of them, and Kill calls Kill on all ten.
     */
    private final DilateDiamond             dildiamond = new DilateDiamond();
    private final DilateOctagon             diloctogon = new DilateOctagon();
    private final DilateHexagon             dilhexagon = new DilateHexagon();
    private final DilateSegment135          dilseg135 = new DilateSegment135();
    private final DilateSegment45           dilseg45 = new DilateSegment45();
    private final DilateSegmentX            dilsegx = new DilateSegmentX();
    private final DilateSegmentY            dilsegy = new DilateSegmentY();
    private final DilateSegmentZ            dilsegz = new DilateSegmentZ();
    private final DilateSquare              dilsquare = new DilateSquare();
    private final DilateGeneric             dilgen = new DilateGeneric();

    /**
     * Leaves both elements null, so an element must be supplied through a setter, Parameters or an
     * element-taking overload before filtering.
     */
    public Dilate()
    {
    }

    public Dilate(StructuringElement se)
    {
        setStructuringElement(se);
    }

    @Override
    public synchronized void Kill()
    {
        SE = null;
        SE3 = null;
        dildiamond.Kill();
        diloctogon.Kill();
        dilhexagon.Kill();
        dilseg135.Kill();
        dilseg45.Kill();
        dilsegx.Kill();
        dilsegy.Kill();
        dilsegz.Kill();
        dilsquare.Kill();
        dilgen.Kill();
    }
    
//-------------------------------- 2D --------------------------------------
    
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
    {
        // The element is stored in SE rather than passed along, so it remains in effect for later
        // calls that omit it.
        setStructuringElement(se);
        return Filter(source,nbCPU);
    }
    
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
    {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }
    
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU)
    {
        // The result image is built by ImageNew.Same from the source, so it passes the dimension
        // and type check in the overload it delegates to.
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
    {
        // Checks run in a fixed order: CPU count, then element, then image compatibility, so a bad
        // nbCPU is reported even when no element is set.
        if (nbCPU<1) throw new IllegalArgumentException("nbCPU < 1.");
        if (SE==null) throw new IllegalStateException("Any structuring element defined.");
        if (!ImageTools.areDimensionsAndTypeEqual(source, result)) throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");

        // Iterable elements are handled entirely inside this branch; only non-iterable elements
        // reach the generic path further down.
        if (SE.isIterable())
        {
            switch (SE.getType())
            {
                // Square, diamond and octagon helpers take whole BufferedImages and the order, and
                // do their own image-type handling.
                case StructuringElement.SQUARE: dilsquare.Filter(source,SE.getOrder(), result, nbCPU); return;
                case StructuringElement.DIAMOND: dildiamond.Filter(source,SE.getOrder(), result, nbCPU); return;
                case StructuringElement.OCTAGON: diloctogon.Filter(source,SE.getOrder(), result, nbCPU); return;
                default:
                    FastMorphology fm = null;
                    // Only these five iterable types share the FastMorphology interface; square,
                    // diamond and octagon have their own Filter signatures and are dispatched
                    // above, so the codes in the two switches must stay disjoint.
                    switch(SE.getType())
                    {
                        case StructuringElement.HEXAGON: fm = dilhexagon; break;
                        case StructuringElement.HORIZONTAL: fm = dilsegx; break;
                        case StructuringElement.VERTICAL: fm = dilsegy; break;
                        case StructuringElement.DIAGONAL45: fm = dilseg45; break;
                        case StructuringElement.DIAGONAL135: fm = dilseg135; break;
                        default: throw new IllegalArgumentException("Iterable structuring element unknown! This error must not occured!");
                    }
                    // From here the chosen helper receives raw sample arrays plus the
                    // FastMorphology type code, so each image type needs its own array access.
                    switch(source.getType())
                    {
                        // Three- and four-byte images keep all bands interleaved in one byte
                        // array; the raster's band count (3 for BGR, 4 for ABGR) is passed so the
                        // helper knows how many samples make up one pixel.
                        case BufferedImage.TYPE_3BYTE_BGR:
                        case BufferedImage.TYPE_4BYTE_ABGR:
                            fm.FilterInterlaced(((DataBufferByte) source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_BYTE, SE.getOrder(), ((DataBufferByte) result.getRaster().getDataBuffer()).getData(), nbCPU);
                            break;
                        // Single-band images are passed as a one-element Object[] holding the
                        // primitive array, with depth 1. The slots and locals are nulled after the
                        // call.
                        case BufferedImage.TYPE_USHORT_GRAY:
                            Object[] srcsb = {((DataBufferUShort) source.getRaster().getDataBuffer()).getData()};
                            Object[] ressb = {((DataBufferUShort) result.getRaster().getDataBuffer()).getData()};
                            fm.Filter(srcsb, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_SHORT, SE.getOrder(), ressb, nbCPU);
                            ressb[0] = null; srcsb[0] = null;
                            ressb = null; srcsb = null;
                            break;
                        case BufferedImage.TYPE_BYTE_GRAY:
                            Object[] srcbb = {((DataBufferByte) source.getRaster().getDataBuffer()).getData()};
                            Object[] resbb = {((DataBufferByte) result.getRaster().getDataBuffer()).getData()};
                            fm.Filter(srcbb, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_BYTE, SE.getOrder(), resbb, nbCPU);
                            resbb[0] = null; srcbb[0] = null;
                            resbb = null; srcbb = null;
                            break;
                        // Custom images are dispatched on the DataBuffer's element type; only int,
                        // float and double buffers are handled, so custom byte or ushort rasters
                        // throw.
                        case BufferedImage.TYPE_CUSTOM:
                            switch(source.getRaster().getDataBuffer().getDataType())
                            {
                                case DataBuffer.TYPE_INT:
                                    fm.FilterInterlaced(((DataBufferInt) source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_INT, SE.getOrder(), ((DataBufferInt) result.getRaster().getDataBuffer()).getData(), nbCPU);
                                    return;
                                case DataBuffer.TYPE_FLOAT:
                                    fm.FilterInterlaced(((DataBufferFloat) source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, SE.getOrder(), ((DataBufferFloat) result.getRaster().getDataBuffer()).getData(), nbCPU);
                                    return;
                                case DataBuffer.TYPE_DOUBLE:
                                    fm.FilterInterlaced(((DataBufferDouble) source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, SE.getOrder(), ((DataBufferDouble) result.getRaster().getDataBuffer()).getData(), nbCPU);
                                    return;
                                default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                            }
                        // Each inner TYPE_CUSTOM case returns or throws, so this default is
                        // reached only by image types not listed above.
                        default: throw new IllegalArgumentException("Image type not supported (yet).");
                    }
                    // This return keeps iterable elements from also running the generic path after
                    // the helper has already written the result.
                    return;
            }
        }
        
        // Must run before getBackward, getSE and getForward are read, because the offsets depend
        // on the image. It receives the width and the samples per pixel, which together fix the
        // row stride of an interleaved buffer, e.g. 100 pixels × 3 bands = 300 samples per row.
        SE.PreComputePositions(source.getWidth(), source.getRaster().getNumBands());
        switch(source.getType())
        {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                // The generic helper receives the three precomputed tables and the element's x and
                // y sizes; the z size is passed as 0 for images.
                dilgen.FilterInterlaced(((DataBufferByte) source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_BYTE, SE.getBackward(),SE.getSE(),SE.getForward(), SE.getSizeX(), SE.getSizeY(), 0, ((DataBufferByte) result.getRaster().getDataBuffer()).getData(), nbCPU);
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                Object[] srcsb = {((DataBufferUShort) source.getRaster().getDataBuffer()).getData()};
                Object[] ressb = {((DataBufferUShort) result.getRaster().getDataBuffer()).getData()};
                dilgen.Filter(srcsb, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_SHORT, SE.getBackward(),SE.getSE(),SE.getForward(), SE.getSizeX(), SE.getSizeY(), 0, ressb, nbCPU);
                ressb[0] = null; srcsb[0] = null;
                ressb = null; srcsb = null;
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                Object[] srcbb = {((DataBufferByte) source.getRaster().getDataBuffer()).getData()};
                Object[] resbb = {((DataBufferByte) result.getRaster().getDataBuffer()).getData()};
                dilgen.Filter(srcbb, source.getWidth(), source.getHeight(), 1, FastMorphology.TYPE_BYTE, SE.getBackward(),SE.getSE(),SE.getForward(), SE.getSizeX(), SE.getSizeY(), 0, resbb, nbCPU);
                resbb[0] = null; srcbb[0] = null;
                resbb = null; srcbb = null;
                break;
            // Same TYPE_CUSTOM split as in the iterable branch: int, float and double buffers
            // return directly, and any other buffer type throws.
            case BufferedImage.TYPE_CUSTOM:
                switch(source.getRaster().getDataBuffer().getDataType())
                {
                    case DataBuffer.TYPE_INT:
                        dilgen.FilterInterlaced(((DataBufferInt) source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_INT, SE.getBackward(),SE.getSE(),SE.getForward(), SE.getSizeX(), SE.getSizeY(), 0, ((DataBufferInt) result.getRaster().getDataBuffer()).getData(), nbCPU);
                        return;
                    case DataBuffer.TYPE_FLOAT:
                        dilgen.FilterInterlaced(((DataBufferFloat) source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_FLOAT, SE.getBackward(),SE.getSE(),SE.getForward(), SE.getSizeX(), SE.getSizeY(), 0, ((DataBufferFloat) result.getRaster().getDataBuffer()).getData(), nbCPU);
                        return;
                    case DataBuffer.TYPE_DOUBLE:
                        dilgen.FilterInterlaced(((DataBufferDouble) source.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), FastMorphology.TYPE_DOUBLE, SE.getBackward(),SE.getSE(),SE.getForward(), SE.getSizeX(), SE.getSizeY(), 0, ((DataBufferDouble) result.getRaster().getDataBuffer()).getData(), nbCPU);
                        return;
                    default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
            default: throw new IllegalArgumentException("Image type not supported (yet).");
        }
    }
 
    @Override
    public StructuringElement getStructuringElement()
    {
        // Returns the stored reference itself, so changes to it affect later filtering.
        return SE;
    }

    @Override
    public void setStructuringElement(StructuringElement se)
    {
        // Stores the reference without copying or validating it; null is accepted and makes later
        // image filtering throw.
        SE=se;
    }

//---------------------------- 3D ------------------------------------------
   
    public DV Filter(DV source, int nbCPU)
    {
        // The result volume comes from DvNew.Same, so it matches the source for the compatibility
        // check.
        DV result = DvNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU)
    {
        // Fails when no 3D element is stored. The 2D element is not considered as a substitute.
        if (SE3==null) throw new IllegalStateException("Any 3D structuring element defined.");
        Filter(source, SE3, result, nbCPU);
    }
    
    public DV Filter(DV source, StructuringElement3D se, int nbCPU)
    {
        DV result = DvNew.Same(source);
        Filter(source, se, result, nbCPU);
        return result;
    }
  
    // DV types: -32 float, 8 byte, 16 short, 32 int, 64 double
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
    {
        // The element is stored before any validation, so a call that then throws still leaves se
        // as the current 3D element. A null se is stored and then fails at se.isIterable.
        SE3 = se;
        if (nbCPU<1) throw new IllegalArgumentException("nbCPU < 1.");
        if (!DvTools.areDimensionsAndTypeEqual(source, result)) throw new IllegalArgumentException("DV source and result must have identic dimensions and types.");

        // The cube is handled by the square helper's DV overload. The three axis segments go
        // through the shared FastMorphology interface.
        if (se.isIterable())
        {
            switch (se.getType())
            {
                case StructuringElement3D.CUBE: dilsquare.Filter(source,se.getOrder(), result, nbCPU); return;
                default:
                    FastMorphology fm = null;
                    switch(se.getType())
                    {
                        case StructuringElement3D.SEGMENTX: fm = dilsegx; break;
                        case StructuringElement3D.SEGMENTY: fm = dilsegy; break;
                        case StructuringElement3D.SEGMENTZ: fm = dilsegz; break;
                        default: throw new IllegalArgumentException("Iterable structuring element unknown! This error must not occured!");
                    }
                    // The whole DV data buffer is passed together with the three volume sizes. A
                    // DV type not listed matches no case and leaves result unchanged.
                    switch(source.Type)
                    {
                        case DV.TYPE_BYTE_GRAY:
                            // SE3 is the same object as se here because of the assignment at the
                            // top of the method.
                            fm.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ, FastMorphology.TYPE_BYTE, SE3.getOrder(), result.getDataBuffer(), nbCPU);
                            break;
                        case DV.TYPE_SHORT_GRAY:
                            fm.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ, FastMorphology.TYPE_SHORT, SE3.getOrder(), result.getDataBuffer(), nbCPU);
                            break;
                        case DV.TYPE_INT_GRAY:
                            fm.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ, FastMorphology.TYPE_INT, SE3.getOrder(), result.getDataBuffer(), nbCPU);
                            break;
                        case DV.TYPE_FLOAT_GRAY:
                            fm.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ, FastMorphology.TYPE_FLOAT, SE3.getOrder(), result.getDataBuffer(), nbCPU);
                            break;
                        case DV.TYPE_DOUBLE_GRAY:
                            fm.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ, FastMorphology.TYPE_DOUBLE, SE3.getOrder(), result.getDataBuffer(), nbCPU);
                            break;
                    }
                    return;
            }
        }
        
        // Offsets in a flat volume depend on both the row length and the plane size. For example,
        // in a 64×64 plane one step in z spans 4096 elements, so both SizeX and SizeY are needed.
        se.PreComputePositions(source.SizeX, source.SizeY);
        switch(source.Type)
        {
            case DV.TYPE_BYTE_GRAY:
                // The generic helper receives the offset tables and all three element sizes,
                // unlike the 2D path, which passes 0 for z.
                dilgen.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ, FastMorphology.TYPE_BYTE, SE3.getBackward(),SE3.getSE(),SE3.getForward(), SE3.getSizeX(), SE3.getSizeY(), SE3.getSizeZ(), result.getDataBuffer(), nbCPU);
                break;
            case DV.TYPE_SHORT_GRAY:
                dilgen.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ, FastMorphology.TYPE_SHORT, SE3.getBackward(),SE3.getSE(),SE3.getForward(), SE3.getSizeX(), SE3.getSizeY(), SE3.getSizeZ(), result.getDataBuffer(), nbCPU);
                break;
            case DV.TYPE_INT_GRAY:
                dilgen.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ, FastMorphology.TYPE_INT, SE3.getBackward(),SE3.getSE(),SE3.getForward(), SE3.getSizeX(), SE3.getSizeY(), SE3.getSizeZ(), result.getDataBuffer(), nbCPU);
                break;
            case DV.TYPE_FLOAT_GRAY:
                dilgen.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ, FastMorphology.TYPE_FLOAT, SE3.getBackward(),SE3.getSE(),SE3.getForward(), SE3.getSizeX(), SE3.getSizeY(), SE3.getSizeZ(), result.getDataBuffer(), nbCPU);
                break;
            case DV.TYPE_DOUBLE_GRAY:
                dilgen.Filter(source.getDataBuffer(), source.SizeX, source.SizeY, source.SizeZ, FastMorphology.TYPE_DOUBLE, SE3.getBackward(),SE3.getSE(),SE3.getForward(), SE3.getSizeX(), SE3.getSizeY(), SE3.getSizeZ(), result.getDataBuffer(), nbCPU);
                break;
        }
    }

    public StructuringElement3D getStructuringElement3D()
    {
        // Returns the stored 3D element, possibly null.
        return SE3;
    }
  
    public void setStructuringElement3D(StructuringElement3D se)
    {
        // Stores the reference unchanged; the 2D element is left as it is.
        SE3=se;
    }

//---------------------------- 1D --------------------------------------------
    
    public byte[] Filter(byte[] source, StructuringElement SE, int nbCPU)
    {
        // Stores SE as the field value, then filters with it through the overloads below.
        setStructuringElement(SE);
        return Filter(source, nbCPU);
    }
    
    public byte[] Filter(byte[] source, int nbCPU)
    {
        // ArrayNew.Same supplies a result array of the same length, which the length check
        // requires.
        byte[] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }
    
    public void Filter(byte[] source, byte[] result, int nbCPU)
    {
        // Uses whatever 2D element is currently stored, so it throws if none was set.
        Filter(source, SE, result, nbCPU);
    }

    /**
     * A 1D array is filtered as a width-by-1-by-1 image with the horizontal segment helper. Only
     * the element's order is read, so its shape type is not used here.
     */
    public void Filter(byte[] source, StructuringElement SE, byte[] result, int nbCPU)
    {
        if (nbCPU<1) throw new IllegalArgumentException("nbCPU < 1.");
        // Unlike the image path, a missing element is reported here as IllegalArgumentException.
        if (SE==null) throw new IllegalArgumentException("Any structuring element defined.");
        if (source.length!=result.length) throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
        // The SE parameter shadows the field, so this call copies the argument into the field.
        setStructuringElement(SE);
        Object[] objsrc = {source};
        Object[] objres = {result};
        dilsegx.Filter(objsrc, source.length, 1, 1, FastMorphology.TYPE_BYTE, SE.getOrder(), objres, nbCPU);
        objres[0] = null; objsrc[0] = null;
        objres = null; objsrc = null;
    }
    
    public short[] Filter(short[] source, StructuringElement SE, int nbCPU)
    {
        setStructuringElement(SE);
        return Filter(source, nbCPU);
    }
    
    public short[] Filter(short[] source, int nbCPU)
    {
        short[] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }
    
    public void Filter(short[] source, short[] result, int nbCPU)
    {
        // No parameter is named SE in this overload, so this call writes the field back into
        // itself before delegating.
        setStructuringElement(SE);
        Filter(source, SE, result, nbCPU);
    }

    public void Filter(short[] source, StructuringElement SE, short[] result, int nbCPU)
    {
        // A null element or a length mismatch is rejected before the arrays are wrapped for the
        // helper.
        if (SE==null) throw new IllegalArgumentException("Any structuring element defined.");
        if (source.length!=result.length) throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
        setStructuringElement(SE);
        Object[] objsrc = {source};
        Object[] objres = {result};
        // Same segment-helper call as the byte version, with the short type code.
        dilsegx.Filter(objsrc, source.length, 1, 1, FastMorphology.TYPE_SHORT, SE.getOrder(), objres, nbCPU);
        objres[0] = null; objsrc[0] = null;
        objres = null; objsrc = null;
    }
    
    public int[] Filter(int[] source, StructuringElement SE, int nbCPU)
    {
        setStructuringElement(SE);
        return Filter(source, nbCPU);
    }
    
    public int[] Filter(int[] source, int nbCPU)
    {
        int[] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }
    
    public void Filter(int[] source, int[] result, int nbCPU)
    {
        // As in the short overload, SE here is the field, so the stored element is unchanged.
        setStructuringElement(SE);
        Filter(source, SE, result, nbCPU);
    }

    public void Filter(int[] source, StructuringElement SE, int[] result, int nbCPU)
    {
        // This overload reads SE.getOrder from its argument but never stores that element in the
        // field.
        if (SE==null) throw new IllegalArgumentException("Any structuring element defined.");
        if (source.length!=result.length) throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
        Object[] objsrc = {source};
        Object[] objres = {result};
        // The int array is passed with the INT type code and treated as a width-by-1-by-1 image.
        dilsegx.Filter(objsrc, source.length, 1, 1, FastMorphology.TYPE_INT, SE.getOrder(), objres, nbCPU);
        objres[0] = null; objsrc[0] = null;
        objres = null; objsrc = null;
    }
    
    public double[] Filter(double[] source, StructuringElement SE, int nbCPU)
    {
        setStructuringElement(SE);
        return Filter(source, nbCPU);
    }
    
    public double[] Filter(double[] source, int nbCPU)
    {
        double[] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }
    
    public void Filter(double[] source, double[] result, int nbCPU)
    {
        // Delegates with the stored field, so a null element surfaces as IllegalArgumentException
        // from the next overload.
        Filter(source, SE, result, nbCPU);
    }

    public void Filter(double[] source, StructuringElement SE, double[] result, int nbCPU)
    {
        if (SE==null) throw new IllegalArgumentException("Any structuring element defined.");
        if (source.length!=result.length) throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
        // Stores the argument as the current 2D element before filtering.
        setStructuringElement(SE);
        Object[] objsrc = {source};
        Object[] objres = {result};
        // The double array is passed with the DOUBLE type code to the same horizontal segment
        // helper.
        dilsegx.Filter(objsrc, source.length, 1, 1, FastMorphology.TYPE_DOUBLE, SE.getOrder(), objres, nbCPU);
        objres[0] = null; objsrc[0] = null;
        objres = null; objsrc = null;
    }
    
    public float[] Filter(float[] source, StructuringElement SE, int nbCPU)
    {
        setStructuringElement(SE);
        return Filter(source, nbCPU);
    }
    
    public float[] Filter(float[] source, int nbCPU)
    {
        float[] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }
    
    public void Filter(float[] source, float[] result, int nbCPU)
    {
        // Delegates with the stored 2D element, like the double and byte versions.
        Filter(source, SE, result, nbCPU);
    }

    public void Filter(float[] source, StructuringElement SE, float[] result, int nbCPU)
    {
        if (SE==null) throw new IllegalArgumentException("Any structuring element defined.");
        if (source.length!=result.length) throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
        setStructuringElement(SE);
        Object[] objsrc = {source};
        Object[] objres = {result};
        // The float array uses the FLOAT type code. The wrappers are cleared after the call, as in
        // the other array overloads.
        dilsegx.Filter(objsrc, source.length, 1, 1, FastMorphology.TYPE_FLOAT, SE.getOrder(), objres, nbCPU);
        objres[0] = null; objsrc[0] = null;
        objres = null; objsrc = null;
    }
    
//----------------------------------------------------------------------
    
    @Override
    public void Parameters(Object... parameters)
    {
        // Accepts exactly one value and routes it by runtime type to the 2D or 3D setter. Any
        // other object throws, and the element that is not targeted is left unchanged.
        if (parameters.length!=1) throw new IllegalArgumentException("Exactly 1 parameter required.");
        if (parameters[0] instanceof StructuringElement)
        {
            setStructuringElement((StructuringElement) parameters[0]);
        } else if (parameters[0] instanceof StructuringElement3D)
        {
            setStructuringElement3D((StructuringElement3D) parameters[0]);
        } else throw new IllegalArgumentException("The parameter is not a structuring element.");
    }
    
    @Override
    public List<Object> Parameters()
    {
        // Only the 2D element is reported, and it may be null. A 3D element set through Parameters
        // does not appear in the returned list.
        List<Object> params = new ArrayList<>(1);
        params.add(SE);
        return params;
    }

    @Override
    public int BorderEffectSizeX()
    {
        // The border is half the element size, rounded down by the shift: size 7 gives 3 and size
        // 8 gives 4. When both elements are set, the 2D one takes precedence.
        if (SE!=null) return SE.getSizeX() >> 1;
        if (SE3!=null) return SE3.getSizeX() >> 1;
        throw new IllegalStateException("Any structuring element defined.");
    }

    @Override
    public int BorderEffectSizeY()
    {
        // Same half-size rule along y, again preferring the 2D element.
        if (SE!=null) return SE.getSizeY() >> 1;
        if (SE3!=null) return SE3.getSizeY() >> 1;
        throw new IllegalStateException("Any structuring element defined.");
    }

    @Override
    public int BorderEffectSizeZ()
    {
        // A 2D element never extends along z, so it reports no z border even if a 3D element is
        // also stored.
        if (SE!=null) return 0;
        if (SE3!=null) return SE3.getSizeZ() >> 1;
        throw new IllegalStateException("Any structuring element defined.");
    }
    
    @Override
    public MorphoFilter Clone()
    {
        // The copy gets fresh helper instances and its own clones of whichever elements are set,
        // so filtering with it does not touch this instance's elements.
        Dilate dilate = new Dilate();
        if (SE!=null) dilate.setStructuringElement(SE.Clone());
        if (SE3!=null) dilate.setStructuringElement3D(SE3.Clone());
        return dilate;
    }
    
}
