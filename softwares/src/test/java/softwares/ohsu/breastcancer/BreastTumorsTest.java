package softwares.ohsu.breastcancer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;

class BreastTumorsTest {

	@TempDir
	Path tmp;

	/** Logs, tables and the Result folder the programs leave in the working directory during the test. */
	final List<String> before = Arrays.asList(new File(".").list());

	@AfterEach
	void cleanLogs() {
		// Everything absent from the listing is deleted, including the Result folder and the logs.
		for (File f : new File(".").listFiles((d, n) -> !before.contains(n))) FilesFolders.Delete(f);
	}

	/** An 8x8 gray image with the square [a, b]x[a, b] at v, 0 elsewhere. */
	static void square(Path file, int a, int b, int v) throws Exception {
		Files.createDirectories(file.getParent());
		BufferedImage im = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		for (int y=a; y<=b; y++) for (int x=a; x<=b; x++) im.getRaster().setSample(x, y, 0, v);
		ImageIO.Write(im, file.toString(), 6);
	}

	static List<String> list(Path dir) {
		// File.list gives no order, so the names are sorted before comparison.
		String[] l = dir.toFile().list(); Arrays.sort(l); return Arrays.asList(l);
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
		// The tumour has 16 pixels x 2 slices = 32, and 6528 = 32 x 204. There is one row per
		// visit after the header.
		assertTrue(lines.get(1).startsWith("32.0 6528.0 204.0 ") && lines.get(1).endsWith("S01/V1/_IE\""), lines.get(1));
	}

	/** Nine patients over four visits, one staining; L0 falls by the patient's number at each visit, L1-L3 are noise. */
	@Test
	@Timeout(60)
	void sortedFeaturesThenTripleRegressions() throws Exception {
		// Fixed seeds keep the noise columns, and so the thresholds below, reproducible.
		java.util.Random r = new java.util.Random(7);
		StringBuilder sb = new StringBuilder("L0 L1 L2 L3 Patient Visit Image\n");
		// L0 = 100-p*v, so the V1 to Vk difference is p*(k-1), proportional to the score 1.5p.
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
		// The 9 lines are the header plus the 8 scored patients.
		assertEquals(9, v2.size());
		assertTrue(v2.get(0).endsWith("\"RCBscore\" \"RCBclass\"") && v2.get(3).endsWith("\"P3\" \"V2\" \"ER\" 4.5 \"low\""), v2.toString());

		FichierTabule gr = ct.ComputeModelisationsGR(tmp + "/feat/SortedFeatures", new weka.classifiers.functions.LinearRegression(), null);
		// 4 triples of features for each of V1V2, V1V3 and V1V4.
		assertEquals(12, gr.Height());
		assertEquals("L0+L1+L2", gr.getValueString(0, 3));
		// Column 12 holds the 8 scored patients.
		assertEquals(8, gr.getValueInt(0, 12));
		assertEquals(1, gr.getValueDouble(0, 4), 1e-6);
		// Row 3 is L1+L2+L3.
		assertTrue(gr.getValueDouble(3, 4) < 0.9, "noise only: " + gr.getValueDouble(3, 4));
		// Each triple split into one row per feature, then named after its method.
		ct.SperateFeatures(gr);
		// Result tables are written to the working directory and removed by cleanLogs.
		FichierTabule sep = new FichierTabule("result_Features.txt", true);
		assertEquals(36, sep.Height());
		// Row 5 is the third feature of the second triple, L0+L1+L3.
		assertEquals("L3", sep.getValueString(5, 3));
		assertEquals("lbp_L2", new FichierTabule("result_MethodFeatures.txt", true).getValueString(2, 3));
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
		// P1-P4 are Hope and P5-P9 are Other.
		for (int p=1; p<=9; p++) t.append('P').append(p).append(' ').append(p*0.4).append(p<5 ? " Hope\n" : " Other\n");
		Files.writeString(tmp.resolve("t.txt"), t.toString());
		BreastTumorsSingleFeatures sf = new BreastTumorsSingleFeatures();

		sf.EvalutateFeatures(tmp.toString(), new weka.classifiers.functions.LinearRegression(), null, new FichierTabule(tmp + "/t.txt", true));
		FichierTabule r = new FichierTabule("Results_LinearRegressionxSER.txt", true);
		// Leave-one-out predictions of RCB/4 for P1-P9, then the feature, the map and Pearson.
		assertEquals(2, r.Height());
		// Columns 0-8 are P1-P9, and P9's RCB/4 is 9 x 0.4 / 4 = 0.9.
		assertEquals(0.9, r.getValueDouble(1, 8), 1e-6);
		assertEquals("Size", r.getValueString(1, 9));
		assertEquals("SER", r.getValueString(1, 10));
		assertEquals(1, r.getValueDouble(0, 11), 1e-6);

		sf.EvalutateFeaturesClassification(tmp.toString(), new weka.classifiers.trees.J48(), null, new FichierTabule(tmp + "/t.txt", true));
		// Each feature's count of predictions, its map, then 8 of the 9 patients classified right.
		List<String> c = Files.readAllLines(Path.of("Results_J48xSER.txt"));
		assertEquals(3, c.size());
		// 88.88 is 8/9 as a percent.
		assertTrue(c.get(1).startsWith("9 \"F1\" \"SER\" 88.88"), c.get(1));
	}

