/*
 * Runs the Amira label separation, the training set builder and the rotary shadowing analysis on
 * tiny generated images. A Display subclass stands in the place of the real display and only
 * records the titles passed to it, so the analysis stages can be checked by what they would show.
 */
package softwares.ohsu.keck;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import displays.Display;
import images.ImageIO;
import softwares.ohsu.AmiraTools;
import softwares.ohsu.keck.rotary.BuildTrainingSet;
import softwares.ohsu.keck.rotary.RotaryShadowMolecules;

class KeckTest {

	/** Records the titles of what would be shown. */
	static class Shown extends Display {
		/**
		 * The recorded titles; Function adds the length of the values, so an entry like "resgabor
		 * 2" can come from a function of two values titled "resgabor".
		 */
		final Set<String> titles = new HashSet<>();
		@Override public void Image(BufferedImage image, String title, double zoom) { titles.add(title); }
		@Override public void ArrayImage(int[][] image, String title, double zoom) { titles.add(title); }
		@Override public void Function(double[] values, String title, String x, String y, double m) { titles.add(title + values.length); }
	}

	@Test
	void amiraLabelSeparated(@TempDir Path tmp) throws Exception {
		BufferedImage lab = new BufferedImage(6, 4, BufferedImage.TYPE_BYTE_GRAY);
		// Row 1 holds the values 0,1,2,0,1,2, so the pixels of label 2 are at x = 2 and 5.
		for(int x=0; x<6; ++x) lab.getRaster().setSample(x, 1, 0, x%3);
		ImageIO.Write(lab, tmp + "/s01.png", 6);
		tmp.resolve("out").toFile().mkdirs();
		AmiraTools.SeparateLabel(tmp.toString(), 2, tmp.resolve("out").toString());
		BufferedImage out = ImageIO.Read(tmp.resolve("out/s01.png").toString());
		// The chosen label keeps its value, and every other pixel is set to 0.
		assertEquals(2, out.getRaster().getSample(2, 1, 0));
		assertEquals(0, out.getRaster().getSample(1, 1, 0));
		// A missing source folder ends in a NullPointerException.
		assertThrows(NullPointerException.class, () -> AmiraTools.SeparateLabel(tmp + "/none", 2, tmp.toString()));
	}

	@Test
	void rotaryPatchesAroundMarks(@TempDir Path tmp) throws Exception {
		BufferedImage orig = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		// A horizontal gradient, where each column is 10 times its x.
		for(int y=0; y<20; ++y) for(int x=0; x<20; ++x) orig.getRaster().setSample(x, y, 0, x*10);
		BufferedImage marks = new BufferedImage(20, 20, BufferedImage.TYPE_3BYTE_BGR);
		marks.setRGB(10, 10, 0xFF0000);
		marks.setRGB(5, 12, 0x0000FF);
		// The red mark at (10,10) and the blue one at (5,12) are far enough from the border for a
		// patch of radius 3.
		marks.setRGB(0, 0, 0xFF0000);	// too close to the border: skipped
		ImageIO.Write(orig, tmp + "/o.png", 6);
		ImageIO.Write(marks, tmp + "/m.png", 6);
		new BuildTrainingSet().Build(tmp + "/m.png", tmp + "/o.png", tmp.toString(), 3);
		BufferedImage in = ImageIO.Read(tmp.resolve("ClassIn/ImageIn0.png").toString());
		// A radius of 3 gives patches of 2*3+1 = 7 pixels.
		assertEquals(7, in.getWidth());
		// The patch around (10,10) starts at column 7, whose value is 70.
		assertEquals(70, in.getRaster().getSample(0, 0, 0));
		// One file is made from the one usable red mark, and the blue mark gives the ClassOut
		// image.
		assertEquals(1, tmp.resolve("ClassIn").toFile().list().length);
		assertTrue(tmp.resolve("ClassOut/ImageOut0.png").toFile().isFile());
		// An output folder that does not exist is refused with an IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new BuildTrainingSet().Build(tmp + "/m.png", tmp + "/o.png", tmp + "/none", 3));
	}

	@Test
	void rotaryMoleculesStages() {
		BufferedImage im = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_GRAY);
		// A bright diagonal band and a bright horizontal line at y = 20 cross on a dark
		// background.
		for(int y=0; y<40; ++y) for(int x=0; x<40; ++x) im.getRaster().setSample(x, y, 0, Math.abs(x-y) < 2 || y == 20 ? 220 : 30);
		RotaryShadowMolecules r = new RotaryShadowMolecules();
		Shown shown = new Shown();
		r.display = shown;
		r.Process(im, 1);
		assertTrue(shown.titles.containsAll(Set.of("resgabor 2", "Accumulator", "Connections")), shown.titles.toString());
	}

	@Test
	void rotaryGranulometries() {
		BufferedImage im = new BufferedImage(40, 40, BufferedImage.TYPE_3BYTE_BGR);
		// Bright 3x3 squares every 10 pixels on a dark background.
		for(int y=0; y<40; ++y) for(int x=0; x<40; ++x) im.setRGB(x, y, x%10 < 3 && y%10 < 3 ? 0xDDDDDD : 0x202020);
		RotaryShadowMolecules r = new RotaryShadowMolecules();
		Shown shown = new Shown();
		r.display = shown;
		r.ProcessStat(im, 1);
		// Granulometry shows exactly these four titles and nothing else.
		assertEquals(Set.of("Original", "NDG", "Gran20", "antigran20"), shown.titles);
	}
}
