/*
 * Evaluates α·λ·(1−tanh²(λx)), the slope of α·tanh(λx), in double and float, holding its own copy
 * of the two coefficients. It can be built from explicit values or by reading them off a
 * HyperbolicTangent. It serializes to an XML element named by its class that carries alpha and
 * lambda attributes. Coefficient index 0 is alpha and 1 is lambda; other indices throw.
 */
package mathematics.functions;

import org.jdom2.Element;

/**
 * Derivative of a.tgh(l.x) : a.l.(1-tgh(l.x)<sup>2</sup>)
 * <br>where tgh(x)=[e<sup>(2*x)</sup>-1]/[e<sup>(2*x)</sup>+1]
 * @see HyperbolicTangent1
 */
public class HyperbolicTangentDerivative implements Function1D{
	
	protected double alpha;
	protected double lambda;
	
	
	
	public HyperbolicTangentDerivative(double alpha, double lambda){
		this.alpha = alpha;
		this.lambda = lambda;
	}
	
	
	public HyperbolicTangentDerivative(HyperbolicTangent ht){
		// The (double[]) cast picks the double overload, which ignores its argument; alpha and
		// lambda are copied as primitives, so later changes to ht do not reach this object.
		double[] coef = ht.getCoefficients((double[])null);
		this.alpha = coef[0];
		this.lambda = coef[1];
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
		// Scaling first makes the cutoff apply to λx.
		X *= lambda;
		// For |λx|>10 the slope is under 1e-8 times αλ and is returned as 0; this also keeps
		// exp(2X) from overflowing into a NaN result.
		if(10 < X)
			return 0;
		if(X < -10)
			return 0;
		double e = Math.exp(2*X);
		double t = (e-1)/(e+1);
		// Example: alpha=2, lambda=0.5, x=0 gives t=0 and a slope of 2·0.5·1=1; at λx=1, t≈0.7616
		// and the slope is 1·(1−0.58)≈0.42.
		return alpha*lambda*(1-t*t);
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
		double LX = lambda*X;
		if(10 < LX)
			return 0;
		if(LX < -10)
			return 0;
		double e = Math.exp(2*LX);
		double t = (e-1)/(e+1);
		return (float)(alpha*lambda*(1-t*t));
	}



	/**
	 * {alpha,lambda}
	 */
	public void setCoefficients(double[] Coefficients){
		// There is no cache here, so the new values take effect at the next Compute; index 0 is
		// alpha and index 1 is lambda.
		alpha = Coefficients[0];
		lambda = Coefficients[1];
	}

	public void setCoefficients(float[] Coefficients){
		alpha = Coefficients[0];
		lambda = Coefficients[1];
	}

	public double[] getCoefficients(double[] useless){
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
		// Copies both coefficients into an independent object.
		return new HyperbolicTangentDerivative(alpha,lambda);
	}
	
	public Function Instance(double[] coefficients){
		return new HyperbolicTangentDerivative(coefficients[0],coefficients[1]);
	}

	public Function Instance(float[] coefficients){
		return new HyperbolicTangentDerivative(coefficients[0],coefficients[1]);
	}

	
	public Element Xml(){
		// The element name is the fully qualified class name, and String.valueOf writes each
		// double so that Double.parseDouble recovers it exactly.
		Element f = new Element(this.getClass().getName());
		f.setAttribute("alpha", String.valueOf(alpha));
		f.setAttribute("lambda", String.valueOf(lambda));
		return f;
	}
	
	
}
