/*
 * Thresholds each channel at the floor of its histogram's mean level and binarizes the image
 * through a Binary filter. Every BufferedImage overload reaches the four-argument Filter, and the
 * shorter ones reuse the forbidden value stored by the last call. That method rejects unsupported
 * types first, refills the shared histogram, rewrites the threshold array kept for getThresholds,
 * and passes each threshold plus one to binary. The DV, border-size and Clone methods throw, and
 * parameters are ignored.
 */
package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

public class MeanThresholding implements ImageThresholder {

  private Binary binary = new Binary();
  private Histogram histogram = new Histogram();
  /**
   * Per-channel thresholds from the last Filter call, null until the first one, and reused while
   * the channel count stays the same.
   */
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
    // Sets the bin count to 256 for 8-bit types or 65536 for 16-bit gray; any other type throws
    // before any state changes.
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
      double sum = 0.0f;
      double tot = 0.0f;
      for (int i = 0; i < MAX; i++) {
        tot += data[i];
        // The product is computed in double before being added, so a 16-bit bin index times a
        // large count cannot overflow.
        sum += ((double) i * data[i]);
      }
      // Example: 5 pixels at 10 and 5 at 31 give 205 / 10 = 20.5, which is stored as 20 and passed
      // to binary as 21. An empty histogram gives 0 / 0 = NaN, which the int cast turns into 0.
      threshold[c] = (int) Math.floor(sum / tot);
    }
    // With more than one band, the first three thresholds are passed, each plus one.
    if (channel == 1) {
      binary.setThreshold(threshold[0] + 1);
    } else {
      binary.setThreshold(threshold[0] + 1, threshold[1] + 1, threshold[2] + 1);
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
