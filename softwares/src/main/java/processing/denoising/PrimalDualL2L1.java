/*
 * Denoises 2D images (gray, or 3-byte BGR one channel at a time) and 3D DV volumes (byte gray, per
 * channel) by minimising λ/2·∫(x−g)² plus a gradient-magnitude penalty with a primal-dual
 * iteration. Each channel is converted to doubles in G. The loop then repeats four steps: dual
 * ascent along forward-difference gradients, projection of the dual, a primal descent along the
 * mirrored-kernel divergence followed by the L2 proximal step, and extrapolation. After every
 * primal step ComputePrimal appends the energy to Primal and a fidelity integral to Stop, and the
 * loop's exit test reads the last two entries of each. The shared operators Kx, Ky and Kz switch
 * between forward and transposed kernels inside each iteration, so the order of the
 * setStructuringElement calls matters.
 */
package processing.denoising;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;
import arrays.ArrayConverter;

import dv.DV;
import dv.DvFeatures;
import dv.DvNew;
import dv.DvOperations;

import images.ImageConverter;
import images.ImageFeatures;
import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.SignalFilter;
import processing.filters.gradients.Gradient;
import processing.filters.gradients.SignalGradient;

public class PrimalDualL2L1 implements SignalFilter
{
  /**
   * Public and unchecked. The do-while always runs at least once and never more than
   * MaximumIterations times (for values of at least 1). Until MinimumIterations is reached, the
   * energy and Epsilon tests are skipped.
   */
  public int         MaximumIterations = 500;
  public int         MinimumIterations = 50;
  /**
   * Compared with |ΔStop| divided by the pixel count, so it is a per-pixel threshold on the change
   * of the fidelity integral between two iterations.
   */
  public double      Epsilon           = 1e-3;
  /**
   * Weight of the fidelity term. Overloads without a lambda argument use it, and overloads with
   * one overwrite it through Lambda(double), which enforces [0, 1].
   */
  private double     Lambda            = 0.05;
  /**
   * Dual step size. The primal step is taken as 1 − Sigma, so the default 0.5 gives both steps
   * 0.5.
   */
  private double     Sigma             = 0.5;
  /**
   * Extrapolation weight in X_ = X + Theta·(X − Xold).
   */
  private double     Theta             = 0.5;
  /**
   * True penalises the Euclidean gradient norm and projects the dual onto the unit ball. False
   * penalises each component's absolute value and clamps each dual component separately.
   */
  private boolean    Circular          = true;
  /**
   * Energy history. It is cleared only at the start of a Filter call, so for multi-channel input
   * it holds every channel's run in order, each adding 1 + its iteration count.
   */
  private List<Double> Primal            = new ArrayList<>(3 * MinimumIterations);
  /**
   * History of the integral of X−G. It is filled in step with Primal and read by the Epsilon test.
   */
  private List<Double> Stop              = new ArrayList<>(3 * MinimumIterations);
  /**
   * Integral helpers used by ComputePrimal. Each result is read right after its Integral call,
   * before the next call replaces it.
   */
  private final DvFeatures    DF                = new DvFeatures();
  private final ImageFeatures IF                = new ImageFeatures();

  // Structuring elements of the gradients and of their transposes
  private int[][] GradX = { { 0 , 0, 0 }, { 0, 1, 0 }, {  0, -1, 0 } };
  /**
   * Each T kernel is its partner mirrored through the centre, which turns the forward difference
   * into its adjoint for the divergence step.
   */
  private int[][] GradXT= { { 0,-1, 0 }, { 0, 1, 0 }, {  0,  0, 0 } };
  private int[][] GradY = { { 0 , 0, 0 }, { 0, 1,-1 }, {  0,  0, 0 } };
  private int[][] GradYT= { { 0 , 0, 0 }, {-1, 1, 0 }, {  0,  0, 0 } };

  private StructuringElement sex, sext, sey, seyt;

  /**
   * The 2D kernels embedded in the middle plane. Only the Z pair reaches the neighbouring planes.
   */
  private int[][][] GX  = {{{0,0,0},{0,0,0},{0,0,0}},{{0,0,0},{0, 1,0},{0,-1,0}},{{0,0,0},{0,0,0},{0,0,0}}};
  private int[][][] GXT = {{{0,0,0},{0,0,0},{0,0,0}},{{0,-1,0},{0,1,0},{0, 0,0}},{{0,0,0},{0,0,0},{0,0,0}}};
  private int[][][] GY  = {{{0,0,0},{0,0,0},{0,0,0}},{{0,0,0},{0,1,-1},{0,0,0}},{{0,0,0},{0,0,0},{0,0,0}}};
  private int[][][] GYT = {{{0,0,0},{0,0,0},{0,0,0}},{{0,0,0},{-1,1,0},{0,0,0}},{{0,0,0},{0,0,0},{0,0,0}}};
  private int[][][] GZ  = {{{0,0,0},{0,0, 0},{0,0,0}},{{0,0,0},{0, 1,0},{0,0,0}},{{0,0,0},{0,-1,0},{0,0,0}}};
  private int[][][] GZT = {{{0,0,0},{0,-1,0},{0,0,0}},{{0,0,0},{0, 1,0},{0,0,0}},{{0,0,0},{0,0, 0},{0,0,0}}};
  
