/*
 * Computes a geodesic opening of 2D images. The wrapped Erode filter erodes the reference into a
 * marker buffer, and UnderBuild then receives the reference, that marker and the result image, in
 * that order. The structuring element and parameters are not kept here: they are forwarded to the
 * Erode instance, so they only shape the erosion step. The marker buffer lives in the instance
 * between calls, and erosion must finish writing it before UnderBuild reads it.
 */
package morphology.geodesic;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Erode;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Geodesic opening.
 * The eroded reference is used as marker, then reconstructed under the reference.
 */
public class Opening implements MorphoFilter {
    private final UnderBuild ub = new UnderBuild();
    private final Erode erode = new Erode();

    /**
     * Scratch image the erosion writes into. Later calls reuse it as long as each new reference
     * has the same dimensions and type; otherwise a fresh one is made.
     */
    private BufferedImage marker = null;

    @Override
    public BufferedImage Filter(BufferedImage reference, int nbCPU) {
        BufferedImage result = ImageNew.Same(reference);
        Filter(reference, result, nbCPU);
        return result;
    }

    /**
     * The element is stored in the Erode filter before running, so it stays in effect for later
     * calls on this instance.
     */
    public BufferedImage Filter(BufferedImage reference, StructuringElement se, int nbCPU) {
        setStructuringElement(se);
        return Filter(reference, nbCPU);
    }

    public void Filter(BufferedImage reference, StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(reference, result, nbCPU);
    }

    @Override
    public void Filter(BufferedImage reference, BufferedImage result, int nbCPU) {
        /**
         * Cree le marqueur
         */
        if (marker == null || !ImageTools.areDimensionsAndTypeEqual(reference, marker)) {
            marker = null;
            marker = ImageNew.Same(reference);
        }
        // Erosion must run first because UnderBuild reads the marker it produces. The argument
        // order reference, marker, result matches the one OpeningByReconstruction uses.
        erode.Filter(reference, marker, nbCPU);

        ub.Filter(reference, marker, result, nbCPU);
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

    @Override
    public StructuringElement getStructuringElement() {
        // Read from the Erode filter, the same place setStructuringElement writes to.
        return (erode.getStructuringElement());
    }

    @Override
    public void setStructuringElement(StructuringElement ES) {
        // Only the erosion uses this element. Changing it alters the marker, and through the
        // marker the reconstructed result.
        erode.setStructuringElement(ES);
    }

    @Override
    public void Parameters(Object... parameters) {
        // There is no check here: the arguments reach Erode exactly as given.
        erode.Parameters(parameters);
    }

    @Override
    public List<Object> Parameters() {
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

    @Override
    public MorphoFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
