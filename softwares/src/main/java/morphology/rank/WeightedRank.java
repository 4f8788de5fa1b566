/*
 * Applies a weighted rank filter to 2D images. For each pixel, every structuring-element neighbour
 * inside the image is copied into a buffer as many times as its weight. The buffer is then sorted,
 * and the value at the position chosen by the rank (0 = minimum, 100 = maximum) becomes the output
 * pixel. The outer filter holds the element and rank, splits the image into horizontal bands and
 * hands one band to each pooled worker thread. Each worker first processes the inner area where
 * the whole element fits, then revisits pixels near an edge, keeping only neighbours that fall
 * inside the image. A structuring element must be set before filtering, and each call returns only
 * after every worker has reported back.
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

/**
 * 
 * <h1> Morphological rank filter : Weighted implementation </h1>
 * <p>
 * <b>Parameters</b> : 
 * <ul><li><b>Structuring element</b> : (StructuringElement SE)</li>
 * <li><b>Rank</b> : Integer 0-100 (Min==0 Max==100)</li></ul>
 * <p>
 * <b>Type of input image</b> : 
 * <ul>
 * <li>BYTE GRAY, BYTE BINARY, USHORT GRAY, INT RGB, INT ARGB, INT BGR, 3BYTE BGR, 4BYTE ABGR</li>
 * </ul>
 * 
 */
public class WeightedRank implements MorphoFilter
{
// Static constants
public static final int MAX      = 100;
/**
 * Named ranks are matched exactly by SetRank and setConditions; 75 selects the value three
 * quarters up the ascending sorted samples and 25 the value one quarter up.
 */
public static final int QUARTILE1= 75;
public static final int MEDIAN   = 50;
public static final int QUARTILE3= 25;
public static final int MIN      = 0;

// Inner class
private class WeightedRankThread extends Thread
{
	/**
	 * Rasters read and written sample by sample for the int-packed and binary types; the byte and
	 * ushort types use the backing arrays below instead.
	 */
	private WritableRaster wro        = null;
	private WritableRaster wrr        = null;
	private StructuringElement stel   = null;
	// Image type and width that the offsets in sexy were computed for, together with stel.
	private int steltype              = 0;
	private int stelwidth             = 0;
	/**
	 * Half the element size, e.g. 2 for size 5; pixels closer than this to an edge are handled by
	 * the bounds-checked border pass.
	 */
	private int order                 = 0;
	/**
	 * Number of element points, as opposed to buffer.length, which is the sum of their weights.
	 */
	private int length                = 0;
	private CoordinatesWeighted[]  se = null;
	/**
	 * Flat array offset of each element point from the centre pixel, index-aligned with se.
	 */
	private int[]                 sexy = null;
	/**
	 * Band this worker covers: columns minx to maxx and rows miny to maxy, upper bounds exclusive.
	 */
	private int minx;
	private int miny;
	private int maxx;
	private int maxy;
	private int type;
	private int width;
	private int height;
	private int channel;
	/**
	 * Samples per image row for the interleaved byte types (width times bands).
	 */
	private int widthchannel;
	private short[] shortbufferin   = null;
    private short[] shortbufferout  = null;
    private byte[]  bytebufferin    = null;
    private byte[]  bytebufferout   = null;
	/**
	 * Monitor the worker waits on between calls; the caller notifies it after setConditions.
	 */
	public Object lock = new Object();
	/**
	 * Scratch array sized to the sum of weights, filled with each neighbour value repeated Wi
	 * times.
	 */
	private int[] buffer = null;
	/**
	 * Index into the sorted full buffer that gives the requested rank for inner pixels.
	 */
	private int FixN = 0;
	
	public WeightedRankThread()
	{
	}
	
