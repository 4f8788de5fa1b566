/*
 * Computes a grayscale erosion: each output sample is the minimum of the input samples covered by
 * a structuring element, given as CoordinatesWeighted offsets, over a 3D volume of byte, short,
 * int, float or double data. Filter takes one array per channel and FilterInterlaced takes one
 * array with channels interleaved. Both store their arguments in shared fields, split the y range
 * into bands, wake one pooled worker thread per band and block until each worker has reported back
 * through addFreeThread. Byte data whose combined forward and backward offset count is below the
 * full element's count goes to workers that slide a 256-bin histogram along each row. Every other
 * case goes to workers that scan the whole element for each sample.
 */
package morphology.fastMorphology;

import java.util.Arrays;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

/**
 * Holds four worker pools, one per algorithm and layout, kept alive between calls. A call reuses
 * the matching pool when its size equals nbCPU and otherwise kills and rebuilds it. The data and
 * geometry fields are overwritten by each call and read by the workers only after they are woken.
 */
public class ErodeGeneric {
	
	/**
	 * Codes for the type argument that select the element type of the sample arrays; the workers
	 * switch on them and reject other values with IllegalArgumentException.
	 */
	public static final int TYPE_INT = -1;
	public static final int TYPE_BYTE = -2;
	public static final int TYPE_SHORT = -3;
	public static final int TYPE_FLOAT = -4;
	public static final int TYPE_DOUBLE = -5;
	
	/**
	 * Pools for the planar per-sample scan, the planar histogram scan, and their interlaced
	 * counterparts; each stays null until its path is first taken.
	 */
	private ErodeThread[] threads = null;
	private ErodeHeavyThread[] heavythreads = null; 
	private ErodeInterThread[] interthreads = null;
	private ErodeHeavyInterThread[] heavyinterthreads = null; 
	/**
	 * Interlaced input and output arrays, set by FilterInterlaced and cast inside the workers to
	 * the array type that matches Type.
	 */
	private Object sigin;
	private Object sigout;
	/**
	 * Planar input and output, one array per channel, set by Filter.
	 */
	private Object[] sigsin;
	private Object[] sigsout;
	/**
	 * Number of channels; in interlaced mode each voxel spans Channel consecutive array elements.
	 */
	private int Channel;
	private int SizeX;
	private int SizeY;
	private int SizeZ;
	/**
	 * Samples per z slice of one channel, sizex*sizey; voxel (x,y,z) sits at z*Layer+y*SizeX, and
	 * that index is multiplied by Channel in interlaced arrays.
	 */
	private int Layer; 
	private int Type;
	/**
	 * Border widths along x, y and z. Samples closer than these to either edge take the
	 * bounds-checked path, so the unchecked path relies on the widths covering the element's reach
	 * on each axis.
	 */
	private int Sex;
	private int Sey;
	private int Sez;
	/**
	 * Positions is the full element. Forward holds the offsets added to the histogram at each new
	 * x and Backward those removed; only the histogram workers use Forward and Backward.
	 */
	private  CoordinatesWeighted[] Backward;
	private CoordinatesWeighted[] Positions;
	private CoordinatesWeighted[] Forward;
	/**
	 * Count of workers that have called addFreeThread since it was last reset. The caller waits
	 * until it reaches nbCPU, first after creating a pool and again after dispatching the bands.
	 */
	private int nbFreeThreads = 0;

	public ErodeGeneric(){}
	
	/**
	 * Drops the data and element references and signals every worker of all four pools to stop. A
	 * worker waiting on its lock wakes, sees the flag and returns. The next filter call then finds
	 * null pools and builds new ones.
	 */
	public synchronized void Kill(){
		Forward = null;
		Positions = null;
		Backward = null;
		sigout = null;
		sigin = null;
		sigsout = null;
		sigsin = null;
		if(threads!=null){
			for(int i=0;i<threads.length;i++){
				threads[i].Kill();
				threads[i] = null;
			}
		}
		threads = null;
		if(heavythreads!=null){
			for(int i=0;i<heavythreads.length;i++){
				heavythreads[i].Kill();
				heavythreads[i] = null;
			}
		}
		heavythreads = null;
		if(interthreads!=null){
			for(int i=0;i<interthreads.length;i++){
				interthreads[i].Kill();
				interthreads[i] = null;
			}
		}
		interthreads = null;
		if(heavyinterthreads!=null){
			for(int i=0;i<heavyinterthreads.length;i++){
				heavyinterthreads[i].Kill();
				heavyinterthreads[i] = null;
			}
		}
		heavyinterthreads = null;
	}
	
