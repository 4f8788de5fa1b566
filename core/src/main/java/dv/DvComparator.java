/*
 * Computes an element-wise conditional image: for each voxel of each channel, source is compared
 * with a second DV or an int, and the matching element of thenvalues or elsevalues is written into
 * a result DV. The public methods come in pairs. The overloads that return a DV choose a result
 * type, allocate it with source's sizes and channel count, and delegate to the overload that fills
 * an existing result. The filling overloads check dimensions, then dispatch on the Type of source
 * and the other operands, and hand each channel's primitive arrays to ArrayComparator. Any type
 * combination without a branch raises IllegalArgumentException, with text from MessageError.
 */
package dv;

import arrays.ArrayComparator;

import utils.strings.StringToolsImageDV;

/**
 * Enable to create a DV or to compare 2 DVs "pixel wise".
 *
 */
public class DvComparator {

    // compare literals
    public static final String EQUALS = "==";
    /**
     * The six literals are the operation strings forwarded unchanged to ArrayComparator, and
     * MessageError recognises exactly these six values.
     */
    public static final String DIFFERENT = "!=";
    public static final String SUP = ">";
    public static final String SUPOREQUAL = ">=";
    public static final String INF = "<";
    public static final String INFOREQUAL = "<=";

    // Build an exception message
    private static String MessageError(DV source, String operation, Object... objects) {
        // Every call site in this class passes four values, so any other count is rejected here
        // rather than producing a message with the wrong parameter list.
        if (objects.length != 4) {
            throw new IllegalArgumentException("Bug, must not occured:  objects.length != 4.");
        }
        // 13 is only the builder's initial capacity, and it grows as the message is appended.
        final StringBuilder message = new StringBuilder(13);

        // Start message 
        message.append("Configuration not supported: ");
        // append function,
        message.append("Compare(").
                // source,
                append(StringToolsImageDV.NameOfType(source.Type)).append(",");
        // operation,
        switch (operation) {
            // A null operation makes this string switch throw NullPointerException. An
            // unrecognised one throws Unknown operation instead, so the caller then sees an error
            // about the operator rather than about the types.
            case EQUALS:
                message.append(" == ");
                break;
            case DIFFERENT:
                message.append(" != ");
                break;
            case SUP:
                message.append(" > ");
                break;
            case SUPOREQUAL:
                message.append(" >= ");
                break;
            case INF:
                message.append(" < ");
                break;
            case INFOREQUAL:
                message.append(" <= ");
                break;
            default:
                throw new IllegalArgumentException("Unknown operation: " + operation);
        }
        message.append(", ");

        // parameter types
        for (int i = 0; i < objects.length; i++) {
            // DV operands contribute their type name, while boxed ints are written simply as int.
            if (objects[i] instanceof DV) {
                message.append(StringToolsImageDV.NameOfType(((DV) objects[i]).Type));
                message.append(", ");
            } else if (objects[i] instanceof Integer) {
                message.append("int, ");
            } else {
                throw new IllegalArgumentException("Bug:  parameter " + i + " is not neither DV, neither Integer.");
            }
        }
        // These two writes overwrite the trailing ", " left by the last parameter, turning it into
        // ");". For example, the text ends "Compare(S, == , A, B, C, D);" with S to D being type
        // names.
        message.setCharAt(message.length() - 2, ')');
        message.setCharAt(message.length() - 1, ';');

        return message.toString();
    }

    /**
     * Compare with another DV of the same dimensions. result = if (source op
     * comparison) ? thenvalues : elsevalues;
     *
     * @param source
     * @param operation
     * @param comparison
     * @param thenvalues
     * @param elsevalues
     * @return
     */
    public static DV Compare(final DV source, final String operation, final DV comparison, final DV thenvalues, final DV elsevalues) {
        // The result is built from source alone, and the overload below still checks its type
        // against every operand. The call therefore succeeds only where the type given by
        // DvNew.Same matches what that check requires.
        DV result = DvNew.Same(source);
        Compare(source, operation, comparison, thenvalues, elsevalues, result);
        return result;
    }

