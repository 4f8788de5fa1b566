/*
 * Stands in for flanagan.analysis.Outliers of the flanagan Java scientific library, which no registry serves.
 * Only the members the project calls: Grubbs (lower, upper), Tietjen-Moore, generalized ESD and Dixon, at the
 * library's default significance level of 0.05. Grubbs and ESD critical values come from Student's t distribution
 * (commons-math3); Tietjen-Moore and Dixon critical values are the significance quantile of the statistic for
 * normal samples of the same size, estimated by a seeded Monte-Carlo simulation (repeatable results).
 * Each test returns a list: [0] Boolean outlier(s) found, [1] outlier value (Double) or number of outliers (Integer),
 * [2] index (Integer) or indexes (int[]) in the data given to the constructor, [3] the data without the outlier(s).
 */
package flanagan.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.random.Well19937c;

public class Outliers {

	private static final double SIGNIFICANCE = 0.05;
	private static final int SIMULATIONS = 10000;
	private static final Map<String, Double> criticalValues = new HashMap<String, Double>();

	private final double[] data;

	public Outliers(double[] data) {
		this.data = data.clone();
	}

	/** Nothing is displayed by this replacement. */
	public void suppressDisplay() {
	}

	/** One-sided Grubbs test of the smallest value. */
	public ArrayList<Object> lowerOutlierGrubbs() {
		return grubbs(false);
	}

	/** One-sided Grubbs test of the largest value. */
	public ArrayList<Object> upperOutlierGrubbs() {
		return grubbs(true);
	}

	private ArrayList<Object> grubbs(boolean upper) {
		int n = data.length;
		int[] order = sortedIndexes(data);
		int index = upper ? order[n - 1] : order[0];
		boolean found = false;
		if (n >= 3) {
			double mean = mean(data, null), sd = sd(data, null, mean);
			if (sd > 0) {
				double g = Math.abs(data[index] - mean) / sd;
				double t = new TDistribution(n - 2).inverseCumulativeProbability(1.0 - SIGNIFICANCE / n);
				found = g > (n - 1) / Math.sqrt(n) * Math.sqrt(t * t / (n - 2 + t * t));
			}
		}
		return result(found, data[index], index, found ? new int[] { index } : new int[0]);
	}

	/** Tietjen-Moore test for exactly k outliers, the k values farthest from the mean. */
	public ArrayList<Object> outliersTietjenMoore(int k) {
		int n = data.length;
		int[] indexes = new int[0];
		if (k >= 1 && n - k >= 2) {
			int[] byResidual = residualOrder(data);
			double ek = tietjenMoore(data, byResidual, k);
			if (ek < critical("TM", n, k)) {
				indexes = Arrays.copyOfRange(byResidual, n - k, n);
			}
		}
		return result(indexes.length > 0, indexes.length, indexes, indexes);
	}

	/** Generalized extreme studentized deviate test for up to maxOutliers outliers. */
	public ArrayList<Object> outliersESD(int maxOutliers) {
		int n = data.length;
		boolean[] removed = new boolean[n];
		int[] candidates = new int[Math.max(0, Math.min(maxOutliers, n - 2))];
		int nbOutliers = 0;
		for (int i = 0; i < candidates.length; i++) {
			int ni = n - i;
			double mean = mean(data, removed), sd = sd(data, removed, mean);
			if (sd == 0)
				break;
			int far = -1;
			for (int j = 0; j < n; j++)
				if (!removed[j] && (far < 0 || Math.abs(data[j] - mean) > Math.abs(data[far] - mean)))
					far = j;
			double r = Math.abs(data[far] - mean) / sd;
			double t = new TDistribution(ni - 2).inverseCumulativeProbability(1.0 - SIGNIFICANCE / (2.0 * ni));
			double lambda = (ni - 1) * t / Math.sqrt((ni - 2 + t * t) * ni);
			candidates[i] = far;
			removed[far] = true;
			if (r > lambda)
				nbOutliers = i + 1;
		}
		int[] indexes = Arrays.copyOf(candidates, nbOutliers);
		return result(nbOutliers > 0, nbOutliers, indexes, indexes);
	}

	/** Dixon's test of the smallest and the largest values, the more extreme one being reported. */
	public ArrayList<Object> outlierDixon() {
		int n = data.length;
		int[] order = sortedIndexes(data);
		double[] sorted = new double[n];
		for (int i = 0; i < n; i++)
			sorted[i] = data[order[i]];
		boolean found = false;
		int index = n > 0 ? order[0] : -1;
		if (n >= 3 && sorted[n - 1] > sorted[0]) {
			double low = dixon(sorted, false), high = dixon(sorted, true);
			// Ties at one end give 0/0 there: that end has no outlier.
			if (Double.isNaN(low))
				low = 0;
			if (Double.isNaN(high))
				high = 0;
			index = high > low ? order[n - 1] : order[0];
			found = Math.max(low, high) > critical("DIXON", n, 0);
		}
		return result(found, index < 0 ? null : data[index], index, found ? new int[] { index } : new int[0]);
	}

