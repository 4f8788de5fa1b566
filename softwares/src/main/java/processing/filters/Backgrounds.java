/*
 * Builds a background estimate of a greyscale image in two stages: one rank or morphological pass
 * with the structuring element, then averaging of that pass with the same element. The `mode`
 * field selects the first stage: closing for FromMaxima, median for FromMedian, or opening for
 * FromMinima. Every BufferedImage overload ends in the four-argument Filter. That method writes
 * the first stage into the instance's `tmp` buffer and then averages `tmp` into the result. The
 * structuring element must be set, through setStructuringElement or Parameters, before any
 * overload that does not take one is used.
 */
package processing.filters;

import dv.DV;

import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.Close;
import morphology.MorphoFilter;
import morphology.Open;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

public class Backgrounds implements MorphoFilter {

    /**
     * The mode codes are negative and are tested only by the switch in Filter. Any other integer
     * stored in `mode` passes Parameters and fails only once filtering runs.
     */
    public static final int FromMaxima = -1;
    public static final int FromMinima = -2;
    public static final int FromMedian = -3;

    private Average average = new Average();
    private Close close = new Close();
    private Median median = new Median();
    private Open open = new Open();
    private StructuringElement se = null;
    /**
     * Holds the output of the first stage between the two stages and is kept on the instance, so
     * later calls with images of the same size and type reuse it instead of allocating again.
     */
    private BufferedImage tmp;

    /**
     * Defines the mode of backgrounds extraction.
     * <ul>
     * <li>If <b>FromMedian</b> then the greyscale median filter is applied before averaging.</li>
     * <li>If <b>FromMinima</b> then an opening filter is applied before averaging and background extraction.
     * <li>If <b>FromMaxima</b> then a closing filter is applied before averaging and background extraction.
     * </ul>
     */
    public int mode = FromMaxima;

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // The structuring element starts out null and is assigned only by setStructuringElement or
        // Parameters.
        if (se == null)
            throw new IllegalArgumentException("Structuring element not defined.");
        Filter(source, se, result, nbCPU);
    }

    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, se, result, nbCPU);
        return result;
    }

    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {

        if (!ImageTools.areDimensionsAndTypeEqual(source, result))
            throw new IllegalArgumentException("Images source and result have different type or dimensions.");

        // Stores result of previous morphological operation
        if ((tmp == null) || !ImageTools.areDimensionsAndTypeEqual(source, tmp)) {
            tmp = null;
            tmp = ImageNew.Same(source);
        }
        else ImageOperations.Fill(tmp, 0);


        // An unknown mode throws here, after `tmp` has already been allocated or cleared.
        switch (mode) {
            case FromMaxima:
                close.Filter(source, se, tmp, nbCPU);
                break;
            case FromMedian:
                median.Filter(source, se, tmp, nbCPU);
                break;
            case FromMinima:
                open.Filter(source, se, tmp, nbCPU);
                break;
            default:
                throw new IllegalArgumentException("Unknown mode.");
        }

        // Averages
        Average.CreateMask(se);
        average.Filter(tmp, se, result, nbCPU);
    }

    /**
     * Volumetric filtering is not provided; every DV overload throws Error.
     */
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

    @Override
    public StructuringElement getStructuringElement() {
        return se;
    }

    @Override
    public void setStructuringElement(StructuringElement se) {
        this.se = se;
    }

    /**
     * The 3D element is not stored: the getter always returns null and the setter ignores its
     * argument.
     */
    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

    public void setStructuringElement3D(StructuringElement3D se) {
    }

    @Override
    public void Parameters(Object... parameters) {
        // Exactly two parameters are expected, in the order element then mode. A value of the
        // wrong type throws ClassCastException, and a null mode throws NullPointerException during
        // unboxing.
        if (parameters.length != 2)
            throw new IllegalArgumentException("Exactly two parameters required.");
        se = (StructuringElement) parameters[0];
        mode = (Integer) parameters[1];
    }

    @Override
    public List<Object> Parameters() {
        // Returned in the same order that Parameters(Object...) reads, so this list can be passed
        // back to restore the state.
        List<Object> list = new ArrayList<Object>(2);
        list.add(se);
        list.add(mode);
        return list;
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
    public SignalFilter Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
