package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

/**
 * Transforms an image into a thresholded image where each pixel is marked as
 * object or background based on a percentile of its intensity histogram.
 *
 */
public class PercentileThresholding implements ImageThresholder {

    private Binary binary = new Binary();
    private Histogram histogram = new Histogram();
    private int[] threshold = null;
    private int ForbiddenValue = -1;
    private int percentile = 50;

    /**
     * Default constructor. The percentile value is set to 50.
     */
    public PercentileThresholding() {
    }

    /**
     * Builds a new percentile based image thresholding filter using a specific percentile.
     *
     * @param percentile, from 0 to 100 included.
     */
    public PercentileThresholding(int percentile) {
        this.Percentile(percentile);
    }

    /**
     * Transforms an image into a thresholded binary image using
     * a percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param source, the image to characterize.
     * @param nbCPU,  the number of CPU to use.
     * @return result, binary image: true value for objets and false value otherwise.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        return Filter(source, ForbiddenValue, nbCPU);
    }

    /**
     * Transforms an image into a thresholded binary image using
     * a percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param source,         the image to characterize.
     * @param ForbiddenValue: a forbidden value, negative value means thtat all intensity values are allowed.
     * @param nbCPU,          the number of CPU to use.
     * @return result, binary image: true value for objets and
     * false value otherwise.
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
     * @param nbCPU, the number of CPU to use.
     */
    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int ForbiddenValue, int nbCPU) {
        Filter(Original, this.percentile, ForbiddenValue, Result, nbCPU);
    }

    /**
     * Transforms an image into a thresholded binary image using
     * a percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param source,         the image to characterize.
     * @param percentile,     the percentile from 0 to 100.
     * @param ForbiddenValue: a forbidden value, negative value means thtat all intensity values are allowed.
     * @param nbCPU,          the number of CPU to use.
     * @return result, binary image: true value for objets and false value otherwise.
     */
    public BufferedImage Filter(BufferedImage source, int percentile, int ForbiddenValue, int nbCPU) {
        // This overload makes a TYPE_BYTE_BINARY result instead of using ImageNew.SameBinary as
        // the other overloads do.
        final BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Filter(source, percentile, ForbiddenValue, result, nbCPU);
        return result;
    }

    /**
     * Transforms an original image into a thresholded binary image using
     * a percentile thresholding filter based on the intensity histogram of the input image.
     *
     * @param Original,       input image to characterize.
     * @param percentile,     the percentile from 0 to 100.
     * @param ForbiddenValue, a forbidden value, negative value means thtat all intensity values are allowed.
     * @param Result,         binary image: true value for objets and false value otherwise.
     * @param nbCPU,          the number of CPU to use.
     */
    public void Filter(BufferedImage Original, int percentile, int ForbiddenValue, BufferedImage Result, int nbCPU) {

        final int channel = Original.getRaster().getNumBands();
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
        // The array is reused between calls and reallocated only when the band count changes, so
        // callers that hold the result of getThresholds see it overwritten.
        if (this.threshold == null || this.threshold.length != channel) {
            this.threshold = null;
            this.threshold = new int[channel];
        }
        Arrays.fill(this.threshold, -1);
        // This records the forbidden value for the overloads that take none.
        this.ForbiddenValue = ForbiddenValue;
        this.histogram.Fill(Original, ForbiddenValue);
        for (int c = 0; c < channel; c++) {
            int[] data = this.histogram.getValues(c);
            this.threshold[c] = -1;
            final double ptile = (double) percentile / 100.0;
            final double[] avec = new double[MAX];
            Arrays.fill(avec, 0.0);
            // When every pixel is forbidden, total is 0, no bin qualifies, and the threshold stays
            // -1. Binary then gets 0.
            final double total = partialSum(data, MAX - 1);
            double temp = 1.0;
            for (int i = 0; i < MAX; i++) {
                // This finds the bin whose cumulative fraction is nearest the percentile, and on a
                // tie the lowest bin wins. For counts {1,1,1,1} at the 50th percentile the
                // fractions are 0.25, 0.5, 0.75 and 1.0, so the threshold is bin 1.
                avec[i] = Math.abs((partialSum(data, i) / total) - ptile);
                if (avec[i] < temp) {
                    temp = avec[i];
                    this.threshold[c] = i;
                }
            }
        }
        if (channel == 1)
            this.binary.setThreshold(this.threshold[0] + 1);
        else
            this.binary.setThreshold(this.threshold[0] + 1, this.threshold[1] + 1, this.threshold[2] + 1);
        this.binary.Filter(Original, Result, nbCPU);
    }

    private double partialSum(int y[], int j) {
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
     * Computes a percentile based image thresholding filter using the original image and filters it into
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
     * Returns the intensity threshold values for the each
     * channel/band of the image. Or -1 if the processing failed.
     *
     * @return thresholds[Nb. of channel /band]: or threshold for each channel/band of the image.
     */
    @Override
    public int[] getThresholds() {
        return this.threshold;
    }

    /**
     * Returns the intensity threshold value for the input
     * channel/band of the image. Or -1 if the processing failed.
     *
     * @return threshold: threshold for the input channel/band of the image.
     */
    @Override
    public int getThreshold(int channel) {
        // This throws NullPointerException if Filter has not run yet.
        return this.threshold[channel];
    }

    /**
     * Sets the percentile.
     */
    @Override
    public void Parameters(Object... parameters) {
        // This needs exactly one Integer, and the value is checked against [0,100] through
        // Percentile.
        if (parameters.length == 1)
            this.Percentile(((Integer) parameters[0]).intValue());
        else
            throw new IllegalArgumentException("Only 1 parameter required.");
    }

    /**
     * Returns the percentile.
     */
    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<Object>(1);
        params.add(Integer.valueOf(this.percentile));
        return params;
    }

    /**
     * Returns the percentile value as a number from 0 to 100.
     */
    public int Percentile() {
        return this.percentile;
    }

    /**
     * Sets the percentile value from 0 to 100.
     *
     * @param percentile the percentile value, from 0 to 100 included.
     */
    public void Percentile(int percentile) {
        if (percentile < 0 || 100 < percentile)
            throw new IllegalArgumentException("The percentile is not into the range [0,100].");
        this.percentile = percentile;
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
        // Only the percentile is copied to the clone.
        return new PercentileThresholding(percentile);
    }
}
