/*
 * Computes one global threshold per image channel with the triangle method, then binarises the
 * image through a shared Binary filter. Every public BufferedImage Filter overload ends in the
 * four-argument form. That form fills the histogram, derives thresholds into the reused threshold
 * array, then configures and runs binary. Thresholds stay readable through getThresholds and
 * getThreshold until the next Filter call overwrites them, and they are null before the first
 * call.
 */
package processing.thresholding;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import measures.histogram.Histogram;

public class TriangleThresholding implements ImageThresholder{
    
    private Binary binary = new Binary();
    private Histogram histogram = new Histogram();
    /**
     * Per-channel thresholds, reallocated only when the channel count changes and reset to -1 at
     * the start of each run.
     */
    private int [] threshold = null;
    /**
     * Forbidden value used by the overloads that take none; each four-argument call replaces it.
     */
    private int ForbiddenValue = -1;

    public TriangleThresholding(){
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
        int [] data;
        int channel = Original.getRaster().getNumBands(), MAX, i, min, min2, max, dmax, left, right, temp;
        // MAX is the highest histogram bin index scanned: 255 for 8-bit types and 65535 for 16-bit
        // grey. Any other type is rejected before any state is touched.
        switch (Original.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_BYTE_GRAY:
                MAX = 255;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                MAX = 65535;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
        if (threshold == null || threshold.length != channel) {
            threshold = null;
            threshold = new int[channel];
        }
        Arrays.fill(threshold, -1);
        this.ForbiddenValue = ForbiddenValue;
        // The forbidden value is handed to the histogram fill, which decides how it is counted.
        histogram.Fill(Original, ForbiddenValue);
        boolean inverted;
        int split;
        double nx, ny, d, newDistance, splitDistance;
        for (int c = 0; c < channel; c++) {
            data = histogram.getValues(c);
            // Find min and max
            min = 0;
            dmax = 0;
            max = 0;
            min2 = 0;
            for (i = 0; i < data.length; i++) {
                if (data[i] > 0) {
                    min = i; // First non-zero
                    break;
                }
            }
            // When the first occupied bin is above 0, stepping one bin left puts the base of the
            // triangle just outside the data.
            if (min > 0) {
                min--; // shift 1 to the left
            }
            for (i = MAX; i > 0; i--) {
                if (data[i] > 0) {
                    min2 = i; // Last non-zero
                    break;
                }
            }
            if (min2 < MAX) {
                min2++;
            }
            for (i = 0; i <= MAX; i++) {
                if (data[i] > dmax) {
                    max = i;
                    dmax = data[i];
                }
            }
            inverted = false;
            // The search runs on the side of min, so when the tail right of the peak is longer the
            // histogram is mirrored to put that tail on the left. Example with MAX 255: first
            // occupied bin 10, last 200, peak 50 give min 9 and min2 201; 41 < 151, so after the
            // flip min is 54 and max is 205.
            if ((max - min) < (min2 - max)) {
                inverted = true;
                // left <-> right
                left = 0;
                right = MAX;
                while (left < right) {
                    temp = data[left];
                    data[left] = data[right];
                    data[right] = temp;
                    left++;
                    right--;
                }
                min = MAX - min2;
                max = MAX - max;
            }

            if (min == max) {
                threshold[c] = min; // Histogram has only one value
            } else {
                // Describe line
                nx = data[max];
                ny = min - max;
                d = Math.sqrt((nx * nx) + (ny * ny));
                nx /= d;
                ny /= d;
                d = nx * min + ny * data[min];
                // Find split point
                split = min;
                splitDistance = 0.0;
                // Keeps the bin between base and peak lying farthest on the positive side of that
                // line. Ties keep the first bin found, and split stays at min if no bin scores
                // above 0.
                for (i = min + 1; i <= max; i++) {
                    newDistance = nx * i + ny * data[i] - d;
                    if (newDistance > splitDistance) {
                        split = i;
                        splitDistance = newDistance;
                    }
                }
                // The chosen bin is moved one step left before it becomes the threshold.
                split--;
                // In the mirrored case the array is reversed back and the split is mapped to the
                // original axis; with MAX 255, split 120 becomes threshold 135.
                if (inverted) {
                    // left <-> right
                    left = 0;
                    right = MAX;
                    while (left < right) {
                        temp = data[left];
                        data[left] = data[right];
                        data[right] = temp;
                        left++;
                        right--;
                    }
                    threshold[c] = MAX - split;
                } else {
                    threshold[c] = split;
                }
            }
        }
        // Binary receives each threshold plus one; with more than one channel only the first three
        // thresholds are passed.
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
