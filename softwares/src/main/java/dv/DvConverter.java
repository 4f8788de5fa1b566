/*
 * Moves voxel data between DV volumes and java.awt BufferedImage objects. Universal copies a
 * volume channel by channel into another sample type through ArrayConverter. The DVtoBufferedImage
 * and Dv*toBufferedImage methods extract XY, XZ or YZ planes, or sub-blocks, into images.
 * BufferedImageToDV writes planes or blocks back into a volume, and DVtoStack turns every z plane
 * into its own image. Each extraction comes in two forms: one allocates an image of the matching
 * type and then calls the other, which checks size and type and fills a caller-supplied image.
 */
package dv;

import arrays.ArrayConverter;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import utils.strings.StringToolsImageDV;

/** 
 * convert between different DV types
 */
public class DvConverter {


	/**
	 * Builds the text of the exception thrown for a source/target type pair that Universal cannot
	 * convert, naming both types through StringToolsImageDV.NameOfType.
	 */
	private static String MessageError(DV source, DV target){
		StringBuilder message = new StringBuilder(13);
		message.append("Configuration not supported: Convert(").append(StringToolsImageDV.NameOfType(source.Type)).append(",");
		message.append(StringToolsImageDV.NameOfType(target.Type)).append(")");
		return (message.toString());
	}
	

	/** convert source into the given type, return it */
	public static DV Universal(DV source, int type){
		// The target volume comes from DvNew.Same, built from the source and the requested type,
		// and is then filled by the two-argument overload. Any exception from that overload leaves
		// the caller with no result.
		DV result = DvNew.Same(source, type);
		Universal(source, result);
		return result;
	}
	
	/** convert source into the type of target
	 * DV types: 8 = unsigned byte, 16 = unsigned short, 32 = int, -32 = float, 64 = double */
	public static void Universal(DV source, DV target){
		// DvTools.areDimensionsEqual decides whether the volumes are compatible; the exception is
		// thrown before any channel is touched.
		if (! DvTools.areDimensionsEqual(source, target))
			throw new IllegalArgumentException("DVs have different type or dimensions.");
		// Length is the element count per channel and is used only for same-type copies; the
		// ArrayConverter calls size themselves from the arrays passed in.
		int length = source.Length;
		// The source type is dispatched first, then the target type. An unsupported pair already
		// fails on channel 0, so a failed call writes nothing into the target.
		for (int c = 0; c < source.Channel; c++){
			switch(source.Type){
			case DV.TYPE_BYTE_GRAY:
				switch(target.Type){
				case DV.TYPE_BYTE_GRAY:
					// Same type on both sides needs no conversion, so the channel array is copied
					// as is.
					System.arraycopy(source.getDataBufferByte(c), 0, target.getDataBufferByte(c), 0, length);
					break;
				case DV.TYPE_SHORT_GRAY:
					ArrayConverter.UnsignedByteToShort(source.getDataBufferByte(c), target.getDataBufferShort(c));
					break;
				case DV.TYPE_INT_GRAY:
					ArrayConverter.UnsignedByteToInt(source.getDataBufferByte(c), target.getDataBufferInt(c));
					break;
				case DV.TYPE_FLOAT_GRAY:
					ArrayConverter.UnsignedByteToFloat(source.getDataBufferByte(c), target.getDataBufferFloat(c));
					break;
				case DV.TYPE_DOUBLE_GRAY:
					ArrayConverter.UnsignedByteToDouble(source.getDataBufferByte(c), target.getDataBufferDouble(c));
					break;
				default :
					throw new IllegalArgumentException(MessageError(source, target));
				}
				break;
			case DV.TYPE_SHORT_GRAY:
				switch(target.Type){
				case DV.TYPE_BYTE_GRAY:
					ArrayConverter.UnsignedShortToByte(source.getDataBufferShort(c), target.getDataBufferByte(c));
					break;
				case DV.TYPE_SHORT_GRAY:
					System.arraycopy(source.getDataBufferShort(c), 0, target.getDataBufferShort(c), 0, length);
					break;
				case DV.TYPE_INT_GRAY:
					ArrayConverter.UnsignedShortToInt(source.getDataBufferShort(c), target.getDataBufferInt(c));
					break;
				case DV.TYPE_FLOAT_GRAY:
					ArrayConverter.UnsignedShortToFloat(source.getDataBufferShort(c), target.getDataBufferFloat(c));
					break;
				case DV.TYPE_DOUBLE_GRAY:
					ArrayConverter.UnsignedShortToDouble(source.getDataBufferShort(c), target.getDataBufferDouble(c));
					break;
				default :
					throw new IllegalArgumentException(MessageError(source, target));
				}
				break;
			case DV.TYPE_INT_GRAY:
				switch(target.Type){
				case DV.TYPE_BYTE_GRAY:
					ArrayConverter.IntToByte(source.getDataBufferInt(c), target.getDataBufferByte(c));
					break;
				case DV.TYPE_SHORT_GRAY:
					ArrayConverter.IntToShort(source.getDataBufferInt(c), target.getDataBufferShort(c));
					break;
				case DV.TYPE_INT_GRAY:
					System.arraycopy(source.getDataBufferInt(c), 0, target.getDataBufferInt(c), 0, length);
					break;
				case DV.TYPE_FLOAT_GRAY:
					ArrayConverter.IntToFloat(source.getDataBufferInt(c), target.getDataBufferFloat(c));
					break;
				case DV.TYPE_DOUBLE_GRAY:
					ArrayConverter.IntToDouble(source.getDataBufferInt(c), target.getDataBufferDouble(c));
					break;
				default :
					throw new IllegalArgumentException(MessageError(source, target));
				}
				break;
			// Float and double sources have no branch here, so they always throw whatever the
			// target type is.
			default :
				throw new IllegalArgumentException(MessageError(source, target));
			}
		}
	}
	
	
	//--------------------------------------------------------------
	// DV slices 
	//--------------------------------------------------------------
	
