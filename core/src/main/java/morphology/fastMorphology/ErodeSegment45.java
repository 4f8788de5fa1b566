package morphology.fastMorphology;

import arrays.ArrayMM;

import java.util.Arrays;

/**
	Erode segments in direction 135$^\mathrm{o}$ or $45^\mathrm{o}$. Use Multi-CPU version.
*/
public class ErodeSegment45 implements FastMorphology
{
 // Variables
 private ErodehistThread[] threadshist = null;
 private ErodefmThread[] threadsfm = null;
 private ErodeavThread[] threadsav = null;
 private ErodeInterhistThread[] threadsinterhist = null;
 private ErodeInterfmThread[] threadsinterfm = null;
 private ErodeInteravThread[] threadsinterav = null;
 /**
  * Number of workers that have reported back through addFreeThread. The manager resets it to 0
  * before waking the workers and waits until it reaches nbCPU again.
  */
 private int nbFreeThreads = 0;
 private Algorithm algo = Algorithm.Histogram;	// Default algorithm.
 /**
  * The sigin/sigout pair is used only by the interlaced workers, and sigsin/sigsout only by the
  * per-channel workers.
  */
 private Object sigin, sigout;	// Input and output signals.
 private Object [] sigsin, sigsout;	// Input and output signals.
 private int Channel, SizeX, SizeY;
 private int Type;	// Type of the signals.
 private int sewidth;	// Structuring element order.
 
 /**
 Release all resources.
 */
 public synchronized void Kill()
 {
  sigout = null;	// Output signal.
  sigin = null;	// Input signal.
  sigsout = null;	// Output signal.
  sigsin = null;	// Input signal.
  if(threadshist != null)
  {
   for(int i = 0; i < threadshist.length; i++)
   {
    threadshist[i].Kill();
    threadshist[i] = null;
   }
   threadshist = null;
  }
  if(threadsfm != null)
  {
   for(int i = 0; i < threadsfm.length; i++)
   {
    threadsfm[i].Kill();
    threadsfm[i] = null;
   }
   threadsfm = null;
  }
  if(threadsav != null)
  {
   for(int i = 0; i < threadsav.length; i++)
   {
    threadsav[i].Kill();
    threadsav[i] = null;
   }
   threadsav = null;
  }
  if(threadsinterhist != null)
  {
   for(int i = 0; i < threadsinterhist.length; i++)
   {
    threadsinterhist[i].Kill();
    threadsinterhist[i] = null;
   }
   threadsinterhist = null;
  }
  if(threadsinterfm != null)
  {
   for(int i = 0; i < threadsinterfm.length; i++)
   {
    threadsinterfm[i].Kill();
    threadsinterfm[i] = null;
   }
   threadsinterfm = null;
  }
  if(threadsinterav != null)
  {
   for(int i = 0; i < threadsinterav.length; i++)
   {
    threadsinterav[i].Kill();
    threadsinterav[i] = null;
   }
   threadsinterav = null;
  }
 }
 
 /**
 Filter an interlaced signal.
 @param source Input signal (e.g. pointing to byte[], short[], int[], float[], double[]), interlaced.
 @param sizex Size of the X dimension.
 @param sizey Size of the Y dimension.
 @param sizez Size of the Z dimension.
 @param channel Number of channels.
 @param type Type of the signal: -1 integer, -2 unsigned byte, -3 unsigned short, -4 float, -5 double.
 @param sewidth Order of the structuring element.
 @param result Output signal (e.g. pointing to byte[], short[], int[], float[], double[]), interlaced.
 @param nbCPU Number of CPUs to use.
 */
 public void FilterInterlaced(Object source, int sizex, int sizey, int sizez, int channel, int type, int sewidth, Object result, int nbCPU)
 {
  // sewidth 0 or less is rejected here, before any pool is created or changed.
  if(sewidth < 1) throw new IllegalArgumentException("The structuring element order must be positive.");
  this.sewidth = sewidth;	// Structuring element order.
  switch(type)
  {
   case FastMorphology.TYPE_BYTE:	// Unsigned bytes.
    // Unsigned bytes use the row-shift minimum for small elements and the 256-bin histogram for
    // larger ones. The histogram cost per pixel does not grow with sewidth.
    if(sewidth <= 3) StartInterlacedAV(nbCPU);	// Only for small SE.
    else StartInterlacedHist(nbCPU);
   break;
   case FastMorphology.TYPE_DOUBLE:	// Doubles.
   case FastMorphology.TYPE_FLOAT:	// Floats.
   case FastMorphology.TYPE_SHORT:	// Unsigned shorts.
   case FastMorphology.TYPE_INT:	// Integers.
    // The interlaced fast method only handles one channel (its setConditions throws otherwise), so
    // multi-channel input always falls back to the row-shift minimum.
    if((sewidth > 4) && (channel == 1)) StartInterlacedFM(nbCPU);
    else StartInterlacedAV(nbCPU);
   break;
   default:
    throw new IllegalArgumentException("Object type unknown.");
  }
  // These fields must be set before the workers are released, because each worker reads them after
  // it wakes up.
  sigin = source;	// Mark it as class variable, could be used by the threads.
  sigout = result;
  SizeX = sizex;	// Put it also in class variables.
  SizeY = sizey;
  Channel = channel;
  Type = type;
  // This first wait makes sure every worker (also newly started ones) is parked in lock.wait()
  // before it is notified. A notify sent earlier would be lost and the call would then hang.
  synchronized(this)	// Wait for all threads to be ready.
  {
   for(;nbFreeThreads != nbCPU;)
   {
    try{ wait();} catch(InterruptedException e){ e.printStackTrace();}
   }
  }
  final int nbCPUm1 = nbCPU - 1;
  // Reset before any worker is woken, so the second wait counts only the workers that finished
  // this job.
  nbFreeThreads = 0;	// Reset for next call.
  int step;
  switch(algo)	// Choose the convenient thread pool.
  {
   case Histogram:
    // Diagonals are numbered n = 0 .. sizex+sizey-1, and each worker takes [step*i, step*(i+1)).
    // For example, sizex=5, sizey=4, nbCPU=2 gives 9 lines and step 4, so the slices are [0,4) and
    // [4,9). The last worker always takes the remainder.
    step = (sizex + sizey) / nbCPU;
    for(int i = 0; i < nbCPUm1;i++)
    {
     // setConditions runs in this thread before the notify, and it also resizes the worker's line
     // buffers from SizeX/SizeY.
     threadsinterhist[i].setConditions(step*i, step*(i+1));
     // notify must be called while holding the worker's own lock object. The worker waits on that
     // object, not on this.
     synchronized(threadsinterhist[i].lock)	// Don't forget this call, otherwise the thread is "waiting".
     {
      threadsinterhist[i].lock.notify();	// Wake it up.
     }
    }
    threadsinterhist[nbCPUm1].setConditions(step*nbCPUm1, sizex+sizey);	// Manage the last slice.
    synchronized(threadsinterhist[nbCPUm1].lock)	// Don't forget this call, otherwise the thread is "waiting".
    {
     threadsinterhist[nbCPUm1].lock.notify();	// Wake it up.
    }
   break;
   case FastMorphM:
    step = (sizex + sizey) / nbCPU;
    for(int i = 0; i < nbCPUm1;i++)
    {
     threadsinterfm[i].setConditions(step*i, step*(i+1));
     synchronized(threadsinterfm[i].lock)	// Don't forget this call, otherwise the thread is "waiting".
     {
      threadsinterfm[i].lock.notify();	// Wake it up.
     }
    }
    threadsinterfm[nbCPUm1].setConditions(step*nbCPUm1, sizex+sizey);	// Manage the last slice.
    synchronized(threadsinterfm[nbCPUm1].lock)	// Don't forget this call, otherwise the thread is "waiting".
    {
     threadsinterfm[nbCPUm1].lock.notify();	// Wake it up.
    }
   break;
   case AutoVectorization:
    // The row-shift method slices by image rows instead of diagonals. For example, sizey=10,
    // nbCPU=3 gives step 3 and the rows [0,3), [3,6), [6,10).
    step = sizey / nbCPU;
    for(int i = 0; i < nbCPUm1;i++)
    {
     threadsinterav[i].setConditions(step*i, step*(i+1));
     synchronized(threadsinterav[i].lock)	// Don't forget this call, otherwise the thread is "waiting".
     {
      threadsinterav[i].lock.notify();	// Wake it up.
     }
    }
    threadsinterav[nbCPUm1].setConditions(step*nbCPUm1, sizey);	// Manage the last slice.
    synchronized(threadsinterav[nbCPUm1].lock)	// Don't forget this call, otherwise the thread is "waiting".
    {
     threadsinterav[nbCPUm1].lock.notify();	// Wake it up.
    }
   break;
   default:
    throw new IllegalArgumentException("Unknown algorithm.");
  }
  // Second wait: it returns only after every worker has processed its slice and gone back to
  // waiting, ready for the next call.
  synchronized(this)	// Wait for all threads to be ready.
  {
   for(;nbFreeThreads != nbCPU;)
   {
    try{ wait();} catch(InterruptedException e){ e.printStackTrace();}
   }
  }
 }
 
 /**
 Prepare for processing using histogram.
 @param nbCPU Number of CPUs to use.
 */
 private void StartInterlacedHist(int nbCPU)
 {
  algo = Algorithm.Histogram;	// Choose this algorithm for process.
  if((threadsinterhist != null) && (threadsinterhist.length == nbCPU)) return;	// All Threads up and running, ready to work (only if the same number).
  Kill();
  // New workers each call addFreeThread once when they start. The count must begin at 0 so that
  // the wait in the caller matches nbCPU.
  nbFreeThreads = 0;
  threadsinterhist = new ErodeInterhistThread[nbCPU];	// Now, instantiate nbCPU threads.
  for(int i = 0; i < nbCPU; i++)	// Start them up.
  {
   threadsinterhist[i] = new ErodeInterhistThread();
   threadsinterhist[i].start();
  }
 }
 
