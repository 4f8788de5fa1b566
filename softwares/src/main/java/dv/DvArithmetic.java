package dv;

import arrays.ArrayArithmetic;

import utils.strings.StringToolsImageDV;

/**
 * Arithmetic operations for computing on images.
 */

public class DvArithmetic {
	/**
	 * Builds the text for an unsupported type combination. The second operand arrives boxed: a DV,
	 * or an autoboxed int or double scalar from the scalar overloads.
	 */
	private static String MessageError(DV src1, Object src2, DV res)
	{
		StringBuilder message = new StringBuilder(1111);
		message.append("Configuration not supported: Add/Sub(");
		message.append(StringToolsImageDV.NameOfType(src1.Type)).append(", ");
		// Only DV, Integer, Float and Double are named. Any other kind of operand ends in an Error
		// rather than an IllegalArgumentException.
		if(src2 instanceof DV)
			message.append(StringToolsImageDV.NameOfType(((DV)src2).Type)).append(", ");
		else if(src2 instanceof Integer)
			message.append("int, ");
		else if(src2 instanceof Float)
			message.append("float, ");
		else if(src2 instanceof Double)
			message.append("double, ");
		else
			throw new Error("Bug: must not occured.");
		message.append(StringToolsImageDV.NameOfType(res.Type)).append(", ");
		message.append("int, int)");
		return message.toString();
	}

	//ADDITION
	/**
	 * Compute the sum of two image without thresholding the result.
	 *
	 * @param src1
	 * @param src2
	 * @return
	 */
	public static DV Add( final DV src1, final DV src2 )
	{
		DV result = DvNew.Same( src1 );
		Add(src1, src2, result);
		return result;
	}

	/**
	 * Compute the sum of two image without thresholding the result.
	 *
	 * @param src1
	 * @param src2
	 * @param Result
	 */
	public static void Add( final DV src1, final DV src2, final DV Result )
	{
		// Both dimension checks run before any channel is written, so a size mismatch leaves
		// Result untouched.
		if( !DvTools.areDimensionsEqual(src1, src2) )
		{
			throw new IllegalArgumentException("Different DV dimensions.");
		}
		if( !DvTools.areDimensionsEqual(src1, Result) )
		{
			throw new IllegalArgumentException("Different DV dimensions.");
		}

		// Types are checked inside the loop, but they are the same for every channel. A bad
		// combination therefore throws on channel 0, before any data is written.
		for(int c = 0; c < src1.Channel; c++ )
		{
			// This overload dispatches on src2's type, unlike the thresholded one, which
			// dispatches on src1. The allowed combinations differ between them.
			switch( src2.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					if( src1.Type != DV.TYPE_FLOAT_GRAY || Result.Type != DV.TYPE_FLOAT_GRAY )
					{
						throw new IllegalArgumentException( MessageError(src1, src2, Result) );
					}
					ArrayArithmetic.Add(src1.getDataBufferFloat( c ), src2.getDataBufferFloat( c ), Result.getDataBufferFloat( c ) );
					break;

				// A BYTE second operand may be added to a BYTE, SHORT or FLOAT first operand. The
				// result must have the first operand's type.
				case DV.TYPE_BYTE_GRAY: //BYTE
					switch( src1.Type )
					{
						case DV.TYPE_BYTE_GRAY:
							if( Result.Type != DV.TYPE_BYTE_GRAY )
							{
								throw new IllegalArgumentException( MessageError(src1, src2, Result) );
							}
							ArrayArithmetic.AddUnsigned(src1.getDataBufferByte( c ), src2.getDataBufferByte( c ), Result.getDataBufferByte( c ) );
							break;

						case DV.TYPE_SHORT_GRAY: //SHORT
							if( Result.Type != DV.TYPE_SHORT_GRAY )
							{
								throw new IllegalArgumentException( MessageError(src1, src2, Result) );
							}
							// The wider SHORT operand is src1 here. The byte buffer only ever
							// appears as src2.
							ArrayArithmetic.AddUnsigned(src1.getDataBufferShort( c ), src2.getDataBufferByte( c ), Result.getDataBufferShort( c ) );
							break;
							
						case DV.TYPE_FLOAT_GRAY: //FLOAT
							if( Result.Type != DV.TYPE_FLOAT_GRAY )
							{
								throw new IllegalArgumentException( MessageError(src1, src2, Result) );
							}
							ArrayArithmetic.Add(src1.getDataBufferFloat( c ), src2.getDataBufferByte( c ), Result.getDataBufferFloat( c ) );
							break;

						default:
							throw new IllegalArgumentException( MessageError(src1, src2, Result) );
					}
					break;

				case DV.TYPE_SHORT_GRAY: //SHORT
					if( src1.Type != DV.TYPE_SHORT_GRAY || Result.Type != DV.TYPE_SHORT_GRAY )
					{
						throw new IllegalArgumentException( MessageError(src1, src2, Result) );
					}
					ArrayArithmetic.AddUnsigned(src1.getDataBufferShort( c ), src2.getDataBufferShort( c ), Result.getDataBufferShort( c ) );
					break;

				case DV.TYPE_INT_GRAY: //INT
					if( src1.Type != DV.TYPE_INT_GRAY || Result.Type != DV.TYPE_INT_GRAY )
					{
						throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
					}
					ArrayArithmetic.Add(src1.getDataBufferInt( c ), src2.getDataBufferInt( c ), Result.getDataBufferInt( c ) );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					if( src1.Type != DV.TYPE_DOUBLE_GRAY || Result.Type != DV.TYPE_DOUBLE_GRAY )
					{
						throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
					}
					ArrayArithmetic.Add(src1.getDataBufferDouble( c ), src2.getDataBufferDouble( c ), Result.getDataBufferDouble( c ) );
					break;

				default:
					throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
			}
		}
	}

