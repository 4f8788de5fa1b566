/*
 * Reconstructs a grey-level image by geodesic dilation. Marker pixels spread over their
 * 8-connected neighbours, and each neighbour takes the smaller of the spreading value and its own
 * reference value, so pixels only ever rise. The marker must be stored with Marker before the
 * three-argument Filter runs; the other BufferedImage overloads either set it or reuse the stored
 * one, then delegate there. The work array pMem holds one doubly linked list of pixels per grey
 * level, emptied from the highest level down, and GetNeighborPixel walks the neighbours through
 * the shared field k. Byte, unsigned short, int-backed custom and packed binary images are
 * handled, and every DV method throws.
 */
package morphology.geodesic;

import dv.DV;

import images.ImageFeatures;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.List;

import mathematics.Maths;

import morphology.MorphoFilterMarker;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Reconstruction of the marker under the reference image.
 */
public class UnderBuild implements MorphoFilterMarker {

	/**
	 * Image whose non-zero pixels seed the reconstruction; set by Marker and read by Filter, which
	 * requires it to match the reference in size and type.
	 */
	private BufferedImage marker = null;
	 /* A temporary memory image which is used during the reconstruction algorithm. 
     * Memory is enough to store both forward and backward image. 
     * It is composed of three parts:
     *  - pMem[0..maxi]: queue heads, one per grey level.
     *  - pMem[maxi..maxi+size]: table for backward propagation of the layer.
     *  - pMem[maxi+size..maxi+2*size]: table for forward propagation of the layer.*/
    private int[] pMem = null;

    /** Index of the current neighbour, shared with GetNeighborPixel. */
	private int k;


/**
 * Used only to find the marker's highest grey level, which fixes how many level queues pMem needs.
 */
private final ImageFeatures IF = new ImageFeatures();

	/**
	 * Releases the marker and the work array; Marker must be called again before the next Filter,
	 * which then reallocates pMem.
	 */
	@Override
	public void Kill() {
		marker = null;
		pMem = null;
	}

	/**
	 * @param reference Input of the algorithm.
	 * @param nbCPU The number of CPUs used for the algorithm.
	 * @param marker Marker image used by the algorithm.
	 * @return image
	 */
    public BufferedImage Filter(BufferedImage reference, int nbCPU,BufferedImage marker ) {

        // Allocates a result shaped like the reference, then stores the marker and reconstructs
        // into it.
        BufferedImage result = ImageNew.Same(reference);

        Filter(reference,marker, result, nbCPU);

        return result;
    }

	 /**
	  * The marker must be stored before delegating, because the three-argument Filter reads it
	  * from the field.
	  */
	 public void Filter(BufferedImage reference, BufferedImage marker, BufferedImage result, int nbCPU) {
		 Marker(marker);
		 Filter(reference,result,nbCPU);	 
	 }
	 
		/**
		 * @param source Input of the algorithm.
		 * @param se Structuring element used by the algorithm.
		 * @param nbCPU The number of CPUs used for the algorithm.
		 * @return image
		 */
	 	public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {

	        // setStructuringElement keeps nothing in this class, so se has no effect and the fixed
	        // 8-neighbour grid is used; the stored marker is still required.
	        setStructuringElement(se);

	        return Filter(source, nbCPU);
	    }

