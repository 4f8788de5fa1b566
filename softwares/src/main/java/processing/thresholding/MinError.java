package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

/**
 * Iterative minimum-error thresholding: each threshold is replaced by a root of a quadratic built
 * from the class means and variances on each side.
 */
public class MinError implements ImageThresholder {

  private Binary binary = new Binary();
  private Histogram histogram = new Histogram();
  private int[] threshold = null;
  private int ForbiddenValue = -1;

  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    return Filter(source, ForbiddenValue, nbCPU);
  }

  @Override
  public BufferedImage Filter(BufferedImage source, int ForbiddenValue, int nbCPU) {
    BufferedImage result = ImageNew.SameBinary(source);
    Filter(source, result, ForbiddenValue, nbCPU);
    return result;
  }

  @Override
  public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
    Filter(Original, Result, ForbiddenValue, nbCPU);
  }

  @Override
  public void Filter(BufferedImage Original, BufferedImage Result, int ForbiddenValue, int nbCPU) {

    int channel = Original.getRaster().getNumBands();

    int MAX;
    switch (Original.getType()) {
      case BufferedImage.TYPE_INT_RGB:
      case BufferedImage.TYPE_INT_BGR:
      case BufferedImage.TYPE_3BYTE_BGR:
      case BufferedImage.TYPE_BYTE_GRAY:
        MAX = 256;
        break;
      case BufferedImage.TYPE_USHORT_GRAY:
        MAX = 65536;
        break;
      default:
        throw new IllegalArgumentException("Image type not supported.");
    }

    if ((threshold == null) || (threshold.length != channel)) {
      threshold = null;
      threshold = new int[channel];
    }

    Arrays.fill(threshold, -1);

    this.ForbiddenValue = ForbiddenValue;
    histogram.Fill(Original, ForbiddenValue);

    for (int c = 0; c < channel; c++) {
      int[] data = histogram.getValues(c);
      // Starts from the mean; the loop ends only when an update returns the same threshold.
      threshold[c] = Mean(data, MAX);
      int Tprev = -2;
      while (threshold[c] != Tprev) {
        // Calculate some statistics.
        double mu = cumulativeWeightedSum(data, threshold[c]) / cumulativeCount(data, threshold[c]);
        double nu = (cumulativeWeightedSum(data, MAX - 1) - cumulativeWeightedSum(data, threshold[c])) / (cumulativeCount(data, MAX - 1) - cumulativeCount(data, threshold[c]));

        double p = cumulativeCount(data, threshold[c]) / cumulativeCount(data, MAX - 1);
        double q = (cumulativeCount(data, MAX - 1) - cumulativeCount(data, threshold[c])) / cumulativeCount(data, MAX - 1);

        double sigma2 = cumulativeSquaredWeightedSum(data, threshold[c]) / cumulativeCount(data, threshold[c]) - mu * mu;
        double tau2 = (cumulativeSquaredWeightedSum(data, MAX - 1) - cumulativeSquaredWeightedSum(data, threshold[c])) / (cumulativeCount(data, MAX - 1) - cumulativeCount(data, threshold[c]))
                - nu * nu;

        // The terms of the quadratic equation to be solved.
        double w0 = 1.0 / sigma2 - 1.0 / tau2;
        double w1 = mu / sigma2 - nu / tau2;
        // Uses a base-10 logarithm of the variance and proportion ratio.
        double w2 = mu * mu / sigma2 - nu * nu / tau2 + Math.log10(sigma2 * q * q / (tau2 * p * p));

        // If the next threshold would be imaginary, fail.
        double sqterm = w1 * w1 - w0 * w2;
        // A negative discriminant has no real root, so the run aborts with an Error rather than
        // returning.
        if (sqterm < 0) {
          throw new Error("MinError(I): not converging.");
        }
        else{
          Tprev = threshold[c];
          // Only the plus root is used. If w0 is 0, the result is infinite or NaN.
          double temp=(w1 + Math.sqrt(sqterm)) / w0;

          // Update the threshold from a root of the quadratic equation.
          if (Double.isNaN(temp))
          {
            throw new Error("MinError(I): NaN, not converging.");
          }
          // An infinite temp casts to Integer.MAX_VALUE, which later indexes past the histogram.
          threshold[c] = (int) Math.floor(temp);
        } 
      } // end while
    }
    if (channel == 1) {
      binary.setThreshold(threshold[0] + 1);
    } else {
      binary.setThreshold(threshold[0] + 1, threshold[1] + 1, threshold[2] + 1);
    }
    binary.Filter(Original, Result, nbCPU);
  }

  // Compute the mean of the data.
  private int Mean(int[] data, int MAX) {
    // Calculate the mean gray-level
    double tot = 0.0f;
    double sum = 0.0f;
    for (int i = 0; i < MAX; i++) {
      tot += data[i];
      sum += ((double) i * data[i]);
    }
    // An empty histogram gives NaN, which the int cast turns into 0.
    return (int) Math.floor(sum / tot);
  }

  // Sum of the values in the histogram, up to bin upTo.
  private double cumulativeCount(int[] values, int upTo) {
    double total = 0;
    for (int i = 0; i <= upTo; i++) {
      total += values[i];
    }
    return total;
  }

  // Sum of the values of the histogramm multipied with their respective bin.
  private double cumulativeWeightedSum(int[] values, int upTo) {
    double total = 0;
    for (int i = 0; i <= upTo; i++) {
      // The product is taken in double, so large counts in the 16-bit bins fit.
      total += ((double) i * values[i]);
    }
    return total;
  }

  // Sum of the values of the histogramm multipied with their respective bin squared.
  private double cumulativeSquaredWeightedSum(int[] values, int upTo) {
    double total = 0;
    for (int i = 0; i <= upTo; i++) {
      // i * i alone reaches about 4.3e9 at bin 65535, so the product is taken in
      // double before the multiplication by the count.
      total += ((double) i * i * values[i]);
    }
    return total;
  }

  public DV Filter(DV source, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  @Override
  public void Filter(DV source, DV result, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  @Override
  public int[] getThresholds() {
    return threshold;
  }

  @Override
  public int getThreshold(int channel) {
    return threshold[channel];
  }

  @Override
  public void Parameters(Object... parameters) {
  }

  @Override
  public List<Object> Parameters() {
    return new ArrayList<>(1);
  }

  @Override
  public int BorderEffectSizeX() {
    throw new IllegalStateException("Method not implemented (yet).");
  }

  @Override
  public int BorderEffectSizeY() {
    throw new IllegalStateException("Method not implemented (yet).");
  }

  @Override
  public int BorderEffectSizeZ() {
    throw new IllegalStateException("Method not implemented (yet).");
  }

  @Override
  public ImageThresholder Clone() {
    throw new UnsupportedOperationException("Not supported (yet).");
  }
}
