package softwares.progeria.nuclei;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import prideNia.ImageIO;

class NucleiTest {

	private final long start = System.currentTimeMillis() - 1000;

	/** ReOrder and Process log into the working directory: the logs of this test are removed. */
	@AfterEach
	void removeLogs() {
		File[] logs = new File(".").listFiles((d, n) -> n.startsWith("Log_NucleiProcessing_"));
		if(logs != null) for(File f : logs) if(f.lastModified() >= start) f.delete();
	}

	/** An RGB nucleus with a dark hole in its middle and a bright speck in a corner. */
	private static BufferedImage nucleus() {
		BufferedImage im = new BufferedImage(24, 24, BufferedImage.TYPE_3BYTE_BGR);
		for(int y=0; y<24; ++y) for(int x=0; x<24; ++x) {
			int v = (x-11)*(x-11) + (y-12)*(y-12) < 64 ? 180 + (x+y)%20 : 20 + (7*x+3*y)%5;
			im.setRGB(x, y, v*0x010101);
		}
		im.setRGB(11, 12, 0x141414);
		im.setRGB(2, 2, 0xC8C8C8);
		return im;
	}

	@Test
	@Timeout(60)
	void nucleiReorderedThenCharacterized(@TempDir Path tmp) throws Exception {
		File box = tmp.resolve("in/box1").toFile(); box.mkdirs();
		ImageIO.Write(nucleus(), box + "/0.png", 6);
		ImageIO.Write(nucleus(), box + "/1.png", 6);
		Files.writeString(tmp.resolve("label.txt"), "Nuclei Workable Texture\nbox1/0.pgm True Homogeneous\nbox1/1.pgm True Unknown\n");
		File out = tmp.resolve("out").toFile(); out.mkdirs();

		new NucleiProcessing().ReOrder(tmp.resolve("label.txt").toString(), tmp.resolve("in").toString(), out.toString());
		assertArrayEquals(new String[] {"box1_0_Homogeneous.png"}, out.list());
		BufferedImage n = ImageIO.Read(out + "/box1_0_Homogeneous.png");
		// Only the largest component is kept, with its hole filled: the speck is gone, the hole keeps its gray level.
		assertEquals(0, n.getRaster().getSample(2, 2, 0));
		assertEquals(20, n.getRaster().getSample(11, 12, 0));
		assertTrue(n.getRaster().getSample(11, 8, 0) >= 180);

		// An unreadable image is logged and skipped; masks are left out.
		Files.copy(out.toPath().resolve("box1_0_Homogeneous.png"), out.toPath().resolve("box1_0_Homogeneous_Mask.png"));
		Files.writeString(out.toPath().resolve("bad.png"), "not an image");
		new NucleiProcessing().Process(out.toString(), tmp.resolve("features.txt").toString(), 1);
		List<String> lines = Files.readAllLines(tmp.resolve("features.txt"));
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).endsWith("Image Class"));
		assertTrue(lines.get(1).endsWith("\"box1_0_Homogeneous.png\" \"Normal\""), lines.get(1));
		assertEquals(lines.get(0).split(" ").length, lines.get(1).split(" ").length);
	}

	@Test
	@Timeout(60)
	void reorderStopsOnANucleusMissingFromTheTable(@TempDir Path tmp) throws Exception {
		File box = tmp.resolve("in/box1").toFile(); box.mkdirs();
		ImageIO.Write(nucleus(), box + "/5.png", 6);
		Files.writeString(tmp.resolve("label.txt"), "Nuclei Workable Texture\nbox1/0.pgm True Homogeneous\n");
		Exception e = assertThrows(Exception.class, () -> new NucleiProcessing().ReOrder(tmp.resolve("label.txt").toString(), tmp.resolve("in").toString(), tmp.toString()));
		assertEquals("label.nbSelected() = 0", e.getMessage());
	}

	@Test
	void characterizationListsTheImagesOfTheFolder(@TempDir Path tmp) throws Exception {
		ImageIO.Write(nucleus(), tmp + "/b.png", 6);
		ImageIO.Write(nucleus(), tmp + "/a.png", 6);
		new NucleiCharacterization(tmp.toString());
		assertEquals(List.of(" a.png", " b.png"), Files.readAllLines(tmp.resolve("Statistiques.txt")));
		assertThrows(NullPointerException.class, () -> new NucleiCharacterization(tmp.resolve("none").toString()));
	}
}
