/*
 * Checks the line tracers. Exact points and the general shape of 2D lines come from
 * Bresenham.Coordinates, and 3D lines from Bresenham3D.Coordinates and DrawList. It also reads
 * single points from Bresenham.Points, checks the pixels painted by Bresenham.Draw, and checks the
 * cells of a segment StructuringElement. The 2D tracers are expected to report Z as 0.
 */
package mathematics;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import morphology.StructuringElement;
import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;
import mathematics.primitives.pointsTiTi.PointI;

class BresenhamTest
{
	/**
	 * Turns each point into an "X,Y,Z" string so that whole lines can be compared with list
	 * equality.
	 */
	private static List<String> xyz(List<Coordinates> list)
	{
		List<String> result = new ArrayList<String>();
		for (Coordinates c : list)
			result.add(c.X + "," + c.Y + "," + c.Z);
		return result;
	}

	/** Start first, end last, one step of at most 1 per axis, max(|d|)+1 points. */
	private static void assertLine(List<Coordinates> line, int[] start, int[] end)
	{
		// The expected length is the largest axis distance plus one. For example, (6,-1) to (-3,2)
		// gives max(9,3)+1 = 10 points.
		int n = Math.max(Math.abs(end[0] - start[0]), Math.max(Math.abs(end[1] - start[1]), Math.abs(end[2] - start[2]))) + 1;
		assertEquals(n, line.size());
		assertEquals(start[0] + "," + start[1] + "," + start[2], xyz(line).get(0));
		assertEquals(end[0] + "," + end[1] + "," + end[2], xyz(line).get(n - 1));
		for (int i = 1; i < n; i++)
		{
			Coordinates a = line.get(i - 1), b = line.get(i);
			// Each step must move by exactly 1 on its largest axis. A repeated point (step 0) or a
			// gap (step 2) fails.
			assertTrue(Math.max(Math.abs(b.X - a.X), Math.max(Math.abs(b.Y - a.Y), Math.abs(b.Z - a.Z))) == 1, "step " + i);
		}
	}

	@Test
	void linesRunFromStartToEndWithUnitSteps()
	{
		// From (0,0) to (4,1), X is the major axis, so each X appears once, and Y steps to 1 at
		// X=2.
		assertEquals(List.of("0,0,0", "1,0,0", "2,1,0", "3,1,0", "4,1,0"), xyz(Bresenham.Coordinates(0, 0, 4, 1)));
		// A zero-length line is just its start point.
		assertEquals(List.of("5,5,0"), xyz(Bresenham.Coordinates(5, 5, 5, 5)));
		assertLine(Bresenham.Coordinates(2, 3, 0, -4), new int[]{ 2, 3, 0 }, new int[]{ 0, -4, 0 });
		assertLine(Bresenham.Coordinates(6, -1, -3, 2), new int[]{ 6, -1, 0 }, new int[]{ -3, 2, 0 });
		assertLine(Bresenham3D.Coordinates(0, 0, 0, 3, -1, 6), new int[]{ 0, 0, 0 }, new int[]{ 3, -1, 6 });
		assertLine(Bresenham3D.Coordinates(4, 9, 1, -2, 0, 3), new int[]{ 4, 9, 1 }, new int[]{ -2, 0, 3 });

		// From (4,9,1) to (-2,0,3), max(6,9,2)+1 = 10 points, and the last one is the end.
		List<PointI> points = Bresenham3D.DrawList(4, 9, 1, -2, 0, 3);
		assertEquals(10, points.size());
		assertEquals(-2, points.get(9).getX());
		assertEquals(3, points.get(9).getZ());
		// From (2,3) to (0,-4), max(2,7)+1 = 8 points, so index 7 is the end point with Y = -4.
		assertEquals(-4, Bresenham.Points(2, 3, 0, -4).get(7).getY());
	}

	@Test
	void drawPaintsTheLineAndSegmentElementsUseIt()
	{
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY);
		// Traces (3,0) to (0,2) with value 125, giving 4 points. The row-major pixels below show
		// (3,0), then (1,1) and (2,1), then (0,2).
		Bresenham.Draw(image, 3, 0, 0, 2, 125);
		int[] pixels = image.getRaster().getPixels(0, 0, 4, 3, (int[]) null);
		assertArrayEquals(new int[]{ 0, 0, 0, 125,  0, 125, 125, 0,  125, 0, 0, 0 }, pixels);

		// 120 degrees, order 3: the line from the origin towards (4,6), mirrored through the centre.
		List<String> cells = new ArrayList<String>();
		for (CoordinatesWeighted c : new StructuringElement(3, StructuringElement.SEGMENT, 120).getList())
			cells.add(c.X + "," + c.Y);
		// The order of the element's list is not part of the check, so the strings are sorted
		// before comparing.
		cells.sort(null);
		assertEquals(List.of("-1,-1", "-1,-2", "-2,-3", "0,0", "1,1", "1,2", "2,3"), cells);
	}
}
