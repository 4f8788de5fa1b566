/*
 * Computes the Euclidean norm, the square root of the sum of squared components, using Maths.Power
 * for squaring; for example (3,4) gives 5. The integer overload sums the squares in an int before
 * the square root, so large components can overflow the sum.
 */
package mathematics.norms;

import mathematics.Maths;
import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;

/**
 * <p>Project : MathematicsAndStatistics</p>
 * 
 * <p>Description : Classe implementant la norme Euclidien dans le plan</p>
 */
public class Euclidian implements Norm
{
	@Override
	public double Norm(Vector v) {

		double[] vector = v.get();
		double Value = 0;
		
		for (int i = 0; i < vector.length; i++)
		{
			Value += Maths.Power(vector[i], 2);
		}
		vector = null;
		
		return Math.sqrt(Value);
	}
	
	@Override
	public double Norm(VectorI v) {

		int[] vector = v.get();
		int Value = 0;
		
		for (int i = 0; i < vector.length; i++)
		{
			Value += Maths.Power(vector[i], 2);
		}
		vector = null;
		
		return Math.sqrt(Value);
	}
}
