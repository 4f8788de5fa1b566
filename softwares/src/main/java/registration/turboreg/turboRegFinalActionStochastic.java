/*
 * Runs a fixed number of stochastic TurboReg registrations on one image pair and records where
 * each run leaves its landmarks. The constructor fixes the landmark count for the chosen
 * transformation and allocates the result lists. The caller must then set sourceCrop and
 * targetCrop and start the thread obtained from getThread. run derives jitter margins from the
 * source crop; each iteration draws fresh starting landmarks in GenerateNewPoints, passes them to
 * doRegistrationStochastic, shifts them back by the crop origins and stores them under that
 * iteration's index.
 */
package registration.turboreg;

import arrays.ArrayNew;

/**
 * Runs repeated stochastic TurboReg registrations from randomly placed starting landmarks
 * and collects the resulting source and target landmark lists.
* 
* The starting landmarks are produced by GenerateNewPoints.
*
*/

class turboRegFinalActionStochastic implements Runnable
{
        /* Operation. */
    public static final int AUTOMATIC = 1;
    public static final int MANUAL = 2;

        /* Thread. */
    private Thread thread;

        /* Image or mask. */
    private volatile TurboRegImage sourceImg;
    private volatile TurboRegImage targetImg;
    private volatile TurboRegMask sourceMsk;
    private volatile TurboRegMask targetMsk;

    /**
     * Set to AUTOMATIC by the constructor; run fills the result lists only in AUTOMATIC mode,
     * while MANUAL just builds and releases the transform.
     */
    private volatile int operation;
    private volatile int transformation;

    /**
     * One row per landmark, with x in column 0 and y in column 1; both arrays are reused and
     * overwritten on every iteration.
     */
    private final double [][] sourcePoints;
    private final double [][] targetPoints;
    private final int nbIterations;

