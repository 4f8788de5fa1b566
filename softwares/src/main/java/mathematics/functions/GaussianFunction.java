/*
 * Evaluates a one-variable bell curve, signal * exp(-0.5 * (x - center)^2 / sigma2), where the
 * stored signal already includes the 1 / sqrt(2 * pi * sigma^2) normalization. The constructors
 * take the raw signal and sigma and convert them. By contrast, setCoefficients and the
 * single-coefficient setters store the given values unchanged, in the same form that
 * getCoefficients returns. Instance with a double array uses the converting constructor, so it
 * expects raw [center, signal, sigma]. The float overloads compute in double and narrow only the
 * result.
 */
package mathematics.functions;

/**
 * Gaussian function (normal distribution). For training purpose, the three
 * coefficients are the center, the normalized signal and the squared sigma.
 *
 */
public class GaussianFunction implements Function
	{
	/**
	 * signal holds the normalized amplitude and sigma2 the squared width, not the constructor
	 * arguments.
	 */
	private double center, signal, sigma2;

	/**
	 * Constructor.
	 * 
	 * @param center
	 *            the center of the Gaussian.
	 * @param signal
	 *            the signal function.
	 * @param sigma
	 *            the standard deviation.
	 */
	public GaussianFunction(final double center, final double signal, final double sigma)
		{
		this.center = center;
		this.sigma2 = sigma * sigma;
		// Divides by sqrt(2 * pi * sigma^2). Example: signal 1, sigma 1 stores 1 / sqrt(2 * pi), about
		// 0.399. A sigma of 0 gives division by zero.
		this.signal = signal / Math.sqrt(2 * Math.PI * sigma2);
		}

	/**
	 * Constructor.
	 * 
	 * @param coefficients
	 *            the 3 coefficients: {@code [center, signal, sigma]}.
	 */
	public GaussianFunction(final double[] coefficients)
		{
		if (coefficients.length != 3)
			throw new IllegalArgumentException("An array of length 3 is required.");
		this.center = coefficients[0];
		// The raw sigma is squared here, so a negative sigma gives the same curve as its absolute
		// value.
		this.sigma2 = coefficients[2] * coefficients[2];
		this.signal = coefficients[1] / Math.sqrt(2 * Math.PI * sigma2);
		}

	@Override
	public double ComputeSafer(final double[] variable)
		{
		if (variable.length != 1)
			throw new IllegalArgumentException("1D function, so only 1 parameter required.");
		return Compute(variable);
		}

	@Override
	public double Compute(final double[] variable)
		{
		// Only variable[0] is read. Example: center 0, signal 1, sigma 1 and x = 1 give arg 0.5
		// and a result of about 0.399 * 0.607, roughly 0.242.
		double r = Math.abs(variable[0] - center), arg = 0.5 * r * r / sigma2;
		return signal * Math.exp(-arg);
		}

	@Override
	public float ComputeSafer(final float[] variable)
		{
		if (variable.length != 1)
			throw new IllegalArgumentException("1D function, so only 1 parameter required.");
		return Compute(variable);
		}
	
	@Override
	public float Compute(final float[] variable)
		{
		// Subtracting the double center promotes the float input, so the math runs in double and
		// only the returned value is narrowed.
		double r = Math.abs(variable[0] - center), arg = 0.5 * r * r / sigma2;
		return (float) (signal * Math.exp(-arg));
		}

	@Override
	public void setCoefficients(final double[] Coefficients)
		{
		// Stores the values unchanged, with no normalization or squaring, so the array must
		// already have the getCoefficients form: [center, normalized signal, sigma2].
		center = Coefficients[0];
		signal = Coefficients[1];
		sigma2 = Coefficients[2];
		}

	@Override
	public void setCoefficients(final float[] Coefficients)
		{
		center = Coefficients[0];
		signal = Coefficients[1];
		sigma2 = Coefficients[2];
		}

	@Override
	public double[] getCoefficients(final double[] useless)
		{
		// Returns the stored normalized signal and squared sigma, which setCoefficients accepts
		// back unchanged.
		return new double[]
			{
					center,
					signal,
					sigma2
			};
		}
	
	@Override
	public float[] getCoefficients(final float[] useless)
		{
		return new float[]
			{
					(float) center,
					(float) signal,
					(float) sigma2
			};
		}
	
	@Override
	public double Coefficient(final int num, final double[] useless)
		{
		switch (num)
			{
			case 0:
				return center;
			case 1:
				return signal;
			case 2:
				return sigma2;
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
				return (float) center;
			case 1:
				return (float) signal;
			case 2:
				return (float) sigma2;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,2].");
			}
		}

	@Override
	public void Coefficient(final int num, final double value)
		{
		switch (num)
			{
			case 0:
				center = value;
				break;
			case 1:
				signal = value;
				break;
			case 2:
				sigma2 = value;
				break;
			default:
				throw new IllegalArgumentException("Coefficient number must be into the range [0,2].");
			}
		}

	@Override
	public void Coefficient(final int num, final float value)
		{
		switch (num)
			{
			case 0:
				center = value;
				break;
			case 1:
				signal = value;
				break;
			case 2:
				sigma2 = value;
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
		// The constructor normalizes the signal and squares sigma, so undo both here.
		return new GaussianFunction(center, signal * Math.sqrt(2 * Math.PI * sigma2), Math.sqrt(sigma2));
		}

	@Override
	public Function Instance(final double[] coefficients)
		{
		return new GaussianFunction(coefficients);
		}
	
	@Override
	public Function Instance(final float[] coefficients)
		{
		// Passes the floats to the three-value constructor, widening each one. There is no length
		// check, so fewer than three entries throw ArrayIndexOutOfBoundsException and any extra
		// entries are ignored.
		return new GaussianFunction(coefficients[0], coefficients[1], coefficients[2]);
		}
	}