	/**
	 * Compute the sum of two DV with threshold.
	 *
	 * @param src1
	 * @param src2
	 * @return DV (same type as src2)
	 */
	public static DV Add( final DV src1, final DV src2, final int Threshold, final int SafeValue )
	{
		DV result = DvNew.Same( src2 );
		Add(src1, src2, result, Threshold, SafeValue);
		return result;
	}

	/**
	 * Compute the sum of two DV with threshold.
	 *
	 * @param src1
	 * @param src2
	 * @param Result
	 */
	public static void Add( final DV src1, final DV src2, final DV Result, final int Threshold, final int SafeValue )
	{
		if( !DvTools.areDimensionsEqual(src1, src2) )
		{
			throw new IllegalArgumentException("Differents DV dimensions.");
		}
		if( !DvTools.areDimensionsEqual(src1, Result) )
		{
			throw new IllegalArgumentException("Differents DV dimensions.");
		}

		// As in the unthresholded Add, the type check repeats per channel. A mismatch throws on
		// channel 0, before anything is written.
		for(int c = 0; c < src1.Channel; c++ )
		{
			// This overload dispatches on src1's type. BYTE + BYTE may land in a BYTE or a SHORT
			// result. BYTE + SHORT must land in SHORT.
			switch( src1.Type )
			{
				case DV.TYPE_BYTE_GRAY: //BYTE
					switch( src2.Type )
					{
						case DV.TYPE_BYTE_GRAY:
							switch( Result.Type )
							{
								case DV.TYPE_BYTE_GRAY:
									// Threshold and SafeValue are narrowed to byte, keeping only
									// the low 8 bits. For example, 300 becomes 44, and 200 keeps
									// its bit pattern but reads as -56 when signed.
									ArrayArithmetic.AddUnsigned(src1.getDataBufferByte( c ), src2.getDataBufferByte( c ), Result.getDataBufferByte( c ), 
															(byte)Threshold, (byte)SafeValue );
									break;

								case DV.TYPE_SHORT_GRAY:
									// With a SHORT result the int Threshold and SafeValue are
									// passed without narrowing.
									ArrayArithmetic.AddUnsigned(src1.getDataBufferByte( c ), src2.getDataBufferByte( c ), Result.getDataBufferShort( c ),
															Threshold, SafeValue );
									break;

								default:
									throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
							}
							break;

						case DV.TYPE_SHORT_GRAY: //SHORT
							if( Result.Type != DV.TYPE_SHORT_GRAY )
							{
								throw new IllegalArgumentException(  MessageError(src1, src2, Result) );
							}
							ArrayArithmetic.AddUnsigned(src1.getDataBufferByte( c ), src2.getDataBufferShort( c ), Result.getDataBufferShort( c ),
													Threshold, SafeValue );
							break;

						default:
							throw new IllegalArgumentException( MessageError(src1, src2, Result) );
					}
					break;

				case DV.TYPE_SHORT_GRAY: //SHORT
					if( src2.Type != DV.TYPE_SHORT_GRAY  || Result.Type != DV.TYPE_SHORT_GRAY )
					{
						throw new IllegalArgumentException(  MessageError(src1, src2, Result) );
					}
					// Narrowing to short keeps the low 16 bits. For example, 70000 becomes 4464.
					ArrayArithmetic.AddUnsigned(src1.getDataBufferShort( c ), src2.getDataBufferShort( c ), Result.getDataBufferShort( c ), 
												(short)Threshold, (short)SafeValue );
					break;

				case DV.TYPE_INT_GRAY: //INT
					if( src2.Type != DV.TYPE_INT_GRAY  || Result.Type != DV.TYPE_INT_GRAY )
					{
						throw new IllegalArgumentException(  MessageError(src1, src2, Result) );
					}
					ArrayArithmetic.Add(src1.getDataBufferInt( c ), src2.getDataBufferInt( c ), Result.getDataBufferInt( c ), 
													Threshold, SafeValue );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					if( src2.Type != DV.TYPE_DOUBLE_GRAY  || Result.Type != DV.TYPE_DOUBLE_GRAY )
					{
						throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
					}
					ArrayArithmetic.Add(src1.getDataBufferDouble( c ), src2.getDataBufferDouble( c ), Result.getDataBufferDouble( c ),
										Threshold, SafeValue );
					break;

				case DV.TYPE_FLOAT_GRAY: //FLOAT
					if( src2.Type != DV.TYPE_FLOAT_GRAY  || Result.Type != DV.TYPE_FLOAT_GRAY )
					{
						throw new IllegalArgumentException(  MessageError(src1, src2, Result) );
					}
					ArrayArithmetic.Add(src1.getDataBufferFloat( c ), src2.getDataBufferFloat( c ), Result.getDataBufferFloat( c ), 
										Threshold, SafeValue );
					break;

				default:
					throw new IllegalArgumentException( MessageError(src1, src2, Result) );
			}
		}
	}
	
