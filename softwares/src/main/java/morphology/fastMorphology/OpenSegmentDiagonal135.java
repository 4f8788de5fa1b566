/*
 * Computes a grey-level morphological opening along the north-west to south-east diagonals of an
 * image with a segment of sewidth pixels. Diagonals are numbered from 0 to width+height-1: first
 * those starting on the left column from the bottom row upward, then those starting on the top row
 * from left to right. This range is cut into contiguous chunks, and each chunk goes to one worker
 * of a pool. Each worker scans its diagonals once with a stack of increasing grey levels and
 * writes straight into the result image's buffer or raster. The controller and the workers hand
 * off through each worker's lock and a free-worker counter guarded by this object's monitor, so an
 * image Filter call returns only once every worker has parked again. The DV, double-array,
 * border-size and clone methods all end in an exception.
 */
package morphology.fastMorphology;

import arrays.ArrayNew;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Diagonal opening segmentation filter.
 * <br><br>
 * Class to perform a segmenation opening using a segment of 2n+1 pixels (n = 0, 1, 2 ...) in length
 * oriented in a north-west to south-east mode.<br><br>
 * The procedure is run on a single image, but can use many threads via {@link #Filter(BufferedImage, BufferedImage, int)}.
 * It is not (yet) available for 2D arrays (double) nor for 3D images.<br><br>
 * This filter doesn't need any StructuringElement (actually returns null). The order of a
 * StructuringElement gives a width of 2*order+1, while the size given through "Parameters"
 * is used as is (so, be careful when using StructuringElements and "Parameters" setting).
 */
public class OpenSegmentDiagonal135 implements MorphoFilter
{
    /**
     * Worker pool kept across Filter calls; it is rebuilt only when the requested thread count
     * differs from its length, or after Kill has set it to null.
     */
    private OpenSegmentDiagonal135Thread[] threads = null;
    /**
     * Number of workers currently parked and ready, guarded by this object's monitor through
     * addFreeThread. The controller waits until it equals nbCPU, once after building the pool and
     * once after dispatching work.
     */
    private int nbFreeThreads = 0;
    /**
     * Segment length in pixels; 0 means not set. It is written by setStructuringElement (as
     * 2*order+1), by Parameters (as given) and by the explicit-width Filter overload. The
     * overloads without a width reuse the stored value.
     */
    private int sewidth = 0;

    /**
     * No thread is created here; the pool is first built by an image Filter call.
     */
    public OpenSegmentDiagonal135(){}

    /**
     * Stops every pooled worker and drops the pool, so the next image Filter call starts fresh
     * workers. Synchronized on this, the same monitor that addFreeThread and the controller's
     * waits use.
     */
    @Override
    public synchronized void Kill()
    {
        if(threads != null)
        {
            for(int i = 0; i < threads.length; ++i)
            {
                // The worker returns from run once woken with its Kill flag set; clearing the slot
                // drops the reference to the stopped thread.
                threads[i].Kill();
                threads[i] = null;
            }
        }
        threads = null;
    }

    /**
     * Processes an image source and put the results in a new image (which is
     * returned). The diagonals are split among nbCPU threads. Except for 2D images,
     * it may be faster when you want to process multiple layers to choose the
     * distribution of processing accross different layers (parallelizing outside
     * this method). This method is faster for 2D images only.
     * @param source The source image.
     * @param se The typical structuring element, with width specified.
     * @param nbCPU The number of thread for the concurrent calculation.
     * @return The resulting image.
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se,
            int nbCPU)
    {
        // The derived width stays in sewidth, so later calls without a structuring element reuse
        // it; for example, order 3 gives a 7-pixel segment.
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    /**
     * Processes an image source and put the results in a new image (specified by argument).
     * The diagonals are split among nbCPU threads. Except for 2D images,
     * it may be faster when you want to process multiple layers to choose the
     * distribution of processing accross different layers (parallelizing outside
     * this method). This method is faster for 2D images only.
     * @param source The source image.
     * @param se The typical structuring element, with width specified.
     * @param result The resulting image.
     * @param nbCPU The number of thread for the concurrent calculation.
     */
    public void Filter(BufferedImage source, StructuringElement se,
            BufferedImage result, int nbCPU)
    {
        // The result image is not created here; the size and type check happens in the
        // explicit-width overload before any worker is touched.
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    /**
     * Processes the source image and put the results in a new image (which is returned).
     * You must {@link #setStructuringElement(StructuringElement) set
     * the StructuringElement} before using this method.
     *
     * @param source The source image.
     * @param nbCPU The number of thread for the concurrent calculation.
     * @return The resulting image.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU)
    {
        // The image from ImageNew.Same still passes through the dimension-and-type check
        // downstream, so it must match source for this call to succeed.
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Processes the source image and put the results in the specified result image.
     * You must {@link #setStructuringElement(StructuringElement) set
     * the StructuringElement} before using this method.
     *
     * @param source The source image.
     * @param result Where the results will be stored. Images expected to be precisely the
     * same dimensions and types.
     * @param nbCPU The number of thread to use.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
    {
        // Only exactly 0 is rejected here; any other stored value, including a negative one, is
        // passed on as the segment length.
        if(sewidth == 0)
            throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        Filter(source, sewidth, result, nbCPU);
    }

    /**
     * Processes an image source and put the results in the specified result image.
     * The diagonals are split among nbCPU threads. Except for 2D images,
     * it may be faster when you want to process multiple layers to choose the
     * distribution of processing accross different layers (parallelizing outside
     * this method). This method is faster for 2D images only.
     *
     * @param source The source image.
     * @param sewidth The width of the structuring element.
     * @param result Where the results will be stored. Images expected to be precisely the
     * same dimensions and types.
     * @param nbCPU The number of thread to use.
     */
    public void Filter(BufferedImage source, int sewidth,
            BufferedImage result, int nbCPU)
    {
        // Checked before the pool is touched, so a mismatched pair starts no thread and changes no
        // width.
        if( !ImageTools.areDimensionsAndTypeEqual(source, result) )
            throw new IllegalArgumentException("Image source and result have diff"
                    + "erent dimensions or type.");
        // Stored so that later calls to the overloads without a width use the same length.
        this.sewidth = sewidth;
        // The existing workers are reused when their number matches; otherwise the old pool is
        // stopped and a new one is built.
        if(threads == null || threads.length != nbCPU)
        {
            // The counter is reset before the new workers start, so each one counts once. Old
            // workers stopped by Kill return from run without calling addFreeThread again, so they
            // never touch the count.
            nbFreeThreads = 0;
            Kill();
            threads = new OpenSegmentDiagonal135Thread[nbCPU];
            for(int i = 0; i < nbCPU; ++i)
            {
                threads[i] = new OpenSegmentDiagonal135Thread();
                // A fresh worker first calls addFreeThread and then parks on its own lock until it
                // is handed a range.
                threads[i].start();
            }
            // Waiting until every new worker has reported in guarantees that each has at least
            // entered its synchronized(lock) block. Because of that, the notify below cannot fire
            // before the worker is waiting and be lost.
            synchronized(this)
            {
                while(nbFreeThreads != nbCPU)
                {
                    try
                    {
                        this.wait();
                    }
                    catch(InterruptedException e){e.printStackTrace();}
                }
            }
        }

        // All workers are parked at this point, so no increment can race with this reset. From
        // here the counter counts the workers that finish this request.
        nbFreeThreads = 0;
        int i = 0;
        // Diagonal indices run from 0 to width+height-1. For example, width 100, height 50 and
        // nbCPU 4 give step 37, so the chunks are [0,37), [37,74), [74,111) and the last chunk
        // [111,150). When nbCPU exceeds width+height, step is 0 and only the last worker gets
        // diagonals. An nbCPU of 0 builds an empty pool and then throws ArithmeticException on
        // this division.
        int step = (source.getWidth() + source.getHeight()) / nbCPU;
        for( ; i < nbCPU - 1; ++i)
        {
            // The worker's fields are written before the synchronized notify; releasing lock and
            // the worker reacquiring it makes these writes visible to the worker.
            threads[i].setConditions(source, result, sewidth, i * step,
                    (i + 1) * step);
            // notify must be called while holding lock (Java throws IllegalMonitorStateException
            // otherwise). Taking the lock also blocks until the worker has released it inside
            // wait.
            synchronized(threads[i].lock)
            {
                threads[i].lock.notify();
            }
        }
        // Set until the end -> do not forget a part ((width + height) % nbCPU)
        threads[i].setConditions(source, result, sewidth, i * step,
                source.getWidth() + source.getHeight());
        synchronized(threads[i].lock)
        {
            threads[i].lock.notify();
        }
        // Each worker calls addFreeThread again once its range is done, so the count reaching
        // nbCPU means every pixel write of this request has finished. The synchronized hand-off
        // also makes those writes visible to the caller.
        synchronized(this)
        {
            while(nbFreeThreads != nbCPU)
            {
                try
                {
                    this.wait();
                }
                catch(InterruptedException e){e.printStackTrace();}
            }
        }
    }

    /**
     * The four DV overloads throw Error without reading their arguments; no volume is processed
     * and sewidth is left unchanged.
     */
    public DV Filter(DV source, int nbCPU)
    {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU)
    {
        throw new Error("Empty method, not implemented (yet)");
    }

    public DV Filter(DV source, StructuringElement3D se, int nbCPU)
    {
        throw new Error("Empty method, not implemented (yet)");
    }

    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
    {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * No 3D element is stored, so this returns null whatever was passed to
     * setStructuringElement3D.
     */
    public StructuringElement3D getStructuringElement3D()
    {
        return null;
    }

    /**
     * The argument is ignored and sewidth is left unchanged.
     */
    public void setStructuringElement3D(StructuringElement3D se3d){}

    /**
     * Processes a double/float bidimentionnal aray into a new array.
     * Processing of arrays is not implemented (yet).
     * @param source The source data.
     * @param nbCPU The number of thread for the concurrent calculation.
     * @return A new buffer containing processed data.
     */
    public double[][] Filter(double[][] source, int nbCPU)
    {
        // Every path from here throws. The next overload rejects an unset width with
        // IllegalArgumentException, and otherwise the explicit-width overload throws Error, so
        // result is never returned.
        double[][] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Processes a double/float bidimentionnal aray with the width already set.
     * Processing of arrays is not implemented (yet).
     * @param source The source data.
     * @param result The array in which to store the result of processing from source.
     * @param nbCPU The number of thread for the concurrent calculation.
     */
    public void Filter(double[][] source, double[][] result, int nbCPU)
    {
        // Same unset-width check as the image path; a width set through setStructuringElement or
        // Parameters gets past it.
        if(sewidth == 0)
            throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        Filter(source, sewidth, result, nbCPU);
    }

    /**
     * Not implemented (yet): always throws an Error.
     * @param source The source data.
     * @param sewidth The width/size of the segment (size in pixels).
     * @param result The array in which to store the result of processing from source.
     * @param nbCPU The number of thread for the concurrent calculation.
     */
    public void Filter(double[][] source, int sewidth, double[][] result, int nbCPU)
    {
        throw new Error("Not (yet) implemented.");
    }

    /*************************** THREAD ***************************/
    private class OpenSegmentDiagonal135Thread extends Thread
    {
        /**
         * Source and result rasters, set only for TYPE_BYTE_BINARY, whose packed pixels are read
         * and written through getSample/setSample.
         */
        private WritableRaster wr = null;
        private WritableRaster wrres = null;
        /**
         * Number of interleaved bands in the byte buffer, for example 3 for TYPE_3BYTE_BGR. It
         * fixes the pixel stride of the colour cases.
         */
        private int channel = 0;

        /**
         * Segment length copied from the controller; a run of at least this many pixels at a level
         * keeps that level.
         */
        private int sizese = 0;
        /**
         * Lower bound, inclusive, of the diagonal indices n this worker processes in the current
         * request.
         */
        private int min;
        /**
         * Upper bound, exclusive, of the diagonal indices n; for the last worker it is
         * width+height.
         */
        private int max;
        /**
         * Cap on a diagonal's pixel count, min(width, height); no diagonal in either sweep can be
         * longer.
         */
        private int Size;
        /**
         * Image type captured by setConditions; run switches on it to choose how pixels are
         * addressed.
         */
        private int type;
        private int width;
        private int height;
        /**
         * Backing arrays of the 16-bit source and result images. Writing into shortbufferout
         * changes the result image directly.
         */
        private short[] shortbufferin = null;
        private short[] shortbufferout = null;
        /**
         * Backing arrays of the 8-bit source and result images, with bands interleaved for the
         * colour types.
         */
        private byte[] bytebufferin = null;
        private byte[] bytebufferout = null;
        /**
         * Stack of grey-level runs for the diagonal being scanned. It is allocated once per level
         * count and its Node objects are reused from diagonal to diagonal.
         */
        private Node[] MyStack = null;
        /**
         * Per-worker monitor. The worker parks on it between requests, and the controller or Kill
         * notifies it.
         */
        public Object lock = new Object();
        /**
         * Written under lock and read by run right after waking; once set, run returns instead of
         * scanning.
         */
        private boolean Kill = false;

        /**
         * One stack entry: a grey level and the run of consecutive diagonal pixels at or above it
         * that is still open.
         */
        private class Node
        {
            /**
             * Grey level of this entry; levels increase strictly from the bottom of the stack to
             * the top.
             */
            public int Value = 0;
            /**
             * Position along the diagonal where this level's run began. Positions increase with
             * stack depth, so the bottom entry's run is the longest.
             */
            public int StartPos = 0;
            /**
             * Set to 1 only on a bottom entry created by a flush. It marks that this level's run
             * already reaches sewidth, even though StartPos was moved forward to the flush point.
             */
            public int Passed = 0;
            public Node(){}
        }

        public OpenSegmentDiagonal135Thread(){}

        /**
         * Releases this worker's buffers and stack, then sets the flag and wakes the worker so run
         * returns. It is meant for a worker parked on lock, as every worker is between Filter
         * calls, because run reads these fields while scanning.
         */
        public synchronized void Kill()
        {
            if (MyStack != null) Arrays.fill(MyStack, null);
            MyStack = null;
            wr = null;
            wrres = null;
            bytebufferin = null;
            bytebufferout = null;
            shortbufferin = null;
            shortbufferout = null;
            // The flag is set and notify is called under lock, so the wake-up reaches the waiting
            // worker and it reads the flag as true.
            synchronized(lock)
            {
                Kill = true;
                lock.notify();
            }
        }

        /**
         * Prepares the worker for one request: the segment size, the [min, max) range of diagonal
         * indices, the image geometry, and either the backing arrays or the rasters for the image
         * type. It throws IllegalArgumentException for any other type, before the worker is
         * notified.
         */
        public void setConditions(BufferedImage source, BufferedImage result,
                int size, int min, int max)
        {
            sizese = size;
            this.min = min;
            this.max = max;
            type = source.getType();
            width = source.getWidth();
            height = source.getHeight();
            // Longest possible diagonal
            Size = Math.min(width, height);
            // References from the previous request are dropped, so only the storage for the
            // current type is set.
            bytebufferin = null;
            bytebufferout = null;
            shortbufferin = null;
            shortbufferout = null;
            wr = null;
            wrres = null;
            // The stack is sized to the number of possible grey levels. Entries are pushed only on
            // a strictly higher value, so it never holds more than one entry per level: 256 for
            // 8-bit data, 65536 for 16-bit data, 2 to 16 for packed binary data.
            switch(source.getType())
            {
                case BufferedImage.TYPE_3BYTE_BGR:
                case BufferedImage.TYPE_4BYTE_ABGR:
                case BufferedImage.TYPE_BYTE_GRAY:
                    // The backing arrays are used in place, so the scan reads source pixels and
                    // writes result pixels with no intermediate copy.
                    bytebufferin = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
                    bytebufferout = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                    // 3 or 4 for the colour types; for TYPE_BYTE_GRAY it is 1, and the grey branch
                    // of run does not use it.
                    channel = source.getRaster().getNumBands();
                    // The stack is reallocated only when the level count changes, for example when
                    // switching between 8-bit and 16-bit images; otherwise the existing Nodes are
                    // kept.
                    if(MyStack == null || MyStack.length != 256)
                    {
                        MyStack = null;
                        MyStack = new Node[256];
                    }
                    break;
                case BufferedImage.TYPE_USHORT_GRAY:
                    shortbufferin = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
                    shortbufferout = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
                    if(MyStack == null || MyStack.length != 65536)
                    {
                        MyStack = null;
                        MyStack = new Node[65536];
                    }
                    break;
                case BufferedImage.TYPE_BYTE_BINARY:
                    // Packed binary pixels share bytes and have no array element per pixel, so the
                    // rasters are kept for per-sample access.
                    wr = source.getRaster();
                    wrres = result.getRaster();
                    // Number of distinct sample values; a 1-bit sample gives 1 << 1 = 2 levels and
                    // a 4-bit one gives 16.
                    int levels = 1 << wr.getSampleModel().getSampleSize(0);
                    if(MyStack == null || MyStack.length != levels)
                    {
                        MyStack = null;
                        MyStack = new Node[levels];
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported image type.");
            }
            // Slot 0 is null only in a freshly allocated array, so Nodes are created once per
            // allocation and a reused stack keeps its objects.
            if(MyStack[0] == null)
                for(int i = 0; i < MyStack.length; ++i)
                    MyStack[i] = new Node();
        }

        /**
         * Worker loop: report free, park on lock, then scan every diagonal whose index falls in
         * [min, max). Each diagonal is scanned once with a stack of increasing levels, and pixels
         * are written as soon as a run's outcome is known. A request ends by looping back to
         * report free again.
         */
        @Override
        public void run()
        {
            // Scan variables: h is the start row (first sweep) or start column (second sweep) of
            // the current diagonal, and n is its global index. size is its pixel count and rp the
            // position being read along it, with F the same offset used to address that pixel.
            // pos3 and pos2 are buffer indices of the first and current pixel, pos is the write
            // index, and stackSize counts the live MyStack entries.
            int h;
            int i;
            int k;
            int pos;
            int pos3;
            int pos2;
            int rp;
            int val;
            int size;
            int n;
            int stackSize;
            int F;
            // Each pass of this loop serves one Filter request; the only way out is the Kill
            // check.
            while(true)
            {
                synchronized(lock)
                {
                    try
                    {
                        // addFreeThread runs while this worker holds lock, so a controller notify,
                        // which also needs lock, can only come once wait has released it.
                        addFreeThread();
                        lock.wait();
                    }
                    catch(InterruptedException e){e.printStackTrace();}
                }
                // Checked right after waking, so a worker woken by Kill returns without counting
                // itself free again.
                if(Kill)
                    return;
                // Every case runs the same two sweeps and the same stack logic; the cases differ
                // only in how pixel (x, y) is read and written.
                switch(type)
                {
                    case BufferedImage.TYPE_3BYTE_BGR:
                    case BufferedImage.TYPE_4BYTE_ABGR:
                    {
                        // For interleaved bytes, pixel (x, y) of band c sits at
                        // y*widthchan+x*channel+c. For example, width 10 with 3 bands gives a row
                        // stride of 30 and a diagonal step of 33, one row down and one pixel right
                        // in the same band.
                        final int widthchan = width*channel;
                        final int widthchanchan = widthchan+channel;
                        int c = 0;
                        // Bands are filtered one after another, each as an independent grey image;
                        // with TYPE_4BYTE_ABGR the alpha band is filtered like the colour bands.
                        for( ; c < channel; ++c)
                        {
                            // First sweep: diagonals starting at (0, h) on the left column, from
                            // the bottom row upward. size starts at 1 because the diagonal from
                            // (0, height-1) has a single pixel, and it grows by one per row.
                            h = height-1;
                            size = 1;
                            n = 0;
                            pos3 = h*widthchan+c;
                            while(h >= 0)
                            {
                                // Diagonals outside this worker's range are skipped, but h, n,
                                // size and pos3 still advance, so the geometry of the next
                                // diagonal stays correct.
                                if(min <= n && n < max)
                                {
                                    // The diagonal from (0, h) also leaves the image at the right
                                    // edge. For example, width 4 and height 10 give 7 rows from
                                    // (0, 3), but the diagonal ends after 4 columns, so size
                                    // becomes 4.
                                    if(size > Size)
                                        size = Size;
                                    // The stack starts with the diagonal's first pixel as the
                                    // bottom level at position 0; Node objects are reused, so
                                    // every field is reset.
                                    stackSize = 1;
                                    val = bytebufferin[pos3] & 255;
                                    F = 1;
                                    MyStack[0].Value = val;
                                    MyStack[0].StartPos = 0;
                                    MyStack[0].Passed = 0;
                                    rp = 1;
                                    // Address of pixel F along the diagonal, that is (F, h+F) in
                                    // band c; it then advances by one diagonal step per pixel
                                    // read.
                                    pos2 = (h+F)*widthchan+F*channel+c;
                                    while(rp < size)
                                    {
                                        val = bytebufferin[pos2] & 255;
                                        // A value at or below the top ends the runs of every
                                        // higher level. An equal value just extends the top run,
                                        // so the inner loop does not start.
                                        if(val <= MyStack[stackSize-1].Value)
                                        {
                                            while(val < MyStack[stackSize-1].Value)
                                            {
                                                --stackSize;
                                                // The popped level's run ends at rp. When it is at
                                                // least sewidth long, or its Passed flag says it
                                                // already was, the run is flushed. Every entry below
                                                // it writes its level from its StartPos up to the
                                                // next entry's StartPos, and the popped level fills
                                                // from its StartPos to rp. Any higher short runs
                                                // popped earlier were left under it, so they receive
                                                // its level.
                                                if(MyStack[stackSize].Passed != 0 || (rp-MyStack[stackSize].StartPos) >= sizese)
                                                {
                                                    for(k = 0; k < stackSize; ++k)
                                                    {
                                                        i = MyStack[k].StartPos;
                                                        pos = (h+i)*widthchan+i*channel+c;
                                                        while(i < MyStack[k+1].StartPos)
                                                        {
                                                            bytebufferout[pos] = (byte)MyStack[k].Value;
                                                            ++i;
                                                            pos += widthchanchan;
                                                        }
                                                    }
                                                    i = MyStack[stackSize].StartPos;
                                                    pos = (h+i)*widthchan+i*channel+c;
                                                    while(i < rp)
                                                    {
                                                        bytebufferout[pos] = (byte)MyStack[stackSize].Value;
                                                        ++i;
                                                        pos += widthchanchan;
                                                    }
                                                    // Every pixel before rp has now been written, so the
                                                    // new bottom starts at rp. Passed is set because the
                                                    // run at or above val reaches back through the long
                                                    // run just flushed and is already long enough.
                                                    MyStack[0].StartPos = rp;
                                                    MyStack[0].Passed = 1;
                                                    MyStack[0].Value = val;
                                                    stackSize = 1;
                                                    break;
                                                }
                                                // A short, unflagged run is lowered to val. Reusing
                                                // the popped slot keeps its StartPos, because the
                                                // pixels at or above val began there. If val equals
                                                // the new top instead, the while ends and that run
                                                // simply extends.
                                                if(stackSize == 0 || val > MyStack[stackSize-1].Value)
                                                {
                                                    MyStack[stackSize++].Value = val;
                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // val is above the top, so a new, higher run opens at
                                            // rp. Passed is cleared because the reused Node may
                                            // carry a flag from an earlier diagonal.
                                            MyStack[stackSize].StartPos = rp;
                                            MyStack[stackSize].Passed = 0;
                                            MyStack[stackSize++].Value = val;
                                        }
                                        ++rp;
                                        ++F;
                                        pos2 += widthchanchan;
                                    }
                                    // End of the diagonal. When the bottom run, the longest one,
                                    // reaches sewidth, entries whose run to the end is shorter are
                                    // popped, and their pixels take the level of the highest entry
                                    // that is long enough.
                                    if((rp-MyStack[0].StartPos) >= sizese)
                                    {
                                        while(stackSize != 0)
                                        {
                                            // The bottom entry passed the test above, so this loop
                                            // always breaks with at least one entry left.
                                            if((rp-MyStack[stackSize-1].StartPos) >= sizese)
                                            {
                                                for(k = 0; k < (stackSize-1); ++k)
                                                {
                                                    i = MyStack[k].StartPos;
                                                    pos = (h+i)*widthchan+i*channel+c;
                                                    while(i < MyStack[k+1].StartPos)
                                                    {
                                                        bytebufferout[pos] = (byte)MyStack[k].Value;
                                                        ++i;
                                                        pos += widthchanchan;
                                                    }
                                                }
                                                i = MyStack[stackSize-1].StartPos;
                                                pos = (h+i)*widthchan+i*channel+c;
                                                while(i < rp)
                                                {
                                                    bytebufferout[pos] = (byte)MyStack[stackSize-1].Value;
                                                    ++i;
                                                    pos += widthchanchan;
                                                }
                                                break;
                                            }
                                            else
                                                --stackSize;
                                        }
                                    }
                                    else
                                    {
                                        // The bottom run is shorter than sewidth, so every pixel
                                        // from its start gets the bottom level, the lowest value
                                        // read since that start. With no earlier flush this covers
                                        // the whole diagonal, so a diagonal shorter than sewidth
                                        // is filled with its minimum.
                                        i = MyStack[0].StartPos;
                                        pos = (h+i)*widthchan+i*channel+c;
                                        while(i < rp)
                                        {
                                            bytebufferout[pos] = (byte)MyStack[0].Value;
                                            ++i;
                                            pos += widthchanchan;
                                        }
                                    }
                                }
                                --h;
                                ++n;
                                ++size;
                                pos3 -= widthchan;
                            }
                            if(size > Size)
                                size = Size;
                            // Second sweep: diagonals starting on the top row at column h, from
                            // left to right. n continues from height, so the indices end at
                            // width+height-1, which matches the last chunk's max in Filter.
                            h = 0;
                            pos3 = h*channel+c;
                            while(h < width)
                            {
                                if(min <= n && n < max)
                                {
                                    // Length of the diagonal from (h, 0): it ends at the right
                                    // edge after width-h pixels or at the bottom row. For example,
                                    // width 10, height 4 and h 8 give min(2, 4) = 2.
                                    size = (width-h) < Size ? (width-h) : Size;
                                    stackSize = 1;
                                    val = bytebufferin[pos3] & 255;
                                    F = 1;
                                    MyStack[0].Value = val;
                                    MyStack[0].StartPos = 0;
                                    MyStack[0].Passed = 0;
                                    rp = 1;
                                    // Pixel F of the diagonal from (h, 0) is at (h+F, F), in band
                                    // c.
                                    pos2 = F*widthchan+(h+F)*channel+c;
                                    while(rp < size)
                                    {
                                        val = bytebufferin[pos2] & 255;
                                        if(val <= MyStack[stackSize-1].Value)
                                        {
                                            while(val < MyStack[stackSize-1].Value)
                                            {
                                                --stackSize;
                                                if(MyStack[stackSize].Passed != 0 || (rp-MyStack[stackSize].StartPos) >= sizese)
                                                {
                                                    for(k = 0; k < stackSize; ++k)
                                                    {
                                                        i = MyStack[k].StartPos;
                                                        pos = i*widthchan+(h+i)*channel+c;
                                                        while(i < MyStack[k+1].StartPos)
                                                        {
                                                            bytebufferout[pos] = (byte)MyStack[k].Value;
                                                            ++i;
                                                            pos += widthchanchan;
                                                        }
                                                    }
                                                    i = MyStack[stackSize].StartPos;
                                                    pos = i*widthchan+(h+i)*channel+c;
                                                    while(i < rp)
                                                    {
                                                        bytebufferout[pos] = (byte)MyStack[stackSize].Value;
                                                        ++i;
                                                        pos += widthchanchan;
                                                    }
                                                    MyStack[0].StartPos = rp;
                                                    MyStack[0].Passed = 1;
                                                    MyStack[0].Value = val;
                                                    stackSize = 1;
                                                    break;
                                                }
                                                if(stackSize == 0 || val > MyStack[stackSize-1].Value)
                                                {
                                                    MyStack[stackSize++].Value = val;
                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            MyStack[stackSize].StartPos = rp;
                                            MyStack[stackSize].Passed = 0;
                                            MyStack[stackSize++].Value = val;
                                        }
                                        ++rp;
                                        ++F;
                                        pos2 += widthchanchan;
                                    }
                                    if((rp-MyStack[0].StartPos) >= sizese)
                                    {
                                        while(stackSize != 0)
                                        {
                                            if((rp-MyStack[stackSize-1].StartPos) >= sizese)
                                            {
                                                for(k = 0; k < (stackSize-1); ++k)
                                                {
                                                    i = MyStack[k].StartPos;
                                                    pos = i*widthchan+(h+i)*channel+c;
                                                    while(i < MyStack[k+1].StartPos)
                                                    {
                                                        bytebufferout[pos] = (byte)MyStack[k].Value;
                                                        ++i;
                                                        pos += widthchanchan;
                                                    }
                                                }
                                                i = MyStack[stackSize-1].StartPos;
                                                pos = i*widthchan+(h+i)*channel+c;
                                                while(i < rp)
                                                {
                                                    bytebufferout[pos] = (byte)MyStack[stackSize-1].Value;
                                                    ++i;
                                                    pos += widthchanchan;
                                                }
                                                break;
                                            }
                                            else
                                                --stackSize;
                                        }
                                    }
                                    else
                                    {
                                        i = MyStack[0].StartPos;
                                        pos = i*widthchan+(h+i)*channel+c;
                                        while(i < rp)
                                        {
                                            bytebufferout[pos] = (byte)MyStack[0].Value;
                                            ++i;
                                            pos += widthchanchan;
                                        }
                                    }
                                }
                                ++h;
                                ++n;
                                pos3 += channel;
                            }
                        }
                        break;
                    }
                    // Single-band bytes: pixel (x, y) is at y*width+x, so one diagonal step adds
                    // width+1. This is the same scan as the colour case with one band.
                    case BufferedImage.TYPE_BYTE_GRAY:
                    {
                        h = height-1;
                        size = 1;
                        n = 0;
                        pos3 = h*width;
                        while(h >= 0)
                        {
                            if(min <= n && n < max)
                            {
                                if(size > Size)
                                    size = Size;
                                stackSize = 1;
                                val = bytebufferin[pos3] & 255;
                                F = 1;
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                pos2 = (h+F)*width+F;
                                // Example with sewidth 2 and the diagonal 5, 9, 9, 2, 7. The value
                                // 9 pushes a level at 1. The value 2 pops it with a run of 2, so
                                // the flush writes 5 at 0 and 9 at 1 and 2, and the bottom becomes
                                // 2 at 3 with Passed set. The value 7 pushes a level at 4. At the
                                // end, the run of 7 (length 1) is popped and 2 fills 3 and 4,
                                // giving 5, 9, 9, 2, 2.
                                while(rp < size)
                                {
                                    val = bytebufferin[pos2] & 255;
                                    if(val <= MyStack[stackSize-1].Value)
                                    {
                                        while(val < MyStack[stackSize-1].Value)
                                        {
                                            --stackSize;
                                            // Flush test for the grey case; the write index
                                            // (h+i)*width+i addresses pixel (i, h+i).
                                            if(MyStack[stackSize].Passed != 0 || (rp-MyStack[stackSize].StartPos) >= sizese)
                                            {
                                                for(k = 0; k < stackSize; ++k)
                                                {
                                                    i = MyStack[k].StartPos;
                                                    pos = (h+i)*width+i;
                                                    while(i < MyStack[k+1].StartPos)
                                                    {
                                                        bytebufferout[pos] = (byte)MyStack[k].Value;
                                                        ++i;
                                                        pos += width+1;
                                                    }
                                                }
                                                i = MyStack[stackSize].StartPos;
                                                pos = (h+i)*width+i;
                                                while(i < rp)
                                                {
                                                    bytebufferout[pos] = (byte)MyStack[stackSize].Value;
                                                    ++i;
                                                    pos += width+1;
                                                }
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                            if(stackSize == 0 || val > MyStack[stackSize-1].Value)
                                            {
                                                MyStack[stackSize++].Value = val;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    ++rp;
                                    ++F;
                                    pos2 += width+1;
                                }
                                if((rp-MyStack[0].StartPos) >= sizese)
                                {
                                    while(stackSize != 0)
                                    {
                                        if((rp-MyStack[stackSize-1].StartPos) >= sizese)
                                        {
                                            for(k = 0; k < (stackSize-1); ++k)
                                            {
                                                i = MyStack[k].StartPos;
                                                pos = (h+i)*width+i;
                                                while(i < MyStack[k+1].StartPos)
                                                {
                                                    bytebufferout[pos] = (byte)MyStack[k].Value;
                                                    ++i;
                                                    pos += width+1;
                                                }
                                            }
                                            i = MyStack[stackSize-1].StartPos;
                                            pos = (h+i)*width+i;
                                            while(i < rp)
                                            {
                                                bytebufferout[pos] = (byte)MyStack[stackSize-1].Value;
                                                ++i;
                                                pos += width+1;
                                            }
                                            break;
                                        }
                                        else
                                            --stackSize;
                                    }
                                }
                                else
                                {
                                    i = MyStack[0].StartPos;
                                    pos = (h+i)*width+i;
                                    while(i < rp)
                                    {
                                        bytebufferout[pos] = (byte)MyStack[0].Value;
                                        ++i;
                                        pos += width+1;
                                    }
                                }
                            }
                            --h;
                            ++n;
                            ++size;
                            pos3 -= width;
                        }
                        if(size > Size)
                            size = Size;
                        // Second grey sweep: the diagonal from (h, 0) starts at buffer index h,
                        // and its i-th pixel is at i*width+h+i.
                        h = 0;
                        while(h < width)
                        {
                            if(min <= n && n < max)
                            {
                                // The diagonal is capped as in the colour sweep: width-h pixels,
                                // or fewer when the image is shorter.
                                size = (width-h) < Size ? (width-h) : Size;
                                stackSize = 1;
                                val = bytebufferin[h] & 255;
                                F = 1;
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                pos2 = F*width+h+F;
                                while(rp < size)
                                {
                                    val = bytebufferin[pos2] & 255;
                                    if(val <= MyStack[stackSize-1].Value)
                                    {
                                        while(val < MyStack[stackSize-1].Value)
                                        {
                                            --stackSize;
                                            if(MyStack[stackSize].Passed != 0 || (rp-MyStack[stackSize].StartPos) >= sizese)
                                            {
                                                for(k = 0; k < stackSize; ++k)
                                                {
                                                    i = MyStack[k].StartPos;
                                                    pos = i*width+h+i;
                                                    while(i < MyStack[k+1].StartPos)
                                                    {
                                                        bytebufferout[pos] = (byte)MyStack[k].Value;
                                                        ++i;
                                                        pos += width+1;
                                                    }
                                                }
                                                i = MyStack[stackSize].StartPos;
                                                pos = i*width+h+i;
                                                while(i < rp)
                                                {
                                                    bytebufferout[pos] = (byte)MyStack[stackSize].Value;
                                                    ++i;
                                                    pos += width+1;
                                                }
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                            if(stackSize == 0 || val > MyStack[stackSize-1].Value)
                                            {
                                                MyStack[stackSize++].Value = val;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    ++rp;
                                    ++F;
                                    pos2 += width+1;
                                }
                                if((rp-MyStack[0].StartPos) >= sizese)
                                {
                                    while(stackSize != 0)
                                    {
                                        if((rp-MyStack[stackSize-1].StartPos) >= sizese)
                                        {
                                            for(k = 0; k < (stackSize-1); ++k)
                                            {
                                                i = MyStack[k].StartPos;
                                                pos = i*width+h+i;
                                                while(i < MyStack[k+1].StartPos)
                                                {
                                                    bytebufferout[pos] = (byte)MyStack[k].Value;
                                                    ++i;
                                                    pos += width+1;
                                                }
                                            }
                                            i = MyStack[stackSize-1].StartPos;
                                            pos = i*width+h+i;
                                            while(i < rp)
                                            {
                                                bytebufferout[pos] = (byte)MyStack[stackSize-1].Value;
                                                ++i;
                                                pos += width+1;
                                            }
                                            break;
                                        }
                                        else
                                            --stackSize;
                                    }
                                }
                                else
                                {
                                    i = MyStack[0].StartPos;
                                    pos = i*width+h+i;
                                    while(i < rp)
                                    {
                                        bytebufferout[pos] = (byte)MyStack[0].Value;
                                        ++i;
                                        pos += width+1;
                                    }
                                }
                            }
                            ++h;
                            ++n;
                        }
                        break;
                    }
                    // 16-bit grey uses the same scan on the short buffer. The & 65535 reads
                    // samples as unsigned 0..65535, because a Java short is signed and a raw
                    // comparison would put levels above 32767 below zero.
                    case BufferedImage.TYPE_USHORT_GRAY:
                    {
                        h = height-1;
                        size = 1;
                        n = 0;
                        pos3 = h*width;
                        while(h >= 0)
                        {
                            if(min <= n && n < max)
                            {
                                if(size > Size)
                                    size = Size;
                                stackSize = 1;
                                // The bottom level starts at the unsigned sample of (0, h).
                                val = shortbufferin[pos3] & 65535;
                                F = 1;
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                pos2 = (h+F)*width+F;
                                while(rp < size)
                                {
                                    val = shortbufferin[pos2] & 65535;
                                    if(val <= MyStack[stackSize-1].Value)
                                    {
                                        while(val < MyStack[stackSize-1].Value)
                                        {
                                            --stackSize;
                                            if(MyStack[stackSize].Passed != 0 || (rp-MyStack[stackSize].StartPos) >= sizese)
                                            {
                                                for(k = 0; k < stackSize; ++k)
                                                {
                                                    i = MyStack[k].StartPos;
                                                    pos = (h+i)*width+i;
                                                    while(i < MyStack[k+1].StartPos)
                                                    {
                                                        // The cast back to short keeps the low 16 bits, so
                                                        // each written level has the same bit pattern it was
                                                        // read with.
                                                        shortbufferout[pos] = (short)MyStack[k].Value;
                                                        ++i;
                                                        pos += width+1;
                                                    }
                                                }
                                                i = MyStack[stackSize].StartPos;
                                                pos = (h+i)*width+i;
                                                while(i < rp)
                                                {
                                                    shortbufferout[pos] = (short)MyStack[stackSize].Value;
                                                    ++i;
                                                    pos += width+1;
                                                }
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                            if(stackSize == 0 || val > MyStack[stackSize-1].Value)
                                            {
                                                MyStack[stackSize++].Value = val;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    ++rp;
                                    ++F;
                                    pos2 += width+1;
                                }
                                if((rp-MyStack[0].StartPos) >= sizese)
                                {
                                    while(stackSize != 0)
                                    {
                                        if((rp-MyStack[stackSize-1].StartPos) >= sizese)
                                        {
                                            for(k = 0; k < (stackSize-1); ++k)
                                            {
                                                i = MyStack[k].StartPos;
                                                pos = (h+i)*width+i;
                                                while(i < MyStack[k+1].StartPos)
                                                {
                                                    shortbufferout[pos] = (short)MyStack[k].Value;
                                                    ++i;
                                                    pos += width+1;
                                                }
                                            }
                                            i = MyStack[stackSize-1].StartPos;
                                            pos = (h+i)*width+i;
                                            while(i < rp)
                                            {
                                                shortbufferout[pos] = (short)MyStack[stackSize-1].Value;
                                                ++i;
                                                pos += width+1;
                                            }
                                            break;
                                        }
                                        else
                                            --stackSize;
                                    }
                                }
                                else
                                {
                                    i = MyStack[0].StartPos;
                                    pos = (h+i)*width+i;
                                    while(i < rp)
                                    {
                                        shortbufferout[pos] = (short)MyStack[0].Value;
                                        ++i;
                                        pos += width+1;
                                    }
                                }
                            }
                            --h;
                            ++n;
                            ++size;
                            pos3 -= width;
                        }
                        if(size > Size)
                            size = Size;
                        h = 0;
                        while(h < width)
                        {
                            if(min <= n && n < max)
                            {
                                size = (width-h) < Size ? (width-h) : Size;
                                stackSize = 1;
                                // Top-row start pixel (h, 0) is at index h of the short buffer.
                                val = shortbufferin[h] & 65535;
                                F = 1;
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                pos2 = F*width+h+F;
                                while(rp < size)
                                {
                                    val = shortbufferin[pos2] & 65535;
                                    if(val <= MyStack[stackSize-1].Value)
                                    {
                                        while(val < MyStack[stackSize-1].Value)
                                        {
                                            --stackSize;
                                            if(MyStack[stackSize].Passed != 0 || (rp-MyStack[stackSize].StartPos) >= sizese)
                                            {
                                                for(k = 0; k < stackSize; ++k)
                                                {
                                                    i = MyStack[k].StartPos;
                                                    pos = i*width+h+i;
                                                    while(i < MyStack[k+1].StartPos)
                                                    {
                                                        shortbufferout[pos] = (short)MyStack[k].Value;
                                                        ++i;
                                                        pos += width+1;
                                                    }
                                                }
                                                i = MyStack[stackSize].StartPos;
                                                pos = i*width+h+i;
                                                while(i < rp)
                                                {
                                                    shortbufferout[pos] = (short)MyStack[stackSize].Value;
                                                    ++i;
                                                    pos += width+1;
                                                }
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                            if(stackSize == 0 || val > MyStack[stackSize-1].Value)
                                            {
                                                MyStack[stackSize++].Value = val;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    ++rp;
                                    ++F;
                                    pos2 += width+1;
                                }
                                if((rp-MyStack[0].StartPos) >= sizese)
                                {
                                    while(stackSize != 0)
                                    {
                                        if((rp-MyStack[stackSize-1].StartPos) >= sizese)
                                        {
                                            for(k = 0; k < (stackSize-1); ++k)
                                            {
                                                i = MyStack[k].StartPos;
                                                pos = i*width+h+i;
                                                while(i < MyStack[k+1].StartPos)
                                                {
                                                    shortbufferout[pos] = (short)MyStack[k].Value;
                                                    ++i;
                                                    pos += width+1;
                                                }
                                            }
                                            i = MyStack[stackSize-1].StartPos;
                                            pos = i*width+h+i;
                                            while(i < rp)
                                            {
                                                shortbufferout[pos] = (short)MyStack[stackSize-1].Value;
                                                ++i;
                                                pos += width+1;
                                            }
                                            break;
                                        }
                                        else
                                            --stackSize;
                                    }
                                }
                                else
                                {
                                    i = MyStack[0].StartPos;
                                    pos = i*width+h+i;
                                    while(i < rp)
                                    {
                                        shortbufferout[pos] = (short)MyStack[0].Value;
                                        ++i;
                                        pos += width+1;
                                    }
                                }
                            }
                            ++h;
                            ++n;
                        }
                        break;
                    }
                    // Packed binary: samples are read and written through the rasters with
                    // getSample/setSample(x, y, band 0). The offset F or i is the x coordinate and
                    // h+F or h+i the row.
                    case BufferedImage.TYPE_BYTE_BINARY:
                    {
                        h = height-1;
                        size = 1;
                        n = 0;
                        while(h >= 0)
                        {
                            if(min <= n && n < max)
                            {
                                if(size > Size)
                                    size = Size;
                                stackSize = 1;
                                // First pixel of the diagonal from (0, h).
                                val = wr.getSample(0, h, 0);
                                F = 1;
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                while(rp < size)
                                {
                                    // Pixel F of the diagonal, at x F and row h+F.
                                    val = wr.getSample(F, h+F, 0);
                                    if(val <= MyStack[stackSize-1].Value)
                                    {
                                        while(val < MyStack[stackSize-1].Value)
                                        {
                                            --stackSize;
                                            if(MyStack[stackSize].Passed != 0 || (rp-MyStack[stackSize].StartPos) >= sizese)
                                            {
                                                // Flush through the result raster; each level fills
                                                // its span as in the buffer cases, one setSample per
                                                // pixel.
                                                for(k = 0; k < stackSize; ++k)
                                                    for(i = MyStack[k].StartPos; i < MyStack[k+1].StartPos; ++i)
                                                        wrres.setSample(i, h+i, 0, MyStack[k].Value);
                                                for(i = MyStack[stackSize].StartPos; i < rp; ++i)
                                                    wrres.setSample(i, h+i, 0, MyStack[stackSize].Value);
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                            if(stackSize == 0 || val > MyStack[stackSize-1].Value)
                                            {
                                                MyStack[stackSize++].Value = val;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    ++rp;
                                    ++F;
                                }
                                if((rp-MyStack[0].StartPos) >= sizese)
                                {
                                    while(stackSize != 0)
                                    {
                                        if((rp-MyStack[stackSize-1].StartPos) >= sizese)
                                        {
                                            for(k = 0; k < (stackSize-1); ++k)
                                                for(i = MyStack[k].StartPos; i < MyStack[k+1].StartPos; ++i)
                                                    wrres.setSample(i, h+i, 0, MyStack[k].Value);
                                            for(i = MyStack[stackSize-1].StartPos; i < rp; ++i)
                                                wrres.setSample(i, h+i, 0, MyStack[stackSize-1].Value);
                                            break;
                                        }
                                        else
                                            --stackSize;
                                    }
                                }
                                else
                                {
                                    // A short bottom run fills its span with the bottom level,
                                    // pixel by pixel.
                                    for(i = MyStack[0].StartPos; i < rp; ++i)
                                        wrres.setSample(i, h+i, 0, MyStack[0].Value);
                                }
                            }
                            --h;
                            ++n;
                            ++size;
                        }
                        if(size > Size)
                            size = Size;
                        h = 0;
                        while(h < width)
                        {
                            if(min <= n && n < max)
                            {
                                // Pixel count of the diagonal from (h, 0), as in the other second
                                // sweeps.
                                size = (width-h) < Size ? (width-h) : Size;
                                stackSize = 1;
                                val = wr.getSample(h, 0, 0);
                                F = 1;
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                while(rp < size)
                                {
                                    // Second sweep on the raster: pixel F of the diagonal from (h,
                                    // 0) is at x = h+F, y = F.
                                    val = wr.getSample(h+F, F, 0);
                                    if(val <= MyStack[stackSize-1].Value)
                                    {
                                        while(val < MyStack[stackSize-1].Value)
                                        {
                                            --stackSize;
                                            if(MyStack[stackSize].Passed != 0 || (rp-MyStack[stackSize].StartPos) >= sizese)
                                            {
                                                for(k = 0; k < stackSize; ++k)
                                                    for(i = MyStack[k].StartPos; i < MyStack[k+1].StartPos; ++i)
                                                        wrres.setSample(h+i, i, 0, MyStack[k].Value);
                                                for(i = MyStack[stackSize].StartPos; i < rp; ++i)
                                                    wrres.setSample(h+i, i, 0, MyStack[stackSize].Value);
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                            if(stackSize == 0 || val > MyStack[stackSize-1].Value)
                                            {
                                                MyStack[stackSize++].Value = val;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    ++rp;
                                    ++F;
                                }
                                if((rp-MyStack[0].StartPos) >= sizese)
                                {
                                    while(stackSize != 0)
                                    {
                                        if((rp-MyStack[stackSize-1].StartPos) >= sizese)
                                        {
                                            for(k = 0; k < (stackSize-1); ++k)
                                                for(i = MyStack[k].StartPos; i < MyStack[k+1].StartPos; ++i)
                                                    wrres.setSample(h+i, i, 0, MyStack[k].Value);
                                            for(i = MyStack[stackSize-1].StartPos; i < rp; ++i)
                                                wrres.setSample(h+i, i, 0, MyStack[stackSize-1].Value);
                                            break;
                                        }
                                        else
                                            --stackSize;
                                    }
                                }
                                else
                                {
                                    for(i = MyStack[0].StartPos; i < rp; ++i)
                                        wrres.setSample(h+i, i, 0, MyStack[0].Value);
                                }
                            }
                            ++h;
                            ++n;
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Image type not supported.");
                }
            }
        }
    }

    /**
     * Called by each worker while it holds its own lock. The increment and notify are under this
     * object's monitor, so the controller, waiting on this, wakes and compares the count with
     * nbCPU.
     */
    protected synchronized void addFreeThread()
    {
        ++nbFreeThreads;
        this.notify();
    }

    /**
     * Returns null, because this filter doesn't need any structuring element.
     * But the "width" parameter must be specified (only one time, no need to call
     * several times).
     * @return Null.
     */
    @Override
    public StructuringElement getStructuringElement()
    {
        // Always null, whatever element was passed to setStructuringElement; only its order is
        // kept, as a width.
        return null;
    }

    /**
     * Set the width size for this filter to 2*order+1, using the order number
     * of the specified StructuringElement, z is ignored.
     * @param se To set the parameter "size" of this filter
     * (see {@link #Parameters(java.lang.Object[]) }).
     */
    @Override
    public void setStructuringElement(StructuringElement se)
    {
        // For example, order 2 gives a 5-pixel segment. A null se throws NullPointerException
        // here.
        sewidth = 2*se.getOrder()+1;
    }

    /**
     * Set the size for this segment filter (size in pixels).
     * @param parameters One parameter need to be specified, the length
     * (size in pixels).
     */
    @Override
    public void Parameters(Object... parameters)
    {
        if(parameters.length != 1)
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        // The value must be an Integer: another type throws ClassCastException, and null throws
        // NullPointerException on unboxing. It is stored as the length in pixels, with no 2*n+1
        // conversion.
        sewidth = (Integer)parameters[0];
    }

    /**
     * Size (width).
     * @return Size.
     */
    @Override
    public List<Object> Parameters()
    {
        // Returns the single width as an Integer, the same form Parameters(Object...) accepts.
        List<Object> params = new ArrayList<Object>(1);
        params.add(sewidth);
        return params;
    }

    @Override
    public int BorderEffectSizeX()
    {
        // All three border-size methods throw, so a caller cannot ask this filter how far its
        // border effect reaches.
        throw new IllegalStateException("Method not implemented (yet).");
    }

    @Override
    public int BorderEffectSizeY()
    {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    @Override
    public int BorderEffectSizeZ()
    {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    @Override
    public MorphoFilter Clone()
    {
        // Copying is not offered; another instance has to be made with the constructor and given
        // its width again.
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
