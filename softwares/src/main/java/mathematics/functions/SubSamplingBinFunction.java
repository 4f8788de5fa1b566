package mathematics.functions;

import arrays.ArrayFeatures;

/**
 * Stands for a function performing sub-sampling on the input and then use a 2
 * parameters linear function.
 */
public class SubSamplingBinFunction extends SubSamplingFunction {

    /**
     * The threshold used to determine the binary response.
     */
    private double thresholdd = 0.5;
    /**
     * The threshold used to determine the binary response.
     */
    private float thresholdf = 0.5f;

    /**
     * The same helper is used for every call; it works on whichever precision the input array has.
     */
    private final ArrayFeatures AF = new ArrayFeatures();

    /**
     * Constructor of the function.
     *
     * @param Coefficients the coefficients of the linear function.
     */
    public SubSamplingBinFunction(double[] Coefficients) {
        super(Coefficients);
    }

    /**
     * Constructor of the function.
     *
     * @param Coefficients the coefficients of the linear function.
     * @param threshold the threshold used to determine the response.
     */
    public SubSamplingBinFunction(double[] Coefficients, double threshold) {
        super(Coefficients);
        Threshold(threshold);
    }

    /**
     * Constructor of the function.
     *
     * @param Coefficients the coefficients of the linear function.
     */
    public SubSamplingBinFunction(float[] Coefficients) {
        super(Coefficients);
    }

    /**
     * Constructor of the function.
     *
     * @param Coefficients the coefficients of the linear function.
     * @param threshold the threshold used to determine the response.
     */
    public SubSamplingBinFunction(float[] Coefficients, float threshold) {
        super(Coefficients);
        Threshold(threshold);
    }

    /**
     * Compute the binary response of the linear function using sub-sampling.
     *
     * @param variables input vector.
     * @return the binary response of the function.
     */
    @Override
    public double Compute(double[] variables) {
        // A value equal to the threshold gives 1; with coefficients {a, b} the output is 1 when
        // a*Integral + b >= threshold.
        return ((CoefficientsDouble[0] * AF.Integral(variables)) + CoefficientsDouble[1]) < thresholdd ? 0d : 1d;
    }

    /**
     * Compute the binary response of the linear function using sub-sampling.
     *
     * @param variables input vector.
     * @return the binary response of the function.
     */
    @Override
    public float Compute(float[] variables) {
        // The integral is narrowed to float before the multiply, so results near the threshold can
        // differ from the double path.
        return ((CoefficientsFloat[0] * (float) AF.Integral(variables)) + CoefficientsFloat[1]) < thresholdf ? 0f : 1f;
    }

    /**
     * Set the threshold used to binarize.
     *
     * @param threshold the threshold.
     */
    public void Threshold(double threshold) {
        // Both copies are kept in step so the float and double paths use the same threshold.
        thresholdd = threshold;
        thresholdf = (float) threshold;
    }

    /**
     * Set the threshold used to binarize.
     *
     * @param threshold the threshold.
     */
    public void Threshold(float threshold) {
        thresholdf = threshold;
        thresholdd = threshold;
    }

    /**
     * @return the threshold used to binarize.
     */
    public double getThresholdDouble() {
        return thresholdd;
    }

    /**
     * @return the threshold used to binarize.
     */
    public float getThresholdFloat() {
        return thresholdf;
    }

    /**
     * Clone the function.
     *
     * @return the cloned function.
     */
    @Override
    public Function Clone() {
        // Which precision the clone takes depends on which coefficient array is non-null; the
        // threshold of that precision is passed on.
        SubSamplingBinFunction ssf = null;
        if (CoefficientsDouble != null) {
            ssf = new SubSamplingBinFunction(CoefficientsDouble, thresholdd);
        } else {
            ssf = new SubSamplingBinFunction(CoefficientsFloat, thresholdf);
        }
        return ssf;
    }

    /**
     * Get an empty instance of a function of the desired type.
     *
     * @param coefficients unused.
     * @return the desired function.
     */
    @Override
    public Function Instance(double[] coefficients) {
        // A null array gives zero coefficients {0, 0}, and the threshold is 0.5.
        return new SubSamplingBinFunction((double[]) null);
    }

    /**
     * Get an empty instance of a function of the desired type.
     *
     * @param coefficients unused.
     * @return the desired function.
     */
    @Override
    public Function Instance(float[] coefficients) {
        return new SubSamplingBinFunction((float[]) null);
    }

}
