package images;

import arrays.ArrayFeatures;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;

import mathematics.Bresenham;
import mathematics.primitives.pointsTiTi.Coordinates;

/**
 * Statistical features extraction on BufferedImage such as integral, sum, maximum, minimum, average of sampled values, contrast, Michelson contrast, saturation, profile, and integer and double rank orders of gray levels.
 * <br> Warning: Border may not be processed. There are no exception or error message in regard of that.
 */
public final class ImageFeatures
{
    
    //GLOBAL FEATURES---------------------------------------------
    private long Integral = -1;
    /**
     * Integral and IntegralDouble start at -1 until a computing method assigns them; every other
     * result starts at 0. Each call overwrites these fields. Calls on one instance from several
     * threads therefore mix their results, and a call that throws keeps whatever it assigned
     * before throwing.
     */
    private double IntegralDouble = -1;
    private long Size = 0;
    private double Average = 0;
    private double Variance = 0;
    private double StandardDeviation = 0;
    private double Kurtosis = 0;
    private double Skewness = 0;
    private double Contrast = 0;
    private double Michelson = 0;
    private double Minimum=0;
    private double Maximum=0;
    private int MinimumIndex=0;
    private int MaximumIndex=0;
    //-----------------------------------------------------------
    //RANKS----------------------------------------------
    private double Rank005 = 0;
    /**
     * The rank fields are set only by Ranks and stay 0 until it has run once.
     */
    private double Rank01 = 0;
    private double Rank025 = 0;
    private double Rank05 = 0;
    private double Rank10 = 0;
    private double Rank25 = 0;
    private double Rank50 = 0;
    private double Rank75 = 0;
    private double Rank90 = 0;
    private double Rank95 = 0;
    private double Rank975 = 0;
    private double Rank99 = 0;
    private double Rank995 = 0;
    //----------------------------------------------
    private final ArrayFeatures AF = new ArrayFeatures();

    //INTEGER ARRAY----------------------------------------------------
    /**
     * Returns the number of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue, using a specified channel.
     * Only TYPE_3BYTE_BGR, TYPE_4BYTE_ABGR, TYPE_BYTE_GRAY, TYPE_USHORT_GRAY and TYPE_BYTE_BINARY images are supported (yet).
     * @param image an image with visible gray values.
     * @param channel a channel (e.g. 0, or 1, or 2, or 3).
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     * @return the number of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue, using a specified channel.
     */
    public long Counter(BufferedImage image, int channel, int ForbiddenValue)
    {
        int width = image.getWidth(), height = image.getHeight();        

        //Init
        Size=0;
        
        //Define if image data is visible or not
        switch(image.getType()){
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                int nbchannel = image.getRaster().getNumBands();
                // Samples are interleaved in buffer order: B,G,R for TYPE_3BYTE_BGR and A,B,G,R
                // for TYPE_4BYTE_ABGR. Channel 0 is therefore blue in the first type and alpha in
                // the second. With 3 bands, channel 1 visits indices 1, 4, 7 and so on. A channel
                // at or above the band count starts inside a later pixel and reads another
                // channel's samples.
                byte[] bytecolorbuffer = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
                // byte exist by default between -128 to 127
                // masking with 0xff forces positive value between 0 and 255
                for(int x=channel; x<bytecolorbuffer.length; x+=nbchannel)
                {
                	// The masked value lies in 0..255. A ForbiddenValue outside that range never
                	// matches, and every sample is counted.
                	if((bytecolorbuffer[x] & 0xff) != ForbiddenValue){Size++;}
                }
                bytecolorbuffer=null;
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                // The cast keeps the low 8 bits so the forbidden value matches the signed storage:
                // 200 becomes -56, the same bit pattern as a stored 200. Values outside 0..255
                // wrap, so 256 acts like 0.
                this.Size=this.AF.Counter(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(),(byte)ForbiddenValue);
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                // The cast keeps the low 16 bits: 40000 becomes -25536, matching a stored 40000.
                // 65536 acts like 0.
                this.Size=this.AF.Counter(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(),(short)ForbiddenValue);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                // TYPE_BYTE_BINARY packs several pixels into one byte, so samples are read one
                // pixel at a time through the raster rather than from the byte array.
                WritableRaster wr = image.getRaster();
                for(int y=0; y<height; y++)
                {
                    for(int x=0; x<width; x++)
                    {
                    	if(wr.getSample(x, y, 0)!= ForbiddenValue){Size++;}
                    }
                }
                wr=null;
                break;
            default:
                throw new IllegalArgumentException("Not supported (yet).");
        }
        
        return this.Size;
    }//end Counter-------------------------------------------

    //DOUBLE ARRAY----------------------------------------------------
    /**
     * Returns the number of sampled pixel in a BufferedImage that are not equal to double ForbiddenValue.
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     * @return the number of sampled pixel in a BufferedImage that are not equal to double ForbiddenValue.
     */
    public long Counter(BufferedImage image, double ForbiddenValue)
    {               
        // Dispatch is on the buffer's storage type, not the image type, so any image backed by a
        // float or double buffer is accepted. For float data ForbiddenValue is narrowed to float,
        // so 0.1 is compared as 0.1f, the value a float buffer holds for 0.1.
        switch(image.getRaster().getDataBuffer().getDataType()){
            case DataBuffer.TYPE_FLOAT:
                this.Size=this.AF.Counter(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(),(float)ForbiddenValue);
                break;
            case DataBuffer.TYPE_DOUBLE:
                this.Size=this.AF.Counter(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(),ForbiddenValue);
                break;
            default:
                throw new IllegalArgumentException("Not supported (yet).");
        }
        
        return this.Size;
    }//end Counter-------------------------------------------
    
