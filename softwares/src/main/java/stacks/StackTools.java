package stacks;

import images.ImageTools;

import java.awt.image.BufferedImage;

public final class StackTools
{
	/***********************************************************************************
	 * BASIC PROPERTIES 
	 **********************************************************************************/

	// images have identical width, height and type in the stack => souldn't be any problems with them ?!
	public static boolean isOkay(BufferedImage stack[])
	{
		// An empty stack counts as consistent; a null slice fails in the comparison.
		for (int i=1;i<stack.length;i++)
			if (!ImageTools.areDimensionsAndTypeEqual(stack[0],stack[i]))
				return(false);
		return(true);
	}

	// images of stacks have the same type and the same dimension
	public static boolean areDimensionsAndTypeEqual(BufferedImage im1[], BufferedImage im2[])
	{
		if (!isOkay(im1)) return(false);
		if (!isOkay(im2)) return(false);
		if (im1.length!=im2.length) return(false);
		// With both stacks internally uniform, comparing the first images settles length-matched
		// stacks; TYPE_CUSTOM also needs matching data-buffer types, since the type code alone
		// does not tell them apart.
		if (!ImageTools.areDimensionsEqual(im1[0], im2[0])) return(false);
		if (im1[0].getType()!=im2[0].getType()) return(false);
		if (im1[0].getType()==BufferedImage.TYPE_CUSTOM && im1[0].getRaster().getDataBuffer().getDataType()!=im2[0].getRaster().getDataBuffer().getDataType())
			return(false);
		return(true);
	}

	// stacks have the same dimension. The types can be different.
	public static boolean areDimensionsEqual(BufferedImage im1[], BufferedImage im2[])
	{
		// Only im1's length drives the loop, so a shorter im2 throws instead of returning false.
		for (int i=0;i<im1.length;i++)
			if (!ImageTools.areDimensionsEqual(im1[i], im2[i]))
				return(false);
		return(true);
	}

	public static boolean areEqual(BufferedImage stack1[], BufferedImage stack2[])
	{
		if (stack1.length!=stack2.length) return(false);
		for (int i=0;i<stack1.length;i++)
			if (!ImageTools.areEqual(stack1[i], stack2[i]))
				return(false);
		return true;
	}

	public static boolean isBlack(BufferedImage stack[])
	{
		for (int i=0;i<stack.length;i++)
			if (!ImageTools.isBlack(stack[i]))
				return(false);
		return(true);
	}

}
