/*
 * Applies a grey-level closing along the X axis with a horizontal segment as structuring element.
 * It works on BufferedImage rows or on every row of each Z slice of a DV volume. Each row is
 * scanned once with a stack of decreasing grey levels: dips that rise again within fewer than
 * sewidth samples are raised to the lower of their two sides, and wider dips are copied unchanged.
 * A pool of worker threads is started on first use and reused afterwards. Each worker gets a band
 * of rows (or slices) and reports back through the shared nbFreeThreads counter; the calling
 * thread waits on this object until every worker has reported.
 */
package morphology.fastMorphology;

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

public class CloseSegmentX implements MorphoFilter {

	/**
	 * Workers for BufferedImage input; rebuilt only when the requested CPU count differs from the
	 * current length.
	 */
	private CloseSegmentXThread[] threads = null;
	/**
	 * Workers for DV input, managed the same way as threads but kept apart from them.
	 */
	private Close3dSegmentXThread[] threads3d = null;
	/**
	 * Counts workers that are idle and waiting on their lock; both pools increment it through
	 * addFreeThread, and the caller waits on this object until it equals nbCPU.
	 */
	private int nbFreeThreads = 0;
	/**
	 * Segment length in samples used by every Filter call; 0 means not yet set.
	 */
	private int sewidth = 0;

	@Override
	public synchronized void Kill() {
		if (threads != null) {
			for (int i = 0; i < threads.length; i++) {
				threads[i].Kill();
				threads[i]=null;
			}
		}
		threads = null;
		if (threads3d != null) {
			for (int i = 0; i < threads3d.length; i++) {
				threads3d[i].Kill();
				threads3d[i]=null;
			}
		}
		threads3d = null;
	}

	public BufferedImage Filter(BufferedImage source, StructuringElement se,
			int nbCPU) {
		setStructuringElement(se);
		return Filter(source, nbCPU);
	}

