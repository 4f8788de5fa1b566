/*
 * Computes a horizontal grey-level dilation: each output pixel is the maximum of the input pixels
 * in a window sewidth pixels wide on the same row, clipped at the row ends. The public Filter
 * overloads check the images and the width, split the rows into contiguous bands, and give one
 * band to each pooled worker thread through setConditions followed by a notify on that worker's
 * lock. Each worker scans its rows with a value histogram and a tracked maximum, working inwards
 * from the left edge, through runs led by an anchor pixel, and backwards from the right edge.
 * Workers and the caller share the counter nbFreeThreads; each worker increments it before it
 * sleeps, so the caller can wait until every band is finished.
 */
package morphology.fastMorphology;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Keeps the worker pool and the segment width between calls, so repeated filtering with the same
 * thread count reuses the running threads.
 */
public class DilateSegmentXAnchors implements MorphoFilter {
	/**
	 * Worker that dilates rows miny to maxy-1 of one image pair each time its lock is notified;
	 * setConditions rewrites its fields before every job and run reads them.
	 */
	private class DilateSegmentHorizontalAnchorsThread extends Thread {
	
		/**
		 * Raster access is used only for packed binary images, where several pixels share one byte
		 * and cannot be indexed one per array element.
		 */
		private WritableRaster wr = null;
		private WritableRaster wrres = null;
		private int channel = 0;
		/**
		 * Window length in pixels; middle = sewidth / 2 is the offset between a window's newest
		 * input and the output pixel it sets.
		 */
		private int sewidth = 0;
		/**
		 * Rows from miny inclusive to maxy exclusive are processed; width is the row length, which
		 * input and output share.
		 */
		private int miny, maxy, type, width;
		/**
		 * Count of each sample value in the current window, so when a pixel leaves, the maximum
		 * can drop to the next non-empty bin by scanning down.
		 */
		private int histo[] = new int[256];
		
		/**
		 * Direct views of the image data arrays; only the pair for the image type is set, the
		 * others stay null.
		 */
		private short[] shortbufferin = null;
		private short[] shortbufferout = null;
		private byte[] bytebufferin = null;
		private byte[] bytebufferout = null;
		
		/**
		 * Monitor the caller notifies to start a job; the worker holds it while registering as
		 * free, so a notify cannot arrive before the worker is waiting.
		 */
		public Object lock = new Object();
		
		public DilateSegmentHorizontalAnchorsThread() {
			
		}
	
		/**
		 * Call only while the worker is waiting and before its lock is notified. Type, width and
		 * band count come from Original, and Result is assumed to match it. Unsupported types
		 * throw here in the caller's thread, so run never receives one.
		 */
		public void setConditions(BufferedImage Original, BufferedImage Result, int sewidth, int miny, int maxy) {
			this.sewidth = sewidth;
			this.miny = miny;
			this.maxy = maxy;
			type = Original.getType();
			width = Original.getWidth();
			channel = Original.getRaster().getNumBands();
			
			// Clearing every view first leaves only the current type's buffers or rasters set.
			bytebufferin = bytebufferout = null;
			shortbufferin = shortbufferout = null;
			wr = wrres = null;
			
			switch (Original.getType()) {	
			case BufferedImage.TYPE_USHORT_GRAY:
				shortbufferin = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData();
				shortbufferout = ((DataBufferUShort) Result.getRaster().getDataBuffer()).getData();
				// The histogram is sized to the value range: 65536 for 16-bit samples, 2 to 16
				// for packed binary and 256 for bytes, so every sample value is a valid index.
				if (histo.length != 65536) histo = new int[65536];
				break;			
			case BufferedImage.TYPE_BYTE_BINARY:		
				wr = Original.getRaster();
				wrres = Result.getRaster();
				// Example: a 4-bit sample size gives 1 << 4 = 16 bins.
				int levels = 1 << wr.getSampleModel().getSampleSize(0);
				if (histo.length != levels) histo = new int[levels];
				break;
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_4BYTE_ABGR:
				bytebufferin = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
				bytebufferout = ((DataBufferByte) Result.getRaster().getDataBuffer()).getData();
				if (histo.length != 256) histo = new int[256];
				break;
			default:
				throw new IllegalArgumentException("Image type not supported.");	
			}			
		}
		
