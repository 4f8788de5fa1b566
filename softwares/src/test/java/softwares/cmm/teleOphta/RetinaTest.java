/*
 * Tests the teleOphta retinal-image tools end to end on tiny synthetic data: each test builds
 * images, text tables or XML in a JUnit temporary folder tree, runs one tool on that tree and
 * reads back chosen pixels, lines or file names from what it wrote. The helpers gray, gif, table,
 * ExudateVisit, DriveScene and onlyNew build the fixtures that several tests share. Some tools
 * write into the process working directory rather than the temporary folder, so those tests either
 * snapshot the directory first or delete each expected file after reading it. Tests that capture
 * System.out or System.err restore the original stream in a finally block, so a failing tool
 * cannot leave the stream redirected for later tests.
 */
package softwares.cmm.teleOphta;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;
import images.ImageNew;

class RetinaTest {

	/**
	 * Builds a single-band 8-bit image of size w by h with every sample set to v; the tests use it
	 * for masks, ground truths and flat backgrounds.
	 */
	private static BufferedImage gray(int w, int h, int v) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<h; ++y) for(int x=0; x<w; ++x) im.getRaster().setSample(x, y, 0, v);
		return im;
	}

	/**
	 * Saves a ground truth or mask as a GIF, the format the DRIVE readers load, creating any
	 * missing parent folders first.
	 */
	private static void gif(BufferedImage im, File f) throws Exception {
		// Drawing onto a TYPE_BYTE_BINARY image reduces every pixel to one bit, so only 0 and 255
		// inputs keep a predictable value after the round trip.
		BufferedImage bin = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		bin.getGraphics().drawImage(im, 0, 0, null);
		f.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(bin, "gif", f);
	}

	@Test
	void vesselDetectionKeepsPixelsAboveTheLocalMean() {
		// Flat background of 50 with a bright vertical line of 200 in column 7. With radius 1 the
		// 3x3 mean at (7,7) is (3*200+6*50)/9 = 100, which is below 200, so that pixel is kept.
		BufferedImage im = gray(15, 15, 50);
		for(int y=0; y<15; ++y) im.getRaster().setSample(7, y, 0, 200);
		AdaptativeLocalMeanVesselDetection almvd = new AdaptativeLocalMeanVesselDetection();
		int[][] radius = new int[15][15];
		for(int[] r : radius) java.util.Arrays.fill(r, 1);
		// A radius of 0 at (0,0) makes the window that pixel alone, so the pixel equals its own
		// mean and must come out 0.
		radius[0][0] = 0;
		// Parameters must come before Filter: the last assertion shows that a detector whose radii
		// were never set throws IllegalArgumentException.
		almvd.Parameters(radius, false);
		BufferedImage res = almvd.Filter(im, 1);
		assertEquals(1, res.getRaster().getSample(7, 7, 0));
		// (3,7) lies in the flat background, where the local mean equals the pixel, so "above" has
		// to mean strictly above for the result to be 0.
		assertEquals(0, res.getRaster().getSample(3, 7, 0));
		assertEquals(0, res.getRaster().getSample(0, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> new AdaptativeLocalMeanVesselDetection().Filter(im, 1));
	}

	@Test
	void preProcessingIsolatesChannel(@TempDir Path tmp) throws Exception {
		BufferedImage rgb = new BufferedImage(12, 10, BufferedImage.TYPE_3BYTE_BGR);
		// 0x80C040 has green 0xC0; only the block x 2..9, y 2..7 is coloured, so (5,5) lies inside
		// it.
		for(int y=2; y<8; ++y) for(int x=2; x<10; ++x) rgb.setRGB(x, y, 0x80C040);
		File visit = tmp.resolve("src/visit1").toFile(); visit.mkdirs();
		ImageIO.Write(rgb, new File(visit, "eye.png").getAbsolutePath(), 6);

		// Channel index 1 selects green. The visit subfolder is mirrored into the output, and " G"
		// is inserted before the extension, giving "eye G.png".
		new IsolateChannel().Isolate(tmp.resolve("src").toString(), tmp.resolve("green").toString(), 1, " G");
		BufferedImage g = ImageIO.Read(tmp.resolve("green/visit1/eye G.png").toString());
		assertEquals(1, g.getRaster().getNumBands());
		assertEquals(0xC0, g.getRaster().getSample(5, 5, 0));

		// The background cleaner keeps the biggest bright field and blacks out isolated specks.
		BufferedImage eye = new BufferedImage(60, 60, BufferedImage.TYPE_3BYTE_BGR);
		// A disc of radius 20 centred on (30,30), plus one white pixel at (2,2) that is not
		// connected to it.
		for(int y=0; y<60; ++y) for(int x=0; x<60; ++x) if((x-30)*(x-30) + (y-30)*(y-30) < 400) eye.setRGB(x, y, 0x806040);
		eye.setRGB(2, 2, 0xFFFFFF);
		// The test expects the disc centre to keep its exact colour and the detached white pixel
		// to become black.
		BufferedImage clean = new BackGroundCleaner().Clean(eye, 30, false, 1);
		assertEquals(0x806040, clean.getRGB(30, 30) & 0xFFFFFF);
		assertEquals(0, clean.getRGB(2, 2) & 0xFFFFFF);
	}

	@Test
	void lesionsAreBinarisedFromPureWhite(@TempDir Path tmp) throws Exception {
		BufferedImage gt = new BufferedImage(6, 4, BufferedImage.TYPE_3BYTE_BGR);
		// Only the first pixel is pure white; its neighbour differs by one blue step, so the
		// expected 1 and 0 show that the binariser needs an exact match with 0xFFFFFF.
		gt.setRGB(1, 1, 0xFFFFFF);
		gt.setRGB(2, 1, 0xFFFFFE);
		File visit = tmp.resolve("gt/v1").toFile(); visit.mkdirs();
		ImageIO.Write(gt, new File(visit, "l.png").getAbsolutePath(), 6);
		// The visit folder v1 and the file name l.png are kept in the output tree.
		new PathologyColorAnalysis().Binariser(tmp.resolve("gt").toString(), tmp.resolve("bin").toString());
		BufferedImage b = ImageIO.Read(tmp.resolve("bin/v1/l.png").toString());
		assertEquals(1, b.getRaster().getSample(1, 1, 0));
		assertEquals(0, b.getRaster().getSample(2, 1, 0));
	}

	@Test
	void evaluationScoresDetectionsAgainstDrive(@TempDir Path tmp) throws Exception {
		File drive = tmp.resolve("drive").toFile();
		// Taller ground truths: the JDK gif round trip loses the last row, which the 4x4 detection never reaches.
		BufferedImage gt = gray(4, 8, 0), mask = gray(4, 8, 255), det = gray(4, 4, 0);
		// Ground-truth vessels at (1,1) and (2,1); detections at (1,1) and (3,3). Over the 16
		// pixels of the 4x4 detection this gives 1 true positive, 13 true negatives, 1 false
		// positive at (3,3) and 1 false negative at (2,1).
		gt.getRaster().setSample(1, 1, 0, 255);
		gt.getRaster().setSample(2, 1, 0, 255);
		det.getRaster().setSample(1, 1, 0, 255);
		det.getRaster().setSample(3, 3, 0, 255);
		gif(gt, new File(drive, "test/1st_manual/01_manual1.gif"));
		// The mask is all 255, so every pixel of the detection counts in the scores.
		gif(mask, new File(drive, "test/mask/01_test_mask.gif"));
		File dets = tmp.resolve("det").toFile(); dets.mkdirs();
		// The detection name is the DRIVE image name plus the suffix " V", which lets the tool
		// find 01_manual1.gif and 01_test_mask.gif.
		ImageIO.Write(det, new File(dets, "01_test V.png").getAbsolutePath(), 6);

		new EvaluateVesselDetection().EvaluateOnDrive(dets.getAbsolutePath(), " V", drive.getAbsolutePath());
		File[] res = dets.listFiles((d, n) -> n.startsWith("EvaluationVesselDetection V"));
		assertEquals(1, res.length);
		List<String> lines = Files.readAllLines(res[0].toPath());
		// Traced from the counts above: 1/(1+1) = 0.5, 1/(1+13) = 0.0714..., and (1+13)/16 =
		// 0.875, followed by the image base name without its suffix.
		assertTrue(lines.contains("1 13 1 1 => 0.5 0.07142857142857142 0.875 01_test"), lines.toString());
		// Alongside the scores, a differences image is written next to the detection, named after
		// it with " - Differences".
		assertTrue(new File(dets, "01_test V - Differences.png").isFile());

		// Images of visits without lesion get an all-black mask of the same size.
		new BlackImageForNoLesion().Compute(tmp.toString(), tmp.resolve("black").toString());
		BufferedImage black = ImageIO.Read(tmp.resolve("black/det/01_test V.png").toString());
		assertEquals(4, black.getWidth());
		assertEquals(0, black.getRaster().getSample(1, 1, 0));
	}

	@Test
	void evaluationWithoutGroundTruthFolderFails(@TempDir Path tmp) {
		// With no ground-truth folder the call throws NullPointerException instead of reporting an
		// error, and the test holds to that behaviour.
		assertThrows(NullPointerException.class, () -> new EvaluateVesselDetection().EvaluateOnDrive(tmp.toString(), "", tmp.resolve("none").toString()));
	}

	/**
	 * Writes text to a file in tmp and opens it as a FichierTabule. The boolean passed to the
	 * constructor is true only when no extra argument is given; the value of any extra argument is
	 * ignored, so passing false (or true) both mean "no header line".
	 */
	private static FichierTabule table(Path tmp, String name, String text, boolean... noHeader) throws Exception {
		Files.writeString(tmp.resolve(name), text);
		return new FichierTabule(tmp.resolve(name).toString(), noHeader.length == 0);
	}

	@Test
	void exudatePixelsAreScoredPerMaskComponent(@TempDir Path tmp) throws Exception {
		BufferedImage im = new BufferedImage(4, 3, BufferedImage.TYPE_3BYTE_BGR), mask = gray(4, 3, 0);
		// Two mask components of two pixels each: a pure red one at (0,0)-(1,0) and a white one at
		// (3,1)-(3,2). The mask is 255 only on these four pixels.
		int[][] px = {{0,0,0xC80000},{1,0,0xC80000},{3,1,0xFFFFFF},{3,2,0xFFFFFF}};
		for(int[] p : px) { im.setRGB(p[0], p[1], p[2]); mask.getRaster().setSample(p[0], p[1], 0, 255); }
		new File(tmp.toFile(), "src/v1").mkdirs(); new File(tmp.toFile(), "mask/v1").mkdirs();
		ImageIO.Write(im, tmp + "/src/v1/e.png", 6);
		ImageIO.Write(mask, tmp + "/mask/v1/e.png", 6);
		// Random forest features start with red chromaticity r/sum: 1 for red (class 0), 1/3 for white.
		StringBuilder sb = new StringBuilder();
		// Twenty headerless learning rows of 11 features plus a class: even rows start with 1.0
		// (red) and are class 0, odd rows start with 0.333 (white) and are class 1; the other ten
		// features are all 0.5, so the first feature alone separates the classes.
		for(int i=0; i<20; i++) sb.append(i%2==0 ? "1.0" : "0.333").append(" 0.5".repeat(10)).append(i%2==0 ? " 0\n" : " 1\n");
		new ClassifyPixelsExsudats().Classify(tmp.resolve("src").toFile(), tmp.resolve("mask").toFile(), new weka.classifiers.trees.RandomForest(),
			table(tmp, "learn.txt", sb.toString(), false), tmp + "/out", tmp + "/out.xml", false);
		String xml = Files.readString(tmp.resolve("out.xml"));
		// Each component gets one XML entry with its centre, area and mean score; the red pixels,
		// learned as class 0, average 1.0, and the white ones 0.0.
		assertTrue(xml.contains("xcentre=\"1\" ycentre=\"0\" area=\"2\" average=\"1.0\""), xml);
		assertTrue(xml.contains("xcentre=\"3\" ycentre=\"2\" area=\"2\" average=\"0.0\""), xml);
		BufferedImage res = ImageIO.Read(tmp + "/out/v1/e.png");
		// In the probability image a red pixel becomes 255 and a white one 0, matching the XML
		// averages.
		assertEquals(255, res.getRaster().getSample(0, 0, 0));
		assertEquals(0, res.getRaster().getSample(3, 1, 0));
	}

	/** Visit P01/V1: two characterised exudate candidates and its 4x3 image. */
	private static void ExudateVisit(Path tmp) throws Exception {
		// Each row of e.txt holds f1, f2, centre x, centre y and area, in the order of the column
		// names that the tests pass in. Candidate one is f1 0.9, f2 3 at (1,1) with area 4;
		// candidate two is f1 0.1, f2 7 at (2,2) with area 1.
		File visit = new File(tmp.toFile(), "chars/P01/V1"); visit.mkdirs();
		Files.writeString(new File(visit, "e.txt").toPath(), "0.9 3 1 1 4\n0.1 7 2 2 1\n");
		new File(tmp.toFile(), "im/P01/V1").mkdirs();
		// A black 4x3 image with the same patient/visit path gives the size and location of the
		// output probability image.
		ImageIO.Write(gray(4, 3, 0), tmp + "/im/P01/V1/e.png", 6);
	}

	@Test
	void exudateCandidatesAreScoredFromCharacteristics(@TempDir Path tmp) throws Exception {
		ExudateVisit(tmp);
		StringBuilder sb = new StringBuilder("\"f1\" \"f2\" \"Class\"\n");
		// Learning rows that match the candidates exactly: "0.1 7" is class 0 and "0.9 3" is class
		// 1, so candidate one should score risk 1.0 and candidate two 0.0.
		for(int i=0; i<20; i++) sb.append(i%2==0 ? "0.1 7 0\n" : "0.9 3 1\n");
		// cx, cy and area are listed as position columns rather than features. sr.txt selects both
		// features with the mask "1 1".
		new ClassifyPixelsExsudats().ClassifyFromCharOphDiat(tmp.resolve("chars").toFile(), tmp.resolve("im").toFile(), table(tmp, "learn.txt", sb.toString()),
			List.of(), List.of("cx", "cy", "area"), new String[]{"f1", "f2", "cx", "cy", "area"}, table(tmp, "sr.txt", "\"f1\" \"f2\" \"Score\"\n1 1 0.9\n"),
			new weka.classifiers.trees.RandomForest(), tmp + "/out", "cx", "cy", "area", false, "", "");
		// The XML for a patient is written once per patient folder (out/P01/P01.xml) and holds the
		// candidates of all its visits.
		String xml = Files.readString(tmp.resolve("out/P01/P01.xml"));
		assertTrue(xml.contains("xcentre=\"1\" ycentre=\"1\" area=\"4\" risk=\"1.0\""), xml);
		assertTrue(xml.contains("xcentre=\"2\" ycentre=\"2\" area=\"1\" risk=\"0.0\""), xml);
		BufferedImage res = ImageIO.Read(tmp + "/out/P01/V1/e.png");
		// The candidate with risk 1.0 is painted 255 at its centre in the visit image; the one
		// with risk 0.0 stays 0.
		assertEquals(255, res.getRaster().getSample(1, 1, 0));
		assertEquals(0, res.getRaster().getSample(2, 2, 0));
	}

	@Test
	void exudateSelectionSkipsLeadingDeletedColumns(@TempDir Path tmp) throws Exception {
		ExudateVisit(tmp);
		// The deleted id column comes first; the sr.txt selection counts the columns left after it.
		StringBuilder sb = new StringBuilder("\"id\" \"f1\" \"f2\" \"Class\"\n");
		// Each learning row starts with its index as an id column, which is then removed through
		// the deleted-column list.
		for(int i=0; i<20; i++) sb.append(i).append(i%2==0 ? " 0.1 7 0\n" : " 0.9 3 1\n");
		new ClassifyPixelsExsudats().ClassifyFromCharOphDiat(tmp.resolve("chars").toFile(), tmp.resolve("im").toFile(), table(tmp, "learn.txt", sb.toString()),
			List.of("id"), List.of("cx", "cy", "area"), new String[]{"f1", "f2", "cx", "cy", "area"}, table(tmp, "sr.txt", "\"f1\" \"f2\" \"Score\"\n1 0 0.9\n"),
			new weka.classifiers.trees.RandomForest(), tmp + "/out", "cx", "cy", "area", false, "", "");
		assertEquals("\"f1\" \"Class\"", Files.readAllLines(tmp.resolve("out/ModelFile.txt")).get(0));
		String xml = Files.readString(tmp.resolve("out/P01/P01.xml"));
		assertTrue(xml.contains("xcentre=\"1\" ycentre=\"1\" area=\"4\" risk=\"1.0\""), xml);
	}

	@Test
	void pixelRowsAreTurnedBackIntoProbabilityImages(@TempDir Path tmp) throws Exception {
		new File(tmp.toFile(), "im/V1").mkdirs();
		for(String n : new String[]{"a", "b"}) ImageIO.Write(gray(3, 2, 0), tmp + "/im/V1/" + n + ".png", 6);
		StringBuilder rows = new StringBuilder("\"f1\" \"coordX\" \"coordY\" \"Visit\" \"Image\" \"Class\"\n");
		// Twelve rows: coordX is i%3, coordY is i/3%2, rows 0-5 belong to a.png and 6-11 to b.png,
		// and the class is i%2 with f1 0.1 for class 0 and 0.9 for class 1. In b.png, row 6 lands
		// on (0,0) as class 0 and row 7 on (1,0) as class 1.
		for(int i=0; i<12; i++) rows.append(i%2==0 ? "0.1 " : "0.9 ").append(i%3 + " " + i/3%2).append(i<6 ? " \"V1\" \"a.png\" " : " \"V1\" \"b.png\" ").append(i%2 + "\n");
		StringBuilder sr = new StringBuilder("\"f1\" \"Score\"\n");
		// One hundred selections, each keeping f1, with scores 0.0 to 0.99 written as "0."
		// followed by the index.
		for(int i=0; i<100; i++) sr.append("1 0.").append(i).append("\n");
		List<String> del = List.of("coordX", "coordY", "Visit", "Image");
		new SRtoImage().Process(table(tmp, "w.txt", rows.toString()), del, table(tmp, "sr.txt", sr.toString()), new weka.classifiers.trees.J48(), tmp + "/im", tmp + "/full");
		// Validation trains on the other image and stores the probability of class 1 instead of 0.
		new SRtoImage().ProcessWithValidation(table(tmp, "w.txt", rows.toString()), del, table(tmp, "sr.txt", sr.toString()), new weka.classifiers.trees.J48(), tmp + "/im", tmp + "/val");
		BufferedImage full = ImageIO.Read(tmp + "/full/SRtoImage/V1/b.png"), val = ImageIO.Read(tmp + "/val/SRtoImage/V1/b.png");
		// Trained on all rows, the image holds the class-0 probability: 255 at the class-0 pixel
		// (0,0) and 0 at the class-1 pixel (1,0). The validation image holds the class-1
		// probability, so the two are reversed.
		assertEquals(255, full.getRaster().getSample(0, 0, 0));
		assertEquals(0, full.getRaster().getSample(1, 0, 0));
		assertEquals(0, val.getRaster().getSample(0, 0, 0));
		assertEquals(255, val.getRaster().getSample(1, 0, 0));
		// Row 7 is written back in full (f1, x, y, visit, image, class), followed by the
		// probabilities of class 0 and class 1 and the predicted class "1".
		assertTrue(Files.readAllLines(tmp.resolve("val/SRtoImage/Result.txt")).contains("0.9 1 0 \"V1\" \"b.png\" 1 0.0 1.0 \"1\""));
	}

	@Test
	void probabilityModelSkipsLeadingDeletedColumns(@TempDir Path tmp) throws Exception {
		new File(tmp.toFile(), "im/V1").mkdirs();
		ImageIO.Write(gray(3, 2, 0), tmp + "/im/V1/a.png", 6);
		StringBuilder rows = new StringBuilder("\"id\" \"f1\" \"coordX\" \"coordY\" \"Visit\" \"Image\" \"Class\"\n");
		// Six rows for a.png, each prefixed with an id that is deleted first; coordX is i%3 and
		// coordY is i/3.
		for(int i=0; i<6; i++) rows.append(i).append(i%2==0 ? " 0.1 " : " 0.9 ").append(i%3 + " " + i/3).append(" \"V1\" \"a.png\" ").append(i%2 + "\n");
		StringBuilder sr = new StringBuilder("\"f1\" \"Score\"\n");
		for(int i=0; i<100; i++) sr.append("1 0.").append(i).append("\n");
		// The deleted id column comes first; the selection of sr.txt counts the columns left after the deletion.
		new SRtoImage().Process(table(tmp, "w.txt", rows.toString()), List.of("id", "coordX", "coordY", "Visit", "Image"), table(tmp, "sr.txt", sr.toString()), new weka.classifiers.trees.J48(), tmp + "/im", tmp + "/out");
		// With the id column gone, the sr.txt selection maps onto f1, so the model file keeps only
		// f1 and the class.
		assertEquals("\"f1\" \"Class\"", Files.readAllLines(tmp.resolve("out/SRtoImage/ModelFile.txt")).get(0));
	}

	/** Drive geometry (height 584) with its mask two folders up; dark cross-shaped vessels on the green channel. */
	private static void DriveScene(Path tmp) throws Exception {
		// Cross-shaped vessels: the column band |x-24|<2 and the row band |y-300|<2 have green
		// 0x3C (60) on a background with green 0x80 (128). The binary mask is 1 only for x 3..44
		// and y 3..580.
		BufferedImage im = new BufferedImage(48, 584, BufferedImage.TYPE_3BYTE_BGR), mask = new BufferedImage(48, 584, BufferedImage.TYPE_BYTE_BINARY);
		for(int y=0; y<584; y++) for(int x=0; x<48; x++) {
			im.setRGB(x, y, Math.abs(x-24) < 2 || Math.abs(y-300) < 2 ? 0x803C20 : 0xC08040);
			mask.getRaster().setSample(x, y, 0, x>2 && x<45 && y>2 && y<581 ? 1 : 0);
		}
		new File(tmp.toFile(), "images").mkdirs(); new File(tmp.toFile(), "mask").mkdirs();
		// The image goes into images and its mask into a sibling mask folder under the DRIVE name
		// 01_test_mask.gif, which is where ExtractVesselsForOneFolder finds it.
		ImageIO.Write(im, tmp + "/images/01_test.png", 6);
		javax.imageio.ImageIO.write(mask, "gif", new File(tmp.toFile(), "mask/01_test_mask.gif"));
	}

	@Test
	void iterativeDetectionThresholdsTheGaborResponses(@TempDir Path tmp) throws Exception {
		DriveScene(tmp);
		VesselDetectionIter vd = new VesselDetectionIter(null);
		vd.nbIteration = 1;
		// A chained assignment that switches on all four computation stages of the single
		// iteration.
		vd.computepreprocessing = vd.computegabors = vd.computegabormedmean = vd.computeresult = true;
		vd.ExtractVesselsForOneFolder(tmp.resolve("images").toFile(), false, "", "", tmp + "/out", false, 2);
		assertEquals(0, vd.nbErrors);
		// Results of iteration 0 go into the Iter00 subfolder. The test expects 1 on both vessel
		// bands, at (24,100) and (10,300), and 0 on plain background at (10,100).
		BufferedImage res = ImageIO.Read(tmp + "/out/Iter00/01_test - Result Median 80.png");
		assertEquals(1, res.getRaster().getSample(24, 100, 0));
		assertEquals(1, res.getRaster().getSample(10, 300, 0));
		assertEquals(0, res.getRaster().getSample(10, 100, 0));
	}

	@Test
	void vesselPreProcessingAndGaborBankAreComputedByDefault(@TempDir Path tmp) throws Exception {
		DriveScene(tmp);
		VesselDetection vd = new VesselDetection(null);
		vd.writepreprocessing = true;
		vd.writegabormedmean = true;
		// The mean adaptive step after the Gabor bank is still to upgrade, so the image ends in error.
		vd.ExtractVesselsForOneFolder(tmp.resolve("images").toFile(), false, "", "", tmp + "/out", false, 2);
		BufferedImage asf = ImageIO.Read(tmp + "/out/01_test - PreProcessing.png"), cont = ImageIO.Read(tmp + "/out/01_test - OriginalCont.png");
		// The preprocessed image is 68 on the vessel column and 0 on background; the values come
		// from the tool itself and are pinned here as expected output.
		assertEquals(68, asf.getRaster().getSample(24, 100, 0));
		assertEquals(0, asf.getRaster().getSample(10, 100, 0));
		// Outside the field of view each pixel takes the value of its nearest border part: the vessel at row 300.
		assertEquals(60, cont.getRaster().getSample(0, 300, 0));
		assertEquals(128, cont.getRaster().getSample(0, 100, 0));
		BufferedImage med = ImageIO.Read(tmp + "/out/01_test - MedianMean.png");
		// The median-mean image needs more than 8 bits: its vessel response is above 40000, while
		// background stays 0.
		assertTrue(med.getRaster().getSample(24, 100, 0) > 40000);
		assertEquals(0, med.getRaster().getSample(10, 100, 0));
	}

	@Test
	void watershedLinesFollowTheVesselNetwork() {
		// A Display whose two image methods do nothing, so Compute can call them without opening
		// any window.
		displays.Display quiet = new displays.Display() {
			@Override public void Image(BufferedImage i, String t, double z) {}
			@Override public void ArrayImage(int[] i, int w, int h, String t, double z) {}
		};
		// Dark vessel segments on a grid (x or y = 5 mod 10), broken at multiples of 10.
		BufferedImage im = gray(40, 40, 150);
		for(int y=0; y<40; y++) for(int x=0; x<40; x++)
			if((x%10 == 5 && y%10 != 0) || (y%10 == 5 && x%10 != 0)) im.getRaster().setSample(x, y, 0, 60 + x + y);
		VesselDetectionFM fm = new VesselDetectionFM(quiet);
		fm.Compute(im, 10, null, 1);
		BufferedImage lines = fm.lpe.Edges();
		// (15,8) lies on the vertical segment at x=15 and (12,5) on the horizontal one at y=5, so
		// both appear as watershed lines; (12,8) lies inside a grid cell and does not.
		assertEquals(255, lines.getRaster().getSample(15, 8, 0));
		assertEquals(255, lines.getRaster().getSample(12, 5, 0));
		assertEquals(0, lines.getRaster().getSample(12, 8, 0));
		// A given output image receives the vessel lines.
		BufferedImage out = gray(40, 40, 0);
		fm.Compute(im, 10, out, 1);
		assertEquals(255, out.getRaster().getSample(15, 8, 0));
	}

	@Test
	void missingDriveMaskCountsAnErrorPerImage(@TempDir Path tmp) throws Exception {
		new File(tmp.toFile(), "images").mkdirs();
		// Only the images folder exists, with no mask folder next to it, so each image fails on
		// its mask lookup.
		ImageIO.Write(new BufferedImage(8, 584, BufferedImage.TYPE_3BYTE_BGR), tmp + "/images/01_test.png", 6);
		VesselDetection vd = new VesselDetection(null);
		vd.ExtractVesselsForOneFolder(tmp.resolve("images").toFile(), false, "", "", tmp + "/out", false, 1);
		// The failure is counted in nbErrors, one per image, instead of being thrown; the
		// iterative detector behaves the same way.
		assertEquals(1, vd.nbErrors);
		VesselDetectionIter vdi = new VesselDetectionIter(null);
		vdi.nbIteration = 1;
		vdi.ExtractVesselsForOneFolder(tmp.resolve("images").toFile(), false, "", "", tmp + "/outi", false, 1);
		assertEquals(1, vdi.nbErrors);
	}

	@Test
	void enhancerCorrectsSaltOnTheFirstRowWithDaemonWorkers() {
		BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_3BYTE_BGR);
		// Only green carries data, set to 100+x+y, so every pixel has a distinct smooth value.
		for(int y=0; y<20; y++) for(int x=0; x<20; x++) im.setRGB(x, y, (100 + x + y) << 8);
		// A salt of 200 on the first row becomes 106, the mean of its five neighbours inside the image.
		im.setRGB(5, 0, 106 << 8);
		BufferedImage clean = new ImageEnhancer().Enhance(im, 7, 10.0, 7, 30, 1);
		im.setRGB(5, 0, 200 << 8);
		BufferedImage salted = new ImageEnhancer().Enhance(im, 7, 10.0, 7, 30, 1);
		// Every pixel except the salted one must match between the clean run and the salted run,
		// so the salt correction must not spread to its neighbours.
		for(int y=0; y<20; y++) for(int x=0; x<20; x++) if(x != 5 || y != 0) assertEquals(clean.getRGB(x, y), salted.getRGB(x, y), x + " " + y);
		// Idle workers must not keep the JVM alive.
		assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("$StatisticThread")).allMatch(Thread::isDaemon));
	}

	@Test
	void annotationsAreCleanedSortedThenMerged(@TempDir Path tmp) throws Exception {
		BufferedImage tif = gray(5, 4, 0);
		// One nonzero label of 3 at (1,1) in both annotation files; only the suffix differs: MA is
		// known and ZZ is not.
		tif.getRaster().setSample(1, 1, 0, 3);
		new File(tmp.toFile(), "src/V1").mkdirs(); new File(tmp.toFile(), "dst").mkdirs();
		javax.imageio.ImageIO.write(tif, "tif", tmp.resolve("src/V1/x_MA.tif").toFile());
		javax.imageio.ImageIO.write(tif, "tif", tmp.resolve("src/V1/y_ZZ.tif").toFile());
		CleanAndSortAnnotations cs = new CleanAndSortAnnotations();
		cs.Start(tmp.resolve("src").toFile(), tmp.resolve("dst").toFile());
		// The MA suffix routes the file to the MicroAneurysms folder and converts it to PNG with
		// the visit folder kept; the label stays nonzero at (1,1) and background stays 0.
		BufferedImage ma = ImageIO.Read(tmp + "/dst/Crihan Annotations MicroAneurysms/V1/x_MA.png");
		assertTrue(ma.getRaster().getSample(1, 1, 0) > 0);
		assertEquals(0, ma.getRaster().getSample(2, 2, 0));
		// An unknown suffix still reaches the combined folder only.
		assertTrue(new File(tmp.toFile(), "dst/Crihan Annotations/V1/y_ZZ.png").isFile());
		// Exactly two folders in dst: the combined one and the MicroAneurysms one, so the ZZ file
		// did not create a folder of its own.
		assertEquals(2, tmp.resolve("dst").toFile().list().length);

		// Merging adds masks present in both trees (clipped to 1) and copies the others.
		BufferedImage a = gray(3, 3, 0), b = gray(3, 3, 0);
		// a is 1 at (0,0) and b is 1 at (1,1); V1/a.png exists in both trees, while V2/c.png
		// exists only in m2.
		a.getRaster().setSample(0, 0, 0, 1); b.getRaster().setSample(1, 1, 0, 1);
		for(String d : new String[]{"m1/V1", "m2/V1", "m2/V2"}) new File(tmp.toFile(), d).mkdirs();
		ImageIO.Write(a, tmp + "/m1/V1/a.png", 6); ImageIO.Write(b, tmp + "/m2/V1/a.png", 6); ImageIO.Write(b, tmp + "/m2/V2/c.png", 6);
		cs.Merge(tmp.resolve("m1").toFile(), tmp.resolve("m2").toFile(), tmp.resolve("mm").toFile());
		BufferedImage m = ImageIO.Read(tmp + "/mm/V1/a.png");
		// The merged V1/a.png has 1 at both labelled pixels and 0 elsewhere.
		assertEquals(1, m.getRaster().getSample(0, 0, 0));
		assertEquals(1, m.getRaster().getSample(1, 1, 0));
		assertEquals(0, m.getRaster().getSample(2, 2, 0));
		assertTrue(new File(tmp.toFile(), "mm/V2/c.png").isFile());
	}

	@Test
	void lesionsAreCroppedAroundAnnotatedPoints(@TempDir Path tmp) throws Exception {
		BufferedImage ann = gray(40, 30, 0), src = gray(40, 30, 0);
		// Two single-pixel lesions 10 apart on row 10; src holds x+4y, so each crop pixel reveals
		// its source position.
		ann.getRaster().setSample(10, 10, 0, 255);
		ann.getRaster().setSample(20, 10, 0, 255);
		for(int y=0; y<30; y++) for(int x=0; x<40; x++) src.getRaster().setSample(x, y, 0, x + 4*y);
		for(String d : new String[]{"ann/V1", "src/V1", "out"}) new File(tmp.toFile(), d).mkdirs();
		ImageIO.Write(ann, tmp + "/ann/V1/im_MA.png", 6); ImageIO.Write(src, tmp + "/src/V1/im.png", 6);
		// Margin 6 and security 2: points 10 apart keep their full margin.
		new IsolateLesions().Isolate(tmp.resolve("ann").toFile(), tmp + "/src", tmp + "/out", 6, 2, 1);
		// The second point (20,10) with margin 6 gives a box from (14,4) to (26,16), and that box
		// is encoded in the file name. It is 12 wide and its first pixel is src(14,4) = 14+16 =
		// 30.
		BufferedImage c = ImageIO.Read(tmp + "/out/V1_im_MA_02_BB14x4X26x16_ImDim40x30.png");
		assertEquals(12, c.getWidth());
		assertEquals(14 + 4*4, c.getRaster().getSample(0, 0, 0));
		// One crop is written per annotated point.
		assertEquals(2, tmp.resolve("out").toFile().list().length);
	}

	@Test
	void lesionsWiderThanOneColumnAreCropped(@TempDir Path tmp) throws Exception {
		BufferedImage ann = gray(40, 30, 0), src = gray(40, 30, 0);
		// A 3x3 lesion on x and y 9..11, plus a separate point at (25,10).
		for(int y=9; y<12; y++) for(int x=9; x<12; x++) ann.getRaster().setSample(x, y, 0, 255);
		ann.getRaster().setSample(25, 10, 0, 255);
		for(int y=0; y<30; y++) for(int x=0; x<40; x++) src.getRaster().setSample(x, y, 0, x + 4*y);
		for(String d : new String[]{"ann/V1", "src/V1", "out"}) new File(tmp.toFile(), d).mkdirs();
		ImageIO.Write(ann, tmp + "/ann/V1/im_EX.png", 6); ImageIO.Write(src, tmp + "/src/V1/im.png", 6);
		// The 3x3 lesion turns point mode off; its margin stays 6 inside its own skiz zone.
		new IsolateLesions().Isolate(tmp.resolve("ann").toFile(), tmp + "/src", tmp + "/out", 6, 2, 1);
		// Margin 6 around the 3x3 extent gives a box from (3,3) to (17,17); its first pixel is
		// src(3,3) = 3+12 = 15.
		BufferedImage c = ImageIO.Read(tmp + "/out/V1_im_EX_01_BB3x3X17x17_ImDim40x30.png");
		assertEquals(3 + 4*3, c.getRaster().getSample(0, 0, 0));
		assertEquals(2, tmp.resolve("out").toFile().list().length);
	}

	@Test
	void processedOriginalsAreDeleted(@TempDir Path tmp) throws Exception {
		new File(tmp.toFile(), "res/P01/V1").mkdirs(); new File(tmp.toFile(), "orig/P01/V1").mkdirs();
		ImageIO.Write(gray(2, 2, 0), tmp + "/res/P01/V1/a.png", 6);
		for(String n : new String[]{"a", "b"}) Files.writeString(tmp.resolve("orig/P01/V1/" + n + ".jpg"), "x");
		// a.png exists in the result tree, so the original a.jpg in the matching patient/visit
		// folder is deleted; b.jpg has no result and stays. Names are matched without their
		// extensions.
		new DeleteProcessed().DeleteOphdiat(tmp.resolve("res").toFile(), tmp + "/orig");
		assertArrayEquals(new String[]{"b.jpg"}, tmp.resolve("orig/P01/V1").toFile().list());
	}

	/**
	 * Returns the one file in the working directory that starts with prefix and was not in the
	 * before snapshot, failing if there are zero or several.
	 */
	private static File onlyNew(String prefix, List<String> before) {
		File[] f = new File(".").listFiles((d, n) -> n.startsWith(prefix) && !before.contains(n));
		assertEquals(1, f.length);
		return f[0];
	}

	@Test
	void detectionsAreScoredPerImageAndPatchesCounted(@TempDir Path tmp) throws Exception {
		new File(tmp.toFile(), "det/V1").mkdirs(); new File(tmp.toFile(), "gt/V1").mkdirs();
		BufferedImage d = gray(6, 6, 0), g = gray(6, 6, 0), g2 = gray(6, 6, 0);
		// In a, the detection at (1,1) is one pixel from the truth at (1,2); in b nothing is
		// detected and the truth is at (4,4). The distance argument 2 lets the first count as a
		// hit.
		d.getRaster().setSample(1, 1, 0, 255); g.getRaster().setSample(1, 2, 0, 255); g2.getRaster().setSample(4, 4, 0, 255);
		ImageIO.Write(d, tmp + "/det/V1/a.png", 6); ImageIO.Write(g, tmp + "/gt/V1/a.png", 6);
		ImageIO.Write(gray(6, 6, 0), tmp + "/det/V1/b.png", 6); ImageIO.Write(g2, tmp + "/gt/V1/b.png", 6);
		// Snapshot of the working directory taken before EvaluateDot writes its Evaluation_ file
		// there.
		List<String> before = List.of(new File(".").list());
		new EvaluateDetection().EvaluateDot(tmp.resolve("det").toFile(), tmp + "/gt", new measures.qef.SimpleDetectionQEF(), 2, 1);
		// Written to the working directory: image-level hit for a, miss for b.
		File res = onlyNew("Evaluation_", before);
		List<String> rows = Files.readAllLines(res.toPath());
		res.delete();
		assertTrue(rows.contains("1.0 1.0 NaN 0.0 NaN V1/a.png"), rows.toString());
		assertTrue(rows.contains("0.0 0.0 NaN NaN 1.0 V1/b.png"), rows.toString());

		// Patches: only names with the filter count, and only a non-black one is detected.
		File det = tmp.resolve("det/V1").toFile();
		ImageIO.Write(d, det + "/p3 X.png", 6);
		java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.out;
		System.setOut(new java.io.PrintStream(bo));
		// The first call filters on "b" and sees only the black b.png, so it detects 0. The second
		// filters on ".png" and sees a.png, b.png and "p3 X.png"; two of them are non-black, so it
		// detects 2 out of 3 images.
		try { new DetectionEvaluationPatchs().Evaluate(det, "b", ""); new DetectionEvaluationPatchs().Evaluate(det, ".png", ""); }
		finally { System.setOut(old); }
		assertTrue(bo.toString().contains("nbDetected = 0"), bo.toString());
		assertTrue(bo.toString().contains("nbDetected = 2"), bo.toString());
		assertTrue(bo.toString().contains("nbImages = 3"), bo.toString());
	}

	@Test
	void lesionDetectionGivesImageLevelRocCurve(@TempDir Path tmp) throws Exception {
		for(String d : new String[]{"det/V1", "det/V2", "gt/V1", "gt/V2"}) new File(tmp.toFile(), d).mkdirs();
		BufferedImage d1 = gray(4, 4, 0), g1 = gray(4, 4, 0), d2 = gray(4, 4, 0);
		// The lesion image holds 200 at its lesion pixel; the healthy image holds a false
		// detection of 100.
		d1.getRaster().setSample(1, 1, 0, 200); g1.getRaster().setSample(1, 1, 0, 255); d2.getRaster().setSample(2, 2, 0, 100);
		ImageIO.Write(d1, tmp + "/det/V1/a.png", 6); ImageIO.Write(g1, tmp + "/gt/V1/a.png", 6);
		ImageIO.Write(d2, tmp + "/det/V2/b.png", 6); ImageIO.Write(gray(4, 4, 0), tmp + "/gt/V2/b.png", 6);
		new ROCcurveLesionDetection().Compute(tmp + "/det", tmp + "/gt");
		// Written to the working directory.
		String[] names = {"Confusion_Matrix.txt", "Curve_Accurracy.txt", "CurveROC_Lesions.txt", "CurveROC_NoLesion.txt", "Curve_Accurracy.png", "CurveROC_Lesions.png", "CurveROC_NoLesion.png"};
		List<String> cm = Files.readAllLines(Path.of(names[0])), acc = Files.readAllLines(Path.of(names[1])), roc = Files.readAllLines(Path.of(names[2]));
		for(String n : names) assertTrue(new File(n).delete(), n);
		// Lesion image detected up to 200, healthy one falsely up to 100.
		assertEquals("100 1 0 1 0", cm.get(101));
		assertEquals("101 1 1 0 0", cm.get(102));
		assertEquals("201 0 1 0 1", cm.get(202));
		// At threshold 150 the lesion image is detected and the healthy one is not, so both images
		// are right and the accuracy is 1.0.
		assertEquals("150 1.0", acc.get(150));
		assertEquals("1.0 1.0", roc.get(50));
		assertEquals("0.0 1.0", roc.get(150));
	}

	@Test
	void preProcessingEnhancesAndRatesQuality(@TempDir Path tmp) throws Exception {
		BufferedImage eye = new BufferedImage(40, 40, BufferedImage.TYPE_3BYTE_BGR);
		// A disc of radius 15 with red 100+x, green 60+x and blue 30, plus a dark 3x3 spot at x
		// 22..24 and y 24..26; everything outside the disc stays black.
		for(int y=0; y<40; y++) for(int x=0; x<40; x++) if((x-20)*(x-20) + (y-20)*(y-20) < 225) eye.setRGB(x, y, (100 + x) << 16 | (60 + x) << 8 | 30);
		for(int y=24; y<27; y++) for(int x=22; x<25; x++) eye.setRGB(x, y, 0x602010);
		for(String d : new String[]{"im/P01/V1", "asf/P01/V1", "ves/P01/V1"}) new File(tmp.toFile(), d).mkdirs();
		ImageIO.Write(eye, tmp + "/im/P01/V1/e.png", 6);
		// Background is normalised to the top of the range, the dark lesion drops to the bottom.
		new ImageEnhancer().Enhance(tmp.resolve("im/P01").toFile(), 7, 1.0, 7, 30, tmp + "/enh", 2);
		BufferedImage enh = ImageIO.Read(tmp + "/enh/V1/e.png");
		assertTrue((enh.getRGB(23, 25) >> 8 & 255) < 10);
		assertTrue((enh.getRGB(12, 20) >> 16 & 255) > 200);
		// (1,1) lies outside the disc and must stay pure black after enhancement.
		assertEquals(0, enh.getRGB(1, 1) & 0xFFFFFF);

		BufferedImage asf = gray(40, 40, 0), ves = gray(40, 40, 0);
		// The ASF image has a 10-pixel line at value 10 on row 20, and the vessel image a 5-pixel
		// line at 255 on the same row; the file names carry the " - ASF" and " - QuickVessels"
		// suffixes that the tool looks for.
		for(int x=6; x<16; x++) asf.getRaster().setSample(x, 20, 0, 10);
		for(int x=6; x<11; x++) ves.getRaster().setSample(x, 20, 0, 255);
		ImageIO.Write(asf, tmp + "/asf/P01/V1/e - ASF.png", 6); ImageIO.Write(ves, tmp + "/ves/P01/V1/e - QuickVessels.png", 6);
		new ImageQuality().ComputeOphDiat(tmp + "/im", tmp + "/asf", tmp + "/ves", false, "", "", tmp + "/f.txt", 1);
		String[] row = Files.readAllLines(tmp.resolve("f.txt")).get(1).split(" ");
		assertEquals(12, row.length);
		assertEquals(Double.parseDouble(row[2]), 2 * Double.parseDouble(row[4]), 1e-9);
		assertEquals("\"e\"", row[11]);

		// Visits graded alike on both eyes are joined to the features; others are dropped.
		FichierTabule q = table(tmp, "q.txt", "IDPAT IDEXAM OD_Qualite OG_Qualite\nP01 V1 Good Good\nP02 V1 Bad Good\n");
		// P02 is graded Bad on one eye and Good on the other, and P04 has no quality row. Of the
		// four feature rows only P01's image "e" reaches the output, which also quotes every field
		// and adds a Quality column.
		new ImageQuality().Correlations(q, table(tmp, "fs.txt", "F1 Patients Visits Images\n0.5 P01 V1 \"e\"\n0.7 P02 V1 \"e\"\n0.9 P04 V1 \"e\"\n-1 P01 V1 \"z\"\n"));
		File res = new File("Result_Correlation_Qualities_Features.txt");
		List<String> rows = Files.readAllLines(res.toPath());
		res.delete();
		assertEquals(List.of("\"F1\" \"Patients\" \"Visits\" \"Images\" \"Quality\"", "0.5 \"P01\" \"V1\" \"e\" \"Good\""), rows);
	}

	@Test
	void latimDetectionsBecomeCentreAndRiskImages(@TempDir Path tmp) throws Exception {
		for(String d : new String[]{"ann/V1", "orig/V1", "xml"}) new File(tmp.toFile(), d).mkdirs();
		// A 1440x960 annotation is scaled by 0.81, then centred on the original's centre of gravity (50,50) scaled likewise to (41,41).
		BufferedImage ann = gray(1440, 960, 0);
		// A 10x10 square at 100..109 in a 1440x960 annotation.
		for(int y=100; y<110; y++) for(int x=100; x<110; x++) ann.getRaster().setSample(x, y, 0, 255);
		ImageIO.Write(ann, tmp + "/ann/V1/im.png", 6);
		javax.imageio.ImageIO.write(gray(100, 100, 128), "jpg", tmp.resolve("orig/V1/im.jpg").toFile());
		// Two vertices with position, ty and a attributes; the file name joins the visit folder
		// and the original image name.
		Files.writeString(tmp.resolve("xml/V1_im.jpg.ex.xml"), "<selection>\n<vertex x=\"10\" y=\"12\" ty=\"0.5\" a=\"12\" />\n<vertex x=\"99\" y=\"9\" ty=\"1.0\" a=\"1\" />\n</selection>\n");
		new GiancardoFromLatimToImage().Process(tmp + "/ann", tmp + "/xml", tmp + "/orig", tmp.toString());
		BufferedImage bin = ImageIO.Read(tmp + "/Delmare/Bin/V1/im.png"), gr = ImageIO.Read(tmp + "/Delmare/Gray/V1/im.png");
		BufferedImage norm = ImageIO.Read(tmp + "/Annotations/V1/im.png");
		// The binary map marks the first vertex at (10,12) but not (12,12). In the gray map
		// (12,12) is 128 and the second vertex at (99,9) is 255.
		assertEquals(1, bin.getRaster().getSample(10, 12, 0));
		assertEquals(0, bin.getRaster().getSample(12, 12, 0));
		assertEquals(128, gr.getRaster().getSample(12, 12, 0));
		assertEquals(255, gr.getRaster().getSample(99, 9, 0));
		assertEquals(780, norm.getWidth());
		assertEquals(255, norm.getRaster().getSample(434, 434, 0));
		assertEquals(0, norm.getRaster().getSample(425, 425, 0));
	}

	@Test
	void latimCentreOfLargeOriginalIsFound(@TempDir Path tmp) throws Exception {
		for(String d : new String[]{"ann/V1", "orig/V1", "xml"}) new File(tmp.toFile(), d).mkdirs();
		// The 1700x1700 original's coordinate sums exceed the int range; its centre (850,850) scales to (689,689).
		BufferedImage ann = gray(1440, 960, 0);
		// The square is placed around 850 so that after scaling it falls near the large original's
		// centre.
		for(int y=850; y<860; y++) for(int x=850; x<860; x++) ann.getRaster().setSample(x, y, 0, 255);
		ImageIO.Write(ann, tmp + "/ann/V1/im.png", 6);
		// Summing x over all 1700x1700 pixels gives 1700 * (1699*1700/2), about 2.46e9, which is
		// above the int maximum of about 2.15e9.
		javax.imageio.ImageIO.write(gray(1700, 1700, 128), "jpg", tmp.resolve("orig/V1/im.jpg").toFile());
		Files.writeString(tmp.resolve("xml/V1_im.jpg.ex.xml"), "<selection>\n<vertex x=\"10\" y=\"12\" ty=\"0.5\" a=\"12\" />\n</selection>\n");
		new GiancardoFromLatimToImage().Process(tmp + "/ann", tmp + "/xml", tmp + "/orig", tmp.toString());
		assertEquals(255, ImageIO.Read(tmp + "/Annotations/V1/im.png").getRaster().getSample(393, 393, 0));
	}

	@Test
	void drivePixelsGiveLearningCharacteristics(@TempDir Path tmp) throws Exception {
		// Two Gabor scales with their orientations and the median mean; samples where MedianMean or the truth is on.
		BufferedImage g = gray(12, 12, 0), o = gray(12, 12, 90), m = gray(12, 12, 0), t = gray(12, 12, 0);
		// The Gabor images are a ramp of 10x, the orientation images are constant 90, MedianMean
		// is 200 only at (5,5), and the truth is 255 only at (5,6).
		for(int y=0; y<12; y++) for(int x=0; x<12; x++) g.getRaster().setSample(x, y, 0, 10*x);
		m.getRaster().setSample(5, 5, 0, 200); t.getRaster().setSample(5, 6, 0, 255);
		new File(tmp.toFile(), "drv").mkdirs();
		for(String n : new String[]{"21", "22"}) {
			String b = tmp + "/drv/" + n + "_training - ";
			// Two scales, Gabor 02 and 03, each with its orientation image, for the two training
			// images 21 and 22.
			for(int p=2; p<4; p++) { ImageIO.Write(g, b + "Gabor 0" + p + ".png", 6); ImageIO.Write(o, b + "Gabor 0" + p + " Orientation.png", 6); }
			ImageIO.Write(m, b + "MedianMean.png", 6);
			gif(t, new File(tmp.toFile(), "gt/" + n + "_manual1.gif"));
		}
		new VesselDetectionIter(null).LearningOnDrive(tmp + "/drv", tmp + "/gt", 1);
		List<String> rows = Files.readAllLines(tmp.resolve("drv/Characteristics.txt"));
		// Gabor contrasts 0 on a ramp, MedianMean minus its 7x7 mean, constant orientations, x, y and label.
		assertEquals(5, rows.size());
		// One header and two samples per image give 5 rows; rows 3 and 4 belong to the second
		// image. The 7x7 mean of a single 200 is 200/49 ≈ 4.08, which appears as 4, so the two
		// pixels give 200-4 = 196 and 0-4 = -4.
		assertEquals("0.0 0.0 196.0 0.0 0.0 0.0 0.0 5 5 \"Background\"", rows.get(3));
		assertEquals("0.0 0.0 -4.0 0.0 0.0 0.0 0.0 5 6 \"Vessel\"", rows.get(4));
	}

	@Test
	void evaluationScoresDetectionsAgainstStare(@TempDir Path tmp) throws Exception {
		for(String d : new String[]{"Images", "Labels - Lee Carter", "Background", "det"}) new File(tmp.toFile(), d).mkdirs();
		Files.writeString(tmp.resolve("Images/im0001.ppm"), "");
		// A binary P6 header of 11 bytes followed by 48 bytes, which is 4x4 pixels with 3 bytes
		// each.
		byte[] ppm = Arrays.copyOf("P6 4 4 255\n".getBytes(), 11 + 48);
		// Bytes 15..20 of the pixel data are pixels 5 and 6, that is (1,1) and (2,1), set to white
		// as the vessel labels.
		Arrays.fill(ppm, 11 + 15, 11 + 21, (byte)255);
		Files.write(tmp.resolve("Labels - Lee Carter/im0001.ah.ppm"), ppm);
		// Field of view: rows 1 to 3, the first column only through its green band.
		BufferedImage bg = new BufferedImage(4, 4, BufferedImage.TYPE_3BYTE_BGR), det = gray(4, 4, 0);
		// Rows 1 to 3 are inside the field of view, which makes 12 pixels.
		for(int y=1; y<4; y++) for(int x=0; x<4; x++) bg.setRGB(x, y, x == 0 ? 0x100 : 0x10000);
		det.getRaster().setSample(1, 1, 0, 255); det.getRaster().setSample(3, 3, 0, 255);
		ImageIO.Write(bg, tmp + "/Background/im0001.png", 6);
		ImageIO.Write(det, tmp + "/det/im0001 V.png", 6);
		new EvaluateVesselDetection().EvaluateOnStare(tmp + "/det", " V", tmp.toString());
		File[] res = tmp.resolve("det").toFile().listFiles((d, n) -> n.endsWith(".txt"));
		// Inside those 12 pixels: TP 1 at (1,1), TN 9, FP 1 at (3,3) and FN 1 at (2,1); 1/2 = 0.5,
		// 1/10 = 0.1 and 10/12 = 0.8333.
		assertTrue(Files.readAllLines(res[0].toPath()).contains("1 9 1 1 => 0.5 0.1 0.8333333333333334 im0001"));
		// The missed label at (2,1) is drawn pure red in the differences image.
		assertEquals(0xFF0000, ImageIO.Read(tmp + "/det/im0001 V - Differences.png").getRGB(2, 1) & 0xFFFFFF);
	}

	@Test
	void backgroundIsCleanedOverPatientsAndVisits(@TempDir Path tmp) throws Exception {
		BufferedImage eye = new BufferedImage(60, 60, BufferedImage.TYPE_3BYTE_BGR);
		for(int y=0; y<60; ++y) for(int x=0; x<60; ++x) if((x-30)*(x-30) + (y-30)*(y-30) < 400) eye.setRGB(x, y, 0x806040);
		eye.setRGB(2, 2, 0xFFFFFF);
		// Two visits of patient P01 and a folder X02 whose name does not start with P, each
		// holding the same eye as a JPEG.
		for(String d : new String[]{"oph/P01/V1", "oph/P01/V2", "oph/X02/V1"}) {
			new File(tmp.toFile(), d).mkdirs();
			javax.imageio.ImageIO.write(eye, "jpg", tmp.resolve(d + "/e.jpg").toFile());
		}
		// CleanPatient handles one patient folder and writes each visit directly under the output
		// root.
		new BackGroundCleaner().CleanPatient(tmp.resolve("oph/P01").toFile(), 30, false, tmp + "/one", 1);
		assertTrue(tmp.resolve("one/V2/e.png").toFile().isFile());
		java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.err;
		System.setErr(new java.io.PrintStream(bo));
		// Only folders named with P are patients; their sources are deleted once written.
		try { new BackGroundCleaner().CleanOphDiat(tmp.resolve("oph").toFile(), 30, true, true, tmp + "/out", 1); }
		finally { System.setErr(old); }
		// Success is reported on System.err, which is captured here and restored afterwards.
		assertTrue(bo.toString().contains("finished with 0 error"), bo.toString());
		BufferedImage c = ImageIO.Read(tmp + "/out/P01/V2/e.png");
		// JPEG compression shifts colours, so the disc is checked by a red lower bound rather than
		// an exact value.
		assertTrue((c.getRGB(30, 30) & 0xFF0000) > 0x700000);
		assertEquals(0, c.getRGB(2, 2) & 0xFFFFFF);
		assertEquals(0, tmp.resolve("oph/P01/V1").toFile().list().length);
		// X02 is skipped, so only P01 appears in the output; with deletion switched on, P01/V1
		// ends up empty.
		assertArrayEquals(new String[]{"P01"}, tmp.resolve("out").toFile().list());
	}

	@Test
	void lesionPixelsGiveColourTable(@TempDir Path tmp) throws Exception {
		BufferedImage ori = new BufferedImage(4, 3, BufferedImage.TYPE_3BYTE_BGR), gt = gray(4, 3, 0);
		// One pure red pixel labelled 1 in the ground truth, whose name is the original's name
		// plus the "_EX.png" suffix passed to BuildFile.
		ori.setRGB(1, 1, 0xFF0000);
		gt.getRaster().setSample(1, 1, 0, 1);
		new File(tmp.toFile(), "ori/V1").mkdirs(); new File(tmp.toFile(), "gt/V1").mkdirs();
		ImageIO.Write(ori, tmp + "/ori/V1/e.png", 6); ImageIO.Write(gt, tmp + "/gt/V1/e_EX.png", 6);
		new PathologyColorAnalysis().BuildFile(tmp + "/ori", tmp + "/gt", "_EX.png", tmp + "/tab.txt");
		List<String> rows = Files.readAllLines(tmp.resolve("tab.txt"));
		assertEquals(2, rows.size());
		// One header and one row per labelled pixel; the row starts with the colour features of
		// pure red and ends with x, y, visit and image name.
		assertTrue(rows.get(1).startsWith("1.0 0.0 0.0 1.0 0.0 0.0 0.0 0.5 1.0 1.0 1.0 54."), rows.get(1));
		assertTrue(rows.get(1).endsWith(" 1 1 V1 e"), rows.get(1));
	}

	@Test
	void stochasticWatershedCountsEdgesOverRuns() {
		// Exactly 100 isolated maxima: every run marks them all, so edges count 500 and markers 0.
		BufferedImage im = gray(20, 20, 100);
		// Maxima of 200 on every even (x,y) of the 20x20 image give 10x10 = 100 isolated peaks on
		// a background of 100.
		for(int y=0; y<20; y+=2) for(int x=0; x<20; x+=2) im.getRaster().setSample(x, y, 0, 200);
		VesselDetectionFM fm = new VesselDetectionFM(null);
		BufferedImage out = ImageNew.Integer(20, 20, 1);
		// The output image is an integer image, because the edge counts exceed 255.
		fm.ComputeNew(im, 0, out, 1);
		assertEquals(0, out.getRaster().getSample(4, 4, 0));
		assertEquals(500, out.getRaster().getSample(5, 4, 0));
		assertEquals(500, out.getRaster().getSample(5, 5, 0));
		// A uniform 5x5 image makes ComputeNew throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> fm.ComputeNew(gray(5, 5, 100), 0, ImageNew.Integer(5, 5, 1), 1));
	}
}
