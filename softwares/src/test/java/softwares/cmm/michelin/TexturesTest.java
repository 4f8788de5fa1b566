/*
 * Tests for the texture tools: splitting patches and finding them back in their image, extracting
 * features from paired sample images, fusing confidence maps into a colour map, classifying
 * patches and whole images with one-versus-all run-length models, cropping patches, searching a
 * model over merged source tables, converting tables to ARFF and deleting misclassified patches.
 * Each test builds synthetic grey images and space-separated tables in a JUnit temporary folder,
 * runs one tool and reads back the files it writes. Some tools write into the working directory,
 * so those tests delete the named outputs in a finally block. The helpers texture, pattern,
 * writeAndPath and sourceTable build the shared inputs.
 */
package softwares.cmm.michelin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;
import filesAndFolders.fichiersTabules.FichierTabule;
import processing.reducer.LinearGLR;
import characterization.textures.statisticalmatrices.rlm.RLMfeatures;
import softwares.cmm.loreal.ExtractCharacteristics;
import weka.classifiers.bayes.NaiveBayes;

class TexturesTest {

	/**
	 * Builds a deterministic grey image from a quadratic in x and y plus the seed, taken mod 200
	 * and shifted by 20, so samples stay in 20..219; for example x=1, y=1, seed=0 gives
	 * (3+5+1)%200+20 = 29.
	 */
	private static BufferedImage texture(int w, int h, int seed) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<h; ++y) for(int x=0; x<w; ++x) im.getRaster().setSample(x, y, 0, (x*x*3 + y*y*5 + x*y + seed) % 200 + 20);
		return im;
	}

	@Test
	void patchesAreCutLocatedCharacterizedAndMapsFused(@TempDir Path tmp) throws Exception {
		// A 16x16 patch is split into four 7x7 patches named at half size, and one is found back in the image.
		BufferedImage image = texture(40, 30, 0);
		File big = tmp.resolve("big").toFile(); big.mkdirs();
		// The 16x16 patch starts at (10,8) in the image, and its name carries the size token x16
		// that the split rewrites as x08.
		writeAndPath(image.getSubimage(10, 8, 16, 16), new File(big, "rock_x16_a.png"));
		new PatchEnhancer().Split(big, tmp.resolve("small").toString());
		// The failure message lists what Split actually wrote, so a naming mismatch shows the
		// produced names.
		assertTrue(new File(tmp.toFile(), "small/rock_x08_a_4.png").isFile(), java.util.Arrays.toString(tmp.resolve("small").toFile().list()));
		File found = tmp.resolve("found").toFile(); found.mkdirs();
		// Each small patch found in the image is written again with its location appended as XxY.
		new FindPatchCoordinates().Find(tmp.resolve("small").toFile(), image, found.getPath());
		assertTrue(new File(found, "rock_x08_a_1_10x8.png").isFile());
		// Patch 1 sits at the cut origin 10x8, and patch 4 sits 7 pixels further on both axes,
		// 17x15, which is the lower-right 7x7 quadrant of the 16x16 patch.
		assertTrue(new File(found, "rock_x08_a_4_17x15.png").isFile());

		// Characterization of one sample folder: one header, an empty line, one row named after the folder.
		File sample = tmp.resolve("samples/s1").toFile(); sample.mkdirs();
		BufferedImage derm = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		// Columns 0..1 stay 0 and columns 2..7 become 255; the same mask is written as the Derme
		// companion of both the AF and the SHG image.
		for(int y=0; y<8; ++y) for(int x=2; x<8; ++x) derm.getRaster().setSample(x, y, 0, 255);
		// Images come in pairs, i_max with Derme, for each of AF and SHG; the last test shows that
		// an AF image without its Derme stops the run.
		ImageIO.Write(texture(8, 8, 1), new File(sample, "p_AF_i_max.png").getPath(), 6);
		ImageIO.Write(derm, new File(sample, "p_AF_Derme.png").getPath(), 6);
		ImageIO.Write(texture(8, 8, 2), new File(sample, "p_SHG_i_max.png").getPath(), 6);
		ImageIO.Write(derm, new File(sample, "p_SHG_Derme.png").getPath(), 6);
		File res = tmp.resolve("features.txt").toFile();
		// The samples folder holds a single subfolder, s1, so exactly one data row is expected.
		new ExtractCharacteristics(16, 4, true, new LinearGLR()).Launch(tmp.resolve("samples").toFile(), res, 1, 1);
		List<String> lines = Files.readAllLines(res.toPath());
		// Three lines: the header, an empty line and the row for s1.
		assertEquals(3, lines.size());
		String[] header = lines.get(0).split(" "), row = lines.get(2).split(" ");
		assertEquals(header.length, row.length);
		assertEquals("s1", row[row.length - 1]);

		// Fusion of two confidence maps: each pixel takes the colour of the most confident class.
		BufferedImage m1 = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY), m2 = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
		// Pixel 0 has 200 in m1 against 100 in m2; pixel 1 has 10 in m1 against 50 in m2.
		m1.getRaster().setSample(0, 0, 0, 200); m1.getRaster().setSample(1, 0, 0, 10);
		m2.getRaster().setSample(0, 0, 0, 100); m2.getRaster().setSample(1, 0, 0, 50);
		TextureClassifier tc = new TextureClassifier();
		// Each map is registered with its class colour as RGB fractions.
		tc.AddCFCM(writeAndPath(m1, tmp.resolve("cm1.png").toFile()), new float[]{1, 0, 0});
		// With a single registered map, the fusion throws instead of writing a result.
		assertThrows(IllegalArgumentException.class, () -> tc.ClassifyFromConfidenceMap(tmp.resolve("r.png").toString()));
		tc.AddCFCM(writeAndPath(m2, tmp.resolve("cm2.png").toFile()), new float[]{0, 1, 0.5f});
		tc.ClassifyFromConfidenceMap(tmp.resolve("r.png").toString());
		BufferedImage r = ImageIO.Read(tmp.resolve("r.png").toString());
		// Pixel 0 goes to m1, whose colour (1,0,0) is scaled by its value 200, giving red 0xC8.
		assertEquals(0xC80000, r.getRGB(0, 0) & 0xFFFFFF);
		// Pixel 1 goes to m2, whose value 50 scales (0,1,0.5) to green 0x32 and blue 25 = 0x19.
		assertEquals(0x003219, r.getRGB(1, 0) & 0xFFFFFF);
	}

	/**
	 * With stripes, (x+seed)%4<2 gives vertical bands two pixels wide; otherwise the parity of x+y
	 * gives a checkerboard; the seed shifts the phase, and the samples are 40 or 200.
	 */
	private static BufferedImage pattern(boolean stripes, int w, int h, int seed) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<h; ++y) for(int x=0; x<w; ++x) im.getRaster().setSample(x, y, 0, (stripes ? (x + seed) % 4 < 2 : (x + y + seed) % 2 == 0) ? 40 : 200);
		return im;
	}

	@Test
	void texturesClassifiedByPatchAndOverAnImage(@TempDir Path tmp) throws Exception {
		// One-versus-all run-length models of two textures (stripes, checkerboard), laid out as the automatic model writes them.
		File patches = tmp.resolve("patches").toFile(); patches.mkdirs();
		// One extractor is reused for every patch, and Features is read after each Compute.
		RLMfeatures rlm = new RLMfeatures(); rlm.Parameters(8, new LinearGLR(), -1);
		// sr is the name of the selection-results table; head names thirteen columns, f0 to f12,
		// which the feature values of each row fill.
		String sr = "Glrlm_All_0_8_Image_OneVersusAll_SR.txt", head = java.util.stream.IntStream.range(0, 13).mapToObj(k -> "f" + k).collect(java.util.stream.Collectors.joining(" "));
		for(String c : new String[]{"rock", "sand"}) {
			StringBuilder occ = new StringBuilder(head + " Class\n");
			// The class of the model comes first: its probability is the one used.
			for(String d : c.equals("rock") ? new String[]{"rock", "sand"} : new String[]{"sand", "rock"}) for(int i=0; i<4; ++i) {
				BufferedImage im = pattern(d.equals("rock"), 5, 5, i);
				// Patches are written only while building the rock model, so the patches folder
				// ends with eight files, four of each texture.
				if (c.equals("rock")) writeAndPath(im, new File(patches, d + "_x05_" + i + ".png"));
				rlm.Compute(im, null, -1, 1);
				for(double v : rlm.Features()) occ.append(v).append(' ');
				// Rows of the model's own texture keep its name and the other texture becomes
				// Others, which makes the table one-versus-all.
				occ.append(d.equals(c) ? c : "Others").append('\n');
			}
			Path m = Files.createDirectories(tmp.resolve(c));
			// The training table name is derived from sr by replacing SR with OCC.
			Files.writeString(m.resolve(sr.replace("SR", "OCC")), occ);
			// The SR table has a single row that selects all thirteen features (1 each) with a
			// validation score of 100.0.
			Files.writeString(m.resolve(sr), head + " ValidationKFCV\n" + "1 ".repeat(13) + "100.0\n");
			// Results.txt gives the score, the SR file and 0, the row of that SR table to use, in
			// the same layout as the Ramis Results files.
			Files.writeString(m.resolve("Results.txt"), "90.0 " + sr + " 0\n");
		}
		TextureClassifier tc = new TextureClassifier();
		tc.AddTextureClass("rock", new float[]{1, 0, 0}, List.of(tmp.resolve("rock").toString()), new NaiveBayes(), 1);
		tc.AddTextureClass("sand", new float[]{0, 1, 0}, List.of(tmp.resolve("sand").toString()), new NaiveBayes(), 1);
		// Both write in the working directory.
		File pr = new File("ResultTextureClassifierPatches.txt"), res = new File("ResultTextureClassifier_img_Fast.png"),
				cm0 = new File("ConfidenceMap_0_rock_img_Fast.png"), cm1 = new File("ConfidenceMap_1_sand_img_Fast.png");
		try {
			// The result table is written to the working directory as
			// ResultTextureClassifierPatches.txt, one row per patch.
			tc.ClassifyPatchs(patches, 1);
			FichierTabule t = new FichierTabule(pr.getPath(), true);
			assertEquals(8, t.Height());
			// In every row, column 4 must equal the first four characters of column 1, that is
			// rock or sand; column 0 serves as the failure message.
			for(int r=0; r<8; ++r) assertEquals(t.getValueString(r, 1).substring(0, 4), t.getValueString(r, 4), t.getValueString(r, 0));
			// Left half striped, right half checkerboard, classified through 5x5 windows.
			BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_GRAY);
			// The second setRect places the checkerboard from x=8, so columns 0..7 are striped and
			// 8..15 checkered.
			img.getRaster().setRect(pattern(true, 8, 8, 0).getRaster()); img.getRaster().setRect(8, 0, pattern(false, 8, 8, 0).getRaster());
			tc.ClassifyFast(img, "img", 5, true, 1);
			BufferedImage r = ImageIO.Read(res.getPath()), c0 = ImageIO.Read(cm0.getPath());
			// Pixel (2,4) lies in the stripes and gets the rock colour 0xFF0000; pixel (13,4) lies
			// in the checkerboard and gets sand green; the rock confidence map is 255 and 0 at
			// those two points.
			assertArrayEquals(new int[]{0xFF0000, 0x00FF00, 255, 0}, new int[]{r.getRGB(2, 4) & 0xFFFFFF, r.getRGB(13, 4) & 0xFFFFFF, c0.getRaster().getSample(2, 4, 0), c0.getRaster().getSample(13, 4, 0)});
			assertTrue(cm1.isFile());
		} finally { pr.delete(); res.delete(); cm0.delete(); cm1.delete(); }
	}

	@Test
	void patchesCroppedToOneSize(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(), out = tmp.resolve("out").toFile(); in.mkdirs();
		writeAndPath(texture(10, 8, 0), new File(in, "big.png"));
		writeAndPath(texture(4, 4, 0), new File(in, "small.png"));
		// The target size is 5 wide by 4 high.
		new PatchEnhancer().Resize(in, out, 5, 4);
		// The top-left corner is kept; an image smaller than the size is skipped.
		assertArrayEquals(new String[]{"big.png"}, out.list());
		BufferedImage r = ImageIO.Read(new File(out, "big.png").getPath());
		// Sample (4,3) is the last pixel of the 5x4 crop and equals source pixel (4,3), which
		// shows that the crop starts at the top-left corner.
		assertArrayEquals(new int[]{5, 4, texture(10, 8, 0).getRaster().getSample(4, 3, 0)}, new int[]{r.getWidth(), r.getHeight(), r.getRaster().getSample(4, 3, 0)});
	}

	/**
	 * Returns the path so that writing an image can sit inline in calls such as AddCFCM.
	 */
	private static String writeAndPath(BufferedImage im, File f) throws Exception {
		ImageIO.Write(im, f.getPath(), 6);
		return f.getPath();
	}

	@Test
	void unpairedSampleImagesStopTheCharacterization(@TempDir Path tmp) throws Exception {
		File sample = tmp.resolve("samples/s1").toFile(); sample.mkdirs();
		ImageIO.Write(texture(8, 8, 1), new File(sample, "p_AF_i_max.png").getPath(), 6);
		Error e = assertThrows(Error.class, () -> new ExtractCharacteristics(16, 4, true, new LinearGLR()).Launch(tmp.resolve("samples").toFile(), tmp.resolve("f.txt").toFile(), 1, 1));
		// The error message is compared exactly.
		assertEquals("nbAF != nbAFD", e.getMessage());
	}

	private static void sourceTable(Path tmp, String src) throws Exception {
		// f1 separates the two patch classes, f2 does not; image names carry the class before their second '_'.
		StringBuilder sb = new StringBuilder("\"f1\" \"f2\" \"Image\"\n");
		// Each source gives twelve rows: rock has f1 = i+0.5 (0.5..5.5) and sand has f1 = i+10.5
		// (10.5..15.5), while f2 = i%3+0.5 is the same for both classes.
		for(int i=0; i<6; ++i) sb.append(i+0.5).append(' ').append(i%3+0.5).append(" \"rock_x08_").append(src).append(i).append(".png\"\n")
			.append(i+10.5).append(' ').append(i%3+0.5).append(" \"sand_x08_").append(src).append(i).append(".png\"\n");
		// The file name places the source tag between tex_ and _glrlm, which is how the merge
		// finds srcA and srcB.
		Files.writeString(tmp.resolve("tex_" + src + "_glrlm.txt"), sb);
	}

	@Test
	void modelIsSearchedAutomaticallyOnTheMergedSourceTables(@TempDir Path tmp) throws Exception {
		sourceTable(tmp, "srcA");
		sourceTable(tmp, "srcB");
		new AutomaticModelMichelin().Classify(tmp.toString(), List.of("srcA", "srcB"), "Image", List.of("rock_x08", "sand_x08"), List.of(), new NaiveBayes(), null, 1, 2, false, false, 3, 1);
		// The output folder is named after the class column and the concatenated class prefixes.
		Path out = tmp.resolve("Classification results Image rock_x08sand_x08");
		List<String> merged = Files.readAllLines(out.resolve("tex__All_glrlm_Image.txt")), data = Files.readAllLines(out.resolve("Data.txt"));
		// 25 lines: one header plus twelve rows from each of the two sources.
		assertEquals(25, merged.size());
		assertTrue(merged.get(24).endsWith("\"sand_x08_srcB5.png\""), merged.get(24));
		// In Data.txt the image name is replaced by its class prefix, sand_x08.
		assertTrue(data.get(24).endsWith(" \"sand_x08\""), data.get(24));
		// Three feature subsets, best first: both features and f1 alone classify perfectly, f2 alone does not.
		List<String> best = Files.readAllLines(out.resolve("Results.txt"));
		assertEquals(3, best.size());
		assertTrue(best.get(1).startsWith("100.0 DataSet_OneVersusAll_SR.txt "), best.get(1));
		// The last Results line points to row 2 of the SR table, the subset that scores below 100.
		assertTrue(best.get(2).endsWith(" DataSet_OneVersusAll_SR.txt 2") && !best.get(2).startsWith("100"), best.get(2));
	}

	@Test
	void missingSourceTableStopsTheAutomaticModel(@TempDir Path tmp) throws Exception {
		sourceTable(tmp, "srcA");
		// srcB has no table, so the search stops with an Error.
		Error e = assertThrows(Error.class, () -> new AutomaticModelMichelin().Classify(tmp.toString(), List.of("srcA", "srcB"), "Image", List.of("rock_x08"), List.of(), new NaiveBayes(), null, 1, 2, false, false, 0, 1));
		assertEquals("file(s) not founded.", e.getMessage());
	}

	@Test
	void eachOccTableBecomesAnArffFile(@TempDir Path tmp) throws Exception {
		// The ARFF files are written in the working directory, one per subfolder table.
		File a = new File("occA_rock_0.arff"), b = new File("occB_rock_0.arff");
		try {
			for(String d : new String[]{"occA", "occB"}) {
				Files.createDirectories(tmp.resolve(d));
				// Every OCC table has one feature f1 and a Class column with one rock row and one
				// sand row.
				Files.writeString(tmp.resolve(d + "/t_OCC.txt"), "\"f1\" \"Class\"\n1.5 \"rock\"\n2.5 \"sand\"\n");
			}
			new GenerateArff().Generate(tmp.toFile());
			String arff = Files.readString(a.toPath());
			// The Class attribute is nominal and lists both values; the data row for 2.5 keeps its
			// class.
			assertTrue(arff.contains("@attribute Class {rock,sand}") && arff.contains("2.5,sand"), arff);
			assertTrue(b.isFile());
		} finally { a.delete(); b.delete(); }
	}

	@Test
	void misclassifiedOrUncertainPatchesAreDeleted(@TempDir Path tmp) throws Exception {
		File patches = tmp.resolve("patches").toFile(), errors = new File("MisClassifyErrors.txt");
		patches.mkdirs();
		// The four images are identical, so only the result table decides which ones are deleted.
		for(String n : new String[]{"rock_a_1.png", "rock_a_2.png", "sand_b_1.png", "sand_b_2.png"}) writeAndPath(texture(4, 4, 0), new File(patches, n));
		// rock_a_2 is predicted sand_b; sand_b_1 is right but within 0.2 of rock_a.
		Files.writeString(tmp.resolve("res.txt"), "\"Image\" \"Class\" \"Proba_rock_a\" \"Proba_sand_b\" \"Prediction\"\n"
			+ "\"rock_a_1.png\" \"rock_a\" 0.9 0.1 \"rock_a\"\n\"rock_a_2.png\" \"rock_a\" 0.3 0.7 \"sand_b\"\n"
			+ "\"sand_b_1.png\" \"sand_b\" 0.45 0.55 \"sand_b\"\n\"sand_b_2.png\" \"sand_b\" 0.2 0.8 \"sand_b\"\n");
		try {
			new DeleteMisClassifyData().Launh(new FichierTabule(tmp.resolve("res.txt").toString(), true), patches.getPath(), 0.2);
			String[] left = patches.list();
			java.util.Arrays.sort(left);
			// rock_a_2 is wrong; sand_b_1 is right but its margin, 0.55-0.45 = 0.1, is under 0.2;
			// rock_a_1 (margin 0.8) and sand_b_2 (margin 0.6) are kept.
			assertArrayEquals(new String[]{"rock_a_1.png", "sand_b_2.png"}, left);
			// The error file is written in the working directory; its three lines after the first
			// are checked as they stand.
			assertEquals(List.of("2\t2", "0\t1", "1\t0"), Files.readAllLines(errors.toPath()).subList(1, 4));
		} finally { errors.delete(); }
	}

	@Test
	void patchesAtTheImageEdgesAreFound(@TempDir Path tmp) throws Exception {
		BufferedImage image = texture(20, 16, 0);
		File in = tmp.resolve("in").toFile(), out = tmp.resolve("out").toFile(); in.mkdirs(); out.mkdirs();
		writeAndPath(image.getSubimage(0, 0, 6, 5), new File(in, "p.png"));
		// p touches the top-left corner, and q ends exactly at the bottom-right corner: 14+6 = 20
		// wide and 11+5 = 16 high.
		writeAndPath(image.getSubimage(14, 11, 6, 5), new File(in, "q.png"));
		new FindPatchCoordinates().Find(in, image, out.getPath());
		String[] found = out.list(); java.util.Arrays.sort(found);
		// Found names keep the extension and insert the location before it.
		assertArrayEquals(new String[]{"p_0x0.png", "q_14x11.png"}, found);
	}
}
