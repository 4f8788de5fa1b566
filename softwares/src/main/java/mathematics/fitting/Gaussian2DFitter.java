/*
 * Fits a five-parameter 2D Gaussian (center x, center y, signal, sigma, background) to an image
 * stored row-major as width*height samples. Each public Compute overload copies its pixels into
 * the reusable double buffer data and calls the private Compute. That method sizes the work
 * arrays, sets the weights to 1/sqrt(pixel), seeds the center at the brightest pixel and then runs
 * the inner LM optimizer. LM and the outer class share parms, resid and jac: dNudge shifts parms
 * and recomputes resid, bBuildJacobian fills jac by central differences, and LM reads both through
 * dGetResid and dGetJac. After the fit, error holds the weighted sum of squared residuals.
 */
package mathematics.fitting;

import arrays.ArrayConverter;

import java.util.Arrays;

import mathematics.functions.GaussianGenerator;

public class Gaussian2DFitter {

  // compute a 2D Gaussian fit of an image with a Levenberg-Marquardt algorithm
  // parameters: center X, center Y, signal, sigma, background


  protected final double DELTAP = 1.0e-6;
  /**
   * DELTAP is the finite-difference step applied to each parameter when building the Jacobian.
   * BIGVAL is the sentinel that residual sums are compared against.
   */
  protected final double BIGVAL = 9.0e99;
  /**
   * NPTS is the pixel count, set from data.length on each fit.
   */
  protected int width, height, NPTS;

  // Parm vectors and range vectors
  protected int NPARMS = 5;
  /**
   * The parameter order is fixed: 0 center x, 1 center y, 2 signal, 3 sigma, 4 background. Every
   * getter and GaussianGenerator.Generate2D rely on this order.
   */
  private double[] parms = new double[NPARMS];

  /**
   * data, model, rtwt and resid hold one value per pixel. jac has one row per pixel and one column
   * per parameter.
   */
  private double[] data = null;
  private double[] model = null;
  private double[] rtwt = null;
  private double[] resid = null;
  private double[][] jac = null;

  // sum of squared weighted residuals of the fit
  private double error = -1.0;

  /**
   * One optimizer instance is reused across fits, and its matrices are kept between calls.
   */
  private LM myLM = new LM();

  /////////////////////////// compute() ///////////////////////////////////////

  public void Compute(int[] Data, int width, int height) throws Exception {

    if (Data.length != (width * height)) {
      throw new IllegalArgumentException("Data.length != width*height ");
    }

    // The buffer is reallocated only when the pixel count changes, so repeated fits of same-sized
    // images reuse it.
    if ((data == null) || (Data.length != data.length)) {
      data = new double[Data.length];
    }

    ArrayConverter.IntToDouble(Data, data);

    Compute(width, height);

  }// end Compute


  public void Compute(short[] Data, int width, int height) throws Exception {

    if (Data.length != (width * height)) {
      throw new IllegalArgumentException("Data.length != width*height ");
    }

    if ((data == null) || (Data.length != data.length)) {
      data = new double[Data.length];
    }

    ArrayConverter.UnsignedShortToDouble(Data, data);

    Compute(width, height);

  }// end Compute

  public void Compute(byte[] Data, int width, int height) throws Exception {

    if (Data.length != (width * height)) {
      throw new IllegalArgumentException("Data.length != width*height ");
    }

    if ((data == null) || (Data.length != data.length)) {
      data = new double[Data.length];
    }

    ArrayConverter.UnsignedByteToDouble(Data, data);

    Compute(width, height);

  }// end Compute

  public void Compute(float[] Data, int width, int height) throws Exception {

    if (Data.length != (width * height)) {
      throw new IllegalArgumentException("Data.length != width*height ");
    }

    if ((data == null) || (Data.length != data.length)) {
      data = new double[Data.length];
    }

    ArrayConverter.FloatToDouble(Data, data);

    Compute(width, height);

  }// end Compute


