/*
 * Tests for the cell-imaging pipeline: sorting raw images into slide/centre/field/marker folders,
 * computing adjacency data with distances, boxes and vignettes, characterizing and counting cells,
 * statistics from the matrices, cutting enhanced microtubule vignettes, and building and applying
 * models from characteristic and annotation tables. Fixtures are 20x12 synthetic images built with
 * gray, fill and pad; segmented writes a two-cell field and runs MatricesAdjacences, and several
 * tests read what it produces. Tools that write into the working directory have their output
 * deleted by the test.
 */
package softwares.cmm.ramis;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;
import softwares.cmm.ramis.characterize.CharacterizeCells;
import softwares.cmm.ramis.organize.OrganizeImages;

class RamisTest {

	/**
	 * A blank 20x12 image of the given type.
	 */
	private static BufferedImage gray(int type) {
		return new BufferedImage(20, 12, type);
	}

	/**
	 * The rectangle is half-open: x0..x1-1 by y0..y1-1.
	 */
	private static void fill(BufferedImage im, int x0, int y0, int x1, int y1, int v) {
		for(int y=y0; y<y1; ++y) for(int x=x0; x<x1; ++x) im.getRaster().setSample(x, y, 0, v);
	}

	/**
	 * Adds a zero border of m pixels: the size grows by 2m and the original sits at (m,m).
	 */
	private static BufferedImage pad(BufferedImage im, int m) {
		BufferedImage big = new BufferedImage(im.getWidth() + 2*m, im.getHeight() + 2*m, im.getType());
		big.getRaster().setRect(m, m, im.getRaster());
		return big;
	}

	// Two cells side by side, each holding one nucleus, in <ramis>/<lame>/Center_01/Field_03 (images padded by m); then MatricesAdjacences.
	private static File segmented(File ramis, String lame, int m) throws Exception {
		File field = new File(ramis, lame + "/Center_01/Field_03");
		// The prefix repeats the slide, centre 01 and field 03 in the names the tools expect.
		String p = lame + "_01_03_";
		BufferedImage cells = gray(BufferedImage.TYPE_BYTE_GRAY), nuclei = gray(BufferedImage.TYPE_BYTE_GRAY), dna = gray(BufferedImage.TYPE_BYTE_GRAY),
				mic = gray(BufferedImage.TYPE_BYTE_GRAY), spots = gray(BufferedImage.TYPE_BYTE_GRAY);
		// Cell 1 covers x 1..9 and cell 2 covers x 10..18, both on rows 2..9; the r image is 60
		// over both cells.
		fill(cells, 1, 2, 10, 10, 1); fill(cells, 10, 2, 19, 10, 2); fill(mic, 1, 2, 19, 10, 60);
		// Each nucleus is 4x4 inside its cell, with DNA intensity 200 in nucleus 1 and 100 in
		// nucleus 2.
		fill(nuclei, 3, 4, 7, 8, 1); fill(nuclei, 12, 4, 16, 8, 1); fill(dna, 3, 4, 7, 8, 200); fill(dna, 12, 4, 16, 8, 100);
		// A single spot at (5,5), inside nucleus 1, serves as both centrosome images.
		spots.getRaster().setSample(5, 5, 0, 255);
		new File(field, "Segmented").mkdirs(); new File(field, "Marker_d_normalized").mkdirs(); new File(field, "Marker_r_normalized").mkdirs();
		ImageIO.Write(pad(cells, m), new File(field, "Segmented/" + p + "CellsSegment.png").getPath(), 6);
		ImageIO.Write(pad(nuclei, m), new File(field, "Segmented/" + p + "NucleiSegment.png").getPath(), 6);
		ImageIO.Write(pad(spots, m), new File(field, "Segmented/" + p + "FiltCentroSegment.png").getPath(), 6);
		ImageIO.Write(pad(spots, m), new File(field, "Segmented/" + p + "CentrosomesSegment.png").getPath(), 6);
		ImageIO.Write(pad(dna, m), new File(field, "Marker_d_normalized/" + p + "d_00_BgCorrect.png").getPath(), 6);
		ImageIO.Write(pad(mic, m), new File(field, "Marker_r_normalized/" + p + "r_00_BgCorrect.png").getPath(), 6);
		new MatricesAdjacences().Compute(ramis, 1);
		return field;
	}

