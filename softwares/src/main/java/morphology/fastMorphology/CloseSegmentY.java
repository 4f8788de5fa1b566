/*
 * Performs a grayscale closing along the Y axis with a vertical segment of sewidth pixels. In each
 * column, every run of values lower than the levels around it and strictly shorter than sewidth is
 * raised to the lower of those levels, and the top and bottom borders act as walls. The Filter
 * overloads first settle sewidth, either from a structuring element as 2*order+1, from Parameters,
 * or as a direct argument. They then split the columns of a BufferedImage, or the z index range of
 * a DV, among nbCPU persistent worker threads. Workers report idle through addFreeThread, and the
 * caller waits on this object until nbFreeThreads reaches nbCPU, so each call returns only after
 * the result is written.
 */
package morphology.fastMorphology;

import arrays.ArrayNew;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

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

public class CloseSegmentY implements MorphoFilter
{
  /**
   * Worker pool for BufferedImage inputs; its length is the nbCPU of the last image call, and it
   * is null before the first call and after Kill.
   */
  private CloseSegmentYThread[] threads = null;
  /**
   * Separate worker pool for DV inputs, managed the same way as threads so the two kinds of input
   * never share workers.
   */
  private Close3dSegmentYThread[] threads3d = null;
  /**
   * Number of workers that have reported idle since the last reset; incremented only in
   * addFreeThread and set back to 0 by the Filter methods before they start or dispatch workers.
   */
  private int nbFreeThreads = 0;
  /**
   * Segment length along Y in pixels. Zero is the unset value, and the overloads that take no
   * explicit width refuse to run while it is zero.
   */
  private int sewidth = 0;

  public CloseSegmentY()
  {
  }

  /**
   * Stops both pools: each worker's Kill sets its flag and wakes it, so its run loop returns.
   * Nulling the arrays makes the next Filter call build fresh pools.
   */
  public synchronized void Kill()
  {
    if (threads != null)
    {
      for (int i=0;i<threads.length;i++)
      {
        threads[i].Kill();
        threads[i] = null;
      }
    }
    threads = null;

    if (threads3d != null)
    {
      for (int i=0;i<threads3d.length;i++)
      {
        threads3d[i].Kill();
        threads3d[i] = null;
      }
    }
    threads3d = null;
  }

  /**
   * The width derived from se stays in sewidth, so later calls without a structuring element reuse
   * it.
   */
  public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
  {
    setStructuringElement(se);
    return Filter(source,nbCPU);
  }

