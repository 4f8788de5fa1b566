/*
 * Computes similarity and error measures between two numeric arrays: Pearson-style correlation,
 * Spearman rank correlation, Kendall tau and tau-b, and Goodman-Kruskal gamma. It also gives a
 * count-weighted Shannon entropy of one histogram. Each measure repeats the same algorithm for
 * every element type. Byte and short inputs are masked to unsigned values first, so a byte -1 is
 * compared as 255. Ranged overloads work on the half-open window [from, to), and the two-argument
 * forms pass the whole array. Spearman and Errors leave extra results in public static fields, so
 * read them right after the call that set them and before any later call replaces them.
 */
package arrays;

import java.util.Arrays;

import mathematics.Maths;

import utils.sorts.QuickSort;

/*!
*  \brief Providing static methods for statistical calculations
*/
public final class ArrayStatistics
{
	//******************************** Calculations *****************************************************
	// Epsilon is the threshold under which the Correlation methods consider the variance product as null
	//==========================================
	//====================================================================================================
	/*!
	*  \brief Calculation of proportional correlation coefficient.
	*  \li The result expressing similarity is in range [-1, 1].
	*  \li Given vectors must be the same length.
	*  \param Y1, Y2 are the two vectors (arrays)
	*/
	public static double Correlation(byte[] y1, byte[] y2) { return Correlation (y1, y2, 0, y1.length); }
	/**
	 * Pearson coefficient over [from, to). av1 and av2 both come from Average over the same
	 * window, then the loop sums the centered square and cross terms. Example: y1 {1,2,3} and y2
	 * {2,4,6} with averages 2 and 4 give y11 = 2, y22 = 8 and y12 = 4, so the result is 4 /
	 * sqrt(16) = 1.
	 */
	public static double Correlation(byte[] y1, byte[] y2, int from, int to)
	{
		// Only the full array lengths are compared here; from and to are not checked against them.
		if (y1.length != y2.length) throw new IllegalArgumentException("y1.length != y2.length");
		ArrayFeatures AF = new ArrayFeatures();
		double av1 = AF.Average(y1, from, to);
		double av2 = AF.Average(y2, from, to);
		AF = null;
		double y12 = 0, y22 = 0, y11 = 0;
		for (int i=from; i<to; i++)
		{
			// The 0xFF mask makes each byte count as 0..255 instead of -128..127, so bytes above
			// 127 enter the sums as large positive values.
			y11 += ((y1[i]&0xFF) - av1) * ((y1[i]&0xFF) - av1);
			y22 += ((y2[i]&0xFF) - av2) * ((y2[i]&0xFF) - av2);
			y12 += ((y1[i]&0xFF) - av1) * ((y2[i]&0xFF) - av2);
		}
		double v = Math.abs(y11*y22);
		// If either window is constant, its sum of squares is 0 and the product falls under
		// Epsilon. The method then returns 1 instead of dividing by a near-zero root, whatever the
		// other vector holds.
		if (v < Epsilon) return 1;
		return y12 / Math.sqrt(v);
	}
	public static double Correlation(short[] y1, short[] y2) { return Correlation (y1, y2, 0, y1.length); }
	/**
	 * Same algorithm as the byte form, with 0xFFFF masking so each short counts as 0..65535.
	 */
	public static double Correlation(short[] y1, short[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("y1.length != y2.length");
		ArrayFeatures AF = new ArrayFeatures();
		double av1 = AF.Average(y1, from, to);
		double av2 = AF.Average(y2, from, to);
		AF = null;
		double y12 = 0, y22 = 0, y11 = 0;
		for (int i=from; i<to; i++)
		{
			y11 += ((y1[i]&0xFFFF) - av1) * ((y1[i]&0xFFFF) - av1);
			y22 += ((y2[i]&0xFFFF) - av2) * ((y2[i]&0xFFFF) - av2);
			y12 += ((y1[i]&0xFFFF) - av1) * ((y2[i]&0xFFFF) - av2);
		}
		double v = Math.abs(y11*y22);
		if (v < Epsilon) return 1;
		return y12 / Math.sqrt(v);
	}
	public static double Correlation(int[] y1, int[] y2) { return Correlation (y1, y2, 0, y1.length); }
	/**
	 * Same computation with no masking, so int values enter the sums as signed numbers.
	 */
	public static double Correlation(int[] y1, int[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("y1.length != y2.length");
		ArrayFeatures AF = new ArrayFeatures();
		double av1 = AF.Average(y1, from, to);
		double av2 = AF.Average(y2, from, to);
		AF = null;
		double y12 = 0, y22 = 0, y11 = 0;
		for (int i=from; i<to; i++)
		{
			y11 += (y1[i] - av1) * (y1[i] - av1);
			y22 += (y2[i] - av2) * (y2[i] - av2);
			y12 += (y1[i] - av1) * (y2[i] - av2);
		}
		double v = Math.abs(y11*y22);
		if (v < Epsilon) return 1;
		return y12 / Math.sqrt(v);
	}
	public static double Correlation(double[] y1, double[] y2) { return Correlation (y1, y2, 0, y1.length); }
	public static double Correlation(double[] y1, double[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("y1.length != y2.length");
		ArrayFeatures AF = new ArrayFeatures();
		double av1 = AF.Average(y1, from, to);
		double av2 = AF.Average(y2, from, to);
		AF = null;
		double y12 = 0, y22 = 0, y11 = 0;
		for (int i=from; i<to; i++)
		{
			y11 += (y1[i] - av1) * (y1[i] - av1);
			y22 += (y2[i] - av2) * (y2[i] - av2);
			y12 += (y1[i] - av1) * (y2[i] - av2);
		}
		double v = Math.abs(y11*y22);
		if (v < Epsilon) return 1;
		return y12 / Math.sqrt(v);
	}
	/**
	 * Mixed overload: y1 is int and y2 is double, and each int is promoted to double when av1 is
	 * subtracted.
	 */
	public static double Correlation(int[] y1, double[] y2) { return Correlation (y1, y2, 0, y1.length); }
	public static double Correlation(int[] y1, double[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("y1.length != y2.length");
		ArrayFeatures AF = new ArrayFeatures();
		double av1 = AF.Average(y1, from, to);
		double av2 = AF.Average(y2, from, to);
		AF = null;
		double y12 = 0, y22 = 0, y11 = 0;
		for (int i=from; i<to; i++)
		{
			y11 += (y1[i] - av1) * (y1[i] - av1);
			y22 += (y2[i] - av2) * (y2[i] - av2);
			y12 += (y1[i] - av1) * (y2[i] - av2);
		}
		double v = Math.abs(y11*y22);
		if (v < Epsilon) return 1;
		return y12 / Math.sqrt(v);
	}
	/**
	 * Shared by every Correlation overload. It is compared with the product of the two sums of
	 * squares, not with its square root, so it is a tolerance on a squared scale. Changing it
	 * changes the behaviour of all callers.
	 */
	static public double Epsilon = 1.e-7; 
	//====================================================================================================
	/*!
	* \brief Calculation of Spearman correlation coefficient.
	* \details SpearmanError, SpearmanZScore and SpearmanStudent are updated by each call; Rho is returned.
	* \param y1, y2 are the two vectors (arrays).
	 */
	static public double SpearmanError = 0.;
	static public double SpearmanZScore = 0.;
	static public double SpearmanStudent = 0.;
	//--------------------------------------------------
	public static double Spearman(byte[] y1, byte[] y2)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		// N also sets the rank range 0..N-1 used in the rho formula below.
		int N = y1.length;
		int[] t1 = ArrayConverter.UnsignedByteToInt(y1);
		int[] t2 = ArrayConverter.UnsignedByteToInt(y2);
		
		int[] s1 = ArrayNew.IncreasingInt(N, 0);
		int[] s2 = ArrayNew.IncreasingInt(N, 0);
		// Sort reorders t1 and carries s1 (built by IncreasingInt) along with it. The next loop
		// relies on s1[i] holding the original index of the i-th sorted value.
		QuickSort.Sort(t1, s1, 0, N-1);
		QuickSort.Sort(t2, s2, 0, N-1);
		
		double[] r1 = new double[N];
		double[] r2 = new double[N];
		// Each element gets its 0-based sorted position as its rank. The offset of 1 from textbook
		// ranks cancels in r1[i] - r2[i]. Tied values still hold distinct positions at this point,
		// so the correction pass must run before rho is summed.
		for (int i=0; i<N; i++) r1[s1[i]] = r2[s2[i]] = i;
		// t1 and t2 are int arrays, so the int overload of SpearmanCorrectedRanks handles byte
		// input (and short input below).
		SpearmanCorrectedRanks (t1, s1, r1);
		SpearmanCorrectedRanks (t2, s2, r2);
		
		double rho = 0.;
		for (int i=0; i<N; i++) rho += (r1[i] - r2[i]) * (r1[i] - r2[i]);
		// This is rho = 1 - 6·Σd²/(N(N²-1)). The (double) cast binds to the first N, so N*N is
		// computed in double and cannot overflow int. Example: ranks {0,1,2} against {0,2,1} give
		// Σd² = 2, so rho = 1 - 12/24 = 0.5.
		rho = 1. - 6.*rho / (N * ((double) N*N - 1));
		// These side values are written into shared static fields, so concurrent calls overwrite
		// each other's results. N <= 3 makes the square roots take zero or negative arguments, and
		// |rho| = 1 makes the Student value and the z-score infinite.
		SpearmanError = 0.6325 / Math.sqrt(N-1);
		SpearmanZScore = Math.sqrt((N-3) / 1.06) * 0.5 * Math.log((1. + rho) / (1. - rho));
		SpearmanStudent = rho * Math.sqrt((N-2) / (1. -(rho*rho)));
		
		s2 = null; s1 = null; t2 = null; t1 = null; r2 = null; r1 = null;		
		return rho;
	}
	public static double Spearman(short[] y1, short[] y2)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int N = y1.length;
		int[] t1 = ArrayConverter.UnsignedShortToInt(y1);
		int[] t2 = ArrayConverter.UnsignedShortToInt(y2);
		
		int[] s1 = ArrayNew.IncreasingInt(N, 0);
		int[] s2 = ArrayNew.IncreasingInt(N, 0);
		QuickSort.Sort(t1, s1, 0, N-1);
		QuickSort.Sort(t2, s2, 0, N-1);
		
		double[] r1 = new double[N];
		double[] r2 = new double[N];
		for (int i=0; i<N; i++) r1[s1[i]] = r2[s2[i]] = i;
		SpearmanCorrectedRanks (t1, s1, r1);
		SpearmanCorrectedRanks (t2, s2, r2);
		
		double rho = 0.;
		for (int i=0; i<N; i++) rho += (r1[i] - r2[i]) * (r1[i] - r2[i]);
		rho = 1. - 6.*rho / (N * ((double) N*N - 1));
		SpearmanError = 0.6325 / Math.sqrt(N-1);
		SpearmanZScore = Math.sqrt((N-3) / 1.06) * 0.5 * Math.log((1. + rho) / (1. - rho));
		SpearmanStudent = rho * Math.sqrt((N-2) / (1. -(rho*rho)));
		
		s2 = null; s1 = null; t2 = null; t1 = null; r2 = null; r1 = null;		
		return rho;
	}
	
	//--------------------------------------------------
	public static double Spearman(int[] y1, int[] y2)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int N = y1.length;
		// clone leaves the caller's arrays in their original order, since t1 and t2 are the ones
		// sorted.
		int[] t1 = y1.clone();
		int[] t2 = y2.clone();
		
		int[] s1 = ArrayNew.IncreasingInt(N, 0);
		int[] s2 = ArrayNew.IncreasingInt(N, 0);
		QuickSort.Sort(t1, s1, 0, N-1);
		QuickSort.Sort(t2, s2, 0, N-1);
		
		double[] r1 = new double[N];
		double[] r2 = new double[N];
		for (int i=0; i<N; i++) r1[s1[i]] = r2[s2[i]] = i;
		SpearmanCorrectedRanks (t1, s1, r1);
		SpearmanCorrectedRanks (t2, s2, r2);
		
		double rho = 0.;
		for (int i=0; i<N; i++) rho += (r1[i] - r2[i]) * (r1[i] - r2[i]);
		rho = 1. - 6.*rho / (N * ((double) N*N - 1));
		SpearmanError = 0.6325 / Math.sqrt(N-1);
		SpearmanZScore = Math.sqrt((N-3) / 1.06) * 0.5 * Math.log((1. + rho) / (1. - rho));
		SpearmanStudent = rho * Math.sqrt((N-2) / (1. -(rho*rho)));
		
		s2 = null; s1 = null; t2 = null; t1 = null; r2 = null; r1 = null;		
		return rho;
	}
	//--------------------------------------------------
	public static double Spearman(double[] y1, double[] y2)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int N = y1.length;
		// Double copies pair with the double overload of SpearmanCorrectedRanks, which ties only
		// exactly equal values.
		double[] t1 = y1.clone();
		double[] t2 = y2.clone();
		
		int[] s1 = ArrayNew.IncreasingInt(N, 0);
		int[] s2 = ArrayNew.IncreasingInt(N, 0);
		QuickSort.Sort(t1, s1, 0, N-1);
		QuickSort.Sort(t2, s2, 0, N-1);
		
		double[] r1 = new double[N];
		double[] r2 = new double[N];
		for (int i=0; i<N; i++) r1[s1[i]] = r2[s2[i]] = i;
		SpearmanCorrectedRanks (t1, s1, r1);
		SpearmanCorrectedRanks (t2, s2, r2);
		
		double rho = 0.;
		for (int i=0; i<N; i++) rho += (r1[i] - r2[i]) * (r1[i] - r2[i]);
		rho = 1. - 6.*rho / (N * ((double) N*N - 1));
		SpearmanError = 0.6325 / Math.sqrt(N-1);
		SpearmanZScore = Math.sqrt((N-3) / 1.06) * 0.5 * Math.log((1. + rho) / (1. - rho));
		SpearmanStudent = rho * Math.sqrt((N-2) / (1. -(rho*rho)));
		
		s2 = null; s1 = null; r2 = null; r1 = null; t2 = null; t1 = null;		
		return rho;
	}
	//--------------------------------------------------
	public static double Spearman(float[] y1, float[] y2)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int N = y1.length;
		
