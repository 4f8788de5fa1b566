/*
 * Exercises the monkey video tools on synthetic pictures. MonkeyColors learns fur colours from
 * red-marked ground truth and repaints matching pixels, and ResamplingImages keeps frames at a
 * fixed step. SpectrumAnalyze shows three filter stages, and Monkey_Main draws a homography box on
 * cage and board images. Shown replaces the Display: it stores each image by title and records the
 * highest label of any array image, so tests read results without opening windows.
 */
package softwares.ohsu.monkeys;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import displays.Display;
import filesAndFolders.FileNameFilters;
import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;
import softwares.ohsu.monkeys.homography.Monkey_Main;
import softwares.ohsu.monkeys.spectrums.SpectrumAnalyze;

class MonkeyVideoTest {

	/** Keeps what would be shown, instead of opening windows. */
	static class Shown extends Display {
		/**
		 * Insertion order is kept so a test can check the order in which images were shown.
		 */
		final Map<String, BufferedImage> images = new LinkedHashMap<>();
		@Override public void Image(BufferedImage image, String title, double zoom) { images.put(title, image); }
		int labels;
		/**
		 * Holds the maximum value over every array shown so far.
		 */
		@Override public void ArrayImage(int[] image, int w, int h, String title, double zoom) { for(int v : image) labels = Math.max(labels, v); }
	}

