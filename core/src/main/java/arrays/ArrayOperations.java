package arrays;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import mathematics.primitives.pointsTiTi.Coordinates;

import utils.memory.Allocator;

public class ArrayOperations {

	/** 
	Fill a 2D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays.
	@param Tab 2D array to be initialized
	@param Value constant value to be used to fill the array.
	@see java.util.Arrays#fill(int[], int)
	*/
	public static void Fill(int[][] Tab, int Value){
		for(int [] Tab1: Tab) Arrays.fill(Tab1, Value);
	}
	
	/** Fill a 3D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(int[][][] Tab, int Value){
		for(int [][] Tab1: Tab) Fill(Tab1, Value);
	}

	/** Fill a 2D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(long[][] Tab, long Value){
		for(long [] Tab1: Tab) Arrays.fill(Tab1, Value);
	}
	/** Fill a 3D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(long[][][] Tab, long Value){
		for(long [][] Tab1: Tab) Fill(Tab1, Value);
	}

	/** Fill a 2D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(float[][] Tab, float Value){
		for(float [] Tab1: Tab) Arrays.fill(Tab1, Value);
	}
	/** Fill a 3D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(float[][][] Tab, float Value){
		for(float [][] Tab1: Tab) Fill(Tab1, Value);
	}

	/** Fill a 2D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(double[][] Tab, double Value){
		for(double [] Tab1: Tab) Arrays.fill(Tab1, Value);
	}
	/** Fill a 3D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(double[][][] Tab, double Value){
		for(double [][] Tab1: Tab) Fill(Tab1, Value);
	}

	/** Fill a 2D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(boolean[][] Tab, boolean Value){
		for(boolean [] Tab1: Tab) Arrays.fill(Tab1, Value);
	}
	/** Fill a 3D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(boolean[][][] Tab, boolean Value){
		for(boolean [][] Tab1: Tab) Fill(Tab1, Value);
	}

	/** Fill a 2D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(String[][] Tab, String Value){
		for(String [] Tab1: Tab) Arrays.fill(Tab1, Value);
	}
	/** Fill a 3D array with a constant value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(String[][][] Tab, String Value){
		for(String [][] Tab1: Tab) Fill(Tab1, Value);
	}

	/** 
	Fill a 2D array with a constant byte value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays.
	The VALUE is an integer to accept a range from 0 to 255
	*/
	public static void Fill(byte[][] Tab, int Value){
		for(byte [] Tab1: Tab) Arrays.fill(Tab1, (byte)Value);
	}

	/** Fill a 3D array with a constant byte value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(byte[][][] Tab, int Value){
		for(byte [][] Tab1: Tab) Fill(Tab1, (byte)Value);
	}

	/** Fill a 2D array with a constant short value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(short[][] Tab, int Value){
		for(short [] Tab1: Tab) Arrays.fill(Tab1, (short)Value);
	}

	/** Fill a 3D array with a constant short value. Alias for Arrays.fill() that does not exist for 2D and 3D arrays. */
	public static void Fill(short[][][] Tab, int Value){
		for(short [][] Tab1: Tab) Fill(Tab1, (short)Value);
	}

	/**
	 * Values 0..255 are stored as bytes, so those above 127 read back as negative in signed
	 * arithmetic.
	 */
	public static void FillRandomly(byte[] array) {
		for (int x = 0; x< array.length; x++) array[x] = (byte)(Math.random() * 256);
	}

	/**
	 * Values 0..65535 are stored as shorts; read them with &0xffff to recover the unsigned value.
	 */
	public static void FillRandomly(short[] array) {
		for (int x = 0; x< array.length; x++) array[x] = (short)(Math.random() * 65536);
	}

	/** 
	Fill an 1D int array with random values within int values.
	*/ 
	public static void FillRandomly(int[] array) {
		for (int x = 0; x < array.length; x++)
			array[x] = (int) (Math.random() < 0.5 ? Math.random() * Integer.MIN_VALUE : Math.random() * Integer.MAX_VALUE);
	}

	/** 
	Fill an 1D float array with random values between 0 and 1
	*/ 
	public static void FillRandomly(float[] array) {
		for (int x = 0; x < array.length; x++) array[x] = (float)Math.random();
	}

	/** 
	Fill an 1D double array with random values between 0 and 1
	*/ 
	public static void FillRandomly(double[] array) {
		for (int x = 0; x < array.length; x++) array[x] = Math.random();
	}