 /**
 Prepare for processing using fast morphological method.
 @param nbCPU Number of CPUs to use.
 */
 private void StartInterlacedFM(int nbCPU)
 {
  algo = Algorithm.FastMorphM;	// Choose this algorithm for process.
  if((threadsinterfm != null) && (threadsinterfm.length == nbCPU)) return;	// All Threads up and running, ready to work (only if the same number).
  Kill();
  nbFreeThreads = 0;
  threadsinterfm = new ErodeInterfmThread[nbCPU];	// Now, instantiate nbCPU threads.
  for(int i = 0; i < nbCPU; i++)	// Start them up.
  {
   threadsinterfm[i] = new ErodeInterfmThread();
   threadsinterfm[i].start();
  }
 }
 
 /**
 Prepare for processing using auto-vectorization.
 @param nbCPU Number of CPUs to use.
 */
 private void StartInterlacedAV(int nbCPU)
 {
  algo = Algorithm.AutoVectorization;	// Choose this algorithm for process.
  if((threadsinterav != null) && (threadsinterav.length == nbCPU)) return;	// All Threads up and running, ready to work (only if the same number).
  Kill();
  nbFreeThreads = 0;
  threadsinterav = new ErodeInteravThread[nbCPU];	// Now, instantiate nbCPU threads.
  for(int i = 0; i < nbCPU; i++)	// Start them up.
  {
   threadsinterav[i] = new ErodeInteravThread();
   threadsinterav[i].start();
  }
 }
 
 /**
 Filter a non-interlaced signal.
 @param sources Input signals, one per channel (e.g. pointing to byte[], short[], int[], float[], double[]), non-interlaced.
 @param sizex Size of the X dimension.
 @param sizey Size of the Y dimension.
 @param sizez Size of the Z dimension.
 @param type Type of the signal: -1 integer, -2 unsigned byte, -3 unsigned short, -4 float, -5 double.
 @param sewidth Order of the structuring element.
 @param results Output signals, one per channel (e.g. pointing to byte[], short[], int[], float[], double[]), non-interlaced.
 @param nbCPU Number of CPUs to use.
 */
 public void Filter(Object [] sources, int sizex, int sizey, int sizez, int type, int sewidth, Object [] results, int nbCPU)
 {
  if(sewidth < 1) throw new IllegalArgumentException("The structuring element order must be positive.");
  this.sewidth = sewidth;	// Structuring element order.
  switch(type)
  {
   case FastMorphology.TYPE_BYTE:	// Unsigned bytes.
    if(sewidth <= 3) StartAV(nbCPU);	// For small SE, use auto-vectorization.
    else StartHist(nbCPU);
   break;
   case FastMorphology.TYPE_DOUBLE:	// Doubles.
   case FastMorphology.TYPE_FLOAT:	// Floats.
   case FastMorphology.TYPE_SHORT:	// Unsigned shorts.
   case FastMorphology.TYPE_INT:	// Integers.
    // Here any sewidth of 4 or more picks the fast method, also with several channels, because
    // ErodefmThread loops over the channels itself.
    if(sewidth <= 3) StartAV(nbCPU);
    else StartFM(nbCPU);
   break;
   default:
    throw new IllegalArgumentException("Object type unknown.");
  }
  sigsin = sources;	// Mark it as class variable, could be used by the threads.
  sigsout = results;
  SizeX = sizex;	// Put it also in class variables.
  SizeY = sizey;
  // sizez is not used. Each array is treated as a single sizex*sizey plane.
  Channel = sources.length;	// One array per channel.
  Type = type;
  synchronized(this)	// Wait for all threads to be ready.
  {
   for(;nbFreeThreads != nbCPU;)
   {
    try{ wait();} catch(InterruptedException e){ e.printStackTrace();}
   }
  }
  final int nbCPUm1 = nbCPU - 1;
  nbFreeThreads = 0;	// Reset for next call.
  int step;
  switch(algo)	// Choose the convenient thread pool.
  {
   case Histogram:
    step = (sizex + sizey) / nbCPU;
    for(int i = 0; i < nbCPUm1;i++)
    {
     threadshist[i].setConditions(step*i, step*(i+1));
     synchronized(threadshist[i].lock)	// Don't forget this call, otherwise the thread is "waiting".
     {
      threadshist[i].lock.notify();	// Wake it up.
     }
    }
    threadshist[nbCPUm1].setConditions(step*nbCPUm1, sizex+sizey);	// Manage the last slice.
    synchronized(threadshist[nbCPUm1].lock)	// Don't forget this call, otherwise the thread is "waiting".
    {
     threadshist[nbCPUm1].lock.notify();	// Wake it up.
    }
   break;
   case FastMorphM:
    step = (sizex + sizey) / nbCPU;
    for(int i = 0; i < nbCPUm1;i++)
    {
     threadsfm[i].setConditions(step*i, step*(i+1));
     synchronized(threadsfm[i].lock)	// Don't forget this call, otherwise the thread is "waiting".
     {
      threadsfm[i].lock.notify();	// Wake it up.
     }
    }
    threadsfm[nbCPUm1].setConditions(step*nbCPUm1, sizex+sizey);	// Manage the last slice.
    synchronized(threadsfm[nbCPUm1].lock)	// Don't forget this call, otherwise the thread is "waiting".
    {
     threadsfm[nbCPUm1].lock.notify();	// Wake it up.
    }
   break;
   case AutoVectorization:
    step = sizey / nbCPU;
    for(int i = 0; i < nbCPUm1;i++)
    {
     threadsav[i].setConditions(step*i, step*(i+1));
     synchronized(threadsav[i].lock)	// Don't forget this call, otherwise the thread is "waiting".
     {
      threadsav[i].lock.notify();	// Wake it up.
     }
    }
    threadsav[nbCPUm1].setConditions(step*nbCPUm1, sizey);	// Manage the last slice.
    synchronized(threadsav[nbCPUm1].lock)	// Don't forget this call, otherwise the thread is "waiting".
    {
     threadsav[nbCPUm1].lock.notify();	// Wake it up.
    }
   break;
   default:
    throw new IllegalArgumentException("Unknown algorithm.");
  }
  synchronized(this)	// Wait for all threads to be ready.
  {
   for(;nbFreeThreads != nbCPU;)
   {
    try{ wait();} catch(InterruptedException e){ e.printStackTrace();}
   }
  }
 }
 
 /**
 Prepare for processing using histogram.
 @param nbCPU Number of CPUs to use.
 */
 private void StartHist(int nbCPU)
 {
  algo = Algorithm.Histogram;	// Choose this algorithm for process.
  if((threadshist != null) && (threadshist.length == nbCPU)) return;	// All Threads up and running, ready to work (only if the same number).
  Kill();
  nbFreeThreads = 0;
  threadshist = new ErodehistThread[nbCPU];	// Now, instantiate nbCPU threads.
  for(int i = 0; i < nbCPU; i++)	// Start them up.
  {
   threadshist[i] = new ErodehistThread();
   threadshist[i].start();
  }
 }
 
 /**
 Prepare for processing using fast morphological method.
 @param nbCPU Number of CPUs to use.
 */
 private void StartFM(int nbCPU)
 {
  algo = Algorithm.FastMorphM;	// Choose this algorithm for process.
  if((threadsfm != null) && (threadsfm.length == nbCPU)) return;	// All Threads up and running, ready to work (only if the same number).
  Kill();
  nbFreeThreads = 0;
  threadsfm = new ErodefmThread[nbCPU];	// Now, instantiate nbCPU threads.
  for(int i = 0; i < nbCPU; i++)	// Start them up.
  {
   threadsfm[i] = new ErodefmThread();
   threadsfm[i].start();
  }
 }
 
 /**
 Prepare for processing using auto-vectorization.
 @param nbCPU Number of CPUs to use.
 */
 private void StartAV(int nbCPU)
 {
  algo = Algorithm.AutoVectorization;	// Choose this algorithm for process.
  if((threadsav != null) && (threadsav.length == nbCPU)) return;	// All Threads up and running, ready to work (only if the same number).
  Kill();
  nbFreeThreads = 0;
  threadsav = new ErodeavThread[nbCPU];	// Now, instantiate nbCPU threads.
  for(int i = 0; i < nbCPU; i++)	// Start them up.
  {
   threadsav[i] = new ErodeavThread();
   threadsav[i].start();
  }
 }
 
 /**
 Called by threads when they are free.
 */
 protected synchronized void addFreeThread()
 {
  nbFreeThreads++;
  notify();
 }
 
 /**
 Thread manager for histogram algorithm process.
 */
 private class ErodehistThread extends Thread
 {
  private int min, max;
  private int [] Hist = new int[256];
  private byte [] lineIn = null, lineOut = null;
  public final Object lock = new Object();
  private boolean Kill = false;
  
  public ErodehistThread(){}
  
  /**
  Say if we must kill it.
  */
  public synchronized void Kill()
  {
   lineOut = null;
   lineIn = null;
   Hist = null;
   Kill = true;
   synchronized(lock){ lock.notify();}	// In case it was waiting.
  }
  
  /**
  Set the min and max values for processing.
  */
  public void setConditions(int min, int max)
  {
   this.min = min;	// Lower limit.
   this.max = max;	// Higher limit.
   int length = Math.max(SizeX, SizeY);	// Longest possible line.
   if((lineIn == null) || (lineIn.length != length))	// Check buffers.
   {
    lineOut = null;
    lineIn = null;
    lineIn = new byte[length];
    lineOut = new byte[length];
   }
  }
  