	/**
	 * Add an integer to an image with threshold.
	 *
	 * @param Original : original image
	 * @param Value : scalar integer to add
	 * @return DV (same type and resolution as original image)
	 */
	public static DV Add( final DV Original, final int Value, final int Threshold, final int SafeValue )
	{
		DV result = DvNew.Same( Original );
		Add(Original, Value, result, Threshold, SafeValue);
		return result;
	}
	
	/**
	 * Add an integer to an image with threshold.
	 *
	 * @param Source : original image
	 * @param Value : scalar integer to add
	 * @param Result : result image
	 */
	public static void Add( final DV Source, final int Value, final DV Result, final int Threshold, final int SafeValue )
	{
		// Source and Result must match in both type and dimensions. Each channel is processed with
		// no mixing of types.
		if( !DvTools.areDimensionsAndTypeEqual(Source, Result) )
		{
			throw new IllegalArgumentException("Differents DV types or dimensions.");
		}

		for(int c = 0; c < Source.Channel; c++ )
		{
			switch( Source.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					ArrayArithmetic.Add( Source.getDataBufferFloat( c ), Value, Result.getDataBufferFloat( c ), Threshold, SafeValue );
					break;

				case DV.TYPE_BYTE_GRAY: //BYTE
					// Value, Threshold and SafeValue are all cast to byte, so only their low 8
					// bits reach the unsigned routine. For example, Value 260 adds 4.
					ArrayArithmetic.AddUnsigned(Source.getDataBufferByte( c ), (byte)Value, Result.getDataBufferByte( c ), 
												(byte)Threshold, (byte)SafeValue );
					break;

				case DV.TYPE_SHORT_GRAY: //SHORT
					// Value, Threshold and SafeValue are cast to short, so only their low 16 bits
					// reach the unsigned routine.
					ArrayArithmetic.AddUnsigned(Source.getDataBufferShort( c ), (short)Value, Result.getDataBufferShort( c ), 
												(short)Threshold, (short)SafeValue );
					break;

				case DV.TYPE_INT_GRAY: //INT
					ArrayArithmetic.Add(Source.getDataBufferInt( c ), Value, Result.getDataBufferInt( c ), Threshold, SafeValue );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					ArrayArithmetic.Add(Source.getDataBufferDouble( c ), Value, Result.getDataBufferDouble( c ), Threshold, SafeValue );
					break;

				default:
					// The int Value is autoboxed to Integer, which MessageError reports as "int".
					throw new IllegalArgumentException( MessageError(Source, Value, Result)  );
			}
		}
	}
	
	/**
	 * Add a scalar to an image with threshold.
	 *
	 * @param Original : original image
	 * @param Value : scalar value to add
	 * @param Threshold
	 * @param SafeValue
	 * @return DV (same type as original image)
	 */
	public static DV Add( final DV Original, final double Value, final int Threshold, final int SafeValue )
	{
		DV result = DvNew.Same( Original );
		Add(Original, Value, result, Threshold, SafeValue);
		return result;
	}
	
