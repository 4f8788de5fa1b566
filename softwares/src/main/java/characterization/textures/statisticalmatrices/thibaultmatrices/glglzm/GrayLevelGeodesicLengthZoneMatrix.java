package characterization.textures.statisticalmatrices.thibaultmatrices.glglzm;

import arrays.ArrayOperations;

import images.ImageComparator;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mathematics.Maths;

import measures.BasicMeasures;
import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.FifoCcl;
import measures.hedgehop.GeodesicDiameter;

import morphology.StructuringElement;
import morphology.levelings.Leveling;

import processing.filters.Gaussian;
import processing.reducer.ColorReducer;

/**
 * Builds a matrix of zone counts with rows per gray level and columns per geodesic length class,
 * from the flat zones of a reduced image.
 */
public class GrayLevelGeodesicLengthZoneMatrix {
  /** The number of gray level in the normalized vignette. */
  protected int nbGrayLevel = -1;
  /** The number of run length. */
  protected int nbLength = -1;
  /** The size of a column in the matrix. */
  protected int Width = -1;
  /** True if the size is constant or false if it's the number of lines which is constant. */
  protected boolean FixedSize = false;
  /** Attribute (Gray Level, Geodesic Length). */
  protected double[][] matrix = null;
  /** Structuring element. */
  protected StructuringElement se = null;
  /** Measure of the geodesic diameter. */
  protected GeodesicDiameter gd = new GeodesicDiameter();
  /** Basic characteristics. */
  protected BasicMeasures bbcps = new BasicMeasures();
  /** Connected components labeling method. */
  private final ConnectedComponentLabeling ccl = new FifoCcl();
  /** List containing each glaron of the image. */
  private final List<BufferedImage> list = new LinkedList<BufferedImage>();
  /** Average gaussian filter. */
  private final Gaussian gauss = new Gaussian(1, 1.0, 2);

