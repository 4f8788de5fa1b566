/*
 * Computes, for each interior pixel of a gray-level image, the population variance of the gray
 * values at the points of an LBP structuring element, and writes it into a one-band double image.
 * Filter checks the result image, records the structuring element, fills the result with -1 and
 * splits the rows into bands for a pool of worker threads kept between calls. Each worker raises a
 * shared free counter and waits on its own lock. Filter hands it a band through setConditions,
 * notifies the lock, and waits until the counter again equals the thread count. Pixels where the
 * element would leave the image keep -1.
 */
package characterization.textures.lbp;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Local contrast (variance of the neighbourhood given by the LBP structuring element) texture filter. 
 * The method {@link #Result()} returns the contrast values.
 * 
 * The method {@link #Filter(BufferedImage, BufferedImage, int)} sets pixels on the borders to -1 
 * (pixels for which the structuring element does not fit in the image)
 * 
 * Supported image : gray level of type BufferedImage.TYPE_USHORT_GRAY, BufferedImage.TYPE_BYTE_GRAY 
 *
 */

public class ContrastLBP implements MorphoFilter
	{
	/** Return the values of the LBP but with no postprocessing */
	public static final int CLASSICAL = 0;
	/** Return uniform LBPs */
	public static final int UNIFORM = 1;
	/** Return uniform LBPs with a code postprocessing */
	public static final int UNIFORM2 = 2;
	
	private StructuringElement se = null;
	/**
	 * Pixel array of the current double result, shared by workers that each write only their own
	 * rows; Result returns it.
	 */
	private double res[] = null;
	/**
	 * Raised by workers through addFreeThread as they park; Filter waits until it equals nbCPU.
	 */
	private int nbFreeThreads = 0;
	private LocalBinaryPatternThread[] threads = null;	
	
	private int mode = UNIFORM2;
	
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) 
		{		
		BufferedImage result = ImageNew.Double(source.getWidth(), source.getHeight(), 1);
		
		Filter(source, this.se, result, nbCPU);
		
		return result;
		}
	
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) 
		{		
		BufferedImage result = ImageNew.Double(source.getWidth(), source.getHeight(), 1);
		
		Filter(source, se, result, nbCPU);
		
		return result;
		} 

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) { Filter(source, this.se, result, nbCPU); }	
		
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
		{
		if(!ImageTools.areDimensionsEqual(source, result))
			throw new IllegalArgumentException("Images source and result have different dimension or type.");
		
		// res is read through a DataBufferDouble cast.
		if(result.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_DOUBLE)
			throw new IllegalArgumentException("The result image must be of type Double.");
		
		if(result.getRaster().getNumBands() != 1)
			throw new IllegalArgumentException("The result image must have 1 channel/band/bank.");

		setStructuringElement(se);		
		
		res = ((DataBufferDouble)result.getRaster().getDataBuffer()).getData();		
		// Border pixels are never visited by workers and keep this -1.
		Arrays.fill(res, -1);
		
		// Rebuilt only when the thread count changes, after killing the old workers.
		if(threads == null || threads.length != nbCPU)
			{
			if(threads != null) for(int i = 0; i < threads.length; i++) threads[i].Kill();
			nbFreeThreads = 0;
			threads = null;
			threads = new LocalBinaryPatternThread[nbCPU];		
		
			for(int i = 0; i < nbCPU; i++ )
				{
				threads[i] = new LocalBinaryPatternThread();
				threads[i].start();
				}		
	
			// Makes sure every new worker is parked on its lock before any band is handed out.
			synchronized(this) { while(nbFreeThreads != nbCPU) { try { wait(); } catch(InterruptedException e) { e.printStackTrace(); } } }
			}
		
/*
 * Lancement des threads
 */
		
		nbFreeThreads = 0;
		// Equal bands with the remainder in the last, e.g. height 10 and 4 CPUs give 0-2, 2-4, 4-6
		// and 6-10.
		int step = source.getHeight() / nbCPU;
		int i = 0;
		while ( i < (nbCPU - 1) ) 
			{		
			threads[i].setConditions(source, se, i * step, (i + 1) * step);
			
			synchronized(threads[i].lock) 
				{ 
				threads[i].lock.notify();
				}
			i++;
			}
		
		threads[i].setConditions(source, se, i*step, source.getHeight());
		
		synchronized(threads[i].lock) 
			{ 
			threads[i].lock.notify();
			}
		
		// Each worker raises the counter again after finishing its band, so this returns once all
		// rows are done.
		synchronized(this)
			{
			while(nbFreeThreads != nbCPU) 
				{ 
				try { wait(); } catch(InterruptedException e) { e.printStackTrace(); }
				}		
			}			
		}

	public DV Filter(DV source, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	
	 @Override
	public void Filter(DV source, DV result, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	
	public DV Filter(DV source, StructuringElement3D se, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }	

	/**
	 * Called by workers; the notify wakes Filter waiting on this object.
	 */
	protected synchronized void addFreeThread() { nbFreeThreads++; notify(); }

	private class LocalBinaryPatternThread extends Thread 
		{		
		private int width, height, type, orderx, ordery;		
		private int nbPoints = 0, miny, maxy;
		/**
		 * One slot per structuring-element point, reused for every pixel and reallocated only when
		 * the point count changes.
		 */
		private int[] buffer = null;
		private CoordinatesWeighted seco[] = null;
		private short shortbufferin[] = null;
		private byte bytebufferin[] = null;
		
		public Object lock = new Object();	
		private boolean exit = false; // Used only for the Kill method
		
		public LocalBinaryPatternThread() { super(); }

		/** Exterminate this kamikaze ! */
		public synchronized void Kill()
			{	
			exit = true; // To kill the thread during its next (dummy) wake up
			
			synchronized(lock) { lock.notify(); } // To exit the wait
			
			// delete the references
			buffer = null;
			seco = null;
			bytebufferin = null;
			shortbufferin = null;
			
			interrupt();
			}
		
		public void setConditions(BufferedImage Original, StructuringElement se, int miny, int maxy)
			{				
			type = Original.getType();
			width = Original.getWidth();
			height = Original.getHeight();		
			
			seco = se.getSE();
			orderx = se.getSizeX() >> 1;
			ordery = se.getSizeY() >> 1;
			// All points are used here, not pairs.
			nbPoints = seco.length;
			
			this.miny = miny;
			this.maxy = maxy;
			
			bytebufferin = null;
			shortbufferin = null;			
			
			if(buffer == null || buffer.length != se.getSE().length)
				{
				buffer = null;
				buffer = new int[se.getSE().length];
				}
			
			switch(Original.getType())
				{
				case BufferedImage.TYPE_BYTE_GRAY : 
					bytebufferin  = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData(); break;
					
				case BufferedImage.TYPE_USHORT_GRAY : 
					shortbufferin  = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData(); break;
					
				default : throw new IllegalArgumentException("Unsupported image type.");				
				}					
			}

		@Override
		public void run()
			{
			int x, y, pos, c;			
			
			while(true)
				{
				synchronized(lock)
					{
					// Raising the counter while holding lock, then waiting, means Filter's notify
					// can only come after the wait has started.
					try { addFreeThread(); lock.wait(); } catch(InterruptedException e) { e.printStackTrace(); }	
					}
				
				if(exit) return; // Exterminate !
				
				// Every band is clipped to rows [ordery, height - ordery), so
				// every neighbour read stays inside the image.
				if(miny < ordery) miny = ordery;
				if(maxy > height - ordery) maxy = height - ordery;
				
				final int endx = width - orderx;
				int sum;
				CoordinatesWeighted coord;
				double var, ave; 
				
				switch(type)
					{															
					case BufferedImage.TYPE_BYTE_GRAY: for(y = miny; y < maxy; y++) 
						{				
						x = orderx;
						pos = y * width + x;
						while(x < endx)
							{								
							sum = 0;
							
							for(c = 0; c < nbPoints; c++)
								{								
								coord = seco[c];									
								
								// Masking reads bytes as unsigned 0..255.
								buffer[c] = bytebufferin[pos + coord.Y * width + coord.X] & 0xFF;
								sum += buffer[c];
								}
							
							// For values 10, 20, 30, 40: sum 100, mean 25, squared deviations
							// 225+25+25+225 = 500, giving 125.
							ave = sum / (double) nbPoints;
							var = 0;
							
							for(c = 0; c < nbPoints; c++) var += Math.pow(buffer[c] - ave, 2);
							
							// Dividing by the point count gives the population variance.
							res[pos] = var / (double) nbPoints;
							
							x++;
							pos++;
							}
						} break;
												
					case BufferedImage.TYPE_USHORT_GRAY: for(y = miny; y < maxy; y++) 
						{				
						x = orderx;
						pos = y * width + x;
						while(x < endx)
							{								
							sum = 0;
							
							for(c = 0; c < nbPoints; c++)
								{								
								coord = seco[c];									
								
								// Masking reads 16-bit samples as unsigned.
								buffer[c] = shortbufferin[pos + coord.Y * width + coord.X] & 0xFFFF;
								sum += buffer[c];
								}
							
							ave = sum / (double) nbPoints;
							var = 0;
							
							for(c = 0; c < nbPoints; c++) var += Math.pow(buffer[c] - ave, 2);
							
							res[pos] = var / (double) nbPoints;
							
							x++;
							pos++;
							}
						} break;	
						
					default : throw new IllegalArgumentException("Image type not supported. Gray level required.");
					} // end switch
				} // while
			}
		
		} // class LocalBinaryPatternThread

	public void setUniform(int mode) { this.mode = mode; }
	
	public int getUniform() { return mode; }
	
	@Override
	public StructuringElement getStructuringElement() { return se; }	
	
	@Override
	public void setStructuringElement(StructuringElement se) 
		{
		// -13 is the type of LBP structuring elements
		if((se == null) || (se.getType() != StructuringElement.LBP))
			throw new IllegalArgumentException("LBP structuring element required.");

		this.se = se; 
		}	
	
	public StructuringElement3D getStructuringElement3D()
		{ throw new Error("Empty method, not implemented (yet)"); }
	
	public void setStructuringElement3D(StructuringElement3D se)
				{ throw new Error("Empty method, not implemented (yet)"); }

	@Override
	public int BorderEffectSizeX() { if(se != null) return se.getSizeX(); else throw new IllegalStateException("Any structuring element defined."); }
	
	@Override
	public int BorderEffectSizeY() { if(se != null) return se.getSizeY(); else throw new IllegalStateException("Any structuring element defined."); }
	
	@Override
	public int BorderEffectSizeZ() { throw new IllegalStateException("Method not implemented (yet)."); }	

	@Override
	public MorphoFilter Clone() { throw new UnsupportedOperationException("Not supported (yet)."); }
	
	@Override
	public void Parameters(Object ... parameters)
		{ 
		// Order is structuring element then mode; the element is checked before mode is stored.
		if(parameters.length != 2) throw new IllegalArgumentException("Exactly 2 parameters required.");		
		
		setStructuringElement((StructuringElement) parameters[0]);
		mode = ((Integer) parameters[1]).intValue();
		}
		
	@Override
	public List <Object> Parameters()
		{		
		List <Object> params = new ArrayList <Object> (2);
			
		params.add(se);
		params.add(Integer.valueOf(mode));

		return params;
		}	
	
	/**
	 * Live array of the last Filter; null after Kill.
	 */
	public double[] Result() { return res; }
	
	@Override
	public synchronized void Kill()
		{
		// Returns early when no pool exists, leaving se and res untouched.
		if(threads == null) return;
		
		for(int i = 0; i < threads.length; i++) threads[i].Kill();
		
		se = null;
		res = null;
		
		for(int i = 0; i < threads.length; i++) threads[i] = null;
		threads = null;
		}

	}