		/**
		 * Loops forever: register as free, sleep on lock, dilate the band, then loop, so the next
		 * registration tells the caller the job is done. An interrupt during the wait ends the
		 * thread.
		 */
		public void run() {
			boolean running = true;		
						
			while (running) {
				synchronized (lock) {
					try {
						// Called while holding lock, and the caller needs the same lock to notify,
						// so it cannot wake this worker before wait releases the lock.
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}			

				// Example: sewidth 5 gives middle 2, so output x gets the max of inputs x-2..x+2,
				// clipped to the row. With an even width such as 4, the forward passes use
				// x-1..x+2 and the backward pass uses x-2..x+1.
				int size = sewidth, width2 = width - 1, middle = size / 2;
				
				switch (type) {
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
					// Samples are interleaved, so band c of pixel p sits at p * channel + c. Each
					// band of each row is dilated on its own, including alpha for ABGR.
					for(int y = miny; y < maxy; y++) {
						for(int c = 0; c < channel; c++) {
							// inLeft and outLeft advance from the row start; inRight and outRight
							// retreat from its end. In the border and sliding passes inLeft stays
							// middle pixels ahead of outLeft, and inRight middle pixels behind
							// outRight.
							int pos = y * width;
							int inLeft = pos, outLeft = pos;
							int inRight = pos + width2, outRight = pos + width2;
							
							// left border: the window grows up to its full size
							Arrays.fill(histo, 0);
							int max = bytebufferin[inLeft * channel + c] & 0xff;
							histo[max]++;
							for(int i = 0; i < middle; i++) {
								inLeft++;
								int value = bytebufferin[inLeft * channel + c] & 0xff;
								histo[value]++;
								if (value > max) {
									max = value;
								}
							}
							bytebufferout[outLeft * channel + c] = (byte) max;
							// When this loop ends the histogram holds exactly size inputs and
							// inLeft = pos + size - 1, which the sliding pass needs before it
							// removes inLeft - size.
							for(int i = 0; i < size - middle - 1; i++) {
								inLeft++;
								outLeft++;
								int value = bytebufferin[inLeft * channel + c] & 0xff;
								histo[value]++;
								if (value > max) {
									max = value;
								}
								bytebufferout[outLeft * channel + c] = (byte) max;
							}
							
							// sliding window while the incoming pixel does not exceed the maximum
							while (inLeft < inRight && max >= (bytebufferin[(inLeft + 1) * channel + c] & 0xff)) {
								inLeft++;
								outLeft++;
								histo[bytebufferin[(inLeft - size) * channel + c] & 0xff]--;
								histo[bytebufferin[inLeft * channel + c] & 0xff]++;
								while (histo[max] <= 0) {
									max--;
								}
								bytebufferout[outLeft * channel + c] = (byte) max;
							}
							
							// ascending run: every new pixel becomes the anchor
							max = bytebufferout[outLeft * channel + c] & 0xff;
							int current;
							// Each accepted pixel is at least the previous maximum, so its output
							// is the pixel itself. The loop stops before the row's last pixel or
							// at the first pixel below the anchor.
							for(current = inLeft + 1; current < inRight 
									&& (bytebufferin[current * channel + c] & 0xff) >= max; current++) {
								max = bytebufferin[current * channel + c] & 0xff;
								outLeft++;
								bytebufferout[outLeft * channel + c] = (byte) max;
							}
							// inLeft now marks the anchor, and sentinel is the first window end
							// that no longer holds it, because a window ending at e covers e -
							// size + 1..e. Example: anchor 10 with size 5 gives sentinel 15, since
							// the window ending at 15 starts at 11.
							inLeft = current - 1;
							int sentinel = inLeft + size;
							// When the anchor cannot leave the window before the row's last pixel,
							// the backward pass produces the remaining outputs.
							if (sentinel <= inRight) {
								// For widths above one, the window ending at current still holds
								// the anchor, so its output is the anchor value.
								outLeft++;
								bytebufferout[outLeft * channel + c] = (byte) max;
								current++;
								while (true) {
									// Reached once the window ending at current has dropped the
									// anchor; a pixel at or above the old maximum becomes the next
									// anchor and ends this pass.
									if (current >= sentinel) {
										int value = bytebufferin[current * channel + c] & 0xff;
										if (value >= max) {
											max = value;
											outLeft++;
											bytebufferout[outLeft * channel + c] = (byte) max;
											inLeft = current;
											break;
										}
										// the anchor leaves the window: rebuild the histogram
										Arrays.fill(histo, 0);
										inLeft++;
										outLeft++;
										for(int p = inLeft; p <= current; p++) {
											histo[bytebufferin[p * channel + c] & 0xff]++;
										}
										max--;
										while (histo[max] <= 0) {
											max--;
										}
										bytebufferout[outLeft * channel + c] = (byte) max;
										// From here the window slides with the histogram again,
										// one input in and one out per output. It stops when a
										// pixel at or above max arrives as a new anchor, or when
										// the pixel at current is at least the row's last pixel.
										while (true) {
											if ((bytebufferin[current * channel + c] & 0xff) 
													>= (bytebufferin[inRight * channel + c] & 0xff)) {
												break;
											}
											current++;
											value = bytebufferin[current * channel + c] & 0xff;
											if (value >= max) {
												max = value;
												outLeft++;
												bytebufferout[outLeft * channel + c] = (byte) max;
												inLeft = current;
												break;
											}
											// The incoming pixel is below max, so only the pixel
											// removed at inLeft can lower it.
											histo[bytebufferin[current * channel + c] & 0xff]++;
											histo[bytebufferin[inLeft * channel + c] & 0xff]--;
											while (histo[max] <= 0) {
												max--;
											}
											inLeft++;
											outLeft++;
											bytebufferout[outLeft * channel + c] = (byte) max;
										}
										// Every exit from the anchor pass, this one included,
										// continues to the backward pass, which fills the rest of
										// the row.
										break;
									}
									// Before the sentinel the anchor is still in the window. A
									// pixel at or above it takes over as anchor and ends the pass;
									// otherwise the output stays at the anchor value.
									int value = bytebufferin[current * channel + c] & 0xff;
									if (value >= max) {
										max = value;
										outLeft++;
										bytebufferout[outLeft * channel + c] = (byte) max;
										inLeft = current;
										break;
									}
									current++;
									outLeft++;
									bytebufferout[outLeft * channel + c] = (byte) max;
								}
							}
							
							// right border, processed backwards
							Arrays.fill(histo, 0);
							max = bytebufferin[inRight * channel + c] & 0xff;
							histo[max]++;
							for(int i = 0; i < middle; i++) {
								inRight--;
								int value = bytebufferin[inRight * channel + c] & 0xff;
								histo[value]++;
								if (value > max) {
									max = value;
								}
							}
							bytebufferout[outRight * channel + c] = (byte) max;
							// Continues only while outRight is above outLeft, so this pass fills
							// the outputs between the forward passes' last output and the row end,
							// and the output where the two sides meet is written again.
							for(int i = 0; i < size - middle - 1 && outLeft < outRight; i++) {
								inRight--;
								outRight--;
								int value = bytebufferin[inRight * channel + c] & 0xff;
								histo[value]++;
								if (value > max) {
									max = value;
								}
								bytebufferout[outRight * channel + c] = (byte) max;
							}
							while (outLeft < outRight) {
								inRight--;
								outRight--;
								// Removes inRight + size, the input that just left the right side
								// of the window, then counts the new left input. max can rise
								// because of the new input or fall to the next counted bin.
								histo[bytebufferin[(inRight + size) * channel + c] & 0xff]--;
								int value = bytebufferin[inRight * channel + c] & 0xff;
								histo[value]++;
								if (value > max) {
									max = value;
								}
								while (histo[max] <= 0) {
									max--;
								}
								bytebufferout[outRight * channel + c] = (byte) max;
							}
						}
					}
					break;
				case BufferedImage.TYPE_BYTE_GRAY:
					// Same four passes as above with one sample per pixel, so buffer offsets are
					// used without the channel stride.
					for(int y = miny; y < maxy; y++) {
						int pos = y * width;
						int inLeft = pos, outLeft = pos;
						int inRight = pos + width2, outRight = pos + width2;
						
						// left border: the window grows up to its full size
						Arrays.fill(histo, 0);
						int max = bytebufferin[inLeft] & 0xff;
						histo[max]++;
						for(int i = 0; i < middle; i++) {
							inLeft++;
							int value = bytebufferin[inLeft] & 0xff;
							histo[value]++;
							if (value > max) {
								max = value;
							}
						}
						bytebufferout[outLeft] = (byte) max;
						for(int i = 0; i < size - middle - 1; i++) {
							inLeft++;
							outLeft++;
							int value = bytebufferin[inLeft] & 0xff;
							histo[value]++;
							if (value > max) {
								max = value;
							}
							bytebufferout[outLeft] = (byte) max;
						}
						
						// sliding window while the incoming pixel does not exceed the maximum
						while (inLeft < inRight && max >= (bytebufferin[inLeft + 1] & 0xff)) {
							inLeft++;
							outLeft++;
							histo[bytebufferin[inLeft - size] & 0xff]--;
							histo[bytebufferin[inLeft] & 0xff]++;
							while (histo[max] <= 0) {
								max--;
							}
							bytebufferout[outLeft] = (byte) max;
						}
						
						// ascending run: every new pixel becomes the anchor
						max = bytebufferout[outLeft] & 0xff;
						int current;
						for(current = inLeft + 1; current < inRight && (bytebufferin[current] & 0xff) >= max; current++) {
							max = bytebufferin[current] & 0xff;
							outLeft++;
							bytebufferout[outLeft] = (byte) max;
						}
						inLeft = current - 1;
						int sentinel = inLeft + size;
						if (sentinel <= inRight) {
							outLeft++;
							bytebufferout[outLeft] = (byte) max;
							current++;
							while (true) {
								if (current >= sentinel) {
									int value = bytebufferin[current] & 0xff;
									if (value >= max) {
										max = value;
										outLeft++;
										bytebufferout[outLeft] = (byte) max;
										inLeft = current;
										break;
									}
									// the anchor leaves the window: rebuild the histogram
									Arrays.fill(histo, 0);
									inLeft++;
									outLeft++;
									for(int p = inLeft; p <= current; p++) {
										histo[bytebufferin[p] & 0xff]++;
									}
									max--;
									while (histo[max] <= 0) {
										max--;
									}
									bytebufferout[outLeft] = (byte) max;
									while (true) {
										if ((bytebufferin[current] & 0xff) >= (bytebufferin[inRight] & 0xff)) {
											break;
										}
										current++;
										value = bytebufferin[current] & 0xff;
										if (value >= max) {
											max = value;
											outLeft++;
											bytebufferout[outLeft] = (byte) max;
											inLeft = current;
											break;
										}
										histo[bytebufferin[current] & 0xff]++;
										histo[bytebufferin[inLeft] & 0xff]--;
										while (histo[max] <= 0) {
											max--;
										}
										inLeft++;
										outLeft++;
										bytebufferout[outLeft] = (byte) max;
									}
									break;
								}
								int value = bytebufferin[current] & 0xff;
								if (value >= max) {
									max = value;
									outLeft++;
									bytebufferout[outLeft] = (byte) max;
									inLeft = current;
									break;
								}
								current++;
								outLeft++;
								bytebufferout[outLeft] = (byte) max;
							}
						}
						
						// right border, processed backwards
						Arrays.fill(histo, 0);
						max = bytebufferin[inRight] & 0xff;
						histo[max]++;
						for(int i = 0; i < middle; i++) {
							inRight--;
							int value = bytebufferin[inRight] & 0xff;
							histo[value]++;
							if (value > max) {
								max = value;
							}
						}
						bytebufferout[outRight] = (byte) max;
						for(int i = 0; i < size - middle - 1 && outLeft < outRight; i++) {
							inRight--;
							outRight--;
							int value = bytebufferin[inRight] & 0xff;
							histo[value]++;
							if (value > max) {
								max = value;
							}
							bytebufferout[outRight] = (byte) max;
						}
						while (outLeft < outRight) {
							inRight--;
							outRight--;
							histo[bytebufferin[inRight + size] & 0xff]--;
							int value = bytebufferin[inRight] & 0xff;
							histo[value]++;
							if (value > max) {
								max = value;
							}
							while (histo[max] <= 0) {
								max--;
							}
							bytebufferout[outRight] = (byte) max;
						}
					}
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					// Same passes on 16-bit samples masked with 0xffff; the histogram is also
					// resized here, so its 65536 bins cover every sample.
					if (histo.length != 65536) histo = new int[65536];
					for(int y = miny; y < maxy; y++) {
						int pos = y * width;
						int inLeft = pos, outLeft = pos;
						int inRight = pos + width2, outRight = pos + width2;
						
						// left border: the window grows up to its full size
						Arrays.fill(histo, 0);
						int max = shortbufferin[inLeft] & 0xffff;
						histo[max]++;
						for(int i = 0; i < middle; i++) {
							inLeft++;
							int value = shortbufferin[inLeft] & 0xffff;
							histo[value]++;
							if (value > max) {
								max = value;
							}
						}
						shortbufferout[outLeft] = (short) max;
						for(int i = 0; i < size - middle - 1; i++) {
							inLeft++;
							outLeft++;
							int value = shortbufferin[inLeft] & 0xffff;
							histo[value]++;
							if (value > max) {
								max = value;
							}
							shortbufferout[outLeft] = (short) max;
						}
						
						// sliding window while the incoming pixel does not exceed the maximum
						while (inLeft < inRight && max >= (shortbufferin[inLeft + 1] & 0xffff)) {
							inLeft++;
							outLeft++;
							histo[shortbufferin[inLeft - size] & 0xffff]--;
							histo[shortbufferin[inLeft] & 0xffff]++;
							while (histo[max] <= 0) {
								max--;
							}
							shortbufferout[outLeft] = (short) max;
						}
						
						// ascending run: every new pixel becomes the anchor
						max = shortbufferout[outLeft] & 0xffff;
						int current;
						for(current = inLeft + 1; current < inRight && (shortbufferin[current] & 0xffff) >= max; current++) {
							max = shortbufferin[current] & 0xffff;
							outLeft++;
							shortbufferout[outLeft] = (short) max;
						}
						inLeft = current - 1;
						int sentinel = inLeft + size;
						if (sentinel <= inRight) {
							outLeft++;
							shortbufferout[outLeft] = (short) max;
							current++;
							while (true) {
								if (current >= sentinel) {
									int value = shortbufferin[current] & 0xffff;
									if (value >= max) {
										max = value;
										outLeft++;
										shortbufferout[outLeft] = (short) max;
										inLeft = current;
										break;
									}
									// the anchor leaves the window: rebuild the histogram
									Arrays.fill(histo, 0);
									inLeft++;
									outLeft++;
									for(int p = inLeft; p <= current; p++) {
										histo[shortbufferin[p] & 0xffff]++;
									}
									max--;
									while (histo[max] <= 0) {
										max--;
									}
									shortbufferout[outLeft] = (short) max;
									while (true) {
										if ((shortbufferin[current] & 0xffff) >= (shortbufferin[inRight] & 0xffff)) {
											break;
										}
										current++;
										value = shortbufferin[current] & 0xffff;
										if (value >= max) {
											max = value;
											outLeft++;
											shortbufferout[outLeft] = (short) max;
											inLeft = current;
											break;
										}
										histo[shortbufferin[current] & 0xffff]++;
										histo[shortbufferin[inLeft] & 0xffff]--;
										while (histo[max] <= 0) {
											max--;
										}
										inLeft++;
										outLeft++;
										shortbufferout[outLeft] = (short) max;
									}
									break;
								}
								int value = shortbufferin[current] & 0xffff;
								if (value >= max) {
									max = value;
									outLeft++;
									shortbufferout[outLeft] = (short) max;
									inLeft = current;
									break;
								}
								current++;
								outLeft++;
								shortbufferout[outLeft] = (short) max;
							}
						}
						
						// right border, processed backwards
						Arrays.fill(histo, 0);
						max = shortbufferin[inRight] & 0xffff;
						histo[max]++;
						for(int i = 0; i < middle; i++) {
							inRight--;
							int value = shortbufferin[inRight] & 0xffff;
							histo[value]++;
							if (value > max) {
								max = value;
							}
						}
						shortbufferout[outRight] = (short) max;
						for(int i = 0; i < size - middle - 1 && outLeft < outRight; i++) {
							inRight--;
							outRight--;
							int value = shortbufferin[inRight] & 0xffff;
							histo[value]++;
							if (value > max) {
								max = value;
							}
							shortbufferout[outRight] = (short) max;
						}
						while (outLeft < outRight) {
							inRight--;
							outRight--;
							histo[shortbufferin[inRight + size] & 0xffff]--;
							int value = shortbufferin[inRight] & 0xffff;
							histo[value]++;
							if (value > max) {
								max = value;
							}
							while (histo[max] <= 0) {
								max--;
							}
							shortbufferout[outRight] = (short) max;
						}
					}
					break;			
				case BufferedImage.TYPE_BYTE_BINARY:						
					for(int y = miny; y < maxy; y++) {
						// Positions here are column numbers passed to getSample and setSample, not
						// buffer offsets, so every row starts at 0.
						int inLeft = 0, outLeft = 0;
						int inRight = width2, outRight = width2;
						
						// left border: the window grows up to its full size
						Arrays.fill(histo, 0);
						int max = wr.getSample(inLeft, y, 0);
						histo[max]++;
						for(int i = 0; i < middle; i++) {
							inLeft++;
							int value = wr.getSample(inLeft, y, 0);
							histo[value]++;
							if (value > max) {
								max = value;
							}
						}
						wrres.setSample(outLeft, y, 0, max);
						for(int i = 0; i < size - middle - 1; i++) {
							inLeft++;
							outLeft++;
							int value = wr.getSample(inLeft, y, 0);
							histo[value]++;
							if (value > max) {
								max = value;
							}
							wrres.setSample(outLeft, y, 0, max);
						}
						
						// sliding window while the incoming pixel does not exceed the maximum
						while (inLeft < inRight && max >= wr.getSample(inLeft + 1, y, 0)) {
							inLeft++;
							outLeft++;
							histo[wr.getSample(inLeft - size, y, 0)]--;
							histo[wr.getSample(inLeft, y, 0)]++;
							while (histo[max] <= 0) {
								max--;
							}
							wrres.setSample(outLeft, y, 0, max);
						}
						
						// ascending run: every new pixel becomes the anchor
						max = wrres.getSample(outLeft, y, 0);
						int current;
						// As in the byte branches, any pixel not below the running max becomes the
						// anchor and its output is the pixel itself.
						for(current = inLeft + 1; current < inRight && max <= wr.getSample(current, y, 0); current++) {
							max = wr.getSample(current, y, 0);
							outLeft++;
							wrres.setSample(outLeft, y, 0, max);
						}
						inLeft = current - 1;
						int sentinel = inLeft + size;
						if (sentinel <= inRight) {
							outLeft++;
							wrres.setSample(outLeft, y, 0, max);
							current++;
							while (true) {
								if (current >= sentinel) {
									int value = wr.getSample(current, y, 0);
									if (value >= max) {
										max = value;
										outLeft++;
										wrres.setSample(outLeft, y, 0, max);
										inLeft = current;
										break;
									}
									// the anchor leaves the window: rebuild the histogram
									Arrays.fill(histo, 0);
									inLeft++;
									outLeft++;
									for(int p = inLeft; p <= current; p++) {
										histo[wr.getSample(p, y, 0)]++;
									}
									max--;
									while (histo[max] <= 0) {
										max--;
									}
									wrres.setSample(outLeft, y, 0, max);
									while (true) {
										if (wr.getSample(current, y, 0) >= wr.getSample(inRight, y, 0)) {
											break;
										}
										current++;
										value = wr.getSample(current, y, 0);
										if (value >= max) {
											max = value;
											outLeft++;
											wrres.setSample(outLeft, y, 0, max);
											inLeft = current;
											break;
										}
										histo[wr.getSample(current, y, 0)]++;
										histo[wr.getSample(inLeft, y, 0)]--;
										while (histo[max] <= 0) {
											max--;
										}
										inLeft++;
										outLeft++;
										wrres.setSample(outLeft, y, 0, max);
									}
									break;
								}
								int value = wr.getSample(current, y, 0);
								if (value >= max) {
									max = value;
									outLeft++;
									wrres.setSample(outLeft, y, 0, max);
									inLeft = current;
									break;
								}
								current++;
								outLeft++;
								wrres.setSample(outLeft, y, 0, max);
							}
						}
						
						// right border, processed backwards
						Arrays.fill(histo, 0);
						max = wr.getSample(inRight, y, 0);
						histo[max]++;
						for(int i = 0; i < middle; i++) {
							inRight--;
							int value = wr.getSample(inRight, y, 0);
							histo[value]++;
							if (value > max) {
								max = value;
							}
						}
						wrres.setSample(outRight, y, 0, max);
						for(int i = 0; i < size - middle - 1 && outLeft < outRight; i++) {
							inRight--;
							outRight--;
							int value = wr.getSample(inRight, y, 0);
							histo[value]++;
							if (value > max) {
								max = value;
							}
							wrres.setSample(outRight, y, 0, max);
						}
						while (outLeft < outRight) {
							inRight--;
							outRight--;
							histo[wr.getSample(inRight + size, y, 0)]--;
							int value = wr.getSample(inRight, y, 0);
							histo[value]++;
							if (value > max) {
								max = value;
							}
							while (histo[max] <= 0) {
								max--;
							}
							wrres.setSample(outRight, y, 0, max);
						}
					}
					break;
				default:
					// setConditions already rejects every other type in the caller's thread before
					// a job starts.
					throw new IllegalArgumentException("Image type not supported.");
				}
			}
		}
	}

