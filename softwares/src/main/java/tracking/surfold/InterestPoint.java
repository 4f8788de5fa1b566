package tracking.surfold;

/**
 * Interest point of the former SURF interface: a surfTiTi point.
 */
public class InterestPoint extends tracking.surfTiTi.InterestPoint
{
	/**
	 * Copy of p, sharing its descriptor.
	 */
	InterestPoint(tracking.surfTiTi.InterestPoint p)
	{
		super(0, p.x, p.y, p.strength, p.trace, p.scale, p.number);
		orientation = p.orientation;
		// The array is shared, so a change to its values shows in both points.
		descriptor = p.descriptor;
	}
}
