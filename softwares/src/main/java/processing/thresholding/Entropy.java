/*
 * Thresholds each channel of an image by maximum entropy, then binarizes it. Filter first fills
 * one histogram for all channels, skipping pixels that match ForbiddenValue. It then runs
 * ComputeThreshold on each channel's bins and passes the resulting bins to a Binary filter, which
 * writes the Result image. The threshold array and the last ForbiddenValue are kept between calls,
 * so the overloads without a ForbiddenValue reuse the most recent one.
 */
package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

/**
 * Computes the entropy-based threshold (Pun, 1980) in the range [0, 255] (black, white).
 * Pun T., "A new method for grey-level picture thresholding using the entropy of the histogram."
 * Signal Processing, 1980, 2, 223–237
 */
public class Entropy implements ImageThresholder {

    protected Histogram histo = new Histogram();
    protected Binary binary = new Binary();
    private int[] threshold = null;
    /**
     * Starts at -1 and is overwritten by every four-argument Filter call, so later shorter calls
     * inherit it.
     */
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

	// The array is reallocated only when the band count changes. It is then reset to -1 so that no
	// threshold from an earlier image survives.
	if (threshold == null || threshold.length != channel) {
	    threshold = null;
	    threshold = new int[channel];
	}
	Arrays.fill(threshold, -1);
	this.ForbiddenValue = ForbiddenValue;

	histo.Fill(Original, ForbiddenValue);
	for (int c = 0; c < channel; c++) {
	    threshold[c] = ComputeThreshold(histo.getValues(c));
	}

	// A single-band image gets one threshold. Any other image passes exactly the first three
	// channel thresholds, so such images need at least three bands.
	if (channel == 1) { binary.setThreshold(threshold[0]); }
	else { binary.setThreshold(threshold[0], threshold[1], threshold[2]); }

	binary.Filter(Original, Result, nbCPU);
    }


    public DV Filter(final DV source, final int nbCPU) {
	throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(final DV source, final DV result, final int nbCPU) {
	throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Compute the entropy-based threshold (Pun, 1980) in the range [0, 255] (black, white)
     * Reference: Pun T., "A new method for grey-level picture thresholding using the entropy of the histogram."
     * Signal Processing, 1980, 2, 223–237
     *
     * @param hist histogram array.
     * @return the threshold
     */
    public int ComputeThreshold(final int[] hist) {
	double sum = 0;
	int i;
	for (i = 0; i < hist.length; i++) {
	    sum += hist[i];
	}
	// A histogram whose bins are all zero would make every normalized value NaN, so it is rejected
	// before dividing.
	if (sum == 0) throw new IllegalArgumentException("Empty histogram: sum of all bins is zero.");

	double[] normalizedHist = new double[hist.length];
	for (i = 0; i < hist.length; i++) {
	    normalizedHist[i] = (double)hist[i] / sum;
	}

	// pT[t] is the cumulative probability of bins 0..t, i.e. the background mass. The foreground
	// mass is 1 - pT[t].
	double[] pT = new double[hist.length];
	pT[0] = normalizedHist[0];
	for (i = 1; i < hist.length; i++) {
	    pT[i] = pT[i - 1] + normalizedHist[i];
	}

	// Entropy for background and foreground
	double epsilon = Double.MIN_VALUE;
	double[] hB = new double[hist.length];
	double[] hW = new double[hist.length];
	int t;
	for (t = 0; t < hist.length; t++) {
	    // Since epsilon is Double.MIN_VALUE, this only excludes exact zeros. That avoids dividing
	    // by zero and taking log(0); such a class contributes entropy 0.
	    if (pT[t] > epsilon) {
		double hhB = 0;  // h B
		for (i = 0; i <= t; i++) {
		    if (normalizedHist[i] > epsilon) {
			hhB -= normalizedHist[i] / pT[t] * Math.log(normalizedHist[i] / pT[t]);
		    }
		}
		hB[t] = hhB;
	    }
	    else {
		hB[t] = 0;
	    }

	    double pTW = 1 - pT[t]; // 1 - pT --> W
	    if (pTW > epsilon) {
		double hhW = 0;  // h W
		for (i = t + 1; i < hist.length; i++) {
		    if (normalizedHist[i] > epsilon) {
			hhW -= normalizedHist[i] / pTW * Math.log(normalizedHist[i] / pTW);
		    }
		}
		hW[t] = hhW;
	    }
	    else {
		hW[t] = 0;
	    }
	}

	// Find the threshold that maximizes the entropy
	double jMax = hB[0] + hW[0];
	int tMax = 0;
	// Strict > keeps the lowest t on ties. Example: hist {1,0,1} gives normalized {0.5,0,0.5} and
	// pT {0.5,0.5,1}. For t=0 and t=1 both classes hold a single nonzero bin, so the sum is 0. For
	// t=2 the background holds two halves, giving ln 2 ≈ 0.693, and the foreground is empty, so
	// tMax is 2.
	for (t = 1; t < hist.length; t++) {
	    double j = hB[t] + hW[t];
	    if (j > jMax) {
		jMax = j;
		tMax = t;
	    }
	}

	pT = null; normalizedHist = null; hB = null; hW = null;

	return tMax;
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
	return null;
    }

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

    @Override
    public ImageThresholder Clone() {
	throw new UnsupportedOperationException("Not supported (yet).");
    }

}
