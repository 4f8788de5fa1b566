package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import measures.histogram.Histogram;

/**
 * This class Otsu thresholding
 *
 */
public class Otsu implements ImageThresholder {

  // Binary filter used to binarize image
  protected Binary binary = new Binary();
  // Threshold of image, a value of -1 mean no threshold was found for this channel
  protected int[] Threshold = {-1, -1, -1};
  private int ForbiddenValue = -1;

  /**
   * Otsu filter for computing threshold
   * @param source input image
   * @return a thresholded binary image
   */
  public BufferedImage Filter(BufferedImage source) {
    // This path ignores any forbidden value set later; it uses whatever ForbiddenValue the last
    // four-argument Filter stored, or -1.
    return binary.Filter(source, ComputeThreshold(source));
  }
  
  /**
   * Otsu Thresholding from the BufferedImage of the image
   * @param source : BufferedImage 
   * @param nbCPU : Number of used threads.
   * @return BufferedImage binarized.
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
   * Otsu Thresholding of image.
   * @param Original Image to threshold.
   * @param Result the Otsu thresholded image
   * @param ForbiddenValue value to ignore for the calculation of the thresholds
   * @param nbCPU number of CPU for the multithreading.
   */
  @Override
  public void Filter(final BufferedImage Original, final BufferedImage Result, final int ForbiddenValue, final int nbCPU) {
    // Compute threshold
    this.ForbiddenValue = ForbiddenValue;
    // Only the first entry is written, because this path handles a single band.
    Threshold[0] = ComputeThreshold(Original);
    // Binarize input image accorting to determined threshold.
    binary.Filter(Original, Threshold[0], Result, nbCPU);
  }

  /**
   * Compute Otsu threshold from image
   * @param source
   * @return the Otsu threshold of source
   */
  public int ComputeThreshold(BufferedImage source) {
    double sigmaMax = 0;
    double sigma;
    int MAX;
    int i = 0;
    double v1 = 0;
    double v2 = 0;
    int indexOfBestThreshold = 0;
    GrayLevel C1;
    GrayLevel C2;
    float fullMu = 0;
    
    switch (source.getType()) {
      case BufferedImage.TYPE_INT_RGB:
      case BufferedImage.TYPE_INT_BGR:
      case BufferedImage.TYPE_3BYTE_BGR:
      case BufferedImage.TYPE_BYTE_GRAY:
        // MAX is the number of candidate splits. GrayLevel only accepts grey types, so the colour
        // cases here still throw in its constructor.
        MAX = 255;
        break;
      case BufferedImage.TYPE_USHORT_GRAY:
        MAX = 65535;
        break;
      default:
        throw new IllegalArgumentException("Image type not supported.");
    }

    // C1 starts as the first bin only; C2 covers bins 2..MAX by histogram index, offset by one
    // from the grey level.
    C1 = new GrayLevel(source, ForbiddenValue, true);
    C2 = new GrayLevel(source, ForbiddenValue, false);

    // The global mean is the omega-weighted mean of both classes, computed once. Class means use
    // 1-based levels, so this mean is shifted by one too.
    fullMu = C1.getOmega() * C1.getMu() + C2.getOmega() * C2.getMu();
    //each iteration defines a new threshold between C1 & C2
    for (i = 0; i < MAX; ++i) {
      v1 = C1.getMu() - fullMu;
      v2 = C2.getMu() - fullMu;
      //weighted variance
      sigma = C1.getOmega() * v1 * v1 + C2.getOmega() * v2 * v2;
      if (sigma > sigmaMax) {
        sigmaMax = sigma;
        indexOfBestThreshold = C1.getThreshold();//new best threshold...
      }
      // Both classes advance one bin per step, so their boundary stays shared. Each step rescans
      // the histogram, which costs O(MAX²) overall.
      C1.addToEnd();
      C2.removeFromBeginning();
    }

    C1 = null;
    C2 = null;

    return indexOfBestThreshold;
  }
  
