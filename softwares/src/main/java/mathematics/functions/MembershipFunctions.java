/*
 * Static factories return one-variable functions: a descending line built from double
 * coefficients, or AbsConcave and AbsConvex objects built from a power and R.
 */
package mathematics.functions;

/**
 * Useful functions for membership fuzzy functions.
 */
public class MembershipFunctions {
	/**
	 * f(x) = -(1/(R+1))*x + 1
	 */
	public static Function1D Linear(int R) {
		return new LinearFunction(new double[]{-(1.0/(R+1)), 1});
	}
	
	public static Function1D PolynomialConcave(int power, int R) {
		return new AbsConcave(power, R);
	}
	public static Function1D PolynomialConvex(int power, int R) {
		return new AbsConvex(power, R);
	}
}
