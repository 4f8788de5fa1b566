package processing.filters;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayNew;
import arrays.ArrayOperations;
import arrays.ArrayTools;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.fourier.FFT;
import mathematics.fourier.FastFourierTransform;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

/**
 * Gabor filter with rotation phase. The initial Gabor filter is as follows:<BR>
 * G(x, y) = exp(-0.5 * (x^2 + y^2) / sigma^2) *
 * cos(2*Pi/&lambda; * x + &phi;)<BR>
 * This filter gives a satisfaying compromise between spatial resolution (pixel
 * neighborhood) and frequential resolution.
 */
public class GaborCircular implements SignalFilter {

    /**
     * Gabor kernel 2D created.
     */
    public double[][] gabor = null;
    /**
     * FFT of the Gabor kernel.
     */
    private Object gaborfft = null;
    /**
     * Temporary object to compute FFT of source images.
     */
    private Object srcfft = null;
    /**
     * Object to store multiplication result in Fourier expression.
     */
    private Object resultmult = null;
    /**
     * FFT algorithm to use.
     */
    private FFT fft = null;
    /**
     * Result buffer.
     */
    private double[][] resultgabor = null;
    /**
     * Result array computed temporary.
     */
    private double[][] tempresult = null;
    /**
     * Value that must be ignored in filtering; set this to a negative value
     * to consider all the values.
     */
    private int ForbiddenValue = -1;
    /**
     * Objects thread to compute the result.
     */
    private GaborCircularThread[] threads = null;
    /**
     * Number of free threads.
     */
    private int nbFreeThreads = 0;
    /**
     * Sigma parameter during Gabor filter creation (standard deviation of
     * Gaussian component).
     */
    private double Sigma;
    /**
     * Lambda parameter during Gabor filter creation (wave length of sinusoidal
     * component).
     */
    private double Lambda;
    /**
     * Phase parameter during Gabor filter creation.
     */
    private double Phase;
    /**
     * If this variable is set to <code>true</code>, only the central lobe of
     * the kernel and its adjacent lobe are kept; other values are zeroed.
     */
    private boolean minimumoscillation = false;
    /**
     * Algorithm to select the central lobe.
     */
    private final ConnectedComponentLabeling ccl = new UnionFindCcl();
    /**
     * Compute utility functions.
     */
    private final ArrayFeatures AF = new ArrayFeatures();

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        if (gabor == null) {
            throw new IllegalArgumentException("Kernels must be created before.");
        }
        if (!ImageTools.isGrayLevel(source)) {
            throw new IllegalArgumentException("Image source must be gray level.");
        }
        if (nbCPU < 1) {
            throw new IllegalArgumentException("nbCPU < 1.");
        }
        if (!ImageTools.areDimensionsEqual(source, result)) {
            throw new IllegalArgumentException("Images source and result must have identic dimensions.");
        }
        if (result.getType() != BufferedImage.TYPE_USHORT_GRAY) {
            throw new IllegalArgumentException("Result image must be TYPE_USHORT_GRAY.");
        }
        // TEST IF THE RESULT IS CREATED
        int width = source.getWidth();
        int height = source.getHeight();
        // Buffers are reallocated only when the image size changes; resultgabor and tempresult
        // always share the same height and width.
        if (resultgabor == null || width != resultgabor[0].length || height != resultgabor.length) {
            resultgabor = null;
            resultgabor = new double[height][width];
            tempresult = null;
            tempresult = new double[height][width];
        }
        if (fft != null) {
            if (!ImageTools.isGrayLevel(source)) {
                throw new IllegalArgumentException("Only gray level image supported.");
            }
            // The kernel spectrum is recomputed only when the FFT buffers are recreated, and
            // CreateKernel forces that by nulling srcfft.
            if (srcfft == null || !fft.fft.areDimensionsCorrect(source, srcfft)) {
                srcfft = null;
                srcfft = fft.fft.CreateObject(source);
                resultmult = null;
                resultmult = fft.fft.CreateObject(source);
                gaborfft = null;
                gaborfft = fft.fft.CreateObject(source);
                // KERNEL TRANSFORM RECOMPUTED ONLY WHEN SIZES CHANGE OR THE KERNEL IS RECREATED
                fft.fft.Transform(gabor, gaborfft);
                // -1 selects the forward transform here and 1 the inverse; the multiply below
                // relies on both spectra coming from buffers of the same dimensions.
                fft.Compute2D(gaborfft, FFT.DIRECT, nbCPU);
            }
            fft.fft.Transform(source, srcfft);
            fft.Compute2D(srcfft, FFT.DIRECT, nbCPU);
            // A pointwise product of spectra is a circular convolution, so on this path borders
            // wrap around instead of being mirrored.
            fft.fft.Multiply2D(srcfft, gaborfft, resultmult);
            fft.Compute2D(resultmult, FFT.INVERSE, nbCPU);
            // The shift puts the kernel centre back in place when the library's transform leaves
            // it offset.
            if (fft.fft.ShiftRequired()) {
                fft.fft.Shift(resultmult);
            }
            fft.fft.Transform(resultmult, tempresult);
        } else {
            // TEST IF THREADS NEED TO BE CREATED
            if (this.threads == null || threads.length != nbCPU) {
                this.nbFreeThreads = 0;
                if (this.threads != null) {
                    for (GaborCircularThread thread : this.threads) {
                        thread.interrupt();
                    }
                }
                this.threads = null;
                this.threads = new GaborCircularThread[nbCPU];
                for (int i = 0; i < nbCPU; i++) {
                    this.threads[i] = new GaborCircularThread();
                    this.threads[i].start();
                }
                synchronized (this) {
                    while (this.nbFreeThreads != nbCPU) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // CONVOLUTION COMPUTING
            ArrayOperations.Fill(tempresult, 0);
            this.nbFreeThreads = 0;
            // Rows are split into equal bands and the last thread takes the remainder. For
            // example, height 10 and nbCPU 3 give step 3 and bands 0-3, 3-6 and 6-10.
            int step = source.getHeight() / nbCPU;
            int i = 0;
            while (i < nbCPU - 1) {
                threads[i].setConditions(source, tempresult, gabor, 0, i * step,
                        source.getWidth(), (i + 1) * step);
                // The notify happens under the worker's lock, and a worker only takes work after
                // reaching wait; the wait loop above makes sure every worker is already waiting.
                synchronized (this.threads[i].lock) {
                    this.threads[i].lock.notify();
                    i++;
                }
            }
            threads[i].setConditions(source, tempresult, gabor, 0, i * step, source.getWidth(), source.getHeight());
            synchronized (this.threads[i].lock) {
                this.threads[i].lock.notify();
            }
            // Block until every band is done before reading tempresult.
            synchronized (this) {
                while (this.nbFreeThreads != nbCPU) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // STORE THE RESULT IN IMAGE
        ArrayNew.Copy(tempresult, resultgabor);
        double min = AF.Minimum(resultgabor);
        // Shift the result so its minimum is 0. For example, a range of -200..300 becomes 0..500.
        if (min < 0) {
            ArrayArithmetic.Add(resultgabor, -min, resultgabor);
        }
        ArrayNew.Copy(resultgabor, tempresult);
        double max = AF.Maximum(resultgabor);
        // Values are rescaled only when they exceed the 16-bit range, so small responses keep
        // their absolute scale. For example, a maximum of 131070 maps to 65535 and 1000 maps to
        // 500.
        if (max > 0xFFFF) {
            ArrayArithmetic.Divide(resultgabor, max, tempresult);
            ArrayArithmetic.Multiply(tempresult, 65535.0, tempresult);
        }
        short[] shortbuffer = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
        int pos = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Adding 0.5 before the cast rounds non-negative values to the nearest integer;
                // the result array is row-major with no padding.
                shortbuffer[pos++] = (short) (tempresult[y][x] + 0.5);
            }
        }
        shortbuffer = null;
    }

    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Create a kernel.
     * @param Sigma Sigma parameter during Gabor filter creation.
     * @param Lambda Lambda parameter during Gabor filter creation.
     * @param Psi Phase parameter during Gabor filter creation.
     */
    private void CreateKernel(double Sigma, double Lambda, double Psi) {
        // BEGIN and END values of theta for rotation simulation (in degrees)
        int ThetaStart = 0;
        int ThetaEnd = 165;
        int Step = 15;
        this.Sigma = Sigma;
        this.Lambda = Lambda;
        this.Phase = Psi;
        double Sigma2 = Math.pow(Sigma, 2);
        double theta;
        int num = 0;
        // Number of standard deviations to sample from the Gaussian curve.
        int nstds = minimumoscillation ? 2 : 3;
        // cos(0)=1 and sin(0)=0, so this reduces to max(1, ceil(nstds*Sigma)). For example, Sigma
        // 2.5 and 3 stds give max 8 and a 17x17 kernel.
        int max = (int) Math.max(1, Math.ceil(Math.max(Math.abs(nstds * Sigma * Math.cos(0)), Math.abs(nstds * Sigma * Math.sin(0)))));
        int dx = 2 * max + 1;
        int dy = 2 * max + 1;
        int size = 2 * max + 1;
        double[][] x_theta = new double[dy][dx];
        double[][] y_theta = new double[dy][dx];
        gabor = new double[size][size];
        // the kernel transform must be computed again
        srcfft = null;
        for (int Theta = ThetaStart; Theta <= ThetaEnd; Theta += Step) {
            theta = Math.toRadians(Theta);
            for (int y = 0; y < dy; y++) {
                for (int x = 0; x < dx; x++) {
                    x_theta[y][x] = (x - max) * Math.cos(theta) + (y - max) * Math.sin(theta);
                    y_theta[y][x] = -(double) (x - max) * Math.sin(theta) + (y - max) * Math.cos(theta);
                }
            }
            for (int y = 0; y < dy; y++) {
                for (int x = 0; x < dx; x++) {
                    gabor[y][x] += Math.exp(-0.5 * (x_theta[y][x] * x_theta[y][x] / Sigma2 + y_theta[y][x] * y_theta[y][x] / Sigma2))
                            * Math.cos(2 * Math.PI / Lambda * x_theta[y][x] + Psi);
                }
            }
            num++;
        }
        // Dividing by the orientation count (12) gives the mean of the rotated kernels.
        ArrayArithmetic.Divide(gabor, num, gabor);
        if (minimumoscillation) {
            // Each sample is mapped to its sign, so connected components are lobes of constant
            // sign.
            int[] testab = new int[dy * dx];
            int pos = 0;
            for (int y = 0; y < dy; y++) {
                for (int x = 0; x < dx; x++) {
                    if (gabor[y][x] > 0) {
                        testab[pos] = 1;
                    } else if (gabor[y][x] < 0) {
                        testab[pos] = -1;
                    } else {
                        testab[pos] = 0;
                    }
                    pos++;
                }
            }
            ccl.Label(testab, dx, dy, -100, true);
            int[] labels = ccl.Labels1D();
            // SELECT THE CENTRAL COMPONENT AND THE COMPONENTS TOUCHING IT
            int[] dt = new int[2];
            // labels.length>>1 is the centre pixel, because the kernel side is odd.
            dt[0] = labels[labels.length >> 1];
            boolean[] lab = new boolean[ccl.ConnectedComponentsNumber() + 1];
            Arrays.fill(lab, false);
            // Edge pixels are skipped so that the 3x3 neighbourhood stays in bounds; lab marks the
            // central label and every label adjacent to it.
            for (int y = 1; y < dy - 1; y++) {
                for (int x = 1; x < dx - 1; x++) {
                    if (labels[y * dx + x] == dt[0]) {
                        for (int i = -1; i <= 1; i++) {
                            for (int j = -1; j <= 1; j++) {
                                lab[labels[y * dx + x]] = true;
                                lab[labels[(y + i) * dx + x + j]] = true;
                            }
                        }
                    }
                }
            }
            // dt keeps the first two marked labels in ascending order; when more than two labels
            // touch the centre, dt overflows and throws.
            int y = 0;
            int x;
            for (x = 0; x < lab.length; x++) {
                if (lab[x]) {
                    dt[y++] = x;
                }
            }
            // NEW LOOP TO SET VALUES TO 0
            pos = 0;
            for (y = 0; y < dy; y++) {
                for (x = 0; x < dx; x++) {
                    if (labels[pos] != dt[0] && labels[pos] != dt[1]) {
                        gabor[y][x] = 0;
                    }
                    pos++;
                }
            }
            lab = null;
            dt = null;
            labels = null;
            testab = null;
        }
        y_theta = null;
        x_theta = null;
    }

    @Override
    public void Parameters(Object... parameters) {
        if (parameters.length != 6) {
            throw new IllegalArgumentException("Exactly 6 parameters required.");
        }
        FastFourierTransform algo = (FastFourierTransform) parameters[3];
        if (algo != null) {
            fft = new FFT(algo);
        } else {
            fft = null;
        }
        ForbiddenValue = (int) parameters[4];
        minimumoscillation = (boolean) parameters[5];
        CreateKernel((double) parameters[0], (double) parameters[1], (double) parameters[2]);
    }

    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<Object>(6);
        params.add(Sigma);
        params.add(Lambda);
        params.add(Phase);
        params.add(fft);
        params.add(ForbiddenValue);
        params.add(minimumoscillation);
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

    /**
     * Auto-notify this class when a thread finishes its processing.
     */
    protected synchronized void addFreeThread() {
        // Must be called while holding this object's monitor so the notify reaches Filter's wait.
        nbFreeThreads++;
        this.notify();
    }

    /**
     * Return the last result image.
     * @return the last result image.
     */
    public double[][] Result() {
        return resultgabor;
    }

    /**
     * Convolution thread.
     */
    public class GaborCircularThread extends Thread {

        /**
         * Image to extract data from it.
         */
        private BufferedImage source = null;
        /**
         * Writable raster linked with source image (to get data).
         */
        private WritableRaster wr = null;
        /**
         * Result array.
         */
        private double[][] result = null;
        /**
         * Half X-size of kernel.
         */
        private int sizex = -1;
        /**
         * Half Y-size of kernel.
         */
        private int sizey = -1;
        /**
         * Kernel to apply.
         */
        private double[][] mask = null;
        /**
         * Minimum X-limit of image to process.
         */
        private int minx;
        /**
         * Minimum Y-limit of image to process.
         */
        private int miny;
        /**
         * Maximum X-limit of image to process.
         */
        private int maxx;
        /**
         * Maximum Y-limit of image to process.
         */
        private int maxy;
        /**
         * Thread object to generate current locks.
         */
        public final Object lock = new Object();

        /**
         * Modify filter conditions for this object.
         * @param source Source image.
         * @param result Result array.
         * @param mask Kernel to include in the filter.
         * @param minx Minimum X-limit of image to process.
         * @param miny Minimum Y-limit of image to process.
         * @param maxx Maximum X-limit of image to process.
         * @param maxy Maximum Y-limit of image to process.
         */
        public void setConditions(BufferedImage source, double[][] result, double[][] mask,
                int minx, int miny, int maxx, int maxy) {
            this.source = source;
            this.wr = this.source.getRaster();
            this.result = result;
            this.mask = mask;
            // The half-sizes assume an odd kernel side, which CreateKernel always produces.
            this.sizex = mask[0].length / 2;
            this.sizey = mask.length / 2;
            this.minx = minx;
            this.miny = miny;
            this.maxx = maxx;
            this.maxy = maxy;
        }

        @Override
        public void run() {
            // A worker loops until it is interrupted: it reports itself free, sleeps on lock, then
            // processes the band set by setConditions.
            while (true) {
                synchronized (lock) {
                    try {
                        addFreeThread();
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                double value;
                int width = source.getWidth();
                int height = source.getHeight();
                // The first pass covers only pixels whose whole neighbourhood lies inside the
                // image, so it can read the raster directly.
                int MinX = minx < sizex ? sizex : minx;
                int MinY = miny < sizey ? sizey : miny;
                int MaxX = maxx >= width - sizex ? width - sizex : maxx;
                int MaxY = maxy >= height - sizey ? height - sizey : maxy;
                switch (source.getType()) {
                    case BufferedImage.TYPE_USHORT_GRAY:
                    case BufferedImage.TYPE_BYTE_GRAY:
                        for (int y = MinY; y < MaxY; y++) {
                            for (int x = MinX; x < MaxX; x++) {
                                if (wr.getSample(x, y, 0) != ForbiddenValue) {
                                    value = 0;
                                    for (int k = -sizey; k <= sizey; k++) {
                                        for (int l = -sizex; l <= sizex; l++) {
                                            value += wr.getSampleDouble(x + l, y + k, 0) * mask[k + sizey][l + sizex];
                                        }
                                    }
                                    result[y][x] = value;
                                }
                            }
                        }
                        // The second pass handles the border pixels of the band with mirrored
                        // samples, skipping anything the first pass already wrote.
                        for (int y = miny; y < maxy; y++) {
                            for (int x = minx; x < maxx; x++) {
                                if (y < sizey || x < sizex || y >= height - sizey || x >= width - sizex) {
                                    if (wr.getSample(x, y, 0) != ForbiddenValue) {
                                        value = 0;
                                        for (int k = -sizey; k <= sizey; k++) {
                                            for (int l = -sizex; l <= sizex; l++) {
                                                value += ImageTools.PixelMirorDouble(wr, x + l, y + k, 0)
                                                        * ArrayTools.Miror(mask, k + sizey, l + sizex);
                                            }
                                        }
                                        result[y][x] = value;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Image type not supported.");
                }
            }
        }
    }
}