	// Dixon's ratios: r10 (n <= 7), r11 (8..10), r21 (11..13), r22 (14 and more), on sorted data.
	private static double dixon(double[] s, boolean high) {
		int n = s.length;
		int gap = n <= 10 ? 1 : 2;
		int far = n <= 7 ? 0 : (n <= 13 ? 1 : 2);
		if (high)
			return (s[n - 1] - s[n - 1 - gap]) / (s[n - 1] - s[far]);
		return (s[gap] - s[0]) / (s[n - 1 - far] - s[0]);
	}

	// E_k: sum of squares around the mean without the k largest residuals over the whole sum of squares.
	private static double tietjenMoore(double[] x, int[] byResidual, int k) {
		int n = x.length;
		double meanAll = 0, meanKept = 0;
		for (int i = 0; i < n; i++) {
			meanAll += x[byResidual[i]];
			if (i < n - k)
				meanKept += x[byResidual[i]];
		}
		meanAll /= n;
		meanKept /= (n - k);
		double num = 0, den = 0;
		for (int i = 0; i < n; i++) {
			double v = x[byResidual[i]];
			den += (v - meanAll) * (v - meanAll);
			if (i < n - k)
				num += (v - meanKept) * (v - meanKept);
		}
		return den == 0 ? 1.0 : num / den;
	}

	// Quantile of the statistic for normal samples: lower tail for Tietjen-Moore, upper tail for Dixon.
	private static synchronized double critical(String test, int n, int k) {
		String key = test + " " + n + " " + k;
		Double value = criticalValues.get(key);
		if (value == null) {
			RandomGenerator random = new Well19937c(n * 31L + k);
			double[] statistics = new double[SIMULATIONS];
			double[] sample = new double[n];
			for (int s = 0; s < SIMULATIONS; s++) {
				for (int i = 0; i < n; i++)
					sample[i] = random.nextGaussian();
				if (test.equals("TM")) {
					statistics[s] = tietjenMoore(sample, residualOrder(sample), k);
				} else {
					Arrays.sort(sample);
					statistics[s] = Math.max(dixon(sample, false), dixon(sample, true));
				}
			}
			Arrays.sort(statistics);
			int rank = (int) (SIGNIFICANCE * SIMULATIONS);
			value = test.equals("TM") ? statistics[rank] : statistics[SIMULATIONS - 1 - rank];
			criticalValues.put(key, value);
		}
		return value;
	}

	private ArrayList<Object> result(boolean found, Object second, Object index, int[] outliers) {
		boolean[] out = new boolean[data.length];
		for (int i : outliers)
			out[i] = true;
		double[] remaining = new double[data.length - outliers.length];
		for (int i = 0, j = 0; i < data.length; i++)
			if (!out[i])
				remaining[j++] = data[i];
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(found);
		list.add(second);
		list.add(index);
		list.add(remaining);
		return list;
	}

	// Indexes sorted by increasing value; equal values keep their order.
	private static int[] sortedIndexes(double[] x) {
		Integer[] idx = new Integer[x.length];
		for (int i = 0; i < x.length; i++)
			idx[i] = i;
		Arrays.sort(idx, Comparator.comparingDouble(i -> x[i]));
		int[] res = new int[x.length];
		for (int i = 0; i < x.length; i++)
			res[i] = idx[i];
		return res;
	}

	// Indexes sorted by increasing distance to the mean.
	private static int[] residualOrder(double[] x) {
		double mean = mean(x, null);
		double[] residuals = new double[x.length];
		for (int i = 0; i < x.length; i++)
			residuals[i] = Math.abs(x[i] - mean);
		return sortedIndexes(residuals);
	}

	private static double mean(double[] x, boolean[] removed) {
		double sum = 0;
		int n = 0;
		for (int i = 0; i < x.length; i++)
			if (removed == null || !removed[i]) {
				sum += x[i];
				n++;
			}
		return sum / n;
	}

	private static double sd(double[] x, boolean[] removed, double mean) {
		double sum = 0;
		int n = 0;
		for (int i = 0; i < x.length; i++)
			if (removed == null || !removed[i]) {
				sum += (x[i] - mean) * (x[i] - mean);
				n++;
			}
		return Math.sqrt(sum / (n - 1));
	}
}
