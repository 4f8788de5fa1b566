package mathematics.functions;

import java.util.Arrays;

import org.jdom2.Element;

/**
 * Stands for a function performing sub-sampling on the input and then use a 2
 * parameters linear function.
 */
public class SubSamplingFunction implements Function {

    /**
     * The coefficients of the linear function.
     */
    protected double[] CoefficientsDouble = null;
    /**
     * The coefficients of the linear function.
     */
    protected float[] CoefficientsFloat = null;

    /**
     * Constructor of the function.
     *
     * @param Coefficients the coefficients of the linear function.
     */
    public SubSamplingFunction(double[] Coefficients) {
        // A null array gives {0, 0}; any other length than 2 is refused.
        if (Coefficients != null) {
            if (Coefficients.length != 2) {
                throw new IllegalArgumentException("Coefficients.length != 2. It is a 2 parameters function.");
            }
            //non null
            this.CoefficientsDouble = Arrays.copyOf(Coefficients, Coefficients.length);
        } else {
            this.CoefficientsDouble = new double[2];
        }
    }

    /**
     * Constructor of the function.
     *
     * @param Coefficients the coefficients of the linear function.
     */
    public SubSamplingFunction(float[] Coefficients) {
        // Only the float array is set; the double one stays null, which other methods use to tell
        // the precision.
        if (Coefficients != null) {
            if (Coefficients.length != 2) {
                throw new IllegalArgumentException("Coefficients.length != 2. It is a 2 parameters function.");
            }
            //non null
            this.CoefficientsFloat = Arrays.copyOf(Coefficients, Coefficients.length);
        } else {
            this.CoefficientsFloat = new float[2];
        }
    }

    /**
     * Compute the value of the linear function using sub-sampling. Note that the
     * number of parameters depends of the ones used to build the function.
     *
     * @param parameters input vector.
     * @return the value of the function.
     */
    @Override
    public double ComputeSafer(double[] parameters) {
        // A function built for float has no double coefficients.
        if (CoefficientsDouble == null) {
            throw new IllegalArgumentException("The function is defined using Float, not Double.");
        }
        // The length must equal 2, the number of coefficients, although Compute sums any length.
        if (parameters.length != CoefficientsDouble.length) {
            throw new IllegalArgumentException("parameters.length != Coefficients.length.");
        } else {
            return Compute(parameters);
        }
    }

    /**
     * Compute the value of the linear function using sub-sampling.
     *
     * @param parameters input vector.
     * @return the value of the function.
     */
    @Override
    public double Compute(double[] parameters) {
        // All inputs are summed and then mapped by a*sum + b; for {2, 1} and inputs {1, 2, 3} the
        // result is 2*6 + 1 = 13. An empty array gives b.
        double sum = 0d;
        for (int i = 0; i < parameters.length; i++) {
            sum += parameters[i];
        }
        return (CoefficientsDouble[0] * sum) + CoefficientsDouble[1];
    }

    /**
     * Compute the value of the linear function using sub-sampling. Note that the
     * number of parameters depends of the ones used to build the function.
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
     * Compute the value of the linear function using sub-sampling.
     *
     * @param parameters input vector.
     * @return the value of the function.
     */
    @Override
    public float Compute(float[] parameters) {
        // Summing in float loses precision for long or wide-ranging inputs.
        float sum = 0f;
        for (int i = 0; i < parameters.length; i++) {
            sum += parameters[i];
        }
        return (CoefficientsFloat[0] * sum) + CoefficientsFloat[1];
    }

    /**
     * Override the coefficients of the function. It only copies the values of
     * the input array.
     *
     * @param Coefficients the coefficients.
     */
    @Override
    public void setCoefficients(double[] Coefficients) {
        // Only the values are copied into the existing array; the array must be non-null and the
        // input at most 2 long, or an exception is thrown. A shorter input leaves the rest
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
        // The internal array itself is returned, so writes to it change the function; it is null
        // if the function was built for float.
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
        // An index outside 0 to 1 throws ArrayIndexOutOfBoundsException.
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
     * The dimension of the linear function.
     *
     * @return the dimension of the function, i.e. the number of coefficients.
     */
    @Override
    public int Dimension() {
        // Float is checked first; the result is always 2.
        return CoefficientsFloat != null ? CoefficientsFloat.length : CoefficientsDouble.length;
    }

    /**
     * @return always false.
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
        SubSamplingFunction ssf = null;
        // The constructors copy the array, so the clone does not share coefficients.
        if (CoefficientsDouble != null) {
            ssf = new SubSamplingFunction(CoefficientsDouble);
        } else {
            ssf = new SubSamplingFunction(CoefficientsFloat);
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
        return new SubSamplingFunction((double[]) null);
    }

    /**
     * Get an empty instance of a function of the desired type.
     *
     * @param coefficients unused.
     * @return the desired function.
     */
    @Override
    public Function Instance(float[] coefficients) {
        return new SubSamplingFunction((float[]) null);
    }

    public Element Xml() {
        // The element is named after the runtime class, so subclasses get their own name;
        // SubSamplingBinFunction writes no threshold.
        Element f = new Element(getClass().getName());
        f.setAttribute("Dimension", String.valueOf(Dimension()));
        // The Type attribute and the element names D and F record which precision is in use, so
        // that it can be rebuilt.
        f.setAttribute("Type", CoefficientsDouble != null ? "Double" : "Float");
        if (CoefficientsDouble != null) { //double
            for (int i = 0; i < CoefficientsDouble.length; i++) {
                f.addContent(new Element("D", String.valueOf(CoefficientsDouble[i])));
            }
        } else { //float
            for (int i = 0; i < CoefficientsFloat.length; i++) {
                f.addContent(new Element("F", String.valueOf(CoefficientsFloat[i])));
            }
        }
        return f;
    }

}
