package mathematics.functions;

import java.util.Arrays;

/**
 * Stands for the sum function f(X) = (x1, x2, ..., xn) = a1*x1 + a2*x2 + ... +
 * an*xn.<br>
 * Works with float and double.
 */
public class Sum implements Function {

    /**
     * The coefficients of the sum.
     */
    protected double[] CoefficientsDouble = null;
    /**
     * The coefficients of the sum.
     */
    protected float[] CoefficientsFloat = null;

    /**
     * Simple constructor. All the coefficients equal 1.
     *
     * @param dimension the desired dimension.
     * @param useless a useless parameter to distinguish it from the other
     * constructor.
     */
    public Sum(int dimension, double[] useless) {
        // A negative dimension throws NegativeArraySizeException.
        CoefficientsDouble = new double[dimension];
        Arrays.fill(CoefficientsDouble, 1d);
    }

    /**
     * Useful constructor.
     *
     * @param Coefficients the coefficients to assign to the sum.
     */
    public Sum(double[] Coefficients) {
        // A null array throws NullPointerException; the copy keeps this sum apart from the
        // caller's array.
        CoefficientsDouble = Arrays.copyOf(Coefficients, Coefficients.length);
    }

    /**
     * Simple constructor. All the coefficients equal 1.
     *
     * @param dimension the desired dimension.
     * @param useless a useless parameter to distinguish it from the other
     * constructor.
     */
    public Sum(int dimension, float[] useless) {
        CoefficientsFloat = new float[dimension];
        Arrays.fill(CoefficientsFloat, 1f);
    }

    /**
     * Useful constructor.
     *
     * @param Coefficients the coefficients to assign to the sum.
     */
    public Sum(float[] Coefficients) {
        // Only the float array is set; the double one stays null, which other methods use to tell
        // the precision.
        CoefficientsFloat = Arrays.copyOf(Coefficients, Coefficients.length);
    }

    /**
     * Compute the value of the sum. Note that the number of parameters depends
     * of the ones used to build the function.
     *
     * @param parameters input vector.
     * @return the value of the function.
     */
    @Override
    public double ComputeSafer(double[] parameters) {
        // A sum built for float has no double coefficients.
        if (CoefficientsDouble == null) {
            throw new IllegalArgumentException("The function is defined using Float, not Double.");
        }
        // The input length must equal the coefficient count, which Compute does not check.
        if (parameters.length != CoefficientsDouble.length) {
            throw new IllegalArgumentException("parameters.length != Coefficients.length.");
        } else {
            return Compute(parameters);
        }
    }

    /**
     * Compute the value of the sum. If the number of parameters differs from
     * the one used to build the function, it may crash.
     *
     * @param parameters input vector.
     * @return the value of the function.
     */
    @Override
    public double Compute(double[] parameters) {
        // The loop runs over the input length: a longer input throws
        // ArrayIndexOutOfBoundsException, and a shorter one skips the last coefficients. With
        // coefficients {1, 2} and inputs {3, 4} the result is 3 + 8 = 11.
        double sum = 0;
        for (int i = 0; i < parameters.length; i++) {
            sum += CoefficientsDouble[i] * parameters[i];
        }
        return sum;
    }

    /**
     * Compute the value of the sum. Note that the number of parameters depends
     * of the ones used to build the function.
     *
     * @param parameters input vector.
     * @return the value of the function.
     */
    @Override
    public float ComputeSafer(float[] parameters) {
        if (CoefficientsFloat == null) {
            throw new IllegalArgumentException("The function is defined using Double, not Float.");
        }
        if (parameters.length != CoefficientsFloat.length) {
            throw new IllegalArgumentException("parameters.length != Coefficients.length.");
        } else {
            return Compute(parameters);
        }
    }

    /**
     * Compute the value of the sum. If the number of parameters differs from
     * the one used to build the function, it may crash.
     *
     * @param parameters input vector.
     * @return the value of the function.
     */
    @Override
    public float Compute(float[] parameters) {
        // Products are summed in float, so long inputs lose precision.
        float sum = 0f;
        for (int i = 0; i < parameters.length; i++) {
            sum += CoefficientsFloat[i] * parameters[i];
        }
        return sum;
    }

    /**
     * Override the coefficients of the function. It only copies the values of
     * the input array.
     *
     * @param Coefficients the coefficients.
     */
    @Override
    public void setCoefficients(double[] Coefficients) {
        // The input must be no longer than the current coefficients; a shorter one leaves the rest
        // unchanged.
        System.arraycopy(Coefficients, 0, CoefficientsDouble, 0, Coefficients.length);
    }

    /**
     * Override the coefficients of the function. It only copies the values of
     * the input array.
     *
     * @param Coefficients the coefficients.
     */
    @Override
    public void setCoefficients(float[] Coefficients) {
        System.arraycopy(Coefficients, 0, CoefficientsFloat, 0, Coefficients.length);
    }

    /**
     * @return the coefficients of the function. Remember you can modify them!
     */
    @Override
    public double[] getCoefficients(double[] useless) {
        // The internal array itself is returned; it is null for a sum built for float.
        return CoefficientsDouble;
    }

    /**
     * @return the coefficients of the function. Remember you can modify them!
     */
    @Override
    public float[] getCoefficients(float[] useless) {
        return CoefficientsFloat;
    }

    /**
     * Get a particular coefficient.
     *
     * @param num the coefficient's index.
     * @return the coefficient.
     */
    @Override
    public double Coefficient(int num, double[] useless) {
        return CoefficientsDouble[num];
    }

    /**
     * Get a particular coefficient.
     *
     * @param num the coefficient's index.
     * @return the coefficient.
     */
    @Override
    public float Coefficient(int num, float[] useless) {
        return CoefficientsFloat[num];
    }

    /**
     * Change a particular coefficient.
     *
     * @param num the coefficient's index.
     * @param value the new value of the coefficient.
     */
    @Override
    public void Coefficient(int num, double value) {
        CoefficientsDouble[num] = value;
    }

    /**
     * Change a particular coefficient.
     *
     * @param num the coefficient's index.
     * @param value the new value of the coefficient.
     */
    @Override
    public void Coefficient(int num, float value) {
        CoefficientsFloat[num] = value;
    }

    /**
     * The dimension of the sum.
     *
     * @return the dimension of the function, i.e. the number of coefficient of
     * the sum.
     */
    @Override
    public int Dimension() {
        // Float is checked first; if neither array is set this throws NullPointerException.
        return CoefficientsFloat != null ? CoefficientsFloat.length : CoefficientsDouble.length;
    }

    /**
     * @return always false, never mind.
     */
    @Override
    public boolean hasConstant() {
        return false;
    }

    /**
     * Clone the function.
     *
     * @return the cloned function.
     */
    @Override
    public Function Clone() {
        Sum s = null;
        if (CoefficientsDouble != null) {
            // The constructors copy the array, so the clone does not share coefficients.
            s = new Sum(CoefficientsDouble);
        } else {
            s = new Sum(CoefficientsFloat);
        }
        return s;
    }

    /**
     * Get an instance of a function of the desired type.
     *
     * @param coefficients the coefficients of the desired function.
     * @return the desired function.
     */
    @Override
    public Function Instance(double[] coefficients) {
        // Unlike the other functions here, the coefficients are used; null throws
        // NullPointerException.
        return new Sum(coefficients);
    }

    /**
     * Get an instance of a function of the desired type.
     *
     * @param coefficients the coefficients of the desired function.
     * @return the desired function.
     */
    @Override
    public Function Instance(float[] coefficients) {
        return new Sum(coefficients);
    }

}
