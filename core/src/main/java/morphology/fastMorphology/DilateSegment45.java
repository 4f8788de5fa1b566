package morphology.fastMorphology;

import arrays.ArrayMM;

import java.util.Arrays;

/**
 * The Class DilateSegment45.
 */
public class DilateSegment45 implements FastMorphology {
	
	/** The threadshist. */
	private DilatehistThread[] threadshist = null;
	
	/** The threadsfm. */
	private DilatefmThread[] threadsfm = null;
	
	/** The threadsav. */
	private DilateavThread[] threadsav = null;
	
	/** The threadsinterhist. */
	private DilateInterhistThread[] threadsinterhist = null;
	
	/** The threadsinterfm. */
	private DilateInterfmThread[] threadsinterfm = null;
	
	/** The threadsinterav. */
	private DilateInteravThread[] threadsinterav = null;
	
	/** The nb free threads. */
	private int nbFreeThreads = 0;
	
	/** The algo. */
	private Algorithm algo = Algorithm.Histogram; //by default
	
	/** The sigin. */
	private Object sigin, sigout;
	
	/** The sigsout. */
	private Object[] sigsin, sigsout;
	
	/** The Channel. */
	private int SizeX, SizeY, Channel, Type;
	
	/** The sewidth. */
	private int sewidth;
	