	/**
	 * Add a scalar to an image with threshold.
	 *
	 * @param Source : original image
	 * @param Value : scalar value to add
	 * @param Result : result image
	 * @param Threshold
	 * @param SafeValue
	 */
	public static void Add( final DV Source, final double Value, final DV Result, final int Threshold, final int SafeValue )
	{
		if( !DvTools.areDimensionsAndTypeEqual(Source, Result) )
		{
			throw new IllegalArgumentException("Differents DV types or dimensions.");
		}

		for(int c = 0; c < Source.Channel; c++ )
		{
			switch( Source.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					// Value is narrowed to float. Precision beyond float's 24-bit mantissa is
					// lost, so 16777217.0 becomes 16777216.
					ArrayArithmetic.Add( Source.getDataBufferFloat( c ), (float)Value, Result.getDataBufferFloat( c ), Threshold, SafeValue );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					ArrayArithmetic.Add(Source.getDataBufferDouble( c ), Value, Result.getDataBufferDouble( c ), Threshold, SafeValue );
					break;

				default:
					throw new IllegalArgumentException( MessageError(Source, Value, Result)  );
			}
		}
	}
	
	/**
	 * Add a scalar to an image without threshold.
	 *
	 * @param Original : original image
	 * @param Value : scalar value to add
	 * @return DV (same type and resolution as original image)
	 */
	public static DV Add( final DV Original, final double Value )
	{
		DV result = DvNew.Same( Original );
		Add(Original, Value, result);
		return result;
	}
  
	/**
	 * Add a scalar to an image without threshold.
	 *
	 * @param Source : original image
	 * @param Value : scalar value to add
	 * @param Result : result image
	 */
	public static void Add( final DV Source, final double Value, final DV Result )
	{
		if( !DvTools.areDimensionsAndTypeEqual(Source, Result) )
		{
			throw new IllegalArgumentException("Differents DV types or dimensions.");
		}

		for(int c = 0; c < Source.Channel; c++ )
		{
			switch( Source.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					ArrayArithmetic.Add( Source.getDataBufferFloat( c ), (float)Value, Result.getDataBufferFloat( c ) );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					ArrayArithmetic.Add(Source.getDataBufferDouble( c ), Value, Result.getDataBufferDouble( c ) );
					break;

				default:
					throw new IllegalArgumentException( MessageError(Source, Value, Result)  );
			}
		}
	}
	
	//SUBTRACT
	/**
	 * Compute the difference between two images without thresholding.
	 *
	 * @param src1
	 * @param src2
	 * @return DV
	 */
	public static DV Subtract( final DV src1, final DV src2 )
	{
		DV result = DvNew.Same( src1 );
		Subtract(src1, src2, result);
		return result;
	}

	/**
	 * Compute the difference between two images without thresholding.
	 *
	 * @param src1
	 * @param src2
	 * @param Result
	 */
	public static void Subtract( final DV src1, final DV src2, final DV Result )
	{
		if( !DvTools.areDimensionsEqual(src1, src2) )
		{
			throw new IllegalArgumentException("Different DV dimensions.");
		}
		if( !DvTools.areDimensionsEqual(src1, Result) )
		{
			throw new IllegalArgumentException("Different DV dimensions.");
		}

		for(int c = 0; c < src1.Channel; c++ )
		{
			// Dispatches on src2's type. A BYTE second operand may be taken from a BYTE or SHORT
			// first operand. A FLOAT first operand is not offered here, unlike in Add.
			switch( src2.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					if( src1.Type != DV.TYPE_FLOAT_GRAY || Result.Type != DV.TYPE_FLOAT_GRAY )
					{
						throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
					}
					ArrayArithmetic.Subtract(src1.getDataBufferFloat( c ), src2.getDataBufferFloat( c ), Result.getDataBufferFloat( c ) );
					break;

				case DV.TYPE_BYTE_GRAY: //BYTE
					switch( src1.Type )
					{
						case DV.TYPE_BYTE_GRAY:
							if( Result.Type != DV.TYPE_BYTE_GRAY )
							{
								throw new IllegalArgumentException(  MessageError(src1, src2, Result) );
							}
							ArrayArithmetic.SubtractUnsigned(src1.getDataBufferByte( c ), src2.getDataBufferByte( c ), Result.getDataBufferByte( c ) );
							break;

						case DV.TYPE_SHORT_GRAY: //SHORT
							if( Result.Type != DV.TYPE_SHORT_GRAY )
							{
								throw new IllegalArgumentException(  MessageError(src1, src2, Result) );
							}
							// The SHORT first operand is the minuend, and the byte buffer is
							// subtracted from it.
							ArrayArithmetic.SubtractUnsigned(src1.getDataBufferShort( c ), src2.getDataBufferByte( c ) , Result.getDataBufferShort( c ) );
							break;

						default:
							throw new IllegalArgumentException( MessageError(src1, src2, Result) );
					}
					break;

				case DV.TYPE_SHORT_GRAY: //SHORT
					if( src1.Type != DV.TYPE_SHORT_GRAY || Result.Type != DV.TYPE_SHORT_GRAY )
					{
						throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
					}
					ArrayArithmetic.SubtractUnsigned(src1.getDataBufferShort( c ), src2.getDataBufferShort( c ), Result.getDataBufferShort( c ) );
					break;

				case DV.TYPE_INT_GRAY: //INT
					if( src1.Type != DV.TYPE_INT_GRAY  || Result.Type != DV.TYPE_INT_GRAY )
					{
						throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
					}
					ArrayArithmetic.Subtract(src1.getDataBufferInt( c ), src2.getDataBufferInt( c ), Result.getDataBufferInt( c ) );
					break;

				case  DV.TYPE_DOUBLE_GRAY:
					if( src1.Type != DV.TYPE_DOUBLE_GRAY  || Result.Type != DV.TYPE_DOUBLE_GRAY )
					{
						throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
					}
					ArrayArithmetic.Subtract(src1.getDataBufferDouble( c ) , src2.getDataBufferDouble( c ), Result.getDataBufferDouble( c ) );
					break;

				default:
					throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
			}
		}
	}

