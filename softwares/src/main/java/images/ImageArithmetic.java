/*
 * Pixel-wise arithmetic and bitwise operations on BufferedImage pixels: add, subtract, multiply,
 * average, AND, OR and modulo, with an image, a scalar or a plain array as the second operand.
 * Most operations come in pairs. One overload builds a result with ImageNew.Same and returns it.
 * The other writes into a caller-supplied Result. The writing overload checks dimensions (and in
 * some cases colour or type), then branches on BufferedImage.getType() and/or the raster's
 * DataBuffer data type. It takes the primitive backing arrays via getData() and passes them to
 * ArrayArithmetic or ArrayComparator, or loops over them inline. Because getData() returns the
 * buffer's live array, every write lands directly in Result's pixels. Unsupported type
 * combinations end in IllegalArgumentException, with text built by MessageError or
 * MessageErrorArray. Nothing is shared between calls: all members are static and stateless.
 */
package images;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;
import arrays.ArrayNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import utils.strings.StringToolsImageDV;

/**
 * Specific operations for {@link BufferedImage} based on Java methods.
 * 
 * <h3>Apply simple mathematical transformations to gray level images. 
 * Scalar operands accept 32-bits (int) or double precision floating point 
 * numbers (double).</h3>
 */
public class ImageArithmetic
{
	/**
	 * Builds the error text for a rejected image/image or image/scalar combination by naming the
	 * type of each operand. The first and last names come from StringToolsImageDV.NameOfType
	 * applied to getType(). The StringBuilder capacity is only an initial size and grows if the
	 * text is longer.
	 */
	private static String MessageError(BufferedImage src1, Object src2, BufferedImage res)
	{
		StringBuilder message = new StringBuilder(1111);
		message.append("Configuration not supported: Add/Sub(");
		message.append(StringToolsImageDV.NameOfType(src1.getType())).append(", ");
		// Scalars arrive here autoboxed, because the parameter is Object. An int Value from the
		// integer overloads becomes an Integer and a double Value becomes a Double. Any other kind
		// of object falls through to the Error below, not to an IllegalArgumentException.
		if (src2 instanceof BufferedImage)
		    message.append(StringToolsImageDV.NameOfType(((BufferedImage) src2).getType())).append(", ");
		else if (src2 instanceof Integer)
			message.append("int").append(", ");
		else if (src2 instanceof Double)
			message.append("double").append(", ");
		else
			throw new Error("Bug: must not occured.");
		
		message.append(StringToolsImageDV.NameOfType(res.getType())).append(", ");
		message.append("int, int)");
		
		return message.toString();
	}
    
    /**
     * Describes the operands of the image-plus-array overloads. Only two-dimensional int or double
     * arrays are recognised by instanceof. The one-dimensional arrays passed by AddArray(int[])
     * and Add(double[]) therefore appear as "?" in the message.
     */
    private static String MessageErrorArray(BufferedImage src1, Object src2, Object res)
    {
        StringBuilder message = new StringBuilder(1111);
        message.append("Configuration not supported: Add(");
        message.append(StringToolsImageDV.NameOfType(src1.getType())).append(", ");
        if(src2 instanceof double[][])
    		message.append("double[][], ");
    	else if (src2 instanceof int[][])
    		message.append("int[][], ");
    	else
    		message.append("?, ");
    	if(res instanceof double[][])
    		message.append("double[][], ");
    	else if (res instanceof int[][])
    		message.append("int[][], ");
    	else
    		message.append("?, ");
        
        return message.toString();
    }
    
    /**
     * Adds the pixels values of two images.
     *  
     * <h3>This is a wrapper from 
     * {@link #Add(BufferedImage, BufferedImage, BufferedImage)}.</h3>
     * 
     * @param Original1  first source image (gray level)
     * @param Original2  second source image (gray level)
     * @return  {@link BufferedImage}
     */
	public static BufferedImage Add(BufferedImage Original1, BufferedImage Original2)
    {
        // The result copies the layout of the first operand, the type that the three-argument
        // overload requires of the result, also when a byte image is added to a wider one.
        BufferedImage result = ImageNew.Same(Original1);
        
        // The result is filled in place by the three-argument overload, so any type combination it
        // rejects also makes this wrapper throw before returning.
        Add(Original1, Original2, result);
        
        return result;
    }
	
