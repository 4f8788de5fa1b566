/*
 * Smooths an image by iterated nonlinear diffusion: each pass adds dt times a flow built from the
 * differences between every sample and its neighbours. The flow's weights shrink where differences
 * are large, so edges blur less than flat regions. Filter(in) works on two clones: it reads the
 * previous pass from out, writes new values into itempo, then copies itempo into out before the
 * next pass. The parameterised overload checks and stores Lambda, dt, Iterations and EightConnex,
 * which later calls of Filter(in) and the getters reuse. ComputeFlow picks a 4- or 8-neighbour
 * stencil, and both stencils weight differences with ComputeDiffusion.
 */
package processing.filters;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

public class PeronaMalik {

  /**
   * Dimensionne la diffusion
   */
  private double Lambda = 0.25;
  /**
   * Vitesse de diffusion
   */
  private double dt = 1.0;
  /**
   * nombre d'itérations
   */
  private int Iterations = 10;

  /**
   * 8 connexité ou 4 connexité
   */
  private boolean EightConnex = true;

  public BufferedImage Filter(BufferedImage in, double Lambda, double dt, int Iterations, boolean EightConnex) {
    if (Lambda < 0.0) {
      throw new IllegalArgumentException("Lambda < 0.0.");
    }

    if (dt < 0.0) {
      throw new IllegalArgumentException("dt < 0.0.");
    }

    if (Iterations <= 0) {
      throw new IllegalArgumentException("Iterations < 1.");
    }

    // Fields are set only after all three checks pass, so a rejected call leaves the earlier
    // settings in place.
    this.Lambda = Lambda;
    this.dt = dt;
    this.Iterations = Iterations;
    this.EightConnex = EightConnex;
    return Filter(in);
  }

  public BufferedImage Filter(BufferedImage in) {
    // out holds the current state and itempo the next one. Keeping them apart means every flow in
    // a pass sees only values from the previous pass, never ones already updated in the same
    // sweep.
    BufferedImage out = ImageNew.Clone(in);
    BufferedImage itempo = ImageNew.Clone(in);
    WritableRaster wro = out.getRaster();
    WritableRaster writ = itempo.getRaster();
    switch (in.getType()) {
    case BufferedImage.TYPE_3BYTE_BGR:
      for (int n = 0; n < Iterations; n++) {
        for (int canal = 0; canal < 3; canal++) {
          for (int j = 0; j < in.getHeight(); j++) {
            for (int i = 0; i < in.getWidth(); i++) {
              // New sample = old + dt * flow, rounded by adding 0.5 and truncating. For example,
              // old 100, flow -2.3 and dt 1 give 98.2, stored as 98, then clamped to 0..255.
              int value = (int) (dt * ComputeFlow(out, i, j, canal) + wro.getSampleDouble(i, j, canal) + 0.5);
              value = Math.max(0, Math.min(255, value));
              writ.setSample(i, j, canal, value);
            }
          }
        }
        // The copy must come after the pass over all three channels; copying earlier would mix
        // updated and old samples in later flow computations.
        ImageNew.Copy(itempo, out);
      }
      break;
    case BufferedImage.TYPE_BYTE_GRAY:
    case BufferedImage.TYPE_USHORT_GRAY:
    case BufferedImage.TYPE_BYTE_BINARY:
      for (int n = 0; n < Iterations; n++) {
        for (int j = 0; j < in.getHeight(); j++) {
          for (int i = 0; i < in.getWidth(); i++) {
            int value = (int) (dt * ComputeFlow(out, i, j, 0) + wro.getSampleDouble(i, j, 0) + 0.5);
            // The upper bound comes from the band's bit depth: 8 bits give 255, 16 bits give 65535
            // and 1 bit gives 1.
            value = Math.max(0, Math.min((1 << writ.getSampleModel().getSampleSize(0)) - 1, value));
            writ.setSample(i, j, 0, value);
          }
        }
        ImageNew.Copy(itempo, out);
      }
      break;
    default:
      throw new IllegalArgumentException("Default: image type not supported.");
    }

    wro = null;
    writ = null;
    return out;
  }

  private double ComputeFlow(BufferedImage image, int x, int y, int canal) {
    if (EightConnex) {
      return ComputeFlow8(image, x, y, canal);
    } else {
      return ComputeFlow4(image, x, y, canal);
    }
  }

