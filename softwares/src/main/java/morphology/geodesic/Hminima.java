package morphology.geodesic;

import dv.DV;

import images.ImageArithmetic;
import images.ImageFeatures;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * This filter gives extract the minima whose dynamic is greater than a given
 * parameter h.
 * 
 */
public class Hminima implements MorphoFilter
{

	/**
	 * Storage of the the image which will be the marker in the overbuild.
	 */
	private BufferedImage imh;

	/**
	 * OverBuild used by Hminima to do the filter.
	 */
	private final OverBuild overbuild = new OverBuild();

	/**
	 * Parameter Height of the Hminima.
	 */
	private int H = 1;

	/**
	 * To get the maximum value of an image.
	 */
	private final ImageFeatures IF = new ImageFeatures();

	/**
	 * Build a Hminima.
	 */
	public Hminima()
	{
	}

	/**
	 * Build a Hminima with height defined by the parameter H.
	 * 
	 * @param H
	 *            : parameter <br />
	 *            The first parameter of this filter.
	 */
	public Hminima(int H)
	{
		// The constructor goes through Parameters, so H is boxed and unboxed but the effect equals
		// a plain assignment.
		Parameters(H);
	}

	/**
	 * Filter with the given height.
	 * 
	 * @param reference
	 *            : input image <br />
	 *            The entry image.
	 * @param H
	 *            : height <br />
	 *            The height parameter for this filter.
	 * @param nbCPU
	 *            : number of CPU to use <br />
	 *            To set the number of CPU to use for the filtering.
	 * @return an image.
	 */
	public BufferedImage Filter(BufferedImage reference, int H, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(reference);
		Filter(reference, H, result, nbCPU);
		return result;
	}

	/**
	 * Filter with the given height.
	 * 
	 * @param reference
	 *            : input image <br />
	 *            The entry image.
	 * @param H
	 *            : height <br />
	 *            The height parameter for this filter.
	 * @param result
	 *            : output image <br />
	 *            The resulting image.
	 * @param nbCPU
	 *            : number of CPU to use <br />
	 *            To set the number of CPU to use for the filtering.
	 */
	public void Filter(BufferedImage reference, int H, BufferedImage result, int nbCPU)
	{
		// H set here persists for later calls on this instance.
		Parameters(H);
		Filter(reference, result, nbCPU);
	}