	@Test
	void organizeCutVignettesAndCharacterize(@TempDir Path tmp) throws Exception {
		// Organization: the raw 16-bit image goes to <residue>/Center_<c>/Field_<f>/Marker_<m>/ once the recuperator is seen.
		File start = tmp.resolve("start").toFile(), raw = tmp.resolve("raw").toFile(), ramis = tmp.resolve("ramis").toFile();
		start.mkdirs(); raw.mkdirs();
		// go.txt is the recuperator file that organization waits for.
		new File(start, "go.txt").createNewFile();
		BufferedImage im16 = gray(BufferedImage.TYPE_USHORT_GRAY);
		fill(im16, 2, 2, 8, 8, 1000);
		// The name gives slide AIM_1, centre 01, field 03 and marker d, as the path checked below
		// shows.
		ImageIO.Write(im16, new File(raw, "AIM_1_01_03_d_05.tif").getPath(), ImageIO.ExtensionToType("tif"));
		OrganizeImages oi = new OrganizeImages();
		oi.Execute(raw, "tif", ramis, 6, "go.txt");
		// go.txt has not been seen yet, so nothing is organized.
		assertFalse(new File(ramis, "AIM_1").exists());
		oi.Execute(start, "tif", ramis, 6, "go.txt");
		// After the start folder with go.txt has been seen, the raw folder is organized and the
		// image is stored as PNG.
		oi.Execute(raw, "tif", ramis, 6, "go.txt");
		File field = new File(ramis, "AIM_1/Center_01/Field_03");
		assertTrue(new File(field, "Marker_d/AIM_1_01_03_d_05.png").isFile());

		String p = "AIM_1_01_03_";
		segmented(ramis, "AIM_1", 0);
		List<String> dist = Files.readAllLines(new File(field, "Informations/" + p + "D_Distances.txt").toPath());
		// Nucleus 1 is centred at x 4.5 and nucleus 2 at x 13.5, both at y 5.5, so their distance
		// is 9.
		assertEquals("0.0\t9.0\t0.0", dist.get(dist.size() - 1));
		List<String> boxes = Files.readAllLines(new File(field, "Informations/" + p + "BoundingBoxes.txt").toPath());
		// The first box is cell 01, and its name holds * where the marker goes.
		assertEquals("0\t1\t10\t10\t" + p + "*_01.png", boxes.get(0));
		assertTrue(new File(field, "Marker_r_Vignettes/" + p + "R_02.png").isFile());

		CharacterizeCells cc = new CharacterizeCells();
		cc.setBasicTexturalFeatures();
		File res = tmp.resolve("cells.txt").toFile();
		cc.Extract(ramis, "d", res);
		List<String> rows = Files.readAllLines(res.toPath());
		// Three rows: a header and one row per cell.
		assertEquals(3, rows.size());
		// Cell 2 has a 4x4 nucleus: area 16, DNA sum 16x100 = 1600, mean 100 and deviation 0,
		// followed by its identifiers.
		assertTrue(rows.contains("16.0 1600.0 100.0 0.0 NaN NaN " + p + "D_02.png AIM_1 Center_01 Field_03 D 02"), rows.toString());

		DataCounter dc = new DataCounter();
		dc.Count(ramis);
		// One slide, one centre, one field and two cells.
		assertArrayEquals(new int[]{1, 1, 1, 2}, new int[]{dc.nblames, dc.nbcenters, dc.nbfields, dc.nbcells});
	}