  public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
  {
    setStructuringElement(se);
    Filter(source,result,nbCPU);
  }

  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU)
  {
    // The new result goes through the same dimension-and-type check as a caller-supplied one in
    // the overload it reaches.
    BufferedImage result = ImageNew.Same(source);
    Filter(source,result,nbCPU);
    return result;
  }

  @Override
  public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
  {
    // A filter used before any width was set through a structuring element, Parameters or an
    // explicit Filter call stops here.
    if (sewidth==0)
      throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
    Filter(source,sewidth,result,nbCPU);
  }

  /**
   * Core image dispatch. nbCPU must be at least 1: with 0 the division below throws
   * ArithmeticException. Columns are split into contiguous half-open ranges, one per worker, and
   * the call blocks until every worker has finished its range.
   */
  public void Filter(BufferedImage source, int sewidth, BufferedImage result, int nbCPU)
  {
    if (!ImageTools.areDimensionsAndTypeEqual(source,result))
      throw new IllegalArgumentException("Image source and result have different dimensions or type.");
    // Stored so Parameters, BorderEffectSizeY and Clone report the width actually used.
    this.sewidth = sewidth;
    // The pool is kept across calls and rebuilt only when none exists or its size no longer
    // matches nbCPU.
    if ((threads == null)||(threads.length != nbCPU))
    {
      // The count is reset before the new threads start, so the wait below counts only their
      // registrations. Killed old workers return without calling addFreeThread, so they never add
      // to it.
      nbFreeThreads = 0;
      if (threads != null)
        for (int i=0;i<threads.length;i++)
          threads[i].Kill();
      threads = null;
      threads = new CloseSegmentYThread[nbCPU];
      for (int i=0;i<nbCPU;i++)
      {
        threads[i] = new CloseSegmentYThread();
        threads[i].start();
      }
      // Each new worker calls addFreeThread just before lock.wait, so reaching nbCPU means every
      // worker is parked and ready for the notify below.
      synchronized (this)
      {
        while (nbFreeThreads != nbCPU)
          try{wait();}catch(InterruptedException e){e.printStackTrace();}
      }
    }
    // Reset before dispatch; each worker increments the count again when it finishes its range and
    // loops back to waiting.
    nbFreeThreads = 0;
    // Example: width 10 and nbCPU 3 give step 3 and ranges [0,3), [3,6) and [6,10). With width 2
    // and nbCPU 3, step is 0, so the first two workers get empty ranges and the last one takes all
    // columns.
    int step = source.getWidth()/nbCPU;
    int i;
    for (i=0;i<(nbCPU-1);i++)
    {
      // setConditions must come before the notify, because the worker reads these fields as soon
      // as it wakes.
      threads[i].setConditions(source,result,sewidth,i*step,(i+1)*step);
      // The worker holds its lock from addFreeThread until wait releases it, so this block can
      // only enter once the worker is really waiting, and the notify cannot be lost.
      synchronized (threads[i].lock)
      {
        threads[i].lock.notify();
      }
    }
    // The last worker runs to the full width, so it also takes the columns left over by the
    // integer division.
    threads[i].setConditions(source,result,sewidth,i*step,source.getWidth());
    synchronized (threads[i].lock)
    {
      threads[i].lock.notify();
    }
    // Blocks until all nbCPU workers have re-registered, which means each has written its columns
    // into result.
    synchronized (this)
    {
      while (nbFreeThreads != nbCPU)
        try{wait();}catch(InterruptedException e){e.printStackTrace();}
    }
  }

  public DV Filter(DV source, int nbCPU)
  {
    // As with images, the new result still passes the dimension-and-type check in the DV dispatch
    // overload.
    DV result = DvNew.Same(source);
    Filter(source,result,nbCPU);
    return result;
  }

  @Override
  public void Filter(DV source, DV result, int nbCPU)
  {
    // Same unset-width guard as the image path; the DV overloads share sewidth with it.
    if (sewidth==0)
      throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
    Filter(source,sewidth,result,nbCPU);
  }

  public DV Filter(DV source, StructuringElement3D se, int nbCPU)
  {
    DV result = DvNew.Same(source);
    Filter(source,se,result,nbCPU);
    return result;
  }

  /**
   * Sets the width from the 3D structuring element, then runs the DV filter with it.
   */
  public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
  {
    setStructuringElement3D(se);
    Filter(source,result,nbCPU);
  }

  /**
   * DV dispatch. It has the same protocol as the image version, but the split is over the z index
   * range [0, SizeZ), and each worker handles every x and every channel in its slab. Example:
   * SizeZ 5 and nbCPU 2 give [0,2) and [2,5).
   */
  public void Filter(DV source, int sewidth, DV result, int nbCPU)
  {
    if (!DvTools.areDimensionsAndTypeEqual(source,result))
      throw new IllegalArgumentException("DV source and result have different dimensions or type.");
    this.sewidth = sewidth;
    // The DV pool is rebuilt only when absent or sized for a different nbCPU; the image pool is
    // not touched.
    if ((threads3d == null)||(threads3d.length != nbCPU))
    {
      nbFreeThreads = 0;
      if (threads3d != null)
        for (int i=0;i<threads3d.length;i++)
          threads3d[i].Kill();
      threads3d = null;
      threads3d = new Close3dSegmentYThread[nbCPU];
      for (int i=0;i<nbCPU;i++)
      {
        threads3d[i] = new Close3dSegmentYThread();
        threads3d[i].start();
      }
      // Wait until each new DV worker is parked on its lock before any work is handed out.
      synchronized (this)
      {
        while (nbFreeThreads != nbCPU)
          try{wait();}catch(InterruptedException e){e.printStackTrace();}
      }
    }
    // Reset before dispatch so the final wait counts only completions of this call.
    nbFreeThreads = 0;
    int step = source.SizeZ/nbCPU;
    int i;
    for (i=0;i<(nbCPU-1);i++)
    {
      threads3d[i].setConditions(source,result,sewidth,i*step,(i+1)*step);
      synchronized (threads3d[i].lock)
      {
        threads3d[i].lock.notify();
      }
    }
    // The last worker takes the remaining z indices up to SizeZ.
    threads3d[i].setConditions(source,result,sewidth,i*step,source.SizeZ);
    synchronized (threads3d[i].lock)
    {
      threads3d[i].lock.notify();
    }
    synchronized (this)
    {
      while (nbFreeThreads != nbCPU)
        try{wait();}catch(InterruptedException e){e.printStackTrace();}
    }
  }

  /**
   * Only the derived width is kept, not the element itself, so no structuring element can be
   * returned.
   */
  @Override
  public StructuringElement getStructuringElement()
  {
    return null;
  }

  @Override
  public void setStructuringElement(StructuringElement se)
  {
    // An odd segment centred on the pixel. Example: order 3 gives a width of 7.
    sewidth = 2*se.getOrder()+1;
  }

  public StructuringElement3D getStructuringElement3D()
  {
    return null;
  }

  public void setStructuringElement3D(StructuringElement3D se)
  {
    // The shift gives 2*order, so this matches setStructuringElement: order 3 gives 7.
    sewidth = (se.getOrder()<<1)+1;
  }

  public double[][] Filter(double[][] source, int nbCPU)
  {
    double[][] result = ArrayNew.Same(source);
    Filter(source,result,nbCPU);
    return result;
  }

  /**
   * The shared width guard runs before the double[][] overload below is reached.
   */
  public void Filter(double[][] source, double[][] result, int nbCPU)
  {
    if (sewidth==0)
      throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
    Filter(source,sewidth,result,nbCPU);
  }

  public void Filter(double[][] source, int sewidth, double[][] result, int nbCPU)
  {
    throw new Error("Not (yet) implemented.");
  }

  /**
   * Workers call this while holding their own lock. It is synchronized on this filter, so the
   * increment and notify pair with the wait loops in the Filter methods.
   */
  protected synchronized void addFreeThread()
  {
    nbFreeThreads++;
    notify();
  }

  /**
   * Exactly one value is accepted, and it must be an Integer. Another type fails the cast with
   * ClassCastException, and null fails the unboxing with NullPointerException.
   */
  @Override
  public void Parameters(Object... parameters)
  {
    if (parameters.length!=1)
      throw new IllegalArgumentException("Exactly 1 parameter required.");
    sewidth = ((Integer)parameters[0]).intValue();
  }

  /**
   * A single-element list holding the boxed width, in the same layout that Parameters(Object...)
   * accepts.
   */
  @Override
  public List<Object> Parameters()
  {
    List<Object> params = new ArrayList<Object>(1);
    params.add(sewidth);
    return params;
  }

  @Override
  public int BorderEffectSizeX ()
  {
    return 0;
  }

  /**
   * Only Y is affected, since the segment runs along columns; the reach reported is the full
   * width, not half of it.
   */
  @Override
  public int BorderEffectSizeY ()
  {
    return sewidth;
  }

  @Override
  public int BorderEffectSizeZ ()
  {
    return 0;
  }

  @Override
  public MorphoFilter Clone()
  {
    // Only the width is copied; the clone starts with no worker pools and builds its own on its
    // first Filter call.
    CloseSegmentY clone = new CloseSegmentY();
    clone.Parameters(sewidth);
    return clone;
  }

  // Column-wise closing with a vertical segment of length size, using a stack of pending runs.
  private class CloseSegmentYThread extends Thread
  {
    /**
     * Source and result rasters, used only for TYPE_BYTE_BINARY, where samples are packed and are
     * read through getSample and setSample.
     */
    private WritableRaster wr = null;
    private WritableRaster wrres = null;
    /**
     * Band count for the interleaved byte types: 3 for TYPE_3BYTE_BGR and 4 for TYPE_4BYTE_ABGR.
     * Each band is closed on its own.
     */
    private int channel = 0;
    private int size = 0;
    /**
     * Half-open column range [minx, maxx) this worker processes; each column is scanned along Y
     * from row 0 to height-1.
     */
    private int minx, maxx;
    private int type;
    private int width, height;
    /**
     * Backing arrays of the source and result rasters; only the pair that matches the current
     * image type is non-null.
     */
    private short [] shortbufferin = null;
    private short [] shortbufferout = null;
    private byte  [] bytebufferin = null;
    private byte  [] bytebufferout = null;
    /**
     * One Node per possible sample value: 256 for byte data, 65536 for ushort and 2 to 16 for binary.
     * Stacked values strictly decrease from bottom to top, so the depth never exceeds the number
     * of levels.
     */
    private Node[] MyStack = null;
    /**
     * Monitor this worker parks on between jobs; the filter notifies it to start a job or to stop.
     */
    public Object lock = new Object();
    /**
     * Read once after each wake-up; when set, run returns instead of processing.
     */
    private boolean Kill = false;

    /**
     * One pending run in a column: Value is its level and StartPos its first row. Passed is 1 only
     * for a run restarted after a flush. The rows above such a run were already written at a lower
     * level, so it is never raised, and popping it always flushes.
     */
    private class Node
    {public int Value=0;public int StartPos=0;public int Passed=0;}

    public CloseSegmentYThread(){}

    /**
     * Drops every buffer and stack reference, then sets the flag and wakes the worker so run can
     * return.
     */
    public synchronized void Kill()
    {
      if (MyStack != null) Arrays.fill(MyStack, null);
      MyStack = null;
      wrres = null;
      wr = null;
      bytebufferout = null;
      bytebufferin = null;
      shortbufferout = null;
      shortbufferin = null;
      Kill = true;
      synchronized (lock)
      {
        lock.notify();
      }
    }

    /**
     * Stores the job for one image. It must run while the worker is parked, before the notify,
     * because run reads these fields without any other synchronization.
     */
    public void setConditions(BufferedImage source, BufferedImage result, int sewidth, int minx, int maxx)
    {
      this.size = sewidth;
      this.minx = minx;
      this.maxx = maxx;
      this.type = source.getType();
      width = source.getWidth();
      height = source.getHeight();
      // Every buffer is cleared first, so only the arrays for the current type are set and nothing
      // from an earlier image of another type is kept.
      bytebufferout = null;
      bytebufferin = null;
      shortbufferout = null;
      shortbufferin = null;
      wrres = null;
      wr = null;
      switch (source.getType())
      {
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR:
        case BufferedImage.TYPE_BYTE_GRAY:
          // getData returns the raster's backing array, so writes to bytebufferout land directly
          // in the result image.
          bytebufferin = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
          bytebufferout = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
          channel = source.getRaster().getNumBands();
          // The node array is reused while the number of levels is unchanged, and it is
          // reallocated only when the pixel depth changes.
          if ((MyStack == null)||(MyStack.length!=256))
          {
            MyStack = null;
            MyStack = new Node[256];
          }
          break;
        case BufferedImage.TYPE_USHORT_GRAY:
          shortbufferin = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
          shortbufferout = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
          if ((MyStack == null)||(MyStack.length!=65536))
          {
            MyStack = null;
            MyStack = new Node[65536];
          }
          break;
        case BufferedImage.TYPE_BYTE_BINARY:
          wr = source.getRaster();
          wrres = result.getRaster();
          // The number of levels is 2 to the power of the bits per sample in band 0.
          int levels = 1 << wr.getSampleModel().getSampleSize(0);
          if ((MyStack == null)||(MyStack.length!=levels))
          {
            MyStack = null;
            MyStack = new Node[levels];
          }
          break;
        default:
          throw new IllegalArgumentException("Unsupported image type.");
      }
      // A freshly allocated array holds only nulls, so nodes are created once here and reused by
      // later jobs.
      if (MyStack[0]==null)
        for (int i=0;i<MyStack.length;i++)
          MyStack[i] = new Node();
    }

    /**
     * Worker loop: register as idle, wait for a job, then close every column in [minx, maxx) for
     * the image type chosen in setConditions.
     */
    @Override
    public void run()
    {
      while (true)
      {
        synchronized (lock)
        {
          try
          {
            // Registering while holding lock means the filter's notify cannot run until this
            // thread is inside wait.
            addFreeThread();
            lock.wait();
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
        // Kill notifies the same lock, so a stop request wakes the thread here and it exits
        // without calling addFreeThread again.
        if (Kill) return;
        switch (type){
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR:
        {
          // Distance in the array between the same band of one pixel and that of the pixel one row
          // below.
          int widthchannel = width*channel;
          int rp, stackSize, val, i, k, F, pos;
          for (int j=minx;j<maxx;j++)
          {
            for (int c=0;c<channel;c++)
            {
              // Index of band c of column j in row 0, in the pixel-interleaved layout.
              F = j*channel + c;
              // The stack starts with a single run holding row 0. The stacked levels strictly
              // decrease upward, so MyStack[0] is always the highest pending level.
              stackSize = 1;
              val = (bytebufferin[F] & 0xFF);
              MyStack[0].Value = val;
              MyStack[0].StartPos  = 0;
              MyStack[0].Passed = 0;
              F+= widthchannel;
              rp = 1;
              for (;rp<height;++rp)
              {
                val = (bytebufferin[F] & 0xFF);
                // When val equals the top level, the loop below does not run and the current run
                // simply grows by one row.
                if (MyStack[stackSize-1].Value <= val)
                {
                  // val is above the top run, so that run is closed on its lower side and is
                  // popped to decide its fate.
                  for (;(val>MyStack[stackSize-1].Value);)
                  {
                    --stackSize;
                    // The popped run is filled only if it started after a higher level (Passed 0)
                    // and spans fewer than size rows. Example with size 3 and column 5,2,2,7: the
                    // run of 2 at rows 1 and 2 is two rows long, so it is filled.
                    if ((MyStack[stackSize].Passed == 0)&&((rp-MyStack[stackSize].StartPos)<(size)))
                    {
                      // If the level below is still higher than val, the popped slot is reused at
                      // level val, keeping its StartPos, so the valley rises to the right wall.
                      // Otherwise the loop goes on, and an equal level below absorbs the popped
                      // rows.
                      if ((stackSize==0)||(MyStack[stackSize-1].Value > val))
                      {
                        MyStack[stackSize++].Value = val;
                        break;
                      }
                    }
                    else
                    {
                      // The popped run is too long, or has Passed set, so every run below it is
                      // final. Each is written from its StartPos up to the next run's StartPos.
                      for (k=0;k<stackSize;++k)
                      {
                        i = MyStack[k].StartPos;
                        pos = (i*width+j)*channel + c;
                        while (i < MyStack[k+1].StartPos)
                        {
                          bytebufferout[pos] = (byte)(MyStack[k].Value);
                          i++;
                          pos += widthchannel;
                        }
                      }
                      // The popped run keeps its own level up to the row before rp. Example with
                      // size 3 and column 7,1,1,1,6: rows 1 to 3 stay 1.
                      i = MyStack[stackSize].StartPos;
                      pos = (i*width+j)*channel + c;
                      while (i < rp)
                      {
                        bytebufferout[pos] = (byte)(MyStack[stackSize].Value);
                        i++;
                        pos += widthchannel;
                      }

                      // A new single run starts at rp. Passed is set because the rows above it
                      // were just written at a lower level.
                      MyStack[0].StartPos = rp;
                      MyStack[0].Passed = 1;
                      MyStack[0].Value = val;
                      stackSize = 1;
                      break;
                    }
                  }
                }
                else
                {
                  // val is below the top level, so it opens a new, lower run on the stack.
                  MyStack[stackSize].StartPos  = rp;
                  MyStack[stackSize].Passed = 0;
                  MyStack[stackSize++].Value = val;
                }
                F+= widthchannel;
              }
              //Last stack
              if ((rp-MyStack[0].StartPos) >= (size))
              {
                // End of the column, where the bottom border acts as a wall. From the top, the
                // first run reaching the end with at least size rows is found. The shorter, lower
                // runs above it are absorbed into its level.
                while (stackSize!=0)
                {
                  if ((rp-MyStack[stackSize-1].StartPos) >=(size))
                  {
                    for (k=0;k<stackSize-1;++k)
                    {
                      i = MyStack[k].StartPos;
                      pos = (i*width+j)*channel + c;
                      while (i < MyStack[k+1].StartPos)
                      {
                        bytebufferout[pos] = (byte)(MyStack[k].Value);
                        i++;
                        pos += widthchannel;
                      }
                    }
                    i = MyStack[stackSize-1].StartPos;
                    pos = (i*width+j)*channel+c;
                    while (i < rp)
                    {
                      bytebufferout[pos] = (byte)(MyStack[stackSize-1].Value);
                      i++;
                      pos += widthchannel;
                    }
                    break;
                  }
                  // This trailing run is shorter than size, so its rows take the level of the run
                  // below it in the stack.
                  --stackSize;
                }
              }
              else
              {
                // All pending rows span fewer than size rows, so they are filled with MyStack[0],
                // the highest pending level. Example with size 3 and column 1,4: row 0 becomes 4.
                i = MyStack[0].StartPos;
                pos = (i*width+j)*channel+c;
                while (i < rp)
                {
                  bytebufferout[pos] = (byte)(MyStack[0].Value);
                  i++;
                  pos += widthchannel;
                }
              }
            }
          }
          break;
        }
        // Same algorithm with a single band, where the row stride is simply width.
        case BufferedImage.TYPE_BYTE_GRAY:
        {
          int rp, stackSize, val, i, k, pos;
          for (int j=minx;j<maxx;j++)
          {
            // Row 0 of column j; one row down is width elements further on.
            int F = j;
            stackSize = 1;
            val = (bytebufferin[F] & 0xFF);
            MyStack[0].Value = val;
            MyStack[0].StartPos  = 0;
            MyStack[0].Passed = 0;
            F+= width;
            rp = 1;
            for (;rp<height;++rp)
            {
              val = (bytebufferin[F] & 0xFF);
              if (MyStack[stackSize-1].Value <= val)
              {
                for (;(val>MyStack[stackSize-1].Value);)
                {
                  --stackSize;
                  if ((MyStack[stackSize].Passed == 0)&&((rp-MyStack[stackSize].StartPos)<(size)))
                  {
                    if ((stackSize==0)||(MyStack[stackSize-1].Value > val))
                    {
                      MyStack[stackSize++].Value = val;
                      break;
                    }
                  }
                  else
                  {
                    // Flush: the runs below the popped one are written with their levels, each up
                    // to the next run's start.
                    for (k=0;k<stackSize;++k)
                    {
                      i = MyStack[k].StartPos;
                      pos = i*width+j;
                      while (i < MyStack[k+1].StartPos)
                      {
                        bytebufferout[pos] = (byte)(MyStack[k].Value);
                        i++;
                        pos += width;
                      }
                    }
                    i = MyStack[stackSize].StartPos;
                    pos = i*width+j;
                    while (i < rp)
                    {
                      bytebufferout[pos] = (byte)(MyStack[stackSize].Value);
                      i++;
                      pos += width;
                    }
                    // Restart from rp with a single run that can never be filled.
                    MyStack[0].StartPos = rp;
                    MyStack[0].Passed = 1;
                    MyStack[0].Value = val;
                    stackSize = 1;
                    break;
                  }
                }
              }
              else
              {
                MyStack[stackSize].StartPos  = rp;
                MyStack[stackSize].Passed = 0;
                MyStack[stackSize++].Value = val;
              }
              F+= width;
            }
            //Last stack
            if ((rp-MyStack[0].StartPos) >= (size))
            {
              // Bottom border handling, as in the interleaved case, with a stride of width.
              while (stackSize!=0)
              {
                if ((rp-MyStack[stackSize-1].StartPos) >=(size))
                {
                  for (k=0;k<stackSize-1;++k)
                  {
                    i = MyStack[k].StartPos;
                    pos = i*width+j;
                    while (i < MyStack[k+1].StartPos)
                    {
                      bytebufferout[pos] = (byte)(MyStack[k].Value);
                      i++;
                      pos += width;
                    }
                  }
                  i = MyStack[stackSize-1].StartPos;
                  pos = i*width+j;
                  while (i < rp)
                  {
                    bytebufferout[pos] = (byte)(MyStack[stackSize-1].Value);
                    i++;
                    pos += width;
                  }
                  break;
                }
                --stackSize;
              }
            }
            else
            {
              // A short remaining span takes the top-of-stack-bottom level, MyStack[0].
              i = MyStack[0].StartPos;
              pos = i*width+j;
              while (i < rp)
              {
                bytebufferout[pos] = (byte)(MyStack[0].Value);
                i++;
                pos += width;
              }
            }
          }
          break;
        }
        // 16-bit version of the gray case; the stack has 65536 nodes so its depth can reach every
        // level.
        case BufferedImage.TYPE_USHORT_GRAY:
        {
          int rp, stackSize, val, i, k, pos;
          for (int j=minx;j<maxx;j++)
          {
            int F = j;
            stackSize = 1;
            // Masking with 0xFFFF reads the short as an unsigned level from 0 to 65535, so
            // comparisons follow pixel intensity.
            val = (shortbufferin[F] & 0xFFFF);
            MyStack[0].Value = val;
            MyStack[0].StartPos  = 0;
            MyStack[0].Passed = 0;
            F+= width;
            rp = 1;
            for (;rp<height;++rp)
            {
              val = (shortbufferin[F] & 0xFFFF);
              if (MyStack[stackSize-1].Value <= val)
              {
                for (;(val>MyStack[stackSize-1].Value);)
                {
                  --stackSize;
                  if ((MyStack[stackSize].Passed == 0)&&((rp-MyStack[stackSize].StartPos)<(size)))
                  {
                    if ((stackSize==0)||(MyStack[stackSize-1].Value > val))
                    {
                      MyStack[stackSize++].Value = val;
                      break;
                    }
                  }
                  else
                  {
                    for (k=0;k<stackSize;++k)
                    {
                      i = MyStack[k].StartPos;
                      pos = i*width+j;
                      while (i < MyStack[k+1].StartPos)
                      {
                        // The cast back to short keeps the low 16 bits, which restores the stored
                        // unsigned sample.
                        shortbufferout[pos] = (short)(MyStack[k].Value);
                        i++;
                        pos += width;
                      }
                    }
                    i = MyStack[stackSize].StartPos;
                    pos = i*width+j;
                    while (i < rp)
                    {
                      shortbufferout[pos] = (short)(MyStack[stackSize].Value);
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
              }
              else
              {
                MyStack[stackSize].StartPos  = rp;
                MyStack[stackSize].Passed = 0;
                MyStack[stackSize++].Value = val;
              }
              F+= width;
            }
            //Last stack
            if ((rp-MyStack[0].StartPos) >= (size))
            {
              // End of column, as above: find the first run from the top that reaches the bottom
              // with at least size rows.
              while (stackSize!=0)
              {
                if ((rp-MyStack[stackSize-1].StartPos) >=(size))
                {
                  for (k=0;k<stackSize-1;++k)
                  {
                    i = MyStack[k].StartPos;
                    pos = i*width+j;
                    while (i < MyStack[k+1].StartPos)
                    {
                      shortbufferout[pos] = (short)(MyStack[k].Value);
                      i++;
                      pos += width;
                    }
                  }
                  i = MyStack[stackSize-1].StartPos;
                  pos = i*width+j;
                  while (i < rp)
                  {
                    shortbufferout[pos] = (short)(MyStack[stackSize-1].Value);
                    i++;
                    pos += width;
                  }
                  break;
                }
                --stackSize;
              }
            }
            else
            {
              i = MyStack[0].StartPos;
              pos = i*width+j;
              while (i < rp)
              {
                shortbufferout[pos] = (short)(MyStack[0].Value);
                i++;
                pos += width;
              }
            }
          }
          break;
        }
        // Binary images are packed, so samples are read and written through the rasters instead of
        // array indexes. The run logic is unchanged.
        case BufferedImage.TYPE_BYTE_BINARY:
        {
          int rp, stackSize, val, i, k;
          for (int j=minx;j<maxx;j++)
          {
            int F = 0;
            stackSize = 1;
            // F counts rows: the post-increment reads row 0 and leaves F at row 1 for the loop.
            val = wr.getSample(j,F++,0);
            MyStack[0].Value = val;
            MyStack[0].StartPos  = 0;
            MyStack[0].Passed = 0;
            rp = 1;
            for (;rp<height;++rp)
            {
              val = wr.getSample(j,F,0);
              if (MyStack[stackSize-1].Value <= val)
              {
                for (;(val>MyStack[stackSize-1].Value);)
                {
                  --stackSize;
                  if ((MyStack[stackSize].Passed == 0)&&((rp-MyStack[stackSize].StartPos)<(size)))
                  {
                    if ((stackSize==0)||(MyStack[stackSize-1].Value > val))
                    {
                      MyStack[stackSize++].Value = val;
                      break;
                    }
                  }
                  else
                  {
                    // Flush: each run below the popped one is written through setSample from its
                    // start row up to the next run's start.
                    for (k=0;k<stackSize;++k)
                      for (i=MyStack[k].StartPos; i < MyStack[k+1].StartPos; i++)
                      {
                        wrres.setSample(j,i,0,MyStack[k].Value);
                      }
                    for (i=MyStack[stackSize].StartPos; i < rp; i++)
                    {
                      wrres.setSample(j,i,0,MyStack[stackSize].Value);
                    }
                    // Restart with one run at rp, marked as Passed.
                    MyStack[0].StartPos = rp;
                    MyStack[0].Passed = 1;
                    MyStack[0].Value = val;
                    stackSize = 1;
                    break;
                  }
                }
              }
              else
              {
                MyStack[stackSize].StartPos  = rp;
                MyStack[stackSize].Passed = 0;
                MyStack[stackSize++].Value = val;
              }
              F++;
            }
            //Last stack
            if ((rp-MyStack[0].StartPos) >= (size))
            {
              // End of column on the raster: the trailing short runs are absorbed by the first run
              // from the top that is long enough.
              while (stackSize!=0)
              {
                if ((rp-MyStack[stackSize-1].StartPos) >=(size))
                {
                  for (k=0;k<stackSize-1;++k)
                  {
                    for (i=MyStack[k].StartPos; i < MyStack[k+1].StartPos; i++)
                    {
                      wrres.setSample(j,i,0,MyStack[k].Value);
                    }
                  }
                  for (i=MyStack[stackSize-1].StartPos; i < rp; i++)
                  {
                    wrres.setSample(j,i,0,MyStack[stackSize-1].Value);
                  }
                  break;
                 }
                --stackSize;
              }
            }
            else
            {
              // The remaining span is shorter than size and takes MyStack[0]'s level.
              for (i=MyStack[0].StartPos; i < rp; i++)
              {
                wrres.setSample(j,i,0,MyStack[0].Value);
              }
            }
          }
          break;
        }
        default:{
          throw new IllegalArgumentException("Image type not supported.");
        }
        }
      }
    }
  }

  /**
   * DV worker: runs the same column algorithm along Y for every x and every channel, over z
   * indices [minz, maxz).
   */
  private class Close3dSegmentYThread extends Thread
  {
    private int size = 0;
    /**
     * The x range is always the full SizeX; only z is split between workers.
     */
    private int minx, minz, maxx, maxz;
    private DV source, result;
    /**
     * width is the index step between rows (SizeX), and height is the column length along Y
     * (SizeY).
     */
    private int width, height;
    private Node[] MyStack = null;
    public Object lock = new Object();
    private boolean Kill = false;

    private class Node
    {public int Value=0;public int StartPos=0;public int Passed=0;}

    public Close3dSegmentYThread(){}

    /**
     * Drops the DV references and stack, then sets the flag and wakes the worker so run returns.
     */
    public synchronized void Kill()
    {
      if (MyStack != null) Arrays.fill(MyStack, null);
      MyStack = null;
      result = null;
      source = null;
      Kill = true;
      synchronized (lock)
      {
        lock.notify();
      }
    }

    /**
     * Stores the job. The stack size is chosen from the numeric source.Type codes, and any other
     * code throws here before the worker is woken.
     */
    public void setConditions(DV source, DV result, int sewidth, int minz, int maxz)
    {
      this.source = source;
      this.result = result;
      size = sewidth;
      minx = 0;
      maxx = source.SizeX;
      this.minz = minz;
      this.maxz = maxz;
      width = source.SizeX;
      height = source.SizeY;
      switch (source.Type)
      {
        case 8:
        case 12:
          if ((MyStack == null)||(MyStack.length!=256))
          {
            MyStack = null;
            MyStack = new Node[256];
          }
          break;
        case 16:
          if ((MyStack == null)||(MyStack.length!=65536))
          {
            MyStack = null;
            MyStack = new Node[65536];
          }
          break;
        default:
          throw new IllegalArgumentException("Unsupported DV type.");
      }
      // Nodes are created once per new array and reused by later jobs.
      if (MyStack[0]==null)
        for (int i=0;i<MyStack.length;i++)
          MyStack[i] = new Node();
    }

    @Override
    public void run()
    {
      while (true)
      {
        synchronized (lock)
        {
          try
          {
            addFreeThread();
            lock.wait();
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
        // A stop request wakes the worker here, and it leaves without re-registering.
        if (Kill) return;
        int rp, stackSize, val, i, k, F, pos;
        // The algorithm branch is picked from the DV type constants, separately from the codes
        // that sized the stack in setConditions.
        switch (source.Type){
          case DV.TYPE_BYTE_GRAY:
          {
            // Each channel has its own buffers, so each one is closed on its own over the same z
            // range.
            for (int c=0;c<source.Channel;c++)
            {
              byte [] bytebufferin = source.getDataBufferByte(c);
              byte [] bytebufferout = result.getDataBufferByte(c);
              for (int z=minz;z<maxz;z++)
              {
                for (int x=minx;x<maxx;x++)
                {
                  // Start of column (x, z). Each later row is reached by adding width, SizeX.
                  F = source.Position(x,0,z);
                  stackSize = 1;
                  val = (bytebufferin[F] & 0xFF);
                  MyStack[0].Value = val;
                  MyStack[0].StartPos  = 0;
                  MyStack[0].Passed = 0;
                  F+= width;
                  rp = 1;
                  for (;rp<height;++rp)
                  {
                    val = (bytebufferin[F] & 0xFF);
                    if (MyStack[stackSize-1].Value <= val)
                    {
                      for (;(val>MyStack[stackSize-1].Value);)
                      {
                        --stackSize;
                        // A run is filled only if it opened after a higher level and spans fewer
                        // than size rows along Y.
                        if ((MyStack[stackSize].Passed == 0)&&((rp-MyStack[stackSize].StartPos)<(size)))
                        {
                          if ((stackSize==0)||(MyStack[stackSize-1].Value > val))
                          {
                            MyStack[stackSize++].Value = val;
                            break;
                          }
                        }
                        else
                        {
                          for (k=0;k<stackSize;++k)
                          {
                            i = MyStack[k].StartPos;
                            // Writes start at the run's first row, found through Position, and
                            // step down by width.
                            pos = source.Position(x,i,z);
                            while (i < MyStack[k+1].StartPos)
                            {
                              bytebufferout[pos] = (byte)(MyStack[k].Value);
                              i++;
                              pos += width;
                            }
                          }
                          i = MyStack[stackSize].StartPos;
                          pos = source.Position(x,i,z);
                          while (i < rp)
                          {
                            bytebufferout[pos] = (byte)(MyStack[stackSize].Value);
                            i++;
                            pos += width;
                          }

                          // Restart the stack at rp, with Passed set so this run is never raised.
                          MyStack[0].StartPos = rp;
                          MyStack[0].Passed = 1;
                          MyStack[0].Value = val;
                          stackSize = 1;
                          break;
                        }
                      }
                    }
                    else
                    {
                      MyStack[stackSize].StartPos  = rp;
                      MyStack[stackSize].Passed = 0;
                      MyStack[stackSize++].Value = val;
                    }
                    F+= width;
                  }
                  //Last stack
                  if ((rp-MyStack[0].StartPos) >= (size))
                  {
                    // Bottom border: the first run from the top that reaches the end with at least
                    // size rows takes over the shorter runs above it.
                    while (stackSize!=0)
                    {
                      if ((rp-MyStack[stackSize-1].StartPos) >=(size))
                      {
                        for (k=0;k<stackSize-1;++k)
                        {
                          i = MyStack[k].StartPos;
                          pos = source.Position(x,i,z);
                          while (i < MyStack[k+1].StartPos)
                          {
                            bytebufferout[pos] = (byte)(MyStack[k].Value);
                            i++;
                            pos += width;
                          }
                        }
                        i = MyStack[stackSize-1].StartPos;
                        pos = source.Position(x,i,z);
                        while (i < rp)
                        {
                          bytebufferout[pos] = (byte)(MyStack[stackSize-1].Value);
                          i++;
                          pos += width;
                        }
                        break;
                      }
                      --stackSize;
                    }
                  }
                  else
                  {
                    // The whole pending span is shorter than size, so it gets the highest pending
                    // level, MyStack[0].
                    i = MyStack[0].StartPos;
                    pos = source.Position(x,i,z);
                    while (i < rp)
                    {
                      bytebufferout[pos] = (byte)(MyStack[0].Value);
                      i++;
                      pos += width;
                    }
                  }
                }
              }
              // Only local references are dropped here; the next channel fetches its own buffers.
              bytebufferout = null;
              bytebufferin = null;
            }
            break;
          }
          // Short variant; values are masked to unsigned 16-bit before comparison.
          case DV.TYPE_SHORT_GRAY:
          {
            for (int c=0;c<source.Channel;c++)
            {
              short[] shortbufferin = source.getDataBufferShort(c);
              short[] shortbufferout = result.getDataBufferShort(c);
              for (int z=minz;z<maxz;z++)
              {
                for (int x=minx;x<maxx;x++)
                {
                  F = source.Position(x,0,z);
                  stackSize = 1;
                  val = (shortbufferin[F] & 0xFFFF);
                  MyStack[0].Value = val;
                  MyStack[0].StartPos  = 0;
                  MyStack[0].Passed = 0;
                  F+= width;
                  rp = 1;
                  for (;rp<height;++rp)
                  {
                    val = (shortbufferin[F] & 0xFFFF);
                    if (MyStack[stackSize-1].Value <= val)
                    {
                      for (;(val>MyStack[stackSize-1].Value);)
                      {
                        --stackSize;
                        // The same fill test as the byte branch: not Passed, and fewer than size
                        // rows between StartPos and rp.
                        if ((MyStack[stackSize].Passed == 0)&&((rp-MyStack[stackSize].StartPos)<(size)))
                        {
                          if ((stackSize==0)||(MyStack[stackSize-1].Value > val))
                          {
                            MyStack[stackSize++].Value = val;
                            break;
                          }
                        }
                        else
                        {
                          for (k=0;k<stackSize;++k)
                          {
                            i = MyStack[k].StartPos;
                            pos = source.Position(x,i,z);
                            while (i < MyStack[k+1].StartPos)
                            {
                              shortbufferout[pos] = (short)(MyStack[k].Value);
                              i++;
                              pos += width;
                            }
                          }
                          i = MyStack[stackSize].StartPos;
                          pos = source.Position(x,i,z);
                          while (i < rp)
                          {
                            shortbufferout[pos] = (short)(MyStack[stackSize].Value);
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
                    }
                    else
                    {
                      MyStack[stackSize].StartPos  = rp;
                      MyStack[stackSize].Passed = 0;
                      MyStack[stackSize++].Value = val;
                    }
                    F+= width;
                  }
                  //Last stack
                  if ((rp-MyStack[0].StartPos) >= (size))
                  {
                    while (stackSize!=0)
                    {
                      if ((rp-MyStack[stackSize-1].StartPos) >=(size))
                      {
                        for (k=0;k<stackSize-1;++k)
                        {
                          i = MyStack[k].StartPos;
                          pos = source.Position(x,i,z);
                          while (i < MyStack[k+1].StartPos)
                          {
                            shortbufferout[pos] = (short)(MyStack[k].Value);
                            i++;
                            pos += width;
                          }
                        }
                        i = MyStack[stackSize-1].StartPos;
                        pos = source.Position(x,i,z);
                        while (i < rp)
                        {
                          shortbufferout[pos] = (short)(MyStack[stackSize-1].Value);
                          i++;
                          pos += width;
                        }
                        break;
                      }
                      --stackSize;
                    }
                  }
                  else
                  {
                    i = MyStack[0].StartPos;
                    pos = source.Position(x,i,z);
                    while (i < rp)
                    {
                      shortbufferout[pos] = (short)(MyStack[0].Value);
                      i++;
                      pos += width;
                    }
                  }
                }
              }
              // Local references cleared before the next channel's buffers are fetched.
              shortbufferout = null;
              shortbufferin = null;
            }
            break;
          }
          default:{
          throw new IllegalArgumentException("DV type not supported.");
        }
        }
      }
    }
  }
}