    public long Counter(BufferedImage image, double ForbiddenValue, int FromX, int EndX, int FromY, int EndY)
    {       
        switch(image.getRaster().getDataBuffer().getDataType()){
            case DataBuffer.TYPE_FLOAT:
                this.Size=this.AF.Counter(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, (float)ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
                break;
            case DataBuffer.TYPE_DOUBLE:
                this.Size=this.AF.Counter(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
                break;
            default:
                throw new IllegalArgumentException("Not supported (yet).");
        }
        
        return this.Size;
    }//end Counter-------------------------------------------
        
   //INTEGER ARRAY----------------------------------------------------
    /**
     * Returns the number of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue.
     * Only byte, unsigned short, or int DataBuffer images are supported (yet).
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     * @return the number of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue.
     */
    public long Counter(BufferedImage image, int ForbiddenValue)
    {        
        // The whole image becomes a ROI with exclusive ends. A 640x480 image covers x 0..639 and y
        // 0..479.
        return Counter(image, ForbiddenValue,0,image.getWidth(),0,image.getHeight());
    }//end Counter-------------------------------------------

    /**
     * Returns the number of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue that are in the FromX, EndX, FromY, EndY ROI.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Counter().
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     * @param FromX included starter position.
     * @param EndX excluded end position.
     * @param FromY included starter position.
     * @param EndY excluded end position.
     * @return the number of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue that are in the FromX, EndX, FromY, EndY ROI.
     */
    public long Counter(BufferedImage image, int ForbiddenValue, int FromX, int EndX, int FromY, int EndY)
    {       
        // Only the buffer type is checked, so any image whose buffer holds bytes, unsigned shorts
        // or ints reaches AF here, interleaved color types included. The casts of ForbiddenValue
        // wrap to 8 or 16 bits as in the channel version above.
        switch(image.getRaster().getDataBuffer().getDataType()){
            case DataBuffer.TYPE_BYTE:
                this.Size=this.AF.Counter(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, (byte)ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
                break;
            case DataBuffer.TYPE_USHORT:
                this.Size=this.AF.Counter(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, (short)ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
                break;
            case DataBuffer.TYPE_INT:
                this.Size=this.AF.Counter(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
                break;
            default:
                throw new IllegalArgumentException("Not supported (yet).");
        }
        
        return this.Size;
    }//end Counter-------------------------------------------

    /**
     * Computes the sum of all sampled pixels in a BufferedImage.
     * Gray level image (8/16 bit), binary image or custom int/float/double image required.
     * @param image an image with visible gray values.
     */
    public void Integral(BufferedImage image){
    	int width = image.getWidth(), height = image.getHeight();        
    	
    	//Init
       	this.Size=0;
        // Both sums are reset, and only the one matching the storage type is filled: Integral for
        // byte, unsigned short, int and binary data, IntegralDouble for float and double. The
        // other stays 0, so the caller must pick the getter by data type.
        this.Integral=0;
        this.IntegralDouble=0;
        
       	switch(image.getType()){
    		case BufferedImage.TYPE_CUSTOM:
    	        //Define if image data is visible or not
    	        switch(image.getRaster().getDataBuffer().getDataType()){
   	                case DataBuffer.TYPE_INT:
   	                	this.Integral=this.AF.Integral(((DataBufferInt)(image.getRaster().getDataBuffer())).getData());
   	                	this.Size=width*height;
   	                	break;
   	                case DataBuffer.TYPE_FLOAT:
   	                	this.IntegralDouble=this.AF.Integral(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData());
   	                	this.Size=width*height;
   	                	break;
   	                case DataBuffer.TYPE_DOUBLE:
   	                	this.IntegralDouble=this.AF.Integral(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData());
   	                	this.Size=width*height;
   	                	break;
    	        	default:
    	            	throw new IllegalArgumentException("DataBuffer type not supported (yet).");    	        	
    	        }
    			break;
        	case BufferedImage.TYPE_BYTE_GRAY:
                this.Integral=this.AF.Integral(((DataBufferByte)(image.getRaster().getDataBuffer())).getData());
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                this.Integral=this.AF.Integral(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData());
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                WritableRaster wr = image.getRaster();
                for(int y=0; y<height; y++)
                {
                    for(int x=0; x<width; x++)
                    {
                        // getSample returns one sample per pixel, so the sum counts pixels
                        // carrying the value, not set bits of the packed bytes.
                        this.Integral+=wr.getSample(x, y, 0);
                    }
                }
                wr=null;
                break;
            default:
            	throw new IllegalArgumentException("Image type not supported (yet).");
        }
        
        // Size is set here for every branch, so after this method it always equals width*height.
        // For example, 640x480 gives 307200.
        this.Size=width*height;
       	return;
    }//end Integral-------------------------------------------
    //-----------------------------------------------------------
    
    /**
     * Returns the sum of sampled pixel in a BufferedImage that are not equal to double ForbiddenValue.
     * Custom image with float or double DataBuffer required.
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     */
    public double Integral(BufferedImage image, double ForbiddenValue){

    	switch(image.getType()){
    		case BufferedImage.TYPE_CUSTOM:
    	        //Define if image data is visible or not
    	        switch(image.getRaster().getDataBuffer().getDataType()){
    	        	case DataBuffer.TYPE_FLOAT:
   	                	this.IntegralDouble=this.AF.Integral(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(), (float)ForbiddenValue);
   	                	break;
   	                case DataBuffer.TYPE_DOUBLE:
   	                	this.IntegralDouble=this.AF.Integral(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(), ForbiddenValue);
   	                	break;
    	        	default:
    	            	throw new IllegalArgumentException("DataBuffer type not supported (yet).");    	        	
    	        }
				// Size is read from AF after the call, so it reflects this call only. Integral is
				// not reset in this method and keeps whatever an earlier call left.
				this.Size=this.AF.Size();
    			break;
        	default:
            	throw new IllegalArgumentException("Image type not supported (yet).");
		}
        
       	return this.IntegralDouble;
    }//end Integral-------------------------------------------
    
    /**
     * Returns the sum of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Integral().
     * Gray level image (8/16 bit) or binary image required.
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     */
    public long Integral(BufferedImage image, int ForbiddenValue)
    {       
    	int width = image.getWidth(), height = image.getHeight();        

    	//Init
       	this.Size=0;
    	// Integral is reset here, but IntegralDouble keeps its earlier value.
    	this.Integral=0;
    	
        switch(image.getType()){
	        case BufferedImage.TYPE_BYTE_GRAY:
                this.Integral=this.AF.Integral(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(),(byte)ForbiddenValue);
				this.Size=this.AF.Size();
	            break;
	        case BufferedImage.TYPE_USHORT_GRAY:
	            this.Integral=this.AF.Integral(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(),(short)ForbiddenValue);
				this.Size=this.AF.Size();
	            break;
	        case BufferedImage.TYPE_BYTE_BINARY:
    	        WritableRaster wr = image.getRaster();
    	        for(int y=0; y<height; y++)
    	        {
    	            for(int x=0; x<width; x++)
    	            {
    	            	// Size counts only accepted pixels, so Integral divided by Size is the
    	            	// mean of the non-forbidden values.
    	            	if(wr.getSample(x, y, 0)!= ForbiddenValue)
    	            	{
    	            		this.Integral+=wr.getSample(x, y, 0);
    	            		this.Size++;
    	            	}
    	            }
    	        }
    	        wr=null;
            	break;    
            default:
            	throw new IllegalArgumentException("Image type not supported (yet).");
        }
        
    	return this.Integral;
    }//end Integral-------------------------------------------

	//-----------------------------------------------------------
    /**
     * Computes the sum of sampled pixel in a BufferedImage that are in the FromX, EndX, FromY, EndY ROI.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Integral().
     * @param image an image with visible gray values.
     * @param FromX included start position.
     * @param EndX excluded end position.
     * @param FromY included start position.
     * @param EndY excluded end position.
     */
    public void Integral(BufferedImage image, int FromX, int EndX, int FromY, int EndY){

    	//Init
        this.IntegralDouble=0;
        this.Integral=0;
        
        // Interleaved and packed types are rejected first. Their byte or int buffers would
        // otherwise be accepted by the data-type switch below.
        switch(image.getType()){
    		case BufferedImage.TYPE_INT_RGB:
    		case BufferedImage.TYPE_INT_BGR:
    		case BufferedImage.TYPE_3BYTE_BGR:
    		case BufferedImage.TYPE_4BYTE_ABGR:
	    	case BufferedImage.TYPE_BYTE_BINARY:
    			throw new IllegalArgumentException("Image type not supported (yet).");
    		default:
    			switch(image.getRaster().getDataBuffer().getDataType()){
		            case DataBuffer.TYPE_BYTE:
		                this.Integral=this.AF.Integral(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, FromX, EndX, FromY, EndY, 0, 1);
		                break;
		            case DataBuffer.TYPE_USHORT:
		                this.Integral=this.AF.Integral(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, FromX, EndX, FromY, EndY, 0, 1);
		                break;
		            case DataBuffer.TYPE_INT:
		                this.Integral=this.AF.Integral(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, FromX, EndX, FromY, EndY, 0, 1);
		                break;
		            case DataBuffer.TYPE_FLOAT:
		                this.IntegralDouble=this.AF.Integral(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, FromX, EndX, FromY, EndY, 0, 1);
		                break;
		            case DataBuffer.TYPE_DOUBLE:
		                this.IntegralDouble=this.AF.Integral(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, FromX, EndX, FromY, EndY, 0, 1);
		                break;
		            default:
		                throw new IllegalArgumentException("Not supported (yet).");
    			}
    			// Size comes from AF after the call for all five data types, so it refers to the
    			// ROI rather than the whole image.
    			this.Size=this.AF.Size();
    			break;
    	}
    }//end Integral---------------------------------------------------------------------------
    
    //-----------------------------------------------------------
    /**
     * Returns the sum of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue that are in the FromX, EndX, FromY, EndY ROI.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Integral().
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     * @param FromX included start position.
     * @param EndX excluded end position.
     * @param FromY included start position.
     * @param EndY excluded end position.
     */
    public long Integral(BufferedImage image, int ForbiddenValue, int FromX, int EndX, int FromY, int EndY)
    {              
        //Init
        this.IntegralDouble=0;

        // Unlike the ROI method without ForbiddenValue, no image type is rejected here, and
        // dispatch depends only on the buffer type. IntegralDouble is reset so that it reads 0
        // after this integer sum.
        switch(image.getRaster().getDataBuffer().getDataType()){
            case DataBuffer.TYPE_BYTE:
                this.Integral=this.AF.Integral(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, (byte)ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
                break;
            case DataBuffer.TYPE_USHORT:
                this.Integral=this.AF.Integral(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, (short)ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
                break;
            case DataBuffer.TYPE_INT:
                this.Integral=this.AF.Integral(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
                break;
            default:
                throw new IllegalArgumentException("Not supported (yet).");
        }
        this.Size=this.AF.Size();
        return this.Integral;
    }//end Integral-------------------------------------------

    //-----------------------------------------------------------
    /**
     * Returns the sum of sampled pixel in a BufferedImage that are not equal to double ForbiddenValue that are in the FromX, EndX, FromY, EndY ROI.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Integral().
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     * @param FromX included start position.
     * @param EndX excluded end position.
     * @param FromY included start position.
     * @param EndY excluded end position.
     */
    public double Integral(BufferedImage image, double ForbiddenValue, int FromX, int EndX, int FromY, int EndY)
    {       
        // Integral is reset so that it reads 0 after a float or double sum.
        this.Integral=0;
        switch(image.getRaster().getDataBuffer().getDataType()){
            case DataBuffer.TYPE_FLOAT:
                this.IntegralDouble=this.AF.Integral(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, (float)ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
                break;
            case DataBuffer.TYPE_DOUBLE:
                this.IntegralDouble=this.AF.Integral(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
                break;
            default:
                throw new IllegalArgumentException("Not supported (yet).");
        }
        this.Size=this.AF.Size();
        return this.IntegralDouble;
    }//end Integral-------------------------------------------

    /**
     * Returns the average of sampled pixel in a BufferedImage.
     * Gray level image (8/16 bit) or custom int/float image required.
     * @param image an image with visible gray values.
     * @return Returns the average of sampled pixel in a BufferedImage.
     */
    public double Average(BufferedImage image){
    	//Init
       	this.Integral=0;
        // Both sums are reset, and the branch taken refills only the one that matches its storage
        // type.
        this.IntegralDouble=0;
        //Define if image data is visible or not
        switch(image.getType()){
	        case BufferedImage.TYPE_CUSTOM:
	        	switch(image.getRaster().getDataBuffer().getDataType()){
	                case DataBuffer.TYPE_INT:
	                	this.Average=this.AF.Average(((DataBufferInt)(image.getRaster().getDataBuffer())).getData());
	    				this.Size=this.AF.Size();
	    				// AF.Size() and AF.Integral() are read right after AF.Average so they
	    				// describe the same call. Reading them before it would return the values
	    				// of the previous AF call.
	    				this.Integral=this.AF.Integral();
	   	                break;
	                case DataBuffer.TYPE_FLOAT:
	                	this.Average=this.AF.Average(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData());
	    				this.Size=this.AF.Size();
	    				this.IntegralDouble=this.AF.IntegralDouble();
	   	                break;
	                case DataBuffer.TYPE_DOUBLE:
	                	this.Average=this.AF.Average(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData());
	    				this.Size=this.AF.Size();
	    				this.IntegralDouble=this.AF.IntegralDouble();
	    				break;
	    	        default:
	    		        throw new IllegalArgumentException("DataBuffer type not supported (yet).");    	        	
	    	    }
	            break;
	        case BufferedImage.TYPE_BYTE_GRAY:
                this.Average=this.AF.Average(((DataBufferByte)(image.getRaster().getDataBuffer())).getData());
				this.Size=this.AF.Size();
				this.Integral=this.AF.Integral();
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
            	this.Average=this.AF.Average(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData());
				this.Size=this.AF.Size();
				this.Integral=this.AF.Integral();
				break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        return this.Average;
    }//end Average-------------------------------------------
    
    /**
     * Returns the average of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue.
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     * @return Returns the average of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue.
     */
    public double Average(BufferedImage image, int ForbiddenValue)
    {               
        //Define if image data is visible or not
       	switch(image.getType()){
   			// Only custom int data is accepted for an int ForbiddenValue. Float and double custom
   			// images go through the double overload instead.
   			case BufferedImage.TYPE_CUSTOM:
   	            //Define if image data is visible or not
   	            switch(image.getRaster().getDataBuffer().getDataType()){
  	                case DataBuffer.TYPE_INT:
  	                	this.Average=this.AF.Average(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(),ForbiddenValue);
  	    				this.Size=this.AF.Size();
  	    				this.Integral=this.AF.Integral();
  	   	                break;
   	            	default:
   	                	throw new IllegalArgumentException("DataBuffer type not supported (yet).");    	        	
   	        	}
   				break;
       		case BufferedImage.TYPE_BYTE_GRAY:
                this.Average=this.AF.Average(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(),(byte)ForbiddenValue);
				this.Size=this.AF.Size();
				this.Integral=this.AF.Integral();
				break;
            case BufferedImage.TYPE_USHORT_GRAY:
            	this.Average=this.AF.Average(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(),(short)ForbiddenValue);
				this.Size=this.AF.Size();
				this.Integral=this.AF.Integral();
				break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
        
        return this.Average;
    }//end Average-------------------------------------------
    
    /**
     * Returns the average of sampled pixel in a BufferedImage that are not equal to double ForbiddenValue.
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     * @return Returns the average of sampled pixel in a BufferedImage that are not equal to double ForbiddenValue.
     */
    public double Average(BufferedImage image, double ForbiddenValue)
    {               
        //Define if image data is visible or not
        switch(image.getType()){
	        // Only custom float or double images are accepted; gray byte and unsigned short images
	        // are rejected here.
	        case BufferedImage.TYPE_CUSTOM:
	            //Define if image data is visible or not
	            switch(image.getRaster().getDataBuffer().getDataType()){
	            	case DataBuffer.TYPE_FLOAT:
	                	this.Average=this.AF.Average(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(),(float)ForbiddenValue);
	    				this.Size=this.AF.Size();
	    				this.IntegralDouble=this.AF.IntegralDouble();
	                	break;
	                case DataBuffer.TYPE_DOUBLE:
	                	this.Average=this.AF.Average(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(),ForbiddenValue);
	    				this.Size=this.AF.Size();
	    				this.IntegralDouble=this.AF.IntegralDouble();
	    				break;
	            	default:
	                	throw new IllegalArgumentException("DataBuffer type not supported (yet).");    	        	
	        	}
				break;
    		default:
            	throw new IllegalArgumentException("Image type not supported (yet).");
        }
        
        return this.Average;
    }//end Average-------------------------------------------

    /**
     * Returns the average of sampled pixel in a BufferedImage that are in the FromX, EndX, FromY, EndY ROI.
     * The image data type and type are interrogated to perform necessary conversions to fit with AF.Average().
     * @param image an image with visible gray values.
     * @param FromX included start position.
     * @param EndX excluded end position.
     * @param FromY included start position.
     * @param EndY excluded end position.
     */
    public double Average(BufferedImage image, int FromX, int EndX, int FromY, int EndY){
        // Interleaved and packed types are rejected before the buffer type is examined, because
        // their buffers would otherwise match the byte or int cases.
        switch(image.getType()){
    		case BufferedImage.TYPE_INT_RGB:
    		case BufferedImage.TYPE_INT_BGR:
    		case BufferedImage.TYPE_3BYTE_BGR:
	    	case BufferedImage.TYPE_4BYTE_ABGR:
	    	case BufferedImage.TYPE_BYTE_BINARY:
    			throw new IllegalArgumentException("Image type not supported (yet).");
    		default:
	    			//Define if image data is visible or not
    			switch(image.getRaster().getDataBuffer().getDataType()){
		            case DataBuffer.TYPE_BYTE:
		                this.Average=this.AF.Average(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, FromX, EndX, FromY, EndY, 0, 1);
		                this.Integral=this.AF.Integral();
		                break;
		            case DataBuffer.TYPE_USHORT:
		                this.Average=this.AF.Average(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, FromX, EndX, FromY, EndY, 0, 1);
		                this.Integral=this.AF.Integral();
		                break;
		            case DataBuffer.TYPE_INT:
		                this.Average=this.AF.Average(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, FromX, EndX, FromY, EndY, 0, 1);
		                this.Integral=this.AF.Integral();
		                break;
		            case DataBuffer.TYPE_FLOAT:
		                this.Average=this.AF.Average(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, FromX, EndX, FromY, EndY, 0, 1);
		                this.IntegralDouble=this.AF.IntegralDouble();
		                break;
		            case DataBuffer.TYPE_DOUBLE:
		                this.Average=this.AF.Average(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, FromX, EndX, FromY, EndY, 0, 1);
		                this.IntegralDouble=this.AF.IntegralDouble();
		                break;
		            default:
		                throw new IllegalArgumentException("DataBuffer type not supported (yet).");
    			}
    			// Size comes from AF after the call. For byte, unsigned short and int data,
    			// Integral is refreshed and IntegralDouble keeps its earlier value; for float and
    			// double data it is the other way round.
    			this.Size=this.AF.Size();
    			break;
    	}
    	return this.Average;
    }//end Average-------------------------------------------------------------------------------

    /**
     * Returns the average of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue that are in the FromX, EndX, FromY, EndY ROI.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Average().
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     * @param FromX included start position.
     * @param EndX excluded end position.
     * @param FromY included start position.
     * @param EndY excluded end position.
     * @return Returns the average of sampled pixel in a BufferedImage that are not equal to int ForbiddenValue that are in the FromX, EndX, FromY, EndY ROI.
     */
    public double Average(BufferedImage image, int ForbiddenValue, int FromX, int EndX, int FromY, int EndY)
    {              
    	// Only TYPE_CUSTOM images reach the data-type switch. TYPE_BYTE_GRAY and TYPE_USHORT_GRAY
    	// fall to the default and are rejected, so the byte and unsigned short cases below serve
    	// custom images backed by those buffers.
    	switch(image.getType()){
    		case BufferedImage.TYPE_CUSTOM:
		        switch(image.getRaster().getDataBuffer().getDataType()){
       	            case DataBuffer.TYPE_BYTE:
       	                this.Average=this.AF.Average(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, (byte)ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
       	                break;
            	    case DataBuffer.TYPE_USHORT:
            	        this.Average=this.AF.Average(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, (short)ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
            	        break;
            	    case DataBuffer.TYPE_INT:
            	        this.Average=this.AF.Average(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
            	        break;
       	            default:
            	        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
            	} 

    			this.Size=this.AF.Size();
    			this.Integral=this.AF.Integral();
    			break;
    		case BufferedImage.TYPE_BYTE_BINARY:
    			throw new IllegalArgumentException("Image type not supported (yet).");
    		case BufferedImage.TYPE_BYTE_INDEXED:
    			throw new IllegalArgumentException("Image type not supported (yet).");
			default:    				
     			throw new IllegalArgumentException("Image type not supported (yet).");
		}
    	
        return this.Average;
    }//end Average------------------------------------------------------------------------------

    /**
     * Returns the average of sampled pixel in a BufferedImage that are not equal to double ForbiddenValue that are in the FromX, EndX, FromY, EndY ROI.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Average().
     * @param image an image with visible gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not count.
     * @param FromX included start position.
     * @param EndX excluded end position.
     * @param FromY included start position.
     * @param EndY excluded end position.
     * @return Returns the average of sampled pixel in a BufferedImage that are not equal to double ForbiddenValue that are in the FromX, EndX, FromY, EndY ROI.
     */
    public double Average(BufferedImage image, double ForbiddenValue, int FromX, int EndX, int FromY, int EndY){
    	// Only custom images with a float or double buffer are accepted.
    	switch(image.getType()){
    		case BufferedImage.TYPE_CUSTOM:
		        switch(image.getRaster().getDataBuffer().getDataType()){
		            case DataBuffer.TYPE_FLOAT:
		                this.Average=this.AF.Average(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, (float)ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
		                break;
		            case DataBuffer.TYPE_DOUBLE:
		                this.Average=this.AF.Average(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(), image.getWidth(), image.getHeight(), 1, ForbiddenValue, FromX, EndX, FromY, EndY, 0, 1);
		                break;
		            default:
		                throw new IllegalArgumentException("DataBuffer type not supported (yet).");
    			} 

    			this.Size=this.AF.Size();
    			this.IntegralDouble=this.AF.IntegralDouble(); 			
    			break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");
		}
    	
        return this.Average;
    }//end Average------------------------------------------------------------------------------

    /**
     * Calculate Moments of the image taking all values including 0 into account.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Moments().
     * @param image a Gray level image (TYPE_BYTE_GRAY or TYPE_USHORT_GRAY).
     */
    public void Moments(BufferedImage image)
    {       
    	// The gray-level check runs before any buffer cast, so a colored image fails with a
    	// message rather than inside the switch.
    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}

    	switch(image.getType())
    	{
    		case BufferedImage.TYPE_BYTE_GRAY:
    			this.AF.Moments(((DataBufferByte)(image.getRaster().getDataBuffer())).getData());
    			break;
            case BufferedImage.TYPE_USHORT_GRAY:
            	this.AF.Moments(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData());
                break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");
    	}		

    	// Size and the moments below are read back from AF, which holds the results of its last
    	// call. These reads must follow the AF call and come before any other use of AF.
    	this.Size=this.AF.Size();
                
    	if(image.getType() != BufferedImage.TYPE_CUSTOM){this.Integral=this.AF.Integral();}

    	this.Average=this.AF.Average();
    	this.Variance=this.AF.Variance();
    	this.StandardDeviation=this.AF.StandardDeviation();
    	this.Skewness=this.AF.Skewness();
    	this.Kurtosis=this.AF.Kurtosis();
    }
   //-----------------------------------------------------------
    /**
     * Calculate Moments of the image taking all values that are not int ForbiddenValue into account.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Moments().
     * @param image a Gray level image (TYPE_BYTE_GRAY or TYPE_USHORT_GRAY).
     * @param ForbiddenValue a value if that value is encountered that item is not counted.
     */
    public void Moments(BufferedImage image, int ForbiddenValue){

    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}
    	
    	switch(image.getType()){
    		case BufferedImage.TYPE_BYTE_GRAY:
    			// The casts keep the low 8 or 16 bits so the forbidden value matches the signed
    			// storage; 200 becomes -56 for byte data.
    			this.AF.Moments(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(),(byte)ForbiddenValue);
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    			this.AF.Moments(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(),(short)ForbiddenValue);
    			break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");
    	}		

    	this.Size=this.AF.Size();
                
    	if(image.getType() != BufferedImage.TYPE_CUSTOM){this.Integral=this.AF.Integral();}

    	this.Average=this.AF.Average();
    	this.Variance=this.AF.Variance();
    	this.StandardDeviation=this.AF.StandardDeviation();
    	this.Skewness=this.AF.Skewness();
    	this.Kurtosis=this.AF.Kurtosis();
    }

    /**
     * Calculate Moments of the image taking all values within Mask into account.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Moments().
     * @param image a Gray level image (TYPE_BYTE_GRAY or TYPE_USHORT_GRAY).
     * @param mask a mask image containing pixels to exclude, if pixel equals zero the image value is ignored.      
     */
    public void Moments(BufferedImage image, BufferedImage mask){
    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}
        // Matching type and dimensions makes the mask buffer the same class as the image buffer
        // for the casts below. It also gives both buffers the same length, so each mask element
        // lines up with one image element.
        if(!ImageTools.areDimensionsAndTypeEqual(image,mask)){throw new IllegalArgumentException("Image and Mask have different types or dimensions.");}

        switch(image.getType()){
    		case BufferedImage.TYPE_CUSTOM:
    	        //Define if image data is visible or not
    	        switch(image.getRaster().getDataBuffer().getDataType()){
   	                case DataBuffer.TYPE_INT:
   	                	this.AF.Moments(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(),((DataBufferInt)(mask.getRaster().getDataBuffer())).getData());
   	                	break;
	                case DataBuffer.TYPE_FLOAT:
	                	this.AF.Moments(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(),((DataBufferFloat)(mask.getRaster().getDataBuffer())).getData());
	                	break;
	                case DataBuffer.TYPE_DOUBLE:
	                	this.AF.Moments(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(),((DataBufferDouble)(mask.getRaster().getDataBuffer())).getData());
	                	break;
    	        	default:
    	            	throw new IllegalArgumentException("DataBuffer type not supported (yet).");    	        	
    	        }
    			break;
    		case BufferedImage.TYPE_BYTE_GRAY:
    			// A mask element equal to zero excludes the image value at the same index from
    			// every moment and from Size.
    			this.AF.Moments(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(),((DataBufferByte)(mask.getRaster().getDataBuffer())).getData());
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    			this.AF.Moments(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(),((DataBufferUShort)(mask.getRaster().getDataBuffer())).getData());
    			break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");
    	}	
    	
    	this.Size=this.AF.Size();
                
    	if(image.getType() != BufferedImage.TYPE_CUSTOM){this.Integral=this.AF.Integral();}

    	this.Average=this.AF.Average();
    	this.Variance=this.AF.Variance();
    	this.StandardDeviation=this.AF.StandardDeviation();
    	this.Skewness=this.AF.Skewness();
    	this.Kurtosis=this.AF.Kurtosis();
    }//end of Moments

    /**
     * Calculate Moments of the image taking all values into account.
     * Gray level image (BufferedImage.TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY) required.
     * Multithreaded version.
     * The image data type is interrogated to perform necessary conversions to fit with AF.MomentsParallelized().
     * @param image a Gray level image (TYPE_BYTE_GRAY or TYPE_USHORT_GRAY).
     * @param nbCPU a value defining the number of CPU to allocate to the process.
     */
    public void MomentsParallelized(BufferedImage image, int nbCPU){
    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}

    	switch(image.getType()){
    		case BufferedImage.TYPE_BYTE_GRAY:
    			// nbCPU is passed to AF unchanged. The results are read back afterwards exactly as
    			// in the single-threaded version.
    			this.AF.MomentsParallelized(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), nbCPU);
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    			this.AF.MomentsParallelized(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), nbCPU);
    			break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");
    	}

    	this.Size=this.AF.Size();
                
    	if(image.getType() != BufferedImage.TYPE_CUSTOM){this.Integral=this.AF.Integral();}

    	this.Average=this.AF.Average();
    	this.Variance=this.AF.Variance();
    	this.StandardDeviation=this.AF.StandardDeviation();
    	this.Skewness=this.AF.Skewness();
    	this.Kurtosis=this.AF.Kurtosis();
    }//end MomentsParallelized

    /**
     * Calculate Moments of the image taking all values that are not int ForbiddenValue into account.
     * Gray level image (BufferedImage.TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY) required.
     * Multithreaded version.
     * The image data type is interrogated to perform necessary conversions to fit with AF.MomentsParallelized().
     * @param image a Gray level image (TYPE_BYTE_GRAY or TYPE_USHORT_GRAY).
     * @param ForbiddenValue an integer defining which value is ignored.
     * @param nbCPU an integer defining the number of CPU to allocate to the process.
     */
    public void MomentsParallelized(BufferedImage image, int ForbiddenValue, int nbCPU){
    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}

    	switch(image.getType()){
    		case BufferedImage.TYPE_BYTE_GRAY:
    			this.AF.MomentsParallelized(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), (byte)ForbiddenValue, nbCPU);
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    			this.AF.MomentsParallelized(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), (short)ForbiddenValue, nbCPU);
    			break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");
    	}

    	this.Size=this.AF.Size();
                
    	if(image.getType() != BufferedImage.TYPE_CUSTOM){this.Integral=this.AF.Integral();}

    	this.Average=this.AF.Average();
    	this.Variance=this.AF.Variance();
    	this.StandardDeviation=this.AF.StandardDeviation();
    	this.Skewness=this.AF.Skewness();
    	this.Kurtosis=this.AF.Kurtosis();
    }//end MomentsParallelized

    /**
     * Calculate Ranks of the image taking all values including 0 into account.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Ranks().
     * Gray level image (BufferedImage.TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY) required.
     * @param image an image with visible values such as gray values.
     */
    public void Ranks(BufferedImage image)
    {               
    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}

    	switch(image.getType()){
            case BufferedImage.TYPE_BYTE_GRAY:
            	this.AF.Ranks(((DataBufferByte)(image.getRaster().getDataBuffer())).getData());
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
            	this.AF.Ranks(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData());
                break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");
    	}

    	// Ranks also overwrites Minimum, Maximum and their indexes, replacing whatever a Minimum
    	// or Maximum call stored earlier.
    	this.Minimum=this.AF.Minimum();
    	this.MinimumIndex=this.AF.MinimumIndex();
    			
    	this.Rank005=this.AF.Rank005();
    	this.Rank01=this.AF.Rank01();
    	this.Rank025=this.AF.Rank025();
    	this.Rank05=this.AF.Rank05();
    	this.Rank10=this.AF.Rank10();
    	this.Rank25=this.AF.Rank25();
    	this.Rank50=this.AF.Rank50();
    	this.Rank75=this.AF.Rank75();
    	this.Rank90=this.AF.Rank90();
    	this.Rank95=this.AF.Rank95();
    	this.Rank975=this.AF.Rank975();
    	this.Rank99=this.AF.Rank99();
    	this.Rank995=this.AF.Rank995();

    	this.Maximum=this.AF.Maximum();
    	this.MaximumIndex=this.AF.MaximumIndex();

    }//end Ranks-------------------------------------------
    
    /**
     * Calculate Ranks of the image taking all values that are not int ForbiddenValue into account.
     * The image data type is interrogated to perform necessary conversions to fit with AF.Ranks().
     * Gray level image (BufferedImage.TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY) required.
     * @param image an image with visible values such as gray values.
     * @param ForbiddenValue a value if that value is encountered that item is not counted.
     */
    public void Ranks(BufferedImage image, int ForbiddenValue)
    {               
    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}

    	switch(image.getType()){
            case BufferedImage.TYPE_BYTE_GRAY:
            	// The cast keeps the low 8 bits so the forbidden value matches the signed byte
            	// storage.
            	this.AF.Ranks(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), (byte)ForbiddenValue);
            	break;
            case BufferedImage.TYPE_USHORT_GRAY:
            	this.AF.Ranks(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), (short)ForbiddenValue);
            	break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");
    	}

    	this.Minimum=this.AF.Minimum();
    	this.MinimumIndex=this.AF.MinimumIndex();
    			
    	this.Rank005=this.AF.Rank005();
    	this.Rank01=this.AF.Rank01();
    	this.Rank025=this.AF.Rank025();
    	this.Rank05=this.AF.Rank05();
    	this.Rank10=this.AF.Rank10();
    	this.Rank25=this.AF.Rank25();
    	this.Rank50=this.AF.Rank50();
    	this.Rank75=this.AF.Rank75();
    	this.Rank90=this.AF.Rank90();
    	this.Rank95=this.AF.Rank95();
    	this.Rank975=this.AF.Rank975();
    	this.Rank99=this.AF.Rank99();
    	this.Rank995=this.AF.Rank995();

    	this.Maximum=this.AF.Maximum();
    	this.MaximumIndex=this.AF.MaximumIndex();

    }//end Ranks-------------------------------------------
    //------------------------------------------------------
    
    /**
     * Return the lowest value of the sampled values in the image.  Index of the lowest value is stored.
     * Custom int/float/double, TYPE_3BYTE_BGR, TYPE_4BYTE_ABGR, TYPE_BYTE_GRAY or TYPE_USHORT_GRAY image required.
     * @param image a image with visible values.
     * @return the lowest value of the sampled values in a BufferedImage. Index of the lowest value is stored.
     */
    public double Minimum(BufferedImage image)
    {       
        //Define if image data is visible or not
    	switch(image.getType()){
	    	// Custom images return from inside the inner switch. The other types share the index
	    	// read after the switch.
	    	case BufferedImage.TYPE_CUSTOM:
	        	switch(image.getRaster().getDataBuffer().getDataType()){
	                case DataBuffer.TYPE_INT:
	                	this.Minimum=this.AF.Minimum(((DataBufferInt)(image.getRaster().getDataBuffer())).getData());
	    		    	this.MinimumIndex=this.AF.MinimumIndex();
	    				return this.Minimum;
	                case DataBuffer.TYPE_FLOAT:
	                	this.Minimum=this.AF.Minimum(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData());
	    		    	this.MinimumIndex=this.AF.MinimumIndex();
	    				return this.Minimum;
	                case DataBuffer.TYPE_DOUBLE:
	                	this.Minimum=this.AF.Minimum(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData());
	    		    	this.MinimumIndex=this.AF.MinimumIndex();
	    				return this.Minimum;
	            	default:
	                	throw new IllegalArgumentException("DataBuffer type not supported (yet).");    	        	
	        	}
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:
    			// For TYPE_3BYTE_BGR and TYPE_4BYTE_ABGR, the whole interleaved buffer is scanned.
    			// Every channel, including alpha for ABGR, takes part in the minimum.
    			this.Minimum=this.AF.Minimum(((DataBufferByte)(image.getRaster().getDataBuffer())).getData());
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    			this.Minimum=this.AF.Minimum(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData());
    			break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");    					
    	}
    	this.MinimumIndex=this.AF.MinimumIndex();
        return this.Minimum;
    }//end Minimum----------------------------------------------
    //------------------------------------------------------
    
    /**
     * Return the highest value of the sampled values in the image.  Index of the highest value is stored.
     * Custom int/float/double, TYPE_3BYTE_BGR, TYPE_4BYTE_ABGR, TYPE_BYTE_GRAY or TYPE_USHORT_GRAY image required.
     * @param image a image with visible values.
     * @return the highest value of the sampled values in the image.  Index of the highest value is stored.
     */
    public double Maximum(BufferedImage image)
    {       
        //Define if image data is visible or not
    	switch(image.getType()){
	    	case BufferedImage.TYPE_CUSTOM:
	        	switch(image.getRaster().getDataBuffer().getDataType()){
	                case DataBuffer.TYPE_INT:
	                	this.Maximum=this.AF.Maximum(((DataBufferInt)(image.getRaster().getDataBuffer())).getData());
	    		    	this.MaximumIndex=this.AF.MaximumIndex();
	    				return this.Maximum;
	                case DataBuffer.TYPE_FLOAT:
	                	this.Maximum=this.AF.Maximum(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData());
	    		    	this.MaximumIndex=this.AF.MaximumIndex();
	    				return this.Maximum;
	                case DataBuffer.TYPE_DOUBLE:
	                	this.Maximum=this.AF.Maximum(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData());
	    		    	this.MaximumIndex=this.AF.MaximumIndex();
	    				return this.Maximum;
	    	        default:
	    	        	throw new IllegalArgumentException("DataBuffer type not supported (yet).");
	        	}
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				// For the interleaved byte types, every channel, including alpha for ABGR, takes
				// part in the maximum.
				this.Maximum=this.AF.Maximum(((DataBufferByte)(image.getRaster().getDataBuffer())).getData());
				break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    			this.Maximum=this.AF.Maximum(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData());
    			break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");    					
    	}
    	this.MaximumIndex=this.AF.MaximumIndex();
        return this.Maximum;
    }//end Maximum----------------------------------------------
    //------------------------------------------------------
    
    /**
     * Return the lowest value of the sampled values in a BufferedImage that are not equal to int ForbiddenValue.
     * Gray level image (BufferedImage.TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY) required.
     * @param image an image with visible values.
     * @param ForbiddenValue a value if that value is encountered that item is not counted.
     * @return the lowest value of the sampled values in a BufferedImage that are not equal to int ForbiddenValue.
     */
    public double Minimum(BufferedImage image, int ForbiddenValue)
    {    
    	// The gray-level check runs before the switch, so the TYPE_CUSTOM branch is reached only
    	// for images that ImageTools.isGrayLevel accepts.
    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}
    	
        //Define if image data is visible or not
    	switch(image.getType()){
    		case BufferedImage.TYPE_CUSTOM:
    			switch(image.getRaster().getDataBuffer().getDataType()){
	                case DataBuffer.TYPE_INT:
	                	this.Minimum=this.AF.Minimum(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(), ForbiddenValue);
	    		    	this.MinimumIndex=this.AF.MinimumIndex();
	    				break;
    				default:
    					throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }    					
    			break;
    		case BufferedImage.TYPE_BYTE_GRAY:
    			this.Minimum=this.AF.Minimum(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), (byte)ForbiddenValue);
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    			this.Minimum=this.AF.Minimum(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), (short)ForbiddenValue);
    			break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");    					
    	}
    	this.MinimumIndex=this.AF.MinimumIndex();
        return this.Minimum;
    }//end Minimum----------------------------------------------
    //------------------------------------------------------
    
