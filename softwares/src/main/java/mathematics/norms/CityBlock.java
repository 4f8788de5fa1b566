/*
 * Computes the city-block (L1) norm, the sum of absolute components; for example (3,-4) gives 7.
 * The integer overload accumulates in an int and only widens to double on return, so very large
 * components can wrap.
 */
package mathematics.norms;

import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;

/**
 * <p>Project : MathematicsAndStatistics</p>
 * 
 * <p>Description : Classe implementant la norme de type "CityBlock" dans le plan</p>
 */
public class CityBlock implements Norm
{
	@Override
	public double Norm(Vector v)
	{
		double[] vector = v.get();
		double distance = 0.;
				
		for (int i = 0; i < vector.length; i++) {
			distance += Math.abs(vector[i]);
		}
		vector = null;
		
		return distance;
	}
	
	@Override
	public double Norm(VectorI v)
	{
		int[] vector = v.get();
		int distance = 0;
		
		for (int i = 0; i < vector.length; i++) {
			distance += Math.abs(vector[i]);
		}
		vector = null;
		
		return distance;
	}
}
