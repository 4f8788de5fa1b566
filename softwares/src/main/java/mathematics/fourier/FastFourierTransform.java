package mathematics.fourier;

import dv.DV;

import java.awt.image.BufferedImage;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
*Contract of a Fast Fourier Transform implementation (Butterfly, JTransformsComplex, JTransformsReal) used through FFT.<br>
*<br>
*The storage buffer (an <code>Object</code>) is created and read by the implementation only: callers create it, fill it
*from an image, a DV, a double array or a structuring element, transform it in place, multiply buffers, then copy it back.<br>
*Directions are <code>FFT.DIRECT</code> (-1) and <code>FFT.INVERSE</code> (1).<br>
*/
public interface FastFourierTransform
{
	/**
	 * Creates an empty storage buffer able to hold the spectrum of a Width x Height array.
	 */
	public Object CreateObject(int Width,int Height);
	
	/**
	 * Creates an empty storage buffer able to hold the spectrum of a Width x Height x Depth array.
	 */
	public Object CreateObject(int Width,int Height,int Depth);
	
	/**
	 * Creates an empty storage buffer with the dimensions required by the image.
	 */
	public Object CreateObject(BufferedImage src);
	
	/**
	 * Creates an empty storage buffer with the dimensions required by the DV.
	 */
	public Object CreateObject(DV dv);
	
	/**
	 * Creates an empty storage buffer with the dimensions required by the array (indexed [y][x]).
	 */
	public Object CreateObject(double[][] src);
	
	/**
	 * Creates a storage buffer and copies the image into it.
	 */
	public Object Transform(BufferedImage src);
	
	/**
	 * Copies the image into an existing storage buffer.
	 */
	public void Transform(BufferedImage src,Object dest);
	
	/**
	 * Creates a storage buffer and copies the array into it.
	 */
	public Object Transform(double[][] src);
	
	/**
	 * Copies the array into an existing storage buffer.
	 */
	public void Transform(double[][] src,Object dest);
	
	/**
	 * Creates a storage buffer and copies the DV into it.
	 */
	public Object Transform(DV src);
	
	/**
	 * Copies the DV into an existing storage buffer.
	 */
	public void Transform(DV src,Object dest);
	
	/**
	 * Creates a storage buffer and copies the weighted structuring element into it.
	 */
	public Object Transform(StructuringElement src);
	
	/**
	 * Copies the weighted structuring element into an existing storage buffer.
	 */
	public void Transform(StructuringElement src,Object dest);
	
	/**
	 * Creates a storage buffer and copies the weighted 3D structuring element into it.
	 */
	public Object Transform(StructuringElement3D src);
	
	/**
	 * Copies the weighted 3D structuring element into an existing storage buffer.
	 */
	public void Transform(StructuringElement3D src,Object dest);
	
	/**
	 * Copies the real part of the storage buffer back into the image, without the padding.
	 */
	public void Transform(Object src,BufferedImage dest);
	
	/**
	 * Copies the real part of the storage buffer back into the DV, without the padding.
	 */
	public void Transform(Object src,DV dest);
	
	/**
	 * Copies the real part of the storage buffer back into the array, without the padding.
	 */
	public void Transform(Object src,double[][] dest);
	
	/**
	 * Computes in place the 2D transform of the storage buffer in the given direction.
	 */
	public void Compute2D(Object src,int Direction,int nbCPU);
	
	/**
	 * Computes in place the 3D transform of the storage buffer in the given direction.
	 */
	public void Compute3D(Object src,int Direction,int nbCPU);
	
	/**
	 * Multiplies two 2D spectra element by element into dest.
	 */
	public void Multiply2D(Object src1,Object src2,Object dest);
	
	/**
	 * Multiplies two 3D spectra element by element into dest.
	 */
	public void Multiply3D(Object src1,Object src2,Object dest);
	
	/**
	 * Swaps the quadrants (octants) of the storage buffer.
	 */
	public void Shift(Object src);
	
	/**
	 * Tells whether the result of an inverse transform must be shifted before it is copied back.
	 */
	public boolean ShiftRequired();
	
	/**
	 * Tells whether the storage buffer has the dimensions required by the image.
	 */
	public boolean areDimensionsCorrect(BufferedImage src,Object dest);
	
	/**
	 * Tells whether the storage buffer has the dimensions required by the DV.
	 */
	public boolean areDimensionsCorrect(DV src,Object dest);
	
	/**
	 * Tells whether the storage buffer has the dimensions required by the array.
	 */
	public boolean areDimensionsCorrect(double[][] src,Object dest);
	
	/**
	 * Returns a new instance of the same implementation, independent of this one.
	 */
	public FastFourierTransform Clone();
}