	/**
	 * Compute the difference between two images with thresholding.
	 *
	 * @param src1
	 * @param src2
	 * @return DV: Similar to src2 object
	 */
	public static DV Subtract( final DV src1, final DV src2, final int Threshold, final int SafeValue )
	{
		DV result = DvNew.Same( src2 );
		Subtract(src1, src2, result, Threshold, SafeValue);
		return result;
	}
  
	/**
	 * Compute the difference between two images with thresholding.
	 *
	 * @param src1
	 * @param src2
	 * @param Result
	 */
	public static void Subtract( final DV src1, final DV src2, final DV Result, final int Threshold, final int SafeValue )
	{
		if( !DvTools.areDimensionsEqual(src1, src2) )
		{
			throw new IllegalArgumentException("Differents DV dimensions.");
		}
		if( !DvTools.areDimensionsEqual(src1, Result) )
		{
			throw new IllegalArgumentException("Differents DV dimensions.");
		}

		for(int c = 0; c < src1.Channel; c++ )
		{
			// Dispatches on src1's type, and all three images must share one type. There is no
			// BYTE-to-SHORT widening here, unlike the thresholded Add.
			switch( src1.Type )
			{
				case DV.TYPE_BYTE_GRAY: //BYTE
					if( src2.Type != DV.TYPE_BYTE_GRAY  || Result.Type != DV.TYPE_BYTE_GRAY )
					{
						throw new IllegalArgumentException(  MessageError(src1, src2, Result) );
					}
					// Threshold and SafeValue are narrowed to their low 8 bits. For example, 256
					// becomes 0.
					ArrayArithmetic.SubtractUnsigned(src1.getDataBufferByte( c ), src2.getDataBufferByte( c ), Result.getDataBufferByte( c ), 
													(byte)Threshold, (byte)SafeValue );
					break;

				case DV.TYPE_SHORT_GRAY: //SHORT
					if( src2.Type != DV.TYPE_SHORT_GRAY  || Result.Type != DV.TYPE_SHORT_GRAY )
					{
						throw new IllegalArgumentException(  MessageError(src1, src2, Result) );
					}
					ArrayArithmetic.SubtractUnsigned(src1.getDataBufferShort( c ), src2.getDataBufferShort( c ), Result.getDataBufferShort( c ), 
													(short)Threshold, (short)SafeValue );
					break;

				case DV.TYPE_INT_GRAY: //INT
					if( src2.Type != DV.TYPE_INT_GRAY  || Result.Type != DV.TYPE_INT_GRAY )
					{
						throw new IllegalArgumentException(  MessageError(src1, src2, Result) );
					}
					ArrayArithmetic.Subtract(src1.getDataBufferInt( c ), src2.getDataBufferInt( c ), Result.getDataBufferInt( c ), 
													 Threshold, SafeValue );
					break;

				case DV.TYPE_FLOAT_GRAY: //FLOAT
					if( src2.Type != DV.TYPE_FLOAT_GRAY  || Result.Type != DV.TYPE_FLOAT_GRAY )
					{
						throw new IllegalArgumentException( MessageError(src1, src2, Result)  );
					}
					ArrayArithmetic.Subtract( src1.getDataBufferFloat( c ), src2.getDataBufferFloat( c ), Result.getDataBufferFloat( c ), 
										 Threshold, SafeValue );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					if( src2.Type != DV.TYPE_DOUBLE_GRAY  || Result.Type != DV.TYPE_DOUBLE_GRAY )
					{
						throw new IllegalArgumentException(  MessageError(src1, src2, Result) );
					}
					ArrayArithmetic.Subtract(src1.getDataBufferDouble( c ), src2.getDataBufferDouble( c ), Result.getDataBufferDouble( c ), 
												Threshold, SafeValue );
					break;

				default:
					throw new IllegalArgumentException(  MessageError(src1, src2, Result)  );
			}
		}
	}
	