  private StructuringElement3D se3x, se3xt, se3y, se3yt, se3z, se3zt;
  
  /**
   * One operator per axis, shared by every call. Its structuring element is swapped to the
   * transpose for the divergence and must be put back before the next gradient.
   */
  private Gradient Kx, Ky, Kz;
  
  /**
   * Builds all structuring elements once; every later Filter call reuses them.
   */
  public PrimalDualL2L1()
  {

    sex  = new StructuringElement(GradX);
    sext = new StructuringElement(GradXT);
    sey  = new StructuringElement(GradY);
    seyt = new StructuringElement(GradYT);
    
    se3x  = new StructuringElement3D(GX);
    se3xt = new StructuringElement3D(GXT);
    se3y  = new StructuringElement3D(GY);
    se3yt = new StructuringElement3D(GYT);
    se3z  = new StructuringElement3D(GZ);
    se3zt = new StructuringElement3D(GZT);

    Kx = new Gradient();
    Kx.HowCorrect(Gradient.NONE);
    Ky = new Gradient();
    Ky.HowCorrect(Gradient.NONE);
    Kz = new Gradient();
    Kz.HowCorrect(Gradient.NONE);
  }

  /**
   * After this the kernels, elements, operators and histories are null, so the instance cannot
   * filter again.
   */
  @Override
  public void Kill()
  {
    Primal.clear();
    Stop.clear();
    Stop     = null;
    Primal   = null;

    sex.Kill();  sex  = null;
    sey.Kill();  sey  = null;
    sext.Kill(); sext = null;
    seyt.Kill(); seyt = null;

    se3x.Kill();  se3x  = null;
    se3y.Kill();  se3y  = null;
    se3z.Kill();  se3z  = null;
    se3xt.Kill(); se3xt = null;
    se3yt.Kill(); se3yt = null;
    se3zt.Kill(); se3zt = null;

    Kx.Kill(); Kx = null;
    Ky.Kill(); Ky = null;
    Kz.Kill(); Kz = null;
    
    GradYT = null;
    GradXT = null;
    GradY  = null;
    GradX  = null;

    GZT    = null;
    GZ     = null;
    GYT    = null;
    GY     = null;
    GXT    = null;
    GX     = null;
    
  }

  /**
   * The result is allocated like the source and filtered with the stored Lambda.
   */
  @Override
  public BufferedImage Filter(BufferedImage source, int nbCPU)
  {
    BufferedImage result = ImageNew.Same(source);

    Filter(source, result, nbCPU);

    return result;
  }

  @Override
  public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
  {
    Filter(source, Lambda, result, nbCPU);
  }

