/*
 * Lowers gray levels of a single-band image through a fixed sequence of directional passes. Each
 * pass scans every interior pixel and tests it with the matching Reductible predicate against its
 * 3x3 neighbourhood, using the margin d. A pixel that passes the test takes the value of its
 * largest qualifying lower neighbour; any other pixel is copied unchanged. Passes alternate
 * between the caller's result raster and a cached temporary raster, so each pass reads a complete
 * image from the previous pass. The order is north, east, south, west, then, with eight-connexity,
 * north-east, south-east, south-west, north-west, and the last write always lands in the result.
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

public class ThinningCM implements SignalFilter {
  /**
   * Gray-level margin d used by every test; 0 until set by a constructor, a Filter overload or
   * Parameters.
   */
  private int D = 0;
  /**
   * Last column and row index, reset on each Filter call; passes visit only 1..ex-1 and 1..ey-1,
   * so every neighbour read stays inside the raster.
   */
  private int ex, ey;
  private boolean EightConnex = true;
  /**
   * Scratch image kept between calls and reallocated only when the source dimensions or type
   * differ, so one instance carries state across calls.
   */
  private BufferedImage tmp = null;
  
  /**
   * Empty constructor to be able to create this filter as a generic SignalFilter.
   */
  public ThinningCM() {;;}
    
  public ThinningCM(int d, boolean EightConnex) {
    this.D = d;
    this.EightConnex = EightConnex;
  }
  
  /**
   * Stores d and the connexity flag in the fields before delegating, so they also apply to later
   * calls that omit them.
   */
  public BufferedImage Filter(BufferedImage source, int d, boolean EightConnex, int nbCPU) {
    this.D = d;
    this.EightConnex = EightConnex;
    return Filter(source, nbCPU);
  }
  
  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    // The result has the source size and color model, so the copies into it and the band-0 writes
    // match the source layout.
    BufferedImage result = new BufferedImage(source.getColorModel(),
        source.getColorModel().createCompatibleWritableRaster(source.getWidth(), source.getHeight()),
        source.getColorModel().isAlphaPremultiplied(), null);
    Filter(source, D, EightConnex, result, nbCPU);
    return result;
  }
  
  @Override
  public void Filter(BufferedImage source, BufferedImage Result, int nbCPU) {
    Filter(source, D, EightConnex, Result, nbCPU);
  }
  
  /**
   * Main entry that every other image overload reaches; the values of d and EightConnex passed
   * here replace the stored fields.
   */
  public void Filter(BufferedImage source, int d, boolean EightConnex, BufferedImage Result, int nbCPU) {
    if (ImageTools.isColored(source))
      throw new IllegalArgumentException("Only gray level images supported.");
    // Eight-connexity is refused for TYPE_BYTE_BINARY sources, while four-connexity is accepted
    // for them.
    if (EightConnex && (source.getType() == BufferedImage.TYPE_BYTE_BINARY))
      throw new IllegalArgumentException("8-connexity forbiden with binary images.");

    // An image narrower or shorter than 3 pixels gives empty loop ranges, so Result ends up as a
    // plain copy of the source.
    ex = source.getWidth() - 1;
    ey = source.getHeight() - 1;
    this.D = d;
    this.EightConnex = EightConnex;
    // test if a temporary image is correcly preallocated
    // if not, allocate one.
    if ((tmp == null) || !(ImageTools.areDimensionsAndTypeEqual(source, tmp))) {
      tmp = null;
      tmp = ImageNew.Same(source);
    }
    // Passes never write the one-pixel frame, so both Result and tmp keep the source values there,
    // and border neighbours read by later passes are source values.
    ImageNew.Copy(source, Result);
    // Duplicate it because we will do intermediate computations on it
    ImageNew.Copy(source, tmp);
    WritableRaster wr = tmp.getRaster();
    WritableRaster wrres = Result.getRaster();
    
    // The reader and writer swap at each step (Result to tmp, tmp to Result, and so on), so no
    // pass reads a pixel it has already changed. An even number of passes, four or eight, leaves
    // the final values in Result.
    NorthReplace(wrres, d, wr);
    EastReplace(wr, d, wrres);
    SouthReplace(wrres, d, wr);
    WestReplace(wr, d, wrres);

    if (EightConnex) {
      NorthEastReplace(wrres, d, wr);
      SouthEastReplace(wr, d, wrres);
      SouthWestReplace(wrres, d, wr);
      NorthWestReplace(wr, d, wrres);
    }
  }

  /**
   * DV inputs are not handled; both DV overloads throw an Error.
   */
  public DV Filter(DV source, int nbCPU) {
      throw new Error("Empty method, not implemented (yet)");
  }
  @Override
  public void Filter(DV source, DV result, int nbCPU) {
      throw new Error("Empty method, not implemented (yet)");
  }
  /**
   * True when the south neighbour is below v-d and the north neighbour is at least v+d, unless a
   * south diagonal not below v-d sits under a side pixel below v+d. Example with d=0 and v=10:
   * south 4, north 12, south-east 11, east 15. The first two tests pass, and the south-east case
   * fails because 15 is not below 10, so the result is true.
   */
  private boolean NorthReductible(WritableRaster wr, int x, int y, int d) {
    int v = wr.getSample(x, y, 0);
    // v is the voxel..
    if ((wr.getSample(x, y + 1, 0) + d) >= v)
      return false;
    if (wr.getSample(x, y - 1, 0) < v + d)
      return false;
    if (((wr.getSample(x - 1, y + 1, 0) + d) >= v) && (wr.getSample(x - 1, y, 0) < v + d))
      return false;
    if (((wr.getSample(x + 1, y + 1, 0) + d) >= v) && (wr.getSample(x + 1, y, 0) < v + d))
      return false;
    return true;
  }

  /**
   * For a reducible pixel the new value starts from the south neighbour and rises to a south
   * diagonal only when that diagonal is below v-d. Continuing the example with south-west 3 and
   * south-east 11: max(4, 3) = 4, and 11 is ignored, so the pixel becomes 4.
   */
  private void NorthReplace(WritableRaster wr, int d, WritableRaster wrres) {
    for (int y = 1; y < ey; y++) {
      for (int x = 1; x < ex; x++) {
        if (NorthReductible(wr, x, y, d)) {
          int max = wr.getSample(x, y + 1, 0);
          if ((wr.getSample(x - 1, y + 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x - 1, y + 1, 0));
          }
          if ((wr.getSample(x + 1, y + 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x + 1, y + 1, 0));
          }
          wrres.setSample(x, y, 0, max);
        } else {
          wrres.setSample(x, y, 0, wr.getSample(x, y, 0));
        }
      }
    }
  }

  /**
   * Mirror of the north test: the low neighbour must be to the north, the high one to the south,
   * and the side checks use the north diagonals.
   */
  private boolean SouthReductible(WritableRaster wr, int x, int y, int d) {
    int v = wr.getSample(x, y, 0);
    // v is the voxel..
    if ((wr.getSample(x, y - 1, 0) + d) >= v)
      return false;
    if (wr.getSample(x, y + 1, 0) < v + d)
      return false;
    if (((wr.getSample(x + 1, y - 1, 0) + d) >= v) && (wr.getSample(x + 1, y, 0) < v + d))
      return false;
    if (((wr.getSample(x - 1, y - 1, 0) + d) >= v) && (wr.getSample(x - 1, y, 0) < v + d))
      return false;

    return true;
  }

  /**
   * Lowers a reducible pixel to the maximum of its north neighbour and any north diagonal below
   * v-d.
   */
  private void SouthReplace(WritableRaster wr, int d, WritableRaster wrres) {
    for (int y = 1; y < ey; y++) {
      for (int x = 1; x < ex; x++) {
        if (SouthReductible(wr, x, y, d)) {
          int max = wr.getSample(x, y - 1, 0);
          if ((wr.getSample(x + 1, y - 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x + 1, y - 1, 0));
          }
          if ((wr.getSample(x - 1, y - 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x - 1, y - 1, 0));
          }
          wrres.setSample(x, y, 0, max);
        } else {
          wrres.setSample(x, y, 0, wr.getSample(x, y, 0));
        }
      }
    }
  }

  /**
   * Horizontal version: west must be below v-d and east at least v+d; each west diagonal is
   * checked against the pixel directly above or below the centre.
   */
  private boolean WestReductible(WritableRaster wr, int x, int y, int d) {
    int v = wr.getSample(x, y, 0);
    // v is the voxel..
    if ((wr.getSample(x - 1, y, 0) + d) >= v)
      return false;
    if (wr.getSample(x + 1, y, 0) < v + d)
      return false;
    if (((wr.getSample(x - 1, y - 1, 0) + d) >= v) && (wr.getSample(x, y - 1, 0) < v + d))
      return false;
    if (((wr.getSample(x - 1, y + 1, 0) + d) >= v) && (wr.getSample(x, y + 1, 0) < v + d))
      return false;

    return true;
  }

  /**
   * The new value is the maximum of the west neighbour and any west diagonal below v-d.
   */
  private void WestReplace(WritableRaster wr, int d, WritableRaster wrres) {
    for (int y = 1; y < ey; y++) {
      for (int x = 1; x < ex; x++) {
        if (WestReductible(wr, x, y, d)) {
          int max = wr.getSample(x - 1, y, 0);
          if ((wr.getSample(x - 1, y - 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x - 1, y - 1, 0));
          }
          if ((wr.getSample(x - 1, y + 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x - 1, y + 1, 0));
          }
          wrres.setSample(x, y, 0, max);
        } else {
          wrres.setSample(x, y, 0, wr.getSample(x, y, 0));
        }
      }
    }
  }

  /**
   * Mirror of the west test with east as the low side.
   */
  private boolean EastReductible(WritableRaster wr, int x, int y, int d) {
    int v = wr.getSample(x, y, 0);
    // v is the voxel..
    if ((wr.getSample(x + 1, y, 0) + d) >= v)
      return false;
    if (wr.getSample(x - 1, y, 0) < v + d)
      return false;
    if (((wr.getSample(x + 1, y + 1, 0) + d) >= v) && (wr.getSample(x, y + 1, 0) < v + d))
      return false;
    if (((wr.getSample(x + 1, y - 1, 0) + d) >= v) && (wr.getSample(x, y - 1, 0) < v + d))
      return false;

    return true;
  }

  /**
   * The new value is the maximum of the east neighbour and any east diagonal below v-d.
   */
  private void EastReplace(WritableRaster wr, int d, WritableRaster wrres) {
    for (int y = 1; y < ey; y++) {
      for (int x = 1; x < ex; x++) {
        if (EastReductible(wr, x, y, d)) {
          int max = wr.getSample(x + 1, y, 0);
          if ((wr.getSample(x + 1, y + 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x + 1, y + 1, 0));
          }
          if ((wr.getSample(x + 1, y - 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x + 1, y - 1, 0));
          }
          wrres.setSample(x, y, 0, max);
        } else {
          wrres.setSample(x, y, 0, wr.getSample(x, y, 0));
        }
      }
    }
  }

  /**
   * Diagonal test: (x+1,y+1) must be below v-d and (x-1,y-1) at least v+d. The two pixels next to
   * that low corner, (x,y+1) and (x+1,y), veto the reduction when they are not below v-d and their
   * outer neighbours (x-1,y+1) and (x+1,y-1) are below v+d.
   */
  private boolean NorthEastReductible(WritableRaster wr, int x, int y, int d) {
    int v = wr.getSample(x, y, 0);
    // v is the voxel..
    if ((wr.getSample(x + 1, y + 1, 0) + d) >= v)
      return false;
    if (wr.getSample(x - 1, y - 1, 0) < v + d)
      return false;
    if (((wr.getSample(x, y + 1, 0) + d) >= v) && (wr.getSample(x - 1, y + 1, 0) < v + d))
      return false;
    if (((wr.getSample(x + 1, y, 0) + d) >= v) && (wr.getSample(x + 1, y - 1, 0) < v + d))
      return false;

    return true;
  }

  /**
   * Candidates for the new value are the low corner (x+1,y+1) and the two orthogonal pixels beside
   * it that are below v-d.
   */
  private void NorthEastReplace(WritableRaster wr, int d, WritableRaster wrres) {
    for (int y = 1; y < ey; y++) {
      for (int x = 1; x < ex; x++) {
        if (NorthEastReductible(wr, x, y, d)) {
          int max = wr.getSample(x + 1, y + 1, 0);
          if ((wr.getSample(x, y + 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x, y + 1, 0));
          }
          if ((wr.getSample(x + 1, y, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x + 1, y, 0));
          }
          wrres.setSample(x, y, 0, max);
        } else {
          wrres.setSample(x, y, 0, wr.getSample(x, y, 0));
        }
      }
    }
  }

  /**
   * Low corner at (x-1,y+1) and high corner at (x+1,y-1); the vetoes use (x-1,y) with (x-1,y-1)
   * and (x,y+1) with (x+1,y+1).
   */
  private boolean NorthWestReductible(WritableRaster wr, int x, int y, int d) {
    int v = wr.getSample(x, y, 0);
    // v is the voxel..
    if ((wr.getSample(x - 1, y + 1, 0) + d) >= v)
      return false;
    if (wr.getSample(x + 1, y - 1, 0) < v + d)
      return false;
    if (((wr.getSample(x - 1, y, 0) + d) >= v) && (wr.getSample(x - 1, y - 1, 0) < v + d))
      return false;
    if (((wr.getSample(x, y + 1, 0) + d) >= v) && (wr.getSample(x + 1, y + 1, 0) < v + d))
      return false;

    return true;
  }

  /**
   * The new value is the maximum of (x-1,y+1), (x-1,y) and (x,y+1), counting the last two only
   * when they are below v-d.
   */
  private void NorthWestReplace(WritableRaster wr, int d, WritableRaster wrres) {
    for (int y = 1; y < ey; y++) {
      for (int x = 1; x < ex; x++) {
        if (NorthWestReductible(wr, x, y, d)) {
          int max = wr.getSample(x - 1, y + 1, 0);
          if ((wr.getSample(x - 1, y, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x - 1, y, 0));
          }
          if ((wr.getSample(x, y + 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x, y + 1, 0));
          }
          wrres.setSample(x, y, 0, max);
        } else {
          wrres.setSample(x, y, 0, wr.getSample(x, y, 0));
        }
      }
    }
  }

  /**
   * Low corner at (x+1,y-1) and high corner at (x-1,y+1); the vetoes use (x+1,y) with (x+1,y+1)
   * and (x,y-1) with (x-1,y-1).
   */
  private boolean SouthEastReductible(WritableRaster wr, int x, int y, int d) {
    int v = wr.getSample(x, y, 0);
    // v is the voxel..
    if ((wr.getSample(x + 1, y - 1, 0) + d) >= v)
      return false;
    if (wr.getSample(x - 1, y + 1, 0) < v + d)
      return false;
    if (((wr.getSample(x + 1, y, 0) + d) >= v) && (wr.getSample(x + 1, y + 1, 0) < v + d))
      return false;
    if (((wr.getSample(x, y - 1, 0) + d) >= v) && (wr.getSample(x - 1, y - 1, 0) < v + d))
      return false;

    return true;
  }

  /**
   * The new value is the maximum of (x+1,y-1), (x+1,y) and (x,y-1), counting the last two only
   * when they are below v-d.
   */
  private void SouthEastReplace(WritableRaster wr, int d, WritableRaster wrres) {
    for (int y = 1; y < ey; y++) {
      for (int x = 1; x < ex; x++) {
        if (SouthEastReductible(wr, x, y, d)) {
          int max = wr.getSample(x + 1, y - 1, 0);
          if ((wr.getSample(x + 1, y, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x + 1, y, 0));
          }
          if ((wr.getSample(x, y - 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x, y - 1, 0));
          }
          wrres.setSample(x, y, 0, max);
        } else {
          wrres.setSample(x, y, 0, wr.getSample(x, y, 0));
        }
      }
    }
  }

  /**
   * Low corner at (x-1,y-1) and high corner at (x+1,y+1); the vetoes use (x-1,y) with (x-1,y+1)
   * and (x,y-1) with (x+1,y-1).
   */
  private boolean SouthWestReductible(WritableRaster wr, int x, int y, int d) {
    int v = wr.getSample(x, y, 0);
    // v is the voxel..
    if ((wr.getSample(x - 1, y - 1, 0) + d) >= v)
      return false;
    if (wr.getSample(x + 1, y + 1, 0) < v + d)
      return false;
    if (((wr.getSample(x - 1, y, 0) + d) >= v) && (wr.getSample(x - 1, y + 1, 0) < v + d))
      return false;
    if (((wr.getSample(x, y - 1, 0) + d) >= v) && (wr.getSample(x + 1, y - 1, 0) < v + d))
      return false;

    return true;
  }

  /**
   * The new value is the maximum of (x-1,y-1), (x,y-1) and (x-1,y), counting the last two only
   * when they are below v-d.
   */
  private void SouthWestReplace(WritableRaster wr, int d, WritableRaster wrres) {
    for (int y = 1; y < ey; y++) {
      for (int x = 1; x < ex; x++) {
        if (SouthWestReductible(wr, x, y, d)) {
          int max = wr.getSample(x - 1, y - 1, 0);
          if ((wr.getSample(x, y - 1, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x, y - 1, 0));
          }
          if ((wr.getSample(x - 1, y, 0) + d) < wr.getSample(x, y, 0)) {
            max = Math.max(max, wr.getSample(x - 1, y, 0));
          }
          wrres.setSample(x, y, 0, max);
        } else {
          wrres.setSample(x, y, 0, wr.getSample(x, y, 0));
        }
      }
    }
  }

    /**
     * Reports 0 on each axis; the output keeps the source size and its frame holds the source
     * values.
     */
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

    /**
     * Copying an instance is not provided; the call always throws.
     */
    @Override
    public SignalFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }

    /**
     * Expects d as an Integer and the connexity flag as a Boolean, in that order; other types fail
     * in the cast, and null fails when unboxed.
     */
    @Override
    public void Parameters(Object... parameters) {
        if (parameters.length != 2) {
            throw new IllegalArgumentException("Exactly 2 parameter required.");
        }
        this.D = (int) parameters[0];
        this.EightConnex = (boolean) parameters[1];
    }

    /**
     * Returns a list in the same order that the setter accepts, so the result can be passed back
     * to Parameters(Object...).
     */
    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<>(2);
        params.add(this.D);
        params.add(this.EightConnex);
        return params;
    }
}
