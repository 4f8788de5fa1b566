/*
 * Lowers a stored marker image toward a reference image by flooding with a priority queue, for
 * byte gray, unsigned-short gray, packed binary and double 2D data. Each output pixel starts at
 * its marker value and is lowered to the smallest value that can reach it from another pixel along
 * an 8-connected path; at each pixel it steps onto, the carried value rises to that pixel's
 * reference value if the reference is higher. A caller first stores the marker with Marker(...),
 * or uses a Filter overload that does so. Filter then copies the marker into the result, queues
 * its pixels, and keeps taking the lowest queued value, lowering neighbours through Mark. The
 * queues and stored markers are instance fields reused by every call, so one instance runs one
 * filter at a time. nbCPU and any structuring element have no effect, and the DV, border and Clone
 * members throw.
 */
package morphology.geodesic;

import arrays.ArrayNew;
import arrays.ArrayTools;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.List;
import java.util.PriorityQueue;

import morphology.MorphoFilterMarker;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * This class implements the Fiding All Holes algorithm 
 * For classical data typ (byte and short)
 */
public class OverBuildFAH implements MorphoFilterMarker {
    
    /**
     * Queue entry for the integer image types: pixel coordinates plus the value it was queued
     * with. The value can be older than the pixel's current output.
     */
    private class Pix implements Comparable<Pix> {

        public int x, y, v;

        public Pix(int x, int y, int v) {
            this.x = x;
            this.y = y;
            this.v = v;
        }

        @Override
        public int compareTo(Pix o) {
            // Gives ascending order, so the queue yields the lowest value first. Values lie in
            // 0..65535 after masking, so the difference cannot overflow an int.
            return this.v - o.v;
        }

    }
    
    /**
     * Queue entry for double arrays, ordered like Pix but by a double value.
     */
    private class PixDouble implements Comparable<PixDouble> {

        public int x, y;
        public double v;

        public PixDouble(int x, int y, double v) {
            this.x = x;
            this.y = y;
            this.v = v;
        }

        @Override
        public int compareTo(PixDouble o) {
            // Compares by sign instead of returning a difference cast to int. A cast would turn a
            // gap such as 0.5 into 0 and make unequal values look equal.
            if (o.v - this.v < 0) {
                return 1;
            } else if (o.v - this.v > 0) {
                return -1;
            } else {
                return 0;
            }
        }

    }

    /**
     * Priority queue shared by every integer-image run; it is cleared at the start of each run.
     * The number is only an initial capacity, and the queue grows as needed.
     */
    private PriorityQueue<Pix> pq = new PriorityQueue<Pix>(13011);
    /**
     * Marker stored by Marker(BufferedImage); it must be set before the three-argument Filter
     * runs.
     */
    private BufferedImage marker = null;
    private PriorityQueue<PixDouble> pqdouble = new PriorityQueue<PixDouble>(13011);
    /**
     * Marker stored by Marker(double[][]) for the double-array path.
     */
    private double[][] markerdouble = null;

    /**
     * Stores the marker on the instance, so it is kept for later calls, then runs the flooding
     * into the caller's result.
     */
    public void Filter(BufferedImage reference, BufferedImage marker, BufferedImage result, int nbCPU) {
        Marker(marker);
        Filter(reference, result, nbCPU);
    }

    /**
     * Allocates a result shaped like the reference and fills it through the overload above.
     */
    public BufferedImage Filter(BufferedImage reference, int nbCPU, BufferedImage marker) {
        BufferedImage result = ImageNew.Same(reference);
        Filter(reference, marker, result, nbCPU);
        return result;
    }

