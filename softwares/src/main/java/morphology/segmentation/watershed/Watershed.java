package morphology.segmentation.watershed;

import dv.DV;
import dv.DvComparator;
import dv.DvNew;
import dv.DvOperations;
import dv.DvTools;

import images.ImageComparator;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * This class implements the watershed transform over a 2D image or a 3D set of slices.
 * 
 * This technique makes use of a hierarchical queue (immersion simulation).
 * 
 * The Watershed class can hold either the state of a 2D watershed or a 3D watershed.
 * In the following comments of this class, the term "state" means important data needed to perform the transform.
 * It also can hold the state of a specific watershed.
 * In any case, the class just holds enough data to perform one kind of watershed after the other, on an image/slice that has
 * the same size as the initial image/slice.
 * If the state is not suitable to perform a new watershed, it is re-initialized.
 * 
 * The watershed process requires the following :
 * - a graylevel image
 * - a binary image whose blobs correspond to the "sources" of the watershed
 * - a structuring element to specify the pixel neighborhood
 * This comes to two methods (either with lists or connexity indexes) but the difference is minimal.
 * 
 * The outputs of a watershed process are :
 * - an image/state with all the border pixels/voxels of the watershed regions
 * - an image/state with all blobs (connexity specified by the StructuringElement) have an assigned label as seen in input 
 *   (the distinction between each basin is important).
 * 
 *              |---------------------|
 *              |          IMAGE      |
 *   image in ->|                     |
 *   markers  ->|    WATERSHED        |
 *   link es  <-|                     |
 *   link bs  <-|                     |
 *              |                     |
 *              |---------------------|
 *   
 * A StructuringElement is chosen by the user when launching the watershed process.
 * 
 * @see images.ImageNew
 * @see dv.DvNew
 * @see morphology.StructuringElement
 * @see morphology.StructuringElement3D
 * @see mathematics.primitives.pointsTiTi.CoordinatesWeighted
 */
public class Watershed
{
	/**
	 * Label for a pixel that will be ignored during the processing.
	 */
	private final int HQ_FORBIDDEN	= -1;
	/**
	 * Label for a pixel that has not been queued in the HQ queue. 
	 */
	private final int HQ_CANDIDATE	=  0;
	/**
	 * Label for a pixel that has been queued in the HQ queue but has not been assigned a label.
	 */
	private final int HQ_QUEUED		=  1;
	/**
	 * Label for a pixel that has been queued in the HQ queue and has been assigned a label.
	 */
	private final int HQ_LABELED	=  2;
	/**
	 * Label for a (watershed) line pixel (that has not been labeled).
	 */
	private final int HQ_WS_LINE	=  3;	

	/**
	 * Width of the image (used to switch from x-y to index coords.)
	 */
	private int 		width		= -1;
	/**
	 * Height of the image (used to switch from x-y to index coords.)
	 */
	private int 		height		= -1;
	/**
	 * Counter holding the number of pixels queued in the HQ.
	 */
	private int 		Index 		= 0; 
	/**
	 * State (progression state) of the HQ algorithm for each point of the image. 
	 * Each pixel is indexed by its index (y * width + x)/
	 */
	private int[]		statPixels		 = null;

	
	/**
	 * Image holding the final state of the watershed which are (<b>1</b>) the watershed lines and 
	 * (<b>2</b>) the basin regions. As seen in the Basis class description, it is an image of the same type than the input image.
	 */
	private BufferedImage 					imLines 	 = null;  
	/**
	 * Image holding the final state of the watershed which are (<b>1</b>) the watershed lines and 
	 * (<b>2</b>) the basin regions. As seen in the Basis class description, it is an image of Bitmap type.
	 */
	private BufferedImage 					imBasins 	 = null; 

	/**
	 * Volume holding the final state of the watershed which are (<b>1</b>) the watershed lines.
	 * The dv has the same type than the input.
	 */
	private DV 								dvLines 	 = null;  
	/**
	 * Volume holding the final state of the watershed which are (<b>1</b>) the basin regions.
	 * The dv has the same type than the input.
	 */
	private DV 								dvBasins 	 = null; 

	/**
	 * A WSP is an item found in the hierarchical queue of the watershed algorithm (immersion based algorithm).
	 * It holds state information of the neighbors of a pixel that was queued in the queue.
	 */
	private class wsp implements Comparable<wsp>
	{		
		/**
		 * Ordering key: lower values leave the queue first.
		 */
		public int x; 		/** x coord of the pixel */
		public int y;		/** y coord of the pixel */
		public int z;		/** z coord of the pixel */
		public int value;			/** Value of the pixel */
		public int offset;			/** Position of the pixel in the data array */
		/**
		 * Increases with every insertion, so among equal values pixels leave the queue in the
		 * order they entered it.
		 */
		public int index; 			/** Insertion order of the pixel in the queue */
		
		/**
		 * The offset must match x, y and z: the offset indexes the arrays, while the coordinates
		 * are only used for the working-area bounds test.
		 */
		public wsp(int x, int y, int z, int offset, int value, int index)
		{
			this.x		 	= x; 
			this.y 			= y;
			this.z 			= z; 
			this.offset 	= offset;  
			this.value 		= value;
			this.index 		= index;  
		}

		/**
		 * Never returns 0, so two distinct items never compare equal. For example, values 5 and 5
		 * with indexes 3 and 7 give -1 for item 3, so it is polled first. Pixels of one level are
		 * therefore flooded breadth-first from the earliest queued.
		 */
		@Override
		public int compareTo(wsp p)
		{
			// Compare intensity (HQ sorting)
			if (value != p.value) 
			    return p.value < this.value ? 1 : -1;
			// Compare index (stability of the tree)
			else  
			    return p.index < this.index ? 1 : -1;
		}
	};

	
	/**
	 * One array offset per structuring-element entry. It is rebuilt on every run because it
	 * depends on the current width.
	 */
	private List<Integer> dOffsets    = null;
	/**
	 * Candidate neighbours found around the pixel being processed. They are only queued once all
	 * neighbours have been checked, and the list is cleared after each pixel.
	 */
	private List<Integer> tmpOffsets  = null;
	