  /**
   * Stores lambda in the field (throwing outside [0, 1]) and throws for source or result types
   * other than gray or 3-byte BGR.
   */
  public void Filter(BufferedImage source, double lambda, BufferedImage result, int nbCPU)
  {

    // One double plane reused for every channel; it holds the noisy data g.
    BufferedImage G = ImageNew.Double(source.getWidth(), source.getHeight(), 1);
    double[] g_Buffer = ((DataBufferDouble) G.getRaster().getDataBuffer()).getData();

    // Parameters setting
    Lambda(lambda);
    // Step sizes are copied once per call; later setter calls do not affect a running call.
    final double sigma  = Sigma;
    final double theta  = Theta;

    // Reset the primal values and the stopping criteria
    Primal.clear();
    Stop.clear();

    final int width   = source.getWidth();
    final int height  = source.getHeight();
    final int length  = width * height;
    final int channel = source.getRaster().getNumBands();

    // Initialisations
    BufferedImage X = ImageNew.Same(G);
    double[] x_Buffer = ((DataBufferDouble) X.getRaster().getDataBuffer()).getData();

    BufferedImage X_ = ImageNew.Same(X);
    double[] x__Buffer = ((DataBufferDouble) X_.getRaster().getDataBuffer()).getData();

    BufferedImage Xold = ImageNew.Same(G);
    double[] xold_Buffer = ((DataBufferDouble) Xold.getRaster().getDataBuffer()).getData();

    // Two dual components, one per gradient axis.
    BufferedImage[] Y = new BufferedImage[2];
    Y[0] = ImageNew.Same(X);
    Y[1] = ImageNew.Same(X);

    double[][] y_Buffer = new double[2][];
    y_Buffer[0] = ((DataBufferDouble) Y[0].getRaster().getDataBuffer()).getData();
    y_Buffer[1] = ((DataBufferDouble) Y[1].getRaster().getDataBuffer()).getData();

    // Scratch planes. ComputePrimal also overwrites them, so nothing in them survives an
    // iteration.
    BufferedImage tmp = ImageNew.Same(G);
    double[] tmp_Buffer = ((DataBufferDouble) tmp.getRaster().getDataBuffer()).getData();
    BufferedImage tmp2 = ImageNew.Same(G);
    double[] tmp2_Buffer = ((DataBufferDouble) tmp2.getRaster().getDataBuffer()).getData();

    // Created only when a BGR channel is first read, then reused for every channel and for writing
    // results.
    BufferedImage imgray = null; // For color images
    byte[] gray_Buffer = null; // For color images

    // Processing each channel
    for (int c = 0; c < channel; c++)
    {
      // Initialising data
      switch (source.getType())
      {
        case BufferedImage.TYPE_BYTE_GRAY:
          ArrayConverter.UnsignedByteToDouble(((DataBufferByte) source.getRaster().getDataBuffer()).getData(), g_Buffer);
          break;

        case BufferedImage.TYPE_3BYTE_BGR:
          if (imgray == null)
          {
            imgray = ImageNew.Same(source, BufferedImage.TYPE_BYTE_GRAY);
            gray_Buffer = ((DataBufferByte) imgray.getRaster().getDataBuffer()).getData();
          }
          // Extracts channel c into the gray image before widening it to doubles.
          ImageConverter.Channel(source, c, imgray);
          ArrayConverter.UnsignedByteToDouble(gray_Buffer, g_Buffer);
          break;

        default:
          throw new IllegalArgumentException("Image type not supported (yet).");
      }

      // Each channel restarts from its own noisy data with zero duals; without this, channel c
      // would start from channel c−1's result.
      ImageNew.Copy(G, X);
      ImageNew.Copy(G, X_);
      Arrays.fill(y_Buffer[0], 0.);
      Arrays.fill(y_Buffer[1], 0.);

      // Forward kernels must be active for the initial energy and for the first dual step.
      Kx.setStructuringElement(sex);
      Ky.setStructuringElement(sey);

      // Seeds the histories so that after one iteration each holds at least two entries for the
      // exit test.
      ComputePrimal(X, G, lambda, Kx, Ky, tmp, tmp2, nbCPU);

      // Main loop
      int iter = 0;
      do
      {
        // Saved before the primal step for the extrapolation below.
        ImageNew.Copy(X, Xold);

        // ////////////////////////////////
        // Compute dual
        // ////////////////////////////////
        Kx.Filter(X_, tmp, nbCPU); //  gradient
        // Dual ascent: y0 += sigma·∂x X_, then y1 += sigma·∂y X_, with tmp reused between the two.
        ArrayArithmetic.AddTimes(tmp_Buffer, 0, sigma, y_Buffer[0], 0, y_Buffer[0], 0, length);
        Ky.Filter(X_, tmp, nbCPU); //  gradient
        ArrayArithmetic.AddTimes(tmp_Buffer, 0, sigma, y_Buffer[1], 0, y_Buffer[1], 0, length);

        // Divides each dual vector by max(1, its norm). Example: y=(3,4) has norm 5, factor 0.2,
        // giving (0.6, 0.8); y=(0.3, 0.4) has norm 0.5 and stays unchanged.
        if (Circular)
        {
          ArrayArithmetic.Multiply(y_Buffer[0],y_Buffer[0],tmp_Buffer);
          ArrayArithmetic.Multiply(y_Buffer[1],y_Buffer[1],tmp2_Buffer);
          ArrayArithmetic.Add(tmp_Buffer,tmp2_Buffer,tmp_Buffer);
          ArrayArithmetic.Sqrt(tmp_Buffer,tmp_Buffer);
          // Turns the norm into the scaling factor: norms below 1 give 1, others their reciprocal.
          for (int i=0;i<tmp_Buffer.length;i++)
            if (tmp_Buffer[i]<1) tmp_Buffer[i] = 1;
            else tmp_Buffer[i] = 1/tmp_Buffer[i];
          ArrayArithmetic.Multiply(y_Buffer[0],tmp_Buffer,y_Buffer[0]);
          ArrayArithmetic.Multiply(y_Buffer[1],tmp_Buffer,y_Buffer[1]);
        } else
        {
          // First component
          ArrayComparator.Compare(y_Buffer[0], ">", -1.0, y_Buffer[0], -1.0, y_Buffer[0]);
          ArrayComparator.Compare(y_Buffer[0], "<", 1.0, y_Buffer[0], 1.0, y_Buffer[0]);

          //Second component
          ArrayComparator.Compare(y_Buffer[1], ">", -1.0, y_Buffer[1], -1.0, y_Buffer[1]);
          ArrayComparator.Compare(y_Buffer[1], "<", 1.0, y_Buffer[1], 1.0, y_Buffer[1]);
        }

        // /////////////////////////////
        // Compute primal
        // /////////////////////////////
        Kx.setStructuringElement(sext);
        Kx.Filter(Y[0], tmp, nbCPU);    // Divergence

        Ky.setStructuringElement(seyt);
        Ky.Filter(Y[1], tmp2, nbCPU);   // Divergence

        // Compute divergence of dual variables
        ArrayArithmetic.Add(tmp_Buffer, 0, tmp2_Buffer, 0, tmp_Buffer, 0, length);
        ArrayArithmetic.Multiply(tmp_Buffer, 1. - Sigma, tmp_Buffer);
        ArrayArithmetic.Subtract(x_Buffer, tmp_Buffer, x_Buffer);

        // In place, with τ = 1 − Sigma. Example: τ=0.5, λ=0.05, x=100, g=120 gives (100 +
        // 0.025·120)/1.025 ≈ 100.49.
        ProximalOperatorL2(x_Buffer, 1 - Sigma, lambda, g_Buffer, x_Buffer);

        // Run update of X_
        ArrayArithmetic.Subtract(x_Buffer, xold_Buffer, tmp_Buffer);
        ArrayArithmetic.AddTimes(tmp_Buffer, 0, theta, x_Buffer, 0, x__Buffer, 0, length);

        // Restores the forward gradients. Without this, ComputePrimal and the next dual step would
        // filter with the transposed kernels.
        Kx.setStructuringElement(sex);
        Ky.setStructuringElement(sey);

        // Appends this iteration's energy and fidelity integral.
        ComputePrimal(X, G, lambda, Kx, Ky, tmp, tmp2, nbCPU);

        iter++;
      }
      // After MinimumIterations, the loop continues only while the energy still drops and
      // |ΔStop|/length > Epsilon. Example: on a 256×256 image, ΔStop=50 gives 50/65536 ≈ 0.00076 ≤
      // 0.001, so it stops.
      while ((iter < MaximumIterations) && ((iter < MinimumIterations) || (Primal.get(Primal.size() - 1) < Primal.get(Primal.size() - 2))) 
      && ((iter < MinimumIterations) || (Epsilon < Math.abs(Stop.get(Stop.size() - 1) - Stop.get(Stop.size() - 2)) / length)));

      switch (result.getType())
      {
        case BufferedImage.TYPE_BYTE_GRAY:
          // Bounds values to [0, 255] before the byte conversion.
          ArrayComparator.Compare(x_Buffer, ">", 0.0, x_Buffer, 0.0, x_Buffer);
          ArrayComparator.Compare(x_Buffer, "<", 255.0, x_Buffer, 255.0, x_Buffer);
          ArrayConverter.DoubleToByte(x_Buffer, ((DataBufferByte) result.getRaster().getDataBuffer()).getData());
          break;

        case BufferedImage.TYPE_3BYTE_BGR:
          ArrayComparator.Compare(x_Buffer, ">", 0.0, x_Buffer, 0.0, x_Buffer);
          ArrayComparator.Compare(x_Buffer, "<", 255.0, x_Buffer, 255.0, x_Buffer);
          // Writes through gray_Buffer and imgray, which are created while reading a BGR source.
          ArrayConverter.DoubleToByte(x_Buffer, gray_Buffer);
          ImageConverter.SetChannel(imgray, c, result);
          break;

        default:
          throw new IllegalArgumentException("Image type not supported (yet).");
      }
    }

    // Free memory
    tmp2_Buffer = null;
    tmp_Buffer = null;

    gray_Buffer = null;

    y_Buffer[1] = null;
    y_Buffer[0] = null;
    y_Buffer = null;

    xold_Buffer = null;

    x__Buffer = null;

    x_Buffer = null;

    g_Buffer = null;

    imgray = null;

    tmp2 = null;
    tmp = null;

    Y[1] = null;
    Y[0] = null;
    Y = null;

    Xold = null;

    X_ = null;

    X = null;

    G = null;
    
    System.gc(); 
  }

