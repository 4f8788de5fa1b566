package processing.bigdata;

import dv.DV;
import dv.DvConverter;
import dv.DvOperations;

import images.ImageIO;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import lists.Queue;

import mathematics.Maths;

import processing.filters.SignalFilter;

import stacks.StackIO;
import stacks.StackNew;

import utils.strings.IntGenerator;
import utils.strings.StringToolsImageDV;

/**
 * Big Data Processing :<br>
 * - image reconstruction <br>
 * - save and release useless sub-volumes
 */
public class BigDataProcessor {

 private BDPthread[] threads = null;
 private Queue<Integer> threadsfree = new Queue<Integer>();
 // An error a worker met on its block, thrown by the dispatcher at the end of the pass.
 private RuntimeException failure = null;

 public BigDataProcessor() {}

 /**
  * This stops every worker and drops the pool. After this call, Process will build new workers.
  */
 public synchronized void Kill() {
  for (BDPthread thread : threads) thread.Kill();
  threadsfree.clear();
  Arrays.fill(threads, null);
  threads = null;
 }

 /**
  * This function is used to process a stack read from files, by sub-volumes. <br>
  * The resulting slices are written to HDD as PNG images.<br>
  */
 public void Process(
   // Where are the input sub-volumes?
   File[] filenames,
   // Filter to apply
   SignalFilter filter,
   // Maximal size (in x,y,z) for each sub-volume that is processed
   // Be carefull, it could also be the only image size that is sent to the filter
   int maxsize,
   // Result Buffered Image Type?
   int imrestype,
   // Where to write the results?
   File result,
   // Prefix for the resulting sub-volumes (prefix_0, prefix_1, ..)
   String prefix,
   // Number of threads used to process and write the results to memory
   int nbSubVolumes,
   // Number of threads used by the filter itself
   int nbCPU) throws IOException {

  if (!result.exists()) result.mkdirs();
  if (!result.isDirectory()) throw new IllegalArgumentException("The result file is not a directory.");

  // The whole stack is held in memory. The results have the same dimensions as the input and use
  // imrestype.
  BufferedImage[] images = StackIO.ReadImageSequence(filenames);
  BufferedImage[] results = StackNew.Same(images, imrestype);

  // Processing
  Process(images, filter, maxsize, results, nbSubVolumes, nbCPU);

  // Writing to HDD
  IntGenerator igen = new IntGenerator(0, filenames.length);
  // The output files are numbered in stack order starting from 0.
  for (BufferedImage resultImage : results) ImageIO.Write(resultImage, result.getAbsolutePath() + "/" + prefix + "_" + igen.Next() + ".png", ImageIO.PNG);

  // Clear memory
  for (int i = 0; i < results.length; i++) {
   results[i] = null;
   images[i] = null;
  }
  results = null;
  images = null;
  igen = null;
 }