	/** 
	Fill an int array with random values between min and max.
	When min and max lie on the same side of 0, values are drawn between min and max.
	Otherwise each value is drawn either between min and 0 or between 0 and max, with equal chance.
	*/
	public static void FillRandomly(int[] array, int min, int max) {
		if(((min<0) && (max<=0)) || ((0<=min) && (0<max))) {
			final int size = max-min;
			for (int x = 0; x < array.length; x++) array[x] = (int)(Math.random()*size)+min;
		} else {
			for (int x = 0; x < array.length; x++) 
				array[x] = (int)(Math.random() < 0.5 ? Math.random() * min : Math.random() * max);
		}
	}

	/** Fill an 1D double array with random values between [min, max].*/
	public static void FillRandomly(double[] array, double min, double max) {
		if(((min<0) && (max<=0)) || ((0<=min) && (0<max))) {
			final double size = max-min;
			for (int x = 0; x < array.length; x++) array[x] = Math.random() * size + min;
		} else {
			for (int x = 0; x < array.length; x++) 
				array[x] =  Math.random() < 0.5 ? Math.random() * min : Math.random() * max; 
		}
	}

	/** Fill an 1D float array with random values between [min, max]. */
	public static void FillRandomly(float[] array, float min, float max) {
		// No split on sign here; the value is always random*(max-min)+min.
		final double size = max-min;
		for (int x = 0; x < array.length; x++) array[x] = (float)(Math.random() * size) + min;
	}

	/** 
	Fill an 1D byte array with random values between [min, max]. 
	*/ 
	public static void FillRandomly(byte[] array, int min, int max) {
		// The sum is cast to byte, so values above 127 are stored as their two's-complement bit
		// pattern.
		final double size = max-min;
		for (int x = 0; x < array.length; x++) array[x] = (byte)((int)(Math.random() * size) + min);
	}

	/** Fill an 1D short array with random values between [min, max]. */
	public static void FillRandomly(short[] array, int min, int max) {
		final double size = max-min;
		for (int x = 0; x < array.length; x++) array[x] = (short)((int)(Math.random() * size) + min);
	}

	/** 
	Fill an 1D byte array with Gaussian random values centred on 128 with standard deviation sd,
	clamped to [0, 255].
	*/ 
	public static void FillGaussianRandomly(byte[] array, double sd) {
		final Random random = new Random();
		double v;
		for (int x = 0; x < array.length; x++) {
			v = 128 + random.nextGaussian() * sd;
			if (v < 0) array[x] = 0;
			else if (255 < v) array[x] = (byte) 255;
			else array[x] = (byte) v;
		}
	}

	/** 
	Fill an 1D short array with Gaussian random values centred on 32768 with standard deviation sd,
	clamped to [0, 65535].
	*/ 
	public static void FillGaussianRandomly(short[] array, double sd) {
		final Random random = new Random();
		double v;
		for (int x = 0; x < array.length; x++) {
			v = 32768 + random.nextGaussian() * sd;
			if (v < 0) array[x] = 0; else
			if (65535 < v) array[x] = (short) 65535; else
				array[x] = (short) v;
		}
	}

	/** Fill an 1D int array with Gaussian random values centred on 0 with standard deviation sd. */
	public static void FillGaussianRandomly(int[] array, double sd) {
		final Random random = new Random();
		for (int x = 0; x < array.length; x++) {
			array[x] = (int) (random.nextGaussian() * sd);
		}
	}

	/** 
	Fill an 1D float array with Gaussian random values centred on 0 with standard deviation sd.
	*/ 
	public static void FillGaussianRandomly(float[] array, double sd) {
		final Random random = new Random();
		for (int x = 0; x < array.length; x++) {
			array[x] = (float) (random.nextGaussian() * sd);
		}
	}

	/** 
	Fill an 1D double array with Gaussian random values centred on 0 with standard deviation sd.
	*/ 
	public static void FillGaussianRandomly(double[] array, double sd) {
		final Random random = new Random();
		for (int x = 0; x < array.length; x++) {
			array[x] = (random.nextGaussian() * sd);
		}
	}

	/** Fill an 1D double array with an increasing number.*/ 
	public static void FillIncreasingly(double[] array) {
		for (int x = 0; x < array.length; x++) array[x] = x;
	}
	/** 
	Fill an 1D float array with an increasing number.
	*/ 
	public static void FillIncreasingly(float[] array) {
		for (int x = 0; x < array.length; x++) array[x] = x;
	}

	/**
	 * Indices wrap every 256, so element 256 gets 0 again.
	 */
	public static void FillIncreasingly(byte[] array) {
		for (int x = 0; x < array.length; x++) array[x] = (byte)x;
	}

