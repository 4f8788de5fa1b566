package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import mathematics.Maths;

/**
 * Threshold a gray-scale or color image using min and max values given as parameters.
 */
public class BinaryDouble implements ImageThresholder {

    /**
     * Integer bounds per channel, stored as {min0, max0, min1, max1, ...}. The pixel loops read this
     * array, or the double bounds rounded inward when it is null; if both are null, the filter refuses to run.
     */
    private int[] Thresholds = null;
    /**
     * Double bounds are stored and returned by the getters and Clone; the pixel loops use them,
     * rounded inward to integers, when no integer bounds are defined.
     */
    private double[] Thresh = null;

    /** Binary thresholder with void lower and upper values (to be defined). */
    public BinaryDouble() {
    }

    /**
     * Binary thresholder with integer values.
     *
     * @param min	Lower value
     * @param max	Upper value
     */
    public BinaryDouble(int min, int max) {
	setThresholds(min, max);
    }


    /**
     * Binary thresholder with an array of integer values.
     * For a gray-color image, must be of 2 values: {min, max}
     * For a RGB color image, must be of 6 values: {min0, max0, min1, max1, min2, max2}
     *
     * @param Threshold	Array of integer values.
     */
    public BinaryDouble(int[] Threshold) {
	setThresholds(Threshold);
    }


    /**
     * Binary thresholder with an array of double values.
     * For a gray-color image, must be of 2 values: {min, max}
     * For a RGB color image, must be of 6 values: {min0, max0, min1, max1, min2, max2}
     *
     * @param Threshold	Array of double values.
     */
    public BinaryDouble(double[] Threshold) {
	setThresholds(Threshold);
    }

    @Override
    public BufferedImage Filter(final BufferedImage Original, final int ForbiddenValue, final int nbCPU) {
	return Filter(Original, nbCPU);
    }

    @Override
    public BufferedImage Filter(final BufferedImage source, final int nbCPU) {
	// The result is a binary image built from the source, so it passes the TYPE_BYTE_BINARY check
	// in the overload it calls.
	final BufferedImage result = ImageNew.SameBinary(source);
	Filter(source, result, nbCPU);
	return result;
    }

    @Override
    public void Filter(final BufferedImage Original, final BufferedImage Result, final int ForbiddenValue, final int nbCPU) {
	Filter(Original, Result, nbCPU);
    }

