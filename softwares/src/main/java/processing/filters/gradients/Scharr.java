/*
 * Computes a gradient-magnitude image from the 3×3 Scharr kernels, which weight the centre row or
 * column 10 against 3 at the corners. Two inner Gradient filters are configured once with a
 * StructuringElement per kernel and the HowCorrect mode. They fill cached images gx and gy, which
 * are reused while the source size and type stay the same. Each output sample is then the
 * Euclidean norm of the two samples at that index, clamped to the type's range.
 */
package processing.filters.gradients;

import dv.DV;
import dv.DvNew;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.StructuringElement;

public class Scharr implements SignalGradient
{
	/**
	 * Responds to horizontal change: the left column is negative and the right positive, and each
	 * row sums to zero, so a flat area gives 0.
	 */
	private int
	[][] ScharrX = new int[][]
		               {{-3,0,3},
		                {-10,0,10},
		                {-3,0,3}};
	/**
	 * The vertical counterpart of ScharrX, positive on the top row and negative on the bottom row.
	 */
	private int
	[][] ScharrY = new int[][]
			           { { 3, 10, 3},
			             {0, 0, 0},
			             {-3,-10,-3}};
	private int HowCorrect = ABS_AND_DYNAMIC_EXPANSION;
	private SignalGradient GX = new Gradient();
	private SignalGradient GY = new Gradient();
	private StructuringElement sex = null;
	private StructuringElement sey = null; 
	public void Kill()
	{
		if (sex != null) sex.Kill(); sex = null;
		if (sey != null) sey.Kill(); sey = null;
		if (GX != null) GX.Kill(); GX = null;
		if (GY != null) GY.Kill(); GY = null;
		gy = null;
		gx = null;
		ScharrY = null;
		ScharrX = null;
	}
	
	private BufferedImage gx;
	private BufferedImage gy;
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		// Runs once per instance; later mode changes reach GX and GY through HowCorrect instead.
		if (sex == null)
		{
			sex = new StructuringElement(ScharrX);
			sey = new StructuringElement(ScharrY);
			GX.Parameters(new Object[] {sex, HowCorrect});
			GY.Parameters(new Object[] {sey, HowCorrect});
		}
		if (gx == null || ImageTools.areDimensionsAndTypeEqual(source, gx) == false)
		{
			gy = null;
			gx = null;
			gx = ImageNew.Same(source);
			gy = ImageNew.Same(source);
		}
		// Both directional images must be complete before the combining loop reads them index by
		// index.
		GX.Filter(source, gx, nbCPU);
		GY.Filter(source, gy, nbCPU);
		
		byte [] bbinx, bbiny, bbres;
		short [] sbinx, sbiny, sbres;
		switch( source.getType() )
		{
			case BufferedImage.TYPE_BYTE_GRAY:
			bbinx = ((DataBufferByte) gx.getRaster().getDataBuffer()).getData();
			bbiny = ((DataBufferByte) gy.getRaster().getDataBuffer()).getData();
			bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
			// For example, gx = 30 and gy = 40 give sqrt(900 + 1600) = 50.
			for(int x = 0 ; x < bbres.length ; x++)
			{
				// Each byte sample is treated as 0..255; a result above 255, up to about 360,
				// is clamped to 255 before the cast back to byte.
				bbres[x] = (byte)  Math.min(255, Math.sqrt( (  (  bbinx[x] & 0xFF ) * (  bbinx[x] & 0xFF  ) 
				                       + (  bbiny[x] & 0xFF ) * (  bbiny[x] & 0xFF  )  ) ));
			}
			bbres = null;
			bbiny = null;
			bbinx = null;
			break;
			case BufferedImage.TYPE_USHORT_GRAY:
			sbinx = ((DataBufferUShort) gx.getRaster().getDataBuffer()).getData();
			sbiny = ((DataBufferUShort) gy.getRaster().getDataBuffer()).getData();
			sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
			for(int x = 0 ; x < sbres.length ; x++)
			{
				// With unsigned 16-bit inputs, each squared term can be near 4.3e9, so the sum
				// is computed in long and the result clamped to 65535.
				sbres[x] = (short)Math.min(65535, Math.sqrt(   (  (long) (  sbinx[x] & 0xFFFF  ) * (  sbinx[x] & 0xFFFF  ) 
				                                + (long) (  sbiny[x] & 0xFFFF  ) * (  sbiny[x] & 0xFFFF  )  )));
			}
			sbres = null;
			sbiny = null;
			sbinx = null;
			break;
			default:
			// Reached only after both inner filters have already run on the source.
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}
	/**
	 * Allocates a same-shaped DV and delegates to the three-argument version, which throws, so
	 * this never returns a result.
	 */
	public DV Filter(DV source, int nbCPU)
	{ DV result = DvNew.Same(source);
	Filter(source, result, nbCPU);
	return result; }
	public void Filter(DV source, DV result, int nbCPU)
	{
		throw new UnsupportedOperationException("Method not implemented (yet)");
	}
	/**
	 * The mode is forwarded only once the elements exist; before that, the first Filter call sends
	 * it along with the new elements.
	 */
	public void HowCorrect(int howcorrect)
	{
		HowCorrect = howcorrect;
		if (sex != null)
		{
			GX.Parameters(new Object[] {sex, HowCorrect});
			GY.Parameters(new Object[] {sey, HowCorrect});
		}
	}
	public int HowCorrect() { return HowCorrect; }
	public void Parameters(Object...parameters)
	{
		if (parameters.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		HowCorrect( (Integer) parameters[0]) ;
	}
	/**
	 * Both elements are null until the first Filter call, so early callers see two nulls and the
	 * mode.
	 */
	public List<Object> Parameters()
	{
		List<Object> params = new ArrayList<Object>(3);
		params.add(sex);
		params.add(sey);
		params.add(HowCorrect);
		return params;
	}
	public int BorderEffectSizeX() { return 1; }
	public int BorderEffectSizeY() { return 1; }
	public int BorderEffectSizeZ() { return 1; }
	
	/**
	 * Only the mode is copied; the new instance builds its own elements and buffers when first
	 * used.
	 */
	public SignalGradient Clone()
	{
		Scharr clone = new Scharr();
		clone.HowCorrect(HowCorrect);
		return clone;
	}
}
