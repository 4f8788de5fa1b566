package morphology;

import dv.DV;
import dv.DvArithmetic;
import dv.DvNew;
import dv.DvTools;

import images.ImageArithmetic;
import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.List;

import utils.memory.Allocator;

/**
 * White Top Hat Extended : the initial image minus the closing of its opening.
 */
@SuppressWarnings("all")
public class WhiteTopHatExtended implements MorphoFilter {

    private Allocator allocator = Allocator.Instance();
    /** Opening */
    protected Open open = new Open();
    /** Closing */
    protected Close close = new Close();
    private DV resopdv;
    private DV rescldv;

    public WhiteTopHatExtended() {
    }

    @Override
    public synchronized void Kill()
    {
        close.Kill();
        open.Kill();

        if(resopdv != null)
        {
            resopdv.Kill();
            rescldv.Kill();
        }
    }

    public WhiteTopHatExtended(StructuringElement se){
        setStructuringElement(se);
    }

    public WhiteTopHatExtended(StructuringElement3D se){
        setStructuringElement3D(se);
    }

    /**
     * Morphological filtering, Extended Top Hat.
     *
     * @param source Source image.
     * @param se Structuring element.
     * @param nbCPU Nb of thread to use.
     * @return The filtered image.
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        this.setStructuringElement(se);
        return this.Filter(source, nbCPU);
    }

    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        this.setStructuringElement(se);
        this.Filter(source, result, nbCPU);
    }

    /**
     * Morphological filtering, Extended Top Hat.
     *
     * @param source Source image.
     * @param nbCPU Nb of thread to use.
     * @return The filtered image.
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        this.Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Morphological filtering, Extended Top Hat.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // Extended top hat: source minus the closing of its opening. Two scratch images keep each
        // stage separate from the source, which is read again by the subtraction.
        BufferedImage resop, rescl;
        resop = ImageNew.Same(source);
        rescl = ImageNew.Same(source);
        open.Filter(source, resop, nbCPU);
        close.Filter(resop, rescl, nbCPU);
        ImageArithmetic.Subtract(source, rescl, result, 0, 0);
        resop = allocator.Release(resop);
        rescl = allocator.Release(rescl);
    }

    /**
     * Morphological filtering, Extended Top Hat.
     *
     * @param source Source array.
     * @param nbCPU Nb of thread to use.
     * @return The filtered array.
     */
    public DV Filter(DV source, int nbCPU) {
        DV result = DvNew.Same(source);
        this.Filter(source, result, nbCPU);
        return result;
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        // Both scratch volumes are created, replaced and killed together, so testing resopdv alone
        // is enough to tell whether rescldv exists too. Here the old pair is killed before
        // replacement.
        if (resopdv == null || !DvTools.areDimensionsAndTypeEqual(resopdv, source)) {
            if(resopdv != null)
            {
                resopdv.Kill();
                rescldv.Kill();
            }
            rescldv = resopdv = null;
            resopdv = DvNew.Same(source);
            rescldv = DvNew.Same(source);
        }
        // Order matters: opening first, then closing of that result; the reverse gives a different
        // filter.
        open.Filter(source, resopdv, nbCPU);
        close.Filter(resopdv, rescldv, nbCPU);
        DvArithmetic.Subtract(source, rescldv, result, 0, 0);
    }

    /**
     * Morphological filtering, Extended Top Hat.
     * 
     * @param source Source array.
     * @param se Structuring element.
     * @param nbCPU Nb of thread to use.
     * @return The filtered array.
     */
    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        DV result = DvNew.Same(source);
        this.Filter(source, se, result, nbCPU);
        return result;
    }

    /**
     * Morphological filtering, Extended Top Hat.
     * 
     * @param source Source array.
     * @param se Structuring element.
     * @param result Filtered array.
     */
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU){
        setStructuringElement3D(se);
        Filter(source, result, nbCPU);
    }

    public StructuringElement3D getStructuringElement3D(){
        return open.getStructuringElement3D();
    }

    /**
     * Opening and closing must hold the same element; every setter updates both, while getters
     * read the opening.
     */
    public void setStructuringElement3D(StructuringElement3D se)
    {
        open.setStructuringElement3D(se);
        close.setStructuringElement3D(se);
    }

    /**
     * Get the structuring element.
     *
     * @return Structuring element.
     */
    @Override
    public StructuringElement getStructuringElement() {
        return open.getStructuringElement();
    }

    /**
     * Set the structuring element. (Opening and Closing)
     *
     * @param se Structuring element.
     */
    @Override
    public void setStructuringElement(StructuringElement se) {
    	close.setStructuringElement(se);
        open.setStructuringElement(se);
    }

    /**
     * Modify the filter parameters : 1-Structuring element.
     * 
     * @param parameters
     *          As followed :<br/>
     *          1-Structuring element.
     */
    @Override
    public void Parameters(Object... parameters) {
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        if (parameters[0] instanceof StructuringElement) {
            this.setStructuringElement((StructuringElement) parameters[0]);
        } else if (parameters[0] instanceof StructuringElement3D) {
            this.setStructuringElement3D((StructuringElement3D) parameters[0]);
        } else {
            throw new IllegalArgumentException("The parameter is not a structuring element.");
        }
    }

    /**
     * Get the filter parameters : 1-Structuring element.
     * 
     * @return List of parameters.
     */
    @Override
    public List<Object> Parameters() {
        // Parameters come from the closing while the border sizes and getters come from the
        // opening; these agree only while both hold the same element.
        return close.Parameters();
    }

    @Override
    public int BorderEffectSizeX() {
        return open.BorderEffectSizeX();
    }

    @Override
    public int BorderEffectSizeY() {
        return open.BorderEffectSizeY();
    }

    @Override
    public int BorderEffectSizeZ() {
        return open.BorderEffectSizeZ();
    }

    /**
     * Return a deep copy of the objet.
     *
     * @return Copy of the objet.
     */
    @Override
    public MorphoFilter Clone() {
        WhiteTopHatExtended clone = new WhiteTopHatExtended();
        if (this.open.getStructuringElement() != null) {
            clone.setStructuringElement(this.open.getStructuringElement().Clone());
        }
        if (this.open.getStructuringElement3D() != null) {
            clone.setStructuringElement3D(this.open.getStructuringElement3D().Clone());
        }
        return clone;
    }
}
