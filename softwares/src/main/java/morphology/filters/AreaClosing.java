package morphology.filters;

import dv.DV;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.Invert;

import utils.memory.Allocator;

/**
 * Area Closing.
 *
 * Closing a gray level or binary image. The areas of each pixel are sorted in increasing order.
 *
 * Let a Closing of area lambda. Let a total order on pixels. Let im an binary image. Let sort the
 * pixels of the foreground of this binary image. area = AreaClosing
 *
 * for each pixel p of im, in increasing order if total_order(p) successor p: 1) area[p] <- 0
 * (least element) 2) for all pixel p' pixel-adjacent to p: 3) if (area[p'] not in canonical
 * element) Union(p',p) if Area(canonical_element(p))&gt;=lambda then area[canonical_element(p)] = 1
 * else area[p]=0
 *
 * The closing is computed as the inverse of the area opening of the inverted image.
 *
 * @see AreaOpening
 */
public class AreaClosing implements MorphoFilter {

    /**
     * Access to a allocator instance.
     *
     * @see Allocator
     */
    private Allocator allocator;
    /**
     * True if adjacency is eightconnex, false is it is 4-connex.
     */
    private boolean EightConnex;
    /**
     * Area value of the closing.
     */
    private int Lambda;
    /**
     * Access to a Invert filter instance.
     *
     * @see Invert
     */
    private Invert invert;
    /**
     * Access to a AreaOpening filter instance.
     *
     * @see AreaOpening
     */
    private AreaOpening areaop;

    /**
     * Class constructor.
     */
    public AreaClosing() {
        // Defaults are 8-connexity and area 1. With area 1 the wrapped opening keeps every pixel
        // at its own level, so an unconfigured closing returns the image unchanged.
        allocator = Allocator.Instance();
        EightConnex = true;
        Lambda = 1;
        invert = new Invert();
        areaop = new AreaOpening();
    }

    @Override
    public void Kill() {
        // Frees the labeling instance held by the wrapped opening.
        areaop.Kill();
    }

    /**
     * Sets the structuring element (ignored here) and closes the source image.
     *
     * @param source
     *            source image. Binary or gray levels images.
     * @param se
     *            Structuring element.
     * @param nbCPU
     *            Number of processors to be used.
     * @return area closing image.
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        // setStructuringElement is empty here, so the element is ignored and the closing runs with
        // the current Lambda; AreaOpening instead takes its size from the element's order.
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    /**
     * Sets the structuring element (ignored here) and closes the source image.
     *
     * @param source
     *            source image. Binary or gray levels images.
     * @param se
     *            Structuring element.
     * @param result
     *            area closing image. Result and source image must have the same type.
     * @param nbCPU
     *            Number of processors to be used.
     */
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    /**
     * Closing the source image.
     *
     * @param source
     *            source image.
     * @return Area Closing image.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Closing the source image.
     *
     * @param source
     *            source image.
     * @param result
     *            Closing image.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // nbCPU is not passed on; the stored Lambda and connexity are used.
        Filter(source, result, Lambda, EightConnex);
    }

    /**
     * Closing of area size.
     *
     * @param source
     *            source image. Binary or gray levels image.
     * @param size
     *            area size.
     * @param EightConnex
     *            neighbor connexity: true = 8-connexity, false = 4-connexity.
     * @return area Closing image.
     */
    public BufferedImage Filter(BufferedImage source, int size, boolean EightConnex) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, size, EightConnex);
        return result;
    }

    /**
     * Closing of size size.
     *
     * @param source
     *            source image. Binary or gray levels image.
     * @param result
     *            area Closing. Result and source image must have the same type.
     * @param size
     *            area size.
     * @param EightConnex
     *            neighbor connexity: true = 8-connexity, false = 4-connexity.
     */
    public void Filter(BufferedImage source, BufferedImage result, int size, boolean EightConnex) {
        // Scratch image holding the inverted source, released at the end of this call.
        BufferedImage iminv = ImageNew.Same(source);

        // Validates size before any work (below 1 throws IllegalArgumentException) and stores size
        // and connexity, so later calls without them reuse these values.
        Parameters(size, EightConnex);

        // Closing by duality: invert, open, invert back. Dark regions whose area is below size are
        // raised until their area reaches size, bright ones keep their levels.
        invert.Filter(source, iminv, 1);
        areaop.Filter(iminv, result, size, EightConnex);
        // The second inversion runs in place on result, so result ends up holding the closing.
        invert.Filter(result, result, 1);

        iminv = allocator.Release(iminv);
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
     * Choice of pixel adjacency.
     *
     * @param EightConnex
     *            true = 8-adjacency, false = 4-adjacency.
     */
    public void EightConnex(boolean EightConnex) {
        this.EightConnex = EightConnex;
    }

    /**
     * Gets pixel adjacency.
     *
     * @return true is 8-adjacency, false if 4-adjacency.
     */
    public boolean EightConnex() {
        return EightConnex;
    }

    /**
     * Size of the closing.
     *
     * @param Lambda
     *            Size
     */
    public void Lambda(int Lambda) {
        // Area must be at least 1; zero and negative sizes are rejected.
        if (Lambda <= 0) {
            throw new IllegalArgumentException("Bad value of argument: value < 1.");
        }
        this.Lambda = Lambda;
    }

    /**
     * Gets size of closing.
     *
     * @return size of closing.
     */
    public int Lambda() {
        return Lambda;
    }

    /**
     * Gets structuring element.
     *
     * @return the structuring element (useless here...)
     */
    @Override
    public StructuringElement getStructuringElement() {
        return null;
    }

    /**
     * Store the structuring element (useless here...)
     *
     * @param ES
     */
    @Override
    public void setStructuringElement(StructuringElement ES) {
    }

    /**
     * Store the marker image (useless here...)
     */
    public void Marker(BufferedImage marker) {
    }

    /**
     * gets marker image.
     *
     * @return null
     */
    public BufferedImage Marker() {
        return null;
    }

    /**
     *
     * Sets the internal parameters.
     *
     * @param parameters
     *            Integer : size of closing, Boolean: true = 8-connexity, false = 4-connexity
     */
    @Override
    public void Parameters(Object... parameters) {
        // Expects exactly (Integer size, Boolean eightConnex) in that order; another type fails
        // with ClassCastException and a null with NullPointerException on unboxing. Size goes
        // through Lambda(int), so values below 1 are rejected.
        if (parameters.length != 2) {
            throw new IllegalArgumentException("Exactly 2 parameters required.");
        }
        Lambda((Integer) parameters[0]);
        EightConnex((Boolean) parameters[1]);
    }

    /**
     *
     * Gets the internal parameters the area Closing filter in an object vector.
     *
     * @return element 1: size of closing, element 2: true = 8-connexity, false = 4-connexity
     */
    @Override
    public List<Object> Parameters() {
        List<Object> params = new ArrayList<Object>(2);
        params.add(Lambda);
        params.add(EightConnex);
        return params;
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
