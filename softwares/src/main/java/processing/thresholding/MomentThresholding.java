package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

/**
 * This class high three moment thresholding
 *
 */
public class MomentThresholding implements ImageThresholder {

  private Binary binary = new Binary();
  private Histogram histogram = new Histogram();
  private double[] histo = null;
  private int[] threshold = null;
  private int ForbiddenValue = -1;

  /**
   * Constructor
   */
  public MomentThresholding() {
  }

  /**
   * Moment Thresholding from the BufferedImage of the image
   * @param source : BufferedImage 
   * @param nbCPU : Number of used threads.
   * @return 
   */
  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    return Filter(source, ForbiddenValue, nbCPU);
  }

  /**
   * Moment Thresholding of image.
   * @param source Image to threshold.
   * @param ForbiddenValue value to ignore for the calculation of the thresholds
   * @param nbCPU number of CPU for the multithreading.
   * @return a Moment thresholded image
   */
  @Override
  public BufferedImage Filter(BufferedImage source, int ForbiddenValue, int nbCPU) {
    BufferedImage result = ImageNew.SameBinary(source);
    Filter(source, result, ForbiddenValue, nbCPU);
    return result;
  }

  /**
   * Moment Thresholding on BufferedImage, result returned in the target BufferedImage.
   * @param Original : BufferedImage to filter.
   * @param Result : BufferedImage containing the result.
   * @param int nbCPU : Number of used threads.
   */
  @Override
  public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
    Filter(Original, Result, ForbiddenValue, nbCPU);
  }

  /**
   * Moment Thresholding of image.
   * @param Original Image to threshold.
   * @param Result the Moment thresholded image
   * @param ForbiddenValue value to ignore for the calculation of the thresholds
   * @param nbCPU number of CPU for the multithreading.
   */
  @Override
  public void Filter(final BufferedImage Original, final BufferedImage Result, final int ForbiddenValue, final int nbCPU) {
    final int channel = Original.getRaster().getNumBands();
    final int MAX;
    double m0 = 1;
    double m1 = 0;
    double m2 = 0;
    double m3 = 0;
    double sum = 0;
    double p0 = 0;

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

    // The scratch histogram is kept between calls and resized only when the grey-level range
    // changes.
    if (histo == null || histo.length != MAX) {
      histo = null;
      histo = new double[MAX];
    }

    if (threshold == null || threshold.length != channel) {
      threshold = null;
      threshold = new int[channel];
    }
    Arrays.fill(threshold, -1);

    this.ForbiddenValue = ForbiddenValue;

    histogram.Fill(Original, ForbiddenValue);

    for (int c = 0; c < channel; c++) {
      int data[] = histogram.getValues(c);

      Arrays.fill(histo, 0);
      
      double total = 0;
      int i;

      // MAX is the bin count here (256 or 65536), not the highest grey level as in the other
      // thresholders.
      for (i = 0; i < MAX; i++) {
        total += data[i];
      }

      for (i = 0; i < MAX; i++) {
        // The histogram is normalised to probabilities. If every pixel was excluded, total is 0
        // and all bins become NaN.
        histo[i] = data[i] / total;
      }

      // The moments are reset for each channel. m0 is 1 because the normalised histogram sums to
      // 1.
      m0 = 1;
      m1 = 0;
      m2 = 0;
      m3 = 0;
      sum = 0;
      p0 = 0;
      
      for (i = 0; i < MAX; i++) {
        m1 += i * histo[i];
        // The casts to double keep i*i*i from overflowing int for 16-bit levels, where 65535 cubed
        // exceeds the int range.
        m2 += (double) i * i * histo[i];
        m3 += (double) i * i * i * histo[i];
      }

      // This solves for the two representative levels z0 < z1 whose two-point distribution matches
      // the first three moments. A negative discriminant or cd of 0 gives NaN.
      double cd = m0 * m2 - m1 * m1;
      double c0 = (-m2 * m2 + m1 * m3) / cd;
      double c1 = (m0 * -m3 + m2 * m1) / cd;
      double z0 = 0.5 * (-c1 - Math.sqrt(c1 * c1 - 4.0 * c0));
      double z1 = 0.5 * (-c1 + Math.sqrt(c1 * c1 - 4.0 * c0));

      // p0 is the fraction of pixels assigned to the lower level z0. The threshold is the first
      // level at which the cumulative probability exceeds p0.
      p0 = (z1 - m1) / (z1 - z0);
      sum = 0;
      
      for (i = 0; i < MAX; i++) {
        sum += histo[i];
        // If p0 is never exceeded, for example when it is NaN, the threshold stays -1.
        if (sum > p0) {
          threshold[c] = i;
          break;
        }
      }
    }

    if (channel == 1) {
      binary.setThreshold(threshold[0] + 1);
    } else {
      binary.setThreshold(threshold[0] + 1, threshold[1] + 1, threshold[2] + 1);
    }

    // Binarize input image accorting to determined threshold.
    binary.Filter(Original, Result, nbCPU);
  }

  /**
   * 3D Moment Thresholding
   * @param source DV source
   * @param nbCPU number of CPU for multithreading
   * @return 
   */
  public DV Filter(DV source, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  /**
   * 3D Moment Thresholding 
   * @param source input DV
   * @param result output DV.
   * @param nbCPU 
   */
  @Override
  public void Filter(DV source, DV result, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  /**
   * Get threashold array
   * @return 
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
