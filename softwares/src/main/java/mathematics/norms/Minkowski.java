/*
 * Computes the Minkowski norm of order p: sum of |component|^p, then the 1/p root. The order is
 * fixed at construction. For example (3,4) with p = 2 gives 5, and with p = 1 gives 7. The integer
 * overload accumulates in a double, so it does not share the int overflow of CityBlock and
 * Euclidian.
 */
package mathematics.norms;

import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;

/**
 * <p>Project : MathematicsAndStatistics</p>
 * 
 * <p>Description : Classe implementant la norme de Minkowski d'ordre p</p>
 */

public class Minkowski implements Norm {
	
	private double p = 2.;

	public Minkowski(double p) {
		this.p = p;
	}
	
	@Override
	public double Norm(Vector v)
	{
		double[] vector = v.get();
		double value = 0.;
				
		for (int i = 0; i < vector.length; i++) {
			value += Math.pow( Math.abs(vector[i]) , p);
		}
		vector = null;
		
		// p is a double, so 1/p is floating-point division.
		return Math.pow(value, 1/p);
	}
	
	@Override
	public double Norm(VectorI v)
	{
		int[] vector = v.get();
		double value = 0.;
		
		for (int i = 0; i < vector.length; i++) {
			value += Math.pow( Math.abs(vector[i]) , p);
		}
		vector = null;
		
		return Math.pow(value, 1/p);
	}
}
