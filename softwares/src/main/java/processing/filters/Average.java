/*
 * Mean filtering for 2D images and DV volumes, done entirely by a wrapped ConvolutionFilter. Every
 * filter call, parameter, structuring element and border size is forwarded to it. The static
 * CreateMask helpers make a structuring element into a uniform kernel by giving each of its N
 * points the weight 1/N. Overloads that take a structuring element first install it on the wrapped
 * filter, so it stays in use for later calls on the same instance.
 */
package processing.filters;

import dv.DV;
import dv.DvNew;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.List;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Mean filter: convolution by a structuring element whose weights are uniform.
 */
public class Average implements MorphoFilter
{
	/**
	 * The no-argument constructor gives each instance its own filter; the second constructor
	 * shares the caller's filter.
	 */
	private ConvolutionFilter filter = null;

	public Average()
	{
		filter = new ConvolutionFilter();
	}

	public Average(ConvolutionFilter filter)
	{
		this.filter = filter;
	}

	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, se, result, nbCPU);
		return result;
	}

	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
		// This changes the instance's state, not only this call, so later Filter calls without an
		// element keep using se.
		this.setStructuringElement(se);
		Filter(source, result, nbCPU);
	}

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		filter.Filter(source, result, nbCPU);
	}

	public DV Filter(DV source, int nbCPU)
	{
		DV result = DvNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		filter.Filter(source, result, nbCPU);
	}

	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
	{
		this.setStructuringElement3D(se);
		return Filter(source, nbCPU);
	}

	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
	{
		this.setStructuringElement3D(se);
		Filter(source, result, nbCPU);
	}

	public static StructuringElement CreateMask(int radius, int type)
	{
		StructuringElement se = new StructuringElement(radius, type);
		CreateMask(se);
		return se;
	}

	public static void CreateMask(StructuringElement se)
	{
		// For an element of 9 points, each weight becomes 1/9, so the weights sum to 1 and the
		// output keeps the input's mean level.
		final double w = 1. / (double)se.getSE().length;
		CoordinatesWeighted[] coords = se.getSE();

		for(int i = 0; i < se.getSE().length; i++)
		{
			coords[i].Wd = w;
		}

		coords = null;
		// These run only after every weight has been written, so they see the final uniform
		// values.
		se.CheckIfFlat();
		se.ComputeSumOfWeights();
	}

	public static StructuringElement3D CreateMask3D(int radius, int type)
	{
		StructuringElement3D se = new StructuringElement3D(radius, type);
		CreateMask3D(se);
		return se;
	}

	public static void CreateMask3D(StructuringElement3D se)
	{
		// Same uniform weighting as the 2D helper; an element of 27 points gets 1/27 per point.
		final double w = 1. / (double)se.getSE().length;
		CoordinatesWeighted[] coords = se.getSE();

		for(int i = 0; i < se.getSE().length; i++)
		{
			coords[i].Wd = w;
		}

		coords = null;
		se.CheckIfFlat();
		se.ComputeSumOfWeights();
	}

	@Override
	public void setStructuringElement(StructuringElement se)
	{
		filter.setStructuringElement(se);		
	}

	@Override
	public StructuringElement getStructuringElement()
	{
		return filter.getStructuringElement();
	}

	public StructuringElement3D getStructuringElement3D()
	{
		return filter.getStructuringElement3D();
	}

	public void setStructuringElement3D(StructuringElement3D se)
	{
		filter.setStructuringElement3D(se);
	}

	@Override
	public void Parameters(Object... parameters)
	{
		// Forwarded unchanged; the tests pass a structuring element, a transform object or null,
		// and -1.
		filter.Parameters(parameters);
	}

	@Override
	public List<Object> Parameters()
	{
		return filter.Parameters();
	}

	@Override
	public int BorderEffectSizeX()
	{
		return filter.BorderEffectSizeX();
	}

	@Override
	public int BorderEffectSizeY()
	{
		return filter.BorderEffectSizeY();
	}

	@Override
	public int BorderEffectSizeZ()
	{
		return filter.BorderEffectSizeZ();
	}

	/**
	 *
	 * @return a new instance of the object.
	 */
	@Override
	public Average Clone()
	{
		// The wrapped filter's own Clone is called, so the copy does not hold this instance's
		// filter reference.
		return new Average((ConvolutionFilter)filter.Clone());
	}
}