  /**
   * Fill the array that represents Gray Level and Geodesic Length.
   *
   * @param Image input image
   * @param mask user's mask
   * @param nbGrayLevel the number of gray level
   * @param nbLength the number of length
   * @param FixedSize true indicates the number of length is fixed, false the size
   *            of the last column
   * @param reducer color reducer
   * @param leveling the morphological leveling
   * @param ForbiddenValue specify the prohibited value (-1 if not used)
   * @param EightConnex true indicates 8 connex elements detection, 4 connex else
   * @param se the structuring element (which can not be of cross type)
   * @param nbCPU number of CPU for multi-threading capabilities
   */
  public void FillMatrix(BufferedImage Image,
                         BufferedImage mask, int nbGrayLevel, int nbLength, boolean FixedSize,
                         ColorReducer reducer, Leveling leveling,
                         int ForbiddenValue, boolean EightConnex,
                         StructuringElement se, int nbCPU) {
    if (!ImageTools.isGrayLevel(Image)) {
      throw
          new IllegalArgumentException("Only gray level images supported.");
    }
    // Checked before the power of two test so values below 2, including 1, get the clearer
    // message.
    if (nbGrayLevel < 2) {
      throw
          new IllegalArgumentException("Number of gray level incorrect: " + nbGrayLevel + ", wish [2...2^N[");
    }
    this.nbGrayLevel = nbGrayLevel;
    this.nbLength = nbLength;
    this.FixedSize = FixedSize;
    // In fixed mode the matrix is allocated here; the variable mode allocates it in the list based
    // FillMatrix once the longest length is known.
    if (FixedSize) {
      Width = nbLength;
      matrix = new double[nbGrayLevel][Width];
    }
    if (!Maths.isPowerOf(nbGrayLevel, 2)) {
      throw
          new IllegalArgumentException("Number of gray level must be a power of 2: " + nbGrayLevel);
    }

    int width, height;
    height = Image.getHeight();
    width = Image.getWidth();

    // Declarations
    BufferedImage Reduced = null; // The reduced gray level image
    int[] Map = null; // Labels of the connected components in a 1D array
    BufferedImage vig = null; // A Glaron
    // Colors reduction
    if(leveling == null)
    	Reduced = reducer.Reduce(Image, nbGrayLevel, ForbiddenValue);
    else
    	Reduced = reducer.Reduce(leveling.Filter(Image, nbCPU, gauss.Filter(Image, nbCPU)),
    			nbGrayLevel, ForbiddenValue);
    // With a mask, pixels where the mask is zero are presumably set to 0 in Reduced so they join
    // the background that labeling ignores.
    if (mask != null) {
      ImageComparator.Compare(mask,
                              "!=", 0, Reduced, 0, Reduced);
    }
    // Glaron generation
    ccl.Label(Reduced, 0, EightConnex);
    list.clear();
    int nbZones = ccl.ConnectedComponentsNumber();
    Map = ccl.Labels1D();
    // compute zones bounding boxes
    int[] minx = new int[nbZones + 1],
              maxx = new int[nbZones + 1],
                         miny = new int[nbZones + 1],
                                    maxy = new int[nbZones + 1];
    // Index 0 is the background and unused; boxes start inverted so the first pixel of each label
    // sets them.
    for (int x = 0; x <= nbZones; ++x) {
      minx[x] = width;
      miny[x] = height;
      maxy[x] = maxx[x] = 0;
    }
    int p = 0, pos = 0;
    // compute statistics
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x, ++pos) {
        // Labels run 1..nbZones; 0 is skipped as background.
        if (0 < (p = Map[pos])) {
          if (minx[p] > x) {
            minx[p] = x;
          }
          if (maxx[p] < x) {
            maxx[p] = x;
          }
          if (miny[p] > y) {
            miny[p] = y;
          }
          if (maxy[p] < y) {
            maxy[p] = y;
          }
        }
      }
    }
    // generate Glaron images
    WritableRaster wrred = Reduced.getRaster(),
                           wrvig = null;
    for (int i = 1; i <= nbZones; ++i) {
      width = maxx[i] - minx[i] + 1;
      height = maxy[i] - miny[i] + 1;
      vig = new BufferedImage(width, height, Image.getType());
      list.add(vig);
      wrvig = vig.getRaster();
      pos = 0;
      for (int y = 0; y < height; ++y) {
        for (int x = 0; x < width; ++x, ++pos) {
          // Map is indexed with the width of the whole image
          if ((p = Map[(miny[i] + y) * Image.getWidth() + minx[i] + x]) == i) {
            wrvig.setSample(x, y, 0,
                            wrred.getSample(minx[i] + x, miny[i] + y, 0));
          } else {
            wrvig.setSample(x, y, 0, 0);
          }
        }
      }
      wrvig = null;
      vig = null;
    }

    FillMatrix(list, se);
    // free
    minx = null;
    maxx = null;
    miny = null;
    maxy = null;
    wrred = null;
  }

  /**
   * Fill the array that represents Gray Level and Geodesic Length.
   *
   * @param list the list of image derived from a vignette
   * @param se the structuring element
   */
  public void FillMatrix(List<BufferedImage> list, StructuringElement se) {
    // The shape measures here accept only the structuring element type -15.
    if (se.getType() != StructuringElement.MONTANARI) {
      throw
          new IllegalArgumentException("Only Montanary type SE required.");
    }
    this.se = se;
    int nb = 0, width = 0;
    BufferedImage shape = null;
    int[] length = new int[list.size()];

    Iterator<BufferedImage> iter = list.iterator();
    while (iter.hasNext()) {
      shape = iter.next();
      if (!ImageTools.isGrayLevel(shape)) {
        throw
            new IllegalArgumentException("Only gray level image required.");
      }
      bbcps.Compute(shape, true);
      // A single pixel boundary has no geodesic path, so its length is set to 1 directly.
      if (bbcps.Boundary.Size() == 1) {
        length[nb++] = 1;
      } else {
        gd.Compute(shape,
                   bbcps.Boundary, bbcps.Centroid, se, null, true);
        // Rounds the geodesic length to the nearest integer and adds 1, so every length is at
        // least 1.
        length[nb++] = (int) (gd.getLength() + 0.5) + 1;
      }
      if (width < length[nb - 1]) {
        width = length[nb - 1];
      }
      shape = null;
    }

    // adds objects to Attribute
    if (FixedSize) {
      ArrayOperations.Fill(matrix, 0.0);
      for (int i = 0; i < nb; ++i) {
        // Scales length into nbLength classes: with width 10 and nbLength 5, length 10 goes to
        // column 4, length 1 to column 0.
        matrix[FindColor(list.get(i)) - 1][(int) (((double) (length[i] - 1) / width)
            * nbLength)] += 1;
      }
    } else {
      // Columns group nbLength consecutive lengths; e.g. max length 12 and nbLength 5 give 3
      // columns, length 12 in column 2.
      Width = width / nbLength + 1;
      matrix = null;
      matrix = new double[nbGrayLevel][Width];
      for (int i = 0; i < nb; ++i) {
        // Row is the zone's gray value minus 1, so gray values must lie in 1..nbGrayLevel.
        matrix[FindColor(list.get(i)) - 1][length[i] / nbLength] += 1;
      }
    }
  }

  /**
   * Find a shape's color.
   *
   * @param image the shape on which to find its color
   * @return the shape's color
   */
  private int FindColor(BufferedImage image) {
    WritableRaster wr = image.getRaster();
    for (int y = 0; y < image.getHeight(); ++y) {
      for (int x = 0; x < image.getWidth(); ++x) {
        // The first nonzero sample is taken as the zone color, since all of a glaron's pixels
        // share one reduced level.
        if (wr.getSample(x, y, 0) > 0) {
          return wr.getSample(x, y, 0);
        }
      }
    }
    throw new Error("Color not found. This error must not occured.");
  }

  /**
   * Return the matrix.
   *
   * @return the matrix
   */
  public double[][] getMatrix() {
    return this.matrix;
  }

  /**
   * Return a string containing matrix's informations.
   *
   * @return a string containing matrix's informations
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(this.nbGrayLevel * this.nbLength * 3);
    for (int j = 0; j < this.nbGrayLevel; ++j) {
      for (int i = 0; i < this.Width; ++i) {
        sb.append(this.matrix[j][i]).append(" ");
      }
      sb.append("\n");
    }
    return sb.toString();
  }
}