	@Test
	void missingFoldersAndImages(@TempDir Path tmp) throws Exception {
		File none = tmp.resolve("none").toFile();
		// A root that does not exist is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new MatricesAdjacences().Compute(none, 1));
		CharacterizeCells cc = new CharacterizeCells();
		cc.setBasicTexturalFeatures();
		assertThrows(IllegalArgumentException.class, () -> cc.Extract(none, "d", tmp.resolve("r.txt").toFile()));
		// A field without its segmented images is skipped: no vignettes, no informations.
		File field = tmp.resolve("AIM_1/Center_01/Field_03").toFile();
		field.mkdirs();
		new MatricesAdjacences().Compute(tmp.toFile(), 1);
		// The field is left empty because it has no segmented images.
		assertArrayEquals(new String[0], field.list());
	}

	@Test
	void statisticsFromMatrices(@TempDir Path tmp) throws Exception {
		// Padded so that neither cell touches the border: their pair is kept.
		segmented(tmp.toFile(), "AIM_1", 8);
		// The output prefix st gives the files st_DistOr.txt and st_DistAnOr.txt.
		new StatisticsFromMA().ComputeLame(tmp.resolve("AIM_1").toFile(), tmp.resolve("st").toString());
		// One row per nucleus of the pair, and one row for the neighbouring pair (both orientation angles 270, mirrored to 90).
		assertEquals(List.of("\"Distance Nuclei\" \"Orientations\" \"Nuclei\"", "9.0 90.0 \"AIM_1_01_03_D_02\"", "9.0 90.0 \"AIM_1_01_03_D_01\""),
				Files.readAllLines(tmp.resolve("st_DistOr.txt")));
		// The pair row has the distance 9.0, then 0.0, then the names of both nuclei.
		assertEquals("9.0 0.0 \"AIM_1_01_03_D_02\" \"AIM_1_01_03_D_01\"", Files.readAllLines(tmp.resolve("st_DistAnOr.txt")).get(1));
	}

	@Test
	void enhancedMicrotubuleVignettes(@TempDir Path tmp) throws Exception {
		File field = segmented(tmp.toFile(), "AIM_001", 0);
		BufferedImage en = gray(BufferedImage.TYPE_BYTE_GRAY), or = gray(BufferedImage.TYPE_BYTE_GRAY);
		// The enhanced image is 90 and the orientation image 45 everywhere, so any 0 in a vignette
		// comes from the mask.
		fill(en, 0, 0, 20, 12, 90); fill(or, 0, 0, 20, 12, 45);
		new File(field, "Marker_r_enhanced").mkdirs();
		ImageIO.Write(en, new File(field, "Marker_r_enhanced/AIM_001_01_03_r_00_BgCorrect_EnhancedMicrotub.png").getPath(), 6);
		ImageIO.Write(or, new File(field, "Marker_r_enhanced/AIM_001_01_03_r_00_BgCorrect_OrientationMicrotub.png").getPath(), 6);
		new CutVignetteMicrotubulesEnhanced().Extract(tmp.toFile(), null);
		// Cut along the bounding boxes and masked by the cell vignettes.
		BufferedImage re = ImageIO.Read(new File(field, "Marker_re_Vignettes/AIM_001_01_03_RE_01.png").getPath()),
				ro = ImageIO.Read(new File(field, "Marker_ro_Vignettes/AIM_001_01_03_RO_02.png").getPath());
		// In RE_01, (0,0) lies outside cell 1 and is 0, while (5,5) lies inside and keeps 90; in
		// RO_02, (10,5) lies outside cell 2 and is 0, while (5,5) keeps 45.
		assertArrayEquals(new int[]{11, 10, 0, 90, 0, 45}, new int[]{re.getWidth(), re.getHeight(), re.getRaster().getSample(0, 0, 0),
				re.getRaster().getSample(5, 5, 0), ro.getRaster().getSample(10, 5, 0), ro.getRaster().getSample(5, 5, 0)});
	}