	/**
	 * Worker pool, kept across calls and rebuilt only when the requested thread count changes.
	 */
	private DilateSegmentHorizontalAnchorsThread threads[] = null;
	
	/**
	 * Incremented under this filter's monitor by addFreeThread; the caller waits on the same
	 * monitor until it equals the pool size.
	 */
	private int nbFreeThreads  = 0;
	
	/**
	 * Segment width in pixels; 0 means not yet set, and the Filter overload without a width
	 * refuses to run.
	 */
	private int sewidth = 0;
	
	public DilateSegmentXAnchors() {
			
	}
	
	/**
	 * Returns a dilated BufferedImage using a threaded algorithm.
	 * The result is stored in a new BufferedImage.
	 * @param Original source BufferedImage
	 * @param se StructuringElement
	 * @param nbThreads number of threads
	 * @return dilated BufferedImage
	 */
	public BufferedImage Filter(BufferedImage Original, StructuringElement se, int nbThreads) {
		// Only the element's order is used, turned into a width by setStructuringElement.
		setStructuringElement(se);
		return Filter(Original, nbThreads);
	}
	
	/**
	 * Fills a BufferedImage (result) with the morphological result using a threaded algorithm.
	 * @param Original source BufferedImage
	 * @param se StructuringElement
	 * @param Result destination BufferedImage
	 * @param nbThreads number of threads
	 */
	public void Filter(BufferedImage Original, StructuringElement se, BufferedImage Result, int nbThreads) {
		setStructuringElement(se);
		Filter(Original, Result, nbThreads);
	}

