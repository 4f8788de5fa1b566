package belnoZa;

import java.util.Arrays;

public final class ArrayFeatures
{
	// ========================================================================
	// integer values and results
	
	/**
	 * integral of array, integer result
	 */
	private long Integral = -1;
	
	/**
	 * integral of array, double result
	 */
	private double IntegralDouble = -1.0d;
	
	/**
	 * integral of abs(array), integer result
	 */
	private long IntegralAbs = -1;
	
	/**
	 * Integral of abs(array), double result
	 */
	private double IntegralAbsDouble = -1.0d;
	
	/**
	 * number of elements in the array
	 */
	private int Size = 0;
	
	/**
	 * average
	 */
	private double Average = 0.0d;
	
	/**
	 * Variance
	 */
	private double Variance = 0.0d;
	
	/**
	 * Unbiased (sample) variance
	 */
	private double UnbiasedVariance = 0.0d;
	
	/**
	 * Standard Deviation
	 */
	private double StandardDeviation = 0.0d;
	
	/**
	 * Sample standard deviation (square root of the unbiased variance)
	 */
	private double SampleStandardDeviation = 0.0d;
	
	/**
	 * Estimated unbiased standard deviation (corrected with the excess kurtosis)
	 */
	private double UnbiasedStandardDeviation = 0.0d;
	
	/**
	 * Kurtosis (tailedness of probability distribution)
	 */
	private double Kurtosis = 0.0d;
	
	/**
	 * Excess Kurtosis (kurtosis minus 3.0)
	 */
	private double ExcessKurtosis = 0.0d;
	
	/**
	 * Skewness
	 */
	private double Skewness = 0.0d;
	
	/**
	 * Sample skewness
	 */
	private double SampleSkewness = 0.0d;
	
	/**
	 * contrast of array: (max - min) / average
	 */
	private double Contrast = 0.0d;
	
	/**
	 * Michelson contrast indicator
	 */
	private double Michelson = 0.0d;
	
	/**
	 * Minimum
	 */
	private int Minimum = 0;
	
	/**
	 * Minimum, double value
	 */
	private double MinimumDouble = 0.0d;
	
	/**
	 * maximum
	 */
	private int Maximum = 0;
	
	/**
	 * Maximum, double value
	 */
	private double MaximumDouble = 0.0d;
	
	/**
	 * minimum location, integer index
	 */
	private int MinimumIndex = 0;
	
	/**
	 * maximum location, integer index
	 */
	private int MaximumIndex = 0;
	
	/**
	 * ranks: 0.5 of ranks
	 */
	private double Rank005 = 0.0d;
	
	/**
	 * ranks: 1.0 of ranks
	 */
	private double Rank01 = 0.0d;
	
	/**
	 * ranks: 2.5 of ranks
	 */
	private double Rank025 = 0.0d;
	
	/**
	 * ranks: 5.0 of ranks
	 */
	private double Rank05 = 0.0d;
	
	/**
	 * ranks: 10.0 of ranks
	 */
	private double Rank10 = 0.0d;
	
	/**
	 * ranks: 25.0 of ranks
	 */
	private double Rank25 = 0.0d;
	
	/**
	 * ranks: 50.0 of ranks
	 */
	private double Rank50 = 0.0d;
		
	/**
	 * ranks: 75.0 of ranks
	 */
	private double Rank75 = 0.0d;
	
	/**
	 * ranks: 90.0 of ranks
	 */
	private double Rank90 = 0.0d;
	
	/**
	 * ranks: 95.0 of ranks
	 */
	private double Rank95 = 0.0d;
	
	/**
	 * ranks: 97.5 of ranks
	 */
	private double Rank975 = 0.0d;
	
	/**
	 * ranks: 99.0 of ranks
	 */
	private double Rank99 = 0.0d;
	
	/**
	 * ranks: 99.5 of ranks
	 */
	private double Rank995 = 0.0d;
	
	
	/**
	 * number of worker threads currently waiting for work
	 */
	private int nbFreeThreads = 0;
	
	/**
	 * worker threads for parallelized computations
	 */
	private MomentsThread[] threads = null;
	
	// ========================================================================
	// computation
	
	/** compute min and record its position, on whole array
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 **/
	public int MinimumIndex (double array[], double ForbiddenValue)
	{
		return (MinimumIndex (array, ForbiddenValue, 0, array.length));
	}
	
