/*
 * Binarises a grey image against a per-pixel local value obtained by convolving it with one fixed
 * mask. Parameters stores the mask and percentage and forwards the mask and a third argument to
 * the ConvolutionFilter. Filter convolves the input into the cached thresholds image, then sets
 * each result pixel to 0 when it is at most its local value times the percentage, else to 1. The
 * overloads that take a mask and a FastFourierTransform call Parameters first; the others need
 * Parameters to have run beforehand.
 */
package processing.thresholding.adaptive;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import mathematics.fourier.FastFourierTransform;

import processing.filters.ConvolutionFilter;
import processing.thresholding.ImageThresholder;

public class LocalMean implements ImageThresholder {

    /**
     * Convolution engine, configured by Parameters with the mask and the third parameter.
     */
    private ConvolutionFilter filter = new ConvolutionFilter();
    private double[][] mask = null;
    /**
     * Convolution output, reused across calls while its dimensions and type match the input, and
     * exposed by Tresholds.
     */
    private BufferedImage thresholds = null;
    private int ForbidenValue = -1;
    /**
     * Fraction applied to the local value; Parameters sets it from an integer between 0 and 100.
     */
    private double percentage = 1.0;

    public LocalMean() {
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
        // Without a mask the convolution filter has not been configured, so the call stops here.
        if (mask == null) {
            throw new IllegalArgumentException("Convolution mask must be beforehand set.");
        }
        if (Result.getType() != BufferedImage.TYPE_BYTE_BINARY) {
            throw new IllegalArgumentException("Result image must be binary.");
        }
        int width, height, pos = 0, x, y;
        byte[] ori, thres;
        short[] orishort, threshort;
        WritableRaster wrr;
        switch (Original.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
                width = Original.getWidth();
                height = Original.getHeight();
                wrr = Result.getRaster();
                // A new thresholds image is allocated only when the cached one differs in size or
                // type. Repeated calls on same-shaped images reuse the buffer, and each call
                // overwrites its contents.
                if (thresholds == null || !ImageTools.areDimensionsAndTypeEqual(Original, thresholds)) {
                    thresholds = null;
                    thresholds = ImageNew.Same(Original);
                }
                 filter.Filter(Original, thresholds, nbCPU);
                 // Byte and short grey data are read directly from their data buffers, which
                 // relies on the thresholds image sharing the input's type.
                 switch (Original.getType()) {
                    case BufferedImage.TYPE_BYTE_GRAY:
                        ori = ((DataBufferByte) Original.getRaster().getDataBuffer()).getData();
                        thres = ((DataBufferByte) thresholds.getRaster().getDataBuffer()).getData();
                        pos = 0;
                        for (y = 0; y < height; y++) {
                            for (x = 0; x < width; x++, pos++) {
                                // Example with percentage 0.8: a pixel of 90 under a local value
                                // of 100 is compared with 80 and becomes 1, while a pixel of 75
                                // becomes 0. Masking with 0xff reads the bytes as unsigned.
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
                                // Masking with 0xffff keeps 16-bit values above 32767 from turning
                                // negative.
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
                 break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
    }

    @Override
    public void Filter(BufferedImage Original, BufferedImage Result, int ForbidenValue, int nbCPU) {
        Filter(Original, Result, nbCPU);
    }

    /**
     * The percentage parameter is given between 0 and 100.
     */
    public BufferedImage Filter(BufferedImage Original, double[][] mask, int percentage, FastFourierTransform fft, int ForbidenValue, int nbCPU) {
        BufferedImage result = new BufferedImage(Original.getWidth(), Original.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Filter(Original, mask, percentage, result, fft, ForbidenValue, nbCPU);
        return result;
    }

    /**
     * The percentage parameter is given between 0 and 100.
     */
    public void Filter(BufferedImage Original, double[][] mask, int percentage, BufferedImage Result, FastFourierTransform fft, int ForbidenValue, int nbCPU) {
        // Packs the mask, percentage and fft into the three Parameters entries, so the convolution
        // is reconfigured on every call.
        Parameters(mask, percentage, fft);
        Filter(Original, Result, nbCPU);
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
        // Thresholds vary per pixel, so null and -1 mean no per-channel value; the local values
        // are read from Tresholds.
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
        // The order is the mask, an Integer percentage, then an object forwarded with the mask to
        // the convolution filter; for example, percentage 85 gives 0.85. A second entry that is
        // not an Integer fails the cast.
        mask = (double[][]) parameters[0];
        percentage = (int) parameters[1] / 100.0;
        filter.Parameters(mask, parameters[2]);
    }

    @Override
    public List<Object> Parameters() {
        // Returns the mask, the percentage as a fraction and the thresholds image of the latest
        // run.
        List params = new ArrayList(3);
        params.add(mask);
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

}
