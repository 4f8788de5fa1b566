/*
 * Computes a black top-hat, the closing of the input minus the input, for BufferedImage, DV
 * volumes and int, double, byte and short arrays. Structuring elements, parameters and border
 * sizes all live in the wrapped Close filter, so an overload that takes an element sets it there
 * and it stays set for later calls. Image and array paths allocate a temporary closing on each
 * call and hand it back to the shared Allocator. The DV path keeps one cached volume, which Kill
 * releases.
 */
package morphology;

import arrays.ArrayArithmetic;
import arrays.ArrayNew;

import dv.DV;
import dv.DvArithmetic;
import dv.DvNew;
import dv.DvTools;

import images.ImageArithmetic;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.List;

import utils.memory.Allocator;

public class BlackTopHat implements MorphoFilter
{
	/**
	 * Shared allocator that receives the per-call temporaries once the subtraction is done.
	 */
	private Allocator allocator=Allocator.Instance();
	private Close close=new Close();
	/**
	 * Closing of the last DV input, reused while its dimensions and type still match.
	 */
	private DV tmpdv=null;
	
	public BlackTopHat()
	{}
	
	@Override
	public synchronized void Kill()
	{
		close.Kill();
		if (tmpdv!=null) tmpdv.Kill();
	}
	
	public BlackTopHat(StructuringElement se)
	{
		setStructuringElement(se);
	}
	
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
		// The result takes the source's size and type, so the overload below can write into it.
		final BufferedImage result=ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	@Override
	public void Filter(final BufferedImage source, final BufferedImage result, final int nbCPU)
	{
		BufferedImage tmp=ImageNew.Same(source);
		// The closing goes into a separate buffer, so source is left intact for the subtraction
		// that follows.
		close.Filter(source, tmp, nbCPU);
		ImageArithmetic.Subtract(tmp, source, result, 0, 0);
		tmp=allocator.Release(tmp);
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
		// A cached volume of a different shape or type would not fit the closing, so a new one is
		// made.
		if ((tmpdv==null) || (!DvTools.areDimensionsAndTypeEqual(tmpdv, source)))
		{
			// Drops the old reference before the replacement is allocated.
			tmpdv=null;
			tmpdv=DvNew.Same(source);
		}
		close.Filter(source, tmpdv, nbCPU);
		DvArithmetic.Subtract(tmpdv, source, result, 0, 0);
	}
	
	public DV Filter(final DV source, final StructuringElement3D se, final int nbCPU)
	{
		final DV result=DvNew.Same(source);
		Filter(source, se, result, nbCPU);
		return result;
	}
	
	public void Filter(final DV source, final StructuringElement3D se, final DV result, final int nbCPU)
	{
		setStructuringElement3D(se);
		Filter(source, result, nbCPU);
	}
	
	public StructuringElement3D getStructuringElement3D()
	{
		return close.getStructuringElement3D();
	}
	
	public void setStructuringElement3D(StructuringElement3D se)
	{
		close.setStructuringElement3D(se);
	}
	
	public int[] Filter(final int[] source, final StructuringElement SE, final int nbCPU)
	{
		setStructuringElement(SE);
		return Filter(source, nbCPU);
	}
	
	public int[] Filter(final int[] source, final int nbCPU)
	{
		final int[] result=ArrayNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	public void Filter(final int[] source, final int[] result, final int nbCPU)
	{
		int[] itmp=ArrayNew.Same(source);
		close.Filter(source, itmp, nbCPU);
		ArrayArithmetic.Subtract(itmp, source, result, 0, 0);
		itmp=allocator.Release(itmp);
	}
	
	public double[] Filter(final double[] source, final StructuringElement SE, final int nbCPU)
	{
		setStructuringElement(SE);
		return Filter(source, nbCPU);
	}
	
	public double[] Filter(final double[] source, final int nbCPU)
	{
		final double[] result=ArrayNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	public void Filter(final double[] source, final double[] result, final int nbCPU)
	{
		double[] dtmp=ArrayNew.Same(source);
		close.Filter(source, dtmp, nbCPU);
		ArrayArithmetic.Subtract(dtmp, source, result, 0.0, 0.0);
		dtmp=allocator.Release(dtmp);
	}
	
	public byte[] Filter(final byte[] source, final StructuringElement SE, final int nbCPU)
	{
		setStructuringElement(SE);
		return Filter(source, nbCPU);
	}
	
	public byte[] Filter(final byte[] source, final int nbCPU)
	{
		final byte[] result=ArrayNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	public void Filter(final byte[] source, final byte[] result, final int nbCPU)
	{
		byte[] btmp=ArrayNew.Same(source);
		close.Filter(source, btmp, nbCPU);
		// Byte and short samples go through SubtractUnsigned, since Java stores these types as
		// signed values.
		ArrayArithmetic.SubtractUnsigned(btmp, source, result, (byte)0, (byte)0);
		btmp=allocator.Release(btmp);
	}
	
	public short[] Filter(final short[] source, final StructuringElement SE, final int nbCPU)
	{
		setStructuringElement(SE);
		return Filter(source, nbCPU);
	}
	
	public short[] Filter(final short[] source, final int nbCPU)
	{
		final short[] result=ArrayNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	
	public void Filter(final short[] source, final short[] result, final int nbCPU)
	{
		short[] stmp=ArrayNew.Same(source);
		close.Filter(source, stmp, nbCPU);
		ArrayArithmetic.SubtractUnsigned(stmp, source, result, (short)0, (short)0);
		stmp=allocator.Release(stmp);
	}
	
	@Override
	public StructuringElement getStructuringElement()
	{
		return close.getStructuringElement();
	}
	
	@Override
	public void setStructuringElement(StructuringElement se)
	{
		close.setStructuringElement(se);
	}
	
	@Override
	public void Parameters(final Object... parameters)
	{
		// The single parameter is checked here, then handed to Close unchanged.
		if (parameters.length!=1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		close.Parameters(parameters);
	}
	@Override
	public List<Object> Parameters()
	{
		return close.Parameters();
	}
	/**
	 * Border sizes are those of the closing, the only neighbourhood operation this filter runs.
	 */
	@Override
	public int BorderEffectSizeX()
	{
		return close.BorderEffectSizeX();
	}
	@Override
	public int BorderEffectSizeY()
	{
		return close.BorderEffectSizeY();
	}
	@Override
	public int BorderEffectSizeZ()
	{
		return close.BorderEffectSizeZ();
	}
	
	@Override
	public MorphoFilter Clone()
	{
		// The clone gets copies of both elements but none of the cached buffers, so it shares no
		// state with this filter.
		BlackTopHat clone=new BlackTopHat();
		if (close.getStructuringElement()!=null) clone.setStructuringElement(close.getStructuringElement().Clone());
		if (close.getStructuringElement3D()!=null) clone.setStructuringElement3D(close.getStructuringElement3D().Clone());
		return clone;
	}
}