  private double ComputeFlow4(BufferedImage image, int x, int y, int canal) {

    WritableRaster wr = image.getRaster();
    double current = wr.getSampleDouble(x, y, canal);

    int width = image.getWidth();
    int height = image.getHeight();
    int px = x - 1;
    int nx = x + 1;
    int py = y - 1;
    int ny = y + 1;

    // Out-of-range neighbours are clamped to the edge coordinate, which at a border is the pixel
    // itself. That difference is then zero, so no flow crosses the image boundary.
    if (px < 0) {
      px = 0;
    }
    if (nx >= width) {
      nx = width - 1;
    }
    if (py < 0) {
      py = 0;
    }
    if (ny >= height) {
      ny = height - 1;
    }

    double ixp = wr.getSampleDouble(px, y, canal);
    double ixn = wr.getSampleDouble(nx, y, canal);
    double iyp = wr.getSampleDouble(x, ny, canal);
    double iyn = wr.getSampleDouble(x, py, canal);

    double diffxn = ComputeDiffusion((current - ixn));
    double diffxp = ComputeDiffusion((current - ixp));
    double diffyn = ComputeDiffusion((current - iyn));
    double diffyp = ComputeDiffusion((current - iyp));

    wr = null;
    // Sum of the four weighted differences; each term pulls the sample toward a neighbour, with a
    // weight near 1 for similar values and near 0 across strong edges.
    return (diffxn * (ixn - current)
        + diffxp * (ixp - current)
        + diffyp * (iyp - current)
        + diffyn * (iyn - current));

  }

  private double ComputeFlow8(BufferedImage image, int x, int y, int canal) {
    WritableRaster wr = image.getRaster();
    double current = wr.getSampleDouble(x, y, canal);

    int width = image.getWidth();
    int height = image.getHeight();
    int px = x - 1;
    int nx = x + 1;
    int py = y - 1;
    int ny = y + 1;

    if (px < 0) {
      px = 0;
    }
    if (nx >= width) {
      nx = width - 1;
    }
    if (py < 0) {
      py = 0;
    }
    if (ny >= height) {
      ny = height - 1;
    }

    double ixp = wr.getSampleDouble(px, y, canal);
    double ixn = wr.getSampleDouble(nx, y, canal);
    double iyp = wr.getSampleDouble(x, ny, canal);
    double iyn = wr.getSampleDouble(x, py, canal);

    double diffxn = ComputeDiffusion((current - ixn));
    double diffxp = ComputeDiffusion((current - ixp));
    double diffyn = ComputeDiffusion((current - iyn));
    double diffyp = ComputeDiffusion((current - iyp));

    double iNE = wr.getSampleDouble(nx, py, canal);
    double iSW = wr.getSampleDouble(px, ny, canal);
    double iNW = wr.getSampleDouble(px, py, canal);
    double iSE = wr.getSampleDouble(nx, ny, canal);

    double diffNE = ComputeDiffusion((current - iNE));
    double diffSW = ComputeDiffusion((current - iSW));
    double diffNW = ComputeDiffusion((current - iNW));
    double diffSE = ComputeDiffusion((current - iSE));

    wr = null;
    // The four diagonal terms are added at half weight on top of the axis terms, and the corner
    // neighbours use the same edge clamping.
    return (diffxn * (ixn - current)
        + diffxp * (ixp - current)
        + diffyp * (iyp - current)
        + diffyn * (iyn - current))
        + .5 * (diffNE * (iNE - current)
            + diffSW * (iSW - current)
            + diffSE * (iSE - current)
            + diffNW * (iNW - current));

  }

  /**
   * The weight Lambda²/(Lambda² + v²) lies in (0, 1] for Lambda > 0. With the default Lambda 0.25,
   * v = 0 gives 1 and v = 1 gives 0.0625/1.0625, about 0.059.
   */
  private double ComputeDiffusion(double v) {
    double Lambda2 = Math.pow(Lambda, 2);
    return Lambda2 / (Lambda2 + Math.pow(v, 2));
  }

  /**
   * The mask and string-parameter methods store nothing and return null.
   */
  public void Mask(double[][] mask) {
    /* Nothing */
  }

  public double[][] Mask() {
		/* Nothing */ return null;
  }

  public void Parameters(String parameters) throws IOException {
	/* Nothing */
  }

  public String Parameters() {
		/* Nothing */ return null;
  }

  public double getDt() {
    return dt;
  }

  public double getLambda() {
    return Lambda;
  }

  public int getIterations() {
    return Iterations;
  }

}
