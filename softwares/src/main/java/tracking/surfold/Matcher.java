package tracking.surfold;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tracking.surfTiTi.Parameters;

/**
 * Matching of the former SURF interface: surfTiTi.Matcher on whole descriptors, one way.
 */
public class Matcher
{
	private Matcher()
	{
	}

	/**
	 * Maps each point of ipts1 to the point of ipts2 whose descriptor is clearly the closest.
	 */
	public static Map<InterestPoint, InterestPoint> findMathes(List<InterestPoint> ipts1, List<InterestPoint> ipts2)
	{
		Map<InterestPoint, InterestPoint> result = new HashMap<InterestPoint, InterestPoint>();
		// Returns early because the descriptor size is read from the first point.
		if (ipts1.isEmpty()) return result;
		// Every descriptor must have the first point's length. The fixed values are 4 octaves, 4
		// layers, threshold 0, step 2, factor 2, not upright, no coordinates, line width 1.
		Parameters p = new Parameters(ipts1.get(0).descriptor.length, 4, 4, 0f, 2, 2, false, false, 1);
		for (Map.Entry<tracking.surfTiTi.InterestPoint, tracking.surfTiTi.InterestPoint> e
				: new tracking.surfTiTi.Matcher().findMathes(new ArrayList<tracking.surfTiTi.InterestPoint>(ipts1),
						new ArrayList<tracking.surfTiTi.InterestPoint>(ipts2), p, false).entrySet())
			result.put((InterestPoint)e.getKey(), (InterestPoint)e.getValue());
		return result;
	}
}
