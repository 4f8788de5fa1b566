/*
 * Dilates images along the diagonal on which x and y grow together: the byte histogram path, for
 * instance, replaces each sample with the largest value found within sewidth positions either way
 * along its diagonal. Filter takes one array per channel, while FilterInterlaced takes a single
 * array whose channels are interleaved per pixel. Each entry point chooses, by element type,
 * sewidth and channel count, between a row-shifting path, a two-pass line propagation path and,
 * for bytes, a sliding histogram path. The chosen path runs on a pool of nbCPU worker threads that
 * is kept between calls, and the workers read the image, its sizes and sewidth from the outer
 * object's fields. The caller first waits until every worker is parked, then gives each one a
 * disjoint range of rows or diagonals, wakes them all, and waits again until each has reported
 * back through addFreeThread.
 */
package morphology.fastMorphology;

import arrays.ArrayMM;

import java.util.Arrays;

public class DilateSegment135 implements FastMorphology
{
	/**
	 * There are six worker pools, one per algorithm for planar input (Filter) and one per
	 * algorithm for interleaved input (FilterInterlaced). A Start method calls Kill before it
	 * creates any pool, so at most one pool is alive at a time, and nbFreeThreads therefore only
	 * counts threads of that pool.
	 */
	private DilateSegment135.DilatehistThread[] threadshist = null;
	private DilateSegment135.DilatefmThread[] threadsfm = null;
	private DilateSegment135.DilateavThread[] threadsav = null;
	
    private DilateSegment135.DilateInterhistThread[] threadsinterhist = null;
    private DilateSegment135.DilateInterfmThread[] threadsinterfm = null;
    private DilateSegment135.DilateInteravThread[] threadsinterav = null;
	
    /**
     * Number of workers in the live pool that have parked since it was last reset. Workers raise
     * it through addFreeThread under the outer monitor, and the coordinator waits until it equals
     * nbCPU.
     */
    private int nbFreeThreads = 0;
    /**
     * Set by the most recent Start call; the dispatch switch in Filter or FilterInterlaced reads
     * it to decide which pool to wake.
     */
    private Algorithm algo = Algorithm.Histogram;
    /**
     * sigin and sigout hold the interleaved arrays used by FilterInterlaced, while sigsin and
     * sigsout hold one array per channel for Filter. Workers read these fields directly instead of
     * receiving them as arguments.
     */
    private Object sigin, sigout;
    private Object[] sigsin, sigsout;
    /**
     * Geometry and settings of the current job, shared by every worker. setConditions reads SizeX,
     * SizeY, Type and Channel to size its buffers, so these fields must be assigned before any
     * setConditions call.
     */
    private int Channel, SizeX, SizeY, Type, sewidth;


    @Override
	public synchronized void Kill()
	{
    	sigout = null;
    	sigin = null;
    	sigsout = null;
    	sigsin = null;
    	
        if(this.threadshist != null)
        {
            for(int i=0;i<this.threadshist.length;i++) 
            {
            	// The worker's Kill sets its flag and notifies its lock. The parked worker wakes,
            	// sees the flag and returns from run without calling addFreeThread, so it never
            	// adds to the count of a pool created later.
            	this.threadshist[i].Kill();
            	this.threadshist[i] = null;
			}
            
            this.threadshist=null;
        }
        
        if(this.threadsfm != null)
        {
            for(int i=0;i<this.threadsfm.length;i++) 
            {
            	this.threadsfm[i].Kill();
            	this.threadsfm[i] = null;
			}
            
            this.threadsfm=null;
        }
        
        if(this.threadsav != null)
        {
            for(int i=0;i<this.threadsav.length;i++) 
            {
            	this.threadsav[i].Kill();
            	this.threadsav[i] = null;
			}
            
            this.threadsav=null;
        }
        
        if(this.threadsinterhist != null)
        {
            for(int i=0;i<this.threadsinterhist.length;i++) 
            {
            	this.threadsinterhist[i].Kill();
            	this.threadsinterhist[i] = null;
			}
            
            this.threadsinterhist=null;
        }
        
        if(this.threadsinterfm != null)
        {
            for(int i=0;i<this.threadsinterfm.length;i++) 
            {
            	this.threadsinterfm[i].Kill();
            	this.threadsinterfm[i] = null;
			}
            
            this.threadsinterfm=null;
        }
        
        if(this.threadsinterav != null)
        {
            for(int i=0;i<this.threadsinterav.length;i++) 
            {
            	this.threadsinterav[i].Kill();
            	this.threadsinterav[i] = null;
			}
            
            this.threadsinterav=null;
        }
	}
    
	@Override
	public void FilterInterlaced(Object source, int sizex, int sizey, int sizez, int channel, int type, int sewidth, Object result,	int nbCPU) 
	{
        // Rejected before any pool is touched, so an invalid call leaves the existing workers as
        // they are.
        if(sewidth < 1) 
		{
			throw new IllegalArgumentException("The structuring element order must be positive.");
		}		
        
		this.sewidth=sewidth;
		
		// Path choice. A one-channel float image with sewidth 5 uses FastMorphM. With three
		// channels the same image uses AutoVectorization, because the interleaved FM worker
		// accepts only one channel. A byte image uses the histogram path from sewidth 4 upward.
		switch(type)
		{
			case FastMorphology.TYPE_DOUBLE:
			case FastMorphology.TYPE_FLOAT:
			case FastMorphology.TYPE_INT:
				if(sewidth > 4 && channel == 1) StartInterlacedFM(nbCPU); else StartInterlacedAV(nbCPU);
				break;
			case FastMorphology.TYPE_SHORT:
				if(sewidth > 4 && channel == 1) StartInterlacedFM(nbCPU); else StartInterlacedAV(nbCPU);
				break;
			case FastMorphology.TYPE_BYTE:
				if(sewidth <= 3) StartInterlacedAV(nbCPU); else StartInterlacedHist(nbCPU);
				break;
			default : 
				throw new IllegalArgumentException("Object type unknown.");
		}

        // These fields are assigned after the Start call because a Start that rebuilds its pool
        // calls Kill, which nulls sigin and sigout. They must still be set before the dispatch
        // below, since setConditions sizes its buffers from them.
        this.sigin = source;
        this.sigout = result;
        this.SizeX = sizex;
        this.SizeY = sizey;
        this.Channel = channel; 
        this.Type = type;
        

        // First wait. Newly started threads may not have reached their lock yet, and a notify sent
        // before a worker is waiting would be lost. This loop ensures every worker has reported
        // itself parked.
        synchronized(this)
        {
            while (this.nbFreeThreads!=nbCPU) 
            {
                try
                {
                    this.wait(); 
                }
                catch (InterruptedException e)
                {
                	e.printStackTrace();
                }
            }
        }

        // Reset before any worker is woken, so that each later addFreeThread call counts exactly
        // one finished job.
        nbFreeThreads = 0;
        int i, step;
        int nbCPUm1 = nbCPU-1;

        switch(algo)
        {
            case AutoVectorization:
                // Rows are split evenly and the last thread takes the remainder. For example,
                // sizey 10 with nbCPU 4 gives step 2 and the ranges [0,2), [2,4), [4,6), [6,10).
                // If nbCPU exceeds sizey, step is 0 and the last thread gets every row.
                step = sizey/nbCPU;
                for (i=0; i<nbCPUm1; i++) 
                {
                    threadsinterav[i].setConditions(i*step, (i+1)*step);
                    // The worker holds its lock from addFreeThread until wait releases it. Because
                    // of that, this block can only run once the worker is actually waiting, and
                    // the notify reaches it.
                    synchronized (threadsinterav[i].lock) 
                    {
                    	threadsinterav[i].lock.notify();
					}
                }
                
                threadsinterav[nbCPUm1].setConditions(nbCPUm1 * step, sizey);
                synchronized (threadsinterav[nbCPUm1].lock) 
                {
                    threadsinterav[nbCPUm1].lock.notify();
                }
                break;

            case FastMorphM:
                // Work is split by diagonal index n, which runs from 0 to sizex+sizey-2. For
                // example, sizex 4, sizey 3 and nbCPU 2 give step 3, so one thread takes diagonals
                // [0,3) and the other takes [3,7).
                step = (sizex+sizey)/nbCPU;
                for (i=0; i<nbCPUm1; i++) 
                {
                    threadsinterfm[i].setConditions(i*step, (i+1)*step);
                    synchronized (threadsinterfm[i].lock) 
                    {
                    	threadsinterfm[i].lock.notify();
					}
                }
               
                // The last range ends at sizex+sizey so that it includes the final diagonal,
                // sizex+sizey-2, together with any remainder of the division.
                threadsinterfm[nbCPUm1].setConditions(nbCPUm1 * step, sizex+sizey);
                synchronized (threadsinterfm[nbCPUm1].lock) 
                {
                    threadsinterfm[nbCPUm1].lock.notify();
                }
                
                break;

            case Histogram:
                // Same diagonal split as for FastMorphM; the histogram workers use the same n
                // numbering.
                step = (sizex+sizey)/nbCPU;
                for (i=0; i<nbCPU-1; i++) 
                {

                    threadsinterhist[i].setConditions(i*step, (i+1)*step);
                    synchronized (threadsinterhist[i].lock) 
                    {
                    	threadsinterhist[i].lock.notify();                        
					}
                }
                
                threadsinterhist[nbCPUm1].setConditions(nbCPUm1*step, sizex+sizey);
                synchronized (threadsinterhist[nbCPUm1].lock) 
                {
                    threadsinterhist[nbCPUm1].lock.notify();
                }

                break;
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        }

        // Second wait. It returns only after every woken worker has finished its range and parked
        // again, so the whole result is written when FilterInterlaced returns.
        synchronized(this)
        {
            while (this.nbFreeThreads != nbCPU) 
            {
                try
                {
                	this.wait(); 
                }
                catch (InterruptedException e) 
                {
                	e.printStackTrace();
                }
            }
        }
    
	}

    /**
     * Always records the algorithm. It reuses the existing interleaved histogram pool when that
     * pool has exactly nbCPU threads; otherwise it kills every pool and starts a new one.
     */
    private void StartInterlacedHist(int nbCPU)
    {
    	this.algo = Algorithm.Histogram;

        if(this.threadsinterhist!=null && this.threadsinterhist.length==nbCPU)
        {
            return;
        }
        else
        {
            Kill();
            // The old count belonged to threads that were just killed. Each new thread calls
            // addFreeThread once when it first parks, so counting starts again from zero.
            this.nbFreeThreads = 0;
            
            threadsinterhist = new DilateSegment135.DilateInterhistThread[nbCPU];
            for(int i=0;i<nbCPU;i++) 
            {
            	threadsinterhist[i]=new DilateSegment135.DilateInterhistThread();
            	// A started thread reports itself free and waits. It does no work until a dispatch
            	// sets its range and notifies its lock.
            	threadsinterhist[i].start();
			}
        }    	
    }