	/** Two visits of 3 timepoints x 2 slices, timepoint-major, slice s of timepoint t at 10t+s. */
	@Test
	@Timeout(60)
	void t1SeriesSplitIntoTimepointsThenCleared() throws Exception {
		// ProcessT1 starts working at the tumour S13_L2.
		for (int v=1; v<=2; v++) for (int i=0; i<6; i++) square(tmp.resolve("T1/S13_L2/V" + v + "/dce_concat/im_" + i + ".png"), 0, 7, 10*(i/2) + i%2);
		// These folders show which outputs the deletions keep.
		for (String d : new String[] {"IE", "_AUC", "Mask"}) Files.createDirectories(tmp.resolve("res/S13_L2/V1/" + d));
		Files.writeString(tmp.resolve("data.txt"), "Subject# Visit# Slice Timepoints\nS13_L2 V1 2 3\nS13_L2 V2 2 3\n");
		BreastTumorsFilesPreProcessor pre = new BreastTumorsFilesPreProcessor();

		pre.ProcessT1(tmp + "/T1", new FichierTabule(tmp + "/data.txt", true), tmp + "/res");
		assertEquals(List.of("TP0", "TP1", "TP2"), list(tmp.resolve("res/S13_L2/V2/T1")));
		assertEquals(21f, pixel(tmp.resolve("res/S13_L2/V2/T1/TP2/TP2_1.png")));

		pre.DeleteT1(tmp + "/res");
		pre.DeleteExtractions(tmp + "/res");
		// Only Mask survives both deletions.
		assertEquals(List.of("Mask"), list(tmp.resolve("res/S13_L2/V1")));
		assertEquals(List.of(), list(tmp.resolve("res/S13_L2/V2")));
	}

	/** IE slices 2-3 of S01's tumour L1 and slices 0-1 of S02, each slice at 10 x (its number+1). */
	@Test
	@Timeout(60)
	void mapSlicesSortedThenNumbered() throws Exception {
		for (int v=1; v<=2; v++) for (int i=0; i<2; i++) {
			// A tumour folder L1 is merged into S01_L1. Only the _IE files are sorted.
			square(tmp.resolve("src/S01/V" + v + "/L1/IE_" + (i+2) + "_IE.png"), 0, 7, 10*(i+3));
			square(tmp.resolve("src/S01/V" + v + "/L1/IE_" + (i+2) + "_SER.png"), 0, 7, 1);
			square(tmp.resolve("src/S02/V" + v + "/IE_" + i + "_IE.png"), 0, 7, 10*(i+1));
		}
		BreastTumorsFilesPreProcessor pre = new BreastTumorsFilesPreProcessor();
		pre.SortImages(tmp + "/src", List.of("IE"), tmp + "/sorted");
		Path s01 = tmp.resolve("sorted/S01_L1/V2/IE"), s02 = tmp.resolve("sorted/S02/V1/IE");
		assertEquals(List.of("IE_2_IE.png", "IE_3_IE.png"), list(s01));

		// Black 320x320 slices complete each visit up to its count of slices, numbers get 3 digits.
		Files.writeString(tmp.resolve("data.txt"), "Subject# Visit# Slice\nS01 V1 4\nS01 V2 4\nS02 V1 3\nS02 V2 3\n");
		pre.AddMissingImages(tmp + "/sorted", List.of("IE"), new FichierTabule(tmp + "/data.txt", true));
		assertEquals(List.of("IE_001_IE.png", "IE_002_IE.png", "IE_003_IE.png", "IE_004_IE.png"), list(s01));
		// Numbers are padded to 3 digits, not shifted, so slice 2 keeps 30. Gaps are filled black.
		assertEquals(30f, pixel(s01.resolve("IE_002_IE.png")));
		assertEquals(0f, pixel(s01.resolve("IE_004_IE.png")));
		assertEquals(320, ImageIO.Read(s01.resolve("IE_001_IE.png").toString()).getWidth());

		// Slice 000 becomes the last one.
		pre.DeleteImages000andAddLasts(tmp + "/sorted", List.of("IE"));
		assertEquals(List.of("IE_001_IE.png", "IE_002_IE.png", "IE_003_IE.png", "IE_004_IE.png"), list(s02));
		// S02's slice 0, which holds 10, becomes 004.
		assertEquals(10f, pixel(s02.resolve("IE_004_IE.png")));
		// S01 had no 000 and is left as it was.
		assertEquals(30f, pixel(s01.resolve("IE_002_IE.png")));
	}

