/*
 * Counting sorts of non-negative values: the range [first, last) is tallied into a histogram
 * indexed by value, then rewritten in ascending order from the counts. The overloads without a
 * bucket count size the histogram from ArrayFeatures.Maximum plus one.
 */
package utils.sorts;

import arrays.ArrayFeatures;

public class BucketSort {

    static public void Sort(int[] array, int first, int last) {
        ArrayFeatures AF = new ArrayFeatures();
        Sort(array, first, last, AF.Maximum(array) + 1);
    }

    /**
     * Every value in the range must lie in 0..bucket-1, or the histogram index throws; e.g.
     * {3,1,3,0} with bucket 4 counts {1,1,0,2} and writes back 0,1,3,3.
     */
    static public void Sort(int[] array, int first, int last, int bucket) {
        int[] hist = new int[bucket];

        for (int x = first; x < last; x++) {
            hist[array[x]]++;
        }

        int pos = first;
        for (int x = 0; x < bucket; x++) {
            while (0 < hist[x]) {
                array[pos++] = x;
                hist[x]--;
            }
        }
    }

    static public void SortUnsigned(byte[] array, int first, int last) {
        ArrayFeatures AF = new ArrayFeatures();
        SortUnsigned(array, first, last, AF.Maximum(array) + 1);
    }

    static public void SortUnsigned(byte[] array, int first, int last, int bucket) {
        int[] hist = new int[bucket];

        for (int x = first; x < last; x++) {
            // Masking reads bytes as 0..255, so -1 counts as 255 and is written back last as
            // (byte) 255.
            hist[array[x] & 0xFF]++;
        }

        int pos = first;
        for (int x = 0; x < bucket; x++) {
            while (0 < hist[x]) {
                array[pos++] = (byte) x;
                hist[x]--;
            }
        }
    }

    static public void SortUnsigned(short[] array, int first, int last) {
        ArrayFeatures AF = new ArrayFeatures();
        SortUnsigned(array, first, last, AF.Maximum(array) + 1);
    }

    static public void SortUnsigned(short[] array, int first, int last, int bucket) {
        int[] hist = new int[bucket];

        for (int x = first; x < last; x++) {
            hist[array[x] & 0xFFFF]++;
        }

        int pos = first;
        for (int x = 0; x < bucket; x++) {
            while (0 < hist[x]) {
                array[pos++] = (short) x;
                hist[x]--;
            }
        }
    }

}
