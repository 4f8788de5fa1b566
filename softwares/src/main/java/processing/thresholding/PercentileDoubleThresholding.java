package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

/**
 * <p><b>Transforms an image into a thresholded image where each pixel is marked as
 * object or background based on a range of percentile values of its intensity histogram.</b></p>
 *
 * @see PercentileThresholding
 */
public class PercentileDoubleThresholding implements ImageThresholder {

    private BinaryDouble binary = new BinaryDouble();
    private Histogram histogram = new Histogram();
    private int[] thresholds = null;
    private int ForbiddenValue = -1;
    private int percentilemin = 50;
    private int percentilemax = 75;

    /**
     * Default constructor. The range of percentile values is set to [50,75].
     */
    public PercentileDoubleThresholding() {
    }

    /**
     * Builds a new double percentile based image thresholding filter using a specific range of percentiles.
     * percentilemin shall be smaller than percentilemax.
     *
     * @param percentilemin, from 0 to 100 included.
     * @param percentilemax, from 0 to 100 included.
     */
    public PercentileDoubleThresholding(int percentilemin, int percentilemax) {
        this.Percentiles(percentilemin, percentilemax);
    }

    /**
     * Transforms an image into a thresholded binary image using
     * a double percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param source, the image.
     * @param nbCPU,  the number of CPU to use.
     * @return result, the thresholded image as a binary image: true value for objets and false value otherwise.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        return Filter(source, ForbiddenValue, nbCPU);
    }

    /**
     * Transforms an image into a thresholded binary image using
     * a percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param source,         the image.
     * @param ForbiddenValue: negative means no forbidden value.
     * @param nbCPU,          the number of CPU to use.
     * @return result, the thresholded image as a binary image: true value for objets and false value otherwise.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int ForbiddenValue, int nbCPU) {
        final BufferedImage result = ImageNew.SameBinary(source);
        this.Filter(source, result, ForbiddenValue, nbCPU);

        return result;
    }

    /**
     * Transforms an original image into a thresholded binary image using
     * a percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param Original, input image to characterize.
     * @param Result,   binary image: true value for objets and false value otherwise.
     * @param nbCPU,    the number of CPU to use.
     */
    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
        Filter(Original, Result, ForbiddenValue, nbCPU);
    }

    /**
     * Transforms an original image into a thresholded binary image using
     * a percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param Original,       input image to characterize.
     * @param Result,         input image threholded.
     * @param ForbiddenValue, a forbidden value, negative value means thtat all intensity values are allowed.
     * @param nbCPU,          the number of CPU to use.
     */
    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int ForbiddenValue, int nbCPU) {
        Filter(Original, this.percentilemin, this.percentilemax, ForbiddenValue, Result, nbCPU);
    }

    /**
     * Transforms an image into a thresholded binary image using
     * a percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param source,         the image to characterize.
     * @param ForbiddenValue: a forbidden value, negative value means thtat all intensity values are allowed.
     * @param percentilemin,  the minimum percentile (from 0 to 100).
     * @param percentilemax,  the maximum percentile (from 0 to 100).
     * @param nbCPU,          the number of CPU to use.
     * @return result, the thresholded image as a binary image: true value for objets and false value otherwise.
     */
    public BufferedImage Filter(BufferedImage source, int percentilemin, int percentilemax, int ForbiddenValue, int nbCPU) {
        final BufferedImage result = ImageNew.SameBinary(source);
        this.Filter(source, percentilemin, percentilemax, ForbiddenValue, result, nbCPU);

        return result;
    }

    /**
     * Transforms an original image into a thresholded binary image using
     * a percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param Original,       input image to characterize.
     * @param percentilemin,  the minimum percentile (from 0 to 100).
     * @param percentilemax,  the maximum percentile (from 0 to 100).
     * @param ForbiddenValue, a forbidden value, negative value means thtat all intensity values are allowed.
     * @param Result,         binary image: true value for objets and false value otherwise.
     * @param nbCPU,          the number of CPU to use.
     */
    public void Filter(BufferedImage Original, int percentilemin, int percentilemax, int ForbiddenValue, BufferedImage Result, int nbCPU) {

        // Only single-band images get past this check, so the RGB types listed below, which have
        // three bands, always throw here.
        final int channel = Original.getRaster().getNumBands();
        if (channel != 1)
            throw new IllegalArgumentException("Only images with one channel/band are supported.");
        final int MAX;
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
        // The thresholds array holds two entries per band, the lower at index 2c and the upper at
        // 2c+1. It is reallocated only when the band count changes, so the array returned by
        // getThresholds is reused and overwritten by later calls.
        if (this.thresholds == null || this.thresholds.length != (channel << 1)) {
            this.thresholds = null;
            this.thresholds = new int[channel << 1];
        }
        Arrays.fill(this.thresholds, -1);
        double[] avec = new double[MAX];
        // This stores the last forbidden value used. Later calls to the overloads without that
        // argument reuse it instead of the default of -1.
        this.ForbiddenValue = ForbiddenValue;
        this.histogram.Fill(Original, ForbiddenValue);
        double temp, ptile;
        for (int c = 0; c < channel; c++) {
            int[] data = this.histogram.getValues(c);
            // If every pixel is the forbidden value, total is zero and each ratio becomes NaN or
            // infinite. No comparison succeeds then, and the threshold stays -1.
            final double total = partialSum(data, MAX - 1);
            ptile = (double) percentilemin / 100.0;
            Arrays.fill(avec, 0);
            temp = 1.0;
            for (int i = 0; i < MAX; i++) {
                // This picks the first bin whose cumulative fraction lies closest to the
                // percentile. For bins 0..3 with counts {2,2,4,2}, total 10 and percentile 50, the
                // fractions are 0.2, 0.4, 0.8 and 1.0, so bin 1 wins with a distance of 0.1.
                // Recomputing partialSum for every bin makes the loop quadratic in MAX, which
                // gives about 2^31 additions for 16-bit images.
                avec[i] = Math.abs(partialSum(data, i) / total - ptile);
                // The comparison is strict, so on a tie the lower bin is kept. The search starts
                // at 1.0, and a distance is never above 1, so some bin is always chosen when total
                // is positive.
                if (avec[i] < temp) {
                    temp = avec[i];
                    this.thresholds[c << 1] = i;
                }
            }
            // The upper bound is found the same way as the lower bound. Because percentilemax is
            // greater than percentilemin, the upper bin is never below the lower bin.
            ptile = (double) percentilemax / 100.0;
            Arrays.fill(avec, 0);
            temp = 1.0;
            for (int i = 0; i < MAX; i++) {
                avec[i] = Math.abs(partialSum(data, i) / total - ptile);
                if (avec[i] < temp) {
                    temp = avec[i];
                    this.thresholds[(c << 1) + 1] = i;
                }
            }
            data = null;
        }
        avec = null;

        // Since the band check above already rejects more than one band, only case 1 can be
        // reached.
        switch (channel) {
            case 1:
                this.binary.setThresholds(this.thresholds);
                this.binary.Filter(Original, Result, nbCPU);
                break;
            default:
                throw new IllegalArgumentException("Only one channel supported.");
        }
    }

    private double partialSum(int[] y, int j) {
        double x = 0.0;
        for (int i = 0; i <= j; i++)
            x += (double) y[i];
        return x;
    }

    /**
     * Transforms an image into a thresholded binary image using
     * a percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param source,         the image to characterize.
     * @param nbCPU,          the number of CPU to use.
     * @return result, the thresholded image as a binary image: true value for objets and false value otherwise.
     */
    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Computes a double percentile based image thresholding filter using the original image and filters it into
     * a thresholded image.
     *
     * @param source,         the image to characterize.
     * @param result,         the image to be modififed containing thresholded image.
     * @param nbCPU,          the number of CPU to use.
     */
    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Returns the two intensity threshold values for the each
     * channel/band of the image. Or -1 if the processing failed.
     *
     * @return thresholds[Nb. of channel /band * 2]: lower threshold, upper threshold for each channel/band of the image.
     */
    @Override
    public int[] getThresholds() {
        return this.thresholds;
    }

    /**
     * Returns the value stored at the given index of the thresholds array. Or -1 if the processing failed.
     *
     * @return the threshold at the given index: lower thresholds at even indices, upper thresholds at odd indices.
     */
    @Override
    public int getThreshold(int channel) {
        // The argument indexes the flat array, not a band: 0 is the lower threshold and 1 is the
        // upper one. This throws NullPointerException if Filter has not run yet.
        return this.thresholds[channel];
    }

    /**
     * Sets the lower and upper percentiles in the form: min percentile value followed by the max percentile value.
     */
    @Override
    public void Parameters(Object... parameters) {
        // Each parameter must be an Integer, otherwise the cast throws ClassCastException. Both go
        // through Percentiles, so the range checks still apply.
        if (parameters.length == 2)
            Percentiles(((Integer) parameters[0]).intValue(), ((Integer) parameters[1]).intValue());
        else
            throw new IllegalArgumentException("2 parameters required.");
    }

    /**
     * Returns the lower and the max percentiles values.
     */
    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<Object>(2);
        params.add(Integer.valueOf(this.percentilemin));
        params.add(Integer.valueOf(this.percentilemax));
        return params;
    }

    /**
     * Returns the low percentile value as a number from 0 to 100.
     */
    public int PercentileLow() {
        return this.percentilemin;
    }

    /**
     * Returns the upper percentile value as a number from 0 to 100.
     */
    public int PercentileHigh() {
        return this.percentilemax;
    }

    /**
     * Sets the min. and max. percentile values from 0 to 100.
     *
     * @param percentilemin the minimum percentile from 0 to 100.
     * @param percentilemax the maximum percentile from 0 to 100.
     */
    public void Percentiles(int percentilemin, int percentilemax) {
        if (percentilemin < 0 || 100 < percentilemin)
            throw new IllegalArgumentException("The min percentile is not into the range [0,100].");
        if (percentilemax < 0 || 100 < percentilemax)
            throw new IllegalArgumentException("The max percentile is not into the range [0,100].");
        // Equal percentiles are rejected, so the range always has a positive width.
        if (percentilemax <= percentilemin)
            throw new IllegalArgumentException("max <= min.");
        this.percentilemin = percentilemin;
        this.percentilemax = percentilemax;
    }

    /**
     * Returns the size of border effect, in X dimension, of this image filter.
     */
    @Override
    public int BorderEffectSizeX() {
        return 0;
    }

    /**
     * Returns the size of border effect, in Y dimension, of this image filter.
     */
    @Override
    public int BorderEffectSizeY() {
        return 0;
    }

    /**
     * Returns the size of border effect, in Z dimension, of this image filter.
     */
    @Override
    public int BorderEffectSizeZ() {
        return 0;
    }

    @Override
    public ImageThresholder Clone() {
        // Only the percentile range is copied to the clone, not the thresholds or the forbidden
        // value.
        return new PercentileDoubleThresholding(percentilemin, percentilemax);
    }
}