 /**
  * This function is used to process large buffered images by sub-volumes<br>
  * The resulting sub-volumes are written into the given result images.<br>
  * <p>
  * Notice : <br>
  * - All the sub-volumes will have the same format (defines by maxsize).<br>
  */
 public void Process(
   // Slices to process
   BufferedImage[] images,
   // Filter to apply
   SignalFilter filter,
   // Maximal size (in x,y,z) for each sub-volume that is processed. Even if this size
   // is bigger than the size of the image, this parameter is the only size of the
   // sub-volumes that will be processed by the filter.
   int maxsize,
   // Result slices, filled by the processing
   BufferedImage[] results,
   // Number of threads used to process and write the results to memory
   int nbSubVolumes,
   // Number of threads used by the filters
   int nbCPU) {

  // Parameters for all sub-volumes of the sequence
  int bex = filter.BorderEffectSizeX();
  int bey = filter.BorderEffectSizeY();
  int bez = filter.BorderEffectSizeZ();
  int width = images[0].getWidth();
  int height = images[0].getHeight();
  int depth = images.length;
  int SizeX = Math.min(maxsize, Maths.PreviousPower2(width));
  int SizeY = Math.min(maxsize, Maths.PreviousPower2(height));
  int SizeZ = Math.min(maxsize, Maths.PreviousPower2(depth));
  // The stride between blocks is the block size minus both borders, so neighbouring blocks overlap
  // by 2*bex. If the border is half the block size or more, pushx is zero or negative and the loop
  // never advances.
  int pushx = SizeX - (bex << 1);
  int pushy = SizeY - (bey << 1);
  int pushz = SizeZ - (bez << 1);

  // Processing
  if (threads == null || threads.length != nbSubVolumes) {
   if (threads != null) {
    for (BDPthread thread : threads) thread.Kill();
    Arrays.fill(threads, null);
    synchronized (threadsfree) {
     threadsfree.clear();
    }
   }
   threads = null;
   threads = new BDPthread[nbSubVolumes];
   threads[0] = new BDPthread(0, this, filter);
   threads[0].start();
   for (int i = 1; i < threads.length; i++) {
    threads[i] = new BDPthread(i, this, filter.Clone());
    threads[i].start();
   }
  } else if (threads[0].filter != filter) {
   threads[0].filter = filter;
   for (int i = 1; i < threads.length; i++) threads[i].filter = filter.Clone();
  }
  // Processing
  for (int z = 0; z < depth; z += pushz) for (int y = 0; y < height; y += pushy) for (int x = 0; x < width; x += pushx) {
   // Parameters for one sub-volume
   int imsx = x, imsy = y, imsz = z;
   // The last block along an axis is shifted back so that it ends exactly at the image edge, which
   // means every block the filter sees is SizeX x SizeY x SizeZ. This requires width >= SizeX,
   // which PreviousPower2 gives if it never exceeds its argument.
   if (width - x < SizeX) imsx = width - SizeX;
   if (height - y < SizeY) imsy = height - SizeY;
   if (depth - z < SizeZ) imsz = depth - SizeZ;
   // Interior blocks keep only the central pushx columns and drop bex on each side, where the
   // filter's border effect lies. The first and last blocks also keep the outer image edge, so
   // they write SizeX - bex columns, or SizeX when one block spans the axis. Example: SizeX=256 and
   // bex=8 give pushx=240, so 240 interior columns or 248 at an edge.
   int lx = (x != 0 && width > x + SizeX) ? pushx : (width == SizeX) ? SizeX : SizeX - bex;
   int dvsx = (x == 0) ? 0 : bex;
   int ly = (y != 0 && height > y + SizeY) ? pushy : (height == SizeY) ? SizeY : SizeY - bey;
   int dvsy = (y == 0) ? 0 : bey;
   int lz = (z != 0 && depth > z + SizeZ) ? pushz : (depth == SizeZ) ? SizeZ : SizeZ - bez;
   int dvsz = (z == 0) ? 0 : bez;

   // Processing
   int free = -1;
   try {
    // This blocks until a worker is idle. An interrupt here ends the whole program.
    free = getFreeThread();
   } catch (InterruptedException ex) {
    ex.printStackTrace();
    System.exit(0);
   }

   // Set parameters
   synchronized (threads[free].lock) {
    threads[free].Parameters(images, SizeX, SizeY, SizeZ, imsx, imsy, imsz, results, dvsx, dvsy, dvsz, lx, ly, lz, nbCPU);
    threads[free].lock.notify();
   }

   // Bound checker :
   if (imsx == width - SizeX) x = width;
   if (imsx == width - SizeX && imsy == height - SizeY) y = height;
   if (imsx == width - SizeX && imsy == height - SizeY && imsz == depth - SizeZ) z = depth;
  }
  // Processing
  // Wait for the threads to be over
  synchronized (this) {
   // A pass is only finished when every worker has returned its id to the free queue. Each worker
   // pushes its id again after writing its results.
   while (threadsfree.size() != nbSubVolumes) try {
    wait();
   } catch (InterruptedException e) {
    e.printStackTrace();
   }
   throwFailure();
  }
 }

