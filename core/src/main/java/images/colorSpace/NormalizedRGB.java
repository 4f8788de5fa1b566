package images.colorSpace;

import java.awt.color.ColorSpace;

import images.ImageConverter;

/**
 * NormalizedRGB implements the normalized RGB ColorSpace. (r, g, b) = (R, G, B) / (R + G + B),
 * computed by ImageConverter.RGB_To_nRGB(double[],double[]).
 */
public class NormalizedRGB extends ColorSpace
{
	/* A virtual UID for ColorSpace serialisation and 'désérialisation' */
	private static final long serialVersionUID = 2870367112946205427L;
	
	/* RGB color space used to implement RGB-nRGB conversions. */
	private ColorSpace rgb = ColorSpace.getInstance(CS_sRGB);
	
	/** NormalizedRGB() constructs the new nRGB ColorSpace. */
	public NormalizedRGB()
	{
			// Reported as TYPE_RGB, so getType() cannot tell this space from plain RGB.
			super(ColorSpace.TYPE_RGB, 3); 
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
	 * @return a float array of length 3; black gives NaN, as RGB_To_nRGB does.
	 */
	public float[] fromRGB(float[] pixel)
	{
			// Conversion RGB => nRGB
			double[] nRGB = new double[3];
			// Components are widened to double for the converter. r 0.4, g 0.2, b 0.2 sums to 0.8
			// and gives 0.5, 0.25, 0.25.
			ImageConverter.RGB_To_nRGB(new double[]{pixel[0], pixel[1], pixel[2]}, nRGB);
			// Narrowing to float drops the double precision of the result.
			return new float[]{(float)nRGB[0], (float)nRGB[1], (float)nRGB[2]};
	}
	
	/**
	 * Transforms a float color vector from this to CIEXYZ ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [nr ng nb].
	 * @return a float array of length 3.
	 */
	public float[] toCIEXYZ(float[] pixel)
	{
			// toRGB passes the normalized values on as RGB, so this XYZ is that of the color with
			// R + G + B = 1.
			return rgb.toCIEXYZ(toRGB(pixel));
	}
	
	/**
	 * Transforms a float color vector from this to RGB ColorSpace.
	 * The intensity is lost by the normalization, so the color comes back with R + G + B = 1.
	 * @param pixel the input float array must have the format
	 *       [nr ng nb].
	 * @return a float array of length 3.
	 */
	public float[] toRGB(float[] pixel)
	{
			// Conversion nRGB => RGB
			return new float[]{pixel[0], pixel[1], pixel[2]}; 
	}	
}
