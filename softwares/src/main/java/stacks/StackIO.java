/*
 * Loads image stacks (arrays of BufferedImage, one per slice) from folders of 2D files,
 * ImageJ-readable stack files, raw pixel files and Bio-Formats files, and writes stacks back as
 * animated GIFs or as numbered or renamed image sequences. Each reader builds an ImageJ ImagePlus
 * or reads files one by one, copies every slice into its own BufferedImage, and may then convert
 * pixel types so the whole stack shares one type. Readers and writers print progress to standard
 * output as they go.
 */
package stacks;

import displays.Display;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.io.Opener;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import imageJ.IJInterfacor;

import images.ImageConverter;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import loci.common.DebugTools;
import loci.formats.FormatException;
import loci.plugins.BF;
import loci.plugins.in.ImporterOptions;

import utils.strings.IntGenerator;
import utils.strings.StringToolsImageDV;

public class StackIO
{
	// Read a stack as a sequnece of 2D images :
	// if fnf==null -> read all images in 'folderpath'
	// else -> read only images corresponding to fnf
	public static BufferedImage[] ReadImageSequence(final String folderpath, final FilenameFilter fnf) throws IOException
	{
		// With a filter, only the matching entries of the folder are kept; without one, every
		// entry is passed on to be read as an image.
		File[] images = (fnf!=null ? (new File(folderpath).listFiles(fnf)) : (new File(folderpath).listFiles()));
		BufferedImage[] result = ReadImageSequence(images);
		images = null;
		return(result);
	}

	// Read a stack as a sequence 2D images in 'images'
	// the 'images' are sorted before reading them
	public static BufferedImage[] ReadImageSequence(File[] images) throws IOException
	{
		// Sorting orders files by pathname, so slice order follows file names, e.g. img_01 comes
		// before img_02.
		Arrays.sort(images);
		if (images.length==0) throw(new IllegalArgumentException("No images found."));
		BufferedImage stack[] = new BufferedImage[images.length];
		// open the first
		stack[0] = ImageIO.Read(images[0]);
		// open all the others if they are the same dimension & type
		for (int i=1;i<images.length;i++)
		{
			stack[i] = ImageIO.Read(images[i]);
			// Each slice is checked against slice 0 only, so the first image sets the width,
			// height and type that all others must match.
			if (!ImageTools.areDimensionsAndTypeEqual(stack[i], stack[0]))
				throw(new IOException("Images have different type or dimensions."));
		}
		return(stack);
	}

	static public BufferedImage[] ReadStack(String FileName) throws IOException
	{
		System.out.print("Reading Stack '"+FileName+"'");
		System.out.flush();

		Opener opener = new Opener();
		ImagePlus imp = opener.openImage(FileName);
		int w = imp.getWidth(), h = imp.getHeight();
		// The type and bit depth printed come from ImageJ's BufferedImage of the current slice,
		// not from the converted slices built below.
		System.out.print(" ("+imp.getImageStackSize()+" image(s) , "+w+"x"+h+" <=> "+(w*h)+" pixels, Type "+StringToolsImageDV.NameOfType(imp.getBufferedImage().getType())+" on "+imp.getBufferedImage().getColorModel().getPixelSize()+" bits)... ");
		System.out.flush();
		boolean written = false;
		BufferedImage[] stack = new BufferedImage[imp.getImageStackSize()];
		// keep 8/16 bits gray images, convert any other type to 8 bits gray
		for (int s=0;s<stack.length;s++)
		{
			// ImageJ stack slices are numbered from 1, hence s+1.
			// getBufferedImage gives 8-bit display values, so 16-bit slices are taken with their raw values.
			ImageProcessor ip = imp.getImageStack().getProcessor(s+1);
			// The result holds 8-bit and 16-bit gray slices unchanged, while any other type goes
			// through the conversion below.
			stack[s] = ip instanceof ShortProcessor ? ((ShortProcessor)ip).get16BitBufferedImage() : ip.getBufferedImage();
			if (stack[s].getType()!=BufferedImage.TYPE_BYTE_GRAY && stack[s].getType()!=BufferedImage.TYPE_USHORT_GRAY)
			{
				// The flag makes the conversion message print once per stack, not once per
				// converted slice.
				if (!written)
					{ System.out.print("converting on 8 bits..."); written = true; }
				// Only band 0 of the source is copied into the new 8-bit gray image; for an RGB
				// slice this is the first colour band.
				BufferedImage im = new BufferedImage(w,h,BufferedImage.TYPE_BYTE_GRAY);
				for (int y=0;y<h;y++)
				for (int x=0;x<w;x++)
					im.getRaster().setSample(x,y,0,stack[s].getRaster().getSample(x,y,0));
				stack[s] = null; // free memory
				stack[s] = im; // reference the new image instead
			}
		}
		System.out.println(" successfully.");
		System.out.flush();
		
		imp = null;
		opener = null;

		return(stack);
	}

