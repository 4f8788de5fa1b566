package morphology.geodesic;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.MorphoFilterMarker;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.Invert;

/**
 * The erosion is itemize as: <br />
 * - a complementary of the reference. <br />
 * - a dilation. <br />
 * - a complementary of the result.
 * 
 */
@SuppressWarnings("unused")
public class Erosion implements MorphoFilterMarker
{

	/**
	 * FilterComplementary in order to complementary.
	 */
	protected Invert complementary = new Invert();

	/**
	 * Dilation used to compute the erosion.
	 */
	protected Dilation dilation = new Dilation();

	/**
	 * Marker of the dilation.
	 */
	private BufferedImage marker;

	/**
	 * <i>For internal use only.</i> Stores the complementary of the reference.
	 */
	private BufferedImage comp;

	/**
	 * <i>For internal use only.</i> Stores the result of the dilation of the
	 * complementary of the reference.
	 */
	private BufferedImage dilated;

	/**
	 * Build an erosion.
	 */
	public Erosion()
	{
	}

	/**
	 * Filter with the given marker and structuring element.
	 * 
	 * @param reference
	 *            : input image <br />
	 *            The entry BufferedImage.
	 * @param marker
	 *            : input image <br />
	 *            The marker for the dilation.
	 * @param SE
	 *            : structuring element <br />
	 *            The structuring element for the dilation.
	 * @param nbCPU
	 *            : number of CPU to use <br />
	 *            To set the number of CPU to use for the filtering.
	 * @return a BufferedImage
	 */
	public BufferedImage Filter(BufferedImage reference, BufferedImage marker, StructuringElement SE, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(reference);
		Filter(reference, marker, result, SE, nbCPU);
		return result;
	}

	/**
	 * Filter with the given marker and structuring element.
	 * 
	 * @param reference
	 *            : input image <br />
	 *            The entry BufferedImage.
	 * @param marker
	 *            : input image <br />
	 *            The marker for the dilation.
	 * @param result
	 *            : output image <br />
	 *            The resulting BufferedImage.
	 * @param SE
	 *            : structuring element <br />
	 *            The structuring element for the dilation.
	 * @param nbCPU
	 *            : number of CPU to use <br />
	 *            To set the number of CPU to use for the filtering.
	 */
	public void Filter(BufferedImage reference, BufferedImage marker, BufferedImage result, StructuringElement SE,
			int nbCPU)
	{
		// Marker is set before the structuring element, following the order required by
		// Parameters.
		Parameters(marker, SE);
		Filter(reference, result, nbCPU);
	}

