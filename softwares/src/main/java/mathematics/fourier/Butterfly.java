/*
 * Turns images, double arrays, DV volumes and structuring elements into power-of-two Complex
 * buffers through ToolsFFT, transforms 2D buffers in place with a radix-2 FFT, multiplies spectra
 * point by point, and converts buffers back. CreateObject remembers the size of the buffer it
 * made, and Transform(StructuringElement) needs that size. Compute2D keeps a pool of worker
 * threads between calls. It hands each worker a band of rows, waits for all of them, then hands
 * out bands of columns. Workers report that they are idle through addFreeThread, which raises the
 * shared nbFreeThreads counter the coordinator waits on.
 */
package mathematics.fourier;

import dv.DV;

import java.awt.image.BufferedImage;

import mathematics.Maths;
import mathematics.complex.Complex;
import mathematics.complex.ComplexArithmetic;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
*Butterfly (radix 2) Fast Fourier Transform.<br>
*<br>
*The transform can only be computed on arrays whose dimensions are powers of 2: the created buffers are padded to the next power of 2.<br>
*<br>
*Several threads can be used at a time: each thread transforms a block of lines, then a block of columns.<br>
*/
public class Butterfly implements FastFourierTransform
{
	/**
	 * INVERSE and INDIRECT share the value 1. The workers only test for INVERSE, so any other
	 * value gets the direct twiddle sign.
	 */
	public static final int 				DIRECT=-1;
	public static final int					INDIRECT=1;
	public static final int 				INVERSE=1;
	
	/**
	 * Kept across Compute2D calls and rebuilt only when nbCPU changes.
	 */
	private ButterflyThread[]				threads=null;
	/**
	 * Counts the workers that have reported idle since the last reset. The coordinator waits until
	 * it equals nbCPU.
	 */
	private int								nbFreeThreads=0;
	
	/**
	 * Sizes of the buffer from the last CreateObject call. Depth stays 0 after a 2D call.
	 */
	private int								Width;
	private int								Height;
	private int								Depth;
	
	public Butterfly()
	{}

	/**
	 * Each call overwrites Width and Height, so the latest call decides the size that
	 * Transform(StructuringElement) expects.
	 */
	public Object CreateObject(int Width,int Height)
	{
		Object		obj=ToolsFFT.CreateFreeFFTBuffer(Width,Height);
		
		this.Width=Width;
		this.Height=Height;
		this.Depth=0;
		
		return obj;
	}

	public Object CreateObject(int Width,int Height,int Depth)
	{
		Object		obj=ToolsFFT.CreateFreeFFTBuffer(Width,Height,Depth);
		
		this.Width=Width;
		this.Height=Height;
		this.Depth=Depth;
		
		return obj;
	}

	public Object CreateObject(BufferedImage src)
	{
		return CreateObject(Maths.NextPower2(src.getWidth()),Maths.NextPower2(src.getHeight()));
	}

	public Object CreateObject(DV dv)
	{
		return CreateObject(Maths.NextPower2(dv.SizeX),Maths.NextPower2(dv.SizeY),Maths.NextPower2(dv.SizeZ));
	}

	public Object CreateObject(double[][] src)
	{
		// Rows are indexed by y, so src[0].length is the width and src.length is the height.
		return CreateObject(Maths.NextPower2(src[0].length),Maths.NextPower2(src.length));
	}

	public Object Transform(BufferedImage src)
	{
		Object		obj=CreateObject(src);
		
		Transform(src,obj);
		
		return obj;
	}
	
	public void Transform(BufferedImage src,Object dest)
	{
		Complex[][]			obj=(Complex[][])dest;
		
		ToolsFFT.BufferedImageToFreeFFTBuffer_And_Padding(src,obj,0);
		obj=null;
	}
	
	public Object Transform(double[][] src)
	{
		Object		obj=CreateObject(src);
		
		Transform(src,obj);
		
		return obj;
	}
	
