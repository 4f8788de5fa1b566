/*
 * Smooths a gray-level image with a 3x3 weighted average whose weights are worked out again at
 * every pixel from its neighbours. A neighbour close in value to the centre gets a large weight
 * and a distant one a small weight, so averaging mostly happens inside uniform regions. Output
 * goes to a separate raster, so every pixel is computed from unfiltered source values.
 */
package processing.filters;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;

/**
 * selective filtering method.
 */
public class SelectedFlow implements SignalFilter {

  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
    Filter(source, result, nbCPU);
    return result;
  }

  @Override
  public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {

    if (!ImageTools.isGrayLevel(source)) {
      throw new IllegalArgumentException("Only gray level image supported.");
    }
    int largeur = source.getWidth();
    int hauteur = source.getHeight();
    // This array is reused for every pixel, and each entry is overwritten before it is read.
    double[][] filter = new double[3][3];
    int vpix;
    double filter_sum, res;

    WritableRaster wr = source.getRaster();
    WritableRaster wrr = result.getRaster();

    for (int vy = 0; vy < hauteur; vy++) {
      for (int vx = 0; vx < largeur; vx++) {
        filter_sum = 0;
        int cpix = wr.getSample(vx, vy, 0);
        int j, i;
        for (j = 0; j < 3; j++)
          for (i = 0; i < 3; i++) {
            if ((j == 1) && (i == 1))
              filter[1][1] = .5;
            else {
              // Neighbours are read through ImageTools.PixelMiror, which at the borders is also
              // given coordinates one step outside the image.
              vpix = ImageTools.PixelMiror(wr, vx - 1 + i, vy - 1 + j, 0);
              res = cpix - vpix;
              if (res < 0)
                res = -res;
              // The weight is 1/|difference|, or 1 when the values are equal. The centre's fixed
              // 0.5 keeps the sum at 0.5 or more.
              if (res != 0)
                filter[j][i] = 1 / res;
              else
                filter[j][i] = 1;
            }
            filter_sum += filter[j][i];
          }
        if (filter_sum != 0)
          for (j = 0; j < 3; j++)
            for (i = 0; i < 3; i++)
              filter[j][i] /= filter_sum;
        // Example: centre 100, seven neighbours at 100 (weight 1 each) and one at 110 (weight
        // 0.1). The sum is 7.6, so the result is (750 + 11)/7.6 ≈ 100.13, stored as 100.
        res = 0;
        for (j = 0; j < 3; j++)
          for (i = 0; i < 3; i++) {
            vpix = ImageTools.PixelMiror(wr, vx - 1 + i, vy - 1 + j, 0);
            res = res + (vpix * filter[j][i]);
          }
        // Rounded by adding 0.5 and truncating, then clamped to 0..255.
        res += 0.5;
        res = (res > 255) ? 255 : (res < 0) ? 0 : res;
        wrr.setSample(vx, vy, 0, (int)res);
      }

    }

    filter = null;

  }

  public DV Filter(DV source, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  @Override
  public void Filter(DV source, DV result, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  @Override
  public void Parameters(Object... parameters) {
    /* Nothing */
  }

  @Override
  public List<Object> Parameters() {
    return null;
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
  public SignalFilter Clone() {
    throw new UnsupportedOperationException("Not supported (yet).");
  }

}
