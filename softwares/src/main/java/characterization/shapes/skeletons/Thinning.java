/*
 * Thins a gray-level image by passes of 3x3 masks, each pass zeroing the positive interior pixels
 * whose neighbours fit the mask's pattern of lower and higher values. Filter chains the passes
 * through the masks in array order, alternating between two cached temporary images so that each
 * pass reads only the previous pass's output. Thin does one pass and CompatibleNeighbourhood tests
 * one pixel against one mask. The width and height fields are set by Filter and read by Thin, so a
 * pass relies on Filter having stored the current image size.
 */
package characterization.shapes.skeletons;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import processing.filters.SignalFilter;

/**
 * 
 * Compute the skeleton on gray scale objects Note : if there are many objects,
 * their connectivity should be of 8-connectivity (because of 4-connectivity
 * becomes 8-connectivity after "thinning")
 * 
 * 
 */

public class Thinning implements
// Extension
    SignalFilter
{
  /**
   * Mask cell codes: LOWER needs the neighbour strictly below the centre value, HIGHER needs it at
   * or above, OTHER ignores the cell; any other code raises an Error.
   */
  public static final int HIGHER = 1;
  public static final int LOWER = 0;
  public static final int OTHER = -1;
  private int height, width;
  private BufferedImage[] temp = new BufferedImage[2];
  /**
   * Indexed [mask][row offset + 1][column offset + 1].
   */
  private int Neighbourhood[][][] = null;

  public Thinning(int[][][] Neighbourhood) {
    this.Neighbourhood = Neighbourhood;
  }

  // **************************************************
  // Extension
  // **************************************************
  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    BufferedImage result =
        new BufferedImage(source.getWidth(), source.getHeight(),
            source.getType());
    this.Filter(source, result, nbCPU);
    return result;
  }

  @Override
  public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
    // --------------------------------------------------
    if (ImageTools.isColored(Original)) {
      throw new IllegalArgumentException("Only gray level images supported.");
    }
    // --------------------------------------------------
    // --------------------------------------------------
    width = Original.getWidth();
    height = Original.getHeight();
    // --------------------------------------------------
    // temporary image
    // --------------------------------------------------
    if (null == temp[0] || !ImageTools.areDimensionsEqual(temp[0], Original)) {
      // Reallocated only when the size changes, so calls on same-sized images reuse both buffers.
      this.temp[0] = ImageNew.Same(Original);
      this.temp[1] = ImageNew.Same(Original);
    }
    // --------------------------------------------------
    // OPERATIONS
    // --------------------------------------------------
    this.Thin(Original, temp[0], 0);
    // Pass i reads temp[(i+1)%2] and writes temp[i%2]; the last reads temp[length%2]. With four
    // masks: pass 0 writes temp[0], pass 1 temp[1], pass 2 temp[0], and pass 3 reads temp[0] into
    // Result.
    for (int i = 1; i < this.Neighbourhood.length - 1; i++) {
      this.Thin(temp[(i + 1) % 2], temp[i % 2], i);
    }
    this.Thin(temp[this.Neighbourhood.length % 2], Result,
        this.Neighbourhood.length - 1);
    // --------------------------------------------------
    // END
    // --------------------------------------------------
  }

  public DV Filter(DV source, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  @Override
  public void Filter(DV source, DV result, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  // **************************************************
  //
  // **************************************************
  private void Thin(BufferedImage source, BufferedImage result, int Num) {
    // Only interior pixels are visited, so the outer rows and columns of result are never written
    // by a pass and keep what they held.
    final int H = this.height - 1;
    final int W = this.width - 1;
    WritableRaster wr, wrres;
    wr = source.getRaster();
    wrres = result.getRaster();
    // --------------------------------------------------
    // x and y are the position
    // --------------------------------------------------
    for (int y = 1; y < H; y++) {
      for (int x = 1; x < W; x++) {
        // Tests read only source while writes go to result, so pixels removed earlier in the same
        // pass don't change later tests; kept pixels keep their gray value.
        if (wr.getSample(x, y, 0) > 0) {
          if (CompatibleNeighbourhood(source, x, y, Num)) {
            wrres.setSample(x, y, 0, 0);
          } else {
            wrres.setSample(x, y, 0, wr.getSample(x, y, 0));
          }// else
        } else {
          wrres.setSample(x, y, 0, 0);
        }
      }// x
    }// y
    wrres = null;
    wr = null;
  }

  private boolean CompatibleNeighbourhood(BufferedImage Original, int x, int y,
      int Num) {
    WritableRaster wr;
    wr = Original.getRaster();
    // i and j are for scanning the mask
    for (int i = -1; i < 2; i++) {
      // The centre cell is tested too: LOWER there can never hold, so such a mask removes nothing.
      // Example with centre 5: a HIGHER neighbour of 5 passes and of 4 fails; a LOWER neighbour of
      // 3 passes.
      for (int j = -1; j < 2; j++) {
        // --------------------------------------------------
        // TEST THE POSSIBLE 8 VOISINS
        // --------------------------------------------------
        switch (this.Neighbourhood[Num][i + 1][j + 1]) {
        // --------------------------------------------------
        // MIN
        // --------------------------------------------------
          case LOWER:
            if (wr.getSample(x + j, y + i, 0) >= wr.getSample(x, y, 0)) {
              return false;
            }
            break;
          // --------------------------------------------------
          // MAX
          // --------------------------------------------------
          case HIGHER:
            if (wr.getSample(x, y, 0) > wr.getSample(x + j, y + i, 0)) {
              return false;
            }
            break;
          // --------------------------------------------------
          // SKIP
          // --------------------------------------------------
          case OTHER:
            break;
          default:
            throw new Error("Must not occured.");
        }// switch
      }// voisin j
    }// voisin i
    // --------------------------------------------------
    // END
    // --------------------------------------------------
    wr = null;
    // Reached only when every mask cell is satisfied, which makes Thin zero the pixel.
    return true;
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
  public SignalFilter Clone() {
    throw new UnsupportedOperationException("Not supported (yet).");
  }

  @Override
  public void Parameters(Object... parameters) {
    if (1 != parameters.length) {
      throw new IllegalArgumentException("Exactly 1 parameter required.");
    }
    // Stores the given array itself; an argument of another type fails with a ClassCastException.
    this.Neighbourhood = (int[][][]) parameters[0];
  }

  @Override
  public List<Object> Parameters() {
    final List<Object> params = new ArrayList<>(1);
    params.add(this.Neighbourhood);
    return params;
  }
}
