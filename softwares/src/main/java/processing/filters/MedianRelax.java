package processing.filters;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

/**
 * méthode de débruitage via le filtre médian relaxé.
 */

public class MedianRelax implements SignalFilter {

  /** rayon entre 1 et W_MAX */
  protected final int W_MAX = 3;
  protected int L_opt = -1;
  protected int U_opt = -1;
  protected int Size = -1;
  protected int Iterations = -1;

  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    BufferedImage result = ImageNew.Same(source);
    Filter(source, result, nbCPU);
    return result;
  }

  @Override
  public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
    if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
      throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
    }

    // Work on a copy so each pass reads only the previous pass's values, never pixels already
    // rewritten in this pass. The caller's source is never modified.
    BufferedImage srcopie = ImageNew.Clone(source);
    // m is the middle rank of the (2*Size+1)^2 sorted window values. For example, Size 1 gives 9
    // values and m = 4, so the default bounds are l = 3 and u = 5.
    int m = 2 * Size * (Size + 1);
    // A value of -1 for L_opt or U_opt selects the default one rank below or above the median.
    int l = (L_opt == (-1)) ? m - 1 : L_opt;
    int u = (U_opt == (-1)) ? m + 1 : U_opt;
    // Ranks must bracket the median. Otherwise the "keep" interval would not contain the value
    // that replaces it.
    if (!((l <= m) && (m <= u))) {
      throw new Error("l <= m <= u is required!");
    }

    if (Iterations <= 0) {
      throw new Error("nbIter must be positive!");
    }
    // Each pass writes into result, and that is copied back into the working copy for the next
    // pass. After the loop, result holds the last pass.
    for (int i = 0; i < Iterations; i++) {
      rmedian_iter(srcopie, result, l, u, Size);
      ImageNew.Copy(result, srcopie);
    }

    srcopie = null;
  }

  public DV Filter(DV source, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  @Override
  public void Filter(DV source, DV result, int nbCPU) {
    throw new Error("Empty method, not implemented (yet)");
  }

  /* macro */
  protected void SWAP(int a, int b, int t) {
    t = a;
    a = b;
    b = t;
  }

  /* tri par selection, en place, ordre croissant */
  /* d : liste des entiers a trier */
  /* n : nombre d'elements de la liste a trier */
  protected void ssort(int[] d, int n) {
    int i, j, k;
    int t = 0;
    // Selection sort: each outer step moves the largest of d[0..i] into slot i. Only the first n
    // entries are touched, so leftover values in a larger array are ignored.
    for (i = n - 1; i > 0; i--) {
      k = i;
      for (j = 0; j < i; j++)
        if (d[j] > d[k])
          k = j;
      if (k != i) {
        t = d[i];
        d[i] = d[k];
        d[k] = t;
      }
    }
  }

  /* fonction assurant une iteration de filtrage relaxe (simple) */
  /* src : image source */
  /* dest : image resultat */
  /* l : borne inferieure */
  /* u : borne superieure */
  protected void rmedian_iter(BufferedImage src, BufferedImage dest, int l, int u, int w) {
    int g;
    // The buffer holds at most 49 samples, a 7x7 window. The window (2w+1)^2 must not exceed this,
    // which matches a radius of at most W_MAX = 3.
    int[] t = new int[49];

    WritableRaster wrs = src.getRaster();
    WritableRaster wrd = dest.getRaster();

    int n = (2 * w + 1) * (2 * w + 1); /* nbre de points de calcul de la mediane */
    int m = 2 * w * (w + 1);           /* index intermediaire */
    int width = src.getWidth();
    int height = src.getHeight();

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Only band 0 is read and written, so the filter treats the image as single-channel.
        g = wrs.getSample(x, y, 0);

        // Pixels closer than w to any edge have an incomplete window. They are copied unchanged.
        if (!((x - w < 0) || (x + w >= width)) && !((y - w < 0) || (y + w >= height))) { // Pas de bord
          int i = 0;
          for (int wy = -w; wy <= w; wy++) {
            for (int wx = -w; wx <= w; wx++) {
              t[i++] = wrs.getSample(x + wx, y + wy, 0);
            }
          }

          ssort(t, n); /* tri par ordre croissant */
          // Keep the pixel if its value lies between the l-th and u-th ranked window values.
          // Otherwise replace it with the median. With l = u = m this becomes a plain median
          // filter.
          if ((g >= t[l]) && (g <= t[u])) {
            wrd.setSample(x, y, 0, g);
          } else {
            wrd.setSample(x, y, 0, t[m]);
          }
        } else { // bords
          wrd.setSample(x, y, 0, g);
        }

      }

    }

    wrs = null;
    wrd = null;
  }

  @Override
  public void Parameters(Object... parameters) {
    if (parameters.length != 4) {
      throw new IllegalArgumentException("Exactly 4 parameter required.");
    }
    // Each argument must be an Integer, or the cast throws. The order is L, U, radius, iterations.
    L_opt = (Integer) parameters[0];
    U_opt = (Integer) parameters[1];
    Size = (Integer) parameters[2];
    Iterations = (Integer) parameters[3];
  }

  /**
   * Seule méthode spécifique.
   *
   * @param l_opt Valeur de L
   * @param u_opt Valeur de U
   * @param taille Rayon du filtre
   * @param nbIter Nombre d'itérations
   */
  public void Parameters(int l_opt, int u_opt, int taille, int nbIter) {
    L_opt = l_opt;
    U_opt = u_opt;
    Size = taille;
    Iterations = nbIter;
  }

  @Override
  public List<Object> Parameters() {
    List<Object> params = new ArrayList<>(4);
    // The same order is accepted by Parameters(Object...).
    params.add(L_opt);
    params.add(U_opt);
    params.add(Size);
    params.add(Iterations);
    return params;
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
