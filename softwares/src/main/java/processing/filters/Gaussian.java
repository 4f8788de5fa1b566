package processing.filters;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayNew;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import mathematics.fourier.FastFourierTransform;
import mathematics.functions.GaussianGenerator;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

import utils.memory.Allocator;

/**
 * 2D or 3D gaussian blur filter with separable masks.
 */
public class Gaussian implements SignalFilter {

    /**
     * Memory allocator instance.
     */
    private Allocator allocator = Allocator.Instance();
    /**
     * Radius of Gaussian kernel.
     */
    private int radius = -1;
    /**
     * Sigma of Gaussian computing.
     */
    private double sigma = -1;
    /**
     * Filtering operator.
     */
    private ConvolutionFilter filter = null;
    /**
     * 1x, discrete, Gaussian mask.
     */
    private double[][] maskx;
    /**
     * 1y, discrete, Gaussian mask.
     */
    private double[][] masky;
    /**
     * 3x, discrete, Gaussian mask.
     */
    private double[][][] mask3x;
    /**
     * 3y, discrete, Gaussian mask.
     */
    private double[][][] mask3y;
    /**
     * 3z, discrete, Gaussian mask.
     */
    private double[][][] mask3z;
    /**
     * 1x, discrete, Gaussian mask.
     */
    private StructuringElement sex;
    /**
     * 1y, discrete, Gaussian mask.
     */
    private StructuringElement sey;
    /**
     * 3x, discrete, Gaussian mask.
     */
    private StructuringElement3D se3x;
    /**
     * 3y, discrete, Gaussian mask.
     */
    private StructuringElement3D se3y;
    /**
     * 3z, discrete, Gaussian mask.
     */
    private StructuringElement3D se3z;
    /**
     * Temporary result of 3D computing.
     */
    private DV tmp = null;
    /**
     * FFT algorithm, if required.
     */
    private FastFourierTransform fft = null;
    /**
     * Compute utility functions.
     */
    private final ArrayFeatures AF = new ArrayFeatures();

    {
        filter = new ConvolutionFilter();
    }

    /**
     * An uninitialized constructor.<BR><BR>
     * The masks must be created afterwards by <B>Parameters</B>,
     * <B>CreateMask</B> or <B>CreateMask3D</B>.
     */
    public Gaussian() {
    }

    /**
     * Create a gaussian filter by creating the kernel.
     * @param radius Radius of the Gaussian mask.
     * @param sigma Sigma of the Gaussian computing.
     * @param dimension Dimension of the Gaussian kernel (2 or 3).
     */
    public Gaussian(int radius, double sigma, int dimension) {
        switch (dimension) {
            case 2:
                CreateMask(radius, sigma);
                break;
            case 3:
                CreateMask3D(radius, sigma);
                break;
            default:
                throw new IllegalArgumentException("The dimension must be 2 or 3!");
        }
    }

    @Override
    public void Kill() {
        filter.Kill();
        filter = null;
        if (sex != null) {
            sex.Kill();
            sey.Kill();
        }
        if (se3x != null) {
            se3x.Kill();
            se3y.Kill();
            se3z.Kill();
        }
        if (tmp != null) {
            tmp.Kill();
        }
        masky = null;
        maskx = null;
        mask3z = null;
        mask3y = null;
        mask3x = null;
        sey = null;
        sex = null;
        se3z = null;
        se3y = null;
        se3x = null;
        tmp = null;
        fft = null;
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // Two 1D passes, X then Y, give the same result as the full 2D Gaussian at a cost of 2R
        // instead of R² per pixel.
        BufferedImage tmp = ImageNew.Same(source);
        filter.Parameters(sex, fft, -1);
        filter.Filter(source, tmp, nbCPU);
        filter.Parameters(sey, fft, -1);
        filter.Filter(tmp, result, nbCPU);
        tmp = allocator.Release(tmp);
    }

    public DV Filter(DV source, int nbCPU) {
        DV result = DvNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        // Only se3x is checked; the Y and Z masks are always created together with it.
        if (se3x == null) {
            throw new IllegalArgumentException("Any 3G gaussian mask defined.");
        }
        if (tmp == null || !DvTools.areDimensionsAndTypeEqual(tmp, source)) {
            tmp = null;
            tmp = DvNew.Same(source);
        }
        // X writes into result, Y into tmp, and Z back into result, so two buffers are enough;
        // source is only read.
        filter.Parameters(se3x, fft, -1);
        filter.Filter(source, result, nbCPU);
        filter.Parameters(se3y, fft, -1);
        filter.Filter(result, tmp, nbCPU);
        filter.Parameters(se3z, fft, -1);
        filter.Filter(tmp, result, nbCPU);
    }

    public double[][] Filter(double[][] source, StructuringElement se, int nbCPU) {
        double[][] result = ArrayNew.Same(source);
        Filter(source, se, result, nbCPU);
        return result;
    }

    /**
     * se is ignored; the filter uses the 2D Gaussian masks of this instance.
     */
    public void Filter(double[][] source, StructuringElement se, double[][] result, int nbCPU) {
        Filter(source, result, nbCPU);
    }