	public BufferedImage Marker() {
		return null;
	}

	public void Marker(BufferedImage marker) {
	
	}

	/**
	 * Returns a morphed BufferedImage using a threaded algorithm.
	 * The result is stored in a new BufferedImage.
	 * @param Original source BufferedImage
	 * @param nbThreads number of threads
	 * @return morphed BufferedImage
	 * 
	 * Note: in this special case, the user has to set the 'sewidth' variable using setStructuringElement()
	 * or Parameters().
	 */
	@Override
	public BufferedImage Filter(BufferedImage Original, int nbThreads) {
		// The new image takes only the source's size and type, which is what the equality check in
		// the four-argument Filter requires.
		BufferedImage bi = new BufferedImage(Original.getWidth(), Original.getHeight(), Original.getType());
		Filter(Original, bi, nbThreads);
		return bi;
	}	

	/**
	 * Fills a BufferedImage (result) with the morphological result using a threaded algorithm.
	 * @param Original source BufferedImage
	 * @param Result destination BufferedImage
	 * @param nbThreads number of threads
	 * 
	 * Note: in this special case, the user has to set the 'sewidth' variable using setStructuringElement()
	 * or Parameters().
	 */
	@Override
	public void Filter(BufferedImage Original, BufferedImage Result, int nbThreads) {
		// Rejects a width never set through setStructuringElement or Parameters.
		if (sewidth == 0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		Filter(Original, sewidth, Result, nbThreads);
	}

	/**
	 * Fills a BufferedImage (result) with the morphological result using a threaded algorithm.
	 * @param Original source BufferedImage
	 * @param sewidth structuring element width
	 * @param Result destination BufferedImage
	 * @param nbThreads number of threads
	 */
	public void Filter(BufferedImage Original, int sewidth, BufferedImage Result, int nbThreads) {
		// Size and type must match because workers index the input and output data arrays with the
		// same offsets.
		if (!ImageTools.areDimensionsAndTypeEqual(Original, Result)) throw new IllegalArgumentException("Image source and result have different dimensions.");
		// Stored so Parameters() reports the width last used.
		this.sewidth = sewidth;
		
		// A pool of another size is replaced. The old workers are interrupted while waiting, which
		// ends their run loops, and the new threads are daemons, so they do not keep the JVM
		// alive.
		if (threads == null || threads.length != nbThreads) {
			// Interrupted workers exit without registering, so after this reset the count covers
			// only the new threads.
			nbFreeThreads = 0;
			if (threads != null)
				for (DilateSegmentHorizontalAnchorsThread t : threads)
					t.interrupt();
			
			threads = null;
			threads = new DilateSegmentHorizontalAnchorsThread[nbThreads];
			
			for(int i = 0; i < nbThreads; i++) {
				threads[i] = new DilateSegmentHorizontalAnchorsThread();
				threads[i].setDaemon(true);
				threads[i].start();
			}
			
			// Waits until every new worker has registered and is sleeping on its lock, so the
			// notifies below cannot be missed.
			synchronized (this) {
				while (nbFreeThreads != nbThreads) {
					try {				
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}		
		
		// Safe to reset here because every worker is waiting and will not register again until it
		// is notified; each registers once after its band, so reaching nbThreads below means every
		// band is done.
		nbFreeThreads = 0;	

		switch(nbThreads) {
		case 1:
			threads[0].setConditions(Original, Result, sewidth, 0, Original.getHeight());
			synchronized (threads[0].lock) {				
				threads[0].lock.notify();				
			}
			break;
		default:
			int startLine = 0;
			// Each band is height / nbThreads rows and the last band takes the remainder. Example:
			// 10 rows over 3 threads gives 0-3, 3-6 and 6-10. With more threads than rows the step
			// is 0, so only the last band has rows. A thread count of 0 reaches this division and
			// throws ArithmeticException.
			int step = Original.getHeight() / nbThreads;

			for(int i = 0; i < nbThreads - 1; i++) {
				// Conditions are written before the worker's lock is taken for the notify, and the
				// worker takes that lock again when it wakes, so it reads the new values.
				threads[i].setConditions(Original, Result, sewidth, startLine, startLine + step);				
				synchronized (threads[i].lock) {				
					threads[i].lock.notify();
					startLine += step;
				}			
			}
			
			threads[nbThreads - 1].setConditions(Original, Result, sewidth, startLine, Original.getHeight());
			synchronized (threads[nbThreads - 1].lock) {
				threads[nbThreads - 1].lock.notify();
				startLine += step;
			}				
			break;			
		}		

		// Blocks until each worker has finished its band and registered again; Result is complete
		// only after this returns.
		synchronized (this) {
			while (nbFreeThreads != nbThreads) {
				try {				
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Volume filtering is not provided: all four DV overloads throw Error.
	 */
	public DV Filter(DV original, int nbThreads) {	
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public void Filter(DV original, DV result, int nbThreads) {		
		throw new Error("Empty method, not implemented (yet)");
	}

	public DV Filter(DV original, StructuringElement3D se, int nbThreads) {		
		throw new Error("Empty method, not implemented (yet)");
	}

	public void Filter(DV original, StructuringElement3D se, DV result, int nbThreads) {
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * No 3D element is kept: the getter returns null and the setter ignores its argument.
	 */
	public StructuringElement3D getStructuringElement3D() {
		return null;
	}

	public void setStructuringElement3D(StructuringElement3D se) {
		
	}

	/**
	 * Each worker calls this while holding its own lock, just before waiting; notify wakes the
	 * caller blocked in Filter, which then checks the count again.
	 */
	protected synchronized void addFreeThread() {
		nbFreeThreads++;
		this.notify();	
	}

	/**
	 * Only the width derived from an element is kept, so no element can be returned.
	 */
	@Override
	public StructuringElement getStructuringElement() {
		return null;
	}

	@Override
	public void setStructuringElement(StructuringElement se) {
		// The width is always odd, so the window is centred: order 3 gives 7, covering x-3..x+3.
		sewidth = (se.getOrder() << 1) + 1; //  (2 * se.getOrder() + 1) 
	}
	
	 /**
	 * sewidth = parameters[0]
	 */
	@Override
	public void Parameters(Object... parameters) {		
		if (parameters.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");		
		// Unlike setStructuringElement, any integer is accepted, including even widths, which give
		// the off-centre windows described in run; a parameter that is not an Integer fails the
		// cast with ClassCastException.
		sewidth = (Integer) parameters[0];
	}

	@Override
	public List<Object> Parameters() {
		// Returns the current width alone, in the same single-element layout that
		// Parameters(Object...) accepts.
		List<Object> list = new Vector<Object>(1);
		list.add(sewidth);
		return list;
	}

	@Override
	public int BorderEffectSizeX() {
		// None of the three border-size accessors reports a size; each throws
		// IllegalStateException.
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
	/**
	 * Not Supported.
	 */
	public MorphoFilter Clone() {			
		throw new UnsupportedOperationException("Not supported (yet).");
	}
}
