/*
 * Splits a gray-level image or a one-channel byte volume into fuzzy zones: connected regions grown
 * from a seed pixel that take in each reachable pixel whose value lies within fuzzy of the seed's
 * value, and paints each accepted zone with its seed value. A pool of worker threads scans bands
 * of rows (or slices) and proposes candidate zones that may overlap; the calling thread then sorts
 * all candidates and accepts them greedily on a shared label map, so no pixel ends up in two
 * accepted zones. These rounds repeat until no unclaimed pixel remains. Workers park on their own
 * lock objects and report back through addFreeThread, so each Reduce call sets conditions on every
 * worker before notifying it and then waits until all are free again. Color images are handled one
 * channel at a time, and the zones, the label map and a size-weighted mean zone probability stay
 * readable through the accessors until the next call.
 */
package processing.reducer;

import arrays.ArrayComparator;
import arrays.ArrayTools;

import characterization.textures.statisticalmatrices.FuzzyZone;
import characterization.textures.statisticalmatrices.FuzzyZone3D;
import characterization.textures.statisticalmatrices.FuzzyZone3DComparator;
import characterization.textures.statisticalmatrices.FuzzyZoneComparator;

import dv.DV;
import dv.DvNew;

import images.ImageConverter;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lists.ListOperations;
import lists.Queue;

import mathematics.functions.AbsConcave;
import mathematics.functions.AbsConvex;
import mathematics.functions.Function1D;
import mathematics.functions.LinearFunction;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import utils.memory.MemoryInfo;

/**
 * One instance serves one Reduce call at a time: the worker pools, scratch lists, label map and
 * counter are fields shared by all calls. Call Kill or KillThreads to stop the workers.
 */
public class FuzzyGLR implements ColorReducer{
/**
 * Initial fuzzy value; the constructor always replaces it.
 */
public static final int FV=-1;
	/**
	 * Label of a pixel that no accepted zone has claimed yet. Accepted zones get labels from
	 * counter, which starts at 1, so the two never clash.
	 */
	private final int ToProcess=0;

	private FuzzyGLRthread[] threads=null;
	private FuzzyGLR_3Dbyte_Thread[] threads3dbyte=null;
	/**
	 * Number of workers currently parked on their locks. It is increased only inside addFreeThread
	 * under this object's monitor and reset to 0 before each dispatch, and the caller waits until
	 * it reaches nbCPU.
	 */
	private int nbFreeThreads=0;
	private int fuzzy=FV;
	private int neighborhood=4;
	/**
	 * Zones kept by the last 2D Reduce call; listmp only gathers the workers' candidates of one
	 * round.
	 */
	private List<FuzzyZone > finallist=null;
	private List<FuzzyZone > listmp=null;
	private List<FuzzyZone3D > finallist3d=null;
	private List<FuzzyZone3D > listmp3d=null;
	private FuzzyZoneComparator comparator=null;
	private FuzzyZone3DComparator comparator3d=null;
	/**
	 * Label map with one int per pixel or voxel: ToProcess for unclaimed, the counter label of the
	 * accepting zone, or what the comparison with ForbiddenValue wrote. It is reused when the
	 * length matches.
	 */
	private int[] processmap=null;
	/**
	 * probabilities[d] is the function value at d, for d from 0 to fuzzy. Growth only takes values
	 * within fuzzy of the seed, so every |seed - value| used as an index stays in range.
	 */
	private double[] probabilities=null;
	/**
	 * Size-weighted mean zone probability of the last call, or -1 after a call with a null result.
	 */
	private double probability=-1;
	/**
	 * Next label for an accepted zone. Workers read it too and write it temporarily into their own
	 * processed copies while growing.
	 */
	private int counter=-1;
	private ListOperations<FuzzyZone> listop=null;
	private ListOperations<FuzzyZone3D> listop3d=null;
	/**
	 * FullZoneComputation makes workers build a small image of each candidate zone.
	 * AggressiveMemoryRelease drops old zone data and forces garbage collection. MemorySafety
	 * triggers a collection when memory use passes a threshold.
	 */
	public boolean FullZoneComputation=false;
	public boolean AggressiveMemoryRelease=false;
	public boolean MemorySafety=false;
	private MemoryInfo meminfo=null;
	/**
	 * Function tag appended by ID().
	 */
	private final String fid;
	
	
	/**
	 * Accepts only 4, 6, 8 or 26 as neighborhood. The function must be exactly LinearFunction,
	 * AbsConvex or AbsConcave; the class is compared with ==, so subclasses are rejected. fuzzy
	 * must be at least -1 for the table allocation to succeed.
	 */
	public FuzzyGLR(int fuzzy,int neighborhood,Function1D function)
	{
		this.fuzzy=fuzzy;
		
		switch(neighborhood)
		{
			case(4):
			case(6):
			case(8):
			case(26):
				this.neighborhood=neighborhood;
				break;
			default:
				throw new IllegalArgumentException("Incorrect neighborhood value.");
		}
		
		// Precomputes the weight of every allowed difference: with fuzzy 3 the table holds
		// Compute(0) to Compute(3).
		probabilities=new double[fuzzy+1];
		for(int x=0;x<probabilities.length;x++) probabilities[x]=function.Compute((double)x);
		
		// Builds the tag from the class and fuzzy, plus the function's first coefficient cast to
		// int for the two Abs functions. For example, fuzzy 3 with LinearFunction gives
		// LinearFunction_3.
		if(function.getClass()==LinearFunction.class) this.fid="LinearFunction_"+fuzzy;
		else if(function.getClass()==AbsConvex.class) this.fid="AbsConvex_"+fuzzy+"_"+((int)function.Coefficient(0, (double[])null));
		else if(function.getClass()==AbsConcave.class) this.fid="AbsConcave"+fuzzy+"_"+((int)function.Coefficient(0, (double[])null));
		else throw new IllegalArgumentException("Function not supported (yet).");
	}
	
	/**
	 * Allocates the output with ImageNew.Same and fills it through the two-image overload.
	 */
	@Override
	public BufferedImage Reduce(BufferedImage source, int ForbiddenValue,int nbCPU)
	{
		BufferedImage result=ImageNew.Same(source);
		Reduce(source,result, ForbiddenValue,nbCPU);
		return result;
	}
	
