/*
 * Computes cross and dot products over Vector and VectorI, widening ints to double when the two
 * kinds are mixed. Only the Vector-Vector cross product is static, so the other methods need a
 * VectorTools instance. Each method checks dimensions before reading entries and builds a new
 * vector or scalar.
 */
package mathematics.matriciel;

public final class VectorTools {
	
	public static Vector CrossProduct(Vector U, Vector V) {
		
		if(U.Dimension() == 3 && V.Dimension() == 3) 
		{
			// Component formula for three dimensions. For (1,0,0) and (0,1,0) it gives (0*0-0*1,
			// 0*0-1*0, 1*1-0*0) = (0,0,1).
			return new VectorDouble(new double[]{U.get(1)*V.get(2) - U.get(2)*V.get(1),
								  U.get(2)*V.get(0) - U.get(0)*V.get(2),
								  U.get(0)*V.get(1) - U.get(1)*V.get(0)});
		} else 
			throw new IllegalArgumentException("Vectors must have 3 dimensions.");
	}
	
	public VectorI CrossProduct(VectorI U, VectorI V) {
		
		if(U.Dimension() == 3 && V.Dimension() == 3) 
		{
			return new VectorInt(new int[]{U.get(1)*V.get(2) - U.get(2)*V.get(1),
								  U.get(2)*V.get(0) - U.get(0)*V.get(2),
								  U.get(0)*V.get(1) - U.get(1)*V.get(0)});
		} else 
			throw new IllegalArgumentException("Vectors must have 3 dimensions.");
	}
	
	public Vector CrossProduct(Vector U, VectorI V) {
		
		if(U.Dimension() == 3 && V.Dimension() == 3) 
		{
			return new VectorDouble(new double[]{U.get(1)*V.get(2) - U.get(2)*V.get(1),
								  U.get(2)*V.get(0) - U.get(0)*V.get(2),
								  U.get(0)*V.get(1) - U.get(1)*V.get(0)});
		} else 
			throw new IllegalArgumentException("Vectors must have 3 dimensions.");
	}
	
	public double DotProduct(Vector U, Vector V) {
		
		// Only the sizes are compared. The loop runs over u's length, which matches v's once this
		// check passes.
		if(U.Dimension() != V.Dimension())
			throw new IllegalArgumentException("Vectors have different dimensions.");
		
		double sum = 0;

		double[] u = U.get();
		double[] v = V.get();

		for(int i = 0;i < u.length;i++)
			sum += u[i]*v[i];

		v = null;
		u = null;
		
		return sum;
	}
	
	public int DotProduct(VectorI U, VectorI V) {
		
		if(U.Dimension() != V.Dimension())
			throw new IllegalArgumentException("Vectors have different dimensions.");
		
		int sum = 0;

		int[] u = U.get();
		int[] v = V.get();

		// Products and the sum stay in int, so large entries wrap on overflow instead of widening.
		for(int i = 0;i < u.length;i++)
			sum += u[i]*v[i];

		v = null;
		u = null;
		
		return sum;
	}
	
	public double DotProduct(Vector U, VectorI V) {
		
		if(U.Dimension() != V.Dimension())
			throw new IllegalArgumentException("Vectors have different dimensions.");
		
		double sum = 0;
		
		double[] u = U.get();
		int[] v = V.get();

		// Each int entry of v is widened to double before the multiply.
		for(int i = 0;i < u.length;i++)
			sum += u[i]*v[i];

		u = null;
		v = null;
		
		return sum;
	}
	
}