	 	/**
	 	 * Same as above, but writes into the caller's result image.
	 	 */
	 	public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
	        setStructuringElement(se);
	        Filter(source, result, nbCPU);
	    }
	 
	@Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        // Reconstructs under source using the marker stored earlier through Marker.
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }
    @Override
    public void Filter(BufferedImage reference, BufferedImage result, int nbCPU) {
    	  
    	// Reference and marker must agree pixel for pixel, because one flat index addresses both
    	// buffers and pMem.
    	if (!ImageTools.areDimensionsAndTypeEqual(reference, marker)) {
            throw new IllegalArgumentException("Dimensions or type of reference and marker are different.");
        }
    	
    	// GetNeighborPixel knows eight offsets, the four edge neighbours first and then the four
    	// diagonals, so 4 here would limit propagation to edge neighbours.
    	int Neighborhood = 8;
		int i;
		int IndX,IndY;
		int lh,p,Ind;
		int x = 0;
		int y=0;
		int height = reference.getHeight();
		int width = reference.getWidth();
		// Pixels are addressed by the row-major index x + y*width, from 0 to size-1.
		int size = width*height;

		
		// Propagation then works in place on result, raising its pixels; reference is only read.
		ImageNew.Copy(marker, result);
		
		  // Memory allocation.
    	int maxi = result.getType() == BufferedImage.TYPE_BYTE_BINARY ? 1 : (int) IF.Maximum(result);

    	 // Grey levels 1..maxi each get a queue head, and binary images have one level. Values
    	 // never exceed maxi later, since a pixel only receives the minimum of a queued value and
    	 // a reference value. The array is kept between calls while its length fits; this works
    	 // because the heads are reset below and the pixel slots are written before they are read.
    	 if (pMem == null || pMem.length != maxi + (size << 1)) {
    	        pMem = new int[maxi + (size << 1)];
    	    }
    	
		// Init of pMem
		 int pBackward=maxi;			//backward propagation queue.
		 // For a queued pixel Ind, pMem[pBackward+Ind] holds the previous pixel, or its own
		 // negated grey level when it is first in its list. pMem[pForward+Ind] holds the next
		 // pixel or a negative end marker. The head for level v sits at pMem[pBackward-v].
		 int pForward =pBackward+size;		//forward propagation queue.

		 // An empty list is marked by a negative head; e.g. with maxi=3, pMem[0..2] become -3, -2
		 // and -1, the heads of levels 3, 2 and 1.
		 for (i=-maxi;i<0;i++){
			 pMem[pBackward+i] =i;
			 
		 }
		
		switch(reference.getType()) {
		
		case BufferedImage.TYPE_CUSTOM : 
			
			 // Only int data buffers are reconstructed here; any other custom data type reaches
			 // the empty default, and result remains the marker copy.
			 switch (reference.getRaster().getDataBuffer().getDataType()) {
			 case DataBuffer.TYPE_INT  :
				 
				// Init of the queues with the marker pixels.
				 int[] intbufferin = ((DataBufferInt) reference.getRaster().getDataBuffer()).getData();
				 int[] intbufferout = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
				 
   			     // Each non-zero pixel is pushed at the front of the list for its grey level, and
   			     // scanning from the last index down leaves each list in ascending index order.
   			     // Zero pixels join no list. If the old head was a pixel, its previous link now
   			     // points to the new one.
   			     for (Ind=intbufferin.length-1; Ind>=0;Ind--){

   		        	  if (intbufferout[Ind]>0) {
   		        		  int valueMask = -intbufferout[Ind];
   		        		  pMem[pBackward+Ind]    = valueMask;			//	store the grey value
   		        		  pMem[pForward +Ind]    = pMem[pBackward+valueMask];
   		        		  pMem[pBackward+valueMask] = Ind;
   		        		  if (pMem[pForward+Ind] >=0) pMem[pBackward+pMem[pForward+Ind]] = Ind;
   		        	  }
   		          }
   		              
   		         
   		        
			     // Backward propagation	     
			     for (lh = -maxi; lh<0; lh++){
			    	 
			    	 // Levels run from maxi down to 1, and the head is re-read after every pop, so
			    	 // a neighbour pushed onto the current level while it is being emptied is
			    	 // still handled in this pass.
			    	 for (p = pMem[pBackward+lh]; p>=0 ; p = pMem[pBackward+lh]){
			    		 
			    		 pMem[pBackward+lh] = pMem[pForward+p];
			    		 pMem[pBackward+p] = lh;
			    		 
			    		 // Recovers coordinates from the flat index; e.g. width 4, height 3 and
			    		 // p=9 give x=1 and y=(9-1)/4=2.
			    		 x = Maths.Modulo(p, width);
			    		 y = (Maths.Modulo(p, size)-x)/width;
			    		 // k is a field because GetNeighborPixel advances it past neighbours
			    		 // outside the image; this loop's own increment then moves on to the next
			    		 // offset.
			    		 for (k=0;k<Neighborhood;k++ )
			    		 {
			    		 	// Check if the Kth neighbor is inside the image
			    		 	Ind = GetNeighborPixel(x,y,Neighborhood,width, height);
			    		 	// -1 means no offset from k onward lies inside the image, so the
			    		 	// remaining neighbours are skipped.
			    		 	if (Ind == -1) break;
			    		 	
			    		 	int valueMask = intbufferout[Ind];
			    		 	// The value a neighbour can receive is the current pixel's value
			    		 	// clipped by the neighbour's reference value; e.g. 7 against a
			    		 	// reference of 5 gives 5.
			    		 	int valueRec  = (intbufferout[p])<(intbufferin[Ind] )? intbufferout[p] :intbufferin[Ind] ;
			    		 
			    		 	// Only raises are applied. Pixels already popped hold at least the
			    		 	// current level, which bounds valueRec, so they are never requeued.
			    		 	if (valueMask<valueRec){			    		 			    		 
		    		 			// A non-zero neighbour is still waiting in a lower level's list
		    		 			// and must be unlinked before it moves; a zero neighbour was never
		    		 			// queued, so its stale slots are skipped.
		    		 			if (valueMask !=0) {
		    		 				
		    		 				// Backward or forward walk.
		    		 				 if (pMem[pBackward+Ind]>=0) pMem[pForward +pMem[pBackward+Ind]] = pMem[pForward +Ind];
		    		 				 else  pMem[pBackward +pMem[pBackward+Ind]] = pMem[pForward +Ind];
		    		 				 if (pMem[pForward +Ind]>=0) pMem[pBackward+pMem[pForward +Ind]] = pMem[pBackward+Ind];
		    		 			}
		    			 		
		    			 		//Merge the neighbor pixels. 				
		    			 		
		    			 		intbufferout[Ind]     = valueRec;
		    			 		// The neighbour is pushed at the front of the list for its new
		    			 		// value, and the old first pixel is linked back to it.
		    			 		pMem[pBackward+Ind]    = -valueRec;			 		
		    			 		pMem[pForward +Ind]    = pMem[pBackward-(valueRec)];		 		
		    			 		pMem[pBackward-(valueRec)] = Ind;				
		    	         	  
		    			 		if (pMem[pForward +Ind]>=0) pMem[pBackward+pMem[pForward +Ind]] = Ind;
			    		 	}
			    		 }	// for (k-loop)
			    	 } // for (p-loop)
			     } // for (l-loop)
				
	        // Reached by int buffers after reconstruction and by every other custom data type.
	        default:
	    }

        break ;
		
		case BufferedImage.TYPE_BYTE_GRAY:
	
				 // Init of the queues with the marker pixels.
				 
				 byte[] bytebufferin = ((DataBufferByte) reference.getRaster().getDataBuffer()).getData();
				 byte[] bytebufferout = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
				 
   			     // Same queue setup and propagation as the int case, with bytes read as unsigned
   			     // 0..255 through & 0xFF.
   			     for (Ind=bytebufferin.length-1; Ind>=0;Ind--){

   		        	  if ((bytebufferout[Ind] & 0xFF)>0) {
   		        		  int valueMask = -(bytebufferout[Ind] & 0xFF);
   		        		  pMem[pBackward+Ind]    = valueMask;			//	store the grey value
   		        		  pMem[pForward +Ind]    = pMem[pBackward+valueMask];
   		        		  pMem[pBackward+valueMask] = Ind;
   		        		  if (pMem[pForward+Ind] >=0) pMem[pBackward+pMem[pForward+Ind]] = Ind;
   		        	  }
   		          }
   		              
   		         
   		        
			     // Backward propagation	     
			     for (lh = -maxi; lh<0; lh++){
			    	 
			    	 for (p = pMem[pBackward+lh]; p>=0 ; p = pMem[pBackward+lh]){
			    		 
			    		 pMem[pBackward+lh] = pMem[pForward+p];
			    		 pMem[pBackward+p] = lh;
			    		 
			    		 x = Maths.Modulo(p, width);
			    		 y = (Maths.Modulo(p, size)-x)/width;
			    		 for (k=0;k<Neighborhood;k++ )
			    		 {
			    		 	// Check if the Kth neighbor is inside the image
			    		 	Ind = GetNeighborPixel(x,y,Neighborhood,width, height);
			    		 	if (Ind == -1) break;
			    		 	
			    		 	int valueMask = bytebufferout[Ind]& 0xFF;
			    		 	int valueRec  = (bytebufferout[p] & 0xFF)<(bytebufferin[Ind] & 0xFF)? bytebufferout[p] & 0xFF:bytebufferin[Ind] & 0xFF;
			    		 
			    		 	if (valueMask<valueRec){			    		 			    		 
		    		 			if (valueMask !=0) {
		    		 				
		    		 				// Backward or forward walk.
		    		 				 if (pMem[pBackward+Ind]>=0) pMem[pForward +pMem[pBackward+Ind]] = pMem[pForward +Ind];
		    		 				 else  pMem[pBackward +pMem[pBackward+Ind]] = pMem[pForward +Ind];
		    		 				 if (pMem[pForward +Ind]>=0) pMem[pBackward+pMem[pForward +Ind]] = pMem[pBackward+Ind];
		    		 			}
		    			 		
		    			 		//Merge the neighbor pixels. 				
		    			 		
		    			 		bytebufferout[Ind]     = (byte) valueRec;
		    			 		pMem[pBackward+Ind]    = -valueRec;			 		
		    			 		pMem[pForward +Ind]    = pMem[pBackward-(valueRec)];		 		
		    			 		pMem[pBackward-(valueRec)] = Ind;				
		    	         	  
		    			 		if (pMem[pForward +Ind]>=0) pMem[pBackward+pMem[pForward +Ind]] = Ind;
			    		 	}
			    		 }	// for (k-loop)
			    	 } // for (p-loop)
			     } // for (l-loop)

        break;   
		  	
		// Unsigned 16-bit samples are masked with 0xFFFF so that values above 32767 are not read
		// as negative.
		case BufferedImage.TYPE_USHORT_GRAY:

				// Init of the queues with the marker pixels.
				short[] shortbufferin = ((DataBufferUShort) reference.getRaster().getDataBuffer()).getData();
				short[] shortbufferout = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();

				
				 for (Ind=shortbufferin.length-1; Ind>=0;Ind--){
         	  
	        		  if ((shortbufferout[Ind] & 0xFFFF)>0){
	        			  
	        			  int valueMask = - (shortbufferout[Ind] & 0xFFFF);
	        			  pMem[pBackward+Ind]    = valueMask;			//	store the grey value
	        			  pMem[pForward +Ind]    = pMem[pBackward+valueMask];
	        			  pMem[pBackward+valueMask] = Ind;
	        			  if (pMem[pForward+Ind] >=0) pMem[pBackward+pMem[pForward+Ind]] = Ind;
	        		  }
	        	  }
	        	 

				
  			     // Backward propagation	     
			     for (lh = -maxi; lh<0; lh++){
			    	 
			    	 for (p = pMem[pBackward+lh]; p>=0 ; p = pMem[pBackward+lh]){
			    		 
			    		 pMem[pBackward+lh] = pMem[pForward+p];
			    		 pMem[pBackward+p] = lh;
			    		 
			    		 x = Maths.Modulo(p, width);
			    		 y = (Maths.Modulo(p, size)-x)/width;
			    		 for (k=0;k<Neighborhood;k++ )
			    		 {
			    		 	// Check if the Kth neighbor is inside the image
			    		 	Ind = GetNeighborPixel(x,y,Neighborhood,width, height);
			    		 	if (Ind == -1) break;
			    		 	
			    		 	int valueMask = shortbufferout[Ind]& 0xFFFF;
			    		 	int valueRec  = (shortbufferout[p] & 0xFFFF)<(shortbufferin[Ind] & 0xFFFF)? shortbufferout[p] & 0xFFFF:shortbufferin[Ind] & 0xFFFF;
			    		 
			    		 	if (valueMask<valueRec){			    		 			    		 
		    		 			if (valueMask !=0) {
		    		 				
		    		 				// Backward or forward walk.
		    		 				 if (pMem[pBackward+Ind]>=0) pMem[pForward +pMem[pBackward+Ind]] = pMem[pForward +Ind];
		    		 				 else  pMem[pBackward +pMem[pBackward+Ind]] = pMem[pForward +Ind];
		    		 				 if (pMem[pForward +Ind]>=0) pMem[pBackward+pMem[pForward +Ind]] = pMem[pBackward+Ind];
		    		 			}
		    			 		
		    			 		//Merge the neighbor pixels. 				
		    			 		
		    			 		shortbufferout[Ind]     = (short) valueRec;
		    			 		pMem[pBackward+Ind]    = -valueRec;			 		
		    			 		pMem[pForward +Ind]    = pMem[pBackward-(valueRec)];		 		
		    			 		pMem[pBackward-(valueRec)] = Ind;				
		    	         	  
		    			 		if (pMem[pForward +Ind]>=0) pMem[pBackward+pMem[pForward +Ind]] = Ind;
			    		 	}
			    		 }	// for (k-loop)
			    	 } // for (p-loop)
			     } // for (l-loop)

        break;
		// Packed binary pixels are read and written through the raster, one sample per call; maxi
		// is 1, so only the level-1 list is used.
		case BufferedImage.TYPE_BYTE_BINARY:

    		WritableRaster wr = reference.getRaster();    		
    		WritableRaster wrres = result.getRaster();
    		 // Ind counts pixels in row-major order, matching the x + y*width index used by the
    		 // neighbour lookup.
    		 Ind = 0;
     		// Init of the queues with the marker pixels.
        	for (y=0;y<height;y++)
        	  for (x=0;x<width;x++){
        		  if (wrres.getSample(x, y, 0) > 0){
        	
	        		  int valueMask = - wrres.getSample(x, y, 0);
	        		  pMem[pBackward+Ind]    = valueMask;			//	store the grey value
	        		  pMem[pForward +Ind]    = pMem[pBackward+valueMask];
	        		  pMem[pBackward+valueMask] = Ind;
	        		  if (pMem[pForward+Ind] >=0) pMem[pBackward+pMem[pForward+Ind]] = Ind;
        		  }
        		  Ind++;
        	  }
        	 
            // Backward propagation	     
		     for (lh = -maxi; lh<0; lh++){
		    	 
		    	 for (p = pMem[pBackward+lh]; p>=0 ; p = pMem[pBackward+lh]){
		    		 
		    		 pMem[pBackward+lh] = pMem[pForward+p];
		    		 pMem[pBackward+p] = lh;
		    		 
		    		 x = Maths.Modulo(p, width);
		    		 y = (Maths.Modulo(p, size)-x)/width;
		    		 for (k=0;k<Neighborhood;k++ )
		    		 {
		    		 	// Check if the Kth neighbor is inside the image
		    		 	Ind = GetNeighborPixel(x,y,Neighborhood,width, height);
		    		 	if (Ind == -1) break;
		    		 	
		    		 	// Converts the neighbour index back to raster coordinates for getSample
		    		 	// and setSample.
		    		 	IndX = Ind%width;
		    		 	IndY = Ind/width;
		    		 	
		    		 	int valueMask = wrres.getSample(IndX, IndY, 0);
		    		 	int valueRec  = wrres.getSample(p%width, p/width, 0)<wr.getSample(IndX, IndY, 0)? wrres.getSample(p%width, p/width, 0):wr.getSample(IndX, IndY, 0);
		    		 
		    		 	if (valueMask<valueRec){			    		 			    		 
	    		 			if (valueMask !=0) {
	    		 				
	    		 				// Backward or forward walk.
	    		 				 if (pMem[pBackward+Ind]>=0) pMem[pForward +pMem[pBackward+Ind]] = pMem[pForward +Ind];
	    		 				 else  pMem[pBackward +pMem[pBackward+Ind]] = pMem[pForward +Ind];
	    		 				 if (pMem[pForward +Ind]>=0) pMem[pBackward+pMem[pForward +Ind]] = pMem[pBackward+Ind];
	    		 			}
	    			 		
	    			 		//Merge the neighbor pixels. 				
	    			 		
	    			 		wrres.setSample(IndX, IndY, 0, valueRec);
	    			 		pMem[pBackward+Ind]    = -valueRec;			 		
	    			 		pMem[pForward +Ind]    = pMem[pBackward-(valueRec)];		 		
	    			 		pMem[pBackward-(valueRec)] = Ind;				
	    	         	  
	    			 		if (pMem[pForward +Ind]>=0) pMem[pBackward+pMem[pForward +Ind]] = Ind;
		    		 	}
		    		 }	// for (k-loop)
		    	 } // for (p-loop)
		     } // for (l-loop)
            wr = null;
            wrres = null;
        break;
		
		default:
			// Any other image type is rejected, though result already holds the marker copy at
			// this point.
			throw new IllegalArgumentException("Image type not supported.");
		}

   }
    /**
     * Returns the flat index of the first neighbour of (X, Y) inside the W by H image, scanning
     * from the current k and leaving k on the offset it returned, or -1 once k reaches
     * Neighborhood. E.g. at (0,0) with k=0, offsets 0 and 1 fall outside, k becomes 2, and the
     * right neighbour at index 1 is returned.
     */
    private int GetNeighborPixel(int X, int Y, int Neighborhood, int W, int H)
	{
		
		do{
			switch(k){
			// Order: above, left, right, below, then upper-left, upper-right, lower-left,
			// lower-right; each test keeps the offset inside the image.
			case 0: if (Y>0) return X+(Y-1)*W;
				break;	
			case 1: if (X>0) return X-1+Y*W;
				break;		
			case 2: if (X<W-1) return (X+1)+Y*W;
				break;		
			case 3: if (Y<H-1) return X+(Y+1)*W;
				break;					
			case 4: if ((X>0)&&(Y>0)) return X-1+(Y-1)*W;
				break;	
			case 5: if ((X<W-1)&&(Y>0)) return X+1+(Y-1)*W;
				break;		
			case 6: if ((X>0)&&(Y<H-1)) return X-1+(Y+1)*W;
				break;		
			case 7: if ((X<W-1)&&(Y<H-1)) return X+1+(Y+1)*W;
			break;					
			}
			k++;
			
		}while(k<Neighborhood);
		return -1;
	}

	/**
	 * No DV volume filtering is provided; each of these overloads throws Error.
	 */
	public DV Filter(DV source, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

	@Override
	public void Filter(DV source, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

	public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

	public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
		throw new Error("Empty method, not implemented (yet)");
	}

    /**
     * No 3D structuring element is kept; this getter returns null and the setter ignores its
     * argument.
     */
    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

	public void setStructuringElement3D(StructuringElement3D se) {
	}

	/**
	 * Stores the reference only; the BufferedImage Filter overloads copy it into result and write
	 * only into result's buffers.
	 */
	public void Marker(BufferedImage marker) {
		this.marker=null;
		this.marker=marker;		
	}
	
	/**
	 * Returns the stored marker, which is null before any Marker call and after Kill.
	 */
	public BufferedImage Marker() {
		return marker;
	}
	
	/**
	 * DV markers are not supported; this method and Marker3D throw Error.
	 */
	public void Marker(DV Marker) {
		throw new Error("Method not implemented (yet).");
	}

	public DV Marker3D() {
		throw new Error("Method not implemented (yet).");
	}
	
	/**
	 * Returns null, since the neighbourhood is the fixed 8-pixel grid and no structuring element
	 * is stored.
	 */
	@Override
	public StructuringElement getStructuringElement() {
	    return null;
	}
	@Override
	public void setStructuringElement(StructuringElement SE) {
	}	
	/**
	 * Takes no parameters; arguments are ignored and the getter below returns null.
	 */
	@Override
	public void Parameters(Object... params) {
        // May not be implemented.
	}
	
	@Override
	public List<Object> Parameters() {
        // May not be implemented.
		return null;
	}	
	/**
	 * No border size is defined for this filter; all three getters throw IllegalStateException.
	 */
	@Override
	public int BorderEffectSizeX() {
		throw new IllegalStateException("Method not implemented (yet).");
	}
	
	@Override
	public int BorderEffectSizeY() {
		throw new IllegalStateException("Method not implemented (yet).");
	}
	
	@Override
	public int BorderEffectSizeZ() {
		throw new IllegalStateException("Method not implemented (yet).");
	}
	/**
	 * Copying is not supported and always throws.
	 */
	@Override
	public MorphoFilterMarker Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
	}

}
