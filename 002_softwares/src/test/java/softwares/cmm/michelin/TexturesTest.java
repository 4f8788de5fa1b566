package softwares.cmm.michelin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prideNia.ImageIO;
import processing.reducer.LinearGLR;
import softwares.cmm.loreal.ExtractCharacteristics;

class TexturesTest {

	private static BufferedImage texture(int w, int h, int seed) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<h; ++y) for(int x=0; x<w; ++x) im.getRaster().setSample(x, y, 0, (x*x*3 + y*y*5 + x*y + seed) % 200 + 20);
		return im;
	}

	@Test
	void patchesAreCutLocatedCharacterizedAndMapsFused(@TempDir Path tmp) throws Exception {
		// A 16x16 patch is split into four 7x7 patches named at half size, and one is found back in the image.
		BufferedImage image = texture(40, 30, 0);
		File big = tmp.resolve("big").toFile(); big.mkdirs();
		writeAndPath(image.getSubimage(10, 8, 16, 16), new File(big, "rock_x16_a.png"));
		new PatchEnhancer().Split(big, tmp.resolve("small").toString());
		assertTrue(new File(tmp.toFile(), "small/rock_x08_a_4.png").isFile(), java.util.Arrays.toString(tmp.resolve("small").toFile().list()));
		File found = tmp.resolve("found").toFile(); found.mkdirs();
		new FindPatchCoordinates().Find(tmp.resolve("small").toFile(), image, found.getPath());
		assertTrue(new File(found, "rock_x08_a_1_10x8.png").isFile());
		assertTrue(new File(found, "rock_x08_a_4_17x15.png").isFile());

		// Characterization of one sample folder: one header, an empty line, one row named after the folder.
		File sample = tmp.resolve("samples/s1").toFile(); sample.mkdirs();
		BufferedImage derm = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<8; ++y) for(int x=2; x<8; ++x) derm.getRaster().setSample(x, y, 0, 255);
		ImageIO.Write(texture(8, 8, 1), new File(sample, "p_AF_i_max.png").getPath(), 6);
		ImageIO.Write(derm, new File(sample, "p_AF_Derme.png").getPath(), 6);
		ImageIO.Write(texture(8, 8, 2), new File(sample, "p_SHG_i_max.png").getPath(), 6);
		ImageIO.Write(derm, new File(sample, "p_SHG_Derme.png").getPath(), 6);
		File res = tmp.resolve("features.txt").toFile();
		new ExtractCharacteristics(16, 4, true, new LinearGLR()).Launch(tmp.resolve("samples").toFile(), res, 1, 1);
		List<String> lines = Files.readAllLines(res.toPath());
		assertEquals(3, lines.size());
		String[] header = lines.get(0).split(" "), row = lines.get(2).split(" ");
		assertEquals(header.length, row.length);
		assertEquals("s1", row[row.length - 1]);

		// Fusion of two confidence maps: each pixel takes the colour of the most confident class.
		BufferedImage m1 = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY), m2 = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
		m1.getRaster().setSample(0, 0, 0, 200); m1.getRaster().setSample(1, 0, 0, 10);
		m2.getRaster().setSample(0, 0, 0, 100); m2.getRaster().setSample(1, 0, 0, 50);
		TextureClassifier tc = new TextureClassifier();
		tc.AddCFCM(writeAndPath(m1, tmp.resolve("cm1.png").toFile()), new float[]{1, 0, 0});
		assertThrows(IllegalArgumentException.class, () -> tc.ClassifyFromConfidenceMap(tmp.resolve("r.png").toString()));
		tc.AddCFCM(writeAndPath(m2, tmp.resolve("cm2.png").toFile()), new float[]{0, 1, 0.5f});
		tc.ClassifyFromConfidenceMap(tmp.resolve("r.png").toString());
		BufferedImage r = ImageIO.Read(tmp.resolve("r.png").toString());
		assertEquals(0xC80000, r.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x003219, r.getRGB(1, 0) & 0xFFFFFF);
	}

	private static String writeAndPath(BufferedImage im, File f) throws Exception {
		ImageIO.Write(im, f.getPath(), 6);
		return f.getPath();
	}

	@Test
	void unpairedSampleImagesStopTheCharacterization(@TempDir Path tmp) throws Exception {
		File sample = tmp.resolve("samples/s1").toFile(); sample.mkdirs();
		ImageIO.Write(texture(8, 8, 1), new File(sample, "p_AF_i_max.png").getPath(), 6);
		Error e = assertThrows(Error.class, () -> new ExtractCharacteristics(16, 4, true, new LinearGLR()).Launch(tmp.resolve("samples").toFile(), tmp.resolve("f.txt").toFile(), 1, 1));
		assertEquals("nbAF != nbAFD", e.getMessage());
	}
}