    /**
     * Compare with another DV of the same dimensions. result = if (source op
     * comparison) ? thenvalues : elsevalues;
     *
     * @param source
     * @param operation
     * @param comparison
     * @param thenvalues
     * @param elsevalues
     * @param result
     */
    public static void Compare(final DV source, final String operation, final DV comparison, final DV thenvalues, final DV elsevalues, final DV result) {

        // All four dimension checks run before any type dispatch, so a size mismatch is reported
        // as such even when the types would also be rejected.
        if (!DvTools.areDimensionsEqual(source, comparison)) {
            throw new IllegalArgumentException("source and comparison DVs must have identic dimensions.");
        }
        if (!DvTools.areDimensionsEqual(source, thenvalues)) {
            throw new IllegalArgumentException("source and thenvalues DVs must have identic dimensions.");
        }
        if (!DvTools.areDimensionsEqual(source, elsevalues)) {
            throw new IllegalArgumentException("source and elsevalues DVs must have identic dimensions.");
        }
        if (!DvTools.areDimensionsEqual(source, result)) {
            throw new IllegalArgumentException("source and result DVs must have identic dimensions.");
        }

        // Dispatch is first on source type, then on the other operands. Each accepted combination
        // requires an exact type for every buffer, and anything else falls through to an exception
        // built by MessageError.
        switch (source.Type) {

            // unsigned bytes
            case DV.TYPE_BYTE_GRAY:
                // comparison unsigned bytes
                switch (comparison.Type) {
                    // In the all-byte case, each channel's source, comparison, then, else and
                    // result byte arrays go to the unsigned comparator.
                    case DV.TYPE_BYTE_GRAY:
                        if (thenvalues.Type != DV.TYPE_BYTE_GRAY || elsevalues.Type != DV.TYPE_BYTE_GRAY || result.Type != DV.TYPE_BYTE_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }
                        // The loop takes its channel count from source and fetches channel c's
                        // array from every DV, so all operands must provide at least that many
                        // channels.
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.CompareUnsigned(source.getDataBufferByte(c), operation, comparison.getDataBufferByte(c), thenvalues.getDataBufferByte(c), elsevalues.getDataBufferByte(c), result.getDataBufferByte(c));
                        }
                        break;

                    // Here source and thenvalues are byte buffers, while comparison, elsevalues
                    // and result are short buffers, matching the array types this CompareUnsigned
                    // call receives.
                    case DV.TYPE_SHORT_GRAY:
                        if (thenvalues.Type != DV.TYPE_BYTE_GRAY || elsevalues.Type != DV.TYPE_SHORT_GRAY || result.Type != DV.TYPE_SHORT_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.CompareUnsigned(source.getDataBufferByte(c), operation, comparison.getDataBufferShort(c), thenvalues.getDataBufferByte(c), elsevalues.getDataBufferShort(c), result.getDataBufferShort(c));
                        }
                        break;

                    default:
                        throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                break;

            // unsigned short
            case DV.TYPE_SHORT_GRAY:

                // comparison unsigned short
                if (comparison.Type != DV.TYPE_SHORT_GRAY || thenvalues.Type != DV.TYPE_SHORT_GRAY || elsevalues.Type != DV.TYPE_SHORT_GRAY || result.Type != DV.TYPE_SHORT_GRAY) {
                    throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                // Short sources accept only all-short operands, and byte or int comparisons have
                // no branch on this path.
                for (int c = 0; c < source.Channel; c++) {
                    ArrayComparator.CompareUnsigned(source.getDataBufferShort(c), operation, comparison.getDataBufferShort(c), thenvalues.getDataBufferShort(c), elsevalues.getDataBufferShort(c), result.getDataBufferShort(c));
                }
                break;

            // int
            case DV.TYPE_INT_GRAY:

                // comparison int
                if (comparison.Type != DV.TYPE_INT_GRAY || thenvalues.Type != DV.TYPE_INT_GRAY || elsevalues.Type != DV.TYPE_INT_GRAY || result.Type != DV.TYPE_INT_GRAY) {
                    throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                // The int, float and double paths use ArrayComparator.Compare, whereas
                // CompareUnsigned is selected where a byte or short buffer sits on the source or
                // comparison side.
                for (int c = 0; c < source.Channel; c++) {
                    ArrayComparator.Compare(source.getDataBufferInt(c), operation, comparison.getDataBufferInt(c), thenvalues.getDataBufferInt(c), elsevalues.getDataBufferInt(c), result.getDataBufferInt(c));
                }
                break;

            // float
            case DV.TYPE_FLOAT_GRAY:
                // comparison float
                if (comparison.Type != DV.TYPE_FLOAT_GRAY || thenvalues.Type != DV.TYPE_FLOAT_GRAY || elsevalues.Type != DV.TYPE_FLOAT_GRAY || result.Type != DV.TYPE_FLOAT_GRAY) {
                    throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                for (int c = 0; c < source.Channel; c++) {
                    // Float data follows the same rule: every operand and the result must be
                    // float, with one comparator call per channel.
                    ArrayComparator.Compare(source.getDataBufferFloat(c), operation, comparison.getDataBufferFloat(c), thenvalues.getDataBufferFloat(c), elsevalues.getDataBufferFloat(c), result.getDataBufferFloat(c));
                }
                break;

            // double
            case DV.TYPE_DOUBLE_GRAY:

                // comparison double
                if (comparison.Type != DV.TYPE_DOUBLE_GRAY || thenvalues.Type != DV.TYPE_DOUBLE_GRAY || elsevalues.Type != DV.TYPE_DOUBLE_GRAY || result.Type != DV.TYPE_DOUBLE_GRAY) {
                    throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                for (int c = 0; c < source.Channel; c++) {
                    ArrayComparator.Compare(source.getDataBufferDouble(c), operation, comparison.getDataBufferDouble(c), thenvalues.getDataBufferDouble(c), elsevalues.getDataBufferDouble(c), result.getDataBufferDouble(c));
                }
                break;
            // Every other source type is rejected.
            default:
                throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
        }
    }

    /**
     * Compare with a value to a new buffer. result = if (source op comparison)
     * ? thenvalues : elsevalues;
     *
     * @param source
     * @param operation
     * @param comparison
     * @param thenvalues
     * @param elsevalues
     * @return
     */
    public static DV Compare(DV source, String operation, int comparison, DV thenvalues, int elsevalues) {
        DV result;
        // The result type comes from the element range of thenvalues' type, raised to elsevalues
        // if that is larger. Only a final max of exactly 255, 65535 or Integer.MAX_VALUE selects a
        // type. So byte thenvalues with else 10 gives a byte result, with else 65535 a short
        // result, and with else 300 an exception.
        int max = 0;
        switch (thenvalues.Type) {
            case DV.TYPE_BYTE_GRAY:
                max = 255;
                break;
            case DV.TYPE_SHORT_GRAY:
                max = 65535;
                break;
            case DV.TYPE_INT_GRAY:
                max = Integer.MAX_VALUE;
                break;
            default:
                throw new IllegalArgumentException("Cannot not generate result DV, thenvalues type not supported (yet).");
        }
        // A negative or small elsevalues leaves max unchanged, so the chosen type can widen beyond
        // thenvalues' type but never narrows below it.
        if (max < elsevalues) {
            max = elsevalues;
        }
        // The new result copies source's SizeX, SizeY, SizeZ and channel count, which satisfies
        // the dimension check in the filling overload.
        switch (max) {
            case 255:
                result = new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, DV.TYPE_BYTE_GRAY);
                break;
            case 65535:
                result = new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, DV.TYPE_SHORT_GRAY);
                break;
            case Integer.MAX_VALUE:
                result = new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, DV.TYPE_INT_GRAY);
                break;
            default:
                throw new IllegalArgumentException("Cannot generate result DV, thenvalues type or ElseValues not supported (yet).");
        }

        // The filling overload repeats the type checks against source. A combination that
        // allocates here can still be rejected there, for example a short source with byte
        // thenvalues.
        Compare(source, operation, comparison, thenvalues, elsevalues, result);
        return result;
    }

    /**
     * Compare with another value to an existing buffer result = if (source op
     * comparison) ? thenvalues : elsevalues;
     *
     * @param source
     * @param operation
     * @param comparison
     * @param thenvalues
     * @param elsevalues
     * @param result
     */
    public static void Compare(final DV source, final String operation, final int comparison, final DV thenvalues, final int elsevalues, final DV result) {

        // comparison is a scalar here, so only thenvalues and result are checked against source's
        // dimensions.
        if (!DvTools.areDimensionsEqual(source, thenvalues)) {
            throw new IllegalArgumentException("source and thenvalues DV must have identic dimensions.");
        }
        if (!DvTools.areDimensionsEqual(source, result)) {
            throw new IllegalArgumentException("source and result DV must have identic dimensions.");
        }

        switch (source.Type) {

            // source DV unsigned bytes
            case DV.TYPE_BYTE_GRAY:
                // A byte source accepts byte, short or int thenvalues, and in each case the result
                // must have the same type as thenvalues.
                switch (thenvalues.Type) {
                    // thenvalues unsigned bytes
                    case DV.TYPE_BYTE_GRAY:

                        if (result.Type != DV.TYPE_BYTE_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }
                        for (int c = 0; c < source.Channel; c++) {
                            // The cast keeps the low 8 bits of elsevalues. So 255 becomes byte -1,
                            // whose unsigned reading is 255 again, while 256 becomes 0.
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferByte(c),
                                    operation,
                                    comparison,
                                    thenvalues.getDataBufferByte(c),
                                    (byte) elsevalues,
                                    result.getDataBufferByte(c));
                        }
                        break;
                    case DV.TYPE_SHORT_GRAY:

                        if (result.Type != DV.TYPE_SHORT_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }
                        for (int c = 0; c < source.Channel; c++) {
                            // The cast to short keeps the low 16 bits, so 65535 becomes -1, which
                            // reads back unsigned as 65535.
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferByte(c),
                                    operation,
                                    comparison,
                                    thenvalues.getDataBufferShort(c),
                                    (short) elsevalues,
                                    result.getDataBufferShort(c));
                        }
                        break;
                    case DV.TYPE_INT_GRAY:
                        if (result.Type != DV.TYPE_INT_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }

                        for (int c = 0; c < source.Channel; c++) {
                            // Int thenvalues take elsevalues without narrowing, and the result
                            // must be int.
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferByte(c),
                                    operation,
                                    comparison,
                                    thenvalues.getDataBufferInt(c),
                                    elsevalues,
                                    result.getDataBufferInt(c));
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                break;

            // source DV unsigned short
            case DV.TYPE_SHORT_GRAY:
                // Short sources accept only short thenvalues and a short result.
                switch (thenvalues.Type) {
                    case DV.TYPE_SHORT_GRAY:
                        if (result.Type != DV.TYPE_SHORT_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }

                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferShort(c),
                                    operation,
                                    comparison,
                                    thenvalues.getDataBufferShort(c),
                                    (short) elsevalues,
                                    result.getDataBufferShort(c));
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                break;

            // source DV int
            case DV.TYPE_INT_GRAY:
                // Int sources accept only int thenvalues and an int result, and use the signed
                // comparator.
                switch (thenvalues.Type) {
                    case DV.TYPE_INT_GRAY:
                        if (result.Type != DV.TYPE_INT_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.Compare(
                                    source.getDataBufferInt(c),
                                    operation,
                                    comparison,
                                    thenvalues.getDataBufferInt(c),
                                    elsevalues,
                                    result.getDataBufferInt(c));
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));

                }
                break;

            // Float, double and any other source types have no branch in this overload.
            default:
                throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));

        }
    }

    /**
     * Compare with thenElse are DV, and elseValue a value to a new buffer.
     * result = if (source op comparison) ? thenvalues : elsevalues;
     *
     * @param source
     * @param operation
     * @param comparison
     * @param thenvalues
     * @param elsevalues
     */
    public static DV Compare(final DV source, final String operation, final DV comparison, final DV thenvalues, final int elsevalues) {
        DV result;
        // The result type is selected exactly as in the int-comparison allocator above. With int
        // thenvalues, max starts at Integer.MAX_VALUE, which elsevalues can never exceed, so the
        // result is always int.
        int max = 0;
        switch (thenvalues.Type) {
            case DV.TYPE_BYTE_GRAY:
                max = 255;
                break;
            case DV.TYPE_SHORT_GRAY:
                max = 65535;
                break;
            case DV.TYPE_INT_GRAY:
                max = Integer.MAX_VALUE;
                break;
            default:
                throw new IllegalArgumentException("Cannot not generate result DV, thenvalues type not supported (yet).");
        }
        if (max < elsevalues) {
            max = elsevalues;
        }
        switch (max) {
            case 255:
                result = new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, DV.TYPE_BYTE_GRAY);
                break;
            case 65535:
                result = new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, DV.TYPE_SHORT_GRAY);
                break;
            case Integer.MAX_VALUE:
                result = new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, DV.TYPE_INT_GRAY);
                break;
            default:
                throw new IllegalArgumentException("Cannot generate result DV, thenvalues type or ElseValues not supported (yet).");
        }

        // For example, a byte source with byte comparison and byte thenvalues, and else at most
        // 255, allocates a byte result, which the checks below then accept.
        Compare(source, operation, comparison, thenvalues, elsevalues, result);
        return result;
    }

    /**
     * Compare with another DV to an existing buffer, elsevalues being a
     * value. result = if (source op comparison) ? thenvalues : elsevalues;
     *
     * @param source
     * @param operation
     * @param comparison
     * @param thenvalues
     * @param elsevalues
     * @param result
     */
    public static void Compare(final DV source, final String operation, final DV comparison, final DV thenvalues, final int elsevalues, final DV result) {

        // Here comparison is a DV, so it is checked against source's dimensions along with
        // thenvalues and result.
        if (!DvTools.areDimensionsEqual(source, comparison)) {
            throw new IllegalArgumentException("source and comparison DV must have identic dimensions.");
        }
        if (!DvTools.areDimensionsEqual(source, thenvalues)) {
            throw new IllegalArgumentException("source and thenvalues DV must have identic dimensions.");
        }
        if (!DvTools.areDimensionsEqual(source, result)) {
            throw new IllegalArgumentException("source and result DV must have identic dimensions.");
        }

        // Byte and short sources need a comparison and thenvalues of their own type. An int source
        // instead pairs with either a byte or an int comparison.
        switch (source.Type) {

            // ------------------------------------------------    
            case DV.TYPE_BYTE_GRAY:
                // Byte sources need a byte comparison, and then only byte thenvalues and a byte
                // result are accepted.
                if (comparison.Type != DV.TYPE_BYTE_GRAY) {
                    throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                switch (thenvalues.Type) {
                    case DV.TYPE_BYTE_GRAY:
                        if (result.Type != DV.TYPE_BYTE_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }
                        for (int c = 0; c < source.Channel; c++) {
                            // elsevalues is narrowed to its low 8 bits, so 255 is passed as byte
                            // -1 and is read back unsigned.
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferByte(c),
                                    operation,
                                    comparison.getDataBufferByte(c),
                                    thenvalues.getDataBufferByte(c),
                                    (byte) elsevalues,
                                    result.getDataBufferByte(c));
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                break;

            // ------------------------------------------------    
            case DV.TYPE_SHORT_GRAY:

                // Short sources need a short comparison, and then only short thenvalues and a
                // short result.
                if (comparison.Type != DV.TYPE_SHORT_GRAY) {
                    throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                switch (thenvalues.Type) {
                    // thenvalues unsigned short
                    case DV.TYPE_SHORT_GRAY:
                        if (result.Type != DV.TYPE_SHORT_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferShort(c),
                                    operation,
                                    comparison.getDataBufferShort(c),
                                    thenvalues.getDataBufferShort(c),
                                    (short) elsevalues,
                                    result.getDataBufferShort(c));
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                break;

            // ------------------------------------------------
            case DV.TYPE_INT_GRAY:

                // Int sources dispatch on comparison type instead, and in either case they require
                // int thenvalues and an int result.
                switch (comparison.Type) {
                    // comparison unsigned bytes
                    case DV.TYPE_BYTE_GRAY:
                        if (thenvalues.Type != DV.TYPE_INT_GRAY || result.Type != DV.TYPE_INT_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }

                        for (int c = 0; c < source.Channel; c++) {
                            // The int source compared against a byte comparison buffer uses the
                            // unsigned comparator, the only int-source path in this overload that
                            // does.
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferInt(c),
                                    operation,
                                    comparison.getDataBufferByte(c),
                                    thenvalues.getDataBufferInt(c),
                                    elsevalues,
                                    result.getDataBufferInt(c));
                        }
                        break;

                    // comparison  int                    
                    case DV.TYPE_INT_GRAY:
                        if (thenvalues.Type != DV.TYPE_INT_GRAY || result.Type != DV.TYPE_INT_GRAY) {
                            throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                        }
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.Compare(
                                    source.getDataBufferInt(c),
                                    operation,
                                    comparison.getDataBufferInt(c),
                                    thenvalues.getDataBufferInt(c),
                                    elsevalues,
                                    result.getDataBufferInt(c));
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
                }
                break;

            // Float, double and other source types are rejected by this overload.
            default:
                throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));

        }
    }

    /**
     * Compare with a value to a new buffer. result = if (source op
     * comparison) ? thenvalue : elsevalue;
     *
     * @param source
     * @param operation
     * @param comparison
     * @param thenvalues
     * @param elsevalues
     * @return
     */
    public static DV Compare(final DV source, final String operation, final int comparison, final int thenvalues, final int elsevalues) {
        DV result;
        // Both branch values are plain ints here, so the type is picked from the larger of the two
        // values alone, with no buffer type as a floor.
        int max = thenvalues;
        if (max < elsevalues) {
            max = elsevalues;
        }
        // Only exactly 255, or exactly 65535 with a non-int source, selects a narrower type, and
        // every other case gives a 32-bit result. For example, then 1 and else 0 gives max 1 and therefore an int result,
        // while then 255 and else 0 gives a byte result.
        switch (max) {
            case 255:
                result = new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, DV.TYPE_BYTE_GRAY);
                break;
            case 65535:
                // An int source has no short-result branch in the filling overload below, so 65535
                // yields an int result for it.
                result = new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, source.Type == DV.TYPE_INT_GRAY ? DV.TYPE_INT_GRAY : DV.TYPE_SHORT_GRAY);
                break;
            default:
                result = new DV(source.SizeX, source.SizeY, source.SizeZ, source.Channel, DV.TYPE_INT_GRAY);
                break;
        }

        // The filling overload narrows then and else to the result's element type. A byte or short
        // source given the default int result is handled by its int branch.
        Compare(source, operation, comparison, thenvalues, elsevalues, result);
        return result;
    }

    /**
     * Compare a DV with a value to an existing buffer. result = if (source op
     * comparison) ? thenvalue : elsevalue;
     *
     * @param source
     * @param operation
     * @param comparison
     * @param thenvalue
     * @param elsevalue
     * @param result
     */
    public static void Compare(final DV source, final String operation, final int comparison, final int thenvalue, final int elsevalue, final DV result) {
        // Every other operand is a scalar, so only the result's dimensions need to match source.
        if (!DvTools.areDimensionsEqual(source, result)) {
            throw new IllegalArgumentException("source and result DV must have identic dimensions.");
        }

        // if datas to write are byte-fixed, convert them it byte precision
        switch (source.Type) {

            // ------------------------------------------------    
            case DV.TYPE_BYTE_GRAY:
                // Byte sources accept byte, short or int results. The then and else values are
                // cast to the result's element type: 255 becomes byte -1 and 65535 becomes short
                // -1, both reading back unsigned as the original, while 256 into a byte result
                // becomes 0.
                switch (result.Type) {
                    case DV.TYPE_BYTE_GRAY:
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferByte(c),
                                    operation,
                                    comparison,
                                    (byte) thenvalue,
                                    (byte) elsevalue,
                                    result.getDataBufferByte(c));
                        }
                        break;

                    case DV.TYPE_SHORT_GRAY:
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferByte(c),
                                    operation,
                                    comparison,
                                    (short) thenvalue,
                                    (short) elsevalue,
                                    result.getDataBufferShort(c));
                        }
                        break;

                    case DV.TYPE_INT_GRAY:
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferByte(c),
                                    operation,
                                    comparison,
                                    thenvalue,
                                    elsevalue,
                                    result.getDataBufferInt(c));
                        }
                        break;

                    default:
                        throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalue, elsevalue, result));

                }
                break;

            // ------------------------------------------------    
            case DV.TYPE_SHORT_GRAY:
                // Short sources accept the same three result types, again through the unsigned
                // comparator with the same narrowing casts.
                switch (result.Type) {
                    case DV.TYPE_BYTE_GRAY:
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferShort(c),
                                    operation,
                                    comparison,
                                    (byte) thenvalue,
                                    (byte) elsevalue,
                                    result.getDataBufferByte(c));
                        }
                        break;

                    case DV.TYPE_SHORT_GRAY:
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferShort(c),
                                    operation,
                                    comparison,
                                    (short) thenvalue,
                                    (short) elsevalue,
                                    result.getDataBufferShort(c));
                        }
                        break;

                    case DV.TYPE_INT_GRAY:
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.CompareUnsigned(
                                    source.getDataBufferShort(c),
                                    operation,
                                    comparison,
                                    thenvalue,
                                    elsevalue,
                                    result.getDataBufferInt(c));
                        }
                        break;

                    default:
                        throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalue, elsevalue, result));

                }
                break;

            // ------------------------------------------------
            case DV.TYPE_INT_GRAY:
                // Int sources have only byte and int result branches. These match what the
                // allocating overload gives them: exactly 255 gives byte, and every other value,
                // 65535 included, gives int.
                switch (result.Type) {
                    case DV.TYPE_BYTE_GRAY:
                        for (int c = 0; c < source.Channel; c++) {
                            // This is a signed comparison of int data with a byte result. The then
                            // and else values are cast to byte, so values above 127 are stored as
                            // negative bytes.
                            ArrayComparator.Compare(
                                    source.getDataBufferInt(c),
                                    operation,
                                    comparison,
                                    (byte) thenvalue,
                                    (byte) elsevalue,
                                    result.getDataBufferByte(c));
                        }
                        break;

                    case DV.TYPE_INT_GRAY:
                        for (int c = 0; c < source.Channel; c++) {
                            ArrayComparator.Compare(
                                    source.getDataBufferInt(c),
                                    operation,
                                    comparison,
                                    thenvalue,
                                    elsevalue,
                                    result.getDataBufferInt(c));
                        }
                        break;

                    default:
                        throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalue, elsevalue, result));

                }
                break;

            // Float, double and any other source types end here, since this overload has no branch
            // for them.
            default:
                throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalue, elsevalue, result));
        }
    }
}
