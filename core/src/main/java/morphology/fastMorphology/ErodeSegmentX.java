/*
 * Computes a grey-level erosion along the X axis: each output sample becomes the minimum of the
 * input samples up to sewidth positions to its left and right in the same row, clipped at the row
 * ends. FilterInterlaced takes one array with interleaved channels, and Filter takes one array per
 * channel. Both pick one of three row algorithms from the sample type and sewidth, make sure a
 * matching pool of worker threads exists, store the job in shared fields, split the rows of every
 * z-slice among the workers, and block until all workers report free again. Each worker parks on
 * its own lock, counts itself in through addFreeThread, and reads the shared fields once notified.
 */
package morphology.fastMorphology;

import arrays.ArrayMM;

import java.util.Arrays;

/**
 * At most one of the six pools is non-null at any time. Each Start method either keeps its own
 * pool when the size already matches, or calls Kill, which tears down every pool, before building
 * a new one.
 */
public class ErodeSegmentX implements FastMorphology {
	
	
	@Override
	public synchronized void Kill() {
		sigout=null;
		sigin=null;
		sigsout=null;
		sigsin=null;
		if (threadshist!=null) {
			for (int i=0;i<threadshist.length;i++) {
				threadshist[i].Kill();
				threadshist[i]=null;
			}
			threadshist=null;
		}
		if (threadsfm!=null) {
			for (int i=0;i<threadsfm.length;i++) {
				threadsfm[i].Kill();
				threadsfm[i]=null;
			}
			threadsfm=null;
		}
		if (threadsav!=null) {
			for (int i=0;i<threadsav.length;i++) {
				threadsav[i].Kill();
				threadsav[i]=null;
			}
			threadsav=null;
		}
		if (threadsinterhist!=null) {
			for (int i=0;i<threadsinterhist.length;i++) {
				threadsinterhist[i].Kill();
				threadsinterhist[i]=null;
			}
			threadsinterhist=null;
		}
		if (threadsinterfm!=null) {
			for (int i=0;i<threadsinterfm.length;i++) {
				threadsinterfm[i].Kill();
				threadsinterfm[i]=null;
			}
			threadsinterfm=null;
		}
		if (threadsinterav!=null) {
			for (int i=0;i<threadsinterav.length;i++) {
				threadsinterav[i].Kill();
				threadsinterav[i]=null;
			}
			threadsinterav=null;
		}
	}
		
	
	