	public void Transform(double[][] src,Object dest)
	{
		Complex[][]			obj=(Complex[][])dest;
		
		ToolsFFT.DoubleToFreeFFTBuffer_And_Padding(src,obj,0);
		obj=null;
	}
	
	public Object Transform(DV src)
	{
		Object		obj=CreateObject(src);
		
		Transform(src,obj);
		
		return obj;
	}
	
	public void Transform(DV src,Object dest)
	{
		Complex[][][]			obj=(Complex[][][])dest;
		
		ToolsFFT.DvToFreeFFTBuffer_And_Padding(src,obj,0);
		obj=null;
	}
	
	public Object Transform(StructuringElement src)
	{
		// The buffer gets the size of the last created object, not the size of the element.
		Object		obj=CreateObject(Width,Height);
		
		Transform(src,obj);
		
		return obj;
	}
	
	public void Transform(StructuringElement src,Object dest)
	{
		Complex[][]			obj=(Complex[][])dest;
		int					W=obj[0].length;
		int					H=obj.length;
		
		if((W!=Width)||(H!=Height))
			throw new IllegalArgumentException("The last created Object had different dimensions.");

		// This centres the element in the buffer. Example: W=8 and getSizeX()=3 give
		// dx=(8-3+1)>>1=3, then the next step adds 3>>1=1, so dx=4 and an offset c.X of 0 lands in
		// column W/2.
		int							dx=(obj[0].length-src.getSizeX()+1)>>1;
		int							dy=(obj.length-src.getSizeY()+1)>>1;
		int							x,y;
		CoordinatesWeighted[]		SE=src.getSE();
		CoordinatesWeighted			c;
		
		dx+=(src.getSizeX()>>1);
		dy+=(src.getSizeY()>>1);
		
		// The whole buffer is cleared first, so only element points are non-zero.
		for(y=0;y<H;y++)
			for(x=0;x<W;x++)
				obj[y][x].Init(0,0);
		
		for(x=0;x<SE.length;x++)
		{
			c=SE[x];
			// The weight goes into the real part and the imaginary part is 0. A repeated
			// coordinate keeps the last weight.
			obj[dy+c.Y][dx+c.X].Init(c.Wd,0);
			c=null;
		}
		SE=null;
		obj=null;
	}
	
	public Object Transform(StructuringElement3D src)
	{
		throw new Error("Method not implemented (yet).");
	}
	
	public void Transform(StructuringElement3D src,Object dest)
	{
		throw new Error("Method not implemented (yet).");
	}
	
	public void Transform(Object src,BufferedImage dest)
	{
		ToolsFFT.FreeFFTBufferToImage_And_UnPadding((Complex[][])src,dest);
	}
	
	public void Transform(Object src,DV dest)
	{
		ToolsFFT.FreeFFTBufferToDv_And_UnPadding((Complex[][][])src,dest);
	}
	
	public void Transform(Object src,double[][] dest)
	{
		ToolsFFT.FreeFFTBufferToDouble_And_UnPadding((Complex[][])src,dest);
	}
	
	/**
	 * Loop bounds come from src1, so src2 and dest must be at least that large. A product of two
	 * spectra corresponds to a circular convolution.
	 */
	public void Multiply2D(Object src1,Object src2,Object dest)
	{
		Complex[][]			obj1=(Complex[][])src1;
		Complex[][]			obj2=(Complex[][])src2;
		Complex[][]			obj3=(Complex[][])dest;
		int					W=obj1[0].length;
		int					H=obj1.length;
		int					x,y;
		
		for(y=0;y<H;y++)
			for(x=0;x<W;x++)
				ComplexArithmetic.Mult(obj1[y][x],obj2[y][x],obj3[y][x]);

		obj3=null;
		obj2=null;
		obj1=null;
	}

