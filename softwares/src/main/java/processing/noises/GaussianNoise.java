package processing.noises;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Random;

/**
 * Class for adding a Gaussian Noise (with a chosen Standard Deviation) to
 * images.
 */
public class GaussianNoise {
	/**
	 * Source of randomness.
	 */
	private Random random;

	/**
     * Constructor.
     */
    public GaussianNoise() {
    	// There is one generator per instance, so successive Compute calls continue the same
    	// random sequence.
    	random = new Random(); 
    }
    
	/**
	 * From the current randomness, add a Gaussian noise of given standard deviation to all channels of the source.
	 * Standard deviation verify: s >= 0.0, 0.0 gives no noise.
	 * 
	 * @param source Original image (BufferedImage).
	 * @param StandardDeviation Standard deviation of the Gaussian noise (s >= 0.0).
	 * @return Return a target image (BufferedImage), same class than source, with a Gaussian noise of
	 * given standard deviation.
	 * @throws IllegalArgumentException
	 */
	public BufferedImage Compute(BufferedImage source, double StandardDeviation)
	{
		BufferedImage result = ImageNew.Same(source);
		Compute(source, StandardDeviation, result);
		return result;
	}

	/**
	 * From the current randomness, add a Gaussian noise of given standard deviation to all channels of the source.
	 * Standard deviation verify: s >= 0.0, 0.0 gives no noise.
	 * 
	 * @param source Original image.
	 * @param StandardDeviation Standard deviation of the Gaussian noise (s >= 0.0).
	 * @param result Result image already created, same class than source. The operator put the result in it.
	 * @throws IllegalArgumentException
	 */
	public void Compute(BufferedImage source, double StandardDeviation, BufferedImage result)
	{
		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Image source and result have different dimension or type.");
		// A deviation of 0.0 leaves the image unchanged, because Math.round(0.0) is 0.
		if (StandardDeviation < 0.0)
			throw new IllegalArgumentException("Bad value of StandardDeviation (< 0.0).");
		
		switch (source.getType()) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				// The backing byte array is read directly. Every band of every pixel, including
				// alpha for ABGR, gets its own independent draw.
				byte[] srcb = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
				byte[] resb = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				int v;
				for(int i=0; i<srcb.length; i++) {
					// The mask & 0xFF reads the byte as unsigned 0..255. The noise is rounded.
					v = (srcb[i] & 0xFF) + (int)Math.round(random.nextGaussian()*StandardDeviation);
					     // Values are clamped to 0..255. Storing -1 writes the byte 0xFF, which
					     // reads back as 255.
					     if (v < 0  ) resb[i] = 0;
					else if (255<v  ) resb[i] = -1;
					else              resb[i] = (byte) v;
				}
				
				resb = null;
				srcb = null;
			}
			break;
			
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				short[] srcs = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
				short[] ress = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
				int v;
				for(int i=0; i<srcs.length; i++) {
					// The mask & 0xFFFF reads the short as unsigned 0..65535.
					v = (srcs[i] & 0xFFFF) + (int)Math.round(random.nextGaussian()*StandardDeviation);
					     // Values are clamped to 0..65535. Storing -1 writes 0xFFFF, the maximum.
					     if (v < 0     ) ress[i] = 0;
					else if (65535<v   ) ress[i] = -1;
					else                 ress[i] = (short) v;
				}
				
				ress = null;
				srcs = null;
			}
			break;

			default: throw new IllegalArgumentException("Image type not yet supported.");
		}
	}
	
	
	/**
	 * From the current randomness, add a Gaussian noise of given standard deviation to all channels of the source.
	 * Standard deviation verify: s >= 0.0, 0.0 gives no noise.
	 * 
	 * @param source Original image (DV).
	 * @param StandardDeviation Standard deviation of the Gaussian noise (s >= 0.0).
	 * @return Return a target image (DV), same class than source, with a Gaussian noise of
	 * given standard deviation.
	 * @throws IllegalArgumentException
	 */
	public DV Compute(DV source, double StandardDeviation)
	{
		DV result = DvNew.Same(source);
		Compute(source, StandardDeviation, result);
		return result;
	}
	
	/**
	 * From the current randomness, add a Gaussian noise of given standard deviation to all channels of the source.
	 * Standard deviation verify: s >= 0.0, 0.0 gives no noise.
	 * 
	 * @param source Original image (DV).
	 * @param StandardDeviation Standard deviation of the Gaussian noise (s >= 0.0).
	 * @param result Result image already created, same class than source. The operator put the result in it.
	 * @throws IllegalArgumentException
	 */
	public void Compute(DV source, double StandardDeviation, DV result)
	{
		if (!DvTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Image source and result have different dimension or type.");
		if (StandardDeviation < 0.0)
			throw new IllegalArgumentException("Bad value of StandardDeviation (< 0.0).");
		
		// Type is the bits per sample. 8 uses byte buffers and 16 uses short buffers, with one
		// array per channel.
		switch (source.Type) {
			case DV.TYPE_BYTE_GRAY:
				for(int c=0; c<source.Channel; c++) {
					byte[] bbsrc = source.getDataBufferByte(c);
					byte[] bbres = result.getDataBufferByte(c);
					
					int v;
					for(int i=0; i<bbsrc.length; i++) {
						v = (bbsrc[i] & 0xff) + (int)Math.round(random.nextGaussian()*StandardDeviation);
						     if (v < 0  ) bbres[i] = 0;
						else if (255<v  ) bbres[i] = -1;
						else              bbres[i] = (byte) v;
					}
					
					bbres = null;
					bbsrc = null;
				}
			break;
					
			case DV.TYPE_SHORT_GRAY:
				for(int c=0; c<source.Channel; c++) {
					short[] sbsrc = source.getDataBufferShort(c);
					short[] sbres = result.getDataBufferShort(c);
					int v;
					for(int i=0; i<sbsrc.length; i++) {
						v = (sbsrc[i] & 0xFFFF) + (int)Math.round(random.nextGaussian()*StandardDeviation);
						     if (v < 0     ) sbres[i] = 0;
						else if (65535<v   ) sbres[i] = -1;
						else                 sbres[i] = (short) v;
					}
					
					sbres = null;
					sbsrc = null;
				}
			break;

			default: throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}
}
