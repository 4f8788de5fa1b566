/*
 * Computes one global threshold per image channel with Yen's maximum-correlation criterion, then
 * binarises the image through a shared Binary filter. All BufferedImage Filter overloads end in
 * the four-argument form. For each channel it builds normalised and cumulative sums in reused work
 * arrays and keeps the bin that maximises the criterion, then configures and runs binary.
 * Thresholds are read back through getThresholds and getThreshold after a run.
 */
package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

public class Yen implements ImageThresholder{

    private Binary binary = new Binary();
    private Histogram histogram = new Histogram();
    private int[] threshold = null;
    private int ForbiddenValue = -1;
    /**
     * Work arrays of length MAX, shared across channels and calls. They hold the normalised
     * histogram, its running sum, the running sum of squares from the left, and the sum of squares
     * strictly right of each bin.
     */
    private double []
        norm_histo = null,
        P1 = null,
        P1_sq = null,
        P2_sq = null;

    public Yen() {
        super();
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        return Filter(source, ForbiddenValue, nbCPU);
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int ForbiddenValue, int nbCPU) {
        BufferedImage result = ImageNew.SameBinary(source);
        Filter(source, result, ForbiddenValue, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
        Filter(Original, Result, ForbiddenValue, nbCPU);
    }

    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int ForbiddenValue, int nbCPU) {
        int[] data;
        int channel = Original.getRaster().getNumBands(), MAX, ih, it;
        // Here MAX is the number of bins, 256 or 65536, not the highest bin index.
        switch (Original.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_BYTE_GRAY:
                MAX = 256;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                MAX = 65536;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }

        // The four work arrays are reallocated together whenever the bin count changes, so they
        // always share one length.
        if (norm_histo == null || norm_histo.length != MAX) {
            P2_sq = null;
            P1_sq = null;
            P1 = null;
            norm_histo = null;
            norm_histo = new double[MAX];
            P1 = new double[MAX];
            P1_sq = new double[MAX];
            P2_sq = new double[MAX];
        }

        if (threshold == null || threshold.length != channel) {
            threshold = null;
            threshold = new int[channel];
        }
        Arrays.fill(threshold, -1);
        this.ForbiddenValue = ForbiddenValue;
        histogram.Fill(Original, ForbiddenValue);
        int total;
        double crit, max_crit;
        for (int c = 0; c < channel; c++) {
            data = histogram.getValues(c);
            // Cleared for each channel so no value from the previous channel survives.
            Arrays.fill(norm_histo,0);
            Arrays.fill(P1,0);
            Arrays.fill(P1_sq,0);
            Arrays.fill(P2_sq,0);
            total = 0;
            for (ih = 0; ih < MAX; ih++) {
                total += data[ih];
            }
            for (ih = 0; ih < MAX; ih++) {
                // Each bin becomes a probability; for example, 30 pixels out of 120 gives 0.25.
                norm_histo[ih] = (double) data[ih] / total;
            }
            P1[0] = norm_histo[0];
            for (ih = 1; ih < MAX; ih++) {
                P1[ih] = P1[ih - 1] + norm_histo[ih];
            }
            P1_sq[0] = norm_histo[0] * norm_histo[0];
            for (ih = 1; ih < MAX; ih++) {
                P1_sq[ih] = P1_sq[ih - 1] + norm_histo[ih] * norm_histo[ih];
            }
            // P2_sq[ih] sums the squared probabilities of bins ih+1 to MAX-1, so the last bin has
            // nothing on its right and holds 0.
            P2_sq[MAX - 1] = 0.0;
            for (ih = MAX - 2; ih >= 0; ih--) {
                P2_sq[ih] = P2_sq[ih + 1] + norm_histo[ih + 1] * norm_histo[ih + 1];
            }
            // Find the threshold that maximizes the criterion
            threshold[c] = -1;
            max_crit = -Double.MAX_VALUE;
            for (it = 0; it < MAX; it++) {
                // For cut it the criterion is -log(P1_sq*P2_sq) + 2*log(P1*(1-P1)). Each log term
                // becomes 0 when its product is not positive, so an empty side yields no infinity.
                // Only a strictly greater value replaces the best, so the lowest bin wins ties.
                crit = -((P1_sq[it] * P2_sq[it] > 0.0) ? Math.log(P1_sq[it] * P2_sq[it]) : 0.0)
                        + 2 * ((P1[it] * (1.0 - P1[it]) > 0.0) ? Math.log(P1[it] * (1.0 - P1[it])) : 0.0);
                if (crit > max_crit) {
                    max_crit = crit;
                    threshold[c] = it;
                }
            }
        }
        // Binary receives each threshold plus one; multi-channel images use the first three
        // thresholds.
        if (channel == 1) {
            binary.setThreshold(threshold[0] + 1);
        } else {
            binary.setThreshold(threshold[0] + 1, threshold[1] + 1, threshold[2] + 1);
        }
        binary.Filter(Original, Result, nbCPU);
    }

    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }


    @Override
    public int[] getThresholds() {
        return threshold;
    }

    @Override
    public int getThreshold(int channel) {
        return threshold[channel];
    }

    @Override
    public void Parameters(Object... parameters) {

    }

    @Override
    public List<Object> Parameters() {
        // There are no tunable parameters, so the list is empty.
        return new ArrayList(1);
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
