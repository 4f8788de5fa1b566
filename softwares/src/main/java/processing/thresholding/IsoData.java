/*
 * Computes one threshold per channel from the image histogram and then binarizes the image through
 * a Binary filter. For each channel it takes the first candidate level that equals the rounded
 * midpoint of the mean levels below and above it. Every BufferedImage overload reaches the
 * four-argument Filter, and the shorter ones reuse the forbidden value stored by the last call.
 * That method checks the type, refills the shared histogram, rewrites the threshold array kept for
 * getThresholds, and passes each threshold plus one to binary. The DV, border-size and Clone
 * methods throw, and parameters are ignored.
 */
package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

public class IsoData implements ImageThresholder {

  private Binary binary = new Binary();
  private Histogram histogram = new Histogram();
  /**
   * Per-channel thresholds from the last Filter call, null until the first one. The array is
   * reused while the channel count stays the same.
   */
  private int[] threshold = null;
  /**
   * Used by the overloads that take no forbidden value; starts at -1 and is replaced by every
   * four-argument call.
   */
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

    // ----------------------------------------
    // Histogram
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

    // ----------------------------------------
    // IsoData for each channel
    int g;
    long l, h;
    for (int c = 0; c < channel; c++) {
      int[] data = histogram.getValues(c);
      // The search starts just past the first non-empty bin above 0, so bin 0 is skipped; if no
      // such bin exists, g stays 0.
      g = 0;
      // -------------------
      // Find the start point 
      for (int i = 1; i < MAX; i++) {
        if (data[i] > 0) {
          g = i + 1;
          break;
        }
      }
      // Tries each candidate g upward; bin g belongs to neither side, and l and h become truncated
      // integer means. Example: 5 pixels at 10 and 5 at 30 start g at 11 and keep l = 10 and h =
      // 30 until g reaches 20, where round(40 / 2.0) = 20 ends the loop with threshold 20.
      while (true) {
        l = 0;
        int totl = 0;
        for (int i = 0; i < g; i++) {
          totl = totl + data[i];
          l = l + ((long) data[i] * (i));
        }
        h = 0;
        int toth = 0;
        for (int i = g + 1; i < MAX; i++) {
          toth += data[i];
          h += ((long) data[i] * i);
        }
        // A side with no pixels has no mean, so that candidate is skipped and g moves on.
        if (totl > 0 && toth > 0) {
          l /= totl;
          h /= toth;
          if (g == (int) Math.round((l + h) / 2.0)) {
            break;
          }
        }
        g++;
        if (g > MAX - 1) {
          threshold[c] = -1;
          break;
        }
      }
      // -------------------
      threshold[c] = g;
    }

    // Binary receives each threshold plus one; with more than one band, the first three thresholds
    // are passed.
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

  /**
   * Returns the internal array itself, which is null before any Filter call.
   */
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
