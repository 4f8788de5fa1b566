/*
 * Evaluates 1−tanh²(x), the slope of the unit hyperbolic tangent, ignoring the inherited alpha and
 * lambda. It serializes to an XML element named by its class with no attributes.
 */
package mathematics.functions;

import org.jdom2.Element;

/**
 * Derivative of tgh(x) : 1-tgh(x)<sup>2</sup>
 * <br>where tgh(x)=[e<sup>(2*x)</sup>-1]/[e<sup>(2*x)</sup>+1]
 * @see HyperbolicTangent1
 */
public class HyperbolicTangent1Derivative extends HyperbolicTangentDerivative{
	
	


	
	/**
	 * a=1 and l=1
	 */
	public HyperbolicTangent1Derivative(){
		super(1,1);
	}
	
	


	public double Compute(double X){
		// Past |x|>10 the slope is below 1e-8 and is returned as exactly 0, which also avoids exp
		// overflow.
		if(10 < X)
			return 0;
		if(X < -10)
			return 0;
		double e = Math.exp(2*X);
		double ee = (e-1)/(e+1);
		return 1-ee*ee;
	}

	public float Compute(float X){
		if(10 < X)
			return 0;
		if(X < -10)
			return 0;
		double e = Math.exp(2*X);
		double ee = (e-1)/(e+1);
		return (float)(1-ee*ee);
	}


	/**
	 * @return a new instance
	 */
	public Function Clone(){
		return new HyperbolicTangent1Derivative();
	}
	
	public Function Instance(double[] coefficients){
		return new HyperbolicTangent1Derivative();
	}

	public Function Instance(float[] coefficients){
		return new HyperbolicTangent1Derivative();
	}

	public Element Xml(){
		// Unlike the parent, no alpha or lambda attributes are written, as both are fixed at 1
		// here.
		return new Element(this.getClass().getName());
	}

	
	
}
