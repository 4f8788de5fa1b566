/*
 * Averages, sample by sample, the outputs of an ASFilterCloseOpen and an ASFilterOpenClose applied
 * to the same source. Filter(source, result) checks that result matches the source, fills the two
 * cached buffers, co and oc, then combines them with ImageArithmetic.Average. A structuring
 * element passed to any setter or to Parameters goes to both inner filters.
 */
package morphology.filters.loco;

import dv.DV;

import images.ImageArithmetic;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;
import morphology.filters.ASFilterCloseOpen;
import morphology.filters.ASFilterOpenClose;

public class LinearASF implements MorphoFilter {

    private ASFilterOpenClose asfoc = new ASFilterOpenClose();
    private ASFilterCloseOpen asfco = new ASFilterCloseOpen();
    /**
     * Scratch buffers for the two inner outputs, reused while the source keeps the same size and
     * type. Concurrent calls on one instance share them.
     */
    private BufferedImage oc, co;

    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        // A plain BufferedImage of the same width, height and type. The BufferedImage constructor
        // rejects TYPE_CUSTOM, so sources of that type fail here.
        BufferedImage result = new BufferedImage(
                source.getWidth(),
                source.getHeight(),
                source.getType());
        Filter(source, se, result, nbCPU);
        return result;
    }

    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        // Parameters casts the element and forwards it to both inner filters before the run.
        Parameters(se);
        Filter(source, result, nbCPU);
    }

    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = new BufferedImage(
                source.getWidth(),
                source.getHeight(),
                source.getType());
        Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        if (ImageTools.areDimensionsAndTypeEqual(source, result) == false) {
            throw new IllegalArgumentException("Image source and result have different dimensions or type.");
        }

        // Only oc is tested because co is always reallocated with it. Clearing both fields first
        // lets the old buffers be reclaimed before the new ones are allocated.
        if (oc == null || ImageTools.areDimensionsAndTypeEqual(source, oc) == false) {

            oc = null;
            co = null;
            co = ImageNew.Same(source);
            oc = ImageNew.Same(source);
        }
        
        // Both filters read only source and write to separate buffers, so their order does not
        // change the result.
        asfco.Filter(source, co, nbCPU);
        asfoc.Filter(source, oc, nbCPU);

        ImageArithmetic.Average(co, oc, result);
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
        return;
    }

    @Override
    public StructuringElement getStructuringElement() {
        return asfco.getStructuringElement();
    }

    @Override
    public void setStructuringElement(StructuringElement se) {
        asfco.setStructuringElement(se);
        asfoc.setStructuringElement(se);
    }

    public void Marker(BufferedImage marker) {
        return;
    }

    public BufferedImage Marker() {
        return null;
    }

    @Override
    public void Parameters(Object... parameters) {
        // Only the first argument is used. An empty array throws ArrayIndexOutOfBoundsException,
        // and a first argument that is not a StructuringElement throws ClassCastException.
        setStructuringElement((StructuringElement) parameters[0]);
    }

    @Override
    public List<Object> Parameters() {
        // Reports asfoc's parameters, while getStructuringElement reads asfco; both agree because
        // every setter writes both.
        return asfoc.Parameters();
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
