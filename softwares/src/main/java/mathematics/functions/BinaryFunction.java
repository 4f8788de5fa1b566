package mathematics.functions;

/**
 * A binary function.
 *
 */
public interface BinaryFunction
	{
	/**
	 * Set the threshold.
	 * 
	 * @param threshold
	 *            the threshold.
	 */
	public void Threshold(final double threshold);

	/**
	 * Set the threshold.
	 * 
	 * @param threshold
	 *            the threshold.
	 */
	public void Threshold(final float threshold);

	/**
	 * Get the threshold.
	 * 
	 * @return the threshold.
	 */
	public double getThresholdDouble();

	/**
	 * Get the threshold.
	 * 
	 * @return the threshold.
	 */
	public float getThresholdFloat();
	}
