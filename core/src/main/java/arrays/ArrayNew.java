/*
 * Builds new arrays shaped like existing ones, copies contents between arrays of equal shape,
 * widens signed bytes and shorts to their unsigned values, and produces random or increasing
 * arrays. One-dimensional primitive arrays are obtained from the Allocator singleton, while arrays
 * of more dimensions and String arrays are created with plain new. Clone chains Same, which only
 * reproduces the shape, with Copy, which checks the shape through ArrayTools.areDimensionsEqual
 * and then hands off to CopyRough for the element transfer. No state is kept between calls, so the
 * methods can be called in any order.
 */
package arrays;

import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;

import utils.memory.Allocator;

public final class ArrayNew {

	
	
	/**
	 * Only the length is taken from source and its contents are not copied; source must be
	 * non-null or reading its length throws NullPointerException.
	 */
	public static byte[] Same( final byte[] source ) {
		Allocator allocator = Allocator.Instance();
		return allocator.newByteArray( source.length );
	}
	
  /**
   * Each row gets its own length, so a jagged input stays jagged: {{1,2},{3}} gives a new array
   * whose rows have lengths 2 and 1, holding the default value 0. A null row throws
   * NullPointerException when its length is read.
   */
  public static byte[][] Same( byte[][] source ) {
    byte[][] result = new byte[source.length][];
    for (int i = 0; i < source.length; i++) {
      result[i] = new byte[ source[i].length ];
    }
    return result;
  }
  /**
   * Works plane by plane and then row by row, copying every level's length, so jagged planes and
   * rows keep their shape while all elements start at the type's default.
   */
  public static byte[][][] Same( byte[][][] source ) {
    byte[][][] result = new byte[source.length][][];
    for (int z = 0; z < source.length; z++) {
      result[z] = new byte[source[z].length][];
      for ( int y = 0; y < source[z].length; y++ ) {
        result[z][y] = new byte[source[z][y].length];
      }
    }
    return result;
  }
  /**
   * Like the byte version, the length comes from source and the new array comes from the Allocator
   * with no contents copied.
   */
  public static short[] Same( final short[] source ) {
  	Allocator allocator = Allocator.Instance();
  	return allocator.newShortArray( source.length );
  }
  public static short[][] Same( short[][] source ) {
    short[][] result = new short[source.length][];
    for (int i = 0; i < source.length; i++) {
      result[i] = new short[ source[i].length ];
    }
    return result;
  }
  public static short[][][] Same( short[][][] source ) {
    short[][][] result = new short[source.length][][];
    for (int z = 0; z < source.length; z++) {
      result[z] = new short[source[z].length][];
      for ( int y = 0; y < source[z].length; y++ ) {
        result[z][y] = new short[source[z][y].length];
      }
    }
    return result;
  }
  
  public static int[] Same( int[] source )
  {
  	Allocator allocator = Allocator.Instance();
  	return allocator.newIntArray( source.length );
  }
  public static int[][] Same( int[][] source )
  {
    int[][] result = new int[source.length][];
    for (int i = 0; i < source.length; i++) {
      result[i] = new int[ source[i].length ];
    }
    return result;
  }
  public static int[][][] Same( int[][][] source ) {
    int[][][] result = new int[source.length][][];
    for (int z = 0; z < source.length; z++) {
      result[z] = new int[source[z].length][];
      for ( int y = 0; y < source[z].length; y++ ) {
        result[z][y] = new int[source[z][y].length];
      }
    }
    return result;
  }

	
	/**
	 * Goes through the Allocator like the other one-dimensional primitive versions, so float
	 * arrays come from the same source as the other element types.
	 */
	public static float[] Same( float[] source )
	{
		Allocator allocator = Allocator.Instance();
		return allocator.newFloatArray( source.length );
	}
	
  public static float[][] Same( float[][] source ) {
    float[][] result = new float[source.length][];
    for (int i = 0; i < source.length; i++) {
      result[i] = new float[ source[i].length ];
    }
    return result;
  }
  public static float[][][] Same( float[][][] source ) {
    float[][][] result = new float[source.length][][];
    for (int z = 0; z < source.length; z++) {
      result[z] = new float[source[z].length][];
      for ( int y = 0; y < source[z].length; y++ ) {
        result[z][y] = new float[source[z][y].length];
      }
    }
    return result;
  }
	
