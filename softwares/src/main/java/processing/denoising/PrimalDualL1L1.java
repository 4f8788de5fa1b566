/*
 * Denoises 8-bit gray or BGR images, and 8-bit gray volumes, one channel at a time by primal-dual
 * iterations that trade an L1 distance to the input, weighted by lambda, against a variation term.
 * The variation term is the sum of absolute gradients, or, when Circular is set, the gradient
 * magnitude. Each channel is converted to doubles, and every iteration does the same steps in
 * order: a dual ascent on the gradient of the extrapolated X_, a projection of the dual onto the
 * unit ball or box, a primal descent with the mirrored kernels, an L1 proximal step toward the
 * input, over-relaxation, and logging of the energy. The gradients Kx, Ky and Kz are shared fields
 * whose kernels are swapped between forward and mirrored within each iteration. The Primal and
 * Stop histories span all channels of one call and drive the stopping test.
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

/**
 * [IMPLEMENTATION] Resolution of the Primal-Dual problem with the L1-Norme Fidelity term and the L1 Variation term (anisotropic) for denoising.<br/>
 */

public class PrimalDualL1L1 implements SignalFilter {

    /**
     * Hard cap on iterations per channel; it is the first clause of the loop condition, so it ends
     * the loop even if the energy is still falling.
     */
    public int MaximumIterations = 500;
    /**
     * Below this count the energy and Epsilon tests are skipped. Field initializers run in
     * declaration order, so the two histories below start with a capacity of 3 * 50 = 150.
     */
    public int MinimumIterations = 50;
    /**
     * Compared with the change in the fidelity integral between the last two iterations divided by
     * the pixel count. For a 512x512 channel, 0.001 * 262144 means iterations stop once that
     * integral moves by less than about 262.
     */
    public double Epsilon = 0.001;
    
    /**
     * Also scales the shrink threshold of the L1 proximal step: with the default Sigma of 0.5 that
     * threshold is 0.5 * 1.5 = 0.75 grey levels.
     */
    private double Lambda = 1.5; // Regularization parameter.
    /**
     * The setter keeps Sigma in [0.1, 0.9], so the primal step 1 - Sigma also stays in [0.1, 0.9]
     * and both steps are positive.
     */
    private double Sigma = 0.5; // Dual step size, the primal step is 1 - Sigma.
    /**
     * Extrapolation weight in X_ = X + Theta * (X - Xold).
     */
    private double Theta = 0.5; // [0, 1]

    /**
     * Read in both filter loops to pick the dual projection, and in ComputePrimal to pick which
     * variation term is integrated.
     */
    private boolean Circular = true; // Use a circular projection (L1L2 regularization, or vector-valued regularization), this is not a real L1L1.
    
    // For statistics
    private List<Double> Primal = new ArrayList<>(3 * MinimumIterations);
    /**
     * Primal above and Stop here gain one entry per ComputePrimal call: Primal gets the full
     * energy and Stop only the fidelity integral. They are cleared at the start of each Filter
     * call, so they hold the concatenated histories of all channels of the last call.
     */
    private List<Double> Stop = new ArrayList<>(3 * MinimumIterations);

    /**
     * Integral stores its result inside these objects, so each IntegralDouble read has to follow
     * its own Integral call before the next one overwrites it.
     */
    private final DvFeatures DF = new DvFeatures();
    private final ImageFeatures IF = new ImageFeatures();

    /**
     * Each T kernel is its own kernel mirrored through the centre, and the primal step uses it to
     * apply the transposed gradient to the dual variables.
     */
    private int[][] GradX = {{0, 0, 0}, {0, 1, 0}, {0, -1, 0}};
    private int[][] GradXT = {{0, -1, 0}, {0, 1, 0}, {0, 0, 0}};
    private int[][] GradY = {{0, 0, 0}, {0, 1, -1}, {0, 0, 0}};
    private int[][] GradYT = {{0, 0, 0}, {-1, 1, 0}, {0, 0, 0}};
    /**
     * sex and sey are installed for the dual step and for ComputePrimal; sext and seyt are
     * installed only for the transposed step.
     */
    private StructuringElement sex = new StructuringElement(GradX);
    private StructuringElement sext = new StructuringElement(GradXT);
    private StructuringElement sey = new StructuringElement(GradY);
    private StructuringElement seyt = new StructuringElement(GradYT);

