/*
 * Wraps an int array and implements VectorI with in-place updates. Unlike VectorDouble, set(int[])
 * adopts the caller's array instead of copying it.
 */
package mathematics.matriciel;

import arrays.ArrayArithmetic;
import arrays.ArrayTools;

import mathematics.norms.Norm;

public class VectorInt implements VectorI {

	private int[] vector;
	
	public VectorInt(int Dimension) {
		vector = new int[Dimension];
	}
	
	public VectorInt(int[] values) {
		this(values.length);
		System.arraycopy(values, 0, vector, 0, values.length);
	}
	
	public VectorInt(VectorI v) {
		this(v.get());
	}
	
	public void Display()
	{
		for(int i = 0; i< vector.length; i++)
			System.out.print(vector[i]+" ");
	}
	
	@Override
	public int[] get() {
		return vector;
	}
	
	@Override
	public int get(int x) {
		return vector[x];
	}
	
	/**
	 * After this call the vector and the caller share one array, so a later change made through
	 * either one shows in both.
	 */
	@Override
	public void set(int[] values) {
		vector = values;
	}
	
	@Override
	public void set(int x, int value) {
		vector[x] = value;
	}
	
	@Override
	public int Dimension() {
		return vector.length;
	}
	
	@Override
	public void Add(int x) {
		ArrayArithmetic.Add(vector, x, vector);
	}
	
	@Override
	public void Add(int[] x) {
		ArrayArithmetic.Add(vector, x, vector);
	}
	
	/**
	 * Each product wraps on int overflow, as Java int arithmetic does.
	 */
	@Override
	public void Times(int x) {
		for(int i = 0;i < vector.length;i++)
			vector[i] *= x;
	}
	
	@Override
	public boolean Equal(VectorI v) {
		return ArrayTools.AreEqual(vector, v.get());
	}
	
	@Override
	public double Norm(Norm norm) {
		return norm.Norm(this);
	}
	
	@Override
	public VectorI Clone() {
		return new VectorInt(vector);
	}
}
