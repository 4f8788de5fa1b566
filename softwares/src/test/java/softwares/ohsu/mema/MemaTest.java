/*
 * Tests Mema on a synthetic two-page 16-bit well. Segment writes labelled nuclei and cells maps
 * plus check images, and FeaturesExtraction then writes one table per channel and compartment. The
 * channel purposes set on each instance decide which maps are made. MemaOld's nucleus count and
 * argument checks are tested separately. Logs created during a test are deleted afterwards.
 */
package softwares.ohsu.mema;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ShortProcessor;
import images.ImageIO;

class MemaTest {

	@TempDir
	Path tmp;

	/** Mema logs in the working directory. */
	final List<String> before = Arrays.asList(new File(".").list());

	@AfterEach
	void cleanLogs() {
		// The before list is taken when the instance is built, and JUnit builds one per test
		// method by default, so only logs new to this test are deleted.
		for (File f : new File(".").listFiles((d, n) -> n.startsWith("Log_Mema") && !before.contains(n))) f.delete();
	}

	/** Two-page 16-bit TIFF, 128x128: nuclei of radius 8 on a 3x3 grid (page 1) inside cells of radius 16 (page 2). */
	static void well(String path) {
		ImageStack st = new ImageStack(128, 128);
		for (int c=0; c<2; c++) {
			ShortProcessor sp = new ShortProcessor(128, 128);
			for (int y=0; y<128; y++) for (int x=0; x<128; x++) {
				// (x*7 + y*3)%5 ranges over 0..4, so the background varies from 2000 to 3200 in
				// steps of 300 and is not flat.
				int v = 2000 + (x*7 + y*3) % 5 * 300;
				// Centres at 24, 64 and 104 on each axis give nine spots.
				for (int cy=24; cy<128; cy+=40) for (int cx=24; cx<128; cx+=40) {
					int d2 = (x-cx)*(x-cx) + (y-cy)*(y-cy);
					// Page 1 holds 40000..44000 within radius 8 (d2 up to 64), and page 2 holds
					// 20000..26000 within radius 16 (d2 up to 256).
					if (c == 0 && d2 <= 64) v = 40000 + (x+y) % 3 * 2000;
					if (c == 1 && d2 <= 256) v = 20000 + (x*y) % 4 * 2000;
				}
				sp.set(x, y, v);
			}
			st.addSlice(sp);
		}
		new FileSaver(new ImagePlus("", st)).saveAsTiffStack(path);
	}

	static Mema mema(String... purposes) {
		// 20 passes the constructor check, which errorPaths shows rejecting 40.
		Mema m = new Mema(20);
		m.Channel_Names = new String[] {"DAPI", "KRT"};
		// The purposes must match the two names one for one; errorPaths expects a count mismatch
		// to throw.
		m.Channel_Purposes = purposes;
		return m;
	}

	@Test
	@Timeout(60)
	void segmentThenFeatures() throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		well(in + "/w1.tif");
		String seg = tmp + "/seg";
		Mema m = mema("Dapi", "Cells_Segmentation");
		m.Segment(in.getPath(), seg, 1);
		assertTrue(new File(seg + "-Checks/w1-KRT.png").isFile());
		BufferedImage nuclei = ImageIO.Read(seg + "/w1-Nuclei.png"), cells = ImageIO.Read(seg + "/w1-Cells.png");
		// Each nucleus centre carries its own label, shared by the cell around it; the corner is background.
		int[] labels = new int[10];
		for (int cy=24; cy<128; cy+=40) for (int cx=24; cx<128; cx+=40) {
			int l = nuclei.getRaster().getSample(cx, cy, 0);
			// labels[l]++ == 0 fails on a repeated label, so the nine centres must carry nine
			// distinct labels in 1..9.
			assertTrue(l > 0 && l < 10 && labels[l]++ == 0, "label " + l);
			assertEquals(l, cells.getRaster().getSample(cx, cy, 0));
		}
		assertEquals(0, cells.getRaster().getSample(0, 127, 0));

		m.FeaturesExtraction(in.getPath(), seg, 1);
		for (String t : new String[] {"DAPI-Nuclei", "KRT-Cytoplasm", "KRT-CytoplasmMinusNuclei"}) {
			List<String> rows = Files.readAllLines(Path.of(seg, "w1-" + t + ".txt"));
			// A header and nine rows give 10 lines.
			assertEquals(10, rows.size(), t);
			assertTrue(rows.get(0).startsWith("\"Label\" \"MinX\""), rows.get(0));
		}
	}

	/** A channel for cell features but none for cell segmentation: no cells map, the nuclei features are still written. */
	@Test
	@Timeout(60)
	void nucleiFeaturesWithoutCellSegmentation() throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		well(in + "/w1.tif");
		String seg = tmp + "/seg";
		Mema m = mema("Dapi", "Cells");
		m.Segment(in.getPath(), seg, 1);
		m.FeaturesExtraction(in.getPath(), seg, 1);
		assertEquals(10, Files.readAllLines(Path.of(seg, "w1-DAPI-Nuclei.txt")).size());
	}

	/** MemaOld counts the nuclei of each image as the largest basin label; an image without basins counts 0. */
	@Test
	void oldNucleiCount() throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		// Only a has a basins image beside it; b has none and is expected to count 0.
		new File(in, "a.tif").createNewFile(); new File(in, "b.tif").createNewFile();
		BufferedImage labels = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);
		// The single nonzero pixel, 3, is the largest label.
		labels.getRaster().setSample(1, 2, 0, 3);
		ImageIO.Write(labels, tmp + "/a - Nuclei Basins.tif", 6);
		new MemaOld(20).NucleiCount(in.getPath(), tmp.toString(), 1);
		assertEquals(List.of("\"Name\" \"Count\"", "\"a\" 3", "\"b\" 0"), Files.readAllLines(tmp.resolve("Count.txt")));
	}

	@Test
	void errorPaths() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> new Mema(40));
		// A failed run leaves its log open, so each one gets its own instance.
		assertThrows(IllegalArgumentException.class, () -> mema("Nuclei", "Cells").Segment(tmp.toString(), tmp + "/seg", 1), "no Dapi");
		assertThrows(IllegalArgumentException.class, () -> mema("Dapi", "Membrane").Segment(tmp.toString(), tmp + "/seg", 1), "unknown purpose");
		assertThrows(IllegalArgumentException.class, () -> mema("Dapi").Segment(tmp.toString(), tmp + "/seg", 1), "names and purposes differ");
		// A missing input folder is expected to raise IOException rather than
		// IllegalArgumentException.
		assertThrows(java.io.IOException.class, () -> mema("Dapi", "").Segment(tmp + "/missing", tmp + "/seg", 1));
		Mema m = mema("Dapi", "");
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		assertThrows(IllegalArgumentException.class, () -> m.FindMask(img, -1, 4, 0.5, false, "a", tmp.toString(), "x", "y", 1));
		assertThrows(IllegalArgumentException.class, () -> m.FindMask(img, -1, 1, 1, false, "a", tmp.toString(), "x", "y", 1));
	}
}
