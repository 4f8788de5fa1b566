package measures.histogram;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
*  Computation of Generalized Projection Functions (equivalent to a linear combination of integral projection functions and variance projection functions)
*<br><br>
*/

public class GeneralizedProjectionFunction 
{
	// Combined projections
	private double[] DiagonalRight = null;
	private double[] DiagonalLeft = null;
	private double[] Horizontal = null;
	private double[] Vertical = null;
	
	/**
	 * Public and reused across calls, so their arrays are overwritten by each Compute.
	 */
	public IntegralProjectionFunction ipf = new IntegralProjectionFunction();
	public VarianceProjectionFunction vpf= new VarianceProjectionFunction();
	
	/** Set dimensions of arrays
	 * @param width
	 * @param height
	 */
	private void SetDimensions(int width, int height)
	{
		// Only the horizontal and vertical lengths are checked; both diagonal arrays always have
		// width+height entries, so they follow from those two.
		if (Horizontal==null || Horizontal.length!=height || Vertical.length!=width)
		{
			 DiagonalRight = null;
			 DiagonalRight = new double[width+height];
			 DiagonalLeft = null;
			 DiagonalLeft = new double[DiagonalRight.length];
			 Horizontal = null;
			 Horizontal = new double[height];
			 Vertical = null;
			 Vertical = new double[width];
		}
		
		Arrays.fill(Horizontal, 0.0);
		Arrays.fill(Vertical, 0.0);
		Arrays.fill(DiagonalRight, 0.0);
		Arrays.fill(DiagonalLeft, 0.0);
	}
	
    /**
     * Generalized Projection Functions computation
     * @param image
     * @param alpha
     * @param ForbiddenValue
     */
    public void Compute(BufferedImage image, double alpha,int ForbiddenValue)
    {
        
        // Recupere les dimensions
        int width=image.getWidth();
        int height=image.getHeight();
        
        SetDimensions(width, height);
        
        // Calcul les OV moyennes
        
        ipf.Compute(image, ForbiddenValue);
        vpf.Compute(image,ForbiddenValue);
        
    	double[] DD = ipf.AverageDiagonalRight();
    	double[] DG = ipf.AverageDiagonalLeft();
    	double[] H = ipf.AverageHorizontal();
    	double[] V = ipf.AverageVertical();
    	
    	double[] vDD = vpf.DiagonalRight();
    	double[] vDG = vpf.DiagonalLeft();
    	double[] vH= vpf.Horizontal();
    	double[] vV= vpf.Vertical();
        
        
        for(int x=0;x<width;x++)
        {
        	
        	// alpha blends the two measures: 0 keeps only the mean, 1 keeps only the variance;
        	// e.g. alpha 0.25 with mean 100 and variance 40 gives 85.
        	Vertical[x]=((1.0-alpha)*V[x]+alpha*vV[x]);
        }
        
        for(int y=0;y<height;y++)
        {
        	
        	Horizontal[y]=((1.0-alpha)*H[y]+alpha*vH[y]);
        }
        	
        // Diagonal arrays have width+height slots, one more than the width+height-1 diagonals an
        // image has, so the last slot holds whatever the inner functions leave there.
        int p=width+height;
        
        for(int x=0;x<p;x++)
        {
        	DiagonalRight[x]=((1.0-alpha)*DD[x]+alpha*vDD[x]);
        	DiagonalLeft[x]=((1.0-alpha)*DG[x]+alpha*vDG[x]);
        }
    }
    
    /**
     * @return Returns the right diagonal projection
     */
    public double[] DiagonalRight() {return DiagonalRight;}
    
    /**
     * @return Returns the left diagonal projection
     */
    public double[] DiagonalLeft() {return DiagonalLeft;}
    
    /**
     * @return Returns the horizontal projection
     */
    public double[] Horizontal() {return Horizontal;}
    
    /**
     * @return Returns the vertical projection
     */
    public double[] Vertical() {return Vertical;}
    
    public IntegralProjectionFunction IntegralProjectionFunction()
    {
    	return ipf;
    }
    
    public VarianceProjectionFunction VarianceProjectionFunction()
    {
    	return vpf;
    }
}
