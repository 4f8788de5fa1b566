/*
 * Applies a grey-level closing along diagonal lines that step one pixel right and one pixel down
 * at a time, using a flat segment of sewidth pixels. It supports byte, multi-band byte, packed
 * binary and 16-bit grey images. Filter numbers the width+height diagonals, splits the numbers
 * into contiguous ranges, and hands one range to each pooled worker thread through setConditions
 * followed by a notify on that worker's lock. Each worker scans its lines with a stack of
 * decreasing levels and writes the result image directly, raising runs shorter than the segment.
 * Workers report being idle through addFreeThread, and Filter blocks until the idle count is back
 * to nbCPU. The DV and double[][] variants end in an Error.
 */
package morphology.fastMorphology;

import arrays.ArrayNew;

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
 * Only the segment width is kept; the structuring element passed in is reduced to that width,
 * which is why getStructuringElement returns null.
 */
public class CloseSegmentDiagonal135 implements MorphoFilter
{
	public CloseSegmentDiagonal135()
	{
	}
	
	/**
	 * Pooled worker that repeatedly waits on lock, then closes every diagonal whose index falls in
	 * [min, max) using the conditions last set by setConditions. It writes only the pixels of
	 * those diagonals, so workers with disjoint ranges can share one result buffer.
	 */
	private class CloseSegmentDiagonal135Thread extends Thread
	{
		/**
		 * Source and result rasters, set only for TYPE_BYTE_BINARY, where samples are packed and
		 * are accessed through getSample/setSample.
		 */
		private WritableRaster wr = null;
		private WritableRaster wrres = null;
		/**
		 * Number of interleaved bands per pixel for the byte types. It is used as the per-channel
		 * stride in the 3BYTE/4BYTE branch.
		 */
		private int channel = 0;

		/**
		 * Segment length in pixels; a run of one level survives only if it spans at least this
		 * many positions along the line.
		 */
		private int sizese = 0;
		/**
		 * Half-open range of diagonal indices this worker processes; indices outside it are still
		 * counted so numbering stays consistent across workers.
		 */
		private int min,max;
		/**
		 * Longest possible diagonal, min(width, height); for example a 100x40 image gives 40.
		 */
		private int Size;
		
		private int type,width,height;
		private short  []shortbufferin = null;
		private short  []shortbufferout = null;
		private byte  []bytebufferin =  null;
		private byte []bytebufferout = null;
		
		/**
		 * One run on the stack: Value is its level, StartPos its offset along the current line
		 * where it begins, and Passed is 1 only for a bottom entry created right after a flush.
		 */
		private class Node
		{
			public int Value = 0;
			public int StartPos= 0 ;
			public int Passed = 0;
		}
		/**
		 * Sized to the number of possible levels (2 to 16, 256 or 65536). Entries are pushed only for
		 * strictly decreasing values, so the depth never exceeds the level count.
		 */
		private Node[]MyStack = null;
		
		/**
		 * Monitor the worker waits on between jobs; the dispatcher and Kill notify it to wake the
		 * worker.
		 */
		public Object lock = new Object();
		
		/**
		 * Checked right after each wake-up; it is set before the notify in Kill so the worker
		 * returns instead of running a job on nulled buffers.
		 */
		private boolean Kill = false;
		
		public CloseSegmentDiagonal135Thread()
		{
			
		}
			
		/**
		 * Drops all buffer references, sets Kill and wakes the worker so its run loop returns.
		 */
		public synchronized void Kill()
		{
			if(MyStack!=null) Arrays.fill(MyStack, null);
			MyStack = null;

			wrres = null;
			wr = null;
			bytebufferout = null;
			bytebufferin =  null;
			
			shortbufferout = null;
			shortbufferin = null;
			
			this.Kill = true;
			
			synchronized(lock)
			{
				lock.notify();
			}	
			
		}
		
