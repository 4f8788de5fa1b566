package morphology.filters;

import arrays.ArrayNew;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import morphology.Close;
import morphology.MorphoFilter;
import morphology.Open;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import utils.memory.Allocator;

/**
 * This operator is the alternate sequential with close and open as primitive operations.
 *
 */
public class ASFilterCloseOpen implements MorphoFilter
{
    /**
     * One allocator instance serves as the source of temporaries; the temporary buffers are handed
     * back to it at the end of each 2D and array pass.
     */
    private Allocator allocator = Allocator.Instance();
    /**
     * The opening and closing operators are reused across all passes and calls; each pass
     * reconfigures them with a new structuring element before filtering.
     */
    private Open open = new Open();
    private Close close = new Close();
    /**
     * The value -1 means no structuring element has been set yet. Type, Orientation and Iterations
     * are always written together by the two setters.
     */
    private int Type = -1;
    /**
     * Orientation also acts as a state marker. A value of -1 means unconfigured, and
     * Integer.MIN_VALUE means configured in 3D; Clone relies on both values.
     */
    private int Orientation = -1;
    /**
     * This is the highest order of the sequence. The loops run orders 1 through Iterations, and
     * always run at least order 1, even when this is still -1.
     */
    private int Iterations = -1;
    /**
     * This 3D temporary is kept between calls to avoid reallocating it. It is rebuilt only when
     * the source's dimensions or type change, and only Kill frees it.
     */
    private DV opdv = null;


