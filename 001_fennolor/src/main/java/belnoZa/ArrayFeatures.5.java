package belnoZa;

import java.util.Arrays;

/**
 * Statistics helper whose methods both return a result and store it, along with side values such
 * as Size and the extreme indexes, in the fields below. Each call overwrites those fields. Several
 * methods read Size right after another call has set it, so one instance holds the state of only
 * one computation at a time.
 */
public final class ArrayFeatures {

	/**
	 * Starts at -1 until the first Integral call, which resets it to 0 before summing.
	 */
	private long		Integral							= -1;
	/**
	 * Count of values that took part in the last Integral, Counter or Ranks call. Average and the
	 * moment methods divide by it, so it must be set by the Integral call that comes just before.
	 */
	private int			Size								= 0;
	private double		Average								= 0.0;
	private double		Variance							= 0.0;
	private double		UnbiasedVariance					= 0.0;
	private double		StandardDeviation					= 0.0;
	private double		SampleStandardDeviation				= 0.0;
	private double		UnbiasedStandardDeviation			= 0.0;
	private double		Kurtosis							= 0.0;
	private double		ExcessKurtosis						= 0.0;
	private double		Skewness							= 0.0;
	private double		SampleSkewness						= 0.0;
	private double		Contrast							= 0.0;
	private double		Michelson							= 0.0;
	private int			Minimum								= 0;
	private double		MinimumDouble						= 0.0;
	private int			Maximum								= 0;
	private double		MaximumDouble						= 0.0;
	private int			MinimumIndex						= 0;
	private int			MaximumIndex						= 0;
	private double		Rank005								= 0.0;
	private double		Rank01								= 0.0;
	private double		Rank025								= 0.0;
	private double		Rank05								= 0.0;
	private double		Rank10								= 0.0;
	private double		Rank25								= 0.0;
	private double		Rank50								= 0.0;
	private double		Rank75								= 0.0;
	private double		Rank90								= 0.0;
	private double		Rank95								= 0.0;
	private double		Rank975								= 0.0;
	private double		Rank99								= 0.0;
	private double		Rank995								= 0.0;

	/**
	 * Number of worker threads that have reported themselves idle. The parallel methods reset it
	 * to zero and then wait on this object until it reaches nbCPU again.
	 */
	private int			nbFreeThreads						= 0;
	/**
	 * Reused across parallel calls as long as the requested thread count stays the same. A
	 * different count builds and starts a fresh set of threads.
	 */
	private MomentsThread[]
						threads								= null;



	// ************************************************* Contrast *************************************************
	/** Returns the contrast of the float array in parameter. <br>
	 * = (Max - Min) / Average
	 * @param array float[]
	 * @return		double
	 */
	public double Contrast(float[] array) {
		return Contrast(array, 0, array.length);
	}