    /**
     * Jitter range and outward push distance in pixels, each one eighth of the source crop extent,
     * computed by FindMargins at the start of run.
     */
    private int Xmargin;
    private int Ymargin;
    private final int nbCPU;
    private final boolean Aggressive;
        /* Registration results. */
    public double [][][] sourcelist;
    public double [][][] targetlist;
    /**
     * Indices 0 and 1 are the crop origin that is subtracted from and later added back to the
     * landmarks, and indices 2 and 3 are the far corner used for the margins; both arrays must be
     * assigned before run, because FindMargins and the loops read them.
     */
    public int [] sourceCrop = null;
    public int [] targetCrop = null;

/******************************************************************************************************************
 * 
 * 
 * 
 *****************************************************************************************************************/
	public turboRegFinalActionStochastic( TurboRegImage sourceImg,  TurboRegMask sourceMsk,
										  TurboRegImage targetImg,  TurboRegMask targetMsk,
										  int transformation, int nbIterations, boolean Aggressive, int nbCPU)
	{
	        /* Check iteration count */
	    if (nbIterations < 5) {
	        // Fewer than five iterations are rejected before any field is set.
	        throw new IllegalArgumentException("At least5 iterations are required.");
	    }

	        /* Keep parameters. */
	    this.sourceImg = sourceImg;
	    this.sourceMsk = sourceMsk;
	    this.targetImg = targetImg;
	    this.targetMsk = targetMsk;
	    this.transformation = transformation;
	    this.nbIterations = nbIterations;
	    this.Aggressive = Aggressive;
	    this.nbCPU = nbCPU;

	        /* Initialize. */
	    operation = AUTOMATIC;
	    // The thread is created but not started; the caller starts it through getThread.
	    thread = new Thread(this);

	        /* Allocate coordinate lists. */
	    sourcelist = new double [nbIterations][][];
	    targetlist = new double [nbIterations][][];

	    int nb = 0;

	    // Landmark count per transformation: 1 for translation, 2 for scaled rotation, 3 for rigid
	    // body or affine, 4 for bilinear; any other value throws, so no object with unsized point
	    // arrays can exist.
	    switch (transformation)
	    {
	        //////Transformation type -> number of landmarks
	        case TurboRegStochastic.TRANSLATION:
	            nb = 1;

	            break;
	        case TurboRegStochastic.RIGID_BODY:
	        case TurboRegStochastic.AFFINE:
	        	nb = 3;
	            break;
	        case TurboRegStochastic.SCALED_ROTATION:
	        	nb = 2;
	            break;
	        case TurboRegStochastic.BILINEAR:
	        	nb = 4;
	            break;
	        default:
	            throw new UnsupportedOperationException("Transformation not supported (yet).");
	    }

	    sourcePoints = new double [nb][2];
	    targetPoints = new double [nb][2];
		
	}

/******************************************************************************************************************
 * 
 * 
 * 
 *****************************************************************************************************************/
	@Override
	public void run()
	{
		// Must run first, since every coordinate in GenerateNewPoints depends on Xmargin and
		// Ymargin.
		FindMargins();
			// operations
		switch (operation)
		{
			case AUTOMATIC:
			case MANUAL:
			{   // ** transform 
				// A single transform object serves all iterations and is released by Kill once the
				// loop ends.
				TurboRegTransform tt = new TurboRegTransform(sourceImg, sourceMsk, targetImg, targetMsk,
							                                 transformation, false, nbCPU);
                                                                 
				if (operation == AUTOMATIC) 
				{			
					for (int i=0; i<nbIterations; i++)
					{
						// Positions are laid out on the target image's full width and height, not
						// on the crop size.
						GenerateNewPoints(targetImg.getWidth(), targetImg.getHeight());
						tt.doRegistrationStochastic(sourcePoints, targetPoints);
	
						// Reverses the crop subtraction done at the end of GenerateNewPoints, so
						// the stored landmarks are in uncropped image coordinates.
						for (int j=0; j<sourcePoints.length; j++) {
							sourcePoints[j][0] += sourceCrop[0];
							sourcePoints[j][1] += sourceCrop[1];
							targetPoints[j][0] += targetCrop[0];
							targetPoints[j][1] += targetCrop[1];
						}
						// The lists receive ArrayNew.Clone results, because the next iteration
						// overwrites sourcePoints and targetPoints.
						sourcelist[i] = ArrayNew.Clone(sourcePoints);
						targetlist[i] = ArrayNew.Clone(targetPoints);
					}//end: for ( i<nbIterations
				}//end: if (AUTOMATIC
			    tt.Kill();
				break;
			}//end:  case AUTOMATIC: case MANUAL:

		    default:
		    {
		        throw new IllegalArgumentException("Operation not supported (yet).");
		    }
		}//end: switch (operation)
	 }//end: void run(end)

	
/******************************************************************************************************************
 * Finds a smaller region margins
 * 
 *
 *****************************************************************************************************************/