    /**
     * The 3D kernels put the 2D ones in the middle slice, while GZ and GZT pair the centre voxel
     * with the same voxel in a neighbouring slice.
     */
    private int[][][] GX = {{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}, {{0, 0, 0}, {0, 1, 0}, {0, -1, 0}}, {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}};
    private int[][][] GXT = {{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}, {{0, -1, 0}, {0, 1, 0}, {0, 0, 0}}, {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}};
    private int[][][] GY = {{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}, {{0, 0, 0}, {0, 1, -1}, {0, 0, 0}}, {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}};
    private int[][][] GYT = {{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}, {{0, 0, 0}, {-1, 1, 0}, {0, 0, 0}}, {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}};
    private int[][][] GZ = {{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}, {{0, 0, 0}, {0, 1, 0}, {0, 0, 0}}, {{0, 0, 0}, {0, -1, 0}, {0, 0, 0}}};
    private int[][][] GZT = {{{0, 0, 0}, {0, -1, 0}, {0, 0, 0}}, {{0, 0, 0}, {0, 1, 0}, {0, 0, 0}}, {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}};
    private StructuringElement3D se3x = new StructuringElement3D(GX);
    private StructuringElement3D se3xt = new StructuringElement3D(GXT);
    private StructuringElement3D se3y = new StructuringElement3D(GY);
    private StructuringElement3D se3yt = new StructuringElement3D(GYT);
    private StructuringElement3D se3z = new StructuringElement3D(GZ);
    private StructuringElement3D se3zt = new StructuringElement3D(GZT);


    /**
     * One Gradient per axis is reused for both the forward and the mirrored kernel, so whichever
     * structuring element was set last is the one Filter applies.
     */
    private Gradient Kx = new Gradient();
    private Gradient Ky = new Gradient();
    private Gradient Kz = new Gradient();

    /**
     * Sets the correction mode of all three gradients to Gradient.NONE before any kernel is
     * installed.
     */
    public PrimalDualL1L1() {
        Kx.HowCorrect(Gradient.NONE);
        Ky.HowCorrect(Gradient.NONE);
        Kz.HowCorrect(Gradient.NONE);
    }
    
    /**
     * Releases every kernel, gradient and history. Afterwards Primal is null and Filter fails at
     * Primal.clear(), so Kill must be the last call made on the instance.
     */
    @Override
    public void Kill() {
        Primal.clear();
        Stop.clear();

        Stop = null;
        Primal = null;

        sex.Kill();
        sex = null;
        sey.Kill();
        sey = null;
        sext.Kill();
        sext = null;
        seyt.Kill();
        seyt = null;
        se3x.Kill();
        se3x = null;
        se3y.Kill();
        se3y = null;
        se3z.Kill();
        se3z = null;
        se3xt.Kill();
        se3xt = null;
        se3yt.Kill();
        se3yt = null;
        se3zt.Kill();
        se3zt = null;
        Kx.Kill();
        Kx = null;
        Ky.Kill();
        Ky = null;
        Kz.Kill();
        Kz = null;

        GradYT = null;
        GradXT = null;
        GradY = null;
        GradX = null;
        GZT = null;
        GZ = null;
        GYT = null;
        GY = null;
        GXT = null;
        GX = null;
    }
    
