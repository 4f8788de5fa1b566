/*
 * Combines gray-level orientation length zone matrices computed at a doubling series of level
 * counts into one weighted matrix, then derives sixteen texture features from it. Compute picks 8
 * or 16 passes from the image type and runs the shared glolzm once per level count n = 2, 4, ...,
 * GrayLevelMax. It adds each pass's matrix, scaled by its coefficient, into matrix, and narrower
 * passes are zero-padded. ComputeFeatures then totals matrix into Sum and fills Features, which
 * the accessors return. Settings come either as arguments or from the fields stored by Parameters,
 * which the four-argument Compute relies on.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.olzm;

import arrays.ArrayOperations;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import measures.hedgehop.Distance;

import morphology.StructuringElement;
import morphology.levelings.Leveling;

import processing.reducer.ColorReducer;

//weighted sum of glolzms computed at different gray-level resolutions...
public class MGlolzm implements ComputableFeatures {
    /**
     * Indexed like FeaturesNames. Each Compute overwrites these values, and Features() hands out
     * this same array.
     */
    private final double[] Features = new double[16];
    /**
     * Total mass of matrix, used as the divisor of every ratio feature. An all-zero matrix makes
     * those ratios 0/0 and gives NaN.
     */
    private double Sum = 0;
    private final String[] FeaturesNames = new String[]{"SLE", "LLE", "ONU", "SLNU", "LP", "SLSE", "LLSE", "SLLOE",
            "SLHOE", "LLLOE", "LLHOE", "BARYO", "BARYL", "VARO", "VARL", "ORIE"};

    /**
     * One instance is reused for every pass. After each FillMatrix call, its matrix field is read
     * as that pass's result.
     */
    private final GrayLevelOrientationLengthZoneMatrix glolzm = new GrayLevelOrientationLengthZoneMatrix();
    /**
     * Upper bound of the pass loop: 256 for byte images and 65536 for ushort ones.
     */
    private int GrayLevelMax = -1;
    private int nbLength = -1;
    private int nbOrientation = -1;
    /**
     * Width is the widest column count over all passes, and Height is the row count of the first
     * pass.
     */
    private int Width = -1;
    private int Height = -1;
    private boolean FixedSize = false;
    private double[][] matrix = null;
    /**
     * One weight per pass. Index nb belongs to level count n = 2^(nb+1), so index 0 weights n = 2.
     */
    private double[] Coefficients = null;
    private boolean UseAverageOrientation;
    private boolean UseGapToAO;
    private StructuringElement se = null;
    private ColorReducer reducer = null;
    private Leveling leveling = null;
    /**
     * Set only by Parameters and returned by ForbiddenValue(). Each Compute forwards its own
     * argument to FillMatrix instead.
     */
    private int ForbiddenValue = -1;
    private boolean EightConnex = true;

    @Override
    synchronized public void Kill() {
        throw new UnsupportedOperationException("Method not implemented (yet).");
    }

    public void Compute(BufferedImage image, BufferedImage mask, int nbLength, int nbOrientation, boolean FixedSize,
        boolean UseAverageOrientation, boolean UseGapToAO, ColorReducer reducer, Leveling leveling,
        int ForbiddenValue, boolean EightConnex, StructuringElement se, int nbCPU) {
        double[][][] m = null;
        int nbCoefs;
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                GrayLevelMax = 256;
                // An array of the right length is kept, whether it was set through
                // Coefficients(double[]) or left by an earlier call. Any other length is replaced
                // by Gaussian weights.
                if (Coefficients == null || Coefficients.length != 8) {
                    AllocCoefficients(8);
                }
                nbCoefs = Coefficients.length;
                if (nbCoefs != 8) {
                    throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): " + nbCoefs);
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                GrayLevelMax = 65536;
                if (Coefficients == null || Coefficients.length != 16) {
                    AllocCoefficients(16);
                }
                nbCoefs = Coefficients.length;
                if (nbCoefs != 16) {
                    throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY images): " + nbCoefs);
                }
                break;
            default:
                throw new IllegalArgumentException("Only gray level images supported.");
        }
        matrix = null;
        this.nbLength = nbLength;
        this.nbOrientation = nbOrientation;
        this.FixedSize = FixedSize;
        m = new double[nbCoefs][][];
        int n = 2;
        int i, j;
        Width = 0;
        int nb = 0;
        // With GrayLevelMax 256, n takes the eight values 2, 4, ..., 256, so nb ends at 8 and m is
        // exactly full. With 65536 there are sixteen values.
        while (n <= GrayLevelMax) {
            glolzm.FillMatrix(image, mask, n, nbLength, nbOrientation, FixedSize, UseAverageOrientation, UseGapToAO,
                reducer, leveling, ForbiddenValue, EightConnex, se, nbCPU);
            m[nb] = glolzm.matrix;
            // Passes may differ in column count. The widest one sets Width, and narrower ones
            // leave their missing columns at zero in the sum.
            if (Width < m[nb][0].length) {
                Width = m[nb][0].length;
            }
            n *= 2;
            nb++;
        }
        // Rows are read up to this first-pass Height in every pass, so each pass needs at least
        // that many rows.
        Height = m[0].length;
        matrix = new double[Height][Width];
        ArrayOperations.Fill(matrix, 0.0);
        int width;
        for (n = 0; n < nbCoefs; n++) {
            // Each pass is read only over its own width. For example, matrix[j][i] becomes the sum
            // of Coefficients[nb] * m[nb][j][i] over the passes that are at least i+1 columns
            // wide.
            width = m[n][0].length;
            for (j = 0; j < Height; j++) {
                for (i = 0; i < width; i++) {
                    matrix[j][i] += Coefficients[n] * m[n][j][i];
                }
            }
        }
        m = null;
        // Features are refreshed only once the whole weighted sum exists, since every one of them
        // depends on its total.
        ComputeFeatures();
    }

    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU) {
        // Uses the settings stored by Parameters. Until that is called, nbLength and nbOrientation
        // stay at -1 and reducer, leveling and se stay null.
        Compute(image, mask, nbLength, nbOrientation, FixedSize, UseAverageOrientation, UseGapToAO, reducer, leveling,
            ForbiddenValue, EightConnex, se, nbCPU);
    }

    /**
     * Builds the same weighted sum as the single-image form, but FillMatrix takes the whole list
     * per pass and each pass is added into matrix at once. The image type is read from the first
     * element only, so an empty list throws from get(0). The structuring element comes from the
     * field set by Parameters.
     */
    public void Compute(List<BufferedImage> images, int nbLength, int nbOrientation, boolean FixedSize,
        boolean UseAverageOrientation, boolean UseGapToAO, ColorReducer reducer, Leveling leveling,
        int ForbiddenValue, boolean EightConnex, Distance Montanary, int nbCPU) {
        double[][] m = null;
        int nbCoefs;
        switch (images.get(0).getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                GrayLevelMax = 256;
                if (Coefficients == null || Coefficients.length != 8) {
                    AllocCoefficients(8);
                }
                nbCoefs = Coefficients.length;
                if (nbCoefs != 8) {
                    throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): " + nbCoefs);
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                GrayLevelMax = 65536;
                if (Coefficients == null || Coefficients.length != 16) {
                    AllocCoefficients(16);
                }
                nbCoefs = Coefficients.length;
                if (nbCoefs != 16) {
                    throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY images): " + nbCoefs);
                }
                break;
            default:
                throw new IllegalArgumentException("Only gray level images are supported.");
        }
        matrix = null;
        this.nbLength = nbLength;
        this.nbOrientation = nbOrientation;
        this.FixedSize = FixedSize;
        int n = 2;
        int nb = 0;
        int i, width, j;
        while (n <= GrayLevelMax) {
            glolzm.FillMatrix(images, n, nbLength, nbOrientation, FixedSize, UseAverageOrientation, UseGapToAO,
                reducer, leveling, ForbiddenValue, EightConnex, se, nbCPU);
            m = glolzm.matrix;
            // As for a single image, the matrix has one row per orientation class, as every pass,
            // and its width is first set by the first, coarsest pass.
            if (matrix == null) {
                Width = m[0].length;
                Height = m.length;
                matrix = new double[Height][Width];
                ArrayOperations.Fill(matrix, 0.0);
            }
            // A finer pass may have more length columns: the matrix is widened to it, with zeros.
            if (Width < m[0].length) {
                Width = m[0].length;
                for (j = 0; j < Height; j++) {
                    // Arrays.copyOf pads each existing row with zeros and keeps the sums from
                    // earlier passes.
                    matrix[j] = Arrays.copyOf(matrix[j], Width);
                }
            }
            width = m[0].length;
            for (i = 0; i < width; i++) {
                for (j = 0; j < Height; j++) {
                    // Rows run up to Height, which is taken from the first pass, so each later
                    // pass needs at least that many rows.
                    matrix[j][i] += Coefficients[nb] * m[j][i];
                }
            }
            m = null;
            n *= 2;
            nb++;
        }
        ComputeFeatures();
    }

    @Override
    public void Compute(DV dv, int nbCPU) {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    @Override
    public int ForbiddenValue() {
        return ForbiddenValue;
    }

    /**
     * Default weights use sigma 2 and are centred on the middle pass with no shift.
     */
    private void AllocCoefficients(int size) {
        AllocCoefficients(size, 2.0, 0.0);
    }

    // Gaussian weights around the middle resolution, normalized to sum to 1
    private void AllocCoefficients(int size, double sigma, double decalage) {
        // For size 8, middle is 3.5 and the raw weights exp(-(3.5-x)^2/8) are about 0.216, 0.458,
        // 0.755 and 0.969, mirrored on the other side, summing to about 4.796. After normalising,
        // the two middle passes get about 0.202 each and the two end passes about 0.045. decalage
        // moves the centre by that many passes.
        double middle = ((size - 1) / 2.0) + decalage, val, sum, d2;
        int x;
        // An array of the right size is overwritten in place, so a reference obtained earlier from
        // Coefficients() sees the new weights.
        if (Coefficients == null || Coefficients.length != size) {
            Coefficients = null;
            Coefficients = new double[size];
        }
        sum = 0.0;
        for (x = 0; x < size; x++) {
            d2 = Math.pow(middle - x, 2) / (2.0 * Math.pow(sigma, 2));
            val = Math.exp(-d2);
            Coefficients[x] = val;
            sum += val;
        }
        for (x = 0; x < size; x++) {
            Coefficients[x] /= sum;
        }
    }

    /**
     * Sum must come first because every feature divides by it. BARYO and BARYL must precede VARO,
     * VARL and ORIE, which take their results as means.
     */
    private void ComputeFeatures() {
        Sum = 0;
        int x, y;
        for (y = 0; y < Height; y++) {
            for (x = 0; x < Width; x++) {
                Sum += matrix[y][x];
            }
        }
        Features[0] = SLE();
        Features[1] = LLE();
        Features[2] = ONU();
        Features[3] = SLNU();
        Features[4] = LP();
        Features[5] = SLSE();
        Features[6] = LLSE();
        Features[7] = SLLOE();
        Features[8] = SLHOE();
        Features[9] = LLLOE();
        Features[10] = LLHOE();
        Features[11] = BARYO();
        Features[12] = BARYL();
        Features[13] = VARO(Features[11]);
        Features[14] = VARL(Features[12]);
        Features[15] = ORIE(Features[11], Features[12]);
    }

    /**
     * Weights each cell by 1/(s+1)^2 on its one-based column. All mass in column 0 gives 1, and
     * all in column 1 gives 0.25.
     */
    private double SLE() {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                val += matrix[n][s] / Math.pow(s + 1, 2);
            }
        }
        return val / Sum;
    }

    /**
     * Multiplies by (s+1)^2 instead, so all mass in column 2 gives 9.
     */
    private double LLE() {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow(s + 1, 2);
            }
        }
        return val / Sum;
    }

    /**
     * Squares each row total. Mass spread equally over k rows gives Sum/k, and mass held in one
     * row gives Sum.
     */
    private double ONU() {
        double val = 0.0;
        int n, s;
        double v;
        for (n = 0; n < Height; n++) {
            v = 0;
            for (s = 0; s < Width; s++) {
                v += matrix[n][s];
            }
            val += v * v;
        }
        return val / Sum;
    }

    /**
     * Works like the row version, but squares column totals.
     */
    private double SLNU() {
        double val = 0, v;
        int n, s;
        for (s = 0; s < Width; s++) {
            v = 0;
            for (n = 0; n < Height; n++) {
                v += matrix[n][s];
            }
            val += v * v;
        }
        return val / Sum;
    }

    /**
     * Equals one over the mass-weighted mean one-based column, that is 1/BARYL. All mass in column
     * 2 gives 1/3.
     */
    private double LP() {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                val += (s + 1) * matrix[n][s];
            }
        }
        return Sum / val;
    }

    /**
     * Works like the column emphasis, but weights by 1/(n+1)^2 on the one-based row.
     */
    private double SLSE() {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                val += matrix[n][s] / Math.pow(n + 1, 2);
            }
        }
        return val / Sum;
    }

    /**
     * Multiplies by (n+1)^2 on the one-based row.
     */
    private double LLSE() {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow(n + 1, 2);
            }
        }
        return val / Sum;
    }

    /**
     * Divides by both squared one-based indices, so a cell in row 1, column 2 contributes its mass
     * divided by 36.
     */
    private double SLLOE() {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                val += matrix[n][s] / (Math.pow(n + 1, 2) * Math.pow(s + 1, 2));
            }
        }
        return val / Sum;
    }

    /**
     * Weight ((n+1)/(s+1))^2. The double cast avoids integer division, so row 0, column 1 weighs
     * 0.25 rather than 0.
     */
    private double SLHOE() {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow((double) (n + 1) / (s + 1), 2);
            }
        }
        return val / Sum;
    }

    /**
     * Uses the inverse ratio ((s+1)/(n+1))^2, which is large for long columns in low rows.
     */
    private double LLLOE() {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow((double) (s + 1) / (n + 1), 2);
            }
        }
        return val / Sum;
    }

    /**
     * Multiplies both squared one-based indices, so row 1, column 2 weighs 36.
     */
    private double LLHOE() {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow(n + 1, 2) * Math.pow(s + 1, 2);
            }
        }
        return val / Sum;
    }

    /**
     * Treats row index n as an angle of n degrees and averages unit vectors over cells with
     * positive mass. Each such cell counts once, whatever its mass. One positive cell in row 0 and
     * one in row 90 give the mean vector (0.5, 0.5), hence 45. With no positive cell, size is 0
     * and the result is NaN.
     */
    private double BARYO() {
        double Average;
        int size = 0;
        double sumx = 0.0, sumy = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                if (matrix[n][s] > 0) {
                    sumx += Math.cos(Math.toRadians(n));
                    sumy += Math.sin(Math.toRadians(n));
                    size++;
                }
            }
        }
        sumx /= size;
        sumy /= size;
        // The branches rebuild the full-circle angle from atan, giving degrees in (-180, 180]. A
        // sumx of 0 with positive sumy makes atan of infinity, giving 90.
        if (sumx >= 0 && sumy >= 0) {
            Average = Math.atan(sumy / sumx);
        } else if (sumx < 0 && sumy >= 0) {
            Average = Math.PI + Math.atan(sumy / sumx);
        } else if (sumx >= 0 && sumy < 0) {
            Average = Math.atan(sumy / sumx);
        } else {
            Average = Math.atan(sumy / sumx) - Math.PI;
        }
        return Math.toDegrees(Average);
    }

    /**
     * Mass-weighted mean of the one-based column.
     */
    private double BARYL() {
        double mean = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                mean += (s + 1) * matrix[n][s];
            }
        }
        return mean / Sum;
    }

    /**
     * Mass-weighted root mean square of the gap between each row angle and the mean, in radians.
     * Taking the minimum with 2π - d takes the shorter way round, so row 350 against a mean of -10
     * has a gap of 0.
     */
    private double VARO(double mean) {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                // The mean passed in is the value in degrees returned by the orientation mean,
                // so it is converted to radians like the row angles here.
                double d = Math.abs(Math.toRadians(n) - Math.toRadians(mean));
                val += Math.pow(Math.min(d, 2 * Math.PI - d), 2) * matrix[n][s];
            }
        }
        return Math.sqrt(val / Sum);
    }

    /**
     * Mass-weighted standard deviation of the one-based column. Half the mass in column 0 and half
     * in column 2 with mean 2 gives 1.
     */
    private double VARL(double mean) {
        double val = 0.0;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                // The mass is used as a weight on the squared deviation.
                val += Math.pow(s + 1 - mean, 2) * matrix[n][s];
            }
        }
        return Math.sqrt(val / Sum);
    }

    /**
     * Builds, from raw moments, the variance a of the one-based column, the variance c of the
     * one-based row, and twice their covariance b, centred with bs and the row mean bn.
     */
    private double ORIE(double bgl, double bs) {
        double m11 = 0.0, m02 = 0.0, m20 = 0.0, m01 = 0.0, m;
        int n, s;
        for (n = 0; n < Height; n++) {
            for (s = 0; s < Width; s++) {
                m = matrix[n][s];
                // Raw second moments over one-based row and column indices, later centred with the
                // mean row and the mean length.
                m11 += (double) (n + 1) * (s + 1) * m;
                m02 += Math.pow(n + 1, 2) * m;
                m01 += (n + 1) * m;
                m20 += Math.pow(s + 1, 2) * m;
            }
        }
        final double bn = m01 / Sum;
        final double a = m20 / Sum - bs * bs;
        final double b = 2 * (m11 / Sum - bn * bs);
        final double c = m02 / Sum - bn * bn;
        // Uses atan rather than atan2, so the result lies in [-π/4, π/4] radians. Equal variances
        // with nonzero b give ±π/4, and equal variances with b = 0 give NaN.
        return Math.atan(b / (a - c)) / 2;
    }

    @Override
    public void Parameters(Object... parameters) {
        // The ten values go in this order: nbLength, nbOrientation, FixedSize,
        // UseAverageOrientation, UseGapToAO, reducer, leveling, ForbiddenValue, EightConnex, se. A
        // wrong type throws ClassCastException, and a null in an Integer or Boolean slot throws
        // NullPointerException on unboxing.
        if (parameters.length != 10) {
            throw new IllegalArgumentException("10 parameters required.");
        }
        nbLength = (Integer) parameters[0];
        nbOrientation = (Integer) parameters[1];
        FixedSize = (Boolean) parameters[2];
        UseAverageOrientation = (Boolean) parameters[3];
        UseGapToAO = (Boolean) parameters[4];
        reducer = (ColorReducer) parameters[5];
        leveling = (Leveling) parameters[6];
        ForbiddenValue = (Integer) parameters[7];
        EightConnex = (Boolean) parameters[8];
        se = (StructuringElement) parameters[9];
    }

    @Override
    public double[] Features() {
        // Returns the live array, which the next Compute overwrites.
        return Features;
    }

    @Override
    public double Feature(int i) {
        // i must lie in 0 to 15.
        return Features[i];
    }

    @Override
    public String[] FeaturesNames() {
        return FeaturesNames;
    }

    public void Coefficients(double[] Coefficients) {
        // Stores a copy, so later edits to the caller's array have no effect, and a null argument
        // throws NullPointerException. A length other than 8 for byte images or 16 for ushort
        // images is replaced by Gaussian weights at the next Compute.
        this.Coefficients = Arrays.copyOf(Coefficients, Coefficients.length);
    }

    public double[] Coefficients() {
        // Returns the internal array itself, so writes to it change the weights used by the next
        // Compute.
        return Coefficients;
    }
}
