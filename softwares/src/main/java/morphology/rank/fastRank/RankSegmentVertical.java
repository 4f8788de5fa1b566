/*
 * Applies a vertical one-dimensional rank filter to byte, 16-bit gray and packed binary images,
 * with the rank given as a percentage: on a full window 0 picks the column minimum, 50 the median
 * and 100 the maximum. Filter splits the image width into one column strip per worker thread,
 * passes each worker its bounds through setConditions and a notify on its lock, then blocks until
 * every worker has reported back through addFreeThread. Each worker walks its columns top to
 * bottom with a sliding histogram of the window, adding the entering row, reading the ranked value
 * and removing the leaving row. Workers persist between calls and are recreated only when the
 * thread count changes; Kill ends them.
 */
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

public class RankSegmentVertical implements MorphoFilter{

		/**
		 * Worker that filters the columns in [minx, maxx) of one image pair; it parks on lock
		 * between tasks and keeps its histogram across calls.
		 */
		private class RankSegmentVerticalThread extends Thread{

			private WritableRaster wr=null;
			private WritableRaster wrres=null;
			private int channel=0;
			/**
			 * Half the window height. The window at a row spans sewidth rows above and below it,
			 * clipped at the image edges.
			 */
			private int sewidth=0;
			/**
			 * Rank as a fraction in [0,1], converted from the integer percentage.
			 */
			private double rank=0;
			private int minx;
			private int maxx;
			private int type;
			private int width;
			private int height;
			private short[] shortbufferin=null;
			private short[] shortbufferout=null;
			private byte[] bytebufferin=null;
			private byte[] bytebufferout=null;
			/**
			 * Count per sample value of the current window. It must be all zero at the start of
			 * each column, and run empties it again after every column.
			 */
			private int[] Hist=null;
			public Object lock=new Object();
			/**
			 * Sample value found by FindFlagLevel; run writes it to the output pixel.
			 */
			private int flag=-1;
			private int level;
			/**
			 * Smallest and largest values still present in Hist. They bound the scans in
			 * FindFlagLevel and narrow as rows leave the window.
			 */
			private int mini;
			private int maxi;
			private boolean Kill=false;

			public RankSegmentVerticalThread(){
			}

			/**
			 * Drops the buffers, sets the flag and wakes the thread; run then returns as soon as
			 * wait ends.
			 */
			public synchronized void Kill(){
				wrres=null;
				wr=null;
				shortbufferin=null;
				shortbufferout=null;
				bytebufferin=null;
				bytebufferout=null;
				Hist=null;
				Kill=true;
				synchronized(lock){
					lock.notify();
				}
			}

