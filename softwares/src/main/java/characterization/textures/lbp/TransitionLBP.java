package characterization.textures.lbp;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * LBP with transition only.
 */

public class TransitionLBP implements MorphoFilter {
	
	public static final int CLASSICAL   = 0;    
	public static final int UNIFORM     = 1;     
	public static final int UNIFORM2    = 2;      
  
	private StructuringElement se = null;
  
	private int[] Lut = null;
  
	private int[] res = null;
  
	private int nbFreeThreads = 0;
  
	private TransitionLBPThread[] threads = null;

	/**
	 * One of the following values: UNIFORM2 (default), UNIFORM, CLASSICAL.
	 */
	private int mode = UNIFORM2;
  
  
	//Begin methods 2D
	/**
	 * With the associated (previously set) structuring element
	 * @see morphology.MorphoFilter#Filter(java.awt.image.BufferedImage, int)
	 */
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {
		BufferedImage result = ImageNew.Integer(source.getWidth(), source.getHeight(), 1);
		this.Filter(source, se, result, nbCPU);
		return result;
	}
  
  
	/**
	 * With the specified structuring element, which must be an LBP one.
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
		BufferedImage result = ImageNew.Integer(source.getWidth(), source.getHeight(), 1);
		this.Filter(source, se, result, nbCPU);
		return result;    
	}
  
  
	/**
	 * @see morphology.MorphoFilter#Filter(java.awt.image.BufferedImage, java.awt.image.BufferedImage, int)
	 */
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
		this.Filter(source, se, result, nbCPU);    
	}
  
  
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
	  
		if (! ImageTools.areDimensionsEqual(source, result) ) {
			throw new IllegalArgumentException("Images source and result have different dimension.");
		}
		// Results are written straight into the int data buffer, so an int raster with one band is
		// required.
		if (result.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT) {
			throw new IllegalArgumentException("The result image must have a DataBuffer of type Integer.");
		}
		if (result.getRaster().getNumBands() != 1) {
			throw new IllegalArgumentException("The result image must have 1 channel/band/bank.");
		}
	  
		this.setStructuringElement(se);
	  
		res = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();    
		// Border pixels are never visited by the workers, so they keep -1.
		Arrays.fill(res, -1);
	  
		// The worker pool is rebuilt only when the CPU count changes. Each new thread reports
		// itself free before any work is handed out, which avoids losing a notify sent before it
		// waits.
		if (threads == null || threads.length != nbCPU) {
			if (threads != null) {
				for (TransitionLBPThread t : threads) t.interrupt();
			}
			nbFreeThreads = 0;
			threads = null;
			threads = new TransitionLBPThread[nbCPU];
			for(int i = 0; i < nbCPU; i++) {
				threads[i] = new TransitionLBPThread();
				threads[i].setDaemon(true);
				threads[i].start();
			}    
			synchronized (this) {
				while (nbFreeThreads != nbCPU) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}    
		}
	  
		// The counter is reset before dispatch; each worker increments it again when it goes back
		// to waiting, which signals that its band is done.
		nbFreeThreads = 0;
		// Rows are split into equal bands and the last thread takes the remainder. For example,
		// height 10 with 3 CPUs gives rows 0-3, 3-6 and 6-10.
		int step = source.getHeight() / nbCPU;
    
		int i = 0;    
		for(; i < nbCPU-1; i++) {
			threads[i].setConditions(source, se, i * step, (i+1) * step);      
			synchronized (threads[i].lock) {
				threads[i].lock.notify();
			}    
		}
		threads[i].setConditions(source, se, i * step, source.getHeight());    
		synchronized (threads[i].lock) {
			threads[i].lock.notify();
		}
    
		// Blocks until every worker has finished its band and returned to waiting.
		synchronized (this) {
			while (nbFreeThreads != nbCPU) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}    
	}  
  
  
	private void BuildLut() {
		int size = se.getSE().length;
		// One table entry is needed for each bit pattern of the neighbours. For example, 8 points
		// need 256 entries.
		int length = (int) Math.pow(2, size);
		// The table is reused when its size matches; setUniform clears it so a new mode rebuilds it.
		if (Lut != null && Lut.length == length) return;
    
		Lut = null;
		Lut = new int[length];
		LocalBinaryPattern.FillLut(Lut, size, mode);
	}
	//End methods 2D
  
  
	//Begin methods 3D
	public DV Filter(DV source, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

  
	/**
	 * @see morphology.MorphoFilter#Filter(dv.DV, dv.DV, int)
	 */
	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

  
	public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

  
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}
	//End methods 3D  
   
	/**
	 * Called to add a thread in the pool when it is ready (free) to treat image
	 * part.
	 */
	synchronized protected void addFreeThread() {
		// Called by each worker just before it waits on its lock; the notify wakes Filter, which
		// is counting free workers.
		nbFreeThreads++;
		this.notify();
	}
  
  
	/**
	 * Set the LBP variant to compute
	 * 
	 * @param mode
	 *            one of the following values: CLASSICAL, UNIFORM, UNIFORM2
	 */
	public void setUniform(int mode) {
		this.mode = mode;
		Lut = null;
	}

  
	public int getUniform() {
		return mode;
	}
  
  
	@Override
	public StructuringElement getStructuringElement() {
		return se;
	}

  
	@Override
	public void setStructuringElement(StructuringElement se) {
		// -13: LBP structuring element type
		if (se == null || se.getType() != StructuringElement.LBP) {
			throw new IllegalArgumentException("LBP structuring element required.");
		}
    
		this.se = se;
        
		BuildLut();
	}
  
  
	public StructuringElement3D getStructuringElement3D() {
		throw new Error("Empty method, not implemented (yet)");
	}

  
	public void setStructuringElement3D(StructuringElement3D se) {    
		throw new Error("Empty method, not implemented (yet)");
	}
  
  
	@Override
	public int BorderEffectSizeX() {
		if (se != null) {
			return se.getSizeX();
		} else {
			throw new IllegalStateException("Any structuring element defined.");
		}	    
	}

  
	@Override
	public int BorderEffectSizeY() {
		if (se != null) {
			return se.getSizeY();
		} else {
			throw new IllegalStateException("Any structuring element defined.");
		}
	}

  
	@Override
	public int BorderEffectSizeZ() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

  
	@Override
	public MorphoFilter Clone() {
		throw new UnsupportedOperationException("Not supported (yet).");
	}

  
	@Override
	public void Parameters(Object... parameters) {
		if (parameters.length != 2) throw new IllegalArgumentException("Exactly 2 parameters required.");
		// The mode is set before the structuring element, so the lookup table built by
		// setStructuringElement uses the new mode.
		setUniform((Integer) parameters[1]);
		this.setStructuringElement((StructuringElement)parameters[0]);
	}

  
	@Override
	public List<Object> Parameters() {
		List<Object> l = new ArrayList<Object>(2);
		l.add(se);
		l.add( Integer.valueOf(mode));
		return l;
	}
  
  
	private class TransitionLBPThread extends Thread {

		private int width, height;
		private int type;
		private int orderx, ordery;
    
		private int nbPoints = 0;
    
		// line from which the filtering is done
		private int miny;
		// line to which the filtering is done
		private int maxy;
    
		private CoordinatesWeighted[] seco = null;
    
		private short[] shortbufferin = null;
		private byte[]  bytebufferin  = null;
    
		public Object lock = new Object();
    
		public TransitionLBPThread() {
			//nothing to do
		}
    
		/**
		 * Over an image part
		 * @param Original the original image
		 * @param se the structuring element to use
		 * @param miny the (first) y-image coordinate to process
		 * @param maxy the last y-image coordinate plus 1 (to process)
		 * 
		 */
		public void setConditions(BufferedImage Original, StructuringElement se, int miny, int maxy) {
			type   = Original.getType();
			width  = Original.getWidth();
			height = Original.getHeight();

			seco   = se.getSE();
			// Half sizes define the margin of pixels that the neighbourhood offsets can reach
			// beyond.
			orderx = se.getSizeX() >> 1;//>>1 <-> /2
			ordery = se.getSizeY() >> 1;//>>1 <-> /2
      
			nbPoints = seco.length;
      
			this.miny  = miny;
			this.maxy  = maxy;
      
			//init used buffers
			bytebufferin  = null;
			shortbufferin = null;
	  
			switch(Original.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY  : bytebufferin  = ((DataBufferByte)   Original.getRaster().getDataBuffer()).getData(); break;
			case BufferedImage.TYPE_USHORT_GRAY: shortbufferin = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData(); break;
			default                            : throw new IllegalArgumentException("Unsupported image type.");
			}
		}

    
		@Override
		public void run() {

			int i, val;
					
			int first, current, previous;
      
			while(true) {
				// The worker reports itself free and waits while holding its lock; Filter must
				// hold the same lock to notify it, so a wake-up cannot slip in between.
				synchronized(lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
	        
				// Every band is clipped to rows [ordery, height - ordery), which keeps neighbour
				// reads within the image.
				if (miny < ordery)          miny = ordery;
				if (maxy > height - ordery) maxy = height - ordery;
	        
				final int endx = width - orderx;
	        
				switch(type) {
				case BufferedImage.TYPE_BYTE_GRAY:
					for (int y = miny; y < maxy; y++) {
						for (int x = orderx, pos = y * width + x; x < endx; x++, pos++) {

							CoordinatesWeighted coord = seco[0];
							// The mask 0xFF reads the byte as unsigned, in the range 0..255.
							i = ( (int) bytebufferin[pos + coord.Y * width + coord.X ]) & 0xFF;
							current = previous = first = i;
	        
							val = 0;
							for (int c = 1; c < nbPoints; c++) {
								val <<= 1;
							
								//can we compute this value when the initialization?
								coord = seco[c];
								current = ((int)bytebufferin[pos + coord.Y * width + coord.X ]) & 0xFF;
								// Each bit records whether the intensity does not rise from one
								// neighbour to the next, walking around the element in order. This
								// encodes transitions rather than a comparison with the centre.
								if ((0 <= previous - current)) val++;
								previous = current;
							}
	        
							//can we compute this value when the initialization?
							val <<= 1;
							// The last bit closes the ring by comparing the last neighbour with
							// the first, so nbPoints bits are produced in total.
							if ((0 <= current - first)) val++;
	        
							// The raw pattern is mapped through the lookup table for the chosen
							// mode.
							res[pos] = Lut[val];
						}
					}
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					for (int y = miny; y < maxy; y++) {
						for (int x = orderx, pos = y * width + x; x < endx; x++, pos++) {
	          
							CoordinatesWeighted coord = seco[0];
							// The mask 0xFFFF reads the unsigned 16-bit value in the range
							// 0..65535.
							i = ((int)shortbufferin[pos + coord.Y * width + coord.X]) & 0xFFFF;
							current = previous = first = i;

							val = 0;
							for (int c = 1; c < nbPoints; c++) {
								val <<= 1;
	        
								//can we compute this value when the initialization?
								coord = seco[c];
								current = ((int)shortbufferin[pos + coord.Y * width + coord.X]) & 0xFFFF;
								if ((0 <= previous - current)) val++;
								previous = current;
							}
	        
							//can we compute this value when the initialization?
							val <<= 1;
							if ((0 <= current - first)) val++;
	        
							res[pos] = Lut[val];
						}
					}
					break;
				default: throw new IllegalArgumentException("Image type not supported. Gray level required.");
				}
			}     
		}
	}
}