	public void Multiply3D(Object src1,Object src2,Object dest)
	{
		Complex[][][]		obj1=(Complex[][][])src1;
		Complex[][][]		obj2=(Complex[][][])src2;
		Complex[][][]		obj3=(Complex[][][])dest;
		// Unlike Multiply2D, the bounds here come from dest.
		int					W=obj3[0][0].length;
		int					H=obj3[0].length;
		int					D=obj3.length;
		int					x,y,z;
		
		for(z=0;z<D;z++)
			for(y=0;y<H;y++)
				for(x=0;x<W;x++)
					ComplexArithmetic.Mult(obj1[z][y][x],obj2[z][y][x],obj3[z][y][x]);

		obj3=null;
		obj2=null;
		obj1=null;
	}
	
	/**
	 * Transforms src in place. Both sides must be powers of 2.
	 */
	public void Compute2D(Object src,int Direction,int nbCPU)
	{
		Complex[][]						S=(Complex[][])src;
		
		//Tests
		if(!Maths.isPowerOf(S.length,2))
			throw new IllegalArgumentException("The array has not a dyadic height.");
			
		if(!Maths.isPowerOf(S[0].length,2))
			throw new IllegalArgumentException("The array has not a dyadic width.");
		
		int					nX=S[0].length;
		int					nY=S.length;
		
		//Create the threads (if necessary).
		if((threads==null)||(threads.length!=nbCPU))
		{
			nbFreeThreads=0;
			
			// An interrupt makes an idle worker return from run(), so the old pool ends.
			if(threads!=null) for(int i=0;i<threads.length;i++) threads[i].interrupt();
			threads=null;
			threads=new ButterflyThread[nbCPU];
			
			for(int i=0;i<nbCPU;i++)
			{
				threads[i]=new ButterflyThread(this);
				// Daemon threads, so idle workers waiting forever do not keep the JVM alive.
				threads[i].setDaemon(true);
				threads[i].start();
			}
			
			//Wait for all free threads (it can take time).
			synchronized(this)
			{
				// Each new worker reports idle once before waiting on its lock. Waiting for that
				// report means no later notify can come before the worker waits.
				while(nbFreeThreads!=nbCPU)
				{
					try
					{
						wait();
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
	
		//Pass 1: horizontal.
		nbFreeThreads=0;
		// m is used as the stage count: run() builds nn=2^m and runs m butterfly passes.
		int						m=Maths.isDyadic(nX);
		// Rows are split into equal bands and the last thread takes the remainder. Example: nY=512
		// and nbCPU=3 give step=170 and bands 0-170, 170-340, 340-512. When nbCPU exceeds nY, step
		// is 0 and the last thread does every row.
		int						step=nY/nbCPU;
		int						y=0;
		
		while(y<nbCPU-1)
		{
			// The fields are set before the synchronized notify, so the worker sees them once it
			// reacquires the lock.
			threads[y].Parameters(S,true,y*step,(y+1)*step,m,Direction);

			
			//Start the concerned threads.
			synchronized(threads[y].lock)
			{
				threads[y].lock.notify();
			}
			
			y++;
		}
		
		threads[y].Parameters(S,true,y*step,nY,m,Direction);

		//Start the last thread.
		synchronized(threads[y].lock)
		{
			threads[y].lock.notify();
		}
		
		
		//Wait for these threads.
		synchronized(this)
		{
			// This acts as a barrier: the column pass reads every row, so all row bands must be
			// finished first.
			while(nbFreeThreads!=nbCPU)
			{
				try
				{
					wait();
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		
		//Pass 2: vertical.
		nbFreeThreads=0;
		m=Maths.isDyadic(nY);
		// Column bands are split the same way, over nX.
		step=nX/nbCPU;
		int						x=0;
		
		while(x<nbCPU-1)
		{
			threads[x].Parameters(S,false,x*step,(x+1)*step,m,Direction);

			//Start the concerned thread.
			synchronized(threads[x].lock)
			{
				threads[x].lock.notify();
			}
			
			x++;
		}
		
		threads[x].Parameters(S,false,x*step,nX,m,Direction);

		//Start the last thread.
		synchronized(threads[x].lock)
		{
			threads[x].lock.notify();
		}
		
		
		//Wait for these threads.
		synchronized(this)
		{
			while(nbFreeThreads!=nbCPU)
			{
				try
				{
					wait();
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void Compute3D(Object src,int Direction,int nbCPU)
	{
		throw new Error("Method not implemented (yet).");
	}
	
	/**
	 * FFT.Compute calls Shift after each inverse transform when this returns true.
	 */
	public boolean ShiftRequired()
	{
		return true;
	}
	
	public void Shift(Object src)
	{
		if(src instanceof Complex[][])
			ToolsFFT.Shift((Complex[][])src);
		else
			if(src instanceof Complex[][][])
				ToolsFFT.Shift((Complex[][][])src);
			else
				throw new IllegalArgumentException("The array is neither 2D nor 3D array of Complex.");
	}
	
	public boolean areDimensionsCorrect(BufferedImage src,Object dest)
	{
		try
		{
			Complex[][]		obj=(Complex[][])dest;
			
			// A buffer of the wrong type gives false instead of an exception.
			return (obj.length==Maths.NextPower2(src.getHeight()))&&(obj[0].length==Maths.NextPower2(src.getWidth()));
		}
		catch(ClassCastException E)
		{
			return false;
		}
	}
	
	public boolean areDimensionsCorrect(DV src,Object dest)
	{
		try
		{
			Complex[][][]	obj=(Complex[][][])dest;
			
			return	(obj.length==Maths.NextPower2(src.SizeZ))&&
						(obj[0].length==Maths.NextPower2(src.SizeY))&&
						(obj[0][0].length==Maths.NextPower2(src.SizeX));
		}
		catch(ClassCastException E)
		{
			return false;
		}
	}
	
	public boolean areDimensionsCorrect(double[][] src,Object dest)
	{
		try
		{
			Complex[][]		obj=(Complex[][])dest;
			
			return	(obj.length==Maths.NextPower2(src.length))&&
						(obj[0].length==Maths.NextPower2(src[0].length));
		}
		catch(ClassCastException E)
		{
			return false;
		}
	}
	
	/**
	 * The new instance has no thread pool and no remembered size.
	 */
	public FastFourierTransform Clone()
	{
		return new Butterfly();
	}
	
	//Internal stuff.
	private synchronized void addFreeThread()
	{
		// Synchronized on this, so the increment and the notify pair with the coordinator's wait
		// on the same monitor.
		nbFreeThreads++;
		notify();
	}
	
	//The Thread class.
	private class ButterflyThread extends Thread
	{
		private Butterfly					parent=null;
		/**
		 * Monitor on which this worker sleeps between jobs and which the coordinator notifies.
		 */
		public Object						lock=new Object();
		
		private Complex[][]					Tab=null;
		private Complex[]					buffer=null;
		private int							m,direction,start,end,size;
		private boolean						horizontal;
		
		public ButterflyThread(Butterfly parent)
		{
			this.parent=parent;
		}
		
		public void Parameters(Complex[][] Src,boolean horizontal,int Start,int End,int m,int Direction)
		{
			this.Tab=Src;
			this.horizontal=horizontal;
			// Length of one line: a row's width when horizontal, otherwise the column height.
			this.size=(horizontal)?(Tab[0].length):(Tab.length);
			this.start=Start;
			this.end=End;
			this.m=m;
			this.direction=Direction;
		}
		
		public void run()
		{
			int						i,j,k,i1,j1,c1,nn,nd2,x,im;
			Complex					T=new Complex(0,0);
			Complex					U=new Complex(1,0);
			Complex					C=new Complex(-1,0);
			
			while(true)
			{
				synchronized(lock)
				{
					try
					{
						// Called while holding lock, so the coordinator cannot notify until
						// lock.wait() has released it.
						parent.addFreeThread();
						lock.wait();
					}
					catch(InterruptedException e)
					{
						// An interrupt while idle ends the thread.
						return;
					}
				}
				
				//Create buffer (if needed).
				if((buffer==null)||(buffer.length!=size))
				{
					buffer=null;
					// The buffer is reallocated only when the line length changes, for example
					// 512-long rows followed by 256-long columns.
					buffer=new Complex[size];
					
					for(x=0;x<size;x++)
						buffer[x]=new Complex();
				}
	
				//Make all the transforms using the buffer.
				for(x=start;x<end;x++)
				{
					//Read data.
					if(!horizontal)
					{
						//Vertical line.
						for(i=0;i<size;i++)
							buffer[i].Init(Tab[i][x]);
					}
					else
					{
						//Horizontal line.
						for(i=0;i<size;i++)
							buffer[i].Init(Tab[x][i]);
					}
					T.Init(0,0);
					U.Init(1,0);
					C.Init(-1,0);
					// nn becomes 2^m, which equals size for a power-of-two array.
					nn=1;
					
			
					for(i=0;i<m;i++)
						nn<<=1;
					
					nd2=nn>>1;
					// j holds the bit-reversed value of i. Swapping only when i<j exchanges each
					// pair once. With nn=8 the swaps are (1,4) and (3,6).
					j=0;
					
					//Bit-reversal reordering.
					for(i=0;i<nn-1;i++)
					{
						if(i<j)
						{
							T.Init(buffer[i]);
							buffer[i].Init(buffer[j]);
							buffer[j].Init(T);
						}
				
						// These steps add 1 to j in reversed bit order: leading set bits are
						// cleared from the top, then the next bit is set.
						k=nd2;
					
						while(k<=j)
						{
							j-=k;
							k>>=1;
						}
				
						j+=k;
					}
					
					C.Init(-1,0);
					// c1 is the span of the current stage (2, 4, 8, ...) and im is half of it.
					c1=1;
			
					//Butterfly passes.
					for(i=0;i<m;i++)
					{
						im=c1;
						c1<<=1;
						U.Init(1,0);
				
						for(j=0;j<im;j++)
						{
							for(i1=j;i1<nn;i1+=c1)
							{
								j1=i1+im;
								// The order matters. Sub must read buffer[i1] before Add
								// overwrites it.
								ComplexArithmetic.Mult(U,buffer[j1],T);
								ComplexArithmetic.Sub(buffer[i1],T,buffer[j1]);
								ComplexArithmetic.Add(buffer[i1],T,buffer[i1]);
							}
					
							// U steps through the powers of C, the root of unity for this span.
							ComplexArithmetic.Mult(U,C,U);
						}
					
						// Half-angle update from the previous C: the imaginary part is computed
						// before re changes. Starting from -1 this gives C=-i for span 4 in the
						// direct case, and +i when inverse.
						C.im=-Math.sqrt((1-C.re)/2);
						
						if(direction==INVERSE)
							C.im=-C.im;
						
						C.re=Math.sqrt((1+C.re)/2);
					}
					
					//Complete the equation for inverse Fourier Transform.
					if(direction==INVERSE)
					{
						// Dividing by nn in each 1D pass gives an overall factor of 1/(nX*nY)
						// after rows and columns.
						for(i=0;i<nn;i++)
							ComplexArithmetic.Div(buffer[i],nn,buffer[i]);
					}
					
					//Copy data.
					if(!horizontal)
					{
						//Vertical line.
						for(i=0;i<buffer.length;i++)
							Tab[i][x].Init(buffer[i]);
					}
					else
					{
						//Horizontal line.
						for(i=0;i<buffer.length;i++)
							Tab[x][i].Init(buffer[i]);
					}
				}
			}
		}
	}
}
