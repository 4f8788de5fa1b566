/*
 * Decides whether a sample looks normally distributed, with Jarque-Bera, adjusted Jarque-Bera,
 * Lilliefors, D'Agostino-Pearson omnibus, Anderson-Darling and Shapiro-Wilk tests for double,
 * float and int arrays. Most tests come as a pair: one method computes the statistic, and a
 * boolean method passes that statistic, the array length and alpha to a lookup. The lookup picks a
 * critical value by sample-size band and by exact equality of alpha, and throws
 * IllegalArgumentException for any alpha it does not list. Lilliefors and Anderson-Darling sort a
 * copy, run it through CenterReduce.Compute and read probabilities from the rounded Normal table
 * through NormalCumulatedProbability. Shapiro-Wilk builds its own weights with
 * ShapiroWilkNormalQuantile and ShapiroWilkPolynomial. Normality runs several boolean tests on one
 * double array and combines their votes with a rule that depends on alpha and the sample size.
 */
package mathematics.statistics;

import arrays.ArrayFeatures;

import java.util.Arrays;

import mathematics.Maths;

/**
 * Every member is static. The tests share only the critical-value tables and the Normal table, and
 * each method keeps its working values in locals, fresh ArrayFeatures objects or array copies.
 */
public final class Normality {
	
	/**
	 * Combines several normality tests and returns the majority decision.
	 * 
	 * @param values
	 * @param alpha
	 * @return
	 */
	public static boolean Normality(double[] values, double alpha) {
		
		// win counts the tests that pass. ShapiroWilk runs first for any alpha, so the length must
		// be 3 to 5000 and alpha must be 0.01 or 0.05, or ShapiroWilk or ShapiroWilkSuccess throws
		// before any other test runs.
		int win = 0;
		
		if (ShapiroWilk(values, alpha)) {
			win++;
		}
		
		// This is an exact double comparison, so only a value equal to the literal 0.05 enters
		// this branch. Any alpha other than 0.01 and 0.05 has already thrown in
		// ShapiroWilkSuccess, so in practice the else branch sees 0.01.
		if (alpha == 0.05) {
			
			// AgostinoSuccess accepts only alpha 0.05, which is why the omnibus test runs only
			// inside this branch.
			if (AgostinoPearsonOmnibus(values, alpha)) {
				win++;
			}
			
			// Below 150 values, the first two tests decide when they agree: win 2 means both
			// passed and returns true, and win 0 means both failed and returns false. Only a split
			// (win 1) goes on to a tie-breaker.
			if (values.length < 150 && win != 1) {
				return win == 2;
			}
			
			// A split with at most 75 values is settled by Lilliefors alone, and win is no longer
			// used.
			if (values.length <= 75) {
				return Lilliefors(values, alpha);
			}
			
			// A split with 76 to 109 values enters with win 1, so win == 3 needs both JarqueBera
			// and Lilliefors to pass. Example: N = 100, Shapiro-Wilk passes, the omnibus test
			// fails, and JB and Lilliefors both pass, so win reaches 3 and the method returns
			// true.
			if (values.length < 110) {
				
				if (JarqueBera(values, alpha)) {
					win++;
				}
				
				if (Lilliefors(values, alpha)) {
					win++;
				}
				
				return win == 3;
			}
			
			// A split with 110 to 149 values is settled by JarqueBera alone.
			if (values.length < 150) {
				return JarqueBera(values, alpha);
			}
			
			// From 150 values on, win can be 0, 1 or 2 from the first two tests, and at least
			// three of the four tests must pass. Example: win 2 plus a JB pass gives 3 and true,
			// while win 1 plus a JB pass alone gives 2 and false.
			if (JarqueBera(values, alpha)) {
				win++;
			}
			
			if (Lilliefors(values, alpha)) {
				win++;
			}
			
			return 3 <= win;
		}
		else {

			// The non-0.05 path needs at least 150 values, and ShapiroWilk has already capped N at
			// 5000, so this branch runs only for N from 150 to 5000.
			if (values.length < 150) {
				throw new IllegalArgumentException("When values.length < 150, the precision must be 0.05");
			}
			
			// Here three tests vote (Shapiro-Wilk, JB and Lilliefors) and two passes are enough.
			// Example: Shapiro-Wilk fails while JB and Lilliefors both pass, giving win 2 and
			// true.
			if (JarqueBera(values, alpha)) {
				win++;
			}
			
			if (Lilliefors(values, alpha)) {
				win++;
			}
			
			return 2 <= win;
		}
		
	}
	
	/** 
	 * Jarque-Bera normality test.<br>
	 * <code>values[]</code> must have a length of at least 5.
	 * 
	 * @param values		the <code>float</code> values array.
	 * @param alpha			can be : 0.0001, 0.0005, 0.001, 0.005, 0.010, 0.050, 0.100.
	 * @return				<code>true if</code> successful.
	 */
	public static boolean JarqueBera(float[] values, float alpha) {
		// The float variant narrows alpha to float before it is widened again. A float literal
		// such as 0.05f does not widen to exactly 0.05, so alpha goes through its shortest decimal
		// form to match the exact alpha comparisons in JarqueBeraSuccess.
		return JarqueBeraSuccess(JarqueBera(values), values.length, Double.parseDouble(Float.toString(alpha)));
	}
	
	/**
	 * 
	 * @param values
	 * @return
	 */
	public static double JarqueBera(float[] values) {
		
		// The test needs at least 5 values, so shorter arrays throw. A null array throws
		// NullPointerException when its length is read.
		if (values.length < 5) {
			throw new IllegalArgumentException("values.length < 5");
		}
		
		// A fresh ArrayFeatures is made on each call, so no moments carry over between samples.
		ArrayFeatures AF = new ArrayFeatures();
				
		// Moments runs over this array before the skewness and kurtosis accessors are read, so the
		// values read below belong to this array.
		AF.Moments(values);
		
		// JB = N/6 * (S^2 + K^2/4), where S is the sample skewness and K the excess kurtosis.
		// Example: N = 100, S = 0.3, K = 0.6 gives 100/6 * (0.09 + 0.09) = 3.0, which at alpha
		// 0.05 is compared with 5.43 from the N <= 100 column, so the test passes.
		return values.length / 6.0 * ((AF.SampleSkewness() * AF.SampleSkewness()) + (AF.ExcessKurtosis() * AF.ExcessKurtosis() / 4.0));
		
	}
	

	/**
	 * Jarque-Bera normality test.<p>
	 * <code>values[]</code> must have a length of at least 5.
	 * 
	 * @param values		the <code>double</code> values array.
	 * @param alpha			can be : 0.0001, 0.0005, 0.001, 0.005, 0.010, 0.050, 0.100.
	 * @return				<code>true if</code> successful.
	 */
	public static boolean JarqueBera(double[] values, double alpha) {
		// Java evaluates the arguments from left to right: the statistic is computed first, and an
		// unsupported alpha is found only afterwards, inside JarqueBeraSuccess.
		return JarqueBeraSuccess(JarqueBera(values), values.length, alpha);
	}
	
	/** Jarque-Bera normality test.<p>
	 * <code>values[]</code> must have a length of at least 5.
	 * 
	 * @param values
	 * @return	Jarque-Bera Ehi2 value.
	 */
	public static double JarqueBera(double[] values) {
		
		// This is the same minimum as the float overload; a statistic from fewer than 5 values has
		// no row in the critical-value bands.
		if (values.length < 5) {
			throw new IllegalArgumentException("values.length < 5");
		}
		
		// A new ArrayFeatures per call keeps this statistic independent of earlier calls.
		ArrayFeatures AF = new ArrayFeatures();
				
		// The moments must be filled in before SampleSkewness and ExcessKurtosis are read on the
		// next line.
		AF.Moments(values);
		
		// This is the same N/6 weighting as the float overload. The integer length is divided by
		// 6.0, so the weight stays fractional, e.g. 7/6.0 ≈ 1.167.
		return values.length / 6.0 * ((AF.SampleSkewness() * AF.SampleSkewness()) + (AF.ExcessKurtosis() * AF.ExcessKurtosis() / 4.0));
		
	}
	
	/**
	 * 
	 * @param values
	 * @param alpha
	 * @return
	 */
	public static boolean JarqueBera(int[] values, double alpha) {
		// Computes the statistic from the int data, then uses the same band and alpha lookup as
		// the double and float tests.
		return JarqueBeraSuccess(JarqueBera(values), values.length, alpha);
	}
	
	/**
	 * 
	 * @param values
	 * @return
	 */
	public static double JarqueBera(int[] values) {
		
		// int arrays follow the same 5-value minimum as the other overloads.
		if (values.length < 5) {
			throw new IllegalArgumentException("values.length < 5");
		}
		
		// Each call builds its own ArrayFeatures from the int data.
		ArrayFeatures AF = new ArrayFeatures();
				
		AF.Moments(values);
		
		// Same formula as the double overload, applied to the moments ArrayFeatures computed from
		// the int values.
		return values.length / 6.0 * ((AF.SampleSkewness() * AF.SampleSkewness()) + (AF.ExcessKurtosis() * AF.ExcessKurtosis() / 4.0));
		
	}
	
