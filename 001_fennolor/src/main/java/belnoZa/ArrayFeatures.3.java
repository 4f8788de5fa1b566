package belnoZa;

import java.util.Arrays;

public final class ArrayFeatures {
	// Integrals and averages
	private long Integral = -1;
	private double IntegralDouble = -1;
	private long IntegralAbs = -1;
	private double IntegralAbsDouble = -1;
	private int Size = 0;
	private double Average = 0;
	// Moments
	private double Variance = 0;
	private double UnbiasedVariance = 0;
	private double StandardDeviation = 0;
	private double SampleStandardDeviation = 0;
	private double UnbiasedStandardDeviation = 0;
	private double Kurtosis = 0;
	private double ExcessKurtosis = 0;
	private double Skewness = 0;
	private double SampleSkewness = 0;
	// Contrasts
	private double Contrast = 0;
	private double Michelson = 0;
	// Minimum and maximum
	private int Minimum = 0;
	private double MinimumDouble = 0;
	private int Maximum = 0;
	private int MinimumIndex = 0;
	private int MaximumIndex = 0;
	// Ranks
	private double Rank005 = 0;
	private double Rank01 = 0;
	private double Rank025 = 0;
	private double Rank05 = 0;
	private double Rank10 = 0;
	private double Rank25 = 0;
	private double Rank50 = 0;
	private double Rank75 = 0;
	private double Rank90 = 0;
	private double Rank95 = 0;
	private double Rank975 = 0;
	private double Rank99 = 0;
	private double Rank995 = 0;
	// Threads
	private int nbFreeThreads = 0;
	private MomentsThread[] threads = null;

