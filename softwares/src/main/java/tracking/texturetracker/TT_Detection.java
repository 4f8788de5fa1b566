package tracking.texturetracker;

import java.util.ArrayList;
import java.util.List;

import tracking.surfTiTi.Detection;
import tracking.surfTiTi.InterestPoint;

/**
 * Fast-Hessian detection (surfTiTi.Detection) for the texture tracker, in a search window that
 * follows the target from frame to frame.
 * <p>
 * In security mode (at the start, and after ActivateSecurity) the window is the whole image less
 * the border. Otherwise it is the one that FindWindowSize predicts for the next frame. The window
 * never comes closer to the image edges than the border.
 */
public class TT_Detection extends Detection
{
	private final int marginSecurity, border;
	/**
	 * Starts true, so the first fastHessian searches the whole image less the border.
	 */
	private boolean security = true;
	/** Size of the last image. */
	private int width, height;
	/** Margin that the smallest filters need around a point. */
	private int filterMargin;

	public TT_Detection()
	{
		this(0, 0);
	}

	/**
	 * @param marginSecurity margin added around the predicted window
	 * @param border         band along the image edges where no point is searched
	 */
	public TT_Detection(int marginSecurity, int border)
	{
		this.marginSecurity = marginSecurity;
		this.border = border;
	}

	public List<TT_InterestPoint> fastHessian(TT_IntegralImage img, TT_Parameters p)
	{
		width = img.Width();
		height = img.Height();
		// Half the largest first-octave filter plus one: a filter of 15 gives 8.
		filterMargin = (p.getMaxFilterSize(0) >> 1) + 1;
		// The window is reset on every frame while in security mode, because the image size is
		// only known here.
		if (security) ActivateSecurity();
		List<InterestPoint> found = super.fastHessian(new TT_SurfBridge.Image(img), TT_SurfBridge.Parameters(p), 0);
		List<TT_InterestPoint> list = new ArrayList<TT_InterestPoint>(found.size());
		for (InterestPoint q : found)
			list.add(new TT_InterestPoint(p.getDescSize(), q.x, q.y, q.strength, q.trace, q.scale));
		return list;
	}

	/**
	 * The target is tracked well: the next windows come from FindWindowSize.
	 */
	public void ResetSecurity()
	{
		security = false;
	}

	/**
	 * The target is lost or tracked badly: the next search covers the whole image less the border.
	 */
	public void ActivateSecurity()
	{
		security = true;
		startx = starty = border;
		endx = width - border;
		endy = height - border;
	}

	/**
	 * Predicts the window of the next frame: the box of the model points, scaled to the frame and
	 * placed by one matched point, joined to the box of the matched points, then widened by the
	 * security margin and the margin of the filters.
	 *
	 * @param left,top,right,bottom distances from the model point to the edges of the model's box
	 * @param cx,cy                 place of the model point in the frame
	 * @param scale                 model distances divided by frame distances
	 * @param minx,miny,maxx,maxy   box of the matched points in the frame
	 */
	public void FindWindowSize(float left, float top, float right, float bottom, int cx, int cy, double scale,
			int minx, int miny, int maxx, int maxy)
	{
		int margin = marginSecurity + filterMargin;
		// Start corners are truncated and end corners are rounded up, so the window always covers
		// the predicted box. For example, minx 100, cx 120, left 40, scale 2 and margin 10 give
		// startx 90.
		startx = Math.max(border, (int)Math.min(minx, cx - left / scale) - margin);
		starty = Math.max(border, (int)Math.min(miny, cy - top / scale) - margin);
		// The end is clamped to width - border, the same limit security mode uses.
		endx = Math.min(width - border, (int)Math.ceil(Math.max(maxx, cx + right / scale)) + margin);
		endy = Math.min(height - border, (int)Math.ceil(Math.max(maxy, cy + bottom / scale)) + margin);
	}
}
