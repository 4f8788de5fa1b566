/*
 * Computes a lambda leveling of an 8- or 16-bit gray image. Starting from the marker, each pass
 * compares every pixel with its neighbourhood shifted by Lambda: it can rise toward the reference
 * only where a neighbour exceeds it by more than Lambda, and it can fall only where a neighbour is
 * lower by more than Lambda. Passes repeat until the result stops changing. Every Filter overload
 * stores its marker or Lambda in fields and then calls Filter(reference, result, nbCPU), which
 * does the work. Six work images are allocated lazily and kept between calls.
 */
package morphology.levelings;

import dv.DV;

import images.ImageArithmetic;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.Dilate;
import morphology.Erode;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Build a lambda leveling of a gray level reference image from a marker image.
 */
public class LambdaLeveling implements MorphoFilter, Leveling {
    private StructuringElement se = new StructuringElement(new Object[]{1, StructuringElement.SQUARE});
    protected Dilate dilate = new Dilate(se);
    protected Erode erode = new Erode(se);
    /**
     * Stays -1 until the first Filter call; it then counts the passes that changed the result.
     */
    private int Iterations = -1;
    /**
     * Lambda is the step a neighbour must exceed; the default is 1, and Parameters(Object...) can
     * replace it.
     */
    private int Lambda = 1;
    private BufferedImage marker = null;
    /**
     * DilL and EroL hold the result shifted down and up by Lambda before dilation and erosion; the
     * others hold intermediate and final pass values.
     */
    private BufferedImage Dil, DilL, Ero, EroL, Res, Tmp;

    @Override
    public synchronized void Kill() {
        dilate.Kill();
        erode.Kill();
        marker = null;
        Dil = null; DilL = null; Ero = null; EroL = null; Res = null; Tmp = null;
    }

    /**
     * Constructor.
     */
    public LambdaLeveling() {
    }

    /**
     * Constructor.
     * @param Lambda Lambda value.
     */
    public LambdaLeveling(int Lambda) {
        // Goes through the setter so that all Lambda assignments take one path.
        Lambda(Lambda);
    }

    /**
     * Filter the reference image with the marker image.
     * @param reference Reference image on which the operation is done.
     * @param marker Image that marks areas of interest on the reference image
     * (areas to keep).
     * @param nbCPU Number of CPU.
     * @param Lambda Lambda value.
     * @return The filtered image.
     */
    public BufferedImage Filter(BufferedImage reference, BufferedImage marker,
            int Lambda, int nbCPU) {
        BufferedImage result = ImageNew.Same(reference);
        Filter(reference, marker, result, Lambda, nbCPU);
        return result;
    }

    /**
     * Filter the reference image with the marker image.
     * @param reference Reference image on which the operation is done.
     * @param marker Image that marks areas of interest on the reference image
     * (areas to keep).
     * @param result Image storing the result.
     * @param nbCPU Number of CPU.
     * @param Lambda Lambda value.
     */
    public void Filter(BufferedImage reference, BufferedImage marker,
            BufferedImage result, int Lambda, int nbCPU) {
        // Both fields must be set before the call, because the worker method reads them instead of
        // taking parameters.
        Marker(marker);
        Lambda(Lambda);
        Filter(reference, result, nbCPU);
    }

