/*
 * Computes statistics over one channel of a DV volume by checking dv.Type, fetching that channel's
 * typed buffer (byte, short, int, float or double) and handing it to one reused ArrayFeatures
 * instance. Each method stores its result in public fields, and most also copy follow-on values
 * such as sum, count, moments, ranks or extremes from AF's getters. Callers can therefore read
 * either the return value or the fields afterwards. Overloads taking an int excluded value serve
 * byte, short and int data, and those taking a double serve float and double data; an unsupported
 * type throws IllegalArgumentException. Fields hold whatever the last call that touched them
 * wrote, and each method reads AF's getters after its own AF call, so calls on one instance must
 * not overlap.
 */
package dv;

import arrays.ArrayFeatures;

/**
 * Results are public mutable fields. A new instance starts with the integral fields at -1 and
 * every other result at 0 until a method overwrites them.
 */
public final class DvFeatures
{
	// Returns
	public long   Integral         = -1L;
	public double IntegralDouble   = -1D;
	public long   IntegralAbs      = -1L;
	public double IntegralAbsDouble= -1D;
	/**
	 * Element count behind the last result. Depending on the method, it is set from dv.Length,
	 * copied from AF.Size(), or left at 0.
	 */
	public int    Size             = 0;
	public double Average          = 0D;
	public double Variance         = 0D;
	public double StandardDeviation= 0D;
	public double Kurtosis         = 0D;
	public double Skewness         = 0D;
	public double Contrast         = 0D;
	public double Michelson        = 0D;
	public double Minimum          = 0D;
	public double Maximum          = 0D;
	/**
	 * Positions that AF reports for the extremes. They are copied by Ranks and by some
	 * Minimum/Maximum overloads.
	 */
	public int    MinimumIndex     = 0;
	public int    MaximumIndex     = 0;
	/**
	 * Rank fields are written only by the Ranks overloads, each from the AF getter with the
	 * matching suffix.
	 */
	public double Rank01           = 0D;
	public double Rank025          = 0D;
	public double Rank05           = 0D;
	public double Rank10           = 0D;
	public double Rank25           = 0D;
	public double Rank50           = 0D;
	public double Rank75           = 0D;
	public double Rank90           = 0D;
	public double Rank95           = 0D;
	public double Rank975          = 0D;
	public double Rank99           = 0D;

	// Dependencies
	private  final ArrayFeatures AF = new ArrayFeatures(); // Useful and reusable Dependencies

