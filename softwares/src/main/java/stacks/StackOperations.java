/*
 * Rearranges and combines volumes held as arrays of BufferedImage, where each array element is one
 * z slice and every slice has the same width and height. Each operation comes as a pair: a
 * returning form allocates a result through StackNew and then calls a void form, which fills a
 * result array supplied by the caller. The X and Y rotations copy samples directly between the
 * backing arrays of the raster data buffers. They assume each slice stores its rows one after
 * another with a stride equal to its width, and they pick the element type from the first source
 * slice only. Differences, the Z rotations and Contour2D pass each slice to per-image routines in
 * the images package.
 */
package stacks;

import images.ImageOperations;
import images.ImageTransformations;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

 /** --------------------------------------------------------------
 * Methods for Stack (or Volume) operations.
 * All methods do not modify their input arrays.
 * --------------------------------------------------------------
*/
public final class StackOperations
{
	// -------------------------------------------------------------
	static public BufferedImage[] Differences(BufferedImage[]stack1, BufferedImage[]stack2)
	//Returns the differences of two volumes, image by image.
	// The arrays must have the same number of images.
	{
		// The result is built by StackNew.Same from stack1 before the void overload fills it slice
		// by slice.
		BufferedImage[] result= StackNew.Same(stack1);
		Differences(stack1, stack2, result);
		return(result);
	}
	
	// -------------------------------------------------------------
	static public void Differences(BufferedImage[]stack1, BufferedImage[]stack2
										, BufferedImage[]result)
	//Calculates the differences of two volumes, image by image.
	{
		// Only the two source counts are compared. result is indexed with the same z, so a shorter
		// result array throws ArrayIndexOutOfBoundsException partway through, after earlier slices
		// have already been written.
		if (stack1.length != stack2.length)
			throw new IllegalArgumentException("Stacks have different number of images.");

		// Each slice pair goes to ImageOperations.Differences, which writes into result[z]; any
		// size or type rules for a single slice are that method's.
		for (int z= 0; z < stack1.length;  z++)
			ImageOperations.Differences(stack1[z], stack2[z], result[z]);

	}
	// -------------------------------------------------------------
	static public BufferedImage[] RotateX090(BufferedImage[]stack)
	// rotates a volume in the X axis. Performs a transposition. 
	{
		// The result holds one image per source row (sizey of them), each sizex wide and sizez
		// high, which is the shape the void overload checks for. All sizes and the type come from
		// stack[0], so an empty stack fails here with ArrayIndexOutOfBoundsException.
		BufferedImage[] result= StackNew.New(stack[0].getWidth(), stack.length
											, stack[0].getHeight(), stack[0].getType());
		RotateX090(stack, result);
		return(result);
	}