	/** convert 2D slice at z plane in dv to BufferedImage.TYPE_3BYTE_BGR 
	 * take all 3 channels, or the only channel centered on gray tone */
	public static BufferedImage DVtoBufferedImage(DV dv, int slice){
		// A single-channel volume is sent to the gray-image overload for channel 0, so the result
		// is a gray image, not a BGR one.
		if (dv.Channel == 1) return (DVtoBufferedImage(dv, 0, slice));
		// Two or three channels are accepted. With two channels the third byte of each pixel is
		// never written and keeps the zero of a newly created image.
		if (3 < dv.Channel) throw new IllegalArgumentException("Maximum 3 channels required.");
		BufferedImage result = null;
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			result = new BufferedImage(dv.SizeX, dv.SizeY, BufferedImage.TYPE_3BYTE_BGR);
			DVtoBufferedImage(dv, slice, result);
			break;
		default :
			throw new IllegalArgumentException("DV type not supported.");
		}
		return result;
	}
	
	/** convert 2D slice at z plane in dv to BufferedImage.TYPE_3BYTE_BGR
	 * channel c is written to byte c of each pixel triplet (stored as B, G, R) */
	public static void DVtoBufferedImage(DV dv, int slice, BufferedImage result){
		// Same single-channel shortcut as the allocating overload, but this one writes into the
		// given image, which must then be gray.
		if (dv.Channel == 1) {DVtoBufferedImage(dv, 0, slice, result);return;}
		int width = dv.SizeX, height = dv.SizeY;
		if ((width != result.getWidth()) || (height != result.getHeight()))
			throw new IllegalArgumentException("DV and image dimensions do not match.");
		// pos is the first element of the requested plane in each channel array, LayerSize
		// elements per plane.
		int pos = dv.LayerSize * slice, posim, posdv;
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			if (result.getType() != BufferedImage.TYPE_3BYTE_BGR)
				throw new IllegalArgumentException("DV and image type do not match.");
			// A TYPE_3BYTE_BGR image keeps its pixels interleaved in one byte array, three bytes
			// per pixel.
			byte[] bb = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
			byte[] band;
			for (int c = 0; c < dv.Channel; c++){
				band = dv.getDataBufferByte(c);
				// Channel c goes to byte offset c of each triplet, and posim advances by 3 per
				// pixel. Example: channel 1, pixel 2 of the plane is written at index 1 + 2*3 = 7.
				// Channel 0 therefore lands in the blue byte and channel 2 in red.
				posim = c;
				// posdv walks the plane row by row without padding, so it simply counts up from
				// pos.
				posdv = pos;
				for (int y = 0; y < height; y++){
					for (int x = 0; x < width; x++){
						bb[posim] = band[posdv];
						posim += 3;
						posdv++;
					}
				}
				band = null;
			}
			break;
		default :
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}
	
	/** convert 2D slice at z plane of a given channel in dv to a gray BufferedImage 
	 * (or an integer image for int DVs) */
	public static BufferedImage DVtoBufferedImage(DV dv, int channel, int slice){
		// The image type is picked to match the sample width, so the filling overload below can
		// copy samples without conversion.
		BufferedImage result = null;
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			result = new BufferedImage(dv.SizeX, dv.SizeY, BufferedImage.TYPE_BYTE_GRAY);
			break;
		case DV.TYPE_SHORT_GRAY:
			result = new BufferedImage(dv.SizeX, dv.SizeY, BufferedImage.TYPE_USHORT_GRAY);
			break;
		case DV.TYPE_INT_GRAY:
			// Int volumes have no standard BufferedImage type, so a one-band integer image is made
			// through ImageNew.Integer.
			result = ImageNew.Integer(dv.SizeX, dv.SizeY, 1);
			break;
		default :
			throw new IllegalArgumentException("DV type not supported.");
		}
		DVtoBufferedImage(dv, channel, slice, result);
		return result;
	}
	
	/** convert 2D slice at z plane for a given channel in dv to BufferedImage (whatever type is required)
	 * in the common case, a mono BufferedImage is either required.
	 * Result is input as argument and assumed already properly dimensioned */
	public static void DVtoBufferedImage(DV dv, int channel, int slice, BufferedImage result){
		// Only the size and the sample type are checked; the channel and slice indexes are not
		// validated here and an out-of-range value surfaces as an exception from the array access
		// or the copy.
		if ((dv.SizeX != result.getWidth()) || (dv.SizeY != result.getHeight()))
			throw new IllegalArgumentException("DV and image dimensions do not match.");
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			if (result.getType() != BufferedImage.TYPE_BYTE_GRAY)
				throw new IllegalArgumentException("DV and image type do not match.");
			byte[] bbim = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
			byte[] bbdv = dv.getDataBufferByte(channel);
			// The whole plane is copied as one block of LayerSize values from slice*LayerSize, so
			// the image buffer must hold the plane's rows back to back with no padding. Example:
			// LayerSize 12, slice 2 copies elements 24 to 35.
			System.arraycopy(bbdv, slice*dv.LayerSize, bbim, 0, dv.LayerSize);
			break;
		case DV.TYPE_SHORT_GRAY:
			if (result.getType() != BufferedImage.TYPE_USHORT_GRAY)
				throw new IllegalArgumentException("DV and image type do not match.");
			short[] sbim = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
			short[] sbdv = dv.getDataBufferShort(channel);
			System.arraycopy(sbdv, slice*dv.LayerSize, sbim, 0, dv.LayerSize);
			break;
		case DV.TYPE_INT_GRAY:
			// The int branch lets the image through when it is TYPE_CUSTOM or its buffer is of int
			// type, then reads the buffer as a DataBufferInt.
			if ((result.getType() != BufferedImage.TYPE_CUSTOM) && (result.getRaster().getDataBuffer().getDataType() != DataBufferInt.TYPE_INT))
				throw new IllegalArgumentException("DV and image type do not match.");
			int[] ibim = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
			int[] ibdv = dv.getDataBufferInt(channel);
			System.arraycopy(ibdv, slice*dv.LayerSize, ibim, 0, dv.LayerSize);
			break;
		default :
			throw new IllegalArgumentException("DV type not supported.");
		}
	}
	
	//--------------------------------------------------------------
	// DV blocks 
	//--------------------------------------------------------------
	
	/** from position (dvstartx,dvstarty,dvstartz) in the input DV,
	 * position (imstartx, imstarty) in the result BufferedImage array
	 * starting image in the array is imstartnum,
	 * the length of the block to be transferred is (lengthx, lengthy, lengthz) pixels */
	public static void DVtoBufferedImage(DV dv, int dvstartx, int dvstarty, int dvstartz, int lengthx, int lengthy, int lengthz,
			BufferedImage[] result, int imstartx, int imstarty, int imstartnum){
		// All images in the array are assumed to share the width of result[imstartnum]; only that
		// first image is checked for sample type below.
		int imwidth = result[imstartnum].getWidth();
		int dvwidth = dv.SizeX;
		// pos is the image index of the block's top-left corner. Example: width 100, imstartx 10,
		// imstarty 5 gives 5*100 + 10 = 510. It is reused unchanged for every image in the run.
		int pos = imstarty * imwidth + imstartx;
		float[] fbim, fbdv;
		short[] sbim, sbdv;
		byte[] bbim, bbdv;
		double[] dbim, dbdv;
		int y,z,impos,dvpos;
		// Only channel 0 of the volume is read. Int volumes have no branch here and throw.
		switch(dv.Type){
		case DV.TYPE_FLOAT_GRAY:
			// Float and double images have no predefined BufferedImage type, so those branches
			// check the DataBuffer type; byte and short check the image type instead.
			if (result[imstartnum].getRaster().getDataBuffer().getDataType() != DataBufferFloat.TYPE_FLOAT)
				throw new IllegalArgumentException("DV and image type do not match.");
			fbdv = dv.getDataBufferFloat(0);
			for (z = 0; z < lengthz; z++){
				fbim = ((DataBufferFloat)result[imstartnum + z].getRaster().getDataBuffer()).getData();
				// Each z step targets the next image in the array and the matching plane
				// dvstartz+z. Rows advance by the image width on one side and SizeX on the other,
				// and each row copies lengthx samples. The block must fit in both images and
				// volume, or the copy throws.
				for (y = 0, impos = pos, dvpos = dv.Position(dvstartx, dvstarty, dvstartz + z); y < lengthy; y++, impos += imwidth, dvpos += dvwidth)
					System.arraycopy(fbdv, dvpos, fbim, impos, lengthx);
				fbim = null;
			}
			fbdv = null;
			break;
		case DV.TYPE_SHORT_GRAY:
			if (result[imstartnum].getType() != BufferedImage.TYPE_USHORT_GRAY)
				throw new IllegalArgumentException("DV and image type do not match.");
			sbdv = dv.getDataBufferShort(0);
			for (z = 0; z < lengthz; z++){
				sbim = ((DataBufferUShort)result[imstartnum + z].getRaster().getDataBuffer()).getData();
				for (y = 0, impos = pos, dvpos = dv.Position(dvstartx, dvstarty, dvstartz + z); y < lengthy; y++, impos += imwidth, dvpos += dvwidth)
					System.arraycopy(sbdv, dvpos, sbim, impos, lengthx);
				sbim = null;
			}
			sbdv = null;
			break;
		case DV.TYPE_BYTE_GRAY:
			if (result[imstartnum].getType() != BufferedImage.TYPE_BYTE_GRAY)
				throw new IllegalArgumentException("DV and image type do not match.");
			bbdv = dv.getDataBufferByte(0);
			for (z = 0; z < lengthz; z++){
				bbim = ((DataBufferByte)result[imstartnum + z].getRaster().getDataBuffer()).getData();
				for (y = 0, impos = pos, dvpos = dv.Position(dvstartx, dvstarty, dvstartz + z); y < lengthy; y++, impos += imwidth, dvpos += dvwidth)
					System.arraycopy(bbdv, dvpos, bbim, impos, lengthx);
				bbim = null;
			}
			bbdv = null;
			break;
		case DV.TYPE_DOUBLE_GRAY:
			if (result[imstartnum].getRaster().getDataBuffer().getDataType() != DataBufferDouble.TYPE_DOUBLE)
				throw new IllegalArgumentException("DV and image type do not match.");
			dbdv = dv.getDataBufferDouble(0);
			for (z = 0; z < lengthz; z++){
				dbim = ((DataBufferDouble)result[imstartnum + z].getRaster().getDataBuffer()).getData();
				for (y = 0, impos = pos, dvpos = dv.Position(dvstartx, dvstarty, dvstartz + z); y < lengthy; y++, impos += imwidth, dvpos += dvwidth)
					System.arraycopy(dbdv, dvpos, dbim, impos, lengthx);
				dbim = null;
			}
			dbdv = null;
			break;
		default :
			throw new IllegalArgumentException("DV type not supported.");
		}
	}
	

	
	//--------------------------------------------------------------
	// DV XZ plane 
	//--------------------------------------------------------------
	
	/** convert 2D slice on xz plane in dv to a gray BufferedImage 
	 * (or an integer image for int DVs)
	 */
	public static BufferedImage DvXZtoBufferedImage(DV dv, int channel, int xz){
		BufferedImage result = null;
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			// The image holds one row per z plane: width SizeX, height SizeZ.
			result = new BufferedImage(dv.SizeX, dv.SizeZ, BufferedImage.TYPE_BYTE_GRAY);
			break;
		case DV.TYPE_SHORT_GRAY:
			result = new BufferedImage(dv.SizeX, dv.SizeZ, BufferedImage.TYPE_USHORT_GRAY);
			break;
		case DV.TYPE_INT_GRAY:
			result = ImageNew.Integer(dv.SizeX, dv.SizeZ, 1);
			break;
		default :
			throw new IllegalArgumentException("DV type not supported.");
		}
		// The filling overload handles byte and short volumes only.
		DvXZtoBufferedImage(dv, channel, xz, result);
		return result;
	}
	
	/** convert 2D slice on xz plane in dv to BufferedImage.TYPE_GRAY (same type as dv) 
	 */
	public static void DvXZtoBufferedImage(DV dv, int channel, int xz, BufferedImage result){
		if ((dv.SizeX != result.getWidth()) || (dv.SizeZ != result.getHeight()))
			throw new IllegalArgumentException("DV and image dimensions do not match.");
		byte[] bbdv;
		byte[] bbim;
		short[] sbdv;
		short[] sbim;
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			if (result.getType() != BufferedImage.TYPE_BYTE_GRAY)
				throw new IllegalArgumentException("DV and image type do not match.");
			bbim = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
			bbdv = dv.getDataBufferByte(channel);
			// xz is a y index. Row xz of plane z starts at xz*SizeX + z*LayerSize, and the image
			// row z starts at z*SizeX. Example: SizeX 4, LayerSize 12, xz 2 reads from 8, 20, 32
			// and so on, each time SizeX samples.
			for (int z = 0, pos2 = 0, pos = xz * dv.SizeX; z < dv.SizeZ; z++, pos2 += dv.SizeX, pos += dv.LayerSize)
				System.arraycopy(bbdv, pos, bbim, pos2, dv.SizeX);
			bbdv = null;
			bbim = null;
			break;
		case DV.TYPE_SHORT_GRAY:
			if (result.getType() != BufferedImage.TYPE_USHORT_GRAY)
				throw new IllegalArgumentException("DV and image type do not match.");
			sbim = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
			sbdv = dv.getDataBufferShort(channel);
			for (int z = 0, pos2 = 0, pos = xz * dv.SizeX; z < dv.SizeZ; z++, pos2 += dv.SizeX, pos += dv.LayerSize)
				System.arraycopy(sbdv, pos, sbim, pos2, dv.SizeX);
			sbdv = null;
			sbim = null;
			break;
		default :
			throw new IllegalArgumentException("DV type not supported.");
		}
	}
	
	//--------------------------------------------------------------
	// DV YZ plane 
	//--------------------------------------------------------------

	/** convert 2D slice on yz plane in dv to BufferedImage.TYPE_GRAY (same type as dv) 
	 */
	public static BufferedImage DvYZtoBufferedImage(DV dv, int channel, int yz){
		BufferedImage result = null;
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			// The image is the SizeY by SizeZ cut at fixed x, so its width is SizeY.
			result = new BufferedImage(dv.SizeY, dv.SizeZ, BufferedImage.TYPE_BYTE_GRAY);
			break;
		case DV.TYPE_SHORT_GRAY:
			result = new BufferedImage(dv.SizeY, dv.SizeZ, BufferedImage.TYPE_USHORT_GRAY);
			break;
		case DV.TYPE_INT_GRAY:
			result = ImageNew.Integer(dv.SizeY, dv.SizeZ, 1);
			break;
		default :
			throw new IllegalArgumentException("DV type not supported.");
		}
		// The filling overload handles byte and short volumes only.
		DvYZtoBufferedImage(dv, channel, yz, result);
		return result;
	}
	
	/** convert 2D slice on yz plane in dv to BufferedImage.TYPE_GRAY (same type as dv) 
	 */
	public static void DvYZtoBufferedImage(DV dv, int channel, int yz, BufferedImage result){
		// The image width must equal SizeY, not SizeX, because the cut runs along y.
		if ((dv.SizeY != result.getWidth()) || (dv.SizeZ != result.getHeight()))
			throw new IllegalArgumentException("DV and image dimensions do not match.");
		byte[] bbdv;
		byte[] bbim;
		short[] sbdv;
		short[] sbim;
		// yz is an x index. pos starts at column yz of row 0 of plane 0 and moves down one row per
		// step by adding SizeX.
		int z,y,pos,pos2;
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			if (result.getType() != BufferedImage.TYPE_BYTE_GRAY)
				throw new IllegalArgumentException("DV and image type do not match.");
			bbim = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
			bbdv = dv.getDataBufferByte(channel);
			// pos is never reset between planes. After SizeY steps it has moved SizeY*SizeX, which
			// lands on column yz of the next plane only because planes follow each other with
			// SizeX*SizeY samples. Example: SizeX 4, SizeY 3, yz 1 reads 1, 5, 9, then 13, 17, 21.
			// pos2 fills the image row by row.
			for (z = 0, y=0, pos2 = 0, pos = yz; z < dv.SizeZ; z++)
				for (y = 0; y < dv.SizeY; y++, pos += dv.SizeX, pos2++)
					bbim[pos2] = bbdv[pos];
			bbdv = null;
			bbim = null;
			break;
		case DV.TYPE_SHORT_GRAY:
			if (result.getType() != BufferedImage.TYPE_USHORT_GRAY)
				throw new IllegalArgumentException("DV and image type do not match.");
			sbim = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
			sbdv = dv.getDataBufferShort(channel);
			for (z = 0, y=0, pos2 = 0, pos = yz; z < dv.SizeZ; z++)
				for (y = 0; y < dv.SizeY; y++, pos += dv.SizeX, pos2++)
					sbim[pos2] = sbdv[pos];
			sbdv = null;
			sbim = null;
			break;
		default :
			throw new IllegalArgumentException("DV type not supported.");
		}
	}
	
	//--------------------------------------------------------------
	// BufferedImage as DV slices 
	//--------------------------------------------------------------

	public static void BufferedImageToDV(BufferedImage image, DV dv, int channel, int slice){
		// Copies one whole image into plane slice of the given channel, the reverse of the
		// single-plane extraction.
		if ((image.getWidth() != dv.SizeX) || (image.getHeight() != dv.SizeY))
			throw new IllegalArgumentException("Image and DV have different dimensions.");
		if (image.getRaster().getNumBands() != dv.Channel)
			throw new IllegalArgumentException("Image and DV have different number of bands/channels.");
		// Because the band count must equal Channel and Channel must be 1, only one-band images
		// and channel 0 can reach the copies below.
		if (dv.Channel != 1)
			throw new IllegalArgumentException("Only mono-channel DV are supported (so far).");
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			// The match is checked on the DataBuffer type, so any image type backed by the right
			// buffer kind is accepted, including custom float and double images.
			if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE)
				throw new IllegalArgumentException("Image and DV have different DataBuffer type.");
			byte[] bbim = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
			byte[] bbdv = dv.getDataBufferByte(channel);
			// As with extraction, the image buffer must hold exactly one packed plane of LayerSize
			// samples; it overwrites elements slice*LayerSize to (slice+1)*LayerSize - 1.
			System.arraycopy(bbim, 0, bbdv, slice*dv.LayerSize, dv.LayerSize);
			bbdv = null;
			bbim = null;
			break;
		case DV.TYPE_SHORT_GRAY:
			if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_USHORT)
				throw new IllegalArgumentException("Image and DV have different DataBuffer type.");
			short[] sbim = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
			short[] sbdv = dv.getDataBufferShort(channel);
			System.arraycopy(sbim, 0, sbdv, slice*dv.LayerSize, dv.LayerSize);
			sbdv = null;
			sbim = null;
			break;
		case DV.TYPE_INT_GRAY:
			if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
				throw new IllegalArgumentException("Image and DV have different DataBuffer type.");
			int[] ibim = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
			int[] ibdv = dv.getDataBufferInt(channel);
			System.arraycopy(ibim, 0, ibdv, slice*dv.LayerSize, dv.LayerSize);
			ibdv = null;
			ibim = null;
			break;
		case DV.TYPE_FLOAT_GRAY:
			if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT)
				throw new IllegalArgumentException("Image and DV have different DataBuffer type.");
			float[] fbim = ((DataBufferFloat)image.getRaster().getDataBuffer()).getData();
			float[] fbdv = dv.getDataBufferFloat(channel);
			System.arraycopy(fbim, 0, fbdv, slice*dv.LayerSize, dv.LayerSize);
			fbdv = null;
			fbim = null;
			break;
		case DV.TYPE_DOUBLE_GRAY:
			if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_DOUBLE)
				throw new IllegalArgumentException("Image and DV have different DataBuffer type.");
			double[] dbim = ((DataBufferDouble)image.getRaster().getDataBuffer()).getData();
			double[] dbdv = dv.getDataBufferDouble(channel);
			System.arraycopy(dbim, 0, dbdv, slice*dv.LayerSize, dv.LayerSize);
			dbdv = null;
			dbim = null;
			break;
		default :
			throw new IllegalArgumentException("Unknown DV type.");
		}
	}
	
	//--------------------------------------------------------------
	// BufferedImage as DV block 
	//--------------------------------------------------------------
	
	/** from position (imstartx, imstarty) in the BufferedImage array,
	 * to the DV array of positions (dvstartx,dvstarty,dvstartz)
	 * starting image in the array is imstart,
	 * the length of the block to be transferred is (lengthx, lengthy, nbimages) pixels */
	public static void BufferedImageToDV(BufferedImage[] images, int imstartx, int imstarty, int lengthx, int lengthy,
			int imstart, int nbimages, DV dv, int dvstartx, int dvstarty, int dvstartz){
		// Image imstart+i is written into plane dvstartz+i with the same x/y window each time, so
		// nbimages consecutive planes are filled. Every check happens per image in the overload
		// below.
		for (int i = 0; i < nbimages; i++)
			BufferedImageToDV(images[imstart+i], imstartx, imstarty, lengthx, lengthy, dv, dvstartx, dvstarty, dvstartz+i);
	}
	
	/** from position (imstartx, imstarty) in the BufferedImage,
	 * to the DV position (dvstartx,dvstarty,dvstartz)
	 * the length of the block to be transferred is (lengthx, lengthy) pixels */
	public static void BufferedImageToDV(BufferedImage image, int imstartx, int imstarty, int lengthx, int lengthy,
			DV dv, int dvstartx, int dvstarty, int dvstartz){
		// Only the band count, channel count and buffer type are checked; the block bounds are
		// left to System.arraycopy, which throws if a row runs past either array.
		if (image.getRaster().getNumBands() != dv.Channel)
			throw new IllegalArgumentException("Image and DV have different number of bands/channels.");
		if (dv.Channel != 1)
			throw new IllegalArgumentException("Only mono-channel DV are supported (so far).");
		int imwidth = image.getWidth();
		int dvwidth = dv.SizeX;
		// Image and volume start positions are computed once. Each row then advances by the image
		// width and by SizeX respectively, and lengthx samples are copied per row.
		int impos = imstarty * imwidth + imstartx;
		// dv.Position turns the voxel coordinates into the flat index used in channel 0's array.
		int dvpos = dv.Position(dvstartx, dvstarty, dvstartz);
		float[] fbim, fbdv;
		int[] ibim, ibdv;
		short[] sbim, sbdv;
		byte[] bbim, bbdv;
		double[] dbim, dbdv;
		int y;
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE)
				throw new IllegalArgumentException("Image and DV have different DataBuffer type.");
			bbim = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
			bbdv = dv.getDataBufferByte(0);
			for (y = 0; y < lengthy; y++, impos += imwidth, dvpos += dvwidth)
				System.arraycopy(bbim, impos, bbdv, dvpos, lengthx);
			bbdv = null;
			bbim = null;
			break;
		case DV.TYPE_SHORT_GRAY:
			if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_USHORT)
				throw new IllegalArgumentException("Image and DV have different DataBuffer type.");
			sbim = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
			sbdv = dv.getDataBufferShort(0);
			for (y = 0; y < lengthy; y++, impos += imwidth, dvpos += dvwidth)
				System.arraycopy(sbim, impos, sbdv, dvpos, lengthx);
			sbdv = null;
			sbim = null;
			break;
		case DV.TYPE_INT_GRAY:
			if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
				throw new IllegalArgumentException("Image and DV have different DataBuffer type.");
			ibim = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
			ibdv = dv.getDataBufferInt(0);
			for (y = 0; y < lengthy; y++, impos += imwidth, dvpos += dvwidth)
				System.arraycopy(ibim, impos, ibdv, dvpos, lengthx);
			ibdv = null;
			ibim = null;
			break;
		case DV.TYPE_FLOAT_GRAY:
			if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT)
				throw new IllegalArgumentException("Image and DV have different DataBuffer type.");
			fbim = ((DataBufferFloat)image.getRaster().getDataBuffer()).getData();
			fbdv = dv.getDataBufferFloat(0);
			for (y = 0; y < lengthy; y++, impos += imwidth, dvpos += dvwidth)
				System.arraycopy(fbim, impos, fbdv, dvpos, lengthx);
			fbdv = null;
			fbim = null;
			break;
		case DV.TYPE_DOUBLE_GRAY:
			if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_DOUBLE)
				throw new IllegalArgumentException("Image and DV have different DataBuffer type.");
			dbim = ((DataBufferDouble)image.getRaster().getDataBuffer()).getData();
			dbdv = dv.getDataBufferDouble(0);
			for (y = 0; y < lengthy; y++, impos += imwidth, dvpos += dvwidth)
				System.arraycopy(dbim, impos, dbdv, dvpos, lengthx);
			dbdv = null;
			dbim = null;
			break;
		default :
			throw new IllegalArgumentException("Unknown DV type.");
		}
	}

	//--------------------------------------------------------------
	// DV slices as Stack 
	//--------------------------------------------------------------

	public static BufferedImage[] DVtoStack(DV dv, int channel){
		// One image per z plane, each sized SizeX by SizeY and typed like the volume, so the
		// filling overload can copy planes without conversion.
		BufferedImage[] results = new BufferedImage[dv.SizeZ];
		switch(dv.Type){
		case DV.TYPE_BYTE_GRAY:
			for (int z = 0; z < dv.SizeZ; z++)
				results[z] = new BufferedImage(dv.SizeX, dv.SizeY, BufferedImage.TYPE_BYTE_GRAY);
			break;
		case DV.TYPE_SHORT_GRAY:
			for (int z = 0; z < dv.SizeZ; z++)
				results[z] = new BufferedImage(dv.SizeX, dv.SizeY, BufferedImage.TYPE_USHORT_GRAY);
			break;
		case DV.TYPE_INT_GRAY:
			for (int z = 0; z < dv.SizeZ; z++)
				results[z] = ImageNew.Integer(dv.SizeX, dv.SizeY, 1);
			break;
		default :
			throw new IllegalArgumentException("DV type not supported.");
		}
		DVtoStack(dv, channel, results);
		return (results);
	}
	
	/**
	 * results needs at least SizeZ entries; each is filled from plane z of the channel and must
	 * pass the size and type checks of the single-plane copy.
	 */
	public static void DVtoStack(DV dv, int channel, BufferedImage[] results){
		for (int z = 0; z < dv.SizeZ; z++)
			DVtoBufferedImage(dv, channel, z, results[z]);
	}
	
	
}
