/*
 * Holds a one-variable polynomial whose coefficient at index i multiplies X to the power i, stored
 * as doubles or floats depending on the constructor, while the other arrays stay null. Degree
 * fixes the array lengths at Degree+1. Root arrays of the same length start zeroed and getRoots
 * returns them as is, while nbRoots changes only through setNbRoots. Evaluation uses Horner's
 * scheme, and ComputeSafer adds storage and arity checks before calling the unchecked Compute.
 */
package mathematics.functions;

/**
 * 1D polynomial.
 */
public class Polynomial implements Function1D {
	protected double CoefficientsDouble[];
	protected double RootsDouble[];
	protected float CoefficientsFloat[];
	protected float RootsFloat[];
	protected int Degree;
	protected int nbRoots;

	public Polynomial(int Degree, double unused[]) {
		if (Degree<0) throw new IllegalArgumentException("Bad value of degree: " + Degree + ", (wished >= 0).");
		this.Degree = Degree;
		CoefficientsDouble = new double [Degree+1];
		RootsDouble = new double [Degree+1];
	}
	public Polynomial(double Coefficients[]) {
		// An empty array gives Degree -1, which the delegated constructor rejects; otherwise the
		// copy fills the freshly allocated coefficient array.
		this(Coefficients.length-1, (double[])null);
		System.arraycopy(Coefficients, 0, CoefficientsDouble, 0, Coefficients.length);
	}

	public Polynomial(int Degree, float unused[]) {
		if (Degree<0) throw new IllegalArgumentException("Bad value of degree: " + Degree + ", (wished >= 0).");
		this.Degree = Degree;
		CoefficientsFloat = new float [Degree+1];
		RootsFloat = new float [Degree+1];
	}
	public Polynomial(float Coefficients[]) {
		this(Coefficients.length-1, (float[])null);
		System.arraycopy(Coefficients, 0, CoefficientsFloat, 0, Coefficients.length);
	}
	public double ComputeSafer(double variables[]) {
		if (CoefficientsDouble==null) throw new IllegalArgumentException("The function is defined using Float, not Double.");
		if (variables.length!=1) throw new IllegalArgumentException("Variable number different of 1.");
		return Compute (variables);
	}
	public double Compute(double variables[]) {
		// Only the first element is used, so extra elements are ignored and an empty array throws.
		return Compute (variables[0]);
	}
	public double Compute(double X) {
		double value=CoefficientsDouble[Degree];
		// Horner's scheme starts from the top coefficient, and each step multiplies by X and adds
		// the next lower one. Example: {1,2,3} at X=2 gives 3, then 2*3+2 = 8, then 2*8+1 = 17.
		for (int i=Degree-1; i>=0; i--) value=X*value+CoefficientsDouble[i];
		return value;
	}
	public float ComputeSafer(float variables[]) {
		if (CoefficientsFloat==null) throw new IllegalArgumentException("The function is defined using Double, not Float.");
		if (variables.length!=1) throw new IllegalArgumentException("Variable number different of 1.");
		return Compute (variables);
	}
	public float Compute(float variables[]) {
		return Compute (variables[0]);
	}
	public float Compute(float X) {
		float value=CoefficientsFloat[Degree];
		for (int i=Degree-1; i>=0; i--) value=X*value+CoefficientsFloat[i];
		return value;
	}
	/**
	 * Degree is not updated. A longer input throws, and a shorter one keeps the higher
	 * coefficients.
	 */
	public void setCoefficients(double Coefficients[]) {
		System.arraycopy(Coefficients, 0, CoefficientsDouble, 0, Coefficients.length);
	}
	public void setCoefficients(float Coefficients[]) {
		System.arraycopy(Coefficients, 0, CoefficientsFloat, 0, Coefficients.length);
	}
	public double[] getCoefficients(double unused[]) {
		return CoefficientsDouble;
	}
	public float[] getCoefficients(float unused[]) {
		return CoefficientsFloat;
	}
	public double Coefficient(int num, double unused[]) {
		return CoefficientsDouble[num];
	}
	public float Coefficient(int num, float unused[]) {
		return CoefficientsFloat[num];
	}
	public void Coefficient(int num, double value) {
		CoefficientsDouble[num]=value;
	}
	public void Coefficient(int num, float value) {
		CoefficientsFloat[num]=value;
	}
	public int Dimension() {
		return (CoefficientsFloat!=null)?CoefficientsFloat.length:CoefficientsDouble.length;
	}
	public int getDegree() {
		return Degree;
	}
	public boolean hasConstant() {
		return true;
	}
	public int getNbRoots() {
		return nbRoots;
	}
	public void setNbRoots(int nbRoots) {
		this.nbRoots = nbRoots;
	}
	public double[] getRoots(double unused[]) {
		return RootsDouble;
	}
	public float[] getRoots(float unused[]) {
		return RootsFloat;
	}
	/**
	 * The copy gets fresh zeroed root arrays and nbRoots 0, so roots and their count are not
	 * carried over.
	 */
	public Polynomial Clone() {
		Polynomial p = null;
        if (CoefficientsDouble!=null) p = new Polynomial(CoefficientsDouble);
        else p = new Polynomial(CoefficientsFloat);
		return p;
	}
	public Function Instance(double[] coefficients) {
		return new Polynomial(coefficients);
	}
	public Function Instance(float[] coefficients) {
		return new Polynomial(coefficients);
	}
}
