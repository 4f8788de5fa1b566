package mathematics.matriciel;

import mathematics.norms.Norm;

/**
 * Shared contract for real-valued vectors. get() may expose the backing array.
 */
public interface Vector {
	
	/**
	 * @return the vector
	 */
	public double[] get();
	
	public double get(int x);
	
	public void set(double[] values);

	public void set(int x, double value);
	
	public int Dimension();
	
	public void Add(double x);

	public void Add(double[] x);
	
	public void Times(double x);
	
	/**
	 * Epsilon is the tolerance for comparing elements.
	 */
	public boolean Equal(Vector v, double Epsilon);

	/**
	 * Divide this vector by its element of highest absolute value.
	 */
	public void Standardize();
	
	public double Norm(Norm norm);
	
	public Vector Clone();
	
}
