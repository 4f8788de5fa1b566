package arrays;

import mathematics.Maths;

/**
 * Operations on arrays. Powered by the array flexibility the functions
 * have overloaded to work on signed/unsigned, two/one-dimensional
 * arrays. Except where noted by 'write over an existing array'
 * parameters, all output is a new array.
 * <p>
 * The arithmetic functions doesn't handle overflow or errors like
 * divizion by zero: for safety a version with thresholds is provided.
 * To go even faster, the second parameters of two-array functions as well
 * usually the third output parameter can be set to the first input parameter.
 */
public final class ArrayArithmetic{

	/** sets values to their absolutes. */
	public static int[] Abs(int[] array) {
		int[] result = ArrayNew.Same(array);
		Abs(array, result);
		return result;
	}

	/** sets values to their absolute (write over an existing array). */
	public static void Abs(int[] array, int[] result) {
		// The dimension check comes first, so nothing is written when the shapes differ.
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		// Math.abs of Integer.MIN_VALUE stays Integer.MIN_VALUE, since its positive value does not
		// fit in an int.
		for (int i = 0; i < array.length; i++) result[i] = Math.abs(array[i]);
	}

	/** sets values to their absolute. */
	public static int[][] Abs(int[][] array) {
		int[][] result = ArrayNew.Same(array);
		Abs(array, result);
		return result;
	}

