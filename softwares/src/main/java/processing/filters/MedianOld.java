package processing.filters;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

public class MedianOld implements SignalFilter {

    private int Order = -1;
    private boolean square = true;
    private boolean[][] circular = null;
    private int ForbiddenValue = -1;
    private MedianThread[] threads = null;
    private int nbFreeThreads = 0;

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {

        // The result is created with the source's width, height and type, which is exactly what
        // the two-image overload checks for.
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());

        Filter(source, result, nbCPU);

        return result;
    }

    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {

        // Both images must have identical width, height and image type, because every worker
        // indexes source and result with the same coordinates and offsets.
        if (!ImageTools.areDimensionsAndTypeEqual(source, result))
            throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
        // Order stays at -1 until Parameters has been called, so reaching this check means the
        // filter has not been configured.
        if (Order < 0)
            throw new IllegalArgumentException("Order not specified (use method Parameters).");

        int width = source.getWidth(), height = source.getHeight(), i;

        // The workers are kept between calls and reused as long as nbCPU stays the same. A
        // different count stops them and starts a new set.
        if (threads == null || threads.length != nbCPU) {
            nbFreeThreads = 0;
            if (threads != null)
                for (i = 0; i < threads.length; i++)
                    threads[i].interrupt();
            threads = null;
            threads = new MedianThread[nbCPU];
            for (i = 0; i < nbCPU; i++) {
                threads[i] = new MedianThread();
                threads[i].setDaemon(true);
                threads[i].start();
            }
            // wait until every worker is ready
            synchronized (this) {
                while (nbFreeThreads != nbCPU)
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
        }
        // The counter is reset here so it can count the workers as they finish this run. Each
        // finished worker increments it once when it goes back to waiting.
        nbFreeThreads = 0;
        // With nbCPU equal to zero, this division throws ArithmeticException. Otherwise each band
        // is height / nbCPU rows high, rounded down. For example, height 10 and nbCPU 3 give step
        // 3 and the bands [0,3), [3,6) and [6,10).
        int step = height / nbCPU;
        for (i = 0; i < nbCPU - 1; i++) {
            threads[i].setConditions(source, result, Order, square, 0, i * step, width, (i + 1) * step);
            synchronized (threads[i].lock) {
                threads[i].lock.notify();
            }
        }
        // The loop leaves i at nbCPU - 1. The last worker therefore gets every row from i * step
        // to height, which includes the remainder lost in the division.
        threads[i].setConditions(source, result, Order, square, 0, i * step, width, height);
        // notify is called while holding the worker's lock. The worker holds that same lock from
        // its addFreeThread call until it is inside lock.wait, so this notify can only reach a
        // worker that is already waiting.
        synchronized (threads[i].lock) {
            threads[i].lock.notify();
        }

        // This blocks until every worker has called addFreeThread again, which means every band
        // has been written to result.
        synchronized (this) {
            while (nbFreeThreads != nbCPU)
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }
    }

    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Parameters(Object... parameters) {

        if (parameters.length != 3)
            throw new IllegalArgumentException("Exactly 3 parameters required.");

        Order = (Integer) parameters[0];
        square = (Boolean) parameters[1];
        ForbiddenValue = (Integer) parameters[2];

        // The circular mask is rebuilt only when square is false. A later call with square set to
        // true leaves the previous mask in place, and nothing reads it while square is true.
        if (!square) {
            Metric metric = new Euclidian();
            double epsilon = 0.001;
            // The mask covers the whole (2*Order+1) x (2*Order+1) window. Cell [Order][Order] is
            // the centre pixel.
            int size = (2 * Order + 1);
            circular = new boolean[size][size];
            for (int k = 0; k < size; k++)
                for (int l = 0; l < size; l++) {
                    // A cell is kept when the Euclidean distance from (k, l) to the centre is less
                    // than Order plus a small epsilon. The epsilon lets cells lying exactly at
                    // distance Order count as inside. For example, with Order 1 the four edge
                    // neighbours lie at distance 1 and are kept, while the corners lie at about
                    // 1.414 and are dropped, which leaves 5 of the 9 cells. The centre cell is
                    // always kept because its distance is 0.
                    circular[k][l] = (metric.Distance(k, l, 0., Order, Order, 0.) < Order + epsilon);
                }
            metric = null;
        }
    }

    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<Object>(3);
        params.add(Order);
        params.add(square);
        params.add(ForbiddenValue);
        return params;
    }

    @Override
    public int BorderEffectSizeX() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    @Override
    public int BorderEffectSizeY() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    @Override
    public int BorderEffectSizeZ() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    @Override
    public SignalFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }

    /**
     * Workers call this to report that they are idle. The method synchronizes on the enclosing
     * filter, and notify wakes the Filter call that is waiting on that same monitor for the
     * counter to reach nbCPU.
     */
    protected synchronized void addFreeThread() {
        nbFreeThreads++;
        this.notify();
    }

    /**
     * This worker loops until it is interrupted. It reports itself free, waits on lock for a job
     * set by setConditions, filters its band, and then reports itself free again.
     */
    private class MedianThread extends Thread {

        private int order, width, height, type, channel;
        private boolean square;
        private int minx, maxx, miny, maxy;

        private WritableRaster wr = null, wrr = null;
        private short[] shortbufferin = null, shortbufferout = null;
        private byte[] bytebufferin = null, bytebufferout = null;
        private int[] buffer = null;
        /**
         * Filter and this worker coordinate their start handshake on this lock.
         */
        public Object lock = new Object();

        public MedianThread() {
        }

        /**
         * This stores the band bounds [minx, maxx) x [miny, maxy) and chooses how pixels will be
         * accessed. Packed-int and binary images go through the raster sample methods. Byte and
         * ushort images use their backing arrays directly, addressed by interleaved offsets.
         */
        public void setConditions(BufferedImage Original, BufferedImage Result,
                                  int order, boolean square, int minx, int miny,
                                  int maxx, int maxy) {
            this.order = order;
            this.square = square;
            this.minx = minx;
            this.miny = miny;
            this.maxx = maxx;
            this.maxy = maxy;

            width = Original.getWidth();
            height = Original.getHeight();
            type = Original.getType();

            switch (Original.getType()) {
                case BufferedImage.TYPE_INT_RGB:
                case BufferedImage.TYPE_INT_ARGB:
                case BufferedImage.TYPE_INT_BGR:
                case BufferedImage.TYPE_BYTE_BINARY:
                    wr = Original.getRaster();
                    wrr = Result.getRaster();
                    // channel is the number of bands, and each band is filtered on its own.
                    channel = wr.getNumBands();
                    break;
                case BufferedImage.TYPE_3BYTE_BGR:
                case BufferedImage.TYPE_4BYTE_ABGR:
                case BufferedImage.TYPE_BYTE_GRAY:
                    bytebufferin = ((DataBufferByte) Original.getRaster()
                            .getDataBuffer()).getData();
                    bytebufferout = ((DataBufferByte) Result.getRaster()
                            .getDataBuffer()).getData();
                    // In the byte buffers the samples of one pixel sit next to each other, so
                    // channel is also the stride from one pixel to the next.
                    channel = Original.getRaster().getNumBands();
                    break;
                // The ushort gray case never sets channel, because that branch treats the image as
                // one sample per pixel.
                case BufferedImage.TYPE_USHORT_GRAY:
                    shortbufferin = ((DataBufferUShort) Original.getRaster()
                            .getDataBuffer()).getData();
                    shortbufferout = ((DataBufferUShort) Result.getRaster()
                            .getDataBuffer()).getData();
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unsupported image type.");
            }

            // The window buffer is reallocated only when the window area changes size. Otherwise
            // the same array is reused for every pixel of every run.
            if (buffer == null
                    || buffer.length != (2 * order + 1) * (2 * order + 1)) {
                buffer = new int[(2 * Order + 1) * (2 * Order + 1)];
            }
        }

        @Override
        public void run() {

            while (true) {

                // addFreeThread is called while this lock is held and lock.wait releases it.
                // Because Filter can only notify while holding the lock, it cannot notify in the
                // gap between this worker reporting free and starting to wait.
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }

                // inner region where the whole window fits in the image; the rest is handled as border
                int MinX = (minx < order) ? order : minx;
                int MinY = (miny < order) ? order : miny;
                int MaxX = (maxx >= width - order) ? width - order : maxx;
                int MaxY = (maxy >= height - order) ? height - order : maxy;

                switch (type) {
                    case BufferedImage.TYPE_INT_RGB:
                    case BufferedImage.TYPE_INT_ARGB:
                    case BufferedImage.TYPE_INT_BGR:
                    case BufferedImage.TYPE_BYTE_BINARY:
                        if (square) {
                            for (int c = 0; c < channel; c++) {
                                // This first pass covers the inner pixels. Every window holds all
                                // (2*Order+1)^2 samples.
                                for (int y = MinY; y < MaxY; y++) {
                                    for (int x = MinX; x < MaxX; x++) {
                                        int n = 0;
                                        for (int k = -Order; k <= Order; k++) {
                                            for (int l = -Order; l <= Order; l++) {
                                                buffer[n++] = wr.getSample(x + k,
                                                        y + l, c);
                                            }
                                        }

                                        // Only the first n entries are sorted, because the buffer
                                        // can be longer than the number of samples collected.
                                        // buffer[n / 2] is the middle value. When n is even it is
                                        // the upper of the two middle values.
                                        Arrays.sort(buffer, 0, n);
                                        wrr.setSample(x, y, c, buffer[n / 2]);
                                    }
                                }
                            }
                            // This second pass visits only the pixels outside the inner rectangle.
                            // Window positions that fall off the image are skipped, so n there is
                            // smaller than the full window. For example, a corner pixel with Order
                            // 1 collects 4 samples and takes the third smallest.
                            for (int c = 0; c < channel; c++) {
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        // Inner pixels were already written by the first pass and
                                        // are skipped here.
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++) {
                                                for (int l = -Order; l <= Order; l++) {
                                                    if (0 <= x + k && x + k < width
                                                            && 0 <= y + l
                                                            && y + l < height) {
                                                        buffer[n++] = wr.getSample(
                                                                x + k, y + l, c);
                                                    }
                                                }
                                            }

                                            Arrays.sort(buffer, 0, n);
                                            wrr.setSample(x, y, c, buffer[n / 2]);
                                        }
                                    }
                                }
                            }
                        } else {
                            for (int c = 0; c < channel; c++) {
                                for (int y = MinY; y < MaxY; y++) {
                                    for (int x = MinX; x < MaxX; x++) {
                                        int n = 0;
                                        for (int k = -Order; k <= Order; k++) {
                                            for (int l = -Order; l <= Order; l++) {
                                                // Only the cells set in the circular mask are
                                                // collected, so n equals the number of cells in the
                                                // mask rather than the full square area.
                                                if (circular[Order + k][Order
                                                        + l])
                                                    buffer[n++] = wr.getSample(
                                                            x + k, y + l, c);
                                            }
                                        }

                                        Arrays.sort(buffer, 0, n);
                                        wrr.setSample(x, y, c, buffer[n / 2]);
                                    }
                                }
                            }
                            for (int c = 0; c < channel; c++) {
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++)
                                                for (int l = -Order; l <= Order; l++)
                                                    if (circular[Order + k][Order
                                                            + l])
                                                        if (0 <= x + k
                                                                && x + k < width
                                                                && 0 <= y + l
                                                                && y + l < height)
                                                            buffer[n++] = wr
                                                                    .getSample(x + k,
                                                                            y + l, c);

                                            Arrays.sort(buffer, 0, n);
                                            wrr.setSample(x, y, c, buffer[n / 2]);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case BufferedImage.TYPE_3BYTE_BGR:
                    case BufferedImage.TYPE_4BYTE_ABGR:
                        // This is the number of bytes in one image row. Moving one row changes the
                        // offset by widthchannel, and moving one pixel changes it by channel.
                        int widthchannel = width * channel;
                        if (square) {
                            for (int c = 0; c < channel; c++) {

                                // posori is the offset of sample c at column 0 of row y. It
                                // advances by one row each time y increases.
                                for (int y = MinY, posori = MinY * widthchannel
                                        + c; y < MaxY; y++, posori += widthchannel) {
                                    for (int x = MinX, pos = posori + MinX
                                            * channel; x < MaxX; x++, pos += channel) {
                                        int n = 0;
                                        for (int k = -Order; k <= Order; k++) {
                                            for (int l = -Order; l <= Order; l++) {
                                                // Window offset (k, l) lies k pixels along the row
                                                // and l rows down from pos. Masking with 0xff reads
                                                // the byte as unsigned 0..255, so the sort orders
                                                // the values correctly.
                                                buffer[n++] = bytebufferin[pos
                                                        + l * widthchannel + k
                                                        * channel] & 0xff;
                                            }
                                        }

                                        Arrays.sort(buffer, 0, n);
                                        // Each median is written to the same offset pos in the
                                        // output buffer, so each channel only ever takes values
                                        // from its own channel.
                                        bytebufferout[pos] = (byte) buffer[n / 2];
                                    }
                                }
                            }
                            for (int c = 0; c < channel; c++)
                                for (int y = 0; y < height; y++)
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            // The offset of sample c for pixel (x, y) is y * width
                                            // * channel + x * channel + c. For example, with width
                                            // 4 and channel 3, pixel (1, 2) channel 0 is at offset
                                            // 27.
                                            int pos = y * widthchannel + x
                                                    * channel + c;
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++) {
                                                for (int l = -Order; l <= Order; l++) {
                                                    if (0 <= x + k
                                                            && x + k < width
                                                            && 0 <= y + l
                                                            && y + l < height) {
                                                        buffer[n++] = bytebufferin[pos
                                                                + l * widthchannel
                                                                + k * channel] & 0xff;
                                                    }
                                                }
                                            }
                                            Arrays.sort(buffer, 0, n);
                                            bytebufferout[pos] = (byte) buffer[n / 2];
                                        }
                                    }
                        } else {
                            for (int c = 0; c < channel; c++) {
                                for (int y = MinY, posori = MinY * widthchannel
                                        + c; y < MaxY; y++, posori += widthchannel) {
                                    for (int x = MinX, pos = posori + MinX
                                            * channel; x < MaxX; x++, pos += channel) {
                                        int n = 0;
                                        for (int k = -Order; k <= Order; k++) {
                                            for (int l = -Order; l <= Order; l++) {
                                                if (circular[Order + k][Order
                                                        + l])
                                                    buffer[n++] = bytebufferin[pos
                                                            + l * widthchannel
                                                            + k * channel] & 0xff;
                                            }
                                        }
                                        Arrays.sort(buffer, 0, n);
                                        bytebufferout[pos] = (byte) (buffer[n / 2]);
                                    }
                                }
                            }
                            for (int c = 0; c < channel; c++) {
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int pos = y * widthchannel + x
                                                    * channel + c;
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++) {
                                                for (int l = -Order; l <= Order; l++) {
                                                    if (circular[Order + k][Order
                                                            + l]) {

                                                        if (0 <= x + k
                                                                && x + k < width
                                                                && 0 <= y + l
                                                                && y + l < height) {
                                                            buffer[n++] = bytebufferin[pos
                                                                    + l
                                                                    * widthchannel
                                                                    + k
                                                                    * channel] & 0xff;
                                                        }
                                                    }
                                                }
                                            }
                                            Arrays.sort(buffer, 0, n);
                                            bytebufferout[pos] = (byte) (buffer[n / 2]);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case BufferedImage.TYPE_BYTE_GRAY:
                        // A negative ForbiddenValue means every value takes part in the median.
                        // Only the gray byte and ushort types support a forbidden value.
                        if (ForbiddenValue < 0) {
                            if (square) {

                                // Gray bytes hold one sample per pixel, so pos equals y * width +
                                // x.
                                for (int y = MinY, posori = MinY * width; y < MaxY; y++, posori += width) {
                                    for (int x = MinX, pos = posori + MinX; x < MaxX; x++, pos++) {
                                        int n = 0;
                                        for (int k = -Order; k <= Order; k++) {
                                            for (int l = -Order; l <= Order; l++) {
                                                buffer[n++] = bytebufferin[pos + l
                                                        * width + k] & 0xff;
                                            }
                                        }

                                        Arrays.sort(buffer, 0, n);
                                        bytebufferout[pos] = (byte) buffer[n / 2];
                                    }
                                }
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int pos = y * width + x;
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++) {
                                                for (int l = -Order; l <= Order; l++) {
                                                    if (0 <= x + k
                                                            && x + k < width
                                                            && 0 <= y + l
                                                            && y + l < height)
                                                        buffer[n++] = bytebufferin[pos
                                                                + l * width + k] & 0xff;
                                                }
                                            }

                                            Arrays.sort(buffer, 0, n);
                                            bytebufferout[pos] = (byte) buffer[n / 2];
                                        }
                                    }
                                }
                            } else {
                                for (int y = MinY, posori = MinY * width; y < MaxY; y++, posori += width) {
                                    for (int x = MinX, pos = posori + MinX; x < MaxX; x++, pos++) {
                                        int n = 0;
                                        for (int k = -Order; k <= Order; k++) {
                                            for (int l = -Order; l <= Order; l++) {
                                                if (circular[Order + k][Order + l])
                                                    buffer[n++] = bytebufferin[pos
                                                            + l * width + k] & 0xff;
                                            }
                                        }

                                        Arrays.sort(buffer, 0, n);
                                        bytebufferout[pos] = (byte) buffer[n / 2];
                                    }
                                }
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int pos = y * width + x;
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++) {
                                                for (int l = -Order; l <= Order; l++) {
                                                    if (circular[Order + k][Order
                                                            + l])
                                                        if (0 <= x + k
                                                                && x + k < width
                                                                && 0 <= y + l
                                                                && y + l < height)
                                                            buffer[n++] = bytebufferin[pos
                                                                    + l * width + k] & 0xff;
                                                }
                                            }

                                            Arrays.sort(buffer, 0, n);
                                            bytebufferout[pos] = (byte) buffer[n / 2];
                                        }
                                    }
                                }
                            }
                        } else {
                            // pixels holding the forbidden value are copied unchanged and ignored in the neighbourhoods
                            if (square) {

                                for (int y = MinY, posori = MinY * width; y < MaxY; y++, posori += width) {
                                    for (int x = MinX, pos = posori + MinX; x < MaxX; x++, pos++) {
                                        // A pixel that holds the forbidden value is copied to the
                                        // output as it is. A pixel that does not is filtered using
                                        // only its non-forbidden neighbours. The centre of such a
                                        // pixel always counts, so n is at least 1 and buffer[n /
                                        // 2] always exists.
                                        if ((bytebufferin[pos] & 0xff) == ForbiddenValue)
                                            bytebufferout[pos] = bytebufferin[pos];
                                        else {
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++) {
                                                for (int l = -Order; l <= Order; l++) {
                                                    int v = bytebufferin[pos + l
                                                            * width + k] & 0xff;
                                                    // Forbidden neighbours are left out of the count, so
                                                    // the median comes only from valid samples.
                                                    if (v != ForbiddenValue)
                                                        buffer[n++] = v;
                                                }
                                            }

                                            Arrays.sort(buffer, 0, n);
                                            bytebufferout[pos] = (byte) buffer[n / 2];
                                        }
                                    }
                                }
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int pos = y * width + x;
                                            // The border pixels follow the same forbidden-value
                                            // rule, with both the image bounds and the forbidden
                                            // value reducing the samples collected.
                                            if ((bytebufferin[pos] & 0xff) == ForbiddenValue)
                                                bytebufferout[pos] = bytebufferin[pos];
                                            else {
                                                int n = 0;
                                                for (int k = -Order; k <= Order; k++) {
                                                    for (int l = -Order; l <= Order; l++) {
                                                        if (0 <= x + k
                                                                && x + k < width
                                                                && 0 <= y + l
                                                                && y + l < height) {
                                                            int v = bytebufferin[pos
                                                                    + l * width
                                                                    + k] & 0xff;
                                                            if (v != ForbiddenValue)
                                                                buffer[n++] = v;
                                                        }
                                                    }
                                                }

                                                Arrays.sort(buffer, 0, n);
                                                bytebufferout[pos] = (byte) buffer[n / 2];
                                            }
                                        }
                                    }
                                }
                            } else {
                                for (int y = MinY, posori = MinY * width; y < MaxY; y++, posori += width) {
                                    for (int x = MinX, pos = posori + MinX; x < MaxX; x++, pos++) {
                                        if ((bytebufferin[pos] & 0xff) == ForbiddenValue)
                                            bytebufferout[pos] = bytebufferin[pos];
                                        else {
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++) {
                                                for (int l = -Order; l <= Order; l++) {
                                                    // In the circular window, a sample has to pass the
                                                    // mask and also differ from the forbidden value
                                                    // before it is counted.
                                                    if (circular[Order + k][Order
                                                            + l]) {
                                                        int v = bytebufferin[pos
                                                                + l * width + k] & 0xff;
                                                        if (v != ForbiddenValue)
                                                            buffer[n++] = v;
                                                    }
                                                }
                                            }

                                            Arrays.sort(buffer, 0, n);
                                            bytebufferout[pos] = (byte) buffer[n / 2];
                                        }
                                    }
                                }
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int pos = y * width + x;
                                            if ((bytebufferin[pos] & 0xff) == ForbiddenValue)
                                                bytebufferout[pos] = bytebufferin[pos];
                                            else {
                                                int n = 0;
                                                for (int k = -Order; k <= Order; k++) {
                                                    for (int l = -Order; l <= Order; l++) {
                                                        if (circular[Order + k][Order
                                                                + l])
                                                            if (0 <= x + k
                                                                    && x + k < width
                                                                    && 0 <= y
                                                                    + l
                                                                    && y + l < height) {
                                                                int v = bytebufferin[pos
                                                                        + l
                                                                        * width
                                                                        + k] & 0xff;
                                                                if (v != ForbiddenValue)
                                                                    buffer[n++] = v;
                                                            }
                                                    }
                                                }

                                                Arrays.sort(buffer, 0, n);
                                                bytebufferout[pos] = (byte) buffer[n / 2];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case BufferedImage.TYPE_USHORT_GRAY:
                        if (ForbiddenValue < 0) {
                            if (square) {

                                for (int y = MinY, posori = MinY * width; y < MaxY; y++, posori += width) {
                                    for (int x = MinX, pos = posori + MinX; x < MaxX; x++, pos++) {
                                        int n = 0;
                                        for (int k = -Order; k <= Order; k++) {
                                            for (int l = -Order; l <= Order; l++) {
                                                // Masking with 0xffff reads the short as unsigned
                                                // 0..65535, so values above 32767 sort above the
                                                // smaller ones instead of coming out negative.
                                                buffer[n++] = shortbufferin[pos
                                                        + l * width + k] & 0xffff;

                                            }
                                        }

                                        Arrays.sort(buffer, 0, n);
                                        // The cast back to short keeps the low 16 bits, which
                                        // gives back the original unsigned sample.
                                        shortbufferout[pos] = (short) buffer[n / 2];

                                    }
                                }
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int pos = y * width + x;
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++) {
                                                for (int l = -Order; l <= Order; l++) {
                                                    if (0 <= x + k
                                                            && x + k < width
                                                            && 0 <= y + l
                                                            && y + l < height)
                                                        buffer[n++] = shortbufferin[pos
                                                                + l * width + k] & 0xffff;
                                                }
                                            }

                                            Arrays.sort(buffer, 0, n);
                                            shortbufferout[pos] = (short) buffer[n / 2];
                                        }
                                    }
                                }
                            } else {
                                for (int y = MinY, posori = MinY * width; y < MaxY; y++, posori += width) {
                                    for (int x = MinX, pos = posori + MinX; x < MaxX; x++, pos++) {
                                        int n = 0;
                                        for (int k = -Order; k <= Order; k++) {
                                            for (int l = -Order; l <= Order; l++) {
                                                if (circular[Order + k][Order + l])
                                                    buffer[n++] = shortbufferin[pos
                                                            + l * width + k] & 0xffff;
                                            }
                                        }

                                        Arrays.sort(buffer, 0, n);
                                        shortbufferout[pos] = (short) buffer[n / 2];
                                    }
                                }
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int pos = y * width + x;
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++) {
                                                for (int l = -Order; l <= Order; l++) {
                                                    if (circular[Order + k][Order
                                                            + l])
                                                        if (0 <= x + k
                                                                && x + k < width
                                                                && 0 <= y + l
                                                                && y + l < height)
                                                            buffer[n++] = shortbufferin[pos
                                                                    + l * width + k] & 0xffff;
                                                }
                                            }

                                            Arrays.sort(buffer, 0, n);
                                            shortbufferout[pos] = (short) buffer[n / 2];
                                        }
                                    }
                                }

                            }
                        } else {
                            // pixels holding the forbidden value are copied unchanged and ignored in the neighbourhoods
                            if (square) {

                                for (int y = MinY, posori = MinY * width; y < MaxY; y++, posori += width) {
                                    for (int x = MinX, pos = posori + MinX; x < MaxX; x++, pos++) {
                                        // As with gray bytes, pixels holding the forbidden value
                                        // are copied unchanged. The comparison uses the unsigned
                                        // value, so ForbiddenValue can be anywhere in 0..65535.
                                        if ((shortbufferin[pos] & 0xffff) == ForbiddenValue)
                                            shortbufferout[pos] = shortbufferin[pos];
                                        else {
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++) {
                                                for (int l = -Order; l <= Order; l++) {
                                                    int v = shortbufferin[pos + l
                                                            * width + k] & 0xffff;
                                                    // Forbidden neighbours are left out of the median.
                                                    // The centre pixel is not forbidden here, so n is at
                                                    // least 1.
                                                    if (v != ForbiddenValue)
                                                        buffer[n++] = v;
                                                }
                                            }

                                            Arrays.sort(buffer, 0, n);
                                            shortbufferout[pos] = (short) buffer[n / 2];
                                        }
                                    }
                                }
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int pos = y * width + x;
                                            if ((shortbufferin[pos] & 0xffff) == ForbiddenValue)
                                                shortbufferout[pos] = shortbufferin[pos];
                                            else {
                                                int n = 0;
                                                for (int k = -Order; k <= Order; k++) {
                                                    for (int l = -Order; l <= Order; l++) {
                                                        if (0 <= x + k
                                                                && x + k < width
                                                                && 0 <= y + l
                                                                && y + l < height) {
                                                            int v = shortbufferin[pos
                                                                    + l * width
                                                                    + k] & 0xffff;
                                                            if (v != ForbiddenValue)
                                                                buffer[n++] = v;
                                                        }
                                                    }
                                                }

                                                Arrays.sort(buffer, 0, n);
                                                shortbufferout[pos] = (short) buffer[n / 2];
                                            }
                                        }
                                    }
                                }
                            } else {
                                for (int y = MinY, posori = MinY * width; y < MaxY; y++, posori += width) {
                                    for (int x = MinX, pos = posori + MinX; x < MaxX; x++, pos++) {
                                        if ((shortbufferin[pos] & 0xffff) == ForbiddenValue)
                                            shortbufferout[pos] = shortbufferin[pos];
                                        else {
                                            int n = 0;
                                            for (int k = -Order; k <= Order; k++)
                                                for (int l = -Order; l <= Order; l++)
                                                    if (circular[Order + k][Order
                                                            + l]) {
                                                        int v = shortbufferin[pos
                                                                + l * width + k] & 0xffff;
                                                        if (v != ForbiddenValue)
                                                            buffer[n++] = v;
                                                    }

                                            Arrays.sort(buffer, 0, n);
                                            shortbufferout[pos] = (short) buffer[n / 2];
                                        }
                                    }
                                }
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        if (x < MinX || MaxX <= x || y < MinY
                                                || MaxY <= y) {
                                            int pos = y * width + x;
                                            // On the border, a pixel's samples are limited by the
                                            // image bounds, the circular mask and the forbidden
                                            // value together.
                                            if ((shortbufferin[pos] & 0xffff) == ForbiddenValue)
                                                shortbufferout[pos] = shortbufferin[pos];
                                            else {
                                                int n = 0;
                                                for (int k = -Order; k <= Order; k++)
                                                    for (int l = -Order; l <= Order; l++)
                                                        if (circular[Order + k][Order
                                                                + l])
                                                            if (0 <= x + k
                                                                    && x + k < width
                                                                    && 0 <= y
                                                                    + l
                                                                    && y + l < height) {
                                                                int v = shortbufferin[pos
                                                                        + l
                                                                        * width
                                                                        + k] & 0xffff;
                                                                if (v != ForbiddenValue)
                                                                    buffer[n++] = v;
                                                            }

                                                Arrays.sort(buffer, 0, n);
                                                shortbufferout[pos] = (short) buffer[n / 2];
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "Color type not yet supported.");
                }
            }
        }
    }

}
