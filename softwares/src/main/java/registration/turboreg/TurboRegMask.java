package registration.turboreg;

import ij.ImagePlus;
import ij.process.ImageProcessor;

/**
 * Mask of the registration engine: the pixels that take part in the registration are the non-zero
 * pixels of the current slice, read when the object is built. Its pyramid follows the one of
 * TurboRegImageDouble (2x2 blocks); a block is kept when one of its pixels is kept.
 */
class TurboRegMask implements Runnable
{
	/** Kept pixels of each level, row by row. */
	boolean[][] mask;
	/** Size of each level. */
	int[] width, height;

	private int pyramidDepth=1;
	private final Thread thread;

	public TurboRegMask(ImagePlus imp)
	{
		ImageProcessor ip=imp.getProcessor();
		width=new int[]{ip.getWidth()};
		height=new int[]{ip.getHeight()};
		mask=new boolean[1][width[0]*height[0]];
		for (int i=0; i<mask[0].length; i++)
			mask[0][i]=ip.getf(i)!=0;
		thread=new Thread(this);
	}

	/**
	 * Keeps every pixel (images without a mask slice).
	 */
	public void clearMask()
	{
		// Fills level 0 only, so it must come before run, which derives the coarser levels from
		// it.
		java.util.Arrays.fill(mask[0], true);
	}

	public void setPyramidDepth(int pyramidDepth)
	{
		this.pyramidDepth=Math.max(1, pyramidDepth);
	}

	/**
	 * The thread that builds the pyramid: the caller starts it and joins it before using the mask.
	 */
	public Thread getThread()
	{
		return thread;
	}

	@Override
	public void run()
	{
		// Same number of levels as TurboRegImageDouble for the same size and depth.
		int n=1;
		// Width 20 with depth 5 gives levels of width 20, 10, 5 and 2; no fifth is made, as 2 is
		// below 4.
		while (n<pyramidDepth && 4<=(width[0]>>(n-1)) && 4<=(height[0]>>(n-1)))
			n++;
		boolean[][] levels=new boolean[n][];
		int[] w=new int[n], h=new int[n];
		levels[0]=mask[0];
		w[0]=width[0];
		h[0]=height[0];
		for (int l=1; l<n; l++)
		{
			w[l]=w[l-1]>>1;
			h[l]=h[l-1]>>1;
			levels[l]=new boolean[w[l]*h[l]];
			boolean[] up=levels[l-1];
			for (int y=0; y<h[l]; y++)
				for (int x=0; x<w[l]; x++)
				{
					// Top-left pixel of the 2x2 block; an odd last row or column of the finer
					// level is dropped.
					int i=2*y*w[l-1]+2*x;
					levels[l][y*w[l]+x]=up[i] || up[i+1] || up[i+w[l-1]] || up[i+w[l-1]+1];
				}
		}
		mask=levels;
		width=w;
		height=h;
	}
}
