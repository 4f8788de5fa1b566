/*
 * Computes a morphological Laplacian of a gray or byte-based color image. The source is dilated
 * and eroded with one shared structuring element. For each sample, dilation plus erosion minus
 * twice the original goes into an int buffer, which is then optionally corrected and written into
 * the result image. Every BufferedImage entry point ends in the five-argument Filter, which also
 * stores the structuring element for later calls. The int buffer and two scratch images persist
 * between calls and are read back by getRes and getResult, so calls on one instance share them.
 * The DV variants, border-size queries and Clone only throw.
 */
package morphology.gradients;

import arrays.ArrayConverter;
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
import processing.filters.gradients.SignalGradient;

/**
 * Morphological Laplacian :
 * = [Dilation + Erosion - 2*Original].
 * Attention, this gradient is not an operator like
 * R:E^g -> R^g.
 *
 */
public class Laplacian implements SignalGradient, MorphoFilter
{
// Operators
private final Erode erode = new Erode();
/**
 * The erosion and the dilation always get the same structuring element through
 * setStructuringElement, so both neighbourhoods match.
 */
private final Dilate dilate = new Dilate();
/**
 * Kept only so Parameters() can report it. getStructuringElement reads the dilation's copy
 * instead.
 */
private StructuringElement se = null;
/**
 * Used only by the DYNAMIC_EXPANSION branch to map out-of-range sums back into 0..MAX.
 */
private final DynamicExpansion de = new DynamicExpansion();

// Parameters
// 0: no correction, 1: expand dynamics, 2: absolute value then expand dynamics
private int HowCorrect = ABS_AND_DYNAMIC_EXPANSION;

// Internal
private int width, height, size;
/**
 * Holds the signed per-sample sums. For bytes each sum lies in -510..510, and for shorts in
 * -131070..131070.
 */
private int[] res = null;
/**
 * Scratch outputs of erosion and dilation, created with the same size and type as the source.
 */
private BufferedImage resero, resdil;
private final ArrayFeatures AF = new ArrayFeatures();

/**
 * Apply a Laplacian based on a dilation and an erosion.
 *
 */
public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
    {setStructuringElement(se); return Filter(source, nbCPU);}

/**
 * Apply a Laplacian based on a dilation and an erosion.
 *
 */
public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
    {setStructuringElement(se); Filter(source, result, nbCPU);}

    /**
     * Allocates a result matching the source, then uses the stored structuring element and
     * correction mode.
     */
    @Override
public BufferedImage Filter(BufferedImage source, int nbCPU)
    {final BufferedImage result = ImageNew.Same(source);Filter(source, result, nbCPU);return result;}

