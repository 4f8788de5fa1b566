package softwares;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.FileNameFilters;
import prideNia.ImageIO;
import prideNia.ImageNew;

class NNTrainingSetsTest {

	private static BufferedImage rgb(int w, int h, int rgb) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		for(int y=0; y<h; ++y) for(int x=0; x<w; ++x) im.setRGB(x, y, rgb);
		return im;
	}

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
		sample(in, "he", rgb(16, 12, 0xC080A0), 0);
		sample(in, "fluo", rgb(256, 256, 0x101010), 2);
		sample(in, "bright", rgb(16, 12, 0xE0E0E0), 0);
		SortKaggle sk = new SortKaggle();
		sk.Basic_Sort(in.getAbsolutePath(), tmp.resolve("sorted").toString());
		assertTrue(tmp.resolve("sorted/H&E/he/images/he.png").toFile().isFile());
		assertTrue(tmp.resolve("sorted/IF/fluo/masks/m1.png").toFile().isFile());
		assertTrue(tmp.resolve("sorted/Bright/bright").toFile().isDirectory());
		assertEquals(0, in.list().length);

		sk.IF(tmp.resolve("sorted/IF").toString(), tmp.resolve("set").toString());
		BufferedImage gt = ImageIO.Read(tmp.resolve("set/GT/fluo.tif").toString());
		assertEquals(1, gt.getRaster().getSample(2, 2, 0));
		assertEquals(2, gt.getRaster().getSample(7, 2, 0));
		assertEquals(0, gt.getRaster().getSample(20, 20, 0));
		assertEquals(16, ImageIO.Read(tmp.resolve("set/In/fluo.png").toString()).getRaster().getSample(0, 0, 0));

		sk.Size_Sort(tmp.resolve("set").toString(), tmp.resolve("sizes").toString());
		assertTrue(tmp.resolve("sizes/256x256/In/fluo.png").toFile().isFile());
		BufferedImage labels = ImageIO.LoadLabels(tmp.resolve("sizes/256x256/GT/fluo").toString());
		assertEquals(2, labels.getRaster().getSample(7, 2, 0));
	}

	@Test
	void broadImagesAndMasks(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		BufferedImage im = new BufferedImage(12, 10, BufferedImage.TYPE_USHORT_GRAY);
		for(int y=0; y<10; ++y) for(int x=0; x<12; ++x) im.getRaster().setSample(x, y, 0, 1000 + 100*x);
		ImageIO.Write(im, in + "/a.tif", 8);
		SortBroad sb = new SortBroad();
		sb.Images(in.getAbsolutePath(), tmp.resolve("img").toString());
		BufferedImage st = ImageIO.Read(tmp.resolve("img/a.png").toString());
		assertTrue(st.getRaster().getSample(11, 5, 0) > st.getRaster().getSample(0, 5, 0));

		File gt = tmp.resolve("gt").toFile(); gt.mkdirs();
		BufferedImage mask = rgb(12, 10, 0);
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
		assertEquals(2, tmp.resolve("a").toFile().list().length);
		assertEquals(3, tmp.resolve("b").toFile().list().length);
		assertThrows(IllegalArgumentException.class, () -> g.SplitSubset(in.getAbsolutePath(), FileNameFilters.ImagesPNG, 4, 2, tmp.toString(), tmp.toString()));
	}
}
