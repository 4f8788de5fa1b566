/*
 * Copies an image or a DV unchanged into a result of the same kind, so it acts as a pass-through
 * SignalFilter. Each one-argument Filter builds its result with ImageNew.Same or DvNew.Same and
 * hands it to the two-argument overload. That overload picks the buffer class from the source's
 * data type and copies with System.arraycopy. The three border sizes are plain public fields that
 * the BorderEffectSize methods return and Clone carries over, and the filter takes no parameters.
 */
package processing.filters;

import dv.DV;
import dv.DvNew;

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

/**
 * Implements a simple test filter: copy the input image to the output.
 */
public class SignalFilterTest implements SignalFilter {

    /**
     * Returned unchanged by BorderEffectSizeX; the copy never reads these three fields, so they
     * only matter to callers that ask for border sizes.
     */
    public int BorderEffectX = 11;
    public int BorderEffectY = 13;
    public int BorderEffectZ = 17;


    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {

        BufferedImage result = ImageNew.Same(source, nbCPU);
        // The result must use the source's buffer class and hold at least as many elements,
        // because the overload below casts both buffers to the source's class and copies the same
        // length into each.
        Filter(source, result, nbCPU);
        return result;

    }

    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {

        // Counts every data element of every pixel; a 10x4 image with three samples per pixel
        // copies 120 elements.
        int length = source.getWidth()*source.getHeight()*source.getRaster().getNumDataElements();
        // The result buffer is cast to the source's buffer class, so a result with another data
        // type fails with ClassCastException, and a shorter result makes System.arraycopy throw.
        switch (source.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_BYTE:
                System.arraycopy( ((DataBufferByte) source.getRaster().getDataBuffer()).getData(), 0, ((DataBufferByte) result.getRaster().getDataBuffer()).getData(), 0, length);
                break;
            case DataBuffer.TYPE_USHORT:
                System.arraycopy( ((DataBufferUShort) source.getRaster().getDataBuffer()).getData(), 0, ((DataBufferUShort) result.getRaster().getDataBuffer()).getData(), 0, length);
                break;
            case DataBuffer.TYPE_INT:
                System.arraycopy( ((DataBufferInt) source.getRaster().getDataBuffer()).getData(), 0, ((DataBufferInt) result.getRaster().getDataBuffer()).getData(), 0, length);
                break;
            case DataBuffer.TYPE_FLOAT:
                System.arraycopy( ((DataBufferFloat) source.getRaster().getDataBuffer()).getData(), 0, ((DataBufferFloat) result.getRaster().getDataBuffer()).getData(), 0, length);
                break;
            case DataBuffer.TYPE_DOUBLE:
                System.arraycopy( ((DataBufferDouble) source.getRaster().getDataBuffer()).getData(), 0, ((DataBufferDouble) result.getRaster().getDataBuffer()).getData(), 0, length);
                break;
            // DataBuffer.TYPE_SHORT and TYPE_UNDEFINED are not listed above, so they end here.
            default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
        }

    }


    public DV Filter(DV source, int nbCPU) {

        DV result = DvNew.Same(source, nbCPU);
        Filter(source, result, nbCPU);
        return result;

    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {

        // Copies channel by channel, source.Length elements each: a DV with 3 channels and Length
        // 100 moves 300 values in three calls. The result needs at least that many channels and
        // elements per channel.
        switch (source.Type) {
            case DV.TYPE_FLOAT_GRAY:
                for (int c=0; c<source.Channel; c++) {System.arraycopy(source.getDataBufferFloat(c), 0, result.getDataBufferFloat(c), 0, source.Length);}
                break;
            case DV.TYPE_BYTE_GRAY:
                for (int c=0; c<source.Channel; c++) {System.arraycopy(source.getDataBufferByte(c), 0, result.getDataBufferByte(c), 0, source.Length);}
                break;
            case DV.TYPE_SHORT_GRAY:
                for (int c=0; c<source.Channel; c++) {System.arraycopy(source.getDataBufferShort(c), 0, result.getDataBufferShort(c), 0, source.Length);}
                break;
            case DV.TYPE_INT_GRAY:
                for (int c=0; c<source.Channel; c++) {System.arraycopy(source.getDataBufferInt(c), 0, result.getDataBufferInt(c), 0, source.Length);}
                break;
            case DV.TYPE_DOUBLE_GRAY:
                for (int c=0; c<source.Channel; c++) {System.arraycopy(source.getDataBufferDouble(c), 0, result.getDataBufferDouble(c), 0, source.Length);}
                break;
            default: throw new IllegalArgumentException("DV type not supported (yet).");
        }

    }


    @Override
    public int BorderEffectSizeX() {return BorderEffectX;}

    @Override
    public int BorderEffectSizeY() {return BorderEffectY;}

    @Override
    public int BorderEffectSizeZ() {return BorderEffectZ;}


    /**
     * Accepts and ignores any arguments, since the copy has nothing to configure.
     */
    @Override
    public void Parameters(Object... parameters) {}

    @Override
    public List<Object> Parameters() {
        // A new empty list on each call, matching the lack of parameters.
        return new ArrayList<Object>(1);
    }

    @Override
    public SignalFilter Clone() {
        // The border fields are this filter's only state, so copying these three gives an
        // independent filter that reports the same sizes.
        SignalFilterTest clone = new SignalFilterTest();
        clone.BorderEffectX = this.BorderEffectX;
        clone.BorderEffectY = this.BorderEffectY;
        clone.BorderEffectZ = this.BorderEffectZ;
        return clone;
    }


}
