package characterization.textures.statisticalmatrices.com;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import mathematics.functions.Function;

import processing.reducer.ColorReducer;

public class Haralick extends CooccurrenceMatrix implements ComputableFeatures {
    private double[] px = null;
    private double[] py = null;
    private double[] px_y = null;
    private double[] pxy = null;
    /** Intermediate results for "Information Measures of Correlation" features. */
    private double HX, HY, HXY, HXY1, HXY2;

    /** Computed matrix features */
    private double[] features = new double[17];
    private String[] FeaturesNames = new String[] {
            "Haralick_F0_Mean",
            "Haralick_F1_Second_Angular_Momentum",
            "Haralick_F2_Contrast",
            "Haralick_F3_Correlation",
            "Haralick_F4_Variance",
            "Haralick_F5_Inverse_Differences_Momentum",
            "Haralick_F6_Average_Sums",
            "Haralick_F7_Variances_Sums",
            "Haralick_F8_Entropy_Sums",
            "Haralick_F9_Entropy",
            "Haralick_F10_Variances_Differences",
            "Haralick_F11_Entropy_Differences",
            "Haralick_F12",
            "Haralick_F13",
            "Haralick_F14_Dissimilarity",
            "Haralick_F15_Homogeneity",
            "Haralick_F16_Inertia"
    };

    @Override
    public synchronized void Kill() {
        px_y = null;
        pxy = null;
        py = null;
        px = null;
        matrix = null;
        dx = dy = null;
        reducer = null;
        reduced = null;
        // reduced3d holds its own resources and is released through its own Kill before the
        // reference is dropped.
        if (reduced3d != null) reduced3d.Kill();
        reduced3d = null;
        dx3 = dy3 = dz3 = null;
        features = null;
        FeaturesNames = null;
        if (se != null) se.clear();
        se = null;
        function = null;
    }