    /**
     * Allocates a result of the same shape and type as the source and fills it with the stored
     * Lambda.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Uses the stored Lambda as the fidelity weight.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        Filter(source, Lambda, result, nbCPU);
    }

    /**
     * 2D solver. The lambda argument weights the fidelity term in the proximal step and in the
     * logged energy. The source and result have to be TYPE_BYTE_GRAY or TYPE_3BYTE_BGR.
     */
    public void Filter(BufferedImage source, double lambda, BufferedImage result, int nbCPU) {
        // Single-band double image holding the current channel as values 0 to 255. The other
        // working images are copied from it, so every buffer has width * height elements.
        BufferedImage G = ImageNew.Double(source.getWidth(), source.getHeight(), 1);
        double[] gbuffer = ((DataBufferDouble) G.getRaster().getDataBuffer()).getData();

        // Runs the stored Lambda through the setter's range check, which throws
        // IllegalArgumentException if it is outside [0, 4].
        Lambda(Lambda);
        double sigma = Sigma;
        double theta = Theta;

        Primal.clear();
        Stop.clear();

        int width = source.getWidth();
        int height = source.getHeight();
        int length = width * height;

        // Gives three passes for a BGR image and one for a gray image.
        int channel = source.getRaster().getNumBands();

        BufferedImage X = ImageNew.Same(G);
        double[] xbuffer = ((DataBufferDouble) X.getRaster().getDataBuffer()).getData();

        BufferedImage X_ = ImageNew.Same(X);
        double[] x_buffer = ((DataBufferDouble) X_.getRaster().getDataBuffer()).getData();

        BufferedImage Xold = ImageNew.Same(G);
        double[] xoldbuffer = ((DataBufferDouble) Xold.getRaster().getDataBuffer()).getData();

        // Two dual components, one per gradient direction, each sized like the image.
        BufferedImage[] Y = new BufferedImage[2];
        Y[0] = ImageNew.Same(X);
        Y[1] = ImageNew.Same(X);

        double[][] ybuffer = new double[2][];
        ybuffer[0] = ((DataBufferDouble) Y[0].getRaster().getDataBuffer()).getData();
        ybuffer[1] = ((DataBufferDouble) Y[1].getRaster().getDataBuffer()).getData();

        // Scratch images for gradients, norms and differences. ComputePrimal overwrites both, so
        // they carry nothing from one step to the next.
        BufferedImage tmp = ImageNew.Same(G);
        double[] tmpbuffer = ((DataBufferDouble) tmp.getRaster().getDataBuffer()).getData();

        BufferedImage tmp2 = ImageNew.Same(G);
        double[] tmpbuffer2 = ((DataBufferDouble) tmp2.getRaster().getDataBuffer()).getData();


        // Created on the first BGR channel, then reused to extract each input channel and to hold
        // each output channel before it is written back.
        BufferedImage imgray = null;

        // Channel by channel
        for (int c = 0; c < channel; c++) {

            // The input bytes are read as unsigned, so 0xFF becomes 255.0 and not -1. Any other
            // image type is rejected on the first channel.
            switch (source.getType()) {
                case BufferedImage.TYPE_3BYTE_BGR:
                    if (imgray == null) {
                        imgray = ImageNew.Same(source, BufferedImage.TYPE_BYTE_GRAY);
                    }
                    ImageConverter.Channel(source, c, imgray);
                    ArrayConverter.UnsignedByteToDouble(((DataBufferByte) imgray.getRaster().getDataBuffer()).getData(), gbuffer);
                    break;

                case BufferedImage.TYPE_BYTE_GRAY:
                    ArrayConverter.UnsignedByteToDouble(((DataBufferByte) source.getRaster().getDataBuffer()).getData(), gbuffer);
                    break;

                default:
                    throw new IllegalArgumentException("Image type not supported (yet).");
            }

            // Each channel starts from X = X_ = input with a zero dual, so no iterate carries over
            // between channels; only the histories do.
            ImageNew.Copy(G, X);
            ImageNew.Copy(G, X_);

            Arrays.fill(ybuffer[0], 0.0);
            Arrays.fill(ybuffer[1], 0.0);

            // Forward kernels have to be in place before the initial energy and the first dual
            // step.
            Kx.setStructuringElement(sex);
            Ky.setStructuringElement(sey);
            // Logs the starting energy, so that after the first iteration Primal and Stop already
            // hold two entries for the stopping test to compare.
            ComputePrimal(X, G, lambda, Kx, Ky, tmp, tmp2, nbCPU);

            int iter = 0;
            do {
                // Xold keeps the iterate from before this step, for the extrapolation at the end.
                ImageNew.Copy(X, Xold);

                /* 
                 *    FOR (
                 *       1.     y = y + sigma.dX_
                 *       2.     y = y < -1 ./ y
                 *       3.     y = y > 1 ./ y 
                 *    )
                 */

                Kx.Filter(X_, tmp, nbCPU);
                // tmp can be reused for the Ky gradient because its x-gradient has already been
                // added into ybuffer[0].
                ArrayArithmetic.AddTimes(tmpbuffer, 0, sigma, ybuffer[0], 0, ybuffer[0], 0, length);
                Ky.Filter(X_, tmp, nbCPU);
                ArrayArithmetic.AddTimes(tmpbuffer, 0, sigma, ybuffer[1], 0, ybuffer[1], 0, length);

                // Scales each dual pair back onto the unit disc. For (3, 4) the norm is 5 and the
                // factor is 0.2, giving (0.6, 0.8); for (0.3, 0.4) the norm is 0.5 and the pair is
                // kept as is. tmpbuffer and tmpbuffer2 are free to use as scratch here.
                if (Circular) { // L1L2 regularization
                    ArrayArithmetic.Multiply(ybuffer[0], ybuffer[0], tmpbuffer);
                    ArrayArithmetic.Multiply(ybuffer[1], ybuffer[1], tmpbuffer2);
                    ArrayArithmetic.Add(tmpbuffer, tmpbuffer2, tmpbuffer);
                    ArrayArithmetic.Sqrt(tmpbuffer, tmpbuffer);
                    for (int i = 0; i < tmpbuffer.length; i++) {
                        if (tmpbuffer[i] < 1.0) {
                            tmpbuffer[i] = 1.0;
                        } else {
                            tmpbuffer[i] = 1.0 / tmpbuffer[i];
                        }
                    }
                    ArrayArithmetic.Multiply(ybuffer[0], tmpbuffer, ybuffer[0]);
                    ArrayArithmetic.Multiply(ybuffer[1], tmpbuffer, ybuffer[1]);

                } else { // Clamp each component to [-1, 1]
                    // Example: (1.7, -3) becomes (1, -1), while the disc projection would give
                    // about (0.49, -0.87).
                    ArrayComparator.Compare(ybuffer[0], ">", -1d, ybuffer[0], -1d, ybuffer[0]);
                    ArrayComparator.Compare(ybuffer[0], "<", 1d, ybuffer[0], 1d, ybuffer[0]);
                    ArrayComparator.Compare(ybuffer[1], ">", -1d, ybuffer[1], -1d, ybuffer[1]);
                    ArrayComparator.Compare(ybuffer[1], "<", 1d, ybuffer[1], 1d, ybuffer[1]);
                }

                /*
                 *    x = x - (tau .* (dY_T(y)))
                 *    x = prox_tau_f(x, g)
                 *    x = x + (theta * (x - x_))
                 */

                Kx.setStructuringElement(sext);
                // Mirrored kernels: tmp gets the x part of the transposed gradient of the dual and
                // tmp2 the y part.
                Kx.Filter(Y[0], tmp, nbCPU);
                Ky.setStructuringElement(seyt);
                Ky.Filter(Y[1], tmp2, nbCPU);

                // Example with Sigma 0.5: a summed transposed gradient of 4 at a pixel moves X
                // down by 0.5 * 4 = 2 there.
                ArrayArithmetic.Add(tmpbuffer, 0, tmpbuffer2, 0, tmpbuffer, 0, length);
                ArrayArithmetic.Multiply(tmpbuffer, 1.0 - sigma, tmpbuffer); // tau = 1 - sigma
                ArrayArithmetic.Subtract(xbuffer, tmpbuffer, xbuffer);

                // Works in place on xbuffer and uses tmpbuffer for the residual, which the sum
                // above no longer needs.
                ProximalOperatorL1(xbuffer, 1.0 - sigma, lambda, gbuffer, tmpbuffer, xbuffer);

                // X_ = X + Theta * (X - Xold); with Theta 0.5, X = 10 and Xold = 8 give X_ = 11.
                ArrayArithmetic.Subtract(xbuffer, xoldbuffer, tmpbuffer);
                ArrayArithmetic.AddTimes(tmpbuffer, 0, theta, xbuffer, 0, x_buffer, 0, length);

                // Restores the forward kernels, which both ComputePrimal and the next iteration's
                // dual step rely on.
                Kx.setStructuringElement(sex);
                Ky.setStructuringElement(sey);
                ComputePrimal(X, G, lambda, Kx, Ky, tmp, tmp2, nbCPU);

                iter++;
            }
            // After MinimumIterations, the loop goes on only while the last energy is strictly
            // lower than the one before it and the per-pixel change in fidelity is still above
            // Epsilon. At that point each history has at least two entries from this channel.
            while (iter < MaximumIterations
                    && (iter < MinimumIterations || Primal.get(Primal.size() - 1).doubleValue() < Primal.get(Primal.size() - 2).doubleValue())
                    && (iter < MinimumIterations || (Epsilon < (Math.abs(Stop.get(Stop.size() - 1).doubleValue() - Stop.get(Stop.size() - 2).doubleValue()) / length))));

            // The output format follows the result type, not the source type. Values are clamped
            // to [0, 255] before the byte conversion.
            switch (result.getType()) {
                case BufferedImage.TYPE_3BYTE_BGR:
                    ArrayComparator.Compare(xbuffer, ">", 0.0, xbuffer, 0.0, xbuffer);
                    ArrayComparator.Compare(xbuffer, "<", 255.0, xbuffer, 255.0, xbuffer);
                    // The clamped channel passes through imgray and is written as channel c of the
                    // result.
                    ArrayConverter.DoubleToByte(xbuffer, ((DataBufferByte) imgray.getRaster().getDataBuffer()).getData());
                    ImageConverter.SetChannel(imgray, c, result);
                    break;

                case BufferedImage.TYPE_BYTE_GRAY:
                    ArrayComparator.Compare(xbuffer, ">", 0.0, xbuffer, 0.0, xbuffer);
                    ArrayComparator.Compare(xbuffer, "<", 255.0, xbuffer, 255.0, xbuffer);
                    ArrayConverter.DoubleToByte(xbuffer, ((DataBufferByte) result.getRaster().getDataBuffer()).getData());
                    break;

                default:
                    throw new IllegalArgumentException("Image type not supported (yet).");
            }

        }

        // Drops the references to the working images and buffers before asking the runtime to
        // collect them.
        tmpbuffer2 = null;
        tmpbuffer = null;
        ybuffer[1] = null;
        ybuffer[0] = null;
        xoldbuffer = null;
        x_buffer = null;
        xbuffer = null;
        gbuffer = null;
        ybuffer = null;
        imgray = null; 
        tmp2 = null;
        tmp = null;
        Y[1] = null;
        Y[0] = null;
        Xold = null;
        X_ = null;
        X = null;
        G = null;
        Y = null; 
        System.gc();
    }

