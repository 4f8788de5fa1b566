/*
 * Computes normalised Laguerre moments of a single-band image. Each foreground pixel (band 0
 * sample above zero) adds L_n(x)·L_n(y) for its raw column x and row y, and the sum is divided by
 * the foreground pixel count. ComputeAll keeps one value for each degree 0..Order, while Compute
 * keeps only the value for degree Order. Both rebuild the polynomials and the result array and set
 * Order, and the getters, appendTo and toString read those fields afterwards.
 */
package characterization.shapes.moments;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

public class LaguerreGeneralized
{
protected int Order = -1;
protected LaguerrePolynomialGeneralized[] L = null;
protected double[] LaguerreMoments  = null;

public void ComputeAll(BufferedImage image, int Order, double Alpha)
{
	if(ImageTools.isColored(image))
		throw new IllegalArgumentException("Only binary or gray level image supported.");
	
	if(Order < 1)
		throw new Error("Order < 1.");

	int height = image.getHeight();
	int width  = image.getWidth();
	WritableRaster wr = image.getRaster();
		
	// Allocation des polynomes L
	if(L != null)
		for(int n=0; n<L.length; n++)
			L[n] = null;
	
	L = null;
	
	// Order+1 generalized polynomials of degrees 0..Order share the same Alpha; for example, Order
	// 2 builds degrees 0, 1 and 2 and gives three moments.
	L = new LaguerrePolynomialGeneralized[Order+1];
	for(int n=0; n<=Order; n++)
		L[n] = new LaguerrePolynomialGeneralized(n,Alpha);

	LaguerreMoments = null;
	LaguerreMoments  = new double[Order+1];
	this.Order = Order;
	
	for(int n=0; n<=Order; n++)
		LaguerreMoments[n] = 0;
	
	int Surface = 0;
	int x, y, n;

	for(y=0; y<height; y++)
		for(x=0; x<width; x++)
		{
			if(wr.getSample(x,y,0) > 0)
			{
				for(n=0; n<=Order; n++)
					LaguerreMoments[n] = LaguerreMoments[n] + (L[n].Value(x) * L[n].Value(y)); 
				// Surface counts foreground pixels; if none is found it stays 0, so each moment
				// becomes 0/0, which is NaN.
				Surface++;
			}
		}

	// Normalisation
	for(n=0; n<=Order; n++)
		LaguerreMoments[n] = LaguerreMoments[n] / Surface;
	
	// Liberation memoire
	wr = null;
}

public void Compute(BufferedImage image, int Order, double Alpha)
{
	if(ImageTools.isColored(image))
		throw new IllegalArgumentException("Only binary or gray level image supported.");
	
	if(Order < 1)
		throw new Error("Order < 1.");

	int height = image.getHeight();
	int width  = image.getWidth();
	WritableRaster wr = image.getRaster();
		
	// Allocation du polynome L d'ordre Order
	if(L != null)
		for(int n=0; n<L.length; n++)
			L[n] = null;
	
	L = null;
	L = new LaguerrePolynomialGeneralized[1];
	// Index 0 holds the polynomial of degree Order, not degree 0, so after this call
	// getLaguerreMoments(0) returns the moment of degree Order.
	L[0] = new LaguerrePolynomialGeneralized(Order, Alpha);

	LaguerreMoments = null;
	LaguerreMoments  = new double[1];
	this.Order = Order;
	
	LaguerreMoments[0] = 0;
	
	int Surface = 0;
	int x, y;

	for(y=0; y<height; y++)
		for(x=0; x<width; x++)
		{
			if(wr.getSample(x,y,0) > 0)
			{
				LaguerreMoments[0] = LaguerreMoments[0] + (L[0].Value(x) * L[0].Value(y)); 
				Surface++;
			}
		}

	// Normalisation
	for(int n=0; n<LaguerreMoments.length; n++)
		LaguerreMoments[n] = LaguerreMoments[n] / Surface;
	
	// Liberation memoire
	wr = null;
}

public double[] getLaguerreMoments()
{
	return LaguerreMoments;
}

/**
 * Valid indices are 0..Order after ComputeAll but only 0 after Compute; an index outside the array
 * throws ArrayIndexOutOfBoundsException.
 */
public double getLaguerreMoments(int m)
{
		return LaguerreMoments[m];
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
    	// Order stays -1 until a computation, so nothing is written before; after a Compute
    	// call the array has length 1, so only that moment is written.
    	for(int m=0; m<=Order && m<LaguerreMoments.length; m++)
			out.append(String.valueOf(LaguerreMoments[m])).append(Separator);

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
	// The initial capacity of 3 is only a hint; the builder grows as appendTo writes.
	StringBuilder sb = new StringBuilder(3);
	appendTo(sb, Separator);
	return sb.toString();
}
	
} // fin de la classe LaguerreGeneralized
