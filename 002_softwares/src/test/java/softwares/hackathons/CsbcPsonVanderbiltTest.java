package softwares.hackathons;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prideNia.ImageIO;

class CsbcPsonVanderbiltTest {

	@Test
	void segmentWritesLabelsPerImage(@TempDir Path tmp) throws Exception {
		File dir = tmp.resolve("in/slide1").toFile(); dir.mkdirs();
		// Two nuclei of radius 32: the segmentation keeps nuclei of more than 2501 pixels.
		BufferedImage img = new BufferedImage(192, 112, BufferedImage.TYPE_USHORT_GRAY);
		for(int y=0; y<112; ++y) for(int x=0; x<192; ++x)
			for(int cx=50; cx<192; cx+=90) if((x-cx)*(x-cx) + (y-56)*(y-56) <= 32*32) img.getRaster().setSample(x, y, 0, 20000);
		ImageIO.Write(img, dir + "/a.png", 6);

		new CsbcPson_Vanderbilt().Segment(tmp.resolve("in").toString(), tmp.resolve("out").toString(), 1);
		File out = tmp.resolve("out/slide1").toFile();
		assertTrue(new File(out, "a - Nuclei a+ Segmentation.png").isFile());
		assertFalse(new File(out, "Intermediate - WhiteTopHat.png").exists());
		int[] labels = ((java.awt.image.DataBufferInt)ImageIO.Read(new File(out, "a - Labels.tif")).getRaster().getDataBuffer()).getData();
		assertNotEquals(0, labels[56*192 + 50]);
		assertNotEquals(labels[56*192 + 50], labels[56*192 + 140]);
		assertEquals(0, labels[0]);
	}
}
