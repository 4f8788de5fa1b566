/*
 * Computes a grey-level morphological opening of a 2-D image along one diagonal direction. Each
 * down-left line of pixels is treated as a 1-D signal, and each pixel keeps the largest minimum
 * over the runs of sewidth consecutive pixels that contain it. The public image Filter overloads
 * all end in Filter(source, sewidth, result, nbCPU), which keeps a pool of worker threads, gives
 * each a contiguous range of diagonal indices and blocks until all of them report themselves free
 * again through addFreeThread. The shared counter nbFreeThreads, guarded by this object's monitor,
 * and each worker's lock object form the handshake: a worker counts itself free while holding its
 * lock and then waits on it, and the caller fills the worker's fields with setConditions before
 * notifying that lock. Volume and matrix inputs throw instead of being filtered.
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
 * Basic opening with a 45 degree diagonal segment structuring element.
 * Diagonals are shared between the worker threads (strider).
 *
 */
public class OpenSegmentDiagonal45 implements MorphoFilter {
    
    /**
     * Class members
     *
     */
    private OpenSegmentDiagonal45Thread[] threads = null;
    /**
     * Number of workers that have finished their current job and are parked in lock.wait(). It is
     * incremented only through addFreeThread, and Filter sets it back to zero only at moments when
     * no worker can be counting itself.
     */
    private int nbFreeThreads = 0;
    /**
     * Length in pixels of the segment along the diagonal. Zero is the starting value, and the
     * image Filter overloads that take no explicit width refuse to run while it stays zero.
     * setStructuringElement stores 2 * order + 1, while Parameters and the four-argument Filter
     * store the given integer as it is.
     */
    private int sewidth = 0;

    /**
     * Default constructor
     */
    public OpenSegmentDiagonal45() {
        
    }

    /**
     * Release the memory
     *
     */
    @Override
    public synchronized void Kill() {
        // Each worker is woken through its own lock and leaves run on the Kill flag without
        // calling addFreeThread, so dropping a pool leaves no stray counts in nbFreeThreads for
        // the next pool.
        if (threads != null) {
            for (int i = 0; i < threads.length; i++) {
                // The worker drops its buffers and stack, sets its flag and notifies its lock,
                // then this loop moves on at once: nothing here waits for the thread to end.
                threads[i].Kill();
                threads[i] = null;
            }
        }
        // A null array makes the next image Filter call build a fresh pool of nbCPU workers,
        // whatever size the old pool had.
        threads = null;
    }

    /**
     * Compute an opening using the specified structuring element
     *
     * @param source Image to process
     * @param se Structuring element
     * @param nbCPU Number of CPUs (threads) to be used.
     * @return Image used for result
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        // Only the element's order is used, turned into a width, so its shape plays no part; an
        // order of 3 gives a 7-pixel segment that later calls without an element keep using.
        this.setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    /**
     * Compute an opening using the specified structuring element
     *
     * @param source Image to process
     * @param se Structuring element
     * @param result Image used for result
     * @param nbCPU Number of CPUs (threads) to be used.
     */
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        // The width derived here also stays in the filter, so a later call that gives no
        // structuring element runs with the same segment.
        this.setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    /**
     * Compute an opening using the already specified structuring element
     *
     * @param src Image to process
     * @param nbCPU Number of CPUs (threads) to be used.
     * @return Image used for result
     */
    @Override
    public BufferedImage Filter(BufferedImage src, int nbCPU) {
        // The result must have the source's dimensions and type, because the four-argument Filter
        // rejects any other pairing with IllegalArgumentException.
        BufferedImage res = ImageNew.Same(src);
        this.Filter(src, res, nbCPU);
        return res;
    }