  public void Compute(double[] Data, int width, int height) throws Exception {

    if (Data.length != (width * height)) {
      throw new IllegalArgumentException("Data.length != width*height ");
    }

    if ((data == null) || (Data.length != data.length)) {
      data = new double[Data.length];
    }

    System.arraycopy(Data, 0, data, 0, Data.length);

    Compute(width, height);

  }// end Compute


  /**
   * Allocations must run first because it creates rtwt and resets the work arrays that the later
   * steps write. The final dComputeResiduals call recomputes resid and the error at the parameters
   * LM left in place.
   */
  private void Compute(int width, int height) throws Exception {

    Allocations(width, height);
    putRootWeights();
    putStartParms();
    myLM.Compute(this, NPARMS, NPTS);
    error = dComputeResiduals();

  }// end Compute

  ////////////////////////////// Allocations ////////////////////////////////////////
  private void Allocations(int width, int height) {

    this.width = width;
    this.height = height;
    this.NPTS = data.length;

    // model, rtwt, resid and jac are always allocated together, so checking model's length is
    // enough to decide whether all of them need resizing.
    if ((model == null) || (model.length != NPTS)) {
      model = new double[NPTS];
      rtwt = new double[NPTS];
      resid = new double[NPTS];
      jac = new double[NPTS][NPARMS];
    }
    else {
      Arrays.fill(model, 0.0);
      Arrays.fill(rtwt, 0.0);
      Arrays.fill(resid, 0.0);
      for (int i = 0; i < jac.length; i++) {
        Arrays.fill(jac[i], 0.0);
      }
    }

  }// end Allocations


  private void putStartParms() {

    // put center of search at biggest pixel
    double biggest = 0.0;
    // The strict comparison keeps the first maximum on ties. If no pixel is above 0.0, ibiggest
    // stays 0 and the search starts at (0,0).
    int ibiggest = 0;
    int i;
    for (i = 0; i < NPTS; i++) {
      if (biggest < data[i]) {
        ibiggest = i;
        biggest = data[i];
      }
    }
    // The flat index is split with the row-major layout; for example, with width 4, index 9 gives
    // x = 9 % 4 = 1 and y = 9 / 4 = 2.
    parms[0] = ibiggest % width; // x
    parms[1] = ibiggest / width; // y

    // Signal, sigma and background always start from these fixed values, whatever the image
    // contains.
    parms[2] = 100000.0; // signal
    parms[3] = 1.0; // sigma
    parms[4] = 100.0; // background

  }// end putStartParms

  ////////////////////////////// putRootWeights ////////////////////////////////
  private void putRootWeights() {

    int i;
    for (i = 0; i < NPTS; i++) {
      // Pixels at or below zero get weight 0, so they add nothing to the residual sum and nothing
      // to the Jacobian rows.
      if (data[i] <= 0.0) {
        rtwt[i] = 0.0;
      }
      else {
        rtwt[i] = (1.0 / java.lang.Math.sqrt(data[i]));
      }
    }

  }// end putRootWeights


  ////////////////////////////// dComputeResiduals ///////////////////////
  private double dComputeResiduals() {

    // The model image is regenerated from the current parms on every call, so resid always matches
    // the latest parameters.
    GaussianGenerator.Generate2D(parms[0], parms[1], parms[2], parms[3], parms[4], model, width, height);

    int i;
    double sumsq = 0.0;
    for (i = 0; i < NPTS; i++) {
      // Weighting by 1/sqrt(data) divides each squared difference by the pixel value; for example,
      // data 4 and model 6 give rtwt 0.5 and a residual of 1.0.
      resid[i] = (model[i] - data[i]) * rtwt[i];
      sumsq += (resid[i] * resid[i]);
    }

    return sumsq;

  }// end dComputeResiduals


  ///////////////////////////// dNudge //////////////////////////
  public double dNudge(double[] dp) {

    int j;
    // The step is added to parms in place, so callers must nudge back by -dp to undo it.
    for (j = 0; j < NPARMS; j++) {
      parms[j] += dp[j];
    }

    return dComputeResiduals();

  }// end dNudge


