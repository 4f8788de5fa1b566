/*
 * Utility checks on DV volumes: equality, gray or colored, all black, all white, and whether a
 * value occurs anywhere or inside a box. Each check switches on the DV's Type and reads one typed
 * buffer per channel through the matching getDataBuffer accessor, so the buffer type must agree
 * with Type. Only the first channel index is passed by callers of the channel variants; the
 * all-channel overloads simply loop over channels and stop at the first hit. Types a method does
 * not handle raise IllegalArgumentException instead of returning a result.
 */
package dv;

public class DvTools {

    /**
     * Returns true only when Type, the three sizes and Channel match and every element of every
     * channel buffer is equal. Buffers are walked by dv1's length and read at the same index in
     * dv2, so this relies on equal dimensions giving equal buffer lengths. Float and double use !=
     * so a NaN element makes the volumes unequal, while 0.0 and -0.0 compare equal. With Channel 0
     * no buffer is read and matching volumes are equal.
     */
    static public boolean areEqual(DV dv1, DV dv2) {
        // The cheap header check runs first so the buffer loops never read a dv2 channel that may
        // not exist.
        if (areDimensionsAndTypeEqual(dv1, dv2) == false) {
            return false;
        }
        // compare buffers
        switch (dv1.Type) {
        case DV.TYPE_BYTE_GRAY: {
            for (int c = 0; c < dv1.Channel; c++) {
                byte[] bb1 = dv1.getDataBufferByte(c);
                byte[] bb2 = dv2.getDataBufferByte(c);
                for (int x = 0; x < bb1.length; x++) {
                    if (bb1[x] != bb2[x]) {
                        return false;
                    }
                }
                bb1 = null;
                bb2 = null;
            }
            break;
        }
        case DV.TYPE_SHORT_GRAY: {
            for (int c = 0; c < dv1.Channel; c++) {
                short[] sb1 = dv1.getDataBufferShort(c);
                short[] sb2 = dv2.getDataBufferShort(c);
                for (int x = 0; x < sb1.length; x++) {
                    if (sb1[x] != sb2[x]) {
                        return false;
                    }
                }
                sb1 = null;
                sb2 = null;
            }
            break;
        }
        case DV.TYPE_INT_GRAY: {
            for (int c = 0; c < dv1.Channel; c++) {
                int[] ib1 = dv1.getDataBufferInt(c);
                int[] ib2 = dv2.getDataBufferInt(c);
                for (int x = 0; x < ib1.length; x++) {
                    if (ib1[x] != ib2[x]) {
                        return false;
                    }
                }
                ib1 = null;
                ib2 = null;
            }
            break;
        }
        case DV.TYPE_FLOAT_GRAY: {
            for (int c = 0; c < dv1.Channel; c++) {
                float[] fb1 = dv1.getDataBufferFloat(c);
                float[] fb2 = dv2.getDataBufferFloat(c);
                for (int x = 0; x < fb1.length; x++) {
                    if (fb1[x] != fb2[x]) {
                        return false;
                    }
                }
                fb1 = null;
                fb2 = null;
            }
            break;
        }
        case DV.TYPE_DOUBLE_GRAY: {
            for (int c = 0; c < dv1.Channel; c++) {
                double[] db1 = dv1.getDataBufferDouble(c);
                double[] db2 = dv2.getDataBufferDouble(c);
                for (int x = 0; x < db1.length; x++) {
                    if (db1[x] != db2[x]) {
                        return false;
                    }
                }
                db1 = null;
                db2 = null;
            }
            break;
        }
        default:
            throw new IllegalArgumentException("DV type not supported (yet).");
        }
        return true;
    } // areEqual


    /**
     * Type is not compared here, so two volumes of different element types but the same shape
     * count as equal.
     */
    static public boolean areDimensionsEqual(DV dv1, DV dv2) {
        return (dv1.SizeX == dv2.SizeX) && (dv1.SizeY == dv2.SizeY) && (dv1.SizeZ == dv2.SizeZ) && (dv1.Channel == dv2.Channel);
    } // areDimensionsEqual


    static public boolean areDimensionsAndTypeEqual(DV dv1, DV dv2) {
        return (dv1.Type == dv2.Type) && areDimensionsEqual(dv1, dv2);
    } // areDimensionsAndTypeEqual


    /**
     * Tests only the channel count; the element type plays no part.
     */
    static public boolean isGrayLevel(DV dv1) {
        return (dv1.Channel == 1);
    } // isGrayLevel


