/*
 * Applies a horizontal-segment rank (percentile) filter to 2D BufferedImages of byte BGR/ABGR,
 * byte gray, ushort gray or binary type, using a reusable pool of worker threads that each handle
 * one band of rows. Filter splits the image height among the workers, wakes each one through its
 * own lock, and blocks until all of them have reported idle again through addFreeThread, which
 * counts them in nbFreeThreads under this object's monitor. Each worker slides a value histogram
 * along every row, adding the pixel entering the window and removing the one leaving it, and reads
 * the requested rank from that histogram. Windows are clipped at both row ends. Kill must be
 * called to end the worker threads. The DV and 3D variants only throw.
 */
package morphology.rank.fastRank;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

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
 * Calculate fast rank filter with alone line structuring element<br>
 * <br>
 * To set the calculation condition:<br>
 * Original : BufferedImage is 2D<br>
 * StructuringElement: SEsquare(size)<br>
 * rank: rank in percent<br>
 * <br>
 * Filter Conditions:<br>
 * BufferedImage :3BYTE_BGR,4BYTE_ABGR,BYTE_GRAY,USHORT_GRAY,BINARY<br>
 * 
 * @see StructuringElement
 */
public class RankSegmentHorizontal implements MorphoFilter {

    /**
     * Worker pool kept between calls; it is rebuilt only when the requested thread count differs
     * from its length.
     */
    private RankSegmentHorizontalThread[] threads = null;
    /**
     * Number of workers that have reported idle since the last reset; changed in addFreeThread and
     * read in Filter's wait loops under this object's monitor.
     */
    private int nbFreeThreads = 0;
    /**
     * Full segment width. Workers use half of it, shifted right by one, as the reach on each side,
     * so 5 gives a 5-pixel window and 4 also gives a 5-pixel window (2 each side plus the centre).
     */
    private int sewidth = 0;
    /**
     * Rank in percent, 0 to 100; it is set only through Parameters, so it stays 0 (the minimum
     * filter) until then.
     */
    private int rank;
    
    public RankSegmentHorizontal() {
    }

    @Override
    public void Kill() {// Destroy worker threads
        if(threads != null) {
            for(int i=0;i<threads.length;i++) {
                threads[i].Kill();
            }
            Arrays.fill(threads, null);
            threads = null;
        }
    }

