package characterization.textures.statisticalmatrices.thibaultmatrices.glglzm;

import arrays.ArrayOperations;

import characterization.ComputableFeatures;

import dv.DV;

import images.ImageTools;

import java.awt.image.BufferedImage;

import morphology.StructuringElement;
import morphology.levelings.Leveling;

import processing.reducer.ColorReducer;

/**
 * Class used for managing the N*N grey level geodesic length zone matrices.
 */
public class MGlglzm implements ComputableFeatures {

    /**
     * A GLGLZM
     */
    protected GrayLevelGeodesicLengthZoneMatrix glglzm = new GrayLevelGeodesicLengthZoneMatrix(); 

    /**
     * The maximum gray level value
     */
    protected int GrayLevelMax = -1; 

    /**
     * The number of geodesic interval size to compute
     */
    protected int nbSizes = -1;

    /**
     * The max width
     */
    protected int Width = -1; 

    /**
     * Activate a constant interval size
     */
    protected boolean FixedSize = false; 

    /**
     * The internal matrix
     */
    protected double[][] matrix = null;

    /**
     * The matrix coefficients
     */
    protected double[] Coefficients = null;

    /**
     * The features array
     */
    private final double[] Features = new double[16]; 

    /**
     * The sum of the matrix values
     */
    private double Sum = 0;

    /**
     * The naming of the features
     */
    private final String[] FeaturesNames = {"SZE", "LZE", "GLNU", "SZNU", "ZPC", "LGZE", "HGZE", "SZLGE", "SZHGE", "LZLGE", "LZHGE", "VARGL", "VARS", "BARYGL", "BARYS", "ORIE"};


    /**
     * Not implemented
     */
    @Override
    public synchronized void Kill() {
        throw new UnsupportedOperationException("Method not implemented (yet).");
    }