	// Annotation table: cell v of AIM_1/Center_01/Field_03 is Mitosis when v is odd; cell 9 is rejected.
	private static final String ANN = "id Lame Center Field Phase Vignette1 Vignette2\n"
			+ java.util.stream.IntStream.rangeClosed(1, 9).mapToObj(v -> v + " AIM_1 \"01\" 3 " + (v == 9 ? "Unknown" : v % 2 == 1 ? "Mitosis" : "Interphase") + " " + v + " 0\n").collect(java.util.stream.Collectors.joining());

	@Test
	void automaticModelBuildAndClassify(@TempDir Path tmp) throws Exception {
		// Characteristics of the 9 cells: f1 tells Mitosis (high) from Interphase, f2 is noise.
		StringBuilder ch = new StringBuilder("f1 f2 Image Lame Center Field Marker Number\n");
		// f1 is 10+v+0.5 for odd v (11.5, 13.5, ...) and v+0.5 for even v, so it exceeds 10
		// exactly for Mitosis; f2 = v*7%5, for example v=1 gives 2.0.
		for(int v=1; v<=9; ++v) ch.append((v % 2 == 1 ? 10 + v : v) + ".5 " + (v * 7 % 5) + ".0 \"i" + v + ".png\" \"AIM_1\" \"Center_01\" \"Field_03\" \"D\" " + v + "\n");
		Files.writeString(tmp.resolve("Chars_x63_D.txt"), ch);
		Files.writeString(tmp.resolve("ann.csv"), ANN);
		AutomaticModelRamis am = new AutomaticModelRamis();
		// Phase is the target column, Mitosis the positive class and Unknown the rejected value.
		am.Classify(tmp.toString(), List.of("x63"), new FichierTabule(tmp.resolve("ann.csv").toString(), true), "Phase", List.of("Mitosis"), List.of("Unknown"),
				new weka.classifiers.functions.Logistic(), 1, 2, true, true, 1);
		File out = tmp.resolve("Classification results Phase Mitosis").toFile();
		assertTrue(new File(out, "Chars__All_D_Phase_OCC.txt").isFile());
		// Best research: f1 alone.
		am.FindBestResults(out.getPath(), 3, "ValidationKFCV", "Results.txt");
		// 87.5 is 7 of the 8 cells left once cell 9 is rejected, reached with f1 alone (SR row 1).
		assertEquals("87.5 Chars__All_D_SR.txt 1", Files.readAllLines(out.toPath().resolve("Results.txt")).get(0));
		am.ProbabilitiesBestResults(out.getPath() + "/Results.txt", 1, true, new weka.classifiers.functions.Logistic(), 1);
		// The rejected cell 9 is gone; identifiers follow the target, then the probabilities.
		List<String> best = Files.readAllLines(out.toPath().resolve("BestResults_00.txt"));
		// Nine lines: a header and the eight remaining cells.
		assertEquals(9, best.size());
		assertTrue(best.get(0).startsWith("\"f1\" \"f2\" \"Phase\" \"Lame\" \"Center\" \"Field\" \"Vignette\" \"Probability Mitosis\""), best.get(0));
		// Cell 1 has f1 11.5 and f2 2.0, and its Mitosis probability starts with 0.99.
		assertTrue(best.get(1).startsWith("11.5 2.0 \"Mitosis\" \"AIM_1\" \"01\" 3 1 0.99") && best.get(1).endsWith("\"Mitosis\""), best.get(1));
		// Cell 8 has f1 8.5 and f2 56%5 = 1.
		assertTrue(best.get(8).startsWith("8.5 1.0 \"Others\"") && best.get(8).endsWith("\"Others\""), best.get(8));
	}

