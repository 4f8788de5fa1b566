package processing.filters;

import arrays.ArrayArithmetic;

import dv.DV;

import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

import utils.strings.StringToolsImageDV;

public class ContrastEqualizer implements SignalFilter {

	public enum Equalization {
		Mode1, Mode2/* for y=sqrt(x) transfo */, Classic, CLAHE, Stretching;
	}

	private Equalization mode;

//	classic
	private int[] lut = null;
	private final Histogram hist = new Histogram();
	private final DynamicExpansion dynexp = new DynamicExpansion();

//	CLAHE
	private int WindowRadius = 256;
	private int Bins = 256;
	private float Slope = 5;
	/* threads */
	private int nbFreeThreads = 0;
	private CLAHEthread[] threads = null;
	private final ImageFeatures IF = new ImageFeatures();

	/**
	 * Perform contrast equalization of the source image according to the given
	 * mode and return the result in a new buffer.
	 *
	 * @param source original image
	 * @param mode   equalization mode
	 * @param nbCPU  number of maximal threads to use
	 * @return filtered image
	 */
	public BufferedImage Filter(final BufferedImage source, Equalization mode, int nbCPU) {
		BufferedImage result = ImageNew.Same(source);
		Filter(source, mode, result, nbCPU);
		return result;
	}

	/**
	 * Perform contrast equalization of the source image according to the given
	 * mode and return the result in result buffer.
	 *
	 * @param source original image
	 * @param mode   equalization mode
	 * @param result image container
	 * @param nbCPU  number of maximal threads to use
	 */
	public void Filter(final BufferedImage source, Equalization mode, final BufferedImage result, int nbCPU) {
		this.mode = mode;
		Filter(source, result, nbCPU);
	}

