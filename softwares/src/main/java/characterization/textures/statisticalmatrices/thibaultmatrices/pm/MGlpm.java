/*
 * Builds one weighted matrix from several gray-level polar matrices of the same image and reduces
 * it to sixteen texture statistics. Compute fills the helper matrix once per power of two up to
 * the image's level count. It blends the results with Gaussian coefficients into matrix, then
 * ComputeFeatures reads matrix, Width, Height and Sum to fill Features. Parameters stores the
 * settings that the four-argument Compute forwards, so it must be called first when defaults are
 * not wanted. Features and Feature only hold meaningful values after a Compute call, and each call
 * overwrites them.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.pm;

import arrays.ArrayOperations;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;

import morphology.levelings.Leveling;

import processing.reducer.ColorReducer;

public class MGlpm implements ComputableFeatures
{
    /**
     * One slot per entry of FeaturesNames, filled in that order by ComputeFeatures; Features()
     * hands out this same array, so a later Compute call changes what callers already hold.
     */
    private final double[] Features = new double[16];
    /**
     * Total mass of matrix; nearly every feature divides by it (LP divides it by a sum instead),
     * so an all-zero matrix makes the ratios NaN.
     */
    private double Sum = 0D;
    private final String[] FeaturesNames
            = new String[]
            {
                "SLE", "LLE", "ONU", "SLNU", "LP", "SLSE", "LLSE",
                "SLLOE", "SLHOE", "LLLOE", "LLHOE", "BARYO", "BARYL", "VARO", "VARL", "ORIE"
            };
    protected GrayLevelPolarMatrix glpm = new GrayLevelPolarMatrix();
    protected int GrayLevelMax = -1;
    protected int nbDistance = -1;
    protected int Width = -1;
    protected int Height = -1;
    /**
     * Blended matrix whose row index n is read by BARYO and VARO as an angle in degrees, and whose
     * column index s is used by the features as a length s+1.
     */
    protected double[][] matrix = null;
    /**
     * Blend weights, one per scale; Compute keeps an array whose length already matches the image
     * type, so AllocCoefficients with a custom sigma or shift may be called before Compute.
     */
    protected double[] Coefficients = null;
    protected ColorReducer reducer = null;
    protected Leveling leveling = null;
    protected int ForbiddenValue = -1;
    protected boolean weighted = true;
    protected int nbCPU = 1;
    
    @Override
    public synchronized void Kill()
    {
        throw new UnsupportedOperationException("Method not implemented (yet).");
    }
    
    public void Compute(
            BufferedImage image,
            BufferedImage mask,
            int nbDistance,
            boolean weighted,
            ColorReducer reducer,
            Leveling leveling,
            int ForbiddenValue,
            int nbCPU)
    {
        int i, j, k, z;
        // The image type fixes both the level count and the number of scales: 256 levels give i =
        // 2, 4, ..., 256, which is eight passes, and 65536 levels give sixteen passes.
        switch (image.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
                GrayLevelMax = 256;
                if (Coefficients == null || Coefficients.length != 8)
                {
                    AllocCoefficients(8);
                }
                i = Coefficients.length;
                if (i != 8) throw new Error("Wrong number of coefficients "
                            + "(8 waited for BYTE_GRAY images): " + i);
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                GrayLevelMax = 65536;
                if (Coefficients == null || Coefficients.length != 16)
                {
                    AllocCoefficients(16);
                }
                i = Coefficients.length;
                if (i != 16) throw new Error("Wrong number of coefficients "
                            + "(16 waited for USHORT_GRAY images): " + i);
                break;
            default:
                throw new IllegalArgumentException("Only gray level images supported.");
        }
        
        matrix = null;
        double[][][] m = new double[j = Coefficients.length][][];
        // Each pass reuses glpm and takes its matrix reference before the next FillMatrix call;
        // Width ends as the widest column count seen across all scales.
        for (i = 2, Width = 0, k = 0; i <= GrayLevelMax; i *= 2, k++)
        {
            glpm.FillMatrix(image, mask, i, nbDistance, weighted,
                    reducer, leveling, ForbiddenValue, nbCPU);
            m[k] = glpm.matrix;
            if (Width < m[k][0].length) Width = m[k][0].length;
        }
        // The row count comes from the first scale, so every later scale must have at least that
        // many rows for the blending loop.
        Height = m[0].length;
        matrix = new double[Height][Width];
        // Zero filling matters because narrower scales only add into their first z columns,
        // leaving the rest of each row as padding.
        ArrayOperations.Fill(matrix, 0D);
        for (i = 0; i < j; i++)
        {
            z = m[i][0].length;
            for (int y = 0; y < Height; y++)
            {
                for (int x = 0; x < z; x++)
                {
                    // Weighted sum across scales; with eight scales and default weights, the
                    // center scales at indexes 3 and 4 get the largest share.
                    matrix[y][x] += Coefficients[i] * m[i][y][x];
                }
            }
        }
        m = null;

        ComputeFeatures();
    }
    
    /**
     * Compute the features from the input parameters
     * @param image the image in which a texture signature is computed
     * @param mask a mask. Can be null.
     * @param ForbiddenValue a value (gray level or index) to ignore in image or mask
     * @param nbCPU the number of CPU available
     */
    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU)
    {
        Compute(image, mask, nbDistance, weighted, reducer, leveling, ForbiddenValue, nbCPU);
    }

    /**
     * Not implemented.
     * @throws IllegalStateException always.
     * @param dv the vector for which a texture signature would be computed
     * @param nbCPU the number of CPU available
     */
    @Override
    public void Compute(DV dv, int nbCPU)
    {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    /**
     * If you wish for a set of parameters that is allowed to be ignored, this
     * method will return the value of the 'forbidden' value that must be ignored
     * @return the value that can be ignored.
     */
    @Override
    public int ForbiddenValue()
    {
        return ForbiddenValue;
    }

    public void AllocCoefficients(int size) { AllocCoefficients(size, 2D, 0D); }


    /**
     * Fills Coefficients with a sampled Gaussian normalized to sum one, reusing the array when its
     * size already matches.
     */
    public void AllocCoefficients(int size, double sigma, double decalage)
    {
        int x;
        double middle, sum;

        // For size 8 with no shift, middle is 3.5, so the weights are symmetric around indexes 3
        // and 4; decalage moves the peak by that many indexes.
        middle = (double)(size-1) / 2. + decalage;

	if (Coefficients == null || Coefficients.length != size)
        {
            Coefficients = null;
            Coefficients = new double[size];
        }
 
        for (x = 0, sum = 0.; x < size; x++)
        {
            double d2 = Math.pow(middle - x, 2.) / (2. * Math.pow(sigma,2.));
            double val = Math.exp(-d2);
            Coefficients[x] = val;
            sum += val;
        }
        // Normalization keeps the blended matrix on the same total scale as a single matrix,
        // whatever size or sigma is used.
        for (x = 0; x < size; x++) Coefficients[x] /= sum;
    }

    /**
     * Order matters here: Sum must be computed first, and VARO, VARL and ORIE take the barycenters
     * already stored in slots 11 and 12.
     */
    private void ComputeFeatures()
    {
        Sum = 0;
        for (int y = 0; y < Height; y++)
        {
            for (int x = 0; x < Width; x++) Sum += matrix[y][x];
        }

        //Short Low Emphasis
        Features[0] = SLE();
        //Long Low Emphasis
        Features[1] = LLE();
        //Orientation Non Uniformity
        Features[2] = ONU();
        //Scale Non Uniformity
        Features[3] = SLNU();
        //Low Percentage
        Features[4] = LP();
        Features[5] = SLSE();
        Features[6] = LLSE();
        //Short Low OE
        Features[7] = SLLOE();
        //Short High OE
        Features[8] = SLHOE();
        //Long Low OE
        Features[9] = LLLOE();
        //Long High OE
        Features[10] = LLHOE();
        //Barycenter Orientation
        Features[11] = BARYO();
        //Barycenter Scale
        Features[12] = BARYL();
        //Variance Orientation
        Features[13] = VARO(Features[11]);
        //Variance Scale
        Features[14] = VARL(Features[12]);
        //Orientation
        Features[15] = ORIE(Features[11], Features[12]);
    }

    /**
     * Weights each cell by 1/(s+1)^2, so the first column counts fully and the column at index 3
     * counts one sixteenth.
     */
    private double SLE()
    {
        double val = 0;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++) val += matrix[n][s] / Math.pow(s+1, 2D);
        }
        return val / Sum;
    }

    private double LLE()
    {
        double val = 0;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++) val += matrix[n][s] * Math.pow(s+1, 2D);
        }
        return val / Sum;
    }

    /**
     * Squares each row total; mass in a single row gives Sum, and mass spread evenly over h rows
     * gives Sum/h.
     */
    private double ONU()
    {
        double val = 0, v;
        for (int n = 0; n < Height; n++)
        {
            v = 0;
            for (int s = 0; s < Width; s++) v += matrix[n][s];
            val += v * v;
        }
        return val / Sum;
    }

    /**
     * Same measure as ONU but over column totals: mass in one column gives Sum, and mass spread
     * evenly over w columns gives Sum/w.
     */
    private double SLNU()
    {
        double val = 0, v;
        for (int s = 0; s < Width; s++)
        {
            v = 0;
            for (int n = 0; n < Height; n++) v += matrix[n][s];
            val += v * v;
        }
        return val / Sum;
    }

    /**
     * Inverse of the mean column length s+1: a matrix entirely in the first column yields 1, and
     * one entirely in column index 3 yields 0.25.
     */
    private double LP()
    {
        double val = 0;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++) val += (s+1) * matrix[n][s];
        }
        return Sum / val;
    }

    /**
     * Same short and long emphasis as SLE and LLE, but weighted by the row index n+1 instead of
     * the column index.
     */
    private double SLSE()
    {
        double val = 0;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++) val += matrix[n][s] / Math.pow(n+1, 2D);
        }
        return val / Sum;
    }

    private double LLSE()
    {
        double val = 0;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++) val += matrix[n][s] * Math.pow(n+1, 2D);
        }
        return val / Sum;
    }

    /**
     * The four mixed emphases combine row and column weights; the two ratio forms favour cells
     * where one index is large relative to the other.
     */
    private double SLLOE()
    {
        double val = 0;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++)
            {
                val += matrix[n][s] / (Math.pow(n+1, 2D) * Math.pow(s+1, 2D));
            }
        }
        return val / Sum;
    }

    private double SLHOE()
    {
        double val = 0;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++)
            {
                val += matrix[n][s] * Math.pow((double)(n+1) / (double)(s+1),2D);
            }
        }
        return val / Sum;
    }

    private double LLLOE()
    {
        double val = 0;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++)
            {
                val += matrix[n][s] * Math.pow((double)(s+1) / (double)(n+1),2D);
            }
        }
        return val / Sum;
    }

    private double LLHOE()
    {
        double val = 0D;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++)
            {
                val += matrix[n][s] * Math.pow(n+1, 2D) * Math.pow(s+1,2D);
            }
        }
        return val / Sum;
    }

    /**
     * Mean direction of the positive cells, where each counts once whatever its value, found by
     * averaging unit vectors at n degrees.
     */
    private double BARYO()
    {
        double sumx = 0, sumy = 0, Average;
        int ssum = 0;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++)
            {
                if (matrix[n][s] > 0)
                {
                    sumx += Math.cos(Math.toRadians((double)n));
                    sumy += Math.sin(Math.toRadians((double)n));
                    ssum++;
                }
            }
        }
        sumx /= (double)ssum;
        sumy /= (double)ssum;
        // The quadrant tests resolve the atan ambiguity as atan2 would: only rows 0 and 90 give
        // sumx = sumy = 0.5 and 45 degrees, while a negative sumx adds or subtracts pi. With no
        // positive cell, ssum is zero and the result is NaN.
        if (sumx >= 0 && sumy >= 0)
        {
            Average = Math.atan(sumy / sumx);
        }
        else if (sumx < 0 && sumy >= 0)
        {
            Average = Math.PI + Math.atan(sumy / sumx);
        }
        else if (sumx >= 0 && sumy < 0)
        {
            Average = Math.atan(sumy / sumx);
        }
        else
        {
            Average = Math.atan(sumy / sumx) - Math.PI;
        }
        // Result is in degrees; VARO converts it to radians.
        return Math.toDegrees(Average);
    }

    private double BARYL()
    {
        double mean = 0D;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++) mean += (s+1) * matrix[n][s];
        }
        // Mass-weighted mean of the column length s+1, which VARL and ORIE also use as the center
        // of the column axis.
        return mean / Sum;
    }

    private double VARO(double mean)
    {
        double val = 0D;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++)
            {
                // Distance to the mean is the smaller of the direct and wrapped-around
                // differences, squared and then weighted by the cell value.
                double d = Math.abs(Math.toRadians((double)n) - Math.toRadians(mean));
                val += Math.pow(Math.min(d, 2D*Math.PI - d), 2D) * matrix[n][s];
            }
        }
        // The root turns the weighted mean of the squared angular distances into a standard
        // deviation in radians.
        return Math.sqrt(val / Sum);
    }

    private double VARL(double mean)
    {
        double val = 0D;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++)
            {
                val += Math.pow((double)(s+1) - mean, 2D) * matrix[n][s];
            }
        }
        // Standard deviation of s+1 about the mean from BARYL, weighted by cell values.
        return Math.sqrt(val / Sum);
    }

    /**
     * Finds the principal-axis angle of the matrix mass from its second-order central moments,
     * with the columns s+1 as one axis and the rows n+1 as the other.
     */
    private double ORIE(double bgl, double bs)
    {
        double m11 = 0D, m02 = 0D, m20 = 0D, m01 = 0D, m;
        for (int n = 0; n < Height; n++)
        {
            for (int s = 0; s < Width; s++)
            {
                m = matrix[n][s];
                m11 += (double)(n+1) * (double)(s+1) * m;
                m02 += Math.pow(n+1,2D) * m;
                m01 += (double)(n+1) * m;
                m20 += Math.pow(s+1,2D) * m;
            }
        }
        double bn = m01 / Sum;
        // A and C are the column and row variances and B is twice their covariance, so
        // 0.5·atan(B/(A−C)) is in radians within ±pi/4. Equal variances divide by zero, giving
        // ±pi/4, or NaN when B is also zero.
        double A = m20 / Sum - bs * bs;
        double B = 2D * (m11 / Sum - bn * bs);
        double C = m02 / Sum - bn * bn;
        return Math.atan(B / (A - C)) / 2D;
    }
    
    /**
     * @param parameters
     *    parameter 1: nbDistance, default = -1;
     *    parameter 2: weighted, default = true;
     *    parameter 3: reducer. This parameter CAN BE null.
     *    parameter 4: leveling. Can be null.
     *    parameter 5: forbiddenValue. Default = -1.
     *    parameter 6: nbCPU: default = 1.
     */
    @Override
    public void Parameters(Object... parameters)
    {
        // Values are cast in this fixed order; a wrong type throws ClassCastException and a null
        // in an Integer or Boolean slot throws NullPointerException, while reducer and leveling
        // may be null.
        if (parameters.length != 6)
        {
            throw new IllegalArgumentException("Exactly 6 parameters are required.");
        }
        nbDistance = (Integer)parameters[0];
        weighted = (Boolean)parameters[1];
        reducer = (ColorReducer)parameters[2];
        leveling = (Leveling)parameters[3];
        ForbiddenValue = (Integer)parameters[4];
        nbCPU = (Integer)parameters[5];
    }

    /**
     * @return the computed features, in the same order as FeaturesNames().
     */
    @Override
    public double[] Features() { return Features; }

    /**
     * Valid indexes run from 0 to 15 as in FeaturesNames; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public double Feature(int i)
    {
        return Features[i];
    }

    /**
     * @return the names for each feature in the same order as Features(), in english.
     */
    @Override
    public String[] FeaturesNames() { return FeaturesNames; }
}
