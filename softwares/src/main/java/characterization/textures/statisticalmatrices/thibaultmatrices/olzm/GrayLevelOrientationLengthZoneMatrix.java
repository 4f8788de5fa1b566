package characterization.textures.statisticalmatrices.thibaultmatrices.olzm;

import dataMining.pca.PCA;

import images.ImageComparator;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mathematics.Geometry2D;
import mathematics.Maths;
import mathematics.primitives.pointsTiTi.Point3DF;

import measures.BasicMeasures;
import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.FifoCcl;
import measures.hedgehop.GeodesicDiameter;

import morphology.StructuringElement;
import morphology.levelings.Leveling;

import processing.filters.Gaussian;
import processing.reducer.ColorReducer;

/**
 * Builds a matrix of zone counts with rows per orientation class and columns per geodesic length
 * class, from the flat zones of a reduced image.
 * 
 * The orientation of a zone is the angle, in [0,180[ degrees, between the x axis and the first
 * axis of its PCA. With UseAverageOrientation, the orientations are taken from the average
 * orientation of the zones (rotation of the whole texture does not change the matrix), and with
 * UseGapToAO too, the row is the gap to that average, in [0,90] degrees.
 */
public class GrayLevelOrientationLengthZoneMatrix {
  /** The number of gray level in the normalized vignette. */
  protected int nbGrayLevel = -1;
  /** The number of length classes. */
  protected int nbLength = -1;
  /** The number of orientation classes. */
  protected int nbOrientation = -1;
  /** True if the number of length columns is fixed, false if it is the size of a column. */
  protected boolean FixedSize = false;
  /** Orientations taken from the average orientation of the zones. */
  protected boolean UseAverageOrientation = false;
  /** Orientations as gaps to the average orientation (with UseAverageOrientation). */
  protected boolean UseGapToAO = false;
  /** Color reducer. */
  protected ColorReducer reducer = null;
  /** Morphological leveling applied before the reduction (or null). */
  protected Leveling leveling = null;
  /** Prohibited value (-1 if not used). */
  protected int ForbiddenValue = -1;
  /** 8 connex zones if true, 4 connex else. */
  protected boolean EightConnex = true;
  /** Structuring element of the geodesic diameter (Montanari type). */
  protected StructuringElement se = null;
  /** Attribute (Orientation, Geodesic Length). */
  protected double[][] matrix = null;
  /** Number of columns (length classes) of the matrix. */
  protected int Width = -1;
  /** Number of rows (orientation classes) of the matrix. */
  protected int Height = -1;
  /** Connected components labeling method. */
  protected ConnectedComponentLabeling ccl = new FifoCcl();
  /** Basic characteristics. */
  protected BasicMeasures bbcps = new BasicMeasures();
  /** Measure of the geodesic diameter. */
  protected GeodesicDiameter gd = new GeodesicDiameter();
  /** Principal axes of the zones. */
  protected PCA pca = new PCA();
  /** List containing each zone of the image. */
  private final List<BufferedImage> list = new LinkedList<BufferedImage>();
  /** Average gaussian filter. */
  private final Gaussian gauss = new Gaussian(1, 1.0, 2);

  /**
   * Releases the resources.
   */
  public synchronized void Kill() {
    // After Kill, ccl, bbcps, gd and pca are null, so any further fill on this object throws
    // NullPointerException.
    matrix = null;
    list.clear();
    if (ccl != null) {
      ccl.Kill();
    }
    ccl = null;
    if (bbcps != null) {
      bbcps.Kill();
    }
    bbcps = null;
    if (gd != null) {
      gd.Kill();
    }
    gd = null;
    pca = null;
    reducer = null;
    leveling = null;
    se = null;
  }

