package images.colorSpace;

import java.awt.color.ColorSpace;

/**
 * Lab is the CIE L*a*b* ColorSpace, more uniform than RGB.
 */
public class Lab  extends ColorSpace
{
	/* A virtual UID for ColorSpace serialisation and 'désérialisation' */
	private static final long serialVersionUID = 5223948728536448266L;
	
	/* D50 standard illuminant constant (white point of the CIEXYZ space used by Java) */
	private final float REF_X = 96.42f/100f;
	/**
	 * Reference white is divided by 100 so it matches XYZ components on a 0..1 scale rather than
	 * 0..100.
	 */
	private final float REF_Y = 100.000f/100f;
	private final float REF_Z = 82.49f/100f;
	
	/* RGB color space used to implement RGB-Lab conversions. */ 
	private ColorSpace rgb = ColorSpace.getInstance(CS_sRGB);
	
	/* Temporary variable */
	private float[] xyz = null;
	
	/** Lab() constructs the new Lab ColorSpace. */
	public Lab()
	{
		super(ColorSpace.TYPE_Lab, 3); 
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
		// XYZ input goes to sRGB first, then back to XYZ inside fromRGB.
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
		// Conversion RGB => XYZ => L*ab
		float[] xyz = rgb.toCIEXYZ(pixel);
		float x = xyz[0] / REF_X;          //ref_X =  96.42   Illuminant= D50
    		float y = xyz[1] / REF_Y;          //ref_Y = 100.000
    		float z = xyz[2] / REF_Z;          //ref_Z = 82.49
    		xyz = null;
    		
    		// Above 0.008856 the cube root is used. Below it, the linear segment 7.787x + 16/116
    		// avoids the cube root's steep slope near 0; x = 0.001 gives about 0.146.
    		if (x > 0.008856) x = (float)Math.pow(x, 0.3333333);
    		else x = (7.787f * x) + (16f / 116f);
    		
    		if (y > 0.008856) y = (float)Math.pow(y, 0.3333333);
    		else y = (7.787f * y) + (16f / 116f);
    		
    		if (z > 0.008856) z = (float)Math.pow(z, 0.333333);
    		else z = (7.787f * z) + (16f / 116f);
   
	// L runs from 0 to 100 for y between 0 and 1: white with y = 1 gives 116 - 16 = 100.
	return new float[]{(116 * y) - 16, 500 * (x - y), 200 * (y - z)};
	}
	
	/**
	 * Transforms a float color vector from this to CIEXYZ ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [l a b].
	 * @return a float array of length 3.
	 */
	public float[] toCIEXYZ(float[] pixel)
	{
		return rgb.toCIEXYZ(toRGB(pixel));
	}
	
	/**
	 * Transforms a float color vector from this to RGB ColorSpace.
	 * @param pixel the input float array must have the format
	 *       [l a b].
	 * @return a float array of length 3.
	 */
	public float[] toRGB(float[] pixel)
	{
		// Conversion L*ab => XYZ
		float y = (pixel[0] + 16) / 116f;
		float x = y + pixel[1] / 500f;
		float z = y - pixel[2] / 200f;

		// Inverse of fromRGB: the cube is compared with the same threshold to choose between
		// cubing and undoing the linear segment.
		if (Math.pow(y, 3) > 0.008856) y = (float) Math.pow(y, 3);
		else y = (y - (16f / 116f)) / 7.787f;
		
		if (Math.pow(x, 3) > 0.008856) x = (float) Math.pow(x, 3);
		else	x = (x - (16f / 116f)) / 7.787f;
				                  
		if (Math.pow(z, 3) > 0.008856)z = (float) Math.pow(z, 3);
	    	else z = (z - (16f / 116f)) / 7.787f;
			
		// Conversion XYZ => RGB
		float[] xyz = new float[]{ REF_X * x, REF_Y * y, REF_Z * z};
	       
		return rgb.fromCIEXYZ(xyz);
	}
}
