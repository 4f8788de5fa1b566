/*
 * Closes an image along its anti-diagonals, which run from the right and top borders down and to
 * the left, with a flat segment whose length is the stored width: dark runs shorter than that
 * length, lying between brighter pixels, are raised. Filter builds or reuses a pool of worker
 * threads and gives each a contiguous range of the width + height diagonal indices. It wakes them
 * and blocks until all report back. Each worker scans its diagonals with a stack of value runs and
 * writes straight into the result's pixel buffer or raster. A width must be set before the
 * two-image Filter runs.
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
 * Keeps the segment width and the worker pool between calls, so repeated filtering with the same
 * nbCPU reuses the running threads instead of starting new ones.
 */
public class CloseSegmentDiagonal45 implements MorphoFilter {

    /**
     * Worker pool whose length is the nbCPU it was built for; a call with another nbCPU tears it
     * down and builds a new one.
     */
    private CloseSegmentDiagonal45Thread[] threads = null;
    /**
     * Count of workers parked on their lock, changed through addFreeThread under this object's
     * monitor; Filter proceeds only when it equals nbCPU.
     */
    private int nbFreeThreads = 0;
    /**
     * Segment length in pixels along the diagonal; 0 means unset, and the two-image and
     * double-array Filter overloads reject it.
     */
    private int sewidth = 0;

    /**
     * Stops each worker through its own Kill, which wakes it so its run loop returns, then drops
     * every reference to the pool.
     */
    @Override
    public synchronized void Kill() {
        // After Kill the pool is dropped, so a later Filter rebuilds it whatever nbCPU is.
        if (threads != null) {
            for (int i = 0; i < threads.length; i++) {
                threads[i].Kill();
                threads[i] = null;
            }
            threads = null;
        }
    }

