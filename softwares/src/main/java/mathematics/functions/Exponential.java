/*
 * Evaluates alpha * exp(-lambda * x^power) for a single variable, using Math.pow for the power.
 * Each of the three coefficients is stored twice, once as double and once as float. Every
 * constructor and setter writes both copies, so the double and float paths see the same parameters
 * up to float rounding. Coefficients are indexed 0 = alpha, 1 = lambda and 2 = power throughout.
 * Instance requires exactly three values, while setCoefficients reads the first three and ignores
 * any others.
 */
package mathematics.functions;

public class Exponential implements Function
	{
	private float alphaf, lambdaf, powerf;
	private double alphad, lambdad, powerd;

	public Exponential(final float alpha, final float lambda, final float power)
		{
		alphad = alpha;
		lambdad = lambda;
		powerd = power;
		alphaf = alpha;
		lambdaf = lambda;
		powerf = power;
		}

	/**
	 * Narrowing to float can round the parameters, so the float path may differ slightly from the
	 * double path.
	 */
	public Exponential(final double alpha, final double lambda, final double power)
		{
		alphad = alpha;
		lambdad = lambda;
		powerd = power;
		alphaf = (float) alpha;
		lambdaf = (float) lambda;
		powerf = (float) power;
		}

	@Override
	public double ComputeSafer(final double[] variables)
		{
		if (variables.length != 1)
			throw new IllegalArgumentException("1D function, so only 1 parameter required.");
		return Compute(variables);
		}

	@Override
	public double Compute(final double[] variables)
		{
		// Example: alpha 2, lambda 1, power 2 and x = 1 give 2 * exp(-1), about 0.736. Math.pow
		// returns NaN for a negative x with a non-integer power, and that NaN passes through to
		// the result.
		return alphad * Math.exp(-lambdad * Math.pow(variables[0], powerd));
		}

	@Override
	public float ComputeSafer(final float[] variables)
		{
		if (variables.length != 1)
			throw new IllegalArgumentException("1D function, so only 1 parameter required.");
		return Compute(variables);
		}

	@Override
	public float Compute(final float[] variables)
		{
		// Multiplying the float lambda by Math.pow's double result makes the exponent a double, so
		// exp runs in double and its result is narrowed before it is multiplied by alphaf.
		return alphaf * (float) Math.exp(-lambdaf * Math.pow(variables[0], powerf));
		}

	@Override
	public void setCoefficients(final double[] Coefficients)
		{
		// Needs at least three entries; any entries after the third are ignored.
		alphad = Coefficients[0];
		lambdad = Coefficients[1];
		powerd = Coefficients[2];
		alphaf = (float) Coefficients[0];
		lambdaf = (float) Coefficients[1];
		powerf = (float) Coefficients[2];
		}

	@Override
	public void setCoefficients(final float[] Coefficients)
		{
		alphad = Coefficients[0];
		lambdad = Coefficients[1];
		powerd = Coefficients[2];
		alphaf = Coefficients[0];
		lambdaf = Coefficients[1];
		powerf = Coefficients[2];
		}

	@Override
	public double[] getCoefficients(final double[] useless)
		{
		// Returns a new array on each call, so callers can change it without touching this
		// function.
		return new double[]
			{
					alphad,
					lambdad,
					powerd
			};
		}

	@Override
	public float[] getCoefficients(final float[] useless)
		{
		return new float[]
			{
					alphaf,
					lambdaf,
					powerf
			};
		}

	@Override
	public double Coefficient(final int num, final double[] useless)
		{
		switch (num)
			{
			case 0:
				return alphad;
			case 1:
				return lambdad;
			case 2:
				return powerd;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,2].");
			}
		}

	@Override
	public float Coefficient(final int num, final float[] useless)
		{
		switch (num)
			{
			case 0:
				return alphaf;
			case 1:
				return lambdaf;
			case 2:
				return powerf;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,2].");
			}
		}

	/**
	 * Like setCoefficients, this updates both the double and the float copy.
	 */
	@Override
	public void Coefficient(final int num, final double value)
		{
		switch (num)
			{
			case 0:
				alphad = value;
				alphaf = (float) value;
				break;
			case 1:
				lambdad = value;
				lambdaf = (float) value;
				break;
			case 2:
				powerd = value;
				powerf = (float) value;
				break;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,2].");
			}
		}

	/**
	 * Sets both the float copy and the double copy, which Clone uses.
	 */
	@Override
	public void Coefficient(final int num, final float value)
		{
		switch (num)
			{
			case 0:
				alphaf = value;
				alphad = value;
				break;
			case 1:
				lambdaf = value;
				lambdad = value;
				break;
			case 2:
				powerf = value;
				powerd = value;
				break;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,2].");
			}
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
		// Built from the double copies.
		return new Exponential(alphad, lambdad, powerd);
		}

	@Override
	public Function Instance(final double[] coefficients)
		{
		// The length is checked here, so a wrong count throws before any object is built.
		if (coefficients.length != 3)
			throw new IllegalArgumentException("An array of length 3 is required.");
		return new Exponential(coefficients[0], coefficients[1], coefficients[2]);
		}

	@Override
	public Function Instance(final float[] coefficients)
		{
		if (coefficients.length != 3)
			throw new IllegalArgumentException("An array of length 3 is required.");
		return new Exponential(coefficients[0], coefficients[1], coefficients[2]);
		}
	}