  ///////////////////////////// bBuildJacobian ///////////////////
  public void bBuildJacobian() throws Exception {

    // FACTOR equals 1/(2*DELTAP): 1/(2e-6) = 0.5e6, which turns the residual difference over a
    // total step of 2*DELTAP into a derivative.
    double FACTOR = 0.5e6;

    double[] delta = new double[NPARMS];
    double d = 0.0;
    int i, j, k;

    // build jacobian from residuals
    for (j = 0; j < NPARMS; j++) {
      for (k = 0; k < NPARMS; k++) {
        delta[k] = (k == j ? DELTAP : 0.0);
      }
      // The parameter is first moved up by DELTAP, and the residuals at p+DELTAP are stored.
      d = dNudge(delta);

      if (d == BIGVAL) {
        throw new Exception("Bad dBuildJacobian() exit 2");
      }
      for (i = 0; i < NPTS; i++) {
        jac[i][j] = dGetResid(i);
      }

      for (k = 0; k < NPARMS; k++) {
        // This step moves the parameter down by 2*DELTAP to reach p-DELTAP, and the residuals
        // there are subtracted.
        delta[k] = (k == j ? -2.0 * DELTAP : 0.0);
      }
      d = dNudge(delta);
      if (d == BIGVAL) {
        throw new Exception("Bad dBuildJacobian() exit 3");
      }
      for (i = 0; i < NPTS; i++) {
        jac[i][j] -= dGetResid(i);
      }

      for (i = 0; i < NPTS; i++) {
        jac[i][j] *= FACTOR;
      }

      // Nudging up by DELTAP returns the parameter to its starting value and recomputes resid
      // there. LM relies on this, since it reads resid after the Jacobian is built.
      for (k = 0; k < NPARMS; k++) {
        delta[k] = (k == j ? DELTAP : 0.0);
      }
      d = dNudge(delta);
      if (d == BIGVAL) {
        throw new Exception("Bad dBuildJacobian() exit 4");
      }
    }

  }// end bBuildJacobian

  /////////////////////////// Get value after Compute ////////////////////////////////////

  public double dGetResid(int i) {
    return resid[i];
  }


  public double dGetJac(int i, int j) {
    return jac[i][j];
  }


  /**
   * The internal array itself is returned, so changes made by the caller alter the fitter's
   * parameters.
   */
  public double[] Parameters() {
    return (parms);
  }


  public double CenterX() {
    return (parms[0]);
  }


  public double CenterY() {
    return (parms[1]);
  }


  public double Signal() {
    return (parms[2]);
  }


  public double Sigma() {
    return (parms[3]);
  }


  public double Background() {
    return (parms[4]);
  }


  /**
   * The value is -1.0 until a fit completes.
   */
  public double Error() {
    return (error);
  }


  public void Display(String title) {
    System.out.println(title + ":");
    System.out.println("Center X = " + parms[0]);
    System.out.println("Center Y = " + parms[1]);
    // The value printed under this label is parms[2], the fitted signal.
    System.out.println("Magnification = " + parms[2]);
    System.out.println("Sigma = " + parms[3]);
    System.out.println("Background = " + parms[4]);
    System.out.println("Error = " + error);
  }


  ///////////////////////////// private classes /////////////////////////////////

  ////////////////////////////// LM //////////////////////////////////////////////
  private class LM {

    /**
     * LMITER caps the outer iterations. Lambda starts at LAMBDAZERO, is multiplied by 2.0 after a
     * rejected step and by 0.1 after an accepted one, and the search stops once lambda passes
     * LAMBDAMAX.
     */
    private final int LMITER = 100;
    private final double LMBOOST = 2.0;
    private final double LMSHRINK = 0.1;
    private final double LAMBDAZERO = 0.001;
    private final double LAMBDAMAX = 1.0e9;
    private final double LMTOL = 1.0e-12;
    private final double BIGVAL = 9.0e99;

