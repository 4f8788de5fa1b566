package characterization.textures.lbp;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import characterization.ComputableFeatures;

import dv.DV;

import images.ImageComparator;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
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
 * Compute the Local Binary Pattern Histogram (nbpixels in each class) 
 * with 3 modes (0 = CLASSICAL, 1 = UNIFORM, 2 = UNIFORM2).<br>
 * </p>
 * WARNING<br>
 * This class is different from LocalBinaryPattern.java, due to a different
 * treatment of the border effect (the border is not treated).
 *
 */
public class AverageLBP implements MorphoFilter, ComputableFeatures
{
	/**
	 * select the classical LBP mode with (2^neighbours) classes.
	 */
	public static final int CLASSICAL = 0;
	/**
	 * select the uniform LBP mode with (max|states|=1 or min|states|=1) states
	 */
	public static final int UNIFORM = 1;
	/**
	 * select the uniform LBP mode with (max|states|=2 or min|states|=2) states
	 */
	public static final int UNIFORM2 = 2;

	/** Structuring element **/
	private StructuringElement se = null;

	/** Look-Up Table **/
	private int[] Lut = null;
	/** The result Raster **/
	private int[] res = null;

	/** The number of threads in free state. Used to synchronize the threads. **/
	private int nbFreeThreads = 0;
	/** The auxiliary computation threads. **/
	private LocalBinaryPatternThread[] threads = null;
	/** The histogram **/
	private double[] histogram = null;
	/** The feature names **/
	private String[] names = null;
	/** The selected mode **/
	private int mode = UNIFORM;
	/** The selected mode of reference **/
	private int oldmode = mode;

	/** The maximum value in the Look-Up table. **/
	private int maxlut = -1;

	/** A forbidden value (which belongs to the mask) **/
	private int ForbiddenValue = -1;
	/** The number of pixels treated (<= width*height) **/
	private int nbPixelProcessed;

	/**
	 * Reusable integer output for Compute; it is rebuilt only when the source dimensions change.
	 */
	private BufferedImage imtmp = null;
	
	private final ArrayFeatures AF = new ArrayFeatures();

	/**
	 * Kills the auxiliary local "LocalBinaryPatternThread" threads in order to
	 * free some memory.
	 */
	 @Override
	public synchronized void Kill() 
	{
		 // No threads means nothing was started, and the other buffers are left as they are.
		 if(threads == null)
			 return;
		 
		for (LocalBinaryPatternThread thread : threads)
			thread.Kill();

		se = null;
		Lut = null;
		res = null;
		histogram = null;
		names = null;
		imtmp = null;

		for (int i = 0; i < threads.length; ++i)
			threads[i] = null;		
		
		threads = null;
	}
	
	@Override
	public void Compute(BufferedImage source, BufferedImage mask, int ForbiddenValue, int nbCPU) 
	{
		// Uses the stored structuring element, so one must already be set or Filter fails on it.
		if(imtmp == null || !ImageTools.areDimensionsEqual(source, imtmp))
		{
			imtmp = null;
			imtmp = ImageNew.Integer(source.getWidth(), source.getHeight(), 1);
		}
		Filter(source, mask, se, ForbiddenValue, imtmp, nbCPU);
	}
	
