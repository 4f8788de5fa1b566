package morphology;

import arrays.ArrayNew;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.fastMorphology.CloseSegmentDiagonal135;
import morphology.fastMorphology.CloseSegmentDiagonal45;
import morphology.fastMorphology.CloseSegmentX;
import morphology.fastMorphology.CloseSegmentY;
import morphology.fastMorphology.CloseSegmentZ;

import utils.memory.Allocator;

/** class for flat morphological closing. */
public class Close implements MorphoFilter {

	private Allocator allocator =  Allocator.Instance();
    private Dilate dilate = new Dilate();
    private Erode erode = new Erode();

    private CloseSegmentX closex = new CloseSegmentX();
	private CloseSegmentY closey = new CloseSegmentY();
	private CloseSegmentZ closez = new CloseSegmentZ();
	
	private CloseSegmentDiagonal45 close45 = new CloseSegmentDiagonal45();
	private CloseSegmentDiagonal135 close135 = new CloseSegmentDiagonal135();
    
	private DV tmpdv = null;

	/** structuring element 2D */
	private StructuringElement SE = null;
	
	/** structuring element 3D */
	private StructuringElement3D SE3 = null;

    /**
     * Constructor of close 
     */
	public Close(){
	}

	@Override
	public synchronized void Kill() {
		// Releases the resources of every helper filter and of the cached 3D buffer. It is
		// synchronized so that it does not run at the same time as another synchronized call on
		// this instance.
		dilate.Kill();
		erode.Kill();
		closex.Kill();
		closey.Kill();
		closez.Kill();
		close45.Kill();
		close135.Kill();
		if (tmpdv!=null) tmpdv.Kill(); 
	}
	
	/**
	 * Constructor with known structuring element 
	 * @param se 2D structuring element 
	 */
	public Close(StructuringElement se){
		setStructuringElement(se);
	}

	// 2D Behavior 
	
	/** Allocation of memory for the result - Filtering a 2D image with a given structuring element
     * @param source image to filter
     * @param se structuring element to use
     * @param nbCPU maximum number of CPU allowed
     * @return    result image
     */
    public BufferedImage Filter (BufferedImage source,
            					 StructuringElement se,
            					 int nbCPU){
    	setStructuringElement(se);
    	return Filter(source,nbCPU);
    }

    /** 2D filtering of a BufferedImage with a given structuring element
     * @param source BufferedImage to filter
     * @param se structuring element to use
     * @param result result BufferedImage
     * @param nbCPU maximum number of CPU allowed
     */
    public void Filter (BufferedImage source,
						StructuringElement se,
						BufferedImage result,
						int nbCPU){
    	setStructuringElement(se);
    	Filter(source,result,nbCPU);
    }
   
    /** 2D filtering of a BufferedImage
     * The result image is built
     * @param source BufferedImage to filter
     * @param nbCPU maximum number of CPU allowed
     * @return    result image
     */
    @Override
	public BufferedImage Filter (BufferedImage source,
            					 int nbCPU){
        // The result is allocated to match the source and then filled by the in-place overload.
        BufferedImage result = ImageNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }
    
    /**
     * Filtering of a 2D BufferedImage with the current structuring element.
     * Fast segment closings are used when the structuring element allows it,
     * otherwise a dilation followed by an erosion is applied.
     * @param source BufferedImage to filter
     * @param result result image
     * @param nbCPU maximum number of CPU allowed
     */
    @Override
	public void Filter (BufferedImage source,
            			BufferedImage result,
            			int nbCPU){
    	
    	// Fast segment closings run only when the element allows it and the image type is not
    	// TYPE_CUSTOM; a custom type always takes the generic dilate-then-erode path below. The
    	// type codes -6, -5, -4 and -3 select the Y, X, 45 degree and 135 degree segment closings.
    	// Any other code falls through to the generic path.
    	if (SE.useFastestAlgorithmOC() && (source.getType()!=BufferedImage.TYPE_CUSTOM)){
        	switch (SE.getType()){
        		// Each fast path returns directly, so the generic path never also writes into
        		// result.
        		case StructuringElement.VERTICAL: closey.Filter(source, SE.getSize(), result, nbCPU);
        			return;
        		case StructuringElement.HORIZONTAL: closex.Filter(source, SE.getSize(), result, nbCPU);
        			return;
        		case StructuringElement.DIAGONAL45:
        			close45.Filter(source, SE.getSize(), result, nbCPU);
        			return;
        		case StructuringElement.DIAGONAL135:
        			close135.Filter(source, SE.getSize(), result, nbCPU);
        			return;
        	}
    	}
    	
	    // Closing is dilation followed by erosion, and the order matters: swapping the two steps
	    // gives an opening instead. The intermediate image must be separate from both source and
	    // result, because erosion reads the whole dilated image.
	    BufferedImage tmp = ImageNew.Same(source);
	    dilate.Filter(source, tmp, nbCPU);
	    erode.Filter(tmp, result, nbCPU);
	    // The temporary image goes back to the allocator once erosion has finished. Nothing may
	    // keep a reference to it after this point.
	    tmp = allocator.Release(tmp);

    }
    
