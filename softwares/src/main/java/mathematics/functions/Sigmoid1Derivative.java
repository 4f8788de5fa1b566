/*
 * Evaluates the derivative of 1/(1 + exp(-X)) as e/(1 + e)^2 with e = exp(-X), with lambda pinned
 * to 1 and zero returned outside [-15, 15].
 */
package mathematics.functions;

/**
 * Stands for the derivative of the sigmoid function f(x) = 1/(1 + exp(-x))<br>
 * Works with float and double.
 */
public class Sigmoid1Derivative extends SigmoidDerivative {

    public Sigmoid1Derivative() {
        super(1d);
    }

    /**
     * The given lambda is ignored; the parent is always built with 1.
     */
    public Sigmoid1Derivative(double lambda) {
        super(1d);
    }

    @Override
    public double Compute(double X) {
        // Beyond 15 in either direction the true value is below about 3.1e-7 and is taken as 0; at
        // X = 0, e = 1 gives 1/4 = 0.25.
        if (X < -15d) {
            return 0d;
        }
        if (15d < X) {
            return 0d;
        }
        double e = Math.exp(-X);
        return e / ((1d + e) * (1d + e));
    }

    @Override
    public float Compute(float X) {
        if (X < -15d) {
            return 0f;
        }
        if (15d < X) {
            return 0f;
        }
        double e = Math.exp(-X);
        return (float) (e / ((1d + e) * (1d + e)));
    }

    @Override
    public Function Clone() {
        return new Sigmoid1Derivative();
    }

    @Override
    public Function Instance(double[] coefficients) {
        return new Sigmoid1Derivative();
    }

    @Override
    public Function Instance(float[] coefficients) {
        return new Sigmoid1Derivative();
    }
}
