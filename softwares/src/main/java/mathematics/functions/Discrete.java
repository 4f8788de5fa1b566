package mathematics.functions;

/**
 * Interface for discrete functions.
 *
 */
public interface Discrete
	{
	/**
	 * Apply the function to the data.
	 * 
	 * @param data
	 *            the dataset.
	 * @return a value.
	 */
	public int Compute(final int[] data);

	/**
	 * Apply the function to the data.
	 * 
	 * @param data
	 *            the dataset.
	 * @return a value.
	 */
	public short Compute(final short[] data);
	}
