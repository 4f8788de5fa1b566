/*
 * Runs the ImmunoGold steps on tiny synthetic gray images. Noise maps are built from pixels that
 * repeat across images, and ground-truth masks come from coloured annotations. Candidate rows are
 * classified leave-one-image-out and boxed, then evaluated. The first test chains every step on
 * one instance, over box/image folder trees under a temporary directory. A second test converts a
 * tif to a one-band png and boxes only the selected rows of a table. Maps and logs written to the
 * working directory are removed after each test.
 */
package softwares.ohsu.keck.golds;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import dataMining.classifiers.GenericClassifier;
import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;
import weka.classifiers.lazy.IBk;

class ImmunoGoldTest {

	// NoiseDetection writes its two maps, and every run its log, in the working directory.
	@AfterEach
	void cleanWorkingDirectory() {
		// The filter matches the log prefix and exactly the two noise map names, so any other file
		// in the working directory is kept.
		for(File f : new File(".").listFiles((d, n) -> n.startsWith("Log_ImmunoGold_") || n.matches("Noise(Black|White)\\.png"))) f.delete();
	}

	/**
	 * Every sample of the 20x16 single-band image is set to v, so callers pass a value in 0..255.
	 */
	private static BufferedImage gray(int v) {
		BufferedImage im = new BufferedImage(20, 16, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<16; ++y) for(int x=0; x<20; ++x) im.getRaster().setSample(x, y, 0, v);
		return im;
	}

	@Test
	@Timeout(60)
	void groundTruthNoiseClassificationEvaluation(@TempDir Path tmp) throws Exception {
		File box = tmp.resolve("orig/box1").toFile(); box.mkdirs();
		for(String n : new String[] {"a", "b", "c"}) {
			BufferedImage im = gray(128);
			im.getRaster().setSample(1, 1, 0, 5);	// always black: noise
			im.getRaster().setSample(2, 1, 0, n.equals("a") ? 250 : 128);	// white once only
			ImageIO.Write(im, box + "/" + n + "_SEM.png", 6);
		}
		ImmunoGold ig = new ImmunoGold(null);
		// The three images differ only at (2,1): (1,1) is dark in all of them, while (2,1) is
		// bright in image a alone.
		ig.NoiseDetection(tmp.resolve("orig").toString(), "SEM", 10, 1);
		// Pixel (1,1), dark in every image, is expected in the black map, and the flat background
		// at (5,5) is not.
		assertTrue(ImageIO.Read("NoiseBlack.png").getRaster().getSample(1, 1, 0) > 0);
		assertEquals(0, ImageIO.Read("NoiseBlack.png").getRaster().getSample(5, 5, 0));
		assertEquals(0, ImageIO.Read("NoiseWhite.png").getRaster().getSample(2, 1, 0));

		// Ground truth: the colored annotations of a gray picture.
		File ann = tmp.resolve("ann/box1").toFile(); ann.mkdirs();
		BufferedImage col = new BufferedImage(20, 16, BufferedImage.TYPE_3BYTE_BGR);
		// A 3x3 red square covers x and y in 4..6 on a gray field, so (5,5) lies inside it and
		// (10,10) outside.
		for(int y=0; y<16; ++y) for(int x=0; x<20; ++x) col.setRGB(x, y, x>=4 && x<7 && y>=4 && y<7 ? 0xFF2020 : 0x808080);
		ImageIO.Write(col, ann + "/a_SEM.png", 6);
		ImageIO.Write(gray(3), ann + "/gray.png", 6);	// one band: counted as a problem, nothing written
		ig.GroundTruthExtraction(tmp.resolve("ann").toString(), tmp.resolve("gt").toString());
		BufferedImage gt = ImageIO.Read(tmp.resolve("gt/box1/a_SEM.png").toString());
		assertNotEquals(0, gt.getRaster().getSample(5, 5, 0));
		assertEquals(0, gt.getRaster().getSample(10, 10, 0));
		assertFalse(tmp.resolve("gt/box1/gray.png").toFile().exists());

		// Candidates of three images: each image is classified by a model trained on the two others.
		String[] names = {"f1", "f2", "box", "image", "number", "posx", "posy", "width", "height", "magnification", "Class"};
		FichierTabule data = new FichierTabule(18, new int[] {1, 1, 2, 2, 0, 0, 0, 0, 0, 1, 2}, "candidates");
		data.setColumnsNames(names);
		// Rows with r%3 != 0 are Gold, 12 of 18. Gold rows have f1 near 10 and f2 0.2, Other rows
		// f1 near 1 and f2 5 or 6, so the classes lie far apart.
		for(int r=0; r<18; ++r) {
			boolean gold = r%3 != 0;
			data.setValue(r, 0, (gold ? 10. : 1.) + r%3 * 0.1);
			data.setValue(r, 1, gold ? 0.2 : 5. + r%2);
			data.setValue(r, 2, "box1");
			// r/6 picks image a, b or c, six rows each; posx cycles 2, 4, ..., 12 with r%6.
			data.setValue(r, 3, "abc".charAt(r/6) + "_SEM.png");
			data.setValue(r, 4, r);
			data.setValue(r, 5, 2 + r%6 * 2);
			data.setValue(r, 6, 2);
			data.setValue(r, 7, 1);
			data.setValue(r, 8, 2);
			// Only image a (rows 0..5) has magnification 2; the evaluation curves below group on
			// it.
			data.setValue(r, 9, r < 6 ? 2. : 4.);
			data.setValue(r, 10, gold ? "Gold" : "Other");
		}
		data.TargetNominal("Class");
		// IBk is Weka's k-nearest-neighbour learner. Each image is predicted by a model fitted on
		// the 12 rows of the other two.
		FichierTabule res = ig.Classification(tmp.resolve("orig").toString(), List.of(new GenericClassifier(new IBk())), data,
				tmp.resolve("draw").toString(), true, 1);
		int prob = res.ColumnNumber("Probability"), pred = res.ColumnNumber("Prediction");
		for(int r=0; r<18; ++r) {
			assertEquals(r%3 != 0 ? "Gold" : "Other", res.getValueString(r, pred), "row " + r);
			// With the classes well apart, the probability is expected near 1 for Gold rows and
			// near 0 for Other rows.
			assertEquals(r%3 != 0 ? 1. : 0., res.getValueDouble(r, prob), 0.1);
		}
		BufferedImage drawn = ImageIO.Read(tmp.resolve("draw/box1/a_SEM.png").toString());
		// Row 1 sits at posx 4, posy 2 and row 0 at posx 2, so these pixels lie on their boxes.
		assertEquals(0xFF0000, drawn.getRGB(4, 2) & 0xFFFFFF);	// gold (row 1): red box
		assertEquals(0x00FFFF, drawn.getRGB(2, 2) & 0xFFFFFF);	// other (row 0): cyan box

		tmp.resolve("eval").toFile().mkdirs();
		ig.Evaluate(res, tmp.resolve("eval").toString());
		String info = Files.readString(tmp.resolve("eval/Informations.txt"));
		// All 18 rows are predicted right: 12 Gold give TP 12, 6 Other give TN 6.
		assertTrue(info.contains("Global:\nTP: 12\nTN: 6\nFN: 0\nFP: 0"), info);
		List<String> curves = Files.readAllLines(tmp.resolve("eval/Curves.txt"));
		assertEquals(4, curves.size(), curves.toString());
		// At magnification 2, image a has Gold rows 1, 2, 4, 5 and Other rows 0, 3, which gives
		// the leading counts 4 and 2.
		assertTrue(curves.get(1).startsWith("2.0 4 2 0 0 1.0 1.0"), curves.toString());
	}

