/*
 * Erodes 2-D images with a centred segment along the diagonal whose samples step one column right
 * and one row down, index step sizex+1, so a pixel meets up to sewidth neighbours on each side.
 * Filter takes one buffer per channel and FilterInterlaced one buffer with interleaved channels.
 * Each picks one of three worker kinds from the element type and sewidth and keeps a single pool
 * of those threads. It publishes the images and sizes in shared fields, gives each worker a range,
 * wakes them, and blocks until every worker has called addFreeThread again. Histogram and
 * fast-morphology workers copy whole diagonals into scratch lines, erode them in one dimension and
 * write them back; auto-vectorization workers fold shifted input rows into their own output rows.
 */
package morphology.fastMorphology;

import arrays.ArrayMM;

import java.util.Arrays;

/** This class implements erosion with a 135 degree line segment
  * structuring element.
  * Three algorithms are available: a fast linear morphology algorithm that
  * computes successive minima directly on the image diagonals, a histogram
  * based algorithm (byte images), and an auto-vectorization algorithm that
  * combines shifted rows.
  */
public class ErodeSegment135 implements FastMorphology {
	/** Threads for the histogram algorithm (separeted lines)*/
	private ErodehistThread[] threadshist=null;
	/** Threads for the Fast linear Morphology algorithm (separeted lines)*/
	private ErodefmThread[] threadsfm=null;
	/** Threads for the Auto-Vectorization algorithm (separeted lines)*/
	private ErodeavThread[] threadsav=null;
	/** Threads for the histogram algorithm (separeted Fields)*/
	private ErodeInterhistThread[] threadsinterhist=null;
	/** Threads for the  Fast linear Morphology algorithm (separeted Fields)*/
	private ErodeInterfmThread[] threadsinterfm=null;
	/** Threads for the Auto-Vectorization algorithm (separeted Fields)*/
	private ErodeInteravThread[] threadsinterav=null;
	/** Number of threads waiting to be used*/
	private int nbFreeThreads=0;
	/** Algorithm used*/
	private Algorithm algo=Algorithm.Histogram;
	/** Input image*/
	private Object sigin;
	/** Output image*/
	private Object sigout;
	/** Array of input images*/
	private Object[] sigsin;
	/** Array of Output image*/
	private Object[] sigsout;
	/** Number of channels of the signal*/
	private int Channel;
	/** Size of the signal (in voxels)*/
	private int SizeX,SizeY;
	/** Type of the signal (BYTE, FLOAT...)*/
	private int Type;
	/** Width of the structuring element */
	private int sewidth;
	
	/** Constructor */
	public ErodeSegment135() {
	}
	
	/** Kill() cleans all threads (Use it before releasing the object),
	  * This method should be call after the erosion has finished (use
	  * the blocking method Filter() to wait for the threads to finish
	  */
	public synchronized void Kill(){
		// The image references are cleared first. Then every worker of each of the six pools is
		// stopped and the pool is dropped. A stopped worker returns from run without calling
		// addFreeThread, so nbFreeThreads no longer counts it. The Start methods call this before
		// building a new pool, which is why the filter methods assign the image fields only after
		// their Start call.
		sigout=null;sigin=null;
		sigsout=null;sigsin=null;
		if(threadshist!=null){
			for (int i=0;i<threadshist.length;i++){
				// The worker's own Kill sets its flag and notifies its lock, so a worker parked
				// waiting for the next job wakes and leaves run.
				threadshist[i].Kill();
				threadshist[i]=null;
			}
			threadshist=null;
		}
		if(threadsfm!=null){
			for (int i=0;i<threadsfm.length;i++){
				threadsfm[i].Kill();
				threadsfm[i]=null;
			}
			threadsfm=null;
		}
		if(threadsav!=null){
			for (int i=0;i<threadsav.length;i++){
				threadsav[i].Kill();
				threadsav[i]=null;
			}
			threadsav=null;
		}
		if(threadsinterhist!=null){
			for (int i=0;i<threadsinterhist.length;i++){
				threadsinterhist[i].Kill();
				threadsinterhist[i]=null;
			}
			threadsinterhist=null;
		}
		if(threadsinterfm!=null){
			for (int i=0;i<threadsinterfm.length;i++){
				threadsinterfm[i].Kill();
				threadsinterfm[i]=null;
			}
			threadsinterfm=null;
		}
		if(threadsinterav!=null){
			for (int i=0;i<threadsinterav.length;i++){
				threadsinterav[i].Kill();
				threadsinterav[i]=null;
			}
			threadsinterav=null;
		}
	}
	