	@Test
	void cellPhaseClassifierBuildAndClassify(@TempDir Path tmp) throws Exception {
		// Two characteristic models: c0 scores Mitosis high, c1 is noise.
		for(int c=0; c<2; ++c) {
			StringBuilder b = new StringBuilder("Phase Lame Center Field Vignette P\n");
			// c0 = (v%2)*0.6 + v/50, so v=9 gives 0.78 and v=2 gives 0.04; c1 = v*7%5/5, so v=9
			// gives 0.6 and v=2 gives 0.8.
			for(int v=1; v<=9; ++v) b.append("\"x\" \"AIM_1\" \"01\" 3 " + v + " " + (c == 0 ? (v % 2) * 0.6 + v / 50.0 : v * 7 % 5 / 5.0) + "\n");
			tmp.resolve("c" + c).toFile().mkdirs();
			Files.writeString(tmp.resolve("c" + c + "/BestResults_00.txt"), b);
		}
		Files.writeString(tmp.resolve("ann.csv"), ANN);
		CellPhaseClassifier cp = new CellPhaseClassifier();
		cp.Classify(tmp.toString(), List.of(tmp.resolve("c0").toString(), tmp.resolve("c1").toString()), "Phase", List.of("Mitosis"), List.of("Unknown"),
				new FichierTabule(tmp.resolve("ann.csv").toString(), true), new weka.classifiers.functions.Logistic(), 1, 2, true, 1);
		File out = tmp.resolve("Results Phase 2 Mitosis").toFile();
		// Each cell gets the value of each model and its annotated phase; the rejected one is dropped after.
		assertEquals("0.78 0.6 \"Unknown\" \"AIM_1\" \"01\" 3 9", Files.readAllLines(out.toPath().resolve("Phase_2.txt")).get(9));
		List<String> occ = Files.readAllLines(out.toPath().resolve("Phase_2_OCC.txt"));
		assertEquals(List.of(9, "0.04 0.8 \"Others\" \"AIM_1\" \"01\" 3 2"), List.of(occ.size(), occ.get(5)));
		// Char_0 alone, SR row 1, separates the phases perfectly.
		assertEquals("100.0 Phase_2_SR.txt 1", Files.readAllLines(out.toPath().resolve("Results.txt")).get(0));
		cp.ProbabilitiesBestResults(out.getPath() + "/Results.txt", 1, true, new weka.classifiers.functions.Logistic(), 1, 0, 0);
		// Best research (Char_0 alone) relearnt with the phase as class.
		List<String> best = Files.readAllLines(out.toPath().resolve("BestResults_00.txt"));
		assertEquals("\"Char_0\" \"Phase\" \"Probability Mitosis\" \"Probability Others\" \"Prediction\"", best.get(0));
		assertTrue(best.get(5).startsWith("0.04 \"Others\" ") && best.get(5).endsWith(" \"Others\""), best.get(5));
	}

