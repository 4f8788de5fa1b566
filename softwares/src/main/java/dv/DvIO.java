package dv;

import arrays.ArrayIO;

import images.ImageNew;

import io.FileInputStreamScanner;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import images.ImageIO;

import utils.strings.IntGenerator;
import utils.strings.StringToolsImageDV;

public class DvIO {
    // ==== Static fields
    public final static String MAGIC_DV = "DV\n";
    public final static String MAGIC_DVPP = "DV++\n";
    // Extension and their type:
    public final static int BMP = 0;
    public final static int IFF = 13;
    public final static int JPG = 3;
    public final static int JPEG = 3;
    public final static int PNG = 6;

    /**
     * Load a DV++ (Magic number = {@code DV++\n}):
     * <ol>
     * <li>The magic number;
     * <li>The dv dimensions {@code SX SY SZ C} (unsigned integer):
     * <ul>
     * <li> Convention: (SizeX, SizeY, SizeZ) correspond to (Width, Height, Depth) of a DV by construction.
     * </ul>
     * <li>The dv data, stored as an image whose buffer holds the channels one after the other.
     * </ol>
     * @param filename path.
     * @return DV instance.
     * @throws IOException if the magic number does not match or the image or data buffer type is not supported.
     */
    public static DV Read(String filename) throws IOException {
        System.out.print("Reading DV '" + filename + "'... ");
        System.out.flush();
        FileInputStreamScanner fist = new FileInputStreamScanner(filename);
        // Check Magic Number
        if(!fist.MagicNumber(MAGIC_DVPP)) throw new IOException("The Magic Number does not match.");
        // Read dimensions
        int sx = fist.ReadInt();
        int sy = fist.ReadInt();
        int sz = fist.ReadInt();
        int sc = fist.ReadInt();
        System.out.print("(" + sx + "x" + sy + "x" + sz + " <=> " + (sx * sy * sz) + " voxels on " + sc + " channel" + (1 < sc ? "s" : ""));
        System.out.flush();
        DV dv = null;
        // The image stream starts right after the header, so the scanner must have consumed
        // exactly the magic number and the four integers before ImageIO reads from it.
        BufferedImage im = javax.imageio.ImageIO.read(fist);
        // Only gray-scale and custom rasters are accepted; colour images are rejected rather than
        // converted, since their buffers would not hold one value per voxel.
        switch(im.getType()) {
        case BufferedImage.TYPE_CUSTOM:
            // A custom image type is dispatched on its buffer data type, which is how int, float
            // and double volumes come back from the image formats that can hold them.
            switch(im.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_BYTE: {
                dv = new DV(sx, sy, sz, sc, DV.TYPE_BYTE_GRAY);
                byte[] bb2 = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
                int pos = 0;
                // Channels are stored back to back in one buffer: channel c starts at offset c *
                // dv.Length, so for a 4x4x2 volume with 3 channels, channel 2 begins at 64.
                for (int c = 0; c < sc; c++) {
                    System.arraycopy(bb2, pos, dv.getDataBufferByte(c), 0, dv.Length);
                    pos += dv.Length;
                }
                bb2 = null;
                } break;
            case DataBuffer.TYPE_USHORT: {
                dv = new DV(sx, sy, sz, sc, DV.TYPE_SHORT_GRAY);
                // Casts to DataBufferUShort like the gray branch below;
                // the cast must match the buffer class the reader actually returns.
                short[] sb2 = ((DataBufferUShort)im.getRaster().getDataBuffer()).getData();
                int pos = 0;
                for (int c = 0; c < sc; c++) {
                    System.arraycopy(sb2, pos, dv.getDataBufferShort(c), 0, dv.Length);
                    pos += dv.Length;
                }
                sb2 = null;
                } break;
            case DataBuffer.TYPE_INT: {
                dv = new DV(sx, sy, sz, sc, DV.TYPE_INT_GRAY);
                int[] ib2 = ((DataBufferInt)im.getRaster().getDataBuffer()).getData();
                int pos = 0;
                for (int c = 0; c < sc; c++) {
                    System.arraycopy(ib2, pos, dv.getDataBufferInt(c), 0, dv.Length);
                    pos += dv.Length;
                }
                ib2 = null;
                } break;
            case DataBuffer.TYPE_FLOAT: {
                dv = new DV(sx, sy, sz, sc, DV.TYPE_FLOAT_GRAY);
                float[] fb2 = ((DataBufferFloat)im.getRaster().getDataBuffer()).getData();
                int pos = 0;
                for (int c = 0; c < sc; c++) {
                    System.arraycopy(fb2, pos, dv.getDataBufferFloat(c), 0, dv.Length);
                    pos += dv.Length;
                }
                fb2 = null;
                } break;
            case DataBuffer.TYPE_DOUBLE: {
                dv = new DV(sx, sy, sz, sc, DV.TYPE_DOUBLE_GRAY);
                double[] db2 = ((DataBufferDouble)im.getRaster().getDataBuffer()).getData();
                int pos = 0;
                for (int c = 0; c < sc; c++) {
                    System.arraycopy(db2, pos, dv.getDataBufferDouble(c), 0, dv.Length);
                    pos += dv.Length;
                }
                db2 = null;
                } break;
            // Any other buffer data type is refused before data is copied, so no partially filled
            // DV is returned.
            default: throw new IOException("DataBuffer type not supported.");
            } // END switch
            break;
        case BufferedImage.TYPE_BYTE_GRAY: {
                dv = new DV(sx, sy, sz, sc, DV.TYPE_BYTE_GRAY);
                byte[] bb = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
                int pos = 0;
                for (int c = 0; c < sc; c++) {
                    System.arraycopy(bb, pos, dv.getDataBufferByte(c), 0, dv.Length);
                    pos += dv.Length;
                }
                bb = null;
            } break; // END: Byte gray scale
        case BufferedImage.TYPE_USHORT_GRAY: {
                dv = new DV(sx, sy, sz, sc, DV.TYPE_SHORT_GRAY);
                short[] sb = ((DataBufferUShort)im.getRaster().getDataBuffer()).getData();
                int pos = 0;
                for (int c = 0; c < sc; c++) {
                    System.arraycopy(sb, pos, dv.getDataBufferShort(c), 0, dv.Length);
                    pos += dv.Length;
                }
                sb = null;
            } break; // END: Short gray scale
        // Only 8-bit and 16-bit gray images are read directly; other image types stop the read
        // with an exception.
        default: throw new IOException("Image type not supported (yet).");
        } // END switch
        // dv is non-null here because every branch above either builds it or throws.
        System.out.println(", Type " + StringToolsImageDV.NameOfTypeDV(dv.Type) + "... successfully.");
        System.out.flush();
        im = null;
        return dv;
    }

