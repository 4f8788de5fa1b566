/*
 * Applies a closing, then an opening of that result, and subtracts the input, for BufferedImage
 * and DV data. Setters push every structuring element to both wrapped filters; getters and border
 * sizes read from the opening, and Parameters() reads from the closing. Image calls allocate two
 * temporaries per call and release them to the shared Allocator. DV calls reuse two cached
 * volumes, which are killed and replaced when the input's shape or type changes.
 */
package morphology;

import dv.DV;
import dv.DvArithmetic;
import dv.DvNew;
import dv.DvTools;

import images.ImageArithmetic;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.List;

import utils.memory.Allocator;

/**
 * Computes the opening of the closing minus source; Open and Close always share the same
 * structuring elements.
 */
public class BlackTopHatExtended implements MorphoFilter
{
	private Allocator allocator=Allocator.Instance();
	protected Open open=new Open();
	protected Close close=new Close();
	private DV resopdv, rescldv;

	public BlackTopHatExtended() { }
	
	@Override
	public synchronized void Kill()
	{
		close.Kill(); open.Kill();
		// Both DV buffers are created and dropped together, so checking resopdv covers rescldv as
		// well.
		if (resopdv!=null) { resopdv.Kill(); rescldv.Kill(); }
	}
	
	public BlackTopHatExtended(final StructuringElement se) { setStructuringElement(se); }
	
	public BufferedImage Filter(final BufferedImage source, final StructuringElement se, final int nbCPU)
	{
		setStructuringElement(se);
		return Filter(source, nbCPU);
	}
	
	public void Filter(final BufferedImage source, final StructuringElement se, final BufferedImage result, final int nbCPU)
	{
		setStructuringElement(se);
		Filter(source, result, nbCPU);
	}
	
	@Override
	public BufferedImage Filter(final BufferedImage source, final int nbCPU)
	{
		final BufferedImage result=ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	@Override
	public void Filter(final BufferedImage source, final BufferedImage result, final int nbCPU)
	{
		BufferedImage resop=ImageNew.Same(source);
		BufferedImage rescl=ImageNew.Same(source);
		// Order matters: the opening runs on the closing's output rather than on the source, and
		// source is subtracted only after both.
		close.Filter(source, rescl, nbCPU);
		open.Filter(rescl, resop, nbCPU);
		ImageArithmetic.Subtract(resop, source, result, 0, 0);
		resop=allocator.Release(resop);
		rescl=allocator.Release(rescl);
	}
	
	public DV Filter(final DV source, final int nbCPU)
	{
		final DV result=DvNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	@Override
	public void Filter(final DV source, final DV result, final int nbCPU)
	{
		if ((resopdv==null) || (!DvTools.areDimensionsAndTypeEqual(resopdv, source)))
		{
			// The old volumes are killed before their references are cleared and replaced.
			if (resopdv!=null) { resopdv.Kill(); rescldv.Kill(); }
			rescldv=resopdv=null;
			resopdv=DvNew.Same(source);
			rescldv=DvNew.Same(source);
		}
		close.Filter(source, rescldv, nbCPU);
		open.Filter(rescldv, resopdv, nbCPU);
		DvArithmetic.Subtract(resopdv, source, result, 0, 0);
	}
	
	public DV Filter(final DV source, final StructuringElement3D se, final int nbCPU)
	{
		final DV result=DvNew.Same(source);
		Filter(source, se, result, nbCPU);
		return result;
	}
	
	public void Filter(final DV source, final StructuringElement3D se, final DV result, final int nbCPU)
	{
		// The 3D element is set on both filters before the volume is filtered, and it stays set
		// afterwards.
		setStructuringElement3D(se);
		Filter(source, result, nbCPU);
	}
	
	public StructuringElement3D getStructuringElement3D()
	{
		return open.getStructuringElement3D();
	}
	
	public void setStructuringElement3D(StructuringElement3D se)
	{
		open.setStructuringElement3D(se);
		close.setStructuringElement3D(se);
	}
	
	@Override
	public StructuringElement getStructuringElement() { return open.getStructuringElement(); }
	@Override
	public void setStructuringElement(StructuringElement se) { close.setStructuringElement(se); open.setStructuringElement(se); }
	
	@Override
	public void Parameters(final Object... parameters)
	{
		if (parameters.length!=1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		// The one parameter is dispatched on its type: a 2D element or a 3D element is applied,
		// and anything else is rejected.
		if (parameters[0] instanceof StructuringElement) setStructuringElement((StructuringElement)parameters[0]);
		else if (parameters[0] instanceof StructuringElement3D) setStructuringElement3D((StructuringElement3D)parameters[0]);
		else throw new IllegalArgumentException("The parameter is not a structuring element.");
	}
	@Override
	public List<Object> Parameters() { return close.Parameters(); }
	@Override
	public int BorderEffectSizeX() { return open.BorderEffectSizeX(); }
	@Override
	public int BorderEffectSizeY() { return open.BorderEffectSizeY(); }
	@Override
	public int BorderEffectSizeZ() { return open.BorderEffectSizeZ(); }
	
	@Override
	public MorphoFilter Clone()
	{
		final BlackTopHatExtended clone=new BlackTopHatExtended();
		// Elements are cloned, so the copy and this filter can later be changed independently;
		// cached volumes are not carried over.
		if (open.getStructuringElement()!=null) clone.setStructuringElement(open.getStructuringElement().Clone());
		if (open.getStructuringElement3D()!=null) clone.setStructuringElement3D(open.getStructuringElement3D().Clone());
		return clone;
	}
}
