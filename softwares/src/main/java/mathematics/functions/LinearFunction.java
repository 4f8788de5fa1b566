/*
 * Represents an affine function whose coefficients are kept in either a double or a float array,
 * chosen by the constructor, while the other array stays null. For n variables there are n+1
 * coefficients: each of the first n multiplies its variable and the last is a constant term.
 * ComputeSafer checks the storage type and the length before delegating to Compute, which checks
 * neither. getCoefficients returns the live array, so changes made through it or through
 * Coefficient affect later evaluations.
 */
package mathematics.functions;

public class LinearFunction implements Function1D {
	protected double CoefficientsDouble[] = null;
	protected float CoefficientsFloat[] = null;

	/**
	 * Builds the sum of all variables: every coefficient is 1 except the constant, which is set to
	 * 0. Dimension must be at least 1, or the store at index dimension-1 fails.
	 */
	public LinearFunction(int dimension, double unused[]) {
		CoefficientsDouble = new double[dimension];
		java.util.Arrays.fill(CoefficientsDouble, 1);
		CoefficientsDouble[dimension-1]=0;
	}
	public LinearFunction(double Coefficients[]) {
		CoefficientsDouble=java.util.Arrays.copyOf(Coefficients, Coefficients.length);
	}
	public LinearFunction(int dimension, float unused[]) {
		CoefficientsFloat = new float[dimension];
		java.util.Arrays.fill (CoefficientsFloat, 1);
		CoefficientsFloat[dimension-1]=0;
	}
	public LinearFunction(float Coefficients[]) {
		CoefficientsFloat=java.util.Arrays.copyOf(Coefficients, Coefficients.length);
	}
	public double ComputeSafer(double variables[]) {
		if (CoefficientsDouble==null) throw new IllegalArgumentException("The function is defined using Float, not Double.");
		if (variables.length+1!=CoefficientsDouble.length) throw new IllegalArgumentException("variables.length+1 != Coefficients.length.");
		return Compute (variables);
	}
	public double Compute(double variables[]) {
		double sum = 0;
		int i=0;
		// Needs variables.length to be below the coefficient count, because after the loop i
		// equals variables.length and indexes the constant. Example: coefficients {2,3} and
		// variables {4} give 8, then 8+3 = 11.
		for (; i<variables.length; i++) sum += CoefficientsDouble[i]*variables[i];
		sum += CoefficientsDouble[i];
		return sum;
	}
	/**
	 * Reads only the first two coefficients, as slope and constant, whatever the dimension.
	 */
	public double Compute(double X) {
		return CoefficientsDouble[0]*X + CoefficientsDouble[1];
	}
	public float ComputeSafer(float variables[]) {
		if (CoefficientsFloat==null) throw new IllegalArgumentException("The function is defined using Double, not Float.");
		if (variables.length+1!=CoefficientsFloat.length) throw new IllegalArgumentException("variables.length+1 != Coefficients.length.");
		return Compute (variables);
	}
	public float Compute(float variables[]) {
		float sum = 0;
		int i=0;
		for (; i<variables.length; i++) sum += CoefficientsFloat[i]*variables[i];
		sum += CoefficientsFloat[i];
		return sum;
	}
	public float Compute(float X) {
		return CoefficientsFloat[0]*X + CoefficientsFloat[1];
	}
	/**
	 * Copies into the existing array: a longer input throws, and a shorter one leaves the trailing
	 * coefficients unchanged.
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
	public boolean hasConstant() {
		return true;
	}
	public Function Clone() {
		LinearFunction f = null;
        if (CoefficientsDouble!=null) f = new LinearFunction(CoefficientsDouble);
        else f = new LinearFunction(CoefficientsFloat);
		return f;
	}
	public Function Instance(double[] coefficients) {
		return new LinearFunction(coefficients);
	}
	public Function Instance(float[] coefficients) {
		return new LinearFunction(coefficients);
	}
}
