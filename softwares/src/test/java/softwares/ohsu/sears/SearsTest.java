package softwares.ohsu.sears;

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

import images.ImageIO;

class SearsTest {

	@TempDir
	Path tmp;

	/** Both classes log in the working directory. */
	final List<String> before = Arrays.asList(new File(".").list());

	@AfterEach
	void cleanLogs() {
		for (File f : new File(".").listFiles((d, n) -> (n.startsWith("Log_BioPrinted_") || n.startsWith("Log_SearsVsGray_")) && !before.contains(n))) f.delete();
	}

	/**
	 * 128x128, a 3x3 grid of spots centred at 24+40k: nuclei of radius 8 (kind 0), cells of radius 16 in the first
	 * column (kind 1), nuclei of the first row (kind 2); 16-bit gray, or 8-bit in the three bands of a colour image.
	 */
	static BufferedImage spots(int kind, boolean colour) {
		BufferedImage im = new BufferedImage(128, 128, colour ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_USHORT_GRAY);
		for (int y=0; y<128; y++) for (int x=0; x<128; x++) {
			// The background varies between 10 and 18, so it is never flat.
			int v = 10 + (x*7 + y*3) % 5 * 2;
			for (int cy=24; cy<128; cy+=40) for (int cx=24; cx<128; cx+=40) {
				int d2 = (x-cx)*(x-cx) + (y-cy)*(y-cy);
				if (kind == 0 && d2 <= 64) v = 200 + (x+y) % 3 * 10;
				if (kind == 1 && d2 <= 256 && cx == 24) v = 150 + (x*y) % 4 * 10;
				if (kind == 2 && d2 <= 64 && cy == 24) v = 180;
			}
			// Gray images scale v by 200 into the 16-bit range (220 becomes 44000). Colour bands
			// hold v itself, which stays below 256.
			for (int b=0; b<im.getRaster().getNumBands(); b++) im.getRaster().setSample(x, y, b, colour ? v : v * 200);
		}
		return im;
	}

