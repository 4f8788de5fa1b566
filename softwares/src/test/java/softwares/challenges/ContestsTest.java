/*
 * End-to-end tests of the contest pipelines. Each test writes small synthetic images and space- or
 * comma-separated tables into a temporary folder, runs one pre-processing, characterization or
 * splitting step, and then parses the files written. The icpr2012 tests follow one path from
 * cutting cells out of full images, to feature tables with classes, to training and test files.
 * The Icip2013 pipeline runs in a child JVM whose working directory is the temporary folder, since
 * it reads and writes under the current directory. cell builds the textured image shared by
 * several tests.
 */
package softwares.challenges;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;
import softwares.challenges.breastcancer.QIN_BMMR;
import softwares.challenges.cyto2017.Cyto2017;
import softwares.challenges.icip2013.Icip2013;
import softwares.challenges.icpr2012.Preprocessings;

class ContestsTest {

	/**
	 * Fills the inner 8 by 8 square with a pattern in 20 to 219 and leaves a 2-pixel border at 0.
	 * Different seeds give different textures.
	 */
	private static BufferedImage cell(int seed) {
		BufferedImage im = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=2; y<10; ++y) for(int x=2; x<10; ++x) im.getRaster().setSample(x, y, 0, (x*x*3 + y*y*5 + x*y + seed) % 200 + 20);
		return im;
	}

	@Test
	void cellsAreMaskedThenCharacterized(@TempDir Path tmp) throws Exception {
		// Pre-processing keeps the green channel of each cell inside its mask.
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		BufferedImage rgb = new BufferedImage(6, 6, BufferedImage.TYPE_3BYTE_BGR), mask = new BufferedImage(6, 6, BufferedImage.TYPE_BYTE_GRAY);
		// Every pixel has green 0xA0, so inside the mask square (1 to 3) the output must hold 0xA0
		// and elsewhere 0.
		for(int y=0; y<6; ++y) for(int x=0; x<6; ++x) rgb.setRGB(x, y, 0x10A020);
		for(int y=1; y<4; ++y) for(int x=1; x<4; ++x) mask.getRaster().setSample(x, y, 0, 255);
		ImageIO.Write(rgb, new File(in, "c1.png").getPath(), 6);
		ImageIO.Write(mask, new File(in, "c1_mask.png").getPath(), 6);
		// Reads each image with its _mask partner from in and writes the result under the same
		// name in pre.
		Preprocessings.Process(in.getPath(), tmp.resolve("pre").toString());
		BufferedImage pre = ImageIO.Read(tmp.resolve("pre/c1.png").toString());
		assertEquals(0xA0, pre.getRaster().getSample(2, 2, 0));
		assertEquals(0, pre.getRaster().getSample(5, 5, 0));

		// Characterization: one row of features per image of the folder.
		File cells = tmp.resolve("cells").toFile(); cells.mkdirs();
		ImageIO.Write(cell(0), new File(cells, "a.png").getPath(), 6);
		ImageIO.Write(cell(7), new File(cells, "b.png").getPath(), 6);
		String res = tmp.resolve("features.txt").toString();
		new Cyto2017().Characterize(cells.getPath(), res, 1);
		// Expects one header line plus one row per image.
		List<String> lines = Files.readAllLines(Path.of(res));
		assertEquals(3, lines.size(), lines.toString());
		assertEquals(lines.get(0).split(" ").length, lines.get(1).split(" ").length);
		// The last header column names the image file.
		assertTrue(lines.get(0).endsWith("\"File\""));
		// The rows may come in either order, so the file paths are compared as sets.
		assertEquals(java.util.Set.of(new File(cells, "a.png").getPath(), new File(cells, "b.png").getPath()),
				java.util.Set.of(last(lines.get(1)), last(lines.get(2))));
	}

	private static String last(String line) {
		// Takes the text between the last space-quote pair and the final character. For example,
		// `1.5 "a.png"` gives a.png. The line must end with a quote.
		return line.substring(line.lastIndexOf(" \"") + 2, line.length() - 1);
	}

	@Test
	void icpr2012CellsCutThenCharacterizedWithTheirClass(@TempDir Path tmp) throws Exception {
		// The 28 images of the contest, each with its mask, its table (one cell, one other object) and the segmentation of the cell.
		for(int d=1; d<=28; ++d) {
			// Zero-padded two-digit numbers, 01 to 28, name both the folders and the files.
			String n = (d < 10 ? "0" : "") + d;
			Path dir = Files.createDirectories(tmp.resolve("db/Images/" + n)), cm = Files.createDirectories(tmp.resolve("db/Cells/Cell_Masks/" + n));
			BufferedImage rgb = new BufferedImage(12, 12, BufferedImage.TYPE_3BYTE_BGR), mask = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY), seg = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
			for(int y=0; y<12; ++y) for(int x=0; x<12; ++x) {
				// Green ramps with x as 20 + 10x + y, at most 141, and red and blue stay 0.
				rgb.setRGB(x, y, (20 + x*10 + y) << 8);
				// The full-white mask keeps the whole picture, so only the cell segmentation
				// limits the cut.
				mask.getRaster().setSample(x, y, 0, 255);
				if (x>=4 && x<8 && y>=4 && y<8) seg.getRaster().setSample(x, y, 0, 255);
			}
			javax.imageio.ImageIO.write(rgb, "bmp", dir.resolve(n + ".bmp").toFile());
			javax.imageio.ImageIO.write(mask, "bmp", dir.resolve(n + "_mask.bmp").toFile());
			// The cell row gives a bounding box of 4 to 7 on both axes. Only image 02's cell is
			// golgi, which lets its row be found later. The second object is not a cell.
			Files.writeString(dir.resolve(n + ".csv"), "a id b c type pattern minx miny maxx maxy\n0 1 0 0 cell " + (d == 2 ? "golgi" : "speckled") + " 4 4 7 7\n0 2 0 0 other x 0 0 1 1\n");
			// This is the segmentation of cell 001 of the image.
			ImageIO.Write(seg, cm.resolve("001.png").toString(), 6);
		}
		File vig = tmp.resolve("vig").toFile(); vig.mkdirs();
		new Preprocessings().CellExtractor(tmp.resolve("db").toString(), vig.getPath());
		// One vignette per cell, cut from 3 pixels before the cell to its end: 0 outside of the cell, the stretched gradient inside.
		assertEquals(29, vig.list().length);
		BufferedImage v = ImageIO.Read(new File(vig, "02_001.png").getPath());
		// A box starting at 4 cut 3 pixels early starts at 1 and ends at 7, giving 7 by 7.
		// Vignette point (2,4) is image point (3,5), left of the cell square that starts at 4, so
		// it is 0.
		assertArrayEquals(new int[]{7, 7, 0}, new int[]{v.getWidth(), v.getHeight(), v.getRaster().getSample(2, 4, 0)});
		// Vignette points (3,3) and (6,3) are image columns 4 and 7 inside the cell, so the right
		// one is brighter along the green ramp.
		assertTrue(0 < v.getRaster().getSample(3, 3, 0) && v.getRaster().getSample(3, 3, 0) < v.getRaster().getSample(6, 3, 0));
		String res = tmp.resolve("f.txt").toString();
		new softwares.challenges.icpr2012.CharacterizeCells().Process2(vig.getPath(), res, 1);
		List<String> lines = Files.readAllLines(Path.of(res));
		// A header plus one row for each of the 28 vignettes.
		assertEquals(29, lines.size());
		assertTrue(lines.get(0).startsWith("\"RLM_SRE\" ") && lines.get(0).endsWith(" \"Images\" \"Class\""), lines.get(0));
		// Each row has 15 space-separated fields: 13 feature values, then the vignette name and
		// the class taken from its image's table.
		assertTrue(lines.stream().anyMatch(l -> l.endsWith(" \"02_001.png\" \"golgi\"") && l.split(" ").length == 15));
	}

	@Test
	void icpr2012CellsCharacterizedByNumberInTheGroundTruth(@TempDir Path tmp) throws Exception {
		// Cells named by their number, their classes read from the row of that number in gt.csv.
		ImageIO.Write(cell(0), tmp.resolve("001.png").toString(), 6);
		ImageIO.Write(cell(7), tmp.resolve("002.png").toString(), 6);
		Files.writeString(tmp.resolve("gt.csv"), "id class\n1 golgi\n2 speckled\n");
		String res = tmp.resolve("f.txt").toString();
		// Reads the folder's png cells, looks up each one's class in gt.csv, and writes features,
		// name and class per row.
		new softwares.challenges.icpr2012.CharacterizeCells().Process(tmp.toString(), res, 1);
		List<String> lines = Files.readAllLines(Path.of(res));
		assertEquals(3, lines.size(), lines.toString());
		String a = lines.stream().filter(l -> l.endsWith(" \"001.png\" \"golgi\"")).findFirst().orElseThrow();
		String b = lines.stream().filter(l -> l.endsWith(" \"002.png\" \"speckled\"")).findFirst().orElseThrow();
		assertEquals(15, a.split(" ").length);
		// The feature values before the first quote differ, so the two textures are told apart.
		assertNotEquals(a.substring(0, a.indexOf(" \"")), b.substring(0, b.indexOf(" \"")));
	}

	@Test
	void icpr2012FeaturesSplitIntoTrainingAndTest(@TempDir Path tmp) throws Exception {
		Files.createDirectories(tmp.resolve("feat"));
		// Matcher columns: Set 2nd, image 3rd, cell 5th; the vignette "03_027.png" is image 3, cell 27.
		Files.writeString(tmp.resolve("m.txt"), "\"ID\" \"Set\" \"Image\" \"Pattern\" \"Cell\"\n1 \"training\" 2 \"golgi\" 1\n2 \"test\" 3 \"speckled\" 27\n3 \"training\" 12 \"speckled\" 100\n");
		Files.writeString(tmp.resolve("feat/Rlm.txt"), "\"f1\" \"Images\" \"Class\"\n0.5 \"02_001.png\" \"golgi\"\n1.5 \"03_027.png\" \"speckled\"\n2.5 \"12_100.png\" \"speckled\"\n3.5 \"04_004.png\" \"x\"\n");
		// The image and cell numbers in each vignette name are matched against the Image and Cell
		// columns of m.txt, and the Set column sends the row to the training or the test file.
		// Each output keeps the header.
		new softwares.challenges.icpr2012.CharacterizeCells().Transformations(tmp + "/feat", tmp + "/m.txt", tmp.toString());
		assertEquals(List.of("0.5 \"02_001.png\" \"golgi\"", "2.5 \"12_100.png\" \"speckled\""), Files.readAllLines(tmp.resolve("Rlm_Training.txt")).subList(1, 3));
		// The test file holds only the header and image 3's cell 27.
		assertEquals(List.of("\"f1\" \"Images\" \"Class\"", "1.5 \"03_027.png\" \"speckled\""), Files.readAllLines(tmp.resolve("Rlm_Test.txt")));
	}

	@Test
	void missingFolderFails(@TempDir Path tmp) {
		// A folder that does not exist makes Characterize throw a NullPointerException.
		assertThrows(NullPointerException.class, () -> new Cyto2017().Characterize(tmp.resolve("none").toString(), tmp.resolve("r.txt").toString(), 1));
	}

	@Test
	void matchedVisitsGetOneFolderEach(@TempDir Path tmp) throws Exception {
		// P1 attended MRI 1 and 3; each of its two visit folders holds a locator series.
		Files.writeString(tmp.resolve("clin.csv"), "Patient ID,MRI 1,MRI 2,MRI 3,MRI 4\nP1,yes,no,yes,no\n");
		Files.writeString(tmp.resolve("meta.csv"), "Patient Id,Series Description,Series UID\nP1,T1-axial-locator,S1\nP1,T1-axial-locator,S2\n");
		Files.createDirectories(tmp.resolve("pat/P1/va/S1"));
		Files.createDirectories(tmp.resolve("pat/P1/vb/S2"));
		// Both tables are read with a header row and comma separators. Series folders are found
		// under patient folders by their Series UID.
		new QIN_BMMR().Preprocess(tmp.resolve("pat").toString(), new FichierTabule(tmp.resolve("meta.csv").toString(), true, ","),
				new FichierTabule(tmp.resolve("clin.csv").toString(), true, ","), tmp.resolve("out").toString());
		// Each attended visit gets folder V plus the index of its MRI column. MRI 1 gives V0 and
		// MRI 3 gives V2, and the unattended MRI 2 gives no V1.
		assertTrue(Files.isDirectory(tmp.resolve("out/P1/V0")));
		assertTrue(Files.isDirectory(tmp.resolve("out/P1/V2")));
		assertFalse(Files.exists(tmp.resolve("out/P1/V1")));
	}

	/** Runs Icip2013 in the working directory given to the JVM (the pipeline reads and writes under "./"). */
	public static class RunIcip2013 {
		public static void main(String[] args) throws Exception { new Icip2013(args[0], 2); }
	}

	@Test
	void icip2013ClassifiesCellsAndEnds(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		BufferedImage mask = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		// One mask, with an 8 by 8 square, serves both images.
		for(int y=2; y<10; ++y) for(int x=2; x<10; ++x) mask.getRaster().setSample(x, y, 0, 255);
		for(int i=0; i<2; ++i) {
			// Colour images: the pre-processing keeps their green channel.
			BufferedImage rgb = new BufferedImage(12, 12, BufferedImage.TYPE_3BYTE_BGR), g = cell(i*9);
			// The gray cell value becomes the green byte, with red and blue at 0.
			for(int y=0; y<12; ++y) for(int x=0; x<12; ++x) rgb.setRGB(x, y, g.getRaster().getSample(x, y, 0) << 8);
			ImageIO.Write(rgb, new File(in, "c"+i+".png").getPath(), 6);
			ImageIO.Write(mask, new File(in, "c"+i+"_mask.png").getPath(), 6);
		}
		// Training files: image name, the features of the characterizer (36 for MultiLBP, 16 for MultiFuzzySZM), class.
		String[] classes = { "Centromere", "Golgi", "Homogeneous", "Nucleolar", "NuMem", "Speckled" };
		Files.createDirectories(tmp.resolve("Features"));
		Random rnd = new Random(1);
		for(String[] f : new String[][] { { "MultiLBP", "36" }, { "MultiFuzzySZM", "16" } }) {
			int n = Integer.parseInt(f[1]);
			StringBuilder sb = new StringBuilder("\"Image\" ");
			for(int k=0; k<n; ++k) sb.append("\"F"+k+"\" ");
			sb.append("\"Class\"\n");
			// There are 12 training rows, two per class. Features are shifted by r%6, so each
			// class stays within its own range.
			for(int r=0; r<12; ++r) {
				sb.append("\"t"+r+".png\" ");
				// Each value lies in [r%6, r%6 + 1).
				for(int k=0; k<n; ++k) sb.append(rnd.nextDouble() + r%6).append(' ');
				sb.append("\""+classes[r%6]+"\"\n");
			}
			Files.writeString(tmp.resolve("Features/"+f[0]+".txt"), sb.toString());
		}
		// The child JVM uses this test's class path and headless AWT, runs in tmp, and sends all
		// its output to out.log.
		Process p = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				RunIcip2013.class.getName(), in.getPath()).directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(tmp.resolve("out.log").toFile()).start();
		// Waiting with a timeout makes a child that never ends fail the test instead of blocking
		// it. The child is killed before the assertion.
		boolean ended = p.waitFor(50, TimeUnit.SECONDS);
		if (!ended) p.destroyForcibly();
		assertTrue(ended, "the JVM did not end");
		// An exit code of 0 shows the pipeline finished without an uncaught exception.
		assertEquals(0, p.exitValue());
		// The result file in the working directory has one line per input image, with the image
		// name and its class separated by a semicolon.
		List<String> lines = Files.readAllLines(tmp.resolve("ResultFinal_Jane_DOE.txt"));
		assertEquals(2, lines.size(), lines.toString());
		for(int i=0; i<2; ++i) {
			assertTrue(lines.get(i).startsWith("c"+i+".png;"), lines.get(i));
			// The class must be one of the six used in training.
			assertTrue(List.of(classes).contains(lines.get(i).split(";")[1]), lines.get(i));
		}
	}

	@Test
	void icpr2012CellWithoutItsGroundTruthRowLeavesNoPartialLine(@TempDir Path tmp) throws Exception {
		// Row 2 of gt.csv names cell 5, so cell 002 is skipped whole.
		ImageIO.Write(cell(0), tmp.resolve("001.png").toString(), 6);
		ImageIO.Write(cell(7), tmp.resolve("002.png").toString(), 6);
		Files.writeString(tmp.resolve("gt.csv"), "id class\n1 golgi\n5 speckled\n");
		String res = tmp.resolve("f.txt").toString();
		new softwares.challenges.icpr2012.CharacterizeCells().Process(tmp.toString(), res, 1);
		List<String> lines = Files.readAllLines(Path.of(res));
		// The file must contain the header plus only cell 001's row. Its 15 fields show that the
		// row is complete.
		assertEquals(2, lines.size(), lines.toString());
		assertTrue(lines.get(1).endsWith(" \"001.png\" \"golgi\""), lines.get(1));
		assertEquals(15, lines.get(1).split(" ").length, lines.get(1));
	}
}
