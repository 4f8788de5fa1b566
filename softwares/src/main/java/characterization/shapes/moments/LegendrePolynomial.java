/*
 * Builds the coefficients of the Legendre polynomial of a given degree from its closed-form sum,
 * lowest power first.
 */
package characterization.shapes.moments;

import mathematics.Maths;
import mathematics.functions.Polynomial;

public class LegendrePolynomial extends Polynomial
{
public LegendrePolynomial(int Degres)
{
	super(Degres,(double[])null);
	
	ComputeCoefficients();
}

private void ComputeCoefficients()
{
	int n = Degree;
	int j;
	
	for(j=0; j<=n; j++)
	{
		// Only powers with the same parity as the degree are non-zero; degree 2 gives -0.5, 0,
		// 1.5, which is (3x² - 1)/2.
		if(Math.abs(n-j)%2 != 0)
			CoefficientsDouble[j] = 0;
		else
		{
	    	CoefficientsDouble[j] = (double)(Maths.Factorial(n+j)) / ((Maths.Factorial((n+j)>>1))*(Maths.Factorial((n-j)>>1))*(Maths.Factorial(j)));
	    	CoefficientsDouble[j] = Math.pow(-1.0,(n-j)>>1) * CoefficientsDouble[j] / Math.pow(2, n);
		}
	}
}

} // fin de la classe LegendrePolynomial
