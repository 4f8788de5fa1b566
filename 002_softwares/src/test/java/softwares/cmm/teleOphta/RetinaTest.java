package softwares.cmm.teleOphta;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
}