  /**
   * Closed-form minimiser of ½‖r−X‖² + (TauΛ/2)‖r−G‖², i.e. (X + TauΛ·G)/(1 + TauΛ). It works in
   * place because each element is read before it is written.
   */
  private void ProximalOperatorL2(double[] X, double Tau, double Lambda, double[] G, double[] Result)
  {
    final double _lambda  = Tau * Lambda;
    final double _lambda1 = _lambda + 1.;

    for (int i = 0; i < X.length; i++)
    {
      Result[i] = (X[i] + _lambda * G[i]) / _lambda1;
    }
  }

  /**
   * Needs Kx and Ky on the forward kernels. It overwrites tmp and tmp2 and appends exactly one
   * entry to Stop and one to Primal.
   */
  private void ComputePrimal(BufferedImage X, BufferedImage G, double Lambda, SignalGradient Kx, SignalGradient Ky,
          BufferedImage tmp, BufferedImage tmp2, int nbCPU)
  {
    double[] tmp_Buffer = ((DataBufferDouble) tmp.getRaster().getDataBuffer()).getData();
    double[] tmp2_Buffer = ((DataBufferDouble) tmp2.getRaster().getDataBuffer()).getData();
    double integral1;
    double integral2;
    double integral3;


    // First penalization term (Fidelity term)
    ImageOperations.Differences(X, G, tmp);
    IF.Integral(tmp);
    Stop.add(IF.IntegralDouble());
    // Squared in place, so the next integral is the fidelity term.
    ArrayArithmetic.Multiply(tmp_Buffer, tmp_Buffer, tmp_Buffer);
    IF.Integral(tmp);
    integral1 = IF.IntegralDouble();

    // Second penalisation of gradients x and y
    Kx.Filter(X, tmp, nbCPU);
    Ky.Filter(X, tmp2, nbCPU);

    // Isotropic: integral of sqrt(gx² + gy²). integral3 is zeroed so the shared sum below still
    // holds.
    if (Circular)
    {
      ArrayArithmetic.Multiply(tmp_Buffer, tmp_Buffer, tmp_Buffer);
      ArrayArithmetic.Multiply(tmp2_Buffer, tmp2_Buffer, tmp2_Buffer);
      ArrayArithmetic.Add(tmp_Buffer, tmp2_Buffer, tmp_Buffer);
      ArrayArithmetic.Sqrt(tmp_Buffer, tmp_Buffer);
      IF.Integral(tmp);
      integral2 = IF.IntegralDouble();

      integral3 = 0; 
    } else
    {
      // Anisotropic: |gx| and |gy| are integrated separately.
      ArrayArithmetic.Abs(tmp_Buffer, tmp_Buffer);
      IF.Integral(tmp);
      integral2 = IF.IntegralDouble();

      ArrayArithmetic.Abs(tmp2_Buffer, tmp2_Buffer);
      IF.Integral(tmp2);
      integral3 = IF.IntegralDouble();
      
    }

    // Final primal value
    Primal.add(Lambda / 2. * integral1 + integral2 + integral3);
    
    tmp2_Buffer = null;
    tmp_Buffer  = null;    
  }

