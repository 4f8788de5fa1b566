package images.colorSpace;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

/**
 * ColorSpaceTest class provides several tests of new ColorSpaces.
 *
 */
public class ColorSpaceTests {
	/** MIN contants in MinMax table */
	public final int MIN = 0;

	/** MAX contants in MinMax table */
	public final int MAX = 1;
	
	/**
	 * One row per channel, indexed by MIN and MAX. It stays all zero until TestMinMax runs and is
	 * overwritten by each run.
	 */
	private float[][] MinMax = new float[3][2];
	
	/** TestMinMax() computes absolute minimum and maximum values of each channel in the new ColorSpace.
	    This minimum and maximum is computed over the 256^3 colors of the RGB space.
	    @param color the new ColorSpace to test
	 */
	public void TestMinMax(ColorSpace color)
	{
		// Seeding with black's values instead of zero keeps a channel that never reaches 0 from
		// reporting a false minimum or maximum of 0.
		float[] rgb = { 0.0f, 0.0f, 0.0f};
		float[] res = color.fromRGB(rgb);
		MinMax[0][MIN] = MinMax[0][MAX] = res[0];
		MinMax[1][MIN] = MinMax[1][MAX] = res[1];
		MinMax[2][MIN] = MinMax[2][MAX] = res[2];
		res = null;
		
		// 256^3 = 16,777,216 calls to fromRGB. Dividing by 255 maps each level onto 0..1, e.g. 255
		// gives 1.0.
		for (int r = 0; r <256; r++)
		{
			rgb[0] = (float)r/255.0f;
			for (int g = 0; g <256; g++)
			{
				rgb[1] = (float)g/255.0f;
				for (int b = 0; b <256; b++)
				{
					rgb[2] = (float)b/255.0f;
					res = color.fromRGB(rgb);
					if (res[0] < MinMax[0][MIN]) 
					{
						 MinMax[0][MIN] = res[0];
					}
					if (res[0] > MinMax[0][MAX]) 
					{
						 MinMax[0][MAX] = res[0];
					}
					if (res[1] < MinMax[1][MIN]) 
					{
						 MinMax[1][MIN] = res[1];
					}
					if (res[1] > MinMax[1][MAX]) MinMax[1][MAX] = res[1];
					if (res[2] < MinMax[2][MIN]) MinMax[2][MIN] = res[2];
					if (res[2] > MinMax[2][MAX]) MinMax[2][MAX] = res[2];
					res = null;
				}
			}
		}
		rgb = null;
	}
	
	/** TestConversions() tests the convertions of a RGB image to an image
	of the new ColorSpace and back to RGB
	@param	source the image to test
	@param	color the new ColorSpace
	@param	nbWriteProblems the maximum number of differences written to the error output
	@return the number of pixels differents in source and tested images. */
	public int  TestConversions(BufferedImage source, ColorSpace color, int nbWriteProblems)
	{
		int height = source .getHeight ();
		int width = source .getWidth ();
		// A float raster in the tested space, so setRGB and getRGB push each pixel through that
		// space and back.
		ColorModel ColorModel = new ComponentColorModel(color, null, 
							false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		BufferedImage image = new BufferedImage(ColorModel, 
						 ColorModel .createCompatibleWritableRaster (width, height), 
 						 false, null);
		
		 for (int y = 0; y < height; y++)
               		
			for (int x = 0; x < width; x++) image.setRGB(x, y, source.getRGB (x, y));
		
		int nbErrors = 0;
		
                for (int y = 0; y < height; y++) 
                	
	                for (int x = 0; x < width; x++) {
	                	
	                        // Packed ARGB ints are compared, so a one-level change in any channel
	                        // counts as an error.
	                        if (source.getRGB (x, y) != image.getRGB(x, y)) {
	                        
	                        	// All differences are counted but only the first nbWriteProblems
	                        	// are printed; zero or a negative limit prints none.
	                        	if (++nbErrors <= nbWriteProblems) System .err.println (nbErrors + ": " + x + " " + y + " => " 
	                        					+ source.getRGB(x, y) + " =/= " + image.getRGB(x, y));
	                        } 
	                }		
		return nbErrors;
	}
	
	/** MinMax() returns the minimum and maximum of each channel in the new ColorSpace
	represented by a 3x2 float array. MinMax[0][0] is the minimum of channel 0, MinMax[0][1]
	is the maximum of channel 0, MinMax[1][0] is the minimum of channel 1, ...
	@return the 3x2 float array containing the minimum and maximum of channels */
	public float[][] MinMax() { return MinMax; }
	
	/** DisplayMinMax() displays in the standard output the absolute minimum and maximum of each channel
 	in the new ColorSpace. */
	public void DisplayMinMax()
	{
			System .out.println ("Channel 0: "+MinMax[0][MIN]+" "+MinMax[0][MAX]);
			System .out.println ("Channel 1: "+MinMax[1][MIN]+" "+MinMax[1][MAX]);
			System .out.println ("Channel 2: "+MinMax[2][MIN]+" "+MinMax[2][MAX]);
	}
}