	/** compute min and record its position, on a sub-array
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 **/
	public int MinimumIndex (double array[], double ForbiddenValue, int from, int to)
	{
		// The index is read from the MinimumIndex field, which the Minimum call updates as a side
		// effect.
		MinimumDouble = Minimum (array, ForbiddenValue, from, to);
		return (MinimumIndex);
	}
	
	/** compute max value
	 * @param array input
	 **/
	public double Maximum (double array[])
	{
		return (Maximum (array, 0, array.length));
	}
	
	/** compute max value on sub-array
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 **/
	public double Maximum (double array[], int from, int to)
	{
		// The range must hold at least one element: array[from] is read without a check. Ties keep
		// the first index because the test uses strict <.
		MaximumIndex = from;
		MaximumDouble = array[from];
		for (int x = from + 1; x < to; x++)
		{
			if (MaximumDouble < array[x])
			{
				MaximumDouble = array[x];
				MaximumIndex  = x;
			}
		}
		return (MaximumDouble);
	}
	
	/** compute max value, ignoring an "unused/flag" value
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 **/
	public double Maximum (double array[], double ForbiddenValue)
	{
		return (Maximum (array, ForbiddenValue, 0, array.length));
	}
	
	/** compute max value on sub-array, ignoring an "unused/flag" value
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (exeluded)
	 **/
	public double Maximum (double array[], double ForbiddenValue, int from, int to)
	{
		int x = from;
		MaximumIndex  = -1;
		MaximumDouble = -Double.MAX_VALUE;
		
		// Leading forbidden entries are skipped so that the first kept value seeds the maximum.
		// Seeding from a flag value could let it win.
		while ((x < to) && (Double.compare (array[x], ForbiddenValue) == 0)) // first value encountered
		{
			x++;
		}
		// If every element in the range is forbidden, or the range is empty, this throws instead
		// of returning -Double.MAX_VALUE.
		if (x < to)
		{
			MaximumDouble = array[x];
			MaximumIndex  = x;
			for (x++; x < to; x++)
			{
				// Double.compare matches NaN to NaN and tells 0.0 from -0.0, so a NaN flag can be
				// excluded.
				if ((Double.compare (array[x], ForbiddenValue) != 0) && (MaximumDouble < array[x]))
				{
					MaximumDouble = array[x];
					MaximumIndex  = x;
				}
			}
			return (MaximumDouble);
		} else 
		{
			throw (new IllegalStateException ("No valid value found."));
		}
	}
	
	/** compute maximum location (index within array)
	 * @param array input
	 **/
	public int MaximumIndex (double array[])
	{
		return (MaximumIndex (array, 0, array.length));
	}
	
	/** compute maximum location (index within sub-array)
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 **/
	public int MaximumIndex (double array[], int from, int to)
	{
		// The index is read from the MaximumIndex field, which the Maximum call sets.
		MaximumDouble = Maximum (array, from, to);
		return (MaximumIndex);
	}
	
	/** compute maximum location (index within array), ignoring an "unused/flag" value
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 **/
	public int MaximumIndex (double array[], double ForbiddenValue)
	{
		return (MaximumIndex (array, ForbiddenValue, 0, array.length));
	}
	
	/** compute maximum location (index within sub-array), ignoring an "unused/flag" value
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (exeluded)
	 **/
	public int MaximumIndex (double array[], double ForbiddenValue, int from, int to)
	{
		// When every value is forbidden, the exception from Maximum propagates and no index is
		// returned.
		MaximumDouble = Maximum (array, ForbiddenValue, from, to);
		return (MaximumIndex);
	}
	
	/**
	 * Compute ranks
	 * @param array input array 
	 */
	public void Ranks (double array[])
	{
		Ranks (array, 0, array.length);
	}
	