  /**
   * Fill the array that represents Orientation and Geodesic Length.
   *
   * @param image input image
   * @param mask user's mask (or null)
   * @param nbGrayLevel the number of gray level
   * @param nbLength the number of length classes
   * @param nbOrientation the number of orientation classes
   * @param FixedSize true indicates the number of length is fixed, false the size of a column
   * @param UseAverageOrientation orientations from the average orientation
   * @param UseGapToAO orientations as gaps to the average orientation
   * @param reducer color reducer
   * @param leveling the morphological leveling (or null)
   * @param ForbiddenValue specify the prohibited value (-1 if not used)
   * @param EightConnex true indicates 8 connex elements detection, 4 connex else
   * @param se the structuring element (Montanari type)
   * @param nbCPU number of CPU for multi-threading capabilities
   */
  public void FillMatrix(BufferedImage image, BufferedImage mask, int nbGrayLevel, int nbLength,
                         int nbOrientation, boolean FixedSize, boolean UseAverageOrientation,
                         boolean UseGapToAO, ColorReducer reducer, Leveling leveling,
                         int ForbiddenValue, boolean EightConnex, StructuringElement se, int nbCPU) {
    // Set validates and stores the parameters first. Clearing the list keeps zones from an earlier
    // call out of this matrix.
    Set(nbGrayLevel, nbLength, nbOrientation, FixedSize, UseAverageOrientation, UseGapToAO,
        reducer, leveling, ForbiddenValue, EightConnex);
    list.clear();
    Zones(image, mask, nbCPU);
    FillMatrix(list, se);
  }

  /**
   * Fill the array with the zones of all the images of the list (a matrix for all of them).
   *
   * @param images the images
   * @see #FillMatrix(BufferedImage, BufferedImage, int, int, int, boolean, boolean, boolean,
   *      ColorReducer, Leveling, int, boolean, StructuringElement, int)
   */
  public void FillMatrix(List<BufferedImage> images, int nbGrayLevel, int nbLength,
                         int nbOrientation, boolean FixedSize, boolean UseAverageOrientation,
                         boolean UseGapToAO, ColorReducer reducer, Leveling leveling,
                         int ForbiddenValue, boolean EightConnex, StructuringElement se, int nbCPU) {
    Set(nbGrayLevel, nbLength, nbOrientation, FixedSize, UseAverageOrientation, UseGapToAO,
        reducer, leveling, ForbiddenValue, EightConnex);
    list.clear();
    // Zones from all the images are pooled into one matrix, and no mask is applied.
    for (BufferedImage image : images) {
      Zones(image, null, nbCPU);
    }
    FillMatrix(list, se);
  }

  /**
   * Fill the array from a list of zones: each image is one zone (non null pixels).
   *
   * @param zones the list of zones
   * @param se the structuring element (Montanari type)
   */
  public void FillMatrix(List<BufferedImage> zones, StructuringElement se) {
    // Checked before any zone is measured, so a wrong element leaves matrix and se unchanged.
    if (se.getType() != StructuringElement.MONTANARI) {
      throw new IllegalArgumentException("Only Montanary type SE required.");
    }
    this.se = se;
    // Arrays are indexed as labels: slot 0 is left unused.
    int[] lengths = new int[zones.size() + 1];
    double[] orientations = new double[zones.size() + 1];
    boolean[] used = new boolean[zones.size() + 1];
    // nb starts at 1 to match the label-style indexing that FillMatrix(used, ...) expects.
    int width = 0, nb = 1;
    Iterator<BufferedImage> iter = zones.iterator();
    while (iter.hasNext()) {
      BufferedImage shape = iter.next();
      if (!ImageTools.isGrayLevel(shape)) {
        throw new IllegalArgumentException("Only gray level image required.");
      }
      // Length and Orientation read bbcps.Boundary and bbcps.Centroid, so this must run first for
      // every shape.
      bbcps.Compute(shape, true);
      lengths[nb] = Length(shape);
      orientations[nb] = Orientation(shape);
      used[nb] = true;
      if (width < lengths[nb]) {
        width = lengths[nb];
      }
      nb++;
    }
    FillMatrix(used, orientations, lengths, width);
  }

