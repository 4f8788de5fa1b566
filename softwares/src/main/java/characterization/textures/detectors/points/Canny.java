package characterization.textures.detectors.points;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import processing.filters.SignalFilter;

/**
 * Canny edge detector on a gray image: gaussian smoothing, Sobel gradient, non-maximum suppression
 * along the gradient direction, then hysteresis: pixels whose gradient magnitude reaches the high
 * threshold are edges, and so are the pixels above the low threshold 8-connected to them.
 * Edges are written 255, other pixels 0 (first band of the result).
 */
public class Canny implements SignalFilter
{
	/** Low threshold of the hysteresis (gradient magnitude). */
	private int LowThreshold = -1;
	/** High threshold of the hysteresis (gradient magnitude). */
	private int HighThreshold = -1;
	/** Radius of the gaussian mask (sigma = radius/3), 0 for no smoothing. */
	private int Gauss = 0;

	/**
	 * @param LowThreshold low threshold of the hysteresis.
	 * @param HighThreshold high threshold of the hysteresis.
	 * @param Gauss radius of the gaussian smoothing mask, 0 for none.
	 */
	public Canny(int LowThreshold, int HighThreshold, int Gauss)
	{
		Parameters(LowThreshold, HighThreshold, Gauss);
	}

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		final int width = source.getWidth(), height = source.getHeight();
		// Only band 0 is read, so the source is treated as gray.
		double[] im = source.getRaster().getSamples(0, 0, width, height, 0, (double[]) null);

		if (0 < Gauss) im = Smooth(im, width, height);

		// Sobel gradient, the image is extended by replicating its border.
		double[] gx = new double[im.length], gy = new double[im.length], mag = new double[im.length];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				int xm = Math.max(x-1, 0), xp = Math.min(x+1, width-1), ym = Math.max(y-1, 0), yp = Math.min(y+1, height-1);
				double a = im[ym*width+xm], b = im[ym*width+x], c = im[ym*width+xp];
				double d = im[y*width+xm], f = im[y*width+xp];
				double g = im[yp*width+xm], h = im[yp*width+x], i = im[yp*width+xp];
				int p = y*width+x;
				// gx is positive when the right column is brighter, gy when the bottom row is
				// brighter.
				gx[p] = (c + 2*f + i) - (a + 2*d + g);
				gy[p] = (g + 2*h + i) - (a + 2*b + c);
				mag[p] = Math.hypot(gx[p], gy[p]);
			}

		// Non-maximum suppression: a pixel is kept if its magnitude is higher than its neighbour
		// before it and not lower than the one after it, along the gradient direction rounded to 0,
		// 45, 90 or 135 degrees (a tie between two pixels keeps the first one).
		double[] nms = new double[im.length];
		// The outermost rows and columns never get an nms value, so they never become edges.
		for (int y = 1; y < height-1; y++)
			for (int x = 1; x < width-1; x++)
			{
				int p = y*width+x;
				// Flat pixels keep nms 0 and are never marked, even with a threshold of 0.
				if (mag[p] == 0) continue;
				double angle = Math.toDegrees(Math.atan2(gy[p], gx[p]));
				// Opposite gradients compare the same two neighbors, so the angle is folded into
				// [0, 180).
				if (angle < 0) angle += 180;
				int dx, dy;
				if (angle < 22.5 || 157.5 <= angle) { dx = 1; dy = 0; }
				else if (angle < 67.5) { dx = 1; dy = 1; }
				else if (angle < 112.5) { dx = 0; dy = 1; }
				else { dx = -1; dy = 1; }
				// For 135 degrees the neighbors are p+width-1 and p-width+1.
				if (mag[p] >= mag[p+dy*width+dx] && mag[p] > mag[p-dy*width-dx]) nms[p] = mag[p];
			}

		// Hysteresis from the strong pixels.
		byte[] edges = new byte[im.length];
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		for (int p = 0; p < nms.length; p++)
			if (nms[p] >= HighThreshold && nms[p] > 0) { edges[p] = 1; queue.add(p); }
		while (!queue.isEmpty())
		{
			int p = queue.poll(), x = p%width, y = p/width;
			for (int j = Math.max(y-1, 0); j <= Math.min(y+1, height-1); j++)
				for (int i = Math.max(x-1, 0); i <= Math.min(x+1, width-1); i++)
				{
					int q = j*width+i;
					// Only unmarked pixels are queued, so each pixel enters the queue at most once
					// and the loop ends.
					if (edges[q] == 0 && nms[q] >= LowThreshold && nms[q] > 0) { edges[q] = 1; queue.add(q); }
				}
		}

		WritableRaster wr = result.getRaster();
		for (int y = 0, p = 0; y < height; y++)
			for (int x = 0; x < width; x++, p++)
				wr.setSample(x, y, 0, edges[p] == 1 ? 255 : 0);
	}

	/**
	 * Separable gaussian smoothing, border replicated.
	 */
	private double[] Smooth(double[] im, int width, int height)
	{
		double sigma = Gauss/3.;
		// E.g. Gauss 3 gives 7 taps with sigma 1.
		double[] k = new double[2*Gauss+1];
		double sum = 0;
		for (int i = -Gauss; i <= Gauss; i++) sum += (k[i+Gauss] = Math.exp(-i*i/(2*sigma*sigma)));
		// Normalizing to a sum of 1 keeps the overall brightness unchanged.
		for (int i = 0; i < k.length; i++) k[i] /= sum;

		double[] tmp = new double[im.length], res = new double[im.length];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				double v = 0;
				for (int i = -Gauss; i <= Gauss; i++) v += k[i+Gauss]*im[y*width+Math.min(Math.max(x+i, 0), width-1)];
				tmp[y*width+x] = v;
			}
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				double v = 0;
				for (int i = -Gauss; i <= Gauss; i++) v += k[i+Gauss]*tmp[Math.min(Math.max(y+i, 0), height-1)*width+x];
				res[y*width+x] = v;
			}
		return res;
	}

	public DV Filter(DV source, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public int BorderEffectSizeX()
	{
		// The smoothing radius, plus one pixel for the Sobel neighborhood.
		return Gauss+1;
	}

	@Override
	public int BorderEffectSizeY()
	{
		return Gauss+1;
	}

	@Override
	public int BorderEffectSizeZ()
	{
		return 0;
	}

	@Override
	public SignalFilter Clone()
	{
		return new Canny(LowThreshold, HighThreshold, Gauss);
	}

	/**
	 * Low threshold, high threshold and gaussian radius (3 Integer).
	 */
	@Override
	public void Parameters(Object... parameters)
	{
		if (parameters.length != 3)
			throw new IllegalArgumentException("Exactly 3 parameters required.");
		// A non-Integer argument fails on the cast with ClassCastException.
		int low = (Integer) parameters[0], high = (Integer) parameters[1], gauss = (Integer) parameters[2];
		if (low < 0 || high < low || gauss < 0)
			throw new IllegalArgumentException("0 <= low <= high and 0 <= gauss expected.");
		LowThreshold = low;
		HighThreshold = high;
		Gauss = gauss;
	}

	@Override
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(3);
		params.add(LowThreshold);
		params.add(HighThreshold);
		params.add(Gauss);
		return params;
	}
}