	/**
	 * The buffer is chosen by dv.Type, not by the argument type. Float and double data throw here
	 * even when the excluded value is whole; use the double overload for them. AF's count is
	 * stored in Size and returned.
	 */
	public int Counter(final DV dv, final int channel, final int ForbiddenValue)
	{
		// Resetting before the switch means a throw for an unsupported type leaves Size at 0
		// rather than a previous count.
		Size = 0;
	
		switch(dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			// The int is narrowed by cast before matching stored bytes, so 255 becomes (byte) -1
			// and 300 becomes 44.
			Size = AF.Counter(dv.getDataBufferByte(channel), (byte) ForbiddenValue);
			break;

		case DV.TYPE_SHORT_GRAY:
			Size = AF.Counter(dv.getDataBufferShort(channel), (short) ForbiddenValue);
			break;

		case DV.TYPE_INT_GRAY:
			Size = AF.Counter(dv.getDataBufferInt(channel), ForbiddenValue);
			break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		return Size;
	}

	/**
	 * Float data is compared against the value narrowed to float, so 0.1 becomes 0.1f; double data
	 * uses the value as given.
	 */
	public int Counter(final DV dv, final int channel, final double ForbiddenValue)
	{
		Size = 0;
		switch (dv.Type)
		{
			case DV.TYPE_FLOAT_GRAY:
				Size = AF.Counter(dv.getDataBufferFloat(channel), (float) ForbiddenValue);
				break;

			case DV.TYPE_DOUBLE_GRAY:
				Size = AF.Counter(dv.getDataBufferDouble(channel), ForbiddenValue);
				break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	
		return Size;
	}

	/**
	 * Sums the whole channel with no exclusion. Integer data returns the long sum. Double data
	 * stores its sum only in IntegralDouble, so the returned long stays at its reset value of 0;
	 * read the field instead. Float data throws.
	 */
	public long Integral(final DV dv, final int channel)
	{
		// Clearing all three first keeps sums from an earlier call from mixing with this one, and
		// leaves them at 0 if the switch throws.
		Size = 0;
		Integral = 0;
		IntegralDouble = 0D;
	
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			Integral = AF.Integral(dv.getDataBufferByte(channel));
			break;

		case DV.TYPE_SHORT_GRAY:
			Integral = AF.Integral(dv.getDataBufferShort(channel));
			break;

		case DV.TYPE_INT_GRAY:
			Integral = AF.Integral(dv.getDataBufferInt(channel));
			break;

		case DV.TYPE_DOUBLE_GRAY:
			IntegralDouble = AF.Integral(dv.getDataBufferDouble(channel));
			break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	
		// Set only after a successful switch. The count is dv.Length, not a value reported by AF.
		Size = dv.Length;
		return Integral;
	}

	/**
	 * Integer-only sum with an excluded value narrowed by cast as in Counter. Size is zeroed and
	 * not set again here, so run Counter or an Average overload when the count is needed.
	 */
	public long Integral(final DV dv, final int channel, final int ForbiddenValue)
	{
		Size = 0;
		Integral = 0;
		IntegralDouble = 0D;

		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			Integral = AF.Integral(dv.getDataBufferByte(channel), (byte) ForbiddenValue);
			break;

		case DV.TYPE_SHORT_GRAY:
			Integral = AF.Integral(dv.getDataBufferShort(channel), (short) ForbiddenValue);
			break;

		case DV.TYPE_INT_GRAY:
			Integral = AF.Integral(dv.getDataBufferInt(channel), ForbiddenValue);
			break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	
		return Integral;
	}

	public double Integral(final DV dv, final int channel, final double ForbiddenValue)
	{
		Size = 0;
		// The chained assignment stores 0 in the long Integral, then its widened value 0.0 in
		// IntegralDouble.
		IntegralDouble = Integral = 0;

		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			IntegralDouble = AF.Integral(dv.getDataBufferFloat(channel), (float) ForbiddenValue);
			break;

		case DV.TYPE_DOUBLE_GRAY:
			IntegralDouble = AF.Integral(dv.getDataBufferDouble(channel), ForbiddenValue);
			break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	
		return IntegralDouble;
	}

	/**
	 * Covers all five types and resets nothing beforehand. After AF.Average, it reads AF's sum and
	 * count getters, which reflect that same pass, so those reads must stay after the Average
	 * call. Integer data refreshes Integral, and float or double data refreshes IntegralDouble;
	 * the other sum keeps its old value.
	 */
	public double Average(final DV dv, final int channel)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			Average = AF.Average(dv.getDataBufferFloat(channel));
			IntegralDouble = AF.IntegralDouble();
		break;

		case DV.TYPE_BYTE_GRAY:
			Average = AF.Average(dv.getDataBufferByte(channel));
			Integral = AF.Integral();
		break;

		case DV.TYPE_SHORT_GRAY:
			Average = AF.Average(dv.getDataBufferShort(channel));
			Integral = AF.Integral();
		break;

		case DV.TYPE_INT_GRAY:
			Average = AF.Average(dv.getDataBufferInt(channel));
			Integral = AF.Integral();
		break;

		case DV.TYPE_DOUBLE_GRAY:
			Average = AF.Average(dv.getDataBufferDouble(channel));
			IntegralDouble = AF.IntegralDouble();
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		// Read after the switch so that it describes the same AF pass as Average.
		Size = AF.Size();
		return Average;
	}

	/**
	 * Integer-only mean with an excluded value narrowed by cast. Size comes from AF for this pass
	 * rather than from dv.Length.
	 */
	public double Average(final DV dv, final int channel, final int ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			Average = AF.Average(dv.getDataBufferByte(channel), (byte) ForbiddenValue);
			Integral = AF.Integral();
		break;

		case DV.TYPE_SHORT_GRAY:
			Average = AF.Average(dv.getDataBufferShort(channel), (short) ForbiddenValue);
			Integral = AF.Integral();
		break;

		case DV.TYPE_INT_GRAY:
			Average = AF.Average(dv.getDataBufferInt(channel), ForbiddenValue);
			Integral = AF.Integral();
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Size = AF.Size();
		return Average;
	}

	/**
	 * Float and double counterpart; for float data the excluded value is first narrowed to float.
	 */
	public double Average(final DV dv, final int channel, final double ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			Average = AF.Average(dv.getDataBufferFloat(channel), (float) ForbiddenValue);
			IntegralDouble = AF.IntegralDouble();
		break;

		case DV.TYPE_DOUBLE_GRAY:
			Average = AF.Average(dv.getDataBufferDouble(channel), ForbiddenValue);
			IntegralDouble = AF.IntegralDouble();
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Size = AF.Size();
		return Average;
	}

	/**
	 * Averages a sub-box of the channel. AF receives the volume dimensions dv.SizeX, dv.SizeY and
	 * dv.SizeZ together with a From/End pair per axis. The bounds are not checked here, so they
	 * must fit those sizes as AF interprets them.
	 */
	public double Average(final DV dv, final int channel, int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			Average = AF.Average(dv.getDataBufferFloat(channel), dv.SizeX, dv.SizeY, dv.SizeZ, FromX, EndX, FromY, EndY, FromZ, EndZ);
			IntegralDouble = AF.IntegralDouble();
		break;

		case DV.TYPE_BYTE_GRAY:
			Average = AF.Average(dv.getDataBufferByte(channel), dv.SizeX, dv.SizeY, dv.SizeZ, FromX, EndX, FromY, EndY, FromZ, EndZ);
			Integral = AF.Integral();
		break;

		case DV.TYPE_SHORT_GRAY:
			Average = AF.Average(dv.getDataBufferShort(channel), dv.SizeX, dv.SizeY, dv.SizeZ, FromX, EndX, FromY, EndY, FromZ, EndZ);
			Integral = AF.Integral();
		break;

		case DV.TYPE_INT_GRAY:
			Average = AF.Average(dv.getDataBufferInt(channel), dv.SizeX, dv.SizeY, dv.SizeZ, FromX, EndX, FromY, EndY, FromZ, EndZ);
			Integral = AF.Integral();
		break;

		case DV.TYPE_DOUBLE_GRAY:
			Average = AF.Average(dv.getDataBufferDouble(channel), dv.SizeX, dv.SizeY, dv.SizeZ, FromX, EndX, FromY, EndY, FromZ, EndZ);
			IntegralDouble = AF.IntegralDouble();
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Size = AF.Size();
		return Average;
	}

	/**
	 * Sub-box mean with an excluded value for integer types, combining the bounds of the overload
	 * above with a cast as in Counter.
	 */
	public double Average(final DV dv, final int channel, final int ForbiddenValue, int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ)
	{
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			Average = AF.Average(dv.getDataBufferByte(channel), dv.SizeX, dv.SizeY, dv.SizeZ, (byte) ForbiddenValue, FromX, EndX, FromY, EndY, FromZ, EndZ);
			Integral = AF.Integral();
		break;

		case DV.TYPE_SHORT_GRAY:
			Average = AF.Average(dv.getDataBufferShort(channel), dv.SizeX, dv.SizeY, dv.SizeZ, (short) ForbiddenValue, FromX, EndX, FromY, EndY, FromZ, EndZ);
			Integral = AF.Integral();
		break;

		case DV.TYPE_INT_GRAY:
			Average = AF.Average(dv.getDataBufferInt(channel), dv.SizeX, dv.SizeY, dv.SizeZ, ForbiddenValue, FromX, EndX, FromY, EndY, FromZ, EndZ);
			Integral = AF.Integral();
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Size = AF.Size();
		return Average;
	}

	/**
	 * Sub-box mean with an excluded value for float and double types.
	 */
	public double Average(final DV dv, final int channel, final double ForbiddenValue, int FromX, int EndX, int FromY, int EndY, int FromZ, int EndZ)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			Average = AF.Average(dv.getDataBufferFloat(channel), dv.SizeX, dv.SizeY, dv.SizeZ, (float) ForbiddenValue, FromX, EndX, FromY, EndY, FromZ, EndZ);
			IntegralDouble = AF.IntegralDouble();
		break;

		case DV.TYPE_DOUBLE_GRAY:
			Average = AF.Average(dv.getDataBufferDouble(channel), dv.SizeX, dv.SizeY, dv.SizeZ, ForbiddenValue, FromX, EndX, FromY, EndY, FromZ, EndZ);
			IntegralDouble = AF.IntegralDouble();
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Size = AF.Size();
		return Average;
	}

