/*
 * Builds small synthetic slides in memory, writes them into a JUnit temporary folder, runs the
 * H&E, hematoxylin and tissue segmentations on them, then checks which output files appear and
 * counts or samples their pixels. The nuclear tests pair each image with a white mask in a
 * final_mask folder and count the distinct non-zero labels of the result through Labels. The
 * window tests build a TissueSegmentation on the Swing event thread and reach its private size
 * fields and Segment method by reflection. They dispose of the window in a finally block and are
 * skipped where no display exists.
 */
package softwares.ohsu.cousens;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class CousensTest {

	/** Three stained nuclei (dark rim, darker and bluer core) on pink tissue, and their white mask. */
	private static BufferedImage[] Slide() {
		// Both images are 48 by 48: the slide is 3-byte BGR colour and the mask is 8-bit grey, so
		// the mask's white discs read back as 255 in band 0.
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_3BYTE_BGR), mask = new BufferedImage(48, 48, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics(), gm = mask.createGraphics();
		g.setColor(new Color(230, 170, 200));
		g.fillRect(0, 0, 48, 48);
		gm.setColor(Color.WHITE);
		// Each triple is centre x, centre y and radius; {33, 14, 8} fills the square from (25, 6)
		// with side 16, so the three discs stay apart and inside the image.
		for (int[] d : new int[][] {{12, 12, 7}, {33, 14, 8}, {22, 35, 7}}) {
			g.setColor(new Color(90, 40, 140));
			g.fillOval(d[0] - d[2], d[1] - d[2], 2 * d[2], 2 * d[2]);
			g.setColor(new Color(60, 10, 160));
			// The core's diameter equals the radius, half the rim's; with radius 7 the offset 7 /
			// 2 is 3 in integer division, so the core box starts at 9 and is 7 wide.
			g.fillOval(d[0] - d[2] / 2, d[1] - d[2] / 2, d[2], d[2]);
			// The mask takes the whole outer disc, rim and core alike, so each nucleus is one
			// white blob.
			gm.fillOval(d[0] - d[2], d[1] - d[2], 2 * d[2], 2 * d[2]);
		}
		return new BufferedImage[] {image, mask};
	}

	/**
	 * Counts the distinct non-zero values in band 0 of an image file. The TreeSet drops repeats,
	 * and removing 0 drops the background, doing nothing if no pixel is 0; a background with
	 * labels 1 to 3 gives 3.
	 */
	private static int Labels(String path) throws Exception {
		BufferedImage im = ImageIO.Read(path);
		TreeSet<Integer> labels = new TreeSet<>();
		for (int y = 0; y < im.getHeight(); y++) for (int x = 0; x < im.getWidth(); x++) labels.add(im.getRaster().getSample(x, y, 0));
		labels.remove(0);
		return labels.size();
	}

	/** The P16 slide of the window's tests: pink tissue with a brown stain on a light background. */
	private static BufferedImage P16() {
		// A light grey background, a pale pink disc of diameter 120 centred at (80, 80), and a
		// brown disc of diameter 40 centred at (70, 70), so (70, 70) is stain and (30, 80) is pink
		// tissue only.
		BufferedImage p16 = new BufferedImage(160, 160, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D h = p16.createGraphics();
		h.setColor(new Color(235, 235, 235)); h.fillRect(0, 0, 160, 160); h.setColor(new Color(200, 180, 210)); h.fillOval(20, 20, 120, 120);
		h.setColor(new Color(140, 80, 30)); h.fillOval(50, 50, 40, 40);
		return p16;
	}

	/** Types a size into one of the window's fields, as the user does. */
	private static void Type(TissueSegmentation window, String field, String size) throws Exception {
		// getDeclaredField reaches the private field and throws NoSuchFieldException for a wrong
		// name; the text is set directly from the test thread, with no key events.
		Field text = TissueSegmentation.class.getDeclaredField(field);
		text.setAccessible(true);
		((javax.swing.JTextField)text.get(window)).setText(size);
	}

	/** Runs the window's segmentation of a folder. */
	private static void Segment(TissueSegmentation window, Path dir) throws Exception {
		// The private Segment(String) runs on the calling thread; any exception it throws arrives
		// wrapped in an InvocationTargetException and fails the test.
		Method segment = TissueSegmentation.class.getDeclaredMethod("Segment", String.class);
		segment.setAccessible(true);
		segment.invoke(window, dir.toString());
	}

	@Test
	void heSegmentationGivesOneLabelPerNucleus(@TempDir Path tmp) throws Exception {
		BufferedImage[] slide = Slide();
		// Each mask sits in final_mask beside its image, named by the image's base name plus an
		// underscore: he.png pairs with final_mask/he_.png.
		new File(tmp + "/final_mask").mkdirs();
		new File(tmp + "/res").mkdirs();
		ImageIO.Write(slide[0], tmp + "/he.png", 6);
		ImageIO.Write(slide[1], tmp + "/final_mask/he_.png", 6);
		new HESegmentation().Nuclei(tmp.toString(), "he.png", 20, tmp + "/res", 1);
		// Each output is named as the full image name, a dash and the kind, so the .png of he.png
		// stays inside the name.
		for (String s : new String[] {"Nuclei Cleaned", "Edges", "Segmented"}) assertTrue(new File(tmp + "/res/he.png - " + s + ".png").exists(), s);
		// The brightest nuclei get their marker too.
		assertEquals(3, Labels(tmp + "/res/he.png - Masks.png"));

		// An all-black mask writes nothing.
		ImageIO.Write(new BufferedImage(48, 48, BufferedImage.TYPE_BYTE_GRAY), tmp + "/final_mask/empty_.png", 6);
		// The same slide is reused, so only the blank mask differs from the first run.
		ImageIO.Write(slide[0], tmp + "/empty.png", 6);
		new HESegmentation().Nuclei(tmp.toString(), "empty.png", 20, tmp + "/res", 1);
		assertFalse(new File(tmp + "/res/empty.png - Edges.png").exists());
	}

	@Test
	void heSegmentationOfAnUpperCaseName(@TempDir Path tmp) throws Exception {
		BufferedImage[] slide = Slide();
		new File(tmp + "/final_mask").mkdirs();
		ImageIO.Write(slide[0], tmp + "/HE.PNG", 6);
		ImageIO.Write(slide[1], tmp + "/final_mask/HE_.PNG", 6);
		// This overload takes no file name and processes the folder; its results land in a
		// subfolder of res named by the base name HE, and they keep the upper-case extension in
		// their names.
		new HESegmentation().Nuclei(tmp.toString(), 20, tmp + "/res", 1);
		assertEquals(3, Labels(tmp + "/res/HE/HE.PNG - Masks.png"));
	}

	@Test
	void hematoxylinSegmentationOfAColourTiff(@TempDir Path tmp) throws Exception {
		BufferedImage[] slide = Slide();
		new File(tmp + "/final_mask").mkdirs();
		// final_outlines is made beforehand, because the Segmented outline is expected there while
		// Cleaned and Labels go into final_mask, beside the mask.
		new File(tmp + "/final_outlines").mkdirs();
		// Written with the standard javax.imageio TIFF writer rather than the project's ImageIO,
		// so the input is a colour TIFF.
		javax.imageio.ImageIO.write(slide[0], "tiff", new File(tmp + "/hema.tif"));
		javax.imageio.ImageIO.write(slide[1], "tiff", new File(tmp + "/final_mask/hema_.tif"));
		new HematoxylinSegmentation(2).Nuclei3(tmp.toString(), 1);
		assertTrue(new File(tmp + "/final_mask/hema.tif_Cleaned.png").exists());
		assertTrue(new File(tmp + "/final_outlines/hema.tif_Segmented.png").exists());
		assertEquals(3, Labels(tmp + "/final_mask/hema.tif_Labels.tif"));
	}

	@Test
	void hematoxylinSegmentationIntoAFreshDirectory(@TempDir Path tmp) throws Exception {
		BufferedImage[] slide = Slide();
		new File(tmp + "/final_mask").mkdirs();
		javax.imageio.ImageIO.write(slide[0], "tiff", new File(tmp + "/hema.tif"));
		javax.imageio.ImageIO.write(slide[1], "tiff", new File(tmp + "/final_mask/hema_.tif"));
		// With an output folder, the labels go to res/<base name>/final_mask, a tree this test
		// never creates itself.
		new HematoxylinSegmentation(2).Nuclei(tmp.toString(), tmp + "/res", 1);
		assertEquals(3, Labels(tmp + "/res/hema/final_mask/hema.tif_Labels.tif"));
	}

	@Test
	void tissueSegmentationOfADirectory(@TempDir Path tmp) throws Exception {
		// Building the Swing window needs a display, so on a headless machine the test is skipped
		// rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// slideOne is a purple disc on a light background; slideTwo is the P16 slide with its
		// brown stain.
		BufferedImage dna = new BufferedImage(160, 160, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = dna.createGraphics();
		g.setColor(new Color(235, 235, 235)); g.fillRect(0, 0, 160, 160); g.setColor(new Color(120, 90, 170)); g.fillOval(20, 20, 120, 120);
		ImageIO.Write(dna, tmp + "/slideOne.png", 6);
		ImageIO.Write(P16(), tmp + "/slideTwo.png", 6);

		TissueSegmentation[] window = new TissueSegmentation[1];
		// The window is built on the event thread, and the one-element array carries it out of the
		// lambda, which cannot assign a local variable.
		SwingUtilities.invokeAndWait(() -> window[0] = new TissueSegmentation());
		try {
			// Small sizes for the small slide, set as the user types them.
			for (String f : new String[] {"textholeroi", "textholeseg", "textcmproi", "textcmpseg"}) Type(window[0], f, "200");
			// The first run uses the algorithm box's initial choice, whose results are checked in
			// Segmentation_P16only.
			Segment(window[0], tmp);
			// Disk and Sensitive ROI modes threshold the colour DNA image for their ROI and find the same tissue.
			Field algo = TissueSegmentation.class.getDeclaredField("AlgoBox");
			algo.setAccessible(true);
			for (int mode : new int[] {1, 3}) {
				((javax.swing.JComboBox<?>)algo.get(window[0])).setSelectedIndex(mode);
				Segment(window[0], tmp);
			}
		} finally {
			// Disposing in finally closes the window even when a run throws.
			window[0].dispose();
		}
		File res = new File(tmp + "/Segmentation_P16only");
		// Each of ROI, Segmentation and Band is written plain and again with a _P16 suffix.
		for (String s : new String[] {"ROI", "ROI_P16", "Segmentation", "Segmentation_P16", "Band", "Band_P16"}) assertTrue(new File(res, s + ".png").exists(), s);
		BufferedImage seg = ImageIO.Read(res + "/Segmentation.png");
		// (70, 70) lies in the brown stain and is tissue; (30, 80) lies in the pink disc outside
		// the stain and is not.
		assertEquals(255, seg.getRaster().getSample(70, 70, 0));
		assertEquals(0, seg.getRaster().getSample(30, 80, 0));
		// The Disk ROI covers the disc centre (80, 80), and the Sensitive ROI leaves the
		// background corner (5, 5) out.
		assertEquals(255, ImageIO.Read(tmp + "/Segmentation_Disk/ROI.png").getRaster().getSample(80, 80, 0));
		assertEquals(255, ImageIO.Read(tmp + "/Segmentation_Disk/Segmentation.png").getRaster().getSample(70, 70, 0));
		assertEquals(0, ImageIO.Read(tmp + "/Segmentation_SensitiveROI/ROI.png").getRaster().getSample(5, 5, 0));
		assertEquals(255, ImageIO.Read(tmp + "/Segmentation_SensitiveROI/Segmentation.png").getRaster().getSample(70, 70, 0));
	}

	@Test
	void tissueSegmentationLeavesMidGreyOut(@TempDir Path tmp) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// Pink tissue with a brown stain and a mid-grey spot whose channels lie on both sides of 128.
		BufferedImage p16 = P16();
		Graphics2D h = p16.createGraphics();
		// The grey disc fills the box from (95, 60) with side 35 and is centred near (112, 77),
		// where the outputs are sampled; it lies wholly inside the pink disc and clear of the
		// brown stain.
		h.setColor(new Color(130, 126, 128)); h.fillOval(95, 60, 35, 35);
		ImageIO.Write(p16, tmp + "/slideTwo.png", 6);

		TissueSegmentation[] window = new TissueSegmentation[1];
		SwingUtilities.invokeAndWait(() -> window[0] = new TissueSegmentation());
		String res = tmp + "/Segmentation_P16only/";
		try {
			// The spot covers about 962 pixels, between the 200 of the other fields and the 2000
			// given to the ROI holes.
			Type(window[0], "textholeroi", "2000");
			for (String f : new String[] {"textholeseg", "textcmproi", "textcmpseg"}) Type(window[0], f, "200");
			// The grey spot is filled into the ROI: its low saturation leaves it out of the segmentation.
			Segment(window[0], tmp);
			BufferedImage seg = ImageIO.Read(res + "Segmentation.png");
			assertEquals(0, seg.getRaster().getSample(112, 77, 0));
			// In the same run, (70, 70) in the brown stain is still tissue.
			assertEquals(255, seg.getRaster().getSample(70, 70, 0));
			// With small ROI holes only, the grey spot is no tissue.
			Type(window[0], "textholeroi", "200");
			Segment(window[0], tmp);
			assertEquals(0, ImageIO.Read(res + "ROI.png").getRaster().getSample(112, 77, 0));
		} finally {
			window[0].dispose();
		}
	}
}