    /**
     * Fill cooccurrence matrix then compute features.
     *
     * @param image  A source image to be studied
     * @param mask  Regions of interest (or black background)
     */
    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU) {
        // These fields must already be set, through the setters or an earlier call with explicit
        // arguments, before this overload can be used.
        if (reducer == null) throw new IllegalArgumentException("Any color reducer defined.");
        if (nbGrayLevel <= 0) throw new IllegalArgumentException("nbGrayLevel not defined.");
        if (dx == null) throw new IllegalArgumentException("Any displacements/delta defined.");
        Compute(image, mask, reducer, nbGrayLevel, ForbiddenValue, dx, dy);
    }

    /**
         * Fill cooccurrence matrix then compute features.
         *
         * @param image A source image to be studied
         * @param mask Regions of interest (or black background)
         * @param reducer A color reducer
         * @param nbGrayLevel Gray values number ("nb" in "nb x nb" matrix)
         * @param dx Displacement followed for x axis (List of X to be averaged)
         * @param dy Displacement followed for y axis (List of Y to be averaged)
         */
    public void Compute(BufferedImage image, BufferedImage mask, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue,
            int[] dx, int[] dy) {
        // The directions are stored on the instance, so a later call without explicit
        // displacements will reuse them.
        setDirections(dx, dy);
        Compute(image, mask, reducer, nbGrayLevel, ForbiddenValue);
    }

    /**
         * Fill cooccurrence matrix then compute features.
         *
         * @param image A source image to be studied
         * @param mask Regions of interest (or black background)
         * @param reducer A color reducer
         * @param nbGrayLevel Gray values number ("nb" in "nb x nb" matrix)
         * @param dx Displacement followed for x axis
         * @param dy Displacement followed for y axis
         */
    public void Compute(BufferedImage image, BufferedImage mask, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue,
            int dx, int dy) {
        setDirection(dx, dy);
        Compute(image, mask, reducer, nbGrayLevel, ForbiddenValue);
    }

    /**
             * Fill cooccurrence matrix then compute features.
             *
             * @param image A source image to be studied
             * @param mask Regions of interest (or black background)
             * @param reducer A color reducer
             * @param nbGrayLevel Gray values number ("nb" in "nb x nb" matrix)
             */
    public void Compute(BufferedImage image, BufferedImage mask, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue) {
        // Fill cooccurrence matrices
        Fill(image, mask, reducer, nbGrayLevel, ForbiddenValue);

        // Compute features
        Arrays.fill(features, 0.);
        // Must run after Fill and before the getters: F6 to F8 read pxy, F10 and F11 read px_y,
        // and F9, F12 and F13 read the entropies set here.
        precomputation(); // Precompute some features

        // F0 must be computed first because its value is passed to F4 below.
        features[0] += Moyenne(); // Haralick F0
        features[1] += getF1(); // Haralick F1
        features[2] += getF2(); // Haralick F2
        features[3] += getF3(); // Haralick F3
        // F4 is centered on the value just stored in features[0], not on a marginal mean.
        features[4] += getF4(features[0]); // Haralick F4
        features[5] += getF5(); // Haralick F5
        features[6] += getF6(); // Haralick F6
        // F7 is centered on the sum average F6, so F6 has to be stored before this line.
        features[7] += getF7(features[6]); // Haralick F7
        features[8] += getF8(); // Haralick F8
        features[9] += getF9(); // Haralick F9
        features[10] += getF10(); // Haralick F10
        features[11] += getF11(); // Haralick F11
        features[12] += getF12(); // Haralick F12
        features[13] += getF13(); // Haralick F13
        features[14] += Dissimilarite(); // Haralick F14
        features[15] += Homogeneite(); // Haralick F15
        features[16] += Inertie(); // Haralick F16
    }

    @Override
    public void Compute(DV dv, int nbCPU) {
        if (reducer == null) throw new IllegalArgumentException("Any color reducer defined.");
        if (nbGrayLevel <= 0) throw new IllegalArgumentException("nbGrayLevel not defined.");
        if (dx == null) throw new IllegalArgumentException("Any displacements/delta defined.");
        // The check is on dx, but the 3D displacements passed on are dx3, dy3 and dz3.
        Compute(dv, reducer, nbGrayLevel, ForbiddenValue, dx3, dy3, dz3);
    }

    /**
         * Fill cooccurrence matrix then compute features.
         *
         * @param dv A source 3D stack to be studied
         * @param reducer A color reducer
         * @param nbGrayLevel Gray values number ("nb" in "nb x nb" matrix)
         * @param dx Displacement followed for x axis (List of X to be averaged)
         * @param dy Displacement followed for y axis (List of Y to be averaged)
         * @param dz Displacement followed for z axis (List of Z to be averaged)
         */
    public void Compute(DV dv, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int[] dx, int[] dy, int[] dz) {
        // The 3D displacement lists replace any directions stored earlier.
        setDirections(dx, dy, dz);
        Compute(dv, reducer, nbGrayLevel, ForbiddenValue);
    }

    /**
         * Fill cooccurrence matrix then compute features.
         *
         * @param dv A source 3D stack to be studied
         * @param reducer A color reducer
         * @param nbGrayLevel Gray values number ("nb" in "nb x nb" matrix)
         * @param dx Displacement followed for x axis
         * @param dy Displacement followed for y axis
         * @param dz Displacement followed for z axis
         */
    public void Compute(DV dv, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int dx, int dy, int dz) {
        setDirection(dx, dy, dz);
        Compute(dv, reducer, nbGrayLevel, ForbiddenValue);
    }

    /**
             * Fill cooccurrence matrix then compute features.
             *
             * @param dv A source 3D stack to be studied
             * @param reducer A color reducer
             * @param nbGrayLevel Gray values number ("nb" in "nb x nb" matrix)
             */
    public void Compute(DV dv, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue) {
        // Fill cooccurrence matrices
        Fill(dv, reducer, nbGrayLevel, ForbiddenValue);

        // Compute features
        Arrays.fill(features, 0.);
        precomputation(); // Precompute some features

        features[0] += Moyenne(); // Haralick F0
        features[1] += getF1(); // Haralick F1
        features[2] += getF2(); // Haralick F2
        features[3] += getF3(); // Haralick F3
        features[4] += getF4(features[0]); // Haralick F4
        features[5] += getF5(); // Haralick F5
        features[6] += getF6(); // Haralick F6
        features[7] += getF7(features[6]); // Haralick F7
        features[8] += getF8(); // Haralick F8
        features[9] += getF9(); // Haralick F9
        features[10] += getF10(); // Haralick F10
        features[11] += getF11(); // Haralick F11
        features[12] += getF12(); // Haralick F12
        features[13] += getF13(); // Haralick F13
        features[14] += Dissimilarite(); // Haralick F14
        features[15] += Homogeneite(); // Haralick F15
        features[16] += Inertie(); // Haralick F16
    }

    /**
     * Fill cooccurrence matrix from a roi then compute features.
     *
     * @param image  A source image to be studied
     * @param function Any function that indicate pixel belong to Region Of Interest (ROI)
     * @param radius a radius that surround center pixel for Unknown pixels
     * @param nbCPU Number of CPUs
     */
    public void Compute(BufferedImage image, Function function, int radius, int nbCPU) {
        if (reducer == null) throw new IllegalArgumentException("Any color reducer defined.");
        if (nbGrayLevel <= 0) throw new IllegalArgumentException("nbGrayLevel not defined.");
        if (dx == null) throw new IllegalArgumentException("Any displacements/delta defined.");
        Compute(image,reducer,nbGrayLevel,ForbiddenValue,dx,dy,function, radius);
    }

    /**
             * Fill cooccurrence matrix from a roi then compute features.
             *
             * @param image  A source image to be studied
             * @param reducer A color reducer
             * @param nbGrayLevel Gray values number ("nb" in "nb x nb" matrix)
             * @param dx Displacement followed for x axis (List of X to be averaged)
             * @param dy Displacement followed for y axis (List of Y to be averaged)
             * @param function Any function that indicate pixel belong to Region Of Interest (ROI)
             * @param radius a radius that surround center pixel for Unknown pixels
             */
    public void Compute(BufferedImage image, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue,
            int[] dx, int[] dy, Function function, int radius) {
        setDirections(dx, dy);
        Compute(image, reducer, nbGrayLevel, ForbiddenValue, function, radius);
    }

    /**
     * Fill cooccurrence matrix from a roi then compute features.
     *
     * @param image  A source image to be studied
     * @param reducer A color reducer
     * @param nbGrayLevel Gray values number ("nb" in "nb x nb" matrix)
     * @param dx Displacement followed for x axis
     * @param dy Displacement followed for y axis
     * @param function Any function that indicate pixel belong to Region Of Interest (ROI)
     * @param radius a radius that surround center pixel for Unknown pixels
     */
    public void Compute(BufferedImage image, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, int dx, int dy,
            Function function, int radius) {
        setDirection(dx, dy);
        Compute(image, reducer, nbGrayLevel, ForbiddenValue, function, radius);
    }

    /**
         * Fill cooccurrence matrix from a roi then compute features.
         *
         * @param image  A source image to be studied
         * @param reducer A color reducer
         * @param nbGrayLevel Gray values number ("nb" in "nb x nb" matrix)
         * @param function Any function that indicate pixel belong to Region Of Interest (ROI)
         * @param radius a radius that surround center pixel for Unknown pixels
         */
    public void Compute(BufferedImage image, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue,
            Function function, int radius) {
        // The ROI is decided pixel by pixel by the function, with radius bounding the
        // neighbourhood around each center pixel.
        Fill(image, reducer, nbGrayLevel, ForbiddenValue, function, radius);

        // Compute features
        Arrays.fill(features, 0.);
        precomputation(); // Precompute some features

        features[0] += Moyenne(); // Haralick F0
        features[1] += getF1(); // Haralick F1
        features[2] += getF2(); // Haralick F2
        features[3] += getF3(); // Haralick F3
        features[4] += getF4(features[0]); // Haralick F4
        features[5] += getF5(); // Haralick F5
        features[6] += getF6(); // Haralick F6
        features[7] += getF7(features[6]); // Haralick F7
        features[8] += getF8(); // Haralick F8
        features[9] += getF9(); // Haralick F9
        features[10] += getF10(); // Haralick F10
        features[11] += getF11(); // Haralick F11
        features[12] += getF12(); // Haralick F12
        features[13] += getF13(); // Haralick F13
        features[14] += Dissimilarite(); // Haralick F14
        features[15] += Homogeneite(); // Haralick F15
        features[16] += Inertie(); // Haralick F16
    }

    /**
     * @return the ForbiddenValue
     */
    @Override
    public int ForbiddenValue() {
        return ForbiddenValue;
    }

    /**
     * Precompute marginal distributions and entropies used by several features.
     */
    private void precomputation() {
        // The marginal arrays are reused across calls and are reallocated only when the matrix
        // size changes. pxy needs 2*MSIZE slots because i+j can reach 2*(MSIZE-1).
        if ((px == null) || (px.length != MSIZE)) {
            px = new double[MSIZE];
            py = new double[MSIZE];
            px_y = new double[MSIZE];
            pxy = new double[2 * MSIZE];
        }
        // Reused arrays still hold sums from the previous call, so they are cleared before
        // accumulating.
        Arrays.fill(px, 0.);
        Arrays.fill(py, 0.);
        Arrays.fill(px_y, 0.);
        Arrays.fill(pxy, 0.);

        for (int j = 0; j < MSIZE; j++) {
            for (int i = 0; i < MSIZE; i++) {
                double pij = matrix[i][j];
                // pxy[k] sums the entries on the anti-diagonal i+j=k. px_y[k] sums the entries
                // where |i-j|=k. With MSIZE=3, matrix[2][0] adds to pxy[2] and to px_y[2].
                pxy[i + j] += pij;
                px_y[Math.abs(i - j)] += pij;
                py[j] += pij;
            }
        }
        // px is the row sum over j, and py, filled above, is the column sum over i.
        for (int i = 0; i < MSIZE; i++) for (int j = 0; j < MSIZE; j++) px[i] += matrix[i][j];

        // Entropy
        HX = HY = 0.0;
        for (int i = 0; i < MSIZE; i++) { // X
            double xp = px[i];
            // Zero probabilities add nothing, following the 0*log(0)=0 convention, so empty gray
            // levels give no NaN.
            double logxp = (Double.compare(xp, 0.0) == 0) ? 0.0 : Math.log(xp);
            HX -= xp * logxp;
            double yp = py[i];
            double logyp = (Double.compare(yp, 0.0) == 0) ? 0.0 : Math.log(yp);
            HY -= yp * logyp;
        }

        // Information Measures of Correlation
        HXY2 = HXY1 = HXY = 0.0;
        // HXY is the joint entropy. HXY1 weights log(px*py) by the joint probabilities. HXY2
        // weights it by the product of the marginals. F12 and F13 are built from these three.
        for (int i = 0; i < MSIZE; i++) for (int j = 0; j < MSIZE; j++) {
            double m = matrix[i][j];
            double logm = (Double.compare(m, 0.0) == 0) ? 0.0 : Math.log(m);
            HXY -= m * logm;
            double pxpy = px[i] * py[j];
            double logpxpy = (Double.compare(pxpy, 0.0) == 0) ? 0.0 : Math.log(pxpy);
            HXY1 -= m * logpxpy;
            HXY2 -= pxpy * logpxpy;
        }
    }

    /** Haralick mean: mean of the non-zero matrix entries */
    private double Moyenne() {
        // Only strictly positive entries are counted. If every entry is zero, nb stays 0 and the
        // result is NaN (0/0).
        int nb = 0;
        double mean = 0.0;
        // Compute mean
        for (int j = 0; j < MSIZE; j++) {
            for (int i = 0; i < MSIZE; i++) {
                if (matrix[i][j] > 0.0) {
                    mean += matrix[i][j];
                    nb++;
                }
            }
        }
        return mean / nb;
    }

    /** F1 Haralick Second Angular Momentum (h) */
    private double getF1() {
        double h = 0.0;
        for (int j = 0; j < MSIZE; j++) for (int i = 0; i < MSIZE; i++) h += Math.pow(matrix[i][j], 2);
        return h;
    }

    /** F2 Haralick Contrast */
    private double getF2() {
        double contrast = 0.0;
        // Each cell is counted only for the n that equals |i-j|. The result equals the sum of
        // (i-j)^2 * p(i,j), the same value Inertie computes.
        for (int n = 0; n < MSIZE; n++) for (int j = 0; j < MSIZE; j++) for (int i = 0; i < MSIZE; i++) if (Math.abs(i - j) == n) contrast += Math.pow(n, 2) * matrix[i][j];
        return contrast;
    }

    /** F3 = Correlation */
    private double getF3() {
        // Compute mean and variance for marginal distributions
        int i; // X Index
        int j; // Y Index
        int md_size = MSIZE;
        double md_mean = 0;
        double md_var = 0;
        double summ;
        // Compute mean
        for (i = 0; i < md_size; i++) for (j = 0; j < md_size; j++) md_mean += i * matrix[i][j];
        // Compute variance
        for (i = 0; i < md_size; i++) for (j = 0; j < md_size; j++) md_var += matrix[i][j] * (i - md_mean) * (i - md_mean);
        // When the row marginal has no spread, correlation is undefined and 1 is returned in its
        // place.
        if (md_var <= 0) return 1;
        else {
            // Compute the Sum var1 * var2 * md_Matrix
            summ = 0;
            // Both the i and j terms are centered on the same md_mean, which is taken from the row
            // index. The matrix is symmetric, so sigma_x * sigma_y is md_var.
            for (j = 0; j < md_size; j++) for (i = 0; i < md_size; i++) summ += matrix[i][j] * (i - md_mean) * (j - md_mean);
            return summ / md_var;
        }
    }

    /** F4 = Variance */
    private double getF4(double mean) {
        double variance = 0.0;
        for (int j = 0; j < MSIZE; j++) for (int i = 0; i < MSIZE; i++) variance += Math.pow(i - mean, 2) * matrix[i][j];
        return variance;
    }

    /** F5 = Inverse Differences Momentum */
    private double getF5() {
        double invdiff = 0.0;
        double coef;
        for (int j = 0; j < MSIZE; j++) for (int i = 0; i < MSIZE; i++) {
            // The weight is 1 when i=j and falls as the difference grows, for example 0.5 for
            // |i-j|=1 and 0.2 for |i-j|=2.
            coef = (1.0 / (1 + Math.pow(i - j, 2)));
            invdiff += coef * matrix[i][j];
        }
        return invdiff;
    }

    /** F6 = Sum Average */
    private double getF6() {
        double sumavg = 0.0;
        // k runs over every possible i+j value, from 0 to 2*(MSIZE-1), which covers the whole pxy
        // array.
        for (int k = 0; k <= 2 * (MSIZE - 1); k++) sumavg += k * pxy[k];
        return sumavg;
    }

    /** F7 = Sum Variance */
    private double getF7(double f6) {
        double sumvar = 0.0;
        for (int k = 0; k <= 2 * (MSIZE - 1); k++) sumvar += Math.pow(k - f6, 2) * pxy[k];
        return sumvar;
    }

    /** F8 = Sum entropy */
    private double getF8() {
        double entropysrc = 0.0;
        // Zero bins are skipped, so the logarithm is never taken of zero.
        for (int k = 0; k <= 2 * (MSIZE - 1); k++) if (pxy[k] != 0) entropysrc += pxy[k] * Math.log(pxy[k]);
        return -entropysrc;
    }

    /** F9 = Entropy */
    private double getF9() {
        return HXY;
    }

    /** F10 = Differences Variance */
    private double getF10() {
        int k;
        double mean = 0.0;
        // k runs over every possible |i-j|, from 0 to MSIZE-1.
        for (k = 0; k < MSIZE; k++) mean += k * px_y[k];
        double var = 0.0;
        for (k = 0; k < MSIZE; k++) var += Math.pow(k - mean, 2) * px_y[k];
        return var;
    }

    /** F11 = Differences Entropy */
    private double getF11() {
        double entropydiff = 0.0;
        // This uses the same k range as F10, and zero bins are skipped before taking the
        // logarithm.
        for (int k = 0; k < MSIZE; k++) if (px_y[k] != 0) entropydiff += px_y[k] * Math.log(px_y[k]);
        return -entropydiff;
    }

    /** F12 = Information Measures of Correlation */
    private double getF12() {
        // If both HX and HY are 0, the denominator is 0 and the result is NaN or infinite.
        return ((HXY - HXY1) / Math.max(HX, HY));
    }

    /** F13 = Information Measures of Correlation */
    private double getF13() {
        // The abs keeps the exponent at or below 0, so the value under the root stays between 0
        // and 1.
        return Math.sqrt(1.0 - Math.exp(-2.0 * Math.abs(HXY2 - HXY)));
    }

    /** F15 = Homogeneity */
    private double Homogeneite() {
        double homogeneity = 0.0f;
        // This is the same idea as F5, but the weight is 1/(1+|i-j|), so |i-j|=1 gives 0.5.
        for (int j = 0; j < MSIZE; j++) for (int i = 0; i < MSIZE; i++) homogeneity += matrix[i][j] / (1 + Math.abs(i - j));
        return homogeneity;
    }

    /** F14 = Dissimilarity */
    private double Dissimilarite() {
        double dissimilarity = 0.0f;
        for (int j = 0; j < MSIZE; j++) for (int i = 0; i < MSIZE; i++) dissimilarity += matrix[i][j] * Math.abs(i - j);
        return dissimilarity;
    }

    /** F16 = Inertia */
    private double Inertie() {
        double inertie = 0.0f;
        for (int j = 0; j < MSIZE; j++) for (int i = 0; i < MSIZE; i++) inertie += matrix[i][j] * Math.pow((i - j), 2);
        return inertie;
    }

    @Override
    public double[] Features() {
        // This returns the internal array itself. The next Compute call overwrites its contents in
        // place.
        return features;
    }

    @Override
    public double Feature(int i) {
        return features[i];
    }

    @Override
    public String[] FeaturesNames() {
        // Each name gets the reducer class and its bin count as a suffix, so features computed
        // with different reducers keep distinct names. This needs a non-null reducer.
        String glr = reducer.getClass().getSimpleName();
        String[] names = new String[FeaturesNames.length];
        for (int i = 0; i < FeaturesNames.length; i++) {
            // The result has one name per feature, in the same order as the features array, for
            // example "Haralick_F2_Contrast_<Reducer>_<bins>".
            names[i] = FeaturesNames[i] + "_" + glr + "_" + reducer.Bins();
        }
        glr = null;
        return names;
    }

}
