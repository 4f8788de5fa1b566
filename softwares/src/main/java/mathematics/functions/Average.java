/*
 * Computes a weighted mean: each variable is multiplied by its weight, the products are summed,
 * and the sum is divided by a stored divisor that the constructors and weight setters refresh from
 * the weights. The constructor decides whether an instance holds its weights as double or as
 * float, and only the matching overloads work. The checked ComputeSafer methods reject the other
 * type and mismatched lengths, while Compute checks neither. The dimension constructors set every
 * weight to 1, so the result is the plain mean.
 */
package mathematics.functions;

import arrays.ArrayFeatures;

import java.util.Arrays;

/**
 * A simple function.
 *
 */
public class Average implements Function
	{
	/**
	 * Each constructor fills only one of these arrays and leaves the other null; Dimension and
	 * Clone test them to see which is set.
	 */
	protected double[] CoefficientsDouble = null;
	protected float[] CoefficientsFloat = null;
	/**
	 * Both start at 1; each constructor replaces the divisor for its own type, and the other
	 * divisor keeps this value.
	 */
	protected float sumweightsfloat = 1;
	protected double sumweightsdouble = 1;
	private final ArrayFeatures AF = new ArrayFeatures();

	public Average(final int dimension, final double[] useless)
		{
		CoefficientsDouble = new double[dimension];
		Arrays.fill(CoefficientsDouble, 1);
		// With all weights 1 the divisor is the count, so dimension 3 and variables {1, 2, 6} give
		// 9 / 3 = 3.
		sumweightsdouble = dimension;
		}

	/**
	 * Constructor.
	 *
	 * @param Coefficients
	 *            the coefficients.
	 */
	public Average(final double[] Coefficients)
		{
		CoefficientsDouble = Arrays.copyOf(Coefficients, Coefficients.length);
		// Here the divisor comes from ArrayFeatures.Integral of the weights, not from a count.
		sumweightsdouble = AF.Integral(Coefficients);
		}

	public Average(final int dimension, final float[] useless)
		{
		CoefficientsFloat = new float[dimension];
		Arrays.fill(CoefficientsFloat, 1);
		sumweightsfloat = dimension;
		}

	/**
	 * Constructor.
	 *
	 * @param Coefficients
	 *            the coefficients.
	 */
	public Average(final float[] Coefficients)
		{
		CoefficientsFloat = Arrays.copyOf(Coefficients, Coefficients.length);
		sumweightsfloat = (float) AF.Integral(Coefficients);
		}

	@Override
	public double ComputeSafer(final double[] variables)
		{
		if (CoefficientsDouble == null)
			throw new IllegalArgumentException("The function is defined using Float, not Double.");
		if (variables.length != CoefficientsDouble.length)
			throw new IllegalArgumentException("parameters.length != Coefficients.length.");
		return Compute(variables);
		}

	@Override
	public double Compute(final double[] variables)
		{
		double sum = 0;
		// Loops over variables.length, so variables longer than the weights throw
		// ArrayIndexOutOfBoundsException; the length check exists only in ComputeSafer.
		for (int i = 0; i < variables.length; i++)
			{
			sum += CoefficientsDouble[i] * variables[i];
			}
		return sum / sumweightsdouble;
		}

	@Override
	public float ComputeSafer(final float[] variables)
		{
		if (CoefficientsFloat == null)
			throw new IllegalArgumentException("The function is defined using Double, not Float.");
		if (variables.length != CoefficientsFloat.length)
			throw new IllegalArgumentException("parameters.length != Coefficients.length.");
		return Compute(variables);
		}

	@Override
	public float Compute(final float[] variables)
		{
		float sum = 0;
		for (int i = 0; i < variables.length; i++)
			{
			sum += CoefficientsFloat[i] * variables[i];
			}
		return sum / sumweightsfloat;
		}

	@Override
	public void setCoefficients(final double[] Coefficients)
		{
		// Copies into the existing array, so the weight count cannot grow, then recomputes the
		// divisor from the given array.
		System.arraycopy(Coefficients, 0, CoefficientsDouble, 0, Coefficients.length);
		sumweightsdouble = AF.Integral(Coefficients);
		}

	@Override
	public void setCoefficients(final float[] Coefficients)
		{
		System.arraycopy(Coefficients, 0, CoefficientsFloat, 0, Coefficients.length);
		sumweightsfloat = (float) AF.Integral(Coefficients);
		}

	@Override
	public double[] getCoefficients(final double[] useless)
		{
		// Returns the internal array, not a copy; writes through it change the results without
		// refreshing the divisor.
		return CoefficientsDouble;
		}

	@Override
	public float[] getCoefficients(final float[] useless)
		{
		return CoefficientsFloat;
		}

	@Override
	public double Coefficient(final int num, final double[] useless)
		{
		return CoefficientsDouble[num];
		}

	@Override
	public float Coefficient(final int num, final float[] useless)
		{
		return CoefficientsFloat[num];
		}

	/**
	 * Changes one weight and recomputes the stored sum, so later results stay normalized by the
	 * true total.
	 */
	@Override
	public void Coefficient(final int num, final double value)
		{
		CoefficientsDouble[num] = value;
		sumweightsdouble = AF.Integral(CoefficientsDouble);
		}

	@Override
	public void Coefficient(final int num, final float value)
		{
		CoefficientsFloat[num] = value;
		sumweightsfloat = (float) AF.Integral(CoefficientsFloat);
		}

	@Override
	public int Dimension()
		{
		// The float array is used when present; otherwise the double array gives the count.
		return CoefficientsFloat != null ? CoefficientsFloat.length : CoefficientsDouble.length;
		}

	@Override
	public boolean hasConstant()
		{
		return false;
		}

	@Override
	public Function Clone()
		{
		Average a = null;
		// Goes through the copying constructor, which copies the weights and recomputes the
		// divisor instead of reusing the stored one.
		if (CoefficientsDouble != null)
			a = new Average(CoefficientsDouble);
		else
			a = new Average(CoefficientsFloat);
		return a;
		}

	@Override
	public Function Instance(final double[] coefficients)
		{
		return new Average(coefficients);
		}

	@Override
	public Function Instance(final float[] coefficients)
		{
		return new Average(coefficients);
		}
	}
