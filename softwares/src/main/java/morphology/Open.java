package morphology;

import arrays.ArrayNew;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.fastMorphology.OpenSegmentDiagonal135;
import morphology.fastMorphology.OpenSegmentDiagonal45;
import morphology.fastMorphology.OpenSegmentX;
import morphology.fastMorphology.OpenSegmentY;
import morphology.fastMorphology.OpenSegmentZ;

import utils.memory.Allocator;

/**
 * 2D/3D Morphological Opening : erosion followed by a dilatation.
 */
@SuppressWarnings("all")
public class Open implements MorphoFilter {

    private Allocator allocator = Allocator.Instance();
    // Dilation et erosion
    private Dilate dilate = new Dilate();
    private Erode erode = new Erode();
    // Opening fast.
    private OpenSegmentX opensegx = new OpenSegmentX();
    private OpenSegmentY opensegy = new OpenSegmentY();
    private OpenSegmentZ opensegz = new OpenSegmentZ();
    private OpenSegmentDiagonal45 open45 = new OpenSegmentDiagonal45();
    private OpenSegmentDiagonal135 open135 = new OpenSegmentDiagonal135();
    private DV tmpdv = null;
    private StructuringElement SE = null;
    private StructuringElement3D SE3 = null;

    /**
     * Creation of the opening.
     */
    public Open() {
    }

    public Open(StructuringElement se){
        setStructuringElement(se);
    }

    @Override
    public synchronized void Kill()
    {
        dilate.Kill();
        erode.Kill();
        opensegx.Kill();
        opensegy.Kill();
        opensegz.Kill();
        open45.Kill();
        open135.Kill();
        if(tmpdv != null) tmpdv.Kill();
        tmpdv = null;
    }

