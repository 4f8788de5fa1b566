/*
 * These tests run CsbcPson_Vanderbilt on synthetic slides under a temporary folder, where each
 * slide is a subfolder mirrored in the output. Segment turns 16-bit nucleus images into label
 * TIFFs. Crop, CropAll, Resize and Classification then use the ori/seg/mib tree built by slide(),
 * which pairs each original with its "name - Labels.tif". Patches and table rows are named "slide
 * - image - label", and that name is how Classification maps a score back to one label.
 */
package softwares.hackathons;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class CsbcPsonVanderbiltTest {

	@Test
	void segmentWritesLabelsPerImage(@TempDir Path tmp) throws Exception {
		// Segment walks the slide subfolders of its input and writes to out/slide1.
		File dir = tmp.resolve("in/slide1").toFile(); dir.mkdirs();
		// Two nuclei of radius 32: the segmentation keeps nuclei of more than 2501 pixels.
		BufferedImage img = new BufferedImage(192, 112, BufferedImage.TYPE_USHORT_GRAY);
		// cx takes 50 and 140, giving two disks of radius 32 centred on row 56. Each disk covers
		// about 3217 pixels, above the 2501 limit.
		for(int y=0; y<112; ++y) for(int x=0; x<192; ++x)
			for(int cx=50; cx<192; cx+=90) if((x-cx)*(x-cx) + (y-56)*(y-56) <= 32*32) img.getRaster().setSample(x, y, 0, 20000);
		ImageIO.Write(img, dir + "/a.png", 6);

		new CsbcPson_Vanderbilt().Segment(tmp.resolve("in").toString(), tmp.resolve("out").toString(), 1);
		File out = tmp.resolve("out/slide1").toFile();
		assertTrue(new File(out, "a - Nuclei a+ Segmentation.png").isFile());
		assertFalse(new File(out, "Intermediate - WhiteTopHat.png").exists());
		// The labels are read as an int buffer indexed y*192+x: 56*192+50 and 56*192+140 are the
		// two disk centres, and index 0 is the background corner.
		int[] labels = ((java.awt.image.DataBufferInt)ImageIO.Read(new File(out, "a - Labels.tif")).getRaster().getDataBuffer()).getData();
		assertNotEquals(0, labels[56*192 + 50]);
		assertNotEquals(labels[56*192 + 50], labels[56*192 + 140]);
		assertEquals(0, labels[0]);
	}

	@Test
	void segmentOfATiffNamesItsLabelsWithoutTheExtension(@TempDir Path tmp) throws Exception {
		File dir = tmp.resolve("in/slide1").toFile(); dir.mkdirs();
		BufferedImage img = new BufferedImage(192, 112, BufferedImage.TYPE_USHORT_GRAY);
		for(int y=0; y<112; ++y) for(int x=0; x<192; ++x)
			for(int cx=50; cx<192; cx+=90) if((x-cx)*(x-cx) + (y-56)*(y-56) <= 32*32) img.getRaster().setSample(x, y, 0, 20000);
		// The input is the same image saved as a.tif, and the labels are still named "a -
		// Labels.tif", not "a.tif - Labels.tif".
		ImageIO.Write(img, dir + "/a.tif", 8);
		new CsbcPson_Vanderbilt().Segment(tmp.resolve("in").toString(), tmp.resolve("out").toString(), 1);
		assertTrue(new File(tmp + "/out/slide1/a - Labels.tif").isFile());
	}

	/** Originals, labels and MIB of one 64x48 image "s1/a": nucleus 1 at (12,12) with one MIB pixel of 1, nucleus 2 at (44,30). */
	static void slide(Path tmp) throws Exception {
		// Each of the three trees gets the same slide folder s1, which is how Crop and
		// Classification pair the files.
		for(String d : new String[]{"ori", "seg", "mib"}) Files.createDirectories(tmp.resolve(d + "/s1"));
		BufferedImage ori = new BufferedImage(64, 48, BufferedImage.TYPE_USHORT_GRAY), lab = images.ImageNew.Integer(64, 48, 1), mib = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<48; ++y) for(int x=0; x<64; ++x) {
			// Label 1 is the disk of radius 6 around (12,12), label 2 the one around (44,30), and
			// 0 is elsewhere.
			int l = (x-12)*(x-12) + (y-12)*(y-12) <= 36 ? 1 : (x-44)*(x-44) + (y-30)*(y-30) <= 36 ? 2 : 0;
			lab.getRaster().setSample(x, y, 0, l);
			// Originals hold 20000 inside the nuclei and 1000 outside.
			ori.getRaster().setSample(x, y, 0, l > 0 ? 20000 : 1000);
		}
		// Nucleus 1 has an MIB maximum of 1 and nucleus 2 a maximum of 0; that split sends them to
		// Speckles and Others.
		mib.getRaster().setSample(12, 12, 0, 1);
		ImageIO.Write(ori, tmp + "/ori/s1/a.png", 6);
		ImageIO.Write(lab, tmp + "/seg/s1/a - Labels.tif", 8);
		ImageIO.Write(mib, tmp + "/mib/s1/a.png", 6);
	}

	@Test
	void patchesCutAndResized(@TempDir Path tmp) throws Exception {
		slide(tmp);
		CsbcPson_Vanderbilt c = new CsbcPson_Vanderbilt();
		// One 16x16 patch per nucleus, sorted by its MIB maximum; the window is shifted inside the image.
		c.Crop(tmp + "/ori", tmp + "/seg", tmp + "/mib", 16, tmp + "/crop", 1);
		assertArrayEquals(new String[]{"s1 - a - 1.png"}, tmp.resolve("crop/Speckles").toFile().list());
		assertArrayEquals(new String[]{"s1 - a - 2.png"}, tmp.resolve("crop/Others").toFile().list());
		BufferedImage p = ImageIO.Read(tmp + "/crop/Speckles/s1 - a - 1.png");
		assertEquals(16, p.getWidth());
		assertTrue(p.getRaster().getSample(8, 8, 0) > 0);
		// Patch (0,0) maps to image (4,4), which lies outside nucleus 1 where the original is
		// 1000, yet the patch holds 0 there.
		assertEquals(0, p.getRaster().getSample(0, 0, 0));
		c.CropAll(tmp + "/ori", tmp + "/seg", 16, tmp + "/all", 1);
		assertEquals(2, tmp.resolve("all").toFile().list().length);
		// Only the folder of the NCS series is halved; labels keep their values.
		Files.createDirectories(tmp.resolve("rs/161124 u2os #5 ncs 6NCS_0 b"));
		// The series folder gets a copy of the labels, and s1 is moved next to it, so Resize sees
		// both a matching and a non-matching folder.
		Files.copy(tmp.resolve("seg/s1/a - Labels.tif"), tmp.resolve("rs/161124 u2os #5 ncs 6NCS_0 b/l.tif"));
		Files.move(tmp.resolve("seg/s1"), tmp.resolve("rs/s1"));
		c.Resize(tmp + "/rs", tmp + "/half", 1);
		assertArrayEquals(new String[]{"161124 u2os #5 ncs 6NCS_0 b"}, tmp.resolve("half").toFile().list());
		BufferedImage l = ImageIO.Read(tmp + "/half/161124 u2os #5 ncs 6NCS_0 b/l.tif");
		// 64x48 halves to 32x24. Half-scale (6,6) and (22,15) map back to (12,12) and (44,30),
		// which still read labels 1 and 2 rather than blended values.
		assertArrayEquals(new int[]{32, 24, 1, 2}, new int[]{l.getWidth(), l.getHeight(), l.getRaster().getSample(6, 6, 0), l.getRaster().getSample(22, 15, 0)});
	}

	@Test
	void classificationTableKeepsSpeckles(@TempDir Path tmp) throws Exception {
		slide(tmp);
		// The table of the patch classifier: a nucleus is a speckle when its 2nd column is below its 3rd.
		Files.writeString(tmp.resolve("c.txt"), "\"Image\" \"Others\" \"Speckles\"\n\"s1 - a - 1.png\" 0.2 0.8\n\"s1 - a - 2.png\" 0.7 0.3\n");
		new CsbcPson_Vanderbilt().Classification(tmp + "/ori", tmp + "/seg", tmp + "/c.txt", tmp + "/res", 1);
		java.awt.image.Raster s = ImageIO.Read(tmp + "/res/s1/a - Speckles.tif").getRaster();
		// Row 1 has 0.2 < 0.8, so label 1 is a speckle; row 2 has 0.7 > 0.3, so label 2 is not.
		assertArrayEquals(new int[]{1, 0}, new int[]{s.getSample(12, 12, 0), s.getSample(44, 30, 0)});
		// The Nuclei image keeps every label, including those not classed as speckles.
		assertEquals(2, ImageIO.Read(tmp + "/res/s1/a - Nuclei.tif").getRaster().getSample(44, 30, 0));
		assertTrue(new File(tmp + "/res/s1/a - Speckles.png").isFile());
	}
}
