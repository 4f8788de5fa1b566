/*
 * Thresholds its input directly, returning 1 when x reaches the threshold and 0 below it. The
 * threshold is kept in paired double and float fields that both setters update together. The
 * inherited linear coefficients play no part in the result.
 */
package mathematics.functions;

/**
 * binary identity: f(x)=1 when x>=threshold, 0 otherwise
 */
public class IdentityBin extends Identity implements BinaryFunction{

	/**
	 * The 0.5 default applies to the no-argument constructor and to every Instance result.
	 */
	private double thresholdd=0.5;
	private float thresholdf=0.5f;
	
	

	public IdentityBin(){
		/* VOID */
	}
	
	
	/**
	 * this constructor ignore [useless]
	 */
	public IdentityBin(double[] useless, double threshold){
		super((double[])null);
		Threshold(threshold);
	}

	
	
	/**
	 * this constructor ignore [useless]
	 */
	public IdentityBin(float[] useless, float threshold){
		super((float[])null);
		Threshold(threshold);
	}

	
	
	public double Compute(double x) {
		// Example: with the default 0.5, x=0.5 gives 1 and x=0.49 gives 0; NaN gives 1 because no
		// comparison with NaN is true.
		return (x < thresholdd?0:1);
	}
	
	public float Compute(float x) {
		return (x < thresholdf?0:1);
	}

	
	public void Threshold(double threshold){
		thresholdd = threshold;
		// Keeping both fields in step means the double and float Compute paths cut at the same
		// point, up to float rounding.
		thresholdf=(float)threshold;
	}

	public void Threshold(float threshold){
		thresholdf = threshold;
		thresholdd=threshold;
	}

	public double getThresholdDouble(){
		return thresholdd;
	}

	public float getThresholdFloat(){
		return thresholdf;
	}


	
	/**
	 * clone threshold
	 * @return a new instance
	 */
	public Function Clone(){
		// Only the double threshold is passed, so the copy derives its float field again by
		// casting.
		return new IdentityBin((double[])null,thresholdd);
	}

	public Function Instance(double[] coefficients){
		// The coefficients are ignored, and the threshold resets to 0.5 rather than being copied.
		return new IdentityBin();
	}

	public Function Instance(float[] coefficients){
		return new IdentityBin();
	}
	

}
