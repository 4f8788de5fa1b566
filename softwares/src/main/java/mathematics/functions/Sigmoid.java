package mathematics.functions;

/**
 * Stands for the sigmoid function f(x) = 1/(1 + exp(-lambda*x))<br>
 * Works with float and double.
 */
public class Sigmoid implements Differentiable {

    /**
     * The coefficient to use in the sigmoid<br>
     * f(x) = 1/(1 + exp(-lambda*x))
     */
    protected double lambda;
    /**
     * The derivative function.
     */
    protected Function1D derivative = null;
    /**
     * The lambda the cached derivative was built with.
     */
    private double derivativeLambda;

    public Sigmoid(double lambda) {
        this.lambda = lambda;
    }

    /**
     * Checks that exactly one variable is given; Compute(double[]) does not check and reads only
     * index 0.
     */
    public double ComputeSafer(double[] variable) {
        if (variable.length != 1) {
            throw new IllegalArgumentException("1D function, so only 1 parameter required.");
        }
        return Compute(variable[0]);
    }

    /**
     * An empty array throws ArrayIndexOutOfBoundsException; extra entries are ignored.
     */
    public double Compute(double[] variable) {
        return Compute(variable[0]);
    }

    public double Compute(double X) {
        // The exponent is computed once and reused by both cutoffs and the formula.
        double LX = -lambda * X;
        // Once -lambda*X passes 35, exp(LX) exceeds 1.5e15 and the sigmoid is within about 6e-16
        // of 0; there it is taken as exp(-LX).
        if (35d < LX) {
            return Math.exp(-LX);
        }
        // Below -700, exp(LX) is negligible next to 1, so the result is 1.
        if (LX < -700d) {
            return 1d;
        }
        return 1d / (1d + Math.exp(LX));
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

    public float Compute(float X) {
        double LX = -lambda * X;
        // The float cutoffs are tighter than the double ones, 17 and -100, since the result is
        // narrowed to float precision.
        if (17d < LX) {
            return (float) Math.exp(-LX);
        }
        if (LX < -100d) {
            return 1f;
        }
        return (float) (1d / (1d + Math.exp(LX)));
    }

    public void setCoefficients(double[] Coefficients) {
        lambda = Coefficients[0];
    }

    public void setCoefficients(float[] Coefficients) {
        lambda = Coefficients[0];
    }

    /**
     * The argument is only there to pick the overload; a fresh one-element array is returned, so
     * changing it does not change lambda.
     */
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

    public Function Clone() {
        return new Sigmoid(lambda);
    }

    /**
     * Uses the given coefficient {lambda}.
     */
    public Function Instance(double[] coefficients) {
        return new Sigmoid(coefficients[0]);
    }

    public Function Instance(float[] coefficients) {
        return new Sigmoid(coefficients[0]);
    }

    /**
     * @return the derivative function of the sigmoid.
     */
    @Override
    public Function1D Derivative() {
        // The derivative is cached and built again whenever lambda has changed since.
        if (derivative == null || derivativeLambda != lambda) {
            derivative = new SigmoidDerivative(lambda);
            derivativeLambda = lambda;
        }
        return derivative;
    }
}
