package imageJ;

import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.io.FileInfo;
import ij.plugin.PlugIn;
import ij.plugin.filter.PlugInFilter;
import ij.process.BinaryProcessor;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import images.ImageNew;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Iterator;
import java.util.List;

import utils.strings.StringToolsImageDV;

public class IJInterfacor 
{
	//*******************************************************************************************************
	//********************************************************************************* ImageJ <=> Imagability
	//*******************************************************************************************************
	/**
	 * Convert a BufferedImage into an ImageProcessor (custom images must have a single channel).
	 * The conversion is done by "reference or copy".
	 * 
	 * WARNING: operations on this <code>ImageProcessor</code> may affect the <code>BufferedImage</code>.
	 * 
	 * @param source the <code>BufferedImage</code> to convert.
	 * @return the <code>ImageProcessor</code> build.
	 */
	public static ImageProcessor BufferedImageToImageProcessor(BufferedImage source)
	{
		int width = source.getWidth();
		int height = source.getHeight();
		
		ArrayFeatures AF = new ArrayFeatures();
		
		switch (source.getType())
		{
		// *************************************** Generic types
		case BufferedImage.TYPE_CUSTOM: 
			// Un seul channel
			if (source.getRaster().getNumBands()!= 1) throw new IllegalArgumentException("Images with more than 1 band/channel/bank not (yet) supported => Split channels.");
			switch (source.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				int[] databuffer = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
				int min = AF.Minimum(databuffer);
				int max = AF.Maximum(databuffer);
				// Negative values fit no unsigned ImageJ type, so they go to float; the float
				// processor is built from the int array by value conversion.
				if (min<0) return new FloatProcessor(width, height, databuffer);
				else		
					if (max<256)
						return new ByteProcessor(width, height, ArrayConverter.IntToByte(databuffer));				
					else if (max<65536)
						return new ShortProcessor(width, height, ArrayConverter.IntToShort(databuffer), null);		
					else
						return new FloatProcessor(width, height, databuffer);
			case DataBuffer.TYPE_FLOAT:
				// The float array is passed as is, so the processor shares the raster's pixels and
				// edits show through in the BufferedImage.
				return new FloatProcessor(width, height, ((DataBufferFloat)source.getRaster().getDataBuffer()).getData());
			case DataBuffer.TYPE_DOUBLE:
				return new FloatProcessor(width, height, ((DataBufferDouble)source.getRaster().getDataBuffer()).getData());
			default:
				throw new IllegalArgumentException("DataBuffer type not supported for TYPE_CUSTOM images.");
			}
		// *************************************** Color types
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_ARGB_PRE:
		case BufferedImage.TYPE_INT_BGR:
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
			// Toutes les couleurs
			return new ColorProcessor(source);
		// *************************************** Binary image
		case BufferedImage.TYPE_BYTE_BINARY:
			// Cast to Image selects the AWT Image constructor, which draws the image to 8-bit gray
			// before it is wrapped as binary.
			return new BinaryProcessor( new ByteProcessor((Image)source) );
		// *************************************** Unsigned Byte
		case BufferedImage.TYPE_BYTE_GRAY: 
			return new ByteProcessor(source);
		// *************************************** Unsigned Short
		case BufferedImage.TYPE_USHORT_GRAY:
			return new ShortProcessor(source);
		// *************************************** Type not supported
		default:
			throw new IllegalArgumentException("BufferedImage type not supported: "+source.getType()+" <=> "+StringToolsImageDV.NameOfType(source.getType()));
		}		
	}
	
	
	/**
	 * Create a fileInfo from a buffered image.
	 * The pixels of the FileInfo reference the data buffer of the buffered image.
	 * Used by BufferedImageToImagePlus.
	 * @param source the BufferedImage to create the FileInfo.
	 * @return the file info associate to this BufferedImage.
	 */
	public static FileInfo CreateFileInfo(BufferedImage source)
	{
		FileInfo fi = new FileInfo();
		fi.width = source.getWidth();
		fi.height = source.getHeight();
		fi.nImages = 1;
		switch (source.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY:
			// FileInfo.pixels points at the raster's own array, so no pixel data is copied here.
			fi.pixels = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
			fi.fileType = FileInfo.GRAY8;
			break;
		case BufferedImage.TYPE_CUSTOM: 
			switch (source.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				fi.pixels = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
				fi.fileType = FileInfo.GRAY32_INT;
				break;
			case DataBuffer.TYPE_FLOAT:
				fi.pixels = ((DataBufferFloat)source.getRaster().getDataBuffer()).getData();
				fi.fileType = FileInfo.GRAY32_FLOAT;
				// Returns directly instead of breaking; the outcome matches the other branches,
				// which reach the final return.
				return fi;
			default:
				// Other data types (double) get the file info of the processor they convert to.
				return CreateFileInfo(BufferedImageToImageProcessor(source));
			}
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			fi.pixels =	((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
			// Marked GRAY16_SIGNED although the buffer is unsigned short;
			// ImageProcessorToBufferedImage and CreateFileInfo(ImageProcessor) use the same tag.
			fi.fileType = FileInfo.GRAY16_SIGNED;
			break;
		default:
			// Colour and binary images get the file info of the processor they convert to.
			return CreateFileInfo(BufferedImageToImageProcessor(source));
		}

		return fi;
	}
	
	/**
	 * Create a fileInfo from a ImageProcessor.
	 * 
	 * @param source the ImageProcessor to create the FileInfo
	 * @return the file info associate to this ImageProcessor
	 */
	public static FileInfo CreateFileInfo(ImageProcessor source)
	{
		FileInfo fi = new FileInfo();
		fi.width = source.getWidth();
		fi.height = source.getHeight();
		fi.nImages = 1;
		// The processor's pixel array itself is stored, so the FileInfo reflects later edits to
		// the processor.
		fi.pixels = source.getPixels();
		
		if (source instanceof ByteProcessor) fi.fileType = FileInfo.GRAY8;
		else if (source instanceof ShortProcessor) fi.fileType = FileInfo.GRAY16_SIGNED;
		else if (source instanceof FloatProcessor) fi.fileType = FileInfo.GRAY32_FLOAT;
		else if (source instanceof ColorProcessor) fi.fileType = FileInfo.RGB;
		else throw new IllegalAccessError("Format not supported (yet).");	
		
		return fi;
	}
	

	/**
	 * Create an ImagePlus from a BufferedImage.
	 * 
	 * @param source the <code>BufferedImage</code> to convert.
	 * @return the <code>ImagePlus</code> corresponding.
	 */
	public static ImagePlus BufferedImageToImagePlus(BufferedImage source)
	{
		// The processor is built first, so unsupported types fail through
		// BufferedImageToImageProcessor before CreateFileInfo is reached.
		ImagePlus imp = new ImagePlus("BufferedImageToImagePlus", BufferedImageToImageProcessor(source));
		imp.setFileInfo(CreateFileInfo(source));
		return imp;
	}
	
	/**
	 * Create an ImagePlus from a ImageProcessor.
	 * 
	 * @param source the <code>ImageProcessor</code> to convert.
	 * @return the <code>ImagePlus</code> corresponding.
	 */
	public static ImagePlus ImageProcessorToImagePlus(ImageProcessor source, String name)
	{
		ImagePlus imp = new ImagePlus(name, source);
		FileInfo fi = CreateFileInfo(source);
		// Name goes both to the ImagePlus title and to the file name, so both report the same
		// string.
		fi.fileName=name;
		imp.setFileInfo(fi);
		return imp;
	}
		

	
	//*******************************************************************************************************
	//********************************************************************************* ImageJ => Imagability
	//*******************************************************************************************************
	/**
	 * This function takes an ImageProcessor or a class extending ImageProcessor (Byte,Float,Short,Color,etc..) and returns a BufferedImage.
	 * WARNING: The new BufferedImage, if built, is not linked to the ImageProcessor.
	 * @see ByteProcessor
	 * @see ShortProcessor
	 * @see FloatProcessor
	 * @see ColorProcessor
	 * @param source the ImageProcessor to convert.
	 * @return the <code>BufferedImage</code> builds.
	 */
	public static BufferedImage ImageProcessorToBufferedImage(ImageProcessor source)
	{
		int width = source.getWidth();
		int height = source.getHeight();
		
		BufferedImage result = null;
		int p, i, b;
		
		// Binary image
		if (source instanceof BinaryProcessor)
		{
			result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
			WritableRaster wr = result.getRaster();
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					wr.setSample(x, y, 0,  source.get(x, y));
		}
		// Grayscale
		else if (source instanceof ByteProcessor)
		{
			result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			// Copies width*height bytes; the processor array must hold at least that many, or the
			// copy throws.
			System.arraycopy(((byte[])source.getPixels()), 0, ((DataBufferByte) result.getRaster().getDataBuffer()).getData(), 0, width * height);
		}
		// 16 bits and color
		else if ((source instanceof ShortProcessor)||(source instanceof ColorProcessor))
		{
			if (source instanceof ShortProcessor)
				// 16 bits grayscale
				return ((ShortProcessor)source).get16BitBufferedImage();
			else
			{
				// Packed RGB to 3 bytes BGR
				result = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
				byte[] bb = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				int[] ib = (int[])source.getPixels();
				i = 0;
				// i walks packed ints and b walks the byte buffer three at a time, e.g. pixel 2
				// fills bytes 6..8.
				for (b = 0; i < ib.length; i++, b += 3)
				{
					p = ib[i];
					// TYPE_3BYTE_BGR stores blue first, so red goes to offset b+2 and blue to
					// offset b.
					bb[b + 2] = (byte) ((p & 0xff0000) >> 16);
					bb[b + 1] = (byte) ((p & 0xff00) >> 8);
					bb[b] = (byte) (p & 0xff);
				}
				bb = null;
				ib = null;
			}
		}
		else
		{
			// Reached only for processors that are not byte, short or color, so the pixel array
			// type alone decides the output.
			Object pixels2 = source.getPixels(); // Byte, short, int, float, double
			if (pixels2 instanceof byte[])
			{
				byte[] pix = (byte[]) pixels2;
				result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
				byte[] bb = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				System.arraycopy(pix, 0, bb, 0, pix.length);
			}
			else if (pixels2 instanceof short[])
			{
				short[] pix = (short[]) pixels2;
				result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
				short[] sb = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
				System.arraycopy(pix, 0, sb, 0, pix.length);
			}
			else if (pixels2 instanceof int[])
			{
				int[] pix = (int[]) pixels2;
				// Channel count from the processor is passed on, so the raster layout follows
				// ImageNew's handling of that count.
				result = ImageNew.Integer(source.getWidth(), source.getHeight(), source.getNChannels());
				int[] ib = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
				System.arraycopy(pix, 0, ib, 0, pix.length);
			}
			else if (pixels2 instanceof float[])
			{
				float[] pix = (float[]) pixels2;
				result = ImageNew.Float(source.getWidth(), source.getHeight(), source.getNChannels());
				float[] fb = ((DataBufferFloat) result.getRaster().getDataBuffer()).getData();
				System.arraycopy(pix, 0, fb, 0, pix.length);
			}
			else
			{
				if (pixels2 instanceof double[])
				{
					double[] pix = (double[]) pixels2;
					result = ImageNew.Double(source.getWidth(), source.getHeight(), source.getNChannels());
					double[] db = ((DataBufferDouble) result.getRaster().getDataBuffer()).getData();
					System.arraycopy(pix, 0, db, 0, pix.length);
				}
				else
				{
					throw new IllegalArgumentException("ImageProcessor type unknown and pixel type unknown.");
				}
				
			}
				
		}

		
		return result;
	}

	
	
	//*******************************************************************************************************
	//********************************************************************************* Plugin <=> Imagability
	//*******************************************************************************************************
	/**
	 * Called IJ plugins with an Imagability BufferedImage.
	 * 
	 * @param ij1 the IJ instance.
	 * @param plugin plugin to call.
	 * @param source the <code>BufferedImage</code> to give to the <code>plugin</code>
	 * @param arguments specified the arguments of the <code>plugin</code>
	 */
	public static void PluginLauncher(ImageJ ij1, PlugIn plugin, BufferedImage source, String arguments)
	{
		ImagePlus imp = BufferedImageToImagePlus(source);
		ImageWindow iw = new ImageWindow(imp);
		WindowManager.addWindow(iw);
		iw.setVisible(false);
		
		plugin.run(arguments);
	}
	
	
	/**
	 * Take an Imagability <code>BufferedImage</code> and call a ImageJ Filter (<code>PlugInFilter</code>) on it.
	 * 
	 * @param plugin the filter to use on this image.
	 * @param source the <code>BufferedImage</code> to convert.
	 * @return the result <code>BufferedImage</code>.
	 */
	public static BufferedImage PluginFilterInterfacor(PlugInFilter plugin, BufferedImage source)
	{
		ImagePlus imp = BufferedImageToImagePlus(source);
		// An empty argument string is passed to setup; run gets the current processor only when
		// the returned flags neither report done nor exclude the image type.
		int flags = plugin.setup("", imp);
		if ((flags & PlugInFilter.DONE) == 0 && supportsType(flags, imp))
			plugin.run(imp.getProcessor());
		// Read the processor again after run, since the filter may have replaced it on the
		// ImagePlus.
		return ImageProcessorToBufferedImage(imp.getProcessor());
	}
	
	private static boolean supportsType(int flags, ImagePlus imp)
	{
		switch (imp.getType())
		{
		case ImagePlus.GRAY8: return (flags & PlugInFilter.DOES_8G) != 0;
		case ImagePlus.COLOR_256: return (flags & PlugInFilter.DOES_8C) != 0;
		case ImagePlus.GRAY16: return (flags & PlugInFilter.DOES_16) != 0;
		case ImagePlus.GRAY32: return (flags & PlugInFilter.DOES_32) != 0;
		case ImagePlus.COLOR_RGB: return (flags & PlugInFilter.DOES_RGB) != 0;
		default: return true;
		}
	}
	
	/**
	 * Take an Imagability <code>BufferedImage</code> and call a ImageJ Filter (<code>PlugInFilter</code>) on it.
	 * 
	 * @param plugins a set of filters to use on this image.
	 * @param source the <code>BufferedImage</code> to convert.
	 * @return the result <code>BufferedImage</code>.
	 */
	public static BufferedImage PluginFilterInterfacor(List<PlugInFilter> plugins, BufferedImage source)
	{
		ImagePlus imp = BufferedImageToImagePlus(source);
		
		Iterator<PlugInFilter> iter = plugins.iterator();
		while (iter.hasNext())
		{
			PlugInFilter plugin = iter.next();
			// Every filter works on the same ImagePlus, so each one sees the output of those
			// before it; an empty list returns just a converted copy of the source. Each filter
			// runs only when its setup flags neither report done nor exclude the image type.
			int flags = plugin.setup("", imp);
			if ((flags & PlugInFilter.DONE) == 0 && supportsType(flags, imp))
				plugin.run(imp.getProcessor());
		}
		
		return ImageProcessorToBufferedImage(imp.getProcessor());
	}
}