    /**
     * Write a DV++ (magic number: {@code DV++}) file:
     * <ol>
     * <li>The magic number {@code DV++\n};
     * <li>The dv dimensions {@code SX SY SZ C} (unsigned integer {@code SizeX SizeY SizeZ Channel}):
     * Convention: (SizeX, SizeY, SizeZ) correspond to (Width, Height, Depth) of a DV by construction.
     * <li>The dv data, stored as an image whose buffer holds the channels one after the other.
     * </ol>
     * @param dv {@link dv.DV} instance. the dv to save.
     * @param filename String. The filename of the file to create.
     * @param type int. the image format (e.g. {@code images.ImageIO.PNG}) is chosen.
     * @throws IOException if the file cannot be created or written.
     */
    public static void Write(DV dv, String filename, int type) throws IOException {
        System.out.print("Writing DV '" + filename + "'... " +
                            "(" + dv.SizeX + "x" + dv.SizeY + "x" + dv.SizeZ + " <=> " +
                            dv.Length + " voxels on " + dv.Channel + " channel" + (1 < dv.Channel ? "s" : "") + ", " +
                                    "Type " + StringToolsImageDV.NameOfTypeDV(dv.Type) + "...");
        System.out.flush();
        // Open file and write magic number
        File file = new File(filename);
        // The existing file is reused; FileOutputStream then truncates it before writing.
        if(!file.exists() && !file.createNewFile()) throw new IOException("Cannot create file.");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(MAGIC_DVPP.getBytes());
        // The header is plain text: X Y Z on one line, the channel count on the next, matching the
        // four integers read back by Read.
        StringBuilder sb = new StringBuilder(13 + 100);
        sb.append(dv.SizeX).append(' ');
        sb.append(dv.SizeY).append(' ');
        sb.append(dv.SizeZ).append('\n');
        sb.append(dv.Channel).append('\n');
        fos.write(sb.toString().getBytes());
        sb = null;
        BufferedImage im = null;
        // Copy array contents
        switch(dv.Type) {
        // The 8-bit volume is laid out as an image SizeX wide and SizeY * SizeZ * Channel high, so
        // each row is one x-line and the buffer stays in voxel order.
        case DV.TYPE_BYTE_GRAY: im = new BufferedImage(dv.SizeX, dv.SizeY * dv.SizeZ * dv.Channel, BufferedImage.TYPE_BYTE_GRAY);
        byte[] bbim = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
        for (int c = 0; c < dv.Channel; c++)
            System.arraycopy(dv.getDataBufferByte(c), 0, bbim, c * dv.Length, dv.Length);
        bbim = null;
        break;
        // Other types use a single row of Length * Channel pixels; width times height must stay
        // within int range, e.g. 512x512x512 on 8 channels already overflows.
        case DV.TYPE_SHORT_GRAY: im = new BufferedImage(dv.Length * dv.Channel, 1, BufferedImage.TYPE_USHORT_GRAY);
        short[] sbim = ((DataBufferUShort)im.getRaster().getDataBuffer()).getData();
        for (int c = 0; c < dv.Channel; c++)
            System.arraycopy(dv.getDataBufferShort(c), 0, sbim, c * dv.Length, dv.Length);
        sbim = null;
        break;
        // Channels are packed one after another at c * dv.Length, the layout Read expects.
        case DV.TYPE_INT_GRAY: im = ImageNew.Integer(dv.Length * dv.Channel, 1, 1);
        int[] ibim = ((DataBufferInt)im.getRaster().getDataBuffer()).getData();
        for (int c = 0; c < dv.Channel; c++)
            System.arraycopy(dv.getDataBufferInt(c), 0, ibim, c * dv.Length, dv.Length);
        ibim = null;
        break;
        case DV.TYPE_FLOAT_GRAY: im = ImageNew.Float(dv.Length * dv.Channel, 1, 1);
        float[] fbim = ((DataBufferFloat)im.getRaster().getDataBuffer()).getData();
        for (int c = 0; c < dv.Channel; c++)
            System.arraycopy(dv.getDataBufferFloat(c), 0, fbim, c * dv.Length, dv.Length);
        fbim = null;
        break;
        case DV.TYPE_DOUBLE_GRAY: im = ImageNew.Double(dv.Length * dv.Channel, 1, 1);
        double[] dbim = ((DataBufferDouble)im.getRaster().getDataBuffer()).getData();
        for (int c = 0; c < dv.Channel; c++)
            System.arraycopy(dv.getDataBufferDouble(c), 0, dbim, c * dv.Length, dv.Length);
        dbim = null;
        break;
        // Unknown voxel types throw before anything is written after the header, leaving a file
        // with a header only.
        default: throw new IllegalArgumentException("DV type not supported (yet).");
        }
        // ImageIO.write returns false when no writer exists for the format name, which is turned
        // into an IOException here.
        if(!javax.imageio.ImageIO.write(im, ImageIO.TypeToExtension(type), fos)) throw new IOException("Cannot write: '" + filename + "'.");
        System.out.println(" successfully.");
        System.out.flush();
        im = null;
    } // END Write DV volume

