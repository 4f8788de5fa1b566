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
 * Local Ternary Pattern (LTP) operator.<br/>
 * Given the symmetric structuring element of odd size (2*n+1)*(2*m+1) and a treshold T.<br/>
 * For each neighbored pixel n, two result is defined using the center pixel v and the treshold T:
 * <ol>
 * <li>1) first result is the sum of coded distinct neighbored pixels that are greater or equal than v+T __pos(n) = if(n<v+T) 0 else
 * 1.</li>
 * <li>2) second result is the sum of coded distinct neighbored pixels that are less or equal than v-T __neg(n) = if (n>v-T) 0 else 1.</li>
 * </ol>
 * At the end, the result image <b>res</b> is a two-band image. Channel Band[0] is associated to the positive coded value: <br/>
 * res<sub>[Band[0]]</sub>(center block) = Lut(b[0]*pos(0) + b[1]*pos(1) + ... + b[nb-1]*pos(nb-1)) and the Band[1] is associated to
 * the negative: res<sub>[Band[1]]</sub>(center block) = -Lut(b[0]*neg(0) + b[1]*neg(1) + ... + b[nb-1]*neg(nb-1)) <br/>
 * where b is a vector of power 2 and Lut the look-up table of the current mode. res<sub>[Band[i]]</sub>(x, y) the value of the channel Band[i] at the given position (x, y).<br/>
 * res<sub>[Band[0]] is a completly independent image of res</sub>[Band[1]].<br/>
 *
 */
public class LocalTernaryPattern implements MorphoFilter
{
	/** Classical mode. */
	public static final int CLASSICAL = 0;
	/** Uniform mode. */
	public static final int UNIFORM = 1;
	/** Uniform 2 mode. */
	public static final int UNIFORM2 = 2;	
	
