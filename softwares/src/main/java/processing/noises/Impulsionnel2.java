package processing.noises;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

/**
 * Class for adding some impulsional noise to grey level or color images. With a probability p,
 * a pixel intensity is modified (random level in current image type,
 * maxi is a maximal percentage of the current scale (eg [0,255]). If p = 0.0
 * the result is the same than saying no noise (no modification at all).
 */
public class Impulsionnel2 {
	/**
	 * @param source Original image (BufferedImage).
	 * @param probability Probability of the noise [0.0, 1.0].
	 * @param maxmodification if 0.0 nothing happen, if 1.0 the modification is in [0,255] or [0,65535] according to image type.
	 * @return Return a target image (BufferedImage), same class than source, with an impulsional noise of
	 * given probability.
	 */
	public BufferedImage Compute(BufferedImage source, double probability, double maxmodification)
	{
		BufferedImage result = ImageNew.Same(source);
		Compute(source, probability, maxmodification, result);
		return result;
	}
	
	/**
	 * @param source Original image (BufferedImage).
	 * @param probability Probability of the noise [0.0, 1.0].
	 * @param maxmodification if 0.0 nothing happen, if 1.0 the modification is in [0,255] or [0,65535] according to image type.
	 * @param result Result image already created, same class than source. The operator put the result in it.
	 * @throws IllegalArgumentException
	 */
	public void Compute(BufferedImage source, double probability, double maxmodification, BufferedImage result)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Image source and result have different dimension or type.");
		if (probability < 0.0 || 1.0 < probability)
			throw new IllegalArgumentException("Bad value of probability, [0, 1] required.");
		if (maxmodification < 0.0 || 1.0 < maxmodification)
			throw new IllegalArgumentException("Bad value of maxmodification, [0, 1] required.");

		switch (source.getType()) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			{
				int channel = source.getRaster().getNumBands();
				byte[] srcbc = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
				byte[] resbc = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				int v;
				// Each band of a hit pixel gets its own sign and magnitude. Unhit pixels are
				// copied unchanged.
				for(int i=0; i<srcbc.length; i+=channel)
					if (Math.random() < probability)
						for(int c=0; c<channel; c++) {
							// The offset magnitude is at most maxmodification*255, rounded, with a
							// random sign. For example, maxmodification 0.2 gives at most plus or
							// minus 51.
							v = (srcbc[i+c] & 0xFF) + (Math.random() < 0.5 ? -1 : 1) * ((int) (Math.random()*maxmodification*255 + 0.5));
								 // Values are clamped to 0..255. Storing -1 writes 0xFF, which is
								 // 255.
								 if (v < 0)   resbc[i+c] = 0;
							else if (255<v)   resbc[i+c] = -1;
							else              resbc[i+c] = (byte) v;
						}
					else
						for(int c=0; c<channel; c++)
							resbc[i+c] = srcbc[i+c];
				resbc = null;
				srcbc = null;
			}
			break;

			case BufferedImage.TYPE_BYTE_GRAY:
			{
				byte[] srcb = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
				byte[] resb = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				int v;
				for(int i=0; i<srcb.length; i++)
					if (Math.random() < probability) {
						// With maxmodification 0.0 the offset is always 0, so hit pixels keep
						// their value.
						v = (srcb[i] & 0xFF) + (Math.random() < 0.5 ? -1 : 1) * ((int) (Math.random()*maxmodification*255 + 0.5));
					    	 if (v < 0)   resb[i] = 0;
							else if (255<v)   resb[i] = -1;
							else              resb[i] = (byte) v;
					}
					else
						resb[i] = srcb[i];
				resb = null;
				srcb = null;
			}
			break;
			
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				short[] srcs = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
				short[] ress = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
				int v;
				for(int i=0; i<srcs.length; i++)
					if (Math.random() < probability) {
						// The same scheme as the byte case, with the offset scaled to the 16-bit
						// range 0..65535.
						v = (srcs[i] & 0xFFFF) + (Math.random() < 0.5 ? -1 : 1) * ((int) (Math.random()*maxmodification*65535 + 0.5));
						     // Values are clamped to 0..65535. Storing -1 writes 0xFFFF, the
						     // maximum.
						     if (v < 0    ) ress[i] = 0;
						else if (65535<v  ) ress[i] = -1;
						else                ress[i] = (short) v;
					}
					else
						ress[i] = srcs[i];
				ress = null;
				srcs = null;
			}
			break;

			default: throw new IllegalArgumentException("Image type not yet supported.");
		}
	}
}
