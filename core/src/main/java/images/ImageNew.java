/*
 * Creates, copies and crops BufferedImages in a fixed set of layouts: the standard byte, int and
 * ushort image types, and TYPE_CUSTOM images whose data buffer holds int, float or double samples.
 * Most factories ask the Allocator singleton for the new image and choose the allocator call from
 * the source's type and, for TYPE_CUSTOM, from its data buffer type. The colour-space factories
 * and the force variants instead build a ComponentColorModel and raster directly. Copy, Clone and
 * most SubImageWH cases move samples by taking each image's backing array and calling
 * System.arraycopy, so source and target must share one buffer layout. CopyRough and the
 * packed-pixel crops go through raster getSample and setSample, and unsupported types end in
 * IllegalArgumentException.
 */
package images;

import arrays.ArrayConverter;

import images.colorSpace.FloatCS;
import images.colorSpace.HLS;
import images.colorSpace.HSB;
import images.colorSpace.HSV;
import images.colorSpace.Lab;
import images.colorSpace.NormalizedRGB;
import images.colorSpace.YCbCr601;
import images.colorSpace.YCbCr709;
import images.colorSpace.YIQ;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import utils.memory.Allocator;

/**
 * Only static methods and no fields, so each call depends only on the images passed in and on what
 * Allocator.Instance() returns.
 */
public class ImageNew {

    /**
     * Returns a blank image with src's width, height and band count; no pixels of src are copied.
     * For TYPE_CUSTOM the storage type comes from the data buffer, so a 3-band float image yields
     * a 3-band float image, while custom byte or ushort buffers throw. Every non-custom type goes
     * to the Allocator unchecked, unlike New(int, int, BufferedImage), which lists the types it
     * accepts.
     */
    public static BufferedImage Same(BufferedImage src) {
        Allocator allocator = Allocator.Instance();

        final int width = src.getWidth();
        final int height = src.getHeight();
        // Only the TYPE_CUSTOM allocators use the band count; standard types fix their own number
        // of bands.
        final int channel = src.getRaster().getNumBands();

        // The TYPE_CUSTOM constant says nothing about storage, so the element type has to be read
        // from the data buffer.
        if (src.getType() == BufferedImage.TYPE_CUSTOM) {
            switch (src.getRaster().getDataBuffer().getDataType()) {
                case DataBuffer.TYPE_DOUBLE:
                    return allocator.newBufferedImageDouble(width, height, channel);
                case DataBuffer.TYPE_FLOAT:
                    return allocator.newBufferedImageFloat(width, height, channel);
                case DataBuffer.TYPE_INT:
                    return allocator.newBufferedImageInt(width, height, channel);
                default:
                    throw new IllegalArgumentException("DataBuffer type not handled.");
            }
        }

        return allocator.newBufferedImage(width, height, src.getType());
    }