	public static double[] Same( double[] source )
	{
		Allocator allocator = Allocator.Instance();
		return allocator.newDoubleArray( source.length );
	}
  
  public static double[][] Same( double[][] source )
  {
    double[][] result = new double[ source.length ][];
    for (int i = 0; i < source.length; i++) {
      result[i] = new double[ source[i].length ];
    }
    return result;
  }
  public static double[][][] Same( double[][][] source ) {
    double[][][] result = new double[source.length][][];
    for (int z = 0; z < source.length; z++) {
      result[z] = new double[source[z].length][];
      for ( int y = 0; y < source[z].length; y++ ) {
        result[z][y] = new double[source[z][y].length];
      }
    }
    return result;
  }

	
	/**
	 * The new boolean array has the source length, and no values are copied from source.
	 */
	public static boolean[] Same( boolean[] source )
	{
		Allocator allocator = Allocator.Instance();
		return allocator.newBooleanArray( source.length );
  }
  public static boolean[][] Same( boolean[][] source ) {
    boolean[][] result = new boolean[source.length][];
    for (int i = 0; i < source.length; i++) {
      result[i] = new boolean[ source[i].length ];
    }
    return result;
  }
  public static boolean[][][] Same( boolean[][][] source ) {
    boolean[][][] result = new boolean[source.length][][];
    for (int z = 0; z < source.length; z++) {
      result[z] = new boolean[source[z].length][];
      for ( int y = 0; y < source[z].length; y++ ) {
        result[z][y] = new boolean[ source[z][y].length ];
      }
    }
    return result;
  }
	
	
  /**
   * Unlike the primitive one-dimensional versions this uses plain new, so every element of the
   * result is null.
   */
  public static String[] Same( String[] source ) {
    return new String[source.length];
  }
	
	
  /**
   * Rows are created at the source lengths but hold only null references; the strings themselves
   * are not carried over.
   */
  public static String[][] Same( String[][] source ) {
    String[][] result = new String[source.length][];
    for (int i = 0; i < source.length; i++) {
      result[i] = new String[ source[i].length ];
    }
    return result;
  }
  public static String[][][] Same( String[][][] source ) {
    String[][][] result = new String[source.length][][];
    for (int z = 0; z < source.length; z++) {
      result[z] = new String[source[z].length][];
      for ( int y = 0; y < source[z].length; y++ ) {
        result[z][y] = new String[ source[z][y].length ];
      }
    }
    return result;
  }
  