    /**
     * Proximal step of Tau * Lambda * |x - g| per element: x moves toward g by Tau*Lambda and
     * snaps to g inside that band. With threshold 0.75 and g = 98: x = 100 gives 99.25, x = 98.5
     * gives 98, and x = 95 gives 95.75. result may be the same array as X, but tmp must differ
     * from X and G.
     */
    private void ProximalOperatorL1(double[] X, double Tau, double Lambda, double[] G, double[] tmp, double[] result) {
        double TauLambda = (Tau * Lambda);
        double[] rho = tmp;
        ArrayArithmetic.Subtract(X, G, rho);
        for (int i = 0; i < X.length; i++) {
            if (rho[i] > TauLambda) {
                result[i] = X[i] - TauLambda;

            } else if (rho[i] < -TauLambda) {
                result[i] = X[i] + TauLambda;

            } else {
                result[i] = G[i];

            }
        }
    }

    /**
     * Appends the fidelity integral to Stop and lambda * fidelity + variation to Primal. Kx and Ky
     * have to hold the forward kernels, and tmp and tmp2 are overwritten.
     */
    private void ComputePrimal(BufferedImage X, BufferedImage G, double lambda, SignalGradient Kx, SignalGradient Ky, BufferedImage tmp, BufferedImage tmp2, int nbCPU) {
        double[] tmpbuffer = ((DataBufferDouble) tmp.getRaster().getDataBuffer()).getData();
        double[] tmpbuffer2 = ((DataBufferDouble) tmp2.getRaster().getDataBuffer()).getData();

        // The integral of the X and G difference image is the L1 fidelity value.
        ImageOperations.Differences(X, G, tmp);
        IF.Integral(tmp); //L1 fidelity term (as an integral)
        Stop.add(IF.IntegralDouble());
        double integral1 = IF.IntegralDouble();

        // Both gradients are taken from the current X, not from the extrapolated X_.
        Kx.Filter(X, tmp, nbCPU);
        Ky.Filter(X, tmp2, nbCPU);

        double integral2;
        double integral3;

        // The circular mode integrates the per-pixel gradient magnitude as one term, so integral3
        // is zero; otherwise the absolute x and y gradients are integrated separately.
        if (Circular) {
            ArrayArithmetic.Multiply(tmpbuffer, tmpbuffer, tmpbuffer);
            ArrayArithmetic.Multiply(tmpbuffer2, tmpbuffer2, tmpbuffer2);
            ArrayArithmetic.Add(tmpbuffer, tmpbuffer2, tmpbuffer);
            ArrayArithmetic.Sqrt(tmpbuffer, tmpbuffer);
            IF.Integral(tmp); // Isotropic variation term
            integral2 = IF.IntegralDouble();
            integral3 = 0f;
        } else {
            ArrayArithmetic.Abs(tmpbuffer, tmpbuffer);
            IF.Integral(tmp); // Anisotropic (non-isotropic) diffusion
            integral2 = IF.IntegralDouble();

            ArrayArithmetic.Abs(tmpbuffer2, tmpbuffer2);
            IF.Integral(tmp2);
            integral3 = IF.IntegralDouble();
        }

        // Example: lambda 1.5, fidelity 1000 and variation 400 give 1.5 * 1000 + 400 = 1900.
        Primal.add(lambda * integral1 + integral2 + integral3);
        
        
        tmpbuffer2 = null;
        tmpbuffer = null;
    }
    
    