    // 3D Behavior 
    
    /**
     * 3D filtering a DV with the current structuring element.
     * The result image is built
     * @param source DV to filter
     * @param nbCPU  maximum number of CPU allowed
     * @return  result image
     */
    public DV Filter (DV source,
    				int nbCPU){
    	// The result volume matches the source's dimensions and type.
    	DV result = DvNew.Same(source);
    	Filter(source,result,nbCPU);
    	return result;
    }
    
    /**
     * 3D filtering a DV with the current structuring element.
     * @param source DV to filter
     * @param result result 3D image
     * @param nbCPU maximum number of CPU allowed
     */
    @Override
	public void Filter (DV source,
						DV result,
						int nbCPU){
    	// A 3D element must have been set first, through the constructor path, Parameters or
    	// setStructuringElement3D. A 2D element alone is not enough here.
    	if (SE3==null){
    		throw new IllegalStateException("Any 3D structuring element defined.");
    	} 
    	Filter(source,SE3,result,nbCPU);
    }
    
    /**
     * 3D filtering of a DV.
     * The result image is built
     * @param source DV to filter
     * @param nbCPU maximum number of CPU allowed
     * @param se 3D structuring element to use
     * @return result 3D image
     */
    public DV Filter(DV source, StructuringElement3D se, int nbCPU){
    	DV result = DvNew.Same(source);
    	Filter(source,se,result,nbCPU);
    	return result; 
    }
    
