/*
 * Turns a colour image into sepia tones: it reads all samples into one array, replaces the first
 * three of each pixel with fixed integer weighted sums, and writes the array into the result
 * raster. Weights are scaled by 256, each product is shifted right by 8 (truncating), and each sum
 * is capped at 255.
 */
package processing.filters;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;

/**
 * Filtre traduisant une image couleur en Sépia effet vintage.
 * 
 */
public class Sepia implements SignalFilter {

  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
    Filter(source, result, nbCPU);
    return result;
  }

  @Override
  public void Filter(BufferedImage source, BufferedImage sepia, int nbCPU) {
    if (!ImageTools.isColored(source)) {
      throw new IllegalArgumentException("Colored image required.");
    }

    if (!ImageTools.areDimensionsEqual(source, sepia)) {
      throw new IllegalArgumentException("Images source and result must have identic dimensions.");
    }

    int w = source.getWidth();
    int h = source.getHeight();
    WritableRaster raster = source.getRaster();
    // Interleaved samples per pixel, colour in band order 0, 1, 2; any further band is kept as is.
    int nbBands = raster.getNumBands();
    // Holds one int per sample for the whole image, so memory grows with width * height * bands.
    int[] pixels = new int[w * h * nbBands];
    raster.getPixels(0, 0, w, h, pixels);

    // apply the sepia matrix to each pixel
    for (int i = 0; i < pixels.length; i += nbBands) {
      int r = pixels[i];
      int g = pixels[i + 1];
      int b = pixels[i + 2];

      // For white (255, 255, 255) the terms are 99 + 195 + 47 = 341, capped to 255. G gives 304,
      // also capped, and B gives 68 + 135 + 32 = 235.
      int R = (r * 100 >> 8) + (g * 196 >> 8) + (b * 48 >> 8);
      // Only an upper cap is applied; every weight is positive.
      R = R > 255 ? 255 : R;

      int G = (r * 89 >> 8) + (g * 175 >> 8) + (b * 43 >> 8);
      G = G > 255 ? 255 : G;

      int B = (r * 69 >> 8) + (g * 136 >> 8) + (b * 33 >> 8);
      B = B > 255 ? 255 : B;

      // The results go back into the same array. The whole array is then written to the result
      // raster, which must therefore take the source's number of bands per pixel.
      pixels[i] = R;
      pixels[i + 1] = G;
      pixels[i + 2] = B;
    }

    // write the result image
    sepia.getRaster().setPixels(0, 0, w, h, pixels.clone());

    pixels = null;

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
