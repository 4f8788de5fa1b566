/*
 * Produces a gradient-magnitude image from two fixed diagonal kernels. Each kernel is wrapped in a
 * StructuringElement and handed, with the HowCorrect mode, to its own inner Gradient filter. The
 * two filters write into cached images gx and gy, and each output sample becomes sqrt(gx² + gy²),
 * clamped to the sample range. The elements are built on the first Filter call, and gx and gy are
 * reallocated only when the source size or type changes. Only 8-bit and 16-bit gray images are
 * handled; the DV entry points throw.
 */
package processing.filters.gradients;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.List;

import morphology.StructuringElement;

public class Roberts implements SignalGradient
{
	/**
	 * Only two weights are nonzero: +1 to the right of the centre and −1 below it, so the response
	 * is the difference across that diagonal pair of neighbours.
	 */
	private int
	[][] RobertsX = new int[][]
		               {{0,0,0},
		                {0,0,1},
		                {0,-1,0}};
	/**
	 * Uses the other diagonal of the same 2×2 block: −1 at the centre and +1 at its lower-right
	 * neighbour.
	 */
	private int
	[][] RobertsY = new int[][]
			           {{0,0,0},
			            {0,-1,0},
			            {0,0,1}};
	/**
	 * Passed to both inner Gradient filters together with the kernel: absolute values, as in Sobel.
	 */
	private int HowCorrect = ABS_AND_DYNAMIC_EXPANSION;
	private SignalGradient GX = new Gradient();
	private SignalGradient GY = new Gradient();
	/**
	 * Null until the first Filter call, and that null is what triggers building both elements and
	 * configuring GX and GY.
	 */
	private StructuringElement sex = null; 
	private StructuringElement sey = null; 
	/**
	 * Releases the elements and inner filters and drops the buffers and kernels; Filter must not
	 * be called afterwards, as GX, GY and the kernels are then null.
	 */
	public void Kill()
	{
		if (sex != null) sex.Kill(); sex = null;
		if (sey != null) sey.Kill(); sey = null;
		if (GX != null) GX.Kill(); GX = null;
		if (GY != null) GY.Kill(); GY = null;
		gy = null;
		gx = null;
		RobertsY = null;
		RobertsX = null;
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
		if (sex == null)
		{
			sex = new StructuringElement(RobertsX);
			sey = new StructuringElement(RobertsY);
			GX.Parameters(new Object[] {sex, HowCorrect});
			GY.Parameters(new Object[] {sey, HowCorrect});
		}
		// The cached buffers are kept across calls: two 512×512 byte images in a row reuse them,
		// while a switch to 16-bit or to another size allocates new ones.
		if (gx == null || ImageTools.areDimensionsAndTypeEqual(source, gx) == false)
		{
			gy = null;
			gx = null;
			gx = ImageNew.Same(source);
			gy = ImageNew.Same(source);
		}
		GX.Filter(source, gx, nbCPU);
		GY.Filter(source, gy, nbCPU);
		
		byte [] bbinx, bbiny, bbres;
		short [] sbinx, sbiny, sbres;
		// The result's buffer is cast according to the source's type, so result must share that
		// type and have at least as many samples as the source.
		switch( source.getType() )
		{
			case BufferedImage.TYPE_BYTE_GRAY: //byte
			bbinx = ((DataBufferByte) gx.getRaster().getDataBuffer()).getData();
			bbiny = ((DataBufferByte) gy.getRaster().getDataBuffer()).getData();
			bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
			for(int x = 0 ; x < bbres.length ; x++)
			{
				// Samples are read unsigned; the square root of two squared bytes stays below 361
				// (255·√2 ≈ 360.6), so values over 255 are clamped before the cast to byte.
				bbres[x] = (byte)Math.min(255, Math.sqrt(	(  (  bbinx[x] & 0xFF ) * (  bbinx[x] & 0xFF ) 
						               + (  bbiny[x] & 0xFF ) * (  bbiny[x] & 0xFF )  ) ) );
			}
			bbres = null;
			bbiny = null;
			bbinx = null;
			break;
			case BufferedImage.TYPE_USHORT_GRAY: //short + unsigned
			sbinx = ((DataBufferUShort) gx.getRaster().getDataBuffer()).getData();
			sbiny = ((DataBufferUShort) gy.getRaster().getDataBuffer()).getData();
			sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
			for(int x = 0 ; x < sbres.length ; x++)
			{
				// For 16-bit samples, the sum of two squares reaches about 8.6e9, which exceeds
				// int range, so the products are computed in long and the root is clamped to 65535.
				sbres[x] = (short)Math.min(65535, Math.sqrt(   (  (long)(  sbinx[x] & 0xFFFF  ) * (  sbinx[x] & 0xFFFF  ) 
				                                + (long)(  sbiny[x] & 0xFFFF  ) * (  sbiny[x] & 0xFFFF  )  )));
			}
			sbres = null;
			sbiny = null;
			sbinx = null;
			break;
			default:
			throw new IllegalArgumentException("Image type not supported.");
		}
	}
	public DV Filter(DV source, int nbCPU)
	{
		throw new IllegalStateException("Empty method, not implemented (yet)");
	}
	
	public void Filter(DV source, DV result, int nbCPU)
	{
		throw new IllegalStateException("Empty method, not implemented (yet)");
	}
	/**
	 * Before the first Filter call, sex and sey are still null and are passed as such; the first
	 * Filter call then sends the built elements together with this mode.
	 */
	public void HowCorrect(int howcorrect)
	{
		HowCorrect = howcorrect;
		GX.Parameters(new Object[] {sex, HowCorrect});
		GY.Parameters(new Object[] {sey, HowCorrect});
	}
	public int HowCorrect() { return HowCorrect; }
	public void Parameters(Object...parameters)
	{
		if (parameters.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		HowCorrect( (Integer) parameters[0]) ;
	}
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
	 * Only the mode is copied; the copy builds its own elements and buffers on its first Filter
	 * call.
	 */
	public SignalGradient Clone()
	{
		Roberts clone = new Roberts();
		clone.HowCorrect(HowCorrect);
		return clone;
	}
}