    /**
     * Any channel count other than one counts as colored, including zero.
     */
    static public boolean isColored(DV dv1) {
        return (dv1.Channel != 1);
    } // isColored


    /**
     * Every element of every channel must be zero; the first nonzero element ends the scan with
     * false. For float and double, -0.0 counts as zero and NaN does not.
     */
    static public boolean isBlack(DV dv1) {
        switch (dv1.Type) {
        case DV.TYPE_BYTE_GRAY: {
            for (int c = 0; c < dv1.Channel; c++) {
                byte[] bb = dv1.getDataBufferByte(c);
                for (int x = 0; x < bb.length; x++) {
                    if (bb[x] != 0) {
                        return false;
                    }
                }
                bb = null;
            }
            break;
        }
        case DV.TYPE_SHORT_GRAY: {
            for (int c = 0; c < dv1.Channel; c++) {
                short[] sb = dv1.getDataBufferShort(c);
                for (int x = 0; x < sb.length; x++) {
                    if (sb[x] != 0) {
                        return false;
                    }
                }
                sb = null;
            }
            break;
        }
        case DV.TYPE_INT_GRAY: {
            for (int c = 0; c < dv1.Channel; c++) {
                int[] ib = dv1.getDataBufferInt(c);
                for (int x = 0; x < ib.length; x++) {
                    if (ib[x] != 0) {
                        return false;
                    }
                }
                ib = null;
            }
            break;
        }
        case DV.TYPE_FLOAT_GRAY: {
            for (int c = 0; c < dv1.Channel; c++) {
                float[] fb = dv1.getDataBufferFloat(c);
                for (int x = 0; x < fb.length; x++) {
                    if (fb[x] != 0) {
                        return false;
                    }
                }
                fb = null;
            }
            break;
        }
        case DV.TYPE_DOUBLE_GRAY: {
            for (int c = 0; c < dv1.Channel; c++) {
                double[] db = dv1.getDataBufferDouble(c);
                for (int x = 0; x < db.length; x++) {
                    if (db[x] != 0) {
                        return false;
                    }
                }
                db = null;
            }
            break;
        }
        default:
            throw new IllegalArgumentException("DV type not supported (yet).");
        }
        return true;
    } // isBlack


    /**
     * White means each element equals the largest unsigned value for its width; float and double
     * volumes are not handled and throw.
     */
    static public boolean isWhite(DV dv1) {
        switch (dv1.Type) {
        case DV.TYPE_BYTE_GRAY: {
            int max = 255;
            for (int c = 0; c < dv1.Channel; c++) {
                byte[] bb = dv1.getDataBufferByte(c);
                for (int x = 0; x < bb.length; x++) {
                    // Masking reads the signed byte as 0..255, so a stored -1 compares as 255 and
                    // passes.
                    if ((bb[x] & 0xff) != max) {
                        return false;
                    }
                }
                bb = null;
            }
            break;
        }
        case DV.TYPE_SHORT_GRAY: {
            int max = 65535;
            for (int c = 0; c < dv1.Channel; c++) {
                short[] sb = dv1.getDataBufferShort(c);
                for (int x = 0; x < sb.length; x++) {
                    // The mask maps the signed short to 0..65535, so a stored -1 equals the 65535
                    // maximum.
                    if ((sb[x] & 0xffff) != max) {
                        return false;
                    }
                }
                sb = null;
            }
            break;
        }
        case DV.TYPE_INT_GRAY: {
            // Integers are treated as signed, so white is Integer.MAX_VALUE, not the all-ones
            // pattern -1.
            int max = Integer.MAX_VALUE;
            for (int c = 0; c < dv1.Channel; c++) {
                int[] ib = dv1.getDataBufferInt(c);
                for (int x = 0; x < ib.length; x++) {
                    if (ib[x] != max) {
                        return false;
                    }
                }
                ib = null;
            }
            break;
        }
        default:
            throw new IllegalArgumentException("DV type not supported (yet).");
        }
        return true;
    } // isWhite


    /**
     * Integer-value search over all channels; it returns at the first channel holding the value.
     * Because Java picks overloads by argument type, an int argument always lands here, and a
     * float or double DV then throws.
     */
    static public boolean Contains(DV dv1, int value) {
        for (int c = 0; c < dv1.Channel; c++) {
            if (Contains(dv1, c, value)) {
                return true;
            }
        }
        return false;
    } // Contains


