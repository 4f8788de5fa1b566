package mathematics.complex;

public class ComplexArithmetic {

  // *******************************************************************
  //
  // Addition
  //
  // *******************************************************************

  /**
   * Addition of complex numbers.<br>
   * Return the sum z1+z2.<br>
   * <br>
   *
   * @param z1
   * First complex number (not changed).
   * @param z2
   * Second complex number (not changed).
   *
   * @return The addition z1+z2.
   */
  public static Complex Add(Complex z1, Complex z2) {
    // Allocates a fresh result; the three-argument form below writes into a caller-supplied one.
    Complex z = new Complex();
    Add(z1, z2, z);
    return z;
  }// end Add

  /**
   * Addition of complex numbers.<br>
   * Add z1 and z2.<br>
   * <br>
   *
   * @param z1
   * First complex number (not changed).
   * @param z2
   * Second complex number (not changed).
   * @param z
   * Complex number, put the result into it (changed).
   */
  public static void Add(Complex z1, Complex z2, Complex z) {
    // Both sums are computed before Init writes, so z may be the same object as z1 or z2.
    z.Init(z1.re + z2.re, z1.im + z2.im);
  }// end Add

  /**
   * Addition of a complex number and a real number.<br>
   * Return the sum z+a.<br>
   * <br>
   *
   * @param z
   * Complex number, first member of addition (not changed).
   * @param a
   * Real number, second member of addition.
   *
   * @return The addition z+a.
   */
  public static Complex Add(Complex z, double a) {
    Complex z2 = new Complex();
    Add(z, a, z2);
    return z2;

  }// end Add

  /**
   * Addition of a complex number and a real number.<br>
   * Add a to real part of z.<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   * @param a
   * Real number.
   * @param z2
   * Complex number, put the result into it (changed).
   */
  public static void Add(Complex z, double a, Complex z2) {
    // Only the real part moves; for example (2,3)+5 gives (7,3).
    z2.Init(z.re + a, z.im);
  }// end Add


  // *******************************************************************
  //
  // Subtraction
  //
  // *******************************************************************

  /**
   * Subtraction between two complex numbers.<br>
   * Return the subtraction z1-z2.<br>
   * <br>
   *
   * @param z1
   * First complex number (not changed).
   * @param z2
   * Second complex number (not changed).
   *
   * @return The subtraction z1-z2.
   */
  public static Complex Sub(Complex z1, Complex z2) {
    Complex z = new Complex();
    Sub(z1, z2, z);
    return z;

  }// end Sub

  /**
   * Subtraction between two complex numbers.<br>
   * Subtract z2 to z1.<br>
   * <br>
   *
   * @param z1
   * First complex number (not changed).
   * @param z2
   * Second complex number (not changed).
   * @param z
   * Complex number, put the result into it (changed).
   */
  public static void Sub(Complex z1, Complex z2, Complex z) {
    z.Init(z1.re - z2.re, z1.im - z2.im);
  }// end Sub


  /**
   * Subtraction between a complex number and a real number.<br>
   * Return the subtraction z1-a.<br>
   * <br>
   *
   * @param z1
   * Complex number, first term of subtraction (not changed).
   * @param a
   * Real number, second term of subtraction (not changed).
   *
   * @return the subtraction z1-a.
   */
  public static Complex Sub(Complex z1, double a) {
    Complex z2 = new Complex();
    Sub(z1, a, z2);
    return z2;
  }// end Sub

  /**
   * Subtraction between a complex number and a real number.<br>
   * Subtract to real part of z1 the real number a.<br>
   * <br>
   *
   * @param z1
   * Complex number (not changed).
   * @param a
   * Real number (not changed).
   * @param z2
   * Complex number, put the result into it (changed).
   */
  public static void Sub(Complex z1, double a, Complex z2) {
    z2.Init(z1.re - a, z1.im);
  }// end Sub

  // *******************************************************************
  //
  // Multiplication
  //
  // *******************************************************************