	/** The "Positive" column (8th) of a feature table, one entry a label. */
	static String positives(Path table) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Rows 2..10 skip the header and background label 0, leaving nine labels. Index 1 skips
		// the opening quote of "+" or "-".
		for (String row : Files.readAllLines(table).subList(2, 11)) sb.append(row.split(" ")[7].charAt(1));
		return sb.toString();
	}

	@Test
	@Timeout(60)
	void bioPrintedSegmentThenFeatures() throws Exception {
		File plate = tmp.resolve("plate").toFile(); plate.mkdirs();
		int tif = ImageIO.ExtensionToType("tif");
		// c1 holds all nuclei, c2 the cells of the first column, c3 the nuclei of the first row.
		for (int c=0; c<3; c++) ImageIO.Write(spots(c, true), plate + "/s1c" + (c+1) + ".tif", tif);
		BioPrinted bp = new BioPrinted(20);
		// The c1..c3 suffixes become the channel names the segmentation looks for.
		bp.Rename(tmp.toString());
		assertTrue(new File(plate, "s1_AF555_Cy3.tif").isFile());
		bp.Segment(tmp.toString(), 1);
		BufferedImage nuclei = ImageIO.Read(tmp + "/plate - Segmentation/s1 - Nuclei Basins.tif");
		BufferedImage cells = ImageIO.Read(tmp + "/plate - Segmentation/s1 - Cell Basins.tif");
		// Labels are numbered row by row, so the centre spot (64,64) is the fifth.
		assertEquals(5, nuclei.getRaster().getSample(64, 64, 0));
		assertEquals(5, cells.getRaster().getSample(64, 76, 0)); // outside the nucleus, inside its cell

		bp.FeaturesExtraction(tmp.toString(), 1);
		Path features = tmp.resolve("plate - Features");
		// Labels run row by row: Cy3 marks the nuclei of the first row, FITC the rings of the first column.
		assertEquals("+++------", positives(features.resolve("s1 - AF555_Cy3 - Nuclei.txt")));
		assertEquals("+--+--+--", positives(features.resolve("s1 - AF488_FITC - Ring.txt")));
	}

	/** Resuming at an image: the folder holding it is processed from that image on, the folders before it are skipped. */
	@Test
	@Timeout(60)
	void bioPrintedResumesAtAnImage() throws Exception {
		for (String d : new String[] {"a/s1", "b/s2"}) {
			File f = tmp.resolve(d + "_DAPI.tif").toFile(); f.getParentFile().mkdirs();
			ImageIO.Write(spots(0, true), f.getPath(), ImageIO.ExtensionToType("tif"));
		}
		BioPrinted bp = new BioPrinted(20);
		bp.markersegment = bp.cellsegment = false;
		bp.Segment_WaitFor = "s2_DAPI.tif";
		bp.Segment(tmp.toString(), 1);
		assertFalse(new File(tmp + "/a - Segmentation").exists());
		assertTrue(new File(tmp + "/b - Segmentation/s2 - Nuclei Basins.tif").isFile());
	}

	/**
	 * Statistics reads "<image> - AF647_Cy5 - Nuclei.txt" with the Cy3 and FITC "Ring" tables beside it. FeaturesExtraction
	 * writes no Cy5 table (nor Cy3 "Ring"), so the tables are laid here as it writes them: label, ..., "Positive" 8th.
	 */
	@Test
	void bioPrintedStatistics() throws Exception {
		Path features = Files.createDirectories(tmp.resolve("plate - Features"));
		String[] markers = {"AF647_Cy5 - Nuclei", "AF555_Cy3 - Ring", "AF488_FITC - Ring"}, positive = {"++--", "+-+-", "+++-"};
		for (int m=0; m<3; m++) {
			StringBuilder sb = new StringBuilder("\"Label\" \"MinX\" \"MinY\" \"MaxX\" \"MaxY\" \"CentroidX\" \"CentroidY\" \"Positive\"\n");
			// Label, four bounds, two centroids, then "Positive", as positives() reads it.
			for (int l=0; l<4; l++) sb.append(l + " 0 0 0 0 0.0 0.0 \"" + positive[m].charAt(l) + "\"\n");
			Files.writeString(features.resolve("s1 - " + markers[m] + ".txt"), sb);
		}
		new BioPrinted(20).Statistics(tmp.toString(), 1);
		List<String> rows = Files.readAllLines(tmp.resolve("Statistics.txt"));
		assertEquals(3, rows.size(), rows.toString());
		// 4 rows; Cy5+ 2, Cy3+ 2, FITC+ 3; Cy5 & Cy3 1, Cy5 & FITC 2, Cy3 & FITC 2; 2 of 3 FITC+ and 1 of 2 Cy3+ are Cy5+.
		assertTrue(rows.get(1).matches("\"plate/s1\" 4 2 50.0 2 50.0 3 75.0 1 25.0 2 50.0 2 50.0 66.66+7? 50.0"), rows.get(1));
		assertTrue(rows.get(2).startsWith("\"Total\" 4 2 50.0 2 50.0 3 75.0 1 25.0 2 50.0 2 50.0 "), rows.get(2));
	}

	@Test
	@Timeout(60)
	void searsVsGraySegmentThenFeatures() throws Exception {
		File in = tmp.resolve("in").toFile(); in.mkdirs();
		ImageIO.Write(spots(0, false), in + "/w1 (UV - DAPI).tif", ImageIO.ExtensionToType("tif"));
		String seg = tmp + "/seg";
		SearsVsGray svg = new SearsVsGray(20);
		svg.Segment(in.getPath(), seg, 1);
		// The output name is the input name cut before " - DAPI)", then " - Nuclei Basins": "w1
		// (UV - DAPI).tif" gives "w1 (UV - Nuclei Basins.tif".
		BufferedImage nuclei = ImageIO.Read(seg + "/w1 (UV - Nuclei Basins.tif");
		int label = nuclei.getRaster().getSample(64, 64, 0);
		assertTrue(label > 0 && label <= 9, "label " + label);
		assertEquals(0, nuclei.getRaster().getSample(0, 127, 0));
		assertEquals(label, ImageIO.Read(seg + "/w1 (UV - Cell Basins.tif").getRaster().getSample(64, 64, 0));

		svg.FeaturesExtraction(in.getPath(), seg, tmp + "/features", 1);
		assertArrayEquals(new String[] {"w1 (UV.txt"}, new File(tmp + "/features").list());
		List<String> rows = Files.readAllLines(tmp.resolve("features/w1 (UV.txt"));
		assertEquals(11, rows.size()); // header, background, nine nuclei
		// The row of label l is at index l + 1, after the header and background row 0.
		assertTrue(rows.get(label + 1).startsWith(label + " "), rows.get(label + 1));
	}

	/**
	 * Nuclei basins drawn directly: a bar 110x10 (label 1, wider than a patch), a 10x10 square (label 2) and one on the
	 * border (label 3, skipped); each channel is flat, 1000 times its rank (DAPI, Cy5, dsRed, FITC).
	 */
	@Test
	void searsVsGrayCellPatches() throws Exception {
		File in = tmp.resolve("in").toFile(), seg = tmp.resolve("seg").toFile(); in.mkdirs(); seg.mkdirs();
		BufferedImage basins = images.ImageNew.Integer(128, 128, 1);
		for (int y=0; y<128; y++) for (int x=0; x<128; x++)
			basins.getRaster().setSample(x, y, 0, y>=60 && y<70 && x>=8 && x<118 ? 1 : y>=100 && y<110 && x>=20 && x<30 ? 2 : x<5 && y<5 ? 3 : 0);
		ImageIO.Write(basins, seg + "/w1 (UV - Nuclei Basins.tif", 8);
		String[] ch = {"UV - DAPI", "Red - Cy5", "Green - dsRed", "Blue - FITC"};
		for (int c=0; c<4; c++) {
			BufferedImage im = new BufferedImage(128, 128, BufferedImage.TYPE_USHORT_GRAY);
			for (int y=0; y<128; y++) for (int x=0; x<128; x++) im.getRaster().setSample(x, y, 0, 1000*(c+1));
			ImageIO.Write(im, in + "/w1 (" + ch[c] + ").tif", ImageIO.ExtensionToType("tif"));
		}
		SearsVsGray svg = new SearsVsGray(20);
		svg.CutCells(in.getPath(), seg.getPath(), tmp + "/cut", 1);
		// Label 3 on the border yields no patch. Patch names are the image prefix plus the label.
		assertArrayEquals(new String[] {"w1 (1.png", "w1 (2.png"}, Arrays.stream(new File(tmp + "/cut/dsRed").list()).sorted().toArray());
		BufferedImage patch = ImageIO.Read(tmp + "/cut/Cy5/w1 (2.png");
		assertEquals(104, patch.getWidth());
		// Cy5 has rank 2, hence 2000 at the patch centre. The corner lies outside the cell and
		// reads 0.
		assertEquals(2000, patch.getRaster().getSample(52, 52, 0));
		assertEquals(0, patch.getRaster().getSample(2, 2, 0));
		// Bands red, green, blue (then DAPI) in every patch, whatever the size of the cell.
		svg.CutCellsRGB(in.getPath(), seg.getPath(), tmp + "/rgb", false, 1);
		svg.CutCellsRGB(in.getPath(), seg.getPath(), tmp + "/rgba", true, 1);
		for (String p : new String[] {"rgb/w1(1.tif", "rgb/w1(2.tif", "rgba/w1(1.tif", "rgba/w1(2.tif"}) {
			java.awt.image.Raster r = ImageIO.Read(tmp + "/" + p).getRaster();
			// The bar of label 1 is wider than the patch, so even column 0 lies on it.
			int[] px = r.getPixel(p.endsWith("1.tif") ? 0 : 52, 52, (int[]) null);
			// Red is Cy5 (2000), green dsRed (3000), blue FITC (4000), and the fourth band is DAPI
			// (1000).
			assertArrayEquals(p.startsWith("rgba") ? new int[] {2000, 3000, 4000, 1000} : new int[] {2000, 3000, 4000}, px, p);
		}
	}

	/** Every DAPI image of the folder is cut, not only the first. */
	@Test
	void searsVsGrayCutsEveryImage() throws Exception {
		File in = tmp.resolve("in").toFile(), seg = tmp.resolve("seg").toFile(); in.mkdirs(); seg.mkdirs();
		BufferedImage basins = images.ImageNew.Integer(128, 128, 1);
		// Both images share one 10x10 basin, labelled 1.
		for (int y=100; y<110; y++) for (int x=20; x<30; x++) basins.getRaster().setSample(x, y, 0, 1);
		for (String w : new String[] {"w1", "w2"}) {
			ImageIO.Write(basins, seg + "/" + w + " (UV - Nuclei Basins.tif", 8);
			for (String c : new String[] {"UV - DAPI", "Red - Cy5", "Green - dsRed", "Blue - FITC"})
				ImageIO.Write(new BufferedImage(128, 128, BufferedImage.TYPE_USHORT_GRAY), in + "/" + w + " (" + c + ").tif", ImageIO.ExtensionToType("tif"));
		}
		new SearsVsGray(20).CutCells(in.getPath(), seg.getPath(), tmp + "/cut", 1);
		assertArrayEquals(new String[] {"w1 (1.png", "w2 (1.png"}, Arrays.stream(new File(tmp + "/cut/dsRed").list()).sorted().toArray());
	}

	@Test
	void errorPaths() {
		assertThrows(IllegalArgumentException.class, () -> new BioPrinted(40));
		assertThrows(IllegalArgumentException.class, () -> new SearsVsGray(10));
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
		assertThrows(IllegalArgumentException.class, () -> new BioPrinted(20).FindMask(img, -1, -1, 0.5, false, "a", tmp.toString(), "x", "y", 1));
	}
}
