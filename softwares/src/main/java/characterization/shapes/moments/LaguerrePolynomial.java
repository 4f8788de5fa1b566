/*
 * Fills the coefficient array of the ordinary Laguerre polynomial of a degree from 0 to 6, lowest
 * power first, using constants written out for each degree.
 */
package characterization.shapes.moments;

import mathematics.functions.Polynomial;

public class LaguerrePolynomial extends Polynomial
{
public LaguerrePolynomial(int Degres)
{
	super(Degres,(double[])null);
	
	if(Degres <= 6 && Degres >= 0)
		FillCoefficients();
	else
		throw new IllegalArgumentException("Bad value for Degres. Attemps [0..6].");
}

public void FillCoefficients()
{
	CoefficientsDouble[0] = 1;
	
	if(Degree > 0) CoefficientsDouble[1] = -Degree;
	// The x² coefficient n(n-1)/4 is n(n-1)/2 divided by 2!; degree 2 gives 1, -2, 0.5, which is 1
	// - 2x + x²/2.
	if(Degree > 1) CoefficientsDouble[2] = (Degree*(Degree-1.0)) / 4.0;
	
	// Degrees 0 to 2 need no case, since the first three coefficients are already set above.
	switch(Degree)
	{
	case 3:
		CoefficientsDouble[3] = -1.0 / 6.0;
		break;
		
	case 4:
		CoefficientsDouble[3] = -2.0 / 3.0;
		CoefficientsDouble[4] = 1.0 / 24.0;
		break;
		
	case 5:
		CoefficientsDouble[3] = -5.0 / 3.0;
		CoefficientsDouble[4] = 5.0 / 24.0;
		CoefficientsDouble[5] = -1.0 / 120.0;
		break;
		
	case 6:
		CoefficientsDouble[3] = -10.0 / 3.0;
		CoefficientsDouble[4] = 5.0 / 8.0;
		CoefficientsDouble[5] = -1.0 / 20.0;
		CoefficientsDouble[6] = 1.0 / 720.0;
		break;
	}
}

} // fin de la classe LaguerrePolynomial
