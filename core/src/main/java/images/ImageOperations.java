/*
 * Pixel-wise operations on BufferedImage: per-pixel maximum, minimum and absolute difference,
 * fills, inner contours, cropping and padding, shifts with fill or wrap-around, and lookup tables.
 * Most operations come in two forms. One form builds its output with ImageNew.Same or ImageNew.New
 * and then calls an overload that writes into a result image supplied by the caller. That overload
 * requires the result to match the input in dimensions and type. Work is dispatched on
 * BufferedImage.getType(), and for TYPE_CUSTOM on the DataBuffer data type. Byte and ushort images
 * are handled directly on their backing arrays or passed to ArrayOperations and ArrayComparator,
 * while packed-int and binary images usually go through WritableRaster samples. Contour and
 * Padding call Fill before writing, and Move splits mixed-sign shifts into MoveForward and
 * MoveBackward passes.
 */
package images;

import arrays.ArrayComparator;
import arrays.ArrayOperations;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.List;

import mathematics.primitives.pointsTiTi.Coordinates;

import utils.memory.Allocator;

/**
 * A static utility class with no fields, so calls share no state apart from the images passed in.
 * Unsupported image or buffer types end in IllegalArgumentException rather than a partial result.
 */
public final class ImageOperations
{
	/***
	 * Maximum : max(bufferin1, bufferIn2)
	 * @param Original1
	 * @param Original2
	 * @return
	 */
	public static BufferedImage Maximum(BufferedImage Original1, BufferedImage Original2)
	{
		BufferedImage	result;

		// The output image is derived from Original1, so it always passes the type and size check
		// in the three-image overload below.
		result = ImageNew.Same(Original1);
		Maximum(Original1, Original2, result);
		return result;
	}

	/**
	 * All three images must match Original1 in dimensions and type, or IllegalArgumentException is
	 * thrown before any pixel is written.
	 */
	public static void Maximum(BufferedImage Original1, BufferedImage Original2, BufferedImage Result)
	{
		byte[] bb1;
		byte[] bb2;
		byte[] bbo;
		short[] sb1;
		short[] sb2;
		short[] sbo;

		if (ImageTools.areDimensionsAndTypeEqual(Original1, Original2)
			&& ImageTools.areDimensionsAndTypeEqual(Original1, Result))
		{
			switch(Original1.getType())
			{
				// In these types each int packs several channels, so the raster is read band by
				// band and each channel takes its own maximum, not the maximum of the whole packed
				// int.
				case BufferedImage.TYPE_INT_ARGB:
				case BufferedImage.TYPE_INT_BGR:
				case BufferedImage.TYPE_INT_RGB:
					int x, y;
					int width = Original1.getWidth();
					int height = Original1.getHeight();
					WritableRaster wr1 = Original1.getRaster();
					WritableRaster wr2 = Original2.getRaster();
					WritableRaster wrr = Result.getRaster();
					int c;
					// The band count comes from the raster, so TYPE_INT_RGB and TYPE_INT_BGR loop
					// over 3 bands and TYPE_INT_ARGB over 4.
					int channel = wrr.getNumBands();
					for(c=0; c<channel; c++)
						for(y=0; y<height; y++)
							for(x=0; x<width; x++)
							{
								// On a tie the value from Original2 is written, which equals
								// Original1's value anyway.
								if (wr1.getSample(x, y, c) <= wr2.getSample(x, y, c))
									wrr.setSample(x, y, c, wr2.getSample(x, y, c));
								else
									wrr.setSample(x, y, c, wr1.getSample(x, y, c));
							}
					// Clearing these local references only drops the variables. The pixel data
					// stays in the images.
					wrr = null;
					wr2 = null;
					wr1 = null;
					break;
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_BYTE_GRAY:
				case BufferedImage.TYPE_4BYTE_ABGR:
					// These types store one byte per sample in the backing array, so one pass over
					// the arrays covers every channel of every pixel without needing the width.
					bb1 = ((DataBufferByte)(Original1.getRaster().getDataBuffer())).getData();
					bb2 = ((DataBufferByte)(Original2.getRaster().getDataBuffer())).getData();
					bbo = ((DataBufferByte)(Result.getRaster().getDataBuffer())).getData();
					
					// The comparison must be unsigned. Byte 200 is -56 as a signed Java byte, so a
					// signed test would wrongly rank 100 above 200.
					ArrayComparator.CompareUnsigned(bb1, ">=", bb2, bb1, bb2, bbo);
					
					bbo = null;
					bb2 = null;
					bb1 = null;
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					// A ushort sample runs from 0 to 65535 but is stored in a signed short, which
					// is why the unsigned comparator is used here as well.
					sb1 = ((DataBufferUShort)(Original1.getRaster().getDataBuffer())).getData();
					sb2 = ((DataBufferUShort)(Original2.getRaster().getDataBuffer())).getData();
					sbo = ((DataBufferUShort)(Result.getRaster().getDataBuffer())).getData();
					
					ArrayComparator.CompareUnsigned(sb1, ">=", sb2, sb1, sb2, sbo);
					
					sbo = null;
					sb2 = null;
					sb1 = null;
					break;
				case BufferedImage.TYPE_BYTE_BINARY:
					// Binary images pack several pixels per byte in rows. Width and height are
					// passed so the comparator can walk the packed rows rather than whole bytes.
					byte[] buffer1 = ((DataBufferByte)(Original1.getRaster().getDataBuffer())).getData();
					byte[] buffer2 = ((DataBufferByte)(Original2.getRaster().getDataBuffer())).getData();
					byte[] bufferout = ((DataBufferByte)(Result.getRaster().getDataBuffer())).getData();
	
					ArrayComparator.CompareBinaries(buffer1, ">=", buffer2, buffer1, buffer2, bufferout, Original1.getWidth(), Original1.getHeight());
	
					bufferout = null;
					buffer2 = null;
					buffer1 = null;
					break;
				default:
					// Any other type, including TYPE_CUSTOM, is rejected after the size check has
					// passed.
					throw new IllegalArgumentException("Image type not supported.");
			}
		}
		else
			throw new IllegalArgumentException("Images must have same dimensions and type.");
	}

	/***
	 * Minimum : min(bufferin1, bufferIn2)
	 * @param Original1
	 * @param Original2
	 * @return
	 */
	public static BufferedImage Minimum(BufferedImage Original1, BufferedImage Original2)
	{
		BufferedImage	result;

		// As with Maximum, the result copies Original1's layout, so the check in the three-image
		// overload always succeeds for it.
		result = ImageNew.Same(Original1);
		Minimum(Original1, Original2, result);
		return result;
	}

