package tracking.texturetracker;

import tracking.surfTiTi.IntegralImage;
import tracking.surfTiTi.InterestPoint;
import tracking.surfTiTi.Parameters;

/**
 * The texture tracker's integral images and parameters seen as the surfTiTi ones, so that both
 * trackers share the detection (Detection) and the description (Description).
 */
final class TT_SurfBridge
{
	/**
	 * Only static members are used; no instance is ever made.
	 */
	private TT_SurfBridge()
	{
	}

	/**
	 * A TT_IntegralImage read through the IntegralImage methods. Its sums are those of
	 * TT_IntegralImage.area, whose corners outside the image count as zero.
	 */
	static class Image extends IntegralImage
	{
		private final TT_IntegralImage img;

		Image(TT_IntegralImage img)
		{
			this.img = img;
		}

		@Override
		public float area(int x, int y, int width, int height)
		{
			return img.area(x, y, width, height);
		}

		@Override
		public float areafast(int x, int y, int width, int height)
		{
			// There is no separate fast path here, so areafast and area always give the same sum.
			return img.area(x, y, width, height);
		}

		@Override
		public int Width()
		{
			return img.Width();
		}

		@Override
		public int Height()
		{
			return img.Height();
		}
	}

	/**
	 * The surfTiTi parameters of p, without coordinates in the descriptors.
	 */
	static Parameters Parameters(TT_Parameters p)
	{
		Parameters q = new Parameters(p.getDescSize(), p.getOctaves(), p.getLayers(), p.getThreshold(), p.getInitStep(),
				p.getStepIncFactor(), p.isUpright(), false, p.getLineWidth());
		// The constructor clamps the threshold to [0,1]; TT_Parameters.setThreshold does not.
		q.setThreshold(p.getThreshold());
		return q;
	}

	/**
	 * A surfTiTi point at the place of ipt, sharing its descriptor array.
	 */
	static InterestPoint Point(TT_InterestPoint ipt)
	{
		InterestPoint q = new InterestPoint(0, ipt.x, ipt.y, ipt.strength, ipt.trace, ipt.scale, ipt.number);
		q.orientation = ipt.orientation;
		// The array is shared, not copied, so a descriptor written through either point shows in
		// both.
		q.descriptor = ipt.descriptor;
		return q;
	}
}
