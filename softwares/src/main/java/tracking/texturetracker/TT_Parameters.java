package tracking.texturetracker;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

/**
 * SURF detector settings; out-of-range constructor arguments are clamped rather than rejected.
 */
public class TT_Parameters {

	public static final String programVersion = "ImageJ SURF v2009-12-01";

	public TT_Parameters() {
	}

	/**
	 * Constructor.
	 * 
	 * @param size
	 *            Descriptor size
	 * @param octaves
	 *            Number of octaves (clamped to 3-4)
	 * @param layers
	 *            Number of layers (clamped to 3-4)
	 * @param threshold
	 *            Interest point threshold (higher - less points)
	 * @param initStep
	 *            Initial step size between adjacent interest region pixels
	 * @param stepIncFactor
	 *            Step increase between layers
	 * @param upright
	 *            Upright (non-rotation invariant) SURF
	 * @param displayStatistics
	 *            Unused
	 */
	public TT_Parameters(int size, int octaves, int layers, float threshold,
			int initStep, int stepIncFactor, boolean upright, int lineWidth,
			boolean displayStatistics) {
		this.descSize = size;
		// For example, octaves 6 becomes 4 and 1 becomes 3.
		this.octaves = validate(octaves, 3, 4);
		this.layers = validate(layers, 3, 4);
		// Clamped only here; setThreshold accepts any value, negatives included.
		this.threshold = validate(threshold, 0f, 1f);
		this.initStep = validate(initStep, 1, 6);
		this.stepIncFactor = validate(stepIncFactor, 1, 6);
		this.upright = upright;
		this.lineWidth = validate(lineWidth, 0, 5);
	}

	/**
	 * Copy Constructor
	 */
	public TT_Parameters(TT_Parameters p) {
		this.descSize = p.descSize;
		this.octaves = p.octaves;
		this.layers = p.layers;
		this.threshold = p.threshold;
		this.initStep = p.initStep;
		this.stepIncFactor = p.stepIncFactor;
		this.upright = p.upright;
		this.lineWidth = p.lineWidth;
	}

	/**
	 * Reads the fields in the order Write emits them.
	 */
	public TT_Parameters(Scanner in) {
		descSize = in.nextInt();
		octaves = in.nextInt();
		layers = in.nextInt();
		threshold = Float.valueOf(in.next());
		initStep = in.nextInt();
		stepIncFactor = in.nextInt();
		upright = in.nextBoolean();
		lineWidth = in.nextInt();
	}

	public void Write(DataOutputStream out) throws UnsupportedEncodingException,
			IOException {

		out.write((descSize + "\t" + octaves + "\t" + layers + "\t" + threshold
				+ "\t" + initStep + "\t" + stepIncFactor + "\t" + upright
				+ "\t" + lineWidth + "\n").getBytes("ASCII"));

	}

	/**
	 * Validate the float is within the specified range. Return the closest
	 * value.
	 */
	private float validate(float val, float lowerBound, float upperBound) {
		if (val < lowerBound)
			return lowerBound;
		if (val > upperBound)
			return upperBound;
		return val;
	}

	/**
	 * Validate the int is within the specified range. Return the closest value.
	 */
	private int validate(int val, int lowerBound, int upperBound) {
		if (val < lowerBound)
			return lowerBound;
		if (val > upperBound)
			return upperBound;
		return val;
	}

	/**
	 * Indexed [octave][layer] from 0. Within an octave, sizes grow by 6, 12, 24 and 48. Each
	 * octave starts at the second size of the previous one.
	 */
	private int[][] filterSizes = { { 9, 15, 21, 27 }, { 15, 27, 39, 51 },
			{ 27, 51, 75, 99 }, { 51, 99, 147, 195 } };

	/**
	 * The last filter size of each octave.
	 */
	private int[] maxFilterSizes = { 27, 51, 99, 195 };

	private int octaves = 4; // number of rounds over octaves
	private int layers = 4; // layers determine filter sizes

	public int getOctaves() {
		return octaves;
	}

	public int getLayers() {
		return layers;
	}

	/**
	 * No bounds check: octave and layer must be below 4.
	 */
	public int getFilterSize(int octave, int layer) {
		return filterSizes[octave][layer];
	}

	public int getMaxFilterSize(int octave) {
		return maxFilterSizes[octave];
	}

	private float threshold = 0.005f;

	public float getThreshold() {
		return threshold;
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	private int initStep = 2;

	public int getInitStep() {
		return initStep;
	}

	private int stepIncFactor = 2;

	public int getStepIncFactor() {
		return stepIncFactor;
	}

	private boolean upright = false; // non-rotation invariant, or upright SURF

	public boolean isUpright() {
		return upright;
	}

	/**
	 * Stays -1 until set, which the no-argument constructor never does.
	 */
	private int descSize = -1;

	public int getDescSize() {
		return descSize;
	}

	private int lineWidth = 1;

	public int getLineWidth() {
		return lineWidth;
	}

}
