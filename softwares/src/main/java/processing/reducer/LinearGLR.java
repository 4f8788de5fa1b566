/*
 * Quantizes samples into a given number of levels by splitting the full value range into
 * equal-width intervals, independent of image content. Each in-place overload checks that
 * dimensions and type match, records nbGrayLevel for Bins and ID, then walks the raw sample array
 * once, writing 0 where a sample equals ForbiddenValue and its 1-based interval otherwise. For a
 * power-of-two level count the 8- and 16-bit paths compute the interval with a right shift,
 * otherwise with a floating-point ratio; 32-bit int data always uses the ratio. Source and result
 * may be the same object, since each element is read before its own slot is written.
 */
package processing.reducer;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import mathematics.Maths;

public class LinearGLR implements ColorReducer {

    /**
     * Stays -1 until set by the constructor or a Reduce call; each Reduce overwrites it.
     */
    private int nbGrayLevel = -1;
    
    public LinearGLR () {}
    /**
     * Presets only what Bins and ID report; Reduce still takes the level count as an argument.
     */
    public LinearGLR (int nbGrayLevel) {
        this.nbGrayLevel = nbGrayLevel;
    }
    
    @Override
    public BufferedImage Reduce(BufferedImage source, int nbGrayLevel, int ForbiddenValue) {
        BufferedImage result = ImageNew.Same(source);
        Reduce(source, result, nbGrayLevel, ForbiddenValue);
        return result;
    }

    /**
     * The 256 (or 65536) values of gray are uniformly distributed on nbGrayLevel 
     * (always the same gray-levels, and the same number). It is 1 to nbGrayLevel. 
     * nbGrayLevel maxi = 255 (or 65535) values. 0 is preserved for pixels 
     * equal to ForbiddenValue.
     * @param source Source image.
     * @param result Image receiving the levels.
     * @param nbGrayLevel Number of gray levels.
     * @param ForbiddenValue Value to exclude.
     */
    @Override
    public void Reduce(BufferedImage source, BufferedImage result, int nbGrayLevel, int ForbiddenValue) {
        if(!ImageTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Images have different type or dimensions.");
        }
        this.nbGrayLevel = nbGrayLevel;
        // A non-negative pow is used below as the exponent k with nbGrayLevel = 2^k; a negative
        // one selects the ratio path.
        int pow = Maths.isDyadic(nbGrayLevel);
        switch(source.getType()) {
            case BufferedImage.TYPE_CUSTOM:
                // Custom images are handled only when backed by an int buffer; this inner switch
                // either returns or throws, so control never falls into the byte cases.
                switch(source.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT: {
                        // -Integer.MIN_VALUE overflows back to MIN_VALUE, so the cast to double
                        // comes first and the division is by 2^31 as a double.
                        double ratio = ((double)nbGrayLevel)/-(double)Integer.MIN_VALUE;
                        int[] intbufferin = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
                        int[] intbufferout = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
                        for(int x=0; x<intbufferin.length; x++) {
                            int v = intbufferin[x];
                            if(v==ForbiddenValue) {
                                intbufferout[x] = 0;
                            } else {
                                // For v in 0..2^31-1 this yields 1..nbGrayLevel, e.g. 4 levels and
                                // v = 2^30 give 2 + 1 = 3; negative samples map below 1, e.g.
                                // Integer.MIN_VALUE gives -3 with 4 levels.
                                intbufferout[x] = (int)(((double)v)*ratio+1);
                            }
                        }
                        intbufferout = null;
                        intbufferin = null;
                        return;
                    }
                    default:
                        throw new IllegalArgumentException("DataBuffer type not (yet) supported.");
                }
                 
            // Three- and four-byte color images share the byte path: the buffer is walked byte by
            // byte, so every channel, alpha included, is quantized and compared with
            // ForbiddenValue on its own.
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_GRAY:
                byte[] bytebufferin = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
                byte[] bytebufferout = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                if (0 <= pow) {
                    // Keeps the top k bits: with 16 levels k is 4, so v = 200 shifts right by 4 to
                    // 12 and is stored as 13.
                    pow=8-pow;
                    for(int x=0; x<bytebufferin.length; x++) {
                        int v = bytebufferin[x]&0xFF;
                        if(v== ForbiddenValue) {
                            bytebufferout[x] = 0;
                        } else {
                            bytebufferout[x] = (byte)((v>>pow)+1);
                        }
                    }
                } else {
                    // Equal intervals of 256/nbGrayLevel values; with 10 levels v = 255 gives 9.96
                    // + 1, truncated to 10, and v = 0 gives 1.
                    double ratio = ((double)nbGrayLevel)/256d;
                    for(int x=0; x<bytebufferin.length; x++) {
                        int v = bytebufferin[x]&0xFF;
                        if(v==ForbiddenValue) {
                            bytebufferout[x] = 0;
                        } else {
                            bytebufferout[x] = (byte)(int)(((double)v)*ratio+1);
                        }
                    }
                }
                bytebufferout = null;
                bytebufferin = null;
                break;
                
            case BufferedImage.TYPE_USHORT_GRAY:
                short[] shortbufferin = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
                short[] shortbufferout = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                if (0 <= pow) {
                    // With 256 levels k is 8, so the shift is 8 and 65535 becomes 255 + 1 = 256.
                    pow=16-pow;
                    for(int x=0; x<shortbufferin.length; x++) {
                        int v = shortbufferin[x]&0xFFFF;
                        if(v==ForbiddenValue) {
                            shortbufferout[x] = 0;
                        } else {
                            shortbufferout[x] = (short)((v>>pow)+1);
                        }
                    }
                } else {
                    // Same ratio rule spread over the 65536 possible 16-bit values.
                    double ratio = ((double)nbGrayLevel)/(double)65536;
                    for(int x=0; x<shortbufferin.length; x++) {
                        int v = shortbufferin[x]&0xFFFF;
                        if(v==ForbiddenValue) {
                            shortbufferout[x] = 0;
                        } else {
                            shortbufferout[x] = (short)(int)(((double)v)*ratio+1);
                        }
                    }
                }
                shortbufferout = null;
                shortbufferin = null;
                break;
            default :
                throw new IllegalArgumentException("Image type not supported.");
        }
    }

