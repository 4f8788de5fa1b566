package softwares.ohsu.sunjong;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import prideNia.ImageIO;

class LaminTest {

	@TempDir
	Path tmp;

	/** Logs the characterizer leaves in the working directory during the test. */
	final List<String> before = Arrays.asList(new File(".").list());

	@AfterEach
	void cleanLogs() {
		for (File f : new File(".").listFiles((d, n) -> n.startsWith("Log_MasterCharacterizer_") && !before.contains(n))) f.delete();
	}

	/** Three 96x96 slices holding two bright nuclei (radius 16) on a dark background. */
	static void stack(File dir) throws Exception {
		dir.mkdirs();
		for (int z=0; z<3; z++) {
			BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_BYTE_GRAY);
			for (int y=0; y<96; y++) for (int x=0; x<96; x++) {
				int d1 = (x-28)*(x-28)+(y-28)*(y-28), d2 = (x-66)*(x-66)+(y-66)*(y-66);
				im.getRaster().setSample(x, y, 0, d1<256 || d2<256 ? 150+20*z+(x+y)%7 : 10);
			}
			ImageIO.Write(im, dir + "/slice_" + z + ".png", 6);
		}
	}

	@Test
	@Timeout(60)
	void segmentThenCharacterize() throws Exception {
		stack(tmp.resolve("AC/blimp-001_zoom1").toFile());
		stack(tmp.resolve("B/MCF10A/blimp-002_zoom1").toFile());
		LaminSegmentation seg = new LaminSegmentation();
		seg.LaminAC_2D(tmp + "/AC", tmp + "/res", 1);
		seg.LaminB_2D(tmp + "/B", tmp + "/res", 1);
		for (String s : new String[]{"blimp-001_zoom1", "blimp-002_zoom1"}) {
			BufferedImage im = ImageIO.Read(tmp + "/res/" + s + "/Segmentation.png");
			assertTrue(im.getRaster().getSample(28, 28, 0) > 0 && im.getRaster().getSample(66, 66, 0) > 0, s);
			assertEquals(0, im.getRaster().getSample(2, 2, 0) + im.getRaster().getSample(47, 47, 0), s);
			assertTrue(new File(tmp + "/res/" + s + "/ZProjection.png").exists() && new File(tmp + "/res/" + s + "/Segmentation RGB.png").exists());
		}
		String res = tmp + "/features.txt";
		new LaminCharacterization().Characterize(tmp + "/res", res, 1);
		List<String> lines = Files.readAllLines(Path.of(res));
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("\"BTF_Size\" ") && lines.get(0).endsWith("\"File\""), lines.get(0));
		for (String l : lines.subList(1, 3)) {
			// Two discs of 793 pixels each, less the rim the watershed puts on the boundary.
			double size = Double.parseDouble(l.substring(0, l.indexOf(' ')));
			assertTrue(size > 1200 && size < 1700, l);
			assertTrue(l.endsWith("Segmentation.png\""), l);
		}
	}

	@Test
	void errorPaths() throws Exception {
		LaminSegmentation seg = new LaminSegmentation();
		// No folder, or a stack of TIF slices that LaminB_2D does not read.
		assertThrows(NullPointerException.class, () -> new LaminCharacterization().Characterize(tmp + "/none", tmp + "/f.txt", 1));
		assertThrows(NullPointerException.class, () -> seg.LaminAC_2D(tmp + "/none", tmp + "/res", 1));
		File tif = tmp.resolve("B/line/stack").toFile(); tif.mkdirs();
		ImageIO.Write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), tif + "/slice_0.tif", 6);
		assertThrows(IllegalArgumentException.class, () -> seg.LaminB_2D(tmp + "/B", tmp + "/res", 1));
	}
}
