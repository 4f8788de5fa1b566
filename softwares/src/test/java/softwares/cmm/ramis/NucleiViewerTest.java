/*
 * Opens the viewer on a generated slide/centre/field tree that holds one d and one r vignette,
 * selects that vignette through the viewer's lists and checks that both images are loaded, then
 * selects a vignette with no file and expects the error label. The viewer is started through main
 * on the event thread, and its private widgets are read by reflection. The test is skipped without
 * a display, and the frame is disposed whatever the outcome.
 */
package softwares.cmm.ramis;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;

class NucleiViewerTest {

	/**
	 * Reads a private field declared on NucleiViewer by reflection, so renaming a widget there
	 * breaks this test with NoSuchFieldException.
	 */
	private static Object Get(Object o, String field) throws Exception {
		Field f = NucleiViewer.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	void vignettesOfTheChosenNucleusShown(@TempDir Path tmp) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		for (String m : new String[] {"d", "r"}) {
			new File(tmp + "/AIM_0039/Center_02/Field_105/Marker_" + m + "_Vignettes").mkdirs();
			ImageIO.Write(new BufferedImage(12, 9, BufferedImage.TYPE_BYTE_GRAY),
					tmp + "/AIM_0039/Center_02/Field_105/Marker_" + m + "_Vignettes/AIM_0039_02_105_" + m.toUpperCase() + "_07.png", 6);
		}
		// A one-element array lets the event-thread lambdas below reach the frame that is found
		// after main returns.
		NucleiViewer[] viewer = new NucleiViewer[1];
		SwingUtilities.invokeAndWait(() -> NucleiViewer.main(new String[] {tmp.toString()}));
		// main returns nothing, so the viewer is found among the visible frames.
		for (Frame f : Frame.getFrames()) if (f instanceof NucleiViewer && f.isVisible()) viewer[0] = (NucleiViewer)f;
		try {
			// Slide AIM_0039, centre 02, field 1-0-5, vignette 0-7.
			String[] lists = {"ListLames", "ListCenters", "ListFields100", "ListFields10", "ListFields", "ListVignettes10", "ListVignettes"};
			int[] index = {1, 2, 1, 0, 5, 0, 7};
			SwingUtilities.invokeAndWait(() -> {
				try {
					// The lists are set from slide down to vignette, and Valider is clicked after
					// the last selection.
					for (int i = 0; i < lists.length; i++) ((JList<?>)Get(viewer[0], lists[i])).setSelectedIndex(index[i]);
					((JButton)Get(viewer[0], "BoutonValider")).doClick();
				} catch (Exception e) { throw new RuntimeException(e); }
			});
			assertFalse(((JLabel)Get(viewer[0], "LabelErreur")).isVisible());
			// The widths and heights match the 12x9 vignettes written above.
			assertEquals(12, ((BufferedImage)Get(viewer[0], "ImageDna")).getWidth());
			assertEquals(9, ((BufferedImage)Get(viewer[0], "ImageMic")).getHeight());

			// A vignette with no file is reported.
			SwingUtilities.invokeAndWait(() -> {
				try {
					((JList<?>)Get(viewer[0], "ListVignettes")).setSelectedIndex(8);
					((JButton)Get(viewer[0], "BoutonValider")).doClick();
				} catch (Exception e) { throw new RuntimeException(e); }
			});
			assertTrue(((JLabel)Get(viewer[0], "LabelErreur")).isVisible());
		} finally {
			viewer[0].dispose();
		}
	}
}
