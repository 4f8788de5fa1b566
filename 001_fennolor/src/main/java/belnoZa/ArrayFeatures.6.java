package belnoZa;

import java.util.Arrays;

/**
 * <p>
 * Arrays (byte[], short[], int[], float[], double[] feature) helper.<br>
 * in statistics, a feature is a result of an evaluating theoretical function on a sample statistic
 * </p>
 */
public final class ArrayFeatures {
	/**
	 * Integral starts at -1 before any sum has been computed, and each Integral call overwrites
	 * it.
	 */
	private long Integral = -1;
	/**
	 * Size holds the sample count from the last call that set it. The Average, Moments and Ranks
	 * methods all divide by it or index with it.
	 */
	private int Size = 0;
	private double Average = 0;
	private double Variance = 0;
	private double UnbiasedVariance = 0;
	private double StandardDeviation = 0;
	private double SampleStandardDeviation = 0;// the unbiase is on the variance
	private double UnbiasedStandardDeviation = 0;
	private double Kurtosis = 0;
	private double ExcessKurtosis = 0;
	private double Skewness = 0;
	private double SampleSkewness = 0;
	private double Contrast = 0;
	private double Michelson = 0;
	private int Minimum = 0;
	private int Maximum = 0;
	private int MinimumIndex = 0;
	private int MaximumIndex = 0;
	// percentiles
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
	
	/**
	 * (INTERNAL) a shared counter for 'free to process' threads 
	 */
	private int nbFreeThreads = 0;
	/**
	 * (INTERNAL)
	 * allocated memory pooling to speed up parallelized computing
	 */
	private MomentsThread[] threads = null;
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the best (good or bad, depending on context) value is sought
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the minimum
	 */
	public int Minimum(final byte[] array, final int from, final int to) {
		MinimumIndex = from;
		// The & 0xff mask reads the byte as unsigned, so byte -1 counts as 255. Compare the values
		// only after masking. Also, from must be below to, because array[from] is read without a
		// check.
		Minimum = array[from]& 0xff;
		for(int x = from + 1 ; x < to ; x++)
			if (Minimum > (array[x]& 0xff)) {
				MinimumIndex = x;
				Minimum = array[x]& 0xff;
			}
		
		return Minimum;
	}
	
