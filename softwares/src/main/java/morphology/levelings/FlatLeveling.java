/*
 * Computes a flat leveling: starting from the marker, each pass rebuilds every pixel as the
 * maximum of the current erosion and of the dilation capped by the reference, and passes repeat
 * until nothing changes. Every Filter overload funnels into Filter(reference, result, nbCPU),
 * which reads the marker stored by Marker and writes into the caller's result image. Four work
 * images are kept in fields between passes and are released once the loop converges. The Dilate
 * and Erode operators share one structuring element, a square built with parameter 1.
 */
package morphology.levelings;

import dv.DV;

import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Dilate;
import morphology.Erode;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
 * Build a flat leveling of a reference image from a marker image.
 */
public class FlatLeveling implements MorphoFilter, Leveling {
    private StructuringElement se = new StructuringElement(new Object[]{1, StructuringElement.SQUARE});
    protected Dilate dilate = new Dilate(se);
    protected Erode erode = new Erode(se);
    /**
     * Stays -1 until the first Filter call; it then counts the passes that changed the result.
     */
    private int Iterations = -1;
    private BufferedImage marker = null;
    /**
     * Work images sized like the reference; they are nulled on convergence, so the check before
     * the loop reallocates them on the next call.
     */
    private BufferedImage Ero, Dil, Res, Tmp;

    @Override
    public synchronized void Kill() {
        // Releases both operators and drops the marker and work images, so a later Filter needs a
        // new marker first.
        dilate.Kill();
        erode.Kill();
        marker = null;
        Ero = null; Dil = null; Res = null; Tmp = null;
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
        // Stores the marker first, because the three-argument Filter reads it from the field.
        Marker(marker);
        Filter(reference, result, nbCPU);
    }

    public BufferedImage Filter(BufferedImage source, StructuringElement se,
            int nbCPU) {
        setStructuringElement(se);
        return Filter(source, nbCPU);
    }

    public void Filter(BufferedImage source, StructuringElement se,
            BufferedImage result, int nbCPU) {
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
    public void Filter(BufferedImage reference, BufferedImage result, int nbCPU) {
        if (!ImageTools.areDimensionsAndTypeEqual(reference, result)) {
            throw new IllegalArgumentException(
                    "Images must have identic dimensions and types.");
        }
        if (marker == null) {
            throw new IllegalArgumentException("Any marker defined.");
        }
        if (!ImageTools.areDimensionsAndTypeEqual(reference, marker)) {
            throw new IllegalArgumentException(
                    "Dimensions or type of reference and marker are different.");
        }
        // Ero serves as the sentinel for all four work images, which are always allocated and
        // released together.
        if (Ero == null || !ImageTools.areDimensionsAndTypeEqual(reference, Ero)) {
            Ero = ImageNew.Same(reference);
            Dil = ImageNew.Same(reference);
            Res = ImageNew.Same(reference);
            Tmp = ImageNew.Same(reference);
        }
        // The marker is the starting point, and result is overwritten in place on every pass.
        ImageNew.Copy(marker, result);
        Iterations = 0;
        // Iterate until the result no longer changes.
        while (true) {
            erode.Filter(result, Ero, nbCPU);
            dilate.Filter(result, Dil, nbCPU);
            // Example: with reference 100 and a dilation of 160 around a pixel, Tmp is 100, so the
            // reference caps growth.
            ImageOperations.Minimum(reference, Dil, Tmp);
            // Continuing the example, an erosion of 120 gives Res 120, so pixels above the
            // reference come down only as far as their neighbourhood minimum allows.
            ImageOperations.Maximum(Tmp, Ero, Res);
            // Stops when a pass changes no pixel; Iterations then holds the number of passes that
            // did change something, so 0 means the marker was already stable.
            if (ImageTools.areEqual(result, Res)) {
                Dil = null;
                Ero = null;
                Tmp = null;
                Res = null;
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

    @Override
    public int Iterations() {
        return Iterations;
    }

    @Override
    public void Parameters(Object... parameters) {
    }

    @Override
    public List<Object> Parameters() {
        return null;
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