	// Function to read the raw image. Can be used for reading arrays of XxYxZ pixels of
	// Byte or short type for instance.
	public static BufferedImage[] ReadRaw(String FileName, int Width, int Height, int nbImages, int Type) throws IOException
	{
		// init fileinfo
		FileInfo fi = new FileInfo();
		fi.fileFormat=FileInfo.RAW;
		fi.width=Width;
		fi.height=Height;
		fi.fileName=FileName;
		fi.nImages=nbImages;

		// force type
		switch(Type)
		{
			// The BufferedImage type chosen by the caller is mapped to the ImageJ raw pixel
			// layout, e.g. TYPE_3BYTE_BGR becomes BGR and TYPE_USHORT_GRAY becomes unsigned 16-bit
			// gray.
			case(BufferedImage.TYPE_INT_RGB):
				fi.fileType = FileInfo.RGB; break;
			case(BufferedImage.TYPE_INT_BGR):
			case(BufferedImage.TYPE_3BYTE_BGR):
				fi.fileType = FileInfo.BGR; break;
			case(BufferedImage.TYPE_BYTE_GRAY):
			case(BufferedImage.TYPE_BYTE_BINARY):
				fi.fileType = FileInfo.GRAY8; break;
			case(BufferedImage.TYPE_USHORT_GRAY):
				fi.fileType = FileInfo.GRAY16_UNSIGNED; break;
			case(BufferedImage.TYPE_INT_ARGB):
			case(BufferedImage.TYPE_INT_ARGB_PRE):
			case(BufferedImage.TYPE_USHORT_555_RGB):
			case(BufferedImage.TYPE_USHORT_565_RGB):
			case(BufferedImage.TYPE_BYTE_INDEXED):
			case(BufferedImage.TYPE_4BYTE_ABGR):
			case(BufferedImage.TYPE_4BYTE_ABGR_PRE):
			case(BufferedImage.TYPE_CUSTOM):
			default:
				// Types that have no raw layout above are rejected before any file access.
				throw(new IllegalArgumentException("Type not supported : "+StringToolsImageDV.NameOfType(Type)));
		}
		return(ReadRaw(FileName,fi));
	}

	// Read a RAW stack from 'fileinfo'
	public static BufferedImage[] ReadRaw(String FileName, FileInfo fileinfo) throws IOException
	{
		System.out.print("Reading Raw image '"+FileName+"'");
		FileOpener opener = new FileOpener(fileinfo);
		// The false argument opens the image without showing it in a window.
		ImagePlus imp = opener.open(false);
		System.out.print(" ("+imp.getWidth()+"x"+imp.getHeight()+" <=> "+(imp.getWidth()*imp.getHeight())+" pixels, Type "+StringToolsImageDV.NameOfType(imp.getBufferedImage().getType())+" on "+imp.getBufferedImage().getColorModel().getPixelSize()+" bits)...");
		System.out.flush();
		// retrieve BufferedImage
		BufferedImage stack[] = new BufferedImage[imp.getImageStackSize()];
		for (int s=0;s<imp.getImageStackSize();s++)
			stack[s] = IJInterfacor.ImageProcessorToBufferedImage(imp.getImageStack().getProcessor(s+1));
		System.out.println(" successfully.");
		System.out.flush();
		return(stack);
	}
	