	/**
	 * Indices wrap every 65536.
	 */
	public static void FillIncreasingly(short[] array) {
		for (int x = 0; x < array.length; x++) array[x] = (short)x;
	}

	public static void FillIncreasingly(int[] array) {
		for (int x = 0; x < array.length; x++) array[x] = x;
	}

	/** Draw the borders of a 2D array. The width is taken from the first row. */
	public static void DrawBorder(int[][] array, int Value){
		final int width = array[0].length - 1;
		final int height = array.length - 1;
		for(int y = 0; y <= height; y++) array[y][width] = Value;
		for(int y = 0; y <= height; y++) array[y][0] = Value;
		for(int x = 0; x <= width; x++) array[height][x] = Value;
		for(int x = 0; x <= width; x++) array[0][x] = Value;
	}

	/** Draw the borders of a 2D array. The width is taken from the first row. */
	public static void DrawBorder(double[][] array, double Value){
		final int width = array[0].length - 1;
		final int height = array.length - 1;
		for(int y = 0; y <= height; y++) array[y][width] = Value;
		for(int y = 0; y <= height; y++) array[y][0] = Value;
		for(int x = 0; x <= width; x++) array[height][x] = Value;
		for(int x = 0; x <= width; x++) array[0][x] = Value;
	}

	/**
	  * Affinage d'une image par une fonction affine
	  */
	public static void Stretch(int[][] tab, int min, int max) {
		final ArrayFeatures af = new ArrayFeatures();
		// recherche du min et du max de l'image
		final int OldLandMarkSup = af.Maximum(tab);
		final int OldLandMarkInf = af.Minimum(tab);
		// calcul des coefficiens de la fonction affine
		final double a = (OldLandMarkSup == OldLandMarkInf) ? 0 : (double)(max - min)/(OldLandMarkSup - OldLandMarkInf);
		final double b = min - a * OldLandMarkInf;
		// application de la fonction à chaque point
		final int height = tab.length;
		final int width = tab[0].length;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				tab[y][x] = (int)(a*tab[y][x] + b);
	}

	/**
	  * Affinage d'une image par une fonction affine
	  */
	public static void Stretch(int[][] tab, int[][] result, int min, int max) {
		final ArrayFeatures af = new ArrayFeatures();
		// recherche du min et du max de l'image
		final int OldLandMarkSup = af.Maximum(tab);
		final int OldLandMarkInf = af.Minimum(tab);
		// calcul des coefficiens de la fonction affine
		final double a = (OldLandMarkSup == OldLandMarkInf) ? 0 : (double)(max - min)/(OldLandMarkSup - OldLandMarkInf);
		final double b = min - a * OldLandMarkInf;
		// application de la fonction à chaque point
		final int height = tab.length;
		final int width = tab[0].length;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				result[y][x] = (int)(a*tab[y][x] + b); 
	}

	/**
	  * Affinage d'une image par une fonction affine
	  */
	public static void Stretch(double[][] tab, double min, double max) {
		final ArrayFeatures af = new ArrayFeatures();
		// recherche du min et du max de l'image
		final double OldLandMarkSup = af.Maximum(tab);
		final double OldLandMarkInf = af.Minimum(tab);
		// calcul des coefficiens de la fonction affine
		final double a = (OldLandMarkSup == OldLandMarkInf) ? 0 : (max - min) /(OldLandMarkSup - OldLandMarkInf);
		final double b = min - a * OldLandMarkInf;
		// application de la fonction à chaque point
		final int height = tab.length;
		final int width = tab[0].length;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				tab[y][x] = a*tab[y][x] + b; 
	}

	/**
	  * Affinage d'une image par une fonction affine
	  */
	public static void Stretch(double[][] tab, double[][] result, double min, double max) {
		final ArrayFeatures af = new ArrayFeatures();
		// recherche du min et du max de l'image
		final double OldLandMarkSup = af.Maximum(tab);
		final double OldLandMarkInf = af.Minimum(tab);
		// calcul des coefficiens de la fonction affine
		final double a = (OldLandMarkSup == OldLandMarkInf) ? 0 : (max - min) / (OldLandMarkSup - OldLandMarkInf);
		final double b = min - a * OldLandMarkInf;
		// application de la fonction à chaque point
		final int height = tab.length;
		final int width = tab[0].length;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				result[y][x] = a*tab[y][x] + b; 
	}

	/** Lut operation. */
	public static byte[] Lut(byte[] array, int[] lut) {
		Allocator allocator = Allocator.Instance();
		final byte[] result = allocator.newByteArray(array.length);
		allocator = null;
		Lut(array, lut, result);
		return result;
	}