	/** Returns the maximum value (the first among ties) of array,
	 * ignoring any values equal to ForbiddenValue,
	 * and saves the index of the first maximum value into this.MaximumIndex.
	 * <p> Throws an Exception if no not-forbidden maximum value was found.
	 * @return the maximum value found, that is not forbidden.
	 * */
	public int Maximum(int[] array, int ForbiddenValue) {
		return Maximum(array, ForbiddenValue, 0, array.length);
	}
	/** Returns the maximum value (the first among ties) of array between from and to (excluded),
	* ignoring any values equal to ForbiddenValue,
	* and saves the index of the first maximum value into this.MaximumIndex.
	* <p> Throws an Exception if no not-forbidden maximum value was found.
	* @return the maximum value found, that is not forbidden.
	* */
	public int Maximum(int[] array, int ForbiddenValue, int from, int to) {
		int x = from;
		MaximumIndex = -1;
		Maximum = Integer.MIN_VALUE;
		// This skips leading forbidden values so that the first allowed value seeds the maximum.
		// If every value is forbidden, x reaches to and the method throws.
		for(;x<to && array[x]==ForbiddenValue;x++);
		if(x<to) {
			Maximum = array[x];
			MaximumIndex = x;
			for(x++;x<to;x++){
				// The strict comparison keeps the first index among equal maxima.
				if(array[x]!=ForbiddenValue && Maximum<array[x]) {
					Maximum = array[x];
					MaximumIndex = x;
				}
			}
			return Maximum;
		}else {
			// If the method throws, MaximumIndex stays -1 and Maximum stays Integer.MIN_VALUE.
			throw new IllegalStateException("No valid value found.");
		}
	}
	/** Returns the index of the maximum value (the first among ties) of array.
	 * Use in combination with this.Maximum(array)==array[this.MaximumIndex].
	 * @return the index of the maximum value found.
	 * */
	public int MaximumIndex(int[] array) {return MaximumIndex(array, 0, array.length);}
	/** Returns the index of the maximum value (the first among ties) of array between from and to (excluded).
	 * Use in combination with this.Maximum(array)==array[this.MaximumIndex].
	 * @return the index of the maximum value found.
	 * */
	public int MaximumIndex(int[] array, int from, int to) {Maximum = Maximum(array, from, to);return MaximumIndex;}
	/** Returns the index of the maximum value (the first among ties) of array, ignoring any values equal to ForbiddenValue.
	 * Use in combination with this.Maximum(array)==array[this.MaximumIndex].
	 * @return the index of the maximum value found.
	 * */
	public int MaximumIndex(int[] array, int ForbiddenValue) {return MaximumIndex(array, ForbiddenValue, 0, array.length);}
	/** Returns the index of the maximum value (the first among ties) of array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue.
	 * Use in combination with this.Maximum(array)==array[this.MaximumIndex].
	 * @return the index of the maximum value found.
	 * */
	public int MaximumIndex(int[] array, int ForbiddenValue, int from, int to) {Maximum = Maximum(array, ForbiddenValue, from, to);return MaximumIndex;}
	/** Sorts a copy of array and saves its size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 */
	public void Ranks(int[] array) {Ranks(array, 0, array.length);}
	/** Sorts a copy of array between from and to (excluded) and saves its size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 * @param from
	 * @param to
	 */
	public void Ranks(int[] array, int from, int to) {
		// Only the copy is sorted, so the caller's array keeps its order.
		int[] buffer = Arrays.copyOfRange(array, from, to);
		Arrays.sort(buffer);
		Size = buffer.length;
		// An empty range makes buffer[0] throw, and no field after Size is updated.
		this.Minimum = buffer[0];
		// Each index is floor(Size*p). Because p < 1, the index stays below Size whenever Size >
		// 0. For example, Size=1000 gives indices 5, 10, 25, 50, 100, 250, 500, 750, 900, 950,
		// 975, 990, 995 and 999 for the maximum.
		this.Rank005 = buffer[(int)(Size*0.005)];
		this.Rank01 = buffer[(int)(Size*0.01)];
		this.Rank025 = buffer[(int)(Size*0.025)];
		this.Rank05 = buffer[(int)(Size*0.05)];
		this.Rank10 = buffer[(int)(Size*0.1)];
		// The quartiles use shifts: Size>>2 is Size/4 rounded down, so Size=10 gives index 2 for
		// Rank25, 5 for Rank50 and 7 for Rank75.
		this.Rank25 = buffer[Size>>2];
		this.Rank50 = buffer[Size>>1];
		this.Rank75 = buffer[(3*Size)>>2];
		this.Rank90 = buffer[(int)(Size*0.9)];
		this.Rank95 = buffer[(int)(Size*0.95)];
		this.Rank975 = buffer[(int)(Size*0.975)];
		this.Rank99 = buffer[(int)(Size*0.99)];
		this.Rank995 = buffer[(int)(Size*0.995)];
		this.Maximum = buffer[Size-1];
		buffer = null;
	}
	/** Sorts a copy of array, ignoring any values equal to ForbiddenValue, and saves its size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 * @param ForbiddenValue
	 */
	public void Ranks(int[] array, int ForbiddenValue) {Ranks(array, ForbiddenValue, 0, array.length);}
	/** Sorts a copy of array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue, and saves its size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 * @param from
	 * @param to
	 * @param ForbiddenValue
	 */
	public void Ranks(int[] array, int ForbiddenValue, int from, int to) {
		// The first pass only counts the allowed values, so the buffer can be sized exactly. The
		// second pass fills it.
		this.Size = 0;
		int x;
		for(x = from; x < to; x++) {
			if(array[x]!=ForbiddenValue) this.Size++;
		}
		int[] buffer = new int[this.Size];
		// Size is reset and reused as the write position. It ends at the same count that the first
		// pass found.
		this.Size = 0;
		for(x = from; x < to; x++) {
			if(array[x]!=ForbiddenValue) buffer[this.Size++] = array[x];
		}
		Arrays.sort(buffer);
		// If every value is forbidden or the range is empty, the buffer is empty and this read
		// throws.
		this.Minimum = buffer[0];
		this.Rank005 = buffer[(int)(Size*0.005)];
		this.Rank01 = buffer[(int)(Size*0.01)];
		this.Rank025 = buffer[(int)(Size*0.025)];
		this.Rank05 = buffer[(int)(Size*0.05)];
		this.Rank10 = buffer[(int)(Size*0.1)];
		this.Rank25 = buffer[Size>>2];
		this.Rank50 = buffer[Size>>1];
		this.Rank75 = buffer[(3*Size)>>2];
		this.Rank90 = buffer[(int)(Size*0.9)];
		this.Rank95 = buffer[(int)(Size*0.95)];
		this.Rank975 = buffer[(int)(Size*0.975)];
		this.Rank99 = buffer[(int)(Size*0.99)];
		this.Rank995 = buffer[(int)(Size*0.995)];
		this.Maximum = buffer[Size-1];
		buffer = null;
	}
	/** Expands the histogram given by array into its sorted values (the bin indexes) and saves their size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 */
	public void RanksFromHistogram(int[] array) {RanksFromHistogram(array, 0, array.length);}
	/** Expands the histogram given by array between from and to (excluded) into its sorted values (the bin indexes)
	 * and saves their size, minimum, maximum and
	 * the 0.5%, 1%, 2.5%, 5%, 10%, quartile, 90%, 95%, 97.5%, 99% and 99.5% ranks.
	 * @param array
	 * @param from
	 * @param to
	 */
	public void RanksFromHistogram(int[] array, int from, int to) {
		int size = (int) Integral(array, from, to);
		int[] buffer = new int[size];
		int i, j, pos = 0;
		// Each bin index i is written array[i] times, in increasing order of i, so the buffer is
		// already sorted and needs no sort. For example, counts {2,0,1} give {0,0,2}. A zero or
		// negative count writes nothing.
		for(i=from; i<to; i++) {
			for(j=0; j<array[i]; j++) buffer[pos++] = i;
		}
		// The ranks are bin indexes, that is, positions in the array and not offsets from from.
		this.Size = buffer.length;
		this.Minimum = buffer[0];
		this.Rank005 = buffer[(int)(Size*0.005)];
		this.Rank01 = buffer[(int)(Size*0.01)];
		this.Rank025 = buffer[(int)(Size*0.025)];
		this.Rank05 = buffer[(int)(Size*0.05)];
		this.Rank10 = buffer[(int)(Size*0.1)];
		this.Rank25 = buffer[Size>>2];
		this.Rank50 = buffer[Size>>1];
		this.Rank75 = buffer[(3*Size)>>2];
		this.Rank90 = buffer[(int)(Size*0.9)];
		this.Rank95 = buffer[(int)(Size*0.95)];
		this.Rank975 = buffer[(int)(Size*0.975)];
		this.Rank99 = buffer[(int)(Size*0.99)];
		this.Rank995 = buffer[(int)(Size*0.995)];
		this.Maximum = buffer[Size-1];
		buffer = null;
	}
	
