/*
 * Creates, clones, copies and crops stacks, meaning arrays of BufferedImage where index z is slice
 * z. Most methods loop over the slices and pass each one to the matching single-image routine of
 * ImageNew, so every slice is handled the same way. The crop methods build a result stack of the
 * target size first and then fill it slice by slice from the source, reading slices StartZ onward.
 */
package stacks;

import images.ImageNew;

import java.awt.image.BufferedImage;

public final class StackNew
{
	public static BufferedImage[] New(int SizeX, int SizeY, int SizeZ, int Type)
	{
		// A SizeZ of 0 gives an empty array; each slice is a separate image of the given size and
		// type.
		BufferedImage[] stack = new BufferedImage[SizeZ];
		for (int z=0;z<SizeZ;z++)
			stack[z] = new BufferedImage(SizeX,SizeY,Type);
		return(stack);
	}
	
	public static BufferedImage[] New(BufferedImage image, int SizeZ)
	{
		BufferedImage[] stack = new BufferedImage[SizeZ];
		for (int z=0;z<SizeZ;z++)
			stack[z] = ImageNew.Same(image);
		return(stack);
	}

	public static BufferedImage[] Clone(BufferedImage[] src)
	{
		BufferedImage[] results = new BufferedImage[src.length];
		for (int i=0;i<src.length;i++)
			results[i] = ImageNew.Clone(src[i]);
		return(results);
	}
	
	public static void Copy(BufferedImage[] sources, BufferedImage[] destinations)
	{
		// Only the slice counts are compared here; how each pair of slices is copied is left to
		// the single-image copy.
		if (sources.length!=destinations.length) throw(new IllegalArgumentException("Stacks have different numbers of images."));
		for (int i=0;i<sources.length;i++)
			ImageNew.Copy(sources[i],destinations[i]);
	}

	public static BufferedImage[] Same(BufferedImage[] src)
	{
		BufferedImage[] same = new BufferedImage[src.length];
		for (int i=0;i<src.length;i++)
			same[i] = ImageNew.Same(src[i]);
		return(same);
	}

	public static BufferedImage[] Same(BufferedImage[] src, int BufferedType)
	{
		BufferedImage[] same = new BufferedImage[src.length];
		for (int i=0;i<src.length;i++)
			same[i] = ImageNew.Same(src[i],BufferedType);
		return(same);
	}

	public static BufferedImage[] Same(int width, int height, int depth, BufferedImage[] src)
	{
		BufferedImage[] same = new BufferedImage[depth];
		// Slots past src.length stay null, e.g. depth 5 with 3 source slices leaves entries 3 and
		// 4 empty.
		for (int i=0;i<Math.min(depth,src.length);i++)
			same[i] = ImageNew.Same(width,height,src[i]);
		return(same);
	}
	
	public static BufferedImage[] SameFloat(BufferedImage[] src)
	{
		BufferedImage[] same = new BufferedImage[src.length];
		for (int i=0;i<src.length;i++)
			same[i] = ImageNew.SameFloat(src[i]);
		return(same);
	}
	
	public static BufferedImage[] SameDouble(BufferedImage[] src)
	{
		BufferedImage[] same = new BufferedImage[src.length];
		for (int i=0;i<src.length;i++)
			same[i] = ImageNew.SameDouble(src[i]);
		return(same);
	}
	
	public static BufferedImage[] SameInteger(BufferedImage[] src)
	{
		BufferedImage[] same = new BufferedImage[src.length];
		for (int i=0;i<src.length;i++)
			same[i] = ImageNew.SameInteger(src[i]);
		return(same);
	}		

	public static BufferedImage[] SubStack(BufferedImage[] source, int MinX, int MinY, int MinZ, int MaxX, int MaxY, int MaxZ)
	{
		// Max bounds are inclusive, e.g. MinX 10 and MaxX 19 give a width of 10, and the result
		// takes the type of source slice 0.
		BufferedImage[] result = New(MaxX-MinX+1,MaxY-MinY+1,MaxZ-MinZ+1,source[0].getType());
		SubStack(source,MinX,MinY,MinZ,MaxX,MaxY,MaxZ,result);
		return(result);
	}
	
	public static void SubStack(BufferedImage[] source, int MinX, int MinY, int MinZ, int MaxX, int MaxY, int MaxZ, BufferedImage[] result)
	{
		SubStackWHD(source, MinX, MinY, MinZ, MaxX-MinX+1, MaxY-MinY+1, MaxZ-MinZ+1, result);
	}

	public static BufferedImage[] SubStackWHD(BufferedImage[] source, int StartX, int StartY, int StartZ, int Width, int Height, int Depth)
	{
		BufferedImage[] result = Same(Width, Height, Depth, source);
		SubStackWHD(source, StartX, StartY, StartZ, Width, Height, Depth, result);
		return(result);
	}
	
	public static void SubStackWHD(BufferedImage[] source, int StartX, int StartY, int StartZ, int Width, int Height, int Depth, BufferedImage[] result)
	{
		// Only slice 0 of the result is checked for width and height, along with the result's
		// slice count.
		if (!(result[0].getWidth()==Width && result[0].getHeight()==Height && result.length==Depth)) throw(new IllegalArgumentException("Dimensions do not match."));
		for (int z=0;z<Depth;z++)
			ImageNew.SubImageWH(source[StartZ+z], StartX, StartY, Width, Height, result[z]);
	}

	public static BufferedImage[] Random(BufferedImage reference, int nbImages)
	{
		BufferedImage[] stack = new BufferedImage[nbImages];
		for (int i=0;i<nbImages;i++)
			stack[i] = ImageNew.Random(reference);
		return(stack);
	}
	
	public static BufferedImage[] Random(int width, int height, int nbImages, int type)
	{
		BufferedImage[] stack = new BufferedImage[nbImages];
		for (int i=0;i<nbImages;i++)
			stack[i] = ImageNew.Random(width,height,type);
		return(stack);
	}
}
