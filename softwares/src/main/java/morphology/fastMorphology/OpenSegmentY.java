/*
 * Applies a grey-level opening along vertical segments of a fixed length (sewidth) to 2D images
 * and to DV volumes. Each column is scanned top to bottom with a stack of rising levels, so the
 * cost does not grow with segment length. The public Filter overloads resolve the width, check
 * that source and result match, then hand disjoint ranges (image columns, or volume z-slices) to a
 * pool of worker threads and block until all report back. Workers park on their own lock object
 * and signal readiness through addFreeThread, which bumps the shared nbFreeThreads counter the
 * caller waits on. Kill stops and drops both pools, and the next Filter call rebuilds them.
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
 * {@link OpenSegmentY} implements a 1D vertical segment opening primitive.<br>
 * <P>
 * This filter uses a run-length encoding in memory.<br>
 * This concept improves speed for big SE.
 * <P>
 * Basic use:
 * 
 * <pre>
 * <code>
 * {@link MorphoFilter} op = new {@link OpenSegmentY}();
 * BufferedImage src = ...
 * BufferedImage dest = null;
 * 
 * // ... Specify the segment width
 * op.Parameters(7);
 * dest = op.Filter(src,Runtime.getRuntime().availableProcessors());
 * op.Kill();
 * </code>
 * </pre>
 */
public class OpenSegmentY implements MorphoFilter
{
	/**
	 * Pool for 2D images, built lazily by Filter and rebuilt whenever nbCPU differs from its
	 * length; threads3d below plays the same role for DV volumes.
	 */
	private OpenSegmentYThread[] threads = null;
	private Open3dSegmentYThread[] threads3d = null;
	/**
	 * Workers that reached their wait point; raised only through addFreeThread and compared
	 * against nbCPU by the waiting caller.
	 */
	private int nbFreeThreads = 0;
	/**
	 * Segment length in pixels along Y; zero means unset and makes the width-less Filter overloads
	 * throw.
	 */
	private int sewidth = 0;

	/**
	 * Stops every worker of both pools and drops the arrays, so a later Filter call starts fresh
	 * threads.
	 */
	@Override
	public synchronized void Kill()
	{
		if (threads != null)
		{
			for (int i = 0; i < threads.length; i++)
			{
				// The worker wakes from its lock, sees its kill flag and leaves run without
				// calling addFreeThread, so it never adds to the free count.
				threads[i].Kill();
				threads[i] = null;
			}
		}
		threads = null;

		if (threads3d != null)
		{
			for (int i = 0; i < threads3d.length; i++)
			{
				threads3d[i].Kill();
				threads3d[i] = null;
			}
		}
		threads3d = null;

	}

