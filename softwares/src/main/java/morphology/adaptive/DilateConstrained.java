package morphology.adaptive;

import arrays.ArrayFeatures;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * The adaptive dilation is a dilation with a structuring element varying according to the position in the image.
 * The order of the structuring element associated to each image pixel is read in the orders map.
 */
public class DilateConstrained implements MorphoFilter
{
/**
 * Indexed by order: SE[k] is the element of order k; index 0 stays null because order 0 means no
 * filtering.
 */
private StructuringElement[] SE=null;
private DilateConstraintThread[] threads=null;
/**
 * Counts workers that are parked and waiting; the caller waits until it equals nbCPU before and
 * after dispatching work.
 */
private int nbFreeThreads=0;
private int[] orders=null;
private int setype=0;
private int seorientation=0;
// utilities
private final ArrayFeatures AF=new ArrayFeatures();

public DilateConstrained(){}
/**
 * Stops the workers, so that they do not keep the program alive; the next Filter starts new ones.
 */
@Override
public void Kill()
	{
	if (threads!=null)
		{
		for (int i=0;i<threads.length;i++) threads[i].Kill();
		threads=null;
		}
	nbFreeThreads=0;
	}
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
/**
 * 
 * @param source source image
 * @param SE Structuring Element, the General and only default one
 * @param orders order of the structuring element for each pixel, 0 meaning no filtering
 * @param nbCPU number of threads to perform simultaneously
 * @return the result image
 */
public BufferedImage Filter(BufferedImage source, StructuringElement SE, int[] orders, int nbCPU)
	{
	this.Parameters(SE, orders);
	return this.Filter(source, nbCPU);
	}
/**
 * Adaptive Dilation : each pixel is dilated with the structuring element of the order read in orders.
 * @param source source image
 * @param SE Structuring Element, the General and only default one
 * @param orders order of the structuring element for each pixel, 0 meaning no filtering
 * @param result result image
 * @param nbCPU number of threads to perform simultaneously
 */
public void Filter(BufferedImage source, StructuringElement SE, int[] orders, BufferedImage result, int nbCPU)
	{
	this.Parameters(SE, orders);
	this.Filter(source, result, nbCPU);
	}
@Override
public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
	BufferedImage result=ImageNew.Same(source);
	this.Filter(source, result, nbCPU);
	return result;
	}
@Override
public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
	if (nbCPU<1)throw new IllegalArgumentException("nbCPU < 1.");
	if (SE==null)throw new IllegalArgumentException("Any structuring element defined.");
	if (!ImageTools.areDimensionsAndTypeEqual(source, result))throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
	// The result starts as the source, so pixels of order 0 keep their value.
	ImageNew.Copy(source, result);
	// Workers are reused between calls and recreated only when the thread count changes; older
	// workers are stopped first.
	if (threads==null ||  threads.length!=nbCPU)
		{
		nbFreeThreads=0;
		if (threads!=null) for (int i=0;i<threads.length;i++) threads[i].Kill();
		threads=null;
		threads=new DilateConstraintThread[nbCPU];
		for (int i=0;i<nbCPU;i++)
			{
			threads[i]=new DilateConstraintThread();
			threads[i].start();
			}
		// Blocks until every new worker has reached its wait, otherwise a notify sent below could
		// be lost before the worker waits on its lock.
		synchronized(this){while (nbFreeThreads!=nbCPU){try{this.wait();}catch (InterruptedException e){e.printStackTrace(); }}}
		}
	// Reset before dispatch so the final wait counts only workers that finished this pass.
	nbFreeThreads=0;
	int i=0;
	// Height is split into horizontal bands; with height 10 and 3 CPUs step is 3, giving rows 0-3,
	// 3-6 and 6-10, as the last band takes the remainder.
	int step=source.getHeight()/nbCPU;
	for (;i<nbCPU-1;i++)
		{
		threads[i].setConditions(source, result, 0, i*step, source.getWidth(), (i+1)*step);
		synchronized(threads[i].lock)
			{
			threads[i].lock.notify();
			}
		}
	threads[i].setConditions(source, result, 0, i*step, source.getWidth(), source.getHeight());
	synchronized(threads[i].lock)
		{
		threads[i].lock.notify();
		}
	// Returns only once every worker has processed its band and parked again.
	synchronized(this){while (nbFreeThreads!=nbCPU){try{this.wait();}catch (InterruptedException e){e.printStackTrace(); }}}
	}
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
public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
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
@Override
public int BorderEffectSizeX()
	{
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
	throw new UnsupportedOperationException("Not supported (yet).");
	}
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
public void setStructuringElement(StructuringElement SE)
	{
	}
@Override
public void Parameters(Object... parameters)
	{
	if (parameters.length!=2)throw new IllegalArgumentException("Exactly 2 parameters required.");
	// Expected order: StructuringElement, then int[] orders with one entry per pixel in row-major
	// order.
	AnalyseOrders((StructuringElement)parameters[0], (int[])parameters[1]);
	}
