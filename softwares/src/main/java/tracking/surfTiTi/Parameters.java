package tracking.surfTiTi;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

/**
 * Set of parameters used to configure the SURF feature detection
 * and description.
 */
public class Parameters {

	public static final String programVersion = "SURF TiTi v2013-02-15";

	public Parameters(){
	}
	public Parameters(int descsize, int octaves, int layers, float threshold, int initStep, int stepIncFactor, boolean upright, boolean addCoordinates, int lineWidth) {
		// The multiple-of-4 check applies to the value as given, before it is clamped to 4..64.
		if (descsize %4 != 0 ) throw new IllegalArgumentException("descsize is not a multiple of 4.");
		/**
		 * @param descsize Size of the Descriptor
		 * @param octaves Number of octaves
		 * @param layers Number of scales by octave
		 * @param threshold Blob response
		 * @param initStep initial step to get points
		 * @param stepIncFactor Factor to increment octave step
		 * @param upright true compute only u-SURF
		 * @param addCoordinates add the coordinate of the center of blobs to descriptor
		 * @param lineWidth 
		 */

		this.descSize = validate(descsize,4,64);
		// Out-of-range values are clamped silently, e.g. octaves 5 becomes 4. Octaves and layers
		// stay within 3..4 so that 0-based indices below them fit the 4x4 filterSizes table.
		this.octaves = validate(octaves,3,4);					
		this.layers = validate(layers,3,4);			
		this.threshold = validate(threshold,0f,1f);
		this.initStep = validate(initStep,1,6);
		this.stepIncFactor = validate(stepIncFactor,1,6);
		this.upright = upright;					
		this.addCoordinates = addCoordinates;
		if (addCoordinates){
			// Two extra floats hold the coordinates. Write and toString subtract them again, so
			// text read back through the Scanner constructor gives the same descSize.
			this.descSize += 2;
		}
		this.lineWidth = validate(lineWidth, 0, 5);
	}

	public Parameters(Parameters p){
		this(p.descSize - (p.addCoordinates ? 2 : 0),p.octaves, p.layers, p.threshold, p.initStep, p.stepIncFactor, p.upright, p.addCoordinates, p.lineWidth);
	}
	public Parameters(Scanner in){
		// Tokens are read in the order Write emits them. Float.valueOf expects a dot as decimal
		// separator, unlike the locale-dependent nextFloat.
		this(in.nextInt(), in.nextInt(), in.nextInt(), Float.valueOf(in.next()), in.nextInt(), in.nextInt(), in.nextBoolean(), in.nextBoolean(), in.nextInt()); 
	}

	public void Write(DataOutputStream out) throws UnsupportedEncodingException, IOException {
		out.write(((descSize - (addCoordinates? 2 : 0)) +"\t"+octaves+"\t"+
				layers+"\t"+
				threshold+"\t"+
				initStep+"\t"+
				stepIncFactor+"\t"+
				upright+"\t"+
				addCoordinates+"\t"+
				lineWidth+"\n").getBytes("ASCII"));
	}


	@Override
	public String toString (){
		/**
		 * return the parameters is a formatted String
		 */
		return (descSize - (addCoordinates? 2 : 0)) +"\t"+octaves+"\t"+
		layers+"\t"+
		threshold+"\t"+
		initStep+"\t"+
		stepIncFactor+"\t"+
		upright+"\t"+
		addCoordinates+"\t"+
		lineWidth+"\n";

	}

	private float validate(float val, float lowerBound, float upperBound){
		if ( val < lowerBound){
			return lowerBound;
		}
		else if ( val > upperBound){
			return upperBound;
		} 
		else{
			return val;
		}
	}
	private int validate(int val, int lowerBound, int upperBound){
		if ( val < lowerBound){
			return lowerBound;
		}
		else if ( val > upperBound){
			return upperBound;
		} 
		else{
			return val;
		}
	}

	/**
	 * Within octave 0 the sizes grow by 6, and each later octave doubles the step (12, 24, 48).
	 * maxFilterSizes holds each octave's last layer.
	 */
	private int[][] filterSizes =  {{9,15,21,27},{15,27,39,51},{27,51,75,99},{51,99,147,195}};
	private int[] maxFilterSizes =  {27,51,99,195};
	private int octaves  = 4;
	private int layers =4;
	public int getOctaves(){
		return octaves;
	}
	public int getLayers(){
		return layers;
	}
	public int getFilterSize(int octave, int layer){
		return filterSizes[octave][layer];
	}
	public int getMaxFilterSize(int octave){
		return maxFilterSizes[octave];     
	}


	private float threshold = 0.005f;
	public float getThreshold(){
		return threshold;
	}
	/**
	 * Stores the value as given, without the 0..1 clamp the constructor applies.
	 */
	public void setThreshold(float threshold){
		this.threshold = threshold;
	}

	private int initStep = 2;
	public int getInitStep(){
		return initStep ; 
	}

	private int stepIncFactor = 2;
	public int getStepIncFactor(){
		return stepIncFactor ;
	}

	private boolean upright= false;	
	public boolean isUpright() {
		return upright; 
	}
	private boolean addCoordinates= false;	
	public boolean addCoordinates() {
		return addCoordinates; 
	}

	// Number of floats in descriptor
	private int descSize  = -1;
	public  int getDescSize()  {
		return descSize; 
	}

	public int lineWidth = 1;
	public int getLineWidth(){
		return lineWidth;
	}

}
