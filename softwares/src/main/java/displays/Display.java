package displays;

import arrays.ArrayConverter;
import arrays.ArrayFeatures;
import arrays.ArrayNew;

import dv.DV;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.HistogramWindow;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.StackWindow;
import ij.process.BinaryProcessor;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.process.StackStatistics;

import imageJ.IJInterfacor;

import images.ImageConverter;
import images.ImageFeatures;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import stacks.StackFeatures;

public class Display
{

	/**
	 * This is static, so all Display objects share the most recently started ImageJ.
	 */
	private static ImageJ						imageJInstance	= null;

	public Window_Organizer						winorg			= new Window_Organizer();

	private final ArrayFeatures					AF				= new ArrayFeatures();
	private final ImageFeatures					IF				= new ImageFeatures();
	private final StackFeatures					SF				= new StackFeatures();

	public Display()
	{
		// Default ImagePlus behavior for equal name display option.
		WindowManager.checkForDuplicateName = true;
	}

	public void StartImageJ()
	{
		imageJInstance = new ImageJ();
		// Quitting ImageJ also ends the Java process.
		imageJInstance.exitWhenQuitting(true);
	}

	public void StartWindowOrganizer()
	{
		winorg.run("");
	}

	// Display BufferedImage on screen using a particular title and a magnification up to 100%
	// If a multi-channel (but not RGB image) is given, each channel is displayed separately.
	public void Image(BufferedImage image, String title, double zoom)
	{
		// Only TYPE_CUSTOM images with several bands are split. Standard types such as RGB go
		// through as one image. Each extracted channel is shown through this same method.
		if (image.getType() == BufferedImage.TYPE_CUSTOM && image.getRaster().getNumBands() != 1)
		{
			// Split each channels
			for (int c = 0; c < image.getRaster().getNumBands(); c++)
			{
				// Call itself...
				Image(ImageConverter.Channel(image, c), title + " - channel " + c, zoom);
			}
		}
		else
		{
			// Convert to ImagePlus to be compatible with ImageJ
			ImagePlus im = IJInterfacor.BufferedImageToImagePlus(image);
			im.setTitle(title);
			// Automatically display
			ImageWindow iw = new ImageWindow(im);
			// Change the window zoom using Window_Organizer
			winorg.Zoom(zoom, title);
		}
	}

	// Display a BufferedImage with its different channels using a particular title and a magnification up to 100%
	public void ImageChannels(BufferedImage image, String name, double zoom)
	{
		// Display the image itself
		Image(image, name, zoom);
		// Loop on its channels
		for (int c = 0; c < image.getRaster().getNumBands(); c++)
		{
			// Call itself to display the channel with a particular name...
			Image(ImageConverter.Channel(image, c), name + " - channel " + c, zoom);
		}
	}