	/** 
	 * Compute ranks
	 * @param array input array
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public void Ranks (double array[], int from, int to)
	{
		// The input is copied before sorting, so the caller's array order is left unchanged.
		double buffer[] = Arrays.copyOfRange (array, from, to);
		Arrays.sort (buffer);
		Size  = buffer.length;
		MinimumDouble = buffer[0];
		// Indices are truncated. Example: Size 200 gives Rank005 at index 1 and Rank995 at index
		// 199, which is the last element. A Size of 0 throws when buffer[0] is read.
		Rank005 = buffer[(int) (Size * 0.005d)];
		Rank01  = buffer[(int) (Size * 0.01d)];
		Rank025 = buffer[(int) (Size * 0.025d)];
		Rank05  = buffer[(int) (Size * 0.05d)];
		Rank10  = buffer[(int) (Size * 0.1d)];
		// The shifts give floor(Size/4), floor(Size/2) and floor(3*Size/4). Example: Size 10 gives
		// indices 2, 5 and 7.
		Rank25  = buffer[(Size >> 2)];
		Rank50  = buffer[(Size >> 1)];
		Rank75  = buffer[((3 * Size) >> 2)];
		Rank90  = buffer[(int) (Size * 0.9d)];
		Rank95  = buffer[(int) (Size * 0.95d)];
		Rank975 = buffer[(int) (Size * 0.975d)];
		Rank99  = buffer[(int) (Size * 0.99d)];
		Rank995 = buffer[(int) (Size * 0.995d)];
		MaximumDouble = buffer[Size - 1];
		buffer = null;
	}
	
	/** 
	 * Compute ranks
	 * @param array input array
	 * @param ForbiddenValue value to exclude (for example used flag)
	 */
	public void Ranks (double array[], double ForbiddenValue)
	{
		Ranks (array, ForbiddenValue, 0, array.length);
	}
	
	/** 
	 * Compute ranks
	 * @param array input array
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public void Ranks (double array[], double ForbiddenValue, int from, int to)
	{
		// A first pass counts the kept values so that the buffer can be sized exactly. A second
		// pass then fills it.
		Size  = 0;
		for (int x = from; x < to; x++)
		{
			if (!(Double.compare (array[x], ForbiddenValue) == 0))
			{
				Size++;
			}
		}
		double buffer[] = new double[Size];
		Size = 0;
		for (int x = from; x < to; x++)
		{
			if (!(Double.compare (array[x], ForbiddenValue) == 0))
			{
				buffer[Size++] = array[x];
			}
		}
		Arrays.sort (buffer);
		// From here on some ranks are scaled by Size - 1 and others by Size. Example: Size 11
		// gives Rank50 at index 5 and Rank995 at index 10.
		int size = Size - 1;
		MinimumDouble = buffer[0];
		Rank005 = buffer[(int) (Size * 0.005d)];
		Rank01  = buffer[(int) (Size * 0.01d)];
		Rank025 = buffer[(int) (Size * 0.025d)];
		Rank05  = buffer[(int) (size * 0.05d)];
		Rank10  = buffer[(int) (size * 0.1d)];
		Rank25  = buffer[(int) (size * 0.25d)];
		Rank50  = buffer[(size >> 1)];
		Rank75  = buffer[(int) (size * 0.75d)];
		Rank90  = buffer[(int) (size * 0.9d)];
		Rank95  = buffer[(int) (size * 0.95d)];
		Rank975 = buffer[(int) (Size * 0.975d)];
		Rank99  = buffer[(int) (Size * 0.99d)];
		Rank995 = buffer[(int) (Size * 0.995d)];
		// This is the last sorted element. If every value is forbidden, the buffer is empty and
		// buffer[0] above throws.
		MaximumDouble = buffer[size];
		buffer = null;
	}
	
	/**
	 * Compute contrast of array = (max - min) / average
	 * @param array input
	 * @return contrast
	 */
	public double Contrast (double array[])
	{
		return (Contrast (array, 0, array.length));
	}
	
	/**
	 * Compute contrast of sub-array = (max - min) / average
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return contrast
	 */
	public double Contrast (double array[], int from, int to)
	{
		// The three calls are evaluated left to right, and each overwrites shared fields. After
		// the call, Size and Average reflect the last call.
		Contrast = (Maximum (array, from, to) - Minimum (array, from, to)) / Average (array, from, to);
		return (Contrast);
	}
	
	/**
	 * Compute contrast of array = (max - min) / average
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @return contrast
	 */
	public double Contrast (double array[], double ForbiddenValue)
	{
		return (Contrast (array, ForbiddenValue, 0, array.length));
	}
	
	/**
	 * Compute contrast of sub-array = (max - min) / average
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return contrast
	 */
	public double Contrast (double array[], double ForbiddenValue, int from, int to)
	{
		// Each of the three calls rescans the range and skips forbidden values on its own. A range
		// with only forbidden values throws in Maximum.
		Contrast = (Maximum (array, ForbiddenValue, from, to) - Minimum (array, ForbiddenValue, from, to)) / Average (array, ForbiddenValue, from, to);
		return (Contrast);
	}
	
	/**
	 * Compute Michelson contrast indicator: (max - min) / (max + min)
	 * @param array input
	 * @return Michelson indicator
	 */
	public double Michelson (double array[])
	{
		return (Michelson (array, 0, array.length));
	}
	