  /**
   * The result is allocated like the source and filtered with the stored Lambda.
   */
  public DV Filter(DV source, int nbCPU)
  {
    DV result = DvNew.Same(source);

    Filter(source, result, nbCPU);

    return result;
  }

  @Override
  public void Filter(DV source, DV result, int nbCPU)
  {
    Filter(source, Lambda, result, nbCPU);
  }

  /**
   * Volume variant with a third dual component along z. Source and result must both be
   * DV.TYPE_BYTE_GRAY, or it throws.
   */
  public void Filter(DV source, double lambda, DV result, int nbCPU)
  {

    DV G = new DV(source.SizeX, source.SizeY, source.SizeZ, 1, DV.TYPE_DOUBLE_GRAY);
    double[] g_Buffer = G.getDataBufferDouble(0);

    // Parameters setting
    Lambda(lambda);
    final double sigma  = Sigma;
    final double theta  = Theta;

    // Reset the primal values and the stopping criteria
    Primal.clear();
    Stop.clear();

    // Voxel count, used as the span of the buffer arithmetic and as the divisor in the Epsilon
    // test.
    final int length  = source.Length;
    final int channel = source.Channel;

    // Initialisations
    DV X = DvNew.Same(G);
    double[] x_Buffer = X.getDataBufferDouble(0);

    DV X_ = DvNew.Same(X);
    double[] x__Buffer = X_.getDataBufferDouble(0);

    DV Xold = DvNew.Same(G);
    double[] xold_Buffer = Xold.getDataBufferDouble(0);

    // Three dual components, one per gradient axis.
    DV[] Y = new DV[3];
    Y[0] = DvNew.Same(X);
    Y[1] = DvNew.Same(X);
    Y[2] = DvNew.Same(X);

    double[][] y_Buffer = new double[3][];
    y_Buffer[0] = Y[0].getDataBufferDouble(0);
    y_Buffer[1] = Y[1].getDataBufferDouble(0);
    y_Buffer[2] = Y[2].getDataBufferDouble(0);

    DV tmp = DvNew.Same(G);
    double[] tmp_Buffer = tmp.getDataBufferDouble(0);
    DV tmp2 = DvNew.Same(G);
    double[] tmp2_Buffer = tmp2.getDataBufferDouble(0);
    // The third scratch volume holds the z gradient and the z square in the norm.
    DV tmp3 = DvNew.Same(G);
    double[] tmp3_Buffer = tmp3.getDataBufferDouble(0);

    // Processing each channel
    for (int c = 0; c < channel; c++)
    {
      // Initialising data
      switch (source.Type)
      {
        case DV.TYPE_BYTE_GRAY:
          // Reads channel c's bytes directly; no per-channel image is needed here.
          ArrayConverter.UnsignedByteToDouble(source.getDataBufferByte(c), g_Buffer);
          break;

        default:
          throw new IllegalArgumentException("DV type not supported (yet).");
      }

      DvNew.Copy(G, X);
      DvNew.Copy(G, X_);
      Arrays.fill(y_Buffer[0], 0.);
      Arrays.fill(y_Buffer[1], 0.);
      Arrays.fill(y_Buffer[2], 0.);

      // Forward 3D kernels must be active for the initial energy and the first dual step.
      Kx.setStructuringElement3D(se3x);
      Ky.setStructuringElement3D(se3y);
      Kz.setStructuringElement3D(se3z);

      ComputePrimal(X, G, lambda, Kx, Ky, Kz, tmp, tmp2, tmp3, nbCPU);

      // Main loop
      int iter = 0;
      do
      {
        DvNew.Copy(X, Xold);

        // ////////////////////////////////
        // Compute dual
        // ////////////////////////////////
        Kx.Filter(X_, tmp, nbCPU); //  gradient
        // Dual ascent on each axis in turn; tmp is reused for each gradient.
        ArrayArithmetic.AddTimes(tmp_Buffer, 0, sigma, y_Buffer[0], 0, y_Buffer[0], 0, length);
        Ky.Filter(X_, tmp, nbCPU); //  gradient
        ArrayArithmetic.AddTimes(tmp_Buffer, 0, sigma, y_Buffer[1], 0, y_Buffer[1], 0, length);
        Kz.Filter(X_, tmp, nbCPU); //  gradient
        ArrayArithmetic.AddTimes(tmp_Buffer, 0, sigma, y_Buffer[2], 0, y_Buffer[2], 0, length);

        // Projection onto the unit ball in three components. Example: y=(2,2,1) has norm 3, giving
        // (2/3, 2/3, 1/3).
        if (Circular)
        {
          ArrayArithmetic.Multiply(y_Buffer[0],y_Buffer[0],tmp_Buffer);
          ArrayArithmetic.Multiply(y_Buffer[1],y_Buffer[1],tmp2_Buffer);
          ArrayArithmetic.Multiply(y_Buffer[2],y_Buffer[2],tmp3_Buffer);
          ArrayArithmetic.Add(tmp_Buffer,tmp2_Buffer,tmp_Buffer);
          ArrayArithmetic.Add(tmp_Buffer,tmp3_Buffer,tmp_Buffer);
          ArrayArithmetic.Sqrt(tmp_Buffer,tmp_Buffer);
          for (int i=0;i<tmp_Buffer.length;i++)
            if (tmp_Buffer[i]<1) tmp_Buffer[i] = 1;
            else tmp_Buffer[i] = 1/tmp_Buffer[i];
          ArrayArithmetic.Multiply(y_Buffer[0],tmp_Buffer,y_Buffer[0]);
          ArrayArithmetic.Multiply(y_Buffer[1],tmp_Buffer,y_Buffer[1]);
          ArrayArithmetic.Multiply(y_Buffer[2],tmp_Buffer,y_Buffer[2]);
          
        } else
        {
          // First component
          ArrayComparator.Compare(y_Buffer[0], ">", -1.0, y_Buffer[0], -1.0, y_Buffer[0]);
          // Each component is bounded to [-1, 1] on its own.
          ArrayComparator.Compare(y_Buffer[0], "<", 1.0, y_Buffer[0], 1.0, y_Buffer[0]);
           
          //Second component
          ArrayComparator.Compare(y_Buffer[1], ">", -1.0, y_Buffer[1], -1.0, y_Buffer[1]);
          ArrayComparator.Compare(y_Buffer[1], "<", 1.0, y_Buffer[1], 1.0, y_Buffer[1]);

          //Third component
          ArrayComparator.Compare(y_Buffer[2], ">", -1.0, y_Buffer[2], -1.0, y_Buffer[2]);
          ArrayComparator.Compare(y_Buffer[2], "<", 1.0, y_Buffer[2], 1.0, y_Buffer[2]);   
        }

        // /////////////////////////////
        // Compute primal
        // /////////////////////////////
        Kx.setStructuringElement3D(se3xt);
        Kx.Filter(Y[0], tmp, nbCPU);    // Divergence

        Ky.setStructuringElement3D(se3yt);
        Ky.Filter(Y[1], tmp2, nbCPU);   // Divergence

        Kz.setStructuringElement3D(se3zt);
        Kz.Filter(Y[2], tmp3, nbCPU);   // Divergence

        // Compute divergence of dual variables
        ArrayArithmetic.Add(tmp_Buffer, 0, tmp2_Buffer, 0, tmp_Buffer, 0, length);
        ArrayArithmetic.Add(tmp_Buffer, 0, tmp3_Buffer, 0, tmp_Buffer, 0, length);
        ArrayArithmetic.Multiply(tmp_Buffer, 1.-Sigma, tmp_Buffer);
        ArrayArithmetic.Subtract(x_Buffer, tmp_Buffer, x_Buffer);

        // Same closed-form L2 step as in 2D, in place.
        ProximalOperatorL2(x_Buffer, 1 - Sigma, lambda, g_Buffer, x_Buffer);

        // Run update of X_
        ArrayArithmetic.Subtract(x_Buffer, xold_Buffer, tmp_Buffer);
        ArrayArithmetic.AddTimes(tmp_Buffer, 0, theta, x_Buffer, 0, x__Buffer, 0, length);

        // Restores the forward kernels for ComputePrimal and the next dual step.
        Kx.setStructuringElement3D(se3x);
        Ky.setStructuringElement3D(se3y);
        Kz.setStructuringElement3D(se3z);



        ComputePrimal(X, G, lambda, Kx, Ky, Kz, tmp, tmp2, tmp3, nbCPU);

        iter++;
      }
      while ((iter < MaximumIterations) && ((iter < MinimumIterations) || (Primal.get(Primal.size() - 1) < Primal.get(Primal.size() - 2))) && ((iter < MinimumIterations) || (Epsilon < Math.abs(Stop.get(Stop.size() - 1) - Stop.get(Stop.size() - 2)) / length)));

      switch (result.Type)
      {
        case DV.TYPE_BYTE_GRAY:
          // Bounds values to [0, 255] before writing channel c.
          ArrayComparator.Compare(x_Buffer, ">", 0.0, x_Buffer, 0.0, x_Buffer);
          ArrayComparator.Compare(x_Buffer, "<", 255.0, x_Buffer, 255.0, x_Buffer);
          ArrayConverter.DoubleToByte(x_Buffer, result.getDataBufferByte(c));
          break;

        default:
          throw new IllegalArgumentException("DV type not supported (yet).");
      }
    }

    // Free memory
    tmp3_Buffer = null;
    tmp2_Buffer = null;
    tmp_Buffer = null;

    y_Buffer[2] = null;
    y_Buffer[1] = null;
    y_Buffer[0] = null;
    y_Buffer = null;

    xold_Buffer = null;

    x__Buffer = null;

    x_Buffer = null;

    g_Buffer = null;
    
    // Releases every temporary volume created by this call.
    G.Kill();
    X.Kill();
    X_.Kill();

    Xold.Kill();

    Y[0].Kill();
    Y[1].Kill();
    Y[2].Kill();

    tmp.Kill();
    tmp2.Kill();
    tmp3.Kill();

    tmp3 = null;
    tmp2 = null;
    tmp  = null;

    Y[2] = null;
    Y[1] = null;
    Y[0] = null;
    Y = null;

    Xold = null;

    X_ = null;

    X = null;

    G = null;
    
    System.gc(); 
  }

