package dataMining.classifiers.neuralnet.optimization.backpropagation;

/**
 * <p>
 * Interface to optimize the correction of the weights for the back propagation
 * algorithm which uses this class to optimize the weights correction induced by
 * the algorithm. Implementing this interface allow users to define and use
 * optimization methods like Momentum, NAG, RPROP, and so on.
 * </p>
 * 
 * @see BackPropagation
 * 
 */
public interface GradientBP
{
	// ------------------------- INTERFACE METHODS ------------------------
	/**
	 * Does the computation of the weight correction by updating the gradient.
	 * 
	 * @param lr In { x | 0 &lt; x }, the user-specified learning rate.
	 * @param index The index at which the local information for momentum is
	 *        stored.
	 * @param weights The weights array.
	 * @param gradk1 The gradient (k-1).
	 * @param gradk2 The gradient (k-2).
	 * @return The computed weight value.
	 */
	float Compute(float lr, int index, float[] weights, float[] gradk1, float[] gradk2);
	/**
	 * Gets the array of momentums for each weight.
	 * 
	 * @return The array of momentums for each weight.
	 */
	float[] Momentums();
	/**
	 * Sets all the momentums for each weight.
	 * 
	 * @param moment In { x | 0 &lt;= x &lt;= 1 }, the new array of momentums.
	 * @throws IllegalArgumentException If moment contains invalid values or is
	 *         null.
	 */
	void Momentums(float[] moment);
	/**
	 * Scales on the factor the current momentums of all weights.
	 * 
	 * @param factor In ]0,1], the scaling factor.
	 */
	void MultipyMomentums(float factor);
}
