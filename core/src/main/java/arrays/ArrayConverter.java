package arrays;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import utils.memory.Allocator;

/**
 * Some array/list conversions 
 */
public final class ArrayConverter {
	/**
	 * Tolerance used by RGB_To_HSV both to detect grey input and to match max against a channel.
	 */
	final static private double Epsilon = 1.e-4;
	
	public static int [][] BooleanToInt(boolean[][] source){ 
		// The column count comes from row 0, so an empty outer array throws
		// ArrayIndexOutOfBoundsException. Rows are assumed to be rectangular.
		int [][] result = new int[source.length][source[0].length];
		BooleanToInt(source, result);
		return result; 
	}
	public static void BooleanToInt(boolean[][] source, int [][] result){
		// Only the first rows of source and result are compared. A shorter later row still fails
		// inside the loop with an index exception.
		if( source.length != result.length || source[0].length != result[0].length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int width = source[0].length, height = source.length; int x; int y;
		for(y=0; y<height; y++)
			for (x=0; x<width; x++)
				result[y][x] = source[y][x] ? 1 : 0;
	}
	public static int [][] ShortToInt(final short[][] source){
		final int [][] result = new int[source.length][source[0].length];
		ShortToInt(source, result);
		return result; 
	}
	public static void ShortToInt(final short[][] source, final int [][] result){
		// The dimension check is delegated to ArrayTools, and any mismatch is rejected before
		// anything is written.
		if(ArrayTools.areDimensionsEqual(source,result) == false)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int width = source[0].length, height = source.length; int x; int y;
		for(y=0; y<height; y++)
			for (x=0; x<width; x++)
				result[y][x] = (int)(source[y][x]);
	}	
	/** Converts the given array into an array of shorts.
	 * 
	 */
	public static short [][] IntToShort(final int[][] source){
		final short [][] result = new short[source.length][source[0].length];
		IntToShort(source, result);
		return result; 
	}	
	/** Converts the given array into an array of shorts.
	 * 
	 */
	public static void IntToShort(final int[][] source, final short [][] result){
		if(ArrayTools.areDimensionsEqual(result,source) == false)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int width = source[0].length, height = source.length; int x; int y;
		for(y=0; y<height; y++)
			for (x=0; x<width; x++)
				result[y][x] = (short)(source[y][x]);
	}	
	public static double [][] IntToDouble(final int[][] source){
		double [][] result = new double[source.length][source[0].length];
		IntToDouble(source, result);
		return result; 
	}	
	public static void IntToDouble(final int[][] source, final double [][] result){
		if(ArrayTools.areDimensionsEqual(source,result) == false)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int width = source[0].length, height = source.length; int x; int y;
		for(y=0; y<height; y++)
			for (x=0; x<width; x++)
				result[y][x] = source[y][x];
	}
	public static float [][] IntToFloat(final int[][] source){
		float [][] result = new float[source.length][source[0].length];
		IntToFloat(source, result);
		return result; 
	}	
	public static void IntToFloat(final int[][] source, final float [][] result){
		if(ArrayTools.areDimensionsEqual(source,result) == false)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int width = source[0].length, height = source.length; int x; int y;
		for(y=0; y<height; y++)
			for (x=0; x<width; x++)
				result[y][x] = source[y][x];
	}
	public static boolean [][] IntToBoolean(final int[][] source){
		boolean [][] result = new boolean[source.length][source[0].length];
		IntToBoolean(source, result);
		return result; 
	}	
	public static void IntToBoolean(final int[][] source, final boolean [][] result){
		if(ArrayTools.areDimensionsEqual(source,result ) == false)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int width = source[0].length, height = source.length; int x; int y;
		for(y=0; y<height; y++)
			for (x=0; x<width; x++)
				result[y][x] = source[y][x] != 0.0;
	}	
	public static double [][] FloatToDouble(final float[][] source){
		double [][] result = new double[source.length][source[0].length];
		FloatToDouble(source, result);
		return result; 
	}	
	public static void FloatToDouble(final float[][] source, final double [][] result){
		if(ArrayTools.areDimensionsEqual(source,result ) == false)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int width = source[0].length, height = source.length; int x; int y;
		for(y=0; y<height; y++)
			for (x=0; x<width; x++)
				result[y][x] = source[y][x];
	}
	public static float [][] DoubleToFloat(final double[][] source){
		final float [][] result = new float[source.length][source[0].length];
		DoubleToFloat(source, result);
		return result; 
	}	
	public static void DoubleToFloat(final double[][] source, final float [][] result){
		if(ArrayTools.areDimensionsEqual(result , source) == false)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int width = source[0].length, height = source.length; int x; int y;
		for(y=0; y<height; y++)
			for (x=0; x<width; x++)
				result[y][x] = (float) source[y][x];
	}
	public static boolean [][] DoubleToBoolean(final double[][] source){
		final boolean [][] result = new boolean[source.length][source[0].length];
		DoubleToBoolean(source, result);
		return result; 
	}	
	public static void DoubleToBoolean(final double[][] source, final boolean [][] result){
		if(ArrayTools.areDimensionsEqual(source, result) == false)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int width = source[0].length, height = source.length; int x; int y;
		for(y=0; y<height; y++)
			for (x=0; x<width; x++)
				result[y][x] = source[y][x] != 0.0;
	}
	public static int [][] DoubleToInt(final double[][] source, final boolean closest){
		final int [][] result = new int[source.length][source[0].length];
		DoubleToInt(source, result, closest);
		return result; 
	}	
	public static void DoubleToInt(final double[][] source, final int [][] result, final boolean closest){
		if(ArrayTools.areDimensionsEqual(result , source) == false)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int width = source[0].length, height = source.length; int x; int y;
		if( closest){
			for(y=0; y<height; y++)
				for (x=0; x<width; x++)
					result[y][x] = (int)(source[y][x] + 0.5);
		}
		else{
			for(y=0; y<height; y++)
				for (x=0; x<width; x++)
					result[y][x] = (int)(source[y][x]);
		}
	}	
	
	
	public static int [][] Transpose(final int[][] source){
		// The result is allocated as columns by rows. For example, a 2x3 source gives a 3x2
		// result.
		final int [][] result = new int[source[0].length][source.length];				
		Transpose(source, result);
		return result; 
	}
	/**	Transposes the given array.	@param source An two-dimensional array. @param result Must be of appropriate size. */
	public static void Transpose(final int[][] source, final int [][] result){
		// The result rows must equal the source columns and the result columns the source rows.
		// Only row 0 of each array is inspected.
		if(source.length != result[0].length || source[0].length != result.length)
			throw new IllegalArgumentException("Dimensions are not transposed.");
		int y; int x;
		for(y = 0; y < source.length; y++)
			for(x = 0; x < source[0].length; x++)
				result[x][y] = source[y][x];
	}
	public static float [][] Transpose(final float[][] source){
		final float [][] result = new float[source[0].length][source.length];				
		Transpose(source, result);
		return result; 
	}
	/**	Transposes the given array.	@param source An two-dimensional array. @param result Must be of appropriate size. */
	public static void Transpose(final float[][] source, final float [][] result){
		if(source.length != result[0].length || source[0].length != result.length)
			throw new IllegalArgumentException("Dimensions are not transposed.");
		int y; int x;
		for(y = 0; y < source.length; y++)
			for(x = 0; x < source[0].length; x++)
				result[x][y] = source[y][x];
	}
	public static double [][] Transpose(final double[][] source){
		final double [][] result = new double[source[0].length][source.length];				
		Transpose(source, result);
		return result; 
	}
	/**	Transposes the given array.	@param source An two-dimensional array. @param result Must be of appropriate size. */
	public static void Transpose(final double[][] source, final double [][] result){
		if(source.length != result[0].length || source[0].length != result.length)
			throw new IllegalArgumentException("Dimensions are not transpoesed.");
		int y; int x;
		for(y = 0; y < source.length; y++)
			for(x = 0; x < source[0].length; x++)
				result[x][y] = source[y][x];
	}
	public static boolean [][] Transpose(final boolean[][] source){
		final boolean [][] result = new boolean[source[0].length][source.length];				
		Transpose(source, result);
		return result; 
	}
	/**	Transposes the given array.	@param source An two-dimensional array. @param result Must be of appropriate size. */
	public static void Transpose(final boolean[][] source, final boolean [][] result){
		if(source.length != result[0].length || source[0].length != result.length)
			throw new IllegalArgumentException("Dimensions are not transpoesed.");
		int y; int x;
		for(y = 0; y < source.length; y++)
			for(x = 0; x < source[0].length; x++)
				result[x][y] = source[y][x];
	}
	
	
	/**	Converts a one-dimensional array of bytes to a two-dimensional array. @param array must be of dimension width * height.  */
	public static byte [][] to2D(final byte [] array, final int width, final int height){
		// The product width * height is computed in int and can overflow for very large sizes. The
		// length check then compares against the wrapped value.
		if(array.length != width * height)
			throw new IllegalArgumentException("array.length != width * height.");
		final byte [][] result = new byte[height][width];
		int s = 0; int y; int x;
		for(y =0; y < height; y++)
			for(x =0; x < width; x++)
				result[y][x] = array[s++];
		
		return result;
	}
	/**	Converts a one-dimensional array of shorts to a two-dimensional array. @param array must be of dimension width * height.  */
	public static short [][] to2D(final short [] array, final int width, final int height){
		if(array.length != width * height)
			throw new IllegalArgumentException("array.length != width * height.");
		final short [][] result = new short[height][width];
		int s = 0; int y; int x;
		for(y =0; y < height; y++)
			for(x =0; x < width; x++)
				result[y][x] = array[s++];
		
		return result;
	}

	/**	Converts a one-dimensional array of ints to a two-dimensional array. @param array must be of dimension width * height.  */
	public static int [][] to2D(final int [] array, final int width, final int height){
		if(array.length != width * height)
			throw new IllegalArgumentException("array.length != width * height.");
		final int [][] result = new int[height][width];
		int s = 0; int y; int x;
		for(y =0; y < height; y++)
			for(x =0; x < width; x++)
				result[y][x] = array[s++];
		
		return result;
	}
	/**	Converts a one-dimensional array of doubles to a two-dimensional array. @param array must be of dimension width * height.  */
	public static double [][] to2D(final double[] array, final int width, final int height){
		if(array.length != width * height)
			throw new IllegalArgumentException("array.length != width * height.");
		final double [][] result = new double[height][width];
		int s = 0; int y; int x;
		for(y =0; y < height; y++)
			for(x =0; x < width; x++)
				result[y][x] = array[s++];
		
		return result;
	}
	/**	Converts the two-dimensional array to a one-dimensional array. */
	public static double [] to1D(final double [][] array){
		// The width is taken from row 0, so all rows must be at least that long. An empty outer
		// array throws here.
		final int width = array[0].length; final int height = array.length; int s = 0; int y; int x; 
		// Storage comes from the shared Allocator rather than from new, and the output is laid out
		// row-major as the inverse of to2D.
		final double [] result = Allocator.Instance().newDoubleArray( width * height);
		for(y =0; y < height; y++)
			for(x =0; x < width; x++)
				result[s++] = array[y][x];
		return result;
	}
	/**	Converts the two-dimensional array to a one-dimensional array. */
	public static float [] to1D( final float [][] array){
		final int width = array[0].length; final int height = array.length; int s = 0; int y; int x; 
		final float [] result = Allocator.Instance().newFloatArray( width * height);
		for(y =0; y < height; y++)
			for(x =0; x < width; x++)
				result[s++] = array[y][x];
		return result;
	}
	/**	Converts the two-dimensional array to a one-dimensional array. */
	public static byte [] to1D(final byte [][] array){
		final int width = array[0].length; final int height = array.length; int s = 0; int y; int x; 
		final byte [] result = Allocator.Instance().newByteArray( width * height);
		for(y =0; y < height; y++)
			for(x =0; x < width; x++)
				result[s++] = array[y][x];
		return result;
	}
	/**	Converts the two-dimensional array to a one-dimensional array. */
	public static short [] to1D(final short [][] array){
		final int width = array[0].length; final int height = array.length; int s = 0; int y; int x; 
		final short [] result = Allocator.Instance().newShortArray( width * height);
		for(y =0; y < height; y++)
			for(x =0; x < width; x++)
				result[s++] = array[y][x];
		return result;
	}
	/**	Converts the two-dimensional array to a one-dimensional array. */
	public static int [] to1D(final int [][] array){
		final int width = array[0].length; final int height = array.length; int s = 0; int y; int x; 
		final int [] result = Allocator.Instance().newIntArray( width * height);
		for(y =0; y < height; y++)
			for(x =0; x < width; x++)
				result[s++] = array[y][x];
		return result;
	}
	/**	Converts the three-dimensional array to a one-dimensional array. */
	public static int [] to1D(int [][][] array){
		final int width = array[0][0].length, height = array[0].length, depth = array.length; 
		// The index s runs as (z * height + y) * width + x. For dimensions 2x3x4, element
		// [1][2][3] maps to 1 * 12 + 2 * 4 + 3 = 23.
		int s = 0; //s is the counter for result (i.e. to1D)
		int z; int y; int x; 
		// Dimensions are read from array[0] and array[0][0], so an empty outer or middle array
		// throws an index exception.
		final int [] result = Allocator.Instance().newIntArray( width * height * depth);
		for(z = 0; z < depth; z++)
			for(y =0; y < height; y++)
				for(x =0; x < width; x++)
					result[s++] = array[z][y][x];
		return result;
	}
	/**	Converts the three-dimensional array to a one-dimensional array. */
	public static byte [] to1D(byte [][][] array){
		final int width = array[0][0].length, height = array[0].length, depth = array.length; 
		int s = 0; //s is the counter for result (i.e. to1D)
		int z; int y; int x; 
		final byte [] result = Allocator.Instance().newByteArray( width * height * depth);
		for(z = 0; z < depth; z++)
			for(y =0; y < height; y++)
				for(x =0; x < width; x++)
					result[s++] = array[z][y][x];
		return result;
	}
	/**	Converts the three-dimensional array to a one-dimensional array. */
	public static short [] to1D(short [][][] array){
		final int width = array[0][0].length, height = array[0].length, depth = array.length; 
		int s = 0; //s is the counter for result (i.e. to1D)
		int z; int y; int x; 
		final short [] result = Allocator.Instance().newShortArray( width * height * depth);
		for(z = 0; z < depth; z++)
			for(y =0; y < height; y++)
				for(x =0; x < width; x++)
					result[s++] = array[z][y][x];
		return result;
	}
	/**	Converts the three-dimensional array to a one-dimensional array. */
	public static float [] to1D(float [][][] array){
		final int width = array[0][0].length, height = array[0].length, depth = array.length; 
		int s = 0; //s is the counter for result (i.e. to1D)
		int z; int y; int x; 
		final float [] result = Allocator.Instance().newFloatArray( width * height * depth);
		for(z = 0; z < depth; z++)
			for(y =0; y < height; y++)
				for(x =0; x < width; x++)
					result[s++] = array[z][y][x];
		return result;
	}
	/**	Converts the three-dimensional array to a one-dimensional array. */
	public static double [] to1D(double[][][] array){
		final int width = array[0][0].length, height = array[0].length, depth = array.length; 
		int s = 0; //s is the counter for result (i.e. to1D)
		int z; int y; int x; 
		final double [] result = Allocator.Instance().newDoubleArray( width * height * depth);
		for(z = 0; z < depth; z++)
			for(y =0; y < height; y++)
				for(x =0; x < width; x++)
					result[s++] = array[z][y][x];
		return result;
	}
	/**	Converts the one-dimensional array to a three-dimensional array. array.length == width * height * depth.  */
	public static double [][][] to3D(double [] array, final int width, final int height, final int depth){
		// The product width * height * depth is computed in int, and a negative dimension makes
		// the array allocation throw NegativeArraySizeException.
		if(array.length != width * height * depth)
			throw new IllegalArgumentException("array.length != width * height * depth .");
		final double [][][] result = new double[depth][height][width];
		int s = 0; //s is the counter for array
		int z; int y;
		for(z = 0; z < depth; z++)
			for(y =0; y < height; y++){
				// Each row is copied as one contiguous block of width elements from offset s. This
				// is the exact inverse of to1D for three-dimensional arrays.
				System.arraycopy(array, s, result[z][y], 0, width);
				s += width;
			}
		
		return result;
	}
	/**	Converts the one-dimensional array to a three-dimensional array. array.length == width * height * depth.  */
	public static float [][][] to3D(float [] array, final int width, final int height, final int depth){
		if(array.length != width * height * depth)
			throw new IllegalArgumentException("array.length != width * height * depth .");
		final float [][][] result = new float[depth][height][width];
		int s = 0; //s is the counter for array
		int z; int y;
		for(z = 0; z < depth; z++)
			for(y =0; y < height; y++){
				System.arraycopy(array, s, result[z][y], 0, width);
				s += width;
			}
		return result;
	}
	/**	Converts the one-dimensional array to a three-dimensional array. array.length == width * height * depth  */
	public static int [][][] to3D(final int [] array, final int width, final int height, final int depth){
		if(array.length != width * height * depth)
			throw new IllegalArgumentException("array.length != width * height * depth .");
		final int [][][] result = new int[depth][height][width];
		int s = 0; //s is the counter for array
		int z; int y;
		for(z = 0; z < depth; z++)
			for(y =0; y < height; y++){
				System.arraycopy(array, s, result[z][y], 0, width);
				s += width;
			}
		return result;
	}
	/**	Converts the one-dimensional array to a three-dimensional array. array.length == width * height * depth. */
	public static byte [][][] to3D( final byte [] array, final int width, final int height, final int depth){
		if(array.length != width * height * depth)
			throw new IllegalArgumentException("array.length != width * height * depth .");
		final byte [][][] result = new byte[depth][height][width];
		int s = 0; //s is the counter for array
		int z; int y;
		for(z = 0; z < depth; z++)
			for(y =0; y < height; y++){
				System.arraycopy(array, s, result[z][y], 0, width);
				s += width;
			}
		return result;
	}
	/**	Converts the one-dimensional array to a three-dimensional array. array.length == width * height * depth.  */
	public static short [][][] to3D(final short [] array, final int width, final int height, final int depth){
		if(array.length != width * height * depth)
			throw new IllegalArgumentException("array.length != width * height * depth .");
		final short [][][] result = new short[depth][height][width];
		int s = 0; //s is the counter for array
		int z; int y;
		for(z = 0; z < depth; z++)
			for(y =0; y < height; y++){
				System.arraycopy(array, s, result[z][y], 0, width);
				s += width;
			}
		return result;
	}
	
	/** Creates a list of CoordinatesWeighted for the non-zero values in data from an array of width and height.
	 * The list positions are computed by a row wise loop x, y starting at x=y=0..*/
	public static List<CoordinatesWeighted> ArrayToList(final int [] data, final int width, final int height){
		// A Vector is used here, while the two-dimensional overloads below use ArrayList. 1111 is
		// only an initial capacity, and the list grows beyond it as needed.
		List<CoordinatesWeighted> result = new Vector<CoordinatesWeighted>(1111);		
		ArrayToList(data, width, height, result);
		return result;
	}
	public static void ArrayToList(final int [] data, final int width, final int height, final List<CoordinatesWeighted> result){
		// The caller's list is cleared first, so earlier contents are discarded rather than
		// appended to.
		result.clear();
		int pos = 0;
		for(int y=0; y<height; y++){
			// The flat index pos advances on every cell, including zero cells, so it stays equal
			// to y * width + x. That index is stored in each CoordinatesWeighted.
			for (int x=0; x<width; x++, pos++){
				// data must hold at least width * height values. Extra entries are ignored, while
				// a shorter array throws an index exception.
				if(data[pos] != 0 )
					result.add(new CoordinatesWeighted(x,y,0, pos, -1));
			}
		}
	}
	public static List<Coordinates> ArrayToList(final int [][] data){
		List<Coordinates> result = new Vector<Coordinates>(1111);		
		ArrayToList(data, result);
		return result;
	}
	public static void ArrayToList(final int [][] data,final List<Coordinates> result){
		result.clear();
		for(int y=0; y< data.length; y++)
			for (int x=0; x< data[0].length; x++)
				if(data[y][x] != 0 )
					result.add(new Coordinates(x,y));
	}
	public static List<Coordinates> ArrayToList(final double [][] data){
		List<Coordinates> result = new ArrayList<Coordinates>(1111);		
		ArrayToList(data, result);
		return result;
	}
	public static void ArrayToList(final double [][] data, final List<Coordinates> result){
		result.clear();
		for(int y=0; y< data.length; y++)
			for (int x=0; x< data[0].length; x++)
				if(data[y][x] != 0 )
					result.add(new Coordinates(x,y));
	}
	public static List<Coordinates> ArrayToList(final short [][] data){
		List<Coordinates> result = new ArrayList<Coordinates>(1111);		
		ArrayToList(data, result);
		return result;
	}
	public static void ArrayToList(final short [][] data,final List<Coordinates> result){
		result.clear();
		for(int y=0; y< data.length; y++)
			for (int x=0; x< data[0].length; x++)
				if(data[y][x] != 0 )
					result.add(new Coordinates(x,y));
	}
	public static List<Coordinates> ArrayToList(final byte [][] data){
		List<Coordinates> result = new ArrayList<Coordinates>(1111);		
		ArrayToList(data, result);
		return result;
	}
	public static void ArrayToList(final byte [][] data,final List<Coordinates> result){
		result.clear();
		for(int y=0; y< data.length; y++)
			for (int x=0; x< data[0].length; x++)
				if(data[y][x] != 0 )
					result.add(new Coordinates(x,y));
	}
	public static List<Coordinates> ArrayToList(final boolean [][] data){
		List<Coordinates> result = new ArrayList<Coordinates>(1111);		
		ArrayToList(data, result);
		return result;
	}
	public static void ArrayToList(final boolean [][] data,final List<Coordinates> result){
		result.clear();
		for(int y=0; y< data.length; y++)
			for (int x=0; x< data[0].length; x++)
				if(data[y][x] )
					result.add(new Coordinates(x,y));
	}
	//-----byte arrays to others
	/**	Converts a byte array of unsigned bytes to a short array. */
	public static short[] UnsignedByteToShort(byte[] source){
		// A fresh array of the same length is requested from the shared Allocator, and an empty
		// source gives an empty result.
		final short [] result = Allocator.Instance().newShortArray(source.length);
		UnsignedByteToShort(source, result);
		return result;
	}
	/**	Converts a byte array of unsigned bytes to a short array. */
	public static void UnsignedByteToShort(byte[] source,short[] result){
		// The lengths must match exactly. The check happens before any write, so result is
		// untouched on failure.
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (short)(source[x]&0xff);
	}
	/**	Converts a byte array of unsigned bytes to a int array. */
	public static int[] UnsignedByteToInt(byte[] source){
		final int [] result = Allocator.Instance().newIntArray(source.length);
		UnsignedByteToInt(source, result);
		return result;
	}
	/**	Converts a byte array of unsigned bytes to a int array. */
	public static void UnsignedByteToInt(byte[] source,int[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = source[x]&0xff;
	}
	/**	Converts a byte array of unsigned bytes to a float array. */
	public static float[] UnsignedByteToFloat(byte[] source){
		final float [] result = Allocator.Instance().newFloatArray(source.length);
		UnsignedByteToFloat(source, result);
		return result;
	}
	/**	Converts a byte array of unsigned bytes to a float array. */
	public static void UnsignedByteToFloat(byte[] source,float[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = source[x]&0xff;
	}
	/**	Converts a byte array of unsigned bytes to a double array. */
	public static double[] UnsignedByteToDouble(byte[] source){
		final double [] result = Allocator.Instance().newDoubleArray(source.length);
		UnsignedByteToDouble(source, result);
		return result;
	}
	/**	Converts a byte array of unsigned bytes to a double array. */
	public static void UnsignedByteToDouble(byte[] source,double[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = source[x]&0xff;
	}
	
	
	//-----short arrays to others
	/**	Converts a short array of unsigned shorts to a byte array. */
	public static byte[] UnsignedShortToByte(short[] source){
		final byte [] result = Allocator.Instance().newByteArray(source.length);
		UnsignedShortToByte(source, result);
		return result;
	}
	/**	Converts a short array of unsigned shorts to a byte array. */
	public static void UnsignedShortToByte(short[] source,byte[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (byte)((int)(source[x])&0xffff);
	}
	/**	Converts a short array of unsigned shorts to a int array. */
	public static int[] UnsignedShortToInt(short[] source){
		final int [] result = Allocator.Instance().newIntArray(source.length);
		UnsignedShortToInt(source, result);
		return result;
	}
	/**	Converts a short array of unsigned shorts to a int array. */
	public static void UnsignedShortToInt(short[] source,int[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (int)(source[x])&0xffff;
	}
	/**	Converts a short array of unsigned shorts to a float array. */
	public static float[] UnsignedShortToFloat(short[] source){
		final float [] result = Allocator.Instance().newFloatArray(source.length);
		UnsignedShortToFloat(source, result);
		return result;
	}
	/**	Converts a short array of unsigned shorts to a float array. */
	public static void UnsignedShortToFloat(short[] source,float[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (int)(source[x])&0xffff;
	}
	/**	Converts a short array of unsigned shorts to a double array. */
	public static double[] UnsignedShortToDouble(short[] source){
		final double [] result = Allocator.Instance().newDoubleArray(source.length);
		UnsignedShortToDouble(source, result);
		return result;
	}
	/**	Converts a short array of unsigned shorts to a double array. */
	public static void UnsignedShortToDouble(short[] source,double[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (int)(source[x])&0xffff;
	}
	
	//-----int arrays to others
	/**	Converts an int array to a byte array. */
	public static byte[] IntToByte(int[] source){
		final byte [] result = Allocator.Instance().newByteArray(source.length);
		IntToByte(source, result);
		return result;
	}
	/**	Converts an int array to a byte array. */
	public static void IntToByte(int[] source,byte[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (byte)(source[x]);
	}
	/**	Converts an int array to a short array. */
	public static short[] IntToShort(int[] source){
		final short [] result = Allocator.Instance().newShortArray(source.length);
		IntToShort(source, result);
		return result;
	}
	/**	Converts an int array to a short array. */
	public static void IntToShort(int[] source,short[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (short)(source[x]);
	}
	/**	Converts an int array to a float array. */
	public static float[] IntToFloat(int[] source){
		final float [] result = Allocator.Instance().newFloatArray(source.length);
		IntToFloat(source, result);
		return result;
	}
	/**	Converts an int array to a float array. */
	public static void IntToFloat(int[] source,float[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = source[x];
	}
	/**	Converts an int array to a double array. */
	public static double[] IntToDouble(int[] source){
		final double [] result = Allocator.Instance().newDoubleArray(source.length);
		IntToDouble(source, result);
		return result;
	}
	/**	Converts an int array to a double array. */
	public static void IntToDouble(int[] source,double[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = source[x];
	}
	
	//-----double arrays to others
	/**	Converts a double array to a byte array. */
	public static byte[] DoubleToByte(double[] source){
		final byte [] result = Allocator.Instance().newByteArray(source.length);
		DoubleToByte(source, result);
		return result;
	}
	/**	Converts a double array to a byte array. */
	public static void DoubleToByte(double[] source,byte[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (byte)(source[x]);
	}
	/**	Converts a double array to a byte array, adding 0.5 before truncating. */
	public static byte[] DoubleToByteRound(double[] source){
		final byte [] result = Allocator.Instance().newByteArray(source.length);
		DoubleToByteRound(source, result);
		return result;
	}
	/**	Converts a double array to a byte array, adding 0.5 before truncating. */
	public static void DoubleToByteRound(double[] source,byte[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (byte)(source[x]+0.5);
	}
	/**	Converts a double array to a short array. */
	public static short[] DoubleToShort(double[] source){
		final short [] result = Allocator.Instance().newShortArray(source.length);
		DoubleToShort(source, result);
		return result;
	}
	/**	Converts a double array to a short array. */
	public static void DoubleToShort(double[] source,short[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (short)(source[x]);
	}
	/**	Converts a double array to a short array, adding 0.5 before truncating. */
	public static short[] DoubleToShortRound(double[] source){
		final short [] result = Allocator.Instance().newShortArray(source.length);
		DoubleToShortRound(source, result);
		return result;
	}
	/**	Converts a double array to a short array, adding 0.5 before truncating. */
	public static void DoubleToShortRound(double[] source,short[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (short)(source[x]+0.5);
	}
	/**	Converts a double array to a float array. */
	public static float[] DoubleToFloat(double[] source){
		final float [] result = Allocator.Instance().newFloatArray(source.length);
		DoubleToFloat(source, result);
		return result;
	}
	/**	Converts a double array to a float array. */
	public static void DoubleToFloat(double[] source,float[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (float)source[x];
	}
	/**	Converts a double array to an integer array, adding 0.5 before truncating. */
	public static int[] DoubleToIntRound(double[] source){
		final int [] result = Allocator.Instance().newIntArray(source.length);
		DoubleToIntRound(source, result);
		return result;
	}
	/**	Converts a double array to an integer array, adding 0.5 before truncating.*/
	public static void DoubleToIntRound(final double[] source,final int[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		// The length is cached once. The check above guarantees that result is at least as long.
		final int max = source.length;
		for(int x=0; x<max; x++)
			result[x] = (int)(source[x]+0.5);
	}
	/**	Converts a double array to an integer array, adding 0.5 before truncating.*/
	public static void DoubleToIntRound(final double[] source, int poss, 
			final int[] result, int posr, int length){
		// This performs no bounds pre-check. Both ranges must satisfy pos + length <= array
		// length, or an ArrayIndexOutOfBoundsException is thrown part way, after earlier elements
		// have already been written.
		for(int x=0; x<length; x++, poss++, posr++)
			result[posr] = (int)(source[poss]+0.5);
	}
	/**	Converts a double array to an integer array. */
	public static int[] DoubleToInt(double[] source){
		final int [] result = Allocator.Instance().newIntArray(source.length);
		DoubleToInt(source, result);
		return result;
	}
	/**	Converts a double array to an integer array. */
	public static void DoubleToInt(final double[] source, final int[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		final int max = source.length;
		for(int x=0; x<max; x++)
			result[x] = (int)(source[x]);
	}
	/**	Converts a double array to an integer array. */
	public static void DoubleToInt(final double[] source, int poss,
			final int[] result, int posr, int length){
		// As with the rounding variant, there is no pre-check. Elements before the failing index
		// are already written when an ArrayIndexOutOfBoundsException occurs.
		for(int x=0; x<length; x++, poss++, posr++)
			result[posr] = (int)(source[poss]);
	}
	
	//-----float arrays to others
	/**	Converts a float array to a byte array. */
	public static byte[] FloatToByte(float[] source){
		final byte [] result = Allocator.Instance().newByteArray(source.length);
		FloatToByte(source, result);
		return result;
	}
	/**	Converts a float array to a byte array. */
	public static void FloatToByte(float[] source,byte[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (byte)(source[x]);
	}
	/**	Converts a float array to a byte array, adding 0.5 before truncating. */
	public static byte[] FloatToByteRound(float[] source){
		final byte [] result = Allocator.Instance().newByteArray(source.length);
		FloatToByteRound(source, result);
		return result;
	}
	/**	Converts a float array to a byte array, adding 0.5 before truncating. */
	public static void FloatToByteRound(float[] source,byte[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (byte)(source[x]+0.5f);
	}
	/**	Converts a float array to a short array. */
	public static short[] FloatToShort(float[] source){
		final short [] result = Allocator.Instance().newShortArray(source.length);
		FloatToShort(source, result);
		return result;
	}
	/**	Converts a float array to a short array. */
	public static void FloatToShort(float[] source,short[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (short)(source[x]);
	}
	/**	Converts a float array to a short array, adding 0.5 before truncating. */
	public static short[] FloatToShortRound(float[] source){
		final short [] result = Allocator.Instance().newShortArray(source.length);
		FloatToShortRound(source, result);
		return result;
	}
	/**	Converts a float array to a short array, adding 0.5 before truncating. */
	public static void FloatToShortRound(float[] source,short[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (short)(source[x]+0.5f);
	}
	/**	Converts a float array to a double array. */
	public static double[] FloatToDouble(float[] source){
		final double [] result = Allocator.Instance().newDoubleArray(source.length);
		FloatToDouble(source, result);
		return result;
	}
	/**	Converts a float array to a double array. */
	public static void FloatToDouble(float[] source,double[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = source[x];
	}
	/**	Converts a float array to a int array. */
	public static int[] FloatToInt(float[] source){
		final int [] result = Allocator.Instance().newIntArray(source.length);
		FloatToInt(source, result);
		return result;
	}
	/**	Converts a float array to a int array. */
	public static void FloatToInt(float[] source,int[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (int)(source[x]);
	}
	/**	Converts a float array to a int array, adding 0.5 before truncating. */
	public static int[] FloatToIntRound(float[] source){
		final int [] result = Allocator.Instance().newIntArray(source.length);
		FloatToIntRound(source, result);
		return result;
	}
	/**	Converts a float array to a int array, adding 0.5 before truncating. */
	public static void FloatToIntRound(float[] source,int[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");
		for(int x=0;  x<source.length; x++)
			result[x] = (int)(source[x]+0.5f);
	}
	
	/** Converts rgb color data in the interval [0..1] into a HSV color space, with
	 * @param RGB	[r,g,b] in [0..1]
	 * @param HSV	receives H in [0..360), S and V in [0..1].
	 */
	public static void RGB_To_HSV(final double [] RGB, final double [] HSV){
		// Hue takes its sector from whichever channel is largest, and saturation needs the
		// smallest. Both are found by direct comparison rather than with Math.max and Math.min.
		// Ties go to the earlier channel, so for RGB = [0.5, 0.5, 0.2] both max and min
		// comparisons favour red before green.
		final double min, max;
		if(RGB[0] >= RGB[1] && RGB[0] >= RGB[2])
			max = RGB[0];
		else
			if(RGB[1] >= RGB[0] && RGB[1] >= RGB[2])
				max = RGB[1];
			else
				max = RGB[2];
		if(RGB[0] <= RGB[1] && RGB[0] <= RGB[2])
			min = RGB[0];
		else
			if(RGB[1] <= RGB[0] && RGB[1] <= RGB[2])
				min = RGB[1];
			else
				min = RGB[2];
		// H
		if (Math.abs(max - min) < Epsilon)
			HSV[0] = 0.0;
		else if (Math.abs(max - RGB[0]) < Epsilon )
			HSV[0] = (60 * (RGB[1] - RGB[2]) / (max - min) + 360) % 360 ;
		else if(Math.abs(max - RGB[1]) < Epsilon)
			HSV[0] = 60 * (RGB[2] - RGB[0]) / (max - min) + 120;
		else if (Math.abs(max - RGB[2]) < Epsilon)
			HSV[0] = 60 * (RGB[0] - RGB[1]) / (max - min) + 240;
		// S
		if(max < Epsilon)
			HSV[1] = 0.0;
		else
			HSV[1] = 1.0 - min / max;
		// V
		HSV[2] = max;
	}
	
	//----------------- byte
	/**	Converts a byte array of signed bytes to a int array. */
	public static int[] ByteToInt(byte[] source){
		final int [] result = Allocator.Instance().newIntArray(source.length);
		ByteToInt(source, result);
		return result;
	}
	/**	Converts a byte array of signed bytes to a int array. */
	public static void ByteToInt(final byte[] source, final int[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions.");
		for(int i=0; i<source.length; i++)
			result[i] = source[i];
	}
	/**	Converts a byte array of signed bytes to a short array. */
	public static short[] ByteToShort(byte[] source){
		final short [] result = Allocator.Instance().newShortArray(source.length);
		ByteToShort(source, result);
		return result;
	}
	/**	Converts a byte array of signed bytes to a short array. */
	public static void ByteToShort(final byte[] source, final short[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions.");
		for(int i=0; i<source.length; i++)
			result[i] = source[i];
	}
	/**	Converts a byte array of signed bytes to a float array. */
	public static float[] ByteToFloat(byte[] source){
		final float [] result = Allocator.Instance().newFloatArray(source.length);
		ByteToFloat(source, result);
		return result;
	}
	/**	Converts a byte array of signed bytes to a float array. */
	public static void ByteToFloat(final byte[] source, final float[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions.");
		for(int i=0; i<source.length; i++)
			result[i] = source[i];
	}
	/**	Converts a byte array of signed bytes to a double array. */
	public static double[] ByteToDouble(byte[] source){
		final double [] result = Allocator.Instance().newDoubleArray(source.length);
		ByteToDouble(source, result);
		return result;
	}
	/**	Converts a byte array of signed bytes to a double array. */
	public static void ByteToDouble(final byte[] source, final double[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions.");
		for(int i=0; i<source.length; i++)
			result[i] = source[i];
	}
	//-----short arrays to others
	/**	Converts a short array of signed shorts to a int array. */
	public static int[] ShortToInt(short[] source){
		final int [] result = Allocator.Instance().newIntArray(source.length);
		ShortToInt(source, result);
		return result;
	}
	/**	Converts a short array of signed shorts to a int array. */
	public static void ShortToInt(final short[] source,final int[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions.");
		// Sign is preserved, so (short)-1 stays -1, unlike UnsignedShortToInt, which gives 65535.
		for(int i=0; i<source.length; i++)
			result[i] = source[i];
	}
	/**	Converts a short array of signed shorts to a byte array. */
	public static byte[] ShortToByte(short[] source){
		final byte [] result = Allocator.Instance().newByteArray(source.length);
		ShortToByte(source, result);
		return result;
	}
	/**	Converts a short array of signed shorts to a byte array. */
	public static void ShortToByte(final short[] source,final byte[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions.");
		for(int i=0; i<source.length; i++)
			result[i] = (byte)source[i];
	}
	/**	Converts a short array of signed shorts to a float array. */
	public static float[] ShortToFloat(short[] source){
		final float [] result = Allocator.Instance().newFloatArray(source.length);
		ShortToFloat(source, result);
		return result;
	}
	/**	Converts a short array of signed shorts to a float array. */
	public static void ShortToFloat(final short[] source,final float[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions.");
		for(int i=0; i<source.length; i++)
			result[i] = source[i];
	}
	/**	Converts a short array of signed shorts to a double array. */
	public static double[] ShortToDouble(short[] source){
		final double [] result = Allocator.Instance().newDoubleArray(source.length);
		ShortToDouble(source, result);
		return result;
	}
	/**	Converts a short array of signed shorts to a double array. */
	public static void ShortToDouble(final short[] source,final double[] result){
		if(source.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions.");
		for(int i=0; i<source.length; i++)
			result[i] = source[i];
	}

}
