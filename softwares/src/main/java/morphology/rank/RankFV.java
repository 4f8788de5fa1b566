/*
 * Applies a rank filter to a BufferedImage. Each output sample is the value at a chosen rank among
 * the input samples under a structuring element, leaving out samples equal to a forbidden value.
 * The rank can be minimum, a quartile, median, maximum, any percent, or an adaptive pick. Filter
 * checks its arguments and sends segment elements on non-USHORT images to the fast segment
 * filters, heavy elements on gray images to a sliding-histogram path, and everything else to a
 * per-pixel sort path. Both of the last two keep a pool of worker threads. Each worker sleeps on
 * its own lock, takes one horizontal band of rows, and reports back through a shared free-thread
 * counter that the calling thread waits on. A structuring element must be set before filtering,
 * through Parameters, setStructuringElement or an overload that takes one.
 */
package morphology.rank;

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

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;
import morphology.rank.fastRank.RankSegmentDiagonal135;
import morphology.rank.fastRank.RankSegmentDiagonal45;
import morphology.rank.fastRank.RankSegmentHorizontal;
import morphology.rank.fastRank.RankSegmentVertical;

/**
 * Holds the current element, rank and forbidden value; the workers read rank and ForbiddenValue
 * from here while they run, so these values are live for the whole Filter call.
 */
public class RankFV implements MorphoFilter {
	public static final int MAX = 100;
	public static final int QUARTILE1 = 75;
	public static final int MEDIAN = 50;
	public static final int QUARTILE3 = 25;
	public static final int MIN = 0;
	/**
	 * Unlike the percent ranks, ADAPTATIVE makes the sort path pick an index from how the sorted
	 * window departs from a straight ramp between its minimum and maximum.
	 */
	public static final int ADAPTATIVE = -1;
	private RankSegmentDiagonal135 rsd135 = new RankSegmentDiagonal135();
	private RankSegmentDiagonal45 rsd45 = new RankSegmentDiagonal45();
	private RankSegmentHorizontal rsh = new RankSegmentHorizontal();
	private RankSegmentVertical rsv = new RankSegmentVertical();
	private StructuringElement SE = null;
	private RankThread threads[] = null;
	private RankHeavyThread heavythreads[] = null;
	/**
	 * Counts workers that have reached their wait. It is raised only through the synchronized
	 * addFreeThread and reset to zero by the dispatching thread before each round.
	 */
	private int nbFreeThreads = 0;
	private int rank = MAX;
	/**
	 * The default -1 never equals a sample, since every sample read is non-negative, so nothing is
	 * excluded until Parameters sets a value of zero or more.
	 */
	private int ForbiddenValue = -1;

	@Override
	public void Kill() {
		if (SE != null)
			SE.Kill();
		if (threads != null) {
			for (int i = 0; i < threads.length; ++i)
				threads[i].Kill();
			Arrays.fill(threads, null);
			threads = null;
		}
		if(heavythreads != null){
			for (int i = 0; i < heavythreads.length; ++i){
				heavythreads[i].Kill();
			}
			Arrays.fill(heavythreads, null);
			heavythreads = null;
		}
		rsd135.Kill();	rsd45.Kill();	rsh.Kill();	rsv.Kill();
	}

