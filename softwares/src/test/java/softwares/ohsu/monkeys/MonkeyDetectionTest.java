/*
 * Runs each MonkeyDetection training and detection pair (ASF, LBP, median, resampled median, FAST,
 * Canny) under a fixed camera folder. Training uses three checkerboard frames with a bright square
 * moving right, and detection uses one test frame. Training writes per-pixel bound images that
 * detection compares against the test frame, and the tests check the names and sizes of the files
 * produced. The folders are built once before all tests and removed after.
 */
package softwares.ohsu.monkeys;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import morphology.StructuringElement;
import images.ImageIO;

class MonkeyDetectionTest {

	// The class reads and writes this folder of the machine it was written on.
	private static final File ROOT = new File("/Users/user/Post Doc/Monkeys");
	private static final File CAM = new File(ROOT, "Camera1");
	private static boolean made;

	private static BufferedImage frame(int shift) {
		BufferedImage im = new BufferedImage(24, 20, BufferedImage.TYPE_3BYTE_BGR);
		for(int y=0; y<20; ++y) for(int x=0; x<24; ++x) {
			// A checker of 4-pixel cells at 60 and 180, with a 6x6 square of 250 at x
			// 8+shift..13+shift, y 6..11.
			int v = (x/4 + y/4) % 2 == 0 ? 60 : 180;
			if(x>=8+shift && x<14+shift && y>=6 && y<12) v = 250;
			im.setRGB(x, y, (v<<16)|(v<<8)|v);
		}
		return im;
	}

	@BeforeAll
	static void layout() throws Exception {
		// Read before the mkdirs below create the folder.
		made = !ROOT.exists();
		// Each method reads and writes its own subfolder, which must exist first.
		for(String d : new String[] {"Training", "Test", "ASF", "LBP", "Median", "MedianResamp", "FAST", "Canny"}) new File(CAM, d).mkdirs();
		for(int i=0; i<3; ++i) {
			ImageIO.Write(frame(i), CAM + "/Training/f" + i + ".png", 6);
			ImageIO.Write(frame(i), CAM + "/Training/f" + i + ".tif", 8);
		}
		// A shift of 6 puts the test square at x 14..19, past every training position.
		ImageIO.Write(frame(6), CAM + "/Test/t0.png", 6);
	}

	@AfterAll
	static void clean() throws Exception {
		File top = made ? new File("/Users") : CAM;
		if(!made && !new File(ROOT, "Camera1").exists()) return;
		// Reverse order deletes children before their folders.
		try(Stream<Path> s = Files.walk(top.toPath())) { s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); }
	}

	@Test
	void trainingThenDetectionPerMethod() throws Exception {
		MonkeyDetection md = new MonkeyDetection();
		StructuringElement se = new StructuringElement(1, StructuringElement.SQUARE);
		// Each Detection call uses the same parameters as its Training call, since the detection
		// output names follow those parameters.
		md.TrainingASF(1, se, 1);
		md.DetectionASF(1, se, 1);
		StructuringElement lbp = new StructuringElement(1, StructuringElement.LBP, 8);
		md.TrainingLBP(1, lbp, 1);
		md.DetectionLBP(1, lbp, 1);
		md.TrainingMedian(1, se, 1);
		md.DetectionMedian(1, se, 1);
		md.TrainingMedianWithResampling(1, se, 2, 1);
		md.DetectionMedianWithResampling(1, se, 2, 1);
		md.TrainingFAST(1, 0.25, 1);
		md.DetectionFAST(1, 0.25, 1);
		md.TrainingCanny(1, 20, 60, 1, 1);
		md.DetectionCanny(1, 20, 60, 1, 1);

		// Training on the three frames gives per-pixel bounds: the square moves from x=8 to x=10.
		BufferedImage min = ImageIO.Read(CAM + "/Median/ImMedianMinR01.png");
		BufferedImage max = ImageIO.Read(CAM + "/Median/ImMedianMaxR01.png");
		assertEquals(24, min.getWidth());
		// (11,9) lies in the square in all three frames, whose x spans run from 8..13 to 10..15.
		assertTrue(max.getRaster().getSample(11, 9, 0) >= min.getRaster().getSample(11, 9, 0));
		for(String f : new String[] {"ASF/ImASFcoMinR01.png", "ASF/ImASFocDiff01.png", "ASF/ImASFcoDetectionDiffR01_t0.png",
				"LBP/ImLBPMaxR01.tif", "LBP/ImLBPDetectionDiffR01_t0.png", "Median/ImMedianDetectionDiffR01_t0.png",
				"MedianResamp/ImMedianResMinR01.png", "FAST/ImFastMaxS0.25.png", "Canny/ImCannyMax_20_60_1.png"})
			assertTrue(new File(CAM, f).isFile(), f);
		// A resampling factor of 2 halves the 24-pixel width to 12.
		assertEquals(12, ImageIO.Read(CAM + "/MedianResamp/ImMedianResMinR01.png").getWidth());
		File[] fast = new File(CAM, "FAST").listFiles((d, n) -> n.startsWith("ImFastDetection"));
		File[] canny = new File(CAM, "Canny").listFiles((d, n) -> n.startsWith("ImCannyDetection"));
		// One test frame gives one detection file per method.
		assertEquals(1, fast.length);
		assertEquals(1, canny.length);
	}

	/** A sensibility of 0.5 has only three characters: the whole of it names the FAST files. */
	@Test
	void fastWithAShortSensibility() throws Exception {
		MonkeyDetection md = new MonkeyDetection();
		md.TrainingFAST(1, 0.5, 1);
		md.DetectionFAST(1, 0.5, 1);
		File max = new File(CAM, "FAST/ImFastMaxS0.5.png"), det = new File(CAM, "FAST/ImFastDetectionS0.5_t0.png");
		assertTrue(max.isFile() && det.isFile());
		// Deleted because the camera folder is shared with the other test until AfterAll.
		max.delete(); det.delete();
	}
}