    @Override
    public BufferedImage Filter(BufferedImage reference, int nbCPU,
            BufferedImage marker) {
        BufferedImage result = ImageNew.Same(reference);
        Filter(reference, marker, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage reference, BufferedImage marker,
            BufferedImage result, int nbCPU) {
        Marker(marker);
        Filter(reference, result, nbCPU);
    }

    public BufferedImage Filter(BufferedImage reference,
            StructuringElement se, int nbCPU) {
        setStructuringElement(se);
        return Filter(reference, nbCPU);
    }

    public void Filter(BufferedImage source, StructuringElement se,
            BufferedImage result, int nbCPU) {
        setStructuringElement(se);
        Filter(source, result, nbCPU);
    }

    @Override
    public BufferedImage Filter(BufferedImage reference, int nbCPU) {
        BufferedImage result = ImageNew.Same(reference);
        Filter(reference, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage reference, BufferedImage result,
            int nbCPU) {
        // The type's top value is passed to Add below, and it also rejects any image that is not
        // single-channel gray.
        int max = 0;
        switch (reference.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                max = 255;
                break;
            }
            case BufferedImage.TYPE_USHORT_GRAY: {
                max = 65535;
                break;
            }
            default:
                throw new IllegalArgumentException(
                        "Only gray level image required.");
        }
        if (!ImageTools.areDimensionsAndTypeEqual(reference, marker)) {
            throw new IllegalArgumentException(
                    "Dimensions or type of reference and marker are different.");
        }
        if (marker == null) {
            throw new IllegalArgumentException("Any marker defined.");
        }
        if (!ImageTools.areDimensionsAndTypeEqual(reference, result)) {
            throw new IllegalArgumentException(
                    "Dimensions or type of reference and marker are different.");
        }
        // Reallocates all six work images only when there are none yet or the reference's size or
        // type differs from the previous call.
        if (Ero == null || !ImageTools.areDimensionsAndTypeEqual(reference, Ero)) {
            Ero = ImageNew.Same(reference);
            EroL = ImageNew.Same(reference);
            Dil = ImageNew.Same(reference);
            DilL = ImageNew.Same(reference);
            Res = ImageNew.Same(reference);
            Tmp = ImageNew.Same(reference);
        }
        ImageNew.Copy(marker, result);
        Iterations = 0;
        // Iterate until the result no longer changes.
        while (true) {
            // Example with Lambda 1 and a pixel at 50: a neighbour at 52 becomes 51 here, so after
            // dilation and the maximum with result the pixel can reach 51, while a neighbour at 51
            // becomes 50 and leaves it unchanged.
            ImageArithmetic.Subtract(result, Lambda, DilL, 0, 0);
            dilate.Filter(DilL, Dil, nbCPU);
            // Taking the maximum with result keeps Dil at or above the current value, so the shift
            // by Lambda never lowers a pixel on this branch.
            ImageOperations.Maximum(result, Dil, Dil);
            // The type's top value computed above is passed in the last two arguments.
            ImageArithmetic.Add(result, Lambda, EroL, max, max);
            erode.Filter(EroL, Ero, nbCPU);
            // Symmetric to the dilation branch: Ero never exceeds the current value, and a pixel
            // can only drop below a neighbour that is lower by more than Lambda.
            ImageOperations.Minimum(result, Ero, Ero);
            // Caps upward growth at the reference, then lets the lowered branch win where it is
            // higher, exactly as in the flat leveling.
            ImageOperations.Minimum(reference, Dil, Tmp);
            ImageOperations.Maximum(Tmp, Ero, Res);
            // Unlike FlatLeveling, the work images are kept after convergence and reused by the
            // next call of the same size and type.
            if (ImageTools.areEqual(result, Res)) {
                return;
            }
            ImageNew.Copy(Res, result);
            Iterations++;
        }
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

    public void Filter(DV source, StructuringElement3D se, DV result,
            int nbCPU) {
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

    @Override
    public StructuringElement getStructuringElement() {
        return se;
    }

    @Override
    public void setStructuringElement(StructuringElement se) {
    }

    public int Lambda() {
        return Lambda;
    }

    public void Lambda(int Lambda) {
        this.Lambda = Lambda;
    }

    @Override
    public int Iterations() {
        return Iterations;
    }

    @Override
    public void Parameters(Object... parameters) {
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        // The single parameter must be an Integer; any other type fails with a ClassCastException,
        // and the wrong count throws before it.
        Lambda(((Integer) parameters[0]).intValue());
    }

    @Override
    public List<Object> Parameters() {
        // Returns a new list holding only Lambda, mirroring what Parameters(Object...) accepts.
        List<Object> params = new ArrayList<>(1);
        params.add(Lambda);
        return params;
    }

    @Override
    public Leveling Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }

    @Override
    public int BorderEffectSizeX()
    {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    @Override
    public int BorderEffectSizeY()
    {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    @Override
    public int BorderEffectSizeZ()
    {
        throw new IllegalStateException("Method not implemented (yet).");
    }
}
