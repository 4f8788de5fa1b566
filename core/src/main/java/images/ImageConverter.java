package images;

import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import images.colorSpace.HLS;
import images.colorSpace.HSB;
import images.colorSpace.HSV;
import images.colorSpace.Lab;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import utils.memory.Allocator;

/**
 * Class which allow to convert image to another format or type. Related to this class, it could be useful to look the BufferedImageTools.
 * @see BufferedImageTools
 * @see ImageNew
 */


public final class ImageConverter
{
	/** Conversion method: CIE 601 à 625 lignes - 50Hz / NTSC 1953 (US 525 lignes) */
	public static final int CIE601		= 0;
	/** Conversion method: CIE 709 HD YUV standard (ReC709). */
	public static final int CIE709		= 1;
	/** Conversion method: cheap approximation (R + 2G + B) / 4. */
	public static final int CHEAPGREEN	= 2;

	/** Tolerance used to compare color components. */
	private static final double Epsilon = 0.0001;

	/**
	 * Convert a boolean array to a BufferedImage of TYPE_BYTE_BINARY.
	 *
	 * @param source the boolean array.
	 * @return the binary TYPE_BYTE_BINARY BufferedImage.
	 */
	public static BufferedImage BooleanToBinaryImage(boolean[][] source)
	{
		final int		largeur	= source[0].length;
		final int		hauteur	= source.length;
		Allocator		allocator		= Allocator.Instance();
		BufferedImage	result			= allocator.newBufferedImage(largeur, hauteur, BufferedImage.TYPE_BYTE_BINARY);
		allocator = null;
		WritableRaster	wrr = result.getRaster();
		for(int y = 0; y < hauteur; y++)
		{
			for(int x = 0; x < largeur; x++)
			{
				// A TYPE_BYTE_BINARY band holds one bit. Writing 255 keeps only its low bit, which
				// is 1, so true ends up as 1 and false as 0.
				wrr.setSample(x, y, 0, source[y][x] ? 255 : 0);
			}
		}
		return result;
	}

	/**
	 * Convert a BufferedImage of type TYPE_BYTE_BINARY to a 2D byte array.
	 *
	 * @param source the TYPE_BYTE_BINARY BufferedImage.
	 * @return the byte array.
	 *
	 * @throws IllegalArgumentException when the source image TYPE is not TYPE_BYTE_BINARY.
	 */
	public static byte[][] BinaryImageToByte(BufferedImage source)
	{
		if(source.getType() != BufferedImage.TYPE_BYTE_BINARY)
			throw new IllegalArgumentException("TYPE_BYTE_BINARY required.");

		final int largeur = source.getWidth();
		final int hauteur = source.getHeight();
		final byte[][] resultat = new byte[hauteur][largeur];
		WritableRaster wr = source.getRaster();

		for(int y = 0; y < hauteur; y++)
		{
			for(int x = 0; x < largeur; x++)
			{
				// Binary samples are 0 or 1, so the cast does not lose information.
				resultat[y][x] = (byte)wr.getSample(x,y,0);
			}
		}
		wr = null;
		return resultat;
	}

	/**
	 * Convert a 1D byte array to a BufferedImage of TYPE_BYTE_GRAY.
	 *
	 * @param tab the byte array.
	 * @param width the width of the resulting image.
	 * @param height the height of the resulting image.
	 *
	 * @return the TYPE_BYTE_GRAY BufferedImage.
	 */
	public static BufferedImage ByteToImage(byte[] tab, int width, int height)
	{
		// The width * height product is int arithmetic and can overflow for very large dimensions,
		// so the check only holds for sizes within int range.
		if(width * height != tab.length)
			throw new IllegalArgumentException("Arguments incompatibles : " + tab.length + "!=" + width + "x"+height);
		Allocator allocator = Allocator.Instance();
		final BufferedImage result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		allocator = null;
		final WritableRaster wrr = result.getRaster();

		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
			{
				byte b = tab[y * width + x];
				// The raster expects an unsigned sample, so negative bytes are mapped back to
				// 128..255: -1 becomes 255. Passing b directly would write a negative sample.
				wrr.setSample(x, y, 0, (b < 0) ? 256 + b : b);
			}
		return result;
	}

	/**
	 * Convert a 2D byte array to a BufferedImage of TYPE_BYTE_BINARY.
	 *
	 * @param tab the byte array.
	 * @return the TYPE_BYTE_BINARY BufferedImage
	 */
	public static BufferedImage ByteToBinaryImage(byte[][] tab)
	{
		final int width = tab[0].length;
		final int height = tab.length;
		Allocator allocator = Allocator.Instance();
		final BufferedImage result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		allocator = null;
		final WritableRaster wrr = result.getRaster();

		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				wrr.setSample(x, y, 0, (tab[y][x] == 0) ? 0 : 1);
		return result;
	}

	/**
	 * Convert a 2D byte array to a BufferedImage of TYPE_BYTE_GRAY.
	 *
	 * @param tab the byte array.
	 * @return the TYPE_BYTE_GRAY BufferedImage
	 */
	public static BufferedImage ByteToImage(byte[][] tab)
	{
		final int width = tab[0].length;
		final int height = tab.length;
		Allocator allocator = Allocator.Instance();
		final BufferedImage result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		allocator = null;
		final WritableRaster wrr = result.getRaster();

		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
			{
				byte b = tab[y][x];
				// Same unsigned mapping as the 1D overload: byte -128 stores as 128.
				wrr.setSample(x, y, 0, (b < 0) ? 256 + b : b);
			}
		return result;
	}

	/**
	 * Convert a float array to a BufferedImage of TYPE_BYTE_GRAY or TYPE_USHORT_GRAY.
	 *
	 * @param tab the float array.
	 * @param width the width of the resulting image.
	 * @param height the height of the resulting image.
	 *
	 * @return the TYPE_BYTE_GRAY or TYPE_USHORT_GRAY BufferedImage
	 *
	 * @throws IllegalArgumentException when the float array max value is greatter than 65535.
	 * @throws IllegalArgumentException when tab.length != width * height.
	 *
	 * @see ImageConverter#FloatToImage(float[],BufferedImage)
	 */
	public static BufferedImage FloatToImage(float[] tab, int width, int height)
	{
		if(width * height != tab.length)
			throw new IllegalArgumentException("Arguments incompatibles : " + tab.length + "!=" + width + "x"+height);

		ArrayFeatures af = new ArrayFeatures();
		// The maximum picks the narrowest gray type that can hold the data. Negative values are
		// not checked and are left to ArrayConverter.
		double max = af.Maximum(tab);

		Allocator allocator = Allocator.Instance();
		BufferedImage result = null;
		if(max <= 255)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		else if(max <= 65535)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		else
			throw new IllegalArgumentException("Max value greatter than 65535.");

		allocator = null;
		af = null;
		ImageConverter.FloatToImage(tab,result);
		return result;
	}