	/** Lut operation. */
	public static void Lut(byte[] array, int[] lut, byte[] result) {
		if (array.length != result.length) throw new IllegalArgumentException("array.length != result.length.");
		for (int i = 0; i < array.length; i++) result[i] = (byte) lut[array[i]&0xff];
	}

	/** Lut operation. */
	public static short[] Lut(short[] array, int[] lut) {
		Allocator allocator = Allocator.Instance();
		final short[] result = allocator.newShortArray(array.length);
		allocator = null;
		Lut(array, lut, result);
		return result;
	}

	/** Lut operation. */
	public static void Lut(short[] array, int[] lut, short[] result) {
		if (array.length != result.length) throw new IllegalArgumentException("array.length != result.length.");
		for (int i = 0; i < array.length; i++) result[i] = (short) lut[array[i]&0xffff];
	}


	/** Lut operation. */
	public static int[] Lut(int[] array, int[] lut) {
		Allocator allocator = Allocator.Instance();
		final int[] result = allocator.newIntArray(array.length);
		allocator = null;
		Lut(array, lut, result);
		return result;
	}

	/** Lut operation. */
	public static void Lut(int[] array, int[] lut, int[] result) {
		if (array.length != result.length) throw new IllegalArgumentException("array.length != result.length.");
		for (int i = 0; i < array.length; i++) result[i] = lut[array[i]];
	}

	/** Reverse the order of the array values.*/
	public static void Reverse(int[] array, int first, int last) {
		int tmp,f,l;
		for (f=first, l=last-1; f<l; f++, l--) { tmp=array[f]; array[f]=array[l]; array[l]=tmp; }
	}

	/** Reverse the order of the array values.*/
	public static void Reverse(long[] array, int first, int last) {
		long tmp;
		int f,l;
		for (f=first, l=last-1; f<l; f++, l--) { tmp=array[f]; array[f]=array[l]; array[l]=tmp; }
	}

	/** Reverse the order of the array values.*/
	public static void Reverse(float[] array, int first, int last) {
		float tmp;
		int f,l;
		for (f=first, l=last-1; f<l; f++, l--) { tmp=array[f]; array[f]=array[l]; array[l]=tmp; }
	}

	/** Reverse the order of the array values.*/
	public static void Reverse(double[] array, int first, int last) {
		double tmp;
		int f,l;
		for (f=first, l=last-1; f<l; f++, l--) { tmp=array[f]; array[f]=array[l]; array[l]=tmp; }
	}

	/** Reverse the order of the array values.*/
	public static void Reverse(byte[] array, int first, int last) {
		byte tmp;
		int f,l;
		for (f=first, l=last-1; f<l; f++, l--) { tmp=array[f]; array[f]=array[l]; array[l]=tmp; }
	}

	/** Reverse the order of the array values.*/
	public static void Reverse(short[] array, int first, int last) {
		short tmp;
		int f,l;
		for (f=first, l=last-1; f<l; f++, l--) { tmp=array[f]; array[f]=array[l]; array[l]=tmp; }
	}


	/**
	 * The result has the shape of array1, from ArrayNew.Same.
	 */
	public static byte [] DifferencesUnsigned(byte [] array1, byte [] array2) {
		final byte [] result = ArrayNew.Same(array1);
		DifferencesUnsigned(array1, array2, result);
		return result;
	}

	/** Compute the absolute differences of two array with the unsigned notation. */
	public static void DifferencesUnsigned(byte [] array1, byte [] array2, byte [] result) {
		for (int x=0; x<result.length; x++) result[x] = (byte)(Math.abs((array1[x]&0xff) - (array2[x]&0xff)));
	}

	public static short [] DifferencesUnsigned(short [] array1, short [] array2) {
		final short [] result = ArrayNew.Same(array1);
		DifferencesUnsigned(array1, array2, result);
		return result;
	}

	/** Compute the absolute differences of two array with the unsigned notation. */
	public static void DifferencesUnsigned(short [] array1, short [] array2, short [] result) {
		for (int x=0; x<result.length; x++) result[x] = (short)(Math.abs((array1[x]&0xffff) - (array2[x]&0xffff)));
	}

	public static int [] Differences(int [] array1, int [] array2) {
		final int [] result = ArrayNew.Same(array1);
		Differences(array1, array2, result);
		return result;
	}

	/** Compute the absolute differences of two array. */
	public static void Differences(int [] array1, int [] array2, int [] result) {
		for (int x=0; x<result.length; x++) result[x] = Math.abs(array1[x] - array2[x]);
	}