	@Override
	public void FilterInterlaced(Object source, int sizex, int sizey, int sizez,
			int channel, int type, int sewidth, Object result, int nbCPU) 
	{
		// sewidth is a half-width, so the window spans 2*sewidth+1 samples. For example, sewidth 2
		// covers x-2 to x+2, minus whatever falls outside the row.
		if (sewidth<1)
			throw new IllegalArgumentException("The structuring element order must be positive.");
		this.sewidth = sewidth;
		switch(type) {
		case FastMorphology.TYPE_DOUBLE: //double
		case FastMorphology.TYPE_FLOAT: //float
		case FastMorphology.TYPE_INT: //int
			// The propagation pool indexes rows without a channel stride, so it is only chosen for
			// single-channel data with a wider window. Interleaved data and small windows go to
			// the shifted-minimum pool, which steps by Channel.
			if ((sewidth<=4)||(channel!=1))
				StartInterlacedAV(nbCPU);
			else
				StartInterlacedFM(nbCPU);
			break;
		case FastMorphology.TYPE_SHORT: //unsigned short
			if ((sewidth<=4)||(channel!=1))
				StartInterlacedAV(nbCPU);
			else
				StartInterlacedFM(nbCPU);
			break;	
		case FastMorphology.TYPE_BYTE: //unsigned byte
			// Byte data never reaches the propagation pool, whose threads have no byte case. The
			// histogram pool handles the channel stride itself.
			if (sewidth<=3)
				StartInterlacedAV(nbCPU);
			else
				StartInterlacedHist(nbCPU);
			break;
		default:
			throw new IllegalArgumentException("Object type unknown.");
		}
		// Assigned only after the Start call, because the Kill that a Start call may run sets
		// sigin and sigout to null.
		sigin=source;
		sigout=result;
		SizeX=sizex;
		SizeZ=sizez;
		// Layer is the number of pixel positions in one z-slice. For interleaved data, the threads
		// multiply offsets by Channel afterwards.
		Layer=sizex*sizey;
		Channel=channel;
		Type=type;
		// Every worker of the current pool must be parked in lock.wait before any notify below, or
		// that notify would be lost. A freshly started pool reaches nbCPU as each new thread makes
		// its first addFreeThread call.
		synchronized (this) {
			while (nbFreeThreads!=nbCPU) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// With sizey 10 and nbCPU 3, step is 3 and the ranges are [0,3), [3,6) and [6,10), so the
		// last thread takes the remainder. If sizey is below nbCPU, step is 0, the earlier threads
		// get empty ranges and the last thread does every row.
		int step=sizey/nbCPU;
		int nbCPUm1 = nbCPU-1;//se contenter de soustraire
		// Reset before dispatch, so the final wait counts only workers that have finished this
		// job.
		nbFreeThreads=0;
		switch(algo) {
		case AutoVectorization: 
			for (int i=0;i<nbCPUm1;i++) { 
				// The range is written before the synchronized notify, and the worker reads it
				// only after reacquiring the same lock on leaving wait. The monitor hand-off
				// therefore publishes these values and the shared fields set above.
				threadsinterav[i].setConditions(i*step, (i+1)*step);
				synchronized(threadsinterav[i].lock) {
					threadsinterav[i].lock.notify();//cree l'event
				}
			}
			threadsinterav[nbCPUm1].setConditions(nbCPUm1*step,sizey);
			synchronized(threadsinterav[nbCPUm1].lock) {
				threadsinterav[nbCPUm1].lock.notify();//cree l'event
			}
			break;
		case FastMorphM: 
			for (int i=0;i<nbCPUm1;i++) { 
				threadsinterfm[i].setConditions(i*step, (i+1)*step);
				synchronized(threadsinterfm[i].lock) {
					threadsinterfm[i].lock.notify();//cree l'event
				}
			}
			threadsinterfm[nbCPUm1].setConditions(nbCPUm1*step,sizey);
			synchronized(threadsinterfm[nbCPUm1].lock) {
				threadsinterfm[nbCPUm1].lock.notify();//cree l'event
			}
			break;
		case Histogram: 
			for (int i=0;i<nbCPUm1;i++) { 
				threadsinterhist[i].setConditions(i*step, (i+1)*step);
				synchronized(threadsinterhist[i].lock) {
					threadsinterhist[i].lock.notify();//cree l'event
				}
			}
			threadsinterhist[nbCPUm1].setConditions(nbCPUm1*step,sizey);
			synchronized(threadsinterhist[nbCPUm1].lock) {
				threadsinterhist[nbCPUm1].lock.notify();//cree l'event
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown algorithm.");
		}
		
		// Each worker calls addFreeThread again when it loops back after its rows. Returning only
		// at nbCPU means every row of every slice has been written.
		synchronized (this) {
			while (nbFreeThreads!=nbCPU) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * algo is set even when the existing pool is kept. nbFreeThreads is zeroed before the threads
	 * start, so only their own first addFreeThread calls bring it to nbCPU.
	 */
	private void StartInterlacedHist(int nbCPU) {
		algo = Algorithm.Histogram;
		if ( (threadsinterhist!=null) && (threadsinterhist.length==nbCPU) )
			return;
		Kill();
		nbFreeThreads=0;
		threadsinterhist = new ErodeInterXhistThread[nbCPU];
		for (int i=0;i<nbCPU;i++) {
			threadsinterhist[i] = new ErodeInterXhistThread();
			threadsinterhist[i].start();
		}
	}
	
	/**
	 * Same reuse rule as StartInterlacedHist, for the propagation workers on interleaved data.
	 */
	private void StartInterlacedFM(int nbCPU) {
		algo = Algorithm.FastMorphM;
		if ( (threadsinterfm!=null) && (threadsinterfm.length==nbCPU) )
			return;
		Kill();
		nbFreeThreads=0;
		threadsinterfm = new ErodeInterXfmThread[nbCPU];
		for (int i=0;i<nbCPU;i++) {
			threadsinterfm[i] = new ErodeInterXfmThread();
			threadsinterfm[i].start();
		}
	}
	
	/**
	 * Same reuse rule, for the shifted-minimum workers on interleaved data.
	 */
	private void StartInterlacedAV(int nbCPU) {
		algo = Algorithm.AutoVectorization;
		if ( (threadsinterav!=null) && (threadsinterav.length==nbCPU) )
			return;
		Kill();
		nbFreeThreads=0;
		threadsinterav = new ErodeInterXavThread[nbCPU];
		for (int i=0;i<nbCPU;i++) {
			threadsinterav[i] = new ErodeInterXavThread();
			threadsinterav[i].start();
		}
	}
	
	
	/**
	 * Same dispatch protocol as FilterInterlaced, but each channel is a separate array of
	 * sizex*sizey*sizez samples. The workers loop over those arrays themselves.
	 */
	@Override
	public void Filter(Object[] sources, int sizex, int sizey, int sizez,
			int type, int sewidth, Object[] results, int nbCPU) {
		if (sewidth<1)
			throw new IllegalArgumentException("The structuring element order must be positive.");
		this.sewidth = sewidth;
		switch(type) {
		case FastMorphology.TYPE_DOUBLE: //double
		case FastMorphology.TYPE_FLOAT: //float
		case FastMorphology.TYPE_INT: //int
			// Separate arrays let the propagation pool serve any channel count, so only the window
			// size decides here.
			if (sewidth<=3)
				StartAV(nbCPU);
			else
				StartFM(nbCPU);
			break;
		case FastMorphology.TYPE_SHORT: //unsigned short
			if (sewidth<=3)
				StartAV(nbCPU);
			else
				StartFM(nbCPU);
			break;	
		case FastMorphology.TYPE_BYTE: //unsigned byte
			if (sewidth<=3)
				StartAV(nbCPU);
			else	
				StartHist(nbCPU);
			break;
		default:
			throw new IllegalArgumentException("Object type unknown.");
		}
		sigsin=sources;
		sigsout=results;
		SizeX=sizex;
		SizeZ=sizez;
		Layer=sizex*sizey;
		// The workers index sigsout with the same c as sigsin, so results needs at least
		// sources.length arrays.
		Channel=sources.length;
		Type=type;
		synchronized (this) {
			while (nbFreeThreads!=nbCPU) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Rows are split exactly as in FilterInterlaced, with the last worker taking the
		// remainder.
		int step=sizey/nbCPU;
		int nbCPUm1 = nbCPU-1;//se contenter de soustraire
		nbFreeThreads=0;
		switch(algo) {
		case AutoVectorization: 
			for (int i=0;i<nbCPUm1;i++) { 
				threadsav[i].setConditions(i*step, (i+1)*step);
				synchronized(threadsav[i].lock) {
					threadsav[i].lock.notify();//cree l'event
				}
			}
			threadsav[nbCPUm1].setConditions(nbCPUm1*step,sizey);
			synchronized(threadsav[nbCPUm1].lock) {
				threadsav[nbCPUm1].lock.notify();//cree l'event
			}
			break;
		case FastMorphM: 
			for (int i=0;i<nbCPUm1;i++) { 
				threadsfm[i].setConditions(i*step, (i+1)*step);
				synchronized(threadsfm[i].lock) {
					threadsfm[i].lock.notify();//cree l'event
				}
			}
			threadsfm[nbCPUm1].setConditions(nbCPUm1*step,sizey);
			synchronized(threadsfm[nbCPUm1].lock) {
				threadsfm[nbCPUm1].lock.notify();//cree l'event
			}
			break;
		case Histogram: 
			for (int i=0;i<nbCPUm1;i++) { 
				threadshist[i].setConditions(i*step, (i+1)*step);
				synchronized(threadshist[i].lock) {
					threadshist[i].lock.notify();//cree l'event
				}
			}
			threadshist[nbCPUm1].setConditions(nbCPUm1*step,sizey);
			synchronized(threadshist[nbCPUm1].lock) {
				threadshist[nbCPUm1].lock.notify();//cree l'event
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown algorithm.");
		}
		
		synchronized (this) {
			while (nbFreeThreads!=nbCPU) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	

	/**
	 * Builds or reuses the histogram pool for separate byte arrays. Switching from any other pool
	 * goes through Kill first.
	 */
	private void StartHist(int nbCPU) {
		algo = Algorithm.Histogram;
		if ( (threadshist!=null) && (threadshist.length==nbCPU) )
			return;
		Kill();
		nbFreeThreads=0;
		threadshist = new ErodeXhistThread[nbCPU];
		for (int i=0;i<nbCPU;i++) {
			threadshist[i] = new ErodeXhistThread();
			threadshist[i].start();
		}
	}
	
	/**
	 * Builds or reuses the propagation pool for separate arrays. Each thread sizes its scratch
	 * buffer later, in setConditions.
	 */
	private void StartFM(int nbCPU) {
		algo = Algorithm.FastMorphM;
		if ( (threadsfm!=null) && (threadsfm.length==nbCPU) )
			return;
		Kill();
		nbFreeThreads=0;
		threadsfm = new ErodeXfmThread[nbCPU];
		for (int i=0;i<nbCPU;i++) {
			threadsfm[i] = new ErodeXfmThread();
			threadsfm[i].start();
		}
	}
	
	/**
	 * Builds or reuses the shifted-minimum pool for separate arrays.
	 */
	private void StartAV(int nbCPU) {
		algo = Algorithm.AutoVectorization;
		if ( (threadsav!=null) && (threadsav.length==nbCPU) )
			return;
		Kill();
		nbFreeThreads=0;
		threadsav = new ErodeXavThread[nbCPU];
		for (int i=0;i<nbCPU;i++) {
			threadsav[i] = new ErodeXavThread();
			threadsav[i].start();
		}
	}
	
	/**
	 * Called by each worker while it holds its own lock, just before it waits. notify wakes the
	 * caller blocked in Filter or FilterInterlaced, whose loop rechecks the count.
	 */
	protected synchronized void addFreeThread() {
		nbFreeThreads++;
		notify();
	}
	
	private ErodeXhistThread[] threadshist = null; //soustraire pixel sortant, additionner pixel entrant
	private ErodeXfmThread[] threadsfm = null;
	private ErodeXavThread[] threadsav = null; //restraindre pour autovectorization
	private ErodeInterXhistThread[] threadsinterhist = null; //soustraire pixel sortant, additionner pixel entrant
	private ErodeInterXfmThread[] threadsinterfm = null;
	private ErodeInterXavThread[] threadsinterav = null; //restraindre pour autovectorization
	/**
	 * Number of workers parked since the last reset. The controller compares it with nbCPU before
	 * dispatching and before returning.
	 */
	private int nbFreeThreads=0;
	/**
	 * Set by the latest Start call, and selects which pool the dispatch switch notifies.
	 */
	private Algorithm algo = Algorithm.Histogram;
	/**
	 * Interleaved input and output arrays, used only by the Inter worker classes.
	 */
	private Object sigin; 
	private Object sigout;
	/**
	 * One input and one output array per channel, used only by the non-interleaved workers.
	 */
	private Object[] sigsin; 
	private Object[] sigsout;
	/**
	 * Channel stride for interleaved data, or the number of separate arrays for Filter.
	 */
	private int Channel; 
	private int SizeX;
	private int SizeZ;
	/**
	 * Samples per z-slice for one channel. The slice z starts at z*Layer, scaled by Channel when
	 * interleaved.
	 */
	private int Layer; 
	private int Type;
	/**
	 * Half-width of the window, read by every worker while it runs a job.
	 */
	private int sewidth;
	
	
	
	/**
	 * Worker that erodes interleaved rows by combining the row with copies of itself shifted by 1
	 * to sewidth pixels in each direction.
	 */
	private class ErodeInterXavThread extends Thread {
		
		
		/**
		 * Per-thread monitor, so the controller can wake each worker on its own and Kill can wake
		 * it to exit.
		 */
		public final Object lock = new Object();
		private boolean Kill = false;
		
		public ErodeInterXavThread() {
		}
		
		/**
		 * Sets the flag before notifying, so the worker sees it right after wait returns and
		 * leaves run without starting a job.
		 */
		public synchronized void Kill() {
			Kill=true;
			synchronized (lock) {
				lock.notify();//cree l'event
			}
		}

		private int miny,maxy;
		
		/**
		 * Row range [miny, maxy), applied in every z-slice.
		 */
		public void setConditions(int miny, int maxy) {
			this.miny=miny;
			this.maxy=maxy;
		}

		@Override
		public void run() {
			while (true) {
				// addFreeThread runs while this thread holds lock, and the controller can take
				// lock to notify only once wait releases it. The wake-up therefore cannot arrive
				// before this thread is waiting.
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (Kill)
					return;
				// Local copies of the shared job fields for the duration of this job.
				final int type = Type;
				final int sizex = SizeX;
				final int sizez = SizeZ;
				final int layer = Layer;
				final int channel = Channel;
				// Length of one interleaved row. Channels sit side by side, so one pixel step is
				// channel array elements.
				final int sizexchannel = sizex * channel;

				switch(type) {
		
				case FastMorphology.TYPE_INT: { //int
					for (int c=0;c<channel;c++) {
						int[] intbufferin = (int[])sigin;
						int[] intbufferout = (int[])sigout;
						for (int z=0;z<sizez;z++) {
							// pos is the first element of row y in slice z. For example, sizex 4,
							// sizey 3, channel 2, z 1, y 2 gives (12+8)*2 = 40.
							for (int y=miny,pos=(z*layer+y*sizex)*channel;y<maxy;y++) {
								// Starting from a copy of the row means each output already
								// includes its own sample.
								System.arraycopy(intbufferin, pos, intbufferout, pos, sizexchannel);
								// For shift s, outputs at pos are paired with input starting s
								// pixels further right in the same channel. The length shrinks by
								// s pixels, so the last s pixels of the row skip this shift, which
								// clips the window at the right end.
								for (int s=1;s<=sewidth;s++) {
									ArrayMM.Minimum(intbufferin, pos+s*channel, intbufferout, pos, intbufferout, pos, sizexchannel-s*channel);
								}
								// Here the output range is shifted right by |s| pixels against
								// input from the row start, covering the left side. With sizex 5,
								// sewidth 1 and one channel, out[0..3] meet in[1..4], then
								// out[1..4] meet in[0..3], so out[0] covers in[0..1] and out[4]
								// covers in[3..4].
								for (int s=-1;-sewidth<=s;s--) {
									ArrayMM.Minimum(intbufferin, pos, intbufferout, pos-s*channel, intbufferout, pos-s*channel, sizexchannel+s*channel);
								}
								pos+=sizexchannel;
							}
						}
						intbufferout = null;
						intbufferin = null;
					}
					break;
				}
				case FastMorphology.TYPE_FLOAT: { //float
					for (int c=0;c<channel;c++) {
						float[] floatbufferin = (float[])sigin;
						float[] floatbufferout = (float[])sigout;
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=(z*layer+y*sizex)*channel;y<maxy;y++) {
								System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizexchannel);
								for (int s=1;s<=sewidth;s++) {
									ArrayMM.Minimum(floatbufferin, pos+s*channel, floatbufferout, pos, floatbufferout, pos, sizexchannel-s*channel);
								}
								for (int s=-1;-sewidth<=s;s--) {
									ArrayMM.Minimum(floatbufferin, pos, floatbufferout, pos-s*channel, floatbufferout, pos-s*channel, sizexchannel+s*channel);
								}
								pos+=sizexchannel;
							}
						}
						floatbufferout = null;
						floatbufferin = null;
					}
					break;
				}
				case FastMorphology.TYPE_DOUBLE: { //double
					for (int c=0;c<channel;c++) {
						double[] doublebufferin = (double[])sigin;
						double[] doublebufferout = (double[])sigout;
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=(z*layer+y*sizex)*channel;y<maxy;y++) {
								System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizexchannel);
								for (int s=1;s<=sewidth;s++) {
									ArrayMM.Minimum(doublebufferin, pos+s*channel, doublebufferout, pos, doublebufferout, pos, sizexchannel-s*channel);
								}
								for (int s=-1;-sewidth<=s;s--) {
									ArrayMM.Minimum(doublebufferin, pos, doublebufferout, pos-s*channel, doublebufferout, pos-s*channel, sizexchannel+s*channel);
								}
								pos+=sizexchannel;
							}
						}
						doublebufferout = null;
						doublebufferin = null;
					}
					break;
				}
				// MinimumUnsigned is used so that 16-bit samples above 32767 compare as large
				// rather than negative.
				case FastMorphology.TYPE_SHORT: { //unsigned short
					for (int c=0;c<channel;c++) {
						short[] shortbufferin = (short[])sigin;
						short[] shortbufferout = (short[])sigout;
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=(z*layer+y*sizex)*channel;y<maxy;y++) {
								System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizexchannel);
								for (int s=1;s<=sewidth;s++) {
									ArrayMM.MinimumUnsigned(shortbufferin, pos+s*channel, shortbufferout, pos, shortbufferout, pos, sizexchannel-s*channel);
								}
								for (int s=-1;-sewidth<=s;s--) {
									ArrayMM.MinimumUnsigned(shortbufferin, pos, shortbufferout, pos-s*channel, shortbufferout, pos-s*channel, sizexchannel+s*channel);
								}
								pos+=sizexchannel;
							}
						}
						shortbufferout = null;
						shortbufferin = null;
					}
					break;
				}
				// Same passes for unsigned bytes, run once over all interleaved channels.
				case FastMorphology.TYPE_BYTE: { //unsigned byte
					byte[] bbin;
					byte[] bbout;
					bbin = (byte[])sigin;
					bbout = (byte[])sigout;
					for (int z=0;z<sizez;z++) {
						for (int y=miny,pos=(z*layer+y*sizex)*channel;y<maxy;y++) {
							System.arraycopy(bbin, pos, bbout, pos, sizexchannel);
							for (int s=1;s<=sewidth;s++) {
								ArrayMM.MinimumUnsigned(bbin, pos+s*channel, bbout, pos, bbout, pos, sizexchannel-s*channel);
							}
							for (int s=-1;-sewidth<=s;s--) {
								ArrayMM.MinimumUnsigned(bbin, pos, bbout, pos-s*channel, bbout, pos-s*channel, sizexchannel+s*channel);
							}
							
							pos+=sizexchannel;
						}
					}
					bbout = null;
					bbin = null;
					break;
				}
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
		
				}//fin du switch
				
			}//fin du run
		}
	}
	
	/**
	 * Worker that erodes single-channel interleaved rows in two scans, each costing one pass
	 * regardless of sewidth. The first scan writes left-side minima into a reversed scratch row,
	 * and the second scan reads it forward to add the right side.
	 */
	private class ErodeInterXfmThread extends Thread {
		
		/**
		 * Scratch row of SizeX entries for the current type. The int buffer also serves unsigned
		 * short, holding the masked values.
		 */
		private int[] buffer = null;
		private float[] bufferfloat = null;
		private double[] bufferdouble = null;
		
		public final Object lock = new Object();
		private boolean Kill = false;
		
		/**
		 * Drops the scratch rows and sets the flag before waking the thread.
		 */
		public synchronized void Kill() {
			buffer=null;
			bufferfloat=null;
			bufferdouble=null;
			Kill =true;
			synchronized (lock) {
				lock.notify();//cree l'event
			}
		}
		
		private int miny,maxy;
		
		/**
		 * Runs on the controller thread before the notify, so Type and SizeX are already set. The
		 * buffer for the current type is kept when its length still equals SizeX, and the other
		 * two are released. The byte type throws here, but byte jobs never select this pool.
		 */
		public void setConditions(int miny, int maxy) {
			this.miny=miny;
			this.maxy=maxy;
			switch(Type) {
			
			case FastMorphology.TYPE_INT: //int
			case FastMorphology.TYPE_SHORT: { //unsigned short
				bufferdouble = null;
				bufferfloat = null;
				if ((buffer==null)||(buffer.length!=SizeX)) {
					buffer = null;
					buffer = new int[SizeX];
				}
				break;
			}
			case FastMorphology.TYPE_FLOAT: { //float
				buffer = null;
				bufferdouble = null;
				if ((bufferfloat==null)||(bufferfloat.length!=SizeX)) {
					bufferfloat = null;
					bufferfloat = new float[SizeX];
				}
				break;
			}

			case FastMorphology.TYPE_DOUBLE: { //double
				buffer = null;
				bufferfloat = null;
				if ((bufferdouble==null)||(bufferdouble.length!=SizeX)) {
					bufferdouble = null;
					bufferdouble = new double[SizeX];
				}
				break;
			}
			default:
				throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
		
		@Override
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
				if (Kill)
					return;
				// Local copies of the shared job fields for the duration of this job.
				final int type = Type;
				final int sizex = SizeX;
				final int sizez = SizeZ;
				final int layer = Layer;
				
				// x above sizexsewidth1 lies in the last sewidth columns. For sizex 10 and sewidth
				// 3, that threshold is 6, so it covers x = 7, 8 and 9.
				final int sizex1 = sizex-1;
				final int sizexsewidth1 = sizex1-sewidth;
				
				switch(type) {
		
				case FastMorphology.TYPE_INT: { //int
					int[] intbufferin = (int[])sigin;
					int[] intbufferout = (int[])sigout;
					for (int z=0;z<sizez;z++) {
						// pos carries no channel factor, which holds only because this pool is
						// chosen for channel 1 alone.
						for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
							// Both start at the type maximum, so the first sample always replaces
							// G.
							int T=Integer.MAX_VALUE;
							int G=Integer.MAX_VALUE;
							int rowval,x;
							int nbprop = 0;
							for (x=0;x<sizex;x++) {
								int T_pre=T;
								int G_pre=G;
								rowval = intbufferin[pos+x];//scanline
								// T is a running minimum kept only within the last sewidth columns
								// and reset to the maximum everywhere else.
								if (x>sizexsewidth1) {
									if (T_pre>rowval)
										T = rowval;
									else
										T = T_pre;
								} else {
									T=Integer.MAX_VALUE;
								}
								// G keeps carrying an earlier smaller value while that value is
								// still below the current sample, for at most sewidth steps
								// counted by nbprop. Otherwise it restarts from the current
								// sample, or from T when inside the last columns after a full run.
								if ((G_pre<rowval)&&(nbprop<sewidth)) {
									G=G_pre; nbprop++;
								} else {
									if ((x>sizexsewidth1)&&(nbprop>=sewidth))
										G = T;
									else
										G = rowval;
									T=Integer.MAX_VALUE;
									nbprop = 0;
								}
								// G is combined with the sample exactly sewidth back and stored at
								// the mirrored index, which builds the reversed row the second
								// scan reads forward. For row [5,3,7,2] with sewidth 1, buffer
								// becomes [2,3,3,5], the left minima [5,3,3,2] reversed.
								if (x-sewidth<0) {
									buffer[sizex1-x] = G;
								} else {
									buffer[sizex1-x] = Math.min(G, intbufferin[pos+x-sewidth]);
								}
							}
							// All state restarts, because the second scan treats the reversed
							// buffer as a new row.
							T=Integer.MAX_VALUE;
							G=Integer.MAX_VALUE;
							nbprop = 0;
							rowval = Integer.MAX_VALUE;
							int rowval_pre = Integer.MAX_VALUE;
							for (x=0;x<sizex;x++) {
								int T_pre=T;
								int G_pre=G;
								rowval_pre = rowval;
								rowval = buffer[x];
								// T takes the first value, or a new value when the buffer drops
								// below both its previous entry and the current T.
								if (x==0)
									T=rowval;
								else if ((rowval<rowval_pre)&&(T>rowval))
									T=rowval;
								else
									T=T_pre;
								if ((G_pre<rowval)&&(nbprop<sewidth)) {
									G=G_pre; nbprop++;
								} else {
									if (nbprop>=sewidth)
										G=T;
									else
										G=rowval;
									T=Integer.MAX_VALUE;
									nbprop = 0;
								}
								// Written at the mirrored index, which restores the original
								// order. The first sewidth reversed positions have no entry
								// sewidth back. Continuing the example, the buffer [2,3,3,5]
								// yields the output [3,3,2,2], the minima over x-1 to x+1.
								if (x<sewidth) {
									intbufferout[pos+sizex1-x] = G;
								} else {
									intbufferout[pos+sizex1-x] = Math.min(G, buffer[x-sewidth]);
								}
							}
							pos+=sizex;
						}
					}
					break;
				}
				// Same two scans for floats, with Float.MAX_VALUE as the starting value that any
				// sample replaces.
				case FastMorphology.TYPE_FLOAT: { //float
					float[] floatbufferin = (float[])sigin;
					float[] floatbufferout = (float[])sigout;
					for (int z=0;z<sizez;z++) {
						for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
							float FT=Float.MAX_VALUE;
							float FG=Float.MAX_VALUE;
							float frowval;
							int nbprop = 0;
							for (int x=0;x<sizex;x++) {
								float FT_pre=FT;
								float FG_pre=FG;
								frowval = floatbufferin[pos+x];//scanline
								if (x>sizexsewidth1) {
									if (FT_pre>frowval)
										FT = frowval;
									else
										FT = FT_pre;
								} else {
									FT=Float.MAX_VALUE;
								}
								if ((FG_pre<frowval)&&(nbprop<sewidth)) {
									FG=FG_pre; nbprop++;
								} else {
									if ((x>sizexsewidth1)&&(nbprop>=sewidth))
										FG = FT;
									else
										FG = frowval;
									FT=Float.MAX_VALUE;
									nbprop = 0;
								}
								if (x-sewidth<0) {
									bufferfloat[sizex1-x] = FG;
								} else {
									bufferfloat[sizex1-x] = Math.min(FG, floatbufferin[pos+x-sewidth]);
								}
							}
							FT=Float.MAX_VALUE;
							FG=Float.MAX_VALUE;
							nbprop = 0;
							frowval = Float.MAX_VALUE;
							float frowval_pre = Float.MAX_VALUE;
							for (int x=0;x<sizex;x++) {
								float FT_pre=FT;
								float FG_pre=FG;
								frowval_pre = frowval;
								frowval = bufferfloat[x];
								if (x==0)
									FT=frowval;
								else if ((frowval<frowval_pre)&&(FT>frowval))
									FT=frowval;
								else
									FT=FT_pre;
								if ((FG_pre<frowval)&&(nbprop<sewidth)) {
									FG=FG_pre; nbprop++;
								} else {
									if (nbprop>=sewidth)
										FG=FT;
									else
										FG=frowval;
									FT=Float.MAX_VALUE;
									nbprop = 0;
								}
								if (x<sewidth) {
									floatbufferout[pos+sizex1-x] = FG;
								} else {
									floatbufferout[pos+sizex1-x] = Math.min(FG, bufferfloat[x-sewidth]);
								}
							}
							pos+=sizex;
						}
					}
					break;
				}
				// Same two scans for doubles, using bufferdouble.
				case FastMorphology.TYPE_DOUBLE: { //double
					double[] doublebufferin = (double[])sigin;
					double[] doublebufferout = (double[])sigout;
					for (int z=0;z<sizez;z++) {
						for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
							double DT=Double.MAX_VALUE;
							double DG=Double.MAX_VALUE;
							double drowval;
							int nbprop = 0;
							for (int x=0;x<sizex;x++) {
								double DT_pre=DT;
								double DG_pre=DG;
								drowval = doublebufferin[pos+x];//scanline
								if (x>sizexsewidth1) {
									if (DT_pre>drowval)
										DT = drowval;
									else
										DT = DT_pre;
								} else {
									DT=Double.MAX_VALUE;
								}
								if ((DG_pre<drowval)&&(nbprop<sewidth)) {
									DG=DG_pre; nbprop++;
								} else {
									if ((x>sizexsewidth1)&&(nbprop>=sewidth))
										DG = DT;
									else
										DG = drowval;
									DT=Double.MAX_VALUE;
									nbprop = 0;
								}
								if (x-sewidth<0) {
									bufferdouble[sizex1-x] = DG;
								} else {
									bufferdouble[sizex1-x] = Math.min(DG, doublebufferin[pos+x-sewidth]);
								}
							}
							DT=Double.MAX_VALUE;
							DG=Double.MAX_VALUE;
							nbprop = 0;
							drowval = Double.MAX_VALUE;
							double drowval_pre = Double.MAX_VALUE;
							for (int x=0;x<sizex;x++) {
								double DT_pre=DT;
								double DG_pre=DG;
								drowval_pre = drowval;
								drowval = bufferdouble[x];
								if (x==0)
									DT=drowval;
								else if ((drowval<drowval_pre)&&(DT>drowval))
									DT=drowval;
								else
									DT=DT_pre;
								if ((DG_pre<drowval)&&(nbprop<sewidth)) {
									DG=DG_pre; nbprop++;
								} else {
									if (nbprop>=sewidth)
										DG=DT;
									else
										DG=drowval;
									DT=Double.MAX_VALUE;
									nbprop = 0;
								}
								if (x<sewidth) {
									doublebufferout[pos+sizex1-x] = DG;
								} else {
									doublebufferout[pos+sizex1-x] = Math.min(DG, bufferdouble[x-sewidth]);
								}
							}
							pos+=sizex;
						}
					}
					break;
				}
				// Samples are masked to 0..65535 and 65535 is the starting value, since no
				// unsigned 16-bit sample exceeds it. The (short) casts on output restore the
				// original bit patterns.
				case FastMorphology.TYPE_SHORT: { //unsigned short
					short[] shortbufferin = (short[])sigin;
					short[] shortbufferout = (short[])sigout;
					for (int z=0;z<sizez;z++) {
						for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
							int T=65535;
							int G=65535;
							int rowval;
							int nbprop = 0;
							for (int x=0;x<sizex;x++) {
								int T_pre=T;
								int G_pre=G;
								rowval = shortbufferin[pos+x]&0xFFFF;//scanline
								if (x>sizexsewidth1) {
									if (T_pre>rowval)
										T = rowval;
									else
										T = T_pre;
								} else {
									T=65535;
								}
								if ((G_pre<rowval)&&(nbprop<sewidth)) {
									G=G_pre; nbprop++;
								} else {
									if ((x>sizexsewidth1)&&(nbprop>=sewidth))
										G = T;
									else
										G = rowval;
									T=65535;
									nbprop = 0;
								}
								if (x-sewidth<0) {
									buffer[sizex1-x] = G;
								} else {
									buffer[sizex1-x] = Math.min(G, shortbufferin[pos+x-sewidth]&0xFFFF);
								}
							}
							T=65535;
							G=65535;
							nbprop = 0;
							rowval = 65535;
							int rowval_pre = 65535;
							for (int x=0;x<sizex;x++) {
								int T_pre=T;
								int G_pre=G;
								rowval_pre = rowval;
								rowval = buffer[x];
								if (x==0)
									T = rowval;
								else if ((rowval<rowval_pre)&&(T>rowval))
									T=rowval;
								else
									T=T_pre;
								if ((G_pre<rowval)&&(nbprop<sewidth)) {
									G=G_pre; nbprop++;
								} else {
									if (nbprop>=sewidth)
										G=T;
									else
										G=rowval;
									T=65535;
									nbprop = 0;
								}
								if (x<sewidth) {
									shortbufferout[pos+sizex1-x] = (short)G;
								} else {
									shortbufferout[pos+sizex1-x] = (short)Math.min(G, buffer[x-sewidth]);
								}
							}
							pos+=sizex;
						}
					}
					break;
				}
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
		
				}//fin du switch
				
			}//fin du run
		}
	}
	
	
	/**
	 * ""Simple" job"
	 * 
	 */
	private class ErodeInterXhistThread extends Thread {
		
		/**
		 * Count of each byte value inside the current window. It must be all zero when a row
		 * starts: it is cleared once per job, and the last loop of each row subtracts what is
		 * still counted.
		 */
		private int[] Hist = new int[256];
		
		public final Object lock = new Object();
		private boolean Kill = false;
		
		public ErodeInterXhistThread() {
		}
		
		public synchronized void Kill() {
			Hist=null;
			Kill=true;
			synchronized (lock) {
				lock.notify();//cree l'event
			}
		}
		
		private int miny,maxy;
		
		public void setConditions(int miny, int maxy) {
			this.miny=miny;
			this.maxy=maxy;
		}
		
		@Override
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
				if (Kill)
					return;
				final int type = Type;
				final int sizex = SizeX;
				final int sizez = SizeZ;
				final int layer = Layer;
				final int channel = Channel;
				// Array distance of sewidth pixels within one channel of the interleaved row.
				final int sewidthchannel = sewidth*channel;
				Arrays.fill(Hist, 0);
				switch(type) {
		
				case FastMorphology.TYPE_BYTE: { //unsigned byte
					byte[] bbin;
					byte[] bbout;
					bbin = (byte[])sigin;
					bbout = (byte[])sigout;
					for (int z=0;z<sizez;z++) {
						for (int y=miny;y<maxy;y++) {
							// Each channel of a row is processed as its own strided sequence, with
							// pos offset by c.
							for (int c=0;c<channel;c++) {
								int mini = 255;
								int pos = (z*layer+y*sizex)*channel+c;
								// Clipped to the row, so sizex 2 with sewidth 3 seeds only 2
								// samples.
								int end = pos+Math.min(sewidth,sizex)*channel;
								int x;
								for (x=pos;x<end;x+=channel) {
									int aux = bbin[x]&0xFF;
									Hist[aux]++;
									if (aux<mini)
										mini = aux;
								}
								// For the first sewidth outputs, sample x+sewidth is added while it
								// lies inside the row, and the window stays clipped on the left, so
								// nothing is removed.
								for (x=pos;x<end;x+=channel) {
									if (x+sewidthchannel<pos+sizex*channel) {
										int aux = bbin[x+sewidthchannel]&0xFF;
										Hist[aux]++;
										if (aux<mini)
											mini = aux;
									}
									// mini never exceeds 255, so the cast stores the same unsigned
									// value.
									bbout[x] = (byte)mini;
								}
								// In the middle section, each step adds the sample sewidth ahead,
								// writes the minimum, then removes the sample sewidth behind for
								// the next output. Removal can only raise the minimum, so mini
								// climbs until a nonzero count, and the window is never empty
								// there.
								end = pos+(sizex-sewidth)*channel;
								for (;x<end;x+=channel) {
									int aux = bbin[x+sewidthchannel]&0xFF;
									Hist[aux]++;
									if (aux<mini)
										mini = aux;
									bbout[x] = (byte)mini;
									Hist[bbin[x-sewidthchannel]&0xFF]--;
									// Example with sewidth 1 and row [4,2,6,5]. Seeding gives {4},
									// and x0 adds 2 and writes 2. x1 adds 6, writes 2 and drops 4.
									// x2 adds 5, writes 2 and drops 2, so mini climbs to 5. x3
									// writes 5, giving [2,2,2,5].
									while (Hist[mini]==0) {
										mini++;
									}
								}
								// First sample still counted after the final removal, used by the
								// clean-up loop below.
								final int start = pos+Math.max(sizex-sewidth,0)*channel;
								end = pos+sizex*channel;
								// Near the right end nothing enters, and each step only writes and
								// removes the sample sewidth behind.
								for (;x<end;x+=channel) {
									bbout[x] = (byte)mini;
									Hist[bbin[x-sewidthchannel]&0xFF]--;
									while (Hist[mini]==0) {
										mini++;
									}
								}
								// empty the histogram of the pixels still counted at the end of the row
								for (x=start;x<end;x+=channel) {
									Hist[bbin[x]&0xFF]--;
								}
							}
						}
					}
					bbout = null;
					bbin = null;
					break;
				}
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
		
				}//fin du switch
				
			}//fin du run
		}
	}

	
	/**
	 * Histogram job, one signal per channel
	 * 
	 */
	private class ErodeXhistThread extends Thread {
		
		/**
		 * Same zero-at-row-start rule as the interleaved histogram worker, here for contiguous
		 * per-channel rows.
		 */
		private int[] Hist = new int[256];
		
		public final Object lock = new Object();
		private boolean Kill = false;
		
		public ErodeXhistThread() {
		}
		
		public synchronized void Kill() {
			Hist=null;
			Kill=true;
			synchronized (lock) {
				lock.notify();//cree l'event
			}
		}
		
		private int miny,maxy;
		
		public void setConditions(int miny, int maxy) {
			this.miny=miny;
			this.maxy=maxy;
		}
		
		@Override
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
				if (Kill)
					return;
				final int type = Type;
				final int sizex = SizeX;
				final int sizez = SizeZ;
				final int layer = Layer;
				final int channel = Channel;
				// Cleared once per job, since each row leaves the counts at zero.
				Arrays.fill(Hist, 0);
				switch(type) {
		
				case FastMorphology.TYPE_BYTE: { //unsigned byte
					for (int c=0;c<channel;c++) {
						byte[] bytebufferin = (byte[])sigsin[c];
						byte[] bytebufferout = (byte[])sigsout[c];
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
								int mini = 255;
								// The seed holds samples 0 to sewidth-1, clipped to the row
								// length.
								int end = pos+Math.min(sewidth,sizex);
								for (int x=pos;x<end;x++) {
									int aux = bytebufferin[x]&0xFF;
									Hist[aux]++;
									if (aux<mini)
										mini = aux;
								}
								// The left-clipped start: sample x+sewidth is added while it lies
								// inside the row, and nothing leaves yet.
								for (int x=pos;x<end;x++) {
									if (x+sewidth<pos+sizex) {
										int aux = bytebufferin[x+sewidth]&0xFF;
										Hist[aux]++;
										if (aux<mini)
											mini = aux;
									}
									bytebufferout[x] = (byte)mini;
								}
								// The middle section needs room on both sides, so end2 can fall
								// below start for rows shorter than 2*sewidth, and the loop then
								// does nothing.
								int start = end;
								int end2 = pos+sizex-sewidth;
								for (int x=start;x<end2;x++) {
									int aux = bytebufferin[x+sewidth]&0xFF;
									Hist[aux]++;
									if (aux<mini)
										mini = aux;
									bytebufferout[x] = (byte)mini;
									Hist[bytebufferin[x-sewidth]&0xFF]--;
									while (Hist[mini]==0) {
										mini++;
									}
								}
								// max keeps the tail from rewriting outputs already written by the
								// start loop. With sizex 3 and sewidth 2, end is pos+2 and end2 is
								// pos+1, so the tail runs only at pos+2 and removes the sample at
								// pos.
								int start2 = Math.max(start, end2);
								int end3 = pos+sizex;
								for (int x=start2;x<end3;x++) {
									bytebufferout[x] = (byte)mini;
									Hist[bytebufferin[x-sewidth]&0xFF]--;
									while (Hist[mini]==0) {
										mini++;
									}
								}
								// empty the histogram of the pixels still counted at the end of the row
								for (int x=Math.max(pos, end2);x<end3;x++) {
									Hist[bytebufferin[x]&0xFF]--;
								}
								pos+=sizex;
							}
						}
						bytebufferout = null;
						bytebufferin = null;
					}
					break;
				}
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
		
				}//fin du switch
				
			}//fin du run
		}
	}

	
	/**
	 * ""Simple" job"
	 * 
	 */
	private class ErodeXavThread extends Thread {
		
		/**
		 * Per-thread monitor used the same way as in the interleaved workers.
		 */
		public final Object lock = new Object();
		private boolean Kill = false;
		
		public ErodeXavThread() {
		}
		
		public synchronized void Kill() {
			Kill=true;
			synchronized (lock) {
				lock.notify();//cree l'event
			}
		}
		
		private int miny,maxy;
		
		public void setConditions(int miny, int maxy) {
			this.miny=miny;
			this.maxy=maxy;
		}
		
		@Override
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
				if (Kill)
					return;
				final int type = Type;
				final int sizex = SizeX;
				final int sizez = SizeZ;
				final int layer = Layer;
				// Channel is the number of separate arrays here, and each one is eroded in turn
				// with the same row ranges.
				final int channel = Channel;
				switch(type) {
		
				case FastMorphology.TYPE_INT: { //int
					for (int c=0;c<channel;c++) {
						int[] intbufferin = (int[])sigsin[c];
						int[] intbufferout = (int[])sigsout[c];
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
								// Copy, then shifted passes as in the interleaved version but with
								// a stride of one. Each output covers in[x-sewidth..x+sewidth]
								// clipped at the row ends.
								System.arraycopy(intbufferin, pos, intbufferout, pos, sizex);
								for (int s=1;s<=sewidth;s++) {
									ArrayMM.Minimum(intbufferin, pos+s, intbufferout, pos, intbufferout, pos, sizex-s);
								}
								for (int s=-1;-sewidth<=s;s--) {
									ArrayMM.Minimum(intbufferin, pos, intbufferout, pos-s, intbufferout, pos-s, sizex+s);
								}
								pos+=sizex;
							}
						}
						intbufferout = null;
						intbufferin = null;
					}
					break;
				}
				case FastMorphology.TYPE_FLOAT: { //float
					for (int c=0;c<channel;c++) {
						float[] floatbufferin = (float[])sigsin[c];
						float[] floatbufferout = (float[])sigsout[c];
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
								System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizex);
								for (int s=1;s<=sewidth;s++) {
									ArrayMM.Minimum(floatbufferin, pos+s, floatbufferout, pos, floatbufferout, pos, sizex-s);
								}
								for (int s=-1;-sewidth<=s;s--) {
									ArrayMM.Minimum(floatbufferin, pos, floatbufferout, pos-s, floatbufferout, pos-s, sizex+s);
								}
								pos+=sizex;
							}
						}
						floatbufferout = null;
						floatbufferin = null;
					}
					break;
				}
				case FastMorphology.TYPE_DOUBLE: { //double
					for (int c=0;c<channel;c++) {
						double[] doublebufferin = (double[])sigsin[c];
						double[] doublebufferout = (double[])sigsout[c];
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
								System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizex);
								for (int s=1;s<=sewidth;s++) {
									ArrayMM.Minimum(doublebufferin, pos+s, doublebufferout, pos, doublebufferout, pos, sizex-s);
								}
								for (int s=-1;-sewidth<=s;s--) {
									ArrayMM.Minimum(doublebufferin, pos, doublebufferout, pos-s, doublebufferout, pos-s, sizex+s);
								}
								pos+=sizex;
							}
						}
						doublebufferout = null;
						doublebufferin = null;
					}
					break;
				}
				case FastMorphology.TYPE_SHORT: { //unsigned short
					for (int c=0;c<channel;c++) {
						short[] shortbufferin = (short[])sigsin[c];
						short[] shortbufferout = (short[])sigsout[c];
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
								System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizex);
								for (int s=1;s<=sewidth;s++) {
									// MinimumUnsigned keeps 16-bit samples ordered as unsigned.
									ArrayMM.MinimumUnsigned(shortbufferin, pos+s, shortbufferout, pos, shortbufferout, pos, sizex-s);
								}
								for (int s=-1;-sewidth<=s;s--) {
									ArrayMM.MinimumUnsigned(shortbufferin, pos, shortbufferout, pos-s, shortbufferout, pos-s, sizex+s);
								}
								pos+=sizex;
							}
						}
						shortbufferout = null;
						shortbufferin = null;
					}
					break;
				}
				case FastMorphology.TYPE_BYTE: { //unsigned byte
					for (int c=0;c<channel;c++) {
						byte[] bytebufferin = (byte[])sigsin[c];
						byte[] bytebufferout = (byte[])sigsout[c];
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
								System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizex);
								for (int s=1;s<=sewidth;s++) {
									// Same passes with unsigned byte comparison, used when sewidth
									// is at most 3.
									ArrayMM.MinimumUnsigned(bytebufferin, pos+s, bytebufferout, pos, bytebufferout, pos, sizex-s);
								}
								for (int s=-1;-sewidth<=s;s--) {
									ArrayMM.MinimumUnsigned(bytebufferin, pos, bytebufferout, pos-s, bytebufferout, pos-s, sizex+s);
								}
								pos+=sizex;
							}
						}
						bytebufferout = null;
						bytebufferin = null;
					}
					break;
				}
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
		
				}//fin du switch
				
			}//fin du run
		}
	}
	
	
	/**
	 * Structuring element Morphomath
	 * 
	 */
	private class ErodeXfmThread extends Thread {
		
		/**
		 * Scratch row of SizeX entries, shared by every channel and row the thread processes,
		 * since each row fully rewrites it before reading.
		 */
		private int[] buffer = null;
		private float[] bufferfloat = null;
		private double[] bufferdouble = null;
		
		public final Object lock = new Object();
		private boolean Kill = false;
		
		public synchronized void Kill() {
			buffer=null;
			bufferfloat=null;
			bufferdouble=null;
			Kill=true;
			synchronized (lock) {
				lock.notify();//cree l'event
			}
		}

		private int miny,maxy;
		
		/**
		 * Prepares the buffer for the current Type on the controller thread before the notify,
		 * reusing it while its length equals SizeX.
		 */
		public void setConditions(int miny, int maxy) {
			this.miny=miny;
			this.maxy=maxy;
			switch(Type) {
			
			case FastMorphology.TYPE_INT: //int
			case FastMorphology.TYPE_SHORT: { //unsigned short
				bufferdouble = null;
				bufferfloat = null;
				if ((buffer==null)||(buffer.length!=SizeX)) {
					buffer = null;
					buffer = new int[SizeX];
				}
				break;
			}
			case FastMorphology.TYPE_FLOAT: { //float
				buffer = null;
				bufferdouble = null;
				if ((bufferfloat==null)||(bufferfloat.length!=SizeX)) {
					bufferfloat = null;
					bufferfloat = new float[SizeX];
				}
				break;
			}
			case FastMorphology.TYPE_DOUBLE: { //double
				buffer = null;
				bufferfloat = null;
				if ((bufferdouble==null)||(bufferdouble.length!=SizeX)) {
					bufferdouble = null;
					bufferdouble = new double[SizeX];
				}
				break;
			}
			default:
				throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
		
		@Override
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
				if (Kill)
					return;
				final int type = Type;
				final int sizex = SizeX;
				final int sizez = SizeZ;
				final int layer = Layer;
				final int channel = Channel;
				final int sizex1 = sizex-1;
				// Threshold marking the last sewidth columns, as in the interleaved propagation
				// worker.
				final int sizexsewidth1 = sizex1-sewidth;
				switch(type) {
		
				case FastMorphology.TYPE_INT: { //int
					for (int c=0;c<channel;c++) {
						int[] intbufferin = (int[])sigsin[c];
						int[] intbufferout = (int[])sigsout[c];
						for (int z=0;z<sizez;z++) {
							// Same two-scan propagation as the interleaved version, applied to
							// each channel array. The first scan fills buffer in reverse order,
							// and the second writes the output back in original order.
							for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
								int T=Integer.MAX_VALUE;
								int G=Integer.MAX_VALUE;
								int rowval,x;
								int nbprop = 0;
								for (x=0;x<sizex;x++) {
									int T_pre=T;
									int G_pre=G;
									rowval = intbufferin[pos+x];//scanline
									if (x>sizexsewidth1) {
										if (T_pre>rowval)
											T = rowval;
										else
											T = T_pre;
									} else {
										T=Integer.MAX_VALUE;
									}
									if ((G_pre<rowval)&&(nbprop<sewidth)) {
										G=G_pre; nbprop++;
									} else {
										if ((x>sizexsewidth1)&&(nbprop>=sewidth))
											G = T;
										else
											G = rowval;
										T=Integer.MAX_VALUE;
										nbprop = 0;
									}
									if (x-sewidth<0) {
										buffer[sizex1-x] = G;
									} else {
										// Left-side minimum so far, combined with the sample
										// sewidth back and stored mirrored.
										buffer[sizex1-x] = Math.min(G, intbufferin[pos+x-sewidth]);
									}
								}
								T=Integer.MAX_VALUE;
								G=Integer.MAX_VALUE;
								nbprop = 0;
								rowval = Integer.MAX_VALUE;
								int rowval_pre = Integer.MAX_VALUE;
								for (x=0;x<sizex;x++) {
									int T_pre=T;
									int G_pre=G;
									rowval_pre = rowval;
									rowval = buffer[x];
									if (x==0)
										T=rowval;
									else if ((rowval<rowval_pre)&&(T>rowval))
										T=rowval;
									else
										T=T_pre;
									if ((G_pre<rowval)&&(nbprop<sewidth)) {
										G=G_pre; nbprop++;
									} else {
										if (nbprop>=sewidth)
											G=T;
										else
											G=rowval;
										T=Integer.MAX_VALUE;
										nbprop = 0;
									}
									if (x<sewidth) {
										intbufferout[pos+sizex1-x] = G;
									} else {
										// Mirrored write restores the original order and adds the
										// right side of the window.
										intbufferout[pos+sizex1-x] = Math.min(G, buffer[x-sewidth]);
									}
								}
								pos+=sizex;
							}
						}
					}
					break;
				}
				// Float variant of the two scans, starting from Float.MAX_VALUE.
				case FastMorphology.TYPE_FLOAT: { //float
					for (int c=0;c<channel;c++) {
						float[] floatbufferin = (float[])sigsin[c];
						float[] floatbufferout = (float[])sigsout[c];
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
								float FT=Float.MAX_VALUE;
								float FG=Float.MAX_VALUE;
								float frowval;
								int nbprop = 0;
								for (int x=0;x<sizex;x++) {
									float FT_pre=FT;
									float FG_pre=FG;
									frowval = floatbufferin[pos+x];//scanline
									if (x>sizexsewidth1) {
										if (FT_pre>frowval)
											FT = frowval;
										else
											FT = FT_pre;
									} else {
										FT=Float.MAX_VALUE;
									}
									if ((FG_pre<frowval)&&(nbprop<sewidth)) {
										FG=FG_pre; nbprop++;
									} else {
										if ((x>sizexsewidth1)&&(nbprop>=sewidth))
											FG = FT;
										else
											FG = frowval;
										FT=Float.MAX_VALUE;
										nbprop = 0;
									}
									if (x-sewidth<0) {
										bufferfloat[sizex1-x] = FG;
									} else {
										bufferfloat[sizex1-x] = Math.min(FG, floatbufferin[pos+x-sewidth]);
									}
								}
								FT=Float.MAX_VALUE;
								FG=Float.MAX_VALUE;
								nbprop = 0;
								frowval = Float.MAX_VALUE;
								float frowval_pre = Float.MAX_VALUE;
								for (int x=0;x<sizex;x++) {
									float FT_pre=FT;
									float FG_pre=FG;
									frowval_pre = frowval;
									frowval = bufferfloat[x];
									if (x==0)
										FT=frowval;
									else if ((frowval<frowval_pre)&&(FT>frowval))
										FT=frowval;
									else
										FT=FT_pre;
									if ((FG_pre<frowval)&&(nbprop<sewidth)) {
										FG=FG_pre; nbprop++;
									} else {
										if (nbprop>=sewidth)
											FG=FT;
										else
											FG=frowval;
										FT=Float.MAX_VALUE;
										nbprop = 0;
									}
									if (x<sewidth) {
										floatbufferout[pos+sizex1-x] = FG;
									} else {
										floatbufferout[pos+sizex1-x] = Math.min(FG, bufferfloat[x-sewidth]);
									}
								}
								pos+=sizex;
							}
						}
					}
					break;
				}
				// Double variant of the two scans, starting from Double.MAX_VALUE.
				case FastMorphology.TYPE_DOUBLE: { //double
					for (int c=0;c<channel;c++) {
						double[] doublebufferin = (double[])sigsin[c];
						double[] doublebufferout = (double[])sigsout[c];
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
								double DT=Double.MAX_VALUE;
								double DG=Double.MAX_VALUE;
								double drowval;
								int nbprop = 0;
								for (int x=0;x<sizex;x++) {
									double DT_pre=DT;
									double DG_pre=DG;
									drowval = doublebufferin[pos+x];//scanline
									if (x>sizexsewidth1) {
										if (DT_pre>drowval)
											DT = drowval;
										else
											DT = DT_pre;
									} else {
										DT=Double.MAX_VALUE;
									}
									if ((DG_pre<drowval)&&(nbprop<sewidth)) {
										DG=DG_pre; nbprop++;
									} else {
										if ((x>sizexsewidth1)&&(nbprop>=sewidth))
											DG = DT;
										else
											DG = drowval;
										DT=Double.MAX_VALUE;
										nbprop = 0;
									}
									if (x-sewidth<0) {
										bufferdouble[sizex1-x] = DG;
									} else {
										bufferdouble[sizex1-x] = Math.min(DG, doublebufferin[pos+x-sewidth]);
									}
								}
								DT=Double.MAX_VALUE;
								DG=Double.MAX_VALUE;
								nbprop = 0;
								drowval = Double.MAX_VALUE;
								double drowval_pre = Double.MAX_VALUE;
								for (int x=0;x<sizex;x++) {
									double DT_pre=DT;
									double DG_pre=DG;
									drowval_pre = drowval;
									drowval = bufferdouble[x];
									if (x==0)
										DT=drowval;
									else if ((drowval<drowval_pre)&&(DT>drowval))
										DT=drowval;
									else
										DT=DT_pre;
									if ((DG_pre<drowval)&&(nbprop<sewidth)) {
										DG=DG_pre; nbprop++;
									} else {
										if (nbprop>=sewidth)
											DG=DT;
										else
											DG=drowval;
										DT=Double.MAX_VALUE;
										nbprop = 0;
									}
									if (x<sewidth) {
										doublebufferout[pos+sizex1-x] = DG;
									} else {
										doublebufferout[pos+sizex1-x] = Math.min(DG, bufferdouble[x-sewidth]);
									}
								}
								pos+=sizex;
							}
						}
					}
					break;
				}
				case FastMorphology.TYPE_SHORT: { //unsigned short
					for (int c=0;c<channel;c++) {
						short[] shortbufferin = (short[])sigsin[c];
						short[] shortbufferout = (short[])sigsout[c];
						for (int z=0;z<sizez;z++) {
							for (int y=miny,pos=z*layer+y*sizex;y<maxy;y++) {
								int T=65535;
								int G=65535;
								int rowval;
								int nbprop = 0;
								for (int x=0;x<sizex;x++) {
									int T_pre=T;
									int G_pre=G;
									// Masked to 0..65535 so comparisons treat the samples as
									// unsigned. The int buffer holds these values between the
									// scans.
									rowval = shortbufferin[pos+x]&0xFFFF;//scanline
									if (x>sizexsewidth1) {
										if (T_pre>rowval)
											T = rowval;
										else
											T = T_pre;
									} else {
										T=65535;
									}
									if ((G_pre<rowval)&&(nbprop<sewidth)) {
										G=G_pre; nbprop++;
									} else {
										if ((x>sizexsewidth1)&&(nbprop>=sewidth))
											G = T;
										else
											G = rowval;
										T=65535;
										nbprop = 0;
									}
									if (x-sewidth<0) {
										buffer[sizex1-x] = G;
									} else {
										buffer[sizex1-x] = Math.min(G, shortbufferin[pos+x-sewidth]&0xFFFF);
									}
								}
								T=65535;
								G=65535;
								nbprop = 0;
								rowval = 65535;
								int rowval_pre = 65535;
								for (int x=0;x<sizex;x++) {
									int T_pre=T;
									int G_pre=G;
									rowval_pre = rowval;
									rowval = buffer[x];
									if (x==0)
										T = rowval;
									else if ((rowval<rowval_pre)&&(T>rowval))
										T=rowval;
									else
										T=T_pre;
									if ((G_pre<rowval)&&(nbprop<sewidth)) {
										G=G_pre; nbprop++;
									} else {
										if (nbprop>=sewidth)
											G=T;
										else
											G=rowval;
										T=65535;
										nbprop = 0;
									}
									if (x<sewidth) {
										shortbufferout[pos+sizex1-x] = (short)G;
									} else {
										// The cast back to short restores the original 16-bit
										// pattern of the masked minimum.
										shortbufferout[pos+sizex1-x] = (short)Math.min(G, buffer[x-sewidth]);
									}
								}
								pos+=sizex;
							}
						}
					}
					break;
				}
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
		
				}//fin du switch
				
			}//fin du run
		}
	}
	

}
