package mathematics.fourier;

import arrays.ArrayOperations;

import dv.DV;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

import mathematics.Maths;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

import org.jtransforms.fft.DoubleFFT_2D;
import org.jtransforms.fft.DoubleFFT_3D;

/**
 * Adapter over JTransforms complex FFTs. Every spectrum array interleaves real and imaginary parts
 * along the last axis, so element x of a row sits at index 2*x (real) and 2*x+1 (imaginary).
 * Width, Height and Depth hold complex sample counts, not raw array lengths.
 */
public class JTransformsComplex implements FastFourierTransform
{

	private DoubleFFT_2D fft2 = null;
	private DoubleFFT_3D fft3 = null;

	private int Width;
	private int Height;
	/**
	 * Depth is 0 after a 2D CreateObject and becomes -1 after Compute2D, so it only holds a real
	 * depth after a 3D create or Compute3D.
	 */
	private int Depth = 0;

	/**
	 * Dimensions used to build the cached fft2/fft3 plan. Compute2D and Compute3D compare against
	 * these to decide whether to rebuild the plan.
	 */
	private int lastWidth;
	private int lastHeight;
	private int lastDepth;


	public JTransformsComplex() { Width = Height = 0; }

	//--------------------------------------------------------------------------

	/**
	 * Creates an array that can contain the spectrum of a source image. w and h must be power of 2.
	 * The array must have dimensions 2 * w * h (because JTransforms uses 2 arrays in one to store real and imaginary parts).
	 */
	@Override
	public Object CreateObject(int w, int h)
	{
		if (Maths.isPowerOf2(w) && Maths.isPowerOf2(h))
		{
			Width = w; Height = h; Depth = 0;
			// Rows are h and each row holds 2*w doubles; for w=8, h=4 this gives double[4][16].
			return new double[ h ][ w << 1 ];
		}
		throw new IllegalArgumentException("Dimensions are not dyadic.");
	}

	/**
	 * Creates an array that can contain the spectrum of a source volume. w, h and d must be power of 2.
	 * The array must have dimensions 2 * w * h * d (because JTransforms uses 2 arrays in one to store real and imaginary parts).
	 */
	@Override
	public Object CreateObject(int w, int h, int d)
	{
		if (Maths.isPowerOf2(w) && Maths.isPowerOf2(h) && Maths.isPowerOf2(d))
		{
			Width = w; Height = h; Depth = d;
			return new double[ d ][ h ][ w << 1 ];
		}
		throw new IllegalArgumentException("Dimensions are not dyadic.");
	}

	/**
	 * Creates an array that can contain the spectrum of a source image. The dimensions of img are rounded up to powers of 2.
	 * The array has dimensions 2 * w * h with the rounded dimensions (because JTransforms uses 2 arrays in one to store real and imaginary parts).
	 */
	@Override
	public Object CreateObject(BufferedImage img)
	{
		// Rounds each side up, so a 300x200 image gets a 512x256 complex grid, stored as
		// double[256][1024].
		return CreateObject( Maths.NextPower2(img.getWidth()), Maths.NextPower2(img.getHeight()) );
	}

	/**
	 * Creates an array that can contain the spectrum of a source volume. The dimensions of dv are rounded up to powers of 2.
	 * The array has dimensions 2 * w * h * d with the rounded dimensions (because JTransforms uses 2 arrays in one to store real and imaginary parts).
	 */
	@Override
	public Object CreateObject(DV dv)
	{
		return CreateObject( Maths.NextPower2(dv.SizeX), Maths.NextPower2(dv.SizeY), Maths.NextPower2(dv.SizeZ) );
	}

	/**
	 * Creates an array that can contain the spectrum of a source image. The dimensions of img are rounded up to powers of 2.
	 * The array has dimensions 2 * w * h with the rounded dimensions (because JTransforms uses 2 arrays in one to store real and imaginary parts).
	 */
	@Override
	public Object CreateObject(double[][] img)
	{
		// Reads img[0], so an empty array fails here with an index exception.
		return CreateObject( Maths.NextPower2(img[0].length), Maths.NextPower2(img.length) );
	}

