package morphology.geodesic;

import dv.DV;

import images.ImageArithmetic;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * This filter gives extract the maxima whose dynamic is greater than a given
 * parameter h.
 * 
 */
public class Hmaxima implements MorphoFilter
{

	/**
	 * Parameter Height of the Hmaxima.
	 */
	private int H = 1;

	/**
	 * Storage of the the image which will be the marker in the UnderBuild.
	 */
	private BufferedImage imh;

	/**
	 * UnderBuild used by Hmaxima to do the filter.
	 */
	private UnderBuild rec = new UnderBuild();

	/**
	 * Build a Hmaxima, parameter H is set to 1 by default.
	 */
	public Hmaxima()
	{
	}

	/**
	 * Build a Hmaxima with height defined by the parameter H.
	 * 
	 * @param H
	 *            the height of the Hmaxima.
	 */
	public Hmaxima(int H)
	{
		this.H = H;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see morphology.MorphoFilter#Kill()
	 */
	public void Kill()
	{
		imh = null;
		// After Kill the reconstruction field is null, so any further Filter call throws
		// NullPointerException.
		rec.Kill();
		rec = null;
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
		// H set here persists and is used by every later call on this instance.
		this.H = H;
		Filter(reference, result, nbCPU);
	}

	/**
	 * Workflow of the hmaxima with a structuring element (not used by this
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
		// The structuring element is ignored because setStructuringElement does nothing here.
		setStructuringElement(se);
		return Filter(source, nbCPU);
	}

	/**
	 * Workflow of the hmaxima with a structuring element (not used by this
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
		// Result must match the reference exactly because the reconstruction writes into it pixel
		// for pixel.
		if(!ImageTools.areDimensionsAndTypeEqual(reference, result))
			throw new IllegalArgumentException("Images reference and result have different dimensions.");

		// imh is reallocated only when the reference shape or type changes, so calls with
		// same-sized images reuse it.
		if(imh == null || !ImageTools.areDimensionsAndTypeEqual(reference, this.imh))
			imh = ImageNew.Same(reference);

		// put the mask at imh
		ImageArithmetic.Subtract(reference, H, imh, 0, 0);
		// Reconstruction of the lowered marker under the reference removes every peak whose height
		// above its surroundings is at most H; for example a peak of 10 over a plateau of 7 with H
		// = 5 is flattened to 7.
		rec.Filter(reference, imh, result, nbCPU);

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
	 * To set the parameters neeed by the hmaxima.
	 * 
	 * @param parameters
	 *            : the parameter need to do the hmaxima. <br />
	 *            <i>The order is important: the height of the hmaxima H</i>
	 */
	public void Parameters(Object... parameters)
	{
		if(parameters.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		// The value must be an Integer; null or another type fails at the unboxing cast.
		H = (Integer) parameters[0];
	}

	/**
	 * To get the parameters needed by the hmaxima.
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
		// Only H is carried over; the scratch image and the reconstruction object are created
		// fresh.
		return new Hmaxima(H);
	}
}
