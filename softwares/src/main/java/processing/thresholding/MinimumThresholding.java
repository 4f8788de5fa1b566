package processing.thresholding;

import arrays.ArrayConverter;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

/**
 * This class Minimum Iterative selection thresholding
 *
 */
public class MinimumThresholding implements ImageThresholder{

  private Binary binary = new Binary();
  private Histogram histogram = new Histogram();
  private int[] threshold = null;
  private int ForbiddenValue = -1;

  /**
   * Constructor
   */
  public MinimumThresholding() {}

  /**
   * Minimum Thresholding from the BufferedImage of the image
   * @param source : BufferedImage 
   * @param nbCPU : Number of used threads.
   * @return an image with an Minimum Thresholding
   */
  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    return Filter(source, ForbiddenValue, nbCPU);
  }

  /**
   * Minimum Thresholding of image.
   * @param source Image to threshold.
   * @param ForbiddenValue value to ignore for the calculation of the thresholds
   * @param nbCPU number of CPU for the multithreading.
   * @return a Minimum thresholded image
   */
  @Override
  public BufferedImage Filter(BufferedImage source, int ForbiddenValue, int nbCPU) {
    BufferedImage result = ImageNew.SameBinary(source);
    Filter(source, result, ForbiddenValue, nbCPU);
    return result;
  }

  /**
   * Minimum Thresholding on BufferedImage, result returned in the target BufferedImage.
   * @param Original : BufferedImage to filter.
   * @param Result : BufferedImage containing the result.
   * @param nbCPU : Number of used threads.
   */
  @Override
  public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
    Filter(Original, Result, ForbiddenValue, nbCPU);
  }

  /**
   * Minimum Thresholding of image.
   * @param Original Image to threshold.
   * @param Result the Minimum thresholded image
   * @param ForbiddenValue value to ignore for the calculation of the thresholds
   * @param nbCPU number of CPU for the multithreading.
   */
  @Override
  public void Filter(final BufferedImage Original, final BufferedImage Result, final int ForbiddenValue, final int nbCPU) {
    final int channel = Original.getRaster().getNumBands();
    final int MAX;
    switch (Original.getType()) {
      case BufferedImage.TYPE_INT_RGB:
      case BufferedImage.TYPE_INT_BGR:
      case BufferedImage.TYPE_3BYTE_BGR:
      case BufferedImage.TYPE_BYTE_GRAY:
        MAX = 255;
        break;
      case BufferedImage.TYPE_USHORT_GRAY:
        MAX = 65535;
        break;
      default:
        throw new IllegalArgumentException("Image type not supported.");
    }

    // The array is reused across calls and only reallocated when the band count changes, so
    // getThresholds returns the same array object that this call overwrites.
    if (threshold == null || threshold.length != channel) {
      threshold = null;
      threshold = new int[channel];
    }
    // Each threshold starts at -1, meaning no threshold was found; a channel keeps -1 when no
    // local minimum exists.
    Arrays.fill(threshold, -1);

    this.ForbiddenValue = ForbiddenValue;

    histogram.Fill(Original, ForbiddenValue);

    for (int c = 0; c < channel; c++) {
      
      int iter = 0;
      threshold[c] = -1;
      
      // The histogram is copied to doubles so that smoothing can produce fractional bin values.
      double[] iHisto = ArrayConverter.IntToDouble(histogram.getValues(c));
      double[] tHisto = new double[iHisto.length];

      // The histogram is smoothed until it has exactly two strict local maxima. The loop indexes
      // up to MAX, so the histogram must hold MAX + 1 bins.
      while (!bimodalTest(iHisto)) {
        // smooth with a 3-point running mean filter
        for (int i = 1; i < MAX ; ++i) {
          tHisto[i] = (iHisto[i - 1] + iHisto[i] + iHisto[i + 1]) / 3;
        }
        // The end bins average only two neighbours but still divide by 3, so each pass shrinks the
        // edge values.
        tHisto[0] = (iHisto[0] + iHisto[1]) / 3;
        tHisto[MAX] = (iHisto[MAX - 1] + iHisto[MAX]) / 3;
        System.arraycopy(tHisto, 0, iHisto, 0, iHisto.length);
        iter++;
        // A flat or single-peaked histogram may never become bimodal, so the loop is capped and
        // fails instead of spinning.
        if (iter > 10000) {
          throw new IllegalStateException("Minimum: threshold not found after 10000 iterations.");
        }
      }

      // The threshold is the minimum between the two peaks.
      for (int i = 1; i < MAX; ++i) {
        // The first strict descent followed by a non-rise is the valley between the two peaks; a
        // later one can be the start of the empty bins past the upper peak.
        if (iHisto[i - 1] > iHisto[i] && iHisto[i + 1] >= iHisto[i]) {
          threshold[c] = i;
          break;
        }
      }
    }

    if (channel == 1) {
      // The binarizer gets threshold + 1, so the valley bin itself falls on the lower side; a
      // channel with no threshold (-1) becomes 0.
      binary.setThreshold(threshold[0] + 1);
    } else {
      // Anything that is not single-band is treated as three bands; other band counts would break
      // here.
      binary.setThreshold(threshold[0] + 1, threshold[1] + 1, threshold[2] + 1);
    }

    // Binarize input image accorting to determined threshold.
    binary.Filter(Original, Result, nbCPU);
  }

  /**
   * Test for bimodality for Minimum thresholding
   * @param y : histogramme of the image
   * @return true or false
   */
  boolean bimodalTest(double[] y) {
    // A mode is a bin strictly greater than both neighbours, so flat-topped peaks are not counted
    // and the end bins are never modes.
    boolean b = false;
    int modes = 0;

    final int len = y.length;
    for (int k = 1; k < len - 1; k++) {
      if (y[k - 1] < y[k] && y[k + 1] < y[k]) {
        modes++;
        // This returns early once a third mode is seen, since the answer can only be false.
        if (modes > 2) {
          return false;
        }
      }
    }

    if (modes == 2) {
      b = true;
    }
    return b;
  }

  /**
   * 3D Minimum Thresholding
   * @param source DV source
   * @param nbCPU number of CPU for multithreading
   * @return 
   */
  public DV Filter(DV source, int nbCPU) {
    throw new UnsupportedOperationException("Empty method, not implemented (yet)");
  }

  /**
   * 3D Minimum Thresholding 
   * @param source input DV
   * @param result output DV.
   * @param nbCPU 
   */
  @Override
  public void Filter(DV source, DV result, int nbCPU) {
    throw new UnsupportedOperationException("Empty method, not implemented (yet)");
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
