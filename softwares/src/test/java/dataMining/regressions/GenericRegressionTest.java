/*
 * Fits y = 3x + 1 by cross-validation, through GenericRegression with a Weka and a jSAT regressor.
 * It checks the predictions and the quality checks. It also checks three rejections: a
 * non-regressor, the SPLIT mode and a nominal target.
 */
package dataMining.regressions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import filesAndFolders.fichiersTabules.FichierTabule;

import org.junit.jupiter.api.Test;

import weka.classifiers.functions.LinearRegression;

class GenericRegressionTest
{
	// y = 3 x + 1, with an excluded row and an excluded text column.
	private static FichierTabule Table()
	{
		FichierTabule file = new FichierTabule(9, new int[] { FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.STRING }, "line");
		for (int r = 0; r < 9; r++)
		{
			file.setValue(r, 0, (double) r);
			file.setValue(r, 1, 3. * r + 1);
			file.setValue(r, 2, "p" + r);
		}
		// Row 4 (x = 4, y = 13) and the text column are excluded, which leaves 8 rows and one
		// predictor.
		file.setExcluded(4, true);
		file.setExcludedColumn(2, true);
		file.Target(1);
		return file;
	}

	@Test
	void leaveOneOutRegressionOfALine() throws Exception
	{
		GenericRegression regression = new GenericRegression(new LinearRegression(), null);
		regression.LearnPredictEvaluate(Table(), Regression.KFCV, 9);
		// Eight predictions, 3x + 1 for x = 0 to 8 without 4, so 13 is missing.
		assertArrayEquals(new double[] { 1, 4, 7, 10, 16, 19, 22, 25 }, regression.Predictions(), 1e-6);
		assertEquals(regression.checknames.length, regression.Checks().length);
		// On an exact line, checks 0, 1, 5, 6 and 7 are all 1.
		assertEquals(1, regression.Checks()[0], 1e-9);
		assertEquals(1, regression.Checks()[1], 1e-9);
		assertEquals(1, regression.Checks()[5], 1e-9);
		assertEquals(1, regression.Checks()[6], 1e-9);
		assertEquals(1, regression.Checks()[7], 1e-9);
	}

	@Test
	void rulesOfTheRegression() throws Exception
	{
		// A jSAT regressor works the same way.
		GenericRegression jsat = new GenericRegression(new jsat.regression.MultipleLinearRegression(), null);
		jsat.LearnPredictEvaluate(Table(), Regression.KFCV, 4);
		assertEquals(1, jsat.Checks()[0], 1e-9);
		// A String is not a regressor.
		assertThrows(IllegalArgumentException.class, () -> new GenericRegression("no classifier", null));
		GenericRegression regression = new GenericRegression(new LinearRegression(), null);
		// SPLIT is refused by LearnPredictEvaluate.
		assertThrows(IllegalArgumentException.class, () -> regression.LearnPredictEvaluate(Table(), Regression.SPLIT, 4));
		FichierTabule nominal = Table();
		nominal.setExcludedColumn(2, false);
		nominal.TargetNominal(2);
		// A nominal target is refused.
		assertThrows(IllegalArgumentException.class, () -> regression.LearnPredictEvaluate(nominal, Regression.KFCV, 4));
	}
}