	/** Returns the Contrast of the array.
	 * <p> Contrast = (maximum-minimum)/average
	 * <p> Note that a division by zero may occur.
	 * */
	public double Contrast(int[] array) {return Contrast(array, 0, array.length);}
	/** Returns the Contrast of the array between from and to (excluded).
	 * <p> Contrast = (maximum-minimum)/average
	 * <p> Note that a division by zero may occur.
	 * */
	public double Contrast(int[] array, int from, int to) {
		// The integer difference is computed before the division.
		this.Contrast = (this.Maximum(array, from, to) - this.Minimum(array, from, to)) / this.Average(array, from, to);
		return this.Contrast;
	}
	/** Returns the Contrast of the array, ignoring any values equal to ForbiddenValue.
	 * <p> Contrast = (maximum-minimum)/average
	 * <p> Note that a division by zero may occur.
	 * */
	public double Contrast(int[] array, int ForbiddenValue) {return Contrast(array, ForbiddenValue, 0, array.length);}
	/** Returns the Contrast of the array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue.
	 * <p> Contrast = (maximum-minimum)/average
	 * <p> Note that a division by zero may occur.
	 * */
	public double Contrast(int[] array, int ForbiddenValue, int from, int to) {
		this.Contrast = (this.Maximum(array, ForbiddenValue, from, to) - this.Minimum(array, ForbiddenValue, from, to)) / this.Average(array, ForbiddenValue, from, to);
		return this.Contrast;
	}
	/** Returns the Michelson contrast of the array.
	 * <p> Michelson = (maximum-minimum)/(maximum+minimum)
	 * <p> Note that a division by zero may occur.
	 * */
	public double Michelson(int[] array) {return Michelson(array, 0, array.length);}
	/** Returns the Michelson contrast of the array between from and to (excluded).
	 * <p> Michelson = (maximum-minimum)/(maximum+minimum)
	 * <p> Note that a division by zero may occur.
	 * */
	public double Michelson(int[] array, int from, int to) {
		// The minimum is read before the maximum, and both are widened to double, so max+min
		// cannot overflow int. If max+min is zero, the result is NaN or infinite.
		double min = this.Minimum(array, from, to);
		double max = this.Maximum(array, from, to);
		this.Michelson = (max - min) / (max + min);
		return this.Michelson;
	}
	/** Returns the Michelson contrast of the array, ignoring any values equal to ForbiddenValue.
	 * <p> Michelson = (maximum-minimum)/(maximum+minimum)
	 * <p> Note that a division by zero may occur.
	 * */
	public double Michelson(int[] array, int ForbiddenValue) {return Michelson(array, ForbiddenValue, 0, array.length);}
	/** Returns the Michelson contrast of the array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue.
	 * <p> Michelson = (maximum-minimum)/(maximum+minimum)
	 * <p> Note that a division by zero may occur.
	 * */
	public double Michelson(int[] array, int ForbiddenValue, int from, int to) {
		double min = this.Minimum(array, ForbiddenValue, from, to);
		double max = this.Maximum(array, ForbiddenValue, from, to);
		this.Michelson = (max - min) / (max + min);
		return this.Michelson;
	}
	/** Returns the Michelson contrast of the array by using the rank indexes instead of the minimum and maximum.
	 * <p> Michelson = (rank(maximum)-rank(minimum))/(rank(maximum)+rank(minimum))
	 * <p> 1% rank: ranksup=-2, min=0.01, max=0.990.
	 * <p> 2.5% rank: ranksup=-3, min=0.025, max=0.975.
	 * <p> 5% rank: ranksup=-4, min=0.05, max=0.95.
	 * <p> 10% rank: ranksup=-5, min=0.10, max=0.90.
	 * <p> 0.5% rank: ranksup=-1, min=0.005, max=0.995.
	 * <p> Note that a division by zero may occur.
	 * */
	public double MichelsonFromRanks(int[] array, int ranksup) {return MichelsonFromRanks(array, ranksup, 0, array.length);}
	/** Returns the Michelson contrast of the array between from and to (excluded)
	 * by using the rank indexes instead of the minimum and maximum.
	 * <p> Michelson = (rank(maximum)-rank(minimum))/(rank(maximum)+rank(minimum))
	 * <p> 1% rank: ranksup=-2, min=0.01, max=0.990.
	 * <p> 2.5% rank: ranksup=-3, min=0.025, max=0.975.
	 * <p> 5% rank: ranksup=-4, min=0.05, max=0.95.
	 * <p> 10% rank: ranksup=-5, min=0.10, max=0.90.
	 * <p> 0.5% rank: ranksup=-1, min=0.005, max=0.995.
	 * <p> Note that a division by zero may occur.
	 * */
	public double MichelsonFromRanks(int[] array, int ranksup, int from, int to) {
		// The rank fields are refreshed first. The ranksup code then only selects which symmetric
		// pair of ranks to use.
		this.Ranks(array, from, to);
		switch(ranksup) {
			case -1:	// 0.5% rank
				// The ranks are stored as doubles, so this division is floating point. Equal ranks
				// give 0, and a zero sum gives NaN or infinity.
				this.Michelson = (this.Rank995 - this.Rank005) / (this.Rank995 + this.Rank005);
				break;
			case -2:	// 1% rank
				this.Michelson = (this.Rank99 - this.Rank01) / (this.Rank99 + this.Rank01);
				break;
			case -3:	// 2.5% rank
				this.Michelson = (this.Rank975 - this.Rank025) / (this.Rank975 + this.Rank025);
				break;
			case -4:	// 5% rank
				this.Michelson = (this.Rank95 - this.Rank05) / (this.Rank95 + this.Rank05);
				break;
			case -5:	// 10% rank
				this.Michelson = (this.Rank90 - this.Rank10) / (this.Rank90 + this.Rank10);
				break;
			default:
				// Any other code throws here, after Ranks has already overwritten the rank fields.
				throw new IllegalArgumentException("Rank not supported/unknown.");
		}
		return this.Michelson;
	}
	/** Returns the Michelson contrast of the array, ignoring any values equal to ForbiddenValue,
	 * by using the rank indexes instead of the minimum and maximum.
	 * <p> Michelson = (rank(maximum)-rank(minimum))/(rank(maximum)+rank(minimum))
	 * <p> 1% rank: ranksup=-2, min=0.01, max=0.990.
	 * <p> 2.5% rank: ranksup=-3, min=0.025, max=0.975.
	 * <p> 5% rank: ranksup=-4, min=0.05, max=0.95.
	 * <p> 10% rank: ranksup=-5, min=0.10, max=0.90.
	 * <p> 0.5% rank: ranksup=-1, min=0.005, max=0.995.
	 * <p> Note that a division by zero may occur.
	 * */
	public double MichelsonFromRanks(int[] array, int ranksup, int ForbiddenValue) {return MichelsonFromRanks(array, ranksup, ForbiddenValue, 0, array.length);}
	/** Returns the Michelson contrast of the array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue,
	 * by using the rank indexes instead of the minimum and maximum.
	 * <p> Michelson = (rank(maximum)-rank(minimum))/(rank(maximum)+rank(minimum))
	 * <p> 1% rank: ranksup=-2, min=0.01, max=0.990.
	 * <p> 2.5% rank: ranksup=-3, min=0.025, max=0.975.
	 * <p> 5% rank: ranksup=-4, min=0.05, max=0.95.
	 * <p> 10% rank: ranksup=-5, min=0.10, max=0.90.
	 * <p> 0.5% rank: ranksup=-1, min=0.005, max=0.995.
	 * <p> Note that a division by zero may occur.
	 * */
	public double MichelsonFromRanks(int[] array, int ranksup, int ForbiddenValue, int from, int to) {
		// Forbidden values are removed before the ranks are taken, so the percentiles refer only
		// to the kept values.
		this.Ranks(array, ForbiddenValue, from, to);
		switch(ranksup) {
			case -1:	// 0.5% rank
				this.Michelson = (this.Rank995 - this.Rank005) / (this.Rank995 + this.Rank005);
				break;
			case -2:	// 1% rank
				this.Michelson = (this.Rank99 - this.Rank01) / (this.Rank99 + this.Rank01);
				break;
			case -3:	// 2.5% rank
				this.Michelson = (this.Rank975 - this.Rank025) / (this.Rank975 + this.Rank025);
				break;
			case -4:	// 5% rank
				this.Michelson = (this.Rank95 - this.Rank05) / (this.Rank95 + this.Rank05);
				break;
			case -5:	// 10% rank
				this.Michelson = (this.Rank90 - this.Rank10) / (this.Rank90 + this.Rank10);
				break;
			default:
				throw new IllegalArgumentException("Rank not supported/unknown.");
		}
		return this.Michelson;
	}
	