  /**
   * Same energy as the 2D version plus the z term. Needs forward 3D kernels and overwrites tmp,
   * tmp2 and tmp3.
   */
  private void ComputePrimal(DV X, DV G, double Lambda, SignalGradient Kx, SignalGradient Ky, SignalGradient Kz,
          DV tmp, DV tmp2, DV tmp3, int nbCPU)
  {
    double[] tmp_Buffer = tmp.getDataBufferDouble(0);
    double[] tmp2_Buffer = tmp2.getDataBufferDouble(0);
    double[] tmp3_Buffer = tmp3.getDataBufferDouble(0);
    double integral1;
    double integral2;
    double integral3;
    double integral4;

    // First penalization term (Fidelity term)
    DvOperations.Differences(X, G, tmp);
    DF.Integral(tmp,0);
    // IntegralDouble is a field of DF, valid only until the next Integral call.
    Stop.add(DF.IntegralDouble);
    ArrayArithmetic.Multiply(tmp_Buffer, tmp_Buffer, tmp_Buffer);
    DF.Integral(tmp,0);
    integral1 = DF.IntegralDouble;

    // Second penalisation of gradients x, y and z
    Kx.Filter(X, tmp, nbCPU);
    Ky.Filter(X, tmp2, nbCPU);
    Kz.Filter(X, tmp3, nbCPU);

    // Isotropic norm over three components; integral3 and integral4 are zeroed for the shared sum.
    if (Circular)
    {
      ArrayArithmetic.Multiply(tmp_Buffer, tmp_Buffer, tmp_Buffer);
      ArrayArithmetic.Multiply(tmp2_Buffer, tmp2_Buffer, tmp2_Buffer);
      ArrayArithmetic.Multiply(tmp3_Buffer, tmp3_Buffer, tmp3_Buffer);
      ArrayArithmetic.Add(tmp_Buffer, tmp2_Buffer, tmp_Buffer);
      ArrayArithmetic.Add(tmp_Buffer, tmp3_Buffer, tmp_Buffer);
      ArrayArithmetic.Sqrt(tmp_Buffer, tmp_Buffer);
      DF.Integral(tmp,0);
      integral2 = DF.IntegralDouble;
      
      integral3=integral4 = 0; 
    } else
    {
      ArrayArithmetic.Abs(tmp_Buffer, tmp_Buffer);
      DF.Integral(tmp,0);
      integral2 = DF.IntegralDouble;

      ArrayArithmetic.Abs(tmp2_Buffer, tmp2_Buffer);
      DF.Integral(tmp2,0);
      integral3 = DF.IntegralDouble;
      
      ArrayArithmetic.Abs(tmp3_Buffer, tmp3_Buffer);
      DF.Integral(tmp3,0);
      integral4 = DF.IntegralDouble;
    }

    // Final primal value
    Primal.add(Lambda / 2. * integral1 + integral2 + integral3 + integral4);
    
    tmp3_Buffer = null;
    tmp2_Buffer = null;
    tmp_Buffer  = null;    
  }