	/**
	 * 
	 * @param JB
	 * @param N
	 * @param alpha
	 * @return
	 */
	private static boolean JarqueBeraSuccess(double JB, int N, double alpha) {
		
		// Bands of N pick the column (N <= 10 is column 0, 11..20 column 1, and so on up to
		// 2401..10000 in column 14). Alpha, matched exactly, picks the row. The test passes when
		// JB is at or below the table value. Example: N = 40 and alpha 0.01 read row 4, column 3,
		// which is 12.392.
		if (N <= 10) { 
			// alpha must equal one of the seven literals bit for bit; a value such as 0.0501
			// reaches the throw at the end of the band.
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][0];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][0];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][0];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][0];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][0];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][0];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][0];
			}
			else {
				// Within each band an unsupported alpha throws, so the alpha check happens only
				// after N has matched a band.
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 20) {
			// The 11..20 band reads column 1 for all seven alphas.
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][1];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][1];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][1];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][1];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][1];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][1];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][1];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 35) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][2];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][2];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][2];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][2];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][2];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][2];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][2];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 50) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][3];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][3];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][3];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][3];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][3];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][3];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][3];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 75) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][4];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][4];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][4];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][4];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][4];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][4];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][4];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 100) {
			if (alpha == 0.0001) {
				// 76..100 values read column 5; at alpha 0.0001 the bound is 68.032.
				return JB <= JarqueBeraCriticalValues[0][5];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][5];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][5];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][5];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][5];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][5];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][5];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 150) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][6];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][6];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][6];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][6];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][6];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][6];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][6];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 200) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][7];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][7];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][7];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][7];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][7];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][7];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][7];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 300) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][8];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][8];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][8];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][8];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][8];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][8];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][8];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 500) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][9];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][9];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][9];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][9];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][9];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][9];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][9];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 800) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][10];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][10];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][10];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][10];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][10];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][10];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][10];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 1000) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][11];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][11];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][11];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][11];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][11];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][11];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][11];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 1600) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][12];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][12];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][12];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][12];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][12];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][12];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][12];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 2400) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][13];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][13];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][13];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][13];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][13];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][13];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][13];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 10000) {
			if (alpha == 0.0001) {
				return JB <= JarqueBeraCriticalValues[0][14];
			}
			else if (alpha == 0.0005) {
				return JB <= JarqueBeraCriticalValues[1][14];
			}
			else if (alpha == 0.001) {
				return JB <= JarqueBeraCriticalValues[2][14];
			}
			else if (alpha == 0.005) {
				return JB <= JarqueBeraCriticalValues[3][14];
			}
			else if (alpha == 0.01) {
				return JB <= JarqueBeraCriticalValues[4][14];
			}
			else if (alpha == 0.05) {
				return JB <= JarqueBeraCriticalValues[5][14];
			}
			else if (alpha == 0.1) {
				return JB <= JarqueBeraCriticalValues[6][14];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else {
			// More than 10000 values has no column and throws.
			throw new IllegalArgumentException("N value not supported. Must be less or equal than 100.");
		}
		
	}
	
	/** Jarque-Bera critical values to reject normality at different levels of alpha.<p>
	 * A 7x15 matrix. Rows = alpha values 0.0001, 0.0005, 0.001, 0.005, 0.01, 0.05, 0.1 respectively. <br>
	 * Columns = sample size ranges N &lt;= 10, 20, 35, 50, 75, 100, 150, 200, 300, 500, 800, 1000, 1600, 2400, 10000.
	 */
	public static final double[][] JarqueBeraCriticalValues = {
								{ 153450./10000, 469960./10000, 666120./10000, 717340./10000, 699100./10000, 680320./10000, 606320./10000, 547360./10000,
								  475720./10000, 388470./10000, 332470./10000, 312130./10000, 269560./10000, 242490./10000, 199400./10000},
								
								{ 124440./10000, 311590./10000, 407590./10000, 432560./10000, 419090./10000, 404300./10000, 372290./10000, 343300./10000,
								  305610./10000, 262700./10000, 230450./10000, 219790./10000, 197600./10000, 183660./10000, 160520./10000},
								
								{ 109950./10000, 249700./10000, 319690./10000, 337530./10000, 327380./10000, 318400./10000, 295470./10000, 275510./10000,
								  248300./10000, 218120./10000, 195210./10000, 187360./10000, 171500./10000, 160830./10000, 143970./10000},
								
								{  73004./10000, 134710./10000, 164140./10000, 172810./10000, 173050./10000, 169590./10000, 162570./10000, 156380./10000,
								  146690./10000, 135830./10000, 127260./10000, 123660./10000, 117620./10000, 113840./10000, 107920./10000},
								
								{  57029./10000,  97182./10000, 117360./10000, 123920./10000, 125860./10000, 124910./10000, 121850./10000, 118820./10000,
								  113580./10000, 107780./10000, 102990./10000, 101170./10000,  98095./10000,  96084./10000,  93128./10000},
								
								{  25247./10000,  37954./10000,  45929./10000,  49757./10000,  52777./10000,  54300./10000,  55984./10000,  56758./10000,
								  57732./10000,  58551./10000,  59103./10000,  59242./10000,  59569./10000,  59671./10000,  59857./10000},
								
								{  16232./10000,  23470./10000,  28814./10000,  31834./10000,  34862./10000,  36734./10000,  39041./10000,  40327./10000,
								  41891./10000,  43317./10000,  44274./10000,  44568./10000,  45132./10000,  45424./10000,  45888./10000},
						      };
	
	/** 
	 * Adjusted Jarque-Bera normality test.
	 * 
	 * @param values the values array
	 * @param alpha alpha value
	 * @return <code>true</code>, if successful
	 */
	public static boolean AdjustedJarqueBera(double[] values, double alpha) {
		// Computes the adjusted statistic, then checks it against AdjustedJarqueBeraCriticalValues
		// by the same N bands and exact alpha rows as the plain test.
		return AdjustedJarqueBeraSuccess(AdjustedJarqueBera(values), values.length, alpha);
	}
	
	/** 
	 * Adjusted Jarque-Bera statistic.
	 * 
	 * @param values the values array
	 * @return the adjusted Jarque-Bera statistic
	 */
	public static double AdjustedJarqueBera(double[] values) {
		
		// The 5-value minimum keeps (N - 2) and (N - 3) positive, so neither c1 nor c3 below can
		// be zero.
		if (values.length < 5) {
			throw new IllegalArgumentException("values.length < 5");
		}
		
		// A fresh ArrayFeatures per call supplies the skewness and kurtosis.
		ArrayFeatures AF = new ArrayFeatures();
		
		double c1;
		double c2;
		double c3;
		int N;
		
		// Moments runs before N and the constants are set, and before the accessors in the return
		// line read from AF.
		AF.Moments(values);
		
		// N is an int, so the sums and products of N inside parentheses below are integer
		// arithmetic until they meet a double.
		N = values.length;
		// c1 divides the squared skewness. The product (N + 1) * (N + 3) is an int before the
		// double division. For N = 20, c1 = 108/483 ≈ 0.2236.
		c1 = (6. * (N - 2)) / ((N + 1) * (N + 3));
		// c2 is the value the kurtosis is centred on. For N = 20 it is 57/21 ≈ 2.714, and it
		// approaches 3 as N grows.
		c2 = 3. * (N - 1) / (N + 1);
		// c3 divides the squared kurtosis deviation. After the first division the expression is
		// evaluated left to right in double. For N = 20: 480/441 * 18/23 * 17/25 ≈ 0.579. For N =
		// 5: 120/36 * 3/8 * 2/10 = 0.25.
		c3 = ((24. * N) / ((N + 1) * (N + 1))) * (N - 2) / (N + 3) * (N - 3) / (N + 5);
		
		// Each moment is standardised by its own small-sample mean and variance, in place of the
		// N/6 and N/24 weights of the plain statistic.
		return ((AF.SampleSkewness() * AF.SampleSkewness() / c1) + (Maths.Power(AF.Kurtosis() - c2, 2) / c3));
		
	}
	
	/**
	 * Adjusted Jarque-Bera normality test.
	 * 
	 * @param values the values array
	 * @param alpha alpha value
	 * @return <code>true</code>, if successful
	 */
	public static boolean AdjustedJarqueBera(float[] values, double alpha) {
		// The float input goes through the float statistic, then the same adjusted table lookup as
		// the double version.
		return AdjustedJarqueBeraSuccess(AdjustedJarqueBera(values), values.length, alpha);
	}
	
	/**
	 * Adjusted Jarque-Bera statistic.
	 * 
	 * @param values the values array
	 * @return the adjusted Jarque-Bera statistic
	 */
	public static double AdjustedJarqueBera(float[] values) {
		
		// This has the same 5-value minimum as the double overload, for the same reason: it keeps
		// c1 and c3 non-zero.
		if (values.length < 5) {
			throw new IllegalArgumentException("values.length < 5");
		}
		
		ArrayFeatures AF = new ArrayFeatures();
		
		double c1;
		double c2;
		double c3;
		int N;
		
		// Moments must run on this array before SampleSkewness and Kurtosis are read in the
		// return.
		AF.Moments(values);
		
		// These constants depend only on the length, so they match the double overload for equal
		// N.
		N = values.length;
		c1 = (6. * (N - 2)) / ((N + 1) * (N + 3));
		c2 = 3. * (N - 1) / (N + 1);
		c3 = ((24. * N) / ((N + 1) * (N + 1))) * (N - 2) / (N + 3) * (N - 3) / (N + 5);
		
		// The adjusted sum has the same form as the double overload: skewness squared over c1,
		// plus the kurtosis deviation from c2 squared over c3.
		return ((AF.SampleSkewness() * AF.SampleSkewness() / c1) + (Maths.Power(AF.Kurtosis() - c2,2) / c3));
		
	}
	
	/**
	 * Adjusted Jarque-Bera normality test.
	 * 
	 * @param values the values array
	 * @param alpha alpha value
	 * @return <code>true</code>, if successful
	 */
	public static boolean AdjustedJarqueBera(int[] values, double alpha) {
		// Computes the adjusted statistic on the int data and passes it, with the length and
		// alpha, to the shared lookup.
		return AdjustedJarqueBeraSuccess(AdjustedJarqueBera(values), values.length, alpha);
	}
	
	/**
	 * Adjusted Jarque-Bera statistic.
	 * 
	 * @param values the values array
	 * @return the adjusted Jarque-Bera statistic
	 */
	public static double AdjustedJarqueBera(int[] values) {
		
		// int samples need at least 5 values, like the other overloads.
		if (values.length < 5) {
			throw new IllegalArgumentException("values.length < 5");
		}
		
		ArrayFeatures AF = new ArrayFeatures();
		
		double c1;
		double c2;
		double c3;
		int N;
		
		// The moments are computed from the int array before any accessor is read.
		AF.Moments(values);
		
		N = values.length;
		c1 = (6. * (N - 2)) / ((N + 1) * (N + 3));
		c2 = 3. * (N - 1) / (N + 1);
		c3 = ((24. * N) / ((N + 1) * (N + 1))) * (N - 2) / (N + 3) * (N - 3) / (N + 5);
		
		// Same adjusted expression as the double overload; only the moments come from the int
		// data.
		return ((AF.SampleSkewness() * AF.SampleSkewness() / c1) + (Maths.Power(AF.Kurtosis() - c2,2) / c3));
		
	}
	
	/**
	 * 
	 * @param JB JB value
	 * @param N N value
	 * @param alpha alpha value
	 * @return <code>true</code>, if successful
	 */
	private static boolean AdjustedJarqueBeraSuccess(double JB, int N, double alpha) {
		
		// This is the same banding as JarqueBeraSuccess but reads
		// AdjustedJarqueBeraCriticalValues. Example: N = 30 and alpha 0.05 read row 5, column 2,
		// 6.6788, and pass when the statistic is at or below it.
		if (N <= 10) { 
			// As in the plain test, only exact equality with the seven listed alphas selects a
			// row.
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][0];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][0];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][0];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][0];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][0];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][0];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][0];
			}
			else {
				// Unsupported alphas throw once the N band has matched.
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 20) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][1];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][1];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][1];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][1];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][1];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][1];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][1];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 35) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][2];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][2];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][2];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][2];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][2];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][2];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][2];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 50) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][3];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][3];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][3];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][3];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][3];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][3];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][3];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 75) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][4];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][4];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][4];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][4];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][4];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][4];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][4];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 100) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][5];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][5];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][5];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][5];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][5];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][5];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][5];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 150) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][6];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][6];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][6];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][6];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][6];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][6];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][6];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 200) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][7];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][7];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][7];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][7];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][7];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][7];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][7];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 300) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][8];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][8];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][8];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][8];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][8];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][8];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][8];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 500) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][9];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][9];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][9];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][9];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][9];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][9];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][9];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 800) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][10];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][10];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][10];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][10];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][10];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][10];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][10];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 1000) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][11];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][11];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][11];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][11];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][11];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][11];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][11];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 1600) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][12];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][12];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][12];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][12];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][12];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][12];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][12];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 2400) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][13];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][13];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][13];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][13];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][13];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][13];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][13];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else if (N <= 10000) {
			if (alpha == 0.0001) {
				return JB <= AdjustedJarqueBeraCriticalValues[0][14];
			}
			else if (alpha == 0.0005) {
				return JB <= AdjustedJarqueBeraCriticalValues[1][14];
			}
			else if (alpha == 0.001) {
				return JB <= AdjustedJarqueBeraCriticalValues[2][14];
			}
			else if (alpha == 0.005) {
				return JB <= AdjustedJarqueBeraCriticalValues[3][14];
			}
			else if (alpha == 0.01) {
				return JB <= AdjustedJarqueBeraCriticalValues[4][14];
			}
			else if (alpha == 0.05) {
				return JB <= AdjustedJarqueBeraCriticalValues[5][14];
			}
			else if (alpha == 0.1) {
				return JB <= AdjustedJarqueBeraCriticalValues[6][14];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		else {
			// Samples over 10000 values have no column and throw.
			throw new IllegalArgumentException("N value not supported. Must be less or equal than 100.");
		}
		
	}
	
	/** Critical values for checking the normality (adjusted Jarque-Bera).<p>
	 * A 7x15 matrix. Rows = alpha values 0.0001, 0.0005, 0.001, 0.005, 0.01, 0.05, 0.1 respectively. <br>
	 * Columns = sample size ranges N &lt;= 10, 20, 35, 50, 75, 100, 150, 200, 300, 500, 800, 1000, 1600, 2400, 10000.
	 */
	public static final double[][] AdjustedJarqueBeraCriticalValues = {
								{ 51.600,  91.217,  99.883,  96.158,  85.696,  79.523,  67.685,  59.600,  50.530,  40.472,  34.231,  31.993,  27.454,  24.575,  20.040},
								{ 41.502,  60.508,  60.927,  58.013,  51.413,  47.444,  41.713,  37.524,  32.579,  27.431,  23.751,  22.545,  20.128,  18.621,  16.114},
								{ 36.538,  48.399,  47.780,  45.318,  40.266,  37.414,  33.106,  30.158,  26.498,  22.785,  20.147,  19.244,  17.474,  16.314,  14.457},
								{ 23.831,  25.963,  24.569,  23.229,  21.334,  19.986,  18.285,  17.156,  15.689,  14.211,  13.129,  12.694,  11.971,  11.525,  10.827},
								{ 18.374,  18.643,  17.540,  16.659,  15.506,  14.719,  13.707,  13.042,  12.149,  11.271,  10.616,  10.372,   9.9667, 9.7158,  9.3386},
								{  7.4161, 6.9317,  6.6788, 6.5533, 6.4144, 6.3192, 6.2182, 6.1493, 6.0925, 6.0497, 6.0309, 6.0218, 6.0182, 6.0077, 5.9961},
								{  4.1769, 3.9657, 3.9612, 3.9977, 4.0664, 4.1256, 4.2180, 4.2718, 4.3547, 4.4336, 4.4923, 4.5095, 4.5462, 4.5650, 4.5941}
	};

	/** 
	 * Lilliefors normality test.
	 * 
	 * @param values the values array
	 * @param alpha alpha value
	 * @return <code>true</code>, if successful
	 */
	public static boolean Lilliefors(double[] values, double alpha) {
		// Passes when the statistic D is at or below the critical value. LillieforsCriticalValues
		// throws for N < 4 or for an alpha other than 0.2, 0.15, 0.1, 0.05 or 0.01.
		return Lilliefors(values) <= LillieforsCriticalValues(values.length, alpha);
	}
	
    /** 
     * Lilliefors statistic.
     * 
     * @param values the values array
     * @return statistic K of Lilliefors
     */
	public static double Lilliefors(double[] values) {
	
		// The work is done on a copy, so the caller's array keeps its order and values.
		double[] sorted = values.clone();
		
		// Sorting is required because position v is paired with the empirical CDF steps v/N and
		// (v+1)/N.
		Arrays.sort(sorted);
		
		// CenterReduce.Compute is applied to the sorted copy in place, and its entries are then
		// used as arguments of the standard normal CDF.
		CenterReduce.Compute(sorted);
		
		// pvalue holds the running maximum deviation, which is the statistic D returned, and it
		// starts at 0.
		double pvalue = 0.0;
		double max;
		double F;
		
		for (int v = 0; v < values.length; v++) {
			// F comes from the table rounded to 0.01, so D moves in table steps rather than
			// continuously.
			F = NormalCumulatedProbability(sorted[v]);
			
			// Compares F with the empirical CDF just before and just after the jump at this point.
			// Example: N = 4, v = 0, F = 0.1 gives |0.1 - 0| = 0.1 and |0.1 - 0.25| = 0.15, so
			// 0.15 is this point's candidate.
			double v1 = Math.abs(F - ((double)v / values.length));
			double v2 = Math.abs(F - ((double)(v + 1) / values.length));
			
			max = Math.max(v1, v2);
			
			// Keeps the largest candidate across all points; equal candidates leave pvalue
			// unchanged.
			if (pvalue < max) {
				pvalue = max;
			}
		}
		
		sorted = null;
		
		// Returns D, a value between 0 and 1, to be compared with a critical value rather than
		// used as a probability.
		return pvalue;
		
	}

	/** 
	 * Lilliefors normality test.
	 * 
	 * @param values the values array
	 * @param alpha alpha value
	 * @return <code>true</code>, if successful
	 */
	public static boolean Lilliefors(float[] values, double alpha) {
		// Same rule as the double test: D must be at or below the critical value for this length
		// and alpha.
		return Lilliefors(values) <= LillieforsCriticalValues(values.length, alpha);
	}
	
    /** 
     * Lilliefors statistic.
     * 
     * @param values the values array
     * @return statistic K of Lilliefors
     */
	public static double Lilliefors(float[] values) {
	
		// A float copy is sorted, so the caller's array is left as it was.
		float[] sorted = values.clone();
		
		// Sorted order is what makes positions line up with the empirical CDF steps.
		Arrays.sort(sorted);
		
		// The float copy is passed to CenterReduce.Compute in place before its entries are read as
		// CDF arguments.
		CenterReduce.Compute(sorted);
		
		double pvalue = 0.0;
		double max;
		double F;
		
		for (int v = 0; v < values.length; v++) {
			// Each float entry is widened to double for the table lookup; the rest of the loop
			// matches the double overload.
			F = NormalCumulatedProbability(sorted[v]);
			
			double v1 = Math.abs(F - ((double)v / values.length));
			double v2 = Math.abs(F - ((double)(v + 1) / values.length));
			
			max = Math.max(v1, v2);
			
			if (pvalue < max) {
				pvalue = max;
			}
		}
		
		sorted = null;
		
		// Returns the largest CDF gap, as in the double overload.
		return pvalue;
		
	}

	/** 
	 * Lilliefors normality test.
	 * 
	 * @param values the values array
	 * @param alpha alpha value
	 * @return <code>true</code>, if successful
	 */
	public static boolean Lilliefors(int[] values, double alpha) {
		// Same comparison as the other overloads, applied to the int statistic.
		return Lilliefors(values) <= LillieforsCriticalValues(values.length, alpha);
	}
	
    /** 
     * Lilliefors statistic.
     * 
     * @param values the values array
     * @return statistic K of Lilliefors
     */
	public static double Lilliefors(int[] values) {
	
		// The int copy is sorted so the caller's array keeps its order.
		int[] sorted = values.clone();
		
		Arrays.sort(sorted);
		
		// An int array cannot hold standardised values, so cr receives them as doubles, one per
		// sorted element.
		double[] cr = new double[sorted.length]; 
		
		// This two-array form reads the sorted ints and writes into cr, leaving sorted as ints.
		CenterReduce.Compute(sorted, cr);

		double pvalue = 0.0;
		double max;
		double F;
				
		for (int v = 0; v < values.length; v++) {
			// Reads cr rather than sorted, since cr holds the values transformed for the CDF.
			F = NormalCumulatedProbability(cr[v]);
			
			double v1 = Math.abs(F - ((double)v / values.length));
			double v2 = Math.abs(F - ((double)(v + 1) / values.length));
			
			max = Math.max(v1, v2);
			
			if (pvalue < max) {
				pvalue = max;
			}
		}
		
		sorted = null;
		cr = null;
		
		return pvalue;
	}
	
	/** Lilliefors critical value for N samples at level alpha. */
	public static double LillieforsCriticalValues(int N, double alpha) {
		
		// Row index N - 4 would be negative below 4 values, so those lengths throw.
		if (N < 4) {
			throw new IllegalArgumentException("N < 4");
		}
		
		// For 4..50 values, the row is N - 4 (N = 4 is row 0, N = 50 is row 46), and alpha picks
		// one of five columns by exact equality.
		if (N <= 50) {
			if (alpha == 0.2) {
				// Column 0 holds the alpha 0.2 bounds; e.g. N = 10 reads row 6, 0.2171.
				return LillieforsCriticalValues[N-4][0];
			}
			else if (alpha == 0.15) {
				return LillieforsCriticalValues[N-4][1];
			}
			else if (alpha == 0.1) {
				return LillieforsCriticalValues[N-4][2];
			}
			else if (alpha == 0.05) {	
				return LillieforsCriticalValues[N-4][3];
			}
			else if (alpha == 0.01) {
				return LillieforsCriticalValues[N-4][4];
			}
			else {
				throw new IllegalArgumentException("Alpha value not supported.");
			}
		}
		
		// Approximation for N > 50.
		double fN = (0.83 + N)/Math.sqrt(N) - 0.01;
		
		// Beyond 50 values, each alpha has a constant divided by fN. Example: N = 100 and alpha
		// 0.05 give fN = 100.83/10 - 0.01 = 10.073 and a critical value of 0.895/10.073 ≈ 0.0889.
		if (alpha == 0.2) {	
			return 0.741/fN;
		}
		else if (alpha == 0.15) {
			return 0.775/fN;
		}
		else if (alpha == 0.1) {
			return 0.819/fN;
		}
		else if (alpha == 0.05) {
			return 0.895/fN;
		}
		else if (alpha == 0.01) {
			return 1.035/fN;
		}
		else {
			throw new IllegalArgumentException("Alpha value not supported.");
		}
		
	}
	
	/**
	 *          N    alpha=0.200  alpha=0.150  alpha=0.100  alpha=0.050  alpha=0.010<br>
             4         0.3027      0.3216      0.3456      0.3754      0.4129
             5         0.2893      0.3027      0.3188      0.3427      0.3959
             6         0.2694      0.2816      0.2982      0.3245      0.3728
             7         0.2521      0.2641      0.2802      0.3041      0.3504
             8         0.2387      0.2502      0.2649      0.2875      0.3331
             9         0.2273      0.2382      0.2522      0.2744      0.3162
            10         0.2171      0.2273      0.2410      0.2616      0.3037
            11         0.2080      0.2179      0.2306      0.2506      0.2905
            12         0.2004      0.2101      0.2228      0.2426      0.2812
            13         0.1932      0.2025      0.2147      0.2337      0.2714
            14         0.1869      0.1959      0.2077      0.2257      0.2627
            15         0.1811      0.1899      0.2016      0.2196      0.2545
            16         0.1758      0.1843      0.1956      0.2128      0.2477
            17         0.1711      0.1794      0.1902      0.2071      0.2408
            18         0.1666      0.1747      0.1852      0.2018      0.2345
            19         0.1624      0.1700      0.1803      0.1965      0.2285
            20         0.1589      0.1666      0.1764      0.1920      0.2226
            21         0.1553      0.1629      0.1726      0.1881      0.2190
            22         0.1517      0.1592      0.1690      0.1840      0.2141
            23         0.1484      0.1555      0.1650      0.1798      0.2090
            24         0.1458      0.1527      0.1619      0.1766      0.2053
            25         0.1429      0.1498      0.1589      0.1726      0.2010
            26         0.1406      0.1472      0.1562      0.1699      0.1985
            27         0.1381      0.1448      0.1533      0.1665      0.1941
            28         0.1358      0.1423      0.1509      0.1641      0.1911
            29         0.1334      0.1398      0.1483      0.1614      0.1886
            30         0.1315      0.1378      0.1460      0.1590      0.1848
            31         0.1291      0.1353      0.1432      0.1559      0.1820
            32         0.1274      0.1336      0.1415      0.1542      0.1798
            33         0.1254      0.1314      0.1392      0.1518      0.1770
            34         0.1236      0.1295      0.1373      0.1497      0.1747
            35         0.1220      0.1278      0.1356      0.1478      0.1720
            36         0.1203      0.1260      0.1336      0.1454      0.1695
            37         0.1188      0.1245      0.1320      0.1436      0.1677
            38         0.1174      0.1230      0.1303      0.1421      0.1653
            39         0.1159      0.1214      0.1288      0.1402      0.1634
            40         0.1147      0.1204      0.1275      0.1386      0.1616
            41         0.1131      0.1186      0.1258      0.1373      0.1599
            42         0.1119      0.1172      0.1244      0.1353      0.1573
            43         0.1106      0.1159      0.1228      0.1339      0.1556
            44         0.1095      0.1148      0.1216      0.1322      0.1542
            45         0.1083      0.1134      0.1204      0.1309      0.1525
            46         0.1071      0.1123      0.1189      0.1293      0.1512
            47         0.1062      0.1113      0.1180      0.1282      0.1499
            48         0.1047      0.1098      0.1165      0.1269      0.1476
            49         0.1040      0.1089      0.1153      0.1256      0.1463
            50         0.1030      0.1079      0.1142      0.1246      0.1457
	 */
	public static final double[][] LillieforsCriticalValues = {
		{ 0.3027, 0.3216, 0.3456, 0.3754, 0.4129 }, 
		{ 0.2893, 0.3027, 0.3188, 0.3427, 0.3959 }, 
		{ 0.2694, 0.2816, 0.2982, 0.3245, 0.3728 },
		{ 0.2521, 0.2641, 0.2802, 0.3041, 0.3504 }, 
		{ 0.2387, 0.2502, 0.2649, 0.2875, 0.3331 }, 
		{ 0.2273, 0.2382, 0.2522, 0.2744, 0.3162 },
		{ 0.2171, 0.2273, 0.2410, 0.2616, 0.3037 }, 
		{ 0.2080, 0.2179, 0.2306, 0.2506, 0.2905 }, 
		{ 0.2004, 0.2101, 0.2228, 0.2426, 0.2812 },
		{ 0.1932, 0.2025, 0.2147, 0.2337, 0.2714 }, 
		{ 0.1869, 0.1959, 0.2077, 0.2257, 0.2627 }, 
		{ 0.1811, 0.1899, 0.2016, 0.2196, 0.2545 },
		{ 0.1758, 0.1843, 0.1956, 0.2128, 0.2477 }, 
		{ 0.1711, 0.1794, 0.1902, 0.2071, 0.2408 }, 
		{ 0.1666, 0.1747, 0.1852, 0.2018, 0.2345 },
		{ 0.1624, 0.1700, 0.1803, 0.1965, 0.2285 }, 
		{ 0.1589, 0.1666, 0.1764, 0.1920, 0.2226 }, 
		{ 0.1553, 0.1629, 0.1726, 0.1881, 0.2190 },
		{ 0.1517, 0.1592, 0.1690, 0.1840, 0.2141 }, 
		{ 0.1484, 0.1555, 0.1650, 0.1798, 0.2090 }, 
		{ 0.1458, 0.1527, 0.1619, 0.1766, 0.2053 },
		{ 0.1429, 0.1498, 0.1589, 0.1726, 0.2010 }, 
		{ 0.1406, 0.1472, 0.1562, 0.1699, 0.1985 },
		{ 0.1381, 0.1448, 0.1533, 0.1665, 0.1941 }, 
		{ 0.1358, 0.1423, 0.1509, 0.1641, 0.1911 }, 
		{ 0.1334, 0.1398, 0.1483, 0.1614, 0.1886 },
		{ 0.1315, 0.1378, 0.1460, 0.1590, 0.1848 }, 
		{ 0.1291, 0.1353, 0.1432, 0.1559, 0.1820 }, 
		{ 0.1274, 0.1336, 0.1415, 0.1542, 0.1798 },
		{ 0.1254, 0.1314, 0.1392, 0.1518, 0.1770 }, 
		{ 0.1236, 0.1295, 0.1373, 0.1497, 0.1747 }, 
		{ 0.1220, 0.1278, 0.1356, 0.1478, 0.1720 },
		{ 0.1203, 0.1260, 0.1336, 0.1454, 0.1695 }, 
		{ 0.1188, 0.1245, 0.1320, 0.1436, 0.1677 }, 
		{ 0.1174, 0.1230, 0.1303, 0.1421, 0.1653 },
		{ 0.1159, 0.1214, 0.1288, 0.1402, 0.1634 }, 
		{ 0.1147, 0.1204, 0.1275, 0.1386, 0.1616 },
		{ 0.1131, 0.1186, 0.1258, 0.1373, 0.1599 }, 
		{ 0.1119, 0.1172, 0.1244, 0.1353, 0.1573 }, 
		{ 0.1106, 0.1159, 0.1228, 0.1339, 0.1556 },
		{ 0.1095, 0.1148, 0.1216, 0.1322, 0.1542 }, 
		{ 0.1083, 0.1134, 0.1204, 0.1309, 0.1525 }, 
		{ 0.1071, 0.1123, 0.1189, 0.1293, 0.1512 },
		{ 0.1062, 0.1113, 0.1180, 0.1282, 0.1499 }, 
		{ 0.1047, 0.1098, 0.1165, 0.1269, 0.1476 }, 
		{ 0.1040, 0.1089, 0.1153, 0.1256, 0.1463 },
		{ 0.1030, 0.1079, 0.1142, 0.1246, 0.1457 }
	};
	
	/**
     * Testing Skewness and Kurtosis (D'Agostino-Pearson omnibus test).
     * 
     * @param values the values array
     * @param alpha the alpha value (only 0.05)
     * @return <code>true</code>, if successful
     */
    public static boolean AgostinoPearsonOmnibus(double[] values, double alpha)	{	
        // Computes K^2, then checks it against the 0.05 bound for the length band; AgostinoSuccess
        // throws for any other alpha after the statistic is computed.
        return AgostinoSuccess(AgostinoPearsonOmnibus(values), values.length, alpha);
    }
    
    /**
     * Testing Skewness and Kurtosis (D'Agostino-Pearson omnibus test).
     * 
     * @param values the values array
     * @return the omnibus K^2 statistic
     */
    public static double AgostinoPearsonOmnibus(double[] values) {

        // Number of values.
        int N = values.length;
                
        // Object with statistic for easy average calculation.
        ArrayFeatures AF = new ArrayFeatures();
        
        // Calculations of the moments.
        AF.Moments(values);
        
        // Biased central moments: moment_k = 1/N*SUM(x-X)^k
        double average = AF.Average(values);
        // These accumulators are filled in one pass, measuring deviations from the mean returned
        // by AF.Average.
        double x2 = 0.0;
        double x3 = 0.0;
        double x4 = 0.0;

        double v;
        double v2;
        
        // One loop gathers all three power sums, so the array is read once after the mean.
        for (int i = 0; i < N; ++i) {
            v = values[i] - average;
            
            // The square is reused to get the cube and fourth power without extra pow calls.
            v2 = v*v;
            x2 += v2;
            x3 += v2*v;
            x4 += v2*v2;
        }
        
        // Dividing by N (not N - 1) gives the biased moments that g1 and b2 below are built from.
        x2 /= (double)N;
        x3 /= (double)N;
        x4 /= (double)N;
        
        // a. Fisher Skewness "g_1" E(x-M)^3/E(x-M)^2^(3/2)
        double g1 = x3/Math.pow(x2,3./2.);
                
        // b. Skewness test statistic Z_1(g_1)
        double Y = Math.sqrt(((double)((N + 1)*(N + 3))) / (6*(N - 2))); // Y = sqrt( (N+1)*(N+3) / (6*(N-2)) )
        // At this point A holds the scaled skewness. A is reused for the kurtosis transform
        // further down, so Zs must be computed before A is reassigned.
        double A = g1*Y;
        
        // B depends only on N. Example: N = 20 gives 3 * 870 * 21 / 450 * 23/783 ≈ 3.578.
        double B = 3. * ( ((double)(N*N + 27*N - 70)*(N+1)/((N - 2)*(N + 5))) ) * ((double)(N + 3)/((N + 7)*(N + 9))); 
        // C, D and E are constants of the skewness transform that depend only on N. For N = 20: C
        // ≈ 1.271, D ≈ 1.127, E ≈ 2.89.
        double C = Math.sqrt( 2.*(B-1.) ) - 1.;
        double D = Math.sqrt(C);
        // E is finite only when D > 1, which needs C > 1 and so B > 3; with D at or below 1 the
        // log is zero or negative, and E becomes Infinity or NaN.
        double E = 1./Math.sqrt( Math.log(D) );
        // F rescales the skewness term by sqrt(2/(C - 1)). For N = 20 that divisor is about 2.72.
        double F = A/Math.sqrt(2/(C-1.));
        // ln(F + sqrt(F^2 + 1)) is the inverse hyperbolic sine, which is odd, so a negative
        // skewness gives a Zs of the same size with negative sign.
        double Zs = E * Math.log(F + Math.sqrt(F*F + 1.));
        
        // c. Kurtosis test statistic Z_2(b_2)
        double b2 = x4/(x2*x2); // beta_2
        // Eb2 and Vb2 are the mean and variance b2 is standardised with. They use the same
        // expressions as c2 and c3 in AdjustedJarqueBera, e.g. Eb2 ≈ 2.714 and Vb2 ≈ 0.579 for N =
        // 20.
        double Eb2 = 3.*(N - 1)/(N + 1);
        // The int factors (N - 2)*(N - 3) and (N + 3)*(N + 5) meet an already double value, so the
        // division is done in double.
        double Vb2 = 24.*N/((N + 1)*(N + 1)) * ((N - 2)*(N - 3))/((N + 3)*(N + 5));
        
        // Standardized b_2.
        double x = (b2 - Eb2)/Math.sqrt(Vb2);
        
        // Transforming beta_2.
        double beta1b2 = (6.*((double)(N*N - 5*N + 2) / ((N + 7)*(N + 9))))*Math.sqrt((6.*((N + 3)*(N + 5))) / ((double)N*(N - 2)*(N - 3)));
        // A is now reassigned to a constant that depends only on N through beta1b2; the earlier
        // skewness value in A is no longer needed.
        A = 6.0 + (8.0 / beta1b2)*((2.0 / beta1b2) + Math.sqrt(1.0 + (4.0 / (beta1b2*beta1b2))));
        // Math.pow returns NaN for a negative base with exponent 1/3. When 1 + x*sqrt(2/(A - 4))
        // is negative, D, Ze and the returned K^2 are NaN, and a NaN fails the Z <= bound check in
        // AgostinoSuccess.
        D = (1.0 - (2.0 / (9.0*A))) - Math.pow(((1. - (2./A))/(1.0 + x*Math.sqrt(2./(A - 4.)))), 1./3.);
        // Dividing by sqrt(2/(9A)) standardises the kurtosis term, so Ze can be squared and added
        // to Zs squared.
        double Ze = D / Math.sqrt(2. / (9.*A));
        
        // Omnibus K^2 statistics
        return (Zs*Zs) + (Ze*Ze);
        
    }
	
    /**
     * Testing Skewness and Kurtosis (D'Agostino-Pearson omnibus test).
     * 
     * @param values the values array
     * @param alpha the alpha value (only 0.05)
     * @return <code>true</code>, if successful
     */
    public static boolean AgostinoPearsonOmnibus(float[] values, double alpha)	{	
        // The float overload computes K^2 from widened floats and uses the same 0.05-only lookup.
        return AgostinoSuccess(AgostinoPearsonOmnibus(values), values.length, alpha);
    }
	
    /**
     * Testing Skewness and Kurtosis (D'Agostino-Pearson omnibus test).
     * 
     * @param values the values array
     * @return the omnibus K^2 statistic
     */
    public static double AgostinoPearsonOmnibus(float[] values) {

        // Number of values.
        int N = values.length;
        
        // Object with statistic for easy average calculation.
        ArrayFeatures AF = new ArrayFeatures();
        
        // Calculations of the moments.
        AF.Moments(values);
        
        // Biased central moments: moment_k = 1/N*SUM(x-X)^k
        double average = AF.Average(values);
        // These sums are doubles, so float elements are accumulated in double precision.
        double x2 = 0.0;
        double x3 = 0.0;
        double x4 = 0.0;

        double v;
        double v2;
        
        for (int i = 0; i < N; ++i) {
            // values[i] is widened to double before the mean is subtracted.
            v = values[i] - average;
            
            v2 = v*v;
            x2 += v2;
            x3 += v2*v;
            x4 += v2*v2;
        }
        
        x2 /= (double)N;
        x3 /= (double)N;
        x4 /= (double)N;
        
        // a. Fisher Skewness "g_1" E(x-M)^3/E(x-M)^2^(3/2)
        double g1 = x3/Math.pow(x2,3./2.);
                
        // b. Skewness test statistic Z_1(g_1)
        double Y = Math.sqrt(((double)((N + 1)*(N + 3))) / (6*(N - 2))); // Y = sqrt( (N+1)*(N+3) / (6*(N-2)) )
        // As in the double overload, A is overwritten by the kurtosis transform later, so Zs uses
        // it first.
        double A = g1*Y;
        
        double B = 3. * ( ((double)(N*N + 27*N - 70)*(N+1)/((N - 2)*(N + 5))) ) * ((double)(N + 3)/((N + 7)*(N + 9))); 
        double C = Math.sqrt( 2.*(B-1.) ) - 1.;
        double D = Math.sqrt(C);
        double E = 1./Math.sqrt( Math.log(D) );
        double F = A/Math.sqrt(2/(C-1.));
        double Zs = E * Math.log(F + Math.sqrt(F*F + 1.));
        
        // c. Kurtosis test statistic Z_2(b_2)
        double b2 = x4/(x2*x2); // beta_2
        double Eb2 = 3.*(N - 1)/(N + 1);
        double Vb2 = 24.*N/((N + 1)*(N + 1)) * ((N - 2)*(N - 3))/((N + 3)*(N + 5));
        
        // Standardized b_2.
        double x = (b2 - Eb2)/Math.sqrt(Vb2);
        
        // Transforming beta_2.
        double beta1b2 = (6.*((double)(N*N - 5*N + 2) / ((N + 7)*(N + 9))))*Math.sqrt((6.*((N + 3)*(N + 5))) / ((double)N*(N - 2)*(N - 3)));
        A = 6.0 + (8.0 / beta1b2)*((2.0 / beta1b2) + Math.sqrt(1.0 + (4.0 / (beta1b2*beta1b2))));
        D = (1.0 - (2.0 / (9.0*A))) - Math.pow(((1. - (2./A))/(1.0 + x*Math.sqrt(2./(A - 4.)))), 1./3.);
        // Same standardisation of the kurtosis term as the double overload.
        double Ze = D / Math.sqrt(2. / (9.0*A));
        
        // Omnibus K^2 statistics
        return (Zs*Zs) + (Ze*Ze);

    }
	
    /**
     * Testing Skewness and Kurtosis (D'Agostino-Pearson omnibus test).
     * 
     * @param values the values array
     * @param alpha the alpha value (only 0.05)
     * @return <code>true</code>, if successful
     */
    public static boolean AgostinoPearsonOmnibus(int[] values, double alpha)	{	
        // The int overload computes K^2 and applies the same 0.05-only bounds.
        return AgostinoSuccess(AgostinoPearsonOmnibus(values), values.length, alpha);
    }
	
    /**
     * Testing Skewness and Kurtosis (D'Agostino-Pearson omnibus test).
     * 
     * @param values the values array
     * @return the omnibus K^2 statistic
     */
    public static double AgostinoPearsonOmnibus(int[] values) {

        // Number of values.
        int N = values.length;
        
        // Object with statistic for easy average calculation.
        ArrayFeatures AF = new ArrayFeatures();
        
        // Calculations of the moments.
        AF.Moments(values);
        
        // Biased central moments: moment_k = 1/N*SUM(x-X)^k
        double average = AF.Average(values);
        // Double accumulators keep the int data's power sums in floating point.
        double x2 = 0.0;
        double x3 = 0.0;
        double x4 = 0.0;

        double v;
        double v2;
        
        for (int i = 0; i < N; ++i)	{
            // Subtracting the double mean widens each int element, so the cubes and fourth powers
            // are computed in double rather than int.
            v = values[i] - average;
            
            v2 = v*v;
            x2 += v2;
            x3 += v2*v;
            x4 += v2*v2;
        }
        
        x2 /= (double)N;
        x3 /= (double)N;
        x4 /= (double)N;
        
        // a. Fisher Skewness "g_1" E(x-M)^3/E(x-M)^2^(3/2)
        double g1 = x3/Math.pow(x2,3./2.);
                
        // b. Skewness test statistic Z_1(g_1)
        double Y = Math.sqrt(((double)((N + 1)*(N + 3))) / (6*(N - 2))); // Y = sqrt( (N+1)*(N+3) / (6*(N-2)) )
        // The scaled skewness in A must feed Zs before A is reassigned further down.
        double A = g1*Y;
        
        double B = 3. * ( ((double)(N*N + 27*N - 70)*(N+1)/((N - 2)*(N + 5))) ) * ((double)(N + 3)/((N + 7)*(N + 9))); 
        double C = Math.sqrt( 2.*(B-1.) ) - 1.;
        double D = Math.sqrt(C);
        double E = 1./Math.sqrt( Math.log(D) );
        double F = A/Math.sqrt(2/(C-1.));
        double Zs = E * Math.log(F + Math.sqrt(F*F + 1.));
        
        // c. Kurtosis test statistic Z_2(b_2)
        double b2 = x4/(x2*x2); // beta_2
        double Eb2 = 3.*(N - 1)/(N + 1);
        double Vb2 = 24.*N/((N + 1)*(N + 1)) * ((N - 2)*(N - 3))/((N + 3)*(N + 5));
        
        // Standardized b_2.
        double x = (b2 - Eb2)/Math.sqrt(Vb2);
        
        // Transforming beta_2.
        double beta1b2 = (6.*((double)(N*N - 5*N + 2) / ((N + 7)*(N + 9))))*Math.sqrt((6.*((N + 3)*(N + 5))) / ((double)N*(N - 2)*(N - 3)));
        A = 6.0 + (8.0 / beta1b2)*((2.0 / beta1b2) + Math.sqrt(1.0 + (4.0 / (beta1b2*beta1b2))));
        D = (1.0 - (2.0 / (9.0*A))) - Math.pow(((1. - (2./A))/(1.0 + x*Math.sqrt(2./(A - 4.)))), 1./3.);
        // Same final standardisation as the other overloads; K^2 is the sum of both squares.
        double Ze = D / Math.sqrt(2. / (9.0*A));
        
        // Omnibus K^2 statistics
        return (Zs*Zs) + (Ze*Ze);

    }
	
    /**
     * 
     * @param Z Z value
     * @param N N value
     * @param alpha alpha value (only 0.05)
     * @return <code>true</code>, if successful
     */
    private static boolean AgostinoSuccess(double Z, int N, double alpha) {

        // Only exactly 0.05 is accepted; the statistic has already been computed when this throws.
        if (alpha != 0.05)	{
            throw new IllegalArgumentException("Alpha value not supported.");
        }

        // Critical values for alpha = 0.05.
        if (N <= 20) {
            // The bands are up to 20, 21..50, 51..100, 101..250, 251..500 and above 500. Example:
            // N = 30 passes when K^2 <= 6.339.
            return (Z <= 6.373);
        }
        else if (N <= 50) {
            return (Z <= 6.339);
        }
        else if (N <= 100) {
            return (Z <= 6.271);
        }
        else if (N <= 250) {
            return (Z <= 6.129);
        }
        else if (N <= 500) {
            return (Z <= 6.063);
        }
        else {
            // There is no upper limit on N here: every length above 500 uses this last bound.
            return (Z <= 6.038);
        }
        
    }
	
	/**
	 * Anderson and Darling goodness-of-fit for normality only.
	 * 
	 * @param values (<code>double[]</code>) the values collection.
	 * @param alpha can be 0.15, 0.10, 0.05, 0.025, 0.01.
	 * @return <code>true</code> if the experiment was successful.
	 */
	public static boolean AndersonDarling(double[] values, double alpha) {
		// Computes A2* from the double data, then looks up a bound by length band and alpha
		// column.
		return AndersonDarlingSuccess(AndersonDarling(values), values.length, alpha);
	}
	
	/**
	 * Anderson and Darling goodness-of-fit for normality only.
	 * 
	 * @param values (<code>double[]</code>) the values collection.
	 * @return A2 value
	 */
	public static double AndersonDarling(double[] values) {
		
		// N sets the term weights, the lower-half and upper-half pairing, and the final size
		// correction.
		int N = values.length;

		double S = 0.0;
		
		// A sorted copy is used, so the caller's array keeps its order.
		double[] clone = values.clone();
		
		// Sorting lets index v be the v-th smallest value and N-1-v the v-th largest.
		Arrays.sort(clone);

		// CenterReduce.Compute is applied to the sorted copy in place before its entries are used
		// as CDF arguments.
		CenterReduce.Compute(clone);
		
		// The term for index v pairs the v-th smallest with the v-th largest value. Example: v = 0
		// is weighted (2*1 - 1)/N = 1/N, and v = 4 is weighted 9/N.
		for (int v = 0; v < N; v++) {			
			// Adds (2i-1)/N * (ln F(z_i) + ln(1 - F(z_{N+1-i}))), where i = v+1 and the shift
			// computes 2i. A table value of exactly 0 or 1 (|z| >= 4.1) makes a log term -Infinity.
			S += ((double)((v+1) << 1) - 1)/N * (Math.log(NormalCumulatedProbability(clone[v])) + Math.log(1 - NormalCumulatedProbability(clone[N-1-v])));
		}

		clone = null;
		
		// A2 = -N - S is multiplied by (1 + 4/N - 25/N^2). Example: N = 10 gives a factor of 1 +
		// 0.4 - 0.25 = 1.15.
		return (-N - S)*(1.0 + 4.0/N - 25.0/(N*N)); //A2*
		
	}

	/**
	 * Anderson and Darling goodness-of-fit for normality only.
	 * 
	 * @param values (<code>float[]</code>) the values collection.
	 * @param alpha can be 0.15, 0.10, 0.05, 0.025, 0.01.
	 * @return <code>true</code> if the experiment was successful.
	 */
	public static boolean AndersonDarling(float[] values, double alpha) {
		// Same lookup as the double test, fed by the float statistic.
		return AndersonDarlingSuccess(AndersonDarling(values), values.length, alpha);
	}
	
	/**
	 * Anderson and Darling goodness-of-fit for normality only.
	 * 
	 * @param values (<code>float[]</code>) the values collection.
	 * @return A2 value
	 */
	public static double AndersonDarling(float[] values) {
		
		int N = values.length;

		double S = 0.0;
		
		// The float copy is sorted so that the lower and upper tails pair up by index, and the
		// caller's array stays untouched.
		float[] clone = values.clone();
		
		Arrays.sort(clone);

		// The sorted float copy is passed in place to CenterReduce.Compute, as in the double
		// overload.
		CenterReduce.Compute(clone);
		
		for (int v = 0; v < N; v++) {			
			// (v+1) << 1 equals 2(v+1), so the weight is (2v + 1)/N, applied to the log lower-tail
			// probability at v and the log upper-tail complement at N-1-v.
			S += ((double)((v+1) << 1) - 1)/N * (Math.log(NormalCumulatedProbability(clone[v])) + Math.log(1 - NormalCumulatedProbability(clone[N-1-v])));
		}

		clone = null;
		
		// Same size correction as the double overload; with N = 20 the factor is 1 + 0.2 - 0.0625
		// = 1.1375.
		return (-N - S)*(1.0 + 4.0/N - 25.0/(N*N)); //A2*
		
	}

	/**
	 * Anderson and Darling goodness-of-fit for normality only.
	 * 
	 * @param values (<code>int[]</code>) the values collection.
	 * @param alpha can be 0.15, 0.10, 0.05, 0.025, 0.01.
	 * @return <code>true</code> if the experiment was successful.
	 */
	public static boolean AndersonDarling(int[] values, double alpha) {
		// Computes A2* from the int data and checks it with the shared table.
		return AndersonDarlingSuccess(AndersonDarling(values), values.length, alpha);
	}
	
	/**
	 * Anderson and Darling goodness-of-fit for normality only.
	 * 
	 * @param values (<code>int[]</code>) the values collection.
	 * @return A2 value
	 */
	public static double AndersonDarling(int[] values) {
		
		int N = values.length;

		double S = 0.0;
		
		// The ints are sorted on a copy, which keeps the caller's array in its original order.
		int[] clone = values.clone();
		
		Arrays.sort(clone);

		// An int array cannot hold the transformed values, so they go into this double array,
		// index by index with the sorted ints.
		double[] array = new double[clone.length];
		CenterReduce.Compute(clone, array);
		
		for (int v = 0; v < N; v++) {			
			// Reads array, not clone, for both the lower and the upper tail terms.
			S += ((double)((v+1) << 1) - 1)/N * (Math.log(NormalCumulatedProbability(array[v])) + Math.log(1 - NormalCumulatedProbability(array[N-1-v])));
		}
		
		clone = null;
		
		// Same size correction as the other overloads.
		return (-N - S)*(1.0 + 4.0/N - 25.0/(N*N)); //A2*
		
	}

	/**
	 * 
	 * @param A2 A2 value
	 * @param N N value
	 * @param alpha alpha value (0.15, 0.10, 0.05, 0.025 or 0.01)
	 * @return <code>true</code>, if successful
	 */
	private static boolean AndersonDarlingSuccess(double A2, int N, double alpha) {
		
		// column maps alpha to 0..4 in the order 0.15, 0.10, 0.05, 0.025, 0.01.
		int column;
		
		// Exact equality is used, so only these five literals are accepted.
		if (alpha == 0.15) {
			column = 0;
		}
		else if (alpha == 0.10) {
			column = 1;
		}
		else if (alpha == 0.05) {
			column = 2;
		}
		else if (alpha == 0.025) {
			column = 3;
		}
		else if (alpha == 0.01) {
			column = 4;
		}
		else {
			throw new IllegalArgumentException("Alpha value not supported");
		}
		
		// 5..10 values read row 0. A length below 5 fails this test and falls into the N <= 20
		// branch, reading row 1. Example: N = 30 and alpha 0.05 read row 2, column 2, 0.735.
		if (5 <= N && N <= 10) {
			return (A2 <= AndersonDarlingCriticalValues[0][column]);
		}
		else if (N <= 20) {
			return (A2 <= AndersonDarlingCriticalValues[1][column]);
		}
		else if (N <= 50) {
			return (A2 <= AndersonDarlingCriticalValues[2][column]);
		}
		else if (N <= 100) {
			return (A2 <= AndersonDarlingCriticalValues[3][column]);
		}
		else {
			// Every length above 100 shares row 4. The test passes when A2 is at or below the
			// value.
			return (A2 <= AndersonDarlingCriticalValues[4][column]);
		}
		
	}
	
	/** 
	 * Anderson-Darling critical values.<p>
	 * Rows = sample size ranges, columns = alpha.
	 */
	public static double[][] AndersonDarlingCriticalValues = {
		
		/* alpha				0.15,  0.10,  0.05,  0.025, 0.01  */
		{						 0.514, 0.578, 0.683, 0.779, 0.926}, // N = [5;10]
		{						 0.528, 0.591, 0.704, 0.815, 0.969}, // N = ]10;20]
		{						 0.546, 0.616, 0.735, 0.861, 1.021}, // N = ]20;50]
		{						 0.559, 0.631, 0.754, 0.884, 1.047}, // N = ]50;100]
		{						 0.576, 0.656, 0.787, 0.918, 1.092}, // N > 100
	};
	
	/** 
	 * Shapiro-Wilk normality test.<br>
	 * Shapiro-Wilk goodness-of-fit for normality only.<br>
	 * <code>values[]</code> must have a length of between 3 and 5000.
	 * 
	 * @param values (<code>double[]</code>) the values collection.
	 * @param alpha can be 0.01, 0.05.
	 * @return <code>true</code> if the experiment was successful.
	 */
	public static boolean ShapiroWilk(double[] values, double alpha) {
		// Computes W, then checks it against the Shapiro-Wilk table for the length and alpha.
		// ShapiroWilk throws first for lengths outside 3..5000.
		return ShapiroWilkSuccess(ShapiroWilk(values), values.length, alpha);
	}
	
	/**
	 * Shapiro-Wilk goodness-of-fit for normality only.
	 * 
	 * @param values
	 * @return
	 */
	public static double ShapiroWilk(double[] values) {
		
		int N = values.length;
		
		// The length is checked before any allocation; outside 3..5000 it throws.
		if (N < 3 || 5000 < N) {
			throw new IllegalArgumentException("N < 3 || 5000 < N");
		}
		
		// The statistic works on a sorted copy, so the caller's array is not reordered.
		double[] SortedValues = values.clone();
		
		Arrays.sort(SortedValues);
		
		double [] a;
		double xx, sx, sa, ssa, ssx, sax, w1, ssassx, fac, w, xi,
		asa, xsx, rsn, range, an;
		double A1, A2, small;
		int i, j, i1, nn2;
		
		// Fixed polynomial coefficients: c1 and c2 are for the first two weights.
		double[] c1 = {0.0, 0.221157, -0.147981, -2.07119, 4.434685, -2.706056};
		// Both arrays hold 6 entries with cc[0] = 0, matching the order 6 passed to
		// ShapiroWilkPolynomial.
		double[] c2 = {0.0, 0.042981, -0.293762, -1.752461, 5.682633, -3.582633};
		
		// an is N as a double, used in N + 0.25 and 1/sqrt(N).
		an = N;
		// nn2 = N/2 by shift. Weights are stored for one half only, because the upper half mirrors
		// them with opposite sign. An odd N leaves a middle position with weight 0.
		nn2 = N >> 1;
		// Indices 1..nn2 hold the weights, so the array has one extra slot.
		a = new double[nn2 + 1];
		
		// small is the threshold for a degenerate range and the tolerance of the sortedness check.
		small = 1.e-19;
		
		// With 3 values nn2 is 1, and the single weight a[1] is set directly instead of computed.
		if (N == 3) { // N == 3.
			
			a[1] = 0.70710678;
			
		} else { // N > 3.
			
			// Each a[i] starts as the normal quantile at (i - 0.375)/(N + 0.25). For i up to N/2
			// these probabilities are below 0.5, so the quantiles are negative. Example: N = 4, i
			// = 1 gives 0.625/4.25 ≈ 0.147.
			double an25 = an + 0.25;
			double summ2 = 0.0;
			
			for (i = 1; i <= nn2; i++) {
				a[i] = ShapiroWilkNormalQuantile((i - 0.375)/an25, 0.0, 1.0);
				summ2 += a[i]*a[i];
			}
			
			// Doubling adds the mirrored upper half, giving the squared length of the full weight
			// vector.
			summ2 *= 2.0;
			double ssumm2 = Math.sqrt(summ2);
			// rsn = 1/sqrt(N) is the variable the two correction polynomials are evaluated at.
			rsn = 1./Math.sqrt(an);
			
			// Approximation of the first coefficient.
			A1 = ShapiroWilkPolynomial(c1, 6, rsn) - a[1]/ssumm2;
			
			// With more than 5 values, the first two weights come from polynomials; with 4 or 5
			// values only the first does.
			if (5 < N) {
				// The second coefficient is also approximated.
				A2 = -a[2]/ssumm2 + ShapiroWilkPolynomial(c2, 6, rsn);
				
				i1 = 3;
				// fac uses the original quantiles a[1] and a[2], so it must be computed before
				// they are overwritten with A1 and A2. It rescales the remaining weights so that
				// twice the sum of all squared weights equals 1.
				fac = Math.sqrt((summ2 - 2.*a[1]*a[1] - 2.*a[2]*a[2])/(1. - 2.*A1*A1 - 2.*A2*A2));
				
				a[2] = A2;
			}
			else {
				i1 = 2;
				fac = Math.sqrt((summ2 - 2*a[1]*a[1])/(1. - 2.*A1*A1));
			}
			
			// a[1] is replaced only after both fac branches have read its quantile value.
			a[1] = A1;
			
			// Dividing by -fac rescales the untouched quantiles and flips their sign from negative
			// to positive, matching the convention of A1 and A2 above.
			for (i = i1; i <= nn2; i++)	{
				a[i] /= -fac;
			}
			
		}
		
		// Calculate the W statistic.
		range = SortedValues[N-1] - SortedValues[0];
		
		// A range under small means an (almost) constant sample. MAX_VALUE is returned, and it
		// satisfies any W >= bound check in ShapiroWilkSuccess.
		if (range < small) {
			return Double.MAX_VALUE;
		}
		
		// Dividing by the range does not change W, since W is a squared correlation. xx tracks the
		// previous scaled value for the order check.
		xx = SortedValues[0]/range;
		sx = xx;
		// sa collects the sum of the full signed weight vector; position 1 has weight -a[1].
		sa = -a[1];
		
		// After the increment, i runs over positions 2..N while j = N + 1 - i mirrors it. Lower
		// positions add -a[min], upper ones +a[min], and the middle of an odd N (i == j) adds 0.
		// Example: N = 5 gives -a1, -a2, 0, +a2, +a1, which sum to 0.
		for (i = 1, j = N - 1; i < N;) {
			
			xi = SortedValues[i]/range;
			
			// Values must be sorted.
			if (xx - xi > small) {
				throw new IllegalArgumentException("xx - xi > small");
			}
			
			sx += xi;
			i++;
			
			if (i != j) {
				sa += Math.signum(i-j)*a[Math.min(i, j)];
			}
			
			xx = xi;
			j--;
		}
		
		// Both sums become means, used to centre the weights and the scaled values in the next
		// loop.
		sa /= N;
		sx /= N;
		ssa = 0.0;
		ssx = 0.0;
		sax = 0.0;
		// Calculate W statistic as squared correlation between X & a.
		for (i = 0, j = N - 1; i < N;) {
			
			// With 0-based i and j = N - 1 - i, a[1 + min(i, j)] with sign(i - j) gives the same
			// signed weights as the first loop.
			if (i != j) {
				asa = Math.signum(i-j)*a[1 + Math.min(i, j)] - sa;
			}
			else {
				asa = -sa;
			}
			
			// Each sorted value is scaled by the same range and centred on the mean computed
			// above.
			xsx = SortedValues[i]/range - sx;
			i++;
			j--;
			ssa += asa*asa;
			ssx += xsx*xsx;
			sax += asa*xsx;
		}
		
		ssassx = Math.sqrt(ssa*ssx);
		// (s - sax)(s + sax)/(s^2), with s = sqrt(ssa*ssx), equals 1 - sax^2/(ssa*ssx). So w is
		// sax^2/(ssa*ssx), the squared correlation, between 0 and 1 for a non-constant sample.
		w1 = (ssassx - sax)*(ssassx + sax)/(ssa*ssx);
		w = 1. - w1;
		
		return w;
	}
	
	/** Evaluates the polynomial with coefficients cc[0..order-1] at x. */
	private static double ShapiroWilkPolynomial(final double[] cc, int order, final double x) {
		
		// cc[0] is the constant term and is added once after the loop.
		double ret_val = cc[0];
		double p;
		int j;
		
		// With order 1 or less, only cc[0] is returned.
		if (order > 1) {
			
			// Horner form: after the loop, p = cc[1]x + cc[2]x^2 + ... + cc[order-1]x^(order-1).
			// Example: order 3, cc = {0, 1, 2}, x = 0.5 gives p = 1, then (1 + 1)*0.5 = 1, which
			// equals 0.5 + 2*0.25.
			p = x*cc[order - 1];
			
			for (j = order - 2; j > 0; j--) {
				p = (p + cc[j])*x;
			}
			
			ret_val += p;
			
		}
		
		return ret_val;
		
	}
	
	/**
	 * Quantile of the normal distribution of mean mu and standard deviation sigma.
	 * 
	 * @param p
	 * @param mu
	 * @param sigma
	 * @return
	 */
	public static double ShapiroWilkNormalQuantile(double p, double mu, double sigma) {
		
		// Rational approximations of the percentage points of the normal distribution.
		double r, val=0, q;
		
		// A negative sigma throws.
		if (sigma < 0) {
			throw new IllegalArgumentException("sigma < 0.0");
		}
		
		// A zero sigma returns mu directly, whatever p is.
		if (sigma == 0) {
			return mu;
		}
		
		// q centres p on 0.5; its sign decides which tail is used and the sign of the result.
		q = p - 0.5;
		
		// For p in [0.075, 0.925], |q| <= 0.425, so q^2 <= 0.180625 and r stays non-negative.
		if (0.075 <= p && p <= 0.925) {
			
			r = .180625 - q*q;
			
			// This is a ratio of two degree-7 polynomials in r, multiplied by q, so the result is
			// odd about p = 0.5. p = 0.5 gives 0, and the method returns mu.
			val = q*(((((((r*2509.0809287301226727 + 33430.575583588128105)*r + 67265.770927008700853)*r + 45921.953931549871457)*r +
					13731.693765509461125)*r + 1971.5909503065514427)*r + 133.14166789178437745)*r + 3.387132872796366608) /
					(((((((r*5226.495278852854561 + 28729.085735721942674)*r + 39307.89580009271061)*r + 21213.794301586595867)*r +
							5394.1960214247511077)*r + 687.1870074920579083)*r + 42.313330701600911252)*r + 1.);
			
		}
		else { /* closer than 0.075 from {0,1} boundary */
			/* r = min(p, 1-p) < 0.075 */
			if (q > 0) {
				// Upper tail: the distance to 1 is used, so both tails share one formula.
				r = 1. - p;
			} else {
				r = p; /* = min(p, 1-p) < 0.075 */
			}
			
			r = Math.sqrt(-Math.log(r));
			/* r = sqrt(-log(r))  <==>  min(p, 1-p) = exp( - r^2 ) */
			
			if (r <= 5) { /* <==> min(p,1-p) >= exp(-25) = 1.3888..e-11 */
				
				// Shifts r so the polynomial for this tail range works on r - 1.6.
				r += -1.6;
				val = (((((((r*7.7454501427834140764e-4 + .0227238449892691845833)*r + .24178072517745061177)*r +
						1.27045825245236838258)*r + 3.64784832476320460504)*r + 5.7694972214606914055)*r +
						4.6303378461565452959)*r + 1.42343711074968357734) /
						(((((((r*1.05075007164441684324e-9 + 5.475938084995344946e-4)*r +
								.0151986665636164571966)*r + .14810397642748007459)*r +
								.68976733498510000455)*r + 1.6763848301838038494)*r +
								2.05319162663775882187)*r + 1.);
				
			}
			else { /* very close to  0 or 1 */
				
				// Shifts r by 5 for the far-tail polynomial.
				r += -5.;
				val = (((((((r*2.01033439929228813265e-7 + 2.71155556874348757815e-5)*r +
						.0012426609473880784386)*r + .026532189526576123093)*r +
						.29656057182850489123)*r + 1.7848265399172913358)*r +
						5.4637849111641143699)*r + 6.6579046435011037772) /
						(((((((r*2.04426310338993978564e-15 + 1.4215117583164458887e-7)*r +
								1.8463183175100546818e-5)*r + 7.868691311456132591e-4)*r +
								.0148753612908506148525)*r + .13692988092273580531)*r +
								.59983220655588793769)*r + 1.);
			}
			
			// Tails are computed for min(p, 1 - p), so a lower-tail p gets a negative value.
			// Example: N = 5000, i = 1 in ShapiroWilk gives p ≈ 1.25e-4, which takes this branch
			// and returns a negative quantile.
			if(q < 0.0)  val = -val;
		}
		
		// The standard normal value is scaled by sigma and moved by mu; ShapiroWilk calls it with
		// 0 and 1, so the value is used as it is.
		return mu + sigma * val;
	}
	
	/**
	 * 
	 * @param z
	 * @return
	 */
        public static double ShapiroWilkGaussCdf(double z) {
		
		double p, y;
		
		// z == 0 leaves p = 0 and falls to the (1 - p)/2 return, giving 0.5.
		if (z == 0) {
			p = 0;
		} else {
			// The returns map p to (1 + p)/2 or (1 - p)/2, so p is the probability between -|z|
			// and |z|. It is computed from y = |z|/2.
			y = Math.abs(z)/2.;
			
			// From |z| >= 6, p is 1, so the result is 1 for positive z and 0 for negative z.
			if (3. <= y) {
				p = 1.;
			} else if (y < 1.) {
				// Polynomial in y^2 multiplied by y, used for |z| < 2.
				double w = y*y;
				p = ((((((((0.000124818987 * w
						-0.001075204047) * w +0.005198775019) * w
						-0.019198292004) * w +0.059054035642) * w
						-0.151968751364) * w +0.319152932694) * w
						-0.531923007300) * w +0.797884560593) * y * 2.0;
			} else { /* 1 <= y < 3 */
				// Centres the range 1 <= y < 3 (2 <= |z| < 6) on y = 2 for the second polynomial.
				y -= 2.0;
				p = (((((((((((((-0.000045255659 * y
						+0.000152529290) * y -0.000019538132) * y
						-0.000676904986) * y +0.001390604284) * y
						-0.000794620820) * y -0.002034254874) * y
						+0.006549791214) * y -0.010557625006) * y
						+0.011630447319) * y -0.009279453341) * y
						+0.005353579108) * y -0.002141268741) * y
						+0.000535310849) * y +0.999936657524;
			}
		}
		
		// Positive z adds half the central mass to 0.5; otherwise it is subtracted, using the
		// symmetry of the law.
		if (0.0 < z) {
			return (p + 1.0)/2.;
		}
		else {
			return (1.0 - p)/ 2.;
		}
		
	}

	/**
	 * 
	 * @param W
	 * @param N
	 * @param alpha alpha value.(only &alpha =0.01 and &alpha =0.05).
	 * @return <code>true</code> if the test is successful.
	 */
	private static boolean ShapiroWilkSuccess(double W, int N, double alpha) {

		// column 0 holds the 0.01 bounds and column 1 the 0.05 bounds.
		int column;
		
		// Exact equality is used, so only these two literals are accepted.
		if (alpha == 0.01) {
			column = 0;
		} else if (alpha == 0.05) {
			column = 1;
		} else {
			throw new IllegalArgumentException("Alpha value not supported.");
		}
		
		if (N == 3) {
			// ShapiroWilk accepts 3 values, which the table does not hold: W = 0.753 (1%), 0.767 (5%).
			return (W >= (column == 0 ? 0.753 : 0.767));
		} else if (N <= 20) {
			// The table starts at N = 4, so row N-4 is for N.
			return (W >= ShapiroWilkCriticalValues[N - 4][column]);
		} else if (N <= 25) {
			// From 21 values, each band reads the row of its upper end. Example: N = 22 at 5%
			// needs W >= 0.918, the N = 25 value. Unlike the other tests, passing means W is at or
			// above the bound.
			return (W >= ShapiroWilkCriticalValues[17][column]);
		} else if (N <= 30) {
			return (W >= ShapiroWilkCriticalValues[18][column]);
		} else if (N <= 35) {
			return (W >= ShapiroWilkCriticalValues[19][column]);
		} else if (N <= 40) {
			return (W >= ShapiroWilkCriticalValues[20][column]);
		} else if (N <= 45) {
			return (W >= ShapiroWilkCriticalValues[21][column]);
		} else {
			// Every length above 45, up to the 5000 ShapiroWilk allows, uses the N = 50 row.
			return (W >= ShapiroWilkCriticalValues[22][column]);
		}

	}
	
	/**
	 * Critical values, Shapiro-Wilk N = [4; 50].<p>
	 * Vertical axis = N, horizontal axis = alpha (0.01, 0.05).
	 */
	public static double[][] ShapiroWilkCriticalValues = { 
		
		{ 0.687, 0.748}, // 4
		{ 0.686, 0.762}, // 5
		{ 0.713, 0.788}, // 6
		{ 0.730, 0.803}, // 7
		{ 0.749, 0.818}, // 8
		{ 0.764, 0.829}, // 9
		{ 0.781, 0.842}, // 10
		{ 0.792, 0.850}, // 11
		{ 0.805, 0.859}, // 12
		{ 0.814, 0.866}, // 13
		{ 0.825, 0.874}, // 14
		{ 0.835, 0.881}, // 15
		{ 0.844, 0.887}, // 16
		{ 0.851, 0.892}, // 17
		{ 0.858, 0.897}, // 18
		{ 0.863, 0.901}, // 19
		{ 0.868, 0.905}, // 20
		{ 0.888, 0.918}, // 25
		{ 0.900, 0.927}, // 30
		{ 0.910, 0.934}, // 35
		{ 0.919, 0.940}, // 40
		{ 0.926, 0.945}, // 45
		{ 0.930, 0.947}, // 50
	};

	/** 
	 * Cumulated probability of the normal (Gauss-Laplace) law with &mu; = 0,
	 * &sigma; = 1.<br>
	 * It's the probability than this normal random variable U be lower <br> 
	 * or equal to value u. Negative values use the symmetry of the law.
	 * 
	 * @param value (<code>double</code>) the quantity for which we want find the probability.
	 * @return <code>double</code> The probability.
	 */
	public static double NormalCumulatedProbability(double value) {
		
		// Example: -1.96 gives 1 - 0.975 = 0.025. Because only non-negative values reach
		// NormalLawProbability, its negative-value check does not throw from here.
		if (value < 0) {
			return 1 - NormalLawProbability(Math.abs(value));
		}
		
		return NormalLawProbability(value);
		
	}
	
	/** 
	 * Cumulated probability of the normal (Gauss-Laplace) law with &mu; = 0,
	 * &sigma; = 1 for a non-negative value, read in the table rounded to 0.01.
	 * Returns 1 from 4.10.
	 * 
	 * @param value non-negative Z value
	 * @return the probability
	 */
	public static double NormalLawProbability(double value) {
		
		// Negative values have no row; callers get negatives handled through
		// NormalCumulatedProbability.
		if (value < 0) {
			throw new IllegalArgumentException("Positive of null value required.");
		}
		
        // Interval of z = [0.00; 4.10] in 0.01 steps. Round it.
        int v = (int)(value*100 + 0.5);
		
		// v of 410 or more returns 1. A NaN input passes the < 0 check and casts to v = 0, reading
		// 0.5. Very large inputs cast to Integer.MAX_VALUE and also return 1.
		if (410 <= v) {
			return 1.0;
		}
		
		// Column = number of tenths, row = hundredths digit.
		int centaine = v/100;
		// Example value = 1.96: v = 196, centaine 1, reste 96, decimale 9, unite 6, so the lookup
		// is Normal[6][19] = 0.975.
		int reste = v - centaine*100;
		
		int decimale = reste/10;
		int unite = reste - decimale*10;
		
		// The column, centaine*10 + decimale, is the value's count of tenths (0..40), and the row,
		// unite, is its hundredths digit (0..9), which fits the 10 x 41 table once v < 410.
		return Normal[unite][centaine*10 + decimale];
        
	}

	/** 
	 * Table of the normal (Gauss-Laplace) law with &mu; = 0, &sigma; = 1.<p>
	 * <code>Normal[h][t]</code> is the cumulated probability for u = t/10 + h/100,
	 * u in [0.00; 4.09].
	 */
	public static final double[][] Normal = {
	                                          {0.5, 0.5398, 0.5793, 0.6179, 0.6554, 0.6915,
	                                        	  0.7257, 0.758, 0.7881, 0.8159, 0.8413, 0.8643,
	                                        	  0.8849, 0.9032, 0.9192, 0.9332, 0.9452, 0.9554,
	                                        	  0.9641, 0.9713, 0.9772, 0.9821, 0.9861, 0.9893,
	                                        	  0.9918, 0.9938, 0.9953, 0.9965, 0.9974, 0.9981,
	                                        	  0.99865, 0.99903, 0.99931, 0.99952, 0.99966, 0.99977,
	                                        	  0.99984, 0.99989, 0.99993, 0.99995, 0.99997},
												  
	                                        {0.504, 0.5438, 0.5832, 0.6217, 0.6591, 0.695,
	                                        	  0.7291, 0.7611, 0.791, 0.8186, 0.8438, 0.8665,
	                                        	  0.8869, 0.9049, 0.9207, 0.9345, 0.9463, 0.9564,
	                                        	  0.9649, 0.9719, 0.9778, 0.9826, 0.9864, 0.9896,
	                                        	  0.992, 0.994, 0.9955, 0.9966, 0.9975, 0.9982,
	                                        	  0.99869, 0.99906, 0.99934, 0.99953, 0.99968, 0.99978,
	                                        	  0.99985, 0.9999, 0.99993, 0.99995, 0.99997},
												  
	                                        {0.508, 0.5478, 0.5871, 0.6255, 0.6628, 0.6985,
	                                                  0.7324, 0.7642, 0.7939, 0.8212, 0.8461, 0.8686,
	                                                  0.8888, 0.9066, 0.9222, 0.9357, 0.9474, 0.9573,
	                                                  0.9656, 0.9726, 0.9783, 0.983, 0.9868, 0.9898,
	                                                  0.9922, 0.9941, 0.9956, 0.9967, 0.9976, 0.9982,
	                                                  0.99874, 0.9991, 0.99936, 0.99955, 0.99969, 0.99978,
	                                                  0.99985, 0.9999, 0.99993, 0.99996, 0.99997},
												  
	                                            {0.512, 0.5517, 0.591, 0.6293, 0.6664, 0.7019,
	                                                   0.7357, 0.7673, 0.7967, 0.8238, 0.8485, 0.8708,
	                                                   0.8907, 0.9082, 0.9236, 0.937, 0.9484, 0.9582,
	                                                   0.9664, 0.9732, 0.9788, 0.9834, 0.9871, 0.9901,
	                                                   0.9925, 0.9943, 0.9957, 0.9968, 0.9977, 0.9983,
	                                                   0.99878, 0.99913, 0.99938, 0.99957, 0.9997, 0.99979,
	                                                   0.99986, 0.9999, 0.99994, 0.99996, 0.99997},
												    
	                                            {0.516, 0.5557, 0.5948, 0.6331, 0.67, 0.7054,
	                                                   0.7389, 0.7704, 0.7995, 0.8264, 0.8508, 0.8729,
	                                                   0.8925, 0.9099, 0.9251, 0.9382, 0.9495, 0.9591,
	                                                   0.9671, 0.9738, 0.9793, 0.9838, 0.9875, 0.9904,
	                                                   0.9927, 0.9945, 0.9959, 0.9969, 0.9977, 0.9984,
	                                                   0.99882, 0.99916, 0.9994, 0.99958, 0.99971, 0.9998,
	                                                   0.99986, 0.99991, 0.99994, 0.99996, 0.99997},
												   
	                                            {0.5199, 0.5596, 0.5987, 0.6368, 0.6736, 0.7088,
	                                                   0.7422, 0.7734, 0.8023, 0.8289, 0.8531, 0.8749,
	                                                   0.8944, 0.9115, 0.9265, 0.9394, 0.9505, 0.9599,
	                                                   0.9678, 0.9744, 0.9798, 0.9842, 0.9878, 0.9906,
	                                                   0.9929, 0.9946, 0.996, 0.997, 0.9978, 0.9984,
	                                                   0.99886, 0.99918, 0.99942, 0.9996, 0.99972, 0.99981,
	                                                   0.99987, 0.99991, 0.99994, 0.99996, 0.99997},
												  
	                                            {0.5239, 0.5636, 0.6026, 0.6406, 0.6772, 0.7123,
	                                                   0.7454, 0.7764, 0.8051, 0.8315, 0.8554, 0.877,
	                                                   0.8962, 0.9131, 0.9279, 0.9406, 0.9515, 0.9608,
	                                                   0.9686, 0.975, 0.9803, 0.9846, 0.9881, 0.9909,
	                                                   0.9931, 0.9948, 0.9961, 0.9971, 0.9979, 0.9985,
	                                                   0.99889, 0.99921, 0.99944, 0.99961, 0.99973, 0.99981,
	                                                   0.99987, 0.99992, 0.99994, 0.99996, 0.99998},
												  
	                                            {0.5279, 0.5675, 0.6064, 0.6443, 0.6808, 0.7157,
	                                                   0.7486, 0.7794, 0.8078, 0.834, 0.8577, 0.879,
	                                                   0.898, 0.9147, 0.9292, 0.9418, 0.9525, 0.9616,
	                                                   0.9693, 0.9756, 0.9808, 0.985, 0.9884, 0.9911,
	                                                   0.9932, 0.9949, 0.9962, 0.9972, 0.9979, 0.9985,
	                                                   0.99893, 0.99924, 0.99946, 0.99962, 0.99974, 0.99982,
	                                                   0.99988, 0.99992, 0.99995, 0.99996, 0.99998},
												  
											       {0.5319, 0.5714, 0.6103, 0.648, 0.6844, 0.719,
											           0.7517, 0.7823, 0.8106, 0.8365, 0.8599, 0.881,
											           0.8997, 0.9162, 0.9306, 0.9429, 0.9535, 0.9625,
											           0.9699, 0.9761, 0.9812, 0.9854, 0.9887, 0.9913,
											           0.9934, 0.9951, 0.9963, 0.9973, 0.998, 0.9986,
											           0.99896, 0.99926, 0.99948, 0.99964, 0.99975, 0.99983,
											           0.99988, 0.99992, 0.99995, 0.99997, 0.99998},
											   
	                                           {0.5359, 0.5753, 0.6141, 0.6517, 0.6879, 0.7224,
	                                                  0.7549, 0.7852, 0.8133, 0.8389, 0.8621, 0.883,
	                                                  0.9015, 0.9177, 0.9319, 0.9441, 0.9545, 0.9633,
	                                                  0.9706, 0.9767, 0.9817, 0.9857, 0.989, 0.9916,
	                                                  0.9936, 0.9952, 0.9964, 0.9974, 0.9981, 0.9986,
	                                                  0.999, 0.99929, 0.9995, 0.99965, 0.99976, 0.99983,
	                                                  0.99989, 0.99992, 0.99995, 0.99997, 0.99998}
	                                     };

}
