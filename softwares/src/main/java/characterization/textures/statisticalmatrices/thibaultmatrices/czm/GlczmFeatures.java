/*
 * Turns one gray-level image, or a stack of them, into thirteen texture numbers read from a
 * gray-level zone cooccurrence matrix. Each Compute call fills the inherited matrix through
 * FillMatrix, then ComputeFeatures totals every cell into Sum and derives each feature from matrix
 * and Sum. Each feature is stored in Features at the index of its name in FeaturesNames.
 * ComputeFromStack repeats this per image and replaces Features with the per-feature average,
 * skipping NaN results. Features and Sum are overwritten on each call, so the numbers for one
 * image are lost once the next is computed.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.czm;

import characterization.ComputableFeatures;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;

import measures.cclh.ConnectedComponentLabeling;

import processing.reducer.ColorReducer;

/**
 * matrix filling and features computing in same time.
 *
 */
public class GlczmFeatures extends GrayLevelCooccurrenceZoneMatrix implements ComputableFeatures {

    /**
     * texture features
     */
    private final double[] Features = new double[13];
    /**
     * Total of all matrix cells; every feature divides by it except SP, where it is the numerator,
     * so it must be rebuilt before any feature method runs.
     */
    private double Sum = 0d;

    /**
     * The name at index i labels Features[i], in the order ComputeFeatures writes them.
     */
    private final String[] FeaturesNames = {
        "SRE", "LRE", "GLNU", "RLNU", "RP", "LGLRE", "HGLRE", "SRLGLE", "SRHLGE", "LRLGLE", "LRHGLE", "VAR1", "VAR2"
    };

    public GlczmFeatures(int nbNiveauxGris) {
        super(nbNiveauxGris);
    }

    public void Compute(BufferedImage image, ColorReducer reducer, int ForbiddenValue, boolean EightConnex) {
        if (!ImageTools.isGrayLevel(image)) {
            throw new IllegalArgumentException("Only gray level images supported.");
        }

        // The matrix must be filled first, since ComputeFeatures reads matrix and rebuilds Sum
        // from it.
        FillMatrix(image, reducer, ForbiddenValue, EightConnex);
        ComputeFeatures();
    }

    public void Compute(BufferedImage ImageReduced, ConnectedComponentLabeling Ccl, boolean EightConnex) {
        // The FillMatrix overload used here does not check the image type, so this is the only
        // gray-level check on this path.
        if (!ImageTools.isGrayLevel(ImageReduced)) {
            throw new IllegalArgumentException("Only gray level images supported.");
        }

        FillMatrix(ImageReduced, Ccl, EightConnex);
        ComputeFeatures();
    }
    
    private void ComputeFeatures() {
        // Reset so the total from an earlier image is not carried over; an all-zero matrix leaves
        // Sum at 0, and each feature then becomes 0/0, which is NaN.
        Sum = 0d;
        for (int y = 0; y < nbGrayLevel; y++) {
            for (int x = 0; x < nbGrayLevel; x++) {
                Sum += matrix[y][x];
            }
        }
        Features[0] = SSE();
        Features[1] = LSE();
        Features[2] = GLNU();
        Features[3] = SLNU();
        Features[4] = SP();

        Features[5] = LGLSE();
        Features[6] = HGLSE();

        Features[7] = SSLGLE();
        Features[8] = SSHGLE();
        Features[9] = LSLGLE();
        Features[10] = LSHGLE();

        Features[11] = VAR1();
        Features[12] = VAR2();
    }

