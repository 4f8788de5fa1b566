/*
 * Drives the Swing review windows of the progeria package from end to end. Each test writes small
 * pictures or tabulated files into a temporary folder and starts the window's entry point on a
 * separate thread. It then polls until a named button of that window is enabled, presses or
 * selects buttons through private fields, and checks the files written or the table held by the
 * window. The helpers share no state and depend only on the windows' private field names. A test
 * must start its thread before calling Waiting, and joins that thread only after its last click.
 */
package softwares.progeria;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import images.ImageIO;
import softwares.progeria.nuclei.ClassableByFociTrou;
import softwares.progeria.nuclei.ImagesDeNoyaux;
import softwares.progeria.picsEtLacs.CorrectionCorrelationNoyauVolumes;
import softwares.progeria.picsEtLacs.CorrectionCorrelationNoyauVolumesBis;
import softwares.progeria.picsEtLacs.VolumeParVolume;

class ProgeriaWindowsTest {

	/**
	 * Runs before every test; assumeFalse skips the test, rather than failing it, when no display
	 * exists, since every test opens frames.
	 */
	@BeforeEach
	void display() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
	 * would throw NoSuchFieldException here.
	 */
	private static Object Get(Object o, String field) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The window of that class once its button is enabled, i.e. once it waits for the user. */
	private static <T extends Frame> T Waiting(Class<T> type, String button) throws Exception {
		// At most 200 passes with a 50 ms sleep after each failed pass, so about ten seconds.
		// isInstance also matches subclasses, and the cast throws if the named field is not a
		// button.
		for (int t = 0; t < 200; t++, Thread.sleep(50))
			for (Frame f : Frame.getFrames())
				if (type.isInstance(f) && f.isVisible() && ((AbstractButton)Get(f, button)).isEnabled()) return type.cast(f);
		throw new AssertionError(type.getSimpleName() + " does not wait for the user.");
	}

	/**
	 * invokeAndWait runs doClick on the event dispatch thread and blocks until the button's
	 * listeners have returned; work the review thread does afterwards is not awaited.
	 */
	private static void Click(Object window, String button) throws Exception {
		AbstractButton b = (AbstractButton)Get(window, button);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** Selects that radio button of a volume group, then validates. */
	private static void Choose(Object window, String buttons, int group) throws Exception {
		// The Runnable cannot throw checked exceptions, so Get's exception is wrapped, and
		// invokeAndWait rethrows it as an InvocationTargetException. The selection is made before
		// validating, so the click sees it.
		SwingUtilities.invokeAndWait(() -> { try { ((AbstractButton[])Get(window, buttons))[group].setSelected(true); } catch (Exception x) { throw new RuntimeException(x); } });
		Click(window, "BoutonValider");
	}

	/** A grey nucleus of that size, as the .pgm mask and the .png picture of the Stats folders. */
	private static void Nucleus(String base, int size) throws Exception {
		// Gray levels 150 inside the oval and 0 around it; for size 30 the oval starts at (5,5)
		// and is 20×20 pixels.
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(150, 150, 150));
		g.fillOval(size / 6, size / 6, 2 * size / 3, 2 * size / 3);
		// Creates the Stats folder when it is absent, before either write.
		new File(base).getParentFile().mkdirs();
		ImageIO.Write(im, base + ".pgm", 5);
		ImageIO.Write(im, base + ".png", 6);
	}

