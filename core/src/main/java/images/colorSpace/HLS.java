package images.colorSpace;

import java.awt.color.ColorSpace;

/**
 * HLS implements the Hue, Luminance and Saturation ColorSpace. (H, L, S).
 */
public class HLS extends ColorSpace
{
	/* A virtual UID for ColorSpace serialisation and 'désérialisation' */
	private static final long serialVersionUID = -7713114653902159981L;
	
	/* RGB color space used to implement RGB-HLS conversions. */
	private ColorSpace rgb = ColorSpace.getInstance(CS_sRGB);       
	
	/* Temporary variables */
	private float min, max, H, L, S;       
	/**
	 * Conversions store intermediate results in these fields, so one instance must not convert on
	 * several threads at once.
	 */
	private float q, p, h;	
	private float[] T = new float[3], RGB = new float[3];	
	
	/* Float accuracy*/
	private final static float Epsilon = 1.0e-6f;
	
	/** HLS() constructs the new HLS ColorSpace. */
	public HLS()
	{
			super(ColorSpace.TYPE_HLS, 3); 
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
			// Conversion RGB => HLS			
			if( pixel[0] >= pixel[1] && pixel[0] >= pixel[2] ) max = pixel[0];
			else if( pixel[1] >= pixel[0] && pixel[1] >= pixel[2] ) max = pixel[1];
			else max = pixel[2];
			
			if( pixel[0] <= pixel[1] && pixel[0] <= pixel[2] ) min = pixel[0];
			else if( pixel[1] <= pixel[0] && pixel[1] <= pixel[2] ) min = pixel[1];
			else min = pixel[2];
			 
			// Grey input gets hue 0, which also avoids dividing by max - min = 0. Adding 360 and
			// taking % 360 keeps red-dominant hues in 0..360: r 1, g 0, b 0.5 gives -30, stored as
			// 330.
			if(Math.abs(max - min)< Epsilon ) H = 0;
			else if( Math.abs(max - pixel[0]) < Epsilon  ) H = (60 * (pixel[1] - pixel[2]) / (max - min) + 360) % 360;
			else if( Math.abs(max - pixel[1]) < Epsilon  ) H = 60 * (pixel[2] - pixel[0]) / (max - min) + 120;
			else H = 60 * (pixel[0] - pixel[1]) / (max - min) + 240;
			
			L = (max + min) / 2;
			
			// S divides the chroma by 2L or by 2 - 2L, depending on which side of 0.5 L lies. With
			// max 0.8 and min 0.4, L is 0.6 and S is 0.4 / 0.8 = 0.5.
			if( Math.abs(max - min) < Epsilon  ) S = 0;
			else if( L > 0.5 ) S = (max - min) / (2 -  2 * L);
			else S = (max - min) / (2 * L);			
			return new float[]{H, L, S};
	}
	
	/**
	 * Transforms a float color vector from this to CIEXYZ ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [h l s].
	 * @return a float array of length 3.
	 */
	public float[] toCIEXYZ(float[] pixel)
	{
			return rgb.toCIEXYZ(toRGB(pixel));
	}
	
	/**
	 * Transforms a float color vector from this to RGB ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [h l s].
	 * @return a float array of length 3.
	 */
	public float[] toRGB(float[] pixel)
	{
			// Conversion HLS => RGB
			q = pixel[1] < 0.5 ? pixel[1] * (1.0f + pixel[2]) : pixel[1] + pixel[2] - pixel[1] * pixel[2];
			p = 2.0f * pixel[1] - q;
			h = pixel[0] / 360;      
			// Hue is scaled to 0..1 and shifted by a third for red and by minus a third for blue.
			// The next loop wraps each shifted value back into 0..1.
			T[0] = h + 0.3333333f; 
			T[1] = h; 
			T[2] = h - 0.3333333f;
		     
			for(int i = 0; i <3; i++) {
				if(T[i] < 0.0f) T[i] +=  1; 
				else if(T[i] > 1.0f) T[i]--;
			}
			
			for(int i = 0; i <3; i++) {
				// Piecewise ramp over the wrapped hue: it rises from p to q below 1/6, stays at q
				// up to 1/2, falls back to p by 2/3, and is p beyond.
				if (T[i] < 0.16666667f) RGB[i] = p + (q - p) * 6.0f * T[i]; 
				else if (T[i] < 0.5f) RGB[i] = q;
				else if (T[i] < 0.666666f) RGB[i] = p + (q - p) * 6.0f * (0.666666f - T[i]);
				else RGB[i] = p;
			}			
			// A new array is returned because RGB is reused on the next call.
			return new float[]{RGB[0], RGB[1], RGB[2]};
	}	
}
