/*
 * Fills two 2x2 float images and checks StackFeatures' minimum, maximum and averages over them. It
 * does this first as an in-memory stack, then as TIF files written to a temporary folder. The
 * samples are a = {-3, 0, 1, 2} and b = {5, 0, 0, 8}.
 */
package stacks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;
import images.ImageNew;

/** Minimum, maximum and averages over a stack (StackFeatures). */
class StackFeaturesTest {

	@TempDir
	Path dir;

	@Test
	void featuresOverImagesAndFiles() throws Exception {
		BufferedImage a = ImageNew.Float(2, 2, 1), b = ImageNew.Float(2, 2, 1);
		a.getRaster().setSamples(0, 0, 2, 2, 0, new double[] {-3, 0, 1, 2});
		b.getRaster().setSamples(0, 0, 2, 2, 0, new double[] {5, 0, 0, 8});
		BufferedImage[] stack = {a, b};
		StackFeatures sf = new StackFeatures();
		assertEquals(-3, sf.Minimum(stack));
		// The no-argument Maximum and Minimum are read only after MinMaximum has run over the
		// stack.
		sf.MinMaximum(stack);
		assertEquals(8, sf.Maximum());
		assertEquals(-3, sf.Minimum());
		// 0 is left out
		assertEquals(13 / 5.0, sf.Average(stack, 0), 1e-12);
		// Of the samples -3, 0, 1, 2, 5, 0, 0, 8, the expected 5 is the largest one below 8. In
		// the box that follows, column x = 1 holds 0, 2, 0 and 8, so the average is 10 over 4.
		assertEquals(5, sf.Maximum(new BufferedImage[] {a, b}, 8));
		// box x in [1,2[, y in [0,2[, z in [0,2[
		assertEquals(10 / 4.0, sf.Average(stack, 1, 2, 0, 2, 0, 2), 1e-12);

		File[] files = {dir.resolve("a.tif").toFile(), dir.resolve("b.tif").toFile()};
		ImageIO.Write(a, files[0].getPath(), ImageIO.TIF);
		ImageIO.Write(b, files[1].getPath(), ImageIO.TIF);
		assertEquals(8, sf.Maximum(files));
		assertEquals(-3, sf.Minimum(files));
	}
}