	/**
	 * Runs in one of two modes. With a null result, one worker pass lists every candidate zone,
	 * possibly overlapping, and nothing is painted. Otherwise, rounds of candidate search and
	 * greedy acceptance run until the map holds no ToProcess entry, painting each accepted zone
	 * with its seed value. nbCPU must be at least 1, since it divides the height.
	 */
	@Override
	public void Reduce(BufferedImage source, BufferedImage result,int ForbiddenValue,int nbCPU)
	{
		final int width=source.getWidth();
		final int height=source.getHeight();
		final int length=width*height;
		// Reallocates the label map only when the pixel count changes; its contents are rewritten
		// below either way.
		if(processmap==null || processmap.length!=length)
		{
			processmap=null;
			processmap=new int[length];
		}
		// Lists and helpers are created on the first 2D call and again after Kill, which nulls
		// them.
		if(listop==null )
		{
			comparator=new FuzzyZoneComparator();
			finallist=new LinkedList<FuzzyZone >();
			listmp=new LinkedList<FuzzyZone >();
			listop=new ListOperations<FuzzyZone>();
		}
		// Zones from the previous call are dropped here, so a list returned earlier by FuzzyZones
		// is emptied as well.
		finallist.clear();
		
		// Frees the image each worker built for its last candidates and empties the worker lists
		// before asking for a collection.
		if(this.AggressiveMemoryRelease && threads!=null)
		{
			for(int i=0;i<threads.length;i++)	
				{
					Iterator<FuzzyZone> iter=threads[i].list.iterator();
					while(iter.hasNext())
					{
						FuzzyZone fz=iter.next();
						if(fz.Zone!=null) fz.Zone.flush();
						fz.Zone=null;
						fz=null;
					}
					threads[i].list.clear();
				}
			System.runFinalization();
			System.gc();

			
		}
		
		// Labels restart at 1 on each call, which keeps them apart from ToProcess (0).
		counter=1;
		
		// A new pool is started only when the requested worker count changes, and KillThreads
		// stops the 3D pool as well. Each new worker calls addFreeThread once it is parked, which
		// is what the wait below counts.
		if(threads == null || threads.length!=nbCPU)
		{
			nbFreeThreads=0;
			KillThreads();
			threads=new FuzzyGLRthread[nbCPU];
			for(int i=0;i<nbCPU;i++) (threads[i]=new FuzzyGLRthread()).start();
			synchronized(this){while(nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e){e.printStackTrace();}} }
			
		}
		
		int i;
		
		// Rows are split into equal bands and the last worker takes the remainder: height 10 with
		// 3 workers gives step 3 and bands 0-3, 3-6 and 6-10. With more workers than rows, step is
		// 0 and the last worker scans every row.
		final int step=source.getHeight()/nbCPU;
		byte[] bbin=null,bbout=null,cbin=null,cbout=null;
		BufferedImage tmpgray=null,tmpres=null;
		

		
		// Listing-only mode: the candidates of a single round are returned as they are, without
		// the greedy selection, so they may overlap.
		if(result==null)
		{
			nbFreeThreads=0;
			
			switch(source.getType())
			{
				case(BufferedImage.TYPE_BYTE_GRAY):
					
					bbin=((DataBufferByte)source.getRaster().getDataBuffer()).getData();
					// Fills processmap from a comparison of every pixel with ForbiddenValue. Only
					// entries equal to ToProcess can later be seeded or grown into.
					ArrayComparator.CompareUnsigned(bbin, "==", ForbiddenValue, -1, 0, processmap);
					
					bbin=null;
					i=0;
					// Each worker gets its band and its own copy of the map before its lock is
					// notified. The notify is taken under the lock the worker waits on, and the
					// worker releases that lock only by waiting, so the wake-up cannot be missed.
					while(i<nbCPU-1) 
					{
						threads[i].setConditions(source,processmap,i*step,(i+1)*step);
						synchronized(threads[i].lock){threads[i].lock.notify();i++;}	
					}
					threads[i].setConditions(source,processmap,i*step,source.getHeight());
					synchronized(threads[i].lock){threads[i].lock.notify();}
					
					// Blocks until every worker has finished its band and parked again; i is reset
					// here for the merge loop.
					synchronized(this){while(nbFreeThreads!=nbCPU) {try {		wait();	} catch (InterruptedException e){e.printStackTrace();}} i=0;}

					for(;i<nbCPU;i++) finallist.addAll(threads[i].list);
					
					// -1 marks that no probability was computed in this mode.
					probability=-1;
					
					
					break;

				default:
					throw new IllegalArgumentException("Image type not supported (yet).");
			}
			return;
		}
		
		// surface counts the pixels of accepted zones, and probability sums zone probability times
		// zone size, so their ratio is the mean over claimed pixels.
		int surface=0;
		Queue<CoordinatesWeighted> queue=new Queue<CoordinatesWeighted>();
		Queue<CoordinatesWeighted> zone=new Queue<CoordinatesWeighted>();	
		probability=0;double proba=0;
		FuzzyZone[] fza;FuzzyGLRthread thread;
		FuzzyZone fz;
		int x,channels;
		
		
		// MemoryInfo is created only once MemorySafety is on.
		if(MemorySafety && meminfo==null)meminfo=new MemoryInfo();
		
