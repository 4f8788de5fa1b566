package mathematics.functions;

/**
 * One dimensional function. The dimension of the coefficients can be
 * anything.
 *
 */
public interface Function1D extends Function
	{
	/**
	 * Apply the function.
	 * 
	 * @param X
	 *            the value of the variable for which the function should be
	 *            evaluated.
	 * @return the result of the function.
	 */
	public double Compute(final double X);

	/**
	 * Apply the function.
	 * 
	 * @param X
	 *            the value of the variable for which the function should be
	 *            evaluated.
	 * @return the result of the function.
	 */
	public float Compute(final float X);
	}
