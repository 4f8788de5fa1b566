/*
 * Runs steps of CellSegmentationEM, the Gabor filter and the CellTest range tools on small
 * synthetic grey images written to temporary folders, then checks file counts, names and single
 * samples of the outputs. Gray makes uniform 8-bit images and Slices writes a 16-slice stack of
 * rising levels. Gabor3D sets up one fixed filter, and At reads one sample of a saved image. The
 * Gabor tests cover TIF or PNG sources, float results and the ending of the filter's worker
 * threads.
 */
package softwares.ohsu.keck.cells;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;
import mathematics.fourier.JTransformsReal;
import processing.filters.Gabor;

class CellSegmentationEMTest {

	private static BufferedImage Gray(int w, int h, int value) {
		// TYPE_BYTE_GRAY holds 0 to 255, and Color rejects values outside that range, so value
		// must lie within it.
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(value, value, value));
		g.fillRect(0, 0, w, h);
		return im;
	}

	/** A 3-D Gabor filter of 2 orientations whose kernels fit in 16-voxel blocks. */
	private static Gabor Gabor3D() {
		Gabor gabor = new Gabor();
		gabor.Parameters(0, 90, 90, 0, 0, 1, 0, 0, 1, 1.0, 1.0, 1.0, 3.0, 0.0, new JTransformsReal(true, false), -1, Gabor.MAX, true, true);
		return gabor;
	}

	/** 16 grey slices of 16x16 pixels, s00 to s15, 10 levels apart. */
	private static File[] Slices(Path dir, String ext, int type) throws Exception {
		File[] files = new File[16];
		// Levels run from 0 for s00 to 150 for s15; each File is stored as it is written, and the
		// caller keeps ext matching the written type.
		for (int z = 0; z < 16; z++) ImageIO.Write(Gray(16, 16, 10 * z), (files[z] = new File(dir + String.format("/s%02d", z) + ext)).getPath(), type);
		return files;
	}

	private static int At(String path, int x, int y, int band) throws Exception {
		// Reads the whole file again for each sample, so each call sees what is on disk at that
		// moment.
		return ImageIO.Read(path).getRaster().getSample(x, y, band);
	}

	@Test
	void segmentDanielleFromMarkers(@TempDir Path tmp) throws Exception {
		// A membrane ring through 64 slices: the Gabor filters of the preprocessing need 64 pixels a side.
		String d = tmp.toString();
		// Each slice is a uniform grey 90 with a lighter 2-pixel ring of diameter 32 around (32,
		// 32), so the ring forms a tube through the stack.
		for (int z = 0; z < 64; z++) {
			BufferedImage im = Gray(64, 64, 90);
			Graphics2D g = im.createGraphics();
			g.setColor(new Color(220, 220, 220));
			g.setStroke(new BasicStroke(2));
			g.drawOval(16, 16, 32, 32);
			ImageIO.Write(im, String.format("%s/s%02d.png", d, z), 6);
		}
		new File(d + "/Markers").mkdirs();
		BufferedImage markers = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
		// Red marks the inside of the ring at (32, 32) and blue marks the outside at two corners,
		// on slice s10 only.
		markers.setRGB(32, 32, 0xFF0000);
		markers.setRGB(3, 3, 0x0000FF);
		markers.setRGB(60, 60, 0x0000FF);
		ImageIO.Write(markers, d + "/Markers/s10.png", 6);

		CellSegmentationEM em = new CellSegmentationEM();
		em.verbose = false;
		assertThrows(IllegalArgumentException.class, () -> em.Segment_Danielle(d, 48, 1, 2));
		em.Segment_Danielle(d, 64, 1, 2);
		// The first run, with its preprocessing, leaves 128 files in tmp, two for each of the 64
		// slices.
		assertEquals(128, new File(d + "/tmp").list().length);
		em.Preprocessing = CellSegmentationEM.PrepMode.NONE;
		em.Segment_Danielle(d, 64, 1, 2);
		// Both end slices are margins, never written.
		assertEquals(62, new File(d + "/Results3D").list().length);
		// 64 slices less the two margins leave 62 results; in s40 the centre inside the ring has
		// label 2 and the corner (4, 4) has label 1.
		assertEquals(2, At(d + "/Results3D/s40_Result.png", 32, 32, 0));
		assertEquals(1, At(d + "/Results3D/s40_Result.png", 4, 4, 0));
		assertTrue(new File(d + "/Results3Dcolor/s40_ResultColor.png").exists());
	}

	@Test
	void gaborExtremeNextToItsTifSources(@TempDir Path tmp) throws Exception {
		// The results go to the folder of the TIF slices: only the filter's own intermediate TIFs are read back.
		File[] files = Slices(tmp, ".tif", ImageIO.TIF);
		Gabor gabor = Gabor3D();
		// The sources are TIF, but the results are written as PNG beside them with the _g suffix,
		// and every source must still exist afterwards.
		gabor.FilterExtreme(files, 16, 1, tmp.toString(), "_g", 1);
		for (File f : files) assertTrue(f.exists() && new File(f.getPath().replace(".tif", "_g.png")).exists(), f.getName());
	}

	@Test
	void gaborOfFilesWrittenFromMemory(@TempDir Path tmp) throws Exception {
		// The slices filtered in memory are still there to be written once the workers are stopped.
		File[] files = Slices(tmp, ".png", ImageIO.PNG);
		Gabor gabor = Gabor3D();
		gabor.Filter(files, 16, 1, tmp.toString(), "_g", 1);
		for (File f : files) assertTrue(new File(f.getPath().replace(".png", "_g.png")).exists(), f.getName());
	}

	@Test
	void gaborOfFilesInFloatsWrittenAsTif(@TempDir Path tmp) throws Exception {
		// Float results have no PNG form: they are written as TIF.
		File[] files = Slices(tmp, ".png", ImageIO.PNG);
		Gabor gabor = Gabor3D();
		// BasicProcessing(true) gives float results, which are read back from s08_g.tif with a
		// float data buffer.
		gabor.BasicProcessing(true);
		gabor.Filter(files, 16, 1, tmp.toString(), "_g", 1);
		assertEquals(java.awt.image.DataBuffer.TYPE_FLOAT, ImageIO.Read(tmp + "/s08_g.tif").getRaster().getDataBuffer().getDataType());
	}

	@Test
	void gaborOfAStackInFloatsStopsItsWorkers() throws Exception {
		// The float results stay, and no worker is left running to keep Java from ending.
		BufferedImage[] stack = new BufferedImage[16];
		for (int z = 0; z < 16; z++) stack[z] = Gray(16, 16, 10 * z);
		Gabor gabor = Gabor3D();
		gabor.BasicProcessing(true);
		// The threads alive before filtering are recorded, so only threads started during the
		// filtering are checked.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Filter returns the filtered stack; a non-null last slice shows that the float results
		// are kept.
		assertNotNull(gabor.Filter(stack, 16, 1, 1)[15]);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getClass().getName().startsWith("processing.bigdata")) {
				t.join(5000);
				assertFalse(t.isAlive());
			}
	}

	@Test
	void componentsSeparatedMergedAndBinarized(@TempDir Path tmp) throws Exception {
		String d = tmp.toString();
		new File(d + "/Results3D").mkdirs();
		for (String name : new String[] {"a_Result.png", "b_Result.png"}) {
			// Each label image is a 6 by 4 field of label 1, with label 2 at (1, 1) and label 3 at
			// (4, 2); a and b are identical.
			BufferedImage labels = Gray(6, 4, 1);
			labels.getRaster().setSample(1, 1, 0, 2);
			labels.getRaster().setSample(4, 2, 0, 3);
			ImageIO.Write(labels, d + "/Results3D/" + name, 6);
		}
		CellSegmentationEM em = new CellSegmentationEM();
		em.SeparateComponents(d);
		// SeparateComponents writes one subfolder per label: in folder 3 the label-3 pixel keeps 3
		// and the label-2 pixel becomes 0.
		assertEquals(3, At(d + "/Results3D/3/a_Result.png", 4, 2, 0));
		assertEquals(0, At(d + "/Results3D/3/a_Result.png", 1, 1, 0));
		// Merging labels 2 and 3 into folder 2 gives both pixels the value 2.
		em.MergeComponents(d, 2, 3);
		assertEquals(2, At(d + "/Results3D/2/b_Result.png", 4, 2, 0));
		assertEquals(2, At(d + "/Results3D/2/b_Result.png", 1, 1, 0));
		em.Binarize(d);
		// Binarize writes to FinalBin: label 1 at (0, 0) becomes 0 and label 2 at (1, 1) becomes
		// 255.
		assertEquals(0, At(d + "/FinalBin/a_Result.png", 0, 0, 0));
		assertEquals(255, At(d + "/FinalBin/a_Result.png", 1, 1, 0));
	}

	@Test
	void markersColoursCorrectedInPlace(@TempDir Path tmp) throws Exception {
		BufferedImage m = new BufferedImage(3, 1, BufferedImage.TYPE_3BYTE_BGR);
		// Red dominates the first pixel and blue the second; the third is grey 80, with no channel
		// ahead.
		m.setRGB(0, 0, new Color(200, 30, 60).getRGB());
		m.setRGB(1, 0, new Color(20, 30, 240).getRGB());
		m.setRGB(2, 0, new Color(80, 80, 80).getRGB());
		ImageIO.Write(m, tmp + "/m.png", 6);
		// The corrected image overwrites m.png in the same folder.
		new CellSegmentationEM().CorrectMarkersColors(tmp.toString());
		BufferedImage c = ImageIO.Read(tmp + "/m.png");
		assertEquals(0xFF0000, c.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x0000FF, c.getRGB(1, 0) & 0xFFFFFF);
		// 0x505050 is 80 in each channel, so the grey pixel is left as it was.
		assertEquals(0x505050, c.getRGB(2, 0) & 0xFFFFFF);
	}

	@Test
	void alphaMarkersColoursCorrectedInPlace(@TempDir Path tmp) throws Exception {
		BufferedImage m = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
		// The same correction applied to a 4-byte ABGR image, which has an alpha band beside the
		// colours.
		m.setRGB(0, 0, new Color(200, 10, 60).getRGB());
		ImageIO.Write(m, tmp + "/m.png", 6);
		new CellSegmentationEM().CorrectMarkersColors(tmp.toString());
		// Red is larger than blue, so the pixel becomes red.
		assertEquals(0xFF0000, ImageIO.Read(tmp + "/m.png").getRGB(0, 0) & 0xFFFFFF);
	}

	@Test
	void watershedAfterNNKeepsTheLargestObject(@TempDir Path tmp) throws Exception {
		String in = tmp + "/nn";
		new File(in).mkdirs();
		// 24 slices of 24 by 24 pixels: a white 16-pixel cube in slices 4 to 19, and in slice 12
		// alone a 2 by 2 spot at (21, 21), one blank column away from the cube.
		for (int z = 0; z < 24; z++) {
			BufferedImage im = Gray(24, 24, 0);
			Graphics2D g = im.createGraphics();
			g.setColor(Color.WHITE);
			if (4 <= z && z < 20) g.fillRect(4, 4, 16, 16);
			if (z == 12) g.fillRect(21, 21, 2, 2);
			ImageIO.Write(im, String.format("%s/o%02d.png", in, z), 6);
		}
		new CellSegmentationEM().WatershedAfterNN(in, tmp + "/ws", 2);
		String[] basins = new File(tmp + "/ws").list((dir, name) -> name.startsWith("Bassins_"));
		// There is one Bassins_ image and one Edges_ image per slice, 24 of each.
		assertEquals(24, basins.length);
		java.util.Arrays.sort(basins);
		// After sorting, index 12 is the slice the test expects to hold the spot; there the cube's
		// centre is 255 and the spot at (22, 22) is 0.
		assertEquals(255, At(tmp + "/ws/" + basins[12], 12, 12, 0));
		assertEquals(0, At(tmp + "/ws/" + basins[12], 22, 22, 0));
		assertEquals(24, new File(tmp + "/ws").list((dir, name) -> name.startsWith("Edges_")).length);
	}

	@Test
	void democracyOfNetworks(@TempDir Path tmp) throws Exception {
		String[] dirs = new String[3];
		for (int n = 0; n < 3; n++) {
			dirs[n] = tmp + "/nn" + n;
			new File(dirs[n]).mkdirs();
			// Each network's image is 3 by 1: pixel 0 is 200 in all three, pixel 1 is 255 in the
			// first network and 10 in the others, and pixel 2 is 0.
			BufferedImage im = Gray(3, 1, 0);
			im.getRaster().setSample(0, 0, 0, 200);
			im.getRaster().setSample(1, 0, 0, n == 0 ? 255 : 10);
			ImageIO.Write(im, dirs[n] + "/i.png", 6);
		}
		new CellSegmentationEM().DemocracyFromNNresults(tmp + "/vote", 2, dirs);
		assertEquals(255, At(tmp + "/vote/i.png", 0, 0, 0));
		// Pixel 0, high in all three, becomes 255; pixel 1, high in one network only, becomes 0.
		assertEquals(0, At(tmp + "/vote/i.png", 1, 0, 0));
		// The temporary root holds only folders, not an i.png like dirs[0], and this pairing is
		// rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new CellSegmentationEM().DemocracyFromNNresults(tmp + "/vote2", 2, dirs[0], tmp.toString()));
	}

	@Test
	void rangesOverAFolder(@TempDir Path tmp) throws Exception {
		for (int i = 0; i < 3; i++) {
			// Over the three images, pixel 0 takes 50, 120 and 190, and pixel 1 takes 200, 130 and
			// 60, so the minima are 50 and 60 and the maxima are 190 and 200.
			BufferedImage im = Gray(2, 1, 50 + 70 * i);
			im.getRaster().setSample(1, 0, 0, 200 - 70 * i);
			ImageIO.Write(im, tmp + "/i" + i + ".png", 6);
		}
		CellTest ct = new CellTest();
		try {
			ct.Ranges(tmp.toString(), f -> f.getName().endsWith(".png"));
			// Ranges writes minimum.png and maximum.png to the working directory, hence the
			// relative paths and the deletes in finally.
			assertEquals(50, At("minimum.png", 0, 0, 0));
			assertEquals(60, At("minimum.png", 1, 0, 0));
			assertEquals(190, At("maximum.png", 0, 0, 0));
			assertEquals(200, At("maximum.png", 1, 0, 0));
		} finally {
			new File("minimum.png").delete();
			new File("maximum.png").delete();
		}
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// Standard output is captured while Ranges2 prints, and it is restored in finally even if
		// Ranges2 throws.
		System.setOut(new java.io.PrintStream(printed));
		try {
			ct.Ranges2(tmp.toString(), f -> f.getName().endsWith(".png"));
		} finally {
			System.setOut(out);
		}
		// The maxima once read as 8, 16 and 32 bits.
		assertTrue(printed.toString().endsWith("max = 200\nmax = 200\nmax = 200\n"), printed.toString());
	}

	@Test
	void bordersOfLabelsAboveOne() {
		BufferedImage labels = Gray(7, 7, 1);
		// A 3 by 3 block of label 2, at x and y from 2 to 4, inside a 7 by 7 field of label 1.
		for (int y = 2; y < 5; y++) for (int x = 2; x < 5; x++) labels.getRaster().setSample(x, y, 0, 2);
		BufferedImage drawn = CellSegmentationEM.DrawBorders(Gray(7, 7, 100), labels);
		// DrawBorders paints the block's edge at (2, 2) red over the grey-100 image, which is 0x64
		// per channel, and leaves the block's inside (3, 3) and the label 1 at (0, 0) grey.
		assertEquals(0xFF0000, drawn.getRGB(2, 2) & 0xFFFFFF);
		assertEquals(0x646464, drawn.getRGB(3, 3) & 0xFFFFFF);
		assertEquals(0x646464, drawn.getRGB(0, 0) & 0xFFFFFF);
		BufferedImage result = new BufferedImage(7, 7, BufferedImage.TYPE_3BYTE_BGR);
		CellSegmentationEM.DrawBorders2(result, labels);
		// DrawBorders2 draws into the given black result: the edge at (4, 3) turns red and the
		// inside at (3, 3) stays black.
		assertEquals(0xFF0000, result.getRGB(4, 3) & 0xFFFFFF);
		assertEquals(0, result.getRGB(3, 3) & 0xFFFFFF);
	}
}
