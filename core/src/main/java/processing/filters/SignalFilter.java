package processing.filters;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Interface to describe all the features of a typical 1D, 2D and 3D filter (blur, linear diffusion, DoG, median,
 * open/close, erosion, dilation, etc.).
 *
 * Filters can be used onto 1D, 2D or 3D signals too.
 *
 */
public interface SignalFilter
{
	/**
	 * Apply the Filter onto BufferedImage "Original". Kill is not called after this method. It is required to call later
	 * the Kill() method. Multi-threaded operation involving nbCPUs (hence, including nbCPUs==1, for single-threaded
	 * execution).
	 */
	BufferedImage Filter(BufferedImage Original, int nbCPU);

	/**
	 * Apply the Filter onto BufferedImage "Original" into BufferedImage "Result". Kill is not called after this method.
	 * It is required to call later the Kill() method. Multi-threaded operation involving nbCPUs (hence, including
	 * nbCPUs==1, for single-threaded execution).
	 */
	void Filter(BufferedImage Original, BufferedImage Result, int nbCPU);

	/**
	 * Apply the Filter onto DV "Original". Kill is not called after this method. It is required to call later the Kill()
	 * method. Multi-threaded operation involving nbCPUs (hence, including nbCPUs==1, for single-threaded execution).
	 */
	DV Filter(DV Original, int nbCPU);

	/**
	 * Apply the Filter onto DV "Original" into DV "Result". Kill is not called after this method. It is required to
	 * call later the Kill() method. Multi-threaded operation involving nbCPUs (hence, including nbCPUs==1, for
	 * single-threaded execution).
	 */
	void Filter(DV Original, DV Result, int nbCPU);

	/**
	 * Returns the border effect size along the X-axis (in pixels).
	 *
	 * @return the border effect size along the X axis.
	 */
	int BorderEffectSizeX();

	/**
	 * Returns the border effect size along the Y axis.
	 *
	 * @return the border effect size along the Y axis.
	 */
	int BorderEffectSizeY();

	/**
	 * Returns the border effect size along the Z axis.
	 *
	 * @return the border effect size along the Z axis.
	 */
	int BorderEffectSizeZ();

	/**
	 * Sets or resets the Filter parameters.
	 */
	void Parameters(Object... parameters);

	/**
	 * Gets the Filter parameters (including default values).
	 */
	List<Object> Parameters();

	/**
	 * Clones the Filter.
	 */
	SignalFilter Clone();

	/**
	 * Releases the Filter. Is called only when all the Filter lifetime is over.
	 */
	default void Kill()
		{
		// Filters that own resources override this. Calling it on a filter that does not override
		// it fails at run time.
		throw new UnsupportedOperationException("Method not implemented (yet).");
		}
}
