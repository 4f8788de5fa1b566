package geometry.convexhull;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

/**
 * Pseudo convex hull of a binary mask, made of the lines, columns and both diagonals: along each of
 * these four directions, the pixels from the first to the last pixel of the mask are in the hull.
 * Hull() is a code map that counts, for each pixel, the directions that put it in the hull, so the
 * value 4 marks the pseudo convex hull. When a contour (a closed outline) is given, the pixels it
 * encloses in the same four directions get one more, so the value 5 marks the hull inside the contour.
 * A contour that reaches the frame is closed by the frame, and an empty contour leaves the frame alone
 * as the outline, so in both cases the whole hull gets 5.
 */
public class PseudoConvexHull
{
	private BufferedImage	Hull=null;

	public PseudoConvexHull()
	{
	}

	/**
	 * Computes the code map. The image returned by Hull() is rewritten in place while the size of the
	 * mask does not change.
	 * @param mask Binary mask, pixels > 0 belong to it.
	 * @param contour Closed outline (pixels > 0) or null.
	 * @param nbCPU Number of CPU to use.
	 */
	public void Compute(BufferedImage mask, BufferedImage contour, int nbCPU)
	{
		final int width=mask.getWidth(), height=mask.getHeight();
		if(Hull==null || Hull.getWidth()!=width || Hull.getHeight()!=height)
			Hull=new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		byte[] codes=((DataBufferByte)Hull.getRaster().getDataBuffer()).getData();

		Scan(mask, codes, nbCPU);
		if(contour!=null)
		{
			byte[] enclosed=new byte[codes.length];
			Scan(contour, enclosed, nbCPU);
			// A contour that reaches the frame is closed by the frame, which then encloses every pixel; so
			// does the frame alone when the contour is empty.
			int[] values=contour.getRaster().getSamples(0, 0, width, height, 0, (int[])null);
			boolean framed=Arrays.stream(values).noneMatch(v -> v>0);
			for(int i=0;i<values.length;i++)
				framed|=values[i]>0 && (i<width || values.length-width<=i || i%width==0 || i%width==width-1);
			for(int i=0;i<codes.length;i++)
				if(enclosed[i]==4 || framed) codes[i]++;
		}
	}

	/**
	 * Writes in codes, for each pixel, the number of directions in which it lies between two pixels of
	 * the image (both included).
	 */
	private static void Scan(BufferedImage image, final byte[] codes, int nbCPU)
	{
		final int		width=image.getWidth(), height=image.getHeight();
		final int[]		values=image.getRaster().getSamples(0, 0, width, height, 0, (int[])null);
		// Steps {dx, dy} of the lines, the columns and the two diagonals.
		final int[][]	steps={{1,0}, {0,1}, {1,1}, {1,-1}};
		Arrays.fill(codes, (byte)0);

		for(final int[] step:steps)
		{
			// The diagonals number width+height-1. A 3 by 2 image has 4 of them.
			final int nbLines=(step[0]==0 ? width : step[1]==0 ? height : width+height-1);
			// At least one thread, and never more threads than lines.
			final int nbThreads=Math.max(1, Math.min(nbCPU, nbLines));
			Thread[] threads=new Thread[nbThreads];
			for(int t=0;t<nbThreads;t++)
			{
				final int first=t;
				threads[t]=new Thread(() -> {
					// Each line is owned by one thread, so no pixel is written twice at once.
					for(int line=first;line<nbLines;line+=nbThreads)
					{
						int x0, y0;
						if(step[0]==0) { x0=line; y0=0; }
						else if(step[1]==0) { x0=0; y0=line; }
						else if(step[1]==1) { x0=(line<height ? 0 : line-height+1); y0=(line<height ? height-1-line : 0); }
						else { x0=(line<height ? 0 : line-height+1); y0=(line<height ? line : height-1); }
						// begin stays -1 on a line with no pixel, so nothing is counted.
						int begin=-1, end=-1, n=0;
						for(int x=x0, y=y0;0<=x && x<width && 0<=y && y<height;x+=step[0], y+=step[1], n++)
						{
							if(values[y*width+x]>0) { if(begin<0) begin=n; end=n; }
						}
						for(int k=begin;0<=k && k<=end;k++)
							codes[(y0+k*step[1])*width+x0+k*step[0]]++;
					}
				});
				threads[t].start();
			}
			// Each direction must finish before the next one starts. Lines of two directions cross
			// and would add to the same byte at once.
			for(Thread thread:threads)
			{
				try { thread.join(); }
				catch(InterruptedException e) { Thread.currentThread().interrupt(); }
			}
		}
	}

	/**
	 * @return The code map computed last (0 to 4, or 0 to 5 with a contour), the same image after each
	 * Compute on a mask of the same size.
	 */
	public BufferedImage Hull()
	{
		return Hull;
	}
}