	/**
	 * Convert a float array to a BufferedImage of type BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_CUSTOM
	 * with the DataBuffer.TYPE_FLOAT or BufferedImage.TYPE_USHORT_GRAY.

	 * @param tab the float array.
	 * @param result the resulting TYPE_BYTE_GRAY or TYPE_USHORT_GRAY BufferedImage.
	 *
	 * @throws IllegalArgumentException when this two-dimensional arrays have different dimensions
	 * @throws IllegalArgumentException when the result image type is neither TYPE_BYTE_GRAY or TYPE_USHORT_GRAY
	 */
	public static void FloatToImage(float[] tab, BufferedImage result)
	{
		final int width = result.getWidth();
		final int height = result.getHeight();
		if(width * height != tab.length)
			throw new IllegalArgumentException("Arguments incompatibles : " + tab.length + "!=" + width + "x"+height);
		switch(result.getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch(result.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_FLOAT:
						// For a float custom image the array is copied directly, with no range
						// conversion.
						System.arraycopy(tab, 0, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData(),0,tab.length);
						return;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
			case BufferedImage.TYPE_BYTE_GRAY:
				ArrayConverter.FloatToByte(tab,((DataBufferByte)result.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayConverter.FloatToShort(tab,((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
				break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	/**
	 * Convert a float array with values in [0,1] to an 8 bits gray level image.
	 *
	 * @param tab the normalized float array.
	 * @param width the width of the resulting image.
	 * @param height the height of the resulting image.
	 * @return 8 bits image
	 */
	public static BufferedImage FloatNormalizedToImage(float[] tab, int width, int height)
	{
		if(width * height != tab.length)
			throw new IllegalArgumentException("Arguments incompatibles : " + tab.length + "!=" + width + "x"+height);
		Allocator allocator = Allocator.Instance();
		final BufferedImage result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		allocator = null;
		final byte[] bb = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
		for(int x = 0; x < bb.length; x++)
			bb[x] = (byte)(tab[x] * 255 + 0.5f);
		return result;
	}

	// *************************************************************************************************
	// * BufferedImage conversion to array
	// *************************************************************************************************

	/**
	 * Convert a BufferedImage of type TYPE_BYTE_BINARY to a boolean array.
	 *
	 * @param source the TYPE_BYTE_BINARY BufferedImage.
	 * @return the resulting boolean array.
	 *
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_BINARY, TYPE_BYTE_GRAY or TYPE_USHORT_GRAY.
	 *
	 * @see ImageConverter#ImageToBoolean(BufferedImage,boolean[][])
	 */
	public static boolean[][] ImageToBoolean(BufferedImage source)
	{
		boolean[][] result = new boolean[source.getHeight()][source.getWidth()];
		ImageToBoolean(source,result);
		return result;
	}

	/**
	 * Convert a BufferedImage of type TYPE_BYTE_BINARY to a boolean array.

	 * @param source the TYPE_BYTE_BINARY BufferedImage.
	 * @param result the resulting boolean array.
	 *
	 * @throws IllegalArgumentException when this two-dimensional arrays have different dimensions
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_BYTE_BINARY.
	 */
	public static void ImageToBoolean(BufferedImage source, boolean[][] result)
	{
		// The result array is assumed rectangular and non-empty; only row 0 is checked against the
		// width.
		if((source.getWidth() != result[0].length) || (source.getHeight() !=result.length))
			throw new IllegalArgumentException("Image and array have different dimensions.");

		final int		largeur = source.getWidth();
		final int		hauteur = source.getHeight();
		WritableRaster	wr = source.getRaster();
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_BINARY:
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_USHORT_GRAY:
				for(int y = 0; y < hauteur; y++)
					for(int x = 0; x < largeur; x++)
						result[y][x] = (wr.getSample(x, y, 0) != 0);
				break;
			default:
				throw new IllegalArgumentException("Only gray level or binaries images supported.");
		}
		wr = null;
	}

	/**
	 * Convert a BufferedImage of type TYPE_3BYTE_BGR, TYPE_BYTE_BINARY or TYPE_BYTE_GRAY to an integer 1D array of sRGB values.
	 *
	 * @param source the BufferedImage.
	 * @return the resulting integer array.
	 *
	 * @throws IllegalArgumentException when the source image type is neither TYPE_3BYTE_BGR, TYPE_BYTE_BINARY or TYPE_BYTE_GRAY.
	 */
	public static int[] ImageToIntsRGB1D(BufferedImage source)
	{
		switch(source.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_BYTE_BINARY:
			case BufferedImage.TYPE_BYTE_GRAY:
				final int height = source.getHeight();
				final int width = source.getWidth();
				final int[] tab = new int[source.getWidth() * source.getHeight()];

				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						tab[y * width + x] = source.getRGB(x, y);
				return tab;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Convert a BufferedImage of type TYPE_BYTE_BINARY to a 2D integer array.
	 *
	 * @param source the TYPE_BYTE_BINARY BufferedImage.
	 * @return the resulting 2D integer array.
	 *
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_BINARY, TYPE_BYTE_GRAY or TYPE_USHORT_GRAY.
	 *
	 * @see ImageConverter#ImageToInt(BufferedImage,int[][])
	 */
	public static int[][] ImageToInt(BufferedImage source)
	{
		final int[][] tab = new int[source.getHeight()][source.getWidth()];
		ImageToInt(source,tab);
		return tab;
	}

	/**
	 * Convert a gray level or binary BufferedImage to a 2D integer array.

	 * @param source the BufferedImage to convert.
	 * @param Tab the resulting 2D integer array.
	 *
	 * @throws IllegalArgumentException when this two-dimensional arrays have different dimensions
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_BYTE_BINARY.
	 */
	public static void ImageToInt(BufferedImage source, int[][] Tab)
	{
		// The colour check rejects multi-band inputs before the type switch, so the default branch
		// only catches other single-band types.
		if(ImageTools.isColored(source))
			throw new IllegalArgumentException("Only gray level or binary images supported.");

		final int height = source.getHeight();
		final int width = source.getWidth();
		if((Tab.length != height) || (Tab[0].length != width))
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				byte[] bytebuffer = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				int                       pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (bytebuffer[pos++] & 0xff);
				bytebuffer = null;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				short[] shortbuffer = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				int                         pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (shortbuffer[pos++] & 0xffff);
				shortbuffer = null;
			} break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = source.getRaster();
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = wr.getSample(x, y, 0);
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}


	/**
	 * Convert a BufferedImage of type TYPE_BYTE_BINARY to a 2D float array.
	 *
	 * @param source the TYPE_BYTE_BINARY BufferedImage.
	 * @return the resulting 2D float array.
	 *
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_BINARY, TYPE_BYTE_GRAY or TYPE_USHORT_GRAY.
	 *
	 * @see ImageConverter#ImageToFloat(BufferedImage,float[][])
	 */
	public static float[][] ImageToFloat(BufferedImage source)
	{
		float[][] tab = new float[source.getHeight()][source.getWidth()];
		ImageToFloat(source,tab);
		return tab;
	}

	/**
	 * Convert a gray level or binary BufferedImage to a 2D float array.

	 * @param source the BufferedImage to convert.
	 * @param Tab the resulting 2D float array.
	 *
	 * @throws IllegalArgumentException when this two-dimensional arrays have different dimensions
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_BYTE_BINARY.
	 */
	public static void ImageToFloat(BufferedImage source, float[][] Tab)
	{
		if(ImageTools.isColored(source))
			throw new IllegalArgumentException("Only gray level or binary images supported.");

		final int height = source.getHeight();
		final int width = source.getWidth();
		if((Tab.length != height) || (Tab[0].length != width))
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				byte[] bytebuffer = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				int                       pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (bytebuffer[pos++] & 0xff);
				bytebuffer = null;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				short[] shortbuffer = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				int                         pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (shortbuffer[pos++] & 0xffff);
				shortbuffer = null;
			} break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = source.getRaster();
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = wr.getSample(x, y, 0);
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}

	/**
	 * Convert a BufferedImage of type TYPE_BYTE_BINARY to a 1D double array.
	 *
	 * @param source the TYPE_BYTE_BINARY BufferedImage.
	 * @return the resulting 1D double array.
	 *
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_BINARY, TYPE_BYTE_GRAY or TYPE_USHORT_GRAY.
	 *
	 * @see ImageConverter#ImageToDouble(BufferedImage,double[])
	 */
	public static double[] ImageToDouble1D(BufferedImage source)
	{
		double[] tab = new double[source.getWidth() * source.getHeight()];
		ImageToDouble(source,tab);
		return tab;
	}

	/**
	 * Convert a BufferedImage of type TYPE_BYTE_BINARY to a 2D double array.
	 *
	 * @param source the TYPE_BYTE_BINARY BufferedImage.
	 * @return the resulting 2D double array.
	 *
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_BINARY, TYPE_BYTE_GRAY or TYPE_USHORT_GRAY.
	 *
	 * @see ImageConverter#ImageToDouble(BufferedImage,double[][])
	 */
	public static double[][] ImageToDouble(BufferedImage source)
	{
		double[][] tab = new double[source.getHeight()][source.getWidth()];
		ImageToDouble(source,tab);
		return tab;
	}

	/**
	 * Unlike the 2D overload there is no colour check; unsupported types reach the default branch.
	 * The gray cases read the whole image buffer by flat index.
	 */
	public static void ImageToDouble(BufferedImage source, double[] Tab)
	{
		final int height = source.getHeight();
		final int width = source.getWidth();
		final int size = height * width;
		if(Tab.length != size)
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");

		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				byte[] bytebuffer = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				for(int pos = 0; pos < size; pos++)
					Tab[pos] = (bytebuffer[pos] & 0xff);
				bytebuffer = null;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				short[] shortbuffer = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				for(int pos = 0; pos < size; pos++)
					Tab[pos] = (shortbuffer[pos] & 0xffff);
				shortbuffer = null;
			} break;
			case BufferedImage.TYPE_BYTE_BINARY:
			{
				final WritableRaster wr = source.getRaster();
				int                  pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[pos++] = wr.getSample(x, y, 0);
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	/**
	 * Convert a gray level or binary BufferedImage to a 2D double array.
	 *
	 * @param source the BufferedImage to convert.
	 * @param Tab the resulting 2D double array.
	 *
	 * @throws IllegalArgumentException when this two-dimensional arrays have different dimensions
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_BYTE_BINARY.
	 */
	public static void ImageToDouble(BufferedImage source, double[][] Tab)
	{
		if(ImageTools.isColored(source))
			throw new IllegalArgumentException("Only gray level or binary images supported.");

		final int height = source.getHeight();
		final int width = source.getWidth();
		if((Tab.length != height) || (Tab[0].length != width))
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				byte[] bytebuffer = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				int                       pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (bytebuffer[pos++] & 0xff);
				bytebuffer = null;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				short[] shortbuffer = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				int                         pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (shortbuffer[pos++] & 0xffff);
				shortbuffer = null;
			} break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = source.getRaster();
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = wr.getSample(x, y, 0);
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	/**
	 * Convert a BufferedImage of type TYPE_BYTE_GRAY to a byte 2D array.
	 *
	 * @param source the TYPE_BYTE_GRAY BufferedImage.
	 * @return the resulting byte 2D array.
	 *
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_BINARY, TYPE_BYTE_GRAY or TYPE_USHORT_GRAY.
	 *
	 * @see #ImageToByte2D(BufferedImage,byte[][])
	 */
	public static byte[][] ImageToByte2D(BufferedImage source)
	{
		final byte[][] tab = new byte[source.getHeight()][source.getWidth()];
		ImageToByte2D(source,tab);
		return tab;
	}

	/**
	 * Convert a gray level or binary BufferedImage to a byte 2D array.

	 * @param source the BufferedImage to convert.
	 * @param Tab the resulting byte 2D array.
	 *
	 * @throws IllegalArgumentException when this two-dimensional arrays have different dimensions
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_BYTE_BINARY.
	 */
	public static void ImageToByte2D(BufferedImage source, byte[][] Tab)
	{
		if(ImageTools.isColored(source))
			throw new IllegalArgumentException("Only gray level or binary images supported.");

		final int height = source.getHeight();
		final int width = source.getWidth();
		if((Tab.length != height) || (Tab[0].length != width))
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				byte[] bytebuffer = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				int                       pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (bytebuffer[pos++]);
				bytebuffer = null;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				short[] shortbuffer = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				int                         pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (byte)(shortbuffer[pos++] & 0xffff);
				shortbuffer = null;
			} break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = source.getRaster();
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (byte)wr.getSample(x, y, 0);
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}

	/**
	 * Convert a BufferedImage of type TYPE_BYTE_GRAY to a short 2D array.
	 *
	 * @param source the TYPE_BYTE_GRAY BufferedImage.
	 * @return the resulting short 2D array.
	 *
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_BINARY, TYPE_BYTE_GRAY or TYPE_USHORT_GRAY.
	 *
	 * @see #ImageToShort2D(BufferedImage,short[][])
	 */
	public static short[][] ImageToShort2D(BufferedImage source)
	{
		final short[][] tab = new short[source.getHeight()][source.getWidth()];
		ImageToShort2D(source,tab);
		return tab;
	}

	/**
	 * Convert a gray level or binary BufferedImage to a short 2D array.

	 * @param source the BufferedImage to convert.
	 * @param Tab the resulting short 2D array.
	 *
	 * @throws IllegalArgumentException when this two-dimensional arrays have different dimensions
	 * @throws IllegalArgumentException when the source image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_BYTE_BINARY.
	 */
	public static void ImageToShort2D(BufferedImage source, short[][] Tab)
	{
		if(ImageTools.isColored(source))
			throw new IllegalArgumentException("Only gray level or binary images supported.");

		final int height = source.getHeight();
		final int width = source.getWidth();
		if((Tab.length != height) || (Tab[0].length != width))
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				byte[] bytebuffer = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				int                       pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (short)(bytebuffer[pos++] & 0xff);
				bytebuffer = null;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				short[] shortbuffer = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				int                         pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = shortbuffer[pos++];
				shortbuffer = null;
			} break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = source.getRaster();
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[y][x] = (short)wr.getSample(x, y, 0);
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}

	// *************************************************************************************************
	// * Array conversion to BufferedImage
	// *************************************************************************************************


	/**
	 * Convert a int array to a BufferedImage of type TYPE_BYTE_BINARY.
	 *
	 * @param tab the int array (0 => Black, else White).
	 * @return the resulting BufferedImage
	 *
	 * @see #IntToBinaryImage(int[][],BufferedImage)
	 */
	public static BufferedImage IntToBinaryImage(int[][] tab)
	{
		BufferedImage result = new BufferedImage(tab[0].length,tab.length,BufferedImage.TYPE_BYTE_BINARY);
		IntToBinaryImage(tab,result);
		return result;
	}


	/**
	 * Convert a int array to a BufferedImage of type TYPE_BYTE_BINARY.
	 *
	 * @param tab the int array (0 => Black, else White).
	 * @param image the resulting BufferedImage of type TYPE_BYTE_BINARY.
	 */
	public static void IntToBinaryImage(int[][] tab, BufferedImage image)
	{
		final int width = tab[0].length;
		final int height = tab.length;
		if((height != image.getHeight()) || (width != image.getWidth()))
			throw new IllegalArgumentException("Image and array have different dimensions.");

		final WritableRaster wrr = image.getRaster();
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				wrr.setSample(x, y, 0, (tab[y][x] == 0) ? 0 : 1);
	}

	/**
	 * Convert a integer 2D array to an BufferedImage of type BufferedImage.TYPE_3BYTE_BGR.
	 *
	 * @param tab the 2D integer array.
	 * @return the resulting TYPE_3BYTE_BGR image
	 *
	 * @throws IllegalArgumentException when tab maximum greatter than 255.
	 *
	 * @see ImageConverter#IntToImageRGB(int[][],BufferedImage)
	 */
	public static BufferedImage IntToImageRGB(int[][] tab)
	{
		Allocator allocator = Allocator.Instance();
		BufferedImage result = null;

		ArrayFeatures af = new ArrayFeatures();
		// The maximum is checked so that setSample below never receives a value above 255.
		// Negative values are not checked.
		int max = af.Maximum(tab);
		af = null;

		if(max <= 255)
		{
			result = allocator.newBufferedImage(tab[0].length, tab.length, BufferedImage.TYPE_3BYTE_BGR);
			allocator = null;
			IntToImageRGB(tab, result);
		}
		else
			throw new IllegalArgumentException("MaxValue(array) > 255.");

		return result;
	}

	/**
	 * Convert a integer 2D array to a BufferedImage of type BufferedImage.TYPE_3BYTE_BGR or TYPE_4BYTE_ABGR.
	 * Every channel receives the array value.
	 *
	 * @param tab the 2D integer array.
	 * @param result the resulting TYPE_3BYTE_BGR or TYPE_4BYTE_ABGR BufferedImage.
	 */
	public static void IntToImageRGB(int[][] tab, BufferedImage result)
	{
		switch(result.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			{
				final int height = tab.length;
				final int width = tab[0].length;
				if((result.getHeight() != height) || (result.getWidth() != width))
					throw new IllegalArgumentException("Array and image have different dimensions.");
				final WritableRaster wrr = result.getRaster();
				final int channel = wrr.getNumBands();
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						for(int c = 0; c < channel; c++)
							wrr.setSample(x, y, c, tab[y][x]);

			} break;
			default:
				throw new IllegalArgumentException("Image type not supported.");

		}
	}


	// *************************************************************************************************
	// * Conversion between types
	// *************************************************************************************************

	/**
	 * Convert a gray level 16 bits BufferedImage to an 8 bits one.
	 * If scaling, the maximum gray 65535 value will be represent by 255.
	 * If no scaling, only the low 8 bits of each gray level are kept.
	 *
	 * @param ushort gray level 16 bits BufferedImage.
	 * @param scale if <tt>true</tt> the image is scaled (divide by 256) else no scaling (and/or 255)
	 * @return 8 bits BufferedImage BufferedImage
	 *
	 * @see ImageConverter#UShortGrayToGray(BufferedImage,boolean,BufferedImage)
	 * @see Scaling#ToByte(BufferedImage)
	 * @see Scaling#ToShort(BufferedImage)
	 * @see Scaling#ToLimits(BufferedImage,int,int)
	 */
	public static BufferedImage UShortGrayToGray(BufferedImage ushort, boolean scale)
	{
		final BufferedImage gray = ImageNew.Same(ushort, BufferedImage.TYPE_BYTE_GRAY);
		UShortGrayToGray(ushort,scale,gray);
		return gray;
	}

	/**
	 * Convert a gray level 16 bits BufferedImage to an 8 bits one.
	 * If scaling, the maximum gray 65535 value will be represent by 255.
	 * If no scaling, only the low 8 bits of each gray level are kept.
	 *
	 * @param ushort input gray level 16 bits BufferedImage.
	 * @param gray output 8 bits BufferedImage
	 * @param scale if <tt>true</tt> the image is scaled (divide by 256) else no scaling (and/or 255)
	 *
	 * @see Scaling#ToByte(BufferedImage)
	 * @see Scaling#ToShort(BufferedImage)
	 * @see Scaling#ToLimits(BufferedImage,int,int)
	 *
	 * @throws IllegalArgumentException when the input is not TYPE_USHORT_GRAY or the output is not TYPE_BYTE_GRAY.
	 */
	public static void UShortGrayToGray(BufferedImage ushort, boolean scale, BufferedImage gray)
	{
		if(ushort.getType() != BufferedImage.TYPE_USHORT_GRAY)
			throw new IllegalArgumentException("Input/ushort must be TYPE_USHORT_GRAY.");
		if(gray.getType() != BufferedImage.TYPE_BYTE_GRAY)
			throw new IllegalArgumentException("Output/gray must be TYPE_BYTE_GRAY.");

		byte[] bytebuffer = ((DataBufferByte)gray.getRaster().getDataBuffer()).getData();
		short[] shortbuffer = ((DataBufferUShort)ushort.getRaster().getDataBuffer()).getData();
		if(scale)
			for(int i = 0; i < bytebuffer.length; i++)
				bytebuffer[i] = (byte)((shortbuffer[i] & 0xffff) >> 8);
		else
			for(int i = 0; i < bytebuffer.length; i++)
				bytebuffer[i] = (byte)(shortbuffer[i] & 0xffff);
		bytebuffer = null;
		shortbuffer = null;
	}

	/**
	 * Convert a gray level 16 bits BufferedImage to a binary one.
	 * Each non zero pixels are converted to 1.
	 *
	 * @param ushort gray level 16 bits BufferedImage.
	 *
	 * @return a binary image.
	 *
	 * @throws IllegalArgumentException when source image TYPE is not TYPE_USHORT_GRAY
	 * @see ImageConverter#BinaryToUShortGray(BufferedImage)
	 */
	public static BufferedImage UShortGrayToBinary(BufferedImage ushort)
	{
		if(ushort.getType() != BufferedImage.TYPE_USHORT_GRAY)
			throw new IllegalArgumentException("Only TYPE_USHORT_GRAY supported.");

		final BufferedImage gray = ImageNew.Same(ushort, BufferedImage.TYPE_BYTE_BINARY);
		WritableRaster raster = gray.getRaster();
		short[] shortbuffer = ((DataBufferUShort)ushort.getRaster().getDataBuffer()).getData();
		int pos = 0;
		for(int y = 0; y < ushort.getHeight(); y++)
			for(int x = 0; x < ushort.getWidth(); x++)
				raster.setSample(x,y,0,shortbuffer[pos++] == 0 ? 0 : 1);

		shortbuffer = null;
		raster = null;
		return gray;
	}

	/**
	 * Convert a binary image to a 8 bits gray level.
	 *
	 * @param source the binary input image.
	 * @return gray the 8 bits gray level ouput.
	 *
	 * @see ImageConverter#BinaryToGray(BufferedImage,BufferedImage)
	 */
	public static BufferedImage BinaryToGray(BufferedImage source)
	{
		Allocator allocator = Allocator.Instance();
		final BufferedImage result = allocator.newBufferedImage(source.getWidth(),source.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
		allocator = null;
		BinaryToGray(source,result);
		return result;
	}

	/**
	 * Convert a binary image to a 16 bits gray level.
	 *
	 * @param source the binary input image.
	 * @return gray the 16 bits gray level ouput.
	 *
	 * @see ImageConverter#BinaryToGray(BufferedImage,BufferedImage)
	 */
	public static BufferedImage BinaryToUShortGray(BufferedImage source)
	{
		Allocator allocator = Allocator.Instance();
		final BufferedImage result = allocator.newBufferedImage(source.getWidth(),source.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
		allocator = null;
		BinaryToGray(source,result);
		return result;
	}


	/**
	 * Convert a binary image to a 8 bits or a 16 bits gray level.
	 *
	 * @param source the binary input image.
	 * @param result is the result image. Must be of type TYPE_BYTE_GRAY or TYPE_USHORT_GRAY
	 * @return the result image.
	 *
	 * @throws IllegalArgumentException when the source image type is not BufferedImage.TYPE_BYTE_BINARY.
	 * @throws IllegalArgumentException when source and result images have different dimensions.
	 * @throws IllegalArgumentException when the result image type is not TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY.
	 */
	public static BufferedImage BinaryToGray(BufferedImage source, BufferedImage result)
	{
		if(source.getType() != BufferedImage.TYPE_BYTE_BINARY)
			throw new IllegalArgumentException("TYPE_BYTE_BINARY required for the source image.");
		// The Compare call writes the chosen value per pixel depending on whether the binary
		// sample equals 0; the exact meaning of the value pair belongs to ImageComparator.
		if(!ImageTools.areDimensionsEqual(source, result))
			throw new IllegalArgumentException("Images have different dimensions.");

		switch(result.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				ImageComparator.Compare(source, "==", 0, 0,255,result);
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				ImageComparator.Compare(source, "==", 0, 0,65535,result);
			} break;
			default:
				throw new IllegalArgumentException("Result image type not supported.");
		}
		return result;
	}

	/**
	 * Convert a binary image to a BGR colored one. Binary images have only one band.
	 *
	 * @param source the binary image.
	 * @return the colored TYPE_3BYTE_BGR image.
	 *
	 * @see #BinaryToColor(BufferedImage,BufferedImage)
	 */
	public static BufferedImage BinaryToColor(BufferedImage source)
	{
		BufferedImage result = ImageNew.Same(source, BufferedImage.TYPE_3BYTE_BGR);
		BinaryToColor(source,result);
		return result;
	}

	/**
	 * Convert a binary image to a RGB colored one. Binary images have only one band.
	 *
	 * @param source the binary image, must be of type BufferedImage.TYPE_BYTE_BINARY.
	 * @param result the resulting colored image, must a RGB image (TYPE_3BYTE_BGR, TYPE_INT_RGB,...)
	 *
	 * @throws IllegalArgumentException when source is not of type BufferedImage.TYPE_BYTE_BINARY.
	 * @throws IllegalArgumentException when result is not a RGB image.
	 */
	public static void BinaryToColor(BufferedImage source,BufferedImage result)
	{
		if(source.getType() != BufferedImage.TYPE_BYTE_BINARY)
			throw new IllegalArgumentException("TYPE_BYTE_BINARY required.");
		if(!ImageTools.isColored(result))
			throw new IllegalArgumentException("Result image is not colored.");

		final int		largeur = source.getWidth();
		final int		hauteur = source.getHeight();
		WritableRaster	wr = source.getRaster();
		WritableRaster wrr = result.getRaster();

		int channel = wrr.getNumBands();
		for(int y = 0; y < hauteur; y++)
		{
			for(int x = 0; x < largeur; x++)
			{
				// Only a sample of exactly 1 is white; every other value writes 0 to each band.
				if(wr.getSample(x, y, 0) == 1)
					for(int i = 0; i < channel; i++)
						wrr.setSample(x, y, i, 255);
				else
					for(int i = 0; i < channel; i++)
						wrr.setSample(x, y, i, 0 );
			}
		}
		wrr = null;
		wr = null;
	}

	// *************************************************************************************************
	// * Miscellaneous
	// *************************************************************************************************

	/**
	 * sRGB (32 bits) to RGB array RGB[0] = Red RGB[1] = Green RGB[2] = Blue.
	 *
	 * @param Color an int-coded RGB color.
	 * @return an int array containing the red, green and blue components.
	 *
	 * @see java.awt.Color
	 */
	public static int[] sRGB_To_RGB(int Color)
	{
		return new int[]{
			(Color & 0x00FF0000) >> 0x10,
			(Color & 0x0000FF00) >> 0x08,
			(Color & 0x000000FF)
		};
	}

	/**
	 * sRGB (32 bits) to BGR array BGR[0] = Blue BGR[1] = Green BGR[2] = Red.
	 *
	 * @param Color an int-coded RGB color.
	 * @return an int array containing the blue, green and red components.
	 *
	 * @see java.awt.Color
	 */
	public static int[] sRGB_To_BGR(int Color)
	{
		return new int[]{
			(Color & 0x000000FF),
			(Color & 0x0000FF00) >> 0x08,
			(Color & 0x00FF0000) >> 0x10
		};
	}

	/**
	 * Convert the int-coded value to an RGB 32 bits one.
	 *
	 * @param Color int value coded on 8 bits.
	 * @return the int coded RGB equivalent.
	 *
	 * @see java.awt.Color
	 */
	public static int Int_To_sRGB(int Color)
	{
		// Color is not masked. Values above 255 spill into neighbouring bytes: 256 << 16 reaches
		// the alpha byte and shifts green into red. Only 0..255 gives a clean gray with alpha
		// 0xFF.
		return 0xFF000000 | (Color << 16) | (Color << 8) | Color;
	}

	/**
	 * Convert a 24 bits RGB color image into gray levels. The three components are 8 bits encoded.
	 *
	 * @param R the red component.
	 * @param G the green component.
	 * @param B the blue component.
	 * @param Recommandation the recommendation to use for the conversion.
	 * @return the grey level int-coded.
	 *
	 * @see ImageConverter#RGB_To_GrayLevel(double,double,double,int)
	 * @see ImageConverter#CIE601
	 * @see ImageConverter#CIE709
	 * @see ImageConverter#CHEAPGREEN
	 */
	public static int Rgb_To_GrayLevel(int R, int G, int B, int Recommandation)
	{
		switch(Recommandation)
		{
			case CIE601:
				// The + 0.5 rounds to the nearest integer. For R=G=B=255 the result is 255
				// exactly, because the weights sum to 1.
				return (int)(0.299 * R + 0.587 * G + 0.114 * B + 0.5);
			case CIE709:
				return (int)(0.2125 * R + 0.7154 * G + 0.0721 * B + 0.5);
			case CHEAPGREEN:
				// G << 1 doubles green and >> 2 divides by four, truncating: (1 + 2*1 + 1) >> 2 =
				// 1, and (1 + 0 + 0) >> 2 = 0.
				return (R + (G << 1) + B) >> 2;
			default:
				throw new IllegalArgumentException("Default: unknow recommandation : " + Recommandation);
		}
	}

	/**
	 * Convert a 24 bits RGB color image into gray levels. The three components are 8 bits encoded.
	 *
	 * @param R the red component.
	 * @param G the green component.
	 * @param B the blue component.
	 * @param Recommandation the recommendation to use for the conversion.
	 * @return the grey level.
	 *
	 * @see ImageConverter#Rgb_To_GrayLevel(int,int,int,int)
	 * @see ImageConverter#CIE601
	 * @see ImageConverter#CIE709
	 * @see ImageConverter#CHEAPGREEN
	 */
	public static double RGB_To_GrayLevel(double R, double G, double B, int Recommandation)
	{
		switch(Recommandation)
		{
			case CIE601:
				return 0.299 * R + 0.587 * G + 0.114 * B;
			case CIE709:
				return 0.2125 * R + 0.7154 * G + 0.0721 * B;
			case CHEAPGREEN:
				// The double form does not truncate, unlike the int overload. (1 + 0 + 0) / 4
				// gives 0.25 here where the int version gives 0.
				return (R + (G * 2) + B) / 4;
			default:
				throw new IllegalArgumentException("Default: unknow recommandation : " + Recommandation);
		}
	}

	/**
	 * Convert a RGB/BGR image to a binary one (TYPE_BYTE_BINARY).
	 *
	 * @param	RGB the RGB/BGR image to convert.
	 * @return	the binary image.
	 *
	 * @see ImageConverter#RGB_To_Binary(BufferedImage,BufferedImage)
	 * @see ImageConverter#RGB_To_GrayLevel(BufferedImage,int)
	 * @see ImageConverter#CIE601
	 * @see ImageConverter#CIE709
	 * @see ImageConverter#CHEAPGREEN
	 */
	public static BufferedImage RGB_To_Binary(BufferedImage RGB)
	{
		Allocator allocator = Allocator.Instance();
		final BufferedImage result = allocator.newBufferedImage(RGB.getWidth(), RGB.getHeight(),BufferedImage.TYPE_BYTE_BINARY);
		allocator = null;
		RGB_To_Binary(RGB, result);
		return result;
	}

	/**
	 * Convert a RGB/BGR image to a binary one (TYPE_BYTE_BINARY).
	 *
	 * @param RGB the RGB/BGR image to convert.
	 * @param result the resulting binary image.
	 */
	public static void RGB_To_Binary(BufferedImage RGB, BufferedImage result)
	{
		if(!ImageTools.areDimensionsEqual(RGB, result))
			throw new IllegalArgumentException("Images have different dimensions.");
		if(result.getType() != BufferedImage.TYPE_BYTE_BINARY)
			throw new IllegalArgumentException("Result image is not binary.");

		final WritableRaster wr = RGB.getRaster();
		final WritableRaster wrr = result.getRaster();
		final int height = RGB.getHeight();
		final int width = RGB.getWidth();
		switch(RGB.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_INT_RGB: {
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						wrr.setSample(x, y, 0,((wr.getSample(x, y, 0) + wr.getSample(x, y, 1) + wr.getSample(x, y, 2))) > 0 ? 1 : 0);
			} break;
			default:
				throw new IllegalArgumentException("Default: RGB or BGR image required.");
		}
	}

	/**
	 * Convert a RGB/BGR image to a gray level one (TYPE_BYTE_GRAY).
	 *
	 * @param	RGB the RGB/BGR image to convert.
	 * @return	the gray level image.
	 *
	 * @see #RGB_To_GrayLevel(BufferedImage,BufferedImage,int)
	 * @see #RGB_To_GrayLevel(double,double,double,int)
	 * @see #CIE601
	 * @see #CIE709
	 * @see #CHEAPGREEN
	 */
	public static BufferedImage RGB_To_GrayLevel(BufferedImage RGB,int Recommandation)
	{
		Allocator allocator = Allocator.Instance();
		final BufferedImage result = allocator.newBufferedImage(RGB.getWidth(), RGB.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
		allocator = null;
		RGB_To_GrayLevel(RGB, result, Recommandation);
		return result;
	}

	/**
	 * Convert a RGB/BGR image to a gray level one (TYPE_BYTE_GRAY).
	 *
	 * @param RGB the RGB/BGR image to convert.
	 * @param result the resulting gray level image.
	 *
	 * @see #RGB_To_GrayLevel(double,double,double,int)
	 * @see #CIE601
	 * @see #CIE709
	 * @see #CHEAPGREEN
	 */
	public static void RGB_To_GrayLevel(BufferedImage RGB, BufferedImage result, int Recommandation)
	{
		if(!ImageTools.areDimensionsEqual(RGB, result))
			throw new IllegalArgumentException("Images have different dimensions.");
		if(result.getType() != BufferedImage.TYPE_BYTE_GRAY)
			throw new IllegalArgumentException("Result image is not byte gray level.");

		final int channel = RGB.getRaster().getNumBands();
		final double Wr, Wg, Wb;
		switch(Recommandation)
		{
			case CIE601: {
				Wr = 0.299;
				Wg = 0.587;
				Wb = 0.114;
			} break;
			case CIE709: {
				Wr = 0.2125;
				Wg = 0.7154;
				Wb = 0.0721;
			} break;
			case CHEAPGREEN: {
				// CHEAPGREEN does not use these weights. Both branches below test Recommandation
				// and use the shift formula instead; the zeros only satisfy definite assignment of
				// the final locals.
				Wr = Wg = Wb = 0;
			} break;
			default:
				throw new IllegalArgumentException("Default: unknow recommandation : " + Recommandation);
		}

		final int height = RGB.getHeight();
		final int width = RGB.getWidth();
		switch(RGB.getType())
		{
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_BGR:
			{
				final WritableRaster wr = RGB.getRaster();
				final WritableRaster wrr = result.getRaster();
				// INT_RGB and INT_BGR are read through the raster, so band 0 is red in both
				// layouts. The CHEAPGREEN sum R + 2G + B does not depend on the red/blue order.
				if(Recommandation == CHEAPGREEN)
					for(int y = 0; y < height; y++)
						for(int x = 0; x < width; x++)
							wrr.setSample(x, y, 0,((wr.getSample(x, y, 0) + (wr.getSample(x, y, 1) << 1) + (wr.getSample(x, y, 2)))) >> 2);
				else
					for(int y = 0; y < height; y++)
						for(int x = 0; x < width; x++)
							wrr.setSample(x, y, 0,(int)(Wr * wr.getSample(x, y, 0) + Wg * wr.getSample(x, y, 1) + Wb * wr.getSample(x, y, 2) + 0.5));
			} break;
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			{
				// Skip the alpha byte when present.
				int posrgb = (channel == 3) ? 0 : 1;
				byte[] bbin = ((DataBufferByte)RGB.getRaster().getDataBuffer()).getData();
				byte[] bbout = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				if(Recommandation == CHEAPGREEN)
				{
					int pos = 0;
					for(int y = 0; y < height; y++)
						for(int x = 0; x < width; x++)
						{
							// CHEAPGREEN weights green twice and divides by four with a shift: for
							// B=10, G=20, R=30 the gray is (10 + 40 + 30) >> 2 = 20. In
							// TYPE_3BYTE_BGR the byte at posrgb is blue, so the sum is B + 2G + R,
							// which is symmetric in red and blue.
							bbout[pos++] = (byte)(((bbin[posrgb] & 0xff) + ((bbin[posrgb + 1] & 0xff) << 1) + (bbin[posrgb + 2] & 0xff)) >> 2);
							posrgb += channel;
						}
				}
				else
				{
					int pos = 0;
					for(int y = 0; y < height; y++)
						for(int x = 0; x < width; x++)
						{
							// The byte order is blue, green, red, so Wb multiplies the first byte
							// and Wr the third. The + 0.5 rounds to the nearest level, and the int
							// cast comes before the byte cast so values 128..255 wrap into the
							// signed byte range.
							bbout[pos++] = (byte)(int)(Wb * (bbin[posrgb] & 0xff) + Wg * (bbin[posrgb + 1] & 0xff) + Wr * (bbin[posrgb + 2] & 0xff) + 0.5);
							posrgb += channel;
						}
				}
				bbout = null;
				bbin = null;
			} break;
			default:
				throw new IllegalArgumentException("Default: RGB or BGR image required.");
		}
	}



	/**************************************************************************************************
	 * YCbCr Space
	 **************************************************************************************************/

	/**
	 * Convert a nRGB triplet to Luminance / Diff chroma (YCbCr color space).
	 * @param RGB R=red [RGB[0]] G=green [RGB[1]] B=blue [RGB[2]] 0 ≤ RGB ≤ 255 for each red, green, and blue component.
	 * @param YCbCr Y=luminance [YCbCr[0]] Cb=blue-luminance [YCbCr[1]] Cr=red-luminance [YCbCr[2]]
	 * @param Recommandation recommendation on which the color space is based.
	 *
	 * @see ImageConverter#RGB_To_YCbCr(int[],double[],int)
	 * @see ImageConverter#YCbCr_To_RGB(double[],double[],int)
	 * @see ImageConverter#CIE601
	 * @see ImageConverter#CIE709
	 */
	public static void RGB_To_YCbCr(double[] RGB, double[] YCbCr, int Recommandation)
	{
		switch(Recommandation)
		{
			case CIE601:									// ITU-T 601-4
				YCbCr[0] = 0.299 * RGB[0] + 0.587 * RGB[1] + 0.114 * RGB[2];
				break;
			case CIE709:									// ITU-T 709
				YCbCr[0] = 0.2126 * RGB[0] + 0.7152 * RGB[1] + 0.0722  * RGB[2];
				break;
			default:
				throw new IllegalArgumentException("Default: unknow recommandation : " + Recommandation);
		}
		// Cb and Cr are left as the unscaled differences B - Y and R - Y, with no 0.5 factor.
		// YCbCr_To_RGB(double[],double[],int) relies on this and recovers R and B by simply adding
		// Y back.
		YCbCr[1] = RGB[2] - YCbCr[0];
		YCbCr[2] = RGB[0] - YCbCr[0];
	}

	/**
	 * Convert a nRGB triplet to Luminance / Diff chroma (YCbCr color space).
	 * The RGB int[] array must be encoded on 8 bits.
	 *
	 * @param RGB R=red [RGB[0]] G=green [RGB[1]] B=blue [RGB[2]] 0 ≤ RGB ≤ 255 for each red, green, and blue component.
	 * @param YCbCr Y=luminance [YCbCr[0]] Cb=blue-luminance [YCbCr[1]] Cr=red-luminance [YCbCr[2]]
	 * @param Recommandation recommendation on which the color space is based.
	 *
	 * @see ImageConverter#RGB_To_YCbCr(double[],double[],int)
	 * @see ImageConverter#YCbCr_To_RGB(double[],double[],int)
	 * @see ImageConverter#CIE601
	 * @see ImageConverter#CIE709
	 */
	public static void RGB_To_YCbCr(int[] RGB, double[] YCbCr, int Recommandation)
	{
		switch(Recommandation)
		{
			case CIE601:									// ITU-T 601-4
				YCbCr[0] =   0.299  * RGB[0] + 0.587  * RGB[1] + 0.114  * RGB[2];			// Y
				// This overload produces scaled chroma centred on 0 and ranging over about ±127.5
				// for 8-bit input. It is not the difference form of the other overloads, so
				// YCbCr_To_RGB(double[],double[],int) does not invert it.
				YCbCr[1] = -0.168736 * RGB[0] - 0.331264 * RGB[1] + 0.5  * RGB[2];			// Cb
				YCbCr[2] = 0.5   * RGB[0] - 0.418688 * RGB[1] - 0.081312 * RGB[2];			// Cr
				break;
			case CIE709:									// ITU-T 709
				YCbCr[0] = 0.2126   * RGB[0] + 0.7152   * RGB[1] + 0.0722  * RGB[2];		// Y
				YCbCr[1] = -0.114572 * RGB[0] - 0.385427 * RGB[1] + 0.5  * RGB[2];		// Cb
				YCbCr[2] = 0.5 * RGB[0] - 0.454152 * RGB[1] - 0.045847 * RGB[2];		// Cr
				break;
			default:
				throw new IllegalArgumentException("Default: unknow recommandation : " + Recommandation);
		}
	}

	public static void RGB_To_YCbCr(double R, double G, double B, double[] YCbCr, int Recommandation)
	{
		switch(Recommandation)
		{
			case CIE601:									// ITU-T 601-4
				YCbCr[0] = 0.299 * R + 0.587 * G + 0.114 * B;
				break;
			case CIE709:									// ITU-T 709
				YCbCr[0] = 0.2126 * R + 0.7152 * G + 0.0722  * B;
				break;
			default:
				throw new IllegalArgumentException("Default: unknow recommandation : " + Recommandation);
		}
		YCbCr[1] = B - YCbCr[0];
		YCbCr[2] = R - YCbCr[0];
	}

	/**
	 * Convert a RGB color image to YCbCr color space.
	 *
	 * @param RGB RGB/BGR image to convert.
	 * @param Recommandation recommandation on which the transformation is based
	 *
	 * @return the image in YCbCr color space.
	 *
	 * @see ImageConverter#RGB_To_YCbCr(int[],double[],int)
	 *
	 * @see #RGB_To_YCbCr(double[],double[],int)
	 * @see #YCbCr_To_RGB(BufferedImage)
	 * @see #CIE601
	 * @see #CIE709
	 */
	public static BufferedImage RGB_To_YCbCr(BufferedImage RGB, int Recommandation)
	{
		BufferedImage YCbCr = null;
		switch(Recommandation)
		{
			case CIE601:									// ITU-T 601-4
				YCbCr = ImageNew.YCbCr601(RGB.getWidth(), RGB.getHeight());
				break;
			case CIE709:									// ITU-T 709
				YCbCr = ImageNew.YCbCr709(RGB.getWidth(), RGB.getHeight());
				break;
			default:
				throw new IllegalArgumentException("Default: unknow recommandation : " + Recommandation);
		}

		final int width = RGB.getWidth();
		final int height = RGB.getHeight();
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				YCbCr.setRGB(x, y, RGB.getRGB(x, y));

		return YCbCr;
	}

	/**
	 * Convert a triplet from YCbCr to RGB.
	 *
	 * @param YCbCr luminance [YCbCr[0]], blue-luminance [YCbCr[1]] and red-luminance [YCbCr[2]]
	 * @param RGB Red, Green and Blue: 0 ≤ RGB ≤ 255 for each red, green, and blue component.
	 * @param Recommandation recommendation on which the color space is based.
	 *
	 * @see ImageConverter#RGB_To_YCbCr(double[],double[],int)
	 * @see ImageConverter#RGB_To_YCbCr(int[],double[],int)
	 * @see ImageConverter#CIE601
	 * @see ImageConverter#CIE709
	 */
	public static void YCbCr_To_RGB(double[] YCbCr, double[] RGB, int Recommandation)
	{
		// Red and blue come back by adding Y to the unscaled differences written by the double
		// RGB_To_YCbCr forms. Only green needs the recommendation-specific coefficients.
		RGB[0]=YCbCr[0]+YCbCr[2];
		RGB[2]=YCbCr[0]+YCbCr[1];
		switch(Recommandation)
		{
			case CIE601:									// ITU-T 601-4
				// Green is solved from Y = Wr*R + Wg*G + Wb*B with R = Y + Cr and B = Y + Cb. This
				// gives G = Y - (Wb/Wg)*Cb - (Wr/Wg)*Cr, for example 0.114/0.587 ≈ 0.1942 for the
				// 601 weights.
				RGB[1] = YCbCr[0] - 0.19420783646 * YCbCr[1] - 0.50936967632 * YCbCr[2];
				break;
			case CIE709:									// ITU-T 709
				RGB[1] = YCbCr[0] - 0.100950783 * YCbCr[1] - 0.29725950783 * YCbCr[2];
				break;
			default:
				throw new IllegalArgumentException("Default: unknow recommandation : " + Recommandation);
		}
	}

	/**
	 * Convert an YCbCr color image to a RGB one.

	 * @param YCbCr YCbCr color image to convert.
	 * @return the image in RGB/BGR color space.
	 *
	 * @see #RGB_To_YCbCr(BufferedImage,int)
	 * @see #CIE601
	 * @see #CIE709
	 *
	 * @see ImageConverter#YCbCr_To_RGB(double[],double[],int)
	 * @see ImageConverter#RGB_To_YCbCr(int[],double[],int)
	 */
	public static BufferedImage YCbCr_To_RGB(BufferedImage YCbCr)
	{
		final int width = YCbCr.getWidth();
		final int height = YCbCr.getHeight();
		Allocator allocator = Allocator.Instance();
		// The image is built directly with new BufferedImage. The Allocator obtained above is
		// never used for it.
		final BufferedImage RGB = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		allocator = null;
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				RGB.setRGB(x, y, YCbCr.getRGB(x, y));
		return RGB;
	}

	// *************************************************************************************************
	// * HSV Space
	// *************************************************************************************************

	/**
	 * Convert a RGB color image to HSV color space.
	 *
	 * @param RGB RGB/BGR image to convert.
	 * @return the image in HSV color space.
	 *
	 * @see ImageConverter#HSV_To_RGB(BufferedImage)
	 */
	public static BufferedImage RGB_To_HSV(BufferedImage RGB)
	{
		float[] array = new float[3];
		BufferedImage reshsv = ImageNew.HSV(RGB.getWidth(), RGB.getHeight());

		HSV hsv = new HSV();
		switch(RGB.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR: {
				final byte[] bbrgb = ((DataBufferByte)RGB.getRaster().getDataBuffer()).getData();
				final float[] bbhls = ((DataBufferFloat)reshsv.getRaster().getDataBuffer()).getData();
				// The source must be interleaved B,G,R bytes with no padding. The HSV float buffer
				// is indexed with the same x, so it must hold exactly three floats per pixel in
				// the same order.
				for(int x = 0; x < bbrgb.length; x += 3)
				{
					// The bytes are stored B,G,R but the colour-space converter receives R,G,B
					// normalised to [0,1], so index 2 takes the first byte.
					array[2] = (bbrgb[x]   & 0x000000FF) / 255f;	// Blue
					array[1] = (bbrgb[x+1] & 0x000000FF) / 255f;	// Green
					array[0] = (bbrgb[x+2] & 0x000000FF) / 255f;	// Red
					float[] res = hsv.fromRGB(array);
					bbhls[x]		= res[0];
					bbhls[x + 1]	= res[1];
					bbhls[x + 2]	= res[2];
				}
				break;
			}
			default:
				final int					width = RGB.getWidth();
				final int					height= RGB.getHeight();
				for(int y = 0; y < height; y++)
					for(int x  = 0; x < width; x++)
						reshsv.setRGB(x,y,RGB.getRGB(x,y));
				break;
		}
		return reshsv;
	}

	/**
	 * Convert a (Hue, Saturation, Value) triplet (HSV color space) to red, green and blue components.
	 * @param HSV Hue [HSV[0]] Saturation [HSV[1]] Value [HSV[2]]
	 * @param RGB  RGB[0]=red  RGB[1]=green  RGB[2]=blue.
	 */
	public static void HSV_To_RGB(double[] HSV, double[] RGB)
	{
		// hi selects one of six 60° sectors. The % 6 maps a hue of 360 back to sector 0. A
		// negative hue gives a negative hi, which falls to the default and throws Error.
		int hi = (int)(HSV[0] / 60) % 6;
		// f is the fractional position inside the sector, in [0,1). For H=90, hi=1 and f=0.5.
		double f = ((HSV[0] / 60) - hi);
		double p = HSV[2] * (1 - HSV[1]);
		double q = HSV[2] * (1 - f * HSV[1]);
		double t = HSV[2] * (1 - (1 - f) * HSV[1]);
		switch(hi) {
			case 0:
				RGB[0] = HSV[2];
				RGB[1] = t;
				RGB[2] = p;
				break;
			case 1:
				RGB[0] = q;
				RGB[1] = HSV[2];
				RGB[2] = p;
				break;
			case 2:
				RGB[0] = p;
				RGB[1] = HSV[2];
				RGB[2] = t;
				break;
			case 3:
				RGB[0] = p;
				RGB[1] = q;
				RGB[2] = HSV[2];
				break;
			case 4:
				RGB[0] = t;
				RGB[1] = p;
				RGB[2] = HSV[2];
				break;
			case 5:
				RGB[0] = HSV[2];
				RGB[1] = p;
				RGB[2] = q;
				break;
			default :
				// Only reached when the hue is negative, since the % 6 above keeps non-negative
				// hues in 0..5.
				throw new Error("Default, must not occured.");
		}
	}

	/**
	 * Convert an HSV color image to a RGB one.
	 *
	 * @param HSV HSV color image to convert.
	 * @return the image in RGB color space.
	 *
	 * @see ImageConverter#RGB_To_HSV(BufferedImage)
	 */
	public static BufferedImage HSV_To_RGB(BufferedImage HSV)
	{
		final int width				= HSV.getWidth();
		final int height			= HSV.getHeight();
		Allocator allocator			= Allocator.Instance();
		final BufferedImage RGB		= allocator.newBufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		allocator = null;
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				RGB.setRGB(x, y, HSV.getRGB(x, y));
		return RGB;
	}

	// *************************************************************************************************
	// * HSB Space
	// *************************************************************************************************

	/**
	 * Convert a RGB color image to HSB color space.
	 *
	 * @param RGB RGB/BGR image to convert.
	 * @return the image in HSB color space.
	 *
	 * @see ImageConverter#HSB_To_RGB(BufferedImage)
	 */
	public static BufferedImage RGB_To_HSB(BufferedImage RGB)
	{
		float[] array = new float[3];
		BufferedImage reshsb = ImageNew.HSB(RGB.getWidth(), RGB.getHeight());

		HSB hsb = new HSB();
		switch(RGB.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR: {
				final byte[] bbrgb = ((DataBufferByte)RGB.getRaster().getDataBuffer()).getData();
				final float[] bbhls = ((DataBufferFloat)reshsb.getRaster().getDataBuffer()).getData();
				for(int x = 0; x < bbrgb.length; x += 3)
				{
					array[2] = (bbrgb[x]   & 0x000000FF) / 255f;	// Blue
					array[1] = (bbrgb[x+1] & 0x000000FF) / 255f;	// Green
					array[0] = (bbrgb[x+2] & 0x000000FF) / 255f;	// Red
					float[] res = hsb.fromRGB(array);
					bbhls[x]		= res[0];
					bbhls[x + 1]	= res[1];
					bbhls[x + 2]	= res[2];
				}
				break;
			}
			default:
				final int					width = RGB.getWidth();
				final int					height= RGB.getHeight();
				for(int y = 0; y < height; y++)
					for(int x  = 0; x < width; x++)
						reshsb.setRGB(x,y,RGB.getRGB(x,y));
				break;
		}
		return reshsb;
	}

	/**
	 * Convert an HSB color image to an RGB one.
	 *
	 * @param HSB HSB color image to convert.
	 * @return the image in RGB color space.
	 *
	 * @see ImageConverter#RGB_To_HSB(BufferedImage)
	 */
	public static BufferedImage HSB_To_RGB(BufferedImage HSB)
	{
		final int width				= HSB.getWidth();
		final int height			= HSB.getHeight();
		Allocator allocator			= Allocator.Instance();
		final BufferedImage RGB		= allocator.newBufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		allocator = null;
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				RGB.setRGB(x, y, HSB.getRGB(x, y));
		return RGB;
	}


	// *************************************************************************************************
	// * HLS Space
	// *************************************************************************************************

	/**
	 * Convert a RGB triplet to Hue, Lightness/Luminance and Saturation (HLS color space).

	 * @param RGB R=red [RGB[0]] G=green [RGB[1]] B=blue [RGB[2]] normalized in [0,1].
	 * @param HLS H=hue [HLS[0]] L=lightness [HLS[1]] S=saturation [HLS[2]]
	 *
	 * @see ImageConverter#HLS_To_RGB(double[],double[])
	 * @see ImageConverter#RGB_To_HLS(BufferedImage)
	 */
	public static void RGB_To_HLS(double[] RGB, double[] HLS)
	{
		double max;
		if((RGB[0] >= RGB[1])&&(RGB[0] >= RGB[2]))
			max = RGB[0];
		else if((RGB[1] >= RGB[0])&&(RGB[1] >= RGB[2]))
			max = RGB[1];
		else
			max = RGB[2];
		double min;
		if((RGB[0] <= RGB[1])&&(RGB[0] <= RGB[2]))
			min = RGB[0];
		else if((RGB[1] <= RGB[0])&&(RGB[1] <= RGB[2]))
			min = RGB[1];
		else
			min = RGB[2];

		// Compute hue
		if(Math.abs(max-min) < Epsilon)
			HLS[0] = 0;
		else if(Math.abs(max-RGB[0]) < Epsilon)	//max = RGB[0]
			HLS[0] = (((360 + 60 * (RGB[1] - RGB[2]) / (max - min)) % 360));
		else if(Math.abs(max-RGB[1]) < Epsilon)	//max = RGB[1]
			HLS[0] = (120 + 60 * (RGB[2] - RGB[0]) / (max - min));
		else if(Math.abs(max-RGB[2]) < Epsilon)	//max = RGB[2]
			HLS[0] = (240 + 60 * (RGB[0] - RGB[1]) / (max - min));


		// Compute lightness
		HLS[1] = (max+min)/2;

		// Compute saturation
		if(Math.abs(max-min) < Epsilon)
			HLS[2] = 0;
		else if (HLS[1] > 0.5)
			HLS[2] = ((max-min)/(2 - 2 * HLS[1]));
		else
			HLS[2] = ((max-min)/(2 * HLS[1]));
	}

	/**
	 * Convert a RGB color image to HLS space (Hue Luminance Saturation).
	 *
	 * @param RGB RGB color image to convert.
	 * @return an image using the HLS color space.
	 *
	 * @see ImageConverter#RGB_To_HLS(double[],double[])
	 * @see ImageConverter#HLS_To_RGB(BufferedImage)
	 */
	public static BufferedImage RGB_To_HLS(BufferedImage RGB)
	{
		float[] array = new float[3];
		BufferedImage reshls = ImageNew.HLS(RGB.getWidth(), RGB.getHeight());

		HLS hls = new HLS();
		switch(RGB.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR: {
				final byte[] bbrgb = ((DataBufferByte)RGB.getRaster().getDataBuffer()).getData();
				final float[] bbhls = ((DataBufferFloat)reshls.getRaster().getDataBuffer()).getData();
				for(int x = 0; x < bbrgb.length; x += 3)
				{
					// Same B,G,R to R,G,B reordering as in RGB_To_HSV; the HLS buffer must have
					// three floats per pixel.
					array[2] = (bbrgb[x] & 0x000000FF) / 255f;	// Blue
					array[1] = (bbrgb[x+1] & 0x000000FF) / 255f;	// Green
					array[0] = (bbrgb[x+2] & 0x000000FF) / 255f;	// Red
					float[] res = hls.fromRGB(array);
					bbhls[x]	= res[0];
					bbhls[x+1] = res[1];
					bbhls[x+2] = res[2];
				}
				break;
			}
			default:
			final int					width = RGB.getWidth();
			final int					height= RGB.getHeight();
				for(int y = 0; y < height; y++)
					for(int x  = 0; x < width; x++)
						reshls.setRGB(x,y,RGB.getRGB(x,y));
				break;
		}
		return reshls;
	}

	/**
	 * Convert a triplet from Hue Lightness/Luminance Saturation to red, green and blue components.

	 * @param HLS H=hue [HLS[0]] L=lightness [HLS[1]] S=saturation [HLS[2]]
	 * @param RGB R=red [RGB[0]] G=green [RGB[1]] B=blue [RGB[2]] normalized in [0,1].
	 */
	public static void HLS_To_RGB(double[] HLS, double[] RGB)
	{
		// q is the upper bound of the piecewise ramp. For L < 0.5 it is L*(1+S); otherwise it is L
		// + S - L*S. p = 2L - q is the lower bound.
		double q = HLS[1] < 0.5 ? HLS[1] * (1.0 + HLS[2]) : HLS[1] + HLS[2] - HLS[1] * HLS[2];
		double p = 2.0 * HLS[1] - q;
		double h = HLS[0] / 360.0;
		// Red, green and blue sample the same hue ramp shifted by +1/3, 0 and -1/3 of a turn.
		double[] T = new double[]{h + 0.3333333, h, h - 0.3333333};
		for(int i = 0; i < 3; i++) {
			// A single wrap brings each shifted hue back into [0,1]. This holds only for H in
			// [0,360]; larger or negative hues stay out of range.
			if(T[i] < 0) T[i]++;
			else if(T[i] > 1) T[i]--;
		}
		for(int i = 0; i < 3; i++) {
			// Within the turn the channel rises from p to q over the first sixth, stays at q up to
			// one half, falls back over the next sixth and stays at p for the rest.
			if(T[i] < 0.16666666666666667) RGB[i] = p + (q - p) * 6.0 * T[i];
			else if(T[i] < 0.5) RGB[i] = q;
			else if(T[i] < 0.666666) RGB[i] = p + (q - p) * 6.0 * (0.666666 - T[i]);
			else RGB[i] = p;
		}
	}

	public static BufferedImage HLS_To_RGB(BufferedImage HLS)
	{
		final int width				= HLS.getWidth();
		final int height			= HLS.getHeight();
		Allocator allocator			= Allocator.Instance();
		final BufferedImage RGB		= allocator.newBufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		allocator = null;
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				RGB.setRGB(x, y, HLS.getRGB(x, y));
		return RGB;
	}

	// *************************************************************************************************
	// * YIQ Space
	// *************************************************************************************************

	/**
	 * Convert a nRGB triplet to Luminance and color information (YIQ color space).
	 *
	 * @param RGB R=red [RGB[0]] G=green [RGB[1]] B=blue [RGB[2]] 0 ≤ RGB ≤ 255 for each red, green, and blue component.
	 * @param YIQ Y=luminance [YIQ[0]] I=in-phase [YIQ[1]] Q=quadrature [YIQ[2]]
	 *
	 * @see ImageConverter#YIQ_To_RGB(double[],double[])
	 * @see ImageConverter#RGB_To_YIQ(BufferedImage)
	 */
	public static void RGB_To_YIQ(double[] RGB, double[] YIQ)
	{
		YIQ[0] =  0.299  * RGB[0] + 0.587 * RGB[1] + 0.114 * RGB[2];			// Y
		YIQ[1] = 0.595716  * RGB[0] - 0.27453 * RGB[1] - 0.321263 * RGB[2];	// I
		YIQ[2] = 0.211456  * RGB[0] - 0.522591 * RGB[1] + 0.311135 * RGB[2];	// Q
	}

	/**
	 * Convert a RGB color image to YIQ space.
	 *
	 * @param RGB RGB color image to convert.
	 * @return an image using the YIQ color space.
	 *
	 * @see ImageConverter#RGB_To_YIQ(double[],double[])
	 * @see ImageConverter#YIQ_To_RGB(BufferedImage)
	 */
	public static BufferedImage RGB_To_YIQ(BufferedImage RGB)
	{
		BufferedImage YIQ = ImageNew.YIQ(RGB.getWidth(), RGB.getHeight());
		final int width = RGB.getWidth();
		final int height = RGB.getHeight();
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				YIQ.setRGB(x, y, RGB.getRGB(x, y));
		return YIQ;
	}

	/**
	 * Convert a triplet from luminance, in-phase and quadrature to red, green and blue components.
	 * RGB[0] = Red, RGB[1] = Green, RGB[2] = Blue (0 ≤ RGB ≤ 255 for each red, green, and blue component).
	 *
	 * @param YIQ YIQ[0]=Y=luminance, YIQ[1]=I=in-phase color, YIQ[2]=Q=quadrature
	 * @param RGB RGB[0] = Red, RGB[1] = Green, RGB[2] = Blue (RGB ∈ [0-255]).
	 */
	public static void YIQ_To_RGB(double[] YIQ, double[] RGB)
	{
		RGB[0] = YIQ[0]+0.9563 * YIQ[1]+0.6210 * YIQ[2];
		RGB[1] = YIQ[0]-0.2721 * YIQ[1]-0.6474 * YIQ[2];
		RGB[2] = YIQ[0]-1.1070 * YIQ[1]+1.7046 * YIQ[2];
	}

	/**
	 * Convert an YIQ color image to a RGB one.
	 *
	 * @param YIQ YIQ color image to convert.
	 * @return the image in RGB color space.
	 *
	 * @see ImageConverter#YIQ_To_RGB(double[],double[])
	 * @see ImageConverter#RGB_To_YIQ(BufferedImage)
	 */
	public static BufferedImage YIQ_To_RGB(BufferedImage YIQ)
	{
		final int width = YIQ.getWidth();
		final int height = YIQ.getHeight();
		Allocator allocator = Allocator.Instance();
		final BufferedImage RGB = allocator.newBufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		allocator = null;
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				RGB.setRGB(x, y, YIQ.getRGB(x, y));
		return RGB;
	}

	// *************************************************************************************************
	// * nRGB Space
	// *************************************************************************************************

	/**
	 * Convert a RGB triplet to a normalized RGB triplet (nRGB color space).
	 *
	 * @param RGB R=red [RGB[0]] G=green [RGB[1]] B=blue [RGB[2]] 0 ≤ RGB ≤ 255 for each red, green, and blue component.
	 * @param nRGB nR=norm-red [nRGB[0]] nG=norm-green [nRGB[1]] nB=norm-blue [nRGB[2]]
	 *
	 * @see ImageConverter#RGB_To_nRGB(BufferedImage)
	 */
	public static void RGB_To_nRGB(double[] RGB, double[] nRGB)
	{
		double sum = RGB[0] + RGB[1] + RGB[2];
		// The sum is not guarded. A black pixel (0,0,0) gives 0/0, so all three outputs are NaN.
		nRGB[0] = RGB[0] / sum;
		nRGB[1] = RGB[1] / sum;
		nRGB[2] = RGB[2] / sum;
	}

	/**
	 * Convert a RGB color image to normalized RGB (nRGB) space.
	 *
	 * @param RGB RGB color image to convert.
	 * @return an image using the nRGB color space.
	 *
	 * @see ImageConverter#RGB_To_nRGB(double[],double[])
	 */
	public static BufferedImage RGB_To_nRGB(BufferedImage RGB)
	{
		BufferedImage nRGB = ImageNew.NormalizedRGB(RGB.getWidth(), RGB.getHeight());
		final int width = RGB.getWidth();
		final int height = RGB.getHeight();
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				nRGB.setRGB(x, y, RGB.getRGB(x, y));
		return nRGB;
	}

	public static BufferedImage AddAlphaToColorImage(BufferedImage source, int Alpha)
	{
		if(!ImageTools.isColored(source))
			throw new IllegalArgumentException("Source image must be a colored image.");

		final int width = source.getWidth();
		final int height = source.getHeight();
		// The result is TYPE_INT_ARGB, created directly rather than through Allocator. Bands 0..2
		// are R,G,B by raster numbering, and band 3 is alpha.
		final BufferedImage result = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		final WritableRaster wr = source.getRaster();
		final WritableRaster wrr = result.getRaster();
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				// Source bands are copied by index, so for a BGR byte source band 0 is the
				// raster's red as mapped by its sample model.
				wrr.setSample(x,y,0,wr.getSample(x,y,0));
				wrr.setSample(x,y,1,wr.getSample(x,y,1));
				wrr.setSample(x,y,2,wr.getSample(x,y,2));
				wrr.setSample(x,y,3,Alpha);
			}
		}
		return result;
	}

	// *************************************************************************************************
	// * Lab Space
	// *************************************************************************************************

	/**
	 * Convert a RGB color image to Lab color space.
	 *
	 * @param RGB RGB/BGR image to convert.
	 * @return the image in Lab color space.
	 */
	public static BufferedImage RGB_To_Lab(BufferedImage RGB)
	{
		float[] array = new float[3];
		BufferedImage reslab = ImageNew.Lab(RGB.getWidth(), RGB.getHeight());

		Lab lab = new Lab();
		switch(RGB.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR: {
				final byte[] bbrgb = ((DataBufferByte)RGB.getRaster().getDataBuffer()).getData();
				final float[] bbhls = ((DataBufferFloat)reslab.getRaster().getDataBuffer()).getData();
				for(int x = 0; x < bbrgb.length; x += 3)
				{
					// Same B,G,R to R,G,B reordering as in the other float colour-space
					// conversions.
					array[2] = (bbrgb[x]   & 0x000000FF) / 255f;	// Blue
					array[1] = (bbrgb[x+1] & 0x000000FF) / 255f;	// Green
					array[0] = (bbrgb[x+2] & 0x000000FF) / 255f;	// Red
					float[] res = lab.fromRGB(array);
					bbhls[x]		= res[0];
					bbhls[x + 1]	= res[1];
					bbhls[x + 2]	= res[2];
				}
				break;
			}
			default:
				final int					width = RGB.getWidth();
				final int					height= RGB.getHeight();
				for(int y = 0; y < height; y++)
					for(int x  = 0; x < width; x++)
						reslab.setRGB(x,y,RGB.getRGB(x,y));
				break;
		}
		return reslab;
	}


	// *************************************************************************************************
	// * SubFunction
	// *************************************************************************************************

	public static BufferedImage GrayToBinary(BufferedImage source)
	{
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				byte[] bb = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				final BufferedImage result = ImageNew.Same(source,BufferedImage.TYPE_BYTE_BINARY);
				final WritableRaster wrr = result.getRaster();
				int pos = 0;
				for(int y = 0; y < source.getHeight(); y++)
					for(int x = 0; x < source.getWidth(); x++)
						wrr.setSample(x,y,0,bb[pos++] == 0 ? 0 : 1);
				return result;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
				return ImageConverter.UShortGrayToBinary(source);
			default:
				throw new IllegalArgumentException("Gray level (BYTE_GRAY or USHORT_GRAY) image required.");
		}
	}


	/**
	 * Convert a 8 bits gray level BufferedImage to 16 bits.
	 *
	 * @param source the TYPE_BYTE_GRAY BufferedImage to convert.
	 * @param scale if <tt>true</tt> the 8 bits image is scaled (multiplied by 256 i.e. 8 left shift).
	 * @return <tt>source</tt> converted image (TYPE_USHORT_GRAY) .
	 *
	 * @throws IllegalArgumentException when source image is not of type TYPE_BYTE_GRAY
	 *
	 * @see #GrayToUShort(BufferedImage,boolean,BufferedImage)
	 * @see #UShortGrayToGray(BufferedImage,boolean,BufferedImage)
	 */
	public static BufferedImage GrayToUShort(BufferedImage source, boolean scale)
	{
		if(source.getType() != BufferedImage.TYPE_BYTE_GRAY)
			throw new IllegalArgumentException("8 bits image required.");

		final BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		GrayToUShort(source,scale,result);

		return result;
	}

	/**
	 * Convert a 8 bits gray level BufferedImage to 16 bits.
	 *
	 * @param source the TYPE_BYTE_GRAY BufferedImage to convert.
	 * @param scale if <tt>true</tt> the 8 bits image is scaled (multiplied by 256 i.e. 8 left shift).
	 * @param result result of the <tt>source</tt> converted image.
	 *
	 * @throws IllegalArgumentException when source image type is not TYPE_BYTE_GRAY or result image type is not TYPE_USHORT_GRAY
	 *
	 * @see #GrayToUShort(BufferedImage,boolean)
	 * @see #UShortGrayToGray(BufferedImage,boolean,BufferedImage)
	 */
	public static void GrayToUShort(BufferedImage source, boolean scale, BufferedImage result)
	{
		if(source.getType() != BufferedImage.TYPE_BYTE_GRAY)
			throw new IllegalArgumentException("8 bits input/source image required.");
		if(result.getType() != BufferedImage.TYPE_USHORT_GRAY)
			throw new IllegalArgumentException("16 bits output/result image required.");


		final int s = scale ? 8 : 0;
		final byte [] bbin = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
		final short[] sbout = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
		for(int x = 0; x < bbin.length; x++)
			sbout[x] = (short)((bbin[x] & 0xff) << s);
		// When scaled, pixels equal to 255 in the source are rewritten in the result; the rest are
		// kept, so the scaled white becomes 65535. The exact value semantics of
		// ImageComparator.Compare come from that class.
		if(scale)
			ImageComparator.Compare(source,"!=",255,result,65535,result);
	}


	/**
	 * Convert a 8 bits grey image into BGR
	 *
	 * @param source is the 8 bits gray level image to convert.
	 * @return the BGR image of type BufferedImage.TYPE_3BYTE_BGR.
	 *
	 * @see #GrayToColorWithAlpha(BufferedImage,int)
	 * @see #GrayToColor(BufferedImage,BufferedImage)
	 */
	public static BufferedImage GrayToColor(BufferedImage source)
	{
		Allocator				allocator	= Allocator.Instance();
		final BufferedImage		result		= allocator.newBufferedImage(source.getWidth(),source.getHeight(),BufferedImage.TYPE_3BYTE_BGR);
		allocator = null;
		GrayToColor(source,result);
		return result;
	}

	/**
	 * Convert a 8 bits grey image into BGR
	 *
	 * @param source is the 8 bits grey level image to convert.
	 * @param result is the BGR image of type BufferedImage.TYPE_3BYTE_BGR.
	 *
	 * @see #GrayToColorWithAlpha(BufferedImage,int)
	 * @see #GrayToColor(BufferedImage)
	 */
	public static void GrayToColor(BufferedImage source, BufferedImage result)
	{
		if(ImageTools.isColored(source))
			throw new IllegalArgumentException("Gray level or binary image required.");

		final int width = source.getWidth();
		final int height = source.getHeight();
		// The result is written as a packed three-byte-per-pixel buffer, so it must be
		// TYPE_3BYTE_BGR or share that layout. The result type itself is not checked.
		final byte[] resbuf = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				final byte[] imbuf = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				int pos = 0;
				int posres = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
					{
						// The same gray byte goes to B, G and R, so the colour stays neutral.
						Arrays.fill(resbuf,posres,posres+3,imbuf[pos++]);
						posres += 3;
					}
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				final short[] imsbuf = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				int pos = 0;
				int posres = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
					{
						// Only the high byte of each 16-bit level is kept: 0xABCD becomes 0xAB in
						// all three BGR bytes.
						Arrays.fill(resbuf,posres,posres+3,(byte)((imsbuf[pos++] & 0xFFFF) >> 8));
						posres += 3;
					}
			} break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = source.getRaster();
				int pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
					{
						if(wr.getSample(x,y,0) == 1)
							Arrays.fill(resbuf,pos,pos+3,(byte)255);
						else
							Arrays.fill(resbuf,pos,pos+3,(byte)0);
						pos += 3;
					}
			} break;
			case BufferedImage.TYPE_CUSTOM:
			{
				switch(source.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
					{
						final int[] imintbuf = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
						int pos = 0;
						int posres = 0;
						for(int y = 0; y < height; y++)
							for(int x = 0; x < width; x++)
							{
								// The int-to-byte cast keeps only the low 8 bits, so 300 becomes
								// 44.
								Arrays.fill(resbuf,posres,posres+3,(byte)imintbuf[pos++]);
								posres += 3;
							}
					} break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
			}	break;
			default:
				throw new IllegalArgumentException("This error must not occured.");
		}
	}

	/**
	 * Convert a gray level image into a BGR/RGB colored.
	 *
	 * @param source is the TYPE_BYTE_GRAY or TYPE_BYTE_BINARY image to convert.
	 * @param Alpha is the alpha canal value (int: [0-255]
	 * @return the BufferedImage.TYPE_INT_ARGB image (BGR with Alpha)
	 *
	 * @see #GrayToColor(BufferedImage,BufferedImage)
	 */
	public static BufferedImage GrayToColorWithAlpha(BufferedImage source, int Alpha)
	{
		if(ImageTools.isColored(source))
			throw new IllegalArgumentException("Gray level or binary image required.");

		final int width = source.getWidth();
		final int height = source.getHeight();
		Allocator allocator = Allocator.Instance();
		final BufferedImage result = allocator.newBufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		allocator = null;
		final WritableRaster wr = source.getRaster();
		final WritableRaster wrr = result.getRaster();

		int p;
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
					{
						p = wr.getSample(x,y,0);
						wrr.setSample(x,y,0,p);
						wrr.setSample(x,y,1,p);
						wrr.setSample(x,y,2,p);
						wrr.setSample(x,y,3,Alpha);
					}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
					{
						// Only the high byte of each 16-bit level is kept, so 65535 becomes 255
						// and fits the 8-bit band of TYPE_INT_ARGB.
						p = wr.getSample(x,y,0) >> 8;
						wrr.setSample(x,y,0,p);
						wrr.setSample(x,y,1,p);
						wrr.setSample(x,y,2,p);
						wrr.setSample(x,y,3,Alpha);
					}
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
					{
						if(wr.getSample(x,y,0) == 1)
						{
							wrr.setSample(x,y,0,255);
							wrr.setSample(x,y,1,255);
							wrr.setSample(x,y,2,255);
							wrr.setSample(x,y,3,Alpha);
						}
						else
						{
							wrr.setSample(x,y,0,0);
							wrr.setSample(x,y,1,0);
							wrr.setSample(x,y,2,0);
							wrr.setSample(x,y,3,Alpha);
						}
					}
				break;
			default:
				throw new IllegalArgumentException("This error must not occured.");
		}
		return result;
	}


	/**
	 * Returns one of the RGB channel as gray level image.
	 *
	 * @param RGB is a 3byte BGR image;
	 * @param channel is the channel to extract (0=R,1=G,2=B)
	 * @return The selected channel image.
	 *
	 * @see #Channel(BufferedImage,int,BufferedImage)
	 */
	public static BufferedImage Channel(BufferedImage RGB, int channel)
	{
		Allocator allocator = Allocator.Instance();
		BufferedImage result = null;
		switch(RGB.getRaster().getDataBuffer().getDataType())
		{
			case DataBuffer.TYPE_BYTE:
				result = allocator.newBufferedImage(RGB.getWidth(),RGB.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
				break;
			case DataBuffer.TYPE_USHORT:
				result = allocator.newBufferedImage(RGB.getWidth(),RGB.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
				break;
			case DataBuffer.TYPE_SHORT:
				// Signed short sources also get TYPE_USHORT_GRAY, whose data type is USHORT. The
				// three-argument Channel rejects the mismatch.
				result = allocator.newBufferedImage(RGB.getWidth(),RGB.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
				break;
			case DataBuffer.TYPE_INT:
				// Int, float and double sources get a single-band custom image of the same data
				// type, so the type check in the three-argument Channel passes.
				result = allocator.newBufferedImageInt(RGB.getWidth(),RGB.getHeight(),1);
				break;
			case DataBuffer.TYPE_FLOAT:
				result = allocator.newBufferedImageFloat(RGB.getWidth(),RGB.getHeight(),1);
				break;
			case DataBuffer.TYPE_DOUBLE:
				result = allocator.newBufferedImageDouble(RGB.getWidth(),RGB.getHeight(),1);
				break;
			default:
				throw new IllegalArgumentException("DataBuffer not supported (yet).");
		}
		allocator = null;
		Channel(RGB,channel,result);
		return result;
	}


	/**
	 * Returns one of the RGB channel as gray level image.
	 *
	 * @param RGB is a 3BYTE_BGR image;
	 * @param channel is the channel to extract (0=R,1=G,2=B)
	 * @param result is the single range resulting image.
	 *
	 * @see #Channel(BufferedImage,int)
	 */
	public static void Channel(BufferedImage RGB, int channel, BufferedImage result)
	{
		final int nbchannel = RGB.getRaster().getNumBands();
		if(!ImageTools.areDimensionsEqual(RGB,result))
			throw new IllegalArgumentException("Images have different dimensions.");
		// The result must use the same data type because each branch below casts both buffers to
		// the same DataBuffer subclass.
		if(RGB.getRaster().getDataBuffer().getDataType() != result.getRaster().getDataBuffer().getDataType())
			throw new IllegalArgumentException("Images have different DataBufferType.");
		if(!ImageTools.isColored(RGB))
			throw new IllegalArgumentException("The RGB image is not a color image.");

		switch(RGB.getType())
		{
			case BufferedImage.TYPE_CUSTOM: {
				switch(RGB.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_USHORT: {
						final short[] rgbsbuffer = ((DataBufferUShort)RGB.getRaster().getDataBuffer()).getData();
						final short[] ressbuffer = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
						// The samples are stored interleaved. Starting at the channel offset and
						// stepping by the band count visits one band of each pixel. With nbchannel
						// = 3 and channel 1, the indices read are 1, 4, 7, and so on.
						int i = channel;
						int n = 0;
						while(i < rgbsbuffer.length)
						{
							ressbuffer[n] = rgbsbuffer[i];
							i += nbchannel;
							n++;
						}
					} break;
					case DataBuffer.TYPE_INT: {
						final WritableRaster wrrgb = RGB.getRaster();
						final WritableRaster wrres = result.getRaster();
						final int w = RGB.getWidth();
						final int h = RGB.getHeight();
						for(int y = 0; y < h; y++)
							for(int x = 0; x < w; x++)
								wrres.setSample(x,y,0,wrrgb.getSample(x,y,channel));
					} break;
					case DataBuffer.TYPE_FLOAT: {
						final float[] rgbfbuffer = ((DataBufferFloat)RGB.getRaster().getDataBuffer()).getData();
						final float[] resfbuffer = ((DataBufferFloat)result.getRaster().getDataBuffer()).getData();
						int i = channel;
						int n = 0;
						while(i < rgbfbuffer.length)
						{
							resfbuffer[n] = rgbfbuffer[i];
							i += nbchannel;
							n++;
						}
					} break;
					case DataBuffer.TYPE_DOUBLE: {
						final double[] rgbdbuffer = ((DataBufferDouble)RGB.getRaster().getDataBuffer()).getData();
						final double[] resdbuffer = ((DataBufferDouble)result.getRaster().getDataBuffer()).getData();
						int i = channel;
						int n = 0;
						while(i < rgbdbuffer.length)
						{
							resdbuffer[n] = rgbdbuffer[i];
							i += nbchannel;
							n++;
						}
					} break;
					default: {
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
					}
				}
			} break;
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_BGR: {
				final WritableRaster wrrgb = RGB.getRaster();
				final WritableRaster wrres = result.getRaster();
				final int width = RGB.getWidth();
				final int height = RGB.getHeight();
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						wrres.setSample(x,y,0,wrrgb.getSample(x,y,channel));
			} break;
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR: {
				final byte[] rgbbbuffer = ((DataBufferByte)RGB.getRaster().getDataBuffer()).getData();
				final byte[] resbbuffer = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				// In TYPE_3BYTE_BGR the byte order is B,G,R, so channel 0 here is blue, not red as
				// the javadoc says. In TYPE_4BYTE_ABGR, channel 0 is alpha.
				int i = channel;
				int n = 0;
				while(i < rgbbbuffer.length)
				{
					resbbuffer[n] = rgbbbuffer[i];
					i += nbchannel;
					n++;
				}
			} break;
			default: throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}


	/**
	 * Set one of the RGB channel into a gray level image.
	 *
	 * @param source is the single range image (must have only one band);
	 * @param channel is the channel that will be set (0=R,1=G,2=B,3=T: for other interpretation)
	 * @param rgb is the RGB image that will be modified (must have 3 or 4 bands)
	 *
	 */
	public static void SetChannel(BufferedImage source, int channel, BufferedImage rgb)
	{
		final int nbchannel = rgb.getRaster().getNumBands();
		if(!ImageTools.areDimensionsEqual(source, rgb))
			throw new IllegalArgumentException("Images have different dimensions.");
		if(source.getRaster().getDataBuffer().getDataType() != rgb.getRaster().getDataBuffer().getDataType())
			throw new IllegalArgumentException("Images have different DataBufferType.");

		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				switch(rgb.getType())
				{
					case BufferedImage.TYPE_4BYTE_ABGR:
					case BufferedImage.TYPE_3BYTE_BGR:
						byte[] srcbbuffer = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
						byte[] rgbbbuffer = ((DataBufferByte)rgb.getRaster().getDataBuffer()).getData();
						int x = 0;
						// The source byte is written into every nbchannel-th byte starting at the
						// channel offset, in buffer order. For TYPE_3BYTE_BGR, channel 0 is blue.
						int rgbpos = channel;
						while(x < srcbbuffer.length)
						{
							rgbbbuffer[rgbpos] = srcbbuffer[x++];
							rgbpos += nbchannel;
						}
						rgbbbuffer = null;
						srcbbuffer = null;
						break;
					default:
						// This is the branch for any RGB type other than the two byte-interleaved
						// ones.
						throw new IllegalArgumentException("The destination/RGB image DataBuffer type does not match the source image DataBuffer type.");
				}
				break;
			default:
				throw new IllegalArgumentException("Source image type not supported (yet).");
		}
	}


	/**
	 * Returns one of the RGB channel as gray level image.
	 *
	 * @param RGB is a 3BYTE_BGR image;
	 * @param channel is the channel to extract (0=R,1=G,2=B)
	 * @return the single range resulting images.
	 *
	 * @see #Channel(BufferedImage,int,BufferedImage)
	 */
	public static BufferedImage[] Channel(BufferedImage[] RGB, int channel)
	{
		BufferedImage[] result = new BufferedImage[RGB.length];
		for(int i = 0; i < RGB.length; i++)
			result[i] = ImageConverter.Channel(RGB[i],channel);
		return result;
	}


	/**
	 * Extract one of the RGB channel as gray level image.
	 *
	 * @param RGB is a 3BYTE_BGR image;
	 * @param channel is the channel to extract (0=R,1=G,2=B)
	 * @param result is the single range 8 bits resulting image.
	 *
	 * @see #Channel(BufferedImage,int)
	 */
	public static void Channel(BufferedImage[] RGB, int channel, BufferedImage[] result)
	{
		if(RGB.length != result.length)
			throw new IllegalArgumentException("RGB.length != result.length");

		for(int i = 0; i < RGB.length; i++)
			ImageConverter.Channel(RGB[i],channel,result[i]);
	}


	/**
	 * Convert a single range image into a Sedgewick format.
	 * Each element of the list contains a point defined by its coordinate
	 * (X,Y) (according to <tt>OpenGLTools</tt>) and color.
	 *
	 * @param source the single range image to parse.
	 * @return a list of point
	 *
	 * @see Sedgewick
	 */
	public static List<Coordinates> ImageToListOfPoints(BufferedImage source)
	{
		// The initial capacity of 1000 is only a sizing hint; the list grows as needed.
		final List<Coordinates>  list = new ArrayList<Coordinates>(1000);
		ImageToListOfPoints(source,list);
		return list;
	}


	/**
	 * Convert a single range image into a Sedgewick format.
	 * Each element of the list contains a point defined by its coordinate
	 * (X,Y) (according to <tt>OpenGLTools</tt>) and color.
	 *
	 * @param source the single range image to parse.
	 * @param list the list of points to fill (cleared first).
	 *
	 * @see Sedgewick
	 */
	public static void ImageToListOfPoints(BufferedImage source,List<Coordinates>  list)
	{
		final int height = source.getHeight();
		final int width = source.getWidth();
		// The list is cleared first, so points from an earlier call never mix in.
		list.clear();

		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				byte[] bytebuffer = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				int pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
					{
						if(0 < (bytebuffer[pos] & 0xff))
							list.add(new Coordinates(x,y,0,pos));
						pos++;
					}
				break;
				case BufferedImage.TYPE_USHORT_GRAY:
					short[] shortbuffer = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
					pos = 0;
					for(int y = 0; y < height; y++)
						for(int x = 0; x < width; x++)
						{
							if(0 < (shortbuffer[pos] & 0xffff))
								list.add(new Coordinates(x,y,0,pos));
							pos++;
						}
					break;
					case BufferedImage.TYPE_BYTE_BINARY:
						final WritableRaster wr = source.getRaster();
						pos = 0;
						for(int y = 0; y < height; y++)
							for(int x = 0; x < width; x++)
							{
								if(0 < wr.getSample(x,y,0))
									list.add(new Coordinates(x,y,0,pos));
								pos++;
							}
						break;
					default:
						throw new IllegalArgumentException("Image type not supported.");
		}
	}

	/**
	 * Convert a single range image into a Sedgewick format.
	 * Each element of the list contains a point defined by its coordinate
	 * (X,Y) (according to <tt>OpenGLTools</tt>) and color.
	 *
	 * @param source the single range image to parse.
	 * @return a list of point
	 *
	 * @see Sedgewick
	 */
	public static List<CoordinatesWeighted> ImageToListOfWeightedPoints(BufferedImage source)
	{
		final List<CoordinatesWeighted>  list = new ArrayList<CoordinatesWeighted> (1000);
		ImageToListOfWeightedPoints(source,list);
		return list;
	}


	/**
	 * Convert a single range image into a Sedgewick format.
	 * Each element of the list contains a point defined by its coordinate
	 * (X,Y) (according to <tt>OpenGLTools</tt>) and color.
	 *
	 * @param source the single range image to parse.
	 * @param list the list of weighted points to fill (cleared first).
	 *
	 * @see Sedgewick
	 */
	public static void ImageToListOfWeightedPoints(BufferedImage source,List<CoordinatesWeighted>  list)
	{
		final int height = source.getHeight();
		final int width = source.getWidth();
		list.clear();

		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				byte[] bytebuffer = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				int pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
					{
						if(0 < (bytebuffer[pos] & 0xff))
							list.add(new CoordinatesWeighted(x,y,0,pos,(bytebuffer[pos] & 0xff)));
						pos++;
					}
				bytebuffer = null;
				break;
				case BufferedImage.TYPE_USHORT_GRAY:
					short[] shortbuffer = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
					pos = 0;
					for(int y = 0; y < height; y++)
						for(int x = 0; x < width; x++)
						{
							if(0 < (shortbuffer[pos] & 0xffff))
								list.add(new CoordinatesWeighted(x,y,0,pos,(shortbuffer[pos] & 0xffff)));
							pos++;
						}
					shortbuffer = null;
					break;
					case BufferedImage.TYPE_BYTE_BINARY:
						WritableRaster wr = source.getRaster();
						pos = 0;
						for(int y = 0; y < height; y++)
							for(int x = 0; x < width; x++)
							{
								if(0 < wr.getSample(x,y,0))
									list.add(new CoordinatesWeighted(x,y,0,pos,1));
								pos++;
							}
						wr = null;
						break;
					default:
						throw new IllegalArgumentException("Image type not supported.");
		}
	}

	/**
	 * Sedgewick format to single range image
	 *
	 * @param list the format to export.
	 * @param result the single range image which will recevied source format.
	 * @see Sedgewick
	 */
	public static void ListOfPointsToImage(List<Coordinates> list, BufferedImage result)
	{
		WritableRaster wr = result.getRaster();
		for(Coordinates coord : list)
			wr.setSample(coord.X,coord.Y,0,1);
		wr = null;
	}

	// *************************************************************************************************
	// * Integer-Byte
	// *************************************************************************************************

	/**
	 * Convert an int buffered image into an RGB like image: Three channels if no-alpha, 4 channels with alpha.
	 * WARNING: alpha channel is encoded with the most significant byte. CUSTOM using the int DataBuffer with
	 * one channel is converted to a TYPE_BYTE_GRAY image.
	 *
	 * @param source the integer BufferedImage (single channel custom int, TYPE_INT_RGB, TYPE_INT_BGR or TYPE_INT_ARGB).
	 * @return a TYPE_BYTE_GRAY, TYPE_3BYTE_BGR or TYPE_4BYTE_ABGR image.
	 */
	public static BufferedImage IntToByte(BufferedImage source)
	{
		Allocator allocator = Allocator.Instance();
		BufferedImage result = null;
		switch(source.getType())
		{
			case BufferedImage.TYPE_CUSTOM :
				switch(source.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT :
						// A custom int image must have one band, since it maps to a single-band
						// TYPE_BYTE_GRAY.
						if(source.getRaster().getNumBands() != 1)
							throw new IllegalArgumentException("Single channel/band required to convert CUSTOM images.");
						result = allocator.newBufferedImage(source.getWidth(),source.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
						allocator = null;
						IntToByte(source,result);
						return result;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported.");
				}
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_INT_RGB :
				result = allocator.newBufferedImage(source.getWidth(),source.getHeight(),BufferedImage.TYPE_3BYTE_BGR);
				break;
			case BufferedImage.TYPE_INT_ARGB:
				result = allocator.newBufferedImage(source.getWidth(),source.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
				break;
			default : throw new IllegalArgumentException("Image type not supported (wished 'BufferedImage.TYPE_INT_'");
		}
		allocator = null;
		IntToByte(source,result);
		return result;
	}

	/**
	 * Convert an int buffered image into an RGB/TYPE_BYTE_GRAY like image: Three channels if no-alpha, 4 channels with alpha.
	 * WARNING: alpha channel is encoded with the most significant byte. CUSTOM using the int DataBuffer with
	 * one channel is converted to a TYPE_BYTE_GRAY image.
	 *
	 * @param source the integer BufferedImage (single channel custom int, TYPE_INT_RGB, TYPE_INT_BGR or TYPE_INT_ARGB).
	 * @param result the TYPE_BYTE_GRAY, TYPE_3BYTE_BGR or TYPE_4BYTE_ABGR resulting image.
	 *
	 * @see #IntToByte(BufferedImage)
	 */
	public static void IntToByte(BufferedImage source, BufferedImage result)
	{
		// Both buffers are cast before the type switch, so a source without a DataBufferInt or a
		// result without a DataBufferByte fails with ClassCastException before any type check
		// below runs.
		final byte[] bb = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
		final int[] ib = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
		switch(source.getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
						if((result.getType() != BufferedImage.TYPE_BYTE_GRAY)||(source.getRaster().getNumBands() != 1))
							throw new IllegalArgumentException("Result image type does not match.");
						ArrayConverter.IntToByte(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), ((DataBufferByte)result.getRaster().getDataBuffer()).getData());
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported.");
				}
				break;
			case BufferedImage.TYPE_INT_RGB: {
				if(result.getType() != BufferedImage.TYPE_3BYTE_BGR)
					throw new IllegalArgumentException("Result image type does not match.");
				if(bb.length != 3 * ib.length)
					throw new IllegalArgumentException("Images dimensions do not match.");
				int i = 0;
				// The loop is bounded by the int count i; b advances three bytes per pixel. The
				// length check above guarantees b + 2 stays inside bb.
				for(int b = 0; i < ib.length; b += 3)
				{
					final int p = ib[i++];
					// TYPE_3BYTE_BGR stores blue first, so red (bits 16..23) goes to offset 2.
					bb[b+2] = (byte)((p & 0x00FF0000) >> 0x10);
					bb[b+1] = (byte)((p & 0x0000FF00) >> 0x08);
					bb[b]   = (byte) (p & 0x000000FF);
				}
			} break;
			case BufferedImage.TYPE_INT_ARGB: {
				if(result.getType() != BufferedImage.TYPE_4BYTE_ABGR)
					throw new IllegalArgumentException("Result image type does not match.");
				if(bb.length != ib.length << 2)
					throw new IllegalArgumentException("Images dimensions do not match.");
				int i = 0;
				// Alpha first
				for(int b = 0; i < ib.length; b += 4)
				{
					final int p = ib[i++];
					// The mask ~0x00FFFFFF keeps the top byte, and the signed >> sign-extends. The
					// byte cast drops the extension, so alpha 0xFF still stores as (byte)0xFF.
					bb[b]   = (byte)((p & ~0x00FFFFFF) >> 0x18);
					// In TYPE_4BYTE_ABGR the byte order is A,B,G,R, so red from bits 16..23 goes
					// to offset 3 and blue to offset 1.
					bb[b+3] = (byte)((p & 0x00FF0000) >> 0x10);
					bb[b+2] = (byte)((p & 0x0000FF00) >> 0x08);
					bb[b+1] = (byte) (p & 0x000000FF);
				}
			} break;
			case BufferedImage.TYPE_INT_BGR: {
				if(result.getType() != BufferedImage.TYPE_3BYTE_BGR)
					throw new IllegalArgumentException("Result image type does not match.");
				if(bb.length != 3 * ib.length)
					throw new IllegalArgumentException("Images dimensions do not match.");
				int i = 0;
				for(int b = 0; i < ib.length; b += 3)
				{
					final int p = ib[i++];
					// TYPE_INT_BGR keeps blue in bits 16..23. That byte goes to offset 0, which is
					// blue in TYPE_3BYTE_BGR.
					bb[b]   = (byte)((p & 0x00FF0000) >> 0x10);
					bb[b+1] = (byte)((p & 0x0000FF00) >> 0x08);
					bb[b+2] = (byte) (p & 0x000000FF);
				}
			} break;
			default : throw new IllegalArgumentException("Image type not supported (wished 'BufferedImage.TYPE_INT_'");
		}
	}


	/**
	 * Convert a byte buffered image into an single range integer like image.
	 *
	 * @param source the source BufferedImage of type BufferedImage.TYPE_BYTE_GRAY.
	 * @return the single range BufferedImage of type BufferedImage.TYPE_CUSTOM with a DataBuffer.TYPE_INT.
	 */
	public static BufferedImage ByteToInt(BufferedImage source)
	{
		final BufferedImage result = ImageNew.Integer(source.getWidth(),source.getHeight(),1);
		ByteToInt(source,result);
		return result;
	}


	/**
	 * Convert a byte buffered image into an single range integer like image.
	 *
	 * @param source source the source BufferedImage of type BufferedImage.TYPE_BYTE_GRAY.
	 * @param result the resulting single range image of type BufferedImage.TYPE_CUSTOM of type DataBuffer.TYPE_INT.
	 */
	public static void ByteToInt(BufferedImage source, BufferedImage result)
	{
		if(source.getType() != BufferedImage.TYPE_BYTE_GRAY)
			throw new IllegalArgumentException("source.getType() != BufferedImage.TYPE_USHORT_GRAY");
		// Both conditions must fail to throw, so a TYPE_CUSTOM image of any data type or a
		// non-custom int image gets through. A non-int buffer then fails on the cast below.
		if((result.getType() != BufferedImage.TYPE_CUSTOM)&&(result.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT))
			throw new IllegalArgumentException("result.getType() != BufferedImage.TYPE_CUSTOM && getDataType() != DataBuffer.TYPE_INT");

		// The unsigned conversion turns byte -1 into 255.
		ArrayConverter.UnsignedByteToInt(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),((DataBufferInt)result.getRaster().getDataBuffer()).getData());
	}

	// *************************************************************************************************
	// * Integer-Short
	// *************************************************************************************************

	/**
	 * Convert a single channel TYPE_CUSTOM integer image into a TYPE_USHORT_GRAY image.
	 *
	 * @param source the single channel TYPE_CUSTOM image with a DataBuffer.TYPE_INT.
	 * @return a TYPE_USHORT_GRAY image.
	 */
	public static BufferedImage IntToShort(BufferedImage source)
	{
		BufferedImage result = null;
		switch(source.getType())
		{
			case BufferedImage.TYPE_CUSTOM :
				switch(source.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT :
						// Only single-band custom int images map to TYPE_USHORT_GRAY.
						if(source.getRaster().getNumBands() != 1)
							throw new IllegalArgumentException("Single channel/band required to convert CUSTOM images.");
						Allocator allocator = Allocator.Instance();
						result = allocator.newBufferedImage(source.getWidth(),source.getHeight(),BufferedImage.TYPE_USHORT_GRAY);
						allocator = null;
						IntToShort(source,result);
						return result;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported.");
				}
			default : throw new IllegalArgumentException("Image type not supported (wished 'BufferedImage.TYPE_INT_'");
		}
	}

	/**
	 * Convert a single channel TYPE_CUSTOM integer image into a TYPE_USHORT_GRAY image.
	 *
	 * @param source the single channel TYPE_CUSTOM image with a DataBuffer.TYPE_INT.
	 * @param result the TYPE_USHORT_GRAY resulting image.
	 *
	 * @see #IntToShort(BufferedImage)
	 */
	public static void IntToShort(BufferedImage source, BufferedImage result)
	{
		switch(source.getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
						if((result.getType() != BufferedImage.TYPE_USHORT_GRAY)||(source.getRaster().getNumBands() != 1))
							throw new IllegalArgumentException("Result image type does not match.");
						ArrayConverter.IntToShort(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), ((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported.");
				}
				break;
			default : throw new IllegalArgumentException("Image type not supported;");
		}
	}

	/**
	 * Convert a short buffered image into an single range integer like image.
	 *
	 * @param source the source BufferedImage of type BufferedImage.TYPE_USHORT_GRAY.
	 * @return the single range BufferedImage of type BufferedImage.TYPE_CUSTOM with a DataBuffer.TYPE_INT.
	 */
	public static BufferedImage ShortToInt(BufferedImage source)
	{
		final BufferedImage result = ImageNew.Integer(source.getWidth(),source.getHeight(),1);
		ShortToInt(source,result);
		return result;
	}


	/**
	 * Convert a ushort buffered image into an single range integer like image.
	 *
	 * @param source source the source BufferedImage of type BufferedImage.TYPE_USHORT_GRAY.
	 * @param result the resulting single range image of type BufferedImage.TYPE_CUSTOM of type DataBuffer.TYPE_INT.
	 */
	public static void ShortToInt(BufferedImage source, BufferedImage result)
	{
		if(source.getType() != BufferedImage.TYPE_USHORT_GRAY)
			throw new IllegalArgumentException("source.getType() != BufferedImage.TYPE_USHORT_GRAY");
		if((result.getType() != BufferedImage.TYPE_CUSTOM)&&(result.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT))
			throw new IllegalArgumentException("result.getType() != BufferedImage.TYPE_CUSTOM && getDataType() != DataBuffer.TYPE_INT");

		// The unsigned conversion turns short -1 into 65535.
		ArrayConverter.UnsignedShortToInt(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),((DataBufferInt)result.getRaster().getDataBuffer()).getData());
	}

	/**
	 * Convert an image 'source' to a destination of type TYPE_type.
	 *
	 * @param source the source image to convert.
	 * @param type the BufferedImage.TYPE_type to use
	 *
	 * @return the converted image using the given type.
	 *
	 * @see #Universal(BufferedImage,BufferedImage)
	 */
	public static BufferedImage Universal(BufferedImage source, int type)
	{
		Allocator				allocator	= Allocator.Instance();
		final BufferedImage		result		= allocator.newBufferedImage(source.getWidth(),source.getHeight(),type);
		allocator = null;
		Universal(source,result);
		return result;
	}

	/**
	 * Convert an image 'source' to a destination of type result.getType()
	 *
	 * @param source the source image to convert.
	 * @param result the resulting image.
	 *
	 * @see #Universal(BufferedImage,int)
	 */
	public static void Universal(BufferedImage source, BufferedImage result)
	{
		if(!ImageTools.areDimensionsEqual(source,result))
			throw new IllegalArgumentException("Images have differents dimensions.");
		final WritableRaster wrs = source.getRaster();
		final WritableRaster wrr = result.getRaster();
		// The band counts must match because samples are copied band by band with no remapping.
		if(wrs.getNumBands() != wrr.getNumBands())
			throw new IllegalArgumentException("Images have differents number of bands/channels.");

		final int width = source.getWidth();
		final int height = source.getHeight();
		final int channel = result.getRaster().getNumBands();
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				for(int c = 0; c < channel; c++)
					wrr.setSample(x,y,c,wrs.getSample(x,y,c));
	}

	// *************************************************************************************************
	// * Integer
	// *************************************************************************************************

	/**
	 * Convert a BufferedImage to its integer (SIGNED) representation organized in one row.
	 *
     * @param source the image to convert
     * @return a 1D array (row) containing the integer SIGNED representation of the input image.
	 */
	public static int[] ImageToIntArray1D(BufferedImage source)
	{
		Allocator allocator = Allocator.Instance();
		int[] tab = allocator.newIntArray(source.getWidth() * source.getHeight());
		allocator = null;
		ImageToArray1D(source,tab);
		return tab;
	}


	/**
	 * Convert a BufferedImage to its integer (SIGNED) representation organized in one row.
	 *
     * @param source the image to convert
     * @param Tab a 1D array (row) containing the integer SIGNED representation of the input image.
	 */
	public static void ImageToArray1D(BufferedImage source, int[] Tab)
	{
		final int height = source.getHeight();
		final int width = source.getWidth();
		final int size = width * height;
		if(Tab.length != size)
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");

		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				ArrayConverter.UnsignedByteToInt(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), Tab);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayConverter.UnsignedShortToInt(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), Tab);
				break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = source.getRaster();
				int                  pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[pos++] = wr.getSample(x, y, 0);
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}

