/*
 * Tests of the progeria nuclei tools. ReOrder copies labeled nuclei, and Process then
 * characterizes them. ReOrder fails on a nucleus absent from the label table.
 * NucleiCharacterization lists a folder. Two window tests need a display: one sets private fields
 * of NucleiLabeling by reflection and sends a right click, and the other answers the folder
 * chooser that NucleiSegmentation.Process opens from its own thread. Logs written to the working
 * directory since the test began are removed after each test.
 */
package softwares.progeria.nuclei;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class NucleiTest {

	/**
	 * Set one second early so that a log written at the very start still has a lastModified at or
	 * after it, even with coarse file times. Older logs are left in place.
	 */
	private final long start = System.currentTimeMillis() - 1000;

	/** ReOrder and Process log into the working directory: the logs of this test are removed. */
	@AfterEach
	void removeLogs() {
		// listFiles returns null when the directory cannot be listed, hence the check.
		File[] logs = new File(".").listFiles((d, n) -> n.startsWith("Log_NucleiProcessing_"));
		if(logs != null) for(File f : logs) if(f.lastModified() >= start) f.delete();
	}

	/** An RGB nucleus with a dark hole in its middle and a bright speck in a corner. */
	private static BufferedImage nucleus() {
		BufferedImage im = new BufferedImage(24, 24, BufferedImage.TYPE_3BYTE_BGR);
		for(int y=0; y<24; ++y) for(int x=0; x<24; ++x) {
			// A disc of radius under 8 centered at (11,12) with levels 180 to 199, on a background
			// of 20 to 24.
			int v = (x-11)*(x-11) + (y-12)*(y-12) < 64 ? 180 + (x+y)%20 : 20 + (7*x+3*y)%5;
			im.setRGB(x, y, v*0x010101);
		}
		// The hole at the center is set to gray 20, and the speck at (2,2) to gray 200.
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
		// The table names files with .pgm while the images are .png. Of the two workable rows,
		// only the Homogeneous one is expected to produce a file.
		Files.writeString(tmp.resolve("label.txt"), "Nuclei Workable Texture\nbox1/0.pgm True Homogeneous\nbox1/1.pgm True Unknown\n");
		File out = tmp.resolve("out").toFile(); out.mkdirs();

		new NucleiProcessing().ReOrder(tmp.resolve("label.txt").toString(), tmp.resolve("in").toString(), out.toString());
		assertArrayEquals(new String[] {"box1_0_Homogeneous.png"}, out.list());
		BufferedImage n = ImageIO.Read(out + "/box1_0_Homogeneous.png");
		// Only the largest component is kept, with its hole filled: the speck is gone, the hole keeps its gray level.
		assertEquals(0, n.getRaster().getSample(2, 2, 0));
		// The filled hole keeps its own level of 20 rather than taking the disc level. The pixel
		// at (11,8) inside the disc stays at or above 180.
		assertEquals(20, n.getRaster().getSample(11, 12, 0));
		assertTrue(n.getRaster().getSample(11, 8, 0) >= 180);

		// An unreadable image is logged and skipped; masks are left out.
		Files.copy(out.toPath().resolve("box1_0_Homogeneous.png"), out.toPath().resolve("box1_0_Homogeneous_Mask.png"));
		Files.writeString(out.toPath().resolve("bad.png"), "not an image");
		// The folder now holds the nucleus, its _Mask copy and bad.png, yet the table gets one
		// header and a single data row.
		new NucleiProcessing().Process(out.toString(), tmp.resolve("features.txt").toString(), 1);
		List<String> lines = Files.readAllLines(tmp.resolve("features.txt"));
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).endsWith("Image Class"));
		assertTrue(lines.get(1).endsWith("\"box1_0_Homogeneous.png\" \"Normal\""), lines.get(1));
		// The data row has as many space-separated fields as the header.
		assertEquals(lines.get(0).split(" ").length, lines.get(1).split(" ").length);
	}

	@Test
	@Timeout(60)
	void reorderStopsOnANucleusMissingFromTheTable(@TempDir Path tmp) throws Exception {
		File box = tmp.resolve("in/box1").toFile(); box.mkdirs();
		ImageIO.Write(nucleus(), box + "/5.png", 6);
		// The table lists only box1/0 while the folder holds 5.png, so no row matches.
		Files.writeString(tmp.resolve("label.txt"), "Nuclei Workable Texture\nbox1/0.pgm True Homogeneous\n");
		Exception e = assertThrows(Exception.class, () -> new NucleiProcessing().ReOrder(tmp.resolve("label.txt").toString(), tmp.resolve("in").toString(), tmp.toString()));
		// The message reports that no table row was selected.
		assertEquals("label.nbSelected() = 0", e.getMessage());
	}

	@Test
	void characterizationListsTheImagesOfTheFolder(@TempDir Path tmp) throws Exception {
		ImageIO.Write(nucleus(), tmp + "/b.png", 6);
		ImageIO.Write(nucleus(), tmp + "/a.png", 6);
		// The constructor writes Statistiques.txt, listing the images sorted by name with a
		// leading space each, even though b.png was written first.
		new NucleiCharacterization(tmp.toString());
		assertEquals(List.of(" a.png", " b.png"), Files.readAllLines(tmp.resolve("Statistiques.txt")));
		// A folder that does not exist raises an IOException.
		assertThrows(java.io.IOException.class, () -> new NucleiCharacterization(tmp.resolve("none").toString()));
	}

	/**
	 * Opens a private field of NucleiLabeling so the test can inject state into the window.
	 */
	private static java.lang.reflect.Field Field(String name) throws Exception {
		java.lang.reflect.Field f = NucleiLabeling.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	@Timeout(60)
	void rightClickRemovesTheMarkUnderTheCursor() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// The constructor runs on its own daemon thread. The loop polls every 50 ms, up to 200
		// times (about 10 s), for the showing window.
		Thread run = new Thread(NucleiLabeling::new);
		run.setDaemon(true);
		run.start();
		NucleiLabeling w = null;
		for(int t=0; t<200 && w==null; ++t, Thread.sleep(50)) for(Window f : Window.getWindows()) if(f instanceof NucleiLabeling && f.isShowing()) w = (NucleiLabeling)f;
		assertNotNull(w, "no labeling window");
		// A 20x20 square mask is measured and injected along with blank images and Action 1. One
		// mark is then added at (30,30).
		BufferedImage mask = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_GRAY);
		mask.createGraphics().fillRect(10, 10, 20, 20);
		measures.Measures2D m = new measures.Measures2D(mask);
		m.Basics(true, false);
		Field("mesures").set(w, m);
		Field("BufferedImageCourante").set(w, new BufferedImage(40, 40, BufferedImage.TYPE_3BYTE_BGR));
		Field("BufferedImageSegmentee").set(w, new BufferedImage(40, 40, BufferedImage.TYPE_3BYTE_BGR));
		Field("Action").set(w, 1);
		mathematics.primitives.pointsTiTi.CoordinatesManager focis = (mathematics.primitives.pointsTiTi.CoordinatesManager)Field("Focis").get(w);
		focis.NewPoint(30, 30, 0);
		javax.swing.JScrollPane pane = (javax.swing.JScrollPane)Field("ScrollPaneImageSegmentee").get(w);
		// A BUTTON3 click at (30,30) is dispatched on the scroll pane from the event thread. The
		// mark there is expected to be removed, leaving no mark.
		SwingUtilities.invokeAndWait(() -> pane.dispatchEvent(new java.awt.event.MouseEvent(pane, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 30, 30, 1, false, java.awt.event.MouseEvent.BUTTON3)));
		w.dispose();
		assertEquals(0, focis.Size());
	}

	/** The open folder chooser, once shown. */
	private static JFileChooser Chooser(Container c) {
		// Depth-first search that keeps the first showing JFileChooser found under the container,
		// or returns null.
		if(c instanceof JFileChooser && c.isShowing()) return (JFileChooser)c;
		JFileChooser f = null;
		for(java.awt.Component k : c.getComponents()) if(f == null && k instanceof Container) f = Chooser((Container)k);
		return f;
	}

	@Test
	@Timeout(60)
	void segmentationCutsTheNucleiOfTheChosenFolder(@TempDir Path tmp) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File box = tmp.resolve("box1").toFile(); box.mkdirs();
		// Two gray ovals and a 2x2 speck of level 200 on black.
		BufferedImage im = new BufferedImage(128, 128, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(200, 200, 200));
		g.fillOval(10, 10, 40, 30);
		g.fillOval(70, 60, 36, 44);
		g.fillRect(100, 10, 2, 2);
		ImageIO.Write(im, box + "/a.tif", ImageIO.TIF);
		// Process blocks on a folder chooser, so it runs on its own thread. The test finds the
		// chooser by polling the windows and approves box1.
		Thread run = new Thread(() -> new NucleiSegmentation().Process(tmp.toString(), "Result", 10, 50));
		run.start();
		JFileChooser[] fc = new JFileChooser[1];
		for(int t=0; t<200 && fc[0]==null; ++t, Thread.sleep(50)) for(Window w : Window.getWindows()) if(fc[0]==null) fc[0] = Chooser(w);
		assertNotNull(fc[0], "no folder chooser");
		SwingUtilities.invokeAndWait(() -> { fc[0].setSelectedFiles(new File[] {box}); fc[0].approveSelection(); });
		// Waits up to 30 s, then the thread is required to have finished.
		run.join(30000);
		assertFalse(run.isAlive());
		String[] out = tmp.resolve("Result/box1").toFile().list();
		java.util.Arrays.sort(out);
		assertArrayEquals(new String[] {"0.png", "1.png"}, out);
		// Each nucleus (40x29 and 36x43 pixels) is cut out in gray levels with a margin of 1; the speck is too small.
		BufferedImage n = ImageIO.Read(tmp + "/Result/box1/1.png");
		// The 36x43 nucleus plus a 1-pixel margin on each side gives 38x45. The 40-wide one gives
		// 42.
		assertEquals(38, n.getWidth());
		assertEquals(45, n.getHeight());
		assertEquals(200, n.getRaster().getSample(19, 22, 0));
		// Column 0 lies in the margin, which is 0.
		assertEquals(0, n.getRaster().getSample(0, 22, 0));
		assertEquals(42, ImageIO.Read(tmp + "/Result/box1/0.png").getWidth());
	}
}
