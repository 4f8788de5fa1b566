package tracking.surfold;

import ij.process.ImageProcessor;

import imageJ.IJInterfacor;

/**
 * Integral image of the former SURF interface: the surfTiTi integral image of an ImageJ image,
 * converted to 8 bits.
 */
public class IntegralImage extends tracking.surfTiTi.IntegralImage
{
	/**
	 * @param doScaling	scales the grey levels to 0..255 when converting to 8 bits
	 */
	public IntegralImage(ImageProcessor ip, boolean doScaling)
	{
		super(IJInterfacor.ImageProcessorToBufferedImage(ip.convertToByte(doScaling)));
	}
}