  /**
   * Multiplication of complex numbers.<br>
   * Return the product z1 times z2.<br>
   * <br>
   *
   * @param z1
   * First complex number (not changed).
   * @param z2
   * Second complex number (not changed).
   *
   * @return The multiplication z1xz2.
   */
  public static Complex Mult(Complex z1, Complex z2) {
    Complex z = new Complex();
    Mult(z1, z2, z);
    return z;
  }// end Mult

  /**
   * Multiplication of complex numbers.<br>
   * <br>
   *
   * @param z1
   * First complex number (not changed).
   * @param z2
   * Second complex number (not changed).
   * @param z
   * Complex number, put the result into it (changed).
   */
  public static void Mult(Complex z1, Complex z2, Complex z) {
    // Both products are evaluated before Init, so z may alias z1 or z2; for example (1,2)x(3,4)
    // gives (1*3-2*4, 1*4+2*3) = (-5,10).
    z.Init(z1.re * z2.re - z1.im * z2.im, z1.re * z2.im + z1.im * z2.re);
  }// end Mult

  /**
   * Multiplication of a complex z by a real number.<br>
   * Return the product zxa.<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   * @param a
   * Real number (not changed).
   *
   * @return The multiplication zxa.
   */
  public static Complex Mult(Complex z, double a) {
    Complex z2 = new Complex();
    Mult(z, a, z2);
    return z2;
  }// end Mult

  /**
   * Multiplication of a complex z by a real number.<br>
   * Return the product zxa.<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   * @param a
   * Real number (not changed).
   * @param z2
   * Complex number, put the result into it (changed).
   */
  public static void Mult(Complex z, double a, Complex z2) {
    z2.Init(z.re * a, z.im * a);
  }// end Mult

  // *******************************************************************
  //
  // Division
  //
  // *******************************************************************

  /**
   * Division of complex numbers.<br>
   * <br>
   *
   * @param z1
   * First complex number (not changed).
   * @param z2
   * Second complex number (not changed).
   *
   * @return The division z1/z2.
   */
  public static Complex Div(Complex z1, Complex z2) {
    Complex z = new Complex();
    Div(z1, z2, z);
    return z;
  }// end Div


  /**
   * Division of complex numbers.<br>
   * <br>
   *
   * @param z1
   * First complex number (not changed).
   * @param z2
   * Second complex number (not changed).
   * @param z
   * Complex number, put the result into it (changed).
   */
  public static void Div(Complex z1, Complex z2, Complex z) {
    // D is the squared modulus of z2; when z2 is (0,0) it is zero and both result parts become NaN
    // or infinite rather than raising an exception.
    double D = z2.re * z2.re + z2.im * z2.im;
    // Numerator is z1 times the conjugate of z2; for example (1,2)/(3,4) gives (11/25, 2/25) =
    // (0.44, 0.08).
    z.Init((z1.re * z2.re + z1.im * z2.im) / D, (z1.im * z2.re - z1.re * z2.im) / D);
  }// end Div

  /**
   * Division of a complex number by a real number.<br>
   * <br>
   *
   * @param z
   * Complex number (not changed)
   * @param a
   * Real number (not changed).
   *
   * @return The division z/a.
   */
  public static Complex Div(Complex z, double a) {
    Complex z2 = new Complex();
    Div(z, a, z2);
    return z2;
  }// end Div

  /**
   * Division of a complex number by a real number.<br>
   * Divide real and imaginary parts of z by a.<br>
   *
   * @param z
   * Complex number (not changed).
   * @param a
   * Real number (not changed).
   * @param z2
   * Complex number, put the result into it (changed).
   */
  public static void Div(Complex z, double a, Complex z2) {
    // Division by a zero real follows double rules and yields infinities or NaN, with no
    // exception.
    z2.Init(z.re / a, z.im / a);
  }// end Div


  // *******************************************************************
  //
  // Modulo computation
  //
  // *******************************************************************

  /**
   * Compute the modulo of a complex number.<br>
   * <br>
   *
   * @param z
   * Complex
   * number (not changed).
   *
   * @return Modulo of z.
   */
  public static double Mod(Complex z) {
    // Squares are summed before the square root, so parts beyond about 1e154 overflow to infinity.
    return (Math.sqrt((z.re * z.re + z.im * z.im)));
  }// end Mod

