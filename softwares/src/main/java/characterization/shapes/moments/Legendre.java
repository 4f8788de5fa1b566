/*
 * Computes Legendre moments of a single-band image for each pair (m, n) with m+n at most Order.
 * Pixel centres are mapped into [-1, 1], and P_m(x)·P_n(y) is summed over foreground pixels.
 * Polynomials and the moment matrix are rebuilt only when Order changes. LastNames and appendTo
 * walk the same triangular index order, so labels line up with values.
 */
package characterization.shapes.moments;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

public class Legendre
{
protected int Order = -1;
protected LegendrePolynomial[] Pm = null;
protected LegendrePolynomial[] Pn = null;
protected double[][] LegendreMoments  = null;

public void Compute(BufferedImage image, int Order)
{
	if(ImageTools.isColored(image))
		throw new IllegalArgumentException("Only binary or gray level image supported.");
	
	if(Order < 1)
		throw new IllegalArgumentException("Order < 1.");

	int height = image.getHeight();
	int width  = image.getWidth();
	WritableRaster wr = image.getRaster();

	// Allocation des polynomes Pm et Pn
	if(Order != this.Order)
	{
		this.Order = Order;
		
		Pm = null;
		Pn = null;
		Pm = new LegendrePolynomial[Order+1];
		Pn = new LegendrePolynomial[Order+1];
		for(int n=0; n<=Order; n++)
		{
			Pm[n] = new LegendrePolynomial(n);
			Pn[n] = new LegendrePolynomial(n);
		}
		LegendreMoments = null;
		LegendreMoments  = new double[Order+1][Order+1];
	}
	
	int Surface = 0;
	int x, y;

	for(int m=0; m<=Order; m++)
		for(int n=0; n<=Order; n++)
		{
			// Order 2 keeps six pairs: 0-0, 0-1, 0-2, 1-0, 1-1, 2-0.
			if(m+n <= Order)
			{
				double Value = 0;
				Surface = 0;
				
				// The whole image is scanned once for each kept pair, and Surface is recounted
				// every time, giving the same count.
				for(y=0; y<height; y++)
					for(x=0; x<width; x++)
					{
						// Column x becomes (2x+1-width)/width, so width 4 maps columns 0..3 to
						// -0.75, -0.25, 0.25, 0.75; rows are handled the same way with height.
						if(wr.getSample(x,y,0) > 0)
						{
							// Pixel centres are mapped into [-1, 1].
							Value = Value + (Pm[m].Compute((2.0*x + 1.0 - width) / width) * Pn[n].Compute((2.0*y + 1.0 - height) / height));
							Surface++;
						}
					}
	
				// (2m+1)(2n+1) is the Legendre normalisation factor; with no foreground pixel
				// Surface is 0 and the result is NaN.
				LegendreMoments[m][n] = (2.0*m+1.0)*(2.0*n+1.0) / Surface * Value;
			}
		}

	// Liberation memoire
	wr = null;
}

public double[][] getLegendreMoments()
{
	return LegendreMoments;
}

public double getLegendreMoments(int m, int n)
{
	return LegendreMoments[m][n];
}

public String LastNames()
{
	return LastNames(" ");
}

public String LastNames(String Separator)
{
	// Requires a prior Compute, since LegendreMoments is null until then and .length would throw
	// NullPointerException; toString has the same requirement.
	StringBuilder sb = new StringBuilder(LegendreMoments.length * LegendreMoments[0].length);

	// Parcours les colonnes et les lignes
	for(int i=0; i<=Order; i++)
		for(int j=0; j<=Order; j++)
			if(i+j <= Order)
				sb.append(i).append("-").append(j).append(Separator);

	return sb.toString();
}

public void DisplayLastNames()
{
	DisplayLastNames(" ");
}

public void DisplayLastNames(String Separator)
{
	System.out.println(LastNames(Separator));
}

public void DisplayLast()
{
	System.out.println(toString());
}

public void DisplayLast(String Separator)
{
	System.out.println(toString(Separator));
}

public void appendTo(Appendable out)
{
	appendTo(out, " ");
}

public void appendTo(Appendable out, String Separator)
{
    try
    	{
    	for(int m=0; m<=Order; m++)
    		for(int n=0; n<=Order; n++)
    			if(m+n <= Order)
    				out.append(String.valueOf(LegendreMoments[m][n])).append(Separator);
		} // try
		catch (IOException e)
		{
			e.printStackTrace();
			throw new Error("Exception levee.");
		} // catch
}

public String toString()
{
	return toString(" ");
}

public String toString(String Separator)
{
	StringBuilder sb = new StringBuilder(LegendreMoments.length * LegendreMoments[0].length);
	appendTo(sb, Separator);
	return sb.toString();
}

} // fin de la classe Legendre
