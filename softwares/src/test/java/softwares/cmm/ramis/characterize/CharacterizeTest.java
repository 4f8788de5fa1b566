/*
 * Exercises the cell characterization tools on tiny synthetic gray images written into temporary
 * folders laid out as <slide>/Center_<c>/Field_<f>/Marker_<m>_Vignettes, then compares the text
 * tables they write line by line. The tests check texture statistics under paired mask vignettes,
 * feature families over a flat folder, centrosome counts with depth from a Z projection, the
 * rewritten Number column and the nucleole header against rows worked out by hand from the pixel
 * values. Shared helpers build gray images and write them after creating their parent folders.
 * Several tests reuse one extractor object across runs and the same result file, and each run
 * replaces that file's content.
 */
package softwares.cmm.ramis.characterize;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class CharacterizeTest {

	/**
	 * Prefix of every vignette name in the field built below; the expected rows show it splits
	 * into the Lame, Center and Field columns, followed by the upper-case marker letter and the
	 * vignette number.
	 */
	private static final String P = "AIM_1_01_03_";

	/**
	 * Single-band 8-bit gray image whose samples all start at 0, so only filled areas carry a
	 * value.
	 */
	private static BufferedImage gray(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
	}

	/**
	 * Sets band 0 to v on the half-open box [x0,x1) x [y0,y1); for example fill(mask, 0, 0, 3, 4,
	 * 1) covers columns 0 to 2 of all four rows, 12 pixels.
	 */
	private static void fill(BufferedImage im, int x0, int y0, int x1, int y1, int v) {
		for(int y=y0; y<y1; ++y) for(int x=x0; x<x1; ++x) im.getRaster().setSample(x, y, 0, v);
	}

	/**
	 * Creates the missing parent folders of field/path first, because the test layout is several
	 * levels deep and nothing else creates them.
	 */
	private static void write(BufferedImage im, File field, String path) throws Exception {
		File f = new File(field, path);
		f.getParentFile().mkdirs();
		ImageIO.Write(im, f.getPath(), 6);
	}

	// <ramis>/AIM_1/Center_01/Field_03 with the DNA mask vignette 01 (left half of a 6x4 cell).
	private static File field(File ramis) throws Exception {
		File field = new File(ramis, "AIM_1/Center_01/Field_03");
		BufferedImage mask = gray(6, 4);
		fill(mask, 0, 0, 3, 4, 1);
		write(mask, field, "Marker_d_Vignettes/" + P + "D_01.png");
		return field;
	}

	@Test
	void texturesInsideMasksPairedByNumber(@TempDir Path tmp) throws Exception {
		File field = field(tmp.toFile());
		BufferedImage tex = gray(6, 4), mask2 = gray(6, 4);
		// Texture 10 everywhere with a 40 stripe in column 2; mask 01 covers columns 0 to 2 and
		// mask 02 only column 0. Under mask 01, 8 pixels of 10 and 4 of 40 give size 12, sum 240
		// and mean 20; deviations -10 and +20 give variance (8*100+4*400)/12 = 200, third moment
		// (8*-1000+4*8000)/12 = 2000 and fourth moment (8*10000+4*160000)/12 = 60000. Under mask
		// 02 all four pixels are 10, so every spread value is 0.
		fill(tex, 0, 0, 6, 4, 10); fill(tex, 2, 0, 3, 4, 40); fill(mask2, 0, 0, 1, 4, 1);
		// The same texture image serves as R_01 and R_02, so the two rows differ only through
		// their masks.
		write(tex, field, "Marker_r_Vignettes/" + P + "R_01.png");
		write(tex, field, "Marker_r_Vignettes/" + P + "R_02.png");
		write(mask2, field, "Marker_d_Vignettes/" + P + "D_02.png");
		CharacterizeCells2 cc = new CharacterizeCells2();
		cc.setTexturalFeatures();
		File res = tmp.resolve("c2.txt").toFile();
		// The Marker column echoes the mask letter d exactly as passed here, while the Number
		// comes from the mask file name.
		cc.Extract(tmp.toFile(), "d", "r", res, null);
		// Texture r measured under mask d of the same number; the image column names the mask vignette.
		assertEquals(List.of("Size Sum Average Variance Kurtosis Skewness Ratio Image Lame Center Field Marker Number",
				"12.0 240.0 20.0 200.0 60000.0 2000.0 1.0 " + P + "D_01.png AIM_1 Center_01 Field_03 d 01",
				"4.0 40.0 10.0 0.0 0.0 0.0 1.0 " + P + "D_02.png AIM_1 Center_01 Field_03 d 02"), Files.readAllLines(res.toPath()));
		// A field whose markers hold different numbers of vignettes stops the run.
		new File(field, "Marker_r_Vignettes/" + P + "R_02.png").delete();
		// After the deletion d has two vignettes and r has one; the run raises an Error instead of
		// writing a shorter table.
		assertThrows(Error.class, () -> cc.Extract(tmp.toFile(), "d", "r", res, null));
	}

	@Test
	void featureFamiliesOverAFlatFolder(@TempDir Path tmp) throws Exception {
		// One 16x14 cell, a 10x8 rectangle of varying grays; lame, center, field, marker and number come from the file name.
		BufferedImage cell = gray(16, 14);
		// Each pixel of the 10x8 rectangle (columns 3-12, rows 3-10) gets (3x²+5y²+xy) mod 200 +
		// 20, a value from 20 to 219, so the rectangle stands out from the zero border three
		// pixels wide.
		for(int y=3; y<11; ++y) for(int x=3; x<13; ++x) cell.getRaster().setSample(x, y, 0, (x*x*3 + y*y*5 + x*y) % 200 + 20);
		write(cell, tmp.toFile(), "in/ABCDEFGH_01_02_k_03.png");
		File in = tmp.resolve("in").toFile(), res = tmp.resolve("r.txt").toFile();
		// The marker letter k of the file name comes out as K in the meta columns.
		String meta = " ABCDEFGH_01_02_k_03.png ABCDEFGH 01 02 K 03";
		CharacterizeCells cc = new CharacterizeCells();
		// Pattern spectrum of the binarized cell: granulometry of orders 3..1, anti-granulometry 1..3, then integral, average, variance.
		cc.setPatternSpectrumBin(1, 3, 1, 1);
		cc.ExtractFromFolder(in, res);
		List<String> rows = Files.readAllLines(res.toPath());
		assertTrue(rows.get(0).startsWith("PS_Gran_1_3_1_-2_03 "), rows.get(0));
		// The last three values follow from the first six: 0.1+0.1+0.05+0+0+0.65 gives the
		// integral 0.9, and 0.9/6 gives the average 0.15.
		assertEquals("0.1 0.1 0.05 0.0 0.0 0.65 0.9 0.15 0.09279607271383371" + meta, rows.get(1));
		// Several structuring elements: only the granulometry half of the values is kept, then the three summaries.
		cc.setPatternSpectrumMSE(List.of(-3, -4), 1, 3, 1, null, 1);
		cc.ExtractFromFolder(in, res);
		rows = Files.readAllLines(res.toPath());
		assertEquals("PS_Gran03_SE00 PS_Gran02_SE00 PS_Gran01_SE00 PS_Gran03_SE01 PS_Gran02_SE01 PS_Gran01_SE01 Integral Average Variance Image Lame Center Field Marker Number", rows.get(0));
		// Two elements times three orders give six spectrum values; with the three summaries and
		// the six meta fields that makes 15 tokens.
		assertTrue(rows.get(1).endsWith(meta) && rows.get(1).split(" ").length == 15 && !rows.get(1).startsWith("0.0 "), rows.get(1));
		// Each element gives its own spectrum: the 135 and 45 degree diagonal segments open the cell differently.
		String[] v = rows.get(1).split(" ");
		assertNotEquals(List.of(v[0], v[1], v[2]), List.of(v[3], v[4], v[5]), rows.get(1));
		// Reusing cc shows that each set call replaces the previous feature family, since the
		// header now starts with the Haralick columns.
		cc.setHaralick(8, new processing.reducer.LinearGLR(), 1);
		cc.ExtractFromFolder(in, res);
		rows = Files.readAllLines(res.toPath());
		assertTrue(rows.get(0).startsWith("Haralick_F0_Mean_LinearGLR_-1 "), rows.get(0));
		// Header and data row must have the same number of tokens, whatever number of Haralick
		// columns the reducer yields.
		assertEquals(rows.get(0).split(" ").length, rows.get(1).split(" ").length);
		assertTrue(rows.get(1).endsWith(meta) && !rows.get(1).startsWith("0.0 "), rows.get(1));
	}

	@Test
	void centrosomesCountSizesDistancesAndFocus(@TempDir Path tmp) throws Exception {
		File field = field(tmp.toFile());
		// Two centrosomes: one pixel at (0,0) inside the DNA, two pixels at (4,0),(5,0) outside, 4 pixels apart.
		BufferedImage cen = gray(6, 4), z = gray(8, 8);
		// Centrosome pixels are set to 255: (0,0) lies inside mask columns 0-2 and the pair
		// (4,0),(5,0) lies outside, giving Number 2, NumberInside 1, and sizes 1 and 2 with mean
		// 1.5.
		cen.getRaster().setSample(0, 0, 0, 255); fill(cen, 4, 0, 6, 1, 255);
		// Background 10, with 20 and 40 only under the two-pixel centrosome; the projection is
		// larger than the 6x4 vignette.
		fill(z, 0, 0, 8, 8, 10); z.getRaster().setSample(4, 0, 0, 20); z.getRaster().setSample(5, 0, 0, 40);
		write(cen, field, "Marker_c_Vignettes/" + P + "C_01.png");
		// The projection name holds the slide prefix, the lower-case marker c and a fixed suffix,
		// and it sits in the field's ZProjection folder.
		write(z, field, "ZProjection/" + P + "c_WindexMaxZskelproj_evol.png");
		File res = tmp.resolve("cen.txt").toFile();
		// Unlike CharacterizeCells2, this extractor fills the Marker column with the upper-case C
		// taken from the vignette name.
		new CharacterizeCentrosomes().Extract(tmp.toFile(), res, null);
		// Mean focus 10 against 30: depth gap 20.
		assertEquals(List.of("Number NumberInside SizeAv SizeMin SizeMax DistanceAv DistanceMin DistanceMax DistZAv DistZMin DistZMax Image Lame Center Field Marker Number",
				"2.0 1.0 1.5 1.0 2.0 4.0 4.0 4.0 20.0 20.0 20.0 " + P + "C_01.png AIM_1 Center_01 Field_03 C 01"), Files.readAllLines(res.toPath()));
	}

	@Test
	void correctNumberColumnFromImageName(@TempDir Path tmp) throws Exception {
		File src = tmp.resolve("src").toFile(), dst = tmp.resolve("dst").toFile();
		src.mkdirs(); dst.mkdirs();
		String head = "f Image Lame Center Field Marker Number\n";
		// The Number column holds x and y here; the expected values 7 and 12 come from the _07 and
		// _12 of the image names.
		Files.writeString(src.toPath().resolve("Chars_x_D.txt"), head + "1.5 \"" + P + "D_07.png\" \"AIM_1\" \"Center_01\" \"Field_03\" \"D\" \"x\"\n"
				+ "2.5 \"" + P + "D_12.png\" \"AIM_1\" \"Center_01\" \"Field_03\" \"D\" \"y\"\n");
		// Already numeric: left alone.
		Files.writeString(src.toPath().resolve("Ok.txt"), head + "1.5 \"" + P + "D_07.png\" \"AIM_1\" \"Center_01\" \"Field_03\" \"D\" 7\n");
		// Only files whose Number column needed a new value reach dst, so Ok.txt, already numeric,
		// is not written; the rewritten header has every name quoted.
		new CorrectCharacteristics().Correct(src.getPath(), dst.getPath());
		assertArrayEquals(new String[]{"Chars_x_D.txt"}, dst.list());
		assertEquals(List.of("\"f\" \"Image\" \"Lame\" \"Center\" \"Field\" \"Marker\" \"Number\"",
				"1.5 \"" + P + "D_07.png\" \"AIM_1\" \"Center_01\" \"Field_03\" \"D\" 7", "2.5 \"" + P + "D_12.png\" \"AIM_1\" \"Center_01\" \"Field_03\" \"D\" 12"),
				Files.readAllLines(dst.toPath().resolve("Chars_x_D.txt")));
	}

	@Test
	void nucleolesHeaderThenUnfinishedCharacterization(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(), out = tmp.resolve("out").toFile();
		new File(in, "Nucleoles").mkdirs(); new File(in, "Non Nucleoles").mkdirs();
		NucleolesExtractor ne = new NucleolesExtractor();
		// With both folders empty, only the header reaches Results_NucleiDetection.txt in out.
		ne.Extract(in, out, 1, 1, null);
		assertEquals(List.of("Size AvIn AvOut DeltaAv VarIn VarOut Nucleole Image Lame Center Field Nucleus Number"),
				Files.readAllLines(out.toPath().resolve("Results_NucleiDetection.txt")));
		// Once an image is there, Algo is checked; both characterizations are still to upgrade.
		write(gray(4, 4), in, "Nucleoles/AIM_0001_01_03_n_07.png");
		assertThrows(IllegalArgumentException.class, () -> ne.Extract(in, out, 3, 1, null));
		assertThrows(UnsupportedOperationException.class, () -> ne.Extract(in, out, 2, 1, null));
	}

	// Slides AIM_1 and AIM_2, each with one cell (mask d, texture r, centrosomes c) in Center_01/Field_03.
	private static File slides(Path tmp) throws Exception {
		BufferedImage m = gray(6, 4), cen = gray(6, 4);
		// Mask m covers columns 0-2 and doubles as the texture image of marker r; the centrosome
		// image has one lit pixel at (0,0), and the projections stay 0.
		fill(m, 0, 0, 3, 4, 1); cen.getRaster().setSample(0, 0, 0, 255);
		for(String l : new String[]{"AIM_1", "AIM_2"}) {
			File f = new File(tmp.toFile(), "ramis/" + l + "/Center_01/Field_03");
			// Vignette names take the slide name as prefix, so the cells of each slide carry their
			// own Lame value.
			for(String k : new String[]{"d", "r"}) write(m, f, "Marker_" + k + "_Vignettes/" + l + "_01_03_" + k.toUpperCase() + "_01.png");
			write(cen, f, "Marker_c_Vignettes/" + l + "_01_03_C_01.png");
			write(gray(8, 8), f, "ZProjection/" + l + "_01_03_c_WindexMaxZskelproj_evol.png");
		}
		return tmp.resolve("ramis").toFile();
	}

	private static List<String> lames(File res) throws Exception {
		// Lame is the fifth token from the end, before Center, Field, Marker and Number; skip(1)
		// drops the header, and sorting makes the result independent of the order in which slides
		// are visited.
		return Files.readAllLines(res.toPath()).stream().skip(1).map(r -> r.split(" ")[r.split(" ").length - 5]).sorted().toList();
	}

	@Test
	void cellsOfEverySlideFollowTheHeader(@TempDir Path tmp) throws Exception {
		CharacterizeCells cc = new CharacterizeCells();
		cc.setBasicTexturalFeatures();
		File res = tmp.resolve("r.txt").toFile();
		// The extractor gets the folder above both slides and must write rows for both under a
		// single header.
		cc.Extract(slides(tmp), "d", res);
		assertEquals(List.of("AIM_1", "AIM_2"), lames(res));
	}

	@Test
	void texturesOfEverySlideFollowTheHeader(@TempDir Path tmp) throws Exception {
		CharacterizeCells2 cc = new CharacterizeCells2();
		cc.setTexturalFeatures();
		File res = tmp.resolve("r.txt").toFile();
		cc.Extract(slides(tmp), "d", "r", res, null);
		assertEquals(List.of("AIM_1", "AIM_2"), lames(res));
	}

	@Test
	void centrosomesOfEverySlideFollowTheHeader(@TempDir Path tmp) throws Exception {
		File res = tmp.resolve("r.txt").toFile();
		new CharacterizeCentrosomes().Extract(slides(tmp), res, null);
		assertEquals(List.of("AIM_1", "AIM_2"), lames(res));
	}

	@Test
	void unreadableFirstCellGivesAZeroRow(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		// A text file with a png name: reading it fails, yet the row is still written, with zeros
		// for the two Fourier descriptors followed by the name fields.
		Files.writeString(in.toPath().resolve("ABCDEFGH_01_02_k_03.png"), "not an image");
		File res = tmp.resolve("r.txt").toFile();
		CharacterizeCells cc = new CharacterizeCells();
		cc.setFourierDescriptors(2);
		cc.ExtractFromFolder(in, res);
		assertEquals("0.0 0.0 ABCDEFGH_01_02_k_03.png ABCDEFGH 01 02 K 03", Files.readAllLines(res.toPath()).get(1));
	}

	@Test
	void unreadableFirstTextureDoesNotStopTheNextCells(@TempDir Path tmp) throws Exception {
		File field = field(tmp.toFile());
		write(gray(6, 4), field, "Marker_d_Vignettes/" + P + "D_02.png");
		write(gray(6, 4), field, "Marker_r_Vignettes/" + P + "R_02.png");
		// R_01 cannot be read while R_02 and both masks are valid; cell 01 gets zeros for all
		// seven values, and cell 02 is still measured afterwards.
		Files.writeString(new File(field, "Marker_r_Vignettes/" + P + "R_01.png").toPath(), "not an image");
		CharacterizeCells2 cc = new CharacterizeCells2();
		cc.setTexturalFeatures();
		File res = tmp.resolve("c2.txt").toFile();
		cc.Extract(tmp.toFile(), "d", "r", res, null);
		List<String> rows = Files.readAllLines(res.toPath());
		// Header plus one row per mask vignette.
		assertEquals(3, rows.size(), rows.toString());
		assertEquals("0.0 0.0 0.0 0.0 0.0 0.0 0.0 " + P + "D_01.png AIM_1 Center_01 Field_03 d 01", rows.get(1));
		assertTrue(rows.get(2).endsWith(P + "D_02.png AIM_1 Center_01 Field_03 d 02"), rows.toString());
	}
}