	/**
	 * Compute Michelson contrast indicator: (max - min) / (max + min)
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return Michelson indicator
	 */
	public double Michelson (double array[], int from, int to)
	{
		double min = Minimum (array, from, to);
		double max = Maximum (array, from, to);
		// If max + min is 0, for example with values symmetric around zero, this yields NaN or an
		// infinity instead of throwing.
		Michelson = (max - min) / (max + min);
		return (Michelson);
	}
	
	/**
	 * Compute Michelson contrast indicator: (max - min) / (max + min)
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @return Michelson indicator
	 */
	public double Michelson (double array[], double ForbiddenValue)
	{
		return (Michelson (array, ForbiddenValue, 0, array.length));
	}
	
	/**
	 * Compute Michelson contrast indicator: (max - min) / (max + min)
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return Michelson indicator
	 */
	public double Michelson (double array[], double ForbiddenValue, int from, int to)
	{
		double min = Minimum (array, ForbiddenValue, from, to);
		double max = Maximum (array, ForbiddenValue, from, to);
		Michelson = (max - min) / (max + min);
		return (Michelson);
	}
	
	/**
	 * Compute Michelson contrast indicator from ranks: (high - low) / (high + low)
	 * @param array input
	 * @param ranksup pair of ranks to use (-1 to -5)
	 * @return Michelson indicator
	 */
	public double MichelsonFromRanks (double array[], int ranksup)
	{
		return (MichelsonFromRanks (array, ranksup, 0, array.length));
	}
	
	/**
	 * Compute Michelson contrast indicator from ranks: (high - low) / (high + low)
	 * @param array input
	 * @param ranksup pair of ranks to use (-1 to -5)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return Michelson indicator
	 */
	public double MichelsonFromRanks (double array[], int ranksup, int from, int to)
	{
		// Ranks also overwrites MinimumDouble, MaximumDouble and Size as a side effect.
		Ranks (array, from, to);
		// The codes run from the widest pair (-1: 0.5/99.5) to the narrowest (-5: 10/90). Any
		// other value throws.
		switch (ranksup)
		{
			case -2:
				Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
				break;
			case -4:
				Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
				break;
			case -5:
				Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
				break;
			case -1:
				Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
				break;
			case -3:
				Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
				break;
			default:
				throw (new IllegalArgumentException ("Rank not supported/unknown."));
		}
		return (Michelson);
	}
	
	/**
	 * Compute Michelson contrast indicator from ranks: (high - low) / (high + low)
	 * @param array input
	 * @param ranksup pair of ranks to use (-1 to -5)
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @return Michelson indicator
	 */
	public double MichelsonFromRanks (double array[], int ranksup, double ForbiddenValue)
	{
		return (MichelsonFromRanks (array, ranksup, ForbiddenValue, 0, array.length));
	}
	
	/**
	 * Compute Michelson contrast indicator from ranks: (high - low) / (high + low)
	 * @param array input
	 * @param ranksup pair of ranks to use (-1 to -5)
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return Michelson indicator
	 */
	public double MichelsonFromRanks (double array[], int ranksup, double ForbiddenValue, int from, int to)
	{
		// The forbidden-value overload of Ranks is used, so flagged entries do not shift the
		// percentiles.
		Ranks (array, ForbiddenValue, from, to);
		switch (ranksup)
		{
			case -2:
				Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
				break;
			case -4:
				Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
				break;
			case -5:
				Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
				break;
			case -1:
				Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
				break;
			case -3:
				Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
				break;
			default:
				throw (new IllegalArgumentException ("Rank not supported/unknown."));
		}
		return (Michelson);
	}
	
	/** compute number of non-"forbiddenValue" elements in vector, from 0 to end of array
	 * @param array data
	 * @param ForbiddenValue value to exclude (for example used flag)
	 */
	public int Counter (float[] array, float ForbiddenValue)
	{
		return (Counter (array, ForbiddenValue, 0, array.length));
	}
	
	/** compute number of non-"forbiddenValue" elements in vector, from "from" to "to"
	 * @param array data
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public int Counter (float[] array, float ForbiddenValue, int from, int to)
	{
		// Size is overwritten here, so a later Average or Moments call must not rely on its
		// previous value.
		Size = 0;
		for (int x = from; x < to; x++)
		{
			if (Float.compare (array[x], ForbiddenValue) != 0)
			{
				Size++;
			}
		}
		return (Size);
	}
	
	/** compute sum of elements in vector, from 0 to end of array, sets IntegralDouble and Size
	 * @param array data
	 * @return integral
	 */
	public double Integral (float[] array)
	{
		return (Integral (array, 0, array.length));
	}
	