	/**
	 * <h4>Pre-condition:</h4><ul><li>
	 * std::list<wsp> hq : must be empty (it is not checked it is up to the calling function to verify it).</li><li>
	 * imIn image is intensity image</li></ul>
	 * <h4> Post-condition:</h4><ul><li>
	 * List hq contains intially labeled pixels (for each component with label !0 in indexed image imIn).</li></ul>
	 * 
	 * @param imIn Intensity image (Bitmap, Byte, Ushort...).
	 * @param hq List<wsp> HQ containing intiailly labeled pixels (computed in this function).
	 */
	private void initWatershedHierarchicalQueue(BufferedImage imIn, PriorityQueue<wsp> hq, int minx, int miny, int maxx, int maxy)
	{
		// Compute the number of pixels to sum up to remain into the [minx..maxx] [miny..maxy] region.
		int popy = width - maxx + minx;

		// Reset Index.
		Index = 0;   

		// Markers array.
		int lblPixels[] = ((DataBufferInt)(imBasins.getRaster().getDataBuffer())).getData();

		// Reset statuts (pixels outside the working area stay forbidden)
		java.util.Arrays.fill(statPixels, HQ_FORBIDDEN);    
		 
		// Loop through components if any 
		switch (imIn.getType())
		{
			// Byte values are masked with 0xFF so that 200 sorts above 100 instead of becoming
			// negative.
			case BufferedImage.TYPE_BYTE_GRAY: 
			{
				// Input image binary pixels 
				byte bbinPixels[] = ((DataBufferByte)imIn.getRaster().getDataBuffer()).getData();
				
				// After each row, pos skips the columns outside [minx, maxx). With width 10, minx
				// 2 and maxx 7, popy is 5: five pixels are visited, then 5 more are added, which
				// lands on column 2 of the next row.
				for (int y = miny, pos=miny*width+minx; y < maxy; ++y, pos+=popy)
					for (int x = minx; x < maxx;x++, pos++)
					{ 
						// Every non-zero label is a seed, whatever its value. Seeds are queued
						// with their own intensity, so they compete by gray level like any other
						// pixel.
						if (lblPixels[pos] != 0)   
						{
							wsp p = new wsp(x, y, 0, pos, bbinPixels[pos]&0xFF, Index++);  // as a QueueNode.
							hq.add(p); 
							
							// Label Pixel
							// b/c we may need a lot of time before the pixel is treated.
							statPixels[pos] = HQ_LABELED; 
						}
						else
							statPixels[pos] = HQ_CANDIDATE; 
					}	

				bbinPixels = null;
				break;
			}
			// Short values are masked with 0xFFFF so that 16-bit levels above 32767 keep their
			// unsigned order.
			case BufferedImage.TYPE_USHORT_GRAY:   
			{ 
				// Input image binary pixels 
				short sbinPixels[] = ((DataBufferUShort)imIn.getRaster().getDataBuffer()).getData();
				       
				for (int y = miny, pos=miny*width+minx; y < maxy; ++y, pos+=popy)
				{ 
					for (int x = minx; x < maxx;x++, pos++)
					{ 
						if (lblPixels[pos] != 0)   
						{
							wsp p = new wsp(x, y, 0, pos, sbinPixels[pos]&0xFFFF, Index++);  // as a QueueNode.
							hq.add(p); 
							
							// Label Pixel
							// b/c we may need a lot of time before the pixel is treated.
							statPixels[pos] = HQ_LABELED; 
						}
						else
							statPixels[pos] = HQ_CANDIDATE; 
					}	
				} 
		     	sbinPixels = null;
				break;
			}
			// The queue may already hold seeds and statPixels is already reset when this throws.
			default:   
				throw new IllegalArgumentException("Image type not supported (yet).");
		}

		lblPixels = null; 
	}


	/**
	 * Based on the hierarchical queue quick approximation of the topographical distance.
	 * 
	 * <h4>Pre-condition:</h4>
	 * hq : must be empty (it is not checked it is up to the calling function to verify it )<br>
	 * imIn : Gray-Scale Image<br>
	 * core : MaskPrivate filled with marker ids<br>
	 * <h4>Post-condition<h4>
	 * queue contains WSP with initially labeled pixels ( for each component with label !0 in indexed image im)
	 *   
	 * @param imIn Intensity image (Bitmap, Byte, Ushort...)
	 * @param hq HQ containing intially labeled pixels (computed in this function)
	 * @param r Stuctuing element
	 */
	private void processWatershedHierarchicalQueue(BufferedImage imIn, PriorityQueue<wsp>  hq, StructuringElement r, int minx, int miny, int maxx, int maxy)
	{
		// Structuring element coordinates
		CoordinatesWeighted setab[] = r.getSE(); 

		// Offsets table
		// loop variables
		int it_start   		= 0;                     
		// The loop walks the whole element, including a (0,0) entry if present; that entry is
		// skipped below.
		int it_end     		= setab.length;         
		int it_off_start  	= 0;   
		
		// Generic pointer
		wsp token = null; 
												   
		// Copy offsets into a vector
		if (dOffsets == null)
			dOffsets = new ArrayList<Integer>(it_end<<1);
		else
			dOffsets.clear();
		
		CoordinatesWeighted cw;
		for (int i = 0; i<it_end; i++)
		{
			cw = setab[i]; 
			// Row-major offset of the neighbour. With width 10, (-1,-1) gives -11 and (1,0) gives
			// 1.
			dOffsets.add(cw.X + cw.Y * width); 
			cw = null;
		}
		
		// Temporary array to keep track of currently active neighbor pixels     
		if (tmpOffsets == null)
			tmpOffsets = new ArrayList<>(imIn.getHeight() * imIn.getWidth());  
		else
			tmpOffsets.clear();

		// ImageInt gray value pixels, label and status    
		int lblPixels[] = ((DataBufferInt)imBasins.getRaster().getDataBuffer()).getData(); 
		byte bbinPixels[] = null;
		short sbinPixels[] = null;
		switch (imIn.getType())
		{
			// Only one of the two arrays is set, matching the type that init already accepted.
			case BufferedImage.TYPE_BYTE_GRAY: 
				bbinPixels = ((DataBufferByte)imIn.getRaster().getDataBuffer()).getData();
				break;
			case BufferedImage.TYPE_USHORT_GRAY: 
				sbinPixels = ((DataBufferUShort)imIn.getRaster().getDataBuffer()).getData();
				break;
			default: 
				throw new IllegalArgumentException("Image type not supported (yet).");
		}    
		 
		int x, y;
		int curOffset;
		int nbOffset;		 
		 
		// Process Watershed (min heap processing) 

		// pull lowest priority element out, traverse over each neighborhood voxel
		while ( !hq.isEmpty() ) 
		{   
			// Get WSP from queue
			token    = hq.poll(); 
			
			// Pixel values
			curOffset = token.offset;  
			// These are overwritten inside the neighbour loop, so token.x and token.y are read for
			// the base position.
			x = token.x;
			y = token.y; 
		
			// Pixel status
			statPixels[curOffset] = HQ_LABELED;

			// Process each neighbor pixel
			for(int it = it_start, it_off = it_off_start; it != it_end; it++, it_off++)
			{     
				// Neighbor coords (relative to current coordinates) 
				CoordinatesWeighted itcw = setab[it];
				// The centre entry is skipped so that a pixel is never compared with itself.
				if (itcw.X != 0 || itcw.Y != 0) 
				{
					// Check if it's not outside of the "working area"
					x = token.x + itcw.X;  
					y = token.y + itcw.Y;  

					// Bounds are tested on coordinates, not offsets. Adding -1 to the first pixel
					// of a row would otherwise reach the last pixel of the previous row. Pixels
					// outside the area are also FORBIDDEN in statPixels.
					if(x>=minx && x < maxx && y >= miny && y < maxy)
					{ 
						// Get offset of current neighbor
						nbOffset = curOffset + dOffsets.get(it_off); 

						// Get status of current neighbor 
						int nbStat = statPixels[nbOffset];

						// If neighbor is candidate add pixel to temporary offsets table such that they will get added to the queue 
						if(nbStat == HQ_CANDIDATE)
						{
							// The candidate is not marked yet. If this pixel later turns into a
							// line pixel, its candidates stay candidates and can be reached from
							// another basin.
							tmpOffsets.add(nbOffset);
						}
						// conflict detection
						else if(nbStat == HQ_LABELED)
						{                  
							// tricky (to be understood ;-)... if first pixel labeled.
							// Visit neighbor.
							if(lblPixels[curOffset] == 0)
							{
								// pass label from labeled neighbor to current pixel (to be visited later)
								lblPixels[curOffset] = lblPixels[nbOffset];                   
							}
							// two different labels - mark pixel as conflict
							else if (lblPixels[curOffset] != lblPixels[nbOffset])
							{
								// A line pixel keeps its first label in lblPixels but does not
								// spread: the test below skips queuing its neighbours.
								statPixels[curOffset] = HQ_WS_LINE;
							} 
						} 
					}   
				}
				itcw = null;
			}

			// All neighbors visited - add all unlabeled neighbors to the hq.
			if( (statPixels[curOffset] == HQ_LABELED) && (!tmpOffsets.isEmpty()) )    
			{	
				// Newly queued pixels take their own intensity, so a pixel is processed at its
				// gray level and not at the level of the pixel that reached it.
				switch (imIn.getType())
				{
					case BufferedImage.TYPE_BYTE_GRAY: 
						for (int t_it = 0; t_it!=tmpOffsets.size();t_it++)
						{
							// currenty index
							int stit = tmpOffsets.get(t_it);
							// local coords
							int div  = stit/width; 
							// Recovers coordinates from the flat offset. With width 10, offset 37
							// gives x 7 and y 3.
							int rest = stit%width; 
							// insert in the hq 
							wsp tmp  = new wsp(rest, div , 0, stit,bbinPixels[stit]&0xFF, Index++);
							hq.add(tmp);
							 
							// temp status 
							// keep (or queue) waiting for label equality check with neighbors
							statPixels[stit] = HQ_QUEUED;
						}
						break;
					case BufferedImage.TYPE_USHORT_GRAY:    
						for (int t_it = 0; t_it!=tmpOffsets.size();t_it++)
						{
							// currenty index
							int stit = tmpOffsets.get(t_it);
							// local coords
							int y0 = stit/width; 
							int x0 = stit%width; 
							// insert in the hq 
							wsp p  = new wsp(x0, y0 ,0 , stit,sbinPixels[stit]&0xFFFF, Index++);
							hq.add(p);
							 
							// temp status 
							// keep (or queue) waiting for label equality check with neighbors
							statPixels[stit] = HQ_QUEUED;
						}
						break;
					default: 
						break;
				} 
			}
			
			token = null; 

			// Reset list  
			tmpOffsets.clear();
		}	 
		
		// lblPixels && statPixels contains the final result.

		// pixType
		for (int i = 0; i <lblPixels.length; i ++)
		{
			// Candidates never reached are pixels cut off from every seed, for example behind
			// lines or forbidden pixels. They are reported as line pixels, not left unlabeled.
			if (statPixels[i] == HQ_CANDIDATE)
			{
				statPixels[i] =  HQ_WS_LINE ; 
			}
		}		

		lblPixels = null;
		bbinPixels = null;
		sbinPixels = null;
		lblPixels = null;
	}

	
	/**
	 * Run the watershed algorithm on the input image, based on the seed image.
	 * The seed is a binary image, only the labels are important during the current implementation.<br><br>
	 *
	 * NOTE: the following are computed and available afterwards:<br>
	 * 1. Basins(); 	// distinct blobs in a binary image (minima in the watershed image)<br>
	 * 2. Edges();      // watershed lines in the binary image (maxima in the watershed image)<br>
	 *
	 * @param imIn Intensity image (Bitmap, Byte, Ushort...).
	 * @param imMarkers Binary image: markers (not the space in-between)
	 * @param se, full structuring element to get neighbors (comes from foreground blobs: MaskTools::Disk or MaskTools::Square) 
	 */
	public void watershed(BufferedImage imIn, BufferedImage imMarkers, StructuringElement se)
	{
		// Processes the whole image: [0, width) by [0, height).
		watershed(imIn, imMarkers, se, 0, 0, imIn.getWidth(),imIn.getHeight());
	} 
	