	// Display ImageProcessor on screen using a particular title and a magnification up to 100%
	public void Image(ImageProcessor image, String title, double zoom)
	{
		ImagePlus im = IJInterfacor.ImageProcessorToImagePlus(image, title);
		im.setTitle(title);
		// Automatically display
		ImageWindow iw = new ImageWindow(im);
		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display integer image (array) on screen using a particular title and a magnification up to 100%
	public void ArrayImage(int[] image, int width, int height, String title, double zoom)
	{
		ImageProcessor ip = null;

		// Find the image minimum and maximum
		int min = AF.Minimum(image);
		int max = AF.Maximum(image);

		// Identify its dimension and convert it into the right type (if possible)
		if (width * height != image.length)
		{
			throw new IllegalArgumentException("width*height != image.length.");
		}
		else if (min < 0 || 65535 < max)
		{
			// Convert it into a float image
			ip = new FloatProcessor(width, height, image);
		}
		else
		{
			if (0 <= min && max <= 255)
			{
				// Convert it into a byte image
				ip = new ByteProcessor(width, height, ArrayConverter.IntToByte(image));
			}
			else if (0 <= min && max <= 65535)
			{
				// Convert it into a short image
				ip = new ShortProcessor(width, height, ArrayConverter.IntToShort(image), null);
			}
			else
			{
				// The two earlier tests cover every case where 0 <= min and max <= 65535, so this
				// branch cannot be reached.
				throw new Error("Must not occured.");
			}
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus imp = IJInterfacor.ImageProcessorToImagePlus(ip, title);
		imp.setTitle(title);
		// Automatically display
		ImageWindow iw = new ImageWindow(imp);
		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display double image (array) on screen using a particular title and a magnification up to 100%
	public void ArrayImage(double[] image, int width, int height, String title, double zoom)
	{
		// Convert it into a float image
		ImageProcessor ip = new FloatProcessor(width, height, image);

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = IJInterfacor.ImageProcessorToImagePlus(ip, title);
		im.setTitle(title);
		// Automatically display
		ImageWindow iw = new ImageWindow(im);
		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display float image (array) on screen using a particular title and a magnification up to 100%
	public void ArrayImage(float[] image, int width, int height, String title, double zoom)
	{
		// Convert it into a float image
		ImageProcessor ip = new FloatProcessor(width, height, image);

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = IJInterfacor.ImageProcessorToImagePlus(ip, title);
		im.setTitle(title);
		// Automatically display
		ImageWindow iw = new ImageWindow(im);
		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display float volume (array) on screen using a particular title and a magnification up to 100%
	public void ArrayDV(float[] dv, int width, int height, int depth, String title, double zoom)
	{
		// Create an ImageStack of the volume
		ImageStack stack = new ImageStack(width, height);

		// Intialized the array which will contain all the layer of a volume
		float[] buffer;

		// Fill the stack layer by layer
		int z = 0, pos = 0, layer = width * height;
		// dv must hold at least width*height*depth values, laid out slice after slice. Otherwise
		// arraycopy throws IndexOutOfBoundsException on the first short slice. Values beyond that
		// length are ignored.
		while (z < depth)
		{
			buffer = new float[layer];
			System.arraycopy(dv, pos, buffer, 0, layer);
			stack.addSlice(new FloatProcessor(width, height, buffer));
			buffer = null;
			z++;
			pos += layer;
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = new ImagePlus(title, stack);
		// The display range is taken from the whole volume rather than from one slice, so every
		// slice is shown with the same contrast.
		im.setDisplayRange(AF.Minimum(dv), AF.Maximum(dv));
		im.setTitle(title);

		// Display each image of the stack
		StackWindow sw = new StackWindow(im);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display double volume (array) on screen using a particular title and a magnification up to 100%
	public void ArrayDV(double[] dv, int width, int height, int depth, String title, double zoom)
	{
		// Create an ImageStack of the volume
		ImageStack stack = new ImageStack(width, height);

		// Intialized the array which will contain all the layer of a volume
		double[] buffer;

		// Fill the stack layer by layer
		int z = 0, pos = 0, layer = width * height;
		// dv must hold width*height*depth values, one slice after another. Each double slice is
		// copied and then stored as a float slice.
		while (z < depth)
		{
			// Double slice
			buffer = new double[layer];
			System.arraycopy(dv, pos, buffer, 0, layer);
			stack.addSlice(new FloatProcessor(width, height, buffer));

			// Free memory
			buffer = null;
			z++;
			pos += layer;
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = new ImagePlus(title, stack);
		im.setDisplayRange(AF.Minimum(dv), AF.Maximum(dv));
		im.setTitle(title);

		// Display each image of the stack
		StackWindow sw = new StackWindow(im);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display byte volume (array) on screen using a particular title and a magnification up to 100%

	public void ArrayDV(byte[] dv, int width, int height, int depth, String title, double zoom)
	{
		// Create an ImageStack of the volume
		ImageStack stack = new ImageStack(width, height);

		// Intialized the array which will contain all the layer of a volume
		byte[] buffer;

		// Fill the stack layer by layer
		int z = 0, pos = 0, layer = width * height;
		// dv must hold width*height*depth bytes, one slice after another. A shorter array makes
		// arraycopy throw.
		while (z < depth)
		{
			// Byte slice
			buffer = new byte[layer];
			System.arraycopy(dv, pos, buffer, 0, layer);
			stack.addSlice(new ByteProcessor(width, height, buffer));

			// Free memory
			buffer = null;
			z++;
			pos += layer;
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = new ImagePlus(title, stack);
		im.setDisplayRange(AF.Minimum(dv), AF.Maximum(dv));
		im.setTitle(title);

		// Display each image of the stack
		StackWindow sw = new StackWindow(im);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display short volume (array) on screen using a particular title and a magnification up to 100%

	public void ArrayDV(short[] dv, int width, int height, int depth, String title, double zoom)
	{
		// Create an ImageStack of the volume
		ImageStack stack = new ImageStack(width, height);

		// Intialized the array which will contain all the layer of a volume
		short[] buffer;

		// Fill the stack layer by layer
		int z = 0, pos = 0, layer = width * height;
		// dv must hold width*height*depth shorts, one slice after another. A shorter array makes
		// arraycopy throw.
		while (z < depth)
		{
			// Short slice
			buffer = new short[layer];
			System.arraycopy(dv, pos, buffer, 0, layer);
			stack.addSlice(new ShortProcessor(width, height, buffer, null));

			// Free memory
			buffer = null;
			z++;
			pos += layer;
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = new ImagePlus(title, stack);
		// The range covers the whole volume, so all slices share the same contrast.
		im.setDisplayRange(AF.Minimum(dv), AF.Maximum(dv));
		im.setTitle(title);

		// Display each image of the stack
		StackWindow sw = new StackWindow(im);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display integer volume (array) on screen using a particular title and a magnification up to 100%

	public void ArrayDV(int[] dv, int width, int height, int depth, String title, double zoom)
	{
		// Create an ImageStack of the volume
		ImageStack stack = new ImageStack(width, height);

		// Intialized the array which will contain all the layer of a volume
		int[] buffer;

		// Fill the stack layer by layer
		int z = 0, pos = 0, layer = width * height;
		// dv must hold width*height*depth ints, one slice after another. The ints are stored in
		// float slices.
		while (z < depth)
		{
			// Integer slice
			buffer = new int[layer];
			System.arraycopy(dv, pos, buffer, 0, layer);
			stack.addSlice(new FloatProcessor(width, height, buffer));

			// Free memory
			buffer = null;
			z++;
			pos += layer;
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = new ImagePlus(title, stack);
		im.setDisplayRange(AF.Minimum(dv), AF.Maximum(dv));
		im.setTitle(title);

		// Display each image of the stack
		StackWindow sw = new StackWindow(im);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	/**
	 * The DV is shown as a single volume from channel 0. Type codes map as follows: 8 is byte, 16
	 * is short, 32 is int, 64 is double, and -32 is float.
	 */
	public void DV(DV dv, String title, double zoom)
	{
		// No multi-channel are actually supported.
		if (dv.Channel != 1)
		{
			throw new IllegalArgumentException("DV with only 1 channel are supported.");
		}
		else
		{
			switch (dv.Type)
			{
				case DV.TYPE_BYTE_GRAY:
					// Byte DataBuffer type.
					ArrayDV(dv.getDataBufferByte(0), dv.SizeX, dv.SizeY, dv.SizeZ, title, zoom);
				break;
				case DV.TYPE_SHORT_GRAY:
					// Short DataBuffer type.
					ArrayDV(dv.getDataBufferShort(0), dv.SizeX, dv.SizeY, dv.SizeZ, title, zoom);
				break;
				case DV.TYPE_INT_GRAY:
					// Integer DataBuffer type.
					ArrayDV(dv.getDataBufferInt(0), dv.SizeX, dv.SizeY, dv.SizeZ, title, zoom);
				break;
				case DV.TYPE_DOUBLE_GRAY:
					// Double DataBuffer type.
					ArrayDV(dv.getDataBufferDouble(0), dv.SizeX, dv.SizeY, dv.SizeZ, title, zoom);
				break;
				case DV.TYPE_FLOAT_GRAY:
					// Float DataBuffer type.
					ArrayDV(dv.getDataBufferFloat(0), dv.SizeX, dv.SizeY, dv.SizeZ, title, zoom);
				break;
				default:
					// Not supported
					throw new IllegalArgumentException("DV type not supported.");
			}
		}
	}

	// Display a stack of BufferStack (multi-volume) on screen using a particular title and a magnification up to 100%

	public void Stack(BufferedImage[] stack, String title, double zoom)
	{
		// Size and pixel type are read from the first slice only, so every slice must match it. An
		// empty array throws ArrayIndexOutOfBoundsException.
		int width = stack[0].getWidth();
		int height = stack[0].getHeight();

		// Create an ImageStack of the volume
		ImageStack is = new ImageStack(width, height);

		// Only 8-bit gray, 3-byte BGR and 16-bit unsigned gray are accepted. Any other type throws
		// before a window is created.
		switch (stack[0].getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				// Add each slices
				for (BufferedImage slice : stack)
				{
					is.addSlice(new ByteProcessor(width, height, ((DataBufferByte) slice.getRaster().getDataBuffer()).getData(), null));					
				}
			break;
			case BufferedImage.TYPE_3BYTE_BGR:

				// Add each slices
				for (BufferedImage slice : stack)
				{
					// Intialized the ColorProcessor which will contain all the layer of a volume
					ColorProcessor cp = new ColorProcessor(width, height);

					// Get slice byte array
					byte[] bb = ((DataBufferByte) slice.getRaster().getDataBuffer()).getData();

					// It is stored as BGRBGR...BGR
					int x = 0, pos = 0;
					while (x < bb.length)
					{
						// The raster stores each pixel as three bytes in B, G, R order, so bytes
						// x+2, x+1 and x are packed as red, green and blue into one int. The 0xFF
						// masks stop Java's signed bytes from spreading sign bits into the upper
						// bits. For example, B=10, G=20, R=30 gives (30<<16)+(20<<8)+10 = 1971210.
						cp.set(
								pos,
								((bb[x+2] & 0xFF) << 16) + ((bb[x+1] & 0xFF) << 8) + (bb[x]& 0xFF)
								);
						x += 3;
						pos++;
					}
					
					// Free memory
					bb = null;

					// Add the image to the stack slice
					is.addSlice(cp);
					
					// Free memory
					cp = null;
				}
			break;
			case BufferedImage.TYPE_USHORT_GRAY:
				// Add each slices
				for (BufferedImage slice : stack)
				{
					is.addSlice(new ShortProcessor(width, height, ((DataBufferUShort) slice.getRaster().getDataBuffer()).getData(), null));
				}
			break;
			default:
				throw new IllegalArgumentException("Stack type not supported.");
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = new ImagePlus(title, is);
		// The display range covers every slice, so contrast stays the same while scrolling through
		// the stack.
		im.setDisplayRange(SF.Minimum(stack), SF.Maximum(stack));
		im.setTitle(title);

		// Display each image of the stack
		StackWindow sw = new StackWindow(im);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);

	}

	// Display boolean image (array) on screen using a particular title and a magnification up to 100%

	public void ArrayImage(boolean[][] image, String title, double zoom)
	{
		// Converted into a 8-bit grayscale image, 0≡black ; 255≡white
		BufferedImage im = new BufferedImage(image.length, image[0].length, BufferedImage.TYPE_BYTE_GRAY);

		// Set samples values
		for (int y = 0; y < im.getHeight(); y++)
		{
			for (int x = 0; x < im.getWidth(); x++)
			{
				// This array is indexed [x][y]: the first dimension is the width and the second is
				// the height. That is the opposite of the int[][] overload, which reads
				// image[y][x].
				im.getRaster().setSample(x, y, 0, (image[x][y]) ? 255 : 0);
			}
		}

		// Convert into a binary image, 0≡background ; 255≡particle
		ImageProcessor ip = new BinaryProcessor(new ByteProcessor(im));

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus imp = IJInterfacor.ImageProcessorToImagePlus(ip, title);
		imp.setTitle(title);

		// Display the formed ImagePlus
		ImageWindow iw = new ImageWindow(imp);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display short image (array) on screen using a particular title and a magnification up to 100%
	public void ArrayImage(short[][] image, String title, double zoom)
	{
		// Converted into a 16-bit grayscale image
		BufferedImage im = new BufferedImage(image.length, image[0].length, BufferedImage.TYPE_USHORT_GRAY);

		// Set samples values
		for (int y = 0; y < im.getHeight(); y++)
		{
			for (int x = 0; x < im.getWidth(); x++)
			{
				im.getRaster().setSample(x, y, 0, image[x][y]);
			}
		}

		// Create a ShortProcessor
		ImageProcessor ip = new ShortProcessor(im);

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus imp = IJInterfacor.ImageProcessorToImagePlus(ip, title);
		imp.setTitle(title);

		// Display the formed ImagePlus
		ImageWindow iw = new ImageWindow(imp);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display integer image (array) on screen using a particular title and a magnification up to 100%
	public void ArrayImage(int[][] image, String title, double zoom)
	{
		// Create a BufferedImage
		BufferedImage im = null;
		ImageProcessor ip = null;

		// Find the image minimum and maximum
		int min = AF.Minimum(image);
		int max = AF.Maximum(image);

		// Identify its dimension and convert it into the right type (if possible)
		if (min < 0 || 65535 < max)
		{
			// Convert it into a float image
			ip = new FloatProcessor(ArrayConverter.Transpose(ArrayConverter.IntToFloat(image)));
		}
		else
		{
			if (0 <= min && max <= 255)
			{
				// Converted into a 8-bit grayscale image, 0≡black ; 255≡white
				im = new BufferedImage(image[0].length, image.length, BufferedImage.TYPE_BYTE_GRAY);

				// Set samples values
				for (int y = 0; y < im.getHeight(); y++)
				{
					for (int x = 0; x < im.getWidth(); x++)
					{
						im.getRaster().setSample(x, y, 0, image[y][x]);
					}
				}

				// Create a ByteProcessor
				ip = new ByteProcessor(im);
			}
			else if (0 <= min && max <= 65535)
			{
				// Converted into a 16-bit grayscale image
				im = new BufferedImage(image[0].length, image.length, BufferedImage.TYPE_USHORT_GRAY);

				// Set samples values
				for (int y = 0; y < im.getHeight(); y++)
				{
					for (int x = 0; x < im.getWidth(); x++)
					{
						im.getRaster().setSample(x, y, 0, image[y][x]);
					}
				}

				// Create a ShortProcessor
				ip = new ShortProcessor(im);
			}
			else
			{
				// The earlier tests already cover every range, so this branch cannot be reached.
				throw new Error("Must not occured.");
			}
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus imp = IJInterfacor.ImageProcessorToImagePlus(ip, title);
		imp.setTitle(title);

		// Display the formed ImagePlus
		ImageWindow iw = new ImageWindow(imp);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display float image (array) on screen using a particular title and a magnification up to 100%
	public void ArrayImage(float[][] image, String title, double zoom)
	{
		// Convert it into a float image
		ImageProcessor ip = new FloatProcessor(ArrayConverter.Transpose(image));

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = IJInterfacor.ImageProcessorToImagePlus(ip, title);
		im.setTitle(title);
		// Automatically display
		ImageWindow iw = new ImageWindow(im);
		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display double image (array) on screen using a particular title and a magnification up to 100%
	public void ArrayImage(double[][] image, String title, double zoom)
	{
		// Convert it into a float image
		ImageProcessor ip = new FloatProcessor(ArrayConverter.Transpose(ArrayConverter.DoubleToFloat(image)));

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = IJInterfacor.ImageProcessorToImagePlus(ip, title);
		im.setTitle(title);
		// Automatically display
		ImageWindow iw = new ImageWindow(im);
		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display double volume (array) on screen using a particular title and a magnification up to 100%
	public void ArrayDV(double[][][] dv, String title, double zoom)
	{
		// The volume is indexed [z][y][x]. Width and height come from the first slice and row, so
		// all slices must have that shape.
		int width = dv[0][0].length;
		int height = dv[0].length;
		int depth = dv.length;

		// Create an ImageStack of the volume
		ImageStack stack = new ImageStack(width, height);

		// Fill the stack layer by layer
		for (int z = 0; z < depth; z++)
		{
			stack.addSlice(new FloatProcessor(width, height, ArrayConverter.to1D(dv[z])));
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = new ImagePlus(title, stack);
		// The display range covers the whole volume, so every slice shares the same contrast.
		im.setDisplayRange(AF.Minimum(dv), AF.Maximum(dv));
		im.setTitle(title);

		// Display each image of the stack
		StackWindow sw = new StackWindow(im);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display float volume (array) on screen using a particular title and a magnification up to 100%
	public void ArrayDV(float[][][] dv, String title, double zoom)
	{
		int width = dv[0][0].length;
		int height = dv[0].length;
		int depth = dv.length;

		// Create an ImageStack of the volume
		ImageStack stack = new ImageStack(width, height);

		// Fill the stack layer by layer
		for (int z = 0; z < depth; z++)
		{
			stack.addSlice(new FloatProcessor(width, height, ArrayConverter.to1D(dv[z])));
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = new ImagePlus(title, stack);
		im.setDisplayRange(AF.Minimum(dv), AF.Maximum(dv));
		im.setTitle(title);

		// Display each image of the stack
		StackWindow sw = new StackWindow(im);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	// Display integer volume (array) on screen using a particular title and a magnification up to 100%
	public void ArrayDV(int[][][] dv, String title, double zoom)
	{
		int width = dv[0][0].length;
		int height = dv[0].length;
		int depth = dv.length;

		// Create an ImageStack of the volume
		ImageStack stack = new ImageStack(width, height);

		// Fill the stack layer by layer
		for (int z = 0; z < depth; z++)
		{
			// Integer slice to a float slice
			stack.addSlice(new FloatProcessor(width, height, ArrayConverter.to1D(dv[z])));
		}

		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus im = new ImagePlus(title, stack);
		im.setDisplayRange(AF.Minimum(dv), AF.Maximum(dv));
		im.setTitle(title);

		// Display each image of the stack
		StackWindow sw = new StackWindow(im);

		// Change the window zoom using Window_Organizer
		winorg.Zoom(zoom, title);
	}

	public void Histogram(BufferedImage image, String title)
	{
		// Convert to ImagePlus to be compatible with ImageJ
		ImagePlus imp = null;
		switch (image.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				// Compute the histogram using a ImageStatistics object.
				imp = IJInterfacor.BufferedImageToImagePlus(image);
				// The 256 bins span 0 to the image maximum, so the bin width changes with the
				// data. For example, a maximum of 1023 gives bins 4 values wide.
				new HistogramWindow("Histogram of " + title, imp, new StackStatistics(imp, 256, 0, IF.Maximum(image)));
			break;
			case BufferedImage.TYPE_USHORT_GRAY:
				// Compute the histogram using a ImageStatistics object.
				imp = IJInterfacor.BufferedImageToImagePlus(image);
				// For 16-bit data, 256 bins from 0 to the maximum group several levels into each
				// bin.
				new HistogramWindow("Histogram of " + title, imp, new StackStatistics(imp, 256, 0, IF.Maximum(image)));
			break;
			case BufferedImage.TYPE_4BYTE_ABGR:
				// Compute the histogram using a ImageStatistics object for each channel.
				imp = IJInterfacor.BufferedImageToImagePlus(ImageConverter.Channel(image, 0));
				// Channel index 0 is labelled Alpha because TYPE_4BYTE_ABGR orders bands A, B, G,
				// R. The fixed 0..256 range gives one bin per byte value.
				new HistogramWindow("Histogram of " + title + " - Alpha", imp, new StackStatistics(imp, 256, 0, 256));
				imp = IJInterfacor.BufferedImageToImagePlus(ImageConverter.Channel(image, 1));
				new HistogramWindow("Histogram of " + title + " - Blue", imp, new StackStatistics(imp, 256, 0, 256));
				imp = IJInterfacor.BufferedImageToImagePlus(ImageConverter.Channel(image, 2));
				new HistogramWindow("Histogram of " + title + " - Green", imp, new StackStatistics(imp, 256, 0, 256));
				imp = IJInterfacor.BufferedImageToImagePlus(ImageConverter.Channel(image, 3));
				new HistogramWindow("Histogram of " + title + " - Red", imp, new StackStatistics(imp, 256, 0, 256));
			break;
			case BufferedImage.TYPE_3BYTE_BGR:
				// Compute the histogram using a ImageStatistics object for each channel.
				imp = IJInterfacor.BufferedImageToImagePlus(ImageConverter.Channel(image, 0));
				// TYPE_3BYTE_BGR bands are labelled in B, G, R order.
				new HistogramWindow("Histogram of " + title + " - Blue", imp, new StackStatistics(imp, 256, 0, 256));
				imp = IJInterfacor.BufferedImageToImagePlus(ImageConverter.Channel(image, 1));
				new HistogramWindow("Histogram of " + title + " - Green", imp, new StackStatistics(imp, 256, 0, 256));
				imp = IJInterfacor.BufferedImageToImagePlus(ImageConverter.Channel(image, 2));
				new HistogramWindow("Histogram of " + title + " - Red", imp, new StackStatistics(imp, 256, 0, 256));
			break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	// Display integer array histogram table as an image
	public void Histogram(int[] hist, String title)
	{
		// Image whose pixel values follow the histogram
		BufferedImage imhist = null;
		// nb is the running write position in the one-row image.
		int nb = 0;
		// Integral is truncated to int and used as the width of the image.
		int sum = (int) AF.Integral(hist);

		// The histogram is turned into a one-row image whose width is the total count, with bin i
		// repeated hist[i] times. For example, {2,0,3} gives five pixels 0,0,2,2,2. Up to 256 bins
		// fit in byte pixel values, and up to 65536 bins fit in unsigned short.
		if (hist.length <= 256)
		{
			// Create a byte image of histogram size
			imhist = new BufferedImage(sum, 1, BufferedImage.TYPE_BYTE_GRAY);
			
			// Extract data buffer
			byte[] bb = ((DataBufferByte) imhist.getRaster().getDataBuffer()).getData();

			// Fill the image
			for (int i = 0; i < hist.length; i++)
			{
				// nb is where bin i starts in the row. It only stays within the buffer while the
				// counts add up to sum.
				Arrays.fill(bb, nb, nb + hist[i], (byte) i);
				nb += hist[i];
			}
		}
		else if (hist.length <= 65536)
		{
			// Create a short ushort image of histogram size
			imhist = new BufferedImage(sum, 1, BufferedImage.TYPE_USHORT_GRAY);
			
			// Extract data buffer
			short[] sb = ((DataBufferUShort) imhist.getRaster().getDataBuffer()).getData();
			
			// Fill the image
			for (int i = 0; i < hist.length; i++)
			{
				Arrays.fill(sb, nb, nb + hist[i], (short) i);
				nb += hist[i];
			}
		}
		else
		{
			throw new IllegalArgumentException("Histogram dimensions not supported.");
		}

		// Call Histogram(BufferedImage) to display the image
		Histogram(imhist, title);
	}

	// Display double array histogram table as an image
	public void Histogram(double[] hist, String title)
	{
		// Image whose pixel values follow the histogram
		BufferedImage imhist = null;
		int nb = 0;
		// The image width comes from the truncated integral. An all-zero histogram gives a width
		// of 0, which BufferedImage rejects.
		int sum = (int) AF.Integral(hist);

		if (hist.length <= 256)
		{
			// Create a byte image of histogram size
			imhist = new BufferedImage(sum, 1, BufferedImage.TYPE_BYTE_GRAY);

			// Extract data buffer
			byte[] bb = ((DataBufferByte) imhist.getRaster().getDataBuffer()).getData();

			// Fill the image
			for (int i = 0; i < hist.length; i++)
			{
				// Fractional counts are truncated here, just as the total was truncated when sum
				// was computed. For example, a bin of 2.7 contributes 2 pixels.
				Arrays.fill(bb, nb, nb + (int) hist[i], (byte) i);
				nb += (int) hist[i];
			}
		}
		else if (hist.length <= 65536)
		{
			// Create a ushort image of histogram size
			imhist = new BufferedImage(sum, 1, BufferedImage.TYPE_USHORT_GRAY);

			// Extract data buffer
			short[] sb = ((DataBufferUShort) imhist.getRaster().getDataBuffer()).getData();

			// Fill the image
			for (int i = 0; i < hist.length; i++)
			{
				Arrays.fill(sb, nb, nb + (int) hist[i], (short) i);
				nb += (int) hist[i];
			}
		}
		else
		{
			throw new IllegalArgumentException("Histogram dimensions not supported.");
		}

		// Call Histogram(BufferedImage) to display the image
		Histogram(imhist, title);
	}

	public void Function(int[] values, String title, String xLabel, String yLabel, double magnification)
	{
		// Create an X value array
		float[] xValues = new float[values.length];
		for (int i = 0; i < values.length; i++)
		{
			xValues[i] = i;
		}

		// Create an Y value array
		float[] yValues = ArrayNew.Same(xValues);
		for (int i = 0; i < values.length; i++)
		{
			yValues[i] = (float) values[i];
		}

		// Display the plot window static
		Function(xValues, yValues, title, xLabel, yLabel, magnification);
	}

	public void Function(double[] values, String title, String xLabel, String yLabel, double magnification)
	{
		// Create an X value array
		float[] xValues = new float[values.length];
		for (int i = 0; i < values.length; i++)
		{
			xValues[i] = i;
		}

		// Create an Y value array
		float[] yValues = ArrayNew.Same(xValues);
		// This fills yValues in place with the float versions of values.
		ArrayConverter.DoubleToFloat(values, yValues);

		// Display the plot window static
		Function(xValues, yValues, title, xLabel, yLabel, magnification);
	}

	public void Function(double[] xValues, double[] yValues, String title, String xLabel, String yLabel,
			double magnification)
	{
		// Convert sample to float
		float[] xvalues = new float[xValues.length];
		// The x and y arrays are converted separately. Plot pairs the values by index.
		ArrayConverter.DoubleToFloat(xValues, xvalues);

		float[] yvalues = new float[yValues.length];
		ArrayConverter.DoubleToFloat(yValues, yvalues);

		// Display the plot window static
		Function(xvalues, yvalues, title, xLabel, yLabel, magnification);
	}

	public void Function(float[] xValues, float[] yValues, String title, String xLabel, String yLabel,
			double magnification)
	{
		// Calculate ranges of values
		float xmin = (float) AF.Minimum(xValues);
		float xmax = (float) AF.Maximum(xValues);
		float ymin = (float) AF.Minimum(yValues);
		float ymax = (float) AF.Maximum(yValues);

		// Create the plot window dimensions.
		Dimension d = getPlotDimensions((int) (xmax - xmin) + 1, (int) (ymax - ymin) + 1, magnification);
		Plot plot = new Plot(title, xLabel, yLabel, xValues, yValues);
		plot.setSize(d.width, d.height);
		// The axis limits are set to the exact data extremes, so no margin is added around the
		// curve.
		plot.setLimits(xmin, xmax, ymin, ymax);
		plot.show();
	}

	private Dimension getPlotDimensions(int xRange, int yRange, double magnification)
	{
		Dimension screen = IJ.getScreenSize();
		// The plot size is the data range times magnification, kept at no less than 600x450 and no
		// more than the screen minus 200 pixels. For example, a range of 101 at magnification 2
		// gives 202, which is raised to 600.
		int width = Math.max(600, Math.min(screen.width - 200, (int) (xRange * magnification)));
		int height = Math.max(450, Math.min(screen.height - 200, (int) (yRange * magnification)));
		return new Dimension(width, height);
	}
}
