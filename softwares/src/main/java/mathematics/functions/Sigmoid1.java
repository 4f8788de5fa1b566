/*
 * Evaluates the logistic function 1/(1 + exp(-X)) with lambda fixed at 1, returning fixed
 * constants past a cut-off on each side instead of calling exp, and hands out a Sigmoid1Derivative
 * as its derivative.
 */
package mathematics.functions;

/**
 * Stands for the sigmoid function f(x) = 1/(1 + exp(-x))<br>
 * Works with float and double.
 */
public class Sigmoid1 extends Sigmoid {

    public Sigmoid1() {
        super(1d);
    }

    @Override
    public double Compute(double X) {
        // Past 35 a fixed constant replaces the exp call; neither Compute method in this class
        // reads the inherited lambda.
        if (35d < X) {
            return 0.9999999999999998;
        }
        if (X < -700d) {
            return 1.216780750623423E-308;
        }
        return 1d / (1d + Math.exp(-X));
    }

    @Override
    public float Compute(float X) {
        if (17f < X) {
            return 0.99999994f;
        }
        if (X < -100f) {
            return Float.MIN_VALUE;
        }
        return (float) (1d / (1d + Math.exp(-X)));
    }

    @Override
    public Function Clone() {
        return new Sigmoid1();
    }

    @Override
    public Function Instance(double[] coefficients) {
        return new Sigmoid1();
    }

    @Override
    public Function Instance(float[] coefficients) {
        return new Sigmoid1();
    }

    /**
     * @return the derivative function of the sigmoid.
     */
    @Override
    public Function1D Derivative() {
        // Built once and kept, since neither this class's Compute nor Sigmoid1Derivative reads
        // lambda.
        if (derivative == null) {
            derivative = new Sigmoid1Derivative();
        }
        return derivative;
    }

}
