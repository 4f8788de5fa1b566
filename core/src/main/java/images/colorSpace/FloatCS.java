package images.colorSpace;

import java.awt.color.ColorSpace;
import java.util.Arrays;

/**
 * FloatCS is the pass-through ColorSpace of the custom int, short, float and double images, with
 * any number of bands: one or two bands are gray, and with three bands or more the first three
 * are red, green and blue.
 */
public class FloatCS extends ColorSpace
{
	/* A virtual UID for ColorSpace serialisation and 'désérialisation' */
	private static final long serialVersionUID = -3580193425096712233L;
	
	/* RGB color space used to implement RGB-XYZ conversions. */
	private ColorSpace rgb = ColorSpace.getInstance(CS_sRGB);
	
	/**
	 * FloatCS() constructs the new pass-through ColorSpace.
	 * @param type the ColorSpace type reported by getType(), e.g. TYPE_GRAY or TYPE_RGB.
	 * @param nbComponents number of bands.
	 */
	public FloatCS(int type, int nbComponents)
	{
			// type is only reported by getType(); the band count alone decides gray or RGB in
			// every conversion.
			super(type, nbComponents); 
	}

	/**
	 * Transforms a float color vector from CIEXYZ to this ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [x y z] where for a normal RGB, each component is a
	 *       value between 0 and 1.
	 * @return a float array of length getNumComponents().
	 */
	public float[] fromCIEXYZ(float[] pixel)
	{
			// XYZ goes to sRGB first, so a gray space stores the average of the sRGB components.
			return fromRGB(rgb.fromCIEXYZ(pixel));
	}
	
	/**
	 * Transforms a float color vector from RGB to this ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [r g b] where for a normal RGB, each component is a
	 *       value between 0 and 1.
	 * @return a float array of length getNumComponents(): the average of r, g and b in every
	 *       band of a gray space, else r, g, b then zeros.
	 */
	public float[] fromRGB(float[] pixel)
	{
			float[] result = new float[getNumComponents()];
			// Both branches read pixel[0..2], so the input must hold at least three values. One or
			// two bands get the average: r 0.3, g 0.6, b 0.9 gives 0.6 in each band.
			if (result.length < 3)
				Arrays.fill(result, (pixel[0] + pixel[1] + pixel[2]) / 3f);
			else
				System.arraycopy(pixel, 0, result, 0, 3);
			// Bands past the third stay 0, since only r, g and b are copied.
			return result;
	}
	
	/**
	 * Transforms a float color vector from this to CIEXYZ ColorSpace.
	 * @param pixel the input float array of length getNumComponents().
	 * @return a float array of length 3.
	 */
	public float[] toCIEXYZ(float[] pixel)
	{
			return rgb.toCIEXYZ(toRGB(pixel));
	}
	
	/**
	 * Transforms a float color vector from this to RGB ColorSpace.
	 * @param pixel the input float array of length getNumComponents().
	 * @return a float array of length 3: the first band replicated for a gray space, else the
	 *       first three bands.
	 */
	public float[] toRGB(float[] pixel)
	{
			// A two-band pixel loses its second band on the way to RGB.
			if (getNumComponents() < 3)
				return new float[]{pixel[0], pixel[0], pixel[0]};
			return new float[]{pixel[0], pixel[1], pixel[2]}; 
	}	
}
