/*
 * Constant function 1, the slope of the identity, returned by every Compute overload whatever the
 * input. It keeps no state: setters do nothing, coefficient getters report 0, and it declares zero
 * variables and a constant term. Its XML output is an empty element named by the class.
 */
package mathematics.functions;

import org.jdom2.Element;

/**
 * derivative of the identity: f(x)=1
 */
public class IdentityDerivative implements Function1D{
	
	

	public IdentityDerivative(){
		/*void*/
	}
	
	

	
	/**
	 * There is no length check, unlike the other ComputeSafer methods here, and the array is never
	 * read, so even null or empty arrays return 1.
	 */
	public double ComputeSafer(double[] variable){
		return 1;
	}

	
	public double Compute(double[] variable){
		return 1;
	}

	
	public double Compute(double x){
		return 1;
	}

	
	public float ComputeSafer(float[] variable){
		return 1;
	}

	
	public float Compute(float[] variable){
		return 1;
	}

	
	public float Compute(float x){
		return 1;
	}

	
	/**
	 * void function
	 */
	public void setCoefficients(double[] Coefficients){
		/* void*/
	}
	

	/**
	 * void function
	 */
	public void setCoefficients(float[] Coefficients){
		/* void*/
	}
	

	/**
	 * always {0}
	 */
	public double[] getCoefficients(double[] useless){
		// Returns a new one-element array {0} on each call, independent of the constant 1 that
		// Compute returns.
		return new double[]{0};
	}

	/**
	 * always {0}
	 */
	public float[] getCoefficients(float[] useless){
		return new float[]{0};
	}

	
	public double Coefficient(int num, double[] useless){
		return 0;
	}

	
	public float Coefficient(int num, float[] useless){
		return 0;
	}

	
	/**
	 * void function
	 */
	public void Coefficient(int num, double value){
		/* void*/
	}

	
	/**
	 * void function
	 */
	public void Coefficient(int num, float value){
		/* void*/
	}

	
	/** there are no variable */
	public int Dimension(){
		// Zero, since the output does not depend on any variable.
		return 0;
	}
	

	/** always true */
	public boolean hasConstant(){
		return true;
	}


	/**
	 * @return a new instance
	 */
	public Function Clone(){
		// All instances behave the same, so a fresh one carries nothing over.
		return new IdentityDerivative();
	}
	
	
	public Function Instance(double[] coefficients){
		return new IdentityDerivative();
	}

	
	public Function Instance(float[] coefficients){
		return new IdentityDerivative();
	}

	
	public Element Xml(){
		return new Element(this.getClass().getName());
	}
	
	
	
}
