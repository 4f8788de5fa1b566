/*
 * Dilates images along their rows by combining neighbouring samples of the same row, channel and z
 * slice through maxima, with the reach set by sewidth. Filter takes one array per channel, and
 * FilterInterlaced takes a single array whose channels alternate sample by sample. Each entry
 * point picks one of three worker kinds from the sample type, sewidth, row length and channel
 * count, and keeps one pool of nbCPU threads of that kind alive across calls. The caller writes
 * the shared fields, waits until every worker has checked in as idle, gives each worker a band of
 * rows, wakes it, and blocks until all have checked in again. Workers only read the shared fields
 * and write disjoint rows of the output, so they need no locking while they compute.
 */
package morphology.fastMorphology;

import arrays.ArrayMM;

import java.util.Arrays;

/**
 * DilateSegmentX.java
 * <p/>
 * <p/>
 * Fast dilation of order (width) n >= 1 by a segment along the X axis (i.e. aligned with the rows of the images).
 */

public class DilateSegmentX implements FastMorphology {

    /*----------------------------------------------------------
    * Fields common to all threads
    * ---------------------------------------------------------*/

    private DilateXhistThread[] threadshist = null;
    /**
     * Six pools, one per worker kind. At most one of them is non-null at any time, because every
     * Start method that builds a pool first calls Kill, which empties all six.
     */
    private DilateXfmThread[] threadsfm = null;
    private DilateXavThread[] threadsav = null;
    private DilateInterXhistThread[] threadsinterhist = null;
    private DilateInterXfmThread[] threadsinterfm = null;
    private DilateInterXavThread[] threadsinterav = null;
    /**
     * Number of workers that have checked in as idle since the last reset. addFreeThread
     * increments it under this object's monitor, and the entry points compare it with nbCPU to
     * know when a pool is ready and when a job has finished.
     */
    private int nbFreeThreads = 0;
    /**
     * Tells the dispatch switch which pool to wake. Every Start method sets it, even when it
     * reuses an existing pool, so after the Start call it always matches the pool just prepared.
     */
    private FastMorphology.Algorithm algo = FastMorphology.Algorithm.Histogram; /* default */
    /**
     * Used only by the interlaced workers: single input and output arrays whose channels are
     * interleaved sample by sample.
     */
    private Object sigin;
    private Object sigout;
    /**
     * Used only by the planar workers: one array per channel, indexed by the same c on input and
     * output.
     */
    private Object[] sigsin;
    private Object[] sigsout;
    /**
     * Geometry copied into fields so that workers can read it. Layer holds sizex * sizey pixels,
     * one z slice. Type holds one of the FastMorphology TYPE constants. sewidth is how many
     * samples to each side the histogram and shifted-maximum workers reach.
     */
    private int Channel;
    private int SizeX;
    private int SizeZ;
    private int Layer;
    private int Type;
    private int sewidth;


    /**
     * Stops every worker of every pool and drops the references to the image arrays. Each worker's
     * Kill sets its flag and notifies its lock, so a worker parked in lock.wait returns from run
     * instead of processing. The Start methods call this before they build a new pool, which is
     * why both entry points assign the image fields only after the Start call. nbFreeThreads is
     * left unchanged here, so the Start methods reset it themselves.
     */
    @Override
    public synchronized void Kill() {
        sigout = null;
        sigin = null;
        sigsout = null;
        sigsin = null;
        if (threadshist != null) {
            // Each entry is nulled after its Kill so the thread can be collected once run returns.
            // The array itself is then dropped, so the matching Start method sees no pool and
            // builds a new one.
            for (int i = 0; i < threadshist.length; i++) {
                threadshist[i].Kill();
                threadshist[i] = null;
            }
            threadshist = null;
        }
        if (threadsfm != null) {
            for (int i = 0; i < threadsfm.length; i++) {
                threadsfm[i].Kill();
                threadsfm[i] = null;
            }
            threadsfm = null;
        }
        if (threadsav != null) {
            for (int i = 0; i < threadsav.length; i++) {
                threadsav[i].Kill();
                threadsav[i] = null;
            }
            threadsav = null;
        }
        if (threadsinterhist != null) {
            for (int i = 0; i < threadsinterhist.length; i++) {
                threadsinterhist[i].Kill();
                threadsinterhist[i] = null;
            }
            threadsinterhist = null;
        }
        if (threadsinterfm != null) {
            for (int i = 0; i < threadsinterfm.length; i++) {
                threadsinterfm[i].Kill();
                threadsinterfm[i] = null;
            }
            threadsinterfm = null;
        }
        if (threadsinterav != null) {
            for (int i = 0; i < threadsinterav.length; i++) {
                threadsinterav[i].Kill();
                threadsinterav[i] = null;
            }
            threadsinterav = null;
        }
    }

    /*----------------------------------------------------------
    * Dilation
    * ---------------------------------------------------------*/

    //public methods

