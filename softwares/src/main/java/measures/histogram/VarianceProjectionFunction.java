/*
 * Computes the variance of the non-forbidden pixel values along every row, column and both
 * diagonal directions of a gray or binary image. Compute first runs its own
 * IntegralProjectionFunction to get each line's mean and pixel count. It then makes a second pass
 * that adds each pixel's squared deviation from its line mean, and finally divides by the counts.
 * Diagonal indexing (y+x and height-1-y+x) matches the integral pass, so each pixel is compared
 * with the mean of its own diagonal.
 */
package measures.histogram;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import mathematics.Maths;

/**
*  Computation of Variance Projection Functions
*<br><br>
*/

public class VarianceProjectionFunction 
{
	// Array of variances
	private double[] DiagonalRight = null;
	private double[] DiagonalLeft = null;
	private double[] Horizontal = null;
	private double[] Vertical = null;
	
	/**
	 * Public so callers can read the means and counters from the same pass; each Compute
	 * overwrites it.
	 */
	public IntegralProjectionFunction ipf = new IntegralProjectionFunction();
	
	/** Set dimensions of arrays
	 * @param width
	 * @param height
	 */
	private void SetDimensions(int width, int height)
	{
		// Same reuse rule as the integral pass: reallocated only on a size change and zeroed
		// otherwise, so the arrays returned by earlier calls are shared between calls.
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
     * Variance Projection Function computation
     * @param image
     * @param ForbiddenValue
     */
	@SuppressWarnings("fallthrough")
    public void Compute(BufferedImage image,int ForbiddenValue)
	{
		
		// Recupere les dimensions
		
		int width=image.getWidth();
		int height=image.getHeight();
		
		SetDimensions(width, height);
		
		// Calcul les OV moyennes
		
		ipf.Compute(image, ForbiddenValue);
		
		// These means were computed with the same ForbiddenValue, so the pixels compared with them
		// here are exactly those that were counted.
		double[] DD = ipf.AverageDiagonalRight();
    	double[] DG = ipf.AverageDiagonalLeft();
    	double[] H = ipf.AverageHorizontal();
    	double[] V= ipf.AverageVertical();
    	
		
		// ipf.Compute accepts only these three types and throws for any other before this switch
		// is reached.
		switch (image.getType())
        {
        case BufferedImage.TYPE_BYTE_GRAY:{
            WritableRaster wr = image.getRaster();
            double p=0;
            for (int y=0;y<height;y++)
                for (int x=0;x<width;x++)
                {
                    p=wr.getSample(x, y, 0);
                    
                    // The sample is held as a double and the int ForbiddenValue is widened for the
                    // comparison, which stays exact for integer samples.
                    if (p!=ForbiddenValue)
                    {
                        // Adds the squared deviation from the line's own mean; for a row 10, 20
                        // with mean 15 this adds 25 twice.
                        DiagonalLeft[y+x]+=Maths.Power(p-DG[y+x], 2);
                        DiagonalRight[height-1-y+x]+=Maths.Power(p-DD[height-1-y+x], 2);
                        Horizontal[y]+=Maths.Power(p-H [y],2);
                        Vertical[x]+=Maths.Power(p-V [x],2);             
                    }
                }
            break;
            }
        case BufferedImage.TYPE_USHORT_GRAY:{
            WritableRaster wr = image.getRaster();
            double p=0;
            for (int y=0;y<height;y++)
                for (int x=0;x<width;x++)
                {
                    p=wr.getSample(x, y, 0);
                    
                    if (p!=ForbiddenValue)
                    {
                        DiagonalLeft[y+x]+=Maths.Power(p-DG[y+x], 2);
                        DiagonalRight[height-1-y+x]+=Maths.Power(p-DD[height-1-y+x], 2);
                        Horizontal[y]+=Maths.Power(p-H [y],2);
                        Vertical[x]+=Maths.Power(p-V [x],2);            
                    }
                }
            break;
            }
        case BufferedImage.TYPE_BYTE_BINARY:
            {
                    WritableRaster wr = image.getRaster();
                    double p;
                    for (int y=0;y<height;y++)
                            for (int x=0;x<width;x++)
                            {
                                p=wr.getSample(x, y, 0);
			        if (p!=ForbiddenValue)
					{
						DiagonalLeft[y+x]+=Maths.Power(p-DG[y+x], 2);
			        	DiagonalRight[height-1-y+x]+=Maths.Power(p-DD[height-1-y+x], 2);
			        	Horizontal[y]+=Maths.Power(p-H [y],2);
			        	Vertical[x]+=Maths.Power(p-V [x],2);             
					}
                            }
                    break;
            }
        default: throw new IllegalArgumentException("Only gray level or binary image supported.");
        }
        
        // Counters come from the same pass with ForbiddenValue, so forbidden pixels are not counted.
        int[] CounterHorizontal = ipf.CounterHorizontal();
        int[] CounterVertical = ipf.CounterVertical();
        int[] CounterDiagR = ipf.CounterDiagonalRight();
        int[] CounterDiagL = ipf.CounterDiagonalLeft();
        
      // Calcul les variances moyennes
        for(int x=0;x<width;x++)
        {
        	
        	// Dividing by the count of non-forbidden pixels gives the population variance: 50 / 2
        	// = 25 for the row above. A line with no counted pixel divides 0.0 by 0, which yields
        	// NaN, and so does the last diagonal slot, which never receives a pixel.
        	Vertical[x]=(Vertical[x]/(double)CounterVertical[x]);
        }
        
        for(int y=0;y<height;y++)
        {
        	
        	Horizontal[y]=(Horizontal[y]/(double)CounterHorizontal[y]);
        }
        	
        double p=width+height;
        
        for(int x=0;x<p;x++)
        {
        	DiagonalRight[x]=(DiagonalRight[x]/(double)CounterDiagR[x]);
        	DiagonalLeft[x]=(DiagonalLeft[x]/(double)CounterDiagL[x]);
        }
        
	}
	
	/**
	 * @return Returns the right diagonal variances
	 */
    public double[] DiagonalRight() {return DiagonalRight;}
    
    /**
	 * @return Returns the left diagonal variances
	 */
    public double[] DiagonalLeft() {return DiagonalLeft;}
    
    /**
	 * @return Returns the horizontal variances
	 */
    public double[] Horizontal() {return Horizontal;}
    
    /**
	 * @return Returns the vertical variances
	 */
    public double[] Vertical() {return Vertical;}
}