    /**
     * Same reuse-or-rebuild rule as StartInterlacedHist, applied to the interleaved FM pool.
     */
    private void StartInterlacedFM(int nbCPU)
    {
    	algo=Algorithm.FastMorphM;

        if(threadsinterfm!=null && this.threadsinterfm.length==nbCPU)
        {
        	return;
        }
        else
        {
        	Kill();
            this.nbFreeThreads = 0;

            this.threadsinterfm = new DilateSegment135.DilateInterfmThread[nbCPU];
            for(int i=0;i<nbCPU;i++) 
            {
            	this.threadsinterfm[i]=new DilateSegment135.DilateInterfmThread();
            	this.threadsinterfm[i].start();
			}
        }    	
    }

    /**
     * Same reuse-or-rebuild rule, applied to the interleaved row-shifting pool.
     */
    private void StartInterlacedAV(int nbCPU)
    {
    	this.algo = Algorithm.AutoVectorization;

        if(this.threadsinterav!=null && this.threadsinterav.length==nbCPU)
        {
            return;
        }
        else
        {
        	Kill();
            this.nbFreeThreads = 0;

            this.threadsinterav = new DilateSegment135.DilateInteravThread[nbCPU];
            for(int i=0;i<nbCPU;i++) 
            {
            	this.threadsinterav[i]=new DilateSegment135.DilateInteravThread();
            	this.threadsinterav[i].start();
			}
        }    	
    }


	@Override
	public void Filter(Object[] sources, int sizex, int sizey, int sizez, int type, int sewidth, Object[] results, int nbCPU) 
	{
        if(sewidth < 1) 
		{
			throw new IllegalArgumentException("The structuring element order must be positive.");
		}
		
		this.sewidth=sewidth;
		
		switch(type)
		{
			case FastMorphology.TYPE_DOUBLE:
			case FastMorphology.TYPE_FLOAT:
			case FastMorphology.TYPE_INT:
				// For non-byte types the planar path uses FM from sewidth 4 upward. There is no
				// channel condition here, because the planar FM workers loop over every plane
				// themselves.
				if(sewidth <= 3) StartAV(nbCPU); else StartFM(nbCPU);
				break;
			case FastMorphology.TYPE_SHORT:
				if(sewidth <= 3) StartAV(nbCPU); else StartFM(nbCPU);
				break;
			case FastMorphology.TYPE_BYTE:
				if(sewidth <= 3) StartAV(nbCPU); else StartHist(nbCPU);
				break;
			default : 
				throw new IllegalArgumentException("Object type unknown.");
		}

        // Assigned after the Start call for the same reason as in FilterInterlaced: a rebuilding
        // Start calls Kill, which nulls sigsin and sigsout.
        this.sigsin = sources;
        this.sigsout = results;
        this.SizeX = sizex;
        this.SizeY = sizey;
        
        // The channel count is the number of planes passed in.
        this.Channel=sources.length; 
        this.Type=type;
        

        synchronized(this)
        {
            while (this.nbFreeThreads!=nbCPU) 
            {
                try
                {
                    this.wait(); 
                }
                catch (InterruptedException e)
                {
                	e.printStackTrace();
                }
            }
        }

        nbFreeThreads=0;
        int i, step;
        int nbCPUm1=nbCPU-1;

        switch(algo)
        {
            case AutoVectorization:
                // Same row split as in FilterInterlaced, but applied to plane rows.
                step = sizey/nbCPU;
                for (i=0; i<nbCPUm1; i++) 
                {
                    this.threadsav[i].setConditions(i*step, (i+1)*step);
                    synchronized (this.threadsav[i].lock) 
                    {
                    	this.threadsav[i].lock.notify();
					}
                }
                
                this.threadsav[nbCPUm1].setConditions(nbCPUm1 * step, sizey);
                synchronized (this.threadsav[nbCPUm1].lock) 
                {
                    this.threadsav[nbCPUm1].lock.notify();
                }
                break;

            case FastMorphM:
                // Same diagonal split as in FilterInterlaced; each thread handles its diagonals in
                // every plane.
                step = (sizex+sizey)/nbCPU;
                for (i=0; i<nbCPUm1; i++) 
                {
                    this.threadsfm[i].setConditions(i*step, (i+1)*step);
                    synchronized (this.threadsfm[i].lock) 
                    {
                    	this.threadsfm[i].lock.notify();
					}
                }
               
                this.threadsfm[nbCPUm1].setConditions(nbCPUm1 * step, sizex+sizey);
                synchronized (this.threadsfm[nbCPUm1].lock) 
                {
                    this.threadsfm[nbCPUm1].lock.notify();
                }
                
                break;

            case Histogram:
                step = (sizex+sizey)/nbCPU;
                for (i=0; i<nbCPUm1; i++) 
                {

                    this.threadshist[i].setConditions(i*step, (i+1)*step);
                    synchronized (this.threadshist[i].lock) 
                    {
                    	this.threadshist[i].lock.notify();
					}
                }
                
                this.threadshist[nbCPUm1].setConditions(nbCPUm1 * step, sizex + sizey);
                synchronized (this.threadshist[nbCPUm1].lock) 
                {
                    this.threadshist[nbCPUm1].lock.notify();
                }
                
                break;
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        }

        // Returns once every worker has parked again, so all planes of results are complete.
        synchronized(this)
        {
            while (this.nbFreeThreads != nbCPU) 
            {
                try
                {
                	this.wait(); 
                }
                catch (InterruptedException e) 
                {
                	e.printStackTrace();
                }
            }
        }
	}
	
    /**
     * Reuses the planar histogram pool when it already has nbCPU threads; otherwise it kills all
     * pools, resets the count and starts nbCPU new threads.
     */
    private void StartHist(int nbCPU)
    {
    	this.algo = Algorithm.Histogram;

        if(this.threadshist!=null && this.threadshist.length==nbCPU)
        {
            return;
        }
        else
        {
            Kill();
            this.nbFreeThreads = 0;
            
            threadshist = new DilateSegment135.DilatehistThread[nbCPU];
            for(int i=0;i<nbCPU;i++) 
            {
            	threadshist[i]=new DilateSegment135.DilatehistThread();
                threadshist[i].start();
			}
        }
    }


    /**
     * Same reuse-or-rebuild rule for the planar FM pool.
     */
    private void StartFM(int nbCPU)
    {
    	this.algo=Algorithm.FastMorphM;

        if(this.threadsfm!=null && this.threadsfm.length==nbCPU)
        {
        	return;
        }
        else
        {
        	Kill();
            this.nbFreeThreads = 0;

            this.threadsfm = new DilateSegment135.DilatefmThread[nbCPU];
            for(int i=0;i<nbCPU;i++) 
            {
            	this.threadsfm[i]=new DilateSegment135.DilatefmThread();
            	this.threadsfm[i].start();
			}
        }
    }

    /**
     * Same reuse-or-rebuild rule for the planar row-shifting pool.
     */
    private void StartAV(int nbCPU)
    {
    	this.algo = Algorithm.AutoVectorization;

        if(this.threadsav!=null && this.threadsav.length==nbCPU)
        {
            return;
        }
        else
        {
        	Kill();
            this.nbFreeThreads = 0;

            this.threadsav = new DilateSegment135.DilateavThread[nbCPU];
            for(int i=0;i<nbCPU;i++) 
            {
            	this.threadsav[i]=new DilateSegment135.DilateavThread();
            	this.threadsav[i].start();
			}
        }
    }

    /**
     * Each worker calls this while holding its own lock, just before it waits. It increments the
     * count under the outer monitor so that concurrent workers do not lose increments, then wakes
     * the coordinator waiting in Filter or FilterInterlaced.
     */
    protected synchronized void addFreeThread()
    {
        this.nbFreeThreads++;
        this.notify();
    }
    
    /**
     * Planar byte worker for the histogram path. In every plane it dilates each diagonal whose
     * index lies in [min, max) and skips the rest.
     */
    private class DilatehistThread extends Thread
    {
        /**
         * Half-open range of diagonal indices this thread handles, set by setConditions before
         * each wake-up.
         */
        private int min, max;
    	/**
    	 * One counter per unsigned byte value, indexed by sample & 0xFF. Process always leaves
    	 * every counter at zero when it returns, so the next diagonal can reuse the array without
    	 * clearing it.
    	 */
    	private int[] Hist = new int[256];
    	/**
    	 * Gather and scatter buffers for a single diagonal. A diagonal holds at most min(SizeX,
    	 * SizeY) samples, so sizing them to max(SizeX, SizeY) always leaves enough room.
    	 */
    	private byte[] lineIn = null, lineOut = null;
    	/**
    	 * Monitor the worker parks on. The coordinator notifies it to start a job, and Kill
    	 * notifies it to end the thread.
    	 */
    	public  final Object lock = new Object();
		private boolean Kill;

    	public DilatehistThread()
    	{
    		this.Kill = false;
    	}
    	
    	/**
    	 * Marks the thread for exit and wakes it, dropping its buffers. The run loop checks the
    	 * flag right after waking.
    	 */
    	public synchronized void Kill()
    	{    	
    		this.lineOut = null; 
    		this.lineIn = null;
    		this.Hist = null;
    		this.Kill = true;

    		synchronized(this.lock) 
        	{ 
        		this.lock.notify(); 
        	}
    	}
    	
    	public void setConditions(int min, int max)
    	{
    		this.min = min;
    		this.max = max;
    		
    		int length=Math.max(SizeX, SizeY);

	        if(lineIn == null || lineIn.length!=length)
	        {
	        	lineOut = null;
	        	lineIn = null;
	        	lineIn = new byte[length];
	        	lineOut = new byte[length];
	        }
    	}