 public BufferedImage[] Process(
   // Slices to process
   File[] images,
   // Filter to apply
   SignalFilter filter,
   // Maximal size (in x,y,z) for each sub-volume that is processed. Even if this size
   // is bigger than the size of the image, this parameter is the only size of the
   // sub-volumes that will be processed by the filter.
   int maxsize,
   // Number of threads used to process the sub-volumes
   int nbSubVolumes,
   // Result Buffered Image Type?
   BufferedImage ressample,
   // Save Result on HDD and actualize sources, keep them in memory otherwise
   boolean SaveResults,
   // Where the results are written.
   // Be carefull with the empty space on HDD.
   String resdirectory,
   // Suffix appended to the slice names of the written results
   String suffix,
   // Number of threads used by the filters
   int nbCPU) throws IOException {

  String output = null;
  if (SaveResults) {
   File out = new File(resdirectory);
   if (!out.exists()) out.mkdirs();
   output = out.getAbsolutePath();
  }

  BufferedImage[] sources = new BufferedImage[images.length];
  BufferedImage[] results = new BufferedImage[images.length];
  // The first slice is read only to get its width and height, and it is then released.
  sources[0] = ImageIO.Read(images[0]);
  int bex, bey, bez;
  int SizeX, SizeY, SizeZ;
  final int width = sources[0].getWidth();
  final int height = sources[0].getHeight();
  final int depth = images.length;
  boolean[] written = new boolean[images.length];
  Arrays.fill(written, false);
  sources[0] = null;
  String ext = StringToolsImageDV.FindExtension(images[0].getName());

  // Parameters for one sub-volume
  bex = filter.BorderEffectSizeX();
  bey = filter.BorderEffectSizeY();
  bez = filter.BorderEffectSizeZ();
  SizeX = Math.min(maxsize, Maths.PreviousPower2(width));
  SizeY = Math.min(maxsize, Maths.PreviousPower2(height));
  SizeZ = Math.min(maxsize, Maths.PreviousPower2(depth));
  int pushx = SizeX - (bex << 1);
  int pushy = SizeY - (bey << 1);
  int pushz = SizeZ - (bez << 1);

  // Processing
  if (threads == null || threads.length != nbSubVolumes) {
   if (threads != null) {
    for (BDPthread thread : threads) thread.Kill();
    Arrays.fill(threads, null);
    synchronized (threadsfree) {
     threadsfree.clear();
    }
   }
   threads = null;
   threads = new BDPthread[nbSubVolumes];
   threads[0] = new BDPthread(0, this, filter);
   threads[0].start();
   for (int i = 1; i < threads.length; i++) {
    threads[i] = new BDPthread(i, this, filter.Clone());
    threads[i].start();
   }
  } else if (threads[0].filter != filter) {
   threads[0].filter = filter;
   for (int i = 1; i < threads.length; i++) threads[i].filter = filter.Clone();
  }

  // z is advanced at the end of each pass, once all threads are done
  for (int z = 0; z < depth;) {
   // Writing to memory at the same time that processing, FREE or SAVE the previously processed sub-volumes List
   if (SaveResults) {
    // This walks back from the slice just below z and writes each loaded, unwritten result slice.
    // It stops at the first slice that was freed or already written.
    for (int j = z - 1; 0 <= j && sources[j] != null && !written[j]; j--) {
     switch (results[j].getRaster().getDataBuffer().getDataType()) {
     case DataBuffer.TYPE_FLOAT:
      ImageIO.WriteJAI(results[j], output + "/" + images[j].getName().replace("." + ext, suffix + ".tif"), ImageIO.TIF);
      break;
     default:
      ImageIO.Write(results[j], output + "/" + images[j].getName().replace("." + ext, suffix + ".png"), ImageIO.PNG);
      break;
     }
     written[j] = true;
     // Slices that may still be read by the last block, which starts at depth - SizeZ, stay in
     // memory. Older slices are released once they are saved.
     if (j < depth - SizeZ - 1) {
      sources[j] = null;
      results[j] = null;
     }
    }
    System.gc();
   }
   // Slice by slice, read and transform a sub-set of slices
   int end = z + maxsize - 1;
   if (depth <= end) end = depth - 1;
   for (int i = end; i >= z; i--) if (sources[i] == null) {
    sources[i] = ImageIO.Read(images[i]);
    results[i] = ImageNew.Same(ressample);
   }
   // XY Processing
   for (int y = 0; y < height; y += pushy) for (int x = 0; x < width; x += pushx) {
    // Parameters for one sub-volume
    int imsx = x, imsy = y, imsz = z;
    if (width - x < SizeX) imsx = width - SizeX;
    if (height - y < SizeY) imsy = height - SizeY;
    if (depth - z < SizeZ) imsz = depth - SizeZ;
    int lx = (x != 0 && width > x + SizeX) ? pushx : (width == SizeX) ? SizeX : SizeX - bex;
    int dvsx = (x == 0) ? 0 : bex;
    int ly = (y != 0 && height > y + SizeY) ? pushy : (height == SizeY) ? SizeY : SizeY - bey;
    int dvsy = (y == 0) ? 0 : bey;
    int lz = (z != 0 && depth > z + SizeZ) ? pushz : (depth == SizeZ) ? SizeZ : SizeZ - bez;
    int dvsz = (z == 0) ? 0 : bez;

    // Processing
    int free = -1;
    try {
     free = getFreeThread();
    } catch (InterruptedException ex) {
     ex.printStackTrace();
     System.exit(0);
    }

    // Set parameters
    synchronized (threads[free].lock) {
     threads[free].Parameters(sources, SizeX, SizeY, SizeZ, imsx, imsy, imsz, results, dvsx, dvsy, dvsz, lx, ly, lz, nbCPU);
     threads[free].lock.notify();
    }

    // Bound checker :
    if (imsx == width - SizeX) x = width;
    if (imsx == width - SizeX && imsy == height - SizeY) y = height;
    // The final slab along z ends the outer loop, although z += pushz is still applied after the
    // wait.
    if (imsx == width - SizeX && imsy == height - SizeY && imsz == depth - SizeZ) z = depth;
   }

   // Processing
   // Wait for the threads to be over
   synchronized (this) {
    while (threadsfree.size() != nbSubVolumes) try {
     wait();
    } catch (InterruptedException e) {
     e.printStackTrace();
    }
    throwFailure();
    // z only advances after every block of this slab has finished, so the slab's slices can be
    // written safely at the start of the next pass.
    z += pushz;
   }
  }

  // Last slices could not be written yet
  if (SaveResults) {
   // Any slices still unwritten at the top of the stack are saved here. Slices that are still
   // missing are reported on stderr.
   for (int j = depth - 1; 0 <= j && sources[j] != null && !written[j]; j--) {
    switch (results[j].getRaster().getDataBuffer().getDataType()) {
    case DataBuffer.TYPE_FLOAT:
     ImageIO.WriteJAI(results[j], output + "/" + images[j].getName().replace("." + ext, suffix + ".tif"), ImageIO.TIF);
     break;
    default:
     ImageIO.Write(results[j], output + "/" + images[j].getName().replace("." + ext, suffix + ".png"), ImageIO.PNG);
     break;
    }
    written[j] = true;
   }
   System.out.flush();
   System.err.flush();
   for (int j = 0; j < depth; j++) if (!written[j]) System.err.println("Souci! written[" + j + "]");
   System.err.flush();
   // When results are saved they are dropped, so the method returns null. Otherwise it returns the
   // slices that are still in memory.
   Arrays.fill(results, null);
   results = null;
  }
  Arrays.fill(sources, null);
  sources = null;
  written = null;
  System.gc();
  return results;
 }

