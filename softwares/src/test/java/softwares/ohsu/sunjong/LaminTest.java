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

import displays.Display;
import filesAndFolders.fichiersTabules.FichierTabule;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ShortProcessor;
import images.ImageIO;

class LaminTest {

	@TempDir
	Path tmp;

	/** Logs the characterizer leaves in the working directory during the test. */
	final List<String> before = Arrays.asList(new File(".").list());

	@AfterEach
	void cleanLogs() {
		// Only logs created since this test instance was built are deleted, so older logs in the
		// working directory stay.
		for (File f : new File(".").listFiles((d, n) -> n.startsWith("Log_MasterCharacterizer_") && !before.contains(n))) f.delete();
	}

	/** Three 96x96 slices holding two bright nuclei (radius 16) on a dark background. */
	static void stack(File dir) throws Exception {
		dir.mkdirs();
		for (int z=0; z<3; z++) {
			BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_BYTE_GRAY);
			for (int y=0; y<96; y++) for (int x=0; x<96; x++) {
				// Squared distances to the centres (28,28) and (66,66); below 256 means within
				// radius 16. The centres are 38 pixels apart on each axis, so the discs never
				// touch.
				int d1 = (x-28)*(x-28)+(y-28)*(y-28), d2 = (x-66)*(x-66)+(y-66)*(y-66);
				// Nuclei range from 150 to 156 on slice 0 and from 190 to 196 on slice 2, with a
				// (x+y)%7 ripple; the background is a flat 10.
				im.getRaster().setSample(x, y, 0, d1<256 || d2<256 ? 150+20*z+(x+y)%7 : 10);
			}
			ImageIO.Write(im, dir + "/slice_" + z + ".png", 6);
		}
	}

	@Test
	@Timeout(60)
	void segmentThenCharacterize() throws Exception {
		// The AC folder holds stacks directly, while the B folder adds a cell-line level above
		// each stack.
		stack(tmp.resolve("AC/blimp-001_zoom1").toFile());
		stack(tmp.resolve("B/MCF10A/blimp-002_zoom1").toFile());
		LaminSegmentation seg = new LaminSegmentation();
		// Both segmentations write into the same results folder, one subfolder per stack.
		seg.LaminAC_2D(tmp + "/AC", tmp + "/res", 1);
		seg.LaminB_2D(tmp + "/B", tmp + "/res", 1);
		for (String s : new String[]{"blimp-001_zoom1", "blimp-002_zoom1"}) {
			BufferedImage im = ImageIO.Read(tmp + "/res/" + s + "/Segmentation.png");
			// Both disc centres must be in the mask.
			assertTrue(im.getRaster().getSample(28, 28, 0) > 0 && im.getRaster().getSample(66, 66, 0) > 0, s);
			// Samples are never negative, so a zero sum means the corner and the midpoint (47,47)
			// between the discs are both background.
			assertEquals(0, im.getRaster().getSample(2, 2, 0) + im.getRaster().getSample(47, 47, 0), s);
			assertTrue(new File(tmp + "/res/" + s + "/ZProjection.png").exists() && new File(tmp + "/res/" + s + "/Segmentation RGB.png").exists());
		}
		// The contour of the segmentation in red over the projection; the viewer shows the chosen folders.
		seg.AddColorSegmentation(tmp + "/res");
		BufferedImage col = ImageIO.Read(tmp + "/res/blimp-001_zoom1/SegmentationColor.png");
		// The disc's leftmost pixel on row 28 is x=13, so (14,28) is one pixel inside it. The
		// alpha byte is masked off before comparing.
		assertEquals(0xFF0000, col.getRGB(14, 28) & 0xFFFFFF);
		assertEquals(0, col.getRGB(2, 2) & 0xFFFFFF);
		List<String> shown = new java.util.ArrayList<>();
		// Only folders whose name contains "002" are shown; the display only records the titles it
		// receives.
		seg.Visualize(tmp + "/res", "ZProjection.png", "002", new Display() { @Override public void Image(BufferedImage im, String title, double z) { shown.add(title); } });
		assertEquals(List.of(tmp + "/res/blimp-002_zoom1/ZProjection.png"), shown);
		String res = tmp + "/features.txt";
		new LaminCharacterization().Characterize(tmp + "/res", res, 1);
		List<String> lines = Files.readAllLines(Path.of(res));
		// A header line, then one line per segmented stack.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("\"BTF_Size\" ") && lines.get(0).endsWith("\"File\""), lines.get(0));
		for (String l : lines.subList(1, 3)) {
			// Two discs of 793 pixels each, less the rim the watershed puts on the boundary.
			double size = Double.parseDouble(l.substring(0, l.indexOf(' ')));
			assertTrue(size > 1200 && size < 1700, l);
			assertTrue(l.endsWith("Segmentation.png\""), l);
		}
	}

	/** Two cell lines hold a stack of the same name: each line keeps its own results. */
	@Test
	@Timeout(60)
	void sameStackNameInTwoLines() throws Exception {
		stack(tmp.resolve("B/BJ5taHr/blimp-001_zoom1").toFile());
		stack(tmp.resolve("B/MCF10A/blimp-001_zoom1").toFile());
		new LaminSegmentation().LaminB_2D(tmp + "/B", tmp + "/res", 1);
		for (String l : new String[]{"BJ5taHr", "MCF10A"})
			assertTrue(new File(tmp + "/res/" + l + "_blimp-001_zoom1/Segmentation.png").isFile(), l);
	}

	/** A "_D3D.dv" stack of n 16x12 slices whose pixel (0,0) is 100 times the slice index (TIFF content: the loci stand-in reads what ImageJ opens). */
	static void dv(Path file, int n) {
		// Each slice stores 100*z at pixel (0,0): up to 800, which needs 16 bits, so reading 500
		// back proves the depth was kept.
		ImageStack st = new ImageStack(16, 12);
		for (int z=0; z<n; z++) { ShortProcessor sp = new ShortProcessor(16, 12); sp.set(0, 0, 100*z); st.addSlice(sp); }
		file.getParent().toFile().mkdirs();
		assertTrue(new FileSaver(new ImagePlus("dv", st)).saveAsTiffStack(file.toString()));
	}

	@Test
	void laminSlicesFromDV() throws Exception {
		dv(tmp.resolve("in/run-done/cells/a_D3D.dv"), 8);	// one slice in 4, from the second
		dv(tmp.resolve("in/run-done/cells/b_D3D.dv"), 9);	// one slice in 3, from the first
		dv(tmp.resolve("in/run-done/cells/c_R3D.dv"), 8);	// not deconvolved: skipped
		dv(tmp.resolve("in/run/cells/d_D3D.dv"), 8);	// acquisition not done: skipped
		LaminSegmentation seg = new LaminSegmentation();
		seg.ExtractLaminFromDVserver(tmp + "/in", tmp + "/out");
		// File listing order is unspecified, hence the sort.
		assertArrayEquals(new String[] {"a_D3D", "b_D3D"}, Arrays.stream(new File(tmp + "/out/cells").list()).sorted().toArray());
		// For a, slices 1 and 5 of 8 are kept; for b, slices 0, 3 and 6 of 9 are kept.
		int[] a = {100, 500}, b = {0, 300, 600};
		for (int i=0; i<3; i++) {
			if (i < 2) assertEquals(a[i], ImageIO.Read(tmp + "/out/cells/a_D3D/a_D3D" + i + ".png").getRaster().getSample(0, 0, 0));
			assertEquals(b[i], ImageIO.Read(tmp + "/out/cells/b_D3D/b_D3D" + i + ".png").getRaster().getSample(0, 0, 0));
		}
		// Exactly three outputs, so no slice beyond those picked is written.
		assertEquals(3, new File(tmp + "/out/cells/b_D3D").list().length);
		// This variant keeps every slice and also reads the run that is not done.
		seg.ExtractLaminFromDV(tmp + "/in/run", tmp + "/all");
		assertEquals(8, new File(tmp + "/all/cells/d_D3D").list().length);
		seg.ExtractLaminFromDV2(tmp + "/in/run/cells", tmp + "/two");
		// d has 8 slices like a, so its second output holds slice 5.
		assertEquals(500, ImageIO.Read(tmp + "/two/d_D3D/d_D3D1.png").getRaster().getSample(0, 0, 0));
	}

	/** 24 rows: f1 tells the class apart, f2 does not; two acquisitions, three cell lines named in "File". */
	static FichierTabule features() {
		FichierTabule f = new FichierTabule(24, new int[] {1, 1, 0, 2, 2}, "features");
		f.setColumnsNames(new String[] {"f1", "f2", "Acquisition", "File", "Class"});
		for (int r=0; r<24; r++) {
			// f1 follows the class: 10 on even rows, 1 on odd rows. The r*0.01 offset stays below
			// 0.24, so the two groups never overlap.
			f.setValue(r, 0, (r%2 == 0 ? 10. : 1.) + r*0.01);
			// r*7%5 cycles 0, 2, 4, 1, 3 with period 5, unrelated to the parity that sets the
			// class.
			f.setValue(r, 1, r*7%5 * 1.);
			// Rows 0 to 11 form acquisition 1 and rows 12 to 23 form acquisition 2.
			f.setValue(r, 2, r < 12 ? 1 : 2);
			// r%3 spreads the rows over the prefixes A, B and C, eight rows each.
			f.setValue(r, 3, "ABC".charAt(r%3) + "_" + r + ".png");
			f.setValue(r, 4, r%2 == 0 ? "Pos" : "Neg");
		}
		f.TargetNominal("Class");
		return f;
	}

	@Test
	@Timeout(60)
	void featuresTested() {
		LaminCharacterization lc = new LaminCharacterization();
		FichierTabule single = lc.TestSingleFeature(features(), 3, "Pos");
		assertEquals("f1", single.getValueString(0, 1));
		assertEquals(100., single.getValueDouble(0, 0));
		assertTrue(single.getValueDouble(1, 0) < 80, "f2 " + single.getValueDouble(1, 0));
		// Trained on acquisition 1, tested on acquisition 2: training, testing and gap per feature.
		FichierTabule acq = lc.TestSingleFeature(features(), 3, 1, 2, new dataMining.imbalanceDataSet.WeightedSampling(), "Class", "Pos");
		assertEquals(List.of(100., 100., 0., "f1"), List.of(acq.getValueDouble(0, 0), acq.getValueDouble(0, 1), acq.getValueDouble(0, 2), acq.getValueString(0, 3)));
		// Each cell line predicted by a model trained on the two others.
		assertEquals(100., lc.TestSingleFeature(features()).getValueDouble(0, 0));
		FichierTabule pairs = lc.TestDoubleFeatures(features(), 3, "Pos");
		assertEquals(23, pairs.Height());
		assertEquals("f1&f2", pairs.getValueString(0, 1));
		assertEquals(100., pairs.getValueDouble(0, 0));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.out;
		// Console output is captured to check the printed scores. It is restored in finally so
		// that a failure does not leave System.out redirected.
		System.setOut(new java.io.PrintStream(out));
		try {
			lc.TestFeatures(features(), 3, 1, 2, new dataMining.imbalanceDataSet.WeightedSampling(), "Class", "Pos");
			lc.TestFeatures(features());
		} finally { System.setOut(old); }
		assertTrue(out.toString().contains("Training: 100.0") && out.toString().contains("Testing: 100.0") && out.toString().contains("Prediction: 100.0"), out.toString());
	}

	@Test
	void errorPaths() throws Exception {
		LaminSegmentation seg = new LaminSegmentation();
		// No folder, or a stack of TIF slices that LaminB_2D does not read.
		assertThrows(NullPointerException.class, () -> new LaminCharacterization().Characterize(tmp + "/none", tmp + "/f.txt", 1));
		assertThrows(NullPointerException.class, () -> seg.LaminAC_2D(tmp + "/none", tmp + "/res", 1));
		File tif = tmp.resolve("B/line/stack").toFile(); tif.mkdirs();
		ImageIO.Write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), tif + "/slice_0.tif", 6);
		// A .tif slice alone in a B stack makes LaminB_2D throw.
		assertThrows(IllegalArgumentException.class, () -> seg.LaminB_2D(tmp + "/B", tmp + "/res", 1));
	}
}