		switch(source.getType())
		{
			case(BufferedImage.TYPE_BYTE_GRAY):
				bbin=((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				bbout=((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				ArrayComparator.CompareUnsigned(bbin, "==", ForbiddenValue, -1, 0, processmap);
				
				// In each round, workers propose candidates only from pixels that are still
				// unclaimed. The round repeats while the map holds any ToProcess entry.
				do
				{
					nbFreeThreads=0;
					i=0;

					while(i<nbCPU-1) 
					{
						threads[i].setConditions(source,processmap,i*step,(i+1)*step);
						synchronized(threads[i].lock){threads[i].lock.notify();i++;}	
					}
					threads[i].setConditions(source,processmap,i*step,source.getHeight());
					synchronized(threads[i].lock){threads[i].lock.notify();}
					
					
					synchronized(this){while(nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e){e.printStackTrace();}}}
					
					// Optional collection when MemoryInfo reports more than 83 percent.
					if(MemorySafety && 83<meminfo.Percentage()) System.gc();
					
					listmp.clear();
					for(i=0;i<nbCPU;i++) listmp.addAll(threads[i].list);

					// All candidates of the round are sorted with FuzzyZoneComparator. This order
					// decides which of two overlapping candidates is accepted.
					fza=listmp.toArray(new FuzzyZone[listmp.size()]);
					Arrays.sort(fza,comparator);

					
					// Worker 0 is parked on its lock by now, so its processed array and its
					// Process method serve as scratch space for the selection. Its wm1 and wp1
					// still hold the values derived from this image's width during its last run.
					thread=threads[0];
					System.arraycopy(processmap, 0, thread.processed, 0, processmap.length);

					
					for(x=0;x<fza.length;x++)
					{
						fz=fza[x];
						
						// A candidate whose seed was already claimed by a zone accepted earlier in
						// this round is skipped.
						if(thread.processed[fz.Pos]==ToProcess)
						{
							queue.Push(new CoordinatesWeighted(fz.X,fz.Y,0,fz.Pos,fz.Color));
							// The candidate is regrown on the current map, where accepted zones
							// carry non-zero labels and block growth. It is kept only if the
							// regrown zone has its original size, meaning none of its pixels was
							// taken in the meantime. Example: a candidate of 12 pixels that now
							// regrows to 9 is rejected, and its 9 pixels are set back to ToProcess
							// for the next round.
							if(thread.Process(fz.X,fz.Y,fz.Color,bbin, width, height, queue,zone,counter) && zone.size()==fz.Size)
							{
								this.finallist.add(fz);
								probability+=(fz.Probability*fz.Size);
								surface+=fz.Size;
								while(zone.isEmpty()==false) bbout[zone.FrontPop().Pos]=(byte)fz.Color;
								// counter advances only here, so each accepted zone keeps a
								// distinct label in the map.
								counter++;
							}
							else
							{
								while(zone.isEmpty()==false) thread.processed[zone.FrontPop().Pos]=ToProcess;
							}
						}
					}
					
					
					// Accepted labels go back to the shared map, which the next round copies to
					// every worker.
					System.arraycopy(thread.processed, 0, processmap, 0, processmap.length);
					
				}while( ArrayTools.Contains(processmap, ToProcess) );
				// Turns the sum into a size-weighted mean: zones of 4 pixels at 0.5 and 6 pixels
				// at 1.0 give (2+6)/10 = 0.8. If no zone was accepted, surface is 0 and the result
				// is NaN.
				probability/=(double)surface;
				bbout=null;bbin=null;
				
				break;
			// Color images are reduced channel by channel through a gray scratch image with the
			// same rounds. Each channel restarts from its own forbidden mask, while labels keep
			// counting up.
			case(BufferedImage.TYPE_3BYTE_BGR):	
			case(BufferedImage.TYPE_4BYTE_ABGR):
				
				channels=source.getRaster().getNumBands();
				proba=0;
				
				// tmpgray receives the current channel, and tmpres collects its painted zones
				// before they are copied into channel c of result.
				tmpgray=new BufferedImage(width, height,BufferedImage.TYPE_BYTE_GRAY);
				tmpres=ImageNew.Same(tmpgray);
				for(int c=0;c<channels;c++)
				{
					ImageConverter.Channel(source, c,tmpgray);
					cbin=((DataBufferByte)tmpgray.getRaster().getDataBuffer()).getData();
					cbout=((DataBufferByte)tmpres.getRaster().getDataBuffer()).getData();
					ArrayComparator.CompareUnsigned(cbin, "==", ForbiddenValue, -1, 0, processmap);

					do
					{
						nbFreeThreads=0;
						i=0;
						while(i<nbCPU-1) {threads[i].setConditions(tmpgray,processmap,i*step,(i+1)*step);synchronized(threads[i].lock){threads[i].lock.notify();i++;}	}
						threads[i].setConditions(tmpgray,processmap,i*step,tmpgray.getHeight());
						synchronized(threads[i].lock){threads[i].lock.notify();}
						
						synchronized(this){while(nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e){e.printStackTrace();}}}

						// The threshold here is 90 percent rather than 83.
						if(this.MemorySafety  && 90<meminfo.Percentage()) System.gc();
						
						listmp.clear();
						for(i=0;i<nbCPU;i++) listmp.addAll(threads[i].list);

						fza=listmp.toArray(new FuzzyZone[listmp.size()]);
						Arrays.sort(fza,comparator);
						
						thread=threads[0];
						System.arraycopy(processmap, 0, thread.processed, 0, processmap.length);
						
						for(x=0;x<fza.length;x++)
						{
							fz=fza[x];
							if(thread.processed[fz.Pos]==ToProcess)
							{
								queue.Push(new CoordinatesWeighted(fz.X,fz.Y,0,fz.Pos,fz.Color));
								if(thread.Process(fz.X,fz.Y,fz.Color,cbin,width, height,queue,zone,counter) && zone.size()==fz.Size)
								{
									this.finallist.add(fz);
									proba+=(fz.Probability*fz.Size);
									surface+=fz.Size;
									while(zone.isEmpty()==false)cbout[zone.FrontPop().Pos]=(byte)fz.Color;
									counter++;
								}
								else
								{
									while(zone.isEmpty()==false) thread.processed[zone.FrontPop().Pos]=ToProcess;
								}
							}
						}
						System.arraycopy(thread.processed, 0, processmap, 0, processmap.length);
						
					}while( ArrayTools.Contains(processmap, ToProcess) );
					// Adds this channel's size-weighted mean, then resets the sums for the next
					// channel.
					probability+=(proba/surface);
					cbout=null;cbin=null;
					surface=0;proba=0;

					ImageNew.Copy(tmpres, result, c);
				}
				// The final value is the plain average of the channel means; for example, 0.8, 0.6
				// and 0.7 give 0.7.
				probability/=(double)channels;
				bbout=null;bbin=null;
				break;
			default:throw new IllegalArgumentException("Image type not supported (yet).");
		}

	}
	
	@Override
	public DV Reduce( DV source, int ForbiddenValue,int nbCPU)
	{
		DV result=DvNew.Same(source);
		Reduce(source,result, ForbiddenValue,nbCPU);
		return result;
	}
	
	/**
	 * Volume version of the 2D method. It requires one channel and byte type 8, splits the work
	 * along z, and follows the same listing-only or greedy rounds.
	 */
	@Override
	public void Reduce(DV source, DV result, int ForbiddenValue,int nbCPU)
	{
		final int width=source.SizeX;
		final int height=source.SizeY;
		final int depth=source.SizeZ;
		final int length=source.Length;
		
		if(source.Channel!=1)throw new IllegalArgumentException("Only 1 channel required") ;
		
		if(processmap==null || processmap.length!=length){	processmap=null;	processmap=new int[length];}
		if(listop3d==null )
		{
			comparator3d=new FuzzyZone3DComparator();
			finallist3d=new LinkedList<FuzzyZone3D >();
			listmp3d=new LinkedList<FuzzyZone3D >();
			listop3d=new ListOperations<FuzzyZone3D>();
		}
		finallist3d.clear();
		
		
		// Besides freeing zone data, drops each worker's map and source, so the next setConditions
		// allocates a fresh copy.
		if(this.AggressiveMemoryRelease && threads3dbyte!=null)
		{
			for(int i=0;i<threads3dbyte.length;i++)	
				{
					Iterator<FuzzyZone3D> iter=threads3dbyte[i].list.iterator();
					while(iter.hasNext())
					{
						FuzzyZone3D fz=iter.next();
						if(fz.Zone!=null) fz.Zone.Kill();
						fz.Zone=null;
						fz=null;
					}
					threads3dbyte[i].list.clear();
					threads3dbyte[i].processed=null;
					threads3dbyte[i].source=null;
				}
			System.runFinalization();
			System.gc();
		}
		
		counter=1;
		
		// Restarting the 3D pool also stops the 2D pool through KillThreads.
		if(threads3dbyte == null || threads3dbyte.length!=nbCPU)
		{
			nbFreeThreads=0;
			KillThreads();
			threads3dbyte=new FuzzyGLR_3Dbyte_Thread[nbCPU];
			for(int i=0;i<nbCPU;i++) (threads3dbyte[i]=new FuzzyGLR_3Dbyte_Thread()).start();
			synchronized(this){while(nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e){e.printStackTrace();}} }		
		}
		
		int i;
		
		// Slices are banded like rows in 2D: depth 10 with 4 workers gives step 2, and the last
		// worker takes slices 6 to 9.
		final int step=depth/nbCPU;
		byte[] bbin=null,bbout=null;

		if(result==null)
		{
			nbFreeThreads=0;
			switch(source.Type)
			{
				case(8):
					bbin=source.getDataBufferByte(0);
					ArrayComparator.CompareUnsigned(bbin, "==", ForbiddenValue, -1, 0, processmap);
					
					i=0;
					while(i<nbCPU-1) 
					{
						threads3dbyte[i].setConditions(bbin, width, height, depth, processmap, i*step,(i+1)*step);
						synchronized(threads3dbyte[i].lock){threads3dbyte[i].lock.notify();i++;}	
					}
					threads3dbyte[i].setConditions(bbin,width, height, depth, processmap,i*step, depth);
					synchronized(threads3dbyte[i].lock){threads3dbyte[i].lock.notify();bbin=null;}
					
					
					synchronized(this){while(nbFreeThreads!=nbCPU) {try {		wait();	} catch (InterruptedException e){e.printStackTrace();}}}

					switch(source.Type)
					{
						case(8):
							for(i=0;i<nbCPU;i++) finallist3d.addAll(threads3dbyte[i].list);
							break;
						default:
							throw new IllegalArgumentException("DV type not supported (yet).");
					}
					
					probability=-1;
					break;

				default:
					throw new IllegalArgumentException("DV type not supported (yet).");
			}
			return;
		}
		
		int surface=0;
		Queue<CoordinatesWeighted> queue=new Queue<CoordinatesWeighted>();
		Queue<CoordinatesWeighted> zone=new Queue<CoordinatesWeighted>();	
		probability=0;
		FuzzyZone3D[] fza;FuzzyGLR_3Dbyte_Thread thread;
		FuzzyZone3D fz;
		int x;		
		
		if(MemorySafety && meminfo==null)meminfo=new MemoryInfo();
		

		switch(source.Type)
		{
			case(8):
				bbin=source.getDataBufferByte(0);
				bbout=result.getDataBufferByte(0);
				ArrayComparator.CompareUnsigned(bbin, "==", ForbiddenValue, -1, 0, processmap);
				
				do
				{
					nbFreeThreads=0;
					i=0;

					while(i<nbCPU-1) 
					{
						// The byte buffer is fetched from source on each dispatch; the rest
						// follows the 2D rounds.
						threads3dbyte[i].setConditions(source.getDataBufferByte(0),width,height,depth,processmap,i*step,(i+1)*step);
						synchronized(threads3dbyte[i].lock){threads3dbyte[i].lock.notify();i++;}	
					}
					threads3dbyte[i].setConditions(source.getDataBufferByte(0),width, height, depth, processmap,i*step,depth);
					synchronized(threads3dbyte[i].lock){threads3dbyte[i].lock.notify();}
					
					
					synchronized(this){while(nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e){e.printStackTrace();}}}
					
					if(MemorySafety && 83<meminfo.Percentage()) System.gc();
					
					listmp3d.clear();
					for(i=0;i<nbCPU;i++) listmp3d.addAll(threads3dbyte[i].list);

					fza=listmp3d.toArray(new FuzzyZone3D[listmp3d.size()]);
					Arrays.sort(fza,comparator3d);

					
					thread=threads3dbyte[0];
					System.arraycopy(processmap, 0, thread.processed, 0, processmap.length);

					for(x=0;x<fza.length;x++)
					{
						fz=fza[x];

						if(thread.processed[fz.Pos]==ToProcess)
						{
							queue.Push(new CoordinatesWeighted(fz.X,fz.Y,fz.Z,fz.Pos,fz.Color));
							// Same acceptance test as in 2D, using the 3D growth and the voxel
							// count.
							if(thread.Process(fz.X,fz.Y,fz.Z,fz.Color,bbin, width, height, depth,queue,zone,counter) && zone.size()==fz.Size)
							{
								this.finallist3d.add(fz);
								probability+=(fz.Probability*fz.Size);
								surface+=fz.Size;
								while(zone.isEmpty()==false) bbout[zone.FrontPop().Pos]=(byte)fz.Color;
								counter++;
							}
							else
							{
								while(zone.isEmpty()==false) thread.processed[zone.FrontPop().Pos]=ToProcess;
							}
							fz=null;
						}
					}
					
					
					System.arraycopy(thread.processed, 0, processmap, 0, processmap.length);
					
					// Local references and the candidate list are released before the next round.
					fza=null;thread=null;
					listmp3d.clear();
					
				}while( ArrayTools.Contains(processmap, ToProcess) );
				probability/=(double)surface;
				bbout=null;bbin=null;
				break;

			default:throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}
	
	
	/**
	 * Called by each worker right before it parks; it wakes the caller waiting on this object.
	 */
	protected synchronized void addFreeThread(){ nbFreeThreads++;notify();}
	public void ThreadsKiller(){KillThreads();}
	/**
	 * Kills every worker of both pools and forgets them, so the next Reduce starts a new pool.
	 */
	public void KillThreads()
	{
		if(this.threads==null && this.threads3dbyte==null ) return;
		if(threads!=null) for(int i=0;i<threads.length;i++){threads[i].Kill();threads[i]=null;}
		if(this.threads3dbyte!=null) for(int i=0;i<threads3dbyte.length;i++){threads3dbyte[i].Kill();threads3dbyte[i]=null;}
		threads=null;
		threads3dbyte=null;
	}
	