	/**
	 * Runs one pass in AF, then copies the count, sum, mean, variance, standard deviation,
	 * skewness and kurtosis. For float and double channels the sum goes to IntegralDouble, and
	 * Integral is left unchanged.
	 */
	public void Moments(final DV dv, final int channel)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			AF.Moments(dv.getDataBufferFloat(channel));
		break;

		case DV.TYPE_BYTE_GRAY:
			AF.Moments(dv.getDataBufferByte(channel));
		break;

		case DV.TYPE_SHORT_GRAY:
			AF.Moments(dv.getDataBufferShort(channel));
		break;

		case DV.TYPE_INT_GRAY:
			AF.Moments(dv.getDataBufferInt(channel));
		break;

		case DV.TYPE_DOUBLE_GRAY:
			AF.Moments(dv.getDataBufferDouble(channel));
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Size = AF.Size();
		// Mirrors the switch: float and double data take the double sum, and the three integer
		// types take the long sum.
		if (dv.Type == DV.TYPE_FLOAT_GRAY || dv.Type == DV.TYPE_DOUBLE_GRAY) IntegralDouble = AF.IntegralDouble(); else Integral = AF.Integral();
		Average = AF.Average();
		Variance = AF.Variance();
		StandardDeviation = AF.StandardDeviation();
		Skewness = AF.Skewness();
		Kurtosis = AF.Kurtosis();
	}

	/**
	 * Integer-only moments with an excluded value. Every field below is read from state that the
	 * single AF.Moments call left, so their relative order does not matter.
	 */
	public void Moments(final DV dv, final int channel, final int ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			AF.Moments(dv.getDataBufferByte(channel), (byte) ForbiddenValue);
		break;

		case DV.TYPE_SHORT_GRAY:
			AF.Moments(dv.getDataBufferShort(channel), (short) ForbiddenValue);
		break;

		case DV.TYPE_INT_GRAY:
			AF.Moments(dv.getDataBufferInt(channel), ForbiddenValue);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Integral = AF.Integral();
		Size = AF.Size();
		Average = AF.Average();
		Variance = AF.Variance();
		StandardDeviation = AF.StandardDeviation();
		Skewness = AF.Skewness();
		Kurtosis = AF.Kurtosis();
	}

	/**
	 * Float and double counterpart. Only IntegralDouble is refreshed, and Integral keeps its
	 * earlier value.
	 */
	public void Moments(final DV dv, final int channel, final double ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			AF.Moments(dv.getDataBufferFloat(channel), (float) ForbiddenValue);
		break;

		case DV.TYPE_DOUBLE_GRAY:
			AF.Moments(dv.getDataBufferDouble(channel), ForbiddenValue);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		IntegralDouble = AF.IntegralDouble();
		Size = AF.Size();
		Average = AF.Average();
		Variance = AF.Variance();
		StandardDeviation = AF.StandardDeviation();
		Skewness = AF.Skewness();
		Kurtosis = AF.Kurtosis();
	}

	/**
	 * Same dispatch as Moments, but nbCPU is passed to AF. This overload copies the count and
	 * moments but neither sum, so Integral and IntegralDouble keep values from earlier calls.
	 */
	public void MomentsParallelized(final DV dv, final int channel, final int nbCPU)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			AF.MomentsParallelized(dv.getDataBufferFloat(channel), nbCPU);
		break;

		case DV.TYPE_BYTE_GRAY:
			AF.MomentsParallelized(dv.getDataBufferByte(channel), nbCPU);
		break;

		case DV.TYPE_SHORT_GRAY:
			AF.MomentsParallelized(dv.getDataBufferShort(channel), nbCPU);
		break;

		case DV.TYPE_INT_GRAY:
			AF.MomentsParallelized(dv.getDataBufferInt(channel), nbCPU);
		break;

		case DV.TYPE_DOUBLE_GRAY:
			AF.MomentsParallelized(dv.getDataBufferDouble(channel), nbCPU);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Size = AF.Size();
		Average = AF.Average();
		Variance = AF.Variance();
		StandardDeviation = AF.StandardDeviation();
		Skewness = AF.Skewness();
		Kurtosis = AF.Kurtosis();
	}

	/**
	 * Integer types with an excluded value; this parallel variant does copy the long sum.
	 */
	public void MomentsParallelized(final DV dv, final int channel, final int ForbiddenValue, final int nbCPU)
	{
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			AF.MomentsParallelized(dv.getDataBufferByte(channel), (byte) ForbiddenValue, nbCPU);
		break;

		case DV.TYPE_SHORT_GRAY:
			AF.MomentsParallelized(dv.getDataBufferShort(channel), (short) ForbiddenValue, nbCPU);
		break;

		case DV.TYPE_INT_GRAY:
			AF.MomentsParallelized(dv.getDataBufferInt(channel), ForbiddenValue, nbCPU);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Integral = AF.Integral();
		Size = AF.Size();
		Average = AF.Average();
		Variance = AF.Variance();
		StandardDeviation = AF.StandardDeviation();
		Skewness = AF.Skewness();
		Kurtosis = AF.Kurtosis();
	}

	/**
	 * Float and double types with an excluded value; copies the double sum along with the moments.
	 */
	public void MomentsParallelized(final DV dv, final int channel, final double ForbiddenValue, final int nbCPU)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			AF.MomentsParallelized(dv.getDataBufferFloat(channel), (float) ForbiddenValue, nbCPU);
		break;

		case DV.TYPE_DOUBLE_GRAY:
			AF.MomentsParallelized(dv.getDataBufferDouble(channel), ForbiddenValue, nbCPU);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		IntegralDouble = AF.IntegralDouble();
		Size = AF.Size();
		Average = AF.Average();
		Variance = AF.Variance();
		StandardDeviation = AF.StandardDeviation();
		Skewness = AF.Skewness();
		Kurtosis = AF.Kurtosis();
	}

	/**
	 * Integer types only. After AF ranks the channel, this copies the extremes with their indices
	 * and the eleven Rank fields, while Size, Average and the sums are left untouched.
	 */
	public void Ranks(final DV dv, final int channel)
	{
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			AF.Ranks(dv.getDataBufferByte(channel));
		break;

		case DV.TYPE_SHORT_GRAY:
			AF.Ranks(dv.getDataBufferShort(channel));
		break;

		case DV.TYPE_INT_GRAY:
			AF.Ranks(dv.getDataBufferInt(channel));
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		// Extremes come from AF.Minimum() and AF.Maximum() here, whereas the double overload reads
		// MinimumDouble() and MaximumDouble().
		Minimum = AF.Minimum();
		MinimumIndex = AF.MinimumIndex();
		Rank01 = AF.Rank01();
		Rank025 = AF.Rank025();
		Rank05 = AF.Rank05();
		Rank10 = AF.Rank10();
		Rank25 = AF.Rank25();
		Rank50 = AF.Rank50();
		Rank75 = AF.Rank75();
		Rank90 = AF.Rank90();
		Rank95 = AF.Rank95();
		Rank975 = AF.Rank975();
		Rank99 = AF.Rank99();
		Maximum = AF.Maximum();
		MaximumIndex = AF.MaximumIndex();
	}

	public void Ranks(final DV dv, final int channel, final int ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			AF.Ranks(dv.getDataBufferByte(channel), (byte) ForbiddenValue);
		break;

		case DV.TYPE_SHORT_GRAY:
			AF.Ranks(dv.getDataBufferShort(channel), (short) ForbiddenValue);
		break;

		case DV.TYPE_INT_GRAY:
			AF.Ranks(dv.getDataBufferInt(channel), ForbiddenValue);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Minimum = AF.Minimum();
		MinimumIndex = AF.MinimumIndex();
		Rank01 = AF.Rank01();
		Rank025 = AF.Rank025();
		Rank05 = AF.Rank05();
		Rank10 = AF.Rank10();
		Rank25 = AF.Rank25();
		Rank50 = AF.Rank50();
		Rank75 = AF.Rank75();
		Rank90 = AF.Rank90();
		Rank95 = AF.Rank95();
		Rank975 = AF.Rank975();
		Rank99 = AF.Rank99();
		Maximum = AF.Maximum();
		MaximumIndex = AF.MaximumIndex();
	}

	/**
	 * Float and double ranks with an excluded value, narrowed to float for float data.
	 */
	public void Ranks(final DV dv, final int channel, final double ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			AF.Ranks(dv.getDataBufferFloat(channel), (float) ForbiddenValue);
		break;

		case DV.TYPE_DOUBLE_GRAY:
			AF.Ranks(dv.getDataBufferDouble(channel), ForbiddenValue);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		Minimum = AF.MinimumDouble();
		MinimumIndex = AF.MinimumIndex();
		Rank01 = AF.Rank01();
		Rank025 = AF.Rank025();
		Rank05 = AF.Rank05();
		Rank10 = AF.Rank10();
		Rank25 = AF.Rank25();
		Rank50 = AF.Rank50();
		Rank75 = AF.Rank75();
		Rank90 = AF.Rank90();
		Rank95 = AF.Rank95();
		Rank975 = AF.Rank975();
		Rank99 = AF.Rank99();
		Maximum = AF.MaximumDouble();
		MaximumIndex = AF.MaximumIndex();
	}

	/**
	 * Finds the minimum for all five types in one AF scan and also copies AF's index of it.
	 */
	public double Minimum(final DV dv, final int channel)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			Minimum = AF.Minimum(dv.getDataBufferFloat(channel));
		break;

		case DV.TYPE_BYTE_GRAY:
			Minimum = AF.Minimum(dv.getDataBufferByte(channel));
		break;
		case DV.TYPE_SHORT_GRAY:
			Minimum = AF.Minimum(dv.getDataBufferShort(channel));
		break;
		case DV.TYPE_INT_GRAY:
			Minimum = AF.Minimum(dv.getDataBufferInt(channel));
		break;
		case DV.TYPE_DOUBLE_GRAY:
			Minimum = AF.Minimum(dv.getDataBufferDouble(channel));
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		MinimumIndex = AF.MinimumIndex();
		return Minimum;
	}

	/**
	 * Maximum counterpart for all five types, also copying MaximumIndex.
	 */
	public double Maximum(final DV dv, final int channel)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			Maximum = AF.Maximum(dv.getDataBufferFloat(channel));
		break;

		case DV.TYPE_BYTE_GRAY:
			Maximum = AF.Maximum(dv.getDataBufferByte(channel));
		break;
		case DV.TYPE_SHORT_GRAY:
			Maximum = AF.Maximum(dv.getDataBufferShort(channel));
		break;
		case DV.TYPE_INT_GRAY:
			Maximum = AF.Maximum(dv.getDataBufferInt(channel));
		break;
		case DV.TYPE_DOUBLE_GRAY:
			Maximum = AF.Maximum(dv.getDataBufferDouble(channel));
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		MaximumIndex = AF.MaximumIndex();
		return Maximum;
	}

	/**
	 * Unlike the overload without exclusion, this one does not refresh MinimumIndex, which keeps
	 * its earlier value.
	 */
	public double Minimum(final DV dv, final int channel, final int ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			Minimum = AF.Minimum(dv.getDataBufferByte(channel), (byte) ForbiddenValue);
		break;

		case DV.TYPE_SHORT_GRAY:
			Minimum = AF.Minimum(dv.getDataBufferShort(channel), (short) ForbiddenValue);
		break;

		case DV.TYPE_INT_GRAY:
			Minimum = AF.Minimum(dv.getDataBufferInt(channel), ForbiddenValue);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		return Minimum;
	}

	/**
	 * Float and double minimum with an excluded value; MinimumIndex is not refreshed here either.
	 */
	public double Minimum(final DV dv, final int channel, final double ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			Minimum = AF.Minimum(dv.getDataBufferFloat(channel), (float) ForbiddenValue);
		break;

		case DV.TYPE_DOUBLE_GRAY:
			Minimum = AF.Minimum(dv.getDataBufferDouble(channel), ForbiddenValue);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		return Minimum;
	}

	/**
	 * Integer maximum with an excluded value; unlike the Minimum counterpart, it copies
	 * MaximumIndex.
	 */
	public double Maximum(final DV dv, final int channel, final int ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			Maximum = AF.Maximum(dv.getDataBufferByte(channel), (byte) ForbiddenValue);
		break;

		case DV.TYPE_SHORT_GRAY:
			Maximum = AF.Maximum(dv.getDataBufferShort(channel), (short) ForbiddenValue);
		break;

		case DV.TYPE_INT_GRAY:
			Maximum = AF.Maximum(dv.getDataBufferInt(channel), ForbiddenValue);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		MaximumIndex = AF.MaximumIndex();
		return Maximum;
	}

	public double Maximum(final DV dv, final int channel, final double ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			Maximum = AF.Maximum(dv.getDataBufferFloat(channel), (float) ForbiddenValue);
		break;

		case DV.TYPE_DOUBLE_GRAY:
			Maximum = AF.Maximum(dv.getDataBufferDouble(channel), ForbiddenValue);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		MaximumIndex = AF.MaximumIndex();
		return Maximum;
	}

	/**
	 * Divides the range by the mean, using three separate scans run left to right: Maximum,
	 * Minimum, then Average. Each scan also overwrites its own fields, including the extremes, the
	 * indices, one sum and Size. Example: min 10, max 50 and mean 20 give (50 - 10) / 20 = 2.0. A
	 * mean of 0 yields Infinity or NaN under double division instead of an exception.
	 */
	public double Contrast(final DV dv, final int channel)
	{
		Contrast = (Maximum(dv, channel) - Minimum(dv, channel)) / Average(dv, channel);
		return Contrast;
	}

	/**
	 * Computes (max - min) / (max + min) from two scans; min 10 and max 50 give 40 / 60, about
	 * 0.667. When max + min is 0, double division gives Infinity, for example min -5 and max 5
	 * give 10 / 0; it gives NaN when both are 0.
	 */
	public double Michelson(final DV dv, final int channel)
	{
		double min = Minimum(dv, channel);
		double max = Maximum(dv, channel);
		Michelson = (max-min) / (max+min);
	
		return Michelson;
	}

	/**
	 * Hands the whole computation to AF with ranksup, for integer types only. Unlike Ranks, it
	 * copies no rank or extreme fields, only Michelson.
	 */
	public double MichelsonFromRanks(final DV dv, final int channel, final int ranksup)
	{
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			Michelson = AF.MichelsonFromRanks(dv.getDataBufferByte(channel), ranksup);
		break;

		case DV.TYPE_SHORT_GRAY:
			Michelson = AF.MichelsonFromRanks(dv.getDataBufferShort(channel), ranksup);
		break;

		case DV.TYPE_INT_GRAY:
			Michelson = AF.MichelsonFromRanks(dv.getDataBufferInt(channel), ranksup);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		return Michelson;
	}

	/**
	 * All three calls go to the int overloads, so the data must be byte, short or int; otherwise
	 * the first call, Maximum, throws.
	 */
	public double Contrast(final DV dv, final int channel, final int ForbiddenValue)
	{
		Contrast = (Maximum(dv, channel, ForbiddenValue) - Minimum(dv, channel, ForbiddenValue)) / Average(dv, channel, ForbiddenValue);
		return Contrast;
	}

	/**
	 * All three calls go to the double overloads, so only float and double data are accepted.
	 */
	public double Contrast(final DV dv, final int channel, final double ForbiddenValue)
	{
		Contrast = (Maximum(dv, channel, ForbiddenValue) - Minimum(dv, channel, ForbiddenValue)) / Average(dv, channel, ForbiddenValue);
		return Contrast;
	}

	/**
	 * Michelson with an excluded value. Because Minimum with exclusion skips its index, only
	 * MaximumIndex is refreshed as a side effect.
	 */
	public double Michelson(final DV dv, final int channel, final int ForbiddenValue)
	{
		double min = Minimum(dv, channel, ForbiddenValue);
		double max = Maximum(dv, channel, ForbiddenValue);
		Michelson = (max-min) / (max+min);
		return Michelson;
	}

	public double Michelson(final DV dv, final int channel, final double ForbiddenValue)
	{
		double min = Minimum(dv, channel, ForbiddenValue);
		double max = Maximum(dv, channel, ForbiddenValue);
		Michelson = (max-min) / (max+min);
	
		return Michelson;
	}

	/**
	 * Integer-type MichelsonFromRanks with an excluded value narrowed by cast as in Counter.
	 */
	public double MichelsonFromRanks(final DV dv, final int channel, final int ranksup, final int ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_BYTE_GRAY:
			Michelson = AF.MichelsonFromRanks(dv.getDataBufferByte(channel), ranksup, (byte) ForbiddenValue);
		break;

		case DV.TYPE_SHORT_GRAY:
			Michelson = AF.MichelsonFromRanks(dv.getDataBufferShort(channel), ranksup, (short) ForbiddenValue);
		break;

		case DV.TYPE_INT_GRAY:
			Michelson = AF.MichelsonFromRanks(dv.getDataBufferInt(channel), ranksup, ForbiddenValue);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		return Michelson;
	}
	
	/**
	 * Float and double counterpart, narrowing the excluded value to float for float data.
	 */
	public double MichelsonFromRanks(final DV dv, final int channel, final int ranksup, final double ForbiddenValue)
	{
		switch (dv.Type)
		{
		case DV.TYPE_FLOAT_GRAY:
			Michelson = AF.MichelsonFromRanks(dv.getDataBufferFloat(channel), ranksup, (float) ForbiddenValue);
		break;

		case DV.TYPE_DOUBLE_GRAY:
			Michelson = AF.MichelsonFromRanks(dv.getDataBufferDouble(channel), ranksup, ForbiddenValue);
		break;

		default:
			throw new IllegalArgumentException("DV type not supported (yet).");
		}

		return Michelson;
	}

}