	/**
	 * These overloads set the parameters or the element first and then delegate, so the new values
	 * stay set on this filter after the call returns.
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement SE, int rank, int forbiddenvalue, int nbCPU) {
		this.Parameters(SE, rank, forbiddenvalue);
		return this.Filter(source, nbCPU);
	}
	public void Filter(BufferedImage source, StructuringElement SE, int rank, int forbiddenvalue, BufferedImage result, int nbCPU) {
		this.Parameters(SE, rank, forbiddenvalue);
		this.Filter(source, result, nbCPU);
	}
	public BufferedImage Filter(BufferedImage source, StructuringElement SE, int nbCPU) {
		this.setStructuringElement(SE);
		return this.Filter(source, nbCPU);
	}
	public void Filter(BufferedImage source, StructuringElement SE, BufferedImage result, int nbCPU) {
		this.setStructuringElement(SE);
		this.Filter(source, result, nbCPU);
	}

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU) {
		// The result is allocated with the same size and type as the source, which the checks in
		// the two-image Filter require.
		BufferedImage result = ImageNew.Same(source);
		this.Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
		// Rejects a thread count below one, a missing element and images that differ in size or
		// type before any work starts.
		if (nbCPU < 1) {
			throw new IllegalArgumentException("nbCPU < 1.");
		}
		if (SE == null) {
			throw new IllegalArgumentException("Any structuring element defined.");
		}
		if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
			throw new IllegalArgumentException(
					"Images source and result must have identic dimensions and types.");
		}

		// Segment filters are tried only for non-USHORT images with an iterable element; iterable
		// elements of other types fall through to the same heavy-or-normal choice as the else
		// branch.
		if (source.getType() != BufferedImage.TYPE_USHORT_GRAY && SE.isIterable()) {
			// segment structuring elements have dedicated fast filters
			switch (SE.getType()) {
				case StructuringElement.VERTICAL:
					rsv.Filter(source, SE.getSize(), rank, result, nbCPU);
					break;
				case StructuringElement.HORIZONTAL:
					rsh.Filter(source, SE.getSize(), rank, result, nbCPU);
					break;
				case StructuringElement.DIAGONAL135:
					rsd135.Filter(source, SE.getSize(), rank, result, nbCPU);
					break;
				case StructuringElement.DIAGONAL45:
					rsd45.Filter(source, SE.getSize(), rank, result, nbCPU);
					break;
				default:
					// The histogram path needs a heavy element and an 8-bit or 16-bit gray image;
					// colour images and non-heavy elements use the sorting path.
					if (SE.isHeavy() && (source.getType() == BufferedImage.TYPE_BYTE_GRAY || source.getType() == BufferedImage.TYPE_USHORT_GRAY))
						FilterHeavy(source, result, nbCPU);
					else
						FilterNormal(source, result, nbCPU);
					break;
			}
		}else{
			if (SE.isHeavy() && (source.getType() == BufferedImage.TYPE_BYTE_GRAY || source.getType() == BufferedImage.TYPE_USHORT_GRAY))
				FilterHeavy(source, result, nbCPU);
			else
				FilterNormal(source, result, nbCPU);
		}
	}

	private void FilterHeavy(BufferedImage source, BufferedImage result, int nbCPU){
		// Rebuilds the pool only when it is missing or its size differs from nbCPU. Old workers
		// are killed, new ones started, and the caller blocks until each has called addFreeThread
		// once, which marks it as waiting on its lock.
		if (heavythreads == null || heavythreads.length != nbCPU) {
			nbFreeThreads = 0;
			if (heavythreads != null) {
				for (int i = 0; i < heavythreads.length; ++i) {
					heavythreads[i].Kill();
				}
			}
			heavythreads = null;
			heavythreads = new RankHeavyThread[nbCPU];
			for (int i = 0; i < nbCPU; ++i) {
				heavythreads[i] = new RankHeavyThread();
				heavythreads[i].start();
			}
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
		// Cleared before dispatch so the wait below counts only the workers finishing this round.
		nbFreeThreads = 0;
		// Rows are split into bands of height / nbCPU rows, and the last band also takes the
		// remainder. For height 10 and nbCPU 3, step is 3 and the bands are rows 0-2, 3-5 and 6-9.
		// With fewer rows than workers, step is 0 and only the last worker gets rows.
		int i, step = source.getHeight() / nbCPU;

		for (i = 0; i < nbCPU - 1; ++i) {
			// Each band spans the full width; a worker reads any row of the source but writes only
			// the rows of its own band, so the bands do not overlap in the result.
			heavythreads[i].setConditions(source, result, SE, rank, 0, i * step, source.getWidth(), (i + 1) * step);
			// A waiting worker holds its lock from addFreeThread until it enters wait, so this
			// notify cannot reach it before it waits and be lost.
			synchronized (heavythreads[i].lock) {
				heavythreads[i].lock.notify();
			}
		}
		heavythreads[i].setConditions(source, result,SE, rank, 0, i * step, source.getWidth(), source.getHeight());
		synchronized (heavythreads[i].lock) {
			heavythreads[i].lock.notify();
		}

		// Blocks until every worker has finished its band and called addFreeThread again; the
		// result is complete only after this loop.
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
	private void FilterNormal(BufferedImage source, BufferedImage result, int nbCPU) {
		// Uses the same pool handling and band split as FilterHeavy, with the sorting workers.
		if (threads == null || threads.length != nbCPU) {
			nbFreeThreads = 0;
			if (threads != null) {
				for (int i = 0; i < threads.length; ++i) {
					threads[i].Kill();
				}
			}
			threads = null;
			threads = new RankThread[nbCPU];
			for (int i = 0; i < nbCPU; ++i) {
				threads[i] = new RankThread();
				threads[i].start();
			}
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
		int i, step = source.getHeight() / nbCPU;

		for (i = 0; i < nbCPU - 1; ++i) {
			threads[i].setConditions(source, result, SE, rank, 0, i * step, source.getWidth(), (i + 1) * step);
			synchronized (threads[i].lock) {
				threads[i].lock.notify();
			}
		}
		threads[i].setConditions(source, result,SE, rank, 0, i * step, source.getWidth(), source.getHeight());
		synchronized (threads[i].lock) {
			threads[i].lock.notify();
		}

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

	/**
	 * The volume overloads and the 3D element accessors are not supported here: they throw, return
	 * null or do nothing.
	 */
	public DV Filter(DV source, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}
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
	public StructuringElement3D getStructuringElement3D() {
		return null;
	}
	public void setStructuringElement3D(StructuringElement3D se) {}

	/**
	 * Called by each worker right before it waits; the notify wakes the dispatching thread so it
	 * can recheck the count.
	 */
	protected synchronized void addFreeThread() {
		++nbFreeThreads;
		this.notify();
	}

	@Override
	public StructuringElement getStructuringElement() {
		return SE;
	}

	@Override
	public void setStructuringElement(StructuringElement SE) {
		this.SE = SE;
	}

	@Override
	public void Parameters(Object... parameters) {
		// Expects, in order, the structuring element, the rank as an Integer and the forbidden
		// value as an Integer; a wrong type fails with a ClassCastException from the casts.
		if (parameters.length != 3) {
			throw new IllegalArgumentException("Exactly 3 parameters required.");
		}

		SE = (StructuringElement) parameters[0];
		SetRank((Integer) parameters[1]);
		ForbiddenValue = (Integer) parameters[2];
		// Only a non-negative forbidden value is accepted here, so a filter set up through this
		// method always excludes one sample value.
		if (ForbiddenValue < 0) {
			throw new IllegalArgumentException("ForbiddenValue < 0.");
		}
	}

	@Override
	public List<Object> Parameters() {
		// Returns the three values in the same order that Parameters(Object...) reads them, so the
		// contents can be passed back to it.
		List<Object> params = new ArrayList<Object>(3);
		params.add(SE);
		params.add(rank);
		params.add(ForbiddenValue);
		return params;
	}

