/*
 * Runs the training-set builders (SortKaggle, SortBroad, GenerateNNtraining) end to end on tiny
 * synthetic images in JUnit temporary folders. The helpers build flat colour images, ramps whose
 * value encodes position (v + x + w·y) and Kaggle-style sample folders with square masks. Each
 * test runs one or more generators and reads single pixels back from the files they produce.
 * Because of the ramps, an expected number shows which crop, slice, flip or rotation landed in
 * which file. Most tests have a 60-second timeout, and many also check that bad parameters raise
 * IllegalArgumentException or IllegalStateException.
 */
package softwares;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.FileNameFilters;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

class NNTrainingSetsTest {

	/**
	 * Fills a TYPE_3BYTE_BGR image with one packed RGB colour through setRGB; the result serves as
	 * a sample or as a colour mask.
	 */
	private static BufferedImage rgb(int w, int h, int rgb) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		for(int y=0; y<h; ++y) for(int x=0; x<w; ++x) im.setRGB(x, y, rgb);
		return im;
	}

	/**
	 * Writes root/name/images/name.png plus one mask per index k: a 3 × 3 square at x = 1 + 5k to
	 * 3 + 5k, y = 1 to 3. Masks 0 and 1 thus cover x 1..3 and 6..8 and never touch.
	 */
	private static void sample(File root, String name, BufferedImage im, int masks) throws Exception {
		new File(root, name + "/images").mkdirs();
		new File(root, name + "/masks").mkdirs();
		ImageIO.Write(im, root + "/" + name + "/images/" + name + ".png", 6);
		for(int m=0; m<masks; ++m) {
			BufferedImage mask = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			for(int y=1; y<4; ++y) for(int x=1+5*m; x<4+5*m; ++x) mask.getRaster().setSample(x, y, 0, 255);
			ImageIO.Write(mask, root + "/" + name + "/masks/m" + m + ".png", 6);
		}
	}

	@Test
	void kaggleSortedByTypeThenSize(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile();
		// The samples differ only in colour and masks: pink 0xC080A0, dark 0x101010 with two
		// masks, and light 0xE0E0E0. The test expects them under H&E, IF and Bright.
		sample(in, "he", rgb(16, 12, 0xC080A0), 0);
		sample(in, "fluo", rgb(256, 256, 0x101010), 2);
		sample(in, "bright", rgb(16, 12, 0xE0E0E0), 0);
		SortKaggle sk = new SortKaggle();
		sk.Basic_Sort(in.getAbsolutePath(), tmp.resolve("sorted").toString());
		assertTrue(tmp.resolve("sorted/H&E/he/images/he.png").toFile().isFile());
		assertTrue(tmp.resolve("sorted/IF/fluo/masks/m1.png").toFile().isFile());
		assertTrue(tmp.resolve("sorted/Bright/bright").toFile().isDirectory());
		// Basic_Sort must move the samples, leaving the input folder empty.
		assertEquals(0, in.list().length);

		sk.IF(tmp.resolve("sorted/IF").toString(), tmp.resolve("set").toString());
		BufferedImage gt = ImageIO.Read(tmp.resolve("set/GT/fluo.tif").toString());
		// In the GT image, mask k becomes label k + 1: (2, 2) lies in m0 and gives 1, (7, 2) lies
		// in m1 and gives 2, and (20, 20) lies in neither and gives 0.
		assertEquals(1, gt.getRaster().getSample(2, 2, 0));
		assertEquals(2, gt.getRaster().getSample(7, 2, 0));
		assertEquals(0, gt.getRaster().getSample(20, 20, 0));
		// 0x101010 holds 16 in every band, and the In image must keep it.
		assertEquals(16, ImageIO.Read(tmp.resolve("set/In/fluo.png").toString()).getRaster().getSample(0, 0, 0));

		sk.Size_Sort(tmp.resolve("set").toString(), tmp.resolve("sizes").toString());
		assertTrue(tmp.resolve("sizes/256x256/In/fluo.png").toFile().isFile());
		// Size_Sort groups by a WIDTHxHEIGHT folder; the labels are read back through LoadLabels
		// from a path without extension.
		BufferedImage labels = ImageIO.LoadLabels(tmp.resolve("sizes/256x256/GT/fluo").toString());
		assertEquals(2, labels.getRaster().getSample(7, 2, 0));
	}

	@Test
	void broadImagesAndMasks(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		BufferedImage im = new BufferedImage(12, 10, BufferedImage.TYPE_USHORT_GRAY);
		// A 16-bit ramp of 1000 + 100x, rising from left to right.
		for(int y=0; y<10; ++y) for(int x=0; x<12; ++x) im.getRaster().setSample(x, y, 0, 1000 + 100*x);
		ImageIO.Write(im, in + "/a.tif", 8);
		SortBroad sb = new SortBroad();
		sb.Images(in.getAbsolutePath(), tmp.resolve("img").toString());
		BufferedImage st = ImageIO.Read(tmp.resolve("img/a.png").toString());
		// Only the left-to-right order must survive the conversion to PNG, not the exact values.
		assertTrue(st.getRaster().getSample(11, 5, 0) > st.getRaster().getSample(0, 5, 0));

		File gt = tmp.resolve("gt").toFile(); gt.mkdirs();
		BufferedImage mask = rgb(12, 10, 0);
		// A 3 × 3 blue blob of 9 pixels and a lone blue pixel at (9, 8); with the size argument 2,
		// the blob must get a label and the lone pixel none.
		for(int y=1; y<4; ++y) for(int x=1; x<4; ++x) mask.setRGB(x, y, 0x0000FF);
		mask.setRGB(9, 8, 0x0000FF);
		ImageIO.Write(mask, gt + "/a.png", 6);
		sb.Masks(gt.getAbsolutePath(), 2, tmp.resolve("labels").toString());
		BufferedImage labels = ImageIO.LoadLabels(tmp.resolve("labels/a").toString());
		assertNotEquals(0, labels.getRaster().getSample(2, 2, 0));
		assertEquals(0, labels.getRaster().getSample(9, 8, 0));	// smaller than the threshold
	}

	@Test
	void splitSubsetsAreDisjoint(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		for(int i=0; i<5; ++i) ImageIO.Write(ImageNew.Same(rgb(2, 2, 0)), in + "/i" + i + ".png", 6);
		tmp.resolve("a").toFile().mkdirs(); tmp.resolve("b").toFile().mkdirs();
		GenerateNNtraining g = new GenerateNNtraining();
		g.SplitSubset(in.getAbsolutePath(), FileNameFilters.ImagesPNG, 2, 3, tmp.resolve("a").toString(), tmp.resolve("b").toString());
		// From five files, a must receive 2 and b 3; asking for 4 + 2 = 6 must throw.
		assertEquals(2, tmp.resolve("a").toFile().list().length);
		assertEquals(3, tmp.resolve("b").toFile().list().length);
		assertThrows(IllegalArgumentException.class, () -> g.SplitSubset(in.getAbsolutePath(), FileNameFilters.ImagesPNG, 4, 2, tmp.toString(), tmp.toString()));
	}

	/**
	 * Pixel (x, y) is v + x + w·y, so a value read from a crop, flip or slice tells its source
	 * position.
	 */
	private static BufferedImage gray(int w, int v) {
		BufferedImage im = new BufferedImage(w, w, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<w; ++y) for(int x=0; x<w; ++x) im.getRaster().setSample(x, y, 0, v + x + w*y);
		return im;
	}

	/**
	 * Reads band 0 at (x, y) of the image file at p.
	 */
	private static int at(Path p, int x, int y) throws Exception {
		return ImageIO.Read(p.toString()).getRaster().getSample(x, y, 0);
	}

	@Test
	@Timeout(60)
	void denoisingCouples(@TempDir Path tmp) throws Exception {
		GenerateNNtraining g = new GenerateNNtraining();
		// Noisy repetitions of one image against its clean version: 4x4 inputs around 2x2 outputs.
		File noisy = tmp.resolve("noisy/s1").toFile(); noisy.mkdirs();
		tmp.resolve("clean").toFile().mkdirs();
		ImageIO.Write(gray(12, 100), noisy + "/n1.png", 6);
		ImageIO.Write(gray(12, 100), tmp + "/clean/s1.png", 6);
		g.EM_Denoising2D(tmp + "/noisy", tmp + "/clean", 5, 0, 4, 2, tmp + "/pairs");
		// A 12 × 12 image yields four 4 × 4 inputs.
		assertEquals(4, tmp.resolve("pairs/Inputs").toFile().list().length);
		// Input 3 has its corner at (4, 4), giving 100 + 4 + 48 = 152. Its output has its corner
		// at (5, 5), one pixel in, that is (4 − 2) / 2, giving 165.
		assertEquals(100 + 4 + 12*4, at(tmp.resolve("pairs/Inputs/0000003.png"), 0, 0));
		assertEquals(100 + 5 + 12*5, at(tmp.resolve("pairs/Outputs/0000003.png"), 0, 0));
		assertEquals(2, ImageIO.Read(tmp.resolve("pairs/Outputs/0000000.png").toString()).getWidth());
		// An output larger than the input must be refused, and using the noisy folder as its own
		// clean set must raise IllegalStateException.
		assertThrows(IllegalArgumentException.class, () -> g.EM_Denoising2D(tmp + "/noisy", tmp + "/clean", 5, 0, 2, 4, tmp + "/x"));
		assertThrows(IllegalStateException.class, () -> g.EM_Denoising2D(tmp + "/noisy", tmp + "/noisy", 5, 0, 4, 2, tmp + "/x"));

		// Two noisy images of one series: each is the target of the other once.
		ImageIO.Write(gray(12, 10), noisy + "/n2.png", 6);
		g.EM_Denoising2D_NoiseToNoise(tmp + "/noisy", tmp + "/n2n");
		int in = at(tmp.resolve("n2n/Inputs/Slice s1 - 0.png"), 0, 0), out = at(tmp.resolve("n2n/Outputs/Slice s1 - 0.png"), 0, 0);
		// n1 ramps from 100 and n2 from 10, so whichever one is the input, input plus output at
		// (0, 0) is 110.
		assertEquals(110, in + out);
		assertEquals(1, tmp.resolve("n2n/Inputs").toFile().list().length);

		// Video frames 0..3, every second frame against its previous and next frames.
		File video = tmp.resolve("video").toFile(); video.mkdirs();
		for(int i=0; i<4; ++i) ImageIO.Write(gray(4, 10*i), video + "/f" + i + ".png", 6);
		// Frames ramp from 0, 10, 20 and 30. With step 2 and "Both", frame 0 pairs with frame 1,
		// and frame 2 pairs with frames 1 and 3, giving three couples.
		g.EM_Denoising2D_PN(video.toString(), 2, "Both", tmp + "/pn");
		int[][] couples = {{0, 10}, {20, 10}, {20, 30}};
		for(int c=0; c<3; ++c) {
			assertEquals(couples[c][0], at(tmp.resolve("pn/Inputs/Image " + c + ".png"), 0, 0));
			assertEquals(couples[c][1], at(tmp.resolve("pn/Outputs/Image " + c + ".png"), 0, 0));
		}
		assertEquals(3, tmp.resolve("pn/Outputs").toFile().list().length);
		// "Later" is not an accepted direction, and a missing folder must be refused as well.
		assertThrows(IllegalArgumentException.class, () -> g.EM_Denoising2D_PN(video.toString(), 1, "Later", tmp + "/x"));
		assertThrows(IllegalArgumentException.class, () -> g.EM_Denoising2D_PN(tmp + "/clean/none", 1, "Next", tmp + "/x"));
	}

	@Test
	@Timeout(60)
	void labelsToSeparatedMasks(@TempDir Path tmp) throws Exception {
		BufferedImage labels = ImageNew.Integer(8, 6, 1);
		// Label 1 covers x 1..3 and label 2 covers x 4..6, on rows 1..4.
		for(int y=1; y<5; ++y) for(int x=1; x<7; ++x) labels.getRaster().setSample(x, y, 0, x < 4 ? 1 : 2);
		File in = tmp.resolve("labels").toFile(); in.mkdirs();
		ImageIO.Write(labels, in + "/a.tif", 8);
		GenerateNNtraining g = new GenerateNNtraining();
		g.LabelsToMIBinputs(in.toString(), tmp + "/mib", 1);
		BufferedImage mib = ImageIO.Read(tmp + "/mib/a - MIB.png");
		// In the MIB image, objects are 1, and 2 marks the first column of label 2 where it
		// touches label 1; the background stays 0.
		assertEquals(1, mib.getRaster().getSample(3, 2, 0));
		assertEquals(2, mib.getRaster().getSample(4, 2, 0));	// label 2 beside label 1: separation
		assertEquals(1, mib.getRaster().getSample(5, 2, 0));
		assertEquals(0, mib.getRaster().getSample(0, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> g.LabelsToMIBinputs(tmp + "/mib", tmp + "/x", 1));
	}

	@Test
	@Timeout(60)
	void patchesAroundMarkers(@TempDir Path tmp) throws Exception {
		// Five slices, a marker of class 1 at (3, 4) on the middle one: one 4x4x4 volume from the slices 0 to 3.
		File or = tmp.resolve("or").toFile(), mk = tmp.resolve("mk").toFile();
		or.mkdirs(); mk.mkdirs();
		for(int i=0; i<5; ++i) {
			ImageIO.Write(gray(8, 10*i), or + "/s" + i + ".png", 6);
			BufferedImage m = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
			if(i == 2) m.getRaster().setSample(3, 4, 0, 1);
			ImageIO.Write(m, mk + "/s" + i + ".png", 6);
		}
		GenerateNNtraining g = new GenerateNNtraining();
		// For the marker at (3, 4), 0.png reads 17 = 0 + 1 + 8·2, so the volume's corner is (1,
		// 2), two before the marker on each axis. 3.png reads 30 + 17 = 47, from slice 3.
		g.Generate3DfromEMbasic(or.toString(), mk.toString(), 2, 1, 4, false, tmp + "/vol");
		Path vol = tmp.resolve("vol/Class1/s2_3x4x2");
		assertEquals(4, vol.toFile().list().length);
		assertEquals(17, at(vol.resolve("0.png"), 0, 0));
		assertEquals(47, at(vol.resolve("3.png"), 0, 0));

		// Image to image: only the positive 2x2 output patch and its 4x4 input around it.
		File in = tmp.resolve("in").toFile(), out = tmp.resolve("out").toFile();
		in.mkdirs(); out.mkdirs();
		ImageIO.Write(gray(12, 0), in + "/a.png", 6);
		BufferedImage o = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		o.getRaster().setSample(5, 5, 0, 1);
		ImageIO.Write(o, out + "/a.png", 6);
		// Only the 2 × 2 output patch whose corner is (5, 5) holds the marked pixel, and its 1 is
		// written as 255. Its 4 × 4 input has its corner at (4, 4): 4 + 48 = 52.
		g.ImageToImage(in.toString(), 4, out.toString(), 2, 100, 0, true, 2, false, tmp + "/ii", true);
		assertEquals(1, tmp.resolve("ii/Outputs").toFile().list().length);
		assertEquals(255, at(tmp.resolve("ii/Outputs/a 000.png"), 0, 0));
		assertEquals(4 + 12*4, at(tmp.resolve("ii/Inputs/a 000.png"), 0, 0));
		// An input patch smaller than the output patch must be refused.
		assertThrows(IllegalArgumentException.class, () -> g.ImageToImage(in.toString(), 2, out.toString(), 4, 1, 0, true, 1, false, tmp + "/x", true));
	}

	@Test
	@Timeout(60)
	void hmsNucleiAndSeparations(@TempDir Path tmp) throws Exception {
		// A box of contours (class 1) inside the background (class 4), split in two cells by a wall at x=7 or not.
		for(int cells=1; cells<3; ++cells) {
			File in = tmp.resolve("in" + cells).toFile(), out = tmp.resolve("out" + cells).toFile();
			in.mkdirs(); out.mkdirs();
			BufferedImage c1 = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_GRAY), c4 = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_GRAY);
			for(int y=0; y<8; ++y) for(int x=0; x<16; ++x) {
				boolean box = x>0 && x<14 && y>0 && y<7;
				c4.getRaster().setSample(x, y, 0, box ? 0 : 255);
				// Class 1 marks the box outline and, for two cells, the wall column x = 7; class 4
				// is everything outside the box.
				c1.getRaster().setSample(x, y, 0, box && (x==1 || x==13 || y==1 || y==6 || (cells==2 && x==7)) ? 255 : 0);
			}
			ImageIO.Write(c1, in + "/a_class1.png", 6);
			ImageIO.Write(c4, in + "/a_class4.png", 6);
			ImageIO.Write(new BufferedImage(16, 8, BufferedImage.TYPE_USHORT_GRAY), in + "/a_DAPI.png", 6);
			new GenerateNNtraining().HMS(in.toString(), false, out.toString(), 1);
			BufferedImage r = ImageIO.Read(out + "/a.png");
			assertEquals(1, r.getRaster().getSample(4, 3, 0));
			assertEquals(0, r.getRaster().getSample(15, 3, 0));
			// The outputs must be 1 inside the box at (4, 3) and 0 outside at (15, 3). On the
			// wall, (7, 3) must be 1 for one cell and 2 for two cells.
			assertEquals(cells, r.getRaster().getSample(7, 3, 0));	// a separation (2) only between two cells
		}
	}

	@Test
	@Timeout(60)
	void markers2DCounted(@TempDir Path tmp) throws Exception {
		// Patches are not cut yet: blue/red marks inside the 2-pixel border are only counted.
		File or = tmp.resolve("or").toFile(), mk = tmp.resolve("mk").toFile(), am = tmp.resolve("am").toFile();
		or.mkdirs(); mk.mkdirs(); am.mkdirs();
		ImageIO.Write(gray(12, 0), or + "/a.png", 6);
		ImageIO.Write(gray(12, 0), or + "/a - 1.png", 6);
		BufferedImage m = rgb(12, 12, 0), l = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		// Blue at (5, 5), red at (6, 6), and red at (0, 0) inside the border; the expected EM
		// count of red = 1 shows the border mark is excluded.
		m.setRGB(5, 5, 0x0000FF); m.setRGB(6, 6, 0xFF0000); m.setRGB(0, 0, 0xFF0000);
		// Label 1 at (5, 5) and label 2 at (6, 6) and (7, 7); the expected count "red = 2, blue =
		// 1" counts label 2 as red and label 1 as blue.
		l.getRaster().setSample(5, 5, 0, 1); l.getRaster().setSample(6, 6, 0, 2); l.getRaster().setSample(7, 7, 0, 2);
		ImageIO.Write(m, mk + "/a.png", 6);
		ImageIO.Write(l, am + "/a---012.Labels1.png", 6);
		GenerateNNtraining g = new GenerateNNtraining();
		// System.out is redirected to capture the printed counts and restored in finally, so a
		// failing call still restores it.
		PrintStream old = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log));
		try {
			g.Generate2DfromEM(or.toString(), mk.toString(), 4, 1, false, tmp + "/em");
			g.Generate2DFromAmira(or.toString(), am.toString(), 2, 1, 4, 1, false, tmp + "/amira");
		} finally {
			System.setOut(old);
		}
		assertTrue(log.toString().contains("red = 1, blue = 1"));
		assertTrue(log.toString().contains("red = 2, blue = 1"));
		// No patch is written, so the blue folder stays empty.
		assertEquals(0, tmp.resolve("em/blue").toFile().list().length);
		// 0x0000FE is neither pure blue nor red; with true as the boolean argument, such a mark
		// must raise IllegalStateException.
		m.setRGB(5, 5, 0x0000FE);
		ImageIO.Write(m, mk + "/a.png", 6);
		assertThrows(IllegalStateException.class, () -> g.Generate2DfromEM(or.toString(), mk.toString(), 4, 1, true, tmp + "/x"));
	}

	@Test
	@Timeout(60)
	void volumesAroundMarkersAndRotations(@TempDir Path tmp) throws Exception {
		// Eight slices; on slice 3, class 1 at (3, 3), class 0 at (4, 3), another value; on slice 4 a mark in the border only.
		File or = tmp.resolve("or").toFile(), mk = tmp.resolve("mk").toFile(), em = tmp.resolve("em").toFile();
		or.mkdirs(); mk.mkdirs(); em.mkdirs();
		for(int i=0; i<8; ++i) {
			ImageIO.Write(gray(8, 10*i), or + "/s" + i + ".png", 6);
			BufferedImage m = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
			// Slice 3 has value 1 at (3, 3), 2 at (4, 3) and 7 at (5, 5); slice 4 has a single 1
			// at (0, 0) in the border.
			if(i == 3) { m.getRaster().setSample(3, 3, 0, 1); m.getRaster().setSample(4, 3, 0, 2); m.getRaster().setSample(5, 5, 0, 7); }
			if(i == 4) m.getRaster().setSample(0, 0, 0, 1);
			ImageIO.Write(m, mk + "/s" + i + ".png", 6);
		}
		GenerateNNtraining g = new GenerateNNtraining();
		g.Generate3DFromAmira(or.toString(), mk.toString(), 2, 1, 4, false, 0, 100, tmp + "/amira");
		// 19 = 10·1 + 1 + 8·1: the first slice is slice 1 and the corner is (1, 1), two before the
		// marker (3, 3).
		assertEquals(19, at(tmp.resolve("amira/Class1/s3_3x3/0.png"), 0, 0));	// slices 1 to 4 from (1, 1)
		// The value-2 marker lands in Class0; its fourth slice, slice 4, at the corner (2, 1)
		// reads 40 + 2 + 8 = 50.
		assertEquals(50, at(tmp.resolve("amira/Class0/s3_4x3/3.png"), 0, 0));
		// Class1 holds only the slice-3 volume, because the border mark on slice 4 yields none.
		assertEquals(1, tmp.resolve("amira/Class1").toFile().list().length);

		// A blue mark at (3, 4) on slice 2: the 4x4x4 volume and its nine rotations.
		BufferedImage m = rgb(8, 8, 0);
		m.setRGB(3, 4, 0x0000FF);
		ImageIO.Write(m, em + "/s2.png", 6);
		g.Generate3DfromEM(or.toString(), em.toString(), 4, tmp + "/em");
		// One volume plus its nine rotations gives 10 entries.
		assertEquals(10, tmp.resolve("em/blue").toFile().list().length);
		assertEquals(17, at(tmp.resolve("em/blue/s2_3x4x2/0.png"), 0, 0));
		// The X180 rotation reverses y and the slice order, so (0, 0) of its first slice reads
		// slice 3 at (1, 5): 30 + 1 + 40 = 71.
		assertEquals(47 + 24, at(tmp.resolve("em/blue/s2_3x4x2_X180/0.png"), 0, 0));
	}

	@Test
	@Timeout(60)
	void volumeToVolumeTiles(@TempDir Path tmp) throws Exception {
		// 10x10x5 volumes: four 4x4x4 tiles inside a 1-pixel border, one with an output voxel.
		File in = tmp.resolve("in").toFile(), out = tmp.resolve("out").toFile();
		in.mkdirs(); out.mkdirs();
		for(int i=0; i<5; ++i) {
			ImageIO.Write(gray(10, 10*i), in + "/s" + i + ".png", 6);
			BufferedImage o = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY);
			// The only non-zero output voxel is 3, at (2, 2) on slice 1.
			if(i == 1) o.getRaster().setSample(2, 2, 0, 3);
			ImageIO.Write(o, out + "/s" + i + ".png", 6);
		}
		GenerateNNtraining g = new GenerateNNtraining();
		g.Generate3D_VolumeToVolume(in.toString(), out.toString(), 1, 4, false, 0, 100, true, true, "p", tmp + "/v");
		// With a 1-pixel border and 4-pixel tiles, corners fall at 1 and 5 on x and y, and at 0 on
		// z with 5 slices, giving four tiles.
		assertEquals(4, tmp.resolve("v/Inputs").toFile().list().length);
		// The voxel (2, 2) on slice 1 lies in the tile with corner (1, 1), at local (1, 1) of its
		// second slice; it is written as 255, and that tile's name ends in +.
		assertEquals(255, at(tmp.resolve("v/Outputs/p_x1_y1_z0+/1.png"), 1, 1));
		// Tile corner (5, 5), second slice: 10 + 5 + 10·5 = 65.
		assertEquals(10 + 5 + 10*5, at(tmp.resolve("v/Inputs/p_x5_y5_z0/1.png"), 0, 0));
		assertEquals(1, g.CountPositiveVolumes(tmp + "/v/Outputs"));
	}

	@Test
	@Timeout(60)
	void nucleiPatchesFromHE(@TempDir Path tmp) throws Exception {
		// Two 4x4 nuclei centred on (4, 9) and (14, 9).
		BufferedImage mask = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY), ann = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage roi = new BufferedImage(20, 20, BufferedImage.TYPE_USHORT_GRAY), ck = new BufferedImage(20, 20, BufferedImage.TYPE_USHORT_GRAY);
		// Both 4 × 4 nuclei are in the mask and the ROI, but only the right one is in the CK+
		// image.
		for(int y=8; y<12; ++y) for(int x=3; x<7; ++x) {
			mask.getRaster().setSample(x, y, 0, 255); mask.getRaster().setSample(x + 10, y, 0, 255);
			roi.getRaster().setSample(x, y, 0, 65535); roi.getRaster().setSample(x + 10, y, 0, 65535);
			ck.getRaster().setSample(x + 10, y, 0, 65535);
		}
		// Annotation 1 marks the left nucleus and 3 the right one, which goes to C2 because C2
		// lists 2 and 3.
		ann.getRaster().setSample(4, 9, 0, 1); ann.getRaster().setSample(14, 9, 0, 3);
		File d = tmp.resolve("he/d").toFile(); d.mkdirs();
		ImageIO.Write(mask, d + "/a-Mask.png", 6);
		ImageIO.Write(ann, d + "/a-Annotation.png", 6);
		ImageIO.Write(gray(20, 0), d + "/a-Org.png", 6);
		GenerateNNtraining g = new GenerateNNtraining();
		g.GenerateFromHE(tmp + "/he", "C1", Arrays.asList(1), "C2", Arrays.asList(2, 3), 8, 2, 2, false, tmp + "/patches");
		// 6 of the 9 shifts fit in the image, 8 rotations/flips each.
		assertEquals(48, tmp.resolve("patches/C1").toFile().list().length);
		assertEquals(48, tmp.resolve("patches/C2").toFile().list().length);
		// For 8 × 8 patches around (4, 9) with shifts of 2, x starts of −2, 0 and 2 leave two that
		// fit, and y starts of 3, 5 and 7 all fit: 6 shifts × 8 = 48. The patch s1 has its corner
		// at (0, 3), giving 60.
		assertEquals(60, at(tmp.resolve("patches/C1/a_4x9_s1_r00.png"), 0, 0));
		// The flipped copy of that patch reads its bottom row at (0, 10): 200.
		assertEquals(200, at(tmp.resolve("patches/C1/a_4x9_s1_Flip_r00.png"), 0, 0));

		// DAPI: nuclei in the ROI, the second also in the CK+ area.
		File src = tmp.resolve("src").toFile(), seg = tmp.resolve("seg/a.png - DAPI.png").toFile();
		src.mkdirs(); seg.mkdirs();
		ImageIO.Write(gray(20, 0), src + "/a.png - DAPI.png", 6);
		ImageIO.Write(gray(20, 0), src + "/a.png", 6);
		ImageIO.Write(mask, src + "/a.png - Masks.png", 6);
		ImageIO.Write(roi, seg + "/Segmentation - ROI.png", 6);
		ImageIO.Write(ck, seg + "/Segmentation - CK+.png", 6);
		g.GenerateFromHE_Dapi_CK(src.toString(), tmp + "/seg", 6, tmp + "/dapi");
		// 6 × 6 patches have their corner at centre − 3. Nucleus (4, 9) gives (1, 6) and reads 1 +
		// 120; it lies in the ROI only, so it is Normal. Nucleus (14, 9) gives (11, 6) and reads
		// 131; it also lies in CK+, so it is Cancerous.
		assertEquals(1 + 6*20, at(tmp.resolve("dapi/Normal/a_4x9.png"), 0, 0));
		assertEquals(11 + 6*20, at(tmp.resolve("dapi/Cancerous/a_14x9.png"), 0, 0));
	}

	@Test
	@Timeout(60)
	void nucleiPatchesFromUpperCaseMasksWithAnUnlistedAnnotation(@TempDir Path tmp) throws Exception {
		BufferedImage mask = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY), ann = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=8; y<12; ++y) for(int x=3; x<7; ++x) { mask.getRaster().setSample(x, y, 0, 255); mask.getRaster().setSample(x + 10, y, 0, 255); }
		ann.getRaster().setSample(4, 9, 0, 1); ann.getRaster().setSample(14, 9, 0, 9);
		File d = tmp.resolve("he/d").toFile(); d.mkdirs();
		// Upper-case .PNG names must be found like lower-case ones.
		ImageIO.Write(mask, d + "/a-Mask.PNG", 6);
		ImageIO.Write(ann, d + "/a-Annotation.PNG", 6);
		ImageIO.Write(gray(20, 0), d + "/a-Org.PNG", 6);
		new GenerateNNtraining().GenerateFromHE(tmp + "/he", "C1", Arrays.asList(1), "C2", Arrays.asList(2), 8, 2, 2, false, tmp + "/patches");
		assertEquals(48, tmp.resolve("patches/C1").toFile().list().length);
		// Annotation 9 is in neither list, so the right nucleus yields no C2 patch.
		assertEquals(0, tmp.resolve("patches/C2").toFile().list().length);
	}

	@Test
	@Timeout(60)
	void augmentedCropsAndSubset(@TempDir Path tmp) throws Exception {
		File src = tmp.resolve("src").toFile(); src.mkdirs();
		ImageIO.Write(gray(10, 0), src + "/a.png", 6);
		GenerateNNtraining g = new GenerateNNtraining();
		// 4x4 crops around the centre shifted by -2, 0, 2: every second of the 9 shifts, 8 rotations/flips each.
		g.ArtificialIncrease(src.toString(), 4, 2, 2, tmp + "/aug");
		// The existing comment's five shifts times eight rotations and flips give 40 files.
		assertEquals(40, tmp.resolve("aug").toFile().list().length);
		// The unshifted 4 × 4 crop of a 10 × 10 image starts at (3, 3); s0 starts at (1, 1) and
		// reads 1 + 10 = 11, and its flip reads (1, 4): 1 + 40 = 41.
		assertEquals(11, at(tmp.resolve("aug/a_s0_r00.png"), 0, 0));
		assertEquals(41, at(tmp.resolve("aug/a_s0_Flip_r00.png"), 0, 0));
		File sub = tmp.resolve("sub").toFile(); sub.mkdirs();
		g.Subset(tmp + "/aug", FileNameFilters.ImagesPNG, 3, sub.toString());
		assertEquals(3, sub.list().length);
		// Subset must copy 3 files that keep their names from the source folder.
		for(String f : sub.list()) assertTrue(tmp.resolve("aug/" + f).toFile().isFile());
	}

	@Test
	@Timeout(60)
	void sameRandomCropInEveryFolder(@TempDir Path tmp) throws Exception {
		for(int d=0; d<2; ++d) {
			BufferedImage im = new BufferedImage(1400, 1400, BufferedImage.TYPE_BYTE_GRAY);
			// d1 equals d0 plus 100, mod 256, at every pixel, in a 1400 × 1400 image.
			for(int y=0; y<1400; ++y) for(int x=0; x<1400; ++x) im.getRaster().setSample(x, y, 0, (x/10 + y/10 + 100*d) % 256);
			new File(tmp + "/in/d" + d).mkdirs();
			ImageIO.Write(im, tmp + "/in/d" + d + "/a." + (d == 0 ? "png" : "tif"), d == 0 ? 6 : 8);
		}
		new GenerateNNtraining().Crop(tmp + "/in", tmp + "/out");
		BufferedImage a = ImageIO.Read(tmp + "/out/d0/a.png"), b = ImageIO.Read(tmp + "/out/d1/a.tif");
		assertTrue(600 <= a.getWidth() && a.getWidth() < 700 && 600 <= a.getHeight() && a.getHeight() < 700);
		// Equal sizes and a sample at (5, 9) that is 100 apart show that both folders, PNG and
		// TIFF, got the same crop.
		assertArrayEquals(new int[]{a.getWidth(), a.getHeight(), (a.getRaster().getSample(5, 9, 0) + 100) % 256}, new int[]{b.getWidth(), b.getHeight(), b.getRaster().getSample(5, 9, 0)});
	}

	@Test
	@Timeout(60)
	void cytomineCropsToPatches(@TempDir Path tmp) throws Exception {
		File d = tmp.resolve("in/slide").toFile(); d.mkdirs();
		ImageIO.Write(gray(14, 0), d + "/Crop_1_x.tif", 8);
		BufferedImage ann = new BufferedImage(14, 14, BufferedImage.TYPE_BYTE_GRAY), roi = ImageNew.Same(ann);
		ann.getRaster().setSample(3, 3, 0, 1);
		// The ROI covers the whole image; the only tumour pixel is (3, 3).
		for(int y=0; y<14; ++y) for(int x=0; x<14; ++x) roi.getRaster().setSample(x, y, 0, 1);
		ImageIO.Write(ann, d + "/Crop_1-Annotation_Tumor.png", 6);
		ImageIO.Write(roi, d + "/Crop_1-Annotation_ROI.png", 6);
		// 8x8 inputs around 2x2 outputs; after the positive patch at (0, 0) the step is halved.
		new GenerateNNtraining().Cytomine(tmp + "/in", 8, 2, "Tumor", 100, 0, false, 2, 1, true, tmp + "/res", false);
		Path res = tmp.resolve("res/Tumor");
		assertEquals(3, res.resolve("Outputs").toFile().list().length);
		// Output 000 comes from the input at (0, 0), whose centred 2 × 2 output starts at (8 − 2)
		// / 2 = 3 and holds the tumour pixel.
		assertEquals(255, at(res.resolve("Outputs/000.png"), 0, 0));
		assertEquals(0, at(res.resolve("Outputs/001.png"), 0, 0));
		// After the positive patch the step is 4: input 001 starts at (4, 0), giving 4, and input
		// 002 at (0, 4), giving 56.
		assertEquals(4, at(res.resolve("Inputs/001.png"), 0, 0));
		assertEquals(4*14, at(res.resolve("Inputs/002.png"), 0, 0));
	}

	@Test
	@Timeout(60)
	void syntheticBoxes3D(@TempDir Path tmp) throws Exception {
		new GenerateNNtraining().SegmentationTest3D(8, 2, 1, 2, false, tmp.toString(), 1);
		for(String v : new String[] {"0", "1"}) {
			assertEquals(8, tmp.resolve("Inputs/" + v).toFile().list().length);
			File[] slices = tmp.resolve("Outputs/" + v).toFile().listFiles();
			Arrays.sort(slices);
			int box = 0;
			for(File f : slices) {
				BufferedImage s = ImageIO.Read(f.getPath());
				// Output voxels are 0 or 255, so value / 255 counts box voxels; 8 is a 2 × 2 × 2
				// box.
				for(int y=0; y<8; ++y) for(int x=0; x<8; ++x) box += s.getRaster().getSample(x, y, 0) / 255;
			}
			assertTrue(box >= 8);	// at least a 2x2x2 box
			// With margin 1, the first slice must hold no box voxel.
			assertTrue(ImageTools.isBlack(ImageIO.Read(slices[0].getPath())));	// inside the margin
		}
	}

	@Test
	@Timeout(60)
	void syntheticBoxes3DKeepTheirMinimumSizeInsideAWideMargin(@TempDir Path tmp) throws Exception {
		// dim 12, margin 3, minsize 2: every box spans 2 to 6 voxels per axis, from 3 to 8.
		new GenerateNNtraining().SegmentationTest3D(12, 20, 3, 2, false, tmp.toString(), 1);
		for(File v : tmp.resolve("Outputs").toFile().listFiles()) {
			int[] min = {12, 12, 12}, max = {-1, -1, -1};
			File[] slices = v.listFiles();
			Arrays.sort(slices);
			for(int z=0; z<slices.length; ++z) {
				BufferedImage s = ImageIO.Read(slices[z].getPath());
				// Collects, per axis, the lowest and highest coordinate of any non-zero voxel; z
				// is the index of the slice in name order.
				for(int y=0; y<12; ++y) for(int x=0; x<12; ++x) if(s.getRaster().getSample(x, y, 0) != 0) {
					int[] p = {x, y, z};
					for(int a=0; a<3; ++a) {min[a] = Math.min(min[a], p[a]); max[a] = Math.max(max[a], p[a]);}
				}
			}
			for(int a=0; a<3; ++a) {
				assertTrue(max[a] - min[a] + 1 >= 2, v.getName());
				// With margin 3 on a dimension of 12, every box voxel must lie at coordinates 3 to
				// 8.
				assertTrue(3 <= min[a] && max[a] < 12 - 3, v.getName());
			}
		}
	}

	@Test
	@Timeout(60)
	void annotationsToLabelSets(@TempDir Path tmp) throws Exception {
		// A 8x4 block: MIB nuclei (1) cut by a separation column (2) at x=5; labels 1 | 2 split at x=6.
		File or = tmp.resolve("or").toFile(), mib = tmp.resolve("mib").toFile(), lab = tmp.resolve("lab").toFile();
		or.mkdirs(); mib.mkdirs(); lab.mkdirs();
		ImageIO.Write(gray(12, 0), or + "/a.png", 6);
		BufferedImage m = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY), l = ImageNew.Same(m), c = ImageNew.Same(m);
		for(int y=3; y<7; ++y) for(int x=2; x<10; ++x) {
			// The MIB image is 1 on x 2..9, rows 3..6, except column 5, which is 2. The labels
			// split into 1 for x < 6 and 2 for x ≥ 6, and the contour image is 255 on column 5.
			m.getRaster().setSample(x, y, 0, x == 5 ? 2 : 1);
			l.getRaster().setSample(x, y, 0, x < 6 ? 1 : 2);
			c.getRaster().setSample(x, y, 0, x == 5 ? 255 : 0);
		}
		ImageIO.Write(m, mib + "/a.png", 6);
		ImageIO.Write(l, lab + "/a.png", 6);
		GenerateNNtraining g = new GenerateNNtraining();
		g.MIBtoLabels(or.toString(), mib.toString(), false, 0, true, true, "Nucleus", tmp + "/mibset", 1);
		// The separation pixel (5, 4) must take nucleus label 1 in Labels and be 0 in Untouching
		// Labels.
		assertEquals(1, at(tmp.resolve("mibset/Labels/a.tif"), 5, 4));	// separation given to a nucleus
		assertEquals(0, at(tmp.resolve("mibset/Untouching Labels/a.tif"), 5, 4));
		// The separation map marks (6, 4) and the interior (7, 4) is no contour; the detection
		// file must hold the right nucleus's box (6, 3)–(9, 6).
		assertEquals(255, at(tmp.resolve("mibset/Separations/a.png"), 6, 4));
		assertEquals(0, at(tmp.resolve("mibset/Contours/a.png"), 7, 4));
		assertTrue(Files.readString(tmp.resolve("mibset/Detection/a.txt")).contains("(6, 3) - (9, 6)"));

		// Cropped around the labels with a margin of 1.
		g.LabelsToMultipleOutputs(or.toString(), lab.toString(), true, 1, false, false, null, tmp + "/labset", 1);
		BufferedImage labels = ImageIO.Read(tmp + "/labset/Labels/a.tif");
		// The labels span x 2..9 and y 3..6, so a margin of 1 crops from (1, 2) with width 10. (5,
		// 1) maps back to (6, 4), label 2, and Originals (0, 0) maps to (1, 2): 1 + 24 = 25.
		assertEquals(10, labels.getWidth());
		assertEquals(2, labels.getRaster().getSample(5, 1, 0));
		// Separations (4, 2) maps back to (5, 4).
		assertEquals(255, at(tmp.resolve("labset/Separations/a.png"), 4, 2));
		assertEquals(1 + 2*12, at(tmp.resolve("labset/Originals/a.png"), 0, 0));
		// The int labels that MIBtoLabels wrote, cropped the same way.
		g.LabelsToMultipleOutputs(or.toString(), tmp + "/mibset/Labels", true, 1, false, false, null, tmp + "/intset", 1);
		assertEquals(10, ImageIO.Read(tmp + "/intset/Labels/a.tif").getWidth());

		// Nuclei mask and contours: the contour column goes to the nucleus of its side.
		BufferedImage u = g.UnMiscImagestoLabels(m, c, 1);
		// Removes Skiz_Map.tif and Skiz_Labels.png from the current directory, outside the
		// temporary folder, so later runs start without them.
		new File("Skiz_Map.tif").delete();
		new File("Skiz_Labels.png").delete();
		// Contour column 5 lies beside nucleus 1 and goes to it; column 6 belongs to nucleus 2,
		// and (1, 4) is background.
		assertEquals(1, u.getRaster().getSample(5, 4, 0));
		assertEquals(2, u.getRaster().getSample(6, 4, 0));
		assertEquals(0, u.getRaster().getSample(1, 4, 0));
	}

	@Test
	@Timeout(60)
	void annotationsToLabelSetsWithoutOriginals(@TempDir Path tmp) throws Exception {
		// No originals folder: the sets are named after the annotations, and no Originals/ is written.
		File ann = tmp.resolve("ann").toFile();
		ann.mkdirs();
		BufferedImage m = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=3; y<7; ++y) for(int x=2; x<10; ++x) m.getRaster().setSample(x, y, 0, x < 6 ? 1 : 2);
		ImageIO.Write(m, ann + "/a.png", 6);
		GenerateNNtraining g = new GenerateNNtraining();
		// With a null originals folder, the annotation image is also read as the label source: (5,
		// 4) lies in the x < 6 part, label 1.
		g.MIBtoLabels(null, ann.toString(), false, 0, false, false, null, tmp + "/mibset", 1);
		assertEquals(1, at(tmp.resolve("mibset/Labels/a.tif"), 5, 4));
		g.LabelsToMultipleOutputs(null, ann.toString(), false, 0, false, false, null, tmp + "/labset", 1);
		assertEquals(2, at(tmp.resolve("labset/Labels/a.tif"), 6, 4));
		// (6, 4) must carry label 2, and no Originals folder may be created.
		assertFalse(tmp.resolve("labset/Originals").toFile().exists());
	}
}