    /**
     * Scans one whole channel buffer for the value and returns at the first match. Byte and short
     * elements are compared unsigned, so value must be in 0..255 or 0..65535 to ever match; a
     * negative value finds nothing for those types.
     */
    static public boolean Contains(DV dv1, int channel, int value) {
        switch (dv1.Type) {
        case DV.TYPE_BYTE_GRAY: {
            byte[] bb = dv1.getDataBufferByte(channel);
            for (int x = 0; x < bb.length; x++) {
                if ((bb[x] & 0xff) == value) {
                    return true;
                }
            }
            bb = null;
            break;
        }
        case DV.TYPE_SHORT_GRAY: {
            short[] sb = dv1.getDataBufferShort(channel);
            for (int x = 0; x < sb.length; x++) {
                if ((sb[x] & 0xffff) == value) {
                    return true;
                }
            }
            sb = null;
            break;
        }
        case DV.TYPE_INT_GRAY: {
            int[] ib = dv1.getDataBufferInt(channel);
            for (int x = 0; x < ib.length; x++) {
                if (ib[x] == value) {
                    return true;
                }
            }
            ib = null;
            break;
        }
        default:
            throw new IllegalArgumentException("DV type not supported (yet).");
        }
        return false;
    } // Contains


    /**
     * Box search over all channels, stopping at the first channel that has the value inside the
     * box.
     */
    static public boolean Contains(DV dv1, int minx, int miny, int minz, int maxx, int maxy, int maxz, int value) {
        for (int c = 0; c < dv1.Channel; c++) {
            if (Contains(dv1, c, minx, miny, minz, maxx, maxy, maxz, value)) {
                return true;
            }
        }
        return false;
    } // Contains


    /**
     * Searches the box with min bounds inclusive and max bounds exclusive on each axis, walking
     * one running index instead of recomputing it per voxel. Bounds are not checked, so they must
     * lie inside the volume or the array access fails.
     */
    static public boolean Contains(DV dv1, int channel, int minx, int miny, int minz, int maxx, int maxy, int maxz,
            int value) {
        // After the x loop pos has moved maxx - minx, so adding popy lands on minx of the next
        // row. Example: SizeX 10, minx 2, maxx 5 gives popy 7, and 3 + 7 = 10, one full row.
        int popy = dv1.SizeX - maxx + minx;
        // After the y loop pos has moved (maxy - miny) rows plus popy each, reaching the start of
        // the next row past the box; popz then skips the remaining rows. Example: SizeX 10, SizeY
        // 8, miny 1, maxy 4 gives popz 50, and 30 + 50 = 80 = SizeX * SizeY, so the stride assumes
        // a layer of SizeX * SizeY elements, matching LayerSize in pos.
        int popz = (dv1.SizeY - maxy + miny) * dv1.SizeX;
        switch (dv1.Type) {
        case DV.TYPE_BYTE_GRAY: {
            byte[] bb = dv1.getDataBufferByte(channel);
            // Start index of voxel (minx, miny, minz) in a buffer stored x fastest, then y, then
            // z.
            int pos = minz * dv1.LayerSize + miny * dv1.SizeX + minx;
            for (int z = minz; z < maxz; z++, pos += popz) {
                for (int y = miny; y < maxy; y++, pos += popy) {
                    for (int x = minx; x < maxx; x++, pos++) {
                        if ((bb[pos] & 0xff) == value) {
                            return true;
                        }
                    }
                }
            }
            bb = null;
            break;
        }
        case DV.TYPE_SHORT_GRAY: {
            short[] sb = dv1.getDataBufferShort(channel);
            int pos = minz * dv1.LayerSize + miny * dv1.SizeX + minx;
            for (int z = minz; z < maxz; z++, pos += popz) {
                for (int y = miny; y < maxy; y++, pos += popy) {
                    for (int x = minx; x < maxx; x++, pos++) {
                        if ((sb[pos] & 0xffff) == value) {
                            return true;
                        }
                    }
                }
            }
            sb = null;
            break;
        }
        case DV.TYPE_INT_GRAY: {
            int[] ib = dv1.getDataBufferInt(channel);
            int pos = minz * dv1.LayerSize + miny * dv1.SizeX + minx;
            for (int z = minz; z < maxz; z++, pos += popz) {
                for (int y = miny; y < maxy; y++, pos += popy) {
                    for (int x = minx; x < maxx; x++, pos++) {
                        if (ib[pos] == value) {
                            return true;
                        }
                    }
                }
            }
            ib = null;
            break;
        }
        default:
            throw new IllegalArgumentException("DV type not supported (yet).");
        }
        return false;
    } // Contains