    private double sos, sosprev, lambda;
    private Gaussian2DFitter myH = null;
    private int nadj = 0;
    private int npts = 0;
    private double[] delta;
    private double[] beta;
    private double[][] alpha;
    private double[][] amatrix;


    // Constructor
    public LM() {
      // do not set anything!
    }// end LM


    ////////////////// LM.Compute() //////////////////////////////////////////
    public void Compute(Gaussian2DFitter gH, int gnadj, int gnpts) throws Exception {

      myH = gH;
      nadj = gnadj;
      npts = gnpts;


      // The matrices are sized from the parameter count and only reallocated when it changes;
      // otherwise they are zeroed.
      if ((delta == null) || (delta.length != nadj)) {

        delta = new double[nadj];
        beta = new double[nadj];
        alpha = new double[nadj][nadj];
        amatrix = new double[nadj][nadj];

      }
      else {

        Arrays.fill(delta, 0.0);
        Arrays.fill(beta, 0.0);

        for (int i = 0; i < alpha.length; i++) {
          Arrays.fill(alpha[i], 0.0);
          Arrays.fill(amatrix[i], 0.0);
        }
      }

      // The damping is reset on every fit, so no lambda carries over from a previous image.
      lambda = LAMBDAZERO;

      int niter = 0;
      boolean done = false;
      // The loop stops when bLMiter reports convergence or after 100 iterations, whichever comes
      // first.
      do {
        done = bLMiter();
        niter++;
      }
      while (done == false && niter < LMITER);


    }// end LM.Compute

    /////////////////// LM.bLMiter() /////////////////////////////////
    private boolean bLMiter() throws Exception {

      // first iteration, zero is ok
      int k;
      for (k = 0; k < nadj; k++) {
        delta[k] = 0.0;
      }

      // A zero nudge leaves parms unchanged but recomputes resid, giving the sum of squares at the
      // current point as the baseline.
      sos = myH.dNudge(delta);
      if (sos == BIGVAL) {
        throw new Exception("bLMiter finds faulty initial dNudge()");
      }
      sosprev = sos;

      // bBuildJacobian ends with parms back at their current values, so resid is still valid for
      // building beta.
      myH.bBuildJacobian();

      // build beta and alpha matrix
      int i, j;
      // beta is minus J-transpose times the residuals, the downhill direction of the sum of
      // squares.
      for (k = 0; k < nadj; k++) {
        beta[k] = 0.0;
        for (i = 0; i < npts; i++) {
          beta[k] -= (myH.dGetResid(i) * myH.dGetJac(i, k));
        }
      }

      // alpha is J-transpose times J, the Gauss-Newton approximation of the curvature matrix.
      for (k = 0; k < nadj; k++) {
        for (j = 0; j < nadj; j++) {
          alpha[j][k] = 0.0;
          for (i = 0; i < npts; i++) {
            alpha[j][k] += (myH.dGetJac(i, j) * myH.dGetJac(i, k));
          }
        }
      }


      // inner loop
      double rrise = 0.0;
      while (true) {
        // augment amatrix diagonal
        for (k = 0; k < nadj; k++) {
          for (j = 0; j < nadj; j++) {
            // Adding lambda to the diagonal blends the step between Gauss-Newton (small lambda)
            // and short gradient steps (large lambda).
            amatrix[j][k] = alpha[j][k] + (j == k ? lambda : 0.0);
          }
        }
        // The matrix is inverted in place, so amatrix is rebuilt from alpha at the start of each
        // retry.
        gaussj(amatrix, nadj);
        // The step is the inverse of the damped matrix applied to beta. The inverse is symmetric
        // because alpha is, so indexing by [j][k] gives the same result.
        for (k = 0; k < nadj; k++) {
          delta[k] = 0.0;
          for (j = 0; j < nadj; j++) {
            delta[k] += (amatrix[j][k] * beta[j]);
          }
        }

        sos = myH.dNudge(delta); // SOS step
        if (sos == BIGVAL) {
          throw new Exception("LMinner failed SOS step");
        }

        // This is the relative change of the sum of squares; for example, going from 100 to 90
        // gives -10/91, about -0.11. The step is accepted, lambda shrinks, and the function
        // returns false, so the outer loop continues.
        rrise = (sos - sosprev) / (1.0 + sos);
        if (rrise <= 0.0) {
          lambda *= LMSHRINK;
        }
        else {
          // apply negative increments to restore
          // prior to take SOS step of LMfit...
          for (int q = 0; q < nadj; q++) {
            // Negating the step and nudging again puts parms back where they were before the
            // rejected step.
            delta[q] *= -1.0;
          }

          myH.dNudge(delta);

          // sum of squares rose: boost lambda and retry while it stays below the maximum
          if (!(rrise < LMTOL)) {
            // After doubling, the step is retried while lambda stays below LAMBDAMAX. A rise
            // smaller than LMTOL skips the retry and ends the iteration, with the step already
            // undone.
            lambda *= LMBOOST;
            if (lambda < LAMBDAMAX) {
              continue;
            }
          }
        }
        // end inner loop
        return (rrise > -LMTOL) || (lambda > LAMBDAMAX);
      }


    }// end LM.bLMiter()