    public void ComputeFromStack(BufferedImage[] images, ColorReducer reducer, int ForbiddenValue, boolean EightConnex) {
        // Features is overwritten by every Compute call, so per-feature totals and NaN counts are
        // kept here and written back only after the last image.
        int[] nbNan = new int[Features.length];
        double[] sum = new double[Features.length];

        for (int i = 0; i < images.length; i++) {
            Compute(images[i], reducer, ForbiddenValue, EightConnex);
            for (int j = 0; j < sum.length; j++) {
                if (Double.isNaN(Features[j])) {
                    nbNan[j]++;
                } else {
                    sum[j] += Features[j];
                }
            }
        }
        for (int j = 0; j < sum.length; j++) {
            // Average over the images that gave a number: values 2, NaN and 4 give 6 / (3 - 1) =
            // 3. If every image gives NaN, or the stack is empty, this is 0/0 and the feature is
            // NaN.
            Features[j] = sum[j] / (images.length - nbNan[j]);
        }
        sum = null;
        nbNan = null;
    }

    /**
     * Short Zone Emphasis
     *
     * @return SZE
     */
    private double SSE() {
        // Each cell is divided by the square of its second index plus one: matrix[0][1] = 4 adds 4
        // / 2^2 = 1, so low second indices dominate.
        double val = 0d;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < nbGrayLevel; s++) {
                val += matrix[n][s] / Math.pow(s + 1, 2);
            }
        }
        return val / Sum;
    }

    /**
     * Large Zone emphasis
     *
     * @return LZE
     */
    private double LSE() {
        double val = 0d;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < nbGrayLevel; s++) {
                // Same weight as SSE but multiplied, so high second indices dominate: matrix[0][3]
                // = 1 adds 16.
                val += matrix[n][s] * Math.pow(s + 1, 2);
            }
        }
        return val / Sum;
    }

    /**
     * Gray Level NU
     *
     * @return GLN
     */
    private double GLNU() {
        double val = 0d;
        // Each row total, over all pairs whose first index is n, is squared before summing, so a
        // matrix concentrated in few rows scores higher.
        for (int n = 0; n < nbGrayLevel; n++) {
            double v = 0d;
            for (int s = 0; s < nbGrayLevel; s++) {
                v += matrix[n][s];
            }
            val += v * v;
        }
        return val / Sum;
    }

    /**
     * Zone Size NU
     *
     * @return ZSN
     */
    private double SLNU() {
        double val = 0d;
        // Same as GLNU but squares column totals, grouping by the second index.
        for (int s = 0; s < nbGrayLevel; s++) {
            double v = 0d;
            for (int n = 0; n < nbGrayLevel; n++) {
                v += matrix[n][s];
            }
            val += v * v;
        }
        return val / Sum;
    }

    /**
     * Zone Percentage
     *
     * @return ZP = sum sum p(i, j) / sum sum ((j + 1) * p(i, j))
     */
    private double SP() {
        // Sum over the (s + 1)-weighted total: a matrix whose only non-zero cell is matrix[0][1] =
        // 4 gives 4 / (2 * 4) = 0.5. Since each weight is at least 1 and the cells are counts, the
        // result is at most 1.
        double val = 0d;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < nbGrayLevel; s++) {
                val += (s + 1) * matrix[n][s];
            }
        }
        return Sum / val;
    }

    /**
     * Low Gray-Level Run Emphasis
     *
     * @return LGRE
     */
    private double LGLSE() {
        // Weighting by the first index instead: matrix[3][0] = 1 adds 1 / 16, so high first
        // indices are damped.
        double val = 0d;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < nbGrayLevel; s++) {
                val += matrix[n][s] / Math.pow(n + 1, 2);
            }
        }
        return val / Sum;
    }

    /**
     * High Gray-Level Run Emphasis
     *
     * @return HGRE
     */
    private double HGLSE() {
        double val = 0d;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < nbGrayLevel; s++) {
                val += matrix[n][s] * Math.pow(n + 1, 2);
            }
        }
        return val / Sum;
    }

    /**
     * Short Run Low Gray-Level Emphasis
     *
     * @return SRLGLE
     */
    private double SSLGLE() {
        // Both indices damp the cell: matrix[1][1] = 8 adds 8 / (4 * 4) = 0.5.
        double val = 0d;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < nbGrayLevel; s++) {
                val += matrix[n][s] / (Math.pow(n + 1, 2) * Math.pow(s + 1, 2));
            }
        }
        return val / Sum;
    }

    /**
     * Short Run High Gray-Level Emphasis
     *
     * @return SRHGLE
     */
    private double SSHGLE() {
        double val = 0d;
        for (int n = 0; n < nbGrayLevel; n++) {
            // This loop and the next two start at s = 0, so column 0 contributes here,
            // as in SSLGLE.
            for (int s = 0; s < nbGrayLevel; s++) {
                // Ratio weight: matrix[3][1] = 1 adds (4 / 2)^2 = 4; the double cast keeps the
                // division from truncating to an integer.
                val += matrix[n][s] * Math.pow((double) (n + 1) / (s + 1), 2);
            }
        }
        return val / Sum;
    }

    /**
     * Long Run Low Gray-Level Emphasis
     *
     * @return LRLGLE
     */
    private double LSLGLE() {
        double val = 0d;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < nbGrayLevel; s++) {
                // Inverse ratio of SSHGLE: matrix[3][1] = 1 adds (2 / 4)^2 = 0.25.
                val += matrix[n][s] * Math.pow((double) (s + 1) / (n + 1), 2);
            }
        }
        return val / Sum;
    }

    /**
     * Long Run High Gray-Level Emphasis
     *
     * @return LRHGLE
     */
    private double LSHGLE() {
        double val = 0d;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < nbGrayLevel; s++) {
                // Both weights multiply: matrix[1][2] = 1 adds 4 * 9 = 36.
                val += matrix[n][s] * Math.pow(n + 1, 2) * Math.pow(s + 1, 2);
            }
        }
        return val / Sum;
    }

    /**
     * Spread along the first index
     *
     * @return sqrt(sum sum (p(i, j) * (i - mean)^2) / sum sum p(i, j))
     */
    private double VAR1() {
        // The mean and spread use the bare index n, not n + 1 as the emphasis features do; rows 0
        // and 2 holding 2 each give mean 1 and a result of sqrt(4 / 4) = 1.
        double mean = 0d;
        double val = 0d;
        int n;
        for (n = 0; n < nbGrayLevel; n++) {
            for (int l = 0; l < nbGrayLevel; l++) {
                mean += n * matrix[n][l];
            }
        }
        mean /= Sum;
        for (n = 0; n < nbGrayLevel; n++) {
            for (int l = 0; l < nbGrayLevel; l++) {
                // The squared deviation of n from the mean is weighted by the cell value.
                val += matrix[n][l] * Math.pow(n - mean, 2);
            }
        }
        return Math.sqrt(val / Sum);
    }

    /**
     * Spread along the second index
     *
     * @return sqrt(sum sum (p(i, j) * (j - mean)^2) / sum sum p(i, j))
     */
    private double VAR2() {
        double mean = 0d;
        double val = 0d;
        int n;
        for (n = 0; n < nbGrayLevel; n++) {
            for (int l = 0; l < nbGrayLevel; l++) {
                // Weighted mean of the column index l; the second pass then squares each column's
                // distance from it.
                mean += l * matrix[n][l];
            }
        }
        mean /= Sum;
        for (n = 0; n < nbGrayLevel; n++) {
            for (int l = 0; l < nbGrayLevel; l++) {
                val += matrix[n][l] * Math.pow(l - mean, 2);
            }
        }
        return Math.sqrt(val / Sum);
    }


    @Override
    public double[] Features() {
        // Returns the field itself, so values a caller holds change on the next Compute.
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

    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU) {
        throw new Error("Method not yet implemented.");
    }

    @Override
    public void Compute(DV dv, int nbCPU) {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    @Override
    public synchronized void Kill() {
    }

    @Override
    public void Parameters(Object... parameters) {
    }
}