	/**
	 * Subtract an integer from an image without thresholding.
	 *
	 * @param Original : original image
	 * @param Value : scalar integer to subtract
	 * @return DV (same type and resolution as original image)
	 */
	public static DV Subtract( final DV Original, final int Value )
	{
		DV result = DvNew.Same( Original );
		Subtract(Original, Value, result);
		return result;
	}
  
	/**
	 * Subtract an integer from an image without thresholding.
	 *
	 * @param Source : original image
	 * @param Value : scalar integer to subtract
	 * @param Result : result image
	 */
	public static void Subtract( final DV Source, final int Value, final DV Result )
	{
		if( ! DvTools.areDimensionsAndTypeEqual(Source, Result) )
		{
			throw new IllegalArgumentException("Differents DV types or dimensions.");
		}

		for(int c = 0; c < Source.Channel; c++ )
		{
			switch( Source.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					ArrayArithmetic.Subtract( Source.getDataBufferFloat( c ), Value, Result.getDataBufferFloat( c ) );
					break;

				case DV.TYPE_BYTE_GRAY: //BYTE
					// Value is cast to byte. For example, subtracting 256 passes 0, and
					// subtracting 255 passes the bit pattern 0xFF.
					ArrayArithmetic.SubtractUnsigned(Source.getDataBufferByte( c ), (byte)Value, Result.getDataBufferByte( c ) );
					break;

				case DV.TYPE_SHORT_GRAY: //SHORT
					// Value is cast to short, keeping its low 16 bits. For example, 65536 passes
					// 0.
					ArrayArithmetic.SubtractUnsigned(Source.getDataBufferShort( c ), (short)Value, Result.getDataBufferShort( c ) );
					break;

				case DV.TYPE_INT_GRAY: //INT
					ArrayArithmetic.Subtract(Source.getDataBufferInt( c ), Value, Result.getDataBufferInt( c ) );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					ArrayArithmetic.Subtract( Source.getDataBufferDouble( c ), Value, Result.getDataBufferDouble( c ) );
					break;

				default:
					throw new IllegalArgumentException( MessageError(Source, Value, Result)  );
			}
		}
	}

	/**
	 * Subtract an integer from an image with thresholding.
	 *
	 * @param Original : original image
	 * @param Value : scalar integer to subtract
	 * @param Threshold
	 * @param SafeValue
	 * @return DV (same type and resolution as original image)
	 */
	public static DV Subtract( final DV Original, final int Value, final int Threshold, final int SafeValue )
	{
		DV result = DvNew.Same( Original );
		Subtract(Original, Value, result, Threshold, SafeValue);
		return result;
	}
  
	/**
	 * Subtract an integer from an image with thresholding.
	 *
	 * @param Source : original image
	 * @param Value : scalar integer to subtract
	 * @param Result : result image
	 * @param Threshold
	 * @param SafeValue
	 */
	public static void Subtract( final DV Source, final int Value, final DV Result, final int Threshold, final int SafeValue )
	{
		if( !DvTools.areDimensionsAndTypeEqual(Source, Result) )
		{
			throw new IllegalArgumentException("Differents DV types or dimensions.");
		}

		for(int c = 0; c < Source.Channel; c++ )
		{
			switch( Source.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					ArrayArithmetic.Subtract(Source.getDataBufferFloat( c ), Value, Result.getDataBufferFloat( c ), Threshold, SafeValue );
					break;

				case DV.TYPE_BYTE_GRAY: //BYTE
					ArrayArithmetic.SubtractUnsigned( Source.getDataBufferByte( c ), (byte)Value, Result.getDataBufferByte( c ), 
														(byte)Threshold, (byte)SafeValue );
					break;

				case DV.TYPE_SHORT_GRAY: //SHORT
					ArrayArithmetic.SubtractUnsigned(Source.getDataBufferShort( c ), (short)Value, Result.getDataBufferShort( c ), 
														(short)Threshold, (short)SafeValue );
					break;

				case DV.TYPE_INT_GRAY: //INT
					ArrayArithmetic.Subtract(Source.getDataBufferInt( c ), Value, Result.getDataBufferInt( c ), Threshold, SafeValue );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					ArrayArithmetic.Subtract(Source.getDataBufferDouble( c ), Value, Result.getDataBufferDouble( c ), 
											Threshold, SafeValue );
					break;

				default:
					throw new IllegalArgumentException( MessageError(Source, Value, Result)  );
			}
		}
	}