  /**
   * Compute the modulo of a complex number.<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   *
   * @return Modulo of z.
   */
  public static double Modulo(Complex z) {
    // Same computation as Mod; both names give identical results.
    return (Math.sqrt((z.re * z.re + z.im * z.im)));
  }// end Modulo

  /**
   * Compute the argument of a complex number.<br>
   * Argument is atan2(im,re) in radians in ]-pi,pi].<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   *
   * @return Argument in radians.
   */
  public static double Arg(Complex z) {
    return (Math.atan2(z.im, z.re));
  }// end Arg

  /**
   * Compute the argument of a complex number.<br>
   * Argument is atan2(im,re) in radians in ]-pi,pi].<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   *
   * @return Argument in radians.
   */
  public static double Argument(Complex z) {
    // Same computation as Arg.
    return (Math.atan2(z.im, z.re));
  }// end Argument


  /**
   * Compute the congruence of a complex number.<br>
   * Congruence is (re,-im).<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   *
   * @return Congruence of the complex.
   */
  public static Complex Cong(Complex z) {
    Complex z2 = new Complex();
    Cong(z, z2);
    return z2;
  }// end Cong

  /**
   * Compute the congruence of a complex number.<br>
   * Congruence is (re,-im).<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   * @param z2
   * Complex number, put the result into it (changed).
   */
  public static void Cong(Complex z, Complex z2) {
    // Output may alias the input because both values are read before Init.
    z2.Init(z.re, -z.im);
  }// end Cong

  /**
   * Compute the congruence of a complex number.<br>
   * Congruence is (re,-im).<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   *
   * @return Congruence of the complex.
   */
  public static Complex Congruence(Complex z) {
    Complex z2 = new Complex();
    Congruence(z, z2);
    return z2;
  }// end Congruence

  /**
   * Compute the congruence of a complex number.<br>
   * Congruence is (re,-im).<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   * @param z2
   * Complex number, put the result into it (changed).
   */
  public static void Congruence(Complex z, Complex z2) {
    z2.Init(z.re, -z.im);
  }// end Congruence



  /**
   * Compute the cube root of a complex number.<br>
   * Modulo is the cube root of the modulo, argument is divided by 3.<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   *
   * @return Cube root of the complex.
   */
  public static Complex Rac3(Complex z) {
    Complex z2 = new Complex();
    Rac3(z, z2);
    return z2;
  }// end Rac3

  /**
   * Compute the cube root of a complex number.<br>
   * Modulo is the cube root of the modulo, argument is divided by 3.<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   * @param z2
   * Complex number, put the result into it (changed).
   */
  public static void Rac3(Complex z, Complex z2) {
    double Mod = Mod(z);
    double Arg = Arg(z);
    // Cube root taken as exp(log/3); a zero modulus gives exp(-infinity) = 0, so zero maps to
    // zero.
    Mod = Math.exp(Math.log(Mod) / 3.0);
    // Uses the principal argument from Arg, so only one of the three cube roots is produced,
    // within Arg's range.
    Arg /= 3.0;
    z2.Init(Mod * Math.cos(Arg), Mod * Math.sin(Arg));
  }// end Rac3

  /**
   * Compute the power n of a complex number.<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   * @param n
   * Power (not changed).
   *
   * @return Power n of the complex.
   */
  public static Complex Power(Complex z, double n) {
    Complex z2 = new Complex();
    Power(z, n, z2);
    return z2;
  }// end Power

  /**
   * Compute the power n of a complex number.<br>
   * <br>
   *
   * @param z
   * Complex number (not changed).
   * @param n
   * Power (not changed).
   * @param z2
   * Complex number, put the result into it (changed).
   */
  public static void Power(Complex z, double n, Complex z2) {
    double M = Mod(z);
    double argu = Arg(z);
    // Polar form: modulus raised to n and argument multiplied by n; for example (0,1) with n=2
    // gives modulus 1, argument pi, result (-1, about 1e-16).
    M = Math.pow(M, n);
    argu *= n;
    z2.Init(M * Math.cos(argu), M * Math.sin(argu));
  }// end Power

}// end class ComplexArithmetic
