/*
 * Checks that ImageJ lists and runs this project's plugins when their plugins.config is packed
 * into a jar in a temporary plugins folder. Each plugin is started on its own thread through its
 * menu command, and the test thread then finds the plugin's dialog among the open windows, fills
 * its text fields and presses its buttons by sending action events on the AWT event thread. The
 * test also checks that Display shows a colour image in ImageJ with the given zoom and that Image
 * Quantifier opens its window. It needs a display and is skipped in headless runs.
 */
package imageJ;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Menus;
import ij.WindowManager;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import softwares.ohsu.summer.Image_Quantifier;

class PluginsTest {

	/**
	 * Collects every component below c, depth first, by recursing into each child that is itself a
	 * container.
	 */
	private static void Components(Container c, List<Component> all) {
		for (Component child : c.getComponents()) {
			all.add(child);
			if (child instanceof Container) Components((Container)child, all);
		}
	}

	/** The button of that label in the first visible dialog that has one, waiting for the dialog to show. */
	private static Button Button(String label) throws InterruptedException {
		// Polls up to 100 times with 50 ms between passes, so a dialog gets about five seconds to
		// appear before the error is thrown.
		for (int t = 0; t < 100; t++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isVisible()) {
					List<Component> all = new ArrayList<>();
					Components(w, all);
					for (Component c : all) if (c instanceof Button && label.equals(((Button)c).getLabel())) return (Button)c;
				}
		throw new AssertionError("No dialog with a '" + label + "' button.");
	}

	/**
	 * Runs on the AWT event thread and waits for it to finish, then sends the button the same
	 * action event a press would.
	 */
	private static void Click(Button b) throws Exception {
		EventQueue.invokeAndWait(() -> {
			b.setEnabled(true);
			b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
		});
	}

	/**
	 * The plugin runs on its own thread so the test thread stays free to find and press the
	 * buttons of the dialog it opens.
	 */
	private static Thread Run(String command) {
		String cls = (String)Menus.getCommands().get(command);
		Thread t = new Thread(() -> IJ.runPlugIn(cls, ""));
		t.start();
		return t;
	}

	@Test
	void pluginsListedAndRunInImageJ(@TempDir Path tmp) throws Exception {
		// Dialogs and image windows cannot be created without a display, so the test is skipped
		// instead of failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// ImageJ reads plugins.config from the jars of its plugins folder.
		new File(tmp + "/plugins").mkdirs();
		// The configuration comes from the test classpath; ImageJ loads only plugin jars whose
		// names contain an underscore, hence softwares_.jar.
		try (InputStream config = PluginsTest.class.getResourceAsStream("/plugins.config");
				JarOutputStream jar = new JarOutputStream(Files.newOutputStream(tmp.resolve("plugins/softwares_.jar")))) {
			jar.putNextEntry(new JarEntry("plugins.config"));
			config.transferTo(jar);
		}
		// The folder must be set before ImageJ is constructed, because the menus are built when it
		// starts.
		System.setProperty("plugins.dir", tmp.toString());
		ImageJ imagej = new ImageJ(ImageJ.NO_SHOW);
		try {
			assertEquals("softwares.ohsu.keck.Rename_Images", Menus.getCommands().get("Rename Images"));
			assertEquals("softwares.ohsu.summer.Image_Quantifier", Menus.getCommands().get("Image Quantifier"));
			assertEquals("displays.Window_Organizer", Menus.getCommands().get("Window Organizer"));

			// Rename Images: find and replace in the file names of a folder.
			File folder = tmp.resolve("images").toFile();
			folder.mkdirs();
			new File(folder, "cell_x1.png").createNewFile();
			new File(folder, "other.txt").createNewFile();
			Thread t = Run("Rename Images");
			Button process = Button("Process");
			List<Component> fields = new ArrayList<>();
			// The text fields sit two container levels above the Process button and are expected
			// in the order folder, find text, replacement.
			Components(process.getParent().getParent(), fields);
			fields.removeIf(c -> !(c instanceof TextField));
			((TextField)fields.get(0)).setText(folder.getAbsolutePath());
			((TextField)fields.get(1)).setText("_x");
			((TextField)fields.get(2)).setText("_y");
			// Renames cell_x1.png to cell_y1.png; other.txt has no "_x" in its name and keeps it.
			Click(process);
			// An empty find text renames nothing.
			((TextField)fields.get(1)).setText("");
			Click(process);
			// Cancel closes the dialog, which lets the plugin thread end so the join returns.
			Click(Button("Cancel"));
			t.join(5000);
			assertTrue(new File(folder, "cell_y1.png").exists());
			assertTrue(new File(folder, "other.txt").exists());

			// Window Organizer: every image window moves to the current one.
			ImagePlus a = IJ.createImage("a", "8-bit black", 30, 20, 1), b = IJ.createImage("b", "8-bit black", 30, 20, 1);
			a.show();
			b.show();
			a.getWindow().setLocation(40, 50);
			b.getWindow().setLocation(300, 200);
			WindowManager.setCurrentWindow(a.getWindow());
			t = Run("Window Organizer");
			Click(Button("Same window position"));
			// Window Organizer moves b to a's position, (40, 50), because a is the current window.
			assertEquals(a.getWindow().getLocation(), b.getWindow().getLocation());
			Click(Button("Cancel"));
			t.join(5000);
			a.close();
			b.close();

			// Display shows a colour image in ImageJ, zoomed by the organizer.
			new displays.Display().Image(new BufferedImage(8, 6, BufferedImage.TYPE_3BYTE_BGR), "colour", 2.0);
			ImagePlus colour = WindowManager.getImage("colour");
			// The BGR byte image shows up as an ImageJ RGB colour image.
			assertEquals(ImagePlus.COLOR_RGB, colour.getType());
			assertEquals(2.0, colour.getCanvas().getMagnification(), 1e-9);
			colour.close();

			// Image Quantifier opens its window.
			Run("Image Quantifier").join(5000);
			boolean shown = false;
			// Each matching window is disposed so that none is left open after the test.
			for (Frame f : Frame.getFrames()) if (f instanceof Image_Quantifier && f.isVisible()) { shown = true; f.dispose(); }
			assertTrue(shown);
		} finally {
			// Runs even when an assertion fails, so the ImageJ instance and the plugins.dir
			// property do not leak into other tests.
			imagej.dispose();
			System.clearProperty("plugins.dir");
		}
	}
}
