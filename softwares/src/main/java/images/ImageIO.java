package images;

import arrays.ArrayIO;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.process.ImageProcessor;

import imageJ.IJInterfacor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import utils.Tag;
import utils.strings.StringToolsImageDV;

/**
 * Image reading and writing. Reading is driven by the file extension, writing by a type code
 * ({@link #BMP}, {@link #JPG}, {@link #PGM}, {@link #PNG}, {@link #TIF}, {@link #IFF}).
 * The images are returned with the type given by the decoder: 8-bit gray images are TYPE_BYTE_GRAY,
 * 16-bit gray images TYPE_USHORT_GRAY, and 32/64-bit TIFF images TYPE_CUSTOM with an int, float
 * or double data buffer.
 */
public class ImageIO {

	// ==== Type codes
	public static final int BMP = 0;
	/**
	 * JPG/JPEG and TIF/TIFF share a code, so TypeToExtension gives "jpg" and "tif" for either
	 * name. Codes not declared here are unknown to both mappings.
	 */
	public static final int JPG = 3;
	public static final int JPEG = 3;
	public static final int PGM = 5;
	public static final int PNG = 6;
	public static final int TIF = 8;
	public static final int TIFF = 8;
	public static final int IFF = 13;

	/** When 1, the images written by {@link #Write} are stamped with {@link utils.Tag} (on a copy). */
	public static int tag = 0;
	/** Prints the reading/writing lines. */
	public static boolean verbose = true;

	/** Pattern stamped by Write when {@link #tag} is 1 (3 rows of 5 cells). */
	private static final int[][] TAG_PATTERN = {
			{1, 0, 1, 1, 1},
			{1, 1, 0, 1, 0},
			{1, 0, 1, 1, 1}};
	/** Size in pixels of one pattern cell. */
	private static final int TAG_DILATION = 2;

	/**
	 * Gives the extension of a type code.
	 * @param type the type code.
	 * @return the extension (without dot), or null if the code is unknown.
	 */
	public static String TypeToExtension(int type) {
		switch (type) {
		case BMP: return "bmp";
		case JPG: return "jpg";
		case PGM: return "pgm";
		case PNG: return "png";
		case TIF: return "tif";
		case IFF: return "iff";
		default: return null;
		}
	}

	/**
	 * Gives the type code of an extension (case insensitive, with or without the dot).
	 * @param extension the extension, e.g. "png", "TIFF".
	 * @return the type code, or -1 if the extension is unknown.
	 */
	public static int ExtensionToType(String extension) {
		// Null is treated like any unknown extension.
		if (extension == null) return -1;
		String ext = extension.toLowerCase();
		// e.g. ".TIFF" becomes "tiff", which gives TIF (8).
		if (ext.startsWith(".")) ext = ext.substring(1);
		switch (ext) {
		case "bmp": return BMP;
		case "jpg":
		case "jpeg": return JPG;
		case "pgm": return PGM;
		case "png": return PNG;
		case "tif":
		case "tiff": return TIF;
		case "iff": return IFF;
		default: return -1;
		}
	}

	// ------------------------------------------------------------------------------------ Reading

