package characterization.textures.statisticalmatrices.thibaultmatrices.glglzm;

import characterization.ComputableFeatures;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.StructuringElement;
import morphology.levelings.Leveling;

import processing.reducer.ColorReducer;

/**
 * Texture features of the gray level / geodesic length zone matrix; every feature is normalised by
 * Sum, the count of zones in the matrix.
 */
public class GlglzmFeatures
    extends GrayLevelGeodesicLengthZoneMatrix implements ComputableFeatures {
  /** The computed features. */
  private final double[] Features = new double[13];
  /** Attributes of the matrix, i.e. the sum of its coefficients. */
  private double Sum = 0;
  /** The features names. */
  private final String[] FeaturesNames = {
      "SRE", "LRE",
      "GLNU", "RLNU",
      "RP", "LGLRE",
      "HGLRE", "SRLGLE",
      "SRHLGE", "LRLGLE",
      "LRHGLE", "VAR1",
      "VAR2"};

  /** {@inheritDoc}. */
  @Override
  public synchronized void Kill() {
    throw new UnsupportedOperationException("Method not implemented (yet).");
  }

  /**
   * Compute the matrix, and then features.
   *
   * @param Image input image
   * @param mask user's mask
   * @param nbGrayLevel number of gray levels
   * @param nbLength number of run lengths
   * @param FixedSize true indicates the number of length is fixed, false the size
   *            of the last column
   * @param reducer color reducer
   * @param leveling the morphological leveling
   * @param ForbiddenValue specify the prohibited value (-1 if not used)
   * @param EightConnex true indicates 8 connex elements detection, 4 connex else
   * @param se the structuring element (which can not be of cross type)
   * @param nbCPU number of CPU for multi-threading capabilities
   */
  public void Compute(BufferedImage Image,
                      BufferedImage mask, int nbGrayLevel, int nbLength, boolean FixedSize,
                      ColorReducer reducer, Leveling leveling,
                      int ForbiddenValue, boolean EightConnex,
                      StructuringElement se, int nbCPU) {
    if (!ImageTools.isGrayLevel(Image)) {
      throw
          new IllegalArgumentException("Only gray level images supported.");
    }
    this.FillMatrix(Image, mask, nbGrayLevel, nbLength, FixedSize,
                    reducer, leveling, ForbiddenValue, EightConnex, se, nbCPU);
    this.ComputeFeatures();
  }

  /**
   * Compute the Matrix, and then features.
   *
   * @param list the list of image derived from a vignette
   * @param se the structuring element
   */
  public void Compute(List<BufferedImage> list, StructuringElement se) {
    this.FillMatrix(list, se);
    this.ComputeFeatures();
  }

  /**
   * Compute features.
   */
  private void ComputeFeatures() {
    // Reset before summing, since the same object is reused for each image of a stack; an empty
    // matrix leaves Sum at zero and most features NaN or infinite.
    this.Sum = 0;
    // Bounds use Width, the column count, which in the variable size mode can differ from
    // nbLength.
    for (int y = 0; y < this.nbGrayLevel; ++y) {
      for (int x = 0; x < this.Width; ++x) {
        this.Sum += this.matrix[y][x];
      }
    }
    // Order must match FeaturesNames: index 0 is SRE, 11 and 12 the two variances.
    this.Features[0] = SSE();
    this.Features[1] = LSE();
    this.Features[2] = GLNU();
    this.Features[3] = SLNU();
    this.Features[4] = SP();
    this.Features[5] = LGLSE();
    this.Features[6] = HGLSE();
    this.Features[7] = SSLGLE();
    this.Features[8] = SSHGLE();
    this.Features[9] = LSLGLE();
    this.Features[10] = LSHGLE();
    this.Features[11] = VAR1();
    this.Features[12] = VAR2();
  }

  /**
   * Compute features (shape) from a stack of image.
   *
   * @param Image set of images (a 3D image)
   * @param mask user's mask
   * @param nbGrayLevel number of gray levels
   * @param nbLength the number of run length
   * @param FixedSize true indicates the number of length is fixed, false the size
   *            of the last column
   * @param reducer color reducer
   * @param leveling the morphological leveling
   * @param ForbiddenValue specify the prohibited value (-1 if not used)
   * @param EightConnex true to indicate that the 8-connectivity is used, false for the 4
   * @param se the structuring element
   * @param nbCPU number of CPU's to use
   */
  public void ComputeFromStack(
      BufferedImage[] Image, BufferedImage[] mask,
      int nbGrayLevel, int nbLength, boolean FixedSize, ColorReducer reducer,
      Leveling leveling, int ForbiddenValue, boolean EightConnex,
      StructuringElement se, int nbCPU) {
    // Counts per feature how many slices gave NaN, so those slices are left out of that feature's
    // average.
    int[] nbNanF1 = new int[this.Features.length]; // the number of NaN values
    double[] F1 = new double[this.Features.length];
    for (int i = 0; i < Image.length; ++i) {
      // Each call overwrites Features, so the per slice values are read right after it.
      this.Compute(Image[i], mask[i], nbGrayLevel, nbLength, FixedSize,
                   reducer, leveling, ForbiddenValue, EightConnex, se, nbCPU);
      for (int j = 0; j < F1.length; ++j) {
        if (Double.isNaN(Features[j])) {
          ++nbNanF1[j];
        } else {
          F1[j] += this.Features[j];
        }
      }
    }
    for (int j = 0; j < F1.length; ++j) {
      // Mean over non NaN slices only; if every slice is NaN the divisor is zero and the result
      // stays NaN or infinite.
      this.Features[j] = F1[j] / (Image.length - nbNanF1[j]);
    }
    F1 = null;
    nbNanF1 = null;
  }

  /**
   * Compute the Short Run Emphasis.
   *
   * @return the Short Run Emphasis
   */
  private double SSE() {
    double sse = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int s = 0; s < this.Width; ++s) {
        // Column s holds lengths of class s + 1, so weights start at 1 and never divide by zero;
        // e.g. a zone in column 2 adds 1/9.
        sse += this.matrix[n][s] / Math.pow(s + 1, 2);
      }
    }
    return sse / this.Sum;
  }

  /**
   * Compute Long Run Emphasis.
   *
   * @return the Long Run Emphasis
   */
  private double LSE() {
    double lse = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int s = 0; s < this.Width; ++s) {
        // Weight grows with the square of the length class: column 2 adds 9 times the count.
        lse += this.matrix[n][s] * Math.pow(s + 1, 2);
      }
    }
    return lse / this.Sum;
  }

  /**
   * Compute Gray Level Nonuniformity.
   *
   * @return the Gray Level Nonuniformity
   */
  private double GLNU() {
    double glnu = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      double v = 0;
      for (int s = 0; s < this.Width; ++s) {
        v += this.matrix[n][s];
      }
      // Squared row total per gray level; large when zones concentrate on few gray levels.
      glnu += v * v;
    }
    return glnu / this.Sum;
  }

  /**
   * Compute Run Length Nonunifornity.
   *
   * @return the Run Length Nonunifornity
   */
  private double SLNU() {
    double slnu = 0;
    for (int s = 0; s < this.Width; ++s) {
      double v = 0;
      for (int n = 0; n < this.nbGrayLevel; ++n) {
        v += this.matrix[n][s];
      }
      // Squared column total per length class; large when zones concentrate on few lengths.
      slnu += v * v;
    }
    return slnu / this.Sum;
  }

  /**
   * Compute Run Percentage.
   *
   * @return the Run Percentage
   */
  private double SP() {
    double sp = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int s = 0; s < this.Width; ++s) {
        // Denominator is the count weighted by length class; e.g. 3 zones in column 0 and 1 in
        // column 1 give 4 / 5 = 0.8.
        sp += ((s + 1) * this.matrix[n][s]);
      }
    }
    // Inverse of the other features: Sum over the weighted total, so an empty matrix gives 0 / 0.
    return this.Sum / sp;
  }

  /**
   * Compute Low Gray Level Zone Emphasis.
   *
   * @return the Low Gray Level Zone Emphasis
   */
  private double LGLSE() {
    double lglse = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int s = 0; s < this.Width; ++s) {
        // Row n stands for gray level n + 1, so row 0 weighs 1 and row 3 weighs 1/16.
        lglse += this.matrix[n][s] / Math.pow(n + 1, 2);
      }
    }
    return lglse / this.Sum;
  }

  /**
   * Compute High Gray Level Zone Emphasis.
   *
   * @return the High Gray Level Zone Emphasis
   */
  private double HGLSE() {
    double hglse = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int s = 0; s < this.Width; ++s) {
        hglse += this.matrix[n][s] * Math.pow(n + 1, 2);
      }
    }
    return hglse / this.Sum;
  }

  /**
   * Compute Short Run Low Gray Level Zone Emphasis.
   *
   * @return the Short Run Low Gray Level Zone Emphasis
   */
  private double SSLGLE() {
    double sslgle = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int s = 0; s < this.Width; ++s) {
        sslgle += this.matrix[n][s]
                  / (Math.pow(n + 1, 2) * Math.pow(s + 1, 2));
      }
    }
    return sslgle / this.Sum;
  }

  /**
   * Compute Short Run High Gray Level Zone Emphasis.
   *
   * @return the Short Run High Gray Level Zone Emphasis
   */
  private double SSHGLE() {
    double sshgle = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int s = 0; s < this.Width; ++s) {
        // Cast to double so the ratio is not truncated by integer division, e.g. 3 / 2 gives 1.5,
        // not 1.
        sshgle += this.matrix[n][s] * Math.pow(((double) (n + 1)) / (s + 1), 2);
      }
    }
    return sshgle / this.Sum;
  }

  /**
   * Compute Long Run Low Gray Level Zone Emphasis.
   *
   * @return the Long Run Low Gray Level Zone Emphasis
   */
  private double LSLGLE() {
    double lslgle = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int s = 0; s < this.Width; ++s) {
        // Same cast as above, with length over gray level.
        lslgle += this.matrix[n][s] * Math.pow(((double) (s + 1)) / (n + 1), 2);
      }
    }
    return lslgle / this.Sum;
  }

  /**
   * Compute Long Run High Gray Level Zone Emphasis.
   *
   * @return the Long Run High Gray Level Zone Emphasis
   */
  private double LSHGLE() {
    double lshgle = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int s = 0; s < this.Width; ++s) {
        lshgle += this.matrix[n][s] * Math.pow(n + 1, 2) * Math.pow(s + 1, 2);
      }
    }
    return lshgle / this.Sum;
  }

  /**
   * Compute the Gray Level Variance.
   *
   * @return Variance in Gray Level
   */
  private double VAR1() {
    double var1 = 0, mean = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int l = 0; l < this.Width; ++l) {
        // Here gray level index n starts at 0, unlike the emphasis features which use n + 1.
        mean += n * this.matrix[n][l];
      }
    }
    mean /= this.Sum;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int l = 0; l < this.Width; ++l) {
        var1 += this.matrix[n][l] * Math.pow(n - mean, 2);
      }
    }
    // Square root is taken, so the value is a standard deviation rather than a variance.
    return Math.sqrt(var1 / this.Sum);
  }

  /**
   * Compute the Run Length Variance.
   *
   * @return the Run Length Variance
   */
  private double VAR2() {
    double var2 = 0, mean = 0;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int l = 0; l < this.Width; ++l) {
        // Length index l starts at 0, so the first length column contributes nothing to the mean.
        mean += l * this.matrix[n][l];
      }
    }
    mean /= this.Sum;
    for (int n = 0; n < this.nbGrayLevel; ++n) {
      for (int l = 0; l < this.Width; ++l) {
        var2 += this.matrix[n][l] * Math.pow(l - mean, 2);
      }
    }
    return Math.sqrt(var2 / this.Sum);
  }

  /** {@inheritDoc} */
  @Override
  public double[] Features() {
    // Returns the internal array, so later Compute calls change what the caller holds.
    return this.Features;
  }

  /** {@inheritDoc} */
  @Override
  public double Feature(int i) {
    return this.Features[i];
  }

  /** {@inheritDoc} */
  @Override
  public String[] FeaturesNames() {
    return this.FeaturesNames;
  }

  /** {@inheritDoc} */
  @Override
  public void Compute(BufferedImage Image, BufferedImage mask, int ForbiddenValue, int nbCPU) {
    throw new Error("Method not yet implemented.");
  }

  /** {@inheritDoc} */
  @Override
  public void Compute(DV dv, int nbCPU) {
    throw new IllegalStateException("Method not implemented (yet).");
  }

  /** {@inheritDoc} */
  @Override
  public void Parameters(Object... parameters) {
  }
}
