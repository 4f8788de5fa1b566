/*
 * These tests drive the wing pipeline on synthetic TIFF stacks in a JUnit temporary folder.
 * DecomposeStack splits the stacks into per-plane PNGs, ProjectStacks builds Z projections from
 * them, and WingSegmentation and CharacterizeWings follow. Each step reads the folder tree the
 * previous step wrote, so the calls must run in this order: projection reads wing1/FF and
 * wing1/TT, and characterization reads wing1/Segmentation. The two smaller tests check stacks that
 * have no partner and projections of unequal plane counts.
 */
package softwares.flieswings;

import static org.junit.jupiter.api.Assertions.*;

import characterization.textures.BasicTexturalFeatures;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ByteProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class FliesWingsTest {

	/**
	 * Writes a three-slice 40x30 8-bit TIFF stack. The rectangle with x in 9..31 and y in 7..23
	 * holds base+10*z on slice z, and every other pixel is 200. With base 50 the rectangle is 50,
	 * 60 and 70.
	 */
	private static void stack(File f, int base) {
		ImageStack st = new ImageStack(40, 30);
		for(int z=0; z<3; ++z) {
			ByteProcessor bp = new ByteProcessor(40, 30);
			for(int y=0; y<30; ++y) for(int x=0; x<40; ++x) bp.set(x, y, (x>8 && x<32 && y>6 && y<24) ? base+10*z : 200);
			st.addSlice(bp);
		}
		new FileSaver(new ImagePlus("s", st)).saveAsTiffStack(f.getAbsolutePath());
	}

	@Test
	void decomposeProjectSegmentCharacterize(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		File out = tmp.resolve("out").toFile();
		// The two stacks share the prefix wing1 and differ only in the tifff/tiftt suffix, which
		// the assertions below show land in wing1/FF and wing1/TT. Different bases keep their
		// values apart.
		stack(new File(in, "wing1.tifff.tif"), 20);
		stack(new File(in, "wing1.tiftt.tif"), 50);

		new DecomposeStack().Decompose(in, out.getAbsolutePath());
		assertEquals(3, new File(out, "wing1/FF").list().length);
		assertTrue(new File(out, "wing1/TT/wing1 - TT 02.png").isFile());

		new ProjectStacks().Projection(out);
		File zp = new File(out, "wing1/ZProjection");
		for(String s : new String[] {"FF", "TT"}) for(String p : new String[] {"Min", "Max", "Mean", "Median", "SD"})
			assertTrue(new File(zp, "wing1 " + s + " " + p + ".png").isFile(), s + " " + p);
		BufferedImage max = ImageIO.Read(new File(zp, "wing1 TT Max.png").getAbsolutePath());
		// (20,15) lies inside the rectangle, where the TT planes hold 50, 60 and 70, so Max is 70;
		// (0,0) is 200 on every plane.
		assertEquals(70, max.getRaster().getSample(20, 15, 0));
		assertEquals(200, max.getRaster().getSample(0, 0, 0));

		// The segmentation never finishes a mask: the erosion of the binary mask fails (binary type unsupported), before the author's stop.
		assertThrows(Throwable.class, () -> new WingSegmentation().Segmentation(out, " Mean", 1));
		// The Segmentation folder is created before the call throws, so the folder exists even
		// though no mask was written.
		assertTrue(new File(out, "wing1/Segmentation").isDirectory());
		assertFalse(new File(out, "wing1/Segmentation/wing1 Mask.png").exists());

		// Characterization on the segmented FF image the segmentation would have written.
		Files.copy(new File(zp, "wing1 FF Mean.png").toPath(), new File(out, "wing1/Segmentation/wing1 FF.png").toPath());
		BasicTexturalFeatures btf = new BasicTexturalFeatures();
		btf.Parameters(-1);
		File res = tmp.resolve("wings.txt").toFile();
		// The output has a header plus one row for the single copied image.
		new CharacterizeWings().Characterize(out, "", btf, res.getAbsolutePath(), 1);
		List<String> lines = Files.readAllLines(res.toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).startsWith("\"BTF_Size\" "));
		assertTrue(lines.get(1).endsWith("\"wing1 FF.png\""));
		// The first column is BTF_Size; 1200 = 40x30, the pixel count of the whole image.
		assertEquals(1200.0, Double.parseDouble(lines.get(1).split(" ")[0]));
	}

	@Test
	void decomposeRejectsUnpairedStacks(@TempDir Path tmp) throws Exception {
		File in = tmp.toFile();
		stack(new File(in, "a.tifff.tif"), 20);
		stack(new File(in, "b.tifff.tif"), 20);
		// Both stacks carry the tifff suffix and neither has a tiftt partner, which makes
		// Decompose throw an Error.
		assertThrows(Error.class, () -> new DecomposeStack().Decompose(in, tmp.resolve("o").toString()));
	}

	@Test
	void projectionOfMoreTTPlanesThanFF(@TempDir Path tmp) throws Exception {
		// Two FF planes, three TT planes of 20, 40 and 60 at (4,4).
		for(String s : new String[] {"FF", "TT"}) for(int z=0; z<(s.equals("FF") ? 2 : 3); ++z) {
			BufferedImage im = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
			// Pixel (4,4) holds 20, 40 for the FF planes and 20, 40, 60 for the TT planes; every
			// other pixel is 0.
			im.getRaster().setSample(4, 4, 0, 20*(z+1));
			new File(tmp.toFile(), "w/" + s).mkdirs();
			ImageIO.Write(im, tmp + "/w/" + s + "/p" + z + ".png", 6);
		}
		new ProjectStacks().Projection(tmp.toFile());
		// A TT Max of 60 shows the TT projection uses all three of its own planes, not only as
		// many as FF has.
		assertEquals(60, ImageIO.Read(tmp + "/w/ZProjection/w TT Max.png").getRaster().getSample(4, 4, 0));
	}
}