	public static float [] Differences(float [] array1, float [] array2) {
		final float [] result = ArrayNew.Same(array1);
		Differences(array1, array2, result);
		return result;
	}

	/** Compute the absolute differences of two array. */
	public static void Differences(float [] array1, float [] array2, float [] result) {
		for (int x=0; x<result.length; x++) result[x] = Math.abs(array1[x] - array2[x]);
	}

	public static double [] Differences(double [] array1, double [] array2) {
		final double [] result = ArrayNew.Same(array1);
		Differences(array1, array2, result);
		return result;
	}

	/** Compute the absolute differences of two array. */
	public static void Differences(double [] array1, double [] array2, double [] result) {
		for (int x=0; x<result.length; x++) result[x] = Math.abs(array1[x] - array2[x]);
	}



	/**
	 * Shifts a run that starts at index 0 of both arrays; the rules are those of the positioned
	 * version below.
	 */
	public static void Shift(byte [] arrayin, byte [] arrayout, int length, int shift, byte borderValue) {
		Shift(arrayin, 0, arrayout, 0, length, shift, borderValue);
	}

	public static void Shift(short [] arrayin, short [] arrayout, int length, int shift, short borderValue) {
		Shift(arrayin, 0, arrayout, 0, length, shift, borderValue);
	}

	public static void Shift(int [] arrayin, int [] arrayout, int length, int shift, int borderValue) {
		Shift(arrayin, 0, arrayout, 0, length, shift, borderValue);
	}

	public static void Shift(float [] arrayin, float [] arrayout, int length, int shift, float borderValue) {
		Shift(arrayin, 0, arrayout, 0, length, shift, borderValue);
	}

	public static void Shift(double [] arrayin, double [] arrayout, int length, int shift, double borderValue) {
		Shift(arrayin, 0, arrayout, 0, length, shift, borderValue);
	}



	/**
	 * Copies length values starting at posin into arrayout starting at posout, moved by shift
	 * places. A positive shift fills the first shift output slots with borderValue and copies the
	 * first length-shift inputs after them. A negative shift reads from posin-shift and fills the
	 * last -shift output slots. With length 5 and shift 2: out = [b, b, in0, in1, in2]. |shift|
	 * must not exceed length, otherwise the fill range or the copy length turns negative and the
	 * call throws.
	 */
	public static void Shift(byte [] arrayin, int posin, byte [] arrayout, int posout, int length, int shift, byte borderValue) {
		if (shift == 0) System.arraycopy(arrayin, posin, arrayout, posout, length);
		else if (shift > 0) {
			Arrays.fill(arrayout, posout,   posout+shift,     	borderValue);
			System.arraycopy(arrayin, posin, arrayout, posout+shift,	length-shift);
		} else {
			Arrays.fill(arrayout, posout+length+shift, 	posout+length, 	borderValue);
			System.arraycopy(arrayin, posin-shift, arrayout, posout, 	length+shift);
		} 		
	}

	public static void Shift(short [] arrayin, int posin, short [] arrayout, int posout, int length, int shift, short borderValue) {
		if (shift == 0) System.arraycopy(arrayin, posin, arrayout, posout, length);
		else if (shift > 0) {
			Arrays.fill(arrayout, posout,   posout+shift,     	borderValue);
			System.arraycopy(arrayin, posin, arrayout, posout+shift,	length-shift);
		} else {
			Arrays.fill(arrayout, posout+length+shift, 	posout+length, 	borderValue);
			System.arraycopy(arrayin, posin-shift, arrayout, posout, 	length+shift);
		} 		
	}

	public static void Shift(int [] arrayin, int posin, int [] arrayout, int posout, int length, int shift, int borderValue) {
		if (shift == 0) System.arraycopy(arrayin, posin, arrayout, posout, length);
		else if (shift > 0) {
			Arrays.fill(arrayout, posout,   posout+shift,     	borderValue);
			System.arraycopy(arrayin, posin, arrayout, posout+shift,	length-shift);
		} else {
			Arrays.fill(arrayout, posout+length+shift, 	posout+length, 	borderValue);
			System.arraycopy(arrayin, posin-shift, arrayout, posout, 	length+shift);
		} 		
	}

	public static void Shift(float [] arrayin, int posin, float [] arrayout, int posout, int length, int shift, float borderValue) {
		if (shift == 0) System.arraycopy(arrayin, posin, arrayout, posout, length);
		else if (shift > 0) {
			Arrays.fill(arrayout, posout,   posout+shift,     	borderValue);
			System.arraycopy(arrayin, posin, arrayout, posout+shift,	length-shift);
		} else {
			Arrays.fill(arrayout, posout+length+shift, 	posout+length, 	borderValue);
			System.arraycopy(arrayin, posin-shift, arrayout, posout, 	length+shift);
		} 		
	}

