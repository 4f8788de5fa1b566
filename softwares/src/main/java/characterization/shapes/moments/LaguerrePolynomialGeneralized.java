/*
 * Evaluates the generalized Laguerre polynomial of a given degree and parameter Alpha with the
 * three-term recurrence; no stored coefficients are used.
 */
package characterization.shapes.moments;

import mathematics.functions.Polynomial;

public class LaguerrePolynomialGeneralized extends Polynomial
{
/**
 * Stays -1 when the one-argument constructor is used.
 */
private double Alpha = -1;

public LaguerrePolynomialGeneralized(int Degres)
{
	super(Degres,(double[])null);
	
	if(Degres < 0)
		throw new IllegalArgumentException("Bad value for Degres. Attemps [0...].");
}

public LaguerrePolynomialGeneralized(int Degres, double Alpha)
{
	super(Degres,(double[])null);
	
	if(Degres < 0)
		throw new IllegalArgumentException("Bad value for Degres. Attemps [0...[.");

	// Values below -1 are rejected; -1 itself is accepted.
	if(Alpha < -1)
		throw new IllegalArgumentException("Bad value for Alpha. Attemps ]-1.0...[.");
	
	this.Alpha = Alpha;
}

/**
 * Computation of the generalized Laguerre polynomial by its recurrence relation
 */
public double Value(double X)
{
	double L0 = 0;
	double L1 = 0;
	double LaguerreL = 1; //LaguerreL = L0

	// L1 and L0 hold the values of degree i-1 and i-2, starting from degree 0 = 1 and degree -1 =
	// 0. Degree 1 gives 1+Alpha-X; degree 2 with Alpha 0 at X=1 gives (2·0 - 1·1)/2 = -0.5.
	for(int i=1; i<=Degree; i++)
	{
		L0 = L1;
		L1 = LaguerreL;
		LaguerreL = ((((2.0*i) - 1.0 + Alpha - X) * L1) - ((i - 1.0 + Alpha) * L0)) / i;
	} // for i
											
	return LaguerreL;
}

} // fin de la classe LaguerrePolynomialGeneralized