	private static BufferedImage scene(int w, int h) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		// The left half is 0x804020 and the right half 0x20A0E0.
		for(int y=0; y<h; ++y) for(int x=0; x<w; ++x) im.setRGB(x, y, x<w/2 ? 0x804020 : 0x20A0E0);
		return im;
	}

	@Test
	void furColoursLearnedThenDetected(@TempDir Path tmp) throws Exception {
		File orig = tmp.resolve("orig/Camera2").toFile(); orig.mkdirs();
		File gt = tmp.resolve("gt").toFile(); gt.mkdirs();
		ImageIO.Write(scene(20, 10), orig + "/Camera2_01.png", 6);
		// The marked pixels are pure red: bytes 0, 0, 255 in BGR order.
		BufferedImage mask = new BufferedImage(20, 10, BufferedImage.TYPE_3BYTE_BGR);
		// Columns 1..7 by rows 2..7 give 7x6 = 42 marked pixels, all on the left half.
		for(int y=2; y<8; ++y) for(int x=1; x<8; ++x) mask.setRGB(x, y, 0xFF0000);
		ImageIO.Write(mask, gt + "/Camera2_01.png", 6);

		MonkeyColors mc = new MonkeyColors();
		FichierTabule fur = mc.AnalyzeGroundTruth(tmp.resolve("orig").toString(), gt.getAbsolutePath());
		assertEquals(42, fur.Height());
		// 0x80 is the red byte of the left-half colour.
		assertEquals(0x80, (int)fur.getColumnDouble("Red")[0]);

		mc.DetectFur(tmp.resolve("orig").toString(), fur, tmp.resolve("out").toString());
		BufferedImage res = ImageIO.Read(tmp.resolve("out/Camera2/Camera2_01.png").toString());
		assertEquals(0xFF0000, res.getRGB(3, 3) & 0xFFFFFF);	// fur-coloured: painted red
		// Halving 0x20A0E0 channel by channel gives 0x10, 0x50, 0x70.
		assertEquals(0x105070, res.getRGB(15, 3) & 0xFFFFFF);	// other colour: halved
	}

	@Test
	void resamplingKeepsOneFrameInModulo(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		for(int i=0; i<5; ++i) ImageIO.Write(scene(8, 6), in + "/f" + i + ".tif", 8);
		new ResamplingImages().Resampling(in.getAbsolutePath(), 2, tmp.resolve("out").toString(), 6, ".tif");
		String[] out = tmp.resolve("out").toFile().list();
		// A step of 2 over f0..f4 keeps f0, f2 and f4, each written as png.
		assertEquals(3, out.length);
		for(String n : out) assertTrue(n.endsWith(".png"), n);
		// A single file instead of a folder is expected to be rejected.
		assertThrows(IllegalArgumentException.class, () -> new ResamplingImages().Resampling(in + "/f0.tif", 2, tmp.toString(), 6, ".tif"));
	}

	/** Unpadded frame numbers: every third frame of f0..f11 is kept, f10 and f11 sort after f9. */
	@Test
	void resamplingFollowsUnpaddedFrameNumbers(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		for(int i=0; i<12; ++i) ImageIO.Write(scene(8, 6), in + "/f" + i + ".tif", 8);
		new ResamplingImages().Resampling(in.getAbsolutePath(), 3, tmp.resolve("out").toString(), 6, ".tif");
		String[] out = tmp.resolve("out").toFile().list();
		java.util.Arrays.sort(out);
		// Sorting by frame number keeps f0, f3, f6, f9; with plain name order, f10 and f11 would
		// fall between f1 and f2.
		assertArrayEquals(new String[] {"f0.png", "f3.png", "f6.png", "f9.png"}, out);
	}

	@Test
	void spectrumShowsThreeFilterStages(@TempDir Path tmp) throws Exception {
		BufferedImage g = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
		// Values vary across the image, so the filters have something to change.
		for(int y=0; y<32; ++y) for(int x=0; x<32; ++x) g.getRaster().setSample(x, y, 0, (x*7+y*13)%256);
		ImageIO.Write(g, tmp + "/s.png", 6);
		SpectrumAnalyze sa = new SpectrumAnalyze();
		Shown shown = new Shown();
		sa.display = shown;
		sa.Process(tmp.toString(), FileNameFilters.ImagesPNG, 1);
		// Titles are listed in the order the stages were shown.
		assertEquals(java.util.List.of("median - s.png", "open - s.png", "ASF - s.png"), java.util.List.copyOf(shown.images.keySet()));
		assertEquals(32, shown.images.get("ASF - s.png").getWidth());
	}

	@Test
	void cageHomographyDrawsTheBox() {
		BufferedImage im = new BufferedImage(1360, 1024, BufferedImage.TYPE_3BYTE_BGR);
		Shown shown = new Shown();
		new Monkey_Main(shown).ComputeOnCage(im, 1);
		BufferedImage res = shown.images.get("result");
		assertNotNull(res);
		int red = 0;
		for(int y=0; y<1024; ++y) for(int x=0; x<1360; ++x) if((res.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) ++red;
		assertTrue(red > 100, "red pixels: " + red);
		// A green mark is expected at this pixel of the result.
		assertEquals(0x00FF00, res.getRGB(763, 377) & 0xFFFFFF);
	}

	/** A dark board pierced by a grid of 23x23 white squares: its crossings give the 477 and more marks the method picks by number. */
	@Test
	void boardHomographyDrawsTheBox() {
		BufferedImage im = new BufferedImage(1700, 1700, BufferedImage.TYPE_3BYTE_BGR);
		// Within 40..1660, a pixel is dark when x or y falls in the first 30 of each 70-pixel
		// period, leaving 40x40 white squares; outside that frame all is white.
		for(int y=0; y<1700; ++y) for(int x=0; x<1700; ++x)
			im.setRGB(x, y, x>=40 && x<1660 && y>=40 && y<1660 && ((x-40)%70 < 30 || (y-40)%70 < 30) ? 0x101010 : 0xFFFFFF);
		Shown shown = new Shown();
		new Monkey_Main(shown).ComputeOnBoard(im, 2);
		// More than 476 distinct labels must reach the display.
		assertTrue(shown.labels > 476, "labels: " + shown.labels);
		int red = 0;
		for(int y=0; y<1700; ++y) for(int x=0; x<1700; ++x) if((shown.images.get("result").getRGB(x, y) & 0xFFFFFF) == 0xFF0000) ++red;
		assertTrue(red > 1000, "red pixels: " + red);
	}
}