    public java.awt.image.BufferedImage Filter(java.awt.image.BufferedImage source,
                                               StructuringElement se, int nbCPU) {
        // Stores the element's size as the segment width, then filters into a new image.
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    public void Filter(java.awt.image.BufferedImage source, StructuringElement se,
            java.awt.image.BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    @Override
    public java.awt.image.BufferedImage Filter(java.awt.image.BufferedImage source, int nbCPU) {
        // The result is made by ImageNew.Same and must match the source in size and type, because
        // the five-argument Filter rejects any mismatch.
        java.awt.image.BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return(result);
    }

    @Override
    public void Filter(java.awt.image.BufferedImage source,
            java.awt.image.BufferedImage result, int nbCPU) {
        // A width of 0 means no structuring element or parameters have been given yet.
        if(sewidth == 0) {
            throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        }
        Filter(source, sewidth, rank, result, nbCPU);
    }

    /**
     * Applies the filter to the source BufferedImage.<br>The result is put in
     * the result BufferedImage
     * @param source BufferedImage to process
     * @param segmentwidth width of the horizontal segment (1,2,3,...)
     * @param rank rank of the filter performed in percent
     * @param result BufferedImage in which the result is put
     * @param nbCPU number of threads to use
     */
    public void Filter(java.awt.image.BufferedImage source, int segmentwidth, int rank,
                                           java.awt.image.BufferedImage result, int nbCPU) {
        // Workers index the result's data array with the same offsets as the source's, so both
        // images must share dimensions and type.
        if(!ImageTools.areDimensionsAndTypeEqual(source, result))
            throw(new IllegalArgumentException("Image source and result have different dimensions."));

        // Stores the arguments so that Parameters() and the shorter Filter overloads reuse them
        // later.
        Parameters(segmentwidth,rank);
        if(threads == null || threads.length != nbCPU) { //Construction of CPU free threads
            nbFreeThreads = 0;
            // Old workers are woken with their kill flag before the array is replaced, so their
            // threads end instead of waiting forever.
            if(threads != null) for(int i=0;i<threads.length;i++) threads[i].Kill();
            threads = null;
            threads = new RankSegmentHorizontalThread[nbCPU];
            for(int i=0;i<nbCPU;i++) {
                threads[i] = new RankSegmentHorizontalThread();
                threads[i].start();
            }
            // Waits until every new worker has called addFreeThread. Each one does so while
            // holding its own lock just before waiting on it, so the notify below cannot reach a
            // worker that is not yet waiting.
            synchronized(this) {
                while (nbFreeThreads != nbCPU) {
                    try {
                        this.wait();
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        // Resets the count so that the wait at the end only counts workers that have finished this
        // run.
        nbFreeThreads = 0;//Executing the method

        // Rows are split evenly. With height 10 and nbCPU 3, step is 3 and the bands are [0,3),
        // [3,6) and [6,10). An nbCPU of 0 makes this division throw ArithmeticException.
        int step = source.getHeight() / nbCPU, i=0;
        for(; i<nbCPU-1; i++) {
            threads[i].setConditions(source, result, segmentwidth, rank, i*step, (i+1)*step);
            synchronized(threads[i].lock) {
                threads[i].lock.notify();//start thread
            }
        }
        // The last worker also takes the rows left over by the integer division.
        threads[i].setConditions(source, result, segmentwidth, rank, i*step, source.getHeight());
        synchronized(threads[i].lock) {
            threads[i].lock.notify();
        }
        
        // Blocks until every worker has finished its band and called addFreeThread again.
        synchronized(this) {//wait until all threads finished
            while (nbFreeThreads != nbCPU) {
                try {
                    this.wait();
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public DV Filter(DV source, int nbCPU) {
        // Volume (DV) filtering throws an Error in each of these overloads.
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
        // No 3D element is held, so this always returns null.
        return(null);
    }

    public void setStructuringElement3D(StructuringElement3D se) {
    }

    /**
     * Called by workers when they become idle; it wakes the thread waiting in Filter, which then
     * checks the count again.
     */
    protected synchronized void addFreeThread() {
        nbFreeThreads++;
        this.notify();
    }

    /**
     * Worker that sleeps on lock between jobs. It receives a band of rows through setConditions,
     * filters those rows when notified, and then reports idle again.
     */
    private class RankSegmentHorizontalThread extends Thread {

        private WritableRaster wr = null, wrres = null;
        /**
         * sewidth here holds the half-width (reach on each side of the centre), unlike the outer
         * field of the same name.
         */
        private int channel = 0, sewidth = 0;
        /**
         * Rank as a fraction between 0 and 1.
         */
        private double rank = 0;
        private int miny, maxy, type,width;
        private short[] shortbufferin = null,
                        shortbufferout = null;
        private byte[] bytebufferin = null,
                       bytebufferout = null;
        /**
         * Value histogram of the current window. It is reused across jobs and is resized only when
         * the image type needs a different number of bins. Every row's passes bring it back to all
         * zeros, and the next row relies on that.
         */
        private int[] Hist = null;
        private int level;
        
        public Object lock = new Object();
        /**
         * flag receives the value found by FindFlagLevel. mini and maxi bound the range of
         * histogram bins that may be non-empty.
         */
        private int flag = -1, mini, maxi;
        private boolean Kill = false;

        /** Default constructor. */
        public RankSegmentHorizontalThread() {
        }

        /**
         * Drops the buffer references, sets the kill flag and wakes the thread; run checks the
         * flag right after waking and returns.
         */
        public synchronized void Kill() {
            wrres = null;
            wr = null;
            shortbufferin = null;
            shortbufferout = null;
            bytebufferin = null;
            bytebufferout = null;
            Hist = null;
            Kill = true;
            synchronized(lock) {
                lock.notify();
            }
        }
        
        /**
         * Sets the conditions for this thread to perform the filtering.
         */
        public void setConditions(java.awt.image.BufferedImage Original,
                java.awt.image.BufferedImage Result, int sewidth, int rank, int miny,
                int maxy) {
            
            // The half-width stands for the whole window: a window centred at x covers x-sewidth
            // to x+sewidth.
            this.sewidth = sewidth>>1;
            this.rank = (double)rank/100.0;
            
            this.miny = miny;
            this.maxy = maxy;
            
            type = Original.getType();
            width = Original.getWidth();
            
            bytebufferout = null; bytebufferin = null;
            shortbufferout = null; shortbufferin = null;
            wrres = null; wr = null;
            // Picks the raw data arrays for byte and ushort images, or the rasters for binary
            // images. The histogram gets one bin per possible sample value: 256, 65536 or 2.
            switch(Original.getType()) {
                case(java.awt.image.BufferedImage.TYPE_3BYTE_BGR):
                case(java.awt.image.BufferedImage.TYPE_4BYTE_ABGR):
                case(java.awt.image.BufferedImage.TYPE_BYTE_GRAY):                
                    bytebufferin = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
                    bytebufferout = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
                    // Byte data is interleaved, so the number of bands is the stride between two
                    // samples of the same channel.
                    channel = Original.getRaster().getNumBands();
                    if(Hist == null || Hist.length != 256) Hist = new int[256];
                    break;
                    
                case(java.awt.image.BufferedImage.TYPE_USHORT_GRAY):
                    shortbufferin = ((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
                    shortbufferout = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
                    if(Hist == null || Hist.length != 65536) Hist = new int[65536];
                    break;

                case(java.awt.image.BufferedImage.TYPE_BYTE_BINARY):
                    wr = Original.getRaster();
                    wrres = Result.getRaster();
                    if(Hist == null || Hist.length != 2) Hist = new int[2];
                    break;
                    
                default:
                    throw new IllegalArgumentException("Unsupported image type.");
            }
            // Clears any counts left from an earlier job so the first row starts from an empty
            // histogram.
            Arrays.fill(Hist, 0);
        }

        @Override
        public void run() {
            while(true) {
                synchronized(lock) {
                    try {
                        // Reporting idle while holding lock means Filter can only acquire lock to
                        // notify after this thread has released it in wait.
                        addFreeThread();
                        lock.wait();
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Kill wakes the thread the same way a job does; the flag is what tells the two
                // apart.
                if(Kill) {
                    return;
                }
                
                switch(type) {
                    case(java.awt.image.BufferedImage.TYPE_3BYTE_BGR):
                    case(java.awt.image.BufferedImage.TYPE_4BYTE_ABGR):
                        // sewidthchannel is the byte distance of sewidth pixels in the interleaved
                        // buffer.
                        int sewidthchannel = sewidth*channel,posrank,start,end,pos,x,c,auxnext,size;
                        for(int y=miny; y<maxy; y++) {//begin of the image
                            // Each channel is filtered separately with the same histogram, which
                            // is empty again after every channel's passes.
                            for(c=0;c<channel;c++) {//no line in Hist to init
                                maxi = 0;
                                mini = 255;
                                pos = y*width;
                                // end is the byte index of the first sample, of channel c, that
                                // lies sewidth pixels into the row.
                                end = (pos+sewidth)*channel+c;
                                // Primes the histogram with the first sewidth samples, the left
                                // half of the window that will be centred on the first pixel.
                                for(x=pos*channel+c;x<end;x+=channel) {
                                    auxnext = (bytebufferin[x])&0xFF;
                                    Hist[auxnext]++;
                                    if(auxnext > maxi) {maxi = auxnext;}
                                    if(auxnext < mini) {mini = auxnext;}
                                }

                                // Left edge: the window is clipped, so its size grows from
                                // sewidth+1 by one pixel per step and nothing is removed.
                                size = sewidth;
                                for(x=pos*channel+c;x<end;x+=channel) {//begin line
                                    auxnext = (bytebufferin[x+sewidthchannel])&0xFF;
                                    Hist[auxnext]++;
                                    if(auxnext > maxi) {maxi = auxnext;}
                                    if(auxnext < mini) {mini = auxnext;}
                                    // Edge ranks use the clipped size truncated. With rank 0.5 and
                                    // size 3 this gives index 1, the median.
                                    posrank = (int)(rank*(++size));
                                    FindFlagLevel(posrank,size);
                                    bytebufferout[x] = (byte)flag;
                                }
                                // Full-window rank index is rank times (size-1), rounded. With
                                // rank 0.5 and half-width 2 it is index 2 of 0..4, the median.
                                posrank = (int)((rank*(sewidth<<1))+0.5);
                                size = (sewidth<<1)+1;
                                start = end;
                                // The full-window pass stops where the window would run past the
                                // right end of the row.
                                end = (pos+width-sewidth)*channel+c;
                                for(x=start;x<end;x+=channel) {
                                    auxnext = (bytebufferin[x+sewidthchannel])&0xFF;
                                    Hist[auxnext]++;
                                    if(auxnext > maxi) {maxi = auxnext;}
                                    if(auxnext < mini) {mini = auxnext;}
                                    FindFlagLevel(posrank,size);
                                    bytebufferout[x] = (byte)flag;
                                    // The sample at x-sewidth leaves after the output is written,
                                    // so the next centre sees exactly 2*sewidth+1 samples once it
                                    // adds its own entering sample.
                                    Hist[(bytebufferin[x-sewidthchannel])&0xFF]--;
                                    // The bounds are narrowed only while they still enclose some
                                    // non-empty bin, which keeps FindFlagLevel's scan short.
                                    while(maxi > mini && Hist[maxi] == 0) {--maxi;}
                                    while(mini < maxi && Hist[mini] == 0) {++mini;}
                                }

                                // Right edge: no sample enters, and the window shrinks from
                                // 2*sewidth by one pixel per step.
                                size = sewidth<<1;
                                start = end;//end line
                                end = (pos+width)*channel+c;
                                for(x=start;x<end;x+=channel) {
                                    posrank = (int)((rank*size));
                                    FindFlagLevel(posrank,size--);
                                    bytebufferout[x] = (byte)flag;
                                    Hist[(bytebufferin[x-sewidthchannel])&0xFF]--;
                                    while(Hist[maxi] == 0) {--maxi;}
                                    while(Hist[mini] == 0) {++mini;}
                                }
                                // The last sewidth samples are still counted; removing them
                                // returns the histogram to zero for the next channel or row.
                                for(x=start;x<end;x+=channel) {//line end to clean
                                    Hist[(bytebufferin[x])&0xFF]--;
                                }
                            }
                        }
                        break;
                        
                    // Same three-pass scheme on one byte per pixel. With width 10 and half-width
                    // 1: pixel 0 is primed; x=0 adds pixel 1 (size 2); x=1..8 add x+1 and remove
                    // x-1 (size 3); x=9 removes 8 (size 2); the cleanup then removes 9.
                    case(java.awt.image.BufferedImage.TYPE_BYTE_GRAY):
                        for(int y=miny; y<maxy; y++) {//begin of the image
                            maxi = 0;
                            mini = 255;
                            pos = y*width;
                            end = pos+sewidth;
                            for(x=pos;x<end;x++) {
                                auxnext = (bytebufferin[x])&0xFF;;
                                Hist[auxnext]++;
                                if(maxi < auxnext) {maxi = auxnext;}
                                if(auxnext < mini) {mini = auxnext;}
                            }

                            size = sewidth;
                            for(x=pos;x<end;x++) {//begin line
                                auxnext = bytebufferin[x+sewidth]& 0xFF;
                                Hist[auxnext]++;
                                if(maxi < auxnext) {maxi = auxnext;}
                                if(auxnext < mini) {mini = auxnext;}
                                posrank = (int)(rank*(++size));
                                FindFlagLevel(posrank,size);
                                bytebufferout[x] = (byte)flag;
                            }
                            posrank = (int)((rank*(sewidth<<1))+0.5);
                            size = (sewidth<<1)+1;
                            start = end;
                            end = pos+width-sewidth;
                            for(x=start;x<end;x++) {
                                auxnext = bytebufferin[x+sewidth]& 0xFF;
                                Hist[auxnext]++;
                                if(maxi < auxnext) {maxi = auxnext;}
                                if(auxnext < mini) {mini = auxnext;}
                                FindFlagLevel(posrank,size);
                                bytebufferout[x] = (byte)flag;
                                Hist[bytebufferin[x-sewidth]& 0xFF]--;
                                while(mini < maxi && Hist[mini] == 0) {++mini;}
                                while(maxi > mini && Hist[maxi] == 0) {--maxi;}
                            }

                            size = sewidth<<1;
                            start = end;//end line
                            end = pos+width;
                            for(x=start;x<end;x++) {
                                posrank = (int)((rank*size));
                                FindFlagLevel(posrank,size--);
                                bytebufferout[x] = (byte)flag;
                                Hist[bytebufferin[x-sewidth]& 0xFF]--;
                                while(Hist[maxi] == 0) {--maxi;}
                                while(Hist[mini] == 0) {++mini;}
                            }
                            for(x=start;x<end;x++) {//line end
                                Hist[bytebufferin[x]& 0xFF]--;
                            }
                        }
                        break;
                        
                    // Same scheme for 16-bit samples. Values are masked with 0xFFFF so they index
                    // the 65536-bin histogram as unsigned numbers.
                    case(java.awt.image.BufferedImage.TYPE_USHORT_GRAY):
                        for(int y=miny; y<maxy; y++) {//begin of the image
                            maxi = 0;
                            mini = 65535;
                            pos = y*width;
                            end = pos+sewidth;
                            for(x=pos;x<end;x++) {
                                auxnext = (shortbufferin[x])&0xFFFF;;
                                Hist[auxnext]++;
                                if(maxi < auxnext) {maxi = auxnext;}
                                if(auxnext < mini) {mini = auxnext;}
                            }

                            size = sewidth;
                            for(x=pos;x<end;x++) {//begin line
                                auxnext = shortbufferin[x+sewidth]& 0xFFFF;
                                Hist[auxnext]++;
                                if(maxi < auxnext) {maxi = auxnext;}
                                if(auxnext < mini) {mini = auxnext;}
                                posrank = (int)(rank*(++size));
                                FindFlagLevel(posrank,size);
                                shortbufferout[x] = (short)flag;
                            }
                            posrank = (int)((rank*(sewidth<<1))+0.5);
                            size = (sewidth<<1)+1;
                            start = end;
                            end = pos+width-sewidth;
                            for(x=start;x<end;x++) {
                                auxnext = shortbufferin[x+sewidth]& 0xFFFF;
                                Hist[auxnext]++;
                                if(maxi < auxnext) {maxi = auxnext;}
                                if(auxnext < mini) {mini = auxnext;}
                                FindFlagLevel(posrank,size);
                                shortbufferout[x] = (short)flag;
                                Hist[shortbufferin[x-sewidth]& 0xFFFF]--;
                                while(mini < maxi && Hist[mini] == 0) {++mini;}
                                while(maxi > mini && Hist[maxi] == 0) {--maxi;}
                            }

                            size = sewidth<<1;
                            start = end;//end line
                            end = pos+width;
                            for(x=start;x<end;x++) {
                                posrank = (int)((rank*size));
                                FindFlagLevel(posrank,size--);
                                shortbufferout[x] = (short)flag;
                                Hist[shortbufferin[x-sewidth]& 0xFFFF]--;
                                while(Hist[maxi] == 0) {--maxi;}
                                while(Hist[mini] == 0) {++mini;}
                            }
                            for(x=start;x<end;x++) {//line end
                                Hist[shortbufferin[x]& 0xFFFF]--;
                            }
                        }
                        break;
                    // Binary images are read and written through their rasters, one sample at a
                    // time, in band 0. x counts from 0 within each row instead of from a row
                    // offset.
                    case(java.awt.image.BufferedImage.TYPE_BYTE_BINARY):
                        for(int y=miny; y<maxy; y++) {//begin of the image
                            maxi = 0;
                            mini = 1;
                            end = sewidth;
                            for(x=0;x<end;x++) {
                                auxnext = wr.getSample(x, y, 0);
                                Hist[auxnext]++;
                                if(maxi < auxnext) {maxi = auxnext;}
                                if(auxnext < mini) {mini = auxnext;}
                            }

                            size = sewidth;
                            for(x=0;x<end;x++) {//begin line
                                auxnext = wr.getSample(x+sewidth, y, 0);
                                Hist[auxnext]++;
                                if(maxi < auxnext) {maxi = auxnext;}
                                if(auxnext < mini) {mini = auxnext;}
                                posrank = (int)(rank*(++size));
                                FindFlagLevel(posrank,size);
                                wrres.setSample(x, y, 0, flag);
                            }
                            posrank = (int)((rank*(sewidth<<1))+0.5);
                            size = (sewidth<<1)+1;
                            start = end;
                            end = width-sewidth;
                            for(x=start;x<end;x++) {
                                auxnext = wr.getSample(x+sewidth, y, 0);
                                Hist[auxnext]++;
                                if(maxi < auxnext) {maxi = auxnext;}
                                if(auxnext < mini) {mini = auxnext;}
                                FindFlagLevel(posrank,size);
                                wrres.setSample(x, y, 0, flag);
                                Hist[wr.getSample(x-sewidth, y, 0)]--;
                                while(mini < maxi && Hist[mini] == 0) {++mini;}
                                while(maxi > mini && Hist[maxi] == 0) {--maxi;}
                            }

                            size = sewidth<<1;
                            start = end;//end line
                            end = width;
                            for(x=start;x<end;x++) {
                                posrank = (int)((rank*size));
                                FindFlagLevel(posrank,size--);
                                wrres.setSample(x, y, 0, flag);
                                Hist[wr.getSample(x-sewidth, y, 0)]--;
                                while(Hist[maxi] == 0) {--maxi;}
                                while(Hist[mini] == 0) {++mini;}
                            }
                            for(x=start;x<end;x++) {//line end
                                Hist[wr.getSample(x, y, 0)]--;
                            }
                        }
                        break;
                        
                    default:
                        throw new IllegalArgumentException("Image type not supported.");
                }
            }
        }

        /**
         * Sets flag to the value at 0-based position posrank among the window's values sorted in
         * ascending order; max is the window's pixel count.
         */
        private void FindFlagLevel(int posrank,int max) {
            int nb = -1;
            // Low ranks scan up from the minimum and high ranks scan down from the maximum, so
            // fewer bins are visited.
            if(rank < 0.5) {
                flag = mini;
                while(true) {
                    if(Hist[flag] == 0) {flag++;}
                    else {
                        level = 1;
                        nb++;
                        // nb counts the sorted index of pixels consumed so far. Each bin supplies
                        // up to its count before the scan moves to the next value.
                        while(level<Hist[flag]&&nb<posrank) {level++;nb++;}
                        if(nb >= posrank) {return;}
                        else {flag++;}
                    }
                } 
            }
            else {
                flag = maxi;
                while(true) {
                    if(Hist[flag] == 0) {flag--;}
                    else {
                        level = 1;
                        // Going down, max becomes the ascending index of the pixel just consumed:
                        // the first pixel of the top bin has index size-1. For size 3 with values
                        // 10, 20, 30 and posrank 1, the scan skips 30 (index 2) and stops at 20
                        // (index 1).
                        max--;
                        while(level<Hist[flag]&&posrank<max) {level++;max--;}
                        if(posrank >= max) {return;}
                        else {flag--;}
                    }
                }
            }
        }
    }

    /////////////////////////
    @Override
    public StructuringElement getStructuringElement() {
        // Builds a horizontal element from half of the stored segment width.
        return new StructuringElement(sewidth>>1, StructuringElement.HORIZONTAL);//-5 for RankSegmentHorizontal special case
    }

    @Override
    public void setStructuringElement(StructuringElement ES) {
        // Takes the element's size as the full segment width.
        this.sewidth = ES.getSize();
    }

    ////////////////////
    
    @Override
    public void Parameters(Object... parameters) {
        // Expects exactly an Integer segment width followed by an Integer rank in percent; other
        // types make the casts throw ClassCastException.
        if(parameters.length != 2) {
            throw new IllegalArgumentException("Exactly 2 parameter required.");
        }else {
            sewidth = (Integer)parameters[0];
            rank = (Integer)parameters[1];
        }
    }

    @Override
    public List<Object> Parameters() {
        // Returns the width and rank in the same order that Parameters(Object...) accepts them.
        List<Object> params = new ArrayList<>(2);
        params.add(sewidth);
        params.add(rank);
        return(params);
    }

    ////////////////////
    
    @Override
    public int BorderEffectSizeX() {
        // Border sizes are not computed; each of these three methods throws IllegalStateException.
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
		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException("Not supported (yet).");
	}
}