	/**
	 * The contract is the same as Maximum: all three images must share dimensions and type.
	 */
	public static void Minimum(BufferedImage Original1, BufferedImage Original2, BufferedImage Result)
	{
		byte[] bb1;
		byte[] bb2;
		byte[] bbo;
		short[] sb1;
		short[] sb2;
		short[] sbo;
		int[] ib1;
		int[] ib2;
		int[] ibo;

		if (ImageTools.areDimensionsAndTypeEqual(Original1, Original2)
			&& ImageTools.areDimensionsAndTypeEqual(Original1, Result))
		{
			switch(Original1.getType())
			{
				case BufferedImage.TYPE_INT_ARGB:
				case BufferedImage.TYPE_INT_BGR:
				case BufferedImage.TYPE_INT_RGB:
					// Unlike Maximum, the packed-int types are read directly from their int arrays
					// and not through the raster.
					ib1 = ((DataBufferInt)(Original1.getRaster().getDataBuffer())).getData();
					ib2 = ((DataBufferInt)(Original2.getRaster().getDataBuffer())).getData();
					ibo = ((DataBufferInt)(Result.getRaster().getDataBuffer())).getData();
	
					// Each byte of the packed ints is one channel, and each gets its own minimum,
					// as Maximum does band by band.
					for (int i = 0; i < ibo.length; i++) {
						// Worked example: 0x00FF1020 against 0x0010FF30 gives the bytes
						// min(0x20,0x30)=0x20, min(0x10,0xFF)=0x10, min(0xFF,0x10)=0x10 and
						// min(0,0)=0, which pack to 0x00101020. The >>> shift and & 0xff mask make
						// each byte an unsigned 0..255 value.
						int p = 0;
						for (int s = 0; s < 32; s += 8)
							p |= Math.min((ib1[i] >>> s) & 0xff, (ib2[i] >>> s) & 0xff) << s;
						ibo[i] = p;
					}
	
					ibo = null;
					ib2 = null;
					ib1 = null;
					break;
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_BYTE_GRAY:
				case BufferedImage.TYPE_4BYTE_ABGR:
					bb1 = ((DataBufferByte)(Original1.getRaster().getDataBuffer())).getData();
					bb2 = ((DataBufferByte)(Original2.getRaster().getDataBuffer())).getData();
					bbo = ((DataBufferByte)(Result.getRaster().getDataBuffer())).getData();
					// This is the same unsigned delegation as in Maximum with the test reversed,
					// so the smaller of each byte pair is kept.
					ArrayComparator.CompareUnsigned(bb1, "<=", bb2, bb1, bb2, bbo);

					bbo = null;
					bb2 = null;
					bb1 = null;
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					sb1 = ((DataBufferUShort)(Original1.getRaster().getDataBuffer())).getData();
					sb2 = ((DataBufferUShort)(Original2.getRaster().getDataBuffer())).getData();
					sbo = ((DataBufferUShort)(Result.getRaster().getDataBuffer())).getData();
					ArrayComparator.CompareUnsigned(sb1, "<=", sb2, sb1, sb2, sbo);
					sbo = null;
					sb2 = null;
					sb1 = null;
					break;
				case BufferedImage.TYPE_BYTE_BINARY:
					byte[] buffer1 = ((DataBufferByte)(Original1.getRaster().getDataBuffer())).getData();
					byte[] buffer2 = ((DataBufferByte)(Original2.getRaster().getDataBuffer())).getData();
					byte[] bufferout = ((DataBufferByte)(Result.getRaster().getDataBuffer())).getData();
	
					// Width and height let the comparator respect the row layout of packed binary
					// pixels.
					ArrayComparator.CompareBinaries(buffer1, "<=", buffer2, buffer1, buffer2, bufferout, Original1.getWidth(), Original1.getHeight());
	
					bufferout = null;
					buffer2 = null;
					buffer1 = null;
					break;
				default:
					throw new IllegalArgumentException("Image type not supported.");
			}
		}
		else
			throw new IllegalArgumentException("Images must have same dimensions and type.");
	}
	
	/**
	 * Computes the absolute difference between two images : res = abs(im1-im2)
	 * The result is also a BufferedImage
	 * @param im1
	 * @param im2
	 * @return abs(im1-im2) in a new image of the same type as im1
	 */
	public static BufferedImage Differences(BufferedImage im1, BufferedImage im2)
	{
		BufferedImage	result;

		// The output takes im1's type and dimensions and is then filled by the three-argument
		// overload.
		result = ImageNew.Same(im1);
		Differences(im1, im2, result);
		return result;
	}
	
