/*
 * Checks StackRegistration and TurboReg by registering shifted copies of a synthetic blob scene.
 * Success is measured as the mean absolute difference to the unshifted scene. Scene and Gap are
 * shared helpers, and SimilarityTest also uses Scene. The folder tests write PNG files to a
 * temporary directory, run Process or StochasticProcess with a reference file name and read the
 * registered files back. The in-memory tests call StochasticProcess and TurboReg.Align directly.
 */
package registration.turboreg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Path;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

/**
 * Registration of shifted copies of a generated image: the registered images match the reference.
 */
public class StackRegistrationTest
{
	/** Blobs on a grey background, moved by (dx, dy). */
	public static BufferedImage Scene(int dx, int dy)
	{
		BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		// Each row is a blob centre (x, y) and its Gaussian sigma; the shift (dx, dy) moves every
		// centre by the same amount.
		double[][] blobs = {{20, 18, 5}, {44, 22, 4}, {30, 44, 6}, {50, 48, 3}, {12, 50, 4}};
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
			{
				// The background is 40, and each blob adds up to 180 at its centre.
				double v = 40;
				for (double[] b : blobs)
					v += 180 * Math.exp(-((x - dx - b[0]) * (x - dx - b[0]) + (y - dy - b[1]) * (y - dy - b[1])) / (2 * b[2] * b[2]));
				// Where blobs overlap, the sum is capped at 255 before the truncating cast, so
				// values stay in byte range.
				im.getRaster().setSample(x, y, 0, (int)Math.min(255, v));
			}
		return im;
	}

	/** Mean absolute difference away from the borders. */
	static double Gap(BufferedImage a, BufferedImage b)
	{
		double sum = 0;
		// The shifts used are at most 4 pixels; the 10-pixel margin keeps the edge strips, which
		// have no source data after a shift, out of the mean.
		for (int y = 10; y < 54; y++)
			for (int x = 10; x < 54; x++)
				sum += Math.abs(a.getRaster().getSample(x, y, 0) - b.getRaster().getSample(x, y, 0));
		// The divisor is the 44 × 44 pixels visited.
		return sum / (44 * 44);
	}

	@Test
	public void testProcessRecoversTheShifts(@TempDir Path dir) throws Exception
	{
		File src = dir.resolve("src").toFile(), res = dir.resolve("res").toFile();
		src.mkdirs();
		// a and c are shifted in opposite directions around the unshifted reference b.
		ImageIO.Write(Scene(3, -2), src + "/a.png", 6);
		ImageIO.Write(Scene(0, 0), src + "/b.png", 6);
		ImageIO.Write(Scene(-2, 4), src + "/c.png", 6);
		FilenameFilter png = (d, name) -> name.endsWith(".png");

		// The test requires the untouched source a to be more than 10 grey levels off, while the
		// registered a and c must come within 1.5.
		new StackRegistration().Process(src.getPath(), "b.png", png, null, StackRegistration.TRANSLATION, res.getPath(), 2);

		BufferedImage reference = Scene(0, 0);
		Assertions.assertTrue(Gap(ImageIO.Read(src + "/a.png"), reference) > 10);
		Assertions.assertTrue(Gap(ImageIO.Read(res + "/a.png"), reference) < 1.5);
		Assertions.assertTrue(Gap(ImageIO.Read(res + "/c.png"), reference) < 1.5);
		// Process must also create a Check folder inside the result folder.
		Assertions.assertTrue(new File(res, "Check").isDirectory());
	}

	@Test
	public void testStochasticProcessFiltersBothSidesOfTheReference(@TempDir Path dir) throws Exception
	{
		File src = dir.resolve("src").toFile(), res = dir.resolve("res").toFile();
		src.mkdirs();
		// All three inputs are identical, so the registered a and c must match the registered b.
		for (String name : new String[]{"a", "b", "c"}) ImageIO.Write(Scene(0, 0), src + "/" + name + ".png", 6);
		new StackRegistration().StochasticProcess(src.getPath(), "b.png", (d, name) -> name.endsWith(".png"), null, StackRegistration.RIGID_BODY, 5, false, 1, new processing.filters.Invert(), res.getPath(), 2, false);
		BufferedImage reference = ImageIO.Read(res + "/b.png");
		Assertions.assertTrue(Gap(ImageIO.Read(res + "/a.png"), reference) < 1.5);
		Assertions.assertTrue(Gap(ImageIO.Read(res + "/c.png"), reference) < 1.5);
	}

	@Test
	public void testTransformationsOfTheEngine() throws Exception
	{
		BufferedImage reference = Scene(0, 0), moved = Scene(2, 3);
		StackRegistration sr = new StackRegistration();
		// The stochastic path (one pair, as EMpreProcessing calls it) and the landmark path.
		Assertions.assertTrue(Gap(sr.StochasticProcess(moved, reference, StackRegistration.AFFINE, 4, 5, false, 2), reference) < 1.5);
		// Each row is a transformation code followed by landmark coordinates: three identical
		// source/target point pairs for RIGID_BODY and two for SCALED_ROTATION.
		int[][] landmarks = {{StackRegistration.RIGID_BODY, 32, 16, 32, 16, 32, 32, 32, 32, 32, 48, 32, 48},
			{StackRegistration.SCALED_ROTATION, 16, 32, 16, 32, 48, 32, 48, 32}};
		for (int[] l : landmarks)
		{
			// v holds eight values, the corners (0, 0) and (63, 63) twice, followed by the
			// l.length − 1 coordinates after the code, hence 7 + l.length entries.
			int[] v = new int[7 + l.length];
			System.arraycopy(new int[]{0, 0, 63, 63, 0, 0, 63, 63}, 0, v, 0, 8);
			System.arraycopy(l, 1, v, 8, l.length - 1);
			TurboReg turboreg = new TurboReg(2);
			turboreg.Align(imageJ.IJInterfacor.BufferedImageToImagePlus(moved), l[0], imageJ.IJInterfacor.BufferedImageToImagePlus(reference), v);
			Assertions.assertTrue(Gap(turboreg.getTransformedImage().getBufferedImage(), reference) < 1.5, "transformation " + l[0]);
		}
		// A code past BILINEAR must raise IllegalArgumentException; the images are null, so the
		// check must come before any use of them.
		Assertions.assertThrows(IllegalArgumentException.class, () -> new TurboReg(1).Align(null, StackRegistration.BILINEAR + 1, null));
	}

	/** The stochastic path also draws starting landmarks for TRANSLATION (one) and SCALED_ROTATION (two). */
	@Test
	public void testStochasticTranslationAndScaledRotation() throws Exception
	{
		BufferedImage reference = Scene(0, 0), moved = Scene(2, 3);
		// With a shift of (2, 3), both transformations must bring the moved scene within 1.5 of
		// the reference.
		for (int transformation : new int[]{StackRegistration.TRANSLATION, StackRegistration.SCALED_ROTATION})
			Assertions.assertTrue(Gap(new StackRegistration().StochasticProcess(moved, reference, transformation, 4, 5, false, 2), reference) < 1.5, "transformation " + transformation);
	}
}
