/*
 * Computes one intensity threshold per band by choosing the histogram bin where the
 * background-side and object-side entropy terms are closest. It uses the same setup as Renyi:
 * normalized probabilities, cumulative P1, complement P2, and a first_bin..last_bin search range.
 * The four-argument Filter does all the work, and the other overloads delegate to it. The
 * threshold and scratch arrays are fields overwritten on every call, and the result is written
 * through the Binary filter.
 */
package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

public class Shanbhag implements ImageThresholder {

    private Binary binary = new Binary();
    private Histogram histogram = new Histogram();
    /**
     * Per-band thresholds from the last Filter call, each -1 until a bin is chosen.
     */
    private int[] threshold = null;
    private int ForbiddenValue = -1;
    /**
     * Reused scratch arrays of length MAX, allocated together and replaced only when MAX changes.
     */
    private double[] norm_histo = null;
    private double[] P1 = null;
    private double[] P2 = null;

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        // Delegates with the ForbiddenValue field, which is -1 until a four-argument call stores
        // another value.
        return Filter(source, ForbiddenValue, nbCPU);
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int ForbiddenValue, int nbCPU) {
        final BufferedImage result = ImageNew.SameBinary(source);
        this.Filter(source, result, ForbiddenValue, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
        Filter(Original, Result, ForbiddenValue, nbCPU);
    }

    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int ForbiddenValue, int nbCPU) {

        final int channel = Original.getRaster().getNumBands();
        final int MAX;
        // 256 bins for the 8-bit types, 65536 for 16-bit gray; other types throw before any state
        // is touched.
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
        if (this.threshold == null || this.threshold.length != channel) {
            this.threshold = null;
            this.threshold = new int[channel];
        }
        Arrays.fill(this.threshold, -1);
        // P1's length stands for all three buffers because they are always allocated together.
        if (P1 == null || P1.length != MAX) {
            this.norm_histo = null;
            this.P2 = null;
            this.P1 = null;
            this.norm_histo = new double[MAX];
            this.P1 = new double[MAX];
            this.P2 = new double[MAX];
        }
        this.ForbiddenValue = ForbiddenValue;
        this.histogram.Fill(Original);
        for (int c = 0; c < channel; c++) {

            final int[] data = histogram.getValues(c);
            int total;
            int ih;
            // total counts every pixel of the band; dividing by it turns counts into probabilities
            // that sum to 1.
            for (total = 0, ih = 0; ih < MAX; ih++)
                total += data[ih];
            for (ih = 0; ih < MAX; ih++)
                norm_histo[ih] = (double) data[ih] / total;

            // P1[i] is the probability of bins 0..i and P2[i] is the rest; these feed both the
            // search bounds and the entropy divisors.
            P1[0] = norm_histo[0];
            P2[0] = 1.0 - P1[0];
            for (ih = 1; ih < MAX; ih++) {
                P1[ih] = P1[ih - 1] + norm_histo[ih];
                P2[ih] = 1.0 - P1[ih];
            }

            // Starting at the first nonzero cumulative bin keeps 0.5 / P1[it] finite.
            int first_bin = 0;
            for (ih = 0; ih < MAX; ih++) {
                if (!(Math.abs(P1[ih]) < 2.220446049250313E-016)) {
                    first_bin = ih;
                    break;
                }
            }

            // Stopping at the last bin with a nonzero complement keeps 0.5 / P2[it] finite; the
            // scan never goes below first_bin.
            int last_bin = MAX - 1;
            for (ih = MAX - 1; ih >= first_bin; ih--) {
                if (!(Math.abs(P2[ih]) < 2.220446049250313E-016)) {
                    last_bin = ih;
                    break;
                }
            }

            this.threshold[c] = -1;
            double tot_ent; /* difference between background and object entropies */
            double min_ent; /* min entropy difference */
            double ent_back; /* entropy of the background pixels at a given threshold */
            double ent_obj; /* entropy of the object pixels at a given threshold */

            // Starting at Double.MAX_VALUE lets the first computed difference become the current
            // minimum.
            min_ent = Double.MAX_VALUE;
            for (int it = first_bin; it <= last_bin; it++) {
                /* Entropy of the background pixels */

                ent_back = 0.0;
                // The loop starts at 1 because it reads P1[ih - 1]. Since P1[ih - 1] ≤ P1[it], the
                // log argument stays at least 0.5; for example, P1[ih - 1] = 0.2 and P1[it] = 0.5
                // give log(0.8).
                double term = 0.5 / P1[it];
                for (ih = 1; ih <= it; ih++)
                    ent_back -= norm_histo[ih] * Math.log(1.0 - term * P1[ih - 1]);
                ent_back *= term;

                /* Entropy of the object pixels */
                ent_obj = 0.0;
                // For ih > it, P2[ih] ≤ P2[it], so the log argument again stays at least 0.5. Bins
                // near the top, where P2 is close to 0, contribute almost nothing.
                term = 0.5 / P2[it];
                for (ih = it + 1; ih < MAX; ih++)
                    ent_obj -= norm_histo[ih] * Math.log(1.0 - term * P2[ih]);
                ent_obj *= term;

                /* Absolute difference of the two entropies */
                tot_ent = Math.abs(ent_back - ent_obj);

                // The strict comparison keeps the earliest bin when differences tie.
                if (tot_ent < min_ent) {
                    min_ent = tot_ent;
                    this.threshold[c] = it;
                }
            }
        }
        // One band passes its threshold plus one; otherwise the first three bands' thresholds are
        // passed.
        if (channel == 1)
            this.binary.setThreshold(this.threshold[0] + 1);
        else
            this.binary.setThreshold(this.threshold[0] + 1, this.threshold[1] + 1, this.threshold[2] + 1);
        this.binary.Filter(Original, Result, nbCPU);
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
        // Returns the internal array itself, null before any Filter call.
        return this.threshold;
    }

    @Override
    public int getThreshold(int channel) {
        return this.threshold[channel];
    }

    /**
     * No parameters are used; arguments are ignored.
     */
    @Override
    public void Parameters(Object... parameters) {
    }

    @Override
    public List<Object> Parameters() {
        return new ArrayList<Object>(1);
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
