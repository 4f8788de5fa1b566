package mathematics.functions;

/**
 * Function (see form for coefficients) : 	a.tgh(l.x)=aX, binarized by a threshold
 * <br>where tgh(x)=[e<sup>(2*x)</sup>-1]/[e<sup>(2*x)</sup>+1]
 * @see HyperbolicTangent1
 */
public class HyperbolicTangentBin extends HyperbolicTangent implements Function1D,BinaryFunction{

	private double thresholdd = 0.5;
	private float thresholdf = 0.5f;
	
	

	
	/**
	 * threshold by default is 0.5.
	 */
	public HyperbolicTangentBin(double alpha, double lambda){
		super(alpha,lambda);
	}
	
	
	
	public HyperbolicTangentBin(double alpha, double lambda, double threshold){
		super(alpha,lambda);
		Threshold(threshold);
	}
	
	
	
	public HyperbolicTangentBin(double alpha, double lambda, float threshold){
		super(alpha,lambda);
		Threshold(threshold);
	}
	
	



	public double Compute(double X){
		// Unguarded exp: large |lambda*x| can give NaN, which compares false against the threshold
		// and so yields 1.
		double e = Math.exp(2*lambda*X);
		return (((alpha*(e-1)/(e+1))<thresholdd)?0:1);
	}

	public float Compute(float X){
		double e = Math.exp(2*lambda*X);
		return ((float)(alpha*(e-1)/(e+1))<thresholdf?0f:1f);
	}


	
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
	 * clone coefficients and threshold
	 * @return a new instance
	 */
	public Function Clone(){
		return new HyperbolicTangentBin(alpha,lambda,thresholdd);
	}

	public Function Instance(double[] coefficients){
		// Uses the given coefficients {alpha,lambda}, with the default 0.5 threshold.
		return new HyperbolicTangentBin(coefficients[0],coefficients[1]);
	}

	public Function Instance(float[] coefficients){
		return new HyperbolicTangentBin(coefficients[0],coefficients[1]);
	}
	

}