	/**
	 * Stops all workers and releases the lists, comparators, label map and probability table.
	 */
	public void Kill()
	{
		KillThreads();
		
		if(this.finallist!=null)
		{
			this.finallist.clear();
			listmp.clear();
			comparator=null;
			this.finallist=null;
			this.listmp=null;
			this.listop=null;
		}
		if(this.finallist3d!=null)
		{
			this.finallist3d.clear();
			listmp3d.clear();
			comparator3d=null;
			this.finallist3d=null;
			this.listmp3d=null;
			this.listop3d=null;
		}
		
		
		processmap=null;
		probabilities=null;
	}
	
	/**
	 * The accessors return live fields, not copies. The lists are cleared by the next call, and
	 * Zones holds the label map of the last processed channel.
	 */
	public List<FuzzyZone> FuzzyZones(){return this.finallist;}
	public List<FuzzyZone3D> FuzzyZones3D(){return this.finallist3d;}
	public double Probability(){return this.probability;}
	public int[] Zones(){return this.processmap;}

	
	/**
	 * Worker for 2D gray images. After setConditions and a notify, it scans its band of rows on a
	 * private copy of the map and lists every candidate zone seeded there. Candidates may extend
	 * beyond the band and may overlap each other.
	 */
	private class FuzzyGLRthread extends Thread
	{
		/**
		 * Private copy of the label map. Growth marks pixels in it and undoes the marks
		 * afterwards.
		 */
		private int[] processed=null;
		public List<FuzzyZone> list =new LinkedList<FuzzyZone>();
		public List<FuzzyZone3D> list3d =new LinkedList<FuzzyZone3D>();
		private BufferedImage source;
		public double probability=-1;
		public int surface=0;
		private int nbzones=-1;
		private int start,end;
		