	/** Returns the contrast of the float array in parameter. <br>
	 * = (Max - Min) / Average
	 * @param array float[]
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double Contrast(float[] array, int from, int to) {
		// The three calls each rescan [from, to). The result is infinite or NaN when the average
		// is zero.
		Contrast =	(
							Maximum(array, from, to) -
							Minimum(array, from, to)
						)
						/
						Average(array, from, to);
		return Contrast;
	}

	/** Returns the contrast of the float array in parameter. <br>
	 * = (Max - Min) / Average
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @return				double
	 */
	public double Contrast(float[] array, float ForbiddenValue) {
		return Contrast(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the contrast of the float array in parameter. <br>
	 * = (Max - Min) / Average
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double Contrast(float[] array, float ForbiddenValue, int from, int to) {
		// Values equal to ForbiddenValue are kept out of the maximum, the minimum and the average
		// alike.
		Contrast =	(
							Maximum(array, ForbiddenValue, from, to) -
							Minimum(array, ForbiddenValue, from, to)
						)
						/
						Average(array, ForbiddenValue, from, to);
		return Contrast;
	}
	// ************************************************************************************************************



	// ************************************************* Michelson *************************************************
	/** Returns Michelson of the float array in parameter. <br>
	 * = (Max - Min) / (Max + Min)
	 * @param array float[]
	 * @return		double
	 */
	public double Michelson(float[] array) {
		return Michelson(array, 0, array.length);
	}

	/** Returns Michelson of the float array in parameter. <br>
	 * = (Max - Min) / (Max + Min)
	 * @param array float[]
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double Michelson(float[] array, int from, int to) {
		double	min	= Minimum(array, from, to);
		double	max	= Maximum(array, from, to);
		// With max = 200 and min = 50 this gives 150 / 250 = 0.6. If max + min is zero, the
		// division yields NaN or infinity rather than throwing.
		Michelson =	(max - min) / (max + min);
		return Michelson;
	}

	/** Returns Michelson of the float array in parameter. <br>
	 * = (Max - Min) / (Max + Min)
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @return				double
	 */
	public double Michelson(float[] array, float ForbiddenValue) {
		return Michelson(array, ForbiddenValue, 0, array.length);
	}

	/** Returns Michelson of the float array in parameter. <br>
	 * = (Max - Min) / (Max + Min)
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double Michelson(float[] array, float ForbiddenValue, int from, int to) {
		double	min	= Minimum(array, ForbiddenValue, from, to);
		double	max	= Maximum(array, ForbiddenValue, from, to);
		Michelson =	(max - min) / (max + min);
		return Michelson;
	}
	// ************************************************************************************************************



	// ************************************************* Michelson with Ranks *************************************************
	/** Returns Michelson with Ranks of the float array in parameter. <br>
	 * = (RankUp - RankDown) / (RankUp + RankDown)
	 * @param array	float[]
	 * @param ranksup	int
	 * @return			double
	 */
	public double MichelsonFromRanks(float[] array, int ranksup) {
		return MichelsonFromRanks(array, ranksup, 0, array.length);
	}

	/** Returns Michelson with Ranks of the float array in parameter. <br>
	 * = (RankUp - RankDown) / (RankUp + RankDown)
	 * @param array	float[]
	 * @param ranksup	int
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double MichelsonFromRanks(float[] array, int ranksup, int from, int to) {
		// This call fills every Rank field, and the switch then reads a symmetric pair of them.
		Ranks(array, from, to);
		// Each code picks a pair of percentiles: -1 picks 0.5%/99.5%, -2 picks 1%/99%, -3 picks
		// 2.5%/97.5%, -4 picks 5%/95% and -5 picks 10%/90%. Any other code throws before Michelson
		// is changed.
		switch (ranksup) {
			case -1:
				Michelson = (Rank995 - Rank005) / (Rank995 + Rank005); break;
			case -2:
				Michelson = (Rank99 - Rank01) / (Rank99 + Rank01); break;
			case -3:
				Michelson = (Rank975 - Rank025) / (Rank975 + Rank025); break;
			case -4:
				Michelson = (Rank95 - Rank05) / (Rank95 + Rank05); break;
			case -5:
				Michelson = (Rank90 - Rank10) / (Rank90 + Rank10); break;
			default:
				throw new IllegalArgumentException("Rank not supported/unknown.");
		}
		return Michelson;
	}

	/** Returns Michelson with Ranks of the float array in parameter. <br>
	 * = (RankUp - RankDown) / (RankUp + RankDown)
	 * @param array			float[]
	 * @param ranksup			int
	 * @param ForbiddenValue	float
	 * @return				double
	 */
	public double MichelsonFromRanks(float[] array, int ranksup, float ForbiddenValue) {
		return MichelsonFromRanks(array, ranksup, ForbiddenValue, 0, array.length);
	}

	/** Returns Michelson with Ranks of the float array in parameter. <br>
	 * = (RankUp - RankDown) / (RankUp + RankDown)
	 * @param array			float[]
	 * @param ranksup			int
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double MichelsonFromRanks(float[] array, int ranksup, float ForbiddenValue, int from, int to) {
		// Unlike the overload above, values equal to ForbiddenValue are left out before the
		// percentiles are taken.
		Ranks(array, ForbiddenValue, from, to);
		switch (ranksup) {
			case -1:
				Michelson = (Rank995 - Rank005) / (Rank995 + Rank005); break;
			case -2:
				Michelson = (Rank99 - Rank01) / (Rank99 + Rank01); break;
			case -3:
				Michelson = (Rank975 - Rank025) / (Rank975 + Rank025); break;
			case -4:
				Michelson = (Rank95 - Rank05) / (Rank95 + Rank05); break;
			case -5:
				Michelson = (Rank90 - Rank10) / (Rank90 + Rank10); break;
			default:
				throw new IllegalArgumentException("Rank not supported/unknown.");
		}
		return Michelson;
	}
	// ************************************************************************************************************



	// ************************************************* Minimum *************************************************
	/** Returns the minimum float value within the float array in parameter. The ForbiddenValue is not taken into
	 *  account.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double Minimum(float[] array, float ForbiddenValue, int from, int to) {
		int x = from;
		// Set to -1 up front, so it stays -1 when the exception below is thrown.
		MinimumIndex = -1;
		MinimumDouble = Float.MAX_VALUE;
		while (x<to && Float.compare(array[x], ForbiddenValue)==0) x++;
		if (x<to) {
			MinimumDouble = array[x];
			MinimumIndex = x;
			x++;
		} else throw new IllegalStateException("No minimum found!");
		for (; x<to; x++)
			if (Float.compare(array[x], ForbiddenValue)!=0 && MinimumDouble>array[x]) {
				MinimumDouble = array[x];
				MinimumIndex = x;
			}
		// The value is narrowed to float before widening back to double. Every stored value came
		// from a float, so nothing is lost.
		return (float)MinimumDouble;
	}

	/** Returns the index of the minimum float value within the float array in parameter.
	 * @param array	float[]
	 * @return			int
	 */
	public int MinimumIndex(float[] array) {
		return MinimumIndex(array, 0, array.length);
	}

	/** Returns the index of the minimum float value within the float array in parameter.
	 * @param array	float[]
	 * @param from	int
	 * @param to		int
	 * @return		int
	 */
	public int MinimumIndex(float[] array, int from, int to) {
		// The return value is not used here. The call is made for its side effect of setting
		// MinimumIndex.
		MinimumDouble = Minimum(array, from, to);
		return MinimumIndex;
	}

	/** Returns the index of the minimum float value within the float array in parameter. The ForbiddenValue is not
	 *  taken into account.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @return				int
	 */
	public int MinimumIndex(float[] array, float ForbiddenValue) {
		return MinimumIndex(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the index of the minimum float value within the float array in parameter. The ForbiddenValue is not
	 *  taken into account.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				int
	 */
	public int MinimumIndex(float[] array, float ForbiddenValue, int from, int to) {
		MinimumDouble = Minimum(array, ForbiddenValue, from, to);
		return MinimumIndex;
	}
	// ************************************************************************************************************



	// ************************************************* Maximum *************************************************
	/** Returns the maximum float value within the float array in parameter.
	 * @param array	float[]
	 * @return			double
	 */
	public double Maximum(float[] array) {
		return Maximum(array, 0, array.length);
	}

	/** Returns the maximum float value within the float array in parameter.
	 * @param array	float[]
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double Maximum(float[] array, int from, int to) {
		// Seeds the scan with array[from] without checking the range, so the caller must pass from
		// < to.
		MaximumIndex = from;
		MaximumDouble = array[from];
		for (int x=from+1; x<to; x++)
			if (MaximumDouble<array[x]) {
				MaximumDouble = array[x];
				MaximumIndex = x;
			}
		return MaximumDouble;
	}

	/** Returns the maximum NOT FORBIDDEN float value within the float array in parameter.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @return				double
	 */
	public double Maximum(float[] array, float ForbiddenValue) {
		return Maximum(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the maximum NOT FORBIDDEN float value within the float array in parameter.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double Maximum(float[] array, float ForbiddenValue, int from, int to) {
		int x = from;
		MaximumIndex = -1;
		// Set to this value, and MaximumIndex to -1, before the exception below can be thrown.
		MaximumDouble = -Double.MAX_VALUE;
		while (x<to && Float.compare(array[x], ForbiddenValue)==0) x++;
		if (x<to) {
			MaximumDouble = array[x];
			MaximumIndex = x;
			x++;
		} else throw new IllegalStateException("No valid value found.");
		for (; x<to; x++)
			if (Float.compare(array[x], ForbiddenValue)!=0 && MaximumDouble<array[x]) {
				MaximumDouble = array[x];
				MaximumIndex = x;
			}
		return MaximumDouble;
	}

	/** Returns the index of the maximum float value within the float array in parameter.
	 * @param array	float[]
	 * @return			int
	 */
	public int MaximumIndex(float[] array) {
		return MaximumIndex(array, 0, array.length);
	}

	/** Returns the index of the maximum float value within the float array in parameter.
	 * @param array	float[]
	 * @param from	int
	 * @param to		int
	 * @return		int
	 */
	public int MaximumIndex(float[] array, int from, int to) {
		// Called for the side effect on MaximumIndex.
		MaximumDouble = Maximum(array, from, to);
		return MaximumIndex;
	}

	/** Returns the index of the maximum NOT FORBIDDEN float value within the float array in parameter.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @return				int
	 */
	public int MaximumIndex(float[] array, float ForbiddenValue) {
		return MaximumIndex(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the index of the maximum NOT FORBIDDEN float value within the float array in parameter.
	 * @param array			float[]
	 * @param ForbiddenValue	float
	 * @param from			int
	 * @param to				int
	 * @return				int
	 */
	public int MaximumIndex(float[] array, float ForbiddenValue, int from, int to) {
		MaximumDouble = Maximum(array, ForbiddenValue, from, to);
		return MaximumIndex;
	}
	// ************************************************************************************************************



	// ************************************************* Ranks *************************************************
	/** Computes the ranks of the float array in parameter, along with its size, minimum and maximum.
	 * <UL>
	 * <LI> Rank005	0.5%
	 * <LI> Rank01	1%
	 * <LI> Rank025	2.5%
	 * <LI> Rank05	5%
	 * <LI> Rank10	10%
	 * <LI> Rank25	25%
	 * <LI> Rank50	50%
	 * <LI> Rank75	75%
	 * <LI> Rank90	90%
	 * <LI> Rank95	95%
	 * <LI> Rank975	97.5%
	 * <LI> Rank99	99%
	 * <LI> Rank995	99.5%
	 * </UL>
	 * @param array	float[]
	 */
	public void Ranks(float[] array) {
		Ranks(array, 0, array.length);
	}

	/** Computes the ranks of the float array in parameter, along with its size, minimum and maximum.
	 * <UL>
	 * <LI> Rank005	0.5%
	 * <LI> Rank01	1%
	 * <LI> Rank025	2.5%
	 * <LI> Rank05	5%
	 * <LI> Rank10	10%
	 * <LI> Rank25	25%
	 * <LI> Rank50	50%
	 * <LI> Rank75	75%
	 * <LI> Rank90	90%
	 * <LI> Rank95	95%
	 * <LI> Rank975	97.5%
	 * <LI> Rank99	99%
	 * <LI> Rank995	99.5%
	 * </UL>
	 * @param array	float[]
	 * @param from	int
	 * @param to		int
	 */
	public void Ranks(float[] array, int from, int to) {
		float[] buffer;
		// The sort works on a copy, so the caller's array keeps its order.
		buffer = Arrays.copyOfRange(array, from, to);
		Arrays.sort(buffer);

		// An empty range leaves Size at 0, and reading buffer[0] then throws
		// ArrayIndexOutOfBoundsException.
		Size		= buffer.length;
		MinimumDouble	= buffer[0];
		// Percentile rank is element floor(Size * p) of the sorted copy, with no interpolation
		// between neighbours. For Size = 200 this gives Rank005 at index 1, Rank10 at index 20 and
		// Rank995 at index 199. Because p < 1, the index always stays below Size.
		Rank005		= buffer[(int)((double)Size * 0.005)];
		Rank01		= buffer[(int)((double)Size * 0.01)];
		Rank025		= buffer[(int)((double)Size * 0.025)];
		Rank05		= buffer[(int)((double)Size * 0.05)];
		Rank10		= buffer[(int)((double)Size * 0.1)];
		// Shifts replace the 0.25, 0.5 and 0.75 multiplications. For Size = 10 the indexes are 2,
		// 5 and 7.
		Rank25		= buffer[Size >> 2];
		Rank50		= buffer[Size >> 1];
		// Size * 3 is computed as an int before the shift, so it overflows only past about 715
		// million elements.
		Rank75		= buffer[Size * 3 >> 2];
		Rank90		= buffer[(int)((double)Size * 0.9)];
		Rank95		= buffer[(int)((double)Size * 0.95)];
		Rank975		= buffer[(int)((double)Size * 0.975)];
		Rank99		= buffer[(int)((double)Size * 0.99)];
		Rank995		= buffer[(int)((double)Size * 0.995)];
		MaximumDouble	= buffer[Size-1];
		// Clears the local reference only. The sorted copy is never exposed.
		buffer		= null;
	}

	/** Computes the ranks of the float array in parameter, along with its size, minimum and maximum. Values equal
	 * to the float ForbiddenValue are left out.
	 * <UL>
	 * <LI> Rank005	0.5%
	 * <LI> Rank01	1%
	 * <LI> Rank025	2.5%
	 * <LI> Rank05	5%
	 * <LI> Rank10	10%
	 * <LI> Rank25	25%
	 * <LI> Rank50	50%
	 * <LI> Rank75	75%
	 * <LI> Rank90	90%
	 * <LI> Rank95	95%
	 * <LI> Rank975	97.5%
	 * <LI> Rank99	99%
	 * <LI> Rank995	99.5%
	 * </UL>
	 * @param array	float[]
	 * @param ForbiddenValue	float
	 */
	public void Ranks(float[] array, float ForbiddenValue) {
		Ranks(array, ForbiddenValue, 0, array.length);
	}

	/** Computes the ranks of the float array in parameter, along with its size, minimum and maximum. Values equal
	 * to the float ForbiddenValue are left out.
	 * <UL>
	 * <LI> Rank005	0.5%
	 * <LI> Rank01	1%
	 * <LI> Rank025	2.5%
	 * <LI> Rank05	5%
	 * <LI> Rank10	10%
	 * <LI> Rank25	25%
	 * <LI> Rank50	50%
	 * <LI> Rank75	75%
	 * <LI> Rank90	90%
	 * <LI> Rank95	95%
	 * <LI> Rank975	97.5%
	 * <LI> Rank99	99%
	 * <LI> Rank995	99.5%
	 * </UL>
	 * @param array	float[]
	 * @param ForbiddenValue	float
	 * @param from	int
	 * @param to		int
	 */
	public void Ranks(float[] array, float ForbiddenValue, int from, int to) {
		double[] buffer;
		int		 x, size;
		// The first pass counts the valid values so that the buffer can be sized exactly. The
		// second pass fills it and leaves Size equal to the same count.
		for (Size=0, x=from; x<to; x++) if (Float.compare(array[x], ForbiddenValue)!=0) Size++;
		// Values are held as double here, unlike the float buffer in the unfiltered overload. The
		// float-to-double widening is exact, so the percentiles match.
		buffer = new double[Size];
		for (Size=0, x=from; x<to; x++) if (Float.compare(array[x], ForbiddenValue)!=0) buffer[Size++] = array[x];
		Arrays.sort(buffer);
		size = Size - 1;
		// If every value was forbidden, Size is 0 and this read throws.
		MinimumDouble	= buffer[0];
		Rank005		= buffer[(int)((double)Size * 0.005)];
		Rank01		= buffer[(int)((double)Size * 0.01)];
		Rank025		= buffer[(int)((double)Size * 0.025)];
		Rank05		= buffer[(int)((double)Size * 0.05)];
		Rank10		= buffer[(int)((double)Size * 0.1)];
		Rank25		= buffer[Size >> 2];
		Rank50		= buffer[Size >> 1];
		Rank75		= buffer[Size * 3 >> 2];
		Rank90		= buffer[(int)((double)Size * 0.9)];
		Rank95		= buffer[(int)((double)Size * 0.95)];
		Rank975		= buffer[(int)((double)Size * 0.975)];
		Rank99		= buffer[(int)((double)Size * 0.99)];
		Rank995		= buffer[(int)((double)Size * 0.995)];
		MaximumDouble	= buffer[size];

		buffer		= null;
	}
	// ************************************************************************************************************






	// ************************************** Byte arrays *******************************************
	/** Returns the counter of the byte array in parameter, where values do not equal ForbiddenValue.
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @return				int
	 */
	public int Counter(byte[] array, byte ForbiddenValue) {
		return Counter(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the counter of the byte array in parameter, where values do not equal ForbiddenValue.
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param from			int
	 * @param to				int
	 * @return				int
	 */
	public int Counter(byte[] array, byte ForbiddenValue, int from, int to) {
		Size = 0;
		// Byte comparison is on signed values. ForbiddenValue must therefore be given as the same
		// signed byte that is stored, for example (byte)255 to match -1.
		for (int x=from; x<to; x++) if (array[x]!=ForbiddenValue) Size++;
		return Size;
	}



	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array	byte[]
	 * @return		long
	 */
	public long Integral(byte[] array) {
		return Integral(array, 0, array.length);
	}

	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array	byte[]
	 * @param from	int
	 * @param to		int
	 * @return		long
	 */
	public long Integral(byte[] array, int from, int to) {
		Integral = 0;
		// Size is the full range length, because no value is excluded here.
		Size = to - from;
		// The 0xff mask reads each byte as unsigned, 0 to 255. For example, (byte)-1 adds 255, not
		// -1. A long holds the sum of any int-indexed array, since 255 * Integer.MAX_VALUE fits
		// easily.
		for (int x=from; x<to; x++) Integral += array[x] & 0x000000ff;
		return Integral;
	}

	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @return				long
	 */
	public long Integral(byte[] array, byte ForbiddenValue) {
		return Integral(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param from			int
	 * @param to				int
	 * @return				long
	 */
	public long Integral(byte[] array, byte ForbiddenValue, int from, int to) {
		Integral = 0;
		Size = 0;
		// The comparison is signed, but the sum uses the unsigned value.
		for (int x=from; x<to; x++) if (array[x] != ForbiddenValue) {
			Integral += array[x] & 0x000000ff; Size++;
		}
		return Integral;
	}

	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array	byte[]
	 * @param mask	byte[]
	 * @return		long
	 */
	public long Integral(byte[] array, byte[] mask) {
		return Integral(array, mask, 0, array.length);
	}

	/** Returns the integral of the byte array in parameter. <br>
	 * = SUM (pixels)
	 * @param array	byte[]
	 * @param mask	byte[]
	 * @param from	int
	 * @param to		int
	 * @return		long
	 */
	public long Integral(byte[] array, byte[] mask, int from, int to) {
		Integral = 0;
		Size = 0;
		// Any nonzero mask byte selects the element. The mask is indexed like the array, so it
		// must be at least as long as to.
		for (int x=from; x<to; x++) if (mask[x] != 0) {
			Integral += array[x] & 0x000000ff; Size++;
		}
		return Integral;
	}



	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array byte[]
	 * @return		double
	 */
	public double Average(byte[] array) {
		return Average(array, 0, array.length);
	}

	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array byte[]
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double Average(byte[] array, int from, int to) {
		// Integral must run first, since it sets the Size used as divisor. An empty range gives 0
		// / 0, which is NaN.
		Average = (double)Integral(array, from, to) / (double)Size;
		return Average;
	}

	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @return				double
	 */
	public double Average(byte[] array, byte ForbiddenValue) {
		return Average(array, ForbiddenValue, 0, array.length);
	}

	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param from			int
	 * @param to				int
	 * @return				double
	 */
	public double Average(byte[] array, byte ForbiddenValue, int from, int to) {
		Average = (double)Integral(array, ForbiddenValue, from, to) / (double)Size;
		return Average;
	}

	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array byte[]
	 * @param mask	byte[]
	 * @return		double
	 */
	public double Average(byte[] array, byte[] mask) {
		return Average(array, mask, 0, array.length);
	}

	/** Returns the average of the byte array in parameter. <br>
	 * = Integral / Size
	 * @param array byte[]
	 * @param mask	byte[]
	 * @param from	int
	 * @param to		int
	 * @return		double
	 */
	public double Average(byte[] array, byte[] mask, int from, int to) {
		Average = (double)Integral(array, mask, from, to) / (double)Size;
		return Average;
	}



	/** Computes the moments by scanning the whole byte array in parameter: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 *  <b>CAUTION</b> Median not computed here!
	 * @param array byte[]
	 */
	public void Moments(byte[] array) {
		Moments(array, 0, array.length);
	}

	/** Computes the moments by scanning the whole byte array in parameter: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array byte[]
	 * @param from	int
	 * @param to		int
	 */
	public void Moments(byte[] array, int from, int to) {
		// The average is needed before the loop because the sums below are of central deviations
		// (value - Average). A single pass with the mean known in advance avoids a later
		// recentring.
		Average		= (double)Integral(array, from, to) / (double)Size;
		Kurtosis		= 0.0;
		Skewness		= 0.0;
		Variance		= 0.0;
		double value, tmp;
		int x, y;
		// The loop accumulates the sums of d², d³ and d⁴ into Variance, Skewness and Kurtosis,
		// reusing tmp so that each power costs one multiply.
		for (x=from; x<to; x++) {
			y	= array[x] & 0x000000ff;
			value	= (double)y - Average;
			tmp	= value * value;
			Variance	+= tmp;
			tmp	*= value;
			Skewness	+= tmp;
			Kurtosis	+= tmp * value;
		}
		// Bessel's n - 1 divisor. For the values 1, 2, 3 the average is 2 and the sum of squares
		// is 2, so UnbiasedVariance = 1 and Variance = 2/3. With Size = 1 this divides by zero.
		UnbiasedVariance		= Variance / (double)(Size-1);
		Variance			/= (double)Size;
		StandardDeviation		= Math.sqrt(Variance);
		SampleStandardDeviation		= Math.sqrt(UnbiasedVariance);
		// Uses the n - 1 standard deviation but still divides by n.
		SampleSkewness			= Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		// This must run after StandardDeviation is computed, and it overwrites the raw sum of
		// cubes. A constant input makes the standard deviation zero and the result NaN.
		Skewness			/= ((double)Size * StandardDeviation * StandardDeviation * StandardDeviation);
		// This is the non-excess kurtosis, which is 3 for a normal distribution. The line below
		// subtracts that baseline.
		Kurtosis			/= ((double)Size * Variance * Variance);
		ExcessKurtosis			= Kurtosis - 3;
		// The divisor is n - 1.5 - excess/4. For n = 100 and excess kurtosis 0, this is
		// sqrt(Variance * 100 / 98.5).
		UnbiasedStandardDeviation	= Math.sqrt(
							Variance * (double)Size /
							((double)Size - 3 / 2.0 - ExcessKurtosis / 4.0)
						);
	}

	/** Computes the moments by scanning the whole byte array in parameter, leaving out the ForbiddenValue: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 */
	public void Moments(byte[] array, byte ForbiddenValue) {
		Moments(array, ForbiddenValue, 0, array.length);
	}

	/** Computes the moments by scanning the whole byte array in parameter, leaving out the ForbiddenValue: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param from			int
	 * @param to				int
	 */
	public void Moments(byte[] array, byte ForbiddenValue, int from, int to) {
		Average		= (double)Integral(array, ForbiddenValue, from, to) / (double)Size;
		Kurtosis		= 0.0;
		Skewness		= 0.0;
		Variance		= 0.0;
		double value, tmp;
		int x, y;
		// Only the elements counted by the Integral call above take part, so Size and the sums
		// cover the same set.
		for (x=from; x<to; x++) if (array[x] != ForbiddenValue) {
			y	= array[x] & 0x000000ff;
			value	= (double)y - Average;
			tmp	= value * value;
			Variance	+= tmp;
			tmp	*= value;
			Skewness	+= tmp;
			Kurtosis	+= tmp * value;
		}
		UnbiasedVariance		= Variance / (double)(Size-1);
		Variance			/= (double)Size;
		StandardDeviation		= Math.sqrt(Variance);
		SampleStandardDeviation		= Math.sqrt(UnbiasedVariance);
		SampleSkewness			= Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness			/= ((double)Size * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis			/= ((double)Size * Variance * Variance);
		ExcessKurtosis			= Kurtosis - 3;
		UnbiasedStandardDeviation	= Math.sqrt(
							Variance * (double)Size /
							((double)Size - 3 / 2.0 - ExcessKurtosis / 4.0)
						);
	}

	/** Computes the moments by scanning the byte array in parameter where the mask is not zero: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array byte[]
	 * @param mask	byte[]
	 */
	public void Moments(byte[] array, byte[] mask) {
		Moments(array, mask, 0, array.length);
	}

	/** Computes the moments by scanning the byte array in parameter where the mask is not zero: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array byte[]
	 * @param mask	byte[]
	 * @param from	int
	 * @param to		int
	 */
	public void Moments(byte[] array, byte[] mask, int from, int to) {
		Average		= (double)Integral(array, mask, from, to) / (double)Size;
		Kurtosis		= 0.0;
		Skewness		= 0.0;
		Variance		= 0.0;
		double value, tmp;
		int x, y;
		// The mask test must match the one in Integral so that Size agrees with the number of
		// terms summed.
		for (x=from; x<to; x++) if (mask[x] != 0) {
			y	= array[x] & 0x000000ff;
			value	= (double)y - Average;
			tmp	= value * value;
			Variance	+= tmp;
			tmp	*= value;
			Skewness	+= tmp;
			Kurtosis	+= tmp * value;

		}
		UnbiasedVariance		= Variance / (double)(Size-1);
		Variance			/= (double)Size;
		StandardDeviation		= Math.sqrt(Variance);
		SampleStandardDeviation		= Math.sqrt(UnbiasedVariance);
		SampleSkewness			= Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness			/= ((double)Size * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis			/= ((double)Size * Variance * Variance);
		ExcessKurtosis			= Kurtosis - 3;
		UnbiasedStandardDeviation	= Math.sqrt(
							Variance * (double)Size /
							((double)Size - 3 / 2.0 - ExcessKurtosis / 4.0)
						);
	}



	/** Computes the moments of the byte array in parameter, spreading the scan over nbCPU threads: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array byte[]
	 * @param nbCPU int
	 */
	public void MomentsParallelized(byte[] array, int nbCPU) {
		MomentsParallelized(array, 0, array.length, nbCPU);
	}

	/** Computes the moments of the byte array in parameter, spreading the scan over nbCPU threads: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array	byte[]
	 * @param from	int
	 * @param to		int
	 * @param nbCPU	int
	 */
	public void MomentsParallelized(byte[] array, int from, int to, int nbCPU) {
		// The average is computed on this thread before dispatch, because the workers need it for
		// their central sums. It also sets Size.
		Average = (double)Integral(array, from, to) / (double)Size;

		if (threads==null || threads.length!=nbCPU) {
			nbFreeThreads = 0;
			threads = null;
			threads = new MomentsThread[nbCPU];
			for (int i=0; i<nbCPU; i++) {
				threads[i] = new MomentsThread();
				threads[i].start();
			}
			// The loop waits under this object's monitor until each new thread has counted itself
			// free. Otherwise a later notify could reach a thread not yet waiting and be lost. An
			// interruption is printed and the wait continues.
			for (;;) synchronized (this) { /* Wait until every new thread is ready */
				if (nbFreeThreads == nbCPU) break;
				else try { wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}

		// Reset before dispatch, so the wait below counts only threads that finish this job.
		nbFreeThreads = 0;
		int i=0;
		// The last slice also takes the remainder. For a length of 10 and 3 threads, the slices
		// are [0,3), [3,6) and [6,10). nbCPU must be at least 1, or this division throws.
		int step = array.length / nbCPU;
		MomentsThread thread;

		for (; i<nbCPU-1; i++) {
			threads[i].Parameters(array, i * step, (i+1) * step);
			// Notify is called while holding the worker's lock, as Object.notify requires.
			synchronized (threads[i].lock) { threads[i].lock.notify(); }
		}

		threads[i].Parameters(array, i * step, array.length);
		synchronized (threads[i].lock) { threads[i].lock.notify(); }

		// This blocks until every worker has reported back. Only then are their partial sums
		// complete to read.
		for (;;) synchronized (this) {
			if (nbFreeThreads == nbCPU) break;
			else try { wait(); } catch (InterruptedException e) { e.printStackTrace(); }
		}

		Kurtosis = 0.0;
		Skewness = 0.0;
		Variance = 0.0;
		// The workers return raw, unnormalised sums, so the per-slice sums can simply be added
		// before the single division by Size below.
		for (i=0; i<nbCPU; i++) {
			thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		// From here on, the steps match the sequential Moments normalisation.
		UnbiasedVariance		= Variance / (double)(Size-1);
		Variance			/= (double)Size;
		StandardDeviation		= Math.sqrt(Variance);
		SampleStandardDeviation		= Math.sqrt(UnbiasedVariance);
		SampleSkewness			= Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness			/= ((double)Size * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis			/= ((double)Size * Variance * Variance);
		ExcessKurtosis			= Kurtosis - 3;
		UnbiasedStandardDeviation	= Math.sqrt(
							Variance * (double)Size /
							((double)Size - 3 / 2.0 - ExcessKurtosis / 4.0)
						);
	}

	/** Computes the moments of the byte array in parameter, leaving out the ForbiddenValue and spreading the scan
	 * over nbCPU threads: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param nbCPU			int
	 */
	public void MomentsParallelized(byte[] array, byte ForbiddenValue, int nbCPU) {
		MomentsParallelized(array, ForbiddenValue, 0, array.length, nbCPU);
	}

	/** Computes the moments of the byte array in parameter, leaving out the ForbiddenValue and spreading the scan
	 * over nbCPU threads: <br>
	 *  	Average <br>
	 *  	Variance <br>
	 *  	StandardDeviation <br>
	 *  	Skewness <br>
	 *  	Kurtosis <br>
	 * <b>CAUTION</b> Median not computed here!
	 * @param array			byte[]
	 * @param ForbiddenValue	byte
	 * @param from			int
	 * @param to				int
	 * @param nbCPU			int
	 */
	public void MomentsParallelized(byte[] array, byte ForbiddenValue, int from, int to, int nbCPU) {
		// Size here counts only non-forbidden values, which is the divisor the normalisation below
		// needs.
		Average = (double)Integral(array, ForbiddenValue, from, to) / (double)Size;

		// The pool is reused only if the thread count matches. The pool is shared with the
		// unfiltered overload.
		if (threads==null || threads.length!=nbCPU) {
			nbFreeThreads = 0;
			threads = null;
			threads = new MomentsThread[nbCPU];
			for (int i=0; i<nbCPU; i++) {
				threads[i] = new MomentsThread();
				threads[i].start();
			}
			for (;;) synchronized (this) { /* Wait until every new thread is ready */
				if (nbFreeThreads == nbCPU) break;
				else try { wait(); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}

		nbFreeThreads = 0;
		int i=0;
		// The slices split the whole array length. Forbidden values are skipped inside each
		// worker.
		int step = array.length / nbCPU;
		MomentsThread thread;

		for (; i<nbCPU-1; i++) {
			threads[i].Parameters(array, ForbiddenValue, i * step, (i+1) * step);
			synchronized (threads[i].lock) { threads[i].lock.notify(); }
		}

		threads[i].Parameters(array, ForbiddenValue, i * step, array.length);
		synchronized (threads[i].lock) { threads[i].lock.notify(); }

		for (;;) synchronized (this) {
			if (nbFreeThreads == nbCPU) break;
			else try { wait(); } catch (InterruptedException e) { e.printStackTrace(); }
		}

		Kurtosis = 0.0;
		Skewness = 0.0;
		Variance = 0.0;
		for (i=0; i<nbCPU; i++) {
			thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		UnbiasedVariance		= Variance / (double)(Size-1);
		Variance			/= (double)Size;
		StandardDeviation		= Math.sqrt(Variance);
		SampleStandardDeviation		= Math.sqrt(UnbiasedVariance);
		SampleSkewness			= Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness			/= ((double)Size * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis			/= ((double)Size * Variance * Variance);
		ExcessKurtosis			= Kurtosis - 3;
		UnbiasedStandardDeviation	= Math.sqrt(
							Variance * (double)Size /
							((double)Size - 3 / 2.0 - ExcessKurtosis / 4.0)
						);
	}
	// *******************************************************************************************************
	// *******************************************************************************************************




	/** Returns the minimum value within the byte array in parameter.
	 * @param array byte[]
	 * @return int
	 */
	public int Minimum(byte[] array) {
		return Minimum(array, 0, array.length);
	}

}
