/*
 * Drives the Image_Quantifier window through its Swing components on a folder of two synthetic
 * images, then checks the Results folder. The first run uses a percentile that is not a number,
 * and the second uses the Triangle algorithm. A daemon thread disposes every visible dialog so
 * that the modal boxes do not block the clicks. The test is skipped on a headless display.
 */
package softwares.ohsu.summer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Image_QuantifierTest {

	@SuppressWarnings("unchecked")
	private static <T extends Component> T Find(Container c, Class<T> type, Predicate<T> p) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && p.test((T)child)) return (T)child;
			if (child instanceof Container) {
				T found = Find((Container)child, type, p);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	void quantificationOfAFolder(@TempDir Path tmp) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		for (int k = 0; k < 2; k++) {
			// Two 40x40 images with a background of 30. c0.tif holds a 20x20 disc at level 180.
			// c1.png holds a 14x20 ellipse at level 210, since k=1 gives 20-6 and 180+30.
			BufferedImage im = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = im.createGraphics();
			g.setColor(new Color(30, 30, 30));
			g.fillRect(0, 0, 40, 40);
			g.setColor(new Color(180 + 30 * k, 180 + 30 * k, 180 + 30 * k));
			g.fillOval(10, 10, 20 - 6 * k, 20);
			javax.imageio.ImageIO.write(im, k == 0 ? "tiff" : "png", new File(tmp.toFile(), k == 0 ? "c0.tif" : "c1.png"));
		}
		// The end-of-run and error message boxes (ImageJ's too when it runs) are modal: they are closed as they come.
		Thread closer = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) if (w instanceof Dialog && w.isVisible()) w.dispose();
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		// As a daemon, the thread cannot keep the JVM alive. It is also interrupted in the finally
		// block.
		closer.setDaemon(true);
		closer.start();
		// This one-element array lets the lambda run on the event thread hand the new window back
		// to the test thread.
		Image_Quantifier[] q = new Image_Quantifier[1];
		SwingUtilities.invokeAndWait(() -> q[0] = new Image_Quantifier());
		try {
			// The two text fields are told apart by editability: the folder field is read-only and
			// the parameter field is editable. The first combo box found is taken as the algorithm
			// chooser.
			JTextField dir = Find(q[0], JTextField.class, f -> !f.isEditable());
			JTextField param = Find(q[0], JTextField.class, f -> f.isEditable());
			JComboBox<?> algo = Find(q[0], JComboBox.class, b -> true);
			JButton process = Find(q[0], JButton.class, b -> "Process".equals(b.getText()));
			// A percentile that is not a number processes nothing.
			SwingUtilities.invokeAndWait(() -> { dir.setText(tmp.toString()); algo.setSelectedItem("Percentile"); param.setText("half"); process.doClick(); });
			assertFalse(new File(tmp + "/Results").exists());
			SwingUtilities.invokeAndWait(() -> { algo.setSelectedItem("Triangle"); process.doClick(); });
		} finally {
			q[0].dispose();
			closer.interrupt();
		}
		// Only the outputs of c0.tif are checked: a binary, a segmented and a median-segmented
		// PNG.
		for (String s : new String[] {"_Bin", "_Seg", "_SegMed"}) assertTrue(new File(tmp + "/Results/c0.tif" + s + ".png").exists(), s);
		List<String> rows = Files.readAllLines(tmp.resolve("Results/Measures.txt"));
		// The file holds one header line plus one row per image.
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).startsWith("\"Count\""));
		for (String row : rows.subList(1, 3)) {
			String[] v = row.trim().split("\\s+");
			int count = Integer.parseInt(v[0]);
			boolean first = row.contains("c0.tif");
			// About the disc: pi * 10 * 10, or pi * 7 * 10.
			assertEquals(first ? 314 : 220, count, first ? 30 : 25, row);
			// Column 1 is the count as a percentage of the 1600 pixels of a 40x40 image. For
			// example, 314 gives 19.625.
			assertEquals(100.0 * count / 1600, Double.parseDouble(v[1]), 1e-9);
		}
		// The cleaned measures also hold one header and two rows.
		assertEquals(3, Files.readAllLines(tmp.resolve("Results/Measures_Cleaned.txt")).size());
	}
}
