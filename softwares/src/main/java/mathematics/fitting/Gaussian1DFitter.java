/*
 * Fits a one-dimensional Gaussian to sampled points using the Apache Commons Math GaussianFitter
 * driven by a Levenberg-Marquardt optimizer. Each Compute overload feeds observed points into the
 * one shared fitter and then calls ComputeAndSave. That method stores the fitted height, mean and
 * sigma, and the mean squared error of the fitted curve over the points. It then clears the
 * observations, so each Compute call fits only its own data. The getters return the values of the
 * last successful fit.
 */
package mathematics.fitting;

import org.apache.commons.math3.fitting.GaussianFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.optim.nonlinear.vector.jacobian.LevenbergMarquardtOptimizer;

public class Gaussian1DFitter {

  private double Normalization;
  private double Sigma;
  private double Mean;
  private double Error;
  private GaussianFitter fitter;

  public Gaussian1DFitter() {

    fitter = new GaussianFitter(new LevenbergMarquardtOptimizer());
  }

  public void Compute(int[] data) {

    for (int x = 0; x < data.length; x++) {
      fitter.addObservedPoint(x, data[x]);
    }
    ComputeAndSave();

  }

  /**
   * Skipped samples still use their array index as abscissa, so the remaining points keep their
   * true positions; for example, data {1,0,3} with ForbiddenValue 0 adds (0,1) and (2,3).
   */
  public void Compute(int[] data, int ForbiddenValue) {

    // values equal to ForbiddenValue are not used for the fit
    for (int x = 0; x < data.length; x++) {
      if (data[x] != ForbiddenValue) {
        fitter.addObservedPoint(x, data[x]);
      }
    }
    ComputeAndSave();

  }

  public void Compute(double[] data) {

    for (int x = 0; x < data.length; x++) {

      fitter.addObservedPoint(x, data[x]);
    }
    ComputeAndSave();

  }

  /**
   * Each row is one point, with column 0 as x and column 1 as y.
   */
  public void Compute(double[][] data) {

    for (int x = 0; x < data.length; x++) {

      fitter.addObservedPoint(data[x][0], data[x][1]);
    }
    ComputeAndSave();

  }

  public void Compute(final double[] abscissas, final double[] ordinates) {

    // The loop runs over abscissas.length, so ordinates must be at least as long.
    for (int x = 0; x < abscissas.length; x++) {

      fitter.addObservedPoint(abscissas[x], ordinates[x]);
    }
    ComputeAndSave();

  }

  private void ComputeAndSave() {

    double[] result;
    try {
      result = fitter.fit();
    } catch (RuntimeException e) {
      // Observations are cleared before rethrowing, so a failed fit does not leave its points in
      // the shared fitter for the next call.
      fitter.clearObservations();
      throw e;
    }

    // The fitter returns its parameters in the order height, mean, sigma.
    Normalization = result[0];
    Mean = result[1];
    Sigma = result[2];

    result = null;

    // erreur quadratique sur le fit

    Error = 0;

    double sigma2 = Sigma * Sigma;

    final WeightedObservedPoint[] wops = fitter.getObservations();
    WeightedObservedPoint wop;
    double arg, gauss, r;

    // The residual is taken against height*exp(-(x-mean)^2/(2*sigma^2)), with the weights of the
    // points ignored.
    for (int i = 0; i < wops.length; i++) {
      wop = wops[i];

      r = Math.abs(wops[i].getX() - Mean);
      arg = 0.5 * r * r / sigma2;
      gauss = Normalization * Math.exp(-arg);

      r = wop.getY() - gauss;
      Error += (r * r);
    }

    // The error is the mean of the squared residuals, not their sum.
    Error /= wops.length;

    fitter.clearObservations();

  }

  public double Normalization() {
    return Normalization;
  }

  public double Mean() {
    return Mean;
  }

  public double Sigma() {
    return Sigma;
  }

  public double Error() {

    return Error;
  }

}
