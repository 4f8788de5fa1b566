package morphology.rank;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/** 
 * <h1> Close or Open morphological rank filter : Weighted implementation </h1>
 * <p>Applies the weighted rank filter with the given rank, then applies it again
 * with the complementary rank (100 - rank).</p>
 * 
 * <p>
 * <b>Parameters</b> : 
 * <ul><li><b>Structuring element</b> : (StructuringElement SE)</li>
 * <li><b>Rank</b> : Integer 0-100</li></ul>
 * <p>
 * <b>Type of input image</b> : 
 * <ul>
 * <li>BYTE GRAY, BYTE BINARY, USHORT GRAY, INT RGB, INT ARGB, INT BGR, 3BYTE BGR, 4BYTE ABGR</li>
 * </ul>
 * 
 */
public class WeightedRankCloseOpen implements MorphoFilter
{
	// Static constants
public static final int MAX				= 100;
public static final int QUARTILE1	    = 75;
public static final int MEDIAN		    = 50;
public static final int QUARTILE3	    = 25;
public static final int MIN			    = 0;
	
	/**
	 * A single inner filter, so its worker threads are reused across both passes and across calls.
	 */
	private WeightedRank    rankfilter      = new WeightedRank();
	private StructuringElement      SE      = null;
	/**
	 * -1 marks the rank as unset. Filter(source, result, nbCPU) rejects it until Parameters
	 * supplies a rank.
	 */
	private int                   rank      = -1;
	/**
	 * Holds the output of the first pass. It is reused between calls while the size and type of
	 * the source stay the same.
	 */
	private BufferedImage       temp        = null;
	
	/** Apply the morphological rank filter (weighted version).
	 *
	 * <DL COMPACT><DT><b>Supported Types :</b><DD>
	 * 				1,2,4,5,6,10,11,12
	 * </DL>
	 * @param Original BufferedImage to be transformed
	 * @param SE structuring element
	 * @param nbCPU number of running threads
	 */
	public BufferedImage Filter(BufferedImage Original, StructuringElement SE, int nbCPU)
	{
		setStructuringElement(SE);
		return Filter(Original,nbCPU);
	}
	
	/** Apply the morphological rank filter (weighted version).
	 *
	 * <DL COMPACT><DT><b>Supported Types :</b><DD>
	 * 				1,2,4,5,6,10,11,12
	 * </DL>
	 * @param Original BufferedImage to be transformed
	 * @param SE structuring element
	 * @param Result BufferedImage with the transformed image, can be the same as source
	 * @param nbCPU number of running threads
	 */
	public void Filter(BufferedImage Original, StructuringElement SE, BufferedImage Result, int nbCPU)
	{
		setStructuringElement(SE);
		Filter(Original,Result,nbCPU);
	}
	
	/** Apply the morphological rank filter (weighted version).
	 *
	 * <DL COMPACT><DT><b>Supported Types :</b><DD>
	 * 				1,2,4,5,6,10,11,12
	 * </DL>
	 * @param source BufferedImage to be transformed
	 * @param nbCPU number of running threads
	 * @return new BufferedImage with the transformed image
	 */
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	/** Apply the morphological rank filter (weighted version).
	 *
	 * <DL COMPACT><DT><b>Supported Types :</b><DD>
	 * 				1,2,4,5,6,10,11,12
	 * </DL>
	 * @param source BufferedImage to be transformed
	 * @param result BufferedImage with the transformed image, can be the same as source
	 * @param nbCPU number of running threads
	 */
	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		// The element and rank must be set beforehand, through Parameters or the overloads that
		// take them.
		if(SE==null)
		{
			throw new IllegalArgumentException("Structuring element is not defined.");
		}
		if(rank<0)
		{
			throw new IllegalArgumentException("Rank is not defined.");
		}
		Filter(source, SE, rank, result, nbCPU);
	}

	/** Apply the morphological rank filter (weighted version).
	 *
	 * <DL COMPACT><DT><b>Supported Types :</b><DD>
	 * 				1,2,4,5,6,10,11,12
	 * </DL>
	 * @param source BufferedImage to be transformed
	 * @param SE structuring element
	 * @param rank rank between 0 and 100
	 * @param result BufferedImage with the transformed image, can be the same as source
	 * @param nbCPU number of running threads
	 */
	public void Filter(BufferedImage source, StructuringElement SE, int rank, BufferedImage result, int nbCPU)
	{
		
	    if (nbCPU < 1)
	    {
	        throw new IllegalArgumentException("nbCPU < 1.");
	    }
		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
	    {
	        throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
	    }
	    // The intermediate image is reallocated only when the source's dimensions or type differ
	    // from the cached one.
	    if(temp==null || !ImageTools.areDimensionsAndTypeEqual(source,temp))
	    {
	    	temp = null;
	    	temp = ImageNew.Same(source);
	    }
		// The first pass uses the given rank, writing into temp so that result can be the same
		// image as source.
		rankfilter.Filter(source, SE, rank, temp, nbCPU);
		// The second pass uses the complementary rank, 100 - rank. For example, rank 75 is
		// followed by rank 25.
		rankfilter.Filter(temp, SE, MAX - rank, result, nbCPU);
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

    public DV Filter(DV source, StructuringElement3D se, int nbCPU)
    {
    	throw new Error("Empty method, not implemented (yet)");
    }
	
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
    {
    	throw new Error("Empty method, not implemented (yet)");
    }
	
	public StructuringElement3D getStructuringElement3D()
	{
		return null;//NotImplemented
	}

	public void setStructuringElement3D(StructuringElement3D se)
	{
		//NotImplemented
	}
	
	/** Getter for StructuringElement SE
	 *
	 * @return StructuringElement structuring element used by the filter
	 */
	@Override
	public StructuringElement getStructuringElement()
	{
		return SE;
	}
	
	/** Sets the StructuringElement to be used by the morphological rank filter.
	 *
	 * @param SE structuring element
	 */
	@Override
	public void setStructuringElement(StructuringElement SE)
	{
		this.SE = SE;
	}
	
    @Override
    public void Parameters(Object... parameters)
    {
    	if (parameters.length != 2 )	
    	{
    		throw new IllegalArgumentException("Exactly 2 parameters required.");
        }
    
    	this.SE = (StructuringElement)parameters[0];
    	// Kept locally for the null and unset checks. The same two parameters are also forwarded
    	// to the inner filter, which validates the range.
    	rank    = ((Integer)parameters[1]).intValue();
    	rankfilter.Parameters(parameters);
    }
    
    @Override
    public List<Object> Parameters()
    {
    	// Delegated, so it reports the inner filter's element and rank.
    	return rankfilter.Parameters();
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
	public MorphoFilter Clone()
	{
		throw new java.lang.UnsupportedOperationException("Not supported (yet).");
			
	}
}