	@Test
	void classifyAllCellsWithCharacteristicAndPhaseModels(@TempDir Path tmp) throws Exception {
		// Characteristic model (AutomaticModelRamis output) in Chars_/M, next to the characteristic files of slides x1 and x2.
		Path chars = tmp.resolve("Chars_"), m = chars.resolve("M"), ph = tmp.resolve("P");
		m.toFile().mkdirs(); ph.toFile().mkdirs();
		StringBuilder occ = new StringBuilder("f1 f2 Lame Center Field Phase Vignette\n"), occp = new StringBuilder("Char_0 Phase Lame Center Field Vignette\n");
		for(int v=1; v<=8; ++v) {
			// The characteristic training table has eight cells, with odd cells labelled Mitosis,
			// as in AutomaticModelRamis output.
			occ.append((v % 2 == 1 ? 10 + v : v) + ".5 " + (v * 7 % 5) + ".0 \"AIM_1\" \"01\" 3 \"" + (v % 2 == 1 ? "Mitosis" : "Others") + "\" " + v + "\n");
			occp.append((v % 2) * 0.6 + v / 50.0 + " \"" + (v % 2 == 1 ? "Mitosis" : "Others") + "\" \"AIM_1\" \"01\" 3 " + v + "\n");
		}
		Files.writeString(m.resolve("Chars__All_D_Phase_OCC.txt"), occ);
		// Row 0 uses both features with 75.0 and row 1 uses f1 alone with 87.5; Results.txt points
		// to row 1.
		Files.writeString(m.resolve("Chars__All_D_SR.txt"), "\"f1\" \"f2\" ValidationKFCV\n1 1 75.0\n1 0 87.5\n");
		Files.writeString(m.resolve("Results.txt"), "87.5 Chars__All_D_SR.txt 1\n");
		Files.writeString(ph.resolve("Phase_1_OCC.txt"), occp);
		Files.writeString(ph.resolve("Phase_1_SR.txt"), "\"Char_0\" ValidationKFCV\n1 100.0\n");
		Files.writeString(ph.resolve("Results.txt"), "100.0 Phase_1_SR.txt 0\n");
		for(int l=1; l<=2; ++l) {
			StringBuilder b = new StringBuilder("f1 f2 Image Lame Center Field Marker Number\n");
			// Slides x1 and x2 become AIM_001 and AIM_002, three cells each, with f1 = v*5+l+0.5.
			for(int v=1; v<=3; ++v) b.append((v * 5 + l) + ".5 1.0 \"i" + l + v + "\" \"AIM_00" + l + "\" \"Center_01\" \"Field_03\" \"D\" " + v + "\n");
			Files.writeString(chars.resolve("Chars_x" + l + "_D.txt"), b);
		}
		ClassifyAllCells cac = new ClassifyAllCells();
		// Mito names the result column of the characteristic model, and Mitosis names the target
		// of the phase model.
		cac.AddModel(m.toString(), new weka.classifiers.functions.Logistic(), "Mito");
		cac.AddTarget(ph.toString(), new weka.classifiers.functions.Logistic(), "Mitosis");
		cac.Compute(List.of("x1", "x2"));
		// Written to the working directory. The phase model is relearnt with the slide as class: 0.5 everywhere, so no phase is chosen.
		File res = new File("Result_ClassifyAllCells.txt");
		List<String> rows = Files.readAllLines(res.toPath());
		// A single annotation: cell 2 of AIM_002 is Mitosis.
		Files.writeString(tmp.resolve("ann.csv"), "Lame Center Field Vignette1 Vignette2 Phase\nAIM_002 \"01\" 3 2 0 Mitosis\n");
		FichierTabule cor = cac.CorrelationAnnotationsResults(tmp.resolve("ann.csv").toString(), res.getPath());
		// The result is deleted once it has been read and correlated, before any assertion can
		// fail.
		res.delete();
		assertEquals("\"Mito\" \"Mitosis\" \"Phase\" \"Lame\" \"Center\" \"Field\" \"Number\"", rows.get(0));
		// Seven lines: a header and three cells from each of the two slides.
		assertEquals(7, rows.size());
		for(String r : rows.subList(1, 7)) assertTrue(r.matches("\\S+ 0\\.5 \"Uncertain\" \"AIM_00[12]\" \"Center_01\" \"Field_03\" [123]"), r);
		// The correlation row pairs the annotated Mitosis with the Uncertain result for cell 2.
		assertArrayEquals(new Object[]{"Mitosis", "Uncertain", 2}, new Object[]{cor.getValueString(0, 0), cor.getValueString(0, 1), cor.getValueInt(0, 5)});
	}

	@Test
	void statisticsOfASecondCallHoldOnlyItsRows(@TempDir Path tmp) throws Exception {
		segmented(tmp.toFile(), "AIM_1", 8);
		StatisticsFromMA s = new StatisticsFromMA();
		s.ComputeLame(tmp.resolve("AIM_1").toFile(), tmp.resolve("a").toString());
		// The same instance is used for both calls, so equal files show that the second output
		// does not carry the first call's rows.
		s.ComputeLame(tmp.resolve("AIM_1").toFile(), tmp.resolve("b").toString());
		assertEquals(Files.readAllLines(tmp.resolve("a_DistOr.txt")), Files.readAllLines(tmp.resolve("b_DistOr.txt")));
		assertEquals(Files.readAllLines(tmp.resolve("a_DistAnOr.txt")), Files.readAllLines(tmp.resolve("b_DistAnOr.txt")));
	}
}
