/*
 * Erodes 1-D, 2-D or 3-D images along Y: each sample is replaced by the minimum of the samples up
 * to sewidth rows above and below it in the same column, with the window clipped at the top and
 * bottom of the image. Filter takes one array per channel, and FilterInterlaced takes one array
 * with the channels interleaved per pixel. Each picks one of three worker-thread methods by
 * element type, sewidth and image height, and keeps a pool of nbCPU threads for that method. The
 * caller publishes arrays and sizes in shared fields, waits until every worker has parked, hands
 * each worker a column or row range and wakes it, then waits until all have parked again. At most
 * one pool is referenced at a time, because building any pool first runs Kill on all of them.
 */
package morphology.fastMorphology;

import arrays.ArrayMM;

import java.util.Arrays;

/**
 * Erosion along the Y axis by a segment structuring element of half-width sewidth.
 */
public class ErodeSegmentY implements FastMorphology {

    /**
     * Pool for the running-histogram method on byte data stored as one array per channel; each
     * worker handles a range of columns across every slice and channel.
     */
    private ErodeYhistThread[] threadshist = null;
    /**
     * Pool for the two-pass propagation method on short, int, float and double data stored as one
     * array per channel; each worker handles a range of columns and keeps its own scratch column.
     */
    private ErodeYfmThread[] threadsfm = null;
    /**
     * Pool for the direct row-minimum method on planar data of any of the five types; unlike the
     * two pools above, each worker handles a range of rows.
     */
    private ErodeYavThread[] threadsav = null;  
    /**
     * Interlaced counterparts of the three pools above; they read sigin and sigout instead of
     * sigsin and sigsout, and index every channel inside one array.
     */
    private ErodeInterYhistThread[] threadsinterhist = null;
    private ErodeInterYfmThread[] threadsinterfm = null;
    private ErodeInterYavThread[] threadsinterav = null;
    /**
     * Count of workers parked and waiting for work. Each worker adds one through addFreeThread
     * just before it waits on its lock. The dispatching thread waits for the count to reach nbCPU,
     * resets it to zero, wakes the workers and then waits for it to reach nbCPU again as the
     * finished workers park.
     */
    private int nbFreeThreads = 0;
    /**
     * Method chosen by the most recent Start call; the dispatch switch in Filter and
     * FilterInterlaced reads it to decide which pool to wake and how to split the work.
     */
    private Algorithm algo = Algorithm.Histogram;
    /**
     * Interlaced input and output arrays. FilterInterlaced writes them before it wakes its
     * workers, and the interlaced workers read them on each wake-up.
     */
    private Object sigin, sigout;
    /**
     * Per-channel input and output arrays for Filter; index c of each holds channel c, and the
     * planar workers loop c from 0 to Channel-1 over both.
     */
    private Object[] sigsin, sigsout;
    /**
     * Geometry and element type shared with the workers, which copy them into locals on every
     * wake-up. Layer is SizeX*SizeY, the element count of one z slice of one channel; in the
     * interlaced layout every stride is further multiplied by Channel.
     */
    private int Channel, SizeX, SizeY, SizeZ, Layer, Type, sewidth;

