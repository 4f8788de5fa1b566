package morphology.residues;

import arrays.ArrayComparator;

import dv.DV;

import images.ImageConverter;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import measures.hedgehop.DistanceMapComputer;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;
import morphology.segmentation.minmax.Maxima;

import processing.filters.SignalFilter;

/**
 * UltimateErode : "à la" Serra.
 * Thresholding of the distance map
 * @see DistanceMapComputer
 * @see Maxima
 */
public class UltimateErode implements MorphoFilter
{
//	Attributes -----------------------------------------------------------------
	/**
	 * Kind of the structuring element.
	 */
	private StructuringElement se=null;
	/**
	 * Kind of the structuring element 3D.
	 */
	private StructuringElement3D se3=null;
	/**
	 * Internal computation of the distance map.
	 */
	private DistanceMapComputer dmc=new DistanceMapComputer();
	/**
	 * Thresholding of the distance map.
	 */
	private Maxima maxima=new Maxima();

//	Delete Method --------------------------------------------------------------
	/**
	 * Kill the computer.
	 */
	@Override
	public void Kill()
	{
		dmc.Kill();
		maxima.Kill();
	}

//	Methods for 2D images ------------------------------------------------------
	/**
	 * Allocate result and To call the Filter method.
	 * @param source Source image.
	 * @param se Structuring element.
	 * @return The result image.
	 * @see Filter(BufferedImage source, BufferedImage result, int nbCPU)
	 */
	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		setStructuringElement(se);
		return Filter(source, nbCPU);
	}
	/**
	 * To call the Filter method.
	 * @param source Source image.
	 * @param se Structuring element.
	 * @param result The result image.
	 * @see Filter(BufferedImage source, BufferedImage result, int nbCPU)
	 */
	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
		setStructuringElement(se);
		Filter(source, result, nbCPU);
	}
	/**
	 * Allocate result and compute the filter.
	 * @param source Source image.
	 * @return The result image.
	 */
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result=ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	/**
	 * Compute the ultimate erode.
	 * @param source The source image.
	 * @param result The result image.
	 * @see DistanceMapComputer
	 */
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		// Checked before anything else so that a mismatched result image is rejected before the
		// distance map is computed.
		if(!ImageTools.areDimensionsAndTypeEqual(source, result)) throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");

		// A structuring element must be set through a constructor, setStructuringElement or
		// Parameters before filtering; the distance map is computed for it.
		if(se==null) throw new IllegalArgumentException("Any distance defined.");

		int max;
		// The foreground value written to the result depends on the pixel depth: 255 for 8-bit
		// gray, 65535 for 16-bit gray and 1 for binary images. Any other type is rejected before
		// computation starts.
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY :
				max = 0xff;
				break;
			case BufferedImage.TYPE_USHORT_GRAY :
				max = 0xffff;
				break;
			case BufferedImage.TYPE_BYTE_BINARY :
				max = 1;
				break;
			default :
				throw new IllegalArgumentException("Image type not supported.");
		}

		dmc.Compute(source, se);
		// A structuring element of type -14 reads the chamfer map; every other type reads the
		// Montanari map. Both maps are flat arrays of width times height values.
		if (se.getType() == StructuringElement.CHAMFER) maxima.Filter(dmc.getChamferMap1D(),source.getWidth(), source.getHeight(), 0, true);  // thresholding
		else maxima.Filter(dmc.getMontanariMap1D(),source.getWidth(), source.getHeight(), 0,true);  // thresholding

		// The labels are rewritten in place: a zero label becomes max and every other label
		// becomes 0. The array is then copied into the result with that polarity.
		ArrayComparator.Compare(maxima.Labels(), "==", 0, 0, max, maxima.Labels()); // complementing

		// The result receives the labels after the rewrite above, so this call must stay after the
		// comparison.
		ImageConverter.ArrayToImage(maxima.Labels(), result);  // copying
	}
	/**
	 * To use the same method declaration for MorphoFilter<br>
	 * @return The kind of the structuring element.
	 */
	@Override
	public StructuringElement getStructuringElement()
	{
		return this.se;
	}
	/**
	 * To use the same method declaration for MorphoFilter<br>
	 * Set parameters
	 * @param se The kind of the structuring element.
	 */
	@Override
	public void setStructuringElement(StructuringElement se)
	{
		this.se=se;
	}

//	Methods for 3D images ------------------------------------------------------
	/**
	 * Not implemented (yet).
	 * @param source Source image.
	 * @param se Structuring element.
	 * @return The result image.
	 */
	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	/**
	 * Not implemented (yet).
	 * @param source Source image.
	 * @param se Structuring element.
	 * @param result The result image.
	 */
	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	/**
	 * To use the same method declaration for MorphoFilter3D<br>
	 * Not implemented (yet).
	 * @return The 3D kind of the structuring element.
	 */
	public StructuringElement3D getStructuringElement3D()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	/**
	 * To use the same method declaration for MorphoFilter3D<br>
	 * Not implemented (yet).
	 * Set parameters
	 * @param se The kind of the structuring element.
	 */
	public void setStructuringElement3D(StructuringElement3D se)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	/**
	 * Not implemented (yet).
	 * @param source Source image.
	 * @return The result image.
	 */
	public DV Filter(DV source, int nbCPU)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	/**
	 * Not implemented (yet).
	 * @throws java.lang.UnsupportedOperationException Not implemented (yet).
	 * @param source The source image.
	 * @param result The result image.
	 */
	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

//  Parameteriable Interface ------------------------------
	/**
	 * Set parameters.
	 * @param parameters The list of structuring element.
	 */
	@Override
	public void Parameters(Object... parameters)
	{
		if(parameters.length!=1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		// Any argument that is not a StructuringElement fails here with a ClassCastException.
		se=(StructuringElement)(parameters[0]);
	}
	/**
	 * Get all parameters.
	 * @return All parameters: a structuring element.
	 */
	@Override
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(1);
		params.add(se);
		return params;
	}

//  Informative Interface ---------------------------------
	/**
	 * Give the horizontal border effect size.
	 * @return The horizontal border effect size.
	 */
	@Override
	public int BorderEffectSizeX()
	{
    return 0;
	}
	/**
	 * Give the vertical border effect size.
	 * @return The vertical border effect size.
	 */
	@Override
	public int BorderEffectSizeY()
	{
    return 0;
	}
	/**
	 * Give the depth border effect size.
	 * @return The depth border effect size.
	 */
	@Override
	public int BorderEffectSizeZ()
	{
    return 0;
	}
	/**
	 * Create a new instance of UltimateErode.
	 */
	@Override
	public SignalFilter Clone()
	{
		UltimateErode ue = new UltimateErode();
		// Only the structuring element reference is passed on. The copy builds its own distance
		// map computer and maxima, so no computation state is shared.
		if (se!=null) ue.setStructuringElement(se);
		return ue;
	}
}