	/** Four IE slices at 100+10z; the masks keep [2, 5]x[2, 5] of every slice. */
	@Test
	@Timeout(60)
	void mapsMaskedThenTrainingAndTestSets() throws Exception {
		for (String p : new String[] {"SBC1", "SBC2"}) for (int z=0; z<4; z++) {
			square(tmp.resolve("maps/" + p + "/V1/_IE/IE_" + z + ".png"), 0, 7, 100 + 10*z);
			square(tmp.resolve("masks/" + p + "/V1/_chiFXL3/m_" + z + ".png"), 2, 5, 255);
			square(tmp.resolve("masks/" + p + "/V1/_chiFXL/m_" + z + ".png"), 2, 5, 255);
		}
		BreastTumorsFilesPreProcessor pre = new BreastTumorsFilesPreProcessor();
		// The masked maps go to Result in the working directory.
		pre.MaskSemiQuantitative(tmp + "/maps", tmp + "/masks");
		BufferedImage m = ImageIO.Read("Result/SBC1/V1/_IE/IE_1.png");
		// Slice 1 holds 110 inside [2, 5] and 0 outside.
		assertEquals(110, m.getRaster().getSample(5, 5, 0));
		assertEquals(0, m.getRaster().getSample(1, 1, 0));

		// The 4x4x4 box of the mask, scaled to 4^3, with a margin of 2 on each side.
		pre.FromImagesToTrainingSet("Result", tmp + "/masks", 4, tmp + "/train");
		// 8 slices = 4 slices of the box + 2 + 2 of margin.
		assertEquals(8, list(tmp.resolve("train/_IE/V1/SBC2")).size());
		// Slide_3 is box slice 1, which holds 110.
		assertEquals(110f, pixel(tmp.resolve("train/_IE/V1/SBC1/Slide_3.png")));

		pre.ExtractTestSetFromTrainingSet(tmp + "/train", List.of("SBC2"), tmp + "/test");
		// The test patients are moved out of the training set.
		assertEquals(List.of("SBC1"), list(tmp.resolve("train/_IE/V1")));
		assertEquals(List.of("SBC2"), list(tmp.resolve("test/_IE/V1")));
		assertEquals(8, list(tmp.resolve("test/_IE/V1/SBC2")).size());
	}