    /**
     * Allocates a result of the same shape as the source and fills it with the stored Lambda.
     */
    public DV Filter(DV source, int nbCPU) {
        DV result = DvNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        Filter(source, Lambda, result, nbCPU);
    }

    /**
     * 3D counterpart of the image solver. It has three dual components and a z gradient, accepts
     * only DV.TYPE_BYTE_GRAY, takes channel c from its own byte buffer, and calls Kill on its
     * working volumes at the end.
     */
    public void Filter(DV source, double lambda, DV result, int nbCPU) {
        // Single-channel double volume with the source's dimensions; the other working volumes are
        // copied from it.
        DV G = new DV(source.SizeX, source.SizeY, source.SizeZ, 1, DV.TYPE_DOUBLE_GRAY);
        double[] gbuffer = G.getDataBufferDouble(0);

        Lambda(Lambda);
        double sigma = Sigma;
        double theta = Theta;

        Primal.clear();
        Stop.clear();

        // Used as the element count for AddTimes, Add and the Epsilon normalisation.
        int length = source.Length;

        int channel = source.Channel;

        DV X = DvNew.Same(G);
        double[] xbuffer = X.getDataBufferDouble(0);

        DV X_ = DvNew.Same(X);
        double[] x_buffer = X_.getDataBufferDouble(0);

        DV Xold = DvNew.Same(G);
        double[] xoldbuffer = Xold.getDataBufferDouble(0);

        // One dual component per axis.
        DV[] Y = new DV[3];
        Y[0] = DvNew.Same(X);
        Y[1] = DvNew.Same(X);
        Y[2] = DvNew.Same(X);

        double[][] ybuffer = new double[3][];
        ybuffer[0] = Y[0].getDataBufferDouble(0);
        ybuffer[1] = Y[1].getDataBufferDouble(0);
        ybuffer[2] = Y[2].getDataBufferDouble(0);

        DV tmp = DvNew.Same(G);
        double[] tmpbuffer = tmp.getDataBufferDouble(0);

        DV tmp2 = DvNew.Same(G);
        double[] tmpbuffer2 = tmp2.getDataBufferDouble(0);

        DV tmp3 = DvNew.Same(G);
        double[] tmpbuffer3 = tmp3.getDataBufferDouble(0);

        // Channel by channel
        for (int c = 0; c < channel; c++) {

            // The whole iteration sits inside this case, so any other source type throws before
            // any work is done.
            switch (source.Type) {
                case DV.TYPE_BYTE_GRAY:

                    ArrayConverter.UnsignedByteToDouble(source.getDataBufferByte(c), gbuffer);

                    DvNew.Copy(G, X);
                    DvNew.Copy(G, X_);

                    Arrays.fill(ybuffer[0], 0.0);
                    Arrays.fill(ybuffer[1], 0.0);
                    Arrays.fill(ybuffer[2], 0.0);

                    // Forward 3D kernels are needed for the initial energy and the first dual
                    // step.
                    Kx.setStructuringElement3D(se3x);
                    Ky.setStructuringElement3D(se3y);
                    Kz.setStructuringElement3D(se3z);

                    ComputePrimal(X, G, lambda, Kx, Ky, Kz, tmp, tmp2, tmp3, nbCPU);

                    int iter = 0;
                    do {
                        DvNew.Copy(X, Xold);

                        /* 
                         *    FOR (
                         *       1.     y = y + sigma.dX_
                         *       2.     y = y < -1 ./ y
                         *       3.     y = y > 1 ./ y 
                         *    )
                         */

                        Kx.Filter(X_, tmp, nbCPU);
                        ArrayArithmetic.AddTimes(tmpbuffer, 0, sigma, ybuffer[0], 0, ybuffer[0], 0, length);
                        Ky.Filter(X_, tmp, nbCPU);
                        ArrayArithmetic.AddTimes(tmpbuffer, 0, sigma, ybuffer[1], 0, ybuffer[1], 0, length);
                        Kz.Filter(X_, tmp, nbCPU);
                        ArrayArithmetic.AddTimes(tmpbuffer, 0, sigma, ybuffer[2], 0, ybuffer[2], 0, length);

                        // Projects each dual triple onto the unit ball. For (2, 2, 1) the norm is
                        // 3, giving (2/3, 2/3, 1/3).
                        if (Circular) { // L1L2 regularization
                            ArrayArithmetic.Multiply(ybuffer[0], ybuffer[0], tmpbuffer);
                            ArrayArithmetic.Multiply(ybuffer[1], ybuffer[1], tmpbuffer2);
                            ArrayArithmetic.Multiply(ybuffer[2], ybuffer[2], tmpbuffer3);
                            ArrayArithmetic.Add(tmpbuffer, tmpbuffer2, tmpbuffer);
                            ArrayArithmetic.Add(tmpbuffer, tmpbuffer3, tmpbuffer);
                            ArrayArithmetic.Sqrt(tmpbuffer, tmpbuffer);
                            for (int i = 0; i < tmpbuffer.length; i++) {
                                if (tmpbuffer[i] < 1.0) {
                                    tmpbuffer[i] = 1.0;
                                } else {
                                    tmpbuffer[i] = 1.0 / tmpbuffer[i];
                                }
                            }
                            ArrayArithmetic.Multiply(ybuffer[0], tmpbuffer, ybuffer[0]);
                            ArrayArithmetic.Multiply(ybuffer[1], tmpbuffer, ybuffer[1]);
                            ArrayArithmetic.Multiply(ybuffer[2], tmpbuffer, ybuffer[2]);

                        } else { // Clamp each component to [-1, 1]
                            ArrayComparator.Compare(ybuffer[0], ">", -1d, ybuffer[0], -1d, ybuffer[0]);
                            ArrayComparator.Compare(ybuffer[0], "<", 1d, ybuffer[0], 1d, ybuffer[0]);
                            ArrayComparator.Compare(ybuffer[1], ">", -1d, ybuffer[1], -1d, ybuffer[1]);
                            ArrayComparator.Compare(ybuffer[1], "<", 1d, ybuffer[1], 1d, ybuffer[1]);
                            ArrayComparator.Compare(ybuffer[2], ">", -1d, ybuffer[2], -1d, ybuffer[2]);
                            ArrayComparator.Compare(ybuffer[2], "<", 1d, ybuffer[2], 1d, ybuffer[2]);
                        }

                        /*
                         *    x = x - (tau .* (dY_T(y)))
                         *    x = prox_tau_f(x, g)
                         *    x = x + (theta * (x - x_))
                         */
                        Kx.setStructuringElement3D(se3xt);
                        // Mirrored kernels put the three parts of the transposed gradient into
                        // tmp, tmp2 and tmp3.
                        Kx.Filter(Y[0], tmp, nbCPU);
                        Ky.setStructuringElement3D(se3yt);
                        Ky.Filter(Y[1], tmp2, nbCPU);
                        Kz.setStructuringElement3D(se3zt);
                        Kz.Filter(Y[2], tmp3, nbCPU);

                        // Sums the three parts, then scales by the primal step, as in the 2D case.
                        ArrayArithmetic.Add(tmpbuffer, 0, tmpbuffer2, 0, tmpbuffer, 0, length);
                        ArrayArithmetic.Add(tmpbuffer, 0, tmpbuffer3, 0, tmpbuffer, 0, length);
                        ArrayArithmetic.Multiply(tmpbuffer, 1.0 - sigma, tmpbuffer); // tau = 1 - sigma
                        ArrayArithmetic.Subtract(xbuffer, tmpbuffer, xbuffer);

                        ProximalOperatorL1(xbuffer, 1.0 - sigma, lambda, gbuffer, tmpbuffer, xbuffer);

                        ArrayArithmetic.Subtract(xbuffer, xoldbuffer, tmpbuffer);
                        ArrayArithmetic.AddTimes(tmpbuffer, 0, theta, xbuffer, 0, x_buffer, 0, length);

                        // Restores the forward kernels for the energy below and the next dual
                        // step.
                        Kx.setStructuringElement3D(se3x);
                        Ky.setStructuringElement3D(se3y);
                        Kz.setStructuringElement3D(se3z);

                        ComputePrimal(X, G, lambda, Kx, Ky, Kz, tmp, tmp2, tmp3, nbCPU);

                        iter++;
                    }
                    // Same stopping rule as the 2D loop, normalised by length.
                    while (iter < MaximumIterations
                            && (iter < MinimumIterations || Primal.get(Primal.size() - 1).doubleValue() < Primal.get(Primal.size() - 2).doubleValue())
                            && (iter < MinimumIterations || (Epsilon < (Math.abs(Stop.get(Stop.size() - 1).doubleValue() - Stop.get(Stop.size() - 2).doubleValue()) / length))));

                    // Only byte gray output is written; each channel goes to its own byte buffer
                    // c.
                    switch (result.Type) {
                        case DV.TYPE_BYTE_GRAY:
                            ArrayComparator.Compare(xbuffer, ">", 0.0, xbuffer, 0.0, xbuffer);
                            ArrayComparator.Compare(xbuffer, "<", 255.0, xbuffer, 255.0, xbuffer);
                            ArrayConverter.DoubleToByte(xbuffer, result.getDataBufferByte(c));
                            break;

                        default:
                            throw new IllegalArgumentException("DV type not supported (yet).");
                    }

                    break;

                default:
                    throw new IllegalArgumentException("DV type not supported (yet).");
            }

        }

        tmpbuffer3 = null;
        tmpbuffer2 = null;
        tmpbuffer = null;
        ybuffer[2] = null;
        ybuffer[1] = null;
        ybuffer[0] = null;
        xoldbuffer = null;
        x_buffer = null;
        xbuffer = null;
        gbuffer = null;
        ybuffer = null;
        // Releases the buffers of every working volume, not just the references.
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
        tmp = null;
        Y[2] = null;
        Y[1] = null;
        Y[0] = null;
        Xold = null;
        X_ = null;
        X = null;
        G = null;
        Y = null; 
        System.gc();
    }

