/*
 * Converts stacks image by image. GrayToColor fills a TYPE_3BYTE_BGR stack from gray images, and
 * OneEvery pulls one interleaved sub-stack out of a stack.
 */
package stacks;

import images.ImageConverter;
import images.ImageNew;

import java.awt.image.BufferedImage;

import mathematics.Maths;

public class StackConverter
{
	public static BufferedImage[] GrayToColor(BufferedImage[] source)
	{
		BufferedImage[] result = StackNew.Same(source, BufferedImage.TYPE_3BYTE_BGR);
		GrayToColor(source, result);
		return result;
	}
	
	public static void GrayToColor(BufferedImage[] source, BufferedImage[] result)
	{
		if(source.length != result.length)
			throw new IllegalArgumentException("source.length != result.length");
		for(int i=0 ; i<source.length ; i++)
			ImageConverter.GrayToColor(source[i], result[i]);
	}
	
	public static BufferedImage[] OneEvery(BufferedImage[] stack, int subpos, int nbSubStack)
	{
		// Example: 12 images and nbSubStack 3 give a 4-image result; subpos 1 copies images 1, 4,
		// 7 and 10.
		if(Maths.Modulo(stack.length, nbSubStack)!=0)
			throw new IllegalArgumentException("stack.length % nbSubStack != 0");
		
		BufferedImage[] result = StackNew.Random(stack[0], stack.length/nbSubStack);
		OneEvery(stack, subpos, nbSubStack, result);
		return result;
	}

	public static void OneEvery(BufferedImage[] stack, int subpos, int nbSubStack, BufferedImage[] result)
	{
		// With subpos between 0 and nbSubStack-1, the loop fills exactly stack.length/nbSubStack
		// slots.
		for(int s=subpos, r=0 ; s<stack.length ; s+=nbSubStack, r++)
			ImageNew.Copy(stack[s], result[r]);
	}
}
