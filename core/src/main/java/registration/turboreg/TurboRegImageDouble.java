package registration.turboreg;

import ij.ImagePlus;
import ij.process.ImageProcessor;

/**
 * Grey-level image of the registration engine, kept in doubles, with its image pyramid.
 *
 * The pixels of the current slice are read when the object is built. The pyramid is built by the
 * thread returned by getThread(): level 0 is the image itself, and each level halves the previous
 * one by averaging 2x2 blocks, so pixel i of level l covers the pixels i*2^l to i*2^l+2^l-1 of the
 * image. A source image (isTarget false) also keeps the gradients of every level, which the
 * optimiser needs; a target image keeps the values only. Transformation -1 means a plain image for
 * the final transformation: one level, no gradients.
 */
public class TurboRegImageDouble implements Runnable
{
	/** Pixel values of each level, row by row. */
	double[][] image;
	/** Gradients along x and y of each level (source images only, else null). */
	double[][] xGradient, yGradient;
	/** Size of each level. */
	int[] width, height;
	/** ImagePlus type of the original image (GRAY8, GRAY16 or GRAY32). */
	final int type;

	private final boolean isTarget;
	private final int transformation;
	private int pyramidDepth=1;
	private Thread thread;

	/**
	 * @param imp            Image, whose current slice is read now.
	 * @param transformation Transformation code, or -1 for a plain image used by the final transformation.
	 * @param isTarget       A target image keeps no gradients.
	 * @param nbCPU          Number of threads; the pyramid itself is built by the single thread of getThread().
	 */
	public TurboRegImageDouble(ImagePlus imp, int transformation, boolean isTarget, int nbCPU)
	{
		ImageProcessor ip=imp.getProcessor();
		this.transformation=transformation;
		this.isTarget=isTarget;
		type=imp.getType();
		image=new double[1][ip.getWidth()*ip.getHeight()];
		width=new int[]{ip.getWidth()};
		height=new int[]{ip.getHeight()};
		for (int i=0; i<image[0].length; i++)
			image[0][i]=ip.getf(i);
		thread=new Thread(this);
	}

	/**
	 * Number of levels of the pyramid, the full image included. Ignored for transformation -1.
	 */
	public void setPyramidDepth(int pyramidDepth)
	{
		// Values below 1 are raised to 1, which keeps the full image as the only level.
		this.pyramidDepth=Math.max(1, pyramidDepth);
	}

	/**
	 * The thread that builds the pyramid: the caller starts it and joins it before using the image.
	 */
	public Thread getThread()
	{
		return thread;
	}

	@Override
	public void run()
	{
		int depth=transformation==-1 ? 1 : pyramidDepth;
		// A level stops the pyramid when it would be less than 2 pixels wide or high.
		int n=1;
		// Level n is built only when level n-1 is at least 4 pixels wide and high, so every added
		// level has at least 2. Example: width 10 with depth 5 gives levels of width 10, 5 and 2,
		// and the 2-pixel level stops the loop.
		while (n<depth && 4<=(width[0]>>(n-1)) && 4<=(height[0]>>(n-1)))
			n++;
		double[][] levels=new double[n][];
		int[] w=new int[n], h=new int[n];
		// Level 0 reuses the array filled in the constructor rather than a copy.
		levels[0]=image[0];
		w[0]=width[0];
		h[0]=height[0];
		for (int l=1; l<n; l++)
		{
			// Halving rounds down, so an odd last column or row of the level above is left out of
			// the averages: a width of 5 gives 2, which covers pixels 0 to 3.
			w[l]=w[l-1]>>1;
			h[l]=h[l-1]>>1;
			levels[l]=new double[w[l]*h[l]];
			double[] up=levels[l-1];
			for (int y=0; y<h[l]; y++)
				for (int x=0; x<w[l]; x++)
				{
					// Index of the top-left pixel of the 2x2 block. The stride is the width of the
					// level above, not of this level.
					int i=2*y*w[l-1]+2*x;
					levels[l][y*w[l]+x]=0.25*(up[i]+up[i+1]+up[i+w[l-1]]+up[i+w[l-1]+1]);
				}
		}
		if (!isTarget && transformation!=-1)
		{
			xGradient=new double[n][];
			yGradient=new double[n][];
			for (int l=0; l<n; l++)
			{
				xGradient[l]=new double[w[l]*h[l]];
				yGradient[l]=new double[w[l]*h[l]];
				for (int y=0; y<h[l]; y++)
					for (int x=0; x<w[l]; x++)
					{
						// Central differences inside, one-sided differences on the borders.
						int x0=Math.max(x-1, 0), x1=Math.min(x+1, w[l]-1);
						int y0=Math.max(y-1, 0), y1=Math.min(y+1, h[l]-1);
						double[] v=levels[l];
						// x1 equals x0 only for a level one pixel wide, which only level 0 can be;
						// its gradient is then 0.
						xGradient[l][y*w[l]+x]=x1==x0 ? 0 : (v[y*w[l]+x1]-v[y*w[l]+x0])/(x1-x0);
						yGradient[l][y*w[l]+x]=y1==y0 ? 0 : (v[y1*w[l]+x]-v[y0*w[l]+x])/(y1-y0);
					}
			}
		}
		// The fields are replaced only here, at the end. Until the thread is joined, readers may
		// still see the single-level arrays from the constructor.
		image=levels;
		width=w;
		height=h;
	}

	/**
	 * Frees the pixels: the object is no longer usable afterwards.
	 */
	public void Kill()
	{
		// width and height are kept, so getWidth() and getHeight() still answer after this call.
		image=xGradient=yGradient=null;
		thread=null;
	}

	/** Width of the full image. */
	public int getWidth()
	{
		return width[0];
	}

	/** Height of the full image. */
	public int getHeight()
	{
		return height[0];
	}

} // end of class