	public static BufferedImage[] ReadStackBioFormat(String FileName) throws IOException
	{
		System.out.print("Reading stack (Bio-Format) '"+FileName+"'");
		System.out.flush();

		// init image reading
		DebugTools.enableLogging("OFF");
        ImporterOptions io = new ImporterOptions();
        // Windowless and quiet mode keep Bio-Formats from opening dialogs, and logging is turned
        // off just above.
        io.setWindowless(true);
        io.setQuiet(true);
        io.setId(FileName);
        io.setShowMetadata(false);

        // read image
		ImagePlus[] images = null;
		// A FormatException is rethrown as an IOException that keeps only its message, so callers
		// handle a single exception type.
		try { images = BF.openImagePlus(io); }
		catch (FormatException e) { throw(new IOException(e.getMessage())); }
		if (images==null) throw(new IOException("Cannot read the file."));
		// check that only 1 image is detected
		if (images.length!=1) throw(new IOException("More than 1 image detected."));
		io = null;

		// init bufferedstack
		ImageStack imstack = images[0].getStack();
		// Slice 1 is converted separately so its type can be printed and used to choose the
		// conversion for the whole stack.
		BufferedImage im = IJInterfacor.ImageProcessorToBufferedImage(imstack.getProcessor(1));
		System.out.print(""+imstack.getSize()+"slices ("+im.getWidth()+"x"+im.getHeight()+" <=> "+(im.getWidth()*im.getHeight())+" pixels on "+im.getRaster().getNumBands()+" channel"+(1<im.getRaster().getNumBands()?"s":"")+", Type "+StringToolsImageDV.NameOfType(im.getType())+", DataBuffer"+StringToolsImageDV.NameOfDataBufferType(im.getRaster().getDataBuffer().getDataType())+" on "+im.getColorModel().getPixelSize()+" bits)...");
		BufferedImage stack[] = new BufferedImage[imstack.getSize()];
		for (int i=0;i<stack.length;i++)
			stack[i] = IJInterfacor.ImageProcessorToBufferedImage(imstack.getProcessor(i+1));

		// try to change ImageType if needed
		switch (im.getType())
		{
			// force convert to 3BYTE_BGR
			case(BufferedImage.TYPE_INT_RGB):
			// TYPE_INT_RGB and TYPE_INT_BGR slices both go through the int-to-byte converter.
			case(BufferedImage.TYPE_INT_BGR):
				System.out.print(" converting to type 3BYTE_BGR...");
				// The converter's result replaces each image in the stack.
				for (int s=0;s<stack.length;s++)
					stack[s] = ImageConverter.IntToByte(stack[s]);
				break;
			// force convert to 4BYTE_ABGR
			case(BufferedImage.TYPE_INT_ARGB):
				System.out.print(" converting to type 4BYTE_ABGR...");
				for (int s=0;s<stack.length;s++)
					stack[s] = ImageConverter.IntToByte(stack[s]);
				break;
			// try to correct TYPE_BYTE_INDEXED
			case(BufferedImage.TYPE_BYTE_INDEXED):
				// For indexed images the band count of slice 1 decides the target type: 1 band
				// gives gray or binary, 3 gives BGR, 4 gives ABGR, and any other count fails.
				int channel = im.getRaster().getNumBands();
				switch(channel)
				{
					// grayscale => GRAY/BINARY 8bits
					case(1):
						// The largest colour-space component maximum over all slices decides the
						// target: if it is exactly 1, every slice becomes binary, otherwise every
						// slice becomes 8-bit gray.
						float max = 0;
						for (BufferedImage stack1 : stack)
						{
							im = stack1;
							for (int i=0;i<im.getColorModel().getColorSpace().getNumComponents();i++)
								max = Math.max(max,im.getColorModel().getColorSpace().getMaxValue(i));
							im = null;
						}
						if (max==1)
						{
							System.out.print(" converting to type TYPE_BYTE_BINARY...");
							for (int s=0;s<stack.length;s++)
								stack[s] = ImageConverter.Universal(stack[s], BufferedImage.TYPE_BYTE_BINARY);
						}
						else
						{
							System.out.print(" converting to type TYPE_BYTE_GRAY...");
							for (int s=0;s<stack.length;s++)
								stack[s] = ImageConverter.Universal(stack[s], BufferedImage.TYPE_BYTE_GRAY);
						}
						break;
					// convert to TYPE_3BYTE_BGR (surely)
					case(3):
						System.out.print(" converting to type 3BYTE_BGR...");
						for (int s=0;s<stack.length;s++)
							stack[s] = ImageConverter.Universal(stack[s], BufferedImage.TYPE_3BYTE_BGR);
						break;
					// convert to TYPE_4BYTE_ABGR
					case(4):
						System.out.print(" converting to type TYPE_4BYTE_ABGR...");
						for (int s=0;s<stack.length;s++)
							stack[s] = ImageConverter.Universal(stack[s], BufferedImage.TYPE_4BYTE_ABGR);
						break;
					// no idea
					default:
						throw(new IOException("TYPE_BYTE_INDEXED image, and number of channels/bands not supported."));
				}
				// Types not named in this switch keep the type given by the
				// ImageJ-to-BufferedImage conversion.
				break;
		}

		// free some memory
		while (imstack.getSize()!=0) imstack.deleteLastSlice();

		// ok, everything done
		System.out.println(" successfully.");
		System.out.flush();

		return(stack);
	}

