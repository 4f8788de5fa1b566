package softwares.ohsu.jason;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class JasonTest {

	/**
	 * Nuclei of radius 5 on a 3x3 grid; a marker image lights the nuclei of the first row only. Markers are
	 * 16 bits with low values: the entropy thresholders of the vote scan every level up to the brightest one.
	 */
	static BufferedImage nuclei(boolean firstRowOnly, int type) {
		// A 96-pixel side holds three nuclei a row, centred at 20, 48 and 76, the last reaching
		// 81.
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
		// Channel 1 lights only the first row of nuclei, channels 2 and 3 all nine; channel 0 is 8
		// bits, the markers 16.
		for(int c=1; c<4; ++c) ImageIO.Write(nuclei(c == 1, BufferedImage.TYPE_USHORT_GRAY), in + "/s_c" + c + "_.png", 6);
		String res = tmp.resolve("res").toString();

		new CellSegmentation(10, true).Process(in.getPath(), false, res, 1);
		File dir = new File(res, "s_c0_.png");
		for(String f : new String[] {"Original.png", "Watershed - Basins.tif", "Segmentation - ROI.png", "Segmentation - C1+.png", "Segmentation - C2+.png", "Segmentation - C3+.png"})
			assertTrue(new File(dir, f).isFile(), f);

		new SampleStatistics().ComputeJason(in.getPath(), false, res, 1);
		String stats = Files.readString(dir.toPath().resolve("Statistics.txt"));
		// 96 * 96 = 9216.
		assertTrue(stats.contains(" - 96 x 96 => 9216 pixels"), stats);
		// Nine nuclei: the refined count leaves the background label out.
		assertTrue(stats.contains("Refined measurements (after statistical analysis):\n - 9 cells"), stats);
		// Channels 1 and 2 share the first row, so their combination is written.
		assertTrue(stats.contains(" C1+ & C2+ => "), stats);
	}

	/**
	 * The layout CellSegmentation leaves, drawn directly: nine basins of radius 8 (ROI 255) in rings out to
	 * radius 11 (ROI 200), and a marker of radius 5 on the first row of nuclei.
	 */
	@Test
	@Timeout(60)
	void allisonOverlaps(@TempDir Path tmp) throws Exception {
		File dir = tmp.resolve("img1").toFile(); dir.mkdirs();
		BufferedImage basins = new BufferedImage(96, 96, BufferedImage.TYPE_USHORT_GRAY);
		BufferedImage roi = new BufferedImage(96, 96, BufferedImage.TYPE_BYTE_GRAY), marker = new BufferedImage(96, 96, BufferedImage.TYPE_BYTE_GRAY);
		for(int y=0; y<96; ++y) for(int x=0; x<96; ++x)
			for(int cy=20, l=1; cy<96; cy+=28) for(int cx=20; cx<96; cx+=28, ++l) {
				int d2 = (x-cx)*(x-cx) + (y-cy)*(y-cy);
				// A radius-8 disk holds 197 pixels, and a radius-5 marker 81.
				if(d2 <= 64) { basins.getRaster().setSample(x, y, 0, l); roi.getRaster().setSample(x, y, 0, 255); }
				else if(d2 <= 121) roi.getRaster().setSample(x, y, 0, 200);
				if(d2 <= 25 && cy == 20) marker.getRaster().setSample(x, y, 0, 255);
			}
		// Basins are 16-bit labels, written as tif.
		ImageIO.Write(basins, dir + "/Watershed - Basins.tif", ImageIO.ExtensionToType("tif"));
		ImageIO.Write(roi, dir + "/Segmentation - ROI.png", 6);
		ImageIO.Write(marker, dir + "/Segmentation - C1+.png", 6);

		new SampleStatistics().ComputeAllison(tmp.toString(), List.of("C1+"), 1);
		assertTrue(Files.readString(dir.toPath().resolve("Statistics.txt")).startsWith("# Nuclei (Red) = 9\n"));
		List<String> rows = Files.readAllLines(dir.toPath().resolve("Statistics - C1+.txt"));
		// A header, then one line per marker: the three of the first row.
		assertEquals(4, rows.size(), rows.toString());
		// Label 1, 81 pixels centred on (20,20), inside one nucleus: all its pixels overlap, at distance 0; 81 pixels
		// are under the first quartile of the nucleus sizes (197), so they make no estimated nucleus.
		assertTrue(rows.get(1).endsWith("1 81 20 20 1 0 81 1.0 0.0 0 81 1.0 0.0"), rows.get(1));
		String total = Files.readString(tmp.resolve("Statistics.txt"));
		// 3 of 9 nuclei are overlapped: 3/9 = 33.33%.
		assertTrue(total.contains("C1+\nOverlap Red (Nuclei) > 0 = 3 => 33.33"), total);
	}

	/** "A/A_DAPI.tif", "_Cy3.tif", "_Cy5-5.tif": Cy3 is ten times Cy5-5 on the left half, equal on the right. */
	@Test
	void imageAllison(@TempDir Path tmp) throws Exception {
		File dir = tmp.resolve("src/A").toFile(); dir.mkdirs();
		String[] ch = {"DAPI", "Cy3", "Cy5-5"};
		for(int c=0; c<3; ++c) {
			BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_USHORT_GRAY);
			// DAPI 6400 / 64 = 100. Cy3 is 1000 on the left half, 100 on the right, and Cy5-5 100
			// everywhere.
			for(int y=0; y<8; ++y) for(int x=0; x<16; ++x) img.getRaster().setSample(x, y, 0, c == 0 ? 6400 : c == 1 && x < 8 ? 1000 : 100);
			ImageIO.Write(img, dir + "/A_" + ch[c] + ".tif", ImageIO.ExtensionToType("tif"));
		}
		new SampleStatistics().ComputeImageAllison(tmp + "/src", tmp + "/res");
		String res = tmp + "/res/A_DAPI.tif/";
		// (1000-100)/100 = 9 gives 15*(9-3) = 90; a ratio of 0 is clipped to 0. DAPI is scaled by 1/64.
		BufferedImage result = ImageIO.Read(res + "Result.png"), over = ImageIO.Read(res + "Overlay.png");
		assertEquals(90, result.getRaster().getSample(3, 4, 0));
		assertEquals(0, result.getRaster().getSample(12, 4, 0));
		assertEquals(100, ImageIO.Read(res + "Dapi.png").getRaster().getSample(12, 4, 0));
		// The overlay's red is the result (90 = 0x5a) and its blue the scaled DAPI (100 = 0x64).
		assertEquals(0x5a0064, over.getRGB(3, 4) & 0xffffff);
	}

	/** A Cy5-5 of 0, common in the background, gives an infinite ratio: it is counted in the last bin. */
	@Test
	void imageAllisonWithBlackCy55(@TempDir Path tmp) throws Exception {
		File dir = tmp.resolve("src/A").toFile(); dir.mkdirs();
		String[] ch = {"DAPI", "Cy3", "Cy5-5"};
		for(int c=0; c<3; ++c) {
			BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_USHORT_GRAY);
			// Cy5-5 is 0 on every pixel, Cy3 1000.
			for(int y=0; y<8; ++y) for(int x=0; x<16; ++x) img.getRaster().setSample(x, y, 0, c == 2 ? 0 : 1000);
			ImageIO.Write(img, dir + "/A_" + ch[c] + ".tif", ImageIO.ExtensionToType("tif"));
		}
		new SampleStatistics().ComputeImageAllison(tmp + "/src", tmp + "/res");
		assertEquals(255, ImageIO.Read(tmp + "/res/A_DAPI.tif/Result.png").getRaster().getSample(3, 4, 0));
	}
}
