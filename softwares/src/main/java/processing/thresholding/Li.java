/*
 * Computes one threshold per channel from the image histogram and then binarizes the image through
 * a Binary filter. It starts from the mean level and repeats a log-mean formula until the estimate
 * stops moving. Every BufferedImage overload reaches the four-argument Filter, and the shorter
 * ones reuse the forbidden value stored by the last call. That method refills the shared
 * histogram, resets the threshold array kept for getThresholds, runs one of two loops chosen by
 * image type, and passes each threshold plus one to binary. The DV, border-size and Clone methods
 * throw, and parameters are ignored.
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

public class Li implements ImageThresholder {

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

    // The loop ends once new and old estimates differ by at most this. Every estimate after the
    // first is an integer, so later passes end only when two estimates agree exactly.
    double tolerance = 0.5;

    if ((threshold == null) || (threshold.length != channel)) {
      threshold = null;
      threshold = new int[channel];
    }
    Arrays.fill(threshold, -1);

    this.ForbiddenValue = ForbiddenValue;
    histogram.Fill(Original, ForbiddenValue);

    // The type is checked only after the histogram is filled and the thresholds are reset, so an
    // unsupported type throws with those already changed.
    switch (Original.getType()) {
      case BufferedImage.TYPE_3BYTE_BGR:
      case BufferedImage.TYPE_4BYTE_ABGR:
      case BufferedImage.TYPE_BYTE_GRAY:
        for (int c = 0; c < channel; c++) {
          int[] data = histogram.getValues(c);

          // The AF.Integral result is the pixel count that divides each term of the mean; bin 0 is
          // left out of the sum because it adds nothing.
          int num_pixels = (int) AF.Integral(data);

          double mean = 0.0;
          for (int ih = 1; ih < data.length; ih++) {
            mean += (double) (ih * data[ih]) / num_pixels;
          }

          double new_thresh = mean;

          double old_thresh;
          int num_back;
          double mean_back;
          int num_obj;
          double mean_obj;

          do {
            old_thresh = new_thresh;
            // The stored threshold is the rounded previous estimate t, which puts bins 0..t in the
            // background and t+1 upward in the object. On exit it is the value from which the last
            // means were computed.
            threshold[c] = (int) (old_thresh + 0.5);

            // Calculate the means of background and object pixels
            // Background
            num_back = (int) AF.Integral(data, 0, threshold[c] + 1);
            mean_back = 0.0;
            for (int ih = 0; ih <= threshold[c]; ih++)
            {
              mean_back += (double) (ih * data[ih]) / num_back;
            }

            // Object
            num_obj = (int) AF.Integral(data, (threshold[c] + 1), data.length);
            mean_obj = 0.0;
            for (int ih = (threshold[c] + 1); ih < data.length; ih++) {
              mean_obj += (double) (ih * data[ih]) / num_obj;
            }

            // Calculate the new threshold
            double temp = (mean_back - mean_obj) / (Math.log(mean_back) - Math.log(mean_obj));
            // The new estimate is (mean_back - mean_obj) / (ln mean_back - ln mean_obj), rounded
            // half away from zero. Example: 5 pixels at 10 and 5 at 30 give mean 20, then means 10
            // and 30, so temp = -20 / -1.0986 ≈ 18.2, giving 18. The next pass at 18 yields 18
            // again and stores 18.
            if (temp < 0) {
              new_thresh = (int) (temp - 0.5);
            } else {
              new_thresh = (int) (temp + 0.5);
            }
            //    Stop the iterations when the difference between the
            // new and old threshold values is less than the tolerance
          } while (Math.abs(new_thresh - old_thresh) > tolerance); // End of do-while
        }
        break;
      case BufferedImage.TYPE_USHORT_GRAY:
        // Same loop as the 8-bit branch, except that each bin index is widened to long before it
        // is multiplied by its count. In int, 65535 times a count of 32769 or more would overflow.
        for (int c = 0; c < channel; c++) {
          int[] data = histogram.getValues(c);

          int num_pixels = (int) AF.Integral(data);

          double mean = 0.0;
          for (int ih = 1; ih < data.length; ih++) {
            mean += (double) (((long) ih) * data[ih]) / num_pixels;
          }

          double new_thresh = mean;

          double old_thresh;
          int num_back;
          double mean_back;
          int num_obj;
          double mean_obj;

          do {
            old_thresh = new_thresh;
            threshold[c] = (int) (old_thresh + 0.5);

            // Calculate the means of background and object pixels
            // Background
            num_back = (int) AF.Integral(data, 0, threshold[c] + 1);
            mean_back = 0.0;
            for (int ih = 0; ih <= threshold[c]; ih++)
            {
              mean_back += (double) (((long) ih) * data[ih]) / num_back;
            }

            // Object
            num_obj = (int) AF.Integral(data, (threshold[c] + 1), data.length);
            mean_obj = 0.0;
            for (int ih = (threshold[c] + 1); ih < data.length; ih++) {
              mean_obj += (double) (((long) ih) * data[ih]) / num_obj;
            }

            // Calculate the new threshold
            double temp = (mean_back - mean_obj) / (Math.log(mean_back) - Math.log(mean_obj));
            if (temp < 0) {
              new_thresh = (int) (temp - 0.5);
            } else {
              new_thresh = (int) (temp + 0.5);
            }
            //    Stop the iterations when the difference between the
            // new and old threshold values is less than the tolerance
          } while (Math.abs(new_thresh - old_thresh) > tolerance); // End of do-while
        }
        break;
      default:
        throw new IllegalArgumentException("Image type not supported (yet).");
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
