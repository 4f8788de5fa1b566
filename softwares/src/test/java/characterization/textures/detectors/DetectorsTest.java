/*
 * Checks three detectors on small synthetic images. The first is a Hough line transform on a
 * single bright row. The second is a Hough circle transform, fed first with a list of points on a
 * circle and then with an image of another circle. The third is a FAST corner filter on a bright
 * 3x3 spot. Each test builds its input pixel by pixel and runs the detector. It then reads back
 * the winners, the best circle or the corners, and compares them with the drawn shape to within
 * about one pixel. The error cases expect a circle request before any transform to throw, and an
 * out-of-range FAST parameter to be refused.
 */
package characterization.textures.detectors;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import characterization.textures.detectors.circle.HoughCircle;
import characterization.textures.detectors.lines.HoughLine;
import characterization.textures.detectors.points.corners.FAST;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

class DetectorsTest
{
	@Test
	void houghLineFindsAHorizontalLine()
	{
		BufferedImage image = new BufferedImage(21, 11, BufferedImage.TYPE_BYTE_GRAY);
		// Only row 7 is set to 255, across the whole width, so with the threshold of 128 at the
		// next call only this row's pixels can vote.
		for (int x = 0; x < 21; x++) image.getRaster().setSample(x, 7, 0, 255);
		HoughLine hough = new HoughLine();
		hough.Transform(image, 128);
		List<double[]> winners = hough.Winners(90, 5);
		// The image holds a single line, so exactly one winner is expected.
		assertEquals(1, winners.size());
		// y = a.x + b: a horizontal line through y = 7.
		double[] ab = hough.RhoTheta_To_AB(winners.get(0)[0], winners.get(0)[1]);
		// The accumulator steps are half a degree, and neighbouring angles get the same votes.
		assertEquals(0, ab[0], 0.1);
		assertEquals(7, ab[1], 1);
	}

	@Test
	void houghCircleFindsTheCentreAndTheRadius()
	{
		List<Coordinates> points = new java.util.ArrayList<>();
		for (int a = 0; a < 360; a += 3)
			points.add(new Coordinates((int) Math.round(12 + 8*Math.cos(Math.toRadians(a))), (int) Math.round(11 + 8*Math.sin(Math.toRadians(a)))));
		HoughCircle hough = new HoughCircle();
		hough.Transform(points, 25, 25, 20);
		// centre is an output argument: BestCircle writes the centre into it and returns the
		// radius.
		Coordinates centre = new Coordinates(0, 0);
		int radius = hough.BestCircle(centre);
		assertEquals(12, centre.X, 1);
		assertEquals(11, centre.Y, 1);
		assertEquals(8, radius, 1);
		// A fresh HoughCircle with no Transform call must throw rather than return a circle.
		assertThrows(IllegalStateException.class, () -> new HoughCircle().BestCircle(centre));
		// The same from the pixels of an image, radius 12 around (25,22).
		BufferedImage image = new BufferedImage(50, 45, BufferedImage.TYPE_BYTE_GRAY);
		for (int a = 0; a < 360; a += 3)
			image.getRaster().setSample((int) Math.round(25 + 12*Math.cos(Math.toRadians(a))), (int) Math.round(22 + 12*Math.sin(Math.toRadians(a))), 0, 255);
		// The same object is reused, and the assertions below expect the circle of the image, not
		// the earlier point circle.
		hough.Transform(image, 5);
		radius = hough.BestCircle(centre);
		assertEquals(25, centre.X, 1);
		assertEquals(22, centre.Y, 1);
		assertEquals(12, radius, 1);
	}

	@Test
	void fastFindsABrightSpot()
	{
		// All the pixels of the radius 3 circle around the spot are darker.
		BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_BYTE_GRAY);
		// A 3x3 block of 200 centred on (12,12), over a background left at 0.
		for (int y = 11; y <= 13; y++) for (int x = 11; x <= 13; x++) image.getRaster().setSample(x, y, 0, 200);
		FAST fast = new FAST();
		fast.Parameters(1.0);
		fast.Filter(image, null, 1);
		List<CoordinatesWeighted> corners = fast.Corners();
		assertFalse(corners.isEmpty());
		// Every corner must lie within one pixel of (12,12); the message prints the coordinates of
		// any stray one.
		for (CoordinatesWeighted c : corners) assertTrue(Math.abs(c.X - 12) <= 1 && Math.abs(c.Y - 12) <= 1, c.X + "," + c.Y);
		// 5.0 is refused, while 1.0 was accepted above.
		assertThrows(IllegalArgumentException.class, () -> fast.Parameters(5.0));
	}
}
