/*
 * Computes one intensity threshold per band by running three entropy maximizations over the
 * normalized histogram: Shannon, order 0.5 and order 2. The three chosen bins are then sorted and
 * blended into a single weighted threshold. All Filter overloads on BufferedImage funnel into the
 * four-argument one, which then hands the thresholds to the Binary filter that writes Result. The
 * threshold array and the MAX-sized scratch arrays are fields reused and overwritten by every
 * call, so getThresholds reflects only the most recent Filter.
 */
package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

public class Renyi implements ImageThresholder {

    private Binary binary = new Binary();
    private Histogram histogram = new Histogram();
    /**
     * One threshold per band, reset to -1 at the start of each Filter and left readable
     * afterwards.
     */
    private int[] threshold = null;
    private int ForbiddenValue = -1;
    /**
     * Scratch buffers of length MAX, allocated together and kept between calls: probability per
     * bin, cumulative probability, and its complement.
     */
    private double[] norm_histo = null;
    private double[] P1 = null;
    private double[] P2 = null;

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        // Uses the ForbiddenValue field, which is -1 until a four-argument call stores another
        // value.
        return Filter(source, ForbiddenValue, nbCPU);
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int ForbiddenValue, int nbCPU) {
        // The result is allocated to match the source, then filled in place by the four-argument
        // overload.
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
        // MAX is the number of histogram bins: 256 for the 8-bit types and 65536 for 16-bit gray;
        // any other type is rejected before any field changes.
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
        // The array is reallocated only when the band count differs from the previous call.
        if (this.threshold == null || this.threshold.length != channel) {
            this.threshold = null;
            this.threshold = new int[channel];
        }
        Arrays.fill(this.threshold, -1);
        // The three buffers are always allocated together, so checking P1's length alone decides
        // whether all of them still fit MAX.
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
            for (total = 0, ih = 0; ih < MAX; ih++)
                total += data[ih];
            for (ih = 0; ih < MAX; ih++)
                norm_histo[ih] = (double) data[ih] / total;

            // For example, bin probabilities 0.2, 0.3, 0.5 give P1 = 0.2, 0.5, 1.0 and P2 = 0.8,
            // 0.5, 0.0.
            P1[0] = norm_histo[0];
            P2[0] = 1.0 - P1[0];
            for (ih = 1; ih < MAX; ih++) {
                P1[ih] = P1[ih - 1] + norm_histo[ih];
                P2[ih] = 1.0 - P1[ih];
            }

            // first_bin is the first bin with nonzero cumulative probability, so P1[it] is never
            // used as a near-zero divisor below.
            int first_bin = 0;
            for (ih = 0; ih < MAX; ih++) {
                if (!(Math.abs(P1[ih]) < 2.220446049250313E-016)) {
                    first_bin = ih;
                    break;
                }
            }

            // last_bin is the last bin whose complement P2 is nonzero; in the example above it is
            // bin 1, because P2[2] is 0.
            int last_bin = MAX - 1;
            for (ih = MAX - 1; ih >= first_bin; ih--) {
                if (!(Math.abs(P2[ih]) < 2.220446049250313E-016)) {
                    last_bin = ih;
                    break;
                }
            }
            int thresh = 0;
            double ent_back, ent_obj, tot_ent, max_ent;

            // Shannon pass: empty bins are skipped because 0·log 0 would give NaN. The strict
            // comparison keeps the earliest bin among equal maxima.
            max_ent = 0;
            for (int it = first_bin; it <= last_bin; it++) {

                ent_back = 0.0;
                for (ih = 0; ih <= it; ih++)
                    if (data[ih] == 0) continue;
                    else
                        ent_back -= (norm_histo[ih] / P1[it]) * Math.log(norm_histo[ih] / P1[it]);
                ent_obj = 0.0;
                for (ih = it + 1; ih < MAX; ih++)
                    if (data[ih] == 0) continue;
                    else
                        ent_obj -= (norm_histo[ih] / P2[it]) * Math.log(norm_histo[ih] / P2[it]);
                tot_ent = ent_back + ent_obj;

                if (max_ent < tot_ent) {
                    max_ent = tot_ent;
                    thresh = it;
                }
            }

            int t_star2 = thresh;
            thresh = 0;
            max_ent = 0.0;
            // Order-0.5 pass: term is 2, the sums are of square roots of class-normalized
            // probabilities, and the log is taken only for a positive product.
            double alpha = 0.5;
            double term = 1.0 / (1.0 - alpha);

            for (int it = first_bin; it <= last_bin; it++) {
                ent_back = 0.0;
                for (ih = 0; ih <= it; ih++)
                    ent_back += Math.sqrt(norm_histo[ih] / P1[it]);
                ent_obj = 0.0;
                for (ih = it + 1; ih < MAX; ih++)
                    ent_obj += Math.sqrt(norm_histo[ih] / P2[it]);
                tot_ent = term * (((ent_back) * (ent_obj)) > 0.0 ? Math.log(ent_back * ent_obj) : 0.0);

                if (tot_ent > max_ent) {
                    max_ent = tot_ent;
                    thresh = it;
                }
            }

            int t_star1 = thresh;
            thresh = 0;
            max_ent = 0.0;
            // Order-2 pass: term is -1, so maximizing it means minimizing the product of the two
            // sums of squared probabilities.
            alpha = 2.0;
            term = 1.0 / (1.0 - alpha);

            for (int it = first_bin; it <= last_bin; it++) {
                ent_back = 0.0;
                for (ih = 0; ih <= it; ih++)
                    ent_back += (norm_histo[ih] * norm_histo[ih]) / (P1[it] * P1[it]);
                ent_obj = 0.0;
                for (ih = it + 1; ih < MAX; ih++)
                    ent_obj += (norm_histo[ih] * norm_histo[ih]) / (P2[it] * P2[it]);
                tot_ent = term * (((ent_back) * (ent_obj)) > 0.0 ? Math.log(ent_back * ent_obj) : 0.0);

                if (tot_ent > max_ent) {
                    max_ent = tot_ent;
                    thresh = it;
                }
            }

            int t_star3 = thresh;
            int temp;
            // Three compare-and-swaps sort the candidates ascending; for example (120, 100, 103)
            // becomes (100, 120, 103), then (100, 103, 120), and the last swap leaves it
            // unchanged.
            if (t_star2 < t_star1) {
                temp = t_star1;
                t_star1 = t_star2;
                t_star2 = temp;
            }
            if (t_star3 < t_star2) {
                temp = t_star2;
                t_star2 = t_star3;
                t_star3 = temp;
            }
            if (t_star2 < t_star1) {
                temp = t_star1;
                t_star1 = t_star2;
                t_star2 = temp;
            }

            final int beta1, beta2, beta3;
            // The weights depend on whether neighbouring sorted thresholds lie within 5 bins of
            // each other. With 100, 103, 120 the gaps are 3 and 17, giving 0, 1, 3. Every case
            // sums to 4, which matches the 0.25 factor below.
            if (Math.abs(t_star1 - t_star2) <= 5) {
                if (Math.abs(t_star2 - t_star3) <= 5) {
                    beta1 = 1;
                    beta2 = 2;
                    beta3 = 1;
                } else {
                    beta1 = 0;
                    beta2 = 1;
                    beta3 = 3;
                }
            } else {
                if (Math.abs(t_star2 - t_star3) <= 5) {
                    beta1 = 3;
                    beta2 = 1;
                    beta3 = 0;
                } else {
                    beta1 = 1;
                    beta2 = 2;
                    beta3 = 1;
                }
            }
            final double omega;
            // For example, t = 100, 103, 120 with P1[100] = 0.4, P1[120] = 0.8 and P2[120] = 0.2
            // gives omega = 0.4 and 100·0.4 + 0.25·103·0.4·1 + 120·(0.2 + 0.3) = 110.3, which the
            // int cast truncates to 110.
            omega = P1[t_star3] - P1[t_star1];
            this.threshold[c] = (int) (t_star1 * (P1[t_star1] + 0.25 * omega * beta1) + 0.25 * t_star2 * omega * beta2 + t_star3 * (P2[t_star3] + 0.25 * omega * beta3));
        }
        // A single band passes its threshold plus one; otherwise the thresholds of the first three
        // bands are passed.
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
        // Returns the field itself, which is null before the first Filter and is overwritten by
        // later calls.
        return this.threshold;
    }

    @Override
    public int getThreshold(int channel) {
        return this.threshold[channel];
    }

    /**
     * Takes no parameters; any arguments are ignored.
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
