package arrays;

/**
 * Element-wise conditional selection on arrays: for every element i,
 * <code>result[i] = (source[i] OP comparison) ? thenvalues[i] : elsevalues[i]</code>,
 * OP being one of "==", "!=", ">", ">=", "<", "<=" (the constants of
 * ImageComparator and DvComparator). An unknown operation throws an IllegalArgumentException.
 * <p>
 * The arguments always come in the order (source, operation, comparison, thenvalues,
 * elsevalues, result). comparison, thenvalues and elsevalues are each either an array
 * (its element i is used) or a scalar. Scalar then/else values are typed int for byte,
 * short and int results (narrowed when written) and double for float and double results,
 * so byte, short and float constants widen at the call. Each element is read before it is
 * written: one array may be given as source, then/else values and result at once.
 * <p>
 * Compare reads signed values (a boolean reads 1 for true, 0 for false). CompareUnsigned
 * reads the byte and short arrays, then/else values included, as unsigned (0..255, 0..65535).
 * <p>
 * The Binary forms take packed TYPE_BYTE_BINARY rasters, followed by the width and height
 * of the image: each row holds (width+7)/8 bytes, the first pixel of a byte is its high bit.
 * A packed pixel reads 0 or 1, a non-zero value writes 1; the padding bits are left untouched.
 * The other arrays hold one element per pixel, row after row. Packed are:
 * every byte[] of CompareBinaries; the source of CompareBinary(byte[], ...), the byte[]
 * then/result of CompareBinary(int[], ...); the byte[] then and result of
 * CompareUnsignedBinary and CompareUnsignedBinaries, whose source and comparison are unsigned.
 */
public final class ArrayComparator {

	/** codes of the operations. */
	private static final int EQUALS = 0, DIFFERENT = 1, SUP = 2, SUPOREQUAL = 3, INF = 4, INFOREQUAL = 5;

	/** code of an operation; an unknown one throws an IllegalArgumentException. */
	private static int Code(String operation) {
		// A null operation makes this switch throw a NullPointerException, as any switch on a
		// String does. Every public method calls Code before its loop, so a bad operation throws
		// even for an empty source and leaves result untouched.
		switch (operation) {
			case "==": return EQUALS;
			case "!=": return DIFFERENT;
			case ">": return SUP;
			case ">=": return SUPOREQUAL;
			case "<": return INF;
			case "<=": return INFOREQUAL;
			default: throw new IllegalArgumentException("Unknown operation: " + operation);
		}
	}

	/** a OP b; int, unsigned and float values are all exact as double. */
	private static boolean Test(int op, double a, double b) {
		// Only the six codes returned by Code reach here, so the default branch stands for
		// INFOREQUAL. A NaN on either side makes every test false except "!=", which is true: a
		// NaN source element takes the else value unless the operation is "!=".
		switch (op) {
			case EQUALS: return a == b;
			case DIFFERENT: return a != b;
			case SUP: return a > b;
			case SUPOREQUAL: return a >= b;
			case INF: return a < b;
			default: return a <= b;
		}
	}

	/** pixel (x,y), 0 or 1, of a packed binary raster of line bytes per row. */
	private static int Bit(byte[] packed, int line, int x, int y) {
		// x >> 3 picks the byte of the pixel, and 7 - (x & 7) shifts its bit down to the lowest
		// place, so the first pixel of a byte comes from its high bit. The final & 1 drops the
		// sign bits that >> copies in from a negative byte. For x = 10 at y = 1 in rows of 2
		// bytes, the byte is packed[3] and the shift is 5.
		return (packed[y * line + (x >> 3)] >> (7 - (x & 7))) & 1;
	}

	/** sets pixel (x,y) of a packed binary raster to 1 when value is not 0, else to 0. */
	private static void Bit(byte[] packed, int line, int x, int y, int value) {
		// The mask has a single bit, moved right from the high bit by the pixel's place in its
		// byte: x = 10 gives 0x80 >> 2 = 0x20.
		final int pos = y * line + (x >> 3), mask = 0x80 >> (x & 7);
		// Only the masked bit changes, so the other pixels of the byte and the padding of the row
		// keep their values. The whole byte is read and written back, so two threads writing
		// pixels of the same byte at once can lose one of the writes.
		packed[pos] = (byte) (value != 0 ? packed[pos] | mask : packed[pos] & ~mask);
	}

