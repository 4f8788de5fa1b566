package processing.zprojection;

import arrays.ArrayFeatures;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

/**
 * 
 * ZProjection class features method to create an Z-projected image from a stack.
 * Possible types of Z projections: min intensity (0),max intensity (1),
 * average intensity (2),median intensity (3),standard deviation (4).
 * 
 */
public class ZProjection
{
    /** Minimum intensity projection. */  
    public static final int MIN = 0;
    /** Maximum intensity projection. */
    public static final int MAX = 1;
    /** Average intensity projection. */
    public static final int MEAN = 2;
    /** Median intensity projection. */
    public static final int MEDIAN = 3;
    /** Standard deviation projection. */
    public static final int SD = 4;
    /** MedMean (average of the middle values) projection */
    public static final int MEDMEAN = 5;
    
    /** Instance of ArrayFeatures class for computation of statistics. */
    private final ArrayFeatures AF = new ArrayFeatures();
    
    /**
     * Creates a Z-projected image of given type with specified indexes of images.
     * Stack can be of byte or short type.
     * @param stack stack of images
     * @param mode type of the Z projection:
     * min intensity (0),max intensity (1),average intensity (2),median intensity (3),standard deviation (4).
     * @param start first considered image
     * @param end last considered image
     * @return image resulting from Z projection with same size and type as first image of the stack.
     */
    public BufferedImage Project(BufferedImage[] stack, int mode, int start, int end) {
        // The result matches stack[0] in size and type, whatever start is.
        BufferedImage result = ImageNew.Same(stack[0]);
        Project(stack, mode, result, start, end);
        return result;
    }
    
    /**
     * Creates a Z-projected image of given type. No new BufferedImage is handed over but the result image
     * is stored into image given as argument. Be careful, the stack and the result image should have
     * the same dimensions and type.
     * @param stack stack of images
     * @param mode type of the Z projection:
     * min intensity (0),max intensity (1),average intensity (2),median intensity (3),standard deviation (4).
     * @param result result image into which the projected image is stored
     * @param start first considered image
     * @param end last considered image
     */
    public void Project(BufferedImage[] stack, int mode, BufferedImage result, int start, int end) {
        // MEDMEAN is not dispatched here; it is reached only through MedianMean, and any other
        // mode value throws.
        switch(mode) {
            case MIN: Min(stack, result, start, end);
                break;
            case MAX: Max(stack, result, start, end);
                break;
            case MEAN: Mean(stack, result, start, end);
                break;
            case MEDIAN: Median(stack, result, start, end);
                break;
            case SD: StandardDeviation(stack, result, start, end);
                break;
            default: throw new IllegalArgumentException("Mode of projection not supported.");
        }
    }
    
    /**
     * Creates a Z-projected image of minimum intensity.
     * Stack can be of byte or short type.
     * @param stack stack of images
     * @param start first considered image
     * @param end last considered image
     * @return image resulting from Z projection with same size and type as first image of the stack.
     */
    public BufferedImage Min(BufferedImage[] stack, int start, int end) {
        BufferedImage result = ImageNew.Same(stack[0]);
        Min(stack, result, start, end);
        return result;
    }
    