	/** compute sum of elements in vector, from "from" to "to"
	 * @param array data
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return integral
	 */
	public double Integral (float[] array, int from, int to)
	{
		// Float values are summed in double, which limits rounding loss over long arrays. Size is
		// set to the full range length, forbidden values included.
		IntegralDouble = 0;
		Size = to - from;
		for (int x = from; x < to; x++)
		{
			IntegralDouble += array[x];
		}
		return (IntegralDouble);
	}
	
	/** compute sum of elements in vector, ignoring "forbiddenValue" elements, from 0 to end of array
	 * @param array data
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @return integral
	 */
	public double Integral (float[] array, float ForbiddenValue)
	{
		return (Integral (array, ForbiddenValue, 0, array.length));
	}
	
	/** compute sum of elements in vector, ignoring "forbiddenValue" elements, from "from" to "to"
	 * @param array data
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return integral
	 */
	public double Integral (float[] array, float ForbiddenValue, int from, int to)
	{
		IntegralDouble = 0;
		Size = 0;
		for (int x = from; x < to; x++)
		{
			if (Float.compare (array[x], ForbiddenValue) != 0)
			{
				IntegralDouble += array[x];
				Size++;
			}
		}
		return (IntegralDouble);
	}
	
	/** compute sum of elements in masked vector, sets Size and IntegralDouble
	 * @param array data
	 * @param mask mask array
	 * @return integral
	 */
	public double Integral (float[] array, float[] mask)
	{
		return (Integral (array, mask, 0, array.length));
	}
	
	/** compute sum of elements in masked vector, sets Size and IntegralDouble
	 * @param array data
	 * @param mask mask array
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return integral
	 */
	public double Integral (float[] array, float[] mask, int from, int to)
	{
		IntegralDouble = 0;
		Size = 0;
		for (int x = from; x < to; x++)
		{
			// The mask is tested with != 0, so any nonzero value, negative ones included, selects
			// the element.
			if (mask[x] != 0)
			{
				IntegralDouble += array[x];
				Size++;
			}
		}
		return (IntegralDouble);
	}
	
	/** compute sum of absolute values of elements in vector, sets IntegralAbsDouble
	 * @param array input
	 * @return absolute integral
	 */
	public double IntegralAbs (float[] array)
	{
		// This always covers the whole array and has no range or forbidden-value overload. Size is
		// not updated.
		IntegralAbsDouble = 0d;
		for (int x = 0; x < array.length; x++)
		{
			IntegralAbsDouble += Math.abs (array[x]);
		}
		return (IntegralAbsDouble);
	}
	
	/**
	 * Average divides by Size as set by the Integral call, so an empty range gives NaN.
	 */
	public double Average (float[] array)
	{
		return (Average (array, 0, array.length));
	}

	public double Average (float[] array, int from, int to)
	{
		Average = Integral (array, from, to) / (Size);
		return (Average);
	}
	
	public double Average (float[] array, float ForbiddenValue)
	{
		return (Average (array, ForbiddenValue, 0, array.length));
	}

	/**
	 * The mean uses only the kept elements. If every element is forbidden, this returns 0/0, which
	 * is NaN.
	 */
	public double Average (float[] array, float ForbiddenValue, int from, int to)
	{
		Average = Integral (array, ForbiddenValue, from, to) / (Size);
		return (Average);
	}
	
	public double Average (float[] array, float[] mask)
	{
		return (Average (array, mask, 0, array.length));
	}

	public double Average (float[] array, float[] mask, int from, int to)
	{
		Average = Integral (array, mask, from, to) / (Size);
		return (Average);
	}
	
	/** compute Average, variance (unbiased), skewness and kurtosis (and maybe others)
	 * on vector 
	 * @param array input
	 */
	public void Moments (float[] array)
	{
		Moments (array, 0, array.length);
	}
	