	public static void Shift(double [] arrayin, int posin, double [] arrayout, int posout, int length, int shift, double borderValue) {
		if (shift == 0) System.arraycopy(arrayin, posin, arrayout, posout, length);
		else if (shift > 0) {
			Arrays.fill(arrayout, posout,   posout+shift,     	borderValue);
			System.arraycopy(arrayin, posin, arrayout, posout+shift,	length-shift);
		} else {
			Arrays.fill(arrayout, posout+length+shift, 	posout+length, 	borderValue);
			System.arraycopy(arrayin, posin-shift, arrayout, posout, 	length+shift);
		} 		
	}

	/**
	 * For each index, swaps its value with one at a random position from that index to the end
	 * (Fisher-Yates), so every permutation is equally likely. An empty array returns at once,
	 * since the loop never runs and nextInt is never called.
	 */
	public static void Shuffle(int[] array){
		final Random random = new Random();
		int pos;
		int value;
		for (int i=0; i<array.length; i++) {
			pos = i + random.nextInt(array.length - i);
			value = array[pos];
			array[pos] = array[i];
			array[i] = value;
		}
	}

	public static void Shuffle(float[] array){
		final Random random = new Random();
		int pos;
		float value;
		for (int i=0; i<array.length; i++) {
			pos = i + random.nextInt(array.length - i);
			value = array[pos];
			array[pos] = array[i];
			array[i] = value;
		}
	}

	public static void Shuffle(double[] array){
		final Random random = new Random();
		int pos;
		double value;
		for (int i=0; i<array.length; i++) {
			pos = i + random.nextInt(array.length - i);
			value = array[pos];
			array[pos] = array[i];
			array[i] = value;
		}
	}

	public static void Shuffle(byte[] array){
		final Random random = new Random();
		int pos;
		byte value;
		for (int i=0; i<array.length; i++) {
			pos = i + random.nextInt(array.length - i);
			value = array[pos];
			array[pos] = array[i];
			array[i] = value;
		}
	}

	public static void Shuffle(short[] array){
		final Random random = new Random();
		int pos;
		short value;
		for (int i=0; i<array.length; i++) {
			pos = i + random.nextInt(array.length - i);
			value = array[pos];
			array[pos] = array[i];
			array[i] = value;
		}
	}

	public static void Shuffle(File[] array){
		final Random random = new Random();
		int pos;
		File value;
		for (int i=0; i<array.length; i++) {
			pos = i + random.nextInt(array.length - i);
			value = array[pos];
			array[pos] = array[i];
			array[i] = value;
		}
	}

	/** Shuffle any array of Object. */
	public static void Shuffle(Object[] array){
		final Random random = new Random();
		int pos;
		Object value;
		for (int i=0; i<array.length; i++) {
			pos = i + random.nextInt(array.length - i);
			value = array[pos];
			array[pos] = array[i];
			array[i] = value;
		}
	}


	/** 
	Detect the external contour of a ROI by scanning the ROI pixels, for the pixels having the given label.
	Also detect the point at each borders. 
	*/
	public static List<Coordinates> Contour(byte[] array, int width, int height, boolean EightConnex, int label, int minx, int miny, int maxx, int maxy) {
		// w1 and h1 are the last valid column and row; pixels on them are added without reading
		// any neighbour, so no index leaves the array.
		final int w1 = width-1;
		final int h1 = height-1;
		// Neighbour offsets in the flat array: p2 is the pixel above, p6 below, and p1, p3, p5, p7
		// the four diagonals. With width 10, p1 is -11 and p5 is 11.
		int p0=-1, p1=-width-1, p2=-width, p3=-width+1, p4=1, p5=width+1, p6=width,p7=width-1;
		final List<Coordinates> result = new LinkedList<Coordinates>();
		for(int y=miny; y <= maxy; y++) {
			int x = minx;
			int pos=y*width+x;
			while(x <= maxx) {
				// Edge pixels are tested first, so the neighbour reads further down stay inside
				// the image.
				if ((array[pos]&0xff) == label) { // Si on est sur le point...	
					if ((x==0) || (y==0) || (x==w1) || (y==h1)) result.add(new Coordinates(x, y, 0, pos)); else
						// if a 4-neighbour is outside the object
						if (((0<x && (array[pos-1]		&0xff) != label) || (x<w1 && (array[pos+1]		&0xff) != label) || 
								(0<y && (array[pos+p2]	&0xff) != label) || (y<h1 && (array[pos+p6]	&0xff) != label))) result.add(new Coordinates(x, y, 0, pos));
						else
					if (!EightConnex && ((0<x && 0<y && (array[pos+p1]	&0xff) != label) || (x<w1 && 0<y && (array[pos+p3]	&0xff) != label) 
					|| (x<w1 && y<h1 && (array[pos+p5]	&0xff) != label) || (0<x && y<h1 && (array[pos+p7]	&0xff) != label))) 
						result.add(new Coordinates(x, y, 0, pos));
				}
				x++; pos++;
			} 
		}
		return result;
	}


