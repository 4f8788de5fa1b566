/*
 * Adds a glow around the edges of a gray-level image. A gradient filter runs first, then a Binary
 * threshold, then a Gaussian filter, then a dynamic expansion to the 0..255 range. The expanded
 * map and the source are then merged by ImageOperations.Maximum into the result. The threshold,
 * the Gaussian and the expansion are built with each instance, but the gradient starts null and is
 * set only by Parameters, so Parameters must be called before Filter.
 */
package processing.effects;

import dv.DV;

import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import processing.filters.DynamicExpansion;
import processing.filters.Gaussian;
import processing.filters.SignalFilter;
import processing.filters.gradients.SignalGradient;
import processing.thresholding.Binary;

public class Blooming implements SignalFilter
{
	/**
	 * Set only from the first of the four values given to Parameters; it has no default.
	 */
	private SignalGradient gradient = null;
	private SignalFilter threshold = new Binary();
	private SignalFilter filter = new Gaussian();
	private DynamicExpansion dynexp = new DynamicExpansion();

	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		// The result is allocated to match the source and then filled by the two-image overload.
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		BufferedImage resgrad = null, resgradthres = null, resexp = null, resflow = null;

		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				// Each stage returns a new image that the next stage reads, and the expansion maps
				// the blurred mask onto 0..255 before the merge with the source.
				resgrad = gradient.Filter(source, nbCPU);
				resgradthres = threshold.Filter(resgrad, nbCPU);
				resflow = filter.Filter(resgradthres, nbCPU);
				resexp = dynexp.Filter(resflow, 0, 255, nbCPU);
				ImageOperations.Maximum(source, resexp, result);

				resgrad = null;
				resgradthres = null;
				resflow = null;
				resexp = null;
				return;

		default:
			throw new IllegalArgumentException("Image type not supported.");
		}
	}

	public DV Filter(DV source, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public void Parameters(Object... parameters)
	{
		// The expected order is the gradient, then an Integer for the Binary threshold, then an
		// Integer and a Double passed together to the Gaussian; any other types fail at the casts.
		if(parameters.length != 4) throw new IllegalArgumentException("Exactly 4 parameters required.");

		this.gradient = (SignalGradient)parameters[0];
		threshold.Parameters((Integer)parameters[1]);
		filter.Parameters((Integer)parameters[2], (Double)parameters[3]);
	}

	@Override
	public List<Object> Parameters()
	{
		// Rebuilds the list in the order Parameters(Object...) accepts, reading back the values
		// held by the threshold and the Gaussian.
		List<Object> list = new ArrayList<>(4);

		list.add(gradient);
		list.add((Integer)threshold.Parameters().get(0));
		list.add((Integer)filter.Parameters().get(0));
		list.add((Double)filter.Parameters().get(1));

		return list;
	}

	@Override
	public int BorderEffectSizeX()
	{
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public int BorderEffectSizeY()
	{
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public int BorderEffectSizeZ()
	{
		throw new IllegalStateException("Method not implemented (yet).");
	}

	@Override
	public SignalGradient Clone()
	{
		throw new UnsupportedOperationException("Not supported (yet).");
	}
}
