package softwares.ohsu.breastcancer;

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

import filesAndFolders.fichiersTabules.FichierTabule;
import prideNia.ImageIO;

class BreastTumorsTest {

	@TempDir
	Path tmp;

	/** Logs the characterizer and results of the single features leave in the working directory during the test. */
	final List<String> before = Arrays.asList(new File(".").list());

	@AfterEach
	void cleanLogs() {
		for (File f : new File(".").listFiles((d, n) -> (n.startsWith("Log_MasterCharacterizer_") || n.startsWith("Results_")) && !before.contains(n))) f.delete();
	}

	/**
	 * 13 timepoints of two 12x12 slices: a 4x4 tumour at 20 for TP00-01 (baseline), 20+10t up to TP10, 60 after;
	 * the background stays at 20.
	 */
	static void visit(File visit) throws Exception {
		for (int t=0; t<13; t++) {
			File tp = new File(visit, "T1/TP" + String.format("%02d", t)); tp.mkdirs();
			BufferedImage im = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
			for (int y=0; y<12; y++) for (int x=0; x<12; x++)
				im.getRaster().setSample(x, y, 0, x>3 && x<8 && y>3 && y<8 ? (t<2 ? 20 : t<=10 ? 20+10*t : 60) : 20);
			for (int z=0; z<2; z++) ImageIO.Write(im, tp + "/TP_" + z + ".png", 6);
		}
	}

	static float pixel(Path file) throws Exception {
		return ImageIO.Read(file.toString()).getRaster().getSampleFloat(5, 5, 0);
	}

	@Test
	@Timeout(60)
	void semiQuantitativeMapsThenFeatures() throws Exception {
		visit(tmp.resolve("S01/V1").toFile());
		visit(tmp.resolve("S01/V2").toFile());
		Files.writeString(tmp.resolve("data.txt"), "Subject# Visit# Temporal(s)\nS01 V1 10\nS01 V2 10\n");

		new BreastTumorsFilesPreProcessor().ExtractFromT1(tmp.toString(), new FichierTabule(tmp + "/data.txt", true));
		Path v1 = tmp.resolve("S01/V1");
		// S0 = 20, Smax = TP08 = 100 (still rising over TP06-10), Slast = 60.
		assertEquals(4f, pixel(v1.resolve("IE/IE_0.tif")), 1e-5);
		assertEquals(2f, pixel(v1.resolve("SER/SER_1.tif")), 1e-5);
		assertEquals(-0.4f, pixel(v1.resolve("PIE/PIE_0.tif")), 1e-5);
		assertEquals(100f/60, pixel(v1.resolve("SlopeIn/SlopeIn_0.tif")), 1e-5);
		assertEquals(40f, pixel(v1.resolve("AUC/AUC_0.tif")), 1e-5);
		assertEquals(204f, pixel(v1.resolve("_IE/IE_0.png")));
		assertEquals(102f, pixel(v1.resolve("_AUC/AUC_1.png")));

		String res = tmp + "/features.txt";
		new BreastTumorsCharacterizer().Characterize(tmp.toString(), List.of("_IE"), res, 1);
		List<String> lines = Files.readAllLines(Path.of(res));
		assertEquals(3, lines.size(), lines.toString());
		assertTrue(lines.get(1).startsWith("32.0 6528.0 204.0 ") && lines.get(1).endsWith("S01/V1/_IE\""), lines.get(1));
	}

	/** Nine patients over four visits, one staining; L0 falls by the patient's number at each visit, L1-L3 are noise. */
	@Test
	@Timeout(60)
	void sortedFeaturesThenTripleRegressions() throws Exception {
		java.util.Random r = new java.util.Random(7);
		StringBuilder sb = new StringBuilder("L0 L1 L2 L3 Patient Visit Image\n");
		for (int p=1; p<=9; p++) for (int v=1; v<=4; v++)
			sb.append(100.0-p*v).append(' ').append(r.nextDouble()).append(' ').append(r.nextDouble()).append(' ').append(r.nextDouble())
			  .append(" P").append(p).append(" V").append(v).append(" ER\n");
		Files.createDirectories(tmp.resolve("feat"));
		Files.writeString(tmp.resolve("feat/lbp.txt"), sb.toString());
		StringBuilder sc = new StringBuilder("Patient Score Class\n");
		for (int p=1; p<=8; p++) sc.append("P").append(p).append(' ').append(p*1.5).append(p<4 ? " low\n" : " high\n");
		Files.writeString(tmp.resolve("scores.txt"), sc.toString());

		CharacterizeTumor ct = new CharacterizeTumor();
		ct.SortFeatures(tmp + "/feat", List.of("ER"), List.of("V1", "V2", "V3", "V4"), new FichierTabule(tmp + "/scores.txt", true));
		// P9 has no score and is dropped.
		List<String> v2 = Files.readAllLines(tmp.resolve("feat/SortedFeatures/ER/V2/lbp.txt"));
		assertEquals(9, v2.size());
		assertTrue(v2.get(0).endsWith("\"RCBscore\" \"RCBclass\"") && v2.get(3).endsWith("\"P3\" \"V2\" \"ER\" 4.5 \"low\""), v2.toString());

		FichierTabule gr = ct.ComputeModelisationsGR(tmp + "/feat/SortedFeatures", new weka.classifiers.functions.LinearRegression(), null);
		// 4 triples of features for each of V1V2, V1V3 and V1V4.
		assertEquals(12, gr.Height());
		assertEquals("L0+L1+L2", gr.getValueString(0, 3));
		assertEquals(8, gr.getValueInt(0, 12));
		assertEquals(1, gr.getValueDouble(0, 4), 1e-6);
		assertTrue(gr.getValueDouble(3, 4) < 0.9, "noise only: " + gr.getValueDouble(3, 4));
		// A visit that no map has a folder for.
		assertThrows(NullPointerException.class, () -> ct.ComputeModelisationsGRsingle(tmp + "/feat/SortedFeatures", 5, new weka.classifiers.functions.LinearRegression(), null));
	}

