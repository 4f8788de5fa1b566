package processing.noises;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

/**
 * Class for adding some impulsional noise to grey level or color images. With a probability p,
 * a pixel is modified (uniform random level in current image type scale). If p = 0.0,
 * the result is the same than saying no noise (no modification at all).
 */
public class Impulsionnel {
	/**
	 * @param source Original image (BufferedImage).
	 * @param probability Probability of the noise [0.0, 1.0].
	 * @return Return a target image (BufferedImage), same class than source, with an impulsional noise of
	 * given probability.
	 */
	public BufferedImage Compute(BufferedImage source, double probability)
	{
		BufferedImage result = ImageNew.Same(source);
		Compute(source, probability, result);
		return result;
	}
	
	/**
	 * @param source Original image (BufferedImage).
	 * @param probability Probability of the noise [0.0, 1.0].
	 * @param result Result image already created, same class than source. The operator put the result in it.
	 */
	public void Compute(BufferedImage source, double probability, BufferedImage result)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Image source and result have different dimension or type.");
		// A probability of 0.0 never selects a pixel, since random() < 0 is never true. A
		// probability of 1.0 always selects one, since random() is below 1.
		if (probability < 0.0 || 1.0 < probability)
			throw new IllegalArgumentException("Bad value of probability, [0, 1] required.");

		switch (source.getType()) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			{
				int channel = source.getRaster().getNumBands();
				byte[] srcbc = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
				byte[] resbc = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				// The loop steps one pixel (channel bytes) at a time. When a pixel is hit, all its
				// bands are replaced, each with its own uniform value.
				for(int i=0; i<srcbc.length; i+=channel) {
					if (Math.random() < probability)
						for(int c=0; c<channel; c++)
							resbc[i+c] = (byte) (int)(255*Math.random() + 0.5);
					else
						for(int c=0; c<channel; c++)
							resbc[i+c] = srcbc[i+c];
				}
				resbc = null;
				srcbc = null;
			}
			break;

			case BufferedImage.TYPE_BYTE_GRAY:
			{
				byte[] srcb = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
				byte[] resb = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				for(int i=0; i<srcb.length; i++) {
					if (Math.random() < probability) resb[i] = (byte) (int)(255*Math.random() + 0.5);
					else                             resb[i] = srcb[i];
				}
				resb = null;
				srcb = null;
			}
			break;
			
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				short[] srcs = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
				short[] ress = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
				for(int i=0; i<srcs.length; i++) {
					// The expression yields 0..65535. The short keeps the unsigned bit pattern.
					if (Math.random() < probability) ress[i] = (short) (int)(65535*Math.random() + 0.5);
					else                             ress[i] = srcs[i];
				}
				ress = null;
				srcs = null;
			}
			break;

			default: throw new IllegalArgumentException("Image type not yet supported.");
		}
	}
}
