/*
 * Computes seven Laguerre moments of a binary or gray-level image. Each moment n averages
 * L_n(x)*L_n(y) over every pixel whose first-band sample is non-zero, using raw pixel coordinates.
 * The polynomial objects are built on the first Compute and reused afterwards. The moment array is
 * cleared and refilled on each call, and the print methods read it.
 */
package characterization.shapes.moments;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
* Shape description: Moments de Laguerre
**/
// ===============================================================================
//
public class Laguerre
{		
	// ----------------------------------------------------------------------------------
	//
	// MEMBERS
	//
	// ----------------------------------------------------------------------------------
	protected int Order = 6;									// Choix des 7 premieres
	
	/**
	 * Holds L[0]..L[Order], created once on the first Compute.
	 */
	protected LaguerrePolynomial[] L            = null;
	protected double[]             LaguerreMoments = null;
	
	
	// ----------------------------------------------------------------------------------
	//
	// ACTION methods
	//
	// ----------------------------------------------------------------------------------
	public void Compute(BufferedImage image)
	{
		// Verification image
		if(ImageTools.isColored(image))
			throw new IllegalArgumentException("Only binary or gray level image supported.");
		// Since Order is fixed at 6 in the class, this check does not fail unless Order is
		// changed.
		if(Order<1)throw new Error("Order < 1.");
		
		final int  height  = image.getHeight();
		final int  width   = image.getWidth();
		WritableRaster wr  = image.getRaster();
		
		// The polynomials and the result array survive between calls, so only the first Compute
		// pays for building them.
		if (L == null)									// si les polynomes ne sont pas initialises
		{
			L  = new LaguerrePolynomial[Order+1];
			for (int n=0; n<=Order; n++)
				L[n] = new LaguerrePolynomial(n);
			LaguerreMoments = new double[Order+1];
		}
		
		// Clears the previous image's sums before accumulating.
		for(int n=0; n<=Order; n++)
			LaguerreMoments[n] = 0.;
		
		// Counts the contributing pixels and serves as the divisor of every moment.
		int Surface = 0;
		
		//------ Calculs
		for(int y=0; y<height; y++)
			for(int x=0; x<width; x++)
				if(wr.getSample(x,y,0)>0)				// Seuls les pixels etant non transparent
				{										// sont pris en compte
					// Any non-zero sample adds weight 1, so gray intensity is not weighted. x and
					// y are raw pixel positions, not offsets from a centroid.
					LaguerreMoments[0] += L[0].Compute((double)x) * L[0].Compute((double)y);
					LaguerreMoments[1] += L[1].Compute((double)x) * L[1].Compute((double)y);
					LaguerreMoments[2] += L[2].Compute((double)x) * L[2].Compute((double)y);
					LaguerreMoments[3] += L[3].Compute((double)x) * L[3].Compute((double)y);
					LaguerreMoments[4] += L[4].Compute((double)x) * L[4].Compute((double)y);
					LaguerreMoments[5] += L[5].Compute((double)x) * L[5].Compute((double)y);
					LaguerreMoments[6] += L[6].Compute((double)x) * L[6].Compute((double)y);
					Surface++;
				}
		// Turns the sums into per-pixel means. If no pixel is non-zero, Surface is 0 and every
		// moment becomes NaN (0.0/0).
		for(int n=0; n<=Order; n++)
			LaguerreMoments[n] /= Surface;
		wr = null;
	}

	// ----------------------------------------------------------------------------------
	//
	// FEATURES methods
	//
	// ----------------------------------------------------------------------------------
	public double   [] getLaguerreMoments(){return LaguerreMoments;}
	/**
	 * Returns moment m, from 0 to Order, computed by the last Compute.
	 */
	public double getLaguerreMoments(int m){return LaguerreMoments[m];}


	// ----------------------------------------------------------------------------------
	//
	// MISCELLANEOUS methods
	//
	// ----------------------------------------------------------------------------------
	public void DisplayLast()
	{
		System.out.println(this.toString());
	}
	
    public void DisplayLast(String Separator)
    {
        System.out.println(this.toString(Separator));
    }

    public void appendTo(Appendable out)
    {
        appendTo(out, " ");
    }

    public void appendTo(Appendable out, String Separator)
    {
        try
        {
            // Writes Order+1 values, each followed by the separator, including the last.
            for(int m=0; m<=Order; m++)
                out.append(String.valueOf(LaguerreMoments[m])).append(Separator);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new Error("Exception levee.");
        }
    }
    
    @Override
    public String toString()
    {
        return this.toString(" ");
    }

    public String toString(String Separator)
    {
        // 3 is only the initial capacity, and the builder grows to hold all seven values.
        StringBuilder sb = new StringBuilder(3);
        appendTo(sb, Separator);
        return sb.toString();
    }
}