    /**
     * 3D energy: the fidelity integral goes to Stop, and lambda * fidelity plus the x, y and z
     * variation goes to Primal. All three gradients need their forward kernels, and the three
     * scratch volumes are overwritten.
     */
    private void ComputePrimal(DV X, DV G, double lambda, SignalGradient Kx, SignalGradient Ky, SignalGradient Kz, DV tmp, DV tmp2, DV tmp3, int nbCPU) {
        double[] tmpbuffer = tmp.getDataBufferDouble(0);
        double[] tmpbuffer2 = tmp2.getDataBufferDouble(0);
        double[] tmpbuffer3 = tmp3.getDataBufferDouble(0);

        // The integral of the X and G difference volume is the fidelity value; IntegralDouble is
        // read as a field right after each call.
        DvOperations.Differences(X, G, tmp);
        DF.Integral(tmp, 0); //L1 fidelity term (as an integral)

        // Statistics
        Stop.add(DF.IntegralDouble);
        double integral1 = DF.IntegralDouble;

        Kx.Filter(X, tmp, nbCPU);
        Ky.Filter(X, tmp2, nbCPU);
        Kz.Filter(X, tmp3, nbCPU);

        double integral2;
        double integral3;
        double integral4;

        // The circular mode integrates the 3-component gradient magnitude as one term, leaving
        // integral3 and integral4 at zero.
        if (Circular) {
            ArrayArithmetic.Multiply(tmpbuffer, tmpbuffer, tmpbuffer);
            ArrayArithmetic.Multiply(tmpbuffer2, tmpbuffer2, tmpbuffer2);
            ArrayArithmetic.Multiply(tmpbuffer3, tmpbuffer3, tmpbuffer3);
            ArrayArithmetic.Add(tmpbuffer, tmpbuffer2, tmpbuffer);
            ArrayArithmetic.Add(tmpbuffer, tmpbuffer3, tmpbuffer);
            ArrayArithmetic.Sqrt(tmpbuffer, tmpbuffer);
            DF.Integral(tmp, 0); // Isotropic variation term
            integral2 = DF.IntegralDouble;
            integral3 = 0.0;
            integral4 = 0.0;
        } else {
            ArrayArithmetic.Abs(tmpbuffer, tmpbuffer);
            DF.Integral(tmp, 0); // Anisotropic (non-isotropic) diffusion
            integral2 = DF.IntegralDouble;

            ArrayArithmetic.Abs(tmpbuffer2, tmpbuffer2);
            DF.Integral(tmp2, 0);
            integral3 = DF.IntegralDouble;

            ArrayArithmetic.Abs(tmpbuffer3, tmpbuffer3);
            DF.Integral(tmp3, 0);
            integral4 = DF.IntegralDouble;
        }

        // Example: lambda 2, fidelity 500 and axis variations 100, 80 and 20 give 1000 + 200 =
        // 1200.
        Primal.add(lambda * integral1 + integral2 + integral3 + integral4);
        tmpbuffer3 = null;
        tmpbuffer2 = null;
        tmpbuffer = null;
    }
    