	/** Returns the number of array elements with values that are not equal to ForbiddenValue.
	* @return int Size
	*/
	public int Counter(double[] array, double ForbiddenValue) {return Counter(array, ForbiddenValue, 0, array.length);}
	/** Returns the number of array elements with values that are not equal to ForbiddenValue,
	* for elements between from and to (excluded).
	* @return int Size
	*/
	public int Counter(double[] array, double ForbiddenValue, int from, int to) {
		this.Size = 0;
		for(int x=from; x<to; x++) {
			// Double.compare treats NaN as equal to NaN, so NaN can be used as ForbiddenValue. It
			// tells 0.0 and -0.0 apart, so only the exact signed zero is skipped.
			if(Double.compare(array[x], ForbiddenValue)!=0) this.Size++;
		}
		return this.Size;
	}
	
	// Integrals and averages
	/** Returns the integral of the array and saves the size of the array into this.Size.
	* <p> This is the double version.
	* @return double Integral
	*/
	public double Integral(double[] array) {return Integral(array, 0, array.length);}
	/** Returns the integral of the array between from and to (excluded) and saves the size between from and to into this.Size.
	* <p> This is the double version.
	* @return double Integral
	*/
	public double Integral(double[] array, int from, int to) {
		this.IntegralDouble = 0;
		// Size is set to the full range length, even though nothing is filtered.
		this.Size = to-from;
		for(int x = from; x < to; x++) {
			this.IntegralDouble += array[x];
		}
		return this.IntegralDouble;
	}
	/** Returns the integral of the array, ignoring any values equal to ForbiddenValue,
	* and saves the number of values summed into this.Size.
	* <p> This is the double version.
	* @return double IntegralDouble
	*/
	public double Integral(double[] array, double ForbiddenValue) {return Integral(array, ForbiddenValue, 0, array.length);}
	/** Returns the integral of the array between from and to (excluded), ignoring any values equal to ForbiddenValue,
	* and saves the number of values summed into this.Size.
	* <p> This is the double version.
	* @return double IntegralDouble
	*/
	public double Integral(double[] array, double ForbiddenValue, int from, int to) {
		this.IntegralDouble = 0;
		this.Size = 0;
		for(int x = from; x < to; x++) {
			// Double.compare is used so that a NaN ForbiddenValue still matches NaN elements,
			// which == would never do.
			if(Double.compare(array[x], ForbiddenValue)!=0) {
				this.IntegralDouble += array[x];
				this.Size++;
			}
		}
		return this.IntegralDouble;
	}
	/** Returns the integral of the array with the mask (non-zero mask values are kept).
	* <p> This is the double version.
	* @return double IntegralDouble
	*/
	public double Integral(double[] array, double[] mask) {return Integral(array, mask, 0, array.length);}
	/** Returns the integral of the array with the mask (non-zero mask values are kept) between from and to (excluded).
	* <p> This is the double version.
	* @return double IntegralDouble
	*/
	public double Integral(double[] array, double[] mask, int from, int to) {
		this.IntegralDouble = 0;
		this.Size = 0;
		for(int x = from; x < to; x++) {
			// A mask value of -0.0 counts as zero and is dropped. A NaN mask value is not equal to
			// zero, so it is kept.
			if(mask[x]!=0) {
				this.IntegralDouble += array[x];
				this.Size++;
			}
		}
		return this.IntegralDouble;
	}
	/** Returns the sum of the absolute values of the array.
	* <p> It does not change this.Size !
	* <p> This is the double version.
	* @return double IntegralAbsDouble
	*/
	public double IntegralAbs(double[] array) {
		// This always covers the whole array, and it leaves this.Size untouched.
		this.IntegralAbsDouble = 0;
		for(int x = 0; x < array.length; x++) {
			this.IntegralAbsDouble += Math.abs(array[x]);
		}
		return this.IntegralAbsDouble;
	}
	/** Returns the average of the array. Saves the size of the array into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array) {return this.Average(array, 0, array.length);}
	/** Returns the average of the array between from and to (excluded).
	* <p> Saves the size between from and to into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array, int from, int to) {
		// Integral sets this.Size before the division reads it. An empty range gives 0/0, which is
		// NaN.
		this.Average = this.Integral(array, from, to) / this.Size;
		return this.Average;
	}
	/** Returns the average of the array, ignoring any values equal to ForbiddenValue.
	* Saves the number of values used into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array, double ForbiddenValue) {
		return this.Average(array, ForbiddenValue, 0, array.length);
	}
	/** Returns the average of the array between from and to (excluded), ignoring any values equal to ForbiddenValue.
	* <p> Saves the number of values used into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array, double ForbiddenValue, int from, int to) {
		// Size here is the number of kept values. If all values are forbidden, the result is NaN.
		this.Average = this.Integral(array, ForbiddenValue, from, to) / this.Size;
		return this.Average;
	}
	/** Returns the average of the array with the mask.
	* <p> Saves the size of the ROI into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array, double[] mask) {
		return this.Average(array, mask, 0, array.length);
	}
	/** Returns the average of the array with the mask between from and to (excluded).
	* <p> Saves the size of the ROI into this.Size.
	* <p> Note that a division by zero may occur.
	* <p> This is the double version.
	* @return double Average
	*/
	public double Average(double[] array, double[] mask, int from, int to) {
		// Size here is the number of non-zero mask entries in the range.
		this.Average = this.Integral(array, mask, from, to) / this.Size;
		return this.Average;
	}
	/** Computes the standard moments of the array (as well as the average). Saves the size of the array into this.Size.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Unbiased variance:</dt>
	*   <dd>The sum of the squared deviations from the mean, divided by the number of values minus one</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Sample Standard Deviation:</dt>
	*   <dd>The square-root of the unbiased variance</dd>
	*   <dt>Unbiased Standard Deviation:</dt>
	*   <dd>\(\sqrt{n\sigma^2/(n-1.5-\gamma_2/4)}\) where \(\gamma_2\) is the excess kurtosis</dd>
	*   <dt>Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4)\)</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>The kurtosis less 3.0</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	*   <dt>Sample Skewness:</dt>
	*   <dd>The same, with the sample standard deviation instead of \(\sigma\)</dd>
	* </dl>
	*/
	public void Moments(double[] array) {this.Moments(array, 0, array.length);}
	/** Computes the standard moments of the array (as well as the average) between from and to (excluded).
	* Saves the size between from and to into this.Size.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Unbiased variance:</dt>
	*   <dd>The sum of the squared deviations from the mean, divided by the number of values minus one</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Sample Standard Deviation:</dt>
	*   <dd>The square-root of the unbiased variance</dd>
	*   <dt>Unbiased Standard Deviation:</dt>
	*   <dd>\(\sqrt{n\sigma^2/(n-1.5-\gamma_2/4)}\) where \(\gamma_2\) is the excess kurtosis</dd>
	*   <dt>Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4)\)</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>The kurtosis less 3.0</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	*   <dt>Sample Skewness:</dt>
	*   <dd>The same, with the sample standard deviation instead of \(\sigma\)</dd>
	* </dl>
	*/
	public void Moments(double[] array, int from, int to) {
		// Integral must run first, because it sets this.Size, which the division uses.
		this.Average = this.Integral(array, from, to) / this.Size;
		this.Kurtosis = 0;
		this.Skewness = 0;
		this.Variance = 0;
		double tmp, v;
		// The single pass accumulates the 2nd, 3rd and 4th powers of the deviation by reusing tmp,
		// which is v squared, then v cubed, and finally multiplied by v once more.
		for(int x = from; x < to; x++) {
			v = array[x] - this.Average;
			tmp = v * v;
			this.Variance += tmp;
			tmp *= v;
			this.Skewness += tmp;
			this.Kurtosis += tmp * v;
		}
		// The unbiased variance must be taken from the raw sum, before the next line divides
		// Variance by Size.
		this.UnbiasedVariance = this.Variance / (this.Size-1);
		this.Variance /= this.Size;
		this.StandardDeviation = Math.sqrt(this.Variance);
		this.SampleStandardDeviation = Math.sqrt(this.UnbiasedVariance);
		// The sample skewness uses the cubed sample SD. This must run before Skewness is
		// normalised in place on the next line.
		this.SampleSkewness = this.Skewness / ((this.Size)*this.SampleStandardDeviation*this.SampleStandardDeviation*this.SampleStandardDeviation);
		this.Skewness /= (this.Size)*this.StandardDeviation*this.StandardDeviation*this.StandardDeviation;
		this.Kurtosis /= this.Size*this.Variance*this.Variance;
		this.ExcessKurtosis = this.Kurtosis-3;
		// For example, n=10, var=1 and an excess kurtosis of 0 give sqrt(10/8.5), about 1.085.
		this.UnbiasedStandardDeviation = Math.sqrt(this.Variance * this.Size / (this.Size - 1.5 - this.ExcessKurtosis/4.0 ));
	}
	/** Computes the average, the variance, the standard deviation, the skewness and the excess kurtosis of the array,
	* ignoring any values equal to ForbiddenValue. Saves the number of values used into this.Size.
	* <p> The excess kurtosis is saved into this.Kurtosis.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4) - 3\)</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	* </dl>
	*/
	public void Moments(double[] array, double ForbiddenValue) {this.Moments(array, ForbiddenValue, 0, array.length);}
	/** Computes the average, the variance, the standard deviation, the skewness and the excess kurtosis of the array
	* between from and to (excluded), ignoring any values equal to ForbiddenValue. Saves the number of values used into this.Size.
	* <p> The excess kurtosis is saved into this.Kurtosis.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4) - 3\)</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	* </dl>
	*/
	public void Moments(double[] array, double ForbiddenValue, int from, int to) {
		// Only the kept values count, both in the average and in Size.
		this.Average = this.Integral(array, ForbiddenValue, from, to) / this.Size;
		this.Kurtosis = 0;
		this.Skewness = 0;
		this.Variance = 0;
		double tmp, v;
		for(int x = from; x < to; x++) {
			if(Double.compare(array[x], ForbiddenValue)!=0) {
				v = array[x] - this.Average;
				tmp = v * v;
				this.Variance += tmp;
				tmp *= v;
				this.Skewness += tmp;
				this.Kurtosis += tmp * v;
			}
		}
		// This version leaves UnbiasedVariance, the sample fields and ExcessKurtosis at their
		// previous values.
		this.Variance /= this.Size;
		this.StandardDeviation = Math.sqrt(this.Variance);
		this.Skewness /= (this.Size)*this.StandardDeviation*this.StandardDeviation*this.StandardDeviation;
		this.Kurtosis /= this.Size*this.Variance*this.Variance;
		// Kurtosis ends up holding the excess kurtosis, not the plain kurtosis.
		this.Kurtosis -= 3;	// excess kurtosis
	}
	/** Computes the average, the variance, the standard deviation, the skewness and the excess kurtosis of the array
	* with the mask (non-zero mask values are kept). Saves the size of the ROI into this.Size.
	* <p> The excess kurtosis is saved into this.Kurtosis.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4) - 3\)</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	* </dl>
	*/
	public void Moments(double[] array, double[] mask) {
		this.Moments(array, mask, 0, array.length);
	}
	/** Computes the average, the variance, the standard deviation, the skewness and the excess kurtosis of the array
	* with the mask (non-zero mask values are kept) between from and to (excluded). Saves the size of the ROI into this.Size.
	* <p> The excess kurtosis is saved into this.Kurtosis.
	* <p> This is the double version.
	* <dl>
	*   <dt>Variance:</dt>
	*   <dd>The mean of the squared deviations from the mean</dd>
	*   <dt>Standard Deviation:</dt>
	*   <dd>The square-root of the variance</dd>
	*   <dt>Excess Kurtosis:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^4 / (n\sigma^4) - 3\)</dd>
	*   <dt>Skewness:</dt>
	*   <dd>\(\sum_{i=1}^n (x_i - \mu)^3 / (n\sigma^3)\)</dd>
	* </dl>
	*/
	public void Moments(double[] array, double[] mask, int from, int to) {
		// Size is the number of non-zero mask entries. The mask must be at least as long as the
		// range.
		this.Average = this.Integral(array, mask, from, to) / this.Size;
		double tmp, v;
		this.Kurtosis = 0;
		this.Skewness = 0;
		this.Variance = 0;
		for(int x = from; x < to; x++) {
			if(mask[x]!=0) {
				v = array[x] - this.Average;
				tmp = v * v;
				this.Variance += tmp;
				tmp *= v;
				this.Skewness += tmp;
				this.Kurtosis += tmp * v;
			}
		}
		this.Variance /= this.Size;
		this.StandardDeviation = Math.sqrt(this.Variance);
		this.Skewness /= (this.Size)*this.StandardDeviation*this.StandardDeviation*this.StandardDeviation;
		this.Kurtosis /= this.Size*this.Variance*this.Variance;
		// As in the forbidden-value version, Kurtosis holds the excess kurtosis here.
		this.Kurtosis -= 3;	// excess kurtosis
	}
	/** Computes the standard moments and the average of an array with nbCPU threads.
	* Computes the variance, the standard deviation, the sample and unbiased standard deviations,
	* the kurtosis, the excess kurtosis, the skewness and the sample skewness.
	*/
	public void MomentsParallelized(double[] array, int nbCPU) {this.MomentsParallelized(array, 0, array.length, nbCPU);}
	/** Computes the standard moments and the average of an array between from and to (excluded) with nbCPU threads.
	* Computes the variance, the standard deviation, the sample and unbiased standard deviations,
	* the kurtosis, the excess kurtosis, the skewness and the sample skewness.
	*/
	public void MomentsParallelized(double[] array, int from, int to, int nbCPU) {
		this.Average = Integral(array, from, to) / this.Size;
		if(this.threads==null || this.threads.length!=nbCPU) {
			this.nbFreeThreads = 0;
			this.threads = null;
			this.threads = new MomentsThread[nbCPU];
			for(int i=0; i<nbCPU; i++) {
				this.threads[i] = new MomentsThread();
				this.threads[i].start();
			}
			// The pool is rebuilt only when none exists or its size differs from nbCPU; otherwise
			// the started threads are reused. This wait returns only once nbFreeThreads has
			// reached nbCPU, so no thread is handed work before it is counted as ready.
			synchronized(this) {	// waiting for all threads being started
				while (this.nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e) {e.printStackTrace();}	}
			}
		}
		MomentsThread thread;
		int i = 0;
		// The counter is reset before any thread is woken, so the wait below counts only the
		// threads that finish this round, not the ones counted at start-up.
		this.nbFreeThreads = 0;
		// Each of the first nbCPU-1 threads gets step elements, and the last one also takes the
		// remainder. For example, to-from=10 with nbCPU=3 gives step 3 and the ranges [0,3), [3,6)
		// and [6,10).
		int step = (to-from)/nbCPU;
		while(i<nbCPU-1) {
			// The parameters are set before notify, and notify is called while holding the
			// thread's own lock, so the thread sees its range when it wakes.
			this.threads[i].Parameters(array, from+i*step, from+(i+1)*step);
			synchronized(this.threads[i].lock) {	// wake-up thread nr i
				this.threads[i].lock.notify();
				i++;
			}
		}
		this.threads[i].Parameters(array, from+i*step, to);	// the last thread will compute the leftovers
		synchronized(this.threads[i].lock) {	// wake-up thread nr i
			this.threads[i].lock.notify();
		}
		synchronized(this) {	// waiting for all threads being over
			// The partial sums are read only after every thread has counted itself free again, so
			// none of them is still being written.
			while (this.nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e) {e.printStackTrace();}}
		}
        // Each thread holds raw sums of the second, third and fourth powers of the deviations from
        // this.Average. The normalisation below divides by this.Size exactly once, over the whole
        // range.
        this.Kurtosis = 0;
		this.Skewness = 0;
		this.Variance = 0;
		for(i = 0; i < nbCPU; i++) {
			thread = this.threads[i];
			this.Variance += thread.variance;
			this.Skewness += thread.skewness;
			this.Kurtosis += thread.kurtosis;
		}
		// This is the unbiased variance, n-1 in the denominator. With Size 1 it divides by zero,
		// and with Size 0 the average itself is already NaN.
		this.UnbiasedVariance = this.Variance / (this.Size - 1);
		this.Variance /= (double)this.Size;
		this.StandardDeviation = Math.sqrt(this.Variance);
		this.SampleStandardDeviation = Math.sqrt(this.UnbiasedVariance);
		this.SampleSkewness = this.Skewness / ((this.Size)*this.SampleStandardDeviation*this.SampleStandardDeviation*this.SampleStandardDeviation);
		this.Skewness /= (this.Size)*this.StandardDeviation*this.StandardDeviation*this.StandardDeviation;
		this.Kurtosis /= this.Size*this.Variance*this.Variance;
		this.ExcessKurtosis = this.Kurtosis-3;
		// Unbiased SD = sqrt(n*var/(n-1.5-g2/4)). For example, n=100, var=4 and g2=0 give
		// sqrt(400/98.5), about 2.015.
		this.UnbiasedStandardDeviation = Math.sqrt(this.Variance * this.Size / (this.Size - 1.5 - this.ExcessKurtosis/4.0 ));
	}
	/** Computes the standard moments and the average of an array with nbCPU threads, ignoring any values equal to ForbiddenValue.
	* Computes the variance, the standard deviation, the sample and unbiased standard deviations,
	* the kurtosis, the excess kurtosis, the skewness and the sample skewness.
	*/
	public void MomentsParallelized(double[] array, double ForbiddenValue, int nbCPU) {this.MomentsParallelized(array, ForbiddenValue, 0, array.length, nbCPU);}
	/** Computes the standard moments and the average of an array between from and to (excluded) with nbCPU threads,
	* ignoring any values equal to ForbiddenValue.
	* Computes the variance, the standard deviation, the sample and unbiased standard deviations,
	* the kurtosis, the excess kurtosis, the skewness and the sample skewness.
	*/
	public void MomentsParallelized(double[] array, double ForbiddenValue, int from, int to, int nbCPU) {
		this.Average = Integral(array, ForbiddenValue, from, to) / this.Size;
		// This works like the unmasked version: the pool is reused while its length equals nbCPU,
		// and each thread is woken only after it has been counted as ready.
		if(this.threads==null || this.threads.length!=nbCPU) {
			this.nbFreeThreads = 0;
			this.threads = null;
			this.threads = new MomentsThread[nbCPU];
			for(int i=0; i<nbCPU; i++) {
				this.threads[i] = new MomentsThread();
				this.threads[i].start();
			}
			synchronized(this) {	// waiting for all threads being started
				while (this.nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e) {e.printStackTrace();}	}
			}
		}
		MomentsThread thread;
		int i = 0;
		// The counter is reset before waking the threads, so the wait below ends only when all
		// nbCPU threads have finished this round.
		this.nbFreeThreads = 0;
		// The ranges are split as in the unmasked version, and each thread skips ForbiddenValue on
		// its own. this.Size is the count of kept values from Integral, not to-from.
		int step = (to-from)/nbCPU;
		while(i<nbCPU-1) {
			this.threads[i].Parameters(array, ForbiddenValue, from+i*step, from+(i+1)*step);
			synchronized(this.threads[i].lock) {	// wake-up thread nr i
				this.threads[i].lock.notify();
				i++;
			}
		}
		// The last thread takes every leftover index from from+i*step up to to.
		this.threads[i].Parameters(array, ForbiddenValue, from+i*step, to);	// the last thread will compute the leftovers
		synchronized(this.threads[i].lock) {	// wake-up thread nr i
			this.threads[i].lock.notify();
		}
		synchronized(this) {	// waiting for all threads being over
			while (this.nbFreeThreads!=nbCPU) {try {wait();} catch (InterruptedException e) {e.printStackTrace();}}
		}
        this.Kurtosis = 0;
		this.Skewness = 0;
		this.Variance = 0;
		for(i = 0; i < nbCPU; i++) {
			thread = this.threads[i];
			this.Variance += thread.variance;
			this.Skewness += thread.skewness;
			this.Kurtosis += thread.kurtosis;
		}
		// The sums are normalised by the number of kept values, not by the length of the range.
		this.UnbiasedVariance = this.Variance / (this.Size - 1);
		this.Variance /= (double)this.Size;
		this.StandardDeviation = Math.sqrt(this.Variance);
		this.SampleStandardDeviation = Math.sqrt(this.UnbiasedVariance);
		this.SampleSkewness = this.Skewness / ((this.Size)*this.SampleStandardDeviation*this.SampleStandardDeviation*this.SampleStandardDeviation);
		this.Skewness /= (this.Size)*this.StandardDeviation*this.StandardDeviation*this.StandardDeviation;
		this.Kurtosis /= this.Size*this.Variance*this.Variance;
		this.ExcessKurtosis = this.Kurtosis-3;
		this.UnbiasedStandardDeviation = Math.sqrt(this.Variance * this.Size / (this.Size - 1.5 - this.ExcessKurtosis/4.0 ));
	}
	
	// Minimum and Maximum
	/** Returns the minimum value (the first among ties) of the array,
	* and saves the index of the first minimum value into this.MinimumIndex.
	* <p> This is the double version.
	* @return double MinimumDouble
	*/
	public double Minimum(double[] array) {return this.Minimum(array, 0, array.length);}
	/** Returns the minimum value (the first among ties) of the array between from and to (excluded),
	* and saves the index of the first minimum value into this.MinimumIndex.
	* <p> This is the double version.
	* @return double MinimumDouble
	*/
	public double Minimum(double[] array, int from, int to) {
		// The first element seeds the minimum. When from equals to, array[from] is still read and
		// returned. A NaN seed is never replaced, because > is false against NaN.
		MinimumIndex = from;
		MinimumDouble = array[from];
		for(int x = from+1; x < to; x++) {
			// The strict comparison keeps the first index among equal minima.
			if(this.MinimumDouble > array[x]){
				this.MinimumDouble = array[x];
				this.MinimumIndex = x;
			}
		}
		return this.MinimumDouble;
	}
	/** Returns the minimum value (the first among ties) of the array,
	* ignoring any values equal to ForbiddenValue,
	* and saves the index of the first minimum value into this.MinimumIndex.
	* <p> This is the double version.
	* <p> Throws an Exception if no minimum was found.
	* @return double MinimumDouble
	*/
	public double Minimum(double[] array, double ForbiddenValue) {
		return this.Minimum(array, ForbiddenValue, 0, array.length);
	}
	/** Returns the minimum value (the first among ties) of the array between from and to (excluded),
	 * ignoring any values equal to ForbiddenValue,
	 * and saves the index of the first minimum value into this.MinimumIndex.
	 * <p> This is the double version.
	 * <p> Throws an Exception if no minimum was found.
	 * @return double MinimumDouble
	 */
	public double Minimum(double[] array, double ForbiddenValue, int from, int to) {
		int x = from;
		this.MinimumIndex = -1;
		this.MinimumDouble = Double.MAX_VALUE;
		// This skips leading forbidden values, so the first allowed value seeds the minimum.
		for(; x < to && Double.compare(array[x], ForbiddenValue)==0; x++);
		if(x<to) {
			this.MinimumDouble = array[x];
			this.MinimumIndex = x;
			for(x++; x < to; x++) {
				if(Double.compare(array[x], ForbiddenValue)!=0 && this.MinimumDouble > array[x]) {
					this.MinimumDouble = array[x];
					this.MinimumIndex = x;
				}
			}
			return this.MinimumDouble;
		}else {
			// If the method throws, MinimumIndex stays -1 and MinimumDouble stays
			// Double.MAX_VALUE.
			throw new IllegalStateException("No minimum found!");
		}
	}
	/** Returns the index of the minimum value (the first among ties) of the array.
	* Use in combination with this.Minimum(array)==array[this.MinimumIndex].
	* @return int this.MinimumIndex
	*/
	public int MinimumIndex(double[] array) {return this.MinimumIndex(array, 0, array.length);}
	/** Returns the index of the minimum value (the first among ties) of the array between from and to (excluded).
	* @return int this.MinimumIndex
	*/
	public int MinimumIndex(double[] array, int from, int to) {this.MinimumDouble = this.Minimum(array, from, to);return this.MinimumIndex;}
}