	/**
	 * Erodes one array that holds channel interleaved samples per voxel and writes the result into
	 * result. The call blocks until every band is written. nbCPU must be at least 1, since the
	 * last band is addressed as index nbCPU-1.
	 */
	public void FilterInterlaced(Object source, int sizex, int sizey, int sizez, int channel, int type, CoordinatesWeighted[] backward, CoordinatesWeighted[] positions, CoordinatesWeighted[] forward, int sex, int sey, int sez, Object result, int nbCPU){
		int i;
		this.sigin = source;
		this.sigout = result;
		this.SizeX = sizex;
		this.SizeY = sizey;
		this.SizeZ = sizez;
		this.Layer = sizex*sizey;
		this.Channel = channel;
		this.Type = type; 
		this.Sex = sex; 
		this.Sey = sey; 
		this.Sez = sez; 
		Backward = backward;
		this.Positions = positions;
		this.Forward = forward;
		// The histogram path needs byte data and cheaper window updates than full rescans. For
		// example, a 5x5x1 square has 25 positions; if Forward and Backward each list one 5-sample
		// column, 10 < 25 selects it.
		if((type==TYPE_BYTE)&&(backward.length+forward.length<positions.length)){
			//histo algo
			if((heavyinterthreads==null)||(heavyinterthreads.length!=nbCPU)){
				// A new pool starts from zero, so the readiness wait below counts only the freshly
				// started threads.
				nbFreeThreads = 0;
				if(heavyinterthreads!=null)
					for(i=0;i<heavyinterthreads.length;i++)
						heavyinterthreads[i].Kill();
				heavyinterthreads=null;
				heavyinterthreads = new ErodeHeavyInterThread[nbCPU];
				for(i=0;i<nbCPU;i++){
					heavyinterthreads[i] = new ErodeHeavyInterThread();  
					heavyinterthreads[i].start();
				}
				//Let's wait for all threads to be ready
				synchronized(this) {
					// Each new thread calls addFreeThread once before its first wait. Waiting for
					// nbCPU such reports ensures every worker is blocked on its lock before it is
					// notified, so no notify is lost.
					while (nbFreeThreads != nbCPU) {
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Bands have equal height step, except the last, which also takes the remainder. For
			// example, sizey=10 and nbCPU=3 give step=3 and bands [0,3), [3,6), [6,10). With
			// sizey=2 and nbCPU=4, step is 0, so the first three bands are empty and the last
			// covers [0,2).
			int step = sizey/(nbCPU);
			// Reset before any worker is woken, so the finish wait counts one report per worker
			// that has completed its band.
			nbFreeThreads = 0;
			for(i=0;i<nbCPU-1;i++){
				heavyinterthreads[i].setConditions(i*step,(i+1)*step);
				// setConditions runs before the notify, so the woken worker reads its own band
				// bounds.
				synchronized(heavyinterthreads[i].lock){
					heavyinterthreads[i].lock.notify();
				}
			}
			heavyinterthreads[nbCPU-1].setConditions((nbCPU-1)*step,sizey);
			synchronized(heavyinterthreads[(nbCPU-1)].lock){
				heavyinterthreads[(nbCPU-1)].lock.notify();
			}		
			//Let's wait for all threads to finish
			synchronized(this) {
				// Each worker calls addFreeThread when it loops back after its band; the loop
				// exits once all nbCPU have done so, at which point the output array is complete.
				while (nbFreeThreads != nbCPU) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else{
			// Per-sample path, taken for every non-byte type and for byte elements whose
			// incremental lists are not shorter than the full element.
			if((interthreads==null)||(interthreads.length!=nbCPU)){
				nbFreeThreads = 0;
				if(interthreads!=null)
					for(i=0;i<interthreads.length;i++)
						interthreads[i].Kill();
				interthreads=null;
				interthreads = new ErodeInterThread[nbCPU];
				for(i=0;i<nbCPU;i++){
					interthreads[i] = new ErodeInterThread();  
					interthreads[i].start();
				}
				//Let's wait for all threads to be ready
				synchronized(this) {
					while (nbFreeThreads != nbCPU) {
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			int step = sizey/(nbCPU);
			nbFreeThreads = 0;
			for(i=0;i<nbCPU-1;i++){
				interthreads[i].setConditions(i*step,(i+1)*step);
				synchronized(interthreads[i].lock){
					interthreads[i].lock.notify();
				}
			}
			interthreads[nbCPU-1].setConditions((nbCPU-1)*step,sizey);
			synchronized(interthreads[(nbCPU-1)].lock){
				interthreads[(nbCPU-1)].lock.notify();
			}		
			//Let's wait for all threads to finish
			synchronized(this) {
				while (nbFreeThreads != nbCPU) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Planar counterpart of FilterInterlaced. sources and results hold one array per channel, all
	 * of the Java type named by type and each indexed up to sizex*sizey*sizez. The channel count
	 * comes from sources.length.
	 */
	public void Filter(Object[] sources, int sizex, int sizey, int sizez, int type, CoordinatesWeighted[] backward, CoordinatesWeighted[] positions, CoordinatesWeighted[] forward, int sex, int sey, int sez, Object[] results, int nbCPU){
		int i;
		this.sigsin = sources;
		this.sigsout = results;
		this.SizeX = sizex;
		this.SizeY = sizey;
		this.SizeZ = sizez;
		this.Layer = sizex*sizey;
		this.Channel = sources.length;
		this.Type = type; 
		this.Sex = sex; 
		this.Sey = sey; 
		this.Sez = sez; 
		Backward = backward;
		this.Positions = positions;
		this.Forward = forward;
		if((type==TYPE_BYTE)&&(backward.length+forward.length<positions.length)){
			//histo algo
			if((heavythreads==null)||(heavythreads.length!=nbCPU)){
				nbFreeThreads = 0;
				if(heavythreads!=null)
					for(i=0;i<heavythreads.length;i++)
						heavythreads[i].Kill();
				heavythreads=null;
				heavythreads = new ErodeHeavyThread[nbCPU];
				for(i=0;i<nbCPU;i++){
					heavythreads[i] = new ErodeHeavyThread();  
					heavythreads[i].start();
				}
				//Let's wait for all threads to be ready
				synchronized(this) {
					while (nbFreeThreads != nbCPU) {
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			int step = sizey/(nbCPU);
			nbFreeThreads = 0;
			for(i=0;i<nbCPU-1;i++){
				heavythreads[i].setConditions(i*step,(i+1)*step);
				synchronized(heavythreads[i].lock){
					heavythreads[i].lock.notify();
				}
			}
			heavythreads[nbCPU-1].setConditions((nbCPU-1)*step,sizey);
			synchronized(heavythreads[(nbCPU-1)].lock){
				heavythreads[(nbCPU-1)].lock.notify();
			}		
			//Let's wait for all threads to finish
			synchronized(this) {
				while (nbFreeThreads != nbCPU) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else{
			// Same pool handling as the histogram branch, for the planar per-sample workers.
			if((threads==null)||(threads.length!=nbCPU)){
				nbFreeThreads = 0;
				if(threads!=null)
					for(i=0;i<threads.length;i++)
						threads[i].Kill();
				threads=null;
				threads = new ErodeThread[nbCPU];
				for(i=0;i<nbCPU;i++){
					threads[i] = new ErodeThread();  
					threads[i].start();
				}
				//Let's wait for all threads to be ready
				synchronized(this) {
					while (nbFreeThreads != nbCPU) {
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			int step = sizey/(nbCPU);
			nbFreeThreads = 0;
			for(i=0;i<nbCPU-1;i++){
				threads[i].setConditions(i*step,(i+1)*step);
				synchronized(threads[i].lock){
					threads[i].lock.notify();
				}
			}
			threads[nbCPU-1].setConditions((nbCPU-1)*step,sizey);
			synchronized(threads[(nbCPU-1)].lock){
				threads[(nbCPU-1)].lock.notify();
			}		
			//Let's wait for all threads to finish
			synchronized(this) {
				while (nbFreeThreads != nbCPU) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	//Called by a worker thread when it becomes free
	protected synchronized void addFreeThread() {
		// Runs on worker threads while they hold their own lock. Synchronizing on this object
		// publishes the increment to the waiting caller, and notify wakes the caller so it
		// rechecks the count.
		nbFreeThreads++;
		this.notify();
	}

	/**
	 * Planar per-sample worker. For its band of rows, it writes the minimum over the full element
	 * for every channel and every z, and it loops between waiting on lock and processing one band
	 * until Kill is set.
	 */
	private class ErodeThread extends Thread{
		private int miny;
		private int maxy;
		public final Object lock = new Object();
		private boolean Kill;
		
		
		public ErodeThread(){
			Kill = false;
		}
		
		/**
		 * Sets the flag, then notifies lock, so a worker blocked in wait wakes, sees Kill and
		 * returns instead of processing.
		 */
		public synchronized void Kill(){
			Kill = true;
			synchronized(lock){
				lock.notify();
			}
		}
		
		/**
		 * Band bounds as the half-open y range [miny, maxy); called by the dispatching thread
		 * before it notifies lock.
		 */
		public void setConditions(int miny, int maxy){
			this.miny = miny;
			this.maxy = maxy;
		}

		@Override
		public void run(){
			//Notify the main thread that we are free
			//Then wait for the set coordinates
			while(true){
				// addFreeThread is called while lock is held, and lock is released only by wait,
				// so the dispatcher cannot notify between the report and the wait.
				synchronized(lock){
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// A Kill notify and a work notify wake the same wait; the flag tells them apart.
				if(Kill) return;
				// Shared fields are copied into locals once per band; the caller wrote them before
				// notifying.
				int type = Type;
				int sizex = SizeX;
				int sizey = SizeY;
				int sizez = SizeZ;
				int layer = Layer;
				int channel = Channel;
				int sex = Sex;
				int sey = Sey;
				int sez = Sez;
				// Index at which the far border starts on each axis: x >= SizeX-Sex lies within
				// Sex of the right edge.
				int SizeXsex = SizeX - Sex;
				int SizeYsey = SizeY - Sey;
				int SizeZsez = SizeZ - Sez;
				CoordinatesWeighted[] se = Positions;
				switch (type) {
				case ErodeGeneric.TYPE_BYTE: // byte
				{
					int z, y, x, c;
					byte[] bbin;
					byte[] bbout;

					// Channels are processed one after another, each in its own array, over the
					// same band of rows.
					for (c=0; c<channel; c++) {
						bbin = (byte[])sigsin[c];
						bbout = (byte[])sigsout[c];
						for(z=0;z<SizeZ;z++){
							y=miny;
							// Start of row miny in slice z. Rows are contiguous, so stepping pos
							// once per x also carries it from the end of one row to the start of
							// the next.
							int pos = z*layer+y*sizex;
							for(;y<maxy;y++){
								x=0;
								while(x<SizeX){
									// Near any edge, each neighbour is checked to lie inside the
									// volume before it is read, and out-of-range offsets are
									// skipped. The centre sample seeds val, so the result is never
									// above it even if the element omits (0,0,0).
									if((x<sex)||(SizeXsex<=x)||(y<sey)||(SizeYsey<=y)||(z<sez)||(SizeZsez<=z)){
										// The mask reads the byte as unsigned 0..255, so 0xFF
										// compares as 255 rather than -1.
										int val = (int)bbin[pos]&0xFF;
										for(CoordinatesWeighted coord:se){
											if((0<=(x+coord.X))&&((x+coord.X)<sizex)&&(0<=(y+coord.Y))&&((y+coord.Y)<sizey)&&(0<=(z+coord.Z))&&((z+coord.Z)<sizez)){
												int v = (int)bbin[pos+coord.Pos]&0xFF;
												if(v<val){val = v;}
											}
										}
										bbout[pos] = (byte)val;
									}
									else{
										// Away from every edge, all neighbours are in range, so
										// their Pos offsets index the array directly.
										int val = (int)bbin[pos]&0xFF;
										for(CoordinatesWeighted coord:se){
											int v = (int)bbin[pos+coord.Pos]&0xFF;
											if(v<val){val = v;}
										}
										bbout[pos] = (byte)val;
									}
									x++;pos++;
								}
							}
						}
						bbout = null;
						bbin = null;
					}
					break;
				}

				case ErodeGeneric.TYPE_INT: 
				{ // int      
					int z, y, x, c;
					int pos;
					int[] ibin;
					int[] ibout;
					for (c=0; c<channel; c++) {
						ibin = (int[])sigsin[c];
						ibout = (int[])sigsout[c];
						for(z=0;z<SizeZ;z++){
							y=miny;
							pos = z*layer+y*sizex;
							for(;y<maxy;y++){
								x=0;
								while(x<SizeX){
									if((x<sex)||(SizeXsex<=x)||(y<sey)||(SizeYsey<=y)||(z<sez)||(SizeZsez<=z)){
										int val = ibin[pos];
										for(CoordinatesWeighted coord:se){
											if((0<=(x+coord.X))&&((x+coord.X)<sizex)&&(0<=(y+coord.Y))&&((y+coord.Y)<sizey)&&(0<=(z+coord.Z))&&((z+coord.Z)<sizez)){
												int v = ibin[pos+coord.Pos];
												if(v<val){val = v;}
											}
										}
										ibout[pos] = val;
									}
									else{
										int val = ibin[pos];
										for(CoordinatesWeighted coord:se){
											int v = ibin[pos+coord.Pos];
											if(v<val){val = v;}
										}
										ibout[pos] = val;
									}
									x++;pos++;
								}
							}
						}
						ibout = null;
						ibin = null;
					}
					break;
				}
				case ErodeGeneric.TYPE_SHORT: 
				{ // short
					short[] sbin;
					short[] sbout;
					int z, y, x, c;
					for (c=0; c<channel; c++) {
						sbin = (short[])sigsin[c];
						sbout = (short[])sigsout[c];
						for(z=0;z<SizeZ;z++){
							y=miny;
							int pos = z*layer+y*sizex;
							for(;y<maxy;y++){
								x=0;
								while(x<SizeX){
									if((x<sex)||(SizeXsex<=x)||(y<sey)||(SizeYsey<=y)||(z<sez)||(SizeZsez<=z)){
										// Shorts are compared as unsigned 0..65535; the cast back
										// on store keeps the low 16 bits, which gives back the
										// same stored value.
										int val = (int)sbin[pos]&0xFFFF;
										for(CoordinatesWeighted coord:se){
											if((0<=(x+coord.X))&&((x+coord.X)<sizex)&&(0<=(y+coord.Y))&&((y+coord.Y)<sizey)&&(0<=(z+coord.Z))&&((z+coord.Z)<sizez)){
												int v = (int)sbin[pos+coord.Pos]&0xFFFF;
												if(v<val){val = v;}
											}
										}
										sbout[pos] = (short)val;
									}
									else{
										int val = (int)sbin[pos]&0xFFFF;
										for(CoordinatesWeighted coord:se){
											int v = (int)sbin[pos+coord.Pos]&0xFFFF;
											if(v<val){val = v;}
										}
										sbout[pos] = (short)val;
									}
									x++;pos++;
								}
							}
						}
						sbout = null;
						sbin = null;
					}
					break;
				}
				case ErodeGeneric.TYPE_FLOAT: 
				{ // float
					float[] fbin;
					float[] fbout;
					int z, y, x, c;
					for (c=0; c<channel; c++) {
						fbin = (float[])sigsin[c];
						fbout = (float[])sigsout[c];
						for(z=0;z<SizeZ;z++){
							y=miny;
							int pos = z*layer+y*sizex;
							for(;y<maxy;y++){
								x=0;
								while(x<SizeX){
									// A NaN neighbour never passes the < test, and a NaN centre
									// stays NaN because no value compares below it.
									if((x<sex)||(SizeXsex<=x)||(y<sey)||(SizeYsey<=y)||(z<sez)||(SizeZsez<=z)){
										float valf = fbin[pos];
										for(CoordinatesWeighted coord:se){
											if((0<=(x+coord.X))&&((x+coord.X)<sizex)&&(0<=(y+coord.Y))&&((y+coord.Y)<sizey)&&(0<=(z+coord.Z))&&((z+coord.Z)<sizez)){
												float vf = fbin[pos+coord.Pos];
												if(vf<valf){valf = vf;}
											}
										}
										fbout[pos] = valf;
									}
									else{
										float valf = fbin[pos];
										for(CoordinatesWeighted coord:se){
											float vf = fbin[pos+coord.Pos];
											if(vf<valf){valf = vf;}
										}
										fbout[pos] = valf;
									}
									x++;pos++;
								}
							}
						}
						fbout = null;
						fbin = null;
					}
					break;
				}
				case ErodeGeneric.TYPE_DOUBLE:
				{ // double
					double[] dbin;
					double[] dbout;
					int z, y, x, c;
					for (c=0; c<channel; c++) {
						dbin = (double[])sigsin[c];
						dbout = (double[])sigsout[c];
						for(z=0;z<SizeZ;z++){
							y=miny;
							int pos = z*layer+y*sizex;
							for(;y<maxy;y++){
								x=0;
								while(x<SizeX){
									if((x<sex)||(SizeXsex<=x)||(y<sey)||(SizeYsey<=y)||(z<sez)||(SizeZsez<=z)){
										double vald = dbin[pos];
										for(CoordinatesWeighted coord:se){
											if((0<=(x+coord.X))&&((x+coord.X)<sizex)&&(0<=(y+coord.Y))&&((y+coord.Y)<sizey)&&(0<=(z+coord.Z))&&((z+coord.Z)<sizez)){
												double vd = dbin[pos+coord.Pos];
												if(vd<vald){vald = vd;}
											}
										}
										dbout[pos] = vald;
									}
									else{
										double vald = dbin[pos];
										for(CoordinatesWeighted coord:se){
											double vd = dbin[pos+coord.Pos];
											if(vd<vald){vald = vd;}
										}
										dbout[pos] = vald;
									}
									x++;pos++;
								}
							}
						}
						dbout = null;
						dbin = null;
					}
					break;
				}
				default: {
					throw new IllegalArgumentException("Color type not yet supported.");
				}
				}
			}
		}
	}
	
	
	/**
	 * Interlaced per-sample worker. It uses the same band loop as ErodeThread but works on a
	 * single array in which each voxel holds channel consecutive samples, and it iterates channels
	 * inside each voxel.
	 */
	private class ErodeInterThread extends Thread{
		private int miny;
		private int maxy;
		public final Object lock = new Object();
		private boolean Kill;
		
		
		public ErodeInterThread(){
			Kill = false;
		}
		
		public synchronized void Kill(){
			Kill = true;
			synchronized(lock){
				lock.notify();
			}
		}
		
		public void setConditions(int miny, int maxy){
			this.miny = miny;
			this.maxy = maxy;
		}

		@Override
		public void run(){
			//Notify the main thread that we are free
			//Then wait for the set coordinates
			while(true){
				synchronized(lock){
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(Kill) return;
				int type = Type;
				int sizex = SizeX;
				int sizey = SizeY;
				int sizez = SizeZ;
				int layer = Layer;
				int channel = Channel;
				int sex = Sex;
				int sey = Sey;
				int sez = Sez;
				int SizeXsex = SizeX - Sex;
				int SizeYsey = SizeY - Sey;
				int SizeZsez = SizeZ - Sez;
				CoordinatesWeighted[] se = Positions;
				switch (type) {
				case ErodeGeneric.TYPE_BYTE: // byte
				{
					int z, y, x, c;
					byte[] bbin;
					byte[] bbout;
					bbin = (byte[])sigin;
					bbout = (byte[])sigout;
					for(z=0;z<SizeZ;z++){
						y=miny;
						// Interlaced index of channel 0 at (0, miny, z); for example, with
						// sizex=4, channel=3, miny=1 and z=0 it is (0+4)*3 = 12.
						int pos = (z*layer+y*sizex)*channel;
						for(;y<maxy;y++){
							for(x=0;x<SizeX;x++){
								if((x<sex)||(SizeXsex<=x)||(y<sey)||(SizeYsey<=y)||(z<sez)||(SizeZsez<=z)){
									// The border test is made once per voxel, so all channels of a
									// voxel take the same branch, and pos advances once per
									// channel.
									for(c=0;c<channel;c++){
										int val = (int)bbin[pos]&0xFF;
										// coord.Pos is added to an interlaced index, so to read
										// the same channel it must be expressed in interlaced
										// elements, that is, as a multiple of channel.
										for(CoordinatesWeighted coord:se){
											if((0<=(x+coord.X))&&((x+coord.X)<sizex)&&(0<=(y+coord.Y))&&((y+coord.Y)<sizey)&&(0<=(z+coord.Z))&&((z+coord.Z)<sizez)){
												int v = (int)bbin[pos+coord.Pos]&0xFF;
												if(v<val){val = v;}
											}
										}
										bbout[pos] = (byte)val;
										pos++;
									}
								}
								else{
									for(c=0;c<channel;c++){
										int val = (int)bbin[pos]&0xFF;
										for(CoordinatesWeighted coord:se){
											int v = (int)bbin[pos+coord.Pos]&0xFF;
											if(v<val){val = v;}
										}
										bbout[pos] = (byte)val;
										pos++;
									}
								}
							}
						}
					}
					bbout = null;
					bbin = null;
					break;
				}
				case ErodeGeneric.TYPE_INT: 
				{ // int      
					int z, y, x, c;
					int pos;
					int[] ibin;
					int[] ibout;
					ibin = (int[])sigin;
					ibout = (int[])sigout;
					for(z=0;z<SizeZ;z++){
						y=miny;
						pos = (z*layer+y*sizex)*channel;
						for(;y<maxy;y++){
							for(x=0;x<SizeX;x++){
								if((x<sex)||(SizeXsex<=x)||(y<sey)||(SizeYsey<=y)||(z<sez)||(SizeZsez<=z)){
									for(c=0;c<channel;c++){
										int val = ibin[pos];
										for(CoordinatesWeighted coord:se){
											if((0<=(x+coord.X))&&((x+coord.X)<sizex)&&(0<=(y+coord.Y))&&((y+coord.Y)<sizey)&&(0<=(z+coord.Z))&&((z+coord.Z)<sizez)){
												int v = ibin[pos+coord.Pos];
												if(v<val){val = v;}
											}
										}
										ibout[pos] = val;
										pos++;
									}
								}
								else{
									for(c=0;c<channel;c++){
										int val = ibin[pos];
										for(CoordinatesWeighted coord:se){
											int v = ibin[pos+coord.Pos];
											if(v<val){val = v;}
										}
										ibout[pos] = val;
										pos++;
									}
								}
							}
						}						
					}
					ibout = null;
					ibin = null;
					break;
				}
				case ErodeGeneric.TYPE_SHORT: 
				{ // short
					short[] sbin;
					short[] sbout;
					int z, y, x, c;
					sbin = (short[])sigin;
					sbout = (short[])sigout;
					for(z=0;z<SizeZ;z++){
						y=miny;
						int pos = (z*layer+y*sizex)*channel;
						for(;y<maxy;y++){
							for(x=0;x<SizeX;x++){
								if((x<sex)||(SizeXsex<=x)||(y<sey)||(SizeYsey<=y)||(z<sez)||(SizeZsez<=z)){
									for(c=0;c<channel;c++){
										int val = (int)sbin[pos]&0xFFFF;
										for(CoordinatesWeighted coord:se){
											if((0<=(x+coord.X))&&((x+coord.X)<sizex)&&(0<=(y+coord.Y))&&((y+coord.Y)<sizey)&&(0<=(z+coord.Z))&&((z+coord.Z)<sizez)){
												int v = (int)sbin[pos+coord.Pos]&0xFFFF;
												if(v<val){val = v;}
											}
										}
										sbout[pos] = (short)val;
										pos++;
									}
								}
								else{
									for(c=0;c<channel;c++){
										int val = (int)sbin[pos]&0xFFFF;
										for(CoordinatesWeighted coord:se){
											int v = (int)sbin[pos+coord.Pos]&0xFFFF;
											if(v<val){val = v;}
										}
										sbout[pos] = (short)val;
										pos++;
									}
								}
							}
						}
					}
					sbout = null;
					sbin = null;
					break;
				}
				case ErodeGeneric.TYPE_FLOAT: 
				{ // float
					float[] fbin;
					float[] fbout;
					int z, y, x, c;
					fbin = (float[])sigin;
					fbout = (float[])sigout;
					for(z=0;z<SizeZ;z++){
						y=miny;
						int pos = (z*layer+y*sizex)*channel;
						for(;y<maxy;y++){
							for(x=0;x<SizeX;x++){
								if((x<sex)||(SizeXsex<=x)||(y<sey)||(SizeYsey<=y)||(z<sez)||(SizeZsez<=z)){
									for(c=0;c<channel;c++){
										float valf = fbin[pos];
										for(CoordinatesWeighted coord:se){
											if((0<=(x+coord.X))&&((x+coord.X)<sizex)&&(0<=(y+coord.Y))&&((y+coord.Y)<sizey)&&(0<=(z+coord.Z))&&((z+coord.Z)<sizez)){
												float vf = fbin[pos+coord.Pos];
												if(vf<valf){valf = vf;}
											}
										}
										fbout[pos] = valf;
										pos++;
									}
								}
								else{
									for(c=0;c<channel;c++){
										float valf = fbin[pos];
										for(CoordinatesWeighted coord:se){
											float vf = fbin[pos+coord.Pos];
											if(vf<valf){valf = vf;}
										}
										fbout[pos] = valf;
										pos++;
									}
								}
							}
						}
					}
					fbout = null;
					fbin = null;
					break;
				}
				case ErodeGeneric.TYPE_DOUBLE:
				{ // double
					double[] dbin;
					double[] dbout;
					int z, y, x, c;
					dbin = (double[])sigin;
					dbout = (double[])sigout;
					for(z=0;z<SizeZ;z++){
						y=miny;
						int pos = (z*layer+y*sizex)*channel;
						for(;y<maxy;y++){
							for(x=0;x<SizeX;x++){
								if((x<sex)||(SizeXsex<=x)||(y<sey)||(SizeYsey<=y)||(z<sez)||(SizeZsez<=z)){
									for(c=0;c<channel;c++){
										double vald = dbin[pos];
										for(CoordinatesWeighted coord:se){
											if((0<=(x+coord.X))&&((x+coord.X)<sizex)&&(0<=(y+coord.Y))&&((y+coord.Y)<sizey)&&(0<=(z+coord.Z))&&((z+coord.Z)<sizez)){
												double vd = dbin[pos+coord.Pos];
												if(vd<vald){vald = vd;}
											}
										}
										dbout[pos] = vald;
										pos++;
									}
								}
								else{
									for(c=0;c<channel;c++){
										double vald = dbin[pos];
										for(CoordinatesWeighted coord:se){
											double vd = dbin[pos+coord.Pos];
											if(vd<vald){vald = vd;}
										}
										dbout[pos] = vald;
										pos++;
									}
								}
							}
						}
					}
					dbout = null;
					dbin = null;
					break;
				}
				default: {
					throw new IllegalArgumentException("Color type not yet supported.");
				}
				}	
			}
		}
	}

	/**
	 * Planar histogram worker for byte data. Each row of its band is eroded by sliding a 256-bin
	 * histogram along x, using the bounds-checked line routine near y and z edges and the
	 * unchecked one elsewhere.
	 */
	private class ErodeHeavyThread extends Thread{
		private int miny;
		private int maxy;
		/**
		 * Per-thread counts of each byte value inside the current window. It is allocated in
		 * setConditions and zeroed before each band and after each row.
		 */
		private int[] Hist;
		public final Object lock = new Object();
		private boolean Kill;
		
		
		public ErodeHeavyThread(){
			Hist = null;
			Kill = false;
		}
		
		/**
		 * Also drops the histogram; run returns on the Kill flag before it would touch Hist again.
		 */
		public synchronized void Kill(){
			Hist = null;
			Kill = true;
			synchronized(lock){
				lock.notify();
			}
		}
		
		public void setConditions(int miny, int maxy){
			this.miny = miny;
			this.maxy = maxy;
			// Allocated on the dispatching thread before the notify, so run finds a 256-entry
			// array.
			if((Hist==null)||(Hist.length!=256)){
				Hist = null;
				Hist = new int[256];
			}
		}

		@Override
		public void run(){
			//Notify the main thread that we are free
			//Then wait for the set coordinates
			while(true){
				synchronized(lock){
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(Kill) return;
				int type = Type;
				int sizex = SizeX;
				int sizey = SizeY;
				int sizez = SizeZ;
				int layer = Layer;
				int channel = Channel;
				int sex = Sex;
				int sey = Sey;
				int sez = Sez;
				int SizeXsex = SizeX - Sex;
				int SizeYsey = SizeY - Sey;
				int SizeZsez = SizeZ - Sez;
				// MinY is the first row of the band that lies far enough from the top edge:
				// max(miny, sey), clamped below sizey. For example, with sizey=100, sey=2 and band
				// [0,50) it is 2, so rows 0 and 1 use the border routine.
				int MinY = ((miny<sey)?sey:miny);
				if(sizey<=MinY){MinY = sizey-1;}
				// MaxY ends the unchecked rows: min(maxy, sizey-sey), but not below 0. For
				// example, band [50,100) with sey=2 gives 98, leaving rows 98 and 99 to the border
				// routine.
				int MaxY = ((maxy>=SizeYsey)?SizeYsey:maxy);
				if(MaxY<0){MaxY=0;}
				Arrays.fill(Hist,0);
				switch (type) {
					case ErodeGeneric.TYPE_BYTE: // byte
					{
						int z, c;
						byte[] bbin;
						byte[] bbout;
	
						// Each channel is its own array and is processed in full before the next.
						for (c=0; c<channel; c++) {
							bbin = (byte[])sigsin[c];
							bbout = (byte[])sigsout[c];
							// Slices within sez of the front are all border; the z<sizez test
							// keeps this loop inside volumes thinner than sez.
							d_ProcessZ1: for(z=0;(z<sez)&&(z<sizez);z++){
								int y=miny;
								int pos = (z*layer+y*sizex);
								for(;y<maxy;y++){
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, y, z, pos, Backward, Positions, Forward, sex, SizeXsex, bbout);

									pos+=sizex;
								}
							}
							// Middle slices, where only rows near the top or bottom in y need y
							// bounds checks.
							d_ProcessZ2: for(;z<SizeZsez;z++){
								int pos = (z*layer+miny*sizex);
								int y = miny;
								for(;y<MinY;y++){
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, y, z, pos, Backward, Positions, Forward, sex, SizeXsex, bbout);
									pos+=sizex;
								}
								// Every offset is in range in y and z for these rows and slices,
								// so only x is checked, inside the line routine.
								for(;y<MaxY;y++){
									ProcessByteLine(bbin, sizex, pos, Backward, Positions, Forward, sex, SizeXsex, bbout);
									pos+=sizex;
								}
								for(;y<maxy;y++){
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, y, z, pos, Backward, Positions, Forward, sex, SizeXsex, bbout);
									pos+=sizex;
								}
							}
							// Remaining slices, within sez of the back, are all border.
							d_ProcessZ3: for(;z<sizez;z++){
								int y=miny;
								int pos = (z*layer+y*sizex);
								for(;y<maxy;y++){
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, y, z, pos, Backward, Positions, Forward, sex, SizeXsex, bbout);
									pos+=sizex;
								}
							}
							bbout = null;
							bbin = null;
						}
						break;
					}
				
					
					// Only byte is handled here, since both filter calls route other types to the
					// per-sample workers.
					default: {
						throw new IllegalArgumentException("Color type not yet supported.");
					}
				}
			}
		}
				
			
	    /**
	     * Running-minimum (histogram) erosion of one interior row of 8-bit data. The initial
	     * window takes only offsets inside the row, so it behaves as if the image had no pixels
	     * outside it. Each later step adds the forward offsets and removes the backward offsets. Hist
	     * must be all zero on entry and is zeroed again on exit.
	     */
	    private void ProcessByteLine(byte[] bytebufferin,
			                         int sizex,
			                         int pos,
			                         CoordinatesWeighted[] backward,
			                         CoordinatesWeighted[] se,
			                         CoordinatesWeighted[] forward,
			                         int sex,
			                         int sizexsex,
			                         byte[] bytebufferout){
			int v;
	    	// min starts at 255, the largest byte value, so any counted value lowers it.
	    	int min = 255;
			for(CoordinatesWeighted cw:se){
				if((0<=cw.X)&&(cw.X<sizex)){
					v = ((int)bytebufferin[pos + cw.Pos])&0xFF;
					Hist[v]++;
					if(v<min){min = v;}
				}
					
			}
			// Result for x = 0, taken from the initial window.
			bytebufferout[pos] = (byte)min;
			int x=1;
			// Near the left edge, offsets can reach below x=0, so entering and leaving samples are
			// tested against the row before they change the histogram.
			while((x<sex)&&(x<sizex)){
				for(CoordinatesWeighted cw:forward){
					if((0<=x+cw.X)&&(x+cw.X<sizex)){
						v = ((int)bytebufferin[pos+cw.Pos+x])&0xFF;
						Hist[v]++;
						if(v<min){min = v;}	
					}	
				}	
				for(CoordinatesWeighted cw:backward){
					if(0<=x+cw.X){
						Hist[((int)bytebufferin[pos+cw.Pos+x])&0xFF]--;
						// After a removal, min climbs to the smallest value still counted. For
						// example, window {5,3,7,9} with min 3: removing 3 drops Hist[3] to 0, so
						// min steps 3, 4, 5 and stops at Hist[5]=1.
						while(Hist[min]==0){min++;}
					}
						
				}	
				bytebufferout[pos+x] = (byte)min;
				x++;
			}
			// In the middle of the row, every entering and leaving offset is in range, so no test
			// is made.
			while(x<sizexsex){
				for(CoordinatesWeighted cw:forward){
					v = ((int)bytebufferin[pos+cw.Pos+x])&0xFF;
					Hist[v]++;
					if(v<min){min = v;}	
				}	
				for(CoordinatesWeighted cw:backward){
					Hist[((int)bytebufferin[pos+cw.Pos+x])&0xFF]--;
					while(Hist[min]==0){min++;}
				}	
				bytebufferout[pos+x] = (byte)min;
				x++;
			}			
			// At the right edge, entering offsets past sizex-1 are skipped.
			while(x<sizex){
				for(CoordinatesWeighted cw:forward){
					if(x+cw.X<sizex){
						v = ((int)bytebufferin[pos+cw.Pos+x])&0xFF;
						Hist[v]++;
						if(v<min){min = v;}	
					}	
				}	
				for(CoordinatesWeighted cw:backward){
					if(0<=x+cw.X){
						Hist[((int)bytebufferin[pos+cw.Pos+x])&0xFF]--;
						while(Hist[min]==0){min++;}
					}	
				}	
				bytebufferout[pos+x] = (byte)min;
				x++;
			}
			// Leaves the histogram empty for the next row, as the initial window expects.
			Arrays.fill(Hist,0);
		}

	    /**
	     * Same sliding histogram as ProcessByteLine, for rows near a y or z edge. Each offset is
	     * also tested against sizey and sizez through row and layer; layer receives the slice
	     * index z here, not the slice size.
	     */
	    private void ProcessByteLineBorder(byte[] bytebufferin,
							   int sizex,
							   int sizey,
							   int sizez,
							   int row,
							   int layer,
							   int pos,
			                   CoordinatesWeighted[] backward,
			                   CoordinatesWeighted[] se,
			                   CoordinatesWeighted[] forward,
			                   int sex,
			                   int sizexsex,
			                   byte[] bytebufferout){
			int v;
			int min = 255;
			for(CoordinatesWeighted cw:se){
				// The initial window also drops offsets whose row or slice falls outside the
				// volume.
				if((0<=(cw.X))&&(cw.X<sizex)&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
					v = ((int)bytebufferin[pos + cw.Pos])&0xFF;
					Hist[v]++;
					if(v<min){min = v;}
				}
			}	
			bytebufferout[pos] = (byte)min;
			int x=1;
			while((x<sex)&&(x<sizex)){
				for(CoordinatesWeighted cw:forward){
					// Inside x < sex, forward offsets are checked against both edges, since the
					// row may be narrower than the window.
					if((0<=(x+cw.X))&&(x+cw.X<sizex)&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						v = ((int)bytebufferin[pos+cw.Pos+x])&0xFF;
						Hist[v]++;
						if(v<min){min = v;}	
					}	
				}	
				for(CoordinatesWeighted cw:backward){
					if((0<=(x+cw.X))&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						Hist[((int)bytebufferin[pos+cw.Pos+x])&0xFF]--;
						while(Hist[min]==0){min++;}
					}
				}	
				bytebufferout[pos+x] = (byte)min;
				x++;
			}
			// Within the middle of the row, x stays in range, so only y and z are tested for
			// entering samples.
			while(x<sizexsex){
				for(CoordinatesWeighted cw:forward){
					if(((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						v = ((int)bytebufferin[pos+cw.Pos+x])&0xFF;
						Hist[v]++;
						if(v<min){min = v;}	
					}	
				}	
				for(CoordinatesWeighted cw:backward){
					if((0<=(x+cw.X))&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						Hist[((int)bytebufferin[pos+cw.Pos+x])&0xFF]--;
						while(Hist[min]==0){min++;}
					}
				}	
				bytebufferout[pos+x] = (byte)min;
				x++;
			}			
			while(x<sizex){
				for(CoordinatesWeighted cw:forward){
					if((x+cw.X<sizex)&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						v = ((int)bytebufferin[pos+cw.Pos+x])&0xFF;
						Hist[v]++;
						if(v<min){min = v;}	
					}	
				}	
				for(CoordinatesWeighted cw:backward){
					if((0<=(x+cw.X))&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						Hist[((int)bytebufferin[pos+cw.Pos+x])&0xFF]--;
						while(Hist[min]==0){min++;}
					}
				}	
				bytebufferout[pos+x] = (byte)min;
				x++;
			}
			Arrays.fill(Hist,0);
		}
	}

	
	/**
	 * Interlaced histogram worker: like ErodeHeavyThread, but on one array with channel
	 * interleaved samples. Each row is eroded once per channel, and each pass steps channel
	 * elements per x.
	 */
	private class ErodeHeavyInterThread extends Thread{
		private int miny;
		private int maxy;
		private int[] Hist;
		public final Object lock = new Object();
		private boolean Kill;
		
		
		public ErodeHeavyInterThread(){
			Hist = null;
			Kill = false;
		}
		
		public synchronized void Kill(){
			Hist = null;
			Kill = true;
			synchronized(lock){
				lock.notify();
			}
		}
		
		public void setConditions(int miny, int maxy){
			this.miny = miny;
			this.maxy = maxy;
			if((Hist==null)||(Hist.length!=256)){
				Hist = null;
				Hist = new int[256];
			}
		}

		@Override
		public void run(){
			//Notify the main thread that we are free
			//Then wait for the set coordinates
			while(true){
				synchronized(lock){
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(Kill) return;
				int type = Type;
				int sizex = SizeX;
				int sizey = SizeY;
				int sizez = SizeZ;
				int layer = Layer;
				int channel = Channel;
				// Array elements per row across all channels, which is the stride from one row to
				// the next.
				int sizexchannel = sizex*channel;
				int sex = Sex;
				int sey = Sey;
				int sez = Sez;
				int SizeXsex = SizeX - Sex;
				int SizeYsey = SizeY - Sey;
				int SizeZsez = SizeZ - Sez;
				// Same MinY and MaxY clamping as in ErodeHeavyThread.
				int MinY = ((miny<sey)?sey:miny);
				if(sizey<=MinY){MinY = sizey-1;}
				int MaxY = ((maxy>=SizeYsey)?SizeYsey:maxy);
				if(MaxY<0){MaxY=0;}
				Arrays.fill(Hist,0);
				switch (type) {
					case ErodeGeneric.TYPE_BYTE: // byte
					{
						int z, y, c;
						byte[] bbin;
						byte[] bbout;

						bbin = (byte[])sigin;
						bbout = (byte[])sigout;
						d_ProcessZ1: for(z=0;(z<sez)&&(z<sizez);z++){
							y=miny;
							// Interlaced index of channel 0 at (0, miny, z).
							int pos = (z*layer+y*sizex)*channel;
							for(;y<maxy;y++){
								for(c=0;c<channel;c++){
									// pos+c selects channel c of the row's first voxel. The
									// routine then steps channel elements per x, so it reads and
									// writes only that channel.
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, channel, y, z, pos+c, Backward, Positions, Forward, sex, SizeXsex, bbout);
								}
								pos+=sizexchannel;
							}
						}
						d_ProcessZ2: for(;z<SizeZsez;z++){
							int pos = (z*layer+miny*sizex)*channel;
							y = miny;
							for(;y<MinY;y++){
								for(c=0;c<channel;c++){
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, channel, y, z, pos+c, Backward, Positions, Forward, sex, SizeXsex, bbout);
								}
								pos+=sizexchannel;
							}
							for(;y<MaxY;y++){
								for(c=0;c<channel;c++){
									ProcessByteLine(bbin, sizex, channel, pos+c, Backward, Positions, Forward, sex, SizeXsex, bbout);
								}
								pos+=sizexchannel;
							}
							for(;y<maxy;y++){
								for(c=0;c<channel;c++){
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, channel, y, z, pos+c, Backward, Positions, Forward, sex, SizeXsex, bbout);
								}
								pos+=sizexchannel;
							}
						}
						d_ProcessZ3: for(;z<sizez;z++){
							y=miny;
							int pos = (z*layer+y*sizex)*channel;
							for(;y<maxy;y++){
								for(c=0;c<channel;c++){
									ProcessByteLineBorder(bbin, sizex, sizey, sizez, channel, y, z, pos+c, Backward, Positions, Forward, sex, SizeXsex, bbout);
								}
								pos+=sizexchannel;
							}
						}
						bbout = null;
						bbin = null;
											
						break;
					}
				
					
					default: {
						throw new IllegalArgumentException("Color type not yet supported.");
					}
				}
			}
		}
				
			
	    /**
	     * Interlaced form of the unchecked line routine: sample x of the chosen channel is at
	     * pos+x*channel. For example, with channel=3, x=2 is read six elements past pos.
	     */
	    private void ProcessByteLine(byte[] bytebufferin,
			                         int sizex,
			                         int channel,
			                         int pos,
			                         CoordinatesWeighted[] backward,
			                         CoordinatesWeighted[] se,
			                         CoordinatesWeighted[] forward,
			                         int sex,
			                         int sizexsex,
			                         byte[] bytebufferout){
			int v;
	    	int min = 255;
			// x is 0 here, so there is no x*channel term; cw.Pos is added as is, in interlaced
			// elements.
			for(CoordinatesWeighted cw:se){
				if((0<=cw.X)&&(cw.X<sizex)){
					v = ((int)bytebufferin[pos + cw.Pos])&0xFF;
					Hist[v]++;
					if(v<min){min = v;}
				}
					
			}
			bytebufferout[pos] = (byte)min;
			int x=1;
			while((x<sex)&&(x<sizex)){
				for(CoordinatesWeighted cw:forward){
					if((0<=x+cw.X)&&(x+cw.X<sizex)){
						v = ((int)bytebufferin[pos+cw.Pos+(x*channel)])&0xFF;
						Hist[v]++;
						if(v<min){min = v;}	
					}	
				}	
				for(CoordinatesWeighted cw:backward){
					if(0<=x+cw.X){
						Hist[((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF]--;
						while(Hist[min]==0){min++;}
					}
						
				}	
				bytebufferout[pos+x*channel] = (byte)min;
				x++;
			}
			while(x<sizexsex){
				for(CoordinatesWeighted cw:forward){
					v = ((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF;
					Hist[v]++;
					if(v<min){min = v;}	
				}	
				for(CoordinatesWeighted cw:backward){
					Hist[((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF]--;
					while(Hist[min]==0){min++;}
				}	
				bytebufferout[pos+x*channel] = (byte)min;
				x++;
			}			
			while(x<sizex){
				for(CoordinatesWeighted cw:forward){
					if(x+cw.X<sizex){
						v = ((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF;
						Hist[v]++;
						if(v<min){min = v;}	
					}	
				}	
				for(CoordinatesWeighted cw:backward){
					if(0<=x+cw.X){
						Hist[((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF]--;
						while(Hist[min]==0){min++;}
					}	
				}	
				bytebufferout[pos+x*channel] = (byte)min;
				x++;
			}
			// Clears the histogram for the next channel pass or row.
			Arrays.fill(Hist,0);
		}

	    /**
	     * Interlaced border line routine: bounds tests as in the planar border version, with
	     * sample x of the channel at pos+x*channel and layer carrying the slice index z.
	     */
	    private void ProcessByteLineBorder(byte[] bytebufferin,
							   int sizex,
							   int sizey,
							   int sizez,
							   int channel,
							   int row,
							   int layer,
							   int pos,
			                   CoordinatesWeighted[] backward,
			                   CoordinatesWeighted[] se,
			                   CoordinatesWeighted[] forward,
			                   int sex,
			                   int sizexsex,
			                   byte[] bytebufferout){
			int v;
			int min = 255;
			for(CoordinatesWeighted cw:se){
				// Offsets whose row or slice lies outside the volume are left out of the first
				// window, as are those with X outside the row.
				if((0<=(cw.X))&&(cw.X<sizex)&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
					v = ((int)bytebufferin[pos + cw.Pos])&0xFF;
					Hist[v]++;
					if(v<min){min = v;}
				}
			}	
			bytebufferout[pos] = (byte)min;
			int x=1;
			while((x<sex)&&(x<sizex)){
				for(CoordinatesWeighted cw:forward){
					if((0<=(x+cw.X))&&(x+cw.X<sizex)&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						v = ((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF;
						Hist[v]++;
						if(v<min){min = v;}	
					}	
				}	
				for(CoordinatesWeighted cw:backward){
					if((0<=(x+cw.X))&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						Hist[((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF]--;
						while(Hist[min]==0){min++;}
					}
				}	
				bytebufferout[pos+x*channel] = (byte)min;
				x++;
			}
			// Mid-row entering samples need only the y and z tests, as in the planar border
			// routine.
			while(x<sizexsex){
				for(CoordinatesWeighted cw:forward){
					if(((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						v = ((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF;
						Hist[v]++;
						if(v<min){min = v;}	
					}	
				}	
				for(CoordinatesWeighted cw:backward){
					if((0<=(x+cw.X))&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						Hist[((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF]--;
						while(Hist[min]==0){min++;}
					}
				}	
				bytebufferout[pos+x*channel] = (byte)min;
				x++;
			}			
			while(x<sizex){
				for(CoordinatesWeighted cw:forward){
					if((x+cw.X<sizex)&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						v = ((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF;
						Hist[v]++;
						if(v<min){min = v;}	
					}	
				}	
				for(CoordinatesWeighted cw:backward){
					if((0<=(x+cw.X))&&((0<=(row+cw.Y))&&((row+cw.Y)<sizey))&&((0<=(layer+cw.Z))&&((layer+cw.Z)<sizez))){
						Hist[((int)bytebufferin[pos+cw.Pos+x*channel])&0xFF]--;
						while(Hist[min]==0){min++;}
					}
				}	
				bytebufferout[pos+x*channel] = (byte)min;
				x++;
			}
			// Empties the histogram so the next channel pass starts from zero counts.
			Arrays.fill(Hist,0);
		}
	}
}