    ////////////////// LM.gaussj() ///////////////////////////////////
    private double gaussj(double[][] a, int N) {

      // in-place Gauss-Jordan inversion with full pivoting,
      // returns the product of the pivots

      int[] ik = new int[100];
      // The pivot index arrays have a fixed size of 100, so N must not exceed 100. The fit uses N
      // = 5.
      int[] jk = new int[100];

      int i, j, k, L, ii, jj;
      double big, save, det;
      det = 1.0;

      // record pivots
      for (k = 0; k < N; k++) {
        // find pivot in rows and columns
        big = 0.0;
        for (ii = k; ii < N; ii++) {
          for (jj = k; jj < N; jj++) {
            // With <=, the last element of largest magnitude found in the remaining block becomes
            // the pivot.
            if (Math.abs(big) <= Math.abs(a[ii][jj])) {
              big = a[ii][jj];
              ik[k] = ii;
              jk[k] = jj;
            }
          }
        }
        // When every remaining element is zero, the function returns 0.0 at once and leaves a
        // partly transformed.
        if (big == 0.0) {
          return 0.0;
        }

        // swap rows
        i = ik[k];
        if (i > k) {
          for (j = 0; j < N; j++) {
            save = a[k][j];
            a[k][j] = a[i][j];
            a[i][j] = -save;
          }
        }

        // swap columns
        j = jk[k];
        if (j > k) {
          for (i = 0; i < N; i++) {
            save = a[i][k];
            a[i][k] = a[i][j];
            a[i][j] = -save;
          }
        }

        // divide column by minus pivot
        for (i = 0; i < N; i++) {
          if (i != k) {
            a[i][k] = -a[i][k] / big;
          }
        }

        // reduce matrix
        for (i = 0; i < N; i++) {
          for (j = 0; j < N; j++) {
            if (i != k && j != k) {
              a[i][j] += (a[i][k] * a[k][j]);
            }
          }
        }

        // divide row by pivot
        for (j = 0; j < N; j++) {
          if (j != k) {
            a[k][j] /= big;
          }
        }

        // replace pivot by reciprocal
        a[k][k] = 1.0 / big;
        det *= big;

      }// end for k

      // unscramble columns
      for (L = 0; L < N; L++) {
        // Swaps are undone in reverse pivot order, with row swaps reapplied as column swaps and
        // column swaps as row swaps, so the inverse ends up in the original index order.
        k = N - L - 1;

        // swap column
        j = ik[k];
        if (j > k) {
          for (i = 0; i < N; i++) {
            save = a[i][k];
            a[i][k] = -a[i][j];
            a[i][j] = save;
          }
        }

        i = jk[k];
        if (i > k) {
          for (j = 0; j < N; j++) {
            save = a[k][j];
            a[k][j] = -a[i][j];
            a[i][j] = save;
          }
        }

      }// end flipping columns

      return det;

    }// end LM.gaussj()


  }// end class LM

}
