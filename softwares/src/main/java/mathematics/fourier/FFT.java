package mathematics.fourier;

import dv.DV;

import java.awt.image.BufferedImage;

/**
*This class allows to compute Fast Fourier Transform independently of the implementation. 
* (e.g.: You can use it with Butterfly or whatever implementation). You can also use your own code.<br>
* 
* <p>It allows to compute:</p>
* <ul>
* <li>2D Fourier Transform: for BufferedImage, double[][] and StructuringElement classes.</li>
* <li>3D Fourier Transform: for DV class.</li>
* </ul>
* 
* <p>It is not possible to perform weighted Fast Fourier Transform using that class.</p>
* 
* <p><i>Example, using Butterfly Fast Fourier Transform:</i></p>
* <quote>
* <pre><code>
* //Load an image... (greyscale or binary).
* BufferedImage			src=ImageFilter.Load();
* 
* //Allocate a new Fast Fourier Transform storage buffer (just for information, this "storage buffer" is unusable by the programmer).
* Butterfly					butterfly=new Butterfly();
* Object						buffer=butterfly.CreateObject(src);
* 
* //Compute a Fourier Transform on the image
* FFT						processor=new FFT(butterfly);
* processor.Compute(src,buffer,4);
* 
* //Perform some operations on the FFT Transformed image (or not...).
* 
* //Bring back the FFT Transformed image. No additionnal storage buffer allocation will happen.
* BufferedImage			result=new BufferedImage(src.getWidth(),src.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
* processor.Compute(buffer,result,4);
* </code></pre>
* </quote>
* 
*/
public class FFT
{
	/**
	 * DIRECT and INVERSE are the only directions accepted by Compute2D and Compute3D; INDIRECT has
	 * the same value as INVERSE.
	 */
	public static final int 				DIRECT=-1;
	public static final int					INDIRECT=1;
	public static final int 				INVERSE=1;
	
	public FastFourierTransform				fft=null;
	
	public FFT(FastFourierTransform FFT)
	{
		fft=FFT;
	}
	
	/** 
	* Returns the direct Fourier Transform of the BufferedImage.
	* @param src: original BufferedImage to transform.
	* @param nbCPU: the number of Threads allocated for transformation.
	* @return The Fourier Transform of src.
	*/
	public Object Compute(BufferedImage src,int nbCPU)
	{
		// The implementation allocates and fills a padded buffer, then the direct transform runs
		// on it in place.
		Object				data=fft.Transform(src);
		
		Compute2D(data,DIRECT,nbCPU);
		
		return data;
	}
	
	/** 
	* Computes the direct Fourier Transform of the BufferedImage.
	* <p><strong>Be warned</strong>: the previous data in the storage buffer is <strong>lost</strong>.</p> 
	* @param src: original BufferedImage to transform.
	* @param dest: storage buffer used to perform the transformation.
	* @param nbCPU: the number of Threads allocated for transformation.
	*/
	public void Compute(BufferedImage src,Object dest,int nbCPU)
	{
		fft.Transform(src,dest);
		
		Compute2D(dest,DIRECT,nbCPU);
	}
	
	/** 
	* Computes the direction (direct or inverse) Fourier Transform of an array (image or weighted element buffer).
	* <p><strong>Be warned</strong>: the original data in the array is <strong>lost</strong> and then replaced by a transformed storage buffer (created by the Fourier Transform).</p> 
	* @param src: original array of data.
	* @param Direction: Fourier Transform direction: <code>DIRECT</code> or <code>INVERSE</code>.
	* @param nbCPU: the number of Threads allocated for transformation.
	*/
	public void Compute2D(Object src,int Direction,int nbCPU)
	{
		// Rejects any other direction before it reaches the implementation, so implementations see
		// only DIRECT or INVERSE.
		switch(Direction)
		{
			case DIRECT:
			case INVERSE:
				fft.Compute2D(src,Direction,nbCPU);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown direction (see constants).");
		}
	}

	/** 
	* Computes the inverse Fourier Transform of the data stored in the storage buffer and writes the result into the image.
	* <p><strong>Be warned</strong>: the original data in the storage buffer is <strong>lost</strong> and then replaced by the inverse transform.</p> 
	* @param src: original storage buffer.
	* @param dest: the transformed image.
	* @param nbCPU: the number of Threads allocated for transformation.
	*/
	public void Compute(Object src,BufferedImage dest,int nbCPU)
	{
		// The inverse transform overwrites src in place, so the buffer no longer holds the
		// spectrum after this call.
		Compute2D(src,INVERSE,nbCPU);
	
		// The shift is applied after the inverse transform and before copying back, only for
		// implementations that ask for it.
		if(fft.ShiftRequired())
			fft.Shift(src);
		
		// Copies the buffer into the image and drops the padding added when the buffer was
		// created.
		fft.Transform(src,dest);
	}
	
	/** 
	* Computes the direct Fourier Transform of the DV and returns the result.
	* @param src: original DV to transform.
	* @param nbCPU: the number of Threads allocated for transformation.
	* @return The Fourier Transform of the DV.
	*/
	public Object Compute(DV src,int nbCPU)
	{
		// The 3D path relies on the implementation's Compute3D; with Butterfly it throws an Error.
		Object				data=fft.Transform(src);
		
		Compute3D(data,DIRECT,nbCPU);
		
		return data;
	}
	
	/** 
	* Computes the direct Fourier Transform of the DV.
	* <p><strong>Be warned</strong>: the previous data in the storage buffer is <strong>lost</strong>.</p> 
	* @param src: original DV to transform.
	* @param dest: storage buffer used to perform the transformation.
	* @param nbCPU: the number of Threads allocated for transformation.
	*/
	public void Compute(DV src,Object dest,int nbCPU)
	{
		fft.Transform(src,dest);
		
		Compute3D(dest,DIRECT,nbCPU);
	}
	
	/** 
	* Computes the direction (direct or inverse) 3D Fourier Transform of an array (image or weighted element buffer).
	* <p><strong>Be warned</strong>: the original data in the array is <strong>lost</strong> and then replaced by a transformed storage buffer (created by the Fourier Transform).</p> 
	* @param src: original array of data.
	* @param Direction: Fourier Transform direction: <code>DIRECT</code> or <code>INVERSE</code>.
	* @param nbCPU: the number of Threads allocated for transformation.
	*/
	public void Compute3D(Object src,int Direction,int nbCPU)
	{
		switch(Direction)
		{
			case DIRECT:
			case INVERSE:
				fft.Compute3D(src,Direction,nbCPU);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown direction (see constants).");
		}
	}

	/** 
	* Computes the inverse Fourier Transform of the data stored in the storage buffer and writes the result into the DV.
	* <p><strong>Be warned</strong>: the original data in the storage buffer is <strong>lost</strong> and then replaced by the inverse transform.</p> 
	* @param src: original storage buffer.
	* @param dest: the transformed DV.
	* @param nbCPU: the number of Threads allocated for transformation.
	*/
	public void Compute(Object src,DV dest,int nbCPU)
	{
		// As in the 2D case, the inverse runs in place, then the optional shift, then the copy
		// into the DV without padding.
		Compute3D(src,INVERSE,nbCPU);
	
		if(fft.ShiftRequired())
			fft.Shift(src);
		
		fft.Transform(src,dest);
	}
}