    /**
     * Takes the width from se as 2 × order + 1, then filters into a new image.
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    /**
     * Same as the overload above but writes into the caller's result, which must match source in
     * size and type.
     */
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        // The result image is created here and must still pass the size-and-type check in the
        // four-argument Filter.
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Uses the width last stored by setStructuringElement, Parameters or a previous four-argument
     * Filter call.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // Only 0 stops the call here; any other stored value is passed on as the segment length.
        if (sewidth == 0) {
            throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        }
        Filter(source, sewidth, result, nbCPU);
    }

    /**
     * Main entry: stores sewidth so later calls without a width reuse it, rebuilds the pool when
     * needed, splits the diagonals among the workers and blocks until every worker has finished
     * its share.
     */
    public void Filter(BufferedImage source, int sewidth, BufferedImage result, int nbCPU) {
        if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Image source and result have different dimensions or type.");
        }
        this.sewidth = sewidth;
        // The pool is rebuilt only when missing or sized for another nbCPU; otherwise the threads
        // already parked on their locks are reused as they are.
        if (threads == null || threads.length != nbCPU) {
            Kill();
            // Reset before the new threads start so that only their startup calls to addFreeThread
            // are counted.
            nbFreeThreads = 0;
            threads = null;
            threads = new CloseSegmentDiagonal45Thread[nbCPU];
            for (int i = 0; i < nbCPU; i++) {
                threads[i] = new CloseSegmentDiagonal45Thread();
                threads[i].start();
            }
            // Each new worker calls addFreeThread while holding its lock and then waits on it, so
            // once all nbCPU have arrived every worker is parked and none of the notifies below
            // can be lost.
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
        // Reset so the wait at the end counts only the completions of this pass; each worker calls
        // addFreeThread again when it loops back after its diagonals.
        nbFreeThreads = 0;
        final int w = source.getWidth();
        final int h = source.getHeight();
        // Diagonal indices run from 0 to w + h - 1: the first height indices start on the last
        // column and the next width indices start on the top row.
        final int wpluxh = w + h;
        // Integer division, with the remainder going to the last worker. Example: w = 100, h = 50,
        // nbCPU = 4 gives step = 37 and the ranges [0,37), [37,74), [74,111) and [111,150).
        final int step = wpluxh / nbCPU;
        int i = 0;
        //Set the condition for all threads but last
        for (; i < nbCPU - 1; i++) {
            // Conditions must be set before the notify because the worker reads its fields as soon
            // as it wakes; setConditions throws for unsupported image types on the calling thread.
            threads[i].setConditions(source, result, sewidth, i * step, (i + 1) * step);
            // notify requires the worker's lock to be held and releases the one thread parked on
            // it.
            synchronized (threads[i].lock) {
                threads[i].lock.notify();
            }
        }
        //Set the condition for last thread
        threads[i].setConditions(source, result, sewidth, i * step, wpluxh);
        synchronized (threads[i].lock) {
            threads[i].lock.notify();
        }
        synchronized (this) { //Wait end of all threads.
            // The loop rechecks the count because addFreeThread notifies on every single arrival,
            // not only the last one.
            while (nbFreeThreads != nbCPU) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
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

    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

    public void setStructuringElement3D(StructuringElement3D se) {
    }

    public double[][] Filter(double[][] source, int nbCPU) {
        double[][] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    public void Filter(double[][] source, double[][] result, int nbCPU) {
        if (sewidth == 0) {
            throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        }
        Filter(source, sewidth, result, nbCPU);
    }

    public void Filter(double[][] source, int sewidth, double[][] result, int nbCPU) {
        throw new Error("Not (yet) implemented.");
    }

    /**
     * Called by workers while they hold their own lock; the notify wakes the caller blocked in
     * Filter, which then compares the count with nbCPU again.
     */
    protected synchronized void addFreeThread() {
        nbFreeThreads++;
        notify();
    }

    /**
     * Worker thread that closes the diagonals whose index n falls in [min, max) and reuses its
     * node stack across passes. Its fields are written by setConditions on the caller's thread
     * before the lock is notified.
     */
    private class CloseSegmentDiagonal45Thread extends Thread {

		/**
		 * Source and result rasters, used only for TYPE_BYTE_BINARY, where samples are packed and
		 * are read and written through getSample and setSample.
		 */
		private WritableRaster wr = null;
		private WritableRaster wrres = null;

        /**
         * Bands per pixel for the interleaved byte types; the sample at (x, y) in channel c sits
         * at (y × width + x) × channel + c.
         */
        private int channel = 0;
        /**
         * Segment length copied from the filter's sewidth for this pass.
         */
        private int sizese = 0;
        /**
         * min and max bound the half-open range of diagonal indices this worker handles.
         */
        private int min;
        private int max;
        /**
         * min(width, height), the length of the longest diagonal; every diagonal length is clipped
         * to it.
         */
        private int Size;
        private int type;
        private int width;
        private int height;
        /**
         * Direct views of the images' data buffers; setConditions leaves only the pair that
         * matches the current type non-null.
         */
        private short[] shortbufferin = null;
        private short[] shortbufferout = null;
        private byte[] bytebufferin = null;
        private byte[] bytebufferout = null;
        /**
         * Run stack reused across passes. Its length is the number of distinct levels, which
         * bounds the depth because values strictly decrease from the bottom of the stack to the
         * top.
         */
        private Node[] MyStack = null;
        /**
         * Monitor the worker parks on between passes; Filter and Kill notify it.
         */
        public Object lock = new Object();
        /**
         * Set by Kill and checked after each wake, so the run loop returns instead of filtering.
         */
        private boolean Kill = false;

        /**
         * One run of equal pixels on a diagonal: Value is its level and StartPos the diagonal
         * offset of its first pixel. Passed marks a base run created right after a flush, whose
         * left neighbour was a darker run already written out.
         */
        private class Node {

            public int Value = 0;
            public int StartPos = 0;
            public int Passed = 0;

            public Node() {
            }
        }

        public CloseSegmentDiagonal45Thread() {
        }

        /**
         * Marks the thread for exit, releases its buffers and wakes it; synchronized on the thread
         * object, which is a different monitor from lock.
         */
        public synchronized void Kill() {
            Kill = true;
            // MyStack is still null if Kill is called before any setConditions completed, and
            // Arrays.fill rejects a null array.
            if (MyStack != null) Arrays.fill(MyStack, null);
            MyStack = null;
            wrres = null;
			wr = null;
            bytebufferout = null;
            bytebufferin = null;
            shortbufferout = null;
            shortbufferin = null;
            // Without this notify a parked worker would never see the Kill flag and the thread
            // would stay alive.
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Caches the geometry, picks the buffer views or rasters for the image type and sizes the
         * stack to the level count; it must run before each notify of lock.
         */
        public void setConditions(BufferedImage source, BufferedImage result, int sewidth, int min, int max) {
            sizese = sewidth;
            this.min = min;
            this.max = max;

            type = source.getType();
            width = source.getWidth();
            height = source.getHeight();
            Size = Math.min(width, height);

            // Clearing every view means a type change between passes leaves no array from the
            // previous image in place.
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
                    // Get byte datas.
                    bytebufferin = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                    bytebufferout = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
                    // getNumBands is 3 for TYPE_3BYTE_BGR, 4 for TYPE_4BYTE_ABGR and 1 for
                    // TYPE_BYTE_GRAY.
                    channel = source.getRaster().getNumBands();
                    // Masking with 0xFF gives 256 levels, so at most 256 runs can be stacked at
                    // once.
                    if (MyStack == null || MyStack.length != 256) {
                        MyStack = null;
                        MyStack = new Node[256];
                    }
                    break;
                case BufferedImage.TYPE_USHORT_GRAY:
                    // Get short datas.
                    shortbufferin = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                    shortbufferout = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
                    // Unsigned 16-bit samples give 65536 levels and therefore 65536 stack slots.
                    if (MyStack == null || MyStack.length != 65536) {
                        MyStack = null;
                        MyStack = new Node[65536];
                    }
                    break;
				case BufferedImage.TYPE_BYTE_BINARY:
					wr = source.getRaster();
					wrres = result.getRaster();
					// Level count from band 0's bit depth: 1 bit gives 2 levels and 4 bits give
					// 16.
					int levels = 1 << wr.getSampleModel().getSampleSize(0);
					if (MyStack == null || MyStack.length != levels) {
						MyStack = null;
						MyStack = new Node[levels];
					}
					break;
                default:
                    throw new IllegalArgumentException("Unsupported image type.");
            }
            // Nodes are created only when slot 0 is empty, which is the case just after a new
            // array; a reused array keeps its nodes.
            if (MyStack[0] == null) {
                for (int i = 0; i < MyStack.length; i++) {
                    MyStack[i] = new Node();
                }
            }
        }

        /**
         * Loops forever: report free, park on lock, then either filter this worker's diagonals or
         * return if Kill was set.
         */
        @Override
        public void run() {
            while (true) {
                synchronized (lock) {
                    try {
                        // Counting in under lock, before the wait, is what tells Filter the thread
                        // is parked; the first arrival is the startup handshake and each later one
                        // signals a finished pass.
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Kill is read after the wake, so a notify sent by Kill ends the thread instead of
                // starting a pass.
                if (!Kill) {
                    switch (type) {
                        case BufferedImage.TYPE_3BYTE_BGR:
                        case BufferedImage.TYPE_4BYTE_ABGR:
                            // Row stride in bytes for interleaved data.
                            int widthchan = width * channel;
                            // Each channel is closed on its own, with one full sweep over the
                            // diagonals per channel.
                            for (int c = 0; c < channel; c++) {
                                //Diagonals starting on the last column, going left and down
                                int h = height - 1, size = 1, n = 0;
                                // pos3 is pixel (width - 1, h) in channel c; h runs from the
                                // bottom row upward and n numbers these diagonals from 0.
                                for (int pos3 = ((h + 1) * widthchan) - channel + c; h >= 0; h--, n++, size++, pos3 -= widthchan) {
                                    // Diagonals outside this worker's range are skipped but still
                                    // counted, so every worker uses the same numbering.
                                    if (min <= n && n < max) {
                                        // size = height - h is the diagonal's length down and left
                                        // from (width - 1, h), clipped to Size when the left edge
                                        // is reached first.
                                        if (size > Size) {
                                            size = Size;
                                        }
                                        // stackSize is the current stack depth; F is the offset of
                                        // the pixel being read.
                                        int stackSize = 1, val, F = 1;
                                        val = bytebufferin[pos3] & 0xFF;
                                        // Set the first node of the stack
                                        MyStack[0].Value = val;
                                        MyStack[0].StartPos = 0;
                                        MyStack[0].Passed = 0;
                                        // rp is the diagonal offset of the pixel under test;
                                        // offset 0 already seeded node 0. Example with sizese = 3
                                        // and values 5,2,2,6,1,1,1,7: at the 6, the 2-run of
                                        // length 2 is raised and popping reaches the 5-run of
                                        // length 3, so offsets 0-2 become 5 and a base 6 starts at
                                        // 3. At the 7, the 1-run of length 3 flushes 6 at offset 3
                                        // and 1 at offsets 4-6. The end writes 7.
                                        int rp = 1;
                                        //Along the diagonal
                                        for (int pos2 = ((h + F + 1) * widthchan) - ((F + 1) * channel) + c; rp < size; rp++, F++, pos2 += widthchan - channel) {
                                            val = bytebufferin[pos2] & 0xFF;
                                            // A value equal to or brighter than the top run may
                                            // close that run here. A darker value goes to the else
                                            // branch and opens a new run, which keeps the stacked
                                            // values strictly decreasing upward.
                                            if (val >= MyStack[stackSize - 1].Value) {
                                                // Pops every run darker than val; when the top
                                                // equals val the loop stops and that run simply
                                                // extends.
                                                while (val > MyStack[stackSize - 1].Value) {
                                                    stackSize--;
                                                    // A popped run shorter than sizese that did not
                                                    // start right after a flush is a valley too short to
                                                    // hold the segment, so it is raised instead of
                                                    // written.
                                                    if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                        // When val is below the run underneath, or nothing
                                                        // is underneath, the popped slot keeps its StartPos
                                                        // and takes val, so the valley merges into the
                                                        // current run; otherwise popping goes on and the
                                                        // valley joins the run below.
                                                        if (stackSize == 0 || val < MyStack[stackSize - 1].Value) {
                                                            MyStack[stackSize++].Value = val;
                                                            break;
                                                        }
                                                    } else {
                                                        // The popped run is long enough, or it is a base run
                                                        // after a flush. Every run still stacked is final,
                                                        // and so is the popped one, so all pixels from the
                                                        // last flush up to rp - 1 are written with their run
                                                        // levels.
                                                        int i, k, pos;
                                                        for (k = 0; k < stackSize; k++) {
                                                            // Offset i maps to pixel (width - 1 - i, h + i): pos
                                                            // moves down a row each step and pos - i * channel
                                                            // moves left.
                                                            for (i = MyStack[k].StartPos, pos = ((h + i + 1) * widthchan) - channel + c; i < MyStack[k + 1].StartPos; i++, pos += widthchan) {
                                                                bytebufferout[pos - i * channel] = (byte) MyStack[k].Value;
                                                            }
                                                        }
                                                        // The popped run ends at rp - 1, just before the
                                                        // pixel holding val.
                                                        for (i = MyStack[stackSize].StartPos, pos = ((h + i + 1) * widthchan) - channel + c; i < rp; i++, pos += widthchan) {
                                                            bytebufferout[pos - i * channel] = (byte) MyStack[stackSize].Value;
                                                        }

                                                        // Restart with a single base run at rp, marked
                                                        // Passed, because every pixel before rp is already
                                                        // written.
                                                        MyStack[0].StartPos = rp;
                                                        MyStack[0].Passed = 1;
                                                        MyStack[0].Value = val;
                                                        stackSize = 1;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // A darker pixel pushes a new run at rp; the node
                                                // object in the slot is reused, so all three fields
                                                // are reset.
                                                MyStack[stackSize].StartPos = rp;
                                                MyStack[stackSize].Passed = 0;
                                                MyStack[stackSize++].Value = val;
                                            }
                                        }
                                        // At the diagonal's end rp equals size. If the base run
                                        // spans at least sizese pixels, the deepest run still
                                        // reaching back sizese from rp keeps its level, and the
                                        // shorter runs above it, which touch the border, are
                                        // raised into it.
                                        if (rp - MyStack[0].StartPos >= sizese) {
                                            while (stackSize != 0) {
                                                // Pops runs from the top until one reaches back at
                                                // least sizese pixels from the end.
                                                if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                                    int i, k, pos;
                                                    // Runs below the kept one are written up to the next
                                                    // run's start; the kept run then covers everything
                                                    // up to rp, including the pixels of the runs popped
                                                    // above it.
                                                    for (k = 0; k < stackSize - 1; k++) {
                                                        for (i = MyStack[k].StartPos, pos = ((h + i + 1) * widthchan) - channel + c; i < MyStack[k + 1].StartPos; i++, pos += widthchan) {
                                                            bytebufferout[pos - i * channel] = (byte) MyStack[k].Value;
                                                        }
                                                    }
                                                    // The kept run is written through the last pixel of
                                                    // the diagonal.
                                                    for (i = MyStack[stackSize - 1].StartPos, pos = ((h + i + 1) * widthchan) - channel + c; i < rp; i++, pos += widthchan) {
                                                        bytebufferout[pos - i * channel] = (byte) MyStack[stackSize - 1].Value;
                                                    }
                                                    break;
                                                }
                                                stackSize--;
                                            }
                                        } else { // All the diagonal is fill with the first val
                                            int i, pos;
                                            // Every stacked run starts at or after node 0, so none
                                            // of them reaches sizese either, and all of them take
                                            // node 0's level, the brightest on the stack.
                                            for (i = MyStack[0].StartPos, pos = ((h + i + 1) * widthchan) - channel + c; i < rp; i++, pos += widthchan) {
                                                bytebufferout[pos - i * channel] = (byte) MyStack[0].Value;
                                            }
                                        }
                                    }
                                }
                                //Diagonals starting on the first row, going left and down
                                for (h = width - 1; h >= 0; h--) {
                                    // Second set of indices, height through height + width - 1: h
                                    // is now a column on the top row, and n continues from the
                                    // first loop.
                                    if (min <= n && n < max) {
                                        // The length down and left from (h, 0) is h + 1, clipped
                                        // to Size when the bottom edge is reached first.
                                        size = h < Size ? h + 1 : Size;
                                        int stackSize = 1, val, F = 1;

                                        // Pixel (h, 0) in channel c.
                                        val = bytebufferin[h * channel + c] & 0xFF;
                                        // Set the first node of the stack
                                        MyStack[0].Value = val;
                                        MyStack[0].StartPos = 0;
                                        MyStack[0].Passed = 0;

                                        int rp = 1;
                                        // pos2 is pixel (h - F, F): one row down and one pixel
                                        // left per step.
                                        for (int pos2 = (F * widthchan) + ((h - F) * channel) + c; rp < size; rp++, F++, pos2 += widthchan - channel) {
                                            val = bytebufferin[pos2] & 0xFF;
                                            //Remove useless nodes and add new node in the stack
                                            if (val >= MyStack[stackSize - 1].Value) {
                                                while (val > MyStack[stackSize - 1].Value) {
                                                    stackSize--;
                                                    if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                        if (stackSize == 0 || val < MyStack[stackSize - 1].Value) {
                                                            MyStack[stackSize++].Value = val;
                                                            break;
                                                        }
                                                    } else {
                                                        //Fill value of nodes with proper value
                                                        int i, k, pos;
                                                        for (k = 0; k < stackSize; k++) {
                                                            // Offset i maps to pixel (h - i, i): pos adds a row
                                                            // each step and pos - i * channel moves left.
                                                            for (i = MyStack[k].StartPos, pos = (i * widthchan) + (h * channel) + c; i < MyStack[k + 1].StartPos; i++, pos += widthchan) {
                                                                bytebufferout[pos - i * channel] = (byte) MyStack[k].Value;
                                                            }
                                                        }
                                                        for (i = MyStack[stackSize].StartPos, pos = (i * widthchan) + (h * channel) + c; i < rp; i++, pos += widthchan) {
                                                            bytebufferout[pos - i * channel] = (byte) MyStack[stackSize].Value;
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
                                        }
                                        //If first node are big enough
                                        if (rp - MyStack[0].StartPos >= sizese) {
                                            //Remove useless node
                                            while (stackSize != 0) {
                                                if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                                    // Fill usefull nodes
                                                    int i, k, pos;
                                                    for (k = 0; k < stackSize - 1; k++) {
                                                        for (i = MyStack[k].StartPos, pos = (i * widthchan) + (h * channel) + c; i < MyStack[k + 1].StartPos; i++, pos += widthchan) {
                                                            bytebufferout[pos - i * channel] = (byte) MyStack[k].Value;
                                                        }
                                                    }
                                                    for (i = MyStack[stackSize - 1].StartPos, pos = (i * widthchan) + (h * channel) + c; i < rp; i++, pos += widthchan) {
                                                        bytebufferout[pos - i * channel] = (byte) MyStack[stackSize - 1].Value;
                                                    }
                                                    break;
                                                }
                                                stackSize--;
                                            }
                                        } else { // All the diagonal is fill with the first val
                                            int i, pos;
                                            for (i = MyStack[0].StartPos, pos = (i * widthchan) + (h * channel) + c; i < rp; i++, pos += widthchan) {
                                                bytebufferout[pos - i * channel] = (byte) MyStack[0].Value;
                                            }
                                        }
                                    }
                                    // n advances for every top-row diagonal, processed or not, so
                                    // the index ranges stay the same across workers.
                                    n++;
                                }
                            }
                            break;
                        // Single-band bytes: the same scan with a stride of width and one byte per
                        // pixel, so no channel arithmetic is needed.
                        case BufferedImage.TYPE_BYTE_GRAY:
                            {
                                //Diagonals starting on the last column, going left and down
                                int h = height - 1, size = 1, n = 0;
                                // pos3 = h * width + width - 1 is pixel (width - 1, h).
                                for (int pos3 = h * width + width - 1; h >= 0; h--, n++, size++, pos3 -= width) {
                                    if (min <= n && n < max) {
                                        if (size > Size) {
                                            size = Size;
                                        }
                                        int stackSize = 1, val, F = 1;
                                        // The mask gives the unsigned level 0 to 255.
                                        val = bytebufferin[pos3] & 0xFF;
                                        // Set the first node of the stack
                                        MyStack[0].Value = val;
                                        MyStack[0].StartPos = 0;
                                        MyStack[0].Passed = 0;
                                        int rp = 1;
                                        //Along the diagonal
                                        for (int pos2 = (h + F) * width + width - F - 1; rp < size; rp++, F++, pos2 += width - 1) {
                                            val = bytebufferin[pos2] & 0xFF;
                                            if (val >= MyStack[stackSize - 1].Value) {
                                                while (val > MyStack[stackSize - 1].Value) {
                                                    stackSize--;
                                                    if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                        if (stackSize == 0 || val < MyStack[stackSize - 1].Value) {
                                                            MyStack[stackSize++].Value = val;
                                                            break;
                                                        }
                                                    } else {
                                                        int i, k, pos;
                                                        for (k = 0; k < stackSize; k++) {
                                                            // With pos = (h + i + 1) * width - 1, index pos - i
                                                            // is pixel (width - 1 - i, h + i).
                                                            for (i = MyStack[k].StartPos, pos = (h + i + 1) * width - 1; i < MyStack[k + 1].StartPos; i++, pos += width) {
                                                                bytebufferout[pos - i] = (byte) MyStack[k].Value;
                                                            }
                                                        }
                                                        for (i = MyStack[stackSize].StartPos, pos = (h + i + 1) * width - 1; i < rp; i++, pos += width) {
                                                            bytebufferout[pos - i] = (byte) MyStack[stackSize].Value;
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
                                        }
                                        if (rp - MyStack[0].StartPos >= sizese) {
                                            while (stackSize != 0) {
                                                if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                                    int i, k, pos;
                                                    for (k = 0; k < stackSize - 1; k++) {
                                                        for (i = MyStack[k].StartPos, pos = (h + i + 1) * width - 1; i < MyStack[k + 1].StartPos; i++, pos += width) {
                                                            bytebufferout[pos - i] = (byte) MyStack[k].Value;
                                                        }
                                                    }
                                                    for (i = MyStack[stackSize - 1].StartPos, pos = (h + i + 1) * width - 1; i < rp; i++, pos += width) {
                                                        bytebufferout[pos - i] = (byte) MyStack[stackSize - 1].Value;
                                                    }
                                                    break;
                                                }
                                                stackSize--;
                                            }
                                        } else { // All the diagonal is fill with the first val
                                            int i, pos;
                                            for (i = MyStack[0].StartPos, pos = (h + i + 1) * width - 1; i < rp; i++, pos += width) {
                                                bytebufferout[pos - i] = (byte) MyStack[0].Value;
                                            }
                                        }
                                    }
                                }
                                //Diagonals starting on the first row, going left and down
                                for (h = width - 1; h >= 0; h--) {
                                    // Same top-row diagonals as the interleaved case, numbered
                                    // from height onward.
                                    if (min <= n && n < max) {
                                        size = h < Size ? h + 1 : Size;
                                        int stackSize = 1, val, F = 1;

                                        // Pixel (h, 0) is simply index h in a single-band buffer.
                                        val = bytebufferin[h] & 0xFF;
                                        // Set the first node of the stack
                                        MyStack[0].Value = val;
                                        MyStack[0].StartPos = 0;
                                        MyStack[0].Passed = 0;

                                        int rp = 1;
                                        // pos2 = F * width + h - F is pixel (h - F, F).
                                        for (int pos2 = (F * width) + h - F; rp < size; rp++, F++, pos2 += width - 1) {
                                            val = bytebufferin[pos2] & 0xFF;
                                            if (val >= MyStack[stackSize - 1].Value) {
                                                while (val > MyStack[stackSize - 1].Value) {
                                                    stackSize--;
                                                    if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                        if (stackSize == 0 || val < MyStack[stackSize - 1].Value) {
                                                            MyStack[stackSize++].Value = val;
                                                            break;
                                                        }
                                                    } else {
                                                        //Fill value of nodes with proper value
                                                        int i, k, pos;
                                                        for (k = 0; k < stackSize; k++) {
                                                            // With pos = i * width + h, index pos - i is pixel
                                                            // (h - i, i).
                                                            for (i = MyStack[k].StartPos, pos = i * width + h; i < MyStack[k + 1].StartPos; i++, pos += width) {
                                                                bytebufferout[pos - i] = (byte) MyStack[k].Value;
                                                            }
                                                        }
                                                        for (i = MyStack[stackSize].StartPos, pos = i * width + h; i < rp; i++, pos += width) {
                                                            bytebufferout[pos - i] = (byte) MyStack[stackSize].Value;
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
                                        }
                                        //If first node are big enough
                                        if (rp - MyStack[0].StartPos >= sizese) {
                                            //Remove useless node
                                            while (stackSize != 0) {
                                                if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                                    // Fill usefull nodes
                                                    int i, k, pos;
                                                    for (k = 0; k < stackSize - 1; k++) {
                                                        for (i = MyStack[k].StartPos, pos = i * width + h; i < MyStack[k + 1].StartPos; i++, pos += width) {
                                                            bytebufferout[pos - i] = (byte) MyStack[k].Value;
                                                        }
                                                    }
                                                    for (i = MyStack[stackSize - 1].StartPos, pos = i * width + h; i < rp; i++, pos += width) {
                                                        bytebufferout[pos - i] = (byte) MyStack[stackSize - 1].Value;
                                                    }
                                                    break;
                                                }
                                                stackSize--;
                                            }
                                        } else { // All the diagonal is fill with the first val
                                            int i, pos;
                                            for (i = MyStack[0].StartPos, pos = i * width + h; i < rp; i++, pos += width) {
                                                bytebufferout[pos - i] = (byte) MyStack[0].Value;
                                            }
                                        }
                                    }
                                    // Counted for skipped diagonals too, matching the split
                                    // computed in Filter.
                                    n++;
                                }
                            }
                            break;
                        // Same scan on unsigned 16-bit samples; the stack is indexed by level only
                        // through its depth, so the larger range costs nothing per pixel.
                        case BufferedImage.TYPE_USHORT_GRAY:
                            {
                                //Diagonals starting on the last column, going left and down
                                int h = height - 1, size = 1, n = 0;
                                for (int pos3 = h * width + width - 1; h >= 0; h--, n++, size++, pos3 -= width) {
                                    if (min <= n && n < max) {
                                        if (size > Size) {
                                            size = Size;
                                        }
                                        int stackSize = 1, val, F = 1;
                                        // Masking with 65535 removes sign extension; the casts to
                                        // short on output store the low 16 bits back.
                                        val = shortbufferin[pos3] & 65535;
                                        // Set the first node of the stack
                                        MyStack[0].Value = val;
                                        MyStack[0].StartPos = 0;
                                        MyStack[0].Passed = 0;
                                        int rp = 1;
                                        //Along the diagonal
                                        for (int pos2 = (h + F) * width + width - F - 1; rp < size; rp++, F++, pos2 += width - 1) {
                                            val = shortbufferin[pos2] & 65535;
                                            if (val >= MyStack[stackSize - 1].Value) {
                                                while (val > MyStack[stackSize - 1].Value) {
                                                    stackSize--;
                                                    if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                        if (stackSize == 0 || val < MyStack[stackSize - 1].Value) {
                                                            MyStack[stackSize++].Value = val;
                                                            break;
                                                        }
                                                    } else {
                                                        int i, k, pos;
                                                        for (k = 0; k < stackSize; k++) {
                                                            for (i = MyStack[k].StartPos, pos = (h + i + 1) * width - 1; i < MyStack[k + 1].StartPos; i++, pos += width) {
                                                                shortbufferout[pos - i] = (short) MyStack[k].Value;
                                                            }
                                                        }
                                                        for (i = MyStack[stackSize].StartPos, pos = (h + i + 1) * width - 1; i < rp; i++, pos += width) {
                                                            shortbufferout[pos - i] = (short) MyStack[stackSize].Value;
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
                                        }
                                        if (rp - MyStack[0].StartPos >= sizese) {
                                            while (stackSize != 0) {
                                                if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                                    int i, k, pos;
                                                    for (k = 0; k < stackSize - 1; k++) {
                                                        for (i = MyStack[k].StartPos, pos = (h + i + 1) * width - 1; i < MyStack[k + 1].StartPos; i++, pos += width) {
                                                            shortbufferout[pos - i] = (short) MyStack[k].Value;
                                                        }
                                                    }
                                                    for (i = MyStack[stackSize - 1].StartPos, pos = (h + i + 1) * width - 1; i < rp; i++, pos += width) {
                                                        shortbufferout[pos - i] = (short) MyStack[stackSize - 1].Value;
                                                    }
                                                    break;
                                                }
                                                stackSize--;
                                            }
                                        } else { // All the diagonal is fill with the first val
                                            int i, pos;
                                            for (i = MyStack[0].StartPos, pos = (h + i + 1) * width - 1; i < rp; i++, pos += width) {
                                                shortbufferout[pos - i] = (short) MyStack[0].Value;
                                            }
                                        }
                                    }
                                }
                                //Diagonals starting on the first row, going left and down
                                for (h = width - 1; h >= 0; h--) {
                                    if (min <= n && n < max) {
                                        size = h < Size ? h + 1 : Size;
                                        int stackSize = 1, val, F = 1;

                                        val = shortbufferin[h] & 65535;
                                        // Set the first node of the stack
                                        MyStack[0].Value = val;
                                        MyStack[0].StartPos = 0;
                                        MyStack[0].Passed = 0;

                                        int rp = 1;
                                        for (int pos2 = (F * width) + h - F; rp < size; rp++, F++, pos2 += width - 1) {
                                            val = shortbufferin[pos2] & 65535;
                                            if (val >= MyStack[stackSize - 1].Value) {
                                                while (val > MyStack[stackSize - 1].Value) {
                                                    stackSize--;
                                                    if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
                                                        if (stackSize == 0 || val < MyStack[stackSize - 1].Value) {
                                                            MyStack[stackSize++].Value = val;
                                                            break;
                                                        }
                                                    } else {
                                                        //Fill value of nodes with proper value
                                                        int i, k, pos;
                                                        for (k = 0; k < stackSize; k++) {
                                                            for (i = MyStack[k].StartPos, pos = i * width + h; i < MyStack[k + 1].StartPos; i++, pos += width) {
                                                                shortbufferout[pos - i] = (short) MyStack[k].Value;
                                                            }
                                                        }
                                                        for (i = MyStack[stackSize].StartPos, pos = i * width + h; i < rp; i++, pos += width) {
                                                            shortbufferout[pos - i] = (short) MyStack[stackSize].Value;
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
                                        }
                                        //If first node are big enough
                                        if (rp - MyStack[0].StartPos >= sizese) {
                                            //Remove useless node
                                            while (stackSize != 0) {
                                                if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
                                                    // Fill usefull nodes
                                                    int i, k, pos;
                                                    for (k = 0; k < stackSize - 1; k++) {
                                                        for (i = MyStack[k].StartPos, pos = i * width + h; i < MyStack[k + 1].StartPos; i++, pos += width) {
                                                            shortbufferout[pos - i] = (short) MyStack[k].Value;
                                                        }
                                                    }
                                                    for (i = MyStack[stackSize - 1].StartPos, pos = i * width + h; i < rp; i++, pos += width) {
                                                        shortbufferout[pos - i] = (short) MyStack[stackSize - 1].Value;
                                                    }
                                                    break;
                                                }
                                                stackSize--;
                                            }
                                        } else { // All the diagonal is fill with the first val
                                            int i, pos;
                                            for (i = MyStack[0].StartPos, pos = i * width + h; i < rp; i++, pos += width) {
                                                shortbufferout[pos - i] = (short) MyStack[0].Value;
                                            }
                                        }
                                    }
                                    n++;
                                }
                            }
                            break;
				// Packed binary: pixels are addressed by (x, y) through getSample and setSample on
				// band 0 of the rasters instead of buffer offsets.
				case BufferedImage.TYPE_BYTE_BINARY:
				{
					//Diagonals starting on the last column, going left and down
					int h = height - 1, size = 1, n = 0;
					// No buffer offset is tracked here; each pixel position is computed from h and
					// F.
					for (; h >= 0; h--, n++, size++) {
						if (min <= n && n < max) {
							if (size > Size) {
								size = Size;
							}
							int stackSize = 1, val, F = 1;
							// Band 0 of a packed binary raster, so samples hold 1, 2 or 4 bits and
							// at most one run per level can be on the stack.
							val = wr.getSample(width - 1, h, 0);
							// Set the first node of the stack
							MyStack[0].Value = val;
							MyStack[0].StartPos = 0;
							MyStack[0].Passed = 0;
							int rp = 1;
							//Along the diagonal
							for (; rp < size; rp++, F++) {
								// Pixel (width - 1 - F, h + F).
								val = wr.getSample(width - F - 1, h + F, 0);
								if (val >= MyStack[stackSize - 1].Value) {
									while (val > MyStack[stackSize - 1].Value) {
										stackSize--;
										if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
											if (stackSize == 0 || val < MyStack[stackSize - 1].Value) {
												MyStack[stackSize++].Value = val;
												break;
											}
										} else {
											for (int k = 0; k < stackSize; k++) {
												for (int i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++) {
													// Offset i is pixel (width - 1 - i, h + i) in the
													// result raster.
													wrres.setSample(width - i - 1, h + i, 0, MyStack[k].Value);
												}
											}
											for (int i = MyStack[stackSize].StartPos; i < rp; i++) {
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
							}
							if (rp - MyStack[0].StartPos >= sizese) {
								while (stackSize != 0) {
									if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
										for (int k = 0; k < stackSize - 1; k++) {
											for (int i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++) {
												wrres.setSample(width - i - 1, h + i, 0, MyStack[k].Value);
											}
										}
										for (int i = MyStack[stackSize - 1].StartPos; i < rp; i++) {
											wrres.setSample(width - i - 1, h + i, 0, MyStack[stackSize - 1].Value);
										}
										break;
									}
									stackSize--;
								}
							} else { // All the diagonal is fill with the first val
								for (int i = MyStack[0].StartPos; i < rp; i++) {
									wrres.setSample(width - i - 1, h + i, 0, MyStack[0].Value);
								}
							}
						}
					}
					//Diagonals starting on the first row, going left and down
					for (h = width - 1; h >= 0; h--) {
						if (min <= n && n < max) {
							// Same length rule as the byte cases: h + 1 clipped to Size.
							size = h < Size ? h + 1 : Size;
							// F starts at 0 only so the first pixel (h, 0) is read with the loop's
							// own expression, then moves to 1.
							int stackSize = 1, val, F = 0;
							val = wr.getSample(h - F, F, 0);
							F = 1;
							// Set the first node of the stack
							MyStack[0].Value = val;
							MyStack[0].StartPos = 0;
							MyStack[0].Passed = 0;
							int rp = 1;
							for (; rp < size; rp++, F++) {
								val = wr.getSample(h - F, F, 0);
								if (val >= MyStack[stackSize - 1].Value) {
									while (val > MyStack[stackSize - 1].Value) {
										stackSize--;
										if (MyStack[stackSize].Passed == 0 && rp - MyStack[stackSize].StartPos < sizese) {
											if (stackSize == 0 || val < MyStack[stackSize - 1].Value) {
												MyStack[stackSize++].Value = val;
												break;
											}
										} else {
											//Fill value of nodes with proper value
											for (int k = 0; k < stackSize; k++) {
												for (int i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++) {
													// Offset i is pixel (h - i, i) in the result raster.
													wrres.setSample(h - i, i, 0, MyStack[k].Value);
												}
											}
											for (int i = MyStack[stackSize].StartPos; i < rp; i++) {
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
							}
							//If first node are big enough
							if (rp - MyStack[0].StartPos >= sizese) {
								//Remove useless node
								while (stackSize != 0) {
									if (rp - MyStack[stackSize - 1].StartPos >= sizese) {
										// Fill usefull nodes
										for (int k = 0; k < stackSize - 1; k++) {
											for (int i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++) {
												wrres.setSample(h - i, i, 0, MyStack[k].Value);
											}
										}
										for (int i = MyStack[stackSize - 1].StartPos; i < rp; i++) {
											wrres.setSample(h - i, i, 0, MyStack[stackSize - 1].Value);
										}
										break;
									}
									stackSize--;
								}
							} else { // All the diagonal is fill with the first val
								for (int i = MyStack[0].StartPos; i < rp; i++) {
									wrres.setSample(h - i, i, 0, MyStack[0].Value);
								}
							}
						}
						// Counted for skipped diagonals too.
						n++;
					}
				}
                            break;
                        default:
                            throw new IllegalArgumentException("Image type not supported.");
                    }
                } else {
                    return;
                }
            } //End while(true)
        }

    }

    @Override
    public StructuringElement getStructuringElement() {
        // Not applicable.
        return null;
    }

    @Override
    public void setStructuringElement(StructuringElement se) {
        // order 2 gives a width of 5; a null se throws before the width changes.
        sewidth = 2 * se.getOrder() + 1;
    }

    @Override
    public void Parameters(Object... parameters) {
        // Expects one Integer, the segment width; any other type makes the cast below throw
        // ClassCastException.
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        // Stored without checks; a value of 0 is rejected only later, when Filter runs.
        sewidth = ((Integer) parameters[0]).intValue();
    }

    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<Object>(1);
        // Reports the current width, which is 0 when none has been set.
        params.add(Integer.valueOf(sewidth));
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
    public MorphoFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
