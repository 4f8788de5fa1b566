/*
 * KidneySegmentation does its work in its constructor, reading its input from a fixed folder. The
 * test writes a generated image and marker file there and then checks the intermediate PNGs left
 * in subfolder 05. It is skipped when that folder already exists, and it deletes only what it
 * created.
 */
package softwares.kidney;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import images.ImageIO;

class KidneySegmentationTest {

	@Test
	void segmentsTheMarkedKidney() throws Exception {
		// The class reads a fixed folder: it is made here with generated input, and removed afterwards.
		Path root = Path.of("/Users/user/Post Doc/Kidney");
		// made is non-null only when /Users itself was absent; cleanup then removes that whole
		// created tree, and otherwise only root.
		Path made = Files.exists(Path.of("/Users")) ? null : Path.of("/Users");
		// The assumption aborts the test before any write, so an existing folder is neither
		// overwritten nor deleted.
		assumeFolderFree(root);
		Files.createDirectories(root.resolve("05"));
		try {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
			BufferedImage markers = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for(int y=0; y<64; ++y) for(int x=0; x<64; ++x) {
				// The kidney is a disk of radius 12 at (20,32) and the other object a disk of
				// radius 7 at (50,32). Both are 180 on a background of 30.
				boolean kidney = (x-20)*(x-20) + (y-32)*(y-32) < 144, other = (x-50)*(x-50) + (y-32)*(y-32) < 49;
				image.getRaster().setSample(x, y, 0, kidney || other ? 180 : 30);
			}
			// The 5x5 red block at x 18..22, y 30..34 lies inside the kidney disk only. That is
			// why resbinnew keeps (20,32) and drops (50,32).
			for(int y=30; y<35; ++y) for(int x=18; x<23; ++x) markers.setRGB(x, y, 0xFF0000);
			ImageIO.Write(image, root + "/Rein 05.tif", 8);
			ImageIO.Write(markers, root + "/Markers 05.png", 6);

			// The watershed step was left unfinished in the class: it stops there on purpose.
			Error e = assertThrows(Error.class, KidneySegmentation::new);
			assertEquals("Update watershed call.", e.getMessage());
			BufferedImage bin = ImageIO.Read(root + "/05/resbinnew.png");
			assertNotEquals(0, bin.getRaster().getSample(20, 32, 0));
			assertEquals(0, bin.getRaster().getSample(50, 32, 0));
			assertEquals(0, bin.getRaster().getSample(2, 2, 0));
			for(String f : new String[] {"resarea", "resasf", "resbin", "markerin", "markerout", "resgradient"})
				assertTrue(new File(root + "/05/" + f + ".png").isFile(), f);
			BufferedImage in = ImageIO.Read(root + "/05/markerin.png");
			assertNotEquals(0, in.getRaster().getSample(20, 32, 0));
		}
		finally {
			// The finally block runs even when an assertion fails, so the generated files never
			// outlive the test.
			delete(made != null ? made : root);
		}
	}

	private static void assumeFolderFree(Path root) {
		org.junit.jupiter.api.Assumptions.assumeFalse(Files.exists(root), "real data folder present");
	}

	private static void delete(Path p) throws Exception {
		// Sorting in reverse order visits children before their parents, so each directory is
		// empty when deleted. File.delete reports failure only by returning false, so failures are
		// ignored.
		try(Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
	}
}