	/**
     * Adds the pixels values of two images to a third image.
     * 
     * The next data prototype are supported:<ul> 
     * <li> {@link DataBufferByte} and {@link DataBufferByte} to {@link DataBufferByte}
     * <li> {@link DataBufferUShort} and {@link DataBufferByte} to {@link DataBufferUShort}
     * <li> {@link DataBufferUShort} and {@link DataBufferUShort} to {@link DataBufferUShort}
     * <li> {@link DataBufferFloat} and grey {@link DataBufferByte} to {@link DataBufferFloat}
     * <li> {@link DataBufferInt} to {@link DataBufferInt}
     * <li> {@link DataBufferFloat} to {@link DataBufferFloat}
     * <li> {@link DataBufferDouble} to {@link DataBufferDouble}</ul>
     * 
     * @param Original1   first source image (gray level)
     * @param Original2   second source image (gray level)
     * @param Result  result image (gray level)
     * 
     * @see ArrayArithmetic#AddUnsigned(byte[], byte[], byte[])
     * @see ArrayArithmetic#AddUnsigned(short[], short[], short[])
     * @see ArrayArithmetic#Add(int[], int[], int[])
     */
    public static void Add(BufferedImage Original1, BufferedImage Original2, BufferedImage Result)
    {
    	// Colour images are rejected before any buffer is touched. Every branch below reads each
    	// buffer as one sample per pixel.
    	if( ImageTools.isColored(Original1) || ImageTools.isColored(Original2) )
            throw new IllegalArgumentException("Only gray level or binary images supported.");
    	
    	// Both the second operand and the result are compared with Original1, so all three images
    	// must share width and height before any array is read.
    	if(!ImageTools.areDimensionsEqual(Original1, Original2) || !ImageTools.areDimensionsEqual(Original1, Result))
    	   throw new IllegalArgumentException("Different images dimensions."); 
    	
    	// The branch is chosen by the second operand's type first. Original1's type or data type
    	// only refines the choice inside the custom and byte-gray branches.
    	switch(Original2.getType())
        {
        	case BufferedImage.TYPE_CUSTOM:
        		// In the custom branch, the data type of Original1's buffer decides which buffer
        		// class all three images are cast to. Original2 and Result must therefore store
        		// the same element type. For example, three custom float images reach the float
        		// Add.
        		switch (Original1.getRaster().getDataBuffer().getDataType())
        		{
		        	case(DataBuffer.TYPE_INT):
				    	ArrayArithmetic.Add(((DataBufferInt)Original1.getRaster().getDataBuffer()).getData(),
				 			  				((DataBufferInt)Original2.getRaster().getDataBuffer()).getData(),
				 			  				((DataBufferInt)Result.getRaster().getDataBuffer()).getData());
				    	break;
		    
		        	case(DataBuffer.TYPE_FLOAT):
				    	ArrayArithmetic.Add(((DataBufferFloat)Original1.getRaster().getDataBuffer()).getData(),
				 			  				((DataBufferFloat)Original2.getRaster().getDataBuffer()).getData(),
				 			  				((DataBufferFloat)Result.getRaster().getDataBuffer()).getData());
				    	break;
		    
		        	case(DataBuffer.TYPE_DOUBLE):
				    	ArrayArithmetic.Add(((DataBufferDouble)Original1.getRaster().getDataBuffer()).getData(),
				 			  				((DataBufferDouble)Original2.getRaster().getDataBuffer()).getData(),
				 			  				((DataBufferDouble)Result.getRaster().getDataBuffer()).getData());
				    	break;
		    
		        	default:
		        		throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        		}
        		break;
        	case(BufferedImage.TYPE_BYTE_GRAY):
        		
        		switch (Original1.getType())
        		{
        			case (BufferedImage.TYPE_CUSTOM):
        				// A custom float image plus a byte gray image is the only mixed-precision
        				// pair in this method. The result buffer must also hold floats, and this
        				// is checked before anything is cast.
        				if(Original1.getRaster().getDataBuffer().getDataType()== DataBuffer.TYPE_FLOAT)
            			{
            				if (!(Result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT))
                					throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
                				
                				ArrayArithmetic.Add(((DataBufferFloat)Original1.getRaster().getDataBuffer()).getData(), 
						  					      	((DataBufferByte)Original2.getRaster().getDataBuffer()).getData(),
						  					      	((DataBufferFloat)Result.getRaster().getDataBuffer()).getData());
            			}
            			
            			break;
        			case(BufferedImage.TYPE_BYTE_GRAY):
        				// Byte plus byte must write into a byte gray result. Any other result type
        				// is reported through MessageError.
        				if (Result.getType() != BufferedImage.TYPE_BYTE_GRAY) 
            			    throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        
        				ArrayArithmetic.AddUnsigned(((DataBufferByte)Original1.getRaster().getDataBuffer()).getData(),
  			  							            ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData(),
  			  							            ((DataBufferByte)Result.getRaster().getDataBuffer()).getData()); 
		        		break;
        			case(BufferedImage.TYPE_USHORT_GRAY):
        				// A 16-bit gray image plus an 8-bit gray image must produce a 16-bit gray
        				// result, so the wider element type of the pair is kept.
        				if (Result.getType() != BufferedImage.TYPE_USHORT_GRAY) 
            			    throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        
        				ArrayArithmetic.AddUnsigned(((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData(),
						  					        ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData(),
						  					        ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData());
		        		break;
        			default:
            			throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        		}
        		break;
        	case(BufferedImage.TYPE_USHORT_GRAY):
        		// When Original2 is 16-bit gray, Original1 and Result are also cast as
        		// DataBufferUShort, so this branch expects all three to be TYPE_USHORT_GRAY.
        		ArrayArithmetic.AddUnsigned(((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData(),
				  					        ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData(),
				  					        ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData());
        		break;
        	default:
        		throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        }              
    }
    
    /**
     * Adds the pixels values of two images and arrange it with a threshold.
     * 
     * <h3>This is a wrapper from {@link #Add(BufferedImage, BufferedImage, 
     * BufferedImage, int, int)}.</h3>
     * 
     * @param Original1
     * @param Original2
     * @param Threshold
     * @param SafeValue
     * @return  result image
     */
    public static BufferedImage Add(BufferedImage Original1, BufferedImage Original2, int Threshold, int SafeValue)
    {
        // The result is modeled on Original2 rather than Original1. For a byte image plus a ushort
        // image, the five-argument overload demands a TYPE_USHORT_GRAY result, and the second
        // operand is the one that has that type.
        BufferedImage result = ImageNew.Same(Original2);
        
        Add(Original1, Original2, result, Threshold, SafeValue);
        
        return result;
    }
    
    /**
     * Adds the pixels values of two images to a third image and arrange it with 
     * a threshold.
     * 
     * <h3>The next prototype are supported:<ul>
     * <li>gray {@link DataBufferByte} and gray {@link DataBufferByte} to 
     * {@link DataBufferByte} or {@link DataBufferUShort}
     * <li>gray {@link DataBufferByte} and gray {@link DataBufferUShort} to 
     * {@link DataBufferUShort}
     * <li>gray {@link DataBufferUShort} and gray {@link DataBufferUShort} to 
     * {@link DataBufferUShort}
     * </ul>
     * 
     * @param Original1   first source image
     * @param Original2   second source image
     * @param Result  result image
     * @param Threshold   threshold value to clip the result values
     * @param SafeValue  value assign to pixels equal or more than the threshold
     * 
     * @see ArrayArithmetic#AddUnsigned(byte[], byte[], byte[], byte, byte)
     * @see ArrayArithmetic#AddUnsigned(short[], short[], short[], short, short)
     */
    public static void Add(BufferedImage Original1, BufferedImage Original2, BufferedImage Result, int Threshold, int SafeValue)
    {
    	// This check mirrors the plain Add: colour input is rejected before the buffers are cast,
    	// so only single-sample gray or binary layouts continue.
    	if( ImageTools.isColored(Original1) || ImageTools.isColored(Original2) )
            throw new IllegalArgumentException("Only gray level or binary images supported.");
    	
    	if (!ImageTools.areDimensionsEqual(Original1, Original2) || !ImageTools.areDimensionsEqual(Original1, Result))
    	   throw new IllegalArgumentException("Differents images dimensions."); 
    	
    	// These locals hold the live backing arrays of whichever images the chosen branch casts. A
    	// branch fills only the byte or short ones that match its operand types.
    	byte[] bb;
    	byte[] bb2;
    	byte[] bbres;
    	
    	short[] sb;
    	short[] sb2;
    	short[] sbres;
    	
    	// The branches are nested three deep: Original1's type, then Original2's type, then
    	// Result's type. The accepted combinations are exactly the leaves that call AddUnsigned.
    	// Every other path throws.
    	switch (Original1.getType())
    	{
			case(BufferedImage.TYPE_BYTE_GRAY):
				switch (Original2.getType())
				{	
					case(BufferedImage.TYPE_BYTE_GRAY):
						switch (Result.getType())
						{	
							case(BufferedImage.TYPE_BYTE_GRAY):
								bb = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
					        	bb2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
					        	bbres = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
					        	
					        	// Threshold and SafeValue are narrowed to byte, so only their low
					        	// 8 bits reach the array routine. For example, 200 arrives as the
					        	// bit pattern 0xC8 and 300 arrives as 0x2C (44).
					        	ArrayArithmetic.AddUnsigned(bb, bb2, bbres,(byte)Threshold,(byte)SafeValue);
								break;
							case(BufferedImage.TYPE_USHORT_GRAY):
								bb = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
					        	bb2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
					        	sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
					        	
					        	// When byte operands write into a 16-bit result, Threshold and
					        	// SafeValue pass as int without narrowing. A value above 255, such
					        	// as 400, therefore reaches the routine intact.
					        	ArrayArithmetic.AddUnsigned(bb, bb2, sbres,Threshold,SafeValue);
								break;
							default:
								throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
						}
						break;
					case(BufferedImage.TYPE_USHORT_GRAY):
						// A byte image plus a ushort image is accepted only with a ushort result.
						// This is the combination the two-image wrapper gets by modelling its
						// result on Original2.
						if (Result.getType() != BufferedImage.TYPE_USHORT_GRAY) 
            			    throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
						
						bb = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
			        	sb = ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData();	
			        	sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
				    	
				    	// The mixed byte/ushort call also keeps Threshold and SafeValue as int,
				    	// matching the byte-to-ushort leaf above.
				    	ArrayArithmetic.AddUnsigned(bb,sb,sbres,Threshold,SafeValue);
						break;
					default:
						throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
				}
				break;
				
				
			// A 16-bit first operand requires both the second operand and the result to be 16-bit
			// gray. Mixing in a byte image is rejected.
			case(BufferedImage.TYPE_USHORT_GRAY):
				if ( Original2.getType() != BufferedImage.TYPE_USHORT_GRAY) 
        			throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        		if ( Result.getType() != BufferedImage.TYPE_USHORT_GRAY) 
        			throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        		
        		sb = ((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData();
	        	sb2 = ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData();
	        	sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
			    
			    // The short casts keep only the low 16 bits. 65535 arrives as the pattern 0xFFFF,
			    // and 70000 wraps to 4464 (70000 - 65536).
			    ArrayArithmetic.AddUnsigned(sb, sb2, sbres, (short)Threshold,(short)SafeValue);
			    break;
							        
			default:
				throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
    	}
    }
    
    /**
	 * @param Original
	 * @param Value
	 * @return  result image
	 */
	public static BufferedImage Add(BufferedImage Original, int Value)
    {
		// The result copies the source image, which satisfies the same-type check of the
		// three-argument overload.
		BufferedImage result = ImageNew.Same(Original);
		Add(Original, Value, result);
        
        return result;
    }
	
	/**
     * @param Original source image
     * @param Value
     * @param Result  result image
     * 
     * @see ArrayArithmetic#AddUnsigned(byte[], byte, byte[])
     * @see ArrayArithmetic#AddUnsigned(short[], short, short[])
     */
    public static void Add(BufferedImage Original, int Value, BufferedImage Result)
    {
    	// Original and Result must have the same type and dimensions. This lets a single buffer
    	// class be cast for both in each branch below.
    	if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
    	  	throw new IllegalArgumentException("Differents images types or dimensions.");
    	
        switch ( Original.getType() )
        {
        	// TYPE_3BYTE_BGR shares the byte branch. Its DataBufferByte holds three samples per
        	// pixel, so the flat array passed on is three times the pixel count. For example, a
        	// 2x2 image gives 12 bytes.
        	case BufferedImage.TYPE_3BYTE_BGR:
        	case BufferedImage.TYPE_BYTE_GRAY:
        		
        		// Value is narrowed to byte, so only its low 8 bits reach AddUnsigned. An addend
        		// of 260 arrives as 4.
        		ArrayArithmetic.AddUnsigned(((DataBufferByte)Original.getRaster().getDataBuffer()).getData(),
        				                   (byte)Value, 
        				                   ((DataBufferByte)Result.getRaster().getDataBuffer()).getData());
        		break;
        	case BufferedImage.TYPE_USHORT_GRAY:
        		
        		// Value is narrowed to short here, so addends between 32768 and 65535 arrive as
        		// negative shorts carrying the same 16-bit pattern.
        		ArrayArithmetic.AddUnsigned(((DataBufferUShort)Original.getRaster().getDataBuffer()).getData(), 
        				         	        (short)Value, 
        				         	        ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData());
        		break;
            default:
            	// Value is autoboxed to Integer, so the message names the scalar as "int".
            	throw new IllegalArgumentException(MessageError(Original, Value, Result));
        }
    }
    
    /**
	 * @param Original
	 * @param Value
	 * @return  result image
	 */
	public static BufferedImage Add(BufferedImage Original, int Value, int Threshold, int SafeValue)
    {
		// The result copies Original, which satisfies the same-type check of the five-argument
		// overload.
		BufferedImage result = ImageNew.Same(Original);
		Add(Original, Value, result, Threshold, SafeValue);
		return result;
    }
	
	/**
     * @param Original source image (gray level)
     * @param Value
     * @param Result  result image (gray level)
     */
    public static void Add(BufferedImage Original, int Value, BufferedImage Result, int Threshold, int SafeValue)
    {
    	// The same type-and-dimension check as the plain scalar Add applies. Threshold and
    	// SafeValue are the only extra inputs.
    	if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
    	  	throw new IllegalArgumentException("Differents images types or dimensions.");
    	
        switch ( Original.getType() )
        {
        	case BufferedImage.TYPE_3BYTE_BGR: 
        	// Unlike the plain scalar Add, this overload also accepts TYPE_4BYTE_ABGR. Its whole
        	// byte buffer, alpha samples included, is handed to the routine as one flat array.
        	case BufferedImage.TYPE_4BYTE_ABGR:
        	case BufferedImage.TYPE_BYTE_GRAY:
        		
        		// Value, Threshold and SafeValue are all narrowed to byte. Their low 8 bits are
        		// what reach AddUnsigned.
        		ArrayArithmetic.AddUnsigned(((DataBufferByte)Original.getRaster().getDataBuffer()).getData(),
        				                   (byte)Value, 
        				                   ((DataBufferByte)Result.getRaster().getDataBuffer()).getData(),
        				                   (byte)Threshold,(byte)SafeValue);
        		break;
        	case BufferedImage.TYPE_USHORT_GRAY:
        		
        		// In the 16-bit branch, all three scalars are narrowed to short, keeping their low
        		// 16 bits.
        		ArrayArithmetic.AddUnsigned(((DataBufferUShort)Original.getRaster().getDataBuffer()).getData(), 
        				         	        (short)Value, 
        				         	        ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData(),
        				         	        (short)Threshold,(short)SafeValue);
        		break;
            default:
            	throw new IllegalArgumentException(MessageError(Original, Value, Result));
        }
    }
    
    /**
	 * @param Original source image (gray level)
	 * @param Value
	 * @return  result image
	 */
	public static BufferedImage Add(BufferedImage Original, double Value)
    {
		// An int literal passed to Add(image, value) selects the int overload, because exact
		// matches win. Only an explicit double, such as 5.0, reaches this one.
		BufferedImage result = ImageNew.Same(Original);
		Add(Original, Value, result);
        return result;
    }
	
	/**
     * @param Original source image (gray level)
     * @param Value
     * @param Result  result image (gray level)
     * 
     * @see ArrayArithmetic#Add(double[], double, double[])
     * @see ArrayArithmetic#Add(float[], float, float[])
     */
    public static void Add(BufferedImage Original, double Value, BufferedImage Result)
    {	
    	// The result must match the source in both type and size, so the buffer class cast from
    	// Original also fits Result.
    	if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
    	  	throw new IllegalArgumentException("Differents images types or dimensions.");
    	
        // The branch is chosen by the buffer's data type, not by getType(). Any raster that stores
        // floats or doubles is accepted, whatever image type it reports.
        switch (Original.getRaster().getDataBuffer().getDataType())
        {
        	case(DataBuffer.TYPE_FLOAT):
        		// For float buffers, Value is narrowed to float. For example, 0.1 becomes the
        		// nearest float, about 0.100000001.
        		ArrayArithmetic.Add(((DataBufferFloat)Original.getRaster().getDataBuffer()).getData(), 
						      (float)Value, 
						      ((DataBufferFloat)Result.getRaster().getDataBuffer()).getData());
        		break;
        	case(DataBuffer.TYPE_DOUBLE):
        		// For double buffers, Value is passed unchanged, so no precision is lost.
        		ArrayArithmetic.Add(((DataBufferDouble)Original.getRaster().getDataBuffer()).getData(), 
						            Value, 
						            ((DataBufferDouble)Result.getRaster().getDataBuffer()).getData());
        		break;
            default:
            	// Value is autoboxed to Double, so the message names the scalar as "double".
            	throw new IllegalArgumentException(MessageError(Original, Value, Result));
        }
    }
    
    /**
	 * 
	 * @param original
	 * @param array
	 * @return  result
	 */
	public static int[][] AddArray(BufferedImage original, int[][] array)
    {
		// The result array is modeled on the input array, not on the image.
		int[][] result = ArrayNew.Same(array);
        
		AddArray(original, array, result);
        
        return result;
    }
	
	/**
     * @param original   source image (gray)
     * @param array
     * @param result  result image
     * 
     * @see ArrayArithmetic#AddUnsigned(byte[], int[][], int[][])
     * @see ArrayArithmetic#AddUnsigned(short[], int[][], int[][])
     */
    public static void AddArray(BufferedImage original, int[][] array, int[][] result)
    {
    	// Only the result array is measured against the image: its row count must equal the height
    	// and its first row's length the width. For example, a 640x480 image needs int[480][640].
    	if (result.length != original.getHeight() || result[0].length != original.getWidth())
          throw new IllegalArgumentException("Image and array have different dimensions");
    	
        // The source buffer class is chosen by image type. The int[][] operand and result are
        // handed over as they are.
        switch (original.getType())
        {
        	case(BufferedImage.TYPE_BYTE_GRAY): 
        		ArrayArithmetic.AddUnsigned(((DataBufferByte)original.getRaster().getDataBuffer()).getData(),
        									array,
        									result);
        		break;
        	case(BufferedImage.TYPE_USHORT_GRAY):
        		ArrayArithmetic.AddUnsigned(((DataBufferUShort)original.getRaster().getDataBuffer()).getData(),
        				   				    array,
        				   				    result);
        		break;
        	// TYPE_BYTE_BINARY packs eight pixels into each byte, with rows padded to whole bytes.
        	// Its array therefore does not hold one element per pixel, and it goes to AddBinary
        	// instead of AddUnsigned.
        	case (BufferedImage.TYPE_BYTE_BINARY):
        		ArrayArithmetic.AddBinary(((DataBufferByte)original.getRaster().getDataBuffer()).getData(),
				    			  array,
				    			  result);
        		break;
            default:
            	throw new IllegalArgumentException(MessageErrorArray(original, array, result));
        }   
    }
    
    /**
	 * 
	 * @param original
	 * @param array
	 * @return  result
	 */
    public static double[][] Add(BufferedImage original, double[][] array)
    {
    	// The result is allocated as height rows of width columns, the same shape the int[][]
    	// overload checks for.
    	double[][] result = new double[original.getHeight()][original.getWidth()];
        
        Add(original, array, result);
        
        return result;
    }
    
    /**
     * 
     * @param original
     * @param array
     * @param result
     */
    public static void Add(BufferedImage original, double[][] array, double[][] result)
    {	
        // Only byte and ushort gray images are accepted here, and no size check runs before the
        // call.
        switch (original.getType())
        {
        	case(BufferedImage.TYPE_BYTE_GRAY): 
        		ArrayArithmetic.AddUnsigned(((DataBufferByte)original.getRaster().getDataBuffer()).getData(),
        									array,
        									result);
        		break;
        	case(BufferedImage.TYPE_USHORT_GRAY):
        		ArrayArithmetic.AddUnsigned(((DataBufferUShort)original.getRaster().getDataBuffer()).getData(),
        				   				    array,
        				   				    result);
        		break;
            default:
            	// Both 2D arrays are recognised by MessageErrorArray, so the message names them as
            	// double[][].
            	throw new IllegalArgumentException(MessageErrorArray(original, array, result));
        }   
    }
    
    /**
	 * 
	 * @param original
	 * @param array
	 * @return  result
	 */
	public static int[] AddArray(BufferedImage original, int[] array)
    {
		// The result array copies the operand array.
		int[] result = ArrayNew.Same(array);
        
		AddArray(original, array, result);
		return result;
    }
	
	/**
     * @param original   source image (gray)
     * @param array
     * @param result  result image
     * 
     * @see ArrayArithmetic#AddUnsigned(byte[], int[], int[])
     * @see ArrayArithmetic#AddUnsigned(short[], int[], int[])
     */
    public static void AddArray(BufferedImage original, int[] array, int[] result)
    {
    	// The flat arrays must hold exactly one element per pixel, with the result the same length
    	// as the operand. A 640x480 image therefore needs arrays of 307200 elements. This matches
    	// the one-sample-per-pixel layout of the gray buffers below.
    	if (result.length != array.length || original.getHeight()*original.getWidth() != array.length)
          throw new IllegalArgumentException("Image and/or arrays have different dimensions");
    	
        // The branch is chosen by the image type. One-dimensional arrays show up as "?" in the
        // failure message.
        switch (original.getType())
        {
        	case (BufferedImage.TYPE_BYTE_GRAY):
        		ArrayArithmetic.AddUnsigned(((DataBufferByte)original.getRaster().getDataBuffer()).getData(), array, result);
        		break;
        	case(BufferedImage.TYPE_USHORT_GRAY):
        		ArrayArithmetic.AddUnsigned(((DataBufferUShort)original.getRaster().getDataBuffer()).getData(), array, result);
        		break;
            default:
            	throw new IllegalArgumentException(MessageErrorArray(original, array, result));
        }   
    }
    
    /**
	 * @param original (gray)
	 * @param array
	 * @return  result
	 */
	public static double[] Add(BufferedImage original, double[] array)
    {
		// The result array copies the operand array.
		double[] result = ArrayNew.Same(array);
        
		Add(original, array, result);
		return result;
    }
	
	/**
     * @param original   source image (gray)
     * @param array
     * @param result  result image
     * 
     * @see ArrayArithmetic#AddUnsigned(byte[], double[], double[])
     * @see ArrayArithmetic#AddUnsigned(short[], double[], double[])
     */
    public static void Add(BufferedImage original, double[] array, double[] result)
    {
    	// The same size rule as the int[] overload applies: width times height elements in both
    	// arrays.
    	if (result.length != array.length || original.getHeight()*original.getWidth() != array.length)
          throw new IllegalArgumentException("Image and/or arrays have different dimensions");
    	
    	// Only 8-bit and 16-bit gray images are accepted. Their samples are combined with the
    	// double operand, element by element in buffer order.
    	switch (original.getType())
        {
        	case (BufferedImage.TYPE_BYTE_GRAY):
        		ArrayArithmetic.AddUnsigned(((DataBufferByte)original.getRaster().getDataBuffer()).getData(),
	                   					   array,
	                   					   result);
        		break;
        	case(BufferedImage.TYPE_USHORT_GRAY):
        		ArrayArithmetic.AddUnsigned(((DataBufferUShort)original.getRaster().getDataBuffer()).getData(),
        				   				    array,
        				   				    result);
        		break;
            default:
            	throw new IllegalArgumentException(MessageErrorArray(original, array, result));
        }   
    }
	
	/**
	 * 
	 * @param Original1
	 * @param Original2
	 * @return  result image
	 */
	public static BufferedImage Subtract(BufferedImage Original1, BufferedImage Original2)
    {
		// The result follows Original2's type, so a custom float or double second operand yields a
		// float or double result.
		BufferedImage result = ImageNew.Same(Original2); 
		Subtract(Original1, Original2, result);
		return result;
    }
	
	/**
     * Subtracts the pixels values of the second image from the first one.
     * Other image types than gray level or custom ones are left unchanged.
     * 
     * @param Original1
     * @param Original2
     * @param Result
     * @see ArrayArithmetic#Subtract
     * @see ArrayArithmetic#SubtractUnsigned
     */
    public static void Subtract(BufferedImage Original1, BufferedImage Original2, BufferedImage Result)
    {
    	// Colour inputs are rejected first. Other non-gray, non-custom types pass this check and
    	// reach the default branch.
    	if( ImageTools.isColored(Original1) || ImageTools.isColored(Original2) )
            throw new IllegalArgumentException("Only gray level or binary images supported.");
    	
    	// Width and height of all three images must agree before any buffer is read.
    	if (!ImageTools.areDimensionsEqual(Original1, Original2) || 
    	   	!ImageTools.areDimensionsEqual(Original1, Result))
    	   throw new IllegalArgumentException("Different images dimensions."); 
    	
    	// The data type of Original1's buffer is read once here, but only the custom branch uses
    	// it.
    	int DT1 = Original1.getRaster().getDataBuffer().getDataType();
    	
    	// Original1's type selects how the sources are read, and Result's buffer data type selects
    	// the output precision. Original2 is cast with the same buffer class as Original1, so the
    	// two sources must share element width.
    	switch( Original1.getType() )
        {
            case BufferedImage.TYPE_USHORT_GRAY:
            	switch (Result.getRaster().getDataBuffer().getDataType())
      		  	{
                	case DataBuffer.TYPE_USHORT:  
            	     	ArrayArithmetic.SubtractUnsigned(((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData(),  // pixels unsigned version
			    								 		 ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData(),
			    								 		 ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData()); 	
                		break;
                	// A 16-bit gray pair may write into a float buffer. This lets a gray
                	// difference land in a custom float image.
                	case DataBuffer.TYPE_FLOAT:
            	     	ArrayArithmetic.SubtractUnsigned(((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData(),  // pixels unsigned version
      										 		     ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData(),
      										 		     ((DataBufferFloat)Result.getRaster().getDataBuffer()).getData());  
            	     	break;
                	case DataBuffer.TYPE_DOUBLE:
            	     	// The same 16-bit sources may instead write into a double buffer. The
            	     	// destination class follows Result's data type.
            	     	ArrayArithmetic.SubtractUnsigned(((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData(),  // pixels unsigned version
				    									 ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData(),
				    									 ((DataBufferDouble)Result.getRaster().getDataBuffer()).getData());             
            	     	break;
                	default:
            	   		throw new IllegalArgumentException("DataBuffer type not supported (yet) for result image.");  
      		  	}
      		  	break;
                
            case BufferedImage.TYPE_BYTE_GRAY:
            	// For byte gray sources, the destination can again be a byte, float or double
            	// buffer, chosen by Result's data type alone.
            	switch (Result.getRaster().getDataBuffer().getDataType())
            	{
            		case DataBuffer.TYPE_BYTE:
            			ArrayArithmetic.SubtractUnsigned(((DataBufferByte)Original1.getRaster().getDataBuffer()).getData(),  // pixels unsigned version
		    			 							 	  ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData(),
		    			 							 	  ((DataBufferByte)Result.getRaster().getDataBuffer()).getData());
            			break;
            		case DataBuffer.TYPE_FLOAT:
		             	ArrayArithmetic.SubtractUnsigned(((DataBufferByte)Original1.getRaster().getDataBuffer()).getData(),  // pixels unsigned version
	                        								 ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData(),
	                        								 ((DataBufferFloat)Result.getRaster().getDataBuffer()).getData());  
		             	break;
            		case DataBuffer.TYPE_DOUBLE:
		             	ArrayArithmetic.SubtractUnsigned(((DataBufferByte)Original1.getRaster().getDataBuffer()).getData(),  // pixels unsigned version
	                        								 ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData(),
	                        								 ((DataBufferDouble)Result.getRaster().getDataBuffer()).getData());  
		             	break;
		             default:
		            	 throw new IllegalArgumentException("DataBuffer type not supported (yet) for result image.");
            	}
            	break;

            case BufferedImage.TYPE_CUSTOM:
           	 	// For custom images, all three buffers are cast to the class matching Original1's
           	 	// data type: int, float or double.
           	 	switch (DT1)
           	 	{
           	 		case DataBuffer.TYPE_INT:
		                ArrayArithmetic.Subtract(((DataBufferInt)Original1.getRaster().getDataBuffer()).getData(), 
		                         ((DataBufferInt)Original2.getRaster().getDataBuffer()).getData(),
		                         ((DataBufferInt)Result.getRaster().getDataBuffer()).getData());   
           	 			break;
           	 		case DataBuffer.TYPE_FLOAT:
		                ArrayArithmetic.Subtract(((DataBufferFloat)Original1.getRaster().getDataBuffer()).getData(), 
		                         ((DataBufferFloat)Original2.getRaster().getDataBuffer()).getData(),
		                         ((DataBufferFloat)Result.getRaster().getDataBuffer()).getData());   
           	 			break;
           	 		case DataBuffer.TYPE_DOUBLE:
		                ArrayArithmetic.Subtract(((DataBufferDouble)Original1.getRaster().getDataBuffer()).getData(), 
		                         ((DataBufferDouble)Original2.getRaster().getDataBuffer()).getData(),
		                         ((DataBufferDouble)Result.getRaster().getDataBuffer()).getData());   
           	 			break;
           	 		default:
           	 			throw new IllegalArgumentException("DataBuffer type not supported.");
           	 	}
           	 	break;
            default:
            	break;
        }
    }
    
    /**
 	 * @param Original1
 	 * @param Original2
 	 * @return  result image
 	 */
 	public static BufferedImage Subtract(BufferedImage Original1, BufferedImage Original2, int Threshold, int SafeValue)
     {
 		// The result copies Original2. For a ushort image minus a byte image, this gives a byte
 		// result, which the overload accepts.
 		BufferedImage result = ImageNew.Same(Original2); 
 		Subtract(Original1, Original2, result, Threshold, SafeValue);
 		return result;
     }
 	
 	/**
 	 * 
 	 * @param Original1  minuend
 	 * @param Original2   subtrahend
 	 * @param Result
 	 * @param Threshold   threshold value to floor the result values
 	 * @param SafeValue  value assign to pixels equal or less than the threshold
 	 */
 	public static void Subtract(BufferedImage Original1, BufferedImage Original2, BufferedImage Result, int Threshold, int SafeValue)
    {
     	// Unlike the other subtractions, this one has no colour check. Its colour byte branch
     	// below relies on that.
     	if ( !ImageTools.areDimensionsEqual(Original1, Original2) || !ImageTools.areDimensionsEqual(Original1, Result))
     	   throw new IllegalArgumentException("Different images dimensions."); 
     	  
     	// These locals receive the live backing arrays for whichever operand combination the
     	// switch selects.
     	byte[] bb;
     	byte[] bb2;
     	byte[] bbres;
     	
     	short[] sb;
     	short[] sb2;
     	short[] sbres;
     	
     	switch (Original1.getType())
     	{
     		// For custom images, only int buffers are handled. Threshold and SafeValue pass as int
     		// without narrowing.
     		case(BufferedImage.TYPE_CUSTOM):
     			switch (Original1.getRaster().getDataBuffer().getDataType())
     			{
     				case DataBuffer.TYPE_INT:
     					ArrayArithmetic.Subtract(((DataBufferInt)Original1.getRaster().getDataBuffer()).getData(), 
     							((DataBufferInt)Original2.getRaster().getDataBuffer()).getData(),
     							((DataBufferInt)Result.getRaster().getDataBuffer()).getData(), Threshold, SafeValue);
     					break;
     				default:
     					throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
     			}
     			break;
     			
     		case(BufferedImage.TYPE_3BYTE_BGR):
     		case(BufferedImage.TYPE_4BYTE_ABGR):
     			// Colour byte images are accepted only when all three images share the same type.
     			// Their interleaved channel bytes are then treated as one flat array.
     			if (Original2.getType() == Original1.getType() && Result.getType() == Original1.getType())
     			{
     				bb = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
     				bb2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
     				bbres = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
     				
     				// Threshold and SafeValue are narrowed to byte, so only their low 8 bits reach
     				// SubtractUnsigned. For example, 256 arrives as 0.
     				ArrayArithmetic.SubtractUnsigned(bb, bb2, bbres, (byte)Threshold, (byte)SafeValue);
     			}
     			else
     				throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
     			
     			break;
     			
 			case(BufferedImage.TYPE_BYTE_GRAY):
 				// Byte gray minus byte gray must also write into a byte gray result. Every other
 				// pairing starting with a byte image throws.
 				if (Original2.getType() == BufferedImage.TYPE_BYTE_GRAY && Result.getType() == BufferedImage.TYPE_BYTE_GRAY)
 				{
 					bb = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
 					bb2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
 					bbres = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
 					
 					ArrayArithmetic.SubtractUnsigned(bb, bb2, bbres, (byte)Threshold, (byte)SafeValue);
 				}
 				else
 					throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
 				
 				break;
 				
 				
 			// A 16-bit minuend may take an 8-bit or a 16-bit subtrahend. The valid result types
 			// differ per case below.
 			case(BufferedImage.TYPE_USHORT_GRAY):
 				switch ( Original2.getType() )
 				{	
 					case(BufferedImage.TYPE_BYTE_GRAY):
 						switch (Result.getType())
 						{	
 							case(BufferedImage.TYPE_BYTE_GRAY):
 								sb = ((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData();
 					        	bb2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
 					        	bbres = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
 					        	
 					        	// A ushort minus a byte may write into a byte result. Threshold
 					        	// and SafeValue pass as int here, so values above 255 are not
 					        	// narrowed.
 					        	ArrayArithmetic.SubtractUnsigned(sb, bb2, bbres, Threshold, SafeValue);
 					        	
 								break;
 							case(BufferedImage.TYPE_USHORT_GRAY):
 								sb = ((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData();
 					        	bb2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
 					        	sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
 					        	
 					        	ArrayArithmetic.SubtractUnsigned(sb, bb2, sbres, Threshold, SafeValue);
 								
 								break;
 							default:
 								throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
 						}
 						break;
 					case(BufferedImage.TYPE_USHORT_GRAY):
 						if ( Result.getType() != BufferedImage.TYPE_USHORT_GRAY) 
                 			throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
 						
 						sb = ((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData();
 						sb2 = ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData();
 						sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
 				    	
 				    	// A 16-bit pair into a 16-bit result narrows both limits to short, keeping
 				    	// their low 16 bits.
 				    	ArrayArithmetic.SubtractUnsigned(sb, sb2, sbres, (short)Threshold, (short)SafeValue);
 				    	
 						break;
 					default:
 						throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
 				}
 				break;
 				
 			default:
 				throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
     	}
    }
 	
 	
 	/**
	 * @param Original1
	 * @param Original2
	 * @return  result image
	 */
	public static BufferedImage Subtract(BufferedImage Original1, BufferedImage Original2, double Threshold, double SafeValue)
    {
		// Calling Subtract(a, b, 1.5, 0.0) with double literals selects this overload. Int
		// literals select the int version, and float literals such as 1.5f select the float
		// version.
		BufferedImage result = ImageNew.Same(Original2); 
		Subtract(Original1, Original2, result, Threshold, SafeValue);
		return result;
    }
	
	/**
	 * @param Original1
	 * @param Original2
	 * @param Result
	 * @param Threshold
	 * @param SafeValue
	 * 
	 * @see ArrayArithmetic#Subtract(double[], double[], double[], double, double)
	 */
	public static void Subtract(BufferedImage Original1, BufferedImage Original2, BufferedImage Result, double Threshold, double SafeValue)
    {
    	// Colour images are rejected first. Only custom double images can pass the branches below.
    	if( ImageTools.isColored(Original1) || ImageTools.isColored(Original2) )
            throw new IllegalArgumentException("Only gray level or binary images supported.");
    	
    	if (!ImageTools.areDimensionsEqual(Original1, Original2) || 
    	   	!ImageTools.areDimensionsEqual(Original1, Result))
    	   throw new IllegalArgumentException("Differents images dimensions."); 
  			  
    	// Only TYPE_CUSTOM images backed by double buffers are accepted. Original2 and Result are
    	// cast to DataBufferDouble as well.
    	switch (Original1.getType())
    	{
 			case(BufferedImage.TYPE_CUSTOM):
 				switch ( Original1.getRaster().getDataBuffer().getDataType() )
 				{
 					case DataBuffer.TYPE_DOUBLE:
 						ArrayArithmetic.Subtract(((DataBufferDouble)Original1.getRaster().getDataBuffer()).getData(), 
 				 	   						     ((DataBufferDouble)Original2.getRaster().getDataBuffer()).getData(), 
 				 	   						     ((DataBufferDouble)Result.getRaster().getDataBuffer()).getData(), Threshold, SafeValue);
 						break;
 					default:
 						throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
 				}
 				break;
 			default:
			 	throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
    	}
    }
	
	/**
 	 * @param Original1
 	 * @param Original2
 	 * @return  result image
 	 */
 	public static BufferedImage Subtract(BufferedImage Original1, BufferedImage Original2, float Threshold, float SafeValue)
     {
 		// This wrapper is reached only with float arguments. The result copies Original2.
 		BufferedImage result = ImageNew.Same(Original2); 
 		Subtract(Original1, Original2, result, Threshold, SafeValue);
 		return result;
     }
 	
 	/**
 	 * @param Original1
 	 * @param Original2
 	 * @param Result
 	 * @param Threshold
 	 * @param SafeValue
 	 * 
 	 * @see ArrayArithmetic#Subtract(float[], float[], float[], float, float)
 	 */
 	public static void Subtract(BufferedImage Original1, BufferedImage Original2, BufferedImage Result, float Threshold, float SafeValue)
    {
    	// This is the float counterpart of the double version: colour images are rejected first.
    	if( ImageTools.isColored(Original1) || ImageTools.isColored(Original2) )
            throw new IllegalArgumentException("Only gray level or binary images supported.");
    	
    	if (!ImageTools.areDimensionsEqual(Original1, Original2) || 
    	   	!ImageTools.areDimensionsEqual(Original1, Result))
    	   throw new IllegalArgumentException("Differents images dimensions."); 
  			  
    	// Only TYPE_CUSTOM images backed by float buffers are accepted here. All three are cast to
    	// DataBufferFloat.
    	switch (Original1.getType())
    	{
 			case(BufferedImage.TYPE_CUSTOM):
 				switch ( Original1.getRaster().getDataBuffer().getDataType() )
 				{
 					case DataBuffer.TYPE_FLOAT:
 						ArrayArithmetic.Subtract(((DataBufferFloat)Original1.getRaster().getDataBuffer()).getData(), 
 												 ((DataBufferFloat)Original2.getRaster().getDataBuffer()).getData(), 
 												 ((DataBufferFloat)Result.getRaster().getDataBuffer()).getData(), Threshold, SafeValue);
 						break;
 				
 					default:
 						throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
 				}
 				break;
 			default:
			 	throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
    	}
    }
 	
 	/**
  	 * @param Original
  	 * @param Value
  	 * @return  result image
  	 */
  	public static BufferedImage Subtract(BufferedImage Original, int Value, int Threshold, int SafeValue)
      {
  		// The result copies Original, which satisfies the same-type check of the five-argument
  		// overload.
  		BufferedImage result = ImageNew.Same(Original);
 		Subtract(Original, Value, result, Threshold, SafeValue);
         return result;
      }
  	
  	/**
  	 * @param Original
  	 * @param Value
  	 * @param Result
  	 * @param Threshold
	 * @param SafeValue
  	 */
  	public static void Subtract(BufferedImage Original, int Value, BufferedImage Result, int Threshold, int SafeValue)
     {
  		// Source and result must share type and size, so one buffer class serves both.
  		if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
      	  	throw new IllegalArgumentException("Different images types or dimensions.");
      	
          switch (Original.getType())
          {
          	case BufferedImage.TYPE_BYTE_GRAY: 
         		
         		// Value, Threshold and SafeValue are all narrowed to byte for 8-bit gray images. A
         		// subtrahend of 300 therefore arrives as 44.
         		ArrayArithmetic.SubtractUnsigned(((DataBufferByte)Original.getRaster().getDataBuffer()).getData(),
         				                   (byte)Value, 
         				                   ((DataBufferByte)Result.getRaster().getDataBuffer()).getData(),
         				                   (byte)Threshold, (byte)SafeValue);
         		break;
         	case BufferedImage.TYPE_USHORT_GRAY:
         		
         		// For 16-bit gray, the three scalars are narrowed to short, keeping their low 16
         		// bits.
         		ArrayArithmetic.SubtractUnsigned(((DataBufferUShort)Original.getRaster().getDataBuffer()).getData(), 
         				         	        (short)Value, 
         				         	        ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData(),
         				         	        (short)Threshold, (short)SafeValue);
         		break;
             default:
            	 throw new IllegalArgumentException(MessageError(Original, Value, Result));
         }
     }
  	
  	/**
 	 * @param Original
 	 * @param Value
 	 * @param Threshold
 	 * @param SafeValue
 	 * 
 	 * @return  result image
 	 */
 	public static BufferedImage Subtract(BufferedImage Original, double Value, double Threshold, double SafeValue)
     {
 		// The result copies Original, meeting the same-type check below.
 		BufferedImage result = ImageNew.Same(Original);
		Subtract(Original, Value, result, Threshold, SafeValue);
        return result;
     }
 	
 	/**
 	 * @param Original
 	 * @param Value
 	 * @param Result
 	 * @param Threshold
 	 * @param SafeValue
 	 * 
 	 * @see ArrayArithmetic#Subtract(double[], double, double[], double, double)
 	 */
 	public static void Subtract(BufferedImage Original, double Value, BufferedImage Result, double Threshold, double SafeValue)
    {
    	// Source and result must share type and size. Only custom float or double rasters are
    	// accepted afterwards.
    	if (!ImageTools.areDimensionsAndTypeEqual(Original, Result))
      	  	throw new IllegalArgumentException("Different images types or dimensions.");
      	
    	switch (Original.getType())
    	{
 			case(BufferedImage.TYPE_CUSTOM):
 				switch ( Original.getRaster().getDataBuffer().getDataType() )
 				{
 					case DataBuffer.TYPE_FLOAT:

 						// For float buffers, Value, Threshold and SafeValue are all narrowed to
 						// float before the call.
 						ArrayArithmetic.Subtract(((DataBufferFloat)Original.getRaster().getDataBuffer()).getData(), 
 				         				(float)Value, 
 				         				((DataBufferFloat)Result.getRaster().getDataBuffer()).getData(), 
 				         				(float)Threshold, (float)SafeValue);
 						break;
 					case DataBuffer.TYPE_DOUBLE:

 						// For double buffers, the scalars pass unchanged.
 						ArrayArithmetic.Subtract(((DataBufferDouble)Original.getRaster().getDataBuffer()).getData(), 
 								 Value, 
 								 ((DataBufferDouble)Result.getRaster().getDataBuffer()).getData(),
 								 Threshold, SafeValue);
 						break;
 				
 					default:
 						throw new IllegalArgumentException(MessageError(Original, Value, Result));
 				}
 				break;
 			default:
  				throw new IllegalArgumentException(MessageError(Original, Value, Result));
    	}
    }
 	
 	/**
	 * @param Original1
	 * @param Original2
	 * @return  result image
	 */
	public static BufferedImage Multiply(BufferedImage Original1, BufferedImage Original2)
    {
		// The result copies Original2, whose type also picks the limits used by the three-argument
		// overload.
		BufferedImage result = ImageNew.Same(Original2); 
        Multiply(Original1, Original2, result); 
        return result;
    }
	
	/**
     * 
     * @param Original1
     * @param Original2
     * @param Result 
     * 
     * @see #Multiply(BufferedImage, BufferedImage, BufferedImage, int, int)
     */
    public static void Multiply(BufferedImage Original1, BufferedImage Original2, BufferedImage Result)
    {	
    	// The limits come from Original2's type: 255 for 8-bit gray and 65535 for 16-bit gray.
    	// Both values are passed as maxvalue and as safetymax. A binary Original1 still gets
    	// through here as long as Original2 is gray.
    	switch (Original2.getType())
    	{
    		case BufferedImage.TYPE_BYTE_GRAY:
    			Multiply(Original1, Original2, Result, 255, 255);
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    			Multiply(Original1, Original2, Result, 65535, 65535);
    			break;
    		default:
    			throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
    	}
    }
    
    /**
     * @param Original1
     * @param Original2
     * @param maxvalue
     * @param safetymax
	 * @return  result image
	 */
	public static BufferedImage Multiply(BufferedImage Original1, BufferedImage Original2, int maxvalue, int safetymax)
    {
		// The result copies Original2, so a byte-by-ushort product gets the ushort result the
		// five-argument overload requires.
		BufferedImage result = ImageNew.Same(Original2);  
		Multiply(Original1, Original2, result, maxvalue, safetymax);
		return result;
    }
	
	/**
	 * 
	 * @param Original1
	 * @param Original2
	 * @param Result
	 * @param maxvalue
	 * @param safetymax
	 */
	public static void Multiply(BufferedImage Original1, BufferedImage Original2, BufferedImage Result, int maxvalue, int safetymax)
    {
    	// Colour images are rejected before any buffer is cast.
    	if( ImageTools.isColored(Original1) || ImageTools.isColored(Original2) )
            throw new IllegalArgumentException("Only gray level or binary images supported.");
    	
    	// All three images must share width and height.
    	if( !ImageTools.areDimensionsEqual(Original1, Original2) ||
            !ImageTools.areDimensionsEqual(Original1, Result) )
           throw new IllegalArgumentException("Differents images dimensions."); 
        
    	// These locals receive the live backing arrays chosen by the type combination.
    	byte[] bb;
     	byte[] bb2;
     	byte[] bbres;
     	
     	short[] sb;
     	short[] sb2;
     	short[] sbres;

 	
    	// Branching is by Original1's type first. Byte, ushort and binary first operands each
    	// allow a different set of second-operand and result types.
    	switch( Original1.getType() )
        {
    		case BufferedImage.TYPE_BYTE_GRAY:
        		switch(Original2.getType())
        		{
		        	case BufferedImage.TYPE_BYTE_GRAY:
		        		
		        		
		        		switch (Result.getType())
		        		{
		        			case BufferedImage.TYPE_BYTE_GRAY:
				        		bb = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
				        		bb2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
				        		bbres = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
				        		// maxvalue and safetymax pass as int, so the limits are not
				        		// narrowed to the byte range.
				        		ArrayArithmetic.MultiplyUnsigned(bb, bb2, bbres, maxvalue, safetymax);
				        		break;
		        			case BufferedImage.TYPE_USHORT_GRAY:
				        		bb = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
				        		bb2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
				        		sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
				        		// Two byte images may write into a 16-bit result. This is the only
				        		// byte/byte leaf that widens.
				        		ArrayArithmetic.MultiplyUnsigned(bb, bb2, sbres, maxvalue, safetymax);
				        		break;
				        	default:
				        		throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
		        		}
		        		break;
		        	case BufferedImage.TYPE_USHORT_GRAY:
		        		// A byte image times a ushort image requires a ushort result.
		        		if (Result.getType() != BufferedImage.TYPE_USHORT_GRAY)
		        			throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
		        		bb = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
		        		sb = ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData();
		        		sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
        	    		ArrayArithmetic.MultiplyUnsigned(bb, sb, sbres, maxvalue, safetymax);
		        		break;
		        	default :
		        		throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        		}
        		break;
        	case BufferedImage.TYPE_USHORT_GRAY:
        		// A 16-bit first operand is accepted only when the second operand and the result
        		// are also 16-bit gray.
        		if(Original2.getType() == BufferedImage.TYPE_USHORT_GRAY && Result.getType() == BufferedImage.TYPE_USHORT_GRAY)
        		{
        			sb = ((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData();
        			sb2 = ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData();
        			sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
        	    	ArrayArithmetic.MultiplyUnsigned(sb, sb2, sbres, maxvalue, safetymax);
        		}
        		else
        			throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        		break;
        	// A binary first operand is combined with a gray second operand through
        	// ArrayComparator.CompareBinary, not through an arithmetic routine. The result type
        	// must match the second operand's type.
        	case BufferedImage.TYPE_BYTE_BINARY:
        		switch (Original2.getType())
        		{
	        		case BufferedImage.TYPE_BYTE_GRAY:
	        			if (Result.getType() != BufferedImage.TYPE_BYTE_GRAY)
	        				throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
	        			bb = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData(); 
	        			bb2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
	        			bbres = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
	        	    	// Width and height are passed because a TYPE_BYTE_BINARY buffer packs
	        	    	// eight pixels per byte with padded rows. Its array length alone does not
	        	    	// give the pixel grid. For example, a 10-pixel-wide row takes 2 bytes.
	        	    	ArrayComparator.CompareBinary(bb, "!=", 0, bb2, 0, bbres, Original1.getWidth(), Original1.getHeight());
	        			break;
	        		case BufferedImage.TYPE_USHORT_GRAY:
	        			if (Result.getType() != BufferedImage.TYPE_USHORT_GRAY)
	        				throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
	        			bb = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
	        			sb = ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData();
	        			sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
	        	    	// This is the same binary comparison with a 16-bit gray operand and
	        	    	// result. The packed binary array again needs the explicit width and
	        	    	// height.
	        	    	ArrayComparator.CompareBinary(bb, "!=", 0, sb, 0, sbres, Original1.getWidth(), Original1.getHeight());
	        			break;
		        	default : 
		        		throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        		}
        		break;
	        default:
	        	throw new IllegalArgumentException(MessageError(Original1, Original2, Result));
        }
    }
 
    /**
 	 * @param Original
 	 * @param Value
 	 * @param minvalue
 	 * @param safetymin
 	 * @param maxvalue
 	 * @param safetymax
 	 * @return result image
 	 */
 	public static BufferedImage Multiply(BufferedImage Original, int Value, int minvalue, int safetymin, int maxvalue, int safetymax)
     {
 		// The result copies Original. For a byte source this gives a byte result, one of the two
 		// types the writing overload accepts.
 		BufferedImage result = ImageNew.Same(Original);
 		Multiply(Original, Value, result, minvalue, safetymin, maxvalue, safetymax);
         return result;
     }
 	
 	/**
 	 * @param Original
 	 * @param Value
 	 * @param Result 
 	 * @param minvalue
 	 * @param safetymin
 	 * @param maxvalue
 	 * @param safetymax
 	 */
 	public static void Multiply(BufferedImage Original, int Value, BufferedImage Result, int minvalue, int safetymin, int maxvalue, int safetymax)
     { 
     	// Only dimensions are checked. The result type is validated per branch below, because a
     	// byte source may write into either a byte or a ushort result.
     	if( !ImageTools.areDimensionsEqual(Original, Result) )
            throw new IllegalArgumentException("Differents images dimensions."); 

         switch ( Original.getType() )
         {
         	case BufferedImage.TYPE_BYTE_GRAY: 
         		switch (Result.getType())
         		{
         			// An int Value and all four limits pass unchanged as int. The routine receives
         			// the full values, not narrowed ones.
         			case BufferedImage.TYPE_BYTE_GRAY: 
         				ArrayArithmetic.MultiplyUnsigned(((DataBufferByte)Original.getRaster().getDataBuffer()).getData(),
        				         	   					 Value,
        				         	   					 ((DataBufferByte)Result.getRaster().getDataBuffer()).getData(),
        				         	   					 minvalue, safetymin, maxvalue, safetymax);
         				break;
         			// A byte source with a 16-bit result lets products exceed 255 without the
         			// result element type being the limit.
         			case BufferedImage.TYPE_USHORT_GRAY:
         				ArrayArithmetic.MultiplyUnsigned(((DataBufferByte)Original.getRaster().getDataBuffer()).getData(),
         											     Value,
         											     ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData(),
         											     minvalue, safetymin, maxvalue, safetymax);
         				break;
         			default: 
         				throw new IllegalArgumentException(MessageError(Original, Value, Result));
         		}
         		break;
         	case BufferedImage.TYPE_USHORT_GRAY:
         		// For a 16-bit source, Result is cast to DataBufferUShort without a separate type
         		// check.
         		ArrayArithmetic.MultiplyUnsigned(((DataBufferUShort)Original.getRaster().getDataBuffer()).getData(), 
       				   				          (Value),
       				   				          ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData(),
       				   				          minvalue, safetymin, maxvalue, safetymax);
         		break;
             default:
            	 throw new IllegalArgumentException(MessageError(Original, Value, Result));
         }
     }
 	
 	/**
 	 * @param Original
 	 * @param Value
 	 * @param minvalue
 	 * @param safetymin
 	 * @param maxvalue
 	 * @param safetymax
 	 * @return result image
 	 */
 	public static BufferedImage Multiply(BufferedImage Original, double Value, int minvalue, int safetymin, int maxvalue, int safetymax)
    { 
		// The result copies Original. For custom float sources, this meets the float-result check
		// of the writing overload.
		BufferedImage result = ImageNew.Same(Original); 
		Multiply(Original, Value, result, minvalue, safetymin, maxvalue, safetymax);
        return result;
    }
 	
 	/**
 	 * Scales every pixel by a double factor, with separate lower and upper limits passed through
 	 * as int. Only dimensions are checked first, and then the source type selects the branch.
 	 * Custom rasters must hold floats on both sides, while byte gray sources may write into a byte
 	 * or ushort result. An int factor passed here is widened to double only when the six-argument
 	 * int overload does not match, which happens when the literal is not an int.
 	 */
 	public static void Multiply(BufferedImage Original, double Value, BufferedImage Result, int minvalue, int safetymin, int maxvalue, int safetymax)
    {	
 		if( !ImageTools.areDimensionsEqual(Original, Result) )
        throw new IllegalArgumentException("Differents images dimensions.");
    
 		switch( Original.getType() )
         {

         	// Custom images are accepted only with float buffers. A custom double raster is
         	// rejected here, although the two-argument Multiply(Original, double) accepts it.
         	case BufferedImage.TYPE_CUSTOM:
         		switch(Original.getRaster().getDataBuffer().getDataType())
         		{
         			case DataBuffer.TYPE_FLOAT:
         				// For float rasters, Value is narrowed to float and the limits stay int.
         				if( Result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT )
         					ArrayArithmetic.Multiply(((DataBufferFloat)Original.getRaster().getDataBuffer()).getData(), 
         											 (float)(Value), 
         											 ((DataBufferFloat)Result.getRaster().getDataBuffer()).getData(),
         											 minvalue, safetymin, maxvalue, safetymax);
         				else
         					throw new IllegalArgumentException(MessageError(Original, Value, Result));
         	    		break;
         	    	default : throw new IllegalArgumentException(MessageError(Original, Value, Result));
         		}
         		break;
         	case BufferedImage.TYPE_BYTE_GRAY: 
         		switch (Result.getType())
         		{
         			case BufferedImage.TYPE_BYTE_GRAY: 
                		// For byte gray sources, the double factor passes unchanged to
                		// MultiplyUnsigned, with Result's type choosing byte or ushort output.
                		ArrayArithmetic.MultiplyUnsigned(((DataBufferByte)Original.getRaster().getDataBuffer()).getData(), 
 							   				             (Value), 
 							   				             ((DataBufferByte)Result.getRaster().getDataBuffer()).getData(),
 							   				             minvalue, safetymin, maxvalue, safetymax);
                		break;
                	case BufferedImage.TYPE_USHORT_GRAY:
                		ArrayArithmetic.MultiplyUnsigned(((DataBufferByte)Original.getRaster().getDataBuffer()).getData(), 
							   				             (Value), 
							   				             ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData(),
							                             minvalue, safetymin, maxvalue, safetymax);
                		break;
                	default : 
                		throw new IllegalArgumentException(MessageError(Original, Value, Result));
         		}
         		break;
         	case BufferedImage.TYPE_USHORT_GRAY:
         		 // For 16-bit gray sources, the factor and limits pass unchanged, and Result is
         		 // cast as ushort.
         		 ArrayArithmetic.MultiplyUnsigned(((DataBufferUShort)Original.getRaster().getDataBuffer()).getData(), 
						   				          (Value), 
						   				          ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData(),
						   				          minvalue, safetymin, maxvalue, safetymax);
         		break;
             default:
            	 throw new IllegalArgumentException(MessageError(Original, Value, Result));
         }
    }
 	
 	/**
 	 * @param Original
 	 * @param Value
 	 * @return result image
 	 */
 	public static BufferedImage Multiply(BufferedImage Original, double Value)	{

        // There is no two-argument int overload, so Multiply(image, 2) widens 2 to double and
        // lands here. It then accepts only custom float or double rasters.
        BufferedImage result = ImageNew.Same(Original);
        Multiply(Original, Value, result);
        return result;
    }
 	
 	/**
 	 * @param Original
 	 * @param Value
 	 * @param Result
 	 */
 	public static void Multiply(BufferedImage Original, double Value, BufferedImage Result)
    {	
 		// Only dimensions are compared here. The result's element type is checked inside each
 		// branch.
 		if( !ImageTools.areDimensionsEqual(Original, Result) )
        throw new IllegalArgumentException("Differents images dimensions.");
    
 		switch( Original.getType() )
         {
 			// Only TYPE_CUSTOM images are accepted, with a float or double buffer matched by the
 			// same data type in Result.
 			case BufferedImage.TYPE_CUSTOM:
         		switch(Original.getRaster().getDataBuffer().getDataType())
         		{
         			case DataBuffer.TYPE_FLOAT:
         				// For float buffers, Value is narrowed to float. 0.1 becomes about
         				// 0.100000001.
         				if( Result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT )
         					ArrayArithmetic.Multiply(((DataBufferFloat)Original.getRaster().getDataBuffer()).getData(), 
         											 (float)(Value), 
         											 ((DataBufferFloat)Result.getRaster().getDataBuffer()).getData());
         				else
         					throw new IllegalArgumentException(MessageError(Original, Value, Result));
         	    		break;
         			case DataBuffer.TYPE_DOUBLE:
         				if( Result.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE )
         	    			ArrayArithmetic.Multiply(((DataBufferDouble)Original.getRaster().getDataBuffer()).getData(), 
						   				             Value, 
						   				             ((DataBufferDouble)Result.getRaster().getDataBuffer()).getData());
         				 else
        					throw new IllegalArgumentException(MessageError(Original, Value, Result));
        	    		break;
        	    	default : throw new IllegalArgumentException(MessageError(Original, Value, Result));
         		}
         		break;
         	default :
        		 throw new IllegalArgumentException(MessageError(Original, Value, Result));
         }
    }
 		
 	/**
 	 * @param image1
 	 * @param image2
 	 * @return result
 	 */
 	public static BufferedImage Average(BufferedImage image1, BufferedImage image2)
    {				
		// The result copies image1, which satisfies the same-type check of the three-argument
		// Average.
		BufferedImage result = ImageNew.Same(image1);
        Average(image1, image2, result);
        return result;
	}
 	
 	/**
 	 * 
 	 * @param image1
 	 * @param image2
 	 * @param result
 	 */
 	public static void Average(BufferedImage image1, BufferedImage image2, BufferedImage result)
    {	
 		// Both sources must have identical type and size. Pixels are paired by index, so a
 		// mismatch would pair unrelated samples.
 		if( !ImageTools.areDimensionsAndTypeEqual(image1, image2) )
 	       throw new IllegalArgumentException("Source images have different dimension or type.");
 		// The result must also match image1, so it can be written with the same buffer class.
 		if( !ImageTools.areDimensionsAndTypeEqual(image1, result) )
	       throw new IllegalArgumentException("Image source and result have different dimension or type.");
 		
 		byte[] bb1;
 		byte[] bb2;
 		byte[] bbres;
 		
 		short[] sb1;
 		short[] sb2;
 		short[] sbres;
 		
 		// Byte-per-sample colour types share the gray byte loop. Every channel byte is averaged on
 		// its own.
 		switch(image1.getType()){
	 		case(BufferedImage.TYPE_3BYTE_BGR):
	 		case(BufferedImage.TYPE_4BYTE_ABGR):  
	 		case(BufferedImage.TYPE_BYTE_GRAY):
	 			
	 			bb1 = ((DataBufferByte) image1.getRaster().getDataBuffer()).getData();
	 			bb2 = ((DataBufferByte) image2.getRaster().getDataBuffer()).getData();
	 			bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
	
	 			// Each sample is masked to its unsigned value, summed, halved as a double, and
	 			// narrowed. The cast truncates toward zero, so 3 and 4 give 3.5, which becomes 3.
	 			// 255 and 255 give 255.0, stored as byte -1, which is the pattern 0xFF.
	 			for (int i = 0; i < bb1.length; i++)
	 				bbres[i] =  (byte)((((bb1[i]&0xff) + (bb2[i]&0xff)) /(double)2));
	 			
	 			bbres = null;
	    		bb2 = null;
	    		bb1 = null;
	    		
	    		break;
	 		case(BufferedImage.TYPE_USHORT_GRAY):
	 			
	 			sb1= ((DataBufferUShort) image1.getRaster().getDataBuffer()).getData();
	 			sb2 = ((DataBufferUShort) image2.getRaster().getDataBuffer()).getData();
	 			sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
	
	 			// For 16-bit samples the 0xffff masks keep values unsigned. 65535 and 65535 give
	 			// 131070 / 2 = 65535, which narrows to short -1, the pattern 0xFFFF that reads
	 			// back as 65535.
	 			for (int i = 0; i < sb1.length; i++) 
	 				sbres[i] =  (short)((((sb1[i]&0xffff) + (sb2[i]&0xffff)) /(double)2));
	 			
	 			sbres = null;		
	    		sb2 = null;
	    		sb1 = null;
	    		
	    		break;
	     	default:
	    		throw new IllegalArgumentException("Image type not (yet) supported.");
    	}
 	}
 	
 	/**
 	 * @param images
 	 * @return average image
 	 */
 	public static BufferedImage Average(BufferedImage ...images)
    {			
		// The result copies the first image. All other images are assumed to share its layout.
		BufferedImage result = ImageNew.Same(images[0]);
        Average(result, images);
        return result;
	}
 	
 	/**
 	 * 
 	 * @param result
 	 * @param images
 	 */
 	public static void Average(BufferedImage result, BufferedImage ...images)
    {	
 		// Only images[0] is compared with the result for type and size.
 		if( !ImageTools.areDimensionsAndTypeEqual(images[0], result))
	       throw new IllegalArgumentException("Source images and result have different dimension or type.");
 		// Fewer than three images are refused. Averaging two images goes through the two-image
 		// overload, whose signature Java prefers for two arguments.
 		if (images.length < 3)
 		   throw new IllegalArgumentException("At least 3 images required.");
 		
 		byte[] bb;
 		byte[] bbres;
 		
 		short[] sb;
 		short[] sbres;
 		
 		// The grid size comes from the result, and the int[][] accumulator holds one running sum
 		// per pixel.
 		int width = result.getWidth();
 		int height = result.getHeight();
 		
 		// The sums are int. With 16-bit samples of at most 65535, they overflow only beyond 32768
 		// images: 32768 × 65535 = 2147450880 still fits in int, while one more image exceeds the
 		// int maximum.
 		int[][] sum = new int[height][width];
 		
 		
 		switch(result.getType()){
	 		case(BufferedImage.TYPE_3BYTE_BGR):
	 		case(BufferedImage.TYPE_4BYTE_ABGR):  
	 		case(BufferedImage.TYPE_BYTE_GRAY):
	 			bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
	 			
	 			int i;
	 			// i is declared outside the loop so that afterwards it equals images.length. It is
	 			// then used as the divisor.
	 			for ( i = 0; i < images.length; i++) 
	 			{ 
	 				bb = ((DataBufferByte) images[i].getRaster().getDataBuffer()).getData();
	 				int pos = 0;
	 				for (int y = 0; y < height; y++)
	 					for (int x = 0; x < width; x++)
	 					{
	 						// pos walks the flat buffer in step with y and x, one sample per
	 						// pixel. Each byte is masked to 0..255 before it is added.
	 						sum[y][x] += bb[pos]&0xff;
	 						pos++;
	 					}

	 				bb = null;
	 			}
	 			int pos = 0;
	 			for (int y = 0; y < height; y++)
 					for (int x = 0; x < width; x++)
 					{
 						// Each mean is rounded to the nearest integer, not truncated. For example,
 						// 10, 11 and 11 sum to 32, and 32 / 3 ≈ 10.67 rounds to 11.
 						bbres[pos] =  (byte)(Math.round((sum[y][x]/(double)i)));
 						pos++;
 					}

	 			bbres = null;

	    		break;
	 		case(BufferedImage.TYPE_USHORT_GRAY):
	 			sbres = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
	 			
	 			
	 			// i and pos are reused from the byte case, because a switch body is a single scope
	 			// in Java. Both are assigned before use here.
	 			for ( i = 0; i < images.length; i++) 
	 			{ 
	 				sb = ((DataBufferUShort) images[i].getRaster().getDataBuffer()).getData();
	 				pos = 0;
	 				for (int y = 0; y < height; y++)
	 					for (int x = 0; x < width; x++)
	 					{
	 						// The 0xffff mask keeps 16-bit samples unsigned, so 65535 adds as
	 						// 65535 and not as -1.
	 						sum[y][x] += sb[pos]&0xffff;
	 						pos++;
	 					}
	 				
	 				sb = null;
	 			}
	 			
	 			pos = 0;
	 			for (int y = 0; y < height; y++)
 					for (int x = 0; x < width; x++)
 					{
 						// Math.round returns a long, which is narrowed to short. A mean of 65535
 						// is stored as the pattern 0xFFFF.
 						sbres[pos] = (short)(Math.round((sum[y][x]/(double)i)));
 						pos++;
 					}
	 			
	 			sbres = null;	
	    		
	    		break;
	     	default:
	    		throw new IllegalArgumentException("Image type not (yet) supported.");
    	}
 		sum = null;
 	}
 	
 	/**
 	 * @param Original1
 	 * @param Original2
 	 * @return  result image
 	 */
 	public static BufferedImage And(BufferedImage Original1, BufferedImage Original2)
    {		
		// The result copies Original2.
		BufferedImage result = ImageNew.Same(Original2); 
        And(Original1, Original2, result);
        return result;
    }
 	
 	/**
 	 * @param Original1  first source image (gray level)
 	 * @param Original2   second source image (gray level)
 	 * @param Result  result image (gray level)
 	 */
 	public static void And(BufferedImage Original1, BufferedImage Original2, BufferedImage Result)
    {
    	byte[] bbin1;
    	byte[] bbin2;
    	byte[] bbres;
    	
    	short[] sbin1;
    	short[] sbin2;
    	short[] sbres;
    	
    	// Only dimensions are checked. The element type is chosen from Original1 alone, and the
    	// other two images are cast to the same buffer class.
    	if (!ImageTools.areDimensionsEqual(Original1, Original2) || 
    	   	!ImageTools.areDimensionsEqual(Original1, Result))
    	   throw new IllegalArgumentException("Differents images dimensions."); 
   
        switch(Original1.getType())
        {
        	case BufferedImage.TYPE_BYTE_GRAY:   
        		bbin1 = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
        		bbin2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
        		bbres = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
        		
        		// Both bytes are sign-extended to int before the AND, but their low 8 bits are the
        		// unsigned samples, and the cast keeps exactly those bits. For example, 0xF0 &
        		// 0x3C gives 0x30.
        		for (int x = 0;x < bbres.length;x++) 
        			bbres[x] = (byte)( (bbin1[x]) & (bbin2[x]) );
        		
        		bbres = null;
        		bbin2 = null;
        		bbin1 = null;
        		
        		break;

            case BufferedImage.TYPE_USHORT_GRAY:
          
            	sbin1 = ((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData();
            	sbin2 = ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData();
            	sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
            	
            	// The same holds for 16-bit samples: 0xFF00 & 0x0FF0 gives 0x0F00 in the low 16
            	// bits.
            	for (int x = 0;x < sbres.length; x++) 
            		sbres[x] = ( (short)( (sbin1[x]) & (sbin2[x]) ) );
            	
            	sbres = null;
        		sbin2 = null;
        		sbin1 = null;
        		
            	break;
            	
        	default:
        		throw new IllegalArgumentException("Image type not suported.");
        }
    }
    
    /**
     * 
     * @param Original1
     * @param Original2
     * @return  result image
     */
    public static BufferedImage Or(BufferedImage Original1, BufferedImage Original2)
    {		
		// The result copies Original2.
		BufferedImage result = ImageNew.Same(Original2);
        Or(Original1, Original2, result);
        return result;
    }
    
    /**
     * @param Original1  first source image (gray level)
     * @param Original2   second source image (gray level)
     * @param Result  result image (gray level)
     */
    public static void Or(BufferedImage Original1, BufferedImage Original2, BufferedImage Result)
    {
    	byte[] bbin1;
    	byte[] bbin2;
    	byte[] bbres;
    	
    	short[] sbin1;
    	short[] sbin2;
    	short[] sbres;
    	
    	// As with And, only sizes are compared. Original1's type decides how all three buffers are
    	// cast.
    	if (!ImageTools.areDimensionsEqual(Original1, Original2) || 
    	   	!ImageTools.areDimensionsEqual(Original1, Result))
    	   throw new IllegalArgumentException("Differents images dimensions."); 
   
        switch(Original1.getType())
        {
        	case BufferedImage.TYPE_BYTE_GRAY:   
        		bbin1 = ((DataBufferByte)Original1.getRaster().getDataBuffer()).getData();
        		bbin2 = ((DataBufferByte)Original2.getRaster().getDataBuffer()).getData();
        		bbres = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
        		
        		// The bitwise OR works on sign-extended bytes, and the byte cast restores the
        		// unsigned pattern. For example, 0xF0 | 0x0F gives 0xFF, read back as 255.
        		for (int x = 0;x < bbres.length;x++) 
        			bbres[x] = (byte)( (bbin1[x]) | (bbin2[x]) );
        		
        		bbres = null;
        		bbin2 = null;
        		bbin1 = null;
        		
        		break;

            case BufferedImage.TYPE_USHORT_GRAY:

            	sbin1 = ((DataBufferUShort)Original1.getRaster().getDataBuffer()).getData();
            	sbin2 = ((DataBufferUShort)Original2.getRaster().getDataBuffer()).getData();
            	sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
            	
            	// The 16-bit OR behaves the same way: 0x8000 | 0x0001 stores the pattern 0x8001.
            	for (int x = 0;x < sbres.length; x++) 
            		sbres[x] = ( (short)( (sbin1[x]) | (sbin2[x]) ) );
            	
            	sbres = null;
        		sbin2 = null;
        		sbin1 = null;
        		
            	break;
            	
        	default:
        		throw new IllegalArgumentException("Image type not suported.");
        }
    }
    
    /**
     * @param Original
     * @param modulo
     * @return  {@link BufferedImage}
     */
    public static BufferedImage Modulo(BufferedImage Original, int modulo)
    {		
		// The result copies Original, meeting the same-type check of the writing overload.
		BufferedImage result = ImageNew.Same(Original);
        Modulo(Original, modulo, result);
        return result;
    }
    
    /**
     * 
     * @param Original
     * @param modulo
     * @param Result
     */
    public static void Modulo(BufferedImage Original, int modulo, BufferedImage Result)
    {
    	int[] ibin;
        int[] ibres;
        
        byte[] bbin;
        byte[] bbres;
        
        short[] sbin;
        short[] sbres;
    	
    	// Source and result must share type and size, so one buffer class serves both.
    	if (!ImageTools.areDimensionsAndTypeEqual(Original, Result) || 
    	   	!ImageTools.areDimensionsEqual(Original, Result))
    	   throw new IllegalArgumentException("Images have different types or dimensions."); 
   
        switch(Original.getType())
        {
        	// Custom images are accepted only with int buffers. The modulus passes as an int
        	// without narrowing.
        	case BufferedImage.TYPE_CUSTOM:
        		switch(Original.getRaster().getDataBuffer().getDataType())
        		{
	        		case DataBuffer.TYPE_INT:
		        		ibin = ((DataBufferInt)Original.getRaster().getDataBuffer()).getData();
		        		ibres = ((DataBufferInt)Result.getRaster().getDataBuffer()).getData();
		        		ArrayArithmetic.Modulo(ibin, modulo, ibres);
		        		ibres = null;
		        		ibin = null;
		        		
		        		break;
	        		default:
	        			throw new IllegalArgumentException("DataBuffer type not suported (only TYPE_INT).");
        		}
        		break;
        	case BufferedImage.TYPE_BYTE_GRAY:   
        	// TYPE_3BYTE_BGR shares the byte branch, so each colour byte is reduced on its own as
        	// part of one flat array.
        	case BufferedImage.TYPE_3BYTE_BGR:
	    		bbin = ((DataBufferByte)Original.getRaster().getDataBuffer()).getData();
	    		bbres = ((DataBufferByte)Result.getRaster().getDataBuffer()).getData();
	    		// The modulus is narrowed to byte, so only its low 8 bits arrive. 200 arrives as
	    		// the pattern 0xC8 and 256 arrives as 0.
	    		ArrayArithmetic.Modulo(bbin, (byte)modulo, bbres);
	    		bbres = null;
	    		bbin = null;
        		
        		break;

            case BufferedImage.TYPE_USHORT_GRAY:

            	sbin = ((DataBufferUShort)Original.getRaster().getDataBuffer()).getData();
            	sbres = ((DataBufferUShort)Result.getRaster().getDataBuffer()).getData();
            	// For 16-bit gray, the modulus is narrowed to short. 70000 arrives as 4464.
            	ArrayArithmetic.Modulo(sbin, (short)modulo, sbres);
            	sbres = null;
        		sbin = null;
            	break;
            	
        	default:
        		throw new IllegalArgumentException("Image type not suported (yet).");
        }
    }
	
}
