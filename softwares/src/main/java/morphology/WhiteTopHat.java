package morphology;

import arrays.ArrayArithmetic;
import arrays.ArrayNew;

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
 * White Top Hat : Opening followed by a point by point subtraction from the initial image.
 */
@SuppressWarnings("all")
public class WhiteTopHat implements MorphoFilter {

    private Allocator allocator = Allocator.Instance();
    /** Opening. */
    private Open open = new Open();
    private DV tmpdv = null;

    public WhiteTopHat() {
    }

    @Override
    public synchronized void Kill()
    {
        open.Kill();
        if(tmpdv != null) tmpdv.Kill();
    }

    public WhiteTopHat(StructuringElement se){
        setStructuringElement(se);
    }

    public WhiteTopHat(StructuringElement3D se){
        setStructuringElement3D(se);
    }

    /**
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {
        // Top hat is source minus its opening. The opening is written to a scratch image so the
        // source survives for the subtraction; the last two arguments of Subtract are passed as 0.
        BufferedImage tmp = ImageNew.Same(source);
        open.Filter(source, tmp, nbCPU);
        ImageArithmetic.Subtract(source, tmp, result, 0, 0);
        tmp = allocator.Release(tmp);
    }

    /**
     * Morphological filtering, Top Hat.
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
    public void Filter(DV source, DV result, int nbCPU){
        // The scratch volume is reused across calls of equal size and type. When replaced, the old
        // one is dropped without Kill; Kill releases only the current one.
        if (tmpdv == null || !DvTools.areDimensionsAndTypeEqual(tmpdv, source)) {
            tmpdv = null;
            tmpdv = DvNew.Same(source);
        }
        // Unlike the other overloads, this path does not set an element; it relies on a 3D element
        // already held by the inner opening, which otherwise throws.
        open.Filter(source, tmpdv, nbCPU);
        // Subtract reads source again, so source must not be the same object as result or as the
        // scratch volume.
        DvArithmetic.Subtract(source, tmpdv, result, 0, 0);
    }

    /**
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
     * 
     * @param source Source array.
     * @param se Structuring element.
     * @param result Filtered array.
     */
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        setStructuringElement3D(se);
        this.Filter(source, result, nbCPU);
    }

    public StructuringElement3D getStructuringElement3D(){
        return open.getStructuringElement3D();
    }

    public void setStructuringElement3D(StructuringElement3D se)
    {
        // All elements live only in the inner opening; this class holds none, so get, set,
        // Parameters and Clone all go through it.
        open.setStructuringElement3D(se);
    }

    /**
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(int[] source, int[] result, int nbCPU){
        // Per-call scratch array holding the opening, released once the difference is written.
        int[] itmp = ArrayNew.Same(source);
        open.Filter(source, itmp, nbCPU);
        ArrayArithmetic.Subtract(source, itmp, result, 0, 0);
        itmp = allocator.Release(itmp);
    }

    /**
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(double[] source, double[] result, int nbCPU){
        double[] dtmp = ArrayNew.Same(source);
        open.Filter(source, dtmp, nbCPU);
        ArrayArithmetic.Subtract(source, dtmp, result, 0.0, 0.0);
        dtmp = allocator.Release(dtmp);
    }

    /**
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(byte[] source, byte[] result, int nbCPU){
        byte[] btmp = ArrayNew.Same(source);
        open.Filter(source, btmp, nbCPU);
        // Byte and short arrays use the unsigned subtraction, while int and double use the signed
        // one, so the element types are handled differently.
        ArrayArithmetic.SubtractUnsigned(source, btmp, result, (byte)0, (byte)0);
        btmp = allocator.Release(btmp);
    }

    /**
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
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
     * Morphological filtering, Top Hat.
     *
     * @param source Source image.
     * @param result Filtered image.
     * @param nbCPU Nb of thread to use.
     */
    public void Filter(short[] source, short[] result, int nbCPU){
        short[] stmp = ArrayNew.Same(source);
        open.Filter(source, stmp, nbCPU);
        ArrayArithmetic.SubtractUnsigned(source, stmp, result, (short)0, (short)0);
        stmp = allocator.Release(stmp);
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
     * Set the structuring element.
     *
     * @param se Structuring element.
     */
    @Override
    public void setStructuringElement(StructuringElement se) {
        open.setStructuringElement(se);
    }

    /**
     * Modify the filter parameters : 1-Structuring element.
     *
     * @param parameters As followed : 1-Structuring element.
     */
    @Override
    public void Parameters(Object... parameters) {
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        // Validation of the single parameter's type is left to the opening, which throws for
        // anything that is not a structuring element.
        open.Parameters(parameters[0]);
    }

    /**
     * Get the filter parameters : 1-Structuring element.
     *
     * @return List of parameters.
     */
    @Override
    public List<Object> Parameters() {
        return open.Parameters();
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
        // The clone copies the elements held by the inner opening and builds a fresh opening
        // without a scratch volume.
        WhiteTopHat clone = new WhiteTopHat();
        if (this.open.getStructuringElement() != null) {
            clone.setStructuringElement(this.open.getStructuringElement().Clone());
        }
        if (this.open.getStructuringElement3D() != null) {
            clone.setStructuringElement3D(this.open.getStructuringElement3D().Clone());
        }
        return clone;
    }

}