	//--------------------------------------------------------------------------

	/**
	 * Copies a source image with non necessarily dyadic dimensions into a newly created array with dyadic dimensions
	 * and returns it.
	 */
	@Override
	public Object Transform(final BufferedImage img)
	{
		// Built directly instead of through CreateObject, so Width and Height are left unchanged
		// by this overload.
		double[][] buffer = new double[Maths.NextPower2(img.getHeight())][Maths.NextPower2(img.getWidth()) << 1];
		Transform(img, (Object) buffer);
		return buffer;
	}

	/**
	 * Copies a source image with non necessarily dyadic dimensions into a previously created array (see
	 * Object CreateObject(BufferedImage img) for example).
	 */
	@Override
	public void Transform(final BufferedImage img, Object obj)
	{
		int bposx, bposy;
		int px, py;
		int ppos;

		double[][] buffer = (double[][])obj;

		int w = img.getWidth();
		int h = img.getHeight();

		// Only the shape is checked against img; the fields set by the last CreateObject are not
		// read here.
		if (areDimensionsCorrect(img, obj) == false)
		{
			throw new IllegalArgumentException("The last created Object had different dimensions.");
		}

		// Centers the image in the padded grid. The complex width is half the row length. Example:
		// grid 512, w=300 gives offset (512-300)>>1 = 106.
		bposx = ( ( buffer[0].length >> 1 ) - w ) >> 1;
		bposy = ( buffer.length - h ) >> 1;

		// Zeroes the padding and every imaginary slot, so the input is purely real.
		ArrayOperations.Fill( buffer, 0.0 );

		switch ( img.getType() )
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				// The raster is read as a packed w*h array with no scanline stride or offset, so
				// this assumes a contiguous raster; a subimage raster would read the wrong pixels.
				byte[] byteBuffer = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
				ppos = 0;
				for (py = 0; py < h; py++)
				{
					for (px = 0; px < w; px++)
					{
						// Masks with 0xff so bytes read as 0..255 instead of signed values.
						buffer[py + bposy][(px + bposx) << 1] = (byteBuffer[ppos] & 0xff);
						ppos++;
					}
				}
				byteBuffer = null;
			break;
			case BufferedImage.TYPE_USHORT_GRAY:
				short[] shortBuffer = ((DataBufferUShort)img.getRaster().getDataBuffer()).getData();
				ppos = 0;
				for (py = 0; py < h; py++)
				{
					for (px = 0; px < w; px++)
					{
						// Masks with 0xffff so 16-bit samples read as 0..65535.
						buffer[py + bposy][(px + bposx) << 1] = (shortBuffer[ppos] & 0xffff);
						ppos++;
					}
				}
				shortBuffer = null;
			break;
			default:
				throw new IllegalArgumentException( "Image type not supported." );
		}