  /**
   * Copies the energy history in insertion order. It covers every channel of the last Filter call
   * and is empty before any call.
   */
  public double[] Primal()
  {
    final double[] primal = new double[Primal.size()];
    final Iterator<Double> iter = Primal.iterator();
    for (int i = 0; i < primal.length; i++)
    {
      primal[i] = iter.next();
    }

    return primal;
  }

  /**
   * Copies the fidelity-integral history in the same order as Primal().
   */
  public double[] Stop()
  {
    final double[] stop = new double[Stop.size()];
    final Iterator<Double> iter = Stop.iterator();
    for (int i = 0; i < stop.length; i++)
    {
      stop[i] = iter.next();
    }

    return stop;
  }
  
  /**
   * Inclusive range. With 0, the proximal step returns X unchanged and the energy is the gradient
   * penalty alone.
   */
  public void Lambda(double Lambda)
  {
    if (Lambda < 0.) {throw new IllegalArgumentException("Lambda must be into the range [0, 1]..");}
    if (1. < Lambda) {throw new IllegalArgumentException("Lambda must be into the range [0, 1]..");}
    this.Lambda = Lambda;
  }

  public double Lambda()
  {
    return Lambda;
  }

  /**
   * Inclusive range. With 0, X_ equals X after each step, so there is no extrapolation.
   */
  public void Theta(double Theta)
  {
    if (Theta < 0.) {throw new IllegalArgumentException("Theta must be into the range [0, 2]. Strongly encouraged [0, 1].");}
    if (2. < Theta) {throw new IllegalArgumentException("Theta must be into the range [0, 2]. Strongly encouraged [0, 1].");}
    this.Theta = Theta;
  }