	/** Two IE slices at 100 in [1, 2]^2 for V1 and [1, 4]^2 for V2; masks on [2, 3]^2, V2's _chiFXR3 on [2, 4]^2. */
	@Test
	@Timeout(60)
	void masksComparedThenBoxesAndMaskedFeatures() throws Exception {
		for (int v=1; v<=2; v++) for (int z=0; z<2; z++) {
			Path visit = tmp.resolve("S01/V" + v);
			square(visit.resolve("_IE/IE_" + z + ".png"), 1, 2*v, 100);
			for (String m : new String[] {"_chiFXL", "_chiFXR2", "_chiFXR3"})
				square(visit.resolve(m + "/m_" + z + ".png"), 2, v==2 && m.equals("_chiFXR3") ? 4 : 3, 255);
		}
		BreastTumorsCharacterizer c = new BreastTumorsCharacterizer();
		c.CompareMasks(tmp.toString());
		File log = new File(".").listFiles((d, n) -> n.startsWith("Log_BreastTumorsCharacterizer_") && !before.contains(n))[0];
		String l = Files.readString(log.toPath());
		// Only V2's _chiFXR3 differs, so only pairs with _chiFXR3 are logged. _chiFXL and _chiFXR2
		// always agree.
		assertTrue(l.indexOf("S01/V1") < l.indexOf("S01/V2") && l.indexOf("S01/V2") < l.indexOf("_chiFXL and _chiFXR3 are difference")
				&& l.contains("_chiFXR2 and _chiFXR3") && !l.contains("_chiFXL and _chiFXR2"), l);

		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The boxes are printed to System.out, which is restored in finally.
		System.setOut(new PrintStream(b));
		try { c.BiggestBoundingBoxes(tmp.toString(), "_IE"); } finally { System.setOut(out); }
		// The 2x2x2 box prints 1 1 1 and the 4x4x2 box prints 3 3 1, each value being the extent
		// minus one.
		assertTrue(b.toString().contains("V1 => 1 1 1") && b.toString().contains("V2 => 3 3 1"), b.toString());

		// Size and sum of IE within _chiFXL: 1 and 4 voxels a slice.
		c.CharacterizeWithMasks(tmp.toString(), List.of("_IE"), "_chiFXL", tmp + "/f.txt", 1);
		List<String> f = Files.readAllLines(tmp.resolve("f.txt"));
		// Over 2 slices, 1 and 4 voxels a slice give sizes 2 and 8, with sums 200 and 800 at 100
		// each.
		assertTrue(f.get(1).startsWith("2.0 200.0 100.0 ") && f.get(2).startsWith("8.0 800.0 100.0 "), f.toString());
	}

	/** Feature tables of two maps and two visits split, result tables joined and flagged. */
	@Test
	@Timeout(60)
	void featureTablesSplitThenResultsJoinedAndFlagged() throws Exception {
		StringBuilder sb = new StringBuilder("Size File\n");
		for (int p=1; p<=3; p++) for (int v=1; v<=2; v++) for (String m : new String[] {"_IE", "_SER"})
			sb.append(10*p + v).append(" /d/P").append(p).append("/V").append(v).append('/').append(m).append('\n');
		Files.writeString(tmp.resolve("f.txt"), sb.toString());
		BreastTumorsSingleFeatures sf = new BreastTumorsSingleFeatures();
		sf.PreprocessFeaturesFiles(List.of(tmp + "/f.txt"));
		// Only the _SER rows of V2 go into _SER_V2.txt, in the working directory.
		assertEquals(List.of("\"Size\" \"File\"", "12 \"/d/P1/V2/_SER\"", "22 \"/d/P2/V2/_SER\"", "32 \"/d/P3/V2/_SER\""), Files.readAllLines(Path.of("_SER_V2.txt")));

		String h = "Feature Correlation Spearman GoodmanKruskallGamma KendallA KendallB\n";
		Files.createDirectories(tmp.resolve("res"));
		Files.writeString(tmp.resolve("res/Results_A.txt"), h + "F1_x 0.8 0.1 0.1 0.1 0.1\nSize 0.1 0.75 0.9 0.2 0.71\n");
		Files.writeString(tmp.resolve("res/Results_B.txt"), h + "Skewness 0.9 0.9 0.9 0.9 0.1\n");
		// This file has no Results_ prefix and is ignored, leaving 3 rows.
		Files.writeString(tmp.resolve("res/other.txt"), h);
		sf.ConcatenateResultingFiles(tmp + "/res", tmp + "/all.txt");
		FichierTabule r = sf.AddMissingColumns(new FichierTabule(tmp + "/all.txt", true));
		assertEquals(3, r.Height());
		assertEquals("Haralick_F1_x", r.getValueString(0, 0));
		assertEquals("BTF", r.getValueString(1, r.ColumnNumber("FeatureFamily")));
		// Pearson, Spearman, GKG and Kendall (A or B) flags, then their sum.
		assertArrayEquals(new int[] {1, 3, 4}, r.getColumnInt("Sum>0.7"));
		assertArrayEquals(new int[] {0, 1, 1}, r.getColumnInt("Kendall>0.7"));
	}

