/*
 * Dilates images along the Y axis with a flat segment reaching sewidth rows above and below each
 * pixel, spreading the work over a pool of worker threads. Filter takes one array per channel and
 * FilterInterlaced one array with the channels interleaved. Both pick one of three methods from
 * the element type, sewidth and the column height: a sliding 256-bin histogram for unsigned bytes,
 * a two-pass propagation scan down and up each column, or a direct row-by-row maximum. The caller
 * stores the job in shared fields, waits until every worker is parked, gives each worker a column
 * or row range and wakes it, then waits until all have checked back in through addFreeThread.
 * Start methods end any other pool through Kill, so at most one pool is alive at a time.
 */
package morphology.fastMorphology;

import arrays.ArrayMM;

import java.util.Arrays;

/**
 * Keeps its worker pool between calls, so repeated filtering with the same method and CPU count
 * reuses the same threads. Each Filter call blocks until its work is done. The job is passed
 * through instance fields, so two calls running at once on one instance would overwrite each
 * other's inputs.
 */
public class DilateSegmentY implements FastMorphology {
  /**
   * One pool per method and layout. Every Start method calls Kill before building a new pool, so
   * at most one of these six arrays is non-null at any time.
   */
  private DilateYhistThread[] threadshist = null;
  private DilateYfmThread[] threadsfm = null;
  private DilateYavThread[] threadsav = null;
  private DilateInterYhistThread[] threadsinterhist = null;
  private DilateInterYfmThread[] threadsinterfm = null;
  private DilateInterYavThread[] threadsinterav = null;
  /**
   * Number of workers that have finished and parked since the last reset, changed only inside
   * addFreeThread under this instance's monitor. At the end of each Filter call it equals the pool
   * size, which lets a reused pool pass the first wait of the next call at once.
   */
  private int nbFreeThreads = 0;
  /**
   * Method chosen by the latest Start call; the dispatch switch in the Filter methods reads it to
   * decide which pool to wake.
   */
  private Algorithm algo = Algorithm.Histogram;
  /**
   * sigin and sigout hold the single interleaved arrays used by FilterInterlaced; sigsin and
   * sigsout hold one array per channel for Filter. Workers read these fields only after being
   * woken.
   */
  private Object sigin, sigout, sigsin[], sigsout[];
  /**
   * Job geometry stored by the Filter methods before any worker is woken. Layer is SizeX*SizeY,
   * the element count of one Z slice of one channel; each worker copies these values into locals
   * when its job starts.
   */
  private int Channel, SizeX, SizeY, SizeZ, Layer, Type, sewidth;