  /**
  The running method, that's the place where all the work is done.
  */
  public void run()
  {
   for(;;)
   {
    synchronized(lock)
    {
     try
     {
      addFreeThread();	// Notify the manager that this thread is ready.
      lock.wait();	// Wait the manager gives him some work to do.
     }
     catch(InterruptedException e){ e.printStackTrace();}	// There should be no exception.
    }
    if(Kill == true) return;	// In case releasing ressources is needed.
    final int type = Type;	// Type of the signal.
    final int sizex = SizeX, sizey = SizeY;	// Size of the image.
    final int channel = Channel;	// Reuse local sizes of these variables for speeding up the process.
    // Adding sizex-1 to an index moves one row down and one column left. For example, with
    // sizex=5, index 4 (x=4, y=0) goes to 8 (x=3, y=1).
    final int sizex1 = sizex - 1;	// Step along the diagonal.
    byte[] bbin, bbout;	// Input and output signal as byte arrays.
    int pos, length;	// Position of the signal.
    int p2, X, Y, i, n, y, x, c;	// Coordinates and line counter.
    Arrays.fill(Hist, 0);
    switch(type)
    {
     case FastMorphology.TYPE_BYTE:	// Unsigned bytes.
      for(c = 0; c < channel; c++)	// Process this image for every channel.
      {
       bbin = (byte []) sigsin[c];
       bbout = (byte []) sigsout[c];
       // First pass: diagonals that start on the right column, from the bottom row upward. n
       // counts diagonals in the same order on every worker, so the min/max slices do not overlap.
       n = 0; y = sizey - 1; pos = bbin.length - 1;	// Start processing.
       for(;y >= 0;)	// Go over this image.
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = sizex1; Y = y; p2 = pos;
         // The walk stops at the left edge or the bottom edge. Length is then the number of pixels
         // on this diagonal.
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineIn[length++] = bbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         // Results are written back to the same positions the line was read from.
         p2 = pos; i = 0;
         for(;i < length;)
         {
          bbout[p2] = lineOut[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        y--; n++; pos -= sizex;
       }
       // Second pass: diagonals that start on the top row, from the right column leftward. n keeps
       // counting from where the first pass ended.
       x = sizex1;
       for(;x >= 0;)
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = x; Y = 0; p2 = x;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineIn[length++] = bbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         p2 = x; i = 0;
         for(;i < length;)
         {
          bbout[p2] = lineOut[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        x--; n++;
       }
       bbout = null;
       bbin = null;	// Garbage.
      }
     break;
     default:
      throw new IllegalArgumentException("Type not supported (yet).");
    }
   }
  }
  
  /**
  Performs histogram method to compute the greyscale morphological erosion.
  @param in Pointer on the line of the signal to process.
  @param sewidth Order of the structuring element.
  @param out Pointer on the output signal, computed line.
  @param length Length of the array.
  */
  private void Process(byte [] in, int sewidth, byte [] out, int length)
  {
   int mini = 255;
   int i = 0;
   // Every window covers the whole line, so each output is the line minimum. For example, {7,3,9}
   // with sewidth 5 gives {3,3,3}.
   if(length <= sewidth)	// Line not longer than the structuring element order.
   {
    for(;i < length;i++) if((in[i] & 0xff) < mini) mini = in[i] & 0xff;
    for(i = 0;i < length;) out[i++] = (byte) mini;
   }
   else if(length <= (sewidth << 1))
   {
    for(;i < sewidth;)
    {
     int aux = in[i++] & 0xff;
     Hist[aux]++;
     if(aux < mini) mini = aux;
    }
    // Adds the right edge of the window. The minimum can only drop when a value is added.
    for(i = 0;(i + sewidth) < length;)
    {
     int aux = in[i + sewidth] & 0xff;
     Hist[aux]++;
     if(aux < mini) mini = aux;
     out[i++] = (byte) mini;
    }
    // Outputs whose window already spans the whole line simply repeat the current minimum.
    for(i = length - sewidth;(i < sewidth) && (i < length);) out[i++] = (byte) mini;
    for(;i < length;i++)
    {
     out[i] = (byte) mini;
     // Removing a value can only raise the minimum. The scan upward stops at the first non-empty
     // bin, and it always ends because the window still holds at least one value.
     Hist[in[i - sewidth] & 0xff]--;
     for(;Hist[mini] == 0;mini++);
    }
    // Removes what is still counted, which is the last sewidth values of the line, so Hist is back
    // to all zeros for the next line.
    for(i = length - sewidth;i < length;) Hist[in[i++] & 0xff]--;
   }
   else
   {
    for(;i < sewidth;)
    {
     int aux = in[i++] & 0xff;
     Hist[aux]++;
     if(aux < mini) mini = aux;
    }
    // The first sewidth outputs have windows clipped on the left, so nothing is removed yet.
    for(i = 0;i < sewidth;)
    {
     int aux = in[i + sewidth] & 0xff;
     Hist[aux]++;
     if(aux < mini) mini = aux;
     out[i++] = (byte) mini;
    }
    // Middle part: one value enters at i+sewidth and one leaves at i-sewidth for each output.
    for(;i < (length - sewidth);i++)
    {
     int aux = in[i + sewidth] & 0xff;
     Hist[aux]++;
     if(aux < mini) mini = aux;
     out[i] = (byte) mini;
     Hist[in[i - sewidth] & 0xff]--;
     for(;Hist[mini] == 0;mini++);
    }
    // The windows are clipped on the right, so values only leave.
    for(i = length - sewidth;i < length;i++)
    {
     out[i] = (byte) mini;
     Hist[in[i - sewidth] & 0xff]--;
     for(;Hist[mini] == 0;mini++);
    }
    for(i = length - sewidth;i < length;) Hist[in[i++] & 0xff]--;
   }
  }
 }
 
 /**
 Thread manager for histogram algorithm process on interlaced signals.
 */
 private class ErodeInterhistThread extends Thread
 {
  private int min, max;
  private int [] Hist = new int[256];
  private byte [] lineIn = null, lineOut = null;
  public final Object lock = new Object();
  private boolean Kill = false;
  
  public ErodeInterhistThread(){}
  
  /**
  Say if we must kill it.
  */
  public synchronized void Kill()
  {
   lineOut = null;
   lineIn = null;
   Hist = null;
   Kill = true;
   synchronized(lock){ lock.notify();}	// In case it was waiting.
  }
  
  /**
  Set the min and max values for processing.
  */
  public void setConditions(int min, int max)
  {
   this.min = min;	// Lower limit.
   this.max = max;	// Higher limit.
   int length = Math.max(SizeX, SizeY);	// Longest possible line.
   if((lineIn == null) || (lineIn.length != length))	// Check buffers.
   {
    lineOut = null;
    lineIn = null;
    lineIn = new byte[length];
    lineOut = new byte[length];
   }
  }
  
  /**
  The running method, that's the place where all the work is done.
  */
  public void run()
  {
   for(;;)
   {
    synchronized(lock)
    {
     try
     {
      addFreeThread();	// Notify the manager that this thread is ready.
      lock.wait();	// Wait the manager gives him some work to do.
     }
     catch(InterruptedException e){ e.printStackTrace();}	// There should be no exception.
    }
    if(Kill == true) return;	// In case releasing ressources is needed.
    final int type = Type;	// Type of the signal.
    final int sizex = SizeX, sizey = SizeY;	// Size of the image.
    final int channel = Channel;	// Reuse local sizes of these variables for speeding up the process.
    // In interlaced data a row is sizex*channel elements long, and one diagonal step is
    // (sizex-1)*channel. For example, sizex=4, channel=3 gives 12 and 9.
    final int sizexchannel = sizex * channel, sizex1channel = (sizex - 1) * channel;	// For the skip and jump in the image data (image channel interlaced).
    byte[] bbin, bbout;	// Input and output signal as byte arrays.
    int pos, length;	// Position of the signal.
    int p2, X, Y, i, n, y, x, c;	// Coordinates and line counter.
    Arrays.fill(Hist, 0);
    switch(type)
    {
     case FastMorphology.TYPE_BYTE:	// Unsigned bytes.
      bbin = (byte []) sigin;
      bbout = (byte []) sigout;
      for(c = 0; c < channel; c++)	// Process this image for every channel.
      {
       // Starts at channel c of the last pixel. For example, with 3 channels and c=1, this is
       // bbin.length-2.
       n = 0; y = sizey - 1; pos = bbin.length - channel + c;	// Start processing.
       for(;y >= 0;)	// Go over this image.
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = sizex - 1; Y = y; p2 = pos;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineIn[length++] = bbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1channel;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         p2 = pos; i = 0;
         for(;i < length;)
         {
          bbout[p2] = lineOut[i++];	// Copy back memory.
          p2 += sizex1channel;
         }
        }
        y--; n++; pos -= sizexchannel;	// In case of channels, jump number of channels during processing (same for x).
       }
       // The top-row diagonals start at pixel x=sizex-1, y=0, which is index (sizex-1)*channel+c.
       // Each step left subtracts channel.
       x = sizex - 1; pos = sizex1channel + c;
       for(;x >= 0;)
       {
        if((min <= n) && (n < max))
        {
         length = 0; X = x; Y = 0; p2 = pos;
         for(;(0 <= X) && (Y < sizey);)
         {
          lineIn[length++] = bbin[p2];
          X--; Y++; p2 += sizex1channel;
         }
         Process(lineIn, sewidth, lineOut, length);
         p2 = pos; i = 0;
         for(;i < length;)
         {
          bbout[p2] = lineOut[i++];
          p2 += sizex1channel;
         }
        }
        x--; n++; pos -= channel;
       }
      }
      bbout = null;
      bbin = null;	// Garbage.
     break;
     default:
      throw new IllegalArgumentException("Type not supported (yet).");
    }
   }
  }
  
  /**
  Performs histogram method to compute the greyscale morphological erosion.
  @param in Pointer on the line of the signal to process.
  @param sewidth Order of the structuring element.
  @param out Pointer on the output signal, computed line.
  @param length Length of the array.
  */
  private void Process(byte [] in, int sewidth, byte [] out, int length)
  {
   int mini = 255;
   int i = 0;
   if(length <= sewidth)	// Line not longer than the structuring element order.
   {
    for(;i < length;i++) if((in[i] & 0xff) < mini) mini = in[i] & 0xff;
    for(i = 0;i < length;) out[i++] = (byte) mini;
   }
   else if(length <= (sewidth << 1))
   {
    for(;i < sewidth;)
    {
     int aux = in[i++] & 0xff;
     Hist[aux]++;
     if(aux < mini) mini = aux;
    }
    for(i = 0;(i + sewidth) < length;)
    {
     int aux = in[i + sewidth] & 0xff;
     Hist[aux]++;
     if(aux < mini) mini = aux;
     out[i++] = (byte) mini;
    }
    for(i = length - sewidth;(i < sewidth) && (i < length);) out[i++] = (byte) mini;
    for(;i < length;i++)
    {
     out[i] = (byte) mini;
     Hist[in[i - sewidth] & 0xff]--;
     for(;Hist[mini] == 0;mini++);
    }
    for(i = length - sewidth;i < length;) Hist[in[i++] & 0xff]--;
   }
   else
   {
    for(;i < sewidth;)
    {
     int aux = in[i++] & 0xff;
     Hist[aux]++;
     if(aux < mini) mini = aux;
    }
    for(i = 0;i < sewidth;)
    {
     int aux = in[i + sewidth] & 0xff;
     Hist[aux]++;
     if(aux < mini) mini = aux;
     out[i++] = (byte) mini;
    }
    for(;i < (length - sewidth);i++)
    {
     int aux = in[i + sewidth] & 0xff;
     Hist[aux]++;
     if(aux < mini) mini = aux;
     out[i] = (byte) mini;
     Hist[in[i - sewidth] & 0xff]--;
     for(;Hist[mini] == 0;mini++);
    }
    for(i = length - sewidth;i < length;i++)
    {
     out[i] = (byte) mini;
     Hist[in[i - sewidth] & 0xff]--;
     for(;Hist[mini] == 0;mini++);
    }
    for(i = length - sewidth;i < length;) Hist[in[i++] & 0xff]--;
   }
  }
 }
 
