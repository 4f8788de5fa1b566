package images.colorSpace;

import java.awt.color.ColorSpace;

import images.ImageConverter;

/**
 * YCbCr601 implements the Luminance / Diff chroma ColorSpace of the ITU-R BT.601 recommendation. (Y, Cb, Cr).
 * Cb and Cr are the unscaled differences B - Y and R - Y, as in
 * ImageConverter.RGB_To_YCbCr(double[],double[],int), which does the conversions.
 */
public class YCbCr601 extends ColorSpace
{
	/* A virtual UID for ColorSpace serialisation and 'désérialisation' */
	private static final long serialVersionUID = 4721530984457101601L;
	
	/* RGB color space used to implement RGB-YCbCr conversions. */
	private ColorSpace rgb = ColorSpace.getInstance(CS_sRGB);
	
	/** YCbCr601() constructs the new YCbCr ColorSpace of the ITU-R BT.601 recommendation. */
	public YCbCr601()
	{
			// Same type as YCbCr709; only the constant passed to ImageConverter differs.
			super(ColorSpace.TYPE_YCbCr, 3); 
	}

	/**
	 * Transforms a float color vector from CIEXYZ to this ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [x y z] where for a normal RGB, each component is a
	 *       value between 0 and 1.
	 * @return a float array of length 3.
	 */
	public float[] fromCIEXYZ(float[] pixel)
	{
			return fromRGB(rgb.fromCIEXYZ(pixel));
	}
	
	/**
	 * Transforms a float color vector from RGB to this ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [r g b] where for a normal RGB, each component is a
	 *       value between 0 and 1.
	 * @return a float array of length 3.
	 */
	public float[] fromRGB(float[] pixel)
	{
			// Conversion RGB => YCbCr
			double[] YCbCr = new double[3];
			// CIE601 selects the BT.601 weights 0.299, 0.587, 0.114. Cb and Cr are unscaled and
			// can be negative: pure red gives Y 0.299, Cb -0.299 and Cr 0.701.
			ImageConverter.RGB_To_YCbCr(new double[]{pixel[0], pixel[1], pixel[2]}, YCbCr, ImageConverter.CIE601);
			return new float[]{(float)YCbCr[0], (float)YCbCr[1], (float)YCbCr[2]};
	}
	
	/**
	 * Transforms a float color vector from this to CIEXYZ ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [y cb cr].
	 * @return a float array of length 3.
	 */
	public float[] toCIEXYZ(float[] pixel)
	{
			return rgb.toCIEXYZ(toRGB(pixel));
	}
	
	/**
	 * Transforms a float color vector from this to RGB ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [y cb cr].
	 * @return a float array of length 3.
	 */
	public float[] toRGB(float[] pixel)
	{
			// Conversion YCbCr => RGB
			double[] RGB = new double[3];
			// Must pass the same constant as fromRGB, or a round trip shifts the colors.
			ImageConverter.YCbCr_To_RGB(new double[]{pixel[0], pixel[1], pixel[2]}, RGB, ImageConverter.CIE601);
			return new float[]{(float)RGB[0], (float)RGB[1], (float)RGB[2]};
	}	
}
