/*
 * Denoises 8-bit gray or three-byte BGR images one channel at a time, using a first-order
 * primal-dual iteration whose energy applies a Huber penalty both to the gap from the noisy
 * channel and to two finite-difference gradients. The seven-argument Filter turns each channel
 * into doubles. It then repeats three steps: a dual step on two gradient images bounded by
 * ±Lambda, a primal step through the mirrored kernels followed by a Huber proximal step, and an
 * extrapolation by Theta. After each pass ComputePrimal appends the total energy to Primal and the
 * data term to Stop. Those lists drive the stopping test and are read back through Primal() and
 * Stop().
 */
package processing.denoising;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;
import arrays.ArrayConverter;

import dv.DV;

import images.ImageConverter;
import images.ImageFeatures;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import morphology.StructuringElement;

import processing.filters.SignalFilter;
import processing.filters.gradients.Gradient;
import processing.filters.gradients.SignalGradient;

/*
 * First-order primal-dual denoising with Huber data and regularisation terms.
 */
public class PrimalDualHuber implements SignalFilter {

  /**
   * Loop limits for each channel: MinimumIterations turns off the Epsilon test for early passes,
   * and MaximumIterations caps the loop even while energy still falls.
   */
  public int MaximumIterations = 750;
  public int MinimumIterations = 25;
  public double Epsilon = 0.001;
  //
  private final double Theta = 0.5;
  private final ImageFeatures IF = new ImageFeatures();
  /**
   * Each T kernel below is its partner mirrored through the centre, so the forward kernels build
   * the gradient and the T kernels apply its adjoint in the primal step.
   */
  private final int[][] GradX = {{0, 0, 0}, {0, 1, 0}, {0, -1, 0}};
  private final int[][] GradXT = {{0, -1, 0}, {0, 1, 0}, {0, 0, 0}};
  private final int[][] GradY = {{0, 0, 0}, {0, 1, -1}, {0, 0, 0}};
  private final int[][] GradYT = {{0, 0, 0}, {-1, 1, 0}, {0, 0, 0}};
  private final StructuringElement sex = new StructuringElement(GradX);
  private final StructuringElement sext = new StructuringElement(GradXT);
  private final StructuringElement sey = new StructuringElement(GradY);
  private final StructuringElement seyt = new StructuringElement(GradYT);
  private final Gradient Kx = new Gradient();
  private final Gradient Ky = new Gradient();
  /**
   * Energies for every channel of the last seven-argument Filter call, in order; a channel adds
   * one entry before its loop and one per iteration, so the stop test always finds at least two.
   */
  private final List<Double> Primal;
  private final List<Double> Stop;

  public PrimalDualHuber() {
    // With the default minimum this reserves 75 entries.
    Primal = new ArrayList<Double>(3 * MinimumIterations);
    Stop = new ArrayList<Double>(3 * MinimumIterations);
    Kx.HowCorrect(Gradient.NONE);
    Ky.HowCorrect(Gradient.NONE);
  }