			public void setConditions(BufferedImage Original, BufferedImage Result, int sewidth, int rank, int minx, int maxx){
				// Full width to radius: width 5 gives 2, so the window is 5 rows. An even width
				// such as 4 also gives 2.
				this.sewidth=sewidth>>1;
				// For example 50 becomes 0.5, the median.
				this.rank=rank/100.0;
				this.minx=minx;
				this.maxx=maxx;
				type=Original.getType();
				width=Original.getWidth();
				height=Original.getHeight();
				bytebufferout=null;
				bytebufferin=null;
				shortbufferout=null;
				shortbufferin=null;
				wrres=null;
				wr=null;
				switch(Original.getType()){
					case BufferedImage.TYPE_3BYTE_BGR:
					case BufferedImage.TYPE_4BYTE_ABGR:
					case BufferedImage.TYPE_BYTE_GRAY:
						bytebufferin=((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
						bytebufferout=((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
						channel=Original.getRaster().getNumBands();
						// Histogram length matches the value range of the sample type, and is
						// reused if it already has that length.
						if(Hist==null || Hist.length!=256){
							Hist=new int[256];
						}
					break;
					case BufferedImage.TYPE_USHORT_GRAY:
						shortbufferin=((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
						shortbufferout=((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
						if(Hist==null || Hist.length!=65536){
							Hist=new int[65536];
						}
					break;
					case BufferedImage.TYPE_BYTE_BINARY:
						wr=Original.getRaster();
						wrres=Result.getRaster();
						if(Hist==null || Hist.length!=2){
							Hist=new int[2];
						}
					break;
					default:
						throw new IllegalArgumentException("Unsupported image type.");
				}
				// A reused histogram may hold counts from before, and run's bookkeeping assumes
				// every bin starts at zero.
				Arrays.fill(Hist, 0);
			}

			@Override
			public void run(){
				// Each task cycle registers as free, waits for a notify, then processes the strip
				// set by setConditions.
				while(true){
					synchronized(lock){
						try{
							// This is called while holding lock, so the caller's later notify on
							// lock cannot reach the thread before it is in wait; the notify
							// therefore cannot be lost.
							addFreeThread();
							lock.wait();
						}catch (InterruptedException e){
							e.printStackTrace();
						}
					}
					if(Kill) return;
					int x,y;
					int end;
					int auxnext;
					int widthchannel;
					// Offset of sewidth rows in a single-band buffer. Indices are flat: pixel (x,
					// y) sits at y*width+x.
					int sewidthwidth=sewidth*width;
					int sewidthwidthchannel;
					int start;
					int posrank;
					int size;
					switch(type){
						case BufferedImage.TYPE_3BYTE_BGR:
						case BufferedImage.TYPE_4BYTE_ABGR:
							widthchannel=width*channel;
							// Offset of sewidth rows in an interleaved buffer, where pixel (x, y)
							// band c sits at (y*width+x)*channel+c.
							sewidthwidthchannel=sewidth*width*channel;
							for(x=minx;x<maxx;x++){
								for(int c=0;c<channel;c++){
									mini=255;
									maxi=0;
									// Index of row sewidth in this column and band, so the first
									// loop loads rows 0 to sewidth-1. Rows y+sewidth must exist,
									// so the column needs at least 2*sewidth rows.
									end=(x+sewidthwidth)*channel+c;
									for(y=(x)*channel+c;y<end;y+=widthchannel) {
										auxnext=bytebufferin[y]&0xFF;
										Hist[auxnext]++;
										if(auxnext>maxi){
											maxi=auxnext;
										}
										if(auxnext<mini){
											mini=auxnext;
										}
									}
									// Top edge: at output row y the window is rows 0 to y+sewidth.
									// Each step adds one row and nothing leaves. With sewidth 2
									// and rank 0.5, row 0 has size 3, so posrank is 1, the middle
									// of three.
									size=sewidth;
									for(y=(x)*channel+c;y<end;y+=widthchannel){
										auxnext=bytebufferin[y+sewidthwidthchannel]&0xFF;
										Hist[auxnext]++;
										if(auxnext>maxi){
											maxi=auxnext;
										}
										if(auxnext<mini){
											mini=auxnext;
										}
										size++;
										posrank=(int)(rank*size);
										FindFlagLevel(posrank, size);
										bytebufferout[y] =(byte)(flag);
									}
									// Full window of 2*sewidth+1 rows, so the position is fixed
									// and rounded. With sewidth 2 and rank 0.5, posrank =
									// (int)(2+0.5) = 2, the median of 5.
									posrank=(int)(rank*(2*sewidth)+0.5);
									size=(2*sewidth+1);
									start=end;
									end=(x+(height-sewidth)*width)*channel+c;
									for(y=start;y<end;y+=widthchannel){
										auxnext=bytebufferin[y+sewidthwidthchannel]&0xFF;
										Hist[auxnext]++;
										if(auxnext>maxi){
											maxi=auxnext;
										}
										if(auxnext<mini){
											mini=auxnext;
										}
										FindFlagLevel(posrank,size);
										bytebufferout[y] =(byte)(flag);
										// The row leaving the window is removed only after the
										// output is computed, because the current row's window
										// still contains it.
										Hist[bytebufferin[y-sewidthwidthchannel]&0xFF]--;
										// A removal can only empty the bins at the ends, so mini
										// and maxi move inward until they reach a non-empty bin
										// again.
										while(mini<maxi && Hist[mini]==0){
											mini++;
										}
										while(maxi>mini && Hist[maxi]==0){
											maxi--;
										}
									}
									// Bottom edge: nothing enters and one row leaves per step, so
									// the size falls from 2*sewidth. With sewidth 2 and rank 0.5
									// the first step uses size 4 and posrank 2.
									size=(2*sewidth);
									start=end;
									end=(x+(height)*width)*channel+c;
									for(y=start;y<end;y+=widthchannel){
										posrank=(int)(rank*(size));
										FindFlagLevel(posrank,size--);
										bytebufferout[y] =(byte)(flag);
										Hist[bytebufferin[y-sewidthwidthchannel]&0xFF]--;
										// These scans need no bound because the histogram still
										// holds the last sewidth rows at this point.
										while(Hist[mini]==0){
											mini++;
										}
										while(Hist[maxi]==0){
											maxi--;
										}
									}
									// Removes the last sewidth rows, which are still counted, so
									// Hist is all zero for the next band or column.
									for(y=start;y<end;y+=widthchannel){
										Hist[bytebufferin[y]&0xFF]--;
									}
								}
							}
						break;
						case BufferedImage.TYPE_BYTE_GRAY:
							// Same three-phase sweep as the interleaved case, with one band and a
							// stride of width.
							for(x=minx;x<maxx;x++){
								maxi=0;
								mini=255;
								end=(x+sewidthwidth);
								for(y=x;y<end;y+=width) {
									auxnext=bytebufferin[y]&0xFF;
									Hist[auxnext]++;
									if(maxi<auxnext){
										maxi=auxnext;
									}
									if(auxnext<mini){
										mini=auxnext;
									}
								}
								size=sewidth;
								for(y=x;y<end;y+=width){
									auxnext=bytebufferin[y+sewidthwidth]&0xFF;
									Hist[auxnext]++;
									if(maxi<auxnext){
										maxi=auxnext;
									}
									if(auxnext<mini){
										mini=auxnext;
									}
									size++;
									posrank=(int)(rank*size);
									FindFlagLevel(posrank, size);
									bytebufferout[y] =(byte)(flag);
								}
								posrank=(int)(rank*(2*sewidth)+0.5);
								size=(2*sewidth+1);
								start=end;
								end=(x+(height-sewidth)*width);
								for(y=start;y<end;y+=width){
									auxnext=bytebufferin[y+sewidthwidth]&0xFF;
									Hist[auxnext]++;
									if(maxi<auxnext){
										maxi=auxnext;
									}
									if(auxnext<mini){
										mini=auxnext;
									}
									FindFlagLevel(posrank,size);
									bytebufferout[y] =(byte)(flag);
									Hist[bytebufferin[y-sewidthwidth]&0xFF]--;
									while(maxi>mini && Hist[maxi]==0){
										maxi--;
									}
									while(mini<maxi && Hist[mini]==0){
										mini++;
									}
								}
								size=(2*sewidth);
								start=end;
								end=(x+(height)*width);
								for(y=start;y<end;y+=width){
									posrank=(int)(rank*(size));
									FindFlagLevel(posrank,size--);
									bytebufferout[y] =(byte)(flag);
									Hist[bytebufferin[y-sewidthwidth]&0xFF]--;
									while(Hist[maxi]==0){
										maxi--;
									}
									while(Hist[mini]==0){
										mini++;
									}
								}for(y=start;y<end;y+=width){
									Hist[bytebufferin[y]&0xFF]--;
								}
							}
						break;
						case BufferedImage.TYPE_USHORT_GRAY:
							// Same sweep over 16-bit samples, masked to 0 to 65535 so they index
							// the 65536-bin histogram.
							for(x=minx;x<maxx;x++){
								maxi=0;
								mini=65535;
								end=(x+sewidthwidth);
								for(y=x;y<end;y+=width) {
									auxnext=shortbufferin[y]&0xFFFF;
									Hist[auxnext]++;
									if(maxi<auxnext){
										maxi=auxnext;
									}
									if(auxnext<mini){
										mini=auxnext;
									}
								}
								size=sewidth;
								for(y=x;y<end;y+=width){
									auxnext=shortbufferin[y+sewidthwidth]&0xFFFF;
									Hist[auxnext]++;
									if(maxi<auxnext){
										maxi=auxnext;
									}
									if(auxnext<mini){
										mini=auxnext;
									}
									size++;
									posrank=(int)(rank*size);
									FindFlagLevel(posrank, size);
									shortbufferout[y] =(short)(flag);
								}
								posrank=(int)(rank*(2*sewidth)+0.5);
								size=(2*sewidth+1);
								start=end;
								end=(x+(height-sewidth)*width);
								for(y=start;y<end;y+=width){
									auxnext=shortbufferin[y+sewidthwidth]&0xFFFF;
									Hist[auxnext]++;
									if(maxi<auxnext){
										maxi=auxnext;
									}
									if(auxnext<mini){
										mini=auxnext;
									}
									FindFlagLevel(posrank,size);
									shortbufferout[y] =(short)(flag);
									Hist[shortbufferin[y-sewidthwidth]&0xFFFF]--;
									while(maxi>mini && Hist[maxi]==0){
										maxi--;
									}
									while(mini<maxi && Hist[mini]==0){
										mini++;
									}
								}
								size=(2*sewidth);
								start=end;
								end=(x+(height)*width);
								for(y=start;y<end;y+=width){
									posrank=(int)(rank*(size));
									FindFlagLevel(posrank,size--);
									shortbufferout[y] =(short)(flag);
									Hist[shortbufferin[y-sewidthwidth]&0xFFFF]--;
									while(Hist[maxi]==0){
										maxi--;
									}
									while(Hist[mini]==0){
										mini++;
									}
								}
								for(y=start;y<end;y+=width){
									Hist[shortbufferin[y]&0xFFFF]--;
								}
							}
						break;
						// Packed binary pixels are read and written through the raster by (x, y)
						// coordinates, so rows advance by 1 rather than by width. Values are 0 or
						// 1.
						case BufferedImage.TYPE_BYTE_BINARY:
							for(x=minx;x<maxx;x++){
								maxi=0;
								mini=1;
								end=(sewidth);
								for(y=0;y<end;y++) {
									auxnext=wr.getSample(x,y,0);
									Hist[auxnext]++;
									if(maxi<auxnext){
										maxi=auxnext;
									}
									if(auxnext<mini){
										mini=auxnext;
									}
								}
								size=sewidth;
								for(y=0;y<sewidth;y++){
									auxnext=wr.getSample(x,y+sewidth,0);
									Hist[auxnext]++;
									if(maxi<auxnext){
										maxi=auxnext;
									}
									if(auxnext<mini){
										mini=auxnext;
									}
									size++;
									posrank=(int)(rank*size);
									FindFlagLevel(posrank, size);
									wrres.setSample(x,y,0,flag);
								}
								posrank=(int)(rank*(2*sewidth)+0.5);
								size=(2*sewidth+1);
								start=(sewidth);
								end=(height-sewidth);
								for(y=start;y<end;y++){
									auxnext=wr.getSample(x,y+sewidth,0);
									Hist[auxnext]++;
									if(maxi<auxnext){
										maxi=auxnext;
									}
									if(auxnext<mini){
										mini=auxnext;
									}
									FindFlagLevel(posrank,size);
									wrres.setSample(x,y,0,flag);
									// Removes the row that leaves the window, as in the other
									// types.
									Hist[wr.getSample(x,y-sewidth,0)]--;
									while(maxi>mini && Hist[maxi]==0){
										maxi--;
									}
									while(mini<maxi && Hist[mini]==0){
										mini++;
									}
								}
								size=(2*sewidth);
								start=end;
								end=(height);
								for(y=start;y<end;y++){
									posrank=(int)(rank*(size));
									FindFlagLevel(posrank,size--);
									wrres.setSample(x,y,0,flag);
									Hist[wr.getSample(x,y-sewidth,0)]--;
									while(Hist[maxi]==0){
										maxi--;
									}
									while(Hist[mini]==0){
										mini++;
									}
								}for(y=start;y<end;y++){
									Hist[wr.getSample(x,y,0)]--;
								}
							}
						break;
						default:
							throw new IllegalArgumentException("Image type not supported.");
					}
				}
			}

			/**
			 * Sets flag to the value at 0-based sorted position posrank among max samples in Hist.
			 * For example, with two 3s and one 7 and posrank 2, the lower scan visits positions 0
			 * and 1 in bin 3 and then position 2 in bin 7, so flag is 7.
			 */
			private void FindFlagLevel(int posrank, int max){
				int nb=-1;
				// Below the median it counts up from mini, otherwise down from maxi, so the walk
				// starts at the end nearer the target.
				if(rank<0.5){
					for(flag=mini;Hist[flag]==0;flag++);
					// nb is the position of the last sample passed; the loop stops inside a bin
					// when nb reaches posrank or when the bin is used up.
					for(level=1,nb++;level<Hist[flag]&&nb<posrank;level++,nb++);
					while(nb<posrank){
						for(flag=flag+1;Hist[flag]==0;flag++);
						for(level=1,nb++;level<Hist[flag]&&nb<posrank;level++,nb++);
					}
				}else{
					for(flag=maxi;Hist[flag]==0;flag--);
					// max-- makes max the index of the top sample; it then counts down one per
					// sample until it equals posrank.
					for(level=1,max--;level<Hist[flag]&&posrank<max;level++,max--);
					while(posrank<max){
						for(flag=flag-1;Hist[flag]==0;flag--);
						for(level=1,max--;level<Hist[flag]&&posrank<max;level++,max--);
					}
				}
			}
		}

		/**
		 * Worker pool, sized by the last nbCPU passed to Filter.
		 */
		private RankSegmentVerticalThread[] threads=null;
		/**
		 * Number of workers parked since the last reset; updated only through addFreeThread, under
		 * this object's monitor.
		 */
		private int nbFreeThreads=0;
		/**
		 * Full window height, as set by setStructuringElement or Parameters; the workers halve it.
		 */
		private int sewidth=0;
		/**
		 * Rank as an integer percentage.
		 */
		private int rank;
				
		@Override
		public void Kill(){
			// Wakes each worker so it returns, then drops the pool so the next Filter builds a new
			// one.
			if(threads!=null){
				for(int i=0;i<threads.length;i++){
					threads[i].Kill();
				}
				Arrays.fill(threads, null);
				threads=null;
			}
		}

		public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU){
			setStructuringElement(se);
			return Filter(source,nbCPU);
		}

		public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU){
			setStructuringElement(se);
			Filter(source,result,nbCPU);
		}

		@Override
		public BufferedImage Filter(BufferedImage source, int nbCPU){
			// The result comes from ImageNew.Same(source) and must then pass the dimension and
			// type check in the five-argument Filter.
			BufferedImage result=ImageNew.Same(source);
			Filter(source,result,nbCPU);
			return result;
		}

		@Override
		public void Filter(BufferedImage source, BufferedImage result, int nbCPU){
			// Zero means neither setStructuringElement nor Parameters has set a width yet.
			if(sewidth==0){
				throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
			}
			Filter(source,sewidth,rank,result,nbCPU);
		}

		public void Filter(BufferedImage source, int sewidth, int rank, BufferedImage result, int nbCPU){
			if(!ImageTools.areDimensionsAndTypeEqual(source, result)){
				throw new IllegalArgumentException("Image source and result have different dimensions.");
			}
			// Stores the values, so later calls without them reuse this width and rank.
			Parameters(sewidth,rank);
			//If the way of allocation of the threads changed, reset the threads
			if(threads==null || threads.length!=nbCPU){
				nbFreeThreads=0;
				if(threads!=null) for(int i=0;i<threads.length;i++) threads[i].Kill();
				threads=null;
				threads=new RankSegmentVerticalThread[nbCPU];
				for(int i=0;i<nbCPU;i++){
					threads[i]=new RankSegmentVerticalThread();
					threads[i].start();
				}
				// Blocks until each new worker has parked in wait, so the notifies below reach a
				// waiting thread.
				synchronized(this){
					while(nbFreeThreads!=nbCPU){
						try{
							wait();
						}catch (InterruptedException e){
							e.printStackTrace();
						}
					}
				}
			}
			// Resets the counter, so from here it counts workers that have finished their strip
			// and parked again.
			nbFreeThreads=0;
			//Launching the tasks
			int i;
			// Strips of width/nbCPU columns, with the last taking the rest: width 100 and 3
			// threads give [0,33), [33,66) and [66,100).
			int step=source.getWidth()/nbCPU;
			for(i=0;i<nbCPU-1;i++){
				threads[i].setConditions(source, result, sewidth, rank, i*step, (i+1)*step);
				synchronized(threads[i].lock){
					threads[i].lock.notify();
				}
			}
			threads[i].setConditions(source, result, sewidth, rank, i*step, source.getWidth());
			synchronized(threads[i].lock){
				threads[i].lock.notify();
			}
			//Waiting for result
			synchronized(this){
				// Returns only when every worker has called addFreeThread again, so the result
				// image is complete.
				while(nbFreeThreads!=nbCPU){
					try{
						wait();
					}catch (InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		}

		public DV Filter(DV source, int nbCPU){
			throw new Error("Empty method, not implemented (yet)");
		}

		@Override
		public void Filter(DV source, DV result, int nbCPU){
			throw new Error("Empty method, not implemented (yet)");
		}

		public DV Filter(DV source, StructuringElement3D se, int nbCPU){
			throw new Error("Empty method, not implemented (yet)");
		}

		public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU){
			throw new Error("Empty method, not implemented (yet)");
		}

		public StructuringElement3D getStructuringElement3D(){
			return null;
		}

		public void setStructuringElement3D(StructuringElement3D se){
			return;
		}

		/**
		 * Called by workers while they hold their own lock; the notify wakes a Filter caller
		 * waiting on this object.
		 */
		protected synchronized void addFreeThread(){
			nbFreeThreads++;
			notify();
		}

		@Override
		public StructuringElement getStructuringElement(){
			// Passes half the stored full width, paired with the vertical constant.
			return new StructuringElement(sewidth/2, StructuringElement.VERTICAL);
		}

		@Override
		public void setStructuringElement(StructuringElement ES){
			// Stores the size as the full window height.
			this.sewidth=ES.getSize();
		}

		@Override
		public void Parameters(Object...Parameters){
			// Expects the full window height and then the rank percentage, both Integer; any other
			// type fails at the cast.
			if(Parameters.length!=2){
				throw new IllegalArgumentException("Exactly 2 parameter required.");
			}
			sewidth=(Integer)Parameters[0];
			rank=(Integer)Parameters[1];
		}

		@Override
		public List<Object> Parameters() {
			// Returns the same two values in the order Parameters(Object...) reads them.
			List<Object> params=new ArrayList<Object>(2);
			params.add(sewidth);
			params.add(rank);
			return params;
		}

		@Override
		public int BorderEffectSizeX(){
			throw new IllegalStateException("Method not implemented (yet).");
		}

		@Override
		public int BorderEffectSizeY(){
			throw new IllegalStateException("Method not implemented (yet).");
		}

		@Override
		public int BorderEffectSizeZ(){
			throw new IllegalStateException("Method not implemented (yet).");
		}

		@Override
		public MorphoFilter Clone(){
			throw new UnsupportedOperationException("Not supported (yet).");
		}
}
