/*
 * Runs, on each (x, y) column of a DV volume, a one-dimensional pass along Z that fills every dip
 * shorter than sewidth samples with the lower of the levels on either side of it, and leaves
 * longer valleys unchanged. Each column is scanned once with a stack of runs whose values strictly
 * decrease. Filter splits the rows into nbCPU bands along Y and gives one band to each inner
 * worker thread, which waits on its own lock between runs. The filter and its workers share
 * nbFreeThreads: each worker raises it through addFreeThread whenever it parks. Filter waits for
 * that count to reach nbCPU once before handing out bands and once more to know that every band is
 * done.
 */
package morphology.fastMorphology;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * CloseSegmentZ
 * performs a Close morphologic filter with a rectangular Structuring Element (SE) 
 * that size is defined with the setOrder(int order) method (precisely SE width is computed
 * like this : 2*order +1).
 * Is dedicated to SE that have only 3rd dimension non-null elements.
 * Only these SE works with the DV method Filter(DV,StructuringElement3D,int).
 * 
 * The work is split along Y between several threads.
 *
 * @see       StructuringElement3D
 */
public class CloseSegmentZ implements MorphoFilter {
    
    
    /**
     * Worker pool kept between calls while nbCPU stays the same; each worker processes one Y band
     * per run.
     */
    private Close3dSegmentZThread[] threads3d = null;
    /**
     * Number of workers parked since the last reset; it is changed through addFreeThread and read
     * by the wait loops in Filter, all under this object's monitor.
     */
    private int nbFreeThreads = 0;
    /**
     * Segment length along Z, in samples; 0 means unset and makes Filter(DV, DV, int) refuse to
     * run.
     */
    private int sewidth = 0;    
     
    
    /**
     * Sets each worker's kill flag and wakes it, then drops the pool so that the next Filter call
     * builds a new one.
     */
    @Override
    public synchronized void Kill() {
	if(threads3d != null) {
	    for(int i=0; i<threads3d.length; i++) {
		threads3d[i].Kill();
		threads3d[i] = null;
	    }
	}
	threads3d = null;
    }
     
     
    // BufferedImage Methods
    
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) { throw new IllegalStateException("Z segment does not make any sense for an image."); }
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) { throw new IllegalStateException("Z segment does not make any sense for an image."); }
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) { throw new IllegalStateException("Z segment does not make any sense for an image."); }
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) { throw new IllegalStateException("Z segment does not make any sense for an image."); }
    @Override
    public StructuringElement getStructuringElement() { return null; }
    @Override
    public void setStructuringElement(StructuringElement se) { }
    
    
    // DV Methods
    
    public DV Filter(DV source, int nbCPU) {
	// The result gets the same dimensions and type as the source, which the four-argument Filter
	// checks.
	DV result = DvNew.Same(source);
	Filter(source, result, nbCPU);
	return result;
    }
    
    @Override
    public void Filter(DV source, DV result, int nbCPU) {
	if(sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        Filter(source, sewidth, result, nbCPU);
    }
    
    /**
     * Only the width is taken from the element, as 2*order+1; the element itself is not kept.
     */
    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
	setStructuringElement3D(se);
	return Filter(source, nbCPU);
    }
    
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
	setStructuringElement3D(se);
	Filter(source, result, nbCPU);
    }
    
    /**
     * Checks that the shapes match and records the width. It then makes sure nbCPU parked workers
     * exist, hands each one a band and blocks until all of them have parked again, so the result
     * is complete on return.
     */
    public void Filter(DV source, int sewidth, DV result, int nbCPU) {
        if(!DvTools.areDimensionsAndTypeEqual(source, result)) throw new IllegalArgumentException("DV source and result have different dimensions or type.");
	this.sewidth = sewidth;
        
	// Replacing the pool kills the earlier workers first, so none is left parked forever.
	if(threads3d == null || threads3d.length != nbCPU) {
	    Kill();
	    nbFreeThreads = 0;
	    threads3d = null;
	    threads3d = new Close3dSegmentZThread[nbCPU];
	    for(int i=0; i<nbCPU;i++) { threads3d[i] = new Close3dSegmentZThread(); threads3d[i].start(); }
	    // Blocks until each new worker has reached its first park; a notify sent below before the
	    // worker waits would otherwise be lost.
	    synchronized(this) { while(nbFreeThreads != nbCPU) try { this.wait(); } catch (InterruptedException ex) { ex.printStackTrace(); } }
	}
	// After a previous run the counter already equals nbCPU, so it is cleared and the wait below
	// counts only this run's completions.
	nbFreeThreads = 0;
	
	// Rows are split evenly and the last band takes the remainder: SizeY=10 with nbCPU=3 gives
	// step 3 and the bands [0,3), [3,6), [6,10). When nbCPU is above SizeY, step is 0 and the last
	// worker does every row.
	int i=0, step=source.SizeY/nbCPU;
	// Conditions are set before the notify so that the woken worker sees its new band. The notify
	// needs the worker's lock, which the worker only releases once it is parked in wait.
	while(i<nbCPU-1) { threads3d[i].setConditions(source, result, sewidth, i*step, (i+1)*step); synchronized(threads3d[i].lock) { threads3d[i].lock.notify(); } i++; }
	threads3d[i].setConditions(source, result, sewidth, i*step, source.SizeY); synchronized(threads3d[i].lock) { threads3d[i].lock.notify(); }
	// Each worker calls addFreeThread when it loops back to park, so reaching nbCPU means every
	// band has been written.
	synchronized(this) { while(nbFreeThreads != nbCPU) try { this.wait(); } catch (InterruptedException ex) { ex.printStackTrace(); } }
    }
    
    
    public StructuringElement3D getStructuringElement3D() { return null; }
    
    /**
     * Example: order 2 gives width (2<<1)+1 = 5.
     */
    public void setStructuringElement3D(StructuringElement3D se) {
	sewidth = (se.getOrder()<<1)+1;
    }
    
    @Override
    public void Parameters(Object... parameters) {
	if(parameters.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
	// Throws ClassCastException if the parameter is not an Integer.
	sewidth = (Integer)parameters[0];
    }
    @Override
    public List<Object> Parameters() {
	List<Object> params = new ArrayList<Object>(1);
	params.add(sewidth);
	return params;
    }
    
    @Override
    public int BorderEffectSizeX() { return 0; }
    @Override
    public int BorderEffectSizeY() { return 0; }
    /**
     * Only Z is affected, because each column is processed on its own along Z.
     */
    @Override
    public int BorderEffectSizeZ() { return sewidth; }
    
    @Override
    public MorphoFilter Clone(){
	CloseSegmentZ clone = new CloseSegmentZ();
	// The clone copies only the width and builds its own worker pool on first use.
	clone.Parameters(sewidth);
	return clone;
    }
    
    
    
    
    /**
     * A worker calls this while holding its own lock, just before it waits. The notify wakes
     * Filter's wait loop so that it checks the count again.
     */
    protected synchronized void addFreeThread() {
	nbFreeThreads ++;
	notify();
    }
    
    
    private class Close3dSegmentZThread extends Thread {
	
	private int size=0;
	private int minx, miny, maxx, maxy;
	private DV source, result;
	/**
	 * depth is the column length along Z, and layer is the index step between two consecutive Z
	 * slices.
	 */
	private int depth, layer;
	
	/**
	 * Runs of the current column from bottom to top, with strictly decreasing Value; the capacity
	 * equals the number of possible sample values, which bounds how many such runs can be stacked.
	 */
	private Node[] MyStack = null;
	public Object lock = new Object();
	private boolean Kill = false;
	
	public Close3dSegmentZThread() { super(); }
	
	/**
	 * The flag is set before lock is notified, so the woken worker sees it at its check and leaves
	 * run.
	 */
	public synchronized void Kill() {
	    Kill = true;
	    if(MyStack!=null) Arrays.fill(MyStack, null);
	    MyStack = null;
	    result = null;
	    source = null;
	    synchronized(lock) { lock.notify(); }
	}
	
	
	public void setConditions(DV source, DV result, int sewidth, int miny, int maxy) {
	    this.source = source;
	    this.result = result;
	    size = sewidth;
	    minx = 0; 
	    maxx = source.SizeX;
	    this.miny = miny;
	    this.maxy = maxy;
	    depth = source.SizeZ;
            this.layer = source.LayerSize;
            
	    switch(source.Type) {
		case 8: case 12:
		    // 256 entries cover every 8-bit value and 65536 cover every 16-bit value; since
		    // stacked values strictly decrease, the stack never holds more than that.
		    if(MyStack==null || MyStack.length!=256) { MyStack = null; MyStack = new Node[256]; }
		break;
		case 16:
		    if(MyStack==null || MyStack.length!=65536) { MyStack = null; MyStack = new Node[65536]; }
		break;
		default: throw new IllegalArgumentException("Unsupported DV type.");
	    }
	    // Nodes are created once per array and reused across runs, so only the first call
	    // allocates them.
	    if(MyStack[0] == null) for(int i=0; i<MyStack.length; i++) { MyStack[i] = new Node(); }
	}

	
	@Override
	public void run() {
	    int x, y;
	    int F, val;
	    int i, k, pos, stack_size, rp;
	    byte[] bytebufferin, bytebufferout;
	    short[] shortbufferin, shortbufferout;
	    
	    // Each pass parks first, so a new worker reports itself to Filter before doing any work.
	    do {
	    	synchronized(lock) { try {
		    CloseSegmentZ.this.addFreeThread();
		    lock.wait();
	    	} catch (InterruptedException ex) { ex.printStackTrace(); } }

            	// Checked right after waking, so the notify sent by Kill ends the loop instead of
            	// starting another pass.
            	if(Kill) break;
            
		switch(source.Type) {
		   case DV.TYPE_BYTE_GRAY:
			// Channels are processed one after another; the same Position indexes are applied to
			// each channel's own buffer.
			for(int c=0; c<source.Channel; c++) {
                            bytebufferin = source.getDataBufferByte(c);
                            bytebufferout = result.getDataBufferByte(c);
		    	    for(y=miny; y<maxy; y++) for(x=minx; x<maxx; x++) {
				// A column starts with its first sample as the bottom run at z=0; rp is the next Z
				// index to read and F is its buffer index.
				stack_size = 1;
				F = source.Position(x, y, 0);
				val = bytebufferin[F] & 0xff;
				MyStack[0].Value    = val;
				MyStack[0].StartPos = 0;
				MyStack[0].Passed   = 0;
				F += layer;
				rp = 1;
		
				while(rp < depth) {
				    val=bytebufferin[F] & 0xff;
				    // A value equal to the top value just extends the top run; a higher value pops
				    // the runs it rises above.
				    if (MyStack[stack_size-1].Value <=val) {
					while (val >MyStack[stack_size-1].Value) {
					    stack_size--;
					    // Example with size 3: in the column 5,1,5 the 1 is pushed at z=1. The 5
					    // at z=2 pops it (length 1 < 3), and since the run below also holds 5 the
					    // dip merges into it, so the column ends as 5,5,5. In 5,1,1,1,5 the dip
					    // has length 3, so it is flushed unchanged.
					    if ((MyStack[stack_size].Passed == 0) && (rp-MyStack[stack_size].StartPos < size)) {
						// With nothing below, or a higher level below, the dip is raised to val
						// and kept, so a short run at z=0 counts as a dip. Otherwise it is
						// absorbed into the run below, which is popped next if val is still
						// higher.
						if ((stack_size == 0) || (!(MyStack[stack_size-1].Value <=val))) {
						    MyStack[stack_size++].Value = val;
						    break;
						}
					    }
					    else {
						// The popped run is at least size long, or it was opened by a flush. It
						// stays as it is: each stacked run is written up to where the next one
						// starts, then the popped run up to rp.
						for (k=0; k<stack_size; k++) {
						    i 	= MyStack[k].StartPos;
                                                    pos = source.Position(x, y, i);
						    while (i < MyStack[k+1].StartPos) {
							bytebufferout[pos] = (byte) MyStack[k].Value;
							i++;
							pos += layer;
						    }
						}
						i=MyStack[stack_size].StartPos;
                                                pos = source.Position(x, y, i);
                                                while (i<rp) {
                                                    bytebufferout[pos] = (byte)MyStack[stack_size].Value;
                                                    i++;
                                                    pos += layer;
                                                }
						// The stack restarts with one run at rp marked Passed, because its left
						// side is a valley that has already ended; popping it later always forces
						// a flush instead of a fill.
						MyStack[0].StartPos = rp;
						MyStack[0].Passed   = 1;
						MyStack[0].Value    = val;
						stack_size=1;
						break;
					    }
					}
				    }
				    else { //MyStack[stack_size-1].Value >val
					// A lower value opens a new run on top, which keeps the stacked values
					// strictly decreasing.
					MyStack[stack_size].StartPos = rp;
					MyStack[stack_size].Passed   = 0;
					MyStack[stack_size++].Value  = val;
				    }
				    rp++;
				    F += layer;
				}
			    
				// At the end of a column whose bottom run reaches size, runs shorter than size are
				// popped from the top and absorbed into the higher run below, so a short trailing
				// dip is raised. The first run that is long enough, and all runs below it, are
				// then written up to rp.
				if (!(rp-MyStack[0].StartPos < size)) {
				    while (stack_size != 0) {
					if (!(rp-MyStack[stack_size-1].StartPos < size)) {
					    for (k=0; k<stack_size-1; k++) {
						i       = MyStack[k].StartPos;
                                                pos = source.Position(x, y, i);
						while (i < MyStack[k+1].StartPos) {
						    bytebufferout[pos] = (byte) MyStack[k].Value;
						    i++;
						    pos += layer;
						}
					    }
					    i=MyStack[stack_size-1].StartPos;
                                            pos = source.Position(x, y, i);
                                            while (i<rp) {
                                                bytebufferout[pos] = (byte)MyStack[stack_size-1].Value;
                                                i++;
                                                pos += layer;
                                            }
					    break;
					}
					stack_size--;
				    }
				}
				else {
				    // The bottom run is shorter than size, so everything from its start to the end
				    // of the column takes its value, the highest on the stack.
				    i = MyStack[0].StartPos;
                                    pos = source.Position(x, y, i);
                                    while (i<rp) {
                                        bytebufferout[pos] = (byte)MyStack[0].Value;
                                        i++;
                                        pos += layer;
                                    }
				}
    			    } // end_for (x) // end_for (y)
                            bytebufferout = null;
                            bytebufferin = null;
                        }
		    break;
		   // Same pass on 16-bit samples, read as unsigned values through & 0xffff.
		   case DV.TYPE_SHORT_GRAY:
                        for(int c=0; c<source.Channel; c++) {
                            shortbufferin = source.getDataBufferShort(c);
                            shortbufferout = result.getDataBufferShort(c);
		    	    for(y=miny; y<maxy; y++) for(x=minx; x<maxx; x++) {
				stack_size = 1;
				F = source.Position(x, y, 0);
				val = shortbufferin[F] & 0xffff;
				MyStack[0].Value    = val;
				MyStack[0].StartPos = 0;
				MyStack[0].Passed   = 0;
				F += layer;
				rp = 1;
		
				while(rp < depth) {
				    val=shortbufferin[F] & 0xffff;
				    if (MyStack[stack_size-1].Value <=val) {
					while (val >MyStack[stack_size-1].Value) {
					    stack_size--;
					    if ((MyStack[stack_size].Passed == 0) && (rp-MyStack[stack_size].StartPos < size)) {
						if ((stack_size == 0) || (!(MyStack[stack_size-1].Value <=val))) {
						    MyStack[stack_size++].Value = val;
						    break;
						}
					    }
					    else {
						for (k=0; k<stack_size; k++) {
						    i 	= MyStack[k].StartPos;
                                                    pos = source.Position(x, y, i);
						    while (i < MyStack[k+1].StartPos) {
							shortbufferout[pos] = (short) MyStack[k].Value;
							i++;
							pos += layer;
						    }
						}
						i=MyStack[stack_size].StartPos;
                                                pos = source.Position(x, y, i);
                                                while (i<rp) {
                                                    shortbufferout[pos] = (short)MyStack[stack_size].Value;
                                                    i++;
                                                    pos += layer;
                                                }
						MyStack[0].StartPos = rp;
						MyStack[0].Passed   = 1;
						MyStack[0].Value    = val;
						stack_size=1;
						break;
					    }
					}
				    }
				    else { //MyStack[stack_size-1].Value >val
					MyStack[stack_size].StartPos = rp;
					MyStack[stack_size].Passed   = 0;
					MyStack[stack_size++].Value  = val;
				    }
				    rp++;
				    F += layer;
				}
			    
				if (!(rp-MyStack[0].StartPos < size)) {
				    while (stack_size != 0) {
					if (!(rp-MyStack[stack_size-1].StartPos < size)) {
					    for (k=0; k<stack_size-1; k++) {
						i       = MyStack[k].StartPos;
                                                pos = source.Position(x, y, i);
						while (i < MyStack[k+1].StartPos) {
						    shortbufferout[pos] = (short) MyStack[k].Value;
						    i++;
						    pos += layer;
						}
					    }
					    i=MyStack[stack_size-1].StartPos;
                                            pos = source.Position(x, y, i);
                                            while (i<rp) {
                                                shortbufferout[pos] = (short)MyStack[stack_size-1].Value;
                                                i++;
                                                pos += layer;
                                            }
					    break;
					}
					stack_size--;
				    }
				}
				else {
				    i = MyStack[0].StartPos;
                                    pos = source.Position(x, y, i);
                                    while (i<rp) {
                                        shortbufferout[pos] = (short)MyStack[0].Value;
                                        i++;
                                        pos += layer;
                                    }
				}
    			    } // end_for (x) // end_for (y)
                            shortbufferout = null;
                            shortbufferin = null;
                        }
		    break;
		   default: throw new IllegalArgumentException("DV type not supported.");
		}
	    } while(true);
	}
	
	
	/**
	 * One run along Z: its value, its first Z index, and Passed = 1 when a flush opened it.
	 */
	private class Node {
	    public int Value=0;
	    public int StartPos=0;
	    public int Passed=0;
	}
    }
}
