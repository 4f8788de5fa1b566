package images;

import arrays.ArrayTransformations;

import ij.ImagePlus;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import imageJ.IJInterfacor;

import imagescience.image.Aspects;
import imagescience.image.Image;
import imagescience.transform.Scale;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

/**
 * Transformations (rotations, symmetries).
 */
public class ImageTransformations {

	/**
	 * Rotate an image and get the new rotated image.
	 * The dimensions of the new image might be different according to the rotation.
	 * For instance, an image with initial dimensions (128,64) will result in a new image with dimensions (128,128).
	 * The pixels beyond the zone of the initial array the are zeroed, as well as the borders after interpolation.
	 * @param image the image to rotate
	 * @param angle the rotation angle
	 * @param inter the interpolation process
	 * @return the new rotated image
	 */
	public static BufferedImage Rotate(BufferedImage image, double angle, ArrayTransformations.Interpolation inter) {
		// The result is a square whose side is the larger source dimension, so a 128x64 image
		// gives a 128x128 result.
		int max = Math.max(image.getWidth(), image.getHeight());
		BufferedImage result = new BufferedImage(max, max, image.getType());
		Rotate(image, angle, inter, result);
		return result;
	}
	
	/**
	 * Rotate an image and get the new rotated image.
	 * The pixels beyond the zone of the initial array the are zeroed.
	 * @param image the image to rotate
	 * @param angle the rotation angle
	 * @param inter the interpolation process
	 * @param result the new resulting rotated image with size not modified
	 */
	public static void Rotate(BufferedImage image, double angle, ArrayTransformations.Interpolation inter, BufferedImage result) {
		// Only the types are compared here; the sizes of image and result may differ and both
		// pairs of sizes are passed on to Rotations.
		if (image.getType() != result.getType())
			throw new IllegalArgumentException("Images have different types or dimensions."); 
	
		switch (image.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
			// getData returns the raster's backing array, so Rotations writes straight into the
			// pixels of result.
			ArrayTransformations.Rotations(((DataBufferByte)image.getRaster().getDataBuffer()).getData(),
					image.getWidth(), image.getHeight(), angle, inter,
					((DataBufferByte)result.getRaster().getDataBuffer()).getData(), result.getWidth(), result.getHeight());
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			ArrayTransformations.Rotations(((DataBufferUShort)image.getRaster().getDataBuffer()).getData(),
					image.getWidth(), image.getHeight(), angle, inter,
					((DataBufferUShort)result.getRaster().getDataBuffer()).getData(), result.getWidth(), result.getHeight());
			break;
		// TYPE_CUSTOM images are dispatched on the storage type of their DataBuffer; any other
		// storage type throws.
		case BufferedImage.TYPE_CUSTOM:
			switch (image.getRaster().getDataBuffer().getDataType()) {
			case DataBuffer.TYPE_INT:
				ArrayTransformations.Rotations(((DataBufferInt)image.getRaster().getDataBuffer()).getData(),
						image.getWidth(), image.getHeight(), angle, inter,
						((DataBufferInt)result.getRaster().getDataBuffer()).getData(), result.getWidth(), result.getHeight());
				break;
			case DataBuffer.TYPE_FLOAT:
				ArrayTransformations.Rotations(((DataBufferFloat)image.getRaster().getDataBuffer()).getData(),
						image.getWidth(), image.getHeight(), angle, inter,
						((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), result.getWidth(), result.getHeight());
				break;
			case DataBuffer.TYPE_DOUBLE:
				ArrayTransformations.Rotations(((DataBufferDouble)image.getRaster().getDataBuffer()).getData(),
						image.getWidth(), image.getHeight(), angle, inter,
						((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), result.getWidth(), result.getHeight());
				break;
			default:
				throw new IllegalArgumentException("DataBuffer type not supported.");
			}
			break;
		default:
			throw new IllegalArgumentException("Image type not supported.");
		}
	}
	
	/**
	 * Rotate an image by 90 degrees clockwise and get the new rotated
	 * image. The new image has sizes (height,width).
	 * @param image the image to rotate by 90 degrees
	 * @return the new rotated image
	 */
	public static BufferedImage Rotate90(BufferedImage image) {
		// Width and height are swapped, so a 128x64 image gives a 64x128 result.
		BufferedImage result = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
		Rotate90(image, result);
		return result;
	}	
	
	/**
	 * Rotate an image by 90 degrees clockwise and get the new rotated
	 * image. The new image has sizes (height,width).
	 * @param image the image to rotate by 90 degrees
	 * @param result the resulting rotated image, with sizes (height,width)
	 */
	public static void Rotate90(BufferedImage image, BufferedImage result) {
		if (image.getType() != result.getType())
			throw new IllegalArgumentException("Images have different types."); 
		// A 90 degree rotation swaps the axes, so the width of image must equal the height of
		// result and the other way round.
		if (image.getWidth() != result.getHeight() || image.getHeight() != result.getWidth())
			throw new IllegalArgumentException("Dimensions do not match."); 

		switch (image.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
			ArrayTransformations.Rotate90(((DataBufferByte)image.getRaster().getDataBuffer()).getData(),
					image.getWidth(), image.getHeight(),
					((DataBufferByte)result.getRaster().getDataBuffer()).getData());
			break;
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
			// rotate each channel separately as a gray image
			int channel = image.getRaster().getNumBands();
			// Both channel buffers take the size of result; their byte arrays hold width*height
			// samples, the same count as one channel of image, and Rotate90 is given the source
			// width and height.
			BufferedImage imchan = ImageNew.Same(result, BufferedImage.TYPE_BYTE_GRAY);
			BufferedImage imrot = ImageNew.Same(imchan);
			// Each band is extracted into imchan, rotated into imrot, then written back as band c
			// of result, so all bands of result are overwritten.
			for (int c = 0; c < channel; c++) {
				ImageConverter.Channel(image, c, imchan);
				ArrayTransformations.Rotate90(((DataBufferByte)imchan.getRaster().getDataBuffer()).getData(),
						image.getWidth(), image.getHeight(),
						((DataBufferByte)imrot.getRaster().getDataBuffer()).getData());
				ImageConverter.SetChannel(imrot, c, result);
			}
			imrot = null;
			imchan = null;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			ArrayTransformations.Rotate90(((DataBufferUShort)image.getRaster().getDataBuffer()).getData(),
					image.getWidth(), image.getHeight(),
					((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
			break;
		default:
			throw new IllegalArgumentException("Image type not supported.");
		}
	}


	/**
	 * Rotate an image by 180 degrees and get the new rotated image.
	 * @param image the image to rotate by 180 degrees
	 * @return the new rotated image
	 */
	public static BufferedImage Rotate180(BufferedImage image) {
		// A 180 degree rotation keeps the size, so the result has the same dimensions and type as
		// the source.
		BufferedImage result = ImageNew.Same(image);
		Rotate180(image, result);
		return result;
	}	

	/**
	 * Rotate an image by 180 degrees and get the new rotated image.
	 * @param image the image to rotate by 180 degrees
	 * @param result the resulting rotated image
	 */
	public static void Rotate180(BufferedImage image, BufferedImage result) {
		if (!ImageTools.areDimensionsAndTypeEqual(image, result))
			throw new IllegalArgumentException("Images have different types or dimensions."); 

		switch (image.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
			ArrayTransformations.Rotate180(((DataBufferByte)image.getRaster().getDataBuffer()).getData(),
					image.getWidth(), image.getHeight(),
					((DataBufferByte)result.getRaster().getDataBuffer()).getData());
			break;
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
			// rotate each channel separately as a gray image
			int channel = image.getRaster().getNumBands();
			// Source and result have equal dimensions here, so the channel buffers match both.
			BufferedImage imchan = ImageNew.Same(result, BufferedImage.TYPE_BYTE_GRAY);
			BufferedImage imrot = ImageNew.Same(imchan);
			for (int c = 0; c < channel; c++) {
				ImageConverter.Channel(image, c, imchan);
				ArrayTransformations.Rotate180(((DataBufferByte)imchan.getRaster().getDataBuffer()).getData(),
						image.getWidth(), image.getHeight(),
						((DataBufferByte)imrot.getRaster().getDataBuffer()).getData());
				ImageConverter.SetChannel(imrot, c, result);
			}
			imrot = null;
			imchan = null;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			ArrayTransformations.Rotate180(((DataBufferUShort)image.getRaster().getDataBuffer()).getData(),
					image.getWidth(), image.getHeight(),
					((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
			break;
		default:
			throw new IllegalArgumentException("Image type not supported.");
		}
	}	

	/**
	 * Rotate an image by 90 degrees anticlockwise and get the new rotated
	 * image. The new image has sizes (height,width).
	 * @param image the image to rotate by 90 degrees
	 * @return the new rotated image
	 */
	public static BufferedImage Rotate270(BufferedImage image) {
		// Width and height are swapped, as for Rotate90.
		BufferedImage result = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
		Rotate270(image, result);
		return result;
	}	

	/**
	 * Rotate an image by 90 degrees anticlockwise and get the new rotated
	 * image. The new image has sizes (height,width).
	 * @param image the image to rotate by 90 degrees
	 * @param result the resulting rotated image, with sizes (height,width)
	 */
	public static void Rotate270(BufferedImage image, BufferedImage result) {
		if (image.getType() != result.getType())
			throw new IllegalArgumentException("Images have different types."); 
		// As in Rotate90, the axes are swapped, so the sizes must match crosswise.
		if (image.getWidth() != result.getHeight() || image.getHeight() != result.getWidth())
			throw new IllegalArgumentException("Dimensions do not match."); 

		switch (image.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
			ArrayTransformations.Rotate270(((DataBufferByte)image.getRaster().getDataBuffer()).getData(),
					image.getWidth(), image.getHeight(),
					((DataBufferByte)result.getRaster().getDataBuffer()).getData());
			break;
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
			// rotate each channel separately as a gray image
			int channel = image.getRaster().getNumBands();
			BufferedImage imchan = ImageNew.Same(result, BufferedImage.TYPE_BYTE_GRAY);
			BufferedImage imrot = ImageNew.Same(imchan);
			for (int c = 0; c < channel; c++) {
				ImageConverter.Channel(image, c, imchan);
				ArrayTransformations.Rotate270(((DataBufferByte)imchan.getRaster().getDataBuffer()).getData(),
						image.getWidth(), image.getHeight(),
						((DataBufferByte)imrot.getRaster().getDataBuffer()).getData());
				ImageConverter.SetChannel(imrot, c, result);
			}
			imrot = null;
			imchan = null;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			ArrayTransformations.Rotate270(((DataBufferUShort)image.getRaster().getDataBuffer()).getData(),
					image.getWidth(), image.getHeight(),
					((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
			break;
		default:
			throw new IllegalArgumentException("Image type not supported.");
		}
	}


	/**
	 * Symmetry centered on the middle line of the x axis, get the new resulting image.
	 * @param image the image to get symmetry
	 * @return the new resulting image
	 */
	public static BufferedImage FlipX(BufferedImage image) {
		BufferedImage result = ImageNew.Same(image);
		FlipX(image, result);
		return result;
	}	

	/**
	 * Symmetry centered on the middle line of the x axis, get the new resulting image.
	 * @param image the image to get symmetry
	 * @param result the new resulting image 
	 */
	public static void FlipX(BufferedImage image, BufferedImage result) {
		if (!ImageTools.areDimensionsAndTypeEqual(image, result))
			throw new IllegalArgumentException("Images have different types or dimensions.");

		int width = image.getWidth();
		int height = image.getHeight();
		// Interleaved byte and custom rasters store one sample per band per pixel, so a row is
		// passed as width * channel samples.
		int channel = image.getRaster().getNumBands();
		switch (image.getType()) {
		case BufferedImage.TYPE_CUSTOM:
			switch (image.getRaster().getDataBuffer().getDataType()) {
			case DataBuffer.TYPE_INT:
				// For a TYPE_CUSTOM raster with 3 bands and width 100, each row is handed over as
				// 300 ints.
				ArrayTransformations.FlipX(((DataBufferInt)image.getRaster().getDataBuffer()).getData(),
						width * channel, height,
						((DataBufferInt)result.getRaster().getDataBuffer()).getData());
				break;
			case DataBuffer.TYPE_FLOAT:
				ArrayTransformations.FlipX(((DataBufferFloat)image.getRaster().getDataBuffer()).getData(),
						width * channel, height,
						((DataBufferFloat)result.getRaster().getDataBuffer()).getData());
				break;
			case DataBuffer.TYPE_DOUBLE:
				ArrayTransformations.FlipX(((DataBufferDouble)image.getRaster().getDataBuffer()).getData(),
						width * channel, height,
						((DataBufferDouble)result.getRaster().getDataBuffer()).getData());
				break;
			default:
				// Other custom data types return without writing anything to result.
				return;			
			}
			break;
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_BYTE_GRAY:
			// For TYPE_3BYTE_BGR with width 100 a row is 300 bytes, for TYPE_4BYTE_ABGR 400 bytes,
			// and for TYPE_BYTE_GRAY 100 bytes.
			ArrayTransformations.FlipX(((DataBufferByte)image.getRaster().getDataBuffer()).getData(),
					width * channel, height,
					((DataBufferByte)result.getRaster().getDataBuffer()).getData());
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			// A gray ushort image has a single band, so the row length is the width.
			ArrayTransformations.FlipX(((DataBufferUShort)image.getRaster().getDataBuffer()).getData(),
					width, height,
					((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
			break;
		// These types pack a whole pixel into one int, so the row length is the width with no
		// channel factor.
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_BGR:
			ArrayTransformations.FlipX(((DataBufferInt)image.getRaster().getDataBuffer()).getData(),
					width, height,
					((DataBufferInt)result.getRaster().getDataBuffer()).getData());
			break;	 

		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}	
	

	
	/**
	 * Symmetry centered on the middle line of the y axis, get the new resulting image.
	 * @param image the image to get symmetry
	 * @return the new resulting image
	 */
	public static BufferedImage FlipY(BufferedImage image) {
		BufferedImage result = ImageNew.Same(image);
		FlipY(image, result);
		return result;
	}	

	/**
	 * Symmetry centered on the middle line of the y axis, get the new resulting image.
	 * @param image the image to get symmetry
	 * @param result the new resulting image 
	 */
	public static void FlipY(BufferedImage image, BufferedImage result) {
		if (!ImageTools.areDimensionsAndTypeEqual(image, result))
			throw new IllegalArgumentException("Images have different types or dimensions."); 

		int width = image.getWidth();
		int height = image.getHeight();
		switch (image.getType()) {
		case BufferedImage.TYPE_CUSTOM:
			// Custom rasters here are passed with width alone as the row length, which only
			// matches one sample per pixel.
			if (image.getRaster().getNumBands() != 1)
				throw new IllegalArgumentException("Images with a single channel required."); 
			switch (image.getRaster().getDataBuffer().getDataType()) {
			case DataBuffer.TYPE_INT:
				ArrayTransformations.FlipY(((DataBufferInt)image.getRaster().getDataBuffer()).getData(),
						width, height,
						((DataBufferInt)result.getRaster().getDataBuffer()).getData());
				break;
			case DataBuffer.TYPE_FLOAT:
				ArrayTransformations.FlipY(((DataBufferFloat)image.getRaster().getDataBuffer()).getData(),
						width, height,
						((DataBufferFloat)result.getRaster().getDataBuffer()).getData());
				break;
			case DataBuffer.TYPE_DOUBLE:
				ArrayTransformations.FlipY(((DataBufferDouble)image.getRaster().getDataBuffer()).getData(),
						width, height,
						((DataBufferDouble)result.getRaster().getDataBuffer()).getData());
				break;
			default:
				// Other custom data types return without writing anything to result.
				return;			
			}
			break;
		// Packed int types hold one pixel per int, so the width is the row length.
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_BGR:
			ArrayTransformations.FlipY(((DataBufferInt)image.getRaster().getDataBuffer()).getData(),
					width, height,
					((DataBufferInt)result.getRaster().getDataBuffer()).getData());
			break;	
		case BufferedImage.TYPE_BYTE_GRAY:
			ArrayTransformations.FlipY(((DataBufferByte)image.getRaster().getDataBuffer()).getData(),
					width, height,
					((DataBufferByte)result.getRaster().getDataBuffer()).getData());
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			ArrayTransformations.FlipY(((DataBufferUShort)image.getRaster().getDataBuffer()).getData(),
					width, height,
					((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}	
	
	/**
	 * Interpolation process for the homotheties
	 *  NEAREST is for the nearest method (good but not accurate)
	 *  LINEAR is for the linear method (mean)
	 *  CUBIC is for Catmull-Rom spline interpolation
	 *  BSPLINE3 is for cubic B-Spline interpolation
	 *  OMOMS3 is for cubic OMOMS interpolation
	 *  BSPLINE5 is for BSpline 5 interpolation
	 *
	 */
	public enum HomotheticInterpolation {NEAREST, LINEAR, CUBIC, BSPLINE3, OMOMS3, BSPLINE5};
	
	/**
	 * Transform a BufferedImage by a homothetic transformation.
	 * The method used to interpolate the transformed image is the one defined by the HomotheticInterpolation enum.
	 * 
	 * @param source the buffered image to transform
	 * @param xfactor the multiplicative coefficient (possibly non-integer) by which to resize the image along the x direction
	 * @param yfactor the multiplicative coefficient (possibly non-integer) by which to resize the image along the y direction
	 * @param zfactor the multiplicative coefficient (possibly non-integer) by which to resize the image along the z direction
	 * @param Interpolation the type of interpolation
	 * @return resized buffered image
	 */
	public static BufferedImage Homothetic(BufferedImage source, double xfactor, double yfactor, double zfactor, HomotheticInterpolation Interpolation) {
		// The integer codes follow the order of the enum, 0 for NEAREST up to 5 for BSPLINE5, and
		// are the scheme handed to Scale.run.
		int inter;
		switch (Interpolation) {
		case NEAREST: inter = 0; break;
		case LINEAR: inter = 1; break;
		case CUBIC: inter = 2; break;
		case BSPLINE3: inter = 3; break;
		case OMOMS3: inter = 4; break;
		case BSPLINE5: inter = 5; break;
		default:
			// Only reached if a constant is added to HomotheticInterpolation without a matching
			// case here.
			throw new Error("Unknown interpolation : " + Interpolation);
		}
		// The scaling is done by imagescience on an ImageJ image, so the source is converted first
		// and back again at the end.
		ImagePlus imp = IJInterfacor.BufferedImageToImagePlus(source);
 
		Image img = Image.wrap(imp);
		Scale scaler = new Scale();

		// The two factors of 1 leave the time and channel dimensions unscaled, so only x, y and z
		// are resized.
		Image newimg = scaler.run(img, xfactor, yfactor, zfactor, 1, 1, inter);
		ImagePlus newimp = newimg.imageplus();
		Aspects newasps = newimg.aspects();

		// The calibration is copied so that changing the pixel sizes below leaves the calibration
		// of the source image untouched.
		Calibration cal = imp.getCalibration().copy();
		scaler = null;

		// The new aspects give the pixel size after scaling, so physical sizes stay consistent
		// with the resized grid.
		cal.pixelWidth = newasps.x;
		cal.pixelHeight = newasps.y;
		cal.pixelDepth = newasps.z;
		cal.frameInterval = newasps.t;
		newimp.setCalibration(cal);

		ImageProcessor ip = imp.getProcessor(); // processor of the source image
		ImageProcessor newip = newimp.getProcessor();

		// The colour model and display range of the source are carried over, so the converted
		// result uses the same lookup table and min/max as the input.
		ColorModel cm = ip.getColorModel();
		newip.setColorModel(cm);
		newimp.getStack().setColorModel(cm);
		newip.setMinAndMax(ip.getMin(), ip.getMax());
		// The conversion reads the processor after the colour model and range are set, so those
		// settings are applied to the returned image.
		return IJInterfacor.ImageProcessorToBufferedImage(newimp.getProcessor());
	}

}