		/**
		 * Row offsets: pos-wp1 is the upper-left neighbor and pos-wm1 the upper-right one.
		 */
		private int wm1,wp1;

		
		public boolean Suicide=false;
		public Object lock=new Object();
		private boolean Kill=false;
		
		
		/**
		 * Clears the worker's state and sets Kill, then wakes the worker so that run returns.
		 */
		public synchronized void Kill()
		{
			processed=null;
			list.clear();
			list=null;
			list3d.clear();
			list3d=null;
			source=null;
			Kill=true;
			synchronized(lock){lock.notify();}
		}
		
		/**
		 * Copies the map into the existing array when the lengths match, otherwise allocates a new
		 * copy. start is inclusive and end exclusive, both in rows.
		 */
		public void setConditions( BufferedImage source,int[] processed,int start,int end)
		{
			this.source=source;
			if(this.processed!=null && this.processed.length==processed.length)	System.arraycopy(processed,0,this.processed,0,processed.length );
			else
			{	
				this.processed=null;
				if(FuzzyGLR.this.AggressiveMemoryRelease) System.gc();
				this.processed=Arrays.copyOf(processed,processed.length );
			}
			this.start=start;
			this.end=end;
		}

		
		/**
		 * Loops through parking, scanning the band and parking again. The candidate list is
		 * rebuilt from scratch on each pass.
		 */
		@Override
		public void run()
		{
			Queue<CoordinatesWeighted> queue=new Queue<CoordinatesWeighted>();
			Queue<CoordinatesWeighted> zone=new Queue<CoordinatesWeighted>();	
			CoordinatesWeighted coord=null;
			BufferedImage fz=null;
			
			while(true)
			{
				// addFreeThread is called while holding lock, so the caller can notify only after
				// this wait has released it.
				synchronized(lock){try {  addFreeThread();lock.wait();if(Suicide){list.clear(); list=null;processed=null;this.interrupt();return;}} catch (InterruptedException e1) {e1.printStackTrace();}}
				// A notify from Kill ends the worker without another scan.
				if(Kill) return;
			
			
			
				final int width=source.getWidth();
				wm1=width-1;
				wp1=width+1;
				
				final int height=source.getHeight();
				
				queue.Clear();
				zone.Clear();
				list.clear();
				
				int x,y,val,pos;
				double proba;

				switch(source.getType())
				{
					case(BufferedImage.TYPE_BYTE_GRAY):
						
						byte[] bytebufferin;
						bytebufferin=((DataBufferByte)source.getRaster().getDataBuffer()).getData();
						
						// pos starts at the first pixel of the band and advances once per pixel.
						for(y=start,pos=start*width;y<end;y++)
						
					    for(x=0;x<width;x++)
						{
							val=(0x000000FF & ((int)bytebufferin[pos]));
							
							if(processed[pos]==ToProcess)
							{
								// A pixel can seed only if no neighbor scanned before it has the
								// same value. That means left and above, plus upper-left and
								// upper-right for any neighborhood other than 4. Such a neighbor
								// reaches it with difference 0, so seeding it again would only
								// repeat that growth. Out-of-image neighbors count as different.
								if(
									(0>=x || val!=(0x000000FF & ((int)bytebufferin[pos-1])))
									&& (0>=y|| val!=(0x000000FF &((int)bytebufferin[pos-width]))) 
									&& (
											neighborhood==4
											||
											(
											 (0>=y || ((0>=x || val!=(0x000000FF &((int)bytebufferin[pos-wp1]))) &&
											  (x>=width-1 || val!=(0x000000FF &((int)bytebufferin[pos-wm1])))
											))
											
										)
									))
								{
									queue.Push(new CoordinatesWeighted(x,y,0,pos,val));
									
									// counter is read from the outer field. The marks it leaves
									// are undone below whether growth succeeds or not.
									if(Process(x,y,val,bytebufferin, width, height, queue,zone,counter))
									{
										surface=zone.Size();
										
										// Built before the zone queue is drained, because
										// RebuildZone iterates the queue without removing
										// anything.
										if(FuzzyGLR.this.FullZoneComputation)fz=RebuildZone(zone,val,BufferedImage.TYPE_BYTE_GRAY);
										else fz=null;
										
										// Sums the weight of each pixel's difference to the seed
										// and releases the pixel, so other candidates may include
										// it. Example with fuzzy 2: pixels 100, 100 and 102 from
										// seed 100 give probabilities[0]*2 + probabilities[2],
										// divided by 3.
										proba=0;while(zone.isEmpty()==false) {coord=zone.FrontPop();proba+=probabilities[Math.abs(val-coord.Wi)]; processed[coord.Pos]=ToProcess;}
										list.add( new FuzzyZone(x,y,pos,val,surface,proba/surface,nbzones,fz));
									}
									else{	while(zone.isEmpty()==false) processed[zone.FrontPop().Pos]=ToProcess;}
								}
							}
							
							pos++;
						}
						bytebufferin=null;
						break;
					default:throw new IllegalArgumentException("Image type not supported (yet).");	
				}
				// The source is dropped after each pass, so setConditions must be called before
				// every notify.
				source=null;
				queue.Clear();
				zone.Clear();
				fz=null;
				coord=null;
				
			}
		
		}
		
		
		