  /**
   * Fill the array from the zones' measures, indexed by label (slot 0 is not read).
   *
   * @param used true for the zones to count
   * @param orientations orientation of each zone, in [0,180[ degrees
   * @param lengths geodesic length of each zone (at least 1)
   * @param width the largest length of the used zones
   */
  public void FillMatrix(boolean[] used, double[] orientations, int[] lengths, int width) {
    double ao = 0;
    if (UseAverageOrientation) {
      // Orientations are axial (period 180), so the mean is taken on the doubled angles.
      double sx = 0, sy = 0;
      for (int i = 1; i < used.length; ++i) {
        if (used[i]) {
          sx += Math.cos(Math.toRadians(2 * orientations[i]));
          sy += Math.sin(Math.toRadians(2 * orientations[i]));
        }
      }
      // atan2 gives (-180,180], so ao is in (-90,90]. Orientations 170 and 10 double to 340 and 20
      // and give ao 0, not the 90 a plain mean would give.
      ao = Math.toDegrees(Math.atan2(sy, sx)) / 2;
    }
    // Gaps to the average orientation lie in [0,90], other orientations in [0,180[.
    final double range = (UseAverageOrientation && UseGapToAO) ? 90 : 180;

    Height = nbOrientation;
    // With no used zone, width is 0 and the non-fixed case gives one column.
    Width = FixedSize ? nbLength : width / nbLength + 1;
    // A new matrix is made on every call, so counts never add up across fills.
    matrix = null;
    matrix = new double[Height][Width];
    for (int i = 1; i < used.length; ++i) {
      if (!used[i]) {
        continue;
      }
      double o = orientations[i];
      if (UseAverageOrientation) {
        // Java % keeps the sign, so the second modulo is needed: o=10 and ao=30 give -20, then
        // 160.
        o = ((o - ao) % 180 + 180) % 180;
        if (UseGapToAO && o > 90) {
          // Gaps above 90 fold back: 160 becomes 20.
          o = 180 - o;
        }
      }
      // A gap of exactly 90 would give row nbOrientation, so min keeps it in the last row. With
      // range 180 and 6 rows, o=45 gives row 1.
      int row = Math.min((int) (o / range * nbOrientation), nbOrientation - 1);
      // Fixed size: lengths 1..width are scaled into nbLength classes; else columns group nbLength
      // consecutive lengths, e.g. max length 12 and nbLength 5 give 3 columns.
      int col = FixedSize ? (int) (((double) (lengths[i] - 1) / width) * nbLength)
                          : lengths[i] / nbLength;
      matrix[row][col] += 1;
    }
  }

  /**
   * Geodesic length of the zone measured by bbcps (rounded, plus 1).
   *
   * @param shape the zone
   * @return its length, at least 1
   */
  protected int Length(BufferedImage shape) {
    // A single pixel boundary has no geodesic path, so its length is set to 1 directly.
    if (bbcps.Boundary.Size() <= 1) {
      return 1;
    }
    gd.Compute(shape, bbcps.Boundary, bbcps.Centroid, se, null, true);
    // Rounded diameter plus 1: a diameter of 5.5 gives 7.
    return (int) (gd.getLength() + 0.5) + 1;
  }

  /**
   * Orientation of the zone measured by bbcps, in [0,180[ degrees.
   *
   * @param shape the zone
   * @return its orientation
   */
  protected double Orientation(BufferedImage shape) {
    if (shape.getWidth() == 1 && shape.getHeight() == 1) {
      return 0;
    }
    if (shape.getWidth() == 1) {
      return 90;
    }
    if (shape.getHeight() == 1) {
      return 0;
    }
    pca.Compute(shape, bbcps.Centroid);
    // The angle is rounded to a whole degree before folding.
    double o = (int) (Geometry2D.AngleBAC(new Point3DF(1, 0), new Point3DF(0, 0),
        new Point3DF(pca.getEigenVectors()[0].get(0), pca.getEigenVectors()[0].get(1)), true) + 0.5);
    // The loop folds any angle of 180 or more, not only those under 360.
    while (o >= 180) {
      o -= 180;
    }
    return o;
  }