	/**
	 * Workflow of the erosion with a given structuring element.
	 * 
	 * @param source
	 *            : input image <br />
	 *            The entry image.
	 * @param se
	 *            : structuring element <br />
	 *            The structuring element which define the shape in which is
	 *            computed the dilation.
	 * @param nbCPU
	 *            : number of CPU to use <br />
	 *            To set the number of CPU to use for the filtering.
	 * @return an image.
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		// The structuring element is stored on the inner dilation and stays set for later calls.
		setStructuringElement(se);
		return Filter(source, nbCPU);
	}

	/**
	 * Workflow of the erosion with a given structuring element.
	 * 
	 * @param source
	 *            : input image <br />
	 *            The entry BufferedImage.
	 * @param se
	 *            : structuring element <br />
	 *            The structuring element which define the shape in which is
	 *            computed the dilation.
	 * @param result
	 *            : output image <br />
	 *            The resulting BufferedImage.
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
		// The marker is set only through Marker or Parameters; the two-argument entry points do
		// not supply one, so they fail until a marker has been set.
		if(marker == null)
			throw new IllegalArgumentException("Any marker define.");

		// The scratch images are reallocated only when the reference changes size or type, so
		// repeated calls on same-shaped images reuse the buffers; comp and dilated are always
		// replaced together.
		if(comp == null || !ImageTools.areDimensionsAndTypeEqual(reference, this.comp))
		{
			comp = ImageNew.Same(reference);
			dilated = ImageNew.Same(reference);
		}

		// Erosion is computed by duality: complement the reference, dilate under the stored
		// marker, then complement back, so the ordering of these three calls must not change.
		complementary.Filter(reference, comp, 1);
		// The dilation writes into dilated, not comp, because comp is its input for the whole
		// pass.
		dilation.Filter(comp, dilated, nbCPU);
		// The final complement writes straight into result, so result must match the reference in
		// size and type; no check is made here.
		complementary.Filter(dilated, result, 0);
	}

	/**
	 * <i>Method not implemented (yet).</i>
	 * 
	 * @param Im
	 *            : The reference as a DV.
	 * @param nbCPU
	 *            To set the number of CPU to use for the filtering.
	 * @return nothing, always throws.
	 * @throws Error
	 *             Method not implemented (yet).
	 */
	public DV Filter(DV Im, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see morphology.MorphoFilter#Filter(dv.DV, dv.DV, int)
	 */
	@Override
	public void Filter(DV Image, DV Result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * <i>Method not implemented (yet).</i>
	 */
	public DV Filter(DV Im, StructuringElement3D SE, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * <i>Method not implemented (yet).</i>
	 */
	public void Filter(DV Image, StructuringElement3D SE, DV Result, int nbCPU)
	{
		throw new Error("Empty method, not implemented (yet)");
	}

	/**
	 * Get the 3D structuring element. <br />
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
	 * To define the marker of the dilation.
	 * 
	 * @param Marker
	 *            The marker as a BufferedImage.
	 */
	public void Marker(BufferedImage Marker)
	{
		// The stored marker is the complement of the caller's image, not the image itself, because
		// the inner dilation works on the complemented reference.
		if(this.marker == null || !ImageTools.areDimensionsAndTypeEqual(Marker, this.marker))
			this.marker = complementary.Filter(Marker, 1);
		else
			complementary.Filter(Marker, this.marker, 1);
		// The dilation receives the same buffer object, so later in-place updates of this.marker
		// reach it without another call.
		dilation.Marker(this.marker);
	}

	/**
	 * To get the marker.
	 * 
	 * @return The marker as a BufferedImage.
	 */
	public BufferedImage Marker()
	{
		// This returns the complemented marker held internally, not the image passed to Marker.
		return marker;
	}

	/**
	 * To define the marker of the dilation.
	 * 
	 * @param Marker
	 *            The marker as a DV.
	 * @throws Error
	 *             Method not implemented (yet).
	 */
	public void Marker(DV Marker)
	{
		throw new Error("Method not implemented (yet).");
	}

	/**
	 * To get the marker.
	 * 
	 * @return The marker as a DV.
	 * @throws Error
	 *             Method not implemented (yet).
	 */
	public DV Marker3D()
	{
		throw new Error("Method not implemented (yet).");
	}

	/**
	 * To get the structuring element. <br />
	 * Used to pass the SE in dialog to set it.
	 * 
	 * @return a StructuringElement
	 */
	public StructuringElement getStructuringElement()
	{
		// The structuring element lives only in the inner dilation; this class keeps no copy.
		return dilation.getStructuringElement();
	}

	/**
	 * To define the structuring element. <br />
	 * Use to define the SE inside dialog windows.
	 * 
	 * @param ES
	 *            : structuring element <br />
	 */
	public void setStructuringElement(StructuringElement ES)
	{
		dilation.setStructuringElement(ES);
	}

	/**
	 * To set the parameters neeed by the dilation.
	 * 
	 * @param parameters
	 *            : the parameters need to do the dilation. <br />
	 *            <i>The order is important: Marker, SE</i>
	 */
	@Override
	public void Parameters(Object... parameters)
	{
		// Exactly two values, marker then structuring element; a wrong type fails with
		// ClassCastException at the cast.
		if(parameters.length != 2)
			throw new IllegalArgumentException("Exactly 2 parameters required.");
		Marker((BufferedImage) parameters[0]);
		setStructuringElement((StructuringElement) parameters[1]);
	}

	/**
	 * To get the parameters neeed by the dilation.
	 * 
	 * @return the parameters in a List<Object> in order Marker, SE
	 */
	@Override
	public List<Object> Parameters()
	{
		List<Object> parameters = new ArrayList<Object>(2);
		parameters.add(marker);
		// The structuring element is read back from the dilation, which holds it, at index 1 of
		// its own parameter list.
		parameters.add(dilation.Parameters().get(1));
		return parameters;
	}

	/**
	 * To get the border effect size along X.
	 * 
	 * @return the border effect size along X as an integer.
	 * @throws IllegalStateException
	 *             Method not implemented (yet).
	 */
	@Override
	public int BorderEffectSizeX()
	{
		throw new IllegalStateException("Method not implemented (yet).");
	}

	/**
	 * To get the border effect size along Y.
	 * 
	 * @return the border effect size along Y as an integer.
	 * @throws IllegalStateException
	 *             Method not implemented (yet).
	 */
	@Override
	public int BorderEffectSizeY()
	{
		throw new IllegalStateException("Method not implemented (yet).");
	}

	/**
	 * To get the border effect size along Z.
	 * 
	 * @return the border effect size along Z as an integer.
	 * @throws IllegalStateException
	 *             Method not implemented (yet).
	 */
	@Override
	public int BorderEffectSizeZ()
	{
		throw new IllegalStateException("Method not implemented (yet).");
	}

	/**
	 * To provide a hard copy of a MorphoFilter.
	 *
	 * @return The new MorphoFilter.
	 */
	@Override
	public MorphoFilterMarker Clone()
	{
		throw new UnsupportedOperationException("Not supported (yet).");
	}
}
