package mathematics.functions;

/**
 * A differentiable {@link Function1D}.
 *
 */
public interface Differentiable extends Function1D
	{
	/**
	 * Compute the derivative of the function.
	 * 
	 * @return the derivative.
	 */
	public Function1D Derivative();
	}