	/** Detect the external contour of a ROI by scanning the ROI pixels, for the pixels having the given label.
	* Also detect the point at each borders. 
	*/
	public static List<Coordinates> Contour(short[] array, int width, int height, boolean EightConnex, int label, int minx, int miny, int maxx, int maxy) {
		final int w1=width-1, h1=height-1;
		int p0=-1, p1=-width-1, p2=-width, p3=-width+1, p4=+1, p5=width+1, p6=width, p7=width-1;
		final List<Coordinates> result = new LinkedList<Coordinates>();
		for(int y=miny; y <= maxy; y++) {
			int x = minx;
			int pos=y*width+x;
			while(x <= maxx) {
				if ((array[pos]&0xffff) == label) { 	// Si on est sur le point...	
					if ((x==0) || (y==0) || (x==w1) || (y==h1)) result.add(new Coordinates(x, y, 0, pos)); else
						if (((0<x && (array[pos-1]&0xffff) != label) || (x<w1 && (array[pos+1]&0xffff) != label) || 
								(0<y && (array[pos+p2]&0xffff) != label) || (y<h1 && (array[pos+p6]&0xffff) != label))) result.add(new Coordinates(x, y, 0, pos));
						else
					if (!EightConnex && ( (0<x && 0<y && (array[pos+p1]&0xffff) != label) || (x<w1 && 0<y && (array[pos+p3]&0xffff) != label) || (x<w1 && y<h1 && (array[pos+p5]&0xffff) != label) || (0<x && y<h1 && (array[pos+p7]&0xffff) != label))) 
						result.add(new Coordinates(x, y, 0, pos));
				}
				x++; pos++;
			} 
		}
		return result;
	}

	/** Detect the external contour of a ROI by scanning the ROI pixels, for the pixels having the given label.
	* Also detect the point at each borders.
	*/
	public static List<Coordinates> Contour(int[] array, int width, int height, boolean EightConnex, int label, int minx, int miny, int maxx, int maxy) {
		final int w1=width-1, h1=height-1;
		int p0=-1, p1=-width-1, p2=-width, p3=-width+1, p4=+1, p5=width+1, p6=width, p7=width-1;
		final List<Coordinates> result = new LinkedList<Coordinates>();
		for(int y=miny; y <= maxy; y++) {
			int x = minx;
			int pos=y*width+x;
			while(x <= maxx) {
				if (array[pos] == label) { // Si on est sur le point...	
					if ((x==0) || (y==0) || (x==w1) || (y==h1)) result.add(new Coordinates(x, y, 0, pos)); else
						if (((0<x && array[pos-1] != label) || (x<w1 && array[pos+1] != label) || 
								(0<y && array[pos+p2] != label) || (y<h1 && array[pos+p6] != label))) result.add(new Coordinates(x, y, 0, pos));
						else
					if (!EightConnex && ( (0<x && 0<y && array[pos+p1] != label) || (x<w1 && 0<y && array[pos+p3] != label) || (x<w1 && y<h1 && array[pos+p5] != label) || (0<x && y<h1 && array[pos+p7] != label) )) 
						result.add(new Coordinates(x, y, 0, pos));
				}
				x++; pos++;
			} 
		}
		return result;
	}