		buffer = null;
	}

	/**
	 * Creates an array that can contain the spectrum of a source image and fills it.
	 */
	@Override
	public Object Transform(final double[][] img)
	{
		Object buffer = CreateObject( img );
		Transform(img, buffer);
		return buffer;
	}

	/**
	 * Copies a source image into a previously created array (see
	 * Object CreateObject(double[][] img) for example).
	 */
	@Override
	public void Transform(final double[][] img, Object obj)
	{
		int bposx, bposy;
		int px, py;

		double[][] buffer = (double[][])obj;

		int w = img[0].length;
		int h = img.length;

		// Rounds the centering offset down, like the BufferedImage and DV copies and the
		// read-back. Example: grid 8, w=5 gives 1. There is no dimension check in this overload.
		bposx = ( ( buffer[0].length >> 1 ) - w ) >> 1;
		bposy = ( buffer.length - h ) >> 1;

		ArrayOperations.Fill( buffer, 0.0 );

		for (py = 0; py < h; py++)
		{
			for (px = 0; px < w; px++)
			{
				buffer[py + bposy][(px + bposx) << 1] = img[py][px];
			}
		}

		buffer = null;
	}

	//--------------------------------------------------------------------------

	/**
	 * Copies a source image with non necessarily dyadic dimensions into a newly created array with dyadic dimensions
	 * and returns it.
	 */
	@Override
	public Object Transform(DV img)
	{
		Object buffer = CreateObject( img );
		Transform(img, buffer);
		return buffer;
	}

	/**
	 * Copies a source image with non necessarily dyadic dimensions into a previously created array (see
	 * Object CreateObject(DV img) for example).
	 */
	@Override
	public void Transform(final DV img, Object obj)
	{
		int bposx, bposy, bposz;
		int px, py, pz;
		int ppos;

		double[][][] buffer = (double[][][])obj;

		int w = img.SizeX;
		int h = img.SizeY;
		int d = img.SizeZ;

		if (areDimensionsCorrect(img, obj) == false)
		{
			throw new IllegalArgumentException("The last created Object had different dimensions.");
		}

		// Each axis is centered the same way as in 2D. The DV data is read as a flat x-fastest,
		// then y, then z array from buffer 0.
		bposx = ( ( buffer[0][0].length >> 1 ) - w ) >> 1;
		bposy = ( buffer[0].length - h ) >> 1;
		bposz = ( buffer.length - d ) >> 1;

		ArrayOperations.Fill( buffer, 0.0 );

		// DV types: 8 = byte, 16 = short, 32 = int, -32 = float, 64 = double
		switch ( img.Type )
		{
			case DV.TYPE_BYTE_GRAY:
				byte[] byteBuffer = img.getDataBufferByte( 0 );
				ppos = 0;
				for (pz = 0; pz < d; pz++)
					for (py = 0; py < h; py++)
						for (px = 0; px < w; px++)
						{
							buffer[pz + bposz][py + bposy][(px + bposx) << 1] = (byteBuffer[ppos] & 0xff);
							ppos++;
						}
				byteBuffer = null;
			break;
			case DV.TYPE_SHORT_GRAY:
				short[] shortBuffer = img.getDataBufferShort( 0 );
				ppos = 0;
				for (pz = 0; pz < d; pz++)
					for (py = 0; py < h; py++)
						for (px = 0; px < w; px++)
						{
							buffer[pz + bposz][py + bposy][(px + bposx) << 1] = (shortBuffer[ppos] & 0xffff);
							ppos++;
						}
				shortBuffer = null;
			break;
			case DV.TYPE_INT_GRAY:
				int[] intBuffer = img.getDataBufferInt( 0 );
				ppos = 0;
				for (pz = 0; pz < d; pz++)
					for (py = 0; py < h; py++)
						for (px = 0; px < w; px++)
						{
							buffer[pz + bposz][py + bposy][(px + bposx) << 1] = intBuffer[ppos];
							ppos++;
						}
				intBuffer = null;
			break;
			case DV.TYPE_FLOAT_GRAY:
				float[] floatBuffer = img.getDataBufferFloat( 0 );
				ppos = 0;
				for (pz = 0; pz < d; pz++)
					for (py = 0; py < h; py++)
						for (px = 0; px < w; px++)
						{
							buffer[pz + bposz][py + bposy][(px + bposx) << 1] = floatBuffer[ppos];
							ppos++;
						}
				floatBuffer = null;
			break;
			case DV.TYPE_DOUBLE_GRAY:
				double[] doubleBuffer = img.getDataBufferDouble( 0 );
				ppos = 0;
				for (pz = 0; pz < d; pz++)
					for (py = 0; py < h; py++)
						for (px = 0; px < w; px++)
						{
							buffer[pz + bposz][py + bposy][(px + bposx) << 1] = doubleBuffer[ppos];
							ppos++;
						}
				doubleBuffer = null;
			break;
			default:
				throw new IllegalArgumentException( "DV type not supported." );
		}

		buffer = null;
	}

	//--------------------------------------------------------------------------

	/**
	 * Copies a source structuring element into a newly created array with the same dimensions as the Image and frequency data and returns it.
	 */
	@Override
	public Object Transform(final StructuringElement se)
	{
		// Uses the dimensions left by the last CreateObject or Compute2D, so a 2D image must be
		// prepared first or the element goes into a grid of the wrong size.
		Object buffer = CreateObject( Width, Height );
		Transform(se, buffer);
		return buffer;
	}

	/**
	 * Copies a source structuring element into a previously created array (see
	 * Object CreateObject(int w, int h) for example).
	 */
	@Override
	public void Transform(final StructuringElement se, Object obj)
	{
		int px, py;

		double[][] buffer = (double[][])obj;

		int w = buffer[0].length;
		int h = buffer.length;
		// Compares against the fields, not a source image, so the buffer must match the last
		// created or computed size.
		if ( ( w >> 1 ) != Width || h != Height )
		{
			throw new IllegalArgumentException("The last created Object had different dimensions.");
		}

		// Offset of the element's center: the centered top-left corner plus half the element size.
		// Positions from getSE() are added to it, so they are treated as relative to the center.
		// Example: grid 16, size 5 gives ((16-5+1)>>1)+2 = 8, the grid middle.
		int bposx = ( ( ( buffer[0].length >> 1 ) - se.getSizeX() + 1 ) >> 1 ) + ( se.getSizeX() >> 1 );
		int bposy = ( ( buffer.length - se.getSizeY() + 1 ) >> 1 ) + ( se.getSizeY() >> 1 );

		CoordinatesWeighted[] positions = se.getSE();

		ArrayOperations.Fill( buffer, 0.0 );

		for (px = 0; px < positions.length; px++)
		{
			CoordinatesWeighted position = positions[px];
			py = position.Y;
			// Only the real part is written, with the position's Wd as its weight.
			buffer[bposy + py][(position.X + bposx) << 1] = position.Wd;
			position = null;
		}

		positions = null;
		buffer = null;
	}

	/**
	 * Copies a source structuring element into a newly created array with the same dimensions as the Image and frequency data and returns it.
	 */
	@Override
	public Object Transform(final StructuringElement3D se)
	{
		// Needs Depth > 0, so after Compute2D (Depth = -1) or a 2D CreateObject (Depth = 0) the
		// power-of-2 check rejects it.
		Object buffer = CreateObject( Width, Height, Depth );
		Transform(se, buffer);
		return buffer;
	}

	/**
	 * Copies a source structuring element into a previously created array (see
	 * Object CreateObject(int w, int h, int d) for example).
	 */
	@Override
	public void Transform(final StructuringElement3D se, Object obj)
	{
		int px, py, pz;

		double[][][] buffer = (double[][][])obj;

		if ( ( buffer[0][0].length >> 1 ) != Width || buffer[0].length != Height || buffer.length != Depth )
		{
			throw new IllegalArgumentException("The last created Object had different dimensions.");
		}

		int bposx = ( ( ( buffer[0][0].length >> 1 ) - se.getSizeX() + 1 ) >> 1 ) + ( se.getSizeX() >> 1 );
		int bposy = ( ( buffer[0].length - se.getSizeY() + 1 ) >> 1 ) + ( se.getSizeY() >> 1 );
		int bposz = ( ( buffer.length - se.getSizeZ() + 1 ) >> 1 ) + ( se.getSizeZ() >> 1 );

		CoordinatesWeighted[] positions = se.getSE();

		ArrayOperations.Fill( buffer, 0.0 );

		// Runs after positions was fetched, so the loop uses the array returned before this call.
		se.PreComputePositions( Width, Height );
		for (px = 0; px < positions.length; px++)
		{
			CoordinatesWeighted position = positions[px];
			py = position.Y;
			pz = position.Z;
			buffer[ bposz + pz ][ bposy + py ][ ( position.X + bposx ) << 1 ] = position.Wd;
			position = null;
		}

		positions = null;
		buffer = null;
	}

	//--------------------------------------------------------------------------

	/**
	 * From a spectrum array of double, this method updates the content of img,
	 * after an inverse Fourier transform.
	 * The parameter img must be created with dimensions smaller or
	 * equal to the destination array.
	 */
	@Override
	public void Transform(Object obj, BufferedImage img)
	{
		double[][] src = (double[][])obj;

		int w = img.getWidth();
		int h = img.getHeight();

		WritableRaster wr = img.getRaster();

		int bposx, bposy;

		// Must mirror the forward centering so the same pixels are read back. Values are rounded
		// with +0.5 and truncated, which rounds halves up only for non-negative values. The raster
		// then clamps or wraps according to its own type.
		bposx = ( ( src[0].length >> 1 ) - w ) >> 1;
		bposy = ( src.length - h ) >> 1;

		int px, py;
		for (py = 0; py < h; py++)
		{
			for (px = 0; px < w; px++)
			{
				wr.setSample(px, py, 0, (int)((src[py + bposy][(px + bposx) << 1]) + 0.5));
			}
		}

		wr = null;
		src = null;
	}

	/**
	 * From a spectrum array of doubles, this method updates the content of dv,
	 * after an inverse Fourier transform.
	 * Parameter dv must be created with dimensions smaller or
	 * equal to the destination array.
	 */
	@Override
	public void Transform(Object obj, DV dv)
	{
		int bposx, bposy, bposz;
		int px, py, pz;
		int ppos;

		double[][][] buffer = (double[][][])obj;

		int w = dv.SizeX;
		int h = dv.SizeY;
		int d = dv.SizeZ;

		bposx = ( ( buffer[0][0].length >> 1 ) - w ) >> 1;
		bposy = ( buffer[0].length - h ) >> 1;
		bposz = ( buffer.length - d ) >> 1;

		// DV types: 8 = byte, 16 = short, 32 = int, -32 = float, 64 = double
		switch ( dv.Type )
		{
			case DV.TYPE_BYTE_GRAY:
				byte[] byteBuffer = dv.getDataBufferByte( 0 );
				ppos = 0;
				for (pz = 0; pz < d; pz++)
					for (py = 0; py < h; py++)
						for (px = 0; px < w; px++)
						{
							// The cast to byte and short keeps only the low bits, so values out of
							// range wrap around instead of clamping.
							byteBuffer[ppos] = ((byte)(int)(buffer[pz + bposz][py + bposy][(px + bposx) << 1] + 0.5));
							ppos++;
						}
				byteBuffer = null;
			break;
			case DV.TYPE_SHORT_GRAY:
				short[] shortBuffer = dv.getDataBufferShort( 0 );
				ppos = 0;
				for (pz = 0; pz < d; pz++)
					for (py = 0; py < h; py++)
						for (px = 0; px < w; px++)
						{
							shortBuffer[ppos] = ((short)(int)(buffer[pz + bposz][py + bposy][(px + bposx) << 1] + 0.5));
							ppos++;
						}
				shortBuffer = null;
			break;
			case DV.TYPE_INT_GRAY:
				int[] intBuffer = dv.getDataBufferInt( 0 );
				ppos = 0;
				for (pz = 0; pz < d; pz++)
					for (py = 0; py < h; py++)
						for (px = 0; px < w; px++)
						{
							intBuffer[ppos] = ((int)(buffer[pz + bposz][py + bposy][(px + bposx) << 1] + 0.5));
							ppos++;
						}
				intBuffer = null;
			break;
			case DV.TYPE_FLOAT_GRAY:
				float[] floatBuffer = dv.getDataBufferFloat( 0 );
				ppos = 0;
				for (pz = 0; pz < d; pz++)
					for (py = 0; py < h; py++)
						for (px = 0; px < w; px++)
						{
							// Float and double outputs are copied without rounding.
							floatBuffer[ppos] = ((float)(buffer[pz + bposz][py + bposy][(px + bposx) << 1]));
							ppos++;
						}
				floatBuffer = null;
			break;
			case DV.TYPE_DOUBLE_GRAY:
				double[] doubleBuffer = dv.getDataBufferDouble( 0 );
				ppos = 0;
				for (pz = 0; pz < d; pz++)
					for (py = 0; py < h; py++)
						for (px = 0; px < w; px++)
						{
							doubleBuffer[ppos] = buffer[pz + bposz][py + bposy][(px + bposx) << 1];
							ppos++;
						}
				doubleBuffer = null;
			break;
			default:
				throw new IllegalArgumentException( "DV type not supported." );
		}

		buffer = null;
	}

	/**
	 * From a spectrum array of double, this method updates the content of img,
	 * after an inverse Fourier transform.
	 * The parameter img must be created with dimensions smaller or
	 * equal to the destination array.
	 */
	@Override
	public void Transform(Object obj, double[][] img)
	{
		double[][] src = (double[][])obj;

		int w = img[0].length;
		int h = img.length;

		int bposx, bposy;

		// Uses the same floor centering as the double[][] input copy, so the same samples are read
		// back.
		bposx = ( ( src[0].length >> 1 ) - w ) >> 1;
		bposy = ( src.length - h ) >> 1;

		int px, py;
		for (py = 0; py < h; py++)
		{
			for (px = 0; px < w; px++)
			{
				img[py][px] = src[py + bposy][(px + bposx) << 1];
			}
		}

		src = null;
	}

	//--------------------------------------------------------------------------

	/**
	 * Computes the fourier transform using arrays 2d sources of doubles.
	 * direction: -1 = forward, 1 = inverse (scaled).
	 */
	@Override
	public void Compute2D(Object obj, int direction, int nbCPU)
	{
		double[][] buffer = (double[][])obj;
		// The size comes from the buffer, and the plan is rebuilt when it differs from the last
		// plan or when the last plan was 3D.
		Width = buffer[0].length >> 1;
		Height = buffer.length;
		if ( ( fft2 == null ) || ( Width != lastWidth ) || ( Height != lastHeight ) || ( lastDepth != -1 ) )
		{
			fft2 = null;
			fft2 = new DoubleFFT_2D(Height, Width);
		}

		switch (direction)
		{
			case FFT.DIRECT:
				fft2.complexForward(buffer);
			break;
			case FFT.INVERSE:
				// The true flag makes JTransforms scale the inverse by 1/(W*H), so a forward then
				// inverse pass returns the original values.
				fft2.complexInverse(buffer, true);
			break;
			default:
				throw new IllegalArgumentException("Unknown direction.");
		}

		lastWidth = Width;
		lastHeight = Height;
		// Marks the state as 2D, so the next Compute3D always rebuilds fft3.
		lastDepth = Depth = -1;
		buffer = null;
	}

	/**
	 * Computes the fourier transform using arrays 3d sources of doubles.
	 * direction: -1 = forward, 1 = inverse (scaled).
	 */
	@Override
	public void Compute3D(Object obj, int direction, int nbCPU)
	{
		double[][][] buffer = (double[][][])obj;
		Width = buffer[0][0].length >> 1;
		Height = buffer[0].length;
		Depth = buffer.length;
		if ( ( fft3 == null ) || ( Width != lastWidth ) || ( Height != lastHeight ) || ( Depth != lastDepth ) )
		{
			fft3 = null;
			fft3 = new DoubleFFT_3D( Depth, Height, Width );
		}

		switch (direction)
		{
			case FFT.DIRECT:
				fft3.complexForward(buffer);
			break;
			case FFT.INVERSE:
				fft3.complexInverse(buffer, true);
			break;
			default:
				throw new IllegalArgumentException("Unknown direction.");
		}

		lastWidth = Width;
		lastHeight = Height;
		lastDepth = Depth;
		buffer = null;
	}

	//--------------------------------------------------------------------------

	@Override
	public void Multiply2D(Object objA, Object objB, Object objR)
	{
		double[][] srcA = (double[][])objA;
		double[][] srcB = (double[][])objB;
		double[][] dst = (double[][])objR;

		// Walks the raw interleaved length in steps of 2, one complex value per step. All three
		// arrays must share dst's shape, and dst may alias either source because both parts are
		// read before any write.
		int width = dst[0].length;
		int height = dst.length;

		int px, py;
		for (py = 0; py < height; py++)
		{
			for (px = 0; px < width; px+=2)
			{
				double img_r = srcA[py][px];
				double img_i = srcA[py][px+1];

				double mask_r = srcB[py][px];
				double mask_i = srcB[py][px+1];

				// Complex product (a+bi)(c+di) = (ac-bd) + (ad+bc)i. In the spatial domain this is
				// a circular convolution, not a correlation.
				dst[py][px] = img_r * mask_r - img_i * mask_i;
				dst[py][px+1] = img_r * mask_i + img_i * mask_r;

			}
		}

		dst = null;
		srcB = null;
		srcA = null;
	}

	@Override
	public void Multiply3D(Object objA, Object objB, Object objR)
	{
		double[][][] srcA = (double[][][])objA;
		double[][][] srcB = (double[][][])objB;
		double[][][] dst = (double[][][])objR;

		int width = dst[0][0].length;
		int height = dst[0].length;
		int depth = dst.length;

		int px, py, pz;
		for (pz = 0; pz < depth; pz++)
		{
			for (py = 0; py < height; py++)
			{
				for (px = 0; px < width; px+=2)
				{
					double img_r = srcA[pz][py][px];
					double img_i = srcA[pz][py][px+1];

					double mask_r = srcB[pz][py][px];
					double mask_i = srcB[pz][py][px+1];

					dst[pz][py][px] = img_r * mask_r - img_i * mask_i;
					dst[pz][py][px+1] = img_r * mask_i + img_i * mask_r;

				}
			}
		}

		dst = null;
		srcB = null;
		srcA = null;
	}

	//--------------------------------------------------------------------------

	/**
	 * Shifts the first to fourth quadrants from an image (2D or 3D) of doubles.
	 */
	@Override
	public void Shift(Object data)
	{
		if ( data instanceof double[][] )
			ToolsFFT.Shift((double[][])data);
		else if ( data instanceof double[][][] )
			ToolsFFT.Shift((double[][][])data);
		else
			throw new IllegalArgumentException( "The array is neither 2D nor 3D array of double." );
	}

	/**
	 * Tests if a shift is required at the end of the transforms.
	 */
	@Override
	public boolean ShiftRequired()
	{
		// Always true: the spectrum comes back with zero frequency at the corners, and Shift moves
		// the quadrants.
		return true;
	}

	//--------------------------------------------------------------------------

	/**
	 * Tests if an array has same spatial dimensions as a source image.
	 */
	@Override
	public boolean areDimensionsCorrect(BufferedImage img, Object obj)
	{
		try
		{
			double[][] objimg = (double[][])obj;
			// Compares the raw row length, which is twice the complex width. A null obj skips the
			// catch and throws.
			return ( ( objimg.length == Maths.NextPower2( img.getHeight() ) ) && ( objimg[0].length == Maths.NextPower2(img.getWidth()) << 1 ) );
		}
		catch (ClassCastException cce)
		{
			return false;
		}
	}

	/**
	 * Tests if an array has same spatial dimensions as a source image.
	 */
	@Override
	public boolean areDimensionsCorrect(DV img, Object obj)
	{
		try
		{
			double[][][] objimg = (double[][][])obj;
			return ( ( objimg.length == Maths.NextPower2( img.SizeZ ) ) && ( objimg[0].length == Maths.NextPower2(img.SizeY)) && ( objimg[0][0].length == Maths.NextPower2(img.SizeX) << 1 ) );
		}
		catch (ClassCastException cce)
		{
			return false;
		}
	}

	/**
	 * Tests if an array has same spatial dimensions as a source image.
	 */
	@Override
	public boolean areDimensionsCorrect(double[][] img, Object obj)
	{
		try
		{
			double[][] objimg = (double[][])obj;
			return ( ( objimg.length == Maths.NextPower2( img.length ) ) && ( objimg[0].length == Maths.NextPower2(img[0].length) << 1 ) );
		}
		catch (ClassCastException cce)
		{
			return false;
		}
	}

	@Override
	public FastFourierTransform Clone()
	{
		// Returns a fresh instance with no cached plans or dimensions, not a copy of this state.
		return new JTransformsComplex();
	}

}