  /**
   * The result must already exist with exactly the source shape, for example from Same; any
   * mismatch reported by areDimensionsEqual ends in IllegalArgumentException and leaves result
   * unchanged.
   */
  public static void Copy( short[][] source, short[][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }

  public static void Copy( byte[][] source, byte[][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  public static void Copy( double[][] source, double[][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  public static void Copy( float[][] source, float[][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  public static void Copy( int[][] source, int[][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  public static void Copy( boolean[][] source, boolean[][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  /**
   * Only references are copied, so both arrays afterwards point at the same String objects.
   */
  public static void Copy( String[][] source, String[][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  /**
   * Does no shape check: each row copies source[y].length elements, so a shorter result row throws
   * IndexOutOfBoundsException, a longer one keeps its extra tail values, and a result with fewer
   * rows throws ArrayIndexOutOfBoundsException. Rows already copied stay changed when a later row
   * fails.
   */
  public static void CopyRough( byte[][] source, byte[][] result ) {
    for (int y = 0; y < source.length; y++) {
      System.arraycopy( source[y], 0, result[y], 0, source[y].length );
    }
  }
  public static void CopyRough( short[][] source, short[][] result ) {
    for (int y = 0; y < source.length; y++) {
      System.arraycopy( source[y], 0, result[y], 0, source[y].length );
    }
  }
  public static void CopyRough( double[][] source, double[][] result ) {
    for (int y = 0; y < source.length; y++) {
      System.arraycopy( source[y], 0, result[y], 0, source[y].length );
    }
  }
  public static void CopyRough( float[][] source, float[][] result ) {
    for (int y = 0; y < source.length; y++) {
      System.arraycopy( source[y], 0, result[y], 0, source[y].length );
    }
  }
  public static void CopyRough( int[][] source, int[][] result ) {
    for (int y = 0; y < source.length; y++) {
      System.arraycopy( source[y], 0, result[y], 0, source[y].length );
    }
  }
  public static void CopyRough( boolean[][] source, boolean[][] result ) {
    for (int y = 0; y < source.length; y++) {
      System.arraycopy( source[y], 0, result[y], 0, source[y].length );
    }
  }
  /**
   * System.arraycopy moves references here, so the copy is shallow, which is enough because String
   * objects cannot be changed.
   */
  public static void CopyRough( String[][] source, String[][] result ) {
    for (int y = 0; y < source.length; y++) {
      System.arraycopy( source[y], 0, result[y], 0, source[y].length );
    }
  }
  
	/**
	 * Same contract as the two-dimensional versions: the check runs over every plane and row
	 * before any element is written, so a mismatch throws without touching result.
	 */
	public static void Copy( short[][][] source, short[][][] result )
	{
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
    	CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
	}
	
  public static void Copy( byte[][][] source, byte[][][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  public static void Copy( double[][][] source, double[][][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  public static void Copy( float[][][] source, float[][][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  public static void Copy( int[][][] source, int[][][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  public static void Copy( boolean[][][] source, boolean[][][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  public static void Copy( String[][][] source, String[][][] result ) {
    if ( ArrayTools.areDimensionsEqual( source, result ) ) {
      CopyRough( source, result );
    } else {
      throw new IllegalArgumentException("Arrays have different dimensions." );
    }
  }
  
  /**
   * Copies source[z][y].length elements into each matching row; with no shape check, a smaller or
   * missing row in result fails partway through and leaves the earlier rows already overwritten.
   */
  public static void CopyRough( byte[][][] source, byte[][][] result ) {
    for (int z = 0; z < source.length; z++) {
      for (int y = 0; y < source[z].length; y++) {
        System.arraycopy( source[z][y], 0, result[z][y], 0, source[z][y].length );
      }
    }
  }
  public static void CopyRough( short[][][] source, short[][][] result ) {
    for (int z = 0; z < source.length; z++) {
      for (int y = 0; y < source[z].length; y++) {
        System.arraycopy( source[z][y], 0, result[z][y], 0, source[z][y].length );
      }
    }
  }
  public static void CopyRough( double[][][] source, double[][][] result ) {
    for (int z = 0; z < source.length; z++) {
      for (int y = 0; y < source[z].length; y++) {
        System.arraycopy( source[z][y], 0, result[z][y], 0, source[z][y].length );
      }
    }
  }
  public static void CopyRough( float[][][] source, float[][][] result ) {
    for (int z = 0; z < source.length; z++) {
      for (int y = 0; y < source[z].length; y++) {
        System.arraycopy( source[z][y], 0, result[z][y], 0, source[z][y].length );
      }
    }
  }
  public static void CopyRough( int[][][] source, int[][][] result ) {
    for (int z = 0; z < source.length; z++) {
      for (int y = 0; y < source[z].length; y++) {
        System.arraycopy( source[z][y], 0, result[z][y], 0, source[z][y].length );
      }
    }
  }
  public static void CopyRough( boolean[][][] source, boolean[][][] result ) {
    for (int z = 0; z < source.length; z++) {
      for (int y = 0; y < source[z].length; y++) {
        System.arraycopy( source[z][y], 0, result[z][y], 0, source[z][y].length );
      }
    }
  }
  public static void CopyRough( String[][][] source, String[][][] result ) {
    for (int z = 0; z < source.length; z++) {
      for (int y = 0; y < source[z].length; y++) {
        System.arraycopy( source[z][y], 0, result[z][y], 0, source[z][y].length );
      }
    }
  }
	
	
	/**
	 * Copies the whole source starting at index 0 of both arrays; dest must hold at least
	 * src.length elements.
	 */
	public static void CopyUnsigned( byte[] src, int[] dest ) {
		CopyUnsigned( src, 0, dest, 0, src.length );
	}
	/**
	 * Reads length values from src beginning at startsrc and writes them to dest beginning at
	 * startdest; out-of-range positions are caught only by Java's own index checks, which throw
	 * after the earlier elements have been written.
	 */
	public static void CopyUnsigned( byte[] src, int startsrc, int[] dest, int startdest, int length )
	{
		int possrc = startsrc;
		int posdest = startdest;
		for ( int x = 0; x < length; x++ )
		{
			// A byte is promoted to int with sign extension, so the byte -1 would become -1;
			// masking with 0xff keeps just the low 8 bits and yields 255, putting every result in
			// 0 to 255.
			final int value = src[ possrc++ ] & 0xff;
			dest[ posdest++ ] = value;
		}
	}
	// short
	public static void CopyUnsigned( short[] src, int[] dest ) {
		CopyUnsigned( src, 0, dest, 0, src.length );
	}
	public static void CopyUnsigned( short[] src, int startsrc, int[] dest, int startdest, int length )
	{
		int possrc = startsrc;
		int posdest = startdest;
		for ( int x = 0; x < length; x++ )
		{
			// The mask keeps the low 16 bits, so the short -1 becomes 65535 and every result lies
			// in 0 to 65535.
			final int value = src[ possrc++ ] & 0xffff;
			dest[ posdest++ ] = value;
		}
	}
	
	//float
  public static void CopyUnsigned( byte[] src, float[] dest ) {
  	CopyUnsigned( src, 0, dest, 0, src.length );
  }
  public static void CopyUnsigned( byte[] src, int startsrc, float[] dest, int startdest, int length )
  {
  	int possrc = startsrc;
  	int posdest = startdest;
  	for ( int x = 0; x < length; x++ )
  	{
  		// The mask is applied in int arithmetic before widening to float, so -128 becomes 128.0f;
  		// all values 0 to 255 are exact in float.
  		final float value = src[ possrc++ ] & 0xff;
  		dest[ posdest++ ] = value;
  	}
  }
  // short
  public static void CopyUnsigned( short[] src, float[] dest ) {
  	CopyUnsigned( src, 0, dest, 0, src.length );
  }
  public static void CopyUnsigned( short[] src, int startsrc, float[] dest, int startdest, int length )
  {
  	int possrc = startsrc;
  	int posdest = startdest;
  	for ( int x = 0; x < length; x++ )
  	{
  		// Values 0 to 65535 all fit within float's 24-bit significand, so the conversion is exact.
  		final float value = src[ possrc++ ] & 0xffff;
  		dest[ posdest++ ] = value;
  	}
  }
	
	
	//double
  public static void CopyUnsigned( byte[] src, double[] dest ) {
  	CopyUnsigned( src, 0, dest, 0, src.length );
  }
  public static void CopyUnsigned( byte[] src, int startsrc, double[] dest, int startdest, int length )
  {
  	int possrc = startsrc;
  	int posdest = startdest;
  	for ( int x = 0; x < length; x++ )
  	{
  		// The masked int is widened to double, which holds every value in 0 to 255 exactly.
  		final double value = src[ possrc++ ] & 0xff;
  		dest[ posdest++ ] = value;
  	}
  }
  // short
  public static void CopyUnsigned( short[] src, double[] dest ) {
  	CopyUnsigned( src, 0, dest, 0, src.length );
  }
  public static void CopyUnsigned( short[] src, int startsrc, double[] dest, int startdest, int length )
  {
  	int possrc = startsrc;
  	int posdest = startdest;
  	for ( int x = 0; x < length; x++ )
  	{
  		final double value = src[ possrc++ ] & 0xffff;
  		dest[ posdest++ ] = value;
  	}
  }
	
	
  /**
   * Builds a new array with new rows, so changing the clone never touches source; Copy's shape
   * check always passes here because Same has just made the same shape.
   */
  public static byte[][] Clone( final byte[][] source ){
    byte[][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }
  
  public static boolean[][] Clone( final boolean[][] source ){
    boolean[][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }

  public static short[][] Clone( final short[][] source ){
    short[][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }
  
  public static int[][] Clone( final int[][] source ){
  	int[][] clone = Same( source );
  	Copy( source, clone );
  	return clone;
  }
  
  public static double[][] Clone( final double[][] source ){
    double[][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }
  
  /**
   * New outer and row arrays are created, but the String objects are shared with source.
   */
  public static String[][] Clone( final String[][] source ){
    String[][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }
  
  /**
   * Gives every plane and row of the clone its own array, so the three-dimensional copy shares no
   * arrays with source.
   */
  public static byte[][][] Clone( final byte[][][] source ){
    byte[][][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }
  
  public static boolean[][][] Clone( final boolean[][][] source ){
    boolean[][][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }

  public static short[][][] Clone( final short[][][] source ){
    short[][][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }
  
  public static int[][][] Clone( final int[][][] source ){
    int[][][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }
  
  public static double[][][] Clone( final double[][][] source ){
    double[][][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }
  
  public static float[][][] Clone( final float[][][] source ){
    float[][][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }
  
  public static String[][][] Clone( final String[][][] source ){
    String[][][] clone = Same( source );
    Copy( source, clone );
    return clone;
  }
  
  /**
   * The width is taken from source[0] and the height from source.length, so a jagged input yields
   * a rectangular result and an empty input throws ArrayIndexOutOfBoundsException. The value range
   * comes from the minimum and maximum that ArrayFeatures finds in source.
   */
  public static int[][] Random( int[][] source ){
  	ArrayFeatures af = new ArrayFeatures();
  	return ArrayNew.Random( source[0].length, source.length, af.Minimum(source), af.Maximum(source) );
  }
  
  /**
   * Only the shape of source is used; its values play no part.
   */
  public static int[][] Random( int[][] source, int min, int max ){
  	return ArrayNew.Random( source[0].length, source.length, min, max );
  }
  
  /**
   * Math.random() is in [0, 1), so after scaling and truncation values run from min to max - 1.
   * For example, min 2 and max 5 give size 3, products in [0, 3), casts 0, 1 or 2, hence 2 to 4.
   * When min equals max every value is min.
   */
  public static int[][] Random( int width, int height, int min, int max ){
  	// Rows are indexed by y and columns by x, so height sets the outer length and width the row
  	// length.
  	int[][] result = new int[height][width];
  	double size = max - min;
  	for (  int y = 0; y < height; y++ ) {
  		for ( int x = 0; x < width; x++ ) {
  			result[y][x] = (int) (Math.random() * size) + min;
  		}
  	}
  	return result;
  }
  
  public static double[][] Random( double[][] source ){
    return ArrayNew.Random( source[0].length, source.length );
  }
  
  /**
   * Every row has the same width, and the values do not depend on any input array.
   */
  public static double[][] Random( int width, int height ){
    double[][] result = new double[height][width];
    // values in [0, 1)
    for ( int y = 0; y < height; y++ ) {
      for ( int x = 0; x < width; x++ ) {
        result[y][x] = Math.random();
      }
    }
    return result;
  }

	/**
	 * The Allocator only supplies the storage; the spread of values between min and max is
	 * determined by ArrayOperations.FillRandomly.
	 */
	public static int[] RandomInt( final int length, final int min, final int max )
	{
		Allocator allocator = Allocator.Instance();
		int[] result = allocator.newIntArray( length );
		allocator = null;
		ArrayOperations.FillRandomly( result, min, max );
		return result;
	}

	/**
	 * Allocates length doubles and fills them through the double overload of FillRandomly with the
	 * given min and max.
	 */
	public static double[] RandomDouble( int length, double min, double max )
	{
		Allocator allocator = Allocator.Instance();
		double[] result = allocator.newDoubleArray( length );
		allocator = null;
		ArrayOperations.FillRandomly( result, min, max );
		return result;
	}
	
	public static float[] RandomFloat( int length, float min, float max )
	{
		Allocator allocator = Allocator.Instance();
		float[] result = allocator.newFloatArray( length );
		allocator = null;
		ArrayOperations.FillRandomly( result, min, max );
		return result;
	}
	
	/**
	 * min and max are passed as int to FillRandomly, which decides how they map onto byte values.
	 */
	public static byte[] RandomByte( int length, int min, int max )
	{
		Allocator allocator = Allocator.Instance();
		byte[] result = allocator.newByteArray( length );
		allocator = null;
		ArrayOperations.FillRandomly( result, min, max );
		return result;
	}

	/**
	 * Same steps as the other typed random factories: allocate from the Allocator, then fill
	 * through FillRandomly.
	 */
	public static short[] RandomShort( int length, int min, int max )
	{
		Allocator allocator = Allocator.Instance();
		short[] result = allocator.newShortArray( length );
		ArrayOperations.FillRandomly( result, min, max );
		return result;
	}
	
  /**
   * length is the number of strings, while min and max bound each string's length.
   * RandomStringUtils treats the second bound as exclusive, so passing max + 1 makes max
   * reachable: min 3 and max 5 give strings of 3, 4 or 5 characters.
   */
  public static String[] RandomAlphanumericString( int length, int min, int max ) {
    String[] result = new String[length];
    for ( int i = 0; i < length; i++ ) {
      result[i] = RandomStringUtils.randomAlphanumeric( min, max + 1 );
    }
    return result;
  }

  public static String[] RandomAlphabeticString( int length, int min, int max ) {
    String[] result = new String[length];
    for ( int i = 0; i < length; i++ ) {
      // Letters only, with each string's length drawn from min to max inclusive by the same max +
      // 1 bound.
      result[i] = RandomStringUtils.randomAlphabetic( min, max + 1 );
    }
    return result;
  }
  
  public static String[] RandomNumericString( int length, int min, int max ) {
    int gap = ( max - min ) + 1;
    new Random();
    String[] result = new String[length];
    for ( int i = 0; i < length; i++ ) {
      // Each string holds digits only, with its length from min to max inclusive; leading zeros
      // can appear, so the strings are not always valid numbers without further handling.
      result[i] = RandomStringUtils.randomNumeric( min, max + 1 );
    }
    return result;
  }
  
  
  /**
   * Produces start, start + 1 and so on; for length 3 and start 5 the result is {5, 6, 7}.
   */
  public static int[] IncreasingInt( int length, int start ) {
  	Allocator allocator = Allocator.Instance();
  	int[] result = allocator.newIntArray( length );
  	allocator = null;
  	FillIncreasing( result, start );
  	return result;
  }
  /**
   * Overwrites every element of an existing array. The counter is an int, so passing
   * Integer.MAX_VALUE wraps to Integer.MIN_VALUE for the next element.
   */
  public static void FillIncreasing( int[] array, int start ) {
    int v = start;
    for ( int i = 0; i < array.length; i++ ) {
      array[i] = v++;
    }
  }
  
  public static byte[] IncreasingByte( int length, int start ) {
  	Allocator allocator = Allocator.Instance();
  	byte[] result = allocator.newByteArray( length );
  	allocator = null;
  	FillIncreasing( result, start );
  	return result;
  }
  /**
   * The counter runs in int and is narrowed per element, so a start of 126 over four elements
   * gives 126, 127, -128, -127.
   */
  public static void FillIncreasing( byte[] array, int start ) {
    int v = start;
    for ( int i = 0; i < array.length; i++ ) {
      array[i] = (byte) v++;
    }
  }
  
  public static short[] IncreasingShort( int length, int start ) {
  	Allocator allocator = Allocator.Instance();
  	short[] result = allocator.newShortArray( length );
  	allocator = null;
  	FillIncreasing( result, start );
  	return result;
  }
  /**
   * Narrowing to short wraps at the 16-bit limit, so 32767 is followed by -32768; starts outside
   * the short range are reduced to their low 16 bits.
   */
  public static void FillIncreasing( short[] array, int start ) {
    int v = start;
    for ( int i = 0; i < array.length; i++ ) {
      array[i] = (short) v++;
    }
  }

  
}
