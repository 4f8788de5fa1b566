package images;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

import measures.cclh.ConnectedComponentLabeling;

/**
 * SubImage is a class to extract a subimage of an existing image, supporting only
 * grey images (custom int, float or double buffers, 8 bits and 16 bits). An optional
 * array with numbered pixels can be used to select only pixels within other pixels
 * of the same number.
 */
public class SubImage
{
	/**
	 * Inclusive bounds in parent coordinates after clamping; the subimage is (maxx - minx + 1) by
	 * (maxy - miny + 1) pixels.
	 */
	public final int minx, miny, maxx, maxy;                  /* extrema of subimage */
	private BufferedImage parent = null;                      /* original main image*/
	private BufferedImage image = null;                       /* extracted subimage */
	
	/**
	 * SubImage() constructs the extracted subimage for the given format, size
	 * and rectangular coordinates.
	 * @param parent the original grey image
	 * @param minx the lowest x coordinate of extracted subimage
	 * @param miny the lowest y coordinate of extracted subimage
	 * @param maxx the highest x coordinate of extracted subimage
	 * @param maxy the highest y coordinate of extracted subimage
	 */
	public SubImage(BufferedImage parent, int minx, int miny, int maxx, int maxy)
	{		     
        // Bounds are only clamped toward the parent. minx and miny below 0 become 0, and maxx and
        // maxy past the edge become the last column or row. With a parent 100 wide, minx -4 and
        // maxx 120 give 0 and 99, a width of 100.
        this.minx = minx >= 0 ? minx : 0;
        this.miny = miny >= 0 ? miny : 0;
        this.maxx = maxx < parent.getWidth() ? maxx : parent.getWidth() -1;
        this.maxy = maxy < parent.getHeight() ? maxy : parent.getHeight() -1;
        this.parent = parent;
        this.image = parent.getType () == BufferedImage.TYPE_CUSTOM
            ? new BufferedImage (parent.getColorModel (), parent.getRaster ().createCompatibleWritableRaster (this.maxx - this.minx + 1, this.maxy - this.miny + 1), parent.isAlphaPremultiplied (), null)
            : new BufferedImage (this.maxx - this.minx + 1, this.maxy - this.miny + 1, parent.getType ());

		// Width is the parent's row stride and width is the subimage's; mixing them up shifts
		// every row after the first.
		int Width = parent.getWidth ();
		int width = image.getWidth ();
		int height = image.getHeight ();

		switch (parent.getType ()) {
			
			case BufferedImage.TYPE_CUSTOM :
			
				// Each inner case returns or throws, so this case never falls through into
				// TYPE_USHORT_GRAY.
				switch (parent.getRaster ().getDataBuffer ().getDataType ()) {
					
					case DataBuffer.TYPE_INT:
					{
						final int[] ibima = ((DataBufferInt) image.getRaster ().getDataBuffer ()).getData ();
						final int[] ibpar = ((DataBufferInt) parent.getRaster ().getDataBuffer ()).getData ();
						// The row copy assumes one buffer element per pixel, with rows of Width
						// elements from offset 0. With Width 100, minx 10 and miny 5, the first
						// row starts at 510 and each next one 100 further on, while the
						// destination advances by width.
						for (int y = 0, pos2 = 0, pos = this.minx + this.miny * Width; y < height; y++, pos += Width, pos2 += width) 
								System.arraycopy(ibpar, pos, ibima, pos2, width);
						return;
					}
					
					case DataBuffer.TYPE_FLOAT:
					{
						final float[] fbima = ((DataBufferFloat) image.getRaster ().getDataBuffer ()).getData ();
						final float[] fbpar = ((DataBufferFloat) parent.getRaster ().getDataBuffer ()).getData ();
						for (int y = 0, pos2 = 0, pos = this.minx + this.miny * Width; y < height; y++, pos += Width, pos2 += width) 
								System.arraycopy(fbpar, pos, fbima, pos2, width);
						return;
					}
					
					case DataBuffer.TYPE_DOUBLE:
					{
						final double[] dbima = ((DataBufferDouble) image.getRaster ().getDataBuffer ()).getData ();
						final double[] dbpar = ((DataBufferDouble) parent.getRaster ().getDataBuffer ()).getData ();
						for (int y = 0, pos2 = 0, pos = this.minx + this.miny * Width; y < height; y++, pos += Width, pos2 += width) 
								System.arraycopy(dbpar, pos, dbima, pos2, width);
						return;
					}
				
					default : throw new IllegalArgumentException ("DataBuffer type not supported.");
				}
			
			// Same row copy on 16-bit samples; the raw shorts are copied unchanged, so no sign
			// handling is needed.
			case BufferedImage.TYPE_USHORT_GRAY :
			{
				final short[] sbima = ((DataBufferUShort) image.getRaster ().getDataBuffer ()).getData ();
				final short[] sbpar = ((DataBufferUShort) parent.getRaster ().getDataBuffer ()).getData ();
				for (int y = 0, pos2 = 0, pos = this.minx + this.miny * Width; y < height; y++, pos += Width, pos2 += width) 
						System.arraycopy(sbpar, pos, sbima, pos2, width);
				 break;
			}
			
			case BufferedImage.TYPE_BYTE_GRAY :
			{
				final byte[] bbima = ((DataBufferByte) image.getRaster ().getDataBuffer ()).getData ();
				final byte[] bbpar = ((DataBufferByte) parent.getRaster ().getDataBuffer ()).getData ();
				for (int y = 0, pos2 = 0, pos = this.minx + this.miny * Width; y < height; y++, pos += Width, pos2 += width) 
						System.arraycopy(bbpar, pos, bbima, pos2, width);
				 break;
			}

			default : throw new IllegalArgumentException ("Image type not supported.");
		}
	}
	
	
    