  @Override
  public void Kill() {
    throw new UnsupportedOperationException("Method not implemented (yet).");
  }

  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU) {
    // The result takes the source's size and type from ImageNew.Same, then goes to the
    // three-argument overload.
    BufferedImage result = ImageNew.Same(source);
    Filter(source, result, nbCPU);
    return result;
  }

  @Override
  public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
  }

  public void Filter(BufferedImage source, double Lambda, double Sigma, double AlphaMatching, double AlphaReg, BufferedImage result, int nbCPU) {
    // Noisy image of type double
    BufferedImage R = ImageNew.Double(source.getWidth(), source.getHeight(), 1);
    double[] rbuffer = ((DataBufferDouble) R.getRaster().getDataBuffer()).getData();

    double sigma = Sigma;
    int c;

    // Precompute
    double multiplier = Lambda / (Lambda + sigma * AlphaReg);

    // Compute Primal (+ stopping rule)
    Primal.clear();
    Stop.clear();

    //
    final int width = source.getWidth();
    final int height = source.getHeight();
    final int length = width * height;
    // Number of channel of the image
    final int channel = source.getRaster().getNumBands();

    // Result image
    BufferedImage X = ImageNew.Same(R);
    double[] xbuffer = ((DataBufferDouble) X.getRaster().getDataBuffer()).getData();
    // Extrapolated result image
    BufferedImage X_ = ImageNew.Same(X);
    double[] x_buffer = ((DataBufferDouble) X_.getRaster().getDataBuffer()).getData();
    // Double precision version of the previous estimate
    BufferedImage Xold = ImageNew.Same(X);
    double[] xoldbuffer = ((DataBufferDouble) Xold.getRaster().getDataBuffer()).getData();
    // Dual variables
    BufferedImage Y[] = new BufferedImage[2];
    Y[0] = ImageNew.Same(X);
    Y[1] = ImageNew.Same(X);
    double[][] ybuffer = new double[2][];
    ybuffer[0] = ((DataBufferDouble) Y[0].getRaster().getDataBuffer()).getData();
    ybuffer[1] = ((DataBufferDouble) Y[1].getRaster().getDataBuffer()).getData();
    //
    BufferedImage tmp = ImageNew.Same(X);
    double[] tmpbuffer = ((DataBufferDouble) tmp.getRaster().getDataBuffer()).getData();
    //
    BufferedImage tmp2 = ImageNew.Same(X);
    double[] tmpbuffer2 = ((DataBufferDouble) tmp2.getRaster().getDataBuffer()).getData();

    // Images used to switch between different kind of image!
    BufferedImage imgray = null;

    // for each channel source
    for (c = 0; c < channel; ++c) {
      switch (source.getType()) {
        case BufferedImage.TYPE_3BYTE_BGR:
          if (imgray == null) {
            // The gray buffer is created once and reused for every channel, and again when the
            // result is written back.
            imgray = ImageNew.Same(source, BufferedImage.TYPE_BYTE_GRAY);
          }
          ImageConverter.Channel(source, c, imgray);
          ArrayConverter.UnsignedByteToDouble(((DataBufferByte) imgray.getRaster().getDataBuffer()).getData(), rbuffer);
          break;
        case BufferedImage.TYPE_BYTE_GRAY:
          ArrayConverter.UnsignedByteToDouble(((DataBufferByte) source.getRaster().getDataBuffer()).getData(), rbuffer);
          break;
        default:
          throw new IllegalArgumentException("Image type not supported (yet).");
      }

      // Copy the noisy image to initiate the process
      ImageNew.Copy(R, X);
      ImageNew.Copy(R, X_);
      // Reset gradient images
      Arrays.fill(ybuffer[0], 0d);
      Arrays.fill(ybuffer[1], 0d);


      // Precompute
      Kx.setStructuringElement(sex);
      Ky.setStructuringElement(sey);

      // Compute primal
      ComputePrimal(X, R, Lambda, AlphaReg, AlphaMatching, Kx, Ky, tmp, nbCPU);

      int iter = 0;
      do {
        // Update Y
        ImageNew.Copy(X, Xold);
        // Dual step for each axis: y = multiplier·(y + sigma·K·X_), then bounded to [-Lambda,
        // Lambda].
        Kx.Filter(X_, tmp, nbCPU);
        ArrayArithmetic.AddTimes(tmpbuffer, 0, sigma, ybuffer[0], 0, ybuffer[0], 0, length);
        ArrayArithmetic.Multiply(ybuffer[0], multiplier, ybuffer[0]);
        BoxProjection(ybuffer[0], -Lambda, Lambda, ybuffer[0]);
        //
        Ky.Filter(X_, tmp, nbCPU);
        ArrayArithmetic.AddTimes(tmpbuffer, 0, sigma, ybuffer[1], 0, ybuffer[1], 0, length);
        ArrayArithmetic.Multiply(ybuffer[1], multiplier, ybuffer[1]);
        BoxProjection(ybuffer[1], -Lambda, Lambda, ybuffer[1]);
        // Update X
        Kx.setStructuringElement(sext);
        Kx.Filter(Y[0], tmp, nbCPU);
        //
        Ky.setStructuringElement(seyt);
        Ky.Filter(Y[1], tmp2, nbCPU);
        //
        ArrayArithmetic.Add(tmpbuffer, 0, tmpbuffer2, 0, tmpbuffer, 0, length);
        // X loses (1 − sigma) times the summed adjoint of the duals; the same factor is the
        // proximal step size.
        ArrayArithmetic.Multiply(tmpbuffer, 1d - sigma, tmpbuffer);
        ArrayArithmetic.Subtract(xbuffer, tmpbuffer, xbuffer);
        //
        ProximalOperatorHuber(xbuffer, 1d - sigma, Lambda, rbuffer, tmpbuffer, xbuffer);
        // Update X_
        ArrayArithmetic.Subtract(xbuffer, xoldbuffer, tmpbuffer);
        // X_ = X + Theta·(X − Xold); e.g. X = 10, Xold = 8 gives 11.
        ArrayArithmetic.AddTimes(tmpbuffer, 0, Theta, xbuffer, 0, x_buffer, 0, length);

        // Precompute
        Kx.setStructuringElement(sex);
        Ky.setStructuringElement(sey);

        // Compute primal
        ComputePrimal(X, R, Lambda, AlphaReg, AlphaMatching, Kx, Ky, tmp, nbCPU);
        // Iteration += 1
        ++iter;
      }
      // The loop stops at the cap, at the first pass where energy does not strictly drop, or after
      // the minimum when the data term's change per pixel is at most Epsilon (with 10000 pixels
      // and Epsilon 0.001, a change of 10 or less).
      while (// Maximum iteraions number not reached
              (iter < MaximumIterations)
              // The iterative scheme didn't diverge
              && (Primal.get(Primal.size() - 1) < Primal.get(Primal.size() - 2))
              // Minimum iterations number not reached or the mean change between the current energy and the previous is still large enough
              && ((iter < MinimumIterations) || (Epsilon < Math.abs(Stop.get(Stop.size() - 1) - Stop.get(Stop.size() - 2)) / length)));

      // The energy increased at the last iteration
      if (Primal.get(Primal.size() - 2) < Primal.get(Primal.size() - 1)) {
        // Reached when the loop ended because the energy rose; the image from that pass is still
        // written out.
        System.out.flush();
        System.err.println("Warning: PrimalDual Huber!");
        System.err.flush();
      }


      switch (result.getType()) {
        case BufferedImage.TYPE_3BYTE_BGR:
          // The values are compared against 0 and 255 before the byte conversion.
          ArrayComparator.Compare(xbuffer, ">", 0d, xbuffer, 0d, xbuffer);
          ArrayComparator.Compare(xbuffer, "<", 255d, xbuffer, 255d, xbuffer);
          ArrayConverter.DoubleToByte(xbuffer, ((DataBufferByte) imgray.getRaster().getDataBuffer()).getData());
          ImageConverter.SetChannel(imgray, c, result);
          break;
        case BufferedImage.TYPE_BYTE_GRAY:
          ArrayComparator.Compare(xbuffer, ">", 0d, xbuffer, 0d, xbuffer);
          ArrayComparator.Compare(xbuffer, "<", 255d, xbuffer, 255d, xbuffer);
          ArrayConverter.DoubleToByte(xbuffer, ((DataBufferByte) result.getRaster().getDataBuffer()).getData());
          break;
        default:
          throw new IllegalArgumentException("Image type not supported (yet).");
      }

    }
  }

  /**
   * The first Compare works against min and the second against max on its output, so both bounds
   * apply in turn and result may be x itself, as the dual step passes it.
   */
  private void BoxProjection(double[] x, double min, double max, double[] result) {
    ArrayComparator.Compare(x, ">", min, x, min, result);
    ArrayComparator.Compare(result, "<", max, result, max, result);
  }

  /**
   * Huber proximal step on X − R with threshold Tau·Lambda. Larger residuals move X by the
   * threshold toward R, and smaller ones snap to R. E.g. Tau 0.5, Lambda 2, X 5, R 3: the residual
   * 2 exceeds 1, giving 4. Because each result element is written only after it is read, result
   * may be X, but tmp must not be X or R.
   */
  private void ProximalOperatorHuber(double[] X, double Tau, double Lambda, double[] R, double[] tmp, double[] result) {
    double TauLambda = Tau * Lambda;
    // Use tmp for tmpbuffer
    double[] rho = tmp;
    ArrayArithmetic.Subtract(X, R, rho);
    int i;
    for (i = 0; i < X.length; ++i) {
      if (rho[i] > TauLambda) {
        result[i] = X[i] - TauLambda;
      } else if (rho[i] < -TauLambda) {
        result[i] = X[i] + TauLambda;
      } else {
        result[i] = R[i];
      }
    }
  }

  /**
   * Energy = Σ Huber(X − R, AlphaMatching) + lambda·Σ Huber(Kx X, AlphaReg) + lambda·Σ Huber(Ky X,
   * AlphaReg). Kx and Ky must hold the forward kernels. The contents of tmp are overwritten.
   */
  private void ComputePrimal(BufferedImage X, BufferedImage R, double lambda, double AlphaReg, double AlphaMatching, SignalGradient Kx, SignalGradient Ky, BufferedImage tmp, int nbCPU) {
    double[] tmpbuffer = ((DataBufferDouble) tmp.getRaster().getDataBuffer()).getData();
    double integral1, integral2, integral3;

    // Huber norm of u - b
    ArrayArithmetic.Subtract(
            ((DataBufferDouble) X.getRaster().getDataBuffer()).getData(),
            ((DataBufferDouble) R.getRaster().getDataBuffer()).getData(),
            tmpbuffer);
    HuberNorm(tmpbuffer, AlphaMatching, tmpbuffer);
    IF.Integral(tmp);
    // Stop gets only the data term, so the convergence test follows the fit to the noisy channel.
    Stop.add(IF.IntegralDouble());
    integral1 = IF.IntegralDouble();

    // |K_x u|
    Kx.Filter(X, tmp, nbCPU);
    HuberNorm(tmpbuffer, AlphaReg, tmpbuffer);
    ArrayArithmetic.Multiply(tmpbuffer, lambda, tmpbuffer);
    IF.Integral(tmp);
    integral2 = IF.IntegralDouble();

    // |K_y u|	    
    Ky.Filter(X, tmp, nbCPU);
    HuberNorm(tmpbuffer, AlphaReg, tmpbuffer);
    ArrayArithmetic.Multiply(tmpbuffer, lambda, tmpbuffer);
    IF.Integral(tmp);
    integral3 = IF.IntegralDouble();

    Primal.add(integral1 + integral2 + integral3);
    tmpbuffer = null;
  }

  /**
   * Quadratic x²/(2α) when |x| < α, otherwise |x| − α/2; both equal α/2 at |x| = α. E.g. α = 2: x
   * = 1 gives 0.25 and x = 3 gives 2. With α = 0 the result is |x|.
   */
  private void HuberNorm(double[] x, double alpha, double[] result) {
    double a2 = 2d * alpha;
    double ad2 = alpha / 2d;
    for (int i = 0; i < x.length; ++i) {
      if (Math.abs(x[i]) < alpha) {
        result[i] = x[i] * x[i] / a2;
      } else {
        result[i] = Math.abs(x[i]) - ad2;
      }
    }
  }

  public DV Filter(DV source, int nbCPU) {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  @Override
  public void Filter(DV source, DV result, int nbCPU) {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  /**
   * Copy of every energy since the last seven-argument Filter call, channels one after another.
   */
  public double[] Primal() {
    double[] primal = new double[Primal.size()];
    Iterator<Double> iter = Primal.iterator();
    for (int i = 0; i < primal.length; ++i) {
      primal[i] = iter.next();
    }
    iter = null;
    return primal;
  }

  /**
   * Data-term values paired one for one with Primal().
   */
  public double[] Stop() {
    double[] stop = new double[Stop.size()];
    Iterator<Double> iter = Stop.iterator();
    for (int i = 0; i < stop.length; ++i) {
      stop[i] = iter.next();
    }
    iter = null;
    return stop;
  }

  @Override
  public int BorderEffectSizeX() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public int BorderEffectSizeY() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public int BorderEffectSizeZ() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void Parameters(Object... parameters) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public List<Object> Parameters() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public SignalFilter Clone() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}
