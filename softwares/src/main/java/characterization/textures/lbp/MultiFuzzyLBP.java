package characterization.textures.lbp;

import arrays.ArrayArithmetic;

import characterization.ComputableFeatures;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.StructuringElement;

/**
 * Feature : multi-scale fuzzy Local Binary Pattern.<br/>
 * The histogram is the mean of the fuzzy LBP histograms computed for a range of structuring element orders and, for each
 * order, a range of fuzzyness values.
 *
 */
public class MultiFuzzyLBP implements ComputableFeatures
{
	/** Classical mode. */
	public static final int CLASSICAL = 0;
	/** Uniform mode. */
	public static final int UNIFORM = 1;
	
	/** Uniform 2 mode. */
	public static final int UNIFORM2 = 2;

	private double []histogram = null;
	private final FuzzyLBP flbp = new FuzzyLBP();

	private int sestart = 1, seend = 5, sestep = 2;
	private int fuzzystart = 1, fuzzyend = 5, fuzzystep = 2;	
	private int ForbiddenValue = -1;	
	
	public MultiFuzzyLBP()
	{
		// The default is uniform mode with an order-1, 8-point structuring element of type -13;
		// both are overwritten on each Compute.
		flbp.setUniform(UNIFORM);
		// -13: LBP structuring element type
		flbp.setStructuringElement(new StructuringElement(1, StructuringElement.LBP, 8));
	}

	@Override
	public void Compute(BufferedImage source, BufferedImage mask, int ForbiddenValue, int nbCPU)
	{
		if (mask != null)
			throw new Error("Mask not supported (yet).");
		
		Compute(source, sestart, seend, sestep, fuzzystart, fuzzyend, fuzzystep, ForbiddenValue, nbCPU);
	}
	
	/**
	 * Compute a multi-scale local binary pattern.
	 * For each structuring element, can be used several s values.
	 * @param source source image
	 * @param sestart start structuring element
	 * @param seend end structuring element
	 * @param sestep step structuring element
	 * @param fuzzystart start s
	 * @param fuzzyend end s
	 * @param fuzzystep step s
	 * @param ForbiddenValue forbidden value
	 * @param nbCPU number of CPU to use
	 */
	public void Compute(BufferedImage source, int sestart, int seend, int sestep, int fuzzystart, int fuzzyend, int fuzzystep, int ForbiddenValue, int nbCPU)
	{
		this.sestart = sestart; this.seend = seend; this.sestep = sestep; this.fuzzystart = fuzzystart; this.fuzzyend = fuzzyend;
		this.fuzzystep = fuzzystep;
		this.ForbiddenValue = ForbiddenValue;		
		
		int nb = 0;
		StructuringElement se = null;
		// Bounds are inclusive. The defaults give orders 1, 3, 5 and fuzziness 1, 3, 5, so 9
		// histograms are averaged.
		for (int order = sestart; order <= seend; order += sestep)
		{
			se = new StructuringElement(order, StructuringElement.LBP, 8);
			
			for (int fuzzyness = fuzzystart; fuzzyness <= fuzzyend; fuzzyness += fuzzystep)
			{
				flbp.Compute(source, se, fuzzyness, ForbiddenValue, nbCPU);
				
				// creation et remplissage histogramme
				if (nb == 0 || histogram == null || histogram.length != flbp.Features().length)
					histogram = new double[flbp.Features().length];
				
				ArrayArithmetic.Add(histogram, flbp.Features(), histogram);
				nb++;
			}
			
			se = null;
		}

		// If the ranges are empty (start greater than end), nb stays 0 and histogram may still be
		// null.
		ArrayArithmetic.Divide(histogram, nb, histogram);
	}

	/**
	 * NOT IMPLEMENTED YET.
	 */
	@Override
	public void Compute(DV dv, int nbCPU)
	{
		throw new java.lang.UnsupportedOperationException("Not implemented yet.");
	}
	
	@Override
	public int ForbiddenValue()
	{
		return ForbiddenValue;
	}
	
	/**
	 * Set the mode (uniform or non-uniform).
	 * @param mode mode
	 */
	public void setUniform(int mode)
	{
		flbp.setUniform(mode);		
	}

	/**
	 * Return the mode (uniform or non-uniform).
	 * @return mode
	 */
	public int getUniform()
	{
		return flbp.getUniform();
	}
	
	@Override
	public void Parameters(Object... parameters)
	{
		if (parameters.length != 8)
			throw new java.lang.IllegalArgumentException("Exactly 8 parameters required.");

		this.sestart = (Integer)parameters[0];
		this.seend = (Integer)parameters[1];
		this.sestep = (Integer)parameters[2];
		this.fuzzystart = (Integer)parameters[3];
		this.fuzzyend = (Integer)parameters[4];
		this.fuzzystep = (Integer)parameters[5];
		this.ForbiddenValue = (Integer)parameters[6];
		setUniform((Integer)parameters[7]);
	}

	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(9);
		params.add(sestart);
		params.add(seend);
		params.add(sestep);
		params.add(fuzzystart);
		params.add(fuzzyend);
		params.add(fuzzystep);
		params.add(ForbiddenValue);
		params.add(getUniform());
		
		return params;
	}
	
	@Override
	public double[] Features()
	{
		return histogram;
	}

	@Override
	public double Feature(int x)
	{
		return histogram[x];
	}

	@Override
	public String[] FeaturesNames()
	{
		return flbp.FeaturesNames();
	}
	
	@Override
	public synchronized void Kill()
	{
		histogram = null;
		flbp.Kill();
	}
}
