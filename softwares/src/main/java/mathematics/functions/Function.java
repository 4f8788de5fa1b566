package mathematics.functions;

/**
 * Basic function interface.
 * The function is computed as: {@code function = Compute(parameters)}.
 *
 */
public interface Function
	{
	/**
	 * Apply the function. The dimension of variables must be the same as the
	 * dimension of the coefficients.
	 * 
	 * @param variables
	 *            the variables for which they should be evaluated.
	 * @return the result of the function.
	 */
	public double ComputeSafer(final double[] variables);
	
	/**
	 * Apply the function. The dimension of variables must be the same as the
	 * dimension of the coefficients.
	 * 
	 * @param variables
	 *            the variables for which they should be evaluated.
	 * @return the result of the function.
	 */
	public double Compute(final double[] variables);

	/**
	 * Apply the function. The dimension of variables must be the same as the
	 * dimension of the coefficients.
	 * 
	 * @param variables
	 *            the variables for which they should be evaluated.
	 * @return the result of the function.
	 */
	public float ComputeSafer(final float[] variables);
	
	/**
	 * Apply the function. The dimension of variables must be the same as the
	 * dimension of the coefficients.
	 * 
	 * @param variables
	 *            the variables for which they should be evaluated.
	 * @return the result of the function.
	 */
	public float Compute(final float[] variables);

	/**
	 * Set the coefficients of the function.
	 * 
	 * @param Coefficients
	 *            the coefficients.
	 */
	public void setCoefficients(final double[] Coefficients);

	/**
	 * Set the coefficients of the function.
	 * 
	 * @param Coefficients
	 *            the coefficients.
	 */
	public void setCoefficients(final float[] Coefficients);

	/**
	 * Get the coefficients of the function.
	 * 
	 * @param useless
	 *            only selects the {@code double} overload; can be
	 *            {@code null}.
	 * @return the coefficients.
	 */
	public double[] getCoefficients(final double[] useless);

	/**
	 * Get the coefficients of the function.
	 * 
	 * @param useless
	 *            only selects the {@code float} overload; can be
	 *            {@code null}.
	 * @return the coefficients.
	 */
	public float[] getCoefficients(final float[] useless);
	
	/**
	 * Get one of the coefficients of the function.
	 * 
	 * @param num
	 *            the index of the coefficient.
	 * @param useless
	 *            only selects the {@code double} overload; can be
	 *            {@code null}.
	 * @return the coefficient.
	 */
	public double Coefficient(final int num, final double[] useless);

	/**
	 * Get one of the coefficients of the function.
	 * 
	 * @param num
	 *            the index of the coefficient.
	 * @param useless
	 *            only selects the {@code float} overload; can be
	 *            {@code null}.
	 * @return the coefficient.
	 */
	public float Coefficient(final int num, final float[] useless);
	
	/**
	 * Set one of the coefficients of the function.
	 * 
	 * @param num
	 *            the index of the coefficient.
	 * @param value
	 *            the value of the coefficient.
	 */
	public void Coefficient(final int num, final double value);
	
	/**
	 * Set one of the coefficients of the function.
	 * 
	 * @param num
	 *            the index of the coefficient.
	 * @param value
	 *            the value of the coefficient.
	 */
	public void Coefficient(final int num, final float value);

	/**
	 * Get the dimension of the function, which is the number of coefficients.
	 * 
	 * @return the number of coefficients.
	 */
	public abstract int Dimension();
	
	/**
	 * Check whether the function uses an additional constante parameter to be added to the training set.
	 * This constante is not a coefficient, but an independent parameter always equal to one. 
	 * 
	 * @return a flag indicating whether or not the function uses a constant parameter.
	 */
	public abstract boolean hasConstant();

	/**
	 * Clone the function.
	 *
	 * @return the cloned function.
	 */
	public abstract Function Clone();

	/**
	 * Clone this function but with coefficients.
	 *
	 * @param coefficients
	 *            the coefficients.
	 * @return a new function, with {@code coefficients} as coefficients.
	 */
	public abstract Function Instance(final double[] coefficients);
	
	/**
	 * Clone this function but with coefficients.
	 *
	 * @param coefficients
	 *            the coefficients.
	 * @return a new function, with {@code coefficients} as coefficients.
	 */
	public abstract Function Instance(final float[] coefficients);
	}