    @Override
    public DV Reduce(DV source, int nbGrayLevel, int ForbiddenValue) {
        DV result = DvNew.Same(source);
        Reduce(source, result, nbGrayLevel, ForbiddenValue);
        return result;
    }

    @Override
    public void Reduce(DV source, DV result, int nbGrayLevel, int ForbiddenValue) {
        if(!DvTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Images have different type or dimensions.");
        }
        // Only channel 0 of the DV is read and written, hence the single-channel requirement.
        if (source.Channel != 1) {
            throw new IllegalArgumentException("Only 1 channel required");
        }
        this.nbGrayLevel = nbGrayLevel;
        int pow = Maths.isDyadic(nbGrayLevel);
        // Mirrors the image path, with TYPE_INT_GRAY in place of the custom int-buffer case.
        switch(source.Type) {     
            case DV.TYPE_BYTE_GRAY:
                byte[] bytebufferin = source.getDataBufferByte(0);
                byte[] bytebufferout = result.getDataBufferByte(0);
                if (0 <= pow) {
                    pow=8-pow;
                    for(int x=0; x<bytebufferin.length; x++) {
                        int v = bytebufferin[x]&0xFF;
                        if(v== ForbiddenValue) {
                            bytebufferout[x] = 0;
                        } else {
                            bytebufferout[x] = (byte)((v>>pow)+1);
                        }
                    }
                } else {
                    double ratio = ((double)nbGrayLevel)/256d;
                    for(int x=0; x<bytebufferin.length; x++) {
                        int v = bytebufferin[x]&0xFF;
                        if(v==ForbiddenValue) {
                            bytebufferout[x] = 0;
                        } else {
                            bytebufferout[x] = (byte)(int)(((double)v)*ratio+1);
                        }
                    }
                }
                bytebufferout = null;
                bytebufferin = null;
                break;               
            case DV.TYPE_SHORT_GRAY:
                short[] shortbufferin = source.getDataBufferShort(0);
                short[] shortbufferout = result.getDataBufferShort(0);
                if (0 <= pow) {
                    pow=16-pow;
                    for(int x=0; x<shortbufferin.length; x++) {
                        int v = shortbufferin[x]&0xFFFF;
                        if(v==ForbiddenValue) {
                            shortbufferout[x] = 0;
                        } else {
                            shortbufferout[x] = (short)((v>>pow)+1);
                        }
                    }
                } else {
                    double ratio = ((double)nbGrayLevel)/(double)65536;
                    for(int x=0; x<shortbufferin.length; x++) {
                        int v = shortbufferin[x]&0xFFFF;
                        if(v==ForbiddenValue) {
                            shortbufferout[x] = 0;
                        } else {
                            shortbufferout[x] = (short)(int)(((double)v)*ratio+1);
                        }
                    }
                }
                shortbufferout = null;
                shortbufferin = null;
                break;
            case DV.TYPE_INT_GRAY:
                // Same double-valued 2^31 divisor as the custom int case, so non-negative samples
                // again map to 1..nbGrayLevel.
                double ratio = ((double)nbGrayLevel)/-(double)Integer.MIN_VALUE;
                int[] intbufferin = source.getDataBufferInt(0);
                int[] intbufferout = result.getDataBufferInt(0);
                for(int x=0; x<intbufferin.length; x++) {
                    int v = intbufferin[x];
                    if(v==ForbiddenValue) {
                        intbufferout[x] = 0;
                    } else {
                        intbufferout[x] = (int)(((double)v)*ratio+1);
                    }
                }
                intbufferout = null;
                intbufferin = null;
                break;
            default:
                throw new IllegalArgumentException("DV type not supported.");
        }
    }

    @Override
    public int Bins() {
        // Level count of the last Reduce, or the constructor's value before any call.
        return nbGrayLevel;
    }

    @Override
    public String ID() {
        return this.getClass().getSimpleName()+"_"+Bins();
    }    
}
