package softwares.challenges;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prideNia.ImageIO;
import softwares.challenges.cyto2017.Cyto2017;
import softwares.challenges.icpr2012.Preprocessings;

class ContestsTest {

	private static BufferedImage cell(int seed) {
		BufferedImage im = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=2; y<10; ++y) for(int x=2; x<10; ++x) im.getRaster().setSample(x, y, 0, (x*x*3 + y*y*5 + x*y + seed) % 200 + 20);
		return im;
	}

	@Test
	void cellsAreMaskedThenCharacterized(@TempDir Path tmp) throws Exception {
		// Pre-processing keeps the green channel of each cell inside its mask.
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		BufferedImage rgb = new BufferedImage(6, 6, BufferedImage.TYPE_3BYTE_BGR), mask = new BufferedImage(6, 6, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<6; ++y) for(int x=0; x<6; ++x) rgb.setRGB(x, y, 0x10A020);
		for(int y=1; y<4; ++y) for(int x=1; x<4; ++x) mask.getRaster().setSample(x, y, 0, 255);
		ImageIO.Write(rgb, new File(in, "c1.png").getPath(), 6);
		ImageIO.Write(mask, new File(in, "c1_mask.png").getPath(), 6);
		Preprocessings.Process(in.getPath(), tmp.resolve("pre").toString());
		BufferedImage pre = ImageIO.Read(tmp.resolve("pre/c1.png").toString());
		assertEquals(0xA0, pre.getRaster().getSample(2, 2, 0));
		assertEquals(0, pre.getRaster().getSample(5, 5, 0));

		// Characterization: one row of features per image of the folder.
		File cells = tmp.resolve("cells").toFile(); cells.mkdirs();
		ImageIO.Write(cell(0), new File(cells, "a.png").getPath(), 6);
		ImageIO.Write(cell(7), new File(cells, "b.png").getPath(), 6);
		String res = tmp.resolve("features.txt").toString();
		new Cyto2017().Characterize(cells.getPath(), res, 1);
		List<String> lines = Files.readAllLines(Path.of(res));
		assertEquals(3, lines.size(), lines.toString());
		assertEquals(lines.get(0).split(" ").length, lines.get(1).split(" ").length);
		assertTrue(lines.get(0).endsWith("\"File\""));
		assertEquals(java.util.Set.of(new File(cells, "a.png").getPath(), new File(cells, "b.png").getPath()),
				java.util.Set.of(last(lines.get(1)), last(lines.get(2))));
	}

	private static String last(String line) {
		return line.substring(line.lastIndexOf(" \"") + 2, line.length() - 1);
	}

	@Test
	void missingFolderFails(@TempDir Path tmp) {
		assertThrows(NullPointerException.class, () -> new Cyto2017().Characterize(tmp.resolve("none").toString(), tmp.resolve("r.txt").toString(), 1));
	}
}