    /**
     * Uses the stored structuring element and correction mode, so setStructuringElement or
     * Parameters must have run first.
     */
    @Override
public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
    {Filter(source, result, se, HowCorrect, nbCPU);}

/*
 * Designed for BufferedImages.
 */
public void Filter(BufferedImage Original, BufferedImage Result,
        StructuringElement se, int HowCorrect, int nbCPU)
    {
    if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
        throw new IllegalArgumentException("Images have different dimensions or type.");

    width = Original.getWidth();
    height = Original.getHeight();
    // This counts samples in the data buffer, not pixels. A 3-channel byte image of 10x10 gives
    // 300.
    size = Original.getRaster().getDataBuffer().getSize();
    // The scratch buffers are reused across calls and are only reallocated when the sample count
    // or the image type changes.
    if (res==null || res.length!=size || resero.getType()!=Original.getType())
        {
        // res==null is tested first, so resero is only read once it exists. Both scratch images
        // are rebuilt together because they always share the source type.
        res = null;
        res = new int[size];
        resdil = null;
        resero = null;
        resero = ImageNew.Same(Original);
        resdil = ImageNew.Same(Original);
        }
    // This also overwrites the stored structuring element, so the argument given here becomes the
    // one later short-form calls use.
    setStructuringElement(se);
    // Both operators read the untouched original and write to separate scratch images, which the
    // sum loop below reads.
    dilate.Filter(Original, resdil, nbCPU);
    erode.Filter(Original, resero, nbCPU);
    int MAX;
    byte[] bytebufferin=null, bytebufferero=null, bytebufferdil=null;
    short[] shortbufferin=null, shortbufferero=null, shortbufferdil=null;
    switch (Original.getType())
        {
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR:
            {
            // Sum
            MAX = 255;
            // Each array is indexed per byte, so for TYPE_3BYTE_BGR and TYPE_4BYTE_ABGR every
            // sample of every pixel is read.
            bytebufferin = ((DataBufferByte)(Original.getRaster().getDataBuffer())).getData();
            bytebufferero = ((DataBufferByte)(resero.getRaster().getDataBuffer())).getData();
            bytebufferdil = ((DataBufferByte)(resdil.getRaster().getDataBuffer())).getData();
            // Masking with 0xFF reads each byte as unsigned. For example, dilation 200, erosion
            // 100 and original 120 give 200+100-240=60, while dilation 130, erosion 50 and
            // original 120 give -60.
            for (int x=0; x<size; x++)
                res[x] = (bytebufferdil[x]&0xFF) + (bytebufferero[x]&0xFF) - 2*(bytebufferin[x]&0xFF);
            bytebufferdil = null;
            bytebufferero = null;
            bytebufferin = null;
            break;
            }
        case BufferedImage.TYPE_USHORT_GRAY:
            {
            // Sum
            MAX = 65535;
            shortbufferin = ((DataBufferUShort)(Original.getRaster().getDataBuffer())).getData();
            shortbufferero = ((DataBufferUShort)(resero.getRaster().getDataBuffer())).getData();
            shortbufferdil = ((DataBufferUShort)(resdil.getRaster().getDataBuffer())).getData();
            for (int x=0; x<size; x++)
                res[x] = (shortbufferdil[x]&0xFFFF) + (shortbufferero[x]&0xFFFF) - 2*(shortbufferin[x]&0xFFFF);
            shortbufferdil = null;
            shortbufferero = null;
            shortbufferin = null;
            break;
            }
        default : throw new IllegalArgumentException("Default: image type not supported.");
        }

    int x, min, max;
    switch (HowCorrect)
        {
        // No correction
        case NONE:
            break;
        // Take the absolute value then expand dynamics
        case ABS_AND_DYNAMIC_EXPANSION:
            // There is no break, so after taking absolute values control falls into
            // DYNAMIC_EXPANSION. The -60 from the example becomes 60 before the range check.
            for (x=0; x<size; x++) res[x] = java.lang.Math.abs(res[x]);
        // Expand dynamics
        case DYNAMIC_EXPANSION:
            min = AF.Minimum(res);
            max = AF.Maximum(res);
            // If at least one modification has to be done.
            if (min<0 || MAX<max) de.Filter(res, res, min, max, 0, MAX);
            break;
        default : throw new IllegalArgumentException("HowCorrect value unknown.");
        }
    switch (Original.getType())
        {
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR:
            // The cast to byte keeps only the low 8 bits, so only values in 0..255 come through
            // unchanged.
            byte[] bytebufferout = ((DataBufferByte)(Result.getRaster().getDataBuffer())).getData();
            // This loop runs over the output buffer length, which equals size, the length of res.
            for (x=0; x<bytebufferout.length; x++)
                bytebufferout[x] = (byte)res[x];
            bytebufferout = null;
            break;
        case BufferedImage.TYPE_USHORT_GRAY :
            // The cast to short keeps the low 16 bits, and 0..65535 reads back unchanged through
            // the unsigned buffer.
            short[] shortbufferout = ((DataBufferUShort)(Result.getRaster().getDataBuffer())).getData();
            for (x=0; x<shortbufferout.length; x++)
                shortbufferout[x] = (short)res[x];
            shortbufferout = null;
            break;
        default : throw new IllegalArgumentException("Default: image type not supported.");
        }
    }

    /**
     * Volume input is not handled. Every DV overload throws an Error.
     */
    public DV Filter(DV source, int nbCPU)
        {throw new Error("Empty method, not implemented (yet)");}

    @Override
    public void Filter(DV source, DV result, int nbCPU)
    {throw new Error("Empty method, not implemented (yet)");}

    public DV Filter(DV source, StructuringElement3D se, int nbCPU)
    {throw new Error("Empty method, not implemented (yet)");}

    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
        {throw new Error("Empty method, not implemented (yet)");}

public StructuringElement3D getStructuringElement3D(){return null;}

public void setStructuringElement3D(StructuringElement3D se){}

    @Override
public StructuringElement getStructuringElement(){return dilate.getStructuringElement();}
    @Override
public void setStructuringElement(StructuringElement se)
    {
    this.se = se;
    dilate.setStructuringElement(se);
    erode.setStructuringElement(se);
    }

public int[] getRes(){return res;}

/**
 * Reshapes the last result using the last image's width and height.
 */
public int[][] getResult(){return ArrayConverter.to2D(res, width, height);}

public void HowCorrect(int howcorrect){}

public int HowCorrect(){return -1;}

    @Override
public void Parameters(Object... parameters)
    {
    if (parameters.length!=2) throw new IllegalArgumentException("Two parameters required.");
    setStructuringElement((StructuringElement)parameters[0]);
    HowCorrect = (Integer)parameters[1];
    }

    @Override
public List<Object> Parameters()
    {
    final List<Object> list = new ArrayList<Object>(2);
    // Returns the structuring element and correction mode in the same order that
    // Parameters(Object...) accepts them.
    list.add(se);
    list.add(HowCorrect);
    return list;
    }

    /**
     * None of the three border-size queries returns a value. Each one throws
     * IllegalStateException.
     */
    @Override
public int BorderEffectSizeX()
    {throw new IllegalStateException("Method not implemented (yet).");}
    @Override
public int BorderEffectSizeY()
    {throw new IllegalStateException("Method not implemented (yet).");}
    @Override
public int BorderEffectSizeZ()
    {throw new IllegalStateException("Method not implemented (yet).");}

    @Override
public MorphoFilter Clone()
    {throw new UnsupportedOperationException("Not supported (yet).");}
}
