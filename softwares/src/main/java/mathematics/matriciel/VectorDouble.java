/*
 * Keeps a fixed-length array of doubles and updates it in place. The constructors and
 * set(double[]) copy values into it, while get() returns the array itself, so writes through that
 * array change the vector.
 */
package mathematics.matriciel;

import arrays.ArrayArithmetic;
import arrays.ArrayTools;

import mathematics.norms.Norm;

public class VectorDouble implements Vector {

	private double[] vector = null;
	
	public VectorDouble(int Dimension) {
		vector = new double[Dimension];
	}
	
	public VectorDouble(double[] values) {
		this(values.length);
		System.arraycopy(values, 0, vector, 0, values.length);
	}
	
	public VectorDouble(Vector v) {
		this(v.get());
	}
	
	public void Display()
	{
		for(int i = 0; i< vector.length; i++)
			System.out.print(vector[i]+" ");
	}
	
	@Override
	public double[] get() {
		return vector;
	}
	
	@Override
	public double get(int x) {
		return vector[x];
	}
	
	/**
	 * Copies values.length entries from the start. A shorter array leaves the remaining entries
	 * unchanged, and a longer one makes System.arraycopy throw.
	 */
	@Override
	public void set(double[] values) {
		System.arraycopy(values, 0, vector, 0, values.length);
	}
	
	@Override
	public void set(int x, double value) {
		vector[x] = value;
	}
	
	@Override
	public int Dimension() {
		return vector.length;
	}
	
	@Override
	public void Add(double x) {
		ArrayArithmetic.Add(vector, x, vector);
	}
	
	@Override
	public void Add(double[] x) {
		ArrayArithmetic.Add(vector, x, vector);
	}
	
	@Override
	public void Times(double x) {
		ArrayArithmetic.Multiply(vector, x, vector);
	}
	
	@Override
	public boolean Equal(Vector v, double Epsilon) {
		// Entries are equal when they differ by at most Epsilon.
		double[] other = v.get();
		// Exact equality is tested first so that equal infinities match, since their difference is
		// NaN. For example, with Epsilon 0.1 the entries 1.0 and 1.05 count as equal.
		if (other.length != vector.length)
			return false;
		for(int i = 0; i < vector.length; i++)
			if (vector[i] != other[i] && !(Math.abs(vector[i] - other[i]) <= Epsilon))
				return false;
		return true;
	}
	
	@Override
	public double Norm(Norm norm) {
		return norm.Norm(this);
	}
	
	@Override
	public void Standardize() {
		// Starts from the first entry, so an empty vector throws here. For {2, -4} the max is 4
		// and the vector becomes {0.5, -1}.
		double max = Math.abs(vector[0]);
		for(int i = 1;i < vector.length;i++)
			if (max < Math.abs(vector[i]))
				max = Math.abs(vector[i]);
		ArrayArithmetic.Divide(vector, max, vector);
	}
	
	@Override
	public Vector Clone() {
		return new VectorDouble(vector);
	}
}