    /**
     * Return the lowest value of the sampled values in a BufferedImage that are not equal to double ForbiddenValue.
     * Custom image with float or double DataBuffer required.
     * @param image an image with visible values.
     * @param ForbiddenValue a value if that value is encountered that item is not counted.
     * @return the lowest value of the sampled values in a BufferedImage that are not equal to double ForbiddenValue.
     */
    public double Minimum(BufferedImage image, double ForbiddenValue)
    {    
    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}

        //Define if image data is visible or not
    	switch(image.getType()){
    		case BufferedImage.TYPE_CUSTOM:
    			switch(image.getRaster().getDataBuffer().getDataType()){
    				case DataBuffer.TYPE_FLOAT:
    					// ForbiddenValue is narrowed to float to match the stored samples.
    					this.Minimum=this.AF.Minimum(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(), (float)ForbiddenValue);
    					break;
    				case DataBuffer.TYPE_DOUBLE:
    					this.Minimum=this.AF.Minimum(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(), ForbiddenValue);
    					break;
    				default:
    					throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }    					
    			break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");    					
    	}
    	this.MinimumIndex=this.AF.MinimumIndex();
        return this.Minimum;
    }//end Minimum----------------------------------------------
    //------------------------------------------------------

    /**
     * Return the highest value of the sampled values in a BufferedImage that are not equal to int ForbiddenValue.
     * Gray level image (BufferedImage.TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY) required.
     * @param image an image with visible values.
     * @param ForbiddenValue a value if that value is encountered that item is not counted.
     * @return the highest value of the sampled values in a BufferedImage that are not equal to int ForbiddenValue.
     */
    public double Maximum(BufferedImage image, int ForbiddenValue)
    {    
    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}

    	//Define if image data is visible or not
    	switch(image.getType()){
    		case BufferedImage.TYPE_CUSTOM:
    			switch(image.getRaster().getDataBuffer().getDataType()){
	                case DataBuffer.TYPE_INT:
	                	this.Maximum=this.AF.Maximum(((DataBufferInt)(image.getRaster().getDataBuffer())).getData(), ForbiddenValue);
	    		    	this.MaximumIndex=this.AF.MaximumIndex();
	    		    	return this.Maximum;
	    		    default:
	    				throw new IllegalArgumentException("DataBuffer type not supported (yet).");    					
                }    					
    		case BufferedImage.TYPE_BYTE_GRAY:
    			this.Maximum=this.AF.Maximum(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), (byte)ForbiddenValue);
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    			this.Maximum=this.AF.Maximum(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), (short)ForbiddenValue);
    			break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");    					
    	}
    	this.MaximumIndex=this.AF.MaximumIndex();
        return this.Maximum;
    }//end Maximum----------------------------------------------
    //------------------------------------------------------
    
    /**
     * Return the highest value of the sampled values in a BufferedImage that are not equal to double ForbiddenValue.
     * Custom image with float or double DataBuffer required.
     * @param image an image with visible values.
     * @param ForbiddenValue a value if that value is encountered that item is not counted.
     * @return the highest value of the sampled values in a BufferedImage that are not equal to double ForbiddenValue.
     */
    public double Maximum(BufferedImage image, double ForbiddenValue)
    {    
    	if(!ImageTools.isGrayLevel(image)){throw new IllegalArgumentException("Gray level image required.");}

        //Define if image data is visible or not
    	switch(image.getType()){
    		case BufferedImage.TYPE_CUSTOM:
    			switch(image.getRaster().getDataBuffer().getDataType()){
    				case DataBuffer.TYPE_FLOAT:
    					this.Maximum=this.AF.Maximum(((DataBufferFloat)(image.getRaster().getDataBuffer())).getData(), (float)ForbiddenValue);
    					break;
    				case DataBuffer.TYPE_DOUBLE:
    					this.Maximum=this.AF.Maximum(((DataBufferDouble)(image.getRaster().getDataBuffer())).getData(), ForbiddenValue);
    					break;
    				default:
    					throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }    					
    			break;
    	    default:
    			throw new IllegalArgumentException("Image type not supported (yet).");    					
    	}
    	this.MaximumIndex=this.AF.MaximumIndex();
        return this.Maximum;
    }//end Maximum----------------------------------------------
    //------------------------------------------------------
    
    
    //===================================================ENCAPSULATION================================
    //------------------------------------------------------
    /**
     * This method performs a high-level computing of the Contrast of the image: (Max-Min)/Average.
     * Use this method to prevent from multiple assignments.
     * @param image any image
     * @return the Contrast of the image (Max-Min)/Average.
     * @see #Average(BufferedImage) <br>
     * @see #Minimum(BufferedImage) <br>
     * @see #Maximum(BufferedImage) <br>
     */
    public double Contrast(BufferedImage image)
    {        
        // Three full passes run in order: Maximum, Minimum, then Average. Each overwrites its own
        // field, and Average also overwrites Size and a sum. Example: max 200, min 50, average 100
        // gives 1.5. An average of 0 gives Infinity, or NaN when max also equals min.
        // Average(BufferedImage) rejects TYPE_3BYTE_BGR and TYPE_4BYTE_ABGR after Maximum and
        // Minimum have already accepted them and stored their results.
        this.Contrast=(this.Maximum(image)-this.Minimum(image))/this.Average(image);
        return this.Contrast;
    }//end Contrast------------------------------------
    //----------------------------------------------------
    
    /**
     * This method performs a high-level computing of the Michelson contrast of the image: (Max-Min)/(Max+Min).
     * Use this method to prevent from multiple assignments.
     * @param image any image
     * @return the Michelson contrast of the image.
     * @see #Minimum(BufferedImage) <br>
     * @see #Maximum(BufferedImage) <br>
     */
    public double Michelson(BufferedImage image)
    {        
        //Initialize
        double min, max;
    	// Minimum runs before Maximum, and both also update their stored index.
    	min = this.Minimum(image);
    	max = this.Maximum(image);
        // Example: max 200, min 50 gives 150/250 = 0.6. For nonnegative samples the result lies in
        // 0..1. An image whose max and min are both 0 gives 0/0, which is NaN.
        this.Michelson=(max-min)/(max+min);
        return this.Michelson;
    } //end Michelson------------------------------------
    
    /**
     * This method performs a high-level computing of the Michelson contrast of the image: (Max-Min)/(Max+Min).
     * Use this method to prevent from multiple assignments.
     * Max is computed from the rank order, down ranksup from the highest.
     * Min is computed from the rank order, up ranksup from the lowest.
     * The image type is interrogated to perform necessary conversions to fit with AF.MichelsonFromRanks().
     * @param image a Gray level image (TYPE_BYTE_GRAY or TYPE_USHORT_GRAY).
     * @param ranksup number of values down and up from the image ranks.
     * @return the Michelson contrast of the image.
     * @see #Ranks(BufferedImage) <br>
     */
    public double MichelsonFromRanks(BufferedImage image, int ranksup)
    {        
        //Define if image data is visible or not
    	switch(image.getType()){
    		case BufferedImage.TYPE_BYTE_GRAY:
    			// ranksup is passed to AF unchanged. Unlike Michelson, this method leaves the
    			// stored Minimum and Maximum untouched.
    			this.Michelson=this.AF.MichelsonFromRanks(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), ranksup);
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
                this.Michelson=this.AF.MichelsonFromRanks(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), ranksup);
                break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");    					
    	}
        return this.Michelson;
    }//end Michelson------------------------------------
    
    //----------------------------------------------------        
    /**
     * This method performs a high-level computing of the Contrast of the image: (Max-Min)/Average.
     * Use this method to prevent from multiple assignments.
     * @param image any image
     * @param ForbiddenValue a value if that value is encountered that item is not counted.
     * @return the Contrast of the image (Max-Min)/Average.
     * @see #Average(BufferedImage, int) <br>
     * @see #Minimum(BufferedImage, int) <br>
     * @see #Maximum(BufferedImage, int) <br>
     */
    public double Contrast(BufferedImage image, int ForbiddenValue)
    {        
        // Operands are evaluated left to right. If Average rejects the image, Maximum and Minimum
        // have already been overwritten.
        this.Contrast=(this.Maximum(image, ForbiddenValue)-this.Minimum(image, ForbiddenValue))/this.Average(image, ForbiddenValue);
        return this.Contrast;
    }//end Contrast------------------------------------
    //----------------------------------------------------
    
    /**
     * This method performs a high-level computing of the Michelson contrast of the image: (Max-Min)/(Max+Min).
     * Use this method to prevent from multiple assignments.
     * @param image any image
     * @param ForbiddenValue a value if that value is encountered that item is not counted.
     * @return the Michelson contrast of the image.
     * @see #Minimum(BufferedImage, int) <br>
     * @see #Maximum(BufferedImage, int) <br>
     */
    public double Michelson(BufferedImage image, int ForbiddenValue)
    {        
        //Initialize
        double min, max;
    	min = this.Minimum(image, ForbiddenValue);
    	max = this.Maximum(image, ForbiddenValue);
        // Same formula as the version above, with forbidden values excluded from both extremes. A
        // zero sum of max and min gives NaN.
        this.Michelson=(max-min)/(max+min);
        return this.Michelson;
    } //end Michelson------------------------------------
    
    /**
     * This method performs a high-level computing of the Michelson contrast of the image: (Max-Min)/(Max+Min).
     * Use this method to prevent from multiple assignments.
     * Max is computed from the rank order, down ranksup from the highest.
     * Min is computed from the rank order, up ranksup from the lowest.
     * The image type is interrogated to perform necessary conversions to fit with AF.MichelsonFromRanks().
     * @param image a Gray level image (TYPE_BYTE_GRAY or TYPE_USHORT_GRAY).
     * @param ranksup number of values down and up from the image ranks.
     * @param ForbiddenValue a value if that value is encountered that item is not counted.
     * @return the Michelson contrast of the image.
     * @see #Ranks(BufferedImage, int) <br>
     */
    public double MichelsonFromRanks(BufferedImage image, int ranksup, int ForbiddenValue)
    {        
        //Define if image data is visible or not
    	switch(image.getType()){
    		case BufferedImage.TYPE_BYTE_GRAY:
    			// The cast keeps the low 8 bits so the forbidden value matches the signed byte
    			// storage.
    			this.Michelson=this.AF.MichelsonFromRanks(((DataBufferByte)(image.getRaster().getDataBuffer())).getData(), ranksup, (byte)ForbiddenValue);
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
                this.Michelson=this.AF.MichelsonFromRanks(((DataBufferUShort)(image.getRaster().getDataBuffer())).getData(), ranksup, (short)ForbiddenValue);
                break;
    		default:
    			throw new IllegalArgumentException("Image type not supported (yet).");    					
    	}
        return this.Michelson;
    }//end Michelson------------------------------------
    
    //----------------------------------------------------
    /**
     * Returns the saturation (Max-Min)/Max of the first three channels for each pixel of a colored image.
     * @param image a colored image.
     * @return an array of size width*height containing the saturation of each pixel.
     */
    public double[] Saturation(BufferedImage image)
    {
        double[] sat = new double[image.getHeight()*image.getWidth()];
        Saturation(image, sat);
        return sat;
    }//end Saturation------------------------------------

    /**
     * Stores in saturation the value (Max-Min)/Max of the first three channels for each pixel of a colored image.
     * @param image a colored image.
     * @param saturation an array of size width*height.
     */
    public void Saturation(BufferedImage image, double[] saturation)
    {
        // The length is checked before the color test, so a wrongly sized array fails first even
        // for a gray image.
        if(image.getWidth()*image.getHeight() != saturation.length){throw new IllegalArgumentException("Image and array have different dimensions.");}
        if(!ImageTools.isColored(image)){throw new IllegalArgumentException("Colored image required.");}

        int v0, v1, v2, min, max;
        WritableRaster wr = image.getRaster();
        // pos follows row-major order, so it always equals y*width+x. Pixel (3,2) of a 10-wide
        // image lands at 23.
        for(int y=0, pos=0; y<image.getHeight(); y++)
        {
            for(int x=0; x<image.getWidth(); x++, pos++)
            {
                // getSample reads bands in raster band order, not buffer byte order. Any fourth
                // band, such as alpha, is ignored.
                v0=wr.getSample(x, y, 0);
                v1=wr.getSample(x, y, 1);
                v2=wr.getSample(x, y, 2);
                min=Math.min(Math.min(v0, v1), v2);
                max=Math.max(Math.max(v0, v1), v2);
                // Example: samples 200, 100, 50 give 150/200 = 0.75. Equal samples give 0. A black
                // pixel has max 0 and gives 0.0/0, which is NaN.
                saturation[pos]=(double)(max-min)/max;
            }
        }
        wr=null;
    }//end Saturation------------------------------------

    //----------------------------------------------------        
    /**
     * This method makes an profile of an image.
     * @param image any image.
     * @param startx position to start the profile.
     * @param starty position to start the profile.
     * @param endx position to stop the profile.
     * @param endy position to stop the profile.
     * @return the an array containing the ordered gray values contained in a line between the two points defined in parameters.
     */
    public double[] Profiler(BufferedImage image, int startx, int starty, int endx, int endy){

    	// The profile keeps the point order Bresenham returns, from the start point to the end
    	// point.
    	List<Coordinates> list = Bresenham.Coordinates(startx, starty, endx, endy);
    	int size = list.size(), width = image.getWidth();
    	double[] profile = new double[size];
    	Coordinates c;
    	
    	//Double check
        switch(image.getType()){
    		case BufferedImage.TYPE_CUSTOM:
	            //Define if image data is visible or not
	            switch(image.getRaster().getDataBuffer().getDataType()){
	            	case DataBuffer.TYPE_FLOAT:
	                	float[] fb = ((DataBufferFloat)(image.getRaster().getDataBuffer())).getData();
	                	for(int i=0; i< size; i++)
	                	{
	                		c = list.get(i);
	                		// The index c.Y*width+c.X assumes one sample per element and a row
	                		// stride equal to width. Point (5,2) in a 100-wide image reads index
	                		// 205. Points are not checked against the image: an X past the row end
	                		// reads from the next row, and an index past the buffer throws.
	                		profile[i]=fb[c.Y*width+c.X];
	                	}
	                	fb=null;
    					// The custom branches return here, so each one clears the list itself.
    					list.clear();
    					list=null;
    					return profile;
	                case DataBuffer.TYPE_DOUBLE:
	                	double[] db = ((DataBufferDouble)(image.getRaster().getDataBuffer())).getData();
	                	for(int i=0; i< size; i++)
	                	{
	                		c = list.get(i);
	                		profile[i]=db[c.Y*width+c.X];
	                	}
	                	db=null;
    					list.clear();
    					list=null;
    					return profile;
	                default:
	                    throw new IllegalArgumentException("DataBuffer type not supported.");    	        	
	        	}
    		case BufferedImage.TYPE_BYTE_GRAY:
    	        byte[] bb = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
	        	for(int i=0; i< size; i++)
	        	{
	        		c = list.get(i);
	        		// Masking turns the signed byte into 0..255, so a stored -1 becomes 255.
	        		profile[i]=(((int) bb[c.Y*width+c.X]) & 0x000000FF);
	        	}
	        	bb=null;
	        	break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    	        short[] sb = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
	        	for(int i=0; i< size; i++)
	        	{
	        		c = list.get(i);
	        		// Masking turns the signed short into 0..65535, so a stored -1 becomes 65535.
	        		profile[i]=(((int) sb[c.Y*width+c.X]) & 0x0000FFFF);
	        	}
	        	sb=null;
	        	break;
    		default:
    			throw new IllegalArgumentException("Image type not supported.");    					
    	}
    	list.clear();
    	list=null;
    	return profile;
    }//end of Profiler
    
    //==============================================GETTER METHOD==========================

    public long Integral(){return this.Integral;}
    /**
     * Each getter returns what the last computing call on this instance left, or the initial value
     * if no call has set it.
     */
    public double IntegralDouble(){return this.IntegralDouble;}
    public long Size(){return this.Size;}
    public double Average(){return this.Average;}
    public double Variance(){return this.Variance;}
    public double StandardDeviation(){return this.StandardDeviation;}
    public double Kurtosis(){return this.Kurtosis;}
    public double Skewness(){return this.Skewness;}
    public double Contrast(){return this.Contrast;}
    public double Michelson(){return this.Michelson;}
    public double Minimum(){return this.Minimum;}
    public double Maximum(){return this.Maximum;}
    public int MinimumIndex(){return this.MinimumIndex;}
    public int MaximumIndex(){return this.MaximumIndex;}

    //RANKS----------------------------------------------
    public double Rank005(){return this.Rank005;}
    public double Rank01(){return this.Rank01;}
    public double Rank025(){return this.Rank025;}
    public double Rank05(){return this.Rank05;}
    public double Rank10(){return this.Rank10;}
    public double Rank25(){return this.Rank25;}
    public double Rank50(){return this.Rank50;}
    public double Rank75(){return this.Rank75;}
    public double Rank90(){return this.Rank90;}
    public double Rank95(){return this.Rank95;}
    public double Rank975(){return this.Rank975;}
    public double Rank99(){return this.Rank99;}
    public double Rank995(){return this.Rank995;}
    //----------------------------------------------

    /*-----------------------------------------------------------------------------------------------------
     * BASIC IMAGE PROCESSING METHOD
     */
    /**
     * Returns in result the image which pixel values are the source pixel value when exactly N different values, other than the pixel value, are found in its 3x3 neighborhood, 0 otherwise.
     * Gray levels are expected more compact than real case scenarios to generate easily great difference in the results.
     * Gray level images (BufferedImage.TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY) are supported. Border is not processed.
     * @param source a gray level image.
     * @param result an empty image, color of gray level of the same type and dimensions than the source image.
     * @param N the number of N different values required.
     * @see #NplexStrict(BufferedImage, BufferedImage, int) <br>
     * @see #MaximumPotentialValue(BufferedImage) <br>
     */
    public void Nplex(BufferedImage source, BufferedImage result, int N)
    {
    	int v, p, posnei;
    	int width=source.getWidth(), width1=width-1, height1=source.getHeight()-1;
    	// The list collects the distinct neighbor values that differ from the center, so its size
    	// ranges from 0 to 8. It must be cleared after every pixel, or values from one
    	// neighborhood would count toward the next. isInList scans linearly over at most 8
    	// entries.
    	List<Integer> list = new LinkedList<>();
    	
    	//Double check
        switch(source.getType()){
    		case BufferedImage.TYPE_BYTE_GRAY:
        	    // result is cast with the source's buffer type and indexed with source positions,
        	    // so it must have the same type and dimensions. No check is made here.
        	    byte[] srcbb = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData(), resbb = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();            	
        	    // Same traversal as the strict version: the scan begins at (1,1), and pos+=2 steps
        	    // over the last column of one row and the first column of the next. Border pixels
        	    // of result are never written and keep whatever result already held. Images
        	    // narrower or shorter than 3 pixels run no iterations at all.
        	    for(int y=1, pos=width+1; y< height1; y++,pos+=2)
            	{//1 because of the BORDER
            		for(int x=1;x< width1; x++,pos++)
            		{		
           		    	//Pixel values to assess
            			v=srcbb[pos]&0xFF;
            			
            			//first 3
            			posnei=pos-width-1;
            			// Masking with 0xFF turns the signed byte into 0..255. A stored -1
            			// therefore compares as 255, the same way the center value is read.
            			p=srcbb[posnei]&0xFF;
            			// Neighbors equal to the center are skipped. A neighborhood entirely equal
            			// to v leaves the list empty and gives 0.
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcbb[posnei]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;	
            			p=srcbb[posnei]&0xFF;
        				if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}
        				
            			//middle 2
            			p=srcbb[pos-1]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			p=srcbb[pos+1]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			
        				//last 3
            			posnei=pos+width-1;	
            			p=srcbb[posnei]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcbb[posnei]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcbb[posnei]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			
            			// A pixel whose value is 0 writes 0 whether or not the count equals N, so
            			// a match and a miss cannot be told apart there. A negative N or an N
            			// above 8 never matches, and the whole interior becomes 0.
            			resbb[pos]=(byte) (list.size() == N ? v : 0);
            			
            			list.clear();	
            		}
            	}
        	    resbb=null;
        	    srcbb=null;
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    	    	short[] srcsb = ((DataBufferUShort)(source.getRaster().getDataBuffer())).getData(),ressb = ((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();
    			for(int y=1, pos=width+1; y< height1; y++,pos+=2)
            	{//1 because of the BORDER
            		for(int x=1;x< width1; x++,pos++)
            		{		
           		    	//Pixel values to assess
            			v=srcsb[pos]&0xFFFF;
            			
            			//first 3
            			posnei=pos-width-1;
            			// Masking with 0xFFFF turns the signed short into 0..65535. A stored -1
            			// compares as 65535.
            			p=srcsb[posnei]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcsb[posnei]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;	
            			p=srcsb[posnei]&0xFFFF;
        				if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}
        				
            			//middle 2
            			p=srcsb[pos-1]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			p=srcsb[pos+1]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			
        				//last 3
            			posnei=pos+width-1;	
            			p=srcsb[posnei]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcsb[posnei]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcsb[posnei]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			
            			ressb[pos]=(short) (list.size() == N ? v : 0);
            			list.clear();	
            		}
            	}
            	ressb=null;
            	srcsb=null;
    	    	break;
    		default:
    			throw new IllegalArgumentException("Image type not yet supported.");
		}
    }//end Nplex---------------------------------------------------------

    /**
     * Returns in result the image which pixel values are the number of different values, other than the pixel value, found in its 3x3 neighborhood.
     * Gray levels are expected more compact than real case scenarios to generate easily great difference in the results.
     * Gray level images (BufferedImage.TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY) are supported. Border is not processed.
     * @param source a gray level image.
     * @param result an empty image, color of gray level of the same type and dimensions than the source image.
     * @see #NplexStrict(BufferedImage, BufferedImage) <br>
     * @see #MaximumPotentialValue(BufferedImage) <br>
     */
    public void Nplex(BufferedImage source, BufferedImage result)
    {
    	int v, p, posnei;
    	int width=source.getWidth(), width1=width-1, height1=source.getHeight()-1;
    	List<Integer> list = new LinkedList<>();
    	
    	//Double check
        switch(source.getType()){
    		case BufferedImage.TYPE_BYTE_GRAY:
        	    byte[] srcbb = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData(), resbb = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();            	
        	    for(int y=1, pos=width+1; y< height1; y++,pos+=2)
            	{//1 because of the BORDER
            		for(int x=1;x< width1; x++,pos++)
            		{		
           		    	//Pixel values to assess
            			v=srcbb[pos]&0xFF;
            			
            			//first 3
            			posnei=pos-width-1;
            			p=srcbb[posnei]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcbb[posnei]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;	
            			p=srcbb[posnei]&0xFF;
        				if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}
        				
            			//middle 2
            			p=srcbb[pos-1]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			p=srcbb[pos+1]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			
        				//last 3
            			posnei=pos+width-1;	
            			p=srcbb[posnei]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcbb[posnei]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcbb[posnei]&0xFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			
            			// The count is at most 8, so the byte cast never wraps.
            			resbb[pos]=(byte)list.size();
            			
            			list.clear();	
            		}
            	}
        	    resbb=null;
        	    srcbb=null;
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    	    	short[] srcsb = ((DataBufferUShort)(source.getRaster().getDataBuffer())).getData(),ressb = ((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();    	    	
    			for(int y=1, pos=width+1; y< height1; y++,pos+=2)
            	{//1 because of the BORDER
            		for(int x=1;x< width1; x++,pos++)
            		{		
           		    	//Pixel values to assess
            			v=srcsb[pos]&0xFFFF;
            			
            			//first 3
            			posnei=pos-width-1;
            			p=srcsb[posnei]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcsb[posnei]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;	
            			p=srcsb[posnei]&0xFFFF;
        				if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}
        				
            			//middle 2
            			p=srcsb[pos-1]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			p=srcsb[pos+1]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			
        				//last 3
            			posnei=pos+width-1;	
            			p=srcsb[posnei]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcsb[posnei]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			posnei++;
            			p=srcsb[posnei]&0xFFFF;
            			if(v!=p){if(!ListTools.isInList(list,p)){list.add(p);}}	
            			
            			// The count is at most 8, so the short cast keeps it unchanged.
            			ressb[pos]=(short)list.size();
            			
            			list.clear();	
            		}
            	}
            	ressb=null;
            	srcsb=null;
    	    	break;
    		default:
    			throw new IllegalArgumentException("Image type not yet supported.");
		}
    }//end Nplex---------------------------------------------------------

    /**
     * Computes NplexStrict(source, result) then compares result with N through ImageComparator, using source values, into result.
     * Gray level images (BufferedImage.TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY) are supported.
     * @param source a gray level image.
     * @param result an empty image, color of gray level of the same type and dimensions than the source image.
     * @param N the number of N different values required.
     * @see #Nplex(BufferedImage, BufferedImage, int) <br>
     * @see #MaximumPotentialValue(BufferedImage) <br>
     */
    public void NplexStrict(BufferedImage source, BufferedImage result, int N)
    {
    	// The run counts must be in result before the comparison reads it. The comparison then
    	// writes back into result, so result holds no counts afterwards.
    	NplexStrict(source, result);
    	ImageComparator.Compare(result, "==", N, source, 0, result);
    }//end NplexStrict---------------------------------------------------------

    /**
     * Returns in result the image which pixel values are the number of value changes found while walking around its 8 neighbors, 0 when no neighbor has the pixel value.
     * Gray levels are expected more compact than real case scenarios to generate easily great difference in the results.
     * Gray level images (BufferedImage.TYPE_BYTE_GRAY or BufferedImage.TYPE_USHORT_GRAY) are supported. Border is not processed.
     * @param source a gray level image.
     * @param result an empty image, color of gray level of the same type and dimensions than the source image.
     * @see #Nplex(BufferedImage, BufferedImage) <br>
     * @see #MaximumPotentialValue(BufferedImage) <br>
     */
    public void NplexStrict(BufferedImage source, BufferedImage result)
    {
    	// The result buffer is cast with the source's buffer type and indexed with source
    	// positions. Type and dimensions must therefore match before either array is touched.
    	if(!ImageTools.areDimensionsAndTypeEqual(source, result)){throw new IllegalArgumentException("Images source and result have different type and dimensions.");}
    	
    	int v, p, posnei, count, prev, first, last;
    	int width=source.getWidth(), width1=width-1, height1=source.getHeight()-1;
    	boolean found;
    	
    	//Double check
        switch(source.getType()){
    		case BufferedImage.TYPE_BYTE_GRAY:
        	    byte[] srcbb = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData(), resbb = ((DataBufferByte)(result.getRaster().getDataBuffer())).getData();            	
        	    // Starting at pos=width+1 puts the scan on pixel (1,1). Each row stops at
        	    // x=width-2. The pos+=2 then skips the right border pixel of this row and the left
        	    // border pixel of the next. With width 5, row 1 covers positions 6, 7 and 8,
        	    // leaves pos at 9, and the jump lands on 11, which is (1,2).
        	    for(int y=1, pos=width+1; y< height1; y++,pos+=2)
            	{//1 because of the BORDER
            		for(int x=1;x< width1; x++,pos++)
            		{		
            			// found records whether the center value occurs anywhere among its eight
            			// neighbors. A pixel with no equal neighbor is written as 0, whatever its
            			// run count.
            			found=false;
            			
           		    	//Pixel values to assess
            			v=srcbb[pos]&0xFF;
            			
            			//first 3
            			posnei=pos-width-1;
            			// The eight neighbors are read as a closed ring: top-left, top, top-right,
            			// right, bottom-right, bottom, bottom-left, left. count tallies runs of
            			// equal consecutive values along this ring, not distinct values, so
            			// reordering these reads changes the result. The ring 1,2,1,2,1,2,1,2
            			// gives 8, although it holds only two distinct values.
            			p=prev=first=srcbb[posnei]&0xFF;
            			if(p==v) found=true;
            			// count starts at 1 because the first neighbor opens the first run. Each
            			// later neighbor adds one only when it differs from the one just before
            			// it.
            			count=1;//first neighbor value
            			
            			posnei++;
            			p=srcbb[posnei]&0xFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			posnei++;	
            			p=srcbb[posnei]&0xFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}
        				
            			//middle right
            			p=srcbb[pos+1]&0xFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			
        				//last 3, walked backward
            			posnei=pos+width+1;	
            			p=srcbb[posnei]&0xFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			posnei--;
            			p=srcbb[posnei]&0xFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			posnei--;
            			p=srcbb[posnei]&0xFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			//middle left
            			p=last=srcbb[pos-1]&0xFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			
            			//check if the a couple of adjacent cells have the same value to decrement
            			if(2<count)
            			{
               				// Left and top-left are adjacent in the ring, so when they hold the
               				// same value the first and last runs are really one run and must be
               				// counted once. For the ring 1,1,2,2,3,3,1,1 the walk counts four runs
               				// (1,2,3,1), and this step brings it to 3. The 2<count guard keeps a
               				// uniform ring at 1 rather than 0. With exactly two runs, the first
               				// and last values always differ, so nothing is lost by the guard.
               				if(last==first)
            				{
                    			count--;
            				}
            			}
            			
            			//ignore if no exact match otherwise store value=number of different values found.
            			if(!found){resbb[pos]=0;} else {resbb[pos]=(byte) count;}
            		}
            	}
        	    resbb=null;
        	    srcbb=null;
    			break;
    		case BufferedImage.TYPE_USHORT_GRAY:
    	    	short[] srcsb = ((DataBufferUShort)(source.getRaster().getDataBuffer())).getData(),ressb = ((DataBufferUShort)(result.getRaster().getDataBuffer())).getData();    	    	
    			// Same ring walk and border skipping as the byte branch, with samples masked to
    			// 0..65535.
    			for(int y=1, pos=width+1; y< height1; y++,pos+=2)
            	{//1 because of the BORDER
            		for(int x=1;x< width1; x++,pos++)
            		{	
            			found=false;
            			
            	    	//Pixel values to assess
            			v=srcsb[pos]&0xFFFF;
            			
            			//first 3
            			posnei=pos-width-1;
            			p=prev=first=srcsb[posnei]&0xFFFF;
            			if(p==v) found=true;
            			count=1;//first neighbor value
            			
            			posnei++;
            			p=srcsb[posnei]&0xFFFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			posnei++;	
            			p=srcsb[posnei]&0xFFFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}
        				
            			//middle right
            			p=srcsb[pos+1]&0xFFFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			
        				//last 3, walked backward
            			posnei=pos+width+1;	
            			p=srcsb[posnei]&0xFFFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			posnei--;
            			p=srcsb[posnei]&0xFFFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			posnei--;
            			p=srcsb[posnei]&0xFFFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			//middle left
            			p=last=srcsb[pos-1]&0xFFFF;
            			if(p==v) found=true;
            			if(p!=prev){count++;prev=p;}	
            			
            			//check if the a couple of adjacent cells have the same value to decrement
            			if(2<count)
            			{
               				if(last==first)
            				{
                    			count--;
            				}
            			}

            			//ignore if no exact match otherwise store value=number of different values found.
            			if(!found){ressb[pos]=0;} else {ressb[pos]=(short) (byte) count;}
            		}
            	}
            	ressb=null;
            	srcsb=null;
    	    	break;
    		default:
    			throw new IllegalArgumentException("Image type not yet supported.");
		}
    }//end NplexStrict---------------------------------------------------------
    
    /**
     * Returns the maximum potential value of an image, depending on its type and datatype.
     * Supported:
     * BufferedImage.TYPE_CUSTOM with int, float or double DataBuffer,
     * BufferedImage.TYPE_3BYTE_BGR,
     * BufferedImage.TYPE_4BYTE_ABGR,
     * BufferedImage.TYPE_BYTE_GRAY,
     * BufferedImage.TYPE_USHORT_GRAY,
     * BufferedImage.TYPE_BYTE_BINARY.
     * @param image an image
     * @see #NplexStrict(BufferedImage, BufferedImage, int) <br>
     * @see #Nplex(BufferedImage, BufferedImage) <br>
     */
    public double MaximumPotentialValue(BufferedImage image){
        // These are ceilings of the storage type. No pixel is read, so the result says nothing
        // about the values actually present in the image.
        switch(image.getType())
    	{
    		case BufferedImage.TYPE_CUSTOM:
    			switch(image.getRaster().getDataBuffer().getDataType())
    			{
    				case DataBuffer.TYPE_INT:
    					return Integer.MAX_VALUE;
    				case DataBuffer.TYPE_FLOAT:
    					// Float.MAX_VALUE widens to double exactly.
    					return Float.MAX_VALUE;
    				case DataBuffer.TYPE_DOUBLE:
    					return Double.MAX_VALUE;
					default:
    					throw new IllegalArgumentException("DataBuffer type not supported.");
    			}
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
	    		return 255;
    		case BufferedImage.TYPE_BYTE_GRAY:
    			return 255;
    		case BufferedImage.TYPE_USHORT_GRAY:
    	    	return 65535;
	    	case BufferedImage.TYPE_BYTE_BINARY:
	    		return 1;
    		default:
    			throw new IllegalArgumentException("Image type not supported.");
    	}    		
    }//end of MaximumPotentialValue
}