	@Test
	void imagesDeNoyauxMeasuresTheValidatedNuclei(@TempDir Path tmp) throws Exception {
		// A segmented picture and its colour picture, paired by name order.
		BufferedImage seg = new BufferedImage(120, 80, BufferedImage.TYPE_BYTE_GRAY), colour = new BufferedImage(120, 80, BufferedImage.TYPE_3BYTE_BGR);
		// The same two ovals are drawn in both pictures, so each nucleus of the segmented picture
		// has its colour counterpart at the same place.
		Graphics2D g = seg.createGraphics(), c = colour.createGraphics();
		g.setColor(Color.WHITE);
		c.setColor(new Color(80, 120, 220));
		for (int[] o : new int[][] {{10, 10, 40, 30}, {70, 30, 35, 40}}) { g.fillOval(o[0], o[1], o[2], o[3]); c.fillOval(o[0], o[1], o[2], o[3]); }
		// A third white component, a 2×2 square at (60,5), apart from the two ovals.
		g.fillRect(60, 5, 2, 2);
		ImageIO.Write(seg, tmp + "/a1.png", 6);
		ImageIO.Write(colour, tmp + "/a2.png", 6);
		Thread review = new Thread(() -> { try { ImagesDeNoyaux.main(new String[] {tmp.toString(), "5", "20"}); } catch (Exception e) { throw new RuntimeException(e); } });
		review.start();
		ImagesDeNoyaux window = Waiting(ImagesDeNoyaux.class, "BoutonValider");
		Click(window, "BoutonValider");
		// The second Waiting polls until the button is enabled again, meaning the window has moved
		// to the next nucleus; Ignorer passes over it, which is why Stats/1.pgm must not exist.
		Click(Waiting(ImagesDeNoyaux.class, "BoutonValider"), "BoutonIgnorer");
		// join returns after ten seconds even if the thread still runs; unlike other tests, this
		// one does not check isAlive.
		review.join(10000);
		window.dispose();
		assertTrue(new File(tmp + "/Stats/0.pgm").exists());
		assertFalse(new File(tmp + "/Stats/1.pgm").exists());
		// get(0) throws when the results file is empty, so a run that saved nothing fails here.
		String line = Files.readAllLines(tmp.resolve("Stats/Statistiques.txt")).get(0);
		assertTrue(line.endsWith(" a1.png"), line);
		// Surface, perimeter, the 22 2D shape indexes, 12 answers and the file name.
		assertEquals(37, line.split(" ").length);
	}