    	/**
    	 * Each turn of the loop parks the worker, wakes it, checks the kill flag, copies the
    	 * shared job fields and processes its diagonals.
    	 */
    	public void run()
    	{
    		while(true)
    		{
    			synchronized(this.lock)
        		{
        			try
        			{
	        			// The worker reports itself free before waiting and inside the lock. The
	        			// coordinator needs this lock to notify, so the notify cannot arrive
	        			// before wait has released it.
	        			addFreeThread();
	        			lock.wait();
        			}
    				catch (InterruptedException e) 
    				{
    					e.printStackTrace();
    				}

        			// A killed worker exits here without reporting free again.
        			if(this.Kill) return;
    			}

        		// Copies the shared fields into locals once per job; the loops below read only
        		// these copies.
        		final int Type=DilateSegment135.this.Type;
        		final int sizex=DilateSegment135.this.SizeX;
        		final int sizey=DilateSegment135.this.SizeY;
        		final int channel=DilateSegment135.this.Channel;
        		
        		
        		// Clears the histogram at the start of each job. Process restores zeros after
        		// every line as well.
        		Arrays.fill(this.Hist,0);

        		switch(Type)
        		{
        			case FastMorphology.TYPE_BYTE:
        				for(int c=0;c<channel;c++) 
        				{
        					byte[] bbin = (byte[]) DilateSegment135.this.sigsin[c];
        					byte[] bbout = (byte[]) DilateSegment135.this.sigsout[c];

        					// The first family of diagonals starts on the left column, from the
        					// bottom row upward: n 0 starts at (0, sizey-1) and n sizey-1 starts
        					// at (0,0).
        					int n=0;
        					int y=sizey-1;
        					// Index of (0, y), where the current diagonal starts.
        					int pos=y*sizex;
        					while(y >= 0)
        					{
        						// Diagonals outside this thread's range are skipped but still
        						// counted, so n gives every diagonal the same number in all
        						// threads. Each pixel lies on exactly one diagonal, so the threads
        						// write disjoint output samples.
        						if(this.min<=n && n<this.max)
        						{
        							int length=0;
        							// Adding sizex+1 moves one column right and one row down, and
        							// the loop stops at the right or bottom edge. For example,
        							// with sizex 4, sizey 3 and y 1, it reads indices 4 and 9,
        							// giving length 2.
        							for(int X = 0, Y = y, p2=pos; X < sizex && Y < sizey; X++, Y++) 
        							{
        								this.lineIn[length++] = bbin[p2];
        								p2+=sizex + 1;
        							}

        							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

        							// Writes the dilated line back to the same positions it was
        							// read from.
        							for(int i = 0, p2 = pos; i < length; i++)
        							{
        								bbout[p2] = this.lineOut[i];
        								p2+=sizex + 1;
        							}
        						}

        						y--;
        						n++;
        						pos -= sizex;
        					}


        					// The second family starts on the top row at x 1 and later. Column 0
        					// was already covered by the diagonal from (0,0), and n continues from
        					// sizey up to sizey+sizex-2.
        					for(int x = 1; x < sizex; x++)
        					{
        						if(this.min<=n && n<this.max)
        						{
        							int length=0;
        							// This diagonal has length min(sizex-x, sizey).
        							for(int X = x, Y = 0, p2 = x; X < sizex && Y < sizey; X++, Y++) 
        							{
        								this.lineIn[length++] = bbin[p2];
        								p2+=sizex + 1;
        							}
        							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

        							for(int i = 0, p2 = x; i < length; i++)
        							{
        								bbout[p2] = this.lineOut[i];
        								p2+=sizex + 1;
        							}
        						}

        						n++;
        					}

        					bbout = null;
        					bbin = null;
        				}
        				break;
        			default: 
        				// Only bytes are accepted here; Filter selects this pool only for
        				// TYPE_BYTE.
        				throw new IllegalArgumentException("Type not supported (yet).");
        		}
    		}
    	}

    	/**
    	 * Sets out[i] to the largest unsigned sample in in[max(0, i-sewidth) .. min(length-1,
    	 * i+sewidth)]. The window maximum is kept in maxi over a sliding histogram, and the work
    	 * splits into three cases by line length. Example: sewidth 1 and in [3,7,2,5,1] give out
    	 * [7,7,7,5,5].
    	 */
    	private void Process(byte[] in, int sewidth, byte[] out, int length) 
    	{
    		int maxi, aux;

    	    // Every window covers the whole line, so every output is the line's maximum. The
    	    // histogram is not used here. Example: length 3 with sewidth 4.
    	    if (length <= sewidth) 
    	    {
    	    	maxi=0;
    	        for (int i = 0; i < length; i++) 
    	        {
    	            if (maxi < (in[i] & 0xFF)) {
    	                maxi = in[i] & 0xFF;
    	            }
    	        }
    	        
    	        for (int i = 0; i < length; i++) 
    	        {
    	            out[i] = (byte) maxi;
    	        }
    	        return;
    	    }

    	    // Case sewidth < length ≤ 2·sewidth, where the middle windows span the whole line.
    	    if (length <= sewidth << 1) 
    	    {
    	        maxi=0;
    	        for (int i = 0; i < sewidth; i++) 
    	        {
    	            aux = in[i] & 0xFF;
    	            this.Hist[aux] += 1;
    	            if (maxi < aux) 
    	            {
    	                maxi = aux;
    	            }
    	        }
    	        
    	        // Grows the window to the right: out[i] covers [0, i+sewidth]. Once the loop ends,
    	        // every sample has been added and maxi is the line's maximum.
    	        for (int i = 0; i + sewidth < length; i++) 
    	        {
    	            aux = in[i + sewidth] & 0xFF;
    	            this.Hist[aux] += 1;
    	            if (maxi < aux) {
    	                maxi = aux;
    	            }
    	            out[i] = (byte) maxi;
    	        }
    	        
    	        // Positions whose window reaches past both ends get the whole-line maximum. When
    	        // length equals 2·sewidth this range is empty.
    	        for (int i = length - sewidth; i < sewidth && i < length; i++) 
    	        {
    	            out[i] = (byte) maxi;
    	        }
    	        
    	        // Shrinks the window from the left. The write comes before the removal because
    	        // in[i-sewidth] is still inside out[i]'s window. The maximum can only fall, so
    	        // maxi steps down until it hits a non-zero count, and the window never empties, so
    	        // the walk always stops.
    	        for (int i = sewidth; i < length; i++) 
    	        {
    	            out[i] = (byte) maxi;
    	            this.Hist[in[i - sewidth] & 0xFF] -= 1;

    	            while (this.Hist[maxi] == 0) 
    	            {
    	                maxi -= 1;
    	            }
    	        }
    	        
    	        // Removes the samples still counted, in[length-sewidth .. length-1], which leaves
    	        // every counter at zero again.
    	        for (int i = length - sewidth; i < length; i++) 
    	        {
    	            this.Hist[in[i] & 0xFF] -= 1;
    	        }
    	        
    	        return;
    	    }

    	    // General case, length > 2·sewidth: the left part of the window is preloaded first.
    	    maxi = 0;
    	    for (int i = 0; i < sewidth; i++) 
    	    {
    	        aux = in[i] & 0xFF;
    	        this.Hist[aux] += 1;
    	        if (maxi < aux) 
    	        {
    	            maxi = aux;
    	        }
    	    }
    	    
    	    // Growing phase: out[i] covers [0, i+sewidth] for the first sewidth positions.
    	    for (int i = 0; i < sewidth; i++) 
    	    {
    	        aux = in[i + sewidth] & 0xFF;
    	        this.Hist[aux] += 1;
    	        if (maxi < aux) 
    	        {
    	            maxi = aux;
    	        }
    	        out[i] = (byte) maxi;
    	    }
    	    
    	    // Full-window phase. The sample entering on the right is added, then out[i] is
    	    // written, and only then does in[i-sewidth] leave, because it still belongs to
    	    // out[i]'s window.
    	    for (int i = sewidth; i < length - sewidth; i++) 
    	    {
    	        aux = in[i + sewidth] & 0xFF;
    	        this.Hist[aux] += 1;
    	        if (maxi < aux) 
    	        {
    	            maxi = aux;
    	        }
    	        out[i] = (byte) maxi;
    	        
    	        
    	        this.Hist[in[i - sewidth] & 0xFF] -= 1;

    	        // Before the removal, maxi already included the sample added this step, so the
    	        // true maximum is at most maxi. Walking down through at most 256 counters finds
    	        // it.
    	        while (this.Hist[maxi] == 0) 
    	        {
    	            maxi -= 1;
    	        }
    	    }
    	    
    	    // Trailing phase. No samples enter any more, and out[i] covers [i-sewidth, length-1].
    	    for (int i = length - sewidth; i < length; i++) 
    	    {
    	        out[i] = (byte) maxi;
    	        this.Hist[in[i - sewidth] & 0xFF] -= 1;

    	        while (this.Hist[maxi] == 0) 
    	        {
    	            maxi -= 1;
    	        }
    	    }
    	    
    	    // Leaves the histogram all zero for the next line, as the general case requires.
    	    for (int i = length - sewidth; i < length; i++) 
    	    {
    	        this.Hist[in[i] & 0xFF] -= 1;
    	    }
    	}
    }
    
    /**
     * Planar worker for int, short, float and double images on the FM path. It walks the same
     * diagonals as the histogram worker and dilates each one with the two-pass Process that
     * matches its element type.
     */
    private class DilatefmThread extends Thread
    {
        private int min, max;
    	
        /**
         * Three buffer sets, one per working element type. setConditions keeps only the set that
         * matches Type and nulls the other two.
         */
        private int[] buffer = null, lineIn = null, lineOut = null;
    	private float[] bufferfloat = null, lineInF = null, lineOutF = null;
    	private double[] bufferdouble = null, lineInD = null, lineOutD = null;
    	
    	public  final Object lock = new Object();
		private boolean Kill;
    	
    	public DilatefmThread()
    	{
    		this.Kill = false;
    	}
    	
    	public synchronized void Kill()
    	{    	
    		this.lineOut = null; 
    		this.lineIn = null;
    		this.buffer = null;
    		
    		this.lineOutF = null; 
    		this.lineInF = null;
    		this.bufferfloat = null;
    		
    		this.lineOutD = null; 
    		this.lineInD = null;
    		this.bufferdouble = null;
    		
    		this.Kill = true;

    		synchronized(this.lock) 
        	{ 
        		this.lock.notify(); 
        	}
    	}
    	
    	public void setConditions(int min, int max)
    	{
    		this.min = min;
    		this.max = max;

			int length=Math.max(SizeX, SizeY);
			
    		switch(DilateSegment135.this.Type)
    		{
    			case FastMorphology.TYPE_INT:
    		        this.lineOutF = null; 
    		        this.lineInF = null;
    		        this.bufferfloat = null;
    		        
    		        this.lineOutD = null; 
    		        this.lineInD = null;
    		        this.bufferdouble = null;

    		        if(buffer!=null && buffer.length==length) return;
    		        
    		        buffer=null;
    		        buffer = new int[length];
    		        lineIn = new int[length];
    		        lineOut = new int[length];
    			break;
    			
    		// Short samples are widened into the int buffers and processed by the int Process.
    		case FastMorphology.TYPE_SHORT:
		        this.lineOutF = null; 
		        this.lineInF = null;
		        this.bufferfloat = null;
		        
		        this.lineOutD = null; 
		        this.lineInD = null;
		        this.bufferdouble = null;

		        if(buffer!=null && buffer.length==length) return;
		        
		        buffer=null;
		        buffer = new int[length];
		        lineIn = new int[length];
		        lineOut = new int[length];
		    break;
    			
	
    			
    		case FastMorphology.TYPE_FLOAT:
	            this.lineOut = null;
	            this.lineIn = null; 
	            this.buffer = null;
		        lineOutD = null; 
	            lineInD = null;
	            this.bufferdouble = null;

		        if(bufferfloat!=null && bufferfloat.length==length) return;
		        
		        bufferfloat=null;
		        bufferfloat = new float[length];
		        lineInF = new float[length];
		        lineOutF = new float[length];
		    break;
		    
		   case FastMorphology.TYPE_DOUBLE:
		        this.lineOut = null; 
		        this.lineIn = null;
		        this.buffer = null;
		        
		        this.lineOutF = null; 
		        this.lineInF = null;
		        this.bufferfloat = null;

			   if(bufferdouble!=null && bufferdouble.length==length) return;
		        
		        bufferdouble=null;
		        bufferdouble = new double[length];
		        lineInD = new double[length];
		        lineOutD = new double[length];
		    break;
		    
    		default : throw new IllegalArgumentException("Type not supported (yet).");
    		}
    		
    	}

