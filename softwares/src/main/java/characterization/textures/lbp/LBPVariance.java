package characterization.textures.lbp;

import arrays.ArrayArithmetic;

import characterization.ComputableFeatures;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import morphology.StructuringElement;

/**
 * Feature : Local Binary Pattern Variance.<br/>
 * This feature is the 2D complementary of the joint 3D LBP-VAR. For a single resolution, the feature is defined as the sum of
 * LBP_P,R value (called i) weighted by the corresponding VAR (variance of the local contrast).<br/>
 * Contrast LBP:<br/>
 * Liao S.,&nbsp;Chung A. C. S.,<br/>
 * <i>Texture classification by using advanced local binary patterns and spatial distribution of dominant patterns</i>,<br/>
 * ICASSP (IEEE International Conference on Acoustics, Speech, and Signal Processing).&nbsp;<b>1</b>,&nbsp;p.&nbsp;1221-1224,&nbsp;2007.<br/>
 * Local Binary pattern:<br/>
 * Ojala T.,&nbsp;Pietikäinen M.,&nbsp;Harwood D.,<br/>
 * <i>A comparative study of texture measures with classification based on feature distributions</i>,<br/>
 * Pattern Recognition.&nbsp;<b>29</b>&nbsp;(1),&nbsp;p.&nbsp;51-59,&nbsp;1996.
 *
 */
public class LBPVariance implements ComputableFeatures
{
	/** Classical mode. */
	public static final int CLASSICAL = 0;
	/** Uniform mode. */
	public static final int UNIFORM = 1;
	/** Uniform 2 mode. */
	public static final int UNIFORM2 = 2;	
	
	private LocalBinaryPattern lbp = new LocalBinaryPattern();
	private ContrastLBP clbp = new ContrastLBP();
	private StructuringElement se = null;
	private int mode = UNIFORM2;
	private double []histogram = null;
	private String []names = null;	
	
	private BufferedImage resultlbp = null;
	private BufferedImage resultconlbp = null;
	
	@Override
	public void Compute(BufferedImage source, BufferedImage mask, int ForbiddenValue, int nbCPU)
	{
		if (mask != null)
			throw new Error("Mask not supported (yet).");
		
		Compute(source, se, nbCPU);
	}
	
	/**
	 * Compute for the source image the LBP variance histogram using the specified structuring element.
	 * @param source image
	 * @param se structuring element
	 * @param nbCPU number of CPU (or cores)
	 */
	public void Compute(BufferedImage source, StructuringElement se, int nbCPU)
	{
		setStructuringElement(se);
		
		final int width = source.getWidth();
		final int height = source.getHeight();
		// orderx and ordery are the half-sizes of the structuring element; pixels closer than that
		// to an edge are left out of the histogram, so endx and endy are exclusive bounds.
		final int orderx = se.getSizeX() >> 1;
		final int ordery = se.getSizeY() >> 1;
		final int endx = width - orderx; // endx pas inclu
		final int endy = height - ordery; // endy pas inclu
		
		// image resultat
		if (resultlbp == null || !ImageTools.areDimensionsEqual(source, resultlbp))
		{
			resultconlbp = null;
			resultlbp = null;
			resultlbp = ImageNew.Integer(width, height, 1);
			resultconlbp = ImageNew.Double(width, height, 1);
		}
		
		// creation histogramme
		if (histogram != null && histogram.length == lbp.getMaximumValueLut()+1)
			Arrays.fill(histogram, 0);
		else
		{
			histogram = null;
			histogram = new double[lbp.getMaximumValueLut()+1];
			names = null;
			names = new String[lbp.getMaximumValueLut()+1];
			for (int x = 0; x < names.length; x++)
				names[x] = "Column "+(x<10?"00":(x<100?"0":""))+x;
		}

		// Both filters must run before the loop: each pixel adds its contrast value to the bin
		// given by its LBP code.
		lbp.Filter(source, se, resultlbp, nbCPU);
		clbp.Filter(source, se, resultconlbp, nbCPU);

		final int []reslbp = ((DataBufferInt)resultlbp.getRaster().getDataBuffer()).getData();
		final double []resconlbp = ((DataBufferDouble)resultconlbp.getRaster().getDataBuffer()).getData();		

		// calcul de l'histogramme
		{
			for (int y = ordery; y < endy; y++)
			{
				for (int x = orderx, pos = y * width + x; x < endx; x++, pos++)
					histogram[reslbp[pos]] += resconlbp[pos];
			}
			
			// Dividing by the count of interior pixels gives the mean weighted contribution. For
			// example, a 10x10 image with a 3x3 element has an 8x8 interior, so nb is 64; an
			// element as large as the image makes nb zero or negative.
			final int nb = (endx-orderx) * (endy-ordery);
			ArrayArithmetic.Divide(histogram, nb, histogram);
		}
	}

	@Override
	public void Compute(DV dv, int nbCPU)
	{
		throw new java.lang.UnsupportedOperationException("Not implemented yet.");
	}

	/**
	 * Set the mode (uniform or non-uniform).
	 * @param mode mode
	 */
	public void setUniform(int mode)
	{
		// The mode is passed to the LBP filter before it is stored, so the histogram size follows
		// the new look-up table on the next Compute.
		lbp.setUniform(mode);
		this.mode = mode;
	}

	/**
	 * Return the mode (uniform or non-uniform).
	 * @return mode
	 */
	public int getUniform()
	{
		return mode;
	}
	
	/**
	 * Return the current structuring element using to compute.
	 * @return structuring element
	 */
	public StructuringElement getStructuringElement()
	{
		return se;
	}
	
	/**
	 * Set the structuring element to use.
	 * @param se structuring element
	 */
	public void setStructuringElement(StructuringElement se)
	{
		// Both filters get the same structuring element so their per-pixel outputs line up
		// position by position.
		lbp.setStructuringElement(se);
		clbp.setStructuringElement(se);
		this.se = se;
	}
	
	@Override
	public void Parameters(Object... parameters)
	{
		if (parameters.length != 2)
			throw new java.lang.IllegalArgumentException("Exactly 2 parameters required.");

		// parameters[0] is the structuring element and parameters[1] the mode, in the same order
		// Parameters() returns them. The mode is set first, since the element builds the LUT with it.
		setUniform((Integer)parameters[1]);
		setStructuringElement((StructuringElement)parameters[0]);
	}

	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(2);
		params.add(se);
		params.add(mode);
		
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
		return names;
	}
	
	@Override
	public synchronized void Kill()
	{
		// Kill leaves this object unusable; any later call to Compute or setUniform fails because
		// the filters are null.
		lbp.Kill();
		lbp = null;
		clbp.Kill();
		clbp = null;
		se = null;
		histogram = null;
		names = null;
		resultconlbp = null;
		resultlbp = null;
	}
}