	/**
	 * Workflow of the hminima with a structuring element (not used by this
	 * filter).
	 * 
	 * @param source
	 *            : input image <br />
	 *            The entry image.
	 * @param se
	 *            : structuring element <br />
	 *            Ignored.
	 * @param nbCPU
	 *            : number of CPU to use <br />
	 *            To set the number of CPU to use for the filtering.
	 * @return an image.
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		// The structuring element is ignored; setStructuringElement is empty.
		setStructuringElement(se);
		return Filter(source, nbCPU);
	}

	/**
	 * Workflow of the hminima with a structuring element (not used by this
	 * filter).
	 * 
	 * @param source
	 *            : input image <br />
	 *            The entry image.
	 * @param se
	 *            : structuring element <br />
	 *            Ignored.
	 * @param result
	 *            : output image <br />
	 *            The resulting image.
	 * @param nbCPU
	 *            : number of CPU to use <br />
	 *            To set the number of CPU to use for the filtering.
	 */
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
		setStructuringElement(se);
		Filter(source, result, nbCPU);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see morphology.MorphoFilter#Filter(java.awt.image.BufferedImage, int)
	 */
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see morphology.MorphoFilter#Filter(java.awt.image.BufferedImage,
	 * java.awt.image.BufferedImage, int)
	 */
	@Override
	public void Filter(BufferedImage reference, BufferedImage result, int nbCPU)
	{
		// Gray-level input is required before any buffer is touched.
		if(!ImageTools.isGrayLevel(reference))
			throw new IllegalArgumentException("Only gray level image supported.");

		if(!ImageTools.areDimensionsAndTypeEqual(reference, result))
			throw new IllegalArgumentException("Images reference and result have different dimensions.");

		// imh is reused while the reference keeps its size and type.
		if(imh == null || !ImageTools.areDimensionsAndTypeEqual(reference, this.imh))
			imh = ImageNew.Same(reference);

		// The maximum value the image type can hold, such as 255 for 8-bit gray, is the clamp for
		// the addition.
		int max = (int) IF.MaximumPotentialValue(reference);

		// put the mask at imh
		ImageArithmetic.Add(reference, H, imh, max, max);
		// Reconstruction from above fills every basin whose depth is at most H, the dual of
		// Hmaxima.
		overbuild.Filter(reference, imh, result, nbCPU);
	}

	/**
	 * To get the structuring element. <br />
	 * Empty method.
	 * 
	 * @return a null result.
	 */
	public StructuringElement getStructuringElement()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see morphology.MorphoFilter#setStructuringElement(morphology.
	 * StructuringElement)
	 */
	@Override
	public void setStructuringElement(StructuringElement ES)
	{
	}

	/**
	 * <i>To improve.</i> <br />
	 * <i>Method not implemented (yet).</i>
	 * 
	 * @param reference
	 *            The reference as a DV.
	 * @param nbCPU
	 *            To set the number of CPU to use for the filtering.
	 * @throws UnsupportedOperationException
	 *             Method not implemented (yet).
	 */
	public DV Filter(DV reference, int nbCPU)
	{
		throw new UnsupportedOperationException("Empty method, not implemented (yet)");
	}

	/**
	 * <i>To improve.</i> <br />
	 * <i>Method not implemented (yet).</i>
	 * 
	 * @param reference
	 *            The reference as a DV.
	 * @param nbCPU
	 *            To set the number of CPU to use for the filtering.
	 * @param result
	 *            The resulting DV.
	 * @throws UnsupportedOperationException
	 *             Method not implemented (yet).
	 */
	public void Filter(DV reference, DV result, int nbCPU)
	{
		throw new UnsupportedOperationException("Empty method, not implemented (yet)");
	}

	/**
	 * <i>To improve.</i> <br />
	 * <i>Method not implemented (yet).</i>
	 * 
	 * @param reference
	 *            The reference as a DV.
	 * @param se
	 *            The 3D structuring element.
	 * @param nbCPU
	 *            To set the number of CPU to use for the filtering.
	 * @throws UnsupportedOperationException
	 *             Method not implemented (yet).
	 */
	public DV Filter(DV reference, StructuringElement3D se, int nbCPU)
	{
		throw new UnsupportedOperationException("Empty method, not implemented (yet)");
	}

	/**
	 * <i>To improve.</i> <br />
	 * <i>Method not implemented (yet).</i>
	 * 
	 * @param reference
	 *            The reference as a DV.
	 * @param se
	 *            The 3D structuring element.
	 * @param result
	 *            The resulting DV.
	 * @param nbCPU
	 *            To set the number of CPU to use for the filtering.
	 * @throws UnsupportedOperationException
	 *             Method not implemented (yet).
	 */
	public void Filter(DV reference, StructuringElement3D se, DV result, int nbCPU)
	{
		throw new UnsupportedOperationException("Empty method, not implemented (yet)");
	}

	/**
	 * Get the structuring element. <br />
	 * Empty method.
	 * 
	 * @return a null result.
	 */
	public StructuringElement3D getStructuringElement3D()
	{
		return null;
	}

	/**
	 * Set the 3D structuring element. <br />
	 * Empty method.
	 */
	public void setStructuringElement3D(StructuringElement3D SE3)
	{
	}

	/**
	 * To set the parameters neeed by the Hminima.
	 * 
	 * @param parameters
	 *            : the parameter need to do the Hminma. <br />
	 *            <i>The order is important: the height of the Hminima H</i>
	 */
	public void Parameters(Object... parameters)
	{
		if(parameters.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		// The value must be an Integer, otherwise the cast throws.
		H = (Integer) parameters[0];
	}

	/**
	 * To get the parameters needed by the Hminima.
	 * 
	 * @return the parameter in a List<Object> in order H
	 */
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(1);
		params.add(H);
		return params;
	}

	/**
	 * To get the border effect size along X.
	 * 
	 * @return a null result.
	 */
	public int BorderEffectSizeX()
	{
		return 0;
	}

	/**
	 * To get the border effect size along Y.
	 * 
	 * @return a null result.
	 */
	public int BorderEffectSizeY()
	{
		return 0;
	}

	/**
	 * To get the border effect size along Z.
	 * 
	 * @return a null result.
	 */
	public int BorderEffectSizeZ()
	{
		return 0;
	}

	/**
	 * To provide a hard copy of a MorphoFilter.
	 * 
	 * @return The new MorphoFilter.
	 */
	public MorphoFilter Clone()
	{
		// Only H is copied into the new filter.
		return new Hminima(H);
	}
}
