/*
 * Specializes the scaled hyperbolic tangent to alpha=1 and lambda=1, computing plain tanh(x)
 * without the multiplications, and yields a matching fixed-coefficient derivative.
 */
package mathematics.functions;

/**
 * Function (see form for coefficients) : 	a.tgh(l.x)=aX
 * <br>where tgh(x)=[e<sup>(2*x)</sup>-1]/[e<sup>(2*x)</sup>+1]
 * @see HyperbolicTangent
 */
public class HyperbolicTangent1 extends HyperbolicTangent{
	
	


	
	/**
	 * a=1 and l=1
	 */
	public HyperbolicTangent1(){
		super(1,1);
	}
	
	


	/**
	 * Ignores the inherited alpha and lambda, so setting coefficients changes what getCoefficients
	 * reports but not the values computed here.
	 */
	public double Compute(double X){
		if(10 < X)
			return 1;
		if(X < -10)
			return -1;
		double e = Math.exp(2*X);
		return (e-1)/(e+1);
	}

	public float Compute(float X){
		if(10 < X)
			return 1;
		if(X < -10)
			return -1;
		double e = Math.exp(2*X);
		return (float)((e-1)/(e+1));
	}


	
	/**
	 * @return a new instance
	 */
	public Function Clone(){
		return new HyperbolicTangent1();
	}
	
	/**
	 * The coefficients are ignored; every instance is the unit tanh.
	 */
	public Function Instance(double[] coefficients){
		return new HyperbolicTangent1();
	}

	public Function Instance(float[] coefficients){
		return new HyperbolicTangent1();
	}

	public Function1D Derivative(){
		if(derivative == null)
			derivative = new HyperbolicTangent1Derivative();
		return derivative;
	}

	
	
}
