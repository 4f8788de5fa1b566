package mathematics.complex;

public class ComplexConverter {

  /**
   * Extract the real part of an array of complex.<br>
   * <br>
   *
   * @param data
   * Array of complex.
   *
   * @return real part of each complex.
   */
  public static double[] ComplexReToDouble(Complex[] data) {
    int size = data.length;
    double[] result = new double[size];
    for (int y = 0; y < size; y++) {
      result[y] = data[y].re;
    }
    return result;
  }// end ComplexReToDouble

  /**
   * Extract the real part of an array of complex.<br>
   * <br>
   *
   * @param data
   * Array of complex.
   *
   * @return real part of each complex in a 2D array of double.
   */
  public static double[][] ComplexReToDouble(Complex[][] data) {
    // Width is taken from row 0; every row is assumed to be at least that long, and an empty outer
    // array throws.
    int width = data[0].length;
    int height = data.length;
    double[][] result = new double[height][width];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        result[y][x] = data[y][x].re;
      }
    }
    return result;
  }// end ComplexReToDouble


  /**
   * Extract the real part of an array of complex.<br>
   * <br>
   *
   * @param data
   * Array of complex.
   *
   * @return real part of each complex in a 1D array of double.
   */
  public static double[] ComplexReToDouble1D(Complex[][] data) {
    int width = data[0].length;
    int height = data.length;
    double[] result = new double[height * width];
    int pos = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Row-major flattening: element (y,x) lands at index y*width+x.
        result[pos] = data[y][x].re;
        pos++;
      }
    }
    return result;
  }// end ComplexReToDouble1D


  /**
   * Transfer a 1D data array to the real part of a 2D complex array.<br>
   * <b>Data tab size must be equals to complex array size.
   * <br>
   *
   * @param tab
   * 1D data array.
   * @param c
   * Array where tab will be transferred.
   */
  public static void DoubleToComplex2D(double[] tab, Complex[][] c) {

    int width, height;

    width = c[0].length;
    height = c.length;

    // Size check uses row 0's width, so ragged arrays can pass it and then fail on access.
    if (tab.length != (width * height)) {
      throw new IllegalArgumentException("Double array and complex array have different dimensions.");
    }

    int pos = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Only real parts are written; the existing imaginary parts and the Complex objects
        // themselves are kept, so every element must already be non-null.
        c[y][x].re = tab[pos];
        pos++;
      }
    }

  }// end DoubleToComplex2D






  /**
   * Extract the imaginary part of an array of complex.<br>
   * <br>
   *
   * @param data
   * Array of complex.
   *
   * @return imaginary part of each complex.
   */
  public static double[] ComplexImToDouble(Complex[] data) {
    int size = data.length;
    double[] result = new double[size];
    for (int y = 0; y < size; y++) {
      result[y] = data[y].im;
    }
    return result;
  }// end ComplexImToDouble

  /**
   * Extract the imaginary part of an array of complex.<br>
   * <br>
   *
   * @param data
   * Array of complex.
   *
   * @return imaginary part of each complex in a 2D array of double.
   */
  public static double[][] ComplexImToDouble(Complex[][] data) {
    // Same shape rules as the real-part version: width comes from row 0.
    int width = data[0].length;
    int height = data.length;
    double[][] result = new double[height][width];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        result[y][x] = data[y][x].im;
      }
    }
    return result;
  }// end ComplexImToDouble

}
