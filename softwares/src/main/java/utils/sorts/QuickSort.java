/*
 * Recursive quicksorts that order one key array ascending over the inclusive index range [g, d]
 * while applying every move to a companion array or, for tabular files, to whole rows, so paired
 * entries stay together. Each Sort partitions around the first element of its range, then recurses
 * on the parts left and right of the pivot's final index. All Partition variants share one scheme:
 * values not greater than the pivot gather on the left, greater values are swapped to the right
 * end, and the pivot is finally dropped between them.
 */
package utils.sorts;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

public class QuickSort {

    /**
     * Call with g = 0 and d = length - 1 to sort a whole array; ranges of zero or one element
     * return at once.
     */
    public static void Sort(double[] TabDouble, int[] TabInt, int g, int d) {
        if (g < d) {
            int p = Partition(TabDouble, TabInt, g, d);
            Sort(TabDouble, TabInt, g, p - 1);
            Sort(TabDouble, TabInt, p + 1, d);
        }
    }

    private static int Partition(double[] TabDouble, int[] TabInt, int g, int d) {
        final double c = TabDouble[g];
        final int C = TabInt[g];
        int i = g + 1;
        int j = d;

        // Invariant: g+1..i-1 hold values not above c and j+1..d hold values above it; i is not
        // advanced after a swap because the element brought in from j is still unchecked.
        while (i <= j) {
            // Equal values stay on the left, and since NaN never compares as greater, NaN keys
            // stay there too.
            if (TabDouble[i] > c) {
                int tam = TabInt[j];
                TabInt[j] = TabInt[i];
                TabInt[i] = tam;

                double tamp = TabDouble[j];
                TabDouble[j] = TabDouble[i];
                TabDouble[i] = tamp;
                j--;

            } else {
                i++;
            }
        }

        // The loop ends with j = i - 1 on the last element not above the pivot (or on g itself),
        // which moves into the pivot's slot while the pivot takes index j. E.g. {5,8,2,9,1}: 8
        // swaps with 1, 9 swaps with itself, the loop stops at j = 2, and the array becomes
        // {2,1,5,9,8} with 2 returned.
        TabInt[g] = TabInt[j];
        TabDouble[g] = TabDouble[j];

        TabInt[j] = C;
        TabDouble[j] = c;

        return j;
    }

    public static void Sort(float[] TabDouble, int[] TabInt, int g, int d) {
        if (g < d) {
            int p = Partition(TabDouble, TabInt, g, d);
            Sort(TabDouble, TabInt, g, p - 1);
            Sort(TabDouble, TabInt, p + 1, d);
        }
    }

    private static int Partition(float[] TabDouble, int[] TabInt, int g, int d) {
        final float c = TabDouble[g];
        final int C = TabInt[g];
        int i = g + 1;
        int j = d;

        while (i <= j) {
            if (TabDouble[i] > c) {
                int tam = TabInt[j];
                TabInt[j] = TabInt[i];
                TabInt[i] = tam;

                float tamp = TabDouble[j];
                TabDouble[j] = TabDouble[i];
                TabDouble[i] = tamp;
                j--;

            } else {
                i++;
            }
        }

        TabInt[g] = TabInt[j];
        TabDouble[g] = TabDouble[j];

        TabInt[j] = C;
        TabDouble[j] = c;

        return j;
    }

    public static void Sort(int[] TabInt1, int[] TabInt2, int g, int d) {
        if (g < d) {
            int p = Partition(TabInt1, TabInt2, g, d);
            Sort(TabInt1, TabInt2, g, p - 1);
            Sort(TabInt1, TabInt2, p + 1, d);
        }
    }

    private static int Partition(int[] TabInt1, int[] TabInt2, int g, int d) {
        final int c = TabInt1[g];
        final int C = TabInt2[g];
        int i = g + 1;
        int j = d;

        while (i <= j) {
            if (TabInt1[i] > c) {
                int tam = TabInt2[j];
                TabInt2[j] = TabInt2[i];
                TabInt2[i] = tam;

                int tamp = TabInt1[j];
                TabInt1[j] = TabInt1[i];
                TabInt1[i] = tamp;
                j--;

            } else {
                i++;
            }
        }

        TabInt2[g] = TabInt2[j];
        TabInt1[g] = TabInt1[j];

        TabInt2[j] = C;
        TabInt1[j] = c;

        return j;
    }