	/* (non-Javadoc)
	 * @see morphology.fastMorphology.FastMorphology#Kill()
	 */
	@Override
	public synchronized void Kill() {
		sigout = null; 
		sigin = null;
		sigsout = null; 
		sigsin = null;
		if (threadshist != null) {
			for (int i=0; i<threadshist.length; i++) {
				threadshist[i].Kill(); 
				threadshist[i] = null;
			} 
			threadshist = null;
		}
		if (threadsfm != null) {
			for (int i=0; i<threadsfm.length; i++) {
				threadsfm[i].Kill(); 
				threadsfm[i] = null;
			} 
			threadsfm = null;
		}
		if (threadsav != null) {
			for (int i=0; i<threadsav.length; i++) {
				threadsav[i].Kill(); 
				threadsav[i] = null;
			} 
			threadsav = null;
		}
		if (threadsinterhist != null) {
			for (int i=0; i<threadsinterhist.length; i++) {
				threadsinterhist[i].Kill(); 
				threadsinterhist[i] = null;
			} 
			threadsinterhist = null;
		}
		if (threadsinterfm != null) {
			for (int i=0; i<threadsinterfm.length; i++) {
				threadsinterfm[i].Kill(); 
				threadsinterfm[i] = null;
			} 
			threadsinterfm = null;
		}
		if (threadsinterav != null) {
			for (int i=0; i<threadsinterav.length; i++) {
				threadsinterav[i].Kill(); 
				threadsinterav[i] = null;
			} 
			threadsinterav = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see morphology.fastMorphology.FastMorphology#FilterInterlaced(java.lang.Object, int, int, int, int, int, int, java.lang.Object, int)
	 */
	@Override
	public void FilterInterlaced(Object source, int sizex, int sizey, int sizez, int channel, int type, int sewidth, Object result, int nbCPU) {
		// Rejects a zero or negative half-length; sewidth is the number of pixels taken on each
		// side, so a value of 2 gives a 5-pixel diagonal segment.
		if (sewidth < 1) throw new IllegalArgumentException("The structuring element order must be positive.");
		this.sewidth = sewidth;
		// The algorithm depends on the element type and the half-length. The choice is recorded in
		// algo and the matching pool is started before any image fields are set.
		switch (type) {
		case FastMorphology.TYPE_DOUBLE: // double
		case FastMorphology.TYPE_FLOAT: // float
		case FastMorphology.TYPE_INT: // int
			// FastMorphM needs Channel 1, because DilateInterfmThread.setConditions throws for any
			// other count. Multi-channel float, int and short images always fall back to
			// AutoVectorization.
			if ((sewidth>4) && (channel==1)) StartInterlacedFM(nbCPU); //FastMorph threads handle a single channel only
			else StartInterlacedAV(nbCPU);
			break;
		case FastMorphology.TYPE_SHORT: // short = unsigned short : corresponds to 16-bit images
			if ((sewidth>4) && (channel==1)) StartInterlacedFM(nbCPU);
			else StartInterlacedAV(nbCPU);
			break;
		case FastMorphology.TYPE_BYTE: // byte = unsigned byte : corresponds to 8-bit images
			// Bytes with a half-length above 3 use the 256-bin histogram running maximum.
			if (sewidth<=3) StartInterlacedAV(nbCPU);
			else StartInterlacedHist(nbCPU);
			break;
		default: 
			throw new IllegalArgumentException("Object type unknown.");
		}
		// These fields are shared with every worker. They must be written before setConditions is
		// called, because setConditions sizes its line buffers from SizeX, SizeY and Type.
		sigin = source;
		sigout = result;
		SizeX = sizex;
		SizeY = sizey;
		Channel = channel;
		Type = type;
		// Waits until every worker of the pool has parked itself in lock.wait(). A notify sent
		// before that point would be lost, and the worker would never run.
		synchronized(this) {
			while (nbFreeThreads != nbCPU){
				try { wait(); } catch (InterruptedException e) {e.printStackTrace(); }
			}
		}
		int nbCPUm1 = nbCPU - 1;
		int step;
		// Reset before any worker is woken, so the final wait counts only the threads finishing
		// this call.
		nbFreeThreads = 0;
		switch(algo) {
		case AutoVectorization:
			// The row split gives each worker step rows, and the last worker also takes the
			// remainder. For example, 10 rows on 3 CPUs gives 0-3, 3-6 and 6-10.
			step = sizey / nbCPU;
			for (int i=0; i<nbCPUm1; i++) {
				threadsinterav[i].setConditions(i*step, (i+1)*step);
				synchronized(threadsinterav[i].lock) {threadsinterav[i].lock.notify();}
			} threadsinterav[nbCPUm1].setConditions(nbCPUm1*step, sizey);
			synchronized(threadsinterav[nbCPUm1].lock) {threadsinterav[nbCPUm1].lock.notify();}
			break;
		case Histogram:
			// The diagonal count runs over sizex+sizey indices, one per start pixel on the right
			// column and top row. For example, 4x3 with 2 CPUs gives the index ranges 0-3 and 3-7.
			step = (sizex+sizey) / nbCPU;
			for (int i=0; i<nbCPUm1; i++) {
				threadsinterhist[i].setConditions(i*step, (i+1)*step);
				synchronized(threadsinterhist[i].lock) {threadsinterhist[i].lock.notify();}
			} threadsinterhist[nbCPUm1].setConditions(nbCPUm1*step, sizex+sizey);
			synchronized(threadsinterhist[nbCPUm1].lock) {threadsinterhist[nbCPUm1].lock.notify();}
			break;
		case FastMorphM:
			step = (sizex+sizey) / nbCPU;
			for (int i=0; i<nbCPUm1; i++) {
				threadsinterfm[i].setConditions(i*step, (i+1)*step);
				synchronized(threadsinterfm[i].lock) {threadsinterfm[i].lock.notify();}
			} threadsinterfm[nbCPUm1].setConditions(nbCPUm1*step, sizex+sizey);
			synchronized(threadsinterfm[nbCPUm1].lock) {threadsinterfm[nbCPUm1].lock.notify();}
			break;
		default: 
			throw new IllegalArgumentException("Unknown algorithm.");
		}
		//All threads process the data and become free
		synchronized(this) { //Wait the all threads are finished
			while (nbFreeThreads != nbCPU){
				try { wait(); } catch (InterruptedException e) {e.printStackTrace(); }
			}
		} //End interlaced
	}
	
	
	
	
	/**
	 * Start interlaced hist.
	 *
	 * @param nbCPU the nb cpu
	 */
	private void StartInterlacedHist(int nbCPU) {
		algo = Algorithm.Histogram;
		// Reuses the running pool when it has the same size. algo is still updated, because it was
		// set above before the return.
		if ( (threadsinterhist != null) && (threadsinterhist.length == nbCPU) ) return;
		// Any previous pool of any kind is stopped. Only one pool is alive at a time.
		Kill(); //Stops the previous threads
		// Fresh threads count themselves as they reach their first wait, so the counter has to
		// start from zero here.
		nbFreeThreads = 0;
		//Start threads
		threadsinterhist = new DilateInterhistThread[nbCPU];
		for (int i=0; i<nbCPU; i++) {
			threadsinterhist[i] = new DilateInterhistThread();
			threadsinterhist[i].start();
		}
	}
	
	/**
	 * Start interlaced fm.
	 *
	 * @param nbCPU the nb cpu
	 */
	private void StartInterlacedFM(int nbCPU) {
		algo = Algorithm.FastMorphM;
		if ( (threadsinterfm != null) && (threadsinterfm.length == nbCPU) ) return;
		Kill(); //Stops the previous threads
		nbFreeThreads = 0;
		//Start threads
		threadsinterfm = new DilateInterfmThread[nbCPU];
		for (int i=0; i<nbCPU; i++) {
			threadsinterfm[i] = new DilateInterfmThread();
			threadsinterfm[i].start();
		}
	}
	
	/**
	 * Start interlaced av.
	 *
	 * @param nbCPU the nb cpu
	 */
	private void StartInterlacedAV(int nbCPU) {
		algo = Algorithm.AutoVectorization;
		if ( (threadsinterav != null) && (threadsinterav.length == nbCPU) ) return;
		Kill(); //Stops the previous threads
		nbFreeThreads = 0;
		//Start threads
		threadsinterav = new DilateInteravThread[nbCPU];
		for (int i=0; i<nbCPU; i++) {
			threadsinterav[i] = new DilateInteravThread();
			threadsinterav[i].start();
		}
	}
	
	
	
	/* (non-Javadoc)
	 * @see morphology.fastMorphology.FastMorphology#Filter(java.lang.Object[], int, int, int, int, int, java.lang.Object[], int)
	 */
	@Override
	public void Filter(Object[] sources, int sizex, int sizey, int sizez, int type, int sewidth, Object[] results, int nbCPU) {
		// Same half-length rule as FilterInterlaced. Here each channel is a separate array in
		// sources.
		if (sewidth < 1) throw new IllegalArgumentException("The structuring element order must be positive.");
		this.sewidth = sewidth;
		switch (type) {
		case FastMorphology.TYPE_DOUBLE: // double
		case FastMorphology.TYPE_FLOAT: // float
		case FastMorphology.TYPE_INT: // int
			// For planar data, FastMorphM is used for every channel count. The histogram method is
			// only available for bytes.
			if (sewidth<=3) StartAV(nbCPU);
			else StartFM(nbCPU);
			break;
		case FastMorphology.TYPE_SHORT: // short = unsigned short : corresponds to 16-bit images
			if (sewidth<=3) StartAV(nbCPU);
			else StartFM(nbCPU);
			break;
		case FastMorphology.TYPE_BYTE: // byte = unsigned byte : corresponds to 8-bit images
			if (sewidth<=3) StartAV(nbCPU);
			else StartHist(nbCPU);
			break;
		default: 
			throw new IllegalArgumentException("Object type unknown.");
		}
		sigsin = sources;
		sigsout = results;
		SizeX = sizex;
		SizeY = sizey;
		// The channel count is taken from the number of planes, so sources and results must have
		// the same length.
		Channel = sources.length;
		Type = type;
		// Waits for every worker to be in lock.wait() before handing out work, so no notify is
		// lost.
		synchronized(this) {
			while (nbFreeThreads != nbCPU){
				try { wait(); } catch (InterruptedException e) {e.printStackTrace(); }
			}
		}
		int nbCPUm1 = nbCPU - 1;
		int step;
		// Cleared before waking workers, so the wait below counts only this call's completions.
		nbFreeThreads = 0;
		switch(algo) {
		case AutoVectorization:
			step = sizey / nbCPU;
			for (int i=0; i<nbCPUm1; i++) {
				threadsav[i].setConditions(i*step, (i+1)*step);
				synchronized(threadsav[i].lock) {threadsav[i].lock.notify();}
			} threadsav[nbCPUm1].setConditions(nbCPUm1*step, sizey);
			synchronized(threadsav[nbCPUm1].lock) {threadsav[nbCPUm1].lock.notify();}
			break;
		case Histogram:
			step = (sizex+sizey) / nbCPU;
			for (int i=0; i<nbCPU-1; i++) {
				threadshist[i].setConditions(i*step, (i+1)*step);
				synchronized(threadshist[i].lock) {threadshist[i].lock.notify();}
			} threadshist[nbCPUm1].setConditions(nbCPUm1*step, sizex+sizey);
			synchronized(threadshist[nbCPUm1].lock) {threadshist[nbCPUm1].lock.notify();}
			break;
		case FastMorphM:
			step = (sizex+sizey) / nbCPU;
			for (int i=0; i<nbCPUm1; i++) {
				threadsfm[i].setConditions(i*step, (i+1)*step);
				synchronized(threadsfm[i].lock) {threadsfm[i].lock.notify();}
			} threadsfm[nbCPUm1].setConditions(nbCPUm1*step, sizex+sizey);
			synchronized(threadsfm[nbCPUm1].lock) {threadsfm[nbCPUm1].lock.notify();}
			break;
		default: 
			throw new IllegalArgumentException("Unknown algorithm.");
		}

		//All threads process the data and become free
		synchronized(this) { //Wait the all threads are finished
			while (nbFreeThreads != nbCPU){
				try { wait(); } catch (InterruptedException e) {e.printStackTrace(); }
			}
		}
	}
	
	
	/**
	 * Start hist.
	 *
	 * @param nbCPU the nb cpu
	 */
	private void StartHist(int nbCPU) {
		algo = Algorithm.Histogram;
		if ( (threadshist != null) && (threadshist.length == nbCPU) ) return;
		Kill(); //Stops the previous threads
		nbFreeThreads = 0;
		//Start threads
		threadshist = new DilatehistThread[nbCPU];
		for (int i=0; i<nbCPU; i++) {
			threadshist[i] = new DilatehistThread();
			threadshist[i].start();
		}
	}
	
	/**
	 * Start fm.
	 *
	 * @param nbCPU the nb cpu
	 */
	private void StartFM(int nbCPU) {
		algo = Algorithm.FastMorphM;
		if ( (threadsfm != null) && (threadsfm.length == nbCPU) ) return;
		Kill(); //Stops the previous threads
		nbFreeThreads = 0;
		//Start threads
		threadsfm = new DilatefmThread[nbCPU];
		for (int i=0; i<nbCPU; i++) {
			threadsfm[i] = new DilatefmThread();
			threadsfm[i].start();
		}
	}
	
	/**
	 * Start av.
	 *
	 * @param nbCPU the nb cpu
	 */
	private void StartAV(int nbCPU) {
		algo = Algorithm.AutoVectorization;
		if ( (threadsav != null) && (threadsav.length == nbCPU) ) return;
		Kill(); //Stops the previous threads
		nbFreeThreads = 0;
		//Start threads
		threadsav = new DilateavThread[nbCPU];
		for (int i=0; i<nbCPU; i++) {
			threadsav[i] = new DilateavThread();
			threadsav[i].start();
		}
	}
	
	
	/**
	 * Adds the free thread.
	 */
	protected synchronized void addFreeThread() {
		// Called by a worker while it holds its own lock. The controller therefore cannot notify
		// that lock until the worker has entered wait(), which releases it.
		nbFreeThreads++;
		// Wakes a caller blocked in Filter or FilterInterlaced, which then checks the count again.
		notify();
	}
	
	
	
	/**
	 * The Class DilatehistThread.
	 */
	private class DilatehistThread extends Thread {
		
		/** The max. */
		private int min, max;
		
		/** The histogram. */
		private int[] Hist = new int[256];
		
		/** The line out. */
		private byte[] lineIn=null, lineOut=null;
		
		/** The lock. */
		public final Object lock = new Object();
		
		/** The Kill. */
		private boolean Kill = false; // if true, end the thread
		
		/**
		 * Instantiates a new dilatehist thread.
		 */
		public DilatehistThread() {}
		
		/**
		 * Kill.
		 */
		public synchronized void Kill() {
			// Drops the buffers and then wakes the thread. The thread sees Kill and returns
			// without touching the buffers.
			lineOut = null; lineIn = null; Hist = null;
			Kill = true; 
			synchronized(lock) {lock.notify();}
		}
		
		/**
		 * Sets the conditions.
		 *
		 * @param min the min
		 * @param max the max
		 */
		public void setConditions(int min, int max) {
			this.min = min; this.max = max;
			// The scratch lines are sized to the longer side, which covers any diagonal of the
			// image. They are reallocated only when that size changes.
			int length = Math.max(SizeX, SizeY);
			if ((lineIn == null) || (lineIn.length != length)) {
				lineOut = null; lineIn = null;
				lineIn = new byte[length]; lineOut = new byte[length]; 
			}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			while (true) {
				synchronized(lock) {
					try {
						// Reports this thread as idle and then parks. Both happen under lock, so
						// the controller's notify cannot arrive in between.
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				// Checked right after waking, because Kill uses the same notify as a work request.
				if (Kill) { return; }
				final int type = Type, sizex = SizeX, sizey = SizeY, channel = Channel;
				int i, length;
				int p, p2;
				final int sizex1 = sizex-1;
				int x, y, pos, c, n;
				// Clears the histogram at the start of each job. Process depends on every bin
				// being zero when a line begins.
				Arrays.fill(Hist, 0);
				switch(type) {	
				case FastMorphology.TYPE_BYTE: // byte = unsigned byte
					byte[] bbin, bbout;
					for (c=0; c<channel; c++) {
						bbin = (byte[]) sigsin[c];
						bbout = (byte[]) sigsout[c];
						// n numbers the diagonals. This first loop starts each diagonal at the
						// last pixel of row y, that is, on the right column, from the bottom row
						// upward.
						n = 0; y = sizey-1; pos = bbin.length-1;
						while (y>=0) { //line
							if ((min<=n) && (n<max)) {
								p2 = pos; x = sizex1; length = 0;
								// Adding sizex1 steps one row down and one column left, so the
								// line follows the 45 degree direction. For example, with sizex 5,
								// an index step of 4 goes from (4,0) to (3,1).
								p = y; while ((0<=x) && (p<sizey)) {
									lineIn[length++] = bbin[p2];
									p += 1; p2+= sizex1; x--;
								} Process(lineIn, sewidth, lineOut, length);
								i = 0; p2 = pos;
								while (i<length) { //line
									bbout[p2] = lineOut[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; y-=1; pos-=sizex; //line--
						} x = sizex1;
						while (x>=0) { //column
							if ((min<=n) && (n<max)) {
								p2 = x; p = 0; y = x; length=0;
								// A diagonal starting at column x has at most x+1 pixels, and the
								// walk stops earlier if it reaches the bottom row.
								while ((0<=y) && (p<sizey)) {
									lineIn[length++] = bbin[p2];
									p += 1; p2+= sizex1; y--;
								} Process(lineIn, sewidth, lineOut, length);
								i = 0; p2 = x;
								while (i<length) { //column
									bbout[p2] = lineOut[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; x-=1;
						} bbout = null; bbin = null;
					} break;
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
                }
			}
		}
		
		
		/**
		 * Process.
		 *
		 * @param in the in
		 * @param halflength the halflength
		 * @param out the out
		 * @param length the length
		 */
		private void Process(byte[] in, int halflength, byte[] out, int length) {
			// Input : in, size of length
			// Output : out, size of length
			// Running maximum kept with the histogram Hist
			int ws=halflength, hs=halflength, s, i;  

			// A line no longer than the half-length falls inside every window, so each output is
			// the line maximum.
			if (length <= halflength) {
				s=0;
				for (i=0; i<length; i++) {
					if (s<(in[i] & 0xff)) s = ( in[i] & 0xff );
				} for (i=0; i<length; i++) out[i] = (byte) s;
				return;
			}
			// For short lines, the window never slides fully inside the line. Windows are clipped
			// at both ends, and the counts still have to be removed at the end.
			if (length <= 2*halflength) {
				s=0;
				// Calculate initial histogram
				for (i=0; i<ws; i++) {
					int aux = in[i] & 0xff;	
					Hist[aux]++;
					if (s<aux) s = aux;
				}
				// Get border values
				for (i=0; i+hs<length; i++) {
					final int aux = in[i + hs] & 0xff;
					Hist[aux]++;
					if (s<aux) s = aux;
					out[i] = (byte) s;	
				}
				//Last pixels
				for (i=length-hs; i<ws && i<length; i++) out[i] = (byte) s;
				for (; i<length; i++) {
					out[i] = (byte) s;
					Hist[in[i-hs] & 0xff]--;
					// After a value is removed, s drops to the highest bin that is still filled.
					// This always stops, because the window still holds at least one pixel.
					for (; Hist[s]==0; s--);
				}
				//Empty the histogram
				for (i=length-ws; i<length; i++) Hist[in[i] & 0xff]--;
			} else { //process standard
				// The standard case is when the line is longer than twice the half-length. out[i]
				// is the maximum of in[i-hs .. i+hs], clipped to the line.
				s=0;
				// Calculate initial histogram
				for (i=0; i<ws; i++) { 
					int aux = in[i] & 0xff;	
					Hist[aux]++;
					if (s<aux) s = aux;
				}
				// Get border values
				for (i=0; i<hs; i++) {
					final int aux = in[i + hs] & 0xff;
					Hist[aux]++;
					if (s<aux) s = aux;
					out[i] = (byte) s;	
				}
				// The full window slides here. One value enters at i+hs and one leaves at i-hs.
				for (; i<length-hs; i++) {
					final int aux = in[i + hs] & 0xff;
					Hist[aux]++;
					if (s<aux) s = aux;
					out[i] = (byte) s;
					Hist[in[i-hs] & 0xff]--;
					for (; Hist[s]==0; s--);
				}
				// At the right end no values enter, only old ones leave.
				for (i=length-hs; i<length; i++) {
					out[i] = (byte) s;
					Hist[in[i-hs] & 0xff]--;
					for (; Hist[s]==0; s--);
				}
				//Empty the histogram
				for (i=length-hs; i<length; i++) Hist[in[i] & 0xff]--;
			}
		}
	}
	
	
	
	/**
	 * The Class DilateavThread.
	 */
	private class DilateavThread extends Thread {
		
		/** The max. */
		private int min, max;
		
		/** The lock. */
		public final Object lock = new Object();
		
		/** The Kill. */
		private boolean Kill = false; // if true, end the thread
		
		/**
		 * Instantiates a new dilateav thread.
		 */
		public DilateavThread() { }
		
		/**
		 * Kill.
		 */
		public synchronized void Kill() {
			// Wakes the thread so that it sees the flag and ends its loop.
			Kill = true; 
			synchronized(lock) {lock.notify();}
		}
		
		/**
		 * Sets the conditions.
		 *
		 * @param min the min
		 * @param max the max
		 */
		public void setConditions(int min, int max) {
			this.min = min; 
			this.max = max;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			while (true) {
				synchronized(lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				if (Kill) { return; }
				int p, p1;
                final int type = Type, sizex = SizeX, sizey = SizeY, channel = Channel;
                int s, y, pos, c;
                switch(type) {	
				case FastMorphology.TYPE_DOUBLE: // double
					double[] doublebufferin, doublebufferout;
					for (c=0; c<channel; c++) {
						doublebufferin = (double[]) sigsin[c];
						doublebufferout = (double[]) sigsout[c];
						// Works on whole rows min to max-1 of each plane. Rows from different
						// workers do not overlap in the output.
						y = min; pos = y*sizex;
						while (y<max) { //max horizontal dilate done by this thread
							// Starts from the pixel itself, which is the centre of the segment.
							System.arraycopy(doublebufferin, pos, doublebufferout, pos, sizex); 
							//1st sizex corresponds to copy the original function in the regional max (vertical)
							p = pos - sizex; s=-1;
							// Stops at the top border, where p becomes negative.
							while ((-sewidth <= s) && (0 <= p)) { //Dilate the copy
								ArrayMM.Maximum(doublebufferin, p-s, doublebufferout, pos, doublebufferout, pos, sizex+s);
								s--; p -= sizex; 
							} s=1; p1 = pos + sizex;
							// Mirror step: row y+k is written at offset +k, so (x,y) also takes
							// (x-k, y+k). The loop stops at the bottom row.
							while ((s<=sewidth) && (y+s<sizey)) { //symmetric
								// For example, with sizex 6, y 2 and k 1, the pixel at index 12+1
								// takes the maximum with the pixel at index 18. That is (0,3) for
								// (1,2), one row down and one column left.
								ArrayMM.Maximum(doublebufferin, p1, doublebufferout, pos+s, doublebufferout, pos+s, sizex-s);
								s++; p1 += sizex; 
							} y++; pos += sizex; //line++
						} doublebufferout = null; doublebufferin = null;
					} break;
				case FastMorphology.TYPE_FLOAT: // float
					float[] floatbufferin, floatbufferout;
					for (c=0; c<channel; c++) {
						floatbufferin = (float[]) sigsin[c];
						floatbufferout = (float[]) sigsout[c];
						y = min; pos = y*sizex;
						while (y<max) { //max horizontal dilate done by this thread
							System.arraycopy(floatbufferin, pos, floatbufferout, pos, sizex); 
							//1st sizex corresponds to copy the original function in the regional max (vertical)
							p = pos - sizex; s=-1;
							while ((-sewidth <= s) && (0 <= p)) { //Dilate the copy
								ArrayMM.Maximum(floatbufferin, p-s, floatbufferout, pos, floatbufferout, pos, sizex+s);
								s--; p -= sizex; 
							} s=1; p1 = pos + sizex;
							while ((s<=sewidth) && (y+s<sizey)) { //symmetric
								ArrayMM.Maximum(floatbufferin, p1, floatbufferout, pos+s, floatbufferout, pos+s, sizex-s);
								s++; p1 += sizex; 
							} y++; pos += sizex; //line++
						} floatbufferout = null; floatbufferin = null;
					} break;
				case FastMorphology.TYPE_INT: // int
					int[] intbufferin, intbufferout;
					for (c=0; c<channel; c++) {
						intbufferin = (int[]) sigsin[c];
						intbufferout = (int[]) sigsout[c];
						y = min; pos = y*sizex;
						while (y<max) { //max horizontal dilate done by this thread
							System.arraycopy(intbufferin, pos, intbufferout, pos, sizex); 
							//1st sizex corresponds to copy the original function in the regional max (vertical)
							p = pos - sizex; s=-1;
							while ((-sewidth <= s) && (0 <= p)) { //Dilate the copy
								ArrayMM.Maximum(intbufferin, p-s, intbufferout, pos, intbufferout, pos, sizex+s);
								s--; p -= sizex; 
							} s=1; p1 = pos + sizex;
							while ((s<=sewidth) && (y+s<sizey)) { //symmetric
								ArrayMM.Maximum(intbufferin, p1, intbufferout, pos+s, intbufferout, pos+s, sizex-s);
								s++; p1 += sizex; 
							} y++; pos += sizex; //line++
						} intbufferout = null; intbufferin = null;
					} break;
				case FastMorphology.TYPE_SHORT: // short = unsigned short
					short[] shortbufferin, shortbufferout;
					for (c=0; c<channel; c++) {
						shortbufferin = (short[]) sigsin[c];
						shortbufferout = (short[]) sigsout[c];
						y = min; pos = y*sizex;
						while (y<max) { //max horizontal dilate done by this thread
							System.arraycopy(shortbufferin, pos, shortbufferout, pos, sizex); 
							//1st sizex corresponds to copy the original function in the regional max (vertical)
							p = pos - sizex; s=-1;
							while ((-sewidth <= s) && (0 <= p)) { //Dilate the copy
								// Unsigned comparison, because these shorts hold 16-bit pixel
								// values.
								ArrayMM.MaximumUnsigned(shortbufferin, p-s, shortbufferout, pos, shortbufferout, pos, sizex+s);
								s--; p -= sizex; 
							} s=1; p1 = pos + sizex;
							while ((s<=sewidth) && (y+s<sizey)) { //symmetric
								ArrayMM.MaximumUnsigned(shortbufferin, p1, shortbufferout, pos+s, shortbufferout, pos+s, sizex-s);
								s++; p1 += sizex; 
							} y++; pos += sizex; //line++
						} shortbufferout = null; shortbufferin = null;
					} break;
				case FastMorphology.TYPE_BYTE: // byte = unsigned byte
					byte[] bytebufferin, bytebufferout;
					for (c=0; c<channel; c++) {
						bytebufferin = (byte[]) sigsin[c];
						bytebufferout = (byte[]) sigsout[c];
						y = min; pos = y*sizex;
						while (y<max) { //max horizontal dilate done by this thread
							System.arraycopy(bytebufferin, pos, bytebufferout, pos, sizex); 
							//1st sizex corresponds to copy the original function in the regional max (vertical)
							p = pos - sizex; s=-1;
							while ((-sewidth <= s) && (0 <= p)) { //Dilate the copy
								// Unsigned comparison, because these bytes hold 8-bit pixel
								// values.
								ArrayMM.MaximumUnsigned(bytebufferin, p-s, bytebufferout, pos, bytebufferout, pos, sizex+s);
								s--; p -= sizex; 
							} s=1; p1 = pos + sizex;
							while ((s<=sewidth) && (y+s<sizey)) { //symmetric
								ArrayMM.MaximumUnsigned(bytebufferin, p1, bytebufferout, pos+s, bytebufferout, pos+s, sizex-s);
								s++; p1 += sizex; 
							} y++; pos += sizex; //line++
						} bytebufferout = null; bytebufferin = null;
					} break;
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
                }
			}
		}
	}
	
	
	/**
	 * The Class DilatefmThread.
	 */
	private class DilatefmThread extends Thread {
		
		/** The max. */
		private int min, max;
		
		/** The buffer. */
		private int[] buffer = null;
		
		/** The line out. */
		private int[] lineIn=null, lineOut=null;;
		
		/** The bufferfloat. */
		private float[] bufferfloat = null;
		
		/** The line out f. */
		private float[] lineInF = null, lineOutF = null;
		
		/** The bufferdouble. */
		private double[] bufferdouble = null;
		
		/** The line out d. */
		private double[] lineInD = null, lineOutD = null;
		
		/** The lock. */
		public final Object lock = new Object();
		
		/** The Kill. */
		private boolean Kill = false; // if true, end the thread
		
		/**
		 * Instantiates a new dilatefm thread.
		 */
		public DilatefmThread() { }
		
		/**
		 * Kill.
		 */
		public synchronized void Kill() {
			lineOut = null; lineIn = null; buffer = null;
			lineOutF = null; lineInF = null; bufferfloat = null;
			lineOutD = null; lineInD = null; bufferdouble = null;
			Kill = true; 
			synchronized(lock) {lock.notify();}
		}
		
		/**
		 * Sets the conditions.
		 *
		 * @param min the min
		 * @param max the max
		 */
		public void setConditions(int min, int max) {
			this.min = min; this.max = max;
			// The buffers follow the current Type. Arrays of the other types are released, so only
			// one set is kept.
			int length = Math.max(SizeX, SizeY);
			switch (Type) {
			case FastMorphology.TYPE_DOUBLE: // double
				lineOut = null; lineIn = null; buffer = null;
				lineOutF = null; lineInF = null; bufferfloat = null;
				if ( (bufferdouble == null) || (bufferdouble.length != length) ) {
					bufferdouble = null; bufferdouble = new double[length];
					lineInD = new double[length]; lineOutD = new double[length]; 
				} break;
			case FastMorphology.TYPE_FLOAT: // float
				lineOut = null; lineIn = null; buffer = null;
				lineOutD = null; lineInD = null; bufferdouble = null;
				if ( (bufferfloat == null) || (bufferfloat.length != length) ) {
					bufferfloat = null; bufferfloat = new float[length];
					lineInF = new float[length]; lineOutF = new float[length]; 
				} break;
			// Short pixels are widened into int lines, so they share the int buffers.
			case FastMorphology.TYPE_SHORT: // short = unsigned short
			case FastMorphology.TYPE_INT: // int
				lineOutD = null; lineInD = null; bufferdouble = null;
				lineOutF = null; lineInF = null; bufferfloat = null;
				if ( (buffer == null) || (buffer.length != length) ) {
					buffer = null; buffer = new int[length];
					lineIn = new int[length]; lineOut = new int[length]; 
				} break;
			default:
				throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			while (true) {
				synchronized(lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				
				// These fields are read before the Kill test. On a kill wake-up, the values are
				// simply unused.
				final int type = Type, sizex = SizeX, sizey = SizeY, channel = Channel;
                int i, length;
                int p, p2;
				final int sizex1 = sizex-1;
				int x, y, pos, c, n;
				if (Kill) { return; }
				switch(type) {	
				case FastMorphology.TYPE_DOUBLE: // double
					double[] dbin, dbout;
					for (c=0; c<channel; c++) {
						dbin = (double[]) sigsin[c];
						dbout = (double[]) sigsout[c];
						// The diagonal traversal is the same as in the histogram thread: right
						// column bottom to top, then top row right to left.
						n = 0; y = sizey-1; pos = dbin.length-1;
						while (y>=0) { //line
							if ((min<=n) && (n<max)) {
								p2 = pos; x = sizex1; length = 0;
								p = y; while ((0<=x) && (p<sizey)) {
									lineInD[length++] = dbin[p2];
									p += 1; p2+= sizex1; x--;
								} Process(lineInD, sewidth, lineOutD, length);
								i = 0; p2 = pos; 
								while (i<length) { //line
									dbout[p2] = lineOutD[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; y-=1; pos-=sizex; //line--
						} x = sizex1;
						while (x>=0) { //column
							if ((min<=n) && (n<max)) {
								p2 = x; p = 0; y = x; length = 0;
								while ((0<=y) && (p<sizey)) {
									lineInD[length++] = dbin[p2];
									p += 1; p2+= sizex1; y--;
								} Process(lineInD, sewidth, lineOutD, length);
								i = 0; p2 = x;
								while (i<length) { //column
									dbout[p2] = lineOutD[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; x-=1;
						} dbout = null; dbin = null;
					} break;
				case FastMorphology.TYPE_FLOAT: // float
					float[] fbin, fbout;
					for (c=0; c<channel; c++) {
						fbin = (float[]) sigsin[c];
						fbout = (float[]) sigsout[c];
						n = 0; y = sizey-1; pos = fbin.length-1;
						while (y>=0) { //line
							if ((min<=n) && (n<max)) {
								p2 = pos; x = sizex1; length = 0;
								p = y; while ((0<=x) && (p<sizey)) {
									lineInF[length++] = fbin[p2];
									p += 1; p2+= sizex1; x--;
								} Process(lineInF, sewidth, lineOutF, length);
								i = 0; p2 = pos;
								while (i<length) { //line
									fbout[p2] = lineOutF[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; y-=1; pos-=sizex; //line--
						} x = sizex1;
						while (x>=0) { //column
							if ((min<=n) && (n<max)) {
								p2 = x; p = 0; y = x; length=0;
								while ((0<=y) && (p<sizey)) {
									lineInF[length++] = fbin[p2];
									p += 1; p2+= sizex1; y--;
								} Process(lineInF, sewidth, lineOutF, length);
								i = 0; p2 = x;
								while (i<length) { //column
									fbout[p2] = lineOutF[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; x-=1;
						} fbout = null; fbin = null;
					} break;
				case FastMorphology.TYPE_INT: // int
					int[] ibin, ibout;
					for (c=0; c<channel; c++) {
						ibin = (int[]) sigsin[c];
						ibout = (int[]) sigsout[c];
						n = 0; y = sizey-1; pos = ibin.length-1;
						while (y>=0) { //line
							if ((min<=n) && (n<max)) {
								p2 = pos; x = sizex1; length = 0;
								p = y; while ((0<=x) && (p<sizey)) {
									lineIn[length++] = ibin[p2];
									p += 1; p2+= sizex1; x--;
								} Process(lineIn, sewidth, lineOut, length);
								i = 0; p2 = pos;
								while (i<length) { //line
									ibout[p2] = lineOut[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; y-=1; pos-=sizex; //line--
						} x = sizex1;
						while (x>=0) { //column
							if ((min<=n) && (n<max)) {
								p2 = x; p = 0; y = x; length=0;
								while ((0<=y) && (p<sizey)) {
									lineIn[length++] = ibin[p2];
									p += 1; p2+= sizex1; y--;
								} Process(lineIn, sewidth, lineOut, length);
								i = 0; p2 = x;
								while (i<length) { //column
									ibout[p2] = lineOut[i++];
									p2 += sizex1; //column
								}
							}
							n+=1; x-=1;
						} ibout = null; ibin = null;
					} break;
				case FastMorphology.TYPE_SHORT: // short = unsigned short
					short[] sbin, sbout;
					for (c=0; c<channel; c++) {
						sbin = (short[]) sigsin[c];
						sbout = (short[]) sigsout[c];
						n = 0; y = sizey-1; pos = sbin.length-1;
						while (y>=0) { //line
							if ((min<=n) && (n<max)) {
								p2 = pos; x = sizex1; length = 0;
								p = y; while ((0<=x) && (p<sizey)) {
									// Masked to keep the 16-bit value unsigned. It is cast back to
									// short on output, which restores the same bits.
									lineIn[length++] = ( (int) sbin[p2] ) & 0xffff;
									p += 1; p2+= sizex1; x--;
								} Process(lineIn, sewidth, lineOut, length);
								i = 0; p2 = pos;
								while (i<length) { //line
									sbout[p2] = (short) lineOut[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; y-=1; pos-=sizex; //line--
						} x = sizex1;
						while (x>=0) { //column
							if ((min<=n) && (n<max)) {
								p2 = x; p = 0; y = x; length=0;
								while ((0<=y) && (p<sizey)) {
									lineIn[length++] = ( (int) sbin[p2] ) & 0xffff;
									p += 1; p2+= sizex1; y--;
								} Process(lineIn, sewidth, lineOut, length);
								i = 0; p2 = x;
								while (i<length) { //column
									sbout[p2] = (short) lineOut[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; x-=1;
						} sbout = null; sbin = null;
					} break;
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
                }
			}
		}
		
		
		
		
		/**
		 * Process.
		 *
		 * @param in the in
		 * @param halflength the halflength
		 * @param out the out
		 * @param length the length
		 */
		private void Process(int[] in, int halflength, int[] out, int length) {
			// 1D dilation by a segment of half-length halflength
			// Input : in, size of length
			// Output : out, size of length
			// Allocation : buffer of size = sizemax
			// sizemax = maximum(over all in the images) of the signal length
			
			int rowval; 			// row value
			int rowval_pre;			// previous row value
			int G; 					// current value of G (A to d data structure)
			int G_pre;				// previous value of G (A to d data structure)
			int T;					// current value of T (A to d data structure)
			int T_pre;				// previous value of T (A to d data structure)
			int nbprop; 			// Number of propagation
			
			int x;							// index
			// The segment is computed in two passes. Each pass uses a window of halflength on one
			// side, and together they give a symmetric window of 2*halflength+1.
			int l1 = length-1;
			// Positions beyond this index are in the last halflength samples. There T keeps a
			// running maximum for the truncated window at the line end.
			int sizexhalflength1 = l1 - halflength;		// Truncation value
			
			nbprop=0;
			// MIN_VALUE acts as minus infinity, so the first comparison takes in[0].
			T = G = Integer.MIN_VALUE; 	// Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A from LEFT TO RIGHT
				T_pre = T;
				G_pre = G;
				rowval = in[x];
				if (x > sizexhalflength1) { // if truncated
					if ( T_pre < rowval) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				else {
					T = Integer.MIN_VALUE; 	// Set to -inf
				}
				// G keeps an earlier larger value for at most halflength further samples. nbprop
				// counts those steps.
				if (( G_pre>rowval) && ( nbprop<halflength) ) {
					G = G_pre;
					++nbprop;
				}
				else {
					// Near the line end, a value that has propagated too far is replaced by the
					// tail maximum T instead of the raw sample.
					if ((x > sizexhalflength1)&&( nbprop >=halflength)) {
						G = T;
					}
					else {
						G = rowval;
					}
					nbprop=0;
					T = Integer.MIN_VALUE; 	// Set to -inf
				}
				if (x-halflength < 0) {
					// The buffer is written in reverse order, so the second pass reading buffer[x]
					// goes from right to left.
					buffer[l1-x] = G;
				}
				else {
					// Adds the sample halflength behind, so the left side of the window is
					// covered. For example, with halflength 2 and x 5, in[3] is included.
					buffer[l1-x] = Math.max(G, in[x-halflength]);
				}
			}
			// The second pass works on the reversed first-pass result. Its state is reset so that
			// nothing carries over.
			nbprop=0; 
			T = G = Integer.MIN_VALUE; // Set to -inf
			rowval=rowval_pre=Integer.MIN_VALUE; //Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A and Output from
				// RIGHT TO LEFT
				T_pre = T;
				G_pre = G;
				rowval_pre = rowval;
				rowval = buffer[x];
				// The first reversed sample starts T, which is the original line's last pixel.
				if (x == 0) {
					T = rowval;
				}
				else {
					if ((rowval > rowval_pre) &&(T < rowval)) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				if (( G_pre>rowval) && ( nbprop<halflength)) {
					G = G_pre;
					++nbprop;
				}
				else {
					if (nbprop >= halflength) {
						G = T;
					}
					else
					{
						G = rowval;
					}
					nbprop=0;
					T = Integer.MIN_VALUE; // Set to -inf
				}
				// out is written reversed again, which restores the original pixel order.
				if (x < halflength) {
					out[l1-x] = G;
				}
				else {
					// Combines the right side of the window, which is buffer[x-halflength] in
					// reversed coordinates.
					out[l1-x] = Math.max(G, buffer[x-halflength]);
				}
			}
		}
		
		
		/**
		 * Process.
		 *
		 * @param in the in
		 * @param halflength the halflength
		 * @param out the out
		 * @param length the length
		 */
		private void Process(double[] in, int halflength, double[] out, int length) {
			// 1D dilation by a segment of half-length halflength
			// Input : in, size of length
			// Output : out, size of length
			// Allocation : bufferdouble of size = sizemax
			// sizemax = maximum(over all in the images) of the signal length
			
			double rowval; 			// row value
			double rowval_pre;		// previous row value
			double G; 				// current value of G (A to d data structure)
			double G_pre;			// previous value of G (A to d data structure)
			double T;				// current value of T (A to d data structure)
			double T_pre;			// previous value of T (A to d data structure)
			int nbprop; 			// Number of propagation
			
			int x;							// index
			int l1 = length-1;
			int sizexhalflength1 = l1 - halflength;		// Truncation value
			
			nbprop=0;
			// -Double.MAX_VALUE is used as minus infinity, so any finite sample replaces it.
			T = G = -Double.MAX_VALUE; // Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A from LEFT TO RIGHT
				T_pre = T;
				G_pre = G;
				rowval = in[x];
				if (x > sizexhalflength1) { // if truncated
					if ( T_pre < rowval) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				else {
					T = -Double.MAX_VALUE; // Set to -inf
				}
				if (( G_pre>rowval) && ( nbprop<halflength) ) {
					G = G_pre;
					++nbprop;
				}
				else {
					if ((x > sizexhalflength1)&&( nbprop >=halflength)) {
						G = T;
					}
					else {
						G = rowval;
					}
					nbprop=0;
					T = -Double.MAX_VALUE; // Set to -inf
				}

				if (x-halflength < 0) {
					bufferdouble[l1-x] = G;
				}
				else {
					bufferdouble[l1-x] = Math.max(G, in[x-halflength]);
				}
			}
			nbprop=0; 
			T = G = -Double.MAX_VALUE; // Set to -inf
			rowval=rowval_pre=-Double.MAX_VALUE; //Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A and Output from
				// RIGHT TO LEFT
				T_pre = T;
				G_pre = G;
				rowval_pre = rowval;
				rowval = bufferdouble[x];
				if (x == 0) {
					T = rowval;
				}
				else {
					if ((rowval > rowval_pre) &&(T < rowval)) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				if (( G_pre>rowval) && ( nbprop<halflength)) {
					G = G_pre;
					++nbprop;
				}
				else {
					if (nbprop >= halflength) {
						G = T;
					}
					else
					{
						G = rowval;
					}
					nbprop=0;
					T = -Double.MAX_VALUE; // Set to -inf
				}
				if (x < halflength) {
					out[l1-x] = G;
				}
				else {
					out[l1-x] = Math.max(G, bufferdouble[x-halflength]);
				}
			}
		}	
		
		
		
		/**
		 * Process.
		 *
		 * @param in the in
		 * @param halflength the halflength
		 * @param out the out
		 * @param length the length
		 */
		private void Process(float[] in, int halflength, float[] out, int length) {
			// 1D dilation by a segment of half-length halflength
			// Input : in, size of length
			// Output : out, size of length
			// Allocation : bufferfloat of size = sizemax
			// sizemax = maximum(over all in the images) of the signal length
			
			float rowval; 		// row value
			float rowval_pre;		// previous row value
			float G; 			// current value of G (A to d data structure)
			float G_pre;			// previous value of G (A to d data structure)
			float T;				// current value of T (A to d data structure)
			float T_pre;			// previous value of T (A to d data structure)
			int nbprop; 	// Number of propagation
			
			int x;							// index
			int l1 = length-1;
			int sizexhalflength1 = l1 - halflength;		// Truncation value
			
			
			nbprop=0;
			// -Float.MAX_VALUE is used as minus infinity for float lines.
			T = G = -Float.MAX_VALUE; // Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A from LEFT TO RIGHT
				T_pre = T;
				G_pre = G;
				rowval = in[x];
				if (x > sizexhalflength1) { // if truncated
					if ( T_pre < rowval) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				else {
					T = -Float.MAX_VALUE; // Set to -inf
				}
				if (( G_pre>rowval) && ( nbprop<halflength) ) {
					G = G_pre;
					++nbprop;
				}
				else {
					if ((x > sizexhalflength1)&&( nbprop >=halflength)) {
						G = T;
					}
					else {
						G = rowval;
					}
					nbprop=0;
					T = -Float.MAX_VALUE; // Set to -inf
				}
				if (x-halflength < 0) {
					bufferfloat[l1-x] = G;
				}
				else {
					bufferfloat[l1-x] = Math.max(G, in[x-halflength]);
				}
			}
			nbprop=0; 
			T = G = -Float.MAX_VALUE; // Set to -inf
			rowval=rowval_pre=-Float.MAX_VALUE; //Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A and Output from
				// RIGHT TO LEFT
				T_pre = T;
				G_pre = G;
				rowval_pre = rowval;
				rowval = bufferfloat[x];
				if (x == 0) {
					T = rowval;
				}
				else {
					if ((rowval > rowval_pre) &&(T < rowval)) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				if (( G_pre>rowval) && ( nbprop<halflength)) {
					G = G_pre;
					++nbprop;
				}
				else {
					if (nbprop >= halflength) {
						G = T;
					}
					else
					{
						G = rowval;
					}
					nbprop=0;
					T = -Float.MAX_VALUE; // Set to -inf
				}
				if (x < halflength) {
					out[l1-x] = G;
				}
				else {
					out[l1-x] = Math.max(G, bufferfloat[x-halflength]);
				}
			}
		}
	}
	
	
	
	
	/**
	 * The Class DilateInteravThread.
	 */
	private class DilateInteravThread extends Thread {
		
		/** The maxy. */
		private int miny, maxy;
		
		/** The lock. */
		public final Object lock = new Object();
		
		/** The Kill. */
		private boolean Kill = false; // if true, end the thread
		
		/**
		 * Instantiates a new dilate interav thread.
		 */
		public DilateInteravThread() {}
		
		/**
		 * Kill.
		 */
		public synchronized void Kill() {
			Kill = true;
			synchronized(lock) {lock.notify();}
		}
		
		/**
		 * Sets the conditions.
		 *
		 * @param miny the miny
		 * @param maxy the maxy
		 */
		public void setConditions(int miny, int maxy) {
			this.miny = miny; this.maxy = maxy;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			while (true) {
				synchronized(lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				if (Kill) { return; }
				// Interleaved pixels: one row holds SizeX*Channel values, so a shift of k columns
				// is k*channel elements.
				int y, size=SizeX*Channel;
				int p, p1;
				int s, pos;
                final int type=Type, sizey=SizeY, channel=Channel;

                switch(type) {	
				case FastMorphology.TYPE_DOUBLE: // double
					final double[] doublebufferin = (double[]) sigin, doublebufferout = (double[]) sigout;
					// Works on rows miny to maxy-1 of the single interleaved array.
					y = miny; pos = y*size;
					while (y<maxy) { //max horizontal dilate done by this thread
						System.arraycopy(doublebufferin, pos, doublebufferout, pos, size); 
						p = pos - size; s=-1;
						while ((-sewidth <= s) && (0 <= p)) { //Dilate the copy
							// Row y-k is shifted by k pixels, that is k*channel elements, so each
							// channel is only compared with the same channel. For example, with 3
							// channels and k 1, the shift is 3 elements.
							ArrayMM.Maximum(doublebufferin, p-s*channel, doublebufferout, pos, doublebufferout, pos, size+s*channel);
							s--; p -= size; 
						} s=1; p1 = pos + size;
						while ((s<=sewidth) && (y+s<sizey)) { //symmetric
							// Row y+k is written at offset k*channel, which pairs (x,y) with (x-k,
							// y+k) in each channel.
							ArrayMM.Maximum(doublebufferin, p1, doublebufferout, pos+s*channel, doublebufferout, pos+s*channel, size-s*channel);
							s++; p1 += size; 
						} y++; pos += size; //line++
					} break;
				case FastMorphology.TYPE_FLOAT: // float
					final float[] floatbufferin = (float[]) sigin, floatbufferout = (float[]) sigout;
					y = miny; pos = y*size;
					while (y<maxy) { //max horizontal dilate done by this thread
						System.arraycopy(floatbufferin, pos, floatbufferout, pos, size); 
						p = pos - size; s=-1;
						while ((-sewidth <= s) && (0 <= p)) { //Dilate the copy
							ArrayMM.Maximum(floatbufferin, p-s*channel, floatbufferout, pos, floatbufferout, pos, size+s*channel);
							s--; p -= size; 
						} s=1; p1 = pos + size;
						while ((s<=sewidth) && (y+s<sizey)) { //symmetric
							ArrayMM.Maximum(floatbufferin, p1, floatbufferout, pos+s*channel, floatbufferout, pos+s*channel, size-s*channel);
							s++; p1 += size; 
						} y++; pos += size; //line++
					} break;
				case FastMorphology.TYPE_INT: // int
					final int[] intbufferin = (int[]) sigin, intbufferout = (int[]) sigout;
					y = miny; pos = y*size;
					while (y<maxy) { //max horizontal dilate done by this thread
						System.arraycopy(intbufferin, pos, intbufferout, pos, size); 
						p = pos - size; s=-1;
						while ((-sewidth <= s) && (0 <= p)) { //Dilate the copy
							ArrayMM.Maximum(intbufferin, p-s*channel, intbufferout, pos, intbufferout, pos, size+s*channel);
							s--; p -= size; 
						} s=1; p1 = pos + size;
						while ((s<=sewidth) && (y+s<sizey)) { //symmetric
							ArrayMM.Maximum(intbufferin, p1, intbufferout, pos+s*channel, intbufferout, pos+s*channel, size-s*channel);
							s++; p1 += size; 
						} y++; pos += size; //line++
					} break;
				case FastMorphology.TYPE_SHORT: // short = unsigned short
					final short[] shortbufferin = (short[]) sigin, shortbufferout = (short[]) sigout;
					y = miny; pos = y*size;
					while (y<maxy) { //max horizontal dilate done by this thread
						System.arraycopy(shortbufferin, pos, shortbufferout, pos, size); 
						p = pos - size; s=-1;
						while ((-sewidth <= s) && (0 <= p)) { //Dilate the copy
							ArrayMM.MaximumUnsigned(shortbufferin, p-s*channel, shortbufferout, pos, shortbufferout, pos, size+s*channel);
							s--; p -= size; 
						} s=1; p1 = pos + size;
						while ((s<=sewidth) && (y+s<sizey)) { //symmetric
							ArrayMM.MaximumUnsigned(shortbufferin, p1, shortbufferout, pos+s*channel, shortbufferout, pos+s*channel, size-s*channel);
							s++; p1 += size; 
						} y++; pos += size; //line++
					} break;
				case FastMorphology.TYPE_BYTE: // byte = unsigned byte
					final byte[] bytebufferin = (byte[]) sigin, bytebufferout = (byte[]) sigout;
					y = miny; pos = y*size;
					while (y<maxy) { //max horizontal dilate done by this thread
						System.arraycopy(bytebufferin, pos, bytebufferout, pos, size); 
						p = pos - size; s=-1;
						while ((-sewidth <= s) && (0 <= p)) { //Dilate the copy
							ArrayMM.MaximumUnsigned(bytebufferin, p-s*channel, bytebufferout, pos, bytebufferout, pos, size+s*channel);
							s--; p -= size; 
						} s=1; p1 = pos + size;
						while ((s<=sewidth) && (y+s<sizey)) { //symmetric
							ArrayMM.MaximumUnsigned(bytebufferin, p1, bytebufferout, pos+s*channel, bytebufferout, pos+s*channel, size-s*channel);
							s++; p1 += size; 
						} y++; pos += size; //line++
					} break;
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
                }
			}
		}
	}
	
	
	
	
	/**
	 * The Class DilateInterhistThread.
	 */
	private class DilateInterhistThread extends Thread {
		
		/** The max. */
		private int min, max;
		
		/** The histogram. */
		private int[] Hist = new int[256];
		
		/** The line out. */
		private byte[] lineIn=null, lineOut=null;;
		
		/** The lock. */
		public final Object lock = new Object();
		
		/** The Kill. */
		private boolean Kill = false; // if true, end the thread
		
		/**
		 * Instantiates a new dilate interhist thread.
		 */
		public DilateInterhistThread() {}
		
		/**
		 * Kill.
		 */
		public synchronized void Kill() {
			lineOut = null; lineIn = null; Hist = null;
			Kill = true; 
			synchronized(lock) {lock.notify();}
		}
		
		/**
		 * Sets the conditions.
		 *
		 * @param min the min
		 * @param max the max
		 */
		public void setConditions(int min, int max) {
			this.min = min; this.max = max;
			int length = Math.max(SizeX, SizeY);
			if ((lineIn == null) || (lineIn.length != length)) {
				lineOut = null; lineIn = null;
				lineIn = new byte[length]; lineOut = new byte[length]; 
			}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			while (true) {
				synchronized(lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				if (Kill) { return; }
				// size is the stride of one interleaved row, and size1 is one row down and one
				// pixel left, in elements.
				final int type = Type, sizex = SizeX, sizey = SizeY, channel = Channel, size = sizex*channel, size1 = (sizex-1)*channel;
                int p, p2;
				final int sizex1 = sizex-1;
				int x, y, pos, c, n;
				// Clears the histogram at the start of each job, because Process expects all bins
				// to be zero.
				Arrays.fill(Hist, 0);
				switch(type) {	
				case FastMorphology.TYPE_BYTE: // byte = unsigned byte
					final byte[] bbin = (byte[]) sigin, bbout = (byte[]) sigout;
					for (c=0; c<channel; c++) {
						// Starts at the last pixel of the bottom row, at the offset of channel c.
						// Each channel is run as its own diagonal set.
						n = 0; y = sizey-1; pos = bbin.length-channel+c;//line
						while (y>=0) {
							if ((min<=n) && (n<max)) {
								p2 = pos; x = sizex1; int length=0;
								p = y; while ((0<=x) && (p<sizey)) {
									lineIn[length++] = bbin[p2];
									// Steps one row down and one pixel left, staying in channel c.
									// For example, with sizex 4 and 3 channels the step is 9
									// elements.
									p += 1; p2+= size1; x--;
								} Process(lineIn, sewidth, lineOut, length);
								int i = 0; p2 = pos;
								while (i<length) {
									bbout[p2] = lineOut[i++];
									p2+= size1; //column
								}
							}
							n+=1; y-=1; pos-=size; //line--
						} x = sizex1; pos = size1+c;
						while (x>=0) { //column
							if ((min<=n) && (n<max)) {
								p2 = pos; p = 0; y = x;
								int length=0; while ((0<=y) && (p<sizey)) {
									lineIn[length++] = bbin[p2];
									p += 1; p2+= size1; y--;
								} Process(lineIn, sewidth, lineOut, length);
								int i = 0; p2 = pos;
								while (i<length) {
									bbout[p2] = lineOut[i++];
									p2 += size1; //column
								}
							}
							n+=1; x-=1; pos -= channel;
						}
					} break;
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
                }
			}
		}
		
		
		/**
		 * Process.
		 *
		 * @param in the in
		 * @param halflength the halflength
		 * @param out the out
		 * @param length the length
		 */
		private void Process(byte[] in, int halflength, byte[] out, int length) {
			// Input : in, size of length
			// Output : out, size of length
			// Running maximum kept with the histogram Hist
			int ws=halflength, hs=halflength, s, i;  

			// Same running-maximum rules as in DilatehistThread. Hist must be empty on entry, and
			// it is left empty on exit.
			if (length <= halflength) {
				s=0;
				for (i=0; i<length; i++) {
					if (s<(in[i] & 0xff)) s = ( in[i] & 0xff );
				} for (i=0; i<length; i++) out[i] = (byte) s;
				return;
			}
			if (length <= 2*halflength) {
				s=0;
				// Calculate initial histogram
				for (i=0; i<ws; i++) {
					int aux = in[i] & 0xff;	
					Hist[aux]++;
					if (s<aux) s = aux;
				}
				// Get border values
				for (i=0; i+hs<length; i++) {
					final int aux = in[i + hs] & 0xff;
					Hist[aux]++;
					if (s<aux) s = aux;
					out[i] = (byte) s;	
				}
				//Last pixels
				for (i=length-hs; i<ws && i<length; i++) out[i] = (byte) s;
				for (; i<length; i++) {
					out[i] = (byte) s;
					Hist[in[i-hs] & 0xff]--;
					// Lowers s to the highest non-empty bin. The window is never empty here, so
					// the scan stops.
					for (; Hist[s]==0; s--);
				}
				//Empty the histogram
				for (i=length-ws; i<length; i++) Hist[in[i] & 0xff]--;
			} else { //process standard
				s=0;
				// Calculate initial histogram
				for (i=0; i<ws; i++) { 
					int aux = in[i] & 0xff;	
					Hist[aux]++;
					if (s<aux) s = aux;
				}
				// Get border values
				for (i=0; i<hs; i++) {
					final int aux = in[i + hs] & 0xff;
					Hist[aux]++;
					if (s<aux) s = aux;
					out[i] = (byte) s;	
				}
				for (; i<length-hs; i++) {
					final int aux = in[i + hs] & 0xff;
					Hist[aux]++;
					if (s<aux) s = aux;
					out[i] = (byte) s;
					Hist[in[i-hs] & 0xff]--;
					for (; Hist[s]==0; s--);
				}
				for (i=length-hs; i<length; i++) {
					out[i] = (byte) s;
					Hist[in[i-hs] & 0xff]--;
					for (; Hist[s]==0; s--);
				}
				//Empty the histogram
				for (i=length-hs; i<length; i++) Hist[in[i] & 0xff]--;
			}
		}
	}



	
	
	/**
	 * The Class DilateInterfmThread.
	 */
	private class DilateInterfmThread extends Thread {
		
		/** The max. */
		private int min, max;
		
		/** The buffer. */
		private int[] buffer = null;
		
		/** The line out. */
		private int[] lineIn=null, lineOut=null;;
		
		/** The bufferfloat. */
		private float[] bufferfloat = null;
		
		/** The line out f. */
		private float[] lineInF = null, lineOutF = null;
		
		/** The bufferdouble. */
		private double[] bufferdouble = null;
		
		/** The line out d. */
		private double[] lineInD = null, lineOutD = null;
		
		/** The lock. */
		public final Object lock = new Object();
		
		/** The Kill. */
		private boolean Kill = false; // if true, end the thread
		
		/**
		 * Instantiates a new dilate interfm thread.
		 */
		public DilateInterfmThread() { }
		
		/**
		 * Kill.
		 */
		public synchronized void Kill() {
			lineOut = null; lineIn = null; buffer = null;
			lineOutF = null; lineInF = null; bufferfloat = null;
			lineOutD = null; lineInD = null; bufferdouble = null;
			Kill = true; 
			synchronized(lock) {lock.notify();}
		}
		
		/**
		 * Sets the conditions.
		 *
		 * @param min the min
		 * @param max the max
		 * @throws IllegalArgumentException the illegal argument exception
		 */
		public void setConditions(int min, int max) {
			// Only single-channel interleaved data is supported. The traversal below uses the
			// plain sizex stride.
			if (Channel != 1) throw new IllegalArgumentException("Only single channel supported (so far).");
			this.min = min; this.max = max;
			// Buffers are sized to the longer image side. Arrays for the other element types are
			// released.
			int length = Math.max(SizeX, SizeY);
			switch (Type) {
			case FastMorphology.TYPE_DOUBLE: // double
				lineOut = null; lineIn = null; buffer = null;
				lineOutF = null; lineInF = null; bufferfloat = null;
				if ( (bufferdouble == null) || (bufferdouble.length != length) ) {
					bufferdouble = null; bufferdouble = new double[length];
					lineInD = new double[length]; lineOutD = new double[length]; 
				} break;
			case FastMorphology.TYPE_FLOAT: // float
				lineOut = null; lineIn = null; buffer = null;
				lineOutD = null; lineInD = null; bufferdouble = null;
				if ( (bufferfloat == null) || (bufferfloat.length != length) ) {
					bufferfloat = null; bufferfloat = new float[length];
					lineInF = new float[length]; lineOutF = new float[length]; 
				} break;
			case FastMorphology.TYPE_SHORT: // short = unsigned short
			case FastMorphology.TYPE_INT: // int
				lineOutD = null; lineInD = null; bufferdouble = null;
				lineOutF = null; lineInF = null; bufferfloat = null;
				if ( (buffer == null) || (buffer.length != length) ) {
					buffer = null; buffer = new int[length];
					lineIn = new int[length]; lineOut = new int[length]; 
				} break;
			default:
				throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			while (true) {
				synchronized(lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				
				// Read before the Kill test. A kill wake-up returns without using these values.
				final int type = Type, sizex = SizeX, sizey = SizeY;
                int i, length;
                int p, p2;
				final int sizex1 = sizex-1;
				int x, y, pos, n;
				if (Kill) { return; }
				switch(type) {	
				case FastMorphology.TYPE_DOUBLE: // double
					final double[] dbin = (double[]) sigin, dbout = (double[]) sigout;
					{
						// Same diagonal order as DilatefmThread, on the single interleaved array,
						// which has only one channel.
						n = 0; y = sizey-1; pos = dbin.length-1;
						while (y>=0) { //line
							if ((min<=n) && (n<max)) {
								p2 = pos; x = sizex1; length = 0;
								p = y; while ((0<=x) && (p<sizey)) {
									lineInD[length++] = dbin[p2];
									p += 1; p2+= sizex1; x--;
								} Process(lineInD, sewidth, lineOutD, length);
								i = 0; p2 = pos;
								while (i<length) { //line
									dbout[p2] = lineOutD[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; y-=1; pos-=sizex; //line--
						} x = sizex1;
						while (x>=0) { //column
							if ((min<=n) && (n<max)) {
								p2 = x; p = 0; y = x; length = 0;
								while ((0<=y) && (p<sizey)) {
									lineInD[length++] = dbin[p2];
									p += 1; p2+= sizex1; y--;
								} Process(lineInD, sewidth, lineOutD, length);
								i = 0; p2 = x;
								while (i<length) { //column
									dbout[p2] = lineOutD[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; x-=1;
						}
					} break;
				case FastMorphology.TYPE_FLOAT: // float
					final float[] fbin = (float[]) sigin, fbout = (float[]) sigout;
					{
						n = 0; y = sizey-1; pos = fbin.length-1;
						while (y>=0) { //line
							if ((min<=n) && (n<max)) {
								p2 = pos; x = sizex1; length = 0;
								p = y; while ((0<=x) && (p<sizey)) {
									lineInF[length++] = fbin[p2];
									p += 1; p2+= sizex1; x--;
								} Process(lineInF, sewidth, lineOutF, length);
								i = 0; p2 = pos;
								while (i<length) { //line
									fbout[p2] = lineOutF[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; y-=1; pos-=sizex; //line--
						} x = sizex1;
						while (x>=0) { //column
							if ((min<=n) && (n<max)) {
								p2 = x; p = 0; y = x; length=0;
								while ((0<=y) && (p<sizey)) {
									lineInF[length++] = fbin[p2];
									p += 1; p2+= sizex1; y--;
								} Process(lineInF, sewidth, lineOutF, length);
								i = 0; p2 = x;
								while (i<length) { //column
									fbout[p2] = lineOutF[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; x-=1;
						}
					} break;
				case FastMorphology.TYPE_INT: // int
					final int[] ibin = (int[]) sigin, ibout = (int[]) sigout;
					{
						n = 0; y = sizey-1; pos = ibin.length-1;
						while (y>=0) { //line
							if ((min<=n) && (n<max)) {
								p2 = pos; x = sizex1; length = 0;
								p = y; while ((0<=x) && (p<sizey)) {
									lineIn[length++] = ibin[p2];
									p += 1; p2+= sizex1; x--;
								} Process(lineIn, sewidth, lineOut, length);
								i = 0; p2 = pos;
								while (i<length) { //line
									ibout[p2] = lineOut[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; y-=1; pos-=sizex; //line--
						} x = sizex1;
						while (x>=0) { //column
							if ((min<=n) && (n<max)) {
								p2 = x; p = 0; y = x; length=0;
								while ((0<=y) && (p<sizey)) {
									lineIn[length++] = ibin[p2];
									p += 1; p2+= sizex1; y--;
								} Process(lineIn, sewidth, lineOut, length);
								i = 0; p2 = x;
								while (i<length) { //column
									ibout[p2] = lineOut[i++];
									p2 += sizex1; //column
								}
							}
							n+=1; x-=1;
						}
					} break;
				case FastMorphology.TYPE_SHORT: // short = unsigned short
					final short[] sbin = (short[]) sigin, sbout = (short[]) sigout;
					{
						n = 0; y = sizey-1; pos = sbin.length-1;
						while (y>=0) { //line
							if ((min<=n) && (n<max)) {
								p2 = pos; x = sizex1; length = 0;
								p = y; while ((0<=x) && (p<sizey)) {
									// Masked to the unsigned 16-bit value before the int dilation.
									lineIn[length++] = ( (int) sbin[p2] ) & 0xffff;
									p += 1; p2+= sizex1; x--;
								} Process(lineIn, sewidth, lineOut, length);
								i = 0; p2 = pos;
								while (i<length) { //line
									sbout[p2] = (short) lineOut[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; y-=1; pos-=sizex; //line--
						} x = sizex1;
						while (x>=0) { //column
							if ((min<=n) && (n<max)) {
								p2 = x; p = 0; y = x; length=0;
								while ((0<=y) && (p<sizey)) {
									lineIn[length++] = ( (int) sbin[p2] ) & 0xffff;
									p += 1; p2+= sizex1; y--;
								} Process(lineIn, sewidth, lineOut, length);
								i = 0; p2 = x;
								while (i<length) { //column
									sbout[p2] = (short) lineOut[i++];
									p2+= sizex1; //column
								}
							}
							n+=1; x-=1;
						}
					} break;
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
                }
			}
		}
		
		
		/**
		 * Process.
		 *
		 * @param in the in
		 * @param halflength the halflength
		 * @param out the out
		 * @param length the length
		 */
		private void Process(int[] in, int halflength, int[] out, int length) {
			// 1D dilation by a segment of half-length halflength
			// Input : in, size of length
			// Output : out, size of length
			// Allocation : buffer of size = sizemax
			// sizemax = maximum(over all in the images) of the signal length
			
			int rowval; 			// row value
			int rowval_pre;			// previous row value
			int G; 					// current value of G (A to d data structure)
			int G_pre;				// previous value of G (A to d data structure)
			int T;					// current value of T (A to d data structure)
			int T_pre;				// previous value of T (A to d data structure)
			int nbprop; 			// Number of propagation
			
			int x;							// index
			int l1 = length-1;
			// Past this index the window is truncated at the line end, and T tracks the maximum
			// over that tail.
			int sizexhalflength1 = l1 - halflength;		// Truncation value
			
			nbprop=0;
			T = G = Integer.MIN_VALUE; 	// Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A from LEFT TO RIGHT
				T_pre = T;
				G_pre = G;
				rowval = in[x];
				if (x > sizexhalflength1) { // if truncated
					if ( T_pre < rowval) {
						T = rowval;
					}
					else {
						// Inside the tail, T keeps the largest sample seen so far.
						T = T_pre;
					}
				}
				else {
					T = Integer.MIN_VALUE; 	// Set to -inf
				}
				if (( G_pre>rowval) && ( nbprop<halflength) ) {
					G = G_pre;
					++nbprop;
				}
				else {
					if ((x > sizexhalflength1)&&( nbprop >=halflength)) {
						G = T;
					}
					else {
						G = rowval;
					}
					nbprop=0;
					T = Integer.MIN_VALUE; 	// Set to -inf
				}
				if (x-halflength < 0) {
					buffer[l1-x] = G;
				}
				else {
					// The buffer holds the first pass in reverse order, combined with the sample
					// halflength behind.
					buffer[l1-x] = Math.max(G, in[x-halflength]);
				}
			}
			nbprop=0; 
			T = G = Integer.MIN_VALUE; // Set to -inf
			rowval=rowval_pre=Integer.MIN_VALUE; //Set to -inf
			// The second pass reads the reversed buffer, which is the right-to-left direction of
			// the line.
			for (x=0; x < length; x++) { //Calculate T and A and Output from
				// RIGHT TO LEFT
				T_pre = T;
				G_pre = G;
				rowval_pre = rowval;
				rowval = buffer[x];
				if (x == 0) {
					T = rowval;
				}
				else {
					if ((rowval > rowval_pre) &&(T < rowval)) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				if (( G_pre>rowval) && ( nbprop<halflength)) {
					G = G_pre;
					++nbprop;
				}
				else {
					if (nbprop >= halflength) {
						G = T;
					}
					else
					{
						G = rowval;
					}
					nbprop=0;
					T = Integer.MIN_VALUE; // Set to -inf
				}
				if (x < halflength) {
					out[l1-x] = G;
				}
				else {
					// Restores the original order while adding the reach on the opposite side.
					out[l1-x] = Math.max(G, buffer[x-halflength]);
				}
			}
		}
		
		
		/**
		 * Process.
		 *
		 * @param in the in
		 * @param halflength the halflength
		 * @param out the out
		 * @param length the length
		 */
		private void Process(double[] in, int halflength, double[] out, int length) {
			// 1D dilation by a segment of half-length halflength
			// Input : in, size of length
			// Output : out, size of length
			// Allocation : bufferdouble of size = sizemax
			// sizemax = maximum(over all in the images) of the signal length
			
			double rowval; 			// row value
			double rowval_pre;		// previous row value
			double G; 				// current value of G (A to d data structure)
			double G_pre;			// previous value of G (A to d data structure)
			double T;				// current value of T (A to d data structure)
			double T_pre;			// previous value of T (A to d data structure)
			int nbprop; 			// Number of propagation
			
			int x;							// index
			int l1 = length-1;
			int sizexhalflength1 = l1 - halflength;		// Truncation value
			
			nbprop=0;
			T = G = -Double.MAX_VALUE; // Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A from LEFT TO RIGHT
				T_pre = T;
				G_pre = G;
				rowval = in[x];
				if (x > sizexhalflength1) { // if truncated
					if ( T_pre < rowval) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				else {
					T = -Double.MAX_VALUE; // Set to -inf
				}
				if (( G_pre>rowval) && ( nbprop<halflength) ) {
					G = G_pre;
					++nbprop;
				}
				else {
					if ((x > sizexhalflength1)&&( nbprop >=halflength)) {
						G = T;
					}
					else {
						G = rowval;
					}
					nbprop=0;
					T = -Double.MAX_VALUE; // Set to -inf
				}

				if (x-halflength < 0) {
					bufferdouble[l1-x] = G;
				}
				else {
					bufferdouble[l1-x] = Math.max(G, in[x-halflength]);
				}
			}
			nbprop=0; 
			T = G = -Double.MAX_VALUE; // Set to -inf
			rowval=rowval_pre=-Double.MAX_VALUE; //Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A and Output from
				// RIGHT TO LEFT
				T_pre = T;
				G_pre = G;
				rowval_pre = rowval;
				rowval = bufferdouble[x];
				if (x == 0) {
					T = rowval;
				}
				else {
					if ((rowval > rowval_pre) &&(T < rowval)) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				if (( G_pre>rowval) && ( nbprop<halflength)) {
					G = G_pre;
					++nbprop;
				}
				else {
					if (nbprop >= halflength) {
						G = T;
					}
					else
					{
						G = rowval;
					}
					nbprop=0;
					T = -Double.MAX_VALUE; // Set to -inf
				}
				if (x < halflength) {
					out[l1-x] = G;
				}
				else {
					out[l1-x] = Math.max(G, bufferdouble[x-halflength]);
				}
			}
		}	
		
		
		
		/**
		 * Process.
		 *
		 * @param in the in
		 * @param halflength the halflength
		 * @param out the out
		 * @param length the length
		 */
		private void Process(float[] in, int halflength, float[] out, int length) {
			// 1D dilation by a segment of half-length halflength
			// Input : in, size of length
			// Output : out, size of length
			// Allocation : bufferfloat of size = sizemax
			// sizemax = maximum(over all in the images) of the signal length
			
			float rowval; 		// row value
			float rowval_pre;		// previous row value
			float G; 			// current value of G (A to d data structure)
			float G_pre;			// previous value of G (A to d data structure)
			float T;				// current value of T (A to d data structure)
			float T_pre;			// previous value of T (A to d data structure)
			int nbprop; 	// Number of propagation
			
			int x;							// index
			int l1 = length-1;
			int sizexhalflength1 = l1 - halflength;		// Truncation value
			
			
			nbprop=0;
			T = G = -Float.MAX_VALUE; // Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A from LEFT TO RIGHT
				T_pre = T;
				G_pre = G;
				rowval = in[x];
				if (x > sizexhalflength1) { // if truncated
					if ( T_pre < rowval) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				else {
					T = -Float.MAX_VALUE; // Set to -inf
				}
				if (( G_pre>rowval) && ( nbprop<halflength) ) {
					G = G_pre;
					++nbprop;
				}
				else {
					if ((x > sizexhalflength1)&&( nbprop >=halflength)) {
						G = T;
					}
					else {
						G = rowval;
					}
					nbprop=0;
					T = -Float.MAX_VALUE; // Set to -inf
				}
				if (x-halflength < 0) {
					bufferfloat[l1-x] = G;
				}
				else {
					bufferfloat[l1-x] = Math.max(G, in[x-halflength]);
				}
			}
			nbprop=0; 
			T = G = -Float.MAX_VALUE; // Set to -inf
			rowval=rowval_pre=-Float.MAX_VALUE; //Set to -inf
			for (x=0; x < length; x++) { //Calculate T and A and Output from
				// RIGHT TO LEFT
				T_pre = T;
				G_pre = G;
				rowval_pre = rowval;
				rowval = bufferfloat[x];
				if (x == 0) {
					T = rowval;
				}
				else {
					if ((rowval > rowval_pre) &&(T < rowval)) {
						T = rowval;
					}
					else {
						T = T_pre;
					}
				}
				if (( G_pre>rowval) && ( nbprop<halflength)) {
					G = G_pre;
					++nbprop;
				}
				else {
					if (nbprop >= halflength) {
						G = T;
					}
					else
					{
						G = rowval;
					}
					nbprop=0;
					T = -Float.MAX_VALUE; // Set to -inf
				}
				if (x < halflength) {
					out[l1-x] = G;
				}
				else {
					out[l1-x] = Math.max(G, bufferfloat[x-halflength]);
				}
			}
		}
	}
}