    /**
     * Floating-point search over all channels; pass a double such as 3.0, because an int literal
     * selects the integer overload instead.
     */
    static public boolean Contains(DV dv1, double value) {
        for (int c = 0; c < dv1.Channel; c++) {
            if (Contains(dv1, c, value)) {
                return true;
            }
        }
        return false;
    } // Contains


    /**
     * Float elements widen to double before ==, so a value like 0.1 does not match a stored 0.1f
     * whose widened value differs; 0.5 or other exactly representable values do match. A NaN value
     * never matches anything.
     */
    static public boolean Contains(DV dv1, int channel, double value) {
        switch (dv1.Type) {
        case DV.TYPE_FLOAT_GRAY: {
            float[] fb = dv1.getDataBufferFloat(channel);
            for (int x = 0; x < fb.length; x++) {
                if (fb[x] == value) {
                    return true;
                }
            }
            fb = null;
            break;
        }
        case DV.TYPE_DOUBLE_GRAY: {
            double[] db = dv1.getDataBufferDouble(channel);
            for (int x = 0; x < db.length; x++) {
                if (db[x] == value) {
                    return true;
                }
            }
            db = null;
            break;
        }
        default:
            throw new IllegalArgumentException("DV type not supported (yet).");
        }
        return false;
    } // Contains


    /**
     * Box search for a floating-point value across channels, returning at the first channel with a
     * match.
     */
    static public boolean Contains(DV dv1, int minx, int miny, int minz, int maxx, int maxy, int maxz, double value) {
        for (int c = 0; c < dv1.Channel; c++) {
            if (Contains(dv1, c, minx, miny, minz, maxx, maxy, maxz, value)) {
                return true;
            }
        }
        return false;
    } // Contains


    /**
     * Same box walk as the integer version: min bounds inclusive, max exclusive, one running index
     * advanced by popy at each row end and popz at each layer end.
     */
    static public boolean Contains(DV dv1, int channel, int minx, int miny, int minz, int maxx, int maxy, int maxz,
            double value) {
        int popy = dv1.SizeX - maxx + minx;
        int popz = (dv1.SizeY - maxy + miny) * dv1.SizeX;
        switch (dv1.Type) {
        case DV.TYPE_FLOAT_GRAY: {
            float[] fb = dv1.getDataBufferFloat(channel);
            // Same start index as the integer walk: minz layers, then miny rows, then minx.
            int pos = minz * dv1.LayerSize + miny * dv1.SizeX + minx;
            for (int z = minz; z < maxz; z++, pos += popz) {
                for (int y = miny; y < maxy; y++, pos += popy) {
                    for (int x = minx; x < maxx; x++, pos++) {
                        if (fb[pos] == value) {
                            return true;
                        }
                    }
                }
            }
            fb = null;

            break;
        }
        case DV.TYPE_DOUBLE_GRAY: {
            double[] db = dv1.getDataBufferDouble(channel);
            int pos = minz * dv1.LayerSize + miny * dv1.SizeX + minx;
            for (int z = minz; z < maxz; z++, pos += popz) {
                for (int y = miny; y < maxy; y++, pos += popy) {
                    for (int x = minx; x < maxx; x++, pos++) {
                        if (db[pos] == value) {
                            return true;
                        }
                    }
                }
            }
            db = null;

            break;
        }
        default:
            throw new IllegalArgumentException("DV type not supported (yet).");
        }
        return false;
    } // Contains


    /**
     * Any call throws Error, so the one-argument SymetriqueLac cannot currently return.
     */
    private static int TrouverMarge(DV dv1) {
        throw new Error("Must be upgraded.");
    } // TrouverMarge


    /**
     * The margin is computed before the two-argument overload is entered, so the Error from
     * TrouverMarge is what the caller sees.
     */
    static public DV SymetriqueLac(DV source) {
        return SymetriqueLac(source, TrouverMarge(source));
    } // SymetriqueLac


    /**
     * Takes a margin value and throws Error on every call, whatever the source or margin.
     */
    static public DV SymetriqueLac(DV source, int Marge) {
        throw new Error("Must be upgraded.");
    } // SymetriqueLac


}