    public static void Sort(int[] TabInt, boolean[] TabBool, int g, int d) {
        if (g < d) {
            int p = Partition(TabInt, TabBool, g, d);
            Sort(TabInt, TabBool, g, p - 1);
            Sort(TabInt, TabBool, p + 1, d);
        }
    }

    private static int Partition(int[] TabInt, boolean[] TabBool, int g, int d) {
        final int c = TabInt[g];
        final boolean C = TabBool[g];
        int i = g + 1;
        int j = d;

        while (i <= j) {
            if (c < TabInt[i]) {
                boolean tam = TabBool[j];
                TabBool[j] = TabBool[i];
                TabBool[i] = tam;

                int tamp = TabInt[j];
                TabInt[j] = TabInt[i];
                TabInt[i] = tamp;
                j--;

            } else {
                i++;
            }
        }

        TabBool[g] = TabBool[j];
        TabInt[g] = TabInt[j];

        TabBool[j] = C;
        TabInt[j] = c;

        return j;
    }

    /**
     * Same(file, 1) is called on every call, even when the range is too short to sort; its result
     * serves as Partition's holder for the pivot row at index 0.
     */
    public static void Sort(FichierTabule file, int column, int g, int d) {
        int p = 0;
        final FichierTabule mono = FichierTabuleTools.Same(file, 1);

        if (g < d) {
            // Only INTEGER, DOUBLE and STRING column types can be sorted; any other type throws
            // IllegalArgumentException, but only for ranges of two or more rows.
            switch (file.ColumnType(column)) {
                case FichierTabule.INTEGER: // integer column
                    p = Partition(file, file.getColumnInt(column), g, d, mono);
                    break;
                case FichierTabule.DOUBLE: // real column
                    p = Partition(file, file.getColumnDouble(column), g, d, mono);
                    break;
                case FichierTabule.STRING: // string column
                    p = Partition(file, file.getColumnString(column), g, d, mono);
                    break;
                default:
                    throw new IllegalArgumentException("Impossible to sort the file according to the given column type.");
            }
            Sort(file, column, g, p - 1);
            Sort(file, column, p + 1, d);
        }
    }

    private static int Partition(FichierTabule file, int[] array, int g, int d, FichierTabule instance) {
        final int c = array[g];
        // The pivot row is saved into row 0 of the holder because Swap moves rows and row g is
        // overwritten before the pivot is put back at j.
        FichierTabuleTools.CopyInstance(file, g, instance, 0);

        int i = g + 1;
        int j = d;

        while (i <= j) {
            if (c < array[i]) {
                FichierTabuleTools.Swap(file, i, j--);
            } else {
                i++;
            }
        }

        FichierTabuleTools.CopyInstance(file, j, file, g);
        FichierTabuleTools.CopyInstance(instance, 0, file, j);

        return j;
    }

    private static int Partition(FichierTabule file, double[] array, int g, int d, FichierTabule instance) {
        final double c = array[g];
        FichierTabuleTools.CopyInstance(file, g, instance, 0);

        int i = g + 1;
        int j = d;

        while (i <= j) {
            if (c < array[i]) {
                FichierTabuleTools.Swap(file, i, j--);
            } else {
                i++;
            }
        }

        FichierTabuleTools.CopyInstance(file, j, file, g);
        FichierTabuleTools.CopyInstance(instance, 0, file, j);

        return j;
    }

    private static int Partition(FichierTabule file, String[] array, int g, int d, FichierTabule instance) {
        final String c = array[g];
        FichierTabuleTools.CopyInstance(file, g, instance, 0);

        int i = g + 1;
        int j = d;

        while (i <= j) {
            // Strings compare by String.compareTo, ordering by UTF-16 code units, so uppercase
            // letters sort before lowercase.
            if (c.compareTo(array[i]) < 0) {
                FichierTabuleTools.Swap(file, i, j--);
            } else {
                i++;
            }
        }

        FichierTabuleTools.CopyInstance(file, j, file, g);
        FichierTabuleTools.CopyInstance(instance, 0, file, j);

        return j;
    }
}
