package measures.histogram;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import mathematics.Bresenham;
import mathematics.primitives.pointsTiTi.Coordinates;

/**
*  Computation of Radial Projection Functions
*  (1 dimension approximate estimate : sums are taken along discrete lines
*  starting from the image center, one line per orientation)
*<br><br>
*/

public class RadialProjectionFunction 
{
	// Array of sum
	private int[] Integrals = null;
	private int[] Counters = null;
	private double[] Averages = null;
	
	/** Set dimensions of arrays
	 * @param length
	 */
	private void SetDimensions(int length)
	{
		if (Integrals==null || Integrals.length!=length)
		{
			Integrals = null;
			Integrals = new int[length];
			Counters = null;
			Counters = new int[length];
			Averages = null;
			Averages = new double[length];
		}
	}
	
	/** Radial Projection Function computation
	 * @param image
	 * @param nbOrientations
	 * @param ForbiddenValue
	 */
	public void Compute(BufferedImage image,int nbOrientations,int ForbiddenValue)
	{

		if (ImageTools.isColored(image)) throw new IllegalArgumentException("Only gray level or binary image supported.");
		
		// Recupere les dimensions
		int width=image.getWidth();
		int height=image.getHeight();
		// Using the larger side as radius ensures every line leaves the image; points outside are
		// skipped below.
		int radius = Math.max(width,height);
		
		// The centre is rounded half up, e.g. width 5 gives column 3.
		int bx = (int)(((double)width/2)+0.5);
		int by = (int)(((double)height/2)+0.5);
		// Integer division: nbOrientations must not be 0, and angles are whole degrees, e.g. 7
		// orientations give steps of 51 covering only 0..306.
		int step = 360/nbOrientations;
		List<Coordinates> list = null;
		//Creer les tableaux
		SetDimensions(nbOrientations);
		
		int endx,endy;
		for (int ori=0;ori<nbOrientations;ori++)
		{
			// Reset on each call because SetDimensions does not clear reused arrays.
			Counters[ori]=Integrals[ori]=0;
			double theta = Math.toRadians(ori*step);
			endx=bx+ ((int)(radius*Math.cos(theta)+0.5));
			endy=by+ ((int)(radius*Math.sin(theta)+0.5));
			list = Bresenham.Coordinates(bx, by, endx, endy);
			for (int i=0;i<list.size();i++)
			{
				Coordinates p = list.get(i);
				if (0<=p.X && p.X<width && 0<=p.Y && p.Y<height)
				{
					int v = image.getRaster().getSample(p.X,p.Y,0);
					if (v!=ForbiddenValue)
					{
						Integrals[ori]+=v;
						Counters[ori]++;
					}
				}
				p=null;
			}
			// When every point on a line is forbidden, this divides by zero and gives NaN.
			Averages[ori]=(double)Integrals[ori]/Counters[ori];
		}
	}
	
	/**
	 * @return Returns the sums for each orientation
	 */
    public int[] Integrals() {return Integrals;}
    
    /**
	 * @return Returns the pixel counts for each orientation
	 */
    public int[] Counters() {return Counters;}
    
    /**
     * @return Returns the averages for each orientation
     */
    public double[] Averages() {return Averages;}
}
