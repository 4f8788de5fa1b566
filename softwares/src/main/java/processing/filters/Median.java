/*
 * Median filter that delegates all work to one of two rank filters, Rank or RankFV, set to their
 * MEDIAN rank. Parameters with one value configures Rank, and with two values it configures RankFV
 * with the extra value. The usefv flag it sets decides which delegate Filter and the border-size
 * methods use. Structuring elements are pushed to both delegates, so switching between them keeps
 * the element.
 */
package processing.filters;

import dv.DV;
import dv.DvNew;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;
import morphology.rank.Rank;
import morphology.rank.RankFV;

/**
Median filter (median of surrounding pixels in a 2D/3D StructuringElement). 

Morphological filter.
*/

public class Median implements MorphoFilter
{
	private Rank rank=new Rank();
	private RankFV rankfv=new RankFV();
	private boolean usefv=false;
	private StructuringElement se=null;					//2D structuring element
	private StructuringElement3D se3=null;			//3D structuring element

	@Override
	public void Kill()
	{
		// Both structuring elements and both delegates are killed and the element fields cleared,
		// so the getters return null afterwards.
		if(se!=null)se.Kill();
		if(se3!=null)se3.Kill();
		se=null;
		se3=null;
		rank.Kill();
		rankfv.Kill();
	}
	
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result=ImageNew.Same(source);
		Filter(source,result,nbCPU);
		return result;		
	}

	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
	{
		BufferedImage result=ImageNew.Same(source);
		Filter(source,se,result,nbCPU);
		return result;		
	}

	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
	{
		setStructuringElement(se);
		Filter(source,result,nbCPU);
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		// Until Parameters is called with two values, usefv stays false and Rank does the work.
		if(usefv) rankfv.Filter(source,result,nbCPU);
		else rank.Filter(source,result,nbCPU);
	}

	@Override
	public StructuringElement getStructuringElement() {return se;}

	@Override
	public void setStructuringElement(StructuringElement se)
	{
		this.se=se;
		rank.setStructuringElement(se);
		rankfv.setStructuringElement(se);
	}

	public DV Filter(DV source, int nbCPU)
	{
		DV result=DvNew.Same(source);
		Filter(source,result,nbCPU);
		return result;
	}

	public DV Filter(DV source, StructuringElement3D se, int nbCPU)
	{
		setStructuringElement3D(se);
		return Filter(source,nbCPU);
	}

	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
	{
		setStructuringElement3D(se);
		Filter(source,result,nbCPU);
	}

	@Override
	public void Filter(DV source, DV result,	int nbCPU)
	{
		if(usefv)	rankfv.Filter(source,result,nbCPU);
		else rank.Filter(source,result,nbCPU);
	}

	public StructuringElement3D getStructuringElement3D() {return se3;}

	public void setStructuringElement3D(StructuringElement3D se)
	{
		this.se3=se;
		rank.setStructuringElement3D(se);
		rankfv.setStructuringElement3D(se);
	}

	@Override
	public void Parameters(Object... parameters)
	{
		switch(parameters.length)
		{
			case 1: 
			{
				rank.Parameters(parameters[0],Rank.MEDIAN);
				usefv=false;
				break;
			}
			case 2: 
			{
				rankfv.Parameters(parameters[0],RankFV.MEDIAN,parameters[1]);
				usefv=true;
				break;
			}
			default: throw new IllegalArgumentException("1 or 2 parameter(s) required: StructuringElement (+ int ForbiddenValue).");
		}
	}

	@Override
	public List<Object> Parameters()
	{
		List<Object> parameters=null;
		if(usefv) parameters=rankfv.Parameters();
		else parameters=rank.Parameters(); 
		//Median is median rank filter: remove rank
		parameters.remove(1);
		return parameters;
	}

	@Override
	public int BorderEffectSizeX() {if(usefv) return rankfv.BorderEffectSizeX();else return rank.BorderEffectSizeX();}
	@Override
	public int BorderEffectSizeY() {if(usefv) return rankfv.BorderEffectSizeY();else return rank.BorderEffectSizeY();}
	@Override
	public int BorderEffectSizeZ() {if(usefv) return rankfv.BorderEffectSizeZ();else return rank.BorderEffectSizeZ();}

	@Override
	public SignalFilter Clone(){Median clone=new Median();clone.Parameters(Parameters().toArray());return clone;}
}