    	/** SubImage() constructs the extracted subimage for the given coordinnates, format
    	 * and size. An array of numbered pixels allows to constrain the extraction
    	 * to pixels included in pixels with this number; the other pixels are set to 0.
    	 * @param parent the original image
    	 * @param minx the lowest x coordinate of extracted subimage
    	 * @param miny the lowest y coordinate of extracted subimage
    	 * @param maxx the highest x coordinate of extracted subimage
    	 * @param maxy the highest y coordinate of extracted subimage
    	 * @param labels the numbered pixels array
    	 * @param num the numbered pixels to extract.
    	 */
    	public SubImage(BufferedImage parent, int minx, int miny, int maxx, int maxy, 
    					int[] labels, int num)
    	{	
    	    // The rectangle is copied first, and the loops below only zero pixels whose label
    	    // differs from num. So labels must follow the parent's row-major layout and hold at
    	    // least maxy * width + maxx + 1 entries.
    	    this(parent, minx, miny, maxx, maxy);
            	// Parent width, the stride of labels, not of the subimage.
            	int width = parent.getWidth ();
                WritableRaster wr;
                	
                	switch (parent.getType ()) {
				
					case BufferedImage.TYPE_CUSTOM :
					
						switch (image.getRaster ().getDataBuffer ().getDataType ()) {
               							
							case DataBuffer.TYPE_INT:
							{
							   	final int[] ibima = ((DataBufferInt) image.getRaster ().getDataBuffer ()).getData ();
								
							   	// pos restarts at the row's first label on each line, while pos2
							   	// runs on without reset because subimage rows are exactly maxx -
							   	// minx + 1 long.
							   	for (int y = this.miny, pos2 = 0; y <= this.maxy; y++)
                					   	 for (int x = this.minx, pos = y * width + x; x <= this.maxx; x++, pos++, pos2++)
                    					   	   	if(labels[pos] != num) ibima[pos2] = 0;
                				return;
							}
				
							case DataBuffer.TYPE_FLOAT:
							{
								final float[] fbima = ((DataBufferFloat) image.getRaster ().getDataBuffer ()).getData ();
							        for (int y = this.miny, pos2 = 0; y <= this.maxy; y++)
                					   	 for (int x = this.minx, pos = y * width + x; x <= this.maxx; x++, pos++, pos2++)
                    					   	   	if(labels[pos] != num) fbima[pos2] = 0;
							return;
							}
				
							case DataBuffer.TYPE_DOUBLE:
							{
								final double[] dbima = ((DataBufferDouble) image.getRaster ().getDataBuffer ()).getData ();
								for (int y = this.miny, pos2 = 0; y <= this.maxy; y++)
                					   	 for (int x = this.minx, pos = y * width + x; x <= this.maxx; x++, pos++, pos2++)
	               					   	   	if(labels[pos] != num) dbima[pos2] = 0;
			     					return;
							}
								
							default : throw new IllegalArgumentException ("DataBuffer type not supported.");
			    			}
			    			
						case BufferedImage.TYPE_USHORT_GRAY :
						{
							final short[] sbima = ((DataBufferUShort) image.getRaster ().getDataBuffer ()).getData ();
                					for (int y = this.miny, pos2 = 0; y <= this.maxy; y++)
                					 	for (int x = this.minx, pos = y * width + x; x <= this.maxx; x++, pos++, pos2++)
                    					   		if(labels[pos] != num) sbima[pos2] = 0;
                    				break;
                    			}	
			    			
			    			case BufferedImage.TYPE_BYTE_GRAY :
                             		{
								final byte[] bbima = ((DataBufferByte) image.getRaster ().getDataBuffer ()).getData ();
                						for (int y = this.miny, pos2 = 0; y <= this.maxy; y++)
                						 for (int x = this.minx, pos = y * width + x; x <= this.maxx; x++, pos++, pos2++)
                    						   if(labels[pos] != num) bbima[pos2] = 0;
                    			    break;
                    			}
        
					case BufferedImage.TYPE_BYTE_BINARY :
                            			wr = image.getRaster();
           						for (int y = this.miny; y <= this.maxy; y++)
                        				for (int x = this.minx, pos = y * width + x; x <= this.maxx; x++, pos++)
                            					if(labels[pos] != num)   wr.setSample(x-this.minx, y-this.miny, 0, 0);
                                	
					break;

					
                			case BufferedImage.TYPE_INT_RGB :  
                			default : throw new IllegalArgumentException ("Colored images not supported.");
                	}
            }
    