	/**
	 * Computes the absolute difference between two images : res = abs(im1-im2)
	 * @param im1
	 * @param im2
	 * @param result receives abs(im1-im2)
	 */
	public static void Differences(BufferedImage im1, BufferedImage im2, BufferedImage result)
	{
		byte[] bin1;
		byte[] bin2;
		byte[] bout;
		short[] sbin1;
		short[] sbin2;
		short[] sbout;
		int[] iin1;
		int[] iin2;
		int[] iout;
		float[] fin1;
		float[] fin2;
		float[] fout;
		double[] din1;
		double[] din2;
		double[] dout;

		// Only im1 and im2 are compared here. The result must have the same layout, which the
		// two-argument overload ensures by building it from im1.
		if (!ImageTools.areDimensionsAndTypeEqual(im1, im2))
			throw new IllegalArgumentException("Differents images types or dimensions.");
		
		switch(im1.getType())
		{
			// Packed ints and binary images go through per-band raster samples. For binary the
			// samples are 0 or 1, so |a-b| is 1 exactly where the pixels differ: 0 against 1 gives
			// 1, and 1 against 1 gives 0.
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_BYTE_BINARY:
				int x, y;
				int width = im1.getWidth();
				int height = im1.getHeight();
				WritableRaster wr1 = im1.getRaster();
				WritableRaster wr2 = im2.getRaster();
				WritableRaster wrd = result.getRaster();
				int c;
				// The band count is read from im1's raster and the same band index is used for all
				// three rasters.
				int channel = wr1.getNumBands();
				for(c=0; c<channel; c++)
					for(y=0; y<height; y++)
						for(x=0; x<width; x++)
							wrd.setSample(x, y, c, Math.abs(wr1.getSample(x, y, c) - wr2.getSample(x, y, c)));
				wrd = null;
				wr2 = null;
				wr1 = null;
				break;
			// TYPE_CUSTOM images are dispatched on their element type, and each backing array is
			// handed to the matching ArrayOperations.Differences overload.
			case BufferedImage.TYPE_CUSTOM:
				switch(im1.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
						iin1 = ((DataBufferInt)(im1.getRaster().getDataBuffer())).getData();
						iin2 = ((DataBufferInt)(im2.getRaster().getDataBuffer())).getData();
						iout = ((DataBufferInt)(result.getRaster().getDataBuffer())).getData();
						ArrayOperations.Differences(iin1, iin2, iout);
						iout = null;
						iin2 = null;
						iin1 = null;
						break;
					case DataBuffer.TYPE_FLOAT:
						fin1 = ((DataBufferFloat)(im1.getRaster().getDataBuffer())).getData();
						fin2 = ((DataBufferFloat)(im2.getRaster().getDataBuffer())).getData();
						fout = ((DataBufferFloat)(result.getRaster().getDataBuffer())).getData();
						ArrayOperations.Differences(fin1, fin2, fout);
						fout = null;
						fin2 = null;
						fin1 = null;
						break;
					case DataBuffer.TYPE_DOUBLE:
						din1 = ((DataBufferDouble)(im1.getRaster().getDataBuffer())).getData();
						din2 = ((DataBufferDouble)(im2.getRaster().getDataBuffer())).getData();
						dout = ((DataBufferDouble)(result.getRaster().getDataBuffer())).getData();
						ArrayOperations.Differences(din1, din2, dout);
						dout = null;
						din2 = null;
						din1 = null;
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported.");
				}
				break;
			// Byte samples must be subtracted as unsigned values. For example, 10 and 250 must
			// give 240, which signed bytes 10 and -6 would not yield.
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				bin1 = ((DataBufferByte)(im1.getRaster().getDataBuffer())).getData();
				bin2 = ((DataBufferByte)(im2.getRaster().getDataBuffer())).getData();
				bout = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();
				ArrayOperations.DifferencesUnsigned(bin1, bin2, bout);
				bout = null;
				bin2 = null;
				bin1 = null;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				sbin1 = ((DataBufferUShort)(im1.getRaster().getDataBuffer())).getData();
				sbin2 = ((DataBufferUShort)(im2.getRaster().getDataBuffer())).getData();
				sbout = ((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();
				ArrayOperations.DifferencesUnsigned(sbin1, sbin2, sbout);
				sbout = null;
				sbin2 = null;
				sbin1 = null;
				break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}
	
	/***
	 * Fill the image with a value
	 * @param image
	 * @param Value : this value will be cut if it is necessary
	 */
	public static void	Fill(BufferedImage image, int Value)
	{
		// Value is written into the backing arrays as is, or truncated by a cast, so it is never
		// rescaled to the sample range.
		switch(image.getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch(image.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
						// For TYPE_CUSTOM only int buffers are filled here. Float and double
						// buffers have their own overloads below.
						Arrays.fill(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(), Value);
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				break;
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_INT_RGB:
				// Each array element is a whole packed pixel, so Value sets every channel at once.
				// For TYPE_INT_RGB, 0x00FF0000 gives pure red in the standard packing.
				Arrays.fill(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(), Value);
				break;
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_4BYTE_ABGR:
				// The cast keeps the low 8 bits, so 300 becomes 44. Every channel byte of colour
				// images receives that same value.
				Arrays.fill(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), (byte)Value);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				// The cast keeps the low 16 bits, so 70000 becomes 4464.
				Arrays.fill(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), (short)Value);
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				// Any non-zero Value sets every bit of every byte, turning on all packed pixels,
				// including spare bits at the end of a row. Zero clears them all.
				Arrays.fill(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), (Value==0) ? ((byte)0) : ((byte)-1));
				break;
		    default:
		    	throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}
	
	/**
	 * Only TYPE_CUSTOM images backed by a float buffer are accepted. Any other image throws before
	 * anything is written.
	 */
	public static void	Fill(BufferedImage image, float Value)
	{
		if (image.getType()!=BufferedImage.TYPE_CUSTOM)
			throw new IllegalArgumentException("A float value can be set only in a TYPE_CUSTOM image with a DataBufferFloat.");
		if (image.getRaster().getDataBuffer().getDataType()!=DataBuffer.TYPE_FLOAT)
			throw new IllegalArgumentException("TYPE_FLOAT DataBuffer required.");
		Arrays.fill(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(), Value);
	}

	/**
	 * This is the double counterpart of the float fill, with the same two checks in the same
	 * order.
	 */
	public static void	Fill(BufferedImage image, double Value)
	{
		if (image.getType()!=BufferedImage.TYPE_CUSTOM)
			throw new IllegalArgumentException("A double value can be set only in a TYPE_CUSTOM image with a DataBufferDouble.");
		if (image.getRaster().getDataBuffer().getDataType()!=DataBuffer.TYPE_DOUBLE)
			throw new IllegalArgumentException("TYPE_DOUBLE DataBuffer required.");
		Arrays.fill(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(), Value);
	}

	public static void	Fill(BufferedImage image, int R, int G, int B)
	{
		byte[]	ba;
		int		i, channel=3;

		switch(image.getType())
		{
			// TYPE_3BYTE_BGR is the only type accepted here. Its bytes are interleaved per pixel
			// in blue, green, red order, which is why B is written first.
			case BufferedImage.TYPE_3BYTE_BGR:
				ba = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
				for(i=0; i<ba.length; i+=3)
				{
					// The (byte) casts truncate the values, so R=256 stores 0.
					ba[i] = (byte)B;
					ba[i+1] = (byte)G;
					ba[i+2] = (byte)R;
				}
				ba = null;
				break;
			default:
		    	throw new IllegalArgumentException("Image type not supported.");
		}
	}
	
	/***
	 * Fill a particular channel
	 * A channel refere to a color as R, G, B
	 * @param image
	 * @param channel : index of the band to fill
	 * @param value
	 */
	public static void	FillChannel(BufferedImage image, int channel, int value)
	{
		int			i ;
		// Samples are assumed to be interleaved, one array element per band, so a channel is
		// reached by starting at its index and stepping by the band count.
		int			nbchannel = image.getRaster().getNumBands();
		int[]		ib;
		byte[]		bb;
		short[]		sb;
		float[]		fb;
		
		// A band index equal to or above the band count is rejected before any type dispatch.
		if (channel >= nbchannel)
			throw new IllegalArgumentException("This channel doesn't exist in this image");

		switch(image.getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch(image.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
						ib = ((DataBufferInt)(image.getRaster().getDataBuffer())).getData();
						// With 3 bands and channel 1, the elements written are 1, 4, 7 and so on,
						// one per pixel.
						for(i=channel; i< ib.length; i+=nbchannel)
							ib[i] = value;
						ib = null;
						break;
					case DataBuffer.TYPE_FLOAT:
						fb = ((DataBufferFloat)(image.getRaster().getDataBuffer())).getData();
						for(i=channel; i< fb.length; i+=nbchannel)
							fb[i] = value;
						fb = null;
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				break;
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_INT_RGB:
				// Channels of packed-int pixels are bit fields inside one int, so the raster's
				// setSample is used to change one band without touching the others.
				WritableRaster wrc = image.getRaster();
				for(int y=0; y<image.getHeight(); y++)
					for(int x=0; x<image.getWidth(); x++)
						wrc.setSample(x, y, channel, value);
				wrc = null;
				break;
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_4BYTE_ABGR:
				bb = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
				// A gray image has one band, so channel 0 steps by 1 and every byte is filled.
				for(i=channel; i< bb.length; i+=nbchannel)
					bb[i] = (byte)value;
				bb = null;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				sb = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
				for(i=channel; i< sb.length; i+=nbchannel)
					sb[i] = (short)value;
				sb = null;
				break;
			default:
		    	throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	/***
	 * Fill the image with uniformly distributed random values
	 * @param image
	 */
	public static void	FillRandomly(BufferedImage image)
	{
		float[]				fb;
		double[]	db;
		
		// The dispatch uses the buffer's element type, not the image type. Any image backed by a
		// byte array, binary ones included, goes through the byte case.
		switch(image.getRaster().getDataBuffer().getDataType())
		{
			case DataBuffer.TYPE_BYTE:
				byte[] bb = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
				ArrayOperations.FillRandomly(bb);
				bb = null;
				break;
			case DataBuffer.TYPE_USHORT:
				short[] sb = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
				ArrayOperations.FillRandomly(sb);
				sb = null;
				break;
			case DataBuffer.TYPE_INT:
				int[] ib = ((DataBufferInt)(image.getRaster().getDataBuffer())).getData();
				ArrayOperations.FillRandomly(ib);
				ib = null;
				break;
			case DataBuffer.TYPE_FLOAT:
				fb = ((DataBufferFloat)(image.getRaster().getDataBuffer())).getData();
				// The bounds 0.0f and 1.0f are passed to ArrayOperations.FillRandomly, so float
				// images are filled within that range and not over the full float domain.
				ArrayOperations.FillRandomly(fb, 0.0f, 1.0f);
				fb = null;
				break;
			case DataBuffer.TYPE_DOUBLE:
				db = ((DataBufferDouble)(image.getRaster().getDataBuffer())).getData();
				ArrayOperations.FillRandomly(db, 0.0, 1.0);
				db = null;
				break;
			// Signed short buffers fall through to the same exception as unknown types.
			case DataBuffer.TYPE_SHORT:
			default:
		    	throw new IllegalArgumentException("DataBuffer type not supported (yet).");
		}
	}
	
	public static void	FillGaussianRandomly(BufferedImage image, double sd)
	{
		// Only byte, ushort and int buffers are accepted, and sd is passed through unchanged.
		// Float and double images throw.
		switch(image.getRaster().getDataBuffer().getDataType())
		{
			case DataBuffer.TYPE_BYTE:
				byte[] bb = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
				ArrayOperations.FillGaussianRandomly(bb, sd);
				bb = null;
				break;
			case DataBuffer.TYPE_USHORT:
				short[] sb = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
				ArrayOperations.FillGaussianRandomly(sb, sd);
				sb = null;
				break;
			case DataBuffer.TYPE_INT:
				int[] ib = ((DataBufferInt)(image.getRaster().getDataBuffer())).getData();
				ArrayOperations.FillGaussianRandomly(ib, sd);
				ib = null;
				break;
			default:
		    	throw new IllegalArgumentException("DataBuffer type not supported (yet).");
		}
	}

	public static void	FillIncreasingly(BufferedImage image)
	{
		// This uses the same buffer-type dispatch as FillGaussianRandomly, and all the work is
		// done in ArrayOperations.FillIncreasingly.
		switch(image.getRaster().getDataBuffer().getDataType())
		{
			case DataBuffer.TYPE_BYTE:
				byte[] bb = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
				ArrayOperations.FillIncreasingly(bb);
				bb = null;
				break;
			case DataBuffer.TYPE_USHORT:
				short[] sb = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
				ArrayOperations.FillIncreasingly(sb);
				sb = null;
				break;
			case DataBuffer.TYPE_INT:
				int[] ib = ((DataBufferInt)(image.getRaster().getDataBuffer())).getData();
				ArrayOperations.FillIncreasingly(ib);
				ib = null;
				break;
			default:
		    	throw new IllegalArgumentException("DataBuffer type not supported (yet).");
		}
	}

	/***
	 * Gets only the inside border of what is non zero in this image (4 or 8 connex definition)
	 * @param image
	 * @param EightConnex
	 */
	public static BufferedImage Contour(BufferedImage image, boolean EightConnex)
	{
		BufferedImage	result;
		
		// The output matches the input's type and size, and is then cleared and marked by the
		// overload below.
		result = ImageNew.Same(image);
		Contour(image, EightConnex, result);
		return result;
	}

	public static void Contour(BufferedImage image, boolean EightConnex, BufferedImage result)
	{
		int 	x, y, pos;
		int 	width, height, w1, h1;
		int[]	ib, ibres;
		short[]	sb, sbres;
		byte[]	bb, bbres;

		width = image.getWidth();
		height = image.getHeight();
		// w1 and h1 are the last column and row. Pixels there are contour by definition, and this
		// also keeps the neighbour reads below within the array.
		w1 = width-1;
		h1 = height-1;
		if (!ImageTools.areDimensionsAndTypeEqual(image, result))
			throw new IllegalArgumentException("Images have different types or dimensions.");

		// The result is cleared first so that only contour pixels end up non-zero. This matters
		// when a caller reuses an image. Fill also throws for any type it cannot clear.
		Fill(result, 0);

		switch(image.getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch(image.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
						ib = ((DataBufferInt)(image.getRaster().getDataBuffer())).getData();
						ibres = ((DataBufferInt)(result.getRaster().getDataBuffer())).getData();

						// pos is the row-major index y*width+x, which assumes one array element
						// per pixel.
						pos=0;
						for(y=0; y<height; y++)
							for(x=0; x<width; x++, pos++)
								if (ib[pos] != 0)
									if ((x==0)||(y==0)||(x==w1)||(y==h1))
										ibres[pos] = Integer.MAX_VALUE;
									else if ((ib[pos-1] == 0)||(ib[pos+1] == 0)
												||(ib[pos-width] == 0)||(ib[pos+width] == 0))
											ibres[pos] = Integer.MAX_VALUE;
								    	else
								    		if (!EightConnex)
								    			if ((ib[pos-width-1] == 0)||(ib[pos-width+1] == 0)
								    					||(ib[pos+width-1] == 0)||(ib[pos+width+1] == 0))
								    				ibres[pos] = Integer.MAX_VALUE;

						ibres = null;
						ib = null;
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				sb = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
				sbres = ((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();

				pos=0;
				for(y=0; y<height; y++)
					for(x=0; x<width; x++, pos++)
						if ((sb[pos] & 0xFFFF) != 0)
							if ((x==0)||(y==0)||(x==w1)||(y==h1))
								sbres[pos] = -1;
							else if (((sb[pos-1] & 0xFFFF) == 0)||((sb[pos+1] & 0xFFFF) == 0)
										||((sb[pos-width] & 0xFFFF) == 0)||((sb[pos+width] & 0xFFFF) == 0))
									sbres[pos] = -1;
						    	else
						    		if (!EightConnex)
						    			if (((sb[pos-width-1] & 0xFFFF) == 0)||((sb[pos-width+1] & 0xFFFF) == 0)
						    					||((sb[pos+width-1] & 0xFFFF) == 0)||((sb[pos+width+1] & 0xFFFF) == 0))
						    				sbres[pos] = -1;
				sbres = null;
				sb = null;
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				bb = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
				bbres = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();

				pos=0;
				for(y=0; y<height; y++)
					for(x=0; x<width; x++, pos++)
						if ((bb[pos] & 0xFF) != 0)
							if ((x==0)||(y==0)||(x==w1)||(y==h1))
								bbres[pos] = -1;
							else if (((bb[pos-1] & 0xFF) == 0)||((bb[pos+1] & 0xFF) == 0)
										||((bb[pos-width] & 0xFF) == 0)||((bb[pos+width] & 0xFF) == 0))
									bbres[pos] = -1;
						    	else
						    		if (!EightConnex)
						    			if (((bb[pos-width-1] & 0xFF) == 0)||((bb[pos-width+1] & 0xFF) == 0)
						    					||((bb[pos+width-1] & 0xFF) == 0)||((bb[pos+width+1] & 0xFF) == 0))
						    				bbres[pos] = -1;
				bbres = null;
				bb = null;
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				// The result is already known to have the same type as the input, so this check
				// can only confirm it is binary.
				if ((result.getType() != BufferedImage.TYPE_BYTE_BINARY))
					throw new IllegalArgumentException("The resulting image is not binary.");

				WritableRaster wro = image.getRaster();
				WritableRaster wrr = result.getRaster();

				for(y=0; y<height; y++)
					for(x=0; x<width; x++)
					{
						// Binary pixels are packed bits, so neighbours are read through the
						// raster, and a contour pixel is set to 1.
						if (wro.getSample(x, y, 0) != 0)
							if ((x==0)||(y==0)||(x==w1)||(y==h1))
								wrr.setSample(x, y, 0, 1);
							else if ((wro.getSample(x-1, y, 0) == 0) ||(wro.getSample(x+1, y, 0) == 0)
									 ||(wro.getSample(x, y-1, 0) == 0) ||(wro.getSample(x, y+1, 0) == 0))
								wrr.setSample(x, y, 0, 1);
		
						    	else
						    		if (!EightConnex)
						    			if ((wro.getSample(x-1, y-1, 0) == 0)||(wro.getSample(x+1, y-1, 0) == 0)
						    					||(wro.getSample(x-1, y+1, 0) == 0)||(wro.getSample(x+1, y+1, 0) == 0))
						    				wrr.setSample(x, y, 0, 1);
					}
				wrr = null;
				wro = null;
				break;
			default:
		    	throw new IllegalArgumentException("Image type not supported (yet).");
		}
}

	/***
	 * Get the contour coordinates of an identified region
	 * @param image
	 * @param EightConnex
	 * @param label
	 * @param minx
	 * @param miny
	 * @param maxx
	 * @param maxy
	 * @return
	 */
	public static List<Coordinates> Contour(BufferedImage image, boolean EightConnex, int label, int minx, int miny, int maxx, int maxy)
	{
		short[]	sb;
		byte[]	bb;
		int 	width, height;
		int[]	ib;
		List<Coordinates>	result = null;

		width = image.getWidth();
		height = image.getHeight();

		switch(image.getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch(image.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
						ib = ((DataBufferInt)(image.getRaster().getDataBuffer())).getData();
						// The flat array is passed with width and height so that ArrayOperations
						// can address it as rows. The bounds and the label are passed through
						// unchanged.
						result = ArrayOperations.Contour(ib, width, height, EightConnex, label, minx, miny, maxx, maxy);
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				sb = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
				result = ArrayOperations.Contour(sb, width, height, EightConnex, label, minx, miny, maxx, maxy);
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				bb = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
				result = ArrayOperations.Contour(bb, width, height, EightConnex, label, minx, miny, maxx, maxy);
				break;
			default:
		    	throw new IllegalArgumentException("Image type not supported (yet).");
		}
		
		// result is assigned in every branch that does not throw.
		return result;
	}

	/***
	 * Get the contour coordinates within the given bounds
	 * @param image
	 * @param EightConnex
	 * @param minx
	 * @param miny
	 * @param maxx
	 * @param maxy
	 * @return
	 */
	public static List<Coordinates> Contour(BufferedImage image, boolean EightConnex, int minx, int miny, int maxx, int maxy)
	{
		short[]	sb;
		byte[]	bb;
		int 	width, height;
		int[]	ib;
		List<Coordinates>	result = null;

		width = image.getWidth();
		height = image.getHeight();

		switch(image.getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch(image.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
						ib = ((DataBufferInt)(image.getRaster().getDataBuffer())).getData();
						// This has the same dispatch as the labelled overload, but no label is
						// passed to ArrayOperations.Contour.
						result = ArrayOperations.Contour(ib, width, height, EightConnex, minx, miny, maxx, maxy);
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				sb = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
				result = ArrayOperations.Contour(sb, width, height, EightConnex, minx, miny, maxx, maxy);
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				bb = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
				result = ArrayOperations.Contour(bb, width, height, EightConnex, minx, miny, maxx, maxy);
				break;
			default:
		    	throw new IllegalArgumentException("Image type not supported (yet).");
		}
		
		return result;
	}
	
	/***
	 * Resize an image to another size without resampling 
	 * @param source
	 * @param Width
	 * @param Height
	 * @return
	 */
	public static BufferedImage Resize(BufferedImage source, int Width, int Height)
	{
		BufferedImage	imout;
		WritableRaster	wrout, wrin;

		// The new image is allocated through the shared Allocator instance with the source's type
		// but the requested size.
		Allocator	localallocator = Allocator.Instance();
		imout = localallocator.newBufferedImage(Width, Height, source.getType());
		localallocator = null;

		wrout = imout.getRaster();
		wrin = source.getRaster();
		// Only the overlapping top-left area is copied. A 100x50 source resized to 80x60 copies
		// 80x50 pixels, and the rest of the new image is left as the allocator returned it.
		int width = (source.getWidth()<Width) ? source.getWidth() : Width;
		int height = (source.getHeight()<Height) ? source.getHeight() : Height;

		switch(source.getType())
		{
			// These types have a single band, so only band 0 is copied.
			case BufferedImage.TYPE_BYTE_BINARY:
			case BufferedImage.TYPE_USHORT_GRAY:
			case BufferedImage.TYPE_BYTE_GRAY:
				for(int y=0; y<height; y++)
					for(int x=0; x<width; x++)
						wrout.setSample(x, y, 0, wrin.getSample(x, y, 0));
				break;
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_3BYTE_BGR:
				// These types have exactly three colour bands. TYPE_INT_ARGB and other types reach
				// the exception only after the new image has been allocated.
				for(int y=0; y<height; y++)
					for(int x=0; x<width; x++)
						for(int c=0; c<3; c++)
							wrout.setSample(x, y, c, wrin.getSample(x, y, c));
				break;
			default:
		    	throw new IllegalArgumentException("Image type not yet supported.");
		}
		wrout = null;
		wrin = null;
		return imout;
	}

	/**
	 * Pad an image
	 * @param bufferIn
	 * @param width
	 * @param height
	 * @param Val
	 * @return
	 */
	public static BufferedImage Padding(BufferedImage bufferIn, int width, int height, int Val)
	{
		BufferedImage		result;
		
		// The output is created by ImageNew.New from the requested size and bufferIn. The
		// three-argument overload then fills it with Val and centres the input in it.
		result = ImageNew.New(width, height, bufferIn);
		Padding(bufferIn, result, Val);
		return result;
	}

	public static void Padding(BufferedImage bufferIn, BufferedImage bufferOut, int Val)
	{
		int 	W, H, NewW, NewH;
		int 	x, y;
		int 	dx, dy;
		WritableRaster		wrout;
		WritableRaster		wrin;

		W = bufferIn.getWidth();
		H = bufferIn.getHeight();
		NewW = bufferOut.getWidth();
		NewH = bufferOut.getHeight();
		// The offset is half the growth, rounded down. Padding width 5 to 10 gives dx = 5>>1 = 2,
		// so 2 columns of Val go on the left and 3 on the right.
		dx = (NewW - W) >> 1;
		dy = (NewH - H) >> 1;

		wrin = bufferIn.getRaster();
		wrout = bufferOut.getRaster();

		// Fill runs first so that the margins keep Val once the copy overwrites the centre. It
		// also throws for types Fill does not handle.
		Fill(bufferOut, Val);

		for(y=0; y<H; y++)
			for(x=0; x<W; x++)
				wrout.setSample(x+dx, y+dy, 0, wrin.getSample(x, y, 0));

		wrout = null;
		wrin = null;
	}
	
	public static void UnPadding(BufferedImage bufferIn, BufferedImage bufferOut)
	{
		int 	W, H, NewW, NewH;
		int 	x, y;
		int 	dx, dy;
		WritableRaster		wrout;
		WritableRaster		wrin;

		W = bufferIn.getWidth();
		H = bufferIn.getHeight();
		NewW = bufferOut.getWidth();
		NewH = bufferOut.getHeight();
		// The offset is computed as in Padding but from the larger input. Cropping 10 to 5 gives
		// dx=2, reading x from 2 to 6, which undoes a Padding from 5 to 10 for band 0.
		dx = (W - NewW) >> 1;
		dy = (H - NewH) >> 1;

		wrin = bufferIn.getRaster();
		wrout = bufferOut.getRaster();
		// The loop runs over the smaller output, so every output pixel is written and no fill is
		// needed.
		for(y=0; y<NewH; y++)
			for(x=0; x<NewW; x++)
				wrout.setSample(x, y, 0, wrin.getSample(x+dx, y+dy, 0));

		wrout = null;
		wrin = null;
	}
		
	/***
	 * Move image to delta X and delta Y (either positive or negative)
	 * @param source
	 * @param deltax
	 * @param deltay
	 * @param filledvalue default value for missing points
	 */
	public static BufferedImage		Move(BufferedImage source, int deltax, int deltay, int filledvalue)
	{
		BufferedImage imout;

		// The output is created by ImageNew.Same, so it always matches the source for the checks
		// in the overloads that are called.
		imout = ImageNew.Same(source);
		Move(source, imout, deltax, deltay, filledvalue);
		return imout;
	}

	public static void		Move(BufferedImage source, BufferedImage result, int deltax, int deltay, int filledvalue)
	{
		// When both deltas are zero the first branch is taken, and MoveForward copies the image
		// unchanged.
		if ((0 <= deltax)&&(0 <= deltay))
			MoveForward(source, result, deltax, deltay, filledvalue);
		else if ((deltax <= 0)&&(deltay <= 0))
			MoveBackward(source, result, -deltax, -deltay, filledvalue);
		else // there are mixed deltas :(
		{
			// Mixed signs are handled as a copy followed by one pass per axis on result itself.
			// For deltax=3 and deltay=-2 this is MoveForward(result,result,3,0) then
			// MoveBackward(result,result,0,2). Each pass reads a source position before the pass
			// overwrites it.
			ImageNew.Copy(source, result);
			if (0 < deltax)
				MoveForward(result, result, deltax, 0, filledvalue);
			else if (deltax < 0)
				MoveBackward(result, result, -deltax, 0, filledvalue);
			if (0 < deltay)
				MoveForward(result, result, 0, deltay, filledvalue);
			else if (deltay < 0)
				MoveBackward(result, result, 0, -deltay, filledvalue);
		}
	}

	public static BufferedImage		MoveBackward(BufferedImage source, int deltax, int deltay, int filledvalue)
	{
		BufferedImage imout;

		// The output matches the source, so the dimension and type check in the overload always
		// passes.
		imout = ImageNew.Same(source);
		MoveBackward(source, imout, deltax, deltay, filledvalue);
		return imout;
	}
	
	/***
	 * Move image to delta X and delta Y (both positive) (top left to bottom right)
	 * (Image to paste on the left)
	 * @param source
	 * @param deltax
	 * @param deltay
	 * @param filledvalue default value for missing points
	 */
	public static void	MoveBackward(BufferedImage source, BufferedImage result, int deltax, int deltay, int filledvalue)
	{
		byte[]			cbbin;
		byte[]			cbbout;
		byte[]			bbin;
		byte[]			bbout;
		short[]			sbin;
		short[]			sbout;
		int 			gap;
		int 			pos, width, height;

		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Image source and result have different dimension or type.");
		if (deltax<0)
			throw new IllegalArgumentException("Delta X < 0");
		if (deltay<0)
			throw new IllegalArgumentException("Delta Y < 0");

		width = source.getWidth();
		height = source.getHeight();
		// w and h are the width and height of the area that still has source data.
		int w = width-deltax;
		int h = height-deltay;
	
		switch(source.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				cbbin = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
				cbbout = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();
				int channel = source.getRaster().getNumBands();

				// In interleaved colour data one pixel is channel bytes, so the offset and the row
				// lengths are scaled by the band count.
				gap = channel*(deltax+deltay*width);
				w *= channel;
				int wc = width*channel;
				pos=0;
				for(int y=0; y<h; y+=1, pos+=wc)
				{
					// Each row copies w bytes starting gap bytes ahead, then fills the rest of the
					// row. System.arraycopy handles overlap, so this also works when source and
					// result share a buffer.
					System.arraycopy(cbbin, pos+gap, cbbout, pos, w);
					Arrays.fill(cbbout, pos+w, pos+wc, (byte)filledvalue);
				}
				// After h rows, pos is at the first vacated row, and everything from there to the
				// end of the buffer is filled.
				Arrays.fill(cbbout, pos, cbbin.length, (byte)filledvalue);
			
				cbbout = null;
				cbbin = null;
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				bbin = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
				bbout = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();

				// Example with width 10, height 4, deltax 2, deltay 1: gap=12, w=8 and h=3. Row 0
				// receives source indices 12..19 at 0..7 and fill at 8..9, and after three rows
				// indices 30..39 are filled.
				gap = deltax+deltay*width;
				pos=0;
				for(int y=0; y<h; y+=1, pos+=width)
				{
					System.arraycopy(bbin, pos+gap, bbout, pos, w);
					Arrays.fill(bbout, pos+w, pos+width, (byte)filledvalue);
				}
				Arrays.fill(bbout, pos, bbin.length, (byte)filledvalue);
			
				bbout = null;
				bbin = null;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				sbin = ((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
				sbout = ((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();

				gap = deltax+deltay*width;
				pos=0;
				for(int y=0; y<h; y+=1, pos+=width)
				{
					System.arraycopy(sbin, pos+gap, sbout, pos, w);
					Arrays.fill(sbout, pos+w, pos+width, (short)filledvalue);
				}
				Arrays.fill(sbout, pos, sbin.length, (short)filledvalue);
			
				sbout = null;
				sbin = null;
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				// Binary pixels are packed, so the move goes through raster samples. The source
				// pixels are copied first, then the bottom rows and right columns are filled.
				WritableRaster wr2 = source.getRaster();
				WritableRaster wrr2 = result.getRaster();
				int x, y;

				for(y=0; y<h; y++)
					for(x=0; x<w; x++)
						wrr2.setSample(x, y, 0, wr2.getSample(x+deltax, y+deltay, 0));
				
				for(y=h; y<height; y++)
					for(x=0; x<width; x++)
						wrr2.setSample(x, y, 0, filledvalue);
				
				for(y=0; y<height; y++)
					for(x=w; x<width; x++)
						wrr2.setSample(x, y, 0, filledvalue);

				wrr2 = null;
				wr2 = null;
				break;
			// Packed-int types are listed here but throw like any unknown type.
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_RGB:
			default:
		    	throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	public static BufferedImage		MoveForward(BufferedImage source, int deltax, int deltay, int filledvalue)
	{
		BufferedImage imout;

		// The output matches the source, so the checks in the overload pass.
		imout = ImageNew.Same(source);
		MoveForward(source, imout, deltax, deltay, filledvalue);
		return imout;
	}

	/***
	 * Move image to delta X and delta Y (bot positive) (bottom right to top left)
	 * Image to paste on the left
	 * (in place copy so we start from bottom right)
	 * @param source
	 * @param deltax
	 * @param deltay
	 * @param filledvalue default value for missing points
	 */
	public static void		MoveForward(BufferedImage source, BufferedImage result, int deltax, int deltay, int filledvalue)
	{
		byte[]			cbbin;
		byte[]			cbbout;
		byte[]			bbin;
		byte[]			bbout;
		short[]			sbin;
		short[]			sbout;
		int 			gap;
		int 			pos, width, height;


		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Image source and result have different dimension or type.");
		if (deltax<0)
			throw new IllegalArgumentException("Delta X < 0");
		if (deltay<0)
			throw new IllegalArgumentException("Delta Y < 0");

		pos=0;
		width = source.getWidth();
		height = source.getHeight();
	
		switch(source.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				cbbin = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
				cbbout = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();
				int channel = source.getRaster().getNumBands();
				gap = channel*(deltax+deltay*width);
				
				int stop;
				// Rows are written from the bottom up and right to left. Because the read index p2
				// is always gap below the write index, an in-place call reads each source value
				// before it can be overwritten.
				for(int y=height-1; y >= deltay; y--)
				{
					// stop is the first byte of column deltax in row y. Bytes from the row end
					// down to stop are copied, and those before it down to the row start are
					// filled.
					stop = channel*(y*width + deltax);
					pos = channel*((y+1)*width) -1;
					int p2 = pos-gap;
					for(; pos >= stop; pos--, p2--)
						cbbout[pos] = cbbin[p2];
					stop = channel*y*width;
					for(; pos >= stop; pos--)
						cbbout[pos] = (byte)filledvalue;
				}
				// After the last copied row, pos points to the last byte of row deltay-1, so this
				// loop fills the top deltay rows.
				for(; pos >= 0; pos--)
					cbbout[pos] = (byte)filledvalue;
			
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				bbin = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
				bbout = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();
				// Example with width 10, deltax 2, deltay 1: gap=12. Row 3 writes index 39 down to
				// 32 from 27 down to 20, then fills 31 and 30. After row 1, pos is 9 and indices
				// 9..0 are filled.
				gap = deltax+deltay*width;

				for(int y=height-1; y >= deltay; y--)
				{
					int x = width-1;
					pos = x + y*width;
					int p2 = pos-gap;
					while (x >= deltax)
					{
						bbout[pos] = bbin[p2];
						x--;
						pos--;
						p2--;
					}
					while (x >= 0)
					{
						bbout[pos] = (byte)filledvalue;
						x--;
						pos--;
						p2--;
					}
				}
				// If deltay is 0 the row loop ends with pos at -1, so this loop does nothing.
				for(; pos >= 0; pos--)
					bbout[pos] = (byte)filledvalue;
			
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				sbin = ((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
				sbout = ((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();
				// This is the same bottom-up scheme as the gray byte case, applied to 16-bit
				// samples.
				gap = deltax+deltay*width;

				for(int y=height-1; y >= deltay; y--)
				{
					int x = width-1;
					pos = x + y*width;
					int p2 = pos-gap;
					while (x >= deltax)
					{
						sbout[pos] = sbin[p2];
						x--;
						pos--;
						p2--;
					}
					while (x >= 0)
					{
						sbout[pos] = (short)filledvalue;
						x--;
						pos--;
					}
				}
				for(; pos >= 0; pos--)
					sbout[pos] = (short)filledvalue;
			
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				WritableRaster wr2 = source.getRaster();
				WritableRaster wrr2 = result.getRaster();

				// Pixels at x >= deltax and y >= deltay are copied first. The left columns and
				// top rows are then set to filledvalue, as in the other branches.
				for(int y=height-1; y >= deltay; y--)
					for(int x=width-1; x >= deltax; x--)
						wrr2.setSample(x, y, 0, wr2.getSample(x-deltax, y-deltay, 0));
				for(int y=0; y<height; y++)
					for(int x=0; x<width; x++)
						if ((x < deltax)||(y < deltay))
							wrr2.setSample(x, y, 0, filledvalue);
				wrr2 = null;
				wr2 = null;
				break;
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_RGB:
			default:
		    	throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	/***
	 * Move the image circularly on X axis (delta either positive or negative)
	 * @param source
	 * @param result
	 * @param delta
	 */
	public static void MoveCircularHorizontal(BufferedImage source, BufferedImage result, int delta)
	{
		byte[]		srcbb;
		short[]		srcsb;
		byte[]		resbb;
		short[]		ressb;
		int 		y, x, p, posdel, pgap, pos;
		int 		width, height;
		int 		gap, widthdelta;

		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Image source and result have different dimension or type.");

		width = source.getWidth();
		height = source.getHeight();
		// For a negative delta, widthdelta is the number of columns copied without wrapping.
		widthdelta = width+delta;
		// gap is the number of columns that are not wrapped, in either direction.
		gap = source.getWidth() - Math.abs(delta);
		
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				srcbb = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
				resbb = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();
				
				// For delta>0 the row is rotated right. Output x≥delta takes source x-delta and
				// output x<delta takes source x+gap. With width 5 and delta 2, output 2..4 comes
				// from 0..2 and output 0..1 from 3..4.
				if (0 < delta)
				{
					p = posdel = 0;
					pos = delta;
					pgap = gap;
					for(y=0; y<height; y++)
					{
						// cat 1
						for(x=delta; x<width; x++, pos++, posdel++)
							resbb[pos] = srcbb[posdel];
						// cat 2
						for(x=0; x < delta; x++, p++, pgap++)
							resbb[p] = srcbb[pgap];
						// After each row the four cursors are advanced to their starting points in
						// the next row. With width 5 and delta 2, pos goes 5→7, posdel 3→5, p 2→5
						// and pgap 5→8.
						pos += delta;
						posdel += delta;
						p += gap;
						pgap += gap;
					}
				}
				else
				{
					// For delta<0 the row is rotated left. With width 5 and delta -2, output 0..2
					// comes from source 2..4 and output 3..4 from source 0..1. A delta of 0 also
					// takes this branch and copies each row whole.
					pgap = pos = 0;
					posdel = -delta;
					p = widthdelta;
					for(y=0; y<height; y++)
					{
						// cat 1
						for(x=0; x < widthdelta; x++, pos++, posdel++)
							resbb[pos] = srcbb[posdel];
						// cat 2
						for(x=widthdelta; x < width; x++, p++, pgap++)
							resbb[p] = srcbb[pgap];
						// Subtracting the negative delta advances the cursors by |delta|, so they
						// land on the next row's start positions.
						pos -= delta;
						posdel -= delta;
						p += gap;
						pgap += gap;
					}
				}
				resbb = null;
				srcbb = null;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				srcsb = ((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
				ressb = ((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();
				
				// This uses the same cursor scheme as the byte case, on 16-bit samples.
				if (0 < delta)
				{
					p = posdel = 0;
					pos = delta;
					pgap = gap;
					for(y=0; y<height; y++)
					{
						// cat 1
						for(x=delta; x<width; x++, pos++, posdel++)
							ressb[pos] = srcsb[posdel];
						// cat 2
						for(x=0; x < delta; x++, p++, pgap++)
							ressb[p] = srcsb[pgap];
						pos += delta;
						posdel += delta;
						p += gap;
						pgap += gap;
					}
				}
				else
				{
					pgap = pos = 0;
					posdel = -delta;
					p = widthdelta;
					for(y=0; y<height; y++)
					{
						// cat 1
						for(x=0; x < widthdelta; x++, pos++, posdel++)
							ressb[pos] = srcsb[posdel];
						// cat 2
						for(x=widthdelta; x < width; x++, p++, pgap++)
							ressb[p] = srcsb[pgap];
						pos -= delta;
						posdel -= delta;
						p += gap;
						pgap += gap;
					}
				}
				ressb = null;
				srcsb = null;
				break;
			// Packed, indexed and custom images are rejected explicitly, and so is every other
			// type through the default.
			case BufferedImage.TYPE_BYTE_BINARY:
			case BufferedImage.TYPE_BYTE_INDEXED:
			case BufferedImage.TYPE_CUSTOM:
		    	throw new IllegalArgumentException("Image type not yet supported.");

			default:
		    	throw new IllegalArgumentException("Image type not yet supported.");
		}
	}
	
	public static void MoveCircularVertical(BufferedImage source, BufferedImage result, int delta)
	{
		byte[]		srcbb;
		short[]		srcsb;
		byte[]		resbb;
		short[]		ressb;
		int 		y, x, heightdelta, posdel, pos;
		int 		width, height;
		int 		gap;

		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Image source and result have different dimension or type.");

		width = source.getWidth();
		height = source.getHeight();
		// gap is the number of rows that are shifted without wrapping.
		gap = source.getHeight() - Math.abs(delta);
		
		switch(source.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				srcbb = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
				resbb = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();
				
				// copy normal
				if (0 < delta)
				{
					heightdelta = height-delta;
					posdel = 0;
					pos = delta*width;
					for(y=0; y<heightdelta; y++)
						for(x=0; x<width; x++, pos++, posdel++)
							resbb[pos] = srcbb[posdel];
					// copy cirular
					posdel = 0;
					pos = gap*width;
					for(y=0; y<delta; y++)
						for(x=0; x<width; x++, pos++, posdel++)
							resbb[posdel] = srcbb[pos];
				}
				else
				{
					// The local delta is made positive so the same counts serve the upward
					// rotation. With height 5 and delta -2, output rows 0..2 come from source rows
					// 2..4 and output rows 3..4 from rows 0..1. A delta of 0 takes this branch and
					// copies every row.
					delta = -delta;
					// copy normal
					heightdelta = height-delta;
					posdel = 0;
					pos = delta*width;
					for(y=0; y<heightdelta; y++)
						for(x=0; x<width; x++, pos++, posdel++)
							resbb[posdel] = srcbb[pos];
					// copy cirular
					posdel = 0;
					pos = gap*width;
					for(y=0; y<delta; y++)
						for(x=0; x<width; x++, pos++, posdel++)
							resbb[pos] = srcbb[posdel];
				}
				resbb = null;
				srcbb = null;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				srcsb = ((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
				ressb = ((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();
				
				// copy normal
				if (0 < delta)
				{
					// This follows the byte case row for row on 16-bit samples.
					heightdelta = height-delta;
					posdel = 0;
					pos = delta*width;
					for(y=0; y<heightdelta; y++)
						for(x=0; x<width; x++, pos++, posdel++)
							ressb[pos] = srcsb[posdel];
					// copy cirular
					posdel = 0;
					pos = gap*width;
					for(y=0; y<delta; y++)
						for(x=0; x<width; x++, pos++, posdel++)
							ressb[posdel] = srcsb[pos];
				}
				else
				{
					delta = -delta;
					// copy normal
					heightdelta = height-delta;
					posdel = 0;
					pos = delta*width;
					for(y=0; y<heightdelta; y++)
						for(x=0; x<width; x++, pos++, posdel++)
							ressb[posdel] = srcsb[pos];
					// copy cirular
					posdel = 0;
					pos = gap*width;
					for(y=0; y<delta; y++)
						for(x=0; x<width; x++, pos++, posdel++)
							ressb[pos] = srcsb[posdel];
				}
				ressb = null;
				srcsb = null;
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
			case BufferedImage.TYPE_BYTE_INDEXED:
			case BufferedImage.TYPE_CUSTOM:
		    	throw new IllegalArgumentException("Image type not yet supported.");

			default:
		    	throw new IllegalArgumentException("Image type not yet supported.");
		}
	}

	/***
	 * Apply a Look up table on an image - no interpolation
	 * lut must not have negative values
	 * @param source
	 * @param lut
	 * @return
	 */
	public static BufferedImage Lut(BufferedImage source, final int[] lut)
	{
		BufferedImage result;

		// The output matches the source, so the overload's type and size check passes and the
		// table is then applied.
		result = ImageNew.Same(source);
		Lut(source, lut, result);
		return result;
	}

	public static void Lut(final BufferedImage source, final int[] lut, BufferedImage result)
	{
		int[] ibin, ibout;
		byte[] bbin, bbout;
		short[] sbin, sbout;

		// Source and result must share type and size. The table length is checked per type below.
		if (!ImageTools.areDimensionsAndTypeEqual(source, result))
			throw new IllegalArgumentException("Images have different types or dimensions.");

		switch(source.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
			switch(source.getRaster().getDataBuffer().getDataType())
			{
				case DataBuffer.TYPE_INT:
					ibin = ((DataBufferInt)(source.getRaster().getDataBuffer())).getData();
					ibout = ((DataBufferInt)(result.getRaster().getDataBuffer())).getData();
					// For int buffers the table length is not checked here. Range handling is left
					// to ArrayOperations.Lut.
					ArrayOperations.Lut(ibin, lut, ibout);
					ibout = null;
					ibin = null;
					break;
				default:
					throw new IllegalArgumentException("DataBuffer type not supported.");
			}
			break;
		case BufferedImage.TYPE_BYTE_GRAY:
			// One entry is needed for each of the 256 possible byte values. Any other length is
			// rejected before the arrays are read.
			if (lut.length != 256)
				throw new IllegalArgumentException("lut.length != 256");
			bbin = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
			bbout = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();
			ArrayOperations.Lut(bbin, lut, bbout);
			bbout = null;
			bbin = null;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			// One entry is needed for each of the 65536 possible ushort values. Any other length
			// is rejected before any work is done.
			if (lut.length != (1<<16))
				throw new IllegalArgumentException("lut.length != 65536");
			sbin = ((DataBufferUShort)(source.getRaster().getDataBuffer())).getData();
			sbout = ((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();
			ArrayOperations.Lut(sbin, lut, sbout);
			sbout = null;
			sbin = null;
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

}
