package images.colorSpace;

import java.awt.color.ColorSpace;

/**
 * HSV implements the Hue, Saturation and Value ColorSpace. (H, S, V).
 */
public class HSV extends ColorSpace 
{
	/* A virtual UID for ColorSpace serialisation and 'désérialisation' */
	private static final long serialVersionUID = -7713114653902159981L;
	
	/* RGB color space used to implement RGB-HSV conversions. */
	private ColorSpace rgb = ColorSpace.getInstance(CS_sRGB);
	
	/* Temporary variables */
	private int hi;
	/**
	 * Intermediate values are stored in fields, so one instance must not convert on several
	 * threads at once.
	 */
	private float min, max, f, p, q, t, R, G, B, H, S, V;
	
	/* Float accuracy*/
	private final static float Epsilon = 1.0e-6f;
	
	/** HSV() constructs the new HSV ColorSpace. */
	public HSV()
	{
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
			// Conversion RGB => HSV			
			min = Math.min(pixel[0], Math.min(pixel[1], pixel[2]));
			max = Math.max(pixel[0], Math.max(pixel[1], pixel[2]));
			 
			// Hue is in degrees, 0 up to 360. Grey input gets hue 0, which also avoids dividing by
			// max - min = 0.
			if(Math.abs(max - min)< Epsilon ) H = 0;
			else if( Math.abs(max - pixel[0]) < Epsilon  ) H = (60 * (pixel[1] - pixel[2]) / (max - min) + 360) % 360;
			else if( Math.abs(max - pixel[1]) < Epsilon  ) H = 60 * (pixel[2] - pixel[0]) / (max - min) + 120;
			else if( Math.abs(max - pixel[2]) < Epsilon  ) H = 60 * (pixel[0] - pixel[1]) / (max - min) + 240;
			
			// Black has no saturation; this guard avoids computing min / max with max = 0.
			if(max < Epsilon ) S = 0;
			else S = 1.0f - min/max;
			
			V = max;
			return new float[]{H, S, V};
	}
	
	/**
	 * Transforms a float color vector from this to CIEXYZ ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [h s v].
	 * @return a float array of length 3.
	 */
	public float[] toCIEXYZ(float[] pixel)
	{
			return rgb.toCIEXYZ(toRGB(pixel));
	}
	
	/**
	 * Transforms a float color vector from this to RGB ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [h s v].
	 * @return a float array of length 3.
	 */
	public float[] toRGB(float[] pixel)
	{
			// Conversion HSV => RGB
			hi = (int)(pixel[0]/60.0)%6;
			f = pixel[0]/60.0f - hi;
			p = pixel[2] * (1.0f - pixel[1]);
			q = pixel[2] * (1.0f - f * pixel[1]);
			t = pixel[2] * (1.0f - (1.0f - f) * pixel[1]);
			
			switch(hi)
			{
				case 0: R = pixel[2]; G = t; B = p; break;
				case 1: R = q; G = pixel[2]; B = p; break;
				case 2: R = p; G = pixel[2]; B = t; break;
				case 3: R = p; G = q; B = pixel[2]; break;
				case 4: R = t; G = p; B = pixel[2]; break;
				case 5: R = pixel[2]; G = p; B = q; break;
				default: throw new Error("Default, must not occured.");
			}
			
			return new float[]{R, G, B};
	}	
}