 // A block that failed on a worker stops the pool and its error is thrown to the caller.
 private synchronized void throwFailure() {
  if (failure == null) return;
  RuntimeException e = failure;
  failure = null;
  Kill();
  throw e;
 }

 /**
  * Latest thread release.<br>
  * Thread work is achieved, it can be used again by processor.
  *
  * @param number
  *         Thread identifier.
  */
 private synchronized void addFreeThread(int number) {
  // The queue is also locked on its own, so Kill can clear it independently. notify wakes either a
  // dispatcher that is waiting for a worker or the end-of-pass wait.
  synchronized (threadsfree) {
   threadsfree.Push(number);
  }
  notify();
 }

 /**
  * Gets next available thread identifier.
  *
  * @return Free thread identifier.
  */
 private synchronized int getFreeThread() throws InterruptedException {
  while (threadsfree.isEmpty()) try {
   wait();
  } catch (InterruptedException e) {
   e.printStackTrace();
  }
  int free;
  synchronized (threadsfree) {
   free = threadsfree.FrontPop();
  }
  return free;
 }

 /**
  * Thread used to process one image volume.
  */
 private class BDPthread extends Thread {

  private BigDataProcessor parent = null;
  private int number = -1;
  private BufferedImage[] images = null;
  private BufferedImage[] results = null;
  private int SizeX, SizeY, SizeZ, imsx, imsy, imsz;
  private int dvsx, dvsy, dvsz, lx, ly, lz, nbCPU = 1;
  public SignalFilter filter = null;
  private DV dvtmp = null;
  private DV dvres = null;
  public final Object lock = new Object();
  private boolean exit = false;