	/** compute Average, variance (unbiased), skewness and kurtosis (and maybe others)
	 * on vector between elements "from" and "to" 
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public void Moments (float[] array, int from, int to)
	{
		// Integral sets Size to to - from as a side effect, so the mean and every later division
		// share that count. An empty range divides by zero and gives NaN.
		Average = Integral (array, from, to) / (Size);

		double v;
		double tmp;
		Kurtosis = 0f;
		Skewness = 0f;
		Variance = 0f;
		for (int x = from; x < to; x++)
		{
			v = (array[x] - Average);
			tmp = (v * v);
			Variance += tmp;
			// tmp goes from v² to v³ here, so the 4th power below is tmp * v. This saves a
			// multiplication per element.
			tmp *= v;
			Skewness += tmp;
			Kurtosis += (tmp * v);
		}
		// This uses Size - 1 (Bessel correction). With a single element it divides 0 by 0 and
		// gives NaN.
		UnbiasedVariance = (Variance / (double) (Size - 1));
		Variance /= (double) (Size);
		StandardDeviation = Math.sqrt (Variance);
		SampleStandardDeviation = Math.sqrt (UnbiasedVariance);
		// Sample skewness is normalized with the sample standard deviation and must be computed
		// before Skewness is divided in place on the next line.
		SampleSkewness = (Skewness / ((double) (Size) * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation));
		Skewness /= ((double) (Size) * StandardDeviation * StandardDeviation * StandardDeviation);
		// Kurtosis is the 4th central moment over Variance². For a normal distribution this gives
		// 3, which is why 3 is subtracted next.
		Kurtosis /= ((double) (Size) * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3d;
		// The denominator is Size - 1.5 - ExcessKurtosis/4. Example: Size 100 with ExcessKurtosis
		// 0 gives Variance*100/98.5.
		UnbiasedStandardDeviation = Math.sqrt (Variance * Size / (Size - 1.5d - ExcessKurtosis / 4d));
	}
	
	/** compute Average, Variance (unbiased), Skewness and Kurtosis (and maybe others)
	 * on vector 
	 * @param array input
	 * @param ForbiddenValue value to exclude/ignore
	 */
	public void Moments (float[] array, float ForbiddenValue)
	{
		Moments (array, ForbiddenValue, 0, array.length);
	}
	
	/** compute Average, Variance (unbiased), skewness and kurtosis (and maybe others)
	 * on vector between elements "from" and "to" 
	 * @param array input
	 * @param ForbiddenValue value to exclude/ignore
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public void Moments (float[] array, float ForbiddenValue, int from, int to)
	{
		// Size counts only the elements that differ from ForbiddenValue. The loop below applies
		// the same test, so both stay consistent.
		Average = Integral (array, ForbiddenValue, from, to) / (Size);
		double v;
		double tmp;
		Kurtosis = 0f;
		Skewness = 0f;
		Variance = 0f;
		for (int x = from; x < to; x++)
		{
			// Float.compare is used instead of ==, so a NaN flag also matches NaN elements, while
			// 0.0 and -0.0 are treated as different.
			if (Float.compare (array[x], ForbiddenValue) != 0)
			{
				v = (array[x] - Average);
				tmp = (v * v);
				Variance += tmp;
				tmp *= v;
				Skewness += tmp;
				Kurtosis += (tmp * v);
			}
		}
		// The normalization sequence is the same as the unmasked version and relies on the same
		// ordering.
		UnbiasedVariance = (Variance / (double) (Size - 1));
		Variance /= (double) (Size);
		StandardDeviation = Math.sqrt (Variance);
		SampleStandardDeviation = Math.sqrt (UnbiasedVariance);
		SampleSkewness = (Skewness / ((double) (Size) * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation));
		Skewness /= ((double) (Size) * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis /= ((double) (Size) * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3d;
		UnbiasedStandardDeviation = Math.sqrt (Variance * Size / (Size - 1.5d - ExcessKurtosis / 4d));
	}
	
	/** compute Average, variance (unbiased), skewness and kurtosis (and maybe others)
	 * on masked vector 
	 * @param array input
	 * @param mask binary mask (determines used elements, with any values, excluding zeroes)
	 */
	public void Moments (float[] array, float[] mask)
	{
		Moments (array, mask, 0, array.length);
	}
	
