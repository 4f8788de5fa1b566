/*
 * Checks how PreProcessing sorts channel triplets. Sort splits sets between Training and Testing
 * per channel and merges RGB pngs. SortAuto does the same within class subfolders, with RGB off,
 * and CreateRGBs merges every triplet of a folder.
 */
package softwares.ohsu.lincs;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class PreProcessingTest {

	/**
	 * Writes n sets of three flat 8x6 tiffs im<i>_C<c> at value 10 + 40c + i, so a sample names
	 * both its set and its channel; for example im2_C1 holds 52.
	 */
	private static void triplets(File dir, int n) throws Exception {
		dir.mkdirs();
		for(int i=0; i<n; ++i) for(int c=0; c<3; ++c) {
			BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY);
			for(int y=0; y<6; ++y) for(int x=0; x<8; ++x) img.getRaster().setSample(x, y, 0, 10 + 40*c + i);
			ImageIO.Write(img, dir + "/im" + i + "_C" + c + ".tiff", 8);
		}
	}

	@Test
	void sortSplitsTripletsAndMergesRGB(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile();
		triplets(in, 4);
		String out = tmp.resolve("out").toString();
		new PreProcessing().Sort(in.getPath(), 0.5, out, true, true);
		for(String d : new String[] {"C0", "C1", "C2", "RGB"}) {
			// A ratio of 0.5 over 4 sets puts 2 in each split, for every channel and for RGB.
			assertEquals(2, new File(out, d + "/Training").list().length, d);
			assertEquals(2, new File(out, d + "/Testing").list().length, d);
		}
		String[] train = new File(out, "C1/Training").list();
		for(String n : train) assertTrue(n.matches("im\\d_C1\\.png"), n);
		// The third character of "im<i>_C1.png" is the set digit, which is used to find the
		// matching RGB file.
		int i = train[0].charAt(2) - '0';
		assertTrue(new File(out, "RGB/Training/im" + i + "_RGB.png").isFile());
		BufferedImage rgb = ImageIO.Read(out + "/RGB/Training/im" + i + "_RGB.png");
		// C0 goes to blue, C1 to green, C2 to red.
		for(int c=0; c<3; ++c) assertEquals(10 + 40*c + i, rgb.getRaster().getSample(3, 3, 2-c));

		String byclass = tmp.resolve("byclass").toString();
		triplets(tmp.resolve("classes/A").toFile(), 2);
		new PreProcessing().SortAuto(tmp.resolve("classes").toString(), 0.5, byclass, false, true);
		// The two sets of class A split one and one.
		assertEquals(1, new File(byclass, "C2/Training/A").list().length);
		assertEquals(1, new File(byclass, "C2/Testing/A").list().length);
		assertFalse(new File(byclass, "RGB").exists());

		new PreProcessing().CreateRGBs(in.getPath(), tmp.resolve("rgb").toString());
		// Four triplets give four merged files.
		assertEquals(4, tmp.resolve("rgb").toFile().list().length);
	}
}
