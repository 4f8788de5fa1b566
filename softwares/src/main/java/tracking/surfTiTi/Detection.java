package tracking.surfTiTi;

import java.util.ArrayList;
import java.util.List;

/**
 * Fast-Hessian detector of the interest points (blobs) on an integral image.
 * <p>
 * For each octave and layer of the parameters, the determinant of the Hessian is approximated with box
 * filters of the layer's size, on a grid whose step is the initial step times the step increase factor
 * to the power of the octave. A point is kept where this response is above the threshold and higher
 * than its 26 neighbours (3x3 on the grid, in its own layer and the two layers around), so only the
 * inner layers give points. Its position is refined by a parabola along x and y.
 * <p>
 * The search covers the window startx..endx, starty..endy (ends excluded) when it lies in the image, or
 * else the whole image, which becomes the window. The filters never read outside the window.
 */
public class Detection
{
	/**
	 * Search window.
	 */
	public int startx, starty, endx, endy;

	public Detection()
	{
	}

	/**
	 * Finds the interest points of the image.
	 *
	 * @param	img					the integral image
	 * @param	p					the parameters (octaves, layers, filter sizes, threshold, steps)
	 * @param	securityDistance	when positive, of two points closer than this the weaker is removed
	 * @return	the interest points, with descriptors of the size given by the parameters
	 */
	public List<InterestPoint> fastHessian(IntegralImage img, Parameters p, int securityDistance)
	{
		// An invalid or empty window is replaced by the whole image. The fields keep that value
		// for later calls and for drawing.
		if (startx < 0 || starty < 0 || img.Width() < endx || img.Height() < endy || endx <= startx || endy <= starty)
		{
			startx = starty = 0;
			endx = img.Width();
			endy = img.Height();
		}
		List<InterestPoint> list = new ArrayList<InterestPoint>();
		// For example, an initial step of 2 and a factor of 2 sample every 2, 4 and 8 pixels in
		// octaves 0, 1 and 2.
		for (int o = 0, step = p.getInitStep(); o < p.getOctaves(); o++, step *= p.getStepIncFactor())
		{
			// The largest filter of the octave sets the margin: its boxes read from x-margin to x+margin-1.
			int margin = (p.getMaxFilterSize(o) >> 1) + 1;
			int x0 = startx + margin, y0 = starty + margin;
			// This is the ceiling of the usable span over the step. For example, window 0..100,
			// margin 10 and step 4 give 20 samples, x from 10 to 86, all below endx-margin.
			int nx = (endx - margin - x0 + step - 1) / step, ny = (endy - margin - y0 + step - 1) / step;
			// A maximum needs a neighbour on each side. The loop stops here instead of trying
			// later octaves.
			if (nx < 3 || ny < 3) break;

			int layers = p.getLayers();
			// Every layer of the octave is filled before the search, since a maximum is compared
			// with the layers above and below.
			float[][] response = new float[layers][nx * ny];
			float[][] trace = new float[layers][nx * ny];
			for (int l = 0; l < layers; l++)
				for (int j = 0; j < ny; j++)
					for (int i = 0; i < nx; i++)
						Hessian(img, x0 + i * step, y0 + j * step, p.getFilterSize(o, l), response[l], trace[l], i + j * nx);

			for (int l = 1; l < layers - 1; l++)
				for (int j = 1; j < ny - 1; j++)
					for (int i = 1; i < nx - 1; i++)
					{
						float r = response[l][i + j * nx];
						// The threshold test runs first, so the 26-neighbour comparison only runs
						// on strong responses.
						if (r < p.getThreshold() || !isMaximum(response, l, i, j, nx, r)) continue;
						float[] cur = response[l];
						// Vertex gives an offset in grid units, hence the multiplication by step.
						float x = x0 + step * (i + Vertex(cur[i - 1 + j * nx], r, cur[i + 1 + j * nx]));
						float y = y0 + step * (j + Vertex(cur[i + (j - 1) * nx], r, cur[i + (j + 1) * nx]));
						// Scale of a box filter of size L: 1.2 * L / 9.
						list.add(new InterestPoint(p.getDescSize(), x, y, r, trace[l][i + j * nx], 1.2f * p.getFilterSize(o, l) / 9f));
					}
		}
		if (0 < securityDistance)
			DeleteCloseInterestPointDistance(list, securityDistance);
		return list;
	}

	/**
	 * Removes the weaker of any two points closer than dist (the later one on equal strength).
	 */
	public static void DeleteCloseInterestPointDistance(List<InterestPoint> list, int dist)
	{
		final float dist2 = (float)dist * dist;
		for (int x = 0; x < list.size() - 1; x++)
			for (int y = x + 1; y < list.size(); )
			{
				float dx = list.get(x).x - list.get(y).x, dy = list.get(x).y - list.get(y).y;
				if (dx * dx + dy * dy < dist2)
				{
					if (list.get(x).strength < list.get(y).strength)
					{
						// The stronger point moves down into x: its comparisons start again.
						list.remove(x);
						y = x + 1;
					}
					else
						list.remove(y);
				}
				else
					y++;
			}
	}

	/**
	 * Box approximation of the Hessian at (x, y) for a filter of size L (lobe L/3), normalised by the
	 * filter area: determinant Dxx*Dyy-(0.9*Dxy)^2 into response, and trace Dxx+Dyy.
	 */
	private static void Hessian(IntegralImage img, int x, int y, int L, float[] response, float[] trace, int index)
	{
		// For example, L 9 gives lobe 3 and b 4: dxx takes a 9 by 5 box minus three times its
		// central 3 by 5 lobe.
		int lobe = L / 3, b = (L - 1) >> 1;
		float dxx = img.areafast(x - b, y - lobe + 1, L, 2 * lobe - 1) - 3 * img.areafast(x - (lobe >> 1), y - lobe + 1, lobe, 2 * lobe - 1);
		float dyy = img.areafast(x - lobe + 1, y - b, 2 * lobe - 1, L) - 3 * img.areafast(x - lobe + 1, y - (lobe >> 1), 2 * lobe - 1, lobe);
		float dxy = img.areafast(x + 1, y - lobe, lobe, lobe) + img.areafast(x - lobe, y + 1, lobe, lobe)
				- img.areafast(x - lobe, y - lobe, lobe, lobe) - img.areafast(x + 1, y + 1, lobe, lobe);
		float area = 1f / (L * L);
		dxx *= area;
		dyy *= area;
		dxy *= area;
		response[index] = dxx * dyy - 0.81f * dxy * dxy;
		trace[index] = dxx + dyy;
	}

	/**
	 * Strictly above the 26 neighbours in the layers l-1, l and l+1.
	 */
	private static boolean isMaximum(float[][] response, int l, int i, int j, int nx, float r)
	{
		for (int dl = -1; dl <= 1; dl++)
			for (int dj = -1; dj <= 1; dj++)
				for (int di = -1; di <= 1; di++)
					if ((dl != 0 || dj != 0 || di != 0) && r <= response[l + dl][i + di + (j + dj) * nx])
						return false;
		return true;
	}

	/**
	 * Offset of the vertex of the parabola through (-1, a), (0, b), (1, c), within half a step.
	 */
	private static float Vertex(float a, float b, float c)
	{
		float d = a - 2 * b + c;
		// d is 0 on a straight line, which gives no offset. For example, a 1, b 2, c 0 gives d -3
		// and offset -1/6, toward the larger neighbour.
		return d == 0 ? 0 : Math.max(-0.5f, Math.min(0.5f, 0.5f * (a - c) / d));
	}
}
