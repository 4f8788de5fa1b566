/*
 * Drives the statistical matrices window without a user. It writes two small PNG images to a
 * temporary folder and sets the window's private fields by reflection. It then calls the private
 * start handler on the Swing event thread for every algorithm and reducer pairing, and again for
 * each algorithm on 3D volumes built from folders of slices. A background thread closes each
 * message box as it appears and records its text, so every run must show exactly one message: a
 * success, or a refusal of the fuzzy reducer. On success, the features file written in the working
 * folder must hold a header and one row per image, and it is deleted afterwards.
 */
package characterization.textures.statisticalmatrices;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start of the program on a folder of two images, for every algorithm and reducer of its menus.
 * It opens a window, so it needs a display (it is skipped when headless).
 */
class StatisticalMatricesGUITest
{
	@TempDir
	Path dir;

	/** Messages of the message boxes, each box closed once read. */
	private final List<String> messages = new ArrayList<>();

	/**
	 * Runs on the event thread through invokeAndWait. The option-pane message of each showing
	 * dialog is stored before the dialog is disposed, so each box is recorded only once.
	 */
	private void CloseBoxes()
	{
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
			{
				messages.add(String.valueOf(Find((Container) w).getMessage()));
				w.dispose();
			}
	}

	/**
	 * Depth-first search of the component tree for the first JOptionPane, returning null if there
	 * is none. A child that holds one is searched twice: once for the test and once for the
	 * result.
	 */
	private static JOptionPane Find(Container c)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JOptionPane) return (JOptionPane) child;
			if (child instanceof Container && Find((Container) child) != null) return Find((Container) child);
		}
		return null;
	}

	/**
	 * Reads a private field of StatisticalMatricesGUI by name. A missing or unreadable field is
	 * rethrown as an IllegalStateException, so the test fails at once.
	 */
	private static Object Get(Object gui, String name)
	{
		try
		{
			Field f = StatisticalMatricesGUI.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(gui);
		}
		catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
	}

	@Test
	void startWritesTheFeaturesOfEveryImage() throws Exception
	{
		// Without a display the test is skipped, not failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		for (int i = 0; i < 2; i++)
		{
			BufferedImage image = new BufferedImage(12, 10, BufferedImage.TYPE_BYTE_GRAY);
			// The second image uses twice the vertical step of the first, so the two rows of the
			// features file differ.
			for (int y = 0; y < 10; y++) for (int x = 0; x < 12; x++) image.getRaster().setSample(x, y, 0, (x*37 + y*11*(i+1)) % 256);
			javax.imageio.ImageIO.write(image, "png", dir.resolve("image" + i + ".png").toFile());
		}
		StatisticalMatricesGUI gui = new StatisticalMatricesGUI();
		Method start = StatisticalMatricesGUI.class.getDeclaredMethod("BouttonLancerActionPerformed", java.awt.event.ActionEvent.class);
		start.setAccessible(true);
		JComboBox<?> algo = (JComboBox<?>) Get(gui, "AlgoChoice"), reducer = (JComboBox<?>) Get(gui, "ReducerChoice");
		((JTextField) Get(gui, "InputDirText")).setText(dir.toString());
		String[] algonames = {"SZM", "MultiSZM", "RLM", "MultiRLM", "DZM", "MultiDZM"};
		String[] reducernames = {"Linear", "MinMaxLinear", "Histogram", "Fuzzy"};
		// Polls every 20 ms until interrupted. An interrupt during the sleep, or a failing
		// invokeAndWait, ends the loop through the catch.
		Thread closer = new Thread(() -> { while (!Thread.interrupted()) { try { SwingUtilities.invokeAndWait(this::CloseBoxes); Thread.sleep(20); } catch (Exception e) { return; } } });
		closer.start();
		try
		{
			for (int a = 0; a < algonames.length; a++)
				for (int r = 0; r < reducernames.length; r++)
				{
					final int fa = a, fr = r;
					messages.clear();
					// Both choices are set before the bins text is read, because that text goes
					// into the expected result file name.
					SwingUtilities.invokeAndWait(() -> { reducer.setSelectedIndex(fr); algo.setSelectedIndex(fa); });
					String bins = ((JTextField) Get(gui, "BinsText")).getText();
					SwingUtilities.invokeAndWait(() -> { try { start.invoke(gui, (Object) null); } catch (Exception e) { throw new RuntimeException(e); } });
					// An empty task queued behind the start call, so the events the start call
					// posted are handled before the messages are checked.
					SwingUtilities.invokeAndWait(() -> {});
					String combination = algonames[a] + " " + reducernames[r] + ": " + messages;
					// The fuzzy reducer, index 3, is expected to be accepted only by SZM and RLM,
					// indexes 0 and 2; every other algorithm must refuse it.
					boolean refused = r == 3 && a != 0 && a != 2;
					assertEquals(1, messages.size(), combination);
					if (refused)
					{
						assertTrue(messages.get(0).contains("does not support the fuzzy version"), combination);
						continue;
					}
					assertTrue(messages.get(0).startsWith("Success!"), combination);
					// The name is built from the dimension, algorithm, reducer and bins, with
					// "All" written as -1; for example SZM, Linear and bins 8 give
					// Features_2D_SZM_Linear_8_0.txt.
					File result = new File("Features_2D_" + algonames[a] + "_" + reducernames[r] + "_" + (bins.equals("All") ? "-1" : bins) + "_0.txt");
					assertTrue(result.exists(), combination);
					List<String> lines = Files.readAllLines(result.toPath());
					result.delete();
					// A header and one row per image, the path last.
					assertEquals(3, lines.size(), combination);
					assertTrue(lines.get(2).trim().endsWith("image1.png") || lines.get(2).contains("image1.png"), combination);
					assertFalse(lines.get(1).contains("NaN"), combination);
				}
			// 3D: each sub-folder is a volume read from its slices.
			for (int v = 0; v < 2; v++)
			{
				Files.createDirectories(dir.resolve("volumes/volume" + v));
				for (int z = 0; z < 3; z++)
					Files.copy(dir.resolve("image" + ((v + z) % 2) + ".png"), dir.resolve("volumes/volume" + v + "/slice" + z + ".png"));
			}
			((JTextField) Get(gui, "InputDirText")).setText(dir.resolve("volumes").toString());
			for (int a = 0; a < algonames.length; a++)
			{
				final int fa = a;
				messages.clear();
				// Only the first reducer is used, and dimension index 1 is expected to select 3D,
				// matching the Features_3D_ file name read below.
				SwingUtilities.invokeAndWait(() -> { reducer.setSelectedIndex(0); algo.setSelectedIndex(fa); ((JComboBox<?>) Get(gui, "DimensionChoice")).setSelectedIndex(1); });
				String bins = ((JTextField) Get(gui, "BinsText")).getText();
				SwingUtilities.invokeAndWait(() -> { try { start.invoke(gui, (Object) null); } catch (Exception e) { throw new RuntimeException(e); } });
				SwingUtilities.invokeAndWait(() -> {});
				assertTrue(messages.size() == 1 && messages.get(0).startsWith("Success!"), algonames[a] + " 3D: " + messages);
				File result = new File("Features_3D_" + algonames[a] + "_Linear_" + (bins.equals("All") ? "-1" : bins) + "_0.txt");
				assertEquals(3, Files.readAllLines(result.toPath()).size(), algonames[a] + " 3D");
				result.delete();
			}
		}
		finally
		{
			// Stops the closer loop and disposes the window, even when an assertion has failed.
			closer.interrupt();
			gui.dispose();
		}
	}
}
