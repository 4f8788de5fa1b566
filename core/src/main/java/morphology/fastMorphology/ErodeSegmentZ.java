/*
 * Erodes multi-channel 3-D volumes along the z axis: each output voxel gets the minimum of the
 * input voxels at the same x,y within sewidth planes below and above, with the window clipped at
 * the first and last plane. Filter picks one of three worker-thread pools from the sample type and
 * window size, gives each thread a band of y rows, wakes them, and blocks until every thread has
 * reported back. Workers read the input and output arrays, sizes and sewidth from the enclosing
 * object's fields, and signal that they are idle through addFreeThread. At most one pool is alive
 * after any Start call, because building a pool first tears all three down with Kill.
 */
package morphology.fastMorphology;

import arrays.ArrayMM;

import java.util.Arrays;

/**
 * Instances are reused across Filter calls; a pool of the right kind and size is kept between
 * calls and rebuilt only when the algorithm or the thread count changes.
 */
public class ErodeSegmentZ implements FastMorphology 
{
	/**
	 * Pool for the byte histogram algorithm; null unless it is the pool most recently built.
	 */
	private ErodeZhistThread[] threadshist=null;
	/**
	 * Pool for the two-pass propagation algorithm used for short, int, float and double with
	 * sewidth above 3.
	 */
	private ErodeZfmThread[] threadsfm=null;
	/**
	 * Pool for the row-at-a-time minimum algorithm used for small windows.
	 */
	private ErodeZavThread[] threadsav=null;
	/**
	 * Number of workers currently parked in lock.wait(); Filter waits until it equals nbCPU, both
	 * before dispatching a job and to detect that the job is done.
	 */
	private int nbFreeThreads=0;
	/**
	 * Half-width of the window along z, read directly by every worker while it runs.
	 */
	private int sewidth=0;
	/**
	 * Selects which pool Filter dispatches to; set by the Start method chosen from the type and
	 * sewidth.
	 */
	private Algorithm algo=Algorithm.Histogram;
	
	/**
	 * One input array per channel, cast by the workers to the primitive array type named by Type.
	 */
	private Object[] sigsin;
	/**
	 * One output array per channel, indexed like sigsin; workers write into these in place.
	 */
	private Object[] sigsout;
	/**
	 * Number of channels processed, taken from sources.length.
	 */
	private int Channel;
	/**
	 * Row length; a voxel at (x,y,z) sits at index x + y*SizeX + z*Layer.
	 */
	private int SizeX;
	private int SizeZ;
	/**
	 * Stride between two consecutive z planes, sizex*sizey.
	 */
	private int Layer;
	private int Type;
	
	/**
	 * Drops the shared arrays and stops every thread of every pool; each thread's Kill sets its
	 * flag and wakes it so its run loop returns. nbFreeThreads is not reset here; the Start
	 * methods reset it before new threads begin counting.
	 */
	public synchronized void Kill()
	{
		sigsout=null;
		sigsin=null;
		
		if (threadshist!= null)
		{
			for(int i=0;i<threadshist.length;++i)
			{
				threadshist[i].Kill();
				threadshist[i]=null;
			}
			threadshist=null;
		}
		
		if (threadsfm!= null)
		{
			for(int i=0;i<threadsfm.length;++i)
			{
				threadsfm[i].Kill();
				threadsfm[i]=null;
			}
			threadsfm=null;
		}
		
		if (threadsav!= null)
		{
			for(int i=0;i<threadsav.length;++i)
			{
				threadsav[i].Kill();
				threadsav[i]=null;
			}
			threadsav=null;
		}
	}
	
	public void FilterInterlaced(Object source, int sizex, int sizey,
			int sizez, int channel, int type, int sewidth, Object result,
			int nbCPU) 
	{
		throw new UnsupportedOperationException("Method not implemented.");	
	}

