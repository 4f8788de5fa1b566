package dv;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

/**
 * Creates and initializes a result DV.
 * Optionnaly, can do some special stuffs/duplications.
 */
public class DvNew {

    /**
     * Duplicates a DV, but without data.
     *
     * @param dv1
     *            DV to duplicate.
     * @return A DV with the same dimensions and type.
     */
    public static DV Same(DV dv1) {
        // The new DV gets fresh buffers. It shares no data with dv1.
        return new DV(dv1.SizeX, dv1.SizeY, dv1.SizeZ, dv1.Channel, dv1.Type);
    }

    /**
     * Duplicates a DV, but without data, with a different DV type.
     *
     * @param dv1
     *            DV to duplicate.
     * @param type
     *            Type of the new DV.
     * @return A DV with the same dimensions and the given type.
     */
    public static DV Same(DV dv1, int type) {
        // Only the type changes. No values are carried over or converted.
        return new DV(dv1.SizeX, dv1.SizeY, dv1.SizeZ, dv1.Channel, type);
    }

    /**
     * Same, but based on a BufferedImage
     *
     * @param image
     *            BufferedImage to read info from.
     * @param depth
     *            Z dimension of the new DV.
     * @return A DV with the same dimensions and type.
     */
    public static DV Same(BufferedImage image, int depth) {
        // Only single-channel images map to a DV. BYTE_GRAY maps to type 8 and USHORT_GRAY to 16.
        // A custom image maps by its buffer type: float to -32, double to 64 and int to 32. Any
        // other image type, including packed RGB types, is rejected.
        switch (image.getType()) {
        case BufferedImage.TYPE_BYTE_GRAY:
            return new DV(image.getWidth(), image.getHeight(), depth, 1, DV.TYPE_BYTE_GRAY);
        case BufferedImage.TYPE_USHORT_GRAY:
            return new DV(image.getWidth(), image.getHeight(), depth, 1, DV.TYPE_SHORT_GRAY);
        case BufferedImage.TYPE_CUSTOM:
            // A custom image's type is given only by its raster's DataBuffer, so that buffer's
            // data type decides the DV type.
            switch (image.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_FLOAT:
                return new DV(image.getWidth(), image.getHeight(), depth, 1, DV.TYPE_FLOAT_GRAY);
            case DataBuffer.TYPE_DOUBLE:
                return new DV(image.getWidth(), image.getHeight(), depth, 1, DV.TYPE_DOUBLE_GRAY);
            case DataBuffer.TYPE_INT:
                return new DV(image.getWidth(), image.getHeight(), depth, 1, DV.TYPE_INT_GRAY);
            default:
                throw new IllegalArgumentException("DataBuffer type not supported.");
            }
        default:
            throw new IllegalArgumentException("Image type not supported.");
        }
    }

    /**
     * Clones a DV.
     *
     * @param dv1
     *            DV to duplicate.
     * @return A DV with the same dimensions, type, and data.
     */
    public static DV Clone(DV dv1) {
        // The empty twin has equal dimensions and type, so Copy's precondition always holds here.
        DV nvDv = DvNew.Same(dv1);
        Copy(dv1, nvDv);
        return nvDv;
    }

