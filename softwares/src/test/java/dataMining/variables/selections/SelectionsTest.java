/*
 * Scores column subsets for IBk on a table where one column separates the classes and one does
 * not. SystematicResearch writes every subset and its score to a file. TabooSearch keeps the best
 * subset of each size in a result table.
 */
package dataMining.variables.selections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weka.classifiers.lazy.IBk;

class SelectionsTest
{
	/**
	 * JUnit gives each test a fresh temporary folder.
	 */
	@TempDir
	Path dir;

	// "good" separates the classes, "noise" does not.
	private static FichierTabule Table()
	{
		FichierTabule file = new FichierTabule(20, new int[] { FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.STRING }, "table");
		file.setColumnsNames(new String[] { "good", "noise", "Class" });
		for (int r = 0; r < 20; r++)
		{
			// Odd rows lie in [5, 5.9] and even rows in [0, 0.9]. For example, r = 3 gives 5 + (21
			// % 10) / 10 = 5.1.
			file.setValue(r, 0, (r % 2) * 5 + (r * 7 % 10) / 10.0);
			// r = 1 gives (37 % 19) × 3 = 54; these values do not follow the classes.
			file.setValue(r, 1, (r * 37 % 19) * 3.0);
			file.setValue(r, 2, r % 2 == 0 ? "A" : "B");
		}
		file.TargetNominal(2);
		return file;
	}

	@Test
	void systematicResearchScoresEverySubset() throws Exception
	{
		Path output = dir.resolve("table_SR.txt");
		new SystematicResearch().Start(new IBk(), null, Table(), output.toString(), SystematicResearch.KFCV, 5, 2);
		List<String> lines = Files.readAllLines(output);
		// Header, then the subsets {good, noise}, {good} and {noise} (in any order).
		assertEquals(4, lines.size());
		// "1 0 100.0" means "good" is kept, "noise" is dropped, and the score is 100 percent.
		assertTrue(lines.contains("1 0 100.0"), lines.toString());
	}

	@Test
	void tabooSearchKeepsTheSeparatingColumn()
	{
		TabooSearch taboo = new TabooSearch();
		taboo.StartResearch(new IBk(), null, Table(), TabooSearch.KFCV, 5, new boolean[] { false, true }, 1);
		// Best subset of each size: the one column kept is "good".
		FichierTabule result = taboo.getResultat();
		// In result row 1, "good" is 1, "noise" is 0, and the score is 100.
		assertEquals(1, result.getValueInt(1, 0));
		assertEquals(0, result.getValueInt(1, 1));
		assertEquals(100, result.getValueDouble(1, 2), 1e-9);
	}
}
