/*
 * Derives sixteen texture features from the inherited matrix, whose rows are gray levels
 * (nbGrayLevel of them) and whose columns are distances (Width of them). Each Compute overload
 * fills that matrix with FillMatrix from a 2D image and mask, from a gray image with a ready
 * labeling, or from a DV volume, then calls ComputeFeatures. ComputeFeatures first totals the
 * matrix into Sum and then stores each feature at the index of its name in FeaturesNames. The last
 * three features reuse the two barycenters computed just before them, so that order must be kept.
 * ComputeFromStack runs the 2D path on each slice and averages every feature over the slices where
 * it is not NaN.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.dzm;

import characterization.ComputableFeatures;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;

import measures.cclh.ConnectedComponentLabeling;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.reducer.ColorReducer;

public class DZMfeatures extends GrayLevelDistanceZoneMatrix implements ComputableFeatures {
    /**
     * Written in place by every compute call; Features() hands out this same array, so a caller's
     * reference sees the values change on the next compute.
     */
    private double[] Features = new double[16];
    /**
     * Total weight of all cells and the shared denominator of every feature; an all-zero matrix
     * makes the ratios 0/0, so they come out NaN.
     */
    private double Sum = 0;
    private String[] FeaturesNames = {"DZM_SDE", "DZM_HDE", "DZM_LGDE", "DZM_HGZE", "DZM_SDLGE", "DZM_SDHGE", "DZM_HDLGE", "DZM_HDHGE", "DZM_GLNU", "DZM_DZNU", "DZM_DPC", "DZM_BARYGL", "DZM_BARYD", "DZM_VARGL", "DZM_VARD", "DZM_ORIE"};

    public DZMfeatures() {
    }

    @Override
    public synchronized void Kill() {
        super.Kill();
        // After this, any compute or accessor call dereferences a null array and throws
        // NullPointerException.
        FeaturesNames = null;
        Features = null;
    }

    public void Compute(BufferedImage image, BufferedImage mask,
            int nbGrayLevel, int nbDistances, StructuringElement se, boolean centroid, boolean FixedSize,
            ColorReducer reducer, int ForbiddenValue, boolean EightConnex, int nbCPU) {
        FillMatrix(image, mask, nbGrayLevel, nbDistances, se, centroid, FixedSize, reducer, ForbiddenValue, EightConnex, nbCPU);
        ComputeFeatures();
    }

    public void Compute(BufferedImage ImageReduced, ConnectedComponentLabeling Ccl) {
        // Only the gray-level check is done here, because the labeling is supplied by the caller
        // rather than built from the image.
        if (!ImageTools.isGrayLevel(ImageReduced)) {
            throw new IllegalArgumentException("Only gray level images supported.");
        }
        FillMatrix(ImageReduced, Ccl);
        ComputeFeatures();
    }

    @Override
    public void Compute(BufferedImage image,
            BufferedImage MaskImage, int ForbiddenValue, int nbCPU) {
        // The settings come from inherited fields rather than parameters, so they must be set
        // before this overload is used.
        Compute(image, MaskImage, nbGrayLevel, nbDistances, se, centroid, FixedSize,
                reducer, ForbiddenValue, EightConnex, nbCPU);
        ComputeFeatures();
    }

    public void Compute(DV source, int nbGrayLevel, int nbDistances, StructuringElement3D se, boolean centroid, boolean FixedSize, ColorReducer reducer, int ForbiddenValue, boolean EightConnex, int nbCPU) {
        FillMatrix(source, nbGrayLevel, nbDistances, se, centroid, FixedSize, reducer, ForbiddenValue, EightConnex, nbCPU);
        ComputeFeatures();
    }

    @Override
    public void Compute(DV source, int nbCPU) {
        // Same as the 2D variant but with the 3D structuring element se3 held in an inherited
        // field.
        Compute(source, nbGrayLevel, nbDistances, se3, centroid, FixedSize, reducer, ForbiddenValue, EightConnex, nbCPU);
        ComputeFeatures();
    }

    private void ComputeFeatures() {
        Sum = 0;
        // Cells beyond nbGrayLevel rows or Width columns are never read, here or in any feature
        // below.
        for (int y = 0; y < nbGrayLevel; y++) {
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
        // VARGL, VARD and ORIE take the barycenters from slots 11 and 12, so those slots must
        // already be filled.
        Features[13] = VARGL(Features[11]);
        Features[14] = VARD(Features[12]);
        Features[15] = ORIE(Features[11], Features[12]);
    }

    public void ComputeFromStack(BufferedImage[] images,
            BufferedImage[] MaskImages,
            int nbGrayLevel, int nbDistances, StructuringElement se, boolean centroid, boolean FixedSize, ColorReducer reducer, int ForbiddenValue, boolean EightConnex, int nbCPU) {
        // Counts, per feature, how many slices produced NaN so they can be left out of the
        // divisor.
        int[] nbNanF1 = new int[Features.length];
        double[] F1 = new double[Features.length];

        for (int i = 0; i < images.length; i++) {
            Compute(images[i], MaskImages[i], nbGrayLevel, nbDistances, se, centroid, FixedSize, reducer, ForbiddenValue, EightConnex, nbCPU);
            for (int j = 0; j < F1.length; j++) {
                if (Double.isNaN(Features[j])) {
                    nbNanF1[j]++;
                } else {
                    F1[j] += Features[j];
                }
            }
        }
        for (int j = 0; j < F1.length; j++) {
            // With four slices and one NaN for a feature, the other three values are summed and
            // divided by 3; if every slice is NaN, or the stack is empty, the result is 0/0, which
            // is NaN.
            Features[j] = F1[j] / (images.length - nbNanF1[j]); // Average

        }
        F1 = null;
        nbNanF1 = null;

    }

    @Override
    public int ForbiddenValue() {
        return ForbiddenValue;
    }

    /**
     * Column s stands for distance s+1, so a count of 10 in column 1 adds 10/4 = 2.5; cells at
     * short distances dominate.
     */
    private double SDE() {
        double val = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] / Math.pow((double) (s + 1), 2.0);
            }
        }
        return val / Sum;
    }

    private double HDE() {
        double val = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow((double) (s + 1), 2.0);
            }
        }
        return (val / Sum);
    }

    /**
     * Same weighting as SDE but over the gray-level row, so cells at low gray levels dominate.
     */
    private double LGDE() {
        double val = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] / Math.pow((double) (n + 1), 2.0);
            }
        }
        return val / Sum;
    }

    private double HGDE() {
        double val = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow((double) (n + 1), 2.0);
            }
        }
        return val / Sum;
    }

    private double SDLGE() {
        double val = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                // Both penalties multiply; a count of 36 at n=1, s=2 adds 36/(4*9) = 1.
                val += matrix[n][s] / (Math.pow((double) (n + 1), 2.0) * Math.pow((double) (s + 1), 2.0));
            }
        }
        return val / Sum;
    }

    private double SDHGE() {
        double val = 0;

        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                // The cast makes the division real-valued: n=2, s=1 gives (3/2)^2 = 2.25, whereas
                // integer division would give 1.
                val += matrix[n][s] * Math.pow((double) (n + 1) / (s + 1), 2.0);
            }
        }
        return val / Sum;
    }

    private double HDLGE() {
        double val = 0;

        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow((double) (s + 1) / (n + 1), 2.0);
            }
        }
        return val / Sum;
    }

    private double HDHGE() {
        double val = 0;

        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow((double) (n + 1), 2.0) * Math.pow((double) (s + 1), 2.0);
            }
        }
        return val / Sum;
    }

    /**
     * Each row is summed before squaring, so concentration is rewarded: two rows of 5 give 50/10 =
     * 5, while one row of 10 gives 100/10 = 10.
     */
    private double GLNU() {
        double val = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            double v = 0;
            for (int s = 0; s < Width; s++) {
                v += matrix[n][s];
            }
            val += v * v;
        }
        return (val / Sum);
    }

    /**
     * Mirrors GLNU over columns, measuring how unevenly the weight spreads across distances.
     */
    private double DZNU() {
        double val = 0;
        for (int s = 0; s < Width; s++) {
            double v = 0;
            for (int n = 0; n < nbGrayLevel; n++) {
                v += matrix[n][s];
            }
            val += v * v;
        }
        return (val / Sum);
    }

    private double DPC() {
        double val = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                val += (s + 1) * matrix[n][s];
            }
        }
        // Equals Sum divided by the distance-weighted total, which is the reciprocal of BARYD; it
        // reaches 1 when all weight sits in column 0.
        return Sum / val;
    }

    /**
     * Mean 1-based gray index weighted by cell counts; the 1-based index matches the one used in
     * VARGL and ORIE.
     */
    private double BARYGL() {
        double mean = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                mean += (n + 1) * matrix[n][s];
            }
        }
        return mean / Sum;
    }

    private double BARYD() {
        double mean = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                mean += (s + 1) * matrix[n][s];
            }
        }
        return mean / Sum;
    }

    private double VARGL(double mean) {
        double Val = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                // The deviation of each gray level is weighted by its count,
                // and the square root makes this a spread in gray-level units.
                Val += matrix[n][s] * Math.pow((double) (n + 1) - mean, 2.0);
            }
        }
        return Math.sqrt(Val / Sum);
    }

    private double VARD(double mean) {
        double Val = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                // Same form as VARGL over the 1-based distance index, again returned as a square
                // root.
                Val += matrix[n][s] * Math.pow((double) (s + 1) - mean, 2.0);
            }
        }
        return Math.sqrt(Val / Sum);
    }

    /**
     * Builds second central moments from the raw moments: a is the spread along distance, c the
     * spread along gray level, and b twice their covariance.
     */
    private double ORIE(double bgl, double bs) {
        double m;
        double m11 = 0;
        double m02 = 0;
        double m20 = 0;
        for (int n = 0; n < nbGrayLevel; n++) {
            for (int s = 0; s < Width; s++) {
                m = matrix[n][s];
                m11 += (double) (n + 1) * (s + 1) * m;
                m02 += (double) (n + 1) * (n + 1) * m;
                m20 += (s + 1) * (s + 1) * m;
            }
        }
        double a = (m20 / Sum - bs * bs);
        double b = 2.0 * (m11 / Sum - bgl * bs);
        double c = m02 / Sum - bgl * bgl;
        // Half the arctangent gives the principal-axis angle in radians within [-pi/4, pi/4]; when
        // a equals c and b is nonzero, the division yields an infinity and the angle lands at
        // ±pi/4.
        return Math.atan(b / (a - c)) / 2.0;
    }

    @Override
    public double[] Features() {
        return Features;
    }

    @Override
    public double Feature(int i) {
        // Valid indices are 0 to 15, in the order of FeaturesNames.
        return Features[i];
    }

    @Override
    public String[] FeaturesNames() {
        return FeaturesNames;
    }
}
