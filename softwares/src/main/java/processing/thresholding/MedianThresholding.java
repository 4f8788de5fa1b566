/*
 * Thresholds each channel at the median level of its histogram and binarizes the image through a
 * Binary filter. The medians are passed to binary unchanged rather than plus one. Every
 * BufferedImage overload reaches the four-argument Filter, and the shorter ones reuse the
 * forbidden value stored by the last call. That method checks the type, refills the shared
 * histogram and rewrites the threshold array kept for getThresholds. The DV, border-size and Clone
 * methods throw, and parameters are ignored.
 */
package processing.thresholding;

import arrays.ArrayFeatures;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

public class MedianThresholding implements ImageThresholder {

  private final Binary binary = new Binary();
  private final Histogram histogram = new Histogram();
  /**
   * Per-channel thresholds from the last Filter call, null until the first one, and reused while
   * the channel count stays the same.
   */
  private int[] threshold = null;
  private int ForbiddenValue = -1;
  private final ArrayFeatures AF = new ArrayFeatures();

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

      // get median value
      int min = 0;
      int nb = 0;
      // half holds the full count from AF.Integral. The loop adds bins until the running count
      // reaches half of that, rounded down, leaving min one past that bin, or at MAX if the count
      // is never reached.
      int half = (int) AF.Integral(data);
      // Example: 5 pixels at 10 and 5 at 30 give a target of 5, which is reached when bin 10 is
      // added, so min ends at 11 and the stored threshold is 10. An empty histogram skips the loop
      // and stores -1.
      for (min = 0; ((nb < (half >> 1)) & (min < MAX)); nb += data[min++]);

      // Store median value as threshold
      threshold[c] = min - 1;

    }
    // Unlike the mean, Li and IsoData thresholders, the median goes to binary without adding one;
    // with more than one band, the first three are passed.
    if (channel == 1) {
      binary.setThreshold(threshold[0]);
    } else {
      binary.setThreshold(threshold[0], threshold[1], threshold[2]);
    }

    binary.Filter(Original, Result, nbCPU);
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
