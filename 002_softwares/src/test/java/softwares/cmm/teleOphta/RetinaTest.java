package softwares.cmm.teleOphta;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.fichiersTabules.FichierTabule;
import prideNia.ImageIO;

class RetinaTest {

	private static BufferedImage gray(int w, int h, int v) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<h; ++y) for(int x=0; x<w; ++x) im.getRaster().setSample(x, y, 0, v);
		return im;
	}

	private static void gif(BufferedImage im, File f) throws Exception {
		BufferedImage bin = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		bin.getGraphics().drawImage(im, 0, 0, null);
		f.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(bin, "gif", f);
	}

	@Test
	void vesselDetectionKeepsPixelsAboveTheLocalMean() {
		BufferedImage im = gray(15, 15, 50);
		for(int y=0; y<15; ++y) im.getRaster().setSample(7, y, 0, 200);
		AdaptativeLocalMeanVesselDetection almvd = new AdaptativeLocalMeanVesselDetection();
		int[][] radius = new int[15][15];
		for(int[] r : radius) java.util.Arrays.fill(r, 1);
		radius[0][0] = 0;
		almvd.Parameters(radius, false);
		BufferedImage res = almvd.Filter(im, 1);
		assertEquals(1, res.getRaster().getSample(7, 7, 0));
		assertEquals(0, res.getRaster().getSample(3, 7, 0));
		assertEquals(0, res.getRaster().getSample(0, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> new AdaptativeLocalMeanVesselDetection().Filter(im, 1));
	}

	@Test
	void preProcessingIsolatesChannel(@TempDir Path tmp) throws Exception {
		BufferedImage rgb = new BufferedImage(12, 10, BufferedImage.TYPE_3BYTE_BGR);
		for(int y=2; y<8; ++y) for(int x=2; x<10; ++x) rgb.setRGB(x, y, 0x80C040);
		File visit = tmp.resolve("src/visit1").toFile(); visit.mkdirs();
		ImageIO.Write(rgb, new File(visit, "eye.png").getAbsolutePath(), 6);

		new IsolateChannel().Isolate(tmp.resolve("src").toString(), tmp.resolve("green").toString(), 1, " G");
		BufferedImage g = ImageIO.Read(tmp.resolve("green/visit1/eye G.png").toString());
		assertEquals(1, g.getRaster().getNumBands());
		assertEquals(0xC0, g.getRaster().getSample(5, 5, 0));

		// The background cleaner keeps the biggest bright field and blacks out isolated specks.
		BufferedImage eye = new BufferedImage(60, 60, BufferedImage.TYPE_3BYTE_BGR);
		for(int y=0; y<60; ++y) for(int x=0; x<60; ++x) if((x-30)*(x-30) + (y-30)*(y-30) < 400) eye.setRGB(x, y, 0x806040);
		eye.setRGB(2, 2, 0xFFFFFF);
		BufferedImage clean = new BackGroundCleaner().Clean(eye, 30, false, 1);
		assertEquals(0x806040, clean.getRGB(30, 30) & 0xFFFFFF);
		assertEquals(0, clean.getRGB(2, 2) & 0xFFFFFF);
	}

	@Test
	void lesionsAreBinarisedFromPureWhite(@TempDir Path tmp) throws Exception {
		BufferedImage gt = new BufferedImage(6, 4, BufferedImage.TYPE_3BYTE_BGR);
		gt.setRGB(1, 1, 0xFFFFFF);
		gt.setRGB(2, 1, 0xFFFFFE);
		File visit = tmp.resolve("gt/v1").toFile(); visit.mkdirs();
		ImageIO.Write(gt, new File(visit, "l.png").getAbsolutePath(), 6);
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
		gt.getRaster().setSample(1, 1, 0, 255);
		gt.getRaster().setSample(2, 1, 0, 255);
		det.getRaster().setSample(1, 1, 0, 255);
		det.getRaster().setSample(3, 3, 0, 255);
		gif(gt, new File(drive, "test/1st_manual/01_manual1.gif"));
		gif(mask, new File(drive, "test/mask/01_test_mask.gif"));
		File dets = tmp.resolve("det").toFile(); dets.mkdirs();
		ImageIO.Write(det, new File(dets, "01_test V.png").getAbsolutePath(), 6);

		new EvaluateVesselDetection().EvaluateOnDrive(dets.getAbsolutePath(), " V", drive.getAbsolutePath());
		File[] res = dets.listFiles((d, n) -> n.startsWith("EvaluationVesselDetection V"));
		assertEquals(1, res.length);
		List<String> lines = Files.readAllLines(res[0].toPath());
		assertTrue(lines.contains("1 13 1 1 => 0.5 0.07142857142857142 0.875 01_test"), lines.toString());
		assertTrue(new File(dets, "01_test V - Differences.png").isFile());

		// Images of visits without lesion get an all-black mask of the same size.
		new BlackImageForNoLesion().Compute(tmp.toString(), tmp.resolve("black").toString());
		BufferedImage black = ImageIO.Read(tmp.resolve("black/det/01_test V.png").toString());
		assertEquals(4, black.getWidth());
		assertEquals(0, black.getRaster().getSample(1, 1, 0));
	}

	@Test
	void evaluationWithoutGroundTruthFolderFails(@TempDir Path tmp) {
		assertThrows(NullPointerException.class, () -> new EvaluateVesselDetection().EvaluateOnDrive(tmp.toString(), "", tmp.resolve("none").toString()));
	}

	private static FichierTabule table(Path tmp, String name, String text, boolean... noHeader) throws Exception {
		Files.writeString(tmp.resolve(name), text);
		return new FichierTabule(tmp.resolve(name).toString(), noHeader.length == 0);
	}

	@Test
	void exudatePixelsAreScoredPerMaskComponent(@TempDir Path tmp) throws Exception {
		BufferedImage im = new BufferedImage(4, 3, BufferedImage.TYPE_3BYTE_BGR), mask = gray(4, 3, 0);
		int[][] px = {{0,0,0xC80000},{1,0,0xC80000},{3,1,0xFFFFFF},{3,2,0xFFFFFF}};
		for(int[] p : px) { im.setRGB(p[0], p[1], p[2]); mask.getRaster().setSample(p[0], p[1], 0, 255); }
		new File(tmp.toFile(), "src/v1").mkdirs(); new File(tmp.toFile(), "mask/v1").mkdirs();
		ImageIO.Write(im, tmp + "/src/v1/e.png", 6);
		ImageIO.Write(mask, tmp + "/mask/v1/e.png", 6);
		// Random forest features start with red chromaticity r/sum: 1 for red (class 0), 1/3 for white.
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<20; i++) sb.append(i%2==0 ? "1.0" : "0.333").append(" 0.5".repeat(10)).append(i%2==0 ? " 0\n" : " 1\n");
		new ClassifyPixelsExsudats().Classify(tmp.resolve("src").toFile(), tmp.resolve("mask").toFile(), new weka.classifiers.trees.RandomForest(),
			table(tmp, "learn.txt", sb.toString(), false), tmp + "/out", tmp + "/out.xml", false);
		String xml = Files.readString(tmp.resolve("out.xml"));
		assertTrue(xml.contains("xcentre=\"1\" ycentre=\"0\" area=\"2\" average=\"1.0\""), xml);
		assertTrue(xml.contains("xcentre=\"3\" ycentre=\"2\" area=\"2\" average=\"0.0\""), xml);
		BufferedImage res = ImageIO.Read(tmp + "/out/v1/e.png");
		assertEquals(255, res.getRaster().getSample(0, 0, 0));
		assertEquals(0, res.getRaster().getSample(3, 1, 0));
	}

	@Test
	void exudateCandidatesAreScoredFromCharacteristics(@TempDir Path tmp) throws Exception {
		File visit = new File(tmp.toFile(), "chars/P01/V1"); visit.mkdirs();
		Files.writeString(new File(visit, "e.txt").toPath(), "0.9 3 1 1 4\n0.1 7 2 2 1\n");
		new File(tmp.toFile(), "im/P01/V1").mkdirs();
		ImageIO.Write(gray(4, 3, 0), tmp + "/im/P01/V1/e.png", 6);
		StringBuilder sb = new StringBuilder("\"f1\" \"f2\" \"Class\"\n");
		for(int i=0; i<20; i++) sb.append(i%2==0 ? "0.1 7 0\n" : "0.9 3 1\n");
		new ClassifyPixelsExsudats().ClassifyFromCharOphDiat(tmp.resolve("chars").toFile(), tmp.resolve("im").toFile(), table(tmp, "learn.txt", sb.toString()),
			List.of(), List.of("cx", "cy", "area"), new String[]{"f1", "f2", "cx", "cy", "area"}, table(tmp, "sr.txt", "\"f1\" \"f2\" \"Score\"\n1 1 0.9\n"),
			new weka.classifiers.trees.RandomForest(), tmp + "/out", "cx", "cy", "area", false, "", "");
		String xml = Files.readString(tmp.resolve("out/P01/P01.xml"));
		assertTrue(xml.contains("xcentre=\"1\" ycentre=\"1\" area=\"4\" risk=\"1.0\""), xml);
		assertTrue(xml.contains("xcentre=\"2\" ycentre=\"2\" area=\"1\" risk=\"0.0\""), xml);
		BufferedImage res = ImageIO.Read(tmp + "/out/P01/V1/e.png");
		assertEquals(255, res.getRaster().getSample(1, 1, 0));
		assertEquals(0, res.getRaster().getSample(2, 2, 0));
	}

	@Test
	void pixelRowsAreTurnedBackIntoProbabilityImages(@TempDir Path tmp) throws Exception {
		new File(tmp.toFile(), "im/V1").mkdirs();
		for(String n : new String[]{"a", "b"}) ImageIO.Write(gray(3, 2, 0), tmp + "/im/V1/" + n + ".png", 6);
		StringBuilder rows = new StringBuilder("\"f1\" \"coordX\" \"coordY\" \"Visit\" \"Image\" \"Class\"\n");
		for(int i=0; i<12; i++) rows.append(i%2==0 ? "0.1 " : "0.9 ").append(i%3 + " " + i/3%2).append(i<6 ? " \"V1\" \"a.png\" " : " \"V1\" \"b.png\" ").append(i%2 + "\n");
		StringBuilder sr = new StringBuilder("\"f1\" \"Score\"\n");
		for(int i=0; i<100; i++) sr.append("1 0.").append(i).append("\n");
		List<String> del = List.of("coordX", "coordY", "Visit", "Image");
		new SRtoImage().Process(table(tmp, "w.txt", rows.toString()), del, table(tmp, "sr.txt", sr.toString()), new weka.classifiers.trees.J48(), tmp + "/im", tmp + "/full");
		// Validation trains on the other image and stores the probability of class 1 instead of 0.
		new SRtoImage().ProcessWithValidation(table(tmp, "w.txt", rows.toString()), del, table(tmp, "sr.txt", sr.toString()), new weka.classifiers.trees.J48(), tmp + "/im", tmp + "/val");
		BufferedImage full = ImageIO.Read(tmp + "/full/SRtoImage/V1/b.png"), val = ImageIO.Read(tmp + "/val/SRtoImage/V1/b.png");
		assertEquals(255, full.getRaster().getSample(0, 0, 0));
		assertEquals(0, full.getRaster().getSample(1, 0, 0));
		assertEquals(0, val.getRaster().getSample(0, 0, 0));
		assertEquals(255, val.getRaster().getSample(1, 0, 0));
		assertTrue(Files.readAllLines(tmp.resolve("val/SRtoImage/Result.txt")).contains("0.9 1 0 \"V1\" \"b.png\" 1 0.0 1.0 \"1\""));
	}

	@Test
	void iterativeDetectionThresholdsTheGaborResponses(@TempDir Path tmp) throws Exception {
		// Drive geometry (height 584) with its mask two folders up; dark cross-shaped vessels on the green channel.
		BufferedImage im = new BufferedImage(48, 584, BufferedImage.TYPE_3BYTE_BGR), mask = new BufferedImage(48, 584, BufferedImage.TYPE_BYTE_BINARY);
		for(int y=0; y<584; y++) for(int x=0; x<48; x++) {
			im.setRGB(x, y, Math.abs(x-24) < 2 || Math.abs(y-300) < 2 ? 0x803C20 : 0xC08040);
			mask.getRaster().setSample(x, y, 0, x>2 && x<45 && y>2 && y<581 ? 1 : 0);
		}
		new File(tmp.toFile(), "images").mkdirs(); new File(tmp.toFile(), "mask").mkdirs();
		ImageIO.Write(im, tmp + "/images/01_test.png", 6);
		javax.imageio.ImageIO.write(mask, "gif", new File(tmp.toFile(), "mask/01_test_mask.gif"));
		VesselDetectionIter vd = new VesselDetectionIter(null);
		vd.nbIteration = 1;
		vd.computepreprocessing = vd.computegabors = vd.computegabormedmean = vd.computeresult = true;
		vd.ExtractVesselsForOneFolder(tmp.resolve("images").toFile(), false, "", "", tmp + "/out", false, 2);
		assertEquals(0, vd.nbErrors);
		BufferedImage res = ImageIO.Read(tmp + "/out/Iter00/01_test - Result Median 80.png");
		assertEquals(1, res.getRaster().getSample(24, 100, 0));
		assertEquals(1, res.getRaster().getSample(10, 300, 0));
		assertEquals(0, res.getRaster().getSample(10, 100, 0));
	}

	@Test
	void watershedLinesFollowTheVesselNetwork() {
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
		assertEquals(255, lines.getRaster().getSample(15, 8, 0));
		assertEquals(255, lines.getRaster().getSample(12, 5, 0));
		assertEquals(0, lines.getRaster().getSample(12, 8, 0));
	}
}
