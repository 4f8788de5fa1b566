/*
 * Tests three progeria tools. CompterOccurrences.Compter summarizes the volumes of one class per
 * patient and nucleus. CceAnalyseBiDimension scores synthetic normal and puffy nuclei and writes
 * gap images and a log to the working directory. SortPictures copies images into per-class folders
 * using paths relative to the working directory, so it runs through main in a child JVM started in
 * the temporary folder.
 */
package softwares.progeria.picsEtLacs;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dataMining.imbalanceDataSet.OverSampling;
import filesAndFolders.fichiersTabules.FichierTabule;
import images.ImageIO;
import softwares.progeria.CceAnalyseBiDimension;
import softwares.progeria.SortPictures;

class CompterOccurrencesTest {

	@Test
	void volumesSummarisedPerNucleus(@TempDir Path tmp) throws Exception {
		Files.writeString(tmp.resolve("src.txt"), "Patient Noyaux\nP1 n1\nP1 n2\nP2 n1\n");
		// P1 n1 has Foci volumes 2, 3 and 5 and one Trou of 7. P2 n1 has a single Trou of 4. P1 n2
		// has nothing.
		Files.writeString(tmp.resolve("vol.txt"), "Patient Noyaux Classement Volume\nP1 n1 Foci 2\nP1 n1 Foci 3\nP1 n1 Trou 7\nP1 n1 Foci 5\nP2 n1 Trou 4\n");
		FichierTabule vol = new FichierTabule(tmp.resolve("vol.txt").toString(), true);
		// As the checks show, true summarizes the Foci rows and false the Trou rows.
		FichierTabule foci = new CompterOccurrences().Compter(new FichierTabule(tmp.resolve("src.txt").toString(), true), vol, true);
		int c = foci.ColumnNumber("Compteur");
		assertEquals(3, foci.getValueInt(0, c));
		assertEquals(10 / 3.0, foci.getValueDouble(0, foci.ColumnNumber("Moyenne")), 1e-9);
		// The mean is 10/3. The squared deviations 16/9, 1/9 and 25/9 sum to 42/9, and dividing by
		// 3 gives 14/9. The Variance column holds its square root, the population standard
		// deviation.
		assertEquals(Math.sqrt(14 / 9.0), foci.getValueDouble(0, foci.ColumnNumber("Variance")), 1e-9);
		assertEquals(10, foci.getValueInt(0, foci.ColumnNumber("VolumeTotal")));
		assertEquals(2, foci.getValueInt(0, foci.ColumnNumber("VolumeMin")));
		assertEquals(5, foci.getValueInt(0, foci.ColumnNumber("VolumeMax")));
		// No matching volume: zeros.
		assertEquals(0, foci.getValueInt(1, c));
		// P1 n2 has no volumes, and P2 n1 has only a Trou, so both get zero Foci.
		assertEquals(0, foci.getValueInt(2, c));

		FichierTabule trous = new CompterOccurrences().Compter(new FichierTabule(tmp.resolve("src.txt").toString(), true), vol, false);
		// P1 n1 has one Trou, and P2 n1 has a maximum Trou volume of 4.
		assertEquals(1, trous.getValueInt(0, c));
		assertEquals(4, trous.getValueInt(2, trous.ColumnNumber("VolumeMax")));
	}

	// A 12x12 square nucleus, with a 4x5 notch cut in its top side when puffy.
	private static BufferedImage nucleus(boolean puffy) {
		BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		// The notch spans x 8 to 11 and y 4 to 8, so it is 4 wide and 5 tall.
		for(int y=4; y<16; ++y) for(int x=4; x<16; ++x) if(!puffy || x<8 || x>11 || y>8) im.getRaster().setSample(x, y, 0, 255);
		return im;
	}

