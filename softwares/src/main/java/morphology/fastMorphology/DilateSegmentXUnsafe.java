/*
 * Computes a dilation along each image row by a horizontal segment. The calling thread splits the
 * rows into contiguous bands and hands each band to one worker in a pool of daemon threads, using
 * setConditions followed by a notify on that worker's lock. It then blocks on this object until
 * the shared idle counter, raised through addFreeThread, reaches the worker count again. Byte
 * images use a 256-bin running histogram per row and channel, with Unsafe addressing for single
 * band grey. 16-bit grey and packed binary images use two propagation passes, one over the row and
 * one over its reverse. The pool is kept between calls and rebuilt only when the worker count
 * changes.
 */
package morphology.fastMorphology;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import sun.misc.Unsafe;

/**
 * Multithreaded dilation by a horizontal segment, using a running histogram
 * (and Unsafe memory access for single band byte images).
 */
public class DilateSegmentXUnsafe implements MorphoFilter {	

	/**
	 * Worker pool reused across calls; its length is the nbCPU it was built for.
	 */
	private DilateSegmentHorizontalThread [] threads=null;
	/**
	 * Count of idle workers, raised by addFreeThread under this object's monitor and reset to zero
	 * before each dispatch, so the dispatcher's waits compare it with nbCPU.
	 */
	private int nbFreeThreads=0;
	/**
	 * Full segment width in pixels; zero means not set. Workers halve it by integer division, so 5
	 * reaches 2 pixels on each side, and an even 4 also gives 2, a 5-sample window.
	 */
	private int sewidth=0;

	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
		setStructuringElement(se);		
		return this.Filter(source,nbCPU);
	}

	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
		setStructuringElement(se);
		Filter(source,result,nbCPU);		
	}

	public BufferedImage Filter(BufferedImage source, int nbCPU) {

		// The result copies the source's size and type, which the check in the four-argument
		// overload requires.
		BufferedImage result = new  BufferedImage(source.getWidth(), source.getHeight(), source.getType());			
		Filter(source,result, nbCPU);
		return result;				
	}

	public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {

		if (sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		Filter(Original,sewidth,Result, nbCPU);

	}	

	/**
	 * Every BufferedImage overload ends here; sewidth is the full width and replaces the stored
	 * one.
	 */
	public void Filter(BufferedImage source, int sewidth, BufferedImage result, int nbCPU) {			

		if (!ImageTools.areDimensionsAndTypeEqual(source, result)) throw new IllegalArgumentException("Image source and result have different dimensions.");
		this.sewidth=sewidth;

		/*
		 * On supprime les anciens threads si leur nombre ne correspond plus,
		 * puis on les crée et on les met dans un tableau
		 */
		if (threads==null || threads.length !=nbCPU){
			// Interrupting a worker that waits on its lock makes its run loop return, so the old
			// pool ends before it is dropped.
			nbFreeThreads=0;
			if (threads!=null)
				for (DilateSegmentHorizontalThread t : threads)
					t.interrupt();
			threads=null;

			threads = new DilateSegmentHorizontalThread[nbCPU];
			for ( int i=0; i<nbCPU; i++){
				threads[i]=new DilateSegmentHorizontalThread();
				// Daemon workers, blocked on their locks between calls, do not keep the JVM alive.
				threads[i].setDaemon(true);
				threads[i].start();
			}

			/*
			 * Attente que tous les threads soient prêts
			 */
			synchronized(this){
				// Each new worker counts itself idle while holding its own lock and then waits on
				// it, so once the count reaches nbCPU every worker is waiting and no notify below
				// can be missed.
				while(nbFreeThreads!=nbCPU){
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Each worker raises the count again only after finishing its band and returning to its
		// wait.
		nbFreeThreads=0;


		int i;
		// The last worker takes the remainder: height 10 with 3 workers gives rows 0-3, 3-6 and
		// 6-10. If the height is below nbCPU, step is 0 and the last worker gets every row.
		int step=source.getHeight()/nbCPU;
		for ( i=0; i<nbCPU-1; i++){
			threads[i].setConditions(source, result,sewidth, i*step, (i+1)*step);
			// Notifying under the worker's lock after setConditions means the worker, which must
			// reacquire that lock to wake, sees its new band.
			synchronized (threads[i].lock) {
				threads[i].lock.notify();
			}
		}
		threads[i].setConditions(source, result,sewidth, i*step, source.getHeight());
		synchronized (threads[i].lock) {
			threads[i].lock.notify();
		}

		/*
		 * Attente que tous les threads aient terminé
		 */
		synchronized(this){
			// Returns only after every worker has finished its band, so the result is complete
			// when Filter returns.
			while(nbFreeThreads!=nbCPU){
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}


	private class DilateSegmentHorizontalThread extends Thread{			

		private WritableRaster wr=null;
		private WritableRaster wrres=null;
		private int channel=0;
		private int sewidth=0;
		private int miny;
		private int maxy;
		private int type;
		private int width;
		private int buffer[]=null;
		private short shortbufferin[]=null;
		private short shortbufferout[]=null;
		private byte bytebufferin[]=null;
		private byte bytebufferout[]=null;
		/**
		 * Counts of each byte value in the current window. Every row-and-channel pass must leave
		 * it all zero for the next one.
		 */
		private int Hist[]=new int[256];
		/**
		 * Monitor on which the worker sleeps between bands and on which the dispatcher wakes it.
		 */
		public Object lock=new Object();
		private Unsafe unsafe;


		public DilateSegmentHorizontalThread(){

			try {
				// Unsafe has no public constructor, so its private static instance is read through
				// reflection; any failure aborts construction with an AssertionError.
				Field field = Unsafe.class.getDeclaredField("theUnsafe");
				field.setAccessible(true);
				unsafe = (Unsafe) field.get(Unsafe.class);
			} catch (Exception e){
				throw new AssertionError(e);
			}

		}




		public void setConditions(BufferedImage Original, BufferedImage Result, int sewidth, int miny, int maxy){

			// Full width 5 gives half width 2; this half width, called h below, is what every
			// algorithm uses.
			this.sewidth=sewidth/2;	//half width of the segment
			this.miny=miny;
			this.maxy=maxy;
			type=Original.getType();

			this.width=Original.getWidth();

			bytebufferin=null;
			bytebufferout=null;
			shortbufferin=null;
			shortbufferout=null;
			wr=null;
			wrres=null;

			switch(Original.getType()){
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:

				bytebufferin=((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
				bytebufferout=((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
				// Samples per pixel: 1, 3 or 4 for these types. It is the stride between
				// consecutive samples of one channel.
				channel=Original.getRaster().getNumBands();

				break;		
			case BufferedImage.TYPE_USHORT_GRAY:

				shortbufferin=((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
				shortbufferout=((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();

				// Scratch row for the two-pass algorithm, reallocated only when the width changes.
				if (buffer==null||buffer.length!=this.width){
					buffer=null;
					buffer=new int[this.width];
				}

				break;
			case BufferedImage.TYPE_BYTE_BINARY:

				wr=Original.getRaster();
				wrres=Result.getRaster();

				if (buffer==null||buffer.length!=this.width){
					buffer=null;
					buffer=new int[this.width];
				}

				break;
			default:
				// Thrown in the calling thread, before this worker is notified.
				throw new IllegalArgumentException("Unsupported image type.");					
			}

			Arrays.fill(Hist, 0);

		}

		/**
		 * Fallback for rows narrower than 2h, where the histogram phases would overlap. It takes
		 * the plain maximum over [i-h, i+h] clipped to the row. first is the array index of the
		 * channel's first sample in the row, and step is the distance between its samples.
		 */
		private void dilateNarrowRow(int first, int step){
			for (int i=0; i<this.width; i++){
				int m=0;
				for (int j=Math.max(0, i-sewidth); j<=Math.min(this.width-1, i+sewidth); j++)
					m=Math.max(m, bytebufferin[first+j*step]&0xff);
				bytebufferout[first+i*step]=(byte)m;
			}
		}

		@Override
		public void run(){

			while(true){
				/*
				 * Attente de l'exécution d'un bloc d'instructions
				 */
				synchronized(lock){
					try {
						// The worker counts itself idle while holding lock, so the dispatcher's
						// notify, which needs the same lock, can only come after this wait has
						// begun.
						addFreeThread();							
						lock.wait();
					} catch (InterruptedException e) {						
						// Interruption is the shutdown signal used when the pool is rebuilt.
						return;
					}
				}


				switch(type){
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:{

					int c,x,maxi;
					int pos;
					int start,end;
					// Array distance between a sample and the one h pixels away in the same
					// channel.
					int sewidthchannel=sewidth*channel;
					int aux;


					for ( int y=miny ; y<maxy ; y++) {		
						// our current row:	
						for ( c=0 ; c<channel ; c++) {

							if (this.width<2*sewidth){
								dilateNarrowRow(y*this.width*channel+c, channel);
								continue;
							}

							maxi=0; //MinValue

							/* on initialise l'histogramme et maxi */

							pos=y*this.width;

							// pos is a pixel index, so it is scaled by channel and offset by c to
							// reach interleaved positions. end stops just past the row's first h
							// samples.
							end=(pos+sewidth)*channel + c; 

							// Seeds the window with pixels 0..h-1; the first head step then adds
							// pixel h, completing the window of pixel 0.
							for( x=pos*channel + c; x<end; x+=channel){

								aux=(int)bytebufferin[x]&0xff;

								Hist[aux]++;
								if(aux>maxi){
									maxi=aux;
								}

							}
							// Head: for pixel x below h, the window is clipped to [0, x+h], so
							// each step only adds the sample h pixels ahead before writing the
							// maximum.
							for( x=pos*channel + c ; x<end  ; x+=channel){

								aux=(int)bytebufferin[x+sewidthchannel]&0xff;

								Hist[aux]++;
								if(aux>maxi){
									maxi=aux;
								}	

								bytebufferout[x]=(byte)maxi;

							}

							start=end;
							end=(pos+this.width-sewidth)*channel + c;

							// Middle: the code adds sample x+h, writes the maximum of [x-h, x+h],
							// and then drops sample x-h, so the removal must follow the write.
							// Lowering maxi to the next counted value keeps it the window maximum.
							for( x=start; x<end ; x+=channel){

								aux=(int)bytebufferin[x+sewidthchannel]&0xff;

								Hist[aux]++;
								if(aux>maxi){
									maxi=aux;
								}	

								bytebufferout[x]=(byte)maxi;

								Hist[(int)bytebufferin[x-sewidthchannel]&0xff]--;

								while (maxi>0 && Hist[maxi]==0)
									maxi--;

							}							


							start=end;
							end=(pos+this.width)*channel + c;

							// Tail: the window [x-h, width-1] only shrinks. At least h samples
							// stay counted after each removal, so the decrement reaches a counted
							// value without a lower bound.
							for( x=start; x<end ; x+=channel){

								bytebufferout[x]=(byte)maxi;

								Hist[(int)bytebufferin[x-sewidthchannel]&0xff]--;

								while (Hist[maxi]==0)
									maxi--;

							}	

							/* here Hist is cleared ;) */
							for( x=start ; x<end  ; x+=channel){

								// Only the row's last h samples are still counted at this point,
								// and removing them returns Hist to zeros.
								Hist[(int)bytebufferin[x]&0xff]--;
							}							

						}						
					}					
					break;
				}
				case BufferedImage.TYPE_BYTE_GRAY:{

					/* single band: same histogram algorithm through direct memory access */
					long bytebufferin0=unsafe.arrayBaseOffset(bytebufferin.getClass());
					long bytebufferout0=unsafe.arrayBaseOffset(bytebufferout.getClass());
					// Unsafe addresses an array element i as base offset plus i times the index
					// scale, for both getByte and putByte.
					int scale=unsafe.arrayIndexScale(bytebufferin.getClass());
					long hist0=unsafe.arrayBaseOffset(Hist.getClass());
					long s=unsafe.arrayIndexScale(Hist.getClass());
					long sewidthscale=sewidth*scale;
					// These bases are shifted by +h and -h samples, so adding a relative offset
					// x*scale reads samples x+h and x-h.
					long bbiPses=bytebufferin0+sewidthscale;
					long bbiLses=bytebufferin0-sewidthscale;

					for ( int y=miny ; y<maxy ; y++) {

						int maxi=0; //MinValue
						int pos=y*this.width;
						if (this.width<2*sewidth){
							dilateNarrowRow(pos, 1);
							continue;
						}
						int end=pos+sewidth;
						int x=pos;
						// Here adr includes the input base. The later loops use a relative offset
						// added to one of the shifted bases, or to the output base.
						long adr=bytebufferin0+pos*scale;

						while(x<end){

							int aux=unsafe.getByte(bytebufferin, adr)&0xff;
							long t=hist0+aux*s;
							// Increments Hist[aux] through Unsafe; it matches the plain
							// Hist[aux]++ used in the middle loop.
							unsafe.putInt(Hist, t, unsafe.getInt(Hist, t)+1);
							if(aux>maxi){
								maxi=aux;
							}
							x++;
							adr+=scale;
						}

						x=pos;
						adr=pos*scale;
						while(x<end){

							int aux=unsafe.getByte(bytebufferin, bbiPses+adr)&0xff;
							long t=hist0+aux*s;
							unsafe.putInt(Hist, t, unsafe.getInt(Hist, t)+1);
							if(aux>maxi){
								maxi=aux;
							}
							unsafe.putByte(bytebufferout, bytebufferout0+adr, (byte)maxi);
							x++;
							adr+=scale;
						}

						int start=pos+sewidth;
						end=pos+this.width-sewidth;
						x=start;
						adr=start*scale;
						while(x<end){

							int aux=unsafe.getByte(bytebufferin, bbiPses+adr)&0xff;
							Hist[aux]++;
							if(aux>maxi){
								maxi=aux;
							}
							unsafe.putByte(bytebufferout, bytebufferout0+adr, (byte)maxi);

							Hist[unsafe.getByte(bytebufferin, bbiLses+adr)&0xff]--;

							// Decrementing stops at the next value still counted, or at zero when
							// a zero half width has just emptied the window.
							while (maxi>0 && Hist[maxi]==0)
								maxi--;

							x++;
							adr+=scale;
						}

						start=end;
						end=pos+this.width;
						x=start;
						adr=start*scale;
						while(x<end){

							unsafe.putByte(bytebufferout, bytebufferout0+adr, (byte)maxi);

							Hist[unsafe.getByte(bytebufferin, bbiLses+adr)&0xff]--;

							// At least h samples remain counted here, as in the interleaved tail,
							// so no lower bound is needed.
							while (Hist[maxi]==0)
								maxi--;

							x++;
							adr+=scale;
						}

						/* here Hist is cleared ;) */
						x=start;
						adr=bytebufferin0+start*scale;
						while(x<end){

							// Removes the last h samples, the only ones still counted, leaving
							// Hist zeroed for the next row.
							Hist[unsafe.getByte(bytebufferin, adr)&0xff]--;
							x++;
							adr+=scale;
						}
					}
					break;
				}
				case BufferedImage.TYPE_BYTE_BINARY:

					// Packed binary pixels share bytes, so samples are read and written through
					// the rasters, band 0.
					for ( int y=miny ; y<maxy ; y++) {							

						// G carries a larger earlier value rightward for at most h positions,
						// counted in nbprop. It restarts from the current sample when the count
						// runs out or the sample is not smaller. T is a running maximum kept only
						// over the last h pixels, and G takes it on a restart once the count has
						// run out there.
						int T=0;
						int G=0;
						int nbprop=0;
						int x;
						for(x=0; x<this.width; x++){

							int T_pre=T;
							int G_pre=G;
							int rowval=wr.getSample(x, y, 0);

							if (x>this.width-this.sewidth-1){//valeur sur les bords trop petites.

								if (T_pre<rowval)									
									T=rowval;
								else
									T=T_pre;
							}
							else{
								T=0;
							}						

							if(G_pre>rowval&&nbprop<this.sewidth){
								G=G_pre;
								nbprop++;
							}
							else{
								if (x>this.width-this.sewidth-1&&nbprop>=this.sewidth)
									G=T;
								else
									G=rowval;
								T=0;							
								nbprop=0;

							}

							if (x-this.sewidth<0){
								// Results are stored reversed and combined with the sample h
								// pixels to the left. With h 1, the row 5,0,0 leaves buffer
								// holding 0,5,5, which is 5,5,0 read from the right.
								buffer[this.width-x-1]=G;
							}
							else
								buffer[this.width-x-1]=Math.max(G, wr.getSample(x-this.sewidth, y, 0));
						}							

						// The second pass reads buffer forward, which walks the first result from
						// right to left. It applies the same propagation and writes each value at
						// the mirrored position, restoring the row's order.
						T=0;
						G=0;
						nbprop=0;
						int rowval=0;
						int rowval_pre=0;
						for( x=0; x<this.width ; x++){

							int T_pre=T;
							int G_pre=G;
							rowval_pre=rowval;
							rowval=buffer[x];

							if (x==0)//deuxieme valeur sur les bords trop petites.
								T=rowval;	
							else{
								if (rowval>rowval_pre&&T<rowval)									
									T=rowval;
								else
									T=T_pre;
							}


							if(G_pre>rowval&&nbprop<this.sewidth){
								G=G_pre;								
								nbprop++;
							}
							else{
								if (nbprop>=this.sewidth)
									G=T;
								else
									G=rowval;
								T=0;							
								nbprop=0;

							}

							if (x<this.sewidth)
								wrres.setSample(this.width-x-1, y,0,  G);
							else
								wrres.setSample(this.width-x-1, y,0,Math.max(G, buffer[x-this.sewidth]));

						}
					}							

					break;
				case BufferedImage.TYPE_USHORT_GRAY:

					for ( int y=miny ; y<maxy ; y++) {

						// Same two passes as the binary case, reading the short array at pos plus
						// x.
						int pos=y*this.width;

						int T=0;
						int G=0;
						int nbprop=0;
						int x;
						for(x=0; x<this.width; x++){

							int T_pre=T;
							int G_pre=G;
							// Masking with 0xffff reads the 16-bit sample as unsigned.
							int rowval=(int)shortbufferin[pos+x]&0xffff;

							if (x>this.width-this.sewidth-1){//valeur sur les bords trop petites.

								if (T_pre<rowval)									
									T=rowval;
								else
									T=T_pre;
							}
							else{
								T=0;
							}						

							if(G_pre>rowval&&nbprop<this.sewidth){
								G=G_pre;
								nbprop++;
							}
							else{
								if (x>this.width-this.sewidth-1&&nbprop>=this.sewidth)
									G=T;
								else
									G=rowval;
								T=0;							
								nbprop=0;

							}

							if (x-this.sewidth<0){
								buffer[this.width-x-1]=G;
							}
							else
								buffer[this.width-x-1]=Math.max(G, (int)shortbufferin[pos+x-this.sewidth]&0xffff);
						}							

						T=0;
						G=0;
						nbprop=0;
						int rowval=0;
						int rowval_pre=0;
						for( x=0; x<this.width ; x++){

							int T_pre=T;
							int G_pre=G;
							rowval_pre=rowval;
							rowval=buffer[x];

							if (x==0)//deuxieme valeur sur les bords trop petites.
								T=rowval;	
							else{
								if (rowval>rowval_pre&&T<rowval)									
									T=rowval;
								else
									T=T_pre;
							}


							if(G_pre>rowval&&nbprop<this.sewidth){
								G=G_pre;								
								nbprop++;
							}
							else{
								if (nbprop>=this.sewidth)
									G=T;
								else
									G=rowval;
								T=0;							
								nbprop=0;

							}

							if (x<this.sewidth)
								shortbufferout[pos+this.width-x-1]= (short)G;
							else
								shortbufferout[pos+this.width-x-1]=(short)Math.max(G, buffer[x-this.sewidth]);

						}
					}					

					break;
				default:
					throw new IllegalArgumentException("Image type not supported.");					
				}				

			}
		}		

	}


	public DV Filter(DV source, int nbCPU){
		throw new java.lang.Error("Empty method, not implemented (yet)");
	}

	public void Filter(DV source, DV result, int nbCPU) {
		throw new java.lang.Error("Empty method, not implemented (yet)");
	}

	public DV Filter(DV source, StructuringElement3D se, int nbCPU){
		throw new java.lang.Error("Empty method, not implemented (yet)");
	}

	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU){
		throw new java.lang.Error("Empty method, not implemented (yet)");
	}

	public StructuringElement3D getStructuringElement3D(){
		return null;
	}
	public void setStructuringElement3D(StructuringElement3D se){

	}

	/**
	 * Called by each worker as it goes idle; notify wakes the dispatcher waiting on this object.
	 */
	protected synchronized void addFreeThread(){
		nbFreeThreads++;        
		this.notify();
	}

	public StructuringElement getStructuringElement(){
		return null;
	}
	public void setStructuringElement(StructuringElement se){
		// Order n gives full width 2n+1, so the workers' half width is n.
		this.sewidth=2*se.getOrder()+1;
	}	

	// Méthodes spécifiques (marker)	
	public void  Marker(BufferedImage marker){};
	public BufferedImage  Marker(){return null;};
	// Méthodes spécifiques (paramètres supplémentaires)
	public void  Parameters(Object... parameters){
		if(parameters.length!=1)
			throw new IllegalArgumentException ("Exactly 1 parameter required.");
		// Sets the full width directly, without the 2n+1 form; the single parameter must be an
		// Integer.
		sewidth=((Integer)parameters[0]).intValue();
	}
	public List<Object> Parameters(){
		List<Object> params = new ArrayList<Object>(1);
		// Returns the stored full width, not the half width used by the workers.
		params.add((Integer)sewidth);
		return params;
	}


	/*============================================
	  =============PAS IMPLEMENTE=================
	  ============================================*/

	public int BorderEffectSizeX() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	public int BorderEffectSizeY() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	public int BorderEffectSizeZ() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	public MorphoFilter Clone() {
		throw new UnsupportedOperationException("Not supported (yet).");
	}
}