	public static void WriteAsGif(BufferedImage[] images, double fps, int Transparency, String path)
	{
		// check homgeneity
		if (!StackTools.isOkay(images)) throw(new IllegalArgumentException("Some images have different dimensions and/or types."));
		// init gif encoder
		ImageIO.verbose = true;
		// Dimensions and type are printed from image 0 only, which the homogeneity check above
		// makes stand for the whole stack.
		System.out.print("Writing image '"+path+"'... ("+images[0].getWidth()+"x"+images[0].getHeight()+" <=> "+(images[0].getWidth()*images[0].getHeight())+" pixels on "+images[0].getRaster().getNumBands()+" channel"+((1<images[0].getRaster().getNumBands())?"s":"")+", Type "+StringToolsImageDV.NameOfType(images[0].getType())+", DataBuffer"+StringToolsImageDV.NameOfDataBufferType(images[0].getRaster().getDataBuffer().getDataType())+" on "+images[0].getColorModel().getPixelSize()+" bits)...");
		System.out.flush();
		ImagePlus tmp = new ImagePlus();
		GifEncoder ge = new GifEncoder();
		// update fps if needed
		if (fps<=0.2) fps = 0.2;
		if (60<fps) fps = 60;
		ge.setDelay((int)((1.0/fps)*1000));
		// use tranparency if needed (0<=transparency<=255)
		if (0<=Transparency && Transparency<=255)
			{ ge.transparent = true; ge.transIndex = Transparency; }
		// write gif
		ge.start(path);
		for (BufferedImage image : images)
		{
			// A single ImagePlus is reused for every frame; its processor is replaced before each
			// frame is added, so frames follow the order of the array.
			tmp.setProcessor(null, IJInterfacor.BufferedImageToImageProcessor(image));
			ge.addFrame(tmp);
		}
		// The encoder must be finished after the last frame, as start was called before the first.
		ge.finish();
		// ok, done
		System.out.println(" successfully.");
		System.out.flush();
	}

	public static void WriteImageSequence(BufferedImage[] images, String directory, String prefix, int Format) throws IOException
	{
		ImageIO.verbose = true;
		System.out.println("Writing image sequence '"+prefix+"':");
		System.out.flush();
		// use ImageIO.Write to write images individually
		String ext = ImageIO.TypeToExtension(Format);
		// The generator produces the number placed between the prefix and the extension of each
		// file, in the same order as the images.
		IntGenerator ig = new IntGenerator(0,images.length);
		for (BufferedImage image : images)
		{
			System.out.print("\t");
			ImageIO.Write(image, directory+"/"+prefix+ig.Next()+"."+ext, Format);
		}
		System.out.println("Successfully.");
		System.out.flush();
		ig = null;
		ext = null;
	}

	public static void WriteImageSequence(BufferedImage[] images, File[] files, String directory, String prefix, int Format) throws IOException
	{
		ImageIO.verbose = true;
		System.out.println("Writing image sequence '"+prefix+"':");
		System.out.flush();
		// use ImageIO.Write to write images individually
		String ext = ImageIO.TypeToExtension(Format);
		for (int i=0;i<images.length;i++)
		{
			System.out.print("\t");
			// The output name is the prefix plus the source file name with its last extension
			// removed, e.g. prefix "crop_", source "cell_01.tif" and a PNG format give
			// directory/crop_cell_01.png; files needs at least as many entries as images.
			ImageIO.Write(images[i], directory+"/"+prefix+files[i].getName().substring(0, files[i].getName().lastIndexOf('.'))+"."+ext, Format);
		}
		System.out.println("Successfully.");
		System.out.flush();
		ext = null;
	}
	
	// ------------------------------------------- TOOLS ----------------------------------------------
	
	public static void ReadStack_Crop_SaveGif(String folderpath, FilenameFilter fnf, Comparator<File> cmpf, int minx, int miny, int maxx, int maxy, String name, int fps, int transparency) throws IOException
	{
		// prepare crops
		File[] file = (new File(folderpath)).listFiles(fnf);
		// An empty listing stops here, before any image is read or the GIF is started.
		if (file.length==0) throw(new IllegalArgumentException("Any image found."));
		// With no comparator, files are sorted by pathname; otherwise the given order sets the
		// frame order.
		if (cmpf==null) Arrays.sort(file);
		else Arrays.sort(file,cmpf);
		BufferedImage[] crops = new BufferedImage[file.length];
		for (int i=0;i<crops.length;i++)
		{
			BufferedImage im = ImageIO.Read(file[i].getAbsoluteFile());
			// Each file is cropped right after it is read, so only the crops are kept, not the
			// full images.
			crops[i] = ImageNew.SubImage(im, minx, miny, maxx, maxy);
			im = null;
		}
		// The int frame rate is widened to double and then clamped by WriteAsGif.
		WriteAsGif(crops, fps, transparency, name);
		for (int i=0;i<crops.length;i++)
			crops[i] = null;
		crops = null;
		file = null;
	}
	
	public static void Display(List<BufferedImage> images, Display display)
	{
		// Titles count from 0, so the first image is shown as "Image 0".
		for (int i=0;i<images.size();i++)
			display.Image(images.get(i), "Image "+i, 1.0D);
	}
	
	public static void Display(BufferedImage[] images)
	{
		// Each image is shown on its own with an index-based title, starting at "Image 0".
		for (int i=0;i<images.length;i++)
			ImageIO.Display(images[i], "Image "+i, " ");
	}

}
