/*
 * Computes a grayscale dilation (a max filter) of 1-D to 3-D images held in flat primitive arrays,
 * replacing each sample with the largest input value among the offsets of a weighted structuring
 * element. Filter takes one array per channel, and FilterInterlaced takes one array with the
 * channel values of each pixel stored side by side. Both store their arguments in shared fields,
 * split the rows into one band per worker thread, wake the workers and block until every worker
 * has reported back through addFreeThread. Plain workers handle every element type; histogram
 * workers handle bytes only and slide a 256-bin histogram along each row using the forward and
 * backward offset lists. The pools are created lazily, reused while the thread count is unchanged,
 * and stopped by Kill.
 */
package morphology.fastMorphology;

import java.util.Arrays;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

//
//
// Max filter class using multiple threads :
//
//          With (Coordinates[] pos)
//	    For each pixel of the input image
//	       m = smallest value;
//	       For all pixels p defined by pos
//	          if img[p] > m
//	             m = img[p]
//	       newimg[pixel] = m;
//
//######################################################################

public class DilateGeneric
{
  /**
   * Element type codes passed as the type argument; each selects which primitive array class the
   * Object inputs and outputs are cast to in the workers, so a mismatched array fails with a
   * ClassCastException on the worker thread.
   */
  public static final int TYPE_INT    = -1;
  public static final int TYPE_BYTE   = -2;
  public static final int TYPE_SHORT  = -3;
  public static final int TYPE_FLOAT  = -4;
  public static final int TYPE_DOUBLE = -5;
  
  /**
   * One lazily built pool per worker kind; a pool's length equals the nbCPU of the call that
   * created it, and the pool is rebuilt when a later call asks for another count.
   */
  private DilateThread[] threads = null;
  private DilateHeavyThread[] heavythreads = null;
  private DilateInterThread[] interthreads = null;
  private DilateHeavyInterThread[] heavyinterthreads = null;
	/**
	 * Input and output for FilterInterlaced (one array, channels interleaved per pixel) and for
	 * Filter (one array per channel, same index in sources and results). Workers read these fields
	 * after being woken, so they must be assigned before any worker is notified.
	 */
	private Object sigin, sigout;
	private Object[] sigsin, sigsout;
  /**
   * Image geometry copied into fields for the workers. Layer is sizex*sizey, the stride between z
   * slices. Sex, Sey and Sez are the margin widths along each axis; a pixel inside a margin is
   * treated as a border pixel whose offsets are bounds-checked.
   */
  private int Channel, SizeX, SizeY, SizeZ, Layer;
  private int Type, Sex, Sey, Sez;
  /**
   * Positions is the whole structuring element. Forward and Backward are the offsets that enter
   * and leave the window when it moves one pixel to the right, and only the histogram workers use
   * them. Pos on each entry is added to a linear index directly, while X, Y and Z are used for
   * bounds tests.
   */
  private CoordinatesWeighted[] Backward, Positions, Forward;
  /**
   * Counts the workers parked waiting for a job. addFreeThread increments it under this object's
   * monitor, and the caller compares it with nbCPU to detect that a startup or a job has finished.
   */
  private int nbFreeThreads = 0;
  
  public DilateGeneric() 
  {
  }
  
  /**
   * Drops the shared references and stops every worker of every pool. Each worker's Kill sets its
   * flag and notifies its lock, so a parked worker wakes, sees the flag and leaves run. Because
   * the pool fields end up null, the next Filter or FilterInterlaced creates fresh pools.
   */
  public synchronized void Kill()
  {
    Forward = null;
    Positions = null;
    Backward = null;
		sigout = sigin = null;
		sigsout = null;
		sigsin = null;
    if (threads != null)
    {
      for(int i=0;i<threads.length;i++) 
	{
	  threads[i].Kill();		  
	  threads[i] = null;
	}
    }
    threads = null;
    if (heavythreads != null)
    {
      for(int i=0;i<heavythreads.length;i++) 
	{
	  heavythreads[i].Kill();		  
	  heavythreads[i] = null;
	}
    }
    heavythreads = null;
    if (interthreads != null)
    {
      for(int i=0;i<interthreads.length;i++) 
	{
	  interthreads[i].Kill();		  
	  interthreads[i] = null;
	}
    }
    interthreads = null;
    if (heavyinterthreads != null)
    {
      for(int i=0;i<heavyinterthreads.length;i++) 
	{
	  heavyinterthreads[i].Kill();		  
	  heavyinterthreads[i] = null;
	}
    }
    heavyinterthreads = null;
  }