    /**
     * Compute all the N*N matrices and store them with a gaussian weight
     * @param image The input gray level image, 8 or 16 bits
     * @param mask The mask image
     * @param nbSizes The number of geodesic interval size to use
     * @param FixedSize True if you want a constant geodesic interval size, False for an arithmetic growth
     * @param reducer A ColorReducer instance to use
     * @param leveling A Leveling instance to use
     * @param ForbiddenValue The different value/not to discard/keep in the input image
     * @param EightConnex True if you want to use 8-connect for the reconstruction, else a 4-connect is used
     * @param se Specify the structuring element used for erodes and dilates
     * @param nbCPU The number of wanted CPU
     */
    public void Compute(BufferedImage image, BufferedImage mask, int nbSizes, boolean FixedSize, ColorReducer reducer, Leveling leveling, 
            int ForbiddenValue, boolean EightConnex, StructuringElement se, int nbCPU) {
        
        // Rejects colour input before the type switch. The switch below still refuses gray types
        // other than 8 and 16 bits.
        if (!ImageTools.isGrayLevel(image)) {
            throw new IllegalArgumentException("Only gray level images supported.");
        }
        
        this.nbSizes = nbSizes;
        this.FixedSize = FixedSize;

        int nbCoefs;
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                GrayLevelMax = 256;
                // Coefficients are reallocated only when their length is wrong. Coefficients of
                // the right length set earlier through the three-argument AllocCoefficients are
                // kept.
                if (Coefficients == null || Coefficients.length != 8){
                    AllocCoefficients(8);
                }
                nbCoefs = Coefficients.length;
                if (nbCoefs != 8) {
                    throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): " + nbCoefs);
                }
                break;
            }
            case BufferedImage.TYPE_USHORT_GRAY: {
                GrayLevelMax = 65536;
                if (Coefficients == null || Coefficients.length != 16){
                    AllocCoefficients(16);
                }
                nbCoefs = Coefficients.length;
                if (nbCoefs != 16){
                    throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY images): " + nbCoefs);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Only gray level images supported.");
        }
        
        // Fill and stored the matrices with weights using coefficients
        double[][][] m = new double[nbCoefs][][];

        // Drops the previous result before the passes run. If filling fails, no stale matrix from
        // an older image is left behind.
        matrix = null;
        int n = 2, nb = 0;
        // Loop over n = 2, 4, 8, ... up to GrayLevelMax, one pass per power of two. For 256 levels
        // that is 8 passes and for 65536 it is 16, which is why the coefficient count must match.
        while (n <= GrayLevelMax) {
            glglzm.FillMatrix(image, mask, n, nbSizes, FixedSize, reducer, leveling, ForbiddenValue, EightConnex, se, nbCPU);
            // Stores the pass for n gray levels at index nb, so m[k] always holds the matrix built
            // with 2^(k+1) levels.
            m[nb] = glglzm.matrix;
            n *= 2;
            nb++;
        }

        // Find the max width
        Width = 0;
        // The passes can have different zone-size widths, so Width is their maximum. Every pass
        // then fits in the combined matrix, and columns a pass lacks stay at zero.
        for (int n1 = 0; n1 < nbCoefs; n1++) {
            if (Width < m[n1][0].length) {
                Width = m[n1][0].length;
            }
        }
        // A fresh matrix is allocated on every call, sized for the current image type and the
        // widest pass.
        matrix = new double[GrayLevelMax][Width];

        // Compute the result matrice
        ArrayOperations.Fill(matrix, 0.0);
        int n1 = 2, nb1 = 0;
        while (n1 <= GrayLevelMax) {
            // Each row y of a pass with n1 levels covers step rows of the full-resolution matrix.
            // For example, with 256 levels and n1 = 4, step is 64 and row 1 is added to rows 64 to
            // 127.
            int step = GrayLevelMax / n1;
            int width = m[nb1][0].length;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < n1; y++) {
                    for (int i = 0; i < step; i++) {
                        // Every pass adds into the same cells, weighted by its own coefficient.
                        // The result is therefore a weighted sum of all resolutions, and the
                        // matrix must start at zero.
                        this.matrix[step * y + i][x] += Coefficients[nb1] * m[nb1][y][x];
                    }
                }
            }
            n1 *= 2;
            nb1++;
        }

        // Clear
        m = null;
        
        ComputeFeatures();
    }

    /**
     * Not used, abstract method
     * @param dv A dv
     * @param nbCPU The number of wanted CPU
     */
    @Override
    public void Compute(DV dv, int nbCPU) {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    /**
     * Allocate the internal coefficients normalized to a sum of 1, with a standard deviation of 2 and a gap of 0
     * @param size The size of the coefficient vector
     */
    public void AllocCoefficients(int size){
        AllocCoefficients(size, 2, 0);
    }
    
    /**
     * Allocate the internal coefficients normalized to a sum of 1
     * @param size The size of the coefficient vector
     * @param sigma The standard deviation
     * @param decalage The coefficient position on the average
     */
    public void AllocCoefficients(int size, double sigma, double decalage){
        // Centre of the Gaussian, shifted by decalage. For size 8 and decalage 0 it is 3.5, so
        // coefficients 3 and 4 are equal and largest.
        double middle = (size-1)/(double)2 + decalage;
        
        // An existing array of the right size is overwritten in place, so anyone holding a
        // reference to it sees the new values.
        if(Coefficients == null || Coefficients.length != size){
            Coefficients = null;
            Coefficients = new double[size];
        }
        
        double sum = 0;
        for(int x=0; x<size; x++){
            // Gaussian weight exp(-(middle-x)^2 / (2 sigma^2)). With sigma 2, a coefficient 2
            // positions from the centre gets exp(-0.5), about 0.61 of the peak before
            // normalisation.
            double d2 = Math.pow(middle - x, 2) / (2 * sigma * sigma);
            double val = Math.exp(-d2);
            Coefficients[x] = val;
            sum += val;
        }
        
        // Normalising to a sum of 1 keeps the combined matrix on the same scale as a single pass.
        for(int x=0; x<size; x++){
            Coefficients[x] /= sum;
        }
    }

    /**
     * Compute the features
     */
    private void ComputeFeatures() {
        // Sum matrix values
        Sum = 0;
        // Sum is the divisor of nearly every feature. An empty matrix gives a Sum of 0, so those
        // features become NaN or infinite.
        for (int y = 0; y < GrayLevelMax; y++) {
            for (int x = 0; x < Width; x++) {
                Sum += matrix[y][x];
            }
        }

        // Only slots 0 to 12 are written here. Slots 13 to 15 keep their previous values, which
        // are 0 before the first computation.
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

    // Short Zone Emphasis
    private double SSE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                // Column s stands for zone size s+1. The +1 keeps size index 0 from dividing by
                // zero.
                val += matrix[n][s] / Math.pow(s+1, 2);
            }
        }
        return  (val / Sum);
    }

    // Long Zone Emphasis
    private double LSE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow(s+1, 2);
            }
        }
        return  (val / Sum);
    }

    // Gray-Level Uniformity
    private double GLNU() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            double v = 0;
            for (int s = 0; s < Width; s++) {
                v += matrix[n][s];
            }
            val += v * v;
        }
        return (val / Sum);
    }

    // Zone Size Uniformity
    private double SLNU() {
        double val = 0;
        for (int s = 0; s < Width; s++) {
            double v = 0;
            for (int n = 0; n < GrayLevelMax; n++) {
                v += matrix[n][s];
            }
            val += v * v;
        }
        return (val / Sum);
    }

    // Zone Percentage
    private double SP() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                val += (s+1) * matrix[n][s];
            }
        }
        // This ratio is Sum over the size-weighted total, the inverse of the other features. An
        // all-zero matrix gives 0/0, which is NaN.
        return  (Sum / val);
    }

    // JN: Low Gray-Level Short Zone Emphasis
    private double LGLSE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                // Row n stands for gray level n+1, so level 0 still gets a finite weight.
                val += matrix[n][s] / Math.pow(n+1, 2);
            }
        }
        return  (val / Sum);
    }

    // JT: High Gray-Level Short Zone Emphasis
    private double HGLSE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow(n+1, 2);
            }
        }
        return  (val / Sum);
    }

    // JO: Short Zone Low Gray-Level Emphasis
    private double SSLGLE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] / (Math.pow(n+1, 2) * Math.pow(s+1, 2));
            }
        }
        return  (val / Sum);
    }

    // JP: Short Zone High Gray-Level Emphasis
    private double SSHGLE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                // The cast to double is needed; integer division would truncate (n+1)/(s+1) to 0
                // whenever n < s.
                val += matrix[n][s] * Math.pow((double) (n+1) / (s+1), 2);
            }
        }
        return  (val / Sum);
    }

    // JQ: Long Zone Low Gray-Level Emphasis
    private double LSLGLE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                // Same cast reason as above, with the ratio inverted to favour long zones at low
                // gray levels.
                val += matrix[n][s] * Math.pow((double) (s+1) / (n+1), 2);
            }
        }
        return  (val / Sum);
    }

    // JR: Long Zone High Gray-Level Emphasis
    private double LSHGLE() {
        double val = 0;
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int s = 0; s < Width; s++) {
                val += matrix[n][s] * Math.pow(n+1, 2) * Math.pow(s+1, 2);
            }
        }
        return  (val / Sum);
    }

    // JS: Deviation along the gray levels
    private double VAR1() {
        double mean = 0;
        double val = 0;
        
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int l = 0; l < Width; l++) {
                // The mean weights by the raw row index n starting at 0, unlike the emphasis
                // features, which use n+1.
                mean += n * matrix[n][l];
            }
        }
        mean /= Sum;

        for (int n = 0; n < GrayLevelMax; n++) {
            for (int l = 0; l < Width; l++) {
                val += matrix[n][l] * Math.pow(n - mean, 2);
            }
        }
        
        return  Math.sqrt(val / Sum);
    }

    // JT: Deviation along the zone sizes
    private double VAR2() {
        double mean = 0;
        double val = 0;
        
        for (int n = 0; n < GrayLevelMax; n++) {
            for (int l = 0; l < Width; l++) {
                // The mean weights by the raw column index starting at 0, so size index 0
                // contributes nothing.
                mean += l * matrix[n][l];
            }
        }
        mean /= Sum;

        for (int n = 0; n < GrayLevelMax; n++) {
            for (int l = 0; l < Width; l++) {
                val += matrix[n][l] * Math.pow(l - mean, 2);
            }
        }
        
        return  Math.sqrt(val / Sum);
    }

    /**
     * Get all the features
     * @return An array with all the features
     */
    @Override
    public double[] Features() { 
        // Returns the internal array itself. A later Compute changes the values a caller already
        // holds.
        return Features;
    }

    /**
     * Get the desired feature
     * @param i The feature index int the internal array
     * @return Its value
     */
    @Override
    public double Feature(int i) { 
        // Valid indices are 0 to 15. Any other index throws ArrayIndexOutOfBoundsException.
        return Features[i];
    }

    /**
     * Get the features names
     * @return The features names
     */
    @Override
    public String[] FeaturesNames() { 
        return FeaturesNames;
    }
    
    /**
     * Not used, abstract method
     * @param image The input gray level image, 8 or 16 bits
     * @param mask The mask image
     * @param ForbiddenValue The different value/not to discard/keep in the input image
     * @param nbCPU The number of wanted CPU
     */
    @Override
    public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU) {
        throw new Error("Method not implemented (yet).");
    }
    
    /**
     * Not used, abstract method
     * @param parameters They stay here
     */
    @Override
    public void Parameters(Object...parameters){

    } 
}