	@Test
	void cceAnalyzerScoresGapCountsPerSize(@TempDir Path tmp) throws Exception {
		File dir = tmp.resolve("A").toFile();
		dir.mkdirs();
		StringBuilder tab = new StringBuilder("Nuclei Shape Workable\n");
		// Six nuclei, with the odd ones puffy. n5 is marked not workable. x.pgm is written but
		// left out of the table.
		for(int i=0; i<6; ++i) {
			ImageIO.Write(nucleus(i%2 == 1), new File(dir, "n" + i + ".pgm").getPath(), ImageIO.PGM);
			tab.append("A/n" + i + ".pgm " + (i%2 == 1 ? "Puffy" : "Normal") + (i == 5 ? " False\n" : " True\n"));
		}
		ImageIO.Write(nucleus(false), new File(dir, "x.pgm").getPath(), ImageIO.PGM);
		Files.writeString(tmp.resolve("t.txt"), tab);
		CceAnalyseBiDimension cce = new CceAnalyseBiDimension();
		cce.CceAnalyzer(tmp.toString(), new FichierTabule(tmp.resolve("t.txt").toString(), true), new OverSampling(), 2);
		// Gaps of 16 pixels: thresholds up to 16 separate the classes, larger ones see no gap at all.
		double[][] r = cce.getResultat();
		assertEquals(2, r.length);
		// Row 1 reaches 100 at index 16 and drops below 100 at index 17.
		assertEquals(100, r[1][16]);
		assertTrue(r[1][17] < 100);
		// Gap images and the log go to the working directory: the unlisted image is logged.
		File log = new File("Log_CceAnalyseBiDimension.txt");
		assertTrue(Files.readString(log.toPath()).contains("Found 0 row containing 'A/x.pgm'"));
		File[] gaps = new File(".").listFiles((d, n) -> n.matches("A_\\d\\.png"));
		// Five gap images match the pattern. They and the log are deleted because they sit outside
		// the temporary folder.
		assertEquals(5, gaps.length);
		for(File g : gaps) g.delete();
		log.delete();
	}

	// SortPictures reads and writes paths relative to the working directory: it is run in a JVM started in tmp.
	public static void main(String[] a) {
		// A two-row table with the Shape column made nominal. P1's 012.pgm is Puffy and P2's
		// 003.pgm is Normal.
		FichierTabule t = new FichierTabule(2, new int[]{2, 2, 2}, "t");
		t.setColumnsNames(new String[]{"Patient", "Noyaux", "Shape"});
		t.setValue(0, 0, "P1"); t.setValue(0, 1, "012.pgm"); t.setValue(0, 2, "Puffy");
		t.setValue(1, 0, "P2"); t.setValue(1, 1, "003.pgm"); t.setValue(1, 2, "Normal");
		t.setNominal(2, true);
		new SortPictures().Sort(t, "Shape", List.of("Normal", "Puffy"), "png");
	}

	@Test
	void sortPicturesCopiesImagesPerClass(@TempDir Path tmp) throws Exception {
		for(String p : new String[]{"P1/Stats/012.pgm", "P2/Stats/003.pgm"}) {
			tmp.resolve(p).getParent().toFile().mkdirs();
			ImageIO.Write(nucleus(p.startsWith("P1")), tmp.resolve(p).toString(), ImageIO.PGM);
		}
		// The child JVM uses the same java binary and class path, runs headless in tmp, and must
		// exit with code 0.
		Process pr = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), getClass().getName()).directory(tmp.toFile()).inheritIO().start();
		assertEquals(0, pr.waitFor());
		BufferedImage puffy = ImageIO.Read(tmp.resolve("Puffy/P1_012.png").toString());
		// (9,5) lies inside the notch and (9,10) lies below it, so the copy keeps the puffy shape.
		assertEquals(0, puffy.getRaster().getSample(9, 5, 0));
		assertEquals(255, puffy.getRaster().getSample(9, 10, 0));
		assertTrue(tmp.resolve("Normal/P2_003.png").toFile().isFile());
		// P1's image is copied only into its own class folder.
		assertFalse(tmp.resolve("Normal/P1_012.png").toFile().exists());
	}
}
