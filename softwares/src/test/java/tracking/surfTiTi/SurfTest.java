/*
 * Checks the SURF-style tracker end to end and in parts. Initializations picks interest points on
 * a synthetic blob scene and writes them to a selection file in the working directory. Surf reads
 * that file and matches the points in the same scene shifted by (9,5), and Homography maps a model
 * corner from the matches. Smaller tests check Parameters validation, Detection's peak and
 * pruning, Description's orientation and IntegralImage's normalisation.
 */
package tracking.surfTiTi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tracking: interest points chosen on an image, then found again in a shifted frame.
 */
public class SurfTest
{
	/** Initializations writes its selection into the working directory. */
	private static final File SELECTION = new File("ResultAutomaticSelection.txt");

	/** 200x160 image of random dark and bright blobs, moved by (dx, dy). */
	public static BufferedImage Scene(int dx, int dy)
	{
		// The fixed seed gives the same 40 blobs on every call, so scenes with different shifts
		// hold one pattern moved by whole pixels.
		Random random = new Random(1);
		double[][] blobs = new double[40][];
		// Each blob has a centre x in [20,180), a centre y in [20,140), a sigma in [2,7) and an
		// amplitude of +100 or -100.
		for (int i = 0; i < blobs.length; i++)
			blobs[i] = new double[]{20 + random.nextDouble() * 160, 20 + random.nextDouble() * 120, 2 + random.nextDouble() * 5, random.nextBoolean() ? 100 : -100};
		BufferedImage im = new BufferedImage(200, 160, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 160; y++)
			for (int x = 0; x < 200; x++)
			{
				// Each blob adds a Gaussian to a background of 128. Subtracting dx and dy moves
				// every centre by (dx,dy), and the sum is clamped to 0..255 before being stored as
				// a byte.
				double v = 128;
				for (double[] b : blobs)
					v += b[3] * Math.exp(-((x - dx - b[0]) * (x - dx - b[0]) + (y - dy - b[1]) * (y - dy - b[1])) / (2 * b[2] * b[2]));
				im.getRaster().setSample(x, y, 0, (int)Math.max(0, Math.min(255, v)));
			}
		return im;
	}

	@AfterEach
	public void clean()
	{
		SELECTION.delete();
	}

	@Test
	public void testInitializeThenFindInShiftedFrame() throws Exception
	{
		new Initializations(6, 2.5).Initializes(Scene(0, 0), 64, 4, 4, 2, 2, false, false, 12, 30, 5, 5, 0f, 0, 10, 5, 1);
		Surf surf = new Surf(6, 2.5);
		try (InputStream in = new FileInputStream(SELECTION))
		{
			surf.Read(in);
		}
		// Every matched pair should differ by the scene shift (9,5), within one pixel.
		Map<InterestPoint, InterestPoint> matched = surf.run(Scene(9, 5), 5, 0f, false, true, false);

		Assertions.assertTrue(matched.size() >= 4);
		for (Map.Entry<InterestPoint, InterestPoint> pair : matched.entrySet())
		{
			Assertions.assertEquals(9, pair.getValue().x - pair.getKey().x, 1);
			Assertions.assertEquals(5, pair.getValue().y - pair.getKey().y, 1);
		}
		// The model corner (-1, 1), i.e. (0, 160), is found at (9, 165).
		Homography homography = new Homography();
		homography.Compute(matched);
		Assertions.assertEquals(9, homography.corner1.get(0, 0), 4);
		Assertions.assertEquals(165, homography.corner1.get(1, 0), 4);
	}

	@Test
	public void testDetectionRules()
	{
		Parameters p = new Parameters(64, 3, 4, 0.001f, 2, 2, false, true, 1);
		Assertions.assertEquals(p.getDescSize(), new Parameters(p).getDescSize());
		// A descriptor size of 62 is expected to be rejected where 64 is accepted.
		Assertions.assertThrows(IllegalArgumentException.class, () -> new Parameters(62, 3, 4, 0.001f, 2, 2, false, false, 1));

		// Each blob gives one point, at its centre; of two close points only the stronger stays.
		BufferedImage im = new BufferedImage(120, 120, BufferedImage.TYPE_BYTE_GRAY);
		// A bump of height 200 on a level of 40, centred at (60,50), with exp(-r²/32), that is a
		// sigma of 4.
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 120; x++)
				im.getRaster().setSample(x, y, 0, (int)(40 + 200 * Math.exp(-((x - 60) * (x - 60) + (y - 50) * (y - 50)) / 32.0)));
		java.util.List<InterestPoint> points = new Detection().fastHessian(new IntegralImage(im), p, 0);
		Assertions.assertFalse(points.isEmpty());
		InterestPoint best = java.util.Collections.max(points);
		Assertions.assertEquals(60, best.x, 1);
		Assertions.assertEquals(50, best.y, 1);
		// A distance of 1000 is expected to leave only the point that Collections.max ranks
		// highest.
		Detection.DeleteCloseInterestPointDistance(points, 1000);
		Assertions.assertEquals(java.util.Collections.singletonList(best), points);
	}

	@Test
	public void testOrientationWeighsTheCentreMost()
	{
		// A vertical edge through the point outweighs a horizontal one 5 samples below.
		BufferedImage im = new BufferedImage(80, 80, BufferedImage.TYPE_BYTE_GRAY);
		// Values are 0 at top left, 100 right of x = 40 or below y = 45, and 200 where both hold,
		// so the point at (40,40) lies on the vertical edge.
		for (int y = 0; y < 80; y++)
			for (int x = 0; x < 80; x++)
				im.getRaster().setSample(x, y, 0, (x >= 40 ? 100 : 0) + (y >= 45 ? 100 : 0));
		InterestPoint p = new InterestPoint(0, 40f, 40f, 1f, 1f, 1f, 0);
		new Description(6, 2.5).computeAndSetOrientation(p, new IntegralImage(im));
		Assertions.assertEquals(0, p.orientation, 0.3);
	}

	@Test
	public void testIntegralImageScalesFromTheBrightestPixel()
	{
		// The first pixel is the brightest: 100 of 0..255 normalises to 100/255.
		BufferedImage im = new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_GRAY);
		// The brightest pixel is 255 and pixel 2 holds 100, so a 1x1 area there is expected to be
		// 100/255.
		im.getRaster().setSamples(0, 0, 3, 1, 0, new int[]{255, 0, 100});
		Assertions.assertEquals(100 / 255f, new IntegralImage(im).area(2, 0, 1, 1), 1e-4);
	}
}
