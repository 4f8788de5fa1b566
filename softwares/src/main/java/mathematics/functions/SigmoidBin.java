package mathematics.functions;

/**
 * Stands for the sigmoid function f(x) = 1/(1 + exp(-lambda*x))<br>
 * Works with float and double.
 */
public class SigmoidBin extends Sigmoid implements BinaryFunction {

    /**
     * The threshold used to determine the binary response. It ranges from 0 to
     * 1.
     */
    private double thresholdd = 0.5;
    /**
     * The threshold used to determine the binary response. It ranges from 0 to
     * 1.
     */
    private float thresholdf = 0.5f;

    /**
     * The threshold keeps its default of 0.5.
     */
    public SigmoidBin(final double lambda) {
        super(lambda);
    }

    public SigmoidBin(final double lambda, final double threshold) {
        super(lambda);
        Threshold(threshold);
    }

    public SigmoidBin(final double lambda, final float threshold) {
        super(lambda);
        Threshold(threshold);
    }

    /**
     * Binary response of the Sigmoid function.
     *
     * @param X parameter.
     * @return the binary response.
     */
    @Override
    public double Compute(double X) {
        // The cutoffs test -lambda*X, so a negative lambda reverses the sign of X that gives 1.
        double LX = -lambda * X;
        // A very negative exponent means the sigmoid is close to 1, so 1 is returned.
        if (LX < -40d) {
            return 1d;
        }
        // A very positive exponent means the sigmoid is close to 0, so 0 is returned.
        if (40d < LX) {
            return 0d;
        }
        double v = 1d / (1d + Math.exp(LX));
        // A value equal to the threshold gives 1.
        return (v < thresholdd) ? 0d : 1d;
    }

    /**
     * Binary response of the Sigmoid function.
     *
     * @param X parameter.
     * @return the binary response.
     */
    @Override
    public float Compute(float X) {
        double LX = -lambda * X;
        if (LX < -40d) {
            return 1f;
        }
        if (40d < LX) {
            return 0f;
        }
        // The exponent is recomputed here; it matches LX, and the value is rounded to float before
        // the comparison.
        float v = 1f / (1f + (float) Math.exp(-lambda * X));
        return (v < thresholdf) ? 0f : 1f;
    }

    /**
     * Set the threshold used to binarize.
     *
     * @param threshold the threshold.
     */
    @Override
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
    @Override
    public void Threshold(float threshold) {
        thresholdf = threshold;
        thresholdd = threshold;
    }

    /**
     * @return the threshold used to binarize.
     */
    @Override
    public double getThresholdDouble() {
        return thresholdd;
    }

    /**
     * @return the threshold used to binarize.
     */
    @Override
    public float getThresholdFloat() {
        return thresholdf;
    }

    @Override
    public Function Clone() {
        // The clone keeps both lambda and the threshold.
        return new SigmoidBin(lambda, thresholdd);
    }

    @Override
    public Function Instance(double[] coefficients) {
        // Uses the given coefficient {lambda}, with threshold 0.5.
        return new SigmoidBin(coefficients[0]);
    }

    @Override
    public Function Instance(float[] coefficients) {
        return new SigmoidBin(coefficients[0]);
    }

}