    /**
     * Drops the signal references and stops every pool. A worker's Kill raises its flag and
     * notifies its lock, so the worker leaves its wait, sees the flag and returns from run. Each
     * pool array is then set to null, which makes the next Start call build a fresh pool. The
     * method is synchronized on this object, the same monitor that addFreeThread uses.
     */
    @Override
    public synchronized void Kill() {
        sigout = null;
        sigin = null;
        sigsout=null;
        sigsin=null;
        if (threadshist != null) {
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

    /**
     * Erodes one interlaced array, where channel c of pixel (x,y,z) sits at
     * ((z*sizey+y)*sizex+x)*channel+c. The call returns once the free count is back at nbCPU, that
     * is after each woken worker has finished its share and parked. nbCPU sets both the pool size
     * and the number of slices the image is cut into.
     */
    @Override
    public void FilterInterlaced(Object source, int sizex, int sizey, int sizez, int channel, int type, int sewidth, Object result, int nbCPU) {
        // sewidth is a half-width: the window covers 2*sewidth+1 rows, so 1 is the smallest value
        // accepted and gives a three-row window.
        if (sewidth < 1) {
            throw new IllegalArgumentException("The structuring element order must be positive.");
        }
        this.sewidth = sewidth;
        // Index of the last worker, which receives whatever is left over when the image is divided
        // by nbCPU.
        int nbCPUm1=nbCPU-1;
        switch (type) {
            case FastMorphology.TYPE_DOUBLE:
            case FastMorphology.TYPE_FLOAT:
            case FastMorphology.TYPE_SHORT:
            case FastMorphology.TYPE_INT:
            	// For non-byte types the direct row-minimum method is chosen when sewidth is at
            	// most 4, since its work per row grows with up to 2*sewidth row minimums. It is
            	// also chosen for multichannel data, because the interlaced propagation worker
            	// rejects any channel count other than 1. In all other cases the propagation
            	// method is used.
            	if(sewidth<=4 || 1!=channel)
            		StartInterlacedAV(nbCPU);
            	else
            		StartInterlacedFM(nbCPU);
                break;
            case FastMorphology.TYPE_BYTE:
            	// Byte data uses the histogram method only when sewidth is above 3 and the image
            	// has at least 2*sewidth rows. The histogram worker fills its first 2*sewidth rows
            	// before it starts removing rows, so shorter images go to the row-minimum method.
            	// Example: sewidth 5 with sizey 8 picks the row-minimum method.
            	if(sewidth<=3 || sizey<2*sewidth)
            		StartInterlacedAV(nbCPU);
            	else
            		StartInterlacedHist(nbCPU);
                break;
            default:
                throw new IllegalArgumentException("Object type unknown.");
        }
        // The shared fields are written before any worker is woken. The propagation workers'
        // setConditions also reads Type, SizeY and Channel from these fields, so these assignments
        // have to stay ahead of the dispatch switch.
        sigin = source;
        sigout = result;
        SizeX = sizex;
        SizeY = sizey;
        SizeZ = sizez;
        Layer = sizex * sizey;
        Channel = channel;
        Type = type;
        // wait until every worker is parked on its lock
        synchronized (this) {
            // A freshly built pool may still be starting its threads, so this loop waits for them.
            // A reused pool already counts nbCPU from the previous call's final wait, so the loop
            // passes at once.
            while (nbFreeThreads != nbCPU) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // An interrupt is printed and otherwise ignored; the loop re-checks the count
                    // and goes back to waiting.
                    e.printStackTrace();
                }
            }
        }
        // The count is reset before any worker is woken, so the final wait counts only workers
        // returning from this round.
        nbFreeThreads = 0;
        switch (algo) {
            case Histogram:
            	// Histogram workers split the image by column. With sizex 10 and nbCPU 3, step is
            	// 3 and the ranges are [0,3), [3,6) and [6,10), the last worker absorbing the
            	// remainder. If sizex is below nbCPU, step is 0: the first workers get empty
            	// ranges and park again at once, and the last worker takes every column.
            	int step=sizex/nbCPU;
            	for(int i=0;i<nbCPUm1;i++)
            	{
            		threadsinterhist[i].setConditions(i*step,(i+1)*step);
            	      // notify is called while holding the worker's own lock, as Object.notify
            	      // requires. The worker parked in lock.wait wakes, reads its range and the
            	      // shared fields, and processes its columns.
            	      synchronized (threadsinterhist[i].lock) {
                          threadsinterhist[i].lock.notify();
            	      }
            	}
            	threadsinterhist[nbCPUm1].setConditions(nbCPUm1*step,sizex);
      	      synchronized (threadsinterhist[nbCPUm1].lock) {
                  threadsinterhist[nbCPUm1].lock.notify();
              }
                break;
            case FastMorphM:
            	// The propagation method also splits by column, since the two passes over one
            	// column read and write only that column.
            	step=sizex/nbCPU;
            	for(int i=0;i<nbCPU-1;i++)
            	{
            		threadsinterfm[i].setConditions(i*step,(i+1)*step);
            	      synchronized (threadsinterfm[i].lock) {
                          threadsinterfm[i].lock.notify();
            	      }
            	}
            	threadsinterfm[nbCPUm1].setConditions(nbCPUm1*step,sizex);
      	      synchronized (threadsinterfm[nbCPUm1].lock) {
                  threadsinterfm[nbCPUm1].lock.notify();
              }
                break;
            case AutoVectorization:
            	// The row-minimum method splits by row instead. With sizey 10 and nbCPU 4, step is
            	// 2 and the ranges are [0,2), [2,4), [4,6) and [6,10). Each worker reads
            	// neighbouring input rows but writes only output rows inside its own range.
            	step=sizey/nbCPU;
            	for(int i=0;i<nbCPUm1;i++)
            	{
            		threadsinterav[i].setConditions(i*step,(i+1)*step);
            	      synchronized (threadsinterav[i].lock) {
                          threadsinterav[i].lock.notify();
            	      }
            	}
            	threadsinterav[nbCPUm1].setConditions(nbCPUm1*step,sizey);
      	      synchronized (threadsinterav[nbCPUm1].lock) {
                  threadsinterav[nbCPUm1].lock.notify();
              }
                break;
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        }
        // wait until every worker has finished its share
        synchronized (this) {
            // Once this loop ends, every worker that was woken has parked again, so none of them
            // is still reading source or writing result when the call returns.
            while (nbFreeThreads != nbCPU) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Selects the interlaced histogram method and builds its pool unless a pool of exactly nbCPU
     * threads already exists. Building first calls Kill, which stops and drops every pool, then
     * zeroes the free count. The count then rises to nbCPU as each new thread reaches its first
     * wait, which the dispatcher waits for.
     */
    private void StartInterlacedHist(int nbCPU) {
        algo = Algorithm.Histogram;
        if (threadsinterhist == null || threadsinterhist.length != nbCPU) {
            Kill();
            nbFreeThreads = 0;
            threadsinterhist = new ErodeInterYhistThread[nbCPU];
            for (int i = 0; i < nbCPU; i++) {
                threadsinterhist[i] = new ErodeInterYhistThread();
                threadsinterhist[i].start();
            }
        }
    }

    /**
     * Same reuse-or-rebuild rule for the interlaced propagation pool. A reused pool keeps its
     * threads and, through setConditions, any scratch buffer that still fits.
     */
    private void StartInterlacedFM(int nbCPU) {
        algo = Algorithm.FastMorphM;
        if (threadsinterfm == null || threadsinterfm.length != nbCPU) {
            Kill();
            nbFreeThreads = 0;
            threadsinterfm = new ErodeInterYfmThread[nbCPU];
            for (int i = 0; i < nbCPU; i++) {
                threadsinterfm[i] = new ErodeInterYfmThread();
                threadsinterfm[i].start();
            }
        }
    }
    
    /**
     * Same rule for the interlaced row-minimum pool. Changing method between calls always
     * rebuilds, because the pool of the newly chosen method was set to null by the Kill that ran
     * when the current pool was built.
     */
    private void StartInterlacedAV(int nbCPU) {
        algo = Algorithm.AutoVectorization;
        if (threadsinterav == null || threadsinterav.length != nbCPU) {
            Kill();
            nbFreeThreads = 0;
            threadsinterav = new ErodeInterYavThread[nbCPU];
            for (int i = 0; i < nbCPU; i++) {
                threadsinterav[i] = new ErodeInterYavThread();
                threadsinterav[i].start();
            }
        }
    }


    /**
     * Erodes planar data: sources[c] and results[c] hold channel c, with sample (x,y,z) at
     * z*sizex*sizey + y*sizex + x. The channel count is sources.length, and the workers index
     * results with the same channel numbers, so results needs at least that many arrays. Like
     * FilterInterlaced, it returns once the free count is back at nbCPU.
     */
    @Override
    public void Filter(Object[] sources, int sizex, int sizey, int sizez, int type, int sewidth, Object[] results, int nbCPU) {
        if (sewidth < 1) {
            throw new IllegalArgumentException("The structuring element order must be positive.");
        }
        this.sewidth = sewidth;
        int nbCPUm1=nbCPU-1;
        switch (type) {
            case FastMorphology.TYPE_DOUBLE:
            case FastMorphology.TYPE_FLOAT:
            case FastMorphology.TYPE_SHORT:
            case FastMorphology.TYPE_INT:
            	// Unlike the interlaced case, the threshold here is sewidth 3 and there is no
            	// channel condition, because the planar propagation workers loop over every
            	// channel themselves.
            	if(sewidth<=3)
            		StartAV(nbCPU);
            	else
            		StartFM(nbCPU);
                break;
            case FastMorphology.TYPE_BYTE:
            	if(sewidth<=3 || sizey<2*sewidth)
            		StartAV(nbCPU);
            	else
            		StartHist(nbCPU);
                break;
            default:
                throw new IllegalArgumentException("Object type unknown.");
        }
        sigsin = sources;
        sigsout = results;
        SizeX = sizex;
        SizeY = sizey;
        SizeZ = sizez;
        Layer = sizex * sizey;
        // Every worker loops over all channels, so the work is split across space rather than
        // across channels.
        Channel = sources.length;
        Type = type;
        // Same two-phase handshake as in FilterInterlaced: wait until every worker is parked, hand
        // out the ranges, then wait until all have parked again.
        synchronized (this) {
            while (nbFreeThreads != nbCPU) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        nbFreeThreads = 0;
        switch (algo) {
            case Histogram:
            	// Column split for the planar histogram pool. For example, sizex 7 with nbCPU 2
            	// gives step 3 and the ranges [0,3) and [3,7).
            	int step=sizex/nbCPU;
            	for(int i=0;i<nbCPUm1;i++)
            	{
            		threadshist[i].setConditions(i*step,(i+1)*step);
            	      synchronized (threadshist[i].lock) {
                          threadshist[i].lock.notify();
            	      }
            	}
            	threadshist[nbCPUm1].setConditions(nbCPUm1*step,sizex);
      	      synchronized (threadshist[nbCPUm1].lock) {
                  threadshist[nbCPUm1].lock.notify();
              }
                break;
            case FastMorphM:
            	step=sizex/nbCPU;
            	for(int i=0;i<nbCPUm1;i++)
            	{
            		threadsfm[i].setConditions(i*step,(i+1)*step);
            	      synchronized (threadsfm[i].lock) {
                          threadsfm[i].lock.notify();
            	      }
            	}
            	threadsfm[nbCPUm1].setConditions(nbCPUm1*step,sizex);
      	      synchronized (threadsfm[nbCPUm1].lock) {
                  threadsfm[nbCPUm1].lock.notify();
              }
                break;
            case AutoVectorization:
            	// The planar row-minimum workers receive row ranges; the last one covers rows
            	// nbCPUm1*step up to sizey.
            	step=sizey/nbCPU;
            	for(int i=0;i<nbCPUm1;i++)
            	{
            		threadsav[i].setConditions(i*step,(i+1)*step);
            	      synchronized (threadsav[i].lock) {
                          threadsav[i].lock.notify();
            	      }
            	}
            	threadsav[nbCPUm1].setConditions(nbCPUm1*step,sizey);
      	      synchronized (threadsav[nbCPUm1].lock) {
                  threadsav[nbCPUm1].lock.notify();
              }
                break;
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        }
        synchronized (this) {
            while (nbFreeThreads != nbCPU) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Planar counterparts of the three interlaced Start methods, following the same
     * reuse-or-rebuild rule and leaving the same single pool referenced.
     */
    private void StartHist(int nbCPU) {
        algo = Algorithm.Histogram;
        if (threadshist == null || threadshist.length != nbCPU) {
            Kill();
            nbFreeThreads = 0;
            threadshist = new ErodeYhistThread[nbCPU];
            for (int i = 0; i < nbCPU; i++) {
                threadshist[i] = new ErodeYhistThread();
                threadshist[i].start();
            }
        }
    }

    private void StartFM(int nbCPU) {
        algo = Algorithm.FastMorphM;
        if (threadsfm == null || threadsfm.length != nbCPU) {
            Kill();
            nbFreeThreads = 0;
            threadsfm = new ErodeYfmThread[nbCPU];
            for (int i = 0; i < nbCPU; i++) {
                threadsfm[i] = new ErodeYfmThread();
                threadsfm[i].start();
            }
        }
    }
    
    private void StartAV(int nbCPU) {
        algo = Algorithm.AutoVectorization;
        if (threadsav == null || threadsav.length != nbCPU) {
            Kill();
            nbFreeThreads = 0;
            threadsav = new ErodeYavThread[nbCPU];
            for (int i = 0; i < nbCPU; i++) {
                threadsav[i] = new ErodeYavThread();
                threadsav[i].start();
            }
        }
    }


    /**
     * Called by each worker while it holds its own lock, immediately before lock.wait. The notify
     * wakes a thread waiting on this object in Filter or FilterInterlaced. Those waiting loops
     * re-check the count, so a wake-up before the count reaches nbCPU only sends the thread back
     * to wait.
     */
    protected synchronized void addFreeThread() {
        nbFreeThreads++;
        notify();
    }

    /**
     * Byte-only worker that erodes each column using a 256-bin histogram of the values currently
     * in the window. The minimum is updated incrementally instead of being rescanned: a value
     * entering the window can only lower it, and a value leaving can only push it up to the next
     * non-empty bin. It processes columns minx to maxx-1 of every z slice of every channel.
     */
    private class ErodeYhistThread extends Thread {

        private int minx, maxx;
        /**
         * Hist[v] counts the window samples whose unsigned value is v. Each column finishes by
         * taking its remaining samples back out, so one clear per wake-up is enough.
         */
        private int[] Hist = new int[256];
        /**
         * Monitor this worker parks on. The dispatcher notifies it to start a range, and Kill
         * notifies it to exit.
         */
        public final Object lock = new Object();
        private boolean Kill = false;

        public ErodeYhistThread() {
            super();
        }

        /**
         * Raises the exit flag and wakes the thread from lock.wait. run checks the flag right
         * after waking and returns, which ends the thread.
         */
        public synchronized void Kill() {
            Hist = null;
            this.Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Stores the half-open column range [minx, maxx). The dispatcher calls this before
         * notifying the lock, so the range is set when run wakes.
         */
        public void setConditions(int minx, int maxx) {
            this.minx = minx;
            this.maxx = maxx;
        }

        @Override
        public void run() {
            byte[] bytebufferin, bytebufferout;
            int type;
            int sizex;
            int sizey;
            int sizez;
            int layer;
            int channel;
            int sewidthwidth;
            while (true) {
                synchronized (lock) {
                    try {
                        // The increment happens inside the synchronized block and the lock is
                        // released only by entering wait. The dispatcher notifies under the same
                        // lock, so it can only do so after this thread is already waiting, and the
                        // wake-up cannot be missed.
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                type = Type;
                sizex = SizeX;
                sizey = SizeY;
                sizez = SizeZ;
                layer = Layer;
                channel=Channel;
                // Array distance between a sample and the sample sewidth rows below it in the same
                // column.
                sewidthwidth = sewidth * sizex;
                Arrays.fill(Hist, 0);
                switch (type) {
	                case FastMorphology.TYPE_BYTE:
	                	for (int c = 0; c < channel; c++) {
	                		bytebufferin = (byte[]) sigsin[c];
	                		bytebufferout = (byte[]) sigsout[c];
		                    for (int z = 0; z < sizez; z++) {
		                        int x = minx;
		                        // pos is the top sample of column x in slice z. Stepping by sizex
		                        // walks down the column, and pos+layer is one past its bottom.
		                        int pos = z * layer + x;
		                        while (x < maxx) {
		                            // running histogram of the column window, with its minimum
		                            int mini = 255;
		                            // First phase: load rows 0 to sewidth-1 into the histogram
		                            // without writing any output. mini starts at 255, the largest
		                            // unsigned byte, so any sample can lower it.
		                            int end = pos + sewidthwidth;
		                            for (int y = pos; y < end; y += sizex) {
		                                int aux = bytebufferin[y] & 0xFF;
		                                Hist[aux]++;
		                                if (aux < mini) {
		                                    mini = aux;
		                                }
		                            }
		                            // Second phase, covering rows 0 to sewidth-1. At row y it adds
		                            // row y+sewidth, so the output for row y is the minimum of
		                            // rows 0 to y+sewidth, the window clipped at the top. Nothing
		                            // is removed yet, because none of these windows has moved past
		                            // row 0.
		                            for (int y = pos; y < end; y += sizex) {
		                                int aux = bytebufferin[y + sewidthwidth] & 0xFF;
		                                Hist[aux]++;
		                                if (aux < mini) {
		                                    mini = aux;
		                                }
		                                bytebufferout[y] = (byte) mini;
		                            }
		                            int start = pos + sewidthwidth;
		                            // Third phase, covering rows sewidth to sizey-sewidth-1, where
		                            // the full window [y-sewidth, y+sewidth] lies inside the
		                            // column. Each step adds the entering row, writes the output,
		                            // then removes row y-sewidth, which is not in row y+1's
		                            // window. Example with sewidth 2 and sizey 6: rows 2 and 3 add
		                            // rows 4 and 5 and remove rows 0 and 1.
		                            end = pos + (sizey - sewidth) * sizex;
		                            for (int y = start; y < end; y += sizex) {
		                                int aux = bytebufferin[y + sewidthwidth] & 0xFF;
		                                Hist[aux]++;
		                                if (aux < mini) {
		                                    mini = aux;
		                                }
		                                bytebufferout[y] = (byte) mini;
		                                Hist[bytebufferin[y - sewidthwidth] & 0xFF]--;
		                                // A removal can empty mini's bin. Scanning upward stops at
		                                // the next occupied bin, and one exists because after the
		                                // removal the window still holds at least sewidth samples.
		                                while (Hist[mini] == 0) {
		                                    mini++;
		                                }
		                            }
		                            start = end;
		                            // Fourth phase: the last sewidth rows have no row below left
		                            // to add, so each writes the current minimum and removes row
		                            // y-sewidth. In the sizey 6, sewidth 2 example, row 4 reads
		                            // rows 2 to 5 and row 5 reads rows 3 to 5.
		                            end = pos + layer;
		                            for (int y = start; y < end; y += sizex) {
		                                bytebufferout[y] = (byte) mini;
		                                Hist[bytebufferin[y - sewidthwidth] & 0xFF]--;
		                                while (Hist[mini] == 0) {
		                                    mini++;
		                                }
		                            }
		                            // empty the histogram for the next column
		                            for (int y = start; y < end; y += sizex) {
		                                // These are rows sizey-sewidth to sizey-1, the only rows
		                                // still counted after the fourth phase, so Hist returns to
		                                // all zeros.
		                                Hist[bytebufferin[y] & 0xFF]--;
		                            }
		                            // Move to the next column; pos and x advance together.
		                            pos++;
		                            x++;
		                        }
		                    }
		                    bytebufferout=null;
		                    bytebufferin=null;
	                	}
	                    break;
	                default:
	                    throw new IllegalArgumentException("Type not supported (yet).");
                }
            }
        }
    }

    /**
     * Worker for short, int, float and double data that erodes each column in minx to maxx-1 with
     * two linear passes. The forward pass walks the column top to bottom and stores its values in
     * a per-thread scratch array in reverse order. The backward pass walks that array, which is
     * the column from bottom to top, and writes the output back in the original order. Per sample,
     * each pass does a fixed amount of work whatever sewidth is.
     */
    private class ErodeYfmThread extends Thread {

        private int minx, maxx;
        /**
         * One scratch column of SizeY values: the int array serves both short and int data, and
         * the float and double arrays serve their own types. setConditions keeps only the array
         * that matches the current Type.
         */
        private int[] buffer = null;
        private float[] bufferfloat = null;
        private double[] bufferdouble = null;
        public final Object lock = new Object();
        private boolean Kill = false;

        public ErodeYfmThread() {
            super();
        }

        public synchronized void Kill() {
            buffer = null;
            bufferfloat = null;
            bufferdouble = null;
            this.Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Besides storing the column range, this allocates the scratch array for the current Type
         * and SizeY, so it depends on the dispatcher having set Type and SizeY first. An array of
         * the right length is kept across calls, and arrays for other types are dropped. An
         * unsupported Type throws here, on the dispatching thread.
         */
        public void setConditions(int minx, int maxx) {
            this.minx = minx;
            this.maxx = maxx;
            switch (Type) {
                case FastMorphology.TYPE_DOUBLE:
                    buffer = null;
                    bufferfloat = null;
                    if (bufferdouble == null || (bufferdouble.length != SizeY)) {
                        bufferdouble = null;
                        bufferdouble = new double[SizeY];
                    }
                    break;
                case FastMorphology.TYPE_FLOAT:
                    buffer = null;
                    bufferdouble = null;
                    if (bufferfloat == null || (bufferfloat.length != SizeY)) {
                        bufferfloat = null;
                        bufferfloat = new float[SizeY];
                    }
                    break;
                case FastMorphology.TYPE_SHORT:
                case FastMorphology.TYPE_INT:
                    bufferdouble = null;
                    bufferfloat = null;
                    if (buffer == null || (buffer.length != SizeY)) {
                        buffer = null;
                        buffer = new int[SizeY];
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Type not supported (yet).");
            }
        }

        @Override
        public void run() {
            short[] shortbufferin, shortbufferout;
            int[] intbufferin, intbufferout;
            float[] floatbufferin, floatbufferout;
            double[] doublebufferin, doublebufferout;
            int type, rowval, rowval_pre;
            float frowval, frowval_pre;
            double drowval, drowval_pre;
            int sizex;
            int sizey;
            int sizez;
            int layer;
            int channel;
            // T, G and nbprop drive the propagation for short and int data; the copies prefixed F
            // and D play the same roles for float and double.
            int T, G, nbprop, T_pre, G_pre,  pos, y, x, z, c;
            float FT, FG, FT_pre, FG_pre;
            double DT, DG, DT_pre, DG_pre;
            int hs1;
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                type = Type;
                sizex = SizeX;
                sizey = SizeY;
                sizez = SizeZ;
                layer = Layer;
                channel=Channel;
                // hs1 is the last row above the bottom sewidth rows, so y > hs1 marks those final
                // rows, where T accumulates a minimum. Example: sizey 10 and sewidth 3 give hs1 6,
                // which selects rows 7, 8 and 9.
                hs1=sizey - sewidth-1;
                // two passes per column: forward into a reversed buffer, then backward into the output
                switch (type) {
                    case FastMorphology.TYPE_SHORT:
                        for (c = 0; c < channel; c++) {
                            shortbufferin = (short[]) sigsin[c];
                            shortbufferout = (short[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                x = minx;
                                pos = x + (z * layer);
                                while (x < maxx) {
                                    // 65535 is the largest unsigned short. It is the neutral
                                    // starting value, because samples are read with & 0xffff and
                                    // so range from 0 to 65535.
                                    T = 65535;
                                    G = 65535;
                                    nbprop = 0;
                                    // Forward pass. While the current sample is larger, G carries
                                    // an earlier smaller value down the column for at most sewidth
                                    // steps, counted by nbprop. Otherwise G restarts at the
                                    // current sample or, in the bottom sewidth rows after a full
                                    // run, at T. Each stored value is then min(G, the sample
                                    // sewidth rows above).
                                    for (y = 0; y < sizey; y++) {
                                        T_pre = T;
                                        G_pre = G;
                                        rowval = (shortbufferin[pos + y * sizex] & 0xffff);
                                        if (y > hs1) {
                                            if (T_pre > rowval) {
                                                T = rowval;
                                            } else {
                                                T = T_pre;
                                            }
                                        } else {
                                            T = 65535;
                                        }
                                        if ((G_pre < rowval) && (nbprop < sewidth)) {
                                            G = G_pre;
                                            nbprop++;
                                        }else {
                                            if ((y > hs1) && (nbprop >= sewidth)) {
                                                G = T;
                                            } else {
                                                G = rowval;
                                            }
                                            T = 65535;
                                            nbprop = 0;
                                        }
                                        if (y - sewidth < 0) {
                                            // The scratch array is filled back to front: row y
                                            // goes to index sizey-y-1, so reading the array
                                            // forward in the next pass visits the column from the
                                            // bottom up.
                                            buffer[sizey - y - 1] = G;
                                        } else {
                                            buffer[sizey - y - 1] = Math.min(G,shortbufferin[pos + (y - sewidth) * sizex] & 0xffff);
                                        }
                                    }
                                    // Backward-pass state is reset. rowval starts at the maximum
                                    // so that the first reversed element is compared against a
                                    // neutral value.
                                    T = 65535;
                                    G = 65535;
                                    nbprop = 0;
                                    rowval = 65535;
                                    rowval_pre = 65535;
                                    // Worked example with sewidth 1 and the column 5,2,7,3 (hs1 is
                                    // 2). The forward pass stores 3,2,2,5, which is rows 3 down to
                                    // 0, each combined with the row above it. The backward pass
                                    // then writes rows 3,2,1,0 as 3, min(2,3)=2, min(2,2)=2 and
                                    // min(2,2)=2. The result 2,2,2,3 is each row's minimum with
                                    // its neighbours, clipped at both ends.
                                    for (y = 0; y < sizey; y++) {
                                        T_pre = T;
                                        G_pre = G;
                                        rowval_pre=rowval;
                                        rowval = buffer[y];
                                        // In this pass T follows new lows. It takes the first
                                        // element, and later any value that drops below both its
                                        // predecessor and the current T. It is reset to the
                                        // maximum whenever G restarts.
                                        if (y == 0) {
                                            T = rowval;
                                        }else if ((rowval < rowval_pre) && (T > rowval)) {
                                            T = rowval;
                                        }else {
                                            T = T_pre;
                                        }
                                        if ((G_pre < rowval) && (nbprop < sewidth)) {
                                            G = G_pre;
                                            nbprop++;
                                        }else {
                                            // After a full run of sewidth propagated steps, G
                                            // restarts from T rather than from the current value.
                                            // The first pass allows this only in the bottom rows;
                                            // this pass allows it at any row.
                                            if (nbprop >= sewidth) {
                                                G = T;
                                            } else {
                                                G = rowval;
                                            }
                                            T = 65535;
                                            nbprop = 0;
                                        }
                                        // The first sewidth reversed elements, the bottom of the
                                        // column, have no scratch entry sewidth back, so G is
                                        // written as it is. Otherwise the entry sewidth back,
                                        // which lies sewidth rows lower in the image, joins the
                                        // minimum. The cast keeps the low 16 bits, which restores
                                        // the unsigned encoding.
                                        if (y < sewidth) {
                                            shortbufferout[pos + (sizey - y - 1) * sizex] = (short) G;
                                        } else {
                                            shortbufferout[pos + (sizey - y - 1) * sizex] = (short) Math.min(G, buffer[y - sewidth]);
                                        }
                                    }
                                    x++;
                                    pos++;
                                }
                            }
                            shortbufferout=null;
                            shortbufferin=null;
                        }
                        break;
                    // Same two passes on int data, using Integer.MAX_VALUE as the neutral value.
                    // There is no masking here, so samples are compared as signed ints.
                    case FastMorphology.TYPE_INT:
                        for (c = 0; c < channel; c++) {
                            intbufferin = (int[]) sigsin[c];
                            intbufferout = (int[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                x = minx;
                                pos = x + (z * layer);                                
                                while (x < maxx) {
                                    T = Integer.MAX_VALUE;
                                    G = Integer.MAX_VALUE;
                                    nbprop = 0;
                                    for (y = 0; y < sizey; y++) {
                                        T_pre = T;
                                        G_pre = G;
                                        rowval = intbufferin[pos + y * sizex];
                                        if (y > hs1) {
                                            if (T_pre > rowval) {
                                                T = rowval;
                                            } else {
                                                T = T_pre;
                                            }
                                        } else {
                                            T = Integer.MAX_VALUE;
                                        }
                                        if ((G_pre < rowval) && (nbprop < sewidth)) {
                                            G = G_pre;
                                            nbprop++;
                                        }else {
                                            if ((y > hs1) && (nbprop >= sewidth)) {
                                                G = T;
                                            } else {
                                                G = rowval;
                                            }
                                            T = Integer.MAX_VALUE;
                                            nbprop = 0;
                                        }
                                        if (y - sewidth < 0) {
                                            buffer[sizey - y - 1] = G;
                                        } else {
                                            buffer[sizey - y - 1] = Math.min(G, intbufferin[pos + (y - sewidth) * sizex]);
                                        }
                                    }
                                    T = Integer.MAX_VALUE;
                                    G = Integer.MAX_VALUE;
                                    nbprop = 0;
                                    rowval = Integer.MAX_VALUE;
                                    rowval_pre = Integer.MAX_VALUE;
                                    for (y = 0; y < sizey; y++) {
                                        T_pre = T;
                                        G_pre = G;
                                        rowval_pre=rowval;
                                        rowval = buffer[y];
                                        if (y == 0) {
                                            T = rowval;
                                        }else if ((rowval < rowval_pre) && (T > rowval)) {
                                            T = rowval;
                                        } else {
                                            T = T_pre;
                                        }
                                        if ((G_pre < rowval) && (nbprop < sewidth)) {
                                            G = G_pre;
                                            nbprop++;
                                        } else {
                                            if (nbprop >= sewidth) {
                                                G = T;
                                            } else {
                                                G = rowval;
                                            }
                                            T= Integer.MAX_VALUE;
                                            nbprop = 0;
                                        }
                                        if (y < sewidth) {
                                            intbufferout[pos + (sizey - y - 1) * sizex] = G;
                                        } else {
                                            intbufferout[pos + (sizey - y - 1) * sizex] = Math.min(G, buffer[y - sewidth]);
                                        }
                                    }
                                    x++;
                                    pos++;
                                }
                            }
                            intbufferout=null;
                            intbufferin=null;
                        }
                        break;
                    // Float version of the same passes, with Float.MAX_VALUE as the starting value
                    // and the float scratch array.
                    case FastMorphology.TYPE_FLOAT:
                        for (c = 0; c < channel; c++) {
                            floatbufferin = (float[]) sigsin[c];
                            floatbufferout = (float[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                x = minx;
                                pos = x + (z * layer);                                
                                while (x < maxx) {
                                    FT = Float.MAX_VALUE;
                                    FG = Float.MAX_VALUE;
                                    nbprop = 0;
                                    for (y = 0; y < sizey; y++) {
                                        FT_pre = FT;
                                        FG_pre = FG;
                                        frowval = floatbufferin[pos + y * sizex];
                                        if (y > hs1) {
                                            if (FT_pre > frowval) {
                                                FT = frowval;
                                            } else {
                                                FT = FT_pre;
                                            }
                                        }else {
                                            FT = Float.MAX_VALUE;
                                        }
                                        if ((FG_pre < frowval) && (nbprop < sewidth)) {
                                            FG = FG_pre;
                                            nbprop++;
                                        } else {
                                            if ((y > hs1) && (nbprop >= sewidth)) {
                                                FG = FT;
                                            } else {
                                                FG = frowval;
                                            }
                                            FT=Float.MAX_VALUE;
                                            nbprop = 0;
                                        }
                                        if (y - sewidth < 0) {
                                            bufferfloat[sizey - y - 1] = FG;
                                        } else {
                                            // Combines the forward-pass value with the float
                                            // sample sewidth rows above, as in the short case.
                                            bufferfloat[sizey - y - 1] = Math.min(FG,floatbufferin[pos +(y - sewidth) * sizex]);
                                        }
                                    }
                                    FT = Float.MAX_VALUE;
                                    FG = Float.MAX_VALUE;
                                    nbprop = 0;
                                    frowval = Float.MAX_VALUE;
                                    frowval_pre = Float.MAX_VALUE;
                                    for (y = 0; y < sizey; y++) {                                        
                                        FT_pre = FT;
                                        FG_pre = FG;
                                        frowval_pre=frowval;
                                        frowval = bufferfloat[y];
                                        if (y == 0) {
                                            FT = frowval;
                                        }else if((frowval<frowval_pre) && (FT>frowval)){
                                            FT = frowval;
                                        } else {
                                            FT=FT_pre;
                                        }
                                        if ((FG_pre < frowval) && (nbprop < sewidth)) {
                                            FG = FG_pre;
                                            nbprop++;
                                        } else {
                                            if (nbprop >= sewidth) {
                                                FG = FT;
                                            } else {
                                                FG = frowval;
                                            }
                                            FT=Float.MAX_VALUE;
                                            nbprop = 0;
                                        }
                                        if (y < sewidth) {
                                            floatbufferout[pos + (sizey - y - 1) * sizex] = FG;
                                        } else {
                                            floatbufferout[pos + (sizey - y - 1) * sizex] = Math.min(FG, bufferfloat[y - sewidth]);
                                        }
                                    }
                                    x++;
                                    pos++;
                                }
                            }
                            floatbufferout=null;
                            floatbufferin=null;
                        }
                        break;
                    // Double version of the same passes, with Double.MAX_VALUE as the starting
                    // value and the double scratch array.
                    case FastMorphology.TYPE_DOUBLE:
                        for (c = 0; c < channel; c++) {
                            doublebufferin = (double[]) sigsin[c];
                            doublebufferout = (double[]) sigsout[c];
                            for (z = 0; z < sizez; z++) {
                                x = minx;
                                pos = x + (z * layer);                                
                                while (x < maxx) {
                                    DT = Double.MAX_VALUE;
                                    DG = Double.MAX_VALUE;
                                    nbprop = 0;
                                    for (y = 0; y < sizey; y++) {
                                        DT_pre = DT;
                                        DG_pre = DG;
                                        drowval = doublebufferin[pos + y * sizex];
                                        if (y > hs1) {
                                            if (DT_pre > drowval) {
                                                DT = drowval;
                                            } else {
                                                DT =DT_pre;
                                            }
                                        }else {
                                            DT = Double.MAX_VALUE;
                                        }
                                        if ((DG_pre < drowval) && (nbprop < sewidth)) {
                                            DG = DG_pre;
                                            nbprop++;
                                        }else {
                                            if ((y > hs1) && (nbprop >= sewidth)) {
                                                DG = DT;
                                            } else {
                                                DG = drowval;
                                            }
                                            DT = Double.MAX_VALUE;
                                            nbprop = 0;
                                        }
                                        if (y - sewidth < 0) {
                                            bufferdouble[sizey - y - 1] = DG;
                                        } else {
                                            bufferdouble[sizey - y - 1] = Math.min(DG, doublebufferin[pos + (y - sewidth) * sizex]);
                                        }
                                    }
                                    DT = Double.MAX_VALUE;
                                    DG = Double.MAX_VALUE;
                                    nbprop = 0;
                                    drowval = Double.MAX_VALUE;
                                    drowval_pre = Double.MAX_VALUE;
                                    for (y = 0; y < sizey; y++) {
                                        DT_pre = DT;
                                        DG_pre = DG;
                                        drowval_pre=drowval;
                                        drowval = bufferdouble[y];
                                        if (y == 0) {
                                            DT = drowval;
                                        }else if((drowval<drowval_pre) && (DT>drowval)) {
                                            DT = drowval;
                                        } else  {
                                            DT=DT_pre;
                                        }
                                        if ((DG_pre < drowval) && (nbprop < sewidth)) {
                                            DG = DG_pre;
                                            nbprop++;
                                        } else {
                                            if (nbprop >= sewidth) {
                                                DG = DT;
                                            } else {
                                                DG =drowval;
                                            }
                                            DT=Double.MAX_VALUE;
                                            nbprop = 0;
                                        }
                                        if (y < sewidth) {
                                            doublebufferout[pos + (sizey - y - 1) * sizex] = DG;
                                        } else {
                                            // Writes row sizey-y-1 in original order, combining G
                                            // with the reversed forward result sewidth entries
                                            // back.
                                            doublebufferout[pos + (sizey - y - 1) * sizex] = Math.min(DG, bufferdouble[y - sewidth]);
                                        }
                                    }
                                    x++;
                                    pos++;
                                }
                            }
                            doublebufferout=null;
                            doublebufferin=null;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Type not supported (yet).");
                }
            }
        }
    }
    
    /**
     * Worker that erodes rows miny to maxy-1 of every slice and channel directly. Each output row
     * starts as a copy of its input row and is then combined, element by element, with each input
     * row up to sewidth above and below. It works on whole contiguous rows and handles all five
     * element types.
     */
    private class ErodeYavThread extends Thread {

        private int miny, maxy;
        public final Object lock = new Object();
        private boolean Kill = false;

        public ErodeYavThread() {
            super();
        }

        public synchronized void Kill() {
            this.Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Half-open row range [miny, maxy), applied within every z slice.
         */
        public void setConditions(int miny, int maxy) {
            this.miny = miny;
            this.maxy = maxy;
        }

        @Override
        public void run() {
            byte[] bytebufferin, bytebufferout;
            short[] shortbufferin, shortbufferout;
            int[] intbufferin, intbufferout;
            float[] floatbufferin, floatbufferout;
            double[] doublebufferin, doublebufferout;
            int type;
            int sizex;
            int sizey;
            int sizez;
            int layer;
            int channel;
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                type = Type;
                sizex = SizeX;
                sizey = SizeY;
                sizez = SizeZ;
                layer = Layer;
                channel=Channel;
                // each output row is the element-wise minimum of the rows within sewidth above and below
                switch (type) {
                    case FastMorphology.TYPE_SHORT:
                        for (int c = 0; c < channel; c++) {
                            shortbufferin = (short[]) sigsin[c];
                            shortbufferout = (short[]) sigsout[c];
                            for (int z = 0; z < sizez; z++) {
                                int y=miny;
                                // pos is the start of row y in slice z of this channel's array.
                                int pos=z * layer +y*sizex;
                                while (y < maxy) {
                                    // Copying row y itself covers the offset-0 term of the window,
                                    // so the loops below only add neighbouring rows.
                                    System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizex);
                                    int s = -1;
                                    int p = pos - sizex;
                                    // Walk upward from row y-1 while the offset stays within
                                    // sewidth and the row index stays at or above 0, so fewer rows
                                    // are combined near the top. Example: with sewidth 2 and y
                                    // equal to 1, only row 0 is taken from above, while rows 2 and
                                    // 3 are taken from below.
                                    while ((-sewidth <= s) && (0 <= y + s)) {
                                        // Combines input row p with the running result at pos over
                                        // sizex elements, with the result row passed as both
                                        // second operand and destination. The Unsigned variant is
                                        // used for byte and short data, and plain Minimum for int,
                                        // float and double.
                                        ArrayMM.MinimumUnsigned(shortbufferin, p, shortbufferout, pos, shortbufferout, pos, sizex);
                                        s--;
                                        p -= sizex;
                                    }
                                    s = 1;
                                    p = pos + sizex;
                                    // Walk downward the same way, stopping before row sizey.
                                    while ((s <= sewidth) && (y + s < sizey)) {
                                        ArrayMM.MinimumUnsigned(shortbufferin, p, shortbufferout, pos, shortbufferout, pos, sizex);
                                        s++;
                                        p += sizex;
                                    }
                                    y++;
                                    pos += sizex;
                                }
                            }
                            shortbufferout=null;
                            shortbufferin=null;
                        }
                        break;
                    // Byte rows are handled exactly like short rows, through MinimumUnsigned.
                    case FastMorphology.TYPE_BYTE:
                        for (int c = 0; c < channel; c++) {
                            bytebufferin = (byte[]) sigsin[c];
                            bytebufferout = (byte[]) sigsout[c];
                            for (int z = 0; z < sizez; z++) {
                                int y=miny;
                                int pos=z * layer +y*sizex;
                                while (y < maxy) {
                                    System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizex);
                                    int s = -1;
                                    int p = pos - sizex;
                                    while ((-sewidth <= s) && (0 <= y + s)) {
                                        ArrayMM.MinimumUnsigned(bytebufferin, p, bytebufferout, pos, bytebufferout, pos, sizex);
                                        s--;
                                        p -= sizex;
                                    }
                                    s = 1;
                                    p = pos + sizex;
                                    while ((s <= sewidth) && (y + s < sizey)) {
                                        ArrayMM.MinimumUnsigned(bytebufferin, p, bytebufferout, pos, bytebufferout, pos, sizex);
                                        s++;
                                        p += sizex;
                                    }
                                    y++;
                                    pos += sizex;
                                }
                            }
                            bytebufferout=null;
                            bytebufferin=null;
                        }
                        break;
                    // Int rows use the plain Minimum variant; otherwise the steps match the short
                    // case.
                    case FastMorphology.TYPE_INT:
                        for (int c = 0; c < channel; c++) {
                            intbufferin = (int[]) sigsin[c];
                            intbufferout = (int[]) sigsout[c];
                            for (int z = 0; z < sizez; z++) {
                                int y=miny;
                                int pos=z * layer +y*sizex;
                                while (y < maxy) {
                                    System.arraycopy(intbufferin, pos, intbufferout, pos, sizex);
                                    int s = -1;
                                    int p = pos - sizex;
                                    while ((-sewidth <= s) && (0 <= y + s)) {
                                        ArrayMM.Minimum(intbufferin, p, intbufferout, pos, intbufferout, pos, sizex);
                                        s--;
                                        p -= sizex;
                                    }
                                    s = 1;
                                    p = pos + sizex;
                                    while ((s <= sewidth) && (y + s < sizey)) {
                                        ArrayMM.Minimum(intbufferin, p, intbufferout, pos, intbufferout, pos, sizex);
                                        s++;
                                        p += sizex;
                                    }
                                    y++;
                                    pos += sizex;
                                }
                            }
                            intbufferout=null;
                            intbufferin=null;
                        }
                        break;
                    // Float rows use the plain Minimum variant with the same clipped walk above
                    // and below.
                    case FastMorphology.TYPE_FLOAT:
                        for (int c = 0; c < channel; c++) {
                            floatbufferin = (float[]) sigsin[c];
                            floatbufferout = (float[]) sigsout[c];
                            for (int z = 0; z < sizez; z++) {
                            	int y=miny;
                                int pos=z * layer +y*sizex;
                                while (y < maxy) {
                                    System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizex);
                                    int s = -1;
                                    int p = pos - sizex;
                                    while ((-sewidth <= s) && (0 <= y + s)) {
                                        ArrayMM.Minimum(floatbufferin, p, floatbufferout, pos, floatbufferout, pos, sizex);
                                        s--;
                                        p -= sizex;
                                    }
                                    s = 1;
                                    p = pos + sizex;
                                    while ((s <= sewidth) && (y + s < sizey)) {
                                        ArrayMM.Minimum(floatbufferin, p, floatbufferout, pos, floatbufferout, pos, sizex);
                                        s++;
                                        p += sizex;
                                    }
                                    y++;
                                    pos += sizex;
                                }
                            }
                            floatbufferout=null;
                            floatbufferin=null;
                        }
                        break;
                    // Double rows use the plain Minimum variant with the same clipped walk above
                    // and below.
                    case FastMorphology.TYPE_DOUBLE:
                        for (int c = 0; c < channel; c++) {
                            doublebufferin = (double[]) sigsin[c];
                            doublebufferout = (double[]) sigsout[c];
                            for (int z = 0; z < sizez; z++) {
                            	int y=miny;
                                int pos=z * layer +y*sizex;
                                while (y< maxy) {
                                    System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizex);
                                    int s = -1;
                                    int p = pos - sizex;
                                    while ((-sewidth <= s) && (0 <= y + s)) {
                                        ArrayMM.Minimum(doublebufferin, p, doublebufferout, pos, doublebufferout, pos, sizex);
                                        s--;
                                        p -= sizex;
                                    }
                                    s = 1;
                                    p = pos + sizex;
                                    while ((s <= sewidth) && (y + s < sizey)) {
                                        ArrayMM.Minimum(doublebufferin, p, doublebufferout, pos, doublebufferout, pos, sizex);
                                        s++;
                                        p += sizex;
                                    }
                                    y++;
                                    pos += sizex;
                                }
                            }
                            doublebufferout=null;
                            doublebufferin=null;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Type not supported (yet).");
                }
            }
        }
    }
    
    /**
     * Interlaced byte counterpart of the histogram worker. For each slice, each column in minx to
     * maxx-1 and each channel, it runs the same four phases on that channel's samples down that
     * column, which lie sizex*channel elements apart.
     */
    private class ErodeInterYhistThread extends Thread {

        private int minx, maxx;
        /**
         * Shared by every column and channel this worker handles. Each one finishes with the
         * histogram at all zeros, so the clear in run happens once per wake-up.
         */
        private int[] Hist = new int[256];
        public final Object lock = new Object();
        private boolean Kill = false;

        public ErodeInterYhistThread() {
            super();
        }

        public synchronized void Kill() {
            Hist = null;
            this.Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        public void setConditions(int minx, int maxx) {
            this.minx = minx;
            this.maxx = maxx;
        }

        @Override
        public void run() {
            byte[] bytebufferin, bytebufferout;
            int type;
            int sizex;
            int sizey;
            int sizez;
            int layer;
            int sizexchannel;
            int layerchannel;
            int channel;
            int sewidthwidthchannel;
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                type = Type;
                sizex = SizeX;
                sizey = SizeY;
                sizez = SizeZ;
                layer = Layer;
                channel = Channel;
                // sizexchannel is the stride between vertically adjacent samples of one channel,
                // layerchannel is the element count of one z slice, and sewidthwidthchannel spans
                // sewidth rows.
                sizexchannel=sizex*channel;
                layerchannel=layer * channel;
                sewidthwidthchannel = sewidth * sizexchannel;
                Arrays.fill(Hist, 0);
                switch (type) {
	                case FastMorphology.TYPE_BYTE:
	                	bytebufferin = (byte[]) sigin;
	                    bytebufferout = (byte[]) sigout;
		                    for (int z = 0; z < sizez; z++) {
		                    	for(int x= minx;x<maxx;x++) {
		                    		for(int c=0;c<channel;c++) {
			                            int mini = 255;
			                            // Index of channel c at (x, 0, z) in the interlaced
			                            // layout. Example: sizex 4, sizey 3 and channel 3 give
			                            // layer 12 and stride 12; x 2, z 1 and c 1 give (12+2)*3+1
			                            // = 43, and the next row down is at 55.
			                            int pos = (z * layer+x)*channel+c;
			                            int end = pos + sewidthwidthchannel;
			                            // First phase: load rows 0 to sewidth-1 of this channel's
			                            // column into the histogram without writing any output.
			                            for (int y = pos; y < end; y += sizexchannel) {
			                                int aux = bytebufferin[y] & 0xFF;
			                                Hist[aux]++;
			                                if (aux < mini) {
			                                    mini = aux;
			                                }
			                            }
			                            // Second phase: rows 0 to sewidth-1 are written with
			                            // windows clipped at row 0, each step adding the row
			                            // sewidth below, as in the planar worker.
			                            for (int y = pos; y < end; y += sizexchannel) {
			                                int aux = bytebufferin[y + sewidthwidthchannel] & 0xFF;
			                                Hist[aux]++;
			                                if (aux < mini) {
			                                    mini = aux;
			                                }
			                                bytebufferout[y] = (byte) mini;
			                            }
			                            int start = pos + sewidthwidthchannel;
			                            // Third phase: rows sewidth to sizey-sewidth-1 add the
			                            // entering row, write the output, and remove the row
			                            // leaving the window.
			                            end = pos + (sizey - sewidth) * sizexchannel;
			                            for (int y = start; y < end; y += sizexchannel) {
			                                int aux = bytebufferin[y + sewidthwidthchannel] & 0xFF;
			                                Hist[aux]++;
			                                if (aux < mini) {
			                                    mini = aux;
			                                }
			                                bytebufferout[y] = (byte) mini;
			                                Hist[bytebufferin[y - sewidthwidthchannel] & 0xFF]--;
			                                while (Hist[mini] == 0) {
			                                    mini++;
			                                }
			                            }
			                            start = end;
			                            // pos + layerchannel is one past this column's last row
			                            // for this channel. The loop below writes the bottom
			                            // sewidth rows, and the loop after it clears their counts.
			                            end = pos + layerchannel;
			                            for (int y = start; y < end; y += sizexchannel) {
			                                bytebufferout[y] = (byte) mini;
			                                Hist[bytebufferin[y - sewidthwidthchannel] & 0xFF]--;
			                                while (Hist[mini] == 0) {
			                                    mini++;
			                                }
			                            }
			                            // Clears the rows still counted, so Hist is all zero for
			                            // the next channel or column.
			                            for (int y = start; y < end; y += sizexchannel) {
			                                Hist[bytebufferin[y] & 0xFF]--;
			                            }
		                    		}
		                    	}
		                    }
	                    	bytebufferout=null;
		                    bytebufferin=null;
	                	break;
	                default:
	                    throw new IllegalArgumentException("Type not supported (yet).");
                }
            }
        }
    }
    
    /**
     * Interlaced propagation worker that handles a single channel only. With one channel the
     * interlaced layout is the planar one, so run indexes exactly like the planar propagation
     * worker, reading sigin and sigout and with no channel loop.
     */
    private class ErodeInterYfmThread extends Thread {

        private int minx, maxx;
        private int[] buffer = null;
        private float[] bufferfloat = null;
        private double[] bufferdouble = null;
        public final Object lock = new Object();
        private boolean Kill = false;

        public ErodeInterYfmThread() {
            super();
        }

        public synchronized void Kill() {
            buffer = null;
            bufferfloat = null;
            bufferdouble = null;
            this.Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        public void setConditions(int minx, int maxx) {
        	// Rejects multichannel data before touching the range or the scratch arrays;
        	// FilterInterlaced chooses this pool only when channel is 1.
        	if(Channel!=1) {
        		throw new IllegalArgumentException("Only single channel signal supported (so far).");
        	}
            this.minx = minx;
            this.maxx = maxx;
            // Allocates the scratch column for the current Type and SizeY, reusing an array of
            // matching length, as in the planar worker.
            switch (Type) {
                case FastMorphology.TYPE_DOUBLE:
                    buffer = null;
                    bufferfloat = null;
                    if (bufferdouble == null || (bufferdouble.length != SizeY)) {
                        bufferdouble = null;
                        bufferdouble = new double[SizeY];
                    }
                    break;
                case FastMorphology.TYPE_FLOAT:
                    buffer = null;
                    bufferdouble = null;
                    if (bufferfloat == null || (bufferfloat.length != SizeY)) {
                        bufferfloat = null;
                        bufferfloat = new float[SizeY];
                    }
                    break;
                case FastMorphology.TYPE_SHORT:
                case FastMorphology.TYPE_INT:
                    bufferdouble = null;
                    bufferfloat = null;
                    if (buffer == null || (buffer.length != SizeY)) {
                        buffer = null;
                        buffer = new int[SizeY];
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Type not supported (yet).");
            }
        }

        @Override
        public void run() {
            short[] shortbufferin, shortbufferout;
            int[] intbufferin, intbufferout;
            float[] floatbufferin, floatbufferout;
            double[] doublebufferin, doublebufferout;
            int type, rowval, rowval_pre;
            float frowval, frowval_pre;
            double drowval, drowval_pre;
            int sizex;
            int sizey;
            int sizez;
            int layer;
            int T, G, nbprop, T_pre, G_pre,  pos, y, x, z;
            float FT, FG, FT_pre, FG_pre;
            double DT, DG, DT_pre, DG_pre;
            int hs1;
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                type = Type;
                sizex = SizeX;
                sizey = SizeY;
                sizez = SizeZ;
                layer = Layer;
                // hs1 marks the last row above the bottom sewidth rows, where the forward pass
                // lets T accumulate.
                hs1=sizey - sewidth-1;
                switch (type) {
                    case FastMorphology.TYPE_SHORT:
                        shortbufferin = (short[]) sigin;
                        shortbufferout = (short[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            x = minx;
                            // pos = x + z*layer is the top of column x; with a single channel this
                            // matches the interlaced index.
                            pos = x + (z * layer);
                            while (x < maxx) {
                                T = 65535;
                                G = 65535;
                                nbprop = 0;
                                // Forward pass, identical to the planar short case: propagate a
                                // smaller value for up to sewidth steps and store the results
                                // reversed in the scratch array.
                                for (y = 0; y < sizey; y++) {
                                    T_pre = T;
                                    G_pre = G;
                                    rowval = (shortbufferin[pos + y * sizex] & 0xffff);
                                    if (y > hs1) {
                                        if (T_pre > rowval) {
                                            T = rowval;
                                        } else {
                                            T = T_pre;
                                        }
                                    } else {
                                        T = 65535;
                                    }
                                    if ((G_pre < rowval) && (nbprop < sewidth)) {
                                        G = G_pre;
                                        nbprop++;
                                    }else {
                                        if ((y > hs1) && (nbprop >= sewidth)) {
                                            G = T;
                                        } else {
                                            G = rowval;
                                        }
                                        T = 65535;
                                        nbprop = 0;
                                    }
                                    if (y - sewidth < 0) {
                                        buffer[sizey - y - 1] = G;
                                    } else {
                                        buffer[sizey - y - 1] = Math.min(G,shortbufferin[pos + (y - sewidth) * sizex] & 0xffff);
                                    }
                                }
                                T = 65535;
                                G = 65535;
                                nbprop = 0;
                                rowval = 65535;
                                rowval_pre = 65535;
                                // Backward pass over the reversed scratch array, writing output
                                // rows from the bottom up so they end in original order.
                                for (y = 0; y < sizey; y++) {
                                    T_pre = T;
                                    G_pre = G;
                                    rowval_pre=rowval;
                                    rowval = buffer[y];
                                    if (y == 0) {
                                        T = rowval;
                                    }else if ((rowval < rowval_pre) && (T > rowval)) {
                                        T = rowval;
                                    }else {
                                        T = T_pre;
                                    }
                                    if ((G_pre < rowval) && (nbprop < sewidth)) {
                                        G = G_pre;
                                        nbprop++;
                                    }else {
                                        if (nbprop >= sewidth) {
                                            G = T;
                                        } else {
                                            G = rowval;
                                        }
                                        T = 65535;
                                        nbprop = 0;
                                    }
                                    if (y < sewidth) {
                                        shortbufferout[pos + (sizey - y - 1) * sizex] = (short) G;
                                    } else {
                                        shortbufferout[pos + (sizey - y - 1) * sizex] = (short) Math.min(G, buffer[y - sewidth]);
                                    }
                                }
                                x++;
                                pos++;
                            }
                        }
                        shortbufferout=null;
                        shortbufferin=null;
                        break;
                    // Int data, with Integer.MAX_VALUE as the neutral value and signed
                    // comparisons.
                    case FastMorphology.TYPE_INT:
                        intbufferin = (int[]) sigin;
                        intbufferout = (int[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            x = minx;
                            pos = x + (z * layer);                                
                            while (x < maxx) {
                                T = Integer.MAX_VALUE;
                                G = Integer.MAX_VALUE;
                                nbprop = 0;
                                for (y = 0; y < sizey; y++) {
                                    T_pre = T;
                                    G_pre = G;
                                    rowval = intbufferin[pos + y * sizex];
                                    if (y > hs1) {
                                        if (T_pre > rowval) {
                                            T = rowval;
                                        } else {
                                            T = T_pre;
                                        }
                                    } else {
                                        T = Integer.MAX_VALUE;
                                    }
                                    if ((G_pre < rowval) && (nbprop < sewidth)) {
                                        G = G_pre;
                                        nbprop++;
                                    }else {
                                        if ((y > hs1) && (nbprop >= sewidth)) {
                                            G = T;
                                        } else {
                                            G = rowval;
                                        }
                                        T = Integer.MAX_VALUE;
                                        nbprop = 0;
                                    }
                                    if (y - sewidth < 0) {
                                        buffer[sizey - y - 1] = G;
                                    } else {
                                        buffer[sizey - y - 1] = Math.min(G, intbufferin[pos + (y - sewidth) * sizex]);
                                    }
                                }
                                T = Integer.MAX_VALUE;
                                G = Integer.MAX_VALUE;
                                nbprop = 0;
                                rowval = Integer.MAX_VALUE;
                                rowval_pre = Integer.MAX_VALUE;
                                for (y = 0; y < sizey; y++) {
                                    T_pre = T;
                                    G_pre = G;
                                    rowval_pre=rowval;
                                    rowval = buffer[y];
                                    if (y == 0) {
                                        T = rowval;
                                    }else if ((rowval < rowval_pre) && (T > rowval)) {
                                        T = rowval;
                                    } else {
                                        T = T_pre;
                                    }
                                    if ((G_pre < rowval) && (nbprop < sewidth)) {
                                        G = G_pre;
                                        nbprop++;
                                    } else {
                                        if (nbprop >= sewidth) {
                                            G = T;
                                        } else {
                                            G = rowval;
                                        }
                                        T= Integer.MAX_VALUE;
                                        nbprop = 0;
                                    }
                                    if (y < sewidth) {
                                        intbufferout[pos + (sizey - y - 1) * sizex] = G;
                                    } else {
                                        intbufferout[pos + (sizey - y - 1) * sizex] = Math.min(G, buffer[y - sewidth]);
                                    }
                                }
                                x++;
                                pos++;
                            }
                        }
                        intbufferout=null;
                        intbufferin=null;
                        break;
                    // Float data, with Float.MAX_VALUE as the starting value and the float scratch
                    // array.
                    case FastMorphology.TYPE_FLOAT:
                        floatbufferin = (float[]) sigin;
                        floatbufferout = (float[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            x = minx;
                            pos = x + (z * layer);                                
                            while (x < maxx) {
                                FT = Float.MAX_VALUE;
                                FG = Float.MAX_VALUE;
                                nbprop = 0;
                                for (y = 0; y < sizey; y++) {
                                    FT_pre = FT;
                                    FG_pre = FG;
                                    frowval = floatbufferin[pos + y * sizex];
                                    if (y > hs1) {
                                        if (FT_pre > frowval) {
                                            FT = frowval;
                                        } else {
                                            FT = FT_pre;
                                        }
                                    }else {
                                        FT = Float.MAX_VALUE;
                                    }
                                    if ((FG_pre < frowval) && (nbprop < sewidth)) {
                                        FG = FG_pre;
                                        nbprop++;
                                    } else {
                                        if ((y > hs1) && (nbprop >= sewidth)) {
                                            FG = FT;
                                        } else {
                                            FG = frowval;
                                        }
                                        FT=Float.MAX_VALUE;
                                        nbprop = 0;
                                    }
                                    if (y - sewidth < 0) {
                                        bufferfloat[sizey - y - 1] = FG;
                                    } else {
                                        bufferfloat[sizey - y - 1] = Math.min(FG, floatbufferin[pos +(y - sewidth) * sizex]);
                                    }
                                }
                                FT = Float.MAX_VALUE;
                                FG = Float.MAX_VALUE;
                                nbprop = 0;
                                frowval = Float.MAX_VALUE;
                                frowval_pre = Float.MAX_VALUE;
                                for (y = 0; y < sizey; y++) {                                        
                                    FT_pre = FT;
                                    FG_pre = FG;
                                    frowval_pre=frowval;
                                    frowval = bufferfloat[y];
                                    if (y == 0) {
                                        FT = frowval;
                                    }else if ((frowval<frowval_pre) && (FT>frowval)) {
                                        FT = frowval;
                                    } else {
                                        FT=FT_pre;
                                    }
                                    if ((FG_pre < frowval) && (nbprop < sewidth)) {
                                        FG = FG_pre;
                                        nbprop++;
                                    } else {
                                        if (nbprop >= sewidth) {
                                            FG = FT;
                                        } else {
                                            FG = frowval;
                                        }
                                        FT=Float.MAX_VALUE;
                                        nbprop = 0;
                                    }
                                    if (y < sewidth) {
                                        floatbufferout[pos + (sizey - y - 1) * sizex] = FG;
                                    } else {
                                        floatbufferout[pos + (sizey - y - 1) * sizex] = Math.min(FG, bufferfloat[y - sewidth]);
                                    }
                                }
                                x++;
                                pos++;
                            }
                        }
                        floatbufferout=null;
                        floatbufferin=null;
                        break;
                    // Double data, with Double.MAX_VALUE as the starting value and the double
                    // scratch array.
                    case FastMorphology.TYPE_DOUBLE:
                        doublebufferin = (double[]) sigin;
                        doublebufferout = (double[]) sigout;
                        for (z = 0; z < sizez; z++) {
                            x = minx;
                            pos = x + (z * layer);                                
                            while (x < maxx) {
                                DT = Double.MAX_VALUE;
                                DG = Double.MAX_VALUE;
                                nbprop = 0;
                                for (y = 0; y < sizey; y++) {
                                    DT_pre = DT;
                                    DG_pre = DG;
                                    drowval = doublebufferin[pos + y * sizex];
                                    if (y > hs1) {
                                        if (DT_pre > drowval) {
                                            DT = drowval;
                                        } else {
                                            DT =DT_pre;
                                        }
                                    }else {
                                        DT = Double.MAX_VALUE;
                                    }
                                    if ((DG_pre < drowval) && (nbprop < sewidth)) {
                                        DG = DG_pre;
                                        nbprop++;
                                    }else {
                                        if ((y > hs1) && (nbprop >= sewidth)) {
                                            DG = DT;
                                        } else {
                                            DG = drowval;
                                        }
                                        DT = Double.MAX_VALUE;
                                        nbprop = 0;
                                    }
                                    if (y - sewidth < 0) {
                                        bufferdouble[sizey - y - 1] = DG;
                                    } else {
                                        bufferdouble[sizey - y - 1] = Math.min(DG, doublebufferin[pos + (y - sewidth) * sizex]);
                                    }
                                }
                                DT = Double.MAX_VALUE;
                                DG = Double.MAX_VALUE;
                                nbprop = 0;
                                drowval = Double.MAX_VALUE;
                                drowval_pre = Double.MAX_VALUE;
                                for (y = 0; y < sizey; y++) {
                                    DT_pre = DT;
                                    DG_pre = DG;
                                    drowval_pre=drowval;
                                    drowval = bufferdouble[y];
                                    if (y == 0) {
                                        DT = drowval;
                                    }else if ((drowval<drowval_pre) && (DT>drowval)) {
                                        DT = drowval;
                                    } else  {
                                        DT=DT_pre;
                                    }
                                    if ((DG_pre < drowval) && (nbprop < sewidth)) {
                                        DG = DG_pre;
                                        nbprop++;
                                    } else {
                                        if (nbprop >= sewidth) {
                                            DG = DT;
                                        } else {
                                            DG =drowval;
                                        }
                                        DT=Double.MAX_VALUE;
                                        nbprop = 0;
                                    }
                                    if (y < sewidth) {
                                        doublebufferout[pos + (sizey - y - 1) * sizex] = DG;
                                    } else {
                                        doublebufferout[pos + (sizey - y - 1) * sizex] = Math.min(DG, bufferdouble[y - sewidth]);
                                    }
                                }
                                x++;
                                pos++;
                            }
                        }
                        doublebufferout=null;
                        doublebufferin=null;
                        break;
                    default:
                        throw new IllegalArgumentException("Type not supported (yet).");
                }
            }
        }
    }
    
    /**
     * Interlaced row-minimum worker. A row of the interlaced array is sizex*channel contiguous
     * elements holding every channel of every pixel in that row, so the worker erodes all channels
     * at once by treating each row as one block.
     */
    private class ErodeInterYavThread extends Thread {

        private int miny, maxy;
        public final Object lock = new Object();
        private boolean Kill = false;

        public ErodeInterYavThread() {
            super();
        }

        public synchronized void Kill() {
            this.Kill = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Half-open row range [miny, maxy), applied within every z slice.
         */
        public void setConditions(int miny, int maxy) {
            this.miny = miny;
            this.maxy = maxy;
        }

        @Override
        public void run() {
            byte[] bytebufferin, bytebufferout;
            short[] shortbufferin, shortbufferout;
            int[] intbufferin, intbufferout;
            float[] floatbufferin, floatbufferout;
            double[] doublebufferin, doublebufferout;
            int type;
            int sizex;
            int sizey;
            int sizez;
            int layer;
            int channel;
            int sizexchannel;
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (Kill) {
                    return;
                }
                type = Type;
                sizex = SizeX;
                sizey = SizeY;
                sizez = SizeZ;
                layer = Layer;
                channel=Channel;
                // Length of one interlaced row, and also the stride between vertically adjacent
                // rows.
                sizexchannel=sizex*channel;
                switch (type) {
                    case FastMorphology.TYPE_SHORT:
                        shortbufferin = (short[]) sigin;
                        shortbufferout = (short[]) sigout;
                        for (int z = 0; z < sizez; z++) {
                            int y=miny;
                            // Start of row y in slice z: (z*layer + y*sizex)*channel. Example:
                            // sizex 4, channel 3, layer 12, z 0 and y 2 give 24, and the row spans
                            // 12 elements.
                            int pos=(z * layer +y*sizex)*channel;
                            while (y < maxy) {
                                // Seeding the output row with input row y covers the window's
                                // centre for every channel.
                                System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizexchannel);
                                int s = -1;
                                int p = pos - sizexchannel;
                                // Rows above are combined down to offset -sewidth or row 0,
                                // whichever comes first. Every offset is a multiple of
                                // sizexchannel, so channel c of a pixel meets only channel c of
                                // pixels in the same column.
                                while ((-sewidth <= s) && (0 <= y + s)) {
                                    ArrayMM.MinimumUnsigned(shortbufferin, p, shortbufferout, pos, shortbufferout, pos, sizexchannel);
                                    s--;
                                    p -= sizexchannel;
                                }
                                s = 1;
                                p = pos + sizexchannel;
                                // Rows below are combined up to offset sewidth or row sizey-1,
                                // whichever comes first.
                                while ((s <= sewidth) && (y + s < sizey)) {
                                    ArrayMM.MinimumUnsigned(shortbufferin, p, shortbufferout, pos, shortbufferout, pos, sizexchannel);
                                    s++;
                                    p += sizexchannel;
                                }
                                y++;
                                pos += sizexchannel;
                            }
                        }
                        shortbufferout=null;
                        shortbufferin=null;
                        break;
                    // Byte rows go through MinimumUnsigned, like short rows.
                    case FastMorphology.TYPE_BYTE:
                        bytebufferin = (byte[]) sigin;
                        bytebufferout = (byte[]) sigout;
                        for (int z = 0; z < sizez; z++) {
                            int y=miny;
                            int pos=(z * layer +y*sizex)*channel;
                            while (y < maxy) {
                                System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizexchannel);
                                int s = -1;
                                int p = pos - sizexchannel;
                                while ((-sewidth <= s) && (0 <= y + s)) {
                                    ArrayMM.MinimumUnsigned(bytebufferin, p, bytebufferout, pos, bytebufferout, pos, sizexchannel);
                                    s--;
                                    p -= sizexchannel;
                                }
                                s = 1;
                                p = pos + sizexchannel;
                                while ((s <= sewidth) && (y + s < sizey)) {
                                    ArrayMM.MinimumUnsigned(bytebufferin, p, bytebufferout, pos, bytebufferout, pos, sizexchannel);
                                    s++;
                                    p += sizexchannel;
                                }
                                y++;
                                pos += sizexchannel;
                            }
                        }
                        bytebufferout=null;
                        bytebufferin=null;
                        break;
                    // Int rows use the plain Minimum variant over the whole interlaced row.
                    case FastMorphology.TYPE_INT:
                        intbufferin = (int[]) sigin;
                        intbufferout = (int[]) sigout;
                        for (int z = 0; z < sizez; z++) {
                            int y=miny;
                            int pos=(z * layer +y*sizex)*channel;
                            while (y < maxy) {
                                System.arraycopy(intbufferin, pos, intbufferout, pos, sizexchannel);
                                int s = -1;
                                int p = pos - sizexchannel;
                                while ((-sewidth <= s) && (0 <= y + s)) {
                                    ArrayMM.Minimum(intbufferin, p, intbufferout, pos, intbufferout, pos, sizexchannel);
                                    s--;
                                    p -= sizexchannel;
                                }
                                s = 1;
                                p = pos + sizexchannel;
                                while ((s <= sewidth) && (y + s < sizey)) {
                                    ArrayMM.Minimum(intbufferin, p, intbufferout, pos, intbufferout, pos, sizexchannel);
                                    s++;
                                    p += sizexchannel;
                                }
                                y++;
                                pos += sizexchannel;
                            }
                        }
                        intbufferout=null;
                        intbufferin=null;
                        break;
                    // Float rows use the plain Minimum variant over the whole interlaced row.
                    case FastMorphology.TYPE_FLOAT:
                        floatbufferin = (float[]) sigin;
                        floatbufferout = (float[]) sigout;
                        for (int z = 0; z < sizez; z++) {
                            int y=miny;
                            int pos=(z * layer +y*sizex)*channel;
                            while (y < maxy) {
                                System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizexchannel);
                                int s = -1;
                                int p = pos - sizexchannel;
                                while ((-sewidth <= s) && (0 <= y + s)) {
                                    ArrayMM.Minimum(floatbufferin, p, floatbufferout, pos, floatbufferout, pos, sizexchannel);
                                    s--;
                                    p -= sizexchannel;
                                }
                                s = 1;
                                p = pos + sizexchannel;
                                while ((s <= sewidth) && (y + s < sizey)) {
                                    ArrayMM.Minimum(floatbufferin, p, floatbufferout, pos, floatbufferout, pos, sizexchannel);
                                    s++;
                                    p += sizexchannel;
                                }
                                y++;
                                pos += sizexchannel;
                            }
                        }
                        floatbufferout=null;
                        floatbufferin=null;
                        break;
                    // Double rows use the plain Minimum variant over the whole interlaced row.
                    case FastMorphology.TYPE_DOUBLE:
                        doublebufferin = (double[]) sigin;
                        doublebufferout = (double[]) sigout;
                        for (int z = 0; z < sizez; z++) {
                            int y=miny;
                            int pos=(z * layer +y*sizex)*channel;
                            while (y< maxy) {
                                System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizexchannel);
                                int s = -1;
                                int p = pos - sizexchannel;
                                while ((-sewidth <= s) && (0 <= y + s)) {
                                    ArrayMM.Minimum(doublebufferin, p, doublebufferout, pos, doublebufferout, pos, sizexchannel);
                                    s--;
                                    p -= sizexchannel;
                                }
                                s = 1;
                                p = pos + sizexchannel;
                                while ((s <= sewidth) && (y + s < sizey)) {
                                    ArrayMM.Minimum(doublebufferin, p, doublebufferout, pos, doublebufferout, pos, sizexchannel);
                                    s++;
                                    p += sizexchannel;
                                }
                                y++;
                                pos += sizexchannel;
                            }
                        }
                        doublebufferout=null;
                        doublebufferin=null;
                        break;
                    default:
                        throw new IllegalArgumentException("Type not supported (yet).");
                }
            }
        }
    }
    
}
