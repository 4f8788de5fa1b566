package mathematics.statistics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import filesAndFolders.fichiersTabules.FichierTabule;

import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;

import org.junit.jupiter.api.Test;

class StatisticsTest
{
	private static double[] Gaussian(int n, long seed)
	{
		Random random = new Random(seed);
		double[] values = new double[n];
		for (int i = 0; i < n; i++)
			values[i] = 10 + random.nextGaussian();
		return values;
	}

	// Quantiles of a normal law: a sample without outliers.
	private static double[] Quantiles(int n)
	{
		NormalDistribution normal = new NormalDistribution(10, 1);
		double[] values = new double[n];
		for (int i = 0; i < n; i++)
			values[i] = normal.inverseCumulativeProbability((i + 0.5) / n);
		return values;
	}

	@Test
	void normalizationAndCorrelationsOfATable()
	{
		FichierTabule file = new FichierTabule(3, new int[] { FichierTabule.INTEGER, FichierTabule.DOUBLE, FichierTabule.DOUBLE }, "t");
		file.setColumn(0, new int[] { 0, 5, 10 });
		file.setColumn(1, new double[] { 1, 11, 21 });
		file.setColumn(2, new double[] { 3, 2, 1 });
		double[][] pearson = Correlations.Pearson(file);
		assertEquals(1, pearson[0][1], 1e-12);
		assertEquals(-1, pearson[0][2], 1e-12);
		assertEquals(-1, pearson[2][1], 1e-12);
		assertEquals(-1, new CorrelationMatrix().Compute(file).get(0, 2), 1e-12);

		Normalize normalize = new Normalize();
		FichierTabule normalized = normalize.Compute(file);
		assertArrayEquals(new double[] { 0, 0.5, 1 }, normalized.getColumnDouble(0), 1e-12);
		assertArrayEquals(new double[] { 1, 0.5, 0 }, normalized.getColumnDouble(2), 1e-12);
		// New data scaled with the bounds of the first table.
		file.setColumn(1, new double[] { 31, 1, 1 });
		FichierTabule other = normalize.Compute(file, normalize.Minima(), normalize.Maxima());
		assertArrayEquals(new double[] { 1.5, 0, 0 }, other.getColumnDouble(1), 1e-12);
		// An excluded integer column is copied unchanged.
		file.setExcludedColumn(0, true);
		assertArrayEquals(new double[] { 0, 5, 10 }, normalize.Compute(file).getColumnDouble(0), 1e-12);
		file.setColumnName(2, "Class");
		assertEquals(2, normalize.Compute(file).ColumnNumber("Class"));
	}

	@Test
	void covarianceMatrixIsDividedByTheRowCount()
	{
		FichierTabule file = new FichierTabule(4, new int[] { FichierTabule.DOUBLE, FichierTabule.INTEGER }, "t");
		file.setColumn(0, new double[] { 1, 3, 1, 3 });
		file.setColumn(1, new int[] { 2, 6, 2, 6 });
		Jama.Matrix covariance = new CoVarianceMatrix().Compute(file);
		// Population variances 1 and 4, covariance 2, whatever the number of rows.
		assertEquals(1, covariance.get(0, 0), 1e-12);
		assertEquals(2, covariance.get(0, 1), 1e-12);
		assertEquals(4, covariance.get(1, 1), 1e-12);
	}

	@Test
	void normalityTests()
	{
		assertTrue(Normality.Normality(Gaussian(60, 1), 0.05));
		double[] skewed = Gaussian(60, 2);
		for (int i = 0; i < skewed.length; i++)
			skewed[i] = Math.exp(2 * skewed[i] - 20);
		assertFalse(Normality.Normality(skewed, 0.05));
		assertThrows(IllegalArgumentException.class, () -> Normality.Normality(Gaussian(60, 1), 0.01));
		// The adjusted statistic is read against a chi-square-scaled table, and 0.05f is a listed alpha.
		double[] normal = Gaussian(60, 1);
		assertTrue(Normality.AdjustedJarqueBera(normal, 0.05));
		float[] floats = new float[normal.length];
		for (int i = 0; i < floats.length; i++)
			floats[i] = (float) normal[i];
		assertTrue(Normality.JarqueBera(floats, 0.05f));
	}

	@Test
	void andersonDarlingOfANormalSample()
	{
		// scipy: A2 = 0.13432 for this sample, times 1 + 4/N - 25/N^2 (the normal law is read in a table).
		assertEquals(0.15279, Normality.AndersonDarling(Gaussian(20, 1)), 0.005);
		assertTrue(Normality.AndersonDarling(Gaussian(20, 1), 0.05));
	}