    	/**
    	 * Same park-and-wake loop as the histogram worker, except that the kill flag is checked
    	 * after the shared fields are copied.
    	 */
    	public void run()
    	{
    		while(true)
    		{
    			synchronized(this.lock)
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

        		final int Type=DilateSegment135.this.Type;
        		final int sizex=DilateSegment135.this.SizeX;
        		final int sizey=DilateSegment135.this.SizeY;
        		final int channel=DilateSegment135.this.Channel;
        		

        		// A killed worker returns here without calling addFreeThread again.
        		if(this.Kill) return;
        		
        		switch(Type)
        		{
        			case FastMorphology.TYPE_INT:
        				for(int c=0;c<channel;c++) 
        				{
        					int[] ibin = (int[]) DilateSegment135.this.sigsin[c];
        					int[] ibout = (int[]) DilateSegment135.this.sigsout[c];

        					// Same diagonal traversal and n numbering as the byte histogram
        					// worker, applied to each int plane.
        					int n=0;
        					int y=sizey-1;
        					int pos=y*sizex;
        					while(y >= 0)
        					{
        						if(this.min<=n && n<this.max)
        						{
        							int length=0;
        							for(int X = 0, Y = y, p2=pos; X < sizex && Y < sizey; X++, Y++) 
        							{
        								this.lineIn[length++] = ibin[p2];
        								p2 += sizex + 1;
        							}

        							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

        							for(int i = 0, p2 = pos; i < length; i++)
        							{
        								ibout[p2] = this.lineOut[i];
        								p2 += sizex + 1;
        							}
        						}

        						y--;
        						n++;
        						pos -= sizex;
        					}


        					for(int x = 1; x < sizex; x++)
        					{
        						if(this.min<=n && n<this.max)
        						{
        							int length=0;
        							for(int X = x, Y = 0, p2 = x; X < sizex && Y < sizey; X++, Y++)
        							{
        								this.lineIn[length++] = ibin[p2];
        								p2 += sizex + 1;
        							}
        							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

        							for(int i = 0, p2 = x; i < length; i++)
        							{
        								ibout[p2] = this.lineOut[i];
        								p2 += sizex + 1;
        							}
        						}

        						n++;
        					}
        					ibout = null;
        					ibin = null;
        				}
        			break;
        			
        			
	        		case FastMorphology.TYPE_SHORT:
	    				for(int c=0;c<channel;c++) 
	    				{
	    					short[] sbin = (short[]) DilateSegment135.this.sigsin[c];
	    					short[] sbout = (short[]) DilateSegment135.this.sigsout[c];

	    					int n=0;
	    					int y=sizey-1;
	    					int pos=y*sizex;
	    					while(y >= 0)
	    					{
	    						if(this.min<=n && n<this.max)
	    						{
	    							int length=0;
	    							for(int X = 0, Y = y, p2=pos; X < sizex && Y < sizey; X++, Y++) 
	    							{
	    								// Masking with 0xFFFF turns the short bits into 0..65535,
	    								// so a stored -1 compares as 65535. The short cast on
	    								// write-back restores the original bits.
	    								this.lineIn[length++] = sbin[p2] & 0xFFFF;
	    								p2 += sizex + 1;
	    							}

	    							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

	    							for(int i = 0, p2 = pos; i < length; i++)
	    							{
	    								sbout[p2] = (short)this.lineOut[i];
	    								p2 += sizex + 1;
	    							}
	    						}

	    						y--;
	    						n++;
	    						pos -= sizex;
	    					}


	    					for(int x = 1; x < sizex; x++)
	    					{
	    						if(this.min<=n && n<this.max)
	    						{
	    							int length=0;
	    							for(int X = x, Y = 0, p2 = x; X < sizex && Y < sizey; X++, Y++)
	    							{
	    								this.lineIn[length++] = sbin[p2] & 0xFFFF;
	    								p2 += sizex + 1;
	    							}
	    							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

	    							for(int i = 0, p2 = x; i < length; i++)
	    							{
	    								sbout[p2] = (short)this.lineOut[i];
	    								p2 += sizex + 1;
	    							}
	    						}

	    						n++;
	    					}
	    					sbout = null;
	    					sbin = null;
	    				}
	    			break;
	    			
	    			
	    			
        		case FastMorphology.TYPE_FLOAT:
    				for(int c=0;c<channel;c++) 
    				{
    					float[] fbin = (float[]) DilateSegment135.this.sigsin[c];
    					float[] fbout = (float[]) DilateSegment135.this.sigsout[c];

    					int n=0;
    					int y=sizey-1;
    					int pos=y*sizex;
    					while(y >= 0)
    					{
    						if(this.min<=n && n<this.max)
    						{
    							int length=0;
    							for(int X = 0, Y = y, p2=pos; X < sizex && Y < sizey; X++, Y++) 
    							{
    								this.lineInF[length++] = fbin[p2];
    								p2 += sizex + 1;
    							}

    							Process(this.lineInF, DilateSegment135.this.sewidth, this.lineOutF, length);

    							for(int i = 0, p2 = pos; i < length; i++)
    							{
    								fbout[p2] = this.lineOutF[i];
    								p2 += sizex + 1;
    							}
    						}

    						y--;
    						n++;
    						pos -= sizex;
    					}


    					for(int x = 1; x < sizex; x++)
    					{
    						if(this.min<=n && n<this.max)
    						{
    							int length=0;
    							for(int X = x, Y = 0, p2 = x; X < sizex && Y < sizey; X++, Y++)
    							{
    								this.lineInF[length++] = fbin[p2];
    								p2 += sizex + 1;
    							}
    							Process(this.lineInF, DilateSegment135.this.sewidth, this.lineOutF, length);

    							for(int i = 0, p2 = x; i < length; i++)
    							{
    								fbout[p2] = this.lineOutF[i];
    								p2 += sizex + 1;
    							}
    						}

    						n++;
    					}
    					fbout = null;
    					fbin = null;
    				}
    			break;
    			
    			
	    			
        		case FastMorphology.TYPE_DOUBLE:
    				for(int c=0;c<channel;c++) 
    				{
    					double[] dbin = (double[]) DilateSegment135.this.sigsin[c];
    					double[] dbout = (double[]) DilateSegment135.this.sigsout[c];

    					int n=0;
    					int y=sizey-1;
    					int pos=y*sizex;
    					while(y >= 0)
    					{
    						if(this.min<=n && n<this.max)
    						{
    							int length=0;
    							for(int X = 0, Y = y, p2=pos; X < sizex && Y < sizey; X++, Y++) 
    							{
    								this.lineInD[length++] = dbin[p2];
    								p2 += sizex + 1;
    							}

    							Process(this.lineInD, DilateSegment135.this.sewidth, this.lineOutD, length);

    							for(int i = 0, p2 = pos; i < length; i++)
    							{
    								dbout[p2] = this.lineOutD[i];
    								p2 += sizex + 1;
    							}
    						}

    						y--;
    						n++;
    						pos -= sizex;
    					}


    					for(int x = 1; x < sizex; x++)
    					{
    						if(this.min<=n && n<this.max)
    						{
    							int length=0;
    							for(int X = x, Y = 0, p2 = x; X < sizex && Y < sizey; X++, Y++)
    							{
    								this.lineInD[length++] = dbin[p2];
    								p2 += sizex + 1;
    							}
    							Process(this.lineInD, DilateSegment135.this.sewidth, this.lineOutD, length);

    							for(int i = 0, p2 = x; i < length; i++)
    							{
    								dbout[p2] = this.lineOutD[i];
    								p2 += sizex + 1;
    							}
    						}

    						n++;
    					}
    					dbout = null;
    					dbin = null;
    				}
    			break;
    			
    			
    			
        			default: throw new IllegalArgumentException("Type not supported (yet).");
        			}
    		}
    	}

    	/**
    	 * Two passes. The first scans forward and stores into buffer in reverse order. G carries
    	 * an earlier larger sample forward for at most sewidth steps (nbprop counts them), then
    	 * restarts from the current sample, and each stored value is the maximum of G and the
    	 * sample sewidth back. The second pass reads buffer from its start, which is the line's
    	 * end, applies the same scheme, and writes out in reverse, so out is back in original
    	 * order.
    	 */
    	private void Process(int[] in, int sewidth, int[] out, int length)
    	{
    		// The MIN_VALUE sentinels are not above any sample, so the first comparisons always
    		// take the sample.
    		int x, T=Integer.MIN_VALUE, G=Integer.MIN_VALUE, nbprop=0, rowval, rowval_pre, T_pre, G_pre, sizexsewidth1, l1=length-1;



        	// Positions x greater than this value are the last sewidth of the line. For example,
        	// length 5 and sewidth 1 give 3, so only x 4 qualifies.
        	sizexsewidth1 = l1- sewidth;

    		for(x = 0; x < length; x++)
    		{

    			T_pre = T;
    			G_pre = G;

    			rowval = in[x];

    			// In that tail, T keeps the largest sample seen since G last restarted; elsewhere
    			// T is held at the sentinel.
    			if (x > sizexsewidth1)
    			{
    				T = (T_pre < rowval) ?  rowval :  T_pre;
    			}
    			else
    			{
    				T = Integer.MIN_VALUE;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
    				// At a restart inside the tail after a full run of sewidth propagations, G
    				// takes T instead of the current sample.
    				G = x > sizexsewidth1 && nbprop >= sewidth ? T : rowval;
    				T = Integer.MIN_VALUE;
    				nbprop = 0;
    			}

    			// The first sewidth positions have no sample sewidth back to combine with G.
    			if(x - sewidth < 0)
    			{
    				// Stores in reverse, so the second pass can read forward over the line from
    				// its far end. With sewidth 1 and in [3,7,2,5,1], this pass leaves buffer
    				// [5,5,7,7,3].
    				this.buffer[l1 - x] = G;
    			}
    			else
    			{
    				this.buffer[l1 - x] = Math.max(G, in[x - sewidth]);
    			}

    		}




    		// All state is reset so the second pass starts as if the line were fresh.
    		T = Integer.MIN_VALUE;
    		G = Integer.MIN_VALUE;
    		nbprop = 0;
    		rowval = Integer.MIN_VALUE;
    		rowval_pre = Integer.MIN_VALUE;

    		for(x = 0; x < length; x++)
    		{
    			T_pre = T;
    			G_pre = G;

    			rowval_pre = rowval;
    			rowval = this.buffer[x];

    			// In the second pass, T starts as the first value and is raised only when a value
    			// rises above both the previous value and T.
    			if(x == 0)
    			{
    				T = rowval;
    			}
    			else if(rowval > rowval_pre && T < rowval)
    			{
    				T = rowval;
    			}
    			else
    			{
    				T = T_pre;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
                    G = nbprop >= sewidth ? T : rowval;
                    T = Integer.MIN_VALUE;
                    nbprop = 0;
    			}

    			// Writing at l1-x undoes the reversal. For the example, buffer [5,5,7,7,3] gives
    			// out [7,7,7,5,5].
    			if(x < sewidth)
    			{
    				out[l1 - x] = G;
    			}
    			else
    			{
    				out[l1 - x] = Math.max(G, this.buffer[x - sewidth]);
    			}

    		}
    		
    	}
    	
