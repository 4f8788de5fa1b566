/*
 * Averages, sample by sample, the morphological closing and opening of an image computed with one
 * shared structuring element. Each entry point that takes an element stores it in both the Close
 * and the Open member through Parameters, then runs the two-image Filter. That Filter checks
 * result against source, fills two cached buffers and combines them with ImageArithmetic.Average.
 */
package morphology.filters.loco;

import dv.DV;

import images.ImageArithmetic;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Close;
import morphology.MorphoFilter;
import morphology.Open;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

public class LinearOpenClose implements MorphoFilter {

    /**
     * Each operator keeps its own element; setStructuringElement writes the same one to both so
     * the two results use one neighbourhood.
     */
    private Close close = new Close();
    private Open open = new Open();
    
    /**
     * Intermediate images kept between calls and replaced only when the source's size or type
     * changes. Concurrent calls on one instance would overwrite each other's intermediates.
     */
    private BufferedImage opened, closed;
    
    /**
     * Average of the closing and the opening of source.
     * @param source
     * @param se
     * @param nbCPU
     * @return Lin. Open-Close
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        // A fresh image with the source's width, height and type, so the shape check in the
        // two-image Filter passes. The constructor refuses TYPE_CUSTOM.
        BufferedImage result = new BufferedImage(
                source.getWidth(),
                source.getHeight(),
                source.getType());
        Filter(source, se, result, nbCPU);
        return result;
    }

    /**
     * Average of the closing and the opening of source.
     * @param source
     * @param se
     * @param result
     * @param nbCPU
     */
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
            
            // The element stays set after this call, so later calls without an element reuse it.
            Parameters(se);
        
        Filter(source, result, nbCPU);
    }

    /**
     * Average of the closing and the opening of source.
     * @param source
     * @param nbCPU
     * @return Lin. Open-Close
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = new BufferedImage(
                source.getWidth(),
                source.getHeight(),
                source.getType());
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Average of the closing and the opening of source.
     * @param source
     * @param result
     * @param nbCPU
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // Result must match source exactly, because the average is written straight into it.
        if (ImageTools.areDimensionsAndTypeEqual(source, result) == false) {
            throw new IllegalArgumentException("Image source and result have different dimensions or type.");
        }

        // Testing closed alone is enough, since opened is always allocated with it. Nulling both
        // first releases the old buffers before the new ones are made.
        if(closed==null || ImageTools.areDimensionsAndTypeEqual(source,closed)==false){
            opened=null;
            closed=null;
            closed=ImageNew.Same(source);
            opened=ImageNew.Same(source);            
        }
        // Closing and opening each read only source and write to separate buffers, so the two
        // steps can run in either order.
        close.Filter(source, closed, nbCPU);
        open.Filter(source, opened, nbCPU);

        // Both arguments have the source's shape by construction, and result passed the check
        // above.
        ImageArithmetic.Average(closed, opened, result);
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
        // Returns the opening's element; close holds the same one after any setter.
        return open.getStructuringElement();
    }

    @Override
    public void setStructuringElement(StructuringElement se) {
        close.setStructuringElement(se);
        open.setStructuringElement(se);
    }

    
    public void Marker(BufferedImage marker) {
        return;
    }

    public BufferedImage Marker() {
        return null;
    }
    
    
    /**
     * @param parameters: the first one is an instance of StructuringElement. 
     */
    @Override
    public void Parameters(Object... parameters) {
        // Extra arguments are ignored. An empty array throws ArrayIndexOutOfBoundsException, and a
        // non-element first argument throws ClassCastException before either operator is changed.
        setStructuringElement((StructuringElement) parameters[0]);
    }

    @Override
    public List<Object> Parameters() {
       // Reports only the opening's parameters; the closing was given the same element through
       // setStructuringElement.
       return open.Parameters();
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
    public MorphoFilter Clone(){
        throw new UnsupportedOperationException("Not supported (yet).");
    }
}