	private void FindMargins()
	{
	    // For a source crop spanning x from 100 to 500, the width is 400, and 400 >> 3 gives
	    // Xmargin = 50.
	    Xmargin = ((sourceCrop[2]-sourceCrop[0]) >> 3);  // 1/8 of the width
	    Ymargin = ((sourceCrop[3]-sourceCrop[1]) >> 3);  // 1/8 of the height
	}

/******************************************************************************************************************
 * 
 * Generates random starting landmarks around the quarter (or centre) positions of the image, jittered by
 * the margins (and pushed outward by one margin when Aggressive), then shifts them by the crop offsets.
 * 
 *****************************************************************************************************************/
	private void GenerateNewPoints(int width, int height) 
	{
		// Every landmark sits at a quarter, half or three-quarter position of the image, jittered
		// by Random, and source and target start equal. With Aggressive set, any coordinate at a
		// quarter or three-quarter position is pushed one margin further from the centre; half
		// positions get no push.
		switch (transformation)
		{	
			//////Transformation type
			case TurboRegStochastic.TRANSLATION:    // 1 point
				// One landmark near the centre, which has no outward direction for Aggressive.
				sourcePoints[0][0]=targetPoints[0][0] = (width >> 1) + Random(Xmargin);			//Centre
				sourcePoints[0][1]=targetPoints[0][1] = (height >> 1) + Random(Ymargin);
				break;

			case TurboRegStochastic.SCALED_ROTATION:    // 2 points
				// Two landmarks on the mid-height line, at a quarter and three quarters of the width.
				sourcePoints[0][0]=targetPoints[0][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);			//Left
				sourcePoints[0][1]=targetPoints[0][1] = (height >> 1) + Random(Ymargin);
				sourcePoints[1][0]=targetPoints[1][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin);		//Right
				sourcePoints[1][1]=targetPoints[1][1] = (height >> 1) + Random(Ymargin);
				break;

			case TurboRegStochastic.RIGID_BODY:    // 3 points
			case TurboRegStochastic.AFFINE:    // 3 points
				// Math.random() lies in [0, 1), so this picks one of the eight three-point layouts
				// below with equal chance.
				switch ((int)(Math.random()*8))
				{
					case 0:
						sourcePoints[0][0]=targetPoints[0][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);			//Top left
						sourcePoints[0][1]=targetPoints[0][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						sourcePoints[1][0]=targetPoints[1][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);			//Bottom left
						sourcePoints[1][1]=targetPoints[1][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);	
						sourcePoints[2][0]=targetPoints[2][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin);		//Top Right
						sourcePoints[2][1]=targetPoints[2][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						break;
					case 1:			
						sourcePoints[0][0]=targetPoints[0][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);		//Top left
						sourcePoints[0][1]=targetPoints[0][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						sourcePoints[1][0]=targetPoints[1][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);		//Bottom left
						sourcePoints[1][1]=targetPoints[1][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);
						sourcePoints[2][0]=targetPoints[2][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin);		//Right
						sourcePoints[2][1]=targetPoints[2][1] = +(height >> 1) + Random(Ymargin);
						break;
					case 2:
						sourcePoints[0][0]=targetPoints[0][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin); 	//Top left
						sourcePoints[0][1]=targetPoints[0][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						sourcePoints[1][0]=targetPoints[1][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin); 	//Bottom left
						sourcePoints[1][1]=targetPoints[1][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);
						sourcePoints[2][0]=targetPoints[2][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin);	//Bottom right
						sourcePoints[2][1]=targetPoints[2][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);
						break;
					case 3:
						sourcePoints[0][0]=targetPoints[0][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin); 	//Top right
						sourcePoints[0][1]=targetPoints[0][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						sourcePoints[1][0]=targetPoints[1][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin); 	//Bottom right
						sourcePoints[1][1]=targetPoints[1][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);	
 						sourcePoints[2][0]=targetPoints[2][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);	//Top left
						sourcePoints[2][1]=targetPoints[2][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						break;
					case 4:
						sourcePoints[0][0]=targetPoints[0][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin); 	//Top right
						sourcePoints[0][1]=targetPoints[0][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						sourcePoints[1][0]=targetPoints[1][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin); 	//Bottom right
						sourcePoints[1][1]=targetPoints[1][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);	
						sourcePoints[2][0]=targetPoints[2][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);  //Left
						sourcePoints[2][1]=targetPoints[2][1] = (height >> 1) + Random(Ymargin);
						break;
					case 5:
						sourcePoints[0][0]=targetPoints[0][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin); 	//Top right
						sourcePoints[0][1]=targetPoints[0][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						sourcePoints[1][0]=targetPoints[1][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin); 	//Bottom right
						sourcePoints[1][1]=targetPoints[1][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);	
						sourcePoints[2][0]=targetPoints[2][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin); 	//Bottom left
						sourcePoints[2][1]=targetPoints[2][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);
						break;
					case 6:
						sourcePoints[0][0]=targetPoints[0][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);		//Top left
						sourcePoints[0][1]=targetPoints[0][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						sourcePoints[1][0]=targetPoints[1][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin); 	//Top right
						sourcePoints[1][1]=targetPoints[1][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						sourcePoints[2][0]=targetPoints[2][0] = +(width >> 1) + Random(Xmargin);							//Middle
						sourcePoints[2][1]=targetPoints[2][1] = (Aggressive?Ymargin:0) + (3*height >> 2)+ Random(Ymargin); 
						break;
					case 7:
						sourcePoints[0][0]=targetPoints[0][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);       //Bottom left
						sourcePoints[0][1]=targetPoints[0][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);
						sourcePoints[1][0]=targetPoints[1][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin);	//Bottom right
						sourcePoints[1][1]=targetPoints[1][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);
						sourcePoints[2][0]=targetPoints[2][0] = +(width >> 1) + Random(Xmargin);							// Middle
						sourcePoints[2][1]=targetPoints[2][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
						break;
					default:
						// Cannot be reached, because the selector is always between 0 and 7.
						throw new IllegalStateException("Should not occur.");
				}//End: Switch
			break;

			case TurboRegStochastic.BILINEAR:   // 4 points
			    // Uses all four quarter corners in the order bottom-left, bottom-right, top-right,
			    // top-left.
			    sourcePoints[0][0]=targetPoints[0][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);  //bottom Left
			    sourcePoints[0][1]=targetPoints[0][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);
			    sourcePoints[1][0]=targetPoints[1][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin);		// .Bottom Right
			    sourcePoints[1][1]=targetPoints[1][1] = (Aggressive?Ymargin:0) + (3*height >> 2) + Random(Ymargin);
			    sourcePoints[2][0]=targetPoints[2][0] = (Aggressive?Xmargin:0) + (3*width >> 2) + Random(Xmargin);		// .Top Right
			    sourcePoints[2][1]=targetPoints[2][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
			    sourcePoints[3][0]=targetPoints[3][0] = (Aggressive?-Xmargin:0) + (width >> 2) + Random(Xmargin);			// .top Left
			    sourcePoints[3][1]=targetPoints[3][1] = (Aggressive?-Ymargin:0) + (height >> 2) + Random(Ymargin);
			    break;
	 
			default:
				// Cannot be reached for a constructed object, because the constructor already
				// rejects every other transformation value.
				throw new IllegalStateException("Operations not supported (yet).");
		   	   }// end switch(end)
		
		// Converts the positions into crop-relative coordinates; for example, x = 120 with
		// sourceCrop[0] = 100 becomes 20. When the two crops differ, source and target landmarks
		// differ from this point on.
		for(int i = 0; i < sourcePoints.length; ++i) 
		{
		    sourcePoints[i][0]        -= sourceCrop[0];
		    sourcePoints[i][1]        -= sourceCrop[1];
		    targetPoints[i][0] -= targetCrop[0];
		    targetPoints[i][1] -= targetCrop[1];
		}
	}//end: void GenerateNewPoints()

	
/******************************************************************************************************************
 * 
 * Returns a random integer between -margin and margin, negative with 50% probability
 * 
 *****************************************************************************************************************/
	private int Random (int margin) 
	{	
		// The sign and the magnitude come from two separate draws, and the cast truncates toward
		// zero. With margin 8 and a draw of 0.9, the result is ±7; a margin of 0 always yields 0.
		return (int)((Math.random()<0.5?-1.0:1.0) * Math.random() * margin);
	}//end: int Random
      
	
/******************************************************************************************************************
 * 
 * Get Thread.
 * 
 *****************************************************************************************************************/
	public Thread getThread ()
	{
	    // Returns the thread built in the constructor, which runs this object's run method when
	    // started.
	    return thread;
	}//end: Thread getThread 


}//end: Class