	/**
	 * segmental erosion using multi-threads
	 * -Interlaced version.
	 * This method is used to compute an erosion, blocking.
	 * It starts threads to do the job then waits for them to finish.
	 * @param source Input image (or image part).
	 * @param sizex Size x of the input image (or image part).
	 * @param sizey Size y of the input image (or image part).
	 * @param sizez Size z of the input image (or image part).
	 * @param channel Channel of the input image (or image part).
	 * @param type Type of the image (GREY, FLOAT...)
	 * @param sewidth Width of the structuring element.
	 * @param result Output image (or image part).
	 * @param nbCPU Number of CPU used.
	 */
	public void FilterInterlaced(Object source,
			int sizex,int sizey,int sizez,int channel,
			int type,int sewidth,Object result,int nbCPU){
		// sewidth is the reach on each side of the centre pixel, so 1 means a segment of three
		// pixels and 3 a segment of seven.
		if(sewidth<1) {throw new IllegalArgumentException
			("The structuring element order must be positive.");}
		this.sewidth=sewidth;
		// For non-byte types, the fast linear morphology workers are used only for one channel and
		// sewidth above 4, because the interlaced fast workers index the buffer as a single plane.
		// Otherwise shifted rows are used. Bytes use shifted rows up to sewidth 3 and the
		// histogram beyond.
		switch(type){
		case FastMorphology.TYPE_DOUBLE : 
		case FastMorphology.TYPE_FLOAT : 
		case FastMorphology.TYPE_SHORT : 
		case FastMorphology.TYPE_INT :  if(sewidth>4&&channel==1) StartInterlacedFM(nbCPU);
		   else StartInterlacedAV(nbCPU);break;
		case FastMorphology.TYPE_BYTE :  if(sewidth<=3) StartInterlacedAV(nbCPU);else StartInterlacedHist(nbCPU);break;
		default : throw new IllegalArgumentException("Object type unknown.");
		}
		// These are set after the Start call because a Start that rebuilds the pool calls Kill,
		// which clears sigin and sigout. They must also be set before setConditions below, which
		// reads SizeX, SizeY, Type and Channel.
		sigin=source;sigout=result;
		SizeX=sizex;SizeY=sizey;
		Channel=channel;Type=type;
		
		synchronized (this){
			// Waits until every worker has registered through addFreeThread and is parked on its
			// lock; a pool started a moment ago may still be starting up. A worker registers while
			// holding its lock and releases it only inside lock.wait, so the notify below cannot
			// arrive before it waits.
			while (nbFreeThreads!=nbCPU){
				try {wait();} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
		// nbCPU must be at least 1. With 0 the pool is empty, the wait above passes at once and
		// the step division below throws ArithmeticException.
		int nbCPUm1 = nbCPU-1;
		
		// Resetting the count before any wake-up makes it count completions, because each worker
		// adds one when it loops back to wait.
		nbFreeThreads=0;
		switch(this.algo){
		case Histogram:
			{
				// Diagonals are numbered from 0 to sizex+sizey-2 in the order the workers visit
				// them: first those starting in column 0, from the bottom row up, then those
				// starting in row 0 from column 1. Each worker takes step consecutive numbers. For
				// sizex=4, sizey=3 and nbCPU=2, step is 3: worker 0 gets [0,3), the diagonals
				// starting in column 0, and worker 1 gets [3,7).
				int step = (sizex + sizey) / nbCPU ;
				for (int i = 0; i < nbCPUm1; i++){
					threadsinterhist[i].setConditions(i * step, (i + 1) * step);
					//notify the thread to restart
					synchronized (threadsinterhist[i].lock) {threadsinterhist[i].lock.notify();}
				}
				// The last worker ends at sizex+sizey, one past the highest diagonal number, so it
				// also takes the remainder of the integer division. If nbCPU exceeds sizex+sizey,
				// step is 0 and everything goes to it.
				threadsinterhist[nbCPUm1].setConditions(nbCPUm1 * step, sizex+sizey);
				//notify the thread to restart
				synchronized (threadsinterhist[nbCPUm1].lock) {threadsinterhist[nbCPUm1].lock.notify();}
				break;
				}
		case FastMorphM:
			{
				// Same split as the histogram case. setConditions of these workers throws here, in
				// the calling thread, unless Channel is 1, which the dispatch above already
				// ensures.
				int step = (sizex + sizey) / nbCPU ;
				for (int i = 0; i < nbCPUm1; i++){
					threadsinterfm[i].setConditions(i * step, (i + 1) * step);
					//notify the thread to restart
					synchronized (threadsinterfm[i].lock) {threadsinterfm[i].lock.notify();}
				}
				threadsinterfm[nbCPUm1].setConditions(nbCPUm1 * step, sizex+sizey);
				//notify the thread to restart
				synchronized (threadsinterfm[nbCPUm1].lock) {threadsinterfm[nbCPUm1].lock.notify();}
				break;
				}
		case AutoVectorization:
			{
			// Shifted-row workers split by image rows instead, the last one taking the remainder:
			// sizey=10 and nbCPU=3 give [0,3), [3,6) and [6,10).
			int step = sizey / nbCPU ;
			for (int i = 0; i < nbCPUm1; i++){
				threadsinterav[i].setConditions(i * step, (i + 1) * step);
				//notify the thread to restart
				synchronized (threadsinterav[i].lock) {threadsinterav[i].lock.notify();}
			}
			threadsinterav[nbCPUm1].setConditions(nbCPUm1 * step, sizey);
			//notify the thread to restart
			synchronized (threadsinterav[nbCPUm1].lock) {threadsinterav[nbCPUm1].lock.notify();}
			break;
			}
		default: throw new IllegalArgumentException("Unknown algorithm.");
		}
		
		//wait for the threads to finish !
		synchronized (this){
			// Returns only once every worker has finished its range and registered as free again,
			// so result is complete on return.
			while (nbFreeThreads!=nbCPU){
				try {wait();} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
	}
	
	/**
	 * Start the <i>histogram based</i> interlaced version of the algorithm.
	 * @param nbCPU Number of CPU used.
	 */
	private void StartInterlacedHist(int nbCPU){
		// algo is set even when the pool is reused, because FilterInterlaced dispatches on it.
		algo=Algorithm.Histogram;
		// A pool of this kind with the same thread count is reused. Building any pool first kills
		// all six kinds, so at most one pool exists at a time and nbFreeThreads refers to its
		// workers.
		if (threadsinterhist!=null&&threadsinterhist.length==nbCPU) return;
		Kill();
		// The old workers are gone; each new worker adds one as soon as it reaches its first wait.
		nbFreeThreads = 0;	
		threadsinterhist = new ErodeInterhistThread[nbCPU];
		//create threads
		for (int i=0;i<nbCPU;i++){
			threadsinterhist[i] = new ErodeInterhistThread();
			// A started worker registers and parks at once; the filter method waits for all of
			// them before handing out work.
			threadsinterhist[i].start();
		}
		
	}
	
	/**
	 * Start the <i>fast linear morphology</i> interlaced version of the algorithm.
	 * @param nbCPU Number of CPU used.
	 */
	private void StartInterlacedFM(int nbCPU){
		algo=Algorithm.FastMorphM;
		// Reuse and rebuild follow the same rule as the histogram pool; a different thread count
		// kills every pool.
		if (threadsinterfm!=null&&threadsinterfm.length==nbCPU) return;
		Kill();
		nbFreeThreads = 0;	
		threadsinterfm = new ErodeInterfmThread[nbCPU];
		//create threads
		for (int i=0;i<nbCPU;i++){
			threadsinterfm[i] = new ErodeInterfmThread();
			threadsinterfm[i].start();
		}
		
	}
	
	/**
	 * Start the <i>auto vectorization</i> interlaced version of the algorithm.
	 * @param nbCPU Number of CPU used.
	 */
	private void StartInterlacedAV(int nbCPU){
		algo=Algorithm.AutoVectorization;
		// Shifted-row workers hold no scratch arrays, so reusing them only needs the thread count
		// to match.
		if (threadsinterav!=null&&threadsinterav.length==nbCPU) return;
		Kill();
		nbFreeThreads = 0;
		threadsinterav = new ErodeInteravThread[nbCPU];
		//create threads
		for (int i=0;i<nbCPU;i++){
			threadsinterav[i] = new ErodeInteravThread();
			threadsinterav[i].start();
		}
	}
	
	/**
	 * 	Segmental erosion using multi-threads
	 *	This method is used to compute an erosion, blocking.
	 * 	It starts threads to do the job then waits for them to finish.
	 * @param sources Input images (or image part).
	 * @param sizex Size x of the input image (or image part).
	 * @param sizey Size y of the input image (or image part).
	 * @param sizez Size z of the input image (or image part).
	 * @param type Type of the image (GREY, FLOAT...)
	 * @param sewidth Size of the structuring element.
	 * @param results Output images (or image part).
	 * @param nbCPU Number of CPU used.
	 */
	public void Filter(Object[] sources,
			int sizex,int sizey,int sizez,int type,int sewidth,Object[] results,int nbCPU){
		if(sewidth<1) {throw new IllegalArgumentException
			("The structuring element order must be positive.");}
		this.sewidth=sewidth;
		// The per-channel buffers let the fast linear morphology workers handle any channel count,
		// so every non-byte type switches to them above sewidth 3.
		switch(type){
		case FastMorphology.TYPE_DOUBLE : 		
		case FastMorphology.TYPE_FLOAT : 
		case FastMorphology.TYPE_INT :  if(this.sewidth<=3) StartAV(nbCPU);else StartFM(nbCPU);break;
		case FastMorphology.TYPE_SHORT :  if(this.sewidth<=3) StartAV(nbCPU);else StartFM(nbCPU);break;
		case FastMorphology.TYPE_BYTE : 	if(this.sewidth<=3) StartAV(nbCPU);else StartHist(nbCPU);break;
		default : throw new IllegalArgumentException("Object type unknown.");
		}
		sigsin=sources;sigsout=results;
		// The channel count is the number of buffers, and each worker processes every channel
		// within its own range.
		SizeX=sizex;SizeY=sizey; Channel=sources.length;
		Type=type;
		
		synchronized (this){
			// Same handshake as the interlaced path: all workers must be parked before
			// setConditions and the notifications.
			while (nbFreeThreads!=nbCPU){
				try {wait();} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
		int nbCPUm1 = nbCPU-1;
		
		nbFreeThreads=0;
		switch(this.algo){
		case Histogram:
			{
				// Diagonal split as in the interlaced path, applied to every channel; each
				// channel's diagonals are numbered from 0 again.
				int step = (sizex + sizey) / nbCPU ;
				for (int i = 0; i < nbCPUm1; i++){
					threadshist[i].setConditions(i * step, (i + 1) * step);
					//notify the thread to restart
					synchronized (threadshist[i].lock) {threadshist[i].lock.notify();}
				}
				threadshist[nbCPUm1].setConditions(nbCPUm1 * step, sizex+sizey);
				//notify the thread to restart
				synchronized (threadshist[nbCPUm1].lock) {threadshist[nbCPUm1].lock.notify();}
				break;
				}
		case FastMorphM:
			{
				int step = (sizex + sizey) / nbCPU ;
				for (int i = 0; i < nbCPUm1; i++){
					threadsfm[i].setConditions(i * step, (i + 1) * step);
					//notify the thread to restart
					synchronized (threadsfm[i].lock) {threadsfm[i].lock.notify();}
				}
				threadsfm[nbCPUm1].setConditions(nbCPUm1 * step, sizex+sizey);
				//notify the thread to restart
				synchronized (threadsfm[nbCPUm1].lock) {threadsfm[nbCPUm1].lock.notify();}
				break;
				}
		case AutoVectorization:
			{
			// Row split for the shifted-row workers; a worker only writes its own output rows.
			int step = sizey / nbCPU ;
			for (int i = 0; i < nbCPUm1; i++){
				threadsav[i].setConditions(i * step, (i + 1) * step);
				//notify the thread to restart
				synchronized (threadsav[i].lock) {threadsav[i].lock.notify();}
			}
			threadsav[nbCPUm1].setConditions(nbCPUm1 * step, sizey);
			//notify the thread to restart
			synchronized (threadsav[nbCPUm1].lock) {threadsav[nbCPUm1].lock.notify();}
			break;
			}
		default: throw new IllegalArgumentException("Unknown algorithm.");
		}
		
		//wait for the threads to finish !
		synchronized (this){
			// Blocks until all workers report free again, which means all channels are written.
			while (nbFreeThreads!=nbCPU){
				try {wait();} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
	}
	
	/**
	 * Start the <i> histogram based</i> version of the algorithm.
	 * @param nbCPU Number of CPU used.
	 */
	private void StartHist(int nbCPU){
		algo=Algorithm.Histogram;
		// Reused when the thread count matches; otherwise every pool is killed and a new one is
		// built.
		if (threadshist!=null&&threadshist.length==nbCPU) return;
		Kill();
		nbFreeThreads = 0;	
		threadshist=new ErodehistThread[nbCPU];
		//create threads
		for (int i=0;i<nbCPU;i++){
			threadshist[i] = new ErodehistThread();
			threadshist[i].start();
		}
		
	}
	
	/**
	 * Start the <i>fast linear morphology</i> version of the algorithm.
	 * @param nbCPU Number of CPU used.
	 */
	private void StartFM(int nbCPU){
		algo = Algorithm.FastMorphM;
		// A matching pool is kept, and its scratch lines are resized later in setConditions if the
		// image size changed.
		if (threadsfm!=null&&threadsfm.length==nbCPU) return;
		Kill();
		nbFreeThreads = 0;		
		threadsfm = new ErodefmThread[nbCPU];	
		//create threads		
		for (int i=0;i<nbCPU;i++){
			threadsfm[i] = new ErodefmThread();
			threadsfm[i].start();
		}
		
	}
	
	/**
	 * Start the <i>auto vectorization</i> version of the algorithm.
	 * @param nbCPU Number of CPU used.
	 */
	private void StartAV(int nbCPU){
		algo=Algorithm.AutoVectorization;
		// As with the other pools, a matching thread count keeps the existing threads.
		if (threadsav!=null&&threadsav.length==nbCPU) return;
		Kill();
		nbFreeThreads = 0;	
		threadsav = new ErodeavThread[nbCPU];	
		//create threads
		for (int i=0;i<nbCPU;i++){
			threadsav[i] = new ErodeavThread();
			threadsav[i].start();
		}
		
	}
	
	/**
	 * Used by the threads to add themselves as ready to be used
	 */
	protected synchronized void addFreeThread(){
		// Called by a worker while it holds its own lock, just before it waits. notify wakes the
		// filter call blocked on this object, and that call rechecks the count.
		nbFreeThreads++;
		notify();
	}
	
	/**
	 * Threads for the algorithm histogram based
	 */
	private class ErodehistThread extends Thread{
		/** line min*/
		private int min;
		/** line max*/
		private int max;
		/** Histogram*/
		private int[] Hist = new int[256];
		/** line array*/
		private byte[] lineIn=null;
		/** line array*/
		private byte[] lineOut=null;
		/** lock for notification*/
		public final Object lock = new Object();
		/** true-> kill the thread*/
		private boolean Kill=false;
		
		
		
		/** Constructor*/
		public ErodehistThread(){}
		/** Clean the thread, for its destruction*/
		public synchronized void Kill(){
			// Drops the scratch arrays, raises the flag and notifies the lock. run checks the flag
			// right after waking, so a worker waiting for work ends without reading the dropped
			// arrays.
			this.lineOut=null;
			this.lineIn=null;
			this.Hist=null;
			this.Kill=true;
			synchronized (lock) {
				lock.notify();
			}
		}
		
		/** Set Conditions (position of the part...)*/
		public void setConditions(int min, int max){
			// Scratch lines are sized for the longest diagonal, which has at most max(SizeX,SizeY)
			// samples. They are reallocated only when that size changes, so repeated calls on
			// images of the same size reuse them.
			this.min=min;this.max=max;
			int length=Math.max(SizeX,SizeY);
			if(this.lineIn==null||(this.lineIn.length!=length)){
				lineOut=null;lineIn=null;
				lineIn=new byte[length];
				lineOut=new byte[length];
			}
		}
		
		/**
		 * Running methode of the thread
		 */
		public void run(){
			// This and buf index the input and output buffers of the current channel inside bb.
			final int This=0,buf=1;
			byte bb[][]={null,null};
			while(true){
				// Registering and waiting happen under the same lock, so the filter call's notify
				// can only arrive once this worker is waiting.
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				
				// A worker woken by Kill leaves here without touching the images.
				if(Kill) return;
				int type=Type;
				int sizex=SizeX;
				int sizey=SizeY;
				int channel=Channel;
				// Process leaves the histogram at all zeros after each line, so clearing it once
				// per job is enough.
				Arrays.fill(Hist,0);
				switch (type){
				case FastMorphology.TYPE_BYTE : 
					for(int c=0;c<channel;c++){
						bb[This] = (byte[])sigsin[c];
						bb[buf] = (byte[])sigsout[c];
						// i numbers the diagonals in the same order as the split in Filter. Only
						// diagonals with min <= i < max are processed, but i advances for the
						// skipped ones too.
						int i=0;
						int p2;
						// Diagonals starting in column 0, from the bottom row up. A step of
						// sizex+1 moves one column right and one row down, and buf2 tracks the row
						// so the walk stops at the bottom or right edge. For sizex=4 and sizey=3,
						// Y=1 visits indices 4 and 9, a length of 2.
						for(int Y=sizey-1;Y>=0;Y--){
							if(min<=i&&i<max){
							int length=0;
							p2=Y*sizex;
							for(int X=0,buf2=Y;X<sizex&&buf2<sizey;X++,p2+=(sizex+1),buf2++)
								lineIn[length++]=bb[This][p2];
							Process(lineIn,sewidth,lineOut,length);
							// The result goes back along the same diagonal in the output buffer.
							// Different diagonals never share a pixel, so workers need no locking
							// among themselves.
							p2=Y*sizex;
							for(int x=0;x<length;x++,p2+=(sizex+1)){
								bb[buf][p2]=lineOut[x];
							}
							}
							i++;
						}
						// Diagonals starting in row 0 at column X. buf2 tracks the column here,
						// and X starts at 1 because the diagonal from (0,0) was handled above.
						for(int X=1;X<sizex;X++){
							if(min<=i&&i<max){
							int length=0;
							p2=X;
							for(int Y=0,buf2=X;buf2<sizex&&Y<sizey;Y++,p2+=(sizex+1),buf2++)
								lineIn[length++]=bb[This][p2];
							Process(lineIn,sewidth,lineOut,length);
							p2=X;
							for(int x=0;x<length;x++,p2+=(sizex+1)){
								bb[buf][p2]=lineOut[x];
							}
							}
							i++;
						}
						// Releases this channel's buffers before the next channel.
						bb[buf]=null;
						bb[This]=null;
					}
					break;	
				default : 
				throw new IllegalArgumentException("Type not supported (yet).");
				}
			}
		}
				
		/**
		 * Compute erosion
		 */
		private void Process(byte[] in,int sewidth,byte[] out,int length){
			// Erodes a byte line with the window from x-sewidth to x+sewidth, clipped at both
			// ends, using the 256-entry histogram of unsigned values and a running minimum mini. A
			// line no longer than sewidth lies inside every window, so every output is the line
			// minimum and the histogram is left untouched.
			if(length<=sewidth){
				int mini=255;
				for(int x=0;x<length;x++){
					if((in[x]&0xFF)<mini) mini=in[x]&0xFF;}
				for(int x=0;x<length;out[x++]=(byte)mini);
				return;
			}
			// For lines longer than sewidth but at most twice it, the window only grows at the
			// start and only shrinks at the end. For length=5 and sewidth=3: out[0] and out[1] are
			// the minima of in[0..3] and in[0..4], out[2] and out[3] that of the whole line, and
			// out[4] that of in[1..4].
			if(length<=sewidth<<1){
				int mini=255;
				for(int x=0;x<sewidth;x++){
					int aux=in[x]&0xFF;
					Hist[aux]++;
					if(aux<mini) mini=aux;
				}				
				// The window grows on the right until the last sample is in; out[x] is then the
				// minimum of in[0..x+sewidth].
				for(int x=0;x+sewidth<length;x++){
					int aux=in[x+sewidth]&0xFF;
					Hist[aux]++;
					if(aux<mini) mini=aux;
					out[x]=(byte)mini;
				}
				int x=length-sewidth;
				// Positions below sewidth whose window also reaches the line end see the whole
				// line.
				for(;x<sewidth&&x<length;out[x++]=(byte)mini);
				// From here the window only loses samples on the left. Removing in[x-sewidth]
				// after writing out[x] prepares the window for x+1, and mini climbs to the next
				// value with a positive count, which exists because the window never empties.
				for(;x<length;x++){
					out[x]=(byte)mini;
					Hist[in[x-sewidth]&0xFF]--;
					while(Hist[mini]==0) mini++;				
				}
				// Removes the samples still counted so the histogram is all zeros for the next
				// line.
				for(x=length-sewidth;x<length;x++)
					Hist[in[x]&0xFF]--;
				return;
			}
			// General case, length above 2*sewidth: the histogram is primed with in[0..sewidth-1].
			int mini=255;
			int x=0;
			for(;x<sewidth;x++){
				int aux=in[x]&0xFF;
				Hist[aux]++;
				if(aux<mini) mini=aux;
			}
			// Head: nothing has left the window yet, so out[x] is the minimum of in[0..x+sewidth].
			for(x=0;x<sewidth;x++){
				int aux=in[x+sewidth]&0xFF;
				Hist[aux]++;
				if(aux<mini) mini=aux;
				out[x]=(byte)mini;
			}
			// Middle: the sample at x+sewidth enters, out[x] gets the minimum of
			// in[x-sewidth..x+sewidth], then in[x-sewidth] leaves. A smaller new sample lowers
			// mini directly, and mini only moves up when its own count drops to zero.
			for(;x<length-sewidth;x++){
				int aux=in[x+sewidth]&0xFF;
				Hist[aux]++;
				if(aux<mini) mini=aux;
				out[x]=(byte)mini;
				Hist[in[x-sewidth]&0xFF]--;
				while(Hist[mini]==0) mini++;				
			}
			// Tail: nothing enters any more, so the window shrinks to in[x-sewidth..length-1].
			for(x=length-sewidth;x<length;x++){
				out[x]=(byte)mini;
				Hist[in[x-sewidth]&0xFF]--;
				while(Hist[mini]==0) mini++;				
			}
			// Clears the remaining counts, in[length-sewidth..length-1], restoring the all-zero
			// histogram the next call relies on.
			for(x=length-sewidth;x<length;x++)
				Hist[in[x]&0xFF]--;
			return;
		}
		
	}
	
	/**
	 * Threads for the algorithm fast linear morphology
	 */
	private class ErodefmThread extends Thread{
		/** line min*/
		private int min;
		/** line max*/
		private int max;
		/** line array*/
		private int[] buffer=null,lineIn=null,lineOut=null;
		/** line array*/
		private float[] bufferfloat=null,lineInF=null,lineOutF=null;
		/** line array*/
		private double[] bufferdouble=null,lineInD=null,lineOutD=null;
		/** lock for notification*/
		public final Object lock = new Object();
		/** true-> kill the thread*/
		private boolean Kill=false;
		
		/** Constructor*/
		public ErodefmThread(){
		}
		/** Clean the thread, for its destruction*/
		public synchronized void Kill(){
			// Drops every scratch set and wakes the worker so it can see the flag and leave.
			this.lineOut=null;
			this.lineIn=null;
			this.buffer=null;
			this.lineOutF=null;
			this.lineInF=null;
			this.bufferfloat=null;
			this.lineOutD=null;
			this.lineInD=null;
			this.bufferdouble=null;
			this.Kill=true;
			synchronized (lock) {
				lock.notify();
			}
		}
		
		/** Set Conditions (position of the part...)*/
		public void setConditions(int min, int max){
			// Scratch arrays are chosen by Type. Int arrays serve both int and short images, and
			// the other types' arrays are dropped so that only one set is held. They are
			// reallocated when max(SizeX,SizeY) changes, and any other type throws here in the
			// calling thread.
			this.min=min;this.max=max;
			int length=Math.max(SizeX,SizeY);
			switch(Type){
			case FastMorphology.TYPE_DOUBLE : 			
				lineOut=null;lineIn=null;buffer=null;
				lineOutF=null;lineInF=null;bufferfloat=null;
				if(bufferdouble==null||bufferdouble.length!=length){
					bufferdouble=null;
					bufferdouble=new double[length];
					lineInD=new double[length];
					lineOutD=new double[length];
				}
			break;
			case FastMorphology.TYPE_FLOAT :
				lineOut=null;lineIn=null;buffer=null;
				lineOutD=null;lineInD=null;bufferdouble=null;
				if(bufferfloat==null||bufferfloat.length!=length){
					bufferfloat=null;
					bufferfloat=new float[length];
					lineInF=new float[length];
					lineOutF=new float[length];
				}
			break;
			case FastMorphology.TYPE_SHORT :
			case FastMorphology.TYPE_INT :
				lineOutD=null;lineInD=null;bufferdouble=null;
				lineOutF=null;lineInF=null;bufferfloat=null;
				if(buffer==null||buffer.length!=length){
					buffer=null;
					buffer=new int[length];
					lineIn=new int[length];
					lineOut=new int[length];
				}
			break;
			default : 
				throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
		
		/**
		 * Running methode of the thread
		 */
		public void run(){
			final int This=0,buf=1;					
			short s[][]={null,null};
			int ii[][]={null,null};
			float f[][]={null,null};
			double d[][]={null,null};
			while(true){
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				// Shared fields are read before the Kill check. For a real job they were all set
				// before the wake-up.
				int type=Type;int sizex=SizeX;int sizey=SizeY;int channel=Channel;
				if(Kill) return;
				switch (type){
				case FastMorphology.TYPE_INT : 			
					for(int c=0;c<channel;c++){						
						ii[This] = (int[])sigsin[c];
						ii[buf] = (int[])sigsout[c];		
						int i=0;
						int p2;
						// Same diagonal walk and numbering as the histogram workers, through the
						// int scratch lines.
						for(int Y=sizey-1;Y>=0;Y--){
							if(min<=i&&i<max){
							int length=0;
							p2=Y*sizex;
							for(int X=0,buf2=Y;X<sizex&&buf2<sizey;X++,p2+=(sizex+1),buf2++)
								lineIn[length++]=ii[This][p2];
							Process(lineIn,sewidth,lineOut,length);
							p2=Y*sizex;
							for(int x=0;x<length;x++,p2+=(sizex+1)){
								ii[buf][p2]=lineOut[x];
							}
							}
							i++;
						}
						for(int X=1;X<sizex;X++){
							if(min<=i&&i<max){
							int length=0;
							p2=X;
							for(int Y=0,buf2=X;buf2<sizex&&Y<sizey;Y++,p2+=(sizex+1),buf2++)
								lineIn[length++]=ii[This][p2];
							Process(lineIn,sewidth,lineOut,length);
							p2=X;
							for(int x=0;x<length;x++,p2+=(sizex+1)){
								ii[buf][p2]=lineOut[x];
							}
							}
							i++;
						}
						ii[buf]=null;ii[This]=null;
					}
					break;
				case FastMorphology.TYPE_SHORT : 				
					for(int c=0;c<channel;c++){			
						s[This] = (short[])sigsin[c];
						s[buf] = (short[])sigsout[c];
						int i=0;
						int p2;
						for(int Y=sizey-1;Y>=0;Y--){
							if(min<=i&&i<max){
							int length=0;
							p2=Y*sizex;
							for(int X=0,buf2=Y;X<sizex&&buf2<sizey;X++,p2+=(sizex+1),buf2++)
								lineIn[length++]=(int)s[This][p2]&0xffff;
							Process(lineIn,sewidth,lineOut,length);
							p2=Y*sizex;
							for(int x=0;x<length;x++,p2+=(sizex+1)){
								s[buf][p2]=(short)lineOut[x];
							}
							}
							i++;
						}
						for(int X=1;X<sizex;X++){
							if(min<=i&&i<max){
							int length=0;
							p2=X;
							for(int Y=0,buf2=X;buf2<sizex&&Y<sizey;Y++,p2+=(sizex+1),buf2++)
								lineIn[length++]=(int)s[This][p2]&0xffff;
							Process(lineIn,sewidth,lineOut,length);
							p2=X;
							for(int x=0;x<length;x++,p2+=(sizex+1)){
								s[buf][p2]=(short)lineOut[x];
							}
							}
							i++;
						}
						s[buf]=null;s[This]=null;
					}
					break;
				// Float images use lineInF, lineOutF and bufferfloat, allocated by setConditions
				// for this type.
				case FastMorphology.TYPE_FLOAT : 			
					for(int c=0;c<channel;c++){						
						f[This] = (float[])sigsin[c];
						f[buf] = (float[])sigsout[c];	
						int i=0;
						int p2;
						for(int Y=sizey-1;Y>=0;Y--){
							if(min<=i&&i<max){
							int length=0;
							p2=Y*sizex;
							for(int X=0,buf2=Y;X<sizex&&buf2<sizey;X++,p2+=(sizex+1),buf2++)
								lineInF[length++]=f[This][p2];
							Process(lineInF,sewidth,lineOutF,length);
							p2=Y*sizex;
							for(int x=0;x<length;x++,p2+=(sizex+1)){
								f[buf][p2]=lineOutF[x];
							}
							}
							i++;
						}
						for(int X=1;X<sizex;X++){
							if(min<=i&&i<max){
							int length=0;
							p2=X;
							for(int Y=0,buf2=X;buf2<sizex&&Y<sizey;Y++,p2+=(sizex+1),buf2++)
								lineInF[length++]=f[This][p2];
							Process(lineInF,sewidth,lineOutF,length);
							p2=X;
							for(int x=0;x<length;x++,p2+=(sizex+1)){
								f[buf][p2]=lineOutF[x];
							}
							}
							i++;
						}
						f[buf]=null;f[This]=null;
					}
					break;
				// Double images use the double scratch set, allocated by setConditions for this
				// type.
				case FastMorphology.TYPE_DOUBLE :			
					for(int c=0;c<channel;c++){						
						d[This] = (double[])sigsin[c];
						d[buf] = (double[])sigsout[c];
						int i=0;
						int p2;
						for(int Y=sizey-1;Y>=0;Y--){
							if(min<=i&&i<max){
							int length=0;
							p2=Y*sizex;
							for(int X=0,buf2=Y;X<sizex&&buf2<sizey;X++,p2+=(sizex+1),buf2++)
								lineInD[length++]=d[This][p2];
							Process(lineInD,sewidth,lineOutD,length);
							p2=Y*sizex;
							for(int x=0;x<length;x++,p2+=(sizex+1)){
								d[buf][p2]=lineOutD[x];
							}
							}
							i++;
						}
						for(int X=1;X<sizex;X++){
							if(min<=i&&i<max){
							int length=0;
							p2=X;
							for(int Y=0,buf2=X;buf2<sizex&&Y<sizey;Y++,p2+=(sizex+1),buf2++)
								lineInD[length++]=d[This][p2];
							Process(lineInD,sewidth,lineOutD,length);
							p2=X;
							for(int x=0;x<length;x++,p2+=(sizex+1)){
								d[buf][p2]=lineOutD[x];
							}
							}
							i++;
						}
						d[buf]=null;d[This]=null;
					}
					break;
				default : 
					throw new IllegalArgumentException("Type not supported (yet).");
				}
			}
		}
		
		/**
		 * One-dimensional erosion in two passes with buffer as the intermediate line. The first
		 * pass walks F forward and stores its values reversed in buffer. The second walks buffer
		 * forward, which visits the line backwards, and stores its values reversed again, so
		 * result comes out in the original order. For F=[3,1,4,2] and strpdist=1, buffer becomes
		 * [2,1,1,3], which is [3,1,1,2] reversed, and result becomes [1,1,1,2].
		 */
		private void Process(int[] F,int strpdist,int[] result,int length){
			int nbprop=0;
			final int l1=length-1;
			// Past this index fewer than strpdist samples follow; in that last stretch T keeps the
			// lowest sample seen.
			final int sizexsewidth1=l1-strpdist;
			// MAX_VALUE acts as a neutral start, so the first comparisons take F[0].
			int T=Integer.MAX_VALUE;
			int G=Integer.MAX_VALUE;
			int T_pre;
			int G_pre;
			int rowval;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval=F[x];
				if(x> sizexsewidth1){
					if(T_pre>rowval) {T=rowval;}
					else {T=T_pre;}
				}
				else {T=Integer.MAX_VALUE;}
				// G carries an earlier smaller value forward while it stays below the current
				// sample, for at most strpdist steps counted in nbprop. Otherwise G restarts at
				// the current sample, or at T when the carried value expires inside the last
				// stretch.
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(x>sizexsewidth1&&nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Integer.MAX_VALUE;
					nbprop=0;
				}
				// The first strpdist outputs have no sample strpdist back; later ones also take
				// F[x-strpdist]. Writing at l1-x reverses the line for the second pass.
				if(x-strpdist<0) buffer[l1-x]=G;
				else{buffer[l1-x]=Math.min(G, F[x-strpdist]);}				
			}
			
			// The second pass starts from fresh state, including nbprop, which the first pass may
			// leave positive.
			T=Integer.MAX_VALUE;
			G=Integer.MAX_VALUE;
			nbprop=0;
			rowval=Integer.MAX_VALUE;
			int rowval_pre=Integer.MAX_VALUE;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval_pre=rowval;
				rowval= buffer[x];
				// T is reset to MAX_VALUE whenever G restarts. It keeps the lowest value that
				// arrived below its predecessor, and it replaces G once a carried value has been
				// carried strpdist times.
				if(x==0){T=rowval;}
				else if(rowval<rowval_pre&&T>rowval) {T=rowval;}
				else {T=T_pre;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Integer.MAX_VALUE;
					nbprop=0;
				}
				// result is again filled from the end. From x = strpdist on, the value strpdist
				// back in buffer is also included.
				if(x<strpdist) result[l1-x]=G;
				else{result[l1-x]=Math.min(G, buffer[x-strpdist]);}				
			}
		}
		
		/**
		 * Same two passes as the int version, with double values and bufferdouble.
		 */
		private void Process(double[] F,int strpdist,double[] result,int length){
			int nbprop=0;
			final int l1=length-1;
			final int sizexsewidth1=l1-strpdist;
			double T=Double.MAX_VALUE;
			double G=Double.MAX_VALUE;
			double T_pre;
			double G_pre;
			double rowval;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval=F[x];
				if(x> sizexsewidth1){
					if(T_pre>rowval) {T=rowval;}
					else {T=T_pre;}
				}
				else {T=Double.MAX_VALUE;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(x>sizexsewidth1&&nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Double.MAX_VALUE;
					nbprop=0;
				}
				if(x-strpdist<0) bufferdouble[l1-x]=G;
				else{bufferdouble[l1-x]=Math.min(G, F[x-strpdist]);}				
			}
			
			T=Double.MAX_VALUE;
			G=Double.MAX_VALUE;
			nbprop=0;
			rowval=Double.MAX_VALUE;
			double rowval_pre=Double.MAX_VALUE;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval_pre=rowval;
				rowval= bufferdouble[x];
				if(x==0){T=rowval;}
				else if(rowval<rowval_pre&&T>rowval) {T=rowval;}
				else {T=T_pre;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Double.MAX_VALUE;
					nbprop=0;
				}
				if(x<strpdist) result[l1-x]=G;
				else{result[l1-x]=Math.min(G, bufferdouble[x-strpdist]);}				
			}
		}
		/**
		 * Same two passes as the int version, with float values and bufferfloat.
		 */
		private void Process(float[] F,int strpdist,float[] result,int length){
			int nbprop=0;
			final int l1=length-1;
			final int sizexsewidth1=l1-strpdist;
			float T=Float.MAX_VALUE;
			float G=Float.MAX_VALUE;
			float T_pre;
			float G_pre;
			float rowval;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval=F[x];
				if(x> sizexsewidth1){
					if(T_pre>rowval) {T=rowval;}
					else {T=T_pre;}
				}
				else {T=Float.MAX_VALUE;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(x>sizexsewidth1&&nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Float.MAX_VALUE;
					nbprop=0;
				}
				if(x-strpdist<0) bufferfloat[l1-x]=G;
				else{bufferfloat[l1-x]=Math.min(G, F[x-strpdist]);}				
			}
			
			T=Float.MAX_VALUE;
			G=Float.MAX_VALUE;
			nbprop=0;
			rowval=Float.MAX_VALUE;
			float rowval_pre=Float.MAX_VALUE;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval_pre=rowval;
				rowval= bufferfloat[x];
				if(x==0){T=rowval;}
				else if(rowval<rowval_pre&&T>rowval) {T=rowval;}
				else {T=T_pre;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Float.MAX_VALUE;
					nbprop=0;
				}
				if(x<strpdist) result[l1-x]=G;
				else{result[l1-x]=Math.min(G, bufferfloat[x-strpdist]);}				
			}
		}
	}
	
	/**
	 * Threads for the algorithm auto-vectorization
	 */
	private class ErodeavThread extends Thread{
		/** line min*/
		private int min;
		/** line max*/
		private int max;
		/** lock for notification*/
		public final Object lock = new Object();
		/** true-> kill the thread*/
		private boolean Kill=false;
		
		/** Constructor*/
		public ErodeavThread(){}
		/** Clean the thread, for its destruction*/
		public synchronized void Kill(){
			// These workers hold no scratch arrays; only the flag and the wake-up are needed.
			this.Kill=true;
			synchronized (lock) {
				lock.notify();
			}
		}
		
		/** Set Conditions (position of the part...)*/
		public void setConditions(int min, int max){
			// Only a row range is stored. Rows are built in place in the output buffers, so no
			// scratch lines are needed.
			this.min=min;this.max=max;
		}
		
		/**
		 * Running methode of the thread
		 */
		public void run(){
			byte bb[][]={null,null};
			short shs[][]={null,null};
			int in[][]={null,null};
			float fl[][]={null,null};
			double dou[][]={null,null};
			while(true){
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				if(Kill) return;
				int type=Type;
				int sizex=SizeX;
				int sizey=SizeY;
				int channel=Channel;
				switch (type){
				// Byte and short rows use the Unsigned variant of ArrayMM, matching the unsigned
				// reading of these types in the other workers.
				case FastMorphology.TYPE_BYTE :  
					for(int c=0;c<channel;c++){			
						bb[0] = (byte[])sigsin[c];
						bb[1] = (byte[])sigsout[c];
						// For each row in the range, the input row is copied, then rows above and
						// below, shifted one column per row along the diagonal, are combined into
						// it. Output pixel (c,y) meets input pixel (c+s,y+s) for every s from
						// -sewidth to sewidth that stays inside the image.
						for(int y=min,pos=y*sizex;y<max;y++,pos+=sizex){
							// Only this worker writes these output rows, but neighbouring input
							// rows are read throughout. The result stays correct only while the
							// output buffers are separate from the inputs.
							System.arraycopy(bb[0],pos,bb[1],pos,sizex);
							// Rows above, s<0: input row y+s from column 0 lines up with output
							// columns -s onwards, over sizex+s pixels, and p>=0 stops at the top
							// edge. For sizex=5 and s=-2, output columns 2 to 4 meet input columns
							// 0 to 2 of row y-2.
							for(int s=-1,p=pos-sizex;s>=-sewidth&&p>=0;s--,p-=sizex)
								ArrayMM.MinimumUnsigned(bb[0],p,bb[1],pos-s,bb[1],pos-s,sizex+s);
							// Rows below, s>0: input row y+s from column s lines up with output
							// columns 0 to sizex-s-1, and y+s<sizey stops at the bottom edge. For
							// sizex=5 and s=2, output columns 0 to 2 meet input columns 2 to 4 of
							// row y+2.
							for(int s=1,p=pos+sizex;s<=sewidth&&y+s<sizey;s++,p+=sizex)
								ArrayMM.MinimumUnsigned(bb[0],p+s,bb[1],pos,bb[1],pos,sizex-s);
						}
						bb[1]=null;bb[0]=null;
					}
					break;
				case FastMorphology.TYPE_SHORT : 
					for(int c=0;c<channel;c++){
						shs[0] = (short[])sigsin[c];
						shs[1] = (short[])sigsout[c];
						for(int y=min,pos=y*sizex;y<max;y++,pos+=sizex){
							System.arraycopy(shs[0],pos,shs[1],pos,sizex);
							for(int s=-1,p=pos-sizex;s>=-sewidth&&p>=0;s--,p-=sizex)
								ArrayMM.MinimumUnsigned(shs[0],p,shs[1],pos-s,shs[1],pos-s,sizex+s);
							for(int s=1,p=pos+sizex;s<=sewidth&&y+s<sizey;s++,p+=sizex)
								ArrayMM.MinimumUnsigned(shs[0],p+s,shs[1],pos,shs[1],pos,sizex-s);
						}
						shs[1]=null;shs[0]=null;
					}
					break;
				// Int, float and double rows follow the same shifts with ArrayMM.Minimum.
				case FastMorphology.TYPE_INT :  
					for(int c=0;c<channel;c++){
						in[0] = (int[])sigsin[c];
						in[1] = (int[])sigsout[c];
						for(int y=min,pos=y*sizex;y<max;y++,pos+=sizex){
							System.arraycopy(in[0],pos,in[1],pos,sizex);
							for(int s=-1,p=pos-sizex;s>=-sewidth&&p>=0;s--,p-=sizex)
								ArrayMM.Minimum(in[0],p,in[1],pos-s,in[1],pos-s,sizex+s);
							for(int s=1,p=pos+sizex;s<=sewidth&&y+s<sizey;s++,p+=sizex)
								ArrayMM.Minimum(in[0],p+s,in[1],pos,in[1],pos,sizex-s);
						}
						in[1]=null;in[0]=null;
					}
					break;
				case FastMorphology.TYPE_FLOAT : 
					for(int c=0;c<channel;c++){
						fl[0] = (float[])sigsin[c];
						fl[1] = (float[])sigsout[c];
						for(int y=min,pos=y*sizex;y<max;y++,pos+=sizex){
							System.arraycopy(fl[0],pos,fl[1],pos,sizex);
							for(int s=-1,p=pos-sizex;s>=-sewidth&&p>=0;s--,p-=sizex)
								ArrayMM.Minimum(fl[0],p,fl[1],pos-s,fl[1],pos-s,sizex+s);
							for(int s=1,p=pos+sizex;s<=sewidth&&y+s<sizey;s++,p+=sizex)
								ArrayMM.Minimum(fl[0],p+s,fl[1],pos,fl[1],pos,sizex-s);
						}
						fl[1]=null;fl[0]=null;
					}
					break;
				case FastMorphology.TYPE_DOUBLE : 
					for(int c=0;c<channel;c++){
						dou[0] = (double[])sigsin[c];
						dou[1] = (double[])sigsout[c];
						for(int y=min,pos=y*sizex;y<max;y++,pos+=sizex){
							System.arraycopy(dou[0],pos,dou[1],pos,sizex);
							for(int s=-1,p=pos-sizex;s>=-sewidth&&p>=0;s--,p-=sizex)
								ArrayMM.Minimum(dou[0],p,dou[1],pos-s,dou[1],pos-s,sizex+s);
							for(int s=1,p=pos+sizex;s<=sewidth&&y+s<sizey;s++,p+=sizex)
								ArrayMM.Minimum(dou[0],p+s,dou[1],pos,dou[1],pos,sizex-s);
						}
						dou[1]=null;dou[0]=null;
					}
					break;
				default : 
					throw new IllegalArgumentException("Type not supported (yet).");
				}   
			}
		}
	}


	/**
	 * Threads for the algorithm histogram based
	 */
	private class ErodeInterhistThread extends Thread{
		/** line min*/
		private int min;
		/** line max*/
		private int max;
		/** Histogram*/
		private int[] Hist = new int[256];
		/** line array*/
		private byte[] lineIn=null;
		/** line array*/
		private byte[] lineOut=null;
		/** lock for notification*/
		public final Object lock = new Object();
		/** true-> kill the thread*/
		private boolean Kill=false;
		
		/** Constructor*/
		public ErodeInterhistThread(){}
		/** Clean the thread, for its destruction*/
		public synchronized void Kill(){
			this.lineOut=null;
			this.lineIn=null;
			this.Hist=null;
			this.Kill=true;
			synchronized (lock) {
				lock.notify();
			}
		}
		
		/** Set Conditions (position of the part...)*/
		public void setConditions(int min, int max){
			// Same sizing rule as the per-channel histogram worker: one diagonal of one channel
			// never exceeds max(SizeX,SizeY) samples.
			this.min=min;this.max=max;
			int length=Math.max(SizeX,SizeY);
			if(this.lineIn==null||(this.lineIn.length!=length)){
				lineOut=null;lineIn=null;
				lineIn=new byte[length];
				lineOut=new byte[length];
			}
		}
		
		/**
		 * Running methode of the thread
		 */
		public void run(){
			while(true){
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				
				if(Kill) return;
				int type=Type;
				int sizex=SizeX;
				int sizey=SizeY;
				int channel=Channel;
				// With interleaved channels, one pixel step is channel elements, so one row spans
				// sizex*channel elements and one diagonal step spans (sizex+1)*channel.
				int sizexchannel = sizex * channel;
				int sizex1channel = (sizex + 1) * channel;
				int p2;
				Arrays.fill(Hist,0);
				switch (type){
				case FastMorphology.TYPE_BYTE : 
					byte[] bbin  = (byte[])sigin;
					byte[] bbout = (byte[])sigout;
					// Each channel walks its own diagonals, and i restarts at 0 per channel so the
					// same min..max range applies to every channel.
					for(int c=0;c<channel;c++){
						int i=0;
						// pos is column 0 of row Y for channel c and moves up one row per
						// diagonal. For sizex=4, channel=3, c=1 and Y=1, pos is 13, and the next
						// sample, 28, is row 2, column 1, channel 1.
						for(int Y=sizey-1, pos=Y*sizex*channel + c;Y>=0;Y--,pos-=sizexchannel){
							if(min<=i&&i<max){
							int length=0;
							p2=pos;
							for(int X=0,buf2=Y;X<sizex&&buf2<sizey;X++,p2+=sizex1channel,buf2++)
								lineIn[length++]=bbin[p2];
							Process(lineIn, sewidth, lineOut, length);
							p2=pos;
							for(int x=0;x<length;x++,p2+=sizex1channel) bbout[p2]=lineOut[x];
							}
							i++;
						}
						// pos is row 0, column X for channel c, advancing one pixel, that is
						// channel elements, per diagonal.
						for(int X=1,pos=channel+c;X<sizex;X++,pos+=channel){
							if(min<=i&&i<max){
							int length=0;
							p2=pos;
							for(int Y=0,buf2=X;buf2<sizex&&Y<sizey;Y++,p2+=sizex1channel,buf2++)
								lineIn[length++]=bbin[p2];
							Process(lineIn, sewidth, lineOut, length);
							p2=pos;
							for(int x=0;x<length;x++,p2+=sizex1channel) bbout[p2]=lineOut[x];
							}
							i++;
						}
					}
					bbout = null;bbin = null;
					break;	
				default : 
				throw new IllegalArgumentException("Type not supported (yet).");
				}
			}
		}
				
		/**
		 * Compute erosion
		 */
		private void Process(byte[] in,int sewidth,byte[] out,int length){
			// Same histogram erosion as the per-channel worker, relying on the same all-zero
			// histogram between lines.
			if(length<=sewidth){
				int mini=255;
				for(int x=0;x<length;x++){
					if((in[x]&0xFF)<mini) mini=in[x]&0xFF;}
				for(int x=0;x<length;out[x++]=(byte)mini);
				return;
			}
			// Lines up to twice sewidth long only grow the window at the start and shrink it at
			// the end.
			if(length<=sewidth<<1){
				int mini=255;
				for(int x=0;x<sewidth;x++){
					int aux=in[x]&0xFF;
					Hist[aux]++;
					if(aux<mini) mini=aux;
				}				
				for(int x=0;x+sewidth<length;x++){
					int aux=in[x+sewidth]&0xFF;
					Hist[aux]++;
					if(aux<mini) mini=aux;
					out[x]=(byte)mini;
				}
				int x=length-sewidth;
				for(;x<sewidth&&x<length;out[x++]=(byte)mini);
				for(;x<length;x++){
					out[x]=(byte)mini;
					Hist[in[x-sewidth]&0xFF]--;
					while(Hist[mini]==0) mini++;				
				}
				for(x=length-sewidth;x<length;x++)
					Hist[in[x]&0xFF]--;
				return;
			}
			// General case: prime with in[0..sewidth-1], then head, middle and tail as in the
			// per-channel version.
			int mini=255;
			int x=0;
			for(;x<sewidth;x++){
				int aux=in[x]&0xFF;
				Hist[aux]++;
				if(aux<mini) mini=aux;
			}
			for(x=0;x<sewidth;x++){
				int aux=in[x+sewidth]&0xFF;
				Hist[aux]++;
				if(aux<mini) mini=aux;
				out[x]=(byte)mini;
			}
			for(;x<length-sewidth;x++){
				int aux=in[x+sewidth]&0xFF;
				Hist[aux]++;
				if(aux<mini) mini=aux;
				out[x]=(byte)mini;
				Hist[in[x-sewidth]&0xFF]--;
				while(Hist[mini]==0) mini++;				
			}
			for(x=length-sewidth;x<length;x++){
				out[x]=(byte)mini;
				Hist[in[x-sewidth]&0xFF]--;
				while(Hist[mini]==0) mini++;				
			}
			// Restores the all-zero histogram for the next line of this job.
			for(x=length-sewidth;x<length;x++)
				Hist[in[x]&0xFF]--;
			return;
		}
		
	}
	
	/**
	 * Threads for the algorithm fast linear morphology
	 */
	private class ErodeInterfmThread extends Thread{
		/** line min*/
		private int min;
		/** line max*/
		private int max;
		/** line array*/
		private int[] buffer=null,lineIn=null,lineOut=null;
		/** line array*/
		private float[] bufferfloat=null,lineInF=null,lineOutF=null;
		/** line array*/
		private double[] bufferdouble=null,lineInD=null,lineOutD=null;
		/** lock for notification*/
		public final Object lock = new Object();
		/** true-> kill the thread*/
		private boolean Kill=false;
		
		/** Constructor*/
		public ErodeInterfmThread(){
		}
		/** Clean the thread, for its destruction*/
		public synchronized void Kill(){
			this.lineOut=null;
			this.lineIn=null;
			this.buffer=null;
			this.lineOutF=null;
			this.lineInF=null;
			this.bufferfloat=null;
			this.lineOutD=null;
			this.lineInD=null;
			this.bufferdouble=null;
			this.Kill=true;
			synchronized (lock) {
				lock.notify();
			}
		}
		
		/** Set Conditions (position of the part...)*/
		public void setConditions(int min, int max){
			// Channel is checked here, in the calling thread, before any worker is woken, because
			// run indexes the buffer as a single plane.
			if(Channel!=1) throw new IllegalArgumentException("Only single channel supported (so far).");
			this.min=min;this.max=max;
			int length=Math.max(SizeX,SizeY);
			switch(Type){
			case FastMorphology.TYPE_DOUBLE : 			
				lineOut=null;lineIn=null;buffer=null;
				lineOutF=null;lineInF=null;bufferfloat=null;
				if(bufferdouble==null||bufferdouble.length!=length){
					bufferdouble=null;
					bufferdouble=new double[length];
					lineInD=new double[length];
					lineOutD=new double[length];
				}
			break;
			case FastMorphology.TYPE_FLOAT :
				lineOut=null;lineIn=null;buffer=null;
				lineOutD=null;lineInD=null;bufferdouble=null;
				if(bufferfloat==null||bufferfloat.length!=length){
					bufferfloat=null;
					bufferfloat=new float[length];
					lineInF=new float[length];
					lineOutF=new float[length];
				}
			break;
			case FastMorphology.TYPE_SHORT :
			case FastMorphology.TYPE_INT :
				lineOutD=null;lineInD=null;bufferdouble=null;
				lineOutF=null;lineInF=null;bufferfloat=null;
				if(buffer==null||buffer.length!=length){
					buffer=null;
					buffer=new int[length];
					lineIn=new int[length];
					lineOut=new int[length];
				}
			break;
			default : 
				throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
		
		/**
		 * Running methode of the thread
		 */
		public void run(){
			while(true){
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				// Shared fields are read before the Kill check, as in the per-channel fast worker.
				int type=Type;int sizex=SizeX;int sizey=SizeY;
				if(Kill) return;
				int i;
				int p2;
				switch (type){
				case FastMorphology.TYPE_INT : 			
					int[] ibin  = (int[])sigin;
					int[] ibout = (int[])sigout;		
					// One buffer holds the whole single-channel image, so the diagonal walk is the
					// per-channel fast worker's walk for one channel.
					i=0;
					for(int Y=sizey-1;Y>=0;Y--){
						if(min<=i&&i<max){
						int length=0;
						p2=Y*sizex;
						for(int X=0,buf2=Y;X<sizex&&buf2<sizey;X++,p2+=(sizex+1),buf2++)
							lineIn[length++]=ibin[p2];
						Process(lineIn,sewidth,lineOut,length);
						p2=Y*sizex;
						for(int x=0;x<length;x++,p2+=(sizex+1)){
							ibout[p2]=lineOut[x];
						}
						}
						i++;
					}
					for(int X=1;X<sizex;X++){
						if(min<=i&&i<max){
						int length=0;
						p2=X;
						for(int Y=0,buf2=X;buf2<sizex&&Y<sizey;Y++,p2+=(sizex+1),buf2++)
							lineIn[length++]=ibin[p2];
						Process(lineIn,sewidth,lineOut,length);
						p2=X;
						for(int x=0;x<length;x++,p2+=(sizex+1)){
							ibout[p2]=lineOut[x];
						}
						}
						i++;
					}
					ibout=null;ibin=null;
				break;
				case FastMorphology.TYPE_SHORT : 				
					short[] sbin = (short[])sigin;
					short[] sbout = (short[])sigout;
					i=0;
					for(int Y=sizey-1;Y>=0;Y--){
						if(min<=i&&i<max){
						int length=0;
						p2=Y*sizex;
						for(int X=0,buf2=Y;X<sizex&&buf2<sizey;X++,p2+=(sizex+1),buf2++)
							lineIn[length++]=(int)sbin[p2]&0xffff;
						Process(lineIn,sewidth,lineOut,length);
						p2=Y*sizex;
						for(int x=0;x<length;x++,p2+=(sizex+1)){
							sbout[p2]=(short)lineOut[x];
						}
						}
						i++;
					}
					for(int X=1;X<sizex;X++){
						if(min<=i&&i<max){
						int length=0;
						p2=X;
						for(int Y=0,buf2=X;buf2<sizex&&Y<sizey;Y++,p2+=(sizex+1),buf2++)
							lineIn[length++]=(int)sbin[p2]&0xffff;
						Process(lineIn,sewidth,lineOut,length);
						p2=X;
						for(int x=0;x<length;x++,p2+=(sizex+1)){
							sbout[p2]=(short)lineOut[x];
						}
						}
						i++;
					}
					sbout=null;sbin=null;
				break;
				// Float images go through lineInF and lineOutF and the float Process.
				case FastMorphology.TYPE_FLOAT : 			
					float[] fbin = (float[])sigin;	
					float[] fbout = (float[])sigout;
					i=0;
					for(int Y=sizey-1;Y>=0;Y--){
						if(min<=i&&i<max){
						int length=0;
						p2=Y*sizex;
						for(int X=0,buf2=Y;X<sizex&&buf2<sizey;X++,p2+=(sizex+1),buf2++)
							lineInF[length++]=fbin[p2];
						Process(lineInF,sewidth,lineOutF,length);
						p2=Y*sizex;
						for(int x=0;x<length;x++,p2+=(sizex+1)){
							fbout[p2]=lineOutF[x];
						}
						}
						i++;
					}
					for(int X=1;X<sizex;X++){
						if(min<=i&&i<max){
						int length=0;
						p2=X;
						for(int Y=0,buf2=X;buf2<sizex&&Y<sizey;Y++,p2+=(sizex+1),buf2++)
							lineInF[length++]=fbin[p2];
						Process(lineInF,sewidth,lineOutF,length);
						p2=X;
						for(int x=0;x<length;x++,p2+=(sizex+1)){
							fbout[p2]=lineOutF[x];
						}
						}
						i++;
					}
					fbout=null;fbin=null;
				break;
				// Double images go through lineInD and lineOutD and the double Process.
				case FastMorphology.TYPE_DOUBLE :			
					double[] dbin = (double[])sigin;
					double[] dbout = (double[])sigout;
					i=0;
					for(int Y=sizey-1;Y>=0;Y--){
						if(min<=i&&i<max){
						int length=0;
						p2=Y*sizex;
						for(int X=0,buf2=Y;X<sizex&&buf2<sizey;X++,p2+=(sizex+1),buf2++)
							lineInD[length++]=dbin[p2];
						Process(lineInD,sewidth,lineOutD,length);
						p2=Y*sizex;
						for(int x=0;x<length;x++,p2+=(sizex+1)){
							dbout[p2]=lineOutD[x];
						}
						}
						i++;
					}
					for(int X=1;X<sizex;X++){
						if(min<=i&&i<max){
						int length=0;
						p2=X;
						for(int Y=0,buf2=X;buf2<sizex&&Y<sizey;Y++,p2+=(sizex+1),buf2++)
							lineInD[length++]=dbin[p2];
						Process(lineInD,sewidth,lineOutD,length);
						p2=X;
						for(int x=0;x<length;x++,p2+=(sizex+1)){
							dbout[p2]=lineOutD[x];
						}
						}
						i++;
					}
					dbout=null;dbin=null;
				break;
				default : 
					throw new IllegalArgumentException("Type not supported (yet).");
				}
			}
		}
		
		/**
		 * Same two-pass erosion as the per-channel fast worker. For F=[5,2,6] and strpdist=1,
		 * buffer becomes [2,2,5] and result [2,2,2].
		 */
		private void Process(int[] F,int strpdist,int[] result,int length){
			int nbprop=0;
			final int l1=length-1;
			final int sizexsewidth1=l1-strpdist;
			int T=Integer.MAX_VALUE;
			int G=Integer.MAX_VALUE;
			int T_pre;
			int G_pre;
			int rowval;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval=F[x];
				if(x> sizexsewidth1){
					if(T_pre>rowval) {T=rowval;}
					else {T=T_pre;}
				}
				else {T=Integer.MAX_VALUE;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(x>sizexsewidth1&&nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Integer.MAX_VALUE;
					nbprop=0;
				}
				if(x-strpdist<0) buffer[l1-x]=G;
				else{buffer[l1-x]=Math.min(G, F[x-strpdist]);}				
			}
			
			T=Integer.MAX_VALUE;
			G=Integer.MAX_VALUE;
			nbprop=0;
			rowval=Integer.MAX_VALUE;
			int rowval_pre=Integer.MAX_VALUE;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval_pre=rowval;
				rowval= buffer[x];
				if(x==0){T=rowval;}
				else if(rowval<rowval_pre&&T>rowval) {T=rowval;}
				else {T=T_pre;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Integer.MAX_VALUE;
					nbprop=0;
				}
				if(x<strpdist) result[l1-x]=G;
				else{result[l1-x]=Math.min(G, buffer[x-strpdist]);}				
			}
		}
		
		/**
		 * Double version of the same two passes, using bufferdouble as the intermediate line.
		 */
		private void Process(double[] F,int strpdist,double[] result,int length){
			int nbprop=0;
			final int l1=length-1;
			final int sizexsewidth1=l1-strpdist;
			double T=Double.MAX_VALUE;
			double G=Double.MAX_VALUE;
			double T_pre;
			double G_pre;
			double rowval;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval=F[x];
				if(x> sizexsewidth1){
					if(T_pre>rowval) {T=rowval;}
					else {T=T_pre;}
				}
				else {T=Double.MAX_VALUE;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(x>sizexsewidth1&&nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Double.MAX_VALUE;
					nbprop=0;
				}
				if(x-strpdist<0) bufferdouble[l1-x]=G;
				else{bufferdouble[l1-x]=Math.min(G, F[x-strpdist]);}				
			}
			
			T=Double.MAX_VALUE;
			G=Double.MAX_VALUE;
			nbprop=0;
			rowval=Double.MAX_VALUE;
			double rowval_pre=Double.MAX_VALUE;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval_pre=rowval;
				rowval= bufferdouble[x];
				if(x==0){T=rowval;}
				else if(rowval<rowval_pre&&T>rowval) {T=rowval;}
				else {T=T_pre;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Double.MAX_VALUE;
					nbprop=0;
				}
				if(x<strpdist) result[l1-x]=G;
				else{result[l1-x]=Math.min(G, bufferdouble[x-strpdist]);}				
			}
		}
		/**
		 * Float version of the same two passes, using bufferfloat as the intermediate line.
		 */
		private void Process(float[] F,int strpdist,float[] result,int length){
			int nbprop=0;
			final int l1=length-1;
			final int sizexsewidth1=l1-strpdist;
			float T=Float.MAX_VALUE;
			float G=Float.MAX_VALUE;
			float T_pre;
			float G_pre;
			float rowval;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval=F[x];
				if(x> sizexsewidth1){
					if(T_pre>rowval) {T=rowval;}
					else {T=T_pre;}
				}
				else {T=Float.MAX_VALUE;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(x>sizexsewidth1&&nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Float.MAX_VALUE;
					nbprop=0;
				}
				if(x-strpdist<0) bufferfloat[l1-x]=G;
				else{bufferfloat[l1-x]=Math.min(G, F[x-strpdist]);}				
			}
			
			T=Float.MAX_VALUE;
			G=Float.MAX_VALUE;
			nbprop=0;
			rowval=Float.MAX_VALUE;
			float rowval_pre=Float.MAX_VALUE;
			for(int x=0;x<length;x++){
				T_pre=T;
				G_pre=G;
				rowval_pre=rowval;
				rowval= bufferfloat[x];
				if(x==0){T=rowval;}
				else if(rowval<rowval_pre&&T>rowval) {T=rowval;}
				else {T=T_pre;}
				if(G_pre<rowval&&nbprop<strpdist){
					G=G_pre;
					nbprop++;
				}
				else{
					if(nbprop>=strpdist) {G=T;}
					else{G=rowval;}
					T=Float.MAX_VALUE;
					nbprop=0;
				}
				if(x<strpdist) result[l1-x]=G;
				else{result[l1-x]=Math.min(G, bufferfloat[x-strpdist]);}				
			}
		}
	}
	
	
	/**
	 * Threads for the algorithm auto-vectorization
	 */
	private class ErodeInteravThread extends Thread{
		/** line min*/
		private int miny;
		/** line max*/
		private int maxy;
		/** lock for notification*/
		public final Object lock = new Object();
		/** true-> kill the thread*/
		private boolean Kill=false;
		
		/** Constructor*/
		public ErodeInteravThread(){}
		/** Clean the thread, for its destruction*/
		public synchronized void Kill(){
			this.Kill=true;
			synchronized (lock) {
				lock.notify();
			}
		}
		
		/** Set Conditions (position of the part...)*/
		public void setConditions(int miny, int maxy){
			// The range is in image rows; the filter call gives the last worker the remainder.
			this.miny=miny;this.maxy=maxy;
		}
		
		/**
		 * Running methode of the thread
		 */
		public void run(){
			while(true){
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				if(Kill) return;
				final int type=Type;
				final int sizex=SizeX;
				final int sizey=SizeY;
				final int channel=Channel;
				// One image row spans sizex*channel elements, and a shift of s pixels spans
				// s*channel elements.
				int sizexchannel = sizex * channel;
				switch (type){
				case FastMorphology.TYPE_BYTE : 
					byte[] bytebufferin  = (byte[])sigin;
					byte[] bytebufferout = (byte[])sigout;
					// For each row in the range, the input row is copied, then the diagonal
					// neighbours above and below are combined into it.
					for(int y=miny,pos=y*sizexchannel;y<maxy;y++,pos+=sizexchannel){
						System.arraycopy(bytebufferin, pos,bytebufferout, pos, sizexchannel);
						// Rows above: shifting by s*channel elements keeps each channel aligned
						// with its own channel in row y+s. For channel=3 and s=-1, output element
						// pos+3 meets input element p, so pixel (1,y) meets pixel (0,y-1).
						for(int s=-1,p=pos-sizexchannel;s>=-sewidth&&p>=0;s--,p-=sizexchannel)
							ArrayMM.MinimumUnsigned(bytebufferin, p, bytebufferout, pos-s*channel, 
									bytebufferout,pos-s*channel, sizexchannel+s*channel);
						// Rows below: input from s pixels to the right in row y+s lines up with
						// output from column 0; y+s<sizey stops at the bottom edge.
						for(int s=1,p=pos+sizexchannel;s<=sewidth&&y+s<sizey;s++,p+=sizexchannel)
							ArrayMM.MinimumUnsigned(bytebufferin, p+s*channel, bytebufferout, pos, 
									bytebufferout, pos, sizexchannel-s*channel);
					}
					bytebufferout=null;bytebufferin=null;
					break;
				case FastMorphology.TYPE_SHORT : 
					short[] shortbufferin = (short[])sigin;
					short[] shortbufferout = (short[])sigout;
					for(int y=miny,pos=y*sizexchannel;y<maxy;y++,pos+=sizexchannel){
						System.arraycopy(shortbufferin,pos,shortbufferout,pos,sizexchannel);
						for(int s=-1,p=pos-sizexchannel;s>=-sewidth&&p>=0;s--,p-=sizexchannel)
							ArrayMM.MinimumUnsigned(shortbufferin,p,shortbufferout,pos-s*channel,
									shortbufferout,pos-s*channel,sizexchannel+s*channel);
						for(int s=1,p=pos+sizexchannel;s<=sewidth&&y+s<sizey;s++,p+=sizexchannel)
							ArrayMM.MinimumUnsigned(shortbufferin,p+s*channel,shortbufferout,pos,
									shortbufferout,pos, sizexchannel-s*channel);
					}
					shortbufferout=null;shortbufferin=null;
					break;
				// Int, float and double buffers repeat the byte shifts with ArrayMM.Minimum.
				case FastMorphology.TYPE_INT :  
					int[] intbufferin = (int[])sigin;
					int[] intbufferout = (int[])sigout;
					for(int y=miny,pos=y*sizexchannel;y<maxy;y++,pos+=sizexchannel){
						System.arraycopy(intbufferin,pos,intbufferout,pos,sizexchannel);
						for(int s=-1,p=pos-sizexchannel;s>=-sewidth&&p>=0;s--,p-=sizexchannel)
							ArrayMM.Minimum(intbufferin,p,intbufferout,pos-s*channel,intbufferout,
									pos-s*channel,sizexchannel+s*channel);
						for(int s=1,p=pos+sizexchannel;s<=sewidth&&y+s<sizey;s++,p+=sizexchannel)
							ArrayMM.Minimum(intbufferin,p+s*channel,intbufferout,pos,intbufferout,
									pos,sizexchannel-s*channel);
					}
					intbufferout=null;intbufferin=null;
					break;
				case FastMorphology.TYPE_FLOAT : 
					float[] floatbufferin = (float[])sigin;
					float[] floatbufferout = (float[])sigout;
					for(int y=miny,pos=y*sizexchannel;y<maxy;y++,pos+=sizexchannel){
						System.arraycopy(floatbufferin,pos,floatbufferout,pos,sizexchannel);
						for(int s=-1,p=pos-sizexchannel;s>=-sewidth&&p>=0;s--,p-=sizexchannel)
							ArrayMM.Minimum(floatbufferin,p,floatbufferout,pos-s*channel,floatbufferout,
									pos-s*channel, sizexchannel+s*channel);
						for(int s=1,p=pos+sizexchannel;s<=sewidth&&y+s<sizey;s++,p+=sizexchannel)
							ArrayMM.Minimum(floatbufferin,p+s*channel,floatbufferout,pos,floatbufferout,
									pos, sizexchannel-s*channel);
					}
					floatbufferout=null;floatbufferin=null;
					break;
				case FastMorphology.TYPE_DOUBLE : 
					double[] doublebufferin = (double[])sigin;
					double[] doublebufferout = (double[])sigout;
					for(int y=miny,pos=y*sizexchannel;y<maxy;y++,pos+=sizexchannel){
						System.arraycopy(doublebufferin,pos,doublebufferout,pos,sizexchannel);
						for(int s=-1,p=pos-sizexchannel;s>=-sewidth&&p>=0;s--,p-=sizexchannel)
							ArrayMM.Minimum(doublebufferin,p,doublebufferout,pos-s*channel,
									doublebufferout,pos-s*channel, sizexchannel+s*channel);
						for(int s=1,p=pos+sizexchannel;s<=sewidth&&y+s<sizey;s++,p+=sizexchannel)
							ArrayMM.Minimum(doublebufferin,p+s*channel,doublebufferout,pos,
									doublebufferout, pos,sizexchannel-s*channel);
					}
					doublebufferout=null;doublebufferin=null;
					break;
				default : 
					throw new IllegalArgumentException("Type not supported (yet).");
				}   
			}
		}
	}
}