    /**
     * Compute an opening using the already specified structuring element
     *
     * @param source Image to process
     * @param result Image used for result
     * @param nbCPU Number of CPUs (threads) to be used.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // Zero is the starting width, so this catches calls made before setStructuringElement,
        // Parameters or the four-argument Filter have given one.
        if (sewidth == 0) {
            throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        }
        Filter(source, sewidth, result, nbCPU);
    }

    /**
     * Compute an opening using the specified structuring element width
     *
     * @param source Image to process
     * @param sewidth Structuring element's diameter (odd)
     * @param result Image used for result
     * @param nbCPU Number of CPUs (threads) to be used.
     */
    public void Filter(BufferedImage source, int sewidth, BufferedImage result, int nbCPU) {
        // Workers compute buffer offsets from the source's width, height and band count and use
        // the same offsets in the result buffer, so both images must agree in dimensions and type.
        if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Image source and result have different dimensions or type.");
        }
        // Stored so that later calls through the overloads without a width reuse this one.
        this.sewidth = sewidth;
        /**
         * Creates threads if they don't exist or if the ones existing are not as much as needed
         */
        if (threads == null || threads.length != nbCPU) {
            // Zeroing before the new workers start means the count awaited below covers only the
            // new pool; the old workers being killed return without incrementing it.
            nbFreeThreads = 0;
            // On the first call threads is still null and this does nothing; otherwise the old
            // workers are told to exit.
            Kill();
            threads = null;
            threads = new OpenSegmentDiagonal45Thread[nbCPU];
            for (int i = 0; i < nbCPU; i++) {
                threads[i] = new OpenSegmentDiagonal45Thread();
                // Each started worker calls addFreeThread and then parks in lock.wait(); it has no
                // image to work on until setConditions and a notify arrive.
                threads[i].start();
            }
            // A worker increments the count while holding its own lock and releases that lock only
            // by waiting. So once the count reaches nbCPU, the caller can take a worker's lock
            // only while that worker is inside wait(), and the notify sent below cannot be lost.
            synchronized (this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        // addFreeThread notifies this monitor after each increment, and the loop
                        // rechecks the count, so it passes only after the last worker has checked
                        // in. An interrupt is printed and the wait resumes.
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Clearing here is sound because every worker is parked: either the wait above has just
        // seen all of them check in, or the previous call returned only after they all had. The
        // counter must be zero before the first notify below, since each worker adds one when it
        // finishes its range.
        nbFreeThreads = 0;

        /**
         * For the strider to work, step is equals to (width + height) / nbcpu
         */
        int step = (source.getWidth() + source.getHeight()) / nbCPU;
        // Diagonals are numbered 0 to width + height - 1 by the worker loops, and thread i gets
        // the half-open range [i * step, (i + 1) * step). For a 100 x 60 image on 3 threads, step
        // is 160 / 3 = 53, giving [0,53), [53,106) and [106,160). With more threads than width +
        // height, step is 0 and each range but the last is empty. An nbCPU of zero makes the
        // division above throw ArithmeticException.
        int i = 0;
        while (i < nbCPU - 1) {
            // setConditions has to run before the notify, because the worker reads min, max, the
            // buffers and the stack as soon as it wakes.
            threads[i].setConditions(source, result, sewidth, i * step, (i + 1) * step);
            // Taking the worker's lock blocks until that worker has released it inside
            // lock.wait(), so the notify always finds the worker waiting.
            synchronized (threads[i].lock) {
                threads[i].lock.notify();
            }
            i++;
        }
        /**
         * For the last thread, force to work until the last diagonal.
         */
        threads[i].setConditions(source, result, sewidth, i * step, source.getWidth() + source.getHeight());
        synchronized (threads[i].lock) {
            threads[i].lock.notify();
        }
        // Returns only after every worker has finished its range and counted itself free again, so
        // the result image is fully written when Filter returns.
        synchronized (this) {
            while (nbFreeThreads != nbCPU) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Not implemented for volumes.
     *
     * @param src Volume to process
     * @param nbCPU Number of CPUs (threads) to be used.
     * @return Volume used for result
     */
    public DV Filter(DV src, int nbCPU) {
        // All DV overloads throw java.lang.Error, not an Exception subclass, so a caller catching
        // Exception will not intercept it.
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Not implemented for volumes.
     *
     * @param src Volume to process
     * @param result Volume used for result
     * @param nbCPU Number of CPUs (threads) to be used.
     */
    @Override
    public void Filter(DV src, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Not implemented for volumes.
     *
     * @param src Volume to process
     * @param se Structuring element
     * @param nbCPU Number of CPUs (threads) to be used.
     * @return Volume used for result
     */
    public DV Filter(DV src, StructuringElement3D se, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Not implemented for volumes.
     *
     * @param src Volume to process
     * @param se Structuring element
     * @param result Volume used for result
     * @param nbCPU Number of CPUs (threads) to be used.
     */
    public void Filter(DV src, StructuringElement3D se, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }
    
    /**
     * No 3-D element is stored, so this returns null.
     */
    public StructuringElement3D getStructuringElement3D() {
        return null;
    }
    
    /**
     * The argument is ignored, and getStructuringElement3D keeps returning null.
     */
    public void setStructuringElement3D(StructuringElement3D se) {
        
    }

    /**
     * Compute an opening using the already specified structuring element
     *
     * @param src Matrix to process
     * @param nbCPU Number of CPUs (threads) to be used.
     * @return Matrix used for result
     */
    public double[][] Filter(double[][] src, int nbCPU) {
        // The width check in the three-argument matrix Filter comes first, then the chain reaches
        // the four-argument matrix Filter, which throws Error, so no matrix is filtered.
        double[][] res = ArrayNew.Same(src);
        this.Filter(src, res, nbCPU);
        return res;
    }

    /**
     * Compute an opening using the already specified structuring element
     *
     * @param source Matrix to process
     * @param result Matrix used for result
     * @param nbCPU Number of CPUs (threads) to be used.
     */
    public void Filter(double[][] source, double[][] result, int nbCPU) {
        // Because this check comes before the call below, an unset width gives
        // IllegalArgumentException, while a set width gives the Error thrown by the next overload.
        if (sewidth == 0) {
            throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        }
        Filter(source, sewidth, result, nbCPU);
    }

    /**
     * Not implemented for matrices.
     *
     * @param source Matrix to process
     * @param sewidth Structuring element's diameter (odd)
     * @param result Matrix used for result
     * @param nbCPU Number of CPUs (threads) to be used.
     */
    public void Filter(double[][] source, int sewidth, double[][] result, int nbCPU) {
        throw new Error("Not (yet) implemented.");
    }
    
    // {{{ Worker Class : OpenSegmentDiagonal45Thread
    private class OpenSegmentDiagonal45Thread extends Thread {

        /**
         * Raster views of the source and result. They are used only for TYPE_BYTE_BINARY, where
         * several samples share a byte and are read and written through getSample and setSample.
         */
        private WritableRaster wr = null;
        private WritableRaster wrres = null;
        /**
         * Number of interleaved bands per pixel in the byte buffers. The 3- and 4-byte branch uses
         * it as the stride between neighbouring pixels, and the gray branches ignore it.
         */
        private int channel = 0;
        /**
         * Segment length for the current job, copied from the filter's width by setConditions; a
         * plateau must span at least this many positions to keep its value.
         */
        private int sizese = 0;
        /**
         * One plateau on the stack: the grey value, the position along the diagonal where it
         * starts, and a flag. The flag is set to 1 only on the bottom node after a flush, and it
         * makes a later pop of that node write it instead of lowering it.
         */
        private class Node {

            public int Value = 0; // Pixel value
            public int StartPos = 0; // Starting position
            public int Passed = 0; // "Status"

            public Node() {
            }
        }
        /**
         * Plateaus of the diagonal being scanned. A value is pushed only when it is strictly
         * greater than the top, and a popped node is reused only when its new value is strictly
         * above the node below, so values rise strictly from bottom to top. The depth therefore
         * never exceeds the number of grey levels, which is how setConditions sizes it. Nodes are
         * reused across diagonals and jobs.
         */
        private Node[] MyStack = null;
        /**
         * The caller notifies this object to start a job or to end the thread, and the worker
         * waits on it between jobs.
         */
        public Object lock = new Object();
        /**
         * Half-open range [min, max) of global diagonal indices this worker writes during the
         * current job.
         */
        private int min, max;
        /**
         * Shorter image side, the longest length any diagonal can have; a 100 x 60 image gives 60.
         */
        private int Size;
        /**
         * Image type of the current job, which selects the branch taken in run.
         */
        private int type;
        private int width, height;
        /**
         * Backing arrays of the source and result. setConditions leaves null those that do not
         * match the current type.
         */
        private short[] shortbufferin = null;
        private short[] shortbufferout = null;
        private byte[] bytebufferin = null;
        private byte[] bytebufferout = null;
        /**
         * Set by Kill under the lock; run checks it after each wake-up and returns when it is
         * true.
         */
        private boolean Kill = false;

        public OpenSegmentDiagonal45Thread() {
        }

        /**
         * Release the memory
         */
        public synchronized void Kill() {
            // MyStack is null when setConditions never completed, and Arrays.fill rejects a null
            // array.
            if (MyStack != null) {
                Arrays.fill(MyStack, null);
            }
            // After this the worker holds no reference to the images or the stack, so a later job
            // on the same worker would have to go through setConditions again.
            MyStack = null;
            wrres = null;
            wr = null;
            bytebufferout = null;
            bytebufferin = null;
            shortbufferout = null;
            shortbufferin = null;
            // The flag is set and the notify sent under the lock the worker waits on, so once the
            // worker wakes it sees Kill and returns instead of starting a job.
            synchronized (lock) {
                Kill = true;
                lock.notify();
            }
        }

        /**
         * Define the conditions for the next cycle
         * the strider is used, so define min and max limits for the current thread
         *
         * @param source Image source
         * @param result Image result
         * @param sewidth Structuring element's width
         * @param min Minimum index of diagonal
         * @param max Maximum index of diagonal
         */
        public void setConditions(BufferedImage source, BufferedImage result, int sewidth, int min, int max) {
            // Called by Filter while this worker is parked, and before its lock is notified; every
            // field read by run is filled here.
            sizese = sewidth;
            this.min = min;
            this.max = max;

            type = source.getType();
            width = source.getWidth();
            height = source.getHeight();
            // Longest diagonal length, used in run to clamp each diagonal's pixel count.
            Size = Math.min(width, height);
            // All buffer references are cleared first, so that only the pair for the current type
            // is set and arrays from an earlier image of another type are not kept.
            bytebufferout = null;
            bytebufferin = null;
            shortbufferout = null;
            shortbufferin = null;
            wrres = null;
            wr = null;
            switch (source.getType()) {
                
                case BufferedImage.TYPE_3BYTE_BGR:
                case BufferedImage.TYPE_4BYTE_ABGR:
                case BufferedImage.TYPE_BYTE_GRAY:
                    
                    // DataBufferByte.getData returns the image's own backing array, so writes to
                    // bytebufferout land in the result image with no copy back.
                    bytebufferin = ((DataBufferByte) (source.getRaster().getDataBuffer())).getData();
                    bytebufferout = ((DataBufferByte) (result.getRaster().getDataBuffer())).getData();
                    // 3 for TYPE_3BYTE_BGR, 4 for TYPE_4BYTE_ABGR and 1 for TYPE_BYTE_GRAY. The
                    // bands of each pixel are interleaved in one byte array.
                    channel = source.getRaster().getNumBands();
                    // 256 nodes bound the stack depth for 8-bit samples, since stacked values are
                    // strictly increasing. The array is kept when a later job needs the same
                    // depth.
                    if (MyStack == null || MyStack.length != 256) {
                        MyStack = null;
                        MyStack = new Node[256]; // Simulating a byte image
                    }
                    break;
                    
                case BufferedImage.TYPE_USHORT_GRAY:
                    
                    shortbufferin = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                    shortbufferout = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
                    // 65536 levels for 16-bit samples. Each node is a separate object, so the
                    // first 16-bit job on a worker creates that many nodes.
                    if (MyStack == null || MyStack.length != 65536) {
                        MyStack = null;
                        MyStack = new Node[65536]; // Simulating a 16 bit image
                    }
                    break;
                    
                case BufferedImage.TYPE_BYTE_BINARY:

                    wr = source.getRaster();
                    wrres = result.getRaster();
                    // The level count follows from the first band's sample size; a 2-bit image
                    // gives 1 << 2 = 4 levels and thus a 4-node stack.
                    int levels = 1 << wr.getSampleModel().getSampleSize(0);
                    if (MyStack == null || MyStack.length != levels) {
                        MyStack = null;
                        // Packed samples hold 1, 2 or 4 bits, so at most one plateau per level can be stacked.
                        MyStack = new Node[levels];  // Simulating a binary image
                    }
                    break;
                    
                default:
                    // Any other type is refused here, before the worker is woken.
                    throw new IllegalArgumentException("Unsupported image type.");
            }

            // A freshly allocated array holds only nulls, so slot 0 tells whether the nodes still
            // need creating; a reused array already has all of them.
            if (MyStack[0] == null) {
                for (int i = 0; i < MyStack.length; i++) {
                    MyStack[i] = new Node();
                }
            }
        }

        /**
         * Worker loop: it reports itself free, waits for a notify, and then either exits on Kill
         * or scans every diagonal whose index lies in [min, max) and writes the opened values into
         * the result. Going back to the top after a job is what reports the job as finished.
         */
        @Override
        public void run() {
            // Inside each scan, F and rp start at 1 together and are incremented together, so F
            // always equals rp. rp is the position along the diagonal, n the global diagonal
            // index, h the start row or column, and pos, pos2 and pos3 are buffer offsets.
            int h, n, stackSize, rp, val, size, F, pos, pos2, pos3, widthchan;
            int i;
            /**
             * Iteration continues for all threads
             */
            while (true) {
                // The free count is incremented while this lock is held, and the lock is released
                // only by wait(). This is what lets Filter take the lock and notify without the
                // signal arriving before the wait.
                synchronized (lock) {
                    try {

                        /**
                         * This thread has accomplished its work: it's free again
                         */
                        addFreeThread();

                        /**
                         * Wait for work...
                         */
                        lock.wait();

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Checked after every wake-up; when it is set the fields cleared by Kill are never
                // touched.
                if (Kill) {
                    return;
                }
                /**
                 * Work : study the image type
                 */                
                switch (type) {
                    
                    // TYPE_3BYTE_BGR falls through to the next label, so both interleaved byte
                    // layouts share the code below, with channel as the pixel stride.
                    case BufferedImage.TYPE_3BYTE_BGR:
                        
                    case BufferedImage.TYPE_4BYTE_ABGR:
                        
                        // Bytes per image row; the offsets below treat each row as exactly width *
                        // channel bytes.
                        widthchan = width * channel;
                        // Each band is opened on its own: the whole two-pass diagonal scan runs
                        // once per band c, offset by c bytes within each pixel. For 4-byte ABGR
                        // this includes the alpha band.
                        for (int c = 0; c < channel; c++) {
                            // n and size restart for every band, so each band visits the same
                            // diagonal indices with the same lengths, and the worker's range
                            // applies to each band alike.
                            n = 0;
                            h = height - 1;
                            // (h + 1) * widthchan - channel + c equals h * widthchan + (width - 1)
                            // * channel + c, band c of pixel (width - 1, h). With width 4, channel
                            // 3, h 2 and c 1 this is 36 - 3 + 1 = 34 = 24 + 9 + 1.
                            pos3 = ((h + 1) * widthchan - channel + c);
                            size = 1;
                            // First pass: diagonals start on the right column, from the bottom row
                            // upwards, and run down and to the left. Diagonal n starts at (width -
                            // 1, height - 1 - n) and holds min(n + 1, width) pixels.
                            while (h >= 0) {
                                // The counters advance for every diagonal, even those outside the
                                // range, so each worker finds the start and length of its own
                                // indices without sharing state with other workers.
                                if (min <= n && n < max) {
                                    /**
                                     * Rough clamp Size to size image
                                     */
                                    if (size > Size) {
                                        // n + 1 never exceeds height, so clamping to min(width,
                                        // height) gives min(n + 1, width). In a 5 x 8 image the
                                        // size reaches 5 at n = 4 and stays there.
                                        size = Size;
                                    }
                                    /**
                                     * Initialize...
                                     */
                                    stackSize = 1;
                                    // The diagonal's first pixel becomes the bottom node, starting
                                    // at position 0 with Passed 0.
                                    pos2 = pos3;
                                    val = bytebufferin[pos2] & 0xFF;
                                    F = 1; // Coordinates offset shift as we process the image
                                    MyStack[0].Value = val;
                                    MyStack[0].StartPos = 0;
                                    MyStack[0].Passed = 0;
                                    rp = 1;
                                    // For F = 1 this is band c of pixel (width - 2, h + 1), one
                                    // row down and one pixel left of the start. In general it is
                                    // pixel (width - 1 - F, h + F).
                                    pos2 = ((h + F + 1) * widthchan - (F + 1) * channel + c);
                                    // Each pixel val is compared with the top plateau. An equal
                                    // value extends it, a greater one opens a new plateau, and a
                                    // lower one ends one or more plateaus, which are then either
                                    // lowered to val or written out.
                                    while (rp < size) {
                                        val = bytebufferin[pos2] & 0xFF;
                                        // Equal values join the top plateau without any change to
                                        // the stack; only a strictly lower value starts the pops
                                        // below.
                                        if (val <= MyStack[stackSize - 1].Value) {
                                            /**
                                             * Continue dilation?
                                             * If not, fill in the image according with the stack
                                             */
                                            while (val < MyStack[stackSize - 1].Value) {
                                                // The popped plateau held values above val from its
                                                // StartPos up to rp - 1, and val ends it.
                                                --stackSize;
                                                // A plateau shorter than sizese that has not been
                                                // flushed cannot hold a whole segment, so its pixels
                                                // cannot keep its value. Instead it is lowered, not
                                                // written. With sizese 3 and values 2, 6, 3, the 6
                                                // starts at 1 and val 3 arrives at rp 2, so its
                                                // length is 1 < 3.
                                                if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                    // If no plateau is left below, or val is still above
                                                    // the one below, the popped node is reused with
                                                    // value val and its old StartPos, so its pixels will
                                                    // later take val. In the 2, 6, 3 example the 6 node
                                                    // becomes a 3 node starting at 1. Otherwise the loop
                                                    // keeps popping, and on equality the pixels merge
                                                    // into the plateau below.
                                                    if (stackSize == 0 || val > MyStack[stackSize - 1].Value) {
                                                        MyStack[stackSize++].Value = val;
                                                        break;
                                                    }
                                                } else {
                                                    // Flush: the popped plateau is long enough, or it is
                                                    // a Passed node, which is always the bottom one.
                                                    // Each plateau below a long one started earlier, and
                                                    // every input pixel from its start to rp - 1 is at
                                                    // least its value, so a segment fits under it and
                                                    // its value is final. Node k is written over
                                                    // [StartPos of k, StartPos of k + 1).
                                                    for (int k = 0; k < stackSize; ++k) {
                                                        i = MyStack[k].StartPos;
                                                        // pos - i * channel is band c of pixel (width - 1 -
                                                        // i, h + i), the i-th pixel of this diagonal. Adding
                                                        // widthchan per step while i grows keeps the
                                                        // subtraction on the diagonal.
                                                        pos = ((h + i + 1) * widthchan - channel + c);
                                                        // For k = stackSize - 1, index k + 1 is the popped
                                                        // node, which still holds its StartPos at index
                                                        // stackSize, so the read stays in range.
                                                        while (i < MyStack[k+1].StartPos) {
                                                            bytebufferout[pos - i * channel] = (byte) MyStack[k].Value;
                                                            i++;
                                                            pos += widthchan;

                                                        }
                                                    }
                                                    // The popped plateau itself runs up to rp - 1, the
                                                    // last pixel before val.
                                                    i = MyStack[stackSize].StartPos;
                                                    pos = ((h + i + 1) * widthchan - channel + c);
                                                    while (i < rp) {
                                                        bytebufferout[pos - i * channel] = (byte) MyStack[stackSize].Value;
                                                        i++;
                                                        pos += widthchan;
                                                    }
                                                    // After the flush, val starts a fresh bottom plateau
                                                    // at rp. Passed 1 makes a later pop of it skip the
                                                    // length test and write it at its own value. The
                                                    // pixel just before it was written with a higher
                                                    // value.
                                                    MyStack[0].StartPos = rp;
                                                    MyStack[0].Passed = 1;
                                                    MyStack[0].Value = val;
                                                    stackSize = 1;
                                                    break;
                                                }
                                            }
                                        } else {
                                            // A higher value opens a new plateau. Slots above
                                            // stackSize keep stale contents from earlier use, so
                                            // StartPos and Passed are overwritten here.
                                            MyStack[stackSize].StartPos = rp;
                                            MyStack[stackSize].Passed = 0;
                                            MyStack[stackSize++].Value = val;
                                        }
                                        rp++;
                                        F++;
                                        // Moves one row down (+ widthchan) and one pixel left (-
                                        // channel), keeping pos2 on the diagonal.
                                        pos2 += (widthchan - channel);
                                    }
                                    // End of diagonal: the bottom plateau runs from its StartPos
                                    // to the end. If that is at least sizese, the stack is unwound
                                    // from the top, dropping plateaus whose run to the end is too
                                    // short. With sizese 3 and values 2, 6, 3, 3, 3, the nodes
                                    // left are (2 from 0) and (3 from 1). Since 5 - 1 = 4 >= 3,
                                    // position 0 gets 2 and positions 1 to 4 get 3.
                                    if (rp - MyStack[0].StartPos >= sizese) {
                                        while (stackSize != 0) {
                                            // Dropped top plateaus are not written on their own:
                                            // the range of the first node that is long enough runs
                                            // to rp and covers their pixels with its lower value.
                                            if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                                for (int k = 0; k < stackSize - 1; ++k) {
                                                    i = MyStack[k].StartPos;
                                                    pos = ((h + i + 1) * widthchan - channel + c);
                                                    while (i < MyStack[k+1].StartPos) {
                                                        bytebufferout[pos - i * channel] = (byte) MyStack[k].Value;
                                                        i++;
                                                        pos += widthchan;
                                                    }
                                                }
                                                i = MyStack[stackSize - 1].StartPos;
                                                pos = ((h + i + 1) * widthchan - channel + c);
                                                while (i < rp) {
                                                    bytebufferout[pos - i * channel] = (byte) MyStack[stackSize - 1].Value;
                                                    i++;
                                                    pos += widthchan;
                                                }
                                                break;
                                            } else {
                                                stackSize--;
                                            }
                                        }
                                    } else {
                                        // Otherwise no segment fits after the bottom plateau's
                                        // start, whose value is the minimum of that stretch, so
                                        // the whole stretch takes it. With sizese 3 and values 5,
                                        // 7, 7, 2, 4, the flush at rp 3 writes 5, 5, 5. The bottom
                                        // 2 from position 3 has length 2 < 3, so 2, 2 follows,
                                        // giving 5, 5, 5, 2, 2.
                                        i = MyStack[0].StartPos;
                                        pos = ((h + i + 1) * widthchan - channel + c);
                                        while (i < rp) {
                                            bytebufferout[pos - i * channel] = (byte) MyStack[0].Value;
                                            i++;
                                            pos += widthchan;
                                        }
                                    }
                                }
                                // Grows by one per row climbed; with the clamp above it tracks
                                // min(n + 1, width).
                                size++;
                                --h;
                                n++;
                                // Moves the start up one row on the right column.
                                pos3 -= widthchan;
                            }
                            // Second pass: diagonals start on the top row at (h, 0), from the
                            // right column leftwards, and run down-left. n continues from height,
                            // so the indices of both passes end at width + height - 1.
                            h = width - 1;
                            while (h >= 0) {
                                if (min <= n && n < max) {
                                    /**
                                     * Initialize...
                                     */
                                    if (h < Size) {
                                        // A diagonal starting at column h holds min(h + 1, height)
                                        // pixels. In an 8 x 5 image, column 2 gives 3 pixels and
                                        // column 6 gives 5.
                                        size = h + 1;
                                    } else {
                                        size = Size;
                                    }
                                    stackSize = 1;
                                    // c + h * channel is band c of pixel (h, 0) in the first row.
                                    pos2 = c + h * channel;
                                    val = (bytebufferin[pos2] & 0xFF);
                                    F = 1;
                                    MyStack[0].Value = val;
                                    MyStack[0].StartPos = 0;
                                    MyStack[0].Passed = 0;
                                    rp = 1;
                                    // Band c of pixel (h - F, F), F rows down and F pixels left of
                                    // the start.
                                    pos2 = (F * widthchan + (h - F) * channel + c);
                                    while (rp < size) {
                                        val = (bytebufferin[pos2] & 0xFF);
                                        if (val <= MyStack[stackSize - 1].Value) {
                                            /**
                                             * Continue dilation?
                                             * If not, fill in the image according with the stack
                                             */
                                            while (val < MyStack[stackSize - 1].Value) {
                                                --stackSize;
                                                if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                    if (stackSize == 0 || val > MyStack[stackSize - 1].Value) {
                                                        MyStack[stackSize++].Value = val;
                                                        break;
                                                    }
                                                } else {
                                                    for (int k = 0; k < stackSize; ++k) {
                                                        i = MyStack[k].StartPos;
                                                        // pos - i * channel equals i * widthchan + (h - i) *
                                                        // channel + c, band c of pixel (h - i, i).
                                                        pos = (i * widthchan + h * channel + c);
                                                        while (i < MyStack[k+1].StartPos) {
                                                            bytebufferout[pos - i * channel] = (byte) MyStack[k].Value;
                                                            i++;
                                                            pos += widthchan;
                                                        }
                                                    }
                                                    i = MyStack[stackSize].StartPos;
                                                    pos = (i * widthchan + h * channel + c);
                                                    while (i < rp) {
                                                        bytebufferout[pos - i * channel] = (byte) MyStack[stackSize].Value;
                                                        i++;
                                                        pos += widthchan;
                                                    }
                                                    MyStack[0].StartPos = rp;
                                                    MyStack[0].Passed = 1;
                                                    MyStack[0].Value = val;
                                                    stackSize = 1;
                                                    break;
                                                }
                                            }
                                        } else {
                                            MyStack[stackSize].StartPos = rp;
                                            MyStack[stackSize].Passed = 0;
                                            MyStack[stackSize++].Value = val;
                                        }
                                        rp++;
                                        F++;
                                        pos2 += (widthchan - channel);
                                    }
                                    if (rp - MyStack[0].StartPos >= sizese) {
                                        // The bottom plateau passed the test above, so the
                                        // unwinding stops at the latest when it reaches that node,
                                        // and stackSize never drops to 0 here.
                                        while (stackSize != 0) {
                                            if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                                for (int k = 0; k < stackSize - 1; ++k) {
                                                    i = MyStack[k].StartPos;
                                                    pos = (i * widthchan + h * channel + c);
                                                    while (i < MyStack[k+1].StartPos) {
                                                        bytebufferout[pos - i * channel] = (byte) MyStack[k].Value;
                                                        i++;
                                                        pos += widthchan;
                                                    }
                                                }
                                                i = MyStack[stackSize - 1].StartPos;
                                                pos = (i * widthchan + h * channel + c);
                                                while (i < rp) {
                                                    bytebufferout[pos - i * channel] = (byte) MyStack[stackSize - 1].Value;
                                                    i++;
                                                    pos += widthchan;
                                                }
                                                break;
                                            } else {
                                                stackSize--;
                                            }
                                        }
                                    } else {
                                        i = MyStack[0].StartPos;
                                        pos = (i * widthchan + h * channel + c);
                                        while (i < rp) {
                                            bytebufferout[pos - i * channel] = (byte) MyStack[0].Value;
                                            i++;
                                            pos += widthchan;
                                        }
                                    }
                                }
                                // No size counter is carried in this pass: each length comes
                                // directly from h.
                                --h;
                                ++n;
                            }
                        }                                
                        break;
                        
                    // 16-bit gray has one sample per pixel in a short array. The offsets are those
                    // of the byte branch with no band stride.
                    case BufferedImage.TYPE_USHORT_GRAY:
                        
                        n = 0;
                        h = height - 1;
                        // h * width + width - 1 is pixel (width - 1, h), the start of the first
                        // diagonal at row h.
                        pos3 = (h * width + width - 1);
                        size = 1;
                        while (h >= 0) {
                            if (min <= n && n < max) {
                                /**
                                 * Rough clamp Size to size image
                                 */
                                if (size > Size) {
                                    size = Size;
                                }
                                /**
                                 * Initialize...
                                 */
                                stackSize = 1;
                                pos2 = pos3;
                                // & 0xFFFF reads each stored short as 0 to 65535, so plateaus are
                                // ordered by the unsigned sample value.
                                val = shortbufferin[pos2] & 0xFFFF;
                                F = 1; // Coordinates offset shift as we process the image
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                // Pixel (width - 1 - F, h + F); width - 1 - F reaches 0 only on
                                // diagonals as long as the image width.
                                pos2 = ((h + F) * width + width - F - 1);
                                while (rp < size) {
                                    val = shortbufferin[pos2] & 0xFFFF;
                                    if (val <= MyStack[stackSize - 1].Value) {
                                        /**
                                         * Continue dilation?
                                         * If not, fill in the image according with the stack
                                         */
                                        while (val < MyStack[stackSize - 1].Value) {
                                            --stackSize;
                                            // With sizese 1 this test never holds, because a
                                            // popped plateau starts at rp - 1 at the latest. Every
                                            // plateau is then flushed at its own value, and the
                                            // diagonal is copied unchanged.
                                            if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                if (stackSize == 0 || val > MyStack[stackSize - 1].Value) {
                                                    MyStack[stackSize++].Value = val;
                                                    break;
                                                }
                                            } else {
                                                for (int k = 0; k < stackSize; ++k) {
                                                    i = MyStack[k].StartPos;
                                                    // pos - i equals (h + i) * width + width - 1 - i,
                                                    // pixel (width - 1 - i, h + i).
                                                    pos = ((h + i + 1) * width - 1);
                                                    while (i < MyStack[k+1].StartPos) {
                                                        shortbufferout[pos - i] = (short) MyStack[k].Value;
                                                        i++;
                                                        pos += width;

                                                    }
                                                }
                                                i = MyStack[stackSize].StartPos;
                                                pos = ((h + i + 1) * width - 1);
                                                while (i < rp) {
                                                    // The cast keeps the low 16 bits, so values up to
                                                    // 65535 come back unchanged when read with & 0xFFFF.
                                                    shortbufferout[pos - i] = (short) MyStack[stackSize].Value;
                                                    i++;
                                                    pos += width;
                                                }
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                        }
                                    } else {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    rp++;
                                    F++;
                                    // width - 1 steps one row down and one column left.
                                    pos2 += (width - 1);
                                }
                                if (rp - MyStack[0].StartPos >= sizese) {
                                    while (stackSize != 0) {
                                        if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                            for (int k = 0; k < stackSize - 1; ++k) {
                                                i = MyStack[k].StartPos;
                                                pos = ((h + i + 1) * width - 1);
                                                while (i < MyStack[k+1].StartPos) {
                                                    shortbufferout[pos - i] = (short) MyStack[k].Value;
                                                    i++;
                                                    pos += width;
                                                }
                                            }
                                            i = MyStack[stackSize - 1].StartPos;
                                            pos = ((h + i + 1) * width - 1);
                                            while (i < rp) {
                                                shortbufferout[pos - i] = (short) MyStack[stackSize - 1].Value;
                                                i++;
                                                pos += width;
                                            }
                                            break;
                                        } else {
                                            stackSize--;
                                        }
                                    }

                                } else {
                                    // When sizese is larger than Size, no plateau can ever be
                                    // flushed, so the bottom node keeps StartPos 0. Each diagonal
                                    // then ends here, and each of its pixels takes the minimum of
                                    // the whole diagonal.
                                    i = MyStack[0].StartPos;
                                    pos = ((h + i + 1) * width - 1);
                                    while (i < rp) {
                                        shortbufferout[pos - i] = (short) MyStack[0].Value;
                                        i++;
                                        pos += width;
                                    }
                                }
                            }
                            // Only the first pass carries size from one diagonal to the next; the
                            // second pass derives it from h.
                            size++;
                            --h;
                            n++;
                            pos3 -= width;
                        }
                        h = width - 1;
                        while (h >= 0) {
                            if (min <= n && n < max) {
                                /**
                                 * Initialize...
                                 */
                                if (h < Size) {
                                    size = h + 1;
                                } else {
                                    size = Size;
                                }
                                stackSize = 1;
                                // Pixel (h, 0) lies at offset h in the first row.
                                pos2 = h;
                                val = shortbufferin[pos2] & 0xFFFF;
                                F = 1;
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                // F * width + h - F is pixel (h - F, F).
                                pos2 = F * width + h - F;
                                while (rp < size) {
                                    val = shortbufferin[pos2] & 0xFFFF;
                                    if (val <= MyStack[stackSize - 1].Value) {
                                        /**
                                         * Continue dilation?
                                         * If not, fill in the image according with the stack
                                         */
                                        while (val < MyStack[stackSize - 1].Value) {
                                            --stackSize;
                                            if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                if (stackSize == 0 || val > MyStack[stackSize - 1].Value) {
                                                    MyStack[stackSize++].Value = val;
                                                    break;
                                                }
                                            } else {
                                                for (int k = 0; k < stackSize; ++k) {
                                                    i = MyStack[k].StartPos;
                                                    // pos - i equals i * width + h - i, pixel (h - i, i)
                                                    // on this diagonal.
                                                    pos = (i * width + h);
                                                    while (i < MyStack[k+1].StartPos) {
                                                        shortbufferout[pos - i] = (short) MyStack[k].Value;
                                                        i++;
                                                        pos += width;
                                                    }
                                                }
                                                i = MyStack[stackSize].StartPos;
                                                pos = (i * width + h);
                                                while (i < rp) {
                                                    shortbufferout[pos - i] = (short) MyStack[stackSize].Value;
                                                    i++;
                                                    pos += width;
                                                }
                                                // The reset leaves a single plateau, so later pixels
                                                // are compared with val alone until a higher value
                                                // is pushed.
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                        }
                                    } else {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }                                    
                                    rp++;
                                    F++;
                                    pos2 += (width - 1);
                                }
                                if (rp - MyStack[0].StartPos >= sizese) {
                                    while (stackSize != 0) {
                                        if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                            for (int k = 0; k < stackSize - 1; ++k) {
                                                i = MyStack[k].StartPos;
                                                pos = (i * width + h);
                                                while (i < MyStack[k+1].StartPos) {
                                                    shortbufferout[pos - i] = (short) MyStack[k].Value;
                                                    i++;
                                                    pos += width;
                                                }
                                            }
                                            i = MyStack[stackSize - 1].StartPos;
                                            pos = (i * width + h);
                                            while (i < rp) {
                                                shortbufferout[pos - i] = (short) MyStack[stackSize - 1].Value;
                                                i++;
                                                pos += width;
                                            }
                                            break;
                                        } else {
                                            stackSize--;
                                        }
                                    }
                                } else {
                                    i = MyStack[0].StartPos;
                                    pos = (i * width + h);
                                    while (i < rp) {
                                        shortbufferout[pos - i] = (short) MyStack[0].Value;
                                        i++;
                                        pos += width;
                                    }
                                }
                            }
                            --h;
                            ++n;
                        }
                        break;
                        
                    // 8-bit gray has one sample per byte. & 0xFF turns the signed byte into 0 to
                    // 255, so a stored -56 reads as 200.
                    case BufferedImage.TYPE_BYTE_GRAY:
                        
                        n = 0;
                        h = height - 1;
                        // Same start offset as the 16-bit branch: pixel (width - 1, h).
                        pos3 = (h * width + width - 1);
                        size = 1;
                        while (h >= 0) {
                            if (min <= n && n < max) {
                                /**
                                 * Rough clamp Size to size image
                                 */
                                if (size > Size) {
                                    size = Size;
                                }
                                /**
                                 * Initialize...
                                 */
                                stackSize = 1;
                                pos2 = pos3;
                                val = bytebufferin[pos2] & 0xFF;
                                F = 1; // Coordinates offset shift as we process the image
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                pos2 = ((h + F) * width + width - F - 1);
                                while (rp < size) {
                                    val = bytebufferin[pos2] & 0xFF;
                                    // The comparison uses the unsigned values, so 200 ranks above
                                    // 100 even though its stored byte is negative.
                                    if (val <= MyStack[stackSize - 1].Value) {
                                        /**
                                         * Continue dilation?
                                         * If not, fill in the image according with the stack
                                         */
                                        while (val < MyStack[stackSize - 1].Value) {
                                            --stackSize;
                                            if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                if (stackSize == 0 || val > MyStack[stackSize - 1].Value) {
                                                    MyStack[stackSize++].Value = val;
                                                    break;
                                                }
                                            } else {
                                                for (int k = 0; k < stackSize; ++k) {
                                                    i = MyStack[k].StartPos;
                                                    pos = ((h + i + 1) * width - 1);
                                                    while (i < MyStack[k+1].StartPos) {
                                                        // The (byte) cast keeps the low 8 bits, so 200 is
                                                        // stored as -56 and reads back as 200.
                                                        bytebufferout[pos - i] = (byte) MyStack[k].Value;
                                                        i++;
                                                        pos += width;

                                                    }
                                                }
                                                i = MyStack[stackSize].StartPos;
                                                pos = ((h + i + 1) * width - 1);
                                                while (i < rp) {
                                                    bytebufferout[pos - i] = (byte) MyStack[stackSize].Value;
                                                    i++;
                                                    pos += width;
                                                }
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                        }
                                    } else {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    rp++;
                                    F++;
                                    pos2 += (width - 1);
                                }
                                // A short bottom plateau with Passed 0 here still starts at 0,
                                // since any flush would have reset it with Passed 1.
                                if (rp - MyStack[0].StartPos >= sizese) {
                                    while (stackSize != 0) {
                                        if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                            for (int k = 0; k < stackSize - 1; ++k) {
                                                i = MyStack[k].StartPos;
                                                pos = ((h + i + 1) * width - 1);
                                                while (i < MyStack[k+1].StartPos) {
                                                    bytebufferout[pos - i] = (byte) MyStack[k].Value;
                                                    i++;
                                                    pos += width;
                                                }
                                            }
                                            i = MyStack[stackSize - 1].StartPos;
                                            pos = ((h + i + 1) * width - 1);
                                            while (i < rp) {
                                                bytebufferout[pos - i] = (byte) MyStack[stackSize - 1].Value;
                                                i++;
                                                pos += width;
                                            }
                                            break;
                                        } else {
                                            stackSize--;
                                        }
                                    }

                                } else {
                                    i = MyStack[0].StartPos;
                                    pos = ((h + i + 1) * width - 1);
                                    while (i < rp) {
                                        bytebufferout[pos - i] = (byte) MyStack[0].Value;
                                        ++i;
                                        pos += width;
                                    }
                                }
                            }
                            size++;
                            --h;
                            n++;
                            pos3 -= width;
                        }
                        h = width - 1;
                        while (h >= 0) {
                            if (min <= n && n < max) {
                                /**
                                 * Initialize...
                                 */
                                if (h < Size) {
                                    size = h + 1;
                                } else {
                                    size = Size;
                                }
                                stackSize = 1;
                                // Pixel (h, 0) in the first row, read at offset h.
                                pos2 = h;
                                val = bytebufferin[pos2] & 0xFF;
                                F = 1;
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                // Pixel (h - F, F), on the same down-left line as the start.
                                pos2 = F * width + h - F;
                                while (rp < size) {
                                    val = bytebufferin[pos2] & 0xFF;
                                    if (val <= MyStack[stackSize - 1].Value) {
                                        /**
                                         * Continue dilation?
                                         * If not, fill in the image according with the stack
                                         */
                                        while (val < MyStack[stackSize - 1].Value) {
                                            --stackSize;
                                            if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                if (stackSize == 0 || val > MyStack[stackSize - 1].Value) {
                                                    MyStack[stackSize++].Value = val;
                                                    break;
                                                }
                                            } else {
                                                for (int k = 0; k < stackSize; ++k) {
                                                    i = MyStack[k].StartPos;
                                                    // pos - i equals i * width + h - i, pixel (h - i,
                                                    // i).
                                                    pos = (i * width + h);
                                                    while (i < MyStack[k+1].StartPos) {
                                                        bytebufferout[pos - i] = (byte) MyStack[k].Value;
                                                        ++i;
                                                        pos += width;
                                                    }
                                                }
                                                i = MyStack[stackSize].StartPos;
                                                pos = (i * width + h);
                                                while (i < rp) {
                                                    bytebufferout[pos - i] = (byte) MyStack[stackSize].Value;
                                                    i++;
                                                    pos += width;
                                                }
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                        }
                                    } else {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    rp++;
                                    F++;
                                    pos2 += (width - 1);
                                }
                                if (rp - MyStack[0].StartPos >= sizese) {
                                    while (stackSize != 0) {
                                        if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                            for (int k = 0; k < stackSize - 1; ++k) {
                                                i = MyStack[k].StartPos;
                                                pos = (i * width + h);
                                                while (i < MyStack[k+1].StartPos) {
                                                    bytebufferout[pos - i] = (byte) MyStack[k].Value;
                                                    i++;
                                                    pos += width;
                                                }
                                            }
                                            i = MyStack[stackSize - 1].StartPos;
                                            pos = (i * width + h);
                                            while (i < rp) {
                                                bytebufferout[pos - i] = (byte) MyStack[stackSize - 1].Value;
                                                i++;
                                                pos += width;
                                            }
                                            break;
                                        } else {
                                            stackSize--;
                                        }
                                    }
                                } else {
                                    i = MyStack[0].StartPos;
                                    pos = (i * width + h);
                                    while (i < rp) {
                                        bytebufferout[pos - i] = (byte) MyStack[0].Value;
                                        i++;
                                        pos += width;
                                    }
                                }
                            }
                            --h;
                            ++n;
                        }
                        break;
                        
                    // Samples of 1, 2 or 4 bits are packed several to a byte and cannot be reached
                    // by a plain array offset. This branch therefore reads and writes through the
                    // rasters with explicit (x, y) coordinates on band 0; the plateau logic is
                    // unchanged.
                    case BufferedImage.TYPE_BYTE_BINARY:
                        
                        n = 0;
                        h = height - 1;
                        size = 1;
                        while (h >= 0) {
                            if (min <= n && n < max) {
                                /**
                                 * Rough clamp Size to size image
                                 */
                                if (size > Size) {
                                    size = Size;
                                }
                                /**
                                 * Initialize...
                                 */
                                stackSize = 1;
                                // Start pixel (width - 1, h) on the right column.
                                val = wr.getSample(width - 1, h, 0);
                                F = 1; // Coordinates offset shift as we process the image
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                while (rp < size) {
                                    // Pixel (width - 1 - F, h + F), one row down and one column
                                    // left per step.
                                    val = wr.getSample(width - F - 1, h + F, 0);
                                    if (val <= MyStack[stackSize - 1].Value) {
                                        /**
                                         * Continue dilation?
                                         * If not, fill in the image according with the stack
                                         */
                                        while (val < MyStack[stackSize - 1].Value) {
                                            --stackSize;
                                            if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                if (stackSize == 0 || val > MyStack[stackSize - 1].Value) {
                                                    MyStack[stackSize++].Value = val;
                                                    break;
                                                }
                                            } else {
                                                for (int k = 0; k < stackSize; ++k) {
                                                    for (i = MyStack[k].StartPos; i < MyStack[k+1].StartPos; ++i) {
                                                        // The i-th pixel of the diagonal is (width - 1 - i,
                                                        // h + i), matching the read coordinates with F = i.
                                                        wrres.setSample(width - i - 1, h + i, 0, MyStack[k].Value);
                                                    }
                                                }
                                                for (i = MyStack[stackSize].StartPos; i < rp; ++i) {
                                                    wrres.setSample(width - i - 1, h + i, 0, MyStack[stackSize].Value);
                                                }
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                        }
                                    } else {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    rp++;
                                    F++;
                                }
                                if (rp - MyStack[0].StartPos >= sizese) {
                                    while (stackSize != 0) {
                                        if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                            for (int k = 0; k < stackSize - 1; ++k) {
                                                for (i = MyStack[k].StartPos; i < MyStack[k+1].StartPos; ++i) {
                                                    wrres.setSample(width - i - 1, h + i, 0, MyStack[k].Value);
                                                }
                                            }
                                            for (i = MyStack[stackSize - 1].StartPos; i < rp; i++) {
                                                wrres.setSample(width - i - 1, h + i, 0, MyStack[stackSize - 1].Value);
                                            }
                                            break;
                                        } else {
                                            stackSize--;
                                        }
                                    }

                                } else {
                                    for (i = MyStack[0].StartPos; i < rp; i++) {
                                        wrres.setSample(width - i - 1, h + i, 0, MyStack[0].Value);
                                    }
                                }
                            }
                            size++;
                            --h;
                            n++;
                        }
                        h = width - 1;
                        while (h >= 0) {
                            if (min <= n && n < max) {
                                /**
                                 * Initialize...
                                 */
                                if (h < Size) {
                                    size = h + 1;
                                } else {
                                    size = Size;
                                }
                                // F is set to 0 only so that the start pixel (h, 0) is read
                                // through the same expression as the scan.
                                F = 0;
                                stackSize = 1;
                                val = wr.getSample(h - F, F, 0);
                                F = 1;
                                MyStack[0].Value = val;
                                MyStack[0].StartPos = 0;
                                MyStack[0].Passed = 0;
                                rp = 1;
                                while (rp < size) {
                                    // Pixel (h - F, F), F rows below and F columns left of the
                                    // top-row start.
                                    val = wr.getSample(h - F, F, 0);
                                    if (val <= MyStack[stackSize - 1].Value) {
                                        /**
                                         * Continue dilation?
                                         * If not, fill in the image according with the stack
                                         */
                                        while (val < MyStack[stackSize - 1].Value) {
                                            --stackSize;
                                            if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                if (stackSize == 0 || val > MyStack[stackSize - 1].Value) {
                                                    MyStack[stackSize++].Value = val;
                                                    break;
                                                }
                                            } else {
                                                for (int k = 0; k < stackSize; ++k) {
                                                    for (i = MyStack[k].StartPos; i < MyStack[k+1].StartPos; ++i) {
                                                        // The i-th pixel of this diagonal is (h - i, i).
                                                        wrres.setSample(h - i, i, 0, MyStack[k].Value);
                                                    }
                                                }
                                                for (i = MyStack[stackSize].StartPos; i < rp; ++i) {
                                                    wrres.setSample(h - i, i, 0, MyStack[stackSize].Value);
                                                }
                                                MyStack[0].StartPos = rp;
                                                MyStack[0].Passed = 1;
                                                MyStack[0].Value = val;
                                                stackSize = 1;
                                                break;
                                            }
                                        }
                                    } else {
                                        MyStack[stackSize].StartPos = rp;
                                        MyStack[stackSize].Passed = 0;
                                        MyStack[stackSize++].Value = val;
                                    }
                                    rp++;
                                    F++;
                                }
                                if (rp - MyStack[0].StartPos >= sizese) {
                                    while (stackSize != 0) {
                                        if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                            for (int k = 0; k < stackSize - 1; ++k) {
                                                for (i = MyStack[k].StartPos; i < MyStack[k+1].StartPos; ++i) {
                                                    wrres.setSample(h - i, i, 0, MyStack[k].Value);
                                                }
                                            }
                                            for (i = MyStack[stackSize - 1].StartPos; i < rp; i++) {
                                                wrres.setSample(h - i, i, 0, MyStack[stackSize - 1].Value);
                                            }
                                            break;
                                        } else {
                                            stackSize--;
                                        }
                                    }
                                } else {
                                    for (i = MyStack[0].StartPos; i < rp; i++) {
                                        wrres.setSample(h - i, i, 0, MyStack[0].Value);
                                    }
                                }
                            }
                            --h;
                            ++n;
                        }
                        break;
                    
                    default:
                        throw new IllegalArgumentException("Image type not supported.");
                }
            }

        }
    }
// }}}
    
    /**
     * Add a free thread to the list
     *
     */
    protected synchronized void addFreeThread() {
        // Called by each worker while it holds its own lock, right before it waits on that lock.
        // The notify wakes a thread waiting on this monitor, which rechecks the count against
        // nbCPU.
        this.nbFreeThreads++;
        notify();
    }

    /**
     * Get the structuring element
     *
     * @return always null, no structuring element is kept by this filter
     */
    @Override
    public StructuringElement getStructuringElement() {
        // The element is reduced to sewidth when it is set, so there is no element object to
        // return.
        return null;
    }

    /**
     * Define the structuring element
     *
     * @param se Structuring element
     */
    @Override
    public void setStructuringElement(StructuringElement se) {
        // An order of 3 gives 2 * 3 + 1 = 7, so a width set here is always odd.
        sewidth = 2 * se.getOrder() + 1;
    }

    /**
     * Define the required parameters for the image processing
     * Set the structuring element's width
     * @param parameters Exactly 1 parameter required:
     * 1: Structuring element's width (odd)
     */
    @Override
    public void Parameters(Object... parameters) {
        // Exactly one value, the segment width, is accepted. It must be an Integer, otherwise the
        // cast below throws ClassCastException.
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        // Stored as given, so unlike setStructuringElement this path can also set an even width.
        sewidth = ((Integer) parameters[0]).intValue();
    }
    
    
    /**
     * Give the parameters used for the image processing.
     *
     * @return list containing the width of the structuring element
     */
    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<>(1);
        // The width is boxed as an Integer, the same form Parameters(Object...) reads, so the list
        // can be passed back in to restore the setting.
        params.add(sewidth);
        return params;
    }
    
    /**
     * Border effect size along X: not implemented for this filter.
     */
    @Override
    public int BorderEffectSizeX() {
        throw new IllegalStateException("Method not implemented (yet).");
    }
    
    /**
     * Border effect size along Y: not implemented for this filter.
     */
    @Override
    public int BorderEffectSizeY() {
        throw new IllegalStateException("Method not implemented (yet).");
    }
    
    /**
     * Border effect size along Z: not implemented for this filter.
     */
    @Override
    public int BorderEffectSizeZ() {
        throw new IllegalStateException("Method not implemented (yet).");
    }
    
    /**
     * Copying this filter is not supported.
     */
    @Override
    public MorphoFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }

}
