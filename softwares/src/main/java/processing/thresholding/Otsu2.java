package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

/**
 * This class Otsu thresholding
 *
 */
public class Otsu2 implements ImageThresholder {

  private Binary binary = new Binary();
  private Histogram histogram = new Histogram();
  private int[] threshold = null;
  private int ForbiddenValue = -1;

  /**
   * Constructor
   */
  public Otsu2() {
  }

  /**
   *
   * @param source : BufferedImage source
   * @param nbCPU : CPU number for multithreading
   * @return a BufferedImage thresholded 
   */
  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    return Filter(source, ForbiddenValue, nbCPU);
  }

  /**
   * Otsu Thresholding of image.
   * @param source Image to threshold.
   * @param ForbiddenValue value to ignore for the calculation of the thresholds
   * @param nbCPU number of CPU for the multithreading.
   * @return a Otsu thresholded image
   */
  @Override
  public BufferedImage Filter(BufferedImage source, int ForbiddenValue, int nbCPU) {
    BufferedImage result = ImageNew.SameBinary(source);
    Filter(source, result, ForbiddenValue, nbCPU);
    return result;
  }

  /**
   * Otsu Thresholding on BufferedImage, result returned in the target BufferedImage.
   * @param Original : BufferedImage to filter.
   * @param Result : BufferedImage containing the result.
   * @param nbCPU : Number of used threads.
   */
  @Override
  public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
    Filter(Original, Result, ForbiddenValue, nbCPU);
  }

  /**
   * Perform a Otsu Thresholding on a BufferedImage.
   *
   * @param Original
   * @param Result
   * @param ForbiddenValue
   * @param nbCPU
   */
  @Override
  public void Filter(BufferedImage Original, BufferedImage Result, int ForbiddenValue, int nbCPU) {
    int L; // Number of grey levels
    double BCV;
    double BCV_max;
    double N1;
    double Sk;
    double N;
    double S;
    double denom;
    double num;
    int k_star;

    final int channel = Original.getRaster().getNumBands();

    switch (Original.getType()) {
      case BufferedImage.TYPE_INT_RGB:
      case BufferedImage.TYPE_INT_BGR:
      case BufferedImage.TYPE_3BYTE_BGR:
      case BufferedImage.TYPE_BYTE_GRAY:
        L = 256;
        break;
      case BufferedImage.TYPE_USHORT_GRAY:
        L = 65536;
        break;
      default:
        throw new IllegalArgumentException("Image type not supported.");
    }

    if (threshold == null || threshold.length != channel) {
      threshold = null;
      threshold = new int[channel];
    }
    Arrays.fill(threshold, -1);

    this.ForbiddenValue = ForbiddenValue;

    // Calculate image histogram
    histogram.Fill(Original, ForbiddenValue);

    for (int c = 0; c < channel; c++) {
      int data[] = histogram.getValues(c);

      N = 0;
      S = 0;

      int k;
      // Compute sums over the total image
      for (k = 0; k < L; k++) {
        // The cast keeps k*data[k] from overflowing int for 16-bit images with large counts.
        S = S + (double) k * data[k]; // S contains the sum of all grey values in the image 
        N = N + data[k]; // N contains the number of pixels in the image 
      }

      // The class below the split starts with bin 0. The loop then adds bin k before evaluating a
      // split after k, so k=0 is never a candidate.
      N1 = data[0];

      k_star = 0;
      BCV_max = BCV = Sk = 0;
      // N2 and S2 are implicitly involved in the following operations;
      // They are used directly to avoid loss of accuracy

      for (k = 1; k < L - 1; k++) // No need to check k=L-1
      {
        Sk = Sk + (double) k * data[k];
        N1 = N1 + data[k];
        denom = N1 * (N - N1);
        if (denom != 0) {
          // num equals N1*N2*(mu2-mu1)/N, written without the class means. Squaring it and
          // dividing by N1*N2 gives the between-class variance times N.
          num = (N1 / N) * S - Sk;
          BCV = (num * num) / denom;
        } else {
          // A split that leaves one side empty scores 0, so an empty or constant histogram still
          // yields a threshold.
          BCV = 0;
        }

        // The greater-or-equal comparison keeps the last k on ties, so a run of zero-variance
        // splits ends at L-2 rather than 0.
        if (BCV >= BCV_max) {
          BCV_max = BCV;
          k_star = k;
        }
      }

      // Store the Otsu threshold of this channel
      threshold[c] = k_star;
    }

    if (channel == 1) {
      // Unlike the other thresholders, the threshold is passed through without adding 1.
      binary.setThreshold(threshold[0]);
    } else {
      binary.setThreshold(threshold[0], threshold[1], threshold[2]);
    }

    // Binarize input image accorting to determined threshold.
    binary.Filter(Original, Result, nbCPU);
  }

  /**
   * 3D Otsu Thresholding
   * @param source 
   * @param nbCPU
   * @return 
   */
  public DV Filter(DV source, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  /**
   * 3D Otsu Thresholding 
   * @param source DV source
   * @param result DV result
   * @param nbCPU
   */
  @Override
  public void Filter(DV source, DV result, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  /**
   * Get threshold array
   * @return threahold(s)
   */
  @Override
  public int[] getThresholds() {
    return threshold;
  }

  /**
   * Get a specific threashold
   * @param channel
   * @return 
   */
  @Override
  public int getThreshold(int channel) {
    return threshold[channel];
  }

  /**
   * Empty parameters method
   * 
   * @param parameters
   */
  @Override
  public void Parameters(Object... parameters) {
  }

  /**
   * Empty parameters method
   * 
   * @return List of parameters
   */
  @Override
  public List<Object> Parameters() {
    return new ArrayList<>(1);
  }

  /**
   * Get border effect
   * @return 
   */
  @Override
  public int BorderEffectSizeX() {
    throw new IllegalStateException("Method not implemented (yet).");
  }

  /**
   * Get border effect
   * @return 
   */
  @Override
  public int BorderEffectSizeY() {
    throw new IllegalStateException("Method not implemented (yet).");
  }

  /**
   * Get border effect
   * @return 
   */
  @Override
  public int BorderEffectSizeZ() {
    throw new IllegalStateException("Method not implemented (yet).");
  }

  /**
   * Clones this object
   * @return 
   */
  @Override
  public ImageThresholder Clone() {
    throw new UnsupportedOperationException("Not supported (yet).");
  }
}