	@Test
	void shapiroWilkReturnsWAndComparesItWithItsCriticalValues()
	{
		// scipy: W = 0.87076 (p = 0.102) and W = 0.81543 (p = 0.022); critical W for N = 10: 0.781 (1%), 0.842 (5%).
		assertEquals(0.87076, Normality.ShapiroWilk(Gaussian(10, 33)), 1e-4);
		assertTrue(Normality.ShapiroWilk(Gaussian(10, 33), 0.05));
		assertFalse(Normality.ShapiroWilk(Gaussian(10, 17), 0.05));
		assertTrue(Normality.ShapiroWilk(Gaussian(10, 17), 0.01));
		// Three values, the smallest sample: W = 0.9643 for {1, 2, 4}, critical W 0.767 (5%); the least W is 0.75.
		assertTrue(Normality.ShapiroWilk(new double[] { 1, 2, 4 }, 0.05));
		assertFalse(Normality.ShapiroWilk(new double[] { 1, 1.001, 2 }, 0.05));
		// scipy: W = 0.92317 (p = 0.032) < 0.927 for N = 30, and W = 0.67968 (p = 0.0066) < 0.687 (1%) for N = 4.
		assertFalse(Normality.ShapiroWilk(Gaussian(30, 244), 0.05));
		assertFalse(Normality.ShapiroWilk(new double[] { 0, 0, 0.07, 1 }, 0.01));
	}

	@Test
	void boxCoxMakesLogNormalDataNormal()
	{
		double[] logNormal = Gaussian(60, 3);
		for (int i = 0; i < logNormal.length; i++)
			logNormal[i] = Math.exp(logNormal[i] - 10);
		assertFalse(Normality.Normality(logNormal, 0.05));
		double[] scaled = ToNormality.BoxCox(logNormal, true);
		assertTrue(Normality.Normality(scaled, 0.05));
		assertEquals(Mean(logNormal), Mean(scaled), 1e-9);
	}

	@Test
	void outliersTestsFindTheOutlierOfAGaussianSample()
	{
		double[] values = Quantiles(20);
		values[7] = 25;
		boolean[] outliers = new boolean[values.length];
		boolean[] expected = new boolean[values.length];
		expected[7] = true;
		assertTrue(OutliersDetectors.Grubbs(values, 3, outliers));
		assertArrayEquals(expected, outliers);
		assertTrue(OutliersDetectors.ESD(values, 3, outliers));
		assertArrayEquals(expected, outliers);
		assertTrue(OutliersDetectors.DixonQ(values, 3, outliers));
		assertArrayEquals(expected, outliers);
		assertTrue(OutliersDetectors.TietjenMoore(values, 1, outliers));
		assertArrayEquals(expected, outliers);
		OutliersDetectors.Detection(values, 3, 0.05, false, 50, outliers);
		assertArrayEquals(expected, outliers);
		// None in a Gaussian sample.
		assertTrue(OutliersDetectors.ESD(Quantiles(20), 3, outliers));
		assertArrayEquals(new boolean[20], outliers);
		assertThrows(IllegalArgumentException.class, () -> OutliersDetectors.Grubbs(values, 0, new boolean[values.length]));
		// Walsh runs above 60 values: an upper outlier.
		double[] many = Quantiles(100);
		many[40] = 25;
		boolean[] flags = new boolean[many.length], one = new boolean[many.length];
		one[40] = true;
		assertTrue(OutliersDetectors.Walsh(many, 3, 0.1, flags));
		assertArrayEquals(one, flags);
	}

	@Test
	void rocTableAreaAndCurves()
	{
		// Scores of class "b" (class 1) above those of "a" (class 0) but one: 5 of the 6 pairs are well ordered.
		FichierTabule file = new FichierTabule(5, new int[] { FichierTabule.DOUBLE, FichierTabule.STRING }, "roc");
		file.setColumn(0, new double[] { 0.1, 0.3, 0.5, 0.8, 0.9 });
		file.setColumn(1, new String[] { "a", "b", "a", "b", "b" });
		ROC roc = new ROC();
		FichierTabule table = roc.Compute(file, "a", "b");
		assertEquals(5 / 6., roc.AUROC(table, 1), 1e-12);
		assertEquals(5 / 6., roc.AUROC(table, 0), 1e-12);
		// Lowest threshold: everything is predicted "b".
		assertEquals(1, table.getValueDouble(0, table.ColumnNumber("Sensitivity_b")), 1e-12);
		assertEquals(0, table.getValueDouble(0, table.ColumnNumber("Sensitivity_a")), 1e-12);
		// Curve of "a": (1 - sensitivity of "b", specificity of "b"), with a vertical step at x = 1/3 from y = 1/2 to 1;
		// curve of "b": (1 - specificity of "b", its sensitivity), with a vertical step at x = 1/2 from y = 2/3 to 1.
		assertEquals(0x0000ff, roc.DrawROC(table, 0, 90, 0).getRGB(30, 70) & 0xffffff);
		assertEquals(0xffffff, roc.DrawROC(table, 1, 90, 0).getRGB(30, 70) & 0xffffff);
		assertEquals(0x0000ff, roc.DrawROC(table, 1, 90, 0).getRGB(45, 75) & 0xffffff);
		// Tied scores "a" and "b" at 0.3: one pair counts half, 5.5 of the 6 pairs.
		file.setColumn(0, new double[] { 0.1, 0.3, 0.3, 0.8, 0.9 });
		FichierTabule ties = roc.Compute(file, "a", "b");
		assertEquals(5, ties.Height());
		assertEquals(5.5 / 6, roc.AUROC(ties, 0), 1e-12);
		file.setValue(0, 1, "c");
		assertThrows(IllegalArgumentException.class, () -> roc.Compute(file, "a", "b"));
	}

	private static double Mean(double[] values)
	{
		double sum = 0;
		for (double v : values)
			sum += v;
		return sum / values.length;
	}
}