	@Override
	public int BorderEffectSizeX() {
		// Border sizes are not computed; callers get an IllegalStateException.
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public int BorderEffectSizeY() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public int BorderEffectSizeZ() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public MorphoFilter Clone() {
		throw new UnsupportedOperationException("Not supported (yet).");
	}


	/**
	 * Accepts ADAPTATIVE (-1) and any percent from 0 to 100; the named constants are listed only
	 * so they pass straight through.
	 */
	private void SetRank(int rank) {
		switch (rank) {
			case ADAPTATIVE:
			case MIN:
			case QUARTILE3:
			case MEDIAN:
			case QUARTILE1:
			case MAX:
				this.rank = rank;
				break;
			default:
				if (rank < 0) {
					throw new IllegalArgumentException("Unknown or bad value of rank (< 0).");
				}
				if (MAX < rank) {
					throw new IllegalArgumentException("Unknown or bad value of rank (> " + MAX + ").");
				}
				this.rank = rank;
		}
	}

	/**
	 * Sorting worker. For each pixel of its band it copies the allowed samples under the element
	 * into buffer, sorts them and writes the sample at the rank index. The state stored by
	 * setConditions is read by run after the lock is notified.
	 */
	private class RankThread extends Thread {
		private WritableRaster wro = null;
		private WritableRaster wrr = null;
		private StructuringElement stel = null;
		/**
		 * order is half the element size and sets the border zone where element points may leave
		 * the image; length is the element's point count.
		 */
		private int order = 0, length = 0;
		private CoordinatesWeighted[] se = null;
		/**
		 * Flat buffer offsets of the element points, cached together with the step and stride they
		 * were built for (sexystep, sexystride) and the element in stel.
		 */
		private int[] sexy = null;
		private int minx, miny, maxx, maxy, type, width, height, channel;
		private int widthchannel;
		private int sexystep = 0, sexystride = 0;
		private short shortbufferin[] = null;
		private short shortbufferout[] = null;
		private byte bytebufferin[] = null;
		private byte bytebufferout[] = null;
		public Object lock = new Object();
		private int buffer[] = null;
		/**
		 * Index into the sorted full window for the requested rank, used only when no sample was
		 * excluded.
		 */
		private int FixN = 0;
		private boolean Kill = false;

		public RankThread() {}

		/**
		 * Drops the buffers, sets the flag and wakes the worker; run checks the Kill flag right
		 * after each wake-up and returns.
		 */
		public synchronized void Kill() {
			stel = null;
			se = null;
			shortbufferin = null;
			shortbufferout = null;
			bytebufferin = null;
			bytebufferout = null;
			sexy = null;
			buffer = null;
			Kill = true;
			synchronized (lock) {
				lock.notify();
			}
		}

		public void setConditions(BufferedImage Original, BufferedImage Result, StructuringElement SE, int rank, int minx, int miny, int maxx, int maxy) {
			// size >> 1 halves the element size, so a size of 5 gives order 2.
			order = SE.getSize() >> 1;
			se = SE.getSE();
			length = se.length;

			this.minx = minx;
			this.miny = miny;
			this.maxx = maxx;
			this.maxy = maxy;
			width = Original.getWidth();
			height = Original.getHeight();
			type = Original.getType();

			// buffer is reused across calls and reallocated only when the point count changes; it
			// needs length entries because every point may be kept.
			if (buffer == null || buffer.length != length) {
				buffer = null;
				buffer = new int[length];
			}
			
			//on adapte la position du rang au tableau
			FixN = (int) ((double) (length-1) * rank / 100.0 + 0.5);
			// The percent rounds to the nearest index of the sorted window, and the named ranks
			// then override it. For length 9: rank 30 gives (int)(8 * 0.3 + 0.5) = 2, MEDIAN gives
			// 4, QUARTILE1 gives 6, QUARTILE3 gives 2 and MAX gives 8.
			switch (rank) {
				case MIN:		FixN = 0; break;
				case QUARTILE3:	FixN = length / 4; break;
				case MEDIAN:	FixN = length / 2; break;
				case QUARTILE1:	FixN = 3 * length / 4; break;
				case MAX:		FixN = length-1; break;
				default:		break;
			}

			switch (Original.getType()) {
				// Packed int images are read and written per band through the rasters, so no flat
				// offsets are needed.
				case BufferedImage.TYPE_INT_RGB: case BufferedImage.TYPE_INT_ARGB:
				case BufferedImage.TYPE_INT_BGR:
					channel = Original.getRaster().getNumBands();
					wro = Original.getRaster();
					wrr = Result.getRaster();
					break;
				case BufferedImage.TYPE_3BYTE_BGR: case BufferedImage.TYPE_4BYTE_ABGR:
					channel = Original.getRaster().getNumBands();
					// Interleaved byte images hold channel bytes per pixel, so one row is width *
					// channel bytes.
					widthchannel = width*channel;
					// Flat offsets are recomputed only when the element, the width or the channel
					// count changes.
					if (stel == null || !stel.equals(SE) || sexystep != channel || sexystride != widthchannel) {
						sexystep = channel;	sexystride = widthchannel;
						if (sexy == null || sexy.length != se.length) {
							sexy = null;
							sexy = new int[se.length];
						}
						// Each offset moves X pixels and Y rows in the interleaved array: with 3
						// channels and width 100, point (1, -1) becomes 3 - 300 = -297.
						for (int i = 0; i < se.length; ++i)
							sexy[i] = se[i].X * channel + se[i].Y * widthchannel;
					}
					bytebufferin = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
					bytebufferout = ((DataBufferByte) Result.getRaster().getDataBuffer()).getData();
					break;
				case BufferedImage.TYPE_BYTE_GRAY:
					// Single-band images use one entry per pixel: with width 100, point (1, -1)
					// becomes 1 - 100 = -99.
					if (stel == null || !stel.equals(SE) || sexystep != 1 || sexystride != width) {
						sexystep = 1;	sexystride = width;
						if (sexy == null || sexy.length != se.length) {
							sexy = null;
							sexy = new int[se.length];
						}
						for (int i = 0; i < se.length; ++i)
							sexy[i] = se[i].X + se[i].Y * width;
					}
					bytebufferin = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
					bytebufferout = ((DataBufferByte) Result.getRaster().getDataBuffer()).getData();
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					if (stel == null || !stel.equals(SE) || sexystep != 1 || sexystride != width) {
						sexystep = 1;	sexystride = width;
						if (sexy == null || sexy.length != se.length) {
							sexy = null;
							sexy = new int[se.length];
						}
						for (int i = 0; i < se.length; ++i)
							sexy[i] = se[i].X + se[i].Y * width;
					}
					shortbufferin = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData();
					shortbufferout = ((DataBufferUShort) Result.getRaster().getDataBuffer()).getData();
					break;
				default:
					throw new IllegalArgumentException("Unsupported image type.");
			}
			// Recorded last so that the next call can compare it with equals and skip rebuilding
			// the offsets.
			stel = SE;
		}

		@Override
		public void run() {
			CoordinatesWeighted coord = null;
			int ivalue, p, MaxX, MaxY, MinX, MinY, i, j, k, pos, l, jchannel;

			while (true) {
				synchronized (lock) {
					try {
						// The count is raised while this thread holds its lock, and wait releases
						// that lock, so the dispatcher's notify can only arrive once this thread
						// is waiting.
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (Kill)
					return;

				// interior area where the whole structuring element stays inside the image
				MinX = (minx < order) ? order : minx;
				MinY = (miny < order) ? order : miny;
				// Clips the band to the interior, where every point stays inside the image for
				// offsets no larger than order. With width 100 and order 2, columns 2 to 97
				// qualify and MaxX is 98.
				MaxX = (maxx >= width - order) ? width - order : maxx;
				MaxY = (maxy >= height - order) ? height - order : maxy;

				switch (type) {
					case BufferedImage.TYPE_INT_RGB: case BufferedImage.TYPE_INT_ARGB: case BufferedImage.TYPE_INT_BGR:
						// Interior pass: samples are read with no bounds tests.
						for (i = MinY; i < MaxY; ++i) {
							for (j = MinX; j < MaxX; ++j) {
								for (int c = 0; c < channel; ++c) {
									k = 0;
									for (l = 0; l < length; ++l) {
										coord = se[l];
										ivalue = wro.getSample(j + coord.X, i + coord.Y, c);
										if (ivalue != ForbiddenValue)
											buffer[k++] = ivalue;
									}
									// When every point was kept, the full-window sort and the
									// precomputed FixN are used; otherwise the rank is recomputed
									// for the k kept samples.
									wrr.setSample(j, i, c, (k == length) ? SortAndFind() : SortAndFind(k));
								}
							}
						}
						// Border pass: revisits the whole band but handles only pixels within
						// order of an image edge, which the interior pass skipped, and tests each
						// point against the image bounds.
						for (i = miny; i < maxy; ++i) {
							for (j = minx; j < maxx; ++j) {
								if (i < order || j < order || i >= height - order || j >= width - order) {
									for (int c = 0; c < channel; ++c) {
										k = 0;
	
										for (l = 0; l < length; ++l) {
											coord = se[l];
											if (i + coord.Y >= 0 && i + coord.Y < height && j + coord.X >= 0 && j + coord.X < width) {
												ivalue = wro.getSample(j + coord.X, i + coord.Y, c);
												if (ivalue != ForbiddenValue)
													buffer[k++] = ivalue;
											}
										}
										// Out-of-image points are dropped, so the rank comes from
										// the k samples left; k can be zero, which gives 0.
										wrr.setSample(j, i, c, SortAndFind(k));
									}
								}
							}
						}
						break;
					case BufferedImage.TYPE_3BYTE_BGR: case BufferedImage.TYPE_4BYTE_ABGR:
						// Each channel is processed as its own plane, interior then border,
						// reusing the same offsets with the channel index added.
						for (int c = 0; c < channel; ++c) {
							i = MinY;	pos = MinY * widthchannel;
							while (i < MaxY) {
								j = MinX;	jchannel = j * channel;
								while (j < MaxX) {
									k = 0;
									for (l = 0; l < length; ++l) {
										// pos is the row start, jchannel the pixel start within
										// the row and c the channel byte; masking with 0xff reads
										// the byte as 0 to 255.
										ivalue = bytebufferin[pos + sexy[l] + jchannel + c] & 0xff;
										if (ivalue != ForbiddenValue)
											buffer[k++] = ivalue;
									}
									bytebufferout[pos + jchannel + c] = (byte) ((k == length) ? SortAndFind() : SortAndFind(k));
									++j;	jchannel += channel;
								}
								++i;	pos += widthchannel; //width contient déjà *channel
							}
							i = miny;	pos = miny * widthchannel;
							while (i < maxy) {
								j = minx;	jchannel = j * channel;
								while (j < maxx) {
									if (i < order || j < order || i >= height - order || j >= width - order) {
	
										k = 0;
										for (l = 0; l < length; ++l) {
											coord = se[l];
											if (i + coord.Y >= 0 && i + coord.Y < height
													&& j + coord.X >= 0 && j + coord.X < width) {
												ivalue = bytebufferin[pos + sexy[l] + jchannel + c] & 0xff;
												if (ivalue != ForbiddenValue)
													buffer[k++] = ivalue;
											}
										}
										bytebufferout[pos + jchannel + c] = (byte) SortAndFind(k);
									}
									++j;	jchannel += channel;
								}
								++i;	pos += widthchannel;
							}
						}
						break;
					case BufferedImage.TYPE_BYTE_GRAY:
						// Same interior-then-border scheme with one byte per pixel; pos advances
						// by width per row.
						i = MinY;	pos = MinY * width;
						while (i < MaxY) {
							for (j = MinX; j < MaxX; ++j) {
								k = 0;
								for (l = 0; l < length; ++l) {
									ivalue = bytebufferin[pos + sexy[l] + j] & 0xff;
									if (ivalue != ForbiddenValue)
										buffer[k++] = ivalue;
								}
								bytebufferout[pos + j] = (byte) ((k == length) ? SortAndFind() : SortAndFind(k));
							}
							++i;	pos += width;
						}
						i = miny;	pos = miny * width;
						while (i < maxy) {
							for (j = minx; j < maxx; ++j){
								if (i < order || j < order || i >= height - order || j >= width - order) {
									k = 0;
									for (l = 0; l < length; ++l) {
										coord = se[l];
										if (i + coord.Y >= 0 && i + coord.Y < height && j + coord.X >= 0
												&& j + coord.X < width) {
											ivalue = bytebufferin[pos + sexy[l] + j] & 0xff;
											if (ivalue != ForbiddenValue)
												buffer[k++] = ivalue;
										}
									}
									bytebufferout[pos + j] = (byte) SortAndFind(k);
								}
							}
							++i;	pos += width;
						}
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						// 16-bit gray uses the same scheme; masking with 0xffff gives samples from
						// 0 to 65535, and the cast back to short keeps the low 16 bits.
						i = MinY;	pos = MinY * width;
						while (i < MaxY) {
							for (j = MinX; j < MaxX; ++j) {
								k = 0;
								for (l = 0; l < length; ++l) {
									ivalue = shortbufferin[pos + sexy[l] + j] & 0xffff;
									if (ivalue != ForbiddenValue)
										buffer[k++] = ivalue;
								}
								shortbufferout[pos + j] = (short) ((k == length) ? SortAndFind() : SortAndFind(k));
							}
							++i;	pos += width;
						}
						i = miny;	pos = miny * width;
						while (i < maxy) {
							for (j = minx; j < maxx; ++j) {
								if (i < order || j < order || i >= height - order || j >= width - order) {
									k = 0;
									for (l = 0; l < length; ++l) {
										coord = se[l];
										if (i + coord.Y >= 0 && i + coord.Y < height
												&& j + coord.X >= 0 && j + coord.X < width) {
											p = shortbufferin[pos + sexy[l] + j] & 0xffff;
											if (p != ForbiddenValue)
												buffer[k++] = p;
										}
									}
									shortbufferout[pos + j] = (short) SortAndFind(k);
								}
							}
							++i;	pos += width;
						}
						break;
					default:
						throw new IllegalArgumentException("Color type not yet supported.");
				}
			}
		}

		/**
		 * Sorts the whole buffer, which is full when no sample was excluded, and returns the entry
		 * for the rank.
		 */
		private int SortAndFind() {
			Arrays.sort(buffer);
			switch (rank) {
				case ADAPTATIVE:
					// Sums how far each sorted value lies from a straight ramp between buffer[0]
					// and buffer[length-1], divides by length times the range, and adds 0.5. For
					// [0, 0, 0, 10] the terms are 0, -2.5, -5 and 2.5, so k = -5 / 40 + 0.5 =
					// 0.375 and r = (int)(4 * 0.375) = 1, which returns 0.
					double k = 0, cste = buffer[length-1] - buffer[0];
					for (int i = 0; i < length; ++i)
						k += (double) buffer[i] - buffer[0] - cste * i / length;
					k /= length * cste;
					k += 0.5;
					// The sum lies between range * (1 - (length-1)/2) and range * (length-1)/2, so
					// r stays within 0 to length-1. With a range of 0 the division gives NaN, and
					// the cast yields index 0.
					int r = (int) (length * k);
					return buffer[r];
				default:
					return buffer[FixN];
			}
		}
		/**
		 * Same selection over only the first N entries, used when some points were excluded or
		 * fell outside the image; the named ranks are recomputed for N instead of using FixN.
		 */
		private int SortAndFind(int N) {
			// A window with no usable sample gives an output of 0.
			if (N == 0)
				return 0;
			Arrays.sort(buffer,0,N);
			switch (rank) {
				case ADAPTATIVE:
					double k = 0, cste = buffer[N-1] - buffer[0];
					for (int i = 0; i < N; ++i)
						k += (double) buffer[i] - buffer[0] - cste * i / N;
					k /= N * cste;
					k += 0.5;
					int r = (int) (N * k);
					return buffer[r];
				case MAX: return buffer[N-1];
				case QUARTILE1: return buffer[3*N / 4];
				case MEDIAN: return buffer[N/2];
				case QUARTILE3: return buffer[N/4];
				case MIN: return buffer[0];
				default:
					// Other percents truncate rather than round: for N = 7 and rank 30, the index
					// is 210 / 100 = 2.
					return buffer[rank * N / 100];
			}
		}
	}
	/**
	 * Histogram worker for heavy elements on gray images. Along each row it keeps a histogram of
	 * the samples under the element. As the centre moves one column right, it adds the forward
	 * points and removes the backward points, then reads the rank from the histogram instead of
	 * sorting.
	 */
	private class RankHeavyThread extends Thread {

		private StructuringElement stel = null;
		private int order = 0, length = 0;
		/**
		 * forward and backward are the points added and removed at each one-column step; forwardxy
		 * and backwardxy hold their flat offsets.
		 */
		private CoordinatesWeighted[] se = null, forward = null, backward = null;
		private int [] sexy = null;
		private int[] forwardxy = null, backwardxy = null;
		private int xywidth = 0;
		private int minx, miny, maxx, maxy, type, width, height;
		private short shortbufferin[] = null;
		private short shortbufferout[] = null;
		private byte bytebufferin[] = null;
		private byte bytebufferout[] = null;
		public Object lock = new Object();
		private int buffer[] = null;
		/**
		 * Hist counts samples per gray level. mini and maxi bound its non-empty levels, flag
		 * receives the selected level, and level is scratch for FindFlagLevel.
		 */
		private int Hist[] = null;
		/**
		 * The rank as a fraction, from 0.0 to 1.0 for percent ranks.
		 */
		private double rankdouble = 0.0;
		private int mini, maxi, level, flag;
		private boolean Kill = false;

		public RankHeavyThread() {}
		/**
		 * Same shutdown as the sorting worker: buffers are dropped, the flag is set, and the lock
		 * is notified so run returns.
		 */
		public synchronized void Kill() {
			stel = null;	backward = null;	forward=null;	se = null;
			shortbufferin = null;	shortbufferout = null;
			bytebufferin = null;	bytebufferout = null;		
			backwardxy = null;		forwardxy = null;	Hist=null;	buffer = null;
			Kill = true;
			synchronized (lock) {
				lock.notify();
			}
		}
		public void setConditions(BufferedImage Original, BufferedImage Result, StructuringElement SE, int rank, int minx, int miny, int maxx, int maxy) {
			// rankdouble turns the percent into a fraction that places the rank inside each
			// window's sample count.
			order = SE.getSize() >> 1;			rankdouble = rank / 100.0;
			se = SE.getSE();		forward = SE.getForward();		backward = SE.getBackward();
			length = se.length;		
			
			this.minx = minx;	this.miny = miny;	this.maxx = maxx;	this.maxy = maxy;
			width = Original.getWidth();	height = Original.getHeight();
			type = Original.getType();
			if (buffer == null	|| buffer.length != length) {
				buffer = null;
				buffer = new int[length];
			}
			switch (Original.getType()){
				case BufferedImage.TYPE_BYTE_GRAY:
					// Offsets are recomputed when the element or the width changes; xywidth
					// records the width they were built for.
					if (stel == null || !stel.equals(SE) || xywidth != width) {
						xywidth = width;
						if (forwardxy  == null || forwardxy.length != forward.length
								|| backwardxy  == null || backwardxy.length != backward.length){
							forwardxy=null;	backwardxy=null;
							backwardxy = new int[backward.length];
							forwardxy = new int[forward.length];
						}
						if(sexy  == null || sexy.length != se.length){
							sexy=null;
							sexy=new int[se.length];
						}
						// One loop fills both offset arrays, so forward and backward must hold the
						// same number of points.
						for (int i=0;i<backward.length;++i){
							backwardxy[i]=(backward[i].X+backward[i].Y*width);
							forwardxy[i]=(forward[i].X+forward[i].Y*width);
						}
						for (int i=0;i<se.length;++i){
							sexy[i]=(se[i].X+se[i].Y*width);
						}
					}
					// One bin per possible byte value; the ushort branch below uses 65536.
					if (Hist == null || Hist.length != 256) {
						Hist=null;
						Hist=new int[256];
					}
					bytebufferin = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
					bytebufferout = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					if (stel == null || !stel.equals(SE) || xywidth != width){
						xywidth = width;
						if (forwardxy  == null || forwardxy.length != forward.length 
								|| backwardxy  == null|| backwardxy.length != backward.length){
							forwardxy=null;	backwardxy=null;
							backwardxy = new int[backward.length];
							forwardxy = new int[forward.length];
						}
						if(sexy  == null || sexy.length != se.length){
							sexy=null;
							sexy=new int[se.length];
						}
						for (int i=0;i<backward.length;++i){
							backwardxy[i]=(backward[i].X+backward[i].Y*width);
							forwardxy[i]=(forward[i].X+forward[i].Y*width);
						}
						for (int i=0;i<se.length;++i){
							sexy[i]=(se[i].X+se[i].Y*width);
						}
					}
					shortbufferin = ((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
					shortbufferout = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
					if(Hist == null || Hist.length != 65536){
						Hist=null;
						Hist=new int[65536];
					}
					break;
				default:
					throw new IllegalArgumentException("Unsupported image type.");
			}
			stel = SE;
		}

		@Override
		public void run() {
			CoordinatesWeighted coord = null;
			int l, j, i, v, size, pos, posrank;
			while (true) {
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (Kill)
					return;
				
				// Interior bounds as in the sorting worker; here they decide which rows need
				// vertical tests and which columns need horizontal ones.
				int MinX = (minx < order) ? order : minx;
				int MinY = (miny < order) ? order : miny;
				int MaxX = (maxx >= width - order) ? width - order : maxx;
				int MaxY = (maxy >= height - order) ? height - order : maxy;
				
				// sliding histogram along each row: add the forward edge, remove the backward edge
				switch (type) {
					case BufferedImage.TYPE_BYTE_GRAY:
						i = miny;
						pos = miny * width;
						while (i < maxy) {
							// Rows within order of the top or bottom edge test each point's row
							// against the image; interior rows, in the else branch, skip those
							// tests.
							if(i <MinY || MaxY <= i){
								size = 0;
								maxi = 0;
								l = 0;
								mini = 255;
								// Seeds the histogram for column 0 from the points with X >= 0,
								// since points further left fall outside the image; pos plus the
								// offset addresses them from the row start.
								for (; l < length; ++l) {
									coord = se[l];
									if (0 <= coord.X  && 0 <= i + coord.Y && i + coord.Y<height) {
										v = bytebufferin[pos + sexy[l]] & 0xff;
										if (v != ForbiddenValue) {
											++Hist[v];
											if (maxi < v)
												maxi = v;
											if (mini > v)
												mini = v;
											++size;
										}
									}
								}

								// The rank position in the window's sorted order: with size 9 and
								// rank 50, posrank = (int)(0.5 * 9) = 4.
								posrank = (int) (rankdouble*size);
								FindFlagLevel(posrank,size);
	
								// Column 0 is written from the seeded histogram, and sliding
								// starts at column 1.
								bytebufferout[pos]=(byte)flag;
								j = 1;
								
								// Left segment, columns 1 to MinX: only points at or right of
								// column 0 are added or removed, matching what was counted at
								// column 0.
								while (j < MinX + 1) {
									for (l = 0; l < forward.length; ++l) {
										coord = forward[l];
										if (0 <= j + coord.X && 0 <= i + coord.Y && i + coord.Y<height) {
											v = (bytebufferin[pos + forwardxy[l] + j]) & 0xff;
											if (v != ForbiddenValue) {
												++Hist[v];
												if (maxi < v)
													maxi = v;
												if (mini > v)
													mini = v;
												++size;
											}
										}
									}
									for (l = 0; l < backward.length; ++l) {
										coord = backward[l];
										if (0 <= j + coord.X && 0 <= i + coord.Y && i + coord.Y<height) {
											v = (bytebufferin[pos + backwardxy[l] + j]) & 0xff;
											if (v != ForbiddenValue) {
												--Hist[v];
												// After a removal the extremes move inward past
												// empty bins; once the window is empty they reset,
												// so the next addition sets both.
												if (--size > 0) {
													while (Hist[maxi] == 0)
														--maxi;
													while (Hist[mini] == 0)
														++mini;
												} else {
													maxi = 0;
													mini = 255;
												}
											}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									bytebufferout[pos + j]=(byte)(flag);
									++j;
								}
								// Middle columns need no horizontal tests, because the whole
								// element lies inside the row.
								while (j < MaxX) {
									for (l = 0; l < forward.length; ++l) {
										coord = forward[l];
										if (0 <= i + coord.Y && i + coord.Y<height) {
											v = (bytebufferin[pos + forwardxy[l] + j]) & 0xff;
											if (v != ForbiddenValue) {
												++Hist[v];
												if (maxi < v)
													maxi = v;
												if (mini > v)
													mini = v;
												++size;
											}
										}
									}
									for (l = 0; l < backward.length; ++l) {
										coord = backward[l];
										if (0 <= i + coord.Y && i + coord.Y<height) {
											v = (bytebufferin[pos + backwardxy[l] + j]) & 0xff;
											if (v != ForbiddenValue) {
												--Hist[v];
												if (--size > 0) {
													while (Hist[maxi] == 0)
														--maxi;
													while (Hist[mini] == 0)
														++mini;
												} else {
													maxi = 0;
													mini = 255;
												}
											}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									bytebufferout[pos + j]=(byte)(flag);
									++j;
								}
								// Right segment, columns MaxX to the end of the band: points
								// beyond the last column are neither added nor removed.
								while (j < maxx) {
									for (l = 0; l < forward.length; ++l) {
										coord = forward[l];
										if (j + coord.X < width && 0 <= i + coord.Y && i + coord.Y<height) {
											v = (bytebufferin[pos + forwardxy[l] + j]) & 0xff;
											if (v != ForbiddenValue) {
												++Hist[v];
												if (maxi < v)
													maxi = v;
												if (mini > v)
													mini = v;
												++size;
											}
										}
									}
									for (l = 0; l < backward.length; ++l) {
										coord = backward[l];
										if (j + coord.X < width && 0 <= i + coord.Y && i + coord.Y<height) {
											v = (bytebufferin[pos + backwardxy[l] + j]) & 0xff;
											if (v != ForbiddenValue) {
												--Hist[v];
												if (--size > 0) {
													while (Hist[maxi] == 0)
														--maxi;
													while (Hist[mini] == 0)
														++mini;
												} else {
													maxi = 0;
													mini = 255;
												}
											}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									bytebufferout[pos + j]=(byte)(flag);
									++j;
								}
								// Every bin is cleared because the next row seeds a fresh
								// histogram; leftover counts would shift every rank.
								Arrays.fill(Hist, 0);
							}else{
								// Interior rows: every point's row is inside the image, so only
								// horizontal tests remain, and only in the segments where a point
								// could leave the row.
								size = 0;
								maxi = 0;
								l = 0;
								mini = 255;
								for (; l < length; ++l) {
									coord = se[l];
									if (0 <= coord.X) {
										v = bytebufferin[pos + sexy[l]] & 0xff;
										if (v != ForbiddenValue) {
											++Hist[v];
											if (maxi < v)
												maxi = v;
											if (mini > v)
												mini = v;
											++size;
										}
									}
								}

								posrank = (int) (rankdouble*size);
								FindFlagLevel(posrank,size);
	
								bytebufferout[pos]=(byte)flag;
								j = 1;
								
								while (j < MinX + 1) {
									for (l = 0; l < forward.length; ++l) {
										coord = forward[l];
										v = (bytebufferin[pos + forwardxy[l] + j]) & 0xff;
										if (v != ForbiddenValue) {
											++Hist[v];
											if (maxi < v)
												maxi = v;
											if (mini > v)
												mini = v;
											++size;
										}
									}
									for (l = 0; l < backward.length; ++l) {
										coord = backward[l];
										if (j + coord.X >= 0) {
											v = (bytebufferin[pos + backwardxy[l] + j]) & 0xff;
											if (v != ForbiddenValue) {
												--Hist[v];
												if (--size > 0) {
													while (Hist[maxi] == 0)
														--maxi;
													while (Hist[mini] == 0)
														++mini;
												} else {
													maxi = 0;
													mini = 255;
												}
											}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									bytebufferout[pos + j]=(byte)(flag);
									++j;
								}
								while (j < MaxX) {
									for (l = 0; l < forward.length; ++l) {
										coord = forward[l];
										v = (bytebufferin[pos + forwardxy[l] + j]) & 0xff;
										if (v != ForbiddenValue) {
											++Hist[v];
											if (maxi < v)
												maxi = v;
											if (mini > v)
												mini = v;
											++size;
										}
									}
									for (l = 0; l < backward.length; ++l) {
										coord = backward[l];
										v = (bytebufferin[pos + backwardxy[l] + j]) & 0xff;
										if (v != ForbiddenValue) {
											--Hist[v];
											if (--size > 0) {
												while (Hist[maxi] == 0)
													--maxi;
												while (Hist[mini] == 0)
													++mini;
											} else {
												maxi = 0;
												mini = 255;
											}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									bytebufferout[pos + j]=(byte)(flag);
									++j;
								}
								while (j < maxx) {
									for (l = 0; l < forward.length; ++l) {
										coord = forward[l];
										if (j + coord.X < width) {
											v = (bytebufferin[pos + forwardxy[l] + j]) & 0xff;
											if (v != ForbiddenValue) {
												++Hist[v];
												if (maxi < v)
													maxi = v;
												if (mini > v)
													mini = v;
												++size;
											}
										}
									}
									for (l = 0; l < backward.length; ++l) {
										coord = backward[l];
										v = (bytebufferin[pos + backwardxy[l] + j]) & 0xff;
										if (v != ForbiddenValue) {
											--Hist[v];
											if (--size > 0) {
												while (Hist[maxi] == 0)
													--maxi;
												while (Hist[mini] == 0)
													++mini;
											} else {
												maxi = 0;
												mini = 255;
											}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									bytebufferout[pos + j]=(byte)(flag);
									++j;
								}
								Arrays.fill(Hist, 0);
							}
							++i;
							pos += width;
						}
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						// 16-bit gray follows the same row scheme, with the extremes reset to 0
						// and 65535.
						i=miny;	pos=miny*width;
						while(i<maxy){
							// Here the interior test comes first; the else branch handles the top
							// and bottom border rows.
							if(i>=MinY && MaxY>i){
								size=0;
								maxi=0;
								l=0;
								mini=65535;
								for(;l<length;++l){
									if(0<=se[l].X){
										v=shortbufferin[pos+sexy[l]]&0xffff;
										if(v!=ForbiddenValue){
											++Hist[v];
											if(maxi<v){maxi=v;}
											if(mini>v){mini=v;}
											++size;
										}
									}
								}

								posrank = (int) (rankdouble*size);
								FindFlagLevel(posrank,size);
								
								shortbufferout[pos]=(short)flag;
								j=1;
								while(j<MinX+1){
									for(l=0;l<forward.length;++l){
										coord=forward[l];
										v=shortbufferin[pos+forwardxy[l]+j]&0xffff;
										if(v!=ForbiddenValue){
											++Hist[v];
											if(maxi<v){
												maxi=v;}
											if(mini>v){
												mini=v;}
											++size;
										}
									}
									for(l=0;l<backward.length;++l){
										if(j+backward[l].X>=0){
											v=shortbufferin[pos+backwardxy[l]+j]&0xffff;
											if(v!=ForbiddenValue){
												--Hist[v];
												if(--size>0){
													while(Hist[maxi]==0){--maxi;}
													while(Hist[mini]==0){++mini;}
												}else{maxi=0;mini=65535;}
											}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									shortbufferout[pos+j]=(short)(flag);
									++j;
								}
								while(j<MaxX){
									for(l=0;l<forward.length;++l){
										v=shortbufferin[pos+forwardxy[l]+j]&0xffff;
										if(v!=ForbiddenValue){
											++Hist[v];
											if(maxi<v){maxi=v;}
											if(mini>v){mini=v;}
											++size;
										}
									}
									for(l=0;l<backward.length;++l){
										v=shortbufferin[pos+backwardxy[l]+j]&0xffff;
										if(v!=ForbiddenValue){
											--Hist[v];
											if(--size>0){
												while(Hist[maxi]==0){--maxi;}
												while(Hist[mini]==0){++mini;}
											}else{maxi=0;mini=65535;}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									shortbufferout[pos+j]=(short)(flag);
									++j;
								}
								while(j<maxx){
									for(l=0;l<forward.length;++l){
										if(j+forward[l].X<width){
											v=shortbufferin[pos+forwardxy[l]+j]&0xffff;
											if(v!=ForbiddenValue){
												++Hist[v];
												if(maxi<v){maxi=v;}
												if(mini>v){mini=v;}
												++size;
											}
										}
									}
									for(l=0;l<backward.length;++l){
										coord=backward[l];
										v=shortbufferin[pos+backwardxy[l]+j]&0xffff;
										if(v!=ForbiddenValue){
											--Hist[v];
											if(--size>0){
												while(Hist[maxi]==0){--maxi;}
												while(Hist[mini]==0){++mini;}
											}else{maxi=0;mini=65535;}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									shortbufferout[pos+j]=(short)(flag);
									++j;
								}
								// A 65536-entry clear per row; each row must start from an empty
								// histogram.
								Arrays.fill(Hist, 0);
							}else{
								size=0;
								maxi=0;
								l=0;
								mini=65535;
								for(;l<length;++l){
									coord=se[l];
									if(0<=coord.X && 0<=i+coord.Y && i+coord.Y<height){
										v=shortbufferin[pos+sexy[l]]&0xffff;
										if(v!=ForbiddenValue){
											++Hist[v];
											if(maxi<v){maxi=v;}
											if(mini>v){mini=v;}
											++size;
										}
									}
								}

								posrank = (int) (rankdouble*size);
								FindFlagLevel(posrank,size);
								
								shortbufferout[pos]=(short)flag;
								j=1;
								while(j<MinX+1){
									for(l=0;l<forward.length;++l){
										coord=forward[l];
										if(0<=coord.X && 0<=i+coord.Y && i+coord.Y<height){
											v=shortbufferin[pos+forwardxy[l]+j]&0xffff;
											if(v!=ForbiddenValue){
												++Hist[v];
												if(maxi<v){
													maxi=v;
												}
												if(mini>v){
													mini=v;
												}
												++size;
											}
										}
									}
									for(l=0;l<backward.length;++l){
										coord=backward[l];
										if(0<=j+coord.X && 0<=i+coord.Y && i+coord.Y<height){
											v=shortbufferin[pos+backwardxy[l]+j]&0xffff;
											if(v!=ForbiddenValue){
												--Hist[v];
												if(--size>0){
													while(Hist[maxi]==0){--maxi;}
													while(Hist[mini]==0){++mini;}
												}else{maxi=0;mini=65535;}
											}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									shortbufferout[pos+j]=(short)(flag);
									++j;
								}
								while(j<MaxX){
									for(l=0;l<forward.length;++l){
										coord=forward[l];
										if(0<=i+coord.Y && i+coord.Y<height){
											v=shortbufferin[pos+forwardxy[l]+j]&0xffff;
											if(v!=ForbiddenValue){
												++Hist[v];
												if(maxi<v){maxi=v;}
												if(mini>v){mini=v;}
												++size;
											}
										}
									}
									for(l=0;l<backward.length;++l){
										coord=backward[l];
										if(0<=i+coord.Y && i+coord.Y<height){
											v=shortbufferin[pos+backwardxy[l]+j]&0xffff;
											if(v!=ForbiddenValue){
												--Hist[v];
												if(--size>0){
													while(Hist[maxi]==0){--maxi;}
													while(Hist[mini]==0){++mini;}
												}else{maxi=0;mini=65535;}
											}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									shortbufferout[pos+j]=(short)(flag);
									++j;
								}
								while(j<maxx){
									for(l=0;l<forward.length;++l){
										coord=forward[l];
										if(j+coord.X<width && 0<=i+coord.Y && i+coord.Y<height){
											v=shortbufferin[pos+forwardxy[l]+j]&0xffff;
											if(v!=ForbiddenValue){
												++Hist[v];
												if(maxi<v){maxi=v;}
												if(mini>v){mini=v;}
												++size;
											}
										}
									}
									for(l=0;l<backward.length;++l){
										coord=backward[l];
										if(j+coord.X<width && 0<=i+coord.Y && i+coord.Y<height){
											v=shortbufferin[pos+backwardxy[l]+j]&0xffff;
											if(v!=ForbiddenValue){
												--Hist[v];
												if(--size>0){
													while(Hist[maxi]==0){--maxi;}
													while(Hist[mini]==0){++mini;}
												}else{maxi=0;mini=65535;}
											}
										}
									}
									posrank = (int) (rankdouble*size);
									FindFlagLevel(posrank,size);
									shortbufferout[pos+j]=(short)(flag);
									++j;
								}
								Arrays.fill(Hist, 0);
							}
							++i;
							pos+=width;
						}
						break;
					default:
						throw new IllegalArgumentException("Color type not yet supported.");
				}
			}
		}
		/**
		 * Walks the histogram from one extreme, stepping through the samples of each non-empty
		 * level, until posrank samples have been passed, and leaves that level in flag; max is the
		 * window's sample count. An empty window gives 0.
		 */
		private void FindFlagLevel(int posrank,int max){
			int nb = -1;
			if(max==0){
				flag = 0;
				return;
			}
			if(rank<0.5){
				flag=mini;
				// Upward walk from mini, with nb counting samples from 0. With 10 twice, 20 three
				// times and posrank 2, level 10 brings nb to 1 and level 20 brings it to 2. It
				// returns 20, the entry at index 2 of 10, 10, 20, 20, 20.
				while(true){
					if(Hist[flag]==0){++flag;}
					else{
						level=1;
						++nb;
						while(level<Hist[flag] && nb<posrank){
							++nb;
							++level;
						}
						if(nb<posrank){++flag;}
						else{return;}
					}
				}
			}else{
				// Downward walk from maxi, with max counting down from the window size. With the
				// same window, size 5 and posrank 2, level 20 lowers max from 5 to 2, which no
				// longer exceeds posrank, so it returns 20, the same as the upward walk.
				flag=maxi;
				while(true){
					if(Hist[flag]==0){--flag;}
					else{
						level=1;
						--max;
						while(level<Hist[flag] && posrank<max){
							--max;
							++level;
						}
						if(posrank<max){--flag;}
						else{return;}
					}
				}
			}
		}

	}

}