	/** SubImage() constructs the extracted subimage for the given ConnectedComponentLabelling
	 * extremas, analysed component and margin to add to these limits.
	 * An array of numbered pixels allows to constrain the extraction to pixels included 
	 * in the analysed component pixels.
	 * @param parent the original image
	 * @param ccl the connected component labelling resultat
	 * @param num the analysed component number
	 * @param margin the enlargement of coordinnates limits 
	 */
    public SubImage(BufferedImage parent, ConnectedComponentLabeling ccl, int num, int margin)
    {
        // Margin widens the component's bounding box on every side. The clamping in the first
        // constructor keeps a box near the border inside the parent: minx 3 with margin 5 gives
        // -2, then 0. num must be a valid index into the ccl extrema arrays.
        this(parent,    	ccl.minx()[num] - margin,
                    	ccl.miny()[num] - margin,
                    	ccl.maxx()[num] + margin,
                    	ccl.maxy()[num] + margin,
                    	ccl.Labels1D(),
                    	num);
    }
     
    /**
     * SubImage() returns the image containing cut image
     * @return the extracted subimage
     */
    public BufferedImage SubImage()
    {
        // Returns the stored image itself, so changes made by the caller show up in this object.
        return image;
    }
    
    /**
     * Parent() returns the image the subimage was cut from
     * @return the original image
     */
    public BufferedImage Parent()
    {
        // The same reference that was passed to the constructor.
        return parent;
    }
    
    /**
     * getMaxx() returns the maximum x coordinate of extracted image
     * @return the maximum x coordinate
     */
    public int getMaxx()
    {
        return maxx;
    }
    
    /**
     * getMaxy() returns the maximum y coordinate of extracted image
     * @return the maximum y coordinate
     */
    public int getMaxy()
    {
        return maxy;
    }
    
    /**
     * getMinx() returns the minimum x coordinate of extracted image
     * @return the minimum x coordinate
     */
    public int getMinx()
    {
        return minx;
    }
    
    /**
     * getMiny() returns the minimum y coordinate of extracted image
     * @return the minimum y coordinate
     */
    public int getMiny()
    {
        return miny;
    }
}
