/*
 * Computes a grey-level opening of images and DV volumes by a horizontal segment of sewidth
 * samples, one row at a time, using a pool of worker threads. The public Filter overloads settle
 * the segment width and check that source and result match. They then hand each worker a band of
 * rows (BufferedImage) or of z slices (DV) and block until all report back. Workers and the filter
 * share the nbFreeThreads counter: a worker calls addFreeThread while holding its own lock and
 * then waits on that lock, so the caller can notify it only once it is truly waiting. Each worker
 * keeps a stack of rising plateaus per row, writes a plateau out only once it is at least sewidth
 * wide, and lowers narrower ones to the level that ends them; workers loop until Kill is called.
 */
package morphology.fastMorphology;

import arrays.ArrayNew;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Fast morphological opening by a horizontal segment, computed along X.
 */
public class OpenSegmentX implements MorphoFilter {
	
	/** The threads. */
	private OpenSegmentXThread[] threads=null;
	
	/** The threads3d. */
	private Open3dSegmentXThread[] threads3d=null;
	
	/** The nb free threads. */
	private int nbFreeThreads=0;
	
	/** The sewidth. */
	private int sewidth=0;
	
	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#Kill()
	 */
	@Override
	public synchronized void Kill() {
		// Stops both pools: each worker's Kill raises its flag and wakes it if it is parked on its
		// lock, and it then leaves its loop; nulling the arrays makes the next Filter call build
		// fresh threads.
		if (threads!=null) {
			for (int i=0; i<threads.length; i++) {
				threads[i].Kill();
				threads[i]=null;
			}
		}
		threads=null;
		
		if (threads3d!=null) {
			for (int i=0; i<threads3d.length; i++) {
				threads3d[i].Kill();
				threads3d[i]=null;
			}
		}
		threads3d=null;
	}
	