  /**
   * Drops the shared inputs and ends every live worker. A thread's own Kill sets its flag and
   * notifies its lock, so a parked worker wakes, sees the flag and returns from run. The pools are
   * then set to null so the next Start call builds a fresh one.
   */
  public synchronized void Kill() {
    sigin = sigout = sigsin = sigsout = null;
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
   * Dilates one array whose channels are interleaved and writes into result. Element (x, y, z, c)
   * sits at ((z*sizey + y)*sizex + x)*channel + c in the histogram and row-maximum workers. Throws
   * for sewidth below 1 or an unknown type, and returns only after all nbCPU workers have
   * finished.
   */
  public void FilterInterlaced(Object source, int sizex, int sizey, int sizez,
      int channel, int type, int sewidth, Object result, int nbCPU) {
    if (sewidth < 1) {
      throw new IllegalArgumentException(
          "The structuring element order must be positive.");
    }
    this.sewidth = sewidth;
    // Types: -5 double, -4 float, -3 unsigned short, -2 unsigned byte, -1 int.
    switch (type) {
      case FastMorphology.TYPE_DOUBLE:
      case FastMorphology.TYPE_FLOAT:
      case FastMorphology.TYPE_INT:
        // The interlaced propagation worker throws in setConditions for more than one channel, so
        // multichannel data is sent to the row-maximum workers, as are segments of at most 4 rows
        // on each side.
        if ((sewidth <= 4) || (channel != 1)) {
          StartInterlacedAV(nbCPU);
        } else {
          StartInterlacedFM(nbCPU);
        }
        break;
      case FastMorphology.TYPE_SHORT:
        if ((sewidth <= 4) || (channel != 1)) {
          StartInterlacedAV(nbCPU);
        } else {
          StartInterlacedFM(nbCPU);
        }
        break;
      case FastMorphology.TYPE_BYTE:
        // Unsigned bytes switch to the 256-bin histogram once the segment is wider than 3 on each
        // side and the column holds at least 2*sewidth rows.
        if ((sewidth <= 3) || (sizey < 2 * sewidth)) {
          StartInterlacedAV(nbCPU);
        } else {
          StartInterlacedHist(nbCPU);
        }
        break;
      default:
        throw new IllegalArgumentException("Object type unknown.");
    }
    // These fields must hold the new job before any worker is woken: every worker reads them at
    // the start of its job, and the propagation workers size their scratch buffers from Type and
    // SizeY inside setConditions.
    sigin = source;
    sigout = result;
    SizeX = sizex;
    SizeY = sizey;
    SizeZ = sizez;
    Layer = sizex * sizey;
    Channel = channel;
    Type = type;
    synchronized (this) {
      // Waits until every worker is parked. A new pool reaches nbCPU as each thread starts and
      // counts itself in; a reused pool already stands at nbCPU from the end of the previous call.
      while (nbFreeThreads != nbCPU) {
        // We wait.
        try {
          wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    // Reset so that the second wait counts only the workers that have finished this job.
    nbFreeThreads = 0;
    int nbCPUm1 = nbCPU - 1, i, step;
    switch (algo) {
      case Histogram:
        // Histogram and propagation workers split the image by column. With sizex=10 and nbCPU=3,
        // step is 3 and the ranges are [0,3), [3,6) and [6,10), the last worker taking the
        // remainder. If sizex is smaller than nbCPU, step is 0 and only the last worker receives
        // columns.
        step = sizex / nbCPU;
        for (i = 0; i < nbCPUm1; i++) {
          // The range is set before the notify, so the worker sees it as soon as it wakes.
          threadsinterhist[i].setConditions(i * step, (i + 1) * step);
          // allow thread i to run
          synchronized (threadsinterhist[i].lock) {
            threadsinterhist[i].lock.notify();
          }
        }
        // After the loop i equals nbCPUm1, so this is the last worker, whose range runs to sizex.
        threadsinterhist[i]
            .setConditions(nbCPUm1 * step, sizex);
        // allow thread nbCPUm1 to run
        synchronized (threadsinterhist[nbCPUm1].lock) {
          threadsinterhist[nbCPUm1].lock.notify();
        }
        break;
      case FastMorphM:
        // Same column split for the propagation workers, which scan whole columns.
        step = sizex / nbCPU;
        for (i = 0; i < nbCPUm1; i++) {
          threadsinterfm[i].setConditions(i * step, (i + 1) * step);
          // allow thread i to run
          synchronized (threadsinterfm[i].lock) {
            threadsinterfm[i].lock.notify();
          }
        }
        threadsinterfm[i]
            .setConditions(nbCPUm1 * step, sizex);
        // allow thread nbCPUm1 to run
        synchronized (threadsinterfm[nbCPUm1].lock) {
          threadsinterfm[nbCPUm1].lock.notify();
        }
        break;
      case AutoVectorization:
        // Row-maximum workers split by row instead, each taking a band of sizey/nbCPU rows, with
        // the last band running to sizey.
        step = sizey / nbCPU;
        for (i = 0; i < nbCPUm1; i++) {
          threadsinterav[i].setConditions(i * step, (i + 1) * step);
          // allow thread i to run
          synchronized (threadsinterav[i].lock) {
            threadsinterav[i].lock.notify();
          }
        }
        threadsinterav[i]
            .setConditions(nbCPUm1 * step, sizey);
        // allow thread nbCPUm1 to run
        synchronized (threadsinterav[nbCPUm1].lock) {
          threadsinterav[nbCPUm1].lock.notify();
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown algorithm.");
    }
    synchronized (this) {
      // Second wait: it ends once every worker has called addFreeThread again after its job, so
      // result is fully written when the method returns.
      while (nbFreeThreads != nbCPU) {
        // We wait.
        try {
          wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Selects the histogram method and keeps the current interlaced histogram pool if its size
   * already equals nbCPU. Otherwise Kill ends every pool, the count is reset and nbCPU new threads
   * start; each counts itself in through addFreeThread before parking, which is what the first
   * wait in FilterInterlaced counts on.
   */
  private void StartInterlacedHist(int nbCPU) {
    algo = Algorithm.Histogram;
    if ((threadsinterhist != null) && (threadsinterhist.length == nbCPU)) {
      return;
    }
    Kill();
    nbFreeThreads = 0;
    threadsinterhist = new DilateInterYhistThread[nbCPU];
    for (int i = 0; i < nbCPU; i++) {
      threadsinterhist[i] = new DilateInterYhistThread();
      threadsinterhist[i].start();
    }
  }

  /**
   * Same reuse-or-rebuild pattern for the interlaced propagation workers.
   */
  private void StartInterlacedFM(int nbCPU) {
    algo = Algorithm.FastMorphM;
    if ((threadsinterfm != null) && (threadsinterfm.length == nbCPU)) {
      return;
    }
    Kill();
    nbFreeThreads = 0;
    threadsinterfm = new DilateInterYfmThread[nbCPU];
    for (int i = 0; i < nbCPU; i++) {
      threadsinterfm[i] = new DilateInterYfmThread();
      threadsinterfm[i].start();
    }
  }

  /**
   * Same pattern for the interlaced row-maximum workers; a pool of another method is ended by Kill
   * before this one is built.
   */
  private void StartInterlacedAV(int nbCPU) {
    algo = Algorithm.AutoVectorization;
    if ((threadsinterav != null) && (threadsinterav.length == nbCPU)) {
      return;
    }
    Kill();
    nbFreeThreads = 0;
    threadsinterav = new DilateInterYavThread[nbCPU];
    for (int i = 0; i < nbCPU; i++) {
      threadsinterav[i] = new DilateInterYavThread();
      threadsinterav[i].start();
    }
  }

  /**
   * Dilates each array of sources into the matching array of results, with element (x, y, z) of a
   * channel at z*sizex*sizey + y*sizex + x. The channel count is sources.length, so results needs
   * at least as many arrays of the same type and size. Throws for sewidth below 1 or an unknown
   * type and blocks until all workers finish.
   */
  public void Filter(Object[] sources, int sizex, int sizey, int sizez,
      int type, int sewidth, Object[] results, int nbCPU) {
    if (sewidth < 1) {
      throw new IllegalArgumentException(
          "The structuring element order must be positive.");
    }
    this.sewidth = sewidth;
    switch (type) {
      case FastMorphology.TYPE_DOUBLE:
      case FastMorphology.TYPE_FLOAT:
      case FastMorphology.TYPE_INT:
        // Here the propagation workers accept any channel count, so only segments of at most 3
        // rows on each side fall back to the row-maximum workers.
        if (sewidth <= 3) {
          StartAV(nbCPU);
        } else {
          StartFM(nbCPU);
        }
        break;
      case FastMorphology.TYPE_SHORT:
        if (sewidth <= 3) {
          StartAV(nbCPU);
        } else {
          StartFM(nbCPU);
        }
        break;
      case FastMorphology.TYPE_BYTE:
        // Bytes use the histogram only when the column holds at least 2*sewidth rows, because its
        // first two phases read rows 0 to 2*sewidth-1 of every column.
        if ((sewidth <= 3) || (sizey < 2 * sewidth)) {
          StartAV(nbCPU);
        } else {
          StartHist(nbCPU);
        }
        break;
      default:
        throw new IllegalArgumentException("Object type unknown.");
    }
    // Per-channel arrays go into sigsin and sigsout; the interlaced fields are left untouched and
    // only the per-channel workers read these.
    sigsin = sources;
    sigsout = results;
    SizeX = sizex;
    SizeY = sizey;
    SizeZ = sizez;
    Layer = sizex * sizey;
    // The channel count comes from the number of source arrays, not from a parameter.
    Channel = sources.length;
    Type = type;
    synchronized (this) {
      // Blocks until the pool is parked; with a fresh pool this also waits for each new thread to
      // reach its first wait.
      while (nbFreeThreads != nbCPU) {
        // We wait.
        try {
          wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    // From here on the count only grows as workers finish this job.
    nbFreeThreads = 0;
    int nbCPUm1 = nbCPU - 1, i, step;
    switch (algo) {
      case Histogram:
        // Column split as in FilterInterlaced; sizex=7 with nbCPU=2 gives step 3 and the ranges
        // [0,3) and [3,7).
        step = sizex / nbCPU;
        for (i = 0; i < nbCPUm1; i++) {
          threadshist[i].setConditions(i * step, (i + 1) * step);
          // allow thread i to run
          synchronized (threadshist[i].lock) {
            threadshist[i].lock.notify();
          }
        }
        threadshist[i]
            .setConditions(nbCPUm1 * step, sizex);
        // allow thread nbCPUm1 to run
        synchronized (threadshist[nbCPUm1].lock) {
          threadshist[nbCPUm1].lock.notify();
        }
        break;
      case FastMorphM:
        step = sizex / nbCPU;
        for (i = 0; i < nbCPUm1; i++) {
          threadsfm[i].setConditions(i * step, (i + 1) * step);
          // allow thread i to run
          synchronized (threadsfm[i].lock) {
            threadsfm[i].lock.notify();
          }
        }
        threadsfm[i]
            .setConditions(nbCPUm1 * step, sizex);
        // allow thread nbCPUm1 to run
        synchronized (threadsfm[nbCPUm1].lock) {
          threadsfm[nbCPUm1].lock.notify();
        }
        break;
      case AutoVectorization:
        // Row split for the row-maximum workers, since each of them handles whole rows at once.
        step = sizey / nbCPU;
        for (i = 0; i < nbCPUm1; i++) {
          threadsav[i].setConditions(i * step, (i + 1) * step);
          // allow thread i to run
          synchronized (threadsav[i].lock) {
            threadsav[i].lock.notify();
          }
        }
        threadsav[i]
            .setConditions(nbCPUm1 * step, sizey);
        // allow thread nbCPUm1 to run
        synchronized (threadsav[nbCPUm1].lock) {
          threadsav[nbCPUm1].lock.notify();
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown algorithm.");
    }
    synchronized (this) {
      // Returns only after every worker has checked back in, so all results arrays are complete.
      while (nbFreeThreads != nbCPU) {
        // We wait.
        try {
          wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Selects the histogram method for channel arrays, reusing the pool when its size matches nbCPU
   * and otherwise ending all pools and starting nbCPU fresh threads.
   */
  private void StartHist(int nbCPU) {
    algo = Algorithm.Histogram;
    if ((threadshist != null) && (threadshist.length == nbCPU)) {
      return;
    }
    Kill();
    nbFreeThreads = 0;
    threadshist = new DilateYhistThread[nbCPU];
    for (int i = 0; i < nbCPU; i++) {
      threadshist[i] = new DilateYhistThread();
      threadshist[i].start();
    }
  }

  /**
   * Same pattern for the per-channel propagation workers.
   */
  private void StartFM(int nbCPU) {
    algo = Algorithm.FastMorphM;
    if ((threadsfm != null) && (threadsfm.length == nbCPU)) {
      return;
    }
    Kill();
    nbFreeThreads = 0;
    threadsfm = new DilateYfmThread[nbCPU];
    for (int i = 0; i < nbCPU; i++) {
      threadsfm[i] = new DilateYfmThread();
      threadsfm[i].start();
    }
  }

  /**
   * Same pattern for the per-channel row-maximum workers.
   */
  private void StartAV(int nbCPU) {
    algo = Algorithm.AutoVectorization;
    if ((threadsav != null) && (threadsav.length == nbCPU)) {
      return;
    }
    Kill();
    nbFreeThreads = 0;
    threadsav = new DilateYavThread[nbCPU];
    for (int i = 0; i < nbCPU; i++) {
      threadsav[i] = new DilateYavThread();
      threadsav[i].start();
    }
  }

  /**
   * Called by each worker while it holds its own lock, just before it parks. The notify wakes the
   * Filter method waiting on this instance so it can recheck the count; being synchronized keeps
   * the increment and the reads in the wait loops consistent.
   */
  protected synchronized void addFreeThread() {
    nbFreeThreads++;
    notify();
  }

  /**
   * Byte worker for channel arrays that slides a 256-bin histogram down each column of its x
   * range, so each output costs one add, one remove and a short downward search for the new
   * maximum, whatever sewidth is. Hist is all zero between columns, because every row added to a
   * column's window is removed again before the next column starts.
   */
  private class DilateYhistThread extends Thread {
    /**
     * Hist counts how many rows of the current window hold each unsigned byte value from 0 to 255.
     */
    private int minx, maxx, Hist[] = new int[256];
    /**
     * Monitor on which the worker parks; the Filter methods and Kill notify it to wake the worker.
     */
    public final Object lock = new Object();
    private boolean Kill = false;

    public DilateYhistThread() {
    }

    /**
     * Marks the worker to stop and wakes it. run tests the flag right after waking and before
     * reading any shared field, so it returns without touching the cleared inputs.
     */
    synchronized public void Kill() {
      Hist = null;
      Kill = true;
      synchronized (lock) {
        lock.notify();
      }
    }

    /**
     * Column range [minx, maxx) of the next job, written by the Filter method before it notifies
     * lock.
     */
    public void setConditions(int minx, int maxx) {
      this.minx = minx;
      this.maxx = maxx;
    }

    /**
     * Loops until killed: counts itself free, parks, then on waking either returns or processes
     * every channel and slice for its columns. addFreeThread runs inside the synchronized block,
     * so the Filter method cannot notify before the wait has begun.
     */
    public void run() {
      while (true) {
        synchronized (lock) {
          try {
            DilateSegmentY.this.addFreeThread();
            lock.wait();
          } catch (InterruptedException e) {
            // we got interrupted
            e.printStackTrace();
          }
        }
        // DO WORK
        if (Kill) {
          // we were asked to end.
          return;
        }
        // sewidthwidth is the index distance covering sewidth rows within one column,
        // sewidth*sizex.
        int type = DilateSegmentY.this.Type,
            sizex = DilateSegmentY.this.SizeX, sizey = DilateSegmentY.this.SizeY,
            sizez = DilateSegmentY.this.SizeZ, layer = DilateSegmentY.this.Layer,
            channel = DilateSegmentY.this.Channel, x, y, z, pos, end, start, c,
            sewidthwidth = DilateSegmentY.this.sewidth * sizex,
            aux, maxi;
        byte[] bytebufferin, bytebufferout;
        // Clears the counts at the start of each job; the cleanup loop at the end of each column
        // also brings them back to zero.
        Arrays.fill(Hist, 0);
        switch (type) {
          case FastMorphology.TYPE_BYTE:
            for (c = 0; c < channel; c++) {
              bytebufferin = (byte[]) DilateSegmentY.this.sigsin[c];
              bytebufferout = (byte[]) DilateSegmentY.this.sigsout[c];
              for (z = 0; z < sizez; z++) {
                x = minx;
                // pos is the index of row 0 of column x in slice z.
                pos = z * layer + x;
                while (x < maxx) {
                  // Phase 1 adds rows 0 to sewidth-1 without writing anything; 0 is the lowest
                  // unsigned byte, so it is a neutral start for the maximum.
                  maxi = 0;
                  end = pos + sewidthwidth;
                  for (y = pos; y < end; y += sizex) {
                    aux = bytebufferin[y] & 0xFF;
                    Hist[aux]++;
                    if (aux > maxi) {
                      maxi = aux;
                    }
                  }
                  // Phase 2 adds row y+sewidth and writes output y for y from 0 to sewidth-1. The
                  // window is clipped at the top edge, so output y is the maximum of rows 0 to
                  // y+sewidth.
                  for (y = pos; y < end; y += sizex) {
                    aux = bytebufferin[y + sewidthwidth] & 0xFF;
                    Hist[aux]++;
                    if (aux > maxi) {
                      maxi = aux;
                    }
                    bytebufferout[y] = (byte) maxi;
                  }
                  // Phase 3 covers rows sewidth to sizey-sewidth-1, where the whole window
                  // y-sewidth to y+sewidth fits. With sewidth=4 and sizey=10, phase 2 writes rows
                  // 0 to 3, phase 3 rows 4 and 5, and phase 4 rows 6 to 9.
                  start = pos + sewidthwidth;
                  end = pos + (sizey - DilateSegmentY.this.sewidth) * sizex;
                  for (y = start; y < end; y += sizex) {
                    aux = bytebufferin[y + sewidthwidth] & 0xFF;
                    Hist[aux]++;
                    if (aux > maxi) {
                      maxi = aux;
                    }
                    bytebufferout[y] = (byte) maxi;
                    // The output is written before the leaving row is removed, because that row
                    // still belongs to output y's window. maxi then moves down only to a value
                    // still counted; the window keeps at least sewidth rows, so the search stops
                    // before leaving the table.
                    Hist[bytebufferin[y - sewidthwidth] & 0xFF]--;
                    while (Hist[maxi] == 0) {
                      maxi--;
                    }
                  }
                  // Phase 4 handles the last sewidth rows, where no new row enters the window, so
                  // it only writes and removes.
                  start = end;
                  end = pos + layer;
                  for (y = start; y < end; y += sizex) {
                    bytebufferout[y] = (byte) maxi;
                    Hist[bytebufferin[y - sewidthwidth] & 0xFF]--;
                    while (Hist[maxi] == 0) {
                      maxi--;
                    }
                  }
                  // The window now holds rows sizey-sewidth to sizey-1; removing them leaves Hist
                  // all zero for the next column.
                  for (y = start; y < end; y += sizex) {
                    Hist[bytebufferin[y] & 0xFF]--;
                  }
                  // Columns of one slice are adjacent in memory, so the next column starts one
                  // index further.
                  x++;
                  pos++;
                }
              }
              bytebufferout = null;
              bytebufferin = null;
            }
            break;
          default:
            throw new IllegalArgumentException(
                "Type not supported (yet).");
        }
      }
    }
  }

  /**
   * Worker for double, float, int and unsigned-short channel arrays that dilates each column of
   * its x range with two linear passes, whose cost does not grow with sewidth. The first pass runs
   * down the column and stores a partial result in reverse order in a per-thread scratch column;
   * the second reads that buffer front to back, so it walks the column bottom-up, and writes the
   * final values in original order.
   */
  private class DilateYfmThread extends Thread {
    /**
     * Scratch columns of SizeY elements; only the one for the current type is kept, and the int
     * buffer serves both int and unsigned short.
     */
    private int minx, maxx, buffer[] = null;
    private float[] bufferfloat = null;
    private double[] bufferdouble = null;
    public final Object lock = new Object();
    private boolean Kill = false;

    public DilateYfmThread() {
    }

    /**
     * Drops the scratch buffers, sets the stop flag and wakes the worker so run can return.
     */
    synchronized public void Kill() {
      buffer = null;
      bufferfloat = null;
      bufferdouble = null;
      Kill = true;
      synchronized (lock) {
        lock.notify();
      }
    }

    /**
     * Besides the column range, sizes the scratch column from the shared Type and SizeY, so it has
     * to run after the Filter method has stored those fields. A buffer already of length SizeY is
     * reused. Throws for the byte type, which this worker has no branch for.
     */
    public void setConditions(int minx, int maxx) {
      this.minx = minx;
      this.maxx = maxx;
      switch (DilateSegmentY.this.Type) {
        case FastMorphology.TYPE_DOUBLE:
          buffer = null;
          bufferfloat = null;
          if ((bufferdouble == null)
              || (bufferdouble.length != DilateSegmentY.this.SizeY)) {
            bufferdouble = null;
            bufferdouble = new double[DilateSegmentY.this.SizeY];
          }
          break;
        case FastMorphology.TYPE_FLOAT:
          buffer = null;
          bufferdouble = null;
          if ((bufferfloat == null)
              || (bufferfloat.length != DilateSegmentY.this.SizeY)) {
            bufferfloat = null;
            bufferfloat = new float[DilateSegmentY.this.SizeY];
          }
          break;
        case FastMorphology.TYPE_SHORT:
        case FastMorphology.TYPE_INT:
          bufferdouble = null;
          bufferfloat = null;
          if ((buffer == null)
              || (buffer.length != DilateSegmentY.this.SizeY)) {
            buffer = null;
            buffer = new int[DilateSegmentY.this.SizeY];
          }
          break;
        default:
          throw new IllegalArgumentException(
              "Type not supported (yet).");
      }
    }

    /**
     * Same park-and-wake loop as the histogram worker; each wake either ends the thread or runs
     * one job over every channel and slice of its columns.
     */
    public void run() {
      while (true) {
        synchronized (lock) {
          try {
            DilateSegmentY.this.addFreeThread();
            lock.wait();
          } catch (InterruptedException e) {
            // we got interrupted
            e.printStackTrace();
          }
        }
        // DO WORK
        if (Kill) {
          // we were asked to end.
          return;
        }
        // Declarations /////////////////////////////////////////////////
        int type = DilateSegmentY.this.Type,
            sizex = DilateSegmentY.this.SizeX, sizey = DilateSegmentY.this.SizeY,
            sizez = DilateSegmentY.this.SizeZ, layer = DilateSegmentY.this.Layer,
            channel = DilateSegmentY.this.Channel, pos, nbprop, hs1 = sizey
                - DilateSegmentY.this.sewidth - 1,
            rowval, rowval_pre, T_pre, G_pre, T, G, x, y, z, c;
        // hs1, declared above, is sizey-sewidth-1. In the first pass T only accumulates for y
        // greater than hs1, which are the last sewidth rows of the column, and G can take T only
        // there.
        float frowval, frowval_pre, FT_pre, FG_pre, FT, FG;
        double drowval, drowval_pre, DT_pre, DG_pre, DT, DG;
        int[] intbufferin, intbufferout;
        float[] floatbufferin, floatbufferout;
        double[] doublebufferin, doublebufferout;
        short[] shortbufferin, shortbufferout;
        // Work to do ///////////////////////////////////////////////////
        switch (type) {
          case FastMorphology.TYPE_DOUBLE:
            for (c = 0; c < channel; c++) {
              doublebufferin = (double[]) DilateSegmentY.this.sigsin[c];
              doublebufferout = (double[]) DilateSegmentY.this.sigsout[c];
              for (z = 0; z < sizez; z++) {
                x = minx;
                pos = x + z * layer;
                while (x < maxx) {
                  // -Double.MAX_VALUE is the lowest finite double and serves as the empty value
                  // for T and G.
                  DT = -Double.MAX_VALUE;
                  DG = -Double.MAX_VALUE;
                  // nbprop counts for how many consecutive rows G has carried the same earlier
                  // value; once it reaches sewidth that value is out of the segment's reach and G
                  // restarts.
                  nbprop = 0;
                  // Along y
                  for (y = 0; y < sizey; y++) {
                    DT_pre = DT;
                    DG_pre = DG;
                    drowval = doublebufferin[pos + y * sizex];
                    // In this pass T holds the running maximum of the rows seen since G last
                    // restarted, but only within the last sewidth rows; elsewhere it stays empty.
                    if (y > hs1) {
                      if (DT_pre < drowval) {
                        DT = drowval;
                      } else {
                        DT = DT_pre;
                      }
                    } else {
                      DT = -Double.MAX_VALUE;
                    }
                    // G keeps the previous value while that value is larger than the current row
                    // and has been carried fewer than sewidth rows; otherwise it restarts from the
                    // current row, or from T in the last sewidth rows, and T and the count are
                    // cleared.
                    if ((DG_pre > drowval)
                        && (nbprop < DilateSegmentY.this.sewidth)) {
                      DG = DG_pre;
                      nbprop++;
                    } else {
                      if ((y > hs1) && (nbprop >= DilateSegmentY.this.sewidth)) {
                        DG = DT;
                      } else {
                        DG = drowval;
                      }
                      DT = -Double.MAX_VALUE;
                      nbprop = 0;
                    }
                    // For row y the first pass stores the larger of G and the input row sewidth
                    // rows above, at index sizey-y-1 so the buffer holds the column reversed. The
                    // top sewidth rows have no row that far above and store G alone.
                    if ((y - DilateSegmentY.this.sewidth) < 0) {
                      DilateYfmThread.this.bufferdouble[sizey - y - 1] = DG;
                    } else {
                      DilateYfmThread.this.bufferdouble[sizey - y - 1] = Math
                          .max(DG, doublebufferin[pos
                              + (y - DilateSegmentY.this.sewidth)
                              * sizex]);
                    }
                  }
                  // Inverted, along y
                  DT = -Double.MAX_VALUE;
                  DG = -Double.MAX_VALUE;
                  nbprop = 0;
                  drowval = -Double.MAX_VALUE;
                  drowval_pre = -Double.MAX_VALUE;
                  // Second pass over the reversed buffer, so it moves from the bottom of the
                  // column upward. Here T follows rising values: it takes the current value at y=0
                  // and whenever the value rises above both the previous value and T.
                  for (y = 0; y < sizey; y++) {
                    DT_pre = DT;
                    DG_pre = DG;
                    drowval_pre = drowval;
                    drowval = DilateYfmThread.this.bufferdouble[y];
                    if (y == 0) {
                      // At the beginning of the column
                      DT = drowval;
                    } else if ((drowval > drowval_pre)
                        && (DT < drowval)) {
                      DT = drowval;
                    } else {
                      DT = DT_pre;
                    }
                    if ((DG_pre > drowval)
                        && (nbprop < DilateSegmentY.this.sewidth)) {
                      DG = DG_pre;
                      nbprop++;
                    } else {
                      if (nbprop >= DilateSegmentY.this.sewidth) {
                        DG = DT;
                      } else {
                        DG = drowval;
                      }
                      DT = -Double.MAX_VALUE;
                      nbprop = 0;
                    }
                    // Output row sizey-y-1 gets the larger of G and the buffer value sewidth steps
                    // earlier in this pass, that is sewidth rows further down. Traced with
                    // sewidth=1 on the column [5,1,1]: the first pass leaves the buffer [1,5,5],
                    // and this pass writes 1, 5, 5 to rows 2, 1, 0, giving [5,5,1], the maximum
                    // over each row and its neighbours.
                    if (y < DilateSegmentY.this.sewidth) {
                      doublebufferout[pos + (sizey - y - 1)
                          * sizex] = DG;
                    } else {
                      doublebufferout[pos + (sizey - y - 1)
                          * sizex] = Math
                          .max(
                              DG,
                              DilateYfmThread.this.bufferdouble[y
                                  - DilateSegmentY.this.sewidth]);
                    }
                  }
                  // Next column of the slice is one index further on.
                  x++;
                  pos++;
                }
              }
              doublebufferout = null;
              doublebufferin = null;
            }
            break;
          // Same two passes for float, with -Float.MAX_VALUE as the empty value for T, G and the
          // row values.
          case FastMorphology.TYPE_FLOAT:
            for (c = 0; c < channel; c++) {
              floatbufferin = (float[]) DilateSegmentY.this.sigsin[c];
              floatbufferout = (float[]) DilateSegmentY.this.sigsout[c];
              for (z = 0; z < sizez; z++) {
                x = minx;
                pos = x + z * layer;
                while (x < maxx) {
                  FT = -Float.MAX_VALUE;
                  FG = -Float.MAX_VALUE;
                  nbprop = 0;
                  // Along y
                  for (y = 0; y < sizey; y++) {
                    FT_pre = FT;
                    FG_pre = FG;
                    frowval = floatbufferin[pos + y * sizex];
                    // T accumulates only in the last sewidth rows, as in the double branch.
                    if (y > hs1) {
                      if (FT_pre < frowval) {
                        FT = frowval;
                      } else {
                        FT = FT_pre;
                      }
                    } else {
                      FT = -Float.MAX_VALUE;
                    }
                    if ((FG_pre > frowval)
                        && (nbprop < DilateSegmentY.this.sewidth)) {
                      FG = FG_pre;
                      nbprop++;
                    } else {
                      if ((y > hs1) && (nbprop >= DilateSegmentY.this.sewidth)) {
                        FG = FT;
                      } else {
                        FG = frowval;
                      }
                      FT = -Float.MAX_VALUE;
                      nbprop = 0;
                    }
                    // Stored reversed into the float scratch column; rows closer than sewidth to
                    // the top store G alone.
                    if ((y - DilateSegmentY.this.sewidth) < 0) {
                      DilateYfmThread.this.bufferfloat[sizey - y - 1] = FG;
                    } else {
                      DilateYfmThread.this.bufferfloat[sizey - y - 1] = Math
                          .max(FG, floatbufferin[pos
                              + (y - DilateSegmentY.this.sewidth)
                              * sizex]);
                    }
                  }
                  // Inverted, along y
                  FT = -Float.MAX_VALUE;
                  FG = -Float.MAX_VALUE;
                  nbprop = 0;
                  frowval = -Float.MAX_VALUE;
                  frowval_pre = -Float.MAX_VALUE;
                  // Bottom-up pass over the reversed float buffer.
                  for (y = 0; y < sizey; y++) {
                    FT_pre = FT;
                    FG_pre = FG;
                    frowval_pre = frowval;
                    frowval = DilateYfmThread.this.bufferfloat[y];
                    if (y == 0) {
                      // At the beginning of the column
                      FT = frowval;
                    } else if ((frowval > frowval_pre)
                        && (FT < frowval)) {
                      FT = frowval;
                    } else {
                      FT = FT_pre;
                    }
                    if ((FG_pre > frowval)
                        && (nbprop < DilateSegmentY.this.sewidth)) {
                      FG = FG_pre;
                      nbprop++;
                    } else {
                      if (nbprop >= DilateSegmentY.this.sewidth) {
                        FG = FT;
                      } else {
                        FG = frowval;
                      }
                      FT = -Float.MAX_VALUE;
                      nbprop = 0;
                    }
                    // The first sewidth steps of this pass, which are the bottom sewidth rows,
                    // have no buffer value sewidth steps back and write G alone.
                    if (y < DilateSegmentY.this.sewidth) {
                      floatbufferout[pos + (sizey - y - 1)
                          * sizex] = FG;
                    } else {
                      floatbufferout[pos + (sizey - y - 1)
                          * sizex] = Math
                          .max(
                              FG,
                              DilateYfmThread.this.bufferfloat[y
                                  - DilateSegmentY.this.sewidth]);
                    }
                  }
                  x++;
                  pos++;
                }
              }
              floatbufferout = null;
              floatbufferin = null;
            }
            break;
          // Same two passes for int, with Integer.MIN_VALUE as the empty value.
          case FastMorphology.TYPE_INT:
            for (c = 0; c < channel; c++) {
              intbufferin = (int[]) DilateSegmentY.this.sigsin[c];
              intbufferout = (int[]) DilateSegmentY.this.sigsout[c];
              for (z = 0; z < sizez; z++) {
                x = minx;
                pos = x + z * layer;
                while (x < maxx) {
                  T = Integer.MIN_VALUE;
                  G = Integer.MIN_VALUE;
                  nbprop = 0;
                  // Along y
                  for (y = 0; y < sizey; y++) {
                    T_pre = T;
                    G_pre = G;
                    rowval = intbufferin[pos + y * sizex];
                    if (y > hs1) {
                      if (T_pre < rowval) {
                        T = rowval;
                      } else {
                        T = T_pre;
                      }
                    } else {
                      T = Integer.MIN_VALUE;
                    }
                    if ((G_pre > rowval)
                        && (nbprop < DilateSegmentY.this.sewidth)) {
                      G = G_pre;
                      nbprop++;
                    } else {
                      if ((y > hs1) && (nbprop >= DilateSegmentY.this.sewidth)) {
                        G = T;
                      } else {
                        G = rowval;
                      }
                      T = Integer.MIN_VALUE;
                      nbprop = 0;
                    }
                    // Reversed store into the int scratch column, combined with the input row
                    // sewidth above once that row exists.
                    if ((y - DilateSegmentY.this.sewidth) < 0) {
                      DilateYfmThread.this.buffer[sizey - y - 1] = G;
                    } else {
                      DilateYfmThread.this.buffer[sizey - y
                          - 1] = Math
                          .max(
                              G,
                              intbufferin[pos
                                  + (y - DilateSegmentY.this.sewidth)
                                  * sizex]);
                    }
                  }
                  // Inverted, along y
                  T = Integer.MIN_VALUE;
                  G = Integer.MIN_VALUE;
                  nbprop = 0;
                  rowval = Integer.MIN_VALUE;
                  rowval_pre = Integer.MIN_VALUE;
                  // Bottom-up pass over the int buffer, writing the final column.
                  for (y = 0; y < sizey; y++) {
                    T_pre = T;
                    G_pre = G;
                    rowval_pre = rowval;
                    rowval = DilateYfmThread.this.buffer[y];
                    if (y == 0) {
                      // At the beginning of the column
                      T = rowval;
                    } else if ((rowval > rowval_pre)
                        && (T < rowval)) {
                      T = rowval;
                    } else {
                      T = T_pre;
                    }
                    if ((G_pre > rowval)
                        && (nbprop < DilateSegmentY.this.sewidth)) {
                      G = G_pre;
                      nbprop++;
                    } else {
                      if (nbprop >= DilateSegmentY.this.sewidth) {
                        G = T;
                      } else {
                        G = rowval;
                      }
                      T = Integer.MIN_VALUE;
                      nbprop = 0;
                    }
                    if (y < DilateSegmentY.this.sewidth) {
                      intbufferout[pos + (sizey - y - 1)
                          * sizex] = G;
                    } else {
                      intbufferout[pos + (sizey - y - 1)
                          * sizex] = Math
                          .max(
                              G,
                              DilateYfmThread.this.buffer[y
                                  - DilateSegmentY.this.sewidth]);
                    }
                  }
                  x++;
                  pos++;
                }
              }
              intbufferout = null;
              intbufferin = null;
            }
            break;
          // Unsigned short: values are widened with & 0xFFFF into 0 to 65535, so 0 serves as the
          // empty value and comparisons follow the unsigned order. Results are narrowed back to
          // short when written.
          case FastMorphology.TYPE_SHORT:
            for (c = 0; c < channel; c++) {
              shortbufferin = (short[]) DilateSegmentY.this.sigsin[c];
              shortbufferout = (short[]) DilateSegmentY.this.sigsout[c];
              for (z = 0; z < sizez; z++) {
                x = minx;
                pos = x + z * layer;
                while (x < maxx) {
                  T = 0;
                  G = 0;
                  nbprop = 0;
                  // Along y
                  for (y = 0; y < sizey; y++) {
                    T_pre = T;
                    G_pre = G;
                    rowval = shortbufferin[pos + y * sizex]
                        & 0xFFFF;
                    if (y > hs1) {
                      if (T_pre < rowval) {
                        T = rowval;
                      } else {
                        T = T_pre;
                      }
                    } else {
                      T = 0;
                    }
                    if ((G_pre > rowval)
                        && (nbprop < DilateSegmentY.this.sewidth)) {
                      G = G_pre;
                      nbprop++;
                    } else {
                      if ((y > hs1) && (nbprop >= DilateSegmentY.this.sewidth)) {
                        G = T;
                      } else {
                        G = rowval;
                      }
                      T = 0;
                      nbprop = 0;
                    }
                    if ((y - DilateSegmentY.this.sewidth) < 0) {
                      DilateYfmThread.this.buffer[sizey - y - 1] = G;
                    } else {
                      // The input row sewidth above is masked the same way before the comparison,
                      // so a stored value of 0xFFFF counts as 65535, not -1.
                      DilateYfmThread.this.buffer[sizey - y - 1] = Math
                          .max(
                              G,
                              ((int) shortbufferin[pos
                                  + (y - DilateSegmentY.this.sewidth)
                                  * sizex]) & 0xFFFF);
                    }
                  }
                  // Inverted, along y
                  T = 0;
                  G = 0;
                  nbprop = 0;
                  rowval = 0;
                  rowval_pre = 0;
                  // Bottom-up pass; the int buffer already holds unsigned values, so no masking is
                  // needed here.
                  for (y = 0; y < sizey; y++) {
                    T_pre = T;
                    G_pre = G;
                    rowval_pre = rowval;
                    rowval = DilateYfmThread.this.buffer[y];
                    if (y == 0) {
                      // At the beginning of the column
                      T = rowval;
                    } else if ((rowval > rowval_pre)
                        && (T < rowval)) {
                      T = rowval;
                    } else {
                      T = T_pre;
                    }
                    if ((G_pre > rowval)
                        && (nbprop < DilateSegmentY.this.sewidth)) {
                      G = G_pre;
                      nbprop++;
                    } else {
                      if (nbprop >= DilateSegmentY.this.sewidth) {
                        G = T;
                      } else {
                        G = rowval;
                      }
                      T = 0;
                      nbprop = 0;
                    }
                    if (y < DilateSegmentY.this.sewidth) {
                      shortbufferout[pos + (sizey - y - 1)
                          * sizex] = (short) G;
                    } else {
                      // The value is at most 65535, so the cast to short keeps its 16 bits and the
                      // unsigned reading is preserved.
                      shortbufferout[pos + (sizey - y - 1)
                          * sizex] = (short) Math
                          .max(
                              G,
                              DilateYfmThread.this.buffer[y
                                  - DilateSegmentY.this.sewidth]);
                    }
                  }
                  x++;
                  pos++;
                }
              }
              shortbufferout = null;
              shortbufferin = null;
            }
            break;
          default:
            throw new IllegalArgumentException(
                "Type not supported (yet).");
        }
      }
    }
  }

  /**
   * Worker for every type that computes each output row of its row range directly: it copies the
   * input row, then folds in up to sewidth rows above and up to sewidth rows below, stopping at
   * the column edges, through ArrayMM calls over whole rows. Its cost grows linearly with sewidth;
   * the Filter methods pick it for short segments and for bytes in short columns.
   */
  private class DilateYavThread extends Thread {
    private int miny, maxy;
    public final Object lock = new Object();
    private boolean Kill = false;

    public DilateYavThread() {
    }

    /**
     * Sets the stop flag and wakes the worker; this worker holds no scratch buffers to release.
     */
    synchronized public void Kill() {
      Kill = true;
      synchronized (lock) {
        lock.notify();
      }
    }

    /**
     * Row range [miny, maxy) applied in every slice and channel; each output row depends only on
     * input rows, so bands can run in parallel.
     */
    public void setConditions(int miny, int maxy) {
      this.miny = miny;
      this.maxy = maxy;
    }

    public void run() {
      while (true) {
        synchronized (lock) {
          try {
            DilateSegmentY.this.addFreeThread();
            lock.wait();
          } catch (InterruptedException e) {
            // we got interrupted
            e.printStackTrace();
          }
        }
        // DO WORK
        if (Kill) {
          // we were asked to end.
          return;
        }
        // Each job starts by copying the shared geometry into locals.
        int type = DilateSegmentY.this.Type,
            sizex = DilateSegmentY.this.SizeX, sizey = DilateSegmentY.this.SizeY,
            sizez = DilateSegmentY.this.SizeZ, layer = DilateSegmentY.this.Layer,
            channel = DilateSegmentY.this.Channel, y, z, pos, s, c, p;
        int intbufferin[], intbufferout[];
        float floatbufferin[], floatbufferout[];
        double doublebufferin[], doublebufferout[];
        short shortbufferin[], shortbufferout[];
        byte bytebufferin[], bytebufferout[];
        // So much typing, it's annoying.
        switch (type) {
          case FastMorphology.TYPE_DOUBLE:
            for (c = 0; c < channel; c++) {
              doublebufferin = (double[]) DilateSegmentY.this.sigsin[c];
              doublebufferout = (double[]) DilateSegmentY.this.sigsout[c];
              for (z = 0; z < sizez; z++) {
                y = miny;
                // pos is the start of row y of slice z in this channel array.
                pos = z * layer + y * sizex;
                while (y < maxy) {
                  // The copy starts the output row as the input row itself, the centre of the
                  // segment, before its neighbours are folded in. Neighbours are read from the
                  // input array, so input and output need to be separate arrays for other workers'
                  // writes not to reach them.
                  System
                      .arraycopy(doublebufferin, pos, doublebufferout, pos, sizex);
                  // Rows above: s runs from -1 down to -sewidth and stops at row 0; with sewidth=3
                  // at y=1 only row 0 is folded in.
                  s = -1;
                  p = pos - sizex;
                  while ((-DilateSegmentY.this.sewidth <= s)
                      && (0 <= y + s)) {
                    ArrayMM.Maximum(doublebufferin, p,
                        doublebufferout, pos, doublebufferout, pos, sizex);
                    s--;
                    p -= sizex;
                  }
                  // Rows below: s runs from 1 up to sewidth and stops before row sizey; with
                  // sewidth=3 and sizey=5, row 3 folds in only row 4.
                  s = 1;
                  p = pos + sizex;
                  while ((s <= DilateSegmentY.this.sewidth) && (y + s < sizey)) {
                    ArrayMM.Maximum(doublebufferin, p,
                        doublebufferout, pos, doublebufferout, pos, sizex);
                    s++;
                    p += sizex;
                  }
                  // Next row of the band is one full row, sizex elements, further on.
                  y++;
                  pos += sizex;
                }
              }
              doublebufferout = null;
              doublebufferin = null;
            }
            break;
          // Same row-by-row procedure for float.
          case FastMorphology.TYPE_FLOAT:
            for (c = 0; c < channel; c++) {
              floatbufferin = (float[]) DilateSegmentY.this.sigsin[c];
              floatbufferout = (float[]) DilateSegmentY.this.sigsout[c];
              for (z = 0; z < sizez; z++) {
                y = miny;
                pos = z * layer + y * sizex;
                while (y < maxy) {
                  System
                      .arraycopy(floatbufferin, pos, floatbufferout, pos, sizex);
                  s = -1;
                  p = pos - sizex;
                  while ((-DilateSegmentY.this.sewidth <= s)
                      && (0 <= y + s)) {
                    ArrayMM.Maximum(floatbufferin, p,
                        floatbufferout, pos, floatbufferout, pos, sizex);
                    s--;
                    p -= sizex;
                  }
                  s = 1;
                  p = pos + sizex;
                  while ((s <= DilateSegmentY.this.sewidth) && (y + s < sizey)) {
                    ArrayMM.Maximum(floatbufferin, p,
                        floatbufferout, pos, floatbufferout, pos, sizex);
                    s++;
                    p += sizex;
                  }
                  y++;
                  pos += sizex;
                }
              }
              floatbufferout = null;
              floatbufferin = null;
            }
            break;
          // Same procedure for int.
          case FastMorphology.TYPE_INT:
            for (c = 0; c < channel; c++) {
              intbufferin = (int[]) DilateSegmentY.this.sigsin[c];
              intbufferout = (int[]) DilateSegmentY.this.sigsout[c];
              for (z = 0; z < sizez; z++) {
                y = miny;
                pos = z * layer + y * sizex;
                while (y < maxy) {
                  System.arraycopy(intbufferin, pos, intbufferout, pos, sizex);
                  s = -1;
                  p = pos - sizex;
                  while ((-DilateSegmentY.this.sewidth <= s)
                      && (0 <= y + s)) {
                    ArrayMM.Maximum(intbufferin, p, intbufferout, pos,
                        intbufferout, pos, sizex);
                    s--;
                    p -= sizex;
                  }
                  s = 1;
                  p = pos + sizex;
                  while ((s <= DilateSegmentY.this.sewidth) && (y + s < sizey)) {
                    ArrayMM.Maximum(intbufferin, p, intbufferout, pos,
                        intbufferout, pos, sizex);
                    s++;
                    p += sizex;
                  }
                  y++;
                  pos += sizex;
                }
              }
              intbufferout = null;
              intbufferin = null;
            }
            break;
          // Short rows are folded in through ArrayMM.MaximumUnsigned instead of ArrayMM.Maximum.
          case FastMorphology.TYPE_SHORT:
            for (c = 0; c < channel; c++) {
              shortbufferin = (short[]) DilateSegmentY.this.sigsin[c];
              shortbufferout = (short[]) DilateSegmentY.this.sigsout[c];
              for (z = 0; z < sizez; z++) {
                y = miny;
                pos = z * layer + y * sizex;
                while (y < maxy) {
                  System
                      .arraycopy(shortbufferin, pos, shortbufferout, pos, sizex);
                  s = -1;
                  p = pos - sizex;
                  while ((-DilateSegmentY.this.sewidth <= s)
                      && (0 <= y + s)) {
                    ArrayMM.MaximumUnsigned(shortbufferin, p,
                        shortbufferout, pos, shortbufferout, pos, sizex);
                    s--;
                    p -= sizex;
                  }
                  s = 1;
                  p = pos + sizex;
                  while ((s <= DilateSegmentY.this.sewidth) && (y + s < sizey)) {
                    ArrayMM.MaximumUnsigned(shortbufferin, p,
                        shortbufferout, pos, shortbufferout, pos, sizex);
                    s++;
                    p += sizex;
                  }
                  y++;
                  pos += sizex;
                }
              }
              shortbufferout = null;
              shortbufferin = null;
            }
            break;
          // Byte rows also go through ArrayMM.MaximumUnsigned; this branch is used when the
          // segment is short or the column has fewer than 2*sewidth rows.
          case FastMorphology.TYPE_BYTE:
            for (c = 0; c < channel; c++) {
              bytebufferin = (byte[]) DilateSegmentY.this.sigsin[c];
              bytebufferout = (byte[]) DilateSegmentY.this.sigsout[c];
              for (z = 0; z < sizez; z++) {
                y = miny;
                pos = z * layer + y * sizex;
                while (y < maxy) {
                  System
                      .arraycopy(bytebufferin, pos, bytebufferout, pos, sizex);
                  s = -1;
                  p = pos - sizex;
                  while ((-DilateSegmentY.this.sewidth <= s)
                      && (0 <= y + s)) {
                    ArrayMM.MaximumUnsigned(bytebufferin, p,
                        bytebufferout, pos, bytebufferout, pos, sizex);
                    s--;
                    p -= sizex;
                  }
                  s = 1;
                  p = pos + sizex;
                  while ((s <= DilateSegmentY.this.sewidth) && (y + s < sizey)) {
                    ArrayMM.MaximumUnsigned(bytebufferin, p,
                        bytebufferout, pos, bytebufferout, pos, sizex);
                    s++;
                    p += sizex;
                  }
                  y++;
                  pos += sizex;
                }
              }
              bytebufferout = null;
              bytebufferin = null;
            }
            break;
          default:
            throw new IllegalArgumentException(
                "Type not supported (yet).");
        }
      }
    }
  }

  /**
   * Interleaved counterpart of the byte histogram worker: for each column x of its range and each
   * channel c it runs the same four phases along a strided column whose elements lie sizex*channel
   * apart.
   */
  private class DilateInterYhistThread extends Thread {
    private int minx, maxx, Hist[] = new int[256];
    public final Object lock = new Object();
    private boolean Kill = false;

    public DilateInterYhistThread() {
    }

    /**
     * Drops the histogram, sets the stop flag and wakes the worker.
     */
    synchronized public void Kill() {
      Hist = null;
      Kill = true;
      synchronized (lock) {
        lock.notify();
      }
    }

    public void setConditions(int minx, int maxx) {
      this.minx = minx;
      this.maxx = maxx;
    }

    /**
     * Same park-and-wake loop; the job reads the single interleaved arrays sigin and sigout.
     */
    public void run() {
      while (true) {
        synchronized (lock) {
          try {
            DilateSegmentY.this.addFreeThread();
            lock.wait();
          } catch (InterruptedException e) {
            // we got interrupted
            e.printStackTrace();
          }
        }
        // DO WORK
        if (Kill) {
          // we were asked to end.
          return;
        }
        int type = DilateSegmentY.this.Type,
            sizex = DilateSegmentY.this.SizeX, sizey = DilateSegmentY.this.SizeY,
            sizez = DilateSegmentY.this.SizeZ, layer = DilateSegmentY.this.Layer,
            channel = DilateSegmentY.this.Channel, x, y, z, pos, end, start, c,
            sizexchannel = sizex * channel,
            layerchannel = layer * channel,
            sewidthwidthchannel = DilateSegmentY.this.sewidth * sizexchannel,
            aux, maxi;
        // Declared above: sizexchannel is the index step from one row to the next, layerchannel
        // the size of one interleaved slice, and sewidthwidthchannel the distance spanned by
        // sewidth rows.
        byte bytebufferin[], bytebufferout[];
        // Counts start at zero; each column's cleanup returns them to zero for the next channel or
        // column.
        Arrays.fill(Hist, 0);
        switch (type) {
          case FastMorphology.TYPE_BYTE:
            bytebufferin = (byte[]) DilateSegmentY.this.sigin;
            bytebufferout = (byte[]) DilateSegmentY.this.sigout;
            for (z = 0; z < sizez; z++) {
              for (x = minx; x < maxx; x++) {
                for (c = 0; c < channel; c++) {
                  maxi = 0;
                  // Index of row 0 for column x and channel c of slice z. With sizex=4, sizey=3
                  // and channel=3, layer is 12, and x=1, c=2, z=0 start at 5, then 17 and 29 for
                  // rows 1 and 2.
                  pos = (z * layer + x) * channel + c;
                  end = pos + sewidthwidthchannel;
                  // Phase 1 adds the first sewidth rows of this strided column.
                  for (y = pos; y < end; y += sizexchannel) {
                    aux = bytebufferin[y] & 0xFF;
                    Hist[aux]++;
                    if (aux > maxi) {
                      maxi = aux;
                    }
                  }
                  // Phase 2 adds rows sewidth to 2*sewidth-1 and writes the clipped outputs of
                  // rows 0 to sewidth-1.
                  for (y = pos; y < end; y += sizexchannel) {
                    aux = bytebufferin[y + sewidthwidthchannel] & 0xFF;
                    Hist[aux]++;
                    if (aux > maxi) {
                      maxi = aux;
                    }
                    bytebufferout[y] = (byte) maxi;
                  }
                  // Phase 3 covers the rows whose full window fits inside the column; output is
                  // written before the leaving row is removed.
                  start = pos + sewidthwidthchannel;
                  end = pos + (sizey - DilateSegmentY.this.sewidth) * sizexchannel;
                  for (y = start; y < end; y += sizexchannel) {
                    aux = bytebufferin[y + sewidthwidthchannel] & 0xFF;
                    Hist[aux]++;
                    if (aux > maxi) {
                      maxi = aux;
                    }
                    bytebufferout[y] = (byte) maxi;
                    Hist[bytebufferin[y - sewidthwidthchannel] & 0xFF]--;
                    while (Hist[maxi] == 0) {
                      maxi--;
                    }
                  }
                  start = end;
                  // End is one slice further on, just past the last row of this column and
                  // channel.
                  end = pos + layerchannel;
                  for (y = start; y < end; y += sizexchannel) {
                    bytebufferout[y] = (byte) maxi;
                    Hist[bytebufferin[y - sewidthwidthchannel] & 0xFF]--;
                    while (Hist[maxi] == 0) {
                      maxi--;
                    }
                  }
                  // Removes the last sewidth rows still in the window so Hist is zero for the next
                  // channel.
                  for (y = start; y < end; y += sizexchannel) {
                    Hist[bytebufferin[y] & 0xFF]--;
                  }
                }
              }
            }
            bytebufferout = null;
            bytebufferin = null;
            break;
          default:
            throw new IllegalArgumentException(
                "Type not supported (yet).");
        }
      }
    }
  }

  /**
   * Restricted to signal of 1 channel.
   */
  private class DilateInterYfmThread extends Thread {
    /**
     * Scratch columns as in the per-channel propagation worker. With one channel the interleaved
     * array has the same layout as a plain channel array, so the job matches that worker apart
     * from reading sigin and sigout.
     */
    private int minx, maxx, buffer[] = null;
    private float[] bufferfloat = null;
    private double[] bufferdouble = null;
    public final Object lock = new Object();
    private boolean Kill = false;

    public DilateInterYfmThread() {
    }

    /**
     * Drops the scratch buffers, sets the stop flag and wakes the worker.
     */
    synchronized public void Kill() {
      buffer = null;
      bufferfloat = null;
      bufferdouble = null;
      Kill = true;
      synchronized (lock) {
        lock.notify();
      }
    }

    /**
     * Throws when Channel is not 1; FilterInterlaced stores Channel before calling this and picks
     * this worker only for one channel. The buffer is then sized from Type and SizeY as in the
     * per-channel worker.
     */
    public void setConditions(int minx, int maxx) {
      if (DilateSegmentY.this.Channel != 1) {
        throw new IllegalArgumentException(
            "Only single channel signal supported (so far).");
      }
      this.minx = minx;
      this.maxx = maxx;
      switch (DilateSegmentY.this.Type) {
        case FastMorphology.TYPE_DOUBLE:
          buffer = null;
          bufferfloat = null;
          if ((bufferdouble == null)
              || (bufferdouble.length != DilateSegmentY.this.SizeY)) {
            bufferdouble = null;
            bufferdouble = new double[DilateSegmentY.this.SizeY];
          }
          break;
        case FastMorphology.TYPE_FLOAT:
          buffer = null;
          bufferdouble = null;
          if ((bufferfloat == null)
              || (bufferfloat.length != DilateSegmentY.this.SizeY)) {
            bufferfloat = null;
            bufferfloat = new float[DilateSegmentY.this.SizeY];
          }
          break;
        case FastMorphology.TYPE_SHORT:
        case FastMorphology.TYPE_INT:
          bufferdouble = null;
          bufferfloat = null;
          if ((buffer == null)
              || (buffer.length != DilateSegmentY.this.SizeY)) {
            buffer = null;
            buffer = new int[DilateSegmentY.this.SizeY];
          }
          break;
        default:
          throw new IllegalArgumentException("Type not supported (yet).");
      }
    }

    /**
     * Same park-and-wake loop as the other workers.
     */
    public void run() {
      while (true) {
        synchronized (lock) {
          try {
            DilateSegmentY.this.addFreeThread();
            lock.wait();
          } catch (InterruptedException e) {
            // we got interrupted
            e.printStackTrace();
          }
        }
        // DO WORK
        if (Kill) {
          // we were asked to end.
          return;
        }
        // Declarations /////////////////////////////////////////////////
        int type = DilateSegmentY.this.Type,
            sizex = DilateSegmentY.this.SizeX, sizey = DilateSegmentY.this.SizeY,
            sizez = DilateSegmentY.this.SizeZ, layer = DilateSegmentY.this.Layer,
            pos, nbprop,
            hs1 = sizey - DilateSegmentY.this.sewidth - 1,
            rowval, rowval_pre, T_pre, G_pre, T, G, x, y, z;
        // hs1, declared above, marks the last sewidth rows where the first pass lets T accumulate.
        float frowval, frowval_pre, FT_pre, FG_pre, FT, FG;
        double drowval, drowval_pre, DT_pre, DG_pre, DT, DG;
        int[] intbufferin, intbufferout;
        float[] floatbufferin, floatbufferout;
        double[] doublebufferin, doublebufferout;
        short[] shortbufferin, shortbufferout;
        // Work to do ///////////////////////////////////////////////////
        switch (type) {
          case FastMorphology.TYPE_DOUBLE:
            doublebufferin = (double[]) DilateSegmentY.this.sigin;
            doublebufferout = (double[]) DilateSegmentY.this.sigout;
            // Single channel, so column x of slice z starts at x + z*layer and rows lie sizex
            // apart.
            for (z = 0; z < sizez; z++) {
              x = minx;
              pos = x + z * layer;
              while (x < maxx) {
                DT = -Double.MAX_VALUE;
                DG = -Double.MAX_VALUE;
                nbprop = 0;
                // Along y
                for (y = 0; y < sizey; y++) {
                  DT_pre = DT;
                  DG_pre = DG;
                  drowval = doublebufferin[pos + y * sizex];
                  if (y > hs1) {
                    if (DT_pre < drowval) {
                      DT = drowval;
                    } else {
                      DT = DT_pre;
                    }
                  } else {
                    DT = -Double.MAX_VALUE;
                  }
                  if ((DG_pre > drowval)
                      && (nbprop < DilateSegmentY.this.sewidth)) {
                    DG = DG_pre;
                    nbprop++;
                  } else {
                    if ((y > hs1) && (nbprop >= DilateSegmentY.this.sewidth)) {
                      DG = DT;
                    } else {
                      DG = drowval;
                    }
                    DT = -Double.MAX_VALUE;
                    nbprop = 0;
                  }
                  // Rows nearer than sewidth to the top store G alone; later rows also take the
                  // input row sewidth above; storage is reversed.
                  if ((y - DilateSegmentY.this.sewidth) < 0) {
                    DilateInterYfmThread.this.bufferdouble[sizey - y - 1] = DG;
                  } else {
                    DilateInterYfmThread.this.bufferdouble[sizey - y - 1] = Math
                        .max(DG, doublebufferin[pos
                            + (y - DilateSegmentY.this.sewidth)
                            * sizex]);
                  }
                }
                // Inverted, along y
                DT = -Double.MAX_VALUE;
                DG = -Double.MAX_VALUE;
                nbprop = 0;
                drowval = -Double.MAX_VALUE;
                drowval_pre = -Double.MAX_VALUE;
                // Bottom-up pass over the reversed buffer, writing the final column in original
                // order.
                for (y = 0; y < sizey; y++) {
                  DT_pre = DT;
                  DG_pre = DG;
                  drowval_pre = drowval;
                  drowval = DilateInterYfmThread.this.bufferdouble[y];
                  if (y == 0) {
                    // At the beginning of the column
                    DT = drowval;
                  } else if ((drowval > drowval_pre)
                      && (DT < drowval)) {
                    DT = drowval;
                  } else {
                    DT = DT_pre;
                  }
                  if ((DG_pre > drowval)
                      && (nbprop < DilateSegmentY.this.sewidth)) {
                    DG = DG_pre;
                    nbprop++;
                  } else {
                    if (nbprop >= DilateSegmentY.this.sewidth) {
                      DG = DT;
                    } else {
                      DG = drowval;
                    }
                    DT = -Double.MAX_VALUE;
                    nbprop = 0;
                  }
                  if (y < DilateSegmentY.this.sewidth) {
                    doublebufferout[pos + (sizey - y - 1)
                        * sizex] = DG;
                  } else {
                    doublebufferout[pos + (sizey - y - 1)
                        * sizex] = Math
                        .max(
                            DG,
                            DilateInterYfmThread.this.bufferdouble[y
                                - DilateSegmentY.this.sewidth]);
                  }
                }
                x++;
                pos++;
              }
            }
            doublebufferout = null;
            doublebufferin = null;
            break;
          case FastMorphology.TYPE_FLOAT:
            floatbufferin = (float[]) DilateSegmentY.this.sigin;
            floatbufferout = (float[]) DilateSegmentY.this.sigout;
            // Float version of the same two passes, with -Float.MAX_VALUE as the empty value.
            for (z = 0; z < sizez; z++) {
              x = minx;
              pos = x + z * layer;
              while (x < maxx) {
                FT = -Float.MAX_VALUE;
                FG = -Float.MAX_VALUE;
                nbprop = 0;
                // Along y
                for (y = 0; y < sizey; y++) {
                  FT_pre = FT;
                  FG_pre = FG;
                  frowval = floatbufferin[pos + y * sizex];
                  if (y > hs1) {
                    if (FT_pre < frowval) {
                      FT = frowval;
                    } else {
                      FT = FT_pre;
                    }
                  } else {
                    FT = -Float.MAX_VALUE;
                  }
                  if ((FG_pre > frowval)
                      && (nbprop < DilateSegmentY.this.sewidth)) {
                    FG = FG_pre;
                    nbprop++;
                  } else {
                    if ((y > hs1) && (nbprop >= DilateSegmentY.this.sewidth)) {
                      FG = FT;
                    } else {
                      FG = frowval;
                    }
                    FT = -Float.MAX_VALUE;
                    nbprop = 0;
                  }
                  // Reversed store into the float scratch column.
                  if ((y - DilateSegmentY.this.sewidth) < 0) {
                    DilateInterYfmThread.this.bufferfloat[sizey - y - 1] = FG;
                  } else {
                    DilateInterYfmThread.this.bufferfloat[sizey - y - 1] = Math
                        .max(FG, floatbufferin[pos
                            + (y - DilateSegmentY.this.sewidth)
                            * sizex]);
                  }
                }
                // Inverted, along y
                FT = -Float.MAX_VALUE;
                FG = -Float.MAX_VALUE;
                nbprop = 0;
                frowval = -Float.MAX_VALUE;
                frowval_pre = -Float.MAX_VALUE;
                for (y = 0; y < sizey; y++) {
                  FT_pre = FT;
                  FG_pre = FG;
                  frowval_pre = frowval;
                  frowval = DilateInterYfmThread.this.bufferfloat[y];
                  if (y == 0) {
                    // At the beginning of the column
                    FT = frowval;
                  } else if ((frowval > frowval_pre)
                      && (FT < frowval)) {
                    FT = frowval;
                  } else {
                    FT = FT_pre;
                  }
                  if ((FG_pre > frowval)
                      && (nbprop < DilateSegmentY.this.sewidth)) {
                    FG = FG_pre;
                    nbprop++;
                  } else {
                    if (nbprop >= DilateSegmentY.this.sewidth) {
                      FG = FT;
                    } else {
                      FG = frowval;
                    }
                    FT = -Float.MAX_VALUE;
                    nbprop = 0;
                  }
                  // Final float output; the bottom sewidth rows take G alone.
                  if (y < DilateSegmentY.this.sewidth) {
                    floatbufferout[pos + (sizey - y - 1)
                        * sizex] = FG;
                  } else {
                    floatbufferout[pos + (sizey - y - 1)
                        * sizex] = Math
                        .max(
                            FG,
                            DilateInterYfmThread.this.bufferfloat[y
                                - DilateSegmentY.this.sewidth]);
                  }
                }
                x++;
                pos++;
              }
            }
            floatbufferout = null;
            floatbufferin = null;
            break;
          case FastMorphology.TYPE_INT:
            intbufferin = (int[]) DilateSegmentY.this.sigin;
            intbufferout = (int[]) DilateSegmentY.this.sigout;
            // Int version, with Integer.MIN_VALUE as the empty value.
            for (z = 0; z < sizez; z++) {
              x = minx;
              pos = x + z * layer;
              while (x < maxx) {
                T = Integer.MIN_VALUE;
                G = Integer.MIN_VALUE;
                nbprop = 0;
                // Along y
                for (y = 0; y < sizey; y++) {
                  T_pre = T;
                  G_pre = G;
                  rowval = intbufferin[pos + y * sizex];
                  if (y > hs1) {
                    if (T_pre < rowval) {
                      T = rowval;
                    } else {
                      T = T_pre;
                    }
                  } else {
                    T = Integer.MIN_VALUE;
                  }
                  if ((G_pre > rowval)
                      && (nbprop < DilateSegmentY.this.sewidth)) {
                    G = G_pre;
                    nbprop++;
                  } else {
                    if ((y > hs1) && (nbprop >= DilateSegmentY.this.sewidth)) {
                      G = T;
                    } else {
                      G = rowval;
                    }
                    T = Integer.MIN_VALUE;
                    nbprop = 0;
                  }
                  if ((y - DilateSegmentY.this.sewidth) < 0) {
                    DilateInterYfmThread.this.buffer[sizey - y - 1] = G;
                  } else {
                    DilateInterYfmThread.this.buffer[sizey - y
                        - 1] = Math
                        .max(
                            G,
                            intbufferin[pos
                                + (y - DilateSegmentY.this.sewidth)
                                * sizex]);
                  }
                }
                // Inverted, along y
                T = Integer.MIN_VALUE;
                G = Integer.MIN_VALUE;
                nbprop = 0;
                rowval = Integer.MIN_VALUE;
                rowval_pre = Integer.MIN_VALUE;
                // Bottom-up pass over the int scratch column.
                for (y = 0; y < sizey; y++) {
                  T_pre = T;
                  G_pre = G;
                  rowval_pre = rowval;
                  rowval = DilateInterYfmThread.this.buffer[y];
                  if (y == 0) {
                    // At the beginning of the column
                    T = rowval;
                  } else if ((rowval > rowval_pre)
                      && (T < rowval)) {
                    T = rowval;
                  } else {
                    T = T_pre;
                  }
                  if ((G_pre > rowval)
                      && (nbprop < DilateSegmentY.this.sewidth)) {
                    G = G_pre;
                    nbprop++;
                  } else {
                    if (nbprop >= DilateSegmentY.this.sewidth) {
                      G = T;
                    } else {
                      G = rowval;
                    }
                    T = Integer.MIN_VALUE;
                    nbprop = 0;
                  }
                  if (y < DilateSegmentY.this.sewidth) {
                    intbufferout[pos + (sizey - y - 1)
                        * sizex] = G;
                  } else {
                    intbufferout[pos + (sizey - y - 1)
                        * sizex] = Math
                        .max(
                            G,
                            DilateInterYfmThread.this.buffer[y
                                - DilateSegmentY.this.sewidth]);
                  }
                }
                x++;
                pos++;
              }
            }
            intbufferout = null;
            intbufferin = null;
            break;
          case FastMorphology.TYPE_SHORT:
            shortbufferin = (short[]) DilateSegmentY.this.sigin;
            shortbufferout = (short[]) DilateSegmentY.this.sigout;
            // Unsigned short version: values are masked with 0xFFFF on reading and 0 is the empty
            // value.
            for (z = 0; z < sizez; z++) {
              x = minx;
              pos = x + z * layer;
              while (x < maxx) {
                T = 0;
                G = 0;
                nbprop = 0;
                // Along y
                for (y = 0; y < sizey; y++) {
                  T_pre = T;
                  G_pre = G;
                  rowval = shortbufferin[pos + y * sizex]
                      & 0xFFFF;
                  if (y > hs1) {
                    if (T_pre < rowval) {
                      T = rowval;
                    } else {
                      T = T_pre;
                    }
                  } else {
                    T = 0;
                  }
                  if ((G_pre > rowval)
                      && (nbprop < DilateSegmentY.this.sewidth)) {
                    G = G_pre;
                    nbprop++;
                  } else {
                    if ((y > hs1) && (nbprop >= DilateSegmentY.this.sewidth)) {
                      G = T;
                    } else {
                      G = rowval;
                    }
                    T = 0;
                    nbprop = 0;
                  }
                  if ((y - DilateSegmentY.this.sewidth) < 0) {
                    DilateInterYfmThread.this.buffer[sizey - y - 1] = G;
                  } else {
                    // The input row sewidth above is masked too, so both sides of the comparison
                    // lie in 0 to 65535.
                    DilateInterYfmThread.this.buffer[sizey - y - 1] = Math
                        .max(
                            G,
                            ((int) shortbufferin[pos
                                + (y - DilateSegmentY.this.sewidth)
                                * sizex]) & 0xFFFF);
                  }
                }
                // Inverted, along y
                T = 0;
                G = 0;
                nbprop = 0;
                rowval = 0;
                rowval_pre = 0;
                for (y = 0; y < sizey; y++) {
                  T_pre = T;
                  G_pre = G;
                  rowval_pre = rowval;
                  rowval = DilateInterYfmThread.this.buffer[y];
                  if (y == 0) {
                    // At the beginning of the column
                    T = rowval;
                  } else if ((rowval > rowval_pre)
                      && (T < rowval)) {
                    T = rowval;
                  } else {
                    T = T_pre;
                  }
                  if ((G_pre > rowval)
                      && (nbprop < DilateSegmentY.this.sewidth)) {
                    G = G_pre;
                    nbprop++;
                  } else {
                    if (nbprop >= DilateSegmentY.this.sewidth) {
                      G = T;
                    } else {
                      G = rowval;
                    }
                    T = 0;
                    nbprop = 0;
                  }
                  if (y < DilateSegmentY.this.sewidth) {
                    shortbufferout[pos + (sizey - y - 1)
                        * sizex] = (short) G;
                  } else {
                    // Values stay within 0 to 65535, so the cast to short keeps the unsigned
                    // reading intact.
                    shortbufferout[pos + (sizey - y - 1)
                        * sizex] = (short) Math
                        .max(
                            G,
                            DilateInterYfmThread.this.buffer[y
                                - DilateSegmentY.this.sewidth]);
                  }
                }
                x++;
                pos++;
              }
            }
            shortbufferout = null;
            shortbufferin = null;
            break;
          default:
            throw new IllegalArgumentException(
                "Type not supported (yet).");
        }
      }
    }
  }

  /**
   * Row-maximum worker for the interleaved array: one row of sizex*channel elements holds every
   * channel, so each whole-row operation handles all channels at once and no channel loop is
   * needed.
   */
  private class DilateInterYavThread extends Thread {
    private int miny, maxy;
    public final Object lock = new Object();
    private boolean Kill = false;

    public DilateInterYavThread() {
    }

    /**
     * Sets the stop flag and wakes the worker.
     */
    synchronized public void Kill() {
      Kill = true;
      synchronized (lock) {
        lock.notify();
      }
    }

    /**
     * Row range [miny, maxy) applied to every slice.
     */
    public void setConditions(int miny, int maxy) {
      this.miny = miny;
      this.maxy = maxy;
    }

    /**
     * Same park-and-wake loop as the other workers, reading sigin and sigout.
     */
    public void run() {
      while (true) {
        synchronized (lock) {
          try {
            DilateSegmentY.this.addFreeThread();
            lock.wait();
          } catch (InterruptedException e) {
            // we got interrupted
            e.printStackTrace();
          }
        }
        // DO WORK
        if (Kill) {
          // we were asked to end.
          return;
        }
        int type = DilateSegmentY.this.Type,
            sizex = DilateSegmentY.this.SizeX, sizey = DilateSegmentY.this.SizeY,
            sizez = DilateSegmentY.this.SizeZ, layer = DilateSegmentY.this.Layer,
            channel = DilateSegmentY.this.Channel,
            sizexchannel = DilateSegmentY.this.SizeX * DilateSegmentY.this.Channel, y, z, pos, s, p;
        int intbufferin[], intbufferout[];
        float floatbufferin[], floatbufferout[];
        double doublebufferin[], doublebufferout[];
        short shortbufferin[], shortbufferout[];
        byte bytebufferin[], bytebufferout[];
        // So much typing, it's annoying.
        switch (type) {
          case FastMorphology.TYPE_DOUBLE:
            doublebufferin = (double[]) DilateSegmentY.this.sigin;
            doublebufferout = (double[]) DilateSegmentY.this.sigout;
            for (z = 0; z < sizez; z++) {
              y = miny;
              // Start of row y in slice z; with channel=3 and sizex=4, row 2 of slice 0 starts at
              // (0 + 8)*3 = 24.
              pos = (z * layer + y * sizex) * channel;
              while (y < maxy) {
                // The output row starts as the centre input row, all channels together.
                System.arraycopy(doublebufferin, pos, doublebufferout, pos,
                    sizexchannel);
                s = -1;
                // Rows above, up to sewidth of them, each one sizexchannel elements back, stopping
                // at row 0.
                p = pos - sizexchannel;
                while ((-DilateSegmentY.this.sewidth <= s)
                    && (0 <= y + s)) {
                  ArrayMM.Maximum(doublebufferin, p, doublebufferout, pos,
                      doublebufferout, pos, sizexchannel);
                  s--;
                  p -= sizexchannel;
                }
                s = 1;
                // Rows below, up to sewidth of them, stopping before row sizey.
                p = pos + sizexchannel;
                while ((s <= DilateSegmentY.this.sewidth) && (y + s < sizey)) {
                  ArrayMM.Maximum(doublebufferin, p, doublebufferout, pos,
                      doublebufferout, pos, sizexchannel);
                  s++;
                  p += sizexchannel;
                }
                y++;
                // Next row of the band is sizex*channel elements further on.
                pos += sizexchannel;
              }
            }
            doublebufferout = null;
            doublebufferin = null;
            break;
          // Same row-by-row procedure for float.
          case FastMorphology.TYPE_FLOAT:
            floatbufferin = (float[]) DilateSegmentY.this.sigin;
            floatbufferout = (float[]) DilateSegmentY.this.sigout;
            for (z = 0; z < sizez; z++) {
              y = miny;
              pos = (z * layer + y * sizex) * channel;
              while (y < maxy) {
                System.arraycopy(floatbufferin, pos, floatbufferout, pos,
                    sizexchannel);
                s = -1;
                p = pos - sizexchannel;
                while ((-DilateSegmentY.this.sewidth <= s)
                    && (0 <= y + s)) {
                  ArrayMM.Maximum(floatbufferin, p, floatbufferout, pos,
                      floatbufferout, pos, sizexchannel);
                  s--;
                  p -= sizexchannel;
                }
                s = 1;
                p = pos + sizexchannel;
                while ((s <= DilateSegmentY.this.sewidth) && (y + s < sizey)) {
                  ArrayMM.Maximum(floatbufferin, p, floatbufferout, pos,
                      floatbufferout, pos, sizexchannel);
                  s++;
                  p += sizexchannel;
                }
                y++;
                pos += sizexchannel;
              }
            }
            floatbufferout = null;
            floatbufferin = null;
            break;
          // Same procedure for int.
          case FastMorphology.TYPE_INT:
            intbufferin = (int[]) DilateSegmentY.this.sigin;
            intbufferout = (int[]) DilateSegmentY.this.sigout;
            for (z = 0; z < sizez; z++) {
              y = miny;
              pos = (z * layer + y * sizex) * channel;
              while (y < maxy) {
                System.arraycopy(intbufferin, pos, intbufferout, pos,
                    sizexchannel);
                s = -1;
                p = pos - sizexchannel;
                while ((-DilateSegmentY.this.sewidth <= s)
                    && (0 <= y + s)) {
                  ArrayMM.Maximum(intbufferin, p, intbufferout, pos,
                      intbufferout, pos, sizexchannel);
                  s--;
                  p -= sizexchannel;
                }
                s = 1;
                p = pos + sizexchannel;
                while ((s <= DilateSegmentY.this.sewidth) && (y + s < sizey)) {
                  ArrayMM.Maximum(intbufferin, p, intbufferout, pos,
                      intbufferout, pos, sizexchannel);
                  s++;
                  p += sizexchannel;
                }
                y++;
                pos += sizexchannel;
              }
            }
            intbufferout = null;
            intbufferin = null;
            break;
          // Short rows go through ArrayMM.MaximumUnsigned, as in the per-channel worker.
          case FastMorphology.TYPE_SHORT:
            shortbufferin = (short[]) DilateSegmentY.this.sigin;
            shortbufferout = (short[]) DilateSegmentY.this.sigout;
            for (z = 0; z < sizez; z++) {
              y = miny;
              pos = (z * layer + y * sizex) * channel;
              while (y < maxy) {
                System.arraycopy(shortbufferin, pos, shortbufferout, pos,
                    sizexchannel);
                s = -1;
                p = pos - sizexchannel;
                while ((-DilateSegmentY.this.sewidth <= s)
                    && (0 <= y + s)) {
                  ArrayMM.MaximumUnsigned(shortbufferin, p, shortbufferout,
                      pos, shortbufferout, pos, sizexchannel);
                  s--;
                  p -= sizexchannel;
                }
                s = 1;
                p = pos + sizexchannel;
                while ((s <= DilateSegmentY.this.sewidth) && (y + s < sizey)) {
                  ArrayMM.MaximumUnsigned(shortbufferin, p, shortbufferout,
                      pos, shortbufferout, pos, sizexchannel);
                  s++;
                  p += sizexchannel;
                }
                y++;
                pos += sizexchannel;
              }
            }
            shortbufferout = null;
            shortbufferin = null;
            break;
          // Byte rows also use ArrayMM.MaximumUnsigned; FilterInterlaced picks this branch for
          // short segments and for columns of fewer than 2*sewidth rows.
          case FastMorphology.TYPE_BYTE:
            bytebufferin = (byte[]) DilateSegmentY.this.sigin;
            bytebufferout = (byte[]) DilateSegmentY.this.sigout;
            for (z = 0; z < sizez; z++) {
              y = miny;
              pos = (z * layer + y * sizex) * channel;
              while (y < maxy) {
                System.arraycopy(bytebufferin, pos, bytebufferout, pos,
                    sizexchannel);
                s = -1;
                p = pos - sizexchannel;
                while ((-DilateSegmentY.this.sewidth <= s)
                    && (0 <= y + s)) {
                  ArrayMM.MaximumUnsigned(bytebufferin, p, bytebufferout, pos,
                      bytebufferout, pos, sizexchannel);
                  s--;
                  p -= sizexchannel;
                }
                s = 1;
                p = pos + sizexchannel;
                while ((s <= DilateSegmentY.this.sewidth) && (y + s < sizey)) {
                  ArrayMM.MaximumUnsigned(bytebufferin, p, bytebufferout, pos,
                      bytebufferout, pos, sizexchannel);
                  s++;
                  p += sizexchannel;
                }
                y++;
                pos += sizexchannel;
              }
            }
            bytebufferout = null;
            bytebufferin = null;
            break;
          default:
            throw new IllegalArgumentException(
                "Type not supported (yet).");
        }
      }
    }
  }
}