		// Float copies use the float overload of SpearmanCorrectedRanks, so ties are judged at
		// float precision.
		float[] t1 = y1.clone();
		float[] t2 = y2.clone();
		
		int[] s1 = ArrayNew.IncreasingInt(N, 0);
		int[] s2 = ArrayNew.IncreasingInt(N, 0);
		QuickSort.Sort(t1, s1, 0, N-1);
		QuickSort.Sort(t2, s2, 0, N-1);
		
		double[] r1 = new double[N];
		double[] r2 = new double[N];
		for (int i=0; i<N; i++) r1[s1[i]] = r2[s2[i]] = i;
		SpearmanCorrectedRanks (t1, s1, r1);
		SpearmanCorrectedRanks (t2, s2, r2);
		
		double rho = 0.;
		for (int i=0; i<N; i++) rho += (r1[i] - r2[i]) * (r1[i] - r2[i]);
		rho = 1. - 6.*rho / (N * ((double) N*N - 1));
		SpearmanError = 0.6325 / Math.sqrt(N-1);
		SpearmanZScore = Math.sqrt((N-3) / 1.06) * 0.5 * Math.log((1. + rho) / (1. - rho));
		SpearmanStudent = rho * Math.sqrt((N-2) / (1. -(rho*rho)));
		
		s2 = null; s1 = null; t2 = null; t1 = null; r2 = null; r1 = null;		
		return rho;
	}
	//--------------------------------------------------
	private static void SpearmanCorrectedRanks(int[] T, int[] S, double[] R)
	{// Necessary step for the case of equalities
		// Expects T sorted ascending, S holding the original indices in step with it, and R
		// already filled with positions. Each run of equal values gets the mean of the positions
		// it spans, written back through S to the original slots. Example: sorted T {3,5,5,5,8}
		// has a run at positions 1..3. The while loop ends with i = 3 and nb = 3, so ave = (3+1)/2
		// = 2 and all three tied elements get rank 2.
		int N = T.length;
		for (int i=1; i<N; i++) 
		if (T[i] == T[i-1])
		{
			int nb = 2;
			while ((i+1<N) && (T[i] == T[i+1])) {nb++; i++;}
			double ave = (i + (i-nb+1)) / 2.;
			// Walks back nb slots from the last position of the run, i. The outer loop then
			// resumes after i, so each run is averaged once.
			for (int j = i; nb>0; nb--, j--) R[S[j]] = ave;
		}		
	}
	/**
	 * Same run averaging for double keys. Equality is exact, so values that differ only by
	 * rounding are not tied, and NaN never ties because it is not equal to itself.
	 */
	private static void SpearmanCorrectedRanks(double[] T, int[] S, double[] R)
	{// Necessary step for the case of equalities
		int N = T.length;
		for (int i=1; i<N; i++) 
		if (T[i] == T[i-1])
		{
			int nb = 2;
			while ((i+1<N) && (T[i] == T[i+1])) {nb++; i++;}
			double ave = (i + (i-nb+1)) / 2.;
			for (int j = i; nb>0; nb--, j--) R[S[j]] = ave;
		}		
	}
	private static void SpearmanCorrectedRanks(float[] T, int[] S, double[] R)
	{// Necessary step for the case of equalities
		int N = T.length;
		for (int i=1; i<N; i++) 
		if (T[i] == T[i-1])
		{
			int nb = 2;
			while ((i+1<N) && (T[i] == T[i+1])) {nb++; i++;}
			double ave = (i + (i-nb+1)) / 2.;
			for (int j = i; nb>0; nb--, j--) R[S[j]] = ave;
		}		
	}
	//==========================================
	//====================================================================================================
	/*!
	* \brief Calculation of Kendall Tau correlation coefficient.
	* \details Not corrected for equalities.
	* \param Y1, Y2 are the two vectors (arrays).
	*/
	public static double Kendall(byte[] y1, byte[] y2) { return Kendall(y1, y2, 0, y1.length); }
	/**
	 * Tau-a over [from, to). Each of the N(N-1)/2 pairs with i < j adds the product of the Signs
	 * of its y1 and y2 differences. The sum is divided by the full pair count n0, so a pair tied
	 * in either vector adds 0 and shrinks the magnitude instead of being dropped. Example: y1
	 * {1,2,3} and y2 {1,3,2} give +1, +1 and -1, so tau = 1/3.
	 */
	public static double Kendall(byte[] y1, byte[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		// to1 stops i one short of the window end, so the inner loop always has at least one j.
		int to1 = to-1;
		int N = to-from;
		double n0 = N * (N-1) / 2.;	
		
		int ncnd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			ncnd += Maths.Sign((y1[i]&0xFF) - (y1[j]&0xFF)) * Maths.Sign((y2[i]&0xFF) - (y2[j]&0xFF));		
		}		
		return ncnd / n0;
	}
	//--------------------------------------------------
	public static double Kendall(short[] y1, short[] y2) { return Kendall(y1, y2, 0, y1.length); }
	public static double Kendall(short[] y1, short[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int to1 = to-1;
		int N = to-from;
		double n0 = N * (N-1) / 2.;		
		
		int ncnd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			ncnd += Maths.Sign((y1[i]&0xFFFF) - (y1[j]&0xFFFF)) * Maths.Sign((y2[i]&0xFFFF) - (y2[j]&0xFFFF));			
		}		
		return ncnd / n0;
	}
	//--------------------------------------------------
	public static double Kendall(int[] y1, int[] y2) { return Kendall(y1, y2, 0, y1.length); }
	/**
	 * int differences are passed to Sign directly, without masking.
	 */
	public static double Kendall(int[] y1, int[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int to1 = to-1;
		int N = to-from;
		double n0 = N * (N-1) / 2.;
		
		int ncnd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			ncnd += Maths.Sign(y1[i] - y1[j]) * Maths.Sign(y2[i] - y2[j]);		
		}		
		return ncnd / n0;
	}
	//--------------------------------------------------
	public static double Kendall(double[] y1, double[] y2) { return Kendall(y1, y2, 0, y1.length); }
	public static double Kendall(double[] y1, double[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int to1 = to-1;
		int N = to-from;
		double n0 = N * (N-1) / 2.;
		
		int ncnd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			ncnd += Maths.Sign(y1[i] - y1[j]) * Maths.Sign(y2[i] - y2[j]);		
		}		
		return ncnd / n0;
	}
	//--------------------------------------------------
	
	public static double Kendall(float[] y1, float[] y2) { return Kendall(y1, y2, 0, y1.length); }
	/**
	 * Differences here are taken in float arithmetic before Sign sees them.
	 */
	public static double Kendall(float[] y1, float[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int to1 = to-1;
		int N = to-from;
		double n0 = N * (N-1) / 2.;
		
		int ncnd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			ncnd += Maths.Sign(y1[i] - y1[j]) * Maths.Sign(y2[i] - y2[j]);		
		}		
		return ncnd / n0;
	}
	
	//====================================================================================================
	/*!
	* \brief Calculation of Kendall b correlation coefficient (also called corrected tau).
	* \param Y1, Y2 are the two vectors (arrays).
	*/
	public static double KendallB(byte[] y1, byte[] y2) { return KendallB (y1, y2, 0, y1.length); }
	/**
	 * Tau-b uses the same concordance sum as Kendall, divided by sqrt((n0-n1)(n0-n2)), where n1
	 * and n2 count the pairs tied within y1 and within y2. Example: y1 {1,1,2} and y2 {1,2,3} give
	 * ncnd = 2, n0 = 3, n1 = 1 and n2 = 0, so 2/sqrt(6) ≈ 0.816.
	 */
	public static double KendallB(byte[] y1, byte[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int to1 = to-1;
		int N = to-from;
		double n0 = N * (N-1) / 2.;
		
		int ncnd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			ncnd += Maths.Sign((y1[i]&0xFF) - (y1[j]&0xFF)) * Maths.Sign((y2[i]&0xFF) - (y2[j]&0xFF));
		}
		
		int[] T = ArrayConverter.UnsignedByteToInt(y1);
		// Sorting the window puts equal values next to each other, which KendallBties needs.
		// Without the sort, scattered equal values would be missed as ties.
		Arrays.sort(T, from, to);
		double n1 = KendallBties(T, from, to);
		// T is reused as the buffer for y2's unsigned values and then sorted over the same window.
		ArrayConverter.UnsignedByteToInt(y2, T);
		Arrays.sort(T, from, to);
		double n2 = KendallBties(T, from, to);
		T = null;
		
		return ncnd / Math.sqrt((n0-n1) * (n0-n2));
	}
	//--------------------------------------------------
	public static double KendallB(short[] y1, short[] y2) { return KendallB (y1, y2, 0, y1.length); }
	public static double KendallB(short[] y1, short[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int to1 = to-1;
		int N = to-from;
		double n0 = N * (N-1) / 2.;
		
		int ncnd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			ncnd += Maths.Sign((y1[i]&0xFFFF) - (y1[j]&0xFFFF)) * Maths.Sign((y2[i]&0xFFFF) - (y2[j]&0xFFFF));
		}
		
		int[] T = ArrayConverter.UnsignedShortToInt(y1);
		Arrays.sort(T, from, to);
		double n1 = KendallBties(T, from, to);
		ArrayConverter.UnsignedShortToInt(y2, T);
		Arrays.sort(T, from, to);
		double n2 = KendallBties(T, from, to);
		T = null;
		
		return ncnd / Math.sqrt((n0-n1) * (n0-n2));
	}
	//--------------------------------------------------
	public static double KendallB(int[] y1, int[] y2) { return KendallB (y1, y2, 0, y1.length); }
	public static double KendallB(int[] y1, int[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int to1 = to-1;
		int N = to-from;
		double n0 = N * (N-1) / 2.;
		
		int ncnd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			ncnd += Maths.Sign(y1[i] - y1[j]) * Maths.Sign(y2[i] - y2[j]);
		}
		
		int[] T = y1.clone();
		Arrays.sort(T, from, to);
		double n1 = KendallBties(T, from, to);		
		// Only the window of T is refilled from y2. Slots outside [from, to) still hold y1 values,
		// but neither the sort nor KendallBties reads them.
		System.arraycopy(y2, from, T, from, N);
		Arrays.sort(T, from, to);
		double n2 = KendallBties(T, from, to);
		T = null;
		
		return ncnd / Math.sqrt((n0-n1) * (n0-n2));
	}
	//--------------------------------------------------
	public static double KendallB(float[] y1, float[] y2) { return KendallB (y1, y2, 0, y1.length); }
	public static double KendallB(float[] y1, float[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int to1 = to-1;
		int N = to-from;
		double n0 = N * (N-1) / 2.;
		
		int ncnd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			ncnd += Maths.Sign(y1[i] - y1[j]) * Maths.Sign(y2[i] - y2[j]);
		}
		
		float[] T = y1.clone();
		Arrays.sort(T, from, to);
		double n1 = KendallBties(T, from, to);		
		System.arraycopy(y2, from, T, from, N);
		Arrays.sort(T, from, to);
		double n2 = KendallBties(T, from, to);
		T = null;
		
		return ncnd / Math.sqrt((n0-n1) * (n0-n2));
	}
	//--------------------------------------------------
	public static double KendallB(double[] y1, double[] y2) { return KendallB (y1, y2, 0, y1.length); }
	public static double KendallB(double[] y1, double[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int to1 = to-1;
		int N = to-from;
		double n0 = N * (N-1) / 2.;
		
		int ncnd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			ncnd += Maths.Sign(y1[i] - y1[j]) * Maths.Sign(y2[i] - y2[j]);
		}
		
		double[] T = y1.clone();
		Arrays.sort(T, from, to);
		double n1 = KendallBties(T, from, to);		
		System.arraycopy(y2, from, T, from, N);
		Arrays.sort(T, from, to);
		double n2 = KendallBties(T, from, to);
		T = null;
		
		return ncnd / Math.sqrt((n0-n1) * (n0-n2));
	}
	//--------------------------------------------------
	private static double KendallBties(int[] T, int from, int to)
	{
		int to1 = to-1;
		double n = 0; 
		for (int i = from; i < to1; i++)
		if (T[i] == T[i+1])
		{
			int nb = 2; i++;
			while (i < to1)
			if (T[i] == T[i+1])
			{nb++; i++;} else break;
			n += nb * (nb - 1) / 2.;
		}		
		return n;
	}
	/**
	 * Float and double versions compare with exact equality, so only identical values form a run.
	 */
	private static double KendallBties(float[] T, int from, int to)
	{
		int to1 = to-1;
		double n = 0; 
		for (int i = from; i < to1; i++)
		if (T[i] == T[i+1])
		{
			int nb = 2; i++;
			while (i < to1)
			if (T[i] == T[i+1])
			{nb++; i++;} else break;
			n += nb * (nb - 1) / 2.;
		}		
		return n;
	}
	private static double KendallBties(double[] T, int from, int to)
	{
		int to1 = to-1;
		double n = 0; 
		for (int i = from; i < to1; i++)
		if (T[i] == T[i+1])
		{
			int nb = 2; i++;
			while (i < to1)
			if (T[i] == T[i+1])
			{nb++; i++;} else break;
			n += nb * (nb - 1) / 2.;
		}		
		return n;
	}
	
	//====================================================================================================
	/*!
	* \brief Calculation of Goodman-Kruskal Gamma index.
	* \param Y1, Y2 are the two vectors (arrays).
	*/
	public static double GoodmanKruskalGamma(byte[] y1, byte[] y2) { return GoodmanKruskalGamma (y1, y2, 0, y1.length); }
	/**
	 * Unlike Kendall, a pair tied in either vector is skipped by continue. Only strictly
	 * concordant pairs (nc) and discordant pairs (nd) count, and gamma = (nc-nd)/(nc+nd). Example:
	 * y1 {1,1,2} and y2 {1,2,3} skip pair (0,1) and find two concordant pairs, so gamma is 1,
	 * where KendallB gives 0.816 for the same data.
	 */
	public static double GoodmanKruskalGamma(byte[] y1, byte[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");		
		int to1 = to-1;
		int nc = 0, nd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
		{
			int s1 = Maths.Sign((y1[i]&0xFF) - (y1[j]&0xFF)); if (s1 == 0) continue;
			int s2 = Maths.Sign((y2[i]&0xFF) - (y2[j]&0xFF)); if (s2 == 0) continue;
			if (s1 == s2) nc++; else nd++;
		}}		
		// The (double) cast makes the division floating-point; integer division would truncate to
		// -1, 0 or 1. If every pair is skipped, both counts are 0 and the result is NaN.
		return (double)(nc - nd) / (nc + nd);
	}
	//--------------------------------------------------
	public static double GoodmanKruskalGamma(short[] y1, short[] y2) { return GoodmanKruskalGamma (y1, y2, 0, y1.length); }
	public static double GoodmanKruskalGamma(short[] y1, short[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");		
		int to1 = to-1;
		int nc = 0, nd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
		{
			int s1 = Maths.Sign((y1[i]&0xFFFF) - (y1[j]&0xFFFF)); if (s1 == 0) continue;
			int s2 = Maths.Sign((y2[i]&0xFFFF) - (y2[j]&0xFFFF)); if (s2 == 0) continue;
			if (s1 == s2) nc++; else nd++;
		}}		
		return (double)(nc - nd) / (nc + nd);
	}
	//--------------------------------------------------
	public static double GoodmanKruskalGamma(int[] y1, int[] y2) { return GoodmanKruskalGamma (y1, y2, 0, y1.length); }
	public static double GoodmanKruskalGamma(int[] y1, int[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");		
		int to1 = to-1;
		int nc = 0, nd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
		{
			int s1 = Maths.Sign(y1[i] - y1[j]); if (s1 == 0) continue;
			int s2 = Maths.Sign(y2[i] - y2[j]); if (s2 == 0) continue;
			if (s1 == s2) nc++; else nd++;
		}}		
		return (double)(nc - nd) / (nc + nd);
	}
	//--------------------------------------------------
	public static double GoodmanKruskalGamma(float[] y1, float[] y2) { return GoodmanKruskalGamma (y1, y2, 0, y1.length); }
	public static double GoodmanKruskalGamma(float[] y1, float[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");		
		int to1 = to-1;
		int nc = 0, nd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
		{
			int s1 = Maths.Sign(y1[i] - y1[j]); if (s1 == 0) continue;
			int s2 = Maths.Sign(y2[i] - y2[j]); if (s2 == 0) continue;
			if (s1 == s2) nc++; else nd++;
		}}		
		return (double)(nc - nd) / (nc + nd);
	}
	//--------------------------------------------------
	public static double GoodmanKruskalGamma(double[] y1, double[] y2) { return GoodmanKruskalGamma (y1, y2, 0, y1.length); }
	public static double GoodmanKruskalGamma(double[] y1, double[] y2, int from, int to)
	{
		if (y1.length != y2.length) throw new IllegalArgumentException("Distributions have different lengths.");
		int to1 = to-1;
		int nc = 0, nd = 0;
		for (int i = from; i < to1; i++) {
		for (int j = i+1; j < to; j++) 
			{
			int s1 = Maths.Sign(y1[i] - y1[j]); if (s1 == 0) continue;
			int s2 = Maths.Sign(y2[i] - y2[j]); if (s2 == 0) continue;
			if (s1 == s2) nc++; else nd++;
		}}		
		return (double)(nc - nd) / (nc + nd);
	}
	
	//====================================================================================================
	/*!
	* \brief Calculation of Shannon entropy in bit unit, multiplied by the total of the counts.
	* \param counts is a histogram; it does not need to be normalized.
	*/
	public static double Entropy(byte[] counts)
	{
		// Accumulates -Σ xLog2x(v) and the total, then adds xLog2x(total). With xLog2x(v) = v·log2
		// v this is T·log2 T − Σ v·log2 v, which is T times the entropy of the normalized
		// histogram. Example: counts {2,2} give -(2+2) + 4·2 = 4, that is 4 counts times 1 bit.
		double x = 0; int total = 0;
		for (int j=0; j<counts.length; j++) 
		{	
			// Masking reads each count as 0..255, so a byte -1 counts as 255 occurrences.
			int v = counts[j]&0xFF;
			x -= Maths.xLog2x(v);
			total += v;			
		}
		return x + Maths.xLog2x(total);	
	}
	public static double Entropy(short[] counts)
	{
		double x = 0; int total = 0;
		for (int j=0; j<counts.length; j++) 
		{	
			// Masking reads each count as 0..65535.
			int v = counts[j]&0xFFFF;
			x -= Maths.xLog2x(v);
			total += v;			
		}
		return x + Maths.xLog2x(total);	
	}
	public static double Entropy(int[] counts)
	{
		double x = 0; int total = 0;
		for (int j=0; j<counts.length; j++) 
		{
			x -= Maths.xLog2x(counts[j]);
			total += counts[j];			
		}
		return x + Maths.xLog2x(total);	
	}
	public static double Entropy(double[] counts)
	{
		// total is a double here, so fractional weights are accepted and the same identity applies
		// to them.
		double total = 0.;
		double x = 0.;
		for (int j=0; j<counts.length; j++) 
		{
			x -= Maths.xLog2x(counts[j]);
			total += counts[j];			
		}
		return x + Maths.xLog2x(total);	
	}
	/**
	 * These fields hold -1 until Errors first runs. Every call then sets all three, so they
	 * describe the most recent comparison.
	 */
	public static double RootMeanSquaredError = - 1.; ///<\brief RMSE of the last array-array comparison.	
	public static double MeanAbsoluteError = - 1.; ///<\brief MAE of the last array-array comparison.	
	public static double R2 = - 1.; ///<\brief R2 of the last array-array comparison.	
	/*!
	 * \brief Calculation of the mean absolute error, root mean squared error and R2 between two arrays.
	 */
	public static void Errors (double[] theory, double[] predictions)
	{
		ArrayFeatures AF = new ArrayFeatures();
		// The loop indexes predictions by every index of theory, so predictions must be at least
		// as long. MeanAbsoluteError and RootMeanSquaredError first hold plain sums, and the steps
		// below turn them into their final values.
		MeanAbsoluteError = 0; RootMeanSquaredError = 0;
		double average = AF.Average(theory), sct = 0;
		for (int i=0; i<theory.length; i++) 
		{
			double diff = theory[i] - predictions[i];
			MeanAbsoluteError += Math.abs(diff);
			RootMeanSquaredError += (diff * diff);
			sct += Maths.Power(theory[i] - average, 2);
		}
		// R2 has to use the squared-error sum before the next lines turn it into a root mean.
		// Example: theory {1,2,3} and predictions {1,2,4} with average 2 give a squared-error sum
		// of 1 and sct = 2, so R2 = 0.5. Then MAE = 1/3 and RMSE = sqrt(1/3) ≈ 0.577.
		R2 = 1. - RootMeanSquaredError/sct;
		MeanAbsoluteError /= theory.length;
		RootMeanSquaredError = Math.sqrt(RootMeanSquaredError / theory.length);
	}		
}
