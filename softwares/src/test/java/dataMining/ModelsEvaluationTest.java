/*
 * Tests two evaluations on generated two-class tables written to a temporary folder. The first is
 * a one-versus-all evaluation of a test file with a nearest-neighbour classifier, run once with a
 * training file starting with each class. Its predictions must equal the true classes, and class A
 * must get a high probability on the first test row. The second is a k-fold performance summary
 * over a folder of tables, whose first output line must read a score of 100.
 */
package dataMining;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataMining.classifiers.Classification;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weka.classifiers.lazy.IBk;

class ModelsEvaluationTest
{
	@TempDir
	Path dir;

	// Two obvious classes, "A" around (0, 0) and "B" around (5, 5), alternating from "A" (or "B" if first is 1).
	private static FichierTabule Table(int n, int first)
	{
		FichierTabule file = new FichierTabule(n, new int[] { FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.STRING }, "table");
		file.setColumnsNames(new String[] { "f1", "f2", "Class" });
		for (int r = 0; r < n; r++)
		{
			// Rows alternate between the classes: with first = 0, row 0 is A near (0,0) and row 1
			// is B shifted by 5; first = 1 swaps them.
			double shift = (r + first) % 2 == 0 ? 0 : 5;
			// (r*7 mod 10)/10 adds a spread in [0, 0.9], well below the gap of 5, so the classes
			// never overlap; for example r = 3 with first = 0 gives B at (5.1, 5.9).
			file.setValue(r, 0, shift + (r * 7 % 10) / 10.0);
			file.setValue(r, 1, shift + (r * 3 % 10) / 10.0);
			file.setValue(r, 2, (r + first) % 2 == 0 ? "A" : "B");
		}
		return file;
	}

	@Test
	void oneVersusAllEvaluationOfATestFile() throws Exception
	{
		File features = dir.resolve("features").toFile(), tests = dir.resolve("tests").toFile();
		features.mkdirs();
		tests.mkdirs();
		// The test table is written once for both training files. Its row 0 is class A, which the
		// probability check below relies on.
		Table(6, 0).Write(new File(tests, "Set_Test.txt").getPath(), false);
		// The probability columns follow the class names whichever class the training file starts with.
		for (int first = 0; first < 2; first++)
		{
			Table(20, first).Write(new File(features, "Set_Training.txt").getPath(), false);
			new ModelsEvaluation().EvaluateOneVsAll2(features.getPath(), tests.getPath(), new IBk(), null, new ArrayList<String>(), dir.resolve("results" + first).toString());
			FichierTabule result = new FichierTabule(dir.resolve("results" + first).resolve("MEresult_Set.txt").toString(), true);
			assertArrayEquals(result.getColumnString("Class"), result.getColumnString("Prediction"));
			assertTrue(result.getValueDouble(0, result.ColumnNumber("A")) > 0.9);
		}
	}

	@Test
	void quickPerformancesOfTheFilesOfAFolder() throws Exception
	{
		File sub = dir.resolve("sets").resolve("one").toFile();
		sub.mkdirs();
		Table(20, 0).Write(new File(sub, "data.txt").getPath(), false);
		String output = dir.resolve("performances.txt").toString();
		// Five-fold cross-validation on the 20 rows of data.txt; the output line pairs the file
		// name with its score.
		new QuickPerformances().Evaluate(dir.resolve("sets").toString(), "Class", new IBk(), null, Classification.KFCV, 5, output);
		assertEquals("data.txt => 100.0", Files.readAllLines(Path.of(output)).get(0));
	}
}
