package morphology;

import dv.DV;

import java.awt.image.BufferedImage;

/**
 * Generic morphological filtering interface using a marker.
 */

public interface MorphoFilterMarker extends MorphoFilter
{
	/**
	 * Assign a marker image.
	 * @param marker The marker image to use.
	 */
	void Marker(BufferedImage marker);

	/**
	 * Get a reference to the marker image.
	 */
	BufferedImage Marker();

	/**
	 * Assign a marker volume.
	 * @param marker The marker volume to use.
	 */
	void Marker(DV marker);

	/**
	 * Get a reference to the marker volume.
	 */
	DV Marker3D();
}