	private StructuringElement se = null;
	private int Lut[] = null; // contient la look-up table pour calculer tres vite le LBP
	private int []res = null;
	private int T = -1;
	private int nbFreeThreads = 0;
	private LocalTernaryPatternThread []threads = null;
	private int mode = UNIFORM2;
	
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Integer(source.getWidth(), source.getHeight(), 2);
		Filter(source, se, result, nbCPU);
		return result;
	}

	/**
	 * Compute a new 2-bands Integer BufferedImage such as the red channel contains the LBP positive pixels and the green one
	 * contains the negative.
	 * @param source original image
	 * @param se structuring element
	 * @param nbCPU number of CPU (or cores)
	 * @return new image
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		BufferedImage result = ImageNew.Integer(source.getWidth(), source.getHeight(), 2);
		Filter(source, se, result, nbCPU);
		return result;
	}
	
	/**
	 * Compute a 2*Band LBP: Band[0] is associated to the positive coded value and Band[1] to the negative.
	 */
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		Filter(source, se, result, nbCPU);
	}

	/**
	 * Compute a 2*Band LBP: Band[0] is associated to the positive coded value and Band[1] to the negative.
	 * @param source original image
	 * @param se structuring element
	 * @param result result image: INTEGER
	 * @param nbCPU number of CPU (or cores)
	 */
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
		// The result must be an int raster with two bands the size of the source: band 0 gets the
		// positive code and band 1 the negated negative code, interleaved per pixel.
		if (!ImageTools.areDimensionsEqual(source, result))
			throw new java.lang.IllegalArgumentException("Images source and result have different dimension.");
		if (result.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
			throw new java.lang.IllegalArgumentException("The result image must have a DataBuffer of type Integer.");
		if (result.getRaster().getNumBands() != 2)
			throw new java.lang.IllegalArgumentException("Two channel required in the result image (positive and negative results).");
		// T starts at -1, so setThreshold must be called before the first Filter.
		if (T < 0)
			throw new java.lang.IllegalArgumentException("Threshold not defined.");
		
		setStructuringElement(se);
		
		res = ((DataBufferInt)(result.getRaster().getDataBuffer())).getData();
		// Border pixels are never written by the workers, so clearing the buffer leaves them at
		// zero.
		Arrays.fill(res, 0);
		
		// creation des threads
		if (threads == null || threads.length != nbCPU)
		{
			// The old threads are interrupted, which ends them.
			if (threads != null)
				for (LocalTernaryPatternThread thread : threads)
					thread.interrupt();
			nbFreeThreads = 0;
			threads = null;
			threads = new LocalTernaryPatternThread[nbCPU];
			for (int i = 0; i < nbCPU; i++)
			{
				threads[i] = new LocalTernaryPatternThread();
				threads[i].start();
			}
			
			// attente de tous les Threads
			synchronized(this)
			{
				// Each new thread calls addFreeThread just before it waits on its lock, so this
				// wait makes sure all threads are parked before any notify is sent; a notify sent
				// earlier would be lost.
				while (nbFreeThreads != nbCPU)
					try
					{
						this.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
			}
		}
		
		// The counter is reset before dispatch so the final wait counts only threads that finish
		// this pass.
		nbFreeThreads = 0;
		int i = 0;
		// Rows are split into equal bands and the last thread also takes the remainder, e.g.
		// height 100 with 3 CPUs gives rows 0-33, 33-66 and 66-100.
		final int step = source.getHeight() / nbCPU;

		// affectation aux Threads
		for (; i < nbCPU-1; i++)
		{
			threads[i].setConditions(source, se, i*step, (i+1)*step);
			// setConditions runs before notify, and the worker reads these fields only after it
			// wakes.
			synchronized(threads[i].lock)
			{
				threads[i].lock.notify();
			}
		}
		
		threads[i].setConditions(source, se, i*step, source.getHeight());
		synchronized(threads[i].lock)
		{
			threads[i].lock.notify();
		}
		
		// attente de tous les Threads
		synchronized(this)
		{
			// Filter returns only after every worker has finished and parked again, so res is
			// complete on return.
			while (nbFreeThreads != nbCPU)
				try
				{
					this.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
		}
	}

	private void BuildLut()
	{
		final int size = se.getSE().length;
		// The table has one entry per bit pattern of the neighbours: 8 points give 2^8 = 256
		// entries. It is reused when its size matches; setUniform clears it so a new mode rebuilds it.
		final int length = (int)Math.pow(2, size);
		if (Lut != null && Lut.length == length)
			return;
		
		Lut = null;
		Lut = new int[length];
		LocalBinaryPattern.FillLut(Lut, size, mode);
	}
	
	/**
	 * Empty method. Not implemented (yet).
	 */
	public DV Filter(DV source, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * Empty method. Not implemented (yet).
	 */
	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}
	
	/**
	 * Empty method. Not implemented (yet).
	 */
	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * Empty method. Not implemented (yet).
	 */
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	// threads
	private class LocalTernaryPatternThread extends Thread
	{
		private int width, height, type, orderx, ordery, nbPoints = 0, miny, maxy;
		private CoordinatesWeighted[] seco = null;
		private short []shortbufferin = null;
		private byte []bytebufferin = null;
		
		public Object lock = new Object();

		/**
		 * Empty constructor.
		 */
		public LocalTernaryPatternThread()
		{ // ne rien faire de plus
		}
		
		/**
		 * Set all conditions required to run in a new thread.
		 * @param Original source image
		 * @param se structuring element
		 * @param miny starting index <i>y</i> in pixels
		 * @param maxy stopping index <i>y</i> in pixels
		 */
		public void setConditions(BufferedImage Original, StructuringElement se, int miny, int maxy)
		{
			this.type = Original.getType();
			this.width = Original.getWidth();
			this.height = Original.getHeight();
			this.seco = se.getSE();
			this.orderx = se.getSizeX() >> 1;
			this.ordery = se.getSizeY() >> 1;
			this.nbPoints = seco.length;
			this.miny = miny;
			this.maxy = maxy;
			this.bytebufferin = null;
			this.shortbufferin = null;

			switch (Original.getType())
			{
				case BufferedImage.TYPE_BYTE_GRAY :
					bytebufferin = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
				break;

				case BufferedImage.TYPE_USHORT_GRAY :
					shortbufferin = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData();
				break;
				
				default:
					throw new IllegalArgumentException("Unsupported image type.");
			}
		}
		
		public void run()
		{
			while (true)
			{
				// on se bloque et on passe en dormant
				synchronized(lock) // utilise le lock pour mettre en pause le Thread.wait() libere le moniteur et lock.lock()
				{
					try
					{
						addFreeThread();
						lock.wait(); // bloque les Threads, libere le moniteur et permet le lock pour le main Thread
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				
				
				// Every band is clipped to rows [ordery, height - ordery), so inner band edges are
				// processed exactly once while neighbour reads stay inside the image.
				if (miny < ordery)
					miny = ordery;
				
				if (maxy > height - ordery)
					maxy = height - ordery;

				final int endx = width - orderx;
				
				switch (type)
				{
					case BufferedImage.TYPE_BYTE_GRAY :
					{
						for (int y = miny; y < maxy; y++)
						{
							// posres is twice pos because the result holds two interleaved bands
							// per pixel.
							for (int x = orderx, pos = y * width + x, posres = pos << 1; x < endx; x++, pos++, posres += 2)
							{
								final int v = bytebufferin[pos] & 0xff;
								int valneg = 0;
								int valpos = 0;
								
								for (int c = 0; c < nbPoints; c++)
								{
									// Each neighbour takes one bit, shifted in order, so neighbour
									// 0 ends up as the most significant bit of the code.
									valpos <<= 1;
									valneg <<= 1;
									final CoordinatesWeighted coord = seco[c];
									final int u = bytebufferin[pos + coord.Y * width + coord.X] & 0xff;
									
									// Neighbours within T of the center set neither bit. With T =
									// 0 none are skipped, and every neighbour counts as positive
									// because v <= u or negative otherwise.
									if (Math.abs(u-v) < T) // |x-y|<t is same to x<y+t ET x>y-t
										continue;
									
									if (v+T <= u)
										valpos++;
									else
										valneg++;
								}
								
								res[posres] = Lut[valpos];
								// The negative code is stored negated, so band 1 holds zero or
								// negative values.
								res[posres + 1] = -Lut[valneg];
							}
						}
					}
					break;
	
					case BufferedImage.TYPE_USHORT_GRAY :
					{
						for (int y = miny; y < maxy; y++)
						{
							for (int x = orderx, pos = y * width + x, posres = pos << 1; x < endx; x++, pos++, posres += 2)
							{
								final int v = shortbufferin[pos] & 0xffff;
								int valneg = 0;
								int valpos = 0;
								
								for (int c = 0; c < nbPoints; c++)
								{
									valpos <<= 1;
									valneg <<= 1;
									
									final CoordinatesWeighted coord = seco[c];
									final int u = shortbufferin[pos + coord.Y * width + coord.X] & 0xffff;
									
									if (Math.abs(u-v) < T) // |x-y|<t is same to x<y+t ET x>y-t
										continue;
									
									if (v+T <= u)
										valpos++;
									else
										valneg++;
								}
								
								res[posres] = Lut[valpos];
								res[posres + 1] = -Lut[valneg];
							}
						}
					}
					break;										

					default:
						throw new java.lang.IllegalArgumentException("Image type not supported. Gray level required.");
					}
			}
		}	
	}

	/**
	 * Called by workers on this object's monitor, which wakes the dispatcher waiting in Filter.
	 */
	protected synchronized void addFreeThread()
	{
		nbFreeThreads++;
		this.notify();
	}	

	/**
	 * Set the current tolerence value T in absolute (not normalized) value.
	 * @param T tolerence value
	 */
	public void setThreshold(int T)
	{
		if (T < 0)
			throw new java.lang.IllegalArgumentException("Threshold < 0.");
		
		this.T = T;
	}
	
	/**
	 * Return the current tolerence value T.
	 * @return tolerence value
	 */
	public int getThreshold()
	{
		return T;
	}
	
	/**
	 * Set the mode (uniform or non-uniform).
	 * @param mode mode
	 */
	public void setUniform(int mode)
	{
		this.mode = mode;
		Lut = null;
	}
	
	/**
	 * Return the mode (uniform or non-uniform).
	 * @return mode
	 */
	public int getUniform()
	{
		return mode;
	}	
	
	@Override
	public StructuringElement getStructuringElement()
	{
		return se;
	}

	@Override
	public void setStructuringElement(StructuringElement se)
	{
		// -13: LBP structuring element type
		if (se != null && se.getType() == StructuringElement.LBP)	
		{
			this.se = se;
			BuildLut();
		}
		else
			throw new java.lang.IllegalArgumentException("LBP structuring element required.");		
	}

	/**
	 * Empty method. Not implemented (yet).
	 */	
	public StructuringElement3D getStructuringElement3D()
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * Empty method. Not implemented (yet).
	 */	
	public void setStructuringElement3D(StructuringElement3D se)
	{
		throw new Error("Empty method, not implemented (yet)");		
	}

	/**
	 * Return the structuring element size x.
	 * @see morphology.MorphoFilter#BorderEffectSizeX()
	 * @return StructuringElement.getSizeX()
	 */
	@Override
	public int BorderEffectSizeX()
	{
		if (se != null)
			return se.getSizeX();
		else
			throw new java.lang.IllegalStateException("Any structuring element defined.");
	}

	/**
	 * Return the structuring element size y.
	 * @see morphology.MorphoFilter#BorderEffectSizeY()
	 * @return StructuringElement.getSizeY()
	 */	
	@Override
	public int BorderEffectSizeY()
	{
		if (se != null)
			return se.getSizeY();
		else
			throw new java.lang.IllegalStateException("Any structuring element defined.");
	}

	/**
	 * Empty method. Not implemented (yet).
	 */	
	@Override
	public int BorderEffectSizeZ()
	{
		throw new java.lang.IllegalStateException("Method not implemented (yet).");
	}

	/**
	 * Not Supported (yet).
	 */	
	@Override
	public MorphoFilter Clone()
	{
		throw new UnsupportedOperationException("Not supported (yet).");
	}

	@Override
	public void Parameters(Object... parameters)
	{
		if (parameters.length != 3)
			throw new java.lang.IllegalArgumentException("Exactly 3 parameters required.");

		// The mode is set before the structuring element because setStructuringElement builds the
		// look-up table from the current mode.
		setUniform((Integer)parameters[1]);
		setStructuringElement((StructuringElement)parameters[0]);
		setThreshold((Integer)parameters[2]);
	}

	@Override
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(3);
		params.add(se);
		params.add(mode);
		params.add(T);
		
		return params;
	}
}
