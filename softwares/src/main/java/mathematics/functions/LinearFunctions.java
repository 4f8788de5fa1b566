/*
 * Builds preset one-variable LinearFunction instances from double coefficients.
 */
package mathematics.functions;

/**
 * Useful 1D linear functions.
 */
public class LinearFunctions {
	public static LinearFunction DecreasingLinearFrom_01_N0(int N) {
		return new LinearFunction(new double[]{-(1.0/(N+1)), 1});
	}
}
