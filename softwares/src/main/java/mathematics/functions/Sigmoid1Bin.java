package mathematics.functions;

/**
 * Stands for the sigmoid function f(x) = 1/(1 + exp(-x))<br>
 * Works with float and double.
 */
public class Sigmoid1Bin extends Sigmoid1 implements BinaryFunction {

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
     * Default constructor.
     *
     * @param threshold the threshold used to determine the response.
     */
    public Sigmoid1Bin(double threshold) {
        // The parent fixes lambda at 1; the threshold default of 0.5 is then replaced.
        super();
        Threshold(threshold);
    }

    /**
     * Default constructor.
     *
     * @param threshold the threshold used to determine the response.
     */
    public Sigmoid1Bin(float threshold) {
        super();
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
        // Outside [-40, 40] the sigmoid lies outside about [4e-18, 1 - 4e-18], so the answer is
        // decided without exp for any threshold strictly between those bounds.
        if (X < -40d) {
            return 0d;
        }
        if (40d < X) {
            return 1d;
        }
        double v = 1d / (1d + Math.exp(-X));
        // A value equal to the threshold gives 1; for example with threshold 0.5, X = 0 gives v =
        // 0.5 and returns 1.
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
        if (X < -40d) {
            return 0f;
        }
        if (40d < X) {
            return 1f;
        }
        // The float path rounds to float before comparing, so results near the threshold can
        // differ from the double path.
        float v = 1f / (1f + (float) Math.exp(-X));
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
        // Only the double threshold is passed on; the float one is derived again from it.
        return new Sigmoid1Bin(thresholdd);
    }

    @Override
    public Function Instance(double[] coefficients) {
        // The coefficients are ignored; the new instance uses threshold 0.5.
        return new Sigmoid1Bin(0.5);
    }

    @Override
    public Function Instance(float[] coefficients) {
        return new Sigmoid1Bin(0.5f);
    }

}
