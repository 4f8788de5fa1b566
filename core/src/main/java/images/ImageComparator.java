/*
 * Routes comparison requests on images to typed array routines. Each request is built from a
 * source image, an operation string, and comparison, then and else operands, where each operand is
 * either an image or a scalar. Each public Compare first checks the shape of its arguments. It
 * then walks nested switches on the BufferedImage type, and for TYPE_CUSTOM images on the
 * DataBuffer data type, to find one supported mix of pixel storages. That branch takes the backing
 * arrays out of each raster and passes them, with the operation and scalars, to a matching
 * ArrayComparator method. Any mix not spelled out ends in an IllegalArgumentException whose text
 * comes from MessageError. Only the string constants are declared, so calls share no state.
 */
package images;

import arrays.ArrayComparator;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import utils.strings.StringToolsImageDV;

/**
 * The Compare overloads differ in which of comparison, then and else are images and which are
 * plain values; the last six write into a primitive array instead of a result image.
 */
public final class ImageComparator {
	/**
	 * These six strings are the operation values MessageError recognises; every Compare passes its
	 * operation on to ArrayComparator unchanged.
	 */
	public static final String EQUALS = "==";
	public static final String DIFFERENT = "!=";
	public static final String SUP = ">";
	public static final String SUPOREQUAL = ">=";
	public static final String INF = "<";
	public static final String INFOREQUAL = "<=";
	/**
	 * Builds the text for an unsupported-configuration exception and returns it, leaving the throw
	 * to the caller. The varargs must be the four operands that follow source and operation, in
	 * the order comparison, then, else, result. That is the order every Compare call in this class
	 * uses.
	 */
	private static String MessageError(BufferedImage source, String operation, Object ... objects){
		// Every call site passes exactly four operands, so any other count means the helper was
		// called the wrong way, and it refuses rather than build a misleading message.
		if(objects.length!=4){
			throw new IllegalArgumentException("Bug, must not occured:  objects.length != 4.");
		}
		// 13 is only a starting capacity; the builder grows as the appends below run past it.
		StringBuilder message = new StringBuilder(13);
		message.append("Configuration not supported: Compare(");
		// The source type name comes first, followed by a bare comma; the operator text that
		// follows supplies its own spaces.
		message.append(StringToolsImageDV.NameOfType(source.getType())).append(',');
		// Switching on a String compares with equals, so only these six exact texts are accepted;
		// a null operation throws NullPointerException here before the default branch is reached.
		switch(operation){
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
			// Because the caller throws whatever escapes from building its message, an unknown
			// operation reaches the user as this error instead of the unsupported-type text.
			default:
				throw new IllegalArgumentException("Unknown operation: " + operation);
		}
		// This adds the separator after the operator, giving text such as "Compare(X, == , "
		// before the operands.
		message.append(", ");
		// Each operand is written followed by ", ", so the loop always leaves a trailing ", " for
		// the two setCharAt calls below to replace.
		for(int i=0; i<objects.length; i++){
			if(objects[i] instanceof BufferedImage){
				message.append(StringToolsImageDV.NameOfType(((BufferedImage)objects[i]).getType()));
				// A TYPE_CUSTOM image says little by its type alone, so the data buffer type name
				// is added in parentheses, and the separator comes after it.
				if(((BufferedImage)objects[i]).getType() == BufferedImage.TYPE_CUSTOM){
					message.append(" (").append(StringToolsImageDV.NameOfDataBufferType((BufferedImage)objects[i])).append("), ");
				}else{
					message.append(", ");
				}
			}else if(objects[i] instanceof Integer){
				message.append("int, ");
			}else{
				// Anything else, such as a boxed Float or an array, ends here with the index of
				// the offending operand, so this throw replaces the configuration message.
				throw new IllegalArgumentException("Bug:  parameter " + (i) + " is not neither BufferedImage, neither Integer.");
			}
		}
		// The last operand left ", " behind; overwriting it gives ");". For example, a gray source
		// with >= and an int else operand reads Compare(S, >= , C, T, int, R); where S, C, T and R
		// are the type names.
		message.setCharAt(message.length()-2, ')');
		message.setCharAt(message.length()-1, ';');
		return message.toString();
	}
	/**
	 * Handles the case where comparison, then and else are all images. All five images must match
	 * source's dimensions. The supported storage mixes are listed branch by branch below, and each
	 * one maps to exactly one ArrayComparator call.
	 */
	public static void Compare(BufferedImage source, String operation, BufferedImage comparison, BufferedImage thenvalues, BufferedImage elsevalues, BufferedImage result){
		// Every size check runs before any type check, so a size mismatch is reported by operand
		// name even when the type mix is also unsupported.
		if(!ImageTools.areDimensionsEqual(source, comparison)){
			throw new IllegalArgumentException("source and comparison images must have identic dimensions.");
		}
		if(!ImageTools.areDimensionsEqual(source, thenvalues)){
			throw new IllegalArgumentException("source and thenvalues images must have identic dimensions.");
		}
		if(!ImageTools.areDimensionsEqual(source, elsevalues)){
			throw new IllegalArgumentException("source and elsevalues images must have identic dimensions.");
		}
		if(!ImageTools.areDimensionsEqual(source, result)){
			throw new IllegalArgumentException("source and result images must have identic dimensions.");
		}
		// Source's image type picks the first level; TYPE_CUSTOM needs a second level on the
		// buffer's data type, because its image type does not tell int, float or double storage
		// apart.
		switch(source.getType()){
			case BufferedImage.TYPE_CUSTOM:
				// Only the source buffer's data type is switched on here; the other operands are
				// tested inside each branch.
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						// An int source can be compared either with another int-backed custom
						// image or with a byte gray image.
						switch (comparison.getType()) {
							case BufferedImage.TYPE_CUSTOM:
								// The four data type tests guard the DataBufferInt casts below; if
								// one of them fails, the MessageError text is thrown instead of a
								// ClassCastException.
								if(comparison.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT
										&& thenvalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT
										&& elsevalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT
										&& result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT){
									// getData returns the raster's own backing array rather than a
									// copy, so anything the callee stores into result's array is
									// result's pixel data.
									ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
											operation,
											((DataBufferInt)comparison.getRaster().getDataBuffer()).getData(),
											((DataBufferInt)thenvalues.getRaster().getDataBuffer()).getData(),
											((DataBufferInt)elsevalues.getRaster().getDataBuffer()).getData(),
											((DataBufferInt)result.getRaster().getDataBuffer()).getData());
								}else{
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							// A gray comparison image pairs with int-backed then values but byte
							// gray else and result images, so three storages meet in one call.
							case BufferedImage.TYPE_BYTE_GRAY:
								// Comparison's type is already known from the switch, so only
								// then, else and result are checked here.
								if(thenvalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT
										&& elsevalues.getType() == BufferedImage.TYPE_BYTE_GRAY
										&& result.getType() == BufferedImage.TYPE_BYTE_GRAY){
									// DataBufferByte holds signed Java bytes, so a stored -56
									// stands for gray level 200; the Unsigned variant is the one
									// called once byte data joins the int source.
									ArrayComparator.CompareUnsigned(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
											operation,
											((DataBufferByte)comparison.getRaster().getDataBuffer()).getData(),
											((DataBufferInt)thenvalues.getRaster().getDataBuffer()).getData(),
											((DataBufferByte)elsevalues.getRaster().getDataBuffer()).getData(),
											((DataBufferByte)result.getRaster().getDataBuffer()).getData());
								}else{
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							// Any other comparison storage with an int source, for example
							// TYPE_INT_RGB, is rejected.
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					// For float storage only the buffer data types are tested, not the image
					// types, so any images whose buffers hold floats pass.
					case DataBuffer.TYPE_FLOAT:
						if(comparison.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT
								&& thenvalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT
								&& elsevalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT
								&& result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT){
							// All six arrays are float[], so this resolves to the float overload
							// of ArrayComparator.Compare.
							ArrayComparator.Compare(((DataBufferFloat)source.getRaster().getDataBuffer()).getData(),
									operation,
									((DataBufferFloat)comparison.getRaster().getDataBuffer()).getData(),
									((DataBufferFloat)thenvalues.getRaster().getDataBuffer()).getData(),
									((DataBufferFloat)elsevalues.getRaster().getDataBuffer()).getData(),
									((DataBufferFloat)result.getRaster().getDataBuffer()).getData());	
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					// Double storage follows the same all-or-nothing rule: all four other operands
					// must be double-backed.
					case DataBuffer.TYPE_DOUBLE:
						if(comparison.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE
							&& thenvalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE
							&& elsevalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE
							&& result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE){
							// This resolves to the double[] overload, with all arrays coming from
							// DataBufferDouble.
							ArrayComparator.Compare(((DataBufferDouble)source.getRaster().getDataBuffer()).getData(),
								operation, 
								((DataBufferDouble)comparison.getRaster().getDataBuffer()).getData(), 
								((DataBufferDouble)thenvalues.getRaster().getDataBuffer()).getData(), 
								((DataBufferDouble)elsevalues.getRaster().getDataBuffer()).getData(), 
								((DataBufferDouble)result.getRaster().getDataBuffer()).getData());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					// Custom images backed by bytes, shorts or any type other than int, float or
					// double are not handled.
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			// A byte gray source is matched with either a byte gray or a 16-bit gray comparison
			// image.
			case BufferedImage.TYPE_BYTE_GRAY:
				switch (comparison.getType()) {
					case BufferedImage.TYPE_BYTE_GRAY:
						// All four other images must be byte gray, so every array passed is
						// byte[].
						if(thenvalues.getType() == BufferedImage.TYPE_BYTE_GRAY
								&& elsevalues.getType() == BufferedImage.TYPE_BYTE_GRAY
								&& result.getType() == BufferedImage.TYPE_BYTE_GRAY){
							ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
									operation,
									((DataBufferByte)comparison.getRaster().getDataBuffer()).getData(),
									((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
									((DataBufferByte)elsevalues.getRaster().getDataBuffer()).getData(),
									((DataBufferByte)result.getRaster().getDataBuffer()).getData());	
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					// With a 16-bit gray comparison, then stays byte gray while else and result
					// must be 16-bit gray.
					case BufferedImage.TYPE_USHORT_GRAY:
						if(thenvalues.getType() == BufferedImage.TYPE_BYTE_GRAY
								&& elsevalues.getType() == BufferedImage.TYPE_USHORT_GRAY
								&& result.getType() == BufferedImage.TYPE_USHORT_GRAY){
							// Here the byte source and byte then array meet short comparison, else
							// and result arrays in one unsigned call.
							ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
									operation,
									((DataBufferUShort)comparison.getRaster().getDataBuffer()).getData(),
									((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
									((DataBufferUShort)elsevalues.getRaster().getDataBuffer()).getData(),
									((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			// A 16-bit gray source needs every other operand to be 16-bit gray as well; no mixed
			// storage is accepted.
			case BufferedImage.TYPE_USHORT_GRAY:
				if(comparison.getType() == BufferedImage.TYPE_USHORT_GRAY
						&& thenvalues.getType() == BufferedImage.TYPE_USHORT_GRAY
						&& elsevalues.getType() == BufferedImage.TYPE_USHORT_GRAY
						&& result.getType() == BufferedImage.TYPE_USHORT_GRAY){
					// DataBufferUShort keeps values in signed shorts, so a stored -1 stands for
					// level 65535; this is the all-short unsigned overload.
					ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
							operation,
							((DataBufferUShort)comparison.getRaster().getDataBuffer()).getData(),
							((DataBufferUShort)thenvalues.getRaster().getDataBuffer()).getData(),
							((DataBufferUShort)elsevalues.getRaster().getDataBuffer()).getData(),
							((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
				}else{
					throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			// A packed binary source is only supported with packed binary comparison, then, else
			// and result images.
			case BufferedImage.TYPE_BYTE_BINARY:
				if(comparison.getType() == BufferedImage.TYPE_BYTE_BINARY){
					// Written as a negated test that throws early, but the rule is the same as in
					// the other branches: all three remaining images must be TYPE_BYTE_BINARY.
					if(!(thenvalues.getType() == BufferedImage.TYPE_BYTE_BINARY)
							|| !(elsevalues.getType() == BufferedImage.TYPE_BYTE_BINARY)
							|| !(result.getType() == BufferedImage.TYPE_BYTE_BINARY)){
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
					}
					// TYPE_BYTE_BINARY packs several pixels into each byte, and each row is padded
					// to a whole byte; a 10-pixel row at one bit per pixel uses 2 bytes with 6
					// spare bits. The array length alone therefore does not give the layout, so
					// width and height are passed along.
					ArrayComparator.CompareBinaries(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
							operation,
							((DataBufferByte)comparison.getRaster().getDataBuffer()).getData(),
							((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
							((DataBufferByte)elsevalues.getRaster().getDataBuffer()).getData(),
							((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
							source.getWidth(), source.getHeight());
				}else{
					throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			// Source types outside the list, such as TYPE_INT_RGB or TYPE_3BYTE_BGR, are rejected.
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
		}	
	}
	/**
	 * Handles the case where the else operand is one int applied everywhere. Having no size, it
	 * needs no dimension check. Where the target storage is byte or short, the int is narrowed by
	 * a cast before the call; for int, binary and packed targets it is passed whole.
	 */
	public static void Compare(BufferedImage source, String operation, BufferedImage comparison, BufferedImage thenvalues, int elsevalues, BufferedImage result){
		// Only comparison, then and result are images here, so three size checks run before any
		// type is examined.
		if(!ImageTools.areDimensionsEqual(source, comparison)){
			throw new IllegalArgumentException("source and comparison images must have identic dimensions.");
		}
		if(!ImageTools.areDimensionsEqual(source, thenvalues)){
			throw new IllegalArgumentException("source and thenvalues images must have identic dimensions.");
		}
		if(!ImageTools.areDimensionsEqual(source, result)){
			throw new IllegalArgumentException("source and result images must have identic dimensions.");
		}
		// As in the all-image form, source's image type picks the first branch and TYPE_CUSTOM is
		// refined by buffer data type.
		switch(source.getType()){
			case BufferedImage.TYPE_CUSTOM:
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						switch (comparison.getType()) {
							case BufferedImage.TYPE_CUSTOM:
								// Comparison must be int-backed before its buffer is cast to
								// DataBufferInt in either branch below.
								if(comparison.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT){
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								// An int source with an int comparison accepts either int-backed
								// custom then values or a packed binary then image.
								switch (thenvalues.getType()) {
									case BufferedImage.TYPE_CUSTOM:
										// Result's image type is checked first so that its buffer
										// is only inspected when it is a custom image.
										if(result.getType() != BufferedImage.TYPE_CUSTOM){
											throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
										}
										switch (thenvalues.getRaster().getDataBuffer().getDataType()) {
											case DataBuffer.TYPE_INT:
												if(result.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT){
													throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
												}
												// All three arrays are int[] and the else value
												// needs no narrowing.
												ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
														operation,
														((DataBufferInt)comparison.getRaster().getDataBuffer()).getData(),
														((DataBufferInt)thenvalues.getRaster().getDataBuffer()).getData(),
														elsevalues,
														((DataBufferInt)result.getRaster().getDataBuffer()).getData());		
												break;
											default:
												throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
										}
										break;
									// A binary then image requires a binary result; the int source
									// and comparison keep one element per pixel while then and
									// result are packed.
									case BufferedImage.TYPE_BYTE_BINARY:
										if(result.getType() != BufferedImage.TYPE_BYTE_BINARY){
											throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
										}
										// Width and height are passed because then and result pack
										// several pixels per byte, while the int source and
										// comparison do not.
										ArrayComparator.CompareBinary(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
											operation,
											((DataBufferInt)comparison.getRaster().getDataBuffer()).getData(),
											((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
											elsevalues,
											((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
											source.getWidth(), source.getHeight());
										break;
									default:
										throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							// For a gray comparison, then's and result's buffers must hold ints;
							// only their data types are tested, not their image types.
							case BufferedImage.TYPE_BYTE_GRAY:
								if(thenvalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT
										&& result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT){
									// Source and then are int[], comparison is byte[] and result
									// is int[], so the unsigned variant covers the byte comparison
									// data.
									ArrayComparator.CompareUnsigned(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
											operation,
											((DataBufferByte)comparison.getRaster().getDataBuffer()).getData(),
											((DataBufferInt)thenvalues.getRaster().getDataBuffer()).getData(),
											elsevalues,
											((DataBufferInt)result.getRaster().getDataBuffer()).getData());
								}else{
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					// Only int custom sources are supported in this overload; float and double
					// custom sources are rejected.
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				// A byte gray source is only paired with a byte gray comparison in this overload.
				if(comparison.getType() != BufferedImage.TYPE_BYTE_GRAY){
					throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				// The then image decides both the result type and how the else value is passed.
				switch (thenvalues.getType()) {
					case BufferedImage.TYPE_BYTE_GRAY:
						if(result.getType() != BufferedImage.TYPE_BYTE_GRAY){
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						// The cast keeps the low 8 bits: 200 becomes -56, which is the same bit
						// pattern as unsigned 200, and 300 becomes 44, since 300 - 256 = 44.
						ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
								operation,
								((DataBufferByte)comparison.getRaster().getDataBuffer()).getData(),
								((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
								(byte)elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData());
						break;
					case BufferedImage.TYPE_BYTE_BINARY:
						if(result.getType() != BufferedImage.TYPE_BYTE_BINARY){
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						// Binary then and result images are packed, so the else value is passed
						// whole as an int along with width and height.
						ArrayComparator.CompareUnsignedBinaries(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
								operation,
								((DataBufferByte)comparison.getRaster().getDataBuffer()).getData(),
								((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
								elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
								source.getWidth(), source.getHeight());
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				// A 16-bit gray source needs a 16-bit gray comparison; the then image then picks
				// the output storage.
				if(comparison.getType() != BufferedImage.TYPE_USHORT_GRAY){
					throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				switch (thenvalues.getType()) {
					case BufferedImage.TYPE_BYTE_GRAY:
						if(result.getType() != BufferedImage.TYPE_BYTE_GRAY){
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						// The else value is narrowed to a byte to match the byte gray then and
						// result arrays, while the comparison data stays short.
						ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
								operation,
								((DataBufferUShort)comparison.getRaster().getDataBuffer()).getData(),
								((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
								(byte)elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData());
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						if(result.getType() != BufferedImage.TYPE_USHORT_GRAY){
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						// The cast keeps the low 16 bits: 70000 becomes 4464, since 70000 - 65536
						// = 4464, and 65535 becomes -1, the same bits as unsigned 65535.
						ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
								operation,
								((DataBufferUShort)comparison.getRaster().getDataBuffer()).getData(),
								((DataBufferUShort)thenvalues.getRaster().getDataBuffer()).getData(),
								(short)elsevalues,
								((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
						break;
					case BufferedImage.TYPE_BYTE_BINARY:
						if(result.getType() != BufferedImage.TYPE_BYTE_BINARY){
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						// This is the packed-binary form for a short source; the int else value
						// and the image size go through unchanged.
						ArrayComparator.CompareUnsignedBinaries(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
								operation,
								((DataBufferUShort)comparison.getRaster().getDataBuffer()).getData(),
								((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
								elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
								source.getWidth(), source.getHeight());
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			// Sources other than int custom, byte gray or 16-bit gray are rejected in this
			// overload.
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
		}	
	}
	/**
	 * Handles the case where then and else are both ints. Comparison and result are images, and
	 * result's type chooses between a narrowed gray output and a packed binary output. Only byte
	 * gray and 16-bit gray sources are supported.
	 */
	public static void Compare(BufferedImage source, String operation, BufferedImage comparison, int thenvalues, int elsevalues, BufferedImage result){
		// The then and else values have no size, so only comparison and result are checked against
		// source.
		if(!ImageTools.areDimensionsEqual(source, comparison)){
			throw new IllegalArgumentException("source and comparison images must have identic dimensions.");
		}
		if(!ImageTools.areDimensionsEqual(source, result)){
			throw new IllegalArgumentException("source and result images must have identic dimensions.");
		}
		switch(source.getType()){
			// A byte gray source may be compared against a byte gray or a 16-bit gray comparison
			// image.
			case BufferedImage.TYPE_BYTE_GRAY:
				switch (comparison.getType()) {
					case BufferedImage.TYPE_BYTE_GRAY:
						// With both inputs byte gray, the result may be byte gray, where both
						// values are narrowed to bytes, or packed binary, where they are passed
						// whole.
						switch (result.getType()) {
							case BufferedImage.TYPE_BYTE_GRAY:
								// Both values are cast to byte, so 256 becomes 0 and 255 becomes
								// -1, the same bits as unsigned 255.
								ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
										operation,
										((DataBufferByte)comparison.getRaster().getDataBuffer()).getData(),
										(byte)thenvalues,
										(byte)elsevalues,
										((DataBufferByte)result.getRaster().getDataBuffer()).getData());
								break;
							case BufferedImage.TYPE_BYTE_BINARY:
								// For a packed binary result, the then and else ints are passed
								// unchanged with width and height so the callee can address packed
								// pixels.
								ArrayComparator.CompareUnsignedBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
									operation,
									((DataBufferByte)comparison.getRaster().getDataBuffer()).getData(),
									thenvalues,
									elsevalues,
									((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
									source.getWidth(), source.getHeight());
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						// A 16-bit comparison allows a byte gray, 16-bit gray or packed binary
						// result; the casts follow the result's storage.
						switch (result.getType()) {
							case BufferedImage.TYPE_BYTE_GRAY:
								ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
										operation,
										((DataBufferUShort)comparison.getRaster().getDataBuffer()).getData(),
										(byte)thenvalues,
										(byte)elsevalues,
										((DataBufferByte)result.getRaster().getDataBuffer()).getData());
								break;
							case BufferedImage.TYPE_USHORT_GRAY:
								// The values are narrowed to shorts here because the result is
								// 16-bit, even though the source is byte-backed.
								ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
										operation,
										((DataBufferUShort)comparison.getRaster().getDataBuffer()).getData(),
										(short)thenvalues,
										(short)elsevalues,
										((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
								break;
							case BufferedImage.TYPE_BYTE_BINARY:
								// The byte source and short comparison feed a packed binary
								// result, again with the image size.
								ArrayComparator.CompareUnsignedBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
										operation,
										((DataBufferUShort)comparison.getRaster().getDataBuffer()).getData(),
										thenvalues,
										elsevalues,
										((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
										source.getWidth(), source.getHeight());
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				// A 16-bit gray source is only paired with a 16-bit gray comparison, and then only
				// a 16-bit gray or packed binary result is accepted; a byte gray result falls to
				// the default.
				if(comparison.getType() == BufferedImage.TYPE_USHORT_GRAY){
					switch (result.getType()) {
						case BufferedImage.TYPE_USHORT_GRAY:
							// Both ints are narrowed to shorts to fit the 16-bit result array.
							ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
									operation,
									((DataBufferUShort)comparison.getRaster().getDataBuffer()).getData(),
									(short)thenvalues,
									(short)elsevalues,
									((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
							break;
						case BufferedImage.TYPE_BYTE_BINARY:
							// Both ints are passed whole because the result is packed binary.
							ArrayComparator.CompareUnsignedBinary(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
								operation,
								((DataBufferUShort)comparison.getRaster().getDataBuffer()).getData(),
								thenvalues,
								elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
								source.getWidth(), source.getHeight());
							break;
						default:
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
					}
				}else{
					throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			// TYPE_CUSTOM and binary sources are not handled by this overload.
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
		}	
	}
	/**
	 * Handles the case where the comparison is one int and then, else and result are images. Byte
	 * gray, 16-bit gray and packed binary sources are supported. The comparison value is passed
	 * through without narrowing on every path.
	 */
	public static void Compare(BufferedImage source, String operation, int comparison, BufferedImage thenvalues, BufferedImage elsevalues, BufferedImage result){
		// Comparison is a plain value, so only then, else and result are checked against source.
		if(!ImageTools.areDimensionsEqual(source, thenvalues)){
			throw new IllegalArgumentException("source and thenvalues images must have identic dimensions.");
		}
		if(!ImageTools.areDimensionsEqual(source, elsevalues)){
			throw new IllegalArgumentException("source and elsevalues images must have identic dimensions.");
		}
		if(!ImageTools.areDimensionsEqual(source, result)){
			throw new IllegalArgumentException("source and result images must have identic dimensions.");
		}
		switch(source.getType()){
			// A byte gray source supports only one mix: then, else and result all byte gray.
			case BufferedImage.TYPE_BYTE_GRAY:
				switch (thenvalues.getType()) {
					case BufferedImage.TYPE_BYTE_GRAY:
						switch (elsevalues.getType()) {
							case BufferedImage.TYPE_BYTE_GRAY:
								if(result.getType() == BufferedImage.TYPE_BYTE_GRAY){
									ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
											operation,
											comparison,
											((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
											((DataBufferByte)elsevalues.getRaster().getDataBuffer()).getData(),
											((DataBufferByte)result.getRaster().getDataBuffer()).getData());
								}else{
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
				
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				
				break;
			// A 16-bit gray source accepts int-backed custom, byte gray or 16-bit gray then
			// images, and else and result must follow then's storage.
			case BufferedImage.TYPE_USHORT_GRAY:
				switch(thenvalues.getType()){
					case BufferedImage.TYPE_CUSTOM:
						// For custom then images, else and result are checked only by buffer data
						// type before their DataBufferInt casts.
						if(thenvalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT){
							if(elsevalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT
									&& result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT){
								// The short source meets int then, else and result arrays in this
								// call.
								ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
										operation,
										comparison,
										((DataBufferInt)thenvalues.getRaster().getDataBuffer()).getData(),
										((DataBufferInt)elsevalues.getRaster().getDataBuffer()).getData(),
										((DataBufferInt)result.getRaster().getDataBuffer()).getData());
							}else{
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
							}
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_BYTE_GRAY:
						// Byte gray then values require byte gray else and result images.
						if(elsevalues.getType() == BufferedImage.TYPE_BYTE_GRAY
								&& result.getType() == BufferedImage.TYPE_BYTE_GRAY){
							ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
									((DataBufferByte)elsevalues.getRaster().getDataBuffer()).getData(),
									((DataBufferByte)result.getRaster().getDataBuffer()).getData());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						// 16-bit then values require 16-bit else and result images.
						if(elsevalues.getType() == BufferedImage.TYPE_USHORT_GRAY
								&& result.getType() == BufferedImage.TYPE_USHORT_GRAY){
							ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferUShort)thenvalues.getRaster().getDataBuffer()).getData(),
									((DataBufferUShort)elsevalues.getRaster().getDataBuffer()).getData(),
									((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			// A packed binary source uses the Binary variants with width and height, since its
			// bytes hold several pixels each.
			case BufferedImage.TYPE_BYTE_BINARY:
				switch (thenvalues.getType()) {
					case BufferedImage.TYPE_BYTE_GRAY:
						// With byte gray then values, else picks the result storage: byte gray for
						// byte gray, or 16-bit for 16-bit.
						switch (elsevalues.getType()) {
							case BufferedImage.TYPE_BYTE_GRAY:
								if(result.getType() == BufferedImage.TYPE_BYTE_GRAY){
									ArrayComparator.CompareBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
											operation,
											comparison,
											((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
											((DataBufferByte)elsevalues.getRaster().getDataBuffer()).getData(),
											((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
											source.getWidth(), source.getHeight());
								}else{
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							case BufferedImage.TYPE_USHORT_GRAY:
								if(result.getType() == BufferedImage.TYPE_USHORT_GRAY){
									// This mixes a byte then array with short else and result
									// arrays; the result storage follows else, not then.
									ArrayComparator.CompareBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
											operation,
											comparison,
											((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
											((DataBufferUShort)elsevalues.getRaster().getDataBuffer()).getData(),
											((DataBufferUShort)result.getRaster().getDataBuffer()).getData(),
											source.getWidth(), source.getHeight());
								}else{
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						// 16-bit then values need 16-bit else and result images.
						if(elsevalues.getType() == BufferedImage.TYPE_USHORT_GRAY
								&& result.getType() == BufferedImage.TYPE_USHORT_GRAY){
							ArrayComparator.CompareBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferUShort)thenvalues.getRaster().getDataBuffer()).getData(),
									((DataBufferUShort)elsevalues.getRaster().getDataBuffer()).getData(),
									((DataBufferUShort)result.getRaster().getDataBuffer()).getData(),
									source.getWidth(), source.getHeight());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_BYTE_BINARY:
						// When then, else and result are all packed binary, CompareBinaries is the
						// callee, as in the all-image overload.
						if(elsevalues.getType() == BufferedImage.TYPE_BYTE_BINARY
							&& result.getType() == BufferedImage.TYPE_BYTE_BINARY){
							ArrayComparator.CompareBinaries(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
									((DataBufferByte)elsevalues.getRaster().getDataBuffer()).getData(),
									((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
									source.getWidth(), source.getHeight());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			// TYPE_CUSTOM sources are not supported when the comparison is an int.
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
		}
	}
	/**
	 * Handles the case where comparison and else are ints and then and result are images. Then's
	 * storage mostly fixes the result's storage, and the else value is narrowed to byte or short
	 * whenever the result array is byte or short.
	 */
	public static void Compare(BufferedImage source, String operation, int comparison, BufferedImage thenvalues, int elsevalues, BufferedImage result){
		// Only then and result carry sizes, so those two are checked against source.
		if(!ImageTools.areDimensionsEqual(source, thenvalues)){
			throw new IllegalArgumentException("source and thenvalues images must have identic dimensions.");
		}
		if(!ImageTools.areDimensionsEqual(source, result)){
			throw new IllegalArgumentException("source and result images must have identic dimensions.");
		}
		switch(source.getType()){
			case BufferedImage.TYPE_CUSTOM:
				// Int and double custom sources are handled; any other custom data type is
				// rejected.
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						switch (thenvalues.getType()) {
							case BufferedImage.TYPE_CUSTOM:
								// An int-backed custom then image requires an int-backed result
								// and keeps the else value as an int.
								switch (thenvalues.getRaster().getDataBuffer().getDataType()) {
									case DataBuffer.TYPE_INT:
										if(result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT){
											ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
													operation,
													comparison,
													((DataBufferInt)thenvalues.getRaster().getDataBuffer()).getData(),
													elsevalues,
													((DataBufferInt)result.getRaster().getDataBuffer()).getData());		
										}else{
											throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
										}
										break;
									default:
										throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							case BufferedImage.TYPE_BYTE_GRAY:
								if(result.getType() == BufferedImage.TYPE_BYTE_GRAY){
									// With an int source, a byte gray then image and result use
									// plain Compare rather than CompareUnsigned, and else is cast
									// to byte, so 200 becomes -56.
									ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
											operation,
											comparison,
											((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
											(byte)elsevalues,
											((DataBufferByte)result.getRaster().getDataBuffer()).getData());
								}else{
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							case BufferedImage.TYPE_USHORT_GRAY:
								if(result.getType() == BufferedImage.TYPE_USHORT_GRAY){
									// The short then and result arrays take the else value cast to
									// short, so 70000 becomes 4464.
									ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
											operation,
											comparison,
											((DataBufferUShort)thenvalues.getRaster().getDataBuffer()).getData(),
											(short)elsevalues,
											((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
								}else{
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case DataBuffer.TYPE_DOUBLE:
						// For a double source, only then's and result's buffer data types are
						// tested; the int comparison and else values go into a call on double
						// arrays.
						if(thenvalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE
								&& result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE){
							ArrayComparator.Compare(((DataBufferDouble)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferDouble)thenvalues.getRaster().getDataBuffer()).getData(),
									elsevalues,
									((DataBufferDouble)result.getRaster().getDataBuffer()).getData());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				// A byte gray source allows five kinds of then image, each with its own required
				// result type.
				switch (thenvalues.getType()) {
					case BufferedImage.TYPE_CUSTOM:
						switch (thenvalues.getRaster().getDataBuffer().getDataType()) {
							case DataBuffer.TYPE_INT:
								// Result must be a custom image here; then's data type was already
								// matched by the enclosing case before its int cast.
								if(result.getType() == BufferedImage.TYPE_CUSTOM
										&& thenvalues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT){
									ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
											operation,
											comparison,
											((DataBufferInt)thenvalues.getRaster().getDataBuffer()).getData(),
											elsevalues,
											((DataBufferInt)result.getRaster().getDataBuffer()).getData());
								}else{
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_3BYTE_BGR:
						// TYPE_3BYTE_BGR stores three interleaved bytes per pixel, so then and
						// result hold three entries for each source entry; the trailing 3 is
						// passed alongside.
						if(result.getType() == BufferedImage.TYPE_3BYTE_BGR){
							ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
									(byte)elsevalues,
									((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
									3);
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_BYTE_GRAY:
						// With byte gray then values, the result may be an int-backed custom
						// image, where else stays an int, or byte gray, where else is cast to
						// byte.
						switch (result.getType()) {
							case BufferedImage.TYPE_CUSTOM:
								switch (result.getRaster().getDataBuffer().getDataType()) {
									case DataBuffer.TYPE_INT:
										// A byte then array feeds an int result, so the else value
										// is passed without narrowing.
										ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
												operation,
												comparison,
												((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
												elsevalues,
												((DataBufferInt)result.getRaster().getDataBuffer()).getData());
										break;
									default:
										throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							case BufferedImage.TYPE_BYTE_GRAY:
								ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
										operation,
										comparison,
										((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
										(byte)elsevalues,
										((DataBufferByte)result.getRaster().getDataBuffer()).getData());
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						if(result.getType() == BufferedImage.TYPE_USHORT_GRAY){
							// 16-bit then and result arrays take the else value cast to short.
							ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferUShort)thenvalues.getRaster().getDataBuffer()).getData(),
									(short)elsevalues,
									((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_BYTE_BINARY:
						if(result.getType() == BufferedImage.TYPE_BYTE_BINARY){
							// Packed binary then and result images need width and height, and the
							// else value is passed whole.
							ArrayComparator.CompareUnsignedBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
									elsevalues,
									((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
									source.getWidth(), source.getHeight());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				// A 16-bit gray source accepts int-backed custom, byte gray or 16-bit gray then
				// images, each with a result of the same storage.
				switch (thenvalues.getType()) {
					case BufferedImage.TYPE_CUSTOM:
						switch (thenvalues.getRaster().getDataBuffer().getDataType()) {
							case DataBuffer.TYPE_INT:
								// Only result's buffer data type is tested before the int cast;
								// its image type is not.
								if(result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT){
									ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
											operation,
											comparison,
											((DataBufferInt)thenvalues.getRaster().getDataBuffer()).getData(),
											elsevalues,
											((DataBufferInt)result.getRaster().getDataBuffer()).getData());
								}else{
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_BYTE_GRAY:
						if(result.getType() == BufferedImage.TYPE_BYTE_GRAY){
							// The byte gray then and result arrays take the else value cast to
							// byte.
							ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
									(byte)elsevalues,
									((DataBufferByte)result.getRaster().getDataBuffer()).getData());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						if(result.getType() == BufferedImage.TYPE_USHORT_GRAY){
							// The 16-bit then and result arrays take the else value cast to short.
							ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferUShort)thenvalues.getRaster().getDataBuffer()).getData(),
									(short)elsevalues,
									((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				// A packed binary source accepts byte gray or 16-bit gray then images; the else
				// int is passed whole to CompareBinary along with the image size.
				switch (thenvalues.getType()) {
					case BufferedImage.TYPE_BYTE_GRAY:
						if(result.getType() == BufferedImage.TYPE_BYTE_GRAY){
							ArrayComparator.CompareBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferByte)thenvalues.getRaster().getDataBuffer()).getData(),
									elsevalues,
									((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
									source.getWidth(), source.getHeight());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						if(result.getType() == BufferedImage.TYPE_USHORT_GRAY){
							ArrayComparator.CompareBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
									operation,
									comparison,
									((DataBufferUShort)thenvalues.getRaster().getDataBuffer()).getData(),
									elsevalues,
									((DataBufferUShort)result.getRaster().getDataBuffer()).getData(),
									source.getWidth(), source.getHeight());
						}else{
							throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			// Sources of any other type, including TYPE_3BYTE_BGR, are rejected in this overload.
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));	
		}
	}
	/**
	 * Handles the case where comparison, then and else are all ints, so result is the only other
	 * image. Result's storage decides both the callee and whether then and else are narrowed to
	 * byte or short.
	 */
	public static void Compare(BufferedImage source, String operation, int comparison, int thenvalues, int elsevalues, BufferedImage result){
		// Only result has a size to check against source.
		if(!ImageTools.areDimensionsEqual(source, result)){
			throw new IllegalArgumentException("source and result images must have identic dimensions.");
		}
		switch(source.getType()){
			case BufferedImage.TYPE_CUSTOM:
				// For a custom source, the result type is switched on first and the source's
				// buffer data type second.
				switch (result.getType()) {
					case BufferedImage.TYPE_CUSTOM:
						switch (source.getRaster().getDataBuffer().getDataType()) {
							case DataBuffer.TYPE_INT:
								// Both buffers must hold ints before their DataBufferInt casts
								// below.
								if(result.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT){
									throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
								}
								ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
										operation,
										comparison,
										thenvalues,
										elsevalues,
										((DataBufferInt)result.getRaster().getDataBuffer()).getData());
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_BYTE_GRAY:
						switch (source.getRaster().getDataBuffer().getDataType()) {
							case DataBuffer.TYPE_INT:
								// An int source writing a byte gray result has both values cast to
								// byte, so 255 becomes -1 and 256 becomes 0.
								ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
										operation,
										comparison,
										(byte)thenvalues,
										(byte)elsevalues,
										((DataBufferByte)result.getRaster().getDataBuffer()).getData());
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_BYTE_BINARY:
						// For a packed binary result, the source buffer is read as int data and
						// the values pass whole, with width and height for the packed layout.
						ArrayComparator.CompareBinary(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalues,
								elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
								source.getWidth(), source.getHeight());
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				// A byte gray source can write into four result storages: int custom, byte gray,
				// 16-bit gray or packed binary.
				switch (result.getType()) {
					case BufferedImage.TYPE_CUSTOM:
						// Only an int-backed custom result is accepted, and it keeps the values as
						// full ints.
						switch (result.getRaster().getDataBuffer().getDataType()) {
							case DataBuffer.TYPE_INT:
								ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
										operation,
										comparison,
										thenvalues,
										elsevalues,
										((DataBufferInt)result.getRaster().getDataBuffer()).getData());
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_BYTE_GRAY:
						// Byte results take values cast to byte, so 300 becomes 44.
						ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								(byte)thenvalues,
								(byte)elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData());
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						// 16-bit results take values cast to short, so 70000 becomes 4464.
						ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								(short)thenvalues,
								(short)elsevalues,
								((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
						break;
					case BufferedImage.TYPE_BYTE_BINARY:
						// A packed result receives the ints unchanged, with width and height.
						ArrayComparator.CompareUnsignedBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalues,
								elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
								source.getWidth(), source.getHeight());
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				// A 16-bit gray source has the same four result options as a byte gray source,
				// with the same casting rules.
				switch (result.getType()) {
					case BufferedImage.TYPE_CUSTOM:
						switch (result.getRaster().getDataBuffer().getDataType()) {
							case DataBuffer.TYPE_INT:
								ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
										operation,
										comparison,
										thenvalues,
										elsevalues,
										((DataBufferInt)result.getRaster().getDataBuffer()).getData());
								break;
							default:
								throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
						}
						break;
					case BufferedImage.TYPE_BYTE_GRAY:
						// Narrowing to byte here means then and else values above 255 lose their
						// high bits, even though the source holds 16-bit levels.
						ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								(byte)thenvalues,
								(byte)elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData());
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								(short)thenvalues,
								(short)elsevalues,
								((DataBufferUShort)result.getRaster().getDataBuffer()).getData());
						break;
					case BufferedImage.TYPE_BYTE_BINARY:
						ArrayComparator.CompareUnsignedBinary(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalues,
								elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
								source.getWidth(), source.getHeight());
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				// A packed binary source writes into byte gray, 16-bit gray or packed binary
				// results, and width and height are always passed.
				switch (result.getType()) {
					case BufferedImage.TYPE_BYTE_GRAY:
						ArrayComparator.CompareBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalues,
								elsevalues,
								((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
								source.getWidth(), source.getHeight());
						break;
					case BufferedImage.TYPE_USHORT_GRAY:
						// The values are passed as ints even though the result is 16-bit, and no
						// cast is applied in this branch.
						ArrayComparator.CompareBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalues,
								elsevalues,
								((DataBufferUShort)result.getRaster().getDataBuffer()).getData(),
								source.getWidth(), source.getHeight());
						break;
					case BufferedImage.TYPE_BYTE_BINARY:
						// When source and result are both packed, CompareBinaries takes all three
						// ints.
						ArrayComparator.CompareBinaries(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
							operation,
							comparison,
							thenvalues,
							elsevalues,
							((DataBufferByte)result.getRaster().getDataBuffer()).getData(),
							source.getWidth(), source.getHeight());
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
				}
				break;
			// The same source types are rejected here as in the other overloads.
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalues, result));
		}
	}
	/**
	 * Writes into a caller-supplied float array instead of an image. The array must match the
	 * source buffer's element count, and the source must be an int custom, byte gray or 16-bit
	 * gray image.
	 */
	public static void Compare(BufferedImage source, String operation, int comparison, float thenvalue, float elsevalue, float[] result){
		// The result length is compared with the element count of source's data buffer; a 640 by
		// 480 byte gray image has 307200 elements, so result needs length 307200.
		if(source.getRaster().getDataBuffer().getSize() != result.length){
			throw new IllegalArgumentException("The image and the array have different dimensions.");
		}
		switch(source.getType()){
			// A custom source is accepted only when its buffer holds ints.
			case BufferedImage.TYPE_CUSTOM:
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalue,
								elsevalue,
								result);
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalue, elsevalue, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				// Byte gray and 16-bit gray sources go to CompareUnsigned without any further type
				// checks.
				ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalue,
						elsevalue,
						result);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalue,
						elsevalue,
						result);
				break;
			// Packed binary and colour sources are not supported in the array-result overloads.
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalue, elsevalue, result));
		}
	}
	/**
	 * The double-array counterpart of the float form, with the same size rule and the same three
	 * supported source storages.
	 */
	public static void Compare(BufferedImage source, String operation, int comparison, double thenvalue, double elsevalue, double[] result){
		// As in the float form, a 640 by 480 16-bit gray source holds 307200 shorts, so result
		// must have length 307200.
		if(source.getRaster().getDataBuffer().getSize() != result.length){
			throw new IllegalArgumentException("The image and the array have different dimensions.");
		}
		switch(source.getType()){
			case BufferedImage.TYPE_CUSTOM:
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						// An int custom source writes doubles through the double overload of
						// ArrayComparator.Compare.
						ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalue,
								elsevalue,
								result);
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalue, elsevalue, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				// The byte source is read through the unsigned variant, and then and else stay
				// doubles.
				ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalue,
						elsevalue,
						result);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalue,
						elsevalue,
						result);
				break;
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalue, elsevalue, result));
		}
	}
	/**
	 * The int-array counterpart: the same size check and the same three source storages, with int
	 * then and else values.
	 */
	public static void Compare(BufferedImage source, String operation, int comparison, int thenvalue, int elsevalue, int[] result){
		// A result array of a different length stops the call before any type is examined.
		if(source.getRaster().getDataBuffer().getSize() != result.length){
			throw new IllegalArgumentException("The image and the array have different dimensions.");
		}
		switch(source.getType()){
			case BufferedImage.TYPE_CUSTOM:
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalue,
								elsevalue,
								result);
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalue, elsevalue, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				// The byte source goes through the unsigned variant into the int result array.
				ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalue,
						elsevalue,
						result);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalue,
						elsevalue,
						result);
				break;
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalue, elsevalue, result));
		}
	}
	/**
	 * Takes a double array of then values with a scalar else value. Only result's length is
	 * compared with the source buffer; thenvalues is passed on as given.
	 */
	public static void Compare(BufferedImage source, String operation, int comparison, double[] thenvalues, double elsevalue, double[] result){
		if(source.getRaster().getDataBuffer().getSize() != result.length){
			throw new IllegalArgumentException("The image and the array have different dimensions.");
		}
		switch(source.getType()){
			// As in the other array-result forms, a custom source must be int-backed.
			case BufferedImage.TYPE_CUSTOM:
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalues,
								elsevalue,
								result);
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalue, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				// Byte and 16-bit gray sources use the unsigned variant with the then array and
				// the else scalar.
				ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalues,
						elsevalue,
						result);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalues,
						elsevalue,
						result);
				break;
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalue, result));
		}
	}
	/**
	 * The float version of the then-array form, with the same single length check on result.
	 */
	public static void Compare(BufferedImage source, String operation, int comparison, float[] thenvalues, float elsevalue, float[] result){
		if(source.getRaster().getDataBuffer().getSize() != result.length){
			throw new IllegalArgumentException("The image and the array have different dimensions.");
		}
		switch(source.getType()){
			case BufferedImage.TYPE_CUSTOM:
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						// An int custom source with float then values and a float result array.
						ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalues,
								elsevalue,
								result);
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalue, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalues,
						elsevalue,
						result);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalues,
						elsevalue,
						result);
				break;
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalue, result));
		}
	}
	/**
	 * The int version of the then-array form; the result length must equal the element count of
	 * the source buffer.
	 */
	public static void Compare(BufferedImage source, String operation, int comparison, int[] thenvalues, int elsevalue, int[] result){
		if(source.getRaster().getDataBuffer().getSize() != result.length){
			throw new IllegalArgumentException("The image and the array have different dimensions.");
		}
		switch(source.getType()){
			case BufferedImage.TYPE_CUSTOM:
				switch (source.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						ArrayComparator.Compare(((DataBufferInt)source.getRaster().getDataBuffer()).getData(),
								operation,
								comparison,
								thenvalues,
								elsevalue,
								result);
						break;
					default:
						throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalue, result));
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				// Byte gray sources use the unsigned variant here as well, writing into the int
				// result array.
				ArrayComparator.CompareUnsigned(((DataBufferByte)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalues,
						elsevalue,
						result);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				// 16-bit gray sources follow the same path with short source data.
				ArrayComparator.CompareUnsigned(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(),
						operation,
						comparison,
						thenvalues,
						elsevalue,
						result);
				break;
			default:
				throw new IllegalArgumentException(MessageError(source, operation, comparison, thenvalues, elsevalue, result));
		}
	}
}