		/**
		 * Must be called while the worker is blocked in lock.wait, before the notify that starts
		 * the job. Picks the buffers for the image type and sizes MyStack to the number of levels.
		 * An existing stack is reused when its length already matches, so repeated jobs on the
		 * same type do not reallocate.
		 */
		public void setConditions(BufferedImage source,BufferedImage result, int sewidth,int min,int max)
		{
			this.sizese = sewidth;
			this.min = min;
			this.max = max;
			this.type = source.getType();
			this.width = source.getWidth();
			this.height= source.getHeight();
			// Size caps the length of any diagonal, since a line can cross at most min(width,
			// height) pixels.
			this.Size = Math.min(this.width,this.height);
			
			this.bytebufferout = null;
			this.bytebufferin =  null;
			this.shortbufferout = null;
			this.shortbufferin = null;
			this.wrres = null;
			this.wr = null;
			
			switch(source.getType())
			{
				case BufferedImage.TYPE_BYTE_BINARY : this.wr = source.getRaster();this.wrres = result.getRaster(); 
					// For a packed binary raster with 1-bit samples this gives 1<<1 = 2 levels, so
					// the stack needs only 2 entries.
					int levels = 1<<this.wr.getSampleModel().getSampleSize(0);
					if((this.MyStack==null)||(this.MyStack.length!=levels))
					{	this.MyStack=null;this.MyStack = new Node[levels];}
					break;//TYPE_BYTE_BINARY
				case BufferedImage.TYPE_USHORT_GRAY:this.shortbufferin = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();this.shortbufferout = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
					if((this.MyStack==null)||(this.MyStack.length!=65536))
					{	this.MyStack=null;this.MyStack = new Node[65536];}
					break;//TYPE_USHORT_GRAY
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
				// Byte types share one path; channel is 1, 3 or 4 depending on the raster's band
				// count and is only used by the multi-band branch of run.
				case BufferedImage.TYPE_BYTE_GRAY:this.bytebufferin = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();this.bytebufferout = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();this.channel = source.getRaster().getNumBands();
					if((this.MyStack==null)||(this.MyStack.length!=256))
					{	this.MyStack=null;this.MyStack = new Node[256];}
					break;//TYPE_3BYTE_BGR, TYPE_4BYTE_ABGR, TYPE_BYTE_GRAY
				default: throw new IllegalArgumentException("Unsupported image type.");
			}
				
			// Nodes are created only when slot 0 is empty, which happens just after a new array is
			// allocated; reused arrays keep their nodes.
			if(this.MyStack[0]==null) for(int i=0;i<this.MyStack.length;i++) this.MyStack[i] = new Node();
		}	
			