	// -------------------------------------------------------------
	static public void RotateX090(BufferedImage[]stack, BufferedImage[]result)
	{
		// All sizes come from the first slice, and every other slice is assumed to be the same
		// size, because rows are copied with a fixed stride of sizex.
		int sizex= stack[0].getWidth();
		int sizey= stack[0].getHeight();
		int sizez= stack.length;
		int posr,poss,z,y;
		int ibstack[], ibres[];
		float[] fbstack, fbres;
		double[] dbstack, dbres;
		short[] sbstack, sbres;
		byte[] bbstack, bbres;
				
		// The result must have sizey images of sizex by sizez pixels. Row y of slice z becomes one
		// row of length sizex in a result image, and the sizez slices stack up as that image's
		// rows.
		if ((sizex != result[0].getWidth()) || (sizey != result.length) || (sizez != result[0].getHeight()))
			throw new IllegalArgumentException("Dimensions do not match.");
	
		// Dispatch uses only the first slice's image type. TYPE_CUSTOM is split further by the
		// element type of its data buffer, and any other image type, such as the packed RGB types,
		// is rejected. A slice or result image with a different buffer class fails the casts below
		// with ClassCastException.
		switch (stack[0].getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch (((stack[0].getRaster()).getDataBuffer()).getDataType())
				{
					case DataBuffer.TYPE_INT:
						// posr is the start of row z in every result image, so it advances by
						// sizex once per slice, not once per row.
						posr= 0;
						for (z= 0; z < sizez; z++)
							{
							// getData returns the array that backs the raster, so the copies below
							// write straight into the result images' pixel storage.
							ibstack= ((DataBufferInt) ((stack[z]).getRaster().getDataBuffer())).getData();
							
							// poss walks the source slice row by row, and row y starts at y*sizex.
							for (y= 0, poss= 0; y < sizey; y++, poss+= sizex)
								{
								// Source row y lands in result image sizey-1-y, so the first row
								// goes to the last image: with sizey 4, y 0 maps to result[3] and
								// y 3 to result[0]. Together with posr, this places row y of
								// stack[z] at row z of result[sizey-1-y].
								ibres= ((DataBufferInt) ((result[sizey-1-y]).getRaster().getDataBuffer())).getData();
								
								// A whole row is copied in one call because its sizex samples keep
								// their order along x.
								System.arraycopy(ibstack, poss, ibres, posr, sizex);
								ibres= null;
								}
								
							ibstack= null;
							posr+= sizex;
							}
						break;
							
					// Same traversal as the int case, over float samples.
					case DataBuffer.TYPE_FLOAT:
						posr= 0;
						for (z= 0; z < sizez; z++)
							{
							fbstack= ((DataBufferFloat) ((stack[z]).getRaster().getDataBuffer())).getData();
							
							for (y= 0, poss= 0; y < sizey; y++, poss+= sizex)
								{
								fbres= ((DataBufferFloat) ((result[sizey-1-y]).getRaster().getDataBuffer())).getData();
								
								System.arraycopy(fbstack, poss, fbres, posr, sizex);
								fbres= null;
								}
								
							fbstack= null;
							posr+= sizex;
							}
						break;
						
					// Same traversal over double samples.
					case DataBuffer.TYPE_DOUBLE:
						posr= 0;
						for (z= 0; z < sizez; z++)
							{
							dbstack= ((DataBufferDouble) ((stack[z]).getRaster().getDataBuffer())).getData();
							
							for (y= 0, poss= 0; y < sizey; y++, poss+= sizex)
								{
								dbres= ((DataBufferDouble) ((result[sizey-1-y]).getRaster().getDataBuffer())).getData();
								
								System.arraycopy(dbstack, poss, dbres, posr, sizex);
								dbres= null;
								}
								
							dbstack= null;
							posr+= sizex;
							}
						break;
						
					default:
						throw new IllegalArgumentException("DataBuffer type not supported.");
				}	// of switch (stack[0].getDataBuffer().getDataType())
				break;

			// Gray byte images use the identical index scheme, one byte per pixel.
			case BufferedImage.TYPE_BYTE_GRAY:
				posr= 0;
				for (z= 0; z < sizez; z++)
					{
					bbstack= ((DataBufferByte) ((stack[z]).getRaster().getDataBuffer())).getData();
					
					for (y= 0, poss= 0; y < sizey; y++, poss+= sizex)
						{
						bbres= ((DataBufferByte) ((result[sizey-1-y]).getRaster().getDataBuffer())).getData();
						
						System.arraycopy(bbstack, poss, bbres, posr, sizex);
						bbres= null;
						}
						
					bbstack= null;
					posr+= sizex;
					}
				break;

			// Unsigned short gray images use the same scheme. The short arrays are copied bit for
			// bit, so no sign conversion is involved.
			case BufferedImage.TYPE_USHORT_GRAY:
				posr= 0;
				for (z= 0; z < sizez; z++)
					{
					sbstack= ((DataBufferUShort) ((stack[z]).getRaster().getDataBuffer())).getData();
					
					for (y= 0, poss= 0; y < sizey; y++, poss+= sizex)
						{
						sbres= ((DataBufferUShort) ((result[sizey-1-y]).getRaster().getDataBuffer())).getData();
						
						System.arraycopy(sbstack, poss, sbres, posr, sizex);
						sbres= null;
						}
						
					sbstack= null;
					posr+= sizex;
					}
				break;
				
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}
		
	// -------------------------------------------------------------
	static public BufferedImage[] RotateX180(BufferedImage[]stack)
	//rotates a volume in it-self, the X axis
	{
		// The result is built by StackNew.Same from the source, and the void overload then rejects
		// it unless its dimensions and type equal the source's.
		BufferedImage[] result= StackNew.Same(stack);
		RotateX180(stack, result);
		return(result);
	}
	
	// -------------------------------------------------------------
	static public void RotateX180(BufferedImage[]stack, BufferedImage[]result)
	//rotate a volume in the X axis
	{
		int sizex= stack[0].getWidth();
		int sizey= stack[0].getHeight();
		int sizez= stack.length;
		int poss, posr, x, y;
		int[] ibstack, ibres;
		float[] fbstack, fbres;
		double[] dbstack, dbres;
		short[] sbstack, sbres;
		byte[] bbstack, bbres;
		
		// Unlike the 90 and 270 forms, this one requires result to match stack exactly in size and
		// type, because a 180 degree turn keeps every dimension. stack and result must not share
		// slice images, because slice x is written into result[sizez-1-x] before that image is
		// read as a source.
		if (StackTools.areDimensionsAndTypeEqual(stack, result) == false)
			throw new IllegalArgumentException("Dimensions do not match.");
	
		switch (stack[0].getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch (((stack[0].getRaster()).getDataBuffer()).getDataType())
				{
					case DataBuffer.TYPE_INT:
						// The loop variable named x actually counts slices: slice x is written to
						// result[sizez-1-x], which reverses the z order.
						for (x= 0; x < sizez; x++)
							{
							ibstack= ((DataBufferInt) ((stack[x]).getRaster().getDataBuffer())).getData();
							ibres= ((DataBufferInt) ((result[sizez-1-x]).getRaster().getDataBuffer())).getData(); 
							
							// Rows are reversed within the slice. posr starts at the last row,
							// found from the buffer length, and moves back one row for each source
							// row. With sizex 5 and sizey 3 the buffer holds 15 samples, so the
							// rows starting at 0, 5 and 10 go to 10, 5 and 0. This relies on the
							// result buffer holding exactly sizex*sizey samples, and the order
							// inside each row is left as it is.
							for (poss= 0, y= 0, posr= ibres.length - (sizex); y < sizey; poss+= sizex, posr-= sizex, y++)
								System.arraycopy(ibstack, poss, ibres, posr, sizex);
							ibstack= null;
							ibres= null;
							}
						break;
							
					// Same z and row reversal over float samples.
					case DataBuffer.TYPE_FLOAT:
						for (x= 0; x < sizez; x++)
							{
							fbstack= ((DataBufferFloat) ((stack[x]).getRaster().getDataBuffer())).getData();
							fbres= ((DataBufferFloat) ((result[sizez-1-x]).getRaster().getDataBuffer())).getData(); 
							
							for (poss= 0, y= 0, posr= fbres.length - (sizex); y < sizey; poss+= sizex, posr-= sizex, y++)
								System.arraycopy(fbstack, poss, fbres, posr, sizex);
							fbstack= null;
							fbres= null;
							}
						break;
						
					// Same z and row reversal over double samples.
					case DataBuffer.TYPE_DOUBLE:
						for (x= 0; x < sizez; x++)
							{
							dbstack= ((DataBufferDouble) ((stack[x]).getRaster().getDataBuffer())).getData();
							dbres= ((DataBufferDouble) ((result[sizez-1-x]).getRaster().getDataBuffer())).getData(); 
							
							for (poss= 0, y= 0, posr= dbres.length - (sizex); y < sizey; poss+= sizex, posr-= sizex, y++)
								System.arraycopy(dbstack, poss, dbres, posr, sizex);
							dbstack= null;
							dbres= null;
							}
						break;
					
					default:
						throw new IllegalArgumentException ("DataBuffer type not supported.");
				}
				break;

			// Gray byte slices get the same z and row reversal.
			case BufferedImage.TYPE_BYTE_GRAY:
				for (x= 0; x < sizez; x++)
					{
					bbstack= ((DataBufferByte) ((stack[x]).getRaster().getDataBuffer())).getData();
					bbres= ((DataBufferByte) ((result[sizez-1-x]).getRaster().getDataBuffer())).getData(); 
					
					for (poss= 0, y= 0, posr= bbres.length - (sizex); y < sizey; poss+= sizex, posr-= sizex, y++)
						System.arraycopy(bbstack, poss, bbres, posr, sizex);
					bbstack= null;
					bbres= null;
					}
				break;

			// Unsigned short gray slices get the same z and row reversal.
			case BufferedImage.TYPE_USHORT_GRAY:
				for (x= 0; x < sizez; x++)
					{
					sbstack= ((DataBufferUShort) ((stack[x]).getRaster().getDataBuffer())).getData();
					sbres= ((DataBufferUShort) ((result[sizez-1-x]).getRaster().getDataBuffer())).getData(); 
					
					for (poss= 0, y= 0, posr= sbres.length - (sizex); y < sizey; poss+= sizex, posr-= sizex, y++)
						System.arraycopy(sbstack, poss, sbres, posr, sizex);
					sbstack= null;
					sbres= null;
					}
				break;
							
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}
		
	// -------------------------------------------------------------
	static public BufferedImage[] RotateX270(BufferedImage[]stack)
	// rotates a volume in the X axis  
	{
		// Same result shape as RotateX090: sizey images, each sizex wide and sizez high.
		BufferedImage[] result= StackNew.New(stack[0].getWidth(), stack.length
											, stack[0].getHeight(), stack[0].getType());
		RotateX270(stack, result);
		return(result);
	}

	// -------------------------------------------------------------
	static public void RotateX270(BufferedImage[]stack, BufferedImage[]result)
	{
		int sizex= stack[0].getWidth();
		int sizey= stack[0].getHeight();
		int sizez= stack.length;
		int z, y, posr, poss;
		int[] ibstack, ibres;
		float[] fbstack, fbres;
		double[] dbstack, dbres;
		short[] sbstack, sbres;
		byte[] bbstack, bbres;
		
		// The dimension rule is identical to RotateX090; only the placement of rows differs.
		if ((sizex != result[0].getWidth()) || (sizey != result.length) || (sizez != result[0].getHeight()))
			throw new IllegalArgumentException("Dimensions do not match.");
	
		switch (stack[0].getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch (((stack[0].getRaster()).getDataBuffer()).getDataType())
				{
					case DataBuffer.TYPE_INT:
						// posr starts at the last result row, sizex*(sizez-1), and steps back one
						// row per slice, so slice z fills row sizez-1-z. With sizez 3, slice 0
						// goes to row 2 and slice 2 to row 0.
						for (z= 0, posr= sizex*(sizez-1); z < sizez; z++, posr-= sizex)
							{
							ibstack= ((DataBufferInt) ((stack[z]).getRaster().getDataBuffer())).getData();
	
							for (y= 0, poss= 0; y < sizey; y++, poss+= sizex)
								{
								// Source row y goes to result[y] without reversal. This mirrors
								// RotateX090, which reverses the image index and keeps the row
								// order.
								ibres= ((DataBufferInt) ((result[y]).getRaster().getDataBuffer())).getData();
								
								System.arraycopy(ibstack, poss, ibres, posr, sizex);
								ibres= null;
								}
								
							ibstack= null;
							}
						break;
							
					// Same placement over float samples.
					case DataBuffer.TYPE_FLOAT:
						for (z= 0, posr= sizex*(sizez-1); z < sizez; z++, posr-= sizex)
							{
							fbstack= ((DataBufferFloat) ((stack[z]).getRaster().getDataBuffer())).getData();
	
							for (y= 0, poss= 0; y < sizey; y++, poss+= sizex)
								{
								fbres= ((DataBufferFloat) ((result[y]).getRaster().getDataBuffer())).getData();
								
								System.arraycopy(fbstack, poss, fbres, posr, sizex);
								fbres= null;
								}
								
							fbstack= null;
							}
						break;
						
					// Same placement over double samples.
					case DataBuffer.TYPE_DOUBLE:
						for (z= 0, posr= sizex*(sizez-1); z < sizez; z++, posr-= sizex)
							{
							dbstack= ((DataBufferDouble) ((stack[z]).getRaster().getDataBuffer())).getData();
	
							for (y= 0, poss= 0; y < sizey; y++, poss+= sizex)
								{
								dbres= ((DataBufferDouble) ((result[y]).getRaster().getDataBuffer())).getData();
								
								System.arraycopy(dbstack, poss, dbres, posr, sizex);
								dbres= null;
								}
								
							dbstack= null;
							}
						break;
						
					default:
						throw new IllegalArgumentException("DataBuffer type not supported.");
				}	// of switch (stack[0].getDataBuffer().getDataType())
				break;

			// Gray byte slices follow the same placement.
			case BufferedImage.TYPE_BYTE_GRAY:
				for (z= 0, posr= sizex*(sizez-1); z < sizez; z++, posr-= sizex)
					{
					bbstack= ((DataBufferByte) ((stack[z]).getRaster().getDataBuffer())).getData();

					for (y= 0, poss= 0; y < sizey; y++, poss+= sizex)
						{
						bbres= ((DataBufferByte) ((result[y]).getRaster().getDataBuffer())).getData();
						
						System.arraycopy(bbstack, poss, bbres, posr, sizex);
						bbres= null;
						}
						
					bbstack= null;
					}
				break;
			
			// Unsigned short gray slices follow the same placement.
			case BufferedImage.TYPE_USHORT_GRAY:
				for (z= 0, posr= sizex*(sizez-1); z < sizez; z++, posr-= sizex)
					{
					sbstack= ((DataBufferUShort) ((stack[z]).getRaster().getDataBuffer())).getData();
					
					for (y= 0, poss= 0; y < sizey; y++, poss+= sizex)
						{
						sbres= ((DataBufferUShort) ((result[y]).getRaster().getDataBuffer())).getData();
						
						System.arraycopy(sbstack, poss, sbres, posr, sizex);
						sbres= null;
						}
						
					sbstack= null;
					}
				break;
				
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}
	
	// -------------------------------------------------------------
	static public BufferedImage[] RotateY090(BufferedImage[]stack)
	//Rotate a volume in the Y axis. Performs a transposition. Y is up to down.
	{
		// The result has one image per source column (sizex of them), each sizez wide and sizey
		// high, as the void overload requires.
		BufferedImage[] result= StackNew.New(stack.length, stack[0].getHeight(), stack[0].getWidth()
											, stack[0].getType());
		RotateY090(stack, result);
		return(result);
	}

	// -------------------------------------------------------------
	static public void RotateY090(BufferedImage[]stack, BufferedImage[]result)
	//Y is up to down.
	{
		int sizex= stack[0].getWidth();
		int sizey= stack[0].getHeight();
		int sizez= stack.length;
		int x, y, posr, poss, z;
		int[] ibstack, ibres;
		float[] fbstack, fbres;
		double[] dbstack, dbres;
		short[] sbstack, sbres;
		byte[] bbstack, bbres;
		
		// The result must have sizex images of sizez by sizey pixels. Each source column becomes a
		// column of one result image, and slice z supplies column z.
		if ((sizex != result.length) || (sizey != result[0].getHeight()) || (sizez != result[0].getWidth()))
			throw new IllegalArgumentException("Dimensions do not match.");
	
		switch (stack[0].getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch (((stack[0].getRaster()).getDataBuffer()).getDataType())
				{
					case DataBuffer.TYPE_INT:
						for (z= 0; z < sizez; z++)
							{
							ibstack= ((DataBufferInt) ((stack[z]).getRaster().getDataBuffer())).getData();
							
							// Source column x goes to result[sizex-1-x], so the leftmost column
							// ends up in the last image: with sizex 4, x 0 maps to result[3].
							for (x= 0; x < sizex; x++)
								{
								ibres= ((DataBufferInt) ((result[sizex-1-x]).getRaster().getDataBuffer())).getData();
								
								// A column is not contiguous in memory, so samples move one at a
								// time. poss starts at x and steps by the source width sizex,
								// while posr starts at column z and steps by the result width
								// sizez. With sizex 4 and sizez 3, x 1 and z 2 read indexes 1, 5,
								// 9 and write 2, 5, 8.
								for (y= 0, poss= x, posr= z; y < sizey; poss+= sizex, posr+= sizez, y++)
									ibres[posr]= ibstack[poss];
									
								ibres= null;
								}
								
							ibstack= null;
							}
						break;
							
					// Same column copy over float samples.
					case DataBuffer.TYPE_FLOAT:
						for (z= 0; z < sizez; z++)
							{
							fbstack= ((DataBufferFloat) ((stack[z]).getRaster().getDataBuffer())).getData();
							
							for (x= 0; x < sizex; x++)
								{
								fbres= ((DataBufferFloat) ((result[sizex-1-x]).getRaster().getDataBuffer())).getData();
								
								for (y= 0, poss= x, posr= z; y < sizey; poss+= sizex, posr+= sizez, y++)
									fbres[posr]= fbstack[poss];
									
								fbres= null;
								}
								
							fbstack= null;
							}
						break;
						
					// Same column copy over double samples.
					case DataBuffer.TYPE_DOUBLE:
						for (z= 0; z < sizez; z++)
							{
							dbstack= ((DataBufferDouble) ((stack[z]).getRaster().getDataBuffer())).getData();
							
							for (x= 0; x < sizex; x++)
								{
								dbres= ((DataBufferDouble) ((result[sizex-1-x]).getRaster().getDataBuffer())).getData();
								
								for (y= 0, poss= x, posr= z; y < sizey; poss+= sizex, posr+= sizez, y++)
									dbres[posr]= dbstack[poss];
									
								dbres= null;
								}
								
							dbstack= null;
							}
						break;
						
					default:
						throw new IllegalArgumentException("DataBuffer type not supported.");
				}	// of switch (stack[0].getDataBuffer().getDataType())
				break;

			// Gray byte slices use the same per-sample column copy.
			case BufferedImage.TYPE_BYTE_GRAY:
				for (z= 0; z < sizez; z++)
					{
					bbstack= ((DataBufferByte) ((stack[z]).getRaster().getDataBuffer())).getData();
					
					for (x= 0; x < sizex; x++)
						{
						bbres= ((DataBufferByte) ((result[sizex-1-x]).getRaster().getDataBuffer())).getData();
						
						for (y= 0, poss= x, posr= z; y < sizey; poss+= sizex, posr+= sizez, y++)
							bbres[posr]= bbstack[poss];
							
						bbres= null;
						}
						
					bbstack= null;
					}
				break;

			// Unsigned short gray slices use the same per-sample column copy.
			case BufferedImage.TYPE_USHORT_GRAY:
				for (z= 0; z < sizez; z++)
					{
					sbstack= ((DataBufferUShort) ((stack[z]).getRaster().getDataBuffer())).getData();
					
					for (x= 0; x < sizex; x++)
						{
						sbres= ((DataBufferUShort) ((result[sizex-1-x]).getRaster().getDataBuffer())).getData();
						
						for (y= 0, poss= x, posr= z; y < sizey; poss+= sizex, posr+= sizez, y++)
							sbres[posr]= sbstack[poss];
							
						sbres= null;
						}
						
					sbstack= null;
					}
				break;
				
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}
	
	// -------------------------------------------------------------
	static public BufferedImage[] RotateY180(BufferedImage[]stack)
	//Rotates a volume in it self, the Y axis.
	{
		// The result is built by StackNew.Same from the source, so it can pass the equality check
		// in the void overload.
		BufferedImage[] result= StackNew.Same(stack);
		RotateY180(stack, result);
		return(result);
	}

	// -------------------------------------------------------------
	static public void RotateY180(BufferedImage[]stack, BufferedImage[]result)
	{
		int sizex= stack[0].getWidth();
		int sizey= stack[0].getHeight();
		int sizez= stack.length;
		int x, y, posr, poss, z;
		int[] ibstack, ibres;
		float[] fbstack, fbres;
		double[] dbstack, dbres;
		short[] sbstack, sbres;
		byte[] bbstack, bbres;
		
		// As with RotateX180, stack and result must match in size and type. They must not share
		// slice images, since slice z is written into result[sizez-1-z].
		if (StackTools.areDimensionsAndTypeEqual(stack, result) == false)
			throw new IllegalArgumentException("Dimensions do not match.");
	
		switch (stack[0].getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch (((stack[0].getRaster()).getDataBuffer()).getDataType())
				{
					case DataBuffer.TYPE_INT:
						// Slice z goes to result[sizez-1-z], which reverses the z order as in
						// RotateX180.
						for (z= 0; z < sizez; z++)
							{
							ibstack= ((DataBufferInt) ((stack[z]).getRaster().getDataBuffer())).getData();
							ibres= ((DataBufferInt) ((result[sizez-1-z]).getRaster().getDataBuffer())).getData(); 
							
							// poss is set once per slice and not reset per row, because the inner
							// loop advances it across each row, so at every row start it already
							// equals y*sizex. posr is recomputed at each row start as that row's
							// last index and moves backward. With sizex 4, row 0 maps 0..3 to 3..0
							// and row 1 maps 4..7 to 7..4. Row order is kept, so only x and z are
							// reversed.
							for (poss= 0, y= 0; y < sizey; y++)
								{
								// each row is copied reversed
								for (x= 0, posr= poss + sizex - 1; x < sizex;  x++, poss++, posr--)
									ibres[posr]= ibstack[poss];
								}
							
							ibstack= null;
							ibres= null;
							}
						break;
							
					case DataBuffer.TYPE_FLOAT:
						for (z= 0; z < sizez; z++)
							{
							fbstack= ((DataBufferFloat) ((stack[z]).getRaster().getDataBuffer())).getData();
							fbres= ((DataBufferFloat) ((result[sizez-1-z]).getRaster().getDataBuffer())).getData(); 
							
							// Same per-row reversal over float samples, with poss again carried
							// over from row to row.
							for (poss= 0, y= 0; y < sizey; y++)
								{
								for (x= 0, posr= poss + sizex - 1; x < sizex;  x++, poss++, posr--)
									fbres[posr]= fbstack[poss];
								}
							
							fbstack= null;
							fbres= null;
							}
						break;
						
					case DataBuffer.TYPE_DOUBLE:
						for (z= 0; z < sizez; z++)
							{
							dbstack= ((DataBufferDouble) ((stack[z]).getRaster().getDataBuffer())).getData();
							dbres= ((DataBufferDouble) ((result[sizez-1-z]).getRaster().getDataBuffer())).getData(); 
							
							// Same per-row reversal over double samples.
							for (poss= 0, y= 0; y < sizey; y++)
								{
								for (x= 0, posr= poss + sizex - 1; x < sizex;  x++, poss++, posr--)
									dbres[posr]= dbstack[poss];
								}
							
							dbstack= null;
							dbres= null;
							}
						break;
						
					default:
						throw new IllegalArgumentException ("DataBuffer type not supported.");
				}
				break;

			case BufferedImage.TYPE_BYTE_GRAY:
				for (z= 0; z < sizez; z++)
					{
					bbstack= ((DataBufferByte) ((stack[z]).getRaster().getDataBuffer())).getData();
					bbres= ((DataBufferByte) ((result[sizez-1-z]).getRaster().getDataBuffer())).getData(); 
					
					// Gray byte slices are mirrored along x the same way.
					for (poss= 0, y= 0; y < sizey; y++)
						{
						for (x= 0, posr= poss + sizex - 1; x < sizex;  x++, poss++, posr--)
							bbres[posr]= bbstack[poss];
						}
					
					bbstack= null;
					bbres= null;
					}
				break;
		
			case BufferedImage.TYPE_USHORT_GRAY:
				for (z= 0; z < sizez; z++)
					{
					sbstack= ((DataBufferUShort) ((stack[z]).getRaster().getDataBuffer())).getData();
					sbres= ((DataBufferUShort) ((result[sizez-1-z]).getRaster().getDataBuffer())).getData(); 
					
					// Unsigned short gray slices are mirrored along x the same way.
					for (poss= 0, y= 0; y < sizey; y++)
						{
						for (x= 0, posr= poss + sizex - 1; x < sizex;  x++, poss++, posr--)
							sbres[posr]= sbstack[poss];
						}
					
					sbstack= null;
					sbres= null;
					}
				break;
							
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}
	
	// -------------------------------------------------------------
	static public BufferedImage[] RotateY270(BufferedImage[]stack)
	//Rotates a volume in the Y axis. Performs a transposition. Y is up to down.
	{
		// Same result shape as RotateY090: sizex images, each sizez wide and sizey high.
		BufferedImage[] result= StackNew.New(stack.length, stack[0].getHeight(), stack[0].getWidth()
											, stack[0].getType());
		RotateY270(stack, result);
		return(result);
	}

	// -------------------------------------------------------------
	static public void RotateY270(BufferedImage[]stack, BufferedImage[]result)
	//Y is up to down.
	{
		int sizex= stack[0].getWidth();
		int sizey= stack[0].getHeight();
		int sizez= stack.length;
		int z, x, y, posr, poss;
		int[] ibstack, ibres;
		float[] fbstack, fbres;
		double[] dbstack, dbres;
		short[] sbstack, sbres;
		byte[] bbstack, bbres;
		
		// The dimension rule is identical to RotateY090.
		if ((sizex != result.length) || (sizey != result[0].getHeight()) || (sizez != result[0].getWidth()))
			throw new IllegalArgumentException("Dimensions do not match.");
			
		switch (stack[0].getType())
		{
			case BufferedImage.TYPE_CUSTOM:
				switch (((stack[0].getRaster()).getDataBuffer()).getDataType())
				{
					case DataBuffer.TYPE_INT:
						for (z= 0; z < sizez; z++)
							{
							ibstack= ((DataBufferInt) ((stack[z]).getRaster().getDataBuffer())).getData();
							
							for (x= 0; x < sizex; x++)
								{
								// Source column x goes to result[x] without reversal; the reversal
								// is applied to the z axis instead.
								ibres= ((DataBufferInt) ((result[x]).getRaster().getDataBuffer())).getData();
								
								// posr starts at column sizez-1-z, so slice 0 fills the last
								// column: with sizez 3, z 0 writes column 2 and z 2 writes column
								// 0. Both indexes step by one row of their own image per y, as in
								// RotateY090.
								for (y= 0, poss= x, posr= sizez-1-z; y < sizey; poss+= sizex, posr+= sizez, y++)
									ibres[posr]= ibstack[poss];
									
								ibres= null;
								}
								
							ibstack= null;
							}
						break;
							
					case DataBuffer.TYPE_FLOAT:
						for (z= 0; z < sizez; z++)
							{
							fbstack= ((DataBufferFloat) ((stack[z]).getRaster().getDataBuffer())).getData();
							
							for (x= 0; x < sizex; x++)
								{
								fbres= ((DataBufferFloat) ((result[x]).getRaster().getDataBuffer())).getData();
								
								// Same column copy over float samples.
								for (y= 0, poss= x, posr= sizez-1-z; y < sizey; poss+= sizex, posr+= sizez, y++)
									fbres[posr]= fbstack[poss];
									
								fbres= null;
								}
								
							fbstack= null;
							}
						break;
						
					case DataBuffer.TYPE_DOUBLE:
						for (z= 0; z < sizez; z++)
							{
							dbstack= ((DataBufferDouble) ((stack[z]).getRaster().getDataBuffer())).getData();
							
							for (x= 0; x < sizex; x++)
								{
								dbres= ((DataBufferDouble) ((result[x]).getRaster().getDataBuffer())).getData();
								
								// Same column copy over double samples.
								for (y= 0, poss= x, posr= sizez-1-z; y < sizey; poss+= sizex, posr+= sizez, y++)
									dbres[posr]= dbstack[poss];
									
								dbres= null;
								}
								
							dbstack= null;
							}
						break;
						
					default:
						throw new IllegalArgumentException("DataBuffer type not supported.");
				}	// of switch (stack[0].getDataBuffer().getDataType())
				break;

			case BufferedImage.TYPE_BYTE_GRAY:
				for (z= 0; z < sizez; z++)
					{
					bbstack= ((DataBufferByte) ((stack[z]).getRaster().getDataBuffer())).getData();
					
					for (x= 0; x < sizex; x++)
						{
						bbres= ((DataBufferByte) ((result[x]).getRaster().getDataBuffer())).getData();
						
						// Gray byte slices use the same reversed-column copy.
						for (y= 0, poss= x, posr= sizez-1-z; y < sizey; poss+= sizex, posr+= sizez, y++)
							bbres[posr]= bbstack[poss];
							
						bbres= null;
						}
						
					bbstack= null;
					}
				break;

			case BufferedImage.TYPE_USHORT_GRAY:
				for (z= 0; z < sizez; z++)
					{
					sbstack= ((DataBufferUShort) ((stack[z]).getRaster().getDataBuffer())).getData();
					
					for (x= 0; x < sizex; x++)
						{
						sbres= ((DataBufferUShort) ((result[x]).getRaster().getDataBuffer())).getData();
						
						// Unsigned short gray slices use the same reversed-column copy.
						for (y= 0, poss= x, posr= sizez-1-z; y < sizey; poss+= sizex, posr+= sizez, y++)
							sbres[posr]= sbstack[poss];
							
						sbres= null;
						}
						
					sbstack= null;
					}
				break;
				
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}
	
	// -------------------------------------------------------------
	static public BufferedImage[] RotateZ090(BufferedImage[]stack)
	{
		// Dx, Dy are swapped
		BufferedImage[] result= StackNew.New(stack[0].getHeight(), stack[0].getWidth(), stack.length
											, stack[0].getType());
		// The result was allocated with the source height and width passed in swapped order, and
		// the void overload fills it slice by slice.
		RotateZ090(stack, result);
		return(result);
	}
	
	// -------------------------------------------------------------
	static public void RotateZ090(BufferedImage[]stack, BufferedImage[]result)
	{
		// Slices are rotated independently. The loop runs over stack.length, so result needs at
		// least that many images, and any per-slice size rules are those of
		// ImageTransformations.Rotate90.
		for (int z= 0; z < stack.length; z++)
			ImageTransformations.Rotate90(stack[z], result[z]);
	}

	// -------------------------------------------------------------
	static public BufferedImage[] RotateZ180(BufferedImage[]stack)
	// Dz is not changed;
	{
		// Width and height are passed in their original order, since a 180 degree turn in the
		// slice plane does not swap them.
		BufferedImage[] result= StackNew.New(stack[0].getWidth(), stack[0].getHeight(), stack.length
											, stack[0].getType());
		RotateZ180(stack, result);
		return(result);
	}

	// -------------------------------------------------------------
	static public void RotateZ180(BufferedImage[]stack, BufferedImage[]result)
	{
		// Each slice goes through ImageTransformations.Rotate180 into the result slice with the
		// same index.
		for (int z= 0; z < stack.length; z++)
			ImageTransformations.Rotate180(stack[z], result[z]);
	}

	
	// -------------------------------------------------------------
	static public BufferedImage[] RotateZ270(BufferedImage[]stack)
	// Dx, Dy are swapped
	{
		// Width and height are passed swapped, as in RotateZ090.
		BufferedImage[] result= StackNew.New(stack[0].getHeight(), stack[0].getWidth(), stack.length, stack[0].getType());
		RotateZ270(stack, result);
		return(result);
	}

	// -------------------------------------------------------------
	static public void RotateZ270(BufferedImage[]stack, BufferedImage[]result)
	{
		// Each slice goes through ImageTransformations.Rotate270 into the result slice with the
		// same index.
		for (int z= 0; z < stack.length; z++)
			ImageTransformations.Rotate270(stack[z], result[z]);
	}
	
	// -------------------------------------------------------------
	static public BufferedImage[] Contour2D(BufferedImage[]stack, boolean EightConnex)
	{
		// The result is built by StackNew.Same from the source before the void overload fills it.
		BufferedImage[] result= StackNew.Same(stack);
		Contour2D(stack, EightConnex, result);
		return(result);
	}
	
	// -------------------------------------------------------------
	static public void Contour2D(BufferedImage[]stack, boolean EightConnex
										, BufferedImage[]result)
	{
		// Only the counts are checked here; per-slice size and type rules are left to
		// ImageOperations.Contour.
		if (stack.length != result.length)
			throw new IllegalArgumentException("source.length != result.length");
	
		// Each call sees only one slice, with the same connectivity flag passed unchanged, so the
		// contour is found in 2D and never links neighbouring slices.
		for (int i= 0; i < stack.length; i++)
			ImageOperations.Contour(stack[i], EightConnex, result[i]);
	}
	
}	// of StackOperations