 /**
 Thread manager for fast morphological algorithm process on interlaced signals.
 */
 private class ErodeInterfmThread extends Thread
 {
  private int min, max;
  private int [] buffer = null, lineIn = null, lineOut = null;
  private float [] bufferfloat = null, lineInF = null, lineOutF = null;
  private double [] bufferdouble = null, lineInD = null, lineOutD = null;
  public final Object lock = new Object();
  private boolean Kill = false;
  
  public ErodeInterfmThread(){}
  
  /**
  Say if we must kill it.
  */
  public synchronized void Kill()
  {
   lineOut = null;
   lineIn = null;
   buffer = null;
   lineOutF = null;
   lineInF = null;
   bufferfloat = null;
   lineOutD = null;
   lineInD = null;
   bufferdouble = null;
   Kill = true;
   synchronized(lock){ lock.notify();}	// In case it was waiting.
  }
  
  /**
  Set the min and max values for processing.
  */
  public void setConditions(int min, int max)
  {
   // Multi-channel interlaced data is rejected here. FilterInterlaced never sends it to this pool.
   if(Channel != 1) throw new IllegalArgumentException("Only single channel supported (so far).");
   this.min = min;	// Lower limit.
   this.max = max;	// Higher limit.
   int length = Math.max(SizeX, SizeY);	// Longest possible line.
   // Only the buffers of the current type are kept. The others are set to null, so a change of
   // type reallocates on the next call.
   switch(Type)	// Branch first because of different data pointed by image.
   {
    case FastMorphology.TYPE_FLOAT:	// Floats.
     lineOut = null;
     lineIn = null;
     buffer = null;
     lineOutD = null;
     lineInD = null;
     bufferdouble = null;
     if((bufferfloat == null) || (bufferfloat.length != length))	// Check buffers.
     {
      bufferfloat = null;
      bufferfloat = new float[length];
      lineInF = new float[length];
      lineOutF = new float[length];
     }
    break;
    case FastMorphology.TYPE_DOUBLE:	// Doubles.
     lineOut = null;
     lineIn = null;
     buffer = null;
     lineOutF = null;
     lineInF = null;
     bufferfloat = null;
     if((bufferdouble == null) || (bufferdouble.length != length))	// Check buffers.
     {
      bufferdouble = null;
      bufferdouble = new double[length];
      lineInD = new double[length];
      lineOutD = new double[length];
     }
    break;
    case FastMorphology.TYPE_SHORT:	// Unsigned shorts.
    case FastMorphology.TYPE_INT:	// Integers.
     lineOutD = null;
     lineInD = null;
     bufferdouble = null;
     lineOutF = null;
     lineInF = null;
     bufferfloat = null;
     if((buffer == null) || (buffer.length != length))	// Check buffers.
     {
      buffer = null;
      buffer = new int[length];
      lineIn = new int[length];
      lineOut = new int[length];
     }
    break;
    default:
     throw new IllegalArgumentException("Type not supported (yet).");
   }
  }
  
