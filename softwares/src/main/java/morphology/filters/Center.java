package morphology.filters;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Classical center between two morpho-filters.
 *
 * Center between two Morphological filters. Both of them must be defined befor executing the
 * Filter.
 */
public class Center implements MorphoFilter {

    /**
     * Access to the 1st morphological filter.
     *
     * @see MorphoFilter
     */
    private MorphoFilter MF1;
    /**
     * Access to the 2nd morphological filter.
     *
     * @see MorphoFilter
     */
    private MorphoFilter MF2;

    /**
     * Class constructor.
     */
    public Center() {
        // Both filters start unset. They must be given through the setters or the three-filter
        // overload before any Filter call or setStructuringElement, because those dereference
        // them.
        MF1 = null;
        MF2 = null;
    }

    /**
     * Center of two morphological filters.
     *
     * @param source
     *            source image (binary or gray level).
     * @param se
     *            Structuring element.
     * @return Image combination of the two treatments.
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        // Passes the element to both stored filters, so both must already be set. The element then
        // stays in them for later calls.
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    /**
     * Center of two morphological filters.
     *
     * @param source
     *            source image (binary or gray level).
     * @param se
     *            Structuring element.
     * @param result
     *            Image combination of the two treatments.
     */
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    /**
     * Center of two morphological filters.
     *
     * @param source
     *            source image (binary or gray level).
     * @param MF1
     *            1st morphological filter
     * @param MF2
     *            2nd morphological filter
     * @return Image combination of the two treatments.
     */
    public BufferedImage Filter(BufferedImage source, MorphoFilter MF1, MorphoFilter MF2, int nbCPU) {
        // The two filters are kept on the instance and reused by every later call that takes no
        // filters.
        this.MF1 = MF1;
        this.MF2 = MF2;
        return Filter(source, nbCPU);
    }