	/**
	 * Subtract a scalar from an image with thresholding.
	 *
	 * @param Original : original image
	 * @param Value : scalar value to subtract
	 * @param Threshold
	 * @param SafeValue
	 * @return DV (same type and resolution as original image)
	 */
	public static DV Subtract( final DV Original, final double Value, final double Threshold, final double SafeValue )
	{
		DV result = DvNew.Same( Original );
		Subtract(Original, Value, result, Threshold, SafeValue);
		return result;
	}

	/**
	 * Subtract a scalar from an image with thresholding.
	 *
	 * @param Source : original image
	 * @param Value : scalar value to subtract
	 * @param Result : result image
	 * @param Threshold
	 * @param SafeValue
	 */
	public static void Subtract( final DV Source, final double Value, final DV Result, final double Threshold, final double SafeValue )
	{
		if( !DvTools.areDimensionsAndTypeEqual(Source, Result) )
		{
			throw new IllegalArgumentException("Differents DV types or dimensions.");
		}

		for(int c = 0; c < Source.Channel; c++ )
		{
			switch( Source.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					// Value, Threshold and SafeValue are all narrowed to float before use on FLOAT
					// images.
					ArrayArithmetic.Subtract(Source.getDataBufferFloat( c ), (float)Value, Result.getDataBufferFloat( c ),
											(float)Threshold, (float)SafeValue );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					ArrayArithmetic.Subtract(Source.getDataBufferDouble( c ), Value, Result.getDataBufferDouble( c ),
											Threshold, SafeValue );
					break;

				default:
					throw new IllegalArgumentException( MessageError(Source, Value, Result)  );
			}
		}
	}

	/**
	 * Subtract a scalar from an image without thresholding.
	 *
	 * @param Original : original image
	 * @param Value : scalar value to subtract
	 * @return DV (same type and resolution as original image)
	 */
	public static DV Subtract( final DV Original, final double Value )
	{
		DV result = DvNew.Same( Original );
		Subtract(Original, Value, result);
		return result;
	}

	/**
	 * Subtract a scalar from an image without thresholding.
	 *
	 * @param Source : original image
	 * @param Value : scalar value to subtract
	 * @param Result : result image
	 */
	public static void Subtract( final DV Source, final double Value, final DV Result )
	{
		if( !DvTools.areDimensionsAndTypeEqual(Source, Result) )
		{
			throw new IllegalArgumentException("Differents DV types or dimensions.");
		}

		for(int c = 0; c < Source.Channel; c++ )
		{
			switch( Source.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					ArrayArithmetic.Subtract(Source.getDataBufferFloat( c ), (float)Value, Result.getDataBufferFloat( c ) );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					ArrayArithmetic.Subtract(Source.getDataBufferDouble( c ), Value, Result.getDataBufferDouble( c ) );
					break;

				default:
					throw new IllegalArgumentException( MessageError(Source, Value, Result)  );
			}
		}
	}
	
	/**
	 * Multiply an image by a scalar with bounds.
	 *
	 * @param Original : original image
	 * @param Value : scalar multiplier
	 * @param minvalue
	 * @param safetymin
	 * @param maxvalue
	 * @param safetymax
	 * @return DV (same type and resolution as original image)
	 */
	public static DV Multiply( final DV Original, final double Value, final int minvalue, final int safetymin, final int maxvalue, final int safetymax )
	{
		DV result = DvNew.Same( Original );
		Multiply(Original, Value, result, minvalue, safetymin, maxvalue, safetymax);
		return result;
	}
  
	/**
	 * Multiply an image by a scalar with bounds.
	 *
	 * @param Source : original image
	 * @param Value : scalar multiplier
	 * @param Result : result image
	 * @param minvalue
	 * @param safetymin
	 * @param maxvalue
	 * @param safetymax
	 */
	public static void Multiply( final DV Source, final double Value, final DV Result, final int minvalue, final int safetymin, final int maxvalue, final int safetymax )
	{
		if( !DvTools.areDimensionsAndTypeEqual(Source, Result) )
		{
			throw new IllegalArgumentException("Differents DV types or dimensions.");
		}

		for(int c = 0; c < Source.Channel; c++ )
		{
			switch( Source.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					ArrayArithmetic.Multiply(Source.getDataBufferFloat( c ), (float)Value, Result.getDataBufferFloat( c ), minvalue, safetymin, maxvalue, safetymax );
					break;

				case DV.TYPE_BYTE_GRAY: //BYTE
					// The multiplier is passed as a double even for BYTE and SHORT images. It is
					// not cast to the element type, so fractional factors such as 0.5 reach the
					// routine intact.
					ArrayArithmetic.MultiplyUnsigned(Source.getDataBufferByte( c ), Value, Result.getDataBufferByte( c ), minvalue, safetymin, maxvalue, safetymax );
					break;

				case DV.TYPE_SHORT_GRAY: //SHORT
					ArrayArithmetic.MultiplyUnsigned(Source.getDataBufferShort( c ), Value, Result.getDataBufferShort( c ), minvalue, safetymin, maxvalue, safetymax );
					break;

				case DV.TYPE_INT_GRAY: //INT
					ArrayArithmetic.Multiply(Source.getDataBufferInt( c ), Value, Result.getDataBufferInt( c ), minvalue, safetymin, maxvalue, safetymax );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					ArrayArithmetic.Multiply(Source.getDataBufferDouble( c ), Value, Result.getDataBufferDouble( c ), minvalue, safetymin, maxvalue, safetymax );
					break;

				default:
					throw new IllegalArgumentException( MessageError(Source, Value, Result)  );
			}
		}
	}
  
