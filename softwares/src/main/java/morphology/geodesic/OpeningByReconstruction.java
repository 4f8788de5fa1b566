/*
 * Computes an opening by reconstruction of 2D images. The source is eroded with an Erode filter,
 * and the source, that eroded image and the result are handed to an UnderBuild filter. Each run
 * allocates a new eroded image instead of keeping a buffer, so the instance holds no image state
 * between calls apart from the two filters. The structuring element lives only in the Erode
 * filter; the constructor, setStructuringElement, the overloads taking an element and Parameters
 * all route to it.
 */
package morphology.geodesic;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Erode;
import morphology.MorphoFilter;
import morphology.MorphoFilterMarker;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * OPENING by reconstruction
 *
 */
public class OpeningByReconstruction implements MorphoFilter {

    // Elemental filters
    protected Erode erode = new Erode();
    /**
     * Protected, so subclasses and classes in this package can replace either step before Filter
     * runs.
     */
    protected UnderBuild rec = new UnderBuild();

    /**
     * Constructor
     */
    public OpeningByReconstruction() {
    }

    /**
     * Constructor
     */
    public OpeningByReconstruction(StructuringElement se) {
        // With the no-argument constructor instead, the erosion uses whatever element Erode starts
        // with.
        setStructuringElement(se);
    }

    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        // The element stays set for later calls, since it is kept in the Erode filter rather than
        // used only for this run.
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // erode.Filter(source, nbCPU) returns a new image that serves once as UnderBuild's second
        // argument and is not kept afterwards. This matches Opening's order of reference, marker,
        // result.
        rec.Filter(source, erode.Filter(source, nbCPU), result, nbCPU);
    }

    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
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

    /**
     * Get structuring element in 2D
     */
    @Override
    public StructuringElement getStructuringElement() {
        return (erode.getStructuringElement());
    }

    /**
     * Sets the structuring element in 2D
     */
    @Override
    public void setStructuringElement(StructuringElement se) {
        erode.setStructuringElement(se);
    }

    /**
     * Changes parameters
     */
    @Override
    public void Parameters(Object... parameters) {
        // Exactly one argument is accepted. It is cast to StructuringElement, so an argument of
        // any other type throws ClassCastException before the element changes.
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        setStructuringElement((StructuringElement) parameters[0]);
    }

    /**
     * Gets parameters
     */
    @Override
    public List<Object> Parameters() {
        // Read from the Erode filter, the same object the setter and the Parameters setter write
        // to.
        return (erode.Parameters());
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
