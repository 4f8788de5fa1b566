package morphology.rank.fastRank;

import dv.DV;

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
 * Multithreaded rank filter computed along the 45 degree diagonals of an image, using a running histogram.
 * <p>
 * Supported images are 3 byte BGR, 4 byte ABGR, byte grey level, unsigned short grey level and binary images.
 */
public class RankSegmentDiagonal45 implements MorphoFilter {

	/** Holds the threads created to calculate in multithreading. */
	private RankSegmentDiagonal45Thread[] threads = null;

	/** Holds the number of threads that have finished their job. */
	private int nbFreeThreads = 0;

	/** The current size of the structuring element (segment length). */
	private int sewidth = 0;

	/** The rank, an int value between 0 and 100. */
	private int rank;

	/**
	 * Kills the threads (probably since we finish working with that structure or we want to stop the algorithm).
	 */
	@Override
	public void Kill() {
		// First we quit the threads
		if (threads != null) {
			// Each worker is only signalled to stop. This method does not wait for the threads to
			// end.
			for (int i = 0; i < threads.length; i++) {
				threads[i].Kill();
			}
			Arrays.fill(threads, null);
			threads = null;
		}
	}

	/**
	 * Filters the specified BufferedImage and returns the filtered result in a new BufferedImage.
	 * 
	 * @param source
	 *     the original image
	 * @param se
	 *     the structuring element.
	 * @param nbCPU
	 *     the number of cpu's to use.
	 * @return Returns a resulting new image.
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
		setStructuringElement(se);
		return Filter(source, nbCPU);
	}

	/**
	 * Result will be in image result.
	 * 
	 * @param source
	 *     the image to be filtered.
	 * @param se
	 *     the structuring element used to filter.
	 * @param nbCPU
	 *     number of threads to use.
	 * @param result
	 *     the result, sizes and type must be the same as the original source image.
	 */
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
		setStructuringElement(se);
		Filter(source, result, nbCPU);
	}

	/**
	 * Creates a new Image.
	 * 
	 * @param source
	 *     the original image to be filtered.
	 * @param nbCPU
	 *     the number of cpu's to use.
	 * @return Returns the filtered image.
	 */
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	/**
	 * The result will be in result.
	 * 
	 * @param source
	 *     the image to be filtered.
	 * @param result
	 *     the image that will get the result (must be the same size and type as source).
	 * @param nbCPU
	 *     the number of cpu's used to realize calculs.
	 */
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
		// The structuring element's width must be defined
		if (sewidth == 0) {
			// sewidth stays 0 until a structuring element or the parameters have been set.
			throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		}

		Filter(source, sewidth, rank, result, nbCPU);
	}

	/**
	 * Filters an image. The result will be in result. If the size and type of image's source and result are different
	 * then an IllegalArgumentException is thrown.
	 * 
	 * @param source
	 *     the original image
	 * @param sewidth
	 *     size in pixels of the structuring element
	 * @param rank
	 *     rank to be taken into account for rank filters (between 0 and 100)
	 * @param result
	 *     the image that will get the result (must be the same size and type as source)
	 * @param nbCPU
	 *     the number of cpu's used to realize calculs
	 */
	public void Filter(BufferedImage source, int sewidth, int rank, final BufferedImage result, final int nbCPU) {
		// Source and result must match in size and type, because the workers index both data
		// buffers with the same offsets.
		if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
			throw new IllegalArgumentException("Image source and result have different dimensions.");
		}

		// Stores the segment length and rank on this filter, so later calls made without
		// parameters reuse them.
		Parameters(sewidth, rank);

		// Threads are created once and reused across calls. They are rebuilt only when the
		// requested CPU count changes. The threads of the old array are killed first.
		if (threads == null || threads.length != nbCPU) {
			nbFreeThreads = 0;
			if (threads != null) {
				for (int i = 0; i < threads.length; i++) {
					threads[i].Kill();
				}
			}
			threads = null;

			// We create all the threads
			threads = new RankSegmentDiagonal45Thread[nbCPU];
			for (int i = 0; i < nbCPU; i++) {
				threads[i] = new RankSegmentDiagonal45Thread();
				threads[i].start();
			}
			// we now wait for them to be created
			synchronized (this) {
				while (nbFreeThreads != nbCPU) {
					try {
						wait();
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}

		}

		// we start
		nbFreeThreads = 0;

		// Diagonals are indexed 0 .. width+height-1: first the height diagonals that start on the
		// right column, then the width diagonals that start on the top row. Each worker gets a
		// contiguous block of step indices, e.g. a 100x60 image on 4 CPUs gives step = 40, so the
		// blocks are [0,40), [40,80), [80,120) and the last one runs to 160.
		int step = (source.getWidth() + source.getHeight()) / nbCPU;
		int i = 0;
		for (i = 0; i < nbCPU - 1; i++) {
			// Conditions are set before notify, so the worker reads the new job only after waking.
			// Each worker only writes pixels on its own diagonals, so the shared result buffer
			// needs no locking, except for binary images, whose packed writes are locked in the worker.
			threads[i].setConditions(source, result, sewidth, rank, i * step, (i + 1) * step);
			synchronized (threads[i].lock) {
				threads[i].lock.notify();
			}
		}

		// The last worker always runs to width+height, so the remainder of the integer division is
		// never dropped, e.g. 161/4 leaves index 160 to the last thread.
		threads[i].setConditions(source, result, sewidth, rank, i * step, source.getWidth() + source.getHeight());
		synchronized (threads[i].lock) {
			threads[i].lock.notify();
		}

		// and we wait for them to finish
		synchronized (this) {
			while (nbFreeThreads != nbCPU) {
				try {
					wait();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
	}

	/**
	 * Not implemented (yet).
	 * 
	 * @param source
	 *     the original image
	 * @param nbCPU
	 *     the number of cpu's to use.
	 * @return this method will always throw an Error!
	 */
	public DV Filter(DV source, int nbCPU) {
		// TODO implement this method
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * Not implemented (yet).
	 * 
	 * @param source
	 *     the image to be filtered.
	 * @param result
	 *     the image that will get the result (must be the same size and type as source).
	 * @param nbCPU
	 *     the number of cpu's used to realize calculs.
	 */
	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		// TODO implement this method. Do not forget to add XSIZE and YSIZE to DV holding the filtered image :)
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * Not implemented (yet).
	 * 
	 * @param source
	 *     the original image
	 * @param se
	 *     the structuring element
	 * @param nbCPU
	 *     the number of cpu's to use.
	 * @return this method will always throw an Error!
	 */
	public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
		// TODO implement this method. Do not forget to add XSIZE and YSIZE to DV holding the filtered image :)
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * Not implemented (yet).
	 * 
	 * @param source
	 *     the image to be filtered.
	 * @param se
	 *     the structuring element used to filter.
	 * @param nbCPU
	 *     number of threads to use.
	 * @param result
	 *     the result, sizes must be the same as the original source image.
	 */
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
		// TODO implement this method.
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * Not implemented for Rank filter's. Will always return null!!
	 */
	public StructuringElement3D getStructuringElement3D() {
		return null;
	}

	/**
	 * Not implemented for Rank filter's.
	 */
	public void setStructuringElement3D(StructuringElement3D se) {

	}

	/**
	 * Used by the threads to notify the filter that they are free. Increments the number of free threads and notifies
	 * this filter.
	 */
	synchronized protected void addFreeThread() {
		// the thread managment
		nbFreeThreads++;
		// The same monitor is used both to wait for the threads to be created and to wait for a
		// job to finish, so each free thread wakes the waiting caller.
		this.notify();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StructuringElement getStructuringElement() {
		// The structuring element is rebuilt from the stored segment length. Integer halving loses
		// one for odd lengths, e.g. a width of 7 gives 3.
		return new StructuringElement(new Object[] { sewidth / 2, StructuringElement.VERTICAL });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setStructuringElement(StructuringElement ES) {
		// Only the size of the element is kept; its shape is ignored because this filter always
		// works on a segment.
		sewidth = ES.getSize();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param parameters
	 *     a table of parameters for this morphological filter, paremeter[0]= SE size ; parameter[1] = rank (int value
	 *     between 0 and 100).
	 */
	@Override
	public void Parameters(Object... parameters) {
		if (parameters.length != 2) {
			throw new IllegalArgumentException("Exactly 2 parameter required.");
		}

		// Both values must be Integer objects, or the cast throws ClassCastException.
		sewidth = (Integer) parameters[0];
		rank = (Integer) parameters[1];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Object> Parameters() {
		List<Object> params = new ArrayList<Object>(2);
		params.add(sewidth);
		params.add(rank);
		return params;
	}

	/**
	 * Not implemented (yet).
	 * 
	 * @return this method will always throw an IllegalStateException!
	 */
	@Override
	public int BorderEffectSizeX() {
		// TODO implement this method
		throw new IllegalStateException("Method not implemented (yet).");
	}

	/**
	 * Not implemented (yet).
	 * 
	 * @return this method will always throw an IllegalStateException!
	 */
	@Override
	public int BorderEffectSizeY() {
		// TODO implement this method
		throw new IllegalStateException("Method not implemented (yet).");
	}

	/**
	 * Not implemented (yet).
	 * 
	 * @return this method will always throw an IllegalStateException!
	 */
	@Override
	public int BorderEffectSizeZ() {
		// TODO implement this method
		throw new IllegalStateException("Method not implemented (yet).");
	}

	/**
	 * Not supported (yet).
	 */
	@Override
	public MorphoFilter Clone() {
		// TODO implement this method
		throw new UnsupportedOperationException("Not supported (yet).");
	}

	/**
	 * Worker thread computing the rank filter along the 45 degree diagonals in a given range of diagonals.
	 */
	private class RankSegmentDiagonal45Thread extends Thread {

		/** The raster of the original image (to rank filter). */
		private WritableRaster wr = null;

		/** The raster of the result (will be filled with the ranked pixels). */
		private WritableRaster wrres = null;

		/** The number of channels in the original image (and in the output image). */
		private int channel = 0;

		/** Half the size of the structuring element. */
		private int sewidth = 0;

		/** Twice the half size of the structuring element. */
		private int sewidth2 = 0;

		/** The rank of the rank filter (between 0 and 1). */
		private double rank = 0;

		/** The range of diagonal indices that will be calculated by this thread. */
		private int min, max;

		/** The type of original and output image. */
		private int type;

		/** The width and height of the original and output image. */
		private int width, height;

		/** The maximum length of a diagonal (smallest image dimension). */
		private int Size = 0;

		/** The several input/outputs for the RGB images. */
		private short[] shortbufferin = null;
		private short[] shortbufferout = null;
		private byte[] bytebufferin = null;
		private byte[] bytebufferout = null;

		/** The histogram of all the possible colors in the image (used in FindFlagLevel). */
		private int[] Hist = null;

		/** The lock of the Thread. */
		public Object lock = new Object();

		/** The temp ints needed to find the flag level in FindFlagLevel( posrank, max ). */
		private int flag = -1;
		private int level;
		private int mini, maxi;

		/** Kill the thread if true. */
		private boolean Kill = false;

		public RankSegmentDiagonal45Thread() {
		}

		/** Kills the thread asap (does not wait for the thread to die!). */
		synchronized public void Kill() {
			Kill = true;//signal him to die!
			synchronized (lock) {
				lock.notify();//wake him to hear him die properly.
			}
		}

		/**
		 * Set the conditions of filtering. We set up all the detailled parameters of the rank filter.
		 * 
		 * @param Original
		 *     The original image we want to rank filter.
		 * @param Result
		 *     The result image (in which we will put all the rank filtered results).
		 * @param sewidth
		 *     The size of the structuring element.
		 * @param rank
		 *     The rank we take into account, usually between 1 and 100.
		 * @param min
		 *     The first diagonal index to calculate.
		 * @param max
		 *     The diagonal index (excluded) where the calculation stops.
		 */
		public void setConditions(final BufferedImage Original, final BufferedImage Result, final int sewidth, final int rank,
								  final int min, final int max) {
			// Only the half length is kept. An even length loses nothing, but an odd length is
			// rounded down, e.g. 7 gives 3 and the full window is 2*3+1 = 7 pixels.
			this.sewidth = sewidth >> 1;// half the size
			this.sewidth2 = this.sewidth << 1;// twice the half size
			// The percentage becomes a fraction, e.g. 50 gives 0.5. posrank is then this fraction
			// times the current window count.
			this.rank = rank / 100.0;
			this.min = min;
			this.max = max;
			width = Original.getWidth();
			height = Original.getHeight();
			type = Original.getType();
			// Size is the longest possible diagonal; no 45 degree diagonal holds more pixels than
			// the smaller dimension.
			Size = Math.min(width, height);
			channel = Original.getRaster().getNumBands();

			// To make sure there are no trash datas
			bytebufferout = null;
			bytebufferin = null;
			shortbufferout = null;
			shortbufferin = null;
			wrres = null;
			wr = null;

			// The histogram size follows the sample depth: 256 bins for 8 bit, 65536 for 16 bit
			// and 2 for binary. The array is reused when the length already matches.
			switch (Original.getType()) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				bytebufferin = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
				bytebufferout = ((DataBufferByte) Result.getRaster().getDataBuffer()).getData();
				channel = Original.getRaster().getNumBands();
				if (Hist == null || Hist.length != 256) {
					Hist = new int[256];
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				shortbufferin = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData();
				shortbufferout = ((DataBufferUShort) Result.getRaster().getDataBuffer()).getData();
				if (Hist == null || Hist.length != 65536) {
					Hist = new int[65536];
				}
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				wr = Original.getRaster();
				wrres = Result.getRaster();
				if (Hist == null || Hist.length != 2) {
					Hist = new int[2];
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported image type.");
			}
			// The run loop assumes an all-zero histogram at the start of each diagonal. Every
			// branch removes what it added, so the histogram is empty again between diagonals.
			Arrays.fill(Hist, 0);//just that we have a 0 histogram!!
		}

		@Override
		public void run() {
			int i, j, c, size, si;
			int n;
			while (true) {
				// The thread reports itself free and waits while still holding the lock. This is
				// why the caller's notify, taken under the same lock, cannot slip in before the
				// wait.
				synchronized (lock) {
					try {
						// And free yourself
						addFreeThread();
						// we wait for a new job to come by notification.
						if (!Kill) {
							lock.wait();
						}
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}

				// Kill is set before the lock is notified, so a woken thread sees it and leaves,
				// nulling its buffers only once no job can still use them.
				if (Kill) {
					// Null everything (so the garbage collector can do it's job better!)
					wrres = null;
					wr = null;
					shortbufferin = null;
					shortbufferout = null;
					bytebufferin = null;
					bytebufferout = null;
					Hist = null;
					return;
				}

				switch (type) {
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
				case BufferedImage.TYPE_BYTE_GRAY:
					for (c = 0; c < channel; c++) {// for each channel
						// Diagonals starting on the right column
						for (n = 0, i = height - 1, size = 1; i >= 0; i--, size++, n++) {
							// n is still incremented for skipped diagonals, so every thread
							// numbers the diagonals the same way.
							if (min > n || n >= max) {
								continue;
							}
							if (size > Size) {
								size = Size;
							}
							// mini and maxi bound the non-empty bins, so that FindFlagLevel can
							// start its scan near the data. They are reset for every diagonal.
							maxi = 0;
							mini = 255;

							// The whole diagonal fits inside one window, so every pixel on it gets
							// the same rank value of all its pixels.
							if (size <= sewidth) {//sewdith too small, upward
								for (j = 0; j < size; j++) {
									int auxnext = bytebufferin[c + channel * ((i + j) * width + width - 1 - j)] & 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}
								}
								// posrank truncates, e.g. rank 0.5 over 5 pixels gives 2.
								si = size;
								int posrank = (int) (rank * si);
								FindFlagLevel(posrank, si);
								for (j = 0; j < size; j++) {
									bytebufferout[c + channel * ((i + j) * width + width - 1 - j)] = (byte) flag;
								}
								// The pixels are removed one by one, so that the histogram is zero
								// again for the next diagonal.
								for (j = 0; j < size; j++) {//we put back all the points to 0
									Hist[bytebufferin[c + channel * ((i + j) * width + width - 1 - j)] & 0xFF]--;
								}
							} else if (size <= sewidth2) {//sewdith too close, upward
								for (j = 0; j < sewidth; j++) {
									int auxnext = bytebufferin[c + channel * ((i + j) * width + width - 1 - j)] & 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}
								}
								si = sewidth;
								// The window grows by one pixel ahead per output pixel. Output j
								// sees pixels 0 .. j+sewidth, and si counts them.
								for (j = 0; j < sewidth && j + sewidth < size; j++) {
									int auxnext = bytebufferin[c + channel * ((i + j + sewidth) * width + width - 1 - j
											- sewidth)] & 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}
									int posrank = (int) (rank * (++si));
									FindFlagLevel(posrank, si);
									bytebufferout[c + channel * ((i + j) * width + width - 1 - j)] = (byte) flag;
								}
								// These middle pixels already see the whole diagonal, so they
								// reuse the last flag.
								for (j = size - sewidth; j < sewidth && j < size; j++) {
									bytebufferout[c + channel * ((i + j) * width + width - 1 - j)] = (byte) flag;
								}
								// Now the window shrinks. Each step drops the pixel sewidth behind
								// j, and the count falls from size, matching the pixels still
								// held.
								si = size;
								for (; j < size; j++) {
									int posrank = (int) (rank * si);
									FindFlagLevel(posrank, si--);
									bytebufferout[c + channel * ((i + j) * width + width - 1 - j)] = (byte) flag;
									Hist[bytebufferin[c + channel * ((i + j - sewidth) * width + width - 1 - j
											+ sewidth)] & 0xFF]--;
									// After a removal the bounds move inwards until they rest on a
									// non-empty bin. This stays inside the array because the
									// window still holds at least one pixel.
									while (Hist[maxi] == 0) {
										maxi--;
									}
									while (Hist[mini] == 0) {
										mini++;
									}
								}
								// Only the last sewidth pixels are still counted at this point;
								// the earlier ones were already removed in the shrinking loop.
								for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
									Hist[bytebufferin[c + channel * ((i + j) * width + width - 1 - j)] & 0xFF]--;
								}
							} else {//total case, upward
								// The first sewidth pixels are preloaded, so that the first output
								// pixel sees its right half before any pixel is written.
								for (j = 0; j < sewidth; j++) {
									int auxnext = bytebufferin[c + channel * ((i + j) * width + width - 1 - j)] & 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}
								}
								si = sewidth;
								// Start of the diagonal: the window grows one pixel at a time,
								// from sewidth+1 up to 2*sewidth pixels.
								for (j = 0; j < sewidth; j++) {
									int auxnext = bytebufferin[c + channel * ((i + j + sewidth) * width + width - 1 - j
											- sewidth)] & 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}

									int posrank = (int) (rank * (++si));
									FindFlagLevel(posrank, si);
									bytebufferout[c + channel * ((i + j) * width + width - 1 - j)] = (byte) flag;
								}
								// The full window rank is computed once and rounded, e.g. rank 0.5
								// with sewidth 3 gives (int)(3.0+0.5) = 3, out of 7 pixels.
								int posrank = (int) (rank * (2 * sewidth) + 0.5);
								si = 2 * sewidth + 1;
								// In this loop one pixel is added ahead and one dropped behind per
								// step, so the count stays at 2*sewidth+1.
								for (j = sewidth; j < size - sewidth; j++) {
									int auxnext = bytebufferin[c + channel * ((i + j + sewidth) * width + width - 1 - j
											- sewidth)] & 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}

									FindFlagLevel(posrank, si);
									bytebufferout[c + channel * ((i + j) * width + width - 1 - j)] = (byte) flag;
									// The dropped pixel is the one sewidth before j, which has
									// just left the window.
									Hist[bytebufferin[c + channel * ((i + j - sewidth) * width + width - 1 - j
											+ sewidth)] & 0xFF]--;
									// With a half width of 0 the window is empty here, so the
									// bounds stop where they meet.
									while (maxi > mini && Hist[maxi] == 0) {
										maxi--;
									}
									while (mini < maxi && Hist[mini] == 0) {
										mini++;
									}
								}
								// End of the diagonal: nothing is left to add, so the window
								// shrinks from 2*sewidth pixels down to sewidth+1.
								si = 2 * sewidth;
								for (j = size - sewidth; j < size; j++) {
									posrank = (int) (rank * si);
									FindFlagLevel(posrank, si--);
									bytebufferout[c + channel * ((i + j) * width + width - 1 - j)] = (byte) flag;
									Hist[bytebufferin[c + channel * ((i + j - sewidth) * width + width - 1 - j
											+ sewidth)] & 0xFF]--;
									while (Hist[maxi] == 0) {
										maxi--;
									}
									while (Hist[mini] == 0) {
										mini++;
									}
								}
								for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
									Hist[bytebufferin[c + channel * ((i + j) * width + width - 1 - j)] & 0xFF]--;
								}
							}
						}

						// Diagonals starting on the top row
						for (i = width - 1; i >= 0; i--, n++) {
							if (min > n || n >= max) {
								continue;
							}
							// The top-row diagonal through column width-1 starts on the same
							// corner pixel as the first right-column diagonal (i = height-1
							// there). That corner diagonal is therefore computed twice.
							size = (i < Size ? i + 1 : Size);
							maxi = 0;
							mini = 255;
							if (size <= sewidth) {
								for (j = 0; j < size; j++) {
									// The pixel at row j, column i-j, for channel c, in
									// interleaved band order.
									int auxnext = bytebufferin[c + channel * (j * width + i - j)] & 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}
								}
								si = size;
								int posrank = (int) (rank * si);
								FindFlagLevel(posrank, si);

								for (j = 0; j < size; j++) {
									bytebufferout[c + channel * (j * width + i - j)] = (byte) flag;
								}
								for (j = 0; j < size; j++) {//we put back all the points to 0
									Hist[bytebufferin[c + channel * (j * width + i - j)] & 0xFF]--;
								}

							} else if (size <= sewidth2) {
								for (j = 0; j < sewidth; j++) {
									int auxnext = bytebufferin[c + channel * (j * width + i - j)] & 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}
								}
								si = sewidth;
								for (j = 0; j < sewidth && j + sewidth < size; j++) {
									int auxnext = bytebufferin[c + channel * ((j + sewidth) * width + i - j - sewidth)]
											& 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}
									int posrank = (int) (rank * (++si));
									FindFlagLevel(posrank, si);
									bytebufferout[c + channel * (j * width + i - j)] = (byte) flag;
								}
								for (j = size - sewidth; j < sewidth && j < size; j++) {
									bytebufferout[c + channel * (j * width + i - j)] = (byte) flag;
								}
								si = size;
								for (; j < size; j++) {
									int posrank = (int) (rank * si);
									FindFlagLevel(posrank, si--);
									bytebufferout[c + channel * (j * width + i - j)] = (byte) flag;
									Hist[bytebufferin[c + channel * ((j - sewidth) * width + i - j + sewidth)] & 0xFF]--;
									while (Hist[maxi] == 0) {
										maxi--;
									}
									while (Hist[mini] == 0) {
										mini++;
									}
								}
								for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
									Hist[bytebufferin[c + channel * (j * width + i - j)] & 0xFF]--;
								}
							} else {
								for (j = 0; j < sewidth; j++) {
									int auxnext = bytebufferin[c + channel * (j * width + i - j)] & 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}
								}
								si = sewidth;
								for (j = 0; j < sewidth; j++) {
									int auxnext = bytebufferin[c + channel * ((j + sewidth) * width + i - j - sewidth)]
											& 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}
									int posrank = (int) (rank * (++si));
									FindFlagLevel(posrank, si);
									bytebufferout[c + channel * (j * width + i - j)] = (byte) flag;
								}
								// The same rounded rank as in the right-column loop, fixed for
								// every full window.
								int posrank = (int) (rank * (2 * sewidth) + 0.5);
								si = 2 * sewidth + 1;
								for (j = sewidth; j < size - sewidth; j++) {
									int auxnext = bytebufferin[c + channel * ((j + sewidth) * width + i - j - sewidth)]
											& 0xFF;
									Hist[auxnext]++;
									if (maxi < auxnext) {
										maxi = auxnext;
									}
									if (auxnext < mini) {
										mini = auxnext;
									}

									FindFlagLevel(posrank, si);
									bytebufferout[c + channel * (j * width + i - j)] = (byte) flag;
									Hist[bytebufferin[c + channel * ((j - sewidth) * width + i - j + sewidth)] & 0xFF]--;
									while (maxi > mini && Hist[maxi] == 0) {
										maxi--;
									}
									while (mini < maxi && Hist[mini] == 0) {
										mini++;
									}
								}

								si = 2 * sewidth;
								for (j = size - sewidth; j < size; j++) {
									posrank = (int) (rank * si);
									FindFlagLevel(posrank, si--);
									bytebufferout[c + channel * (j * width + i - j)] = (byte) flag;
									Hist[bytebufferin[c + channel * ((j - sewidth) * width + i - j + sewidth)] & 0xFF]--;
									while (Hist[maxi] == 0) {
										maxi--;
									}
									while (Hist[mini] == 0) {
										mini++;
									}
								}
								for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
									Hist[bytebufferin[c + channel * (j * width + i - j)] & 0xFF]--;
								}
							}
						}
					}
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					// Diagonals starting on the right column
					for (n = 0, i = height - 1, size = 1; i >= 0; i--, size++, n++) {
						if (min > n || n >= max) {
							continue;
						}
						if (size > Size) {
							size = Size;
						}
						maxi = 0;
						// mini starts at 255 even though samples reach 65535. The first sample
						// added still lowers or sets it correctly only when that sample is
						// smaller.
						mini = 255;

						if (size <= sewidth) {//sewdith too small, upward
							for (j = 0; j < size; j++) {
								// The mask reads the stored short as an unsigned value 0..65535,
								// the index range of the 65536-bin histogram.
								int auxnext = shortbufferin[(i + j) * width + width - 1 - j] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = size;
							int posrank = (int) (rank * si);
							FindFlagLevel(posrank, si);
							for (j = 0; j < size; j++) {
								shortbufferout[(i + j) * width + width - 1 - j] = (short) flag;
							}
							for (j = 0; j < size; j++) {//we put back all the points to 0
								Hist[shortbufferin[(i + j) * width + width - 1 - j] & 0xFFFF]--;
							}
						} else if (size <= sewidth2) {//sewdith too close, upward
							for (j = 0; j < sewidth; j++) {
								int auxnext = shortbufferin[(i + j) * width + width - 1 - j] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = sewidth;
							for (j = 0; j < sewidth && j + sewidth < size; j++) {
								int auxnext = shortbufferin[(i + j + sewidth) * width + width - 1 - j - sewidth] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
								int posrank = (int) (rank * (++si));
								FindFlagLevel(posrank, si);
								shortbufferout[(i + j) * width + width - 1 - j] = (short) flag;
							}
							for (j = size - sewidth; j < sewidth && j < size; j++) {
								shortbufferout[(i + j) * width + width - 1 - j] = (short) flag;
							}
							si = size;
							for (; j < size; j++) {
								int posrank = (int) (rank * si);
								FindFlagLevel(posrank, si--);
								shortbufferout[(i + j) * width + width - 1 - j] = (short) flag;
								Hist[shortbufferin[(i + j - sewidth) * width + width - 1 - j + sewidth] & 0xFFFF]--;
								while (Hist[maxi] == 0) {
									maxi--;
								}
								while (Hist[mini] == 0) {
									mini++;
								}
							}
							for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
								Hist[shortbufferin[(i + j) * width + width - 1 - j] & 0xFFFF]--;
							}
						} else {//total case, upward
							for (j = 0; j < sewidth; j++) {
								int auxnext = shortbufferin[(i + j) * width + width - 1 - j] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = sewidth;
							for (j = 0; j < sewidth; j++) {
								int auxnext = shortbufferin[(i + j + sewidth) * width + width - 1 - j - sewidth] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}

								int posrank = (int) (rank * (++si));
								FindFlagLevel(posrank, si);
								shortbufferout[(i + j) * width + width - 1 - j] = (short) flag;
							}
							int posrank = (int) (rank * (2 * sewidth) + 0.5);
							si = 2 * sewidth + 1;
							for (j = sewidth; j < size - sewidth; j++) {
								int auxnext = shortbufferin[(i + j + sewidth) * width + width - 1 - j - sewidth] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}

								FindFlagLevel(posrank, si);
								shortbufferout[(i + j) * width + width - 1 - j] = (short) flag;
								Hist[shortbufferin[(i + j - sewidth) * width + width - 1 - j + sewidth] & 0xFFFF]--;
								while (maxi > mini && Hist[maxi] == 0) {
									maxi--;
								}
								while (mini < maxi && Hist[mini] == 0) {
									mini++;
								}
							}
							si = 2 * sewidth;
							for (j = size - sewidth; j < size; j++) {
								posrank = (int) (rank * si);
								FindFlagLevel(posrank, si--);
								shortbufferout[(i + j) * width + width - 1 - j] = (short) flag;
								Hist[shortbufferin[(i + j - sewidth) * width + width - 1 - j + sewidth] & 0xFFFF]--;
								while (Hist[maxi] == 0) {
									maxi--;
								}
								while (Hist[mini] == 0) {
									mini++;
								}
							}
							for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
								Hist[shortbufferin[(i + j) * width + width - 1 - j] & 0xFFFF]--;
							}
						}
					}

					// Diagonals starting on the top row
					for (i = width - 1; i >= 0; i--, n++) {
						if (min > n || n >= max) {
							continue;
						}
						size = (i < Size ? i + 1 : Size);
						maxi = 0;
						mini = 255;
						if (size <= sewidth) {
							for (j = 0; j < size; j++) {
								int auxnext = shortbufferin[(j) * width + i - j] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = size;
							int posrank = (int) (rank * si);
							FindFlagLevel(posrank, si);

							for (j = 0; j < size; j++) {
								shortbufferout[(j) * width + i - j] = (short) flag;
							}
							for (j = 0; j < size; j++) {//we put back all the points to 0
								Hist[shortbufferin[(j) * width + i - j] & 0xFFFF]--;
							}

						} else if (size <= sewidth2) {
							for (j = 0; j < sewidth; j++) {
								int auxnext = shortbufferin[(j) * width + i - j] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = sewidth;
							for (j = 0; j < sewidth && j + sewidth < size; j++) {
								int auxnext = shortbufferin[(j + sewidth) * width + i - j - sewidth] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
								int posrank = (int) (rank * (++si));
								FindFlagLevel(posrank, si);
								shortbufferout[(j) * width + i - j] = (short) flag;
							}
							for (j = size - sewidth; j < sewidth && j < size; j++) {
								shortbufferout[(j) * width + i - j] = (short) flag;
							}
							si = size;
							for (; j < size; j++) {
								int posrank = (int) (rank * si);
								FindFlagLevel(posrank, si--);
								shortbufferout[j * width + i - j] = (short) flag;
								Hist[shortbufferin[(j - sewidth) * width + i - j + sewidth] & 0xFFFF]--;
								while (Hist[maxi] == 0) {
									maxi--;
								}
								while (Hist[mini] == 0) {
									mini++;
								}
							}
							for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
								Hist[shortbufferin[j * width + i - j] & 0xFFFF]--;
							}
						} else {
							for (j = 0; j < sewidth; j++) {
								int auxnext = shortbufferin[(j) * width + i - j] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = sewidth;
							for (j = 0; j < sewidth; j++) {
								int auxnext = shortbufferin[(j + sewidth) * width + i - j - sewidth] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
								int posrank = (int) (rank * (++si));
								FindFlagLevel(posrank, si);
								shortbufferout[(j) * width + i - j] = (short) flag;
							}
							int posrank = (int) (rank * (2 * sewidth) + 0.5);
							si = 2 * sewidth + 1;
							for (j = sewidth; j < size - sewidth; j++) {
								int auxnext = shortbufferin[(j + sewidth) * width + i - j - sewidth] & 0xFFFF;
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}

								FindFlagLevel(posrank, si);
								shortbufferout[j * width + i - j] = (short) flag;
								Hist[shortbufferin[(j - sewidth) * width + i - j + sewidth] & 0xFFFF]--;
								while (maxi > mini && Hist[maxi] == 0) {
									maxi--;
								}
								while (mini < maxi && Hist[mini] == 0) {
									mini++;
								}
							}

							si = 2 * sewidth;
							for (j = size - sewidth; j < size; j++) {
								posrank = (int) (rank * si);
								FindFlagLevel(posrank, si--);
								shortbufferout[j * width + i - j] = (short) flag;
								Hist[shortbufferin[(j - sewidth) * width + i - j + sewidth] & 0xFFFF]--;
								while (Hist[maxi] == 0) {
									maxi--;
								}
								while (Hist[mini] == 0) {
									mini++;
								}
							}
							for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
								Hist[shortbufferin[j * width + i - j] & 0xFFFF]--;
							}
						}
					}
					break;
				// Binary samples are read through the raster, because pixels are packed several
				// per byte. Only band 0 is used.
				case BufferedImage.TYPE_BYTE_BINARY:
					// Neighbouring diagonals share packed bytes, so one worker at a time writes them.
					synchronized (wrres) {
					// Diagonals starting on the right column
					for (n = 0, i = height - 1, size = 1; i >= 0; i--, size++, n++) {
						if (min > n || n >= max) {
							continue;
						}
						if (size > Size) {
							size = Size;
						}
						maxi = 0;
						// Both bounds start inside the 2-bin range, and are then moved to the
						// actual samples.
						mini = 1;

						if (size <= sewidth) {//sewdith too small, upward
							for (j = 0; j < size; j++) {
								// Raster coordinates are given as x then y, so the column comes
								// first, the reverse of the buffer formulas above.
								int auxnext = wr.getSample(width - 1 - j, i + j, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = size;
							int posrank = (int) (rank * si);
							FindFlagLevel(posrank, si);
							for (j = 0; j < size; j++) {
								wrres.setSample(width - 1 - j, i + j, 0, flag);
							}
							for (j = 0; j < size; j++) {//we put back all the points to 0
								Hist[wr.getSample(width - 1 - j, i + j, 0)]--;
							}
						} else if (size <= sewidth2) {//sewdith too close, upward
							for (j = 0; j < sewidth; j++) {
								int auxnext = wr.getSample(width - 1 - j, i + j, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = sewidth;
							for (j = 0; j < sewidth && j + sewidth < size; j++) {
								int auxnext = wr.getSample(width - 1 - j - sewidth, i + j + sewidth, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
								int posrank = (int) (rank * (++si));
								FindFlagLevel(posrank, si);
								wrres.setSample(width - 1 - j, i + j, 0, flag);
							}
							for (j = size - sewidth; j < sewidth && j < size; j++) {
								wrres.setSample(width - 1 - j, i + j, 0, flag);
							}
							si = size;
							for (; j < size; j++) {
								int posrank = (int) (rank * si);
								FindFlagLevel(posrank, si--);
								wrres.setSample(width - 1 - j, i + j, 0, flag);
								Hist[wr.getSample(width - 1 - j + sewidth, i + j - sewidth, 0)]--;
								while (Hist[maxi] == 0) {
									maxi--;
								}
								while (Hist[mini] == 0) {
									mini++;
								}
							}
							for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
								Hist[wr.getSample(width - 1 - j, i + j, 0)]--;
							}
						} else {//total case, upward
							for (j = 0; j < sewidth; j++) {
								int auxnext = wr.getSample(width - 1 - j, i + j, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = sewidth;
							for (j = 0; j < sewidth; j++) {
								int auxnext = wr.getSample(width - 1 - j - sewidth, i + j + sewidth, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}

								int posrank = (int) (rank * (++si));
								FindFlagLevel(posrank, si);
								wrres.setSample(width - 1 - j, i + j, 0, flag);
							}
							int posrank = (int) (rank * (2 * sewidth) + 0.5);
							si = 2 * sewidth + 1;
							for (j = sewidth; j < size - sewidth; j++) {
								int auxnext = wr.getSample(width - 1 - j - sewidth, i + j + sewidth, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}

								FindFlagLevel(posrank, si);
								wrres.setSample(width - 1 - j, i + j, 0, flag);
								Hist[wr.getSample(width - 1 - j + sewidth, i + j - sewidth, 0)]--;
								while (maxi > mini && Hist[maxi] == 0) {
									maxi--;
								}
								while (mini < maxi && Hist[mini] == 0) {
									mini++;
								}
							}
							si = 2 * sewidth;
							for (j = size - sewidth; j < size; j++) {
								posrank = (int) (rank * si);
								FindFlagLevel(posrank, si--);
								wrres.setSample(width - 1 - j, i + j, 0, flag);
								Hist[wr.getSample(width - 1 - j + sewidth, i + j - sewidth, 0)]--;
								while (Hist[maxi] == 0) {
									maxi--;
								}
								while (Hist[mini] == 0) {
									mini++;
								}
							}
							for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
								Hist[wr.getSample(width - 1 - j, i + j, 0)]--;
							}
						}
					}

					// Diagonals starting on the top row
					for (i = width - 1; i >= 0; i--, n++) {
						if (min > n || n >= max) {
							continue;
						}
						size = (i < Size ? i + 1 : Size);
						maxi = 0;
						mini = 255;
						if (size <= sewidth) {
							for (j = 0; j < size; j++) {
								int auxnext = wr.getSample(i - j, j, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = size;
							int posrank = (int) (rank * si);
							FindFlagLevel(posrank, si);

							for (j = 0; j < size; j++) {
								wrres.setSample(i - j, j, 0, flag);
							}
							for (j = 0; j < size; j++) {//we put back all the points to 0
								Hist[wr.getSample(i - j, j, 0)]--;
							}

						} else if (size <= sewidth2) {
							for (j = 0; j < sewidth; j++) {
								int auxnext = wr.getSample(i - j, j, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = sewidth;
							for (j = 0; j < sewidth && j + sewidth < size; j++) {
								int auxnext = wr.getSample(i - j - sewidth, j + sewidth, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
								int posrank = (int) (rank * (++si));
								FindFlagLevel(posrank, si);
								wrres.setSample(i - j, j, 0, flag);
							}
							for (j = size - sewidth; j < sewidth && j < size; j++) {
								wrres.setSample(i - j, j, 0, flag);
							}
							si = size;
							for (; j < size; j++) {
								int posrank = (int) (rank * si);
								FindFlagLevel(posrank, si--);
								wrres.setSample(i - j, j, 0, flag);
								Hist[wr.getSample(i - j + sewidth, j - sewidth, 0)]--;
								while (Hist[maxi] == 0) {
									maxi--;
								}
								while (Hist[mini] == 0) {
									mini++;
								}
							}
							for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
								Hist[wr.getSample(i - j, j, 0)]--;
							}
						} else {
							for (j = 0; j < sewidth; j++) {
								int auxnext = wr.getSample(i - j, j, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
							}
							si = sewidth;
							for (j = 0; j < sewidth; j++) {
								int auxnext = wr.getSample(i - j - sewidth, j + sewidth, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}
								int posrank = (int) (rank * (++si));
								FindFlagLevel(posrank, si);
								wrres.setSample(i - j, j, 0, flag);
							}
							int posrank = (int) (rank * (2 * sewidth) + 0.5);
							si = 2 * sewidth + 1;
							for (j = sewidth; j < size - sewidth; j++) {
								int auxnext = wr.getSample(i - j - sewidth, j + sewidth, 0);
								Hist[auxnext]++;
								if (maxi < auxnext) {
									maxi = auxnext;
								}
								if (auxnext < mini) {
									mini = auxnext;
								}

								FindFlagLevel(posrank, si);
								wrres.setSample(i - j, j, 0, flag);
								Hist[wr.getSample(i - j + sewidth, j - sewidth, 0)]--;
								while (maxi > mini && Hist[maxi] == 0) {
									maxi--;
								}
								while (mini < maxi && Hist[mini] == 0) {
									mini++;
								}
							}

							si = 2 * sewidth;
							for (j = size - sewidth; j < size; j++) {
								posrank = (int) (rank * si);
								FindFlagLevel(posrank, si--);
								wrres.setSample(i - j, j, 0, flag);
								Hist[wr.getSample(i - j + sewidth, j - sewidth, 0)]--;
								while (Hist[maxi] == 0) {
									maxi--;
								}
								while (Hist[mini] == 0) {
									mini++;
								}
							}
							for (j = size - sewidth; j < size; j++) {//we put back all the points to 0
								Hist[wr.getSample(i - j, j, 0)]--;
							}
						}
					}
					}
					break;
				default:
					throw new IllegalArgumentException("Image type not supported.");
				}
			}
		}

		/**
		 * Finds the histogram value at the given rank. The histogram is scanned from the bottom when rank is < 0.5 and
		 * from the top otherwise. Results are stored in flag.
		 * 
		 * @param posrank
		 *     the rank that should be taken into account.
		 * @param max
		 *     the number of values currently in the histogram.
		 */
		private void FindFlagLevel(int posrank, int max) {
			// nb counts the pixels passed so far. The value at index posrank, counting from 0
			// upward, is the result.
			int nb = -1;
			// The scan starts from the nearer end of the histogram to keep it short. Low ranks are
			// counted up from mini, high ranks down from maxi.
			if (rank < 0.5) {//rank to be taken into account is from the bottom
				flag = mini;
				while (true) {
					if (Hist[flag] == 0) {
						flag++;
						continue;
					}
					// This walks the copies in the current bin, one pixel per step. It stops
					// either when the bin is used up or when posrank is reached, e.g. bins {10:2,
					// 20:3} with posrank 3 stop inside bin 20.
					for (nb++, level = 1; level < Hist[flag] && nb < posrank; level++, nb++)
						;
					if (nb >= posrank) {//found a flag level
						break;
					}
					flag++;
				}
			} else {//rank to be taken into account is from the top
				// max counts the window pixels. Each pixel passed from the top lowers it, and the
				// bin where it reaches posrank is the result.
				flag = maxi;
				while (true) {
					if (Hist[flag] == 0) {
						flag--;
						continue;
					}
					// max is decremented once for the first pixel of the bin, then once more per
					// extra copy, so the bin's whole count is used.
					for (level = 1, max--; level < Hist[flag] && posrank < max; level++, max--)
						;
					if (posrank >= max) {//found a flag level
						break;
					}
					flag--;
				}
			}
		}
	}
}
