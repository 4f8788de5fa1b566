/*
 * Evaluates a one-variable cap that peaks at 1 when X = 0 and falls as the magnitude of X grows,
 * raised to an integer power and divided by the same power of radius. Power and radius are fixed
 * at construction. Every array and float entry point funnels into Compute(double), and Clone and
 * both Instance overloads rebuild the object from the stored pair.
 */
package mathematics.functions;

import mathematics.Maths;

public class AbsConvex implements Function1D
	{
	private final int power;
	private final int radius;
	private final double denominator;
	
	/**
	 * Both values must be at least 1, which rejects a zero or negative radius before it becomes
	 * the base of denominator.
	 */
	public AbsConvex(final int power, final int radius)
		{
		if (power < 1)
			throw new IllegalArgumentException("power < 1");
		if (radius < 1)
			throw new IllegalArgumentException("radius < 1");
		this.power = power;
		this.radius = radius;
		denominator = Maths.Power(radius, power);
		}

	@Override
	public double ComputeSafer(double[] variable)
		{
		if (variable.length != 1)
			throw new IllegalArgumentException("1D function, so only 1 parameter required.");
		return Compute(variable[0]);
		}

	@Override
	public double Compute(double[] variable)
		{
		// Only ComputeSafer checks the length; here only element 0 is read, so an empty array
		// throws ArrayIndexOutOfBoundsException.
		return Compute(variable[0]);
		}

	@Override
	public double Compute(double X)
		{
		// The unary minus applies to the quotient before 1 is added. Where |X| equals radius,
		// numerator and denominator use the same base and exponent, giving 1 - 1 = 0.
		return -Maths.Power(Math.abs(X), power) / denominator + 1;
		}

	@Override
	public float ComputeSafer(float[] variable)
		{
		if (variable.length != 1)
			throw new IllegalArgumentException("1D function, so only 1 parameter required.");
		return Compute(variable[0]);
		}

	@Override
	public float Compute(float[] variable)
		{
		return Compute(variable[0]);
		}

	@Override
	public float Compute(float X)
		{
		// Widens to double, evaluates there and narrows the result back to float.
		return (float) Compute((double) X);
		}

	@Override
	public void setCoefficients(double[] Coefficients)
		{
		}

	@Override
	public void setCoefficients(float[] Coefficients)
		{
		}

	@Override
	public double[] getCoefficients(double[] useless)
		{
		// Returns a fresh array on each call, with power at index 0 and radius at index 1.
		return new double[] {power,radius};
		}

	@Override
	public float[] getCoefficients(float[] useless)
		{
		return new float[] {power,radius};
		}

	@Override
	public double Coefficient(int num, double[] useless)
		{
		switch (num)
			{
			case 0:
				return power;
			case 1:
				return radius;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,1].");
			}
		}

	@Override
	public float Coefficient(int num, float[] useless)
		{
		switch (num)
			{
			case 0:
				return power;
			case 1:
				return radius;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,1].");
			}
		}

	@Override
	public void Coefficient(int num, double value)
		{
		}

	@Override
	public void Coefficient(int num, float value)
		{
		}

	@Override
	public int Dimension()
		{
		return 1;
		}

	@Override
	public boolean hasConstant()
		{
		return false;
		}

	@Override
	public Function Clone()
		{
		return new AbsConvex(power,radius);
		}

	@Override
	public Function Instance(final double[] coefficients)
		{
		return Clone();
		}

	@Override
	public Function Instance(final float[] coefficients)
		{
		return Clone();
		}
	}
