package mathematics.functions;

/**
 * Function (see form for coefficients) : 	a.tgh(l.x)=aX
 * <br>where tgh(x)=[e<sup>(2*x)</sup>-1]/[e<sup>(2*x)</sup>+1]
 * <p>With a = 1, l = 1, binarized by a threshold
 */
public class HyperbolicTangent1Bin extends HyperbolicTangent1 implements BinaryFunction{

	private double thresholdd=0.5;
	private float thresholdf=0.5f;
	


	
	/**
	 * a=1 and l=1. threshold by default is 0.5
	 */
	public HyperbolicTangent1Bin(){
		/* void */
	}
	
	

	
	/**
	 * a=1 and l=1, lambda is ignored
	 */
	public HyperbolicTangent1Bin(double lambda, double threshold){
		// lambda is accepted only to match the other constructors; the curve stays alpha=1,
		// lambda=1.
		Threshold(threshold);
	}
	
	

	
	/**
	 * a=1 and l=1, lambda is ignored
	 */
	public HyperbolicTangent1Bin(double lambda, float threshold){
		Threshold(threshold);
	}
	
	

	

	public double Compute(double X){
		// No saturation guard here: for large x exp overflows, (inf-1)/(inf+1) is NaN, and NaN <
		// threshold is false, so the result is 1.
		double e = Math.exp(2*X);
		return (((e-1)/(e+1))<thresholdd?0:1);
	}

	public float Compute(float X){
		double e = Math.exp(2*X);
		return ((float)((e-1)/(e+1))<thresholdf?0f:1f);
	}


	
	/**
	 * Both precisions are kept in step so double and float Compute agree.
	 */
	public void Threshold(double threshold){
		thresholdd = threshold;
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
		// Passes the stored lambda, which the constructor ignores anyway.
		return new HyperbolicTangent1Bin(lambda,thresholdd);
	}

	public Function Instance(double[] coefficients){
		return new HyperbolicTangent1Bin();
	}

	public Function Instance(float[] coefficients){
		return new HyperbolicTangent1Bin();
	}
	

}
