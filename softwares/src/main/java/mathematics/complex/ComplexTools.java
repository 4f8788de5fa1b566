package mathematics.complex;

/**
 * Whole-array helpers; they mutate existing elements in place and never replace the element
 * objects, so no slot may be null.
 */
public class ComplexTools {
  
  /**
   * Epsilon to compare complex.<br>
   */
  public static double Epsilon = 1e-5;


  // *******************************************************************
  //
  // static functions
  //
  // *******************************************************************

  // ********************* 1D Arrays *************************

  /**
   * Fill a 1D array of complex with a real value. Real part is changed but imaginary part of
   * the Complex of the array is set to 0.<br>
   * <br>
   * 
   * @param tab
   * Complex array to fill.
   * @param re
   * Value for real part.
   */
  public static void Fill(Complex[] tab, double re) {
    // Imaginary part is reset to 0, not left unchanged.
    Fill(tab, re, 0.0);
  }


  /**
   * Fill a 1D array of complex with values. All the Complex of the array are set.<br>
   * <br>
   *
   * @param tab
   * Complex array to fill.
   * @param re
   * Value for real part.
   * @param im
   * Value for imaginary part.
   */
  public static void Fill(Complex[] tab, double re, double im) {
    int i;
    for (i = 0; i < tab.length; i++) {
      // Writes into each existing Complex; throws if a slot is null.
      tab[i].Init(re, im);
    }
  }

  // ********************* 2D Arrays *************************

  /**
   * Fill a 2D array of complex with a real value. Real part is changed but imaginary part of
   * the Complex of the array is set to 0.<br>
   * <br>
   * 
   * @param tab
   * Complex array to fill.
   * @param re
   * Value for real part.
   */
  public static void Fill(Complex[][] tab, double re) {
    Fill(tab, re, 0.0);
  }


  /**
   * Fill a 2D array of complex with values. All the Complex of the array are set.<br>
   * <br>
   *
   * @param tab
   * Complex array to fill.
   * @param re
   * Value for real part.
   * @param im
   * Value for imaginary part.
   */
  public static void Fill(Complex[][] tab, double re, double im) {

    int i, j, width, height;

    // Dimensions come from the first row, so every row must be at least that long.
    width = tab[0].length;
    height = tab.length;

    for (j = 0; j < height; j++) {
      for (i = 0; i < width; i++) {
        tab[j][i].Init(re, im);
      }
    }
  }


  // ********************* 3D Arrays *************************

  /**
   * Fill a 3D array of complex with values. All the Complex of the array are set.<br>
   * <br>
   *
   * @param tab
   * Complex array to fill.
   * @param re
   * Value for real part.
   * @param im
   * Value for imaginary part.
   */
  public static void Fill(Complex[][][] tab, double re, double im) {

    int i, j, k;
    int width, height, depth;

    // Width and height come from tab[0] and tab[0][0]; all slices are assumed to match.
    width = tab[0][0].length;
    height = tab[0].length;
    depth = tab.length;

    for (k = 0; k < depth; k++) {
      for (j = 0; j < height; j++) {
        for (i = 0; i < width; i++) {
          tab[k][j][i].Init(re, im);
        }
      }
    }
  }


  // *******************************************************************
  //
  // static functions to clone and compare arrays
  //
  // *******************************************************************

  // ************** 1D Arrays ****************************************

  /**
   * To clone a 1D Complex array.<br>
   * <br>
   * 
   * @param tab
   * the Complex array to clone.
   *
   * @return array with the same dimension of @tab.
   */
  public static Complex[] Clone(Complex[] tab) {
    Complex[] clone = new Complex[tab.length];
    for (int x = 0; x < tab.length; x++) {
      // Deep copy: each element is a new Complex, so editing the clone leaves tab untouched.
      clone[x] = new Complex(tab[x]);
    }
    return clone;
  }// end Complex[] Clone(Complex[] tab)


  // ************** 2D Arrays ****************************************

  /**
   * To clone a 2D Complex array.<br>
   * <br>
   * 
   * @param tab
   * the Complex array to clone.
   *
   * @return array with the same dimension of @tab.
   */
  public static Complex[][] Clone(Complex[][] tab) {

    // Clone is rectangular with row 0's width, even if tab is ragged.
    Complex[][] clone = new Complex[tab.length][tab[0].length];

    int width = tab[0].length;
    for (int y = 0; y < tab.length; y++) {
      for (int x = 0; x < width; x++) {
        clone[y][x] = new Complex(tab[y][x]);
      }
    }

    return clone;

  }// end Complex[][] Clone(Complex[][] tab)


  /**
   * Compares two complex arrays for equality.
   * Returns <tt>true</tt> if the two arrays
   * contain the same elements in the same order.
   * <p>
   *
   * @param array1 one array.
   * @param array2 the other array to be tested for equality with the
   * first array.
   * @return <tt>true</tt> if the two arrays are equal.
   */
  public static boolean areEqual(Complex[] array1, Complex[] array2) {

    if (array1.length != array2.length) {
      return false;
    }

    for (int i = 0; i < array1.length; i++) {
      // Double.compare is exact, not within Epsilon; it treats NaN as equal to NaN and 0.0 as
      // different from -0.0.
      if (Double.compare(array1[i].re, array2[i].re) != 0) {
        return false;
      }
      if (Double.compare(array1[i].im, array2[i].im) != 0) {
        return false;
      }
    }
    return true;
  }


  /**
   * Compares two complex arrays for equality.
   * Returns <tt>true</tt> if the two arrays
   * contain the same elements in the same order.
   * <p>
   *
   * @param array1 one array.
   * @param array2 the other array to be tested for equality with the
   * first array.
   * @return <tt>true</tt> if the two arrays are equal.
   */
  public static boolean areEqual(Complex[][] array1, Complex[][] array2) {

    if (array1.length != array2.length) {
      return false;
    }

    // Only the first rows' lengths are compared; the loop then assumes every row has that width.
    if (array1[0].length != array2[0].length) {
      return false;
    }

    int width = array1[0].length;

    for (int y = 0; y < array1.length; y++) {
      for (int x = 0; x < width; x++) {
        if (Double.compare(array1[y][x].re, array2[y][x].re) != 0) {
          return false;
        }

        if (Double.compare(array1[y][x].im, array2[y][x].im) != 0) {
          return false;
        }
      }
    }
    return true;
  }


  /**
   * Compares two complex arrays for equality.
   * Returns <tt>true</tt> if the two arrays
   * contain the same elements in the same order.
   * <p>
   *
   * @param array1 one array.
   * @param array2 the other array to be tested for equality with the
   * first array.
   * @return <tt>true</tt> if the two arrays are equal.
   */
  public static boolean areEqual(Complex[][][] array1, Complex[][][] array2) {

    // An empty outer array throws at the next check rather than returning true.
    if (array1.length != array2.length) {
      return false;
    }

    if (array1[0].length != array2[0].length) {
      return false;
    }

    if (array1[0][0].length != array2[0][0].length) {
      return false;
    }

    int width = array1[0][0].length;
    int height = array1[0].length;
    int depth = array1.length;

    for (int z = 0; z < depth; z++) {
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          if (Double.compare(array1[z][y][x].re, array2[z][y][x].re) != 0) {
            return false;
          }

          if (Double.compare(array1[z][y][x].im, array2[z][y][x].im) != 0) {
            return false;
          }
        }
      }
    }

    return true;
  }


}
