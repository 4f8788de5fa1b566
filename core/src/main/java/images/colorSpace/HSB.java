package images.colorSpace;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * HSB implements the Hue, Saturation and Brightness ColorSpace. (H, S, B).
 */
public class HSB extends ColorSpace
{
	/* A virtual UID for ColorSpace serialisation and 'désérialisation' */
	private static final long serialVersionUID = -7713114653902159981L;
	
	/* RGB color space used to implement RGB-HSB conversions. */
	private ColorSpace rgb = ColorSpace.getInstance(CS_sRGB);        
	
	/** HSB() constructs the new HSB ColorSpace. */
	public HSB()
	{
			// Reports the same type constant as HSV.
			super(ColorSpace.TYPE_HSV, 3); 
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
			// Conversion RGB => HSB
			float[] hsb = new float[3];
			// Components are rounded to 0..255 integers before conversion, so precision is one
			// level in 255. Color.RGBtoHSB fills hsb and returns it, with hue as a fraction 0..1
			// rather than in degrees as in HSV.
			return Color.RGBtoHSB((int)(pixel[0] * 255.0f + 0.5f), 
					      (int)(pixel[1] * 255.0f + 0.5f),
					      (int)(pixel[2] * 255.0f + 0.5f),
					      hsb);
	}
	
	/**
	 * Transforms a float color vector from this to CIEXYZ ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [h s b].
	 * @return a float array of length 3.
	 */
	public float[] toCIEXYZ(float[] pixel)
	{
			return rgb.toCIEXYZ(toRGB(pixel));
	}
	
	/**
	 * Transforms a float color vector from this to RGB ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [h s b].
	 * @return a float array of length 3.
	 */
	public float[] toRGB(float[] pixel)
	{
			// Conversion HSB => RGB
			int color = Color.HSBtoRGB(pixel[0], pixel[1], pixel[2]);
			
			// Color.HSBtoRGB packs 0xAARRGGBB, and masking and shifting extract each byte;
			// 0xFF804020 yields 128/255, 64/255 and 32/255.
			return new float[]{((color & 0x00FF0000) >> 16)/255.0f,
					   ((color & 0x0000FF00) >> 8)/255.0f, 	
							    (color & 0x000000FF)/255.0f}; 
	}	
}
