/*
 * Builds one combined texture matrix from a gray-level image or volume and derives 16 statistics
 * from it. For each power-of-two level count from 2 up to the full gray range, the shared
 * GrayLevelDistanceZoneMatrix fills a reduced matrix. Each reduced matrix is stretched over every
 * gray level and added in, scaled by a Gaussian weight from Coefficients. ComputeFeatures then
 * fills Features from the resulting matrix, Width and Sum. The short Compute overloads use the
 * fields stored by Parameters, so Parameters must be called before them.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.dzm;

import arrays.ArrayArithmetic;
import arrays.ArrayOperations;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.reducer.ColorReducer;

public class MultiDZM implements ComputableFeatures {

    /**
     * One instance is reused for every level; after each FillMatrix call its matrix field is read
     * as that level's result.
     */
    protected GrayLevelDistanceZoneMatrix gldzm = new GrayLevelDistanceZoneMatrix();
    /**
     * Set by Compute to 256 or 65536; it is both the row count of matrix and the top of the 2, 4,
     * 8, ... level sequence.
     */
    protected int GrayLevelMax = -1;
    protected int nbDistances = -1;
    /**
     * Column count of matrix, equal to the widest of the per-level matrices.
     */
    protected int Width = -1;
    protected boolean FixedSize = false;
    protected boolean centroid = true;
    protected double[][] matrix = null;
    /**
     * One weight per level: index 0 belongs to 2 levels, index 1 to 4 levels, and so on.
     */
    protected double[] Coefficients = null;
    /**
     * se is used for images and se3 for volumes; Parameters sets whichever kind it is given.
     */
    protected StructuringElement se = null;
    protected StructuringElement3D se3 = null;
    protected ColorReducer reducer = null;
    protected int ForbiddenValue = -1;
    protected boolean EightConnex = true;


    @Override
    public synchronized void Kill() {
        // Once gldzm is null, a later Compute fails on gldzm.FillMatrix, so the instance cannot be
        // reused after this call.
        gldzm.Kill();
        gldzm = null;

        Coefficients = null;
        Features = null;

        Arrays.fill(matrix, null);

        matrix = null;
        reducer = null;
    }


    // images,
    //**************************************************************************************************************************************************
    public void Compute(BufferedImage image, BufferedImage mask, int nbDistances, StructuringElement se, boolean centroid, boolean FixedSize, ColorReducer reducer, int ForbiddenValue, boolean EightConnex, int nbCPU) {
        int nbCoefs;
        // The level count is the exponent of the gray range: 256 = 2^8 gives 8 levels and 65536 =
        // 2^16 gives 16, one coefficient each.
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                GrayLevelMax = 256;
                // Coefficients are rebuilt only when the length is wrong, so weights set earlier
                // by AllocCoefficients(size, sigma, offset) with the right size are kept.
                if ((Coefficients == null) || (Coefficients.length != 8)) {
                    AllocCoefficients(8);
                }
                nbCoefs = Coefficients.length;
                if (nbCoefs != 8) {
                    throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): " + nbCoefs);
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                GrayLevelMax = 65536;
                if ((Coefficients == null) || (Coefficients.length != 16)) {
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

        this.nbDistances = nbDistances;
        this.FixedSize = FixedSize;

        // One reduced matrix per level, indexed like Coefficients.
        double[][][] m = new double[nbCoefs][][];

        matrix = null;
        // For 256 gray levels n runs 2, 4, ..., 256 and nb runs 0 to 7, exactly filling the 8
        // slots of m.
        int n = 2, nb = 0;
        while (n <= GrayLevelMax) {
            gldzm.FillMatrix(image, mask, n, nbDistances, se, centroid, FixedSize, reducer, ForbiddenValue, EightConnex, nbCPU);
            m[nb] = gldzm.matrix;
            n *= 2;
            nb++;
        }

        // Matrices can differ in column count; narrower ones later add only into the leading
        // columns of matrix.
        Width = 0;
        for (int n1 = 0; n1 < nbCoefs; n1++) {
            if (Width < m[n1][0].length) {
                Width = m[n1][0].length;
            }
        }

        matrix = new double[GrayLevelMax][Width];
        ArrayOperations.Fill(matrix, 0.0);
        // Spread each reduced-level matrix over the full gray range, weighted by its coefficient
        int n1 = 2;
        int nb1 = 0;
        while (n1 <= GrayLevelMax) {
            // Each reduced row y covers step full gray levels. For 256 levels and n1 = 2, step is
            // 128: row 0 feeds rows 0 to 127 and row 1 feeds rows 128 to 255. At n1 = 256, step is
            // 1 and rows map one to one.
            int step = GrayLevelMax / n1;
            int width = m[nb1][0].length;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < n1; y++) {
                    for (int i = 0; i < step; i++) {
                        matrix[step * y + i][x] += Coefficients[nb1] * m[nb1][y][x];
                    }
                }
            }
            n1 *= 2;
            nb1++;
        }

        m = null;

        // Reads matrix, Width and GrayLevelMax as just set above, so it must run last.
        ComputeFeatures();
    }


    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU) {
        // Uses the stored fields. Before Parameters runs, nbDistances is -1 and se is null.
        Compute(image, mask, nbDistances, se, centroid, FixedSize, reducer, ForbiddenValue, EightConnex, nbCPU);
    }


    // volumes
    // *************************************************************************************************************************************************
    public void Compute(DV source, int nbDistances, StructuringElement3D se, boolean centroid, boolean FixedSize, ColorReducer reducer, int ForbiddenValue, boolean EightConnex, int nbCPU) {
        double[][][] m = null;
        int nbCoefs;
        // The volume path mirrors the image path: a short volume is treated like a 16-bit image,
        // with 65536 levels and 16 coefficients.
        switch (source.Type) {
            case DV.TYPE_BYTE_GRAY:
                GrayLevelMax = 256;
                if ((Coefficients == null) || (Coefficients.length != 8)) {
                    AllocCoefficients(8);
                }
                nbCoefs = Coefficients.length;
                if (nbCoefs != 8) {
                    throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY volumes): " + nbCoefs);
                }
                break;
            case DV.TYPE_SHORT_GRAY:
                GrayLevelMax = 65536;
                if ((Coefficients == null) || (Coefficients.length != 16)) {
                    AllocCoefficients(16);
                }
                nbCoefs = Coefficients.length;
                if (nbCoefs != 16) {
                    throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY volumes): " + nbCoefs);
                }
                break;
            default:
                throw new IllegalArgumentException("Only gray level volumess supported.");
        }

        matrix = null;

        this.nbDistances = nbDistances;
        this.FixedSize = FixedSize;

        m = new double[nbCoefs][][];

        matrix = null;
        int n = 2, nb = 0;
        while (n <= GrayLevelMax) {
            // The same level loop as for images, but using the 3D structuring element and no mask.
            gldzm.FillMatrix(source, n, nbDistances, se, centroid, FixedSize, reducer, ForbiddenValue, EightConnex, nbCPU);
            m[nb] = gldzm.matrix;
            n *= 2;
            nb++;
        }

        Width = 0;
        for (int n1 = 0; n1 < nbCoefs; n1++) {
            if (Width < m[n1][0].length) {
                Width = m[n1][0].length;
            }
        }

        matrix = new double[GrayLevelMax][Width];
        ArrayOperations.Fill(matrix, 0.0);
        // Spread each reduced-level matrix over the full gray range, weighted by its coefficient
        int n1 = 2;
        int nb1 = 0;
        while (n1 <= GrayLevelMax) {
            int step = GrayLevelMax / n1;
            int width = m[nb1][0].length;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < n1; y++) {
                    for (int i = 0; i < step; i++) {
                        matrix[step * y + i][x] += Coefficients[nb1] * m[nb1][y][x];
                    }
                }
            }
            n1 *= 2;
            nb1++;
        }

        m = null;

        ComputeFeatures();
    }


    @Override
    public void Compute(DV source, int nbCPU) {
        // The image path uses se, while this one uses se3.
        Compute(source, nbDistances, se3, centroid, FixedSize, reducer, ForbiddenValue, EightConnex, nbCPU);
    }

    @Override
    public int ForbiddenValue() {
        return ForbiddenValue;
    }

    /**
     * Allocates coefficients for weighting. Sigma = 2 and offset = 0 by
     * default.
     *
     * @param size The number of coefficients
     */
    public void AllocCoefficients(int size) {
        AllocCoefficients(size, 2.0, 0.0);
    }


    /**
     * Allocates coefficients for weighting. sigma and an offset can be provided too.
     *
     * @param size
     * @param sigma
     * @param decalage
     */
    public void AllocCoefficients(int size, double sigma, double decalage) {
        // The Gaussian peak sits at the centre index, shifted by decalage. For size 8 and no
        // offset, middle is 3.5.
        double middle = ((double) (size - 1)) / 2.0 + decalage;

        // An existing array of the right size is overwritten in place, not replaced.
        if ((Coefficients == null) || (Coefficients.length != size)) {
            Coefficients = null;
            Coefficients = new double[size];
        }

        double sum = 0.0;
        for (int x = 0; x < size; x++) {
            // With size 8, sigma 2 and middle 3.5, indices 3 and 4 get exp(-0.25/8) ≈ 0.969, while
            // indices 0 and 7 get exp(-12.25/8) ≈ 0.216.
            double d2 = ((middle - x) * (middle - x)) / (2 * sigma * sigma);
            double val = Math.exp(-d2);

            Coefficients[x] = val;
            sum += val;
        }

        // Dividing by the total makes the weights sum to 1, so the combined matrix keeps the scale
        // of a single level's matrix.
        ArrayArithmetic.Divide(Coefficients, sum, Coefficients);
    }


    // Features,
    //**************************************************************************************************************************************************
    private double[] Features = new double[16];
    /**
     * Total of all cells of matrix. Every feature divides by it, so an all-zero matrix gives NaN
     * or infinite features.
     */
    private double Sum = 0;

    private final String[] FeaturesNames = {
            "MultiDZM_SDE",
            "MultiDZM_HDE",
            "MultiDZM_LGDE",
            "MultiDZM_HGZE",
            "MultiDZM_SDLGE",
            "MultiDZM_SDHGE",
            "MultiDZM_HDLGE",
            "MultiDZM_HDHGE",
            "MultiDZM_GLNU",
            "MultiDZM_DZNU",
            "MultiDZM_DPC",
            "MultiDZM_BARYGL",
            "MultiDZM_BARYD",
            "MultiDZM_VARGL",
            "MultiDZM_VARD",
            "MultiDZM_ORIE",
    };


    private void ComputeFeatures() {
        // Sum must be computed before any feature, since each one normalises by it.
        Sum = 0;
        for (int y = 0; y < GrayLevelMax; y++) {
            for (int x = 0; x < Width; x++) {
                Sum += matrix[y][x];
            }
        }

        Features[0] = SDE();
        Features[1] = HDE();
        Features[2] = LGDE();
        Features[3] = HGDE();
        Features[4] = SDLGE();
        Features[5] = SDHGE();
        Features[6] = HDLGE();
        Features[7] = HDHGE();
        Features[8] = GLNU();
        Features[9] = DZNU();
        Features[10] = DPC();
        Features[11] = BARYGL();
        Features[12] = BARYD();
        // The two spreads and the orientation take the means from indices 11 and 12, so those must
        // be computed first.
        Features[13] = VARGL(Features[11]);
        Features[14] = VARD(Features[12]);
        Features[15] = ORIE(Features[11], Features[12]);
    }


    private double SDE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                // Weights each cell by 1/(s+1)^2 using the 1-based column index, so the first
                // columns dominate.
                val += matrix[n][s] / Math.pow(s + 1, 2);
            }
        }
        return val / Sum;
    }


    private double HDE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                // The opposite of SDE: weights each cell by (s+1)^2, favouring far columns.
                val += matrix[n][s] * Math.pow(s + 1, 2);
            }
        }
        return val / Sum;
    }


    private double LGDE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                // The same weighting as SDE, but applied to the 1-based row index n+1 instead of
                // the column.
                val += matrix[n][s] / Math.pow(n + 1, 2);
            }
        }
        return val / Sum;
    }


    private double HGDE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow(n + 1, 2);
            }
        }
        return val / Sum;
    }


    private double SDLGE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                // Both factors divide, so only cells near the top-left corner contribute much;
                // SDHGE, HDLGE and HDHGE flip one or both factors.
                val += matrix[n][s] / (Math.pow(n + 1, 2) * Math.pow(s + 1, 2));
            }
        }
        return val / Sum;
    }


    private double SDHGE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow(((double) (n + 1)) / (s + 1), 2);
            }
        }
        return val / Sum;
    }


    private double HDLGE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow(((double) (s + 1)) / (n + 1), 2);
            }
        }
        return val / Sum;
    }


    private double HDHGE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow(n + 1, 2) * Math.pow(s + 1, 2);
            }
        }
        return val / Sum;
    }


    /**
     * Squares each row total before summing, so the value grows when the mass sits in few rows.
     */
    private double GLNU() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            double v = 0;
            for (int s = 0; s < Width; s++) {
                v += matrix[n][s];
            }
            val += v * v;
        }
        return val / Sum;
    }


    /**
     * The column counterpart of GLNU: squared column totals over Sum.
     */
    private double DZNU() {
        double val = 0;
        for (int s = 0; s < Width; s++) {
            double v = 0;
            for (int n = 0; n < GrayLevelMax; n++) {
                v += matrix[n][s];
            }
            val += v * v;
        }
        return val / Sum;
    }


    /**
     * Has the same weighted column sum as BARYD but returns Sum divided by it, so DPC equals
     * 1/BARYD.
     */
    private double DPC() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                val += (s + 1) * matrix[n][s];
            }
        }
        return Sum / val;
    }


    /**
     * Mean row position, counted from 1, with cells as weights.
     */
    private double BARYGL() {
        double mean = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                mean += (n + 1) * matrix[n][s];
            }
        }
        return mean / Sum;
    }


    private double BARYD() {
        double mean = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                mean += (s + 1) * matrix[n][s];
            }
        }
        return mean / Sum;
    }


    private double VARGL(double mean) {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                // The squared deviation of n+1 from the mean is weighted by the cell value, and
                // the square root of the normalised sum is returned.
                val += matrix[n][s] * Math.pow((n + 1) - mean, 2);
            }
        }
        return Math.sqrt(val / Sum);
    }


    private double VARD(double mean) {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                // Spread of the 1-based column index around the BARYD mean, returned as a standard
                // deviation like VARGL.
                val += matrix[n][s] * Math.pow((s + 1) - mean, 2);
            }
        }
        return Math.sqrt(val / Sum);
    }


    private double ORIE(double bgl, double bs) {
        double m11 = 0, m02 = 0, m20 = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                double m = matrix[n][s];
                m11 += (double) (n + 1) * (s + 1) * m;
                m02 += Math.pow(n + 1, 2) * m;
                m20 += Math.pow(s + 1, 2) * m;
            }
        }
        // a and c are the column and row variances, and b is twice their covariance, each obtained
        // as a raw moment minus the product of the means.
        double a = (m20 / Sum) - (bs * bs);
        double b = 2 * ((m11 / Sum) - (bgl * bs));
        double c = (m02 / Sum) - (bgl * bgl);


        // This is half the arctangent of the covariance ratio, so the result lies between -pi/4
        // and pi/4 radians.
        return (Math.atan(b / (a - c)) / 2);
    }


    @Override
    public double[] Features() {
        // Returns the live array, so a later Compute overwrites values a caller still holds.
        return Features;
    }


    @Override
    public double Feature(int i) {
        return Features[i];
    }


    @Override
    public String[] FeaturesNames() {
        return FeaturesNames;
    }


    @Override public void Parameters(Object... parameters) {
        if (parameters.length != 7) {
            throw new IllegalArgumentException("Exactly 7 parameters are required.");
        }

        // The values are cast in fixed order, so an item of the wrong type throws
        // ClassCastException, and a null for an Integer or Boolean slot throws on unboxing.
        nbDistances = ((Integer) parameters[0]);

        // Only the matching structuring element field is replaced; the field of the other
        // dimension keeps its old value.
        if (parameters[1] instanceof StructuringElement) {
            se = ((StructuringElement) parameters[1]);
        } else if (parameters[1] instanceof StructuringElement3D) {
            se3 = ((StructuringElement3D) parameters[1]);
        } else {
            throw new IllegalArgumentException("The second parameter is not ");
        }

        centroid = ((Boolean) parameters[2]);
        FixedSize = ((Boolean) parameters[3]);
        reducer = ((ColorReducer) parameters[4]);
        ForbiddenValue = ((Integer) parameters[5]);
        EightConnex = ((Boolean) parameters[6]);
    }
}
