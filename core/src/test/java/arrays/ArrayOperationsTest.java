package arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Array operations: shuffling. */
class ArrayOperationsTest {

	@Test
	void shuffleGivesEveryPermutationEqually() {
		// 60000 shuffles of {0,1,2}: each of the 6 orders is expected 10000 times (sd about 91)
		final int[] counts = new int[9];
		for (int t = 0; t < 60000; t++) {
			final int[] a = {0, 1, 2};
			ArrayOperations.Shuffle(a);
			counts[3 * a[0] + a[1]]++;
		}
		for (int k : new int[] {1, 2, 3, 5, 6, 7})
			assertEquals(10000, counts[k], 600, "order starting " + k / 3 + "," + k % 3);
	}
}