    /**
     * Pick up each pixel of the original image with its relative sample(s), and return in the result image
     * 1 if each sample of a pixel is within the range defined by the lower and upper thresholds for each corresponding channel; 0 otherwise.
     *
     * @param Original	Image to be filtered
     * @param Result	Filtered image
     * @param nbCPU	Number of processing units to be used
     */
    @Override
    public void Filter(final BufferedImage Original, final BufferedImage Result, final int nbCPU) {
	// Integer bounds take precedence; otherwise the double bounds are rounded inward to integers.
	final int[] Thresholds = intBounds();
	if (Thresholds == null) {
	    throw new IllegalStateException("Any threshold(s) defined.");
	}
	if (Result.getType() != BufferedImage.TYPE_BYTE_BINARY) {
	    throw new IllegalArgumentException("Result image must be binary.");
	}

	// For the packed int types the band count drives the inner loop, so it reads two threshold
	// entries per band, at t = 2c and 2c+1.
	final int channel = Original.getRaster().getNumBands();
	final int width = Original.getWidth();
	final int height = Original.getHeight();

	WritableRaster wrr = Result.getRaster();

	switch (Original.getType()) {
	case BufferedImage.TYPE_INT_RGB:
	case BufferedImage.TYPE_INT_BGR: {
	    // Each pixel is a single integer
	    if (Thresholds.length < 6) { // ##### TODO improve condition
		throw new Error("Less thresholds than channels are defined.");
	    }
	    // In these packed types each pixel is one int holding all channels, so each band's sample is
	    // read through the raster and compared with its bounds.
	    for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
		    // The result starts at 1 and is ANDed per channel, so a single channel out of range
		    // forces 0.
		    int res = 1;
		    for (int c = 0, t = 0; c < channel; c++, t += 2) {
			int v = Original.getRaster().getSample(x, y, c);
			// Both bounds are inclusive; with bounds {10, 20}, the values 10 and 20 both give 1.
			if ((Thresholds[t] <= v) && (v <= Thresholds[t+1])) {
			    res &= 1;
			}
			else {
			    res &= 0;
			}
		    }
		    wrr.setSample(x, y, 0, res);
		}

	    }
	    break;
	}
	case BufferedImage.TYPE_3BYTE_BGR:
	case BufferedImage.TYPE_4BYTE_ABGR: {
	    // Each pixel is a succession of samples
	    if (Thresholds.length < 6) { //##### TODO improve condition
		throw new Error("Less thresholds than channels are defined.");
	    }
	    // Samples are interleaved per pixel, so pos advances once per band and stays aligned with
	    // (x, y) only if there is no row padding. The bytes of a pixel are (A,) B, G, R: the colour
	    // bytes are bands 2, 1 and 0, checked with the pairs at t = 4, 2 and 0; alpha is not checked.
	    byte[] bbbgr = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData(); // one sample per channel, stored consecutively
	    int pos = 0;  // position in 1D array
	    for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
		    int res = 1;
		    pos += channel - 3; // skips the alpha byte of 4BYTE_ABGR
		    for (int t = 4; t >= 0; t -= 2, pos++) { // pos is the index in bbbgr (1D array)
			// Java bytes are signed, so a stored byte of -1 is read here as 255.
			int v = bbbgr[pos] & 0xff; // conversion of the value in the range [0, 255] (instead of [-128, 127])
			if ((Thresholds[t] <= v) && (v <= Thresholds[t+1])) {
			    res &= 1;
		}
			else {
			    res &= 0;
		    }
		}
		wrr.setSample(x, y, 0, res);
		}
	    }
	    bbbgr = null;
	    break;
	}
	case BufferedImage.TYPE_BYTE_GRAY: {
	    byte[] bb = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
	    // Only the first pair is used; any further pairs are ignored for single-band images.
	    int min = Thresholds[0];
	    int max = Thresholds[1];

	    int pos = 0; // position in 1D array
	    for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++, pos++) { // pos is the index in bb (1D array)
		    int v = bb[pos] & 0xff; // conversion of the value in the range [0, 255] (instead of [-128, 127])
		    if ((min <= v) && (v <= max)) {
			wrr.setSample(x, y, 0, 1);
		    }
		    else {
			wrr.setSample(x, y, 0, 0);
		    }
		}
	    }
	    bb = null;
	    break;
        }
	case BufferedImage.TYPE_USHORT_GRAY: {
	    short[] sb;
	    sb = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData();
	    int min = Thresholds[0];
	    int max = Thresholds[1];

	    int pos = 0; // position in 1D array
	    for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++, pos++) { // pos is the index in sb (1D array)
		    // The mask gives the unsigned 16-bit value, so a stored -1 becomes 65535.
		    int v = sb[pos] & 0xffff; // conversion of the value in the range [0, 65535] (instead of [-32768, 32767])
		    if ((min <= v) && (v <= max)) {
			wrr.setSample(x, y, 0, 1);
		    }
		    else {
			wrr.setSample(x, y, 0, 0);
		    }
		}
	    }
	    sb = null;
	    break;
        }
	// These types, and any other type, are rejected before any sample of the result is written.
	case BufferedImage.TYPE_BYTE_INDEXED:   // ##### TODO
	case BufferedImage.TYPE_USHORT_555_RGB: // ##### TODO
	case BufferedImage.TYPE_USHORT_565_RGB: // ##### TODO
        default:
            throw new IllegalArgumentException("Image type not supported.");
	}
	wrr = null;
    }

    public DV Filter(final DV source, final int nbCPU) {
	throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(final DV source, final DV result, final int nbCPU) {
	throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Parameters(final Object... parameters) {
	switch (parameters.length) {
	case 1:
	    if (parameters[0] instanceof int[]) {
		setThresholds((int[]) parameters[0]);
	    }
	    else if (parameters[0] instanceof double []) {
		setThresholds((double[]) parameters[0]);
	    }
	    else {
		throw new IllegalArgumentException("The parameter is not an array of int or double.");
	    }
	    break;
	case 2:
	    if (parameters[0] instanceof Integer && parameters[1] instanceof Integer) {
		setThresholds((int) parameters[0], (int) parameters[1]);
	    }
	    else if (parameters[0] instanceof Double && parameters[1] instanceof Double) {
		setThresholds((double) parameters[0], (double) parameters[1]);
	    }
	    else {
		throw new IllegalArgumentException("The parameters are not int or double.");
	    }
	    break;
	default:
	    throw new IllegalArgumentException("1 or 2 parameter(s) required.");
	}
    }

    @Override
    public List<Object> Parameters() {
	// The list always holds two entries, int bounds then double bounds, and either may be null.
	List<Object> params = new ArrayList<>(2);
	params.add(Thresholds);
	params.add(Thresh);
	return params;
    }

    @Override
    public int BorderEffectSizeX() {
	return 0;
    }

    @Override
    public int BorderEffectSizeY() {
	return 0;
    }

    @Override
    public int BorderEffectSizeZ() {
	return 0;
    }

    @Override
    public ImageThresholder Clone() {
	BinaryDouble clone = new BinaryDouble();
	if (Thresholds != null) { clone.setThresholds(Thresholds); }
	if (Thresh != null) { clone.setThresholds(Thresh); }
	return clone;
    }
    //-----------------------------------------------------------------------------

    /**
	* Define array of integer lower and upper thresholds for each channel.
	*
	* @param thresholds Array of integer thresholds.
	*/
    public void setThresholds(final int[] thresholds) {
	// Bounds come in min/max pairs, so an odd length is rejected before anything is stored.
	if (Maths.ModuloDyadic(thresholds.length, 2) != 0) {
	    throw new IllegalArgumentException("The array of thresholds has not an even number of values.");
	}
	Thresholds = null;
	// The caller's array is copied, so changing it later does not change the bounds.
	Thresholds = thresholds.clone();
    }

    /**
     * Define single integer lower and upper thresholds.
     *
     * @param min lower threshold.
     * @param max upper threshold.
     */
    public void setThresholds(final int min, final int max) {
	Thresholds = null;
	Thresholds = new int[] {min, max};
    }


    @Override
    public int[] getThresholds() {
	// The internal array itself is returned, so changes made by the caller affect later filtering.
	return Thresholds;
    }

    @Override
    public int getThreshold(final int channel) {
	// The index is into the flat pair array: 0 is min0 and 1 is max0, not one value per channel.
	return Thresholds[channel];
    }

    /**
	* Define array of double lower and upper thresholds for each channel.
	*
	* @param thresholds Array of double thresholds.
	*/
    public void setThresholds(final double[] thresholds) {
	if (Maths.ModuloDyadic(thresholds.length, 2) != 0) {
	    throw new IllegalArgumentException("The array of thresholds has not an even number of values.");
	}
	Thresh = null;
	Thresh = thresholds.clone();
    }

    /**
     * Define single double lower and upper thresholds.
     *
     * @param min lower threshold.
     * @param max upper threshold.
     */
    public void setThresholds(final double min, final double max) {
	Thresh = null;
	Thresh = new double[] {min, max};
    }

    public double[] getThresholdsDouble() {
	return Thresh;
    }

    private int[] intBounds() {
	if (Thresholds != null || Thresh == null) {
	    return Thresholds;
	}
	int[] b = new int[Thresh.length];
	for (int i = 0; i < Thresh.length; i += 2) {
	    b[i] = (int) Math.ceil(Thresh[i]);
	    b[i+1] = (int) Math.floor(Thresh[i+1]);
	}
	return b;
    }

}
