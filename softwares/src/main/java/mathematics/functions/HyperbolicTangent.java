/*
 * Computes a·tanh(λx) through the exponential form, in double and float, holding alpha and lambda
 * as the two coefficients. Its derivative object is created on the first call to Derivative and
 * cached in a field shared with subclasses. Every setter that changes a coefficient clears that
 * cache, so the next request rebuilds it from current values. Coefficient index 0 is alpha and 1
 * is lambda; other indices throw.
 */
package mathematics.functions;

/**
 * Function (see form for coefficients) : 	a.tgh(l.x)=aX
 * <br>where tgh(x)=[e<sup>(2*x)</sup>-1]/[e<sup>(2*x)</sup>+1]
 * @see HyperbolicTangent1
 */
public class HyperbolicTangent implements Differentiable{
	
	protected double alpha;
	protected double lambda;
	/**
	 * Cached derivative; null means it must be rebuilt from alpha and lambda.
	 */
	protected Function1D derivative;
	
	
	
	public HyperbolicTangent(double alpha, double lambda){
		derivative = null;
		this.alpha = alpha;
		this.lambda = lambda;
	}

	
	
	public double ComputeSafer(double[] variable){
		if(variable.length != 1)
			throw new IllegalArgumentException("1D function, so only 1 parameter required.");
		return Compute(variable[0]);
	}

	public double Compute(double[] variable){
		return Compute(variable[0]);
	}

	public double Compute(double X){
		// The argument is scaled before the saturation test, so the cutoff is on λx, not x.
		X *= lambda;
		// Clamping at |λx|>10 returns ±alpha, about 4e-9 away from the true tanh in relative
		// terms, and keeps exp(2X) from overflowing to infinity, where (e-1)/(e+1) would be NaN.
		if(10 < X)
			return alpha;
		if(X < -10)
			return -alpha;
		double e = Math.exp(2*X);
		// Example: alpha=2, lambda=1, X=0.5 gives e≈2.718, so 2·1.718/3.718≈0.924.
		return alpha*(e-1)/(e+1);
	}

	public float ComputeSafer(float[] variable){
		if(variable.length != 1)
			throw new IllegalArgumentException("1D function, so only 1 parameter required.");
		return Compute(variable[0]);
	}

	public float Compute(float[] variable){
		return Compute(variable[0]);
	}

	public float Compute(float X){
		// Computed in double and cast once at the end, so the float path matches the double one up
		// to rounding.
		double LX = lambda*X;
		if(10 < LX)
			return (float)alpha;
		if(LX < -10)
			return -(float)alpha;
		double e = Math.exp(2*LX);
		return (float)(alpha*(e-1)/(e+1));
	}

	
	
	
	/**
	 * {alpha,lambda}
	 */
	public void setCoefficients(double[] Coefficients){
		// Expects at least two elements; the cached derivative is dropped and rebuilt on next use.
		derivative = null;
		alpha = Coefficients[0];
		lambda = Coefficients[1];
	}

	public void setCoefficients(float[] Coefficients){
		// The float setter also clears the cache, because the derivative holds the old values.
		derivative = null;
		alpha = Coefficients[0];
		lambda = Coefficients[1];
	}

	public double[] getCoefficients(double[] useless){
		// A fresh array on each call; the argument is ignored, and editing the result does not
		// change the function.
		return new double[]{alpha,lambda};
	}

	public float[] getCoefficients(float[] useless){
		return new float[]{(float)alpha,(float)lambda};
	}

	public double Coefficient(int num, double[] useless){
		switch(num){
			case 0:
				return alpha;
			case 1:
				return lambda;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,1].");
		}
	}

	public float Coefficient(int num, float[] useless){
		switch(num){
			case 0:
				return (float)alpha;
			case 1:
				return (float)lambda;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,1].");
		}
	}

	public void Coefficient(int num, double value){
		// The cache is cleared before the index check, so an invalid index still drops the
		// derivative while leaving the coefficients unchanged.
		derivative = null;
		switch(num){
			case 0:
				alpha = value;
				break;
			case 1:
				lambda = value;
				break;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,1].");
		}
	}

	public void Coefficient(int num, float value){
		derivative = null;
		switch(num){
			case 0:
				alpha = value;
				break;
			case 1:
				lambda = value;
				break;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,1].");
		}
	}
	
	
	/**
	 * @return 1
	 */
	public int Dimension(){
		return 1;
	}
	
	/**
	 * @return false
	 */
	public boolean hasConstant(){
		return false;
	}
	
	/**
	 * clone coefficients
	 * @return a new instance
	 */
	public Function Clone(){
		// The derivative cache is not carried over; the copy builds its own on demand.
		return new HyperbolicTangent(alpha,lambda);
	}
	
	public Function Instance(double[] coefficients){
		// Uses the given coefficients {alpha,lambda}.
		return new HyperbolicTangent(coefficients[0],coefficients[1]);
	}

	public Function Instance(float[] coefficients){
		return new HyperbolicTangent(coefficients[0],coefficients[1]);
	}

	/**
	 * Built lazily and cached; coefficient changes drop the cache so it is rebuilt.
	 */
	public Function1D Derivative(){
		// Each rebuilt derivative captures alpha and lambda by value, so later changes reach it
		// only because the setters clear this cache.
		if(derivative == null)
			derivative = new HyperbolicTangentDerivative(alpha,lambda);
		return derivative;
	}
	
	
}