	/**
	 * Blocks the caller until the whole volume is eroded. results needs at least sources.length
	 * entries, each of the same primitive type and size sizex*sizey*sizez as its source; nbCPU
	 * sets both the pool size and the number of row bands.
	 */
	public void Filter(Object[] sources, int sizex, int sizey, int sizez,
			int type, int sewidth, Object[] results, int nbCPU) 
	{
		// A window of 0 or less would make the histogram and propagation loops meaningless, so it
		// is rejected before any thread is touched.
		if(sewidth<1)
			 throw new IllegalArgumentException("The structuring element order must be positive.");
		this.sewidth=sewidth;
		
		// The algorithm is chosen before the shared fields are set; the Start methods only create
		// or reuse threads, and new threads read the fields only after being woken further down.
		switch (type)
		{
	        case TYPE_BYTE:
	        	// The histogram path reads buffer[2*sewidth-1] in its first output loop, so it
	        	// needs sizez >= 2*sewidth; with sewidth=5 and sizez=9 the row-minimum path is
	        	// used instead.
	        	if ((sewidth<=3) || (sizez<2*sewidth))
	    			StartAV(nbCPU);
	    		else
	    			StartHist(nbCPU);
	        	break;
	            
	        case TYPE_SHORT:
	        	if (sewidth<=3)
	    			StartAV(nbCPU);
	    		else
	    			StartFM(nbCPU);
	        	break;
	            
	        // int, float and double share the short rule: small windows take the row-minimum path,
	        // larger ones the propagation path.
	        case TYPE_INT:
	        case TYPE_FLOAT:
	        case TYPE_DOUBLE:
	        	if (sewidth<=3)
	    			StartAV(nbCPU);
	    		else
	    			StartFM(nbCPU);
	        	break;
	            
	        default:
	            throw new IllegalArgumentException ("Object type unknown.");  
		}

		
		// Workers snapshot these when woken, so they must be in place before any notify below.
		sigsin = sources;
		sigsout = results;
		SizeX=sizex;
		SizeZ=sizez;
		// Plane stride used by every worker to step along z.
		Layer=sizex*sizey;
		Channel=sources.length;
		Type=type;
		
		
		// Wait until every worker of the pool is parked: new threads report through addFreeThread
		// right after starting, reused ones did so at the end of the previous job. An interrupt is
		// printed and the count is checked again.
		synchronized (this) 
		{
			while(nbFreeThreads!=nbCPU)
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
		
		// Start counting afresh so the final wait sees only workers that have finished this job.
		nbFreeThreads=0;
		int i;
		// Rows are split evenly and the last band takes the remainder; sizey=10 with nbCPU=3 gives
		// step=3 and bands [0,3), [3,6), [6,10).
		int step=sizey/nbCPU;
		int nbCPUm1=nbCPU-1;
		
		
		switch (algo)
		{
	        case Histogram:
	            
	            for(i=0;i<nbCPUm1;++i)
	    		{
	    			// setConditions runs on the calling thread, so the band and per-thread buffers
	    			// are ready before the worker wakes and reads them.
	    			threadshist[i].setConditions(i*step,(i+1)*step);
	    			// The worker holds its lock from addFreeThread until wait() releases it, so
	    			// this block can only enter once the worker is waiting, and the notify reaches
	    			// it.
	    			synchronized (threadshist[i].lock) 
	    			{
	    				threadshist[i].lock.notify();
	    			}
	    		}
	    		
	    		// The last band runs to sizey, absorbing the rows left over by the integer
	    		// division.
	    		threadshist[nbCPUm1].setConditions(nbCPUm1*step, sizey);
	    		synchronized (threadshist[nbCPUm1].lock) 
	    		{
	    			threadshist[nbCPUm1].lock.notify();
	    		}
	            break;
	            
	        // Same dispatch as the histogram case, over the propagation pool.
	        case FastMorphM:
	            
	        	for(i=0;i<nbCPUm1;++i)
	    		{
	    			threadsfm[i].setConditions(i*step,(i+1)*step);
	    			synchronized (threadsfm[i].lock) 
	    			{
	    				threadsfm[i].lock.notify();
	    			}
	    		}
	    		
	    		threadsfm[nbCPUm1].setConditions(nbCPUm1*step, sizey);
	    		synchronized (threadsfm[nbCPUm1].lock) 
	    		{
	    			threadsfm[nbCPUm1].lock.notify();
	    		}	        	
	            break;
	            
	        // Same dispatch again, over the row-minimum pool.
	        case AutoVectorization:
	        	
	        	for(i=0;i<nbCPUm1;++i)
	    		{
	    			threadsav[i].setConditions(i*step,(i+1)*step);
	    			synchronized (threadsav[i].lock) 
	    			{
	    				threadsav[i].lock.notify();
	    			}
	    		}
	    		
	    		threadsav[nbCPUm1].setConditions(nbCPUm1*step, sizey);
	    		synchronized (threadsav[nbCPUm1].lock) 
	    		{
	    			threadsav[nbCPUm1].lock.notify();
	    		}	
	            break;
	            
	        default:
	            throw new IllegalArgumentException("Unknown algorithm.");
		}
		
		// Each worker calls addFreeThread again once its band is done, so when the count reaches
		// nbCPU all output arrays are complete and the workers are parked for the next job.
		synchronized (this) 
		{
			while(nbFreeThreads!=nbCPU)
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
	 * Sets algo even when the pool is reused, so Filter dispatches to the right pool; a pool of a
	 * different size, or any other pool, is destroyed first.
	 */
	private void StartHist(int nbCPU)
	{
		algo=Algorithm.Histogram;
		if ( (threadshist != null)&&(threadshist.length==nbCPU))
			return;
	
		Kill();
		// Reset before the new threads start, since each of them increments the count as soon as
		// it runs.
		nbFreeThreads=0;
		threadshist=new ErodeZhistThread[nbCPU];
		for(int i=0;i<nbCPU;++i)
		{
			threadshist[i]=new ErodeZhistThread();
			// Each started thread immediately calls addFreeThread and parks on its lock, which the
			// first wait in Filter relies on.
			threadshist[i].start();
		}
	}
	
	/**
	 * Same reuse-or-rebuild logic as StartHist, for the propagation pool.
	 */
	private void StartFM(int nbCPU)
	{
		algo=Algorithm.FastMorphM;
		if ( (threadsfm != null)&&(threadsfm.length==nbCPU))
			return;
	
		Kill();
		nbFreeThreads=0;
		threadsfm=new ErodeZfmThread[nbCPU];
		for(int i=0;i<nbCPU;++i)
		{
			threadsfm[i]=new ErodeZfmThread();
			threadsfm[i].start();
		}
				
	}
	
	/**
	 * Same reuse-or-rebuild logic, for the row-minimum pool.
	 */
	private void StartAV(int nbCPU)
	{
		algo=Algorithm.AutoVectorization;
		if ( (threadsav != null)&&(threadsav.length==nbCPU))
			return;
	
		Kill();
		nbFreeThreads=0;
		threadsav=new ErodeZavThread[nbCPU];
		for(int i=0;i<nbCPU;++i)
		{
			threadsav[i]=new ErodeZavThread();
			threadsav[i].start();
		}
	
	}
	
	/**
	 * Synchronized on the outer object, the same monitor Filter waits on; the notify lets Filter
	 * re-check the count after each worker parks.
	 */
	protected synchronized void addFreeThread()
	{	
		++nbFreeThreads;
		this.notify();
	}
	
	
/////////////////////////////////////////////////////////////////////////////////	
	
	private class ErodeZhistThread extends Thread
	{
		/**
		 * Band of rows [miny, maxy) this worker processes, set by setConditions before each job.
		 */
		private int miny;
		private int maxy;
		/**
		 * 256-bin count of the byte values currently inside the sliding window; it is all zeros
		 * between pixels, which the loops in run rely on.
		 */
		private int[] Hist=null;
		/**
		 * One column along z of the current pixel, widened to unsigned ints so values index Hist
		 * directly.
		 */
		private int[] buffer=null;
		
		/**
		 * Monitor the worker parks on between jobs and that Filter and Kill notify.
		 */
		public final Object lock = new Object();
		/**
		 * Checked each time the worker wakes; once true, run returns and the thread ends.
		 */
		private boolean Kill=false;
	
		public ErodeZhistThread()
		{
			
		}
		
		/**
		 * Clears the buffers, sets the flag and wakes the thread so its run loop can see the flag
		 * and return.
		 */
		public synchronized void Kill()
		{
			buffer=null; Hist=null;
			Kill=true;
			synchronized (lock) 
			{
				lock.notify();
			}			
		}
    	
		/**
		 * Only byte data is accepted; buffer is reallocated only when SizeZ changes, and Hist is
		 * zeroed so each job starts from empty counts.
		 */
		public void setConditions(int miny, int maxy)
		{
			this.miny=miny; this.maxy=maxy;
		
			switch (Type)
			{
				case TYPE_BYTE:
	        		if (Hist==null)
	        			Hist=new int[256];
	        		if ((buffer==null) || (buffer.length!=SizeZ))
	        		{
	        			buffer=null;
	        			buffer=new int[SizeZ];
	        		}
	        		Arrays.fill(Hist,0);
	        		break;
	        		
				default:
					throw new IllegalArgumentException ("Type not supported (yet).");
			}
			
		}
	    
	    /**
	     * Loops forever: report idle, park, then either exit on Kill or erode every column of the
	     * band in every channel.
	     */
	    public void run()
	    {
	    	byte[] bytebufferin;
	    	byte[] bytebufferout;
	    	
	    	int type,sizex,sizez,layer,channel;
	    	
	    	while(true)
		    {
		    	// addFreeThread and wait run under the same lock, so Filter cannot notify between
		    	// them.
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
		    						
				if(Kill)
					return;
				else
				{
					// Snapshot of the shared job parameters taken after waking, when Filter has
					// already set them.
					type=Type; sizex=SizeX; sizez=SizeZ; layer=Layer; channel=Channel;
					
					switch (type)
			        {
			            case TYPE_BYTE:
			            	
			            	// Each channel is eroded independently with the same band of rows.
			            	for (int c=0;c<channel;++c)
			            	{		   
			                	bytebufferin = (byte[]) sigsin[c];
			                	bytebufferout = (byte[]) sigsout[c];
			                	
			                	for (int y=miny;y<maxy;++y)
			                	{
			                		for(int x=0;x<sizex;++x)	                		
			                		{
			                			// Index of the voxel at (x,y) in plane 0; it is advanced
			                			// by layer as each output plane is written.
			                			int pos=x+y*sizex;
			                			// Start at the highest byte value so any sample lowers it.
			                			int mini=0xff;

			                			// Init Hist and buffer				                			
			                			for(int z=0,i=pos;z<sizez;++z,i+=layer)
			                				buffer[z]=bytebufferin[i]&0xff;
			                			
			                			// Preload the window with samples 0..sewidth-1; together
			                			// with buffer[sewidth], added next, they form the window
			                			// of z=0.
			                			for(int z=0;z<sewidth;++z)
			                			{
			                				//Histogram setting			                				
				                    		int aux=buffer[z];				                    		
				                    		
			                				++Hist[aux];
			                				if (aux<mini)
			                					mini=aux;
			                			}
			                				
			            				// For the first sewidth outputs the window only grows at
			            				// its top and covers [0, z+sewidth]; nothing leaves yet.
			            				// With sewidth=1 and column 5,3,7,2, z=0 adds 3 and writes
			            				// min(5,3)=3.
			            				for(int z=0;z<sewidth;++z,pos+=layer)
			            				{	
			                				//Histogram setting			                				
				                    		int aux=buffer[z+sewidth];
											
				                    		++Hist[aux];
				                    		if (aux<mini)
				                    			mini=aux;
				                    		bytebufferout[pos]=(byte) mini;
			            				}	
			            				
			            				// Sliding part: add the sample entering at z+sewidth,
			            				// write the minimum, then remove buffer[z-sewidth], which
			            				// is outside the next window. mini rises only when its
			            				// count reaches zero, and the upward scan stops because
			            				// the window is never empty. Continuing the example, z=1
			            				// writes 3 and drops 5, z=2 adds 2 and writes 2.
			            				for(int z=sewidth,maxz=(sizez-sewidth);z<maxz;++z,pos+=layer)
			            				{
			    							//Histogram setting			                				
				                    		int aux2=buffer[z+sewidth];
											
				                    		++Hist[aux2];
				                    		if (aux2<mini)
				                    			mini=aux2;
				                    		bytebufferout[pos]=(byte) mini;
				                    		--Hist[buffer[z-sewidth]];
				                    		while(Hist[mini]==0)
				                    			++mini;
			            				}

			            				// Tail: no sample enters, the window shrinks from the
			            				// bottom until it covers [sizez-sewidth, sizez-1]; in the
			            				// example z=3 writes 2, giving 3,3,2,2.
			            				int maxz=sizez-sewidth;
			            				for(int z=maxz;z<sizez;++z,pos+=layer)
			            				{
			            					//Histogram setting
			            					bytebufferout[pos]=(byte) mini;
			            					--Hist[buffer[z-sewidth]];
				                    		while(Hist[mini]==0)
				                    			++mini;
			            				}
			            				
			            				// Remove what is still in the window so Hist is back to
			            				// all zeros for the next pixel without a full refill.
			            				for(int z=maxz;z<sizez;++z)
			            					--Hist[buffer[z]];		                		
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
	}
/////////////////////////////////////////////////////////////////////////////////////	
	
	
	private class ErodeZfmThread extends Thread
	{
		/**
		 * Band of rows [miny, maxy) this worker processes.
		 */
		private int miny;
		private int maxy;
		/**
		 * Holds one reversed column between the two passes for short and int data; bufferfloat and
		 * bufferdouble play the same role for float and double.
		 */
		private int[] buffer=null;
		private float[] bufferfloat=null;
		private double[] bufferdouble=null;
		
		
		public final Object lock = new Object();
		private boolean Kill=false;
	
		public ErodeZfmThread()
		{
						
		}
		
		/**
		 * Sets the flag, drops the buffers and wakes the thread so run returns.
		 */
		public synchronized void Kill()
		{
			Kill=true;
			buffer=null; bufferfloat=null; bufferdouble=null;
			synchronized (lock) 
			{
				lock.notify();
			}			
		}
    	
		/**
		 * Allocates only the buffer matching Type, and only when SizeZ changes; byte data is
		 * rejected here.
		 */
		public void setConditions(int miny, int maxy)
		{
			this.miny=miny; this.maxy=maxy;
		
			switch (Type)
			{
				case TYPE_SHORT:
					if ((buffer==null) || (buffer.length!=SizeZ))
	        		{
	        			buffer=null;
	        			buffer=new int[SizeZ];
	        		}
					break;
					
				case TYPE_INT:
					if ((buffer==null) || (buffer.length!=SizeZ))
	        		{
	        			buffer=null;
	        			buffer=new int[SizeZ];
	        		}
					break;
					
				case TYPE_FLOAT:
					if ((bufferfloat==null) || (bufferfloat.length!=SizeZ))
	        		{
	        			bufferfloat=null;
	        			bufferfloat=new float[SizeZ];
	        		}
					break;
					
				case TYPE_DOUBLE:
					if ((bufferdouble==null) || (bufferdouble.length!=SizeZ))
	        		{
	        			bufferdouble=null;
	        			bufferdouble=new double[SizeZ];
	        		}
					break;
					
				default:
					throw new IllegalArgumentException ("Type not supported (yet).");
			}
			
		}
	    
	    /**
	     * For each pixel, a forward pass over the input column writes a reversed intermediate
	     * column, then a second pass over that column writes the output back in the original z
	     * order.
	     */
	    public void run()
	    {		    		    	
	    	double DT,DG,DT_pre,DG_pre;
	    	float FT,FG,FT_pre,FG_pre;
	    	int T,G,T_pre,G_pre;
	    	double[] doublebufferin;	
	    	double[] doublebufferout;
	    	float[] floatbufferin;	
	    	float[] floatbufferout;
	    	int[] intbufferin;	
	    	int[] intbufferout;
	    	short[] shortbufferin;
	    	short[] shortbufferout;
	    	
	    	int type,sizex,sizez,layer,channel;
	    	// rowval is the current sample, rowval_pre the previous one in the second pass; nbprop
	    	// counts how many steps the carried minimum G has been propagated.
	    	int rowval=0,rowval_pre=0,ds1,nbprop;
	    	
	    	while(true)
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
		    						
				if(Kill)
					return;
				else
				{						
					type=Type; sizex=SizeX; sizez=SizeZ; layer=Layer; channel=Channel;	
					// z > ds1 holds exactly for the last sewidth samples of the column; with
					// sizez=4 and sewidth=1, ds1=2, so only z=3 qualifies.
					ds1=sizez-sewidth-1;
					
					switch (type)
			        {
			            case TYPE_SHORT:
			            	
			            	for (int c=0;c<channel;++c)
			            	{		   
			                	shortbufferin = (short[]) sigsin[c];
			                	shortbufferout = (short[]) sigsout[c];
			                	
			                	for (int y=miny;y<maxy;++y)
			                	{
			                		for(int x=0,pos=x+y*sizex;x<sizex;++x,++pos)	                		
			                		{
			                			// 0xffff is the largest unsigned 16-bit value and acts as
			                			// the empty starting value.
			                			T=0xffff;
			                			G=0xffff;
			                			nbprop=0;
			                			
			                			for(int z=0;z<sizez;++z)
			                			{
				                    		T_pre=T;
				                    		G_pre=G;
				                    		// Masked to 0..65535 so comparisons treat short
				                    		// samples as unsigned.
				                    		rowval=(shortbufferin[pos+z*layer])&0xffff;
				                    		
				                    		// T is a running minimum kept only over the last
				                    		// sewidth samples and reset everywhere else.
				                    		if (z>ds1)
				                    		{
				                    			if (T_pre>rowval)
				                    				T=rowval;
				                    			else
				                    				T=T_pre;
				                    		}
				                    		else
				                    			T=0xffff;
				                    		    
				                    		// A smaller earlier value is carried forward while it
				                    		// stays below the current sample, for at most sewidth
				                    		// steps.
				                    		if ( (G_pre<rowval) && (nbprop<sewidth) )
				                    		{
				                    			G=G_pre;
				                    			++nbprop;
				                    		}
				                    		else
				                    		{
				                    			// After a full propagation in the last samples, the
				                    			// tail minimum T is taken; otherwise the current
				                    			// sample restarts the carry.
				                    			if ((z>ds1) && (nbprop>=sewidth))
				                    				G=T;
				                    			else
				                    				G=rowval;
				                    			
				                    			T=0xffff;
				                    			nbprop=0;
				                    		}

				                    		// The intermediate is stored reversed at sizez-z-1,
				                    		// and from z=sewidth on it is also combined with the
				                    		// sample sewidth planes back. With sewidth=1 and
				                    		// column 5,3,7,2, the forward values are 5,3,3,2,
				                    		// stored as 2,3,3,5.
				                    		if ( (z-sewidth)<0 )
				                    			buffer[sizez-z-1]=G;
				                    		else
				                    			buffer[sizez-z-1]=Math.min(G, ((shortbufferin[pos+(z-sewidth)*layer])&0xffff));
				                    		
				                    	}
			                			
	            						// Reset the state so the second pass starts as fresh over
	            						// the reversed column.
	            						T=0xffff;
		                    			G=0xffff;
		                    			nbprop=0;
		                    			rowval=0xffff;
		                    			rowval_pre=0xffff;	
		                    			
		                    			// The same propagation run over the reversed column
		                    			// carries minima in the other z direction.
		                    			for(int z=0;z<sizez;++z)
		                    			{
			                    			T_pre=T;
				                    		G_pre=G;
				                    		rowval_pre=rowval;
				                    		rowval=buffer[z];
				                    		
				                    		// In this pass T starts from the first sample and is
				                    		// lowered only where the column decreases.
				                    		if (z == 0 )
				                    			T=rowval;
				                    		else
				                    		{
				                    			if ((rowval < rowval_pre) && (T > rowval))
				                    				T=rowval;	
				                    			else
				                    				T=T_pre;
				                    		}
				                    		
				                    		// Same carry rule as the forward pass, without the
				                    		// last-samples restriction on switching to T.
				                    		if ( (G_pre<rowval) && (nbprop<sewidth) )
				                    		{
				                    			G=G_pre;
				                    			++nbprop;
				                    		}
				                    		else
				                    		{
				                    			if (nbprop>=sewidth)
				                    				G=T;
				                    			else
				                    				G=rowval;
				                    			
				                    			T=0xffff;
				                    			nbprop=0;
				                    		}
		                    				
			                			    // Writing to sizez-z-1 undoes the reversal; combining
			                			    // with buffer[z-sewidth] adds the intermediate value
			                			    // sewidth steps back. In the example this writes
			                			    // 3,3,2,2. The cast keeps the low 16 bits, which
			                			    // matches the earlier mask.
			                			    if ( z<sewidth)
			                			    	shortbufferout[pos+(sizez-z-1)*layer]=(short) G;
			                			    else
			                			    	shortbufferout[pos+(sizez-z-1)*layer]=(short) Math.min(G, buffer[z-sewidth]);
		                    			}
			                			
			                		}
			                	}
			                	
			                	shortbufferout = null;
			                	shortbufferin = null;
			                	
			            	}
			            	
			                break;
			                
			            // Same two passes as for short, on signed ints with Integer.MAX_VALUE as
			            // the empty value and no masking.
			            case TYPE_INT:
			            	
			            	for (int c=0;c<channel;++c)
			            	{		   
			                	intbufferin = (int[]) sigsin[c];
			                	intbufferout = (int[]) sigsout[c];
			                	
			                	for (int y=miny;y<maxy;++y)
			                	{
			                		for(int x=0,pos=x+y*sizex;x<sizex;++x,++pos)	                		
			                		{
			                			T=Integer.MAX_VALUE;
			                			G=Integer.MAX_VALUE;
			                			nbprop=0;
			                			
			                			for(int z=0;z<sizez;++z)
			                			{
				                    		T_pre=T;
				                    		G_pre=G;
				                    		rowval=intbufferin[pos+z*layer];
				                    		
				                    		if (z>ds1)
				                    		{
				                    			if (T_pre>rowval)
				                    				T=rowval;
				                    			else
				                    				T=T_pre;
				                    		}
				                    		else
				                    			T=Integer.MAX_VALUE;
				                    		    
				                    		if ( (G_pre<rowval) && (nbprop<sewidth) )
				                    		{
				                    			G=G_pre;
				                    			++nbprop;
				                    		}
				                    		else
				                    		{
				                    			if ((z>ds1) && (nbprop>=sewidth))
				                    				G=T;
				                    			else
				                    				G=rowval;
				                    			
				                    			T=Integer.MAX_VALUE;
				                    			nbprop=0;
				                    		}

				                    		if ( (z-sewidth)<0 )
				                    			buffer[sizez-z-1]=G;
				                    		else
				                    			buffer[sizez-z-1]=Math.min(G,intbufferin[pos+(z-sewidth)*layer]);
				                    		
				                    	}
			                			
	            						// Reset for the backward pass over the reversed int
	            						// column.
	            						T=Integer.MAX_VALUE;
		                    			G=Integer.MAX_VALUE;
		                    			nbprop=0;
		                    			rowval=Integer.MAX_VALUE;
		                    			rowval_pre=Integer.MAX_VALUE;	
		                    			
		                    			for(int z=0;z<sizez;++z)
		                    			{
			                    			T_pre=T;
				                    		G_pre=G;
				                    		rowval_pre=rowval;
				                    		rowval=buffer[z];
				                    		
				                    		if (z == 0 )
				                    			T=rowval;
				                    		else
				                    		{
				                    			if ((rowval < rowval_pre) && (T > rowval))
				                    				T=rowval;	
				                    			else
				                    				T=T_pre;
				                    		}
				                    		
				                    		if ( (G_pre<rowval) && (nbprop<sewidth) )
				                    		{
				                    			G=G_pre;
				                    			++nbprop;
				                    		}
				                    		else
				                    		{
				                    			if (nbprop>=sewidth)
				                    				G=T;
				                    			else
				                    				G=rowval;
				                    			
				                    			T=Integer.MAX_VALUE;
				                    			nbprop=0;
				                    		}

			                			    if ( z<sewidth)
			                			    	intbufferout[pos+(sizez-z-1)*layer]=G;
			                			    else
			                			    	intbufferout[pos+(sizez-z-1)*layer]=Math.min(G, buffer[z-sewidth]);

			                    		}
			                			
			                		}
			                	}
			                	
			                	intbufferout = null;
			                	intbufferin = null;
			                	
			            	}
			            	
			                break;
			                			            
			            // Same two passes on floats, using bufferfloat and Float.MAX_VALUE as the
			            // empty value.
			            case TYPE_FLOAT:
			            	
			            	for (int c=0;c<channel;++c)
			            	{		   
			                	floatbufferin = (float[]) sigsin[c];
			                	floatbufferout = (float[]) sigsout[c];
			                	
			                	for (int y=miny;y<maxy;++y)
			                	{
			                		for(int x=0,pos=x+y*sizex;x<sizex;++x,++pos)	                		
			                		{
			                			FT=Float.MAX_VALUE;
			                			FG=Float.MAX_VALUE;
			                			nbprop=0;
			                			
			                			for(int z=0;z<sizez;++z)
			                			{
				                    		FT_pre=FT;
				                    		FG_pre=FG;
				                    		float frowval=floatbufferin[pos+z*layer];
				                    		
				                    		if (z>ds1)
				                    		{
				                    			if (FT_pre>frowval)
				                    				FT=frowval;
				                    			else
				                    				FT=FT_pre;
				                    		}
				                    		else
				                    			FT=Float.MAX_VALUE;
				                    		    
				                    		if ( (FG_pre<frowval) && (nbprop<sewidth) )
				                    		{
				                    			FG=FG_pre;
				                    			++nbprop;
				                    		}
				                    		else
				                    		{
				                    			if ((z>ds1) && (nbprop>=sewidth))
				                    				FG=FT;
				                    			else
				                    				FG=frowval;
				                    			
				                    			FT=Float.MAX_VALUE;
				                    			nbprop=0;
				                    		}

				                    		if ( (z-sewidth)<0 )
				                    			bufferfloat[sizez-z-1]=FG;
				                    		else
				                    			bufferfloat[sizez-z-1]=Math.min(FG,floatbufferin[pos+(z-sewidth)*layer]);
				                    		
				                    	}
			                			
	            						// Reset for the backward pass over the reversed float
	            						// column.
	            						FT=Float.MAX_VALUE;
			                			FG=Float.MAX_VALUE;
		                    			nbprop=0;
		                    			float frowval=Float.MAX_VALUE;
		                    			float frowval_pre=Float.MAX_VALUE;	
		                    			
		                    			for(int z=0;z<sizez;++z)
		                    			{
			                    			FT_pre=FT;
				                    		FG_pre=FG;
				                    		frowval_pre=frowval;
				                    		frowval=bufferfloat[z];
				                    		
				                    		if (z == 0 )
				                    			FT=frowval;
				                    		else
				                    		{
				                    			if ((frowval < frowval_pre) && (FT > frowval))
				                    				FT=frowval;	
				                    			else
				                    				FT=FT_pre;
				                    		}
				                    		
				                    		if ( (FG_pre<frowval) && (nbprop<sewidth) )
				                    		{
				                    			FG=FG_pre;
				                    			++nbprop;
				                    		}
				                    		else
				                    		{
				                    			if (nbprop>=sewidth)
				                    				FG=FT;
				                    			else
				                    				FG=frowval;
				                    			
				                    			FT=Float.MAX_VALUE;
				                    			nbprop=0;
				                    		}
				
			                			    if ( z<sewidth)
			                			    	floatbufferout[pos+(sizez-z-1)*layer]=FG;
			                			    else
			                			    	floatbufferout[pos+(sizez-z-1)*layer]=Math.min(FG, bufferfloat[z-sewidth]);
				                                		
			                    		}
			                			
			                		}
			                	}
			                	
			                	floatbufferout = null;
			                	floatbufferin = null;
			                	
			            	}
			            	
			                break;
				                
			            // Same two passes on doubles, using bufferdouble and Double.MAX_VALUE as
			            // the empty value.
			            case TYPE_DOUBLE:
			            	
			            	for (int c=0;c<channel;++c)
			            	{		   
			                	doublebufferin = (double[]) sigsin[c];
			                	doublebufferout = (double[]) sigsout[c];
			                	
			                	for (int y=miny;y<maxy;++y)
			                	{
			                		for(int x=0,pos=x+y*sizex;x<sizex;++x,++pos)	                		
			                		{
			                			DT=Double.MAX_VALUE;
			                			DG=Double.MAX_VALUE;
			                			nbprop=0;
			                			
			                			for(int z=0;z<sizez;++z)
			                			{
				                    		DT_pre=DT;
				                    		DG_pre=DG;
				                    		double drowval=doublebufferin[pos+z*layer];
				                    		
				                    		if (z>ds1)
				                    		{
				                    			if (DT_pre>drowval)
				                    				DT=drowval;
				                    			else
				                    				DT=DT_pre;
				                    		}
				                    		else
				                    			DT=Double.MAX_VALUE;
				                    		    
				                    		if ( (DG_pre<drowval) && (nbprop<sewidth) )
				                    		{
				                    			DG=DG_pre;
				                    			++nbprop;
				                    		}
				                    		else
				                    		{
				                    			if ((z>ds1) && (nbprop>=sewidth))
				                    				DG=DT;
				                    			else
				                    				DG=drowval;
				                    			
				                    			DT=Double.MAX_VALUE;
				                    			nbprop=0;
				                    		}

				                    		if ( (z-sewidth)<0 )
				                    			bufferdouble[sizez-z-1]=DG;
				                    		else
				                    			bufferdouble[sizez-z-1]=Math.min(DG,doublebufferin[pos+(z-sewidth)*layer]);
				                    		
				                    	}
			                			
	            						// Reset for the backward pass over the reversed double
	            						// column.
	            						DT=Double.MAX_VALUE;
		                    			DG=Double.MAX_VALUE;
		                    			nbprop=0;
		                    			double drowval=Double.MAX_VALUE;
		                    			double drowval_pre=Double.MAX_VALUE;	
		                    			
		                    			for(int z=0;z<sizez;++z)
		                    			{
			                    			DT_pre=DT;
				                    		DG_pre=DG;
				                    		drowval_pre=drowval;
				                    		drowval=bufferdouble[z];
				                    		
				                    		if (z == 0 )
				                    			DT=drowval;
				                    		else
				                    		{
				                    			if ((drowval < drowval_pre) && (DT > drowval))
				                    				DT=drowval;	
				                    			else
				                    				DT=DT_pre;
				                    		}
				                    		
				                    		if ( (DG_pre<drowval) && (nbprop<sewidth) )
				                    		{
				                    			DG=DG_pre;
				                    			++nbprop;
				                    		}
				                    		else
				                    		{
				                    			if (nbprop>=sewidth)
				                    				DG=DT;
				                    			else
				                    				DG=drowval;
				                    			
				                    			DT=Double.MAX_VALUE;
				                    			nbprop=0;
				                    		}

			                			    if ( z<sewidth)
			                			    	doublebufferout[pos+(sizez-z-1)*layer]=DG;
			                			    else
			                			    	doublebufferout[pos+(sizez-z-1)*layer]=Math.min(DG, bufferdouble[z-sewidth]);
		                    				
		                    			}
			                			
			                		}
			                	}
			                	
			                	doublebufferout = null;
			                	doublebufferin = null;
			                	
			            	}
			            	
			                break;	
			            	
			            default:
			                throw new IllegalArgumentException("Type not supported (yet)."); 
			        }				
				}
		    }	
	    }
	}
/////////////////////////////////////////////////////////////////////////////////////	
	
	
	private class ErodeZavThread extends Thread
	{
		/**
		 * Band of rows [miny, maxy) this worker processes.
		 */
		private int miny;
		private int maxy;		
		
		public final Object lock = new Object();
		private boolean Kill=false;
	
		public ErodeZavThread()
		{
						
		}
		
		/**
		 * Sets the flag and wakes the thread so run returns.
		 */
		public synchronized void Kill()
		{
			Kill=true;
			synchronized (lock) 
			{
				lock.notify();
			}			
		}
    	
		/**
		 * This worker keeps no per-job buffers, so setConditions only records the band and rejects
		 * unknown types.
		 */
		public void setConditions(int miny, int maxy)
		{
			this.miny=miny; this.maxy=maxy;
		
			switch (Type) 
	        {
	            case TYPE_BYTE:
	            	break;
	            case TYPE_SHORT:
	            	break;
	            case TYPE_INT:
	            	break;
	            case TYPE_FLOAT:
	            	break;
	            case TYPE_DOUBLE:
	            	break;
	            default:
	            	throw new IllegalArgumentException("Type not supported (yet)."); 
	        }
			
		}
	    
	    /**
	     * Works on whole x rows at a time instead of single columns: for each row and plane it
	     * copies the input row, then folds in rows from up to sewidth planes on each side.
	     */
	    public void run()
	    {
	    	byte[] bytebufferin;
	    	byte[] bytebufferout;
	    	
	    	short[] shortbufferin;
	    	short[] shortbufferout;
	    	
	    	int[] intbufferin;	
	    	int[] intbufferout;
	    	
	    	float[] floatbufferin;	
	    	float[] floatbufferout;
	    	
	    	double[] doublebufferin;	
	    	double[] doublebufferout;
	    	
	    	int type,sizex,sizez,layer,channel;	    	
	    	
	    	while(true)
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
		    						
				if(Kill)
					return;
				else
				{						
					type=Type; sizex=SizeX; sizez=SizeZ; layer=Layer; channel=Channel;	
					
					switch (type)
			        {
			            case TYPE_BYTE:
			            	
			            	for (int c=0;c<channel;++c)
			            	{		   
			                	bytebufferin = (byte[]) sigsin[c];
			                	bytebufferout = (byte[]) sigsout[c];
			                	
			                	for (int y=miny;y<maxy;++y)
			                	{			            
			                		// pos starts at row y of plane 0 and moves one plane per step,
			                		// so each step handles sizex contiguous samples.
			                		for(int z=0,pos=y*sizex;z<sizez;++z,pos+=layer)
			                		{
				                		// out[z] = min of in[z-sewidth..z+sewidth], clipped at the volume borders
				                		System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizex);
				                		
				            			// Planes below z, walking down until sewidth planes are
				            			// used or plane 0 is passed; with z=1 and sewidth=3 only
				            			// s=-1 runs.
				            			for(int s=-1,p=pos-layer;(-sewidth<=s)&&(0<=(z+s));--s,p-=layer)
				            				ArrayMM.MinimumUnsigned(bytebufferin, p, bytebufferout, pos, bytebufferout, pos, sizex);
				            		
				            			// Planes above z, stopping at sewidth planes or at the
				            			// last plane; byte and short rows go through
				            			// ArrayMM.MinimumUnsigned, the other types through
				            			// ArrayMM.Minimum.
				            			for(int s=1,p=pos+layer;s<=sewidth&&(z+s)<sizez;++s,p+=layer)
				            				ArrayMM.MinimumUnsigned(bytebufferin, p, bytebufferout, pos, bytebufferout, pos, sizex);
				                	}
			                	}
			                	
			                	bytebufferout=null;
			                	bytebufferin=null;
			            	}
			                break;
			                
			            // Same row scheme for short data.
			            case TYPE_SHORT:
			            	
			            	for (int c=0;c<channel;++c)
			            	{		   
			                	shortbufferin = (short[]) sigsin[c];
			                	shortbufferout = (short[]) sigsout[c];
			                	
			                	for (int y=miny;y<maxy;++y)
			                	{			            
			                		for(int z=0,pos=y*sizex;z<sizez;++z,pos+=layer)
			                		{
				                		// out[z] = min of in[z-sewidth..z+sewidth], clipped at the volume borders
				                		System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizex);
				                		
				            			for(int s=-1,p=pos-layer;(-sewidth<=s)&&(0<=(z+s));--s,p-=layer)
				            				ArrayMM.MinimumUnsigned(shortbufferin, p, shortbufferout, pos, shortbufferout, pos, sizex);
				            		
				            			for(int s=1,p=pos+layer;s<=sewidth&&(z+s)<sizez;++s,p+=layer)
				            				ArrayMM.MinimumUnsigned(shortbufferin, p, shortbufferout, pos, shortbufferout, pos, sizex);
				                	}
			                	}
			                	
			                	shortbufferout=null;
			                	shortbufferin=null;
			            	}
			            	
			                break;
			                
			            // Same row scheme for int data, using ArrayMM.Minimum.
			            case TYPE_INT:
			            	
			            	for (int c=0;c<channel;++c)
			            	{		   
			                	intbufferin = (int[]) sigsin[c];
			                	intbufferout = (int[]) sigsout[c];
			                	
			                	for (int y=miny;y<maxy;++y)
			                	{			            
			                		for(int z=0,pos=y*sizex;z<sizez;++z,pos+=layer)
			                		{
				                		// out[z] = min of in[z-sewidth..z+sewidth], clipped at the volume borders
				                		System.arraycopy(intbufferin, pos, intbufferout, pos, sizex);
				                		
				            			for(int s=-1,p=pos-layer;(-sewidth<=s)&&(0<=(z+s));--s,p-=layer)
				            				ArrayMM.Minimum(intbufferin, p, intbufferout, pos, intbufferout, pos, sizex);
				            		
				            			for(int s=1,p=pos+layer;s<=sewidth&&(z+s)<sizez;++s,p+=layer)
				            				ArrayMM.Minimum(intbufferin, p, intbufferout, pos, intbufferout, pos, sizex);
				                	}
			                	}
			                	
			                	intbufferout=null;
			                	intbufferin=null;
			            	}
			            	
			                break;
			                			            
			            // Same row scheme for float data.
			            case TYPE_FLOAT:
			            	
			            	for (int c=0;c<channel;++c)
			            	{		   
			                	floatbufferin = (float[]) sigsin[c];
			                	floatbufferout = (float[]) sigsout[c];
			                	
			                	for (int y=miny;y<maxy;++y)
			                	{			            
			                		for(int z=0,pos=y*sizex;z<sizez;++z,pos+=layer)
			                		{
				                		// out[z] = min of in[z-sewidth..z+sewidth], clipped at the volume borders
				            			System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizex);
				                		
				            			for(int s=-1,p=pos-layer;(-sewidth<=s)&&(0<=(z+s));--s,p-=layer)
				            				ArrayMM.Minimum(floatbufferin, p, floatbufferout, pos, floatbufferout, pos, sizex);
				            		
				            			for(int s=1,p=pos+layer;s<=sewidth&&(z+s)<sizez;++s,p+=layer)
				            				ArrayMM.Minimum(floatbufferin, p, floatbufferout, pos, floatbufferout, pos, sizex);
				                	}
			                	}
			                	
			                	floatbufferout=null;
			                	floatbufferin=null;
			            	}
			            	
			                break;
				                
			            // Same row scheme for double data.
			            case TYPE_DOUBLE:
			            	
			            	for (int c=0;c<channel;++c)
			            	{		   
			                	doublebufferin = (double[]) sigsin[c];
			                	doublebufferout = (double[]) sigsout[c];
			                	
			                	for (int y=miny;y<maxy;++y)
			                	{			            
			                		for(int z=0,pos=y*sizex;z<sizez;++z,pos+=layer)
			                		{
				                		// out[z] = min of in[z-sewidth..z+sewidth], clipped at the volume borders
				            			System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizex);
				                		
				            			for(int s=-1,p=pos-layer;(-sewidth<=s)&&(0<=(z+s));--s,p-=layer)
				            				ArrayMM.Minimum(doublebufferin, p, doublebufferout, pos, doublebufferout, pos, sizex);
				            		
				            			for(int s=1,p=pos+layer;s<=sewidth&&(z+s)<sizez;++s,p+=layer)
				            				ArrayMM.Minimum(doublebufferin, p, doublebufferout, pos, doublebufferout, pos, sizex);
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
	}
	
}
