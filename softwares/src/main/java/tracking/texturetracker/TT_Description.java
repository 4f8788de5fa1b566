package tracking.texturetracker;

import tracking.surfTiTi.Description;
import tracking.surfTiTi.InterestPoint;

/**
 * SURF orientation and descriptor of the texture tracker's interest points: the computation of
 * surfTiTi.Description on the TT_ types.
 */
public class TT_Description
{
	private final Description description;

	/**
	 * @param	order	order of the gauss mask of the orientation
	 * @param	sigma	gaussian sigma
	 */
	public TT_Description(int order, double sigma)
	{
		description = new Description(order, sigma);
	}

	public void computeAndSetOrientation(TT_InterestPoint ipt, TT_IntegralImage intImg)
	{
		// The bridge returns a surfTiTi point. Its orientation is copied back by hand below.
		InterestPoint q = TT_SurfBridge.Point(ipt);
		description.computeAndSetOrientation(q, new TT_SurfBridge.Image(intImg));
		ipt.orientation = q.orientation;
	}

	/**
	 * Fills ipt.descriptor (p.getDescSize() values).
	 */
	public void computeAndSetDescriptor(TT_InterestPoint ipt, TT_IntegralImage intImg, TT_Parameters p)
	{
		description.computeAndSetDescriptor(TT_SurfBridge.Point(ipt), new TT_SurfBridge.Image(intImg), TT_SurfBridge.Parameters(p));
	}
}
