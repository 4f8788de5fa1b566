/*
 * Computes a center-symmetric local binary pattern image from a gray-level picture, plus a
 * normalized histogram of its codes. Filter checks the one-band int result image and installs the
 * structuring element, which rebuilds the lookup table from raw bit patterns to output codes. It
 * then splits the rows into bands for a pool of worker threads kept between calls. Each worker
 * pairs every structuring-element point with the point half the list further on, and sets one bit
 * per pair whose absolute gray difference exceeds T. It writes the looked-up code into the shared
 * result array and counts it in the shared histogram. Once every worker reports free again, Filter
 * divides the histogram by the number of interior pixels.
 */
package characterization.textures.lbp;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import characterization.ComputableFeatures;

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
 * Center-symmetric LBP texture filter.<br>
 * Pixels on the borders are set to -1.
 * 
 * Methods from {@link characterization.ComputableFeatures} : Compute(), Features(), Feature(), FeaturesNames().
 * The feature i of {@link #Features()} is related to the pixel value i of the LBP image.
 *
 */

public class CenterSymmetricLBP implements MorphoFilter, ComputableFeatures
	{
	/** Return the values of the LBP but with no postprocessing */
	public static final int CLASSICAL = 0;
	/** Return uniform LBPs */
	public static final int UNIFORM = 1;
	/** Return uniform LBPs with a code postprocessing */
	public static final int UNIFORM2 = 2;
	
	/**
	 * Point list must have an even length, because point c is paired with point c + length/2.
	 */
	private StructuringElement se = null;
	/**
	 * Indexed by the raw pattern of length/2 bits, so it holds 2^(length/2) entries; maxlut is its
	 * largest code and fixes the histogram length at maxlut + 1.
	 */
	private int[] Lut = null;
	private int maxlut = -1;
	/**
	 * A pair sets its bit only when its absolute difference is strictly greater than T.
	 */
	private int T = 25;
	/**
	 * Pixel array of the current result image, shared by all workers; each worker writes only the
	 * rows of its own band.
	 */
	private int res[] = null;
	/**
	 * Raised by each worker through addFreeThread as it parks; Filter waits until it equals nbCPU.
	 */
	private int nbFreeThreads = 0;
	private CenterSymmetricLBPThread[] threads = null;
	private double[] histogram = null;
	private String names[] = null; 
	
	private int mode = UNIFORM2;
	/**
	 * Mode the current Lut was built with, so BuildLut can tell when a mode change needs a
	 * rebuild.
	 */
	private int oldmode = mode;	
	
	private final ArrayFeatures AF = new ArrayFeatures();
	/**
	 * Scratch result reused by Compute while the source dimensions stay the same; only the
	 * histogram is wanted from it.
	 */
	private BufferedImage imtmp = null;
		
	@Override
	public void Compute(BufferedImage source, BufferedImage mask, int ForbiddenValue, int nbCPU) 
		{ 
		if(mask != null) throw new Error("Mask not supported (yet)."); 
		if(imtmp == null || !ImageTools.areDimensionsEqual(source, imtmp))
			{
			imtmp = null;
			imtmp = ImageNew.Integer(source.getWidth(), source.getHeight(), 1);
			}
		Filter(source, se, imtmp, nbCPU);		
		}
	
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) 
		{		
		BufferedImage result = ImageNew.Integer(source.getWidth(), source.getHeight(), 1);
		Filter(source, this.se, result, nbCPU);
		return result;
		}
	
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) 
		{		
		BufferedImage result = ImageNew.Integer(source.getWidth(), source.getHeight(), 1);
		Filter(source, se, result, nbCPU);
		return result;
		} 

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) { Filter(source, this.se, result, nbCPU); }	
		
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
		{	
		if(!ImageTools.areDimensionsEqual(source, result))
			throw new IllegalArgumentException("Images source and result have different dimension.");
		
		// res is read through a DataBufferInt cast, which needs an int buffer.
		if(result.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
			throw new IllegalArgumentException("The result image must have a DataBuffer of type Integer."); 
		
		if(result.getRaster().getNumBands() != 1)
			throw new IllegalArgumentException("The result image must have 1 channel/band/bank.");
		
		// Done first because it rebuilds Lut and maxlut, which size the histogram just below.
		setStructuringElement(se); 	
		
		// Names are only rebuilt when the histogram is reallocated; they are zero-padded to three
		// digits, e.g. 7 gives CSlbp_007 and 42 gives CSlbp_042.
		if(histogram != null && histogram.length == (maxlut + 1))
			Arrays.fill(histogram, 0);
		else
			{
			histogram = null;
			histogram = new double[maxlut + 1];
			
			names = null;
			names = new String[maxlut + 1];
			for(int i = 0; i < names.length; i++)
			 names[i] = "CSlbp_" + (i < 10 ? "00" : (i < 100 ? "0" : "")) + (i) ; 
			}
		
		res = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();		
		// Workers only visit interior pixels, so border pixels keep this -1.
		Arrays.fill(res, -1);
		
		// The pool is rebuilt only when the thread count changes; old workers are killed first.
		if(threads == null || threads.length != nbCPU)
			{
			
			if(threads != null) for(CenterSymmetricLBPThread thread : threads) thread.Kill();
			nbFreeThreads = 0;
			threads = null;
			threads = new CenterSymmetricLBPThread[nbCPU];
		
			for(int i = 0; i < nbCPU; i++ )
				{
				threads[i] = new CenterSymmetricLBPThread();
				threads[i].start();
				}
		
			// Waits until every new worker has parked on its lock, so none is signalled before it
			// is waiting.
			synchronized(this) { while(nbFreeThreads != nbCPU) { try { wait(); } catch(InterruptedException e) { e.printStackTrace(); } } }
			
			}
		
/*
 * Lancement des threads
 */
		
		nbFreeThreads = 0;
		// Rows are cut into equal bands and the last band takes the remainder, e.g. height 100
		// with 3 CPUs gives 0-33, 33-66 and 66-100.
		int step = source.getHeight() / nbCPU;
		int i = 0;
		while ( i < (nbCPU - 1) ) 
			{		
			threads[i].setConditions(source, se, i * step, (i + 1) * step);
			
			// The worker raised the counter inside this same lock before waiting, so holding the
			// lock here means it is already in wait and the notify is not lost.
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
		
		// Each worker calls addFreeThread again when it parks after its band, so the count reaches
		// nbCPU only once all bands are done.
		synchronized(this)
			{
			while(nbFreeThreads != nbCPU) 
				{ 
				try { wait(); } catch(InterruptedException e) { e.printStackTrace(); }
				}		
			}
		
		int width = source.getWidth();
		int height = source.getHeight();
		
		int orderx = se.getSizeX() >> 1;
		int ordery = se.getSizeY() >> 1;
		int endx = width - orderx;
		int endy = height - ordery;
		
		// Counts the interior pixels, each counted once in the histogram, e.g. 100x100 with a 3x3
		// element gives 98*98 = 9604, so the histogram becomes frequencies summing to 1.
		int nb = (endx - orderx) * (endy - ordery);
		
		ArrayArithmetic.Divide(histogram, nb, histogram);
		}	

	
	private void BuildLut()
		{		
		// Bits per pattern: 8 points give 4 bits and a 16-entry table.
		int size = se.getSE().length >> 1;
		int length = (int) Math.pow(2, size);		
		
		if(Lut != null && Lut.length == length && oldmode == mode) return;
		
		Lut = null;
		Lut = new int[length];
		
		LocalBinaryPattern.FillLut(Lut, size, mode);
		
		oldmode = mode;
		maxlut = AF.Maximum(Lut);
		}

	public DV Filter(DV source, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	
	 @Override
	public void Filter(DV source, DV result, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	
	public DV Filter(DV source, StructuringElement3D se, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }
	
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) { throw new Error("Empty method, not implemented (yet)"); }

	@Override
	public void Compute(DV source, int nbCPU) { throw new UnsupportedOperationException("Not implemented yet."); }

	/**
	 * Called by workers; the notify wakes Filter waiting on this object.
	 */
	protected synchronized void addFreeThread() { nbFreeThreads++; notify(); }

	/**
	 * Loops forever: park on lock, then process the band set by setConditions, until Kill sets
	 * exit.
	 */
	private class CenterSymmetricLBPThread extends Thread 
		{
		private int width, height, type, orderx, ordery;		
		private int nbPoints = 0, miny, maxy;
		private CoordinatesWeighted seco[] = null;
		private short shortbufferin[] = null;
		private byte bytebufferin[] = null;
		
		/**
		 * Monitor this worker waits on between bands; Filter notifies it to start a band.
		 */
		public final Object lock = new Object();	
		private boolean exit = false; // Used only for the Kill method
		
		public CenterSymmetricLBPThread() { super(); }
	
		/** Exterminate this kamikaze ! */
		public synchronized void Kill()
			{	
			exit = true; // To kill the thread during its next (dummy) wake up
			
			synchronized(lock) { lock.notify(); } // To exit the wait
			
			// delete the references		
			seco = null;
			bytebufferin = null;
			shortbufferin = null;
			
			interrupt();
			}
		
		/**
		 * Must be called before the worker is notified; picks the byte or ushort input array from
		 * the image type and rejects any other type.
		 */
		public void setConditions(BufferedImage Original, StructuringElement se, int miny, int maxy)
			{			
			type = Original.getType();
			width = Original.getWidth();
			height = Original.getHeight();		
			
			seco = se.getSE();
			orderx = se.getSizeX() >> 1;
			ordery = se.getSizeY() >> 1;
			// Only half the points: pair c uses seco[c] and seco[c + nbPoints].
			nbPoints = seco.length >> 1;
			
			this.miny = miny;
			this.maxy = maxy;
			
			bytebufferin = null;
			shortbufferin = null;				
			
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
					// Reports itself free while still holding lock, and wait releases it, so the
					// start signal cannot arrive before the wait.
					try { addFreeThread(); lock.wait(); } catch(InterruptedException e) { e.printStackTrace(); }
					}				
			
				if(exit) return; // Exterminate !

				// Every band is clipped to rows [ordery, height - ordery), to keep every neighbour
				// inside the image.
				if(miny < ordery) miny = ordery;
				if(maxy > height - ordery) maxy = height - ordery;
				
				final int endx = width - orderx;
				int val;
				CoordinatesWeighted c0, c1;
				int v0, v1;				
				
				switch(type)
					{								
					case BufferedImage.TYPE_BYTE_GRAY: for(y = miny; y < maxy; y++) 
						{				
						x = orderx;
						// pos is the linear index of (x, y); each neighbour is read at pos +
						// Y*width + X relative to it.
						pos = y * width + x;
						while(x < endx)
							{								
							val  = 0;
							
							// compare each point with its symmetric counterpart
							for(c = 0; c < nbPoints; c++)
								{
								// Shifting before adding leaves the first pair in the most
								// significant bit, e.g. pair results 1,0,1,1 give 1011 = 11.
								val = val << 1;
								c0 = seco[c];
								c1 = seco[c + nbPoints];
								
								v0 = bytebufferin[pos + c0.Y * width + c0.X] & 0xFF;
								v1 = bytebufferin[pos + c1.Y * width + c1.X] & 0xFF;
								
								if(T < Math.abs(v1 - v0)) val++;
								}
							// The histogram is shared by all workers, so each increment is done
							// under its monitor.
							res[pos] = Lut[val];
							synchronized(histogram) { histogram[Lut[val]]++; }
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
							val  = 0;
							
							for(c = 0; c < nbPoints; c++)
								{
								val = val << 1;
								
								c0 = seco[c];
								c1 = seco[c + nbPoints];
								
								// Masking reads the 16-bit samples as unsigned 0..65535.
								v0 = shortbufferin[pos + c0.Y * width + c0.X] & 0xFFFF;
								v1 = shortbufferin[pos + c1.Y * width + c1.X] & 0xFFFF;
								
								if(T < Math.abs(v1 - v0)) val++;
								}
							res[pos] = Lut[val];
							synchronized(histogram) { histogram[Lut[val]]++; }
							x++;
							pos++;
							}
						} break;	
						
					default : throw new IllegalArgumentException("Image type not supported. Gray level required.");
					} // end switch
				} // while
			}
		
		} // class CenterSymmetricLBPThread
	
	public void setThreshold(int Threshold) 
		{ 
		// Zero is allowed; with T = 0 a bit is set for any nonzero difference.
		if(Threshold < 0) throw new IllegalArgumentException("Positive or null threshold required.");
		
		T = Threshold; 
		}

	public int getThreshold() { return T; }
	
	/**
	 * Takes effect at the next setStructuringElement, when BuildLut sees the mode differs from
	 * oldmode.
	 */
	public void setUniform(int mode) { this.mode = mode; }
	
	public int getUniform() { return mode; }

	public int getMaximumValueLut() { return maxlut; }
	
	@Override
	public StructuringElement getStructuringElement() { return se; }	
	
	@Override
	public void setStructuringElement(StructuringElement se) 
		{
		// -13 is the type of LBP structuring elements
		if((se == null) || (se.getType() != StructuringElement.LBP))
			throw new IllegalArgumentException("LBP structuring element required.");
		
		// An odd count cannot be split into symmetric pairs.
		if(se.getSE().length % 2 != 0)
			throw new IllegalArgumentException("Pair number of point in the structuring element required.");

		this.se = se; 
		
		BuildLut();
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
		// Order is element, mode, threshold; mode is set before the element so that the Lut is
		// built with the new mode.
		if(parameters.length != 3) throw new IllegalArgumentException("Exactly 3 parameters required.");
		
		mode = ((Integer) parameters[1]).intValue();
				
		setStructuringElement((StructuringElement) parameters[0]);
		setThreshold(((Integer) parameters[2]).intValue()); 
		}
		
	@Override
	public List <Object> Parameters()
		{		
		// Same order as the setter expects: element, mode, threshold.
		List <Object> params = new ArrayList <Object> (3);
			
		params.add(se);
		params.add(Integer.valueOf(mode));
		params.add(Integer.valueOf(T));

		return params;
		}	
	
	public int[] getLut() { return Lut; }
	
	/**
	 * Live array, overwritten by the next Filter.
	 */
	@Override
	public double[] Features() { return histogram; }

	@Override
	public double Feature(int x) { return histogram[x]; }

	@Override
	public String[] FeaturesNames() { return names; }	

	@Override
	public synchronized void Kill()
		{
		// Returns early when no pool was ever started, leaving all fields as they are.
		if(threads == null) return;
		
		for(CenterSymmetricLBPThread thread : threads) thread.Kill();
		
		se = null;
		Lut = null;
		res = null;
		histogram = null;
		names = null;
		imtmp = null;
		
		for(int i = 0; i < threads.length; i++) threads[i] = null;
		threads = null;
		}
	
	}