	/**
	 * Compute the Local Binary Pattern class (an integer). The concerned source
	 * must respect the dimension imposed by this object. If this is not the
	 * case, one must use the 'Filter' method.
	 * 
	 * @param source
	 *            the data 8/16-bits.
	 * @param mask the mask to use
	 * @param se
	 *            the new structuring element.
	 * @param ForbiddenValue
	 *            a forbidden value that represents masked pixels.
	 * @param nbCPU
	 *            the number of helper thread used to accelerate the filtering.
	 */
	public void Compute(BufferedImage source, BufferedImage mask,
			StructuringElement se, int ForbiddenValue, int nbCPU) 
	{
		if(imtmp == null || !ImageTools.areDimensionsEqual(source, imtmp))
		{
			imtmp = null;
			imtmp = ImageNew.Integer(source.getWidth(), source.getHeight(), 1);
		}
		Filter(source, mask, se, ForbiddenValue, imtmp, nbCPU);
	}
	
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) 
	{
		BufferedImage result = ImageNew.Integer(source.getWidth(), source.getHeight(), 1);
		Filter(source, se, result, nbCPU);		
		return result;
	}
	
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) 
	{
		BufferedImage result = ImageNew.Integer(source.getWidth(), source.getHeight(), 1);
		Filter(source, se, result, nbCPU);		
		return result;
	}
	
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) 
	{		
		Filter(source, se, result, nbCPU);		
	}
	
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) 
	{
		// The ForbiddenValue field is passed back in, so a value from an earlier masked call still
		// applies to unmasked calls.
		Filter(source, null, se, ForbiddenValue, result, nbCPU);
	}

	/**
	 * Compute the Local Binary Pattern class (an integer). The concerned source
	 * must respect the dimension imposed by this object. If this is not the
	 * case, one must use the 'Filter' method.
	 * 
	 * @param source
	 *            the data 8/16-bits.
	 * @param mask <p>
	 *            the mask to use. The size of this mask must be 
	 *            dimension(source) - (MinimumHeight(0 is accepted) and the same for the width).
	 *            <b>WARNING</b><br>
	 *            If the size of the mask is set to the source image,
	 *            then we recommend to remove the forbidden value/border length(2*SEborderLength) before.<br>
	 *            The following code can be used for that:<br>
	 *            <div align="center">BufferedImage newmask = ImageNew.Copy(mask, borderlength, borderlength, mask.getWidth()-2*borderlength, mask.getHeight()-2*borderlength);</div><p>
	 * @param se
	 *            the new structuring element.
	 * @param ForbiddenValue
	 *            a forbidden value that represents masked pixels.
	 * @param result
	 *            the result image (integer type).
	 * @param nbCPU
	 *            the number of helper thread used to accelerate the filtering.
	 */
	public void Filter(BufferedImage source, BufferedImage mask,
			StructuringElement se, int ForbiddenValue, BufferedImage result,
			int nbCPU) 
	{
		if (!ImageTools.areDimensionsEqual(source, result))
			throw new IllegalArgumentException(
					"Images source and result have different dimension.");

		if (result.getRaster().getDataBuffer().getDataType() != DataBufferInt.TYPE_INT)
			throw new IllegalArgumentException(
					"The result image must have a DataBuffer of type Integer.");
		
		if(result.getRaster().getNumBands() != 1)
			throw new IllegalArgumentException(
					"The result image must have 1 channel/band/bank.");

		setStructuringElement(se);
		// Offsets are precomputed for this width; each thread reads seco[c].Pos as a flat offset
		// into the row-major buffer.
		se.PreComputePositions(source.getWidth());
		this.ForbiddenValue = ForbiddenValue;

		BufferedImage image = null;
		if(mask != null)
		{	
			// The mask is applied to a copy: pixels where the mask is nonzero take ForbiddenValue,
			// and the caller's source is left unchanged.
			image = ImageNew.Clone(source);
			ImageComparator.Compare(mask, "!=", 0, source, ForbiddenValue, image );
		}
		else
			image = source;
		// histogram was sized by BuildLut through setStructuringElement just above, so it matches
		// the current LUT.
		Arrays.fill(histogram, 0.);
		
		res = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
		// Border pixels and forbidden pixels are never written by the threads, so they keep -1 in
		// the result.
		Arrays.fill(res, -1);

		// A new pool is made only when the CPU count changes; the old threads are killed first.
		if (threads == null || threads.length != nbCPU) 
		{
			if (threads != null)
				for (LocalBinaryPatternThread thread : threads)
					thread.Kill();
			nbFreeThreads = 0;
			threads = null;
			threads = new LocalBinaryPatternThread[nbCPU];
			for (int i = 0; i < nbCPU; i++) 
			{
				threads[i] = new LocalBinaryPatternThread();
				threads[i].start();
			}

			// Attente de la libération...(doit être synchronisé pour être sur
			// des pb possibles liés à "nbFreeThreads")
			synchronized (this) 
			{
				// Each new thread calls addFreeThread once before its first wait, so this waits
				// until all of them sit on their locks before any notify, which keeps a wakeup
				// from being lost.
				while (nbFreeThreads != nbCPU)
					try 
					{
						wait();
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
			}
		}
		// Reset before dispatch; each worker increments it again when it loops back to wait after
		// finishing its band.
		nbFreeThreads = 0;

		// Computations
		int step = image.getHeight() / nbCPU;
		for (int i = 0; i < nbCPU - 1; i++) 
		{
			threads[i].setConditions(image, se, i * step, (i + 1) * step);
			// starts the thread
			synchronized (threads[i].lock) 
			{
				threads[i].lock.notify();
			}
		}
		threads[nbCPU - 1].setConditions(image, se, (nbCPU - 1) * step,
				image.getHeight());

		// starts the thread
		synchronized (threads[nbCPU - 1].lock) 
		{
			threads[nbCPU - 1].lock.notify();
		}

		synchronized (this) 
		{
			while (nbFreeThreads != nbCPU)
				try 
				{
					wait();
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
		}

		nbPixelProcessed = 0;
		for (int i = 0; i < nbCPU; i++) 
		{
			// Merging happens only after every worker is parked again, so reading hist and nbpixel
			// here does not race with them.
			ArrayArithmetic.Add(threads[i].hist, histogram, histogram);
			nbPixelProcessed += threads[i].nbpixel;
		}
		// Normalizes by counted pixels; if none was counted this divides by zero.
		ArrayArithmetic.Divide(histogram, nbPixelProcessed, histogram);
	}

	/**
	 * Construction of the Look-Up Table
	 */
	private void BuildLut() 
	{
		final int size = se.getSE().length;

		// The topology does not change	
		final int length = (int) Math.pow(2,size); // TODO bug size = 32 impossible
		// Skips rebuilding when both the size and the mode are unchanged, so histogram and names
		// keep their arrays.
		if (Lut != null && Lut.length == length && oldmode == mode)
			return;

		// Allocate the topology and fill it
		Lut = null;
		Lut = new int[length];

		LocalBinaryPattern.FillLut(Lut, size, mode);

		// Backup of the mode		
		oldmode = mode;

		// Create the feature vector (dimension = "maxlut+1")
		maxlut = AF.Maximum(Lut);
		histogram = null;
		histogram = new double[maxlut + 1];

		// Names of features
		names = null;
		names = new String[maxlut + 1];
		for (int i = 0; i < names.length; ++i) 
		{
			// Zero-pads to three digits, so 7 becomes "Albp 007" and 42 becomes "Albp 042".
			names[i] = "Albp " + (i < 10 ? "00" : (i < 100 ? "0" : "")) + i;
		}
	}

	public DV Filter(DV source, int nbCPU) 
	{
		throw new Error("Empty method, not implemented (yet)"); 
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU) 
	{
		throw new Error("Empty method, not implemented (yet)"); 
	}

	public DV Filter(DV source, StructuringElement3D se, int nbCPU) 
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) 
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public void Compute(DV dv, int nbCPU) 
	{
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	@Override
	public int ForbiddenValue() 
	{
		return ForbiddenValue;
	}
	
	/**
	 * Thread mother class to compute the LBP using multithreading.
	 * 
	 * 
	 */
	private class LocalBinaryPatternThread extends Thread 
	{
		private int width;
		private int height;
		private int type;
		private int orderx;
		private int ordery;

		/** The number of points in the structuring element **/
		private int nbPoints = 0;
		private int miny;
		private int maxy;
		
		/** The temporary buffer used for each local computation **/
		private int[] buffer = null;
		/** The input structuring element **/
		private CoordinatesWeighted[] seco = null;
		/** The data in input when the type is 'SHORT' **/
		private short[] shortbufferin = null;
		/** The data in input when the type is 'BYTE' **/
		private byte[] bytebufferin = null;

		/** The lock **/
		public final Object lock = new Object();
		/** The local histogram **/
		public double[] hist = null;
		/** The number of pixel viewed **/
		private int nbpixel;
		
		/** If this thread should be killed **/
		private boolean exit = false;

		public LocalBinaryPatternThread() {}
		
		public synchronized void Kill()
		{
			exit = true;
			
			synchronized (lock) 
			{
				lock.notify();
			}
			buffer = null;
			seco = null;
			bytebufferin = null;
			shortbufferin = null;
			hist = null;
			interrupt();
		}
		
		public void setConditions(BufferedImage Original,
				StructuringElement se, int miny, int maxy) 
		{
			type = Original.getType();
			width = Original.getWidth();
			height = Original.getHeight();
			seco = se.getSE();
			orderx = se.getSizeX() >> 1;
			ordery = se.getSizeY() >> 1;
			nbPoints = seco.length;

			this.miny = miny;
			this.maxy = maxy;
			nbpixel = 0;

			bytebufferin = null;
			shortbufferin = null;

			// hist is sized from the outer histogram, which must already be built for the current
			// LUT.
			if (hist == null || hist.length != histogram.length)
				hist = new double[histogram.length];
			else
				Arrays.fill(hist, 0.);

			if (buffer == null || buffer.length != se.getSE().length) 
			{
				buffer = null;
				buffer = new int[se.getSE().length];
			}

			// Getting data
			switch (Original.getType()) 
			{
			case BufferedImage.TYPE_BYTE_GRAY:
				bytebufferin = ((DataBufferByte) Original.getRaster()
						.getDataBuffer()).getData();
				break;

			case BufferedImage.TYPE_USHORT_GRAY:
				shortbufferin = ((DataBufferUShort) Original.getRaster()
						.getDataBuffer()).getData();
				break;
			default:
				throw new IllegalArgumentException("Unsupported image type.");
			}
		}

		public void run() 
		{			
			while (true) 
			{
				// Wait the call
				synchronized (lock) 
				{
					try 
					{
						// Reports free under the lock and then waits, so the dispatcher's notify
						// on the same lock cannot come before this wait.
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				
				// Kill sets exit and then notifies, so a woken thread leaves instead of computing.
				if(exit)
					return;

				// Every band is clipped to rows [ordery, height - ordery); other band limits stay
				// put, so rows next to a split are processed exactly once.
				if(miny < ordery)
				{
					miny = ordery;
				}
				
				if(maxy > height - ordery)
				{
					maxy = height - ordery;
				}

				int endx = width - orderx;
				switch (type) 
				{
				case BufferedImage.TYPE_BYTE_GRAY:
					if (ForbiddenValue < 0) 
					{
						byte v;
						for (int y = miny; y < maxy; ++y)
						{
							int x = orderx, pos = y * width + x;
							while (x < endx) 
							{
								int sum = 0, c;
								for (c = 0; c < nbPoints; ++c) 
								{
									v = bytebufferin[pos + seco[c].Pos];
									buffer[c] = v & 0xFF;
									sum += buffer[c];
								}

								double ave = (double) sum / nbPoints;

								int val = 0;
								for (c = 0; c < nbPoints; ++c) 
								{
									val <<= 1;
									// Bit is 1 when the neighbour is at or above the neighbourhood
									// mean; neighbours set bits in the order of seco, first point
									// as the highest bit.
									if (!(buffer[c] < ave))
										val++;
								}
								hist[res[pos] = Lut[val]] += 1;

								++pos;
								++x;
							}
						}
						
						// Every interior pixel of the band counts when nothing is masked.
						nbpixel = (endx - orderx) * (maxy - miny);
					} 
					else 
					{
						for (int y = miny; y < maxy; ++y) 
						{
							int x = orderx, pos = y * width + x;

							while (x < endx) 
							{
								// Forbidden centres are skipped and keep -1 in res; forbidden
								// neighbours are dropped, so fewer bits make a smaller code in the
								// same LUT.
								if ((bytebufferin[pos] & 0xFF) != ForbiddenValue)
								{
									int c, sum = 0, p = 0;
									for (c = 0; c < nbPoints; ++c) 
									{
										final int v = bytebufferin[pos
												+ seco[c].Pos] & 0xFF;
										if (v != ForbiddenValue) 
										{
											buffer[p++] = v;
											sum += v;
										}
									}

									if (p != 0) 
									{
										double ave = (double) sum / p;

										int val = 0;
										for (c = 0; c < p; ++c) 
										{
											val <<= 1;
											if (!(buffer[c] < ave))
												val++;	
										}
										hist[res[pos] = Lut[val]]++;
										nbpixel++;
									} 
									else 
									{
										// When every neighbour is forbidden, class 1 is recorded
										// but nbpixel is not increased.
										hist[res[pos] = 1]++;
									}
								}
								++pos;
								++x;
							}
						}
					}

					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					if (ForbiddenValue < 0) 
					{
						short v;
						for (int y = miny; y < maxy; ++y)
						{
							int x = orderx, pos = y * width + x;
							while (x < endx) 
							{
								int sum = 0, c;
								for (c = 0; c < nbPoints; ++c) 
								{
									v = shortbufferin[pos + seco[c].Pos];
									buffer[c] = v & 0xFFFF;
									sum += buffer[c];
								}

								double ave = (double) sum / nbPoints;

								int val = 0;
								for (c = 0; c < nbPoints; ++c)
								{
									val <<= 1;
									if (!(buffer[c] < ave))
										val++;
								}
								hist[res[pos] = Lut[val]] += 1;

								++pos;
								++x;
							}
						}
						
						nbpixel = (endx - orderx) * (maxy - miny);
					} 
					else 
					{
						for (int y = miny; y < maxy; ++y)
						{
							int x = orderx, pos = y * width + x;

							while (x < endx)
							{
								if ((shortbufferin[pos] & 0xFFFF) != ForbiddenValue)
								{
									int c, sum = 0, p = 0;
									for (c = 0; c < nbPoints; ++c)
									{
										final int v = shortbufferin[pos
												+ seco[c].Pos] & 0xFFFF;
										if (v != ForbiddenValue)
										{
											buffer[p++] = v;
											sum += v;
										}
									}

									if (p != 0) 
									{
										double ave = (double) sum / p;
										int val = 0;

										for (c = 0; c < p; ++c) 
										{
											val <<= 1;
											if (!(buffer[c] < ave))
												val++;
										}
										hist[res[pos] = Lut[val]]++;
										++nbpixel;
									} else 
									{
										hist[res[pos] = 1]++;
									}
								}
								++pos;
								++x;
							}
						}
					}
					break;
				default:
					throw new IllegalArgumentException(
							"Image type not supported. Gray level required.");
				}
			}
		}
	}
	
	/**
	 * Called by workers under their own lock; notifies the dispatcher waiting on this object.
	 */
	protected synchronized void addFreeThread() 
	{
		++nbFreeThreads;
		notify();
	}

	/**
	 * Set a feature mode.
	 * 
	 * @param mode
	 *            can be classicla, uniform or uniform2.
	 */
	public void setUniform(int mode) 
	{
		this.mode = mode;
	}

	/**
	 * Get the mode.
	 * 
	 * @return the current mode, which is an integer.
	 */
	public int getUniform() 
	{
		return mode;
	}

	/**
	 * Get the number of classes.
	 * 
	 * @return the maximum value in the Look-Up table plus one.
	 */
	public int getMaximumValueLut() 
	{
		return maxlut;
	}

	/** {@inheritDoc} */
	@Override
	public StructuringElement getStructuringElement() 
	{
		return se;
	}

	/** {@inheritDoc} */
	@Override
	public void setStructuringElement(StructuringElement se) 
	{
		// Only structuring elements of type -13 are accepted; setting one also rebuilds the LUT
		// and the histogram.
		if(se != null && se.getType() == StructuringElement.LBP)
		{
			this.se = se;
			BuildLut();
		}
		else
			throw new IllegalArgumentException("LBP structuring element required.");
	}

	public StructuringElement3D getStructuringElement3D() 
	{
		throw new Error("Empty method, not implemented (yet)"); 
	}

	public void setStructuringElement3D(StructuringElement3D se) 
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	/*
	 * The First parameter must be the structuring element
	 * 
	 * (non-Javadoc)
	 * 
	 * @see morphology.MorphoFilter#Parameters(java.lang.Object[])
	 */
	@Override
	public void Parameters(Object... parameters) 
	{
		if(parameters.length != 2)
			throw new IllegalArgumentException("Exactly 2 parameters required.");
		
		// Mode is set before the element so that BuildLut, run by setStructuringElement, uses it.
		mode = (Integer)parameters[1];
		setStructuringElement((StructuringElement)parameters[0]);
	}

	@Override
	public List<Object> Parameters() 
	{
		List<Object> params = new ArrayList<Object>(2);
		params.add(se);
		params.add(Integer.valueOf(mode));
		return params;
	}

	/**
	 * Get the Look-Up Table of values.
	 * 
	 * @return the Look-Up Table.
	 */
	public int[] getLut() 
	{
		return Lut;
	}

	/**
	 * Get the feature vector (the histogram of the LBP or ALBP).
	 * 
	 * @return the histogram.
	 */
	@Override
	public double[] Features() 
	{
		return histogram;
	}
	
	@Override
	public double Feature(int x) 
	{
		return histogram[x];
	}

	/** {@inheritDoc} */
	@Override
	public String[] FeaturesNames() 
	{
		return names;
	}

	@Override
	public int BorderEffectSizeX() 
	{
		if(se != null)
			return se.getSizeX();
		
		throw new IllegalStateException("Any structuring element defined.");
	}

	@Override
	public int BorderEffectSizeY() 
	{
		if(se != null)
			return se.getSizeY();
		
		throw new IllegalStateException("Any structuring element defined.");
	}

	@Override
	public int BorderEffectSizeZ() 
	{
		throw new IllegalStateException("Method not implemented (yet)."); 
	}

	@Override
	public MorphoFilter Clone() 
	{
		throw new UnsupportedOperationException("Not supported (yet)."); 
	}
}
