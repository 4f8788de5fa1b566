package tracking.texturetracker;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import tracking.surfTiTi.SurfTest;

/**
 * Texture tracker: interest points chosen on an image, then found again in shifted frames given as
 * luminance buffers, the search window following the target.
 */
public class TextureTrackerTest
{
	@AfterEach
	public void clean()
	{
		// TT_Initializations writes its selection and four check images into the working directory.
		new File("ResultAutomaticSelection.txt").delete();
		// The check images are numbered 00 to 03.
		for (int i = 0; i < 4; i++)
			new File("ResultAutomaticSelection0" + i + ".png").delete();
	}

	@Test
	public void testInitializeThenFindInShiftedFrames() throws Exception
	{
		// The same scene as SurfTest, so both trackers face the same blobs.
		new TT_Initializations(6, 2.5).Initialize(SurfTest.Scene(0, 0), 64, 4, 4, 2, 2, false, 12, 30, 5, 5, 0, 0, 10, 5, 1);
		TT_SearchInMovie search = new TT_SearchInMovie(6, 2.5);
		try (InputStream in = new FileInputStream("ResultAutomaticSelection.txt"))
		{
			search.Read(in);
		}

		// Frame k is shifted by (7k, 5k): (7, 5), then (14, 10). The second frame is found only in
		// the window placed after the first.
		for (int k = 1; k <= 2; k++)
		{
			BufferedImage frame = SurfTest.Scene(7 * k, 5 * k);
			// The raw bytes of the gray raster; 200 x 160 must match the scene size.
			search.run(((DataBufferByte)frame.getRaster().getDataBuffer()).getData(), 200, 160, 5, 0, false, true, true, true);
			Assertions.assertTrue(search.matchedPoints.size() >= 3, "frame " + k);
			for (Map.Entry<TT_InterestPoint, TT_InterestPoint> pair : search.matchedPoints.entrySet())
			{
				// Each match must show the frame's shift within 1.5 pixels.
				Assertions.assertEquals(7 * k, pair.getValue().x - pair.getKey().x, 1.5);
				Assertions.assertEquals(5 * k, pair.getValue().y - pair.getKey().y, 1.5);
			}
		}
		// The target is found in both frames.
		Assertions.assertEquals(2, search.found);
		// From the first frame: the model corner (-1, 1), i.e. (0, 160), is found at (7, 165).
		Assertions.assertEquals(7, search.homography.corner1.get(0, 0), 4);
		Assertions.assertEquals(165, search.homography.corner1.get(1, 0), 4);
		// The window of the second frame follows the target; losing it brings back the whole image.
		TT_Detection detector = search.detdes.detector;
		// The window is narrower than the full 5..195 range.
		Assertions.assertTrue(detector.startx > 5 && detector.endx < 195);
		detector.ActivateSecurity();
		// For a 200 x 160 image the full window keeps a 5-pixel margin: x 5..195, y 5..155.
		Assertions.assertArrayEquals(new int[]{5, 5, 195, 155}, new int[]{detector.startx, detector.starty, detector.endx, detector.endy});
	}

	@Test
	public void testFlatWindowGivesZeroSums()
	{
		TT_IntegralImage image = new TT_IntegralImage(new byte[]{50, 50, 50, 50}, 2, 2, 0, 0, 2, 2);
		// A window of equal values must give 0, not a multiple of 50.
		Assertions.assertEquals(0f, image.area(1, 1, 2, 2));
	}
}
