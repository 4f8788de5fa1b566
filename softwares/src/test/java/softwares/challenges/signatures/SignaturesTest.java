/*
 * Runs the signature pre-processing and characterization on drawn bars in a temporary folder.
 * Pre-processing writes straightened, cropped copies into a PreProcessing subfolder.
 * Characterization reads a folder of gray images named s-<author>_<writer>_<n>, writes one row per
 * image into the given file inside that folder, and compares the two names to label each row
 * genuine or forged.
 */
package softwares.challenges.signatures;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class SignaturesTest {

	@Test
	void preProcessThenCharacterize(@TempDir Path tmp) throws Exception {
		BufferedImage sig = new BufferedImage(60, 40, BufferedImage.TYPE_BYTE_GRAY);
		// A black 30 by 4 horizontal bar, spanning x 15 to 44 and y 18 to 21, on white.
		for(int y=0; y<40; ++y) for(int x=0; x<60; ++x) sig.getRaster().setSample(x, y, 0, (x>=15 && x<45 && y>=18 && y<22) ? 0 : 255);
		ImageIO.Write(sig, tmp.resolve("s-bob_bob_01.png").toString(), 6);
		ImageIO.Write(sig, tmp.resolve("s-bob_eve_02.png").toString(), 6);

		// Every image of tmp is processed, and the results go to tmp/PreProcessing.
		new SignaturePreProcessing().PreProcessing(tmp.toString(), 1, null);
		BufferedImage pre = ImageIO.Read(tmp.resolve("PreProcessing/s-bob_bob_01.png").toString());
		// The stroke is laid horizontally and cropped with a margin of 2 pixels.
		assertTrue(pre.getWidth() >= 33 && pre.getWidth() <= 34, "" + pre.getWidth());
		assertTrue(pre.getHeight() >= 7 && pre.getHeight() <= 8, "" + pre.getHeight());

		// The characterization reads gray signatures (the labelling does not take 1-bit images).
		Files.delete(tmp.resolve("PreProcessing/s-bob_bob_01.png"));
		Files.delete(tmp.resolve("PreProcessing/s-bob_eve_02.png"));
		ImageIO.Write(sig, tmp.resolve("PreProcessing/s-bob_bob_01.png").toString(), 6);
		ImageIO.Write(sig, tmp.resolve("PreProcessing/s-bob_eve_02.png").toString(), 6);
		// The result file name is taken relative to the folder being read.
		new SignatureCharacterization().ExtractCharacteristics(tmp.resolve("PreProcessing").toString(), "res.txt", null);
		List<String> lines = Files.readAllLines(tmp.resolve("PreProcessing/res.txt"));
		assertEquals(2, lines.size());
		// When the author and writer names are equal the row is Authentique. When they differ, as
		// in the next row, it is Contrefacon.
		assertTrue(lines.get(0).endsWith("Abob Fbob Authentique s-bob_bob_01.png"), lines.get(0));
		assertTrue(lines.get(1).endsWith("Abob Feve Contrefacon s-bob_eve_02.png"), lines.get(1));
	}

	@Test
	void slantedBarsAreLaidHorizontal(@TempDir Path tmp) throws Exception {
		// Bars of length x thickness drawn at an angle counterclockwise on screen (y upwards).
		int[][] bars = {{50, 8, 30}, {40, 6, -20}};
		for(int[] b : bars) {
			BufferedImage sig = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_GRAY);
			// Bars at +30 and -20 degrees check both turning directions.
			double c = Math.cos(Math.toRadians(b[2])), s = Math.sin(Math.toRadians(b[2]));
			for(int y=0; y<100; ++y) for(int x=0; x<100; ++x)
				sig.getRaster().setSample(x, y, 0, Math.abs(c*(x-50)-s*(y-50)) < b[0]/2. && Math.abs(-s*(x-50)-c*(y-50)) < b[1]/2. ? 0 : 255);
			ImageIO.Write(sig, tmp.resolve("bar" + b[2] + ".png").toString(), 6);
		}
		new SignaturePreProcessing().PreProcessing(tmp.toString(), 1, null);
		for(int[] b : bars) {
			// Horizontal, cropped with a margin of 2 pixels (50x8 gives 54x12).
			BufferedImage pre = ImageIO.Read(tmp.resolve("PreProcessing/bar" + b[2] + ".png").toString());
			// The check allows one pixel either way on each side for edges lost or gained when the
			// bar is digitized.
			assertTrue(Math.abs(pre.getWidth() - b[0] - 4) <= 1 && Math.abs(pre.getHeight() - b[1] - 4) <= 1, b[2] + ": " + pre.getWidth() + "x" + pre.getHeight());
		}
	}

	@Test
	void badlyNamedSignatureStopsTheRun(@TempDir Path tmp) throws Exception {
		BufferedImage sig = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		for(int x=5; x<15; ++x) sig.getRaster().setSample(x, 10, 0, 255);
		// The name has no underscore to split into author and writer.
		ImageIO.Write(sig, tmp.resolve("nounderscore.png").toString(), 6);
		// The bad name ends the whole run with an Error.
		assertThrows(Error.class, () -> new SignatureCharacterization().ExtractCharacteristics(tmp.toString(), "res.txt", null));
	}
}