    /**
     * 3D filtering a DV.
     * 
     * @param source DV to filter
     * @param nbCPU maximum number of CPU allowed
     * @param se 3D structuring element to use
     * @param result result 3D image
     */
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU){
    	// The 3D element is stored before filtering, so it also becomes the current element for
    	// later calls that pass no element.
    	setStructuringElement3D(se);

    	if (se.useFastestAlgorithmOC()){
        	switch (se.getType()){
        		// The 3D type codes differ from the 2D ones: here -4 is the Y segment, -3 the X
        		// segment and -5 the Z segment. The 2D meanings of -4 and -3 (the diagonals) do
        		// not carry over. Any other code falls through to the dilate-then-erode path.
        		case StructuringElement3D.SEGMENTY: closey.Filter(source, se.getSize(), result, nbCPU);;
        			return;
        		case StructuringElement3D.SEGMENTX: closex.Filter(source, se.getSize(), result, nbCPU);
        		return;
        		case StructuringElement3D.SEGMENTZ: closez.Filter(source, se.getSize(), result, nbCPU);
    			return;
        	}
    	}

    	// The intermediate volume is kept between calls and rebuilt only when the source differs
    	// in dimensions or type. Repeated filtering of same-shaped volumes therefore reuses one
    	// buffer. This shared buffer is also why two 3D calls on the same instance must not
    	// overlap.
    	if ((tmpdv==null) || (!DvTools.areDimensionsAndTypeEqual(tmpdv,source))){
    		tmpdv = null;
    		tmpdv = DvNew.Same(source);
    	}
    	dilate.Filter(source, tmpdv, nbCPU);
    	erode.Filter(tmpdv, result, nbCPU);
    }
    
    /** get the 3D structuring element used */
    public StructuringElement3D getStructuringElement3D(){
    	return SE3;
    }
    
    /** set a 3D structuring element  */
    public void setStructuringElement3D(StructuringElement3D  se){
    	// The element is kept in step with the dilation and the erosion, in the same way as for
    	// the 2D element.
    	SE3 = se;
    	dilate.setStructuringElement3D(se);
    	erode.setStructuringElement3D(se);
    }
    
 // Square byte array

    /**
     * Allocation of memory for the result. Filtering of a byte[] square array with a given structuring element
     * @param source byte[] to filter
     * @param SE StructuringElement to use
     * @param nbCPU maximum number of CPU allowed
     * @return    result byte[]
     */
    public byte[] Filter (byte[] source,
    				  	  StructuringElement SE,
    				  	  int nbCPU){
        setStructuringElement(SE);
        return Filter(source,nbCPU);
    }

	/**
     * Allocation of memory for the result. Filtering of a byte[] square array with the current structuring element
     * @param source byte[] to filter
     * @param nbCPU maximum number of CPU allowed
     * @return    result byte[]
     */
    public byte[] Filter (byte[] source,
    				  	  int nbCPU){
        byte[] result = ArrayNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }

	/**
     * Filter a byte[] square array with a given structuring element
     * @param source byte[] to filter
     * @param SE StructuringElement to use
     * @param result result byte[]
     * @param nbCPU maximum number of CPU allowed
     */
    public void Filter (byte[] source,
    				 	StructuringElement SE,
    				 	byte[] result,
    				 	int nbCPU){
    	setStructuringElement(SE);
    	Filter(source,result,nbCPU);
    }

  /**
     * Filtering of a byte[] image with the current structuring element
     * @param source byte[] to filter
     * @param result result byte[]
     * @param nbCPU maximum number of CPU allowed
     */
    public void Filter (byte[] source,
								  byte[] result,
								  int nbCPU){ 

		// The same dilate-then-erode order is used for flat arrays. Array overloads always take
		// the generic path and never use the segment closings.
		byte[] btmp = ArrayNew.Same(source); 
		dilate.Filter(source, btmp, nbCPU);
		erode.Filter(btmp, result, nbCPU);
		btmp = allocator.Release(btmp); 

    }

    // Square short array

    /**
     * Allocation of memory for the result. Filtering of a short[] square array with a given structuring element
     * @param source short[] to filter
     * @param SE StructuringElement to use
     * @param nbCPU maximum number of CPU allowed
     * @return    result short[]
     */
    public short[] Filter (short[] source,
    				  	  StructuringElement SE,
    				  	  int nbCPU){
        setStructuringElement(SE);
        return Filter(source,nbCPU);
    }

	/**
     * Allocation of memory for the result. Filtering of a short[] square array with the current structuring element
     * @param source short[] to filter
     * @param nbCPU maximum number of CPU allowed
     * @return    result short[]
     */
    public short[] Filter (short[] source,
    				  	  int nbCPU){
        short[] result = ArrayNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }

	/**
     * Filter a short[] square array with a given structuring element
     * @param source short[] to filter
     * @param SE StructuringElement to use
     * @param result result short[]
     * @param nbCPU maximum number of CPU allowed
     */
    public void Filter (short[] source,
    				 	StructuringElement SE,
    				 	short[] result,
    				 	int nbCPU){
    	setStructuringElement(SE);
    	Filter(source,result,nbCPU);
    }

  /**
     * Filtering of a short[] image with the current structuring element
     * @param source short[] to filter
     * @param result result short[]
     * @param nbCPU maximum number of CPU allowed
     */
    public void Filter (short[] source,
								  short[] result,
								  int nbCPU){ 

		short[] stmp = ArrayNew.Same(source); 
		dilate.Filter(source, stmp, nbCPU);
		erode.Filter(stmp, result, nbCPU);
		stmp = allocator.Release(stmp); 

    }

       // Square int array

    /**
     * Allocation of memory for the result. Filtering of a int[] square array with a given structuring element
     * @param source int[] to filter
     * @param SE StructuringElement to use
     * @param nbCPU maximum number of CPU allowed
     * @return    result int[]
     */
    public int[] Filter (int[] source,
    				  	  StructuringElement SE,
    				  	  int nbCPU){
        setStructuringElement(SE);
        return Filter(source,nbCPU);
    }

	/**
     * Allocation of memory for the result. Filtering of a int[] square array with the current structuring element
     * @param source int[] to filter
     * @param nbCPU maximum number of CPU allowed
     * @return    result int[]
     */
    public int[] Filter (int[] source,
    				  	  int nbCPU){
        int[] result = ArrayNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }

	/**
     * Filter a int[] square array with a given structuring element
     * @param source int[] to filter
     * @param SE StructuringElement to use
     * @param result result int[]
     * @param nbCPU maximum number of CPU allowed
     */
    public void Filter (int[] source,
    					StructuringElement SE,
    					int[] result,
    					int nbCPU){
    	setStructuringElement(SE);
    	Filter(source,result,nbCPU);
    }

  /**
     * Filtering of a int[] image with the current structuring element
     * @param source int[] to filter
     * @param result result int[]
     * @param nbCPU maximum number of CPU allowed
     */
    public void Filter (int[] source,
    					int[] result,
    					int nbCPU){ 

		int[] itmp = ArrayNew.Same(source); 
		dilate.Filter(source, itmp, nbCPU);
		erode.Filter(itmp, result, nbCPU);
		itmp = allocator.Release(itmp); 

    }

            // Square double array

    /**
     * Allocation of memory for the result. Filtering of a double[] square array with a given structuring element
     * @param source double[] to filter
     * @param SE StructuringElement to use
     * @param nbCPU maximum number of CPU allowed
     * @return    result double[]
     */
    public double[] Filter (double[] source,
    				  	  StructuringElement SE,
    				  	  int nbCPU){
        setStructuringElement(SE);
        return Filter(source,nbCPU);
    }

	/**
     * Allocation of memory for the result. Filtering of a double[] square array with the current structuring element
     * @param source double[] to filter
     * @param nbCPU maximum number of CPU allowed
     * @return    result double[]
     */
    public double[] Filter(double[] source,
    				  	  int nbCPU){
        double[] result = ArrayNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }

	/**
     * Filter a double[] square array with a given structuring element
     * @param source double[] to filter
     * @param SE StructuringElement to use
     * @param result result double[]
     * @param nbCPU maximum number of CPU allowed
     */
    public void Filter (double[] source,
    				    StructuringElement SE,
    				    double[] result,
    				    int nbCPU){
   		setStructuringElement(SE);
    	Filter(source,result,nbCPU);
    }

  /**
     * Filtering of a double[] image with the current structuring element
     * @param source double[] to filter
     * @param result result double[]
     * @param nbCPU maximum number of CPU allowed
     */
    public void Filter (double[] source,
    					double[] result,
    					int nbCPU){ 

		double[] dtmp = ArrayNew.Same(source); 
		dilate.Filter(source, dtmp, nbCPU);
		erode.Filter(dtmp, result, nbCPU);
		dtmp = allocator.Release(dtmp); 

    }

    
    /** get the structuring element used 
     * @see morphology.StructuringElement
     */   
    @Override
	public StructuringElement getStructuringElement(){
       return SE;
    }

    /** set the structuring element  
     * @param se structuring element used
     * @see morphology.StructuringElement
     */    
    @Override
	public void setStructuringElement(StructuringElement se){
    	// The element is passed on to both the dilation and the erosion, so that both steps use
    	// the same element. Setting only the field SE would leave the two steps out of sync with
    	// it.
    	SE = se;
    	dilate.setStructuringElement(se);
    	erode.setStructuringElement(se);
    }
    
    @Override
	public void Parameters ( Object... parameters) {
    	// Exactly one argument is accepted. A 2D element is tested first and a 3D element second;
    	// anything else is rejected.
    	if (parameters.length!=1){
    		throw new IllegalArgumentException("Exactly 1 parameter required.");
    	}
    	if (parameters[0] instanceof StructuringElement){
    		setStructuringElement( (StructuringElement) (parameters[0]));
    	}
    	else if (parameters[0] instanceof StructuringElement3D){
    		setStructuringElement3D( (StructuringElement3D) (parameters[0]));
    	}
    	else throw new IllegalArgumentException("Structuring element required.");
    			
    }
    
    @Override
	public List<Object> Parameters() {
    	// Parameters and border sizes are read from the dilation, which holds the same elements as
    	// the erosion.
    	return dilate.Parameters();
    }
    
    @Override
	public int BorderEffectSizeX() {
    	// The reported border effect is the dilation's alone. It is not the sum of the dilation
    	// and the erosion.
    	return dilate.BorderEffectSizeX();
    }
    
    @Override
	public int  BorderEffectSizeY() {
    	return dilate.BorderEffectSizeY();
    }
    
    @Override
	public int  BorderEffectSizeZ() {
    	return dilate.BorderEffectSizeZ();
    }
    
    @Override
	public MorphoFilter Clone(){
    	Close clone = new Close();
       	// The clone receives copies of the elements taken from the dilation, so changing the
       	// clone's elements leaves this instance untouched. Fast-path helpers and the cached 3D
       	// buffer are not carried over.
       	if (dilate.getStructuringElement()!=null) clone.setStructuringElement(dilate.getStructuringElement().Clone());
       	if (dilate.getStructuringElement3D()!=null) clone.setStructuringElement3D(dilate.getStructuringElement3D().Clone()); 
    	return clone;
    }
}