	/** A 4x4x3 block at 100 in the Ki67 slices of P1/V1; no ER slices. */
	@Test
	@Timeout(60)
	void threeDimensionalLbp() throws Exception {
		for (int z=0; z<3; z++) square(tmp.resolve("img/P1/V1/Ki67_" + z + ".png"), 2, 5, 100);
		new CharacterizeTumor().Process3D(tmp + "/img", List.of("ER", "Ki67"), tmp + "/lbp.txt", 1);
		List<String> l = Files.readAllLines(tmp.resolve("lbp.txt"));
		// The missing ER stack is logged and skipped.
		assertEquals(2, l.size());
		assertTrue(Files.readString(new File(".").listFiles((d, n) -> n.startsWith("Log_CharacterizeTumor_") && !before.contains(n))[0].toPath()).contains("Exception"));
		// The histogram has 36 bins, 000 to 035.
		assertTrue(l.get(0).startsWith("\"LBP_UN1_8R1_000\" ") && l.get(0).endsWith("\"LBP_UN1_8R1_035\" \"Patient\" \"Visit\" \"Image\""), l.get(0));
		String[] h = l.get(1).split(" ");
		// 39 = 36 bins + Patient, Visit and Image.
		assertEquals(39, h.length);
		assertEquals("\"Ki67\"", h[38]);
		double sum = 0;
		for (int i=0; i<36; i++) sum += Double.parseDouble(h[i]);
		// The bins are normalised to sum to 1.
		assertEquals(1, sum, 1e-9);
	}

	/** One map, visits V1-V4 of five patients: L0 falls by the patient's number at each visit, L1 is noise, NaN for P3 at V2. */
	@Test
	@Timeout(60)
	void correlationsOfVisitDifferences() throws Exception {
		java.util.Random r = new java.util.Random(3);
		for (int v=1; v<=4; v++) {
			StringBuilder sb = new StringBuilder("L0 L1 Patient Visit Image RCBscore RCBclass\n");
			for (int p=1; p<=5; p++)
				sb.append(100.0-p*v).append(' ').append(v==2 && p==3 ? "NaN" : String.valueOf(r.nextDouble())).append(" P").append(p).append(" V").append(v).append(" ER ").append(p*1.5).append(" c\n");
			Files.createDirectories(tmp.resolve("ER/V" + v));
			Files.writeString(tmp.resolve("ER/V" + v + "/lbp.txt"), sb.toString());
		}
		new CharacterizeTumor().ComputeCorrelations(tmp.toString());
		FichierTabule c = new FichierTabule("Correlations.txt", true);
		// 6 rows = 2 features x 3 visit pairs.
		assertEquals(6, c.Height());
		// P3's NaN at V2 leaves 4 of the 5 patients for L1 in V1V2.
		assertEquals("V1V2 L1 4", c.getValueString(1, 1) + " " + c.getValueString(1, 3) + " " + c.getValueInt(1, 5));
		for (int row=0; row<6; row+=2) assertEquals(1, c.getValueDouble(row, 4), 1e-9);
		// Row 3 is L1 over V1V3, noise only.
		assertTrue(c.getValueDouble(3, 4) < 0.9);
	}

	/** Ten patients of one map over four visits, as in the sorted features; P2 has no V2 row. */
	@Test
	@Timeout(60)
	void regressionsWithAPatientMissingAtOneVisit() throws Exception {
		java.util.Random r = new java.util.Random(5);
		for (int v=1; v<=4; v++) {
			StringBuilder sb = new StringBuilder("L0 L1 L2 L3 Patient Visit Image RCBscore RCBclass\n");
			// P2 has no V2 row.
			for (int p=1; p<=10; p++) if (v != 2 || p != 2)
				sb.append(100.0-p*v).append(' ').append(r.nextDouble()).append(' ').append(r.nextDouble()).append(' ').append(r.nextDouble())
				  .append(" P").append(p).append(" V").append(v).append(" ER ").append(p*1.5).append(" c\n");
			Files.createDirectories(tmp.resolve("ER/V" + v));
			Files.writeString(tmp.resolve("ER/V" + v + "/lbp.txt"), sb.toString());
		}
		FichierTabule gr = new CharacterizeTumor().ComputeModelisationsGR(tmp.toString(), new weka.classifiers.functions.LinearRegression(), null);
		// Each V1V2 difference keeps its own patient's score: L0 alone predicts it exactly.
		assertEquals("V1V2 9", gr.getValueString(0, 1) + " " + gr.getValueInt(0, 12));
		// Rows are paired by patient, not by position. Otherwise P2's absence would shift the
		// scores.
		assertEquals(1, gr.getValueDouble(0, 4), 1e-6);
	}

	@Test
	void errorPaths() throws Exception {
		BreastTumorsFilesPreProcessor pre = new BreastTumorsFilesPreProcessor();
		Files.writeString(tmp.resolve("data.txt"), "Subject# Visit# Temporal(s)\nS02 V1 10\n");
		FichierTabule data = new FichierTabule(tmp + "/data.txt", true);
		// A missing input folder throws IllegalArgumentException.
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