		/**
		 * Breadth-first growth from the seed in queue. A neighbor joins if it is unclaimed and
		 * within fuzzy of the seed value val, not of the pixel it was reached from; joined pixels
		 * go to zone and are marked with counter. It returns false, leaving a partial zone for the
		 * caller to release, as soon as it reaches an unclaimed pixel of value val that lies
		 * before the seed in raster order. So a candidate is kept only when its seed is the first
		 * such pixel of its region.
		 */
		public boolean Process(int x,int y,int val,byte[] bbin, int width, int height,Queue<CoordinatesWeighted> queue, Queue<CoordinatesWeighted> zone,int counter)
		{
			CoordinatesWeighted coord=null;
			int mm1=width-1;
			int p;
			nbzones=0;
			while(queue.empty()==false)
			{
				coord=queue.FrontPop();
				// A pixel may be queued more than once before it is popped; the mark set below
				// makes later copies skip.
				if(processed[coord.Pos]==ToProcess)
				{
					if(val==coord.Wi && ( ( coord.Y<y) || (coord.Y==y && coord.X<x)  ) ){queue.clear();return false;}
					
					// nbzones counts zone pixels whose value equals the seed's.
					if(val==coord.Wi) nbzones++;
					
					
					zone.Push(coord);
					processed[coord.Pos]=counter;
					

					// The four direct neighbors, each guarded against the image border. With fuzzy
					// 2 and seed 100, values 98 to 102 are taken and 103 is not, even when it sits
					// next to a 102.
					p=coord.Pos-1;	if( ( 0<coord.X && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) ) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y,0,p,(0x000000FF & ((int)bbin[p])) ) );
					p=coord.Pos-width;	if( ( 0<coord.Y && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) ) queue.Push(new CoordinatesWeighted(coord.X,coord.Y-1, 0,p,(0x000000FF & ((int)bbin[p])) ) );
					p=coord.Pos+1;	if( ( coord.X<mm1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) ) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y,0,p,(0x000000FF & ((int)bbin[p])) ) );
					p=coord.Pos+width; if( ( coord.Y<height-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) ) queue.Push(new CoordinatesWeighted(coord.X,coord.Y+1,0,p,(0x000000FF & ((int)bbin[p])) ) );
					
					
					// Any neighborhood other than 4 adds the diagonals.
					if(neighborhood==4) continue;
					