	/** compute Average, variance (unbiased), skewness and kurtosis (and maybe others)
	 * on masked vector, between elements "from" and "to" 
	 * @param array input
	 * @param mask binary mask (determines used elements, with any values, excluding zeroes)
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 */
	public void Moments (float[] array, float[] mask, int from, int to)
	{
		// Any nonzero mask entry selects an element. The mask is indexed like the array, so it
		// must be at least as long as to.
		Average = Integral (array, mask, from, to) / (Size);
		double v;
		double tmp;
		Kurtosis = 0f;
		Skewness = 0f;
		Variance = 0f;
		for (int x = from; x < to; x++)
		{
			if (mask[x] != 0)
			{
				v = (array[x] - Average);
				tmp = (v * v);
				Variance += tmp;
				tmp *= v;
				Skewness += tmp;
				Kurtosis += (tmp * v);
			}
		}
		// The normalization sequence is the same as the unmasked version and relies on the same
		// ordering.
		UnbiasedVariance = (Variance / (double) (Size - 1));
		Variance /= (double) (Size);
		StandardDeviation = Math.sqrt (Variance);
		SampleStandardDeviation = Math.sqrt (UnbiasedVariance);
		SampleSkewness = (Skewness / ((double) (Size) * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation));
		Skewness /= ((double) (Size) * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis /= ((double) (Size) * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3d;
		UnbiasedStandardDeviation = Math.sqrt (Variance * Size / (Size - 1.5d - ExcessKurtosis / 4d));
	}
	
	/**
	 * compute moments using worker threads
	 * @param array input
	 * @param nbCPU number of parallelized threads to use
	 */
	public void MomentsParallelized (float[] array, int nbCPU)
	{
		MomentsParallelized (array, 0, array.length, nbCPU);
	}
	
	/**
	 * compute moments using worker threads, the average being taken between elements "from" and "to" 
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @param nbCPU number of parallelized threads to use
	 */
	public void MomentsParallelized (float[] array, int from, int to, int nbCPU)
	{
		// Size is set by Integral to to - from here, so the sums gathered from the worker threads
		// below are divided by that count.
		Average = Integral (array, from, to) / (Size);
		// Workers are kept between calls and are only rebuilt when the requested thread count
		// differs from the pool size. A call with the same nbCPU reuses the started threads.
		if ((threads == null) || (threads.length != nbCPU))
		{
			nbFreeThreads = 0; // indicate thread are going to be (re-)created
			threads = null;
			threads = new MomentsThread[nbCPU];
			for (int i = 0; i < nbCPU; i++)
			{
				threads[i] = new MomentsThread ();
				threads[i].start ();
			}
			// This blocks until nbFreeThreads reaches nbCPU. That keeps work from being handed out
			// before every new worker is waiting for it.
			synchronized (this)
			{
				while (nbFreeThreads != nbCPU)
				{
					try
					{
						wait ();
					} catch (InterruptedException ex)
					{
						ex.printStackTrace ();
					}
				}
			}
		}
		// The counter is cleared before any worker is notified. The wait loop below then counts
		// only the workers that finished this round.
		nbFreeThreads = 0;
		// Segments are cut from the whole array length. Example: length 10 with 3 threads gives
		// step 3 and segments [0,3), [3,6) and [6,10).
		int step = array.length / nbCPU;
		
		for (int i = 0; i < nbCPU - 1; i++)
		{
			threads[i].Parameters (array, i * step, (i + 1) * step);
			synchronized (threads[i].lock)
			{
				threads[i].lock.notify ();
			}
		}
		{ // use last thread for last segment of data
			// The last worker runs to the end of the array, so the remainder of the integer
			// division (1 element in the 10/3 example) is still covered.
			int i = nbCPU - 1;
			threads[i].Parameters (array, i * step, array.length);
			synchronized (threads[i].lock)
			{
				threads[i].lock.notify ();
			}
		}
		
		// wait for threads to finish
		synchronized (this)
		{
			// Partial sums are read only after every worker has reported back. Reading them
			// earlier would mix in results from the previous call.
			while (nbFreeThreads != nbCPU)
			{
				try
				{
					wait ();
				} catch (InterruptedException ex)
				{
					ex.printStackTrace ();
				}
			}
		}
		
		// collect partial results
		Kurtosis = 0f;
		Skewness = 0f;
		Variance = 0f;
		MomentsThread thread;
		// Each worker holds raw sums of the 2nd, 3rd and 4th powers of deviations from Average.
		// They are added up first and normalized once.
		for (int i = 0; i < nbCPU; i++)
		{
			thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		
		// The unbiased variance must be taken before Variance is divided by Size, because both
		// start from the same raw sum.
		UnbiasedVariance = (Variance / (double) (Size - 1));
		Variance /= (double) (Size);
		StandardDeviation = Math.sqrt (Variance);
		SampleStandardDeviation = Math.sqrt (UnbiasedVariance);
		SampleSkewness = (Skewness / ((double) (Size) * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation));
		Skewness /= ((double) (Size) * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis /= ((double) (Size) * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3d;
		UnbiasedStandardDeviation = Math.sqrt (Variance * Size / (Size - 1.5d - ExcessKurtosis / 4d));
	}
	
	/**
	 * compute moments using worker threads, ignoring flag values
	 * @param array input
	 * @param ForbiddenValue flag/placeholder for invalid data
	 * @param nbCPU number of parallelized threads to use
	 */
	public void MomentsParallelized (float[] array, float ForbiddenValue, int nbCPU)
	{
		MomentsParallelized (array, ForbiddenValue, 0, array.length, nbCPU);
	}
	
	/**
	 * compute moments using worker threads, ignoring flag values,
	 * the average being taken between elements "from" and "to" 
	 * @param array input
	 * @param ForbiddenValue flag/placeholder for invalid data
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @param nbCPU number of parallelized threads to use
	 */
	public void MomentsParallelized (float[] array, float ForbiddenValue, int from, int to, int nbCPU)
	{
		// Size here counts only the non-forbidden elements, and that count is used for every
		// normalization below.
		Average = Integral (array, ForbiddenValue, from, to) / (Size);
		if ((threads == null) || (threads.length != nbCPU))
		{
			nbFreeThreads = 0; // indicate thread are going to be (re-)created
			threads = null;
			threads = new MomentsThread[nbCPU];
			for (int i = 0; i < nbCPU; i++)
			{
				threads[i] = new MomentsThread ();
				threads[i].start ();
			}
			synchronized (this)
			{
				while (nbFreeThreads != nbCPU)
				{
					try
					{
						wait ();
					} catch (InterruptedException ex)
					{
						ex.printStackTrace ();
					}
				}
			}
		}
		nbFreeThreads = 0;
		// The same length/nbCPU split as in the unmasked version, with ForbiddenValue passed on so
		// that each worker can skip the flagged elements.
		int step = array.length / nbCPU;
		
		for (int i = 0; i < nbCPU - 1; i++)
		{
			threads[i].Parameters (array, ForbiddenValue, i * step, (i + 1) * step);
			synchronized (threads[i].lock)
			{
				threads[i].lock.notify ();
			}
		}
		{ // use last thread for last segment of data
			int i = nbCPU - 1;
			threads[i].Parameters (array, ForbiddenValue, i * step, array.length);
			synchronized (threads[i].lock)
			{
				threads[i].lock.notify ();
			}
		}
		
		// wait for threads to finish
		synchronized (this)
		{
			while (nbFreeThreads != nbCPU)
			{
				try
				{
					wait ();
				} catch (InterruptedException ex)
				{
					ex.printStackTrace ();
				}
			}
		}
		
		// collect partial results
		Kurtosis = 0f;
		Skewness = 0f;
		Variance = 0f;
		MomentsThread thread;
		for (int i = 0; i < nbCPU; i++)
		{
			thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		
		// Same order as in the unmasked version: the unbiased variance comes before Variance is
		// rescaled in place.
		UnbiasedVariance = (Variance / (double) (Size - 1));
		Variance /= (double) (Size);
		StandardDeviation = Math.sqrt (Variance);
		SampleStandardDeviation = Math.sqrt (UnbiasedVariance);
		SampleSkewness = (Skewness / ((double) (Size) * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation));
		Skewness /= ((double) (Size) * StandardDeviation * StandardDeviation * StandardDeviation);
		Kurtosis /= ((double) (Size) * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3d;
		UnbiasedStandardDeviation = Math.sqrt (Variance * Size / (Size - 1.5d - ExcessKurtosis / 4d));
	}
	
	/** compute Minimum of vector
	 * @param array input
	 * @return minimum
	 */
	public double Minimum (float[] array)
	{
		return (Minimum (array, 0, array.length));
	}
	
	/** compute Minimum of vector between elements "from" and "to"
	 * @param array input
	 * @param from first element to consider
	 * @param to last element to consider (excluded)
	 * @return minimum
	 */
	public double Minimum (float[] array, int from, int to)
	{
		// Same rules as Maximum: the range must be non-empty, and ties keep the first index.
		MinimumIndex  = from;
		MinimumDouble = array[from];
		for (int x = from + 1; x < to; x++)
		{
			if (MinimumDouble > array[x])
			{
				MinimumDouble = array[x];
				MinimumIndex  = x;
			}
		}
		return (MinimumDouble);
	}
	
	/** compute Minimum of vector, ignoring "forbiddenValue" elements
	 * @param array input
	 * @param ForbiddenValue value to exclude (for example used flag)
	 * @return minimum
	 */
	public double Minimum (float[] array, float ForbiddenValue)
	{
		return (Minimum (array, ForbiddenValue, 0, array.length));
	}

}