	/** Detect the external contour of a ROI by scanning the ROI pixels. Background pixels are 0.
	* Also detect the point at each borders. 
	*/
	public static List<Coordinates> Contour(byte[] array, int width, int height, boolean EightConnex, int minx, int miny, int maxx, int maxy) {
		final int w1=width-1, h1=height-1;
		int p0=-1, p1=-width-1, p2=-width, p3=-width+1, p4=+1, p5=width+1, p6=width, p7=width-1;
		final List<Coordinates> result = new LinkedList<Coordinates>();
		for(int y=miny; y <= maxy; y++) {
			int x = minx;
			int pos=y*width+x;
			while(x <= maxx) {
				if ((array[pos]&0xff) != 0) { 		// Si on est sur le point...	
					if ((x==0) || (y==0) || (x==w1) || (y==h1)) result.add(new Coordinates(x, y, 0, pos)); else
						if ((0<x && (array[pos-1]	&0xff) == 0) || (x<w1 && (array[pos+1]	&0xff) == 0) || 
						(0<y && (array[pos+p2]	&0xff) == 0) || (y<h1 && (array[pos+p6]	&0xff) == 0)) {
							// a 4-neighbour is background
							result.add(new Coordinates(x, y, 0, pos));
						} else
								if (!EightConnex && (
								(0<x && 0<y && (array[pos+p1]	&0xff) == 0) || 
								(x<w1 && 0<y && (array[pos+p3]	&0xff) == 0) || 
								(x<w1 && y<h1 && (array[pos+p5]	&0xff) == 0) || 
								(0<x && y<h1 && (array[pos+p7]	&0xff) == 0))) result.add(new Coordinates(x, y, 0, pos));
				}
				x++; pos++;
			} 
		}
		return result;
	}


	/** Detect the external contour of all objects (non-zero pixels) by scanning the ROI pixels. Background pixels are 0.
	* Also detect the point at each borders.
	*/ 
	public static List<Coordinates> Contour(short[] array, int width, int height, boolean EightConnex, int minx, int miny, int maxx, int maxy) {
		final int w1=width-1, h1=height-1;
		int p0=-1, p1=-width-1, p2=-width, p3=-width+1, p4=+1, p5=width+1, p6=width, p7=width-1;
		final List<Coordinates> result = new LinkedList<Coordinates>();
		for(int y=miny; y <= maxy; y++) {
			int x = minx;
			int pos=y*width+x;
			while(x <= maxx) {
				if ((array[pos]&0xffff) != 0) { 		// Si on est sur le point...	
					if ((x==0) || (y==0) || (x==w1) || (y==h1)) result.add(new Coordinates(x, y, 0, pos)); else
						if ((0<x && (array[pos-1]	&0xffff) == 0) || (x<w1 && (array[pos+1]	&0xffff) == 0) || 
						(0<y && (array[pos+p2]	&0xffff) == 0) || (y<h1 && (array[pos+p6]	&0xffff) == 0)) {
							// a 4-neighbour is background
							result.add(new Coordinates(x, y, 0, pos));
						} else
								if (!EightConnex && (
								(0<x && 0<y && (array[pos+p1]	&0xffff) == 0) || 
								(x<w1 && 0<y && (array[pos+p3]	&0xffff) == 0) || 
								(x<w1 && y<h1 && (array[pos+p5]	&0xffff) == 0) || 
								(0<x && y<h1 && (array[pos+p7]	&0xffff) == 0))) result.add(new Coordinates(x, y, 0, pos));
				}
				x++; pos++;
			} 
		}
		return result;
	}

	/** Detect the external contour of a ROI by scanning the ROI pixels. Background pixels are 0. */
	public static List<Coordinates> Contour(int[] array, int width, int height, boolean EightConnex, int minx, int miny, int maxx, int maxy) {
		final int w1=width-1, h1=height-1;
		int p0=-1, p1=-width-1, p2=-width, p3=-width+1, p4=+1, p5=width+1, p6=width, p7=width-1;
		final List<Coordinates> result = new LinkedList<Coordinates>();
		for(int y=miny; y <= maxy; y++) {
			int x = minx;
			int pos=y*width+x;
			while(x <= maxx) {
				if ((array[pos]) != 0) { 		// Si on est sur le point...	
					if ((x==0) || (y==0) || (x==w1) || (y==h1)) result.add(new Coordinates(x, y, 0, pos)); else
						if ((0<x && array[pos-1]	== 0) || (x<w1 && array[pos+1]	== 0) || 
						(0<y && array[pos+p2]	== 0) || (y<h1 && array[pos+p6]	== 0)) {
							// a 4-neighbour is background
							result.add(new Coordinates(x, y, 0, pos));
						} else
								if (!EightConnex && (
								(0<x && 0<y && array[pos+p1]	== 0) || 
								(x<w1 && 0<y && array[pos+p3]	== 0) || 
								(x<w1 && y<h1 && array[pos+p5]	== 0) || 
								(0<x && y<h1 && array[pos+p7]	== 0))) result.add(new Coordinates(x, y, 0, pos));
				}
				x++; pos++;
			} 
		}
		return result;
	}

}
