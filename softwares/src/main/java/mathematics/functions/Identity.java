package mathematics.functions;

/**
 * linear function f(x)=x
 */
public class Identity extends LinearFunction implements Differentiable{
	
	/**
	 * Cached derivative, created on first Derivative call.
	 */
	protected Function1D derivative;

	
	

	public Identity(){
		// A single coefficient 1 describes f(x)=x to the LinearFunction base.
		super(new double[]{1});
		derivative = null;
	}
	
	/**
	 * this constructor ignore [useless]
	 */
	public Identity(double[] useless){
		// Passes null to the base; whatever the base does with null is what this instance holds.
		super((double[])null);
		derivative = null;
	}

	
	
	/**
	 * this constructor ignore [useless]
	 */
	public Identity(float[] useless){
		super((float[])null);
		derivative = null;
	}

	
	
	/** x */
	public double Compute(double x) {
		return x;
	}

	
	/** x */
	public float Compute(float x) {
		return x;
	}

	
	/** always false */
	public boolean hasConstant(){
		// Always false, whatever the base coefficients say.
		return false;
	}

	
	/**
	 * clone an identity
	 * @return a new instance
	 */
	public Function Clone(){
		return new Identity();
	}
	
	
	public Function Instance(double[] coefficients){
		return new Identity();
	}

	
	public Function Instance(float[] coefficients){
		return new Identity();
	}

	
	/**
	 * The derivative is constant 1, so one cached instance is always correct.
	 */
	public Function1D Derivative(){
		if(derivative == null)
			derivative = new IdentityDerivative();
		return derivative;
	}

	
	
}