	/** Ten patients, V1 and V2 of one map: F1 falls by half the patient's number, Size rises by twice it; P10 has no target. */
	@Test
	@Timeout(60)
	void singleFeaturesEvaluated() throws Exception {
		for (int v=1; v<=2; v++) {
			StringBuilder sb = new StringBuilder("F1 Size File\n");
			for (int p=1; p<=10; p++)
				sb.append(v==1 ? 10.0+p : 10.0+p/2.0).append(' ').append(v==1 ? 100+p : 100+3*p).append(" /d/P").append(p).append("/V").append(v).append("/ser\n");
			Files.writeString(tmp.resolve("xSER_V" + v + ".txt"), sb.toString());
		}
		StringBuilder t = new StringBuilder("Patient RCB RCBclassBin\n");
		for (int p=1; p<=9; p++) t.append('P').append(p).append(' ').append(p*0.4).append(p<5 ? " Hope\n" : " Other\n");
		Files.writeString(tmp.resolve("t.txt"), t.toString());
		BreastTumorsSingleFeatures sf = new BreastTumorsSingleFeatures();

		sf.EvalutateFeatures(tmp.toString(), new weka.classifiers.functions.LinearRegression(), null, new FichierTabule(tmp + "/t.txt", true));
		FichierTabule r = new FichierTabule("Results_LinearRegressionxSER.txt", true);
		// Leave-one-out predictions of RCB/4 for P1-P9, then the feature, the map and Pearson.
		assertEquals(2, r.Height());
		assertEquals(0.9, r.getValueDouble(1, 8), 1e-6);
		assertEquals("Size", r.getValueString(1, 9));
		assertEquals("SER", r.getValueString(1, 10));
		assertEquals(1, r.getValueDouble(0, 11), 1e-6);

		sf.EvalutateFeaturesClassification(tmp.toString(), new weka.classifiers.trees.J48(), null, new FichierTabule(tmp + "/t.txt", true));
		// Each feature's count of predictions, its map, then 8 of the 9 patients classified right.
		List<String> c = Files.readAllLines(Path.of("Results_J48xSER.txt"));
		assertEquals(3, c.size());
		assertTrue(c.get(1).startsWith("9 \"F1\" \"SER\" 88.88"), c.get(1));
	}

	@Test
	void errorPaths() throws Exception {
		BreastTumorsFilesPreProcessor pre = new BreastTumorsFilesPreProcessor();
		Files.writeString(tmp.resolve("data.txt"), "Subject# Visit# Temporal(s)\nS02 V1 10\n");
		FichierTabule data = new FichierTabule(tmp + "/data.txt", true);
		assertThrows(IllegalArgumentException.class, () -> pre.ExtractFromT1(tmp + "/missing", data));
		// A visit without T1 is counted and skipped; a visit with no row in the table, under the tumour
		// name nor under its subject, stops the run.
		Files.createDirectories(tmp.resolve("S01_L1/V1"));
		Files.createDirectories(tmp.resolve("S01_L1/V2/T1"));
		assertThrows(IllegalStateException.class, () -> pre.ExtractFromT1(tmp.toString(), data));
		// Every patient needs both visits.
		Files.delete(tmp.resolve("S01_L1/V2/T1")); Files.delete(tmp.resolve("S01_L1/V2"));
		assertThrows(IllegalArgumentException.class, () -> new BreastTumorsCharacterizer().Characterize(tmp.toString(), List.of("_IE"), tmp + "/f.txt", 1));
	}
}