  /**
   * This object is in charge of processing one image volume, using selected filter.
   *
   * @param number
   *         Current thread identifier.
   * @param parent
   *         Thread parent for return call.
   * @param filter
   *         Filter to apply.
   */
  public BDPthread(int number, BigDataProcessor parent, SignalFilter filter) {
   this.parent = parent;
   this.number = number;
   this.filter = filter;
  }

  public synchronized void Kill() {
   if (dvtmp != null) dvtmp.Kill();
   if (dvres != null) dvres.Kill();
   images = null;
   if (results != null) for (int i = 0; i < results.length; i++)
    results[i] = null;
   results = null;
   filter = null;
   parent = null;
   exit = true;
   synchronized (lock) {
    lock.notify();
   }
  }

  public void Parameters(BufferedImage[] images, int SizeX, int SizeY, int SizeZ, int imsx, int imsy, int imsz, BufferedImage[] results, int dvsx, int dvsy, int dvsz, int lx, int ly, int lz, int nbCPU) {
   this.images = images;
   this.SizeX = SizeX;
   this.SizeY = SizeY;
   this.SizeZ = SizeZ;
   this.imsx = imsx;
   this.imsy = imsy;
   this.imsz = imsz;
   this.results = results;
   this.dvsx = dvsx;
   this.dvsy = dvsy;
   this.dvsz = dvsz;
   this.lx = lx;
   this.ly = ly;
   this.lz = lz;
   this.nbCPU = nbCPU;
  }

  @Override
  public void run() {
   while (true) {
    synchronized (lock) {
     // The worker announces that it is free and then waits under its own lock. A notify sent
     // before the wait cannot be lost, because the dispatcher has to take this lock first.
     try {
      parent.addFreeThread(number);
      lock.wait();
     } catch (InterruptedException e) {
      e.printStackTrace();
     }
    }
    // Kill sets exit and then notifies, so the loop ends after waking up.
    if (exit) break;
    // An error on this block goes to the dispatcher, and the worker still comes back free.
    try {
     // The working volumes are reallocated only when the block size changes. The bit depth is
     // chosen from the first input slice and the first result slice, and any other image type
     // throws on this worker thread.
     if (dvtmp == null || dvtmp.SizeX != SizeX || dvtmp.SizeY != SizeY || dvtmp.SizeZ != SizeZ) {
      if (dvtmp != null) dvtmp.Kill();
      switch (images[0].getType()) {
      case BufferedImage.TYPE_BYTE_GRAY:
       dvtmp = new DV(SizeX, SizeY, SizeZ, 1, DV.TYPE_BYTE_GRAY);
       break;
      case BufferedImage.TYPE_USHORT_GRAY:
       dvtmp = new DV(SizeX, SizeY, SizeZ, 1, DV.TYPE_SHORT_GRAY);
       break;
      default:
       throw new IllegalArgumentException("Image type not supported (yet).");
      }
      switch (results[0].getType()) {
      case BufferedImage.TYPE_CUSTOM:
       switch (results[0].getRaster().getDataBuffer().getDataType()) {
       case DataBuffer.TYPE_FLOAT:
        dvres = new DV(SizeX, SizeY, SizeZ, 1, DV.TYPE_FLOAT_GRAY);
        break;
       case DataBuffer.TYPE_DOUBLE:
        dvres = new DV(SizeX, SizeY, SizeZ, 1, DV.TYPE_DOUBLE_GRAY);
        break;
       default:
        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
       }
       break;
      case BufferedImage.TYPE_BYTE_GRAY:
       dvres = new DV(SizeX, SizeY, SizeZ, 1, DV.TYPE_BYTE_GRAY);
       break;
      case BufferedImage.TYPE_USHORT_GRAY:
       dvres = new DV(SizeX, SizeY, SizeZ, 1, DV.TYPE_SHORT_GRAY);
       break;
      default:
       throw new IllegalArgumentException("Image type not supported (yet).");
      }
     }
     DvConverter.BufferedImageToDV(images, imsx, imsy, SizeX, SizeY, imsz, SizeZ, dvtmp, 0, 0, 0);

     // The result volume is cleared before each block because it is reused from one block to the
     // next.
     DvOperations.Fill(dvres, 0, 0);
     filter.Filter(dvtmp, dvres, nbCPU);
     DvConverter.DVtoBufferedImage(dvres, dvsx, dvsy, dvsz, lx, ly, lz, results, imsx + dvsx, imsy + dvsy, imsz + dvsz);
    } catch (RuntimeException e) {
     parent.failure = e;
    }
   }
  }
 }
}