	/** sets values to their absolute (write over an existing array). */
	public static void Abs(int[][] array, int[][] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int y = 0; y < array.length; y++) {
			// The inner bound is taken from the first row, so every row is treated as having that
			// width.
			for (int x = 0; x < array[0].length; x++) {
				result[y][x] = Math.abs(array[y][x]);
			}
		}
	}

	/** sets values to their absolute. */
	public static float[] Abs(float[] array) {
		float[] result = ArrayNew.Same(array);
		Abs(array, result);
		return result;
	}

	/** sets values to their absolute (write over an existing array). */
	public static void Abs(float[] array, float[] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int i = 0; i < array.length; i++) result[i] = Math.abs(array[i]);
	}

	/** sets values to their absolute. */
	public static double[] Abs(double[] array) {
		double[] result = ArrayNew.Same(array);
		Abs(array, result);
		return result;
	}

	/** sets values to their absolute (write over an existing array). */
	public static void Abs(double[] array, double[] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int i = 0; i < array.length; i++) result[i] = Math.abs(array[i]);
	}

	/** sets values to their absolute. */
	public static double[][] Abs(double[][] array) {
		double[][] result = ArrayNew.Same(array);
		Abs(array, result);
		return result;
	}

	/** sets values to their absolute (write over an existing array). */
	public static void Abs(double[][] array, double[][] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int y = 0; y < array.length; y++) {
			for (int x = 0; x < array[0].length; x++) {
				result[y][x] = Math.abs(array[y][x]);
			}
		}
	}

	static public int[][] Add(int[][] Tab1, int[][] Tab2) {
		int[][] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res);
		return res;
	}

	static public void Add(int[][] Tab1, int[][] Tab2, int[][] result) {
		// Tab2 and result must both have the shape of Tab1 before any cell is written.
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The sum wraps in int arithmetic when it leaves the int range.
				result[y][x] = Tab1[y][x] + Tab2[y][x];
			}
		}
	}

	static public double[][] Add(double[][] Tab1, double[][] Tab2) {
		double[][] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res);
		return res;
	}

	static public void Add(double[][] Tab1, double[][] Tab2, double[][] result) {
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = Tab1[y][x] + Tab2[y][x];
			}
		}
	}

	static public float[][] Add(float[][] Tab1, float[][] Tab2) {
		float[][] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res);
		return res;
	}

	static public void Add(float[][] Tab1, float[][] Tab2, float[][] result) {
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = Tab1[y][x] + Tab2[y][x];
			}
		}
	}

	static public int[][] Add(int[][] Tab, int Value) {
		int[][] res = ArrayNew.Same(Tab);
		Add(Tab, Value, res);
		return res;
	}

	static public void Add(int[][] Tab, int Value, int[][] result) {
		if (!ArrayTools.areDimensionsEqual(Tab, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = Tab[y][x] + Value;
			}
		}
	}

	static public double[][] Add(double[][] Tab, double Value) {
		double[][] res = ArrayNew.Same(Tab);
		Add(Tab, Value, res);
		return res;
	}

	static public void Add(double[][] Tab, double Value, double[][] result) {
		if (!ArrayTools.areDimensionsEqual(Tab, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = Tab[y][x] + Value;
			}
		}
	}

	static public float[][] Add(float[][] Tab, float Value) {
		float[][] res = ArrayNew.Same(Tab);
		Add(Tab, Value, res);
		return res;
	}

	static public void Add(float[][] Tab, float Value, float[][] result) {
		if (!ArrayTools.areDimensionsEqual(Tab, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = Tab[y][x] + Value;
			}
		}
	}

	static public int[] Add(int[] Tab, int Value) {
		int[] res = ArrayNew.Same(Tab);
		Add(Tab, Value, res);
		return res;
	}

	static public void Add(int[] Tab, int Value, int[] Result) {
		// Result must be as long as Tab; a Result of the same array as Tab adds in place.
		if ( Tab.length != Result.length ) throw new IllegalArgumentException("Arrays have different lengths.");
		for ( int x = 0; x < Tab.length; x++) {
			Result[x] = Tab[x] + Value;
		}
	}

	/** Add arrays of integers */
	static public int[] Add(int[] Tab1, int[] Tab2) {
		int[] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res);
		return res;
	}

	/** Add arrays of integers */
	static public void Add(int[] Tab1, int[] Tab2, int[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			Result[x] = Tab1[x] + Tab2[x];
		}
	}

	/** Add a value to an array of integers having a maximal threshold */
	static public int[] Add(int[] Tab, int Value, int MaxValue, int SafeValue) {
		int[] res = ArrayNew.Same(Tab);
		Add(Tab, Value, res, MaxValue, SafeValue);
		return res;
	}

	/** Add a value to an array of integers having a maximal threshold */
	static public void Add(int[] Tab, int Value, int[] Result, int MaxValue, int SafeValue) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		long add = 0;
		for (int x = 0; x < Tab.length; x++) {
			// The cast to long comes before the addition, so a sum past the int range is still
			// compared with MaxValue correctly; 2147483647 + 1 gives 2147483648, which is above
			// any int MaxValue and so yields SafeValue.
			add = (long) Tab[x] + Value;
			// Only the upper bound is tested, so a sum below zero or below any lower limit is
			// stored as is; the narrowing cast is reached only when add is at most MaxValue, which
			// itself fits in an int.
			Result[x] = (MaxValue < add) ? SafeValue : (int) add;
		}
	}

	/** Add arrays of integers having a maximal threshold */
	static public int[] Add(int[] Tab1, int[] Tab2, int MaxValue, int SafeValue) {
		int[] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res, MaxValue, SafeValue);
		return res;
	}

	/** Add arrays of integers having a maximal threshold */
	static public void Add(int[] Tab1, int[] Tab2, int[] Result, int MaxValue, int SafeValue) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		long add = 0;
		for (int x = 0; x < Tab1.length; x++) {
			add = (long) Tab1[x] + Tab2[x];
			Result[x] = (MaxValue < add) ? SafeValue : (int) add;
		}
	}

	static public void Add(int[] Tab1, boolean[] Tab2, int[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			// A true flag adds 1 and a false flag adds 0.
			Result[x] = Tab1[x] + (Tab2[x] ? 1 : 0);
		}
	}

	static public double[] Add(double[] Tab, double Value) {
		double[] res = ArrayNew.Same(Tab);
		Add(Tab, Value, res);
		return res;
	}

	static public void Add(double[] Tab, double Value, double[] Result) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for ( int x = 0; x < Tab.length; x++) {
			Result[x] = Tab[x] + Value;
		}
	}

	/** Add arrays of doubles */
	static public double[] Add(double[] Tab1, double[] Tab2) {
		double[] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res);
		return res;
	}

	/** Add arrays of doubles */
	static public void Add(double[] Tab1, double[] Tab2, double[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			Result[x] = Tab1[x] + Tab2[x];
		}
	}

	/** Add a value to an array of doubles having a maximal threshold */
	static public double[] Add(double[] Tab, double Value, double MaxValue, double SafeValue) {
		double[] res = ArrayNew.Same(Tab);
		Add(Tab, Value, res, MaxValue, SafeValue);
		return res;
	}

	/** Add a value to an array of doubles having a maximal threshold */
	static public void Add(double[] Tab, double Value, double[] Result, double MaxValue, double SafeValue) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		double add = 0;
		for (int x = 0; x < Tab.length; x++) {
			add = Tab[x] + Value;
			// A sum above MaxValue becomes SafeValue; a NaN sum fails the test and is stored.
			Result[x] = (MaxValue < add) ? SafeValue : add;
		}
	}

	/** Add arrays of doubles having a maximal threshold */
	static public double[] Add(double[] Tab1, double[] Tab2, double MaxValue, double SafeValue) {
		double[] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res, MaxValue, SafeValue);
		return res;
	}

	/** Add arrays of doubles having a maximal threshold */
	static public void Add(double[] Tab1, double[] Tab2, double[] Result, double MaxValue, double SafeValue) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		double add = 0;
		for (int x = 0; x < Tab1.length; x++) {
			add = Tab1[x] + Tab2[x];
			Result[x] = (MaxValue < add) ? SafeValue : add;
		}
	}

	static public float[] Add(float[] Tab, float Value) {
		float[] res = ArrayNew.Same(Tab);
		Add(Tab, Value, res);
		return res;
	}

	static public void Add(float[] Tab, float Value, float[] Result) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for ( int x = 0; x < Tab.length; x++) {
			Result[x] = Tab[x] + Value;
		}
	}

	static public float[] Add(float[] Tab1, float[] Tab2) {
		float[] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res);
		return res;
	}

	static public void Add(float[] Tab1, float[] Tab2, float[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for ( int x = 0; x < Tab1.length; x++) {
			Result[x] = Tab1[x] + Tab2[x];
		}
	}

	/** Add unsigned byte array to a float array */
	static public float[] Add(float[] Tab1, byte[] Tab2) {
		float[] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res);
		return res;
	}

	/** Add unsigned byte array to a float array */
	static public void Add(float[] Tab1, byte[] Tab2, float[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for ( int x = 0; x < Tab1.length; x++) {
			// The byte is masked with 0xff so it adds 0..255 to the float.
			Result[x] = Tab1[x] + (Tab2[x] & 0xff);
		}
	}

	/** Add a value to an array of float having a maximal threshold */
	static public float[] Add(float[] Tab, float Value, float MaxValue, float SafeValue) {
		float[] res = ArrayNew.Same(Tab);
		Add(Tab, Value, res, MaxValue, SafeValue);
		return res;
	}

	/** Add a value to an array of float having a maximal threshold */
	static public void Add(float[] Tab, float Value, float[] Result, float MaxValue, float SafeValue) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		// The sum is kept in a double so it can be compared with MaxValue at higher precision; the
		// stored value is narrowed back to float only when it is not above MaxValue.
		double add = 0;
		for (int x = 0; x < Tab.length; x++) {
			add = Tab[x] + Value;
			Result[x] = (MaxValue < add) ? SafeValue : (float) add;
		}
	}

	/** Add arrays of float having a maximal threshold */
	static public float[] Add(float[] Tab1, float[] Tab2, float MaxValue, float SafeValue) {
		float[] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res, MaxValue, SafeValue);
		return res;
	}

	/** Add arrays of float having a maximal threshold */
	static public void Add(float[] Tab1, float[] Tab2, float[] Result, float MaxValue, float SafeValue) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		double add = 0;
		for (int x = 0; x < Tab1.length; x++) {
			add = Tab1[x] + Tab2[x];
			Result[x] = (MaxValue < add) ? SafeValue : (float) add;
		}
	}

	/** Add unsigned byte array to a float array if result is bounded */
	static public float[] Add(float[] Tab1, byte[] Tab2, float MaxValue, float SafeValue) {
		float[] res = ArrayNew.Same(Tab1);
		Add(Tab1, Tab2, res, MaxValue, SafeValue);
		return res;
	}

	/** Add unsigned byte array to a float array if result is bounded */
	static public void Add(float[] Tab1, byte[] Tab2, float[] Result, float MaxValue, float SafeValue) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		double add = 0;
		for (int x = 0; x < Tab1.length; x++) {
			// Tab1 is widened to double before adding the byte, and the byte is masked with 0xff
			// so it counts as 0..255; a byte of -1 adds 255, not -1.
			add = (double)Tab1[x] + (Tab2[x] & 0xff);
			Result[x] = (MaxValue < add) ? SafeValue : (float) add;
		}
	}

	/* ADDITION FOR UNSIGNED BYTE AND SHORT */
	/* We use the "number content is unsigned" prerequisites, so 0xff/128 are not equal */

	/** Add arrays of unsigned byte (8-bit natural 0..255) */
	static public byte[] AddUnsigned(byte[] Tab1, byte[] Tab2, byte Threshold, byte SafeValue) {
		byte[] res = ArrayNew.Same(Tab1);
		AddUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Add arrays of unsigned byte (8-bit natural 0..255) */
	static public void AddUnsigned(byte[] Tab1, byte[] Tab2, byte[] Result, byte Threshold, byte SafeValue) {
		// Threshold and SafeValue are read as unsigned too, so a Threshold byte of -1 means 255
		// and no sum of two bytes at or below it is replaced unless the sum exceeds 255.
		int thres = Threshold & 0xff;
		int safe = SafeValue & 0xff;
		int sum = 0;
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			// Each byte is masked to 0..255 before adding, so the sum lies in 0..510 and never
			// wraps in int; 200 + 100 gives 300, which is then tested against the threshold.
			sum = (Tab1[x] & 0xff) + (Tab2[x] & 0xff);
			// A sum above thres becomes safe, otherwise the sum is kept; the byte cast keeps only
			// the low 8 bits, so with thres 255 and a sum of 300 the stored value is safe, but
			// with thres 400 it is 300 mod 256, i.e. 44.
			Result[x] = (byte) (thres < sum ? safe : sum);
		}
	}

	/** Add a value to an array of unsigned byte (8-bit natural 0..255) wit thresold */
	static public byte[] AddUnsigned(byte[] Tab, byte Value, byte Threshold, byte SafeValue) {
		byte[] res = ArrayNew.Same(Tab);
		AddUnsigned(Tab, Value, res, Threshold, SafeValue);
		return res;
	}

	/** Add a value to an array of unsigned byte (8-bit natural 0..255) with thresold */
	static public void AddUnsigned(byte[] Tab, byte Value, byte[] Result, byte Threshold, byte SafeValue) {
		int thres = Threshold & 0xff;
		int safe = SafeValue & 0xff;
		int val = Value & 0xff;
		int sum = 0;
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			sum = (Tab[x] & 0xff) + val;
			Result[x] = (byte) (thres < sum ? safe : sum);
		}
	}

	/** Add arrays of unsigned byte (8-bit natural 0..255) */
	static public byte[] AddUnsigned(byte[] Tab1, byte[] Tab2) {
		byte[] res = ArrayNew.Same(Tab1);
		AddUnsigned(Tab1, Tab2, res);
		return res;
	}

	/** Add arrays of unsigned byte (8-bit natural 0..255) */
	static public void AddUnsigned(byte[] Tab1, byte[] Tab2, byte[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			// Without a threshold the unsigned sum wraps modulo 256: 200 + 100 gives 300, stored
			// as 44.
			Result[x] = (byte) ( (Tab1[x] & 0xff) + (Tab2[x] & 0xff) );
		}
	}

	/** Add a value to an array of unsigned byte (8-bit natural 0..255) */
	static public byte[] AddUnsigned(byte[] Tab, byte Value) {
		byte[] res = ArrayNew.Same(Tab);
		AddUnsigned(Tab, Value, res);
		return res;
	}

	/** Add a value to an array of unsigned byte (8-bit natural 0..255) */
	static public void AddUnsigned(byte[] Tab, byte Value, byte[] Result) {
		int val = Value & 0xff;
		if ( Tab.length != Result.length ) throw new IllegalArgumentException("Arrays have different lengths.");
		for ( int x = 0; x < Tab.length; x++) {
			// The added value wraps modulo 256 the same way; 250 + 10 gives 260, stored as 4.
			Result[x] = (byte) ( (Tab[x] & 0xff) + val );
		}
	}

	/** Add arrays of unsigned short (16-bit natural 0..65535)  */
	static public short[] AddUnsigned(short[] Tab1, short[] Tab2) {
		short[] res = ArrayNew.Same(Tab1);
		AddUnsigned(Tab1, Tab2, res);
		return res;
	}

	/** Add arrays of unsigned short (16-bit natural 0..65535)  */
	static public void AddUnsigned(short[] Tab1, short[] Tab2, short[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			// Masks with 0xffff read each short as 0..65535; the sum wraps modulo 65536, so 65000
			// + 1000 gives 66000, stored as 464.
			Result[x] = (short) ( (Tab1[x] & 0xffff) + (Tab2[x] & 0xffff) );
		}
	}

	/** Add a value to an array of unsigned short (16-bit natural 0..65535)  */
	static public short[] AddUnsigned(short[] Tab, short Value) {
		short[] res = ArrayNew.Same(Tab);
		AddUnsigned(Tab, Value, res);
		return res;
	}

	/** Add a value to an array of unsigned short (16-bit natural 0..65535) */
	static public void AddUnsigned(short[] Tab, short Value, short[] Result) {
		if ( Tab.length != Result.length ) throw new IllegalArgumentException("Arrays have different lengths.");
		int val = Value & 0xffff;
		for ( int x = 0; x < Tab.length; x++) {
			Result[x] = (short) ( (Tab[x] & 0xffff) + val );
		}
	}

	/** Add arrays of unsigned short (16-bit natural 0..65535) having a maximal threshold */
	static public short[] AddUnsigned(short[] Tab1, short[] Tab2, short Threshold, short SafeValue) {
		short[] res = ArrayNew.Same(Tab1);
		AddUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Add arrays of unsigned short (16-bit natural 0..65535) having a maximal threshold */
	static public void AddUnsigned(short[] Tab1, short[] Tab2, short[] Result, short Threshold, short SafeValue) {
		// Threshold and SafeValue are read as unsigned 16-bit numbers, so a Threshold of (short)
		// -1 stands for 65535.
		int thre = Threshold & 0xffff;
		int safe = SafeValue & 0xffff;
		int sum = 0;
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			// The unsigned sum lies in 0..131070 and is compared with thre before the short cast
			// drops the high bits.
			sum = (Tab1[x] & 0xffff) + (Tab2[x] & 0xffff);
			Result[x] = (short) (thre < sum ? safe : sum);
		}
	}

	/** Add unsigned byte array to a short array */
	static public short[] AddUnsigned(short[] Tab1, byte[] Tab2, int Threshold, int SafeValue) {
		short[] res = ArrayNew.Same(Tab1);
		AddUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Add unsigned byte array to a short array */
	static public void AddUnsigned(short[] Tab1, byte[] Tab2, short[] Result, int Threshold, int SafeValue) {
		// In this overload Threshold and SafeValue are plain ints and are not masked, so they are
		// compared and stored as given; SafeValue is narrowed to 16 bits by the cast.
		int sum = 0;
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			// The short is read as 0..65535 and the byte as 0..255, so the sum lies in 0..65790.
			sum = (Tab1[x] & 0xffff) + (Tab2[x] & 0xff);
			Result[x] = (short) ( Threshold < sum ? SafeValue : sum );
		}
	}

	/** Add unsigned byte array to a short array */
	static public short[] AddUnsigned(short[] Tab1, byte[] Tab2) {
		short[] res = ArrayNew.Same(Tab1);
		AddUnsigned(Tab1, Tab2, res);
		return res;
	}

	/** Add unsigned byte array to a short array */
	static public void AddUnsigned(short[] Tab1, byte[] Tab2, short[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			Result[x] = (short) ( (Tab1[x] & 0xffff) + (Tab2[x] & 0xff) );
		}
	}

	/** Add a value to an array of unsigned short (16-bit natural 0..65535) having a maximal threshold */
	static public short[] AddUnsigned(short[] Tab, short Value, short Threshold, short SafeValue) {
		short[] res = ArrayNew.Same(Tab);
		AddUnsigned(Tab, Value, res, Threshold, SafeValue);
		return res;
	}

	/** Add a value to an array of unsigned short (16-bit natural 0..65535) having a maximal threshold */
	static public void AddUnsigned(short[] Tab, short Value, short[] Result, short Threshold, short SafeValue) {
		int val = Value & 0xffff;
		int thre = Threshold & 0xffff;
		int safe = SafeValue & 0xffff;
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		int sum = 0;
		for (int x = 0; x < Tab.length; x++) {
			sum = (Tab[x] & 0xffff) + val;
			Result[x] = (short) (thre < sum ? safe : sum);
		}
	}

	/** Add two unsigned byte arrays into a short array */
	static public void AddUnsigned(byte[] Tab1, byte[] Tab2, short[] Result, int Threshold, int SafeValue) {
		int sum = 0;
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			sum = (Tab1[x] & 0xff) + (Tab2[x] & 0xff);
			Result[x] = (short) ( Threshold < sum ? SafeValue : sum );
		}
	}

	/** Add unsigned byte array to a short array */
	static public short[] AddUnsigned(byte[] Tab1, short[] Tab2, int Threshold, int SafeValue) {
		// The result takes the shape of Tab2, the short array, since the output holds 16-bit
		// values.
		short[] res = ArrayNew.Same(Tab2);
		AddUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Add unsigned byte array to a short array */
	static public void AddUnsigned(byte[] Tab1, short[] Tab2, short[] Result, int Threshold, int SafeValue) {
		int sum = 0;
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			sum = (Tab1[x] & 0xff) + (Tab2[x] & 0xffff);
			Result[x] = (short) ( Threshold < sum ? SafeValue : sum );
		}
	}

	/** Add arrays of unsigned byte (8-bit natural 0..255) having a maximal threshold */
	static public byte[][] AddUnsigned(byte[][] Tab1, byte[][] Tab2, int Threshold, int SafeValue) {
		byte[][] res = ArrayNew.Same(Tab1);
		AddUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Add unsigned bytes array having a maximal threshold */
	static public void AddUnsigned(byte[][] Tab1, byte[][] Tab2, byte[][] Result, int Threshold, int SafeValue) {
		int sum = 0;
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				sum = (Tab1[y][x] & 0xff) + (Tab2[y][x] & 0xff);
				// Threshold is an int here, so the unsigned sum is compared as a signed int;
				// SafeValue is narrowed to a byte by the cast.
				Result[y][x] = (byte) (Threshold < sum ? SafeValue : sum);
			}
		}
	}

	/** Add a value to an array of unsigned byte (8-bit natural 0..255) having a maximal threshold */
	static public byte[][] AddUnsigned(byte[][] Tab, int Value, int Threshold, int SafeValue) {
		byte[][] res = ArrayNew.Same(Tab);
		AddUnsigned(Tab, Value, res, Threshold, SafeValue);
		return res;
	}

	/** Add a value to an array of unsigned byte (8-bit natural 0..255) having a maximal threshold */
	static public void AddUnsigned(byte[][] Tab, int Value, byte[][] Result, int Threshold, int SafeValue) {
		int sum = 0;
		if (!ArrayTools.areDimensionsEqual(Tab, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Value is not masked, so a negative Value lowers the sum; a sum below zero passes
				// the threshold test and its low 8 bits are stored, e.g. 10 + (-20) gives -10,
				// stored as 246 unsigned.
				sum = (Tab[y][x] & 0xff) + Value;
				Result[y][x] = (byte) (Threshold < sum ? SafeValue : sum);
			}
		}
	}

	/** Add arrays of unsigned short (16-bit natural 0..65535) having a maximal threshold */
	static public short[][] AddUnsigned(short[][] Tab1, short[][] Tab2, int Threshold, int SafeValue) {
		short[][] res = ArrayNew.Same(Tab1);
		AddUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Add unsigned shorts having a maximal threshold */
	static public void AddUnsigned(short[][] Tab1, short[][] Tab2, short[][] Result, int Threshold, int SafeValue) {
		int sum = 0;
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				sum = (Tab1[y][x] & 0xffff) + (Tab2[y][x] & 0xffff);
				Result[y][x] = (short) (Threshold < sum ? SafeValue : sum);
			}
		}
	}

	/** Add a value to an array of unsigned shorts having a maximal threshold */
	static public short[][] AddUnsigned(short[][] Tab, int Value, int Threshold, int SafeValue) {
		short[][] res = ArrayNew.Same(Tab);
		AddUnsigned(Tab, Value, res, Threshold, SafeValue);
		return res;
	}

	/** Add a value to an array of unsigned shorts having a maximal threshold */
	static public void AddUnsigned(short[][] Tab, int Value, short[][] Result, int Threshold, int SafeValue) {
		int sum = 0;
		if (!ArrayTools.areDimensionsEqual(Tab, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Value is a signed int, so negative values subtract; only sums above Threshold
				// are replaced.
				sum = (Tab[y][x] & 0xffff) + Value;
				Result[y][x] = (short) (Threshold < sum ? SafeValue : sum);
			}
		}
	}

	/** Add 2D int array to a 1D unsigned byte array */
	static public byte[] AddUnsigned(byte[] Tab, int[][] Array, int Threshold, int SafeValue) {
		byte[] res = ArrayNew.Same(Tab);
		AddUnsigned(Tab, Array, res, Threshold, SafeValue);
		return res;
	}

	/** Add 2D int array to a 1D unsigned byte array */
	static public void AddUnsigned(byte[] Tab, int[][] Array, byte[] Result, int Threshold, int SafeValue) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		int sum = 0;
		// Width is taken from the first row, so every row of Array is treated as having that
		// width.
		int width = Array[0].length;
		int height = Array.length;
		// Tab is read row by row as a flat image of height rows of width values; a 3-by-4 Array
		// needs a Tab of 12 entries.
		if (Tab.length != (width * height)) throw new IllegalArgumentException("Arrays have different lengths (Tab.length != width*height).");
		int pos = 0;
		for (int y = 0; y < height; y++) {
			// pos walks Tab in row order, so Array[y][x] pairs with Tab[y * width + x]; with width
			// 4, Array[1][2] pairs with Tab[6].
			for (int x = 0; x < width; x++, pos++) {
				// The unsigned byte is added to a signed int, so the sum can be negative or exceed
				// 255 before the threshold test.
				sum = (Tab[pos] & 0xff) + Array[y][x];
				// Only sums above Threshold are replaced; any other sum keeps its low 8 bits.
				Result[pos] = (byte) (Threshold < sum ? SafeValue : sum);
			}
		}
	}

	/** Add 2D int array to a 1D unsigned short array */
	static public short[] AddUnsigned(short[] Tab, int[][] Array, int Threshold, int SafeValue) {
		short[] res = ArrayNew.Same(Tab);
		AddUnsigned(Tab, Array, res, Threshold, SafeValue);
		return res;
	}

	/** Add 2D int array to a 1D unsigned short array */
	static public void AddUnsigned(short[] Tab, int[][] Array, short[] Result, int Threshold, int SafeValue) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		int sum = 0;
		int width = Array[0].length;
		int height = Array.length;
		if (Tab.length != (width * height)) throw new IllegalArgumentException("Arrays have different lengths (Tab.length != width*height).");
		int pos = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, pos++) {
				// The same row-order walk as for bytes, with the short read as 0..65535.
				sum = (Tab[pos] & 0xffff) + Array[y][x];
				Result[pos] = (short) (Threshold < sum ? SafeValue : sum);
			}
		}
	}

	/** Add 1D byte unsigned to 2D int array */
	static public void AddUnsigned(byte[] Tab, int[][] Array, int[][] Result) {
		// Only the row counts of Array and Result are compared here; the row lengths of Result are
		// not checked against width.
		if (Array.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		int width = Array[0].length;
		int height = Array.length;
		// The flat Tab must hold exactly width * height values, read row after row.
		if (Tab.length != width * height) throw new IllegalArgumentException("Arrays have different lengths (Tab.length != width*height).");
		int pos = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, pos++) {
				// The result is int, so no wrap or threshold applies beyond normal int arithmetic.
				Result[y][x] = (Tab[pos] & 0xff) + Array[y][x];
			}
		}
	}

	/** Add 1D short unsigned array to 2D int array */
	static public void AddUnsigned(short[] Tab, int[][] Array, int[][] Result) {
		if (Array.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		int width = Array[0].length;
		int height = Array.length;
		if (Tab.length != width * height) throw new IllegalArgumentException("Arrays have different lengths (Tab.length != width*height).");
		int pos = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, pos++) {
				Result[y][x] = (Tab[pos] & 0xffff) + Array[y][x];
			}
		}
	}

	/** Add 1D byte unsigned to 2D double array */
	static public void AddUnsigned(byte[] Tab, double[][] Array, double[][] Result) {
		if (Array.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		int width = Array[0].length;
		int height = Array.length;
		if (Tab.length != width * height) throw new IllegalArgumentException("Arrays have different lengths (Tab.length != width*height).");
		int pos = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, pos++) {
				Result[y][x] = (Tab[pos] & 0xff) + Array[y][x];
			}
		}
	}

	/** Add 1D short unsigned array to 2D double array */
	static public void AddUnsigned(short[] Tab, double[][] Array, double[][] Result) {
		if (Array.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		// This overload also checks that the first rows of Array and Result have the same length.
		if (Array[0].length != Result[0].length) throw new IllegalArgumentException("Arrays have different lengths.");
		int width = Array[0].length;
		int height = Array.length;
		if (Tab.length != width * height) throw new IllegalArgumentException("Arrays have different lengths (Tab.length != width*height).");
		int pos = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, pos++) {
				Result[y][x] = (Tab[pos] & 0xffff) + Array[y][x];
			}
		}
	}

	/** Add 1D byte unsigned to 1D int array */
	static public void AddUnsigned(byte[] Tab, int[] Array, int[] Result) {
		if (Tab.length != Result.length || Tab.length != Array.length) throw new IllegalArgumentException("Arrays have different lengths.");
		// Delegates to the offset form with all three starts at 0 and the full length, after
		// checking that all lengths agree.
		AddUnsigned(Tab, 0, Array, 0, Result, 0, Result.length);
	}

	/** Add 1D short unsigned to 1D int array */
	static public void AddUnsigned(short[] Tab, int[] Array, int[] Result) {
		if (Tab.length != Result.length || Tab.length != Array.length) throw new IllegalArgumentException("Arrays have different lengths.");
		AddUnsigned(Tab, 0, Array, 0, Result, 0, Result.length);
	}

	/** Add 1D byte unsigned to 1D double array */
	static public void AddUnsigned(byte[] Tab, double[] Array, double[] Result) {
		if (Tab.length != Result.length || Tab.length != Array.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			Result[x] = (Tab[x] & 0xff) + Array[x];
		}
	}

	/** Add 1D short unsigned to 1D double array */
	static public void AddUnsigned(short[] Tab, double[] Array, double[] Result) {
		if (Tab.length != Result.length || Tab.length != Array.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			Result[x] = (Tab[x] & 0xffff) + Array[x];
		}
	}

	/** Add binary array 1D byte to 2D int array */
	static public void AddBinary(byte[] Tab, int[][] Array, int[][] Result) {
		byte tmp = 0;
		if (Array.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		int width = Array[0].length;
		int height = Array.length;
		if (Tab.length != ((width + 7) / 8) * height) throw new IllegalArgumentException("Arrays have different lengths (Tab.length != height*((width+7)/8)).");
		int pos = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (x % 8 == 0) tmp = Tab[pos++];
				Result[y][x] = ( (0 != (tmp & (1 << (7 - (x % 8)))) ) ? 1 : 0 )
					+ Array[y][x];
			}
		}
	}

	/* SUBTRACT INT */

	/** Subtract arrays of int from each other */
	static public int[][] Subtract(int[][] Tab1, int[][] Tab2) {
		int[][] res = ArrayNew.Same(Tab1);
		Subtract(Tab1, Tab2, res);
		return res;
	}

	/** Subtract arrays of int from each other (write over an existing array) */
	static public void Subtract(int[][] Tab1, int[][] Tab2, int[][] result) {
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = Tab1[y][x] - Tab2[y][x];
			}
		}
	}

	/** Subtract arrays of double from each other. */
	static public double[][] Subtract(double[][] Tab1, double[][] Tab2) {
		double[][] res = ArrayNew.Same(Tab1);
		Subtract(Tab1, Tab2, res);
		return res;
	}

	/** Subtract arrays of double from each other (write over an existing array) */
	static public void Subtract(double[][] Tab1, double[][] Tab2, double[][] result) {
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = Tab1[y][x] - Tab2[y][x];
			}
		}
	}

	/** Subtract a value from an array of int */
	static public int[] Subtract(int[] Tab, int Value) {
		int[] res = ArrayNew.Same(Tab);
		Subtract(Tab, Value, res);
		return res;
	}

	/** Subtract a value from an array of int (write over an existing array) */
	static public void Subtract(int[] Tab, int Value, int[] Result) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			Result[x] = Tab[x] - Value;
		}
	}

	/** Subtract arrays of integers */
	static public int[] Subtract(int[] Tab1, int[] Tab2) {
		int[] res = ArrayNew.Same(Tab1);
		Subtract(Tab1, Tab2, res);
		return res;
	}

	/** Subtract arrays of integers */
	static public void Subtract(int[] Tab1, int[] Tab2, int[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			Result[x] = Tab1[x] - Tab2[x];
		}
	}

	/** Subtract integer to an array of integers (int MODE) */
	static public int[] Subtract(int[] Tab, int Value, int MinValue, int SafeValue) {
		int[] res = ArrayNew.Same(Tab);
		Subtract(Tab, Value, res, MinValue, SafeValue);
		return res;
	}

	/** Subtract integer to an array of integers (int MODE) having a minimal threshold */
	static public void Subtract(int[] Tab, int Value, int[] Result, int MinValue, int SafeValue) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			long sub = (long) Tab[x] - Value;
			Result[x] = (sub < MinValue) ? SafeValue : (int) sub;
		}
	}

	/** Subtract integer arrays (int MODE) */
	static public int[] Subtract(int[] Tab1, int[] Tab2, int MinValue, int SafeValue) {
		int[] res = ArrayNew.Same(Tab1);
		Subtract(Tab1, Tab2, res, MinValue, SafeValue);
		return res;
	}

	/** Subtract integer arrays (int MODE) having a minimal threshold */
	static public void Subtract(int[] Tab1, int[] Tab2, int[] Result, int MinValue, int SafeValue) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			long sub = (long) Tab1[x] - Tab2[x];
			Result[x] = (sub < MinValue) ? SafeValue : (int) sub;
		}
	}

	/** Subtract a value from an array of float. */
	static public float[] Subtract(float[] Tab, float Value) {
		float[] res = ArrayNew.Same(Tab);
		Subtract(Tab, Value, res);
		return res;
	}

	/** Subtract a value from an array of float (write over an existing array) */
	static public void Subtract(float[] Tab, float Value, float[] Result) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for ( int x = 0; x < Tab.length; x++) {
			Result[x] = Tab[x] - Value;
		}
	}

	/** Subtract arrays of float from each other. */
	static public float[] Subtract(float[] Tab1, float[] Tab2) {
		float[] res = ArrayNew.Same(Tab1);
		Subtract(Tab1, Tab2, res);
		return res;
	}

	/** Subtract arrays of float from each other (write over an existing array) */
	static public void Subtract(float[] Tab1, float[] Tab2, float[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			Result[x] = Tab1[x] - Tab2[x];
		}
	}

	/** Subtract float to an array of float (float MODE) */
	static public float[] Subtract(float[] Tab, float Value, float MinValue, float SafeValue) {
		float[] res = ArrayNew.Same(Tab);
		Subtract(Tab, Value, res, MinValue, SafeValue);
		return res;
	}

	/** Subtract float to an array of float (float MODE) */
	static public void Subtract(float[] Tab, float Value, float[] Result, float MinValue, float SafeValue) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			// The difference is held in a double so the comparison with MinValue happens before
			// narrowing to float.
			double sub = Tab[x] - Value;
			// Only the lower bound is tested; a difference below MinValue becomes SafeValue,
			// anything else is stored.
			Result[x] = (sub < MinValue) ? SafeValue : (float) sub;
		}
	}

	/** Subtract float arrays (float MODE) */
	static public float[] Subtract(float[] Tab1, float[] Tab2, float MinValue, float SafeValue) {
		float[] res = ArrayNew.Same(Tab1);
		Subtract(Tab1, Tab2, res, MinValue, SafeValue);
		return res;
	}

	/** Subtract float arrays (float MODE) */
	static public void Subtract(float[] Tab1, float[] Tab2, float[] Result, float MinValue, float SafeValue) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			double sub = Tab1[x] - Tab2[x];
			Result[x] = (sub < MinValue) ? SafeValue : (float) sub;
		}
	}

	/** Subtract a value from an array of doubles. */
	static public double[] Subtract(double[] Tab, double Value) {
		double[] res = ArrayNew.Same(Tab);
		Subtract(Tab, Value, res);
		return res;
	}

	/** Subtract a value from an array of doubles (write over an existing array) */
	static public void Subtract(double[] Tab, double Value, double[] Result) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			Result[x] = Tab[x] - Value;
		}
	}

	/** Subtract arrays of doubles from each other. */
	static public double[] Subtract(double[] Tab1, double[] Tab2) {
		double[] res = ArrayNew.Same(Tab1);
		Subtract(Tab1, Tab2, res);
		return res;
	}

	/** Subtract arrays of doubles from each other (write over an existing array) */
	static public void Subtract(double[] Tab1, double[] Tab2, double[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			Result[x] = Tab1[x] - Tab2[x];
		}
	}

	/** Subtract a double to an array of double (MODE MinValue) */
	static public double[] Subtract(double[] Tab, double Value, double MinValue, double SafeValue) {
		double[] res = ArrayNew.Same(Tab);
		Subtract(Tab, Value, res, MinValue, SafeValue);
		return res;
	}

	/** Subtract a double to an array of double (MODE MinValue) */
	static public void Subtract(double[] Tab, double Value, double[] Result, double MinValue, double SafeValue) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			double sub = Tab[x] - Value;
			Result[x] = (sub < MinValue) ? SafeValue : sub;
		}
	}

	/** Subtract arrays of doubles (MODE MinValue) */
	static public double[] Subtract(double[] Tab1, double[] Tab2, double MinValue, double SafeValue) {
		double[] res = ArrayNew.Same(Tab1);
		Subtract(Tab1, Tab2, res, MinValue, SafeValue);
		return res;
	}

	/** Subtract arrays of doubles (MODE MinValue) */
	static public void Subtract(double[] Tab1, double[] Tab2, double[] Result, double MinValue, double SafeValue) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			double sub = Tab1[x] - Tab2[x];
			Result[x] = (sub < MinValue) ? SafeValue : sub;
		}
	}

	/** Subtract a value to an array of int */
	static public int[][] Subtract(int[][] Tab, int Value) {
		int[][] res = ArrayNew.Same(Tab);
		Subtract(Tab, Value, res);
		return res;
	}

	/** Subtract a value to an array of int (write over an existing array) */
	static public void Subtract(int[][] Tab, int Value, int[][] result) {
		if (!ArrayTools.areDimensionsEqual(Tab, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = Tab[y][x] - Value;
			}
		}
	}

	/** Subtract a value to an array of double */
	static public double[][] Subtract(double[][] Tab, double Value) {
		double[][] res = ArrayNew.Same(Tab);
		Subtract(Tab, Value, res);
		return res;
	}

	/** Subtract a value to an array of double (write over an existing array) */
	static public void Subtract(double[][] Tab, double Value, double[][] result) {
		if (!ArrayTools.areDimensionsEqual(Tab, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = Tab[y][x] - Value;
			}
		}
	}

	/* SUBTRACT UNSIGNED BYTE AND SHORT */
	/* Threshold safe versions included */

	/** Subtract arrays of unsigned byte (8-bit natural 0..255) */
	static public byte[] SubtractUnsigned(byte[] Tab1, byte[] Tab2) {
		byte[] res = ArrayNew.Same(Tab1);
		SubtractUnsigned(Tab1, Tab2, res);
		return res;
	}

	/** Subtract arrays of unsigned byte (8-bit natural 0..255) (write over an existing array) */
	static public void SubtractUnsigned(byte[] Tab1, byte[] Tab2, byte[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for ( int x = 0; x < Tab1.length; x++ ) {
			// The unsigned difference wraps modulo 256: 10 - 20 gives -10, stored as 246.
			Result[x] = (byte) ((Tab1[x] & 0xff) - (Tab2[x] & 0xff));
		}
	}

	/** Subtract arrays of unsigned byte (8-bit natural 0..255) (output is float) */
	static public void SubtractUnsigned(byte[] Tab1, byte[] Tab2, float[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for ( int x = 0; x < Tab1.length; x++ ) {
			// Output is float, so the difference keeps its sign and range -255..255; 10 - 20 gives
			// -10.0.
			Result[x] = (Tab1[x] & 0xff) - (Tab2[x] & 0xff);
		}
	}

	/** Subtract arrays of unsigned byte (8-bit natural 0..255) (output is double) */
	static public void SubtractUnsigned(byte[] Tab1, byte[] Tab2, double[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for ( int x = 0; x < Tab1.length; x++ ) {
			// Output is double, so the difference keeps its sign; 0 - 255 gives -255.0.
			Result[x] = (Tab1[x] & 0xff) - (Tab2[x] & 0xff);
		}
	}

	/** Subtract arrays of unsigned bytes having a threshold */
	static public byte[] SubtractUnsigned(byte[] Tab1, byte[] Tab2, byte Threshold, byte SafeValue) {
		byte[] res = ArrayNew.Same(Tab1);
		SubtractUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Subtract arrays of bytes having a threshold (write over an existing array) */
	static public void SubtractUnsigned(byte[] Tab1, byte[] Tab2, byte[] Result, byte Threshold, byte SafeValue) {
		// Threshold and SafeValue are read as unsigned, so a Threshold of 0 replaces every
		// negative difference.
		int thre = Threshold & 0xff;
		int safe = SafeValue & 0xff;
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			// The difference of two masked bytes lies in -255..255 and is tested before narrowing.
			int sub = (Tab1[x] & 0xff) - (Tab2[x] & 0xff);
			// A difference below thre becomes safe; otherwise the low 8 bits are stored. With thre
			// 0, 10 - 20 gives -10 and is replaced, while 20 - 10 stores 10.
			Result[x] = (byte) (sub < thre ? safe : sub);
		}
	}

	/** Subtract a value to an array of bytes */
	static public byte[] SubtractUnsigned(byte[] Tab, byte Value) {
		byte[] res = ArrayNew.Same(Tab);
		SubtractUnsigned(Tab, Value, res);
		return res;
	}

	/** Subtract a value to an array of bytes (write over an existing array) */
	static public void SubtractUnsigned(byte[] Tab, byte Value, byte[] Result) {
		int val = Value & 0xff;
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			// Without a threshold the result wraps modulo 256: 5 - 10 gives 251.
			Result[x] = (byte) ((Tab[x] & 0xff) - val);
		}
	}

	/** Subtract a value to an array of bytes having a minimal threshold for result */
	static public byte[] SubtractUnsigned(byte[] Tab, byte Value, byte Threshold, byte SafeValue) {
		byte[] res = ArrayNew.Same(Tab);
		SubtractUnsigned(Tab, Value, res, Threshold, SafeValue);
		return res;
	}


	/** Subtract a value to an array of bytes having a minimal threshold for result (write over an existing array) */
	static public void SubtractUnsigned(byte[] Tab, byte Value, byte[] Result, byte Threshold, byte SafeValue) {
		int val = Value & 0xff;
		int thre = Threshold & 0xff;
		int safe = SafeValue & 0xff;
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			// The difference lies in -255..255 before the threshold test, so a negative result can
			// be caught.
			int sub = (Tab[x] & 0xff) - val;
			Result[x] = (byte) (sub < thre ? safe : sub);
		}
	}

	/** Subtract arrays of unsigned short (16-bit natural 0..65535) */
	static public short[] SubtractUnsigned(short[] Tab1, short[] Tab2) {
		short[] res = ArrayNew.Same(Tab1);
		SubtractUnsigned(Tab1, Tab2, res);
		return res;
	}

	/** Subtract arrays of unsigned short (16-bit natural 0..65535) (write over an existing array) */
	static public void SubtractUnsigned(short[] Tab1, short[] Tab2, short[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			// The unsigned difference wraps modulo 65536: 1 - 2 gives 65535.
			Result[x] = (short) ( (Tab1[x] & 0xffff) - (Tab2[x] & 0xffff) );
		}
	}

	/** Subtract arrays of unsigned short (16-bit natural 0..65535) (output is a float array)*/
	static public void SubtractUnsigned(short[] Tab1, short[] Tab2, float[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			Result[x] = (Tab1[x] & 0xffff) - (Tab2[x] & 0xffff);
		}
	}

	/** Subtract arrays of unsigned short (16-bit natural 0..65535) (output is a double array) */
	static public void SubtractUnsigned(short[] Tab1, short[] Tab2, double[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			Result[x] = (Tab1[x] & 0xffff) - (Tab2[x] & 0xffff);
		}
	}

	/** Subtract arrays of unsigned short (16-bit natural 0..65535) having a minimal threshold */
	static public short[] SubtractUnsigned(short[] Tab1, short[] Tab2, short Threshold, short SafeValue) {
		short[] res = ArrayNew.Same(Tab1);
		SubtractUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Subtract arrays of unsigned shorts having a minimal threshold */
	static public void SubtractUnsigned(short[] Tab1, short[] Tab2, short[] Result, short Threshold, short SafeValue) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		int thre = Threshold & 0xffff;
		int safe = SafeValue & 0xffff;
		for (int x = 0; x < Tab1.length; x++) {
			// The masked difference lies in -65535..65535 and is compared with the unsigned
			// threshold before narrowing.
			int sub = (Tab1[x] & 0xffff) - (Tab2[x] & 0xffff);
			Result[x] = (short) (sub < thre ? safe : sub);
		}
	}

	/** Subtract unsigned byte array from short array */
	static public short[] SubtractUnsigned(short[] Tab1, byte[] Tab2) {
		short[] res = ArrayNew.Same(Tab1);
		SubtractUnsigned(Tab1, Tab2, res);
		return res;
	}

	/** Subtract unsigned byte array from short array */
	static public void SubtractUnsigned(short[] Tab1, byte[] Tab2, short[] Result) {
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			Result[x] = (short) ((Tab1[x] & 0xffff) - (Tab2[x] & 0xff));
		}
	}

	/** Subtract unsigned byte array from short array having a minimal threshold for result */
	static public short[] SubtractUnsigned(short[] Tab1, byte[] Tab2, int Threshold, int SafeValue) {
		short[] res = ArrayNew.Same(Tab1);
		SubtractUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Subtract uns byte array from unsigned short array having a minimal threshold */
	static public void SubtractUnsigned(short[] Tab1, byte[] Tab2, short[] Result, int Threshold, int SafeValue) {
		int sub = 0;
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			// The short is read as 0..65535 and the byte as 0..255; Threshold and SafeValue are
			// used as plain ints.
			sub = (Tab1[x] & 0xffff) - (Tab2[x] & 0xff);
			Result[x] = (short) (sub < Threshold ? SafeValue : sub);
		}
	}

	/** Subtract a value to an array of unsigned shorts  */
	static public short[] SubtractUnsigned(short[] Tab, short Value) {
		short[] res = ArrayNew.Same(Tab);
		SubtractUnsigned(Tab, Value, res);
		return res;
	}

	/** Subtract a value to an array of unsigned shorts  */
	static public void SubtractUnsigned(short[] Tab, short Value, short[] Result) {
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		int val = Value & 0xffff;
		for (int x = 0; x < Tab.length; x++) {
			// Without a threshold the difference wraps modulo 65536.
			Result[x] = (short)( (Tab[x] & 0xffff) - val );
		}
	}

	/** Subtract a value to an array of unsigned shorts having a minimal threshold */
	static public short[] SubtractUnsigned(short[] Tab, short Value, short Threshold, short SafeValue) {
		short[] res = ArrayNew.Same(Tab);
		SubtractUnsigned(Tab, Value, res, Threshold, SafeValue);
		return res;
	}

	/** Subtract a value to an array of unsigned shorts having a minimal threshold */
	static public void SubtractUnsigned(short[] Tab, short Value, short[] Result, short Threshold, short SafeValue) {
		int val = Value & 0xffff;
		int thre = Threshold & 0xffff;
		int safe = SafeValue & 0xffff;
		if (Tab.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab.length; x++) {
			// A difference below thre becomes safe; with thre 0, every value smaller than Value is
			// replaced.
			int sub = (Tab[x] & 0xffff) - val;
			Result[x] = (short) (sub < thre ? safe : sub);
		}
	}

	/** Subtract arrays of unsigned bytes having a threshold for result */
	static public byte[][] SubtractUnsigned(byte[][] Tab1, byte[][] Tab2, int Threshold, int SafeValue) {
		byte[][] res = ArrayNew.Same(Tab1);
		SubtractUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Subtract bytes arrays having a threshold for result */
	static public void SubtractUnsigned(byte[][] Tab1, byte[][] Tab2, byte[][] Result, int Threshold, int SafeValue) {
		int sub = 0;
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				sub = (Tab1[y][x] & 0xff) - (Tab2[y][x] & 0xff);
				// Threshold and SafeValue are plain ints here; SafeValue is narrowed by the byte
				// cast.
				Result[y][x] = (byte) (sub < Threshold ? SafeValue : sub);
			}
		}
	}

	/** Subtract a value to an array of unsigned bytes having a threshold for result */
	static public byte[][] SubtractUnsigned(byte[][] Tab, int Value, int Threshold, int SafeValue) {
		byte[][] res = ArrayNew.Same(Tab);
		SubtractUnsigned(Tab, Value, res, Threshold, SafeValue);
		return res;
	}

	/** Subtract a value to an array of unsigned bytes having a threshold for result */
	static public void SubtractUnsigned(byte[][] Tab, int Value, byte[][] Result, int Threshold, int SafeValue) {
		int sub = 0;
		if (!ArrayTools.areDimensionsEqual(Tab, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Value is not masked, so a negative Value raises the result.
				sub = ( Tab[y][x] & 0xff ) - Value;
				Result[y][x] = (byte) (sub < Threshold ? SafeValue : sub);
			}
		}
	}

	/** Subtract arrays of unsigned shorts having a minimal threshold for result */
	static public short[][] SubtractUnsigned(short[][] Tab1, short[][] Tab2, int Threshold, int SafeValue) {
		short[][] res = ArrayNew.Same(Tab1);
		SubtractUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Subtract shorts arrays having a minimal threshold for result */
	static public void SubtractUnsigned(short[][] Tab1, short[][] Tab2, short[][] Result, int Threshold, int SafeValue) {
		int sub = 0;
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				sub = (Tab1[y][x] & 0xffff) - (Tab2[y][x] & 0xffff);
				Result[y][x] = (short) (sub < Threshold ? SafeValue : sub);
			}
		}
	}

	/** Subtract a value to an array of unsigned shorts having a threshold for result */
	static public short[][] SubtractUnsigned(short[][] Tab, int Value, int Threshold, int SafeValue) {
		short[][] res = ArrayNew.Same(Tab);
		SubtractUnsigned(Tab, Value, res, Threshold, SafeValue);
		return res;
	}

	/** Subtract a value to an array of unsigned shorts having a threshold for result */
	static public void SubtractUnsigned(short[][] Tab, int Value, short[][] Result, int Threshold, int SafeValue) {
		int sub = 0;
		if (!ArrayTools.areDimensionsEqual(Tab, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Value is a signed int; the result is compared with Threshold before the short
				// cast.
				sub = ( Tab[y][x] & 0xffff ) - Value;
				Result[y][x] = (short) (sub < Threshold ? SafeValue : sub);
			}
		}
	}

	/** Subtract unsigned byte array from short array having a minimal threshold for result */
	static public void SubtractUnsigned(short[] Tab1, byte[] Tab2, byte[] Result, int Threshold, int SafeValue) {
		int sub = 0;
		if (Tab1.length != Tab2.length) throw new IllegalArgumentException("Arrays have different lengths.");
		if (Tab1.length != Result.length) throw new IllegalArgumentException("Arrays have different lengths.");
		for (int x = 0; x < Tab1.length; x++) {
			// The short minus byte lies in -255..65535; any value not replaced keeps only its low
			// 8 bits in the byte result.
			sub = (Tab1[x] & 0xffff) - (Tab2[x] & 0xff);
			Result[x] = (byte) (sub < Threshold ? SafeValue : sub);
		}
	}

	// ----------------------------------
	// ---- OPERATE UNSIGNED BY VALUE ---
	// ----------------------------------

	/** Multiply byte array by integer with saturation */
	static public byte[] MultiplyUnsigned(byte[] Tab1, int val, int minvalue, int safetymin, int maxvalue, int safetymax) {
		// The output is a fresh array of the same length, filled by the bounded form.
		byte[] res = new byte[Tab1.length];
		MultiplyUnsigned(Tab1, val, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/**
	 * Multiply unsigned byte by integer with saturation
	 * @param source Input unsigned byte array
	 * @param Value Value to multiply
	 * @param result Result array
	 * @param minvalue Smallest value before safety replacement value is used
	 * @param safetymin Safety value used if result is below minimum bound
	 * @param maxvalue Largest value before safety replacement value is used
	 * @param safetymax Safety value used if result is above maximum bound
	 */
	static public void MultiplyUnsigned(byte[] source, int Value, byte[] result, int minvalue, int safetymin, int maxvalue, int safetymax) {
		for (int x = 0, val; x < source.length; x++) {
			// The byte is read as 0..255 before multiplying; the product is compared with both
			// bounds before narrowing.
			val = (source[x] & 0xff ) * Value;
			// The lower bound is tested first, so if minvalue is above maxvalue a product below
			// minvalue takes safetymin.
			if (val < minvalue) {
				result[x] = (byte) safetymin;
			} else if (maxvalue < val) {
				result[x] = (byte) safetymax;
			} else {
				// A product within the bounds keeps its low 8 bits; with bounds 0..255 the stored
				// byte is exact, e.g. 20 * 3 stores 60.
				result[x] = (byte) val;
			}
		}
	}

	static public byte[] MultiplyUnsigned(byte[] Tab1, int val) {
		byte[] res = new byte[Tab1.length];
		MultiplyUnsigned(Tab1, val, res);
		return res;
	}

	static public void MultiplyUnsigned(byte[] source, int Value, byte[] result) {
		for (int x = 0; x < source.length; x++) {
			// Without bounds the product wraps modulo 256: 100 * 3 gives 300, stored as 44.
			result[x] = (byte) ( (source[x] & 0xff ) * Value);
		}
	}

	static public byte[] MultiplyUnsigned(byte[] Tab1, double val) {
		byte[] res = new byte[Tab1.length];
		MultiplyUnsigned(Tab1, val, res);
		return res;
	}

	static public void MultiplyUnsigned(byte[] source, double Value, byte[] result) {
		for (int x = 0; x < source.length; x++) {
			// Adding 0.5 before the int cast rounds non-negative products to nearest: 3 * 0.5 =
			// 1.5 gives 2; the int cast then drops the fraction and the byte cast keeps the low 8
			// bits.
			result[x] = (byte) (int) (((source[x] & 0xff ) * Value) + 0.5);
		}
	}

	/** Multiply short array by integer with saturation */
	static public short[] MultiplyUnsigned(short[] Tab1, int val, int minvalue, int safetymin, int maxvalue, int safetymax) {
		short[] res = new short[Tab1.length];
		MultiplyUnsigned(Tab1, val, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/**
	 * Multiply unsigned short by integer with saturation
	 * @param source Input unsigned short array
	 * @param Value Value to multiply
	 * @param result Result array
	 * @param minvalue Smallest value before safety replacement value is used
	 * @param safetymin Safety value used if result is below minimum bound
	 * @param maxvalue Largest value before safety replacement value is used
	 * @param safetymax Safety value used if result is above maximum bound
	 */
	static public void MultiplyUnsigned(short[] source, int Value, short[] result, int minvalue, int safetymin, int maxvalue, int safetymax) {
		for (int x = 0, val; x < source.length; x++) {
			// The short is read as 0..65535; the product is tested against both bounds before
			// narrowing.
			val = (source[x] & 0xffff ) * Value;
			if (val < minvalue) {
				result[x] = (short) safetymin;
			} else if (maxvalue < val) {
				result[x] = (short) safetymax;
			} else {
				result[x] = (short) val;
			}
		}
	}

	static public short[] MultiplyUnsigned(short[] Tab1, int val) {
		short[] res = new short[Tab1.length];
		MultiplyUnsigned(Tab1, val, res);
		return res;
	}

	static public void MultiplyUnsigned(short[] source, int Value, short[] result) {
		for (int x = 0; x < source.length; x++) {
			// Without bounds the product wraps modulo 65536.
			result[x] = (short) ( (source[x] & 0xffff ) * Value);
		}
	}

	static public short[] MultiplyUnsigned(short[] Tab1, double val) {
		short[] res = new short[Tab1.length];
		MultiplyUnsigned(Tab1, val, res);
		return res;
	}

	static public void MultiplyUnsigned(short[] source, double Value, short[] result) {
		for (int x = 0; x < source.length; x++) {
			// The 0.5 offset rounds non-negative products to nearest before truncation to int and
			// then to 16 bits.
			result[x] = (short) (int) (((source[x] & 0xffff ) * Value) + 0.5);
		}
	}

	static public void MultiplyUnsigned(byte[] source, int Value, short[] result, int minvalue, int safetymin, int maxvalue, int safetymax) {
		for (int x = 0, val; x < source.length; x++) {
			// The byte is read as 0..255, and the in-range product is stored in a 16-bit result,
			// so 255 * 200 = 51000 fits when maxvalue allows it.
			val = (source[x] & 0xff ) * Value;
			if (val < minvalue) {
				result[x] = (short) safetymin;
			} else if (maxvalue < val) {
				result[x] = (short) safetymax;
			} else {
				result[x] = (short) val;
			}
		}
	}

	static public int[] Multiply(int[] Tab1, int val, int minvalue, int safetymin, int maxvalue, int safetymax) {
		int[] res = new int[Tab1.length];
		Multiply(Tab1, val, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/** Multiply integers with saturation */
	static public void Multiply(int[] source, int Value, int[] result, int minvalue, int safetymin, int maxvalue, int safetymax) {
		for (int x = 0, val; x < source.length; x++) {
			// The product is computed in int before the bound tests.
			val = source[x] * Value;
			if (val < minvalue) {
				result[x] = safetymin;
			} else if (maxvalue < val) {
				result[x] = safetymax;
			} else {
				result[x] = val;
			}
		}
	}

	static public byte[] MultiplyUnsigned(byte[] Tab1, double val, int minvalue, int safetymin, int maxvalue, int safetymax){
		byte[] res = new byte[Tab1.length];
		MultiplyUnsigned(Tab1, val, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/** Multiply unsigned byte by a double with saturation */
	static public void MultiplyUnsigned(byte[] source, double Value, byte[] result, int minvalue, int safetymin, int maxvalue, int safetymax) {
		for (int x = 0, val; x < source.length; x++) {
			double v = ( source[x] & 0xff ) * Value;
			// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3, because the 0.5 is
			// subtracted for negatives before truncation toward zero.
			val = (int) (v < 0 ? v - 0.5 : v + 0.5);
			// Bounds are applied to the rounded integer, not to the raw double.
			if (val < minvalue) {
				result[x] = (byte) safetymin;
			} else if (maxvalue < val) {
				result[x] = (byte) safetymax;
			} else {
				result[x] = (byte) val;
			}
		}
	}

	static public short[] MultiplyUnsigned(short[] Tab1, double val, int minvalue, int safetymin, int maxvalue, int safetymax){
		short[] res = new short[Tab1.length];
		MultiplyUnsigned(Tab1, val, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/** Multiply unsigned short by a double with saturation */
	static public void MultiplyUnsigned(short[] source, double Value, short[] result, int minvalue, int safetymin, int maxvalue, int safetymax) {
		for (int x = 0, val; x < source.length; x++) {
			double v = ( source[x] & 0xffff ) * Value;
			// Same symmetric rounding as the byte version: 1.5 gives 2, -1.5 gives -2.
			val = (int) (v < 0 ? v - 0.5 : v + 0.5);
			if (val < minvalue) {
				result[x] = (short) safetymin;
			} else if (maxvalue < val) {
				result[x] = (short) safetymax;
			} else {
				result[x] = (short) val;
			}
		}
	}

	static public void MultiplyUnsigned(byte[] source, double Value, short[] result, int minvalue, int safetymin, int maxvalue, int safetymax) {
		for (int x = 0, val; x < source.length; x++) {
			double v = ( source[x] & 0xff ) * Value;
			// Rounded product of an unsigned byte and a double, bounded and stored in 16 bits.
			val = (int) (v < 0 ? v - 0.5 : v + 0.5);
			if (val < minvalue) {
				result[x] = (short) safetymin;
			} else if (maxvalue < val) {
				result[x] = (short) safetymax;
			} else {
				result[x] = (short) val;
			}
		}
	}

	static public int[] Multiply(int[] Tab1, double val, int minvalue, int safetymin, int maxvalue, int safetymax) {
		int[] res = new int[Tab1.length];
		Multiply(Tab1, val, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/** Multiply integers with saturation */
	static public void Multiply(int[] source, double Value, int[] result, int minvalue, int safetymin, int maxvalue, int safetymax) {
		for (int x = 0, val; x < source.length; x++) {
			double v = source[x] * Value;
			// The signed int is multiplied as a double, then rounded half away from zero before
			// the bound tests.
			val = (int) (v < 0 ? v - 0.5 : v + 0.5);
			if (val < minvalue) {
				result[x] = safetymin;
			} else if (maxvalue < val) {
				result[x] = safetymax;
			} else {
				result[x] = val;
			}
		}
	}

	static public float[] Multiply(float[] Tab1, float val, float minvalue, float safetymin, float maxvalue, float safetymax) {
		float[] res = new float[Tab1.length];
		Multiply(Tab1, val, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/** Multiply floats with saturation */
	static public void Multiply(float[] source, float Value, float[] result, float minvalue, float safetymin, float maxvalue, float safetymax)

	{
		for (int x = 0; x < source.length; x++) {
			float v = source[x] * Value;
			// Lower bound first, then upper bound; a NaN product fails both tests and is stored as
			// NaN.
			if (v < minvalue) {
				result[x] = safetymin;
			} else if (maxvalue < v) {
				result[x] = safetymax;
			} else {
				result[x] = v;
			}
		}
	}

	static public double[] Multiply(double[] Tab1, double val, double minvalue, double safetymin, double maxvalue, double safetymax) {
		double[] res = new double[Tab1.length];
		Multiply(Tab1, val, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/** Multiply doubles with saturation */
	static public void Multiply(double[] source, double Value, double[] result, double minvalue, double safetymin, double maxvalue, double safetymax)

	{
		for (int x = 0; x < source.length; x++) {
			double v = source[x] * Value;
			// As for floats, a NaN product is neither below minvalue nor above maxvalue and passes
			// through.
			if (v < minvalue) {
				result[x] = safetymin;
			} else if (maxvalue < v) {
				result[x] = safetymax;
			} else {
				result[x] = v;
			}
		}
	}

	// ------------------------------------------------
	// ----- OPERATE UNSIGNED BY ARRAY OF UNSIGNED ----
	// ------------------------------------------------

	/** Multiply unsigned byte arrays with saturation */
	static public byte[] MultiplyUnsigned(byte[] src1, byte[] src2, int maxvalue, int safetymax) {
		// The result is sized from src2, while the loop runs over src1.
		byte[] res = new byte[src2.length];
		MultiplyUnsigned(src1, src2, res, maxvalue, safetymax);
		return res;
	}

	/** Multiply unsigned byte by unsigned byte array and write over an existing array */
	static public void MultiplyUnsigned(byte[] src1, byte[] src2, byte[] result, int maxvalue, int safetymax) {
		for (int x = 0, v; x < src1.length; x++) {
			// Both bytes are masked, so the product lies in 0..65025 and is compared with maxvalue
			// before narrowing.
			v = (src1[x] & 0xff ) * (src2[x] & 0xff);
			if (maxvalue < v) {
				result[x] = (byte) safetymax;
			} else {
				result[x] = (byte) v;
			}
		}
	}

	/** Multiply unsigned shorts with saturation */
	static public short[] MultiplyUnsigned(short[] src1, short[] src2, int maxvalue, int safetymax) {
		short[] res = new short[src2.length];
		MultiplyUnsigned(src1, src2, res, maxvalue, safetymax);
		return res;
	}

	/** Multiply unsigned shorts with saturation and write over an existing array */
	static public void MultiplyUnsigned(short[] src1, short[] src2, short[] result, int maxvalue, int safetymax) {
		for (int x = 0, v; x < src1.length; x++) {
			// Two unsigned shorts are multiplied as ints; the product is compared with maxvalue
			// before narrowing.
			v = (src1[x] & 0xffff ) * (src2[x] & 0xffff);
			if (maxvalue < v) {
				result[x] = (short) safetymax;
			} else {
				result[x] = (short) v;
			}
		}
	}

	/** Multiply integers with saturation */
	static public int[] Multiply(int[] src1, int[] src2, int minvalue, int safetymin, int maxvalue, int safetymax) {
		int[] res = new int[src2.length];
		Multiply(src1, src2, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/** Multiply integers with saturation */
	static public void Multiply(int[] src1, int[] src2, int[] result, int minvalue, int safetymin, int maxvalue, int safetymax) {
		for (int x = 0, v; x < src1.length; x++) {
			// The product is computed in int before the bound tests.
			v = src1[x] * src2[x];
			if (v < minvalue) {
				result[x] = safetymin;
			} else if (maxvalue < v) {
				result[x] = safetymax;
			} else {
				result[x] = v;
			}
		}
	}

	/** Multiply floats with saturation */
	static public float[] Multiply(float[] src1, float[] src2, float minvalue, float safetymin, float maxvalue, float safetymax) {
		float[] res = new float[src2.length];
		Multiply(src1, src2, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/** Multiply floats with saturation */
	static public void Multiply(float[] src1, float[] src2, float[] result, float minvalue, float safetymin, float maxvalue, float safetymax) {
		for (int x = 0; x < src1.length; x++) {
			float v = src1[x] * src2[x];
			if (v < minvalue) {
				result[x] = safetymin;
			} else if (maxvalue < v) {
				result[x] = safetymax;
			} else {
				result[x] = v;
			}
		}
	}

	/** Multiply doubles with saturation */
	static public double[] Multiply(double[] src1, double[] src2, double minvalue, double safetymin, double maxvalue, double safetymax) {
		double[] res = new double[src2.length];
		Multiply(src1, src2, res, minvalue, safetymin, maxvalue, safetymax);
		return res;
	}

	/** Multiply doubles with saturation */
	static public void Multiply(double[] src1, double[] src2, double[] result, double minvalue, double safetymin, double maxvalue, double safetymax) {
		for (int x = 0; x < src1.length; x++) {
			double v = src1[x] * src2[x];
			if (v < minvalue) {
				result[x] = safetymin;
			} else if (maxvalue < v) {
				result[x] = safetymax;
			} else {
				result[x] = v;
			}
		}
	}

	/** Multiply byte to short */
	static public short[] MultiplyUnsigned(byte[] src1, short[] src2, int maxvalue, int safetymax) {
		short[] res = new short[src2.length];
		MultiplyUnsigned(src1, src2, res, maxvalue, safetymax);
		return res;
	}

	/** Multiply byte to short */
	static public void MultiplyUnsigned(byte[] src1, short[] src2, short[] result, int maxvalue, int safetymax) {
		for (int x = 0, v; x < src1.length; x++) {
			// The byte is read as 0..255 and the short as 0..65535 before multiplying.
			v = (src1[x] & 0xff ) * (src2[x] & 0xffff);
			if (maxvalue < v) {
				result[x] = (short) safetymax;
			} else {
				result[x] = (short) v;
			}
		}
	}

	/** Multiply byte to short */
	static public void MultiplyUnsigned(byte[] src1, byte[] src2, short[] result, int maxvalue, int safetymax) {
		for (int x = 0, v; x < src1.length; x++) {
			// The product of two unsigned bytes lies in 0..65025, so it fits in 16 unsigned bits
			// when not replaced.
			v = (src1[x] & 0xff ) * (src2[x] & 0xff);
			if (maxvalue < v) {
				result[x] = (short) safetymax;
			} else {
				result[x] = (short) v;
			}
		}
	}

	// --------------------------------------------
	// ----- OPERATE INT BY ARRAY OF INT ----------
	// --------------------------------------------

	/** Multiply two int arrays and return a new int array */
	static public int[] Multiply( int[] Tab1, int[] Tab2 ) {
		int[] res = new int[Tab1.length];
		Multiply(Tab1, Tab2, res);
		return res;
	}

	/** Multiply two int arrays into result array */
	static public void Multiply( int[] Tab1, int[] Tab2, int[] res) {
		// All three lengths must match, otherwise nothing is written.
		if ( Tab1.length != Tab2.length || res.length != Tab2.length ) throw new IllegalArgumentException("Arrays have different lengths");
		for (int x = 0; x < Tab1.length; x++) {
			res[ x ] = Tab1[ x ] * Tab2[ x ];
		}
	}

	/** Multiply int array by int */
	static public int[] Multiply( int[] Tab1, int val ) {
		int[] res = new int[Tab1.length];
		Multiply( Tab1, val, res );
		return res;
	}

	/** Multiply int array by int into result array */
	static public void Multiply(int[] Tab1, int val, int[] res) {
		if (!ArrayTools.areDimensionsEqual(Tab1, res)) throw new IllegalArgumentException("Arrays have different lengths");
		for (int x = 0; x < Tab1.length; x++) {
			res[ x ] = Tab1[ x ] * val;
		}
	}

	/** Multiply int array by double */
	static public int[] Multiply( int[] Tab1, double val ) {
		int[] res = new int[Tab1.length];
		Multiply( Tab1, val, res );
		return res;
	}

	/** Multiply int array by double into result array */
	static public void Multiply(int[] Tab1, double val, int[] res) {
		// Only the length of res is checked against Tab1 before writing.
		if (!ArrayTools.areDimensionsEqual(Tab1, res)) throw new IllegalArgumentException("Arrays have different lengths");

		// each product is computed as double and truncated to int
		for (int x = 0; x < Tab1.length; x++) {
			// The product is computed as double and truncated toward zero: 5 * 0.7 = 3.5 gives 3,
			// -5 * 0.7 gives -3.
			res[ x ] = (int) (Tab1[ x ] * val);
		}
	}

	// -----------------------------------
	// --- OPERATE DOUBLE AND FLOAT ------
	// -----------------------------------

	/** Multiply two arrays of doubles */
	static public double[] Multiply( double[] Tab1, double[] Tab2 ) {
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different lengths");
		double[] res = new double[Tab1.length];
		Multiply(Tab1, Tab2, res);
		return res;
	}

	/** Multiply two arrays of doubles */
	static public void Multiply(double[] Tab1, double[] Tab2, double[] Res) {
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different lengths");
		for (int x = 0; x < Tab1.length; x++) {
			Res[ x ] = Tab1[ x ] * Tab2[ x ];
		}
	}

	/** 2D integer multiplication */
	static public int[][] Multiply( int[][] Tab1, int[][] Tab2 ) {
		// The result rows are all sized from the first row of Tab1.
		int[][] res = new int[Tab1.length][Tab1[0].length];
		Multiply(Tab1, Tab2, res);
		return res;
	}

	/** 2D integer multiplication. Result into third parameter */
	static public void Multiply(int[][] Tab1, int[][] Tab2, int[][] Res) {
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2) || !ArrayTools.areDimensionsEqual(Tab1, Res)) 
			throw new IllegalArgumentException("Arrays have different dimensions");
		int width = Tab1[0].length, height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Res[ y ][ x ] = Tab1[ y ][ x ] * Tab2[ y ][ x ];
			}
		}
	}

	/** Multiply two arrays of doubles */
	static public double[][] Multiply( double[][] Tab1, double[][] Tab2) {
		double[][] res = new double[Tab1.length][Tab1[0].length];
		Multiply(Tab1, Tab2, res);
		return res;
	}

	/** 2D double multiplication. Result into third paramater */
	static public void Multiply(double[][] Tab1, double[][] Tab2, double[][] Res) {
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2) || !ArrayTools.areDimensionsEqual(Tab1, Res)) 
			throw new IllegalArgumentException("Arrays have different dimensions");
		int width = Tab1[0].length, height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Res[ y ][ x ] = Tab1[ y ][ x ] * Tab2[ y ][ x ];
			}
		}
	}

	/** 2D double multiplication by a value */
	static public double[][] Multiply( double[][] Tab1, double val ) {
		double[][] res = new double[Tab1.length][Tab1[0].length];
		Multiply( Tab1, val, res );
		return res;
	}

	/** 2D double multiplication by a value. Result into third parameter */
	static public void Multiply(double[][] Tab1, double val, double[][] res) {
		int width = Tab1[0].length;
		int height = Tab1.length;
		if (!ArrayTools.areDimensionsEqual(Tab1, res)) throw new IllegalArgumentException("Arrays have different dimensions");
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				res[ y ][ x ] = Tab1[ y ][ x ] * val;
			}
		}
	}

	/** Multiply float array by a float */
	static public float[] Multiply( float[] Tab1, float val ) {
		float[] res = new float[Tab1.length];
		Multiply( Tab1, val, res );
		return res;
	}

	/** Multiply by a float into result parameter */
	static public void Multiply(float[] Tab, float Value, float[] Res) {
		for ( int x = 0; x < Tab.length; x++ ) {
			Res[ x ] = Tab[ x ] * Value;
		}
	}

	/** Multiply double array by a double */
	static public double[] Multiply( double[] Tab1, double val ) {
		double[] res = new double[Tab1.length];
		Multiply( Tab1, val, res );
		return res;
	}

	/** Multiply by a double into result parameter */
	static public void Multiply(double[] Tab, double Value, double[] Res) {
		for ( int x = 0; x < Tab.length; x++ ) {
			Res[ x ] = Tab[ x ] * Value;
		}
	}

	/** 2D int multiplication */
	static public int[][] Multiply( int[][] Tab, int Value ) {
		// The result rows are all sized from the first row of Tab.
		int[][] Res = new int[Tab.length][Tab[0].length];
		Multiply(Tab, Value, Res);
		return Res;
	}

	/** Multiply 2D int array into third array */
	static public void Multiply(int[][] Tab, int Value, int[][] Res) {
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Res[ y ][ x ] = Tab[ y ][ x ] * Value;
			}
		}
	}

	/** 2D float multiplication */
	static public float[][] Multiply( float[][] Tab1, float val ) {
		float[][] res = new float[Tab1.length][Tab1[0].length];
		Multiply( Tab1, val, res );
		return res;
	}

	/** 2D float multiplication values into third array */
	static public void Multiply(float[][] Tab1, float val, float[][] res) {
		int width = Tab1[0].length;
		int height = Tab1.length;
		if (!ArrayTools.areDimensionsEqual(Tab1, res)) throw new IllegalArgumentException("Arrays have different dimensions");
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				res[ y ][ x ] = Tab1[ y ][ x ] * val;
			}
		}
	}

	// -----------------------------------
	// --- MULTIPLY UNSIGNED 2D ----------
	// -----------------------------------

	/** Multiply two arrays of 8-bit unsigneds */
	static public byte[][] MultiplyUnsigned(byte[][] Tab1, byte[][] Tab2, int Threshold, int SafeValue) {
		byte[][] res = ArrayNew.Same(Tab1);
		MultiplyUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** Multiply two arrays of 8-bit unsigneds values into Result array */
	static public void MultiplyUnsigned(byte[][] Tab1, byte[][] Tab2, byte[][] Result, int Threshold, int SafeValue) {
		int mult = 0;
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Both bytes are masked, so the product lies in 0..65025 before the threshold
				// test.
				mult = (Tab1[y][x] & 0xff) * (Tab2[y][x] & 0xff) ;
				// A product above Threshold becomes SafeValue; any other product keeps its low 8
				// bits.
				Result[y][x] = (byte) (Threshold < mult ? SafeValue : mult);
			}
		}
	}

	/** Multiply an array of unsigned bytes by a value */
	static public byte[][] MultiplyUnsigned(byte[][] Tab, int Value, int Threshold, int SafeValue) {
		byte[][] res = ArrayNew.Same(Tab);
		MultiplyUnsigned(Tab, Value, res, Threshold, SafeValue);
		return res;
	}

	/** Multiply an array of unsigned bytes by a value into result array */
	static public void MultiplyUnsigned(byte[][] Tab, int Value, byte[][] Result, int Threshold, int SafeValue) {
		int mult = 0;
		if (!ArrayTools.areDimensionsEqual(Tab, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Value is a signed int, so a negative Value gives a negative product, which
				// passes the threshold test.
				mult = ( Tab[y][x] & 0xff ) * Value;
				Result[y][x] = (byte) (Threshold < mult ? SafeValue : mult);
			}
		}
	}

	/** Multiply 2D arrays of unsigned 16-bits shorts */
	static public short[][] MultiplyUnsigned(short[][] Tab1, short[][] Tab2, int Threshold, int SafeValue) {
		short[][] res = ArrayNew.Same(Tab1);
		MultiplyUnsigned(Tab1, Tab2, res, Threshold, SafeValue);
		return res;
	}

	/** 2D arrays of unsigned 16-bits shorts values are multiplied and put into Result array */
	static public void MultiplyUnsigned(short[][] Tab1, short[][] Tab2, short[][] Result, int Threshold, int SafeValue) {
		int mult = 0;
		if (!ArrayTools.areDimensionsEqual(Tab1, Tab2)) throw new IllegalArgumentException("Arrays have different dimensions.");
		if (!ArrayTools.areDimensionsEqual(Tab1, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab1[0].length;
		int height = Tab1.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Two unsigned shorts are multiplied as ints before the threshold test.
				mult = (Tab1[y][x] & 0xffff) * (Tab2[y][x] & 0xffff) ;
				Result[y][x] = (short) (Threshold < mult ? SafeValue : mult);
			}
		}
	}

	/** Multiply array of unsigned shorts by a value */
	static public short[][] MultiplyUnsigned(short[][] Tab, int Value, int Threshold, int SafeValue) {
		short[][] res = ArrayNew.Same(Tab);
		MultiplyUnsigned(Tab, Value, res, Threshold, SafeValue);
		return res;
	}

	/** Multiply an array of unsigned shorts by a value and write result into another array */
	static public void MultiplyUnsigned(short[][] Tab, int Value, short[][] Result, int Threshold, int SafeValue) {
		int mult = 0;
		if (!ArrayTools.areDimensionsEqual(Tab, Result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				mult = ( Tab[y][x] & 0xffff ) * Value;
				Result[y][x] = (short) (Threshold < mult ? SafeValue : mult);
			}
		}
	}

	// -----------------------------------
	// --- OPERATE DOUBLE AND FLOAT -----
	// -----------------------------------

	/** Divide an array of float values by a value */
	static public float[] Divide(float[] Tab, float div) {
		float[] res = ArrayNew.Same(Tab);
		Divide(Tab, div, res);
		return res;
	}

	/** Divide an array of float values by a value and write result into another array */
	static public void Divide(float[] Tab, float div, float[] res) {
		for ( int x = 0; x < Tab.length; x++ ) {
			// Float division follows IEEE rules, so a div of 0 yields infinities or NaN rather
			// than an exception.
			res[ x ] = Tab[ x ] / div;
		}
	}

	/** Divide an array of double values by a value */
	static public double[] Divide(double[] Tab, double div) {
		double[] res = ArrayNew.Same(Tab);
		Divide(Tab, div, res);
		return res;
	}

	/** Divide an array of double values by a value and write result into another array */
	static public void Divide(double[] Tab, double div, double[] res) {
		for ( int x = 0; x < Tab.length; x++) {
			// Double division by 0 gives infinity or NaN, no exception.
			res[ x ] = Tab[ x ] / div;
		}
	}

	/** Divide a 2D array of float values by a value */
	static public float[][] Divide(float[][] Tab, float div) {
		float[][] res = ArrayNew.Same(Tab);
		Divide(Tab, div, res);
		return res;
	}

	/** Divide a 2D array of float values by a value and write the result into an existing array */
	static public void Divide(float[][] Tab, float div, float[][] res) {
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				res[y][x] = Tab[y][x] / div;
			}
		}
	}

	/** Divide a 2D array of double by a value */
	static public double[][] Divide(double[][] Tab, double div) {
		double[][] res = ArrayNew.Same(Tab);
		Divide(Tab, div, res);
		return res;
	}

	/** Divide a 2D array of double by a value and write the result into an existing array */
	static public void Divide(double[][] Tab, double div, double[][] res) {
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				res[y][x] = Tab[y][x] / div;
			}
		}
	}

	/** Divides 1 by elements of Tab */
	static public double[] Invert(int[] Tab) {
		double[] res = new double[Tab.length];
		Invert(Tab, res);
		return res;
	}

	/** Divides 1 by elements of Tab and write the result into an existing array */
	static public void Invert(int[] Tab, double[] Result) {
		for (int x = 0; x < Tab.length; x++) {
			// The int is widened to double first, so 1 / 4 gives 0.25 instead of integer 0, and 1
			// / 0 gives infinity instead of an exception.
			Result[x] = 1 / (double) Tab[x];
		}
	}

	/** Divides 1 by elements of Tab */
	static public double[] Invert(double[] Tab) {
		double[] res = ArrayNew.Same(Tab);
		Invert(Tab, res);
		return res;
	}

	/** Divides 1 by elements of Tab and write the result into an existing array */
	static public void Invert(double[] Tab, double[] Result) {
		for (int x = 0; x < Tab.length; x++) {
			// A zero element yields infinity; -0.0 yields negative infinity.
			Result[x] = 1 / Tab[x];
		}
	}

	/** Divides 1 by elements of a 2D array of int */
	static public double[][] Invert(int[][] Tab) {
		double[][] res = new double[Tab.length][Tab[0].length];
		Invert(Tab, res);
		return res;
	}

	/** Divides 1 by elements of a 2D array of int and write the result into an existing array */
	static public void Invert(int[][] Tab, double[][] res) {
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Widening to double keeps the fraction, as in the 1D version.
				res[y][x] = 1 / (double) Tab[y][x];
			}
		}
	}

	/** 1 is divided by all elements of Tab */
	static public double[][] Invert(double[][] Tab) {
		double[][] res = ArrayNew.Same(Tab);
		Invert(Tab, res);
		return res;
	}

	/** 1 is divided by all elements of Tab */
	static public void Invert(double[][] Tab, double[][] res) {
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				res[y][x] = 1 / Tab[y][x];
			}
		}
	}

	/** Produce pixels which are the opposite of input array */
	static public boolean[][] Invert(boolean[][] Tab) {
		boolean[][] res = ArrayNew.Same(Tab);
		Invert(Tab, res);
		return res;
	}

	/** Produce pixels which are the opposite of input array */
	static public void Invert(boolean[][] Tab, boolean[][] res) {
		int width = Tab[0].length;
		int height = Tab.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each result cell is the logical negation of the input cell.
				res[y][x] = !Tab[y][x];
			}
		}
	}

	/** Multiply by -1 to the opposite */
	static public int[] Opposite(int[] array){
		int[] result = ArrayNew.Same(array);
		Opposite(array, result);
		return result;
	}

	static public void Opposite(int[] array, int[] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int x = 0; x < array.length; x++) {
			// Negation in int arithmetic.
			result[x] = -array[x];
		}
	}

	/** Multiply by -1 to the opposite */
	static public int[][] Opposite(int[][] array){
		int[][] result = ArrayNew.Same(array);
		Opposite(array, result);
		return result;
	}

	/** Multiply by -1 to the opposite and write the result into an existing array */
	static public void Opposite(int[][] array, int[][] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = array[0].length;
		int height = array.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = -array[y][x];
			}
		}
	}

	static public double[] Opposite(double[] array){
		double[] result = ArrayNew.Same(array);
		Opposite(array, result);
		return result;
	}

	/** Multiply by -1 to the opposite */
	static public void Opposite(double[] array, double[] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int x = 0; x < array.length; x++) {
			result[x] = -array[x];
		}
	}

	/** Multiply by -1 to the opposite */
	static public double[][] Opposite(double[][] array){
		double[][] result = ArrayNew.Same(array);
		Opposite(array, result);
		return result;
	}

	/** Multiply by -1 to the opposite */
	static public void Opposite(double[][] array, double[][] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = array[0].length;
		int height = array.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = -array[y][x];
			}
		}
	}

	/** Multiply by -1 to the opposite */
	static public float[] Opposite(float[] array){
		float[] result = ArrayNew.Same(array);
		Opposite(array, result);
		return result;
	}

	/** Multiply by -1 to the opposite */
	static public void Opposite(float[] array, float[] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int x = 0; x < array.length; x++) {
			result[x] = -array[x];
		}
	}

	/** Multiply by -1 to the opposite */
	static public float[][] Opposite(float[][] array){
		float[][] result = ArrayNew.Same(array);
		Opposite(array, result);
		return result;
	}

	/** Multiply by -1 to the opposite */
	static public void Opposite(float[][] array, float[][] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		int width = array[0].length;
		int height = array.length;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = -array[y][x];
			}
		}
	}

	//----------------------
	// Operations on double
	//----------------------

	/** Power of x to c (pow(x,c)) - returns a new array */
	static public double[] Power(double[] Tab, double power){
		double[] res = ArrayNew.Same(Tab);
		Power(Tab, power, res);
		return res;
	}

	/** Power of x to c (pow(x,c)) - write over an existing array */
	static public void Power(double[] Tab, double power, double[] Result) {
		for ( int x = 0; x < Tab.length; x++ ) {
			// Math.pow rules apply, so a negative base with a non-integer power gives NaN.
			Result[x] = Math.pow(Tab[x], power);
		}
	}

	/** Power of x to c (pow(x,c)) - returns a new array */
	static public double[][] Power(double[][] Tab, double power){
		double[][] res = ArrayNew.Same(Tab);
		Power(Tab, power, res);
		return res;
	}

	/** Power of x to c (pow(x,c)) - write over an existing array */
	static public void Power(double[][] Tab, double power, double[][] result) {
		for ( int y = 0; y < Tab.length; y++ ) {
			for ( int x = 0; x < Tab[0].length; x++ ) {
				result[y][x] = Math.pow(Tab[y][x], power);
			}
		}
	}

	/** Get square root of each element */
	static public double[] Sqrt(double[] Tab){
		double[] res = ArrayNew.Same(Tab);
		Sqrt(Tab, res);
		return res;
	}

	/** Get square root of each element */
	static public void Sqrt(double[] Tab, double[] result) {
		for ( int x = 0; x < Tab.length; x++ ) {
			// Negative inputs give NaN.
			result[x] = Math.sqrt(Tab[x]);
		}
	}

	/** Get square root of each element */
	static public double[][] Sqrt(double[][] Tab){
		double[][] res = ArrayNew.Same(Tab);
		Sqrt(Tab, res);
		return res;
	}

	/** Get square root of each element */
	static public void Sqrt(double[][] Tab, double[][] result) {
		for ( int y = 0; y < Tab.length; y++ ) {
			for ( int x = 0; x < Tab[0].length; x++ ) {
				result[y][x] = Math.sqrt(Tab[y][x]);
			}
		}
	}

	/**
	 * Return this value modulo given int
	 * Values that are larger than modulo will restart from 0, values are positives
	 * Conversion: (this mod modulo)
	 */
	static public int[] Modulo(int[] array, int modulo){
		int[] result = ArrayNew.Same(array);
		Modulo(array, modulo, result);
		return result;
	}

	/** Modulo values
	 *
	 * Values that are larger than modulo will restart from 0, values are positives
	 * Parameter: modulo as int
	 * Conversion: (this mod modulo)
	 */
	static public void Modulo(int[] array, int modulo, int[] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int x = 0; x < array.length; x++) {
			// Each value goes through Maths.Modulo with the same modulo.
			result[x] = Maths.Modulo(array[x], modulo);
		}
	}

	/**
	 * Return this value modulo given byte (unsigned)
	 * Values that are larger than modulo will restart from 0, values are positive
	 * Conversion: (this mod modulo)
	 */
	static public byte[] Modulo(byte[] array, byte modulo){
		byte[] result = ArrayNew.Same(array);
		Modulo(array, modulo, result);
		return result;
	}

	/** Modulo values
	 *
	 * Values that are larger than modulo will restart from 0, values are positive
	 * Conversion: (this mod modulo)
	 */
	static public void Modulo(byte[] array, byte modulo, byte[] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int x = 0; x < array.length; x++) {
			// The byte and the modulo byte are both read as 0..255 before the modulo.
			result[x] = (byte) Maths.Modulo( array[x] & 0xff, modulo & 0xff );
		}
	}

	/**
	 * Return this value modulo given short (unsigned)
	 * Values that are larger than modulo will restart from 0, values are positive
	 * Conversion: (this mod modulo)
	 */
	static public short[] Modulo(short[] array, short modulo){
		short[] result = ArrayNew.Same(array);
		Modulo(array, modulo, result);
		return result;
	}

	/** Modulo values
	 *
	 * Values that are larger than modulo will restart from 0, values are positive
	 * Conversion: (this mod modulo)
	 */
	static public void Modulo(short[] array, short modulo, short[] result) {
		if (!ArrayTools.areDimensionsEqual(array, result)) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int x = 0; x < array.length; x++) {
			// The short and the modulo short are both read as 0..65535 before the modulo.
			result[x] = (short) Maths.Modulo( array[x] & 0xffff, modulo & 0xffff );
		}
	}

	/* --------------------------------------
	 *  OPERATE BETWEEN UNSIGNED AND INTEGER
	 * --------------------------------------
	 */

	static public void AddUnsigned(byte[] Array1, int From1, int[] Array2, int From2, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			// All three positions advance together, so Result[FromR + i] = Array1[From1 + i] +
			// Array2[From2 + i].
			Result[posR] = ( Array1[pos1] & 0xff ) + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	/**
	 * Same offset walk as the byte version, with the short read as 0..65535.
	 */
	static public void AddUnsigned(short[] Array1, int From1, int[] Array2, int From2, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = ( Array1[pos1] & 0xffff ) + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	/**
	 * Adds Length elements from the given starts; Result may be one of the inputs when its start
	 * equals that input's start.
	 */
	static public void Add(int[] Array1, int From1, int[] Array2, int From2, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void Add(float[] Array1, int From1, float[] Array2, int From2, float[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void Add(double[] Array1, int From1, double[] Array2, int From2, double[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	/**
	 * Result[FromR + i] = Time * unsigned Array1[From1 + i] + Array2[From2 + i]; with Time 3, a
	 * byte of 255 and an addend of 10 gives 775.
	 */
	static public void AddTimesUnsigned(byte[] Array1, int From1, int Time, int[] Array2, int From2, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = (Time*( Array1[pos1] & 0xff )) + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	/**
	 * Same as the byte form, with the short read as 0..65535 before scaling.
	 */
	static public void AddTimesUnsigned(short[] Array1, int From1, int Time, int[] Array2, int From2, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = (Time*( Array1[pos1] & 0xffff )) + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	/**
	 * Time scales the unsigned byte as a double before the addition.
	 */
	static public void AddTimesUnsigned(byte[] Array1, int From1, double Time, double[] Array2, int From2, double[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = (Time*( Array1[pos1] & 0xff )) + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void AddTimesUnsigned(short[] Array1, int From1, double Time, double[] Array2, int From2, double[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = (Time*( Array1[pos1] & 0xffff )) + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	/**
	 * Scaled add in int arithmetic over Length elements from the given starts.
	 */
	static public void AddTimes(int[] Array1, int From1, int Time, int[] Array2, int From2, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = (Time*Array1[pos1]) + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void AddTimes(float[] Array1, int From1, float Time, float[] Array2, int From2, float[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = (Time*Array1[pos1]) + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void AddTimes(double[] Array1, int From1, double Time, double[] Array2, int From2, double[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = (Time*Array1[pos1]) + Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	/**
	 * Subtracts the unsigned byte from the int, so the result may be negative: 10 - 255 gives
	 * -245.
	 */
	static public void SubtractUnsigned(int[] Array1, int From1, byte[] Array2, int From2, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] - (Array2[pos2] & 0xff);
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	/**
	 * Subtracts the unsigned short, read as 0..65535, from the int.
	 */
	static public void SubtractUnsigned(int[] Array1, int From1, short[] Array2, int From2, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] - (Array2[pos2] & 0xffff);
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void Subtract(int[] Array1, int From1, int[] Array2, int From2, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] - Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void Subtract(float[] Array1, int From1, float[] Array2, int From2, float[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] - Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void Subtract(double[] Array1, int From1, double[] Array2, int From2, double[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] - Array2[pos2];
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	/**
	 * Result[FromR + i] = Array1[From1 + i] - Time * unsigned Array2[From2 + i]; with Time 2 and a
	 * byte of 200, 1000 gives 600.
	 */
	static public void SubtractTimesUnsigned(int[] Array1, int From1, byte[] Array2, int From2, int Time, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] - (Time*(Array2[pos2] & 0xff));
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void SubtractTimesUnsigned(int[] Array1, int From1, short[] Array2, int From2, int Time, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] - (Time*(Array2[pos2] & 0xffff));
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	/**
	 * Scaled subtraction in int arithmetic over Length elements from the given starts.
	 */
	static public void SubtractTimes(int[] Array1, int From1, int[] Array2, int From2, int Time, int[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] - (Time * Array2[pos2]);
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void SubtractTimes(float[] Array1, int From1, float[] Array2, int From2, float Time, float[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] - (Time * Array2[pos2]);
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void SubtractTimes(double[] Array1, int From1, double[] Array2, int From2, double Time, double[] Result, int FromR, int Length) {
		int x = 0;
		int pos1 = From1;
		int pos2 = From2;
		int posR = FromR;
		while (x < Length) {
			Result[posR] = Array1[pos1] - (Time * Array2[pos2]);
			x++;
			pos1++;
			pos2++;
			posR++;
		}
	}

	static public void Not(boolean[] Array, boolean[] Result) {
		// Result must be as long as Array; each value is negated.
		if (Array.length != Result.length) throw new IllegalArgumentException("Arrays have different dimensions.");
		for (int x = 0; x < Array.length; x++) Result[x] = !Array[x];
	}

	static public void Or(boolean[] Array1, boolean[] Array2, boolean[] Result) {
		if (Array1.length != Array2.length || Array1.length != Result.length) {
			throw new IllegalArgumentException("Arrays have different dimensions.");
		}
		for (int x = 0; x < Array1.length; x++) Result[x] = Array1[x] || Array2[x];
	}

	static public void Nor(boolean[] Array1, boolean[] Array2, boolean[] Result) {
		if (Array1.length != Array2.length || Array1.length != Result.length) {
			throw new IllegalArgumentException("Arrays have different dimensions.");
		}
		// True only where both inputs are false.
		for (int x = 0; x < Array1.length; x++) Result[x] = !Array1[x] && !Array2[x];
	}

	static public void And(boolean[] Array1, boolean[] Array2, boolean[] Result) {
		if (Array1.length != Array2.length || Array1.length != Result.length) {
			throw new IllegalArgumentException("Arrays have different dimensions.");
		}
		for (int x = 0; x < Array1.length; x++) Result[x] = Array1[x] && Array2[x];
	}

	static public void Nand(boolean[] Array1, boolean[] Array2, boolean[] Result) {
		if (Array1.length != Array2.length || Array1.length != Result.length) {
			throw new IllegalArgumentException("Arrays have different dimensions.");
		}
		// False only where both inputs are true.
		for (int x = 0; x < Array1.length; x++) Result[x] = !Array1[x] || !Array2[x];
	}

	static public void XOR(boolean[] Array1, boolean[] Array2, boolean[] Result) {
		if (Array1.length != Array2.length || Array1.length != Result.length) {
			throw new IllegalArgumentException("Arrays have different dimensions.");
		}
		for (int x = 0; x < Array1.length; x++) {
			// True where exactly one input is true.
			Result[x] = (Array1[x] && !Array2[x]) || (!Array1[x] && Array2[x]);
		}
	}

}
