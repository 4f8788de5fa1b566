/*
 * Applies image arithmetic to whole stacks (arrays of BufferedImage) and to lists of image files,
 * pairing images by index and delegating each pair to ImageArithmetic. Most operations come in two
 * forms. One allocates a result stack with StackNew.Same and returns it. The other writes into a
 * Result stack the caller supplies. Length checks throw IllegalArgumentException before any image
 * is processed. The File variants read one image at a time, change it in place and write it to the
 * output file with the same index.
 */
package stacks;

import images.ImageArithmetic;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import utils.strings.StringToolsImageDV;

public class StackArithmetic
{
	/**
	 * The result stack is built from Original2, not Original1; the three-argument form then
	 * verifies that all lengths agree.
	 */
	public static BufferedImage[] Add(BufferedImage[] Original1, BufferedImage[] Original2)
	{
		BufferedImage[] result = StackNew.Same(Original2);
		Add(Original1, Original2, result);
		return result;
	}

	public static void Add(BufferedImage[] Original1, BufferedImage[] Original2, BufferedImage[] Result)
	{
		// All three stacks must have the same length; otherwise nothing is written and an
		// exception is thrown.
		if(Original1.length == Original2.length && Original1.length == Result.length)
			for(int i=0 ; i<Original1.length ; i++)
				ImageArithmetic.Add(Original1[i], Original2[i], Result[i]);
		else throw new IllegalArgumentException("Different number of images.");
	}

	/**
	 * Threshold and SafeValue are passed unchanged to ImageArithmetic.Add for every pair.
	 */
	public static BufferedImage[] Add(BufferedImage[] Original1, BufferedImage[] Original2, int Threshold, int SafeValue)
	{
		BufferedImage[] result = StackNew.Same(Original2);
		Add(Original1, Original2, result, Threshold, SafeValue);
		return result;
	}

	public static void Add(BufferedImage[] Original1, BufferedImage[] Original2, BufferedImage[] Result, int Threshold, int SafeValue)
	{
		if(Original1.length == Original2.length && Original1.length == Result.length)
			for(int i=0 ; i<Original1.length ; i++)
				ImageArithmetic.Add(Original1[i], Original2[i], Result[i], Threshold, SafeValue);
		else throw new IllegalArgumentException("Different number of images.");
	}

	public static BufferedImage[] Add(BufferedImage[] Original, int Value, int Threshold, int SafeValue)
	{
		BufferedImage[] result = StackNew.Same(Original);
		Add(Original, Value, result, Threshold, SafeValue);
		return result;
	}

	/**
	 * Adds the same int Value to every image, forwarding Threshold and SafeValue as they are.
	 */
	public static void Add(BufferedImage[] Original, int Value, BufferedImage[] Result, int Threshold, int SafeValue)
	{
		if(Original.length != Result.length)
			throw new IllegalArgumentException("Different number of images.");
		
		for(int i=0 ; i<Original.length ; i++)
			ImageArithmetic.Add(Original[i], Value, Result[i], Threshold, SafeValue);
	}

	/**
	 * Two-argument calls such as Add(stack, 5) land here with the int widened to double, since the
	 * int-Value overloads also need Threshold and SafeValue.
	 */
	public static BufferedImage[] Add(BufferedImage[] Original, double Value)
	{
		BufferedImage result[] = StackNew.Same(Original);
		Add(Original, Value, result);
		return result;
	}

	public static void Add(BufferedImage Original[], double Value, BufferedImage[] Result)
	{
		if(Original.length != Result.length)
			throw new IllegalArgumentException("Different number of images.");
		
		for(int i=0 ; i<Original.length ; i++)
			ImageArithmetic.Add(Original[i], Value, Result[i]);
	}

	/**
	 * Only one image is held at a time. If a read or write fails partway, the IOException stops
	 * the loop with the earlier outputs already written.
	 */
	public static void Add(File Originals[], double Value, File[] Results) throws IOException
	{
		BufferedImage image = null;

		if(Originals.length != Results.length)
			throw new IllegalArgumentException("Different number of files.");
		
		for(int i=0 ; i<Originals.length ; i++)
		{
			image = ImageIO.Read(Originals[i]);
			// Source and destination are the same image, so the addition happens in place before
			// the write.
			ImageArithmetic.Add(image, Value, image);
			// The output is always PNG, whatever extension Results[i] has.
			ImageIO.Write(image, Results[i].getAbsolutePath(), ImageIO.PNG);
		}
	}

	public static BufferedImage[] Subtract(BufferedImage[] Original1, BufferedImage[] Original2)
	{
		BufferedImage result[] = StackNew.Same(Original2);
		Subtract(Original1, Original2, result);
		return result;
	}