	/**
	 * filter.
	 *
	 * @param source the source
	 * @param se the se
	 * @param nbCPU the nb cpu
	 * @return the buffered image
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
		// The segment width becomes 2*order+1, so an element of order 2 gives a 5-sample segment,
		// and that width stays stored for later calls.
		setStructuringElement(se);
		return Filter(source,nbCPU);
	}
	
	/**
	 * filter.
	 *
	 * @param source the source
	 * @param se the se
	 * @param result the result
	 * @param nbCPU the nb cpu
	 */
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
		setStructuringElement(se);
		Filter(source,result,nbCPU);
	}
	
	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#Filter(java.awt.image.BufferedImage, int)
	 */
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {
		BufferedImage result=ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#Filter(java.awt.image.BufferedImage, java.awt.image.BufferedImage, int)
	 */
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
		// Only a width of exactly zero is refused here; zero is the starting value until
		// setStructuringElement, Parameters or a width-taking overload stores one.
		if (sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		Filter(source,sewidth,result,nbCPU);
	}
	
	/**
	 * filter.
	 *
	 * @param source the source
	 * @param sewidth the sewidth
	 * @param result the result
	 * @param nbCPU the nb cpu
	 */
	public void Filter(BufferedImage source, int sewidth, BufferedImage result, int nbCPU) {
		// Workers index result with the source's layout and sample type, so mismatched images are
		// refused before any thread is touched.
		if (!ImageTools.areDimensionsAndTypeEqual(source, result)) throw new IllegalArgumentException("Image source and result have different dimensions or type.");
		
		// Stored so that later calls without an explicit width, Parameters() and Clone all reuse
		// this width.
		this.sewidth=sewidth;
		
		// Threads are built only when there is no pool or its size differs from nbCPU; otherwise
		// the workers parked after the previous call are reused.
		if ((threads==null) || (threads.length!=nbCPU)) {
			// Reset before starting new threads so the wait below counts exactly one addFreeThread
			// per fresh worker; killed workers leave their loop without calling it.
			nbFreeThreads=0;
			if (threads!=null) for (int i=0; i<threads.length; i++) threads[i].Kill();
			threads=null;
			
			threads=new OpenSegmentXThread[nbCPU];
			for (int i=0; i<nbCPU; i++) {
				threads[i]=new OpenSegmentXThread();
				threads[i].start();
			}
			synchronized (this) {
				// Each new worker calls addFreeThread once on entering its loop, so this wait ends
				// when all nbCPU workers are parked and ready to be notified.
				while (nbFreeThreads!=nbCPU) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// All workers are parked here, so the counter can restart from zero; each adds one when
		// its band is done.
		nbFreeThreads=0;
		// On lance les threads
		int i=0;
		// Rows are split in bands of height/nbCPU and the last worker also takes the remainder:
		// height 10 over 3 workers gives rows 0-2, 3-5 and 6-9. If nbCPU exceeds the height, step
		// is 0, the first workers get empty bands and the last one does every row; nbCPU of 0
		// reaches a division by zero.
		int step=source.getHeight()/nbCPU;
		while (i<nbCPU-1) {
			threads[i].setConditions(source,result, sewidth, i*step, (i+1)*step);
			// The worker calls addFreeThread inside this same lock and releases it only in
			// lock.wait, so this notify cannot arrive before the worker is waiting.
			synchronized (threads[i].lock) {
				threads[i].lock.notify();
			}
			i++;
		}
		threads[i].setConditions(source,result,sewidth,i*step, source.getHeight());
		synchronized (threads[i].lock) {
			threads[i].lock.notify();
		}
		// On attend qu'ils aient terminé leur travail
		synchronized (this) {
			// Blocks until every worker has finished its band and called addFreeThread again, so
			// result is complete when Filter returns.
			while (nbFreeThreads!=nbCPU) {
				try {
					// An interrupt is only printed and the loop waits again, since the count, not
					// the wake-up, decides when to return.
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * filter.
	 *
	 * @param source the source
	 * @param nbCPU the nb cpu
	 * @return the dV
	 */
	public DV Filter(DV source, int nbCPU) {
		DV result=DvNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#Filter(dv.DV, dv.DV, int)
	 */
	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		if (sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		Filter(source,sewidth,result,nbCPU);
	}
	
	/**
	 * filter.
	 *
	 * @param source the source
	 * @param se the se
	 * @param nbCPU the nb cpu
	 * @return the dV
	 */
	public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
		setStructuringElement3D(se);
		return Filter(source,nbCPU);
	}
	
	/**
	 * filter.
	 *
	 * @param source the source
	 * @param se the se
	 * @param result the result
	 * @param nbCPU the nb cpu
	 */
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
		setStructuringElement3D(se);
		Filter(source,result,nbCPU);
	}
	
	/**
	 * filter.
	 *
	 * @param source the source
	 * @param sewidth the sewidth
	 * @param result the result
	 * @param nbCPU the nb cpu
	 */
	public void Filter(DV source, int sewidth, DV result, int nbCPU) {
		// The DV path mirrors the image path but uses the separate threads3d pool and splits the
		// volume by z slices; both pools share the nbFreeThreads counter.
		if (!DvTools.areDimensionsAndTypeEqual(source, result)) throw new IllegalArgumentException("DV source and result have different dimensions or type.");
		
		this.sewidth=sewidth;
		
		if ((threads3d==null) || (threads3d.length!=nbCPU)) {
			nbFreeThreads=0;
			if (threads3d!=null) for (int i=0; i<threads3d.length; i++) threads3d[i].Kill();
			threads3d=null;
			
			threads3d=new Open3dSegmentXThread[nbCPU];
			for (int i=0; i<nbCPU; i++) {
				threads3d[i]=new Open3dSegmentXThread();
				threads3d[i].start();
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
		
		nbFreeThreads=0;
		// On lance les threads
		int i=0;
		// Slices are divided like image rows: SizeZ 5 over 2 workers gives slices 0-1 and 2-4, the
		// last worker taking the remainder.
		int step=source.SizeZ/nbCPU;
		while (i<nbCPU-1) {
			threads3d[i].setConditions(source,result, sewidth, i*step, (i+1)*step);
			synchronized (threads3d[i].lock) {
				threads3d[i].lock.notify();
			}
			i++;
		}
		threads3d[i].setConditions(source,result,sewidth,i*step, source.SizeZ);
		synchronized (threads3d[i].lock) {
			threads3d[i].lock.notify();
		}
		// On attend qu'ils aient terminé leur travail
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
	 * Gets the 3D structuring element.
	 *
	 * @return always null
	 */
	public StructuringElement3D getStructuringElement3D() {
		return null;
	}
	
	/**
	 * Sets the segment width from the 3D structuring element's order.
	 *
	 * @param se the se
	 */
	public void setStructuringElement3D(StructuringElement3D se) {
		// Only the order is read from the element; order 3 gives a 7-sample segment along X.
		sewidth=(se.getOrder()<<1)+1;
	}
	
	/**
	 * Filter.
	 *
	 * @param source the source
	 * @param nbCPU the nb cpu
	 * @return the double[][]
	 */
	public double[][] Filter(double[][] source, int nbCPU) {
		double[][] result=ArrayNew.Same(source);
		Filter(source,result, nbCPU);
		return result;
	}
	
	/**
	 * Filter.
	 *
	 * @param source the source
	 * @param result the result
	 * @param nbCPU the nb cpu
	 */
	public void Filter(double[][] source, double[][] result, int nbCPU) {
		if (sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		Filter(source, sewidth, result, nbCPU);
	}
	
	/**
	 * Filter.
	 *
	 * @param source the source
	 * @param sewidth the sewidth
	 * @param result the result
	 * @param nbCPU the nb cpu
	 */
	public void Filter(double[][] source, int sewidth, double[][] result, int nbCPU) {
		throw(new Error("Not (yet) implemented."));
	}
	
	/**
	 * Adds the free thread.
	 */
	protected synchronized void addFreeThread() {
		// Called by workers while they hold their own lock; the single notify wakes the Filter
		// call waiting on this object, which rechecks the count in its loop.
		nbFreeThreads++;
		this.notify();
	}
	
	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#getStructuringElement()
	 */
	@Override
	public StructuringElement getStructuringElement() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#setStructuringElement(morphology.StructuringElement)
	 */
	@Override
	public void setStructuringElement(StructuringElement se) {
		sewidth=(se.getOrder()<<1)+1;
	}

	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#Parameters(java.lang.Object)
	 */
	@Override
	public void Parameters(Object... parameters) {
		// The single parameter must be an Integer and is unboxed into sewidth; another boxed type
		// fails the cast with ClassCastException and null fails the unboxing.
		if (parameters.length!=1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		sewidth=(Integer)parameters[0];
	}

	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#Parameters()
	 */
	@Override
	public List<Object> Parameters() {
		List<Object> params=new ArrayList<Object>(1);
		// The current width is returned boxed as the only entry, the same form
		// Parameters(Object...) accepts.
		params.add(sewidth);
		return params;
	}

	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#BorderEffectSizeX()
	 */
	@Override
	public int BorderEffectSizeX() {
		// The whole segment width is reported as the X border, and none in Y or Z, since the
		// filter only looks along rows.
		return sewidth;
	}
	
	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#BorderEffectSizeY()
	 */
	@Override
	public int BorderEffectSizeY() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#BorderEffectSizeZ()
	 */
	@Override
	public int BorderEffectSizeZ() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see morphology.MorphoFilter#Clone()
	 */
	@Override
	public MorphoFilter Clone() {
		OpenSegmentX clone=new OpenSegmentX();
		// The int is boxed to Integer as a vararg, which is what Parameters casts to; the clone
		// starts with its own empty thread pools.
		clone.Parameters(sewidth);
		return clone;
	}
	
	/**
	 * The Class OpenSegmentXThread.
	 */
	private class OpenSegmentXThread extends Thread {
		
		/** The wr. */
		private WritableRaster wr=null;
		
		/** The wrres. */
		private WritableRaster wrres=null;
		
		/** The channel. */
		private int channel=0;
		
		/** The size. */
		private int size=0;
		
		/** The miny. */
		private int miny, maxy;
		
		/** The type. */
		private int type;
		
		/** The width. */
		private int width;
		
		/** The shortbufferin. */
		private short[] shortbufferin=null;
		
		/** The shortbufferout. */
		private short[] shortbufferout=null;
		
		/** The bytebufferin. */
		private byte[] bytebufferin=null;
		
		/** The bytebufferout. */
		private byte[] bytebufferout=null;
		
		/**
		 * The Class Node.
		 */
		private class Node {
			
			/** The Value. */
			public int Value=0;
			
			/** The Start pos. */
			public int StartPos=0;
			
			/** The Passed. */
			public int Passed=0; //Boolean
		}
		/** The MyStack. */
		private Node[] MyStack=null;
		
		/** The lock. */
		public Object lock=new Object();
		
		/** The Kill. */
		private boolean Kill=false;
		
		/**
		 * Instantiates a new open segment x thread.
		 */
		public OpenSegmentXThread() {
		}
		
		/**
		 * Kill.
		 */
		public synchronized void Kill() {
			// Drops the buffers and stack, then sets Kill under the lock and notifies it, so a
			// worker parked in lock.wait wakes and leaves its loop.
			if (MyStack!=null) java.util.Arrays.fill(MyStack, null);
			MyStack=null;
			wrres=null;
			wr=null;
			bytebufferout=null;
			bytebufferin=null;
			shortbufferout=null;
			shortbufferin=null;
			synchronized (lock) {
				Kill=true;
				lock.notify();
			}
		}
		
		/**
		 * Sets the conditions.
		 *
		 * @param source the source
		 * @param result the result
		 * @param sewidth the sewidth
		 * @param miny the miny
		 * @param maxy the maxy
		 */
		public void setConditions(BufferedImage source, BufferedImage result, int sewidth, int miny, int maxy) {
			// The worker reads these fields only after being notified, so Filter sets them before
			// notifying its lock.
			size=sewidth;
			this.miny=miny;
			this.maxy=maxy;
			type=source.getType();
			width=source.getWidth();
			// All buffer references are cleared first so only those of the current image type are
			// set below; run picks its branch from type.
			bytebufferout=null;
			bytebufferin=null;
			shortbufferout=null;
			shortbufferin=null;
			wrres=null;
			wr=null;
			switch(source.getType()) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				bytebufferin=((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				bytebufferout=((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				// Byte types expose their backing array; channel is the number of interleaved
				// bands, 3 or 4 for the BGR types and 1 for grey.
				channel=source.getRaster().getNumBands();
				// One node per possible level, 256 for 8-bit samples; an existing stack of the
				// right length is reused across jobs.
				if ((MyStack==null) || (MyStack.length!=256)) {
					MyStack=null; MyStack=new Node[256];
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				shortbufferin=((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				shortbufferout=((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
				if ((MyStack==null) || (MyStack.length!=65536)) {
					MyStack=null; MyStack=new Node[65536];
				}
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				wr=source.getRaster();
				wrres=result.getRaster();
				
				// The sample size in bits sets the number of levels: 1 bit gives 2 nodes, 4 bits
				// give 16.
				int levels=1<<wr.getSampleModel().getSampleSize(0);
				if ((MyStack==null) || (MyStack.length!=levels)) {
					MyStack=null; MyStack=new Node[levels];
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported image type.");
			}
			// Nodes are created only for a freshly allocated array, whose first slot is still
			// null.
			if (MyStack[0]==null) for (int i=0; i<MyStack.length; i++) MyStack[i]=new Node();
			
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run () {
			// Each pass reports the worker free, parks it, handles one band when notified, then
			// loops back.
			while (true) {
				
				synchronized(lock) {
					try {
						// addFreeThread runs while this lock is held, so Filter cannot notify
						// before the wait below has released it.
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
				
				// Kill sets this flag before notifying, so a killed worker exits without reporting
				// itself free.
				if (this.Kill) break;
				
				switch(type) {
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR: {
					// Samples are interleaved, so each band of each row is filtered on its own:
					// column i of row j in band c lies at j*width*channel + c + i*channel, and pos
					// keeps the column-0 index for writes.
					int widthchannel=width*channel;
					for(int j=miny;j<maxy;j++) {
						for(int c=0;c<channel;c++) {
							int F=j*widthchannel+c;
							int pos=F;
							// The row starts with its first sample as the base node at column 0,
							// not yet passed.
							int stackSize=1;
							int val=bytebufferin[F] & 0xFF;
							MyStack[0].Value=val;
							MyStack[0].StartPos=0;
							MyStack[0].Passed=0;
							
							F+=channel;
							int rp=1;
							int i,k;
							
							
							// Walks one row left to right keeping a stack of rising plateaus: each
							// node holds a grey level, the column where it began, and whether it
							// was already kept once. Values strictly increase from bottom to top,
							// so the depth never exceeds the number of distinct levels, which is
							// why the stack is sized 256, 65536 or 2 to 16 by sample type.
							while (rp<width) {
								val=bytebufferin[F] & 0xFF;
								
								// A higher sample opens a new plateau at this column; an equal one
								// reaches the else branch, whose loop does not run, so the top
								// plateau just grows.
								if (val>MyStack[stackSize-1].Value) {
									MyStack[stackSize].StartPos=rp;
									MyStack[stackSize].Passed=0;
									MyStack[stackSize++].Value=val;
								}
								else {
									// A lower sample closes plateaus from the top down until the
									// top is no higher than val.
									while (val<MyStack[stackSize-1].Value) {
										stackSize--;
										// A plateau narrower than the segment and never passed is
										// bounded below on both sides, so no full segment fits on
										// it and it is cut down instead of written.
										if ((MyStack[stackSize].Passed==0) && (rp-MyStack[stackSize].StartPos<size)) {
											// plateau too short to survive: merge it into the lower level
											if ((stackSize!=0) && (val<=MyStack[stackSize-1].Value)) continue;
											// If val is still above the level below, the slot is
											// reused at level val with its start kept: with size
											// 3, row 5,9,7 turns the 9 plateau starting at column
											// 1 into a 7 plateau starting there.
											MyStack[stackSize++].Value=val;
											break;
										}
										// A plateau at least size wide, or one already passed, is
										// final: every level still on the stack is written over
										// its span up to the next node's start, then the closed
										// plateau is written up to the current column.
										for (k=0;k<stackSize;k++) {
											int ichan;
											i=MyStack[k].StartPos;
											ichan=i*channel;
											while (i<MyStack[k+1].StartPos) {
												bytebufferout[ichan+pos]=(byte)MyStack[k].Value;
												i++;
												ichan+=channel;
											}
										}
										i=MyStack[stackSize].StartPos;
										int ichan=i*channel;
										while (i<rp) {
											bytebufferout[ichan+pos]=(byte)MyStack[stackSize].Value;
											i++;
											ichan+=channel;
										}
										// The stack collapses to one passed base node at this
										// column, so the next flush starts where this one ended
										// and each column is written exactly once. With size 3,
										// row 5,9,9,2 drops the 2-wide 9 plateau, finds the base 5
										// run 3 wide, writes 5 to columns 0-2 and starts a base of
										// 2 at column 3.
										MyStack[0].StartPos=rp;
										MyStack[0].Passed=1;
										MyStack[0].Value=val;
										stackSize=1;
										break;
									}
								}
								rp++;
								F+=channel;
							}
							// At the row end the base run decides: if it spans at least size
							// columns, nodes are dropped from the top until one whose run to the
							// end is wide enough, and that node and those below are written; the
							// base always qualifies, so the loop stops by then.
							if (rp-MyStack[0].StartPos>=size) {
								while (stackSize!=0) {
									stackSize--;
									if (size<=rp-MyStack[stackSize].StartPos) {
										for (k=0;k<stackSize;k++) {
											int ichan;
											i=MyStack[k].StartPos;
											ichan=i*channel;
											while (i<MyStack[k+1].StartPos) {
												bytebufferout[ichan+pos]=(byte)MyStack[k].Value;
												i++;
												ichan+=channel;
											}
										}
										i=MyStack[stackSize].StartPos;
										int ichan=i*channel;
										while (i<rp) {
											bytebufferout[ichan+pos]=(byte)MyStack[stackSize].Value;
											i++;
											ichan+=channel;
										}
										break;
									}
								}
								
							}
							
							else {
								// Otherwise the whole run from the base start to the row end takes
								// the base value, the lowest on the stack.
								i=MyStack[0].StartPos;
								int ichan=i*channel;
								while (i<rp) {
									bytebufferout[ichan+pos]=(byte)MyStack[0].Value;
									i++;
									ichan+=channel;
								}
							}
						}
					}
					break;
				}
				case BufferedImage.TYPE_BYTE_GRAY: {
					int val;
					int j=miny;
					// The same walk on single-band rows; F is bumped once for the first sample and
					// once per later column, moving exactly width per row in step with pos.
					int F=miny*width;
					int pos=F;
					while (j<maxy) {
						int stackSize=1;
						val=bytebufferin[F++] & 0xFF;
						MyStack[0].Value=val;
						MyStack[0].StartPos=0;
						MyStack[0].Passed=0;
						int rp=1;
						int i,k;
						
						
						while (rp<width) {
							val=bytebufferin[F] & 0xFF;
							
							if (val>MyStack[stackSize-1].Value) {
								MyStack[stackSize].StartPos=rp;
								MyStack[stackSize].Passed=0;
								MyStack[stackSize++].Value=val;
							}
							else {
								while (val<MyStack[stackSize-1].Value) {
									stackSize--;
									if ((MyStack[stackSize].Passed==0) && (rp-MyStack[stackSize].StartPos<size)) {
										if ((stackSize!=0) && (val<=MyStack[stackSize-1].Value)) continue;
										MyStack[stackSize++].Value=val;
										break;
									}
									for (k=0;k<stackSize;k++) {
										for (i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++)	{
											bytebufferout[i+pos]=(byte)MyStack[k].Value;
										}
									}
									for (i=MyStack[stackSize].StartPos;i<rp;i++) {
										bytebufferout[i+pos]=(byte)MyStack[stackSize].Value;
									}
									MyStack[0].StartPos=rp;
									MyStack[0].Passed=1;
									MyStack[0].Value=val;
									stackSize=1;
									break;
								}
							}
							rp++;
							F++;
						}
						if (rp-MyStack[0].StartPos>=size) {
							while (stackSize!=0) {
								stackSize--;
								if (rp-MyStack[stackSize].StartPos>=size) {
									for (k=0;k<stackSize;k++) {
										for (i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++) {
											bytebufferout[i+pos]=(byte)MyStack[k].Value;
										}
									}
									for (i=MyStack[stackSize].StartPos;i<rp;i++) {
										bytebufferout[i+pos]=(byte)MyStack[stackSize].Value;
									}
									break;
								}
							}
							
						}
						else {
							for (i=MyStack[0].StartPos;i<rp;i++) {
								bytebufferout[i+pos]=(byte)MyStack[0].Value;
							}
						}
						j++;
						pos+=width;
					}
					break;
				}
				case BufferedImage.TYPE_USHORT_GRAY: {
					int val;
					int j=miny;
					int F=miny*width;
					int pos=F;
					while (j<maxy) {
						int stackSize=1;
						// Masking reads the 16-bit samples as 0 to 65535, so levels above 32767
						// compare as high rather than negative.
						val=shortbufferin[F++] & 0xFFFF;
						MyStack[0].Value=val;
						MyStack[0].StartPos=0;
						MyStack[0].Passed=0;
						int rp=1;
						int i,k;
						
						
						while (rp<width) {
							val=shortbufferin[F] & 0xffff;
							
							if (val>MyStack[stackSize-1].Value) {
								MyStack[stackSize].StartPos=rp;
								MyStack[stackSize].Passed=0;
								MyStack[stackSize++].Value=val;
							}
							else {
								while (val<MyStack[stackSize-1].Value) {
									stackSize--;
									if ((MyStack[stackSize].Passed==0) && (rp-MyStack[stackSize].StartPos<size)) {
										if ((stackSize!=0) && (val<=MyStack[stackSize-1].Value)) continue;
										MyStack[stackSize++].Value=val;
										break;
									}
									for (k=0;k<stackSize;k++) {
										for (i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++)	{
											// The cast back to short keeps the low 16 bits, which
											// restores the stored sample.
											shortbufferout[i+pos]=(short)MyStack[k].Value;
										}
									}
									for (i=MyStack[stackSize].StartPos;i<rp;i++) {
										shortbufferout[i+pos]=(short)MyStack[stackSize].Value;
									}
									MyStack[0].StartPos=rp;
									MyStack[0].Passed=1;
									MyStack[0].Value=val;
									stackSize=1;
									break;
								}
							}
							rp++;
							F++;
						}
						if (rp-MyStack[0].StartPos>=size) {
							while (stackSize!=0) {
								stackSize--;
								if (rp-MyStack[stackSize].StartPos>=size) {
									for (k=0;k<stackSize;k++) {
										for (i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++) {
											shortbufferout[i+pos]=(short)MyStack[k].Value;
										}
									}
									for (i=MyStack[stackSize].StartPos;i<rp;i++) {
										shortbufferout[i+pos]=(short)MyStack[stackSize].Value;
									}
									break;
								}
							}
							
						}
						else {
							for (i=MyStack[0].StartPos;i<rp;i++) {
								shortbufferout[i+pos]=(short)MyStack[0].Value;
							}
						}
						j++;
						pos+=width;
					}
					break;
				}
				case BufferedImage.TYPE_BYTE_BINARY:
					for (int j=miny;j<maxy;j++) {
						// F counts columns from 0 in each row, since getSample and setSample take
						// x and y directly rather than a buffer index.
						int F=0;
						int stackSize=1;
						// Binary rasters are packed bits, so samples go through getSample and
						// setSample instead of a backing array; the stack holds one node per level
						// of the packed samples.
						int val=wr.getSample(F++, j, 0);
						MyStack[0].Value=val;
						MyStack[0].StartPos=0;
						MyStack[0].Passed=0;
						
						int rp=1;
						int i,k;
						
						
						while (rp<width) {
							val=wr.getSample(F,j,0);
							
							if (val>MyStack[stackSize-1].Value) {
								MyStack[stackSize].StartPos=rp;
								MyStack[stackSize].Passed=0;
								MyStack[stackSize++].Value=val;
							}
							else {
								while (val<MyStack[stackSize-1].Value) {
									stackSize--;
									if ((MyStack[stackSize].Passed==0) && (rp-MyStack[stackSize].StartPos<size)) {
										if ((stackSize!=0) && (val<=MyStack[stackSize-1].Value)) continue;
										MyStack[stackSize++].Value=val;
										break;
									}
									else {
										for (k=0;k<stackSize;k++) {
											// Writes go through setSample on band 0 of the result
											// raster, using the same span rule as the array cases.
											for (i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++)	wrres.setSample(i,j,0,MyStack[k].Value);
										}
										for (i=MyStack[stackSize].StartPos;i<rp;i++) wrres.setSample(i,j,0,MyStack[stackSize].Value);
										MyStack[0].StartPos=rp;
										MyStack[0].Passed=1;
										MyStack[0].Value=val;
										stackSize=1;
										break;
									}
								}
							}
							rp++;
							F++;
						}
						if (rp-MyStack[0].StartPos>=size) {
							while (stackSize!=0) {
								stackSize--;
								if (rp-MyStack[stackSize].StartPos>=size) {
									for (k=0;k<stackSize;k++) {
										for (i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++) wrres.setSample(i,j,0,MyStack[k].Value);	
									}
									for (i=MyStack[stackSize].StartPos;i<rp;i++) wrres.setSample(i,j,0,MyStack[stackSize].Value);
									break;
								}
							}
							
						}
						else {
							for (i=MyStack[0].StartPos;i<rp;i++) wrres.setSample(i,j,0,MyStack[0].Value);
						}
					}					
					break;
				default:
					throw new IllegalArgumentException("Image type not supported.");
				}
			}
		}
	}
	
	/**
	 * The Class Open3dSegmentXThread.
	 */
	private class Open3dSegmentXThread extends Thread {
		
		/** The size. */
		private int size=0;
		
		/** The miny. */
		private int miny, minz;
		
		/** The maxy. */
		private int maxy, maxz;
		
		/** The width. */
		private int width;
		
		/** The layer. */
		private int layer;
		
		/** The source. */
		private DV source, result;
		
		/**
		 * The Class Node.
		 */
		private class Node {
			
			/** The Value. */
			public int Value=0;
			
			/** The Start pos. */
			public int StartPos=0;
			
			/** The Passed. */
			public int Passed=0; //Boolean
		}

		/** The MyStack. */
		private Node[] MyStack=null;
		
		/** The lock. */
		public Object lock=new Object();
		
		/** The Kill. */
		private boolean Kill=false;
		
		/**
		 * Instantiates a new open3d segment x thread.
		 */
		public Open3dSegmentXThread() {
		}
		
		/**
		 * Kill.
		 */
		public synchronized void Kill() {
			if (MyStack!=null) java.util.Arrays.fill(MyStack, null);
			MyStack=null;
			result=null;
			source=null;
			
			synchronized (lock) {
				Kill=true;
				lock.notify();
			}
		}
		
		/**
		 * Sets the conditions.
		 *
		 * @param source the source
		 * @param result the result
		 * @param sewidth the sewidth
		 * @param minz the minz
		 * @param maxz the maxz
		 */
		public void setConditions(DV source, DV result, int sewidth, int minz, int maxz) {
			// Each worker covers every row of each slice in its z band; layer is the per-slice
			// stride used to find the band's first sample.
			this.source=source;
			this.result=result;
			size=sewidth;
			this.miny=0;
			this.minz=minz;
			this.maxy=source.SizeY;
			this.maxz=maxz;
			width=source.SizeX;
			layer=source.LayerSize;
			
			switch (source.Type) {
			case DV.TYPE_BYTE_GRAY: // 8-bit samples
				// 8-bit volumes need 256 nodes and 16-bit ones 65536, one per possible level.
				if ((MyStack==null) || (MyStack.length!=256)) {
					MyStack=null; MyStack=new Node[256];
				}
				break;
			case DV.TYPE_SHORT_GRAY: // 16-bit samples
				if ((MyStack==null) || (MyStack.length!=65536)) {
					MyStack=null; MyStack=new Node[65536];
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported DV type.");
			}
			
			if (MyStack[0]==null) for (int i=0; i<MyStack.length; i++) MyStack[i]=new Node();
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run () {
			while (true) {
				synchronized(lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (this.Kill) break;
				// The branch is chosen from the source given in setConditions, which Filter has
				// already matched to result in type.
				switch (source.Type) {
				case DV.TYPE_BYTE_GRAY:
					// Each channel has its own buffer pair in the DV, so the same row walk runs
					// once per channel over the band's slices.
					for (int c=0; c<source.Channel; c++) {
						byte[] bytebufferin=source.getDataBufferByte(c);
						byte[] bytebufferout=result.getDataBufferByte(c);
						// F and pos start at the first sample of slice minz and then move through
						// consecutive rows of width samples, maxy rows per slice.
						int F=minz*layer;
						int pos=F;
						for(int z=minz;z<maxz;z++) {
							for(int j=miny;j<maxy;j++) {
								int stackSize=1;
								int val=bytebufferin[F++] & 0xFF;
								MyStack[0].Value=val;
								MyStack[0].StartPos=0;
								MyStack[0].Passed=0;
								
								int rp=1;
								int i,k;
								
								while (rp<width) {
									val=bytebufferin[F] & 0xFF;
									
									if (val>MyStack[stackSize-1].Value) {
										MyStack[stackSize].StartPos=rp;
										MyStack[stackSize].Passed=0;
										MyStack[stackSize++].Value=val;
									}
									else {
										while (val<MyStack[stackSize-1].Value) {
											stackSize--;
											if ((MyStack[stackSize].Passed==0) && (rp-MyStack[stackSize].StartPos<size)) {
												if ((stackSize!=0) && (val<=MyStack[stackSize-1].Value)) continue;
												MyStack[stackSize++].Value=val;
												break;
											}
											else {
												for (k=0;k<stackSize;k++) {
													for (i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++)
														bytebufferout[i+pos]=(byte)MyStack[k].Value;
												}
												for (i=MyStack[stackSize].StartPos;i<rp;i++)
													bytebufferout[i+pos]=(byte)MyStack[stackSize].Value;
												MyStack[0].StartPos=rp;
												MyStack[0].Passed=1;
												MyStack[0].Value=val;
												stackSize=1;
												break;
											}
										}
									}
									rp++;
									F++;
								}
								if (rp-MyStack[0].StartPos>=size) {
									while (stackSize!=0) {
										stackSize--;
										if (rp-MyStack[stackSize].StartPos>=size) {
											for (k=0;k<stackSize;k++) {
												for (i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++)	bytebufferout[i+pos]=(byte)MyStack[k].Value;
											}
											for (i=MyStack[stackSize].StartPos;i<rp;i++)
												bytebufferout[i+pos]=(byte)MyStack[stackSize].Value;
											break;
										}
									}		
								}
								else {
									for (i=MyStack[0].StartPos;i<rp;i++) bytebufferout[i+pos]=(byte)MyStack[0].Value;
								}
								// pos moves one row per y and keeps going across slices, so a
								// band's slices are read as one run of rows from minz*layer.
								pos+=width;
							}
						}
						bytebufferout=null;
						bytebufferin=null;
					}
					break;
				case DV.TYPE_SHORT_GRAY:
					for (int c=0; c<source.Channel; c++) {
						short[] shortbufferin=source.getDataBufferShort(c);
						short[] shortbufferout=result.getDataBufferShort(c);
						int F=minz*layer;
						int pos=F;
						for(int z=minz;z<maxz;z++) {
							for(int j=miny;j<maxy;j++) {
								int stackSize=1;
								// The 16-bit walk matches the byte one, with samples masked to
								// read unsigned and written back through a short cast.
								int val=shortbufferin[F++] & 0xFFFF;
								MyStack[0].Value=val;
								MyStack[0].StartPos=0;
								MyStack[0].Passed=0;
								int rp=1;
								int i,k;
								
								while (rp<width) {
									val=shortbufferin[F] & 0xffff;
									
									if (val>MyStack[stackSize-1].Value) {
										MyStack[stackSize].StartPos=rp;
										MyStack[stackSize].Passed=0;
										MyStack[stackSize++].Value=val;
									}
									else {
										while (val<MyStack[stackSize-1].Value) {
											stackSize--;
											if ((MyStack[stackSize].Passed==0) && (rp-MyStack[stackSize].StartPos<size)) {
												if ((stackSize!=0) && (val<=MyStack[stackSize-1].Value)) continue;
												MyStack[stackSize++].Value=val;
												break;
											}
											else {
												for (k=0;k<stackSize;k++) {
													for (i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++)	{
														shortbufferout[i+pos]=(short)MyStack[k].Value;
													}
												}
												for (i=MyStack[stackSize].StartPos;i<rp;i++) {
													shortbufferout[i+pos]=(short)MyStack[stackSize].Value;
												}
												MyStack[0].StartPos=rp;
												MyStack[0].Passed=1;
												MyStack[0].Value=val;
												stackSize=1;
												break;
											}
										}
									}
									rp++;
									F++;
								}
								if (rp-MyStack[0].StartPos>=size) {
									while (stackSize!=0) {
										stackSize--;
										if (rp-MyStack[stackSize].StartPos>=size) {
											for (k=0;k<stackSize;k++) {
												for (i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++) {
													shortbufferout[i+pos]=(short)MyStack[k].Value;
												}
											}
											for (i=MyStack[stackSize].StartPos;i<rp;i++) {
												shortbufferout[i+pos]=(short)MyStack[stackSize].Value;
											}
											break;
										}
									}
								}
								else {
									for (i=MyStack[0].StartPos;i<rp;i++) {
										shortbufferout[i+pos]=(short)MyStack[0].Value;
									}
								}
								pos+=width;
							}
						}
						shortbufferout=null;
						shortbufferin=null;
					}
					break;
				default:
					throw new IllegalArgumentException("DV type not supported.");
				}
			}
		}
	}
	
}
