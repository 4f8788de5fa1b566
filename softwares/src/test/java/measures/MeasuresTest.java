package measures;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.junit.jupiter.api.Test;

import dv.DV;

import morphology.StructuringElement3D;

class MeasuresTest
{
	/** Gray image of the given size holding value in [x0..x1]x[y0..y1]. */
	static BufferedImage Rect(int width, int height, int x0, int y0, int x1, int y1, int value)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster wr = image.getRaster();
		for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) wr.setSample(x, y, 0, value);
		return image;
	}

	@Test
	void basicMeasuresOfARectangle()
	{
		BasicMeasures bm = new BasicMeasures();
		bm.Compute(Rect(9, 7, 2, 2, 6, 4, 255), true);
		assertEquals(15, bm.getSurface());
		assertEquals(4, bm.Centroid.X, 1e-9);
		assertEquals(3, bm.Centroid.Y, 1e-9);
		// The boundary is the ring of object pixels: 5+5+1+1.
		assertEquals(12, bm.Boundary.Size());
		assertThrows(IllegalArgumentException.class, () -> bm.Compute(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), true));
	}

	@Test
	void basicMeasuresOfASubImage()
	{
		// The sub-image shares the buffer of its wider parent; the rectangle lies at [2..6]x[2..4] in it.
		BasicMeasures bm = new BasicMeasures();
		bm.Compute(Rect(12, 9, 3, 3, 7, 5, 255).getSubimage(1, 1, 9, 7), true);
		assertEquals(15, bm.getSurface());
		assertEquals(4, bm.Centroid.X, 1e-9);
		assertEquals(3, bm.Centroid.Y, 1e-9);
	}

	@Test
	void clockWiseBoundaryOfARectangleOnTheImageBorder()
	{
		BasicMeasures bm = new BasicMeasures();
		bm.Compute(Rect(9, 7, 0, 2, 6, 4, 255), false);
		bm.ComputeClockWiseBoundary();
		// The ring of 7+7+1+1 pixels, the left column on the image edge, is followed all round.
		assertEquals(16, bm.ClockWiseBoundary.Size());
	}

	@Test
	void clockWiseBoundaryOfADiamondStartsDownward()
	{
		// The top point of a diamond has no boundary neighbour to its right: the walk goes on down.
		BufferedImage image = new BufferedImage(9, 9, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 9; y++) for (int x = 0; x < 9; x++) if (Math.abs(x - 4) + Math.abs(y - 4) <= 3) image.getRaster().setSample(x, y, 0, 255);
		BasicMeasures bm = new BasicMeasures();
		bm.Compute(image, true);
		bm.ComputeClockWiseBoundary();
		assertEquals(12, bm.ClockWiseBoundary.Size());
	}

	@Test
	void measures2DOfARectangle()
	{
		BufferedImage bin = new BufferedImage(11, 9, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 3; y <= 5; y++) for (int x = 2; x <= 8; x++) bin.getRaster().setSample(x, y, 0, 1);
		Measures2D m = new Measures2D(bin);
		m.Basics(true, false);
		m.MainAxes();
		// The main axis of a horizontal rectangle is horizontal.
		double angle = m.getAnglePA(true) % 180;
		assertTrue(angle < 1 || angle > 179, "angle " + angle);
		assertEquals(1, m.ConnectedComponents(0, true));
		assertEquals(0, m.NbHoles(true));
		// The hull runs Basics itself on a fresh object.
		Measures2D fresh = new Measures2D(bin);
		fresh.ConvexHull(true, 0);
		assertEquals(21, fresh.convexhull.getSurface());
		assertThrows(IllegalArgumentException.class, () -> new Measures2D(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)));
	}

	@Test
	void measures3DOfACube()
	{
		// A 5x5x5 cube in a 7x7x7 volume.
		DV dv = new DV(7, 7, 7, 1, 8);
		byte[] b = dv.getDataBufferByte(0);
		for (int z = 1; z <= 5; z++) for (int y = 1; y <= 5; y++) for (int x = 1; x <= 5; x++) b[x + 7*y + 49*z] = (byte) 255;
		Measures3D m = new Measures3D(dv);
		m.Basics(26);
		assertEquals(125, m.getVolume());
		// Boundary voxels: 125 - 27.
		assertEquals(98, m.getSurface());
		assertEquals(3, m.Barycentre.Z, 1e-9);
		m.EuclidianRadius();
		assertEquals(2, m.getSmallestRadius(), 1e-9);
		assertEquals(Math.sqrt(12), m.getLongestRadius(), 1e-9);
		// The centre is 3 voxels away from the background.
		m.DistanceMapAndSphereMax(new StructuringElement3D(3, StructuringElement3D.MONTANARI));
		assertEquals(3, m.MaxSphere.getRadius(), 1e-6);
		// The main plans pass through the barycentre.
		m.MainPlans();
		assertEquals(3, m.MainPlan01.Point.get(2), 1e-9);
	}

	@Test
	void snrOfTwoImages()
	{
		BufferedImage original = Rect(2, 2, 0, 0, 1, 1, 10), noisy = Rect(2, 2, 0, 0, 1, 1, 10);
		noisy.getRaster().setSample(1, 1, 0, 12);
		SNR snr = new SNR();
		snr.Compute(original, noisy);
		assertEquals(0.5, snr.MAE(), 1e-12);
		assertEquals(1, snr.MSE(), 1e-12);
		assertEquals(10*Math.log10(255*255), snr.PSNR(), 1e-9);
		assertThrows(IllegalArgumentException.class, () -> snr.Compute(original, Rect(3, 2, 0, 0, 0, 0, 1)));
	}

	@Test
	void diceAndDetectionScores() throws Exception
	{
		// Prediction of 2 pixels, ground truth of 1 pixel inside it: 2*1/(2+1).
		BufferedImage pred = Rect(4, 4, 1, 1, 2, 1, 255), gt = Rect(4, 4, 1, 1, 1, 1, 255);
		assertEquals(2.0/3, Evaluations.Dice(pred, gt), 1e-3);
		assertEquals(1.0, Evaluations.Dice(gt, gt), 1e-3);
		// Labels: ground truth objects 1 (found) and 2 (missed), predicted objects 1 (match) and 2 (false).
		BufferedImage p = new BufferedImage(8, 2, BufferedImage.TYPE_BYTE_GRAY), g = new BufferedImage(8, 2, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 2; x++) { g.getRaster().setSample(x, 0, 0, 1); p.getRaster().setSample(x, 0, 0, 1); }
		g.getRaster().setSample(4, 0, 0, 2);
		p.getRaster().setSample(7, 1, 0, 2);
		Evaluations.DetectionResults r = Evaluations.Detection(p, g, 0.5f, null);
		assertEquals(1/3f, r.Accuracy, 1e-6);
		assertEquals(0.5f, r.Sensitivity, 1e-6);
		assertEquals(0.5f, r.Precision, 1e-6);
		// Ground truth without objects: both predicted objects are false positives.
		assertEquals(0f, Evaluations.Detection(p, new BufferedImage(8, 2, BufferedImage.TYPE_BYTE_GRAY), 0.5f, null).Precision, 1e-6);
	}
}
