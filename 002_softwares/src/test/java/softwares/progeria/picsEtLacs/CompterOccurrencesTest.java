package softwares.progeria.picsEtLacs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filesAndFolders.fichiersTabules.FichierTabule;

class CompterOccurrencesTest {

	@Test
	void volumesSummarisedPerNucleus(@TempDir Path tmp) throws Exception {
		Files.writeString(tmp.resolve("src.txt"), "Patient Noyaux\nP1 n1\nP1 n2\nP2 n1\n");
		Files.writeString(tmp.resolve("vol.txt"), "Patient Noyaux Classement Volume\nP1 n1 Foci 2\nP1 n1 Foci 3\nP1 n1 Trou 7\nP1 n1 Foci 5\nP2 n1 Trou 4\n");
		FichierTabule vol = new FichierTabule(tmp.resolve("vol.txt").toString(), true);
		FichierTabule foci = new CompterOccurrences().Compter(new FichierTabule(tmp.resolve("src.txt").toString(), true), vol, true);
		int c = foci.ColumnNumber("Compteur");
		assertEquals(3, foci.getValueInt(0, c));
		assertEquals(10 / 3.0, foci.getValueDouble(0, foci.ColumnNumber("Moyenne")), 1e-9);
		assertEquals(Math.sqrt(14 / 9.0), foci.getValueDouble(0, foci.ColumnNumber("Variance")), 1e-9);
		assertEquals(10, foci.getValueInt(0, foci.ColumnNumber("VolumeTotal")));
		assertEquals(2, foci.getValueInt(0, foci.ColumnNumber("VolumeMin")));
		assertEquals(5, foci.getValueInt(0, foci.ColumnNumber("VolumeMax")));
		// No matching volume: zeros.
		assertEquals(0, foci.getValueInt(1, c));
		assertEquals(0, foci.getValueInt(2, c));

		FichierTabule trous = new CompterOccurrences().Compter(new FichierTabule(tmp.resolve("src.txt").toString(), true), vol, false);
		assertEquals(1, trous.getValueInt(0, c));
		assertEquals(4, trous.getValueInt(2, trous.ColumnNumber("VolumeMax")));
	}
}