  public double Theta()
  {
    return Theta;
  }

  /**
   * Keeping Sigma in [0.1, 0.9] also keeps the primal step 1 − Sigma in [0.1, 0.9].
   */
  public void Sigma(double Sigma)
  {
    if (Sigma < 0.1) {throw new IllegalArgumentException("Sigma must be into the range [0.1, 0.9].");}
    if (0.9  < Sigma) {throw new IllegalArgumentException("Sigma must be into the range [0.1, 0.9].");}
    this.Sigma = Sigma;
  }

  public double Sigma()
  {
    return Sigma;
  }

  /**
   * Takes effect from the next Filter call; it is read inside every iteration.
   */
  public void Circular(boolean Circular)
  {
    this.Circular = Circular;
  }

  public boolean Circular()
  {
    return Circular;
  }

  /**
   * Each kernel reaches one neighbour along each axis.
   */
  @Override
  public int BorderEffectSizeX()
  {
    return 1;
  }

  @Override
  public int BorderEffectSizeY()
  {
    return 1;
  }

  @Override
  public int BorderEffectSizeZ()
  {
    return 1;
  }

  /**
   * Settings are changed only through the named setters and public fields.
   */
  @Override
  public void Parameters(Object... parameters)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public List<Object> Parameters()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Copies the settings through the checked setters. The clone gets its own operators, kernels and
   * empty histories.
   */
  @Override
  public SignalFilter Clone()
  {
    final PrimalDualL2L1 clone = new PrimalDualL2L1();

    clone.Circular(Circular);
    clone.Epsilon = Epsilon;
    clone.MaximumIterations = MaximumIterations;
    clone.MinimumIterations = MinimumIterations;
    clone.Lambda(Lambda);
    clone.Sigma(Sigma);
    clone.Theta(Theta);

    return clone;
  }

}
