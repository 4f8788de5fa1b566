package softwares.ohsu.jason;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prideNia.ImageIO;

class JasonTest {

	/**
	 * Nuclei of radius 5 on a 3x3 grid; a marker image lights the nuclei of the first row only. Markers are
	 * 16 bits with low values: the entropy thresholders of the vote scan every level up to the brightest one.
	 */
	static BufferedImage nuclei(boolean firstRowOnly, int type) {
		BufferedImage img = new BufferedImage(96, 96, type);
		for(int y=0; y<96; ++y) for(int x=0; x<96; ++x) {
			int v = (x*7 + y*3) % 3; // below the background threshold of DapiMM (1000 on 16 bits)
			for(int cy=20; cy<96; cy+=28) for(int cx=20; cx<96; cx+=28)
				if((x-cx)*(x-cx) + (y-cy)*(y-cy) <= 25 && (!firstRowOnly || cy == 20)) v = 200;
			img.getRaster().setSample(x, y, 0, v);
		}
		return img;
	}

	@Test
	void segmentationThenStatistics(@TempDir Path tmp) throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		ImageIO.Write(nuclei(false, BufferedImage.TYPE_BYTE_GRAY), in + "/s_c0_.png", 6);
		for(int c=1; c<4; ++c) ImageIO.Write(nuclei(c == 1, BufferedImage.TYPE_USHORT_GRAY), in + "/s_c" + c + "_.png", 6);
		String res = tmp.resolve("res").toString();

		new CellSegmentation(10, true).Process(in.getPath(), false, res, 1);
		File dir = new File(res, "s_c0_.png");
		for(String f : new String[] {"Original.png", "Watershed - Basins.tif", "Segmentation - ROI.png", "Segmentation - C1+.png", "Segmentation - C2+.png", "Segmentation - C3+.png"})
			assertTrue(new File(dir, f).isFile(), f);

		new SampleStatistics().ComputeJason(in.getPath(), false, res, 1);
		String stats = Files.readString(dir.toPath().resolve("Statistics.txt"));
		assertTrue(stats.contains(" - 96 x 96 => 9216 pixels"), stats);
		// Nine nuclei: the refined count leaves the background label out.
		assertTrue(stats.contains("Refined measurements (after statistical analysis):\n - 9 cells"), stats);
		assertTrue(stats.contains(" C1+ & C2+ => "), stats);
	}
}