@Override
public List<Object> Parameters()
	{
	// Only the element array is listed, not the orders, so this cannot be passed back to
	// Parameters.
	List<Object> params=new ArrayList<Object>(1);
	params.add(SE);
	return params;
	}
private void AnalyseOrders(StructuringElement se, int[] orders)
	{
	this.orders=orders;
	int max=AF.Maximum(orders);
	// The element cache is kept when it is large enough and of the same type and orientation.
	if (SE==null ||  SE.length<=max ||  setype!=se.getType() ||  seorientation!=se.getOrientation())
		{
		SE=null;
		SE=new StructuringElement[max+1];
		setype=se.getType();
		seorientation=se.getOrientation();
		}
	for (int y=0;y<orders.length;y++)
		{
		// Each order used is built once; zero and negative orders get no element. Only a segment
		// takes its orientation as third parameter.
		if (0<orders[y] && SE[orders[y]]==null)
			{
			SE[orders[y]]=se.getType()==StructuringElement.SEGMENT ? new StructuringElement(orders[y], se.getType(), se.getOrientation()) : new StructuringElement(orders[y], se.getType());
			}
		}
	}
/**
 * Worker thread running the adaptive dilation on a band of the image.
 */
private class DilateConstraintThread extends Thread
	{
	private WritableRaster wro=null;
	private WritableRaster wrr=null;
	private CoordinatesWeighted[] se=null;
	private int minx;
	private int miny;
	private int maxx;
	private int maxy;
	// Rows privminy to privmaxy (not included) are written by this worker alone: the neighbouring
	// workers write up to the largest order into the rows next to their band.
	private int privminy;
	private int privmaxy;
	private int type;
	private int width;
	private int height;
	private short[] shortbufferin=null;
	private short[] shortbufferout=null;
	private byte[] bytebufferin=null;
	private byte[] bytebufferout=null;
	// Permet de synchroniser les threads et le thread principal;
	public final Object lock=new Object();
	private boolean Kill=false;
	/**
	 * Creates a worker running the adaptive dilation.
	 */
	public DilateConstraintThread()
		{
		}
	/**
	 * Wakes the parked worker with the flag set, so that run returns.
	 */
	public void Kill()
		{
		synchronized(lock)
			{
			Kill=true;
			lock.notify();
			}
		}
	// True for a row that a neighbouring worker may write too.
	private boolean Shared(int row)
		{
		return row<privminy || privmaxy<=row;
		}

	/**
	 * Each time the dilation is parallelised, this method fixes the interval of x and y in the image in which the thread can work. This is the only communication between the thread and the main thread.
	 * @param Original Input Image
	 * @param Result Output Image
	 * @param minx X Position of the top left of the rectangle
	 * @param miny y Position of the top left of the rectangle
	 * @param maxx X Position of the bottom right of the rectangle (not included)
	 * @param maxy Y Position of the bottom right of the rectangle (not included)
	 */
	public void setConditions(BufferedImage Original, BufferedImage Result, int minx, int miny, int maxx, int maxy)
		{
		this.minx=minx;
		this.miny=miny;
		this.maxx=maxx;
		this.maxy=maxy;
		this.privminy=miny+SE.length-1;
		this.privmaxy=maxy-SE.length+1;
		this.width=Original.getWidth();
		this.height=Original.getHeight();
		this.type=Original.getType();
		switch (Original.getType())
			{
			case BufferedImage.TYPE_BYTE_GRAY:
			bytebufferin=((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
			bytebufferout=((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
			break;
			case BufferedImage.TYPE_USHORT_GRAY:
			shortbufferin=((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
			shortbufferout=((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
			break;
			case BufferedImage.TYPE_BYTE_BINARY:
			wro=Original.getRaster();
			wrr=Result.getRaster();
			break;
			default: throw new IllegalArgumentException("Unsupported image type.");
			}
		}
	@Override
	public void run()
		{
		int order=0;
		int pos=0;
		int posnew=0;
		while(true)
			{
			// On attend les ordres du thread principal
			synchronized(lock)
				{
				try
					{
					// Signals readiness while holding the lock, so the caller cannot notify before
					// this worker waits.
					addFreeThread();
					lock.wait();
					}
				catch (InterruptedException e)
					{
					e.printStackTrace();	
					}
				}
			if (Kill) return;
			int v=0;
			CoordinatesWeighted coord=null;
			switch (type)
				{
				case BufferedImage.TYPE_BYTE_GRAY:
				for(int y=miny; y<maxy; y++)
				for(int x=minx; x<maxx; x++)
					{
					pos=y*width+x;
					order=orders[pos];
					// Si le reference est d'intensite nulle, elle ne diffuse aucune intensite qui ne puisse aussi etre delivree par d'autres pixels
					v=((int)bytebufferin[pos]) & 0xff;
					if (0<order && 0<v)
						{
						se=SE[order].getSE();
						// When the pixel lies at least order pixels from every border, the element
						// is assumed to stay inside the image and bounds checks are skipped.
						if ( x>=order && width>x+order && y>=order && height>y+order)
							{
							for (int i=se.length-1;i>=0;i--)
								{
								coord=se[i];
								// Offsets are applied to the flat index; a row shift is
								// coord.Y*width.
								posnew=pos + coord.X + coord.Y*width;
								// Bands write outside their own rows, so neighbouring workers may
								// update the same output pixels concurrently: in those rows the
								// check and the write are made under the lock of the output.
								if (Shared(y+coord.Y))
									{
									synchronized(bytebufferout){if (((int)bytebufferout[posnew] & 0xff)<v) bytebufferout[posnew]=(byte)v;}
									}
								else if (((int)bytebufferout[posnew] & 0xff)<v)
									{
									bytebufferout[posnew]=(byte)v;
									}
								}		
							}
						else
							{
							for (int i=se.length-1;i>=0;i--)
								{
								coord=se[i];
								if (0<=y+coord.Y && y+coord.Y<height && 0<=x+coord.X && x+coord.X<width)
									{
									posnew=pos + coord.X + coord.Y*width;
									if (Shared(y+coord.Y))
										{
										synchronized(bytebufferout){if (((int)bytebufferout[posnew] & 0xff)<v) bytebufferout[posnew]=(byte)v;}
										}
									else if (((int)bytebufferout[posnew] & 0xff)<v)
										{
										bytebufferout[posnew]=(byte)v;
										}
									}
								}
							}
						}
					}
				// Buffer references are dropped after each pass; setConditions must be called
				// before the next wake-up.
				bytebufferout=null;
				bytebufferin=null;
				break;
				case BufferedImage.TYPE_USHORT_GRAY:
				for(int y=miny; y<maxy; y++)
				for(int x=minx; x<maxx; x++)
					{
					pos=y*width+x;
					order=orders[pos];
					// Si le reference est d'intensite nulle, elle ne diffuse aucune intensite qui ne puisse aussi etre delivree par d'autres pixels
					v=((int)shortbufferin[pos]) & 0xffff;
					if (0<order && 0<v)
						{
						se=SE[order].getSE();
						if ( x>=order && width>x+order && y>=order && height>y+order)
							{
							for (int i=se.length-1;i>=0;i--)
								{
								coord=se[i];
								posnew=pos + coord.X + coord.Y*width;
								if (Shared(y+coord.Y))
									{
									synchronized(shortbufferout){if (((int)shortbufferout[posnew] & 0xffff)<v) shortbufferout[posnew]=(short)v;}
									}
								else if (((int)shortbufferout[posnew] & 0xffff)<v)
									{
									shortbufferout[posnew]=(short)v;
									}
								}		
							}
						else
							{
							for (int i=se.length-1;i>=0;i--)
								{
								coord=se[i];
								if (0<=y+coord.Y && y+coord.Y<height && 0<=x+coord.X && x+coord.X<width)
									{
									posnew=pos + coord.X + coord.Y*width;
									if (Shared(y+coord.Y))
										{
										synchronized(shortbufferout){if (((int)shortbufferout[posnew] & 0xffff)<v) shortbufferout[posnew]=(short)v;}
										}
									else if (((int)shortbufferout[posnew] & 0xffff)<v)
										{
										shortbufferout[posnew]=(short)v;
										}
									}
								}
							}
						}
					}
				shortbufferout=null;
				shortbufferin=null;
				break;
				case BufferedImage.TYPE_BYTE_BINARY:
				for(int y=miny; y<maxy; y++)
				for(int x=minx; x<maxx; x++)
					{
					pos=y*width+x;
					order=orders[pos];
					// Si le reference est d'intensite nulle, elle ne diffuse aucune intensite qui ne puisse aussi etre delivree par d'autres pixels
					if(wro.getSample(x, y, 0)==1 && 0<order)
						{
						se=SE[order].getSE();
						if ( x>=order && width>x+order && y>=order && height>y+order)
							{
							for (int i=se.length-1;i>=0;i--)
								{
								coord=se[i];
								// Binary images are only ever set to 1, so the output keeps any 1
								// already present in it.
								if (Shared(y+coord.Y)) synchronized(wrr){wrr.setSample(x+coord.X, y+coord.Y, 0, 1);}
								else wrr.setSample(x+coord.X, y+coord.Y, 0, 1);
								}		
							}
						else
							{
							for (int i=se.length-1;i>=0;i--)
								{
								coord=se[i];
								if (0<=y+coord.Y && y+coord.Y<height && 0<=x+coord.X && x+coord.X<width)
									{
									if (Shared(y+coord.Y)) synchronized(wrr){wrr.setSample(x+coord.X, y+coord.Y, 0, 1);}
									else wrr.setSample(x+coord.X, y+coord.Y, 0, 1);
									}
								}
							}
						}
					}
				wrr=null;
				wro=null;
				break;
				default: throw new IllegalArgumentException("Image type not supported (yet).");
				}// Fin grand switch structure image
			}// Fin grande boucle infinie du thread
		}
	}// Fin des classe dilate Thread
}