    /**
     * setStructuringElement does nothing in this class, so se has no effect: the neighbourhood is
     * always the fixed 8 neighbours.
     */
    public BufferedImage Filter(BufferedImage source, morphology.StructuringElement se, int nbCPU) {
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    public void Filter(BufferedImage source, morphology.StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    /**
     * Apply to a BufferedImage the Morphological Marker Filter and return
     * the resulting BufferedImage.
     *
     * @param source
     *          input BufferedImage.
     * @param nbCPU
     *          number of threads (not used by this filter).
     * @return the resulting BufferedImage.
     */
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        // Result is shaped like the source, which acts as the reference; the marker must already
        // be stored.
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Apply to a BufferedImage the Morphological Marker Filter, and put the
     * resulting BufferedImage in the output BufferedImage.
     *
     * @param reference
     *            input BufferedImage.
     * @param result
     *            output BufferedImage.
     * @param nbCPU
     *          number of threads (not used by this filter).
     */
    public void Filter(BufferedImage reference, BufferedImage result, int nbCPU) {
        // The marker must match the reference in size and type, because both are indexed with the
        // same positions and buffer layout.
        if (!ImageTools.areDimensionsAndTypeEqual(reference, marker)) {
            throw new IllegalArgumentException("Dimensions or type of reference and marker are different.");
        }

        Pix pix = null;
        int height = reference.getHeight();
        int width = reference.getWidth();

        // The output starts as the marker, and every later write only lowers it, so no output
        // pixel ever exceeds its marker value.
        ImageNew.Copy(marker, result);

        // init queue
        pq.clear();

        switch (reference.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                // Reads the raw backing arrays. Pixels are row-major, so pixel (x, y) sits at x +
                // y * width.
                byte[] bytebufferin = ((DataBufferByte) reference.getRaster().getDataBuffer()).getData();
                byte[] bytebufferout = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();

                int pos = 0, x, y, Color;
                for (y = 0; y < height; ++y) {
                    x = 0;

                    while (x < width) {
                        // Java bytes are signed, so a stored 200 reads as -56; masking with 0xff
                        // restores 200.
                        Color = bytebufferout[pos];
                        Color &= 0xff;
                        // A pixel at 255 cannot lower any neighbour, because max(ref, 255) is 255
                        // and no output exceeds 255. Skipping such pixels keeps the queue smaller.
                        if (Color < 255) {
                            pq.add(new Pix(x, y, Color));
                        }
                        ++x;
                        ++pos;
                    }
                }

                int max;
                // Dilation
                while (!pq.isEmpty()) {
                    // Always takes the lowest queued value. A pixel can be queued more than once;
                    // its stale, higher entry comes out later and changes nothing, because the
                    // neighbours were already lowered from its lower value.
                    pix = pq.poll();

                    x = pix.x;
                    y = pix.y;
                    Color = pix.v;

                    // Rebuilt from the entry's coordinates, since the queue holds coordinates
                    // rather than buffer offsets.
                    pos = x + y * width;

                    // Each bounds check stops an offset such as pos - 1 at x = 0 from wrapping to
                    // the last pixel of the previous row.
                    if (y - 1 >= 0) {
                        // The value carried to a neighbour is at least that neighbour's reference.
                        // Example: popped value 30 and neighbour reference 40 give 40; with
                        // reference 20 it stays 30.
                        max = Math.max(bytebufferin[pos - width] & 0xff, Color);
                        // Writes only a strictly lower value. Equal values are not requeued, which
                        // guarantees the loop ends.
                        if (max < (bytebufferout[pos - width] & 0xff)) {
                            Mark(x, y - 1, bytebufferout, width, max);
                        }

                    }
                    if (y + 1 < height) {
                        max = Math.max(bytebufferin[pos + width] & 0xff, Color);
                        if (max < (bytebufferout[pos + width] & 0xff)) {
                            Mark(x, y + 1, bytebufferout, width, max);
                        }
                    }
                    if (x - 1 >= 0) {
                        max = Math.max(bytebufferin[pos - 1] & 0xff, Color);
                        if (max < (bytebufferout[pos - 1] & 0xff)) {
                            Mark(x - 1, y, bytebufferout, width, max);
                        }
                    }
                    if (x + 1 < width) {
                        max = Math.max(bytebufferin[pos + 1] & 0xff, Color);
                        if (max < (bytebufferout[pos + 1] & 0xff)) {
                            Mark(x + 1, y, bytebufferout, width, max);
                        }
                    }
                    // The four diagonal checks make the neighbourhood 8-connected instead of
                    // 4-connected.
                    if ((x - 1 >= 0) && (y - 1 >= 0)) {
                        max = Math.max(bytebufferin[pos - width - 1] & 0xff, Color);
                        if (max < (bytebufferout[pos - width - 1] & 0xff)) {
                            Mark(x - 1, y - 1, bytebufferout, width, max);
                        }
                    }
                    if ((x + 1 < width) && (y - 1 >= 0)) {
                        max = Math.max(bytebufferin[pos - width + 1] & 0xff, Color);
                        if (max < (bytebufferout[pos - width + 1] & 0xff)) {
                            Mark(x + 1, y - 1, bytebufferout, width, max);
                        }
                    }
                    if ((x - 1 >= 0) && (y + 1 < height)) {
                        max = Math.max(bytebufferin[pos + width - 1] & 0xff, Color);
                        if (max < (bytebufferout[pos + width - 1] & 0xff)) {
                            Mark(x - 1, y + 1, bytebufferout, width, max);
                        }
                    }
                    if ((x + 1 < width) && (y + 1 < height)) {
                        max = Math.max(bytebufferin[pos + width + 1] & 0xff, Color);
                        if (max < (bytebufferout[pos + width + 1] & 0xff)) {
                            Mark(x + 1, y + 1, bytebufferout, width, max);
                        }
                    }
                }
            }
            break;

            case BufferedImage.TYPE_USHORT_GRAY: {
                short[] shortbufferin = ((DataBufferUShort) reference.getRaster().getDataBuffer()).getData();
                short[] shortbufferout = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();

                int pos = 0, x, y, Color;
                for (y = 0; y < height; ++y) {
                    x = 0;

                    while (x < width) {
                        // Java shorts are signed, so 65535 is stored as -1; masking with 0xffff
                        // restores the unsigned value.
                        Color = shortbufferout[pos];
                        Color &= 0xffff;
                        // A pixel at 65535, the 16-bit ceiling, cannot lower any neighbour, so it
                        // is not queued.
                        if (Color < 65535) {
                            pq.add(new Pix(x, y, Color));
                        }
                        ++x;
                        ++pos;
                    }
                }

                int max;

                // Dilation
                while (!pq.isEmpty()) {
                    pix = pq.poll();

                    x = pix.x;
                    y = pix.y;
                    Color = pix.v;

                    pos = x + y * width;

                    if (y - 1 >= 0) {
                        // Same rule as the byte case, on 16-bit unsigned values.
                        max = Math.max(shortbufferin[pos - width] & 0xffff, Color);
                        if (max < (shortbufferout[pos - width] & 0xffff)) {
                            Mark(x, y - 1, shortbufferout, width, max);
                        }
                    }
                    if (y + 1 < height) {
                        max = Math.max(shortbufferin[pos + width] & 0xffff, Color);
                        if (max < (shortbufferout[pos + width] & 0xffff)) {
                            Mark(x, y + 1, shortbufferout, width, max);
                        }
                    }
                    if (x - 1 >= 0) {
                        max = Math.max(shortbufferin[pos - 1] & 0xffff, Color);
                        if (max < (shortbufferout[pos - 1] & 0xffff)) {
                            Mark(x - 1, y, shortbufferout, width, max);
                        }
                    }
                    if (x + 1 < width) {
                        max = Math.max(shortbufferin[pos + 1] & 0xffff, Color);
                        if (max < (shortbufferout[pos + 1] & 0xffff)) {
                            Mark(x + 1, y, shortbufferout, width, max);
                        }
                    }
                    if ((x - 1 >= 0) && (y - 1 >= 0)) {
                        max = Math.max(shortbufferin[pos - width - 1] & 0xffff, Color);
                        if (max < (shortbufferout[pos - width - 1] & 0xffff)) {
                            Mark(x - 1, y - 1, shortbufferout, width, max);
                        }
                    }
                    if ((x + 1 < width) && (y - 1 >= 0)) {
                        max = Math.max(shortbufferin[pos - width + 1] & 0xffff, Color);
                        if (max < (shortbufferout[pos - width + 1] & 0xffff)) {
                            Mark(x + 1, y - 1, shortbufferout, width, max);
                        }
                    }
                    if ((x - 1 >= 0) && (y + 1 < height)) {
                        max = Math.max(shortbufferin[pos + width - 1] & 0xffff, Color);
                        if (max < (shortbufferout[pos + width - 1] & 0xffff)) {
                            Mark(x - 1, y + 1, shortbufferout, width, max);
                        }
                    }
                    if ((x + 1 < width) && (y + 1 < height)) {
                        max = Math.max(shortbufferin[pos + width + 1] & 0xffff, Color);
                        if (max < (shortbufferout[pos + width + 1] & 0xffff)) {
                            Mark(x + 1, y + 1, shortbufferout, width, max);
                        }
                    }
                }
            }
            break;

            case BufferedImage.TYPE_BYTE_BINARY: {
                // Get image data
                WritableRaster wr = reference.getRaster();
                // Binary pixels are packed bits, so this case uses getSample and setSample on the
                // rasters instead of raw array offsets.
                WritableRaster wrres = result.getRaster();

                int x, y, max, Color = 0;

                // Init priority queue
                for (y = 0; y < height; ++y) {
                    for (x = 0; x < width; ++x) {
                        Color = wrres.getSample(x, y, 0);

                        // Only 0 pixels are queued: a pixel at 1 carries at least 1, and no binary
                        // sample exceeds 1, so it can never lower a neighbour.
                        if (Color == 0) {
                            pq.add(new Pix(x, y, Color));
                        }
                    }
                }

                // Dilation
                while (!pq.isEmpty()) {
                    pix = pq.poll();

                    x = pix.x;
                    y = pix.y;
                    Color = pix.v;

                    if (y - 1 >= 0) {
                        // Outputs are 0 or 1 here, so a neighbour drops from 1 to 0 only when its
                        // reference sample is 0.
                        max = Math.max(wr.getSample(x, y - 1, 0), Color);
                        if (max < wrres.getSample(x, y - 1, 0)) {
                            Mark(x, y - 1, wrres, max);
                        }
                    }
                    if (y + 1 < height) {
                        max = Math.max(wr.getSample(x, y + 1, 0), Color);
                        if (max < wrres.getSample(x, y + 1, 0)) {
                            Mark(x, y + 1, wrres, max);
                        }
                    }
                    if (x - 1 >= 0) {
                        max = Math.max(wr.getSample(x - 1, y, 0), Color);
                        if (max < wrres.getSample(x - 1, y, 0)) {
                            Mark(x - 1, y, wrres, max);
                        }
                    }
                    if (x + 1 < width) {
                        max = Math.max(wr.getSample(x + 1, y, 0), Color);
                        if (max < wrres.getSample(x + 1, y, 0)) {
                            Mark(x + 1, y, wrres, max);
                        }
                    }
                    if ((x - 1 >= 0) && (y - 1 >= 0)) {
                        max = Math.max(wr.getSample(x - 1, y - 1, 0), Color);
                        if (max < wrres.getSample(x - 1, y - 1, 0)) {
                            Mark(x - 1, y - 1, wrres, max);
                        }
                    }
                    if ((x + 1 < width) && (y - 1 >= 0)) {
                        max = Math.max(wr.getSample(x + 1, y - 1, 0), Color);
                        if (max < wrres.getSample(x + 1, y - 1, 0)) {
                            Mark(x + 1, y - 1, wrres, max);
                        }
                    }
                    if ((x - 1 >= 0) && (y + 1 < height)) {
                        max = Math.max(wr.getSample(x - 1, y + 1, 0), Color);
                        if (max < wrres.getSample(x - 1, y + 1, 0)) {
                            Mark(x - 1, y + 1, wrres, max);
                        }
                    }
                    if ((x + 1 < width) && (y + 1 < height)) {
                        max = Math.max(wr.getSample(x + 1, y + 1, 0), Color);
                        if (max < wrres.getSample(x + 1, y + 1, 0)) {
                            Mark(x + 1, y + 1, wrres, max);
                        }
                    }
                }
                wrres = null;
                wr = null;
            } break;

            default:
                // Any other image type, color types included, is rejected before the output is
                // changed.
                throw new IllegalArgumentException("Image type not supported.");
        } // End switch (type)
    }

    /**
     * Queues the pixel with its new value and writes that value to the output, so the output and
     * the queue stay in step. Used by the binary case.
     */
    private void Mark(int x, int y, WritableRaster raster, int value) {
        pq.add(new Pix(x, y, value));
        raster.setSample(x, y, 0, value);
    }

    /**
     * Byte version: the value is 0..255, so the cast stores it unchanged apart from its sign.
     */
    private void Mark(int x, int y, byte[] raster, int width, int value) {
        pq.add(new Pix(x, y, value));
        raster[x + y * width] = (byte) value;
    }

    /**
     * Unsigned-short version: values up to 65535 are narrowed to short and read back with &
     * 0xffff.
     */
    private void Mark(int x, int y, short[] raster, int width, int value) {
        pq.add(new Pix(x, y, value));
        raster[x + y * width] = (short) value;
    }

    /**
     * The DV members always throw Error here.
     */
    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * No 3D structuring element is kept; the getter returns null and the setter ignores its
     * argument.
     */
    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

    public void setStructuringElement3D(StructuringElement3D se) {
    }

    /**
     * Allocates a result shaped like reference, then stores the marker and runs the double-array
     * flooding.
     */
    public double[][] Filter(double[][] reference, int nbCPU, double[][] marker) {
        double[][] result = ArrayNew.Same(reference);
        Filter(reference, marker, result, nbCPU);
        return result;
    }

    /**
     * Stores the marker on the instance, so a later two-array call reuses it.
     */
    public void Filter(double[][] reference, double[][] marker, double[][] result, int nbCPU) {
        Marker(marker);
        Filter(reference, result, nbCPU);
    }

    public double[][] Filter(double[][] reference, int nbCPU) {
        double[][] result = ArrayNew.Same(reference);
        Filter(reference, result, nbCPU);
        return result;
    }

    public void Filter(double[][] reference, double[][] result, int nbCPU) {
        // Needs markerdouble set by Marker(double[][]) with the same dimensions as reference.
        if (!ArrayTools.areDimensionsEqual(reference, markerdouble)) {
            throw new IllegalArgumentException("Dimensions or type of reference and marker are different.");
        }

        PixDouble pix = null;
        int height = reference.length;
        // Reads the width from the first row, so reference needs at least one row, with rows
        // assumed to be of equal length.
        int width = reference[0].length;
        int x, y;
        double max;
        double Color;



        ArrayNew.Copy(markerdouble, result);

        // init queue
        pqdouble.clear();

        // Every pixel is queued, since no fixed ceiling value marks pixels that cannot lower a
        // neighbour.
        for (y = 0; y < height; ++y) {
            x = 0;
            while (x < width) {
                pqdouble.add(new PixDouble(x, y, result[y][x]));
                ++x;
            }
        }


        // Dilation
        while (!pqdouble.isEmpty()) {
            pix = pqdouble.poll();

            x = pix.x;
            y = pix.y;
            Color = pix.v;

            if (y - 1 >= 0) {
                // Same rule as the integer cases, indexed as [row][column] instead of by flat
                // offset.
                max = Math.max(reference[y - 1][x], Color);
                if (max < result[y - 1][x]) {
                    Mark(x, y - 1, result, max);
                }

            }
            if (y + 1 < height) {
                max = Math.max(reference[y + 1][x], Color);
                if (max < result[y + 1][x]) {
                    Mark(x, y + 1, result, max);
                }
            }
            if (x - 1 >= 0) {
                max = Math.max(reference[y][x - 1], Color);
                if (max < result[y][x - 1]) {
                    Mark(x - 1, y, result, max);
                }
            }
            if (x + 1 < width) {
                max = Math.max(reference[y][x + 1], Color);
                if (max < result[y][x + 1]) {
                    Mark(x + 1, y, result, max);
                }
            }
            if ((x - 1 >= 0) && (y - 1 >= 0)) {
                max = Math.max(reference[y - 1][x - 1], Color);
                if (max < result[y - 1][x - 1]) {
                    Mark(x - 1, y - 1, result, max);
                }
            }
            if ((x + 1 < width) && (y - 1 >= 0)) {
                max = Math.max(reference[y - 1][x + 1], Color);
                if (max < result[y - 1][x + 1]) {
                    Mark(x + 1, y - 1, result, max);
                }
            }
            if ((x - 1 >= 0) && (y + 1 < height)) {
                max = Math.max(reference[y + 1][x - 1], Color);
                if (max < result[y + 1][x - 1]) {
                    Mark(x - 1, y + 1, result, max);
                }
            }
            if ((x + 1 < width) && (y + 1 < height)) {
                max = Math.max(reference[y + 1][x + 1], Color);
                if (max < result[y + 1][x + 1]) {
                    Mark(x + 1, y + 1, result, max);
                }
            }
        }
    }

    /**
     * Double version of Mark: queues the pixel, then writes the lowered value into the array.
     */
    private void Mark(int x, int y, double[][] array, double value) {
        pqdouble.add(new PixDouble(x, y, value));
        array[y][x] = value;
    }

    /**
     * Keeps the caller's image itself, so changes made to it before the next Filter call are seen
     * by that call.
     */
    public void Marker(BufferedImage marker) {
        this.marker = null;
        this.marker = marker;
    }

    public BufferedImage Marker() {
        return marker;
    }

    /**
     * The DV marker methods always throw Error.
     */
    public void Marker(DV Marker) {
        throw new Error("Method not implemented (yet).");
    }

    public DV Marker3D() {
        throw new Error("Method not implemented (yet).");
    }

    /**
     * Keeps the caller's array itself as the marker for the double-array Filter methods.
     */
    public void Marker(double[][] marker) {
        markerdouble = null;
        markerdouble = marker;
    }

    public double[][] MarkerDouble() {
        return markerdouble;
    }

    /**
     * No structuring element is kept: this returns null and the setter below ignores its argument.
     */
    public StructuringElement getStructuringElement() {
        return null;
    }

    public void setStructuringElement(StructuringElement ES) {

    }

    /**
     * Takes no parameters; the getter returns null.
     */
    public void Parameters(Object... parameters) {
    }

    public List<Object> Parameters() {
        return null;
    }

    /**
     * The border-effect sizes always throw IllegalStateException.
     */
    public int BorderEffectSizeX() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public int BorderEffectSizeY() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public int BorderEffectSizeZ() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    /**
     * Cloning always throws UnsupportedOperationException.
     */
    public MorphoFilterMarker Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }

}