	/**
	 * Convert a BufferedImage to its byte representation organized in one row.
	 *
     * @param source the image to convert
     * @return the byte array
	 *
	 * @see BufferedImage
	 */
	public static byte[] ImageToByteArray1D(BufferedImage source)
	{
		Allocator allocator = Allocator.Instance();
		byte[] tab = allocator.newByteArray(source.getHeight() * source.getWidth());
		allocator = null;
		ImageToArray1D(source, tab);
		return tab;
	}


	/**
	 * Convert a TYPE_BYTE_GRAY BufferedImage to its byte representation organized in one row.
	 *
     * @param source the image to convert
     * @param Tab the byte array
	 *
	 * @see BufferedImage
	 */
	public static void ImageToArray1D(BufferedImage source, byte[] Tab)
	{
		// The array length is compared with the data buffer size. For TYPE_BYTE_GRAY this is width
		// * height.
		if(Tab.length != source.getRaster().getDataBuffer().getSize())
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				System.arraycopy(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),0,Tab,0,Tab.length);
				break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}


	/**
	 * Convert a BufferedImage to its byte representation organized in one row.
	 *
     * @param source the image to convert
     * @return the byte array
	 *
	 * @see BufferedImage
	 */
	public static byte[] ImageToShortArray1D(BufferedImage source)
	{
		Allocator allocator = Allocator.Instance();
		// Although the method is named for shorts, it allocates a byte array and calls the byte
		// overload, so only TYPE_BYTE_GRAY sources are accepted.
		byte[] tab = allocator.newByteArray(source.getHeight() * source.getWidth());
		allocator = null;
		ImageToArray1D(source, tab);
		return tab;
	}

	/**
	 * Convert a TYPE_USHORT_GRAY BufferedImage to its short (SIGNED) representation organized in one row.
	 *
     * @param source the image to convert
     * @param Tab the short array
	 *
	 * @see BufferedImage
	 */
	public static void ImageToArray1D(BufferedImage source, short[] Tab)
	{
		if(Tab.length != source.getRaster().getDataBuffer().getSize())
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");
		switch(source.getType())
		{
			case BufferedImage.TYPE_USHORT_GRAY:
				System.arraycopy(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),0,Tab,0,Tab.length);
				break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}

	/**
	 * Convert a single range BufferedImage into boolean array.
	 *
	 * @param source the image to convert
	 * @return la representation en tableau de boolean de l'image source.
	 *
	 * @see BufferedImage
	 * @see ImageConverter#ImageToArray1D(BufferedImage,boolean[])
	 */
	public static boolean[] ImageToBooleanArray1D(BufferedImage source)
	{
		Allocator allocator = Allocator.Instance();
		boolean[] result = allocator.newBooleanArray(source.getHeight() * source.getWidth());
		allocator = null;
		ImageToArray1D(source, result);
		return result;
	}

	/**
	 * Convert a single range BufferedImage into boolean array.
	 *
	 * @param source the image to convert
	 * @param result the boolean array to fill with
	 *
	 * @see BufferedImage
	 * @see ImageConverter#ImageToBooleanArray1D(BufferedImage)
	 */
	public static void ImageToArray1D(BufferedImage source, boolean[] result)
	{
		final int largeur = source.getWidth();
		final int hauteur = source.getHeight();
		if(hauteur * largeur != result.length) throw new IllegalArgumentException("Image and array have different dimensions." );
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_USHORT_GRAY:
			case BufferedImage.TYPE_BYTE_BINARY:
				final WritableRaster wr = source.getRaster();
				int pos = 0;
				for(int y = 0; y < hauteur; y++)
					for(int x = 0; x < largeur; x++)
						result[pos++] = wr.getSample(x, y, 0) != 0;
				break;
			default:
				throw new IllegalArgumentException("Only gray level or binaries images supported.");
		}
	}

	public static float[] ImageToFoatArray1D(BufferedImage source)
	{
		Allocator allocator = Allocator.Instance();
		float[] tab = allocator.newFloatArray(source.getWidth() * source.getHeight());
		allocator = null;
		ImageToArray1D(source,tab);
		return tab;
	}

	public static void ImageToArray1D(BufferedImage source, float[] Tab)
	{
		final int height = source.getHeight();
		final int width = source.getWidth();
		final int length = width * height;
		if(Tab.length != length)
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				ArrayConverter.UnsignedByteToFloat(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), Tab);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayConverter.UnsignedShortToFloat(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), Tab);
				break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = source.getRaster();
				int                  pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[pos++] = wr.getSample(x, y, 0);
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}


	public static double[] ImageToDoubleArray1D(BufferedImage source)
	{
		Allocator allocator = Allocator.Instance();
		double[] tab = allocator.newDoubleArray(source.getWidth() * source.getHeight());
		allocator = null;
		ImageToArray1D(source,tab);
		return tab;
	}

	public static void ImageToArray1D(BufferedImage source, double[] Tab)
	{
		final int height = source.getHeight();
		final int width = source.getWidth();
		final int length = width * height;
		if(Tab.length != length)
			throw new IllegalArgumentException("BufferedImage and array have different dimensions.");
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				ArrayConverter.UnsignedByteToDouble(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), Tab);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayConverter.UnsignedShortToDouble(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), Tab);
				break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = source.getRaster();
				int                  pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						Tab[pos++] = wr.getSample(x, y, 0);
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}

	// *************************************************************************************************
	// * Array-to-BufferedImage
	// *************************************************************************************************


	/**
	 * Convert a one dimensial array of double to a single range BufferedImage.
	 *
	 * @param tab the array of double to convert.
	 * @param width the width of the target BufferedImage.
	 * @param height the height of the target BufferedImage.
	 *
	 * @return the resulting single range BufferedImage.
	 *
	 * @throws IllegalArgumentException when tab.length != width * height.
	 * @see #ArrayToImage(double[],BufferedImage)
	 */
	public static BufferedImage ArrayToImage(double[] tab, int width, int height)
	{
		if(tab.length != width * height)
			throw new IllegalArgumentException("tab.length != width * height.");
		Allocator allocator = Allocator.Instance();
		BufferedImage result = null;
		ArrayFeatures af = new ArrayFeatures();
		final double min = af.Minimum(tab);
		final double max = af.Maximum(tab);

		// A negative minimum forces a double image so that signs are kept. Otherwise the narrowest
		// type that holds the maximum is chosen: at most 1 gives binary, at most 255 gives byte
		// gray, at most 65535 gives ushort gray.
		if(min < 0)
			result = ImageNew.Double(width, height, 1);
		else if(max <= 1)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		else if(max <= 255)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		else if(max <= 65535)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		else
			result = ImageNew.Double(width, height, 1);

		allocator = null;
		af = null;
		ArrayToImage(tab,result);
		return result;
	}

	/**
	 * Convert a one dimension array of double to a designed single range image.

	 * @param tab the array to convert
	 * @param result the result of fulfill with the array.
	 *
	 * @throws IllegalArgumentException when this arrays have different dimensions
	 * @throws IllegalArgumentException when the result image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_CUSTOM
	 */

	public static void ArrayToImage(double[] tab, BufferedImage result)
	{
		// The data buffer size must equal the array length; for single-band images this is width *
		// height. A binary image packs several pixels per byte, so its pixel count is used instead.
		if((result.getType() == BufferedImage.TYPE_BYTE_BINARY ? result.getHeight() * result.getWidth() : result.getRaster().getDataBuffer().getSize()) != tab.length)
			throw new IllegalArgumentException("result.getHeight()*result.getWidth() != tab.length.");
		switch(result.getType())
		{
			case BufferedImage.TYPE_BYTE_BINARY: {
				int pos = 0;
				for(int y = 0; y < result.getHeight(); y++)
					for(int x = 0; x < result.getWidth(); x++)
						result.getRaster().setSample(x,y,0,tab[pos++]);
			} break;
			case BufferedImage.TYPE_BYTE_GRAY:
				ArrayConverter.DoubleToByte(tab, ((DataBufferByte)result.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayConverter.DoubleToShort(tab, ((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_CUSTOM: {
				switch(result.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_FLOAT:
						ArrayConverter.DoubleToFloat(tab, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData());
						break;
					case DataBuffer.TYPE_INT:
						ArrayConverter.DoubleToInt(tab, ((DataBufferInt)result.getRaster().getDataBuffer()).getData());
						break;
					case DataBuffer.TYPE_DOUBLE:
						System.arraycopy(tab, 0, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData(),0,tab.length);
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet)");
				}
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet)");
		}
	}


	/**
	 * Convert a two dimension array of double to a single range BufferedImage of type BufferedImage.TYPE_USHORT_GRAY
	 * (if minimum >= 0 and maximum <= 65535) or BufferedImage.TYPE_BYTE_GRAY (min>=0  and maximum <= 255).
	 *
	 * @param tab the array of double to convert.
	 *
	 * @return the resulting single range BufferedImage.
	 *
	 * @see ImageConverter#ArrayToImage(double[][],BufferedImage)
	 */
	public static BufferedImage ArrayToImage(double[][] tab)
	{
		final int width = tab[0].length;
		final int height = tab.length;
		Allocator allocator = Allocator.Instance();
		BufferedImage result = null;
		ArrayFeatures af = new ArrayFeatures();
		final double min = af.Minimum(tab);
		final double max = af.Maximum(tab);

		if(min < 0)
			result = ImageNew.Double(width, height, 1);
		else if(max <= 1)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		else if(max <= 255)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		else if(max <= 65535)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		else
			result = ImageNew.Double(width, height, 1);

		allocator = null;
		af = null;
		ArrayToImage(tab,result);
		return result;
	}

	/**
	 * Convert a two dimension array of double to a two dimension BufferedImage.

	 * @param tab The array to convert
	 * @param result The image to fulfill with the array
	 *
	 * @throws IllegalArgumentException when this arrays have different dimensions
	 * @throws IllegalArgumentException when the result image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_CUSTOM
	 */
	public static void ArrayToImage(double[][] tab, BufferedImage result)
	{
		final int width = result.getWidth();
		final int height = result.getHeight();
		if((width != tab[0].length) || (height != tab.length))
			throw new IllegalArgumentException("Array and image have different dimensions." );
		switch(result.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				byte[] bb = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				int pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						bb[pos++] = (byte)tab[y][x];
				bb = null;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				short[] sb = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
				int pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						sb[pos++] = (short)tab[y][x];
				sb = null;
			} break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = result.getRaster();
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						wr.setSample(x,y,0,tab[y][x]);
			} break;
			case BufferedImage.TYPE_CUSTOM:
				switch(result.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_FLOAT: {
						float[] fb = ((DataBufferFloat)result.getRaster().getDataBuffer()).getData();
						int pos = 0;
						for(int y = 0; y < height; y++)
							for(int x = 0; x < width; x++)
								fb[pos++] = (float)tab[y][x];
						fb = null;
					} break;
					case DataBuffer.TYPE_INT: {
						int[] ib = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
						int pos = 0;
						for(int y = 0; y < height; y++)
							for(int x = 0; x < width; x++)
								ib[pos++] = (int)tab[y][x];
						ib = null;
					} break;
					case DataBuffer.TYPE_DOUBLE: {
						int pos = 0;
						for(int y = 0; y < height; y++)
						{
							// Each row is copied into the flat buffer at offset y * width.
							System.arraycopy(tab[y], 0, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData(),pos,width);
							pos += width;
						}
					} break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet)");
				}
				break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet)");
		}
	}


	/**
	 * Convert a one dimensial array of float to a single range BufferedImage.
	 *
	 * @param tab the array of float to convert.
	 * @param width the width of the target BufferedImage.
	 * @param height the height of the target BufferedImage.
	 *
	 * @return the resulting single range BufferedImage.
	 *
	 * @throws IllegalArgumentException when tab.length != width * height.
	 * @see #ArrayToImage(float[],BufferedImage)
	 */
	public static BufferedImage ArrayToImage(float[] tab, int width, int height)
	{
		if(tab.length != width * height)
			throw new IllegalArgumentException("tab.length != width * height.");
		final Allocator allocator = Allocator.Instance();
		BufferedImage result = null;
		ArrayFeatures af = new ArrayFeatures();
		final float min = (float)af.Minimum(tab);
		final float max = (float)af.Maximum(tab);

		// A negative minimum forces a float image; the other thresholds match the double overload.
		if(min < 0)
			result = ImageNew.Float(width, height, 1);
		else if(max <= 1)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		else if(max <= 255)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		else if(max <= 65535)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		else
			result = ImageNew.Float(width, height, 1);

		af = null;
		ArrayToImage(tab,result);
		return result;
	}

	/**
	 * Convert a one dimension array of float to a single range image.

	 * @param tab the array to convert
	 * @param result the result of fulfill with the array.
	 *
	 * @throws IllegalArgumentException when this arrays have different dimensions
	 * @throws IllegalArgumentException when the result image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_CUSTOM
	 */
	public static void ArrayToImage(float[] tab, BufferedImage result)
	{
		if(result.getHeight() * result.getWidth() != tab.length)
			throw new IllegalArgumentException("result.getHeight()*result.getWidth() != tab.length.");
		switch(result.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				ArrayConverter.FloatToByte(tab, ((DataBufferByte)result.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayConverter.FloatToShort(tab, ((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				int pos = 0;
				for(int y = 0; y < result.getHeight(); y++)
					for(int x = 0; x < result.getWidth(); x++)
						result.getRaster().setSample(x,y,0,tab[pos++]);
			} break;
			case BufferedImage.TYPE_CUSTOM: {
				switch(result.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_FLOAT:
						System.arraycopy(tab, 0, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData(),0,tab.length);
						break;
					case DataBuffer.TYPE_INT:
						ArrayConverter.FloatToInt(tab, ((DataBufferInt)result.getRaster().getDataBuffer()).getData());
						break;
					case DataBuffer.TYPE_DOUBLE:
						ArrayConverter.FloatToDouble(tab, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData());
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet)");
				}
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet)");
		}
	}

	/**
	 * Convert a one dimensial array of integer to a single range BufferedImage.
	 *
	 * @param tab the array of integer to convert.
	 * @param width the width of the target BufferedImage.
	 * @param height the height of the target BufferedImage.
	 *
	 * @return the resulting single range BufferedImage.
	 *
	 * @throws IllegalArgumentException when tab.length != width * height.
	 * @see #ArrayToImage(int[],BufferedImage)
	 */
	public static BufferedImage ArrayToImage(int[] tab, int width, int height)
	{
		if(tab.length != width * height)
			throw new IllegalArgumentException("tab.length != width * height.");
		final Allocator allocator = Allocator.Instance();
		BufferedImage result = null;
		ArrayFeatures af = new ArrayFeatures();
		final int min = af.Minimum(tab);
		final int max = af.Maximum(tab);

		// A negative minimum or a maximum above 65535 gives a custom int image, which keeps the
		// exact values.
		if(min < 0)
			result = ImageNew.Integer(width, height, 1);
		else if(max <= 1)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		else if(max <= 255)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		else if(max <= 65535)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		else
			result = ImageNew.Integer(width, height, 1);

		af = null;
		ArrayToImage(tab,result);
		return result;
	}


	/**
	 * Convert a one dimension array of int to a single range image.
	 *
	 * @param tab the array to convert
	 * @param result the image to fulfill with the array.
	 *
	 * @throws IllegalArgumentException when this arrays have different dimensions
	 * @throws IllegalArgumentException when the result image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY, TYPE_BYTE_BINARY or TYPE_CUSTOM
	 */
	public static void ArrayToImage(int[] tab, BufferedImage result)
	{
		if(result.getHeight() * result.getWidth() != tab.length)
			throw new IllegalArgumentException("result.getHeight()*result.getWidth() != tab.length.");
		switch(result.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				ArrayConverter.IntToByte(tab, ((DataBufferByte)result.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayConverter.IntToShort(tab, ((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				int pos = 0;
				for(int y = 0; y < result.getHeight(); y++)
					for(int x = 0; x < result.getWidth(); x++)
						result.getRaster().setSample(x,y,0,tab[pos++]);
			} break;
			case BufferedImage.TYPE_CUSTOM: {
				switch(result.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_FLOAT:
						ArrayConverter.IntToFloat(tab, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData());
						break;
					case DataBuffer.TYPE_INT:
						System.arraycopy(tab, 0, ((DataBufferInt)result.getRaster().getDataBuffer()).getData(),0,tab.length);
						break;
					case DataBuffer.TYPE_DOUBLE:
						ArrayConverter.IntToDouble(tab, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData());
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet)");
				}
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet)");
		}
	}


	/**
	 * Convert a two dimension array of int to a single range BufferedImage of type BufferedImage.TYPE_USHORT_GRAY
	 * (if minimum >= 0 and maximum <= 65535) or BufferedImage.TYPE_BYTE_GRAY (min>=0  and maximum <= 255).
	 *
	 * @param tab the array of int to convert.
	 *
	 * @return the resulting single range BufferedImage.
	 *
	 * @see #ArrayToImage(int[][],BufferedImage)
	 */
	public static BufferedImage ArrayToImage(int[][] tab)
	{
		final int width = tab[0].length;
		final int height = tab.length;
		final Allocator allocator = Allocator.Instance();
		BufferedImage result = null;
		ArrayFeatures af = new ArrayFeatures();
		final int min = af.Minimum(tab);
		final int max = af.Maximum(tab);

		if(min < 0)
			result = ImageNew.Integer(width, height, 1);
		else if(max <= 1)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		else if(max <= 255)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		else if(max <= 65535)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		else
			result = ImageNew.Integer(width, height, 1);

		af = null;
		ArrayToImage(tab,result);
		return result;
	}


	/**
	 * Convert a two dimension array of int to a single range image.

	 * @param tab The array to convert
	 * @param result The image to fulfill with the array
	 */
	public static void ArrayToImage(int[][] tab, BufferedImage result)
	{
		final int width = result.getWidth();
		final int height = result.getHeight();
		if((width != tab[0].length) || (height != tab.length))
			throw new IllegalArgumentException("Array and image have different dimensions." );
		switch(result.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				byte[] bb = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				int pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						bb[pos++] = (byte)tab[y][x];
				bb = null;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				short[] sb = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
				int pos = 0;
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						sb[pos++] = (short)tab[y][x];
				sb = null;
			} break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				final WritableRaster wr = result.getRaster();
				for(int y = 0; y < height; y++)
					for(int x = 0; x < width; x++)
						wr.setSample(x,y,0,tab[y][x] != 0 ? 1 : 0);
			} break;
			case BufferedImage.TYPE_CUSTOM:
				switch(result.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_FLOAT: {
						final float[] fb = ((DataBufferFloat)result.getRaster().getDataBuffer()).getData();
						int pos = 0;
						for(int y = 0; y < height; y++)
							for(int x = 0; x < width; x++)
								fb[pos++] = tab[y][x];
					} break;
					case DataBuffer.TYPE_INT: {
						int y = 0;
						int pos = 0;
						while(y < height)
						{
							// Each row is copied into the flat int buffer at offset y * width.
							System.arraycopy(tab[y], 0, ((DataBufferInt)result.getRaster().getDataBuffer()).getData(),pos,width);
							y++;
							pos+=width;
						}
					} break;
					case DataBuffer.TYPE_DOUBLE: {
						final double[] db = ((DataBufferDouble)result.getRaster().getDataBuffer()).getData();
						int pos = 0;
						for(int y = 0; y < height; y++)
							for(int x = 0; x < width; x++)
								db[pos++] = tab[y][x];
					} break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet)");
				}
				break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet)");
		}
	}



	// *************************************************************************************************
	// * Byte and Short
	// *************************************************************************************************



	/**
	 * Convert a one dimensial array of byte to a single range BufferedImage.
	 *
	 * @param tab the array of byte to convert.
	 * @param width the width of the target BufferedImage.
	 * @param height the height of the target BufferedImage.
	 *
	 * @return the resulting single range BufferedImage.
	 *
	 * @throws IllegalArgumentException when tab.length != width * height.
	 * @see #ArrayToImage(byte[],BufferedImage)
	 */
	public static BufferedImage ArrayToImage(byte[] tab, int width, int height)
	{
		if(tab.length != width * height)
			throw new IllegalArgumentException("tab.length != width * height.");
		Allocator allocator = Allocator.Instance();
		BufferedImage result = null;
		ArrayFeatures af = new ArrayFeatures();
		final int max = af.Maximum(tab);
		// The maximum is at most 1 for binary; otherwise the data is stored as byte gray. Whether
		// a byte maximum above 255 is possible depends on ArrayFeatures.Maximum(byte[]).
		if(max <= 1)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		else
		{
			if(max > 255)
				throw new Error("Must not occured.");
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		}

		allocator = null;
		af = null;
		ArrayToImage(tab,result);
		return result;
	}


	/**
	 * Convert a one dimension array of byte to a single range image.

	 * @param tab the array to convert
	 * @param result the result of fulfill with the array.
	 *
	 * @throws IllegalArgumentException when this arrays have different dimensions
	 * @throws IllegalArgumentException when the result image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_CUSTOM
	 */
	public static void ArrayToImage(byte[] tab, BufferedImage result)
	{
		if(result.getHeight() * result.getWidth() != tab.length)
			throw new IllegalArgumentException("result.getHeight()*result.getWidth() != tab.length.");
		switch(result.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				System.arraycopy(tab, 0, ((DataBufferByte)result.getRaster().getDataBuffer()).getData(),0,tab.length);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayConverter.UnsignedByteToShort(tab, ((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				int pos = 0;
				for(int y = 0; y < result.getHeight(); y++)
					for(int x = 0; x < result.getWidth(); x++)
						result.getRaster().setSample(x,y,0,tab[pos++]);
			} break;
			case BufferedImage.TYPE_CUSTOM: {
				switch(result.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_FLOAT:
						ArrayConverter.UnsignedByteToFloat(tab, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData());
						break;
					case DataBuffer.TYPE_INT:
						ArrayConverter.UnsignedByteToInt(tab, ((DataBufferInt)result.getRaster().getDataBuffer()).getData());
						break;
					case DataBuffer.TYPE_DOUBLE:
						ArrayConverter.UnsignedByteToDouble(tab, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData());
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet)");
				}
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet)");
		}
	}


	/**
	 * Convert a one dimensial array of ushort to a single range BufferedImage.
	 *
	 * @param tab the array of short to convert.
	 * @param width the width of the target BufferedImage.
	 * @param height the height of the target BufferedImage.
	 *
	 * @return the resulting single range BufferedImage.
	 *
	 * @throws IllegalArgumentException when tab.length != width * height.
	 * @see #ArrayToImage(short[],BufferedImage)
	 */
	public static BufferedImage ArrayToImage(short[] tab, int width, int height)
	{
		if(tab.length != width * height)
			throw new IllegalArgumentException("tab.length != width * height.");
		Allocator allocator = Allocator.Instance();
		BufferedImage result = null;
		ArrayFeatures af = new ArrayFeatures();
		final int max = af.Maximum(tab);
		// The thresholds are 1 for binary, 255 for byte gray, and otherwise ushort gray.
		if(max <= 1)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		else if(max <= 255)
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		else
		{
			if(max > 65535)
				throw new Error("Must not occured.");
			result = allocator.newBufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		}

		allocator = null;
		af = null;
		ArrayToImage(tab,result);
		return result;
	}

	/**
	 * Convert a one dimension array of ushort to a single range image.

	 * @param tab the array to convert.
	 * @param result the result of fulfill with the array.
	 *
	 * @throws IllegalArgumentException when this arrays have different dimensions.
	 * @throws IllegalArgumentException when the result image type is neither TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_CUSTOM.
	 */
	public static void ArrayToImage(short[] tab, BufferedImage result)
	{
		if(result.getHeight() * result.getWidth() != tab.length)
			throw new IllegalArgumentException("result.getHeight()*result.getWidth() != tab.length.");
		switch(result.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				// The unsigned conversion narrows to byte in ArrayConverter; its rounding or
				// clipping is defined there.
				ArrayConverter.UnsignedShortToByte(tab,((DataBufferByte)result.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				System.arraycopy(tab, 0, ((DataBufferUShort)result.getRaster().getDataBuffer()).getData(),0,tab.length);
				break;
			case BufferedImage.TYPE_BYTE_BINARY: {
				int pos = 0;
				for(int y = 0; y < result.getHeight(); y++)
					for(int x = 0; x < result.getWidth(); x++)
						result.getRaster().setSample(x,y,0,tab[pos++]);
			} break;
			case BufferedImage.TYPE_CUSTOM: {
				switch(result.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_FLOAT:
						ArrayConverter.UnsignedShortToFloat(tab, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData());
						break;
					case DataBuffer.TYPE_INT:
						ArrayConverter.UnsignedShortToInt(tab, ((DataBufferInt)result.getRaster().getDataBuffer()).getData());
						break;
					case DataBuffer.TYPE_DOUBLE:
						ArrayConverter.UnsignedShortToDouble(tab, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData());
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet)");
				}
			} break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet)");
		}
	}



	// *************************************************************************************************
	// * CUSTOM DataBuffer process
	// *************************************************************************************************

	/**
	 * Convert a BufferedImage.TYPE_CUSTOM + DataBuffer.TYPE_INT/FLOAT/DOUBLE image
	 * into a single range non custom image of the type TYPE_type.
	 *
	 * @param source the source image to convert.
	 * @param type the resulting image type, must be not BufferedImage.TYPE_CUSTOM.
	 *
	 * @return the converted image.
	 *
	 * @throws IllegalArgumentException when source.getType() != BufferedImage.TYPE_CUSTOM
	 * @throws IllegalArgumentException when source DataBuffer type is neither DataBuffer.TYPE_INT, TYPE_FLOAT or TYPE_DOUBLE
	 */
	public static BufferedImage CustomTo(BufferedImage source, int type)
	{
		final BufferedImage result = ImageNew.Same(source,type);
		CustomTo(source, result);
		return result;
	}

	/**
	 * Convert a BufferedImage.TYPE_CUSTOM + DataBuffer.TYPE_INT/FLOAT/DOUBLE image
	 * into a single range non custom image.
	 *
	 * @param source the source image to convert.
	 * @param result the resulting image, must be of type TYPE_BYTE_GRAY, TYPE_USHORT_GRAY or TYPE_BYTE_BINARY
	 *
	 * @throws IllegalArgumentException when source.getType() != BufferedImage.TYPE_CUSTOM
	 * @throws IllegalArgumentException when source DataBuffer type is neither DataBuffer.TYPE_INT, TYPE_FLOAT or TYPE_DOUBLE
	 */
	public static void CustomTo(BufferedImage source, BufferedImage result)
	{
		// Only single-band custom sources are accepted, because the flat buffers below are indexed
		// one sample per pixel.
		if(source.getType() != BufferedImage.TYPE_CUSTOM)
			throw new IllegalArgumentException("A TYPE_CUSTOM image is required.");
		if(source.getRaster().getNumBands() != 1)
			throw new IllegalArgumentException("Only images with a single channel supported (yet).");

		switch(result.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				byte[] bb = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				switch(source.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_FLOAT: {
						float[] fb = ((DataBufferFloat)source.getRaster().getDataBuffer()).getData();
						for(int i = 0; i < bb.length; i++)
							bb[i] = (byte)fb[i];
						fb = null;
					} break;
					case DataBuffer.TYPE_INT: {
						int[] ib = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
						for(int i = 0; i < bb.length; i++)
							bb[i] = (byte)ib[i];
						ib = null;
					} break;
					case DataBuffer.TYPE_DOUBLE: {
						double[] db = ((DataBufferDouble)source.getRaster().getDataBuffer()).getData();
						for(int i = 0; i < bb.length; i++)
							bb[i] = (byte)db[i];
						db = null;
					} break;
					default: throw new IllegalArgumentException("Source image DataBuffer type not supported (yet).");
				}
				bb = null;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				short[] sb = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
				switch(source.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_FLOAT: {
						float[] fb = ((DataBufferFloat)source.getRaster().getDataBuffer()).getData();
						for(int i = 0; i < sb.length; i++)
							sb[i] = (short)fb[i];
						fb = null;
					} break;
					case DataBuffer.TYPE_INT: {
						int[] ib = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
						for(int i = 0; i < sb.length; i++)
							sb[i] =(short)ib[i];
						ib = null;
					} break;
					case DataBuffer.TYPE_DOUBLE: {
						double[] db = ((DataBufferDouble)source.getRaster().getDataBuffer()).getData();
						for(int i = 0; i < sb.length; i++)
							sb[i] = (short)db[i];
						db = null;
					} break;
					default: throw new IllegalArgumentException("Source image DataBuffer type not supported (yet).");
				}
				sb = null;
			} break;
			case BufferedImage.TYPE_BYTE_BINARY:
				// Binary results go through Universal, which also requires a single band in the
				// result.
				ImageConverter.Universal(source,result);
				break;
			default:
				throw new IllegalArgumentException("Resulting type not supported (yet).");

		}
	}


	/**
	 * Convert an image BufferedImage to an integer BufferedImage.
	 *
	 * @param source the image to be convereted.
	 *
	 * @return the integer BufferedImage.
	 *
	 * @see #ToCustomInt(BufferedImage,BufferedImage)
	 */
	public static BufferedImage ToCustomInt(BufferedImage source)
	{
		final BufferedImage result = ImageNew.Integer(source.getWidth(),source.getHeight(),source.getRaster().getNumBands());
		ToCustomInt(source, result);
		return result;
	}


	/**
	 * Convert an image BufferedImage to an integer BufferedImage.
	 *
	 * @param source An image in 256 or 65536 graylevels
	 * @param result an integer custom image
	 *
	 * @see #ToCustomInt(BufferedImage)
	 */
	public static void ToCustomInt(BufferedImage source, BufferedImage result)
	{
		if(source.getRaster().getNumBands() != result.getRaster().getNumBands())
			throw new IllegalArgumentException("Images don't have the same number of channels.");

		// The result buffer is cast before the source type is checked, so a non-int result fails
		// with ClassCastException.
		final int[] bres = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				final byte[] bb = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				for(int i = 0; i < bb.length; i++)
					bres[i] = bb[i] & 0xff;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				final short[] sb = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				for(int i = 0; i < sb.length; i++)
					bres[i] = sb[i] & 0xffff;
			} break;
			default:
				throw new IllegalArgumentException("Source image type not supported (yet).");
		}
	}


	// *************************************************************************************************
	// * Float
	// *************************************************************************************************


	/**
	 * Convert an image BufferedImage to a float BufferedImage.
	 *
	 * @param source the image to be convereted.
	 * @return the float BufferedImage.
	 *
	 * @see #ToCustomFloat(BufferedImage,BufferedImage)
	 */
	public static BufferedImage ToCustomFloat(BufferedImage source)
	{
		final BufferedImage result = ImageNew.Float(source.getWidth(),source.getHeight(),source.getRaster().getNumBands());
		ToCustomFloat(source, result);
		return result;
	}


	/**
	 * Convert an image BufferedImage to a float BufferedImage.
	 *
	 * @param source the image to be convereted.
	 * @param result the float BufferedImage.
	 *
	 * @see #ToCustomFloat(BufferedImage)
	 */
	public static void ToCustomFloat(BufferedImage source, BufferedImage result)
	{
		if(source.getRaster().getNumBands() != result.getRaster().getNumBands())
			throw new IllegalArgumentException("Images don't have the same number of channels.");

		final float[] bres = ((DataBufferFloat)result.getRaster().getDataBuffer()).getData();
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				final byte[] bb = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				for(int i = 0; i < bb.length; i++)
					bres[i] = bb[i] & 0xff;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				final short[] sb = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				for(int i = 0; i < sb.length; i++)
					bres[i] = sb[i] & 0xffff;
			} break;
			default:
				throw new IllegalArgumentException("Source image type not supported (yet).");
		}
	}


	// *************************************************************************************************
	// * Double
	// *************************************************************************************************


	/**
	 * Convert an image BufferedImage to a double BufferedImage.
	 *
	 * @param source the image to be convereted.
	 * @return the double BufferedImage.
	 *
	 * @see #ToCustomDouble(BufferedImage,BufferedImage)
	 */
	public static BufferedImage ToCustomDouble(BufferedImage source)
	{
		final BufferedImage result = ImageNew.Double(source.getWidth(),source.getHeight(),source.getRaster().getNumBands());
		ToCustomDouble(source, result);
		return result;
	}


	/**
	 * Convert an image BufferedImage to a double BufferedImage.
	 *
	 * @param source An image in 256 or 65536 graylevels
	 * @param result a double custom image
	 */
	public static void ToCustomDouble(BufferedImage source, BufferedImage result)
	{
		if(source.getRaster().getNumBands() != result.getRaster().getNumBands())
			throw new IllegalArgumentException("Images don't have the same number of channels.");

		final double[] bres = ((DataBufferDouble)result.getRaster().getDataBuffer()).getData();
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY: {
				final byte[] bb = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				for(int i = 0; i < bb.length; i++)
					bres[i] = bb[i] & 0xff;
			} break;
			case BufferedImage.TYPE_USHORT_GRAY: {
				final short[] sb = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				for(int i = 0; i < sb.length; i++)
					bres[i] = sb[i] & 0xffff;
			} break;
			default:
				throw new IllegalArgumentException("Source image type not supported (yet).");
		}
	}

	// *************************************************************************************************
	// * Miscellaneous
	// *************************************************************************************************

	/**
	 * Convert a single channel integer custom image into a TYPE_4BYTE_ABGR image.
	 *
	 * @param source an image of type TYPE_CUSTOM with the DataBuffer.TYPE_INT.
	 *
	 * @return an image of type TYPE_4BYTE_ABGR
	 */
	public static BufferedImage IntToABGR(BufferedImage source)
	{
		final BufferedImage result = ImageNew.Same(source, BufferedImage.TYPE_4BYTE_ABGR);
		IntToABGR(source, result);
		return result;
	}

	public static void IntToABGR(BufferedImage source, BufferedImage result)
	{
		// The source must be a single-band custom int image, so each int provides exactly four
		// bytes of output.
		if(source.getType() != BufferedImage.TYPE_CUSTOM || source.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
			throw new IllegalArgumentException("The source image is not TYPE_CUSTOM with TYPE_INT DataBuffer");

		if(source.getRaster().getNumBands() != 1)
			throw new IllegalArgumentException("The source image has more than 1 channel.");
		if(result.getType() != BufferedImage.TYPE_4BYTE_ABGR)
			throw new IllegalArgumentException("The result image is not TYPE_4BYTE_ABGR");

		final int[] ib = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
		final byte[] bb = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
		// Bytes are copied from the most to the least significant one.
		for(int i = 0, b = 0; i < ib.length; i++, b += 4)
		{
			final int val = ib[i];
			// The whole 32-bit value is split from the most significant byte. For 0x11223344 the
			// bytes are 0x11, 0x22, 0x33, 0x44, so the top byte lands in the alpha slot of
			// TYPE_4BYTE_ABGR.
			bb[b]	 = (byte)((val >> 24) & 0x000000ff);
			bb[b +1] = (byte)((val >> 16) & 0x000000ff);
			bb[b +2] = (byte)((val >>  8) & 0x000000ff);
			bb[b +3] = (byte) (val		  & 0x000000ff);
		}
	}

	/**
	 * Convert a RGB colored image into a single range image.
	 *
	 * @param source a colored image
	 * @return the single range resulting image.
	 */
	public static BufferedImage RGBtoInt(BufferedImage source)
	{
		final BufferedImage result = ImageNew.Integer(source.getWidth(),source.getHeight(),1);
		RGBtoInt(source, result);
		return result;
	}

	/**
	 * Convert a RGB colored image into a single range image.
	 *
	 * @param source a colored image
	 * @param result the single range resulting image.
	 */
	public static void RGBtoInt(BufferedImage source,BufferedImage result)
	{
		// Both conditions must fail to throw, so any TYPE_CUSTOM result passes here; a non-int
		// buffer then fails on the cast below.
		if((result.getType() != BufferedImage.TYPE_CUSTOM)&&(result.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT))
			throw new IllegalArgumentException("The result image is not TYPE_CUSTOM with TYPE_INT DataBuffer");
		if(result.getRaster().getNumBands() != 1)
			throw new IllegalArgumentException("The result image has more than 1 channel.");

		// The source buffer is cast to DataBufferByte before the type switch, so any non-byte
		// source fails with ClassCastException instead of reaching the default branch.
		final byte[] bb = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
		final int[] ib = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
		switch(source.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR: {
				for(int i = 0, b = 0; i < ib.length; i++, b += 3)
				{
					// Byte order B,G,R is repacked into 0xBBGGRR: offset 2 (red) goes into the low
					// byte and blue into bits 16..23. For B=1, G=2, R=3 this gives 0x010203.
					int val = ((bb[b +2] & 0x000000ff));
					val |= ((bb[b +1] & 0x000000ff) << 8);
					val |= ((bb[b   ] & 0x000000ff) << 16);
					ib[i] = val;
				}
			} break;
			case BufferedImage.TYPE_4BYTE_ABGR: {
				for(int i = 0, b = 0; i < ib.length; i++, b += 4)
				{
					// The four bytes are packed with the first (alpha) byte most significant,
					// which is the inverse of IntToABGR.
					int val = ((bb[b +3] & 0x000000ff));
					val |= ((bb[b +2] & 0x000000ff) << 8);
					val |= ((bb[b +1] & 0x000000ff) << 16);
					val |= ((bb[b   ] & 0x000000ff) << 24);
					ib[i] = val;
				}
			} break;
			default:
				throw new IllegalArgumentException("The source image is not TYPE_3BYTE_BGR neither TYPE_4BYTE_ABGR");
		}
	}


	/**
	 * Convert a TYPE_4BYTE_ABGR colored image into a TYPE_3BYTE_BGR one (i.e. remove alpha channel).
	 *
	 * @param source a colored image of kind TYPE_4BYTE_ABGR.
	 * @return the TYPE_3BYTE_BGR resulting image.
	 *
	 * @throws IllegalArgumentException when source is not of type TYPE_4BYTE_ABGR (see BufferedImage).
	 * @see #RemoveAlpha(BufferedImage,BufferedImage)
	 */
	public static BufferedImage RemoveAlpha(BufferedImage source)
	{
		// The alpha-free result is created only after the type check, so an unsupported source
		// allocates nothing.
		if(source.getType() != BufferedImage.TYPE_4BYTE_ABGR)
			throw new IllegalArgumentException("source.getType() != BufferedImage.TYPE_4BYTE_ABGR");

		final BufferedImage result = ImageNew.Same(source, BufferedImage.TYPE_3BYTE_BGR);
		RemoveAlpha(source,result);
		return result;
	}


	/**
	 * Convert a TYPE_4BYTE_ABGR colored image into a TYPE_3BYTE_BGR one (i.e. remove alpha channel).
	 *
	 * @param source a colored image of kind TYPE_4BYTE_ABGR.
	 * @param result the TYPE_3BYTE_BGR resulting image.
	 *
	 * @throws IllegalArgumentException when source is not of type TYPE_4BYTE_ABGR (see BufferedImage).
	 * @see #RemoveAlpha(BufferedImage)
	 */
	public static void RemoveAlpha(BufferedImage source, BufferedImage result)
	{
		if(source.getType() != BufferedImage.TYPE_4BYTE_ABGR)
			throw new IllegalArgumentException("source.getType() != BufferedImage.TYPE_4BYTE_ABGR");
		if(result.getType() != BufferedImage.TYPE_3BYTE_BGR)
			throw new IllegalArgumentException("result.getType() != BufferedImage.TYPE_3BYTE_BGR");

		final byte[] bbsrc = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
		final byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
		for(int abgr = 0, bgr = 0; abgr < bbsrc.length; abgr += 4, bgr += 3)
		{
			// Offset 0 of each source pixel is alpha and is dropped. The following B,G,R bytes
			// keep their order.
			bbres[bgr]   = bbsrc[abgr + 1];
			bbres[bgr+1] = bbsrc[abgr + 2];
			bbres[bgr+2] = bbsrc[abgr + 3];
		}

	}
}
