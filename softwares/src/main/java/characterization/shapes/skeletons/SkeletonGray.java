package characterization.shapes.skeletons;

import arrays.ArrayFeatures;

import dv.DV;

import images.ImageConverter;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.histogram.Histogram;

import processing.thresholding.Binary;

/**
 * Compute the skeleton of gray scale objects represented by their luminance
 * level.
 * 
 * The image source is binarized with gradual thresholding. The skeleton is
 * initally computed on small objects. At each step, computed skeleton is merged
 * with previous intermediated result corresponding to smaller objects. After
 * each thinning, intermediated result object is cleaned to avoid too much
 * branches (pixels if intermediated result object have a number of neighbor
 * greater than 3 after thinning).
 * 
 * Intermediate result are binary images.
 * 
 */

public class SkeletonGray implements
// Extension
        ISkeleton
{
  // **************************************************
  // ATTRIBUTES
  // **************************************************
  private ISkeleton skeleton = null;
  private int maxiter = -1;
  private double percent = -1;
  private BufferedImage bin, skel, skelnew, resbin;
  private final Histogram histogram = new Histogram();
  private final Binary binary = new Binary();
  private final List<Coordinates> anchors = new ArrayList<>(113);
  private final ArrayFeatures AF = new ArrayFeatures();

  // **************************************************
  //
  // **************************************************
  public SkeletonGray(ISkeleton skeleton) {
    this.skeleton = skeleton;
  }

  // **************************************************
  // Extension
  // **************************************************
  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    final BufferedImage result = ImageNew.Same(source);
    this.Filter(source, result, nbCPU);
    return result;
  }

  @Override
  public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
    this.Filter(source, null, result, nbCPU);
  }

  @Override
  public BufferedImage Filter(BufferedImage image, List<Coordinates> anchors, int nbCPU) {
    final BufferedImage result =
        new BufferedImage(image.getWidth(), image.getHeight(),
            BufferedImage.TYPE_BYTE_BINARY);
    this.Filter(image, anchors, result, nbCPU);
    return result;
  }

  @Override
  public void Filter(BufferedImage source, List<Coordinates> anchors,
      BufferedImage result, int nbCPU) {
    // The percentage mode wins when both percent and maxiter are set. Parameters(...) sets only
    // one field per call, so an earlier value of the other field stays set.
    if (0 < this.percent) {
      this.Filter(source, anchors, this.percent, result, nbCPU);
    } else if (0 < this.maxiter) {
      this.Filter(source, anchors, this.maxiter, result, nbCPU);
    } else {
      throw new IllegalArgumentException(
          "Iteration max and percentage not defined => must define at least one.");
    }
  }

  /**
   * Runs the threshold sweep with a fixed number of skeleton passes. This calls
   * Parameters(itermax), so the instance remembers the value. It reuses working images between
   * calls, so one instance must not be used by several threads at once.
   */
  public void Filter(BufferedImage source, List<Coordinates> anchors,
      int itermax, BufferedImage result, int nbCPU) {

    if (!ImageTools.isGrayLevel(source)) {
      throw new IllegalArgumentException("Gray level image required.");
    }

    if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
      throw new IllegalArgumentException(
          "Image source and result have different type or dimension.");
    }

    final int maxneighbors = 3; // acceptable level of neighbor for the center
                                // pixel: more => waves " artifacts"

    // --------------------------------------------------
    // CHECK COMPATIBLE PARAMETERS
    // --------------------------------------------------
    this.Parameters(itermax);
    // --------------------------------------------------
    // SOME MEMORY ALLOCATION
    // --------------------------------------------------
    if (null == this.bin ||
        !ImageTools.areDimensionsAndTypeEqual(this.bin, source)) {
      this.bin =
          new BufferedImage(source.getWidth(), source.getHeight(),
              BufferedImage.TYPE_BYTE_BINARY);
      this.resbin =
          new BufferedImage(source.getWidth(), source.getHeight(),
              BufferedImage.TYPE_BYTE_BINARY);
      this.skel =
          new BufferedImage(source.getWidth(), source.getHeight(),
              BufferedImage.TYPE_BYTE_BINARY);
      this.skelnew =
          new BufferedImage(source.getWidth(), source.getHeight(),
              BufferedImage.TYPE_BYTE_BINARY);
    }
    final int width = source.getWidth();
    final int height = source.getHeight();
    // --------------------------------------------------
    // BEGIN
    // --------------------------------------------------
    this.histogram.Fill(source);
    final int hist[] = histogram.getValues(0);
    int maxthreshold = 0;
    int nbthreshold = 0;
    int minthreshold = hist.length;
    for (int i = 1; i < hist.length; i++) {
      if (0 < hist[i]) {
        nbthreshold += 1;
        if (i < minthreshold) {
          minthreshold = i;
        }
        if (maxthreshold < i) {
          maxthreshold = i;
        }
      }
    }
    // number of used thresholds between two skeleton computations
    final int nb = Math.max(1, nbthreshold / itermax);
    ImageOperations.Fill(this.resbin, 0);
    this.anchors.clear();
    // Thresholds run from the brightest level down, so each binarization keeps more pixels than
    // the last. Level 0 is never used, and an image holding only 0 leaves minthreshold above
    // maxthreshold, so the loop does not run and the result is all zero.
    for (int t = maxthreshold, n = nb; minthreshold <= t; t--) {
      if (hist[t] > 0) { // we test all decreasing threshold
        // The first used level always triggers because n starts at nb, and the last used level
        // always triggers so the final pass covers every nonzero pixel.
        if (nb == n || t == minthreshold) {
          this.binary.Filter(source, t, this.bin, nbCPU); // binarize image
                                                          // with a threshold
                                                          // of "t"
          // Skeleton of binarized image completed by old previous qualified
          // anchor points (small objects) union new coordinates anchors.
          this.AddAnchors(this.anchors, anchors, this.bin);
          // Anchors hold the pixels kept in the previous passes plus caller anchors lying on the
          // current mask, so the skeleton of brighter objects is kept as the mask grows.
          this.skeleton.Filter(this.bin, this.anchors, this.skel, nbCPU);
          // --------------------------------------------------
          // TRY TO CLEAN THREASHOLDS WHICH DO NOT FIT THE OBJECT
          // --------------------------------------------------
          // checking neighborhood
          ImageNew.Copy(this.skel, this.skelnew); // nouveau
                                                  // skeleton
                                                  // objet clean
          int count;
          // Border rows and columns are skipped so the 3x3 reads stay inside the raster; border
          // skeleton pixels are never removed here.
          for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
              // for each point in the Skeleton
              if (this.skel.getRaster().getSample(x, y, 0) != 0) {
                count = 0;
                for (int i = -1; i <= 1; i++) {
                  for (int j = -1; j <= 1; j++) {
                    if ((i == 0) || (j == 0)) {// Only the diagonal
                                               // neighbours are counted
                    } else {
                      if (this.skel.getRaster().getSample(x + i, y + j, 0) != 0) {
                        count++; // how many neighbors
                      }
                    }
                  }
                }
                // deal with coordinates not in old list and with too much
                // neighborhood.
                if ((maxneighbors < count) &&
                    (0 == this.resbin.getRaster().getSample(x, y, 0))) {
                  this.skelnew.getRaster().setSample(x, y, 0, 0);
                }
              }
            }
          }
          // resbin carries the running result into the next pass and also defines which pixels are
          // protected there.
          ImageNew.Copy(this.skelnew, this.resbin);
          this.anchors.clear();
          ImageConverter.ImageToListOfPoints(this.resbin, this.anchors);
          // Paired with the decrement below, this makes n equal nb - 1 after a pass, so the next
          // pass comes nb used levels later.
          n = nb;
        }
        // count down the thresholds until the next skeleton computation
        n = (0 == --n) ? nb : n;
      }
    }
    // This is to remove non object, which has appeared during algorithm
    ImageNew.Copy(source, result);
    // Output keeps source gray values only on skeleton pixels and zero elsewhere.
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (0 == this.resbin.getRaster().getSample(x, y, 0)) {
          result.getRaster().setSample(x, y, 0, 0);
        }
      }
    }
    // --------------------------------------------------
    // END
    // --------------------------------------------------
  }// Filter

  /**
   * Same sweep as the iteration version, but a skeleton pass runs each time the cumulative pixel
   * share from the brightest level crosses another multiple of percentage.
   */
  public void Filter(BufferedImage source, List<Coordinates> anchors,
      double percentage, BufferedImage result, int nbCPU) {

    if (!ImageTools.isGrayLevel(source)) {
      throw new IllegalArgumentException("Gray level image required.");
    }

    if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
      throw new IllegalArgumentException(
          "Image source and result have different type or dimension.");
    }

    final int maxneighbors = 3; // acceptable level of neighbor for the center
                                // pixel: more => waves " artifacts"

    // --------------------------------------------------
    // CHECK COMPATIBLE PARAMETERS
    // --------------------------------------------------
    this.Parameters(percentage);
    // --------------------------------------------------
    // SOME MEMORY ALLOCATION
    // --------------------------------------------------
    if (null == this.bin ||
        !ImageTools.areDimensionsAndTypeEqual(this.bin, source)) {
      this.bin =
          new BufferedImage(source.getWidth(), source.getHeight(),
              BufferedImage.TYPE_BYTE_BINARY);
      this.resbin =
          new BufferedImage(source.getWidth(), source.getHeight(),
              BufferedImage.TYPE_BYTE_BINARY);
      this.skel =
          new BufferedImage(source.getWidth(), source.getHeight(),
              BufferedImage.TYPE_BYTE_BINARY);
      this.skelnew =
          new BufferedImage(source.getWidth(), source.getHeight(),
              BufferedImage.TYPE_BYTE_BINARY);
    }
    final int width = source.getWidth();
    final int height = source.getHeight();
    // --------------------------------------------------
    // BEGIN
    // --------------------------------------------------
    this.histogram.Fill(source, 0);
    final int hist[] = histogram.getValues(0);
    // Total pixel count, zero level included, so the percentage is of the whole image and not only
    // of the object pixels.
    final int integral = (int) this.AF.Integral(hist);
    int maxthreshold = 0;
    int minthreshold = hist.length;
    for (int i = 1; i < hist.length; i++) {
      if (0 < hist[i]) {
        if (i < minthreshold) {
          minthreshold = i;
        }
        if (maxthreshold < i) {
          maxthreshold = i;
        }
      }
    }
    ImageOperations.Fill(this.resbin, 0);
    this.anchors.clear();
    int sum = 0;
    double nb = percentage;
    for (int t = maxthreshold; minthreshold <= t; t--) {
      if (hist[t] > 0) { // we test all decreasing threshold
        sum += hist[t];
        // With percentage 10 and 1000 pixels, passes start once 100, 200, ... pixels have been
        // swept. One large level can cross several marks, but nb rises by only one step per pass,
        // so the following levels trigger passes until nb catches up.
        if (((double) sum / integral) * 100 >= nb || t == minthreshold) {
          this.binary.Filter(source, t, this.bin, nbCPU); // binarize image
                                                          // with a threshold
                                                          // of "t"
          // Skeleton of binarized image completed by old previous qualified
          // anchor points (small objects) union new coordinates anchors.
          this.AddAnchors(this.anchors, anchors, this.bin);
          this.skeleton.Filter(this.bin, this.anchors, this.skel, nbCPU);
          // --------------------------------------------------
          // TRY TO CLEAN THREASHOLDS WHICH DO NOT FIT THE OBJECT
          // --------------------------------------------------
          // checking neighborhood
          ImageNew.Copy(this.skel, this.skelnew); // nouveau
                                                  // skeleton
                                                  // objet clean
          int count;
          for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
              // for each point in the Skeleton
              if (0 != this.skel.getRaster().getSample(x, y, 0)) {
                count = 0;
                for (int i = -1; i <= 1; i++) {
                  for (int j = -1; j <= 1; j++) {
                    if ((0 == i) || (0 == j)) {// Only the diagonal
                                               // neighbours are counted
                    } else {
                      if (0 != this.skel.getRaster().getSample(x + i, y + j, 0)) {
                        count++; // how many neighbors
                      }
                    }
                  }
                }
                // deal with coordinates not in old list and with too much
                // neighborhood.
                if ((maxneighbors < count) &&
                    (0 == this.resbin.getRaster().getSample(x, y, 0))) {
                  this.skelnew.getRaster().setSample(x, y, 0, 0);
                }
              }
            }
          }
          ImageNew.Copy(this.skelnew, this.resbin);
          this.anchors.clear();
          ImageConverter.ImageToListOfPoints(this.resbin, this.anchors);
          nb += percentage;
        }
      }
    }
    // This is to remove non object, which has appeared during algorithm
    ImageNew.Copy(source, result);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (0 == this.resbin.getRaster().getSample(x, y, 0)) {
          result.getRaster().setSample(x, y, 0, 0);
        }
      }
    }
    // --------------------------------------------------
    // END
    // --------------------------------------------------
  }// filter end

  /**
   * Appends to anchors only the rejected points that are set in bin, so anchors outside the
   * current mask are not passed on. A null list adds nothing.
   */
  private void AddAnchors(List<Coordinates> anchors,
      List<Coordinates> rejected, BufferedImage bin) {
    if (null == rejected) {
      return;
    }
    Coordinates p;
    for (int i = 0; i < rejected.size(); i++) {
      p = rejected.get(i);
      if (0 != bin.getRaster().getSample(p.X, p.Y, 0)) {
        anchors.add(p);
      }
    }
  }

  // **************************************************
  // Extension
  // **************************************************
  public DV Filter(DV source, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  @Override
  public void Filter(DV source, DV result, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  @Override
  public int BorderEffectSizeX() {
    return 0;
  }

  @Override
  public int BorderEffectSizeY() {
    return 0;
  }

  @Override
  public int BorderEffectSizeZ() {
    return 0;
  }

  @Override
  public ISkeleton Clone() {
    throw new UnsupportedOperationException("Not supported (yet).");
  }

  /**
   * Integer sets maxiter and Double sets percent. Any other type, or a primitive passed as another
   * wrapper such as Float, is rejected.
   */
  @Override
  public void Parameters(Object... parameters) {
    if (1 != parameters.length) {
      throw new IllegalArgumentException("Exactly 1 parameter required.");
    }
    if (parameters[0] instanceof Integer) {
      this.maxiter = (int) parameters[0];
    } else {
      if (parameters[0] instanceof Double) {
        this.percent = (double) parameters[0];
      } else {
        throw new IllegalArgumentException(
            "Second parameter must be Integer "
                + "(define iteration max) or Double (define percentage).");
      }
    }
  }

  /**
   * The list order is maxiter, then percent; -1 means not set.
   */
  @Override
  public List<Object> Parameters() {
    final List<Object> list = new ArrayList<>(2);
    list.add(this.maxiter);
    list.add(this.percent);
    return list;
  }
}// class