    /**
     * Creates a Z-projected image of minimum intensity. No new BufferedImage is handed over but the result image
     * is stored into image given as argument. Be careful, the stack and the result image should have
     * the same dimensions and type.
     * @param stack stack of images
     * @param result result image into which the projected image is stored
     * @param start first considered image
     * @param end last considered image
     */
    public void Min(BufferedImage[] stack, BufferedImage result, int start, int end) {
        // Only stack[0] is compared with result, even when start is greater than 0.
        if(!ImageTools.areDimensionsAndTypeEqual(stack[0], result))
            throw new IllegalArgumentException("Stack and result image have different dimensions.");
        // Both ends are inclusive: start 2 and end 4 use three images. start and end index the
        // stack array directly, so they must lie within it.
        int size = end - start + 1;
        byte[][] bytebuffer;
        byte[] resultbuffer;
        int nb,length;
        short[] resbuffer;
        short[][] shortbuffer;
        // The pixel type is taken only from stack[0]; every selected image is then cast to the
        // same buffer class.
        switch(stack[0].getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                resultbuffer = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                // Holds direct references to each image's backing array; results are written
                // straight into the result raster without copying.
                bytebuffer = new byte[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    bytebuffer[nb++] = ((DataBufferByte)stack[x].getRaster().getDataBuffer()).getData();
                // Pixel count comes from the first selected image; every other image is assumed to
                // have a buffer at least this long, although only stack[0] is checked against the
                // result.
                length = bytebuffer[0].length;
                int min,v;
                for(int x = 0; x < length; x++) {
                    // Starting at 255, the highest byte level, makes the first sample always
                    // replace or equal it.
                    min = 255;
                    for(int s = 0; s < size; s++) {
                        // Masking with 0xff reads the signed Java byte as an unsigned gray level
                        // 0..255; without it values over 127 would compare as negative and win the
                        // minimum.
                        v = bytebuffer[s][x] & 0xff;
                        if(v < min) min = v;
                    }
                    resultbuffer[x] = (byte)min;
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                resbuffer = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                shortbuffer = new short[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    shortbuffer[nb++] = ((DataBufferUShort)stack[x].getRaster().getDataBuffer()).getData();
                length = shortbuffer[0].length;
                int min2,v2;
                for(int x = 0; x < length; x++) {
                    // 65535 is the highest unsigned short level, so any sample replaces or equals
                    // it.
                    min2 = 65535;
                    for(int s = 0; s < size; s++) {
                        // Masking with 0xffff reads the signed short as an unsigned level
                        // 0..65535.
                        v2 = shortbuffer[s][x] & 0xffff;
                        if(v2 < min2) min2 = v2;
                    }
                    // The cast back to short keeps the low 16 bits, so levels above 32767 are kept
                    // as the raster stores them.
                    resbuffer[x] = (short)min2;
                }
                break;
            default: throw new IllegalArgumentException("Image type in stack not supported. Only gray level.");
        }
    }
    
    /**
     * Creates a Z-projected image of maximum intensity.
     * Stack can be of byte or short type.
     * @param stack stack of images
     * @param start first considered image
     * @param end last considered image
     * @return image resulting from Z projection with same size and type as first image of the stack.
     */
    public BufferedImage Max(BufferedImage[] stack, int start, int end) {
        BufferedImage result = ImageNew.Same(stack[0]);
        Max(stack, result, start, end);
        return result;
    }
    
    /**
     * Creates a Z-projected image of maximum intensity. No new BufferedImage is handed over but the result image
     * is stored into image given as argument. Be careful, the stack and the result image should have
     * the same dimensions and type.
     * @param stack stack of images
     * @param result result image into which the projected image is stored
     * @param start first considered image
     * @param end last considered image
     */
    public void Max(BufferedImage[] stack, BufferedImage result, int start, int end) {
        if(!ImageTools.areDimensionsAndTypeEqual(stack[0], result))
            throw new IllegalArgumentException("Stack and result image have different dimensions.");
        int size = end - start + 1;
        byte[][] bytebuffer;
        byte[] resultbuffer;
        int nb,length;
        short[] resbuffer;
        short[][] shortbuffer;
        switch(stack[0].getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                resultbuffer = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                bytebuffer = new byte[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    bytebuffer[nb++] = ((DataBufferByte)stack[x].getRaster().getDataBuffer()).getData();
                length = bytebuffer[0].length;
                int max,v;
                for(int x = 0; x < length; x++) {
                    // Zero is the lowest level, so any sample replaces or equals it.
                    max = 0;
                    for(int s = 0; s < size; s++) {
                        v = bytebuffer[s][x] & 0xff;
                        if(v > max) max = v;
                    }
                    resultbuffer[x] = (byte)max;
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                resbuffer = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                shortbuffer = new short[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    shortbuffer[nb++] = ((DataBufferUShort)stack[x].getRaster().getDataBuffer()).getData();
                length = shortbuffer[0].length;
                int max2,v2;
                for(int x = 0; x < length; x++) {
                    max2 = 0;
                    for(int s = 0; s < size; s++) {
                        v2 = shortbuffer[s][x] & 0xffff;
                        if(v2 > max2) max2 = v2;
                    }
                    resbuffer[x] = (short)max2;
                }
                break;
            default: throw new IllegalArgumentException("Image type in stack not supported. Only gray level.");
        }
    }
    
    /**
     * Creates a Z-projected image of mean intensity.
     * Stack can be of byte or short type.
     * @param stack stack of images
     * @param start first considered image
     * @param end last considered image
     * @return image resulting from Z projection with same size and type as first image of the stack.
     */
    public BufferedImage Mean(BufferedImage[] stack, int start, int end) {
        BufferedImage result = ImageNew.Same(stack[0]);
        Mean(stack, result, start, end);
        return result;
    }
    
    /**
     * Creates a Z-projected image of mean intensity. No new BufferedImage is handed over but the result image
     * is stored into image given as argument. Be careful, the stack and the result image should have
     * the same dimensions and type.
     * @param stack stack of images
     * @param result result image into which the projected image is stored
     * @param start first considered image
     * @param end last considered image
     */
    public void Mean(BufferedImage[] stack, BufferedImage result, int start, int end) {
        if(!ImageTools.areDimensionsAndTypeEqual(stack[0], result))
            throw new IllegalArgumentException("Stack and result image have different dimensions.");
        int size = end - start + 1;
        byte[][] bytebuffer;
        byte[] resultbuffer;
        int nb,length;
        short[] resbuffer;
        short[][] shortbuffer;
        switch(stack[0].getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                resultbuffer = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                bytebuffer = new byte[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    bytebuffer[nb++] = ((DataBufferByte)stack[x].getRaster().getDataBuffer()).getData();
                length = bytebuffer[0].length;
                int mean;
                for(int x = 0; x < length; x++) {
                    mean = 0;
                    for(int s = 0; s < size; s++)
                        mean += (bytebuffer[s][x] & 0xff);
                    // Adding 0.5 before the cast rounds to the nearest integer, since all values
                    // are non-negative: samples 1, 2 and 2 give 5/3 = 1.67, stored as 2. The mean
                    // never exceeds 255, so the byte cast does not wrap.
                    resultbuffer[x] = (byte)((double)mean/size + 0.5);
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                resbuffer = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                shortbuffer = new short[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    shortbuffer[nb++] = ((DataBufferUShort)stack[x].getRaster().getDataBuffer()).getData();
                length = shortbuffer[0].length;
                int mean2;
                for(int x = 0; x < length; x++) {
                    mean2 = 0;
                    for(int s = 0; s < size; s++)
                        mean2 += (shortbuffer[s][x] & 0xffff);
                    // Same rounding as for bytes; the mean stays within 0..65535, so the short
                    // cast keeps the unsigned value.
                    resbuffer[x] = (short)((double)mean2/size + 0.5);
                }
                break;
            default: throw new IllegalArgumentException("Image type in stack not supported. Only gray level.");
        }
    }
    
    /**
     * Creates a Z-projected image of median intensity.
     * Stack can be of byte or short type.
     * @param stack stack of images
     * @param start first considered image
     * @param end last considered image
     * @return image resulting from Z projection with same size and type as first image of the stack.
     */
    public BufferedImage Median(BufferedImage[] stack, int start, int end) {
        BufferedImage result = ImageNew.Same(stack[0]);
        Median(stack, result, start, end);
        return result;
    }
    
    /**
     * Creates a Z-projected image of median intensity. No new BufferedImage is handed over but the result image
     * is stored into image given as argument. Be careful, the stack and the result image should have
     * the same dimensions and type.
     * @param stack stack of images
     * @param result result image into which the projected image is stored
     * @param start first considered image
     * @param end last considered image
     */
    public void Median(BufferedImage[] stack, BufferedImage result, int start, int end) {
        if(!ImageTools.areDimensionsAndTypeEqual(stack[0], result))
            throw new IllegalArgumentException("Stack and result image have different dimensions.");
        int size = end - start + 1;
        byte[][] bytebuffer;
        int length;
        byte[] resultbuffer;
        int nb;
        short[] resbuffer;
        // Allocated once and reused for every pixel; its length equals size, so Arrays.sort always
        // sorts exactly the samples just written for the current pixel.
        int[] buffer = new int[size];
        short[][] shortbuffer;
        switch(stack[0].getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                resultbuffer = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                bytebuffer = new byte[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    bytebuffer[nb++] = ((DataBufferByte)stack[x].getRaster().getDataBuffer()).getData();
                length = bytebuffer[0].length;
                for(int x = 0; x < length; x++) {
                    for(int s = 0; s < size; s++)
                        buffer[s] = bytebuffer[s][x] & 0xff;
                    Arrays.sort(buffer);
                    // Sorting puts the samples in ascending order, so index size>>1 is the upper
                    // median for an even count: for 4 values it takes buffer[2], the third of
                    // four, with no averaging of the two middle values.
                    resultbuffer[x] = (byte)buffer[size>>1];
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                resbuffer = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                shortbuffer = new short[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    shortbuffer[nb++] = ((DataBufferUShort)stack[x].getRaster().getDataBuffer()).getData();
                length = shortbuffer[0].length;
                for(int x = 0; x < length; x++) {
                    for(int s = 0; s < size; s++)
                        buffer[s] = shortbuffer[s][x] & 0xffff;
                    Arrays.sort(buffer);
                    resbuffer[x] = (short)buffer[size>>1];
                }
                break;
            default: throw new IllegalArgumentException("Image type in stack not supported. Only gray level.");
        }
    }
    
    /**
     * Creates a Z-projected image of standard deviation. 
     * Stack can be of byte or short type.
     * @param stack stack of images
     * @param start first considered image
     * @param end last considered image
     * @return image resulting from Z projection with same size and type as first image of the stack.
     */
    public BufferedImage StandardDeviation(BufferedImage[] stack, int start, int end) {
        BufferedImage result = ImageNew.Same(stack[0]);
        StandardDeviation(stack, result, start, end);
        return result;
    }
    
    /**
     * Creates a Z-projected image of standard deviation. No new BufferedImage is handed over but the result image
     * is stored into image given as argument. Be careful, the stack and the result image should have
     * the same dimensions and type.
     * @param stack stack of images
     * @param result result image into which the projected image is stored
     * @param start first considered image
     * @param end last considered image
     */
    public void StandardDeviation(BufferedImage[] stack, BufferedImage result, int start, int end) {
        if(!ImageTools.areDimensionsAndTypeEqual(stack[0], result))
            throw new IllegalArgumentException("Stack and result image have different dimensions.");
        int size = end - start + 1;
        byte[][] bytebuffer;
        byte[] resultbuffer;
        int nb,length;
        short[] resbuffer;
        short[][] shortbuffer;
        switch(stack[0].getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                resultbuffer = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                bytebuffer = new byte[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    bytebuffer[nb++] = ((DataBufferByte)stack[x].getRaster().getDataBuffer()).getData();
                length = bytebuffer[0].length;
                double mean,sd;
                for(int x = 0; x < length; x++) {
                    mean = 0;
                    sd = 0;
                    for(int s = 0; s < size; s++)
                        mean += (bytebuffer[s][x] & 0xff);
                    mean = mean/size;
                    for(int s = 0; s < size; s++)
                        sd += Math.pow(mean - (bytebuffer[s][x] & 0xff), 2);
                    sd = sd/size;
                    sd = Math.sqrt(sd);
                    // A byte sample's deviation is at most 127.5, so the rounded value always fits
                    // in a byte.
                    resultbuffer[x] = (byte)(sd + 0.5);
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                resbuffer = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                shortbuffer = new short[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    shortbuffer[nb++] = ((DataBufferUShort)stack[x].getRaster().getDataBuffer()).getData();
                length = shortbuffer[0].length;
                for(int x = 0; x < length; x++) {
                    mean = 0;
                    sd = 0;
                    for(int s = 0; s < size; s++)
                        mean += (shortbuffer[s][x] & 0xffff);
                    mean = mean/size;
                    for(int s = 0; s < size; s++)
                        sd += Math.pow(mean - (shortbuffer[s][x] & 0xffff), 2);
                    sd = sd/size;
                    sd = Math.sqrt(sd);
                    // The deviation is at most 32767.5, so after rounding it fits the unsigned
                    // short range.
                    resbuffer[x] = (short)(sd + 0.5);
                }
                break;
            default: throw new IllegalArgumentException("Image type in stack not supported. Only gray level.");
        }
    }
    
    
    /**
     * Creates a Z-projected image of mean intensity of the middle intensity values.
     * Stack can be of byte or short type.
     * @param stack stack of images
     * @param start first considered image
     * @param end last considered image
     * @return image resulting from Z projection with same size and type as first image of the stack.
     */
    public BufferedImage MedianMean(BufferedImage[] stack, int start, int end) {
        BufferedImage result = ImageNew.Same(stack[0]);
        MedianMean(stack, result, start, end);
        return result;
    }
    
    /**
     * Creates a Z-projected image of mean intensity of the middle intensity values. 
     * No new BufferedImage is handed over but the result image
     * is stored into image given as argument. Be careful, the stack and the result image should have
     * the same dimensions and type.
     * @param stack stack of images
     * @param result result image into which the projected image is stored
     * @param start first considered image
     * @param end last considered image
     */
    public void MedianMean(BufferedImage[] stack, BufferedImage result, int start, int end) {
        if(!ImageTools.areDimensionsAndTypeEqual(stack[0], result))
            throw new IllegalArgumentException("Stack and result image have different dimensions.");
        int size = end - start + 1;
        // One buffer is shared by both pixel types; it is filled and sorted again for every pixel.
        int[] buffer = new int[size];
        int min,max;
        // The bound table below assumes at least five samples; fewer would leave nothing between
        // the discarded ends.
        if(size < 5) throw new IllegalArgumentException("Not enough images.");
        // range of sorted values that are averaged, depending on the stack size
        if(size == 5) {
            min = 1;
            max = 4;
        }
        else {
            // From 6 to 9 images two values are dropped at each end: size 8 gives min 2 and max 6.
            if(size < 10) {
                min = 2;
                max = size - 2;
            }
            else {
                // From 10 to 29 images three values are dropped at each end: size 20 gives min 3
                // and max 17.
                if(size < 30) {
                    min = 3;
                    max = size - 3;
                }
                else {
                    // For 30 or more images a quarter is dropped at each end: size 40 gives min 10
                    // and max 30, and the averaged range then depends on how AF.Average treats its
                    // bounds.
                    min = size>>2;
                    max = size - (size>>2);
                }
            }
        }
        byte[][] bytebuffer;
        byte[] resultbuffer;
        int nb;
        short[] resbuffer;
        short[][] shortbuffer;
        switch(stack[0].getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                resultbuffer = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                bytebuffer = new byte[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    bytebuffer[nb++] = ((DataBufferByte)stack[x].getRaster().getDataBuffer()).getData();
                int length = bytebuffer[0].length;
                for(int x = 0; x < length; x++) {
                    for(int s = 0; s < size; s++)
                        buffer[s] = bytebuffer[s][x] & 0xff;
                    // AF.Average reads positions in the sorted order, so the sort has to come
                    // before it.
                    Arrays.sort(buffer);
                    resultbuffer[x] = (byte)AF.Average(buffer,min,max);
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                resbuffer = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                shortbuffer = new short[size][];
                nb = 0;
                for(int x = start; x <= end; x++)
                    shortbuffer[nb++] = ((DataBufferUShort)stack[x].getRaster().getDataBuffer()).getData();
                int length2 = shortbuffer[0].length;
                for(int x = 0; x < length2; x++) {
                    for(int s = 0; s < size; s++)
                        buffer[s] = shortbuffer[s][x] & 0xffff;
                    Arrays.sort(buffer);
                    // The average is cast to short, so the stored value is truncated to 16 bits.
                    resbuffer[x] = (short)AF.Average(buffer,min,max);
                }
                break;
            default: throw new IllegalArgumentException("Image type in stack not supported. Only gray level.");
        }
    }

}