    	/**
    	 * Same two-pass scheme as the int version. The sentinel here is -Double.MAX_VALUE, the
    	 * lowest finite double, not negative infinity.
    	 */
    	private void Process(double[] in, int sewidth, double[] out, int length)
    	{
    		int x, nbprop=0, sizexsewidth1, l1=length-1;
    		double T=-Double.MAX_VALUE, G=-Double.MAX_VALUE, rowval, rowval_pre, T_pre, G_pre;



        	sizexsewidth1 = l1- sewidth;

    		for(x = 0; x < length; x++)
    		{

    			T_pre = T;
    			G_pre = G;

    			rowval = in[x];

    			if (x > sizexsewidth1)
    			{
    				T = (T_pre < rowval) ?  rowval :  T_pre;
    			}
    			else
    			{
    				T = -Double.MAX_VALUE;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
    				G = x > sizexsewidth1 && nbprop >= sewidth ? T : rowval;
    				T = -Double.MAX_VALUE;
    				nbprop = 0;
    			}

    			if(x - sewidth < 0)
    			{
    				this.bufferdouble[l1 - x] = G;
    			}
    			else
    			{
    				this.bufferdouble[l1 - x] = Math.max(G, in[x - sewidth]);
    			}

    		}




    		T = -Double.MAX_VALUE;
    		G = -Double.MAX_VALUE;
    		nbprop = 0;
    		rowval = -Double.MAX_VALUE;
    		rowval_pre = -Double.MAX_VALUE;

    		for(x = 0; x < length; x++)
    		{
    			T_pre = T;
    			G_pre = G;

    			rowval_pre = rowval;
    			rowval = this.bufferdouble[x];

    			if(x == 0)
    			{
    				T = rowval;
    			}
    			else if(rowval > rowval_pre && T < rowval)
    			{
    				T = rowval;
    			}
    			else
    			{
    				T = T_pre;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
                    G = nbprop >= sewidth ? T : rowval;
                    T = -Double.MAX_VALUE;
                    nbprop = 0;
    			}

    			if(x < sewidth)
    			{
    				out[l1 - x] = G;
    			}
    			else
    			{
    				out[l1 - x] = Math.max(G, this.bufferdouble[x - sewidth]);
    			}

    		}

    	}
    	
    	/**
    	 * Same two-pass scheme as the int version, with -Float.MAX_VALUE, the lowest finite float,
    	 * as the sentinel.
    	 */
    	private void Process(float[] in, int sewidth, float[] out, int length)
    	{
    		int x, nbprop=0, sizexsewidth1, l1=length-1;
    		float T=-Float.MAX_VALUE, G=-Float.MAX_VALUE, rowval, rowval_pre, T_pre, G_pre;



        	sizexsewidth1 = l1- sewidth;

    		for(x = 0; x < length; x++)
    		{

    			T_pre = T;
    			G_pre = G;

    			rowval = in[x];

    			if (x > sizexsewidth1)
    			{
    				T = (T_pre < rowval) ?  rowval :  T_pre;
    			}
    			else
    			{
    				T = -Float.MAX_VALUE;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
    				G = x > sizexsewidth1 && nbprop >= sewidth ? T : rowval;
    				T = -Float.MAX_VALUE;
    				nbprop = 0;
    			}

    			if(x - sewidth < 0)
    			{
    				this.bufferfloat[l1 - x] = G;
    			}
    			else
    			{
    				this.bufferfloat[l1 - x] = Math.max(G, in[x - sewidth]);
    			}

    		}

    		T = -Float.MAX_VALUE;
    		G = -Float.MAX_VALUE;
    		nbprop = 0;
    		rowval = -Float.MAX_VALUE;
    		rowval_pre = -Float.MAX_VALUE;

    		for(x = 0; x < length; x++)
    		{
    			T_pre = T;
    			G_pre = G;

    			rowval_pre = rowval;
    			rowval = this.bufferfloat[x];

    			if(x == 0)
    			{
    				T = rowval;
    			}
    			else if(rowval > rowval_pre && T < rowval)
    			{
    				T = rowval;
    			}
    			else
    			{
    				T = T_pre;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
                    G = nbprop >= sewidth ? T : rowval;
                    T = -Float.MAX_VALUE;
                    nbprop = 0;
    			}

    			if(x < sewidth)
    			{
    				out[l1 - x] = G;
    			}
    			else
    			{
    				out[l1 - x] = Math.max(G, this.bufferfloat[x - sewidth]);
    			}

    		}

    	}
    }
    
    /**
     * Planar worker for the row-shifting path. It computes output rows [min, max) of every plane
     * by combining each row with the input rows up to sewidth above and below it, shifted by the
     * same number of columns.
     */
    private class DilateavThread extends Thread
    {
        private int min, max;
    	
    	public  final Object lock = new Object();
		private boolean Kill;
    	
    	public DilateavThread()
    	{
    		this.Kill = false;
    	}
    	
    	public synchronized void Kill()
    	{    	
    		this.Kill = true;

    		synchronized(this.lock) 
        	{ 
        		this.lock.notify(); 
        	}
    	}
    	
    	/**
    	 * Only the row range is needed; this path works directly on the image arrays and keeps no
    	 * buffers.
    	 */
    	public void setConditions(int min, int max)
    	{
    		this.min = min;
    		this.max = max;
    	}

