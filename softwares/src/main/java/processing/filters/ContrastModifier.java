/*
 * Remaps the gray levels of 8-bit or 16-bit grayscale images through a one-dimensional curve, by
 * evaluating the curve once per possible level into a lookup table and handing that table to
 * ImageOperations.Lut. The Filter overloads that take a function store it in a field and then
 * delegate to the overload taking source, result and nbCPU, which does the work. The overloads
 * without a function, like that one, use whatever was last stored by Filter or Parameters, and
 * throw if nothing was. Three factory methods build curves centred on half of a given maximum: a
 * linear stretch, a hyperbolic tangent and a saturating logistic sigmoid.
 */
package processing.filters;

import arrays.ArrayComparator;

import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import mathematics.functions.Function;
import mathematics.functions.Function1D;

public class ContrastModifier
{
    /**
     * Curve used by the working Filter overload; it persists between calls, so one instance
     * carries its last function into later filters.
     */
    private Function1D function;
    /**
     * Table indexed by input gray level, holding the output level for each; kept between calls and
     * sized max + 1 (256 or 65536).
     */
    private int [] lut = null;

    /**
     * Allocates a result image shaped like the source through ImageNew.Same, then stores the
     * function and filters into it.
     */
    public BufferedImage Filter(BufferedImage source, Function1D function, int nbCPU)
    {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, function, result, nbCPU);
        return result;
    }

    /**
     * Overwrites any previously stored function, so it also applies to later calls of the
     * overloads that take no function.
     */
    public void Filter(BufferedImage source, Function1D function, BufferedImage result, int nbCPU)
    {
        this.function = function;
        Filter(source, result, nbCPU);
    }

    /**
     * Relies on a function already stored through another Filter overload or Parameters.
     */
    public BufferedImage Filter(BufferedImage source, int nbCPU)
    {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
    {
        if(function == null) throw new IllegalArgumentException("Any function defined.");

        int max;
        // Only the source type is inspected: max is the top representable level, and every other
        // type, colour included, is rejected before any table work.
        switch(source.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
            max = 255;
            break;

            case BufferedImage.TYPE_USHORT_GRAY:
            max = 65535;
            break;

            default:
            throw new IllegalArgumentException("Image type not supported (yet).");
        }

        // Reallocates only when the depth changes, e.g. 256 to 65536 entries when moving from a
        // byte to a ushort image; otherwise the old array is reused, which is fine because every
        // entry is overwritten below.
        if(lut == null || lut.length != max + 1)
        {
            lut = null;
            lut = new int[max + 1];
        }

        // Cost is max + 1 curve evaluations whatever the image size. Example with Linear(2, 255):
        // mid is 127.5, level 200 gives 127.5 + 2 * 72.5 = 272.5, rounded to 273, which the clamp
        // below reduces to 255.
        for(int i = 0; i < lut.length; i++)
            lut[i] = (int)Math.round(function.Compute((double)i));

        // Clamp the LUT values to [0, max]
        ArrayComparator.Compare(lut, ">=", 0, lut, 0, lut);
        ArrayComparator.Compare(lut, "<=", max, lut, max, lut);

        ImageOperations.Lut(source, lut, result);
    }

    /**
     * Takes exactly one value and casts it to Function1D, so any other type fails with
     * ClassCastException; a null is stored as is and makes the next function-less Filter throw.
     */
    public void Parameters(Object... parameters)
    {
        if(parameters.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
        function = (Function1D)parameters[0];
    }

    /**
     * Builds a fresh one-element list with the current function, which may be null.
     */
    public List<Object> Parameters()
    {
        List<Object> params = new ArrayList<Object>(1);
        params.add(function);
        return params;
    }

    /**
     * Curve mid + mid * tanh(lambda * 15 * (X / mid - 1)), written with exp since (e^2L - 1) /
     * (e^2L + 1) equals tanh(L). Level mid maps to itself, and outputs stay between 0 and max.
     * Example max 255, lambda 0.1: X = 191.25 gives L = 0.75, tanh about 0.635, output about
     * 208.5.
     */
    public Function1D HyperbolicTangent(final double lambda, final int max)
    {
        return new Function1D()
        {
            // Scales lambda so that lambda 1 already drives the ends to tanh(±15), practically
            // full saturation.
            private double stretcher = 15;
            private double mid = max / 2.0;

            @Override public double Compute(double X)
            {
                double LX = lambda * (X / mid - 1) * stretcher;
                double val = Math.exp(2.0 * LX);
                return mid * (val - 1.0) / (val + 1.0) + mid;
            }

            @Override public float Compute(float X)
            {
                double LX = lambda * (X / mid - 1) * stretcher;
                double val = Math.exp(2.0 * LX);
                return (float)(mid * (val - 1.0) / (val + 1.0) + mid);
            }

            // The array forms read only the first element, matching the declared dimension of 1.
            @Override public double Compute(double[] variables) { return Compute(variables[0]); }
            @Override public float Compute(float[] variables) { return Compute(variables[0]); }

            @Override public double ComputeSafer(double[] variables) { return Compute(variables[0]); }
            @Override public float ComputeSafer(float[] variables) { return Compute(variables[0]); }

            // Coefficient and cloning methods throw; the curve is fixed by lambda and max captured
            // when the factory ran.
            @Override public void setCoefficients(double[] Coefficients) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public void setCoefficients(float[] Coefficients) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public double[] getCoefficients(double[] useless) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public float[] getCoefficients(float[] useless) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public double Coefficient(int num, double[] useless) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public float Coefficient(int num, float[] useless) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public void Coefficient(int num, double value) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public void Coefficient(int num, float value) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public int Dimension() { return 1; }
            @Override public boolean hasConstant() { return false; }

            @Override public Function Clone() { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public Function Instance(double[] coefficients) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public Function Instance(float[] coefficients) { throw new UnsupportedOperationException("Not supported yet."); }
        };
    }

    /**
     * Logistic curve max / (1 + e^L) with L = -lambda * 30 * (X / mid - 1), so level mid maps to
     * max / 2. Example max 255, lambda 0.1: X = 191.25 gives L = -1.5, 1 / (1 + e^-1.5) about
     * 0.818, output about 208.5. A negative lambda inverts the curve.
     */
    public Function1D Sigmoid(final double lambda, final int max)
    {
        return new Function1D()
        {
            private double gap = 30;
            private double mid = max / 2.0;

            @Override public double Compute(double X)
            {
                double LX = -lambda * (X / mid - 1) * gap;

                // Beyond |L| = 30 the result is pinned straight to max or 0 without calling exp;
                // at that bound the logistic differs from its limit by about e^-30 of max, far
                // below one level.
                if(LX < -gap) return max;
                if(gap < LX) return 0.0f;

                double val = 1.0 / (1.0 + Math.exp(LX));
                return val * max;
            }

            @Override public float Compute(float X)
            {
                // Same computation as the double version, cast to float at the end.
                double LX = -lambda * (X / mid - 1) * gap;

                if(LX < -gap) return max;
                if(gap < LX) return 0.0f;

                double val = 1.0 / (1.0 + Math.exp(LX));
                return (float)(val * max);
            }

            @Override public double Compute(double[] variables) { return Compute(variables[0]); }
            @Override public float Compute(float[] variables) { return Compute(variables[0]); }

            @Override public double ComputeSafer(double[] variables) { return Compute(variables[0]); }
            @Override public float ComputeSafer(float[] variables) { return Compute(variables[0]); }

            @Override public void setCoefficients(double[] Coefficients) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public void setCoefficients(float[] Coefficients) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public double[] getCoefficients(double[] useless) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public float[] getCoefficients(float[] useless) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public double Coefficient(int num, double[] useless) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public float Coefficient(int num, float[] useless) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public void Coefficient(int num, double value) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public void Coefficient(int num, float value) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public int Dimension() { return 1; }
            @Override public boolean hasConstant() { return false; }

            @Override public Function Clone() { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public Function Instance(double[] coefficients) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public Function Instance(float[] coefficients) { throw new UnsupportedOperationException("Not supported yet."); }
        };
    }

    /**
     * Straight line through (mid, mid) with slope lambda: above 1 stretches contrast, between 0
     * and 1 flattens it, and -1 inverts, e.g. with max 255, level 0 maps to 255. Outputs are
     * unbounded here and rely on the clamp in Filter.
     */
    public Function1D Linear(final double lambda, final int max)
    {
        return new Function1D()
        {
            private double mid = max / 2.0;

            // Both scalar forms compute the same value, the float one rounding the double result.
            @Override public double Compute(double X) { return mid + lambda * (X - mid); }

            @Override public float Compute(float X) { return (float)(mid + lambda * (X - mid)); }

            @Override public double Compute(double[] variables) { return Compute(variables[0]); }
            @Override public float Compute(float[] variables) { return Compute(variables[0]); }

            @Override public double ComputeSafer(double[] variables) { return Compute(variables[0]); }
            @Override public float ComputeSafer(float[] variables) { return Compute(variables[0]); }

            @Override public void setCoefficients(double[] Coefficients) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public void setCoefficients(float[] Coefficients) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public double[] getCoefficients(double[] useless) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public float[] getCoefficients(float[] useless) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public double Coefficient(int num, double[] useless) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public float Coefficient(int num, float[] useless) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public void Coefficient(int num, double value) { throw new UnsupportedOperationException("Not supported yet."); }
            @Override public void Coefficient(int num, float value) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public int Dimension() { return 1; }
            @Override public boolean hasConstant() { return false; }

            @Override public Function Clone() { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public Function Instance(double[] coefficients) { throw new UnsupportedOperationException("Not supported yet."); }

            @Override public Function Instance(float[] coefficients) { throw new UnsupportedOperationException("Not supported yet."); }
        };
    }
}