    /**
     * Copy data and channels of a source into a target.
     *
     * @param source
     *            Source DV.
     * @param target
     *            Target DV.
     */
    public static void Copy(DV source, DV target) {
        // Copy relies on both DVs having equal dimensions and type. That lets every channel array
        // be copied whole using target.Length.
        if (!DvTools.areDimensionsAndTypeEqual(source, target))
            throw new IllegalArgumentException("Source and Target have different type or dimensions.");
        // The type codes are 8 for byte, 16 for short, 32 for int, -32 for float and 64 for
        // double. Each case uses the matching typed buffer getter.
        switch (source.Type) {
        case (DV.TYPE_BYTE_GRAY):
            // The loop runs over source.Channel. The equality check above decides whether the
            // channel counts must also match.
            for (int c = 0; c < source.Channel; c++) {
                System.arraycopy(source.getDataBufferByte(c), 0, target.getDataBufferByte(c), 0, target.Length);
            }
            break;
        case (DV.TYPE_SHORT_GRAY):
            for (int c = 0; c < source.Channel; c++) {
                System.arraycopy(source.getDataBufferShort(c), 0, target.getDataBufferShort(c), 0, target.Length);
            }
            break;
        case (DV.TYPE_INT_GRAY):
            for (int c = 0; c < source.Channel; c++) {
                System.arraycopy(source.getDataBufferInt(c), 0, target.getDataBufferInt(c), 0, target.Length);
            }
            break;
        case (DV.TYPE_FLOAT_GRAY):
            for (int c = 0; c < source.Channel; c++) {
                System.arraycopy(source.getDataBufferFloat(c), 0, target.getDataBufferFloat(c), 0, target.Length);
            }
            break;
        case (DV.TYPE_DOUBLE_GRAY):
            for (int c = 0; c < source.Channel; c++) {
                System.arraycopy(source.getDataBufferDouble(c), 0, target.getDataBufferDouble(c), 0, target.Length);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown DV type.");
        }
    }

    /**
     * Copy data and channels of a source into a bigger target.
     *
     * @param source
     *            Source DV.
     * @param target
     *            Target DV.
     * @param sx,
     *            sy, sz Position of the source in the target.
     */
    public static void CopyIntoBigger(DV source, DV target, int sx, int sy, int sz) {
        // Only the extents are compared here. The placement offsets sx, sy and sz are not checked
        // against the remaining room in the target.
        if (target.SizeX < source.SizeX || target.SizeY < source.SizeY || target.SizeZ < source.SizeZ)
            throw new IllegalArgumentException("Target has a smaller dimension than source.");
        // Both DVs must have the same channel count and type, because channel c of the source is
        // written into channel c of the target.
        if (target.Channel != source.Channel || target.Type != source.Type)
            throw new IllegalArgumentException("Source and Target have different number of channel or type.");
        // Each case walks the data as consecutive rows of SizeX values, one channel array at a
        // time. The same row copy is repeated for each element type because the channel arrays
        // have different primitive types.
        switch (source.Type) {
        case (DV.TYPE_BYTE_GRAY):
            for (int c = 0; c < source.Channel; c++) {
                byte[] bbsrc = source.getDataBufferByte(c);
                byte[] bbtar = target.getDataBufferByte(c);
                int possrc = 0;
                for (int z = 0; z < source.SizeZ; z++) {
                    int y = 0;
                    // This is the target index of the first row of source layer z. Because y is
                    // always 0 here, the sy + y term is just sy.
                    int postar = target.Position(sx, sy + y, sz + z);
                    while (y < source.SizeY) {
                        // One whole source row goes in per call. The caller must keep sx +
                        // source.SizeX within target.SizeX, and the same for y and z. The size
                        // check above only compares extents and ignores the offsets. If a row runs
                        // past the end of the target array, arraycopy throws
                        // IndexOutOfBoundsException. A row that fits in the array but overruns
                        // SizeX wraps into the next target row.
                        System.arraycopy(bbsrc, possrc, bbtar, postar, source.SizeX);
                        y++;
                        // The source is read densely, so possrc keeps growing across layers and is
                        // never reset per z. The target advances by its own row width so the next
                        // row lands directly below.
                        possrc += source.SizeX;
                        postar += (target.SizeX);
                    }
                }

                bbtar = null;
                bbsrc = null;
            }
            break;
        case (DV.TYPE_SHORT_GRAY):
            for (int c = 0; c < source.Channel; c++) {
                short[] sbsrc = source.getDataBufferShort(c);
                short[] sbtar = target.getDataBufferShort(c);
                int possrc = 0;
                for (int z = 0; z < source.SizeZ; z++) {
                    int y = 0;
                    int postar = target.Position(sx, sy + y, sz + z);
                    while (y < source.SizeY) {
                        System.arraycopy(sbsrc, possrc, sbtar, postar, source.SizeX);
                        y++;
                        possrc += source.SizeX;
                        postar += target.SizeX;
                    }
                }
                sbtar = null;
                sbsrc = null;
            }
            break;
        case (DV.TYPE_INT_GRAY):
            for (int c = 0; c < source.Channel; c++) {
                int[] ibsrc = source.getDataBufferInt(c);
                int[] ibtar = target.getDataBufferInt(c);
                int possrc = 0;
                for (int z = 0; z < source.SizeZ; z++) {
                    int y = 0;
                    int postar = target.Position(sx, sy + y, sz + z);
                    while (y < source.SizeY) {
                        System.arraycopy(ibsrc, possrc, ibtar, postar, source.SizeX);
                        y++;
                        possrc += source.SizeX;
                        postar += target.SizeX;
                    }
                }
                ibtar = null;
                ibsrc = null;
            }
            break;
        case (DV.TYPE_FLOAT_GRAY):
            for (int c = 0; c < source.Channel; c++) {
                float[] fbsrc = source.getDataBufferFloat(c);
                float[] fbtar = target.getDataBufferFloat(c);
                int possrc = 0;
                for (int z = 0; z < source.SizeZ; z++) {
                    int y = 0;
                    int postar = target.Position(sx, sy + y, sz + z);
                    while (y < source.SizeY) {
                        System.arraycopy(fbsrc, possrc, fbtar, postar, source.SizeX);
                        y++;
                        possrc += source.SizeX;
                        postar += target.SizeX;
                    }
                }
                fbtar = null;
                fbsrc = null;
            }
            break;
        case (DV.TYPE_DOUBLE_GRAY):
            for (int c = 0; c < source.Channel; c++) {
                double[] dbsrc = source.getDataBufferDouble(c);
                double[] dbtar = target.getDataBufferDouble(c);
                int possrc = 0;
                for (int z = 0; z < source.SizeZ; z++) {
                    int y = 0;
                    int postar = target.Position(sx, sy + y, sz + z);
                    while (y < source.SizeY) {
                        System.arraycopy(dbsrc, possrc, dbtar, postar, source.SizeX);
                        y++;
                        possrc += source.SizeX;
                        postar += target.SizeX;
                    }
                }
                dbtar = null;
                dbsrc = null;
            }
            break;
        default:
            throw new IllegalArgumentException("DV type not supported (yet).");
        }
    }

    /**
     * Create a DV filled with random noise.
     *
     * @param width,
     *            height, depth Size in X, Y, Z.
     * @param channel
     *            Number of channel.
     * @param type
     *            Type of channels.
     * @return A new random DV.
     */
    public static DV Random(int width, int height, int depth, int channel, int type) {
        // The DV is allocated first, then filled in place, so the fill sees its final size and
        // type.
        DV dv1 = new DV(width, height, depth, channel, type);
        DvOperations.FillRandomly(dv1);
        return dv1;
    }

    /**
     * Create a DV filled with an increasing index.
     *
     * @param width,
     *            height, depth Size in X, Y, Z.
     * @param channel
     *            Number of channel.
     * @param type
     *            Type of channels.
     * @return A new DV.
     */
    public static DV Increasing(int width, int height, int depth, int channel, int type) {
        // Filling happens after allocation, over the whole DV, in the fill routine's own order.
        DV dv1 = new DV(width, height, depth, channel, type);
        DvOperations.FillIncreasingly(dv1);
        return dv1;
    }

    /**
     * Replicates the first channel of the DV (e.g. for filtering)
     *
     * @param source
     *            DV source.
     * @param num
     *            Number of duplication.
     * @return A new DV.
     */
    public static DV DuplicateChannels(DV source, int num) {
        // The new DV keeps the source's size and type, with num channels. num must be a channel
        // count that the DV constructor accepts.
        DV result = new DV(source.SizeX, source.SizeY, source.SizeZ, num, source.Type);
        DuplicateChannels(source, result);
        return result;
    }

    /**
     * Replicates the first channel of the DV (e.g. for filtering)
     *
     * @param source
     *            DV source.
     * @param result
     *            DV result.
     */
    public static void DuplicateChannels(DV source, DV result) {
        // Only type and X/Y/Z extents must match. The result may have any number of channels, and
        // each one receives a copy of source channel 0.
        if (source.Type != result.Type)
            throw new IllegalArgumentException("DVs have different types.");
        if (source.SizeX != result.SizeX || source.SizeY != result.SizeY || source.SizeZ != result.SizeZ)
            throw new IllegalArgumentException("DVs have different dimensions.");
        switch (source.Type) {
        case (DV.TYPE_BYTE_GRAY):
            // Every result channel, including channel 0, is overwritten with source channel 0. Any
            // other source channels are ignored.
            for (int c = 0; c < result.Channel; c++)
                System.arraycopy(source.getDataBufferByte(0), 0, result.getDataBufferByte(c), 0, source.Length);
            break;
        case (DV.TYPE_SHORT_GRAY):
            for (int c = 0; c < result.Channel; c++)
                System.arraycopy(source.getDataBufferShort(0), 0, result.getDataBufferShort(c), 0, source.Length);
            break;
        case (DV.TYPE_INT_GRAY):
            for (int c = 0; c < result.Channel; c++)
                System.arraycopy(source.getDataBufferInt(0), 0, result.getDataBufferInt(c), 0, source.Length);
            break;
        case (DV.TYPE_FLOAT_GRAY):
            for (int c = 0; c < result.Channel; c++)
                System.arraycopy(source.getDataBufferFloat(0), 0, result.getDataBufferFloat(c), 0, source.Length);
            break;
        case (DV.TYPE_DOUBLE_GRAY):
            for (int c = 0; c < result.Channel; c++)
                System.arraycopy(source.getDataBufferDouble(0), 0, result.getDataBufferDouble(c), 0, source.Length);
            break;
        default:
            throw new IllegalArgumentException("Unknown DV type.");
        }
    }

    /**
     * Creates a DV created from an existing one.
     *
     * @param src
     *            Origin.
     * @param startx,
     *            starty, startz Position of the crop.
     * @param sizex,
     *            sizey, sizez Size of the crop.
     * @return New created DV.
     */
    public static DV Crop(DV src, int startx, int starty, int startz, int sizex, int sizey, int sizez) {
        // The result takes the crop size with src's channel count and type, so the checks in the
        // overload below pass.
        DV result = new DV(sizex, sizey, sizez, src.Channel, src.Type);
        Crop(src, startx, starty, startz, result);
        return result;
    }

    /**
     * Fills a DV with a crop of an existing one.
     *
     * @param src
     *            Origin.
     * @param startx,
     *            starty, startz Position of the crop.
     * @param res
     *            Result DV, cropped from src.
     */
    public static void Crop(DV src, int startx, int starty, int startz, DV res) {
        // Only channel count and type are compared. The crop size comes from res, so res sets how
        // much is read from src.
        if ((src.Channel != res.Channel) || (src.Type != res.Type))
            throw new IllegalArgumentException("src.Channel != res.Channel || src.Type != res.Type");
        // These are exclusive ends. A res with a zero size in Y or Z copies nothing.
        int endy = starty + res.SizeY;
        int endz = startz + res.SizeZ;
        switch (src.Type) {
        case (DV.TYPE_BYTE_GRAY):
            for (int c = 0; c < src.Channel; c++) {
                byte[] bbsrc = src.getDataBufferByte(c);
                byte[] bbres = res.getDataBufferByte(c);

                // The result is filled densely from index 0 across all layers, so posres is set
                // once per channel and not per layer.
                int posres = 0;
                for (int z = startz; z < endz; z++) {
                    int y = starty;
                    // The source index of the crop corner for layer z. For example, with src.SizeX
                    // 10, startx 2 and starty 3 at z 1, it is LayerSize + 32. The crop box must
                    // lie inside src. Nothing here checks startx + res.SizeX against src.SizeX, so
                    // an overhang reads from the following row, or throws at the array end.
                    int possrc = z * src.LayerSize + y * src.SizeX + startx;
                    while (y < endy) {
                        System.arraycopy(bbsrc, possrc, bbres, posres, res.SizeX);
                        y++;
                        possrc += src.SizeX;
                        posres += res.SizeX;
                    }
                }

                bbres = null;
                bbsrc = null;
            }
            break;
        case (DV.TYPE_SHORT_GRAY):
            for (int c = 0; c < src.Channel; c++) {
                short[] sbsrc = src.getDataBufferShort(c);
                short[] sbres = res.getDataBufferShort(c);

                int posres = 0;
                for (int z = startz; z < endz; z++) {
                    int y = starty;
                    int possrc = z * src.LayerSize + y * src.SizeX + startx;
                    while (y < endy) {
                        System.arraycopy(sbsrc, possrc, sbres, posres, res.SizeX);
                        y++;
                        possrc += src.SizeX;
                        posres += res.SizeX;
                    }
                }

                sbres = null;
                sbsrc = null;
            }
            break;
        case (DV.TYPE_INT_GRAY):
            for (int c = 0; c < src.Channel; c++) {
                int[] ibsrc = src.getDataBufferInt(c);
                int[] ibres = res.getDataBufferInt(c);

                int posres = 0;
                for (int z = startz; z < endz; z++) {
                    int y = starty;
                    int possrc = z * src.LayerSize + y * src.SizeX + startx;
                    while (y < endy) {
                        System.arraycopy(ibsrc, possrc, ibres, posres, res.SizeX);
                        y++;
                        possrc += src.SizeX;
                        posres += res.SizeX;
                    }
                }

                ibres = null;
                ibsrc = null;
            }
            break;
        case (DV.TYPE_FLOAT_GRAY):
            for (int c = 0; c < src.Channel; c++) {
                float[] fbsrc = src.getDataBufferFloat(c);
                float[] fbres = res.getDataBufferFloat(c);

                int posres = 0;
                for (int z = startz; z < endz; z++) {
                    int y = starty;
                    int possrc = z * src.LayerSize + y * src.SizeX + startx;
                    while (y < endy) {
                        System.arraycopy(fbsrc, possrc, fbres, posres, res.SizeX);
                        y++;
                        possrc += src.SizeX;
                        posres += res.SizeX;
                    }
                }

                fbres = null;
                fbsrc = null;
            }
            break;
        case (DV.TYPE_DOUBLE_GRAY):
            for (int c = 0; c < src.Channel; c++) {
                double[] dbsrc = src.getDataBufferDouble(c);
                double[] dbres = res.getDataBufferDouble(c);

                int posres = 0;
                for (int z = startz; z < endz; z++) {
                    int y = starty;
                    int possrc = z * src.LayerSize + y * src.SizeX + startx;
                    while (y < endy) {
                        System.arraycopy(dbsrc, possrc, dbres, posres, res.SizeX);
                        y++;
                        possrc += src.SizeX;
                        posres += res.SizeX;
                    }
                }

                dbres = null;
                dbsrc = null;
            }
            break;
        default:
            throw new IllegalArgumentException("DV type unknown.");
        }
    }

}