    /**
     * Morphological filtering, opening.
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
     * Morphological filtering, opening.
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
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // The segment shortcuts apply only when the element asks for the fastest open/close path
        // and the image is not TYPE_CUSTOM; any other case falls through to erosion then dilation.
        // SE must have been set first, since it is dereferenced here without a null check.
        if (SE.useFastestAlgorithmOC() && source.getType() != BufferedImage.TYPE_CUSTOM) {
            switch (SE.getType()) {
                // The negative type codes select a one-directional segment opening; the 2D codes
                // -6..-3 are not the same as the 3D codes -5..-3 used for DV input. A type with no
                // case here also falls through to the general path.
                case StructuringElement.VERTICAL:
                    opensegy.Filter(source, SE.getSize(), result, nbCPU);
                    return;
                case StructuringElement.HORIZONTAL:
                    opensegx.Filter(source, SE.getSize(), result, nbCPU);
                    return;
                case StructuringElement.DIAGONAL45:
                    open45.Filter(source, SE.getSize(), result, nbCPU);
                    return;
                case StructuringElement.DIAGONAL135:
                    open135.Filter(source, SE.getSize(), result, nbCPU);
                    return;
            }
        }
        // Erosion must run before dilation for an opening; swapping the two calls gives a closing.
        // The intermediate buffer keeps the source untouched and is handed back to the allocator
        // once the dilation has read it.
        BufferedImage tmp = ImageNew.Same(source);
        erode.Filter(source, tmp, nbCPU);
        dilate.Filter(tmp, result, nbCPU);
        // Reassigning tmp to the value returned by Release keeps the local from referring to the
        // buffer after it goes back to the allocator.
        tmp = allocator.Release(tmp);
    }

    /**
     * Morphological filtering, opening.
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

    /**
     * Morphological filtering, opening.
     *
     * @param source Source array.
     * @param result Filtered array.
     * @param nbCPU Nb of thread to use.
     */
    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        // A 3D element is never derived from the 2D one, so DV filtering without a prior
        // setStructuringElement3D or Parameters call fails here rather than later inside the
        // erosion.
        if (SE3 == null) {
            throw new IllegalStateException("Any 3D structuring element defined.");
        }
        this.Filter(source, SE3, result, nbCPU);
    }

    /**
     * Morphological filtering, opening.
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
     * Morphological filtering, opening.
     *
     * @param source Source array.
     * @param se Structuring element.
     * @param result Filtered array.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        // Setting the element here also pushes it into the inner erode and dilate filters, so
        // later calls without an element reuse it.
        setStructuringElement3D(se);
        // Unlike the image path, this check does not look at the source type; here the 3D type
        // codes -5, -4 and -3 map to segments along z, y and x.
        if (se.useFastestAlgorithmOC()) {
            switch (se.getType()) {
                case StructuringElement3D.SEGMENTZ:
                    opensegz.Filter(source, se.getSize(), result, nbCPU);
                    return;
                case StructuringElement3D.SEGMENTY:
                    opensegy.Filter(source, se.getSize(), result, nbCPU);
                    return;
                case StructuringElement3D.SEGMENTX:
                    opensegx.Filter(source, se.getSize(), result, nbCPU);
                    return;
            }
        }

        // The scratch volume is kept between calls and rebuilt only when size or type change, so
        // repeated filtering of equal volumes allocates once. The old buffer is dropped without
        // Kill; Kill on this object releases only the current one.
        if (tmpdv == null || !DvTools.areDimensionsAndTypeEqual(tmpdv, source)) {
            tmpdv = null;
            tmpdv = DvNew.Same(source);
        }
        // Same order rule as the 2D path: erode into the scratch volume, then dilate into the
        // result.
        erode.Filter(source, tmpdv, nbCPU);
        dilate.Filter(tmpdv, result, nbCPU);
    }
    
    public StructuringElement3D getStructuringElement3D(){
        return SE3;
    }
    
    public void setStructuringElement3D(StructuringElement3D se){
        SE3 = se;
        dilate.setStructuringElement3D(se);
        erode.setStructuringElement3D(se);
    }
    
    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param SE Structuring element.
     * @param nbCPU Nb of thread to use.
     * @return The filtered image.
     */
    public int[] Filter(int[] source, StructuringElement SE, int nbCPU) {
        setStructuringElement(SE);
        return Filter(source, nbCPU);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param nbCPU Nb of thread to use.
     * @return The filtered image.
     */
    public int[] Filter(int[] source, int nbCPU){
        int[] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param SE Structuring element.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(int[] source, StructuringElement SE, int[] result, int nbCPU) {
        setStructuringElement(SE);
        Filter(source, result, nbCPU);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(int[] source, int[] result, int nbCPU){
        // Each array overload allocates a fresh scratch array of the source's shape per call and
        // releases it after the dilation, so these paths keep no state between calls.
        int[] itmp = ArrayNew.Same(source);
        erode.Filter(source, itmp, nbCPU);
        dilate.Filter(itmp, result, nbCPU);
        itmp = allocator.Release(itmp);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param SE Structuring element.
     * @param nbCPU Nb of thread to use.
     * @return The filtered image.
     */
    public double[] Filter(double[] source, StructuringElement SE, int nbCPU) {
        setStructuringElement(SE);
        return Filter(source, nbCPU);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param nbCPU Nb of thread to use.
     * @return The filtered image.
     */
    public double[] Filter(double[] source, int nbCPU){
        double[] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param SE Structuring element.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(double[] source, StructuringElement SE, double[] result, int nbCPU) {
        setStructuringElement(SE);
        Filter(source, result, nbCPU);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(double[] source, double[] result, int nbCPU){
        double[] dtmp = ArrayNew.Same(source);
        erode.Filter(source, dtmp, nbCPU);
        dilate.Filter(dtmp, result, nbCPU);
        dtmp = allocator.Release(dtmp);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param SE Structuring element.
     * @param nbCPU Nb of thread to use.
     * @return The filtered image.
     */
    public byte[] Filter(byte[] source, StructuringElement SE, int nbCPU) {
        setStructuringElement(SE);
        return Filter(source, nbCPU);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param nbCPU Nb of thread to use.
     * @return The filtered image.
     */
    public byte[] Filter(byte[] source, int nbCPU){
        byte[] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param SE Structuring element.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(byte[] source, StructuringElement SE, byte[] result, int nbCPU) {
        setStructuringElement(SE);
        Filter(source, result, nbCPU);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(byte[] source, byte[] result, int nbCPU){
        byte[] btmp = ArrayNew.Same(source);
        erode.Filter(source, btmp, nbCPU);
        dilate.Filter(btmp, result, nbCPU);
        btmp = allocator.Release(btmp);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param SE Structuring element.
     * @param nbCPU Nb of thread to use.
     * @return The filtered image.
     */
    public short[] Filter(short[] source, StructuringElement SE, int nbCPU) {
        setStructuringElement(SE);
        return Filter(source, nbCPU);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param nbCPU Nb of thread to use.
     * @return The filtered image.
     */
    public short[] Filter(short[] source, int nbCPU){
        short[] result = ArrayNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param SE Structuring element.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(short[] source, StructuringElement SE, short[] result, int nbCPU) {
        setStructuringElement(SE);
        Filter(source, result, nbCPU);
    }

    /**
     * Morphological filtering, opening.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(short[] source, short[] result, int nbCPU){
        short[] stmp = ArrayNew.Same(source);
        erode.Filter(source, stmp, nbCPU);
        dilate.Filter(stmp, result, nbCPU);
        stmp = allocator.Release(stmp);
    }

    /**
     * Get the structuring element.
     *
     * @return Structuring element.
     */
    @Override
    public StructuringElement getStructuringElement() {
        return SE;
    }

    /**
     * Set the structuring element.
     *
     * @param SE Structuring element.
     */
    @Override
    public void setStructuringElement(StructuringElement SE) {
        // The element is stored here and in both inner filters; getters, Parameters and border
        // sizes read from the inner dilation, so all three must stay in step.
        this.SE = SE;
        dilate.setStructuringElement(SE);
        erode.setStructuringElement(SE);
    }

    /**
     * Modify the filter parameters : 1-Structuring element.
     *
     * @param parameters As followed : 1-Structuring element.
     */
    @Override
    public void Parameters(Object... parameters) {
        // Only one argument is accepted; a 2D element and a 3D element cannot be set together
        // through this method.
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        if (parameters[0] instanceof StructuringElement) {
            this.setStructuringElement(((StructuringElement) parameters[0]));
        } else if (parameters[0] instanceof StructuringElement3D) {
            this.setStructuringElement3D(((StructuringElement3D) parameters[0]));
        } else {
            throw new IllegalArgumentException("Structuring element required.");
        }
    }

    /**
     * Get the filter parameters : 1-Structuring element.
     *
     * @return List of parameters.
     */
    @Override
    public List<Object> Parameters() {
        // Parameters and border sizes come from the dilation alone, which holds the same element
        // as the erosion.
        return dilate.Parameters();
    }

    @Override
    public int BorderEffectSizeX() {
        return dilate.BorderEffectSizeX();
    }

    @Override
    public int BorderEffectSizeY() {
        return dilate.BorderEffectSizeY();
    }

    @Override
    public int BorderEffectSizeZ() {
        return dilate.BorderEffectSizeZ();
    }

    /**
     * Return a deep copy of the objet.
     *
     * @return Copy of the objet.
     */
    @Override
    public MorphoFilter Clone() {
        // The clone takes copies of the elements from the inner dilation and gets fresh inner
        // filters and no scratch volume.
        Open clone = new Open();
        if (this.dilate.getStructuringElement() != null) {
            clone.setStructuringElement(this.dilate.getStructuringElement().Clone());
        }
        if (this.dilate.getStructuringElement3D() != null) {
            clone.setStructuringElement3D(this.dilate.getStructuringElement3D().Clone());
        }
        return clone;
    }
}
