package morphology.geodesic;

import dv.DV;

import images.ImageArithmetic;
import images.ImageFeatures;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;
import morphology.segmentation.minmax.Minima;

/**
 * This filter gives extract the minima whose dynamic is greater than a given
 * parameter h.
 * 
 */
public class HminimaExtended implements MorphoFilter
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
	 * Minima used by Hminima.
	 */
	private final Minima minima = new Minima();

	/**
	 * To get the maximum value of an image.
	 */
	private final ImageFeatures IF = new ImageFeatures();

	/**
	 * Build a Hminima.
	 */
	public HminimaExtended()
	{
	}

	/**
	 * Build a Hminima with height defined by the parameter H.
	 * 
	 * @param H
	 *            : parameter <br />
	 *            The first parameter of this filter.
	 */
	public HminimaExtended(int H)
	{
		// H goes through Parameters, which requires a single Integer.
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
		Parameters(H);
		Filter(reference, result, nbCPU);
	}

	/**
	 * Workflow of the hminima extended with a structuring element (not used
	 * by this filter).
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
		setStructuringElement(se);
		return Filter(source, nbCPU);
	}

	/**
	 * Workflow of the hminima extended with a structuring element (not used
	 * by this filter).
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
		// Gray-level input is checked before anything is allocated or written.
		if(!ImageTools.isGrayLevel(reference))
			throw new IllegalArgumentException("Only gray level image supported.");

		if(!ImageTools.areDimensionsAndTypeEqual(reference, result))
			throw new IllegalArgumentException("Images reference and result have different dimensions.");

		if(imh == null || !ImageTools.areDimensionsAndTypeEqual(reference, this.imh))
			imh = ImageNew.Same(reference);

		// The clamp value depends on the image type, so it is read per call rather than stored.
		int max = (int) IF.MaximumPotentialValue(reference);

		// put the mask at imh
		ImageArithmetic.Add(reference, H, imh, max, max);
		overbuild.Filter(reference, imh, result, nbCPU);
		// Minima are labelled on imh before imh is rewritten below, so this order must stay.
		minima.Filter(imh, 0, true);
		int[] labels = minima.Labels();

		// On va faire ce calcul : if labels[x] != 0 && (result - reference) ==
		// h
		// put the mask at imh
		switch(reference.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			byte[] bbref = ((DataBufferByte) reference.getRaster().getDataBuffer()).getData();
			byte[] bbh = ((DataBufferByte) imh.getRaster().getDataBuffer()).getData();
			byte[] bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
			for(int x = 0; x < bbref.length; x++)
				if(labels[x] != 0 && ((bbres[x] & 0xff) - (bbref[x] & 0xff)) == H)
					bbh[x] = bbref[x];
				else
					bbh[x] = (byte) 0xff;
			bbres = null;
			bbh = null;
			bbref = null;
			break;

		// For 16-bit images imh keeps the raised marker from the first pass, so the second
		// reconstruction repeats the first result.
		case BufferedImage.TYPE_USHORT_GRAY:
			// no masking is done for 16-bit images
			short[] sbref = ((DataBufferUShort) reference.getRaster().getDataBuffer()).getData();
			short[] sbh = ((DataBufferUShort) imh.getRaster().getDataBuffer()).getData();
			short[] sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
			sbres = null;
			sbh = null;
			sbref = null;
			break;
		default:
			// Only 8-bit and 16-bit gray types are handled; others throw after result has been
			// written once.
			throw new IllegalArgumentException("Image type not supported (yet).");
		}

		// The second reconstruction overwrites result using the masked marker from the switch.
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
		// Only H is copied; Minima and scratch buffers are new.
		return new HminimaExtended(H);
	}
}
