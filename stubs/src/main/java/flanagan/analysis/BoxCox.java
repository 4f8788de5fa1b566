/*
 * Stands in for flanagan.analysis.BoxCox of the flanagan Java scientific library, which no registry serves.
 * Only the members the project calls. The data are shifted to be positive when needed (lambda2), then
 * y = (x^lambda1 - 1) / lambda1 (ln x when lambda1 = 0), lambda1 maximising the Box-Cox log-likelihood
 * over [-5, 5] with commons-math3's Brent optimiser. The scaled data have the mean and standard deviation
 * of the original data.
 */
package flanagan.analysis;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;

public class BoxCox {

	private final double[] original;
	private double[] transformed = null;
	private double lambda1 = 1.0;
	private double lambda2 = 0.0;

	public BoxCox(double[] data) {
		original = data.clone();
	}

	public BoxCox(float[] data) {
		original = new double[data.length];
		for (int i = 0; i < data.length; i++)
			original[i] = data[i];
	}

	public BoxCox(int[] data) {
		original = new double[data.length];
		for (int i = 0; i < data.length; i++)
			original[i] = data[i];
	}

	/** The Box-Cox transformed data, in the original order. */
	public double[] transformedData() {
		if (transformed == null)
			compute();
		return transformed.clone();
	}

	/** The transformed data scaled to the mean and standard deviation of the original data. */
	public double[] scaledTransformedData() {
		if (transformed == null)
			compute();
		double[] scaled = new double[original.length];
		double mx = mean(original), sx = sd(original, mx), my = mean(transformed), sy = sd(transformed, my);
		for (int i = 0; i < scaled.length; i++)
			scaled[i] = sy > 0 ? (transformed[i] - my) / sy * sx + mx : original[i];
		return scaled;
	}

	private void compute() {
		double min = Double.POSITIVE_INFINITY;
		for (double v : original)
			min = Math.min(min, v);
		lambda2 = min > 0 ? 0.0 : 1.0 - min;
		final double[] shifted = new double[original.length];
		double sumLog = 0;
		for (int i = 0; i < shifted.length; i++) {
			shifted[i] = original[i] + lambda2;
			sumLog += Math.log(shifted[i]);
		}
		final double jacobian = sumLog;
		final int n = shifted.length;
		UnivariateFunction logLikelihood = lambda -> {
			double[] y = transform(shifted, lambda);
			double m = mean(y), var = 0;
			for (double v : y)
				var += (v - m) * (v - m);
			return -0.5 * n * Math.log(var / n) + (lambda - 1) * jacobian;
		};
		if (sd(shifted, mean(shifted)) > 0) {
			lambda1 = new BrentOptimizer(1e-10, 1e-12).optimize(new MaxEval(1000), new UnivariateObjectiveFunction(logLikelihood),
					GoalType.MAXIMIZE, new SearchInterval(-5, 5, 1)).getPoint();
		}
		transformed = transform(shifted, lambda1);
	}

	private static double[] transform(double[] x, double lambda) {
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = lambda == 0 ? Math.log(x[i]) : (Math.pow(x[i], lambda) - 1) / lambda;
		return y;
	}

	private static double mean(double[] x) {
		double s = 0;
		for (double v : x)
			s += v;
		return s / x.length;
	}

	private static double sd(double[] x, double mean) {
		double s = 0;
		for (double v : x)
			s += (v - mean) * (v - mean);
		return Math.sqrt(s / (x.length - 1));
	}
}