    /**
     * src supplies only the size; its own type is ignored. Only the eight listed standard
     * constants are accepted, so TYPE_CUSTOM or any unlisted type throws.
     */
    public static BufferedImage Same(BufferedImage src, int type) {
        switch (type) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_USHORT_GRAY:
                Allocator allocator = Allocator.Instance();
                return allocator.newBufferedImage(
                        src.getWidth(),
                        src.getHeight(),
                        type);
            default:
                throw new IllegalArgumentException("Type or DataBuffer not supported (yet).");
        }
    }

    /**
     * Same as New(width, height, image) with the arguments reordered: the size comes from the ints
     * and only the layout from image.
     */
    public static BufferedImage Same(int width, int height, BufferedImage image) {
        return New(width, height, image);
    }

    /**
     * The result is TYPE_BYTE_BINARY whatever src's type; only src's size is used.
     */
    public static BufferedImage SameBinary(BufferedImage src) {
        Allocator allocator = Allocator.Instance();
        return allocator.newBufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
    }

    /**
     * Keeps the band count but forces double storage; for example a 640x480 TYPE_3BYTE_BGR source
     * gives a 640x480, 3-band double image.
     */
    public static BufferedImage SameDouble(BufferedImage src) {
        Allocator allocator = Allocator.Instance();
        return allocator.newBufferedImageDouble(src.getWidth(), src.getHeight(), src.getRaster().getNumBands());
    }

    /**
     * Float counterpart of SameDouble: src's size and band count, float samples.
     */
    public static BufferedImage SameFloat(BufferedImage src) {
        Allocator allocator = Allocator.Instance();
        return allocator.newBufferedImageFloat(src.getWidth(), src.getHeight(), src.getRaster().getNumBands());
    }

    /**
     * Int counterpart of SameDouble: src's size and band count, int samples.
     */
    public static BufferedImage SameInteger(BufferedImage src) {
        Allocator allocator = Allocator.Instance();
        return allocator.newBufferedImageInt(src.getWidth(), src.getHeight(), src.getRaster().getNumBands());
    }

    /**
     * Only src's size is used; the result is the float-backed HLS image from HLS(int, int),
     * whatever src's type or band count.
     */
    public static BufferedImage SameHLS(BufferedImage src) {
        return HLS(src.getWidth(), src.getHeight());
    }

    public static BufferedImage SameHSB(BufferedImage src) {
        return HSB(src.getWidth(), src.getHeight());
    }

    /**
     * Size-only wrapper around HSV(int, int), built the same way as SameHLS.
     */
    public static BufferedImage SameHSV(BufferedImage src) {
        return HSV(src.getWidth(), src.getHeight());
    }

    /**
     * Size-only wrapper around Lab(int, int).
     */
    public static BufferedImage SameLab(BufferedImage src) {
        return Lab(src.getWidth(), src.getHeight());
    }

    public static BufferedImage SameYCbCr601(BufferedImage src) {
        return YCbCr601(src.getWidth(), src.getHeight());
    }

    public static BufferedImage SameYCbCr709(BufferedImage src) {
        return YCbCr709(src.getWidth(), src.getHeight());
    }

    /**
     * Size-only wrapper around YIQ(int, int).
     */
    public static BufferedImage SameYIQ(BufferedImage src) {
        return YIQ(src.getWidth(), src.getHeight());
    }

    /**
     * Builds the copy from src's own ColorModel and a compatible raster rather than from a type
     * switch, so it has no list of supported types. The properties argument is null, so src's
     * properties are not carried over.
     */
    public static BufferedImage Clone2(BufferedImage src) {
        final BufferedImage clone
                = new BufferedImage(src.getColorModel(),
                        src.getRaster().createCompatibleWritableRaster(src.getWidth(), src.getHeight()),
                        src.getColorModel().isAlphaPremultiplied(), null);

        // The new raster starts with zeroed arrays; setData copies every sample of the given
        // raster that falls inside clone, and since that raster spans the full width and height,
        // every pixel is copied.
        clone.setData(src.getSubimage(0, 0, src.getWidth(), src.getHeight()).getRaster());
        return clone;
    }

    /**
     * Allocates a matching blank image with Same(src), then copies src's whole backing array in
     * one System.arraycopy chosen by image type and, for TYPE_CUSTOM, by buffer type. This relies
     * on Same giving a buffer of the same element type and at least the same length; the length
     * copied is that of src's array.
     */
    public static BufferedImage Clone(BufferedImage src) {
        final BufferedImage clone = Same(src);

        switch (src.getType()) {
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_INT_RGB: {
                // getData() returns the live backing array, not a copy, so arraycopy writes
                // straight into clone's pixels.
                Object datasrc = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
                Object dataclone = ((DataBufferInt) clone.getRaster().getDataBuffer()).getData();

                // A 100x50 TYPE_INT_RGB image stores one packed int per pixel, so 5000 ints are
                // copied.
                System.arraycopy((int[]) datasrc, 0, (int[]) dataclone, 0, ((int[]) datasrc).length);
                break;
            }
            // The byte-backed standard types share one path: 3BYTE_BGR stores three bytes per
            // pixel, 4BYTE_ABGR four, and BYTE_BINARY packs several pixels into each byte; the
            // copy covers the whole source array in every case.
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_BINARY: {
                Object datasrc = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
                Object dataclone = ((DataBufferByte) clone.getRaster().getDataBuffer()).getData();

                System.arraycopy((byte[]) datasrc, 0, (byte[]) dataclone, 0, ((byte[]) datasrc).length);
                break;
            }
            // One byte per pixel, copied the same way as the byte case above.
            case BufferedImage.TYPE_BYTE_GRAY: {
                Object datasrc = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
                Object dataclone = ((DataBufferByte) clone.getRaster().getDataBuffer()).getData();

                System.arraycopy((byte[]) datasrc, 0, (byte[]) dataclone, 0, ((byte[]) datasrc).length);
                break;
            }
            // Same(src) at the top has already thrown for custom buffers other than double, float
            // and int, using its own message.
            case BufferedImage.TYPE_CUSTOM: {
                switch (src.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT: {
                        Object datasrc = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
                        Object dataclone = ((DataBufferInt) clone.getRaster().getDataBuffer()).getData();

                        System.arraycopy((int[]) datasrc, 0, (int[]) dataclone, 0, ((int[]) datasrc).length);
                        break;
                    }
                    case DataBuffer.TYPE_FLOAT: {
                        Object datasrc = ((DataBufferFloat) src.getRaster().getDataBuffer()).getData();
                        Object dataclone = ((DataBufferFloat) clone.getRaster().getDataBuffer()).getData();

                        System.arraycopy((float[]) datasrc, 0, (float[]) dataclone, 0, ((float[]) datasrc).length);
                        break;
                    }
                    case DataBuffer.TYPE_DOUBLE: {
                        Object datasrc = ((DataBufferDouble) src.getRaster().getDataBuffer()).getData();
                        Object dataclone = ((DataBufferDouble) clone.getRaster().getDataBuffer()).getData();

                        System.arraycopy((double[]) datasrc, 0, (double[]) dataclone, 0, ((double[]) datasrc).length);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                // Leaves the outer switch; without it control would fall into the TYPE_USHORT_GRAY
                // case and cast the custom buffer to DataBufferUShort.
                break;
            }
            // This case has no braces, so datasrc and dataclone belong to the whole switch block;
            // a later case that reuses those names would need its own braces.
            case BufferedImage.TYPE_USHORT_GRAY:
                Object datasrc = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();
                Object dataclone = ((DataBufferUShort) clone.getRaster().getDataBuffer()).getData();

                System.arraycopy((short[]) datasrc, 0, (short[]) dataclone, 0, ((short[]) datasrc).length);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        return clone;
    }

    /**
     * Overwrites destination's pixels with source's by copying the whole backing array.
     * ImageTools.areDimensionsAndTypeEqual is checked first, so both buffers are expected to have
     * the same element type and size. Unlike Clone, this method also accepts TYPE_CUSTOM byte
     * buffers.
     */
    public static void Copy(BufferedImage source, BufferedImage destination) {
        if (!ImageTools.areDimensionsAndTypeEqual(source, destination)) {
            throw new IllegalArgumentException("Images have different types or Dimensions.");
        }

        // The case is chosen from source's type alone; destination's buffer is cast to the same
        // DataBuffer subclass, which depends on the type check above.
        switch (source.getType()) {
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_INT_RGB: {
                Object datasrc = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                Object datadest = ((DataBufferInt) destination.getRaster().getDataBuffer()).getData();

                // The source array's length is used; arraycopy throws IndexOutOfBoundsException if
                // the destination array is shorter.
                System.arraycopy((int[]) datasrc, 0, (int[]) datadest, 0, ((int[]) datasrc).length);
                break;
            }
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_BINARY: {
                Object datasrc = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                Object datadest = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();

                System.arraycopy((byte[]) datasrc, 0, (byte[]) datadest, 0, ((byte[]) datasrc).length);
                break;
            }
            case BufferedImage.TYPE_BYTE_GRAY: {
                Object datasrc = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                Object datadest = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();

                System.arraycopy((byte[]) datasrc, 0, (byte[]) datadest, 0, ((byte[]) datasrc).length);
                break;
            }
            // A custom image's layout lives in its buffer, so the element type is read from
            // source's data buffer and destination is cast to match.
            case BufferedImage.TYPE_CUSTOM: {
                switch (source.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_BYTE: {
                        Object datasrc = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                        Object datadest = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();

                        System.arraycopy((byte[]) datasrc, 0, (byte[]) datadest, 0, ((byte[]) datasrc).length);
                        break;
                    }
                    case DataBuffer.TYPE_INT: {
                        Object datasrc = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                        Object datadest = ((DataBufferInt) destination.getRaster().getDataBuffer()).getData();

                        System.arraycopy((int[]) datasrc, 0, (int[]) datadest, 0, ((int[]) datasrc).length);
                        break;
                    }
                    case DataBuffer.TYPE_FLOAT: {
                        Object datasrc = ((DataBufferFloat) source.getRaster().getDataBuffer()).getData();
                        Object datadest = ((DataBufferFloat) destination.getRaster().getDataBuffer()).getData();

                        System.arraycopy((float[]) datasrc, 0, (float[]) datadest, 0, ((float[]) datasrc).length);
                        break;
                    }
                    case DataBuffer.TYPE_DOUBLE: {
                        Object datasrc = ((DataBufferDouble) source.getRaster().getDataBuffer()).getData();
                        Object datadest = ((DataBufferDouble) destination.getRaster().getDataBuffer()).getData();

                        System.arraycopy((double[]) datasrc, 0, (double[]) datadest, 0, ((double[]) datasrc).length);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                // Needed for the same reason as in Clone: it stops fall-through into the ushort
                // case.
                break;
            }
            // Ushort arrays hold one 16-bit sample per pixel; the copy is raw, with no change to
            // the values.
            case BufferedImage.TYPE_USHORT_GRAY:
                Object datasrc = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                Object datadest = ((DataBufferUShort) destination.getRaster().getDataBuffer()).getData();

                System.arraycopy((short[]) datasrc, 0, (short[]) datadest, 0, ((short[]) datasrc).length);
                break;
            default:
                throw new IllegalArgumentException("Images type not supported (yet).");
        }
    }

    /**
     * Copies the top-left overlap of two images sample by sample, so the sizes may differ. For a
     * 200x100 source and a 150x120 destination, the 150x100 corner is copied and the rest of
     * destination is left unchanged. Types are not compared: the case comes from source alone, and
     * destination's raster must have every band that is written, or setSample throws.
     */
    public static void CopyRough(BufferedImage source, BufferedImage destination) {
        final int width = (source.getWidth() < destination.getWidth() ? source.getWidth() : destination.getWidth());
        final int height = (source.getHeight() < destination.getHeight() ? source.getHeight() : destination.getHeight());

        //writable raster For GetSample And SetSample
        WritableRaster wr = source.getRaster();
        WritableRaster wrd = destination.getRaster();

        // Only bands 0 to 2 are copied for this group; TYPE_INT_ARGB, TYPE_4BYTE_ABGR and
        // TYPE_CUSTOM are not listed and throw.
        switch (source.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR: {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {

                        // getSample and setSample go through each raster's SampleModel, so packed
                        // INT_RGB ints and interleaved 3BYTE_BGR bytes are read band by band by
                        // band index, not by position in memory.
                        wrd.setSample(x, y, 0, wr.getSample(x, y, 0));
                        wrd.setSample(x, y, 1, wr.getSample(x, y, 1));
                        wrd.setSample(x, y, 2, wr.getSample(x, y, 2));
                    }
                }
                break;
            }
            // Single-band types have only band 0; samples are passed as raw ints with no rescaling
            // between bit depths.
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
            case BufferedImage.TYPE_BYTE_BINARY: {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        wrd.setSample(x, y, 0, wr.getSample(x, y, 0));
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Type of image not supported (yet).");
        }
    }

    /**
     * Copy 1 band of an image on (only) 1 band of another image.<br> <pre>
     * Allowed cases :
     * TYPE_BYTE_GRAY --&gt; TYPE_3BYTE_BGR
     * TYPE_BYTE_GRAY --&gt; TYPE_4BYTE_ABGR
     * TYPE_USHORT_GRAY --&gt; TYPE_CUSTOM (unsigned short buffer)
     * TYPE_USHORT_GRAY --&gt; TYPE_3BYTE_BGR
     * TYPE_USHORT_GRAY --&gt; TYPE_4BYTE_ABGR
     * </pre>
     *
     * @param source
     * @param destination Image having from 1 to 4 channels
     * @param channel Channel to copy --&gt; 0 to destination channel-1
     */
    public static void Copy(BufferedImage source, BufferedImage destination, int channel) {
        // Only the sizes are compared here; the allowed type pairs are checked in each case below.
        if (! ImageTools.areDimensionsEqual(source, destination)) {
            throw new IllegalArgumentException("Images have different Dimensions.");
        }

        int i;
        int pos;
        // nbbands is the stride between neighbouring pixels in destination's interleaved array,
        // and channel is the offset inside each pixel, so source pixel i lands at channel +
        // i*nbbands. With a TYPE_4BYTE_ABGR destination and channel 1, pixels 0, 1 and 2 go to
        // bytes 1, 5 and 9. channel counts bytes in memory order, not raster bands: in
        // TYPE_3BYTE_BGR memory order is B, G, R, so channel 0 writes blue.
        int nbbands = destination.getRaster().getNumBands();

        switch (source.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                if (destination.getType() != BufferedImage.TYPE_3BYTE_BGR && destination.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
                    throw new IllegalArgumentException("Destination image type must be TYPE_3BYTE_BGR or TYPE_4BYTE_ABGR.");
                }

                byte[] bbin = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                byte[] bbout = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();

                i = 0;
                pos = channel;
                // The loop is bounded by the source array, so destination must hold nbbands
                // elements for each source sample, and channel must be below nbbands for the last
                // write to stay inside the array.
                while (i < bbin.length) {
                    bbout[pos] = bbin[i];
                    i++;
                    pos += nbbands;
                }
                bbout = null;
                bbin = null;
                break;
            }
            // A ushort source may go either into a 16-bit custom buffer unchanged or into 8-bit
            // interleaved bytes reduced to its high byte.
            case BufferedImage.TYPE_USHORT_GRAY: {
                switch (destination.getType()) {
                    case BufferedImage.TYPE_CUSTOM: {
                        switch (source.getRaster().getDataBuffer().getDataType()) {
                            case DataBuffer.TYPE_USHORT: {
                                // Both arrays hold 16-bit samples, so values are stored unchanged
                                // in every nbbands-th slot, starting at channel.
                                short[] sbi = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                                short[] sbo = ((DataBufferUShort) destination.getRaster().getDataBuffer()).getData();

                                i = 0;
                                pos = channel;
                                while (i < sbi.length) {
                                    sbo[pos] = sbi[i];
                                    i++;
                                    pos += nbbands;
                                }
                                sbo = null;
                                sbi = null;
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Destination image type not supported for the given input.");
                        }
                        break;
                    }
                    case BufferedImage.TYPE_3BYTE_BGR:
                    case BufferedImage.TYPE_4BYTE_ABGR: {
                        short[] sbin = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                        byte[] bout = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();

                        i = 0;
                        pos = channel;
                        while (i < sbin.length) {
                            // The mask takes the short as unsigned, and >> 8 keeps its high byte,
                            // mapping 0..65535 onto 0..255; for example 0xABCD gives 0xAB, 65535
                            // gives 255, and any value below 256 gives 0.
                            bout[pos] = (byte) ((sbin[i] & 0xFFFF) >> 8);
                            i++;
                            pos += nbbands;
                        }
                        sbin = null;
                        bout = null;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Destination image type not supported for the given input.");
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Source image type not supported (yet).");
        }
    }

    /**
     * Passes the caller's type straight to the Allocator with no check of its own.
     */
    public static BufferedImage New(int width, int height, int type) {
        Allocator allocator = Allocator.Instance();
        return allocator.newBufferedImage(width, height, type);
    }

    /**
     * Blank image of a given size whose layout follows image: standard types are matched by
     * constant, TYPE_CUSTOM by buffer type and band count. Unlike Same(src), an unlisted standard
     * type such as TYPE_INT_ARGB_PRE throws here instead of reaching the Allocator.
     */
    public static BufferedImage New(int width, int height, BufferedImage image) {
        Allocator allocator = Allocator.Instance();

        switch (image.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_USHORT_GRAY:
                return allocator.newBufferedImage(width, height, image.getType());
            case BufferedImage.TYPE_CUSTOM:
                switch (image.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_DOUBLE:
                        return allocator.newBufferedImageDouble(width, height, image.getRaster().getNumBands());
                    case DataBuffer.TYPE_FLOAT:
                        return allocator.newBufferedImageFloat(width, height, image.getRaster().getNumBands());
                    case DataBuffer.TYPE_INT:
                        return allocator.newBufferedImageInt(width, height, image.getRaster().getNumBands());
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
    }

    /**
     * Extract subimage from source image.
     *
     * @param source
     * @param MinX start x position of the sub-image
     * @param MinY start y position of the sub-image
     * @param MaxX end x position of the sub-image
     * @param MaxY end y position of the sub-image
     * @return the extracted subimage
     */
    public static BufferedImage SubImage(BufferedImage source, int MinX, int MinY, int MaxX, int MaxY) {
        // MaxX and MaxY are inclusive, hence the +1 in each size: MinX 10 and MaxX 19 give a width
        // of 10.
        Allocator allocator = Allocator.Instance();
        BufferedImage result = null;

        // The result is allocated to match source's storage, as in Same(src) but with the cropped
        // size.
        if (source.getType() == BufferedImage.TYPE_CUSTOM) {
            switch (source.getRaster().getDataBuffer().getDataType()) {
                case DataBuffer.TYPE_DOUBLE:
                    result = allocator.newBufferedImageDouble(MaxX - MinX + 1, MaxY - MinY + 1, source.getRaster().getNumBands());
                    break;
                case DataBuffer.TYPE_FLOAT:
                    result = allocator.newBufferedImageFloat(MaxX - MinX + 1, MaxY - MinY + 1, source.getRaster().getNumBands());
                    break;
                case DataBuffer.TYPE_INT:
                    result = allocator.newBufferedImageInt(MaxX - MinX + 1, MaxY - MinY + 1, source.getRaster().getNumBands());
                    break;
                default:
                    throw new IllegalArgumentException("Image type not supported (yet).");
            }
        } else {
            result = allocator.newBufferedImage(MaxX - MinX + 1, MaxY - MinY + 1, source.getType());
        }

        // The six-argument overload does the filling, so the supported types are those handled by
        // SubImageWH.
        SubImage(source, MinX, MinY, MaxX, MaxY, result);

        return result;
    }

    /**
     * Extract subimage from source image.
     *
     * @param source
     * @param MinX start x position of the sub-image
     * @param MinY start y position of the sub-image
     * @param MaxX end x position of the sub-image
     * @param MaxY end y position of the sub-image
     * @param result
     */
    public static void SubImage(BufferedImage source, int MinX, int MinY, int MaxX, int MaxY, BufferedImage result) {
        // Converts inclusive corners into width and height, so MinX equal to MaxX gives a crop one
        // pixel wide. The rectangle is expected to lie inside source; it is not checked here.
        SubImageWH(source, MinX, MinY, MaxX - MinX + 1, MaxY - MinY + 1, result);
    }

    /**
     * Extract subimage from source image. The image is created.
     *
     * @param source
     * @param StartX Start x of the subiamge
     * @param StartY Start y of the subiamge
     * @param Width width of the subiamge
     * @param Height height of the subiamge
     * @return the extracted subimage
     */
    public static BufferedImage SubImageWH(BufferedImage source, int StartX, int StartY, int Width, int Height) {
        Allocator allocator = Allocator.Instance();
        // Unlike the corner-based SubImage, the result's layout is left to the Allocator overload
        // that takes the source image.
        BufferedImage result = allocator.newBufferedImage(Width, Height, source);

        SubImageWH(source, StartX, StartY, Width, Height, result);
        allocator = null;

        return result;
    }

    /**
     * Extract subimage from source image into the given result image.
     *
     * @param source
     * @param StartX Start x of the subiamge
     * @param StartY Start y of the subiamge
     * @param Width width of the subiamge
     * @param Height height of the subiamge
     * @param result
     */
    public static void SubImageWH(BufferedImage source, int StartX, int StartY, int Width, int Height, BufferedImage result) {
        // Only result's size is checked; its buffer is cast below according to source's type, so
        // result is expected to share source's layout.
        if (result.getWidth() != Width || result.getHeight() != Height) {
            throw new IllegalArgumentException("result.getWidth() != Width || result.getHeight() != Height");
        }

        int x, y;
        int pos, posnew;
        // width is the source row length and serves as the row stride, while Width is the crop
        // width; the names differ only in case.
        final int width = source.getWidth();

        switch (source.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                byte[] bbout = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
                byte[] bbin = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();

                y = 0;
                posnew = 0;
                // Gray stores one byte per pixel in row-major order, so the crop starts at
                // StartY*width+StartX. With a source width of 100 and StartX 10, StartY 5, Width
                // 20, reads start at 510, 610, 710 and so on, 20 bytes each, and are written to
                // result at 0, 20, 40.
                pos = StartY * width + StartX;
                while (y < Height) {
                    System.arraycopy(bbin, pos, bbout, posnew, Width);
                    y++;
                    pos += width;
                    posnew += Width;
                }
                bbout = null;
                bbin = null;
                break;
            }
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR: {
                byte[] bbsrc = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                byte[] bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();

                // Interleaved bytes take channel bytes per pixel (3 or 4), so offsets and row
                // lengths are scaled by channel. For a TYPE_4BYTE_ABGR source of width 100 with
                // StartX 10 and StartY 5, the first row starts at (5*100+10)*4 = 2040, each row
                // copies Width*4 bytes, and the source offset steps by 400.
                final int channel = source.getRaster().getNumBands();
                int widthchannel;
                int WidthChannel;

                y = 0;
                widthchannel = width * channel;
                posnew = 0;
                pos = (StartY * width + StartX) * channel;
                WidthChannel = Width * channel;

                while (y < Height) {
                    System.arraycopy(bbsrc, pos, bbres, posnew, WidthChannel);
                    y++;
                    pos += widthchannel;
                    posnew += WidthChannel;
                }

                bbres = null;
                bbsrc = null;
                break;
            }
            // Custom buffers are treated as pixel-interleaved arrays with channel elements per
            // pixel and no row padding, using the same arithmetic as the interleaved byte case.
            case BufferedImage.TYPE_CUSTOM: {
                final int channel = source.getRaster().getNumBands();
                final int widthchannel = width * channel;
                final int WidthChannel = Width * channel;
                switch (source.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT: {
                        int[] ibin = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                        int[] ibout = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();

                        y = 0;
                        posnew = 0;
                        pos = (StartY * width + StartX) * channel;
                        while (y < Height) {
                            System.arraycopy(ibin, pos, ibout, posnew, WidthChannel);
                            y++;
                            pos += widthchannel;
                            posnew += WidthChannel;
                        }
                        ibout = null;
                        ibin = null;
                        break;
                    }
                    case DataBuffer.TYPE_FLOAT: {
                        float[] fbin = ((DataBufferFloat) source.getRaster().getDataBuffer()).getData();
                        float[] fbout = ((DataBufferFloat) result.getRaster().getDataBuffer()).getData();

                        y = 0;
                        posnew = 0;
                        pos = (StartY * width + StartX) * channel;
                        while (y < Height) {
                            System.arraycopy(fbin, pos, fbout, posnew, WidthChannel);
                            y++;
                            pos += widthchannel;
                            posnew += WidthChannel;
                        }
                        fbout = null;
                        fbin = null;
                        break;
                    }
                    case DataBuffer.TYPE_DOUBLE: {
                        double[] dbin = ((DataBufferDouble) source.getRaster().getDataBuffer()).getData();
                        double[] dbout = ((DataBufferDouble) result.getRaster().getDataBuffer()).getData();

                        y = 0;
                        posnew = 0;
                        pos = (StartY * width + StartX) * channel;
                        while (y < Height) {
                            System.arraycopy(dbin, pos, dbout, posnew, WidthChannel);
                            y++;
                            pos += widthchannel;
                            posnew += WidthChannel;
                        }
                        dbout = null;
                        dbin = null;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                break;
            }
            // One 16-bit sample per pixel, so the offsets match the gray byte case without
            // scaling.
            case BufferedImage.TYPE_USHORT_GRAY: {
                short[] sbin = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                short[] sbout = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();

                y = 0;
                posnew = 0;
                pos = StartY * width + StartX;
                while (y < Height) {
                    System.arraycopy(sbin, pos, sbout, posnew, Width);
                    y++;
                    pos += width;
                    posnew += Width;
                }
                sbout = null;
                sbin = null;
                break;
            }
            // These types do not store one array element per sample: INT_RGB and INT_BGR pack
            // three bands into each int, and BYTE_BINARY packs several pixels into each byte. They
            // are therefore copied through getSample and setSample instead of arraycopy.
            // TYPE_INT_ARGB is not listed and throws.
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_BYTE_BINARY: {
                WritableRaster wr = source.getRaster();
                WritableRaster wrsub = result.getRaster();
                final int endx = StartX + Width;
                final int endy = StartY + Height;
                final int channels = wr.getNumBands();

                for (int c = 0; c < channels; c++) {
                    for (y = StartY; y < endy; y++) {
                        for (x = StartX; x < endx; x++) {
                            // The coordinates are shifted so that source pixel (StartX, StartY)
                            // lands at result (0, 0).
                            wrsub.setSample(x - StartX, y - StartY, c, wr.getSample(x, y, c));
                        }
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
    }

    /**
     * Builds an opaque, non-premultiplied image with float samples in the HLS colour space. bits
     * is null, so the component sizes come from the float transfer type. The raster comes from the
     * colour model, so its band count follows the colour space's component count.
     */
    public static BufferedImage HLS(int width, int height) {
        ColorSpace myColorSpace = new HLS();
        ColorModel myColorModel
                = new ComponentColorModel(
                        myColorSpace,
                        null,
                        false,
                        false,
                        Transparency.OPAQUE,
                        DataBuffer.TYPE_FLOAT);

        return new BufferedImage(
                myColorModel,
                myColorModel.createCompatibleWritableRaster(width, height),
                false, null);
    }

    /**
     * Built the same way as HLS(int, int), with the HSV colour space.
     */
    public static BufferedImage HSV(int width, int height) {
        ColorSpace myColorSpace = new HSV();
        ColorModel myColorModel
                = new ComponentColorModel(
                        myColorSpace,
                        null,
                        false,
                        false,
                        Transparency.OPAQUE,
                        DataBuffer.TYPE_FLOAT);

        return new BufferedImage(
                myColorModel,
                myColorModel.createCompatibleWritableRaster(width, height),
                false, null);
    }

    /**
     * Built the same way as HLS(int, int), with the HSB colour space.
     */
    public static BufferedImage HSB(int width, int height) {
        ColorSpace myColorSpace = new HSB();
        ColorModel myColorModel
                = new ComponentColorModel(
                        myColorSpace,
                        null,
                        false,
                        false,
                        Transparency.OPAQUE,
                        DataBuffer.TYPE_FLOAT);

        return new BufferedImage(
                myColorModel,
                myColorModel.createCompatibleWritableRaster(width, height),
                false, null);
    }

    /**
     * Built the same way as HLS(int, int), with the Lab colour space and float samples.
     */
    public static BufferedImage Lab(int width, int height) {
        ColorSpace myColorSpace = new Lab();
        ColorModel myColorModel
                = new ComponentColorModel(
                        myColorSpace,
                        null,
                        false,
                        false,
                        Transparency.OPAQUE,
                        DataBuffer.TYPE_FLOAT);

        return new BufferedImage(
                myColorModel,
                myColorModel.createCompatibleWritableRaster(width, height),
                false, null);
    }

    /**
     * Built the same way as HLS(int, int), with the NormalizedRGB colour space.
     */
    public static BufferedImage NormalizedRGB(int width, int height) {
        ColorSpace myColorSpace = new NormalizedRGB();
        ColorModel myColorModel
                = new ComponentColorModel(
                        myColorSpace,
                        null,
                        false,
                        false,
                        Transparency.OPAQUE,
                        DataBuffer.TYPE_FLOAT);

        return new BufferedImage(
                myColorModel,
                myColorModel.createCompatibleWritableRaster(width, height),
                false, null);
    }

    /**
     * Float image in the YCbCr601 colour space, built the same way as HLS(int, int).
     */
    public static BufferedImage YCbCr601(int width, int height) {
        ColorSpace myColorSpace = new YCbCr601();
        ColorModel myColorModel
                = new ComponentColorModel(
                        myColorSpace,
                        null,
                        false,
                        false,
                        Transparency.OPAQUE,
                        DataBuffer.TYPE_FLOAT);

        return new BufferedImage(
                myColorModel,
                myColorModel.createCompatibleWritableRaster(width, height),
                false, null);
    }

    /**
     * Float image in the YCbCr709 colour space, built the same way as HLS(int, int).
     */
    public static BufferedImage YCbCr709(int width, int height) {
        ColorSpace myColorSpace = new YCbCr709();
        ColorModel myColorModel
                = new ComponentColorModel(
                        myColorSpace,
                        null,
                        false,
                        false,
                        Transparency.OPAQUE,
                        DataBuffer.TYPE_FLOAT);

        return new BufferedImage(
                myColorModel,
                myColorModel.createCompatibleWritableRaster(width, height),
                false, null);
    }

    /**
     * Float image in the YIQ colour space, built the same way as HLS(int, int).
     */
    public static BufferedImage YIQ(int width, int height) {
        ColorSpace myColorSpace = new YIQ();
        ColorModel myColorModel
                = new ComponentColorModel(
                        myColorSpace,
                        null,
                        false,
                        false,
                        Transparency.OPAQUE,
                        DataBuffer.TYPE_FLOAT);

        return new BufferedImage(
                myColorModel,
                myColorModel.createCompatibleWritableRaster(width, height),
                false, null);
    }

    /**
     * Uses force=false, so the Allocator builds the image.
     */
    public static BufferedImage Double(int width, int height, int channel) {
        return Double(width, height, channel, false);
    }

    /**
     * With force false the Allocator builds the image. With force true it is built here: FloatCS
     * receives TYPE_GRAY when channel is 1 and TYPE_RGB for any other count, plus channel itself,
     * and the colour model stores double samples. For example, channel 3 gives a TYPE_RGB FloatCS
     * with argument 3.
     */
    public static BufferedImage Double(int width, int height, int channel, boolean force) {

        if (!force) {
            Allocator allocator = Allocator.Instance();
            return allocator.newBufferedImageDouble(width, height, channel);
        } else {
            ColorSpace myColorSpace = new FloatCS((channel == 1 ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_RGB), channel);
            ColorModel myColorModel
                    = new ComponentColorModel(
                            myColorSpace,
                            null,
                            false,
                            false,
                            Transparency.OPAQUE,
                            DataBuffer.TYPE_DOUBLE);

            return new BufferedImage(
                    myColorModel,
                    myColorModel.createCompatibleWritableRaster(width, height),
                    false, null);
        }
    }

    public static BufferedImage Float(int width, int height, int channel) {
        return Float(width, height, channel, false);
    }

    /**
     * Same two paths as Double(int, int, int, boolean), with float samples when force is set.
     */
    public static BufferedImage Float(int width, int height, int channel, boolean force) {
        if (!force) {
            Allocator allocator = Allocator.Instance();
            return allocator.newBufferedImageFloat(width, height, channel);
        } else {
            ColorSpace myColorSpace = new FloatCS((channel == 1 ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_RGB), channel);
            ColorModel myColorModel
                    = new ComponentColorModel(
                            myColorSpace,
                            null,
                            false,
                            false,
                            Transparency.OPAQUE,
                            DataBuffer.TYPE_FLOAT);

            return new BufferedImage(
                    myColorModel,
                    myColorModel.createCompatibleWritableRaster(width, height),
                    false, null);
        }
    }

    public static BufferedImage Integer(int width, int height, int channel) {
        return Integer(width, height, channel, false);
    }

    /**
     * Same two paths as the double version. In the forced path each band is declared with 32
     * significant bits, the full width of an int sample.
     */
    public static BufferedImage Integer(int width, int height, int channel, boolean force) {
        if (!force) {
            Allocator allocator = Allocator.Instance();
            return allocator.newBufferedImageInt(width, height, channel);
        } else {
            ColorSpace myColorSpace = new FloatCS((channel == 1 ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_RGB), channel);
            int[] bits = new int[channel];
            Arrays.fill(bits, 32);
            ColorModel myColorModel
                    = new ComponentColorModel(
                            myColorSpace,
                            bits,
                            false,
                            false,
                            Transparency.OPAQUE,
                            DataBuffer.TYPE_INT);

            return new BufferedImage(
                    myColorModel,
                    myColorModel.createCompatibleWritableRaster(width, height),
                    false, null);
        }
    }

    /**
     * Creates the image through Integer(width, height, channel), then copies databuffer into its
     * int array. The length check is against width*height, so a 4x3 image needs exactly 12 ints.
     */
    public static BufferedImage Integer(int width, int height, int channel, int[] databuffer) {
        if (height * width != databuffer.length) {
            throw new IllegalArgumentException("height*width != databuffer.length ");
        }

        BufferedImage result = Integer(width, height, channel);
        int[] buffer = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
        System.arraycopy(databuffer, 0, buffer, 0, databuffer.length);
        buffer = null;
        return result;
    }

    /**
     * Same check and allocation as the int[] version, but ArrayConverter.UnsignedByteToInt fills
     * the int buffer from the bytes instead of a direct copy.
     */
    public static BufferedImage Integer(int width, int height, int channel, byte[] databuffer) {
        if (height * width != databuffer.length) {
            throw new IllegalArgumentException("height*width != databuffer.length ");
        }

        BufferedImage result = Integer(width, height, channel);
        int[] buffer = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
        ArrayConverter.UnsignedByteToInt(databuffer, buffer);
        buffer = null;
        return result;
    }

    public static BufferedImage Short(int width, int height, int channel) {
        return Short(width, height, channel, false);
    }

    /**
     * With force false the Allocator's short allocator is used. With force true a FloatCS image is
     * built here on a TYPE_USHORT buffer, with bit sizes taken from that transfer type.
     */
    public static BufferedImage Short(int width, int height, int channel, boolean force) {
        if (!force) {
            Allocator allocator = Allocator.Instance();
            return allocator.newBufferedImageShort(width, height, channel);
        } else {
            ColorSpace myColorSpace = new FloatCS((channel == 1 ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_RGB), channel);
            ColorModel myColorModel
                    = new ComponentColorModel(
                            myColorSpace,
                            null,
                            false,
                            false,
                            Transparency.OPAQUE,
                            DataBuffer.TYPE_USHORT);

            return new BufferedImage(
                    myColorModel,
                    myColorModel.createCompatibleWritableRaster(width, height),
                    false, null);
        }
    }

    /**
     * Same(reference) sets the layout, then ImageOperations.FillRandomly writes the samples;
     * reference's own pixels are not read.
     */
    public static BufferedImage Random(BufferedImage reference) {
        BufferedImage im = Same(reference);
        ImageOperations.FillRandomly(im);
        return im;
    }

    /**
     * The type goes straight to the Allocator with no check; the fill happens after allocation.
     */
    public static BufferedImage Random(int width, int height, int type) {
        Allocator allocator = Allocator.Instance();
        BufferedImage result = allocator.newBufferedImage(width, height, type);
        allocator = null;
        ImageOperations.FillRandomly(result);
        return result;
    }

    /**
     * sd is passed unchanged to ImageOperations.FillGaussianRandomly, which decides what it means
     * and which values are valid.
     */
    public static BufferedImage RandomGaussian(BufferedImage reference, double sd) {
        // The image takes the same shape as reference through Same, so custom buffers keep their
        // storage type.
        BufferedImage im = Same(reference);
        ImageOperations.FillGaussianRandomly(im, sd);
        return im;
    }

    /**
     * Allocates by type, as Random(int, int, int) does, then fills with Gaussian values using sd.
     */
    public static BufferedImage RandomGaussian(int width, int height, int type, double sd) {
        Allocator allocator = Allocator.Instance();
        BufferedImage result = allocator.newBufferedImage(width, height, type);
        allocator = null;
        ImageOperations.FillGaussianRandomly(result, sd);
        return result;
    }

    public static BufferedImage Increasingly(BufferedImage reference) {
        // As with RandomGaussian, the image is built through Same, so the buffer type of a custom
        // reference is kept.
        BufferedImage im = Same(reference);
        ImageOperations.FillIncreasingly(im);
        return im;
    }

    /**
     * Allocates by type, as Random(int, int, int) does, then lets ImageOperations.FillIncreasingly
     * write the samples.
     */
    public static BufferedImage Increasingly(int width, int height, int type) {
        Allocator allocator = Allocator.Instance();
        BufferedImage result = allocator.newBufferedImage(width, height, type);
        allocator = null;
        ImageOperations.FillIncreasingly(result);
        return result;
    }
}
