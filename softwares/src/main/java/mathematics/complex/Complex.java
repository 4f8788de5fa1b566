package mathematics.complex;

/**
 * Mutable value holder; fields are public and every arithmetic routine writes its result through
 * Init, so one instance can be reused as an output without allocation.
 */
public class Complex {

  // Complex is encoded using 2 real numbers, representing the real and imaginary parts.
  // re : real part of complex
  // im : imaginary part of complex

  public double re = 0f;// real part of complex
  public double im = 0f;// imaginary part of complex

  // *******************************************************************
  //
  // Constructors
  //
  // *******************************************************************

  /**
   * Build a complex with 0 for real and imaginary parts.
   */
  public Complex() {
  }

  /**
   * Build a complex with the given real and 0 imaginary parts.
   */
  public Complex(double re) {
    // Delegates to Init so that every constructor sets both parts through one path.
    Init(re, 0f);
  }

  /**
   * Build a complex with the given real and imaginary parts.
   */
  public Complex(double re, double im) {
    Init(re, im);
  }
  
  /**
   * Build a copy of the given complex.
   */
  public Complex(Complex c) {
    // Copies the two doubles, so later changes to c do not affect this instance; throws if c is
    // null.
    Init(c);
  }

  // *******************************************************************
  //
  // Initialisation
  //
  // *******************************************************************

  /**
   * Set the given real and 0 imaginary parts.
   */
  public void Init(double re) {
    this.re = re;
    im = 0f;
  }

  /**
   * Set the given real and imaginary parts.
   */
  public void Init(double re, double im) {
    this.re = re;
    this.im = im;
  }
  
  /**
   * Set the real and imaginary parts of the given complex.
   */
  public void Init(Complex c) {
    this.re = c.re;
    this.im = c.im;
  }
}