					p=coord.Pos-wp1;	if( ( 0<coord.X && 0<coord.Y && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) ) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y-1,0,p,(0x000000FF & ((int)bbin[p]))));
					p=coord.Pos-wm1;	if( ( coord.X<mm1 && 0<coord.Y && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) ) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y-1,0,p,(0x000000FF & ((int)bbin[p]))));			
					p=coord.Pos+wm1;	if( ( 0<coord.X && coord.Y<height-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) ) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y+1,0,p,(0x000000FF & ((int)bbin[p])) ));
					p=coord.Pos+wp1;	if( ( coord.X<mm1 && coord.Y<height-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) ) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y+1, 0,p,(0x000000FF & ((int)bbin[p])) ) );
				}		
			}
			coord=null;
			return true;
		}
		
		
		
		/**
		 * Draws the zone into a new image sized to its bounding box plus one blank pixel on each
		 * side, with each zone pixel set to val. The zone must be non-empty, since the first
		 * element is read unconditionally.
		 */
		private BufferedImage RebuildZone(Queue<CoordinatesWeighted> fz,int val,int type)
		{
			Iterator<CoordinatesWeighted> iter=fz.get().iterator();
			CoordinatesWeighted pixel=iter.next();
			int minx,maxx,miny,maxy,width;
			minx=pixel.X;maxx=pixel.X;miny=pixel.Y;maxy=pixel.Y;
			while(iter.hasNext())
			{
				pixel=iter.next();
				if(pixel.X<minx) minx=pixel.X;
				if(maxx<pixel.X)maxx=pixel.X;
				if(pixel.Y<miny) miny=pixel.Y;
				if(maxy<pixel.Y)maxy=pixel.Y;
			}
			width=maxx-minx+3;
			BufferedImage result=new BufferedImage(width,maxy-miny+3,type);
			// Shifting the minimum by one puts the zone at offset 1: pixels with x from 5 to 7
			// give width 5, x=5 lands at column 1, and columns 0 and 4 stay blank.
			minx--;
			miny--;
			iter=fz.get().iterator();
			switch(type)
			{
				case(BufferedImage.TYPE_BYTE_GRAY):
					byte[] bb=((DataBufferByte)result.getRaster().getDataBuffer()).getData();
					while(iter.hasNext())
					{
						pixel=iter.next();
						bb[pixel.X-minx+ (pixel.Y-miny)*width ]= (byte)val;
						pixel=null;
					}
					bb=null;
					break;
				// 16-bit gray is also handled, although the worker calls this only with byte gray.
				case(BufferedImage.TYPE_USHORT_GRAY):
					short[] sb=((DataBufferShort)result.getRaster().getDataBuffer()).getData();
					while(iter.hasNext())
					{
						pixel=iter.next();
						sb[pixel.X-minx+ (pixel.Y-miny)*width]= (short)val;
						pixel=null;
					}
					sb=null;
					break;
				default:
					throw new IllegalArgumentException("Image type not supported.");
			}
			
			iter=null;
			return result;
		}
		
		
	}
	
	
	/**
	 * Worker for byte volumes, the 3D counterpart of the 2D worker. Bands are ranges of slices,
	 * and positions are x + y*width + z*width*height.
	 */
	private class FuzzyGLR_3Dbyte_Thread extends Thread
	{
		public int[] processed=null;
		public List<FuzzyZone3D> list =new LinkedList<FuzzyZone3D>();
		public byte[] source;
		private int width,height,depth;
		private int  wm1,wp1,layerlength;
		
		public double probability=-1;
		public int volume=0;
		private int nbzones=-1;
		private int start,end;
		
		public boolean Suicide=false;
		public Object lock=new Object();
		private boolean Kill=false;
		
		
		public synchronized void Kill()
		{
			processed=null;
			list.clear();
			list=null;
			source=null;
			Kill=true;
			synchronized(lock){lock.notify();}
		}
		
		/**
		 * Besides the map copy, stores the geometry and derives wm1, wp1 and layerlength, which
		 * seeding and growth rely on.
		 */
		public void setConditions( byte[] source, int width, int height, int depth ,int[] processed,int start,int end)
		{
			this.source=source;
			if(this.processed!=null && this.processed.length==processed.length)	System.arraycopy(processed,0,this.processed,0,processed.length );
			else
			{	
				this.processed=null;
				if(FuzzyGLR.this.AggressiveMemoryRelease) System.gc();
				this.processed=Arrays.copyOf(processed,processed.length );
			}
			this.start=start;
			this.end=end;
			this.width=width;
			this.wm1=width-1;
			this.wp1=width+1;
			this.height=height;
			this.depth=depth;
			this.layerlength=width*height;
		}

		
		@Override
		public void run()
		{
			Queue<CoordinatesWeighted> queue=new Queue<CoordinatesWeighted>();
			Queue<CoordinatesWeighted> zone=new Queue<CoordinatesWeighted>();	
			CoordinatesWeighted coord=null;
			DV fz=null;		
			
			while(true)
			{
				synchronized(lock){try {  addFreeThread();lock.wait();if(Suicide){list.clear(); list=null;processed=null;queue=null;zone=null;this.interrupt();return;}} catch (InterruptedException e1) {e1.printStackTrace();}}
				if(Kill) return;
			
			
				queue.Clear();
				zone.Clear();
				list.clear();
				
				int x,y,z,val,pos;
				double proba;

						
						// Scans slices start to end-1 in z, y, x order, with pos running along.
						for(z=start,pos=start*layerlength;z<end;z++)
						for(y=0;y<height;y++)
					    for(x=0;x<width;x++)
						{
							val=(0x000000FF & ((int)source[pos]));
							
							if(processed[pos]==ToProcess)
							{
								// Seed test over all neighbors that come earlier in scan order:
								// left, above and the previous slice for neighborhood 6. Other
								// neighborhoods also check upper-left and upper-right in the same
								// slice and the eight remaining voxels of the previous slice
								// around this position. A voxel matching any of them is not a
								// seed.
								if( 
									 (0>=x	|| val!=(0x000000FF & ((int)source[pos-1])))
									 &&
									 (0>=y	|| val!=(0x000000FF & ((int)source[pos-width])))
									 &&
									 (0>=z	|| val!=(0x000000FF & ((int)source[pos-layerlength])))
									 && (
											FuzzyGLR.this.neighborhood==6
											|| 0>=y
											|| (
												(0>=x || val!=(0x000000FF &((int)source[pos-wp1])))
												&& (x>=wm1 || val!=(0x000000FF &((int)source[pos-wm1])))
											)
										)
									 && (
											FuzzyGLR.this.neighborhood==6
											|| 0>=z
											|| (
												(0>=y
													|| (
														(0>=x	|| val!=(0x000000FF & ((int)source[pos-layerlength-wp1])))
														&& (x>=wm1|| val!=(0x000000FF & ((int)source[pos-layerlength-wm1])))
														&& val!=(0x000000FF & ((int)source[pos-layerlength-width]))
													)
												)
												&& (y>=height-1
													|| (
														(0>=x|| val!=(0x000000FF & ((int)source[pos-layerlength+wm1])))
														&& val!=(0x000000FF & ((int)source[pos-layerlength+width]))
														&& (x>=wm1	|| val!=(0x000000FF & ((int)source[pos-layerlength+wp1])))
													)
												)
												&& (0>=x	|| val!=(0x000000FF & ((int)source[pos-layerlength-1])))
												&& (x>=wm1	|| val!=(0x000000FF & ((int)source[pos-layerlength+1])))
											)
										)
									)
								{
									queue.Push(new CoordinatesWeighted(x,y,z,pos,val));
									
									if( Process(x,y,z,val,source, width, height,depth, queue,zone,counter) )
									{
										volume=zone.Size();
										
										// Type 8 asks RebuildZone for a byte volume.
										if(FullZoneComputation)fz=RebuildZone(zone,val,8);
										else fz=null;
										
										// Same weighting as in 2D, divided by the voxel count.
										proba=0;while(zone.isEmpty()==false){coord=zone.FrontPop();proba+=probabilities[Math.abs(val-coord.Wi)]; processed[coord.Pos]=ToProcess;coord=null;}
										list.add( new FuzzyZone3D(x,y,z,pos,val,volume,proba/volume,nbzones,fz));
									}
			
									else{	while(zone.isEmpty()==false) {coord=zone.FrontPop();processed[coord.Pos]=ToProcess;coord=null;}}
								}
							}
							
							pos++;
						}
				source=null;
				queue.Clear();
				zone.Clear();
				fz=null;
				coord=null;
				
			}
		
		}
		
		
		
		/**
		 * 3D growth with the same rules as the 2D Process. Raster order here is z first, then y,
		 * then x. A same-valued unclaimed voxel in an earlier slice, or earlier in the seed's own
		 * slice, therefore abandons the candidate.
		 */
		public boolean Process(int x,int y,int z,int val,byte[] bbin, int width, int height,int depth,Queue<CoordinatesWeighted> queue, Queue<CoordinatesWeighted> zone,int counter)
		{
			CoordinatesWeighted coord=null;
			int p;
			nbzones=0;
			while(queue.empty()==false)
			{
				coord=queue.FrontPop();
				if(processed[coord.Pos]==ToProcess)
				{
					if(val==coord.Wi && coord.Z<=z &&
						(
							( coord.Y<y) 
							||
							(coord.Y==y && coord.X<x)    
							||
							(coord.Z<z) 
							||
							(coord.Z==z  && (coord.Y<y || (coord.Y==y && coord.X<x)))
						)
					  ) {queue.clear();return false;}
					
					if(val==coord.Wi) nbzones++;
					
					zone.Push(coord);
					processed[coord.Pos]=counter;
					

					// Neighborhood 6 uses the face neighbors only; any other value uses all 26
					// neighbors.
					if(FuzzyGLR.this.neighborhood==6)
					{
						p=coord.Pos-1;			if( 0<coord.X  										&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y,  coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+1;			if( coord.X<wm1  									&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y,  coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos-width;		if( 0<coord.Y  										&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y-1,  coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+width;		if( coord.Y<height-1 								&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y+1,  coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos-layerlength;if( 0<coord.Z  										&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y,  coord.Z-1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+layerlength;if( coord.Z<depth-1 								&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y,  coord.Z+1,p,	(0x000000FF & ((int)bbin[p]))));

					}	
					else
					{
						p=coord.Pos-1;			if( 0<coord.X  										&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y,  coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+1;			if( coord.X<wm1  									&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y,  coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos-width;		if( 0<coord.Y  										&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y-1,  coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+width;		if( coord.Y<height-1 								&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y+1,  coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos-layerlength;if( 0<coord.Z  										&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y,  coord.Z-1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+layerlength;if( coord.Z<depth-1 								&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y,  coord.Z+1,p,	(0x000000FF & ((int)bbin[p]))));
	

					
						// Diagonals within the current slice.
						p=coord.Pos-wp1;		if( 0<coord.X && 0<coord.Y 							&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y-1,coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos-wm1;		if( coord.X<wm1 && 0<coord.Y  						&& processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y-1,coord.Z,p,	(0x000000FF & ((int)bbin[p]))));			
						p=coord.Pos+wm1;		if( 0<coord.X && coord.Y<height-1 		    		     && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y+1,coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+wp1;		if( coord.X<wm1 && coord.Y<height-1                        && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y+1,coord.Z,p,	(0x000000FF & ((int)bbin[p]))));
					
						// The eight neighbors of the previous slice surrounding the voxel directly
						// behind, which the face tests already cover.
						p=coord.Pos-layerlength-wp1;if( 0<coord.X && 0<coord.Y && 0<coord.Z      	    && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y-1,coord.Z-1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos-layerlength-width;if( 0<coord.Y && 0<coord.Z           			     && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y-1,coord.Z-1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos-layerlength-wm1;if(coord.X<wm1 && 0<coord.Y && 0<coord.Z             	 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y-1,coord.Z-1,p,	(0x000000FF & ((int)bbin[p]))));					
						p=coord.Pos-layerlength-1;if( 0<coord.X && 0<coord.Z      	    		         && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y,coord.Z-1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos-layerlength+1;if(coord.X<wm1 && 0<coord.Z    	    	        	 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y,coord.Z-1,p,	(0x000000FF & ((int)bbin[p]))));			
						p=coord.Pos-layerlength+wm1;if( 0<coord.X && coord.Y<height-1 && 0<coord.Z       && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y+1,coord.Z-1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos-layerlength+width;if(coord.Y<height-1 && 0<coord.Z            	 	 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y+1,coord.Z-1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos-layerlength+wp1;if(coord.X<wm1 && coord.Y<height-1 && 0<coord.Z    	 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y+1,coord.Z-1,p,	(0x000000FF & ((int)bbin[p]))));
					
						// The same eight neighbors in the next slice.
						p=coord.Pos+layerlength-wp1;if( 0<coord.X && 0<coord.Y && coord.Z<depth-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y-1,coord.Z+1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+layerlength-width;if( 0<coord.Y && coord.Z<depth-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y-1,coord.Z+1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+layerlength-wm1;if(coord.X<wm1 && 0<coord.Y && coord.Z<depth-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y-1,coord.Z+1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+layerlength-1;if( 0<coord.X && coord.Z<depth-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y,coord.Z+1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+layerlength+1;if(coord.X<wm1 && coord.Z<depth-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y,coord.Z+1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+layerlength+wm1;if( 0<coord.X && coord.Y<height-1 && coord.Z<depth-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X-1,coord.Y+1,coord.Z+1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+layerlength+width;if(coord.Y<height-1 && coord.Z<depth-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X,coord.Y+1,coord.Z+1,p,	(0x000000FF & ((int)bbin[p]))));
						p=coord.Pos+layerlength+wp1;if(coord.X<wm1 && coord.Y<height-1 && coord.Z<depth-1 && processed[p]==ToProcess && Math.abs((0x000000FF & ((int)bbin[p]))-val)<=fuzzy) queue.Push(new CoordinatesWeighted(coord.X+1,coord.Y+1,coord.Z+1,p,	(0x000000FF & ((int)bbin[p]))));
					}	
				}		
				
				coord=null;
			}
			coord=null;
			return true;
		}
		
		
		
		/**
		 * 3D version of RebuildZone: it adds a one-voxel margin on every side of the bounding box
		 * and fills the zone's voxels with val.
		 */
		private DV RebuildZone(Queue<CoordinatesWeighted> fz,int val,int type)
		{
			Iterator<CoordinatesWeighted> iter=fz.get().iterator();
			CoordinatesWeighted voxel=iter.next();
			
			int minx,maxx,miny,maxy,minz,maxz,sizex,sizey,sizez;
			minx=voxel.X;maxx=voxel.X;miny=voxel.Y;maxy=voxel.Y;minz=voxel.Z;maxz=voxel.Z;
			
			while(iter.hasNext())
			{
				voxel=iter.next();
				if(voxel.X<minx) minx=voxel.X;
				if(maxx<voxel.X)maxx=voxel.X;
				if(voxel.Y<miny) miny=voxel.Y;
				if(maxy<voxel.Y)maxy=voxel.Y;
				if(voxel.Z<minz) minz=voxel.Z;
				if(maxz<voxel.Z)maxz=voxel.Z;
				voxel=null;
			}
			
			sizex=maxx-minx+3;
			sizey=maxy-miny+3;
			sizez=maxz-minz+3;
			DV result=new DV(sizex, sizey, sizez, 1, type);
			minx--;miny--;minz--;
			iter=fz.get().iterator();
			
			switch(type)
			{
				case(8):
					byte[] bb=result.getDataBufferByte(0);
					while(iter.hasNext())
					{
						voxel=iter.next();
						// Index within the box after the shift is x + y*sizex + z*sizex*sizey. A
						// zone spanning x 2..3, y 0..0 and z 4..4 gives a 4x3x3 volume, with voxel
						// (2,0,4) at index 1 + 1*4 + 1*12 = 17.
						bb[voxel.X-minx+ (voxel.Y-miny)*sizex  + (voxel.Z-minz)*sizex*sizey]= (byte)val;
						voxel=null;
					}
					bb=null;
					break;
				case(16):
					short[] sb=result.getDataBufferShort(0);
					while(iter.hasNext())
					{
						voxel=iter.next();
						sb[voxel.X-minx+ (voxel.Y-miny)*sizex + (voxel.Z-minz)*sizex*sizey]= (short)val;
						voxel=null;
					}
					sb=null;
					break;
				default:
					throw new IllegalArgumentException("DV type not supported (yet).");
			}
			iter=null;
			voxel=null;
			return result;
		}
		
	}
	


	/**
	 * Reports the fuzzy tolerance as the bin count.
	 */
	@Override
	public int Bins()
	{
		return this.fuzzy;
	}

	/**
	 * Class name plus the function tag, for example FuzzyGLR_LinearFunction_3.
	 */
	@Override
	public String ID()
	{
		return this.getClass().getSimpleName()+"_"+this.fid;
	}
	

}
