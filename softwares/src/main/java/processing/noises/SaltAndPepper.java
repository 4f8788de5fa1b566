package processing.noises;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

/**
 * Class for adding a Salt&Pepper Noise (with a chosen probability) to grey-levels images.
 * Salt&Pepper noise is impulsional noise in 0 or 255 (min, max) range of intensities.
 */
public class SaltAndPepper {
	/**
	 * @param source Original image (BufferedImage).
	 * @param probability Probability of the noise [0.0, 1.0].
	 * @return Return a target image (BufferedImage), same class than source, with a Salt&Pepper noise of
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
		if (probability < 0.0 || 1.0 < probability)
			throw new IllegalArgumentException("Bad value of probability, [0, 1] required.");

		switch (source.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				byte[] srcb = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
				byte[] resb = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				// Pixels that are not hit are copied, so the result holds the whole image even
				// when it is reused.
				for(int i=0; i<srcb.length; i++)
					if (Math.random() < probability) resb[i] = (byte) ((Math.random() < 0.5) ? 0 : 255);
					else                             resb[i] = srcb[i];
				resb = null;
				srcb = null;
			}
			break;
			
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				short[] srcs = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
				short[] ress = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
				for(int i=0; i<srcs.length; i++)
					if (Math.random() < probability) ress[i] = (short) ((Math.random() < 0.5) ? 0 : 65535);
					else                             ress[i] = srcs[i];
				ress = null;
				srcs = null;
			}
			break;
	
			default: throw new IllegalArgumentException("Image type not yet supported.");
		}
	}
}