    @Override
    public void FilterInterlaced(Object source, int sizex, int sizey, int sizez, int channel, int type, int sewidth, Object result, int nbCPU) {
        // A width of zero or less is rejected before any pool is touched, so such a call leaves
        // the current pool and its threads as they were.
        if (sewidth < 1) throw new IllegalArgumentException("The structuring element order must be positive.");
        this.sewidth = sewidth;

        // Chooses the worker kind. Wider types use FastMorphM only for a single channel with
        // sewidth above 4, because the interlaced FastMorphM worker's setConditions throws for any
        // other channel count; every other case uses shifted maxima. Example: short data with
        // channel 1 and sewidth 5 selects FastMorphM, and the same data with channel 3 selects
        // AutoVectorization.
        switch (type) {
            case FastMorphology.TYPE_BYTE: // byte
                // For bytes, shifted maxima are used for widths up to 3. Wider windows use the
                // histogram, whose cost does not grow with the width, once a row holds at least
                // 2*sewidth samples.
                if ((sewidth <= 3) || (sizex < 2 * sewidth)) this.StartInterlacedAV(nbCPU);
                else this.StartInterlacedHist(nbCPU);
                break;
            case FastMorphology.TYPE_SHORT: // short
                if (sewidth > 4 && (channel == 1)) this.StartInterlacedFM(nbCPU);
                else this.StartInterlacedAV(nbCPU);
                break;
            case FastMorphology.TYPE_INT: // int
                if (sewidth > 4 && (channel == 1)) this.StartInterlacedFM(nbCPU);
                else this.StartInterlacedAV(nbCPU);
                break;
            // Float and double follow the same rule. A FastMorphM worker then allocates a float or
            // double scratch row according to Type.
            case FastMorphology.TYPE_FLOAT: // float
            case FastMorphology.TYPE_DOUBLE: // double
                if (sewidth > 4 && (channel == 1)) this.StartInterlacedFM(nbCPU);
                else this.StartInterlacedAV(nbCPU);
                break;
            default:
                throw new IllegalArgumentException("Object type unknown.");
        }
        // These writes must follow the Start call above, because a Start that rebuilds its pool
        // calls Kill, and Kill nulls sigin and sigout.
        this.sigin = source;
        this.sigout = result;
        this.SizeX = sizex;
        this.SizeZ = sizez;
        // Layer counts pixels per z slice, not samples. The interlaced workers multiply pixel
        // positions by channel themselves.
        this.Layer = sizex * sizey;
        this.Channel = channel;
        this.Type = type;

        // Wait until all threads are free
        synchronized (this) {
            // A freshly started pool may still be starting up. Every worker calls addFreeThread
            // once before its first wait, so the count reaches nbCPU only when all of them are
            // parked and ready to be notified. For a reused pool the count is already nbCPU from
            // the end of the previous job, and the loop passes at once.
            while (this.nbFreeThreads != nbCPU) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // An interrupt is printed and the loop tests the count again, so the caller
                    // keeps waiting rather than dispatching to a pool that is not ready.
                    e.printStackTrace();
                }
            }
        }

        int i;
        // Rows are split into nbCPU bands of sizey / nbCPU rows, and the last band also takes the
        // remainder. Example: sizey 10 and nbCPU 3 give step 3 and the bands [0,3), [3,6) and
        // [6,10). When sizey is below nbCPU, step is 0, the first bands are empty and the last
        // band gets every row. An nbCPU of 0 throws ArithmeticException at this division.
        int step = sizey / nbCPU;
        int nbCPUm1 = nbCPU - 1;
        // The count is reset before any worker is woken, so the wait below counts only the
        // check-ins from this job. Each worker checks in again when it loops back after its band.
        nbFreeThreads = 0;

        // A worker holds its own lock from addFreeThread until lock.wait releases it. The caller
        // therefore cannot enter the synchronized block to notify before that worker is waiting,
        // and the wake-up is never lost.
        switch (algo) {
            case Histogram:
                for (i = 0; i < nbCPUm1; i++) {
                    // setConditions runs on this caller thread. Releasing the worker's lock after
                    // notify, and the worker reacquiring it on return from wait, makes miny, maxy
                    // and the shared fields visible to the worker.
                    threadsinterhist[i].setConditions(i * step, (i + 1) * step);
                    synchronized (threadsinterhist[i].lock) {
                        threadsinterhist[i].lock.notify();
                    }
                }
                // The last worker's band ends at sizey rather than at nbCPU * step, so the rows
                // left over by the integer division are still processed.
                threadsinterhist[nbCPUm1].setConditions(nbCPUm1 * step, sizey);
                synchronized (threadsinterhist[nbCPUm1].lock) {
                    threadsinterhist[nbCPUm1].lock.notify();
                }
                break;
            case FastMorphM:
                for (i = 0; i < nbCPUm1; i++) {
                    // For this kind, setConditions also sizes the worker's scratch row from Type
                    // and SizeX. Both fields are therefore assigned before this switch, and they
                    // must not move below it.
                    threadsinterfm[i].setConditions(i * step, (i + 1) * step);
                    synchronized (threadsinterfm[i].lock) {
                        threadsinterfm[i].lock.notify();
                    }
                }
                threadsinterfm[nbCPUm1].setConditions(nbCPUm1 * step, sizey);
                synchronized (threadsinterfm[nbCPUm1].lock) {
                    threadsinterfm[nbCPUm1].lock.notify();
                }
                break;
            case AutoVectorization:
                for (i = 0; i < nbCPUm1; i++) {
                    // The shifted-maximum workers keep no per-job memory, so setConditions here
                    // only stores the band.
                    threadsinterav[i].setConditions(i * step, (i + 1) * step);
                    synchronized (threadsinterav[i].lock) {
                        threadsinterav[i].lock.notify();
                    }
                }
                threadsinterav[nbCPUm1].setConditions(nbCPUm1 * step, sizey);
                synchronized (threadsinterav[nbCPUm1].lock) {
                    threadsinterav[nbCPUm1].lock.notify();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        }

        // Wait until all threads are free
        synchronized (this) {
            // Returns only after every worker has finished its band and checked in again, so the
            // result array is fully written when FilterInterlaced returns.
            while (this.nbFreeThreads != nbCPU) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Reuses the interlaced histogram pool when it exists with exactly nbCPU threads. Any other
     * situation, including a pool of another kind or a different thread count, leads to Kill and a
     * new pool of nbCPU threads. Each new thread checks in through addFreeThread once it starts
     * running, and the caller's first wait depends on that.
     */
    private void StartInterlacedHist(int nbCPU) {
        this.algo = Algorithm.Histogram;
        if ((this.threadsinterhist != null) && (this.threadsinterhist.length == nbCPU)) return;
        // else:
        this.Kill();
        // Reset after Kill so that the count starts from zero for the new threads. Killed threads
        // return without checking in again.
        this.nbFreeThreads = 0;
        this.threadsinterhist = new DilateInterXhistThread[nbCPU];
        for (int i = 0; i < nbCPU; i++) {
            this.threadsinterhist[i] = new DilateInterXhistThread();
            this.threadsinterhist[i].start();
        }
    }


    /**
     * Same reuse-or-rebuild rule as StartInterlacedHist, applied to the interlaced FastMorphM
     * pool.
     */
    private void StartInterlacedFM(int nbCPU) {
        this.algo = Algorithm.FastMorphM;
        if ((this.threadsinterfm != null) && (this.threadsinterfm.length == nbCPU)) return;
        // else:
        this.Kill();
        this.nbFreeThreads = 0;
        this.threadsinterfm = new DilateInterXfmThread[nbCPU];
        for (int i = 0; i < nbCPU; i++) {
            this.threadsinterfm[i] = new DilateInterXfmThread();
            this.threadsinterfm[i].start();
        }
    }


    /**
     * Same reuse-or-rebuild rule, applied to the interlaced shifted-maximum pool. This is the pool
     * used for most non-byte interlaced calls.
     */
    private void StartInterlacedAV(int nbCPU) {
        this.algo = Algorithm.AutoVectorization;
        if ((this.threadsinterav != null) && (this.threadsinterav.length == nbCPU)) return;
        // else:
        this.Kill();
        this.nbFreeThreads = 0;
        this.threadsinterav = new DilateInterXavThread[nbCPU];
        for (int i = 0; i < nbCPU; i++) {
            this.threadsinterav[i] = new DilateInterXavThread();
            this.threadsinterav[i].start();
        }
    }


    /*----------------------------------------------------------*/

    @Override
    public void Filter(Object[] sources, int sizex, int sizey, int sizez, int type, int sewidth, Object[] results, int nbCPU) {
        // Planar entry point. sources and results hold one array per channel, each indexed
        // z*sizex*sizey + y*sizex + x, and the channel count is sources.length. Byte data is
        // routed as in FilterInterlaced. Wider types use FastMorphM for any sewidth above 3 and
        // any channel count, because the planar FastMorphM worker loops over the channels itself.
        if (sewidth < 1) throw new IllegalArgumentException("The structuring element order must be positive.");
        this.sewidth = sewidth;

        // Example: int data with sewidth 3 uses AutoVectorization and with sewidth 4 uses
        // FastMorphM. The interlaced path would still pick AutoVectorization for sewidth 4.
        switch (type) {
            case FastMorphology.TYPE_BYTE: // byte
                if ((this.sewidth <= 3) || (sizex < 2 * this.sewidth)) this.StartAV(nbCPU);
                else this.StartHist(nbCPU);
                break;
            case FastMorphology.TYPE_SHORT: // short
                if (this.sewidth <= 3) this.StartAV(nbCPU);
                else this.StartFM(nbCPU);
                break;
            case FastMorphology.TYPE_INT: // int
                if (this.sewidth <= 3) this.StartAV(nbCPU);
                else this.StartFM(nbCPU);
                break;
            case FastMorphology.TYPE_FLOAT: // float
            case FastMorphology.TYPE_DOUBLE: // double
                if (this.sewidth <= 3) this.StartAV(nbCPU);
                else this.StartFM(nbCPU);
                break;
            default:
                throw new IllegalArgumentException("Object type unknown.");
        }
        // As in FilterInterlaced, these fields are assigned after the Start call, because a
        // rebuild runs Kill and Kill nulls sigsin and sigsout.
        this.sigsin = sources;
        this.sigsout = results;
        this.SizeX = sizex;
        this.SizeZ = sizez;
        this.Layer = sizex * sizey;
        // The channel count comes from the number of input arrays. Workers index sigsout with the
        // same c, so results needs at least that many entries.
        this.Channel = sources.length;
        this.Type = type;

        // Wait until all threads are free
        synchronized (this) {
            // Same handshake as in FilterInterlaced: the loop passes once every worker of the
            // chosen pool has checked in and is parked on its lock.
            while (this.nbFreeThreads != nbCPU) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        int i;
        // Same band split as in FilterInterlaced. Example: sizey 7 and nbCPU 2 give the bands
        // [0,3) and [3,7).
        int step = sizey / nbCPU;
        int nbCPUm1 = nbCPU - 1;
        // Reset before any notify, so only check-ins from this job count toward the final wait.
        this.nbFreeThreads = 0;

        // Wakes each worker of the selected pool after setting its band. Each notify is made while
        // holding that worker's lock, which the worker releases only inside wait.
        switch (this.algo) {
            case Histogram:
                for (i = 0; i < nbCPU - 1; i++) {
                    this.threadshist[i].setConditions(i * step, (i + 1) * step);
                    synchronized (this.threadshist[i].lock) {
                        this.threadshist[i].lock.notify();
                    }
                }
                // The final band runs to sizey so the remainder rows are covered.
                this.threadshist[nbCPUm1].setConditions(nbCPUm1 * step, sizey);
                synchronized (this.threadshist[nbCPUm1].lock) {
                    this.threadshist[nbCPUm1].lock.notify();
                }
                break;
            case FastMorphM:
                for (i = 0; i < nbCPU - 1; i++) {
                    // This setConditions also reallocates the worker's scratch row when SizeX or
                    // Type changed, which is why it must run after the field assignments above.
                    this.threadsfm[i].setConditions(i * step, (i + 1) * step);
                    synchronized (this.threadsfm[i].lock) {
                        this.threadsfm[i].lock.notify();
                    }
                }
                this.threadsfm[nbCPUm1].setConditions(nbCPUm1 * step, sizey);
                synchronized (this.threadsfm[nbCPUm1].lock) {
                    this.threadsfm[nbCPUm1].lock.notify();
                }
                break;
            case AutoVectorization:
                for (i = 0; i < nbCPU - 1; i++) {
                    this.threadsav[i].setConditions(i * step, (i + 1) * step);
                    synchronized (this.threadsav[i].lock) {
                        this.threadsav[i].lock.notify();
                    }
                }
                this.threadsav[nbCPUm1].setConditions(nbCPUm1 * step, sizey);
                synchronized (this.threadsav[nbCPUm1].lock) {
                    this.threadsav[nbCPUm1].lock.notify();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        }

        // Wait until all threads are free
        synchronized (this) {
            // Returns only once every worker has finished its band and checked in again, so every
            // results array is complete.
            while (this.nbFreeThreads != nbCPU) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Reuses the planar histogram pool when it has exactly nbCPU threads, and otherwise kills all
     * pools and starts nbCPU new ones.
     */
    private void StartHist(int nbCPU) {
        this.algo = Algorithm.Histogram;
        if ((this.threadshist != null) && (this.threadshist.length == nbCPU)) return;
        // else:
        this.Kill();
        // Reset after Kill so the count starts from zero for the new threads.
        this.nbFreeThreads = 0;
        this.threadshist = new DilateXhistThread[nbCPU];
        for (int i = 0; i < nbCPU; i++) {
            this.threadshist[i] = new DilateXhistThread();
            this.threadshist[i].start();
        }
    }


    /**
     * Same reuse-or-rebuild rule as StartHist, applied to the planar FastMorphM pool.
     */
    private void StartFM(int nbCPU) {
        this.algo = Algorithm.FastMorphM;
        if ((this.threadsfm != null) && (this.threadsfm.length == nbCPU)) return;
        // else:
        this.Kill();
        this.nbFreeThreads = 0;
        this.threadsfm = new DilateXfmThread[nbCPU];
        for (int i = 0; i < nbCPU; i++) {
            this.threadsfm[i] = new DilateXfmThread();
            this.threadsfm[i].start();
        }
    }


    /**
     * Same reuse-or-rebuild rule, applied to the planar shifted-maximum pool.
     */
    private void StartAV(int nbCPU) {
        this.algo = Algorithm.AutoVectorization;
        if ((this.threadsav != null) && (this.threadsav.length == nbCPU)) return;
        // else:
        this.Kill();
        this.nbFreeThreads = 0;
        this.threadsav = new DilateXavThread[nbCPU];
        for (int i = 0; i < nbCPU; i++) {
            this.threadsav[i] = new DilateXavThread();
            this.threadsav[i].start();
        }
    }


    /*----------------------------------------------------------*/


    protected synchronized void addFreeThread() {
        // Each worker calls this from inside its own lock block, just before lock.wait, so the
        // outer monitor is taken while the worker's lock is held. notify wakes the caller blocked
        // in Filter or FilterInterlaced, which then compares the count with nbCPU again.
        this.nbFreeThreads++;
        this.notify();
    }


    /*----------------------------------------------------------
    * THREAD de dilation lourde, à plat
    * ---------------------------------------------------------*/

    private class DilateXhistThread extends Thread {

        /**
         * Half-open row band [miny, maxy), set by setConditions on the caller thread before each
         * wake-up.
         */
        private int miny, maxy;
        /**
         * Hist[v] counts the samples of value v in the current window. Each row leaves it back at
         * all zeros, so one array serves every row, channel and slice.
         */
        private int[] Hist = new int[256];  // Histogramme correspondant à la fenêtre
        /**
         * Monitor this worker parks on between jobs. The caller notifies it to start a band, and
         * Kill notifies it to end the thread.
         */
        public final Object lock = new Object();
        /**
         * Written by Kill on another thread and read right after lock.wait returns. The notify
         * made under lock orders the write before the read.
         */
        private boolean Kill = false;

        public DilateXhistThread() {
        }

        /**
         * Synchronized on the thread object, not on lock. The flag and the notify together make a
         * parked worker leave run without processing.
         */
        public synchronized void Kill() {
            this.Hist = null;
            this.Kill = true;
            synchronized (this.lock) {
                this.lock.notify();
            }
        }

        public void setConditions(int miny, int maxy) {
            this.miny = miny;
            this.maxy = maxy;
        }

        /**
         * Runs forever. Each cycle checks in as idle, parks on lock, and on waking either returns
         * if Kill is set or dilates rows miny to maxy - 1 of every slice and channel.
         */
        public void run() {

            while (true) {

                synchronized (lock) {
                    try {
                        // This runs while the thread holds lock, so the caller's notify cannot
                        // happen until wait has released the lock. On the first cycle this
                        // check-in is what lets a new pool be counted as ready.
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) return;

                // extract useful data from object fields

                int type = Type;
                // Snapshots of the shared fields. They stay fixed for the whole job, because the
                // caller writes them again only after every worker has checked in.
                int sizex = SizeX;
                int sizez = SizeZ;
                int layer = Layer;
                int channel = Channel;
                // Guards the first row of a job. After that, each row clears Hist by itself
                // through the final removal loop.
                Arrays.fill(this.Hist, 0);

                int x, y, z, pos, start, end;
                int aux, maxi;
                byte[] bytebufferin, bytebufferout;

                switch (type) {

                    case (FastMorphology.TYPE_BYTE): // byte
                        for (int c = 0; c < channel; c++) {
                            bytebufferin = (byte[]) sigsin[c];
                            bytebufferout = (byte[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                // Row y of slice z starts at z*layer + y*sizex in each channel
                                // array. pos then advances by sizex per row and never leaves the
                                // slice, because maxy is at most sizey.
                                y = miny;
                                pos = z * layer + y * sizex;
                                while (y < maxy) {
                                    // COMPUTE HIST OF START SEGMENT
                                    maxi = 0; // BYTE_MIN
                                    // The window for output x is [x - sewidth, x + sewidth],
                                    // clipped to the row. Preloading the first sewidth samples
                                    // gives the left-clipped window its fixed left part. Example
                                    // with sewidth 2 and the row 1 9 4 0 6 2: the preload counts 1
                                    // and 9, and maxi is 9.
                                    end = pos + sewidth;
                                    for (x = pos; x < end; x++) {
                                        aux = (bytebufferin[x] & 0xff);
                                        Hist[aux]++;
                                        if (aux > maxi) maxi = aux;
                                    }
                                    // Left edge: each output adds the sample sewidth to its right,
                                    // and nothing leaves because the clipped window still starts
                                    // at pos. Reads reach pos + 2*sewidth - 1, which is why byte
                                    // rows shorter than 2*sewidth are routed to the
                                    // shifted-maximum worker. In the example, x=0 adds 4 and
                                    // writes 9, and x=1 adds 0 and writes 9.
                                    for (x = pos; x < end; x++) {
                                        aux = (bytebufferin[((x + sewidth))] & 0xff);
                                        Hist[aux]++;
                                        if (aux > maxi) maxi = aux;
                                        bytebufferout[x] = (byte) maxi;
                                    }
                                    start = end;
                                    // Middle: each step adds the right sample, writes the maximum,
                                    // then removes the left sample, so Hist holds [x - sewidth +
                                    // 1, x + sewidth] for the next x. In the example, x=2 adds 6,
                                    // writes 9 and drops 1, and x=3 adds 2, writes 9 and drops 9,
                                    // so maxi falls to 6.
                                    end = pos + sizex - sewidth;
                                    for (x = start; x < end; x++) {
                                        aux = (bytebufferin[((x + sewidth))] & 0xff);
                                        Hist[aux]++;
                                        if (aux > maxi) maxi = aux;
                                        bytebufferout[x] = (byte) maxi;
                                        // A removal can only lower the maximum, so maxi walks down
                                        // to the highest value still counted. The walk stops
                                        // because the window still holds at least sewidth samples,
                                        // and it costs at most 255 steps whatever sewidth is.
                                        Hist[(bytebufferin[((x - sewidth))] & 0xff)]--;
                                        while (Hist[maxi] == 0) maxi--;

                                    }
                                    start = end;
                                    // Right edge: no samples are left to add, so each step writes
                                    // the current maximum and then removes the left sample. In the
                                    // example, x=4 writes 6 and drops 4, and x=5 writes 6 and
                                    // drops 0, giving the row 9 9 9 9 6 6.
                                    end = pos + sizex;
                                    for (x = start; x < end; x++) {
                                        bytebufferout[x] = (byte) maxi;
                                        Hist[(bytebufferin[((x - sewidth))] & 0xff)]--;
                                        while (Hist[maxi] == 0) maxi--;
                                    }
                                    // Hist now holds exactly the last sewidth samples of the row,
                                    // [end - sewidth, end), which is also [start, end). Removing
                                    // them returns every count to zero before the next row.
                                    for (x = start; x < end; x++) {
                                        Hist[(bytebufferin[x] & 0xff)]--;
                                    }
                                    pos += sizex;
                                    y++;
                                }
                            }
                            bytebufferout = null;
                            bytebufferin = null;
                        } // for c
                        break;

                    // Only bytes have a histogram path. The 256 bins cover exactly the unsigned
                    // byte range read through & 0xff.
                    default:
                        throw new IllegalArgumentException("Type not supported (yet).");

                } // end switch
            } // end while true
        } // end run()

    } // class DilateXhistThread


    /*----------------------------------------------------------
    * THREAD de dilation rapide, à plat
    * ---------------------------------------------------------*/

    private class DilateXfmThread extends Thread {

        /**
         * Half-open row band [miny, maxy), assigned together with the scratch buffers in
         * setConditions.
         */
        private int miny, maxy;
        /**
         * Scratch row of sizex entries that receives the first pass in reverse order. Short and
         * int share the int buffer, and float and double each have their own. setConditions keeps
         * only the buffer for the current Type.
         */
        private int[] buffer = null;
        private float[] bufferfloat = null;
        private double[] bufferdouble = null;
        public final Object lock = new Object();
        /**
         * Written by Kill and read right after lock.wait returns, as in the histogram worker.
         */
        private boolean Kill = false;

        public DilateXfmThread() {
        }

        /**
         * Drops all scratch buffers, sets the flag and wakes the parked thread so that run
         * returns.
         */
        public synchronized void Kill() {
            this.buffer = null;
            this.bufferfloat = null;
            this.bufferdouble = null;
            this.Kill = true;
            synchronized (this.lock) {
                this.lock.notify();
            }
        }

        /**
         * Runs on the caller thread before the notify and reads the outer Type and SizeX, so both
         * must already hold the current job's values. A buffer is reused when its length already
         * equals SizeX and reallocated otherwise, and the buffers for other types are released. A
         * byte or unknown Type throws here on the caller's thread.
         */
        public void setConditions(int miny, int maxy) {

            this.miny = miny;
            this.maxy = maxy;

            switch (Type) {

                case FastMorphology.TYPE_SHORT: // short
                case FastMorphology.TYPE_INT: // int
                    this.bufferfloat = null;
                    this.bufferdouble = null;
                    if ((this.buffer == null) || (this.buffer.length != SizeX)) {
                        this.buffer = null;
                        this.buffer = new int[SizeX];
                    }
                    break;

                case FastMorphology.TYPE_FLOAT: // float
                    this.buffer = null;
                    this.bufferdouble = null;
                    if ((this.bufferfloat == null) || (this.bufferfloat.length != SizeX)) {
                        this.bufferfloat = null;
                        this.bufferfloat = new float[SizeX];
                    }
                    break;

                case FastMorphology.TYPE_DOUBLE: // double
                    this.buffer = null;
                    this.bufferfloat = null;
                    if ((this.bufferdouble == null) || (this.bufferdouble.length != SizeX)) {
                        this.bufferdouble = null;
                        this.bufferdouble = new double[SizeX];
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Type not supported (yet).");
            } // end switch
        }

        /**
         * Same park-and-wake cycle as the histogram worker. Each row is processed in two passes
         * through this thread's scratch buffer: left to right into the buffer, then back over the
         * buffer with the output written right to left.
         */
        public void run() {

            while (true) {

                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) return;

                // extract useful data from object fields

                int type = Type;
                // Snapshots of the shared geometry for this job. The caller leaves these fields
                // unchanged until every worker has checked in.
                int sizex = SizeX;
                int sizez = SizeZ;
                int layer = Layer;
                int channel = Channel;

                int x, y, z, pos;
                // G is the value carried along the row, T a running maximum used when a carry
                // expires, and nbprop the number of steps the current G has been carried. The _pre
                // variables hold the previous step's values.
                int T, G, rowval, rowval_pre, T_pre, G_pre;
                double DT, DG, drowval, drowval_pre, DT_pre, DG_pre;
                float FT, FG, frowval, frowval_pre, FT_pre, FG_pre;
                int nbprop;
                // sizex1 is the last index of a row. The test x > sizexsewidth1 holds exactly for
                // the last sewidth positions, x >= sizex - sewidth. Example: sizex 10 and sewidth
                // 3 give sizexsewidth1 = 6, so the test holds for x = 7, 8 and 9.
                int sizex1 = sizex - 1;
                int sizexsewidth1 = sizex1 - sewidth;
                short[] shortbufferin, shortbufferout;
                int[] intbufferin, intbufferout;
                float[] floatbufferin, floatbufferout;
                double[] doublebufferin, doublebufferout;

                switch (type) {

                    // Shorts are read as unsigned through & 0xffff, giving the range 0..65535, so
                    // 0 is the lowest value for T and G. The (short) cast on output keeps the low
                    // 16 bits and restores the same bit pattern.
                    case (FastMorphology.TYPE_SHORT): // short
                        for (int c = 0; c < channel; c++) {
                            shortbufferin = (short[]) sigsin[c];
                            shortbufferout = (short[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                y = miny;
                                pos = z * layer + y * sizex;
                                while (y < maxy) {
                                    T = /* SHORT_MIN */ 0;
                                    G = /* SHORT_MIN */ 0;
                                    nbprop = 0;
                                    x = 0;
                                    // Forward pass over the input row. Each result goes to
                                    // buffer[sizex1 - x], so the buffer ends up holding the pass
                                    // result in reverse order.
                                    for (; x < sizex; x++) {
                                        T_pre = T;
                                        G_pre = G;
                                        rowval = (shortbufferin[(pos + x)]) & 0xffff;
                                        /*
                                         * make top   ntop   = 1 + x
                                         * make gap   ngap   = 1 + x (absolu)
                                         * make prop  nprop  = x - widgap  (absolu!)
                                         * make right nright = x - widgap  (absolu!)
                                         * left        nleft  = x - widgap - width  (necessarily positive)
                                         */
                                        if (x > sizexsewidth1) {
                                            // T tracks a running maximum only inside the last
                                            // sewidth positions of the row. Before that it is held
                                            // at the lowest value.
                                            if (T_pre < rowval) T = rowval;
                                            else T = T_pre;
                                        } else T = (0 /* SHORT_MIN */);
                                        // G keeps its previous value while that value is above the
                                        // current sample and has been carried fewer than sewidth
                                        // times. Otherwise G restarts from the current sample, or
                                        // from T when a carry expires inside the tail, and T and
                                        // nbprop reset. Example with sewidth 2 and samples 9 5 3
                                        // 1: G is 9 at x=0, stays 9 at x=1 (nbprop 1) and at x=2
                                        // (nbprop 2), and at x=3 restarts at 1.
                                        if ((G_pre > rowval) && (nbprop < sewidth)) {
                                            G = G_pre;
                                            nbprop++;
                                        } else {
                                            if ((x > sizexsewidth1) && (nbprop >= sewidth)) G = T;
                                            else G = rowval;
                                            T = /* SHORT_MIN */ 0;
                                            nbprop = 0;
                                        }
                                        // Before x reaches sewidth there is no sample sewidth
                                        // positions back, so G is stored alone. From then on G is
                                        // combined with that earlier sample. Continuing the
                                        // example, x=3 stores max(1, 5) = 5 into buffer[sizex1 -
                                        // 3].
                                        if (x - sewidth < 0) {
                                            buffer[sizex1 - x] = G;
                                        } else {
                                            buffer[sizex1 - x] = Math.max(G, (shortbufferin[(pos + x - sewidth)]) & 0xffff);
                                        }
                                    } // for x
                                    // Resets the carry state for the second pass. The pass runs
                                    // over the buffer from index 0, which is the forward result
                                    // taken from the right end of the row toward the left.
                                    T = /* SHORT_MIN */ 0;
                                    G = /* SHORT_MIN */ 0;
                                    nbprop = 0;
                                    rowval = rowval_pre = 0; /* SHORT_MIN */
                                    x = 0;
                                    for (; x < sizex; x++) {
                                        T_pre = T;
                                        G_pre = G;
                                        rowval_pre = rowval;
                                        rowval = buffer[x]; // Load value to be dilated  Lecture de la valeur à dilater
                                        // At the first position T starts from the sample itself.
                                        // Later, T rises only when the sample exceeds both the
                                        // previous sample and T, and it resets whenever G
                                        // restarts.
                                        if (x == 0) T = rowval;
                                        else {
                                            if ((rowval > rowval_pre) && (T < rowval)) T = rowval;
                                            else T = T_pre;
                                        }
                                        if ((G_pre > rowval) && (nbprop < sewidth)) {
                                            G = G_pre;
                                            nbprop++;
                                        } else {
                                            // In this pass an expired carry restarts G from T
                                            // anywhere along the row, not only in the tail as in
                                            // the forward pass.
                                            if (nbprop >= sewidth) G = T;
                                            else G = rowval;
                                            T = /* SHORT_MIN */ 0;
                                            nbprop = 0;
                                        }
                                        // The output index pos + sizex1 - x undoes the reversal,
                                        // so the row is written back in its original order. From x
                                        // = sewidth on, G is combined with the buffer entry
                                        // sewidth steps earlier in this pass.
                                        if (x < sewidth) {
                                            shortbufferout[((pos + sizex1 - x))] = (short) G;
                                        } else {
                                            shortbufferout[((pos + sizex1 - x))] = (short) Math.max(G, buffer[x - sewidth]);
                                        }

                                    } // for x

                                    pos += sizex;
                                    y++;
                                } // while y
                            } // for z
                        } // for c
                        break;

                    // Same two passes for int. Integer.MIN_VALUE is the lowest value here because
                    // int samples are signed, and no masking or cast is needed.
                    case (FastMorphology.TYPE_INT): // int
                        for (int c = 0; c < channel; c++) {
                            intbufferin = (int[]) sigsin[c];
                            intbufferout = (int[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                y = miny;
                                pos = z * layer + y * sizex;
                                while (y < maxy) {
                                    T = Integer.MIN_VALUE;
                                    G = Integer.MIN_VALUE;
                                    nbprop = 0;
                                    x = 0;
                                    for (; x < sizex; x++) {
                                        T_pre = T;
                                        G_pre = G;
                                        rowval = intbufferin[(pos + x)];
                                        /*
                                         * make top   ntop   = 1 + x
                                         * make gap   ngap   = 1 + x (absolu)
                                         * make prop  nprop  = x - widgap  (absolu!)
                                         * make right nright = x - widgap  (absolu!)
                                         * left        nleft  = x - widgap - width  (necessarily positive)
                                         */
                                        if (x > sizexsewidth1) {
                                            if (T_pre < rowval) T = rowval;
                                            else T = T_pre;
                                        } else T = Integer.MIN_VALUE;
                                        if ((G_pre > rowval) && (nbprop < sewidth)) {
                                            G = G_pre;
                                            nbprop++;
                                        } else {
                                            if ((x > sizexsewidth1) && (nbprop >= sewidth)) G = T;
                                            else G = rowval;
                                            T = Integer.MIN_VALUE;
                                            nbprop = 0;
                                        }
                                        if (x - sewidth < 0) {
                                            buffer[sizex1 - x] = G;
                                        } else {
                                            buffer[sizex1 - x] = Math.max(G, intbufferin[(pos + x - sewidth)]);
                                        }
                                    } // for x
                                    T = Integer.MIN_VALUE;
                                    G = Integer.MIN_VALUE;
                                    nbprop = 0;
                                    // Seeding rowval with the lowest value has no effect at x=0,
                                    // where T is taken from the sample directly.
                                    rowval = rowval_pre = Integer.MIN_VALUE;
                                    x = 0;
                                    for (; x < sizex; x++) {
                                        T_pre = T;
                                        G_pre = G;
                                        rowval_pre = rowval;
                                        rowval = buffer[x]; // Load value to be dilated  Lecture de la valeur à dilater
                                        if (x == 0) T = rowval;
                                        else {
                                            if ((rowval > rowval_pre) && (T < rowval)) T = rowval;
                                            else T = T_pre;
                                        }
                                        if ((G_pre > rowval) && (nbprop < sewidth)) {
                                            G = G_pre;
                                            nbprop++;
                                        } else {
                                            if (nbprop >= sewidth) G = T;
                                            else G = rowval;
                                            T = Integer.MIN_VALUE;
                                            nbprop = 0;
                                        }
                                        if (x < sewidth) {
                                            intbufferout[((pos + sizex1 - x))] = G;
                                        } else {
                                            intbufferout[((pos + sizex1 - x))] = Math.max(G, buffer[x - sewidth]);
                                        }

                                    } // for x

                                    pos += sizex;
                                    y++;
                                } // while y
                            } // for z
                        } // for c
                        break;

                    // Float rows use bufferfloat and start from -Float.MAX_VALUE, the most
                    // negative finite float. Math.max on floats returns NaN when either argument
                    // is NaN.
                    case (FastMorphology.TYPE_FLOAT): // float
                        for (int c = 0; c < channel; c++) {
                            floatbufferin = (float[]) sigsin[c];
                            floatbufferout = (float[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                y = miny;
                                pos = z * layer + y * sizex;
                                while (y < maxy) {
                                    FT = -Float.MAX_VALUE;
                                    FG = -Float.MAX_VALUE;
                                    nbprop = 0;
                                    x = 0;
                                    for (; x < sizex; x++) {
                                        FT_pre = FT;
                                        FG_pre = FG;
                                        frowval = floatbufferin[(pos + x)];
                                        /*
                                         * make top   ntop   = 1 + x
                                         * make gap   ngap   = 1 + x (absolu)
                                         * make prop  nprop  = x - widgap  (absolu!)
                                         * make right nright = x - widgap  (absolu!)
                                         * left        nleft  = x - widgap - width  (necessarily positive)
                                         */
                                        if (x > sizexsewidth1) {
                                            if (FT_pre < frowval) FT = frowval;
                                            else FT = FT_pre;
                                        } else FT = -Float.MAX_VALUE;
                                        if ((FG_pre > frowval) && (nbprop < sewidth)) {
                                            FG = FG_pre;
                                            nbprop++;
                                        } else {
                                            if ((x > sizexsewidth1) && (nbprop >= sewidth)) FG = FT;
                                            else FG = frowval;
                                            FT = -Float.MAX_VALUE;
                                            nbprop = 0;
                                        }
                                        if (x - sewidth < 0) {
                                            bufferfloat[sizex1 - x] = FG;
                                        } else {
                                            bufferfloat[sizex1 - x] = Math.max(FG, floatbufferin[(pos + x - sewidth)]);
                                        }
                                    } // for x
                                    // Second float pass: same carry and reversal rules as the int
                                    // version, working from the reversed contents of bufferfloat.
                                    FT = -Float.MAX_VALUE;
                                    FG = -Float.MAX_VALUE;
                                    nbprop = 0;
                                    frowval = frowval_pre = -Float.MAX_VALUE;
                                    x = 0;
                                    for (; x < sizex; x++) {
                                        FT_pre = FT;
                                        FG_pre = FG;
                                        frowval_pre = frowval;
                                        frowval = bufferfloat[x]; // Load value to be dilated  Lecture de la valeur à dilater
                                        if (x == 0) FT = frowval;
                                        else {
                                            if ((frowval > frowval_pre) && (FT < frowval)) FT = frowval;
                                            else FT = FT_pre;
                                        }
                                        if ((FG_pre > frowval) && (nbprop < sewidth)) {
                                            FG = FG_pre;
                                            nbprop++;
                                        } else {
                                            if (nbprop >= sewidth) FG = FT;
                                            else FG = frowval;
                                            FT = -Float.MAX_VALUE;
                                            nbprop = 0;
                                        }
                                        if (x < sewidth) {
                                            floatbufferout[((pos + sizex1 - x))] = FG;
                                        } else {
                                            floatbufferout[((pos + sizex1 - x))] = Math.max(FG, bufferfloat[x - sewidth]);
                                        }

                                    } // for x

                                    pos += sizex;
                                    y++;
                                } // while y
                            } // for z
                        } // for c
                        break;

                    // Double rows mirror the float case, using bufferdouble and -Double.MAX_VALUE
                    // as the lowest value.
                    case (FastMorphology.TYPE_DOUBLE): // double
                        for (int c = 0; c < channel; c++) {
                            doublebufferin = (double[]) sigsin[c];
                            doublebufferout = (double[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                y = miny;
                                pos = z * layer + y * sizex;
                                while (y < maxy) {
                                    DT = -Double.MAX_VALUE;
                                    DG = -Double.MAX_VALUE;
                                    nbprop = 0;
                                    x = 0;
                                    for (; x < sizex; x++) {
                                        DT_pre = DT;
                                        DG_pre = DG;
                                        drowval = doublebufferin[(pos + x)];
                                        /*
                                         * make top   ntop   = 1 + x
                                         * make gap   ngap   = 1 + x (absolu)
                                         * make prop  nprop  = x - widgap  (absolu!)
                                         * make right nright = x - widgap  (absolu!)
                                         * left        nleft  = x - widgap - width  (necessarily positive)
                                         */
                                        if (x > sizexsewidth1) {
                                            if (DT_pre < drowval) DT = drowval;
                                            else DT = DT_pre;
                                        } else DT = -Double.MAX_VALUE;
                                        if ((DG_pre > drowval) && (nbprop < sewidth)) {
                                            DG = DG_pre;
                                            nbprop++;
                                        } else {
                                            if ((x > sizexsewidth1) && (nbprop >= sewidth)) DG = DT;
                                            else DG = drowval;
                                            DT = -Double.MAX_VALUE;
                                            nbprop = 0;
                                        }
                                        if (x - sewidth < 0) {
                                            bufferdouble[sizex1 - x] = DG;
                                        } else {
                                            bufferdouble[sizex1 - x] = Math.max(DG, doublebufferin[(pos + x - sewidth)]);
                                        }
                                    } // for x
                                    // Second double pass: it reads bufferdouble from index 0 and
                                    // writes the output from the row's right end back toward its
                                    // start.
                                    DT = -Double.MAX_VALUE;
                                    DG = -Double.MAX_VALUE;
                                    nbprop = 0;
                                    drowval = drowval_pre = -Double.MAX_VALUE;
                                    x = 0;
                                    for (; x < sizex; x++) {
                                        DT_pre = DT;
                                        DG_pre = DG;
                                        drowval_pre = drowval;
                                        drowval = bufferdouble[x]; // Load value to be dilated  Lecture de la valeur à dilater
                                        if (x == 0) DT = drowval;
                                        else {
                                            if ((drowval > drowval_pre) && (DT < drowval)) DT = drowval;
                                            else DT = DT_pre;
                                        }
                                        if ((DG_pre > drowval) && (nbprop < sewidth)) {
                                            DG = DG_pre;
                                            nbprop++;
                                        } else {
                                            if (nbprop >= sewidth) DG = DT;
                                            else DG = drowval;
                                            DT = -Double.MAX_VALUE;
                                            nbprop = 0;
                                        }
                                        if (x < sewidth) {
                                            doublebufferout[((pos + sizex1 - x))] = DG;
                                        } else {
                                            doublebufferout[((pos + sizex1 - x))] = Math.max(DG, bufferdouble[x - sewidth]);
                                        }
                                    } // for x
                                    pos += sizex;
                                    y++;
                                } // while y
                            } // for z
                        } // for c
                        break;
                    // Byte data never reaches this worker through the entry points. Any such type
                    // would already have thrown in setConditions.
                    default:
                        throw new IllegalArgumentException("Type not supported (yet).");
                } // end switch
            } // end while true
        } // end run()

    } // class DilateXfmThread

    /*----------------------------------------------------------
    * THREAD de dilation à plat, par autovectorisation
    * ---------------------------------------------------------*/

    private class DilateXavThread extends Thread {

        /**
         * This worker keeps no scratch memory, so setConditions only stores the band.
         */
        private int miny, maxy; // Limiteurs 
        public final Object lock = new Object();
        private boolean Kill = false;

        public DilateXavThread() {
        }

        /**
         * Sets the flag and wakes the parked thread so that run returns on its next check.
         */
        public synchronized void Kill() {
            this.Kill = true;
            synchronized (this.lock) {
                this.lock.notify();
            }
        }

        public void setConditions(int miny, int maxy) {
            this.miny = miny;
            this.maxy = maxy;
        }

        /**
         * Same park-and-wake cycle as the other workers. Each row is built in place in the output
         * array from shifted views of the input row.
         */
        public void run() {

            while (true) {

                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) return;

                // extract useful data from object fields

                int type = Type;
                // Snapshots of the shared geometry. Planar layout: each channel array starts row y
                // of slice z at z*layer + y*sizex.
                int sizex = SizeX;
                int sizez = SizeZ;
                int layer = Layer;
                int channel = Channel;

                int y, s, z, pos;
                byte[] bytebufferin, bytebufferout;
                short[] shortbufferin, shortbufferout;
                int[] intbufferin, intbufferout;
                float[] floatbufferin, floatbufferout;
                double[] doublebufferin, doublebufferout;

                switch (type) {

                    case (FastMorphology.TYPE_BYTE): // byte
                        for (int c = 0; c < channel; c++) {
                            bytebufferin = (byte[]) sigsin[c];
                            bytebufferout = (byte[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                y = miny;
                                pos = z * layer + y * sizex;
                                while (y < maxy) {
                                    // The output row starts as a copy of the input row, which is
                                    // the offset-0 term. The loops below then fold in each shifted
                                    // copy of the input.
                                    System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizex);

                                    // Positive offsets: for each s from 1 to sewidth,
                                    // ArrayMM.MaximumUnsigned receives the input starting s
                                    // samples to the right and the output row, which serves as
                                    // both operand and destination, over sizex - s samples. Output
                                    // x is thus paired with input x + s, and the last s outputs,
                                    // which have no such neighbour, are left out. Example with
                                    // sizex 6 and s 2: outputs 0 to 3 meet inputs 2 to 5.
                                    for (s = +1; +sewidth >= s; s++) {
                                        ArrayMM.MaximumUnsigned(bytebufferin, pos + s, bytebufferout, pos,
                                                bytebufferout, pos, sizex - s);
                                    }
                                    // Negative offsets mirror this: output x + |s| is paired with
                                    // input x over sizex - |s| samples, leaving out the first |s|
                                    // outputs. The two loops together cover offsets -sewidth to
                                    // sewidth, clipped at both row ends, with 2*sewidth calls per
                                    // row.
                                    for (s = -1; -sewidth <= s; s--) {
                                        ArrayMM.MaximumUnsigned(bytebufferin, pos, bytebufferout, pos - s,
                                                bytebufferout, pos - s, sizex + s);
                                    }
                                    y++;
                                    pos += sizex;
                                }
                            }
                            bytebufferout = null;
                            bytebufferin = null;
                        } // for c

                        break;

                    // Shorts also go through the Unsigned variant, matching the & 0xffff reads
                    // used for shorts elsewhere in this class.
                    case (FastMorphology.TYPE_SHORT): // short
                        for (int c = 0; c < channel; c++) {
                            shortbufferin = (short[]) sigsin[c];
                            shortbufferout = (short[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                y = miny;
                                pos = z * layer + y * sizex;
                                while (y < maxy) {
                                    System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizex);

                                    for (s = +1; +sewidth >= s; s++) {
                                        ArrayMM.MaximumUnsigned(shortbufferin, pos + s, shortbufferout, pos,
                                                shortbufferout, pos, sizex - s);
                                    }
                                    for (s = -1; -sewidth <= s; s--) {
                                        ArrayMM.MaximumUnsigned(shortbufferin, pos, shortbufferout, pos - s,
                                                shortbufferout, pos - s, sizex + s);
                                    }
                                    y++;
                                    pos += sizex;
                                }
                            }
                            shortbufferout = null;
                            shortbufferin = null;
                        } // for c
                        break;

                    // int, float and double are signed, so they use ArrayMM.Maximum instead of the
                    // Unsigned variant used for byte and short rows.
                    case (FastMorphology.TYPE_INT): // int
                        for (int c = 0; c < channel; c++) {
                            intbufferin = (int[]) sigsin[c];
                            intbufferout = (int[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                y = miny;
                                pos = z * layer + y * sizex;
                                while (y < maxy) {
                                    System.arraycopy(intbufferin, pos, intbufferout, pos, sizex);

                                    for (s = +1; +sewidth >= s; s++) {
                                        ArrayMM.Maximum(intbufferin, pos + s, intbufferout, pos, intbufferout,
                                                pos, sizex - s);
                                    }
                                    for (s = -1; -sewidth <= s; s--) {
                                        ArrayMM.Maximum(intbufferin, pos, intbufferout, pos - s,
                                                intbufferout, pos - s, sizex + s);
                                    }
                                    y++;
                                    pos += sizex;
                                }
                            }
                            intbufferout = null;
                            intbufferin = null;
                        } // for c
                        break;

                    // Same copy-then-fold scheme for float rows, with the same offsets and lengths
                    // as the int case.
                    case (FastMorphology.TYPE_FLOAT): // float
                        for (int c = 0; c < channel; c++) {
                            floatbufferin = (float[]) sigsin[c];
                            floatbufferout = (float[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                y = miny;
                                pos = z * layer + y * sizex;
                                while (y < maxy) {
                                    System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizex);

                                    for (s = +1; +sewidth >= s; s++) {
                                        ArrayMM.Maximum(floatbufferin, pos + s, floatbufferout, pos, floatbufferout,
                                                pos, sizex - s);
                                    }
                                    for (s = -1; -sewidth <= s; s--) {
                                        ArrayMM.Maximum(floatbufferin, pos, floatbufferout, pos - s,
                                                floatbufferout, pos - s, sizex + s);
                                    }
                                    y++;
                                    pos += sizex;
                                }
                            }
                            floatbufferout = null;
                            floatbufferin = null;
                        } // for c
                        break;

                    // Same scheme for double rows.
                    case (FastMorphology.TYPE_DOUBLE): // double
                        for (int c = 0; c < channel; c++) {
                            doublebufferin = (double[]) sigsin[c];
                            doublebufferout = (double[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                y = miny;
                                pos = z * layer + y * sizex;
                                while (y < maxy) {
                                    System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizex);

                                    for (s = +1; +sewidth >= s; s++) {
                                        ArrayMM.Maximum(doublebufferin, pos + s, doublebufferout, pos, doublebufferout,
                                                pos, sizex - s);
                                    }
                                    for (s = -1; -sewidth <= s; s--) {
                                        ArrayMM.Maximum(doublebufferin, pos, doublebufferout, pos - s,
                                                doublebufferout, pos - s, sizex + s);
                                    }
                                    y++;
                                    pos += sizex;
                                }
                            }
                            doublebufferout = null;
                            doublebufferin = null;
                        } // for c
                        break;

                    default:
                        // Reached only for a Type outside the five FastMorphology TYPE constants
                        // handled above.
                        throw new IllegalArgumentException("Type not supported (yet).");
                } // end switch
            } // end while true
        } // end run()

    } // class DilateXavThread


    /*----------------------------------------------------------
    * THREAD de dilation lourde, INTERLACE
    * ---------------------------------------------------------*/

    private class DilateInterXhistThread extends Thread {

        /**
         * Half-open row band [miny, maxy). All channels of each row in the band are processed by
         * this worker.
         */
        private int miny, maxy;
        /**
         * Same window counts as in the planar histogram worker. They return to zero after each
         * channel of each row.
         */
        private int[] Hist = new int[256];  // Histogramme correspondant à la fenêtre
        public final Object lock = new Object();
        private boolean Kill = false;

        public DilateInterXhistThread() {
        }

        /**
         * Drops the histogram, sets the flag and wakes the parked thread so that run returns.
         */
        public synchronized void Kill() {
            this.Hist = null;
            this.Kill = true;
            synchronized (this.lock) {
                this.lock.notify();
            }
        }

        public void setConditions(int miny, int maxy) {
            this.miny = miny;
            this.maxy = maxy;
        }

        /**
         * Same park-and-wake cycle as the planar histogram worker, here reading from the single
         * interleaved array.
         */
        public void run() {

            while (true) {

                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) return;

                // extract useful data from object fields

                int type = Type;
                int sizex = SizeX;
                int sizez = SizeZ;
                int layer = Layer;
                int channel = Channel;
                // In the interleaved layout, consecutive samples of one channel are channel
                // entries apart, so the window half-width and the row length are scaled by
                // channel. Example: channel 3, sewidth 4 and sizex 100 give 12 and 300.
                final int sewidthchannel = sewidth * channel;
                final int sizexchannel = sizex * channel;
                Arrays.fill(this.Hist, 0);

                int x, y, c, z, pos, start, end;
                int aux, maxi;
                byte[] bbin, bbout;

                switch (type) {

                    case (FastMorphology.TYPE_BYTE): // byte
                        bbin = (byte[]) sigin;
                        bbout = (byte[]) sigout;
                        // Each channel of a row is dilated on its own, stepping through the row
                        // with stride channel. Hist is back at zero after every channel, so values
                        // never mix across channels.
                        for (z = 0; z < sizez; z++) {
                            for (y = miny; y < maxy; y++) {
                                for (c = 0; c < channel; c++) {
                                    // COMPUTE HIST OF START SEGMENT
                                    maxi = 0; // BYTE_MIN
                                    // The pixel index (z*layer + y*sizex) times channel, plus c,
                                    // is channel c of the row's first pixel. Example: sizex 100
                                    // and sizey 50 give layer 5000; with channel 3, z 1, y 2 and c
                                    // 1 this gives (5000 + 200)*3 + 1 = 15601.
                                    pos = (z * layer + y * sizex) * channel + c;
                                    end = pos + sewidthchannel;
                                    for (x = pos; x < end; x += channel) {
                                        aux = (bbin[x] & 0xff);
                                        Hist[aux]++;
                                        if (aux > maxi) maxi = aux;
                                    }
                                    // Same staged window as the planar worker, with every offset
                                    // multiplied by channel. Reads reach pos + (2*sewidth -
                                    // 1)*channel, which stays inside the row because byte rows
                                    // shorter than 2*sewidth are routed to the shifted-maximum
                                    // worker.
                                    for (x = pos; x < end; x += channel) {
                                        aux = (bbin[((x + sewidthchannel))] & 0xff);
                                        Hist[aux]++;
                                        if (aux > maxi) maxi = aux;
                                        bbout[x] = (byte) maxi;
                                    }
                                    start = end;
                                    end = pos + sizexchannel - sewidthchannel;
                                    // Middle stage: each step adds the sample sewidth pixels to
                                    // the right in this channel, writes the maximum, and removes
                                    // the sample sewidth pixels to the left.
                                    for (x = start; x < end; x += channel) {
                                        aux = (bbin[((x + sewidthchannel))] & 0xff);
                                        Hist[aux]++;
                                        if (aux > maxi) maxi = aux;
                                        bbout[x] = (byte) maxi;
                                        // As in the planar worker, maxi walks down at most 255
                                        // steps and always stops, because the window still holds
                                        // samples after the removal.
                                        Hist[(bbin[((x - sewidthchannel))] & 0xff)]--;
                                        while (Hist[maxi] == 0) maxi--;

                                    }
                                    start = end;
                                    end = pos + sizexchannel;
                                    for (x = start; x < end; x += channel) {
                                        bbout[x] = (byte) maxi;
                                        Hist[(bbin[((x - sewidthchannel))] & 0xff)]--;
                                        while (Hist[maxi] == 0) maxi--;
                                    }
                                    // Removes the last sewidth samples of this channel, stepping
                                    // by channel, so Hist is all zeros for the next channel.
                                    for (x = start; x < end; x += channel) {
                                        Hist[(bbin[x] & 0xff)]--;
                                    }
                                }
                            }
                        }
                        bbout = null;
                        bbin = null;
                        break;

                    default:
                        // Only bytes have a histogram path, since the 256 bins match the unsigned
                        // byte range.
                        throw new IllegalArgumentException("Type not supported (yet).");

                } // end switch
            } // end while true
        } // end run()

    } // class DilateInterXhistThread


    /*----------------------------------------------------------
    * THREAD de dilation rapide, INTERLACE
    * ---------------------------------------------------------*/

    private class DilateInterXfmThread extends Thread {

        /**
         * Half-open row band and scratch buffers, handled as in the planar FastMorphM worker.
         */
        private int miny, maxy;
        private int[] buffer = null;
        private float[] bufferfloat = null;
        private double[] bufferdouble = null;
        public final Object lock = new Object();
        private boolean Kill = false;

        public DilateInterXfmThread() {
        }

        /**
         * Releases the scratch buffers, sets the flag and wakes the parked thread so that run
         * returns.
         */
        public synchronized void Kill() {
            this.buffer = null;
            this.bufferfloat = null;
            this.bufferdouble = null;
            this.Kill = true;
            synchronized (this.lock) {
                this.lock.notify();
            }
        }

        public void setConditions(int miny, int maxy) {

            // Only one channel is accepted. FilterInterlaced picks this worker only when channel
            // is 1, and the rows are then laid out exactly as in the planar case, which is why run
            // indexes z*layer + y*sizex with no channel factor.
            if (Channel != 1) throw new IllegalArgumentException("Only single channel signal supported (so far).");

            this.miny = miny;
            this.maxy = maxy;

            // Same buffer selection as in the planar worker: a scratch row of SizeX entries of the
            // matching kind, reused while its length fits.
            switch (Type) {

                case FastMorphology.TYPE_SHORT: // short
                case FastMorphology.TYPE_INT: // int
                    this.bufferfloat = null;
                    this.bufferdouble = null;
                    if ((this.buffer == null) || (this.buffer.length != SizeX)) {
                        this.buffer = null;
                        this.buffer = new int[SizeX];
                    }
                    break;

                case FastMorphology.TYPE_FLOAT: // float
                    this.buffer = null;
                    this.bufferdouble = null;
                    if ((this.bufferfloat == null) || (this.bufferfloat.length != SizeX)) {
                        this.bufferfloat = null;
                        this.bufferfloat = new float[SizeX];
                    }
                    break;

                case FastMorphology.TYPE_DOUBLE: // double
                    this.buffer = null;
                    this.bufferfloat = null;
                    if ((this.bufferdouble == null) || (this.bufferdouble.length != SizeX)) {
                        this.bufferdouble = null;
                        this.bufferdouble = new double[SizeX];
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Type not supported (yet).");
            } // end switch
        }

        /**
         * Same two-pass scheme as the planar FastMorphM worker, applied to the single array held
         * in sigin and sigout.
         */
        public void run() {

            while (true) {

                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) return;

                // extract useful data from object fields

                int type = Type;
                // Channel is not read here: with a single channel, the planar index formulas apply
                // unchanged.
                int sizex = SizeX;
                int sizez = SizeZ;
                int layer = Layer;

                int x, y, z, pos;
                int T, G, rowval, rowval_pre, T_pre, G_pre;
                double DT, DG, drowval, drowval_pre, DT_pre, DG_pre;
                float FT, FG, frowval, frowval_pre, FT_pre, FG_pre;
                int nbprop;
                int sizex1 = sizex - 1;
                int sizexsewidth1 = sizex1 - sewidth;

                switch (type) {

                    // Shorts are read unsigned, so 0 is the lowest value, and the (short) cast on
                    // output restores the stored bit pattern.
                    case (FastMorphology.TYPE_SHORT): { // short
                        short[] shortbufferin = (short[]) sigin;
                        short[] shortbufferout = (short[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            y = miny;
                            pos = z * layer + y * sizex;
                            while (y < maxy) {
                                T = /* SHORT_MIN */ 0;
                                G = /* SHORT_MIN */ 0;
                                nbprop = 0;
                                x = 0;
                                // Forward pass: the same carry rules as the planar worker, filling
                                // buffer from its far end.
                                for (; x < sizex; x++) {
                                    T_pre = T;
                                    G_pre = G;
                                    rowval = (shortbufferin[(pos + x)]) & 0xffff;
                                    /*
                                     * make top   ntop   = 1 + x
                                     * make gap   ngap   = 1 + x (absolu)
                                     * make prop  nprop  = x - widgap  (absolu!)
                                     * make right nright = x - widgap  (absolu!)
                                     * left        nleft  = x - widgap - width  (necessarily positive)
                                     */
                                    if (x > sizexsewidth1) {
                                        if (T_pre < rowval) T = rowval;
                                        else T = T_pre;
                                    } else T = (0 /* SHORT_MIN */);
                                    if ((G_pre > rowval) && (nbprop < sewidth)) {
                                        G = G_pre;
                                        nbprop++;
                                    } else {
                                        if ((x > sizexsewidth1) && (nbprop >= sewidth)) G = T;
                                        else G = rowval;
                                        T = /* SHORT_MIN */ 0;
                                        nbprop = 0;
                                    }
                                    if (x - sewidth < 0) {
                                        buffer[sizex1 - x] = G;
                                    } else {
                                        buffer[sizex1 - x] = Math.max(G, (shortbufferin[(pos + x - sewidth)]) & 0xffff);
                                    }
                                } // for x
                                T = /* SHORT_MIN */ 0;
                                G = /* SHORT_MIN */ 0;
                                nbprop = 0;
                                rowval = rowval_pre = 0; /* SHORT_MIN */
                                x = 0;
                                // Backward pass over the buffer, writing the output from the row's
                                // right end so that it comes out in its original order.
                                for (; x < sizex; x++) {
                                    T_pre = T;
                                    G_pre = G;
                                    rowval_pre = rowval;
                                    rowval = buffer[x]; // Load value to be dilated  Lecture de la valeur à dilater
                                    if (x == 0) T = rowval;
                                    else {
                                        if ((rowval > rowval_pre) && (T < rowval)) T = rowval;
                                        else T = T_pre;
                                    }
                                    if ((G_pre > rowval) && (nbprop < sewidth)) {
                                        G = G_pre;
                                        nbprop++;
                                    } else {
                                        if (nbprop >= sewidth) G = T;
                                        else G = rowval;
                                        T = /* SHORT_MIN */ 0;
                                        nbprop = 0;
                                    }
                                    if (x < sewidth) {
                                        shortbufferout[((pos + sizex1 - x))] = (short) G;
                                    } else {
                                        shortbufferout[((pos + sizex1 - x))] = (short) Math.max(G, buffer[x - sewidth]);
                                    }

                                } // for x

                                pos += sizex;
                                y++;
                            } // while y
                        } // for z
                    }
                    break;

                    // Signed int rows start from Integer.MIN_VALUE and need no masking.
                    case (FastMorphology.TYPE_INT): { // int
                        int[] intbufferin = (int[]) sigin;
                        int[] intbufferout = (int[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            y = miny;
                            pos = z * layer + y * sizex;
                            while (y < maxy) {
                                T = Integer.MIN_VALUE;
                                G = Integer.MIN_VALUE;
                                nbprop = 0;
                                x = 0;
                                for (; x < sizex; x++) {
                                    T_pre = T;
                                    G_pre = G;
                                    rowval = intbufferin[(pos + x)];
                                    /*
                                     * make top   ntop   = 1 + x
                                     * make gap   ngap   = 1 + x (absolu)
                                     * make prop  nprop  = x - widgap  (absolu!)
                                     * make right nright = x - widgap  (absolu!)
                                     * left        nleft  = x - widgap - width  (necessarily positive)
                                     */
                                    if (x > sizexsewidth1) {
                                        if (T_pre < rowval) T = rowval;
                                        else T = T_pre;
                                    } else T = Integer.MIN_VALUE;
                                    if ((G_pre > rowval) && (nbprop < sewidth)) {
                                        G = G_pre;
                                        nbprop++;
                                    } else {
                                        if ((x > sizexsewidth1) && (nbprop >= sewidth)) G = T;
                                        else G = rowval;
                                        T = Integer.MIN_VALUE;
                                        nbprop = 0;
                                    }
                                    if (x - sewidth < 0) {
                                        buffer[sizex1 - x] = G;
                                    } else {
                                        buffer[sizex1 - x] = Math.max(G, intbufferin[(pos + x - sewidth)]);
                                    }
                                } // for x
                                T = Integer.MIN_VALUE;
                                G = Integer.MIN_VALUE;
                                nbprop = 0;
                                rowval = rowval_pre = Integer.MIN_VALUE;
                                x = 0;
                                for (; x < sizex; x++) {
                                    T_pre = T;
                                    G_pre = G;
                                    rowval_pre = rowval;
                                    rowval = buffer[x]; // Load value to be dilated  Lecture de la valeur à dilater
                                    if (x == 0) T = rowval;
                                    else {
                                        if ((rowval > rowval_pre) && (T < rowval)) T = rowval;
                                        else T = T_pre;
                                    }
                                    if ((G_pre > rowval) && (nbprop < sewidth)) {
                                        G = G_pre;
                                        nbprop++;
                                    } else {
                                        if (nbprop >= sewidth) G = T;
                                        else G = rowval;
                                        T = Integer.MIN_VALUE;
                                        nbprop = 0;
                                    }
                                    if (x < sewidth) {
                                        intbufferout[((pos + sizex1 - x))] = G;
                                    } else {
                                        intbufferout[((pos + sizex1 - x))] = Math.max(G, buffer[x - sewidth]);
                                    }

                                } // for x

                                pos += sizex;
                                y++;
                            } // while y
                        } // for z
                    }
                    break;

                    // Float rows use bufferfloat and start from -Float.MAX_VALUE.
                    case (FastMorphology.TYPE_FLOAT): { // float
                        float[] floatbufferin = (float[]) sigin;
                        float[] floatbufferout = (float[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            y = miny;
                            pos = z * layer + y * sizex;
                            while (y < maxy) {
                                FT = -Float.MAX_VALUE;
                                FG = -Float.MAX_VALUE;
                                nbprop = 0;
                                x = 0;
                                for (; x < sizex; x++) {
                                    FT_pre = FT;
                                    FG_pre = FG;
                                    frowval = floatbufferin[(pos + x)];
                                    /*
                                     * make top   ntop   = 1 + x
                                     * make gap   ngap   = 1 + x (absolu)
                                     * make prop  nprop  = x - widgap  (absolu!)
                                     * make right nright = x - widgap  (absolu!)
                                     * left        nleft  = x - widgap - width  (necessarily positive)
                                     */
                                    if (x > sizexsewidth1) {
                                        if (FT_pre < frowval) FT = frowval;
                                        else FT = FT_pre;
                                    } else FT = -Float.MAX_VALUE;
                                    if ((FG_pre > frowval) && (nbprop < sewidth)) {
                                        FG = FG_pre;
                                        nbprop++;
                                    } else {
                                        if ((x > sizexsewidth1) && (nbprop >= sewidth)) FG = FT;
                                        else FG = frowval;
                                        FT = -Float.MAX_VALUE;
                                        nbprop = 0;
                                    }
                                    if (x - sewidth < 0) {
                                        bufferfloat[sizex1 - x] = FG;
                                    } else {
                                        bufferfloat[sizex1 - x] = Math.max(FG, floatbufferin[(pos + x - sewidth)]);
                                    }
                                } // for x
                                FT = -Float.MAX_VALUE;
                                FG = -Float.MAX_VALUE;
                                nbprop = 0;
                                frowval = frowval_pre = -Float.MAX_VALUE;
                                x = 0;
                                for (; x < sizex; x++) {
                                    FT_pre = FT;
                                    FG_pre = FG;
                                    frowval_pre = frowval;
                                    frowval = bufferfloat[x]; // Load value to be dilated  Lecture de la valeur à dilater
                                    if (x == 0) FT = frowval;
                                    else {
                                        if ((frowval > frowval_pre) && (FT < frowval)) FT = frowval;
                                        else FT = FT_pre;
                                    }
                                    if ((FG_pre > frowval) && (nbprop < sewidth)) {
                                        FG = FG_pre;
                                        nbprop++;
                                    } else {
                                        if (nbprop >= sewidth) FG = FT;
                                        else FG = frowval;
                                        FT = -Float.MAX_VALUE;
                                        nbprop = 0;
                                    }
                                    if (x < sewidth) {
                                        floatbufferout[((pos + sizex1 - x))] = FG;
                                    } else {
                                        floatbufferout[((pos + sizex1 - x))] = Math.max(FG, bufferfloat[x - sewidth]);
                                    }

                                } // for x

                                pos += sizex;
                                y++;
                            } // while y
                        } // for z
                    }
                    break;

                    // Double rows use bufferdouble and start from -Double.MAX_VALUE.
                    case (FastMorphology.TYPE_DOUBLE): { // double
                        double[] doublebufferin = (double[]) sigin;
                        double[] doublebufferout = (double[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            y = miny;
                            pos = z * layer + y * sizex;
                            while (y < maxy) {
                                DT = -Double.MAX_VALUE;
                                DG = -Double.MAX_VALUE;
                                nbprop = 0;
                                x = 0;
                                for (; x < sizex; x++) {
                                    DT_pre = DT;
                                    DG_pre = DG;
                                    drowval = doublebufferin[(pos + x)];
                                    /*
                                     * make top   ntop   = 1 + x
                                     * make gap   ngap   = 1 + x (absolu)
                                     * make prop  nprop  = x - widgap  (absolu!)
                                     * make right nright = x - widgap  (absolu!)
                                     * left        nleft  = x - widgap - width  (necessarily positive)
                                     */
                                    if (x > sizexsewidth1) {
                                        if (DT_pre < drowval) DT = drowval;
                                        else DT = DT_pre;
                                    } else DT = -Double.MAX_VALUE;
                                    if ((DG_pre > drowval) && (nbprop < sewidth)) {
                                        DG = DG_pre;
                                        nbprop++;
                                    } else {
                                        if ((x > sizexsewidth1) && (nbprop >= sewidth)) DG = DT;
                                        else DG = drowval;
                                        DT = -Double.MAX_VALUE;
                                        nbprop = 0;
                                    }
                                    if (x - sewidth < 0) {
                                        bufferdouble[sizex1 - x] = DG;
                                    } else {
                                        bufferdouble[sizex1 - x] = Math.max(DG, doublebufferin[(pos + x - sewidth)]);
                                    }
                                } // for x
                                DT = -Double.MAX_VALUE;
                                DG = -Double.MAX_VALUE;
                                nbprop = 0;
                                drowval = drowval_pre = -Double.MAX_VALUE;
                                x = 0;
                                for (; x < sizex; x++) {
                                    DT_pre = DT;
                                    DG_pre = DG;
                                    drowval_pre = drowval;
                                    drowval = bufferdouble[x]; // Load value to be dilated  Lecture de la valeur à dilater
                                    if (x == 0) DT = drowval;
                                    else {
                                        if ((drowval > drowval_pre) && (DT < drowval)) DT = drowval;
                                        else DT = DT_pre;
                                    }
                                    if ((DG_pre > drowval) && (nbprop < sewidth)) {
                                        DG = DG_pre;
                                        nbprop++;
                                    } else {
                                        if (nbprop >= sewidth) DG = DT;
                                        else DG = drowval;
                                        DT = -Double.MAX_VALUE;
                                        nbprop = 0;
                                    }
                                    if (x < sewidth) {
                                        doublebufferout[((pos + sizex1 - x))] = DG;
                                    } else {
                                        doublebufferout[((pos + sizex1 - x))] = Math.max(DG, bufferdouble[x - sewidth]);
                                    }
                                } // for x
                                pos += sizex;
                                y++;
                            } // while y
                        } // for z
                    }
                    break;
                    // Reached only for a Type outside short, int, float and double; setConditions
                    // has already thrown for such types before the wake-up.
                    default:
                        throw new IllegalArgumentException("Type not supported (yet).");
                } // end switch
            } // end while true
        } // end run()

    } // class DilateInterXfmThread

    /*----------------------------------------------------------
    * THREAD de dilation à plat, INTERLACE, par autovectorisation
    * ---------------------------------------------------------*/

    private class DilateInterXavThread extends Thread {

        /**
         * This worker keeps no scratch memory, so setConditions only stores the band.
         */
        private int miny, maxy; // Limiteurs 
        public final Object lock = new Object();
        private boolean Kill = false;

        public DilateInterXavThread() {
        }

        /**
         * Sets the flag and wakes the parked thread so that run returns.
         */
        public synchronized void Kill() {
            this.Kill = true;
            synchronized (this.lock) {
                this.lock.notify();
            }
        }

        public void setConditions(int miny, int maxy) {
            this.miny = miny;
            this.maxy = maxy;
        }

        /**
         * Same park-and-wake cycle. Each interleaved row is processed for all channels at once
         * with shifted maxima.
         */
        public void run() {

            while (true) {

                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) return;

                // extract useful data from object fields

                int type = Type;
                int sizex = SizeX;
                int sizez = SizeZ;
                int layer = Layer;
                int channel = Channel;
                // A row holds sizex pixels of channel samples each, so all channels of the row
                // form one run of sizexchannel entries.
                final int sizexchannel = sizex * channel;

                int y, s, z, pos;

                switch (type) {

                    case (FastMorphology.TYPE_BYTE): { // byte
                        byte[] bytebufferin = (byte[]) sigin;
                        byte[] bytebufferout = (byte[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            y = miny;
                            // Start of row y in slice z: the pixel index times channel, with no
                            // channel offset, because every channel is handled in the same calls.
                            pos = (z * layer + y * sizex) * channel;
                            while (y < maxy) {
                                // The copy fills the whole interleaved row, giving every channel
                                // its offset-0 term.
                                System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizexchannel);

                                // Shifting by s*channel pairs each sample with the sample of the
                                // same channel s pixels to the right, so one call per offset
                                // dilates every channel at once. Example: channel 3 and s 2 pair
                                // entry 0 with entry 6 and entry 1 with entry 7, over sizexchannel
                                // - 6 entries.
                                for (s = +1; +sewidth >= s; s++) {
                                    ArrayMM.MaximumUnsigned(bytebufferin, pos + s * channel, bytebufferout, pos,
                                            bytebufferout, pos, sizexchannel - s * channel);
                                }
                                // Negative offsets pair output entry x + |s|*channel with input
                                // entry x, leaving out the first |s| pixels of every channel.
                                for (s = -1; -sewidth <= s; s--) {
                                    ArrayMM.MaximumUnsigned(bytebufferin, pos, bytebufferout, pos - s * channel,
                                            bytebufferout, pos - s * channel, sizexchannel + s * channel);
                                }
                                y++;
                                pos += sizexchannel;
                            }
                        }
                        bytebufferout = null;
                        bytebufferin = null;
                    }
                    break;

                    // Interleaved shorts use the Unsigned variant, as in the planar
                    // shifted-maximum worker.
                    case (FastMorphology.TYPE_SHORT): { // short
                        short[] shortbufferin = (short[]) sigin;
                        short[] shortbufferout = (short[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            y = miny;
                            pos = (z * layer + y * sizex) * channel;
                            while (y < maxy) {
                                System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizexchannel);

                                for (s = +1; +sewidth >= s; s++) {
                                    ArrayMM.MaximumUnsigned(shortbufferin, pos + s * channel, shortbufferout, pos,
                                            shortbufferout, pos, sizexchannel - s * channel);
                                }
                                for (s = -1; -sewidth <= s; s--) {
                                    ArrayMM.MaximumUnsigned(shortbufferin, pos, shortbufferout, pos - s * channel,
                                            shortbufferout, pos - s * channel, sizexchannel + s * channel);
                                }
                                y++;
                                pos += sizexchannel;
                            }
                        }
                        shortbufferout = null;
                        shortbufferin = null;
                    }
                    break;

                    // Interleaved ints use the signed ArrayMM.Maximum with the same offsets and
                    // lengths.
                    case (FastMorphology.TYPE_INT): { // int
                        int[] intbufferin = (int[]) sigin;
                        int[] intbufferout = (int[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            y = miny;
                            pos = (z * layer + y * sizex) * channel;
                            while (y < maxy) {
                                System.arraycopy(intbufferin, pos, intbufferout, pos, sizexchannel);
                                for (s = +1; +sewidth >= s; s++) {
                                    ArrayMM.Maximum(intbufferin, pos + s * channel, intbufferout, pos,
                                            intbufferout, pos, sizexchannel - s * channel);
                                }
                                for (s = -1; -sewidth <= s; s--) {
                                    ArrayMM.Maximum(intbufferin, pos, intbufferout, pos - s * channel,
                                            intbufferout, pos - s * channel, sizexchannel + s * channel);
                                }
                                y++;
                                pos += sizexchannel;
                            }
                        }
                        intbufferout = null;
                        intbufferin = null;
                    }
                    break;

                    // Same scheme for interleaved float rows.
                    case (FastMorphology.TYPE_FLOAT): { // float
                        float[] floatbufferin = (float[]) sigin;
                        float[] floatbufferout = (float[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            y = miny;
                            pos = (z * layer + y * sizex) * channel;
                            while (y < maxy) {
                                System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizexchannel);

                                for (s = +1; +sewidth >= s; s++) {
                                    ArrayMM.Maximum(floatbufferin, pos + s * channel, floatbufferout, pos,
                                            floatbufferout, pos, sizexchannel - s * channel);
                                }
                                for (s = -1; -sewidth <= s; s--) {
                                    ArrayMM.Maximum(floatbufferin, pos, floatbufferout, pos - s * channel,
                                            floatbufferout, pos - s * channel, sizexchannel + s * channel);
                                }
                                y++;
                                pos += sizexchannel;
                            }
                        }
                        floatbufferout = null;
                        floatbufferin = null;
                    }
                    break;

                    // Same scheme for interleaved double rows.
                    case (FastMorphology.TYPE_DOUBLE): { // double
                        double[] doublebufferin = (double[]) sigin;
                        double[] doublebufferout = (double[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            y = miny;
                            pos = (z * layer + y * sizex) * channel;
                            while (y < maxy) {
                                System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizexchannel);

                                for (s = +1; +sewidth >= s; s++) {
                                    ArrayMM.Maximum(doublebufferin, pos + s * channel, doublebufferout, pos,
                                            doublebufferout, pos, sizexchannel - s * channel);
                                }
                                for (s = -1; -sewidth <= s; s--) {
                                    ArrayMM.Maximum(doublebufferin, pos, doublebufferout, pos - s * channel,
                                            doublebufferout, pos - s * channel, sizexchannel + s * channel);
                                }
                                y++;
                                pos += sizexchannel;
                            }
                        }
                        doublebufferout = null;
                        doublebufferin = null;
                    }
                    break;

                    default:
                        // Reached only for a Type outside the five handled above.
                        throw new IllegalArgumentException("Type not supported (yet).");
                } // end switch
            } // end while true
        } // end run()

    } // class DilateInterXavThread

}
