/*
 * Stretches the grey levels of an 8-bit or 16-bit grey image across the full range of its type.
 * Each Filter variant fills the histogram and gives each occurring level a consecutive rank in
 * Lut. It writes those ranks into the result, then rebuilds Lut to spread the ranks evenly over
 * 0..255 or 0..65535 and remaps the result in place. The ratio variant ranks only levels whose
 * histogram entry survives a pixel-count threshold. Lut is reused across calls of the same depth
 * and keeps the last table built.
 */
package processing.filters;

import arrays.ArrayComparator;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

public class DynamicExpansionFV0 implements SignalFilter{

    private Histogram histogram;
    /**
     * Per-level table sized 256 or 65536 to match the last image's type; it first holds ranks,
     * then the stretch from ranks to output levels.
     */
    private int[] Lut;

    public DynamicExpansionFV0() {
        histogram = new Histogram();
        Lut = null;
    }

    /**
     * Returns the table left by the last Filter call, or null before any call; entries 0..highest
     * rank hold the final rank-to-level mapping.
     */
    public int[] Lut(){
        return Lut;
    }
    
    public BufferedImage Filter(BufferedImage Original, int nbCPU) {
        BufferedImage result = ImageNew.Same(Original);
        Filter(Original, result, nbCPU);
        return result;
    }

    public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
        if (!ImageTools.areDimensionsAndTypeEqual(Original, Result)) {
            throw new IllegalArgumentException("Images source and result must have equal dimensions and types.");
        }
        // The table size equals the number of possible levels for the type, and any other image
        // type is rejected before Lut or the histogram is touched.
        int length;
        switch (Original.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                length = 256;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                length = 65536;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        // A reused table is zeroed so that levels absent from this image read 0 rather than a rank
        // left from an earlier image.
        if (Lut != null && Lut.length == length) {
            Arrays.fill(Lut, 0);
        }
        else {
            Lut = new int[length];
        }
        histogram.Fill(Original);
        int[] hist = histogram.getValues(0);
        int flag, x;
        // flag counts occurring levels in increasing order, so the k-th level present, from 0,
        // gets rank k. After the loop flag equals the number of distinct levels.
        for (flag = 0, x = 0; x < length; x++) {
            if (hist[x] != 0) {
                Lut[x] = flag++;
            }
        }
        switch (Original.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                byte[] bytebufferin = ((DataBufferByte) (Original.getRaster().getDataBuffer())).getData();
                byte[] bytebufferout = ((DataBufferByte) (Result.getRaster().getDataBuffer())).getData();
                {
                    for (x = 0; x < bytebufferin.length; x++) {
                        // Signed bytes are masked to 0..255 before indexing, and ranks stay below
                        // 256, so the byte cast keeps them.
                        bytebufferout[x] = (byte) (Lut[bytebufferin[x] & 0xff]);
                    }
                }
                bytebufferout = null;
                bytebufferin = null;
                break;
            }
            case BufferedImage.TYPE_USHORT_GRAY: {
                short[] shortbufferin = ((DataBufferUShort) (Original.getRaster().getDataBuffer())).getData();
                short[] shortbufferout = ((DataBufferUShort) (Result.getRaster().getDataBuffer())).getData();
                {
                    for (x = 0; x < shortbufferin.length; x++) {
                        shortbufferout[x] = (short) (Lut[shortbufferin[x] & 0xffff]);
                    }
                }
                shortbufferout = null;
                shortbufferin = null;
                break;
            }
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }

        // flag becomes the highest rank and length the highest level. Example: an 8-bit image
        // using only levels 10, 50 and 200 has ranks 0, 1, 2, so a = 255 / 2 = 127.5 and the ranks
        // map to 0, 128 and 255. With a single level flag is 0 and a is infinite, so a*0 is NaN,
        // the int cast gives 0, and the whole result becomes 0.
        flag--;
        length--;
        double a = (double) length / (double) flag;
        for (x = 0; x <= flag; x++) {
            Lut[x] = (int) (a * x + 0.5);
        }
        switch (Original.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                byte[] bytebufferout = ((DataBufferByte) (Result.getRaster().getDataBuffer())).getData();
                {
                    for (x = 0; x < bytebufferout.length; x++) {
                        bytebufferout[x] = (byte) (Lut[bytebufferout[x] & 0xff]);
                    }
                }
                bytebufferout = null;
                break;
            }
            case BufferedImage.TYPE_USHORT_GRAY: {
                short[] shortbufferout = ((DataBufferUShort) (Result.getRaster().getDataBuffer())).getData();
                {
                    for (x = 0; x < shortbufferout.length; x++) {
                        shortbufferout[x] = (short) (Lut[shortbufferout[x] & 0xffff]);
                    }
                }
                shortbufferout = null;
                break;
            }
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
    }

    /**
     * Takes ratiomin, the minimum share of pixels, in percent, that a level needs to be ranked.
     */
    public BufferedImage Filter(BufferedImage Original, double ratiomin, int nbCPU) {
        BufferedImage result = ImageNew.Same(Original);
        Filter(Original, ratiomin, result, nbCPU);
        return result;
    }

    /*
     * % but : répartir l'histogramme      %
     * % par un transfert de niveaux       %
     * % entre les deux extremes 0-> 255   %
     * % avec ratio          ex 0->100 %
     * % ratio = 0.1         ex % mini
     */
    public void Filter(BufferedImage Original, double ratiomin, BufferedImage Result, int nbCPU) {
        // Unlike the plain variant, every level up to the maximum gets a table entry, so levels
        // dropped by the threshold still map somewhere.
        if (!ImageTools.areDimensionsAndTypeEqual(Original, Result)) {
            throw new IllegalArgumentException("Images source and result must have equal dimensions and types.");
        }
        int length;
        switch (Original.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                length = 256;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                length = 65536;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        if (Lut != null && Lut.length == length) {
            Arrays.fill(Lut, 0);
        }
        else {
            Lut = new int[length];
        }
        histogram.Fill(Original);
        // Rounded pixel count for the percentage: a 1000-pixel image with ratiomin 10 gives thres
        // = 100.
        int thres = (int) ( (Original.getWidth() * Original.getHeight() * ratiomin / 100.0) + 0.5);
        int[] hist = histogram.getValues(0);
        // hist is passed as both input and output, so what the comparison writes replaces the
        // counts, and the loop below checks only for nonzero entries.
        ArrayComparator.Compare(hist, ">=", thres, hist, 0, hist);
        System.out.println("thres = " + thres);

        int flag, x;
        // Every level takes the current rank, but only kept levels advance it. A dropped level
        // therefore shares the rank of the next kept level above it, and levels above the last
        // kept one get one past the highest rank. Example: if 100 and 180 are the only nonzero
        // entries, levels 0..100 get 0, 101..180 get 1 and 181..255 get 2.
        for (flag = 0, x = 0; x < length; x++) {
            if (hist[x] != 0) {
                Lut[x] = flag++;
            }
            else {
                Lut[x] = flag;
            }
        }
        switch (Original.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                byte[] bytebufferin = ((DataBufferByte) (Original.getRaster().getDataBuffer())).getData();
                byte[] bytebufferout = ((DataBufferByte) (Result.getRaster().getDataBuffer())).getData();
                {
                    for (x = 0; x < bytebufferin.length; x++) {
                        bytebufferout[x] = (byte) (Lut[bytebufferin[x] & 0xff]);
                    }
                }
                bytebufferout = null;
                bytebufferin = null;
                break;
            }
            case BufferedImage.TYPE_USHORT_GRAY: {
                short[] shortbufferin = ((DataBufferUShort) (Original.getRaster().getDataBuffer())).getData();
                short[] shortbufferout = ((DataBufferUShort) (Result.getRaster().getDataBuffer())).getData();
                {
                    for (x = 0; x < shortbufferin.length; x++) {
                        shortbufferout[x] = (short) (Lut[shortbufferin[x] & 0xffff]);
                    }
                }
                shortbufferout = null;
                shortbufferin = null;
                break;
            }
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }

        flag--;
        length--;
        double a = (double) length / (double) flag;
        // The table covers every rank, including the one past the highest, and Math.min clamps
        // that rank to the top level. In the example flag is 1 and a is 255, so ranks 0, 1, 2 map
        // to 0, 255 and min(255, 510) = 255.
        for (x = 0; x <= length; x++) {
            Lut[x] = Math.min(length, (int) (a * x + 0.5));
        }
        switch (Original.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                byte[] bytebufferout = ((DataBufferByte) (Result.getRaster().getDataBuffer())).getData();
                {
                    for (x = 0; x < bytebufferout.length; x++) {
                        bytebufferout[x] = (byte) (Lut[bytebufferout[x] & 0xff]);
                    }
                }
                bytebufferout = null;
                break;
            }
            case BufferedImage.TYPE_USHORT_GRAY: {
                short[] shortbufferout = ((DataBufferUShort) (Result.getRaster().getDataBuffer())).getData();
                {
                    for (x = 0; x < shortbufferout.length; x++) {
                        shortbufferout[x] = (short) (Lut[shortbufferout[x] & 0xffff]);
                    }
                }
                shortbufferout = null;
                break;
            }
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
    }

    /**
     * DV signals are not handled, and both DV forms throw an Error.
     */
    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");

    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Parameters(Object... parameters){
        throw new IllegalArgumentException("No parameters required.");
    }

    @Override
    public List<Object> Parameters(){
        return null;
    }

    /**
     * Border sizes are not defined for this filter, and all three queries throw.
     */
    public int BorderEffectSizeX(){
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public int BorderEffectSizeY(){
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public int BorderEffectSizeZ(){
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public SignalFilter Clone(){
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