	/**
	 * Perform contrast equalization of the source image according to the current
	 * mode and return the result in a new buffer.
	 *
	 * @param source original image
	 * @param nbCPU  number of maximal threads to use
	 * @return filtered image
	 */
	@Override
	public BufferedImage Filter(final BufferedImage source, int nbCPU) {
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(final BufferedImage source, final BufferedImage result, int nbCPU) {
		int max;
		switch (source.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
			max = 255;
			// CLAHE uses the Bins value set through Bins(int), or its default.
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			max = 65536 - 1;
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
		switch (mode) {
		case CLAHE:
			CLAHE(source, WindowRadius, Bins, Slope, result, nbCPU);
			break;
		case Stretching:
			dynexp.Filter(source, 0, max, result, nbCPU);
			break;
		default:
			// The LUT is reused across calls and reallocated only when the bit depth changes.
			if (lut == null || lut.length != max + 1) {
				lut = null;
				lut = new int[max + 1];
			}
			hist.Fill(source);
			int[] histogram = hist.getValues(0);
			FillLut(histogram, max, source.getWidth() * source.getHeight(), lut);
			ImageOperations.Lut(source, lut, result);
		}
	}

	/**
	 * Fill the lut according to the selected mode, whose classic and mode1 and mode2
	 * histogram-based.
	 * 
	 * @param histogram
	 * @param max
	 * @param size
	 * @param lut
	 */
	private void FillLut(int[] histogram, int max, int size, int[] lut) {
		double sum, delta;
		switch (mode) {
		case CLAHE:
			throw new IllegalArgumentException("Must not occur!");
		case Classic:
			sum = 0;
			for (int i = 0; i <= max; i++) {
				sum += (double) histogram[i] / (double) size;
				// Classic equalization: the LUT is the normalized cumulative histogram scaled to
				// max. The last entry reaches max because the sum reaches 1.
				lut[i] = (int) Math.round(sum * max);
			}
			break;
		case Mode1:
			// The total weights interior bins twice and the end bins once, so the midpoint
			// cumulative sum built below reaches exactly max at the top.
			sum = histogram[0];
			for (int i = 1; i < max; i++)
				sum += 2.0 * histogram[i];
			sum += histogram[max];

			double scale = max / sum;
			lut[0] = 0;
			sum = histogram[0];
			// Each entry uses the cumulative count up to the middle of bin i: half of it is added
			// before the lookup and half after. Dividing by the doubled total cancels the factor
			// of two.
			for (int i = 1; i < max; i++) {
				delta = histogram[i];
				sum += delta;
				lut[i] = (int) Math.round(sum * scale);
				sum += delta;
			}
			lut[max] = max;
			break;
		case Mode2:
			// Same midpoint scheme as Mode1, applied to the weights from getWeightedValueFalse
			// instead of the raw counts.
			sum = getWeightedValueFalse(histogram, 0);
			for (int i = 1; i < max; i++) {
				sum += 2 * getWeightedValueFalse(histogram, i);
			}
			sum += getWeightedValueFalse(histogram, max);

			scale = max / sum;
			lut[0] = 0;
			sum = getWeightedValueFalse(histogram, 0);
			for (int i = 1; i < max; i++) {
				delta = getWeightedValueFalse(histogram, i);
				sum += delta;
				lut[i] = (int) Math.round(sum * scale);
				sum += delta;
			}
			lut[max] = max;
			break;
		case Stretching:
			return;
		default:
			throw new IllegalArgumentException("Unknown mode.");
		}
	}

	/**
	 * Counts of 0 and 1 are returned unchanged; larger counts are replaced by their square root,
	 * which flattens dominant bins.
	 */
	private double getWeightedValueFalse(int[] histogram, int i) {
		int h = histogram[i];
		if (h < 2)
			return h;
		return Math.sqrt(h);
	}

	/**
	 *
	 * Perform contrast limited adaptive histogram equalization (CLAHE) to the source
	 * image and return the result in result buffer.
	 *
	 *
	 * @param source       original image
	 * @param blockRadius  radius of ther sample area used for local histogram
	 * @param bins         number of bins for histogram ("dynamic range")
	 * @param slope        limit for the contrast ("factor over average")
	 * @param result       image container
	 * @param nbCPU        number of threads to use
	 */
	private void CLAHE(final BufferedImage source, final int blockRadius, final int bins, final float slope, final BufferedImage result, int nbCPU) {
		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Images have different  types or dimensions");

		int height = source.getHeight();
		// Workers are created once and reused; they are recreated only when the thread count
		// changes. Workers from the old array are killed here first.
		if (threads == null || threads.length != nbCPU) {
			nbFreeThreads = 0;
			if (threads != null)
				for (int i = 0; i < threads.length; i++)
					threads[i].Kill();
			threads = null;
			threads = new CLAHEthread[nbCPU];
			for (int i = 0; i < nbCPU; i++) {
				threads[i] = new CLAHEthread();
				threads[i].setDaemon(true);
				threads[i].start();
			}
		}

		// Waits until every worker has reached its lock.wait(); a notify sent before that would be
		// lost and the worker would never start.
		synchronized (this) {
			while (nbFreeThreads != nbCPU) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// set condition for all threads (and launch them!)
		int i = 0;
		// Each of the first nbCPU - 1 threads gets height / nbCPU rows, and the last one takes the
		// remainder. For example, height 100 with 3 CPUs gives rows 0-33, 33-66 and 66-100.
		int step = height / nbCPU;
		// Reset before launching, so the count only reaches nbCPU again once every worker has
		// finished this pass and called addFreeThread.
		nbFreeThreads = 0;
		for (; i < nbCPU - 1; i++) {
			threads[i].setConditions(source, blockRadius, bins, slope, result, i * step, (i + 1) * step);
			synchronized (threads[i].lock) { // launch thread
				threads[i].lock.notify();
			}
		}
		// last thread takes the rest of the lines
		threads[i].setConditions(source, blockRadius, bins, slope, result, i * step, height);
		synchronized (threads[i].lock) { // launch thread
			threads[i].lock.notify();
		}

		// wait for all threads to finish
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

	/**
	 * Performs histogram equalization over all input files.
	 * 
	 * @param images
	 * @throws IOException
	 */
	public void Filter(final File[] images, Equalization mode, final String resultdirpath) throws IOException {
		if (mode == Equalization.CLAHE)
			throw new UnsupportedOperationException("Cannot work here.");

		this.mode = mode;
		BufferedImage image = ImageIO.Read(images[0]);
		// The size and bit depth are taken from the first file, so every file is assumed to match
		// it. An empty array throws on images[0].
		int size = image.getWidth() * image.getHeight();
		int max;
		switch (image.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
			max = 255;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			max = 65536 - 1;
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}

		if (lut == null || lut.length != max + 1) {
			lut = null;
			lut = new int[max + 1];
		}

		File resdir = new File(resultdirpath);
		if (!resdir.exists()) {
			resdir.mkdirs();
		}

		int[] histo;
		double[] histogram;
		int v;
		String name, ext;

		switch (mode) {
		case Stretching:
			// First pass finds the global min and max over all files; second pass stretches every
			// file with that same range.
			int graymin = Integer.MAX_VALUE;
			int graymax = Integer.MIN_VALUE;
			for (File file : images) {
				image = ImageIO.Read(file);
				v = (int) IF.Minimum(image);
				if (v < graymin)
					graymin = v;

				v = (int) IF.Maximum(image);
				if (graymax < v)
					graymax = v;

				image = null;
			}

			for (File file : images) {
				image = ImageIO.Read(file);
				name = file.getName();
				ext = StringToolsImageDV.FindExtension(name);
				if (!ext.equals("png")) {
					// Replaces every occurrence of the extension text in the name, not only the
					// suffix.
					name = name.replace(ext, "png");
				}
				// Writes in place into the image that was read; -1 is passed as the thread count.
				dynexp.Filter(image, graymin, graymax, 0, max, image, -1);
				ImageIO.Write(image, resdir.getAbsolutePath() + "/" + name, ImageIO.PNG);
				image = null;
			}
			System.out.println("\n\n\nmin/max = " + graymin + " / " + graymax + "\n\n\n");
			return;
		case Classic:
			histogram = new double[max + 1];
			Arrays.fill(histogram, 0);
			for (File file : images) {
				image = ImageIO.Read(file);
				hist.Fill(image);
				histo = hist.getValues(0);
				for (int x = 0; x < histo.length; x++) {
					// Each file contributes its normalized histogram. After the division below,
					// this is the mean normalized histogram over all files.
					histogram[x] += (double) histo[x] / (double) size;
				}
				image = null;
			}
			ArrayArithmetic.Divide(histogram, images.length, histogram);
			double sum = 0;
			for (int i = 0; i <= max; i++) {
				sum += histogram[i];
				lut[i] = (int) Math.round(sum * max);
			}
			break;
		case Mode1:
		case Mode2:
			histo = new int[max + 1];
			Arrays.fill(histo, 0);
			for (File file : images) {
				image = ImageIO.Read(file);
				hist.Fill(image);
				// Raw counts are summed across files, so FillLut sees a single combined histogram.
				ArrayArithmetic.Add(histo, hist.getValues(0), histo);
				image = null;
			}
			FillLut(histo, max, size, lut);
			break;
		default:
			break;
		}

		for (File file : images) {
			image = ImageIO.Read(file);
			ImageOperations.Lut(image, lut, image);
			name = file.getName();
			ext = StringToolsImageDV.FindExtension(name);
			if (!ext.equals("png")) {
				name = name.replace(ext, "png");
			}
			ImageIO.Write(image, resdir.getAbsolutePath() + "/" + name, ImageIO.PNG);
			image = null;
			ext = null;
			name = null;
		}
	}

	/**
	 * Not implemented (yet): always throws an {@link Error}.
	 * 
	 * @param source original image
	 */
	public DV Filter(final DV source, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * Not implemented (yet): always throws an {@link Error}.
	 * 
	 * @param source original image
	 * @param result result image
	 * @param nbCPU  number of maximal threads to use
	 */
	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * Sample area Radius of the histogram : create a mask of radius*2 + 1. It must
	 * be at least 1.<br/>
	 * Default value is 256.
	 * 
	 * @param WindowRadius
	 */
	public void WindowRadius(int WindowRadius) {
		if (WindowRadius < 1)
			throw new IllegalArgumentException("WindowRadius < 1");

		this.WindowRadius = WindowRadius;
	}

	/**
	 * Sample area Radius of the histogram : create a mask of radius*2 + 1. It is at
	 * least 1.<br/>
	 * Default value is 256.
	 * 
	 * @return WindowRadius
	 */
	public int WindowRadius() {
		return WindowRadius;
	}

	/**
	 * Number of bins of the mask for the histogram : 2 ≤ Bins ≤ 65536.<br/>
	 * Default value is 256.
	 * 
	 * @param Bins
	 */
	public void Bins(int Bins) {
		if (Bins < 2 || Bins > 256 * 256)
			throw new IllegalArgumentException("Bins < 2 || 256 < Bins");
		this.Bins = Bins;
	}

	/**
	 * Number of bins of the mask for the histogram : 2 ≤ Bins ≤ 65536.<br/>
	 * Default value is 256.
	 * 
	 * @return Bins
	 */
	public int Bins() {
		return Bins;
	}

	/**
	 * Slope of the histogram : Slope ≥ 1.<br/>
	 * Default value is 5.
	 * 
	 * @param Slope
	 */
	public void Slope(float Slope) {
		if (Slope < 1)
			throw new IllegalArgumentException("Slope < 1");

		this.Slope = Slope;
	}

	/**
	 * Slope of the histogram : Slope ≥ 1.<br/>
	 * Default value is 5.
	 * 
	 * @return Slope
	 */
	public float Slope() {
		return Slope;
	}

	/**
	 * Set input parameters. Exactly 1 parameter expected : the equalization mode
	 * ({@link Equalization}).
	 * 
	 * @param input parameters
	 */
	@Override
	public void Parameters(Object... parameters) {
		if (parameters.length == 1) {
			mode = (Equalization) parameters[0];
		} else
			throw new IllegalArgumentException("Exactly 1 parameter required.");
	}

	/**
	 * get input parameters. 1 parameter : the equalization mode.
	 * 
	 * @return list of parameters
	 */
	@Override
	public List<Object> Parameters() {
		List<Object> params = new ArrayList<Object>(1);
		params.add(mode);
		return params;
	}

	@Override
	public int BorderEffectSizeX() {
		// No border margin: the local window is clamped at the image edges instead.
		return 0;
	}

	@Override
	public int BorderEffectSizeY() {
		return 0;
	}

	@Override
	public int BorderEffectSizeZ() {
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public SignalFilter Clone() {
		ContrastEqualizer clone = new ContrastEqualizer();
		// The clone gets the mode and CLAHE settings, but not the LUT or the worker threads.
		clone.Parameters(mode);
		clone.Bins(Bins);
		clone.Slope(Slope);
		clone.WindowRadius(WindowRadius);
		return clone;
	}

	/**
	 * Called by a worker when it is idle. The notify wakes CLAHE, which is waiting on this object.
	 */
	protected synchronized void addFreeThread() {
		nbFreeThreads++;
		this.notify();
	}

	private class CLAHEthread extends Thread {
		private int miny, maxy;// img region to process
		private BufferedImage source;
		private BufferedImage result;
		private int blockRadius;
		private int bins;
		private float slope;
		public final Object lock = new Object();
		private boolean Kill = false;

		public CLAHEthread() {
		}

		public synchronized void Kill() {
			result = null;
			source = null;
			Kill = true;
			synchronized (lock) {
				lock.notify();
			}
		}

		public void setConditions(final BufferedImage source, final int blockRadius, final int bins, final float slope, final BufferedImage result, int miny, int maxy) {
			this.source = source;
			this.blockRadius = blockRadius;
			this.bins = bins;
			this.slope = slope;
			this.result = result;
			this.miny = miny;
			this.maxy = maxy;
		}

		@Override
		public void run() {
			while (true) {
				synchronized (lock) {
					try {
						// Announcing itself as free happens inside the lock, so the dispatcher can
						// only notify this lock after the worker is already waiting on it.
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// use conditions to compute
				if (Kill) {
					break;
				}

				int MinY = miny;
				int MaxY = maxy;

				final int width = source.getWidth();
				final int height = source.getHeight();
				int v, yi, yMin, yMax, xi, xMin, xMax, pos, p, h, v1, v2, w, n, limit, clippedEntries, m, d, clippedEntriesBefore, hMin, cdf, cdfMin, cdfMax, s, i;
				xMin = 0;
				final int[] hist = new int[bins + 1];
				final int[] clippedHist = new int[bins + 1];

				// blocks
				int x, y;

				switch (source.getType()) {
				case BufferedImage.TYPE_BYTE_GRAY:
					// temporary array references to the images
					byte[] bbsrc, bbres;
					bbsrc = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
					bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();

					for (y = MinY, pos = y * width; y < MaxY; ++y) { // loop over central lines of blocks
						// y range
						yMin = Math.max(0, y - blockRadius);
						yMax = Math.min(height, y + blockRadius + 1);
						h = yMax - yMin;

						// xMin = 0 by default
						xMax = Math.min(width, blockRadius);

						// compute initial histogram (xMin = 0 and xMax = blockRadius, clamped to the width)
						Arrays.fill(hist, 0);
						for (yi = yMin; yi < yMax; ++yi) {
							for (xi = 0, p = yi * width + xi; xi < xMax; ++xi, ++p) {
								// Maps a 0..255 sample onto 0..bins with rounding, so the index
								// can equal bins; that is why hist has bins + 1 entries. For
								// example, 255 with bins = 256 gives 256, and 128 gives 129.
								v = (int) ((float) (bbsrc[p] & 0xff) / 255 * bins + 0.5f);
								++hist[v];
							}
						}

						for (x = 0, pos = y * width + x; x < width; ++x, ++pos) { // loop over blocks
							v = (int) ((float) (bbsrc[pos] & 0xff) / 255 * bins + 0.5f);

							// center block range
							xMin = Math.max(0, x - blockRadius);
							xMax = x + blockRadius + 1;
							w = Math.min(width, xMax) - xMin;
							n = h * w;

							// clipping
							limit = (int) (slope * n / bins + 0.5f);

							// remove left side
							if (0 < xMin) {
								xi = xMin - 1;
								for (yi = yMin, p = yi * width + xi; yi < yMax; ++yi, p += width) {
									v1 = (int) ((float) (bbsrc[p] & 0xff) / 255 * bins + 0.5f);
									--hist[v1];
								}
							}

							// add right side
							if (xMax <= width) { // add next column
								xi = xMax - 1;
								for (yi = yMin, p = yi * width + xi; yi < yMax; ++yi, p += width) {
									v2 = (int) ((float) (bbsrc[p] & 0xff) / 255 * bins + 0.5f);
									++hist[v2];
								}
							}

							// clipping
							System.arraycopy(hist, 0, clippedHist, 0, hist.length);
							clippedEntries = 0;
							// Clipping repeats because redistributing the excess can push bins
							// over the limit again. It stops once one pass clips the same total as
							// the pass before.
							do { // clip iterations
								clippedEntriesBefore = clippedEntries;
								clippedEntries = 0;
								for (m = 0; m <= bins; ++m) {
									d = clippedHist[m] - limit;
									if (0 < d) {
										clippedEntries += d;
										clippedHist[m] = limit;
									}
								}
								// Excess is spread evenly over all bins + 1 entries, and the
								// remainder is added one per bin at a stride of bins / m.
								d = clippedEntries / hist.length;
								m = clippedEntries % hist.length;
								for (i = 0; i <= bins; ++i) {
									clippedHist[i] += d;
								}
								if (m != 0) { // redistribute the clipped pixels
									s = bins / m;
									for (m = 0; m <= bins; m += s) {
										++clippedHist[m];
									}
								}
							} while (clippedEntries != clippedEntriesBefore);

							// search cdf minimum
							hMin = bins;
							for (m = 0; m < hMin; ++m)
								if (clippedHist[m] != 0) {
									hMin = m;
								}

							// compute equalized histogram
							cdf = 0;
							for (m = hMin; m <= v; ++m) {
								cdf += clippedHist[m];
							}
							cdfMax = cdf;
							for (m = v + 1; m <= bins; ++m) {
								cdfMax += clippedHist[m];
							}
							cdfMin = clippedHist[hMin];
							// Rescales the clipped CDF at v, with its minimum subtracted, to
							// 0..255. The division is by zero when cdfMax equals cdfMin; in float
							// this gives NaN or Infinity instead of throwing.
							bbres[pos] = (byte) (int) (((float) (cdf - cdfMin) / (cdfMax - cdfMin) * 255) + 0.5f);
						}
					}
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					// temporary array references to the images
					short[] sbsrc, sbres;
					sbsrc = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
					sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();

					for (y = MinY, pos = y * width; y < MaxY; ++y) { // loop over central lines of blocks
						// y range
						yMin = Math.max(0, y - blockRadius);
						yMax = Math.min(height, y + blockRadius + 1);
						h = yMax - yMin;

						// xMin = 0 by default
						xMax = Math.min(width, blockRadius);

						// compute initial histogram (xMin = 0 and xMax = blockRadius, clamped to the width)
						Arrays.fill(hist, 0);
						for (yi = yMin; yi < yMax; ++yi) {
							for (xi = 0, p = yi * width + xi; xi < xMax; ++xi, ++p) {
								// 16-bit variant of the byte path: a sample in 0..65535 maps onto
								// 0..bins.
								v = (int) ((float) (sbsrc[p] & 0xffff) / 65535 * bins + 0.5f);
								++hist[v];
							}
						}

						for (x = 0, pos = y * width + x; x < width; ++x, ++pos) { // loop over blocks
							v = (int) ((float) (sbsrc[pos] & 0xffff) / 65535 * bins + 0.5f);

							// center block range
							xMin = Math.max(0, x - blockRadius);
							xMax = x + blockRadius + 1;
							w = Math.min(width, xMax) - xMin;
							n = h * w;

							// clipping
							limit = (int) (slope * n / bins + 0.5f);

							// remove left side
							if (0 < xMin) {
								xi = xMin - 1;
								for (yi = yMin, p = yi * width + xi; yi < yMax; ++yi, p += width) {
									v1 = (int) ((float) (sbsrc[p] & 0xffff) / 65535 * bins + 0.5f);
									--hist[v1];
								}
							}

							// add right side
							if (xMax <= width) { // add next column
								xi = xMax - 1;
								for (yi = yMin, p = yi * width + xi; yi < yMax; ++yi, p += width) {
									v2 = (int) ((float) (sbsrc[p] & 0xffff) / 65535 * bins + 0.5f);
									++hist[v2];
								}
							}

							// clipping
							System.arraycopy(hist, 0, clippedHist, 0, hist.length);
							clippedEntries = 0;
							do { // clip iterations
								clippedEntriesBefore = clippedEntries;
								clippedEntries = 0;
								for (m = 0; m <= bins; ++m) {
									d = clippedHist[m] - limit;
									if (0 < d) {
										clippedEntries += d;
										clippedHist[m] = limit;
									}
								}
								d = clippedEntries / hist.length;
								m = clippedEntries % hist.length;
								for (i = 0; i <= bins; ++i) {
									clippedHist[i] += d;
								}
								if (m != 0) { // redistribute the clipped pixels
									s = bins / m;
									for (m = 0; m <= bins; m += s) {
										++clippedHist[m];
									}
								}
							} while (clippedEntries != clippedEntriesBefore);

							// search cdf minimum
							hMin = bins;
							for (m = 0; m < hMin; ++m)
								if (clippedHist[m] != 0) {
									hMin = m;
								}

							// compute equalized histogram
							cdf = 0;
							for (m = hMin; m <= v; ++m) {
								cdf += clippedHist[m];
							}
							cdfMax = cdf;
							for (m = v + 1; m <= bins; ++m) {
								cdfMax += clippedHist[m];
							}
							cdfMin = clippedHist[hMin];
							// Same rescaling as in the byte path, to 0..65535.
							sbres[pos] = (short) (int) (((float) (cdf - cdfMin) / (cdfMax - cdfMin) * 65535) + 0.5f);
						}
					}
					break;
				default:
					throw new UnsupportedOperationException("Image type not supported (yet).");
				}
			}
		}

	}
}
