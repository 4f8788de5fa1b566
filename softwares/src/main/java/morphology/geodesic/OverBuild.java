/*
 * Reconstructs a 2D reference from a marker through inversion. Both images are inverted into
 * cached buffers, UnderBuild runs on the inverted pair, and the result is inverted back in place.
 * A marker must be supplied first, either with Marker(BufferedImage) or through the overloads that
 * take one, and it stays set for every later call until it is replaced. The two inversion buffers
 * are kept between calls and rebuilt only when the reference changes dimensions or type. No
 * structuring element is stored or used by this filter.
 */
package morphology.geodesic;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.MorphoFilterMarker;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.Invert;

/**
 * This image reconstruction by erosion is reconstructed by
 * an initial marker image. It remains as long as it changes.
 *
 */
public class OverBuild implements MorphoFilterMarker {

    /**
     * The marker image (only for 2D data)
     */
    private BufferedImage marker = null;
    /**
     * Inverted copies of the reference and marker. The two are allocated together, so invmarker's
     * size follows invref's.
     */
    private BufferedImage invref = null;
    private BufferedImage invmarker;

    // Elemental filter
    private Invert invert = new Invert();
    private UnderBuild ub = new UnderBuild();

    /**
     * Image filtering
     */
    public BufferedImage Filter(BufferedImage reference, int nbCPU, BufferedImage marker) {
        // Unlike the other overloads, this one takes the marker last. It stores the marker through
        // the four-argument overload.
        BufferedImage result = ImageNew.Same(reference);
        Filter(reference, marker, result, nbCPU);
        return result;
    }

    /**
     * Image filtering
     */
    public void Filter(BufferedImage reference, BufferedImage marker, BufferedImage result, int nbCPU) {
        // The marker is stored before filtering, so it remains this instance's marker after the
        // call returns.
        Marker(marker);
        Filter(reference, result, nbCPU);
    }

    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    /**
     * Image filtering
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage reference, BufferedImage result, int nbCPU) {
        // These checks run before any buffer is touched, so a missing or mismatched marker throws
        // and leaves the cached buffers and result unchanged.
        if (marker == null) {
            throw new IllegalArgumentException("Marker undefined.");
        }
        if (!ImageTools.areDimensionsAndTypeEqual(reference, marker)) {
            throw new IllegalArgumentException("Dimensions or type of reference and marker are different.");
        }
        // Only invref is tested. invmarker needs no check of its own, because the marker has just
        // been shown to match the reference and both buffers are rebuilt together. For example, a
        // 100x80 reference after a 100x80 run reuses both buffers, while a 120x80 one replaces
        // both.
        if (invref == null || !ImageTools.areDimensionsAndTypeEqual(invref, reference)) {
            invref = null;
            invmarker = null;
            invref = ImageNew.Same(reference);
            invmarker = ImageNew.Same(marker);
        }
        invert.Filter(reference, invref, nbCPU);
        invert.Filter(marker, invmarker, nbCPU);
        // UnderBuild works on the inverted pair, so both inversions above must have finished
        // writing invref and invmarker.
        this.ub.Filter(invref, invmarker, result, nbCPU);
        // The same image is passed as source and destination, so result ends up holding the
        // inverse of what UnderBuild wrote into it.
        invert.Filter(result, result, nbCPU);
    }

    /**
     * Image 3D filtering
     */
    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Image 3D filtering
     */
    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Image 3D filtering
     */
    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    /**
     * Image 3D filtering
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
     * Set the marker image (2D)
     */
    public void Marker(BufferedImage marker) {
        this.marker = null;
        // Stores the caller's image itself, not a copy, so changes the caller makes to it show up
        // in the next Filter run. Its dimensions and type are checked only when filtering.
        this.marker = marker;
    }

    /**
     * Get the marker image
     */
    public BufferedImage Marker() {
        // Returns the stored image itself, or null if no marker has been set yet.
        return (marker);
    }

    /**
     * Set the marker image (3D)
     */
    public void Marker(DV Marker) {
        throw new Error("Method not implemented (yet).");
    }

    /**
     * Get the marker image
     */
    public DV Marker3D() {
        throw new Error("Method not implemented (yet).");
    }

    /**
     * Get structuring element in 2D
     */
    @Override
    public StructuringElement getStructuringElement() {
        return null;
    }

    /**
     * Sets the structuring element in 2D
     */
    @Override
    public void setStructuringElement(StructuringElement ES) {
    }

    /**
     * Changes parameters
     */
    @Override
    public void Parameters(Object... parameters) {
        return;
    }

    /**
     * Gets parameters
     */
    @Override
    public List<Object> Parameters() {
        return null;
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

    /**
     * Clone method
     */
    @Override
    public MorphoFilterMarker Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
