/*
 * Evaluates the derivative lambda*e/(1 + e)^2 of 1/(1 + exp(-lambda*x)), with e =
 * exp(-|lambda*x|), in double or float, and stores its single coefficient lambda. Sigmoid builds
 * one of these from its current lambda when asked for its derivative. The coefficient accessors
 * accept only index 0 and throw IllegalArgumentException for any other index.
 */
package mathematics.functions;

/**
 * Stands for the derivative of the sigmoid function f(x) = 1/(1 + exp(-lambda*x))<br>
 * Works with float and double.
 */
public class SigmoidDerivative implements Function1D {

    /**
     * The coefficient to use in the sigmoid<br>
     * f(x) = 1/(1 + exp(-lambda*x))
     */
    protected double lambda;

    public SigmoidDerivative(double lambda) {
        this.lambda = lambda;
    }

    /**
     * Copies lambda from the given sigmoid through getCoefficients; the (double[]) cast picks the
     * double overload, and Sigmoid's version does not read its argument.
     */
    public SigmoidDerivative(Sigmoid sigmoid) {
        lambda = sigmoid.getCoefficients((double[]) null)[0];
    }

    /**
     * Rejects any array whose length is not 1; the unchecked Compute(double[]) reads only element
     * 0 and ignores extra entries.
     */
    public double ComputeSafer(double[] variable) {
        if (variable.length != 1) {
            throw new IllegalArgumentException("1D function, so only 1 parameter required.");
        }
        return Compute(variable[0]);
    }

    public double Compute(double[] variable) {
        return Compute(variable[0]);
    }

    public double Compute(double X) {
        // The expression is symmetric in lambda*X, so the absolute value keeps e in [0, 1]
        // and large negative lambda*X cannot overflow.
        double e = Math.exp(-Math.abs(lambda * X));
        // Example: lambda = 2, X = 0 gives e = 1 and 2/(2*2) = 0.5; for X = 0.5, lambda*X = 1, e ≈
        // 0.368, and the result is about 2*0.368/1.871 ≈ 0.393.
        return (lambda * e) / ((1d + e) * (1d + e));
    }

    public float ComputeSafer(float[] variable) {
        if (variable.length != 1) {
            throw new IllegalArgumentException("1D function, so only 1 parameter required.");
        }
        return Compute(variable[0]);
    }

    public float Compute(float[] variable) {
        return Compute(variable[0]);
    }

    /**
     * Works in double and casts only the final result, so e and the squared denominator keep
     * double precision.
     */
    public float Compute(float X) {
        double e = Math.exp(-Math.abs(lambda * X));
        return (float) ((lambda * e) / ((1d + e) * (1d + e)));
    }

    /**
     * Only index 0 is read; an empty array throws ArrayIndexOutOfBoundsException and extra values
     * are ignored.
     */
    public void setCoefficients(double[] Coefficients) {
        lambda = Coefficients[0];
    }

    public void setCoefficients(float[] Coefficients) {
        lambda = Coefficients[0];
    }

    public double[] getCoefficients(double[] useless) {
        return new double[]{lambda};
    }

    public float[] getCoefficients(float[] useless) {
        return new float[]{(float) lambda};
    }

    public double Coefficient(int num, double[] useless) {
        if (num == 0) {
            return lambda;
        } else {
            throw new IllegalArgumentException("Only one coefficient, so the number must be 0.");
        }
    }

    public float Coefficient(int num, float[] useless) {
        if (num == 0) {
            return (float) lambda;
        } else {
            throw new IllegalArgumentException("Only one coefficient, so the number must be 0.");
        }
    }

    public void Coefficient(int num, double value) {
        if (num == 0) {
            lambda = value;
        } else {
            throw new IllegalArgumentException("Only one coefficient, so the number must be 0.");
        }
    }

    public void Coefficient(int num, float value) {
        if (num == 0) {
            lambda = value;
        } else {
            throw new IllegalArgumentException("Only one coefficient, so the number must be 0.");
        }
    }

    public int Dimension() {
        return 1;
    }

    public boolean hasConstant() {
        return false;
    }

    @Override
    public Function Clone() {
        return new SigmoidDerivative(lambda);
    }

    @Override
    public Function Instance(double[] coefficients) {
        // Uses the given coefficient {lambda}.
        return new SigmoidDerivative(coefficients[0]);
    }

    @Override
    public Function Instance(float[] coefficients) {
        return new SigmoidDerivative(coefficients[0]);
    }
}
