package arrays;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provide several tools for arrays.
 *
 */
public final class ArrayTools {

    //
    // Check dimensions of arrays
    // -------------------------------------------------------------------------
    /**
     * Check if two byte arrays have same dimensions.
     *
     * @param tab1 First byte array to compare.
     * @param tab2 Second byte array to compare.
     * @return true if the two byte arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(byte[] tab1, byte[] tab2) {
        // Only the lengths are compared, not the contents. Two empty arrays are equal in size, and
        // a null array throws.
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two boolean arrays have same dimensions.
     *
     * @param tab1 First boolean array to compare.
     * @param tab2 Second boolean array to compare.
     * @return true if the two boolean arrays have same dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(boolean[] tab1, boolean[] tab2) {
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two short arrays have same dimensions.
     *
     * @param tab1 First short array to compare.
     * @param tab2 Second short array to compare.
     * @return true if the two short arrays have same dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(short[] tab1, short[] tab2) {
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two integer arrays have same dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second integer array to compare.
     * @return true if the two integer arrays have same dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(int[] tab1, int[] tab2) {
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two arrays have same dimensions.
     *
     * @param tab1 First array to compare.
     * @param tab2 Second array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(short[] tab1, int[] tab2) {
        // The element types differ, so this compares lengths only.
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two float arrays have same dimensions.
     *
     * @param tab1 First float array to compare.
     * @param tab2 Second float array to compare.
     * @return true if the two float arrays have same dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(float[] tab1, float[] tab2) {
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two double arrays have same dimensions.
     *
     * @param tab1 First double array to compare.
     * @param tab2 Second double array to compare.
     * @return true if the two double arrays have same dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(double[] tab1, double[] tab2) {
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two arrays have same dimensions.
     *
     * @param tab1 First double array to compare.
     * @param tab2 Second boolean array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(double[] tab1, boolean[] tab2) {
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two arrays have same dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second double array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(int[] tab1, double[] tab2) {
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two arrays have same dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second boolean array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(int[] tab1, boolean[] tab2) {
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two arrays have same dimensions.
     *
     * @param tab1 First float array to compare.
     * @param tab2 Second double array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(float[] tab1, double[] tab2) {
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two String arrays have same dimensions.
     *
     * @param tab1 First String array to compare.
     * @param tab2 Second String array to compare.
     * @return true if the two String arrays have same dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(String[] tab1, String[] tab2) {
        return (tab1.length == tab2.length);
    }

    /**
     * Check if two byte arrays have same 2D dimensions.
     *
     * @param tab1 First byte array to compare.
     * @param tab2 Second byte array to compare.
     * @return true if the two byte arrays have same 2D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(byte[][] tab1, byte[][] tab2) {
        // Only row 0 is measured, so an empty outer array throws and rows of other lengths are not
        // compared.
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two boolean arrays have same 2D dimensions.
     *
     * @param tab1 First boolean array to compare.
     * @param tab2 Second boolean array to compare.
     * @return true if the two boolean arrays have same 2D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(boolean[][] tab1, boolean[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two short arrays have same 2D dimensions.
     *
     * @param tab1 First short array to compare.
     * @param tab2 Second short array to compare.
     * @return true if the two short arrays have same 2D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(short[][] tab1, short[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two arrays have same dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second boolean array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(int[][] tab1, boolean[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two integer arrays have same 2D dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second integer array to compare.
     * @return true if the two integer arrays have same dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(int[][] tab1, int[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two arrays have same 2D dimensions.
     *
     * @param tab1 First short array to compare.
     * @param tab2 Second integer array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(short[][] tab1, int[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two float arrays have same 2D dimensions.
     *
     * @param tab1 First float array to compare.
     * @param tab2 Second float array to compare.
     * @return true if the two float arrays have same 2D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(float[][] tab1, float[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two arrays have same 2D dimensions.
     *
     * @param tab1 First double array to compare.
     * @param tab2 Second boolean array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(double[][] tab1, boolean[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two double arrays have same 2D dimensions.
     *
     * @param tab1 First double array to compare.
     * @param tab2 Second double array to compare.
     * @return true if the two double arrays have same 2D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(double[][] tab1, double[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two arrays have same 2D dimensions.
     *
     * @param tab1 First float array to compare.
     * @param tab2 Second double array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(float[][] tab1, double[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two arrays have same dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second double array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(int[][] tab1, double[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two arrays have same dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second float array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(int[][] tab1, float[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two String arrays have same 2D dimensions.
     *
     * @param tab1 First String array to compare.
     * @param tab2 Second String array to compare.
     * @return true if the two String arrays have same dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(String[][] tab1, String[][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length);
    }

    /**
     * Check if two byte arrays have same 3D dimensions.
     *
     * @param tab1 First byte array to compare.
     * @param tab2 Second byte array to compare.
     * @return true if the two byte arrays have same 3D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(byte[][][] tab1, byte[][][] tab2) {
        // Only the first row of the first slice is measured, so an empty first or second level
        // throws.
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two boolean arrays have same 3D dimensions.
     *
     * @param tab1 First boolean array to compare.
     * @param tab2 Second boolean array to compare.
     * @return true if the two boolean arrays have same 3D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(boolean[][][] tab1, boolean[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two short arrays have same 3D dimensions.
     *
     * @param tab1 First short array to compare.
     * @param tab2 Second short array to compare.
     * @return true if the two short arrays have same 3D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(short[][][] tab1, short[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two arrays have same 3D dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second boolean array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(int[][][] tab1, boolean[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two integer arrays have same 3D dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second integer array to compare.
     * @return true if the two integer arrays have same 3D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(int[][][] tab1, int[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two arrays have same 3D dimensions.
     *
     * @param tab1 First short array to compare.
     * @param tab2 Second integer array to compare.
     * @return true if the two arrays have same 3D dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(short[][][] tab1, int[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two float arrays have same 3D dimensions.
     *
     * @param tab1 First float array to compare.
     * @param tab2 Second float array to compare.
     * @return true if the two float arrays have same 3D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(float[][][] tab1, float[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two arrays have same 3D dimensions.
     *
     * @param tab1 First double array to compare.
     * @param tab2 Second boolean array to compare.
     * @return true if the two arrays have same 3D dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(double[][][] tab1, boolean[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two double arrays have same 3D dimensions.
     *
     * @param tab1 First double array to compare.
     * @param tab2 Second double array to compare.
     * @return true if the two double arrays have same 3D dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(double[][][] tab1, double[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two arrays have same 3D dimensions.
     *
     * @param tab1 First float array to compare.
     * @param tab2 Second double array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(float[][][] tab1, double[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two arrays have same 3D dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second double array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(int[][][] tab1, double[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two arrays have same 3D dimensions.
     *
     * @param tab1 First integer array to compare.
     * @param tab2 Second float array to compare.
     * @return true if the two arrays have same dimensions. False otherwise.
     */
    public static boolean areDimensionsEqual(int[][][] tab1, float[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    /**
     * Check if two String arrays have same 3D dimensions.
     *
     * @param tab1 First String array to compare.
     * @param tab2 Second String array to compare.
     * @return true if the two String arrays have same dimensions. False
     * otherwise.
     */
    public static boolean areDimensionsEqual(String[][][] tab1, String[][][] tab2) {
        return (tab1.length == tab2.length && tab1[0].length == tab2[0].length && tab1[0][0].length == tab2[0][0].length);
    }

    // Check equality of arrays
    // -------------------------------------------------------------------------
    /**
     * Compare two boolean arrays.
     *
     * @param t1 First boolean array to compare.
     * @param t2 Second boolean array to compare.
     * @return true if this two boolean arrays are equal. False otherwise.
     */
    public static boolean AreEqual(boolean[] t1, boolean[] t2) {
        if (t1.length != t2.length) {
            return false;
        }

        for (int i = 0; i < t1.length; i++) {
            if (t1[i] != t2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two byte arrays.
     *
     * @param t1 First byte array to compare.
     * @param t2 Second byte array to compare.
     * @return true if this two byte arrays are equal. False otherwise.
     */
    public static boolean AreEqual(byte[] t1, byte[] t2) {
        if (t1.length != t2.length) {
            return false;
        }

        for (int i = 0; i < t1.length; i++) {
            if (t1[i] != t2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two short arrays.
     *
     * @param t1 First short array to compare.
     * @param t2 Second short array to compare.
     * @return true if this two short arrays are equal. False otherwise.
     */
    public static boolean AreEqual(short[] t1, short[] t2) {
        if (t1.length != t2.length) {
            return false;
        }

        for (int i = 0; i < t1.length; i++) {
            if (t1[i] != t2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two integer arrays.
     *
     * @param t1 First integer array to compare.
     * @param t2 Second integer array to compare.
     * @return true if this two integer arrays are equal. False otherwise.
     */
    public static boolean AreEqual(int[] t1, int[] t2) {
        if (t1.length != t2.length) {
            return false;
        }

        for (int i = 0; i < t1.length; i++) {
            if (t1[i] != t2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two float arrays.
     *
     * @param t1 First float array to compare.
     * @param t2 Second float array to compare.
     * @return true if this two float arrays are equal. False otherwise.
     */
    public static boolean AreEqual(float[] t1, float[] t2) {
        if (t1.length != t2.length) {
            return false;
        }

        for (int i = 0; i < t1.length; i++) {
            // Float.compare makes NaN equal NaN and separates 0.0 from -0.0, which == would not
            // do.
            if (Float.compare(t1[i], t2[i]) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two double arrays.
     *
     * @param t1 First double array to compare.
     * @param t2 Second double array to compare.
     * @return true if this two double arrays are equal. False otherwise.
     */
    public static boolean AreEqual(double[] t1, double[] t2) {
        if (t1.length != t2.length) {
            return false;
        }

        for (int i = 0; i < t1.length; i++) {
            // Double.compare makes NaN equal NaN and separates 0.0 from -0.0.
            if (Double.compare(t1[i], t2[i]) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two byte arrays.
     *
     * @param t1 First byte array to compare.
     * @param t2 Second byte array to compare.
     * @return true if this two byte arrays are equal. False otherwise.
     */
    public static boolean AreEqual(byte[][] t1, byte[][] t2) {
        // Row 0 is read before the dimension check, so an empty t1 throws rather than returning
        // false.
        final int height = t1.length;
        final int width = t1[0].length;

        // Only row 0 lengths are compared. The loops then assume every row of both arrays is at
        // least width long.
        if (!ArrayTools.areDimensionsEqual(t1, t2)) {
            return false;
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (t1[y][x] != t2[y][x]) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compare two integer arrays.
     *
     * @param t1 First integer array to compare.
     * @param t2 Second integer array to compare.
     * @return true if this two integer arrays are equal. False otherwise.
     */
    public static boolean AreEqual(int[][] t1, int[][] t2) {
        final int height = t1.length;
        final int width = t1[0].length;

        if (!ArrayTools.areDimensionsEqual(t1, t2)) {
            return false;
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (t1[y][x] != t2[y][x]) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compare two float arrays.
     *
     * @param t1 First float array to compare.
     * @param t2 Second float array to compare.
     * @param epsilon Tolerance of comparaison.
     * @return true if this two float arrays are equal. False otherwise.
     */
    public static boolean AreEqual(float[][] t1, float[][] t2, final float epsilon) {
        // Row 0 is read before the dimension check, so an empty t1 throws.
        final int height = t1.length;
        final int width = t1[0].length;

        if (!ArrayTools.areDimensionsEqual(t1, t2)) {
            return false;
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A NaN in either cell gives a NaN difference, which is never greater than
                // epsilon, so that cell counts as equal. Equality holds when the difference is at
                // most epsilon, e.g. 1.0 against 1.05 with epsilon 0.05 passes.
                if (Math.abs(t1[y][x] - t2[y][x]) > epsilon) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compare two double arrays.
     *
     * @param t1 First double array to compare.
     * @param t2 Second double array to compare.
     * @param epsilon Tolerance of comparaison.
     * @return true if this two double arrays are equal. False otherwise.
     */
    public static boolean AreEqual(double[][] t1, double[][] t2, final double epsilon) {
        final int height = t1.length;
        final int width = t1[0].length;

        if (!ArrayTools.areDimensionsEqual(t1, t2)) {
            return false;
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A NaN difference compares false here, so NaN cells do not make the arrays
                // unequal. The bound is inclusive.
                if (Math.abs(t1[y][x] - t2[y][x]) > epsilon) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compare two double arrays.
     *
     * @param t1 First double array to compare.
     * @param t2 Second double array to compare.
     * @return true if this two double arrays are equal. False otherwise.
     */
    public static boolean AreEqual(double[][] t1, double[][] t2) {
        final int height = t1.length;
        final int width = t1[0].length;

        if (!ArrayTools.areDimensionsEqual(t1, t2)) {
            return false;
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike
                // the epsilon version.
                if (Double.compare(t1[y][x], t2[y][x]) != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compare two byte arrays.
     *
     * @param t1 First byte array to compare.
     * @param t2 Second byte array to compare.
     * @return true if this two byte arrays are equal. False otherwise.
     */
    public static boolean AreEqual(byte[][][] t1, byte[][][] t2) {

        // Only slice 0 and row 0 sizes are compared here. Each slice is then checked by the 2D
        // comparison against its own row 0.
        if (!ArrayTools.areDimensionsEqual(t1, t2)) {
            return false;
        }

        for (int z = 0; z < t1.length; z++) {
            if (!AreEqual(t1[z], t2[z])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two integer arrays.
     *
     * @param t1 First integer array to compare.
     * @param t2 Second integer array to compare.
     * @return true if this two integer arrays are equal. False otherwise.
     */
    public static boolean AreEqual(int[][][] t1, int[][][] t2) {

        if (!ArrayTools.areDimensionsEqual(t1, t2)) {
            return false;
        }

        for (int z = 0; z < t1.length; z++) {
            if (!AreEqual(t1[z], t2[z])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two float arrays.
     *
     * @param t1 First float array to compare.
     * @param t2 Second float array to compare.
     * @param epsilon Tolerance of comparaison.
     * @return true if this two float arrays are equal. False otherwise.
     */
    public static boolean AreEqual(float[][][] t1, float[][][] t2, final float epsilon) {

        // The tolerance is passed down unchanged to each 2D slice.
        if (!ArrayTools.areDimensionsEqual(t1, t2)) {
            return false;
        }

        for (int z = 0; z < t1.length; z++) {
            if (!AreEqual(t1[z], t2[z], epsilon)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two double arrays.
     *
     * @param t1 First double array to compare.
     * @param t2 Second double array to compare.
     * @param epsilon Tolerance of comparaison.
     * @return true if this two double arrays are equal. False otherwise.
     */
    public static boolean AreEqual(double[][][] t1, double[][][] t2, final double epsilon) {

        if (!ArrayTools.areDimensionsEqual(t1, t2)) {
            return false;
        }

        for (int z = 0; z < t1.length; z++) {
            if (!AreEqual(t1[z], t2[z], epsilon)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compare two double arrays.
     *
     * @param t1 First double array to compare.
     * @param t2 Second double array to compare.
     * @return true if this two double arrays are equal. False otherwise.
     */
    public static boolean AreEqual(double[][][] t1, double[][][] t2) {

        // Uses the exact 2D comparison, where NaN matches NaN.
        if (!ArrayTools.areDimensionsEqual(t1, t2)) {
            return false;
        }

        for (int z = 0; z < t1.length; z++) {
            if (!AreEqual(t1[z], t2[z])) {
                return false;
            }
        }

        return true;
    }

    // isEqual : Check if all values in the array are exactly same value.
    // -------------------------------------------------------------------------
    /**
     * Check if all values in the 1D integer array are exactly same value.
     *
     * @param Tab the 1D integer array.
     * @param val the value to check.
     * @return true if all values in the 1D integer array are exactly same
     * value. False otherwise
     */
    public static boolean isEqual(int[] Tab, int val) {
        // An empty array returns true for any val.
        for (int x = 0; x < Tab.length; x++) {
            if (Tab[x] != val) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if all values in the 2D integer array are exactly same value.
     *
     * @param Tab the 2D integer array.
     * @param val the value to check.
     * @return true if all values in the 2D integer array are exactly same
     * value. False otherwise
     */
    public static boolean isEqual(int[][] Tab, int val) {
        // Height and width come from row 0, so an empty Tab throws instead of returning true.
        final int height = Tab.length;
        final int width = Tab[0].length;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Tab[y][x] != val) {
                    return false;
                }
            }
        }

        return true;
    }

    // String Arrays.
    // -------------------------------------------------------------------------
    /**
     * Compare two string arrays.
     *
     * @param t1 First string array.
     * @param t2 Second string array.
     * @return true if both arrays have same size and same strings, ignoring
     * case. False otherwise.
     */
    public static boolean AreEqual(String[] t1, String[] t2) {
        if (t1.length != t2.length) {
            return false;
        }

        for (int i = 0; i < t1.length; i++) {
            // A null element in t1 throws. Strings are compared ignoring case, so "A" equals "a".
            if (!t1[i].equalsIgnoreCase(t2[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Return the value at the miror position.
     *
     * @param Tab the 2D array.
     * @param y first dimension position.
     * @param x second dimension position.
     * @return the value at the miror position.
     */
    public static int Miror(int[][] Tab, int y, int x) {
        // Size is taken from row 0, so an empty Tab throws and rows of other lengths are not
        // considered.
        return Miror(Tab, y, x, Tab.length, Tab[0].length);
    }

    /**
     * Return the value at the miror position.
     *
     * @param Tab the 2D array.
     * @param y first dimension position.
     * @param x second dimension position.
     * @param Height height of the array.
     * @param Width width of the array.
     * @return the value at the miror position.
     */
    public static int Miror(int[][] Tab, int y, int x, int Height, int Width) {
        // Reflect out-of-range position back into the array
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        // High edges reflect with the edge cell repeated, e.g. with Width 5, x = 5 becomes 4 and x
        // = 6 becomes 3. Low and high edges are therefore not symmetric.
        if (x >= Width) {
            x = (Width - (x - Width + 1));
        }

        if (y >= Height) {
            y = (Height - (y - Height + 1));
        }

        // A position far past the high edge can turn negative, e.g. Width 5 and x = 12 gives -3.
        // The call repeats to fold it back, here to 3. Height and Width must be at least 1, or the
        // index still falls outside the array.
        if ((y < 0 || x < 0)) {
            return Miror(Tab, y, x, Height, Width);
        }

        // Height and Width come from the caller and are not checked against Tab, so a wrong size
        // can still index out of bounds.
        return Tab[y][x];
    }

    /**
     * Return the value at the miror position.
     *
     * @param Tab the 2D array.
     * @param y first dimension position.
     * @param x second dimension position.
     * @return the value at the miror position.
     */
    public static double Miror(double[][] Tab, int y, int x) {
        // Size is taken from row 0, so an empty Tab throws.
        return Miror(Tab, y, x, Tab.length, Tab[0].length);
    }

    /**
     * Return the value at the miror position.
     *
     * @param Tab the 2D array.
     * @param y first dimension position.
     * @param x second dimension position.
     * @param Height height of the array.
     * @param Width width of the array.
     * @return the value at the miror position.
     */
    public static double Miror(double[][] Tab, int y, int x, int Height, int Width) {
        // Reflect out-of-range position back into the array
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        // High edges repeat the edge cell, e.g. with Width 5, x = 5 becomes 4 and x = 6 becomes 3.
        if (x >= Width) {
            x = (Width - (x - Width + 1));
        }

        if (y >= Height) {
            y = (Height - (y - Height + 1));
        }

        // Folds back positions that went negative after the high-edge reflection, e.g. Width 5 and
        // x = 12 gives -3, then 3.
        if ((y < 0 || x < 0)) {
            return Miror(Tab, y, x, Height, Width);
        }

        return Tab[y][x];
    }

    /**
     * Returns the number of dimensions of a given array
     *
     * @param array Reference to an array (of any type)
     * @return number of dimensions
     */
    public static int ArrayDimensions(Class array) {
        if (array.getComponentType().isArray()) {
            return 1 + ArrayDimensions(array.getComponentType());
        } else {
            return 1;
        }
    }

    /**
     * Given array is an object, not a class type
     *
     * @param array Reference to an array (of any type)
     * @return number of dimensions
     */
    public static int ArrayDimensions(Object array) {
        // Works on the runtime class of the object, so a null array throws before counting.
        return ArrayDimensions(array.getClass());
    }

    /**
     * Extract a subarray from a 2D input array.
     *
     * @param array The array from which to extract a subarray.
     * @param startx The x index at which to start the extracted subarray.
     * @param starty The y index at which to start the extracted subarray.
     * @param endx The x index at which to end the extracted subarray.
     * @param endy The y index at which to end the extracted subarray.
     * @return the extracted subarray, bounds included.
     */
    public static double[][] SubArray(double[][] array, int startx, int starty, int endx, int endy) {

        // Bounds are inclusive, e.g. startx 1 and endx 3 give width 3. If end is below start, the
        // negative size throws.
        double[][] result = new double[endy - starty + 1][endx - startx + 1];
        for (int y = starty; y <= endy; y++) {
            for (int x = startx; x <= endx; x++) {
                // Indices are not clamped, so bounds outside the source array throw.
                result[y - starty][x - startx] = array[y][x];
            }
        }

        return result;
    }

    /**
     * Extract a subarray from a 2D input array.
     *
     * @param array The array from which to extract a subarray.
     * @param startx The x index at which to start the extracted subarray.
     * @param starty The y index at which to start the extracted subarray.
     * @param endx The x index at which to end the extracted subarray.
     * @param endy The y index at which to end the extracted subarray.
     * @return the extracted subarray, bounds included.
     */
    public static int[][] SubArray(int[][] array, int startx, int starty, int endx, int endy) {

        // Inclusive bounds: the result is (endy-starty+1) by (endx-startx+1).
        int[][] result = new int[endy - starty + 1][endx - startx + 1];
        for (int y = starty; y <= endy; y++) {
            for (int x = startx; x <= endx; x++) {
                result[y - starty][x - startx] = array[y][x];
            }
        }

        return result;
    }

    /**
     * Check if the input array is invalid. The NaN states for NOT A NUMBER,
     * that prove the impropity of result.
     *
     * @param tab the tab to check for NaN.
     * @return true if the array contains NaN.
     */
    public static boolean ContainsNaN(double[] tab) {
        for (int x = 0; x < tab.length; x++) {
            if (Double.isNaN(tab[x])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the input array is invalid. The NaN states for NOT A NUMBER,
     * that prove the impropity of result.
     *
     * @param tab the tab to check for NaN.
     * @return true if the array contains NaN.
     */
    public static boolean ContainsNaN(double[][] tab) {
        // Walks each row by its own length, so ragged rows are fully scanned. An empty array
        // returns false.
        for (double[] t : tab) {
            for (int x = 0; x < t.length; x++) {
                if (Double.isNaN(t[x])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if the input array is invalid. Infinite states for OUT LIMITATION
     * that prove the impropity of result.
     *
     * @param tab the tab to check for infinite.
     * @return true if the array contains infinite value.
     */
    public static boolean ContainsInifinite(double[] tab) {
        // NaN is not infinite, so it does not match here.
        for (int x = 0; x < tab.length; x++) {
            if (Double.isInfinite(tab[x])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the input array is invalid. Infinite states for OUT LIMITATION
     * that prove the impropity of result.
     *
     * @param tab the tab to check for infinite.
     * @return true if the array contains infinite value.
     */
    public static boolean ContainsInifinite(double[][] tab) {
        // Each row is scanned by its own length. Only positive or negative infinity match, and NaN
        // does not.
        for (double[] t : tab) {
            for (int x = 0; x < t.length; x++) {
                if (Double.isInfinite(t[x])) {
                    return true;
                }
            }
        }

        return false;
    }

    // Is value in the array
    // ------------------------------------------------------------
    public static boolean Contains(byte[] array, byte value) {
        for (int x = 0; x < array.length; x++) {
            if (array[x] == value) {
                return true;
            }
        }

        return false;
    }

    public static boolean Contains(short[] array, short value) {
        for (int x = 0; x < array.length; x++) {
            if (array[x] == value) {
                return true;
            }
        }

        return false;
    }

    public static boolean Contains(int[] array, int value) {
        return Contains(array, 0, array.length, value);
    }

    public static boolean Contains(int[] array, int start, int end, int value) {
        // Searches the half-open range [start, end). Indices outside the array throw, and start >=
        // end returns false.
        for (int x = start; x < end; x++) {
            if (array[x] == value) {
                return true;
            }
        }

        return false;
    }

    public static boolean Contains(double[] array, double value) {
        for (int x = 0; x < array.length; x++) {
            // Double.compare makes NaN match NaN and keeps 0.0 and -0.0 distinct, unlike ==.
            if (Double.compare(array[x], value) == 0) {
                return true;
            }
        }

        return false;
    }

    public static boolean Contains(byte[] array, int value) {
        for (int x = 0; x < array.length; x++) {
            // Compares the unsigned byte (0..255), so byte -1 matches value 255, and a negative
            // value never matches.
            if ((array[x] & 0xFF) == value) {
                return true;
            }
        }

        return false;
    }

    public static boolean Contains(short[] array, int value) {
        for (int x = 0; x < array.length; x++) {
            // Compares the unsigned short (0..65535), so a negative value never matches.
            if ((array[x] & 0xFFFF) == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check whether str is into the array, ignoring case.
     *
     * @param array any array with strings
     * @param str reference string
     * @return true if str is contains in array
     */
    public static boolean Contains(String[] array, String str) {
        for (String s : array) {
            // A null element in the array throws. A null str never matches a non-null element.
            if (s.equalsIgnoreCase(str)) {
                return true;
            }
        }

        return false;
    }

    // List of Unique Values
    // --------------------------------------------------------------------------
    /**
     * Return list of unique values in the array.
     *
     * @param array the array that we want to gather all unique values into a
     * list.
     * @return a list that contains all unique value of the array.
     */
    public static List<Byte> ListOfUniqueItems(byte[] array) {
        // One slot per unsigned byte value (0..255). A slot is set to 1 when that value occurs, so
        // repeated values collapse.
        int[] hist = new int[256];

        for (int x = 0; x < array.length; x++) {
            hist[(array[x] & 0xFF)] = 1;
        }

        List<Byte> list = new LinkedList<Byte>();

        // The list comes out ordered by unsigned value, so 0..127 appear first and the negative
        // bytes -128..-1 follow. An empty input gives an empty list.
        for (int x = 0; x < hist.length; x++) {
            if (hist[x] == 1) {
                list.add((byte) x);
            }
        }

        hist = null;

        return list;
    }

    public static List<Short> ListOfUniqueItems(short[] array) {
        // One slot per unsigned short value (0..65535). The full table is allocated and scanned
        // even when the input is tiny or empty.
        int[] hist = new int[65536];

        for (int x = 0; x < array.length; x++) {
            hist[(array[x] & 0xFFFF)] = 1;
        }

        List<Short> list = new LinkedList<Short>();

        // Ordered by unsigned value, so negative shorts come after all non-negative ones.
        for (int x = 0; x < hist.length; x++) {
            if (hist[x] == 1) {
                list.add((short) x);
            }
        }

        hist = null;

        return list;
    }

    public static List<String> ListOfUniqueItems(String[] array) {
        // Only the keys are used; the stored index is the last position of each value and is
        // discarded. Strings are matched case-sensitively here, unlike AreEqual and Contains for
        // strings. A null entry is kept as one null key.
        HashMap<String, Integer> hm = new HashMap<String, Integer>();

        for (int i = 0; i < array.length; i++) {
            hm.put(array[i], i);
        }

        // Order follows HashMap iteration, which is not the input order and not sorted.
        return new LinkedList<String>(hm.keySet());
    }

    public static List<Integer> ListOfUniqueItems(int[] array) {
        // Only the keys are used; duplicates collapse into one entry.
        HashMap<Integer, Integer> hm = new HashMap<Integer, Integer>();

        for (int i = 0; i < array.length; i++) {
            hm.put(array[i], i);
        }

        // Order follows HashMap iteration, not the input order.
        return new LinkedList<Integer>(hm.keySet());
    }

    // Local extremum
    // ---------------------------------------------
    public static boolean isMinimumLocal(final double[][] source, final int x, final int y) {
        // A NaN centre or neighbour makes the comparison false, so it does not reject the point.
        for (int i = -1; i <= +1; i++) {
            for (int j = -1; j <= +1; j++) {
                if (i == 0 && j == 0) {
                    continue;
                }
                // Strict test against all 8 neighbours, so a plateau with an equal neighbour is
                // not a minimum. The point needs 1 <= x <= width-2 and 1 <= y <= height-2, or a
                // neighbour index throws.
                if (source[y][x] >= source[y + i][x + j]) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isMaximumLocal(final double[][] source, final int x, final int y) {
        for (int i = -1; i <= +1; i++) {
            for (int j = -1; j <= +1; j++) {
                if (i == 0 && j == 0) {
                    continue;
                }
                // Strict test against all 8 neighbours, so ties are not a maximum. x and y must
                // not lie on the border. A NaN centre or neighbour makes the comparison false and
                // does not reject.
                if (source[y][x] <= source[y + i][x + j]) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isMinimumLocal(final int[][] source, final int x, final int y) {
        for (int i = -1; i <= +1; i++) {
            for (int j = -1; j <= +1; j++) {
                if (i == 0 && j == 0) {
                    continue;
                }
                // Strict test against all 8 neighbours, so ties are not a minimum. x and y must
                // lie one cell inside every border.
                if (source[y][x] >= source[y + i][x + j]) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isMaximumLocal(final int[][] source, final int x, final int y) {
        for (int i = -1; i <= +1; i++) {
            for (int j = -1; j <= +1; j++) {
                if (i == 0 && j == 0) {
                    continue;
                }
                // Strict test against all 8 neighbours, so ties are not a maximum. x and y must
                // lie one cell inside every border.
                if (source[y][x] <= source[y + i][x + j]) {
                    return false;
                }
            }
        }

        return true;
    }

}
