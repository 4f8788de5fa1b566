package morphology;

import dv.DV;

import java.awt.image.BufferedImage;

import processing.filters.SignalFilter;

/**
 * Generic morphological filtering interface.
 */

public interface MorphoFilter extends SignalFilter
{
	//////////////////////////////////////////////////////////////////////
	/// Filtering image OPERATIONS
	//////////////////////////////////////////////////////////////////////

	/**
	 * Morphological operation.
	 * @param source Image to process.
	 * @param se Structuring element.
	 * @param nbCPU Number of CPU to use.
	 * @return Filtered image.
	 */
	BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU);

	/**
	 * Morphological operation.
	 * @param source Image to process.
	 * @param se Structuring element.
	 * @param result Filtered image.
	 * @param nbCPU Number of CPU to use.
	 */
	void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU);

	/**
	 * Morphological operation.
	 * @param source Volume to process.
	 * @param se Structuring element.
	 * @param nbCPU Number of CPU to use.
	 * @return Filtered volume.
	 */
	DV Filter(DV source, StructuringElement3D se, int nbCPU);

	/**
	 * Morphological operation.
	 * @param source Volume to process.
	 * @param se Structuring element.
	 * @param result Filtered volume.
	 * @param nbCPU Number of CPU to use.
	 */
	void Filter(DV source, StructuringElement3D se, DV result, int nbCPU);

	/**
	 * Get an reference to the structuring element.
	 * @return Reference to the structuring element.
	 */
	StructuringElement getStructuringElement();

	/**
	 * Assign a structuring element.
	 */
	void setStructuringElement(StructuringElement se);

	/**
	 * Get an reference to the 3D structuring element.
	 * @return Reference to the structuring element.
	 */
	StructuringElement3D getStructuringElement3D();

	/**
	 * Assign a 3D structuring element.
	 */
	void setStructuringElement3D(StructuringElement3D se);
}