	/**
	 * Multiply an image by a scalar without thresholding.
	 *
	 * @param Original : original image
	 * @param Value : scalar multiplier
	 * @return DV (same type and resolution as original image)
	 */
	public static DV Multiply( final DV Original, final double Value )
	{
		DV result = DvNew.Same( Original );
		Multiply(Original, Value, result);
		return result;
	}
	
	/**
	 * Multiply an image by a scalar without thresholding.
	 *
	 * @param Source : original image
	 * @param Value : scalar multiplier
	 * @param Result : result image
	 */
	public static void Multiply( final DV Source, final double Value, final DV Result )
	{
		if( !DvTools.areDimensionsAndTypeEqual(Source, Result) )
		{
			throw new IllegalArgumentException("Differents DV types or dimensions.");
		}

		for(int c = 0; c < Source.Channel; c++ )
		{
			switch( Source.Type )
			{
				case DV.TYPE_FLOAT_GRAY: //FLOAT
					ArrayArithmetic.Multiply(Source.getDataBufferFloat( c ), (float)Value, Result.getDataBufferFloat( c ) );
					break;

				case DV.TYPE_BYTE_GRAY: //BYTE
					ArrayArithmetic.MultiplyUnsigned(Source.getDataBufferByte( c ), Value, Result.getDataBufferByte( c ) );
					break;

				case DV.TYPE_SHORT_GRAY: //SHORT
					ArrayArithmetic.MultiplyUnsigned( Source.getDataBufferShort( c ), Value, Result.getDataBufferShort( c ) );
					break;

				case DV.TYPE_INT_GRAY: //INT
					ArrayArithmetic.Multiply(Source.getDataBufferInt( c ), Value, Result.getDataBufferInt( c ) );
					break;

				case DV.TYPE_DOUBLE_GRAY: //DOUBLE
					ArrayArithmetic.Multiply(Source.getDataBufferDouble( c ), Value, Result.getDataBufferDouble( c ) );
					break;
				
				default:
					throw new IllegalArgumentException( MessageError(Source, Value, Result)  );
			}
		}
	}
	
	/**
	 * Compute the remainder of the division by int.
	 *
	 * @param Original : original image
	 * @param Modulo : integer divisor.
	 * @return DV (same type and resolution as original image)
	 */
	public static DV Modulo( final DV Original, final int Modulo )
	{
		DV result = DvNew.Same( Original );
		Modulo(Original, Modulo, result);
		return result;
	}
	
	/**
	 * Compute the remainder of the division by int.
	 *
	 * @param Source : original image
	 * @param Modulo : integer divisor.
	 * @param Result : result image
	 */
	public static void Modulo( final DV Source, final int Modulo, final DV Result )
	{		
		if( !DvTools.areDimensionsAndTypeEqual(Source, Result) )
		{
			throw new IllegalArgumentException("Differents DV types or dimensions.");
		}

		for(int c = 0; c < Source.Channel; c++ )
		{
			switch( Source.Type )
			{
				case DV.TYPE_BYTE_GRAY: //BYTE
					// The divisor is cast to byte. For example, 300 becomes 44 and 256 becomes 0.
					ArrayArithmetic.Modulo(Source.getDataBufferByte( c ), (byte)Modulo, Result.getDataBufferByte( c ) );
					break;

				case DV.TYPE_SHORT_GRAY: //SHORT
					// The divisor is cast to short, keeping its low 16 bits. For example, 65536
					// becomes 0.
					ArrayArithmetic.Modulo(Source.getDataBufferShort( c ), (short)Modulo, Result.getDataBufferShort( c ) );
					break;

				case DV.TYPE_INT_GRAY: //INT
					ArrayArithmetic.Modulo(Source.getDataBufferInt( c ), Modulo, Result.getDataBufferInt( c ) );
					break;
				default:
					throw new IllegalArgumentException( "DV type not supported." );
			}
		}
	}
}