	/* COMPARE: signed */

	/** boolean source, boolean then/else array and value. */
	public static void Compare(boolean[] source, String operation, boolean comparison, boolean[] thenvalues, boolean elsevalues, boolean[] result) {
		// false reads 0 and true reads 1, so ">" picks the then value only for a true source
		// against a false comparison.
		final int op = Code(operation), c = comparison ? 1 : 0;
		// The loop runs on source.length. The then array and result need at least as many
		// elements, or an ArrayIndexOutOfBoundsException stops the loop with the earlier elements
		// already written. Extra elements of longer arrays are left as they are.
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] ? 1 : 0, c) ? thenvalues[i] : elsevalues;
	}

	/** boolean source, double then/else array and value. */
	public static void Compare(boolean[] source, String operation, boolean comparison, double[] thenvalues, double elsevalues, double[] result) {
		final int op = Code(operation), c = comparison ? 1 : 0;
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] ? 1 : 0, c) ? thenvalues[i] : elsevalues;
	}

	/** boolean source, int then/else values. */
	public static void Compare(boolean[] source, String operation, boolean comparison, int thenvalue, int elsevalue, int[] result) {
		final int op = Code(operation), c = comparison ? 1 : 0;
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] ? 1 : 0, c) ? thenvalue : elsevalue;
	}

	/** boolean source, int then/else array and value. */
	public static void Compare(boolean[] source, String operation, boolean comparison, int[] thenvalues, int elsevalues, int[] result) {
		final int op = Code(operation), c = comparison ? 1 : 0;
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] ? 1 : 0, c) ? thenvalues[i] : elsevalues;
	}

	/** int source, boolean then/else values. */
	public static void Compare(int[] source, String operation, int comparison, boolean thenvalue, boolean elsevalue, boolean[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison) ? thenvalue : elsevalue;
	}

	/** int source, byte then/else values. */
	public static void Compare(int[] source, String operation, int comparison, int thenvalue, int elsevalue, byte[] result) {
		final int op = Code(operation);
		// The cast keeps the low 8 bits of the chosen int: 300 writes 44, and 255 writes -1.
		for (int i = 0; i < source.length; i++) result[i] = (byte) (Test(op, source[i], comparison) ? thenvalue : elsevalue);
	}

	/** int source, byte then/else array and value. */
	public static void Compare(int[] source, String operation, int comparison, byte[] thenvalues, int elsevalues, byte[] result) {
		final int op = Code(operation);
		// Only the else value is narrowed to its low 8 bits; the then element is copied as it is.
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison) ? thenvalues[i] : (byte) elsevalues;
	}

	/** int source, short then/else array and value. */
	public static void Compare(int[] source, String operation, int comparison, short[] thenvalues, int elsevalues, short[] result) {
		final int op = Code(operation);
		// The int else value keeps only its low 16 bits: 70000 writes 4464.
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison) ? thenvalues[i] : (short) elsevalues;
	}

	/** int source, int then/else values. */
	public static void Compare(int[] source, String operation, int comparison, int thenvalue, int elsevalue, int[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison) ? thenvalue : elsevalue;
	}

	/** int source, int then/else array and value. */
	public static void Compare(int[] source, String operation, int comparison, int[] thenvalues, int elsevalues, int[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison) ? thenvalues[i] : elsevalues;
	}

	/** int source, float then/else values. */
	public static void Compare(int[] source, String operation, int comparison, double thenvalue, double elsevalue, float[] result) {
		final int op = Code(operation);
		// The chosen double is rounded to the nearest float, so a value far beyond float range
		// writes an infinity.
		for (int i = 0; i < source.length; i++) result[i] = (float) (Test(op, source[i], comparison) ? thenvalue : elsevalue);
	}

	/** int source, float then/else array and value. */
	public static void Compare(int[] source, String operation, int comparison, float[] thenvalues, double elsevalues, float[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (float) (Test(op, source[i], comparison) ? thenvalues[i] : elsevalues);
	}

	/** int source, double then/else values. */
	public static void Compare(int[] source, String operation, int comparison, double thenvalue, double elsevalue, double[] result) {
		final int op = Code(operation);
		// An int converts exactly to double, so the test gives the same answer as an int
		// comparison would.
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison) ? thenvalue : elsevalue;
	}

	/** int source, double then/else array and value. */
	public static void Compare(int[] source, String operation, int comparison, double[] thenvalues, double elsevalues, double[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison) ? thenvalues[i] : elsevalues;
	}

	/** int source and comparison arrays, int then/else array and value. */
	public static void Compare(int[] source, String operation, int[] comparison, int[] thenvalues, int elsevalues, int[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison[i]) ? thenvalues[i] : elsevalues;
	}

	/** int arrays. */
	public static void Compare(int[] source, String operation, int[] comparison, int[] thenvalues, int[] elsevalues, int[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison[i]) ? thenvalues[i] : elsevalues[i];
	}

	/** float source, byte then/else values. */
	public static void Compare(float[] source, String operation, double comparison, int thenvalue, int elsevalue, byte[] result) {
		final int op = Code(operation);
		// The float element widens exactly to double, while a double comparison keeps its full
		// precision. 0.1f reads 0.10000000149011612, so "==" against 0.1 is false. A float
		// constant widens the same way as the elements and matches them.
		for (int i = 0; i < source.length; i++) result[i] = (byte) (Test(op, source[i], comparison) ? thenvalue : elsevalue);
	}

	/** float source, float then/else array and value. */
	public static void Compare(float[] source, String operation, double comparison, float[] thenvalues, double elsevalues, float[] result) {
		final int op = Code(operation);
		// The else value is rounded to float only after it has been chosen.
		for (int i = 0; i < source.length; i++) result[i] = (float) (Test(op, source[i], comparison) ? thenvalues[i] : elsevalues);
	}

	/** float arrays. */
	public static void Compare(float[] source, String operation, float[] comparison, float[] thenvalues, float[] elsevalues, float[] result) {
		final int op = Code(operation);
		// Both sides are float, so widening them to double changes neither, and the test gives the
		// same answer as a float comparison.
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison[i]) ? thenvalues[i] : elsevalues[i];
	}

	/** double source, int then/else values. */
	public static void Compare(double[] source, String operation, double comparison, int thenvalue, int elsevalue, int[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison) ? thenvalue : elsevalue;
	}

	/** double source, double then/else array and value. */
	public static void Compare(double[] source, String operation, double comparison, double[] thenvalues, double elsevalues, double[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison) ? thenvalues[i] : elsevalues;
	}

	/** double arrays. */
	public static void Compare(double[] source, String operation, double[] comparison, double[] thenvalues, double[] elsevalues, double[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison[i]) ? thenvalues[i] : elsevalues[i];
	}

	/** 2D int source, int then/else values. */
	public static void Compare(int[][] source, String operation, int comparison, int thenvalue, int elsevalue, int[][] result) {
		final int op = Code(operation);
		// Each row is walked to its own length, so ragged rows are allowed. result needs each row
		// at least as long as the matching source row, and so do comparison, then and else in the
		// array forms. Otherwise an ArrayIndexOutOfBoundsException stops the walk with the earlier
		// rows already written.
		for (int y = 0; y < source.length; y++)
			for (int x = 0; x < source[y].length; x++) result[y][x] = Test(op, source[y][x], comparison) ? thenvalue : elsevalue;
	}

	/** 2D int arrays. */
	public static void Compare(int[][] source, String operation, int[][] comparison, int[][] thenvalues, int[][] elsevalues, int[][] result) {
		final int op = Code(operation);
		for (int y = 0; y < source.length; y++)
			for (int x = 0; x < source[y].length; x++) result[y][x] = Test(op, source[y][x], comparison[y][x]) ? thenvalues[y][x] : elsevalues[y][x];
	}

	/** 2D double arrays. */
	public static void Compare(double[][] source, String operation, double[][] comparison, double[][] thenvalues, double[][] elsevalues, double[][] result) {
		final int op = Code(operation);
		for (int y = 0; y < source.length; y++)
			for (int x = 0; x < source[y].length; x++) result[y][x] = Test(op, source[y][x], comparison[y][x]) ? thenvalues[y][x] : elsevalues[y][x];
	}

	/* COMPARE UNSIGNED: byte source */

	/** unsigned byte source and comparison array, byte then/else values. */
	public static void CompareUnsigned(byte[] source, String operation, byte[] comparison, int thenvalue, int elsevalue, byte[] result) {
		final int op = Code(operation);
		// & 0xff reads a byte of -1 as 255. So 200, stored as -56, is above 100 here, where a
		// signed test would find it below.
		for (int i = 0; i < source.length; i++) result[i] = (byte) (Test(op, source[i] & 0xff, comparison[i] & 0xff) ? thenvalue : elsevalue);
	}

	/** unsigned byte source and comparison array, byte then/else array and value. */
	public static void CompareUnsigned(byte[] source, String operation, byte[] comparison, byte[] thenvalues, int elsevalues, byte[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison[i] & 0xff) ? thenvalues[i] : (byte) elsevalues;
	}

	/** unsigned byte arrays. */
	public static void CompareUnsigned(byte[] source, String operation, byte[] comparison, byte[] thenvalues, byte[] elsevalues, byte[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison[i] & 0xff) ? thenvalues[i] : elsevalues[i];
	}

	/** unsigned byte source, unsigned short comparison array, byte then/else values. */
	public static void CompareUnsigned(byte[] source, String operation, short[] comparison, int thenvalue, int elsevalue, byte[] result) {
		final int op = Code(operation);
		// The short comparison is masked to 0..65535, so a byte source, at most 255, is never
		// above a comparison element stored as -1, which reads 65535.
		for (int i = 0; i < source.length; i++) result[i] = (byte) (Test(op, source[i] & 0xff, comparison[i] & 0xffff) ? thenvalue : elsevalue);
	}

	/** unsigned byte source, unsigned short comparison array, short then/else values. */
	public static void CompareUnsigned(byte[] source, String operation, short[] comparison, int thenvalue, int elsevalue, short[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (short) (Test(op, source[i] & 0xff, comparison[i] & 0xffff) ? thenvalue : elsevalue);
	}

	/** unsigned byte source, unsigned short comparison array, unsigned byte then array, short else array. */
	public static void CompareUnsigned(byte[] source, String operation, short[] comparison, byte[] thenvalues, short[] elsevalues, short[] result) {
		final int op = Code(operation);
		// Masking the then byte keeps its unsigned value in the short result: a stored -56 writes
		// 200, where a plain widening would write -56.
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison[i] & 0xffff) ? (short) (thenvalues[i] & 0xff) : elsevalues[i];
	}

	/** unsigned byte source, byte then/else values. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, int thenvalue, int elsevalue, byte[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (byte) (Test(op, source[i] & 0xff, comparison) ? thenvalue : elsevalue);
	}

	/** unsigned byte source, byte then/else array and value. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, byte[] thenvalues, int elsevalues, byte[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison) ? thenvalues[i] : (byte) elsevalues;
	}

	/**
	 * unsigned byte source of one value per pixel, byte then array and result of channels values per
	 * pixel (e.g. 3 for TYPE_3BYTE_BGR): each channel of pixel i takes thenvalues or elsevalues.
	 */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, byte[] thenvalues, int elsevalues, byte[] result, int channels) {
		final int op = Code(operation);
		// j walks result and thenvalues channels elements per source element: with 3 channels,
		// source element 2 drives j = 6, 7 and 8. Both arrays need source.length * channels
		// elements.
		for (int i = 0, j = 0; i < source.length; i++) {
			final boolean test = Test(op, source[i] & 0xff, comparison);
			// The test is computed once per pixel, and all of its channels follow it together.
			for (int c = 0; c < channels; c++, j++) result[j] = test ? thenvalues[j] : (byte) elsevalues;
		}
	}

	/** unsigned byte source, byte then/else arrays. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, byte[] thenvalues, byte[] elsevalues, byte[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison) ? thenvalues[i] : elsevalues[i];
	}

	/** unsigned byte source, unsigned byte then array, int else value and result. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, byte[] thenvalues, int elsevalues, int[] result) {
		final int op = Code(operation);
		// The then byte zero-extends into the int result, 0..255, while the else value is written
		// as given.
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison) ? thenvalues[i] & 0xff : elsevalues;
	}

	/** unsigned byte source, short then/else values. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, int thenvalue, int elsevalue, short[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (short) (Test(op, source[i] & 0xff, comparison) ? thenvalue : elsevalue);
	}

	/** unsigned byte source, short then/else array and value. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, short[] thenvalues, int elsevalues, short[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison) ? thenvalues[i] : (short) elsevalues;
	}

	/** unsigned byte source, int then/else values. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, int thenvalue, int elsevalue, int[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison) ? thenvalue : elsevalue;
	}

	/** unsigned byte source, int then/else array and value. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, int[] thenvalues, int elsevalues, int[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison) ? thenvalues[i] : elsevalues;
	}

	/** unsigned byte source, float then/else values. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, double thenvalue, double elsevalue, float[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (float) (Test(op, source[i] & 0xff, comparison) ? thenvalue : elsevalue);
	}

	/** unsigned byte source, float then/else array and value. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, float[] thenvalues, double elsevalues, float[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (float) (Test(op, source[i] & 0xff, comparison) ? thenvalues[i] : elsevalues);
	}

	/** unsigned byte source, double then/else values. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, double thenvalue, double elsevalue, double[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison) ? thenvalue : elsevalue;
	}

	/** unsigned byte source, double then/else array and value. */
	public static void CompareUnsigned(byte[] source, String operation, int comparison, double[] thenvalues, double elsevalues, double[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xff, comparison) ? thenvalues[i] : elsevalues;
	}

	/* COMPARE UNSIGNED: short source */

	/** unsigned short source and comparison array, byte then/else array and value. */
	public static void CompareUnsigned(short[] source, String operation, short[] comparison, byte[] thenvalues, int elsevalues, byte[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison[i] & 0xffff) ? thenvalues[i] : (byte) elsevalues;
	}

	/** unsigned short source and comparison array, short then/else values. */
	public static void CompareUnsigned(short[] source, String operation, short[] comparison, int thenvalue, int elsevalue, short[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (short) (Test(op, source[i] & 0xffff, comparison[i] & 0xffff) ? thenvalue : elsevalue);
	}

	/** unsigned short source and comparison array, short then/else array and value. */
	public static void CompareUnsigned(short[] source, String operation, short[] comparison, short[] thenvalues, int elsevalues, short[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison[i] & 0xffff) ? thenvalues[i] : (short) elsevalues;
	}

	/** unsigned short arrays. */
	public static void CompareUnsigned(short[] source, String operation, short[] comparison, short[] thenvalues, short[] elsevalues, short[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison[i] & 0xffff) ? thenvalues[i] : elsevalues[i];
	}

	/** unsigned short source, byte then/else values. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, int thenvalue, int elsevalue, byte[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (byte) (Test(op, source[i] & 0xffff, comparison) ? thenvalue : elsevalue);
	}

	/** unsigned short source, byte then/else array and value. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, byte[] thenvalues, int elsevalues, byte[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison) ? thenvalues[i] : (byte) elsevalues;
	}

	/** unsigned short source, byte then/else arrays. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, byte[] thenvalues, byte[] elsevalues, byte[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison) ? thenvalues[i] : elsevalues[i];
	}

	/** unsigned short source, short then/else values. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, int thenvalue, int elsevalue, short[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (short) (Test(op, source[i] & 0xffff, comparison) ? thenvalue : elsevalue);
	}

	/** unsigned short source, short then/else array and value. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, short[] thenvalues, int elsevalues, short[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison) ? thenvalues[i] : (short) elsevalues;
	}

	/** unsigned short source, short then/else arrays. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, short[] thenvalues, short[] elsevalues, short[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison) ? thenvalues[i] : elsevalues[i];
	}

	/** unsigned short source, int then/else values. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, int thenvalue, int elsevalue, int[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison) ? thenvalue : elsevalue;
	}

	/** unsigned short source, int then/else array and value. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, int[] thenvalues, int elsevalues, int[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison) ? thenvalues[i] : elsevalues;
	}

	/** unsigned short source, int then/else arrays. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, int[] thenvalues, int[] elsevalues, int[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison) ? thenvalues[i] : elsevalues[i];
	}

	/** unsigned short source, float then/else values. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, double thenvalue, double elsevalue, float[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (float) (Test(op, source[i] & 0xffff, comparison) ? thenvalue : elsevalue);
	}

	/** unsigned short source, float then/else array and value. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, float[] thenvalues, double elsevalues, float[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = (float) (Test(op, source[i] & 0xffff, comparison) ? thenvalues[i] : elsevalues);
	}

	/** unsigned short source, double then/else values. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, double thenvalue, double elsevalue, double[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison) ? thenvalue : elsevalue;
	}

	/** unsigned short source, double then/else array and value. */
	public static void CompareUnsigned(short[] source, String operation, int comparison, double[] thenvalues, double elsevalues, double[] result) {
		final int op = Code(operation);
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i] & 0xffff, comparison) ? thenvalues[i] : elsevalues;
	}

	/* COMPARE UNSIGNED: int source */

	/** int source, unsigned byte comparison array, int then array narrowed to the byte result, byte else array. */
	public static void CompareUnsigned(int[] source, String operation, byte[] comparison, int[] thenvalues, byte[] elsevalues, byte[] result) {
		final int op = Code(operation);
		// The chosen int keeps its low 8 bits: 256 writes 0.
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison[i] & 0xff) ? (byte) thenvalues[i] : elsevalues[i];
	}

	/** int source, unsigned byte comparison array, int then/else array and value. */
	public static void CompareUnsigned(int[] source, String operation, byte[] comparison, int[] thenvalues, int elsevalues, int[] result) {
		final int op = Code(operation);
		// Only the comparison is unsigned. The int source compares signed, so -1 is below every
		// comparison element.
		for (int i = 0; i < source.length; i++) result[i] = Test(op, source[i], comparison[i] & 0xff) ? thenvalues[i] : elsevalues;
	}

	/* COMPARE BINARIES: every byte[] packed */

	/** packed arrays. */
	public static void CompareBinaries(byte[] source, String operation, byte[] comparison, byte[] thenvalues, byte[] elsevalues, byte[] result, int width, int height) {
		// line rounds width up to whole bytes: width 10 gives 2 bytes per row, the last 6 bits
		// being padding. The loops run on width and height, not on the array lengths, so each
		// packed array needs at least line * height bytes.
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				Bit(result, line, x, y, Test(op, Bit(source, line, x, y), Bit(comparison, line, x, y)) ? Bit(thenvalues, line, x, y) : Bit(elsevalues, line, x, y));
	}

	/** packed source, then/else arrays and result. */
	public static void CompareBinaries(byte[] source, String operation, int comparison, byte[] thenvalues, byte[] elsevalues, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				Bit(result, line, x, y, Test(op, Bit(source, line, x, y), comparison) ? Bit(thenvalues, line, x, y) : Bit(elsevalues, line, x, y));
	}

	/** packed source and result, then/else values. */
	public static void CompareBinaries(byte[] source, String operation, int comparison, int thenvalue, int elsevalue, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		// A packed pixel reads only 0 or 1. With comparison 1, the test ">" is never true and "<="
		// is always true.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) Bit(result, line, x, y, Test(op, Bit(source, line, x, y), comparison) ? thenvalue : elsevalue);
	}

	/* COMPARE BINARY: packed source, or packed then/result */

	/** packed source, byte then/else arrays. */
	public static void CompareBinary(byte[] source, String operation, int comparison, byte[] thenvalues, byte[] elsevalues, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		// i counts pixels row after row, so the unpacked then, else and result arrays need width *
		// height elements. The source is addressed by bit through line.
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) result[i] = Test(op, Bit(source, line, x, y), comparison) ? thenvalues[i] : elsevalues[i];
	}

	/** packed source, byte then/else array and value. */
	public static void CompareBinary(byte[] source, String operation, int comparison, byte[] thenvalues, int elsevalues, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) result[i] = Test(op, Bit(source, line, x, y), comparison) ? thenvalues[i] : (byte) elsevalues;
	}

	/** packed source, unsigned byte then array, short else array. */
	public static void CompareBinary(byte[] source, String operation, int comparison, byte[] thenvalues, short[] elsevalues, short[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) result[i] = Test(op, Bit(source, line, x, y), comparison) ? (short) (thenvalues[i] & 0xff) : elsevalues[i];
	}

	/** packed source, byte then/else values. */
	public static void CompareBinary(byte[] source, String operation, int comparison, int thenvalue, int elsevalue, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) result[i] = (byte) (Test(op, Bit(source, line, x, y), comparison) ? thenvalue : elsevalue);
	}

	/** packed source, short then/else values. */
	public static void CompareBinary(byte[] source, String operation, int comparison, int thenvalue, int elsevalue, short[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) result[i] = (short) (Test(op, Bit(source, line, x, y), comparison) ? thenvalue : elsevalue);
	}

	/** packed source, short then/else array and value. */
	public static void CompareBinary(byte[] source, String operation, int comparison, short[] thenvalues, int elsevalues, short[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) result[i] = Test(op, Bit(source, line, x, y), comparison) ? thenvalues[i] : (short) elsevalues;
	}

	/** packed source, short then/else arrays. */
	public static void CompareBinary(byte[] source, String operation, int comparison, short[] thenvalues, short[] elsevalues, short[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) result[i] = Test(op, Bit(source, line, x, y), comparison) ? thenvalues[i] : elsevalues[i];
	}

	/** int source, then/else values, packed result. */
	public static void CompareBinary(int[] source, String operation, int comparison, int thenvalue, int elsevalue, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		// The int source holds one element per pixel at i, while result is packed. A negative
		// chosen value, being non-zero, also sets the bit.
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) Bit(result, line, x, y, Test(op, source[i], comparison) ? thenvalue : elsevalue);
	}

	/** int source and comparison array, packed then array and result, else value. */
	public static void CompareBinary(int[] source, String operation, int[] comparison, byte[] thenvalues, int elsevalues, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) Bit(result, line, x, y, Test(op, source[i], comparison[i]) ? Bit(thenvalues, line, x, y) : elsevalues);
	}

	/* COMPARE UNSIGNED BINARY: unsigned source, packed then array and result */

	/** unsigned byte source and comparison array, packed then array and result, else value. */
	public static void CompareUnsignedBinaries(byte[] source, String operation, byte[] comparison, byte[] thenvalues, int elsevalues, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		// source and comparison hold one unsigned byte per pixel at i, while then and result are
		// packed and addressed through x and y. Both indexings advance together over the same
		// pixel.
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) Bit(result, line, x, y, Test(op, source[i] & 0xff, comparison[i] & 0xff) ? Bit(thenvalues, line, x, y) : elsevalues);
	}

	/** unsigned short source and comparison array, packed then array and result, else value. */
	public static void CompareUnsignedBinaries(short[] source, String operation, short[] comparison, byte[] thenvalues, int elsevalues, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) Bit(result, line, x, y, Test(op, source[i] & 0xffff, comparison[i] & 0xffff) ? Bit(thenvalues, line, x, y) : elsevalues);
	}

	/** unsigned byte source and comparison array, then/else values, packed result. */
	public static void CompareUnsignedBinary(byte[] source, String operation, byte[] comparison, int thenvalue, int elsevalue, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) Bit(result, line, x, y, Test(op, source[i] & 0xff, comparison[i] & 0xff) ? thenvalue : elsevalue);
	}

	/** unsigned byte source, packed then array and result, else value. */
	public static void CompareUnsignedBinary(byte[] source, String operation, int comparison, byte[] thenvalues, int elsevalues, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) Bit(result, line, x, y, Test(op, source[i] & 0xff, comparison) ? Bit(thenvalues, line, x, y) : elsevalues);
	}

	/** unsigned byte source, then/else values, packed result. */
	public static void CompareUnsignedBinary(byte[] source, String operation, int comparison, int thenvalue, int elsevalue, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) Bit(result, line, x, y, Test(op, source[i] & 0xff, comparison) ? thenvalue : elsevalue);
	}

	/** unsigned byte source, unsigned short comparison array, then/else values, packed result. */
	public static void CompareUnsignedBinary(byte[] source, String operation, short[] comparison, int thenvalue, int elsevalue, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		// The byte source reads 0..255 and the short comparison reads 0..65535, so both sides are
		// compared unsigned.
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) Bit(result, line, x, y, Test(op, source[i] & 0xff, comparison[i] & 0xffff) ? thenvalue : elsevalue);
	}

	/** unsigned short source, then/else values, packed result. */
	public static void CompareUnsignedBinary(short[] source, String operation, int comparison, int thenvalue, int elsevalue, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) Bit(result, line, x, y, Test(op, source[i] & 0xffff, comparison) ? thenvalue : elsevalue);
	}

	/** unsigned short source and comparison array, then/else values, packed result. */
	public static void CompareUnsignedBinary(short[] source, String operation, short[] comparison, int thenvalue, int elsevalue, byte[] result, int width, int height) {
		final int op = Code(operation), line = (width + 7) / 8;
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width; x++, i++) Bit(result, line, x, y, Test(op, source[i] & 0xffff, comparison[i] & 0xffff) ? thenvalue : elsevalue);
	}
}
