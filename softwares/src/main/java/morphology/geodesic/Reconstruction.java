package morphology.geodesic;

import dv.DV;

import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Dilate;
import morphology.MorphoFilterMarker;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * This class implements the Reconstruction algorithm by dilation.
 */
public class Reconstruction implements MorphoFilterMarker {

    /** Filtering dilation. */
    private Dilate dilate = new Dilate(new StructuringElement(new Object[] {1, StructuringElement.SQUARE}));
    /** Marker (restricted dilation). */
    private BufferedImage marker = null;
    /** Save reconstructed image. */
    private BufferedImage rec = null;
    /** Save temporaly dilated image. */
    private BufferedImage dilated = null;

    public void Filter(BufferedImage reference, BufferedImage marker, BufferedImage result, int nbCPU) {
        Marker(marker);
        Filter(reference, result, nbCPU);
    }

    public BufferedImage Filter(BufferedImage reference, int nbCPU, BufferedImage marker) {
        Marker(marker);
        return Filter(reference, nbCPU);
    }

    public BufferedImage Filter(BufferedImage source, morphology.StructuringElement se, int nbCPU) {
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    public void Filter(BufferedImage source, morphology.StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    /**
     * Apply to a BufferedImage the morphological reconstruction filter
     * and return the resulting BufferedImage.
     *
     * @param source
     *          Input BufferedImage.
     * @param nbCPU
     *            Control number of thread: 1 = no multi-threading, greater integer than 1
     *            the number of thread (positive integer values only), negative integer
     *            values the number of thread relative to the number of available processors.
     *            The most greater number, the most thread, so the most general case (all threads)
     *            is obtained with integer values less or equal -1.
     * @return the resulting BufferedImage.
     */
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Apply to a BufferedImage the morphological reconstruction filter
     * and put the resulting BufferedImage in the output BufferedImage.
     *
     * @param reference
     *            Input BufferedImage.
     * @param result
     *            Output BufferedImage.
     * @param nbCPU
     *            Control number of thread: 1 = no multi-threading, greater integer than 1
     *            the number of thread (positive integer values only), negative integer
     *            values the number of thread relative to the number of available processors.
     *            The most greater number, the most thread, so the most general case (all threads)
     *            is obtained with integer values less or equal -1.
     */
    public void Filter(BufferedImage reference, BufferedImage result, int nbCPU) {
        // A missing marker is reported as an Error rather than an exception.
        if (marker == null) {
            throw new Error("Any marker defined.");
        }

        if (ImageTools.isColored(marker)) {
            throw new IllegalArgumentException("Colored images not supported.");
        }

        // The marker and reference must have the same size and type. The pixel-wise minimum and
        // the copies below operate over matching layouts.
        if (!ImageTools.areDimensionsAndTypeEqual(reference, marker)) {
            throw new IllegalArgumentException("Images reference and marker must have identic type.");
        }

        // The work buffers are kept between calls and reallocated only when the reference's size
        // or type changes. This makes one instance unsafe to share across concurrent calls.
        if (rec == null || !ImageTools.areDimensionsAndTypeEqual(reference, rec)) {
            rec = ImageNew.Same(reference);
            dilated = ImageNew.Same(reference);
        }

        ImageNew.Copy(marker, rec);

        // The loop repeats until one more step changes nothing. Each step dilates the result and
        // takes the pixel-wise minimum with the reference, so the output never exceeds the
        // reference. The loop stops when the result equals rec, a fixed point. The number of
        // passes grows with how far values must travel, one structuring-element radius per pass.
        // The first step always runs, whatever the result already holds, so the minimum with the
        // reference is always taken at least once.
        do {
            // rec->res
            ImageNew.Copy(rec, result);

            // dilated = dilation of res
            dilate.Filter(result, dilated, nbCPU);

            // rec= mask minimum dilated
            ImageOperations.Minimum(dilated, reference, rec);
        } while (!ImageTools.areEqual(result, rec));
    }

    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

    public void setStructuringElement3D(StructuringElement3D se) {
    }

    public void Marker(BufferedImage marker) {
        this.marker = null;
        this.marker = marker;
    }

    public BufferedImage Marker() {
        return marker;
    }

    public void Marker(DV Marker) {
        throw new Error("Method not implemented (yet).");
    }

    public DV Marker3D() {
        throw new Error("Method not implemented (yet).");
    }

    public StructuringElement getStructuringElement() {
        return dilate.getStructuringElement();
    }

    /**
     * Only the type of the given element is kept. The size is fixed at 1, so each pass dilates by
     * the smallest element of that type.
     */
    public void setStructuringElement(StructuringElement ES) {
        dilate.setStructuringElement(new StructuringElement(new Object[] {1, ES.getType()}));
    }

    public void Parameters(Object... parameters) {
        //EMPTY, no parameters
    }

    public List<Object> Parameters() {
        return null;
    }

    public int BorderEffectSizeX() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public int BorderEffectSizeY() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public int BorderEffectSizeZ() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    public MorphoFilterMarker Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