    public double[][] Filter(double[][] source, int nbCPU) {
        double[][] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    public void Filter(double[][] source, double[][] result, int nbCPU) {
        double[][] tmp = ArrayNew.Same(source);
        filter.Parameters(sex, fft, -1);
        filter.Filter(source, tmp, nbCPU);
        filter.Parameters(sey, fft, -1);
        filter.Filter(tmp, result, nbCPU);
    }

    /**
     * Create the Gaussian mask in the two-component separable form.
     * @param radius Radius of the mask.
     * @param sigma Sigma used to compute Gaussian value.
     */
    public void CreateMask(int radius, double sigma) {
        if (radius <= 0) {
            throw new IllegalArgumentException("Bad value of radius: " + radius);
        }
        if (sigma <= 0) {
            throw new IllegalArgumentException("Bad value of sigma: " + sigma);
        }
        this.radius = radius;
        this.sigma = sigma;
        // Mask length is 2r+1. For example, radius 3 gives 7 taps.
        int R = (radius << 1) + 1;
        // TEST IF ARRAY MUST BE CREATED
        if (maskx == null || maskx.length != R) {
            maskx = new double[1][R];
            masky = new double[R][1];
        }
        // COMPUTE VALUES AND NORMALIZE
        GaussianGenerator.Generate1D(radius, 1.0, sigma, maskx[0]);
        // Normalized so the taps sum to 1, which keeps the mean brightness unchanged.
        ArrayArithmetic.Divide(maskx[0], AF.Integral(maskx[0]), maskx[0]);
        for (int x = 0; x < R; x++) {
            masky[x][0] = maskx[0][x];
        }
        sex = new StructuringElement(maskx);
        sey = new StructuringElement(masky);
    }

    /**
     * Create the Gaussian mask in the three-component separable form.
     * @param radius Radius of the mask.
     * @param sigma Sigma used to compute Gaussian value.
     */
    public void CreateMask3D(int radius, double sigma) {
        if (radius <= 0) {
            throw new IllegalArgumentException("Bad value of radius: " + radius);
        }
        if (sigma <= 0) {
            throw new IllegalArgumentException("Bad value of sigma: " + sigma);
        }
        this.radius = radius;
        this.sigma = sigma;
        int R = (radius << 1) + 1;
        // TEST IF ARRAY MUST BE CREATED
        if (mask3x == null || mask3x.length != R) {
            // Only the length is compared, so all three masks are rebuilt together.
            mask3z = null;
            mask3y = null;
            mask3x = null;
            mask3x = new double[1][1][R];
            mask3y = new double[1][R][1];
            mask3z = new double[R][1][1];
        }
        // COMPUTE VALUES AND NORMALIZE
        GaussianGenerator.Generate1D(radius, 1.0, sigma, mask3x[0][0]);
        ArrayArithmetic.Divide(mask3x[0][0], AF.Integral(mask3x[0][0]), mask3x[0][0]);
        for (int x = 0; x < R; x++) {
            // The same 1D taps are reused along each axis.
            mask3z[x][0][0] = mask3y[0][x][0] = mask3x[0][0][x];
        }
        se3x = new StructuringElement3D(mask3x);
        se3y = new StructuringElement3D(mask3y);
        se3z = new StructuringElement3D(mask3z);
    }

    /**
     * Return kernel radius.
     * @return kernel radius.
     */
    public int getRadius() {
        return radius;
    }

    /**
     * Return the sigma used for Gaussian computing.
     * @return the sigma used for Gaussian computing.
     */
    public double getSigma() {
        return sigma;
    }

    /**
     * Return the X-mask computed.
     * @return the X-mask computed.
     */
    public double[][] MaskX() {
        return maskx;
    }

    /**
     * Return the Y-mask computed.
     * @return the Y-mask computed.
     */
    public double[][] MaskY() {
        return masky;
    }

    /**
     * Return 3X mask.
     * @return 3X mask.
     */
    public double[][][] Mask3DX() {
        return mask3x;
    }

    /**
     * Return 3Y mask.
     * @return 3Y mask.
     */
    public double[][][] Mask3DY() {
        return mask3y;
    }

    /**
     * Return 3Z mask.
     * @return 3Z mask.
     */
    public double[][][] Mask3DZ() {
        return mask3z;
    }

    @Override
    public void Parameters(Object... parameters) {
        if (parameters.length != 4) {
            throw new IllegalArgumentException("Exactly 4 parameters required.");
        }
        // Order: radius, sigma, FFT (may be null), dimension (2 or 3).
        radius = (int) parameters[0];
        sigma = (double) parameters[1];
        fft = (FastFourierTransform) parameters[2];
        switch ((int) parameters[3]) {
            case 2:
                CreateMask(radius, sigma);
                break;
            case 3:
                CreateMask3D(radius, sigma);
                break;
            default:
                throw new IllegalArgumentException("The dimension (last parameter) must be 2 or 3.");
        }
    }

    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<Object>(2);
        params.add(radius);
        params.add(sigma);
        params.add(fft);
        // Reports 2 whenever a 2D mask exists, even if a 3D mask was created later.
        params.add(sex != null ? 2 : 3);
        return params;
    }

    @Override
    public int BorderEffectSizeX() {
        if (sex != null) {
            return sex.getSizeX() >> 1;
        }
        if (se3x != null) {
            return se3x.getSizeX() >> 1;
        }
        throw new IllegalStateException("Any structuring element defined.");
    }

    @Override
    public int BorderEffectSizeY() {
        if (sey != null) {
            return sey.getSizeY() >> 1;
        }
        if (se3y != null) {
            return se3y.getSizeY() >> 1;
        }
        throw new IllegalStateException("Any structuring element defined.");
    }

    @Override
    public int BorderEffectSizeZ() {
        if (sex != null) {
            return 0;
        }
        if (se3z != null) {
            return se3z.getSizeZ() >> 1;
        }
        throw new IllegalStateException("Any structuring element defined.");
    }

    @Override
    public SignalFilter Clone() {
        Gaussian clone = new Gaussian();
        // The clone is rebuilt from its parameters, so it gets its own masks and buffers.
        clone.Parameters(Parameters().toArray());
        return clone;
    }
}