	@Test
	void imagesDeNoyauxSkipsAPairWhoseColourImageIsUnreadable(@TempDir Path tmp) throws Exception {
		BufferedImage seg = new BufferedImage(60, 60, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = seg.createGraphics();
		g.setColor(Color.WHITE);
		g.fillOval(10, 10, 40, 30);
		// Both pairs get the same readable segmented picture; only b gets a readable colour
		// picture.
		for (String pair : new String[] {"a", "b"}) ImageIO.Write(seg, tmp + "/" + pair + "1.png", 6);
		ImageIO.Write(new BufferedImage(60, 60, BufferedImage.TYPE_3BYTE_BGR), tmp + "/b2.png", 6);
		// The colour image of the first pair is cut short.
		Files.write(tmp.resolve("a2.png"), java.util.Arrays.copyOf(Files.readAllBytes(tmp.resolve("b2.png")), 40));
		Thread review = new Thread(() -> { try { ImagesDeNoyaux.main(new String[] {tmp.toString(), "5", "20"}); } catch (Exception e) { throw new RuntimeException(e); } });
		review.start();
		ImagesDeNoyaux window = Waiting(ImagesDeNoyaux.class, "BoutonValider");
		Click(window, "BoutonValider");
		// A single validation must be enough for the thread to end, so the unreadable pair a is
		// never shown for review.
		review.join(10000);
		window.dispose();
		assertFalse(review.isAlive());
		assertEquals(1, Files.readAllLines(tmp.resolve("Stats/Statistiques.txt")).size());
		assertTrue(Files.readAllLines(tmp.resolve("Stats/Statistiques.txt")).get(0).endsWith(" b1.png"));
	}

	@Test
	void imagesDeNoyauxStopsWhenTheResultsFileCannotBeCreated(@TempDir Path tmp) throws Exception {
		// A directory now stands where the results file would be created, so opening it for
		// writing fails.
		new File(tmp + "/Stats/Statistiques.txt").mkdirs();
		assertThrows(java.io.IOException.class, () -> new ImagesDeNoyaux(tmp.toString(), 5, 20));
	}

	@Test
	void classableByFociTrouGoesOnAfterAMissingImage(@TempDir Path tmp) throws Exception {
		Nucleus(tmp + "/P/Stats/034", 30);
		FichierTabule t = new FichierTabule(2, new int[] {2, 2, 0, 0}, "Table");
		t.setColumnsNames(new String[] {"Patient", "Noyaux", "Diagnostic", "NbFocis"});
		// Row 0 names nucleus 012, for which no picture was written; row 1 names 034, written by
		// Nucleus above.
		for (int i = 0; i < 2; i++) { t.setValue(i, 0, tmp + "/P"); t.setValue(i, 1, i == 0 ? "012.pgm" : "034.pgm"); t.setValue(i, 2, 2); t.setValue(i, 3, 1); }
		Thread review = new Thread(() -> new ClassableByFociTrou(t, java.util.List.of("NbFocis")));
		// The window is disposed without its review finishing, so the thread is made a daemon and
		// is never joined; otherwise it could keep the JVM alive.
		review.setDaemon(true);
		review.start();
		// Nucleus 012 has no image: its row is skipped and the review waits on the row of 034.
		ClassableByFociTrou window = Waiting(ClassableByFociTrou.class, "BoutonValider");
		window.dispose();
		// Fields stay readable after dispose. Ligne is compared as a boxed Integer with 1, the
		// index of the row of 034.
		assertEquals(1, Get(window, "Ligne"));
	}

	@Test
	void correlationNoyauVolumesRewritesTheDiagnoses(@TempDir Path tmp) throws Exception {
		String patient = tmp + "/P1";
		Nucleus(patient + "/Stats/012", 40);
		Nucleus(patient + "/Stats/034", 30);
		FichierTabule e = new FichierTabule(3, new int[] {0, 0, 2, 2, 0, 0, 0, 0}, "Expertise");
		e.setColumnsNames(new String[] {"Erreur Segmentation", "Replie", "Patient", "NumNoyau", "NbFocis", "NbArtefacts", "NbTrousDiag", "NbTrousArtefacts"});
		// Patient P1 has nuclei 012 and 034, with 034 flagged in the first column; the P2 row lies
		// outside the patient folder passed to the window.
		Object[][] rows = {{0, 0, patient, "012_a", 2, 0, 1, 0}, {1, 0, patient, "034_b", 1, 1, 0, 0}, {0, 0, tmp + "/P2", "056_c", 1, 0, 0, 0}};
		for (int i = 0; i < 3; i++) for (int col = 0; col < 8; col++)
			if (rows[i][col] instanceof String) e.setValue(i, col, (String)rows[i][col]); else e.setValue(i, col, (int)rows[i][col]);
		e.Write(tmp + "/Expertise.txt", false);
		FichierTabule r = new FichierTabule(3, new int[] {2, 2, 2, 2}, "Resultat");
		r.setColumnsNames(new String[] {"Patient", "Noyau", "Pic", "Expertise"});
		// Volumes v1 and v2 belong to 012 and v3 to 034, in that row order, which the assertions
		// below follow.
		String[][] res = {{patient, "012.pgm", "v1", "Foci"}, {patient, "012.pgm", "v2", "Rien"}, {patient, "034.pgm", "v3", "Artefact"}};
		for (int i = 0; i < 3; i++) for (int col = 0; col < 4; col++) r.setValue(i, col, res[i][col]);
		r.Write(tmp + "/Resultat.txt", false);

		// Arguments are the expertise file, the results file, the column name, the patient folder
		// and "true".
		Thread review = new Thread(() -> { try { CorrelationNoyauVolumes.main(new String[] {tmp + "/Expertise.txt", tmp + "/Resultat.txt", "Expertise", patient, "true"}); } catch (Exception x) { throw new RuntimeException(x); } });
		review.start();
		CorrelationNoyauVolumes window = Waiting(CorrelationNoyauVolumes.class, "BoutonValider");
		// The second volume of nucleus 012 is a hole; 034 was a segmentation error, so it is not shown.
		Choose(window, "BoutonTrou", 1);
		review.join(10000);
		assertFalse(review.isAlive());
		// The table is read from the window's memory after the thread ends; the file on disk is
		// not checked.
		FichierTabule result = (FichierTabule)Get(window, "Resultat");
		window.dispose();
		assertEquals("Foci", result.getValueString(0, 3));
		assertEquals("Trou", result.getValueString(1, 3));
		// Row 2 keeps Artefact because its nucleus is never shown, and row 0 keeps Foci because
		// only group 1 was chosen.
		assertEquals("Artefact", result.getValueString(2, 3));
	}

	@Test
	void correctionGoesOnAfterAMissingImage(@TempDir Path tmp) throws Exception {
		String patient = tmp + "/P1";
		Nucleus(patient + "/Stats/034", 30);
		FichierTabule t = new FichierTabule(2, new int[] {2, 2, 2, 2, 2}, "Table");
		t.setColumnsNames(new String[] {"Patient", "Noyau", "Pic", "Expertise", "Prediction"});
		// Row 0 names nucleus 012, which has no picture; row 1 names 034, written above.
		for (int i = 0; i < 2; i++) for (int col = 0; col < 5; col++) t.setValue(i, col, new String[][] {{patient, "012.pgm", "v1", "Foci", "Rien"}, {patient, "034.pgm", "v2", "Trou", "Rien"}}[i][col]);
		t.Write(tmp + "/Table.txt", false);
		// The constructor is called directly in the thread rather than through a main method.
		Thread review = new Thread(() -> { try { new CorrectionCorrelationNoyauVolumes(tmp + "/Table.txt", "Expertise", "Prediction", patient, true); } catch (Exception x) { throw new RuntimeException(x); } });
		review.setDaemon(true);
		review.start();
		// Nucleus 012 has no image: the review skips it and waits on 034.
		CorrectionCorrelationNoyauVolumes window = Waiting(CorrectionCorrelationNoyauVolumes.class, "BoutonValider");
		window.dispose();
		// The label shows the patient folder followed by the nucleus, so it names 034 once 012 has
		// been passed over.
		assertTrue(((JLabel)Get(window, "Label")).getText().contains("P1/034"));
	}

	@Test
	void correctionBisWalksTheGivenPredictionRows(@TempDir Path tmp) throws Exception {
		String patient = tmp + "/AG019728";
		Nucleus(patient + "/Stats/012", 40);
		Nucleus(patient + "/Stats/089", 30);
		String[] columns = {"Patient", "Noyau", "Pic", "Expertise"};
		String[][] expertise = {{patient, "012.pgm", "v1", "Foci"}, {patient, "012.pgm", "v2", "Rien"}, {patient, "089.pgm", "v3", "Artefact"}};
		// The prediction lists only v2 of 012 and v3 of 089, so v1 is never offered for review and
		// keeps Foci in the expertise table.
		String[][] prediction = {{patient, "012.pgm", "v2", "Rien"}, {patient, "089.pgm", "v3", "Artefact"}};
		for (String[][] rows : new String[][][] {expertise, prediction}) {
			FichierTabule t = new FichierTabule(rows.length, new int[] {2, 2, 2, 2}, "Table");
			t.setColumnsNames(columns);
			for (int i = 0; i < rows.length; i++) for (int col = 0; col < 4; col++) t.setValue(i, col, rows[i][col]);
			// rows is compared by reference with the expertise array to choose the file name.
			t.Write(tmp + (rows == expertise ? "/Expertise.txt" : "/Prediction.txt"), false);
		}

		// The prediction file comes first, then the expertise file, the column name and "true".
		Thread review = new Thread(() -> { try { CorrectionCorrelationNoyauVolumesBis.main(new String[] {tmp + "/Prediction.txt", tmp + "/Expertise.txt", "Expertise", "true"}); } catch (Exception x) { throw new RuntimeException(x); } });
		review.start();
		CorrectionCorrelationNoyauVolumesBis window = Waiting(CorrectionCorrelationNoyauVolumesBis.class, "BoutonValider");
		assertTrue(((JLabel)Get(window, "Label")).getText().contains("AG019728/012"));
		Choose(window, "BoutonTrou", 1);
		// The same window is found again once its button is re-enabled, and the label now names
		// the second nucleus.
		assertTrue(((JLabel)Get(Waiting(CorrectionCorrelationNoyauVolumesBis.class, "BoutonValider"), "Label")).getText().contains("AG019728/089"));
		Choose(window, "BoutonPrecipite", 0);
		review.join(10000);
		assertFalse(review.isAlive());
		FichierTabule result = (FichierTabule)Get(window, "Expertise");
		window.dispose();
		// The expected values follow the expertise rows v1, v2 and v3.
		for (int i = 0; i < 3; i++) assertEquals(new String[] {"Foci", "Trou", "Precipite"}[i], result.getValueString(i, 3));
	}

	@Test
	void correctionBisGoesOnAfterAMissingImage(@TempDir Path tmp) throws Exception {
		String patient = tmp + "/P1";
		Nucleus(patient + "/Stats/034", 30);
		FichierTabule t = new FichierTabule(2, new int[] {2, 2, 2, 2}, "Table");
		t.setColumnsNames(new String[] {"Patient", "Noyau", "Pic", "Expertise"});
		for (int i = 0; i < 2; i++) for (int col = 0; col < 4; col++) t.setValue(i, col, new String[][] {{patient, "012.pgm", "v1", "Foci"}, {patient, "034.pgm", "v2", "Trou"}}[i][col]);
		t.Write(tmp + "/Expertise.txt", false);
		// The same file is given as both prediction and expertise, so each of its rows is walked.
		Thread review = new Thread(() -> { try { CorrectionCorrelationNoyauVolumesBis.main(new String[] {tmp + "/Expertise.txt", tmp + "/Expertise.txt", "Expertise", "true"}); } catch (Exception x) { throw new RuntimeException(x); } });
		review.setDaemon(true);
		review.start();
		// Nucleus 012 has no image: the review skips it and waits on 034.
		CorrectionCorrelationNoyauVolumesBis window = Waiting(CorrectionCorrelationNoyauVolumesBis.class, "BoutonValider");
		window.dispose();
		assertTrue(((JLabel)Get(window, "Label")).getText().contains("P1/034"));
	}

	@Test
	void visualiseurNoyauxShowsTheBinaryNucleus() throws Exception {
		// main is called on the event dispatch thread, and the test waits until it returns.
		SwingUtilities.invokeAndWait(() -> VisualiseurNoyaux.main(new String[0]));
		VisualiseurNoyaux[] window = {Waiting(VisualiseurNoyaux.class, "BoutonValider")};
		try {
			BufferedImage nucleus = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
			// One pixel at (3,3) is set to 90 and every other pixel stays 0.
			nucleus.getRaster().setSample(3, 3, 0, 90);
			// Both fields get the same picture, so DessinerImage draws it whichever field it
			// reads.
			for (String f : new String[] {"BufferedImageCourante", "ImageCourante"}) {
				Field field = VisualiseurNoyaux.class.getDeclaredField(f);
				field.setAccessible(true);
				field.set(window[0], nucleus);
			}
			Method draw = VisualiseurNoyaux.class.getDeclaredMethod("DessinerImage");
			draw.setAccessible(true);
			SwingUtilities.invokeAndWait(() -> { try { draw.invoke(window[0]); } catch (Exception x) { throw new RuntimeException(x); } });
			// The casts throw if the viewport does not show a JLabel whose icon is an ImageIcon
			// holding a BufferedImage.
			JLabel shown = (JLabel)((JScrollPane)Get(window[0], "ScrollPaneImageNDG")).getViewport().getView();
			BufferedImage binary = (BufferedImage)((javax.swing.ImageIcon)shown.getIcon()).getImage();
			// A nonzero level of 90 must appear as 255, while the zero pixel beside it stays 0.
			assertEquals(255, binary.getRaster().getSample(3, 3, 0));
			assertEquals(0, binary.getRaster().getSample(4, 3, 0));
		} finally {
			window[0].dispose();
		}
	}

	@Test
	void volumeParVolumeListsTheVolumesOfAPatient(@TempDir Path tmp) throws Exception {
		// Empty files: one volume under Lacs, two volumes in .pgm folders under Pics, plus a .txt
		// file and a volume in a folder whose name lacks .pgm.
		for (String dv : new String[] {"Lacs/012.pgm/v1.dv", "Pics/012.pgm/v1.dv", "Pics/034.pgm/v2.dv", "Pics/034.pgm/notes.txt", "Pics/other/v3.dv"}) {
			File f = new File(tmp + "/5966/" + dv);
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		// main runs on the test thread and returns before the files are read; any VolumeParVolume
		// frames it opened are disposed next.
		VolumeParVolume.main(new String[] {tmp + "/5966", "true"});
		for (Frame f : Frame.getFrames()) if (f instanceof VolumeParVolume) f.dispose();
		assertEquals(1, Files.readAllLines(tmp.resolve("5966/Lacs/5966_Lacs_Statistiques.txt")).size());
		// The volume reading is still to be upgraded in the class: each volume is reported as such.
		assertEquals(java.util.List.of("Erreur => v1.dv", "Erreur => v2.dv"), Files.readAllLines(tmp.resolve("5966/Pics/5966_Pics_Statistiques.txt")));
		assertTrue(new File(tmp + "/5966/Pics/5966_Pics_CCE.txt").exists());
	}
}