	public int Minimum(final byte[] array, final byte ForbiddenValue) {
		return Minimum(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition, knowing a value to omit<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the best (good or bad, depending on context) value is sought
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the minimum
	 */
	public int Minimum(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		/*
		 * some tricky with the values: Minimum and Maximum are checked (left and right)
		 * ; the MinimumIndex and MaximumIndex are set to an invalid index to test the exception case
		 */
		
		int x = from;
		// check in the left
		MinimumIndex = -1;
		Minimum = Integer.MAX_VALUE;
		// This skips the leading forbidden values. The first allowed one seeds Minimum, so the
		// comparison never starts from the Integer.MAX_VALUE placeholder.
		for(;x < to && array[x] == ForbiddenValue ; x++);
		// a valid value was found, otherwise all values are forbidden
		if (x < to) {
			Minimum = array[x]& 0xff;
			MinimumIndex = x;
			// check in the right
			for(x++ ; x < to ; x++)
				if (array[x] != ForbiddenValue && Minimum > (array[x]& 0xff)) {
					Minimum = array[x]& 0xff;
					MinimumIndex = x;
				}
		} else
			throw new IllegalStateException("No valid value found.");
		
		return Minimum;
	}
	
	public int MinimumIndex(final byte[] array) {
		return MinimumIndex(array, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the position of best (good or bad, depending on context) value is sought
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the position of the minimum
	 */
	public int MinimumIndex(final byte[] array, final int from, final int to) {
		// Minimum is run only for its side effect of setting MinimumIndex. On ties, the first
		// position found is kept, because the comparison is strict.
		Minimum(array, from, to);
		return MinimumIndex;
	}
	
	public int MinimumIndex(final byte[] array, final byte ForbiddenValue) {
		return MinimumIndex(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition, knowing a value to omit<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the position of best (good or bad, depending on context) value is sought
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the position of the minimum
	 */
	public int MinimumIndex(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		Minimum(array, ForbiddenValue, from, to);
		return MinimumIndex;
	}
	
	public int Maximum(final byte[] array) {
		return Maximum(array, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the best (good or bad, depending on context) value is sought
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the maximum
	 */
	public int Maximum(final byte[] array, final int from, final int to) {
		MaximumIndex = from;
		// The & 0xff mask reads the byte as unsigned, so byte -1 counts as 255. Compare the values
		// only after masking. Also, from must be below to, because array[from] is read without a
		// check.
		Maximum = array[from]& 0xff;
		for(int x = from + 1 ; x < to ; x++)
			if (Maximum < (array[x]& 0xff)) {
				MaximumIndex = x;
				Maximum = array[x]& 0xff;
			}
		
		return Maximum;
	}
	
	public int Maximum(final byte[] array, final byte ForbiddenValue) {
		return Maximum(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition, knowing a value to omit<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the best (good or bad, depending on context) value is sought
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the maximum
	 */
	public int Maximum(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		/*
		 * some tricky with the values: Minimum and Maximum are checked (left and right)
		 * ; the MinimumIndex and MaximumIndex are set to an invalid index to test the exception case
		 */
		
		int x = from;
		// check in the left
		MaximumIndex = -1;
		Maximum = Integer.MIN_VALUE;
		// This skips the leading forbidden values. The first allowed one seeds Maximum, so the
		// comparison never starts from the Integer.MIN_VALUE placeholder.
		for(;x < to && array[x] == ForbiddenValue ; x++);
		// a valid value was found, otherwise all values are forbidden
		if (x < to) {
			Maximum = array[x]& 0xff;
			MaximumIndex = x;
			// check in the right
			for(x++ ; x < to ; x++)
				if (array[x] != ForbiddenValue && Maximum < (array[x]& 0xff)) {
					Maximum = array[x]& 0xff;
					MaximumIndex = x;
				}
		} else
			throw new IllegalStateException("No valid value found.");
		
		return Maximum;
	}
	
	public int MaximumIndex(final byte[] array) {
		return MaximumIndex(array, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the position of best (good or bad, depending on context) value is sought
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the position of the maximum
	 */
	public int MaximumIndex(final byte[] array, final int from, final int to) {
		// Maximum is run only for its side effect of setting MaximumIndex. On ties, the first
		// position found is kept, because the comparison is strict.
		Maximum(array, from, to);
		return MaximumIndex;
	}
	
	public int MaximumIndex(final byte[] array, final byte ForbiddenValue) {
		return MaximumIndex(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition, knowing a value to omit<br>
	 * value is as signed primitive then is casted to integer and unsigned on 8 bits
	 * @param array byte[] in which the position of best (good or bad, depending on context) value is sought
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return the position of the maximum
	 */
	public int MaximumIndex(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		Maximum(array, ForbiddenValue, from, to);
		return MaximumIndex;
	}
	
	public void Ranks(final byte[] array) {
		Ranks(array, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition; sorts the values and stores the minimum, the percentiles and the maximum
	 * @param array byte[] that ranked
	 * @param from start position (included)
	 * @param to end position (excluded)
	 */
	public void Ranks(final byte[] array, final int from, final int to) {
		// The range is copied as unsigned ints before sorting, so that values of 128 and above
		// sort above 127 and not as negatives.
		int[] buffer = new int[to - from];
		Size = buffer.length;
		ArrayNew.CopyUnsigned(array, from, buffer, 0, buffer.length);
		// sort
		Arrays.sort(buffer);
		
		// get ranks
		Minimum = buffer[0];
		// A percentile is the element at floor(Size * p) of the sorted buffer. With Size 1000,
		// Rank005 is buffer[5] and Rank995 is buffer[995]. An empty range throws here, since
		// buffer[0] does not exist.
		Rank005 = buffer[(int)(Size * 0.005)];
		Rank01 = buffer[(int)(Size * 0.01)];
		Rank025 = buffer[(int)(Size * 0.025)];
		Rank05 = buffer[(int)(Size * 0.05)];
		Rank10 = buffer[(int)(Size * 0.1)];
		// The quartiles use shifts. With Size 7, Rank25 is buffer[1], Rank50 is buffer[3] and
		// Rank75 is buffer[21 >> 2], which is buffer[5].
		Rank25 = buffer[Size >> 2];
		Rank50 = buffer[Size >> 1];
		Rank75 = buffer[3*Size >> 2];
		Rank90 = buffer[(int)(Size * 0.9)];
		Rank95 = buffer[(int)(Size * 0.95)];
		Rank975 = buffer[(int)(Size * 0.975)];
		Rank99 = buffer[(int)(Size * 0.99)];
		Rank995 = buffer[(int)(Size * 0.995)];
		Maximum = buffer[Size - 1];

		buffer = null;
	}
	
	public void Ranks(final byte[] array, final byte ForbiddenValue) {
		Ranks(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * processing of a byte[] which is the result of an image's acquisition; sorts the values different to the provided ForbiddenValue and stores the minimum, the percentiles and the maximum
	 * @param array byte[] that ranked
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 */
	public void Ranks(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		// The first pass only counts the kept values, so that the buffer can be allocated at its
		// exact size. The second pass fills it, and Size ends up equal to that count.
		Size = 0;
		for(int x = from ; x < to ; x++)
			if (array[x] != ForbiddenValue)
				Size++;
		
		int[] buffer = new int[Size];
		// Size is reset and reused as the write cursor, and it finishes at the same count as the
		// first pass.
		Size = 0;
		for(int x = from ; x < to ; x++)
			if (array[x] != ForbiddenValue)
				buffer[Size++] = array[x]& 0xff;
		Arrays.sort(buffer);
		
		// get ranks
		Minimum = buffer[0];
		Rank005 = buffer[(int)(Size * 0.005)];
		Rank01 = buffer[(int)(Size * 0.01)];
		Rank025 = buffer[(int)(Size * 0.025)];
		Rank05 = buffer[(int)(Size * 0.05)];
		Rank10 = buffer[(int)(Size * 0.1)];
		Rank25 = buffer[Size >> 2];
		Rank50 = buffer[Size >> 1];
		Rank75 = buffer[3*Size >> 2];
		Rank90 = buffer[(int)(Size * 0.9)];
		Rank95 = buffer[(int)(Size * 0.95)];
		Rank975 = buffer[(int)(Size * 0.975)];
		Rank99 = buffer[(int)(Size * 0.99)];
		Rank995 = buffer[(int)(Size * 0.995)];
		Maximum = buffer[Size - 1];

		buffer = null;
	}
	
	public double Contrast(final byte[] array) {
		return Contrast(array, 0, array.length);
	}
	
	/**
	 * <p>
	 * Evaluate the contrast of a byte[] profile
	 * </p>
	 * @param array input byte[] with selected values in range [start, end[
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return contrast in range [0, oo[
	 */
	public double Contrast(final byte[] array, final int from, final int to) {
		// Contrast is the range over the mean. For values 50..150 with a mean of 100, it gives
		// 1.0. A mean of zero gives an infinite or NaN result.
		Contrast = (Maximum(array, from, to)-Minimum(array, from, to)) / Average(array, from, to);
		
		return Contrast;
	}
	
	public double Contrast(final byte[] array, final byte ForbiddenValue) {
		return Contrast(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * <p>
	 * Evaluate the contrast of a byte[] profile
	 * </p>
	 * @param array input byte[] with selected values in range [start, end[
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return contrast in range [0, oo[
	 */
	public double Contrast(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		Contrast = (Maximum(array, ForbiddenValue, from, to)-Minimum(array, ForbiddenValue, from, to)) / Average(array, ForbiddenValue, from, to);
		
		return Contrast;
	}

	public double Michelson(final byte[] array) {
		return Michelson(array, 0, array.length);
	}
	
	/**
	 * <p>
	 * Evaluate the contrast of a byte[] profile
	 * </p>
	 * @param array input byte[] with selected values in range [start, end[
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return contrast in range [0, 1]
	 */
	public double Michelson(final byte[] array, final int from, final int to) {
		// Michelson is (max-min)/(max+min). For min 50 and max 150, it gives 0.5. When everything
		// is zero, 0/0 gives NaN.
		double min = Minimum(array, from, to), max = Maximum(array, from, to);
		Michelson = (max-min) / (max+min);
		
		return Michelson;
	}
	
	public double Michelson(final byte[] array, final byte ForbiddenValue) {
		return Michelson(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * <p>
	 * Evaluate the contrast of a byte[] profile
	 * </p>
	 * @param array input byte[] with selected values in range [start, end[
	 * @param ForbiddenValue unsigned 8 bits value to exclude
	 * @param from start position (included)
	 * @param to end position (excluded)
	 * @return contrast in range [0, 1]
	 */
	public double Michelson(final byte[] array, final byte ForbiddenValue, final int from, final int to) {
		// Minimum and Maximum throw IllegalStateException if every value in the range equals
		// ForbiddenValue.
		double min = Minimum(array, ForbiddenValue, from, to), max = Maximum(array, ForbiddenValue, from, to);
		Michelson = (max-min) / (max+min);
		
		return Michelson;
	}
	
	public double MichelsonFromRanks(final byte[] array, final int ranksup) {
		return MichelsonFromRanks(array, ranksup, 0, array.length);
	}

	/**
	 * <p>
	 * Michelson Contrast on percentiles accepts only the following paramaters: 10-90, 05-95, 025-975, 01-99, 005-995 percentiles
	 * </p>
	 * <p>
	 * returns the contrast of an array of byte (available range [0..255]) restricted to the percentile range given as parameter<br>
	 * used to evaluate the contrast without regard to the maximum or minimum value of the array (areas close to saturation levels)
	 * </p>
	 * <p>
	 * calls Ranks(final byte[] array, final int from, final int to) to evaluate the percentiles
	 * </p>
	 * @param array input byte[] between range [from, to[ to compute percentile
	 * @param ranksup -5: 10-90, -4: 05-95, -3: 025-975, -2: 01-99, -1: 005-995 percentiles
	 * @param from ranks search start index
	 * @param to ranks search up to index
	 */
	public double MichelsonFromRanks(final byte[] array, final int ranksup, final int from, final int to) {
		// All percentiles are refreshed first, and only the pair chosen by ranksup is used. Using
		// inner percentiles keeps saturated extremes out of the contrast.
		Ranks(array, from, to);
		switch(ranksup) {
		case -5:
			// The case numbers run from -5 (10-90) to -1 (0.5-99.5), and any other value throws.
			// The Rank fields are doubles, so this division is floating point.
			Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
			break;
		case -4:
			Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
			break;
		case -3:
			Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
			break;
		case -2:
			Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
			break;
		case -1:
			Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
			break;
		default:
			throw new IllegalArgumentException("Rank not supported/unknown.");
		}

		return Michelson;
	}
	
	public double MichelsonFromRanks(final byte[] array, final int ranksup, final byte ForbiddenValue) {
		return MichelsonFromRanks(array, ranksup, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * <p>
	 * Michelson Contrast on percentiles accepts only the following paramaters: 10-90, 05-95, 025-975, 01-99, 005-995 percentiles
	 * </p>
	 * <p>
	 * returns the contrast of an array of byte (available range [0..255]) restricted to the percentile range given as parameter<br>
	 * used to evaluate the contrast without regard to the maximum or minimum value of the array (areas close to saturation levels)
	 * </p>
	 * <p>
	 * calls Ranks(final byte[] array, final byte ForbiddenValue, final int from, final int to) to evaluate the percentiles
	 * </p>
	 * @param array input byte[] between range [from, to[ to compute percentile
	 * @param ranksup -5: 10-90, -4: 05-95, -3: 025-975, -2: 01-99, -1: 005-995 percentiles
	 * @param ForbiddenValue ignored pixel
	 * @param from ranks search start index
	 * @param to ranks search up to index
	 */
	public double MichelsonFromRanks(final byte[] array, final int ranksup, final byte ForbiddenValue, final int from, final int to) {
		// Only values different from ForbiddenValue take part in the percentiles, and at least one
		// has to remain, or Ranks fails on buffer[0].
		Ranks(array, ForbiddenValue, from, to);
		switch(ranksup) {
		case -5:
			Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
			break;
		case -4:
			Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
			break;
		case -3:
			Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
			break;
		case -2:
			Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
			break;
		case -1:
			Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
			break;
		default:
			throw new IllegalArgumentException("Rank not supported/unknown.");
		}

		return Michelson;
	}
	
	public int Counter(final short[] array, final short ForbiddenValue) {
		return Counter(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * This counts the values not equal to ForbiddenValue and stores the count in Size, which other
	 * methods read as the sample size.
	 */
	public int Counter(final short[] array, final short ForbiddenValue, final int from, final int to) {
		Size = 0;
		for(int x = from ; x < to ; x++)
			if (array[x] != ForbiddenValue)
				Size++;

		return Size;
	}
	
	public long Integral(final short[] array) {
		return Integral(array, 0, array.length);
	}
	
	public long Integral(final short[] array, final int from, final int to) {
		// The sum uses a long, because up to 65535 per element would overflow an int after about
		// 32768 elements. Size is set to the full range length.
		Integral = 0;
		Size = (to - from);
		for(int x = from ; x < to ; x++)
			Integral += (array[x]& 0xffff);
		return Integral;
	}
	
	public long Integral(final short[] array, final short ForbiddenValue) {
		return Integral(array, ForbiddenValue, 0, array.length);
	}
	
	public long Integral(final short[] array, final short ForbiddenValue, final int from, final int to) {
		Integral = 0;
		Size = 0;
		for(int x = from ; x < to ; x++)
			if (array[x] != ForbiddenValue) {
				// Each short is masked with 0xffff so it counts as unsigned 16 bits, and Size
				// counts only the kept values.
				Integral += (array[x]& 0xffff);
				Size++;
			}
		return Integral;
	}
	
	/**
	 * @param array
	 * @param mask only pixels with a non-zero mask are summed
	 * @return integral of the unsigned 16 bits values
	 */
	public long Integral(final short[] array, final short[] mask) {
		return Integral(array, mask, 0, array.length);
	}
	
	/**
	 * @param array
	 * @param mask only pixels with a non-zero mask are summed
	 * @param from
	 * @param to
	 * @return integral of the unsigned 16 bits values
	 */
	public long Integral(final short[] array, final short[] mask, final int from, final int to) {
		Integral = 0;
		Size = 0;
		for(int x = from ; x < to ; x++)
			if (mask[x] != 0) {
				Integral += (array[x]& 0xffff);
				Size++;
			}
		return Integral;
	}
	
	public double Average(final short[] array) {
		return Average(array, 0, array.length);
	}
	
	public double Average(final short[] array, final int from, final int to) {
		// The average depends on the Size that Integral has just set. An empty range gives 0/0,
		// which is NaN.
		Average = (double)Integral(array, from, to) / Size;
		return Average;
	}
	
	public double Average(final short[] array, final short ForbiddenValue) {
		return Average(array, ForbiddenValue, 0, array.length);
	}
	
	public double Average(final short[] array, final short ForbiddenValue, final int from, final int to) {
		Average = (double)Integral(array, ForbiddenValue, from, to) / Size;
		return Average;
	}
	
	/**
	 * @param array
	 * @param mask only pixels with a non-zero mask are averaged
	 * @return average of the unsigned 16 bits values
	 */
	public double Average(final short[] array, final short[] mask) {
		return Average(array, mask, 0, array.length);
	}
	
	/**
	 * @param array
	 * @param mask only pixels with a non-zero mask are averaged
	 * @param from
	 * @param to
	 * @return average of the unsigned 16 bits values
	 */
	public double Average(final short[] array, final short[] mask, final int from, final int to) {
		Average = (double)Integral(array, mask, from, to) / Size;
		return Average;
	}
	
	public void Moments(final short[] array) {
		Moments(array, 0, array.length);
	}
	
	/**
	 * @param array short[] to process
	 * @param from included lower bound
	 * @param to excluded upper bound
	 */
	public void Moments(final short[] array, final int from, final int to) {
		// average
		Average = (double)Integral(array, from, to) / Size;
		// variance, kurtosis skewed and standard deviation
		Kurtosis = Skewness = Variance = 0;
		double v, tmp;
		for (int x = from ; x < to ; x++) {
			// variance
			v = (array[x]& 0xffff) - Average;
			tmp = v * v;
			Variance += tmp;
			tmp *= v;
			Skewness += tmp;
			Kurtosis += tmp * v;
		}
		// 2nd moment
		UnbiasedVariance = Variance / (Size - 1);
		Variance /= Size;
		StandardDeviation = Math.sqrt(Variance);
		SampleStandardDeviation = Math.sqrt(UnbiasedVariance);
		//3rd moment
		SampleSkewness = Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness /= (Size * StandardDeviation * StandardDeviation * StandardDeviation);
		//4th moment
		Kurtosis /= (Size * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3.0;
		// The estimate divides by Size - 1.5 - ExcessKurtosis/4 rather than by Size - 1. With Size
		// 10 and ExcessKurtosis 0, the variance is scaled by 10/8.5.
		UnbiasedStandardDeviation = Math.sqrt(Variance * Size / (Size - 1.5 - ExcessKurtosis/4.0));
	}
	
	public void Moments(final short[] array, final short ForbiddenValue) {
		Moments(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * @param array short[] to process
	 * @param ForbiddenValue ignored pixel
	 * @param from included lower bound
	 * @param to excluded upper bound
	 */
	public void Moments(final short[] array, final short ForbiddenValue, final int from, final int to) {
		// average
		Average = (double)Integral(array, ForbiddenValue, from, to) / Size;
		// variance, kurtosis skewed and standard deviation
		Kurtosis = Skewness = Variance = 0;
		double v, tmp;
		for (int x = from ; x < to ; x++) {
			if (array[x] != ForbiddenValue) {
				// variance
				v = (array[x]& 0xffff) - Average;
				tmp = v * v;
				Variance += tmp;
				tmp *= v;
				Skewness += tmp;
				Kurtosis += tmp * v;
			}
		}
		// 2nd moment
		UnbiasedVariance = Variance / (Size - 1);
		Variance /= Size;
		StandardDeviation = Math.sqrt(Variance);
		SampleStandardDeviation = Math.sqrt(UnbiasedVariance);
		//3rd moment
		SampleSkewness = Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness /= (Size * StandardDeviation * StandardDeviation * StandardDeviation);
		//4th moment
		Kurtosis /= (Size * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3.0;
		UnbiasedStandardDeviation = Math.sqrt(Variance * Size / (Size - 1.5 - ExcessKurtosis/4.0));
	}
	
	public void Moments(final short[] array, final short[] mask) {
		Moments(array, mask, 0, array.length);
	}
	
	/**
	 * @param array short[] to process
	 * @param mask only pixels with a non-zero mask are processed
	 * @param from included lower bound
	 * @param to excluded upper bound
	 */
	public void Moments(final short[] array, final short[] mask, final int from, final int to) {
		// average
		Average = (double)Integral(array, mask, from, to) / Size;
		// variance, kurtosis skewed and standard deviation
		Kurtosis = Skewness = Variance = 0;
		double v, tmp;
		for (int x = from ; x < to ; x++) {
			if (mask[x] != 0) {
				// variance
				v = (array[x]& 0xffff) - Average;
				tmp = v * v;
				Variance += tmp;
				tmp *= v;
				Skewness += tmp;
				Kurtosis += tmp * v;
			}
		}
		// 2nd moment
		UnbiasedVariance = Variance / (Size - 1);
		Variance /= Size;
		StandardDeviation = Math.sqrt(Variance);
		SampleStandardDeviation = Math.sqrt(UnbiasedVariance);
		//3rd moment
		SampleSkewness = Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness /= (Size * StandardDeviation * StandardDeviation * StandardDeviation);
		//4th moment
		Kurtosis /= (Size * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3.0;
		UnbiasedStandardDeviation = Math.sqrt(Variance * Size / (Size - 1.5 - ExcessKurtosis/4.0));
	}
	
	public void MomentsParallelized(final short[] array, int nbCPU) {
		MomentsParallelized(array, 0, array.length, nbCPU);
	}
	
	/**
	 * @param array short[] to process
	 * @param from included lower bound
	 * @param to excluded upper bound
	 * @param nbCPU number of threads to spawn
	 */
	public void MomentsParallelized(final short[] array, final int from, final int to, int nbCPU) {
		// average
		Average = (double)Integral(array, from, to) / Size;
		// 2nd, 3rd and 4th moment
		if (threads == null || threads.length != nbCPU) {
			// note: nbFreeThreads before allocation
			nbFreeThreads = 0;
			
			// The worker pool is rebuilt only when nbCPU changes. Otherwise the threads started by
			// an earlier call are reused.
			threads = null;
			threads = new MomentsThread[nbCPU];
			for(int i = 0 ; i < nbCPU ; i++) {
				threads[i] = new MomentsThread();
				threads[i].start();
			}

			// wait until every thread is ready
			synchronized (this) {
				// Each newly started MomentsThread reports itself as free through this shared
				// counter. The loop waits on this object until all nbCPU have done so, so no
				// worker is given parameters before it is ready.
				while (nbFreeThreads != nbCPU) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// recycling
		nbFreeThreads = 0;
		
		// Each worker gets array.length / nbCPU elements, and the last one takes the remainder up
		// to array.length. For example, 10 elements on 3 threads give slices [0,3[, [3,6[ and
		// [6,10[.
		int step = array.length / nbCPU;
		int i = 0;
		for(;i < nbCPU - 1 ; i++) {
				threads[i].Parameters(array, i * step, (i+1) * step);
				
				// Calling notify needs the worker's own lock to be held. Only that worker is
				// woken, and only after its Parameters call has set its slice.
				synchronized (threads[i].lock) {
					threads[i].lock.notify();
				}
		}
		// The last thread is handled outside the loop so that its slice ends exactly at
		// array.length and no element is left out when the length is not a multiple of nbCPU.
		threads[i].Parameters(array, i * step, array.length);
		synchronized (threads[i].lock) {
			threads[i].lock.notify();
		}

		// wait until every thread is done
		synchronized (this) {
			// The partial sums below may only be read once every worker has finished its slice,
			// which is when the counter reaches nbCPU again.
			while (nbFreeThreads != nbCPU) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// sum the partial moments of each thread
		Kurtosis = Skewness = Variance = 0;
		// Each worker holds raw sums of the 2nd, 3rd and 4th powers of deviations from the shared
		// Average. Adding them together gives the same totals as the single-threaded loop, and
		// they are then normalised by Size exactly as in Moments.
		for(i = 0 ; i < nbCPU ; i++) {
			MomentsThread thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		
		// 2nd moment
		UnbiasedVariance = Variance / (Size - 1);
		Variance /= Size;
		StandardDeviation = Math.sqrt(Variance);
		SampleStandardDeviation = Math.sqrt(UnbiasedVariance);
		//3rd moment
		SampleSkewness = Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness /= (Size * StandardDeviation * StandardDeviation * StandardDeviation);
		//4th moment
		Kurtosis /= (Size * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3.0;
		UnbiasedStandardDeviation = Math.sqrt(Variance * Size / (Size - 1.5 - ExcessKurtosis/4.0));
	}
	
	public void MomentsParallelized(final short[] array, final short ForbiddenValue, int nbCPU) {
		MomentsParallelized(array, ForbiddenValue, 0, array.length, nbCPU);
	}
	
	public void MomentsParallelized(final short[] array, final short ForbiddenValue, final int from, final int to, int nbCPU) {
		// average
		Average = (double)Integral(array, ForbiddenValue, from, to) / Size;
		// 2nd, 3rd and 4th moment
		if (threads == null || threads.length != nbCPU) {
			// note: nbFreeThreads before allocation
			nbFreeThreads = 0;
			
			threads = null;
			threads = new MomentsThread[nbCPU];
			for(int i = 0 ; i < nbCPU ; i++) {
				threads[i] = new MomentsThread();
				threads[i].start();
			}

			// wait until every thread is ready
			synchronized (this) {
				while (nbFreeThreads != nbCPU) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// recycling
		nbFreeThreads = 0;
		
		// Slices follow the same split as the unfiltered version. Each worker skips ForbiddenValue
		// itself, while Size still comes from the filtered Integral.
		int step = array.length / nbCPU;
		int i = 0;
		for(;i < nbCPU - 1 ; i++) {
				threads[i].Parameters(array, ForbiddenValue, i * step, (i+1) * step);
				
				synchronized (threads[i].lock) {
					threads[i].lock.notify();
				}
		}
		threads[i].Parameters(array, ForbiddenValue, i * step, array.length);
		synchronized (threads[i].lock) {
			threads[i].lock.notify();
		}

		// wait until every thread is done
		synchronized (this) {
			// The partial sums below may only be read once every worker has finished its slice,
			// which is when the counter reaches nbCPU again.
			while (nbFreeThreads != nbCPU) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// sum the partial moments of each thread
		Kurtosis = Skewness = Variance = 0;
		for(i = 0 ; i < nbCPU ; i++) {
			MomentsThread thread = threads[i];
			Variance += thread.variance;
			Skewness += thread.skewness;
			Kurtosis += thread.kurtosis;
		}
		
		// 2nd moment
		UnbiasedVariance = Variance / (Size - 1);
		Variance /= Size;
		StandardDeviation = Math.sqrt(Variance);
		SampleStandardDeviation = Math.sqrt(UnbiasedVariance);
		//3rd moment
		SampleSkewness = Skewness / ((double)Size * SampleStandardDeviation * SampleStandardDeviation * SampleStandardDeviation);
		Skewness /= (Size * StandardDeviation * StandardDeviation * StandardDeviation);
		//4th moment
		Kurtosis /= (Size * Variance * Variance);
		ExcessKurtosis = Kurtosis - 3.0;
		UnbiasedStandardDeviation = Math.sqrt(Variance * Size / (Size - 1.5 - ExcessKurtosis/4.0));
	}
}