    /**
     * Center of two morphological filters.
     *
     * @param source
     *            source image (binary or gray level).
     * @return Image combination of the two treatments.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Center of two morphological filters.
     *
     * @param source
     *            source image (binary or gray level).
     * @param result
     *            Image combination of the two treatments.
     * @param nbCPU
     *            Number of processors to be used.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // Both filters run on the same untouched source. They are dereferenced here, before the
        // null check of the four-image overload, so an unset filter fails at this point with a
        // plain NullPointerException.
        Filter(source, MF1.Filter(source, nbCPU), MF2.Filter(source, nbCPU), result);
    }

    /**
     * Center of two morphological filters.
     *
     * @param source
     *            source image (binary or gray level).
     * @return Image combination of the two treatments.
     */
    public BufferedImage Filter(BufferedImage source, BufferedImage Filter1, BufferedImage Filter2) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, Filter1, Filter2, result);
        return result;
    }

    /**
     * Center of two morphological filters.
     *
     * @param source
     *            source image (binary or gray level).
     * @param Filter1
     *            image filtered by the 1st morphological filter
     * @param Filter2
     *            image filtered by the 2nd morphological filter
     * @param Result
     *            Image combination of the two treatments.
     */
    public void Filter(BufferedImage source, BufferedImage Filter1, BufferedImage Filter2,
            BufferedImage Result) {
        // Both filters must be set even when the two filtered images are passed in directly.
        if (MF1 == null || MF2 == null) {
            throw new NullPointerException(
                    "Morpho-filters 1 & 2 must be defined before execution.");
        }
        // Only band 0 is read and written below, which is why colored input is refused.
        if (ImageTools.isColored(source)) {
            throw new IllegalArgumentException("Only gray level or binary image supported.");
        }
        if (!ImageTools.areDimensionsAndTypeEqual(source, Filter1)) {
            throw new IllegalArgumentException("Differents type or dimensions between images.");
        }
        if (!ImageTools.areDimensionsAndTypeEqual(source, Filter2)) {
            throw new IllegalArgumentException("Differents type or dimensions between images.");
        }

        final int height = source.getHeight();
        final int width = source.getWidth();

        int x, y;

        final WritableRaster wr = source.getRaster();
        final WritableRaster wr1 = Filter1.getRaster();
        final WritableRaster wr2 = Filter2.getRaster();
        final WritableRaster wrr = Result.getRaster();

        // Each output pixel is the median of the source, Filter1 and Filter2 values at that place.
        // Example: source 100, Filter1 80 and Filter2 120 give 100, while source 50 with the same
        // filters gives 80, the nearer bound. The six orderings cover every case for integer
        // samples, so the final branch cannot be reached. On ties the first matching branch wins,
        // and the tied values are equal, so the output is the same either way.
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                if (wr1.getSample(x, y, 0) <= wr.getSample(x, y, 0)
                        && wr.getSample(x, y, 0) <= wr2.getSample(x, y, 0)) {
                    // x1 <= x <= x2
                    wrr.setSample(x, y, 0, wr.getSample(x, y, 0));
                } else if (wr2.getSample(x, y, 0) <= wr.getSample(x, y, 0)
                        && wr.getSample(x, y, 0) <= wr1.getSample(x, y, 0)) {
                    // x2 <= x <= x1
                    wrr.setSample(x, y, 0, wr.getSample(x, y, 0));
                } else if (wr.getSample(x, y, 0) <= wr1.getSample(x, y, 0)
                        && wr1.getSample(x, y, 0) <= wr2.getSample(x, y, 0)) {
                    // x <= x1 <= x2
                    wrr.setSample(x, y, 0, wr1.getSample(x, y, 0));
                } else if (wr2.getSample(x, y, 0) <= wr1.getSample(x, y, 0)
                        && wr1.getSample(x, y, 0) <= wr.getSample(x, y, 0)) {
                    // x2 <= x1 <= x
                    wrr.setSample(x, y, 0, wr1.getSample(x, y, 0));
                } else if (wr.getSample(x, y, 0) <= wr2.getSample(x, y, 0)
                        && wr2.getSample(x, y, 0) <= wr1.getSample(x, y, 0)) {
                    // x <= x2 <= x1
                    wrr.setSample(x, y, 0, wr2.getSample(x, y, 0));
                } else if (wr1.getSample(x, y, 0) <= wr2.getSample(x, y, 0)
                        && wr2.getSample(x, y, 0) <= wr.getSample(x, y, 0)) {
                    // x1 <= x2 <= x
                    wrr.setSample(x, y, 0, wr2.getSample(x, y, 0));
                } else {
                    // This case should not occur
                    throw new Error("PROBLEM: this error must not occured. Bug in code.");
                }
            } // x
        } // y
    }

    /**
     * Not implemented for volumes.
     */
    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Not implemented for volumes.
     */
    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Not implemented for volumes.
     */
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

    public void setStructuringElement3D(StructuringElement3D se) {
    }

    /**
     * Store the first morphological filter.
     *
     * @param MF1
     */
    public void MorphoFilter1(MorphoFilter MF1) {
        this.MF1 = MF1;
    }

    /**
     * Gets the first internal morphological filter.
     *
     * @return 1st filter
     */
    public MorphoFilter MorphoFilter1() {
        return MF1;
    }

    /**
     * Store the second morphological filter.
     *
     * @param MF2
     */
    public void MorphoFilter2(MorphoFilter MF2) {
        this.MF2 = MF2;
    }

    /**
     * Gets the second internal morphological filter.
     *
     * @return 2nd filter
     */
    public MorphoFilter MorphoFilter2() {
        return MF2;
    }

    @Override
    public StructuringElement getStructuringElement() {
        // Read from MF1 only. setStructuringElement gives both filters the same element, so they
        // agree unless a filter was changed on its own.
        return MF1.getStructuringElement();
    }

    /**
     * Store the structuring element in both flters.
     *
     * @param se
     */
    @Override
    public void setStructuringElement(StructuringElement se) {
        MF1.setStructuringElement(se);
        MF2.setStructuringElement(se);
    }

    /**
     * Set of the internal parameters.
     *
     * @param parameters
     *            Structuring element.
     */
    @Override
    public void Parameters(Object... parameters) {
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        // The single parameter must be a StructuringElement; any other object fails the cast with
        // a ClassCastException.
        setStructuringElement((StructuringElement) parameters[0]);
    }

    /**
     * Gets the internal parameters.
     *
     * @return Internal parameters.
     */
    @Override
    public List<Object> Parameters() {
        // Only the parameters of MF1 are returned; those of MF2 are not included.
        return MF1.Parameters();
    }

    /**
     * Size of the border effects (if there is)
     */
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

    /**
     * Clone the current instance (with same values for internal parameters.
     *
     * @return the cloned instance.
     */
    @Override
    public MorphoFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
