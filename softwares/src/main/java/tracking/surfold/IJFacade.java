package tracking.surfold;

import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

import tracking.surfTiTi.DetectAndDescribe;
import tracking.surfTiTi.Drawer;

/**
 * Static entry points of the former SURF interface, on the surfTiTi classes.
 */
public class IJFacade
{
	/** Order and sigma of the gauss mask of the orientation. */
	private static final int ORDER = 6;
	private static final double SIGMA = 2.5;

	private IJFacade()
	{
	}

	/**
	 * Builds a new detector on every call. Each result is wrapped in a surfold point that shares
	 * the surfTiTi point's descriptor.
	 */
	public static List<InterestPoint> detectAndDescribeInterestPoints(IntegralImage intImg, Params p)
	{
		List<InterestPoint> list = new ArrayList<InterestPoint>();
		for (tracking.surfTiTi.InterestPoint ipt : new DetectAndDescribe(ORDER, SIGMA).detectAndDescribeInterestPoints(intImg, p))
			list.add(new InterestPoint(ipt));
		return list;
	}

	public static void drawSingleInterestPoint(ImageProcessor img, Params p, InterestPoint ipt)
	{
		// Only the orientation display option of p is used.
		new Drawer().drawSingleInterestPoint(img, ipt, p.displayOrientationVectors);
	}
}
