package processing.filters;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

/**
 * Bilateral filter: edge-preserving smoothing combining spatial and
 * intensity similarity weights.
 */

public class Bilateral {

    /**
     * Indexed by two 0..255 samples, so it only fits 8-bit bands. It is rebuilt on each call and
     * shared state, so one instance must not filter from two threads.
     */
    private double[][] w_similarity = new double[256][256];

    private int Radius = 0;
    private int Iter = 0;
    private double Factor = 0;

    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    public void Filter(BufferedImage input, BufferedImage output, int nbCPU) {
        // Radius is only ever positive after Parameters has run, so this catches an unconfigured
        // filter.
        if (Radius <= 0)
            throw new IllegalArgumentException("Parameters not defined.");
        Filter(input, Radius, Iter, Factor, output, nbCPU);
    }

    /**
     * Applies the Bilateral filter to <b>Original</b> and stores the result in
     * <b>Result</b>.
     *
     * @param Original
     *
     * <b>BufferedImage</b> object corresponding to the original image to be
     * filtered.
     * @param radius
     *
     * Radius of the filter.
     * @param iter
     *
     * Number of time the process is repeated.
     * @param factor
     *
     * "Sensibility" of the filter.
     * @param Result
     *
     * <b>BufferedImage</b> object that will receive the result of the
     * filtering.
     */
    public void Filter(BufferedImage Original, int radius, int iter, double factor, BufferedImage Result, int nbCPU) {
        BufferedImage input;
        BufferedImage output;
        WritableRaster wr;
        WritableRaster wrin;
        WritableRaster wrout;
        double[][] w_spatial;
        int dim;

        // Checks parameters =======================================================
        if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
            throw new IllegalArgumentException("Image have different type or dimensions");

        // Window side. For example, radius 2 gives a 5x5 window.
        dim = 2 * radius + 1;

        // Compute lookup tables  ==================================================
        switch (Original.getType()) {
            // Each of these types has 8-bit samples, which the 256x256 table requires.
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_GRAY:
                // Compute color weights

                // Optimization: loops replaced by a single table
                for (int i = 0; i < 256; ++i) {
                    // Samples pass through a cube-root-like curve before differencing, so equal
                    // steps in dark tones weigh more than in bright ones. Each extra unit of
                    // factor doubles the difference and sharpens the falloff.
                    double xx = i / 255.0;
                    double lx = Math.pow(xx, 0.33);
                    for (int j = 0; j < 256; ++j) {
                        double yy = j / 255.0;
                        double ly = Math.pow(yy, 0.33);

                        double d = Math.abs(lx - ly) * Math.pow(2, factor);
                        w_similarity[i][j] = Math.exp(-d * d);
                    }
                }

                // Compute distance weights
                w_spatial = new double[dim][dim];
                double w_spatial_sum = 0.;
                // Gaussian with sigma = radius/2.5. For example, radius 5 gives sigma 2 and sigma2
                // 8. Radius 0 would make sigma2 zero and every weight NaN.
                double sigma2 = 2. * Math.pow(radius / 2.5, 2.);
                for (int i = 0; i < dim; ++i) {
                    for (int j = 0; j < dim; ++j) {
                        double xx = i - radius;
                        double yy = j - radius;
                        w_spatial[i][j] = Math.exp(-(xx * xx + yy * yy) / sigma2); // sigma=r/2.5
                        w_spatial_sum += w_spatial[i][j];
                    }
                }
                // Normalized to sum 1. The per-pixel division by sumvw renormalizes anyway, after
                // borders drop window entries.
                for (int i = 0; i < dim; ++i)
                    for (int j = 0; j < dim; ++j)
                        w_spatial[i][j] /= w_spatial_sum;

                int W = Original.getWidth();
                int H = Original.getHeight();

                // Apply image filtering ===================================================
                input = ImageNew.Clone(Original);
                output = Result;
                wr = Original.getRaster();
                // These rasters are re-captured whenever input and output are swapped, so each
                // pass reads the previous pass's result.
                wrin = input.getRaster();
                wrout = output.getRaster();

                for (int loop = 0; loop < iter; ++loop) {
                    // Ping-pong between the clone and Result. With an even iter count greater than
                    // one, the last write lands in the clone and is copied to Result afterwards.
                    if (loop > 0) {
                        BufferedImage temp = input;
                        input = output;
                        output = temp;
                        wrin = input.getRaster();
                        wrout = output.getRaster();
                    }

                    for (int c = 0; c < wrin.getNumBands(); ++c)
                        for (int y = 0; y < H; ++y)
                            for (int x = 0; x < W; ++x) {
                                int v = wrin.getSample(x, y, c);
                                double newv = 0.0;
                                double sumvw = 0.0;
                                for (int dy = -radius; dy <= radius; ++dy)
                                    for (int dx = -radius; dx <= radius; ++dx) {
                                        int xk = x + dx;
                                        int yk = y + dy;
                                        if (xk >= 0 && xk < W && yk >= 0 && yk < H) {
                                            int vk = wrin.getSample(xk, yk, c);
                                            // Weights come from the current estimate (vk), but the
                                            // averaged values always come from the unfiltered
                                            // original (v0k).
                                            int v0k = wr.getSample(xk, yk, c);
                                            // The spatial table is indexed [dx][dy]. This is
                                            // harmless only because the kernel is symmetric.
                                            double vw = w_spatial[dx + radius][dy + radius] * w_similarity[v][vk];
                                            newv += vw * v0k;
                                            sumvw += vw;
                                        }
                                    }
                                // sumvw is never zero, because the centre pixel is always in
                                // bounds and carries a positive weight. The 0.5 rounds to nearest
                                // for non-negative results.
                                wrout.setSample(x, y, c, (int) (0.5 + newv / sumvw));
                            }
                }
                if (output != Result)
                    Result.getRaster().setRect(wrout);

                break;

            default:
                throw new IllegalArgumentException("Image type not supported.");

        }

    }

    public void Parameters(Object... parameters) {
        if (parameters.length != 3)
            throw new IllegalArgumentException("Exactly 3 parameters required.");
        Radius = (Integer) parameters[0];
        Iter = (Integer) parameters[1];
        Factor = (Double) parameters[2];
        // Checked after assignment, so invalid values stay stored even though the call throws.
        if (Radius < 1)
            throw new IllegalArgumentException("Radius < 1.");
        if (Iter < 1)
            throw new IllegalArgumentException("Iter < 1.");
    }

    public List<Object> Parameters() {
        List<Object> params = new ArrayList<Object>(3);
        params.add(Radius);
        params.add(Iter);
        params.add(Factor);
        return params;
    }
}
