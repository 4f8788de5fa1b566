/*
 * Finds one threshold per channel by the intermodes method and binarizes the image with it. Each
 * channel's histogram, filled while skipping pixels equal to ForbiddenValue, is smoothed
 * repeatedly with a three-bin mean until bimodalTest sees exactly two strict peaks. The threshold
 * is the floor of the mean of the two peak positions. The thresholds are then passed to a Binary
 * filter plus one, and that filter writes the Result image. The threshold array and ForbiddenValue
 * persist between calls.
 */
package processing.thresholding;

import arrays.ArrayConverter;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

/**
 * Intermodes image thresholding method.
 *
 * Implemented according to
 * <br>
 * C.A. Glasbey, "An analysis of histogram-based thresholding algorithms", CVGIP: Graphical Models
 * and Image Processing, vol. 55, pp. 532-537, 1993.
 */
public class Intermodes implements ImageThresholder {

    private Binary binary = new Binary();
    private Histogram histogram = new Histogram();
    private int[] threshold = null;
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
	    // MAX is the index of the last bin, not a bin count. The smoothing reads and writes index
	    // MAX, so each histogram must hold MAX+1 bins.
	    MAX = 255; break;
	case BufferedImage.TYPE_USHORT_GRAY:
	    MAX = 65535; break;
	default:
	    throw new IllegalArgumentException("Image type not supported.");
	}
	if (threshold == null || threshold.length != channel) {
	    threshold = null;
	    threshold = new int[channel];
	}
	Arrays.fill(threshold, -1);
	this.ForbiddenValue = ForbiddenValue;

	histogram.Fill(Original, ForbiddenValue);
	for (int c = 0; c < channel; c++) {
	    double[] iHisto = ArrayConverter.IntToDouble(histogram.getValues(c));
	    double[] tHisto;
	    int iter = 0;
	    // tHisto is a separate buffer, so each pass reads only values from the previous pass.
	    tHisto = new double[iHisto.length];
	    // Smoothing stops as soon as the test passes. A histogram that is already bimodal is
	    // therefore used unsmoothed.
	    while (!bimodalTest(iHisto)) {
		for (int i = 1; i < MAX; i++) {
		    tHisto[i] = (iHisto[i - 1] + iHisto[i] + iHisto[i + 1]) / 3D;
		}
		// The two end bins have only one neighbour, yet both are still divided by 3.
		tHisto[0] = (iHisto[0] + iHisto[1]) / 3D;
		tHisto[MAX] = (iHisto[MAX - 1] + iHisto[MAX]) / 3D;
		// Swapping the two buffers avoids allocating a new array on every pass. The old input
		// becomes the next output buffer.
		double[] swap = iHisto;
		iHisto = tHisto;
		tHisto = swap;
		// A histogram that smoothing never reduces to two peaks, such as a flat one, ends here
		// with an Error rather than looping forever.
		if (++iter > 10000) {
		    throw new Error("threshold not found after 10000 iterations.");
		}
	    }
	    // The threshold is the mean between the two peaks.
	    int tt = 0;
	    // After the test passes, exactly two strict peaks remain, and this sums their indices.
	    // Example: peaks at bins 50 and 200 give tt = 250, so the threshold is 125 and Binary
	    // receives 126.
	    for (int i = 1; i < MAX; i++) {
		if (iHisto[i - 1] < iHisto[i] && iHisto[i + 1] < iHisto[i]) {
		    tt += i;
		}
	    }
	    threshold[c] = (int)Math.floor(tt / 2D);
	}

	if (channel == 1) {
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

    /**
     * Tests if the histogram is bimodal.
     *
     * @param y histogram
     * @return true if the histogram has exactly two local maxima
     */
    private boolean bimodalTest(final double[] y) {
	int len = y.length;
	boolean b = false;
	int modes = 0;

	// The comparisons are strict, so a plateau of two equal top bins counts as no peak. Example:
	// {0,3,1,4,0} has peaks at 1 and 3 and returns true. The scan returns false early once a third
	// peak appears.
	for (int k = 1; k < len - 1; k++) {
	    if (y[k - 1] < y[k] && y[k + 1] < y[k]) {
		modes++;
		if (modes > 2) {
		    return false;
		}
	    }
	}
	if (modes == 2) {
	    b = true;
	}
	return b;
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
