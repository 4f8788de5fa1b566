/*
 * Computes a rho-leveling: starting from the marker, each pass raises pixels by dilating an
 * opening of the current result and lowers them by eroding a closing. The raised image is capped
 * by the reference, the lowered one is then merged in, and passes repeat until the result is
 * stable. Every Filter overload funnels into Filter(reference, result, nbCPU), which reads the
 * marker stored by Marker. The four morphology operators are kept on the same structuring element
 * by setStructuringElement. Six work images are allocated lazily and reused across calls.
 */
package morphology.levelings;

import dv.DV;

import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Close;
import morphology.Dilate;
import morphology.Erode;
import morphology.Open;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Build a rho-leveling of a reference image from a marker image.
 */
public class RhoLeveling implements Leveling {
    /**
     * Used only to build the four operators; once setStructuringElement runs, the operators carry
     * the element, and getStructuringElement reads it from dilate.
     */
    private StructuringElement se = new StructuringElement(new Object[]{1, StructuringElement.SQUARE});
    protected Dilate dilate = new Dilate(se);
    protected Erode erode = new Erode(se);
    protected Open open = new Open(se);
    protected Close close = new Close(se);
    /**
     * Stays -1 until the first Filter call; it then counts the passes that changed the result.
     */
    private int Iterations = -1;
    private BufferedImage marker = null;
    private BufferedImage Ero, Op, Dil, Cl, Res, Tmp;

    @Override
    public synchronized void Kill() {
        // Releases all four operators and drops the marker and work images.
        dilate.Kill();
        erode.Kill();
        open.Kill();
        close.Kill();
        marker = null;
        Ero = null; Op = null; Dil = null; Cl = null; Res = null; Tmp = null;
    }

    /**
     * Constructor.
     */
    public RhoLeveling() {
    }

    /**
     * Constructor.
     * @param se Structuring element used by the underlying operators.
     */
    public RhoLeveling(StructuringElement se) {
        // Replaces the default square element in all four operators at once.
        setStructuringElement(se);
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
        if (!ImageTools.areDimensionsAndTypeEqual(reference, marker)) {
            throw new IllegalArgumentException(
                    "Dimensions or type of reference and marker are different.");
        }
        if (!ImageTools.areDimensionsAndTypeEqual(reference, result)) {
            throw new IllegalArgumentException(
                    "Dimensions or type of reference and marker are different.");
        }
        // Ero is the sentinel for all six work images, which are always allocated together and
        // reallocated only when the reference's size or type changes.
        if (Ero == null || !ImageTools.areDimensionsAndTypeEqual(reference, Ero)) {
            Ero = ImageNew.Same(reference);
            Cl = ImageNew.Same(reference);
            Dil = ImageNew.Same(reference);
            Op = ImageNew.Same(reference);
            Res = ImageNew.Same(reference);
            Tmp = ImageNew.Same(reference);
        }
        ImageNew.Copy(marker, result);
        Iterations = 0;
        // Iterate until the result no longer changes.
        while (true) {
            // Opening first removes bright structures that the element cannot fit inside, so only
            // the surviving parts are dilated and can push neighbours upward.
            open.Filter(result, Op, nbCPU);
            dilate.Filter(Op, Dil, nbCPU);
            // The maximum with result stops this branch from lowering any pixel.
            ImageOperations.Maximum(Dil, result, Dil);
            // Closing removes dark structures the element cannot fit inside before the erosion,
            // mirroring the opening branch.
            close.Filter(result, Cl, nbCPU);
            erode.Filter(Cl, Ero, nbCPU);
            // The minimum with result stops this branch from raising any pixel.
            ImageOperations.Minimum(Ero, result, Ero);
            // Caps upward growth at the reference, then lets the lowered branch win where it is
            // higher.
            ImageOperations.Minimum(reference, Dil, Tmp);
            ImageOperations.Maximum(Tmp, Ero, Res);
            // Stops at the first pass that changes no pixel; Iterations then equals the number of
            // passes that changed the result.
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
        return dilate.getStructuringElement();
    }

    @Override
    public void setStructuringElement(StructuringElement se) {
        // Sets the element on all four operators so the opening/dilation branch and the
        // closing/erosion branch use the same neighbourhood.
        close.setStructuringElement(se);
        dilate.setStructuringElement(se);
        erode.setStructuringElement(se);
        open.setStructuringElement(se);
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
        // The single parameter must be a StructuringElement; any other type fails the cast, and
        // the wrong count throws before it.
        setStructuringElement((StructuringElement) parameters[0]);
    }

    @Override
    public List<Object> Parameters() {
        // Reports dilate's parameters, which stand for all four operators because
        // setStructuringElement keeps them in step.
        return dilate.Parameters();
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