  /**
   * Reduces the image, labels its zones and adds one image per zone to the list.
   */
  private void Zones(BufferedImage image, BufferedImage mask, int nbCPU) {
    if (!ImageTools.isGrayLevel(image)) {
      throw new IllegalArgumentException("Only gray level images supported.");
    }
    BufferedImage reduced;
    if (leveling == null) {
      reduced = reducer.Reduce(image, nbGrayLevel, ForbiddenValue);
    } else {
      // The leveling gets both the image and its Gaussian-filtered copy.
      reduced = reducer.Reduce(leveling.Filter(image, nbCPU, gauss.Filter(image, nbCPU)),
          nbGrayLevel, ForbiddenValue);
    }
    // Pixels where the mask is zero join the background that labeling ignores.
    if (mask != null) {
      ImageComparator.Compare(mask, "!=", 0, reduced, 0, reduced);
    }
    ccl.Label(reduced, 0, EightConnex);
    BufferedImage[] zones = ccl.SeparateAllComponents(reduced, 0, 0);
    // Index 0 is the background.
    for (int i = 1; i < zones.length; ++i) {
      list.add(zones[i]);
    }
  }

  /**
   * Stores the parameters of a computation.
   */
  private void Set(int nbGrayLevel, int nbLength, int nbOrientation, boolean FixedSize,
                   boolean UseAverageOrientation, boolean UseGapToAO, ColorReducer reducer,
                   Leveling leveling, int ForbiddenValue, boolean EightConnex) {
    // The check runs before anything is stored, so a rejected call keeps the previous parameters.
    if (nbGrayLevel < 2 || !Maths.isPowerOf(nbGrayLevel, 2)) {
      throw new IllegalArgumentException("Number of gray level must be a power of 2: " + nbGrayLevel);
    }
    this.nbGrayLevel = nbGrayLevel;
    this.nbLength = nbLength;
    this.nbOrientation = nbOrientation;
    this.FixedSize = FixedSize;
    this.UseAverageOrientation = UseAverageOrientation;
    this.UseGapToAO = UseGapToAO;
    this.reducer = reducer;
    this.leveling = leveling;
    this.ForbiddenValue = ForbiddenValue;
    this.EightConnex = EightConnex;
  }

  /**
   * The order of parameters is: nbGrayLevel, nbLength, nbOrientation, FixedSize,
   * UseAverageOrientation, UseGapToAO, reducer, leveling, ForbiddenValue, EightConnex, se.
   *
   * @param parameters the 11 parameters
   */
  public void Parameters(Object... parameters) {
    // The casts throw ClassCastException on a wrong type, and a null in an Integer or Boolean slot
    // throws NullPointerException on unboxing.
    if (parameters.length != 11) {
      throw new IllegalArgumentException("11 parameters required.");
    }
    nbGrayLevel = (Integer) parameters[0];
    nbLength = (Integer) parameters[1];
    nbOrientation = (Integer) parameters[2];
    FixedSize = (Boolean) parameters[3];
    UseAverageOrientation = (Boolean) parameters[4];
    UseGapToAO = (Boolean) parameters[5];
    reducer = (ColorReducer) parameters[6];
    leveling = (Leveling) parameters[7];
    ForbiddenValue = (Integer) parameters[8];
    EightConnex = (Boolean) parameters[9];
    se = (StructuringElement) parameters[10];
  }

  /**
   * Return the matrix.
   *
   * @return the matrix
   */
  public double[][] getMatrix() {
    // This is the live array, and it is replaced by every fill.
    return this.matrix;
  }
}
