/*
 * Returns half the squared Euclidean distance between the input vector and a stored center held as
 * the coefficients. The constructor decides whether the center is stored as double or as float,
 * and only the matching overloads work. ComputeSafer checks the type and the length before
 * delegating to the unchecked Compute. The setters write straight into the stored center because
 * no other value is derived from it, and Clone and Instance build new objects through the copying
 * constructors.
 */
package mathematics.functions;

import java.util.Arrays;

/**
 * A simple function.
 *
 */
public class EuclideanRadialBasis implements Function
	{
	/**
	 * Each constructor fills only one of these and leaves the other null; Dimension and Clone use
	 * whichever is set.
	 */
	private double[] CoefficientsDouble = null;
	private float[] CoefficientsFloat = null;

	public EuclideanRadialBasis(final int dimension, final double[] useless)
		{
		// The dimension constructors put the center at the origin, so Compute then returns half
		// the squared length of the input.
		CoefficientsDouble = new double[dimension];
		Arrays.fill(CoefficientsDouble, 0);
		}

	/**
	 * Constructor.
	 *
	 * @param Coefficients
	 *            the coefficients.
	 */
	public EuclideanRadialBasis(final double[] Coefficients)
		{
		CoefficientsDouble = Arrays.copyOf(Coefficients, Coefficients.length);
		}

	public EuclideanRadialBasis(final int dimension, final float[] useless)
		{
		CoefficientsFloat = new float[dimension];
		Arrays.fill(CoefficientsFloat, 0);
		}

	/**
	 * Constructor.
	 *
	 * @param Coefficients
	 *            the coefficients.
	 */
	public EuclideanRadialBasis(final float[] Coefficients)
		{
		CoefficientsFloat = Arrays.copyOf(Coefficients, Coefficients.length);
		}
	
	@Override
	public double ComputeSafer(final double[] variables)
		{
		if(CoefficientsDouble == null)
			throw new IllegalArgumentException("The function is defined using Float, not Double.");
		if (variables.length != CoefficientsDouble.length)
			throw new IllegalArgumentException("parameters.length != Coefficients.length.");
		return Compute(variables);
		}

	@Override
	public double Compute(final double[] variables)
		{
		double sum = 0, v;
		// Example: center {1, 1} and variables {4, 5} give (9 + 16) / 2 = 12.5. An empty input
		// skips the loop and gives 0.
		for (int i = 0; i < variables.length; i++)
			{
			v = variables[i] - CoefficientsDouble[i];
			sum += (v * v);
			}
		return sum/2;
		}

	@Override
	public float ComputeSafer(final float[] variables)
		{
		if(CoefficientsFloat == null)
			throw new IllegalArgumentException("The function is defined using Double, not Float.");
		if (variables.length != CoefficientsFloat.length)
			throw new IllegalArgumentException("parameters.length != Coefficients.length.");
		return Compute(variables);
		}

	@Override
	public float Compute(final float[] variables)
		{
		float sum = 0, v;
		// Sums in float, so the result can round differently from the double overload for the same
		// values.
		for(int i=0; i<variables.length; i++)
			{
			v = variables[i] - CoefficientsFloat[i];
			sum += (v * v);
			}
		return sum/2;
		}

	@Override
	public void setCoefficients(final double[] Coefficients)
		{
		// Copies into the existing array, so the argument may not be longer than the stored
		// center; entries past its length keep their old values.
		System.arraycopy(Coefficients, 0, CoefficientsDouble, 0, Coefficients.length);
		}

	@Override
	public void setCoefficients(final float[] Coefficients)
		{
		System.arraycopy(Coefficients, 0, CoefficientsFloat, 0, Coefficients.length);
		}

	@Override
	public double[] getCoefficients(final double[] useless)
		{
		// Returns the internal array itself, so changing it moves the center of this function.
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

	@Override
	public void Coefficient(final int num, final double value)
		{
		CoefficientsDouble[num] = value;
		}

	@Override
	public void Coefficient(final int num, final float value)
		{
		CoefficientsFloat[num] = value;
		}

	@Override
	public int Dimension()
		{
		return (CoefficientsFloat != null)? CoefficientsFloat.length : CoefficientsDouble.length;
		}

	@Override
	public boolean hasConstant()
		{
		return false;
		}

	@Override
	public Function Clone()
		{
		EuclideanRadialBasis ssf = null;
		// Copies the stored center through the array constructor, so the clone shares no array
		// with this object.
		if(CoefficientsDouble != null)
			ssf = new EuclideanRadialBasis(CoefficientsDouble);
		else
			ssf = new EuclideanRadialBasis(CoefficientsFloat);
		return ssf;
		}

	@Override
	public Function Instance(final double[] coefficients)
		{
		return new EuclideanRadialBasis(coefficients);
		}

	@Override
	public Function Instance(final float[] coefficients)
		{
		return new EuclideanRadialBasis(coefficients);
		}
	}