  /**
   * A class of grey levels defined by a moving boundary index. It holds its own probability
   * histogram, built once per construction.
   */
  private class GrayLevel {

    protected float[] probabilityHistogram;
    public boolean probabilityHistogramDone = false;
    public int MAX;
    public int N;
    protected int index;
    protected float omega;
    protected float mu;
    protected Histogram histo = new Histogram();

    /**
     *
     * @param img
     * @param ForbiddenValue
     * @param first
     */
    public GrayLevel(BufferedImage img, int ForbiddenValue, boolean first) {

      switch (img.getType()) {
        case BufferedImage.TYPE_BYTE_GRAY:
          MAX = 256;
          break;
        case BufferedImage.TYPE_USHORT_GRAY:
          MAX = 65536;
          break;
        default:
          throw new IllegalArgumentException("Image type not supported.");
      }

      // Normalising by the full pixel count means that pixels excluded as forbidden make the
      // probabilities sum to less than 1.
      N = img.getWidth() * img.getHeight();

      if (!probabilityHistogramDone) {
        histo.Fill(img, ForbiddenValue);
        // Only band 0 is read, which matches the grey-only types accepted above.
        int[] histogram = histo.getValues(0);

        // Normalize histogram, that is make the sum of all bins equal to 1.
        probabilityHistogram = new float[MAX];
        for (int i = 0; i < MAX; i++) {
          probabilityHistogram[i] = (float) histogram[i] / N;
        }

        probabilityHistogramDone = true;
      }

      if (first) {
        //set index to the == 1st == bin
        index = 1;
        // Bin index-1 holds the probability, weighted by the 1-based level i. With a single bin,
        // the mean is 1 whenever omega is not zero.
        omega = probabilityHistogram[index - 1];
        if (omega == 0) {
          mu = 0;
        } else {
          mu = (probabilityHistogram[index - 1]) / omega;
        }
      } else {
        //set index to the == 2nd == bin 
        index = 2;
        omega = 0;
        mu = 0;
        for (int i = index; i <= MAX; ++i) {
          omega += probabilityHistogram[i - 1];
          mu += (probabilityHistogram[i - 1])*i;
        }
        if (omega == 0) {
          mu = 0;
        } else {
          mu = mu / omega;
        }
      }
    }

    /**
     * This moves the lower edge up by one and recomputes omega and mu over bins index-1..MAX-1.
     */
    public void removeFromBeginning() {

      index++;

      mu = 0;
      omega = 0;

      for (int i = index; i <= MAX; ++i) {
        omega += probabilityHistogram[i - 1];
        mu += i * (probabilityHistogram[i - 1]);
      }
      if (omega == 0) {
        mu = 0;
      } else {
        mu = mu / omega;
      }
    }

    /**
     * This extends the class up to index bins and recomputes over bins 0..index-1.
     */
    public void addToEnd() {

      index++;

      mu = 0;
      omega = 0;

      for (int i = 1; i <= index; ++i) {
        omega += probabilityHistogram[i - 1];
        mu += i * (probabilityHistogram[i - 1]);
      }
      if (omega == 0) {
        mu = 0;
      } else {
        mu = mu / omega;
      }
    }

    @Override
    public String toString() {
      StringBuilder ret = new StringBuilder(113); //about 113 characters...
      ret.append("Index : ").append(index).append("\n");
      ret.append("Mu : ").append(mu).append("\n");
      ret.append("Omega : ").append(omega).append("\n");

      return ret.toString();
    }

    public float getMu() {
      return mu;
    }

    public float getOmega() {
      return omega;
    }

    public int getThreshold() {
      return index;
    }
  }
  
  /**
   * 3D Otsu Thresholding
   * @param source DV source
   * @param nbCPU number of CPU for multithreading
   * @return 
   */
  public DV Filter(DV source, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  /**
   * 3D Otsu Thresholding 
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
    return Threshold;
  }

  /**
   * Get a specific threashold
   * @param channel
   * @return 
   */
  @Override
  public int getThreshold(int channel) {
    return Threshold[channel];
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