	/**
	 * Reads an image, the decoder being chosen by the file extension: PGM through {@link PgmTools},
	 * the formats of javax.imageio (png, tif, bmp, jpg, gif...) through it, the others through ImageJ.
	 * @param path the image path.
	 * @return the image, with the type given by the decoder.
	 * @throws IOException if the file does not exist or cannot be decoded.
	 */
	public static BufferedImage Read(String path) throws IOException {
		File file = new File(path);
		// Checked before choosing a decoder, so a missing file gives this message instead of a
		// null image from javax.imageio.
		if (!file.isFile()) throw new IOException("Cannot read image '" + path + "': file not found.");
		String ext = StringToolsImageDV.FindExtension(file.getName());
		// PGM files return here, before the verbose line is printed.
		if (ext != null && ext.equalsIgnoreCase("pgm")) return PgmTools.Read(path);
		if (verbose) {
			System.out.print("Reading image '" + path + "'");
			System.out.flush();
		}
		BufferedImage image = javax.imageio.ImageIO.read(file);
		// Only byte TYPE_CUSTOM images in sRGB with 3 or 4 bands are converted; other custom
		// images (16-bit, int, float, double) are returned as decoded.
		if (image != null && image.getType() == BufferedImage.TYPE_CUSTOM && image.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE
				&& image.getColorModel().getColorSpace().isCS_sRGB() && (image.getRaster().getNumBands() == 3 || image.getRaster().getNumBands() == 4)) {
			// Colour TIFFs decode as TYPE_CUSTOM (RGB order): copied band by band into the standard BGR/ABGR type.
			BufferedImage std = new BufferedImage(image.getWidth(), image.getHeight(), image.getRaster().getNumBands() == 4 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
			// setRect copies by band index, and the raster of the BGR/ABGR types keeps bands in R,
			// G, B(, A) order, so the colours are kept.
			std.getRaster().setRect(image.getRaster());
			image = std;
		}
		if (image == null) {
			// No javax.imageio decoder for this file: ImageJ is tried.
			ImagePlus imp = new Opener().openImage(path);
			if (imp == null) throw new IOException("Cannot read image '" + path + "': format not supported.");
			image = IJInterfacor.ImageProcessorToBufferedImage(imp.getProcessor());
		}
		if (verbose) {
			System.out.println(" " + Description(image) + "... successfully.");
			System.out.flush();
		}
		return image;
	}

	public static BufferedImage Read(File file) throws IOException {
		return Read(file.getPath());
	}

	/** Reads a TIFF image (float included): same as {@link #Read(String)}. */
	public static BufferedImage ReadJAI(String path) throws IOException {
		return Read(path);
	}

	/**
	 * Reads an image with ImageJ.
	 * @param path the image path.
	 * @return the image converted by IJInterfacor.
	 * @throws IOException if ImageJ cannot open the file.
	 */
	public static BufferedImage ReadWithImageJ(String path) throws IOException {
		return IJInterfacor.ImageProcessorToBufferedImage(ReadImagePlus(path).getProcessor());
	}

	/**
	 * Reads an image with ImageJ and converts it to the given depth.
	 * @param path the image path.
	 * @param conversion "8-bit", "16-bit" or "32-bit".
	 * @return the converted image.
	 * @throws IOException if ImageJ cannot open the file.
	 */
	public static BufferedImage ReadWithImageJ(String path, String conversion) throws IOException {
		ImagePlus imp = ReadImagePlus(path);
		ij.process.ImageConverter ic = new ij.process.ImageConverter(imp);
		switch (conversion) {
		case "8-bit": if (imp.getBitDepth() != 8) ic.convertToGray8(); break;
		case "16-bit": if (imp.getBitDepth() != 16) ic.convertToGray16(); break;
		// A 32-bit image with a colour LUT is converted as well, so the result is always a gray
		// float image.
		case "32-bit": if (imp.getBitDepth() != 32 || imp.getProcessor().isColorLut()) ic.convertToGray32(); break;
		default: throw new IllegalArgumentException("Unknown conversion '" + conversion + "' (8-bit, 16-bit or 32-bit).");
		}
		// Read after the conversion, since ImageConverter replaces the processor of imp.
		return IJInterfacor.ImageProcessorToBufferedImage(imp.getProcessor());
	}

	/**
	 * Opens an image with ImageJ.
	 * @param path the image path.
	 * @return the ImagePlus.
	 * @throws IOException if ImageJ cannot open the file.
	 */
	public static ImagePlus ReadImagePlus(String path) throws IOException {
		if (!new File(path).isFile()) throw new IOException("Cannot read image '" + path + "': file not found.");
		ImagePlus imp = new Opener().openImage(path);
		if (imp == null) throw new IOException("Cannot read image '" + path + "' with ImageJ.");
		return imp;
	}

	/** Reads an image as a 16-bit gray image (through ImageJ). */
	public static BufferedImage Read16BitsSpecial(String path) throws IOException {
		return ReadWithImageJ(path, "16-bit");
	}

	/**
	 * Reads a multi-channel image (e.g. a multi-page TIFF) as a single image with one band per channel:
	 * each plane of the file is a band. 8 and 16-bit planes give a custom unsigned short image,
	 * 32-bit planes a custom float image. A single plane is returned as ImageJ gives it.
	 * @param path the image path.
	 * @return the multi-band image.
	 * @throws IOException if the file cannot be opened, or holds several colour planes.
	 */
	public static BufferedImage ReadBioFormat(String path) throws IOException {
		ImagePlus imp = ReadImagePlus(path);
		ImageStack stack = imp.getStack();
		final int nbc = stack.getSize();
		// A single plane returns before the colour check, so one colour image is accepted.
		if (nbc == 1) return IJInterfacor.ImageProcessorToBufferedImage(stack.getProcessor(1));
		if (imp.getBitDepth() == 24) throw new IOException("Stacks of colour images not supported.");
		final int width = imp.getWidth(), height = imp.getHeight();
		// 8-bit planes also go to unsigned short, keeping their 0-255 values. For example, 4
		// planes of 8 bits give a 4-band short image.
		BufferedImage result = imp.getBitDepth() == 32 ? ImageNew.Float(width, height, nbc) : ImageNew.Short(width, height, nbc);
		java.awt.image.WritableRaster wr = result.getRaster();
		for (int c = 0; c < nbc; c++) {
			ImageProcessor ip = stack.getProcessor(c + 1);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					wr.setSample(x, y, c, ip.getf(x, y));
		}
		return result;
	}

	// ------------------------------------------------------------------------------------ Writing

	/**
	 * Writes an image in the format given by the type code. The folder must exist.
	 * PNG: gray 8/16 bits, binary and colour images; a single band int image with values in [0,65535]
	 * is written as 16 bits. TIF: any type, int/float/double custom images included. PGM: 8-bit gray.
	 * @param image the image to write.
	 * @param path the file path.
	 * @param type the type code.
	 * @throws IOException if the file cannot be written or no writer takes the image.
	 */
	public static void Write(BufferedImage image, String path, int type) throws IOException {
		String ext = TypeToExtension(type);
		if (ext == null) throw new IllegalArgumentException("Unknown image type code: " + type + ".");
		if (verbose) {
			System.out.print("Writing image '" + path + "'... " + Description(image) + "...");
			System.out.flush();
		}
		BufferedImage im = image;
		// The stamp goes on a copy so the caller's image is not changed; types other than these
		// four are written without it.
		if (tag == 1) {
			switch (im.getType()) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_USHORT_GRAY:
				im = ImageNew.Clone2(im);
				Tag.Tag(im, TAG_PATTERN, TAG_DILATION, true);
				break;
			default:
				break;
			}
		}
		// The PGM branch skips both the PNG narrowing and the folder check below.
		if (type == PGM) PgmTools.Write(path, im);
		else {
			if (type == PNG) im = NarrowForPNG(im);
			File file = new File(path);
			// The absolute form gives a bare file name the working directory as parent instead of
			// null.
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent == null || !parent.isDirectory()) throw new IOException("Cannot write '" + path + "': the folder does not exist.");
			// javax.imageio returns false, not an exception, when no writer takes the image type.
			if (!javax.imageio.ImageIO.write(im, ext, file)) throw new IOException("Cannot write: '" + path + "' (no " + ext + " writer for this image type).");
		}
		if (verbose) {
			System.out.println(" successfully.");
			System.out.flush();
		}
	}

	/** Writes a TIFF image (float included): same as {@link #Write(BufferedImage, String, int)}. */
	public static void WriteJAI(BufferedImage image, String path, int type) throws IOException {
		Write(image, path, type);
	}

	/** A single band int image whose values fit in 16 bits becomes a TYPE_USHORT_GRAY image, the others are unchanged. */
	private static BufferedImage NarrowForPNG(BufferedImage image) {
		if (image.getType() != BufferedImage.TYPE_CUSTOM || image.getRaster().getNumBands() != 1
				|| image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
			return image;
		int[] ib = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		// A single value outside [0,65535] keeps the whole image as int.
		for (int v : ib)
			if (v < 0 || 0xFFFF < v) return image;
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		short[] sb = ((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < sb.length; i++)
			sb[i] = (short)ib[i];
		return result;
	}

	// ------------------------------------------------------------------------------------ Labels

	/**
	 * Saves a label image: up to 65535 labels in a 16-bit {@code base.png}, more in a 32-bit int
	 * {@code base.tif}. The file of the other format, if any, is deleted.
	 * @param labels the label image (single band).
	 * @param base the path without extension.
	 * @throws IOException if the file cannot be written.
	 */
	public static void SaveLabels(BufferedImage labels, String base) throws IOException {
		Raster r = labels.getRaster();
		int max = 0;
		// Only band 0 is scanned and max starts at 0, so an all-zero or all-negative image gives 0
		// and is written as PNG.
		for (int v : r.getSamples(0, 0, r.getWidth(), r.getHeight(), 0, (int[])null))
			if (max < v) max = v;
		SaveLabels(labels, max, base);
	}

	/**
	 * Saves a label image: up to 65535 labels in a 16-bit {@code base.png}, more in a 32-bit int
	 * {@code base.tif}. The file of the other format, if any, is deleted.
	 * @param labels the label image (single band).
	 * @param nbLabels the number of labels (the largest label).
	 * @param base the path without extension.
	 * @throws IOException if the file cannot be written.
	 */
	public static void SaveLabels(BufferedImage labels, int nbLabels, String base) throws IOException {
		final int width = labels.getWidth(), height = labels.getHeight();
		int[] values = labels.getRaster().getSamples(0, 0, width, height, 0, (int[])null);
		BufferedImage im;
		String other;
		// nbLabels alone picks the format, the pixel values are not checked: 65535 gives PNG,
		// 65536 gives TIF.
		if (nbLabels <= 0xFFFF) {
			im = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
			im.getRaster().setSamples(0, 0, width, height, 0, values);
			// When tag is 1, this TYPE_USHORT_GRAY image is stamped by Write like any other.
			Write(im, base + ".png", PNG);
			other = base + ".tif";
		} else {
			im = ImageNew.Integer(width, height, 1);
			im.getRaster().setSamples(0, 0, width, height, 0, values);
			Write(im, base + ".tif", TIF);
			other = base + ".png";
		}
		// The file of the other format is removed because LoadLabels prefers the PNG; a stale PNG
		// beside a new TIF would otherwise be loaded.
		File f = new File(other);
		if (f.exists() && !f.delete()) throw new IOException("Cannot delete '" + other + "'.");
	}

	/**
	 * Loads a label image saved by {@link #SaveLabels}: {@code base.png} or {@code base.tif}.
	 * @param base the path without extension.
	 * @return the labels in a single band int image.
	 * @throws IOException if neither file exists or can be read.
	 */
	public static BufferedImage LoadLabels(String base) throws IOException {
		File png = new File(base + ".png"), tif = new File(base + ".tif");
		BufferedImage im;
		// When both files exist, the PNG is used.
		if (png.exists()) im = Read(png);
		else if (tif.exists()) im = Read(tif);
		else throw new IOException("No label image '" + base + ".png' or '" + base + ".tif'.");
		final int width = im.getWidth(), height = im.getHeight();
		BufferedImage result = ImageNew.Integer(width, height, 1);
		// Samples are copied as ints whatever the stored type, so 16-bit values stay in 0-65535.
		result.getRaster().setSamples(0, 0, width, height, 0, im.getRaster().getSamples(0, 0, width, height, 0, (int[])null));
		return result;
	}

	// ------------------------------------------------------------------------------------ Display

	/**
	 * Displays the pixel values of an image in the standard output, band by band.
	 * @param image the image to display.
	 * @param name the name shown with the values.
	 * @param separator the separator between values.
	 */
	public static void Display(BufferedImage image, String name, String separator) {
		Raster r = image.getRaster();
		final int width = r.getWidth(), height = r.getHeight(), bands = r.getNumBands();
		for (int b = 0; b < bands; b++) {
			String n = bands == 1 ? name : name + " (channel " + b + ")";
			// Float and double bands keep their fractions; every other data type is shown as ints.
			switch (r.getDataBuffer().getDataType()) {
			case DataBuffer.TYPE_FLOAT:
				ArrayIO.Display(r.getSamples(0, 0, width, height, b, (float[])null), width, height, n, separator);
				break;
			case DataBuffer.TYPE_DOUBLE:
				ArrayIO.Display(r.getSamples(0, 0, width, height, b, (double[])null), width, height, n, separator);
				break;
			default:
				ArrayIO.Display(r.getSamples(0, 0, width, height, b, (int[])null), width, height, n, separator);
			}
		}
	}

	/** Dimensions, channels, type and data buffer of an image, as printed by the reading/writing lines. */
	private static String Description(BufferedImage image) {
		final int w = image.getWidth(), h = image.getHeight(), c = image.getRaster().getNumBands();
		// e.g. a 640x480 image with 3 bands gives "(640x480 <=> 307200 pixels on 3 channels, ...".
		return "(" + w + "x" + h + " <=> " + (w * h) + " pixels on " + c + " channel" + (1 < c ? "s" : "")
				+ ", Type " + StringToolsImageDV.NameOfType(image.getType())
				+ ", DataBuffer " + StringToolsImageDV.NameOfDataBufferType(image.getRaster().getDataBuffer().getDataType())
				+ " on " + image.getColorModel().getPixelSize() + " bits)";
	}
}