    //<editor-fold defaultstate="collapsed" desc="Parameters' accessors">
    public double[] Primal() {
        // Copies the energy history into an array. For each channel it holds one starting entry
        // plus one entry per iteration, with the channels one after another.
        double[] primal = new double[Primal.size()];
        Iterator<Double> iter = Primal.iterator();
        for (int i = 0; i < primal.length; i++) {
            primal[i] = iter.next().doubleValue();
        }
        iter = null;

        return primal;
    }

    public double[] Stop() {
        // Same layout as Primal(), but holding only the fidelity integrals.
        double[] stop = new double[Stop.size()];
        Iterator<Double> iter = Stop.iterator();
        for (int i = 0; i < stop.length; i++) {
            stop[i] = iter.next().doubleValue();
        }
        iter = null;

        return stop;
    }

    /**
     * L1 fidelty term regularisation parameter.
     * @param Lambda 
     */
    public void Lambda(double Lambda) {
        // Bounds are inclusive: 0 and 4 are accepted, and 4.01 throws.
        if (Lambda < 0) {
            throw new IllegalArgumentException("Lambda must be into the range [0, 4]..");
        }
        if (4 < Lambda) {
            throw new IllegalArgumentException("Lambda must be into the range [0, 4]..");
        }

        this.Lambda = Lambda;
    }