	/**
	 * Call this while the worker is waiting and before its lock is notified: it loads the element,
	 * band, rank index and image buffers that the next pass reads.
	 */
	public void setConditions(BufferedImage Original,
							  BufferedImage Result,
                              StructuringElement SE,
							  int rank,
                              int minx, 
                              int miny, 
                              int maxx, 
                              int maxy) 
	{
		order = (SE.getSize() >> 1);
		se = SE.getSE();
		length=se.length;
		this.minx = minx;
		this.miny = miny;
		this.maxx = maxx;
		this.maxy = maxy;
		width = Original.getWidth();
		height = Original.getHeight();
		type = Original.getType();
		// Reallocated only when the weight sum changes, so repeated calls with the same element
		// reuse the array.
		if(buffer==null || buffer.length!=((int)SE.getSumOfWeights()))
		{
			buffer=null;
			buffer = new int[((int)SE.getSumOfWeights())];
		}
		// Linear rank position rounded to nearest: with 9 weighted samples and rank 30, 8*30/100 +
		// 0.5 = 2.9, giving index 2.
		FixN = (int)((double)(buffer.length - 1)*(double)rank/100.0 + 0.5);
		// Named ranks replace the linear value with fixed fractions of the length, e.g. the median
		// of 9 samples is at 9/2 = 4.
		switch(rank)
		{
			case MIN:                   FixN = 0;                    break;
			case QUARTILE3:             FixN = buffer.length/4;      break;
			case MEDIAN:                FixN = buffer.length/2;      break;
			case QUARTILE1:             FixN = 3*buffer.length/4;    break;
			case MAX:                   FixN = buffer.length - 1;    break;
			default:	                                             break;
		}
		// Each case records where pixels are read and written, and the byte and ushort cases also
		// build flat offsets; any other type is rejected here, before a pass runs.
		switch (Original.getType())
		{
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_BYTE_BINARY:
				channel = Original.getRaster().getNumBands();
				wro = Original.getRaster();
				wrr = Result.getRaster();
			break;
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				channel = Original.getRaster().getNumBands();
				widthchannel = width*channel;
				// Neighbour offsets are recomputed only when a different structuring element,
				// image type or width arrives. Each offset stays valid for every pixel, because
				// width and channel count come from the same image shape.
				if(stel==null || !(stel.equals(SE)) || steltype!=type || stelwidth!=width)
				{
					// The offset array is reallocated only when the point count changes.
					if(sexy==null || sexy.length!=se.length)
					{
						sexy = null;
						sexy = new int[se.length];
					}
					for(int i=0;i<se.length;i++)
					{
						// Offset of point (X,Y) in an interleaved row-major array: with width 10
						// and 3 bands, X=1 and Y=-1 give 3 - 30 = -27.
						sexy[i] = se[i].X*channel + se[i].Y*widthchannel;
					}
				}
				// getData returns the data buffer's own array, so writes to bytebufferout land in
				// Result.
				bytebufferin    = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
				bytebufferout   = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
			break;
			case BufferedImage.TYPE_BYTE_GRAY:
				if(stel==null || !(stel.equals(SE)) || steltype!=type || stelwidth!=width)
				{
					if(sexy==null || sexy.length!=se.length)
					{
						sexy = null;
						sexy = new int[se.length];
					}
					for(int i=0;i<se.length;i++)
					{
						// Single-sample offset: with width 10, X=1 and Y=-1 give 1 - 10 = -9.
						sexy[i] = se[i].X + se[i].Y*width;
					}
				}
				bytebufferin    = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
				bytebufferout   = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
			break;
			case BufferedImage.TYPE_USHORT_GRAY:
				if(stel==null || !(stel.equals(SE)) || steltype!=type || stelwidth!=width)
				{
					if(sexy==null || sexy.length!=se.length)
					{
						sexy = null;
						sexy = new int[se.length];
					}
					for(int i=0;i<se.length;i++)
					{
						sexy[i] = se[i].X + se[i].Y*width;
					}
				}
				shortbufferin   = ((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
				shortbufferout  = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
			break;
			default: throw new IllegalArgumentException("Unsupported image type.");
		}
		// Remembered so the next call can skip rebuilding the offsets when the same element is
		// reused on an image of the same type and width.
		stel = SE;
		steltype = type;
		stelwidth = width;
	}
	
	/**
	 * Loops forever: report free, wait for a notify, filter the band, then report free again; an
	 * interrupt during the wait ends the thread.
	 */
	@Override
	public void run()
	{
		CoordinatesWeighted k=null;
		
        int MinX;
		int MinY;
		int MaxX;
		int MaxY;
		while(true)
		{
		    synchronized(this.lock)
		    {
			    try
		        {
		        	// This worker is counted free while it holds its own lock. The caller needs
		        	// that lock to notify, so it can only notify once wait has released it.
		        	addFreeThread(); 
		        	this.lock.wait();
		        }
		        catch(InterruptedException e)
		        {
		        	return;
		        } 
		    }

			// Inner area, where the structuring element fits entirely in the image
			MinX = minx < order ? order : minx;
			MinY = miny < order ? order : miny;
			MaxX = maxx >= (width-order) ? (width-order) : maxx;
			MaxY = maxy >= (height-order) ? (height-order) : maxy;
			// type was fixed by setConditions, which already rejected unsupported types.
			switch (type)
			{
				case BufferedImage.TYPE_BYTE_GRAY:
				{
					int i = MinY;
					int pos = MinY*width;
					int v = 0;
					int w = 0;
					int nb = 0;
					while (i < MaxY)
					{
						int j = MinX;
						while (j < MaxX)
						{
							nb=0;
							for ( int l = 0; l < length; l++ )
							{
								// pos+sexy[l]+j is the flat index of neighbour (j+X, i+Y); the
								// mask turns the signed byte into 0-255.
								v = bytebufferin[pos+sexy[l]+j] & 0xff;
								w = se[l].Wi;
								for(int a=0; a<w; a++)
								{
									buffer[nb++]=v;
								}
							}
							// The whole buffer is sorted and read at the FixN precomputed in
							// setConditions.
							bytebufferout[pos+j] = (byte)SortAndFind();
							j++;
						}
						i++;
						pos+=width;
					}
					// Second pass over the full band, acting only on pixels within order of an
					// edge, which the inner pass skipped.
					i = miny;
					pos = miny*width;
					while (i < maxy)
					{
						int j = minx;
						while (j < maxx)
						{
							if ((i < order) || (j < order) || (i >= (height - order)) || (j >= (width - order)))
							{
								nb = 0;
								for (int l = 0; l < length; l++)
								{
									k = se[l];
									// Neighbours outside the image are left out, so nb can be
									// smaller than the buffer, and the rank is taken among the nb
									// samples collected.
									if ((i+k.Y>=0) && (i+k.Y<height) && (j+k.X>=0) && (j+k.X<width))
									{
										v = bytebufferin[pos+sexy[l]+j] & 0xff;
										w = k.Wi;
										for(int a=0; a<w; a++)
										{
											buffer[nb++]=v;
										}
									}
								}
								// SortAndFind(nb) sorts only the first nb entries and scales the
								// rank to that count.
								bytebufferout[pos+j] = (byte)SortAndFind(nb);
							}
							j++;
						}
						i++;
						pos+=width;
					}
				break;
				}
				case BufferedImage.TYPE_USHORT_GRAY:
				{
					int i = MinY;
					int pos = MinY*width;
					int v = 0;
					int w = 0;
					int nb = 0;
					while (i < MaxY)
					{
						int j = MinX;
						while (j < MaxX)
						{
							nb=0;
							for ( int l = 0; l < length; l++ )
							{
								// The mask reads the 16-bit sample as unsigned, 0-65535.
								v = shortbufferin[pos+sexy[l]+j] & 0xffff;
								w = se[l].Wi;
								for(int a=0; a<w; a++)
								{
									buffer[nb++]=v;
								}
							}
							shortbufferout[pos+j] = (short)SortAndFind();
							j++;
						}
						i++;
						pos+=width;
					}
					i = miny;
					pos = miny*width;
					while (i < maxy)
					{
						int j = minx;
						while (j < maxx)
						{
							if ((i < order) || (j < order) || (i >= (height - order)) || (j >= (width - order)))
							{
								nb = 0;
								for (int l = 0; l < length; l++)
								{
									k = se[l];
									if ((i+k.Y>=0) && (i+k.Y<height) && (j+k.X>=0) && (j+k.X<width))
									{
										v = shortbufferin[pos+sexy[l]+j] & 0xffff;
										w = k.Wi;
										for(int a=0; a<w; a++)
										{
											buffer[nb++]=v;
										}
									}
								}
								shortbufferout[pos+j] = (short)SortAndFind(nb);
							}
							j++;
						}
						i++;
						pos+=width;
					}
				break;
				}
				case BufferedImage.TYPE_4BYTE_ABGR:
				case BufferedImage.TYPE_3BYTE_BGR:
				{
					// Each band is filtered on its own; the offsets in sexy already include the
					// channel stride, so only the channel index c is added.
					for (int c = 0; c < channel; c++)
					{
						int i = MinY;
						int pos = MinY*widthchannel;
						int jchannel;
						int v = 0;
						int nb = 0;
						int w  = 0;
						while (i < MaxY)
						{
							int j = MinX;
							// Byte offset of column j within its row, advanced by channel for each
							// pixel.
							jchannel = MinX*channel;
							while (j < MaxX)
							{
								nb=0;
								for ( int l = 0; l < length; l++ )
								{
									v = bytebufferin[pos+sexy[l]+jchannel+c] & 0xff;
									w = se[l].Wi;
									for(int a=0; a<w; a++)
									{
										buffer[nb++]=v;
									}
								}
								bytebufferout[pos+jchannel+c] = (byte)SortAndFind();
								j++;
								jchannel+=channel;
							}
							i++;
							pos+=widthchannel;
						}
						i = miny;
						pos = miny*widthchannel;
						while (i < maxy)
						{
							int j = minx;
							jchannel = minx*channel;
							while (j < maxx)
							{
								if ((i < order) || (j < order) || (i >= (height - order)) || (j >= (width - order)))
								{
									nb = 0;
									for (int l = 0; l < length; l++)
									{
										k = se[l];
										if ((i+k.Y>=0) && (i+k.Y<height) && (j+k.X>=0) && (j+k.X<width))
										{
											v = bytebufferin[pos+sexy[l]+jchannel+c] & 0xff;
											w = k.Wi;
											for(int a=0; a<w; a++)
											{
												buffer[nb++]=v;
											}
										}
									}
									bytebufferout[pos+jchannel+c] = (byte)SortAndFind(nb);
								}
								j++;
								jchannel+=channel;
							}
							i++;
							pos+=widthchannel;
						}
					}
				break;
				}
				case BufferedImage.TYPE_INT_RGB:
				case BufferedImage.TYPE_INT_ARGB:
				case BufferedImage.TYPE_INT_BGR:
				{
					for (int c = 0; c < channel; c++)
					{
						int i = MinY;
						int v = 0;
						int w = 0;
						int nb = 0;
						while (i < MaxY)
						{
							int j = MinX;
							while (j < MaxX)
							{
								nb=0;
								for ( int l = 0; l < length; l++ )
								{
									k=se[l];
									// Int-packed images are read through the raster sample by
									// sample, so coordinates are passed rather than flat offsets.
									v = wro.getSample(j+k.X, i+k.Y,c);
									w = k.Wi;
									for(int a=0; a<w; a++)
									{
										buffer[nb++]=v;
									}
								}
								wrr.setSample(j,i,c,SortAndFind());
								j++;
							}
							i++;
						}
						i = miny;
						while (i < maxy)
						{
							int j = minx;
							while (j < maxx)
							{
								if ((i < order) || (j < order) || (i >= (height - order)) || (j >= (width - order)))
								{
									nb = 0;
									for (int l = 0; l < length; l++)
									{
										k = se[l];
										if ((i+k.Y>=0) && (i+k.Y<height) && (j+k.X>=0) && (j+k.X<width))
										{
											v = wro.getSample(j+k.X, i+k.Y,c);
											w = k.Wi;
											for(int a=0; a<w; a++)
											{
												buffer[nb++]=v;
											}
										}
									}
									wrr.setSample(j, i,c, SortAndFind(nb));
								}
								j++;
							}
							i++;
						}
					}
				break;
				}
				// Binary images are treated as a single band, read and written as band 0.
				case BufferedImage.TYPE_BYTE_BINARY:
					int i = MinY;
					int v = 0;
					int w = 0;
					int nb = 0;
					while (i < MaxY)
					{
						int j = MinX;
						while (j < MaxX)
						{
							nb=0;
							for ( int l = 0; l < length; l++ )
							{
								k=se[l];
								v = wro.getSample(j+k.X, i+k.Y,0);
								w = k.Wi;
								for(int a=0; a<w; a++)
								{
									buffer[nb++]=v;
								}
							}
							wrr.setSample(j,i,0,SortAndFind());
							j++;
						}
						i++;
					}
					i = miny;
					while (i < maxy)
					{
						int j = minx;
						while (j < maxx)
						{
							if ((i < order) || (j < order) || (i >= (height - order)) || (j >= (width - order)))
							{
								nb = 0;
								for (int l = 0; l < length; l++)
								{
									k = se[l];
									if ((i+k.Y>=0) && (i+k.Y<height) && (j+k.X>=0) && (j+k.X<width))
									{
										v = wro.getSample(j+k.X, i+k.Y,0);
										w = k.Wi;
										for(int a=0; a<w; a++)
										{
											buffer[nb++]=v;
										}
									}
								}
								wrr.setSample(j, i,0, SortAndFind(nb));
							}
							j++;
						}
						i++;
					}
				break;
				default: throw new IllegalArgumentException("Color type not yet supported.");
			}
		}
	}

	/**
	 * Sorts the whole buffer and returns the value at FixN.
	 */
	private int SortAndFind()
	{
		Arrays.sort(buffer);
		return buffer[FixN];
	}

	/**
	 * Sorts only the first N samples and reads the rank from the outer filter's field. For
	 * example, rank 30 with N = 6 gives index 180/100 = 1, and the median with N = 7 gives 7/2 =
	 * 3.
	 */
	private int SortAndFind(int N)
	{
		Arrays.sort(buffer,0,N); 
		switch(rank)
		{
			case MIN:        return buffer[0];
			case QUARTILE3:  return buffer[N/4];
			case MEDIAN:     return buffer[N/2];
			case QUARTILE1:  return buffer[3*N/4];
			case MAX:        return buffer[N-1];
			default: break;
		}
		return buffer[(rank*N)/100];
	}		
}

// Attributes
private StructuringElement             SE      = null;
/**
 * Pooled workers, reused across calls and rebuilt only when more are needed.
 */
private WeightedRankThread[]         threads = null;
/**
 * Count of workers that have reported free, guarded by this filter's monitor through
 * addFreeThread.
 */
private int                      nbFreeThreads = 0;
/**
 * Current rank, 0 to 100, starting at the maximum.
 */
private int                               rank = MAX;

/**
 * Calls rank filter for an array of pixels and with a 2D structuring element.
 * 
 * @param source
 * @param SE - StructuringElement
 * @param rank - Rank between 0 and 100.
 * @param nbCPU
 */
public BufferedImage Filter(BufferedImage source,
							StructuringElement SE,
							int rank,
						    int nbCPU)
{
	// Parameters stores both values, so they stay in effect for later calls.
	Parameters(SE,rank);
	return Filter(source,nbCPU);
}

/**
 * Calls rank filter for an array of pixels and with a 2D structuring element.
 * 
 * @param source
 * @param SE - StructuringElement
 * @param rank - Rank between 0 and 100.
 * @param result
 * @param nbCPU
 */
public void Filter(BufferedImage source,
				   StructuringElement SE,
				   int rank,
				   BufferedImage result,
				   int nbCPU)
{
	Parameters(SE,rank);
	Filter(source,result,nbCPU);
}

/**
 * Calls rank filter for an array of pixels and with a 2D structuring element.
 * 
 * @param Original
 * @param SE - StructuringElement
 * @param nbCPU
 */
public BufferedImage Filter(BufferedImage Original,StructuringElement SE,int nbCPU)
{
	// Only the element changes; the rank from earlier calls is kept.
	setStructuringElement(SE);
	return Filter(Original,nbCPU);
}

/**
 * Calls rank filter for an array of pixels and with a 2D structuring element.
 * 
 * @param Original
 * @param SE - StructuringElement
 * @param Result
 * @param nbCPU
 */
public void Filter(BufferedImage Original,StructuringElement SE,BufferedImage Result,int nbCPU)
{
	setStructuringElement(SE);
	Filter(Original,Result,nbCPU);
}

@Override
public BufferedImage Filter(BufferedImage source,
							int nbCPU)
{
	BufferedImage result = ImageNew.Same(source);
	Filter(source, result, nbCPU);
	return result;
}

@Override
public void Filter(BufferedImage source,
				   BufferedImage result,
				   int nbCPU)
{
    if (nbCPU < 1)
    {
        throw new IllegalArgumentException("nbCPU < 1.");
    }
	if(SE==null)
	{
		throw new IllegalArgumentException("Any structuring element defined.");
	}
    if (!ImageTools.areDimensionsAndTypeEqual(source, result))
    {
        throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
    }

    // Old workers are interrupted, which ends their wait and lets them exit, and a new pool of
    // nbCPU is started. A larger existing pool is kept, and only its first nbCPU workers are used.
    if(threads==null || threads.length<nbCPU)
    {
    	nbFreeThreads = 0;
        if(threads!=null)
            for(int i=0; i<threads.length; i++)
                threads[i].interrupt();
        threads = null;
        threads = new WeightedRankThread[nbCPU];
        for(int i=0; i<nbCPU; i++)
        {
        	threads[i]=new WeightedRankThread();
        	// The worker waits for the next call until it is interrupted, so it must not keep the
        	// program from exiting.
        	threads[i].setDaemon(true);
        	threads[i].start();
        }
        // Wait until every worker is ready
        synchronized(this) 
        {
	    	// Each new worker calls addFreeThread before its first wait, so this loop ends once
	    	// all nbCPU workers are waiting.
	    	while(nbFreeThreads != nbCPU)
	        {
	            try
	            { wait();  }
	            catch(InterruptedException e)
	            {e.printStackTrace();}
	        } 
        }    
    }

    // Reset before dispatch; each worker adds one again after finishing its band.
    nbFreeThreads = 0;
    int i;
    // Rows are split evenly and the last worker takes the remainder: height 10 on 3 workers gives
    // rows 0-3, 3-6 and 6-10.
    int step = (source.getHeight()/nbCPU);
    final int nb = nbCPU - 1;
    for(i=0;i<nb;i++)
    {
		threads[i].setConditions(source,result,SE,rank,0,i*step,source.getWidth(),(1+i)*step);
        synchronized(threads[i].lock)
        { threads[i].lock.notify(); }
    }
	// After the loop, i equals nb, so the last band starts where the previous one ended and runs
	// to the full height.
	threads[nb].setConditions(source,result,SE,rank,0,i*step,source.getWidth(),source.getHeight());
    synchronized(threads[nb].lock)
    { threads[nb].lock.notify(); }

    synchronized(this) 
    {
	    // Blocks until every dispatched worker has looped back to addFreeThread, so result is
	    // complete on return.
	    while(nbFreeThreads != nbCPU)
	    {
	        try
	        { wait();  }
	        catch(InterruptedException e)
	        {e.printStackTrace();}
	    } 
    }
}

public DV Filter(DV source,
				 int nbCPU)
{
	// Volume data is not handled; these DV and 3D-element entry points throw Error.
	throw new Error("Empty method, not implemented (yet)");
}

@Override
public void Filter(DV source,
				   DV result,
				   int nbCPU)
{
    throw new Error("Empty method, not implemented (yet)");
}

public DV Filter(DV source,
				 StructuringElement3D se,
				 int nbCPU)
{
    throw new Error("Empty method, not implemented (yet)");
}

public void Filter(DV source,
				   StructuringElement3D se,
				   DV result,
				   int nbCPU)
{
    throw new Error("Empty method, not implemented (yet)");
}

public StructuringElement3D getStructuringElement3D()
{
	// There is no 3D element: this returns null, and the setter below ignores its argument.
	return null;
}

public void setStructuringElement3D(StructuringElement3D se)
{
	//NotImplemented
}

/**
 * Called by workers; notify wakes the caller waiting on this filter for the free count to reach
 * nbCPU.
 */
protected synchronized void addFreeThread()
{
	nbFreeThreads++;
	notify();
}

@Override
public StructuringElement getStructuringElement()
{
	return SE;
}

@Override
public void setStructuringElement(StructuringElement SE)
{
	this.SE = SE;
}

@Override
public void Parameters(Object... parameters)
{
    // Expects the structuring element followed by an Integer rank; other types fail at the casts
    // with ClassCastException.
    if (parameters.length != 2 )
    {
        throw new IllegalArgumentException("Exactly 2 parameters required.");
    }

    this.SE = (StructuringElement)parameters[0];
    SetRank(((Integer)parameters[1]).intValue());
}

@Override
public List<Object> Parameters()
{
	List<Object> params = new ArrayList<Object>(2);
	params.add(SE);
	// rank is boxed to Integer, the type that Parameters(Object...) reads back.
	params.add(rank);
	return params;
}

/**
 * Sets the rank.
 * @param rank
 */
private void SetRank(int rank)
{
	// Named values are accepted directly; any other value must lie within 0 to 100, otherwise an
	// IllegalArgumentException is thrown and the previous rank stays.
	switch(rank)
	{
		case MAX:      this.rank=rank; break; 
		case QUARTILE1:this.rank=rank; break; 
		case MEDIAN:   this.rank=rank; break;
		case QUARTILE3:this.rank=rank; break; 
		case MIN:      this.rank=rank; break;
		default:
			if( rank<0 )                { throw new IllegalArgumentException("Unknown or bad value of rank (< 0).");    }
			else if( 100<rank )         { throw new IllegalArgumentException("Unknown or bad value of rank (> 100)."); }
			else				        { this.rank=rank; }
			break;
	}
}

@Override
public int BorderEffectSizeX()
{
	// Border sizes are not reported; all three of these methods throw.
	throw new IllegalStateException("Method not implemented (yet).");
}

@Override
public int BorderEffectSizeY()
{
	throw new IllegalStateException("Method not implemented (yet).");
}

@Override
public int BorderEffectSizeZ()
{
	throw new IllegalStateException("Method not implemented (yet).");
}

@Override
public MorphoFilter Clone()
{
	// Copies are not supported; this always throws.
	throw new java.lang.UnsupportedOperationException("Not supported (yet).");
}
}