	/** A colour tif converted to a one-band png, then the selected candidates boxed on it (row 2 is not selected). */
	@Test
	void convertThenDrawSelection(@TempDir Path tmp) throws Exception {
		File box = tmp.resolve("box1").toFile(); box.mkdirs();
		BufferedImage col = new BufferedImage(30, 20, BufferedImage.TYPE_3BYTE_BGR);
		for(int y=0; y<20; ++y) for(int x=0; x<30; ++x) col.setRGB(x, y, 0x646464);
		ImageIO.Write(col, box + "/a_SEM.tif", ImageIO.ExtensionToType("tif"));
		ImmunoGold ig = new ImmunoGold(null);
		ig.FolderConverter(box.getPath());
		assertEquals(1, ImageIO.Read(box + "/a_SEM.png").getRaster().getNumBands());

		FichierTabule sel = new FichierTabule(3, new int[] {2, 2, 0, 0, 0, 0}, "selection");
		sel.setColumnsNames(new String[] {"box", "image", "posx", "posy", "width", "height"});
		for(int r=0; r<3; ++r) {
			sel.setValue(r, 0, "box1");
			sel.setValue(r, 1, "a_SEM.png");
			sel.setValue(r, 2, 2 + r*8);
			sel.setValue(r, 3, 2);
			sel.setValue(r, 4, 3);
			sel.setValue(r, 5, 3);
		}
		sel.SelectAll();
		sel.setSelected(2, false);
		ig.DrawSelection(sel, tmp.toString(), tmp + "/drawn");
		BufferedImage drawn = ImageIO.Read(tmp + "/drawn/box1/a_SEM.png");
		assertEquals(0xFF0000, drawn.getRGB(2, 2) & 0xFFFFFF);
		assertEquals(0xFF0000, drawn.getRGB(10, 2) & 0xFFFFFF);
		assertEquals(0x646464, drawn.getRGB(18, 2) & 0xFFFFFF);
	}
}
