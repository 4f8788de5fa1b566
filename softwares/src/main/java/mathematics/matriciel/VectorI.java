/*
 * Integer counterpart of the Vector contract, with exact equality instead of a tolerance, and with
 * the norm still returned as a double.
 */
package mathematics.matriciel;

import mathematics.norms.Norm;

public interface VectorI {
	
	/**
	 * @return the vector
	 */
	public int[] get();
	
	public int get(int x);
	
	public void set(int[] values);

	public void set(int x, int value);
	
	public int Dimension();
	
	public void Add(int x);

	public void Add(int[] x);
	
	public void Times(int x);
	
	public boolean Equal( VectorI v);
	
	public double Norm(Norm norm);
	
	public VectorI Clone();
	
}
