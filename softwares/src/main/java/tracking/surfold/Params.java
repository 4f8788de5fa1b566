package tracking.surfold;

import tracking.surfTiTi.Parameters;

/**
 * Parameters of the former SURF interface: surfTiTi parameters with 64-value descriptors, a step
 * increase factor of 2 and no coordinates, plus the display options.
 */
public class Params extends Parameters
{
	public final boolean displayOrientationVectors, displayDescriptorWindows;

	/**
	 * @param displayStatistics	unused
	 */
	public Params(int octaves, int layers, float threshold, int initStep, boolean upright,
			boolean displayOrientationVectors, boolean displayDescriptorWindows, int lineWidth, boolean displayStatistics)
	{
		// Descriptor size 64 and step increase factor 2 are fixed, and false turns coordinates
		// off. displayStatistics is dropped.
		super(64, octaves, layers, threshold, initStep, 2, upright, false, lineWidth);
		this.displayOrientationVectors = displayOrientationVectors;
		this.displayDescriptorWindows = displayDescriptorWindows;
	}
}
