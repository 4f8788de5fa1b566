package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

/**
 * Computes the defuzzification method based on fuzzyness by (Huang & Wang, 1995) in the range [0, MAX].
 * <br>
 * <b>Reference: </b> Huang L.K. & Wang M.J., "Image Thresholding by Minimizing the Measures of Fuzziness"
 * Pattern Recognition, 1995, 28, 41-51.
 */
public class Huang implements ImageThresholder {

    private Binary binary = new Binary();
    private Histogram histogram = new Histogram();
    private int[] threshold = null;
    /**
     * mu_1[t] is the mean level of the bins from t+1 up to last_bin, filled from the top down.
     */
    private double[] mu_0; // mu_0[t] is the mean grey level of the pixels whose grey level are less than t.
    private double[] mu_1;
    private int ForbiddenValue = -1;

    @Override
    public BufferedImage Filter(final BufferedImage source, final int nbCPU) {
	return Filter(source, ForbiddenValue, nbCPU);
    }

    @Override
    public BufferedImage Filter(final BufferedImage source, final int ForbiddenValue, final int nbCPU) {
	final BufferedImage result = ImageNew.SameBinary(source);
	Filter(source, result, ForbiddenValue, nbCPU);
	return result;
    }

    @Override
    public void Filter(final BufferedImage Original, final BufferedImage Result, final int nbCPU) {
	Filter(Original, Result, ForbiddenValue, nbCPU);
    }

    @Override
    public void Filter(final BufferedImage Original, final BufferedImage Result, final int ForbiddenValue, final int nbCPU) {
	final int channel = Original.getRaster().getNumBands();
	final int MAX;
	switch (Original.getType()) {
	case BufferedImage.TYPE_INT_RGB: case BufferedImage.TYPE_INT_BGR: case BufferedImage.TYPE_3BYTE_BGR: case BufferedImage.TYPE_BYTE_GRAY:
	    // Bin counts are 256 for 8-bit samples and 65536 for 16-bit; these sizes set the length of
	    // mu_0 and mu_1 and the range of the search loops.
	    MAX = 256; break;
	case BufferedImage.TYPE_USHORT_GRAY:
	    MAX = 65536; break;
	default:
	    throw new IllegalArgumentException("Image type not supported.");
	}

	// The mean arrays are reused and reallocated only when the bin count changes.
	if (mu_0 == null || mu_0.length != MAX) {
	    mu_0 = mu_1 = null;
	    mu_0 = new double[MAX];
	    mu_1 = new double[MAX];
	}
	if (threshold == null || threshold.length != channel) {
	    threshold = null;
	    threshold = new int[channel];
	}
	Arrays.fill(threshold, -1);
	this.ForbiddenValue = ForbiddenValue;

	histogram.Fill(Original, ForbiddenValue);

	for (int c = 0; c < channel; c++) {
	    final int[] data = histogram.getValues(c);
	    final int first_bin = histogram.getMinColors()[c];
	    final int last_bin = histogram.getMaxColors()[c];
	    // The fuzziness scale is 1/(last - first). With bins from 10 to 250 that gives 1/240; when
	    // first equals last, this becomes infinite.
	    final double term = 1D / (double)(last_bin - first_bin);

	    // Calculate the mean gray-level for pixels below t
	    Arrays.fill(mu_0, 0D);
	    double sum_pix = 0D, num_pix = 0D;
	    // Running means from first_bin upward. Bins below first_bin keep 0 from the fill.
	    for (int ih = first_bin; ih < MAX; ih++) {
		sum_pix += (double)ih * (double)data[ih];
		num_pix += data[ih];
		// NUM_PIX cannot be zero !
		mu_0[ih] = sum_pix / num_pix;
	    }

	    // Calculate the mean gray-level for pixels above t
	    Arrays.fill(mu_1, 0D);
	    sum_pix = num_pix = 0D;
	    for (int ih = last_bin; ih > 0; ih--) {
		sum_pix += (double)ih * (double)data[ih];
		num_pix += data[ih];
		// NUM_PIX cannot be zero !
		mu_1[ih - 1] = sum_pix / num_pix;
	    }

	    // Determine the threshold that minimizes the fuzzyness
	    threshold[c] = -1;
	    double min_ent = Double.MAX_VALUE;
	    for (int it = 0; it < MAX; it++) {
		// Compute the fuzzyness
		double ent = 0D;
		for (int ih = 0; ih <= it; ih++) { // 0 <= ih <= t
		    if (data[ih] != 0) {
			double mu_x = 1D / (1D + (term * Math.abs((double)ih - mu_0[it])));
			// Memberships close to 0 or 1 add almost nothing and would drive log toward -infinity,
			// so they are skipped.
			if (!((mu_x < 1e-06) || (mu_x > 0.999999))) {
			    // Equation (4) in Ref. 1
			    ent += data[ih] * (-mu_x * Math.log (mu_x) - ((1D - mu_x) * Math.log (1D - mu_x)));
			}
		    }
		}
		for (int ih = it + 1; ih < MAX; ih++) { // t + 1 <= ih < MAX
		    if (data[ih] != 0D) {
			double mu_x = 1D / (1D + (term * Math.abs((double)ih - mu_1[it])));
			if (!((mu_x < 1e-06) || (mu_x > 0.999999))) {
			    ent += data[ih] * (-mu_x * Math.log (mu_x) - ((1D - mu_x) * Math.log (1D - mu_x)));
			}
		    }
		}
		// No need to divide by NUM_ROWS * NUM_COLS * Log(2) in equ (4) since we make no use of the
		// absolute magnitude of term ENT
		if (ent < min_ent) {
		    min_ent = ent;
		    threshold[c] = it;
		}
	    }
	}

	if (channel == 1) {
	    // The +1 offset turns "last level of the lower class" into the threshold passed to binary;
	    // the exact meaning of that value is decided inside binary.
	    binary.setThreshold(threshold[0] + 1);
	}
	else {
	    binary.setThreshold(threshold[0] + 1, threshold[1] + 1, threshold[2] + 1);
	}

	binary.Filter(Original, Result, nbCPU);
    }


    public DV Filter(final DV source, final int nbCPU) {
	throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(final DV source, final DV result, final int nbCPU) {
	throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public int[] getThresholds() {
	return threshold;
    }

    @Override
    public int getThreshold(final int channel) {
	return threshold[channel];
    }

    @Override
    public void Parameters(final Object... parameters) {
    }

    @Override
    public List<Object> Parameters() {
	return new ArrayList<>(1);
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
	return new Huang();
    }
}
