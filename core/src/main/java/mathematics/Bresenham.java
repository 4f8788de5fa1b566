package mathematics;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.PointI;
import mathematics.primitives.pointsTiTi.PointIntND;

/**
 * Bresenham walks the 8-connected digital line between two pixels, with an integer error
 * accumulator. The start point comes first and both ends are included.
 */
public final class Bresenham
{
	/**
	 * The accumulator starts at half the major span, so the minor coordinate steps at mid-pixel:
	 * from (0,0) to (4,1) the line is (0,0),(1,0),(2,1),(3,1),(4,1).
	 * @return the max(|x1-x0|,|y1-y0|)+1 points of the line, from (x0,y0) to (x1,y1).
	 */
	public static List<Coordinates> Coordinates(int x0, int y0, int x1, int y1)
	{
		int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
		// When an end coordinate equals the start, the step is -1, but its span is 0 so that step
		// is never taken.
		int xinc = x1 > x0 ? 1 : -1, yinc = y1 > y0 ? 1 : -1;
		int x = x0, y = y0;
		// The capacity is the exact number of points, since one point is added per step along the
		// major axis, plus the start.
		List<Coordinates> list = new ArrayList<Coordinates>(Math.max(dx, dy) + 1);
		list.add(new Coordinates(x, y));
		// Equal spans take the y-major branch, where cumul always reaches dy, so a 45-degree line
		// moves both coordinates at every step.
		if (dx > dy)
		{
			int cumul = dx / 2;
			for (int i = 1; i <= dx; i++)
			{
				x += xinc;
				cumul += dy;
				if (cumul >= dx)
				{
					cumul -= dx;
					y += yinc;
				}
				list.add(new Coordinates(x, y));
			}
		}
		else
		{
			int cumul = dy / 2;
			for (int i = 1; i <= dy; i++)
			{
				y += yinc;
				cumul += dx;
				if (cumul >= dy)
				{
					cumul -= dy;
					x += xinc;
				}
				list.add(new Coordinates(x, y));
			}
		}
		return list;
	}

	/**
	 * Same line as Coordinates, as 2-D points.
	 */
	public static List<PointI> Points(int x0, int y0, int x1, int y1)
	{
		List<PointI> list = new ArrayList<PointI>();
		// Only X and Y are copied, so every point in the result has dimension 2.
		for (Coordinates c : Coordinates(x0, y0, x1, y1))
			list.add(new PointIntND(c.X, c.Y));
		return list;
	}

	/**
	 * Sets every band of the line's pixels to value; the line must lie inside the image.
	 */
	public static void Draw(BufferedImage image, int x0, int y0, int x1, int y1, int value)
	{
		WritableRaster wr = image.getRaster();
		for (Coordinates c : Coordinates(x0, y0, x1, y1))
			for (int b = 0; b < wr.getNumBands(); b++)
				wr.setSample(c.X, c.Y, b, value);
	}
}