  /**
   * Dilates one interleaved array, in which pixel (x,y,z) starts at
   * channel*(z*sizex*sizey+y*sizex+x). The method returns only after every worker has finished its
   * band, so result is complete on return. nbCPU must be at least 1, since it is both a divisor
   * and a pool size.
   */
  public void FilterInterlaced(Object source, 
														   int sizex, int sizey, int sizez, int channel,
														   int type, 
														   CoordinatesWeighted[] backward,
														   CoordinatesWeighted[] positions,
														   CoordinatesWeighted[] forward,
														   int sex, int sey, int sez,
														   Object result, int nbCPU)
  {
		// Arguments go into shared fields that are read by whichever pool handles this job.
		sigin = source;
		sigout = result;
    SizeX = sizex;
    SizeY = sizey;
    SizeZ = sizez;
    Layer = sizex*sizey;
    Channel = channel;
    Type = type;
    Sex = sex;
    Sey = sey;
    Sez = sez;
    Backward = backward;
    Positions = positions;
    Forward = forward;
    
    // Histogram based byte case, interlaced channels
    if (type == TYPE_BYTE && backward.length + forward.length < positions.length)
    {
      // Rebuilds the pool when it is missing or sized for a different thread count, killing the
      // old workers first. The wait below blocks until each new worker has called addFreeThread
      // and is parked on its lock, so the first notify cannot be sent before a worker can receive
      // it.
      if ((heavyinterthreads == null) || (heavyinterthreads.length != nbCPU))
      {	
				nbFreeThreads = 0;
				if (heavyinterthreads != null)
				  for(int i=0;i<heavyinterthreads.length;i++)
				    heavyinterthreads[i].Kill();
				heavyinterthreads = null;
				heavyinterthreads = new DilateHeavyInterThread[nbCPU];
				for(int i=0;i<nbCPU;i++) 
				{
					heavyinterthreads[i] = new DilateHeavyInterThread();
					heavyinterthreads[i].start();
				}
				synchronized(this)
				{
					while (nbFreeThreads != nbCPU)
					{
						try
						{
							wait();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
      // Affect jobs to threads
      int step = sizey / nbCPU;
      // Rows are split into bands of sizey/nbCPU rows: with sizey=10 and nbCPU=3 the bands are
      // [0,3), [3,6) and [6,10). Every band covers all z slices. The counter is reset before any
      // worker is woken, so the completion wait counts only reports from this job.
      nbFreeThreads = 0;
      
      for(int i=0;i<nbCPU-1;i++) 
			{
				heavyinterthreads[i].setConditions(i*step, (i+1)*step);
				synchronized (heavyinterthreads[i].lock) 
				{
					// The notify reaches the worker because the worker calls addFreeThread and
					// lock.wait while holding this same lock, and the counter wait has shown that
					// it did so.
					heavyinterthreads[i].lock.notify();
				}
			}
      
			// The last band ends at sizey rather than nbCPU*step, so the rows left over by the
			// integer division are covered.
			heavyinterthreads[nbCPU-1].setConditions((nbCPU-1)*step, sizey);
			synchronized (heavyinterthreads[nbCPU-1].lock) 
			{
				heavyinterthreads[nbCPU-1].lock.notify();
			}
			// Blocks until every worker has finished its band and parked again; the loop also
			// absorbs spurious wakeups and the notifies of workers that report before the others
			// are done.
			synchronized(this)
			{
				while (nbFreeThreads != nbCPU)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}  
			// The histogram path has produced the whole result, so the plain interlaced path below
			// must not run.
			return;      
		} // Histogram based byte case, interlaced channels
    
    // Plain path for every type, and for bytes when the histogram would not save work; it follows
    // the same pool, split and wait sequence as the branch above.
    if ((interthreads == null) || (interthreads.length != nbCPU))
    {	
      nbFreeThreads = 0;
      if (interthreads != null)
        for(int i=0;i<interthreads.length;i++)
          interthreads[i].Kill();
      interthreads = null;
      interthreads = new DilateInterThread[nbCPU];
      for(int i=0;i<nbCPU;i++) 
			{
				interthreads[i] = new DilateInterThread();
				interthreads[i].start();
			}
			synchronized(this)
			{
				while (nbFreeThreads != nbCPU)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
    // Affect jobs to threads
    int step = sizey / nbCPU;
    nbFreeThreads = 0;
    
    for(int i=0;i<nbCPU-1;i++) 
		{
			interthreads[i].setConditions(i*step, (i+1)*step);
			synchronized (interthreads[i].lock) 
			{
				interthreads[i].lock.notify();
			}
		}
      
		interthreads[nbCPU-1].setConditions((nbCPU-1)*step, sizey);
		synchronized (interthreads[nbCPU-1].lock) 
		{
			interthreads[nbCPU-1].lock.notify();
		}
		synchronized(this)
		{
			while (nbFreeThreads != nbCPU)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}  		
  }

  /**
   * Dilates each channel held in its own array: sources[c] is filtered into results[c], and the
   * two must have the same length and element type. The channel count is taken from
   * sources.length. Like FilterInterlaced, it blocks until all bands are written.
   */
  public void Filter(Object[] sources, 
										 int sizex, int sizey, int sizez,
										 int type, 
										 CoordinatesWeighted[] backward,
										 CoordinatesWeighted[] positions,
										 CoordinatesWeighted[] forward,
										 int sex, int sey, int sez,
										 Object[] results, int nbCPU)
  {
		sigsin = sources;
		sigsout = results;
    SizeX = sizex;
    SizeY = sizey;
    SizeZ = sizez;
    Layer = sizex*sizey;
		Channel = sources.length;
    Type = type;
    Sex = sex;
    Sey = sey;
    Sez = sez;
    Backward = backward;
    Positions = positions;
    Forward = forward;
    
    // Histogram based byte case, separate channels
    if (type == TYPE_BYTE && backward.length + forward.length < positions.length)
    {
      if ((heavythreads == null) || (heavythreads.length != nbCPU))
      {	
				nbFreeThreads = 0;
				if (heavythreads != null)
				  for(int i=0;i<heavythreads.length;i++)
				    heavythreads[i].Kill();
				heavythreads = null;
				heavythreads = new DilateHeavyThread[nbCPU];
				for(int i=0;i<nbCPU;i++) 
				{
					heavythreads[i] = new DilateHeavyThread();
					heavythreads[i].start();
				}
				synchronized(this)
				{
					while (nbFreeThreads != nbCPU)
					{
						try
						{
							wait();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
      // Affect jobs to threads
      int step = sizey / nbCPU;
      nbFreeThreads = 0;
      
      for(int i=0;i<nbCPU-1;i++) 
			{
				heavythreads[i].setConditions(i*step, (i+1)*step);
				synchronized (heavythreads[i].lock) 
				{
					heavythreads[i].lock.notify();
				}
			}
      
			heavythreads[nbCPU-1].setConditions((nbCPU-1)*step, sizey);
			synchronized (heavythreads[nbCPU-1].lock) 
			{
				heavythreads[nbCPU-1].lock.notify();
			}
			synchronized(this)
			{
				while (nbFreeThreads != nbCPU)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}  
			return;      
		} // Histogram based byte case, separate channels
    
    if ((threads == null) || (threads.length != nbCPU))
    {	
      nbFreeThreads = 0;
      if (threads != null)
        for(int i=0;i<threads.length;i++)
          threads[i].Kill();
      threads = null;
      threads = new DilateThread[nbCPU];
      for(int i=0;i<nbCPU;i++) 
			{
				threads[i] = new DilateThread();
				threads[i].start();
			}
			synchronized(this)
			{
				while (nbFreeThreads != nbCPU)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
    // Affect jobs to threads
    int step = sizey / nbCPU;
    // Same banding as above; each worker loops over every channel within its own rows.
    nbFreeThreads = 0;
    
    for(int i=0;i<nbCPU-1;i++) 
		{
			threads[i].setConditions(i*step, (i+1)*step);
			synchronized (threads[i].lock) 
			{
				threads[i].lock.notify();
			}
		}
      
		threads[nbCPU-1].setConditions((nbCPU-1)*step, sizey);
		synchronized (threads[nbCPU-1].lock) 
		{
			threads[nbCPU-1].lock.notify();
		}
		synchronized(this)
		{
			while (nbFreeThreads != nbCPU)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}  		
  }

  /**
   * Called by a worker right before it parks. The notify wakes the caller waiting in Filter or
   * FilterInterlaced, which then rechecks whether all nbCPU workers have reported.
   */
  protected synchronized void addFreeThread()
  {
    nbFreeThreads++;
    notify();
  }

  /**
   * Worker for the plain max filter on separate channel arrays; there is one instance per band,
   * and it stays parked on its lock between jobs.
   */
  private class DilateThread extends Thread
  {
    /**
     * Band bounds: rows from miny inclusive to maxy exclusive, set by setConditions before the
     * worker is notified.
     */
    private int miny, maxy;
		public final Object lock = new Object();
		private boolean Kill = false;
    
    public DilateThread()
    {
    }
    
    /**
     * Sets the stop flag and wakes the worker. The flag is written before the notify under lock,
     * so a worker returning from wait reads it as true.
     */
    public synchronized void Kill()
    {	
      Kill = true;
      synchronized(lock) { lock.notify(); }
    }
    
    public  void setConditions(int miny, int maxy)
    {
      this.miny = miny;
      this.maxy = maxy;
    }
    
    /**
     * Reports itself free and parks, then on waking either exits when killed or filters its band
     * from the shared fields, and goes back to parking. addFreeThread is called while holding
     * lock, so the caller cannot notify between the report and the wait.
     */
    public void run()
    {
			while(true)
			{
				synchronized(lock) 
				{
					try 
					{
						addFreeThread();
						lock.wait();
					}
					catch(InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				// Checked right after each wake-up, so no job runs once Kill has notified the
				// worker.
				if (Kill) return;

				// Copies the shared fields into locals once per job; they stay fixed while the
				// caller is blocked waiting for this job.
				int type = Type;
				int sizex = SizeX;
				int sizey = SizeY;
				int sizez = SizeZ;
				int layer = Layer;
				int channel = Channel;
				int sex = Sex;
				int sey = Sey;
				int sez = Sez;
				// Upper bounds of the interior: a pixel with sex <= x < SizeX-Sex, and likewise
				// for y and z, counts as interior.
				int SizeXsex = SizeX-Sex;
				int SizeYsey = SizeY-Sey;
				int SizeZsez = SizeZ-Sez;
				
				CoordinatesWeighted[] se = Positions;
				
				switch (type)
				{
					case TYPE_BYTE:
					{
						for (int c=0;c<channel;c++)
						{
							byte[] bbin = (byte[])sigsin[c];
							byte[] bbout = (byte[])sigsout[c];
							// pos starts at the first pixel of row miny in slice z and advances by
							// one per x. Since the rows of a slice are contiguous, it runs
							// straight on into the next row. With sizex=4 and layer=12, row 2 of
							// slice 1 starts at pos 12+8=20.
							for (int z=0;z<sizez;z++)
								for (int y=miny, pos = z*layer+y*sizex;y<maxy;y++)
									for (int x=0;x<sizex;x++, pos++)
									{
										// Pixels in a margin test every offset against the image
										// bounds and skip neighbours outside, so the maximum
										// covers only neighbours that exist. Interior pixels add
										// Pos with no check, which relies on each margin being at
										// least as wide as the element's reach along that axis.
										if (x < sex || SizeXsex <= x || y < sey || SizeYsey <= y || z < sez || SizeZsez <= z)
										{
											// The centre sample seeds the maximum, so a pixel with
											// no valid neighbour keeps its own value. Masking with
											// 0xff reads bytes as 0..255, so 0x80 counts as 128,
											// above 0x7f, and the cast back restores the same bit
											// pattern.
											int val = bbin[pos]&0xff;
											for (CoordinatesWeighted coord : se)
											{
												if (0 <= x+coord.X && x+coord.X < sizex && 
														0 <= y+coord.Y && y+coord.Y < sizey && 
														0 <= z+coord.Z && z+coord.Z < sizez)
												{
													int v = bbin[pos + coord.Pos]&0xff;
													if (val < v) val = v;
												}
											}
											bbout[pos] = (byte)val;
										}
										else
										{
											int val = bbin[pos]&0xff;
											for (int l=0;l<se.length;l++)
											{
												int v = bbin[pos + se[l].Pos]&0xff;
												if (val < v) val = v;
											}
											bbout[pos] = (byte)val;
										}
									}
							bbin = bbout = null;
						}
						break;
					}
					
					case TYPE_SHORT:
					{
						for (int c=0;c<channel;c++)
						{
							short[] sbin = (short[])sigsin[c];
							short[] sbout = (short[])sigsout[c];
							for (int z=0;z<sizez;z++)
								for (int y=miny, pos = z*layer+y*sizex;y<maxy;y++)
									for (int x=0;x<sizex;x++, pos++)
									{
										if (x < sex || SizeXsex <= x || y < sey || SizeYsey <= y || z < sez || SizeZsez <= z)
										{
											// Shorts are read unsigned through 0xffff, giving
											// values 0..65535, and the narrowing cast on store
											// keeps the bits.
											int val = sbin[pos]&0xffff;
											for (CoordinatesWeighted coord : se)
											{
												if (0 <= x+coord.X && x+coord.X < sizex && 
														0 <= y+coord.Y && y+coord.Y < sizey && 
														0 <= z+coord.Z && z+coord.Z < sizez)
												{
													int v = sbin[pos + coord.Pos]&0xffff;
													if (val < v) val = v;
												}
											}
											sbout[pos] = (short)val;
										}
										else
										{
											int val = sbin[pos]&0xffff;
											for (int l=0;l<se.length;l++)
											{
												int v = sbin[pos + se[l].Pos]&0xffff;
												if (val < v) val = v;
											}
											sbout[pos] = (short)val;
										}
									}
							sbin = sbout = null;
						}
						break;
					}
					
					case TYPE_INT:
					{
						for (int c=0;c<channel;c++)
						{
							int[] ibin = (int[])sigsin[c];
							int[] ibout = (int[])sigsout[c];
							for (int z=0;z<sizez;z++)
								for (int y=miny, pos = z*layer+y*sizex;y<maxy;y++)
									for (int x=0;x<sizex;x++, pos++)
									{
										if (x < sex || SizeXsex <= x || y < sey || SizeYsey <= y || z < sez || SizeZsez <= z)
										{
											int val = ibin[pos];
											for (CoordinatesWeighted coord : se)
											{
												if (0 <= x+coord.X && x+coord.X < sizex && 
														0 <= y+coord.Y && y+coord.Y < sizey && 
														0 <= z+coord.Z && z+coord.Z < sizez)
												{
													int v = ibin[pos + coord.Pos];
													if (val < v) val = v;
												}
											}
											ibout[pos] = val;
										}
										else
										{
											int val = ibin[pos];
											for (int l=0;l<se.length;l++)
											{
												int v = ibin[pos + se[l].Pos];
												if (val < v) val = v;
											}
											ibout[pos] = val;
										}
									}
							ibin = ibout = null;
						}
						break;
					}
					
					case TYPE_FLOAT:
					{
						for (int c=0;c<channel;c++)
						{
							float[] fbin = (float[])sigsin[c];
							float[] fbout = (float[])sigsout[c];
							for (int z=0;z<sizez;z++)
								for (int y=miny, pos = z*layer+y*sizex;y<maxy;y++)
									for (int x=0;x<sizex;x++, pos++)
									{
										if (x < sex || SizeXsex <= x || y < sey || SizeYsey <= y || z < sez || SizeZsez <= z)
										{
											// Floats are compared with <, so a NaN neighbour never
											// replaces the current maximum, and a NaN centre stays
											// NaN because nothing compares greater than it.
											float valf = fbin[pos];
											for (CoordinatesWeighted coord : se)
											{
												if (0 <= x+coord.X && x+coord.X < sizex && 
														0 <= y+coord.Y && y+coord.Y < sizey && 
														0 <= z+coord.Z && z+coord.Z < sizez)
												{
													float vf = fbin[pos + coord.Pos];
													if (valf < vf) valf = vf;
												}
											}
											fbout[pos] = valf;
										}
										else
										{
											float valf = fbin[pos];
											for (int l=0;l<se.length;l++)
											{
												float vf = fbin[pos + se[l].Pos];
												if (valf < vf) valf = vf;
											}
											fbout[pos] = valf;
										}
									}
							fbin = fbout = null;
						}
						break;
					}
					
					case TYPE_DOUBLE:
					{
						for (int c=0;c<channel;c++)
						{
							double[] dbin = (double[])sigsin[c];
							double[] dbout = (double[])sigsout[c];
							for (int z=0;z<sizez;z++)
								for (int y=miny, pos = z*layer+y*sizex;y<maxy;y++)
									for (int x=0;x<sizex;x++, pos++)
									{
										if (x < sex || SizeXsex <= x || y < sey || SizeYsey <= y || z < sez || SizeZsez <= z)
										{
											double vald = dbin[pos];
											for (CoordinatesWeighted coord : se)
											{
												if (0 <= x+coord.X && x+coord.X < sizex && 
														0 <= y+coord.Y && y+coord.Y < sizey && 
														0 <= z+coord.Z && z+coord.Z < sizez)
												{
													double vd = dbin[pos + coord.Pos];
													if (vald < vd) vald = vd;
												}
											}
											dbout[pos] = vald;
										}
										else
										{
											double vald = dbin[pos];
											for (int l=0;l<se.length;l++)
											{
												double vd = dbin[pos + se[l].Pos];
												if (vald < vd) vald = vd;
											}
											dbout[pos] = vald;
										}
									}
							dbin = dbout = null;
						}
						break;
					}
					
					default:
					{
						// Thrown on the worker thread for an unlisted type code; it ends that
						// worker's run and does not reach the caller of Filter.
						throw new IllegalArgumentException("Color type not yet supported.");
					}
				}
			}
		}
	}
  
  /**
   * Worker for the plain max filter on one interleaved array. It uses the same handshake and band
   * logic as DilateThread, but processes all channels of a pixel before moving to the next pixel.
   */
  private class DilateInterThread extends Thread
  {
    private int miny, maxy;
		public final Object lock = new Object();
		private boolean Kill = false;
    
    public DilateInterThread()
    {
    }
    
    public synchronized void Kill()
    {	
      Kill = true;
      synchronized(lock) { lock.notify(); }
    }
    
    public  void setConditions(int miny, int maxy)
    {
      this.miny = miny;
      this.maxy = maxy;
    }
    
    public void run()
    {
			while(true)
			{
				synchronized(lock) 
				{
					try 
					{
						addFreeThread();
						lock.wait();
					}
					catch(InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				if (Kill) return;

				int type = Type;
				int sizex = SizeX;
				int sizey = SizeY;
				int sizez = SizeZ;
				int layer = Layer;
				int channel = Channel;
				int sex = Sex;
				int sey = Sey;
				int sez = Sez;
				int SizeXsex = SizeX-Sex;
				int SizeYsey = SizeY-Sey;
				int SizeZsez = SizeZ-Sez;
				
				CoordinatesWeighted[] se = Positions;
				
				switch (type)
				{
					case TYPE_BYTE:
					{
						byte[] bbin = (byte[])sigin;
						byte[] bbout = (byte[])sigout;
						// pos is the interleaved index of channel 0 of pixel (0,y,z), which is
						// channel times the planar index: for sizex=4 and channel=3, row 1 of
						// slice 0 starts at 12. It advances by one per channel, so after each
						// pixel it has moved by channel and continues into the next row.
						for (int z=0;z<sizez;z++)
							for (int y=miny, pos = channel*(z*layer+y*sizex);y<maxy;y++)
								for (int x=0;x<sizex;x++)
								{
									if (x < sex || SizeXsex <= x || y < sey || SizeYsey <= y || z < sez || SizeZsez <= z)
									{
										// The margin test uses the pixel's x, y and z, so all
										// channels of a border pixel take the checked path;
										// coord.Pos is added to each channel's own index.
										for (int c=0;c<channel;c++, pos++)
										{
											int val = bbin[pos]&0xff;
											for (CoordinatesWeighted coord : se)
											{
												if (0 <= x+coord.X && x+coord.X < sizex && 
														0 <= y+coord.Y && y+coord.Y < sizey && 
														0 <= z+coord.Z && z+coord.Z < sizez)
												{
													int v = bbin[pos + coord.Pos]&0xff;
													if (val < v) val = v;
												}
											}
											bbout[pos] = (byte)val;
										}
									}
									else
									{	
										for (int c=0;c<channel;c++)
										{
											int val = bbin[pos]&0xff;
											for (int l=0;l<se.length;l++)
											{
												int v = bbin[pos + se[l].Pos]&0xff;
												if (val < v) val = v;
											}
											bbout[pos] = (byte)val;
											// Here pos is advanced inside the body, while the
											// border branch advances it in the loop header; both
											// move it by one per channel.
											pos++;
										}
									}
								}
						bbin = bbout = null;
						break;
					}
					
					case TYPE_SHORT:
					{
						short[] sbin = (short[])sigin;
						short[] sbout = (short[])sigout;
						for (int z=0;z<sizez;z++)
							for (int y=miny, pos = channel*(z*layer+y*sizex);y<maxy;y++)
								for (int x=0;x<sizex;x++)
								{
									if (x < sex || SizeXsex <= x || y < sey || SizeYsey <= y || z < sez || SizeZsez <= z)
									{
										for (int c=0;c<channel;c++, pos++)
										{
											int val = sbin[pos]&0xffff;
											for (CoordinatesWeighted coord : se)
											{
												if (0 <= x+coord.X && x+coord.X < sizex && 
														0 <= y+coord.Y && y+coord.Y < sizey && 
														0 <= z+coord.Z && z+coord.Z < sizez)
												{
													int v = sbin[pos + coord.Pos]&0xffff;
													if (val < v) val = v;
												}
											}
											sbout[pos] = (short)val;
										}
									}
									else
									{   
										for (int c=0;c<channel;c++)
										{
											int val = sbin[pos]&0xffff;
											for (int l=0;l<se.length;l++)
											{
												int v = sbin[pos + se[l].Pos]&0xffff;
												if (val < v) val = v;
											}
											sbout[pos] = (short)val;
											pos++;
										}
									}
								}
						sbin = sbout = null;
						break;
					}
					
					case TYPE_INT:
					{
						int[] ibin = (int[])sigin;
						int[] ibout = (int[])sigout;
						for (int z=0;z<sizez;z++)
							for (int y=miny, pos = channel*(z*layer+y*sizex);y<maxy;y++)
								for (int x=0;x<sizex;x++)
								{
									if (x < sex || SizeXsex <= x || y < sey || SizeYsey <= y || z < sez || SizeZsez <= z)
									{
										for (int c=0;c<channel;c++, pos++)
										{
											int val = ibin[pos];
											for (CoordinatesWeighted coord : se)
											{
												if (0 <= x+coord.X && x+coord.X < sizex && 
														0 <= y+coord.Y && y+coord.Y < sizey && 
														0 <= z+coord.Z && z+coord.Z < sizez)
												{
													int v = ibin[pos + coord.Pos];
													if (val < v) val = v;
												}
											}
											ibout[pos] = val;
										}
									}
									else
									{   
										for (int c=0;c<channel;c++)
										{
											int val = ibin[pos];
											for (int l=0;l<se.length;l++)
											{
												int v = ibin[pos + se[l].Pos];
												if (val < v) val = v;
											}
											ibout[pos] = val;
											pos++;
										}
									}
								}
						ibin = ibout = null;
						break;
					}
					
					case TYPE_FLOAT:
					{
						float[] fbin = (float[])sigin;
						float[] fbout = (float[])sigout;
						for (int z=0;z<sizez;z++)
							for (int y=miny, pos = channel*(z*layer+y*sizex);y<maxy;y++)
								for (int x=0;x<sizex;x++)
								{
									if (x < sex || SizeXsex <= x || y < sey || SizeYsey <= y || z < sez || SizeZsez <= z)
									{
										for (int c=0;c<channel;c++, pos++)
										{
											float valf = fbin[pos];
											for (CoordinatesWeighted coord : se)
											{
												if (0 <= x+coord.X && x+coord.X < sizex && 
														0 <= y+coord.Y && y+coord.Y < sizey && 
														0 <= z+coord.Z && z+coord.Z < sizez)
												{
													float vf = fbin[pos + coord.Pos];
													if (valf < vf) valf = vf;
												}
											}
											fbout[pos] = valf;
										}
									}
									else
									{	
										for (int c=0;c<channel;c++)
										{
											float vald = fbin[pos];
											for (int l=0;l<se.length;l++)
											{
												float vd = fbin[pos + se[l].Pos];
												if (vald < vd) vald = vd;
											}
											fbout[pos] = vald;
											pos++;
										}
									}
								}
						fbin = fbout = null;
						break;
					}
					
					case TYPE_DOUBLE:
					{
						double[] dbin = (double[])sigin;
						double[] dbout = (double[])sigout;
						for (int z=0;z<sizez;z++)
							for (int y=miny, pos = channel*(z*layer+y*sizex);y<maxy;y++)
								for (int x=0;x<sizex;x++)
								{	
									if (x < sex || SizeXsex <= x || y < sey || SizeYsey <= y || z < sez || SizeZsez <= z)
									{
										for (int c=0;c<channel;c++, pos++)
										{
											double valf = dbin[pos];
											for (CoordinatesWeighted coord : se)
											{
												if (0 <= x+coord.X && x+coord.X < sizex && 
														0 <= y+coord.Y && y+coord.Y < sizey && 
														0 <= z+coord.Z && z+coord.Z < sizez)
												{
													double vf = dbin[pos + coord.Pos];
													if (valf < vf) valf = vf;
												}
											}
											dbout[pos] = valf;
										}
									}
									else
									{	
										for (int c=0;c<channel;c++)
										{
											double vald = dbin[pos];
											for (int l=0;l<se.length;l++)
											{
												double vd = dbin[pos + se[l].Pos];
												if (vald < vd) vald = vd;
											}
											dbout[pos] = vald;
											pos++;
										}
									}
								}
						dbin = dbout = null;
						break;
					}
					
					default:
					{
						throw new IllegalArgumentException("Color type not yet supported.");
					}
				}
			}
		}
	}
  
  /**
   * Byte-only worker for separate channel arrays. It computes each row with a 256-bin histogram of
   * the window, adding the Forward offsets and removing the Backward offsets as x steps by one.
   * Rows and slices within the margins go through the bounds-checked line routine; the rest go
   * through the routine that checks x only.
   */
  private class DilateHeavyThread extends Thread
  {
    private int miny, maxy;
    /**
     * Counts per byte value inside the current window. It belongs to this worker alone and is
     * reset to zero at the start of every job and at the end of every line.
     */
    private int[] Hist = null;
		public final Object lock = new Object();
		private boolean Kill = false;
    
    public DilateHeavyThread()
    {
    }
    
    public synchronized void Kill()
    {	
      // Releases the histogram; the worker exits on waking, so Hist is not read again.
      Hist = null;
      Kill = true;
      synchronized(lock) { lock.notify(); }
    }
    
    /**
     * Besides storing the band, allocates the histogram on first use, so setConditions must run
     * before the first job that reads Hist.
     */
    public void setConditions(int miny, int maxy)
    {
      this.miny = miny;
      this.maxy = maxy;
      if ((Hist == null) || (Hist.length != 256))
      {
        Hist = null;
	Hist = new int[256];
      }
    }
    
    public void run()
    {
			while(true)
			{
				synchronized(lock) 
				{
					try 
					{
						addFreeThread();
						lock.wait();
					}
					catch(InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				if (Kill) return;
				
				int type = Type;
				int sizex = SizeX;
				int sizey = SizeY;
				int sizez = SizeZ;
				int layer = Layer;
				int channel = Channel;
				int sex = Sex;
				int sey = Sey;
				int sez = Sez;
				int SizeXsex = SizeX-Sex;
				int SizeYsey = SizeY-Sey;
				int SizeZsez = SizeZ-Sez;
				// MinY and MaxY bound the rows that need no y check, because rows below sey or at
				// or above sizey-sey lie in the margin. With sizey=100, sey=2 and band [0,50),
				// MinY=2 and MaxY=50, so rows 0 and 1 use the checked routine. For band [50,100),
				// MinY=50 and MaxY=98, which leaves rows 98 and 99 checked. The clamps keep MinY
				// below sizey and MaxY non-negative when the margins cover the whole height.
				int MinY = miny<sey ? sey:miny;
				if (sizey <= MinY) MinY = sizey - 1;
				int MaxY = maxy>=SizeYsey ? SizeYsey:maxy;
				if (MaxY < 0) MaxY = 0;
				
				// Clears counts so the first line of this job starts from an empty histogram.
				Arrays.fill(Hist, 0);
				
				switch (type)
				{
					case TYPE_BYTE:
					{
						for (int c=0;c<channel;c++)
						{
							byte[] bbin = (byte[])sigsin[c];
							byte[] bbout = (byte[])sigsout[c];
							       
							int z;
							// Slices inside the leading z margin get the fully checked routine for
							// every row of the band.
							for (z=0;z<sez && z<sizez;z++)
							{ 
								for (int y=miny, pos = z*layer+y*sizex;y<maxy;y++, pos+=sizex)
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, y, z, pos, Backward, Positions, Forward, sex, SizeXsex, bbout);
							}
							
							// Slices clear of the z margin: rows in the y margins are checked, and
							// the rows between use the routine that tests x only. For a 2-D image
							// with sizez=1 and sez=0, the single slice is handled entirely here.
							for (;z<SizeZsez;z++)
							{
								int pos = z*layer+miny*sizex;
								
								int y=miny;
								for (;y<MinY;y++, pos+=sizex)
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, y, z, pos, Backward, Positions, Forward, sex, SizeXsex, bbout);
								for (;y<MaxY;y++, pos+=sizex)
									ProcessByteLine(bbin, sizex, pos, Backward, Positions, Forward, sex, SizeXsex, bbout);
								for (;y<maxy;y++, pos+=sizex)
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, y, z, pos, Backward, Positions, Forward, sex, SizeXsex, bbout);
							}
							
							// Slices in the trailing z margin are again fully checked.
							for (;z<sizez;z++)
							{
								for (int y=miny, pos = z*layer+y*sizex;y<maxy;y++, pos+=sizex)
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, y, z, pos, Backward, Positions, Forward, sex, SizeXsex, bbout);
							}
							bbout = bbin = null;
						}
						break;
					}
					
					default:
					{
						throw new IllegalArgumentException("Color type not yet supported.");
					}
				}
			}
		}
		
		// x <-> sizex
		private void ProcessByteLine(byte[] bytebufferin, int sizex, int pos,
																 CoordinatesWeighted[] backward,
																 CoordinatesWeighted[] se,
																 CoordinatesWeighted[] forward,  
																 int sex, int sizexsex,
																 byte[] bytebufferout) 
		{
			// Computes one row starting at pos with a sliding histogram. The window of x=0 is
			// built from all positions with an x test only. For each further x, the Forward
			// entries are counted in, the Backward entries are counted out, and max falls to the
			// next non-empty bin. Counting in before counting out keeps the histogram from
			// emptying while the new window holds values, so the downward walk stays inside the
			// array. Callers pass only rows whose y and z offsets all land in the image.
			int max=0;
			
			// Left part
			for (CoordinatesWeighted cw : se)
			{
				if (0 <= cw.X && cw.X < sizex)
				{
					int v = bytebufferin[pos+cw.Pos]&0xff;
					Hist[v]++;
					if (max < v) max = v;
				}
			}
			
			// max starts at 0, the lowest byte value, so it equals the true window maximum once
			// every valid neighbour is counted; the output for x=0 is written before sliding
			// begins.
			bytebufferout[pos] = (byte)max;
			
			int x=1;
			// Left margin: entering and leaving offsets are tested against the row ends, since the
			// window still reaches past x=0.
			for (;x<sex && x<sizex;x++)
			{
				// Increase histogram with the pixels added on the right side
				for (CoordinatesWeighted fw : forward)
				{
					if (0 <= x+fw.X && x+fw.X < sizex)
					{
						int v = bytebufferin[pos+fw.Pos+x]&0xff;
						Hist[v]++;
						if (max < v) max = v;
					}
				}
				
				// Decrease histogram with the pixels removed on the left
				for (CoordinatesWeighted bw : backward)
				{
					if (0 <= x+bw.X)
					{
						// Removing a count can empty the bin of the current maximum; max then
						// walks down to the largest value still present. For example, with counts
						// {200:1, 90:3}, removing the 200 moves max to 90 after 110 steps.
						Hist[bytebufferin[pos+bw.Pos+x]&0xff] --;
						while (Hist[max] == 0) max--;
					}
				}
				bytebufferout[pos+x] = (byte)max;
				
			}
			
			// Middle part with no border pbs
			for (;x<sizexsex;x++)
			{
				// Interior of the row: both offset lists fall inside the row, so there are no
				// tests.
				for (CoordinatesWeighted fw : forward)
				{
					int v = bytebufferin[pos+fw.Pos+x]&0xff;
					Hist[v]++;
					if (max < v) max = v;
				}
				
				for (CoordinatesWeighted bw : backward)
				{
					Hist[bytebufferin[pos+bw.Pos+x]&0xff] --;
					while (Hist[max] == 0) max--;
				}
				bytebufferout[pos+x] = (byte)max;
			}
			
			// End of the line
			for (;x<sizex;x++)
			{
				// Right margin: entering offsets beyond the last column are skipped.
				for (CoordinatesWeighted fw : forward)
				{
					if (x + fw.X < sizex)
					{
						int v = bytebufferin[pos+fw.Pos+x]&0xff;
						Hist[v]++;
						if (max < v) max = v;
					}
				}
				
				for (CoordinatesWeighted bw : backward)
				{
					if (0 <= x+bw.X)
					{
						Hist[bytebufferin[pos+bw.Pos+x]&0xff] --;
						while (Hist[max] == 0) max--;
					}
				}
				bytebufferout[pos+x] = (byte)max;
			}
			
			// Leaves the histogram empty so the next line starts from zero counts.
			Arrays.fill(Hist, 0);
		}
		
		// x <-> sizex
		private void ProcessByteLineBorder(byte[] bytebufferin, int sizex, int sizey, int sizez, int row, 
																			 int layer, int pos,
																			 CoordinatesWeighted[] backward,
																			 CoordinatesWeighted[] se,
																			 CoordinatesWeighted[] forward,  
																			 int sex, int sizexsex,
																			 byte[] bytebufferout) 
		{
			// Bounds-checked variant for rows or slices within the y or z margins; here row is the
			// line's y and layer its z. Every offset is also tested for its row and slice, and an
			// offset landing outside is neither counted in nor counted out, so the histogram
			// tracks only neighbours that exist.
			int max=0;
			
			// Left part
			for (CoordinatesWeighted cw : se)
			{
				if (0 <= cw.X && cw.X < sizex && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
				{
					int v = bytebufferin[pos+cw.Pos]&0xff;
					Hist[v]++;
					if (max < v) max = v;
				}
			}
			
			bytebufferout[pos] = (byte)max;
			
			int x=1;
			for (;x<sex && x<sizex;x++)
			{
				// Increase histogram with the pixels added on the right side
				for (CoordinatesWeighted cw : forward)
				{	
					if (0 <= x+cw.X && x + cw.X < sizex && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						int v = bytebufferin[pos+cw.Pos+x]&0xff;
						Hist[v]++;
						if (max < v) max = v;
					}
				}
				
				// Decrease histogram with the pixels removed on the left
				for (CoordinatesWeighted cw : backward)
				{
					if (0 <= x+cw.X && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						Hist[bytebufferin[pos+cw.Pos+x]&0xff] --;
						while (Hist[max] == 0) max--;
					}
				}
				bytebufferout[pos+x] = (byte)max;
			}
			
			// Middle part with no border pbs
			for (;x<sizexsex;x++)
			{
				for (CoordinatesWeighted cw : forward)
				{
					// Only y and z are tested here, since x lies between the x margins.
					if (0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						int v = bytebufferin[pos+cw.Pos+x]&0xff;
						Hist[v]++;
						if (max < v) max = v;
					}
				}
				
				for (CoordinatesWeighted cw : backward)
				{
					if (0 <= x+cw.X && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						Hist[bytebufferin[pos+cw.Pos+x]&0xff] --;
						while (Hist[max] == 0) max--;
					}
				}
				bytebufferout[pos+x] = (byte)max;
			}
			
			// End part
			for (;x<sizex;x++)
			{
				for (CoordinatesWeighted cw : forward)
				{
					if (x + cw.X < sizex && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						int v = bytebufferin[pos+cw.Pos+x]&0xff;
						Hist[v]++;
						if (max < v) max = v;
					}
				}
				
				for (CoordinatesWeighted cw : backward)
				{
					if (0 <= x+cw.X && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						Hist[bytebufferin[pos+cw.Pos+x]&0xff] --;
						while (Hist[max] == 0) max--;
					}
				}
				bytebufferout[pos+x] = (byte)max;
			}
			
			Arrays.fill(Hist, 0);
		}
	}
  
  /**
   * Byte-only histogram worker for one interleaved array. Each row is processed once per channel:
   * the line routines get pos+c as that channel's start and step along x by channel.
   */
  private class DilateHeavyInterThread extends Thread
  {
    private int miny, maxy;
    private int[] Hist = null;
		public final Object lock = new Object();
		private boolean Kill = false;
    
    public DilateHeavyInterThread()
    {
    }
    
    public synchronized void Kill()
    {	
      Hist = null;
      Kill = true;
      synchronized(lock) { lock.notify(); }
    }
    
    public void setConditions(int miny, int maxy)
    {
      this.miny = miny;
      this.maxy = maxy;
      if ((Hist == null) || (Hist.length != 256))
      {
        Hist = null;
	Hist = new int[256];
      }
    }
    
    /**
     * The run loop follows DilateHeavyThread.run; only the index arithmetic for interleaved data
     * differs.
     */
    public void run()
    {
			while(true)
			{
				synchronized(lock) 
				{
					try 
					{
						addFreeThread();
						lock.wait();
					}
					catch(InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				if (Kill) return;
				
				int type = Type;
				int sizex = SizeX;
				int sizey = SizeY;
				int sizez = SizeZ;
				int layer = Layer;
				int channel = Channel;
				// Index distance between the starts of two consecutive rows in the interleaved
				// array.
				int sizexchannel = sizex * channel;
				int sex = Sex;
				int sey = Sey;
				int sez = Sez;
				int SizeXsex = SizeX-Sex;
				int SizeYsey = SizeY-Sey;
				int SizeZsez = SizeZ-Sez;
				int MinY = miny<sey ? sey:miny;
				if (sizey <= MinY) MinY = sizey - 1;
				int MaxY = maxy>=SizeYsey ? SizeYsey:maxy;
				if (MaxY < 0) MaxY = 0;
				
				Arrays.fill(Hist, 0);
				
				switch (type)
				{
					case TYPE_BYTE:
					{
						byte[] bbin = (byte[])sigin;
						byte[] bbout = (byte[])sigout;
						int z;
						// Same slice and row partition as the separate-channel histogram worker,
						// with row starts scaled by channel and the per-row work repeated once per
						// channel.
						for (z=0;z<sez && z<sizez;z++)
						{
							
							for (int y=miny, pos = channel*(z*layer+y*sizex);y<maxy;y++, pos+=sizexchannel)
								for (int c=0;c<channel;c++)
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, channel, y, z, pos+c, Backward, Positions, Forward, sex, SizeXsex, bbout);
						}
						
						for (;z<SizeZsez;z++)
						{
							int pos = channel*(z*layer+miny*sizex);
							
							int y=miny;
							for (;y<MinY;y++, pos+=sizexchannel)
								for (int c=0;c<channel;c++)
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, channel, y, z, pos+c, Backward, Positions, Forward, sex, SizeXsex, bbout);
							for (;y<MaxY;y++, pos+=sizexchannel)
								for (int c=0;c<channel;c++)
									ProcessByteLine(bbin, sizex, channel, pos+c, Backward, Positions, Forward, sex, SizeXsex, bbout);
							for (;y<maxy;y++, pos+=sizexchannel)
								for (int c=0;c<channel;c++)
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, channel, y, z, pos+c, Backward, Positions, Forward, sex, SizeXsex, bbout);
						}
						
						for (;z<sizez;z++)
						{
							for (int y=miny, pos = channel*(z*layer+y*sizex);y<maxy;y++, pos+=sizexchannel)
								for (int c=0;c<channel;c++)
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, channel, y, z, pos+c, Backward, Positions, Forward, sex, SizeXsex, bbout);
						}
						bbout = bbin = null;
						break;
					}
					
					default:
					{
						throw new IllegalArgumentException("Color type not yet supported.");
					}
				}
			}
		}
		
		// x <-> sizex
		private void ProcessByteLine(byte[] bytebufferin, int sizex, int channel, int pos,
																 CoordinatesWeighted[] backward,
																 CoordinatesWeighted[] se,
																 CoordinatesWeighted[] forward,  
																 int sex, int sizexsex,
																 byte[] bytebufferout) 
		{
			// Same sliding-histogram row pass as in the separate-channel worker, except that the
			// sample at column x of this channel is found at pos+x*channel.
			int max=0;
			
			// Left part
			for (CoordinatesWeighted cw : se)
			{
				if (0 <= cw.X && cw.X < sizex)
				{
					int v = bytebufferin[pos+cw.Pos]&0xff;
					Hist[v]++;
					if (max < v) max = v;
				}
			}
			
			bytebufferout[pos] = (byte)max;
			
			int x=1;
			for (;x<sex && x<sizex;x++)
			{
				// Increase histogram with the pixels added on the right side
				for (CoordinatesWeighted cw : forward)
				{
					if (0 <= x+cw.X && x+cw.X < sizex)
					{
						// x*channel converts the column to its interleaved distance from the row's
						// channel start: with channel=3, column 4 lies 12 indices after pos.
						int v = bytebufferin[pos+cw.Pos+x*channel]&0xff;
						Hist[v]++;
						if (max < v) max = v;
					}
				}
				
				// Decrease histogram with the pixels removed on the left
				for (CoordinatesWeighted cw : backward)
				{
					if (0 <= x+cw.X)
					{
						Hist[bytebufferin[pos+cw.Pos+x*channel]&0xff] --;
						while (Hist[max] == 0) max--;
					}
				}
				bytebufferout[pos+x*channel] = (byte)max;
				
			}
			
			// Middle part with no border pbs
			for (;x<sizexsex;x++)
			{
				for (CoordinatesWeighted cw : forward)
				{
					int v = bytebufferin[pos+cw.Pos+x*channel]&0xff;
					Hist[v]++;
					if (max < v) max = v;
				}
				
				for (CoordinatesWeighted cw : backward)
				{
					Hist[bytebufferin[pos+cw.Pos+x*channel]&0xff] --;
					while (Hist[max] == 0) max--;
				}
				bytebufferout[pos+x*channel] = (byte)max;
			}
			
			// End of the line
			for (;x<sizex;x++)
			{
				for (CoordinatesWeighted cw : forward)
				{
					if (x + cw.X < sizex)
					{
						int v = bytebufferin[pos+cw.Pos+x*channel]&0xff;
						Hist[v]++;
						if (max < v) max = v;
					}
				}
				
				for (CoordinatesWeighted cw : backward)
				{
					if (0 <= x+cw.X)
					{
						Hist[bytebufferin[pos+cw.Pos+x*channel]&0xff] --;
						while (Hist[max] == 0) max--;
					}
				}
				bytebufferout[pos+x*channel] = (byte)max;
			}
			
			Arrays.fill(Hist, 0);
		}
		
		// x <-> sizex
		private void ProcessByteLineBorder(byte[] bytebufferin, int sizex, int sizey, int sizez, int channel, int row, 
																			 int layer, int pos,
																			 CoordinatesWeighted[] backward,
																			 CoordinatesWeighted[] se,
																			 CoordinatesWeighted[] forward,  
																			 int sex, int sizexsex,
																			 byte[] bytebufferout) 
		{
			// Bounds-checked row pass for interleaved data, used for rows or slices within the y
			// or z margins; its tests match the separate-channel version and only the index stride
			// differs.
			int max=0;
			
			// Left part
			for (CoordinatesWeighted cw : se)
			{
				if (0 <= cw.X && cw.X < sizex && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
				{
					int v = bytebufferin[pos+cw.Pos]&0xff;
					Hist[v]++;
					if (max < v) max = v;
				}
			}
			
			bytebufferout[pos] = (byte)max;
			
			int x=1;
			for (;x<sex && x<sizex;x++)
			{
				// Increase histogram with the pixels added on the right side
				for (CoordinatesWeighted cw : forward)
				{	
					if (0 <= x+cw.X && x + cw.X < sizex && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						int v = bytebufferin[pos+cw.Pos+x*channel]&0xff;
						Hist[v]++;
						if (max < v) max = v;
					}
				}
				
				// Decrease histogram with the pixels removed on the left
				for (CoordinatesWeighted cw : backward)
				{
					if (0 <= x+cw.X && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						Hist[bytebufferin[pos+cw.Pos+x*channel]&0xff] --;
						while (Hist[max] == 0) max--;
					}
				}
				bytebufferout[pos+x*channel] = (byte)max;
			}
			
			// Middle part with no border pbs
			for (;x<sizexsex;x++)
			{
				for (CoordinatesWeighted cw : forward)
				{
					if (0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						int v = bytebufferin[pos+cw.Pos+x*channel]&0xff;
						Hist[v]++;
						if (max < v) max = v;
					}
				}
				
				for (CoordinatesWeighted cw : backward)
				{
					if (0 <= x+cw.X && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						Hist[bytebufferin[pos+cw.Pos+x*channel]&0xff] --;
						while (Hist[max] == 0) max--;
					}
				}
				bytebufferout[pos+x*channel] = (byte)max;
			}
			
			// End part
			for (;x<sizex;x++)
			{
				for (CoordinatesWeighted cw : forward)
				{
					if (x + cw.X < sizex && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						int v = bytebufferin[pos+cw.Pos+x*channel]&0xff;
						Hist[v]++;
						if (max < v) max = v;
					}
				}
				
				for (CoordinatesWeighted cw : backward)
				{
					if (0 <= x+cw.X && 0 <= row+cw.Y && row+cw.Y < sizey && 0 <= layer+cw.Z && layer+cw.Z < sizez)
					{
						Hist[bytebufferin[pos+cw.Pos+x*channel]&0xff] --;
						while (Hist[max] == 0) max--;
					}
				}
				bytebufferout[pos+x*channel] = (byte)max;
			}
			
			Arrays.fill(Hist, 0);
		}
	}
}