    public double Lambda() {
        return Lambda;
    }

    /**
     * Relaxation parameter.
     */
    public void Theta(double Theta) {
        // Accepts [0, 2] inclusive; the loops use it as the extrapolation weight.
        if (Theta < 0.0) {
            throw new IllegalArgumentException("Theta must be into the range [0, 2]. Strongly encouraged [0, 1].");
        }
        if (2.0 < Theta) {
            throw new IllegalArgumentException("Theta must be into the range [0, 2]. Strongly encouraged [0, 1].");
        }

        this.Theta = Theta;
    }

    public double Theta() {
        return Theta;
    }

    /**
     * Update parameter of the variation term (L1 regularisation).
     */
    public void Sigma(double Sigma) {
        // Example: Sigma 0.1 gives a primal step of 0.9, and Sigma 0.9 gives 0.1.
        if (Sigma < 0.1) {
            throw new IllegalArgumentException("Sigma must be into the range [0.1, 0.9].");
        }
        if (0.9 < Sigma) {
            throw new IllegalArgumentException("Sigma must be into the range [0.1, 0.9].");
        }

        this.Sigma = Sigma;
    }

    public double Sigma() {
        return Sigma;
    }

    /**
     * Use a circular projection (L1L2 regularization, or vector-valued regularization), 
     * this is not a real L1L1.
     */
    public void Circular(boolean Circular) {
        // Takes effect on the next Filter call for both the projection and the energy.
        this.Circular = Circular;
    }

    public boolean Circular() {
        return Circular;
    }
    //</editor-fold>

    @Override
    public int BorderEffectSizeX() {
        // The 3x3 kernels reach one pixel beyond the centre, and the same holds on each axis.
        return 1;
    }

    @Override
    public int BorderEffectSizeY() {
        return 1;
    }

    @Override
    public int BorderEffectSizeZ() {
        return 1;
    }

    @Override
    public void Parameters(Object... parameters) {
        // Both Parameters methods throw, so parameters can only be set through the named
        // accessors.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Object> Parameters() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The copy goes through the checked setters, except Epsilon and the iteration bounds; the
     * histories are not copied.
     */
    @Override
    public SignalFilter Clone() {
        // The new instance builds its own kernels and gradients. Every copied value is already
        // inside its setter's range (the defaults are too), so these setter calls do not throw.
        PrimalDualL1L1 clone = new PrimalDualL1L1();
        clone.Circular(this.Circular);
        clone.Epsilon = this.Epsilon;
        clone.MaximumIterations = this.MaximumIterations;
        clone.MinimumIterations = this.MinimumIterations;
        clone.Lambda(this.Lambda);
        clone.Sigma(this.Sigma);
        clone.Theta(this.Theta);
        return clone;
    }

}
