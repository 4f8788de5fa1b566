/*
 * Rescales each channel of an image so that its mean and standard deviation match those of a
 * reference image. setReference computes the reference statistics, which Filter requires before it
 * can run. Filter then measures the source the same way and applies p' = mi·p + ci per channel,
 * with the result rounded and clamped. Samples equal to the per-channel forbidden value are
 * excluded from every statistic and are never written to the result. The forbidden values must be
 * set before setReference, because that is where they shape the reference statistics.
 */
package processing.filters;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class normalizes a color image to maximize color consistency and decrease
 * effects of colorimetric perturbations.
 */
public class ColorNormalization implements SignalFilter {

    /**
     * Average intensity for each channel.
     */
    private double averages[];
    /**
     * Contrast variation for each channel.
     */
    private double variances[];
    /**
     * Counts the number of pixel per channel.
     */
    private int sizes[];

    /**
     * Defines the forbidden values for each channel, for red, green and blue.
     */
    private int ForbiddenValues[] = new int[3];

    /**
     * Samples from the supported types are never negative, so -1 matches no sample and every pixel
     * counts until setForbiddenValues is called.
     */
    public ColorNormalization() {
        Arrays.fill(ForbiddenValues, -1);
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        int width;
        int height;
        int channel;
        int max;
        int sz[];
        double ave[];
        double var[];
        double ci[];
        double mi[];
        WritableRaster wrs;
        WritableRaster wrr;

        // The reference statistics stay null until setReference has run.
        if (averages == null)
            throw new IllegalArgumentException("Any image reference affected.");
        if (!ImageTools.areDimensionsAndTypeEqual(source, result))
            throw new IllegalArgumentException("Images source and result have different type or dimension");
        width = source.getWidth();
        height = source.getHeight();
        wrs = source.getRaster();
        wrr = result.getRaster();

        // Only the value range is chosen here. A single-channel image compares against
        // ForbiddenValues[0], the red entry.
        switch (source.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
                channel = 3;
                max = 255;
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                channel = 1;
                max = 255;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                channel = 1;
                max = 65535;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        // The source must have the same channel count as the reference given to setReference.
        if (averages.length != channel)
            throw new IllegalArgumentException("Images reference and source have a different number of channel.");

        // Declaration
        sz = new int[channel];
        ave = new double[channel];
        var = new double[channel];
        ci = new double[channel];
        mi = new double[channel];

        // Initialization
        Arrays.fill(ave, 0);
        Arrays.fill(sz, 0);
        Arrays.fill(var, 0);

        // Average computation
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
                for (int c = 0; c < channel; ++c)
                    if (wrs.getSample(x, y, c) != ForbiddenValues[c]) {
                        ave[c] += wrs.getSampleDouble(x, y, c);
                        sz[c]++;
                    }
        // A channel with no counted sample divides by zero here and yields NaN.
        for (int c = 0; c < channel; ++c)
            ave[c] /= (double) sz[c];

        // Standard-deviation computation
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
                for (int c = 0; c < channel; ++c)
                    if (wrs.getSample(x, y, c) != ForbiddenValues[c])
                        var[c] += Math.pow(wrs.getSampleDouble(x, y, c) - ave[c], 2);
        // This is the population standard deviation, since it divides by the count and not by the
        // count minus one. A constant channel gives 0, which makes mi infinite below.
        for (int c = 0; c < channel; ++c)
            var[c] = Math.sqrt(var[c] / sz[c]);

        // Equation solving
        for (int c = 0; c < channel; ++c) {
            // Despite its name, `variances` holds the reference standard deviation. The mapping
            // mi·ave + ci equals averages, so the source mean lands on the reference mean.
            // Example: source mean 100 and std 20, reference mean 128 and std 40, give mi = 2 and
            // ci = 128 − 200 = −72.
            mi[c] = variances[c] / var[c];
            ci[c] = averages[c] - mi[c] * ave[c];
        }

        // Filtering
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
                for (int c = 0; c < channel; ++c)
                    if (wrs.getSample(x, y, c) != ForbiddenValues[c]) {
                        // Continuing the example, a sample of 110 gives 2·110 − 72 + 0.5 = 148.5,
                        // which truncates to 148. Adding 0.5 rounds half up for non-negative
                        // values, and negative values are clamped next anyway.
                        int p = (int) (mi[c] * wrs.getSampleDouble(x, y, c) + ci[c] + 0.5);
                        if (p < 0)
                            p = 0;
                        // For 8-bit types the limit is 255, and for TYPE_USHORT_GRAY it is 65535.
                        if (p > max)
                            p = max;
                        // Forbidden samples are skipped, so at those positions the result keeps
                        // whatever it held before this call.
                        wrr.setSample(x, y, c, p);
                    }
    }

    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Computes the per-channel mean and standard deviation of the reference, skipping forbidden
     * samples. Changing the forbidden values afterwards does not update these statistics.
     */
    public void setReference(BufferedImage reference) {
        int width;
        int height;
        int channel;
        WritableRaster wr;


        width = reference.getWidth();
        height = reference.getHeight();
        wr = reference.getRaster();

        switch (reference.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
                channel = 3;
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
                channel = 1;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }

        // The three arrays are reallocated only when the channel count changes; otherwise they are
        // reused and zeroed.
        if (averages == null || averages.length != channel) {
            averages = null;
            averages = new double[channel];
            sizes = null;
            sizes = new int[channel];
            variances = null;
            variances = new double[channel];
        }

        // Initialization
        Arrays.fill(averages, 0);
        Arrays.fill(sizes, 0);
        Arrays.fill(variances, 0);

        // Average computation
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
                for (int c = 0; c < channel; ++c)
                    if (wr.getSample(x, y, c) != ForbiddenValues[c]) {
                        averages[c] += wr.getSampleDouble(x, y, c);
                        sizes[c]++;
                    }
        for (int c = 0; c < channel; ++c)
            averages[c] /= (double) sizes[c];

        // Standard-deviation computation
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
                for (int c = 0; c < channel; ++c)
                    if (wr.getSample(x, y, c) != ForbiddenValues[c])
                        variances[c] += Math.pow(wr.getSampleDouble(x, y, c) - averages[c], 2);
        // The standard deviation is stored in `variances`, which Filter uses as the target spread.
        for (int c = 0; c < channel; ++c)
            variances[c] = Math.sqrt(variances[c] / sizes[c]);
    }

    @Override
    public void Parameters(Object... parameters) {
        // Five values are required but only four are read: reference, then the forbidden R, G and
        // B values. The forbidden values are set first, so the reference statistics exclude them.
        if (parameters.length != 5)
            throw new IllegalArgumentException("Exactly 5 parameters required.");
        // This order matters: swapping these two calls would compute the reference statistics with
        // the old forbidden values.
        setForbiddenValues((Integer) parameters[1], (Integer) parameters[2], (Integer) parameters[3]);
        setReference((BufferedImage) parameters[0]);
    }

    @Override
    public List<Object> Parameters() {
        // This list holds the statistics arrays themselves, not the reference image, so its layout
        // differs from what Parameters(Object...) expects. Callers also receive the live arrays,
        // and changing them changes later filtering.
        List<Object> params = new ArrayList<Object>(5);
        params.add(this.averages);
        params.add(this.variances);
        params.add(this.ForbiddenValues[0]);
        params.add(this.ForbiddenValues[1]);
        params.add(this.ForbiddenValues[2]);
        return params;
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
    public SignalFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }

    /**
     * Applies the same forbidden value to all three channels.
     */
    public void setForbiddenValues(int value) {
        this.setForbiddenValues(value, value, value);
    }

    /**
     * This affects Filter immediately, but the reference statistics only on the next setReference
     * call.
     */
    public void setForbiddenValues(int R, int G, int B) {
        this.ForbiddenValues[0] = R;
        this.ForbiddenValues[1] = G;
        this.ForbiddenValues[2] = B;
    }
}
