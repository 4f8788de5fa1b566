/*
 * Measures how far apart the channels of each pixel are by writing absolute differences between
 * channel pairs. In a 3-byte BGR image, each pixel's b, g and r are replaced by |b-g|, |b-r| and
 * |g-r|. In a DV, every pair of source channels gets its own result channel. Each output depends
 * only on the same pixel, so there is no border effect, and the class holds no state.
 */
package processing.filters;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.List;

public class AbsoluteChannelGap implements SignalFilter
{
	@Override
	public BufferedImage Filter(BufferedImage source, int nbCPU)
	{
		BufferedImage result = ImageNew.Same(source);
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
	{
		// Source and result must share size and type so the two byte arrays line up index for
		// index.
		if(!ImageTools.areDimensionsAndTypeEqual(source, result)) throw new IllegalArgumentException("Images source and result have different types or dimensions.");

		switch(source.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR:
				byte[] bbsrc = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				int b, g, r;

				// The raster stores each pixel's three samples next to each other, so x steps over
				// whole pixels. The difference of two values in 0..255 stays in 0..255 and fits an
				// unsigned byte; for example, b=200, g=50, r=120 becomes 150, 80, 70.
				for(int x = 0; x < bbsrc.length; x += 3)
				{
					b = bbsrc[x] & 0xFF;
					g = bbsrc[x + 1] & 0xFF;
					r = bbsrc[x + 2] & 0xFF;

					bbres[x] = (byte)Math.abs(b - g);
					bbres[x + 1] = (byte)Math.abs(b - r);
					bbres[x + 2] = (byte)Math.abs(g - r);
				}

				return;

			default:
				throw new IllegalArgumentException("");
		}
	}

	public DV Filter(DV source, int nbCPU)
	{
		// nb canaux resultat = nb canaux src * (nb canaux src - 1) / 2
		DV result = new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel * (source.Channel - 1) >> 1, source.Type);
		// With 3 source channels the result gets 3*2/2 = 3 channels; with one channel it gets 0,
		// and the two-DV overload then rejects the source.
		Filter(source, result, nbCPU);
		return result;
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU)
	{
		if(source.SizeX != result.SizeX) throw new IllegalArgumentException("DV source and result have different types.");
		if(source.Type != result.Type) throw new IllegalArgumentException("DV source and result have different types.");
		
		// A single channel has no pair to compare.
		if(source.Channel == 1) throw new IllegalArgumentException("The DV source has a single channel.");
		int channel = source.Channel * (source.Channel - 1) >> 1;
		if(result.Channel != channel) throw new IllegalArgumentException(channel + " channels required into the DV result.");


		switch(source.Type)
		{
			case DV.TYPE_BYTE_GRAY:
				byte[] bbsrc1, bbsrc2, bbres;

				// one result channel per pair (c1, c2) with c1 < c2
				for(int c2, cn = 0, x, c1 = 0; c1 < source.Channel - 1; c1++)
				{
					// cn counts result channels across both loops, so 4 source channels fill
					// result channels 0 to 5 with the pairs (0,1), (0,2), (0,3), (1,2), (1,3),
					// (2,3). c1 stops at Channel-2, so the do-while always has a c2 to process.
					bbsrc1 = source.getDataBufferByte(c1);
					c2 = c1 + 1;

					do
					{
						bbsrc2 = source.getDataBufferByte(c2);
						bbres = result.getDataBufferByte(cn);

						// x walks from length-1 down to 0, storing the unsigned value of channel
						// c2 minus channel c1, in absolute value.
						for(x = bbsrc1.length; --x != -1 ;)
						{
							bbres[x] = (byte)Math.abs((bbsrc2[x] & 0xFF) - (bbsrc1[x] & 0xFF));
						}
						
						c2++;
						cn++;
					}while(c2 < source.Channel);
				}

				break;

			case DV.TYPE_SHORT_GRAY:
				short[] sbsrc1, sbsrc2, sbres;

				for(int c2, cn = 0, x, c1 = 0; c1 < source.Channel - 1; c1++)
				{
					sbsrc1 = source.getDataBufferShort(c1);
					c2 = c1 + 1;

					do
					{
						sbsrc2 = source.getDataBufferShort(c2);
						sbres = result.getDataBufferShort(cn);

						for(x = sbsrc1.length; --x != -1 ;)
						{
							// The 0xFFFF masks read samples as unsigned 0..65535, and the absolute
							// difference stays in that range before the cast back to short.
							sbres[x] = (short)Math.abs((sbsrc2[x] & 0xFFFF) - (sbsrc1[x] & 0xFFFF));
						}

						c2++;
						cn++;
					}while(c2 < source.Channel);
				}

				break;

			default:
				throw new IllegalArgumentException("");
		}
	}

	/**
	 * The operation reads no neighbouring pixels, so no margin is affected on any axis.
	 */
	@Override
	public int BorderEffectSizeX()
	{
		return 0;
	}

	@Override
	public int BorderEffectSizeY()
	{
		return 0;
	}

	@Override
	public int BorderEffectSizeZ()
	{
		return 0;
	}

	/**
	 * Empty
	 */
	@Override
	public void Parameters(Object... parameters)
	{
	}

	/**
	 * Empty
	 */
	@Override
	public List<Object> Parameters()
	{
		return null;
	}

	@Override
	public SignalFilter Clone()
	{
		// The class has no fields, so a new instance is a complete copy.
		return new AbsoluteChannelGap();
	}
}
