package morphology.geodesic;

import dv.DV;

import images.ImageArithmetic;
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
import morphology.segmentation.minmax.Maxima;

/**
 * This filter gives extract the maxima whose dynamic is greater than a given
 * parameter h.
 * 
 */
public class HmaximaExtended implements MorphoFilter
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
	 * Maxima used by Hmaxima.
	 */
	public Maxima maxima = new Maxima();

	/**
	 * Build a Hmaxima, parameter H is set to 1 by default.
	 */
	public HmaximaExtended()
	{
	}

	/**
	 * Build a Hmaxima with height defined by the parameter H.
	 * 
	 * @param H
	 *            the height of the Hmaxima.
	 */
	public HmaximaExtended(int H)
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
		rec.Kill();
		// After Kill the reconstruction field is null and further Filter calls fail.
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
		this.H = H;
		Filter(reference, result, nbCPU);
	}

	/**
	 * Workflow of the hmaxima extended with a structuring element (not used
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
	 * Workflow of the hmaxima extended with a structuring element (not used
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
		// Result must match the reference because both passes write into it and the pixel loop
		// indexes all three arrays alike.
		if(!ImageTools.areDimensionsAndTypeEqual(reference, result))
			throw new IllegalArgumentException("Images reference and result have different dimensions.");

		if(imh == null || !ImageTools.areDimensionsAndTypeEqual(reference, this.imh))
			imh = ImageNew.Same(reference);

		// put the mask at imh
		ImageArithmetic.Subtract(reference, H, imh, 0, 0);
		rec.Filter(reference, imh, result, nbCPU);
		// Maxima are labelled on imh, the lowered marker, after the reconstruction; imh is
		// overwritten just below, so this must come first.
		maxima.Filter(imh, 0, true);
		// labels is indexed like the raw pixel array, one entry per pixel, with 0 meaning not part
		// of a maximum.
		int[] labels = maxima.Labels();

		// On va faire ce calcul : if labels[x] != 0 && (reference - result) ==
		// h
		// put the mask at imh
		switch(reference.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			// Direct access to the backing arrays assumes one sample per pixel with no padding,
			// which holds for these two gray types.
			byte[] bbref = ((DataBufferByte) reference.getRaster().getDataBuffer()).getData();
			byte[] bbh = ((DataBufferByte) imh.getRaster().getDataBuffer()).getData();
			byte[] bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
			for(int x = 0; x < bbref.length; x++)
				if(labels[x] != 0 && ((bbref[x] & 0xff) - (bbres[x] & 0xff)) == H)
					bbh[x] = bbref[x];
				else
					bbh[x] = 0;
			bbres = null;
			bbh = null;
			bbref = null;
			break;

		case BufferedImage.TYPE_USHORT_GRAY:
			short[] sbref = ((DataBufferUShort) reference.getRaster().getDataBuffer()).getData();
			short[] sbh = ((DataBufferUShort) imh.getRaster().getDataBuffer()).getData();
			short[] sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
			for(int x = 0; x < sbref.length; x++)
				if(labels[x] != 0 && ((sbref[x] & 0xffff) - (sbres[x] & 0xffff)) == H)
					sbh[x] = sbref[x];
				else
					sbh[x] = 0x0;
			sbres = null;
			sbh = null;
			sbref = null;
			break;
		default:
			// Only 8-bit and 16-bit gray images are accepted; other types fail after the first
			// reconstruction has already written into result.
			throw new IllegalArgumentException("Image type not supported (yet).");
		}

		// second dilation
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
		// Only H is copied; the Maxima instance and buffers are new.
		return new HmaximaExtended(H);
	}
}
