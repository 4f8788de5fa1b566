package arrays;

import utils.memory.Allocator;

/**
 * ArrayMM : Maximum/Minimum tests functions
 */
/* File Description
 * =============
 * This file includes the whole set of static functions that tests several kind of array datatypes 
 * to search for the local maximum/minimum and puts them in a third array.
 */
public final class ArrayMM extends Object
{
	/************
	 * Integer  : MINIMUM -MAXIMUM array overloading functions
	 ***********/
	/* INTEGER */
	/**
	 * Maximum check between two arrays.
	 * @param array1 : int[] - The first initial array.
	 * @param array2 : int[] - The second initial array.
	 */
	public static int[] Maximum( int[] array1, int[] array2 )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();			
		// The output length follows array1, not array2; passing a shorter array2 makes the two
		// inputs disagree on how many elements exist.
		int[] _result = _arrayManager.newIntArray( array1.length );
		
		// The result is sized from array1 alone, so array2 must be at least as long as array1 or
		// the comparison can run past its end.
		ArrayMM.Maximum( array1, array2, _result );
		
		// Clearing the local reference has no effect beyond this method; the allocator instance is
		// left untouched.
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : int[] - The first initial array.
	 * @param array2 : int[] - The second initial array.
	 * @param result : int[] - The resulting output array.
	 */
	public static void Maximum( int[] array1, int[] array2, int[] result )
	{
		// Array1 is passed both as the left operand and as the value taken when the ">=" test
		// holds, so on ties the element of array1 is kept.
		ArrayComparator.Compare( array1, ">=", array2, array1, array2, result  );
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : int[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : int[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param length : int - The length of both arrays
	 */
	public static int[] Maximum( int[] array1, int pos1, int[] array2, int pos2, int length )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		// A length of zero gives an empty result and the loop writes nothing.
		int[] _result = _arrayManager.newIntArray( length );
		
		// The fresh result starts at offset 0, so it holds exactly length elements taken from pos1
		// and pos2 onwards.
		ArrayMM.Maximum( array1, pos1, array2, pos2, _result, 0, length );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : int[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : int[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param result : int[] - The resulting output array.
	 * @param pos3 : int - The output starting position.
	 * @param length : int - The length of both arrays
	 */
	public static void Maximum( int[] array1, int pos1, int[] array2, int pos2, int[] result, int pos3, int length )
	{
		int p1 = pos1, p2 = pos2, p3 = pos3;
		// Positions advance together one step per element, so pos1+length, pos2+length and
		// pos3+length must each stay within their arrays or an ArrayIndexOutOfBoundsException is
		// thrown part way, leaving earlier elements of result already written.
		for(int i=0; i<length; i++, p1+=1, p2+=1, p3+=1)
			result[ p3 ] = ( array1[ p1 ] < array2[ p2 ] )? array2[p2] : array1[ p1 ];
	}
		
	/* FLOAT */
	/**
	 * Maximum check between two arrays.
	 * @param array1 : float[] - The first initial array.
	 * @param array2 : float[] - The second initial array.
	 */
	public static float[] Maximum( float[] array1, float[] array2 )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		float[] _result = _arrayManager.newFloatArray( array1.length );
		
		ArrayMM.Maximum( array1, array2, _result );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : float[] - The first initial array.
	 * @param array2 : float[] - The second initial array.
	 * @param result : float[] - The resulting output array.
	 */
	public static void Maximum( float[] array1, float[] array2, float[] result )
	{
		ArrayComparator.Compare( array1, ">=", array2, array1, array2, result  );
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : float[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : float[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param length : int - The length of both arrays
	 */
	public static float[] Maximum( float[] array1, int pos1, float[] array2, int pos2, int length )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		float[] _result = _arrayManager.newFloatArray( length );
		
		ArrayMM.Maximum( array1, pos1, array2, pos2, _result, 0, length );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : float[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : float[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param result : float[] - The resulting output array.
	 * @param pos3 : int - The output starting position.
	 * @param length : int - The length of both arrays
	 */
	public static void Maximum( float[] array1, int pos1, float[] array2, int pos2, float[] result, int pos3, int length )
	{
		int p1 = pos1, p2 = pos2, p3 = pos3;
		for(int i=0; i<length; i++, p1+=1, p2+=1, p3+=1)
			result[ p3 ] = ( array1[ p1 ] < array2[ p2 ] )? array2[p2] : array1[ p1 ];
	}
	
	
	/* DOUBLE */
	/**
	 * Maximum check between two arrays.
	 * @param array1 : double[] - The first initial array.
	 * @param array2 : double[] - The second initial array.
	 */
	public static double[] Maximum( double[] array1, double[] array2 )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		double[] _result = _arrayManager.newDoubleArray( array1.length );
		
		ArrayMM.Maximum( array1, array2, _result );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : double[] - The first initial array.
	 * @param array2 : double[] - The second initial array.
	 * @param result : double[] - The resulting output array.
	 */
	public static void Maximum( double[] array1, double[] array2, double[] result )
	{
		ArrayComparator.Compare( array1, ">=", array2, array1, array2, result  );
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : double[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : double[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param length : int - The length of both arrays
	 */
	public static double[] Maximum( double[] array1, int pos1, double[] array2, int pos2, int length )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		double[] _result = _arrayManager.newDoubleArray( length );
		
		ArrayMM.Maximum( array1, pos1, array2, pos2, _result, 0, length );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : double[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : double[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param result : double[] - The resulting output array.
	 * @param pos3 : int - The output starting position.
	 * @param length : int - The length of both arrays
	 */
	public static void Maximum( double[] array1, int pos1, double[] array2, int pos2, double[] result, int pos3, int length )
	{
		int p1 = pos1, p2 = pos2, p3 = pos3;
		for(int i=0; i<length; i++, p1+=1, p2+=1, p3+=1)
			result[ p3 ] = ( array1[ p1 ] < array2[ p2 ] )? array2[p2] : array1[ p1 ];
	}
	
	/****** UNSIGNED *****/
	/**
	 * Maximum check between two arrays.
	 * @param array1 : byte[] - The first initial array.
	 * @param array2 : byte[] - The second initial array.
	 */
	public static byte[] MaximumUnsigned( byte[] array1, byte[] array2 )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		byte[] _result = _arrayManager.newByteArray( array1.length );
		
		ArrayMM.MaximumUnsigned( array1, array2, _result );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : byte[] - The first initial array.
	 * @param array2 : byte[] - The second initial array.
	 * @param result : byte[] - The resulting output array.
	 */
	public static void MaximumUnsigned( byte[] array1, byte[] array2, byte[] result )
	{
		// The unsigned comparator is used so that the whole-array form orders bytes the same way
		// as the positioned loop below.
		ArrayComparator.CompareUnsigned( array1, ">=", array2, array1, array2, result  );
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : byte[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : byte[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param length : int - The length of both arrays
	 */
	public static byte[] MaximumUnsigned( byte[] array1, int pos1, byte[] array2, int pos2, int length )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		byte[] _result = _arrayManager.newByteArray( length );
		
		ArrayMM.MaximumUnsigned( array1, pos1, array2, pos2, _result, 0, length );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : byte[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : byte[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param result : byte[] - The resulting output array.
	 * @param pos3 : int - The output starting position.
	 * @param length : int - The length of both arrays
	 */
	public static void MaximumUnsigned( byte[] array1, int pos1, byte[] array2, int pos2, byte[] result, int pos3, int length )
	{
		int p1 = pos1, p2 = pos2, p3 = pos3;
		// Bytes are widened and masked to 0..255 before comparing, so a stored -1 counts as 255
		// and beats 127; without the mask signed order would pick 127.
		for(int i=0; i<length; i++, p1+=1, p2+=1, p3+=1)
			result[ p3 ] = ( (  ( (int)array1[ p1 ] ) & 0xff ) < (  ( (int)array2[ p2 ] ) & 0xff ) )? array2[p2] : array1[ p1 ];
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : short[] - The first initial array.
	 * @param array2 : short[] - The second initial array.
	 */
	public static short[] MaximumUnsigned( short[] array1, short[] array2 )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		short[] _result = _arrayManager.newShortArray( array1.length );
		
		ArrayMM.MaximumUnsigned( array1, array2, _result );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : short[] - The first initial array.
	 * @param array2 : short[] - The second initial array.
	 * @param result : short[] - The resulting output array.
	 */
	public static void MaximumUnsigned( short[] array1, short[] array2, short[] result )
	{
		ArrayComparator.CompareUnsigned( array1, ">=", array2, array1, array2, result  );
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : short[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : short[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param length : int - The length of both arrays
	 */
	public static short[] MaximumUnsigned( short[] array1, int pos1, short[] array2, int pos2, int length )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		short[] _result = _arrayManager.newShortArray( length );
		
		ArrayMM.MaximumUnsigned( array1, pos1, array2, pos2, _result, 0, length );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : short[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : short[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param result : short[] - The resulting output array.
	 * @param pos3 : int - The output starting position.
	 * @param length : int - The length of both arrays
	 */
	public static void MaximumUnsigned( short[] array1, int pos1, short[] array2, int pos2, short[] result, int pos3, int length )
	{
		int p1 = pos1, p2 = pos2, p3 = pos3;
		// Masking with 0xffff reads each short as 0..65535; for example a stored -2 counts as
		// 65534 and wins over 1000.
		for(int i=0; i<length; i++, p1+=1, p2+=1, p3+=1)
			result[ p3 ] = ( (  array1[ p1 ] & 0xffff ) < (  array2[ p2 ] & 0xffff ) )? array2[p2] : array1[ p1 ];
	}
	
	/***** BINARY *****/
	/**
	 * Maximum check between two arrays.
	 * @param array1 : byte[] - The first initial array.
	 * @param array2 : byte[] - The second initial array.
	 * @param width : int - The width of the images
	 * @param height : int - The height of the images
	 */
	public static byte[] MaximumBinary( byte[] array1, byte[] array2, int width, int height )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		// The result buffer is sized from array1's length, not from width and height, so array1
		// must already hold the full image layout that the comparator expects.
		byte[] _result = _arrayManager.newByteArray( array1.length );
		
		ArrayMM.MaximumBinary( array1, array2, _result, width, height );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : byte[] - The first initial array.
	 * @param array2 : byte[] - The second initial array.
	 * @param result : byte[] - The resulting output array.
	 * @param width : int - The width of the images
	 * @param height : int - The height of the images
	 */
	public static void MaximumBinary( byte[] array1, byte[] array2, byte[] result, int width, int height )
	{
		// Width and height are handed on with the arrays, so the arrays are treated as images of
		// that size rather than by their plain length.
		ArrayComparator.CompareBinaries( array1, ">=", array2, array1, array2, result, width, height  );
	}
	
	/********************
	 * 2D ARRAYS 
	 ********************/
	/**
	 * Maximum check between two arrays.
	 * @param array1 : int[][] - The first initial array.
	 * @param array2 : int[][] - The second initial array.
	 * @param result : int[][] - The resulting output array.
	 */
	public static void Maximum( int[][] array1, int[][] array2, int[][] result )
	{
		// For 2D arrays no allocating form exists; the caller provides result with the same shape
		// as the inputs.
		ArrayComparator.Compare( array1, ">=", array2, array1, array2, result  );
	}
	
	/**
	 * Maximum check between two arrays.
	 * @param array1 : double[][] - The first initial array.
	 * @param array2 : double[][] - The second initial array.
	 * @param result : double[][] - The resulting output array.
	 */
	public static void Maximum( double[][] array1, double[][] array2, double[][] result )
	{
		ArrayComparator.Compare( array1, ">=", array2, array1, array2, result  );
	}
	
	
	/************
	 * Integer  : MINIMUM -MAXIMUM array overloading functions
	 ***********/
	/* INTEGER */
	/**
	 * Minimum check between two arrays.
	 * @param array1 : int[] - The first initial array.
	 * @param array2 : int[] - The second initial array.
	 */
	public static int[] Minimum( int[] array1, int[] array2 )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		int[] _result = _arrayManager.newIntArray( array1.length );
		
		ArrayMM.Minimum( array1, array2, _result );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : int[] - The initial array.
	 * @param array2 : int[] - The initial array.
	 * @param result : int[] - The resulting output array.
	 */
	public static void Minimum( int[] array1, int[] array2, int[] result )
	{
		// With "<=", array1 is kept when the two elements are equal, matching the tie rule of the
		// loop forms.
		ArrayComparator.Compare( array1, "<=", array2, array1, array2, result  );
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : int[] - The initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : int[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 */
	public static int[] Minimum( int[] array1, int pos1, int[] array2, int pos2, int length )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		int[] _result = _arrayManager.newIntArray( length );
		
		ArrayMM.Minimum( array1, pos1, array2, pos2, _result, 0, length );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : int[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : int[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param result : int[] - The resulting output array.
	 * @param pos3 : int - The output starting position.
	 * @param length : int - The length of both arrays
	 */
	public static void Minimum( int[] array1, int pos1, int[] array2, int pos2, int[] result, int pos3, int length )
	{
		int p1 = pos1, p2 = pos2, p3 = pos3;
		for(int i=0; i<length; i++, p1+=1, p2+=1, p3+=1)
			result[ p3 ] = ( array1[ p1 ] < array2[ p2 ] )? array1[p1] : array2[ p2 ];
	}
		
	/* DOUBLE */
	/**
	 * Minimum check between two arrays.
	 * @param array1 : double[] - The first initial array.
	 * @param array2 : double[] - The second initial array.
	 */
	public static double[] Minimum( double[] array1, double[] array2 )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		double[] _result = _arrayManager.newDoubleArray( array1.length );
		
		ArrayMM.Minimum( array1, array2, _result );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : double[] - The initial array.
	 * @param array2 : double[] - The initial array.
	 * @param result : double[] - The resulting output array.
	 */
	public static void Minimum( double[] array1, double[] array2, double[] result )
	{
		ArrayComparator.Compare( array1, "<=", array2, array1, array2, result  );
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : double[] - The initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : double[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 */
	public static double[] Minimum( double[] array1, int pos1, double[] array2, int pos2, int length )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		double[] _result = _arrayManager.newDoubleArray( length );
		
		ArrayMM.Minimum( array1, pos1, array2, pos2, _result, 0, length );
		
		_arrayManager = null;
		return _result;
	}
		
	/**
	 * Minimum check between two arrays.
	 * @param array1 : double[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : double[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param result : double[] - The resulting output array.
	 * @param pos3 : int - The output starting position.
	 * @param length : int - The length of both arrays
	 */
	public static void Minimum( double[] array1, int pos1, double[] array2, int pos2, double[] result, int pos3, int length )
	{
		int p1 = pos1, p2 = pos2, p3 = pos3;
		for(int i=0; i<length; i++, p1+=1, p2+=1, p3+=1)
			result[ p3 ] = ( array1[ p1 ] < array2[ p2 ] )? array1[p1] : array2[ p2 ];
	}
	
	/* FLOAT */
	/**
	 * Minimum check between two arrays.
	 * @param array1 : float[] - The first initial array.
	 * @param array2 : float[] - The second initial array.
	 */
	public static float[] Minimum( float[] array1, float[] array2 )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		float[] _result = _arrayManager.newFloatArray( array1.length );
		
		ArrayMM.Minimum( array1, array2, _result );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : float[] - The initial array.
	 * @param array2 : float[] - The initial array.
	 * @param result : float[] - The resulting output array.
	 */
	public static void Minimum( float[] array1, float[] array2, float[] result )
	{
		ArrayComparator.Compare( array1, "<=", array2, array1, array2, result  );
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : float[] - The initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : float[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 */
	public static float[] Minimum( float[] array1, int pos1, float[] array2, int pos2, int length )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		float[] _result = _arrayManager.newFloatArray( length );
		
		ArrayMM.Minimum( array1, pos1, array2, pos2, _result, 0, length );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : float[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : float[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param result : float[] - The resulting output array.
	 * @param pos3 : int - The output starting position.
	 * @param length : int - The length of both arrays
	 */
	public static void Minimum( float[] array1, int pos1, float[] array2, int pos2, float[] result, int pos3, int length )
	{
		int p1 = pos1, p2 = pos2, p3 = pos3;
		for(int i=0; i<length; i++, p1+=1, p2+=1, p3+=1)
			result[ p3 ] = ( array1[ p1 ] < array2[ p2 ] )? array1[p1] : array2[ p2 ];
	}
	
	
	/****** UNSIGNED *****/
	/**
	 * Minimum check between two arrays.
	 * @param array1 : byte[] - The first initial array.
	 * @param array2 : byte[] - The second initial array.
	 */
	public static byte[] MinimumUnsigned( byte[] array1, byte[] array2 )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		byte[] _result = _arrayManager.newByteArray( array1.length );
		
		ArrayMM.MinimumUnsigned( array1, array2, _result );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : byte[] - The initial array.
	 * @param array2 : byte[] - The initial array.
	 * @param result : byte[] - The resulting output array.
	 */
	public static void MinimumUnsigned( byte[] array1, byte[] array2, byte[] result )
	{
		ArrayComparator.CompareUnsigned( array1, "<=", array2, array1, array2, result  );
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : byte[] - The initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : byte[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 */
	public static byte[] MinimumUnsigned( byte[] array1, int pos1, byte[] array2, int pos2, int length )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		byte[] _result = _arrayManager.newByteArray( length );
		
		ArrayMM.MinimumUnsigned( array1, pos1, array2, pos2, _result, 0, length );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : byte[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : byte[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param result : byte[] - The resulting output array.
	 * @param pos3 : int - The output starting position.
	 * @param length : int - The length of both arrays
	 */
	public static void MinimumUnsigned( byte[] array1, int pos1, byte[] array2, int pos2, byte[] result, int pos3, int length )
	{
		int p1 = pos1, p2 = pos2, p3 = pos3;
		for(int i=0; i<length; i++, p1+=1, p2+=1, p3+=1)
			result[ p3 ] = ( (  ( (int)array1[ p1 ] ) & 0xff ) < (  ( (int)array2[ p2 ] ) & 0xff ) )? array1[p1] : array2[ p2 ];
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : short[] - The first initial array.
	 * @param array2 : short[] - The second initial array.
	 */
	public static short[] MinimumUnsigned( short[] array1, short[] array2 )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		short[] _result = _arrayManager.newShortArray( array1.length );
		
		ArrayMM.MinimumUnsigned( array1, array2, _result );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : short[] - The initial array.
	 * @param array2 : short[] - The initial array.
	 * @param result : short[] - The resulting output array.
	 */
	public static void MinimumUnsigned( short[] array1, short[] array2, short[] result )
	{
		ArrayComparator.CompareUnsigned( array1, "<=", array2, array1, array2, result  );
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : short[] - The initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : short[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 */
	public static short[] MinimumUnsigned( short[] array1, int pos1, short[] array2, int pos2, int length )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		short[] _result = _arrayManager.newShortArray( length );
		
		ArrayMM.MinimumUnsigned( array1, pos1, array2, pos2, _result, 0, length );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : short[] - The first initial array.
	 * @param pos1 : int - The first starting position.
	 * @param array2 : short[] - The second initial array.
	 * @param pos2 : int - The second starting position.
	 * @param result : short[] - The resulting output array.
	 * @param pos3 : int - The output starting position.
	 * @param length : int - The length of both arrays
	 */
	public static void MinimumUnsigned( short[] array1, int pos1, short[] array2, int pos2, short[] result, int pos3, int length )
	{
		int p1 = pos1, p2 = pos2, p3 = pos3;
		for(int i=0; i<length; i++, p1+=1, p2+=1, p3+=1)
			result[ p3 ] = ( (  array1[ p1 ] & 0xffff ) < (  array2[ p2 ] & 0xffff ) )? array1[p1] : array2[ p2 ];
	}
	
	/***** BINARY *****/
	/**
	 * Minimum check between two arrays.
	 * @param array1 : byte[] - The first initial array.
	 * @param array2 : byte[] - The second initial array.
	 * @param width : int - The width of the images
	 * @param height : int - The height of the images
	 */
	public static byte[] MinimumBinary( byte[] array1, byte[] array2, int width, int height )
	{
		// check the memory to allocate
		Allocator _arrayManager;
		_arrayManager = Allocator.Instance();		
		byte[] _result = _arrayManager.newByteArray( array1.length );
		
		ArrayMM.MinimumBinary( array1, array2, _result, width, height );
		
		_arrayManager = null;
		return _result;
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : byte[] - The initial array.
	 * @param array2 : byte[] - The initial array.
	 * @param result : byte[] - The resulting output array.
	 * @param width : int - The width of the images
	 * @param height : int - The height of the images
	 */
	public static void MinimumBinary( byte[] array1, byte[] array2, byte[] result, int width, int height )
	{
		// The same binary comparator is used as for the maximum, with only the operator changed to
		// "<=".
		ArrayComparator.CompareBinaries( array1, "<=", array2, array1, array2, result, width, height  );
	}
		
	/********************
	 * 2D ARRAYS 
	 ********************/
	/**
	 * Minimum check between two arrays.
	 * @param array1 : int[][] - The first initial array.
	 * @param array2 : int[][] - The second initial array.
	 * @param result : int[][] - The resulting output array.
	 */
	public static void Minimum( int[][] array1, int[][] array2, int[][] result )
	{
		ArrayComparator.Compare( array1, "<=", array2, array1, array2, result  );
	}
	
	/**
	 * Minimum check between two arrays.
	 * @param array1 : double[][] - The first initial array.
	 * @param array2 : double[][] - The second initial array.
	 * @param result : double[][] - The resulting output array.
	 */
	public static void Minimum( double[][] array1, double[][] array2, double[][] result )
	{
		// The double 2D form relies on the comparator for the handling of each row, so rows of
		// differing lengths must match between inputs and result.
		ArrayComparator.Compare( array1, "<=", array2, array1, array2, result  );
	}
}
