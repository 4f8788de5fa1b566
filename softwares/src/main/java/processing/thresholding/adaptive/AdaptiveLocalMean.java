/*
 * Binarises a grey image against a per-pixel local mean whose window radius comes from a radius
 * map. Parameters stores the percentage, radius map and window shape, and builds one normalised
 * mask per radius that occurs. Filter hands this object to a ConvolutionFilterAdaptative, which
 * asks Mask for each pixel's kernel and writes local means into the cached thresholds image. Each
 * pixel becomes 0 when it is at most its local mean times the percentage, else 1. Parameters must
 * run before Filter, which refuses to work while maxradius is not positive.
 */
package processing.thresholding.adaptive;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;
import arrays.ArrayOperations;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

import measures.histogram.Histogram;

import processing.filters.ConvolutionFilterAdaptative;
import processing.filters.ConvolutionFilterAdaptativeI;
import processing.thresholding.ImageThresholder;

public class AdaptiveLocalMean implements ImageThresholder, ConvolutionFilterAdaptativeI {

    private final ConvolutionFilterAdaptative filter = new ConvolutionFilterAdaptative();
    /**
     * Image of local means, reused across calls while its dimensions and type match the input, and
     * exposed by Tresholds.
     */
    private BufferedImage thresholds = null;
    private int ForbidenValue = -1;
    /**
     * Radius for each pixel, indexed [y][x]; Mask reads it to select the kernel.
     */
    private int[][] radiusmap = null;
    private int maxradius = -1;
    private boolean square = false;
    /**
     * Fraction applied to the local mean; 1.0 compares against the plain mean.
     */
    private double percentage = 1.0;
    private final Histogram histogram = new Histogram();
    /**
     * Kernels indexed by radius; entries for radii absent from the map stay null.
     */
    private double[][][] masks = null;
    private final Metric metric = new Euclidian();
    private final ArrayFeatures AF = new ArrayFeatures();

    public AdaptiveLocalMean() {
        super();
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        return Filter(source, ForbidenValue, nbCPU);
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int ForbidenValue, int nbCPU) {
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Filter(source, result, ForbidenValue, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int nbCPU) {
        Filter(Original, Result, ForbidenValue, nbCPU);
    }

    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int ForbidenValue, int nbCPU) {
        // The result is written with setSample values 0 and 1, so the target must be
        // TYPE_BYTE_BINARY.
        if (Result.getType() != BufferedImage.TYPE_BYTE_BINARY) {
            throw new IllegalArgumentException("Result image must be binary.");
        }
        if (maxradius <= 0) {
            throw new IllegalArgumentException("Any radius map defined.");
        }
        int width = Original.getWidth(), height = Original.getHeight(),
                pos = 0, x, y;
        byte[] ori, thres;
        short[] orishort, threshort;
        WritableRaster wrr = Result.getRaster();
        if (thresholds == null || !ImageTools.areDimensionsAndTypeEqual(Original, thresholds)) {
            thresholds = null;
            thresholds = ImageNew.Same(Original);
        }
        this.ForbidenValue = ForbidenValue;
        // Passing this object makes the convolution fetch each pixel's kernel through Mask and its
        // window extent through MaximumSize.
        filter.Parameters(this, ForbidenValue);
        filter.Filter(Original, thresholds, nbCPU);
        switch (Original.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                ori = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
                thres = ((DataBufferByte) thresholds.getRaster().getDataBuffer()).getData();
                pos = 0;
                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++, pos++) {
                        // Example with percentage 0.9: a pixel of 100 under a local mean of 120 is
                        // compared with 108 and becomes 0, while a pixel of 110 becomes 1. Masking
                        // with 0xff reads the bytes as unsigned.
                        if ((ori[pos] & 0xff) <= (double) (thres[pos] & 0xff) * percentage) {
                            wrr.setSample(x, y, 0, 0);
                        } else {
                            wrr.setSample(x, y, 0, 1);
                        }
                    }
                }
                thres = null;
                ori = null;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                orishort = ((DataBufferUShort) Original.getRaster().getDataBuffer()).getData();
                threshort = ((DataBufferUShort) thresholds.getRaster().getDataBuffer()).getData();
                pos = 0;
                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++, pos++) {
                        // Masking with 0xffff lets values above 32767 compare as unsigned.
                        if ((orishort[pos] & 0xffff) <= (double) (threshort[pos] & 0xffff) * percentage) {
                            wrr.setSample(x, y, 0, 0);
                        } else {
                            wrr.setSample(x, y, 0, 1);
                        }
                    }
                }
                threshort = null;
                orishort = null;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        wrr = null;
    }

    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public BufferedImage Tresholds() {
        return thresholds;
    }

    @Override
    public int[] getThresholds() {
        // Thresholds vary per pixel, so there is no per-channel value; null and -1 are returned,
        // and the per-pixel values come from Tresholds.
        return null;
    }

    @Override
    public int getThreshold(int channel) {
        return -1;
    }

    @Override
    public void Parameters(Object... parameters) {
        if (parameters.length != 3) {
            throw new IllegalArgumentException("Exactly 3 parameters required.");
        }
        // Expects an Integer percentage from 0 to 100 (90 becomes 0.9), an int[][] radius map and
        // a Boolean square flag, in that order. The masks are rebuilt on every call.
        percentage = (int) parameters[0] / 100.0;
        radiusmap = (int[][]) parameters[1];
        square = (boolean)parameters[2];
        MaskMaker();
    }

    @Override
    public List<Object> Parameters() {
        // Returns the percentage and the thresholds image of the latest run, not the radius map.
        List params = new ArrayList(2);
        params.add(percentage);
        params.add(thresholds);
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
    public ImageThresholder Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }

    // Builds one normalised mean mask per radius present in the radius map.
    private void MaskMaker() {
        // Negative radii are rejected because radii index the mask array.
        if (AF.Minimum(radiusmap) < 0) {
            throw new IllegalArgumentException("The radius map contains negative value(s)");
        }
        maxradius = AF.Maximum(radiusmap);
        // Counts how often each radius from 0 to maxradius occurs, so masks are built only for
        // radii in use.
        histogram.Fill(radiusmap, maxradius+1);
        int [] hist = histogram.getValues(0);
        masks = new double[hist.length][][];
        int size;
        for (int i=0; i<hist.length; i++) {
            if (hist[i] > 0) {
                // Radius i gives a square kernel of side 2i+1 centred at (i, i); radius 0 gives a
                // single cell of weight 1.
                size = 2*i+1;
                masks[i] = new double[size][size];
                // A square window gives every cell the weight 1/size². A disc window keeps the
                // cells within distance i of the centre, then divides by their count. For radius 1
                // the square kernel holds nine cells of 1/9, while the disc drops the four corners
                // (distance about 1.41) and holds five cells of 0.2.
                if (square) {
                    ArrayOperations.Fill(masks[i], 1/Math.pow(size, 2));
                }  else {
                    for (int y=0; y<size; y++) {
                        for (int x=0; x<size; x++) {
                            if (metric.Distance(x, y, 0, i, i, 0) <= i) {
                                masks[i][y][x] = 1;
                            } else {
                                masks[i][y][x] = 0;
                            }
                        }

                    }
                    ArrayArithmetic.Divide(masks[i], AF.Sum(masks[i]), masks[i]);
                }
            }
        }
    }

    @Override
    public double[][] Mask(int x, int y, int v) {
        // The kernel depends only on the radius stored for (x, y).
        return masks[radiusmap[y][x]];
    }

    @Override
    public int MaximumSize() {
        return maxradius;
    }

}
