/*
 * These tests cover HETools and Placenta on images built by square(). The first turns a slide's
 * mask into labelled patches, then draws a classifier table back over the slide. The second
 * converts tiles and masks, then extracts features group by group. Each step reads the folders the
 * previous one wrote, so the order of calls is fixed.
 */
package softwares.ohsu.HE;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class HETest {

	/** Grey level image with value v inside [x0,x1]x[y0,y1], 0 elsewhere. */
	static BufferedImage square(int w, int h, int x0, int y0, int x1, int y1, int v, int type) {
		BufferedImage img = new BufferedImage(w, h, type);
		// Bounds are inclusive. RGB images get v in all three channels, other types get v in band
		// 0, and pixels outside stay 0.
		for(int y=y0; y<=y1; ++y) for(int x=x0; x<=x1; ++x)
			if(type == BufferedImage.TYPE_INT_RGB) img.setRGB(x, y, v<<16 | v<<8 | v);
			else img.getRaster().setSample(x, y, 0, v);
		return img;
	}

	@Test
	void segmentationToPatchesThenClassification(@TempDir Path tmp) throws Exception {
		File slide = tmp.resolve("seg/slide1").toFile(); slide.mkdirs();
		BufferedImage he = square(64, 64, 10, 10, 50, 50, 120, BufferedImage.TYPE_INT_RGB);
		ImageIO.Write(he, slide + "/img1.png", 6);
		// The mask square spans 25..35 inclusive, 11x11 with its centre at 30.
		BufferedImage mask = square(64, 64, 25, 25, 35, 35, 255, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<5; ++y) for(int x=0; x<5; ++x) mask.getRaster().setSample(x, y, 0, 255); // on the border: no patch
		ImageIO.Write(mask, slide + "/img1.png - Masks.png", 6);

		File patches = tmp.resolve("patches").toFile();
		// With a patch size of 16, the window around centre 30 runs from 30-8=22 to 22+15=37,
		// which is the Pos=22_22_37_37 in the name.
		new HETools().SegmentationToPatches(tmp.resolve("seg").toString(), 16, patches.getPath());
		String[] names = patches.list();
		assertEquals(1, names.length);
		String name = names[0];
		assertTrue(name.matches("Dir=slide1_Im=img1_Label=\\d+_Pos=22_22_37_37\\.png"), name);
		BufferedImage p = ImageIO.Read(new File(patches, name));
		assertEquals(16, p.getWidth());
		assertEquals(16, p.getHeight());

		File table = tmp.resolve("classif.txt").toFile();
		// Each table row is a patch name followed by its score.
		Files.write(table.toPath(), List.of(name + " 0.9"));
		File res = tmp.resolve("res").toFile();
		new HETools().ClassicationToPatches(table.getPath(), tmp.resolve("seg").toString(), res.getPath());
		BufferedImage out = ImageIO.Read(new File(res, "slide1/img1.png"));
		// (25,30) sits on the mask's left edge and is drawn cyan, while (30,30) inside keeps the
		// original 120 grey.
		int cyan = out.getRGB(25, 30) & 0xFFFFFF, inside = out.getRGB(30, 30) & 0xFFFFFF;
		assertEquals(0x00FFFF, cyan);
		assertEquals(120<<16 | 120<<8 | 120, inside);
	}

	@Test
	void placentaPreprocessAndFeatures(@TempDir Path tmp) throws Exception {
		File tiles = tmp.resolve("tiles").toFile(), masks = tmp.resolve("masks").toFile();
		tiles.mkdirs(); masks.mkdirs();
		// The tiles must be wider than the largest structuring element of the features (39 pixels).
		for(int i=0; i<2; ++i) {
			// The tiles are 100 grey for t0 and 150 for t1 inside 4..43.
			BufferedImage t = square(48, 48, 4, 4, 43, 43, 100 + 50*i, BufferedImage.TYPE_INT_RGB);
			// Dark pixels on every third row and every second column add texture. (5,5) lies on
			// neither, so it keeps the square's value.
			for(int y=0; y<48; y+=3) for(int x=0; x<48; x+=2) t.setRGB(x, y, 0x404040);
			ImageIO.Write(t, tiles + "/t" + i + ".tif", 8);
			BufferedImage m = square(48, 48, 6, 6, 41, 41, 255, BufferedImage.TYPE_BYTE_GRAY);
			m.getRaster().setSample(15, 15, 0, 0); // a one pixel hole, filled
			m.getRaster().setSample(1, 1, 0, 255); // a speck, opened away
			ImageIO.Write(m, masks + "/t" + i + ".png", 6);
		}
		Placenta pl = new Placenta();
		File gtiles = tmp.resolve("gtiles").toFile(), gmasks = tmp.resolve("gmasks").toFile();
		pl.PreprocessTiles(tiles.getPath(), gtiles.getPath(), 1);
		BufferedImage g = ImageIO.Read(new File(gtiles, "t1.png"));
		assertEquals(1, g.getRaster().getNumBands());
		// t1 comes out as one band with 150 at (5,5), the grey of its square.
		assertEquals(150, g.getRaster().getSample(5, 5, 0));
		// Besides the masks, PreprocessMasks takes the tile folder.
		pl.PreprocessMasks(tiles.getPath(), masks.getPath(), gmasks.getPath(), 1);
		BufferedImage m = ImageIO.Read(new File(gmasks, "t0.png"));
		assertNotEquals(0, m.getRaster().getSample(15, 15, 0));
		assertEquals(0, m.getRaster().getSample(1, 1, 0));
		assertNotEquals(0, m.getRaster().getSample(10, 10, 0));

		File res = tmp.resolve("features.csv").toFile();
		// Here the third and fourth arguments are 1 and 2, and the result holds only t1.
		pl.Run(gtiles.getPath(), gmasks.getPath(), 1, 2, res.getPath(), 1);
		List<String> lines = Files.readAllLines(res.toPath());
		assertEquals(2, lines.size(), String.join("\n", lines)); // header + the second group's tile
		assertTrue(lines.get(1).contains("t1.png"), lines.get(1));

		// A group index of 2 with 2 groups is rejected.
		assertThrows(Exception.class, () -> pl.Run(gtiles.getPath(), gmasks.getPath(), 2, 2, res.getPath(), 1));
		new File(gmasks, "t1.png").delete();
		// Once t1 has no mask, a single group over both tiles throws.
		assertThrows(Exception.class, () -> pl.Run(gtiles.getPath(), gmasks.getPath(), 0, 1, res.getPath(), 1));
	}
}