	// ********************************************* Image 2D
	// *********************************************
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		this.setStructuringElement(se);
		return this.Filter(source, nbCPU);
	}

	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
		this.setStructuringElement(se);
		this.Filter(source, result, nbCPU);
	}

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{

		// Precondition: a width must have come from Parameters or a structuring element before
		// this overload is used.
		if (this.sewidth == 0)
			throw new IllegalArgumentException(
			        "Structuring element's width not defined or less/equals than 0.");
		Filter(source, this.sewidth, result, nbCPU);
	}

	public void Filter(BufferedImage source, int sewidth, BufferedImage result, int nbCPU)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException(
			        "Image source and result have different dimensions.");

		// Create threads and wait them
		this.sewidth = sewidth;
		// The pool is kept between calls and only rebuilt when absent or sized for a different
		// nbCPU.
		if ((threads == null) || (threads.length != nbCPU))
		{
			// Reset before starting so the wait below counts only the new workers, each of which
			// calls addFreeThread once on reaching its first wait.
			nbFreeThreads = 0;
			if (threads != null)
				for (int i = 0; i < threads.length; i++)
					threads[i].Kill();
			threads = null;
			threads = new OpenSegmentYThread[nbCPU];
			for (int i = 0; i < nbCPU; i++)
			{
				threads[i] = new OpenSegmentYThread();
				threads[i].start();
			}

			synchronized (this)
			{
				// Loops rather than waiting once, since each addFreeThread notifies separately and
				// a wake-up alone does not mean every worker is ready.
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
		// use threads
		nbFreeThreads = 0;
		// The counter was just reset, so the final wait counts only this job. Columns are split
		// evenly and the last worker takes the remainder: width 10 with nbCPU 3 gives step 3 and
		// ranges [0,3), [3,6), [6,10); a width below nbCPU gives step 0, so only the last worker
		// gets columns.
		int step = source.getWidth() / nbCPU;
		int i = 0;
		while (i < nbCPU - 1)
		{
			threads[i].setConditions(source, result, this.sewidth, i * step, (i + 1) * step);
			// The worker holds its lock from addFreeThread until it waits, so taking the lock here
			// means the notify reaches a thread that is already waiting.
			synchronized (threads[i].lock)
			{
				threads[i].lock.notify();
			}
			i++;
		}
		// Last worker runs to the image width so no columns are lost to the integer division.
		threads[i].setConditions(source, result, this.sewidth, i * step, source.getWidth());
		synchronized (threads[i].lock)
		{
			threads[i].lock.notify();
		}

		// Wait for free state
		synchronized (this)
		{
			// Each worker calls addFreeThread again once its range is done, so reaching nbCPU
			// means the whole result has been written.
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

	// ********************************************* Image 3D
	// *********************************************
	public DV Filter(DV source, int nbCPU)
	{
		DV result = DvNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		if (this.sewidth == 0)
			throw new IllegalArgumentException(
			        "Structuring element's width not defined or less/equals than 0.");
		Filter(source, this.sewidth, result, nbCPU);
	}

	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
	{
		this.setStructuringElement3D(se);
		return this.Filter(source, nbCPU);
	}

	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
	{
		this.setStructuringElement3D(se);
		this.Filter(source, result, nbCPU);
	}

	public void Filter(DV source, int sewidth, DV result, int nbCPU)
	{
		if (!DvTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("DV source and result have different dimensions or type.");

		// Create threads and wait them
		this.sewidth = sewidth;
		// Same pool reuse and start-up handshake as the 2D path, on the separate threads3d pool.
		if ((threads3d == null) || (threads3d.length != nbCPU))
		{
			nbFreeThreads = 0;
			if (threads3d != null)
				for (int i = 0; i < threads3d.length; i++)
					threads3d[i].Kill();
			threads3d = null;
			threads3d = new Open3dSegmentYThread[nbCPU];
			for (int i = 0; i < nbCPU; i++)
			{
				threads3d[i] = new Open3dSegmentYThread();
				threads3d[i].start();
			}

			synchronized (this)
			{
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
		// use threads
		nbFreeThreads = 0;
		// Work is split along Z into runs of whole slices: SizeZ 5 with nbCPU 2 gives [0,2) and
		// [2,5).
		int step = source.SizeZ / nbCPU;
		int i = 0;
		while (i < nbCPU - 1)
		{
			threads3d[i].setConditions(source, result, this.sewidth, i * step, (i + 1) * step);
			synchronized (threads3d[i].lock)
			{
				threads3d[i].lock.notify();
			}
			i++;
		}

		threads3d[i].setConditions(source, result, this.sewidth, i * step, source.SizeZ);
		synchronized (threads3d[i].lock)
		{
			threads3d[i].lock.notify();
		}

		// Wait for free state
		synchronized (this)
		{
			// Returns only after every worker has finished its slices and reported free again.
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

	public StructuringElement3D getStructuringElement3D()
	{
		return null;
	}

	public void setStructuringElement3D(StructuringElement3D se)
	{
		// Width from the order: order 3 gives (3 << 1) + 1 = 7, the same formula as
		// setStructuringElement.
		this.sewidth = ((se.getOrder() << 1) + 1);

	}

	// ****************************************** Array 2D ***********************************************
	/**
	 * Not (yet) implemented. Try with the generic implementation.
	 * 
	 * @throws Error
	 */
	public double[][] Filter(double[][] source, int nbCPU)
	{
		double[][] result = ArrayNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	public void Filter(double[][] source, double[][] result, int nbCPU)
	{
		if (this.sewidth == 0)
			throw new IllegalArgumentException(
			        "Structuring element's width not defined or less/equals than 0.");
		Filter(source, this.sewidth, result, nbCPU);
	}

	public void Filter(double[][] source, int sewidth, double[][] result, int nbCPU)
	{
		throw new Error("Not (yet) implemented.");
	}

	/**
	 * Called by workers while holding their own lock, just before waiting; synchronized on this so
	 * the count and the notify pair with the caller's wait loops.
	 */
	protected synchronized void addFreeThread()
	{
		nbFreeThreads++;
		this.notify();
	}

	@Override
	public StructuringElement getStructuringElement()
	{
		return null;
	}

	@Override
	public void setStructuringElement(StructuringElement se)
	{
		// A segment of order n covers n pixels on each side of the centre plus the centre: order 3
		// gives 7.
		this.sewidth = 2 * (se.getOrder()) + 1;
	}

	@Override
	public void Parameters(Object... parameters)
	{
		if (parameters.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		// Takes the width itself, not an order; the value must be an Integer or the cast throws
		// ClassCastException, and 0 leaves the width unset.
		this.sewidth = (Integer) parameters[0];
	}

	@Override
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(1);
		params.add(this.sewidth);
		return params;
	}

	@Override
	public int BorderEffectSizeX()
	{
		return 0;
	}

	@Override
	public int BorderEffectSizeY()
	{
		// Reports the segment length as the vertical border extent; X and Z report none, since the
		// filter scans only along Y.
		return this.sewidth;
	}

	@Override
	public int BorderEffectSizeZ()
	{
		return 0;
	}

	@Override
	public MorphoFilter Clone()
	{
		// Only the width is copied; the clone has no threads and builds its own pool on first use.
		OpenSegmentY clone = new OpenSegmentY();
		clone.Parameters(this.sewidth);
		return clone;
	}

	/**
	 * Worker that opens the columns [minx, maxx) of one 2D image per wake-up, reading the data
	 * buffers directly (or the raster for packed binary) and writing into the result.
	 */
	private class OpenSegmentYThread extends Thread
	{
		// Image general type
		private WritableRaster wr = null, wrres = null;
		/**
		 * Samples per pixel in the interleaved byte buffer; set only for the byte-array types.
		 */
		private int channel = 0;
		/**
		 * Segment length: a run of equal-or-higher level must span at least this many rows to keep
		 * its value.
		 */
		private int size = 0;
		private int minx, maxx;
		/**
		 * Image type captured in setConditions; it selects the branch taken in run.
		 */
		private int type;
		private int width, height;

		// Buffers
		private short[] shortbufferin = null, shortbufferout = null;
		private byte[] bytebufferin = null, bytebufferout = null;

		// Generic
		private Node[] MyStack = null;
		/**
		 * Monitor the worker waits on between jobs; the owner notifies it either to start a job or
		 * to let a killed worker exit.
		 */
		public Object lock = new Object();
		/**
		 * Checked right after each wake-up; once set, run returns.
		 */
		private boolean Kill = false;

		/**
		 * One run on the column stack: Value is its level and StartPos the first row it covers.
		 * Passed set to 1 marks a base run started right after a flush, which is then written out
		 * on its next pop without the length test.
		 */
		private class Node
		{
			public int Value = 0;
			public int StartPos = 0;
			public int Passed = 0;

			public Node()
			{
			}
		}

		public OpenSegmentYThread()
		{
		}

		/**
		 * Releases buffers and the stack, sets the flag, then notifies the lock so a worker
		 * blocked in run wakes and returns.
		 */
		public synchronized void Kill()
		{
			if (MyStack != null) Arrays.fill(MyStack, null);
			MyStack = null;
			wr = wrres = null;
			shortbufferin = shortbufferout = null;
			bytebufferin = bytebufferout = null;
			Kill = true;
			synchronized (lock)
			{
				lock.notify();
			}
		}

		/**
		 * Must be called before the lock is notified. It captures the job and points the buffers
		 * at the images' backing arrays, so results are written into result in place.
		 */
		public void setConditions(BufferedImage source, BufferedImage result, int sewidth, int minx, int maxx)
		{
			// Conditions
			this.size = sewidth;
			this.minx = minx;
			this.maxx = maxx;
			this.type = source.getType();
			this.width = source.getWidth();
			this.height = source.getHeight();

			// Clear old
			this.bytebufferin = this.bytebufferout = null;
			this.shortbufferin = this.shortbufferout = null;
			this.wr = this.wrres = null;

			// what's image type
			switch (source.getType())
			{
				// Packed binary samples are not one per array element, so this branch keeps the
				// rasters and uses getSample and setSample. The stack gets one node per possible
				// sample value, e.g. 2 for 1-bit samples.
				case BufferedImage.TYPE_BYTE_BINARY:
					wr = source.getRaster();
					wrres = result.getRaster();
					// Try to (re)create buffers
					int levels = 1 << wr.getSampleModel().getSampleSize(0);
					// Stack values strictly increase from bottom to top, so its depth never
					// exceeds the number of levels; the array is reused while that count stays the
					// same.
					if ((MyStack == null) || (MyStack.length != levels))
					{
						MyStack = null;
						MyStack = new Node[levels];
					}
					break;
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
				case BufferedImage.TYPE_BYTE_GRAY:
					this.bytebufferin = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
					this.bytebufferout = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
					// Number of interleaved bands, used as the per-pixel stride for the colour
					// types.
					this.channel = source.getRaster().getNumBands();
					// Try to (re)create buffers
					if ((MyStack == null) || (MyStack.length != 256))
					{
						MyStack = null;
						MyStack = new Node[256];
					}
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					this.shortbufferin = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
					this.shortbufferout = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
					// 16-bit samples need one node per level, 65536 in all.
					if ((MyStack == null) || (MyStack.length != 65536))
					{
						MyStack = null;
						MyStack = new Node[65536];
					}
					break;
				// Yet not supported - Needs to handle Colormodel
				case BufferedImage.TYPE_INT_ARGB:
				case BufferedImage.TYPE_INT_RGB:
				default:
					throw new IllegalArgumentException("Unsupported image type.");
			}

			// A fresh array holds only nulls, so nodes are created once per allocation; a reused
			// array keeps its nodes.
			if (MyStack[0] == null)
				for (int i = 0; i < MyStack.length; i++)
					MyStack[i] = new Node();

		}

		/**
		 * Loop: report free, wait for a job, exit if killed, otherwise open the assigned columns
		 * and go around again.
		 */
		@Override
		public void run()
		{
			while (true)
			{
				// Wait for run
				synchronized (lock)
				{
					try
					{
						// Done inside the lock so the owner, which must take this lock to notify,
						// cannot signal before this thread is waiting.
						addFreeThread();
						lock.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				if (Kill)
				{
					return;
				}

				// ****** Process image in a single Thread *************//
				switch (type)
				{

					case BufferedImage.TYPE_3BYTE_BGR:
					case BufferedImage.TYPE_4BYTE_ABGR:
						// **************** 8 bits per channel ****************//
						int widthchannel, F, stackSize, val, rp;
						// Bytes per image row in the interleaved buffer; moving one row down adds
						// this to an index.
						widthchannel = width * channel;

						// Loop on cols
						for (int j = minx; j < maxx; j++)
						{
							for (int c = 0; c < channel; c++)
							{

								// Index of the row-0 sample of column j, band c: pixel j times the
								// band count, plus c.
								F = j * channel + c;
								stackSize = 1;
								val = bytebufferin[F] & 0xff;
								MyStack[0].Value = val;
								MyStack[0].StartPos = 0;
								MyStack[0].Passed = 0;

								F += widthchannel;
								rp = 1;
								// Stack invariant: Value and StartPos strictly increase upward;
								// node k covers rows [StartPos_k, StartPos_k+1), and the top node
								// covers [StartPos, rp).
								while (rp < height) // we treat the rows
								{
									val = bytebufferin[F] & 0xff;
									// A value not above the top closes the runs above it; an equal
									// value just extends the top run, because the inner loop does
									// not run.
									if (MyStack[stackSize - 1].Value >= val)
									{
										while (val < MyStack[stackSize - 1].Value)
										{
											stackSize--;
											// A popped run that is long enough, or is a Passed
											// base, triggers a flush. Each run below it gets its
											// own level over its rows, and the popped run gets its
											// level up to rp - 1. The stack then restarts at rp.
											// With size 2 and column 1,5,5,1: at rp 3 the run of 5
											// from row 1 has length 2, so row 0 gets 1, rows 1 and
											// 2 get 5, and a Passed base of 1 starts at row 3.
											if ((MyStack[stackSize].Passed != 0) || (rp - MyStack[stackSize].StartPos >= size))
											{
												for (int k = 0; k < stackSize; k++)
												{ // Fill
													for (int i = MyStack[k].StartPos, pos = ((i * width + j) * channel) + c; i < MyStack[k + 1].StartPos; i++, pos += widthchannel)
														bytebufferout[pos] = (byte) MyStack[k].Value;
												}
												// last pixel
												for (int i = MyStack[stackSize].StartPos, pos = ((i * width + j) * channel) + c; i < rp; i++, pos += widthchannel)
													bytebufferout[pos] = (byte) MyStack[stackSize].Value;

												MyStack[0].StartPos = rp;
												MyStack[0].Passed = 1;
												MyStack[0].Value = val;
												stackSize = 1;
												break;
											}
											else
											{
												// Too short, so the run is clipped. If the level
												// below is under val, or nothing is left, this slot
												// is reused with Value val and its StartPos kept, so
												// the clipped rows join the new run. With size 3 and
												// column 2,5,5,4: at rp 3 the run of 5 from row 1
												// has length 2 and becomes a run of 4 from row 1. If
												// the level below equals val, the loop ends and that
												// run absorbs the rows; if it is higher, popping
												// continues.
												if ((stackSize == 0) || (MyStack[stackSize - 1].Value < val))
												{
													MyStack[stackSize++].Value = val;
													break;
												}
											}
										}
									}
									else
									{
										// Higher value: push a new run starting at this row, not
										// yet Passed.
										MyStack[stackSize].StartPos = rp;
										MyStack[stackSize].Passed = 0;
										MyStack[stackSize++].Value = val;
									}
									rp++;
									F += widthchannel;
								}
								// finish with the stack
								if (rp - MyStack[0].StartPos >= size)
								{
									while (stackSize != 0)
									{
										stackSize--;
										if (rp - MyStack[stackSize].StartPos >= size)
										{
											for (int k = 0; k < stackSize; k++)
											{
												for (int i = MyStack[k].StartPos, pos = ((i * width + j) * channel) + c; i < MyStack[k + 1].StartPos; i++, pos += widthchannel)
													bytebufferout[pos] = (byte) MyStack[k].Value;
											}
											// last pixel
											for (int i = MyStack[stackSize].StartPos, pos = ((i * width + j) * channel) + c; i < rp; i++, pos += widthchannel)
												bytebufferout[pos] = (byte) MyStack[stackSize].Value;
											break;
										}
									}

								}
								else
								{
									// only one value in the stack
									for (int i = MyStack[0].StartPos, pos = ((i * width + j) * channel) + c; i < rp; i++, pos += widthchannel)
										bytebufferout[pos] = (byte) MyStack[0].Value;
								}
							}
						}
						break;

					// One byte per pixel: a column's samples lie width apart, at index (i * width)
					// + j, with the same stack rules as above.
					case BufferedImage.TYPE_BYTE_GRAY:
						// **************** 8 bits gray ****************//
						// Loop on cols
						for (int j = minx; j < maxx; j++)
						{
							F = j;
							stackSize = 1;
							val = bytebufferin[F] & 0xff;
							MyStack[0].Value = val;
							MyStack[0].StartPos = 0;
							MyStack[0].Passed = 0;
							F += width;
							rp = 1;
							while (rp < height) // we treat the rows
							{
								val = bytebufferin[F] & 0xff;
								if (MyStack[stackSize - 1].Value >= val)
								{
									while (val < MyStack[stackSize - 1].Value)
									{
										stackSize--;
										if ((MyStack[stackSize].Passed != 0) || (rp - MyStack[stackSize].StartPos >= size))
										{
											for (int k = 0; k < stackSize; k++)
											{ // Fill
												for (int i = MyStack[k].StartPos, pos = (i * width) + j; i < MyStack[k + 1].StartPos; i++, pos += width)
													bytebufferout[pos] = (byte) MyStack[k].Value;
											}
											// last pixel
											for (int i = MyStack[stackSize].StartPos, pos = (i * width) + j; i < rp; i++, pos += width)
												bytebufferout[pos] = (byte) MyStack[stackSize].Value;
											MyStack[0].StartPos = rp;
											MyStack[0].Passed = 1;
											MyStack[0].Value = val;
											stackSize = 1;
											break;
										}
										else
										{
											if ((stackSize == 0) || (MyStack[stackSize - 1].Value < val))
											{
												MyStack[stackSize++].Value = val;
												break;
											}
										}
									}
								}
								else
								{
									MyStack[stackSize].StartPos = rp;
									MyStack[stackSize].Passed = 0;
									MyStack[stackSize++].Value = val;
								}
								rp++;
								F += width;
							}
							// finish with the stack
							if (rp - MyStack[0].StartPos >= size)
							{
								while (stackSize != 0)
								{
									stackSize--;
									if (rp - MyStack[stackSize].StartPos >= size)
									{
										for (int k = 0; k < stackSize; k++)
										{
											for (int i = MyStack[k].StartPos, pos = (i * width) + j; i < MyStack[k + 1].StartPos; i++, pos += width)
												bytebufferout[pos] = (byte) MyStack[k].Value;
										}
										// last pixel
										for (int i = MyStack[stackSize].StartPos, pos = (i * width) + j; i < rp; i++, pos += width)
											bytebufferout[pos] = (byte) MyStack[stackSize].Value;
										break;
									}
								}

							}
							else
							{
								// only one value in the stack
								for (int i = MyStack[0].StartPos, pos = (i * width) + j; i < rp; i++, pos += width)
									bytebufferout[pos] = (byte) MyStack[0].Value;
							}
						}
						break;

					// Goes through the rasters: F is a row number here, not a buffer offset, and
					// the post-increment leaves it at row 1 for the loop.
					case BufferedImage.TYPE_BYTE_BINARY:
						// **************** packed binary ****************//
						// Loop on cols
						for (int j = minx; j < maxx; j++)
						{
							F = 0;
							stackSize = 1;
							val = wr.getSample(j, F++, 0);
							MyStack[0].Value = val;
							MyStack[0].StartPos = 0;
							MyStack[0].Passed = 0;
							rp = 1;
							while (rp < height) // we treat the rows
							{
								val = wr.getSample(j, F, 0);
								if (MyStack[stackSize - 1].Value >= val)
								{
									while (val < MyStack[stackSize - 1].Value)
									{
										stackSize--;
										// Same flush rule as the byte branches, but written with
										// setSample on band 0 of the result raster.
										if ((MyStack[stackSize].Passed != 0) || (rp - MyStack[stackSize].StartPos >= size))
										{
											for (int k = 0; k < stackSize; k++)
											{ // Fill
												for (int i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++)
													wrres.setSample(j, i, 0, MyStack[k].Value);
											}
											// last pixel
											for (int i = MyStack[stackSize].StartPos; i < rp; i++)
												wrres.setSample(j, i, 0, MyStack[stackSize].Value);
											MyStack[0].StartPos = rp;
											MyStack[0].Passed = 1;
											MyStack[0].Value = val;
											stackSize = 1;
											break;
										}
										else
										{
											if ((stackSize == 0) || (MyStack[stackSize - 1].Value < val))
											{
												MyStack[stackSize++].Value = val;
												break;
											}
										}
									}
								}
								else
								{
									MyStack[stackSize].StartPos = rp;
									MyStack[stackSize].Passed = 0;
									MyStack[stackSize++].Value = val;
								}
								rp++;
								F++;
							}
							// finish with the stack
							if (rp - MyStack[0].StartPos >= size)
							{
								while (stackSize != 0)
								{
									stackSize--;
									if (rp - MyStack[stackSize].StartPos >= size)
									{
										for (int k = 0; k < stackSize; k++)
										{
											for (int i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++)
												wrres.setSample(j, i, 0, MyStack[k].Value);
										}
										// last pixel
										for (int i = MyStack[stackSize].StartPos; i < rp; i++)
											wrres.setSample(j, i, 0, MyStack[stackSize].Value);
										break;
									}
								}

							}
							else
							{
								// only one value in the stack
								for (int i = MyStack[0].StartPos; i < rp; i++)
									wrres.setSample(j, i, 0, MyStack[0].Value);
							}
						}
						break;

					// Same as the 8-bit grey branch over 16-bit samples, masked with 0xffff so
					// they are read unsigned.
					case BufferedImage.TYPE_USHORT_GRAY:
						// **************** 16 bits ****************//
						// Loop on cols
						for (int j = minx; j < maxx; j++)
						{
							F = j;
							stackSize = 1;
							val = shortbufferin[F] & 0xffff;
							MyStack[0].Value = val;
							MyStack[0].StartPos = 0;
							MyStack[0].Passed = 0;
							F += width;
							rp = 1;
							while (rp < height) // we treat the rows
							{
								val = shortbufferin[F] & 0xffff;
								if (MyStack[stackSize - 1].Value >= val)
								{
									while (val < MyStack[stackSize - 1].Value)
									{
										stackSize--;
										if ((MyStack[stackSize].Passed != 0) || (rp - MyStack[stackSize].StartPos >= size))
										{
											for (int k = 0; k < stackSize; k++)
											{ // Fill
												for (int i = MyStack[k].StartPos, pos = (i * width) + j; i < MyStack[k + 1].StartPos; i++, pos += width)
													shortbufferout[pos] = (short) MyStack[k].Value;
											}
											// last pixel
											for (int i = MyStack[stackSize].StartPos, pos = (i * width) + j; i < rp; i++, pos += width)
												shortbufferout[pos] = (short) MyStack[stackSize].Value;
											MyStack[0].StartPos = rp;
											MyStack[0].Passed = 1;
											MyStack[0].Value = val;
											stackSize = 1;
											break;
										}
										else
										{
											if ((stackSize == 0) || (MyStack[stackSize - 1].Value < val))
											{
												MyStack[stackSize++].Value = val;
												break;
											}
										}
									}
								}
								else
								{
									MyStack[stackSize].StartPos = rp;
									MyStack[stackSize].Passed = 0;
									MyStack[stackSize++].Value = val;
								}
								rp++;
								F += width;
							}
							// finish with the stack
							if (rp - MyStack[0].StartPos >= size)
							{
								while (stackSize != 0)
								{
									stackSize--;
									if (rp - MyStack[stackSize].StartPos >= size)
									{
										for (int k = 0; k < stackSize; k++)
										{
											for (int i = MyStack[k].StartPos, pos = (i * width) + j; i < MyStack[k + 1].StartPos; i++, pos += width)
												shortbufferout[pos] = (short) MyStack[k].Value;
										}
										// last pixel
										for (int i = MyStack[stackSize].StartPos, pos = (i * width) + j; i < rp; i++, pos += width)
											shortbufferout[pos] = (short) MyStack[stackSize].Value;
										break;
									}
								}

							}
							else
							{
								// only one value in the stack
								for (int i = MyStack[0].StartPos, pos = (i * width) + j; i < rp; i++, pos += width)
									shortbufferout[pos] = (short) MyStack[0].Value;
							}
						}
						break;

					default:
						throw new IllegalArgumentException("Image type not supported.");
				}// ***** end switch *****
			}
		}
	}

	/**
	 * Worker for DV volumes: for each channel plane and each slice z in [minz, maxz), it opens
	 * every x column along Y with the same stack scheme as the 2D worker.
	 */
	private class Open3dSegmentYThread extends Thread
	{
		private int size = 0;
		/**
		 * x always spans the full SizeX; only z is split between workers.
		 */
		private int minx, minz;
		private int maxx, maxz;
		private DV source, result;

		// Image general type
		private int width, height, layer;

		// Buffers
		private Node[] MyStack = null;

		// Generic
		public Object lock = new Object();
		/**
		 * Checked after each wake-up; once set, run returns.
		 */
		private boolean Kill = false;

		private class Node
		{
			public int Value = 0;
			public int StartPos = 0;
			public int Passed = 0;

			public Node()
			{
			}
		}

		public Open3dSegmentYThread()
		{
		}

		public synchronized void Kill()
		{
			if (MyStack != null) Arrays.fill(MyStack, null);
			MyStack = null;
			result = source = null;
			Kill = true;
			synchronized (lock)
			{
				lock.notify();
			}
		}

		/**
		 * Must be called before the lock is notified; keeps the DV objects and derives the column
		 * range and row stride from their sizes.
		 */
		public void setConditions(DV source, DV result, int sewidth, int minz, int maxz)
		{
			// Conditions
			this.source = source;
			this.result = result;
			this.size = sewidth;
			this.minx = 0;
			this.maxx = source.SizeX;
			this.minz = minz;
			this.maxz = maxz;
			this.width = source.SizeX;
			this.height = source.SizeY;
			this.layer = source.LayerSize;

			// what's image type
			switch (source.Type)
			{
				case DV.TYPE_BYTE_GRAY: // 8 bits
					// Try to (re)create buffers
					if ((MyStack == null) || (MyStack.length != 256))
					{
						MyStack = null;
						MyStack = new Node[256];
					}
					break;
				case DV.TYPE_SHORT_GRAY: // 16 bits
					if ((MyStack == null) || (MyStack.length != 65536))
					{
						MyStack = null;
						MyStack = new Node[65536];
					}
					break;
				default:
					throw new IllegalArgumentException("Unsupported image type.");
			}

			// Nodes are created only when the array was just allocated; a reused array keeps its
			// nodes.
			if (MyStack[0] == null)
				for (int i = 0; i < MyStack.length; i++)
					MyStack[i] = new Node();

		}

		@Override
		public void run()
		{
			while (true)
			{
				// Wait for run
				synchronized (lock)
				{
					try
					{
						// Same handshake as the 2D worker: report free while holding the lock, so
						// the owner's notify cannot come before the wait.
						addFreeThread();
						lock.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				if (Kill)
				{
					return;
				}

				// ****** Process image in a single Thread *************//
				int widthzcpos, F, stackSize, val, rp;
				byte[] bytebufferout, bytebufferin;
				short[] shortbufferout, shortbufferin;

				switch (source.Type)
				{

					case DV.TYPE_BYTE_GRAY:
						bytebufferout = bytebufferin = null;
						// **************** 8 bits ****************//

						// for each plane
						for (int c = 0; c < source.Channel; c++)
						{
							// Buffers are fetched per channel; the source.Channel planes are
							// processed one after another, with the same slices and columns in
							// each.
							bytebufferin = source.getDataBufferByte(c);
							bytebufferout = result.getDataBufferByte(c);

							for (int z = minz; z < maxz; z++)
							{
								for (int x = minx; x < maxx; x++)
								{

									// Offset of row 0 of column x in slice z; each row down adds
									// width.
									F = z * this.layer + x;
									stackSize = 1;
									val = bytebufferin[F] & 0xff;
									MyStack[0].Value = val;
									MyStack[0].StartPos = 0;
									MyStack[0].Passed = 0;

									F += width;
									rp = 1;
									while (rp < height) // we treat the rows
									{
										val = bytebufferin[F] & 0xff;
										if (MyStack[stackSize - 1].Value >= val)
										{
											while (val < MyStack[stackSize - 1].Value)
											{
												stackSize--;
												if ((MyStack[stackSize].Passed != 0) || (rp - MyStack[stackSize].StartPos >= size))
												{
													for (int k = 0; k < stackSize; k++)
													{ // Fill
														// Output index starts at source.Position(x, i, z)
														// and moves by width per row, as F does on the input
														// side.
														for (int i = MyStack[k].StartPos, pos = source.Position(x, i, z); i < MyStack[k + 1].StartPos; i++, pos += width)
															bytebufferout[pos] = (byte) MyStack[k].Value;
													}
													// last pixel
													for (int i = MyStack[stackSize].StartPos, pos = source.Position(x, i, z); i < rp; i++, pos += width)
														bytebufferout[pos] = (byte) MyStack[stackSize].Value;

													MyStack[0].StartPos = rp;
													MyStack[0].Passed = 1;
													MyStack[0].Value = val;
													stackSize = 1;
													break;
												}
												else
												{
													if ((stackSize == 0) || (MyStack[stackSize - 1].Value < val))
													{
														MyStack[stackSize++].Value = val;
														break;
													}
												}
											}
										}
										else
										{
											MyStack[stackSize].StartPos = rp;
											MyStack[stackSize].Passed = 0;
											MyStack[stackSize++].Value = val;
										}
										rp++;
										F += width;
									}
									// finish with the stack
									if (rp - MyStack[0].StartPos >= size)
									{
										while (stackSize != 0)
										{
											stackSize--;
											if (rp - MyStack[stackSize].StartPos >= size)
											{
												for (int k = 0; k < stackSize; k++)
												{
													for (int i = MyStack[k].StartPos, pos = source.Position(x, i, z); i < MyStack[k + 1].StartPos; i++, pos += width)
														bytebufferout[pos] = (byte) MyStack[k].Value;
												}
												// last pixel
												for (int i = MyStack[stackSize].StartPos, pos = source.Position(x, i, z); i < rp; i++, pos += width)
													bytebufferout[pos] = (byte) MyStack[stackSize].Value;
												break;
											}
										}

									}
									else
									{
										// only one value in the stack
										for (int i = MyStack[0].StartPos, pos = source.Position(x, i, z); i < rp; i++, pos += width)
											bytebufferout[pos] = (byte) MyStack[0].Value;
									}
								}
							}
							// References are dropped before the next channel's buffers are
							// fetched.
							bytebufferin = bytebufferout = null;
						}
						break;

					case DV.TYPE_SHORT_GRAY:
						shortbufferout = shortbufferin = null;
						// **************** 16 bits ****************//
						// for each plane
						for (int c = 0; c < source.Channel; c++)
						{
							shortbufferin = source.getDataBufferShort(c);
							shortbufferout = result.getDataBufferShort(c);

							for (int z = minz; z < maxz; z++)
							{
								// Offset of the current layer
								widthzcpos = z * layer;
								// Loop on cols
								for (int x = minx; x < maxx; x++)
								{
									// widthzcpos holds the slice offset, so F starts at row 0 of
									// column x in slice z.
									F = widthzcpos + x;
									stackSize = 1;
									val = shortbufferin[F] & 0xffff;
									MyStack[0].Value = val;
									MyStack[0].StartPos = 0;
									MyStack[0].Passed = 0;

									F += width;
									rp = 1;
									while (rp < height) // we treat the rows
									{
										val = shortbufferin[F] & 0xffff;
										if (MyStack[stackSize - 1].Value >= val)
										{
											while (val < MyStack[stackSize - 1].Value)
											{
												stackSize--;
												// Same keep-or-clip test as the 8-bit branch,
												// writing 16-bit values into the result plane.
												if ((MyStack[stackSize].Passed != 0) || (rp - MyStack[stackSize].StartPos >= size))
												{
													for (int k = 0; k < stackSize; k++)
													{ // Fill
														for (int i = MyStack[k].StartPos, pos = source.Position(x, i, z); i < MyStack[k + 1].StartPos; i++, pos += width)
															shortbufferout[pos] = (short) MyStack[k].Value;
													}
													// last pixel
													for (int i = MyStack[stackSize].StartPos, pos = source.Position(x, i, z); i < rp; i++, pos += width)
														shortbufferout[pos] = (short) MyStack[stackSize].Value;

													MyStack[0].StartPos = rp;
													MyStack[0].Passed = 1;
													MyStack[0].Value = val;
													stackSize = 1;
													break;
												}
												else
												{
													if ((stackSize == 0) || (MyStack[stackSize - 1].Value < val))
													{
														MyStack[stackSize++].Value = val;
														break;
													}
												}
											}
										}
										else
										{
											MyStack[stackSize].StartPos = rp;
											MyStack[stackSize].Passed = 0;
											MyStack[stackSize++].Value = val;
										}
										rp++;
										F += width;
									}
									// finish with the stack
									if (rp - MyStack[0].StartPos >= size)
									{
										while (stackSize != 0)
										{
											stackSize--;
											if (rp - MyStack[stackSize].StartPos >= size)
											{
												for (int k = 0; k < stackSize; k++)
												{
													for (int i = MyStack[k].StartPos, pos = source.Position(x, i, z); i < MyStack[k + 1].StartPos; i++, pos += width)
														shortbufferout[pos] = (short) MyStack[k].Value;
												}
												// last pixel
												for (int i = MyStack[stackSize].StartPos, pos = source.Position(x, i, z); i < rp; i++, pos += width)
													shortbufferout[pos] = (short) MyStack[stackSize].Value;
												break;
											}
										}

									}
									else
									{
										// only one value in the stack
										for (int i = MyStack[0].StartPos, pos = source.Position(x, i, z); i < rp; i++, pos += width)
											shortbufferout[pos] = (short) MyStack[0].Value;
									}
								}
							}
							// References are dropped before the next channel's buffers are
							// fetched.
							shortbufferout = shortbufferin = null;
						}
						break;

					default:
						throw new IllegalArgumentException("Image type not supported.");
				} // ***** end switch *****
			}
		}
	}
}
