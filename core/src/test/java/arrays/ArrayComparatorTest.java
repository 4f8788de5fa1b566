package arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Rules of ArrayComparator: operators, operands, aliasing, unsigned reading, packed binary layout. */
class ArrayComparatorTest {

	@Test
	void eachOperator() {
		final String[] operations = {"==", "!=", ">", ">=", "<", "<="};
		// Row k is the 0/1 result of comparing each of {1, 2, 3} with 2 under operations[k]. For
		// example, ">" gives {0, 0, 1}.
		final int[][] expected = {{0, 1, 0}, {1, 0, 1}, {0, 0, 1}, {0, 1, 1}, {1, 0, 0}, {1, 1, 0}};
		final int[] result = new int[3];
		for (int k = 0; k < operations.length; k++) {
			// The arguments are source, operator, operand, value where true, value where false,
			// and result.
			ArrayComparator.Compare(new int[] {1, 2, 3}, operations[k], 2, 1, 0, result);
			assertArrayEquals(expected[k], result, operations[k]);
		}
	}

	@Test
	void arrayAndScalarOperandsInPlace() {
		// ArrayMM's maximum: source and then-values are the result itself
		final double[] a = {1, 5, 3}, b = {4, 2, 3};
		// a >= b picks a, otherwise b, so the element-wise maximum must come out even though the
		// result aliases both the source and the then-array.
		ArrayComparator.Compare(a, ">=", b, a, b, a);
		assertArrayEquals(new double[] {4, 5, 3}, a);
		// Gradient's clamp: a scalar comparison and else value
		final int[] t = {-3, 7, 300};
		ArrayComparator.Compare(t, "<=", 255, t, 255, t);
		// The upper clamp has already turned 300 into 255. This one turns -3 into 0.
		ArrayComparator.Compare(t, ">=", 0, t, 0, t);
		assertArrayEquals(new int[] {0, 7, 255}, t);
	}

	@Test
	void unsignedReading() {
		final byte[] gray = {(byte) 200, 100};
		final int[] result = new int[2];
		// The byte 200 is read as 200, not -56, so it passes "> 150" and is copied as 200. The 100
		// fails and gets -1.
		ArrayComparator.CompareUnsigned(gray, ">", 150, gray, -1, result);
		assertArrayEquals(new int[] {200, -1}, result);
		final short[] deep = {(short) 40000, 1000};
		ArrayComparator.CompareUnsigned(deep, ">", 30000, 1, 0, result);
		assertArrayEquals(new int[] {1, 0}, result);
		// a gray source choosing whole BGR pixels
		final byte[] bgr = {1, 2, 3, 4, 5, 6};
		// The trailing 3 is the number of destination values per source pixel. Gray 200 keeps BGR
		// 1, 2, 3 and gray 100 gets 9, 9, 9.
		ArrayComparator.CompareUnsigned(gray, ">", 150, bgr, 9, bgr, 3);
		assertArrayEquals(new byte[] {1, 2, 3, 9, 9, 9}, bgr);
	}

	@Test
	void packedBinaryRows() {
		// width 10: two bytes per row, first pixel in the high bit, six padding bits
		final byte[] packed = {(byte) 0x80, 0x40, 0x00, (byte) 0x80}; // pixels (0,0), (9,0), (8,1)
		final byte[] gray = new byte[20];
		ArrayComparator.CompareBinary(packed, "==", 1, 255, 0, gray, 10, 2);
		final byte[] expected = new byte[20];
		expected[0] = expected[9] = expected[18] = (byte) 255;
		assertArrayEquals(expected, gray);
		// inverted in place; the padding bits stay 0
		ArrayComparator.CompareBinaries(packed, "==", 0, 1, 0, packed, 10, 2);
		// 0x80 becomes 0x7f. The second byte holds pixels 8 and 9 as "01", which becomes "10", so
		// 0x40 becomes 0x80.
		assertArrayEquals(new byte[] {0x7f, (byte) 0x80, (byte) 0xff, 0x40}, packed);
		// and back from one value per pixel
		final byte[] back = new byte[4];
		ArrayComparator.CompareUnsignedBinary(gray, "!=", 0, 1, 0, back, 10, 2);
		assertArrayEquals(new byte[] {(byte) 0x80, 0x40, 0x00, (byte) 0x80}, back);
	}

	@Test
	void unknownOperatorThrows() {
		// "=<" is not an accepted spelling and must throw.
		assertThrows(IllegalArgumentException.class, () -> ArrayComparator.Compare(new int[1], "=<", 0, 1, 0, new int[1]));
		assertThrows(IllegalArgumentException.class, () -> ArrayComparator.CompareBinaries(new byte[1], "<>", 0, 1, 0, new byte[1], 1, 1));
	}
}
