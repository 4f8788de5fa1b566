/*
 * Filters an image with a morphological opening or closing along several oriented line structuring
 * elements, then merges the results pixel by pixel with a maximum or a minimum. Orientations are
 * first registered into a shared list through AddOrientation or AddStructuringElement. Filter then
 * runs the first element straight into the result and runs each further element into a reusable
 * scratch image, which is folded into the result. The public flags opening and max choose the
 * operation and the merge, and they are read on every Filter call. Kill releases the operators,
 * the scratch image and the list, so orientations must be added again before filtering.
 */
package morphology.filters;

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

import processing.filters.SignalFilter;

public class MinMaxOrientations implements MorphoFilter{
    /**
     * Holds the oriented elements in insertion order. The first element seeds the result in Filter
     * and the others are merged into it. Duplicates are kept, and each copy is applied again.
     */
    private List<StructuringElement> ses = 
            new ArrayList<StructuringElement>(11);
    /** True means 'opening', else 'closing'. */
    public boolean opening = true;
    /** True means 'maximum', else 'minimum'. */
    public boolean max = true;
    
    private Close close = new Close();
    private Open open = new Open();
    /**
     * Scratch image for every element after the first. It is kept between calls and reallocated
     * only when the source differs in size or type, so repeated filtering of same-shaped images
     * reuses it.
     */
    private BufferedImage imtmp = null;
    
    @Override
    public synchronized void Kill() {
        open.Kill();
        close.Kill();
        
        imtmp = null;
        
        ses.clear();
    }
    
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        
        Filter(source, result, nbCPU);
        
        return result;
    }
    
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        
        Filter(source, result, nbCPU);
        
        return result;
    }
    
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU) {
        Filter(source, result, nbCPU);
    }
    
    //Opens (or closes) with each structuring element and keeps the
    //pixelwise maximum (or minimum) of all results.
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        if (ses.isEmpty()) {
            throw new IllegalStateException("No orientations defined. Use AddOrientations or AddStructuringElement.");
        }
        
        if (opening) {
            // The first element writes the result directly, so the merge loop needs no neutral
            // starting image such as all black or all white.
            open.Filter(source, ses.get(0), result, nbCPU);
        }
        else {
            close.Filter(source, ses.get(0), result, nbCPU);
        }
        
        if (imtmp == null || !ImageTools.areDimensionsAndTypeEqual(source, imtmp)) {
            imtmp = null;
            imtmp = ImageNew.Same(source);
        }
        
        
        // Starts at index 1 because element 0 has already filled the result. With three elements
        // and max true, the result ends as the pixelwise maximum of the three openings.
        for (int i = 1; i < ses.size(); i++) {
            if (opening)
                open.Filter(source, ses.get(i), imtmp, nbCPU);
            else
                close.Filter(source, ses.get(i), imtmp, nbCPU);
            
            // The result is both an input and the output here, so it accumulates the running
            // maximum or minimum across iterations.
            if (max)
                ImageOperations.Maximum(imtmp, result, result);
            else
                ImageOperations.Minimum(imtmp, result, result);
        }
    }
    
    @Override
    public StructuringElement getStructuringElement() {
        throw new UnsupportedOperationException("Not relevant for this class!");
    }
    
    @Override
    public void setStructuringElement(StructuringElement se) {
        throw new UnsupportedOperationException("Not relevant for this class! Use AddStructuringElement or AddOrientation.");
    }
    
    /** Add an orientation in order to perform the minima/maxima in several directions. Orientation is given in degree. */
    public void AddOrientation(int orientation, int order) {
        // Order is passed as the first constructor value of every element built here, and it must
        // be positive.
        if (order <= 0) {
            throw new IllegalArgumentException("order <= 0");
        }
        
        StructuringElement se = null;
        // The angles 0, 45, 90 and 135 map to dedicated element types. Any other angle from 1 to
        // 179 becomes a generic SEGMENT carrying the angle, so 30 gives {order, SEGMENT, 30},
        // while -10 or 180 is rejected.
        switch (orientation) {
            case 0: 
                se = new StructuringElement(new Object[]{order, StructuringElement.HORIZONTAL});
                break;
            case 45: 
                se = new StructuringElement(new Object[]{order, StructuringElement.DIAGONAL45});
                break;
            case 90: 
                se = new StructuringElement(new Object[]{order, StructuringElement.VERTICAL});
                break;
            case 135: 
                se = new StructuringElement(new Object[]{order, StructuringElement.DIAGONAL135});
                break;
            default:
                if (orientation < 0) {
                    throw new IllegalArgumentException("orientation < 0");
                }
                if (180 <= orientation) {
                    throw new IllegalArgumentException("180 <= orientation");
                }
                se = new StructuringElement(new Object[]{order, StructuringElement.SEGMENT, orientation});
                break;
        }
        
        AddStructuringElement(se);
    }
    
    /** Add an oriented structuring element in order to perform the minima/maxima in several directions. */
    public void AddStructuringElement(StructuringElement se) {
        // Only line-like element types pass; any other type throws and leaves the list unchanged.
        // A null element throws a NullPointerException from getType.
        switch (se.getType()) {
            case StructuringElement.SEGMENT:
            case StructuringElement.VERTICAL:
            case StructuringElement.HORIZONTAL:
            case StructuringElement.DIAGONAL45:
            case StructuringElement.DIAGONAL135:
                ses.add(se);
                break;
                
            default: 
                throw new IllegalArgumentException("Oriented structuring element required.");
        }
    }
    
    /** Cleans all possible orientations in order to perform the minima/maxima in several directions. */
    public void CleanOrientations() {
        ses.clear();
    }
    
    public DV Filter(DV source, int nbCPU) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public StructuringElement3D getStructuringElement3D(){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setStructuringElement3D(StructuringElement3D se){
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void Parameters(Object... parameters) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public List<Object> Parameters() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public int BorderEffectSizeX() {
        if (ses.isEmpty()) {
            throw new IllegalStateException("No orientations/ses defined.");
        }
        int be = 0;
        be = ses.get(0).getSizeX();
        // Takes the largest width over all elements, then halves it with a right shift: widths 7
        // and 11 give 11 >> 1 = 5.
        for (int i = 1; i < ses.size(); i++) {
            if (be < ses.get(i).getSizeX())
                be = ses.get(i).getSizeX();
        }
        return be >> 1;
    }
    
    @Override
    public int BorderEffectSizeY() {
        if (ses.isEmpty()) {
            throw new IllegalStateException("No orientations/ses defined.");
        }
        int be = 0;
        be = ses.get(0).getSizeY();
        // Same as the X case but over heights, so a mix of horizontal and vertical lines yields
        // different X and Y margins.
        for (int i = 1; i < ses.size(); i++) {
            if (be < ses.get(i).getSizeY())
                be = ses.get(i).getSizeY();
        }
        return be >> 1;
    }
    
    @Override
    public int BorderEffectSizeZ() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public SignalFilter Clone() {
        MinMaxOrientations mmo = new MinMaxOrientations();
        mmo.max = max;
        mmo.opening = opening;
        
        // The copy shares the same element objects through AddStructuringElement. It gets its own
        // Open, Close and scratch image, and the scratch image is allocated on its first Filter
        // call.
        for (int i = 0; i < ses.size(); i++){
            mmo.AddStructuringElement(ses.get(i));
        }
        
        return mmo;
    }
}
