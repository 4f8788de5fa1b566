package images.colorSpace;

import java.awt.color.ColorSpace;

/**
 * YIQ implements the Luminance and Chrominance ColorSpace. (Y, I, Q).
 */
public class YIQ extends ColorSpace
{
	/* A virtual UID for ColorSpace serialisation and 'désérialisation' */
	private static final long serialVersionUID = -7713114653902159981L;
	
	/* RGB color space used to implement RGB-YIQ conversions. */
	private ColorSpace rgb = ColorSpace.getInstance(CS_sRGB);        
	
	/** YIQ() constructs the new YIQ ColorSpace. */
	public YIQ()
	{
			// getType() reports TYPE_YCbCr, so code testing the type cannot tell this space from a
			// YCbCr one.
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
			// Conversion RGB =>YIQ
			return new float[]{ 0.299f * pixel[0] + 0.587f * pixel[1] + 0.114f * pixel[2],
					    0.595716f * pixel[0] - 0.27453f * pixel[1] - 0.321263f * pixel[2],
					    0.211456f * pixel[0] -  0.522591f * pixel[1] + 0.311135f * pixel[2]};
	}
	
	/**
	 * Transforms a float color vector from this to CIEXYZ ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [y i q].
	 * @return a float array of length 3.
	 */
	public float[] toCIEXYZ(float[] pixel)
	{
			// Converted via toRGB, whose matrix inverts fromRGB only to four decimals, so an XYZ
			// round trip can differ slightly. Values of y, i and q not produced by fromRGB may
			// give RGB outside 0..1.
			return rgb.toCIEXYZ(toRGB(pixel));
	}
	
	/**
	 * Transforms a float color vector from this to RGB ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [y i q].
	 * @return a float array of length 3.
	 */
	public float[] toRGB(float[] pixel)
	{
			// Conversion YIQ => RGB			
			return new float[]{pixel[0] + 0.9563f * pixel[1] + 0.6210f * pixel[2],
					   pixel[0] - 0.2721f * pixel[1] - 0.6474f * pixel[2],
					   pixel[0] - 1.1070f * pixel[1] + 1.7046f * pixel[2]}; 
	}	
}