    	public void run()
    	{
    		while(true)
    		{
    			synchronized(this.lock)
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

        			if(this.Kill) return;
    			}

        		final int Type=DilateSegment135.this.Type;
        		final int sizex=DilateSegment135.this.SizeX;
        		final int sizey=DilateSegment135.this.SizeY;
        		final int channel=DilateSegment135.this.Channel;

        		switch(Type)
        		{
	        		case FastMorphology.TYPE_BYTE: 
	        			for(int c=0;c<channel;c++) 
	        			{
	        				byte[] bytebufferin=(byte[]) DilateSegment135.this.sigsin[c], bytebufferout=(byte[]) DilateSegment135.this.sigsout[c];

	        				// pos is the index of the start of row y in the plane.
	        				for(int y = this.min, pos = y*sizex; y < this.max; y++, pos += sizex)
	        				{
	        					// The output row is seeded with the input row. The sample itself
	        					// stays in the result even when no neighbouring row lies within
	        					// the image.
	        					System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizex);

	        					// Rows above the current one: s runs from -1 down to -sewidth, p
	        					// is the start of row y+s, and the loop stops at the top edge.
	        					// Input row y+s from column 0 is paired with output row y from
	        					// column -s over sizex+s elements, so (x, y) is paired with (x+s,
	        					// y+s). For example, sizex 5 and s -2 compare input columns 0..2
	        					// with output columns 2..4.
	        					for(int s = -1, p=pos-sizex; -DilateSegment135.this.sewidth<=s && 0<=p; s--, p-=sizex)
	        					{
	        						// The output range is passed both as the second operand and as
	        						// the destination, so each call works on what earlier calls
	        						// stored. Byte and short use the Unsigned variant, in line
	        						// with the 0xFF and 0xFFFF masks of the line-based paths.
	        						ArrayMM.MaximumUnsigned(bytebufferin, p, bytebufferout, pos - s, bytebufferout, pos - s, sizex + s);
	        					}


	        					// Rows below the current one: input row y+s from column s is
	        					// paired with output row y from column 0 over sizex-s elements, so
	        					// (x, y) again meets (x+s, y+s). The loop stops at the bottom edge
	        					// through y+s < sizey.
	        					for(int s=1, p=pos+sizex;s<=DilateSegment135.this.sewidth && y+s<sizey;s++, p+=sizex)
	        					{
	        						ArrayMM.MaximumUnsigned(bytebufferin, p+s, bytebufferout, pos, bytebufferout, pos, sizex - s);
	        					}  
	        				}
	        				bytebufferout = null;
	        				bytebufferin = null;
	        			}
	        		break;
	        		
	        		
	        		
	        		
	        		case FastMorphology.TYPE_INT:  
	        			for(int c=0;c<channel;c++) 
	        			{
	        				int[] intbufferin=(int[]) DilateSegment135.this.sigsin[c], intbufferout=(int[]) DilateSegment135.this.sigsout[c];

	        				for(int y = this.min, pos = y*sizex; y < this.max; y++, pos += sizex)
	        				{
	        					System.arraycopy(intbufferin, pos, intbufferout, pos, sizex);

	        					for(int s = -1, p=pos-sizex; -DilateSegment135.this.sewidth<=s && 0<=p; s--, p-=sizex)
	        					{
	        						ArrayMM.Maximum(intbufferin, p, intbufferout, pos - s, intbufferout, pos - s, sizex + s);
	        					}


	        					for(int s=1, p=pos+sizex;s<=DilateSegment135.this.sewidth && y+s<sizey;s++, p+=sizex)
	        					{
	        						ArrayMM.Maximum(intbufferin, p+s, intbufferout, pos, intbufferout, pos, sizex - s);
	        					}  
	        				}
	        				intbufferout = null;
	        				intbufferin = null;
	        			}
	        		break;
	        		
	        		
	        		
	        		
	        		case FastMorphology.TYPE_SHORT:  
	        			for(int c=0;c<channel;c++) 
	        			{
	        				short[] shortbufferin=(short[]) DilateSegment135.this.sigsin[c], shortbufferout=(short[]) DilateSegment135.this.sigsout[c];

	        				for(int y = this.min, pos = y*sizex; y < this.max; y++, pos += sizex)
	        				{
	        					System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizex);

	        					for(int s = -1, p=pos-sizex; -DilateSegment135.this.sewidth<=s && 0<=p; s--, p-=sizex)
	        					{
	        						ArrayMM.MaximumUnsigned(shortbufferin, p, shortbufferout, pos - s, shortbufferout, pos - s, sizex + s);
	        					}


	        					for(int s=1, p=pos+sizex;s<=DilateSegment135.this.sewidth && y+s<sizey;s++, p+=sizex)
	        					{
	        						ArrayMM.MaximumUnsigned(shortbufferin, p+s, shortbufferout, pos, shortbufferout, pos, sizex - s);
	        					}  
	        				}
	        				shortbufferout = null;
	        				shortbufferin = null;
	        			}
	        		break;
	        		
	        		
	        		
	        		
	        		case FastMorphology.TYPE_FLOAT: 
	        			for(int c=0;c<channel;c++) 
	        			{
	        				float[] floatbufferin=(float[]) DilateSegment135.this.sigsin[c], floatbufferout=(float[]) DilateSegment135.this.sigsout[c];

	        				for(int y = this.min, pos = y*sizex; y < this.max; y++, pos += sizex)
	        				{
	        					System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizex);

	        					for(int s = -1, p=pos-sizex; -DilateSegment135.this.sewidth<=s && 0<=p; s--, p-=sizex)
	        					{
	        						ArrayMM.Maximum(floatbufferin, p, floatbufferout, pos - s, floatbufferout, pos - s, sizex + s);
	        					}


	        					for(int s=1, p=pos+sizex;s<=DilateSegment135.this.sewidth && y+s<sizey;s++, p+=sizex)
	        					{
	        						ArrayMM.Maximum(floatbufferin, p+s, floatbufferout, pos, floatbufferout, pos, sizex - s);
	        					}  
	        				}
	        				floatbufferout = null;
	        				floatbufferin = null;
	        			}
	        		break;
	        		
	        		
	        		
	        		
	        		case FastMorphology.TYPE_DOUBLE: 
	        			for(int c=0;c<channel;c++) 
	        			{
	        				double[] doublebufferin=(double[]) DilateSegment135.this.sigsin[c], doublebufferout=(double[]) DilateSegment135.this.sigsout[c];

	        				for(int y = this.min, pos = y*sizex; y < this.max; y++, pos += sizex)
	        				{
	        					System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizex);

	        					for(int s = -1, p=pos-sizex; -DilateSegment135.this.sewidth<=s && 0<=p; s--, p-=sizex)
	        					{
	        						ArrayMM.Maximum(doublebufferin, p, doublebufferout, pos - s, doublebufferout, pos - s, sizex + s);
	        					}


	        					for(int s=1, p=pos+sizex;s<=DilateSegment135.this.sewidth && y+s<sizey;s++, p+=sizex)
	        					{
	        						ArrayMM.Maximum(doublebufferin, p+s, doublebufferout, pos, doublebufferout, pos, sizex - s);
	        					}  
	        				}
	        				doublebufferout = null;
	        				doublebufferin = null;
	        			}
	        		break;
	        		
	        		
	        		
	        			default: throw new IllegalArgumentException("Type not supported (yet).");
        		}
    		}
    	}
    }
    
    /**
     * Interleaved byte worker for the histogram path. It handles every channel of each diagonal in
     * its range, stepping over whole pixels inside the single shared array.
     */
    private class DilateInterhistThread extends Thread
    {
        private int min, max;
    	private int[] Hist = new int[256];
    	private byte[] lineIn = null, lineOut = null;
    	public  final Object lock = new Object();
		private boolean Kill;

    	public DilateInterhistThread()
    	{
    		this.Kill = false;
    	}
    	
    	public synchronized void Kill()
    	{    	
    		this.lineOut = null; 
    		this.lineIn = null;
    		this.Hist = null;
    		this.Kill = true;

    		synchronized(this.lock) 
        	{ 
        		this.lock.notify(); 
        	}
    	}
    	
    	/**
    	 * Same buffer rule as the planar histogram worker. A diagonal of one channel still holds
    	 * at most min(SizeX, SizeY) samples.
    	 */
    	public void setConditions(int min, int max)
    	{
    		this.min = min;
    		this.max = max;
    		
    		int length=Math.max(SizeX, SizeY);

	        if(this.lineIn == null || this.lineIn.length!=length)
	        {
	        	this.lineOut = null;
	        	this.lineIn = null;
	        	this.lineIn = new byte[length];
	        	this.lineOut = new byte[length];
	        }
    	}

    	public void run()
    	{
    		while(true)
    		{
    			synchronized(this.lock)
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

        			// A killed worker exits without reporting free.
        			if(this.Kill) return;
    			}

        		final int Type=DilateSegment135.this.Type;
        		final int sizex=DilateSegment135.this.SizeX;
        		final int sizey=DilateSegment135.this.SizeY;
        		final int channel=DilateSegment135.this.Channel;
        		// sizexchannel is the stride of one row and sizex1channel the stride of one
        		// diagonal step. For example, sizex 4 and channel 3 give 12 and 15, and pixel
        		// (1,1) of channel 2 sits at 17, which is 2 + 15.
        		final int sizexchannel=sizex*channel;
        		final int sizex1channel=(sizex+1)*channel;




        		Arrays.fill(this.Hist,0);

        		switch(Type)
        		{
        			case FastMorphology.TYPE_BYTE:
        				byte[] bbin = (byte[]) DilateSegment135.this.sigin;
        				byte[] bbout = (byte[]) DilateSegment135.this.sigout;

        				for(int c=0;c<channel;c++) 
        				{
        					int n=0;
        					int y=sizey-1;
        					// Index of channel c of pixel (0, y), where the current diagonal
        					// starts.
        					int pos=y*sizex*channel+c;
        					while(y >= 0)
        					{
        						if(this.min<=n && n<this.max)
        						{
        							int length=0;
        							for(int X = 0, Y = y, p2=pos; X < sizex && Y < sizey; X++, Y++) 
        							{
        								this.lineIn[length++] = bbin[p2];
        								p2+=sizex1channel;
        							}

        							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

        							for(int i = 0, p2 = pos; i < length; i++)
        							{
        								bbout[p2] = this.lineOut[i];
        								p2+=sizex1channel;
        							}
        						}

        						y--;
        						n++;
        						pos -= sizexchannel;
        					}


        					// p1 is the index of channel c of pixel (x, 0), moving one pixel right
        					// per step.
        					for(int x = 1, p1=c + channel; x < sizex; x++, p1 += channel)
        					{
        						if(this.min<=n && n<this.max)
        						{
        							int length=0;
        							for(int X = x, Y = 0, p2 = p1; X < sizex && Y < sizey; X++, Y++) 
        							{
        								this.lineIn[length++] = bbin[p2];
        								p2+=sizex1channel;
        							}
        							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

        							for(int i = 0, p2 = p1; i < length; i++)
        							{
        								bbout[p2] = this.lineOut[i];
        								p2+=sizex1channel;
        							}
        						}

        						n++;
        					}
        				}
        				bbout = null;
        				bbin = null;
        				
        			break;
        			
        			
        			
        			default: throw new IllegalArgumentException("Type not supported (yet).");
        		}
    		}
    	}

    	/**
    	 * Same sliding-histogram window maximum as the planar byte worker, using this thread's own
    	 * Hist, which it leaves all zero after each line.
    	 */
    	private void Process(byte[] in, int sewidth, byte[] out, int length) 
    	{
    		int maxi, aux;

    	    if (length <= sewidth) 
    	    {
    	    	maxi=0;
    	        for (int i = 0; i < length; i++) 
    	        {
    	            if (maxi < (in[i] & 0xFF)) {
    	                maxi = in[i] & 0xFF;
    	            }
    	        }
    	        
    	        for (int i = 0; i < length; i++) 
    	        {
    	            out[i] = (byte) maxi;
    	        }
    	        return;
    	    }

    	    if (length <= sewidth << 1) 
    	    {
    	        maxi=0;
    	        for (int i = 0; i < sewidth; i++) 
    	        {
    	            aux = in[i] & 0xFF;
    	            this.Hist[aux] += 1;
    	            if (maxi < aux) 
    	            {
    	                maxi = aux;
    	            }
    	        }
    	        
    	        for (int i = 0; i + sewidth < length; i++) 
    	        {
    	            aux = in[i + sewidth] & 0xFF;
    	            this.Hist[aux] += 1;
    	            if (maxi < aux) {
    	                maxi = aux;
    	            }
    	            out[i] = (byte) maxi;
    	        }
    	        
    	        for (int i = length - sewidth; i < sewidth && i < length; i++) 
    	        {
    	            out[i] = (byte) maxi;
    	        }
    	        
    	        for (int i = sewidth; i < length; i++) 
    	        {
    	            out[i] = (byte) maxi;
    	            this.Hist[in[i - sewidth] & 0xFF] -= 1;

    	            while (this.Hist[maxi] == 0) 
    	            {
    	                maxi -= 1;
    	            }
    	        }
    	        
    	        for (int i = length - sewidth; i < length; i++) 
    	        {
    	            this.Hist[in[i] & 0xFF] -= 1;
    	        }
    	        
    	        return;
    	    }

    	    maxi = 0;
    	    for (int i = 0; i < sewidth; i++) 
    	    {
    	        aux = in[i] & 0xFF;
    	        this.Hist[aux] += 1;
    	        if (maxi < aux) 
    	        {
    	            maxi = aux;
    	        }
    	    }
    	    
    	    for (int i = 0; i < sewidth; i++) 
    	    {
    	        aux = in[i + sewidth] & 0xFF;
    	        this.Hist[aux] += 1;
    	        if (maxi < aux) 
    	        {
    	            maxi = aux;
    	        }
    	        out[i] = (byte) maxi;
    	    }
    	    
    	    for (int i = sewidth; i < length - sewidth; i++) 
    	    {
    	        aux = in[i + sewidth] & 0xFF;
    	        this.Hist[aux] += 1;
    	        if (maxi < aux) 
    	        {
    	            maxi = aux;
    	        }
    	        out[i] = (byte) maxi;
    	        
    	        
    	        this.Hist[in[i - sewidth] & 0xFF] -= 1;

    	        while (this.Hist[maxi] == 0) 
    	        {
    	            maxi -= 1;
    	        }
    	    }
    	    
    	    for (int i = length - sewidth; i < length; i++) 
    	    {
    	        out[i] = (byte) maxi;
    	        this.Hist[in[i - sewidth] & 0xFF] -= 1;

    	        while (this.Hist[maxi] == 0) 
    	        {
    	            maxi -= 1;
    	        }
    	    }
    	    
    	    for (int i = length - sewidth; i < length; i++) 
    	    {
    	        this.Hist[in[i] & 0xFF] -= 1;
    	    }
    	}

    }
    
    /**
     * Interleaved worker for the FM path. setConditions rejects any channel count other than 1, so
     * the index arithmetic below matches the planar layout.
     */
    private class DilateInterfmThread extends Thread
    {
    	private int min, max;
    	
        private int[] buffer = null, lineIn = null, lineOut = null;
    	private float[] bufferfloat = null, lineInF = null, lineOutF = null;
    	private double[] bufferdouble = null, lineInD = null, lineOutD = null;
    	
    	public  final Object lock = new Object();
		private boolean Kill;
    	
    	public DilateInterfmThread()
    	{
    		this.Kill = false;
    	}
    	
    	public synchronized void Kill()
    	{    	
    		this.lineOut = null; 
    		this.lineIn = null;
    		this.buffer = null;
    		
    		this.lineOutF = null; 
    		this.lineInF = null;
    		this.bufferfloat = null;
    		
    		this.lineOutD = null; 
    		this.lineInD = null;
    		this.bufferdouble = null;
    		
    		this.Kill = true;

    		synchronized(this.lock) 
        	{ 
        		this.lock.notify(); 
        	}
    	}
    	
    	public void setConditions(int min, int max)
    	{
    		// FilterInterlaced selects this pool only when channel is 1, so the check does not
    		// fire on that route.
    		if(DilateSegment135.this.Channel!=1) throw new IllegalArgumentException("Only single channel supported (so far).");
    		
    		this.min = min;
    		this.max = max;
    		
			int length=Math.max(SizeX, SizeY);
			
    		switch(DilateSegment135.this.Type)
    		{
    			// Short and int share the int buffers; short samples are widened with & 0xFFFF
    			// before processing.
    			case FastMorphology.TYPE_SHORT:
    			case FastMorphology.TYPE_INT:
		        this.lineOutF = null; 
		        this.lineInF = null;
		        this.bufferfloat = null;
		        
		        this.lineOutD = null; 
		        this.lineInD = null;
		        this.bufferdouble = null;

		        if(this.buffer!=null && this.buffer.length==length) return;
		        
		        this.buffer=null;
		        this.buffer = new int[length];
		        this.lineIn = new int[length];
		        this.lineOut = new int[length];
		    break;
		    
    			case FastMorphology.TYPE_FLOAT:
	            this.lineOut = null;
	            this.lineIn = null; 
	            this.buffer = null;
		        this.lineOutD = null; 
	            this.lineInD = null;
	            this.bufferdouble = null;

		        if(this.bufferfloat!=null && this.bufferfloat.length==length) return;
		        
		        this.bufferfloat=null;
		        this.bufferfloat = new float[length];
		        this.lineInF = new float[length];
		        this.lineOutF = new float[length];
		    break;
		    
		    case FastMorphology.TYPE_DOUBLE:
		        this.lineOut = null; 
		        this.lineIn = null;
		        this.buffer = null;
		        
		        this.lineOutF = null; 
		        this.lineInF = null;
		        this.bufferfloat = null;

		        if(this.bufferdouble!=null && this.bufferdouble.length==length) return;
		        
		        this.bufferdouble=null;
		        this.bufferdouble = new double[length];
		        this.lineInD = new double[length];
		        this.lineOutD = new double[length];
		    break;
		    
    		default : throw new IllegalArgumentException("Type not supported (yet).");
    		}
    		
    	}

    	public void run()
    	{
    		while(true)
    		{
    			synchronized(this.lock)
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

        		final int Type=DilateSegment135.this.Type;
        		final int sizex=DilateSegment135.this.SizeX;
        		final int sizey=DilateSegment135.this.SizeY;
        		

        		// A killed worker returns here without calling addFreeThread.
        		if(this.Kill) return;
        		
        		switch(Type)
        		{
	        		case FastMorphology.TYPE_INT:
	        		{
	        			// With a single channel, the interleaved array has the planar layout, so
	        			// the traversal matches the planar FM worker's.
	        			int[] ibin = (int[]) DilateSegment135.this.sigin;
	        			int[] ibout = (int[]) DilateSegment135.this.sigout;

	        			int n=0;
					int y=sizey-1;
					int pos=y*sizex;
					while(y >= 0)
					{
						if(this.min<=n && n<this.max)
						{
							int length=0;
							for(int X = 0, Y = y, p2=pos; X < sizex && Y < sizey; X++, Y++) 
							{
								this.lineIn[length++] = ibin[p2];
								p2 += sizex + 1;
							}

							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

							for(int i = 0, p2 = pos; i < length; i++)
							{
								ibout[p2] = this.lineOut[i];
								p2 += sizex + 1;
							}
						}

						y--;
						n++;
						pos -= sizex;
					}


					for(int x = 1; x < sizex; x++)
					{
						if(this.min<=n && n<this.max)
						{
							int length=0;
							for(int X = x, Y = 0, p2 = x; X < sizex && Y < sizey; X++, Y++)
							{
								this.lineIn[length++] = ibin[p2];
								p2 += sizex + 1;
							}
							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

							for(int i = 0, p2 = x; i < length; i++)
							{
								ibout[p2] = this.lineOut[i];
								p2 += sizex + 1;
							}
						}
						n++;
					}
					ibout = null;
					ibin = null;
	        		}
	        		break;
	        
	        		
	        		case FastMorphology.TYPE_SHORT:
	        		{
	        			short[] sbin = (short[]) DilateSegment135.this.sigin;
	        			short[] sbout = (short[]) DilateSegment135.this.sigout;

	        			int n=0;
					int y=sizey-1;
					int pos=y*sizex;
					while(y >= 0)
					{
						if(this.min<=n && n<this.max)
						{
							int length=0;
							for(int X = 0, Y = y, p2=pos; X < sizex && Y < sizey; X++, Y++) 
							{
								this.lineIn[length++] = sbin[p2] & 0xFFFF;
								p2 += sizex + 1;
							}

							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

							for(int i = 0, p2 = pos; i < length; i++)
							{
								sbout[p2] = (short)this.lineOut[i];
								p2 += sizex + 1;
							}
						}

						y--;
						n++;
						pos -= sizex;
					}


					for(int x = 1; x < sizex; x++)
					{
						if(this.min<=n && n<this.max)
						{
							int length=0;
							for(int X = x, Y = 0, p2 = x; X < sizex && Y < sizey; X++, Y++)
							{
								this.lineIn[length++] = sbin[p2] & 0xFFFF;
								p2 += sizex + 1;
							}
							Process(this.lineIn, DilateSegment135.this.sewidth, this.lineOut, length);

							for(int i = 0, p2 = x; i < length; i++)
							{
								sbout[p2] = (short)this.lineOut[i];
								p2 += sizex + 1;
							}
						}

						n++;
					}
					sbout = null;
					sbin = null;
	        		}
	        		break;
	    		
	    		
	    		
	    		
	        		case FastMorphology.TYPE_FLOAT:
	        		{
	        			float[] fbin = (float[]) DilateSegment135.this.sigin;
	        			float[] fbout = (float[]) DilateSegment135.this.sigout;

	        			int n=0;
					int y=sizey-1;
					int pos=y*sizex;
					while(y >= 0)
					{
						if(this.min<=n && n<this.max)
						{
							int length=0;
							for(int X = 0, Y = y, p2=pos; X < sizex && Y < sizey; X++, Y++) 
							{
								this.lineInF[length++] = fbin[p2];
								p2 += sizex + 1;
							}

							Process(this.lineInF, DilateSegment135.this.sewidth, this.lineOutF, length);

							for(int i = 0, p2 = pos; i < length; i++)
							{
								fbout[p2] = this.lineOutF[i];
								p2 += sizex + 1;
							}
						}

						y--;
						n++;
						pos -= sizex;
					}


					for(int x = 1; x < sizex; x++)
					{
						if(this.min<=n && n<this.max)
						{
							int length=0;
							for(int X = x, Y = 0, p2 = x; X < sizex && Y < sizey; X++, Y++)
							{
								this.lineInF[length++] = fbin[p2];
								p2 += sizex + 1;
							}
							Process(this.lineInF, DilateSegment135.this.sewidth, this.lineOutF, length);

							for(int i = 0, p2 = x; i < length; i++)
							{
								fbout[p2] = this.lineOutF[i];
								p2 += sizex + 1;
							}
						}

						n++;
					}
					fbout = null;
					fbin = null;
	        		}
	        		break;
	    		
	    		
	    		
	    		
	        		case FastMorphology.TYPE_DOUBLE:
	        		{
	        			double[] dbin = (double[]) DilateSegment135.this.sigin;
	        			double[] dbout = (double[]) DilateSegment135.this.sigout;

	        			int n=0;
					int y=sizey-1;
					int pos=y*sizex;
					while(y >= 0)
					{
						if(this.min<=n && n<this.max)
						{
							int length=0;
							for(int X = 0, Y = y, p2=pos; X < sizex && Y < sizey; X++, Y++) 
							{
								this.lineInD[length++] = dbin[p2];
								p2 += sizex + 1;
							}

							Process(this.lineInD, DilateSegment135.this.sewidth, this.lineOutD, length);

							for(int i = 0, p2 = pos; i < length; i++)
							{
								dbout[p2] = this.lineOutD[i];
								p2 += sizex + 1;
							}
						}

						y--;
						n++;
						pos -= sizex;
					}


					for(int x = 1; x < sizex; x++)
					{
						if(this.min<=n && n<this.max)
						{
							int length=0;
							for(int X = x, Y = 0, p2 = x; X < sizex && Y < sizey; X++, Y++)
							{
								this.lineInD[length++] = dbin[p2];
								p2 += sizex + 1;
							}
							Process(this.lineInD, DilateSegment135.this.sewidth, this.lineOutD, length);

							for(int i = 0, p2 = x; i < length; i++)
							{
								dbout[p2] = this.lineOutD[i];
								p2 += sizex + 1;
							}
						}

						n++;
					}
					dbout = null;
					dbin = null;
	        		}
	        		break;
	    		
	        		default: throw new IllegalArgumentException("Type not supported (yet).");
        		}
    		}
    	}

    	/**
    	 * Same two-pass propagation as the planar FM worker's int Process. With sewidth 1, the
    	 * line [3,7,2,5,1] becomes [7,7,7,5,5].
    	 */
    	private void Process(int[] in, int sewidth, int[] out, int length)
    	{
    		int x, T=Integer.MIN_VALUE, G=Integer.MIN_VALUE, nbprop=0, rowval, rowval_pre, T_pre, G_pre, sizexsewidth1, l1=length-1;

        	sizexsewidth1 = l1 - sewidth;

    		for(x = 0; x < length; x++)
    		{
    			T_pre = T;
    			G_pre = G;

    			rowval = in[x];

    			if (x > sizexsewidth1)
    			{
    				T = (T_pre < rowval) ?  rowval :  T_pre;
    			}
    			else
    			{
    				T = Integer.MIN_VALUE;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
    				G = x > sizexsewidth1 && nbprop >= sewidth ? T : rowval;
    				T = Integer.MIN_VALUE;
    				nbprop = 0;
    			}

    			if(x - sewidth < 0)
    			{
    				this.buffer[l1 - x] = G;
    			}
    			else
    			{
    				this.buffer[l1 - x] = Math.max(G, in[x - sewidth]);
    			}

    		}


    		T = Integer.MIN_VALUE;
    		G = Integer.MIN_VALUE;
    		nbprop = 0;
    		rowval = Integer.MIN_VALUE;
    		rowval_pre = Integer.MIN_VALUE;

    		for(x = 0; x < length; x++)
    		{
    			T_pre = T;
    			G_pre = G;

    			rowval_pre = rowval;
    			rowval = this.buffer[x];

    			if(x == 0)
    			{
    				T = rowval;
    			}
    			else if(rowval > rowval_pre && T < rowval)
    			{
    				T = rowval;
    			}
    			else
    			{
    				T = T_pre;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
                    G = nbprop >= sewidth ? T : rowval;
                    T = Integer.MIN_VALUE;
                    nbprop = 0;
    			}

    			if(x < sewidth)
    			{
    				out[l1 - x] = G;
    			}
    			else
    			{
    				out[l1 - x] = Math.max(G, this.buffer[x - sewidth]);
    			}

    		}
    	}
    	
    	/**
    	 * Double variant of the same two passes, using the lowest finite double as its sentinel.
    	 */
    	private void Process(double[] in, int sewidth, double[] out, int length)
    	{
    		int x, nbprop=0, sizexsewidth1, l1=length-1;
    		double T=-Double.MAX_VALUE, G=-Double.MAX_VALUE, rowval, rowval_pre, T_pre, G_pre;

        	sizexsewidth1 = l1- sewidth;

    		for(x = 0; x < length; x++)
    		{
    			T_pre = T;
    			G_pre = G;

    			rowval = in[x];

    			if (x > sizexsewidth1)
    			{
    				T = (T_pre < rowval) ?  rowval :  T_pre;
    			}
    			else
    			{
    				T = -Double.MAX_VALUE;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
    				G = x > sizexsewidth1 && nbprop >= sewidth ? T : rowval;
    				T = -Double.MAX_VALUE;
    				nbprop = 0;
    			}

    			if(x - sewidth < 0)
    			{
    				this.bufferdouble[l1 - x] = G;
    			}
    			else
    			{
    				this.bufferdouble[l1 - x] = Math.max(G, in[x - sewidth]);
    			}
    		}


    		T = -Double.MAX_VALUE;
    		G = -Double.MAX_VALUE;
    		nbprop = 0;
    		rowval = -Double.MAX_VALUE;
    		rowval_pre = -Double.MAX_VALUE;

    		for(x = 0; x < length; x++)
    		{
    			T_pre = T;
    			G_pre = G;

    			rowval_pre = rowval;
    			rowval = this.bufferdouble[x];

    			if(x == 0)
    			{
    				T = rowval;
    			}
    			else if(rowval > rowval_pre && T < rowval)
    			{
    				T = rowval;
    			}
    			else
    			{
    				T = T_pre;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
                    G = nbprop >= sewidth ? T : rowval;
                    T = -Double.MAX_VALUE;
                    nbprop = 0;
    			}

    			if(x < sewidth)
    			{
    				out[l1 - x] = G;
    			}
    			else
    			{
    				out[l1 - x] = Math.max(G, this.bufferdouble[x - sewidth]);
    			}

    		}

    	}
    	
    	/**
    	 * Float variant of the same two passes, using the lowest finite float as its sentinel.
    	 */
    	private void Process(float[] in, int sewidth, float[] out, int length)
    	{
    		int x, nbprop=0, sizexsewidth1, l1=length-1;
    		float T=-Float.MAX_VALUE, G=-Float.MAX_VALUE, rowval, rowval_pre, T_pre, G_pre;

        	sizexsewidth1 = l1 - sewidth;

    		for(x = 0; x < length; x++)
    		{
    			T_pre = T;
    			G_pre = G;

    			rowval = in[x];

    			if (x > sizexsewidth1)
    			{
    				T = (T_pre < rowval) ?  rowval :  T_pre;
    			}
    			else
    			{
    				T = -Float.MAX_VALUE;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
    				G = x > sizexsewidth1 && nbprop >= sewidth ? T : rowval;
    				T = -Float.MAX_VALUE;
    				nbprop = 0;
    			}

    			if(x - sewidth < 0)
    			{
    				this.bufferfloat[l1 - x] = G;
    			}
    			else
    			{
    				this.bufferfloat[l1 - x] = Math.max(G, in[x - sewidth]);
    			}
    		}


    		T = -Float.MAX_VALUE;
    		G = -Float.MAX_VALUE;
    		nbprop = 0;
    		rowval = -Float.MAX_VALUE;
    		rowval_pre = -Float.MAX_VALUE;

    		for(x = 0; x < length; x++)
    		{
    			T_pre = T;
    			G_pre = G;

    			rowval_pre = rowval;
    			rowval = this.bufferfloat[x];

    			if(x == 0)
    			{
    				T = rowval;
    			}
    			else if(rowval > rowval_pre && T < rowval)
    			{
    				T = rowval;
    			}
    			else
    			{
    				T = T_pre;
    			}

    			if(G_pre > rowval && nbprop < sewidth)
    			{
    				G = G_pre;
    				nbprop++;
    			}
    			else
    			{
                    G = nbprop >= sewidth ? T : rowval;
                    T = -Float.MAX_VALUE;
                    nbprop = 0;
    			}

    			if(x < sewidth)
    			{
    				out[l1 - x] = G;
    			}
    			else
    			{
    				out[l1 - x] = Math.max(G, this.bufferfloat[x - sewidth]);
    			}

    		}

    	}
    }
    
    /**
     * Interleaved worker for the row-shifting path. It writes output rows [miny, maxy) of the
     * single array, treating every channel of a row in one pass.
     */
    private class DilateInteravThread extends Thread
    {
    	private int miny, maxy;

    	public  final Object lock = new Object();
		private boolean Kill;

    	public DilateInteravThread()
    	{
    		this.Kill = false;
    	}

    	public synchronized void Kill()
    	{    	
    		this.Kill = true;

    		synchronized(this.lock) 
        	{ 
        		this.lock.notify(); 
        	}
    	}

    	/**
    	 * Only the row range is stored; no buffers are needed.
    	 */
    	public void setConditions(int miny, int maxy)
    	{
    		this.miny=miny;
    		this.maxy=maxy;
    	}

    	public void run()	
    	{
    		while(true)
    		{
    			synchronized(this.lock)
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

        			// A killed worker exits here without reporting free again.
        			if(this.Kill) return;
    			}

        		final int Type=DilateSegment135.this.Type;
        		final int sizex=DilateSegment135.this.SizeX;
        		final int sizey=DilateSegment135.this.SizeY;
        		final int channel=DilateSegment135.this.Channel;
        		// Length of one interleaved row, in elements.
        		final int sizexchannel=sizex * channel;

        		switch(Type)
        		{
	        		case FastMorphology.TYPE_BYTE: 
	        			byte[] bytebufferin=(byte[]) DilateSegment135.this.sigin, bytebufferout=(byte[]) DilateSegment135.this.sigout;

	        			for(int y = this.miny, pos = y*sizexchannel; y < this.maxy; y++, pos += sizexchannel)
	        			{
	        				// Seeds the output row with the input row, covering every channel at
	        				// once.
	        				System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizexchannel);

	        				for(int s = -1, p=pos-sizexchannel; -DilateSegment135.this.sewidth<=s && 0<=p; s--, p-=sizexchannel)
	        				{
	        					// Column shifts are scaled by channel, so each sample meets the
	        					// same channel of the pixel s columns away. For example, with
	        					// channel 3 and s -1, the output starts at pos+3 and spans
	        					// sizexchannel-3 elements.
	        					ArrayMM.MaximumUnsigned(bytebufferin, p, bytebufferout, pos - s * channel, bytebufferout, pos - s * channel, sizexchannel + s * channel);
	        				}


	        				for(int s=1, p=pos+sizexchannel;s<=DilateSegment135.this.sewidth && y+s<sizey;s++, p+=sizexchannel)
	        				{
	        					// Rows below: the input starts s pixels right of the start of row
	        					// y+s, and the loop stops at the bottom edge.
	        					ArrayMM.MaximumUnsigned(bytebufferin, p + s * channel, bytebufferout, pos, bytebufferout, pos, sizexchannel - s * channel);
	        				}  
	        			}
	        			bytebufferout = null;
	        			bytebufferin = null;
	        		break;





	        		case FastMorphology.TYPE_INT:  
	        			int[] intbufferin=(int[]) DilateSegment135.this.sigin, intbufferout=(int[]) DilateSegment135.this.sigout;

	        			for(int y = this.miny, pos = y*sizexchannel; y < this.maxy; y++, pos += sizexchannel)
	        			{
	        				System.arraycopy(intbufferin, pos, intbufferout, pos, sizexchannel);

	        				for(int s = -1, p=pos-sizexchannel; -DilateSegment135.this.sewidth<=s && 0<=p; s--, p-=sizexchannel)
	        				{
	        					// Int rows use the signed Maximum variant, unlike the byte and
	        					// short cases.
	        					ArrayMM.Maximum(intbufferin, p, intbufferout, pos - s * channel, intbufferout, pos - s * channel, sizexchannel + s * channel);
	        				}


	        				for(int s=1, p=pos+sizexchannel;s<=DilateSegment135.this.sewidth && y+s<sizey;s++, p+=sizexchannel)
	        				{
	        					ArrayMM.Maximum(intbufferin, p + s * channel, intbufferout, pos, intbufferout, pos, sizexchannel - s * channel);
	        				}  
	        			}
	        			intbufferout = null;
	        			intbufferin = null;
	        		break;



	        		case FastMorphology.TYPE_SHORT:  
	        			short[] shortbufferin=(short[]) DilateSegment135.this.sigin, shortbufferout=(short[]) DilateSegment135.this.sigout;

	        			for(int y = this.miny, pos = y*sizexchannel; y < this.maxy; y++, pos += sizexchannel)
	        			{
	        				System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizexchannel);

	        				for(int s = -1, p=pos-sizexchannel; -DilateSegment135.this.sewidth<=s && 0<=p; s--, p-=sizexchannel)
	        				{
	        					ArrayMM.MaximumUnsigned(shortbufferin, p, shortbufferout, pos - s * channel, shortbufferout, pos - s * channel, sizexchannel + s * channel);
	        				}


	        				for(int s=1, p=pos+sizexchannel;s<=DilateSegment135.this.sewidth && y+s<sizey;s++, p+=sizexchannel)
	        				{
	        					ArrayMM.MaximumUnsigned(shortbufferin, p + s * channel, shortbufferout, pos, shortbufferout, pos, sizexchannel - s * channel);
	        				}  
	        			}
	        			shortbufferout = null;
	        			shortbufferin = null;
	        		break;




	        		case FastMorphology.TYPE_FLOAT: 
	        			float[] floatbufferin=(float[]) DilateSegment135.this.sigin, floatbufferout=(float[]) DilateSegment135.this.sigout;

	        			for(int y = this.miny, pos = y*sizexchannel; y < this.maxy; y++, pos += sizexchannel)
	        			{
	        				System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizexchannel);

	        				for(int s = -1, p=pos-sizexchannel; -DilateSegment135.this.sewidth<=s && 0<=p; s--, p-=sizexchannel)
	        				{
	        					ArrayMM.Maximum(floatbufferin, p, floatbufferout, pos - s * channel, floatbufferout, pos - s * channel, sizexchannel + s * channel);
	        				}


	        				for(int s=1, p=pos+sizexchannel;s<=DilateSegment135.this.sewidth && y+s<sizey;s++, p+=sizexchannel)
	        				{
	        					ArrayMM.Maximum(floatbufferin, p + s * channel, floatbufferout, pos, floatbufferout, pos, sizexchannel - s * channel);
	        				}  
	        			}
	        			floatbufferout = null;
	        			floatbufferin = null;
	        		break;




	        		case FastMorphology.TYPE_DOUBLE: 
	        			double[] doublebufferin=(double[]) DilateSegment135.this.sigin, doublebufferout=(double[]) DilateSegment135.this.sigout;

	        			for(int y = this.miny, pos = y*sizexchannel; y < this.maxy; y++, pos += sizexchannel)
	        			{
	        				System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizexchannel);

	        				for(int s = -1, p=pos-sizexchannel; -DilateSegment135.this.sewidth<=s && 0<=p; s--, p-=sizexchannel)
	        				{
	        					ArrayMM.Maximum(doublebufferin, p, doublebufferout, pos - s * channel, doublebufferout, pos - s * channel, sizexchannel + s * channel);
	        				}


	        				for(int s=1, p=pos+sizexchannel;s<=DilateSegment135.this.sewidth && y+s<sizey;s++, p+=sizexchannel)
	        				{
	        					ArrayMM.Maximum(doublebufferin, p + s * channel, doublebufferout, pos, doublebufferout, pos, sizexchannel - s * channel);
	        				}  
	        			}
	        			doublebufferout = null;
	        			doublebufferin = null;
	        		break;


	        		// Any element type other than these five makes the worker thread throw here.
	        		default: throw new IllegalArgumentException("Type not supported (yet).");
        		}
    		}
    	}
    }
    
}
