/*
 * Exercises the classification wrappers on small tables from Table, whose two classes lie far
 * apart so every prediction can be checked exactly. Classification is run by split and by k-fold
 * validation. GenericClassifier is trained and then applied to new rows, once with Weka and once
 * with jSAT. It is then evaluated by cross-validation with balancing of each training fold.
 */
package dataMining.classifiers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dataMining.imbalanceDataSet.WeightedSampling;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import weka.classifiers.functions.Logistic;
import weka.classifiers.lazy.IBk;

class ClassifiersTest
{
	/**
	 * Two obvious classes: "A" around (0, 0), "B" around (5, 5); nbB rows of "B" after nbA rows of "A".
	 */
	static FichierTabule Table(int nbA, int nbB)
	{
		// The table has nbA + nbB rows: two double features and a string class column.
		FichierTabule file = new FichierTabule(nbA + nbB, new int[] { FichierTabule.DOUBLE, FichierTabule.DOUBLE, FichierTabule.STRING }, "table");
		file.setColumnsNames(new String[] { "f1", "f2", "Class" });
		for (int r = 0; r < nbA + nbB; r++)
		{
			// Features stay within shift + [0, 0.9], so "A" covers [0, 0.9] and "B" covers [5,
			// 5.9] on both axes. For example, row 3 with nbA = 10 gives f1 = (21 % 10) / 10 = 0.1
			// and f2 = (9 % 10) / 10 = 0.9.
			double shift = r < nbA ? 0 : 5;
			file.setValue(r, 0, shift + (r * 7 % 10) / 10.0);
			file.setValue(r, 1, shift + (r * 3 % 10) / 10.0);
			file.setValue(r, 2, r < nbA ? "A" : "B");
		}
		file.TargetNominal(2);
		return file;
	}

	@Test
	void wekaClassificationWithSplitAndKFoldValidation() throws Exception
	{
		Classification classification = new Classification();
		// With the classes this far apart, every row held out by the 70 split must be classified
		// right.
		classification.Classify(Table(10, 10), new IBk(), null, Classification.SPLIT, 70);
		assertEquals(100, classification.PercentageCorrect(), 1e-9);
		// With 5 folds, each of the 20 rows is predicted once, and all of them are right.
		classification.Classify(Table(10, 10), new IBk(), null, Classification.KFCV, 5);
		assertEquals(20, classification.nbCorrect());
		// A mode of 7 is neither SPLIT nor KFCV and is rejected.
		assertThrows(IllegalArgumentException.class, () -> classification.Classify(Table(10, 10), new IBk(), null, 7, 5));
	}

	@Test
	void genericClassifierTrainsAndClassifies() throws Exception
	{
		GenericClassifier gc = new GenericClassifier(new Logistic());
		gc.Train(Table(10, 10));
		// Rows of one class only: their values are mapped onto the training classes.
		FichierTabule test = Table(0, 2);
		test.setValue(1, 0, 0.2);
		test.setValue(1, 1, 0.3);
		gc.Classify(test);
		assertArrayEquals(new String[] { "B", "A" }, gc.Predictions());
		assertArrayEquals(new int[] { gc.ClassIndexOf("B"), gc.ClassIndexOf("A") }, gc.PredictionS());
		// The first row's probabilities over the two training classes add up to 1.
		assertEquals(1, gc.Probabilities()[0][0] + gc.Probabilities()[0][1], 1e-9);
		assertEquals(-1, gc.ClassIndexOf("C"));

		// A class list sets the order of the probabilities; a jSAT classifier works the same way.
		GenericClassifier ordered = new GenericClassifier(new jsat.classifiers.bayesian.NaiveBayes(), null, Arrays.asList("B", "A"));
		ordered.Train(Table(10, 10));
		assertEquals(0, ordered.ClassIndexOf("B"));
		ordered.Classify(test);
		assertArrayEquals(new int[] { 0, 1 }, ordered.PredictionS());
		// Classifying before Train is refused.
		assertThrows(IllegalStateException.class, () -> new GenericClassifier(new IBk()).Classify(test));
	}

	@Test
	void genericClassifierEvaluatesByCrossValidation() throws Exception
	{
		// Unbalanced classes, balanced for each training fold.
		GenericClassifier gc = new GenericClassifier(new IBk(), "B", new WeightedSampling());
		// 18 rows in 6 folds: 3 rows are held out per fold.
		gc.LearnPredictEvaluate(Table(12, 6), Classification.KFCV, 6, null);
		assertEquals(gc.checknames.length, gc.Checks().length);
		// There are seven checks; with perfect predictions the first is 100 and the others are 1.
		assertArrayEquals(new double[] { 100, 1, 1, 1, 1, 1, 1 }, gc.Checks(), 1e-9);
		assertEquals(18, gc.PredictionS().length);
		// Rows 12 to 17 are the "B" rows.
		assertEquals("B", gc.Predictions()[17]);
		// More folds than rows: leave-one-out.
		gc.LearnPredictEvaluate(Table(3, 3), Classification.KFCV, 100, "A");
		assertEquals(100, gc.Checks()[0], 1e-9);
		// "C" is not a class of the table.
		assertThrows(IllegalArgumentException.class, () -> gc.LearnPredictEvaluate(Table(3, 3), Classification.KFCV, 3, "C"));
		assertThrows(IllegalArgumentException.class, () -> gc.LearnPredictEvaluate(Table(3, 3), Classification.SPLIT, 3, "A"));
	}
}