		/**
		 * Worker loop: register as idle, wait for a job, then scan the diagonals. The lines
		 * starting on the left column come first, numbered from the bottom row upward, followed by
		 * the lines starting on the top row, numbered from left to right.
		 */
		@Override
		public void run()
		{
			int i;
			int h,widthchan,widthchanchan;
			int c,pos2,pos3,pos=0;
			// size is the length of the current diagonal in the first pass; it grows by one per
			// line because each line starts one row higher on the left column.
			int size=1;
			int val,rp,stackSize;
			int F,n=0;
			int k;
			
			while(true)
			{
				synchronized(lock)
				{
					try
					{
						// addFreeThread is called while this worker still holds lock, so the
						// dispatcher, which needs lock to notify, cannot send the notify before
						// wait has released it.
						addFreeThread();
						lock.wait();
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				if(Kill) return;
				{
				
					// n is the running diagonal index and size the running line length; both
					// restart at each job so every worker numbers lines identically.
					size=1;n=0;
					stackSize=1;val=0;F=1;
					rp=1;
					switch(this.type) 
					{
						case BufferedImage.TYPE_3BYTE_BGR:
						case BufferedImage.TYPE_4BYTE_ABGR : 
							
							// widthchan is one row in bytes; widthchanchan moves one row down and
							// one pixel right for the same band, e.g. width 10 with 3 bands gives
							// 30 and 33.
							widthchan = width*channel; widthchanchan = widthchan + channel;
							
							for(c=0;c<channel;c++)
							{
								// Each band is processed as an independent grey image, so line
								// numbering and length restart per band.
								h=height-1;size = 1;n=0;
								pos3 = c + h*widthchan;
								while(h>=0)
								{
									if((min<=n)&&(n<max))
									{
										if(size>Size) size = Size;
										// The stack starts with the first pixel of the line as a
										// run at offset 0; rp and F then walk offsets 1..size-1.
										stackSize=1;val=bytebufferin[pos3]&255;F=1;
										MyStack[0].Value = val;MyStack[0].StartPos=0;MyStack[0].Passed=0;
										rp=1;pos2 = c + ((h+F)*widthchan)+(F*channel);
										while(rp<size)
										{
											val=bytebufferin[pos2]&255;	
											// Equal or higher level: pop runs lower than val. A
											// popped run that is at least sizese long, or that is
											// Passed, is final. In that case everything from the
											// oldest stack entry up to rp is written, and the
											// stack restarts at rp with val. A shorter run is
											// instead raised to val while keeping its StartPos,
											// merged into an equal entry below it, or popped
											// further.
											if(val>=MyStack[stackSize-1].Value)
											{
												while(val>MyStack[stackSize-1].Value)//pop
												{
													stackSize--;
													// For example, with sizese 2 and levels 5,2,2,5 the
													// run 2@1 is popped at rp 3 with length 2, so
													// offsets 0..2 are written as 5,2,2 and the stack
													// restarts as 5@3.
													if((MyStack[stackSize].Passed!=0)||(rp-MyStack[stackSize].StartPos>=this.sizese))
													{
														for(k=0;k<stackSize;k++)
														{
															// Each lower entry fills from its own start to the
															// start of the entry above it, keeping its own
															// level.
															for(i=MyStack[k].StartPos,pos=c + ((h+i)*widthchan)+(i*channel);i<MyStack[k+1].StartPos;i++,pos+=widthchanchan) bytebufferout[pos] = (byte)MyStack[k].Value;
														}
														for(i=MyStack[stackSize].StartPos,pos=c + ((h+i)*widthchan)+(i*channel);i<rp;i++,pos+=widthchanchan) bytebufferout[pos] = (byte)MyStack[stackSize].Value;//fill
														// Passed=1 makes this new bottom entry flush when it
														// is popped, because the output before rp is already
														// written.
														MyStack[0].StartPos=rp;MyStack[0].Passed=1;MyStack[0].Value=val;stackSize=1;
														break;
													}
													else {if((stackSize==0)||(val<MyStack[stackSize-1].Value))
														{ 
															// the entry keeps the start position of the popped one
															MyStack[stackSize++].Value = val; break;}//push
														}
												}	
											}
											else
											{
													// A lower level opens a new run at rp above the
													// current top, keeping the stack strictly
													// decreasing.
													MyStack[stackSize].StartPos=rp;
													MyStack[stackSize].Passed=0;
													MyStack[stackSize++].Value = val;//push
											}
											// F equals rp here; pos2 advances one row and one
											// pixel in the source to the next point on the
											// diagonal.
											rp++;F++;pos2 += widthchanchan;
										}
										// End of line: if the oldest run reaches sizese, find the
										// topmost entry whose run to the end is long enough.
										// Entries above it are raised to its level, and entries
										// below keep their own levels.
										if(rp-MyStack[0].StartPos>=this.sizese)//Pop Stack
										{
											while(stackSize!=0)
											{
												// The bottom entry passed the test above, so this
												// search always stops before the stack empties.
												if(rp-MyStack[stackSize-1].StartPos>=this.sizese)
												{
													for(k=0;k<stackSize-1;k++)
													{
														for(i=MyStack[k].StartPos,pos=c + ((h+i)*widthchan)+(i*channel);i<MyStack[k+1].StartPos;i++,pos+=widthchanchan) bytebufferout[pos] = (byte)MyStack[k].Value;
													}
													for(i=MyStack[stackSize-1].StartPos,pos=c + ((h+i)*widthchan)+(i*channel);i<rp;i++,pos+=widthchanchan) bytebufferout[pos] = (byte)MyStack[stackSize-1].Value;//fill
													break;
												}
												stackSize--;
											}
										}
										else
										{
												// Otherwise the whole unwritten tail is set to the
												// bottom level, which is the highest level since the
												// last flush. With sizese 3, the levels 5,2,4 become
												// 5,5,5.
												for(i=MyStack[0].StartPos,pos=c + ((h+i)*widthchan)+(i*channel);i<rp;i++,pos+=widthchanchan) bytebufferout[pos] = (byte)MyStack[0].Value;//fill
										}
									}
									// Counters advance even for lines outside [min, max), so that
									// size and pos3 stay correct for the lines this worker does
									// handle.
									h--;
									n++;size++;
									pos3 -= widthchan;
								}	
								// The second pass recomputes size per line, so this cap only
								// bounds the value carried over.
								if(size>Size) size = Size;
								// Second pass: lines start at (h, 0) on the top row; pos3 points
								// at that pixel's band c.
								h=0;pos3=c + h*channel;
								while(h<width)
								{
									if((min<=n)&&(n<max))
									{
										// A line starting at column h holds min(width-h, Size)
										// pixels; for example width 10, height 4, h 8 gives 2.
										size = (width-h<Size) ? width-h:Size;
										stackSize=1;val=bytebufferin[pos3]&255;F=1;
										MyStack[0].Value = val;MyStack[0].StartPos=0;MyStack[0].Passed=0;
										// F rows down and h+F pixels across, band c.
										rp=1;pos2 = (F*widthchan)+c+((h+F)*channel); 
										while(rp<size)
										{
											val=bytebufferin[pos2]&255;	
											if(val>=MyStack[stackSize-1].Value)
											{
												while(val>MyStack[stackSize-1].Value)//pop
												{
													stackSize--;
													
													if((MyStack[stackSize].Passed!=0)||(rp-MyStack[stackSize].StartPos>=this.sizese))
													{
														for(k=0;k<stackSize;k++)
														{
															for(i=MyStack[k].StartPos,pos=i * widthchan+c+((h+i)*channel);i<MyStack[k+1].StartPos;i++,pos+=widthchanchan) bytebufferout[pos] = (byte)MyStack[k].Value;
														}
														for(i=MyStack[stackSize].StartPos,pos=i *widthchan+c+((h+i)*channel);i<rp;i++,pos+=widthchanchan) bytebufferout[pos] = (byte)MyStack[stackSize].Value;//fill
														MyStack[0].StartPos=rp;MyStack[0].Passed=1;MyStack[0].Value=val;stackSize=1;
														break;
													}
													else { if((stackSize==0)||(val<MyStack[stackSize-1].Value))
														{	MyStack[stackSize++].Value = val; break;}//push
														}
												}	
											}
											else
											{
												{
													MyStack[stackSize].StartPos=rp;
													MyStack[stackSize].Passed=0;
													MyStack[stackSize++].Value = val;//push
												}
											}
											rp++;F++;pos2 += widthchanchan;
										}
										if(rp-MyStack[0].StartPos>=this.sizese)//Pop Stack
										{
											while(stackSize!=0)
											{
												if(rp-MyStack[stackSize-1].StartPos>=this.sizese)
												{
													for(k=0;k<stackSize-1;k++)
													{
														for(i=MyStack[k].StartPos,pos=i *widthchan+c+((h+i)*channel);i<MyStack[k+1].StartPos;i++,pos+=widthchanchan) bytebufferout[pos] = (byte)MyStack[k].Value;
													}
													for(i=MyStack[stackSize-1].StartPos,pos=i * widthchan+c+((h+i)*channel);i<rp;i++,pos+=widthchanchan) bytebufferout[pos] = (byte)MyStack[stackSize-1].Value;//fill
													break;
												}
												stackSize--;
											}
										}
										else
										{
												for(i=MyStack[0].StartPos,pos=i * widthchan+c+((h+i)*channel);i<rp;i++,pos+=widthchanchan) bytebufferout[pos] = (byte)MyStack[0].Value;//fill
										}
									}
									h++;
									n++;
									pos3 += channel;
								}
							}
							break;
								
						case BufferedImage.TYPE_BYTE_GRAY: 
							
							// Single-band bytes indexed as width samples per row; pos3 is pixel
							// (0, h).
							for(h=height-1,pos3=h*width;h>=0;h--,pos3-=width)
							{
								if((min<=n)&&(n<max))
								{
									if(size>Size) size = Size;
									stackSize=1;val=bytebufferin[pos3]&255;F=1;
									MyStack[0].Value = val;MyStack[0].StartPos=0;MyStack[0].Passed=0;
									// Pixel (F, h+F) is (h+F)*width+F; each step adds width+1.
									rp=1;pos2 = (h+F)*width+F;
									while(rp<size)
									{
										val=bytebufferin[pos2]&255;	
										if(val>=MyStack[stackSize-1].Value)
										{
											while(val>MyStack[stackSize-1].Value)//pop
											{
												stackSize--;
												if((MyStack[stackSize].Passed!=0)||(rp-MyStack[stackSize].StartPos>=this.sizese))
												{
													for(k=0;k<stackSize;k++)
													{
														for(i=MyStack[k].StartPos,pos=(h+i)*width+i;i<MyStack[k+1].StartPos;i++,pos+=width+1) bytebufferout[pos] = (byte)MyStack[k].Value;
													}
													for(i=MyStack[stackSize].StartPos,pos=(h+i)*width+i;i<rp;i++,pos+=width+1) bytebufferout[pos] = (byte)MyStack[stackSize].Value;//fill
													MyStack[0].StartPos=rp;MyStack[0].Passed=1;MyStack[0].Value=val;stackSize=1;
													break;
												}
												else {if((stackSize==0)||(val<MyStack[stackSize-1].Value))
													{ 
														MyStack[stackSize++].Value = val; break;}//push
													}
											}	
										}
										else
										{
											{
												MyStack[stackSize].StartPos=rp;
												MyStack[stackSize].Passed=0;
												MyStack[stackSize++].Value = val;//push
											}
										}
										rp++;F++;pos2 += width+1;
									}
									if(rp-MyStack[0].StartPos>=this.sizese)//Pop Stack
									{
										while(stackSize!=0)
										{
											if(rp-MyStack[stackSize-1].StartPos>=this.sizese)
											{
												for(k=0;k<stackSize-1;k++)
												{
													for(i=MyStack[k].StartPos,pos=(h+i)*width+i;i<MyStack[k+1].StartPos;i++,pos+=width+1) bytebufferout[pos] = (byte)MyStack[k].Value;
												}
												for(i=MyStack[stackSize-1].StartPos,pos=(h+i)*width+i;i<rp;i++,pos+=width+1) bytebufferout[pos] = (byte)MyStack[stackSize-1].Value;//fill
												break;
											}
											stackSize--;
										}
									}
									else
									{
											for(i=MyStack[0].StartPos,pos=(h+i)*width+i;i<rp;i++,pos+=width+1) bytebufferout[pos] = (byte)MyStack[0].Value;//fill
									}
								}
								n++;size++;
							}
							if(size>Size) size = Size;
							for(h=0;h<width;h++)
							{
								if((min<=n)&&(n<max))
								{
									size = (width-h<Size) ? width-h:Size;
									// Top-row start (h, 0) has index h; pos2 then reaches (h+F,
									// F).
									stackSize=1;val=bytebufferin[h]&255;F=1;
									MyStack[0].Value = val;MyStack[0].StartPos=0;MyStack[0].Passed=0;
									rp=1;pos2 = F*width+h+F; 
									while(rp<size)
									{
										val=bytebufferin[pos2]&255;	
										if(val>=MyStack[stackSize-1].Value)
										{
											while(val>MyStack[stackSize-1].Value)//pop
											{
												stackSize--;
												if((MyStack[stackSize].Passed!=0)||(rp-MyStack[stackSize].StartPos>=this.sizese))
												{
													for(k=0;k<stackSize;k++)
													{
														for(i=MyStack[k].StartPos,pos=i *width+h+i;i<MyStack[k+1].StartPos;i++,pos+=width+1) bytebufferout[pos] = (byte)MyStack[k].Value;
													}
													for(i=MyStack[stackSize].StartPos,pos=i * width+h+i;i<rp;i++,pos+=width+1) bytebufferout[pos] = (byte)MyStack[stackSize].Value;//fill
													MyStack[0].StartPos=rp;MyStack[0].Passed=1;MyStack[0].Value=val;stackSize=1;
													break;
												}
												else { if((stackSize==0)||(val<MyStack[stackSize-1].Value))
													{	MyStack[stackSize++].Value = val; break;}//push
													}
											}	
										}
										else
										{
											{
												MyStack[stackSize].StartPos=rp;
												MyStack[stackSize].Passed=0;
												MyStack[stackSize++].Value = val;//push
											}
										}
										rp++;F++;pos2 +=width+1;
									}
									if(rp-MyStack[0].StartPos>=this.sizese)//Pop Stack
									{
										while(stackSize!=0)
										{
											if(rp-MyStack[stackSize-1].StartPos>=this.sizese)
											{
												for(k=0;k<stackSize-1;k++)
												{
													for(i=MyStack[k].StartPos,pos=i * width+h+i;i<MyStack[k+1].StartPos;i++,pos+=width+1) bytebufferout[pos] = (byte)MyStack[k].Value;
												}
												for(i=MyStack[stackSize-1].StartPos,pos=i * width+h+i;i<rp;i++,pos+=width+1) bytebufferout[pos] = (byte)MyStack[stackSize-1].Value;//fill
												break;
											}
											stackSize--;
										}
									}
									else
									{
											for(i=MyStack[0].StartPos,pos=i * width+h+i;i<rp;i++,pos+=width+1) bytebufferout[pos] = (byte)MyStack[0].Value;//fill
									}
								}
								n++;
							}
							break;
						// Same scan as the byte branches, but the position along the line is
						// turned into raster coordinates instead of a buffer index.
						case BufferedImage.TYPE_BYTE_BINARY : 
							for(h=height-1;h>=0;h--)
							{
								if((min<=n)&&(n<max))
								{
									if(size>Size) size = Size;
									// Packed samples are read and written one at a time through
									// the raster, with (x,y) = (i, h+i).
									stackSize=1;val=wr.getSample(0,h,0);F=1;
									MyStack[0].Value = val;MyStack[0].StartPos=0;MyStack[0].Passed=0;
									rp=1;
									while(rp<size)
									{
										// Reads (x, y) = (F, h+F), the next point of the
										// left-column line.
										val=wr.getSample(F,h+F,0);	
										if(val>=MyStack[stackSize-1].Value)
										{
											while(val>MyStack[stackSize-1].Value)//pop
											{
												stackSize--;
												if((MyStack[stackSize].Passed!=0)||(rp-MyStack[stackSize].StartPos>=this.sizese))
												{
													for(k=0;k<stackSize;k++)
													{
														for(i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++) wrres.setSample(i, h+i,0,MyStack[k].Value);
													}
													for(i=MyStack[stackSize].StartPos;i<rp;i++) wrres.setSample(i, h+i,0,MyStack[stackSize].Value);//fill
													MyStack[0].StartPos=rp;MyStack[0].Passed=1;MyStack[0].Value=val;stackSize=1;
													break;
												}
												else {if((stackSize==0)||(val<MyStack[stackSize-1].Value))
													{ 
														MyStack[stackSize++].Value = val; break;}//push
													}
											}	
										}
										else
										{
												MyStack[stackSize].StartPos=rp;
												MyStack[stackSize].Passed=0;
												MyStack[stackSize++].Value = val;//push
										}
										rp++;F++;
									}
									if(rp-MyStack[0].StartPos>=this.sizese)//Pop Stack
									{
										while(stackSize!=0)
										{
											if(rp-MyStack[stackSize-1].StartPos>=this.sizese)
											{
												for(k=0;k<stackSize-1;k++)
												{
													for(i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++) wrres.setSample(i, h+i,0,MyStack[k].Value);//fill
												}
												for(i=MyStack[stackSize-1].StartPos;i<rp;i++) wrres.setSample(i, h+i,0,MyStack[stackSize-1].Value);//fill
												break;
											}
											stackSize--;
										}
									}
									else
									{
											for(i=MyStack[0].StartPos;i<rp;i++) wrres.setSample(i, h+i,0,MyStack[0].Value);//fill
									}
								}
								n++;size++;
							}
							if(size>Size) size = Size;
							// Top-row lines in binary images read and write (h+i, i) through the
							// rasters.
							for(h=0;h<width;h++)
							{
								{
									if((min<=n)&&(n<max))
									{
										size = (width-h<Size) ? width-h:Size;
										stackSize=1;
										val=wr.getSample(h,0,0);
										F=1;MyStack[0].Value = val;MyStack[0].StartPos=0;MyStack[0].Passed=0;
										rp=1; 
										while(rp<size)
										{
											val=wr.getSample(h+F,F,0);	
											if(val>=MyStack[stackSize-1].Value)
											{
												while(val>MyStack[stackSize-1].Value)//pop
												{
													stackSize--;
													if((MyStack[stackSize].Passed!=0)||(rp-MyStack[stackSize].StartPos>=this.sizese))
													{
														for(k=0;k<stackSize;k++)
														{
															for(i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++) wrres.setSample(h+i,i,0,MyStack[k].Value);
														}
														for(i=MyStack[stackSize].StartPos;i<rp;i++) wrres.setSample(h+i,i,0,MyStack[stackSize].Value);
														MyStack[0].StartPos=rp;MyStack[0].Passed=1;MyStack[0].Value=val;stackSize=1;
														break;
													}
													else { if((stackSize==0)||(val<MyStack[stackSize-1].Value))
														{	MyStack[stackSize++].Value = val; break;}//push
														}
												}	
											}
											else
											{
												{
													MyStack[stackSize].StartPos=rp;
													MyStack[stackSize].Passed=0;
													MyStack[stackSize++].Value = val;//push
												}
											}
											rp++;F++;
										}
										if(rp-MyStack[0].StartPos>=this.sizese)//Pop Stack
										{
											while(stackSize!=0)
											{
												if(rp-MyStack[stackSize-1].StartPos>=this.sizese)
												{
													for(k=0;k<stackSize-1;k++)
													{
														for(i=MyStack[k].StartPos;i<MyStack[k+1].StartPos;i++) wrres.setSample(h+i,i,0,MyStack[k].Value);
													}
													for(i=MyStack[stackSize-1].StartPos;i<rp;i++) wrres.setSample(h+i,i,0,MyStack[stackSize-1].Value);//fill
													
													break;
												}
												stackSize--;
											}
											
										}
										else
										{
												for(i=MyStack[0].StartPos;i<rp;i++) wrres.setSample(h+i,i,0,MyStack[0].Value);//fill
										}
									}
									n++;
								}
							}
							break;
						// 16-bit grey samples are masked with 0xFFFF so levels 0..65535 compare as
						// unsigned, matching the 65536-entry stack.
						case BufferedImage.TYPE_USHORT_GRAY:
							for(h=height-1;h>=0;h--)
							{
								if((min<=n)&&(n<max))
								{
									if(size>Size) size = Size;
									stackSize=1;
									// Pixel (0, h) of the left-column line.
									val=shortbufferin[h*width]&0xFFFF;F=1;
									MyStack[0].Value = val;MyStack[0].StartPos=0;MyStack[0].Passed=0;
									rp=1;pos2 = (h+F)*width+F;
									
									while(rp<size)
									{
										val=shortbufferin[pos2]&0xffff;	
										if(val>=MyStack[stackSize-1].Value)
										{
											while(val>MyStack[stackSize-1].Value)//pop
											{
												stackSize--;
												if((MyStack[stackSize].Passed!=0)||(rp-MyStack[stackSize].StartPos>=this.sizese))
												{
													for(k=0;k<stackSize;k++)
													{
														for(i=MyStack[k].StartPos,pos=(h+i)*width+i;i<MyStack[k+1].StartPos;i++,pos+=width+1) 
														{	
															// The level is cast back to short; values above
															// 32767 keep their bit pattern, which the 0xFFFF
															// mask restores on reading.
															shortbufferout[pos] = (short) MyStack[k].Value;
														}
													}
													for(i=MyStack[stackSize].StartPos,pos=(h+i)*width+i;i<rp;i++,pos+=width+1) 
													{	
														shortbufferout[pos] = (short) MyStack[stackSize].Value;
													}
													MyStack[0].StartPos=rp;MyStack[0].Passed=1;MyStack[0].Value=val;stackSize=1;
													break;
												}
												else {if((stackSize==0)||(val<MyStack[stackSize-1].Value))
													{ 
														MyStack[stackSize++].Value = val; break;}//push
													}
											}	
										}
										else
										{
											{
												MyStack[stackSize].StartPos=rp;
												MyStack[stackSize].Passed=0;
												MyStack[stackSize++].Value = val;//push
											}
										}
										rp++;F++;pos2 += width+1;
									}
									if(rp-MyStack[0].StartPos>=this.sizese)//Pop Stack
									{
										while(stackSize!=0)
										{
											if(rp-MyStack[stackSize-1].StartPos>=this.sizese)
											{
												for(k=0;k<stackSize-1;k++)
												{
													for(i=MyStack[k].StartPos,pos=(h+i)*width+i;i<MyStack[k+1].StartPos;i++,pos+=width+1)
													{	
														shortbufferout[pos] = (short) MyStack[k].Value;
													}
												}
												for(i=MyStack[stackSize-1].StartPos,pos=(h+i)*width+i;i<rp;i++,pos+=width+1) 
												{	
													shortbufferout[pos] = (short)MyStack[stackSize-1].Value;//fill
												}
												break;
											}
											stackSize--;
										}
									}
									else
									{
											for(i=MyStack[0].StartPos,pos=(h+i)*width+i;i<rp;i++,pos+=width+1) 
											{	
												shortbufferout[pos] = (short)MyStack[0].Value;//fill
											}
									}
								}
								n++;size++;
							}
							if(size>Size) size = Size;
							// Top-row pass for 16-bit images; pos2 starts at (h+1, 1).
							for(h=0;h<width;h++)
							{
								{
									if((min<=n)&&(n<max))
									{
										size = (width-h<Size) ? width-h:Size;
										stackSize=1;
										val=shortbufferin[h]&0xffff;
										F=1;MyStack[0].Value = val;MyStack[0].StartPos=0;MyStack[0].Passed=0;
										rp=1; 
										pos2 = F*width+h+F;
										while(rp<size)
										{
											val=shortbufferin[pos2]&0xffff;	
											if(val>=MyStack[stackSize-1].Value)
											{
												while(val>MyStack[stackSize-1].Value)//pop
												{
													stackSize--;
													if((MyStack[stackSize].Passed!=0)||(rp-MyStack[stackSize].StartPos>=this.sizese))
													{
														for(k=0;k<stackSize;k++)
														{
															for(i=MyStack[k].StartPos,pos=i*width+h+i;i<MyStack[k+1].StartPos;i++,pos+=width+1) shortbufferout[pos] = (short)MyStack[k].Value;
														}
														for(i=MyStack[stackSize].StartPos,pos=i*width+h+i;i<rp;i++,pos+=width+1) shortbufferout[pos] = (short)MyStack[stackSize].Value;//fill
														MyStack[0].StartPos=rp;MyStack[0].Passed=1;MyStack[0].Value=val;stackSize=1;
														break;
													}
													else { if((stackSize==0)||(val<MyStack[stackSize-1].Value))
														{	MyStack[stackSize++].Value = val; break;}//push
														}
												}	
											}
											else
											{
												{
													MyStack[stackSize].StartPos=rp;
													MyStack[stackSize].Passed=0;
													MyStack[stackSize++].Value = val;//push
												}
											}
											rp++;F++;pos2 +=width+1;
										}
										if(rp-MyStack[0].StartPos>=this.sizese)//Pop Stack
										{
											while(stackSize!=0)
											{
												if(rp-MyStack[stackSize-1].StartPos>=this.sizese)
												{
													for(k=0;k<stackSize-1;k++)
													{
														for(i=MyStack[k].StartPos,pos=i*width+h+i;i<MyStack[k+1].StartPos;i++,pos+=width+1) shortbufferout[pos] = (short)MyStack[k].Value;
													}
													for(i=MyStack[stackSize-1].StartPos,pos=i*width+h+i;i<rp;i++,pos+=width+1) shortbufferout[pos] = (short)MyStack[stackSize-1].Value;//fill
													break;
												}
												stackSize--;
											}
											
										}
										else
										{
												for(i=MyStack[0].StartPos,pos=i*width+h+i;i<rp;i++,pos+=width+1) shortbufferout[pos] = (short)MyStack[0].Value;//fill
										}
									}
									n++;
								}
							}
							break;
						default: throw new IllegalArgumentException("Image type not supported.");
					}
				}
			}
		}
	}
	
	/**
	 * Worker pool; it is rebuilt only when nbCPU changes.
	 */
	private CloseSegmentDiagonal135Thread []threads = null;
	/**
	 * Count of workers currently blocked waiting for a job; it is guarded by this object's monitor
	 * and is raised by addFreeThread.
	 */
	private int nbFreeThreads = 0;
	/**
	 * Segment length used by the overloads that take no width; 0 means it was never set.
	 */
	private int sewidth = 0;	
	/**
	 * Kills references.<br>
	 */
	@Override
	public synchronized void Kill()
	{
		if(this.threads!=null)
		{
			for(int i=0;i<this.threads.length;i++)
			{
				// Each worker is woken with Kill set, so its run loop returns.
				this.threads[i].Kill();
				this.threads[i] = null;
			}
		}
		this.threads = null;
	}
	
	public BufferedImage Filter(BufferedImage source,StructuringElement se,int nbCPU)
	{
		this.setStructuringElement(se);
		return Filter(source, nbCPU);
	}
	
	public  void Filter(BufferedImage source,StructuringElement se,BufferedImage result,int nbCPU)
	{
		this.setStructuringElement(se);
		Filter(source,result, nbCPU);
	}
	
	@Override
	public BufferedImage Filter(BufferedImage source,int nbCPU)
	{
		BufferedImage result = images.ImageNew.Same(source);
		Filter(source,result, nbCPU);
		return result;
	}
	
	@Override
	public  void Filter(BufferedImage source,BufferedImage result,int nbCPU)
	{
		// Needs a width from setStructuringElement, Parameters or an earlier call of the
		// explicit-width overload.
		if(this.sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		Filter(source,this.sewidth, result, nbCPU);
	}
	
	/**
	 * Requires threads.
	 * @param source BufferedImage
	 * @param sewidth structuring element width
	 * @param result BufferedImage
	 * @param nbCPU number of available CPUs
	 */
	public  void Filter(BufferedImage source,int sewidth, BufferedImage result,int nbCPU)
	{
		
		// Both images must match because workers write result pixels at the same buffer indices or
		// coordinates they read from source.
		if(!images.ImageTools.areDimensionsAndTypeEqual(source,result)) throw new IllegalArgumentException("Image source and result have different dimensions or type.");
		
		// The explicit width is stored, so later calls without a width reuse it.
		this.sewidth = sewidth;
		
		// A pool of a different size is killed and replaced; the new threads register as idle on
		// their own.
		if((this.threads==null)||(this.threads.length!=nbCPU))
		{
			this.Kill();
			this.nbFreeThreads = 0;
			
			this.threads = null;
			
			this.threads = new CloseSegmentDiagonal135Thread[nbCPU];
			
			for(int i=0;i<nbCPU;i++)
			{
				this.threads[i] = new CloseSegmentDiagonal135Thread();
				this.threads[i].start();
			}
				
			// Blocks until every new worker has called addFreeThread and is about to wait, so the
			// notifies below are not lost.
			synchronized(this)
			{
				while(this.nbFreeThreads!=nbCPU)
				{
					try
					{
						this.wait();
					}
					catch(InterruptedException e)
					{e.printStackTrace();}
				}
			}
		}


		// Reset before dispatch; each worker raises it again when it finishes its job and returns
		// to wait.
		this.nbFreeThreads = 0;
		
			// For example, width 100, height 50 and 4 CPUs give step 37, so the ranges are [0,37),
			// [37,74) and [74,111), and the last worker takes the rest.
			int step = (source.getWidth()+source.getHeight())/nbCPU;
			int i=0;
			while(i<nbCPU-1)
			{
				threads[i].setConditions(source,result,sewidth,i*step,(i+1)*step);
				// The notify is sent under the worker's lock; the worker holds that lock until it
				// is inside wait, so the notify arrives after it waits.
				synchronized(this.threads[i].lock)
				{
					this.threads[i].lock.notify();
					i++;
				}
			}

			// The last worker's range ends at width+height so the remainder of the integer
			// division is covered.
			threads[i].setConditions(source,result,sewidth,i*step,source.getWidth()+source.getHeight());
			synchronized(this.threads[i].lock)
			{
				this.threads[i].lock.notify();
			}	
		
			// Returns only after all workers have reported idle again, meaning every diagonal has
			// been written.
			synchronized(this)
			{
				while(nbFreeThreads!=nbCPU)
				{
					try
					{
						this.wait();
					}
					catch(InterruptedException e)
					{e.printStackTrace();}
				}
			}
	}


	/**
	 * The DV overloads always throw an Error.
	 */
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

	public void Filter(DV source, StructuringElement3D se,	DV result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");	
	}

	public StructuringElement3D getStructuringElement3D()
	{
		return null;
	}

	public void setStructuringElement3D(StructuringElement3D se)
	{
	}
	
	public double[][] Filter(double[][] source, int nbCPU) 
	{
		// Allocates the result with ArrayNew.Same and delegates; the delegate ends in an Error
		// once a width is set.
		double[][] result = arrays.ArrayNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	public void Filter(double[][] source, double[][] result, int nbCPU)
	{
		if(this.sewidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		Filter(source,this.sewidth, result, nbCPU);
	}

	public void Filter(double[][] source, int sewidth, double[][] result, int nbCPU)
	{
		throw new Error("Not (yet) implemented.");
	} 
	
	/**
	 * Called by workers from their own thread; the notify wakes Filter, which rechecks the count.
	 */
	protected synchronized void addFreeThread()
	{
		this.nbFreeThreads++;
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
		// A segment of order r covers 2r+1 pixels; for example order 2 gives a width of 5.
		this.sewidth = 2*se.getOrder()+1;
	}
	
	
	@Override
	public void Parameters(Object... parameters)
	{
		if(parameters.length!=1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		// The single parameter must be an Integer; any other type fails the cast with
		// ClassCastException.
		this.sewidth = ((Integer)parameters[0]).intValue();
	}

	@Override
	public List<Object> Parameters()
	{
		// Returns the current width, which is 0 if none was set.
		List<Object> params = new ArrayList<Object>(1);
		params.add(this.sewidth);
		return params;
	}
	
	//////////////////////////////////////////////////////////////////////////////
	@Override
	public int BorderEffectSizeX()
	{
		//TODO
		throw new IllegalStateException("Method not implemented (yet).");
	}

	/**
	 * The border-effect sizes are not provided; each of these methods throws
	 * IllegalStateException.
	 */
	@Override
	public int BorderEffectSizeY()
	{
		//TODO
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public int BorderEffectSizeZ()
	{
		//TODO
		throw new IllegalStateException("Method not implemented (yet).");
	}
	
	/**
	 * Cloning is not provided and always throws UnsupportedOperationException.
	 */
	@Override
	public MorphoFilter Clone()
	{
		throw new UnsupportedOperationException("Not supported (yet).");
	}
}
