/*
 * Balances a table of six "A" rows and two "B" rows. Oversampling adds rows, and weighted sampling
 * keeps the rows but reweights them.
 */
package dataMining.imbalanceDataSet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.util.List;

import org.junit.jupiter.api.Test;

class BalancingTest
{
	// 6 rows of "A", then 2 of "B".
	private static FichierTabule Table()
	{
		// Eight rows: a double column holding the row index, and the class string.
		FichierTabule file = new FichierTabule(8, new int[] { FichierTabule.DOUBLE, FichierTabule.STRING }, "t");
		for (int r = 0; r < 8; r++)
		{
			file.setValue(r, 0, (double) r);
			file.setValue(r, 1, r < 6 ? "A" : "B");
		}
		file.TargetNominal(1);
		return file;
	}

	@Test
	void overSamplingRepeatsTheRowsOfTheSmallClass()
	{
		FichierTabule balanced = new OverSampling().Balance(Table(), false);
		// The two "B" rows are repeated up to the six "A" rows: 6 + 6 = 12.
		assertEquals(12, balanced.Height());
		balanced.SelectWhere(1, 0, "B");
		assertEquals(6, balanced.nbSelected());
		// A listed class without rows adds nothing.
		assertEquals(12, new OverSampling().Balance(Table(), List.of("A", "B", "C"), false).Height());
	}

	@Test
	void weightedSamplingWeightsTheRowsOfTheSmallClass()
	{
		FichierTabule balanced = new WeightedSampling().Balance(Table(), false);
		assertEquals(8, balanced.Height());
		// Each "B" row weighs 6 / 2 = 3, so both classes total 6.
		assertArrayEquals(new double[] { 1, 1, 1, 1, 1, 1, 3, 3 }, balanced.Weights(), 1e-12);
	}
}