	public static void Subtract(BufferedImage Original1[], BufferedImage[] Original2, BufferedImage[] Result)
	{
		if(Original1.length != Original2.length || Original2.length != Result.length)
			throw new IllegalArgumentException("Different number of images.");
			
			// Length equality was checked above, so Result.length bounds all three stacks.
			for(int i=0 ; i<Result.length ; i++)
				ImageArithmetic.Subtract(Original1[i], Original2[i], Result[i]);
	}

	public static BufferedImage[] Subtract(BufferedImage[] Original1, BufferedImage[] Original2, int Threshold, int SafeValue)
	{
		BufferedImage[] result = StackNew.Same(Original2);
		Subtract(Original1, Original2, result, Threshold, SafeValue);
		return result;
	}

	public static void Subtract(BufferedImage[] Original1, BufferedImage[] Original2, BufferedImage[] Result, int Threshold, int SafeValue)
	{
		if(Original1.length != Original2.length || Original2.length != Result.length)
			throw new IllegalArgumentException("Different number of images.");
		
		for(int i=0 ; i<Result.length ; i++)
			ImageArithmetic.Subtract(Original1[i], Original2[i], Result[i], Threshold, SafeValue);
	}

	/**
	 * The literal types pick the overload: (1.5, 0.0) reaches this double version, (1.5f, 0f) the
	 * float one and two ints the int one.
	 */
	public static BufferedImage[] Subtract(BufferedImage[] Original1, BufferedImage[] Original2, double Threshold, double SafeValue)
	{
		BufferedImage result[] = StackNew.Same(Original2);
		Subtract(Original1, Original2, result, Threshold, SafeValue);
		return result;
	}

	public static void Subtract(BufferedImage[] Original1, BufferedImage[] Original2, BufferedImage[] Result, double Threshold, double SafeValue)
	{
		if(Original1.length != Original2.length || Original2.length != Result.length)
			throw new IllegalArgumentException("Different number of images.");
		
		for(int i=0 ; i<Result.length ; i++)
			ImageArithmetic.Subtract(Original1[i], Original2[i], Result[i], Threshold, SafeValue);
	}

	public static BufferedImage[] Subtract(BufferedImage[] Original1, BufferedImage[] Original2, float Threshold, float SafeValue)
	{
		BufferedImage result[] = StackNew.Same(Original2);
		Subtract(Original1, Original2, result, Threshold, SafeValue);
		return result;
	}

	public static void Subtract(BufferedImage[] Original1, BufferedImage[] Original2, BufferedImage[] Result, float Threshold, float SafeValue)
	{
		if(Original1.length != Original2.length || Original2.length != Result.length)
			throw new IllegalArgumentException("Different number of images.");
		
		for(int i=0 ; i<Result.length ; i++)
			ImageArithmetic.Subtract(Original1[i], Original2[i], Result[i], Threshold, SafeValue);
	}

	/**
	 * Subtracts the same int Value from every image, with Threshold and SafeValue forwarded.
	 */
	public static BufferedImage[] Subtract(BufferedImage[] Original, int Value, int Threshold, int SafeValue)
	{
		BufferedImage[] result = StackNew.Same(Original);
		Subtract(Original, Value, result, Threshold, SafeValue);
		return result;
	}

	public static void Subtract(BufferedImage[] Original, int Value, BufferedImage[] Result, int Threshold, int SafeValue)
	{
		if(Original.length != Result.length)
			throw new IllegalArgumentException("Different number of images.");
		
		for(int i=0 ; i<Result.length ; i++)
			ImageArithmetic.Subtract(Original[i], Value, Result[i], Threshold, SafeValue);
	}

	public static BufferedImage[] Multiply(BufferedImage[] Original, double Value)
	{
		BufferedImage[] result = StackNew.Same(Original);
		Multiply(Original, Value, result);
		return result;
	}

	/**
	 * The loop runs over Original.length and indexes Result with the same i, so Result must hold
	 * at least as many images.
	 */
	public static void Multiply(BufferedImage Original[], double Value, BufferedImage[] Result)
	{
		for(int i=0 ; i<Original.length ; i++)
			ImageArithmetic.Multiply(Original[i], Value, Result[i]);
	}

	/**
	 * Unlike Add on files, the output format follows each result's extension: FindExtension reads
	 * it from the name and ExtensionToType maps it to a writer type.
	 */
	public static void Multiply(File Originals[], double Scalar, File[] Results) throws IOException
	{
		if(Originals.length != Results.length)
			throw new IllegalArgumentException("Different number of files.");
		
		BufferedImage image = null;
		for(int i=0 ; i<Originals.length ; i++)
		{
			image = ImageIO.Read(Originals[i]);
			ImageArithmetic.Multiply(image, Scalar, image);
			ImageIO.Write(image, Results[i].getPath(), ImageIO.ExtensionToType(StringToolsImageDV.FindExtension(Results[i].getName())));
		}
	}
}
