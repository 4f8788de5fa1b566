/*
 * Unit step function returning 1 for inputs of zero or more and 0 for negatives, in double and
 * float forms, with no stored state. Coefficient, threshold and setter methods only satisfy the
 * interfaces and ignore their arguments, and the getters return null or 0.
 */
package mathematics.functions;

/**
 * the headside, or unitary discreet function h(x) = 1 when x>=0 and 0 to the other case
 */
public class HeavySide implements Function1D,BinaryFunction{
	
	public HeavySide(){
	}
	
	/**
	 * The threshold argument is discarded; the step stays at 0.
	 */
	public HeavySide(double threshold){
		/*void*/
	}
	
	public HeavySide(float threshold){
		/*void*/
	}

	public double ComputeSafer(double[] variables) {
		if(variables.length!=1)
			throw new IllegalArgumentException("variables.length != 1.");
		return Compute(variables[0]);
	}
	
	public double Compute(double[] variables) {
		// There is no length check: an empty array throws ArrayIndexOutOfBoundsException, and
		// extra entries are ignored.
		return Compute(variables[0]);
	}
	
	public double Compute(double x) {
		// NaN is not below 0, so it maps to 1; -0.0 also gives 1.
		return (x < 0?0:1);
	}

	public float ComputeSafer(float[] variables) {
		if(variables.length!=1)
			throw new IllegalArgumentException("variables.length != 1.");
		return Compute(variables[0]);
	}
	
	public float Compute(float[] variables) {
		return Compute(variables[0]);
	}
	
	public float Compute(float x) {
		return (x < 0?0:1);
	}

	public void setCoefficients(double[] Useless){
		/*void*/
	}
	
	public void setCoefficients(float[] Useless){
		/*void*/
	}

	public double[] getCoefficients(double[] useless){
		// Returns null rather than an empty array, so callers must check before reading.
		return null;
	}

	public float[] getCoefficients(float[] useless){
		return null;
	}

	public double Coefficient(int num, double[] useless){
		return 0.0;
	}

	public float Coefficient(int num, float[] useless){
		return 0;
	}

	public void Coefficient(int num, double value){
		/*void*/
	}

	public void Coefficient(int num, float value){
		/*void*/
	}

	public void Threshold(double Useless) {
	}

	public void Threshold(float Useless) {
	}

	public double getThresholdDouble() {
		return 0;
	}

	public float getThresholdFloat() {
		return 0;
	}

	public int Dimension() {
		return 1;
	}

	public boolean hasConstant() {
		return false;
	}

	public Function Clone() {
		return new HeavySide();
	}

	public Function Instance(double[] coefficients) {
		// Reads coefficients[0], so an empty array throws, but the constructor ignores the value.
		return new HeavySide(coefficients[0]);
	}

	public Function Instance(float[] coefficients) {
		return new HeavySide(coefficients[0]);
	}
	
}