	/**
	 * Run the watershed algorithm on the input image, based on the seed image.
	 * The seed is a binary image, only the labels are important during the current implementation.<br><br>
	 *
	 * NOTE: the following are computed and available afterwards:<br>
	 * 1. Basins();	// distinct blobs in a binary image (minima in the watershed image)<br>
	 * 2. Edges();      // watershed lines in the binary image (maxima in the watershed image)<br>
	 *
	 * @param imIn Intensity image (Bitmap, Byte, Ushort...).
	 * @param imMarkers Indexed image: markers (not the space in-between).
	 * @param se, full structuring element to get neighbors (comes from foreground blobs: MaskTools::Disk or MaskTools::Square) 
	 * @param minx Left bound of the area where the processing must be limited.
	 * @param miny Top bound of the area where the processing must be limited.
	 * @param maxx Right bound of the area where the processing must be limited.
	 * @param maxy Bottom bound of the area where the processing must be limited.
	 */
	public void watershed(BufferedImage imIn, BufferedImage imMarkers, StructuringElement se, int minx, int miny, int maxx, int maxy)
	{	
		// Verify markers image has same width/size than input.  
		if (!ImageTools.areDimensionsEqual(imIn, imMarkers)) 
				throw new IllegalArgumentException("Images have different dimensions.");
		
		// Verify element is unitary
		if (se.getOrder() != 1)
			throw new IllegalArgumentException("Structuring element is not unitary (order = 1).");

		// Verify type of element (-1 / -2: square or disk element types)
		if( (se.getType() != StructuringElement.SQUARE) && (se.getType() != StructuringElement.DISK) )
			throw new IllegalArgumentException("The structuring element must be of type SQUARE (8-connexity) or DISK (4-connexity).");  
		
		// Verify imMarkers has a DataBuffer with type TYPE_INT (if the type is OK, the user can edit the array).
		if (imMarkers.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
			throw new IllegalArgumentException("The imMarkers must have a DataBuffer of type int (DataBuffer.TYPE_INT).");
		
		// Save image dimensions
		width   	= imIn.getWidth();  
		// width must be set before init and process, which use it for offsets and row skips.
		height  	= imIn.getHeight();   

		// Hierarchical Queue  
		PriorityQueue<wsp> piorityqueue = new PriorityQueue<>( Math.max(1, ((((maxx-minx)*(maxy-miny))>>2)*3)) );  

		// Resize state table
		if (statPixels == null || (imIn.getRaster().getDataBuffer().getSize() != statPixels.length))
		{   
			// Sized on the data-buffer element count, which for single-band gray images equals
			// width times height.
			statPixels = new int[imIn.getRaster().getDataBuffer().getSize()];
		}
    
	    // Resize output image for watershed lines
		if (imLines != null && ImageTools.areDimensionsAndTypeEqual(imIn, imLines))
	    {
	    	// Reused when size and type match; only zeroed, because the loop at the end writes
	    	// line pixels only.
	    	ImageOperations.Fill(imLines, 0);
	    }
	    else
	    	imLines = ImageNew.Same(imIn); 
	    
	    // Resize output image for watershed basins and copy markers on it.		
		if (imBasins == null || !ImageTools.areDimensionsAndTypeEqual(imMarkers, imBasins)) 
		{   
		    // The markers are copied into imBasins, so the caller's marker image is not written.
		    // Edges() and Basins() return these same objects, which the next run overwrites.
		    imBasins = ImageNew.Same(imMarkers); 
		}
		ImageNew.Copy(imMarkers, imBasins);  


		// Perform Watershed 	 
		
		// step 1 (init Hierarchical Watershed)  
		initWatershedHierarchicalQueue(imIn, piorityqueue, minx, miny, maxx, maxy);   

		// step 2 (process Priority Queue) 
		processWatershedHierarchicalQueue(imIn, piorityqueue, se, minx, miny, maxx, maxy); 

		
		// Set forbidden pixels (can be modified by the user later, as the forbidden pixels have been determined by the user).
		ImageComparator.Compare(imBasins, "!=", HQ_FORBIDDEN, imBasins,0,imBasins);    
		 
		// Seeds are queued in init and consumed in process; the queue is empty here unless an
		// exception occurred.
		piorityqueue.clear();
		piorityqueue = null; 

		// Draw watershed line pixels into edge image  
		switch (imIn.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY: 
			byte[] bbpixOut =  ((DataBufferByte)(imLines.getRaster().getDataBuffer())).getData();
			// Line pixels become 255, and every other pixel keeps the 0 set by the fill above.
			final int wsVal = 255;
			// make pixels 0|1 and set watershed lines
			for (int i = 0; i < statPixels.length; i++)  
				if (statPixels[i] == HQ_WS_LINE) 
					bbpixOut[i] = (byte)wsVal;
			bbpixOut = null;
			break;
		case BufferedImage.TYPE_USHORT_GRAY: 
			short[] sbpixOut =  ((DataBufferUShort)(imLines.getRaster().getDataBuffer())).getData();
			// (short)65535 stores -1, which reads back as 65535 through an unsigned view.
			final int swsVal = 65535;
			// make pixels 0| unsigned short max int and set watershed lines
			for (int i = 0; i < statPixels.length; i++)  
				if (statPixels[i] == HQ_WS_LINE) 
					sbpixOut[i] = (short)swsVal;
			sbpixOut = null;
			break;
		default: 
			throw new IllegalArgumentException("Image type not supported (yet).");
		} 
		
	}

	/**
	 * Run the watershed algorithm on the input image, based on a list of markers.
	 *
	 * NOTE: the following are computed and available afterwards:<br>
	 * 1. Basins(); 	// distinct blobs in a binary image (minima in the watershed image)<br>
	 * 2. Edges();      // watershed lines in the binary image (maxima in the watershed image)<br>
	 *
	 * @param imIn Intensity image (Bitmap, Byte, Ushort...). 
	 * @param markers Coordinates and weight of the markers
	 * @param se, full structuring element to get neighbors (comes from foreground blobs: MaskTools::Disk or MaskTools::Square) 
	 */
	public void watershed(BufferedImage imIn, List<CoordinatesWeighted> markers, StructuringElement se)
	{
		// Processes the whole image: [0, width) by [0, height).
		watershed(imIn, markers, se, 0, 0, imIn.getWidth(), imIn.getHeight());
	}
	
	/**
	 * Run the watershed algorithm on the input image, based on a list of markers.
	 *
	 * NOTE: the following are computed and available afterwards:<br>
	 * 1. Basins(); 	// distinct blobs in a binary image (minima in the watershed image)<br>
	 * 2. Edges();      // watershed lines in the binary image (maxima in the watershed image)<br>
	 *
	 * @param imIn Intensity image (Bitmap, Byte, Ushort...). 
	 * @param markers Coordinates and weight of the markers
	 * @param se, full structuring element to get neighbors (comes from foreground blobs: MaskTools::Disk or MaskTools::Square)
	 * @param minx Left bound of the area where the processing must be limited.
	 * @param miny Top bound of the area where the processing must be limited.
	 * @param maxx Right bound of the area where the processing must be limited.
	 * @param maxy Bottom bound of the area where the processing must be limited.
	 */
	public void watershed(BufferedImage imIn, List<CoordinatesWeighted> markers, StructuringElement se, int minx, int miny, int maxx, int maxy)
	{
		
		// Verify element is unitary
		if (se.getOrder() != 1)
			throw new IllegalArgumentException("Structuring element is not unitary (order = 1).");

		// Verify type of element (-1 / -2: square or disk element types)
		if( (se.getType() != StructuringElement.SQUARE) && (se.getType() != StructuringElement.DISK) )
			throw new IllegalArgumentException("The structuring element must be of type SQUARE (8-connexity) or DISK (4-connexity).");  
		
	    // With no marker, no seed would exist and every pixel in the area would end as a line
	    // pixel.
	    if (markers.isEmpty())
	    	throw new IllegalArgumentException("Empty list => No marker.");
	    
		// Save image dimensions
		width   	= imIn.getWidth();  
		height  	= imIn.getHeight(); 
		
		// Hierarchical Queue  
		PriorityQueue<wsp> piorityqueue = new PriorityQueue<>( Math.max(1, ((((maxx-minx)*(maxy-miny))>>2)*3)) );  
  
		// Resize state table
		if (statPixels == null || imIn.getRaster().getDataBuffer().getSize() != statPixels.length)
			statPixels = new int[imIn.getRaster().getDataBuffer().getSize()];
    
	    // Resize output image for watershed lines
		if (imLines != null && ImageTools.areDimensionsAndTypeEqual(imIn, imLines))
	    {
	    	ImageOperations.Fill(imLines, 0);
	    }
	    else
	    	imLines = ImageNew.Same(imIn); 
	    
	    // Resize bitmap image and fill with 0
		if (imBasins != null && ImageTools.areDimensionsEqual(imIn, imBasins))
	    {
		    // imBasins is zeroed here, so only the listed markers carry labels.
		    ImageOperations.Fill(imBasins, 0);
	    }
	    else
	    	imBasins = ImageNew.Integer(imIn.getWidth(), imIn.getHeight(), 1);
		 
	    int[] lblPixels = ((DataBufferInt)(imBasins.getRaster().getDataBuffer())).getData();
	    
	    for (int i = 0; i < markers.size(); i++)
	    {
	    	CoordinatesWeighted c = markers.get(i);
	    	// The marker weight is the label. A later marker on the same pixel overwrites an
	    	// earlier one, and weight 0 leaves the pixel unseeded. Coordinates outside the image
	    	// index past the array.
	    	lblPixels[c.Y * width + c.X] = c.Wi;
	    }
		
	    // Markers outside [minx, maxx) by [miny, maxy) are written to imBasins but never queued.
	    initWatershedHierarchicalQueue(imIn, piorityqueue, minx, miny, maxx,maxy);  

		// step 2 (process Priority Queue) 
		processWatershedHierarchicalQueue(imIn, piorityqueue, se, minx, miny, maxx,maxy);
		  
		// Set forbidden pixels (can be modified by the user later, as the forbidden pixels have been determined by the user).
		ImageComparator.Compare(imBasins, "!=", HQ_FORBIDDEN, imBasins,0,imBasins);    
		
		piorityqueue.clear();
		piorityqueue = null;
		
		// Draw watershed line pixels into edge image  
		switch (imIn.getType())
		{
		case BufferedImage.TYPE_BYTE_GRAY: 
			byte[] bbpixOut =  ((DataBufferByte)(imLines.getRaster().getDataBuffer())).getData();
			final int wsVal = 255;
			// make pixels 0|1 and set watershed lines
			for (int i = 0; i < statPixels.length; i++)  
				if (statPixels[i] == HQ_WS_LINE) 
					bbpixOut[i] = (byte)wsVal;
			bbpixOut = null;
			break;
		case BufferedImage.TYPE_USHORT_GRAY: 
			short[] sbpixOut =  ((DataBufferUShort)(imLines.getRaster().getDataBuffer())).getData();
			final int swsVal = 65535;
			// make pixels 0| unsigned short max int and set watershed lines
			for (int i = 0; i < statPixels.length; i++)  
				if (statPixels[i] == HQ_WS_LINE) 
					sbpixOut[i] = (short)swsVal;
			sbpixOut = null;
			break;
		default: 
			throw new IllegalArgumentException("Image type not supported (yet).");
		} 
	}
	
	/**
	 * <h4>Pre-condition:</h4><ul><li>
	 * std::list<wsp> hq : must be empty (it is not checked it is up to the calling function to verify it).</li><li>
	 * imIn image is intensity image</li></ul>
	 * <h4> Post-condition:</h4><ul><li>
	 * List hq contains intially labeled pixels (for each component with label !0 in indexed image imIn).</li></ul>
	 * 
	 * @param dvIn Intensity volume.
	 * @param hq List<wsp> HQ containing intiailly labeled pixels (computed in this function).
	 */
	private void initWatershedHierarchicalQueue(DV dvIn, PriorityQueue<wsp>  hq, int minx, int miny, int minz, int maxx, int maxy, int maxz)
	{   
		 // Clears leftovers, so the queue starts with only this run's seeds.
		 hq.clear();

		// Reset Index
		Index = 0;

		// Compute to translate the body into the next layers.
		int popy = width - maxx + minx;
		// Row skip between layers: after the last row of the area, pos jumps over the rows below
		// maxy and the rows above miny in the next layer. With width 10, height 8, miny 1 and maxy
		// 6, popz is 30.
		int popz = (height-maxy+miny) * width;
		
		// Markers array.
		int lblPixels[] = dvBasins.getDataBufferInt(0);

		// Reset statuts (voxels outside the working area stay forbidden)
		java.util.Arrays.fill(statPixels, HQ_FORBIDDEN);    
		 
		switch (dvIn.Type)
		{
			// Type codes 8, 16 and 32 are the DV bit depths read through matching buffer getters.
			case DV.TYPE_BYTE_GRAY: // byte gray
			{
				// Masks array.
				byte bbinPixels[] = dvIn.getDataBufferByte(0);

				for (int z = minz, pos=dvIn.Position(minx,miny,minz); z < maxz; ++z, pos+=popz)
					for (int y = miny; y < maxy; ++y, pos+=popy)
						for (int x = minx; x < maxx;x++, pos++)
		    			{ 
							// Every non-zero label in dvBasins is a seed with its voxel intensity
							// as priority.
							if (lblPixels[pos] != 0)
							{
								wsp p = new wsp(x, y, z, pos, bbinPixels[pos]&0xFF, Index++);  // as a QueueNode.
								hq.add(p); 
								
								// Label pixel
								// b/c we may need a lot of time before the pixel is treated.
								statPixels[pos] = HQ_LABELED; 
             				}
		    				else
		    					statPixels[pos] = HQ_CANDIDATE; 
		    			}	
				bbinPixels = null;
				break;
			}
			case DV.TYPE_SHORT_GRAY: // ushort gray
			{ 
				// Masks array pixels 
				short sbinPixels[] = dvIn.getDataBufferShort(0);
				       
				for (int z = minz, pos=dvIn.Position(minx,miny,minz); z < maxz; ++z, pos+=popz)
				for (int y = miny; y < maxy; ++y, pos+=popy)
					for (int x = minx; x < maxx;x++, pos++)
			    	{ 
						if (lblPixels[pos] != 0)   
						{
							wsp p = new wsp(x, y, z, pos, sbinPixels[pos]&0xFFFF, Index++);  // as a QueueNode.
							hq.add(p); 
							
							// Label Pixel
							// b/c we may need a lot of time before the pixel is treated.
							statPixels[pos] = HQ_LABELED; 
						}
						else
							statPixels[pos] = HQ_CANDIDATE; 
					}	
		     	sbinPixels = null;
				break;
			}

			// Int intensities are used unmasked, so negative values sort below zero.
			case DV.TYPE_INT_GRAY: // int gray
			{ 
				// Masks array pixels 
				int ibinPixels[] = dvIn.getDataBufferInt(0);
				
				       
				for (int z = minz, pos=dvIn.Position(minx,miny,minz); z < maxz; ++z, pos+=popz)
				for (int y = miny; y < maxy; ++y, pos+=popy)
					for (int x = minx; x < maxx;x++, pos++)
			    	{ 
						if (lblPixels[pos] != 0)   
						{
							wsp p = new wsp(x, y, z, pos, ibinPixels[pos], Index++);  // as a QueueNode.
							hq.add(p); 
							
							// Label Pixel
							// b/c we may need a lot of time before the pixel is treated.
							statPixels[pos] = HQ_LABELED; 
						}
						else
							statPixels[pos] = HQ_CANDIDATE; 
					}	
		     	ibinPixels = null;
				break;
			}
			// The queue may already hold seeds and statPixels is already reset when this throws.
			default:  
				throw new IllegalArgumentException("DV type not supported (yet).");
		}

		lblPixels = null; 
	}


	/**
	 * Based on the hierarchical queue quick approximation of the topographical distance.
	 * 
	 * <h4>pre-condition<h4>
	 * hq : must be empty (it is not checked it is up to the calling function to verify it )<br>
	 * dvIn : Gray-Scale DV<br>
	 * core : DV filled with marker ids<br>
	 * 
	 * <h4>post-condition<h4>
	 * queue contains WSP with initially labeled pixels ( for each component with label !0 in indexed image im)
	 * 
	 * 
	 * @param dvIn Intensity 3D image (Bitmap, Byte, Ushort...)
	 * @param hq HQ containing intially labeled pixels (computed in this function)
	 * @param r Structuing element
	 * @param minx Left bound of the area where the processing must be limited.
	 * @param miny Top bound of the area where the processing must be limited.
	 * @param minz Frontal bound of the area where the processing must be limited.
	 * @param maxx Right bound of the area where the processing must be limited.
	 * @param maxy Bottom bound of the area where the processing must be limited.
	 * @param maxz Posterior bound of the area where the processing must be limited.
	 */
	private void processWatershedHierarchicalQueue(DV dvIn, PriorityQueue<wsp>  hq, StructuringElement3D r, int minx, int miny, int minz, int maxx, int maxy, int maxz)
	{
		// Structuring element coordinates
		CoordinatesWeighted setab[] = r.getSE(); 

		// Offsets table
		// loop variables
		int it_start   		= 0;                     
		int it_end     		= setab.length;         
		int it_off_start  	= 0;   
			
		// Generic pointer
		wsp token = null; 
												   
		// Copy offsets into a vector
		if (dOffsets == null)
			dOffsets = new ArrayList<Integer>(it_end<<1);
		else
			dOffsets.clear();
		
		CoordinatesWeighted cw;
		for (int i = 0; i<it_end; i++)
		{
			cw = setab[i]; 
			// The neighbour offset uses the DV's own layout, so it stays consistent with the
			// offsets used by init.
			dOffsets.add(dvIn.Position(cw.X,cw.Y,cw.Z)); 
			cw = null;
		}
		
		// Temporary array to keep track of currently active neighbor pixels     
		if (tmpOffsets == null)
			tmpOffsets = new ArrayList<>(dvIn.Length);  
		else
			tmpOffsets.clear();

		// ImageInt gray value pixels, label and status 
		int lblPixels[] = dvBasins.getDataBufferInt(0); 
		byte bbinPixels[] = null;
		short sbinPixels[] = null;
		int ibinPixels[] = null;
		switch (dvIn.Type)
		{
			case DV.TYPE_BYTE_GRAY: // byte gray
				// Only one array is set, matching the type that init already accepted.
				bbinPixels = dvIn.getDataBufferByte(0);
				break;
			case DV.TYPE_SHORT_GRAY: // ushort gray
				sbinPixels = dvIn.getDataBufferShort(0);
				break;
			case DV.TYPE_INT_GRAY: // int gray
				ibinPixels = dvIn.getDataBufferInt(0);
				break;
			default: 
				throw new IllegalArgumentException("DV type not supported (yet).");
		}    
		
		int x, y, z; 
		int curOffset;
		int nbOffset, nbStat;  
		
		// Process Watershed (min heap processing) 

		// pull lowest priority element out, traverse over each neighborhood voxel
		while ( !hq.isEmpty() ) 
		{   
			// Get WSP from queue
			token    = hq.poll();  
			
			// Pixel coords
			curOffset = token.offset;  
			x = token.x;
			y = token.y; 
			// These are overwritten inside the neighbour loop; the bounds test reads token.x, y
			// and z.
			z = token.z;
		
			// Pixel status
			statPixels[curOffset] = HQ_LABELED;

			// Process each neighbor pixel
			for(int it = it_start, it_off = it_off_start; it != it_end; it++, it_off++)
			{     
				// Neighbor coords (relative to current coordinates) 
				CoordinatesWeighted itcw = setab[it];
				// The centre entry is skipped so that a voxel is never compared with itself.
				if (itcw.X != 0 || itcw.Y != 0 || itcw.Z!=0) 
				{
					// Neighbor valid (within the volume) ?
					x = token.x + itcw.X;  
					y = token.y + itcw.Y;  
					z = token.z + itcw.Z;
					
					// Bounds are tested on coordinates, because an offset step can wrap into
					// another row or layer.
					if(x>=minx && x < maxx && y >= miny && y < maxy && 
					   z>=minz && z < maxz)
					{ 
						// Get offset of current neighbor
						nbOffset = curOffset + dOffsets.get(it_off); 

						// Get status of current neighbor 
						nbStat = statPixels[nbOffset];

						// If neighbor is candidate add pixel to temporary offsets table such that they will get added to the queue 
						if(nbStat == HQ_CANDIDATE)
						{
							// The candidate stays unmarked until queued; a voxel that becomes a
							// line voxel does not queue its candidates.
							tmpOffsets.add(nbOffset);
						}
						// conflict detection
						else if(nbStat == HQ_LABELED)
						{                  
							// tricky (to be understood ;-)... if first pixel labeled.
							// Visit neighbor.
							if(lblPixels[curOffset] == 0)
							{
								// pass label from labeled neighbor to current pixel (to be visited later)
								lblPixels[curOffset] = lblPixels[nbOffset];                   
							}
							// two different labels - mark pixel as conflict
							else if (lblPixels[curOffset] != lblPixels[nbOffset])
							{
								// A conflicting voxel keeps its first label but does not spread to
								// its neighbours.
								statPixels[curOffset] = HQ_WS_LINE;
							} 
						} 
					}   
				}
				itcw = null;
			}

			// All neighbors visited - add all unlabeled neighbors to the hq.
			if( (statPixels[curOffset] == HQ_LABELED) && (!tmpOffsets.isEmpty()) )    
			{	
				switch (dvIn.Type)
				{
					case DV.TYPE_BYTE_GRAY: // byte gray
						for (int t_it = 0; t_it!=tmpOffsets.size();t_it++)
						{
							// current index
							int stit = tmpOffsets.get(t_it);

							// retrieve the coordinates
							z = stit/dvIn.LayerSize; 
							// Recovers coordinates from the flat offset. With width 10 and
							// LayerSize 80, offset 237 gives z 2, y 7 and x 7.
							y = (stit % dvIn.LayerSize)/width; 
							x = stit%width; 
							
							// insert in the hq 
							wsp tmp  = new wsp(x, y, z, stit, bbinPixels[stit]&0xFF,Index++);
							hq.add(tmp);
							 
							// temp status 
							// keep (or queue) waiting for label equality check with neighbors
							statPixels[stit] = HQ_QUEUED;
						}
						break;
					case DV.TYPE_SHORT_GRAY: // ushort gray
						for (int t_it = 0; t_it!=tmpOffsets.size();t_it++)
						{
							// current index
							int stit = tmpOffsets.get(t_it);

							// retrieve the coordinates
							z = stit/dvIn.LayerSize; 
							y = (stit % dvIn.LayerSize)/width; 
							x = stit%width; 
							
							// insert in the hq 
							wsp tmp  = new wsp(x, y, z, stit, sbinPixels[stit]&0xFFFF,Index++);
							hq.add(tmp);
							 
							// temp status 
							// keep (or queue) waiting for label equality check with neighbors
							statPixels[stit] = HQ_QUEUED;
						}
						break;
					case DV.TYPE_INT_GRAY: // int gray
						for (int t_it = 0; t_it!=tmpOffsets.size();t_it++)
						{
							// current index
							int stit = tmpOffsets.get(t_it);

							// retrieve the coordinates
							z = stit/dvIn.LayerSize; 
							y = (stit % dvIn.LayerSize)/width; 
							x = stit%width; 
							
							// insert in the hq 
							wsp tmp  = new wsp(x, y, z, stit, ibinPixels[stit],Index++);
							hq.add(tmp);
							 
							// temp status 
							// keep (or queue) waiting for label equality check with neighbors
							statPixels[stit] = HQ_QUEUED; 
						}
						break;
					default:
						break;
				} 
			}
			token = null; 
			// Reset list  
			tmpOffsets.clear();
		}  
		// lblPixels && statPixels contains the final result.
		 
		for (int i = 0; i <lblPixels.length; i ++)
		{
			// Voxels never reached from any seed are reported as line voxels.
			if (statPixels[i] == HQ_CANDIDATE)
			{
				statPixels[i] =  HQ_WS_LINE ; 
			}
		}		

		lblPixels = null;
		bbinPixels = null;
		sbinPixels = null;
		lblPixels = null;
	}
	

	/**
	 * Run the watershed algorithm on the input DV, based on the seed image.
	 * The seed is a binary image, only the labels are important during the current implementation.<br><br>
	 *
	 * NOTE: the following are computed and available afterwards:<br>
	 * 1. Basins3D(); 	// distinct blobs in a binary image (minima in the watershed image)<br>
	 * 2. Edges3D();    // watershed lines in the binary image (maxima in the watershed image)<br>
	 *
	 * @param dvIn Intensity DV (Bitmap, Byte, Ushort...)
	 * @param dvMarkers 3D DV: markers (not the space in-between)
	 * @param r Structuring element to get neighbors (comes from foreground blobs: MaskTools::Disk or MaskTools::Square) 
	 */
	public void watershed(DV dvIn, DV dvMarkers, StructuringElement3D r)
	{
		// Processes the whole volume, from 0 up to SizeX, SizeY and SizeZ.
		watershed(dvIn, dvMarkers, r, 0, 0, 0, dvIn.SizeX, dvIn.SizeY, dvIn.SizeZ);
	}
	
	/**
	 * Run the watershed algorithm on the input DV, based on the seed image.
	 * The seed is a binary image, only the labels are important during the current implementation.<br><br>
	 *
	 * NOTE: the following are computed and available afterwards:<br>
	 * 1. Basins3D(); 	// distinct blobs in a binary image (minima in the watershed image)<br>
	 * 2. Edges3D();    // watershed lines in the binary image (maxima in the watershed image)<br>
	 *
	 * @param dvIn Intensity DV (Bitmap, Byte, Ushort...)
	 * @param dvMarkers 3D DV: markers (not the space in-between)
	 * @param r Structuring element to get neighbors (comes from foreground blobs: MaskTools::Disk or MaskTools::Square) 
	 * @param minx Left bound of the area where the processing must be limited.
	 * @param miny Top bound of the area where the processing must be limited.
	 * @param minz Frontal bound of the area where the processing must be limited.
	 * @param maxx Right bound of the area where the processing must be limited.
	 * @param maxy Bottom bound of the area where the processing must be limited.
	 * @param maxz Posterior bound of the area where the processing must be limited.
	 */
	public void watershed(DV dvIn, DV dvMarkers, StructuringElement3D r, int minx, int miny, int minz, int maxx, int maxy, int maxz)
	{	
		// Verify element is unitary
		if (r.getOrder() != 1)
			throw new IllegalArgumentException("Structuring element is not unitary (order = 1).");

		// Verify type of element (-1 / -2: cube or sphere element types)
		if( (r.getType() != StructuringElement3D.CUBE) && (r.getType() != StructuringElement3D.SPHERE) )
			throw new IllegalArgumentException("The structuring element must be of type CUBE (26-neighborhood) or SPHERE (6-neighborhood).");  
		
		// Verify dvMarkers is of int type (if the type is OK, the user can edit the array).
		if (dvMarkers.Type != DV.TYPE_INT_GRAY)
			throw new IllegalArgumentException("The dvMarkers must of type TYPE_INT_GRAY.");
		
		// Save image dimensions
		width   	= dvIn.SizeX;  
		// width and height feed the row and layer skips used by init.
		height  	= dvIn.SizeY;    
		
		// Hierarchical Queue  
		PriorityQueue<wsp> piorityqueue = new PriorityQueue<>( Math.max(1, ((((maxx-minx)*(maxy-miny)*(maxz-minz))>>2)*3)) );  

		// Resize state table
		if (statPixels == null || dvIn.Length != statPixels.length)
		{   
			statPixels = null;
			statPixels = new int[dvIn.Length];
		}
    
	    // Resize output image for watershed lines
		if (dvLines != null && DvTools.areDimensionsAndTypeEqual(dvIn, dvLines))
	    {
	    	// Reused when size and type match; only zeroed, because the loop at the end writes
	    	// line voxels only.
	    	DvOperations.Fill(dvLines,0);
	    }
	    else
	    	dvLines = DvNew.Same(dvIn); 
	    
	    // Resize output image for watershed basins and copy markers on it.		
		if (dvBasins==null || !DvTools.areDimensionsAndTypeEqual(dvMarkers, dvBasins)) 
		{   
			dvBasins = DvNew.Same(dvMarkers); 
		}
		// The markers are copied, so dvMarkers is not written. Basins3D() returns this object,
		// which the next run overwrites.
		DvNew.Copy(dvMarkers, dvBasins);  

		// step 1 (init Hierarchical Watershed)  
		initWatershedHierarchicalQueue(dvIn, piorityqueue, minx, miny, minz, maxx, maxy, maxz);   

		// step 2 (process Priority Queue) 
		processWatershedHierarchicalQueue(dvIn, piorityqueue, r, minx, miny, minz, maxx, maxy, maxz); 
		
		// Set forbidden pixels (can be modified by the user later, as the forbidden pixels have been determined by the user).
		DvComparator.Compare(dvBasins, "!=", HQ_FORBIDDEN, dvBasins,0,dvBasins); 
		
		piorityqueue.clear();
		piorityqueue = null; 

		// Draw watershed line pixels into edge image  
		switch (dvIn.Type)
		{
		case DV.TYPE_BYTE_GRAY: // byte gray
			byte[] bbpixOut =  dvLines.getDataBufferByte(0);
			final int wsVal = 255;
			// make pixels 0|1 and set watershed lines
			for (int i = 0; i < statPixels.length; i++)  
				if (statPixels[i] == HQ_WS_LINE) 
					bbpixOut[i] = (byte)wsVal;
			bbpixOut = null;
			break;
		case DV.TYPE_SHORT_GRAY: // ushort gray
			short[] sbpixOut =  dvLines.getDataBufferShort(0);
			final int swsVal = 65535;
			// make pixels 0| unsigned short max int and set watershed lines
			for (int i = 0; i < statPixels.length; i++)  
				if (statPixels[i] == HQ_WS_LINE) 
					sbpixOut[i] = (short) swsVal;
			sbpixOut = null;
			break;
		case DV.TYPE_INT_GRAY: // int gray
			int[] ibpixOut =  dvLines.getDataBufferInt(0);
			// Int line voxels get Integer.MAX_VALUE, and all other voxels stay 0.
			final int iswsVal = Integer.MAX_VALUE;
			// make pixels 0| int max and set watershed lines
			for (int i = 0; i < statPixels.length; i++)  
				if (statPixels[i] == HQ_WS_LINE) 
					ibpixOut[i] = iswsVal;
			ibpixOut = null;
			break;
		default: 
			throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * Run the watershed algorithm on the whole input DV, based on a list of markers.
	 * 
	 * @param dvIn The input 3D image as a DV.
	 * @param markers The coordinates of labeled pixels.
	 * @param r Structuring element to get neighbors.
	 */
	public void watershed(DV dvIn, List<CoordinatesWeighted> markers, StructuringElement3D r)
	{
		// Processes the whole volume, from 0 up to SizeX, SizeY and SizeZ.
		watershed(dvIn, markers, r, 0, 0, 0, dvIn.SizeX, dvIn.SizeY, dvIn.SizeZ);
	}

	/**
	 * <h4>pre-condition</h4>
	 * The objects cannot be touching each other, based on 6-neighborhood (flood filling, try not to clamp the elements and if so, erode until there is not any marker pixels connected).
	 * <h4>usage</h4>
	 * This WS is one of the markers based implementations of the watershed. It's suitable for images of nuclei.
	 * For example, you can compute the foreground DV (1st WS) from the initial image and generate an encapsulated volume of the initial one.
	 * From this encapsulated volume, you can compute the distance map and perform watershed-1st (raw data). Then you get each object as an isolated pixel, it is what we want.
	 * This pixel is used as a seed to relabel the entire object using the foreground from the 2nd WS. At the end, the foreground is relabeled to obtain a labeled indexed.
	 * 
	 * @param dvIn The input 3D image as a D&VI DV format.
	 * @param markers The coordinates of labeled pixels.
	 * @param r Structuring element to get neighbors.
	 * @param minx Left bound.
	 * @param miny Top bound.
	 * @param minz Front layer of the volume.
	 * @param maxx Right bound.
	 * @param maxy Bottom bound.
	 * @param maxz Posterior layer of the volume.
	 */
	public void watershed(DV dvIn, List<CoordinatesWeighted> markers, StructuringElement3D r, int minx, int miny, int minz, int maxx, int maxy, int maxz)
	{
		// Verify element is unitary
		if (r.getOrder() != 1)
			throw new IllegalArgumentException("The structuring element is not unitary (order = 1).");

		// Verify type of element (-1 / -2: cube or sphere element types)
		if((r.getType() != StructuringElement3D.CUBE) && (r.getType() != StructuringElement3D.SPHERE))
			throw new IllegalArgumentException("The structuring element must be of type CUBE (26-connexity) or SPHERE (6-connexity).");  
		
	    // With no marker, every voxel in the area would end as a line voxel.
	    if (markers.isEmpty())
	    	throw new IllegalArgumentException("Empty list => No marker.");
	    
		// Save image dimensions
		width   	= dvIn.SizeX;  
		height  	= dvIn.SizeY;  
		
		// Hierarchical Queue  
		PriorityQueue<wsp> piorityqueue = new PriorityQueue<>( Math.max(1, ((((maxx-minx)*(maxy-miny)*(maxz-minz))>>2)*3)) );  

		// Resize state table
		if (statPixels == null || dvIn.Length != statPixels.length)
		{   
			statPixels = null;
			statPixels = new int[dvIn.Length];
		}
    
	    // Resize output image for watershed lines
		if (dvLines == null || !DvTools.areDimensionsAndTypeEqual(dvIn, dvLines))
	    {
	    	dvLines = null;
	    	dvLines = DvNew.Same(dvIn);
	    }
	    DvOperations.Fill(dvLines, 0);
	    
	    // Resize bitmap image and fill with 0
		if (dvBasins == null || !DvTools.areDimensionsEqual(dvIn, dvBasins))
	    {
		    dvBasins = null;
		    // A one-band volume with a bit depth of 32 holds the labels.
		    dvBasins = new DV(dvIn.SizeX, dvIn.SizeY,dvIn.SizeZ,1,DV.TYPE_INT_GRAY);
	    }
		DvOperations.Fill(dvBasins, 0);
		
	    int[] lblPixels = dvBasins.getDataBufferInt(0);
	    CoordinatesWeighted c;
	    
	    for (int i = 0; i < markers.size(); i++)
	    {
	    	c = markers.get(i); 
	    	// The marker weight is the label, written at z times LayerSize plus y times width plus
	    	// x. Duplicates keep the last weight, and weight 0 leaves the voxel unseeded.
	    	lblPixels[c.Z * dvIn.LayerSize + c.Y * width + c.X] = c.Wi; 
	    	c = null;
	    }
		
	    // Markers outside the working volume are written but never queued.
	    initWatershedHierarchicalQueue(dvIn, piorityqueue, minx, miny,minz, maxx,maxy,maxz);  

		// step 2 (process Priority Queue) 
		processWatershedHierarchicalQueue(dvIn, piorityqueue, r, minx, miny, minz,maxx,maxy,maxz);
		
		// Set forbidden pixels (can be modified by the user later, as the forbidden pixels have been determined by the user).
		DvComparator.Compare(dvBasins, "!=", HQ_FORBIDDEN, dvBasins,0,dvBasins);    
		
		piorityqueue.clear();
		piorityqueue = null;
		
		// Draw watershed line pixels into edge image  
		switch (dvIn.Type)
		{
		case DV.TYPE_BYTE_GRAY: // byte gray
			byte[] bbpixOut =  dvLines.getDataBufferByte(0);
			final int wsVal = 255;
			// make pixels 0|1 and set watershed lines
			for (int i = 0; i < statPixels.length; i++)  
				if (statPixels[i] == HQ_WS_LINE) 
					bbpixOut[i] = (byte)wsVal;
			bbpixOut = null;
			break;
		case DV.TYPE_SHORT_GRAY: // ushort gray
			short[] sbpixOut =  dvLines.getDataBufferShort(0);
			final int swsVal = 65535;
			// make pixels 0| unsigned short max int and set watershed lines
			for (int i = 0; i < statPixels.length; i++)  
				if (statPixels[i] == HQ_WS_LINE) 
					sbpixOut[i] = (short)swsVal;
			sbpixOut = null;
			break;
		case DV.TYPE_INT_GRAY: // int gray
			int[] ibpixOut =  dvLines.getDataBufferInt(0); 
			final int iswsVal = Integer.MAX_VALUE;
			// make pixels 0| int max and set watershed lines
			for (int i = 0; i < statPixels.length; i++)  
				if (statPixels[i] == HQ_WS_LINE) 
					ibpixOut[i] = iswsVal;
			ibpixOut = null;
			break;
		default: 
			throw new IllegalArgumentException("DV type not supported (yet).");
		} 
	}
	
	/**
	 * Get the lines of the watershed, in a 2D image format.
	 * @return This image is of the same size than the last input multiplied by the number of frame. It holds the watershed lines.
	 */
	public BufferedImage Edges()
	{
		// Returns the live field, which the next 2D run refills, so copy it to keep it.
		return imLines;
	}
	
	/**
	 * Get the label/number associated to each basin with respect to the markers or the matrix of markers generated.
	 * @return This image is of the same size than the last input multiplied by the number of frame. It holds the basins.
	 */
	public BufferedImage Basins()
	{
		// Returns the live field, which the next 2D run overwrites.
		return imBasins;
	}
	
	/**
	 * Get the lines of the watershed, in a 3D set of images format.
	 * @return This image has the same variables than the input. It holds the watershed lines.
	 */
	public DV Edges3D()
	{
		// Returns the live field, which the next 3D run refills.
		return dvLines;
	}
	
	/**
	 * Get the label/number associated to each basin with respect to the markers or the matrix of markers generated.
	 * @return This image has the same variables than the input. It holds the basins.
	 */
	public DV Basins3D()
	{
		// Returns the live field, which the next 3D run overwrites.
		return dvBasins;
	}

}