	public void Filter(BufferedImage source, StructuringElement se,
			BufferedImage result, int nbCPU) {
		setStructuringElement(se);
		Filter(source, result, nbCPU);
	}

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
		// Only a zero width is rejected here, so a structuring element or parameter must be set
		// before the plain overloads are used.
		if (sewidth == 0)
			throw new IllegalArgumentException(
					"Structuring element's width not defined or less/equals than 0.");
		Filter(source, sewidth, result, nbCPU);
	}

	/**
	 * Requires nbCPU of at least 1, since the row band size divides by it. Stores sewidth, makes
	 * sure nbCPU workers exist and are idle, hands each a band of rows, then blocks until all have
	 * finished.
	 */
	public void Filter(BufferedImage source, int sewidth, BufferedImage result,
			int nbCPU) {
		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException(
					"Image source and result have different dimensions or type.");
		this.sewidth = sewidth;
		// A pool of another size is killed and replaced; a pool of the same size is reused without
		// waiting for creation again.
		if (threads == null || threads.length != nbCPU) {
			nbFreeThreads = 0;
			if (threads != null)
				for (int i = 0; i < threads.length; i++)
					threads[i].Kill();
			threads = null;
			threads = new CloseSegmentXThread[nbCPU];
			for (int i = 0; i < nbCPU; i++) {
				threads[i] = new CloseSegmentXThread();
				threads[i].start();
			}
			// on attend que tous les threads soient crees
			synchronized (this) {
				while (nbFreeThreads != nbCPU) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reset before dispatch so that the wait below counts only workers that have finished this
		// job.
		nbFreeThreads = 0;
		int i = 0;
		// For example, height 10 with 3 CPUs gives step 3, so the bands are [0,3), [3,6) and
		// [6,10); if nbCPU exceeds the height, step is 0 and the last worker takes every row.
		int step = source.getHeight() / nbCPU;
		for (i = 0; i < nbCPU - 1; i++) {
			threads[i].setConditions(source, result, sewidth, i * step, (i + 1)
					* step);
			// A worker holds its lock from addFreeThread until lock.wait releases it, so this
			// block can only enter once the worker is waiting and the notify is not lost.
			synchronized (threads[i].lock) {
				threads[i].lock.notify();
			}
		}
		// The last band runs to the full height so the rows left over by the integer division are
		// covered.
		threads[i].setConditions(source, result, sewidth, i * step, source
				.getHeight());
		synchronized (threads[i].lock) {
			threads[i].lock.notify();
		}
		// on attend que tous les threads aient fini
		synchronized (this) {
			while (nbFreeThreads != nbCPU) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public DV Filter(DV source, int nbCPU) {
		DV result = DvNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		if (sewidth == 0)
			throw new IllegalArgumentException(
					"Structuring element's width not defined or less/equals than 0.");
		Filter(source, sewidth, result, nbCPU);
	}

	public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
		DV result = DvNew.Same(source);
		Filter(source, se, result, nbCPU);
		return result;
	}

	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
		setStructuringElement3D(se);
		Filter(source, result, nbCPU);
	}

	/**
	 * Same dispatch as the BufferedImage version, but work is split across Z slices and done by
	 * the threads3d pool.
	 */
	public void Filter(DV source, int sewidth, DV result, int nbCPU) {
		if (!DvTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException(
					"DV source and result have different dimensions or type.");
		this.sewidth = sewidth;
		if (threads3d == null || threads3d.length != nbCPU) {
			nbFreeThreads = 0;
			if (threads3d != null)
				for (int i = 0; i < threads3d.length; i++)
					threads3d[i].Kill();
			threads3d = null;
			threads3d = new Close3dSegmentXThread[nbCPU];
			for (int i = 0; i < nbCPU; i++) {
				threads3d[i] = new Close3dSegmentXThread();
				threads3d[i].start();
			}
			// on attend que tous les threads soient crees
			synchronized (this) {
				while (nbFreeThreads != nbCPU) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		nbFreeThreads = 0;
		int i = 0;
		// Slices are split like rows in 2D: SizeZ / nbCPU per worker, with the remainder going to
		// the last worker.
		int step = source.SizeZ / nbCPU;
		for (i = 0; i < nbCPU - 1; i++) {
			threads3d[i].setConditions(source, result, sewidth, i * step,
					(i + 1) * step);
			synchronized (threads3d[i].lock) {
				threads3d[i].lock.notify();
			}
		}
		threads3d[i].setConditions(source, result, sewidth, i * step,
				source.SizeZ);
		synchronized (threads3d[i].lock) {
			threads3d[i].lock.notify();
		}
		// on attend que tous les threads aient fini
		synchronized (this) {
			while (nbFreeThreads != nbCPU) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public StructuringElement3D getStructuringElement3D() {
		return null;
	}

	public void setStructuringElement3D(StructuringElement3D se) {
		// Converts the element's order to an odd length centred on the pixel: order 2 gives 2*2+1
		// = 5.
		sewidth = (se.getOrder() << 1) + 1;
	}

	@Override
	public StructuringElement getStructuringElement() {
		return null;
	}

	@Override
	public void setStructuringElement(StructuringElement se) {
		sewidth = (se.getOrder() << 1) + 1;
	}

	@Override
	public void Parameters(Object... parameters) {
		if ((parameters.length != 1))
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		// The single parameter must be an Integer; it is used directly as the segment length,
		// without the 2*order+1 conversion.
		sewidth = ((Integer) parameters[0]).intValue();

	}

	@Override
	public List<Object> Parameters() {
		List<Object> params = new ArrayList<Object>(1);
		params.add(Integer.valueOf(sewidth));
		return params;

	}

	@Override
	public int BorderEffectSizeX() {
		// The closing reaches at most sewidth samples along X, so only that border is affected; Y
		// and Z are untouched.
		return sewidth;
	}

	@Override
	public int BorderEffectSizeY() {
		return 0;
	}

	@Override
	public int BorderEffectSizeZ() {
		return 0;
	}

	@Override
	public MorphoFilter Clone() {
		// Copies only the segment length; the clone starts with no worker threads.
		CloseSegmentX clone = new CloseSegmentX();
		clone.Parameters(Integer.valueOf(sewidth));
		return clone;
	}

	// ///////////////////////////////GESTION DES THREADS DU TRAITEMENT
	// MULTI-PROCESSEURS

	private class CloseSegmentXThread extends Thread {
		/**
		 * Raster access, used only for TYPE_BYTE_BINARY, where samples are read and written
		 * through getSample and setSample.
		 */
		private WritableRaster wr = null;
		private WritableRaster wrres = null;
		/**
		 * Number of interleaved bands in the byte buffers; samples of one band in a row are
		 * channel entries apart.
		 */
		private int channel = 0;
		/**
		 * Segment length copied from sewidth for the current job.
		 */
		private int size = 0;

		private int miny, maxy;
		private int type;
		private int width;
		private short[] shortbufferin = null;
		private short[] shortbufferout = null;
		private byte[] bytebufferin = null;
		private byte[] bytebufferout = null;
		/**
		 * Stack of grey levels for the row being scanned. Values strictly decrease from index 0
		 * upward, so its depth never exceeds the number of grey levels the type can hold.
		 */
		private Node[] MyStack = null;

		/**
		 * Monitor on which the worker sleeps between jobs; the dispatcher notifies it to start a
		 * band, and Kill notifies it to end the loop.
		 */
		public Object lock = new Object();
		private boolean Kill = false;

		public CloseSegmentXThread() {
			// Constructeur de la classe CloseSegmentXThread.
		}


		/**
		 * Sets the flag before notifying, so the woken run loop sees it and returns instead of
		 * scanning.
		 */
		public synchronized void Kill() {
			Kill = true;
			if (MyStack != null) Arrays.fill(MyStack,null);
			MyStack=null;
			wr = null;
			wrres = null;
			bytebufferout = null;
			bytebufferin = null;
			shortbufferin = null;
			shortbufferout = null;
			synchronized (lock) {
				lock.notify();
			}
			
		}
		
		/**
		 * Must be called while the worker waits and before its lock is notified. It records the
		 * row band and grabs the backing arrays of source and result for the given image type.
		 */
		public void setConditions(BufferedImage source, BufferedImage result,
				int sewidth, int miny, int maxy) {
			this.size = sewidth;
			this.miny = miny;
			this.maxy = maxy;
			type = source.getType();
			width = source.getWidth();
			bytebufferout = null;
			bytebufferin = null;
			shortbufferout = null;
			shortbufferin = null;
			wr = null;
			wrres = null;
			switch (source.getType()) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				bytebufferin = ((DataBufferByte) (source.getRaster()
						.getDataBuffer())).getData();
				bytebufferout = ((DataBufferByte) (result.getRaster()
						.getDataBuffer())).getData();
				channel = source.getRaster().getNumBands();
				// Byte samples span 0..255, so 256 nodes bound the stack depth; the array is kept
				// across jobs when the size already matches.
				if (MyStack == null || MyStack.length != 256) {
					MyStack=null;
					MyStack = new Node[256];
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				shortbufferin = ((DataBufferUShort) (source.getRaster()
						.getDataBuffer())).getData();
				shortbufferout = ((DataBufferUShort) (result.getRaster()
						.getDataBuffer())).getData();
				if (MyStack == null || MyStack.length != 65536) {
					MyStack=null;
					MyStack = new Node[65536];
				}
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				wr = source.getRaster();
				wrres = result.getRaster();
				// A binary raster with b bits per sample has 2^b levels, for example 2 for 1-bit
				// images.
				int levels = 1 << wr.getSampleModel().getSampleSize(0);
				if (MyStack == null || MyStack.length != levels) {
					MyStack=null;
					MyStack = new Node[levels];
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported image type.");
			}
			// Nodes are created once per new array and reused afterwards, so scanning allocates
			// nothing.
			if (MyStack[0] == null)
				for (int i = 0; i < MyStack.length; i++)
					MyStack[i] = new Node();
		}

		@Override
		public void run() {
			while (true) {
				// Reports itself idle and then sleeps; a wake-up means either a job set by
				// setConditions or a Kill.
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (Kill==true)
					return;
				switch (type) {

				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
					int x;
					int j, i;
					int x2;
					int ichan, rp, pos;
					int stackSize;

					int k;
					int val;
					// Row stride of the interleaved buffer: for example, width 100 with 3 bands
					// gives 300 bytes per row.
					int widthchannel = width * channel;
					for (j = miny; j < maxy; j++) {
						for (int c = 0; c < channel; c++) {
							// pos is the buffer index of pixel 0 of band c in row j; pixel i of
							// that band is at pos + i*channel.
							x = ((pos = (j * widthchannel) + c));
							stackSize = 1;
							val = bytebufferin[x] & 0xFF;
							MyStack[0].Value = val;
							MyStack[0].StartPos = 0;
							MyStack[0].Passed = 0;
							x += channel;

							// Each sample either pushes a lower level or pops levels it rises
							// above; output is written only when a dip is kept or at the end of
							// the row.
							for (rp = 1; rp < width; rp++) {
								val = (bytebufferin[x]) & 0xFF;
								if (val >= MyStack[stackSize - 1].Value) {
									while (val > MyStack[stackSize - 1].Value) {
										stackSize--;
										// A popped level is kept as it is when its run is at least
										// size long or it started at a flush point (Passed).
										// Everything up to rp is then written out and the stack
										// restarts at rp.
										if (MyStack[stackSize].Passed != 0
												|| rp
														- MyStack[stackSize].StartPos >= size) {
											// Each stack level owns the samples from its own
											// StartPos up to the StartPos of the level above it.
											for (k = 0; k < stackSize; k++) {
												ichan = (i = MyStack[k].StartPos)
														* channel;
												while (i < MyStack[k + 1].StartPos) {
													bytebufferout[pos + ichan] = (byte) MyStack[k].Value;
													i++;
													ichan += channel;
												}
											}

											// The popped level runs from its start to just before
											// the rising sample.
											ichan = (i = MyStack[stackSize].StartPos)
													* channel;
											while (i < rp) {
												bytebufferout[pos + ichan] = (byte) MyStack[stackSize].Value;
												i++;
												ichan += channel;
											}

											// Restart with a single level at rp; Passed marks that
											// it begins right after written output, so popping it
											// later always flushes.
											MyStack[0].StartPos = rp;
											MyStack[0].Passed = 1;
											MyStack[0].Value = val;
											stackSize = 1;

											break;
										}
										// A short dip has been removed; if the level below is not
										// higher than val, it absorbs the dip and popping goes on.
										// For size 3, the row 5,1,5,5 ends with one level 5
										// starting at 0, so the 1 is filled. When the stack
										// empties (a short first run rising at the row start),
										// node 0 is reused with the value val.
										if (stackSize != 0
												&& MyStack[stackSize - 1].Value <= val)
											continue;
										// The dip is raised to val: the popped node keeps its
										// StartPos but takes the new value, so its samples are
										// written at level val later.
										MyStack[stackSize++].Value = val;
										break;
									}
								} else {
									// A lower sample opens a new level starting at rp, with Passed
									// cleared.
									MyStack[stackSize].StartPos = rp;
									MyStack[stackSize].Passed = 0;
									MyStack[stackSize++].Value = val;
								}
								x += channel;
							}
							// end of line or block
							if ((rp - MyStack[0].StartPos) >= size) {
								// For example, levels (9 at 0), (4 at 2), (1 at 6) with width 8
								// and size 3: level 1 spans 2 samples and is skipped, level 4
								// spans 6, so 9 is written over [0,2) and 4 over [2,8).
								for (k = stackSize; k != 0; k--) {
									if ((rp - MyStack[k - 1].StartPos) >= size) {

										for (i = 0; i < k - 1; i++) {
											ichan = (x2 = MyStack[i].StartPos)
													* channel;
											while (x2 < MyStack[i + 1].StartPos) {
												bytebufferout[pos + ichan] = (byte) MyStack[i].Value;
												x2++;
												ichan += channel;
											}
										}
										// debut des prologues
										ichan = (x2 = MyStack[k - 1].StartPos)
												* channel;
										while (x2 < rp) {
											bytebufferout[pos + ichan] = (byte) MyStack[k - 1].Value;
											x2++;
											ichan += channel;
										}

										break;
									}
								}
							} else {
								// block smaller than the threshold
								ichan = (x2 = MyStack[0].StartPos) * channel;
								// The whole span since the oldest level is shorter than size, so
								// it is all set to that level's value: for size 3, the row 5,1
								// becomes 5,5.
								while (x2 < rp) {
									bytebufferout[pos + ichan] = (byte) MyStack[0].Value;
									x2++;
									ichan += channel;
								}
							}
						}
					}
					break;
				case BufferedImage.TYPE_BYTE_GRAY:
					// Single-band rows are contiguous, so x keeps running across rows and pos
					// advances by width per row.
					for (j = miny, x = (pos = miny * width); j < maxy; j++) {
						stackSize = 1;
						val = bytebufferin[x++] & 0xFF;
						MyStack[0].Value = val;
						MyStack[0].StartPos = 0;
						MyStack[0].Passed = 0;

						for (rp = 1; rp < width; rp++) {
							val = bytebufferin[x] & 0xFF;
							if (val >= MyStack[stackSize - 1].Value) {
								while (val > MyStack[stackSize - 1].Value) {
									stackSize--;

									if (MyStack[stackSize].Passed != 0
											|| rp - MyStack[stackSize].StartPos >= size) {
										for (k = 0; k < stackSize; k++) {
											for (i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++)
												bytebufferout[pos + i] = (byte) MyStack[k].Value;
										}

										// prologue
										for (i = MyStack[stackSize].StartPos; i < rp; i++)
											bytebufferout[pos + i] = (byte) MyStack[stackSize].Value;

										MyStack[0].StartPos = rp;
										MyStack[0].Passed = 1;
										MyStack[0].Value = val;
										stackSize = 1;

										break;
									}
									if (stackSize != 0
											&& MyStack[stackSize - 1].Value <= val)
										continue;
									MyStack[stackSize++].Value = val;
									break;
								}

							} else {
								MyStack[stackSize].StartPos = rp;
								MyStack[stackSize].Passed = 0;
								MyStack[stackSize++].Value = val;
							}
							x++;
						}
						// Same end-of-row rule as the interleaved case, with pos + x2 as the
						// output index.
						if (rp - MyStack[0].StartPos >= size) {
							for (k = stackSize; k != 0; k--) {
								if (rp - MyStack[k - 1].StartPos >= size) {
									for (i = 0; i < k - 1; i++) {
										for (x2 = MyStack[i].StartPos; x2 < MyStack[i + 1].StartPos; x2++)
											bytebufferout[pos + x2] = (byte) MyStack[i].Value;
									}
									for (x2 = MyStack[k - 1].StartPos; x2 < rp; x2++)
										bytebufferout[pos + x2] = (byte) MyStack[k - 1].Value;
									break;
								}
							}

						} else {
							for (x2 = MyStack[0].StartPos; x2 < rp; x2++)
								bytebufferout[pos + x2] = (byte) MyStack[0].Value;
						}

						pos += width;
					}
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					// Same scan as the byte grey case, with samples masked to 0..65535 and a
					// 65536-node stack.
					for (j = miny, x = (pos = miny * width); j < maxy; j++) {
						stackSize = 1;
						val = shortbufferin[x++] & 0xFFFF;
						MyStack[0].Value = val;
						MyStack[0].StartPos = 0;
						MyStack[0].Passed = 0;

						for (rp = 1; rp < width; rp++) {
							val = shortbufferin[x] & 0xFFFF;
							if (val >= MyStack[stackSize - 1].Value) {
								while (val > MyStack[stackSize - 1].Value) {
									stackSize--;

									if (MyStack[stackSize].Passed != 0
											|| rp - MyStack[stackSize].StartPos >= size) {
										for (k = 0; k < stackSize; k++) {
											for (i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++)
												shortbufferout[pos + i] = (short) MyStack[k].Value;
										}

										// prologue
										for (i = MyStack[stackSize].StartPos; i < rp; i++)
											shortbufferout[pos + i] = (short) MyStack[stackSize].Value;

										MyStack[0].StartPos = rp;
										MyStack[0].Passed = 1;
										MyStack[0].Value = val;
										stackSize = 1;

										break;
									}
									if (stackSize != 0
											&& MyStack[stackSize - 1].Value <= val)
										continue;
									MyStack[stackSize++].Value = val;
									break;
								}

							} else {
								MyStack[stackSize].StartPos = rp;
								MyStack[stackSize].Passed = 0;
								MyStack[stackSize++].Value = val;
							}
							x++;
						}
						if (rp - MyStack[0].StartPos >= size) {
							for (k = stackSize; k != 0; k--) {
								if (rp - MyStack[k - 1].StartPos >= size) {
									for (i = 0; i < k - 1; i++) {
										for (x2 = MyStack[i].StartPos; x2 < MyStack[i + 1].StartPos; x2++)
											shortbufferout[pos + x2] = (short) MyStack[i].Value;
									}
									for (x2 = MyStack[k - 1].StartPos; x2 < rp; x2++)
										shortbufferout[pos + x2] = (short) MyStack[k - 1].Value;
									break;
								}
							}

						} else {
							for (x2 = MyStack[0].StartPos; x2 < rp; x2++)
								shortbufferout[pos + x2] = (short) MyStack[0].Value;
						}

						pos += width;
					}
					break;

				case BufferedImage.TYPE_BYTE_BINARY:
					// Binary rasters are packed, so samples go through the raster by (x, row)
					// instead of a flat index.
					for (j = miny; j < maxy; j++) {
						x = 0;
						stackSize = 1;
						val = wr.getSample(x++, j, 0);
						MyStack[0].Value = val;
						MyStack[0].StartPos = 0;
						MyStack[0].Passed = 0;

						for (rp = 1; rp < width; rp++) {
							val = wr.getSample(x, j, 0);
							if (val >= MyStack[stackSize - 1].Value) {
								while (val > MyStack[stackSize - 1].Value) {
									stackSize--;

									if (MyStack[stackSize].Passed != 0
											|| rp - MyStack[stackSize].StartPos >= size) {
										for (k = 0; k < stackSize; k++) {
											for (i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++)
												wrres.setSample(i, j, 0,
														MyStack[k].Value);
										}
										for (i = MyStack[stackSize].StartPos; i < rp; i++)
											wrres.setSample(i, j, 0,
													MyStack[stackSize].Value);

										MyStack[0].StartPos = rp;
										MyStack[0].Passed = 1;
										MyStack[0].Value = val;
										stackSize = 1;

										break;
									}
									if (stackSize != 0
											&& MyStack[stackSize - 1].Value <= val)
										continue;
									MyStack[stackSize++].Value = val;
									break;
								}

							} else {
								MyStack[stackSize].StartPos = rp;
								MyStack[stackSize].Passed = 0;
								MyStack[stackSize++].Value = val;
							}
							x++;
						}
						if (rp - MyStack[0].StartPos >= size) {
							for (k = stackSize; k != 0; k--) {
								if (rp - MyStack[k - 1].StartPos >= size) {
									for (i = 0; i < k - 1; i++) {
										for (x2 = MyStack[i].StartPos; x2 < MyStack[i + 1].StartPos; x2++)
											wrres.setSample(x2, j, 0,
													MyStack[i].Value);
									}
									for (x2 = MyStack[k - 1].StartPos; x2 < rp; x2++)
										wrres.setSample(x2, j, 0,
												MyStack[k - 1].Value);
									break;
								}
							}

						} else {
							for (x2 = MyStack[0].StartPos; x2 < rp; x2++)
								wrres.setSample(x2, j, 0, MyStack[0].Value);
						}
					}
					break;
				default:
					throw new IllegalArgumentException("Image type not supported.");
				}
			}
		}

		/**
		 * One stack level: the grey value, the sample index where the level begins, and whether it
		 * began right after a flush.
		 */
		private class Node {
			public int Value = 0;
			public int StartPos = 0;
			public int Passed = 0;

			public Node() {
			}
		}
	}

	/**
	 * DV counterpart of the 2D worker: it runs the same row scan over every row of its Z slices,
	 * for each channel.
	 */
	private class Close3dSegmentXThread extends Thread {
		private int size = 0;

		/**
		 * miny and maxy always cover all rows; only the Z range differs between workers.
		 */
		private int miny, minz, maxy, maxz;
		private DV source, result;
		private int width, layer;

		private Node[] MyStack = null;

		public Object lock = new Object();
		private boolean Kill = false;

		public Close3dSegmentXThread() {
			// Constructeur de la classe Close3dSegmentXThread.
		}

		public synchronized void Kill() {
			Kill = true;
			if (MyStack != null) Arrays.fill(MyStack,null);
			MyStack=null;
			result = null;
			source = null;
			synchronized (lock) {
				lock.notify();
			}
		}
		
		/**
		 * Must be called while the worker waits. It records the volume, its slice range and sizes,
		 * and sizes the stack for 8- or 16-bit data.
		 */
		public void setConditions(DV source, DV result, int sewidth, int minz,
				int maxz) {
			this.source = source;
			this.result = result;
			this.size = sewidth;
			this.miny = 0;
			this.maxy = source.SizeY;
			this.minz = minz;
			this.maxz = maxz;
			width = source.SizeX;
			// Samples per slice; the scan indexes slice z at z*layer and steps each row by width,
			// so rows and slices are stored back to back.
			layer = source.LayerSize;
			switch (source.Type) {
			case DV.TYPE_BYTE_GRAY: // 8-bit data
				if (MyStack == null || MyStack.length != 256) {
					MyStack=null;
					MyStack = new Node[256];
				}
				break;
			case DV.TYPE_SHORT_GRAY: // 16-bit data

				if (MyStack == null || MyStack.length != 65536) {
					MyStack=null;
					MyStack = new Node[65536];
				}
				break;

			default:
				throw new IllegalArgumentException("Unsupported DV type.");
			}
			if (MyStack[0] == null)
				for (int i = 0; i < MyStack.length; i++)
					MyStack[i] = new Node();
		}

		@Override
		public void run() {
			while (true) {
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (Kill==true)
					return;
				switch (source.Type) {

				case DV.TYPE_BYTE_GRAY: // 8-bit data
					byte[] bytebufferin, bytebufferout;
					int x;
					int k, j, i;
					int pos;
					int rp;
					int stackSize;
					int val;
					// Channels are filtered one after another, each with its own input and output
					// buffers.
					for (int c = 0; c < source.Channel; c++) {
						bytebufferin = source.getDataBufferByte(c);
						bytebufferout = result.getDataBufferByte(c);
						// pos and x2 both start at the first sample of slice minz; x2 advances
						// once per sample, pos once per row.
						for (int z = minz, x2 = (pos = minz * layer); z < maxz; z++) {
							for (j = miny; j < maxy; j++) {
								stackSize = 1;
								val = bytebufferin[x2++] & 0xFF;
								MyStack[0].Value = val;
								MyStack[0].StartPos = 0;
								MyStack[0].Passed = 0;

								for (rp = 1; rp < width; rp++) {
									val = (bytebufferin[x2]) & 0xFF;

									if (val >= MyStack[stackSize - 1].Value) {
										while (val > MyStack[stackSize - 1].Value) {
											stackSize--;
											if (MyStack[stackSize].Passed != 0
													|| rp
															- MyStack[stackSize].StartPos >= size) {
												for (k = 0; k < stackSize; k++) {
													for (i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++) {
														bytebufferout[pos + i] = (byte) MyStack[k].Value;
													}
												}
												for (i = MyStack[stackSize].StartPos; i < rp; i++)
													bytebufferout[pos + i] = (byte) MyStack[stackSize].Value;

												MyStack[0].StartPos = rp;
												MyStack[0].Passed = 1;
												MyStack[0].Value = val;
												stackSize = 1;

												break;
											}
											if (stackSize != 0
													&& MyStack[stackSize - 1].Value <= val) {

												continue;
											}
											MyStack[stackSize++].Value = val;
											break;
										}

									} else {
										MyStack[stackSize].StartPos = rp;
										MyStack[stackSize].Passed = 0;
										MyStack[stackSize++].Value = val;
									}
									x2++;
								}
								if (rp - MyStack[0].StartPos >= size) {
									for (k = stackSize; k != 0; k--) {
										if (rp - MyStack[k - 1].StartPos >= size) {
											for (i = 0; i < k - 1; i++) {
												for (x = MyStack[i].StartPos; x < MyStack[i + 1].StartPos; x++)
													bytebufferout[pos + x] = (byte) MyStack[i].Value;
											}
											for (x = MyStack[k - 1].StartPos; x < rp; x++)
												bytebufferout[pos + x] = (byte) MyStack[k - 1].Value;
											break;
										}
									}
								} else {
									for (x = MyStack[0].StartPos; x < rp; x++)
										bytebufferout[pos + x] = (byte) MyStack[0].Value;
								}

								// Move the output index to the next row; after the last row of a
								// slice this is the first row of the next slice.
								pos += width;
							}
						}
						bytebufferout = null;
						bytebufferin = null;
					}
					break;
				case DV.TYPE_SHORT_GRAY: // 16-bit data
					short[] shortbufferin, shortbufferout;
					for (int c = 0; c < source.Channel; c++) {
						shortbufferin = source.getDataBufferShort(c);
						shortbufferout = result.getDataBufferShort(c);
						for (int z = minz, x2 = (pos = minz * layer); z < maxz; z++) {
							for (j = miny; j < maxy; j++) {
								stackSize = 1;
								val = shortbufferin[x2++] & 0xFFFF;
								MyStack[0].Value = val;
								MyStack[0].StartPos = 0;
								MyStack[0].Passed = 0;

								for (rp = 1; rp < width; rp++) {
									val = shortbufferin[x2] & 0xFFFF;

									if (val >= MyStack[stackSize - 1].Value) {
										while (val > MyStack[stackSize - 1].Value) {
											stackSize--;
											if (MyStack[stackSize].Passed != 0
													|| rp
															- MyStack[stackSize].StartPos >= size) {
												for (k = 0; k < stackSize; k++) {
													for (i = MyStack[k].StartPos; i < MyStack[k + 1].StartPos; i++) {
														shortbufferout[pos + i] = (short) MyStack[k].Value;
													}
												}
												for (i = MyStack[stackSize].StartPos; i < rp; i++)
													shortbufferout[pos + i] = (short) MyStack[stackSize].Value;

												MyStack[0].StartPos = rp;
												MyStack[0].Passed = 1;
												MyStack[0].Value = val;
												stackSize = 1;

												break;
											}
											if (stackSize != 0
													&& MyStack[stackSize - 1].Value <= val) {
												continue;
											}
											MyStack[stackSize++].Value = val;
											break;
										}

									} else {
										MyStack[stackSize].StartPos = rp;
										MyStack[stackSize].Passed = 0;
										MyStack[stackSize++].Value = val;
									}
									x2++;
								}
								if (rp - MyStack[0].StartPos >= size) {
									for (k = stackSize; k != 0; k--) {
										if (rp - MyStack[k - 1].StartPos >= size) {
											for (i = 0; i < k - 1; i++) {
												for (x = MyStack[i].StartPos; x < MyStack[i + 1].StartPos; x++)
													shortbufferout[pos + x] = (short) MyStack[i].Value;
											}
											for (x = MyStack[k - 1].StartPos; x < rp; x++)
												shortbufferout[pos + x] = (short) MyStack[k - 1].Value;
											break;
										}
									}
								} else {
									for (x = MyStack[0].StartPos; x < rp; x++)
										shortbufferout[pos + x] = (short) MyStack[0].Value;
								}

								pos += width;
							}
						}
						shortbufferout = null;
						shortbufferin = null;
					}
					break;

				default:
					throw new IllegalArgumentException("DV type not supported.");
				}
			}
		}

		private class Node {
			public int Value = 0;
			public int StartPos = 0;
			public int Passed = 0;

			public Node() {
			}
		}
	}

	/**
	 * Called by workers while holding their own lock; synchronizing on this object lets the
	 * increment and notify reach the dispatcher waiting in Filter.
	 */
	protected synchronized void addFreeThread() {
		nbFreeThreads++;
		notify();
	}

	
}