  /**
  The running method, that's the place where all the work is done.
  */
  public void run()
  {
   for(;;)
   {
    synchronized(lock)
    {
     try
     {
      addFreeThread();	// Notify the manager that this thread is ready.
      lock.wait();	// Wait the manager gives him some work to do.
     }
     catch(InterruptedException e){ e.printStackTrace();}	// There should be no exception.
    }
    final int type = Type;	// Type of the signal.
    final int sizex = SizeX, sizey = SizeY;	// Size of the image.
    final int sizex1 = sizex - 1;	// Step along the diagonal.
    // Kill is checked only after the fields are read, but nothing is processed when it is set.
    if(Kill == true) return;	// In case releasing ressources is needed.
    int [] ibin, ibout;	// Input and output signal as integer arrays.
    short [] sbin, sbout;	// Input and output signal as short arrays.
    double [] dbin, dbout;	// Input and output signal as double arrays.
    float [] fbin, fbout;	// Input and output signal as float arrays.
    switch(type)
    {
     case FastMorphology.TYPE_FLOAT:	// Floats.
      fbin = (float []) sigin;
      fbout = (float []) sigout;
      {
       final int pos1 = fbin.length - 1;
       int x, y, pos, i, X, Y, length, p2, n;	// Useful variables.
       n = 0; y = sizey - 1; pos = pos1;	// Start processing.
       for(;y >= 0;)	// Go over this image.
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = sizex - 1; Y = y; p2 = pos;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineInF[length++] = fbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineInF, sewidth, lineOutF, length);	// Process this line.
         p2 = pos; i = 0;
         for(;i < length;)
         {
          fbout[p2] = lineOutF[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        y--; n++; pos -= sizex;
       }
       x = sizex - 1;
       for(;x >= 0;)
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = x; Y = 0; p2 = x;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineInF[length++] = fbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineInF, sewidth, lineOutF, length);	// Process this line.
         p2 = x; i = 0;
         for(;i < length;)
         {
          fbout[p2] = lineOutF[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        x--; n++;
       }
       fbout = null;
       fbin = null;	// Garbage.
      }
     break;
     case FastMorphology.TYPE_DOUBLE:	// Doubles.
      dbin = (double []) sigin;
      dbout = (double []) sigout;
      {
       final int pos1 = dbin.length - 1;
       int x, y, pos, i, X, Y, length, p2, n;
       n = 0; y = sizey - 1; pos = pos1;	// Start processing.
       for(;y >= 0;)	// Go over this image.
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = sizex - 1; Y = y; p2 = pos;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineInD[length++] = dbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineInD, sewidth, lineOutD, length);	// Process this line.
         p2 = pos; i = 0;
         for(;i < length;)
         {
          dbout[p2] = lineOutD[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        y--; n++; pos -= sizex;
       }
       x = sizex - 1;
       for(;x >= 0;)
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = x; Y = 0; p2 = x;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineInD[length++] = dbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineInD, sewidth, lineOutD, length);	// Process this line.
         p2 = x; i = 0;
         for(;i < length;)
         {
          dbout[p2] = lineOutD[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        x--; n++;
       }
       dbout = null;
       dbin = null;	// Garbage.
      }
     break;
     case FastMorphology.TYPE_SHORT:	// Unsigned shorts.
      sbin = (short []) sigin;
      sbout = (short []) sigout;
      {
       final int pos1 = sbin.length - 1;
       int x, y, pos, i, X, Y, length, p2, n;
       n = 0; y = sizey - 1; pos = pos1;	// Start processing.
       for(;y >= 0;)	// Go over this image.
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = sizex - 1; Y = y; p2 = pos;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          // The mask gives 0..65535, so minimum comparisons use unsigned order. The cast back to
          // short in the write-back restores the same bits.
          lineIn[length++] = sbin[p2] & 0xffff;	// Copy memory and transform to get unsigned.
          X--; Y++; p2 += sizex1;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         p2 = pos; i = 0;
         for(;i < length;)
         {
          sbout[p2] = (short) lineOut[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        y--; n++; pos -= sizex;
       }
       x = sizex - 1;
       for(;x >= 0;)
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = x; Y = 0; p2 = x;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineIn[length++] = sbin[p2] & 0xffff;	// Copy memory and transform to get unsigned.
          X--; Y++; p2 += sizex1;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         p2 = x; i = 0;
         for(;i < length;)
         {
          sbout[p2] = (short) lineOut[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        x--; n++;
       }
       sbout = null;
       sbin = null;	// Garbage.
      }
     break;
     case FastMorphology.TYPE_INT:	// Integers.
      ibin = (int []) sigin;
      ibout = (int []) sigout;
      {
       final int pos1 = ibin.length - 1;
       int x, y, pos, i, X, Y, length, p2, n;
       n = 0; y = sizey - 1; pos = pos1;	// Start processing.
       for(;y >= 0;)	// Go over this image.
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = sizex - 1; Y = y; p2 = pos;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineIn[length++] = ibin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         p2 = pos; i = 0;
         for(;i < length;)
         {
          ibout[p2] = lineOut[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        y--; n++; pos -= sizex;
       }
       x = sizex - 1;
       for(;x >= 0;)
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = x; Y = 0; p2 = x;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineIn[length++] = ibin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         p2 = x; i = 0;
         for(;i < length;)
         {
          ibout[p2] = lineOut[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        x--; n++;
       }
       ibout = null;
       ibin = null;	// Garbage.
      }
     break;
     default:
      throw new IllegalArgumentException("Type not supported (yet).");
    }
   }
  }
  
  /**
  Performs fast morphological method to compute the grayscale morphological erosion.
  @param in Pointer on the line of the signal to process.
  @param sewidth Order of the structuring element.
  @param out Pointer on the output signal, computed line.
  @param length Length of the array.
  */
  private void Process(int [] in, int sewidth, int [] out, int length)
  {
   int nbprop = 0;	// Counter.
   final int l1 = length - 1;	// Shorter length.
   // Positions after l1-sewidth are within sewidth of the end of the line, and T follows their
   // minimum.
   final int sizexsewidth1 = l1 - sewidth;	// Start of the replication zone at the end of the line.
   // MAX_VALUE is the neutral value for a minimum, so a window with nothing new in it does not
   // change the result.
   int T = Integer.MAX_VALUE, G = Integer.MAX_VALUE;	// Running minima.
   for(int x = 0;x < length;x++)
   {
    final int T_pre = T, G_pre = G;	// One translation is one pass (pixel x-i).
    final int rowval = in[x];	// Current pixel.
    if(x > sizexsewidth1)	// Replication processing.
    {
     if(T_pre > rowval) T = rowval;
     else T = T_pre;
    }
    else T = Integer.MAX_VALUE;
    // G keeps the previous minimum while it is smaller than the current pixel, but for no more
    // than sewidth steps. After that it restarts from the current pixel, or from T near the end of
    // the line.
    if((G_pre < rowval) && (nbprop < sewidth))	// It is about following the minimum.
    {
     G = G_pre;	// If not reached limit, continue.
     nbprop++;	// This will be the new length.
    }
    else
    {
     if((x > sizexsewidth1) && (nbprop >= sewidth)) G = T;
     else G = rowval;
     T = Integer.MAX_VALUE; nbprop = 0;
    }
    // For the first sewidth positions there is no in[x-sewidth], so G is stored unchanged.
    if((x - sewidth) < 0) buffer[l1 - x] = G;	// Direct copy.
    else buffer[l1 - x] = Math.min(G, in[x - sewidth]);	// Minimum taking in account the order.
   }
   // The second pass starts from fresh state. Its input is the reversed output of the first pass.
   T = Integer.MAX_VALUE; G = Integer.MAX_VALUE; nbprop = 0; int rowval = Integer.MAX_VALUE, rowval_pre = Integer.MAX_VALUE;
   for(int x = 0;x < length;x++)
   {
    final int T_pre = T, G_pre = G;
    rowval_pre = rowval;	// One translation is one pass (pixel x-i).
    rowval = buffer[x];
    // T here follows decreasing runs of buffer. It is reset whenever G restarts.
    if(x == 0) T = rowval;
    else if((rowval < rowval_pre) && (T > rowval)) T = rowval;
    else T = T_pre;
    if((G_pre < rowval) && (nbprop < sewidth))
    {
     G = G_pre;
     nbprop++;
    }
    else
    {
     if(nbprop >= sewidth) G = T;
     else G = rowval;
     T = Integer.MAX_VALUE; nbprop = 0;
    }
    if(x < sewidth) out[l1 - x] = G;
    else out[l1 - x] = Math.min(G, buffer[x - sewidth]);
   }
  }
  
  /**
  Performs fast morphological method to compute the grayscale morphological erosion.
  @param in Pointer on the line of the signal to process.
  @param sewidth Order of the structuring element.
  @param out Pointer on the output signal, computed line.
  @param length Length of the array.
  */
  private void Process(double [] in, int sewidth, double [] out, int length)
  {
   int nbprop = 0;	// Counter.
   final int l1 = length - 1;	// Shorter length.
   final int sizexsewidth1 = l1 - sewidth;	// Start of the replication zone at the end of the line.
   double T = Double.MAX_VALUE, G = Double.MAX_VALUE;	// Running minima.
   for(int x = 0;x < length;x++)
   {
    final double T_pre = T, G_pre = G;	// One translation is one pass (pixel x-i).
    final double rowval = in[x];	// Current pixel.
    if(x > sizexsewidth1)	// Repeat processing.
    {
     if(T_pre > rowval) T = rowval;
     else T = T_pre;
    }
    else T = Double.MAX_VALUE;
    if((G_pre < rowval) && (nbprop < sewidth))	// It is about following the minimum.
    {
     G = G_pre;	// If not reached limit, continue.
     nbprop++;	// This will be the new length.
    }
    else
    {
     if((x > sizexsewidth1) && (nbprop >= sewidth)) G = T;
     else G = rowval;
     T = Double.MAX_VALUE; nbprop = 0;
    }
    if((x - sewidth) < 0) bufferdouble[l1 - x] = G;	// Direct copy.
    else bufferdouble[l1 - x] = Math.min(G, in[x - sewidth]);	// Minimum taking in account the order.
   }
   T = Double.MAX_VALUE; G = Double.MAX_VALUE; nbprop = 0; double rowval = Double.MAX_VALUE, rowval_pre = Double.MAX_VALUE;
   for(int x = 0;x < length;x++)
   {
    final double T_pre = T, G_pre = G;
    rowval_pre = rowval;	// One translation is one pass (pixel x-i).
    rowval = bufferdouble[x];
    if(x == 0) T = rowval;
    else if((rowval < rowval_pre) && (T > rowval)) T = rowval;
    else T = T_pre;
    if((G_pre < rowval) && (nbprop < sewidth))
    {
     G = G_pre;
     nbprop++;
    }
    else
    {
     if(nbprop >= sewidth) G = T;
     else G = rowval;
     T = Double.MAX_VALUE; nbprop = 0;
    }
    if(x < sewidth) out[l1 - x] = G;
    else out[l1 - x] = Math.min(G, bufferdouble[x - sewidth]);
   }
  }
  
  /**
  Performs fast morphological method to compute the grayscale morphological erosion.
  @param in Pointer on the line of the signal to process.
  @param sewidth Order of the structuring element.
  @param out Pointer on the output signal, computed line.
  @param length Length of the array.
  */
  private void Process(float [] in, int sewidth, float [] out, int length)
  {
   int nbprop = 0;	// Counter.
   final int l1 = length - 1;	// Shorter length.
   final int sizexsewidth1 = l1 - sewidth;	// Start of the replication zone at the end of the line.
   float T = Float.MAX_VALUE, G = Float.MAX_VALUE;	// Running minima.
   for(int x = 0;x < length;x++)
   {
    final float T_pre = T, G_pre = G;	// One translation is one pass (pixel x-i).
    final float rowval = in[x];	// Current pixel.
    if(x > sizexsewidth1)	// Repeat processing.
    {
     if(T_pre > rowval) T = rowval;
     else T = T_pre;
    }
    else T = Float.MAX_VALUE;
    if((G_pre < rowval) && (nbprop < sewidth))	// It is about following the minimum.
    {
     G = G_pre;	// If not reached limit, continue.
     nbprop++;	// This will be the new length.
    }
    else
    {
     if((x > sizexsewidth1) && (nbprop >= sewidth)) G = T;
     else G = rowval;
     T = Float.MAX_VALUE; nbprop = 0;
    }
    if((x - sewidth) < 0) bufferfloat[l1 - x] = G;	// Direct copy.
    else bufferfloat[l1 - x] = Math.min(G, in[x - sewidth]);	// Minimum taking in account the order.
   }
   T = Float.MAX_VALUE; G = Float.MAX_VALUE; nbprop = 0; float rowval = Float.MAX_VALUE, rowval_pre = Float.MAX_VALUE;
   for(int x = 0;x < length;x++)
   {
    final float T_pre = T, G_pre = G;
    rowval_pre = rowval;	// One translation is one pass (pixel x-i).
    rowval = bufferfloat[x];
    if(x == 0) T = rowval;
    else if((rowval < rowval_pre) && (T > rowval)) T = rowval;
    else T = T_pre;
    if((G_pre < rowval) && (nbprop < sewidth))
    {
     G = G_pre;
     nbprop++;
    }
    else
    {
     if(nbprop >= sewidth) G = T;
     else G = rowval;
     T = Float.MAX_VALUE; nbprop = 0;
    }
    if(x < sewidth) out[l1 - x] = G;
    else out[l1 - x] = Math.min(G, bufferfloat[x - sewidth]);
   }
  }
 }
 
 /**
 Thread manager for fast morphological algorithm process.
 */
 private class ErodefmThread extends Thread
 {
  private int min, max;
  private int [] buffer = null, lineIn = null, lineOut = null;
  private float [] bufferfloat = null, lineInF = null, lineOutF = null;
  private double [] bufferdouble = null, lineInD = null, lineOutD = null;
  public final Object lock = new Object();
  private boolean Kill = false;
  
  public ErodefmThread(){}
  
  /**
  Say if we must kill it.
  */
  public synchronized void Kill()
  {
   lineOut = null;
   lineIn = null;
   buffer = null;
   lineOutF = null;
   lineInF = null;
   bufferfloat = null;
   lineOutD = null;
   lineInD = null;
   bufferdouble = null;
   Kill = true;
   synchronized(lock){ lock.notify();}	// In case it was waiting.
  }
  
  /**
  Set the min and max values for processing.
  */
  public void setConditions(int min, int max)
  {
   this.min = min;	// Lower limit.
   this.max = max;	// Higher limit.
   int length = Math.max(SizeX, SizeY);	// Longest possible line.
   switch(Type)	// Branch first because of different data pointed by image.
   {
    case FastMorphology.TYPE_SHORT:	// Unsigned shorts.
    case FastMorphology.TYPE_INT:	// Integers.
     lineOutD = null;
     lineInD = null;
     bufferdouble = null;
     lineOutF = null;
     lineInF = null;
     bufferfloat = null;
     if((buffer == null) || (buffer.length != length))	// Check buffers.
     {
      buffer = null;
      buffer = new int[length];
      lineIn = new int[length];
      lineOut = new int[length];
     }
    break;
    case FastMorphology.TYPE_FLOAT:	// Floats.
     lineOut = null;
     lineIn = null;
     buffer = null;
     lineOutD = null;
     lineInD = null;
     bufferdouble = null;
     if((bufferfloat == null) || (bufferfloat.length != length))	// Check buffers.
     {
      bufferfloat = null;
      bufferfloat = new float[length];
      lineInF = new float[length];
      lineOutF = new float[length];
     }
    break;
    case FastMorphology.TYPE_DOUBLE:	// Doubles.
     lineOut = null;
     lineIn = null;
     buffer = null;
     lineOutF = null;
     lineInF = null;
     bufferfloat = null;
     if((bufferdouble == null) || (bufferdouble.length != length))	// Check buffers.
     {
      bufferdouble = null;
      bufferdouble = new double[length];
      lineInD = new double[length];
      lineOutD = new double[length];
     }
    break;
    default:
     throw new IllegalArgumentException("Type not supported (yet).");
   }
  }
  
  /**
  The running method, that's the place where all the work is done.
  */
  public void run()
  {
   for(;;)
   {
    synchronized(lock)
    {
     try
     {
      addFreeThread();	// Notify the manager that this thread is ready.
      lock.wait();	// Wait the manager gives him some work to do.
     }
     catch(InterruptedException e){ e.printStackTrace();}	// There should be no exception.
    }
    final int type = Type;	// Type of the signal.
    final int sizex = SizeX, sizey = SizeY;	// Size of the image.
    final int channel = Channel;	// Reuse local sizes of these variables for speeding up the process.
    final int sizex1 = sizex - 1;	// Step along the diagonal.
    if(Kill == true) return;	// In case releasing ressources is needed.
    int [] ibin, ibout;	// Input and output signal as integer arrays.
    short [] sbin, sbout;	// Input and output signal as short arrays.
    double [] dbin, dbout;	// Input and output signal as double arrays.
    float [] fbin, fbout;	// Input and output signal as float arrays.
    switch(type)
    {
     case FastMorphology.TYPE_SHORT:	// Unsigned shorts.
      // Each channel array is walked over the same diagonal slice [min, max), one channel after
      // the other.
      for(int c = 0; c < channel; c++)	// Process this image for every channel.
      {
       sbin = (short []) sigsin[c];
       sbout = (short []) sigsout[c];
       final int pos1 = sbin.length - 1;
       int x, y, pos, i, X, Y, length, p2, n;	// Useful variables.
       n = 0; y = sizey - 1; pos = pos1;	// Start processing.
       for(;y >= 0;)	// Go over this image.
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = sizex - 1; Y = y; p2 = pos;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineIn[length++] = sbin[p2] & 0xffff;	// Copy memory and transform to get unsigned.
          X--; Y++; p2 += sizex1;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         p2 = pos; i = 0;
         for(;i < length;)
         {
          sbout[p2] = (short) lineOut[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        y--; n++; pos -= sizex;
       }
       x = sizex - 1;
       for(;x >= 0;)
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = x; Y = 0; p2 = x;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineIn[length++] = sbin[p2] & 0xffff;	// Copy memory and transform to get unsigned.
          X--; Y++; p2 += sizex1;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         p2 = x; i = 0;
         for(;i < length;)
         {
          sbout[p2] = (short) lineOut[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        x--; n++;
       }
       sbout = null;
       sbin = null;	// Garbage.
      }
     break;
     case FastMorphology.TYPE_FLOAT:	// Floats.
      for(int c = 0; c < channel; c++)	// Process this image for every channel.
      {
       fbin = (float []) sigsin[c];
       fbout = (float []) sigsout[c];
       final int pos1 = fbin.length - 1;
       int x, y, pos, i, X, Y, length, p2, n;	// Useful variables.
       n = 0; y = sizey - 1; pos = pos1;	// Start processing.
       for(;y >= 0;)	// Go over this image.
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = sizex - 1; Y = y; p2 = pos;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineInF[length++] = fbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineInF, sewidth, lineOutF, length);	// Process this line.
         p2 = pos; i = 0;
         for(;i < length;)
         {
          fbout[p2] = lineOutF[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        y--; n++; pos -= sizex;
       }
       x = sizex - 1;
       for(;x >= 0;)
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = x; Y = 0; p2 = x;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineInF[length++] = fbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineInF, sewidth, lineOutF, length);	// Process this line.
         p2 = x; i = 0;
         for(;i < length;)
         {
          fbout[p2] = lineOutF[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        x--; n++;
       }
       fbout = null;
       fbin = null;	// Garbage.
      }
     break;
     case FastMorphology.TYPE_DOUBLE:	// Doubles.
      for(int c = 0; c < channel; c++)	// Process this image for every channel.
      {
       dbin = (double []) sigsin[c];
       dbout = (double []) sigsout[c];
       final int pos1 = dbin.length - 1;
       int x, y, pos, i, X, Y, length, p2, n;	// Useful variables.
       n = 0; y = sizey - 1; pos = pos1;	// Start processing.
       for(;y >= 0;)	// Go over this image.
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = sizex - 1; Y = y; p2 = pos;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineInD[length++] = dbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineInD, sewidth, lineOutD, length);	// Process this line.
         p2 = pos; i = 0;
         for(;i < length;)
         {
          dbout[p2] = lineOutD[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        y--; n++; pos -= sizex;
       }
       x = sizex - 1;
       for(;x >= 0;)
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = x; Y = 0; p2 = x;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineInD[length++] = dbin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineInD, sewidth, lineOutD, length);	// Process this line.
         p2 = x; i = 0;
         for(;i < length;)
         {
          dbout[p2] = lineOutD[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        x--; n++;
       }
       dbout = null;
       dbin = null;	// Garbage.
      }
     break;
     case FastMorphology.TYPE_INT:	// Integers.
      for(int c = 0; c < channel; c++)	// Process this image for every channel.
      {
       ibin = (int []) sigsin[c];
       ibout = (int []) sigsout[c];
       final int pos1 = ibin.length - 1;
       int x, y, pos, i, X, Y, length, p2, n;	// Useful variables.
       n = 0; y = sizey - 1; pos = pos1;	// Start processing.
       for(;y >= 0;)	// Go over this image.
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = sizex - 1; Y = y; p2 = pos;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineIn[length++] = ibin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         p2 = pos; i = 0;
         for(;i < length;)
         {
          ibout[p2] = lineOut[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        y--; n++; pos -= sizex;
       }
       x = sizex - 1;
       for(;x >= 0;)
       {
        if((min <= n) && (n < max))	// Subject to CPU limits.
        {
         length = 0; X = x; Y = 0; p2 = x;
         for(;(0 <= X) && (Y < sizey);)	// The line is diagonal.
         {
          lineIn[length++] = ibin[p2];	// Copy memory.
          X--; Y++; p2 += sizex1;
         }
         Process(lineIn, sewidth, lineOut, length);	// Process this line.
         p2 = x; i = 0;
         for(;i < length;)
         {
          ibout[p2] = lineOut[i++];	// Copy back memory.
          p2 += sizex1;
         }
        }
        x--; n++;
       }
       ibout = null;
       ibin = null;	// Garbage.
      }
     break;
     default:
      throw new IllegalArgumentException("Type not supported (yet).");
    }
   }
  }
  
  /**
  Performs fast morphological method to compute the grayscale morphological erosion.
  @param in Pointer on the line of the signal to process.
  @param sewidth Order of the structuring element.
  @param out Pointer on the output signal, computed line.
  @param length Length of the array.
  */
  private void Process(int [] in, int sewidth, int [] out, int length)
  {
   int nbprop = 0;	// Counter.
   final int l1 = length - 1;	// Shorter length.
   final int sizexsewidth1 = l1 - sewidth;	// Start of the replication zone at the end of the line.
   int T = Integer.MAX_VALUE, G = Integer.MAX_VALUE;	// Running minima.
   for(int x = 0;x < length;x++)
   {
    final int T_pre = T, G_pre = G;	// One translation is one pass (pixel x-i).
    final int rowval = in[x];	// Current pixel.
    if(x > sizexsewidth1)	// Replication processing.
    {
     if(T_pre > rowval) T = rowval;
     else T = T_pre;
    }
    else T = Integer.MAX_VALUE;
    if((G_pre < rowval) && (nbprop < sewidth))	// It is about following the minimum.
    {
     G = G_pre;	// If not reached limit, continue.
     nbprop++;	// This will be the new length.
    }
    else
    {
     if((x > sizexsewidth1) && (nbprop >= sewidth)) G = T;
     else G = rowval;
     T = Integer.MAX_VALUE; nbprop = 0;
    }
    if((x - sewidth) < 0) buffer[l1 - x] = G;	// Direct copy.
    else buffer[l1 - x] = Math.min(G, in[x - sewidth]);	// Minimum taking in account the order.
   }
   T = Integer.MAX_VALUE; G = Integer.MAX_VALUE; nbprop = 0; int rowval = Integer.MAX_VALUE, rowval_pre = Integer.MAX_VALUE;
   for(int x = 0;x < length;x++)
   {
    final int T_pre = T, G_pre = G;
    rowval_pre = rowval;	// One translation is one pass (pixel x-i).
    rowval = buffer[x];
    if(x == 0) T = rowval;
    else if((rowval < rowval_pre) && (T > rowval)) T = rowval;
    else T = T_pre;
    if((G_pre < rowval) && (nbprop < sewidth))
    {
     G = G_pre;
     nbprop++;
    }
    else
    {
     if(nbprop >= sewidth) G = T;
     else G = rowval;
     T = Integer.MAX_VALUE; nbprop = 0;
    }
    if(x < sewidth) out[l1 - x] = G;
    else out[l1 - x] = Math.min(G, buffer[x - sewidth]);
   }
  }
  
  /**
  Performs fast morphological method to compute the grayscale morphological erosion.
  @param in Pointer on the line of the signal to process.
  @param sewidth Order of the structuring element.
  @param out Pointer on the output signal, computed line.
  @param length Length of the array.
  */
  private void Process(double [] in, int sewidth, double [] out, int length)
  {
   int nbprop = 0;	// Counter.
   final int l1 = length - 1;	// Shorter length.
   final int sizexsewidth1 = l1 - sewidth;	// Start of the replication zone at the end of the line.
   double T = Double.MAX_VALUE, G = Double.MAX_VALUE;	// Running minima.
   for(int x = 0;x < length;x++)
   {
    final double T_pre = T, G_pre = G;	// One translation is one pass (pixel x-i).
    final double rowval = in[x];	// Current pixel.
    if(x > sizexsewidth1)	// Replication processing.
    {
     if(T_pre > rowval) T = rowval;
     else T = T_pre;
    }
    else T = Double.MAX_VALUE;
    if((G_pre < rowval) && (nbprop < sewidth))	// It is about following the minimum.
    {
     G = G_pre;	// If not reached limit, continue.
     nbprop++;	// This will be the new length.
    }
    else
    {
     if((x > sizexsewidth1) && (nbprop >= sewidth)) G = T;
     else G = rowval;
     T = Double.MAX_VALUE; nbprop = 0;
    }
    if((x - sewidth) < 0) bufferdouble[l1 - x] = G;	// Direct copy.
    else bufferdouble[l1 - x] = Math.min(G, in[x - sewidth]);	// Minimum taking in account the order.
   }
   T = Double.MAX_VALUE; G = Double.MAX_VALUE; nbprop = 0; double rowval = Double.MAX_VALUE, rowval_pre = Double.MAX_VALUE;
   for(int x = 0;x < length;x++)
   {
    final double T_pre = T, G_pre = G;
    rowval_pre = rowval;	// One translation is one pass (pixel x-i).
    rowval = bufferdouble[x];
    if(x == 0) T = rowval;
    else if((rowval < rowval_pre) && (T > rowval)) T = rowval;
    else T = T_pre;
    if((G_pre < rowval) && (nbprop < sewidth))
    {
     G = G_pre;
     nbprop++;
    }
    else
    {
     if(nbprop >= sewidth) G = T;
     else G = rowval;
     T = Double.MAX_VALUE; nbprop = 0;
    }
    if(x < sewidth) out[l1 - x] = G;
    else out[l1 - x] = Math.min(G, bufferdouble[x - sewidth]);
   }
  }
  
  /**
  Performs fast morphological method to compute the grayscale morphological erosion.
  @param in Pointer on the line of the signal to process.
  @param sewidth Order of the structuring element.
  @param out Pointer on the output signal, computed line.
  @param length Length of the array.
  */
  private void Process(float [] in, int sewidth, float [] out, int length)
  {
   int nbprop = 0;	// Counter.
   final int l1 = length - 1;	// Shorter length.
   final int sizexsewidth1 = l1 - sewidth;	// Start of the replication zone at the end of the line.
   float T = Float.MAX_VALUE, G = Float.MAX_VALUE;	// Running minima.
   for(int x = 0;x < length;x++)
   {
    final float T_pre = T, G_pre = G;	// One translation is one pass (pixel x-i).
    final float rowval = in[x];	// Current pixel.
    if(x > sizexsewidth1)	// Repeat processing.
    {
     if(T_pre > rowval) T = rowval;
     else T = T_pre;
    }
    else T = Float.MAX_VALUE;
    if((G_pre < rowval) && (nbprop < sewidth))	// It is about following the minimum.
    {
     G = G_pre;	// If not reached limit, continue.
     nbprop++;	// This will be the new length.
    }
    else
    {
     if((x > sizexsewidth1) && (nbprop >= sewidth)) G = T;
     else G = rowval;
     T = Float.MAX_VALUE; nbprop = 0;
    }
    if((x - sewidth) < 0) bufferfloat[l1 - x] = G;	// Direct copy.
    else bufferfloat[l1 - x] = Math.min(G, in[x - sewidth]);	// Minimum taking in account the order.
   }
   T = Float.MAX_VALUE; G = Float.MAX_VALUE; nbprop = 0; float rowval = Float.MAX_VALUE, rowval_pre = Float.MAX_VALUE;
   for(int x = 0;x < length;x++)
   {
    final float T_pre = T, G_pre = G;
    rowval_pre = rowval;	// One translation is one pass (pixel x-i).
    rowval = bufferfloat[x];
    if(x == 0) T = rowval;
    else if((rowval < rowval_pre) && (T > rowval)) T = rowval;
    else T = T_pre;
    if((G_pre < rowval) && (nbprop < sewidth))
    {
     G = G_pre;
     nbprop++;
    }
    else
    {
     if(nbprop >= sewidth) G = T;
     else G = rowval;
     T = Float.MAX_VALUE; nbprop = 0;
    }
    if(x < sewidth) out[l1 - x] = G;
    else out[l1 - x] = Math.min(G, bufferfloat[x - sewidth]);
   }
  }
 }

 /**
 Thread manager for auto-vectorization algorithm process on interlaced signals.
 */
 private class ErodeInteravThread extends Thread
 {
  private int miny, maxy;
  public final Object lock = new Object();
  private boolean Kill = false;
  
  public ErodeInteravThread(){}
  
  /**
  Say if we must kill it.
  */
  public synchronized void Kill()
  {
   Kill = true;
   synchronized(lock){ lock.notify();}	// In case it was waiting.
  }
  
  /**
  Set the min and max values for processing.
  */
  public void setConditions(int miny, int maxy)
  {
   this.miny = miny;	// Lower limit.
   this.maxy = maxy;	// Higher limit.
  }
  
  /**
  The running method, that's the place where all the work is done.
  */
  public void run()
  {
   for(;;)
   {
    synchronized(lock)
    {
     try
     {
      addFreeThread();	// Notify the manager that this thread is ready.
      lock.wait();	// Wait the manager gives him some work to do.
     }
     catch(InterruptedException e){ e.printStackTrace();}	// There should be no exception.
    }
    if(Kill == true) return;	// In case releasing ressources is needed.
    final int type = Type;	// Type of the signal.
    final int sizex = SizeX, sizey = SizeY;	// Size of the image.
    final int channel = Channel;	// Reuse local sizes of these variables for speeding up the process.
    // For example, sizex=4 and channel=3 give a row length of 12.
    final int sizexchannel = sizex * channel;	// Length of an interlaced row.
    int pos, p1, p2, y, s;	// Useful coordinates.
    byte [] bytebufferin, bytebufferout;
    short [] shortbufferin, shortbufferout;
    int [] intbufferin, intbufferout;
    float [] floatbufferin, floatbufferout;
    double [] doublebufferin, doublebufferout;
    switch(type)
    {
     case FastMorphology.TYPE_BYTE:	// Unsigned bytes.
      bytebufferin = (byte []) sigin;
      bytebufferout = (byte []) sigout;
      y = miny; pos = y * sizexchannel;	// That's the beginning of the vertical pass.
      for(;y < maxy;)
      {
       // Starts from the input row itself. The minimum with the shifted rows is then taken in
       // place in the output.
       System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizexchannel);	// Y, same level.
       p2 = pos - sizexchannel;
       // The row k above (s=-k) is read from column k onward and compared with this row from
       // column 0, so out(x,y) = min(in(x+k, y-k)). It stops at the top of the image or after
       // sewidth rows.
       for(s = -1;(-sewidth <= s) && (0 <= p2);)	// Rows above, shifted along the diagonal.
       {
        // The compared length sizexchannel+s*channel leaves out the last k pixels, which have no
        // partner in that row.
        ArrayMM.MinimumUnsigned(bytebufferin, p2 - s * channel, bytebufferout, pos, bytebufferout, pos, sizexchannel + s * channel);	// And compute.
        s--; p2 -= sizexchannel;
       }
       s = 1; p1 = pos + sizexchannel;
       // The row s below is read from column 0 and compared with this row from column s, so
       // out(x,y) = min(in(x-s, y+s)). It stops at the bottom of the image.
       for(;(s <= sewidth) && ((y + s) < sizey);)	// Rows below, shifted along the diagonal.
       {
        ArrayMM.MinimumUnsigned(bytebufferin, p1, bytebufferout, pos + s * channel, bytebufferout, pos + s * channel, sizexchannel - s * channel);	// And compute.
        s++; p1 += sizexchannel;
       }
       y++; pos += sizexchannel;
      }
      bytebufferout = null;
      bytebufferin = null;	// Garbage.
     break;
     case FastMorphology.TYPE_SHORT:	// Unsigned shorts.
      shortbufferin = (short []) sigin;
      shortbufferout = (short []) sigout;
      y = miny; pos = y * sizexchannel;	// That's the beginning of the vertical pass.
      for(;y < maxy;)
      {
       System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizexchannel);	// Y, same level.
       p2 = pos - sizexchannel;
       for(s = -1;(-sewidth <= s) && (0 <= p2);)	// Rows above, shifted along the diagonal.
       {
        // Unsigned comparison, so short values above 32767 are not treated as negative.
        ArrayMM.MinimumUnsigned(shortbufferin, p2 - s * channel, shortbufferout, pos, shortbufferout, pos, sizexchannel + s * channel);	// And compute.
        s--; p2 -= sizexchannel;
       }
       s = 1; p1 = pos + sizexchannel;
       for(;(s <= sewidth) && ((y + s) < sizey);)	// Rows below, shifted along the diagonal.
       {
        ArrayMM.MinimumUnsigned(shortbufferin, p1, shortbufferout, pos + s * channel, shortbufferout, pos + s * channel, sizexchannel - s * channel);	// And compute.
        s++; p1 += sizexchannel;
       }
       y++; pos += sizexchannel;
      }
      shortbufferout = null;
      shortbufferin = null;	// Garbage.
     break;
     case FastMorphology.TYPE_INT:	// Integers.
      intbufferin = (int []) sigin;
      intbufferout = (int []) sigout;
      y = miny; pos = y * sizexchannel;	// That's the beginning of the vertical pass.
      for(;y < maxy;)
      {
       System.arraycopy(intbufferin, pos, intbufferout, pos, sizexchannel);	// Y, same level.
       p2 = pos - sizexchannel;
       for(s = -1;(-sewidth <= s) && (0 <= p2);)	// Rows above, shifted along the diagonal.
       {
        ArrayMM.Minimum(intbufferin, p2 - s * channel, intbufferout, pos, intbufferout, pos, sizexchannel + s * channel);	// And compute.
        s--; p2 -= sizexchannel;
       }
       s = 1; p1 = pos + sizexchannel;
       for(;(s <= sewidth) && ((y + s) < sizey);)	// Rows below, shifted along the diagonal.
       {
        ArrayMM.Minimum(intbufferin, p1, intbufferout, pos + s * channel, intbufferout, pos + s * channel, sizexchannel - s * channel);	// And compute.
        s++; p1 += sizexchannel;
       }
       y++; pos += sizexchannel;
      }
      intbufferout = null;
      intbufferin = null;	// Garbage.
     break;
     case FastMorphology.TYPE_FLOAT:	// Floats.
      floatbufferin = (float []) sigin;
      floatbufferout = (float []) sigout;
      y = miny; pos = y * sizexchannel;	// That's the beginning of the vertical pass.
      for(;y < maxy;)
      {
       System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizexchannel);	// Y, same level.
       p2 = pos - sizexchannel;
       for(s = -1;(-sewidth <= s) && (0 <= p2);)	// Rows above, shifted along the diagonal.
       {
        ArrayMM.Minimum(floatbufferin, p2 - s * channel, floatbufferout, pos, floatbufferout, pos, sizexchannel + s * channel);	// And compute.
        s--; p2 -= sizexchannel;
       }
       s = 1; p1 = pos + sizexchannel;
       for(;(s <= sewidth) && ((y + s) < sizey);)	// Rows below, shifted along the diagonal.
       {
        ArrayMM.Minimum(floatbufferin, p1, floatbufferout, pos + s * channel, floatbufferout, pos + s * channel, sizexchannel - s * channel);	// And compute.
        s++; p1 += sizexchannel;
       }
       y++; pos += sizexchannel;
      }
      floatbufferout = null;
      floatbufferin = null;	// Garbage.
     break;
     case FastMorphology.TYPE_DOUBLE:	// Doubles.
      doublebufferin = (double []) sigin;
      doublebufferout = (double []) sigout;
      y = miny; pos = y * sizexchannel;	// That's the beginning of the vertical pass.
      for(;y < maxy;)
      {
       System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizexchannel);	// Y, same level.
       p2 = pos - sizexchannel;
       for(s = -1;(-sewidth <= s) && (0 <= p2);)	// Rows above, shifted along the diagonal.
       {
        ArrayMM.Minimum(doublebufferin, p2 - s * channel, doublebufferout, pos, doublebufferout, pos, sizexchannel + s * channel);	// And compute.
        s--; p2 -= sizexchannel;
       }
       s = 1; p1 = pos + sizexchannel;
       for(;(s <= sewidth) && ((y + s) < sizey);)	// Rows below, shifted along the diagonal.
       {
        ArrayMM.Minimum(doublebufferin, p1, doublebufferout, pos + s * channel, doublebufferout, pos + s * channel, sizexchannel - s * channel);	// And compute.
        s++; p1 += sizexchannel;
       }
       y++; pos += sizexchannel;
      }
      doublebufferout = null;
      doublebufferin = null;	// Garbage.
     break;
     default:
      throw new IllegalArgumentException("Type not supported (yet).");
    }
   }
  }
 }
 
 /**
 Thread manager for auto-vectorization algorithm process.
 */
 private class ErodeavThread extends Thread
 {
  private int min, max;
  public final Object lock = new Object();
  private boolean Kill = false;
  
  public ErodeavThread(){}
  
  /**
  Say if we must kill it.
  */
  public synchronized void Kill()
  {
   Kill = true;
   synchronized(lock){ lock.notify();}	// In case it was waiting.
  }
  
  /**
  Set the min and max values for processing.
  */
  public void setConditions(int min, int max)
  {
   this.min = min;	// Lower limit.
   this.max = max;	// Higher limit.
  }
  
  /**
  The running method, that's the place where all the work is done.
  */
  public void run()
  {
   for(;;)
   {
    synchronized(lock)
    {
     try
     {
      addFreeThread();	// Notify the manager that this thread is ready.
      lock.wait();	// Wait the manager gives him some work to do.
     }
     catch(InterruptedException e){ e.printStackTrace();}	// There should be no exception.
    }
    if(Kill == true) return;	// In case releasing ressources is needed.
    final int type = Type;	// Type of the signal.
    final int sizex = SizeX, sizey = SizeY;	// Size of the image.
    final int channel = Channel;	// Reuse local sizes of these variables for speeding up the process.
    int pos, p1, p2, y, s, c;	// Useful coordinates.
    byte [] bytebufferin, bytebufferout;
    short [] shortbufferin, shortbufferout;
    int [] intbufferin, intbufferout;
    float [] floatbufferin, floatbufferout;
    double [] doublebufferin, doublebufferout;
    switch(type)
    {
     case FastMorphology.TYPE_BYTE:	// Unsigned bytes.
      for(c = 0; c < channel; c++)	// Process this image for every channel.
      {
       bytebufferin = (byte []) sigsin[c];
       bytebufferout = (byte []) sigsout[c];
       // The slice is a range of rows, so it starts at index min*sizex. For example, min=3 and
       // sizex=5 give 15.
       y = min; pos = y * sizex;	// That's the beginning of the vertical pass.
       for(;y < max;)
       {
        System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizex);	// Y, same level.
        p2 = pos - sizex;
        // The row k above is read from column k, so out(x,y) = min(in(x+k, y-k)) over x < sizex-k.
        for(s = -1;(-sewidth <= s) && (0 <= p2);)	// Rows above, shifted along the diagonal.
        {
         ArrayMM.MinimumUnsigned(bytebufferin, p2 - s, bytebufferout, pos, bytebufferout, pos, sizex + s);	// And compute.
         s--; p2 -= sizex;
        }
        s = 1; p1 = pos + sizex;
        // The row s below is compared from column s, so out(x,y) = min(in(x-s, y+s)) over x >= s.
        for(;(s <= sewidth) && ((y + s) < sizey);)	// Rows below, shifted along the diagonal.
        {
         ArrayMM.MinimumUnsigned(bytebufferin, p1, bytebufferout, pos + s, bytebufferout, pos + s, sizex - s);	// And compute.
         s++; p1 += sizex;
        }
        y++; pos += sizex;
       }
       bytebufferout = null;
       bytebufferin = null;	// Garbage.
      }
     break;
     case FastMorphology.TYPE_SHORT:	// Unsigned shorts.
      for(c = 0; c < channel; c++)	// Process this image for every channel.
      {
       shortbufferin = (short []) sigsin[c];
       shortbufferout = (short []) sigsout[c];
       y = min; pos = y * sizex;	// That's the beginning of the vertical pass.
       for(;y < max;)
       {
        System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizex);	// Y, same level.
        p2 = pos - sizex;
        for(s = -1;(-sewidth <= s) && (0 <= p2);)	// Rows above, shifted along the diagonal.
        {
         ArrayMM.MinimumUnsigned(shortbufferin, p2 - s, shortbufferout, pos, shortbufferout, pos, sizex + s);	// And compute.
         s--; p2 -= sizex;
        }
        s = 1; p1 = pos + sizex;
        for(;(s <= sewidth) && ((y + s) < sizey);)	// Rows below, shifted along the diagonal.
        {
         ArrayMM.MinimumUnsigned(shortbufferin, p1, shortbufferout, pos + s, shortbufferout, pos + s, sizex - s);	// And compute.
         s++; p1 += sizex;
        }
        y++; pos += sizex;
       }
       shortbufferout = null;
       shortbufferin = null;	// Garbage.
      }
     break;
     case FastMorphology.TYPE_INT:	// Integers.
      for(c = 0; c < channel; c++)	// Process this image for every channel.
      {
       intbufferin = (int []) sigsin[c];
       intbufferout = (int []) sigsout[c];
       y = min; pos = y * sizex;	// That's the beginning of the vertical pass.
       for(;y < max;)
       {
        System.arraycopy(intbufferin, pos, intbufferout, pos, sizex);	// Y, same level.
        p2 = pos - sizex;
        for(s = -1;(-sewidth <= s) && (0 <= p2);)	// Rows above, shifted along the diagonal.
        {
         ArrayMM.Minimum(intbufferin, p2 - s, intbufferout, pos, intbufferout, pos, sizex + s);	// And compute.
         s--; p2 -= sizex;
        }
        s = 1; p1 = pos + sizex;
        for(;(s <= sewidth) && ((y + s) < sizey);)	// Rows below, shifted along the diagonal.
        {
         ArrayMM.Minimum(intbufferin, p1, intbufferout, pos + s, intbufferout, pos + s, sizex - s);	// And compute.
         s++; p1 += sizex;
        }
        y++; pos += sizex;
       }
       intbufferout = null;
       intbufferin = null;	// Garbage.
      }
     break;
     case FastMorphology.TYPE_FLOAT:	// Floats.
      for(c = 0; c < channel; c++)	// Process this image for every channel.
      {
       floatbufferin = (float []) sigsin[c];
       floatbufferout = (float []) sigsout[c];
       y = min; pos = y * sizex;	// That's the beginning of the vertical pass.
       for(;y < max;)
       {
        System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizex);	// Y, same level.
        p2 = pos - sizex;
        for(s = -1;(-sewidth <= s) && (0 <= p2);)	// Rows above, shifted along the diagonal.
        {
         ArrayMM.Minimum(floatbufferin, p2 - s, floatbufferout, pos, floatbufferout, pos, sizex + s);	// And compute.
         s--; p2 -= sizex;
        }
        s = 1; p1 = pos + sizex;
        for(;(s <= sewidth) && ((y + s) < sizey);)	// Rows below, shifted along the diagonal.
        {
         ArrayMM.Minimum(floatbufferin, p1, floatbufferout, pos + s, floatbufferout, pos + s, sizex - s);	// And compute.
         s++; p1 += sizex;
        }
        y++; pos += sizex;
       }
       floatbufferout = null;
       floatbufferin = null;	// Garbage.
      }
     break;
     case FastMorphology.TYPE_DOUBLE:	// Doubles.
      for(c = 0; c < channel; c++)	// Process this image for every channel.
      {
       doublebufferin = (double []) sigsin[c];
       doublebufferout = (double []) sigsout[c];
       y = min; pos = y * sizex;	// That's the beginning of the vertical pass.
       for(;y < max;)
       {
        System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizex);	// Y, same level.
        p2 = pos - sizex;
        for(s = -1;(-sewidth <= s) && (0 <= p2);)	// Rows above, shifted along the diagonal.
        {
         ArrayMM.Minimum(doublebufferin, p2 - s, doublebufferout, pos, doublebufferout, pos, sizex + s);	// And compute.
         s--; p2 -= sizex;
        }
        s = 1; p1 = pos + sizex;
        for(;(s <= sewidth) && ((y + s) < sizey);)	// Rows below, shifted along the diagonal.
        {
         ArrayMM.Minimum(doublebufferin, p1, doublebufferout, pos + s, doublebufferout, pos + s, sizex - s);	// And compute.
         s++; p1 += sizex;
        }
        y++; pos += sizex;
       }
       doublebufferout = null;
       doublebufferin = null;	// Garbage.
      }
     break;
     default:
      throw new IllegalArgumentException("Type not supported (yet).");
    }
   }
  }
 }
}