    /**
     * Save a dv volume to an image stack (i.e a set of 2D images, one per z-plan).
     * <ul>
     * <li>All Images are named {@code dirpath/filename_n.ext} where {@code n} is the index of the z-plan
     * and {@code ext} the extension of the chosen image format.
     * </ul>
     * @param dv {@link dv.DV}. The dv volume to process.
     * @param dirpath String. The directory path where all images are saved. It is created if it does not exist.
     * @param filename String. The base filename of any generated file.
     * @param type String. The extension of the image format (e.g. jpg, png, etc).
     * @throws IOException if one of the images cannot be written.
     */
    public static void WriteStack(DV dv, String dirpath, String filename, String type) throws IOException {
        WriteStack(dv, dirpath, filename, ImageIO.ExtensionToType(type));
    }
    /**
     * Writes one image per z-plane, numbered by IntGenerator over 0..SizeZ so file names sort in
     * plane order.
     */
    public static void WriteStack(DV dv, String dirpath, String filename, int type) throws IOException {
        System.out.println("Writing DV as a stack '" + dirpath + "/'... " +
                            "(" + dv.SizeX + "x" + dv.SizeY + " <=> " + dv.LayerSize + " pixels on " + dv.Channel + " channel" + (1 < dv.Channel ? "s" : "") + " x " +
                                    dv.SizeZ + " image" + (1 < dv.SizeZ ? "s" : "") + ", Type " + StringToolsImageDV.NameOfTypeDV(dv.Type) + "...");
        System.out.flush();
        File resdir = new File(dirpath);
        if (!resdir.exists() && !resdir.mkdirs())
            throw new IllegalStateException("Impossible to create result directory '" + resdir.getAbsolutePath() + "'.");
        resdir = null;
        String path = dirpath + "/" + filename;
        // -1 is the value checked for an unrecognised extension coming from the String overload.
        if (type == -1)
            throw new IllegalArgumentException("Unknow extension type: '" + type + "'.");
        String ext = ImageIO.TypeToExtension(type);
        BufferedImage im = null;
        // The generator is shared across all planes, so each call to Next yields the next plane
        // index in the file names.
        IntGenerator ig = new IntGenerator(0, dv.SizeZ);
        switch(dv.Type) {
        case DV.TYPE_BYTE_GRAY: {
                // 8-bit volumes may have one channel (gray) or up to three (colour); more cannot
                // fit in a BGR image.
                if (3 < dv.Channel) throw new IllegalArgumentException("No more than 3 channels supported.");
                im = new BufferedImage(dv.SizeX, dv.SizeY, dv.Channel == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
                int pos = 0;
                for (int z = 0; z < dv.SizeZ; z++) {
                    System.out.print(" - ");
                    // The same image is refilled for every plane and written before the next plane
                    // overwrites it.
                    DvConverter.DVtoBufferedImage(dv, z, im);
                    ImageIO.Write(im, path + "_" + ig.Next() + "." + ext, type);
                    pos += dv.LayerSize;
                } // END: z-plan by z-plan
            } break; // END: Byte gray scale
        case DV.TYPE_SHORT_GRAY: {
                // 16-bit and float volumes only support a single channel, since only channel 0 is
                // copied.
                if (1 < dv.Channel) throw new IllegalArgumentException("No more than one channel supported (so far).");
                im = new BufferedImage(dv.SizeX, dv.SizeY, BufferedImage.TYPE_USHORT_GRAY);
                short[] sbim = ((DataBufferUShort)im.getRaster().getDataBuffer()).getData();
                short[] sbdv = dv.getDataBufferShort(0);
                int pos = 0;
                for (int z = 0; z < dv.SizeZ; z++) {
                    System.out.print(" - ");
                    // Plane z occupies LayerSize consecutive values starting at z * LayerSize in
                    // the channel buffer.
                    System.arraycopy(sbdv, pos, sbim, 0, dv.LayerSize);
                    ImageIO.Write(im, path + "_" + ig.Next() + "." + ext, type);
                    pos += dv.LayerSize;
                } // END: z-plan by z-plan
                sbdv = null;
                sbim = null;
            } break; // END: Unsigned Short gray scale
        case DV.TYPE_FLOAT_GRAY: {
                if (1 < dv.Channel) throw new IllegalArgumentException("No more than one channel supported (so far).");
                im = ImageNew.Float(dv.SizeX, dv.SizeY, 1);
                float[] fbim = ((DataBufferFloat)im.getRaster().getDataBuffer()).getData();
                float[] fbdv = dv.getDataBufferFloat(0);
                int pos = 0;
                for (int z = 0; z < dv.SizeZ; z++) {
                    System.out.print(" - ");
                    System.arraycopy(fbdv, pos, fbim, 0, dv.LayerSize);
                    ImageIO.Write(im, path + "_" + ig.Next() + "." + ext, type);
                    pos += dv.LayerSize;
                } // END: z-plan by z-plan
                fbdv = null;
                fbim = null;
            } break; // END: Float gray scale
        default: throw new IllegalArgumentException("DV type not supported (yet).");
        } // END switch
        System.out.println("DV written successfully.");
        System.out.flush();
        im = null;
    }

    /**
     * Read a DV volume from an image stack (i.e a set of 2D images).
     * The list of stack images is built using {@code File.listFiles(FilenameFilter fnf)} and sorted
     * following the natural order of the files.
     * @param folder String. The stack folder.
     * @param fnf File name filter. Only files matching the filter are loaded. Otherwise, they are ignored.
     * @return DV instance with same dimensions then the set of images.
     * @throws IOException If one of the images cannot be read.
     * @throws IllegalArgumentException if the list of images is empty, images have different dimensions,
     * image types, or types not supported.
     */
    public static DV ReadFromStack(String folder, FilenameFilter fnf) throws IOException, IllegalArgumentException {
        // listFiles returns null if the folder does not exist or cannot be read.
        File[] images = new File(folder).listFiles(fnf);
        // Files are ordered by their path names, so index 10 sorts before index 2 unless names are
        // zero padded.
        Arrays.sort(images);
        return ReadFromStack(images, 0, images.length);
    }

    /**
     * Read a DV volume from an image stack (i.e a set of 2D images).
     * The list of stack images is built using {@code File.listFiles(FilenameFilter fnf)} and sorted with the
     * comparator {@code c}.
     * @param folder String. The stack folder.
     * @param c Comparator of file images for sorting them.
     * @param fnf File name filter. Only files matching the filter are loaded. Otherwise, they are ignored.
     * @return DV instance with same dimensions then the set of images.
     * @throws IOException If one of the images cannot be read.
     * @throws IllegalArgumentException if the list of images is empty, images have different dimensions,
     * image types, or types not supported.
     */
    public static DV ReadFromStack(String folder, Comparator<File> c, FilenameFilter fnf) throws IOException, IllegalArgumentException {
        File[] images = new File(folder).listFiles(fnf);
        Arrays.sort(images, c);
        return ReadFromStack(images, 0, images.length);
    }

    /**
     * Read a DV volume from an image stack (i.e a set of 2D images).
     * @param images {@code File[]} All files are loaded as an image and added to the stack.
     * The list of stack images must have been sorted.
     * @return DV instance with same dimensions then the set of images.
     * @throws IOException If one of the images cannot be read.
     * @throws IllegalArgumentException if the list of images is empty, images have different dimensions,
     * image types, or types not supported.
     */
    public static DV ReadFromStack(File[] images) throws IOException, IllegalArgumentException {
        return ReadFromStack(images, 0, images.length);
    }

    /**
     * Read a DV volume from an image stack (i.e a set of 2D images).
     * The DV type is deduced from the first image to read.
     * @param images {@code File[]}. The list of stack images.
     * @param start int. Index of the first image to read.
     * @param nbimages int. The number of image to read.
     * @return DV instance with same dimensions then the set of images.
     * @throws IOException If one of the images cannot be read.
     * @throws IllegalArgumentException if the list of images is empty, images have different dimensions,
     * image types, or types not supported.
     */
    public static DV ReadFromStack(File[] images, int start, int nbimages) throws IOException, IllegalArgumentException {
        DV result = null;
        // An empty list has no first image: the method below rejects it before using the DV.
        if (images.length == 0) ReadFromStack(images, start, nbimages, result);
        // The first image fixes width, height and voxel type for the whole volume; its depth is
        // nbimages.
        BufferedImage image = ImageIO.Read(images[start]);
        switch(image.getType()) {
        case BufferedImage.TYPE_CUSTOM:
            switch(image.getRaster().getDataBuffer().getDataType()) {
            // Only int buffers are accepted among custom types; this branch fills and returns
            // directly.
            case DataBuffer.TYPE_INT: {
                result = new DV(image.getWidth(), image.getHeight(), nbimages, 1, DV.TYPE_INT_GRAY);
                ReadFromStack(images, start, nbimages, result);
                return result;
                } // END: Int data buffer
            default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
            } // END switch
        case BufferedImage.TYPE_BYTE_GRAY: result = new DV(image.getWidth(), image.getHeight(), nbimages, 1, DV.TYPE_BYTE_GRAY); break;
        case BufferedImage.TYPE_USHORT_GRAY: result = new DV(image.getWidth(), image.getHeight(), nbimages, 1, DV.TYPE_SHORT_GRAY); break;
        default: throw new IllegalArgumentException("Image type not supported (yet).");
        } // END switch
        ReadFromStack(images, start, nbimages, result);
        return result;
    }

    /**
     * Read a DV volume from an image stack (i.e a set of 2D images) into an existing DV.
     * @param images {@code File[]}. The list of stack images.
     * @param start int. Index of the first image to read.
     * @param nbimages int. The number of image to read.
     * @param result DV. The dv receiving the images.
     * @throws IOException If one of the images cannot be read.
     * @throws IllegalArgumentException if the list of images is empty, the number of images does not match the
     * DV depth, images have different dimensions or types than the DV, or types not supported.
     */
    public static void ReadFromStack(File[] images, int start, int nbimages, DV result) throws IOException, IllegalArgumentException {
        // Checks the whole array, not the requested range, so start and nbimages still have to lie
        // inside it.
        if(images.length == 0) throw new IllegalArgumentException("No images found.");
        // The depth must equal the number of images so that the copy fills the volume exactly.
        if (nbimages != result.SizeZ) throw new IllegalArgumentException("The number of images to read and the DV depth do not match (" + nbimages + " vs " + result.SizeZ + ")");
        BufferedImage image;
        int pos = 0;
        for (int i = 0; i < nbimages; i++) {
            image = ImageIO.Read(images[start + i]);
            // Every image must match the DV width and height; each one is appended at pos, which
            // grows by one plane per image.
            if (image.getWidth() != result.SizeX || image.getHeight() != result.SizeY)
                throw new IllegalArgumentException("Images have different dimensions or do not match with the DV dimensions.");
            switch(image.getType()) {
            case BufferedImage.TYPE_CUSTOM:
                switch(image.getRaster().getDataBuffer().getDataType()) {
                case DataBuffer.TYPE_INT: {
                        // Each image's type must match the DV type, so a stack mixing types is
                        // rejected part way through.
                        if (result.Type != DV.TYPE_INT_GRAY) throw new IllegalArgumentException("Images have different types or do not match with the DV type.");
                        int[] ib = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
                        System.arraycopy(ib, 0, result.getDataBufferInt(0), pos, ib.length);
                        pos += ib.length;
                        ib = null;
                    } // END: Int data buffer
                    break;
                default: throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                } // END switch
                break;
            case BufferedImage.TYPE_BYTE_GRAY: {
                    if (result.Type != DV.TYPE_BYTE_GRAY) throw new IllegalArgumentException("Images have different types or do not match with the DV type.");
                    byte[] bb = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                    System.arraycopy(bb, 0, result.getDataBufferByte(0), pos, bb.length);
                    pos += bb.length;
                    bb = null;
                } break; // END: Byte gray scale
            case BufferedImage.TYPE_USHORT_GRAY: {
                    if (result.Type != DV.TYPE_SHORT_GRAY) throw new IllegalArgumentException("Images have different types or do not match with the DV type.");
                    short[] sb = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
                    System.arraycopy(sb, 0, result.getDataBufferShort(0), pos, sb.length);
                    pos += sb.length;
                    sb = null;
                } break; // END: Short gray scale
            default: throw new IllegalArgumentException("Image type not supported (yet).");
            } // END switch
            image = null;
        }
    }

    /**
     * Displays one channel of a dv in the standard output console.
     * @param dv DV to display.
     * @param channel int. The channel to display.
     * @param name String. The name shown with the values.
     * @param separator String. The separator between values.
     */
    public static void Display(DV dv, int channel, String name, String separator) {
        // Types 8 and 16 are shown as unsigned values, since Java bytes and shorts are signed.
        switch (dv.Type) {
        case DV.TYPE_FLOAT_GRAY: ArrayIO.Display(dv.getDataBufferFloat(channel), dv.SizeX, dv.SizeY, dv.SizeZ, name, separator); break;
        case DV.TYPE_BYTE_GRAY: ArrayIO.DisplayUnsigned(dv.getDataBufferByte(channel), dv.SizeX, dv.SizeY, dv.SizeZ, name, separator); break;
        case DV.TYPE_SHORT_GRAY: ArrayIO.DisplayUnsigned(dv.getDataBufferShort(channel), dv.SizeX, dv.SizeY, dv.SizeZ, name, separator); break;
        case DV.TYPE_INT_GRAY: ArrayIO.Display(dv.getDataBufferInt(channel), dv.SizeX, dv.SizeY, dv.SizeZ, name, separator); break;
        case DV.TYPE_DOUBLE_GRAY: ArrayIO.Display(dv.getDataBufferDouble(channel), dv.SizeX, dv.SizeY, dv.SizeZ, name, separator); break;
        default: throw new IllegalArgumentException("DV type not supported (yet).");
        }

    }
}