    /**
     * Kills all objects. If you don't call this method, you will produce memory leaks.
     */
    @Override
    public void Kill()
    {
        // The temporary is created lazily by the first 3D filter call, so it may still be null
        // here.
        if (this.opdv != null)
            this.opdv.Kill();
        this.opdv = null;
        // The operators are killed here but not recreated, so this filter must not be used after
        // Kill.
        this.open.Kill();
        this.close.Kill();
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 2D structuring element.
     * @param source a grey-scale image
     * @param se a gray-scale 2D structuring element
     * @param nbCPU the number of processor used
     * @return the filtered image
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement se, int nbCPU)
    {
        // This overwrites the stored order, type and orientation, so later calls without an
        // element reuse this one.
        this.setStructuringElement(se);
        return this.Filter(source, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 2D structuring element.
     * @param source a grey-scale image
     * @param se a gray-scale 2D structuring element
     * @param result the destinatio image
     * @param nbCPU the number of processor used
     */
    public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nbCPU)
    {
        this.setStructuringElement(se);
        this.Filter(source, result, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a grey-scale image
     * @param nbCPU the number of processor used
     * @return the filtered image
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU)
    {
        // The result buffer is allocated with the same size and type as the source, and the caller
        // owns it.
        BufferedImage result = ImageNew.Same(source);
        this.Filter(source, result, nbCPU);
        return result;
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a grey-scale image
     * @param result the destinatio image
     * @param nbCPU the number of processor used
     */
     @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU)
    {
        // Order starts at 1 and grows by one per pass. For example, with Iterations = 3 the passes
        // use elements of order 1, 2 and 3.
        int size = 1;
        StructuringElement se = null;
        // This temporary is allocated on every call and released at the end of the call, unlike
        // the cached 3D buffer.
        BufferedImage op = ImageNew.Same(source);
        // The source is copied into result first, so every pass reads and writes result and the
        // source is never modified.
        ImageNew.Copy(source, result);
        // This is a do-while, so one pass of order 1 always runs, even if Iterations is 0 or -1.
        do
        {
            // only this element type carries an orientation
            if (this.Type == StructuringElement.SEGMENT)
            {
                se = new StructuringElement(size, this.Type, this.Orientation);
            }
            else
            {
                se = new StructuringElement(size, this.Type);
            }
            // Both operators must use the same element within a pass, because the alternation at
            // each order requires a matching open and close.
            this.close.setStructuringElement(se);
            this.open.setStructuringElement(se);
            // Opening comes first and writes into the temporary; closing then writes back into
            // result. Swapping these two lines turns this into the open-close sequence.
            this.open.Filter(result, op, nbCPU);
            this.close.Filter(op, result, nbCPU);
            se = null;
            ++size;
        }
        while (size <= this.Iterations);
        // The temporary is returned to the allocator, and the field is set to whatever Release
        // returns.
        op = this.allocator.Release(op);
    }

     /**
      * Returns a 2D structuring element which set the current sequentiality order,
      * structuring element type and orientation
      * @return the 2D structuring element
      */
    @Override
    public StructuringElement getStructuringElement()
    {
        // The stored order is passed where an element's size normally goes, so the returned
        // element describes the whole sequence rather than one pass.
        return new StructuringElement(this.Iterations, this.Type, this.Orientation);
    }

    /**
     * Set a 2D structuring element which defines the sequentiality order,
     * structuring element type and orientation.
     * @param se the 2D structuring element
     */
    @Override
    public void setStructuringElement(StructuringElement se)
    {
        // The element's order becomes the number of passes; its own size is not used directly by
        // Filter.
        this.Iterations = se.getOrder();
        // A 2D element supplies its own orientation. If that orientation is -1, Clone treats the
        // filter as unconfigured.
        this.Orientation = se.getOrientation();
        this.Type = se.getType();
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a gray-scale 3d image
     * @param nbCPU the number of processor used
     * @return the filtered image
     */
    public DV Filter(DV source, int nbCPU)
    {
        // A new DV of the same dimensions and type is returned to the caller, who must Kill it.
        DV result = DvNew.Same(source);
        this.Filter(source, result, nbCPU);
        return result;
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 3D structuring element.
     * @param source a grey-scale 3d image
     * @param se a gray-scale 3D structuring element
     * @param nbCPU the number of processor used
     * @return the filtered image
     */
    public DV Filter(DV source, StructuringElement3D se, int nbCPU)
    {
        this.setStructuringElement3D(se);
        return this.Filter(source, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 3D structuring element.
     * @param source a grey-scale 3d image
     * @param se a gray-scale 3D structuring element
     * @param result the destinatio image
     * @param nbCPU the number of processor used
     */
    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU)
    {
        this.setStructuringElement3D(se);
        this.Filter(source, result, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a grey-scale 3d image
     * @param result the destination image
     * @param nbCPU the number of processor used
     */
    @Override
    public void Filter(DV source, DV result, int nbCPU)
    {
        // The 3D passes mirror the 2D loop, but every element is built from the order and Type
        // only, so the orientation never reaches the 3D operators.
        int size = 1;
        StructuringElement3D se = null;
        // The cached temporary is reused unless it is missing or its dimensions or type differ
        // from the source. In that case the old one is killed first, so it does not leak.
        if (this.opdv == null || !DvTools.areDimensionsAndTypeEqual(source, this.opdv))
        {
            if (this.opdv != null)
                this.opdv.Kill();
            this.opdv = null;
            this.opdv = DvNew.Same(source);
        }

        // The source is copied into result so the passes read and write result only and the source
        // stays untouched.
        DvNew.Copy(source, result);
        // As in the 2D case, at least one pass of order 1 runs, whatever Iterations holds.
        do
        {
            se = new StructuringElement3D(size, this.Type);
            this.close.setStructuringElement3D(se);
            this.open.setStructuringElement3D(se);
            // Opening goes into the cached temporary, then closing goes back into result. The
            // temporary is kept after the loop for the next call.
            this.open.Filter(result, opdv, nbCPU);
            this.close.Filter(opdv, result, nbCPU);
            se = null;
            ++size;
        }
        while (size <= this.Iterations);
    }

    /**
     * Returns a 3D structuring element which set the current sequentiality order,
     * structuring element type and orientation
     * @return the 3D structuring element
     */
    public StructuringElement3D getStructuringElement3D()
    {
        // The orientation passed here is the Integer.MIN_VALUE marker when the filter was
        // configured in 3D.
        return new StructuringElement3D(this.Iterations, this.Type, this.Orientation);
    }

    /**
     * Set a 3D structuring element which defines the sequentiality order,
     * structuring element type and orientation.
     * @param se the 3D structuring element
     */
    public void setStructuringElement3D(StructuringElement3D se)
    {
        // Only the order and type are taken from a 3D element; any orientation it carries is
        // discarded.
        this.Iterations = se.getOrder();
        // marks the filter as configured with a 3D structuring element
        this.Orientation = Integer.MIN_VALUE;
        // For a 3D element, Type is passed straight to StructuringElement3D on each pass.
        this.Type = se.getType();
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 2D structuring element.
     * @param source a grey-scale 1D array
     * @param SE a gray-scale 2D structuring element
     * @param nbCPU the number of processor used
     * @return the filtered 1D array
     */
    public byte[] Filter(byte[] source, StructuringElement SE, int nbCPU)
    {
        this.setStructuringElement(SE);
        return this.Filter(source, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 2D structuring element.
     * @param source a grey-scale 1D array
     * @param SE a gray-scale 2D structuring element
     * @param result the destinatio 1D array
     * @param nbCPU the number of processor used
     */
    public void Filter(byte[] source, StructuringElement SE, byte[] result, int nbCPU)
    {
        this.setStructuringElement(SE);
        this.Filter(source, result, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a grey-scale 1D array
     * @param nbCPU the number of processor used
     * @return the filtered 1D array
     */
    public byte[] Filter(byte[] source, int nbCPU)
    {
        byte[] result = ArrayNew.Same(source);
        this.Filter(source, result, nbCPU);
        return result;
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a source grey-scale 1D array
     * @param result the destinatio 1D array
     * @param nbCPU the number of processor used
     */
    public void Filter(byte[] source, byte[] result, int nbCPU)
    {
        // The array overloads ignore the configured Type and orientation. Only Iterations is used,
        // and every pass builds an element of type -5.
        int size = 1;
        StructuringElement se = null;
        // This temporary matches the source length and type and is released at the end of the
        // call.
        byte[] btmp = ArrayNew.Same(source);
        // Result must be at least as long as source, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(source, 0, result, 0, source.length);
        // At least one pass of order 1 always runs.
        do
        {
            // The type is fixed to -5 for every array overload, regardless of what
            // setStructuringElement stored.
            se = new StructuringElement(size, StructuringElement.HORIZONTAL);
            this.close.setStructuringElement(se);
            this.open.setStructuringElement(se);
            // The order is opening into the temporary, then closing back into result, the same as
            // the image and DV versions.
            this.open.Filter(result, btmp, nbCPU);
            this.close.Filter(btmp, result, nbCPU);
            se = null;
            ++size;
        }
        while (size <= this.Iterations);
        btmp = this.allocator.Release(btmp);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 2D structuring element.
     * @param source a grey-scale 1D array
     * @param SE a gray-scale 2D structuring element
     * @param nbCPU the number of processor used
     * @return the filtered 1D array
     */
    public short[] Filter(short[] source, StructuringElement SE, int nbCPU)
    {
        this.setStructuringElement(SE);
        return this.Filter(source, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a grey-scale 1D array
     * @param nbCPU the number of processor used
     * @return the filtered 1D array
     */
    public short[] Filter(short[] source, int nbCPU)
    {
        short[] result = ArrayNew.Same(source);
        this.Filter(source, result, nbCPU);
        return result;
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 2D structuring element.
     * @param source a grey-scale 1D array
     * @param SE a gray-scale 2D structuring element
     * @param result the destinatio 1D array
     * @param nbCPU the number of processor used
     */
    public void Filter(short[] source, StructuringElement SE, short[] result, int nbCPU)
    {
        this.setStructuringElement(SE);
        this.Filter(source, result, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a grey-scale 1D array
     * @param result the destinatio 1D array
     * @param nbCPU the number of processor used
     */
    public void Filter(short[] source, short[] result, int nbCPU)
    {
        // This is the short version of the array sequence: type -5, orders 1 through Iterations,
        // with at least one pass.
        int size = 1;
        StructuringElement se = null;
        short[] stmp = ArrayNew.Same(source);
        // Result must be at least as long as source, or arraycopy throws.
        System.arraycopy(source, 0, result, 0, source.length);
        do
        {
            se = new StructuringElement(size, StructuringElement.HORIZONTAL);
            this.close.setStructuringElement(se);
            this.open.setStructuringElement(se);
            this.open.Filter(result, stmp, nbCPU);
            this.close.Filter(stmp, result, nbCPU);
            se = null;
            ++size;
        }
        while (size <= this.Iterations);
        stmp = this.allocator.Release(stmp);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 2D structuring element.
     * @param source a grey-scale 1D array
     * @param SE a gray-scale 2D structuring element
     * @param nbCPU the number of processor used
     * @return the filtered 1D array
     */
    public int[] Filter(int[] source, StructuringElement SE, int nbCPU)
    {
        this.setStructuringElement(SE);
        return this.Filter(source, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a grey-scale 1D array
     * @param nbCPU the number of processor used
     * @return the filtered 1D array
     */
    public int[] Filter(int[] source, int nbCPU)
    {
        int[] result = ArrayNew.Same(source);
        this.Filter(source, result, nbCPU);
        return result;
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 2D structuring element.
     * @param source a grey-scale 1D array
     * @param SE a gray-scale 2D structuring element
     * @param result the destinatio 1D array
     * @param nbCPU the number of processor used
     */
    public void Filter(int[] source, StructuringElement SE, int[] result, int nbCPU)
    {
        this.setStructuringElement(SE);
        this.Filter(source, result, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a grey-scale 1D array
     * @param result the destinatio 1D array
     * @param nbCPU the number of processor used
     */
    public void Filter(int[] source, int[] result, int nbCPU)
    {
        // This is the int version of the array sequence: type -5, orders 1 through Iterations,
        // with at least one pass.
        int size = 1;
        StructuringElement se = null;
        int[] itmp = ArrayNew.Same(source);
        // Result must be at least as long as source, or arraycopy throws.
        System.arraycopy(source, 0, result, 0, source.length);
        do
        {
            se = new StructuringElement(size, StructuringElement.HORIZONTAL);
            this.close.setStructuringElement(se);
            this.open.setStructuringElement(se);
            this.open.Filter(result, itmp, nbCPU);
            this.close.Filter(itmp, result, nbCPU);
            se = null;
            ++size;
        }
        while (size <= this.Iterations);
        itmp = this.allocator.Release(itmp);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter with a
     * 2D structuring element.
     * @param source a grey-scale 1D array
     * @param SE a gray-scale 2D structuring element
     * @param nbCPU the number of processor used
     * @return the filtered 1D array
     */
    public double[] Filter(double[] source, StructuringElement SE, int nbCPU)
    {
        this.setStructuringElement(SE);
        return this.Filter(source, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a grey-scale 1D array
     * @param nbCPU the number of processor used
     * @return the filtered 1D array
     */
    public double[] Filter(double[] source, int nbCPU)
    {
        double[] result = ArrayNew.Same(source);
        this.Filter(source, result, nbCPU);
        return result;
    }

    /**
     * This method allows to perform the alternate sequential close_open filter,
     * @param source a grey-scale 1D array
     * @param SE a gray-scale 2D structuring element
     * @param result the destinatio 1D array
     * @param nbCPU the number of processor used
     */
    public void Filter(double[] source, StructuringElement SE, double[] result, int nbCPU)
    {
        this.setStructuringElement(SE);
        this.Filter(source, result, nbCPU);
    }

    /**
     * This method allows to perform the alternate sequential close_open filter.
     * @param source a grey-scale 1D array
     * @param result the destinatio 1D array
     * @param nbCPU the number of processor used
     */
    public void Filter(double[] source, double[] result, int nbCPU)
    {
        // This is the double version of the array sequence: type -5, orders 1 through Iterations,
        // with at least one pass.
        int size = 1;
        StructuringElement se = null;
        double[] dtmp = ArrayNew.Same(source);
        // Result must be at least as long as source, or arraycopy throws.
        System.arraycopy(source, 0, result, 0, source.length);
        do
        {
            se = new StructuringElement(size, StructuringElement.HORIZONTAL);
            this.close.setStructuringElement(se);
            this.open.setStructuringElement(se);
            this.open.Filter(result, dtmp, nbCPU);
            this.close.Filter(dtmp, result, nbCPU);
            se = null;
            ++size;
        }
        while (size <= this.Iterations);
        dtmp = this.allocator.Release(dtmp);
    }

    /**
     * Gives to this filter the parameter it needs. In this case a unique element
     * representing the structuring element you want to apply to an image, DV, or array.
     * @param parameters
     */
    @Override
    public void Parameters(Object... parameters)
    {
        // Exactly one argument is accepted; zero or two or more arguments throw
        // IllegalArgumentException.
        if (parameters.length!=1)
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        // A 2D element is tested first; any other object type, or null, falls through to the
        // exception.
        if (parameters[0] instanceof StructuringElement)
            this.setStructuringElement((StructuringElement) parameters[0]);
        else if (parameters[0] instanceof StructuringElement3D)
            this.setStructuringElement3D((StructuringElement3D) parameters[0]);
        else
            throw new IllegalArgumentException("A structuring element is required.");
    }

    /**
     * Get the parameterw needed by this filter.
     * Keep in mind that what you get can be used to configure an other filter of same
     * the type.
     * In this case, you will get the unique element representing the structuring
     * element parameter.
     * @return a list of one parameter
     */
    @Override
    public List<Object> Parameters()
    {
        // The list is always built from a 2D StructuringElement, even after a 3D configuration.
        // Type -11 alone also carries the orientation.
        List<Object> params = new ArrayList<Object>(1);
        switch (this.Type)
        {
            // Type -11 is the only type whose orientation is stored in the parameter, matching the
            // orientation branch in the image filter.
            case StructuringElement.SEGMENT:
            {
                params.add(new StructuringElement(this.Iterations, this.Type, this.Orientation));
                break;
            }
            default:
                params.add(new StructuringElement(this.Iterations, this.Type));
        }
        return params;
    }

     /**
     * The border effect size in the x direction
     * @return the border effect size in the x direction
     */
    @Override
    public int BorderEffectSizeX() { return this.Iterations; }

    /**
     * The border effect size in the y direction
     * @return the border effect size in the y direction
     */
    @Override
    public int BorderEffectSizeY() { return this.Iterations;   }

     /**
     * The border effect size in the z direction. Generally a 2D filter return 0.
     * @return the border effect size in the z direction
     */
    @Override
    public int BorderEffectSizeZ() { return this.Iterations;   }

    /**
     * Get a clone of this filter.
     * The clone is fresh. It keeps only the parameters but not the temporary buffers.
     * Hence, it is safe to kill this filter, the clone, or refine the parameter of either of
     * them without interfering with the other.
     * @return  a morphological filter
     */
    @Override
    public MorphoFilter Clone()
    {
        // The clone gets new operators and no cached DV, so killing one filter leaves the other
        // usable.
        ASFilterCloseOpen clone = new ASFilterCloseOpen();
        // Orientation -1 means no element has been set, so an unconfigured clone is returned.
        if (this.Orientation == -1)
            return clone;
        // The Integer.MIN_VALUE marker selects the 3D setter, which keeps the clone in 3D mode.
        if (this.Orientation == Integer.MIN_VALUE)
            clone.setStructuringElement3D(this.getStructuringElement3D());
        else
            clone.setStructuringElement(this.getStructuringElement());
        return clone;
    }
}
