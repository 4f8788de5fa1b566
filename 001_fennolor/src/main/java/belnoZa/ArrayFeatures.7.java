package belnoZa;

import java.util.Arrays;

public final class ArrayFeatures {

	private long Integral = -1;
	private double IntegralDouble = -1;
	private int Size = 0;
	
	private double Average = 0;
	private double Contrast = 0;
	private double Michelson = 0;
	
	private int Minimum = 0;
	private int Maximum = 0;

	private int MinimumIndex = 0;
	private int MaximumIndex = 0;
	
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
	

	public int Minimum(short[] array) {
		return Minimum(array, 0, array.length);
	}

	/**
	 * Scans the values as unsigned 16-bit numbers over [from, to). For example, (short)-1 counts
	 * as 65535, not -1. An empty range (from == to) still reads array[from].
	 */
	public int Minimum(short[] array, int from, int to) {
		MinimumIndex = from;
		Minimum = array[from]&0xffff;

		for (int x = from + 1; x < to; x++) {
			if (Minimum > (array[x]&0xffff)) {
				Minimum = array[x]&0xffff;
				MinimumIndex = x;
			}
		}
		return Minimum;
	}

	public int Minimum(short[] array, short ForbiddenValue) {
		return Minimum(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * Entries whose raw short equals ForbiddenValue are skipped. The comparison uses the signed
	 * value, while the minimum itself is taken unsigned. Throws if every entry in the range is
	 * forbidden or the range is empty, leaving MinimumIndex at -1.
	 */
	public int Minimum(short[] array, short ForbiddenValue, int from, int to) {
		int x=from;
		MinimumIndex = -1;
		Minimum = Integer.MAX_VALUE;
		
		while (x<to && array[x]==ForbiddenValue) x++;
		
		if (x<to) {
			Minimum = array[x]&0xffff;
			MinimumIndex = x++;
			
			for (; x < to; x++) {
				if (array[x]==ForbiddenValue) continue;
				if (Minimum > (array[x]&0xffff)) {
					Minimum = array[x]&0xffff;
					MinimumIndex = x;
				}
			}
			return Minimum;
		}
		
		throw(new IllegalStateException("No minimum found!"));
	}
	
	public int MinimumIndex(short[] array) {
		return MinimumIndex(array, 0, array.length);
	}
	
	/**
	 * Returns the index set as a side effect of Minimum. With equal values, the first occurrence
	 * wins because the comparison is strict.
	 */
	public int MinimumIndex(short[] array, int from, int to) {
		Minimum = Minimum(array, from, to);
		return MinimumIndex;
	}
	
	public int MinimumIndex(short[] array, short ForbiddenValue) {
		return MinimumIndex(array, ForbiddenValue, 0, array.length);
	}
	
	public int MinimumIndex(short[] array, short ForbiddenValue, int from, int to) {
		Minimum = Minimum(array, ForbiddenValue, from, to);
		return MinimumIndex;
	}
		
	
	public int Maximum(short[] array) {
		return Maximum(array, 0, array.length);
	}
	
	/**
	 * Unsigned scan, the mirror of Minimum. With equal values, the first occurrence is kept.
	 */
	public int Maximum(short[] array, int from, int to) {
		MaximumIndex = from;
		Maximum = array[from]&0xffff;

		for (int x = from + 1; x < to; x++) {
			if (Maximum < (array[x]&0xffff)) {
				Maximum = array[x]&0xffff;
				MaximumIndex = x;
			}
		}
		return Maximum;
	}
	
	public int Maximum(short[] array, short ForbiddenValue) {
		return Maximum(array, ForbiddenValue, 0, array.length);
	}
	
	/**
	 * Throws when no entry differs from ForbiddenValue, leaving MaximumIndex at -1.
	 */
	public int Maximum(short[] array, short ForbiddenValue, int from, int to) {
		int x=from;
		MaximumIndex = -1;
		Maximum = Integer.MIN_VALUE;
		
		while (x<to && array[x]==ForbiddenValue) x++;
		
		if (x<to) {
			Maximum = array[x]&0xffff;
			MaximumIndex = x++;

			for (; x < to; x++) {
				if (array[x]==ForbiddenValue) continue;
				if (Maximum < (array[x]&0xffff)) {
					Maximum = array[x]&0xffff;
					MaximumIndex = x;
				}
			}
			return Maximum;
		}
	
		throw(new IllegalStateException("No valid value found."));
	}
	
	public int MaximumIndex(short[] array) {
		return MaximumIndex(array, 0, array.length);
	}
	
	public int MaximumIndex(short[] array, int from, int to) {
		Maximum = Maximum(array, from, to);
		return MaximumIndex;
	}
	
	public int MaximumIndex(short[] array, short ForbiddenValue) {
		return MaximumIndex(array, ForbiddenValue, 0, array.length);
	}

	public int MaximumIndex(short[] array, short ForbiddenValue, int from, int to) {
		Maximum = Maximum(array, ForbiddenValue, from, to);
		return MaximumIndex;
	}

	
	public void Ranks(short[] array) {
		Ranks(array, 0, array.length);
	}
	
	/**
	 * Sorts an unsigned copy of [from, to), so the caller's array is not reordered. Each rank is
	 * the sorted element at floor(Size * p). For example, Size = 200 gives Rank05 = buffer[10] and
	 * Rank995 = buffer[199]. An empty range throws when buffer[0] is read.
	 */
	public void Ranks(short[] array, int from, int to) {
	    int[] buffer = new int[to - from];
		Size = buffer.length;
		
		ArrayNew.CopyUnsigned(array, from, buffer, 0, buffer.length);
	    
		Arrays.sort(buffer);

	    Minimum = buffer[0];
		Rank005 = buffer[(int) (Size * 0.005)];
		Rank01 = buffer[(int) (Size * 0.01)];
		Rank025 = buffer[(int) (Size * 0.025)];
		Rank05 = buffer[(int) (Size * 0.05)];
		Rank10 = buffer[(int) (Size * 0.1)];
		Rank25 = buffer[(int) (Size * 0.25)];
		// Size >> 1 is the upper median for even sizes. For example, Size = 4 gives index 2.
		Rank50 = buffer[Size >> 1];
		Rank75 = buffer[(int) (Size * 0.75)];
		Rank90 = buffer[(int) (Size * 0.9)];
		Rank95 = buffer[(int) (Size * 0.95)];
		Rank975 = buffer[(int) (Size * 0.975)];
		Rank99 = buffer[(int) (Size * 0.99)];
		Rank995 = buffer[(int) (Size * 0.995)];
	    Maximum = buffer[Size - 1];
	    
	    buffer = null;
	}

	public void Ranks(short[] array, short ForbiddenValue) {
		Ranks(array, ForbiddenValue, 0, array.length);
	}

	
	/**
	 * Counts the kept entries first so the buffer is sized exactly. It then fills the buffer with
	 * unsigned values. If every entry is forbidden, Size is 0 and reading buffer[0] throws.
	 */
	public void Ranks(short[] array, short ForbiddenValue, int from, int to) {
		Size = 0;
		for (int x = from; x < to; x++) if (array[x] != ForbiddenValue) Size++;
	    int[] buffer = new int[Size];
		Size = 0;
		for (int x = from; x < to; x++)
			if (array[x] != ForbiddenValue) buffer[Size++] = array[x] & 0xffff;
	    
		Arrays.sort(buffer);

	    Minimum = buffer[0];
		Rank005 = buffer[(int) (Size * 0.005)];
		Rank01 = buffer[(int) (Size * 0.01)];
		Rank025 = buffer[(int) (Size * 0.025)];
		Rank05 = buffer[(int) (Size * 0.05)];
		Rank10 = buffer[(int) (Size * 0.1)];
		// Size >> 2 and 3*Size >> 2 give the same indices as floor(Size * 0.25) and floor(Size *
		// 0.75). For example, Size = 10 gives indices 2 and 7.
		Rank25 = buffer[Size >> 2];
		Rank50 = buffer[Size >> 1];
		Rank75 = buffer[3*Size >> 2];
		Rank90 = buffer[(int) (Size * 0.9)];
		Rank95 = buffer[(int) (Size * 0.95)];
		Rank975 = buffer[(int) (Size * 0.975)];
		Rank99 = buffer[(int) (Size * 0.99)];
		Rank995 = buffer[(int) (Size * 0.995)];
	    Maximum = buffer[Size - 1];
	    
	    buffer = null;
	}
	
	public double Contrast(short[] array) {
		return Contrast(array,0,array.length);
	}
	
	/**
	 * The result is (max - min) / mean over the same range. The numerator is an int, so the
	 * division is done in whatever type Average returns. This call also overwrites Minimum,
	 * Maximum and their index fields.
	 */
	public double Contrast(short[] array, int from, int to) {
		Contrast = (Maximum(array, from, to) - Minimum(array, from, to)) / Average(array, from, to);
		return Contrast;
	}

	public double Contrast(short[] array, short ForbiddenValue) {
		return Contrast(array,ForbiddenValue,0,array.length);
	}
	
	public double Contrast(short[] array, short ForbiddenValue, int from, int to) {
		Contrast = (Maximum(array, ForbiddenValue, from, to) - Minimum(array, ForbiddenValue, from, to)) / Average(array, ForbiddenValue, from, to);
		return Contrast;
	}

	
	public double Michelson(short[] array) {
		return Michelson(array, 0, array.length);
	}

	/**
	 * The operands are converted to double before dividing, so the result is not truncated. For
	 * example, min 10 and max 30 give 20 / 40 = 0.5. If both are 0, the result is NaN.
	 */
	public double Michelson(short[] array, int from, int to) {
		double min = Minimum(array, from, to);
		double max = Maximum(array, from, to);
		Michelson = (max - min) / (max + min);
		return Michelson;
	}

	public double Michelson(short[] array, short ForbiddenValue) {
		return Michelson(array, ForbiddenValue, 0, array.length);
	}

	public double Michelson(short[] array, short ForbiddenValue, int from, int to) {
		double min = Minimum(array, ForbiddenValue, from, to);
		double max = Maximum(array, ForbiddenValue, from, to);
		Michelson = (max - min) / (max + min);
		return Michelson;
	}

	
	public double MichelsonFromRanks(short[] array, int ranksup) {
		return MichelsonFromRanks(array, ranksup, 0, array.length);
	}

	/**
	 * ranksup chooses a symmetric pair of ranks, from -5 (10th and 90th) to -1 (0.5th and 99.5th).
	 * Any other value throws after the ranks have already been computed. This call overwrites the
	 * rank fields and Size.
	 */
	public double MichelsonFromRanks(short[] array, int ranksup, int from, int to) {
		Ranks(array, from, to);
		
		switch (ranksup) {
		case -5: {
			Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
			break;
			}
		case -4: {
			Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
			break;
			}
		case -3: {
			Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
			break;
			}
		case -2: {
			Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
			break;
			}
		case -1: {
			Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
			break;
			}
		default:
			throw(new IllegalArgumentException("Rank not supported/unknown."));
		}
		
		return Michelson;
	}

	public double MichelsonFromRanks(short[] array, int ranksup, short ForbiddenValue) {
		return MichelsonFromRanks(array, ranksup, ForbiddenValue, 0, array.length);
	}

	/**
	 * Same as above, but forbidden entries are left out of the ranks first.
	 */
	public double MichelsonFromRanks(short[] array, int ranksup, short ForbiddenValue, int from, int to) {
		Ranks(array, ForbiddenValue, from, to);
		
		switch (ranksup) {
		case -5: {
			Michelson = (Rank90 - Rank10) / (Rank90 + Rank10);
			break;
			}
		case -4: {
			Michelson = (Rank95 - Rank05) / (Rank95 + Rank05);
			break;
			}
		case -3: {
			Michelson = (Rank975 - Rank025) / (Rank975 + Rank025);
			break;
			}
		case -2: {
			Michelson = (Rank99 - Rank01) / (Rank99 + Rank01);
			break;
			}
		case -1: {
			Michelson = (Rank995 - Rank005) / (Rank995 + Rank005);
			break;
			}
		default:
			throw(new IllegalArgumentException("Rank not supported/unknown."));
		}

		return Michelson;
	}

	
	
	/**
	 * Count of idle workers, raised by each worker before it waits. addFreeThread is synchronized
	 * on this object, and its notify wakes a thread waiting on this object, not on a worker's
	 * lock.
	 */
	private int nbFreeThreads = 0;
	
	private synchronized void addFreeThread() {
		nbFreeThreads++;
		notify();
	}
	
	/**
	 * Worker that accumulates raw central moment sums over one [from, to) slice. It reads the
	 * outer Average field as the mean, so Average must be set before the worker is woken.
	 */
	private class MomentsThread extends Thread {
		private byte[] bytearray = null;
		private double[] doublearray = null;
		private float[] floatarray = null;
		private int[] intarray = null;
		private short[] shortarray = null;
		private double average;
		public double variance;
		public double skewness;
		public double kurtosis;
		private int from, to, fvi;
		private double fvd;
		private float fvf;
		private final Object lock = new Object();
		private int type = -1;
		private final int TypeByte = 0, TypeByteFv = 1, TypeDouble = 2, TypeDoubleFv = 3, TypeFloat = 4, TypeFloatFv = 5, TypeInt = 6, TypeIntFv = 7, TypeShort = 8, TypeShortFv = 9;
		
		public MomentsThread() {
		}
		
		public void Parameters(byte[] array, int from, int to) {
			this.from = from;
			this.to = to;
			this.bytearray = array;
			type = TypeByte;
		}
		
		public void Parameters(byte[] array, int fv, int from, int to) {
			this.from = from;
			this.to = to;
			this.fvi = fv;
			this.bytearray = array;
			type = TypeByteFv;
		}

		public void Parameters(short[] array, int from, int to) {
			this.from = from;
			this.to = to;
			this.shortarray = array;
			type = TypeShort;
		}
		
		public void Parameters(short[] array, int fv, int from, int to) {
			this.from = from;
			this.to = to;
			this.fvi = fv;
			this.shortarray = array;
			type = TypeShortFv;
		}

		public void Parameters(double[] array, int from, int to) {
			this.from = from;
			this.to = to;
			this.doublearray = array;
			type = TypeDouble;
		}
		
		public void Parameters(double[] array, double fv, int from, int to) {
			this.from = from;
			this.to = to;
			this.fvd = fv;
			this.doublearray = array;
			type = TypeDoubleFv;
		}
		
		public void Parameters(float[] array, int from, int to) {
			this.from = from;
			this.to = to;
			this.floatarray = array;
			type = TypeFloat;
		}
		
		public void Parameters(float[] array, float fv, int from, int to) {
			this.from = from;
			this.to = to;
			this.fvf = fv;
			this.floatarray = array;
			type = TypeFloatFv;
		}
		
		public void Parameters(int[] array, int from, int to) {
			this.from = from;
			this.to = to;
			this.intarray = array;
			type = TypeInt;
		}
		
		public void Parameters(int[] array, int fv, int from, int to) {
			this.from = from;
			this.to = to;
			this.fvi = fv;
			this.intarray = array;
			type = TypeIntFv;
		}
		
		/**
		 * Each pass first registers as free and then waits on lock. The caller must notify on the
		 * same lock after Parameters has been set, or the worker keeps using the previous type and
		 * range.
		 */
		public void run() {
			for (;;) {
				synchronized (lock) {
					try {
						addFreeThread();
						lock.wait();
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// The mean is read only after waking, so a change to Average made before the
				// wake-up is seen on the next pass.
				average = Average;
				
				// The sums restart at zero on every pass. variance, skewness and kurtosis hold the
				// sums of d^2, d^3 and d^4, not normalised moments.
				kurtosis = skewness = variance = 0;
				
				double v, tmp;
				int vali, x;
				float valf;
				double vald;
				
				switch (type) {
				case TypeByte: {
					for (x = from; x < to; x++) {
						v = (bytearray[x] & 0xff) - average;
						// tmp goes from d^2 to d^3, and the next line multiplies by d once more to
						// give d^4. For example, d = 2 adds 4, 8 and 16.
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeByteFv: {
					for (x = from; x < to; x++) {
						vali = bytearray[x] & 0xff;
						if (vali == fvi) continue;
						v = vali - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeShort: {
					for (x = from; x < to; x++) {
						v = (shortarray[x] & 0xffff) - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeShortFv: {
					for (x = from; x < to; x++) {
						vali = shortarray[x] & 0xffff;
						if (vali == fvi) continue;
						v = vali - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeDouble: {
					for (x = from; x < to; x++) {
						v = doublearray[x] - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeDoubleFv: {
					for (x = from; x < to; x++) {
						vald = doublearray[x];
						// Double.compare treats NaN as equal to NaN, so a NaN forbidden value does
						// skip NaN entries. Plain == would never skip them.
						if (Double.compare(vald, fvd) == 0) continue;
						v = vald - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					}
					break;
				}
				case TypeFloat: {
					for (x = from; x < to; x++) {
						v = floatarray[x] - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					 }
					break;
				}
				case TypeFloatFv: {
					for (x = from; x < to; x++) {
						valf = floatarray[x];
						if (Float.compare(valf, fvf) == 0) continue;
						v = valf - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;
					 }
					break;
				}
				case TypeInt: {
					for (x = from; x < to; x++) {
						v = intarray[x] - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;					
					}				
					break;
				}
				case TypeIntFv: {
					for (x = from; x < to; x++) {
						vali = intarray[x];
						if (vali == fvi) continue;
						v = vali - average;
						variance += (tmp = v * v);
						skewness += (tmp *= v);
						kurtosis += tmp * v;					
					}				
					break;
				}
				}
			}
		}
	}

	/**
	 * Counts the voxels whose value differs from ForbiddenValue.
	 * 
	 * @param source volume indexed as [z][y][x]
	 * @param ForbiddenValue value that is not counted
	 * @return number of counted voxels
	 */
	public int Counter(double[][][] source, double ForbiddenValue) {
		// Dimensions come from the first slice and first row, so every slice and row is assumed to
		// have the same size as source[0][0]. An empty outer array throws.
		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		Size = 0;
		
		for (int z = 0; z < depth; z++) {
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					// Plain != never excludes NaN, because NaN != NaN is always true. A NaN
					// ForbiddenValue therefore counts every voxel.
					if (source[z][y][x] != ForbiddenValue) Size++;
				}
		}
		
	return Size;
	}

	/**
	 * Counts the voxels whose value differs from ForbiddenValue.
	 * 
	 * @param source volume indexed as [z][y][x]
	 * @param ForbiddenValue value that is not counted
	 * @return number of counted voxels
	 */
	public int Counter(float[][][] source, float ForbiddenValue) {
		Size = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					if (source[z][y][x] != ForbiddenValue)
						Size++;
				}
		return Size;
	}

	/**
	 * Counts the true voxels.
	 * 
	 * @param source volume indexed as [z][y][x]
	 * @return number of true voxels
	 */
	public int Counter(boolean[][][] source) {
		return Sum(source);
	}

	/**
	 * Counts the voxels whose value differs from ForbiddenValue.
	 * 
	 * @param source volume indexed as [z][y][x]
	 * @param ForbiddenValue value that is not counted
	 * @return number of counted voxels
	 */
	public int Counter(int[][][] source, int ForbiddenValue) {
		Size = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					if (source[z][y][x] != ForbiddenValue)
						Size++;					
				}
		return Size;
	}

	

	public int Integral(boolean[][][] source) {
		return Sum(source);
	}

	public float Integral(float[][][] source) {
		return Sum(source);
	}

	public long Integral(int[][][] source) {
		return Sum(source);
	}
	
	public double Integral(double[][][] source) {
		return Sum(source);
	}
	
	public long Integral(short[][][] source) {
		return Sum(source);
	}

	/**
	 * Counts true voxels in the long field Integral, then casts the result to int.
	 */
	public int Sum(boolean[][][] source) {
		Integral = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					if (source[z][y][x])
						Integral++;

		return (int) Integral;
	}

	/**
	 * Accumulates into a long, so the total does not wrap at the int limit.
	 */
	public long Sum(int[][][] source) {
		Integral = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					Integral += source[z][y][x];

		return Integral;
	}

	/**
	 * Accumulates in double and rounds only once at the end, which loses less precision than
	 * summing in float.
	 */
	public float Sum(float[][][] source) {
		IntegralDouble = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					IntegralDouble += source[z][y][x];

		return (float)IntegralDouble;
	}

	public double Sum(double[][][] source) {
		IntegralDouble = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					IntegralDouble += source[z][y][x];

		return IntegralDouble;
	}

	/**
	 * Bytes are read unsigned, so 0..255 are added. For example, (byte)-1 adds 255.
	 */
	public long Sum(byte[][][] source) {
		Integral = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					Integral += source[z][y][x]&0xff;

		return Integral;
	}

	/**
	 * Shorts are read unsigned, so 0..65535 are added.
	 */
	public long Sum(short[][][] source) {
		Integral = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					Integral += source[z][y][x]&0xffff;

		return Integral;
	}
	
	  public double Integral(double[][][] source, double ForbiddenValue) {
		  return Sum(source, ForbiddenValue);
	  }
	  
	  /**
	   * This Sum(float[][][], float) overload is called here but is not defined in this class as
	   * shown.
	   */
	  public float Integral(float[][][] source, float ForbiddenValue) {
		  return Sum(source, ForbiddenValue);
	  }
	  
	/**
	 * Voxels equal to ForbiddenValue are left out. A NaN ForbiddenValue excludes nothing, so any
	 * NaN voxel makes the sum NaN.
	 */
	public double Sum(double[][][] source, double ForbiddenValue) {
		IntegralDouble = 0;

		final int width = source[0][0].length;
		final int height = source[0].length;
		final int depth = source.length;

		for (int z = 0; z < depth; z++)
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					if (source[z][y][x] != ForbiddenValue)
					IntegralDouble += source[z][y][x];

		return IntegralDouble;
	}

}
